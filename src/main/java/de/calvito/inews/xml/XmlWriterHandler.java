/*
 * Turns SAX events into XML text on a Writer: each element becomes a start and an end tag with its
 * attributes in double quotes, and text and attribute values are escaped. Events it does not
 * override fall to DefaultHandler's empty methods, so no XML declaration is written.
 */
package de.calvito.inews.xml;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the SAX events it receives as well-formed XML text.
 */
public class XmlWriterHandler extends DefaultHandler
{
	private Writer out;

	public XmlWriterHandler (final Writer out)
	{
		this.out = out;
	}

	@Override
	public void startElement (final String uri, final String localName, final String qName,
			final Attributes attributes) throws SAXException
	{
		StringBuilder tag = new StringBuilder("<").append(qName);
		for (int i = 0; i < attributes.getLength(); i++)
		{
			tag.append(' ').append(attributes.getQName(i)).append("=\"")
					.append(escape(attributes.getValue(i))).append('"');
		}
		write(tag.append('>').toString());
	}

	@Override
	public void endElement (final String uri, final String localName, final String qName)
			throws SAXException
	{
		write("</" + qName + ">");
	}

	@Override
	public void characters (final char[] ch, final int start, final int length)
			throws SAXException
	{
		write(escape(new String(ch, start, length)));
	}

	private void write (final String text) throws SAXException
	{
		try
		{
			this.out.write(text);
		}
		catch (IOException e)
		{
			// SAX callbacks can only throw SAXException, so the Writer's IOException travels
			// inside one.
			throw new SAXException(e);
		}
	}

	/**
	 * The ampersand must be replaced first: done last, the "&lt;" made from "1 < 2" would turn
	 * into "&amp;lt;".
	 */
	private static String escape (final String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
