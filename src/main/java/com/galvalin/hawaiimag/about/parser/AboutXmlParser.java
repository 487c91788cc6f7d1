package com.galvalin.hawaiimag.about.parser;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates a URL and XML document to parse for values.
 * 
 */
public class AboutXmlParser {

	/**XML tag for the about item.*/
	private static final String ABOUT_TAG = "about";
	/**URL from which text is extracted to display in hawaii magazine about page.*/
	private static final String ABOUT_URL = "http://magazine-feeds.example/api/member/programs/hm";
	
	private StringBuffer parseBuffer;
	private Element element;
	
	public AboutXmlParser(){
		parseBuffer = new StringBuffer();
		InputStream is = null;
		try {
			URL url = new URL(ABOUT_URL);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not expand entity references from the remote document
			dbf.setExpandEntityReferences(false);
			
			System.setProperty("http.keepAlive",  "false");  
			
			is = url.openStream();
			
			InputSource inSource = new InputSource();
			inSource.setByteStream(is);
			
			DocumentBuilder db = null;
			
				db = dbf.newDocumentBuilder();
			
			Document doc = null;
			
				doc = db.parse(inSource);
			
			doc.getDocumentElement().normalize();
		    element = doc.getDocumentElement();
		} catch (MalformedURLException e) {
			Log.e(ABOUT_TAG, e.getMessage());
		} catch (ParserConfigurationException e) {
			Log.e(ABOUT_TAG, e.getMessage());
		} catch (SAXException e) {
			Log.e(ABOUT_TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(ABOUT_TAG, String.valueOf(e.getMessage()));
		} catch(NullPointerException e){
			Log.e(ABOUT_TAG, String.valueOf(e.getMessage()));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(ABOUT_TAG, "Unable to close about stream", e);
				}
			}
		}
		
	}
	
	/**Extracts the value stored in the about xml tag and adds the about value to the string buffer.*/
	public void parse(){
		if (element == null) {
			return;
		}
		NodeList aboutNodeList = element.getElementsByTagName(ABOUT_TAG);
    	Node aboutNode = aboutNodeList.item(0);
    	parseBuffer.append(aboutNode.getChildNodes().item(0).getNodeValue());
	}
	
	/**
	 * Obtains about string buffer containing about text extracted from XML tags.
	 * @return Returns about string buffer.
	 * */
	public StringBuffer getParseBuffer(){
		return parseBuffer;
	}
	
	/**
	 * Obtains string containing about text extracted from XML tags.
	 * @return Returns about string.
	 * */
	public String getParseBufferString(){
		return parseBuffer.toString();
	}
	
}
