/*
 * Socket factory for the FTP client that applies an optional connect timeout in milliseconds; with
 * a timeout of 0 it builds sockets with the plain constructors.
 */
package de.calvito.inews.ftp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.net.DefaultSocketFactory;

public final class TimeoutSocketFactory extends DefaultSocketFactory {

	int timeout = 0;

	public final Socket createSocket(String host, int port) throws UnknownHostException, IOException {
		// The timeout bounds only the connect step, not later reads.
		if(this.timeout != 0) {
			final Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), this.timeout);
			return s;
		} else
			return new Socket(host, port);
	}

	public final Socket createSocket(InetAddress address, int port) throws IOException {
		if(this.timeout != 0) {
			final Socket s = new Socket();
			s.connect(new InetSocketAddress(address, port), this.timeout);
			return s;
		} else
			return new Socket(address, port);
	}

	@SuppressWarnings("unused")
	private int getTimeout() {
		return this.timeout;
	}

	public final void setTimeout(final int timeout) {
		// Zero and negative values both disable the timeout; for example, setTimeout(-5) stores 0.
		this.timeout = timeout > 0 ? timeout : 0;
	}

}
