package de.calvito.inews.queue;

/**
 * Story held as NSML text, with an XML form derived from it.
 */
public interface IStory
{
	/**
	 * @return the nSMLStory
	 */
	public String getNSML();

	/**
	 * @param nsml The NSML to set
	 */
	public void setNSML(String nsml);

	/**
	 * Return NSML story as XML string.
	 *  
	 * @return NSML story as XML string
	 * @throws StoryIOException 
	 */
	public String getXML()
		throws StoryIOException;
}
