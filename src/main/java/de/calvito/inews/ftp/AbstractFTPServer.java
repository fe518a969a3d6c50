package de.calvito.inews.ftp;

import java.util.Observable;

/**
 * A connection source with a state, whose observers hear each change of that state.
 */
public abstract class AbstractFTPServer extends Observable implements ConnectionSource {

	private int serverState;

	public int getServerState() {
		return this.serverState;
	}

	/**
	 * Compares with the field, not the getter, since subclasses may override getServerState.
	 */
	protected void setServerState(int serverState) {
		if (this.serverState != serverState) {
			this.serverState = serverState;
			this.setChanged();
			this.notifyObservers();
		}
	}

}
