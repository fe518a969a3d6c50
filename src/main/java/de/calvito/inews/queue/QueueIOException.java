package de.calvito.inews.queue;

/**
 * A queue or directory could not be read or written on the server.
 */
public class QueueIOException extends Exception
{
	private static final long serialVersionUID = 1L;

	public QueueIOException (final String message)
	{
		super (message);
	}

	public QueueIOException (final String message, final Throwable cause)
	{
		super (message, cause);
	}

	public QueueIOException (final Throwable cause)
	{
		super (cause);
	}
}
