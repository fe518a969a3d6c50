package de.calvito.inews.xml;

import java.io.IOException;
import java.io.Reader;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads NSML, which is SGML-like rather than well-formed XML (unquoted attribute values, elements
 * left open), leniently with jsoup's XML parser, and reports it to a handler as SAX events.
 * Doctype, comments and processing instructions are dropped.
 */
public class XmlParser
{
	public void parse (final Reader in, final ContentHandler handler)
			throws IOException, SAXException
	{
		Node document = Parser.xmlParser().parseInput(in, "");
		handler.startDocument();
		emitChildren (document, handler);
		handler.endDocument();
	}

	private static void emitChildren (final Node parent, final ContentHandler handler)
			throws SAXException
	{
		for (Node node : parent.childNodes())
		{
			if (node instanceof Element)
			{
				String name = ((Element) node).tagName();
				AttributesImpl attributes = new AttributesImpl();
				for (Attribute a : node.attributes())
				{
					attributes.addAttribute("", a.getKey(), a.getKey(), "CDATA", a.getValue());
				}
				handler.startElement("", name, name, attributes);
				emitChildren (node, handler);
				handler.endElement("", name, name);
			}
			else if (node instanceof TextNode)
			{
				char[] text = ((TextNode) node).getWholeText().toCharArray();
				handler.characters(text, 0, text.length);
			}
		}
	}
}
