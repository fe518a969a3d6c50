package de.calvito.inews.queue;

public class MailboxActivationException extends Exception
{
	/**
	 * A fixed serial version keeps serialized instances compatible across rebuilds.
	 */
	private static final long	serialVersionUID	= -2870969643477710970L;

	// @wbp.parser.constructor
	public MailboxActivationException() {
	
	}
	public MailboxActivationException(String message) {
		
	}
	public MailboxActivationException(String message, Throwable cause) {
		
	}
	public MailboxActivationException(Throwable cause) {
		
	}
}
