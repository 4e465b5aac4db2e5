/*
 * A channel setting record that writes itself as one XML element with five attributes and can be
 * rebuilt from those attributes. A negative poti marks a constant channel, whose value is its own.
 * The copy constructor clears manual and keeps the value only for constant channels.
 */
package com.rennerex.cerrgb;

import com.wyvern.xml.XmlHandler;
import com.wyvern.xml.XmlWritable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class cChannel implements XmlWritable {
	
	public int poti;
	public boolean manual;
	public boolean mastered;
	public boolean speeded;
	public int value;
	
	public cChannel(int address) {
		poti = address;
		manual = false;
		mastered = true;
		speeded = true;
		value = 0;
	}
	
	/**
	 * Reads the attributes written by xmlWrite. A missing boolean attribute reads as false; a
	 * missing or non-numeric poti or value makes Integer.parseInt throw NumberFormatException.
	 */
	public cChannel(Attributes atts) {
		poti = Integer.parseInt(atts.getValue("poti"));
		manual = Boolean.parseBoolean(atts.getValue("manual"));
		mastered = Boolean.parseBoolean(atts.getValue("mastered"));
		speeded = Boolean.parseBoolean(atts.getValue("speeded"));
		value = Integer.parseInt(atts.getValue("value"));
	}
	
	public cChannel(cChannel c) {
		poti = c.poti;
		manual = false;
		mastered = c.mastered;
		speeded = c.speeded;
		// Example: copying a channel with poti -1 and value 80 keeps 80, while a copy of one with
		// poti 3 starts at 0.
		value = poti < 0 ? c.value : 0;
	}
	
	public boolean isConstant() {
		return poti < 0;
	}

	@Override
	public void xmlWrite(Document doc, Node target) {
		Element e = XmlHandler.createElementFor(doc, this);
		e.setAttribute("poti", String.valueOf(poti));
		e.setAttribute("manual", String.valueOf(manual));
		e.setAttribute("mastered", String.valueOf(mastered));
		e.setAttribute("speeded", String.valueOf(speeded));
		e.setAttribute("value", String.valueOf(value));
		target.appendChild(e);
	}

	@Override
	public void xmlChild(XmlWritable child) {
		
	}

}
