package de.calvito.inews.queue;

import de.calvito.inews.ftp.StoryFile;

import java.util.EventObject;

/**
 * A queue's listing changed. Each story file has the status at the same index (see
 * MailboxedQueue.compareFiles; 2 marks a file that is no longer listed).
 */
public class QueueChangedEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private StoryFile[] storyFiles;

	private int[] statuses;

	public QueueChangedEvent (final Object source, final StoryFile[] storyFiles, final int[] statuses)
	{
		super (source);
		this.storyFiles = storyFiles;
		this.statuses = statuses;
	}

	public StoryFile[] getStoryFiles ()
	{
		return this.storyFiles;
	}

	public int[] getStatuses ()
	{
		return this.statuses;
	}
}
