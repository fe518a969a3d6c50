package de.calvito.inews.queue;

import de.calvito.inews.ftp.ConnectionCountException;
import de.calvito.inews.ftp.ConnectionSource;
import de.calvito.inews.ftp.FtpConnection;
import de.calvito.inews.ftp.ServerException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;

/**
 * Base for FTP-backed queues and directories. It listens on each connection, so lastReplyEvent
 * holds the latest reply. Callers clear it before a command and treat a code above 400 as failure.
 */
public abstract class DirectoryElement  implements ProtocolCommandListener
{
	/** Path Separator for the FTP?  
	 */
	public static final String pathSeparator = ".";

	/** The root directory of our queue structure (i.e. the FTP server) */
	public static final String ROOT_DIR = "";
	
	/**
	 * Path segments are separated by '.'. The empty string is the root.
	 */
	String pathName;

	/**  The last reply received from the server  */
	ProtocolCommandEvent lastReplyEvent = null;

	/**
	 * The connection source used by this <code>DirectoryElement</code>.
	 */
	ConnectionSource server;

	/**  The connection name  */
	String serverName;

	private Logger logger = Logger.getLogger(this.getClass()
			.getCanonicalName());
	
	/**
	 * Creates a new directory element instance. This element is used for all
	 * FTP commands that affect all regular FTP directories.
	 * 
	 * @param name
	 *            name of the FTP server defined by the <code>server</code>
	 *            parameter
	 * @param pathName
	 *            name of the directory to use by this instance
	 * @param server
	 *            a ConnectionSource that provides the connection to the server
	 */
	public DirectoryElement (final String name, final String pathName,
			final ConnectionSource server)
	{
		this.serverName = name;
		this.pathName = pathName;
		this.server = server;
	}


	/**
	 * Acquires a connection on a helper thread that retries while every connection is busy. If
	 * that yields none, one direct attempt follows, and its exception goes to the caller.
	 */
	final FtpConnection connect () throws IOException,
			ConnectionCountException, ServerException
	{
		// no connection source to use
		// => cannot connect
		if (this.server == null)
		{
			throw new IOException (Messages.getMessage("DirectoryElement.ftpServerException"));
		}
		
		// create concurrent FTP connection thread
		DirectoryElement.ConnectThread connectThread = new ConnectThread();
		
		// start the thread to connect (or re-connect) to the server
		connectThread.start();

		// wait for the thread to finish work
		try
		{
			// An interrupt ends the wait early. A still-null connection then falls through to the
			// direct attempt.
			connectThread.join();
		}
		catch (InterruptedException ie)
		{
			// try once more regardless of waiting stopped
			logger.log (Level.WARNING, Messages.getMessage("DirectoryElement.connectThreadInterrupted"), ie);
		}

		FtpConnection con = connectThread.getConnection();
		
		//connect method of concurrent thread terminated with exception
		if (con == null)
		{
			//retry connection acquirement once more without timeout
			con = this.server.getConnection();
		}


		// add this as protocol command listener
		// this is useful to track server replys during work with the server
		con.addProtocolCommandListener(this);
		
		// 'reset' last reply received
		this.lastReplyEvent = null;
		
		// change to this element's directory, or return to the root if the path is empty
		// set once an error path below has released the connection itself
		boolean released = false;
		try
		{
			// A non-empty path takes one CWD to the full path. An empty path steps up with ".." until
			// PWD reports "", which is the root.
			if (this.pathName.length() > 0)
			{
				con.changeWorkingDirectory(this.pathName);
				if (this.lastReplyEvent != null && this.lastReplyEvent.getReplyCode() > 400)
				{
					//ops, something went wrong
					con.setKeepOpen(true);
				
					//prepare error message
					String msg = Messages.getMessage("DirectoryElement.changingDirException")
									+ "["+serverName+"]"+this.pathName+": " + this.lastReplyEvent.getReplyCode() + " - " + this.lastReplyEvent.getMessage();
				
					//disconnect
					released = true;
					try
					{
						// The connection is released before the exception is raised. A release failure
						// is only logged, so the directory error is what the caller sees.
						disconnect(con);
					}
					catch (IOException ioe)
					{
						logger.log (Level.WARNING, msg, ioe);
					}
				
				
				
					//raise exception
					throw new IOException (msg);
				}
			}
			else
			{
				String curPath = con.printWorkingDirectory();
				// Every step up checks the reply, so a failed ".." ends the loop with an exception.
				while (!curPath.equals(""))
				{
					con.changeWorkingDirectory("..");
					if (this.lastReplyEvent != null && this.lastReplyEvent.getReplyCode() > 400)
					{
						//ops, something went wrong
						con.setKeepOpen(true);
					
						//prepare error message
						String msg = Messages.getMessage("DirectoryElement.changingDirException")
										+ "["+serverName+"]"+this.pathName+": " + this.lastReplyEvent.getReplyCode() + " - " + this.lastReplyEvent.getMessage();
					
						//disconnect
						released = true;
						try
						{
							disconnect(con);
						}
						catch (IOException ioe)
						{
							logger.log (Level.WARNING, msg, ioe);
						}
					
					
					
						//raise exception
						throw new IOException (msg);
					}
					curPath = con.printWorkingDirectory();
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			// a failed or unanswered directory command releases the connection before the error goes on
			if (!released)
			{
				release(con);
			}
			throw e;
		}
		
		return con;
	}

	/**
	 * Close connection and see if everything went well.
	 * 
	 * @throws IOException
	 *             if something went wrong while closing the connection
	 */
	final void disconnect (final FtpConnection ftp)
			throws IOException
	{
		// The reply is cleared so that only replies to the close count. The listener is removed
		// after closeConnection, so any reply from the close is still recorded.
		this.lastReplyEvent = null;
		try
		{
			// try to close the connection
			this.server.closeConnection(ftp);
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		
		//remove ourselves from the list of registered event handlers
		ftp.removeProtocolCommandListener(this);
		
		if (this.lastReplyEvent != null && this.lastReplyEvent.getReplyCode() > 400)
		{
			// something went wrong
			throw new IOException(Messages.getMessage("DirectoryElement.disconException") + this.serverName + ": "
					+ this.lastReplyEvent.getReplyCode() + " - " + this.lastReplyEvent.getMessage());
		}
	}
	
	/**
	 * Releases a connection that failed in use, so that it is not reused. A release failure is only
	 * logged, so the caller's own error is what goes on.
	 */
	final void release (final FtpConnection ftp)
	{
		ftp.setKeepOpen(true);
		try
		{
			disconnect(ftp);
		}
		catch (IOException ioe)
		{
			logger.log (Level.WARNING, Messages.getMessage("Queue.closingException"), ioe);
		}
	}
	
	/**
	 * Lists this element's directory with INewsFTPFileEntryParser, on a connection of its own.
	 */
	final FTPFile[] listFiles () throws QueueIOException
	{
		FtpConnection con = null;
		FTPListParseEngine engine = null;
		FTPFile[] full = null;

		
		try
		{
			con = connect();
		}
		catch (Exception ioe)
		{
			throw new QueueIOException (Messages.getMessage("Queue.openingException")
							+ this.serverName + ".", ioe);
		}

		//retrieve a parser
		try
		{
			// The list parser is named by class name. Its entries come back as StoryFile or
			// DirectoryEntry, and the caller rejects a listing of the other kind.
			engine = con.initiateListParsing("de.calvito.inews.ftp.INewsFTPFileEntryParser", null);
		}
		catch (IOException ioe)
		{
			//close connection
			release(con);
			//throw exception
			throw new QueueIOException(Messages.getMessage("Queue.creatingParserException"), ioe);
		}
		
		//retrieve the list of files
		try
		{
			//reset last event
			lastReplyEvent = null;

			// lastReplyEvent was cleared just before this, so a code above 400 belongs to this
			// listing.
			full = engine.getFiles();

			if (this.lastReplyEvent != null
					&& this.lastReplyEvent.getReplyCode() > 400)
			{
				// something went wrong
				con.setKeepOpen(true);
				throw new QueueIOException(Messages.getMessage("Queue.listingException")
								+ this.serverName + ": "
								+ this.lastReplyEvent.getReplyCode() + " - "
								+ this.lastReplyEvent.getMessage());
			}
			
		}
		catch (IOException ioe)
		{
			con.setKeepOpen(true);
			// Could not read directory ...
			throw new QueueIOException(Messages.getMessage("Queue.retrievingListException")
							+ this.serverName + ".", ioe);
		}
		finally
		{
			// close connection
			try
			{
				// Runs on success and on both failure paths. A close failure is only logged, so it
				// does not replace the listing result or its error.
				disconnect(con);
			}
			catch (IOException ioe)
			{
				logger.log (Level.WARNING, Messages.getMessage("Queue.closingConException"), ioe);
			}
		}
		return full;
	}

	/**
	 * For example, "A.B.C" gives "A.B", and "A" gives "" (the root).
	 */
	public static String getUpperDirectory (final String pathName)
	{
		int index = pathName.lastIndexOf (DirectoryElement.pathSeparator);
		
		// test if a next upper directory exists
		if (index != -1)
		{
			// return the upper directory
			return pathName.substring(0, index);
		}
		
		// just return the root dir
		return DirectoryElement.ROOT_DIR;
	}	


	/**
	 * Returns whether the directory does exist
	 *
	 * @return Description of the Return value
	 */
	abstract boolean exists ()
			throws QueueIOException;

	/**
	 * Returns the path name of this directory element
	 *
	 * @return Returns the pathName.
	 */
	public String getPathName ()
	{
		return pathName;
	}

	public void protocolCommandSent(final ProtocolCommandEvent e)
	{
		//NO operation
	}

	/**
	 * Keeps only the most recent reply. Earlier ones are overwritten.
	 */
	public void protocolReplyReceived(final ProtocolCommandEvent e)
	{
		// store the reply
		this.lastReplyEvent = e;
	}

	/**
	 * Concurrent Thread to establish a new FTP connection via a 
	 * given ConnectionSource
	 */
	private class ConnectThread extends Thread
	{
		/**  maximum time in ms to wait for connection to come up  */
		long connectTimeout = 60000L;

		/**  retry time in ms to wait  */
		long retryDelay = 10000L;

		/**  the connection object returned if <code>run()</code> has finished */
		FtpConnection connection;
		
		ConnectThread ()
		{
		}
		
		/**
		 * Retries every 10 s while ConnectionCountException occurs and gives up once more than 60
		 * s have passed. Roughly, failures at 0, 10, …, 60 s retry and the one near 70 s stops.
		 * Any other failure ends at once, leaving connection null.
		 */
		final public void run ()
		{
			boolean retry;
			
			// remember the current time
			long startTime, connectTime;
			connectTime = startTime = System.currentTimeMillis();
			
			do 
			{
				// reset 'retry'
				retry = false;
				
				try
				{
					// try ftp connection (acquire a connection object)
					
					connection = DirectoryElement.this.server.getConnection();
				}
				catch (ConnectionCountException cce)
				{
					// all connections are in use
					connectTime = System.currentTimeMillis();
					
					// check for exceeded connection timeout
					if ((connectTime - startTime) > this.connectTimeout)
					{
						// give up
						return;
					}
					
					// wait before retry
					retry = true;
					
					// wait 'retryDelay' milliseconds
					synchronized (this)
					{
						try
						{
							// Used as a timed pause. Nothing notifies this object.
							this.wait (this.retryDelay);
						}
						catch (InterruptedException ie)
						{
							ie.printStackTrace();
							//let's continue anyway
						}
					}
				}
				catch (ServerException se)
				{
					return;
				}
				catch (IOException ioe)
				{
					return;
				}
			}
			while (retry);
		}
		
		final public FtpConnection getConnection ()
		{
			return connection;
		}
	}


}
