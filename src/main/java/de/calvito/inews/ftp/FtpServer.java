package de.calvito.inews.ftp;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Opens and logs in a new connection to one server for each request, and closes it when it is
 * returned. State 1 means the server answered, 0 that it could not be reached.
 */
public final class FtpServer extends AbstractFTPServer {

	private String host;

	private int port;

	private String user;

	private String password;

	private TimeoutSocketFactory socketFactory = new TimeoutSocketFactory();

	private List connections = new Vector();

	public FtpServer(String host, int port, String user, String password) {
		super();
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public final FtpConnection getConnection() throws ServerException, IOException {
		FtpConnection connection = new FtpConnection(this.host, this.user, this.password);
		connection.setDefaultPort(this.port);
		connection.setSocketFactory(this.socketFactory);
		try {
			connection.connectAndLogin();
		} catch (IOException e) {
			// Not connected means the server was never reached. A refused greeting or login
			// leaves the connection open, and the server's reply travels on in e.
			if (!connection.isConnected()) {
				this.setServerState(0);
				throw new ServerException(Messages.getString("FTPServer.notReachable") + this.host + ":" + this.port
						+ " - " + e.getMessage(), 0);
			}
			connection.disconnect();
			throw e;
		}
		this.setServerState(1);
		this.connections.add(connection);
		return connection;
	}

	public final void closeConnection(FtpConnection c) throws IOException {
		if (!this.connections.remove(c))
			throw new IOException(Messages.getString("FTPServer.notOnThisServer") + getClass().getName() + ".");
		try {
			c.logout();
		} finally {
			c.disconnect();
		}
	}

	/**
	 * The connect timeout in milliseconds; 0 waits without limit.
	 */
	public final void setTimeout(int millis) {
		this.socketFactory.setTimeout(millis);
	}

}
