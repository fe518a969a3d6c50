package de.calvito.inews.ftp;

import org.apache.commons.net.ftp.FTPFile;

/**
 * One story of a queue's listing. Equal entries name the same story in the same version, so a new
 * listing's entry finds what was cached under an earlier one.
 */
public class StoryFile extends FTPFile {

	private static final long serialVersionUID = 1L;

	private String storyIdentifier;

	private String storyLocator;

	public StoryFile(String storyIdentifier, String storyLocator) {
		super();
		this.storyIdentifier = storyIdentifier;
		this.storyLocator = storyLocator;
	}

	/**
	 * The name that RETR takes.
	 */
	public final String getStoryIdentifier() {
		return this.storyIdentifier;
	}

	/**
	 * Changes whenever the story changes.
	 */
	public final String getStoryLocator() {
		return this.storyLocator;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StoryFile))
			return false;
		StoryFile other = (StoryFile) o;
		return this.storyIdentifier.equals(other.storyIdentifier) && this.storyLocator.equals(other.storyLocator);
	}

	@Override
	public int hashCode() {
		return this.storyIdentifier.hashCode() * 31 + this.storyLocator.hashCode();
	}

}
