/*
 * Map overlay item that carries two marker drawables and picks one whenever the overlay asks for
 * its marker: the blue one once the item is flagged as the current location, and the red one
 * otherwise.
 */
package com.galvalin.hawaiimag.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CustomOverlayItem extends OverlayItem {
	
	private Drawable markerLinkRed = null;
	private Drawable markerLinkBlue = null;
	private boolean isCurrentLocation = false;
	
	public CustomOverlayItem(GeoPoint point, String title, String snippet, 
			Drawable mRed, Drawable mBlue) {
		super(point, title, snippet);
		this.markerLinkRed = mRed;
		this.markerLinkBlue = mBlue;
	}
	
	public Drawable getMarker(int stateBitset){
		Drawable tmp = null;
		if (isCurrentLocation){
			tmp = this.markerLinkBlue;
		} else {
			tmp = this.markerLinkRed;
		}
		// The overlay's pressed or focused state bits are applied to the chosen drawable before it
		// is handed back for drawing.
		setState(tmp, stateBitset);

		return tmp;
	}

	public void setIsCurrentLocation(boolean b) {
		isCurrentLocation = b;
	}
	
	
}
