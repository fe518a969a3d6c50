/*
 * Checked exception with the four standard constructors, taking a message, a cause, both, or
 * neither, and passing them to Exception.
 */
package de.calvito.inews.queue;

public class MailboxActivationException extends Exception
{
	private static final long	serialVersionUID	= -2870969643477710970L;

	// @wbp.parser.constructor
	public MailboxActivationException() {
	
	}
	public MailboxActivationException(String message) {
		super(message);
	}
	public MailboxActivationException(String message, Throwable cause) {
		super(message, cause);
	}
	public MailboxActivationException(Throwable cause) {
		super(cause);
	}
}
