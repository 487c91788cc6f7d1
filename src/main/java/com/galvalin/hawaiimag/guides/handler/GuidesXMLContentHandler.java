/*
 * Turns a SAX event stream of location records into a list of LocationModel objects. startDocument
 * creates the list, and startElement creates a model for each location element and opens a fresh
 * text buffer for each tracked child tag. characters appends text while that tag's flag is set,
 * and endElement trims the buffered text, stores it on the current model and clears the flag. A
 * location model joins the list when its closing tag arrives, so getLocationList holds the full
 * result only after the parser has finished the document. All of this state lives in instance
 * fields, so one instance serves one parse at a time.
 */
package com.galvalin.hawaiimag.guides.handler;

import com.galvalin.hawaiimag.guides.models.LocationModel;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GuidesXMLContentHandler extends DefaultHandler {
    private static final String TAG = GuidesXMLContentHandler.class.getSimpleName();
    /**
     * Created anew by startDocument, so it is null until parsing begins, and a second parse with
     * the same handler replaces the earlier list.
     */
    private List<LocationModel> locationList;
    /**
     * The location currently being filled; every child tag writes into whichever model the latest
     * location start tag created.
     */
    private LocationModel locationModel;

    /**
     * Shared by all tracked tags: each tracked start tag replaces it with an empty buffer and the
     * matching end tag reads it, so it holds only the text of the most recently opened tracked
     * element.
     */
    private StringBuffer stringBuffer;
    
    /**
     * Each flag is true between its tag's start and end events; characters checks them to decide
     * whether incoming text is buffered.
     */
    private boolean hasLocationTag = false;
    private boolean hasCityTag = false;
    private boolean hasAddressOneTag = false;
    private boolean hasNameTag = false;
    private boolean hasZipTag = false;
    private boolean hasAddressTwoTag = false;
    private boolean hasCountryTag = false;
    private boolean hasAddressThreeTag = false;
    private boolean hasAddressFourTag = false;
    private boolean hasUrlTag = false;
    private boolean hasLongitudeTag = false;
    private boolean hasIdTag = false;
    private boolean hasVisitingHoursTag = false;
    private boolean hasPhoneTag = false;
    private boolean hasDescriptionTag = false;
    private boolean hasLatitudeTag = false;
    private boolean hasDistanceTag = false;
    private boolean hasStateTag = false;
    
    private boolean hasMainActivitiesTag = false;
    private boolean hasLocationIconTag = false;
    private boolean hasLocationMiddleTag = false;
    
    private boolean hasMainActivityTag = false;
    private boolean hasRadiusTag = false;
    private boolean hasPointsTag = false;

    
    public GuidesXMLContentHandler() {

    }

    public List<LocationModel> getLocationList() {
        return locationList;
    }


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one element's text over several calls, so each chunk is appended rather
        // than assigned, and trimming waits until the end tag.
        String xmlContent = new String(ch, start, length);

        if (hasCityTag) 
        	stringBuffer.append(xmlContent);
	    
	    if (hasAddressOneTag)
	        stringBuffer.append(xmlContent);
	
	    if (hasNameTag)
	        stringBuffer.append(xmlContent);
	    
	    if (hasZipTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasAddressTwoTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasCountryTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasAddressThreeTag)
	    	stringBuffer.append(xmlContent);

	    if (hasAddressFourTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasUrlTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasLongitudeTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasIdTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasVisitingHoursTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasPhoneTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasDescriptionTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasLatitudeTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasDistanceTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasStateTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasLocationIconTag)
	    	stringBuffer.append(xmlContent);
	    
	    if (hasLocationMiddleTag)
	    	stringBuffer.append(xmlContent);

    }

    @Override
    public void startDocument() throws SAXException {
        // Reset per document so models from an earlier parse don't carry over.
        locationList = new ArrayList<LocationModel>();
    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // A new location starts a new model; its fields stay unset until matching child tags
        // close.
        if (localName.equals("location")) {
            hasLocationTag = true;
            locationModel = new LocationModel();
            stringBuffer = new StringBuffer();
        }
        else if (localName.equals("city")) {
        	hasCityTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("address1")) {
            hasAddressOneTag = true;
            stringBuffer = new StringBuffer();
        }
        else if (localName.equals("name")) {
        	hasNameTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("zip")) {
        	hasZipTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("address2")) {
        	hasAddressTwoTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("country")) {
        	hasCountryTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("address3")) {
        	hasAddressThreeTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("address4")) {
        	hasAddressFourTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("url")) {
        	hasUrlTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("lng")) {
            hasLongitudeTag = true;
            stringBuffer = new StringBuffer();
        }
        else if (localName.equals("id")) {
            // id only sets its flag and keeps the current buffer, and its end tag stores nothing
            // on the model.
            hasIdTag = true;
        }
        else if (localName.equals("visiting-hours")) {
            hasVisitingHoursTag = true;
            stringBuffer = new StringBuffer();
        }
        else if (localName.equals("phone")) {
            hasPhoneTag = true;
            stringBuffer = new StringBuffer();
        }
        else if (localName.equals("description")) {
            hasDescriptionTag = true;
            stringBuffer = new StringBuffer();
        }
        else if (localName.equals("lat")) {
        	hasLatitudeTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("distance")) {
        	hasDistanceTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("state")) {
        	hasStateTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("main-activities")) {
        	// main-activities opens a buffer, but characters does not check this flag and its end
        	// tag stores nothing on the model.
        	hasMainActivitiesTag = true;
        	stringBuffer = new StringBuffer();
        }
        
        else if (localName.equals("location_icon")) {
        	hasLocationIconTag = true;
        	stringBuffer = new StringBuffer();
        }
        else if (localName.equals("location_icon_middle")) {
        	hasLocationMiddleTag = true;
        	stringBuffer = new StringBuffer();
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Trimmed once up front; only the description branch uses this value, while the other
        // branches trim the buffer again themselves.
        String content = stringBuffer.toString().trim();

        if (localName.equals("location")) {
            hasLocationTag = false;
            // The model is added only here, after all its children have set their fields.
            locationList.add(locationModel);
        }
        
        else if (localName.equals("city")) {
        	locationModel.setCity(stringBuffer.toString().trim());
            hasCityTag = false;
        }
        else if (localName.equals("address1")) {
        	locationModel.setAddressOne(stringBuffer.toString().trim());
            hasAddressOneTag = false;
        }
        else if (localName.equals("name")) {
        	locationModel.setName(stringBuffer.toString().trim());
            hasNameTag = false;
        }
        else if (localName.equals("zip")) {
        	locationModel.setZip(stringBuffer.toString().trim());
            hasZipTag = false;
        }
        else if (localName.equals("address2")) {
        	locationModel.setAddressTwo(stringBuffer.toString().trim());
            hasAddressTwoTag = false;
        }
        else if (localName.equals("country")) {
        	locationModel.setCountry(stringBuffer.toString().trim());
            hasCountryTag = false;
        }
        else if (localName.equals("address3")) {
        	locationModel.setAddressThree(stringBuffer.toString().trim());
            hasAddressThreeTag = false;
        }
        else if (localName.equals("address4")) {
        	locationModel.setAddressFour(stringBuffer.toString().trim());
            hasAddressFourTag = false;
        }
        else if (localName.equals("url")) {
        	locationModel.setUrl(stringBuffer.toString().trim());
            hasUrlTag = false;
        }
        else if (localName.equals("lng")) {
            // Double.valueOf throws NumberFormatException for empty or non-numeric text, which
            // stops the parse; lat and distance below behave the same way.
            locationModel.setLongitude(Double.valueOf(stringBuffer.toString().trim()));
            hasLongitudeTag = false;
        }
        else if (localName.equals("id")) {
            hasIdTag = false;
        }
        else if (localName.equals("visiting-hours")) {
            locationModel.setVisitingHours(stringBuffer.toString().trim());
            hasVisitingHoursTag = false;
        }
        else if (localName.equals("phone")) {
            locationModel.setPhoneNumber(stringBuffer.toString().trim());
            hasPhoneTag = false;
        }
        else if (localName.equals("description")) {
            locationModel.setDescription(content);
            hasDescriptionTag = false;
        }
        else if (localName.equals("lat")) {
        	locationModel.setLatitude(Double.valueOf(stringBuffer.toString().trim()));
            hasLatitudeTag = false;
        }
        else if (localName.equals("distance")) {
        	locationModel.setDistance(Double.valueOf(stringBuffer.toString().trim()));
            hasDistanceTag = false;
        }
        else if (localName.equals("state")) {
        	locationModel.setState(stringBuffer.toString().trim());
            hasStateTag = false;
        }
        else if (localName.equals("main-activities")) {
            hasMainActivitiesTag = false;
        }
        
        else if (localName.equals("location_icon")) {
        	// Icon paths are made absolute by putting the fixed host string in front of the
        	// trimmed text, e.g. "/icons/a.png" becomes that host followed by "/icons/a.png"; the
        	// middle icon below is built the same way.
        	StringBuffer locationIconBuffer = new StringBuffer();
        	locationIconBuffer.append("http://guides.example");
        	locationIconBuffer.append(stringBuffer.toString().trim());
        	
        	locationModel.setLocationIcon(locationIconBuffer.toString());
            hasLocationIconTag = false;
        }
        else if (localName.equals("location_icon_middle")) {
        	StringBuffer locationIconMiddleBuffer = new StringBuffer();
        	locationIconMiddleBuffer.append("http://guides.example");
        	locationIconMiddleBuffer.append(stringBuffer.toString().trim());
        	
        	locationModel.setLocationIconMiddle(locationIconMiddleBuffer.toString());
            hasLocationMiddleTag = false; 
        }
        
    }
    
    /**
     * Walks the text one char at a time until CharacterIterator.DONE, so an empty string gives an
     * empty result. A single or double quote matches its own if and then also reaches the final
     * else, so it is written twice: it's becomes it''s. A backslash takes only its own branch and
     * is written once, and any other character is copied unchanged.
     */
    public String addEscapeCharacter(String text)
    {
    	StringBuilder result = new StringBuilder();
    	StringCharacterIterator iterator = new StringCharacterIterator(text);
    	char character = iterator.current();
    	while (character != CharacterIterator.DONE)
    	{
    		if (character == '\'')
    			result.append('\'');
    		
    		if (character == '"')
    			result.append('"');
    		
    		if (character == '\\')
    			result.append('\\');
    		
    	    //the char is not a special one
    	    //add it to the result as is
    		else result.append(character);
    	    character = iterator.next();
    	}
    	return result.toString();
    }

}
