package de.calvito.inews.queue;

import de.calvito.inews.ftp.ConnectionCountException;
import de.calvito.inews.ftp.ConnectionSource;
import de.calvito.inews.ftp.FtpConnection;
import de.calvito.inews.ftp.ServerException;
import de.calvito.inews.ftp.StoryFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Queue backed by an FTP directory. Each listing and each story fetch acquires its own connection
 * through connect and releases it through disconnect.
 */
public class Queue extends DirectoryElement
		implements IQueue
{
	private Logger logger = Logger.getLogger(this.getClass()
			.getCanonicalName());

	public Queue (final String serverName, final String pathName,
			final ConnectionSource server)
	{
		super (serverName, pathName, server);
	}
	
	@Override
	public String getQueueName()
	{
		return this.getPathName();
	}

	@Override
	public StoryFile[] getStoryFiles() throws QueueIOException
	{
		StoryFile[] result = null;
		
		FTPFile[] full = listFiles();

		// Any entry that is not a StoryFile fails the whole call. No partial array is returned.
		result = new StoryFile[full.length];
		for (int i = 0; i < full.length; i++)
		{
			if (full[i] instanceof StoryFile)
			{
				result[i] = (StoryFile) full[i];
			}
			else
			{
				throw new QueueIOException(Messages.getMessage("Queue.noQueue")
								+ this.serverName + "]" + this.pathName + ".");
			}
		}

		return result;
	}
	
	/**
	 * Get the FTP stories specified by the <code>stories</code> parameter.
	 * 
	 * @param stories
	 *            array of stories to retrieve
	 * @return array of stories represented by StoryFiles
	 * @throws QueueIOException 
	 */
	public IStory[] getStories (final StoryFile[] stories)
			throws QueueIOException
	{
		// Null entries leave a null slot at the same index, so result positions match the input.
		IStory[] result = new IStory[stories.length];

		for (int i = 0; i < stories.length; i++)
		{
			if (stories[i] != null)
			{
				result[i] = getStory (stories[i]);
			}
		}

		// return stories
		return result;
	}

	public IStory[] getStories ()
	throws QueueIOException
	{
		return this.getStories (getStoryFiles());
	}
	
	/**
	 * Get the FTP story specified by the <code>key</code> parameter.
	 * 
	 * @param key
	 *            a key that specifies the story to be retrieved
	 * @return a story file
	 */
	public IStory getStory(final StoryFile key)
			throws QueueIOException
	{
		if (key == null)
		{
			return null;
		}
		
		// this sink will receive all data from the FTP stream
		final PipedOutputStream sink = new PipedOutputStream();

		// this input stream will provide the data to this method
		PipedInputStream in;

		// The FTP transfer writes into the pipe while ReaderThread drains it. The pipe's buffer
		// has a fixed size, so reading must happen on another thread, or a large story would block
		// the write.
		try
		{
			// connect sink with the input stream
			in = new PipedInputStream(sink);
		}
		catch (IOException ioe)
		{
			try
			{
				sink.close();
			}
			catch (IOException secondIOE)
			{
				logger.log(Level.WARNING, Messages.getMessage("Queue.closingOutputStreamException"), secondIOE);
			}
			throw new QueueIOException(ioe);
		}

		// The reader must be running before retrieveStory starts writing.
		ReaderThread reader = new ReaderThread(in);
		reader.start();
		
		IOException storedException = null;

		// retrieve FTP story (data read in ReaderThread)

		try
		{
			retrieveStory(key.getStoryIdentifier(), sink);
		}
		catch (IOException ioe)
		{
			// A null reader marks the failure path, where a later close error is logged and the
			// original exception propagates.
			reader = null;
			throw new QueueIOException(ioe);
		}
		catch (ConnectionCountException cce)
		{
			reader = null;
			throw new QueueIOException(cce);
		}
		catch (ServerException se)
		{
			reader = null;
			throw new QueueIOException(se);
		}
		finally
		{
			// close the output stream
			try
			{
				// Closing the sink signals end of stream to the reader, which lets the join below
				// return.
				sink.close();
			}
			catch (IOException ioe)
			{
				if (reader == null)
				{
					// reader is gone => log the exception
					logger.log(Level.WARNING, Messages.getMessage("Queue.closingOutputStreamException"), ioe);
				}
				// On the success path this close error is thrown after the finally block. On a
				// failure path the earlier exception wins.
				storedException = ioe;
			}
		}

		if (storedException != null)
		{
			throw new QueueIOException(storedException);
		}

		// wait for reading thread to finish
		try
		{
			// wait for the reader object to finish
			reader.join();
		}
		catch (InterruptedException ie)
		{
			// Thread wurde unterbrochen
			throw new QueueIOException(Messages.getMessage("Queue.storyReadThreadException") + ie.getMessage());
		}
		finally
		{
			//close the input stream
			try
			{
				// The input side is closed only after the reader has finished with it.
				in.close();
			}
			catch (IOException ioe)
			{
				storedException = ioe;
			}
		}

		if (storedException != null)
		{
			throw new QueueIOException(storedException);
		}
		

		SimpleStory result = new SimpleStory();
		// join makes everything the reader appended visible here.
		result.setNSML(reader.buffer.toString());
		return result;
	}

	// //////////////////////////////////////////////////
	// / ADD/REMOVE OPERATIONS
	// //////////////////////////////////////////////////

	/**
	 * Adds the given story to this queue.
	 * 
	 * @param storyFile
	 *            story file to add
	 * @throws QueueIOException 
	 */
	public void addStory(final IStory storyFile) throws QueueIOException
	{
		try
		{
			FtpConnection ftp = connect();

			// STOU lets the server name the new story. lastReplyEvent is cleared first, so a
			// code above 400 belongs to this transfer.
			this.lastReplyEvent = null;
			try
			{
				ftp.storeUniqueFile(new ByteArrayInputStream(storyFile.getNSML().getBytes()));
			}
			catch (IOException ioe)
			{
				// a broken transfer releases the connection before the error goes on
				release(ftp);
				throw ioe;
			}
			String error = null;
			if (this.lastReplyEvent != null
					&& this.lastReplyEvent.getReplyCode() > 400)
			{
				// copied now because disconnect resets lastReplyEvent
				error = Messages.getMessage("Queue.storeFileException") + this.serverName + ": "
						+ this.lastReplyEvent.getReplyCode() + " - " + this.lastReplyEvent.getMessage();
			}

			// close FTP connection regardless of the reply code
			disconnect(ftp);

			if (error != null)
			{
				throw new IOException(error);
			}
		}
		catch (IOException ioe)
		{
			throw new QueueIOException(ioe);
		}
		catch (ConnectionCountException cce)
		{
			throw new QueueIOException(cce);
		}
		catch (ServerException se)
		{
			throw new QueueIOException(se);
		}
	}

	/**
	 * Add all stories to remote queue.
	 * 
	 * @param stories stories to add to queue
	 * @throws QueueIOException 
	 */
	public void addStories (final IStory[] stories)
			throws QueueIOException
	{
		// null entries are skipped, as getStories does
		for (int i = 0; i < stories.length; i++)
		{
			if (stories[i] != null)
			{
				addStory (stories[i]);
			}
		}
	}

	/* (non-Javadoc)
	 * @see de.calvito.inews.queue.IQueue#exists()
	 */
	public boolean exists() throws QueueIOException
	{
		//ROOT queue does not exist
		if (this.pathName.equals(DirectoryElement.ROOT_DIR))
		{
			return false;
		}

		// The parent comes from cutting at the last '.'. For example, "A.B.C" gives "A.B". The
		// queue exists if the parent lists it.
		String parent = Directory.getUpperDirectory(this.pathName);
		IDirectory parentDir = new Directory(this.serverName, parent, this.server);
		try
		{
			return parentDir.containsQueue(this.pathName);
		}
		catch (QueueIOException qioe)
		{
			// FTP reply 550 (file unavailable) in the cause is taken to mean the queue does not
			// exist, not that the check failed.
			if (qioe.getCause().getMessage().contains (Integer.toString(FTPReply.FILE_UNAVAILABLE)))
			{
				return false;
			}
			
			//rethrow the exception
			throw qioe;
		}
	}
	
  /**
   * 
   * Private helper method for retrieving one FTP file from the FTP server and
   * writing it to the given output stream.
   * 
   * If anything goes wrong the method throws a corresponding exception for
   * processing by the caller.
   * 
   * @param fileName name of remote file on the FTP server
   * @param out output stream used for writing the received file
   * @throws IOException when something goes wrong while using the FTP
   *         connection
   * @throws ConnectionCountException when no connection is available for
   *         retrieving the file from the FTP server
   * @throws ServerException if acquiring the connection fails
   */
  private void retrieveStory(final String fileName,final OutputStream out)
      throws IOException, ConnectionCountException, ServerException
  {
    boolean error = false;
    int error_id = -1;
    String error_msg = null;

    // get an FTP connection
    FtpConnection ftp = connect();
    
    // retrieve file from FTP server and write it to the given output stream
    this.lastReplyEvent = null;
    // lastReplyEvent was cleared just above, so a code above 400 belongs to this transfer.
    try
    {
      ftp.retrieveFile(fileName, out);
    }
    catch (IOException ioe)
    {
      // a broken transfer releases the connection before the error goes on
      release(ftp);
      throw ioe;
    }
    
    // was there an error??
    if (this.lastReplyEvent != null
        && this.lastReplyEvent.getReplyCode() > 400)
    {
      // The reply details are copied now because disconnect resets lastReplyEvent.
      error = true;
      error_id = this.lastReplyEvent.getReplyCode();
      error_msg = this.lastReplyEvent.getMessage();
    }

    // close FTP connection regardless of the reply code
    disconnect(ftp);
    
    //handle any problems by throwing exception
    if (error)
    {
      throw new IOException(Messages.getMessage("Queue.retrFilesException")
          + this.serverName + ": " + error_id + " - " + error_msg);
    }
  }
  
  /**
   * 
   * Private class that reads all data from a given input stream into an string
   * buffer.
   * 
   *
   */
  private class ReaderThread extends Thread
  {
    /**
     * InputStreamReader without a charset decodes with the platform default.
     */
    BufferedReader reader;
    
    public StringBuilder buffer = new StringBuilder();
    
    /**
     * 
     * ReaderThread constructor comment
     * 
     * @param in input stream to read
     */
    ReaderThread(final InputStream in)
    {
      super();
      reader = new BufferedReader (new InputStreamReader(in));
    }
    
    /**
     * 
     * Reads the input stream into the internal buffer <code>buffer</code>.
     * 
     */
    final public void run()
    {
      // Reads in 2048-char chunks until end of stream, which arrives once the sink is closed.
      char[] buf = new char[2048];
      
      try
      {
        int count;
        while ((count = reader.read(buf)) != -1)
        {
          buffer.append(buf, 0, count);
        }
      }
      catch (IOException ioe)
      {
        // A read error is logged, and the text read so far stays in buffer.
        logger.log(Level.WARNING, Messages.getMessage("Queue.readingException"), ioe);
      }
    }
  }
}
