/*
 * Loads the detail record of one location over HTTP and copies its fields into an existing
 * LocationModel. The constructor builds the request URL from the model's location id, downloads
 * and parses the response into a DOM tree and keeps the root element. parse must then be called to
 * walk the first location element and fill in address, contact, distance, state, icon and nested
 * main activity and media data. The model object passed in is updated in place and is the one
 * returned by getLocationModel.
 */
package com.galvalin.hawaiimag.guides.parser;

import com.galvalin.hawaiimag.guides.models.LocationModel;
import com.galvalin.hawaiimag.guides.models.MainActivityModel;
import com.galvalin.hawaiimag.guides.models.MediaModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GuidesDetailsXmlDomParser {

	/**
	 * Root of the downloaded document; it stays null when download or parsing fails, and parse()
	 * requires it to be set.
	 */
	private Element element;
	private LocationModel locationModel;

	/**
	 * Constructor of the class. Initializes xml document stream from URL.
	 * @param locationModel
	 */
	public GuidesDetailsXmlDomParser(LocationModel locationModel) {
		// Runs on the calling thread and blocks on network I/O; the checked exceptions are caught
		// and ignored, so construction itself does not throw them.
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("http://guides.example/api/member/guide_app/locations/");
			// The id is appended as-is between the fixed path and the target_load suffix, e.g. id
			// 42 gives .../locations/42/target_load.
			sb.append(locationModel.getLocationId());
			sb.append("/target_load");
			URL url = new URL(sb.toString());

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations to keep external entities out, where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream in = url.openStream();
			Document doc;
			try {
				doc = db.parse(new InputSource(in));
			} finally {
				// Closed in finally so the stream is released even when parsing throws.
				in.close();
			}
			// Merges adjacent text nodes so the first child of each element, read later via
			// item(0), holds its whole text.
			doc.getDocumentElement().normalize();

			element = doc.getDocumentElement();
		} catch (ParserConfigurationException e) {

		} catch (SAXException e) {

		} catch (IOException e) {

		}
		
		// Assigned after the try so the model is kept even when loading failed.
		this.locationModel = locationModel;
	}
	
	public LocationModel getLocationModel() {
		return locationModel;
	}

	public void parse() {
		// Only the first location element is read; the lookup searches the whole tree from the
		// root.
		NodeList locationNodeList = element.getElementsByTagName("location");
		
		Node locationNode = locationNodeList.item(0);
		NodeList locationChildNodeList = locationNode.getChildNodes();

			// Iterates direct children, including whitespace text nodes; their name is #text,
			// which matches no tag below, so they are skipped.
			for (int j = 0; j < locationChildNodeList.getLength(); j++) {

				Node locationChildNode = locationChildNodeList.item(j);
				String tag = locationChildNode.getNodeName();
				String nodeValue = "";
				// An element's value is the text of its first child; an empty element such as
				// <zip/> has no children, and getNodeValue on an element returns null, so the
				// setter receives null.
				if (locationChildNode.hasChildNodes()) {
					nodeValue = locationChildNode.getChildNodes().item(0).getNodeValue();

				} else
					nodeValue = locationChildNode.getNodeValue();

				// Only the tags listed here are copied and any other child is ignored; distance is
				// converted only when non-null, so an empty distance element leaves the model's
				// distance untouched.
				if (tag.equals("zip"))
					locationModel.setZip(nodeValue);

				else if (tag.equals("address2"))
					locationModel.setAddressTwo(nodeValue);

				else if (tag.equals("country"))
					locationModel.setCountry(nodeValue);

				else if (tag.equals("address3"))
					locationModel.setAddressThree(nodeValue);

				else if (tag.equals("address4"))
					locationModel.setAddressFour(nodeValue);

				else if (tag.equals("url"))
					locationModel.setUrl(nodeValue);

				else if (tag.equals("phone"))
					locationModel.setPhoneNumber(nodeValue);

				else if (tag.equals("visiting-hours"))
					locationModel.setVisitingHours(nodeValue);

				else if (tag.equals("distance") && nodeValue != null)
					locationModel.setDistance(Double.valueOf(nodeValue));

				else if (tag.equals("state"))
					locationModel.setState(nodeValue);

				else if (tag.equals("main-activities")) {
					// main-activity elements are gathered from the document root in document
					// order, and each becomes one MainActivityModel.
					NodeList mainActivitiesNodeList = element.getElementsByTagName("main-activity");
					// With zero matches, the else branch clears both the flag and the list.
					if (mainActivitiesNodeList.getLength() > 0) {
						
						// sets the has main activity flag to true
						locationModel.setHasMainActivities(true);
						
						List<MainActivityModel> mainActivityModelList = new ArrayList<MainActivityModel>();

						for (int k = 0; k < mainActivitiesNodeList.getLength(); k++) {
							Node mainActivityNode = mainActivitiesNodeList.item(k);
							NodeList mainActivityChildNodeList = mainActivityNode.getChildNodes();
							MainActivityModel mainActivityModel = new MainActivityModel();
							
							for (int m = 0; m < mainActivityChildNodeList.getLength(); m++) {
								Node mainActivityChildNode = mainActivityChildNodeList.item(m);
								String mainActivityChildTag = mainActivityChildNode.getNodeName();
								String mainActivityChildNodeValue = "";

								if (mainActivityChildNode.hasChildNodes())
									mainActivityChildNodeValue = mainActivityChildNode.getChildNodes().item(0).getNodeValue();
								
								else
									mainActivityChildNodeValue = mainActivityChildNode.getNodeValue();
								
								// radius, id and activity-type go through Integer.valueOf, which
								// throws NumberFormatException on empty or non-numeric text.
								if(mainActivityChildTag.equals("radius"))
									mainActivityModel.setRadius(Integer.valueOf(mainActivityChildNodeValue));
								
								else if(mainActivityChildTag.equals("points"))
								{
									// A points element with no text is stored as -1 rather than
									// null.
									if(mainActivityChildNodeValue == null)
										mainActivityModel.setPoints(-1);
									
									else
										mainActivityModel.setPoints(Integer.valueOf(mainActivityChildNodeValue));
								}
								
								else if(mainActivityChildTag.equals("id"))
									mainActivityModel.setMainActivityId(Integer.valueOf(mainActivityChildNodeValue));
								
								else if(mainActivityChildTag.equals("activity-type"))
									mainActivityModel.setActivityType(Integer.valueOf(mainActivityChildNodeValue));
								
								else 
								{
									// medias
									if(mainActivityChildTag.equals("medias"))
									{
										// media elements are also looked up from the document
										// root; each becomes a MediaModel filled from its id,
										// format and source children.
										NodeList mediasNodeList = element.getElementsByTagName("media");
										if (mediasNodeList.getLength() > 0) {
											
											// sets the has media flag to true
											mainActivityModel.setHasMedia(true);
											
											List<MediaModel> mediaModelList = new ArrayList<MediaModel>();
											for (int n = 0; n < mediasNodeList.getLength(); n++) {
												Node mediaNode = mediasNodeList.item(n);
												NodeList mediaChildNodeList = mediaNode.getChildNodes();
												MediaModel mediaModel = new MediaModel();
												for (int p = 0; p < mediaChildNodeList.getLength(); p++) {
													Node mediaChildNode = mediaChildNodeList.item(p);
													String mediaNodeChildTag = mediaChildNode.getNodeName();
													String mediaChildNodeValue = "";

													if (mediaChildNode.hasChildNodes())
														mediaChildNodeValue = mediaChildNode.getChildNodes().item(0).getNodeValue();
													
													else
														mediaChildNodeValue = mediaChildNode.getNodeValue();
													
													
													if(mediaNodeChildTag.equals("id"))
														mediaModel.setMediaId(Integer.valueOf(mediaChildNodeValue));
													
													else if(mediaNodeChildTag.equals("format"))
														mediaModel.setMimeFormat(mediaChildNodeValue);
													
													else if(mediaNodeChildTag.equals("source"))
													{
														// Source paths are made absolute by putting the
														// fixed host string in front of them.
														StringBuffer sb = new StringBuffer();
														sb.append("http://guides.example");
														sb.append(mediaChildNodeValue);
														mediaModel.setSource(sb.toString());
														
													}
												}
												mediaModelList.add(mediaModel);
											}
											// adds the media list to the main activity model for this location
											mainActivityModel.setMediaList(mediaModelList);
										} else {
											// With no media elements, a false flag and a null list
											// mark the activity as having none.
											mainActivityModel.setHasMedia(false);
											mainActivityModel.setMediaList(null);
										}
									}
								}
							}
							// Added even when it had no recognised children, in which case its
							// Integer fields stay null.
							mainActivityModelList.add(mainActivityModel);
						}
						// sets the main activity model list to the location model
						locationModel.setMainActivityList(mainActivityModelList);
					}
					else {
						locationModel.setHasMainActivities(false);
						locationModel.setMainActivityList(null);
					}
	
				}

				else if (tag.equals("location_icon")) {
					// The icon path gets the same host prefix as media sources.
					StringBuffer sb = new StringBuffer();
					sb.append("http://guides.example");
					sb.append(nodeValue); // appending the location icon
					locationModel.setLocationIcon(sb.toString());
				}
			}
	}
}
