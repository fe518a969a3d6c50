/*
 * Stand-in for the newsroom story server, which can't be had here: a small FTP server over a
 * directory tree on disk, for the tests and the README's example. It is not part of the library.
 *
 * A directory with sub-directories is a folder, one without is a queue, and the files in a queue
 * are its stories (file name = identifier, locator = last-modified time in hex). Paths are dotted:
 * SHOW.RUNDOWN is SHOW/RUNDOWN below the data directory. Hidden files are ignored.
 */
package de.calvito.inews.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StandInStoryServer {

	private final File root;
	private final String user;
	private final String password;
	private final ServerSocket listener;
	private final List<Socket> sessions = Collections.synchronizedList(new ArrayList<Socket>());
	private final Thread acceptor = new Thread(this::accept, "stand-in story server");

	/**
	 * Starts serving at once on the loopback address; port 0 takes a free port.
	 */
	public StandInStoryServer(int port, File dataDir, String user, String password) throws IOException {
		this.root = dataDir.getAbsoluteFile();
		this.user = user;
		this.password = password;
		this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor.start();
	}

	/** Arguments: port dataDir user password. */
	public static void main(String[] args) throws IOException {
		StandInStoryServer server = new StandInStoryServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("Stand-in story server on port " + server.getPort() + ", serving " + server.root);
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	/**
	 * Returns once the port refuses connections.
	 */
	public void stop() throws IOException, InterruptedException {
		listener.close();
		acceptor.join();
		synchronized (sessions) {
			for (Socket s : sessions)
				s.close();
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket s = listener.accept();
				if (listener.isClosed()) {
					s.close();
					return;
				}
				sessions.add(s);
				Thread session = new Thread(new Session(s), "stand-in session");
				session.setDaemon(true);
				session.start();
			}
		} catch (IOException stopped) {
		}
	}

	private File resolve(String dottedPath) {
		File dir = root;
		for (String name : dottedPath.split("\\.", -1)) {
			dir = new File(dir, name);
			if (name.isEmpty() || dir.isHidden() || !dir.isDirectory())
				return null;
		}
		return dir;
	}

	private static File[] children(File dir) {
		File[] files = dir.listFiles(f -> !f.isHidden());
		Arrays.sort(files);
		return files;
	}

	private boolean isQueue(File dir) {
		if (dir.equals(root))
			return false;
		for (File f : children(dir))
			if (f.isDirectory())
				return false;
		return true;
	}

	private static String entry(char kind, long size, long modified, String name) {
		return String.format(Locale.US, "%crwxr-xr-x 1 news news %d %tb %<td %<tR %s\r\n", kind, size, new Date(modified), name);
	}

	private final class Session implements Runnable {

		private final Socket control;
		private Writer out;
		private String givenUser;
		private boolean loggedIn;
		private File cwd = root;
		private String activeHost;
		private int activePort;
		private ServerSocket passive;

		Session(Socket control) {
			this.control = control;
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), "UTF-8"));
				out = new OutputStreamWriter(control.getOutputStream(), "UTF-8");
				reply(220, "stand-in story server ready");
				String line;
				while ((line = in.readLine()) != null) {
					int space = line.indexOf(' ');
					String command = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.ROOT);
					if (!handle(command, space < 0 ? "" : line.substring(space + 1)))
						break;
				}
			} catch (IOException gone) {
			} finally {
				sessions.remove(control);
				try {
					control.close();
				} catch (IOException ignore) {
				}
			}
		}

		/** Returns false after QUIT. */
		private boolean handle(String command, String arg) throws IOException {
			if (command.equals("QUIT")) {
				reply(221, "Goodbye");
				return false;
			} else if (command.equals("USER")) {
				givenUser = arg;
				loggedIn = false;
				reply(331, "Password required");
			} else if (command.equals("PASS")) {
				loggedIn = user.equals(givenUser) && password.equals(arg);
				reply(loggedIn ? 230 : 530, loggedIn ? "Logged in" : "Login incorrect");
			} else if (!loggedIn) {
				reply(530, "Not logged in");
			} else if (command.equals("NOOP") || command.equals("TYPE")) {
				// TYPE's argument is ignored, and every transfer sends the file's bytes unchanged,
				// whereas an FTP server in ASCII type converts line endings to CRLF.
				reply(200, command + " okay");
			} else if (command.equals("PWD")) {
				reply(257, "\"" + root.toPath().relativize(cwd.toPath()).toString().replace(File.separatorChar, '.') + "\"");
			} else if (command.equals("CWD")) {
				File dir = arg.equals("..") ? (cwd.equals(root) ? root : cwd.getParentFile()) : resolve(arg);
				if (dir == null) {
					reply(550, arg + ": no such folder or queue");
				} else {
					cwd = dir;
					reply(250, "Directory changed");
				}
			} else if (command.equals("PORT")) {
				String[] n = arg.split(",");
				activeHost = n[0] + "." + n[1] + "." + n[2] + "." + n[3];
				activePort = Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]);
				passive = null;
				reply(200, "PORT okay");
			} else if (command.equals("PASV")) {
				passive = new ServerSocket(0, 1, control.getLocalAddress());
				byte[] a = control.getLocalAddress().getAddress();
				int p = passive.getLocalPort();
				reply(227, "Entering Passive Mode (" + (a[0] & 255) + "," + (a[1] & 255) + "," + (a[2] & 255) + ","
						+ (a[3] & 255) + "," + (p >> 8) + "," + (p & 255) + ")");
			} else if (command.equals("LIST")) {
				list();
			} else if (command.equals("RETR")) {
				File story = new File(cwd, arg);
				if (!isQueue(cwd) || story.isHidden() || !story.isFile()) {
					reply(550, arg + ": no such story");
				} else {
					send(Files.readAllBytes(story.toPath()));
				}
			} else if (command.equals("STOU")) {
				store();
			} else {
				reply(502, "Command not implemented");
			}
			return true;
		}

		private void list() throws IOException {
			StringBuilder listing = new StringBuilder();
			boolean queue = isQueue(cwd);
			for (File f : children(cwd)) {
				if (f.isDirectory() && !queue)
					listing.append(entry(isQueue(f) ? 'q' : 'd', 0, f.lastModified(), f.getName()));
				else if (f.isFile() && queue)
					listing.append(entry('-', f.length(), f.lastModified(),
							f.getName() + ":" + Long.toHexString(f.lastModified()).toUpperCase(Locale.ROOT)));
			}
			send(listing.toString().getBytes("UTF-8"));
		}

		private void send(byte[] bytes) throws IOException {
			reply(150, "Opening data connection");
			// A data connection that cannot be opened ends the whole session with an exception,
			// where an FTP server would reply 425 and keep the control connection.
			try (Socket data = openData(); OutputStream o = data.getOutputStream()) {
				o.write(bytes);
			}
			reply(226, "Transfer complete");
		}

		/** STOU: files the bytes received as the next story of the current queue. */
		private void store() throws IOException {
			if (!isQueue(cwd)) {
				reply(550, "Not a queue");
				return;
			}
			long last = 0;
			for (File f : children(cwd)) {
				try {
					last = Math.max(last, Long.parseLong(f.getName(), 16));
				} catch (NumberFormatException notAnIdentifier) {
				}
			}
			String name = String.format("%08X", last + 1);
			reply(150, "FILE: " + name);
			try (Socket data = openData(); InputStream i = data.getInputStream()) {
				Files.copy(i, new File(cwd, name).toPath());
			}
			reply(226, "Transfer complete (unique file name: " + name + ")");
		}

		private Socket openData() throws IOException {
			if (passive == null)
				return new Socket(activeHost, activePort);
			try (ServerSocket p = passive) {
				passive = null;
				return p.accept();
			}
		}

		private void reply(int code, String text) throws IOException {
			out.write(code + " " + text + "\r\n");
			out.flush();
		}
	}
}
