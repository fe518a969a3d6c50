package de.calvito.inews.ftp;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

	private static final String BUNDLE_NAME = "de.calvito.inews.ftp.messages"; //$NON-NLS-1$

	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
		super();
	}

	/**
	 * Returns the localized message for the given key, or the key enclosed in '!' if it is missing.
	 */
	public static String getString(final String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
