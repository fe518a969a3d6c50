package de.calvito.inews.action;

import de.calvito.inews.queue.QueueChangedEvent;
import de.calvito.inews.queue.QueueIOException;

/**
 * Listener of a MailboxedQueue, called on its polling thread.
 */
public interface EventActionServer
{
	/**
	 * The queue's listing changed.
	 */
	public void queueChanged (QueueChangedEvent event);

	/**
	 * The error of the last poll changed; null once the queue can be read again.
	 */
	public void exceptionChanged (QueueIOException exception);
}
