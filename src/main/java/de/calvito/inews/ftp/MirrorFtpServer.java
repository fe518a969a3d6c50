/*
 * Spreads connections over several mirror sources, keeping for each source the list of connections
 * it handed out. getConnection tries each source at most once, least loaded first. If every source
 * fails, it rethrows the highest-ranked error with the other errors' messages attached and sets
 * the server state from it. closeConnection finds the owning source and hands the connection back
 * to it. Both methods are synchronized on this server, which guards the per-source lists.
 */
package de.calvito.inews.ftp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MirrorFtpServer extends AbstractFTPServer {
	
	private String name;
	
	private Map connections;

	/**
	 * A negative value means no cap on connections across all sources.
	 */
	int maxConnections = -1;

	public MirrorFtpServer(String name, List sources) {
		super();
		this.name = name;
		this.connections = new Hashtable (sources.size());
		for (Iterator it = sources.iterator(); it.hasNext();) {
			ConnectionSource source = (ConnectionSource) it.next();
			this.connections.put(source, new ArrayList (5));
		}
	}

	@SuppressWarnings("unused")
	private String getName() {
		return this.name;
	}

	
	public final void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
	
	private int getMaxConnections() {
		return this.maxConnections;
	}
	
	public synchronized final FtpConnection getConnection() throws ConnectionCountException, ServerException, IOException {
		// For example, with a cap of 4 and sources holding 3 and 1 connections, the sum of 4
		// reaches the cap and the call fails before any source is tried.
		if(this.maxConnections >= 0 && countConnections() >= this.maxConnections)
			throw new ConnectionCountException(Messages.getString("FTPMirror.maxConCount") + this.name);
		final List failedSources = new ArrayList();
		FtpConnection connection = null;
		ConnectionSource source;
		int tries = this.connections.size();
		// the most severe error is rethrown, the others only go into its message
		Exception error = null;
		List additional = new ArrayList();
		// A failed source goes into failedSources so that selectLeastLoaded skips it on later
		// tries. With no sources the loop never runs and null is returned.
		while (tries-- > 0 && connection == null) {
			source = selectLeastLoaded(this.connections, failedSources);
			try {
				connection = source.getConnection();
				if(connection != null)
					((List)this.connections.get(source)).add(connection);
			} catch (Exception e) {
				// The kept error is the one with the lowest errorPriority value, and ties keep the
				// earlier one. For example, a ConnectionCountException (2) followed by a
				// ServerException with state 3 (3) keeps the count error, and a new
				// ConnectionCountException is thrown with the server message in parentheses.
				if(error != null && errorPriority(e) >= errorPriority(error)) 
					additional.add(e);
				else {
					if(error != null) 
						additional.add(error);
					error = e;
				}
				failedSources.add(source);
			}
		}
		if(connection == null) {
			String msg;
			if((msg = joinMessages(additional)) != null)
				msg = error.getMessage() + " (" + msg + ")";
			if(error instanceof ConnectionCountException) {
				this.setServerState(1);
				if(msg != null) 
					throw new ConnectionCountException(msg);
				else 
					throw (ConnectionCountException) error;
			} else if(error instanceof ServerException)
				switch (((ServerException)error).getServerState()) {
					case 0:
						this.setServerState(0);
						if(msg != null)
							throw new ServerException(msg, 0);
						else
							throw (ServerException) error;
					case 2:
						this.setServerState(2);
						if(msg != null)
							throw new ServerException(msg, 2);
						else
							throw (ServerException) error;
					case 3:
						this.setServerState(3);
						if(msg != null)
							throw new ServerException(msg, 3);
						else
							throw (ServerException) error;
					default:
						this.setServerState(((ServerException)error).getServerState());
						if(msg != null)
							throw new ServerException(msg, ((ServerException)error).getServerState());
						else
							throw (ServerException) error;
				}
			if(error instanceof IOException) {
				this.setServerState(1);
				throw (IOException) error;
			}
			if(error instanceof RuntimeException)
				throw (RuntimeException) error;
		} 
		this.setServerState(1);
		return connection;
	}

	private static ConnectionSource selectLeastLoaded(Map map, List ignores) {
		List c;
		ConnectionSource least = null;
		int num = Integer.MAX_VALUE;
		ConnectionSource source;
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			source = (ConnectionSource) it.next();
			// Strict < means a later source with an equal count does not replace the current pick.
			if(!ignores.contains(source) && (c = (List)map.get(source)).size() < num) {
				least = source;
				num = c.size();
			}
		}
		return least;
	}

	
	private int countConnections() {
		int active = 0;
		for(Iterator it = this.connections.keySet().iterator(); it.hasNext();)
			active += ((List)this.connections.get(it.next())).size();
		return active;
	}

	/**
	 * Lower values win in getConnection. A ServerException with any other state, and any unlisted
	 * exception type, ranks 0, above all others.
	 */
	private static int errorPriority(Exception e) {
		if(e instanceof IOException)
			return 1;
		if(e instanceof ConnectionCountException)
			return 2;
		if(e instanceof ServerException)
			switch (((ServerException)e).getServerState()) {
				case 0:
					return 5;
				case 2:
					return 4;
				case 3:
					return 3;
			}
		return 0;
	}

	public synchronized final void closeConnection(FtpConnection c) throws IOException {
		if(c == null)
			return;
		ConnectionSource source;
		for (Iterator it = this.connections.keySet().iterator(); it.hasNext();) {
			source = (ConnectionSource) it.next();
			// The connection is removed from the tracked list before the source closes it, so the
			// count drops even if closing throws.
			if(((List)this.connections.get(source)).contains(c)) {				
				((List)this.connections.get(source)).remove(c);
				source.closeConnection(c);
				return;
			}				
		}
		throw new IOException(Messages.getString("FTPMirror.notOnThisServer") + getClass().getName() + ".");
	}

	private static String joinMessages(final List errors) {
		Exception[] errs = (Exception[]) errors.toArray(new Exception[0]);
		StringBuilder merged = null;
		for(int i = 0; i < errs.length; i++) 
			if(merged == null)
				merged = new StringBuilder().append(errs[i].getMessage());
			else
				merged.append(Messages.getString("FTPMirror.und")).append(errs[i].getMessage());
		if(merged != null)
			return merged.toString();
		else
			return null;
	}

	
}
