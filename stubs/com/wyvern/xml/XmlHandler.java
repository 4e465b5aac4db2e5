/*
 * Stand-in for the outside library com.wyvern (not served by any registry). Each object is written
 * as an element named after its class; reading builds every element's object through that class's
 * (Attributes) constructor and hands it to its parent's xmlChild.
 */
package com.wyvern.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XmlHandler
{
	private static final XmlHandler instance = new XmlHandler();

	public static XmlHandler getInstance()
	{
		return instance;
	}

	public static Element createElementFor(Document doc, Object o)
	{
		return doc.createElement(o.getClass().getName());
	}

	public static String createXmlArray(int[] array)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append(array[i]);
		}
		return sb.toString();
	}

	public static int[] parseXmlIntArray(String s)
	{
		if (s == null || s.trim().length() == 0)
			return new int[0];
		String[] parts = s.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Integer.parseInt(parts[i].trim());
		return result;
	}

	public void write(XmlWritable root, OutputStream os) throws TransformerException, ParserConfigurationException
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		root.xmlWrite(doc, doc);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(os));
	}

	public XmlWritable read(InputStream is) throws SAXException, IOException
	{
		final Deque<XmlWritable> stack = new ArrayDeque<XmlWritable>();
		final XmlWritable[] root = new XmlWritable[1];
		XMLReader reader = XMLReaderFactory.createXMLReader();
		reader.setContentHandler(new DefaultHandler()
		{
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
			{
				String name = localName != null && localName.length() > 0 ? localName : qName;
				try
				{
					stack.push((XmlWritable)Class.forName(name).getConstructor(Attributes.class).newInstance(atts));
				}
				catch (Exception e)
				{
					throw new SAXException("No object for element " + name, e);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
			{
				XmlWritable done = stack.pop();
				if (stack.isEmpty())
					root[0] = done;
				else
					stack.peek().xmlChild(done);
			}
		});
		reader.parse(new InputSource(is));
		if (root[0] == null)
			throw new SAXException("Empty document");
		return root[0];
	}
}
