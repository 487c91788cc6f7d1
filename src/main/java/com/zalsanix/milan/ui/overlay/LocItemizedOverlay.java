/*
 * Shows a list of map markers on a Google Maps overlay and opens a dialog when one is tapped. Each
 * addOverlay call appends an item and calls populate(), so the base class reads size() and
 * createItem() again. onTap picks one of three dialog overloads by the exact runtime class of the
 * tapped item. The dialog can open a details screen, close itself, or open directions in the Maps
 * app. Every dialog uses the activity and button labels passed to the five-argument constructor.
 */
package com.zalsanix.milan.ui.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.activity.location.GuideLocationShowActivity;
import com.zalsanix.milan.ui.activity.location.LocationShowActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class LocItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * Backs both size() and createItem(), so the order in which items are added is their index
	 * order.
	 */
	private ArrayList<OverlayItem> locOverlayItemsList = new ArrayList<OverlayItem>();
	private Activity activity;
	/**
	 * Labels stay as empty strings when the one-argument constructor is used.
	 */
	private String positiveButtonLabel = "";
	private String negativeButtonLabel = "";
	private String neutralButtonLabel = "";

	public LocItemizedOverlay(Drawable defaultMarker) {
		// boundCenterBottom sets the marker bounds so the bottom centre of the drawable sits on
		// the map point.
		super(boundCenterBottom(defaultMarker));
	}

	public LocItemizedOverlay(Drawable defaultMarker, Activity activity,
			String positiveButtonLabel, String negativeButtonLabel,
			String neutralButtonLabel) {
		super(boundCenterBottom(defaultMarker));

		this.activity = activity;
		this.positiveButtonLabel = positiveButtonLabel;
		this.negativeButtonLabel = negativeButtonLabel;
		this.neutralButtonLabel = neutralButtonLabel;
	}

	/**
	 * The three overloads differ only in parameter type, and each argument type must be an
	 * OverlayItem to go into the list. populate() must follow every add, or the new marker is not
	 * drawn or tappable.
	 */
	public void addOverlay(Loc loc) {
		locOverlayItemsList.add(loc);
		populate();
	}
	public void addOverlay(BasicLocation loc) {
		locOverlayItemsList.add(loc);
		populate();
	}
	public void addOverlay(GuideLocation loc) {
		locOverlayItemsList.add(loc);
		populate();
	}

	/****************************************************************************
	 *Make sure, the implementation of createItem() is self contained:
	 * it only returns the stored item.
	 **************************************************************************/

	@Override
	protected OverlayItem createItem(int i) {
		// populate() calls this for each index from 0 to size() - 1. It must return the stored
		// object, because onTap later casts that same object by its class.
		return locOverlayItemsList.get(i);
	}

	@Override
	public int size() {
		return locOverlayItemsList.size();
	}

	@Override
	protected boolean onTap(int i) {
		// The == test on getClass() matches exact classes only. A subclass of any of the three
		// types matches no branch, so its tap gets no dialog.
		if(locOverlayItemsList.get(i).getClass() == Loc.class){
			showLocDialogBox((Loc) locOverlayItemsList.get(i));}
		else if(locOverlayItemsList.get(i).getClass() == BasicLocation.class){
			showLocDialogBox((BasicLocation) locOverlayItemsList.get(i));}
		else if(locOverlayItemsList.get(i).getClass() == GuideLocation.class){
		showLocDialogBox((GuideLocation) locOverlayItemsList.get(i));
		}
		// Always reports the tap as handled, even when no branch matched.
		return true;
	}

	private void showLocDialogBox(final Loc clickedLoc) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(clickedLoc.getTitle());
		alertDialog.setMessage(clickedLoc.getSnippet());
		alertDialog.setPositiveButton(positiveButtonLabel,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity,
								LocationShowActivity.class);
						// LocationShowActivity must read the Loc back under this same key string.
						intent.putExtra("com.zalsanix.milan.api.pojos.Loc",
								clickedLoc);
						activity.startActivity(intent);
					}
				});
		// The empty listener still gives a button, and pressing a dialog button closes the dialog.
		alertDialog.setNegativeButton(negativeButtonLabel,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.setNeutralButton(neutralButtonLabel,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Builds the directions URI from the app and the location's
							// coordinates. On URISyntaxException the trace is printed and nothing
							// opens.
							Uri uri = UrlUtil.composeMapDirectionsUrl(
									(MilanApp) activity.getApplication(),
									clickedLoc.getLat(), clickedLoc.getLng());

							Intent intent = new Intent(
									Intent.ACTION_VIEW, uri);
							// The explicit class name sends the view intent straight to the Maps
							// app activity rather than letting the system pick a handler.
							intent.setClassName("com.google.android.apps.maps",
									"com.google.android.maps.MapsActivity");
							activity.startActivity(intent);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
				});
		// Showing Alert Message
		alertDialog.show();
	}
	
	/**
	 * BasicLocation gets no positive button, so its dialog offers only close and directions. Its
	 * coordinates come from get_lat() and get_lng().
	 */
	private void showLocDialogBox(final BasicLocation clickedLoc) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(clickedLoc.getTitle());
		alertDialog.setMessage(clickedLoc.getSnippet());
		alertDialog.setNegativeButton(negativeButtonLabel,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.setNeutralButton(neutralButtonLabel,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Uri uri = UrlUtil.composeMapDirectionsUrl(
									(MilanApp) activity.getApplication(),
									clickedLoc.get_lat(), clickedLoc.get_lng());

							Intent intent = new Intent(
									Intent.ACTION_VIEW, uri);
							intent.setClassName("com.google.android.apps.maps",
									"com.google.android.maps.MapsActivity");
							activity.startActivity(intent);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
				});
		// Showing Alert Message
		alertDialog.show();
	}
	
	private void showLocDialogBox(final GuideLocation clickedLoc) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(clickedLoc.getTitle());
		alertDialog.setMessage(clickedLoc.getSnippet());
		alertDialog.setPositiveButton(positiveButtonLabel,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity,
								GuideLocationShowActivity.class);
						// The GUIDE_LOCATION constant is the shared key that
						// GuideLocationShowActivity reads the location back with.
						intent.putExtra(GuideLocationShowActivity.GUIDE_LOCATION,
								clickedLoc);
						activity.startActivity(intent);
					}
				});
		alertDialog.setNegativeButton(negativeButtonLabel,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.setNeutralButton(neutralButtonLabel,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Same directions flow as in the other two overloads, using this
							// type's get_lat() and get_lng().
							Uri uri = UrlUtil.composeMapDirectionsUrl(
									(MilanApp) activity.getApplication(),
									clickedLoc.get_lat(), clickedLoc.get_lng());

							Intent intent = new Intent(
									Intent.ACTION_VIEW, uri);
							intent.setClassName("com.google.android.apps.maps",
									"com.google.android.maps.MapsActivity");
							activity.startActivity(intent);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
				});
		// Showing Alert Message
		alertDialog.show();
	}
	
}
