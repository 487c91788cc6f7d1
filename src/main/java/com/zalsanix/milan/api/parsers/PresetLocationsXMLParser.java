/*
 * Reads a states feed into a nested ordered map from state name to a map of area names, each
 * mapped to a list. Listeners on states/state/name and states/state/areas/area/name record the
 * current names. When an area closes, currentCities is stored under currentArea in currentAreas,
 * and when a state closes, currentAreas is stored under currentState in the result. LinkedHashMap
 * keeps both levels in document order.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PresetLocationsXMLParser extends BaseFeedParser {
    private static final String STATES = "states";
    private static final String STATE = "state";
    private static final String AREAS = "areas";
    private static final String AREA = "area";
    private static final String NAME = "name";

    private Map<String, Map<String, ArrayList<String> > > returnPresetLocations;
    private Map<String, ArrayList<String> > currentAreas;
    private ArrayList<String> currentCities;

    private String currentArea;
    private String currentState;

    public PresetLocationsXMLParser(String feedUrl, MilanApp app){
        super(feedUrl,app);
    }

    public Map<String, Map<String, ArrayList<String>>> parse() {
        // Every call rebuilds all of the working state, so one parser instance can be reused
        // between calls.
        returnPresetLocations = Collections.synchronizedMap(new LinkedHashMap<String, Map<String,ArrayList<String>>>());
        currentAreas = Collections.synchronizedMap(new LinkedHashMap<String, ArrayList <String>>());
        currentCities = new ArrayList<String>();
        currentArea = "";
        currentState = "";

        RootElement root = new RootElement(STATES);
        Element state = root.getChild(STATE);
        state.setEndElementListener(new EndElementListener() {
            public void end() {
                // The key is whatever state name was read last. A state without its own name
                // reuses the previous state's name, and put then replaces that earlier entry while
                // LinkedHashMap keeps the key at its first position.
                returnPresetLocations.put(currentState,currentAreas);
                currentAreas = new LinkedHashMap<String, ArrayList<String>>();
            }
        });

        state.getChild(NAME).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Only a name that is a direct child of state arrives here. An area's name reaches
                // the listener below through its longer path, states/state/areas/area/name.
                currentState = body;
            }
        });

        Element areas = state.getChild(AREAS);
        Element area = areas.getChild(AREA);
        area.setEndElementListener(new EndElementListener() {
            public void end() {
                // The list is stored first and then replaced, so later areas never share one list
                // object. An area with no name of its own is filed under the previous area's name.
                currentAreas.put(currentArea,currentCities);
                currentCities = new ArrayList<String>();
            }
        });

        area.getChild(NAME).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentArea = body;
            }
        });

        // Failures are printed and the map built so far is returned, so any state that closed
        // before the error is kept.
        try {
            Xml.parse(this.getInputStream(),Xml.Encoding.UTF_8,root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnPresetLocations;
    }
}
