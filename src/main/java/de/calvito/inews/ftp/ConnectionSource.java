/*
 * Contract for anything that hands out FTP connections and takes them back to close.
 */
package de.calvito.inews.ftp;

import java.io.IOException;

public interface ConnectionSource {
	
	public FtpConnection getConnection() throws ConnectionCountException, ServerException, IOException;

	public void closeConnection(FtpConnection c) throws IOException;
	
}
