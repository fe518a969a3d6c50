package de.calvito.inews.ftp;

/**
 * All connections are in use, or the connection limit is reached.
 */
public class ConnectionCountException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionCountException(String message) {
		super(message);
	}

}
