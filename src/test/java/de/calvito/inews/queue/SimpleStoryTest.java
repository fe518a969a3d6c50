/*
 * Checks that getXML turns lenient NSML (doctype, unquoted attributes, an unclosed meta, a bare
 * '<' in text) into XML the JDK's DOM builder accepts, keeping attribute values and text, and that
 * a later setNSML replaces the earlier story.
 */
package de.calvito.inews.queue;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SimpleStoryTest
{
	/**
	 * Throws on input that is not well-formed XML, so each call also checks well-formedness.
	 */
	private static Document parse (final String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void getXMLTurnsLenientNSMLIntoWellFormedXML () throws Exception
	{
		SimpleStory story = new SimpleStory();
		story.setNSML("<!DOCTYPE nsml>\n<nsml><fields><f id=title>Fire &amp; \"smoke\"</f></fields>"
				+ "<meta words=12 rate=180><body><p>1 < 2</p></body></nsml>");
		Document doc = parse(story.getXML());
		Element f = (Element) doc.getElementsByTagName("f").item(0);
		assertEquals("title", f.getAttribute("id"));
		assertEquals("Fire & \"smoke\"", f.getTextContent());
		assertEquals("180", ((Element) doc.getElementsByTagName("meta").item(0)).getAttribute("rate"));
		assertEquals("1 < 2", doc.getElementsByTagName("p").item(0).getTextContent());

		// The result must reflect only this NSML, with nothing left from the first story.
		story.setNSML("<nsml><p>other</p></nsml>");
		assertEquals("other", parse(story.getXML()).getDocumentElement().getTextContent());
	}
}
