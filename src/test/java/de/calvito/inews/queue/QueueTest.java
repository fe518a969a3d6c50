/*
 * Runs Queue, Directory, CachedQueue and MailboxedQueue against a StandInStoryServer over a
 * temporary tree, in which SHOW is a folder and SHOW/RUNDOWN is a queue holding two stories.
 * Connections come through an IdleConnectionManager over one FtpServer, and the server is stopped
 * after each test. Several tests change the tree on disk while the code under test runs; this
 * works because the server lists the disk afresh for every command.
 */
package de.calvito.inews.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.calvito.inews.action.EventActionServer;
import de.calvito.inews.ftp.ConnectionSource;
import de.calvito.inews.ftp.DirectoryEntry;
import de.calvito.inews.ftp.FtpServer;
import de.calvito.inews.ftp.IdleConnectionManager;
import de.calvito.inews.ftp.MirrorFtpServer;
import de.calvito.inews.ftp.StoryFile;
import de.calvito.inews.stub.StandInStoryServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueueTest
{
	/**
	 * The attribute values are unquoted, as NSML allows, and the trailing newline is part of what
	 * getNSML must give back exactly.
	 */
	private static final String ONE = "<nsml><f id=title>One</f></nsml>\n";
	private static final String TWO = "<nsml><f id=title>Two</f></nsml>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StandInStoryServer standIn;

	private ConnectionSource server;

	private File rundown;

	@Before
	public void startStandIn () throws IOException
	{
		// The server treats a directory without sub-directories as a queue, so RUNDOWN is a queue
		// and SHOW, which holds it, is a folder.
		rundown = new File(folder.getRoot(), "SHOW/RUNDOWN");
		rundown.mkdirs();
		write("00000001", ONE);
		write("00000002", TWO);
		standIn = new StandInStoryServer(0, folder.getRoot(), "news", "news");
		server = new IdleConnectionManager(new FtpServer("localhost", standIn.getPort(), "news", "news"));
	}

	@After
	public void stopStandIn () throws Exception
	{
		standIn.stop();
	}

	private void write (final String name, final String text) throws IOException
	{
		Files.write(new File(rundown, name).toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void queueListsAndReadsItsStoriesInOrder () throws Exception
	{
		Queue queue = new Queue("test", "SHOW.RUNDOWN", server);
		StoryFile[] files = queue.getStoryFiles();
		// The server sorts a directory's entries by name, which fixes this order.
		assertEquals(2, files.length);
		assertEquals("00000001", files[0].getStoryIdentifier());
		assertEquals("00000002", files[1].getStoryIdentifier());

		IStory[] stories = queue.getStories();
		assertEquals(ONE, stories[0].getNSML());
		assertEquals(TWO, stories[1].getNSML());
	}

	@Test
	public void queueExistsOnlyForAQueue () throws Exception
	{
		assertTrue(new Queue("test", "SHOW.RUNDOWN", server).exists());
		// NEWS.RUNDOWN does not exist, and SHOW exists but is a folder.
		assertFalse(new Queue("test", "NEWS.RUNDOWN", server).exists());
		assertFalse(new Queue("test", "SHOW", server).exists());
	}

	@Test
	public void directoryListsAndFindsItsQueuesAndFolders () throws Exception
	{
		DirectoryEntry[] root = new Directory("test", "", server).list();
		assertEquals(1, root.length);
		assertEquals("SHOW", root[0].getName());
		assertFalse(root[0].isQueue());

		Directory show = new Directory("test", "SHOW", server);
		assertTrue(show.containsQueue("SHOW.RUNDOWN"));
		// RUNDOWN is listed, but as a queue, so the folder lookup fails on isQueue.
		assertFalse(show.containsDirectory("SHOW.RUNDOWN"));
		assertTrue(new Directory("test", "", server).containsDirectory("SHOW"));
		assertTrue(show.exists());
		// Entering the missing parent NEWS draws a 550 reply, which exists turns into false rather
		// than an exception.
		assertFalse(new Directory("test", "NEWS.SHOW", server).exists());
		try
		{
			new Directory("test", "SHOW.RUNDOWN", server).list();
			fail();
		}
		catch (QueueIOException expected)
		{
		}
	}

	@Test
	public void cachedQueueServesAStoryReadOnceUntilTheListingDropsIt () throws Exception
	{
		CachedQueue queue = new CachedQueue("test", "SHOW.RUNDOWN", server);
		queue.getStory(queue.getStoryFiles()[0]);
		// The file is unchanged, so this listing's entry equals the one the story was read under.
		StoryFile first = queue.getStoryFiles()[0];
		new File(rundown, "00000001").delete();
		// The file is gone from disk, yet the story read before still comes back.
		assertEquals(ONE, queue.getStory(first).getNSML());

		// This listing no longer has 00000001, and after it the same entry is expected to fail.
		queue.getStoryFiles();
		try
		{
			queue.getStory(first);
			fail();
		}
		catch (QueueIOException expected)
		{
		}
	}

	@Test
	public void mailboxedQueueReportsNewStoriesAndErrors () throws Exception
	{
		final BlockingQueue<QueueChangedEvent> changes = new LinkedBlockingQueue<QueueChangedEvent>();
		final BlockingQueue<QueueIOException> errors = new LinkedBlockingQueue<QueueIOException>();
		EventActionServer listener = new EventActionServer()
		{
			public void queueChanged (final QueueChangedEvent event)
			{
				changes.add(event);
			}

			public void exceptionChanged (final QueueIOException exception)
			{
				errors.add(exception);
			}
		};
		MailboxedQueue queue = new MailboxedQueue("test", "SHOW.RUNDOWN", server);
		queue.setInterval(100);
		queue.addEventActionServer(listener);
		try
		{
			// The first event lists both stories already in the queue.
			assertEquals(2, changes.poll(10, TimeUnit.SECONDS).getStoryFiles().length);

			write("00000003", "<nsml/>");
			QueueChangedEvent event = changes.poll(10, TimeUnit.SECONDS);
			assertEquals(3, event.getStoryFiles().length);
			// 00000003 sorts last. The test expects status 0 for it and 4 for the first story,
			// which was listed before and has not changed.
			assertEquals("00000003", event.getStoryFiles()[2].getStoryIdentifier());
			assertEquals(0, event.getStatuses()[2]);
			assertEquals(4, event.getStatuses()[0]);

			// With the queue's directory gone, the server answers 550 to entering it, and that
			// must reach the listener as a non-null error.
			for (File f : rundown.listFiles())
			{
				f.delete();
			}
			rundown.delete();
			assertNotNull(errors.poll(10, TimeUnit.SECONDS));
		}
		finally
		{
			queue.removeEventActionServer(listener);
		}
	}

	@Test
	public void mailboxedQueuePollsOnOneThreadAndLetsAListenerLeaveDuringAnEvent () throws Exception
	{
		File empty = new File(folder.getRoot(), "SHOW/EMPTY");
		empty.mkdirs();
		final MailboxedQueue queue = new MailboxedQueue("test", "SHOW.EMPTY", server);
		queue.setInterval(100);
		final BlockingQueue<QueueChangedEvent> changes = new LinkedBlockingQueue<QueueChangedEvent>();
		EventActionServer leaving = new EventActionServer()
		{
			public void queueChanged (final QueueChangedEvent event)
			{
				// This listener removes itself from inside the event, and the staying listener
				// must still get later events.
				queue.removeEventActionServer(this);
			}

			public void exceptionChanged (final QueueIOException exception)
			{
			}
		};
		EventActionServer staying = new EventActionServer()
		{
			public void queueChanged (final QueueChangedEvent event)
			{
				changes.add(event);
			}

			public void exceptionChanged (final QueueIOException exception)
			{
			}
		};
		// The listener is added twice, removed once and added again, and then a second listener
		// joins; the check below expects a single polling thread through all of this.
		queue.addEventActionServer(leaving);
		queue.addEventActionServer(leaving);
		queue.removeEventActionServer(leaving);
		queue.addEventActionServer(leaving);
		queue.addEventActionServer(staying);
		try
		{
			Thread.sleep(500);
			int pollers = 0;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			{
				for (StackTraceElement frame : stack)
				{
					if (frame.getClassName().equals(MailboxedQueue.class.getName()) && frame.getMethodName().equals("run"))
					{
						pollers++;
					}
				}
			}
			assertEquals(1, pollers);

			Files.write(new File(empty, "00000001").toPath(), ONE.getBytes("UTF-8"));
			assertNotNull(changes.poll(10, TimeUnit.SECONDS));
		}
		finally
		{
			queue.removeEventActionServer(staying);
		}
	}

	@Test
	public void aConnectionThatBrokeInThePoolIsReleasedWhenItsDirectoryCannotBeEntered () throws Exception
	{
		MirrorFtpServer limited = new MirrorFtpServer("limited", Arrays.asList(server));
		limited.setMaxConnections(1);
		// One round trip leaves an idle connection in the pool, and stopping the server then
		// breaks that connection while it waits.
		limited.closeConnection(limited.getConnection());
		int port = standIn.getPort();
		standIn.stop();
		try
		{
			new Queue("test", "SHOW.RUNDOWN", limited).getStoryFiles();
			fail();
		}
		catch (QueueIOException expected)
		{
		}

		standIn = new StandInStoryServer(port, folder.getRoot(), "news", "news");
		// With a limit of one, this succeeds only if the failed call gave its connection back to
		// the mirror.
		limited.closeConnection(limited.getConnection());
	}

	@Test
	public void addedStoriesAreListedAndReadBack () throws Exception
	{
		Queue queue = new Queue("test", "SHOW.RUNDOWN", server);
		SimpleStory story = new SimpleStory();
		story.setNSML("<nsml><f id=title>Three</f></nsml>\n");
		// The null entry is expected to be skipped, so only one story is added.
		queue.addStories(new IStory[] { story, null });

		StoryFile[] files = queue.getStoryFiles();
		assertEquals(3, files.length);
		// The server names the new file 00000003, one above the highest hex name, so it is listed
		// last.
		assertEquals(story.getNSML(), queue.getStory(files[2]).getNSML());

		try
		{
			// SHOW is a folder, so adding a story there must fail.
			new Queue("test", "SHOW", server).addStory(story);
			fail();
		}
		catch (QueueIOException expected)
		{
		}
	}
}
