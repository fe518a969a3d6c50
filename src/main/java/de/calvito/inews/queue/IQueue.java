package de.calvito.inews.queue;

import de.calvito.inews.ftp.StoryFile;

/**
 * Queue of stories held on an FTP server, read through StoryFile keys from its listing.
 */
public interface IQueue
{
	/**
	 * Returns the name of the queue.
	 *
	 * @return {@link String} pathName the name of the queue
	 */
	public String getQueueName ();


	/**
	 * Each returned entry is a key that getStory accepts. A listing that cannot be read throws
	 * rather than returning a partial array.
	 */
	public StoryFile[] getStoryFiles() throws QueueIOException;
	/**
	 * Get the FTP story specified by the <code>key</code> parameter.
	 *
	 * @param key a key that specifies the story to be retrieved
	 * @return the story file
	 */
	public IStory getStory (StoryFile key) throws QueueIOException;
	/**
	 * Gets the stories for the given story files.
	 *
	 * @param stories the array of story files to retrieve
	 * @throws QueueIOException 
	 */
	public IStory[] getStories (StoryFile[] stories)
			throws QueueIOException;
	/**
	 * Gets all stories in this queue.
	 *
	 * @throws QueueIOException 
	 */
	public IStory[] getStories () throws QueueIOException;

	/**
	 * Adds the given story to this queue.
	 *
	 * @param story the story file to add
	 * @throws QueueIOException 
	 */
	public void addStory (IStory story)
			throws QueueIOException;

	/**
	 * Add all stories to remote queue.
	 * 
	 * @param stories the stories to add to remote queue
	 * @throws QueueIOException 
	 */
	public void addStories (IStory[] stories)
			throws QueueIOException;


	/**
	 * Returns whether or not the queue exists on the FTP server.
	 *
	 * @return <b>true</b> if the queue exists
	 */
	public boolean exists () throws QueueIOException;

}
