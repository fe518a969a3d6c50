package de.calvito.inews.queue;

import de.calvito.inews.action.EventActionServer;
import de.calvito.inews.ftp.ConnectionSource;
import de.calvito.inews.ftp.StoryFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Polls the queue on its own thread while listeners are registered. It reports listing changes,
 * and changes in the last listing error, to every registered EventActionServer.
 */
public class MailboxedQueue extends CachedQueue implements Runnable
{
	Logger logger = Logger.getLogger(this.getClass().getCanonicalName());


	private ArrayList eventActionServers;

	// observer pattern variables
	private long interval = 1000;

	private Thread worker;

	/**
	 * Starts true. The worker loop runs only while this is false.
	 */
	private boolean stopped = true;

	/**
	 * Baseline from the last reported change. While it is null, every listed file compares as
	 * status 0, so the first non-empty listing always raises an event.
	 */
	private StoryFile[] previousFiles = null;

	private QueueIOException lastException;

	private QueueChangedEvent queueChangedEvent;

	public MailboxedQueue(String serverName, String pathName, ConnectionSource server) {
		super(serverName, pathName, server);
		this.eventActionServers = new ArrayList();
		this.stopped = true;
	}

	private void startPolling()
	{
		// mark as started
		this.stopped = false;

		// create the observer thread
		this.worker = new Thread(this);

		// starts the observer thread
		this.worker.start();
	}

	private void stopPolling()
	{
		// mark as stopped
		this.stopped = true;
	}

	/**
	 * A listener already in the list is not added twice. Polling starts when this call adds the
	 * first listener.
	 */
	public synchronized void addEventActionServer(final EventActionServer l)
	{
		if (!this.eventActionServers.contains(l))
		{
			this.eventActionServers.add(l);

			// start the observer
			if (this.eventActionServers.size() == 1)
			{
				this.startPolling();
			}
		}

	}

	/**
	 * Removing the last listener sets the stop flag. The worker exits after its current poll and
	 * wait finish.
	 */
	public synchronized void removeEventActionServer(
			final EventActionServer l)
	{
		this.eventActionServers.remove(l);

		// stop the observer
		if (this.eventActionServers.size() == 0)
		{
			this.stopPolling();
		}
	}

	/**
	 * Notifies all the registered observers, in the order they registered, about a
	 * new notification.
	 */
	final protected synchronized void notifyQueueChanged(QueueChangedEvent qce){
		
		// notify the observers over a copy, so a listener may remove itself meanwhile
		Iterator i = new ArrayList(this.eventActionServers).iterator();
		while (i.hasNext()) {
			EventActionServer l = (EventActionServer)i.next();
				l.queueChanged(qce);
		}
	}
	
	/**
	 * Notifies all the registered observers, in the order they registered, about a
	 * new notification.
	 */
	final protected synchronized void notifyExceptionChanged(QueueIOException exception)
	{
		// Listeners are called over a snapshot of the list taken under the list's own lock.
		EventActionServer[] copy = null;

		// make a copy of the event action servers list
		synchronized (this.eventActionServers)
		{
			copy = new EventActionServer[this.eventActionServers.size()];
			this.eventActionServers.toArray(copy);
		}

		// notify the observers
		for (int i = 0; i < copy.length; i++)
		{
			copy[i].exceptionChanged(exception);
		}
	}

	public boolean isAlive()
	{
		if (this.stopped)
		{
			return false;
		}
		return true;
	}

	public long getInterval()
	{
		return this.interval;
	}

	/**
	 * Values at or below 100 ms become 100. For example, 50 gives 100 and 250 stays 250.
	 */
	public void setInterval(long millis)
	{
		// minimum interval is 100 ms
		if (millis <= 100)
		{
			this.interval = 100;
		}
		else
		{
			this.interval = millis;
		}
	}

	/**
	 * Repeatedly reads the files in the FTP queue and compares them with a previous file
	 * list and notifies the registered event action servers if something was changed.
	 */
	public void run()
	{
		// remember the current time
		long start = System.currentTimeMillis();

		// repeated work loop - stop if the stop flag gets set or a newer worker has taken over
		while (!this.stopped && this.worker == Thread.currentThread())
		{

			// get current files
			StoryFile[] currentFiles = null;
			try
			{
				// This calls CachedQueue.getStoryFiles, so each poll also evicts cached stories
				// that are no longer listed. Clearing the error notifies listeners only when an
				// error had been recorded, that is, on recovery.
				currentFiles = this.getStoryFiles();
				// set last exception to null
				this.setQueueIOException(null);
			}
			catch (QueueIOException e)
			{
				//remember the exception
				logger.log (Level.WARNING, e.getMessage(), e);
				this.setQueueIOException(e);
			}

			if (currentFiles != null)
			{

				// compare both sets
				int[] result = MailboxedQueue.compareFiles(currentFiles,
						this.previousFiles);

				StoryFile[] droppedFiles = MailboxedQueue.findNewFiles(currentFiles,
						this.previousFiles);

				boolean changed = (droppedFiles != null && droppedFiles.length > 0);
				// Status 4 from compareFiles means unchanged. Any other status, or any file
				// dropped since the baseline, counts as a change.
				for (int i = result.length - 1; i > -1 && !changed; i--)
				{
					// status 4 means unchanged
					changed = (result[i] != 4);
				}

				if (changed)
				{
					// build up the result array to fit into the change event
					// status 2 marks files missing from the current listing
					int[] droppedResult = new int[droppedFiles.length];
					for (int i = 0; i < droppedResult.length; i++)
					{
						droppedResult[i] = 2;
					}

					// The event lists current files first, then the dropped ones with status 2.
					// For example, 3 current files and 1 dropped file give 4 files and the
					// statuses [r0, r1, r2, 2].
					StoryFile[] allFiles = new StoryFile[currentFiles.length
							+ droppedFiles.length];
					System.arraycopy(currentFiles, 0, allFiles, 0, currentFiles.length);
					System
							.arraycopy(droppedFiles, 0, allFiles, currentFiles.length,
									droppedFiles.length);

					int[] allResult = new int[allFiles.length];
					System.arraycopy(result, 0, allResult, 0, result.length);
					System.arraycopy(droppedResult, 0, allResult, result.length,
							droppedResult.length);

					// build up the QueueChangedEvent
					this.setQueueChangedEvent(new QueueChangedEvent(this, allFiles,
							allResult));

					// The baseline advances only when a change is reported, so unchanged polls
					// keep comparing against the same listing.
					this.previousFiles = currentFiles;
				}

			}

			// check interval time
			if (this.interval > 0)
			{
				// check elapsed time
				long time = System.currentTimeMillis() - start;
				// Only the rest of the interval is waited. With 1000 ms and a 300 ms poll, the
				// wait is 700 ms. A poll longer than the interval starts the next one at once.
				if (time < this.interval)
				{
					// wait until interval is over
					synchronized (this)
					{
						try
						{
							// wait releases this object's monitor, so the synchronized listener
							// methods can run meanwhile.
							this.wait(this.interval - time);
						}
						catch (InterruptedException ie)
						{
							logger.log (Level.WARNING, Messages.getMessage("MailboxedQueue.generalException")+ this.getClass().getName() + ".run(): ", ie);
						}
					}
				}
				// remember the current time
				start = System.currentTimeMillis();
			}

			// repeat
		}
		// finish
	}

	/**
	 * Compares both file lists and generates the result array.
	 * 
	 * @param list1 first list of files to compare
	 * @param list2 second list of files to compare
	 * @return result array
	 */
	protected static int[] compareFiles(final StoryFile[] list1, final StoryFile[] list2)
	{
		// the LEFT array remains untouched
		if (list1 == null)
		{
			return null;
		}

		// One status per list1 entry, matched by story identifier in list2. 0 means not found. 4
		// means same locator and same index. 3 means different locator, same index. 1 means same
		// locator, other index. 5 means different locator, other index.
		int resultItems[] = new int[list1.length];

		for (int i = 0; i < list1.length; i++)
		{
			StoryFile item = list1[i];

			// no matching file found yet
			resultItems[i] = 0;
			if (list2 != null)
			{
				for (int j = 0; j < list2.length; j++)
				{
					StoryFile ftpFile = list2[j];
					if (ftpFile.getStoryIdentifier().equals(item.getStoryIdentifier()))
					{
						// get the file status
						if (ftpFile.getStoryLocator().equals(item.getStoryLocator()))
						{
							// same modification date
							resultItems[i] = 4;
						}
						else
						{
							// different modification date
							resultItems[i] = 3;
						}

						if (j != i)
						{
							// different position
							resultItems[i] = (resultItems[i] == 3)
									?5
									:1;
						}

						// Only the first matching entry in list2 counts.
						break;
					}
				}
			}
		}

		return resultItems;
	}

	/**
	 * Returns all files of the <code>earlierFiles</code> array that are not
	 * present in the <code>currentFiles</code> array.
	 * 
	 * @param currentFiles currently available files
	 * @param earlierFiles previously available files
	 * @return array of files in the <code>earlierFiles</code> array,
	 *         which are not part of the <code>currentFiles</code> array
	 */
	protected static StoryFile[] findNewFiles(final StoryFile[] currentFiles,
			final StoryFile[] earlierFiles)
	{
		//return empty array, if earlier data has not been available
		if (earlierFiles == null)
		{
			// Without an earlier listing, nothing can have disappeared.
			return new StoryFile[0];
		}

		//return 'earlierFiles' if the current listing was empty
		if (currentFiles == null)
		{
			return earlierFiles;
		}

		// Matching here is by identifier only. A file whose locator changed is not listed as
		// dropped; compareFiles reports it instead.
		ArrayList droppedFiles = new ArrayList();
		for (int i = 0; i < earlierFiles.length; i++)
		{
			boolean found = false;
			for (int j = 0; j < currentFiles.length && !found; j++)
			{
				found = earlierFiles[i].getStoryIdentifier().equals(
						currentFiles[j].getStoryIdentifier());
			}
			if (!found)
			{
				//add earlier file to the new files list
				//since it is no longer present in the current listing
				droppedFiles.add(earlierFiles[i]);
			}

		}
		return (StoryFile[]) droppedFiles.toArray(new StoryFile[droppedFiles.size()]);
	}

	public QueueChangedEvent getQueueChangedEvent()
	{
		return this.queueChangedEvent;
	}

	/**
	 * Listeners are notified synchronously on the caller's thread, which is the polling worker in
	 * run.
	 */
	public void setQueueChangedEvent(QueueChangedEvent event)
	{
		this.queueChangedEvent = event;
		//notify listeners
		this.notifyQueueChanged(this.queueChangedEvent);
	}

	public QueueIOException getQueueIOException()
	{
		return this.lastException;
	}

	/**
	 * Listeners hear only transitions: null to error, error to null, or an error with a different
	 * message. An error with the same message keeps the earlier instance.
	 */
	public void setQueueIOException(QueueIOException e)
	{
		// return immediately, if no change has taken place
		if (this.lastException == e)
		{
			return;
		}

		if ((this.lastException == null && e != null)
				|| (e == null && this.lastException != null)
				|| (!e.getMessage().equals(lastException.getMessage())))
		{
			// mark the exception
			this.lastException = e;

			// notify the listeners
			this.notifyExceptionChanged(this.lastException);
		}

	}
}
