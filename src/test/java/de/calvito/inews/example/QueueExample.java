/*
 * Runs the library against a live server. An FtpServer wrapped in an IdleConnectionManager feeds a
 * MailboxedQueue, which is first read directly (its listing, then each story as XML) and may be
 * given a new story from an NSML file. The queue is then watched through a listener until
 * System.in yields a byte or ends.
 */
package de.calvito.inews.example;

import de.calvito.inews.action.EventActionServer;
import de.calvito.inews.ftp.FtpServer;
import de.calvito.inews.ftp.IdleConnectionManager;
import de.calvito.inews.ftp.StoryFile;
import de.calvito.inews.queue.IStory;
import de.calvito.inews.queue.MailboxedQueue;
import de.calvito.inews.queue.QueueChangedEvent;
import de.calvito.inews.queue.QueueIOException;
import de.calvito.inews.queue.SimpleStory;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A caller's use of the library: reads a queue, adds a story, and reports the queue's changes
 * until Enter is pressed or input ends.
 * Arguments: host port user password queue [nsml-file]
 */
public class QueueExample
{
	public static void main (final String[] args) throws Exception
	{
		IdleConnectionManager server = new IdleConnectionManager(
				new FtpServer(args[0], Integer.parseInt(args[1]), args[2], args[3]));
		MailboxedQueue queue = new MailboxedQueue(args[0], args[4], server);

		System.out.println("Queue " + args[4] + " exists: " + queue.exists());
		StoryFile[] files = queue.getStoryFiles();
		// The loop below takes stories[i] as the story of files[i].
		IStory[] stories = queue.getStories(files);
		for (int i = 0; i < files.length; i++)
		{
			System.out.println(files[i].getStoryIdentifier() + ": " + stories[i].getXML());
		}

		if (args.length > 5)
		{
			SimpleStory story = new SimpleStory();
			// new String(byte[]) decodes the file with the platform's default charset.
			story.setNSML(new String(Files.readAllBytes(Paths.get(args[5]))));
			queue.addStory(story);
			System.out.println("Added " + args[5]);
		}

		// As EventActionServer states, these methods run on the queue's polling thread, not on
		// main.
		EventActionServer printer = new EventActionServer()
		{
			public void queueChanged (final QueueChangedEvent event)
			{
				StringBuilder line = new StringBuilder("Changed:");
				for (int i = 0; i < event.getStoryFiles().length; i++)
				{
					line.append(' ').append(event.getStoryFiles()[i].getStoryIdentifier())
							.append('=').append(event.getStatuses()[i]);
				}
				System.out.println(line);
			}

			public void exceptionChanged (final QueueIOException exception)
			{
				System.out.println("Error: " + (exception == null ? "none" : exception.getMessage()));
			}
		};
		queue.addEventActionServer(printer);
		System.out.println("Watching " + args[4] + "; press Enter to stop.");
		// Blocks main until one byte arrives or input ends, while polling goes on.
		System.in.read();
		queue.removeEventActionServer(printer);
	}
}
