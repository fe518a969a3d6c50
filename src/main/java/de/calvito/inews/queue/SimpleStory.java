/*
 * Holds a story's NSML text and builds its XML form on demand, caching the result. setNSML clears
 * the cache, and getXML parses the text with XmlParser into an XmlWriterHandler that writes to a
 * StringWriter.
 */
package de.calvito.inews.queue;

import de.calvito.inews.xml.XmlParser;
import de.calvito.inews.xml.XmlWriterHandler;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xml.sax.SAXException;

public class SimpleStory implements IStory
{
	private String nsmlText;
	private String xmlText;
	
	/**
	 * @param nsmlText The NSMLStory to set.
	 */
	public void setNSML(final String nsmlText)
	{
		this.nsmlText = nsmlText;
		// Clearing the cached XML makes the next getXML call rebuild it from the new text.
		this.xmlText = null;
	}
	
	/**
	 * @return Returns the NSMLStory.
	 */
	public String getNSML()
	{
		return this.nsmlText;
	}

	@Override
	public String getXML()
			throws StoryIOException
	{
		if (this.xmlText == null)
		{
			StringReader r = new StringReader (this.nsmlText);
			StringWriter w = new StringWriter (nsmlText.length());
			XmlWriterHandler xml2text = new XmlWriterHandler(w);
			XmlParser parser = new XmlParser();

			try
			{
				parser.parse(r,xml2text);
			}
			catch (IOException e)
			{
				throw new StoryIOException(Messages.getMessage("SimpleStory.xmlParserException"),e);
			}
			catch (SAXException e)
			{
				throw new StoryIOException(Messages.getMessage("SimpleStory.xmlParserException"),e);
			}
			
			//close the reader
			r.close();
			
			//close the writer
			try
			{
				w.close();
			}
			catch (IOException e)
			{
				/* do nothing */
			}

			// Reached only after a successful parse, so a failed parse leaves xmlText null and the
			// next call parses again.
			this.xmlText = w.toString();
		}

		return this.xmlText;
	}
}
