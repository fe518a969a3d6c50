package de.calvito.inews.ftp;

/**
 * A server could not hand out a connection; serverState tells the server's state at that time.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	private int serverState;

	public ServerException(String message, int serverState) {
		super(message);
		this.serverState = serverState;
	}

	public final int getServerState() {
		return this.serverState;
	}

}
