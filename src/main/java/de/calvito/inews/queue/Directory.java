package de.calvito.inews.queue;

import de.calvito.inews.ftp.ConnectionSource;
import de.calvito.inews.ftp.DirectoryEntry;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Folder on the FTP server, whose entries are queues and sub-folders.
 */
public class Directory extends DirectoryElement
		implements IDirectory
{
	public Directory (final String serverName, final String pathName,
			final ConnectionSource server)
	{
		super (serverName, pathName, server);
	}

	public DirectoryEntry[] list () throws QueueIOException
	{
		FTPFile[] full = listFiles();

		// Any entry that is not a DirectoryEntry (a story) fails the whole call.
		DirectoryEntry[] result = new DirectoryEntry[full.length];
		for (int i = 0; i < full.length; i++)
		{
			if (full[i] instanceof DirectoryEntry)
			{
				result[i] = (DirectoryEntry) full[i];
			}
			else
			{
				throw new QueueIOException(Messages.getMessage("Directory.noDirectory")
								+ this.serverName + "]" + this.pathName + ".");
			}
		}
		return result;
	}

	/**
	 * @param queueName full dotted path of the queue
	 */
	public boolean containsQueue (final String queueName)
			throws QueueIOException
	{
		return contains (queueName, true);
	}

	/**
	 * @param dirName full dotted path of the folder
	 */
	public boolean containsDirectory (final String dirName)
			throws QueueIOException
	{
		return contains (dirName, false);
	}

	private boolean contains (final String pathName, final boolean queue)
			throws QueueIOException
	{
		// Below the root an entry's path is its bare name.
		String prefix = this.pathName.equals(DirectoryElement.ROOT_DIR)
				? ""
				: this.pathName + DirectoryElement.pathSeparator;
		DirectoryEntry[] entries = list();
		for (int i = 0; i < entries.length; i++)
		{
			if (entries[i].isQueue() == queue
					&& (prefix + entries[i].getName()).equals(pathName))
			{
				return true;
			}
		}
		return false;
	}

	public boolean exists () throws QueueIOException
	{
		if (this.pathName.equals(DirectoryElement.ROOT_DIR))
		{
			return true;
		}

		IDirectory parentDir = new Directory(this.serverName,
				Directory.getUpperDirectory(this.pathName), this.server);
		try
		{
			return parentDir.containsDirectory(this.pathName);
		}
		catch (QueueIOException qioe)
		{
			// FTP reply 550 in the cause: the parent does not exist either.
			if (qioe.getCause() != null
					&& qioe.getCause().getMessage().contains (Integer.toString(FTPReply.FILE_UNAVAILABLE)))
			{
				return false;
			}
			throw qioe;
		}
	}
}
