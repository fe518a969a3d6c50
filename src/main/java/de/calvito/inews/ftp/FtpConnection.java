/*
 * Extends the Apache FTP client with a fixed host and credentials: connectAndLogin connects,
 * checks the replies and logs in, then registers a JVM shutdown hook that drops the session when
 * the process exits. disconnect removes that hook before closing, while the hook itself closes
 * without unhooking. IdleConnectionManager reads the keepOpen flag and closes, rather than pools,
 * a connection that has it set.
 */
package de.calvito.inews.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public final class FtpConnection extends FTPClient {
	
	private String host = null;
	private String user = null;
	private String password = null;	
	
	private Thread shutdownHook = null;
	
	private boolean keepOpen = false;

	protected FtpConnection(String host, String username, String pass) {
		super();
		this.host = host;
		this.user = username;
		this.password = pass;
		this.keepOpen = false;
	}
	
	protected final void connectAndLogin() throws IOException {
		super.connect(this.host);
		if(!FTPReply.isPositiveCompletion(super.getReplyCode()))
			throw new IOException(super.getReplyString());
		// If login fails but the last reply is still a positive completion, a localized message
		// with the host is thrown instead of the reply text.
		if(!super.login(this.user, this.password)) {
			if(!FTPReply.isPositiveCompletion(super.getReplyCode()))
				throw new IOException(super.getReplyString());
			else
				throw new IOException(Messages.getString("FTPConnection.loginException") + this.host);
		}
		// The hook is registered only after a successful login, so a failed attempt leaves no hook
		// behind.
		this.registerShutdownHook();
	}
			
	@Override
	public final void disconnect() throws IOException {
		disconnectNow(true);
	}

	protected final void disconnectNow(boolean unhook) throws IOException {
		if(super.isConnected()) {
			if(unhook) 
				this.unregisterShutdownHook();
			super.disconnect();
		}
	}

	private String getHost() {
		return this.host;
	}

	private String getUser() {
		return this.user;
	}

	private String getPassword() {
		return this.password;
	}

	// the flag can only be set, never cleared
	public final void setKeepOpen(boolean hold) {
		if (hold) {
			this.keepOpen = hold;
		}
	}

	public final boolean isKeepOpen() {
		return this.keepOpen;
	}

	private Thread getShutdownHook() {
		// The thread is created once and reused, so removeShutdownHook gets the same Thread object
		// that was added.
		if(this.shutdownHook == null)
			this.shutdownHook = new Thread() {
				@Override
				public final void run() {
					try {
						// Passes false because removing a shutdown hook while the JVM is already
						// shutting down throws IllegalStateException.
						disconnectNow(false);
					} catch (IOException ignore) {
					}
				}
			};
		return this.shutdownHook;
	}

	private void registerShutdownHook() {
		Runtime.getRuntime().addShutdownHook(this.getShutdownHook());
	}
	
	private void unregisterShutdownHook() {
		if(this.shutdownHook != null)
			Runtime.getRuntime().removeShutdownHook(this.getShutdownHook());
	}
	
}
