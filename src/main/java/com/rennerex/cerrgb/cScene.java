package com.rennerex.cerrgb;

import com.wyvern.xml.XmlHandler;
import com.wyvern.xml.XmlWritable;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class cScene implements XmlWritable {

	//data array of values
	public int data[] = new int[MAX_SIZE];
	/**
	 * 480 channels is 16 units of 30 channels each.
	 */
	public static final int MAX_SIZE = 480;
	
	//scene with all values set to 0
	public cScene(){}
	
	//clone
	public cScene(cScene k){
		System.arraycopy(k.data, 0, data, 0, k.data.length);
	}
	
	//create from cUnit, 30 channels per unit
	public cScene(ArrayList<cUnit>units){
		// Unit c fills channels c*30 to c*30+29. A seventeenth unit would overrun data and throw.
		for (int c = 0;c < units.size();c++)
		System.arraycopy(units.get(c).getChannelValues(), 0, data, c*30, 30);
	}
	
	//create from xml
	public cScene(Attributes atts){
		int[]temp = XmlHandler.parseXmlIntArray(atts.getValue("data"));
		System.arraycopy(temp, 0, data, 0, temp.length);
	}
	
	//set array to scene
	public cScene(int[]values){
		// Channels past values.length stay 0. An array longer than 480 throws.
		System.arraycopy(values, 0, data, 0, values.length);
	}
	
	//set all values in scene
	public void setData(int[]values){
		// Channels past values.length keep their old values and are not cleared.
		System.arraycopy(values, 0, data, 0, values.length);
	}
	
	public int get(int i)
	{
		return data[i];
	}
	
	public void set(int i,int val)
	{
		data[i] = val;
	}

	@Override
	public void xmlWrite(Document doc, Node parent) {
		Element scene = XmlHandler.createElementFor(doc, this);
		scene.setAttribute("data", XmlHandler.createXmlArray(data));
		parent.appendChild(scene);
	}

	@Override
	public void xmlChild(XmlWritable child) {
		
	}
}
