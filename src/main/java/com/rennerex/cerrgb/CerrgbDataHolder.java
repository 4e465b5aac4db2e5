/*
 * Holds the saved state (program list, unit list and two 30-slot slider arrays) and moves it to
 * and from XML through XmlHandler. xmlWrite emits one element carrying the colors and values
 * arrays as attributes, then each program and each unit as child elements in that order. On
 * reading, the Attributes constructor fills the arrays first, and xmlChild then receives each
 * parsed child and sorts it into the right list by type.
 */
package com.rennerex.cerrgb;

import com.wyvern.xml.XmlHandler;
import com.wyvern.xml.XmlWritable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Contains all the data to save/load.
 */
public class CerrgbDataHolder implements XmlWritable {
	public List<cProgram> programs;
	public List<cUnit> units;
	public int[] sliderValues;
	public int[] sliderColors;

	public CerrgbDataHolder(List<cProgram> programs, List<cUnit> units, int[] sliderColors, int[] sliderValues) {
		this.programs= programs;
		this.units= units;
		this.sliderColors= sliderColors;
		this.sliderValues= sliderValues;
	}

	public CerrgbDataHolder() {
		programs= new ArrayList<cProgram>(32);
		units= new ArrayList<cUnit>();

		// Both slider arrays are fixed at 30 slots; loading copies into them instead of replacing
		// them.
		sliderValues = new int[30];
		sliderColors = new int[30];
	}
	/**
	 * Resets to the factory setup: 16 units where unit i gets i*5 (unit 3 gets 15), all slider
	 * values zero, and the first five slider colours set to red, green, blue, amber and white.
	 */
	public void loadDefault() {
		programs.clear();
		units.clear();
		for(int i=0; i<16; i++){
			units.add(new cUnit(i,i*5));
		}

		Arrays.fill(sliderValues, 0);
		Arrays.fill(sliderColors, 0);
		sliderColors[0]= MainActivity.COLOR_RED;
		sliderColors[1]= MainActivity.COLOR_GREEN;
		sliderColors[2]= MainActivity.COLOR_BLUE;
		sliderColors[3]= MainActivity.COLOR_AMBER;
		sliderColors[4]= MainActivity.COLOR_WHITE;
	}

	/**
	 * Parsed arrays shorter than 30 leave the remaining slots at zero; System.arraycopy throws
	 * IndexOutOfBoundsException if a parsed array is longer than 30.
	 */
	public CerrgbDataHolder(Attributes atts) {
		this();
		int[] buf= XmlHandler.parseXmlIntArray(atts.getValue("colors"));
		System.arraycopy(buf, 0, sliderColors, 0, buf.length);
		buf= XmlHandler.parseXmlIntArray(atts.getValue("values"));
		System.arraycopy(buf, 0, sliderValues, 0, buf.length);
	}


	@Override
	public void xmlWrite(Document doc, Node parent) {
		Element cerrgb= XmlHandler.createElementFor(doc, this);
		cerrgb.setAttribute("colors", XmlHandler.createXmlArray(sliderColors));
		cerrgb.setAttribute("values", XmlHandler.createXmlArray(sliderValues));
		for(cProgram prog: programs){
			prog.xmlWrite(doc, cerrgb);
		}
		for(cUnit u: units){
			u.xmlWrite(doc, cerrgb);
		}
		parent.appendChild(cerrgb);
	}

	@Override
	public void xmlChild(XmlWritable child) {
		if(child instanceof cProgram){
			programs.add((cProgram) child);
		}else if(child instanceof cUnit){
			units.add((cUnit) child);
		}
	}
}
