/*
 * Stand-in for the outside library com.wyvern (not served by any registry): an object that writes
 * itself as an XML element and takes its child objects back when read.
 */
package com.wyvern.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface XmlWritable
{
	void xmlWrite(Document doc, Node parent);

	void xmlChild(XmlWritable child);
}
