/*
 * Checks INewsFTPFileEntryParser on single ls -l style lines for each of its three entry kinds and
 * on lines it rejects.
 */
package de.calvito.inews.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class INewsFTPFileEntryParserTest {

	private final INewsFTPFileEntryParser parser = new INewsFTPFileEntryParser();

	@Test
	public void readsFoldersQueuesAndStories() {
		DirectoryEntry folder = (DirectoryEntry) parser.parseFTPEntry("drwxr-xr-x 1 news news 0 Dec 17 10:00 SHOW");
		assertEquals("SHOW", folder.getName());
		assertTrue(folder.isDirectory());
		assertFalse(folder.isQueue());

		DirectoryEntry queue = (DirectoryEntry) parser.parseFTPEntry("qrwxr-xr-x 1 news news 0 Dec 17 10:00 RUNDOWN");
		assertEquals("RUNDOWN", queue.getName());
		assertTrue(queue.isQueue());

		// The line has nine fields: the size 812 is the fifth, and the ninth splits at its colon
		// into identifier 00000001 and locator 18C7A2B3F10.
		String line = "-rw-r--r-- 1 news news 812 Dec 17 10:02 00000001:18C7A2B3F10";
		StoryFile story = (StoryFile) parser.parseFTPEntry(line);
		assertEquals("00000001", story.getStoryIdentifier());
		assertEquals("18C7A2B3F10", story.getStoryLocator());
		assertEquals(812, story.getSize());
		assertEquals(line, story.getRawListing());
	}

	@Test
	public void returnsNullForLinesItCannotRead() {
		// "total 3" has two fields, fewer than nine; the next line has nine fields but no colon in
		// its story name.
		assertNull(parser.parseFTPEntry("total 3"));
		assertNull(parser.parseFTPEntry("-rw-r--r-- 1 news news 812 Dec 17 10:02 NOLOCATOR"));
	}

}
