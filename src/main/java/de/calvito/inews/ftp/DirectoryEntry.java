package de.calvito.inews.ftp;

import org.apache.commons.net.ftp.FTPFile;

/**
 * One entry of a folder's listing: a queue or a sub-folder.
 */
public class DirectoryEntry extends FTPFile {

	private static final long serialVersionUID = 1L;

	private boolean queue;

	public DirectoryEntry(boolean queue) {
		super();
		this.queue = queue;
	}

	public final boolean isQueue() {
		return this.queue;
	}

}
