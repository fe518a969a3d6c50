/*
 * Pools connections from a delegate server. getConnection reuses an idle connection that is still
 * connected, or else asks the delegate; closeConnection either parks the connection as idle or
 * hands it back to the delegate. The shared map connectionTimes records each connection's state,
 * and the methods that scan it lock the map while they do. Parking a connection starts a daemon
 * timer that periodically closes connections idle for longer than idleTimeoutMillis. The server
 * state is taken from the delegate through the Observer callback.
 */
package de.calvito.inews.ftp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class IdleConnectionManager extends AbstractFTPServer implements Observer {

	private AbstractFTPServer delegate;

	// connection -> idle since (ms), -1 while in use, -2 while being closed
	private Map connectionTimes;

	private int maxIdleConnections = 2;

	private long idleTimeoutMillis = 180000;

	TimerTask cleanupTask = null;
	Timer cleanupTimer = null;


	private Logger logger = Logger.getLogger(this.getClass()
			.getCanonicalName());

	public IdleConnectionManager(AbstractFTPServer delegate) {
		super();
		this.delegate = delegate;
		this.connectionTimes = new Hashtable ();
		this.delegate.addObserver(this);
	}

	/**
	 * Only connections handed out here are accepted. A connection is closed, not parked, when it
	 * is flagged keepOpen, when the idle slots are full, or when pooling is off through a max
	 * below 1 or a timeout below 1 ms. For example, with the default max of 2 and two connections
	 * already idle, a third returned connection goes back to the delegate.
	 */
	public final void closeConnection(FtpConnection conn) throws IOException {
		if (!this.connectionTimes.containsKey(conn)) {
			throw new IOException(
					Messages.getString("FTPConnectionManager.notEstablishedOnThis") + this.getClass().getName() + ".");
		} else {
			if (conn.isKeepOpen() ||
					this.countAvailableConnections() >= this.maxIdleConnections ||
					this.maxIdleConnections < 1 ||
					this.idleTimeoutMillis < 1
			) {
				this.removeConnection(conn);
			} else {
				this.markIdle(conn);
			}
		}
	}

	public final FtpConnection getConnection() throws ConnectionCountException,
			ServerException, IOException {
		FtpConnection connection = this.takeIdleConnection();

		if (connection == null) {
			connection = this.delegate.getConnection();
			// -1 marks the new connection as in use, and the entry also registers it so that
			// closeConnection will accept it later.
			this.connectionTimes.put(connection, new Long(-1));
		}
		return connection;
	}

	private FtpConnection takeIdleConnection() {
		boolean noneIdle = false, found = false;
		FtpConnection key = null;
		Long idleTime = null;

		// Each pass claims the first idle entry under the map lock by writing -1, so two callers
		// never get the same connection; the liveness check runs outside the lock. The loop ends
		// on a live connection, or on a full scan with no idle entry, which leaves key null.
		while (!found && !noneIdle) {
			synchronized (this.connectionTimes) {
				for (Iterator it = this.connectionTimes.keySet().iterator(); it
						.hasNext();) {
					key = (FtpConnection) it.next();
					idleTime = ((Long) this.connectionTimes.get(key));
					if (idleTime.longValue() >= 0) {
						found = true;
						this.connectionTimes.put(key, new Long(-1));
						break;
					}
					key = null;
				}
			}
			if (key == null)
				noneIdle = true;
			// a dropped connection is discarded and the search goes on
			if (found && !key.isConnected()) {
				found = false;
				try {
					this.removeConnection(key);
				} catch (IOException e1) {
					this.logger.log(Level.WARNING,
							Messages.getString("FTPConnectionManager.exceptionClosing"), e1);
				}
				key = null;
			}
		}

		return key;
	}

	private void removeConnection(FtpConnection conn) throws IOException {
		synchronized (conn) {
			this.connectionTimes.remove(conn);
		}
		this.delegate.closeConnection(conn);
	}

	private void markIdle(FtpConnection conn) {
		this.connectionTimes.put(conn, new Long(System.currentTimeMillis()));
		this.startCleanupTimer();
	}

	private void closeIdleConnections(final long idleTimeout) {
		List toClose = new ArrayList();
		FtpConnection key;
		{
			long idleSince;
			// Phase one marks expired entries -2 under the lock so that takeIdleConnection and
			// countAvailableConnections skip them; phase two closes them outside the lock. The > 0
			// test also skips entries that are in use or already closing.
			synchronized (connectionTimes) {
				for (Iterator it = this.connectionTimes.keySet().iterator(); it
						.hasNext();) {
					key = (FtpConnection) it.next();
					if (((idleSince = ((Long) this.connectionTimes.get(key))
							.longValue())) > 0
							&& (System.currentTimeMillis() - idleSince) > idleTimeout) {
						this.connectionTimes.put(key, new Long(-2));
						toClose.add(key);
					}
				}
			}
		}
		for (Iterator it = toClose.iterator(); it.hasNext();) {
			key = (FtpConnection) it.next();
			try {
				this.removeConnection(key);
			} catch (IOException e) {
			}
		}
	}

	private synchronized void startCleanupTimer() {
		if (this.cleanupTask == null && this.idleTimeoutMillis > 0) {
			this.cleanupTask = new TimerTask() {

				@Override
				public final void run() {
					closeIdleConnections(getIdleTimeoutMillis());
				}

			};
			// The first run comes after one timeout, then one every half timeout. With 180000 ms,
			// checks run at 180 s, 270 s, 360 s and so on, so an idle connection is closed between
			// 180 s and 270 s after it went idle.
			this.getTimer().scheduleAtFixedRate(
					this.cleanupTask,
					this.getIdleTimeoutMillis(),
					(this.getIdleTimeoutMillis() / 2));
		}
	}

	private void restartCleanupTimer() {
		if (this.cleanupTask != null) {
			this.cleanupTask.cancel();
			this.cleanupTask = null;
			this.getTimer().purge();
		}
		this.startCleanupTimer();

	}

	private Timer getTimer() {
		if (this.cleanupTimer == null)
			this.cleanupTimer = new Timer(this.getClass().getName(), true);

		return this.cleanupTimer;
	}

	private int countAvailableConnections() {
		int count = 0;
		synchronized (this.connectionTimes) {
			for (Iterator it = connectionTimes.keySet().iterator(); it
					.hasNext();) {
				if (((Long) this.connectionTimes.get(it.next())).longValue() >= 0) {
					count++;
				}
			}
		}
		return count;
	}


	public final long getIdleTimeoutMillis() {
		return this.idleTimeoutMillis;
	}

	@SuppressWarnings("unused")
	private void setIdleTimeoutMillis(long idleTimeoutMillis) {
		if (this.idleTimeoutMillis != idleTimeoutMillis) {
			this.idleTimeoutMillis = idleTimeoutMillis;
			if (this.cleanupTask != null) {
				this.restartCleanupTimer();
			}
		}
	}

	private int getMaxIdleConnections() {
		return this.maxIdleConnections;
	}

	private void setMaxIdleConnections(int maxIdleConnections) {
		if (maxIdleConnections < 0) {
			maxIdleConnections = 0;
		}
		if (this.maxIdleConnections != maxIdleConnections) {
			if (this.maxIdleConnections > maxIdleConnections) {
				this.closeIdleConnections(maxIdleConnections);
			}
			this.maxIdleConnections = maxIdleConnections;
		}
	}

	@Override
	public final int getServerState() {
		return this.delegate.getServerState();
	}

	public final void update(Observable observable, Object arg) {
		// Copies the delegate's state into this manager's own observable state.
		if (observable.equals(this.delegate)) {
			this.setServerState(this.delegate.getServerState());
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		if (this.cleanupTask != null) {
			this.cleanupTask.cancel();
			this.cleanupTask = null;
			if (this.cleanupTimer != null) {
				this.cleanupTimer.purge();
				this.cleanupTimer.cancel();
				this.cleanupTimer = null;
			}
		}
		super.finalize();
	}

}
