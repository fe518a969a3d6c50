package de.calvito.inews.queue;

import de.calvito.inews.ftp.DirectoryEntry;

/**
 * Directory on the FTP server that can be listed and probed for child queues and directories.
 * Every server query may throw QueueIOException.
 */
public interface IDirectory
{
	/**
	 * Returns all essential information on the directory.
	 */
	public DirectoryEntry[] list () throws QueueIOException;

	/**
	 * 
	 * @return true if queue 'queueName' exists
	 */
	public boolean containsQueue (String queueName)
			throws QueueIOException;

	/**
	 * 
	 * @return true if directory 'dirName' exists
	 */
	public boolean containsDirectory (String dirName)
			throws QueueIOException;

	/**
	 * Returns the pathname of the current directory.
	 *
	 * @return pathName the pathname of the directory
	 */
	public String getPathName ();

	/**
	 * Returns whether or not the directory exists on the FTP server.
	 *
	 * @return <b>true</b> if the directory exists
	 */
	public boolean exists () throws QueueIOException;

}
