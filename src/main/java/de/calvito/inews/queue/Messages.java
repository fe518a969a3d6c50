package de.calvito.inews.queue;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages
{

	private static final String BUNDLE_NAME = "de.calvito.inews.queue.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once at class initialization. If it is missing, class initialization
	 * fails.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages ()
	{
		super ();
	}

	/**
	 * Returns the localized message for the given key, or the key enclosed
	 * in '!' if it is missing.
	 *
	 * @param key
	 * @return
	 */
	public static String getMessage (final String key)
	{
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key comes back as "!key!", for example "!Queue.noQueue!", so lookups never
			// throw for a missing key.
			return '!' + key + '!';
		}
	}

}
