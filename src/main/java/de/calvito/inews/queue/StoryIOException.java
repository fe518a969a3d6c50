package de.calvito.inews.queue;

/**
 * A story's text could not be converted.
 */
public class StoryIOException extends Exception
{
	private static final long serialVersionUID = 1L;

	public StoryIOException (final String message, final Throwable cause)
	{
		super (message, cause);
	}
}
