package de.calvito.inews.queue;

import de.calvito.inews.ftp.ConnectionSource;
import de.calvito.inews.ftp.StoryFile;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Queue that keeps every story it has fetched, keyed by its StoryFile, so a repeated read of the
 * same listing entry skips the FTP transfer.
 */
public class CachedQueue extends Queue
{
	/**
	 * Hashtable accepts no null values, so only non-null stories are ever stored here.
	 */
	private Hashtable cache = new Hashtable();
	
	public CachedQueue (final String serverName, final String pathName,
			final ConnectionSource server)
	{
		super (serverName, pathName, server);
	}

	public IStory[] getStories() throws QueueIOException
	{
		// Listing first also evicts cached stories that are no longer listed, before each story is
		// fetched.
		return getStories (getStoryFiles());
	}
	
	public IStory[] getStories (final StoryFile storyFiles[]) throws QueueIOException
	{
		IStory[] result = new IStory[storyFiles.length];
		// run through files and call getStory on each of the elements
		for (int i = 0; i < storyFiles.length; i++)
		{
			result[i] = getStory (storyFiles[i]);
		}

		//return all stories
		return result;
	}

	/**
	 * Get the FTP story specified by the <code>key</code> parameter.
	 *
	 * @param key a key that specifies the story to be retrieved
	 * @return the story file
	 */
	@Override
	public IStory getStory (final StoryFile key) throws QueueIOException
	{
		/* try to retrieve from cache
		 * - if miss, retrieve from FTP server and cache the result in all
		 * 		cases
		 */
		IStory result;
		// On a hit the story is returned without contacting the server.
		if ((result = (IStory) cache.get (key)) != null)
		{
			return result;
		}

		// The finally block also runs when the fetch throws. result is then still null, so
		// cacheStory removes any entry for this key instead of storing one.
		try
		{
			result = super.getStory (key);
		}
		catch (QueueIOException e)
		{
			// rethrow the exception
			throw e;
		}
		finally
		{
			// still not present in cache
			// save given result in the hashtable
			cacheStory (key, result);
		}
		return result;
	}
	
	@Override
	public StoryFile[] getStoryFiles() throws QueueIOException
	{
		// A cached key survives only if the listing has an entry with the same identifier and the
		// same locator, so an entry whose locator changed drops its old story.
		StoryFile[] result = super.getStoryFiles();

		//evict all stories that are no longer present in this queue
		Enumeration enu = cache.keys();
		while (enu.hasMoreElements())
		{
			// extract the next key
			StoryFile existingKey = (StoryFile) enu.nextElement();
			boolean found;
			int i;
			for (i = 0, found = false; i < result.length && !found; i++)
			{
				if (
						(
								(result[i].getStoryIdentifier().equals (existingKey.getStoryIdentifier()))
								&&
								(result[i].getStoryLocator().equals (existingKey.getStoryLocator()))
						)
					)
				{
					found = true;
				}
			}
			if (!found)
			{
				evictStory (existingKey);
			}
		}
		
		return result;
	}
	
	/**
	 * A null story evicts the key rather than storing it, because Hashtable rejects null values.
	 */
	private void cacheStory (final StoryFile key, final IStory story)
	{
		// only insert real stories, i.e.: not 'null'
		if (story != null)
		{
			// put the retrieved result into the hashtable
			cache.put (key, story);
		}
		else
		{
			// if result is null, evict any possibly cached story
			evictStory (key);
		}
	}
	
	private void evictStory (final StoryFile key)
	{
		cache.remove (key);
	}
}
