package de.calvito.inews.ftp;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParserImpl;

/**
 * Reads the server's listing lines, laid out as by "ls -l" with the name last. The first letter
 * tells the kind: 'd' a folder, 'q' a queue, '-' a story named IDENTIFIER:LOCATOR.
 */
public class INewsFTPFileEntryParser extends FTPFileEntryParserImpl {

	public FTPFile parseFTPEntry(String line) {
		String[] fields = line.trim().split("\\s+", 9);
		if (fields.length < 9)
			return null;
		FTPFile file;
		String name = fields[8];
		switch (fields[0].charAt(0)) {
			case 'd':
			case 'q':
				file = new DirectoryEntry(fields[0].charAt(0) == 'q');
				file.setType(FTPFile.DIRECTORY_TYPE);
				break;
			case '-':
				int colon = name.indexOf(':');
				if (colon < 0)
					return null;
				file = new StoryFile(name.substring(0, colon), name.substring(colon + 1));
				file.setType(FTPFile.FILE_TYPE);
				break;
			default:
				return null;
		}
		try {
			file.setSize(Long.parseLong(fields[4]));
		} catch (NumberFormatException e) {
			return null;
		}
		file.setName(name);
		file.setRawListing(line);
		return file;
	}

}
