/*
 * Shows the details of one event whose fields arrive as intent extras. Each string extra fills its
 * text view. A null value or a placeholder ("\n", "M", "Cost", or any text containing "null")
 * either hides the row with its heading or falls back to a default. Taps on the website text, the
 * phone text or icon, and the map button start other screens. The coordinates and a few values are
 * kept in fields and finals so that the click listeners can read them later, at tap time.
 */
package com.galvalin.hawaiimag.eventsfeed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalin.hawaiimag.R;
import com.galvalin.hawaiimag.imagedownloader.ImageDownloader;
import com.galvalin.hawaiimag.map.LocationMapActivity;
import com.galvalin.hawaiimag.share.ShareActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

public class EventsPageViewActivity extends ShareActivity {

	private static final String TAG = "EventsPageViewActivity";
	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * Filled from the "keyLat"/"keyLng" extras and read by the map listener when it is tapped.
	 * Bundle.getDouble gives 0.0 when a key is absent.
	 */
	double eventsLat;
	double eventsLng;
	private String contentToShare = "";

	@Override
	public void onCreate(Bundle savedInstanceState)  {

		Log.d(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_details_view_handset);
		
		// The mode is set before any download call, so the thumbnail load below uses it.
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		final ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
		final TextView title = (TextView) findViewById(R.id.title);
		final TextView where = (TextView) findViewById(R.id.where);
		final TextView address = (TextView) findViewById(R.id.address);
		final TextView csz = (TextView) findViewById(R.id.CSZ);
		final TextView date = (TextView) findViewById(R.id.date);
		final TextView description = (TextView) findViewById(R.id.description);
		final TextView age = (TextView) findViewById(R.id.age);
		final TextView cost = (TextView) findViewById(R.id.cost);
		final TextView phone = (TextView) findViewById(R.id.phone);
		final TextView website = (TextView) findViewById(R.id.website);

		// Extras must be present, because every read below and in the website listener
		// dereferences this bundle without a null check.
		final Bundle bundle = getIntent().getExtras();
		
		website.setOnClickListener( new View.OnClickListener() {

			public void onClick( View v ) {
				Intent webIntent = new Intent(
						EventsPageViewActivity.this,
						WebSiteViewerActivity.class
				);
				// The URL is read from "linkWebsite" at click time, which is a different key from
				// "keyWebsite", the value that supplies the link's visible text.
				webIntent.putExtra("url", bundle.getString("linkWebsite"));
				startActivity( webIntent );
			}
			
		});
		

		
		final String eventsPhone = bundle.getString("keyPhone");
		final String eventsThumbnail = bundle.getString("keyThumbnail");
		final String eventsTitle = bundle.getString("keyTitle");
		final String eventsWhere = bundle.getString("keyWhere");
		final String eventsAddress = bundle.getString("keyAddress");
		final String eventsCSZ = bundle.getString("keyCityStateZip");
		final String eventsDate = bundle.getString("keyDate");
		final String eventsDescription = bundle.getString("keyDescription");
		final String eventsAge = bundle.getString("keyAge");
		final String eventsCost = bundle.getString("keyCost");
		final String eventsWebsite = bundle.getString("keyWebsite");
		eventsLat = bundle.getDouble("keyLat");
		eventsLng = bundle.getDouble("keyLng");
		Log.d("LATITUDE", String.valueOf(eventsLat));
		Log.d("LONGITUDE", String.valueOf(eventsLng));
		
		// These final copies of the title and address go into the map intent as its name and
		// message.
		final String keyTitle = eventsTitle;
		final String keyAddress = eventsAddress;

		// With no thumbnail URL the image view is removed from the layout. Otherwise the
		// downloader loads the URL into it.
		if (eventsThumbnail != null) {
			imageDownloader.download(eventsThumbnail, thumbnail, null);
		}
		else
		{
			thumbnail.setVisibility(View.GONE);					
		}

		// A null or "\n" title is not hidden. The view keeps whatever text the layout gave it, and
		// the description below behaves the same way.
		if (eventsTitle != null) {
			if( !eventsTitle.contentEquals("\n") )
			{
				title.setText(eventsTitle);
			}
		}
		
		// "M" counts as empty here in addition to null and "\n".
		if( eventsWhere != null && !eventsWhere.contentEquals("\n") && !eventsWhere.contentEquals("M") ){
			where.setText(eventsWhere);
		}
		else
		{
			where.setVisibility(View.GONE);
		}

		if( eventsAddress != null && !eventsAddress.contentEquals("\n") ){
			address.setText(eventsAddress);
		}
		else
		{
			address.setVisibility(View.GONE);
		}
		
		// The check matches "null" anywhere in the text, so a value such as "Hilo, HI null" hides
		// the whole line.
		if( eventsCSZ != null && !eventsCSZ.contains("null") ){
			csz.setText(eventsCSZ);
		}
		else
		{
			csz.setVisibility(View.GONE);
		}
		
		// The "where" heading is hidden only when all three location lines above were hidden.
		// These tests repeat those three conditions, so a change to one check must be made in both
		// places.
		if( eventsCSZ == null || eventsCSZ.contains("null") ){
			if( eventsAddress == null || eventsAddress.contentEquals("\n") ){
				if( eventsWhere == null || eventsWhere.contentEquals("\n") || eventsWhere.contentEquals("M") ){
					findViewById(R.id.textWhere).setVisibility(View.GONE);
				}
			}
		}
		

		// The date and its "when" heading are hidden together.
		if( eventsDate != null && !eventsDate.contentEquals("\n") ){
			date.setText(eventsDate);
		}
		else
		{
			date.setVisibility(View.GONE);
			findViewById(R.id.textWhen).setVisibility(View.GONE);					
		}

		if(eventsDescription != null)
		{
			if( !eventsDescription.contentEquals("\n") ){
				description.setText(eventsDescription);
			}
		}
		
		// Age also rejects an empty string, which the other fields do not check for.
		if( eventsAge != null && eventsAge.length() > 0 && !eventsAge.contentEquals("\n") ){
			age.setText(eventsAge);
		}
		else
		{
			age.setVisibility(View.GONE);
			findViewById(R.id.textAge).setVisibility(View.GONE);	
		}
		

		// The cost row is never hidden. A null, "\n" or "Cost" value shows "Free" instead.
		if( eventsCost != null && !eventsCost.contentEquals("\n") && !eventsCost.contentEquals("Cost") ){
			cost.setText(eventsCost);
		}
		else
		{
			cost.setText("Free");
		}
		
		
		
				
		if( eventsWebsite != null && !eventsWebsite.contentEquals("") ){
			// The value is parsed as HTML, so any markup in it is displayed as formatted text.
			website.setText(Html.fromHtml(eventsWebsite));
		}
		else
		{
			website.setVisibility(View.GONE);
			findViewById(R.id.textWebsite).setVisibility(View.GONE);
		}

		// Here the value must be non-null, non-empty and not "\n".
		if (eventsPhone != null && !eventsPhone.equalsIgnoreCase("") && !eventsPhone.contentEquals("\n") ) {

			SpannableString phoneNumber = new SpannableString(eventsPhone);
			phoneNumber.setSpan(new UnderlineSpan(), 0, phoneNumber.length(), 0);

			phone.setText(eventsPhone);
			phone.setTextSize(15);
			phone.setTextColor(getResources().getColor(R.color.phone_link));

			phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Surrounding whitespace is trimmed before the tel URI is built, so " 808 555
					// " becomes "tel:808 555". The toast shows the untrimmed value.
					final String myPhone = "tel:" + eventsPhone.trim();
					Intent actionIntent = new Intent(Intent.ACTION_CALL, Uri.parse(myPhone));
					startActivity(actionIntent);
					Toast.makeText(getApplicationContext(),"About to call: " + eventsPhone, Toast.LENGTH_LONG).show();
				}
			});
			
			ImageView myCallIcon = (ImageView) findViewById(R.id.location_phone_icon);
			// The call icon is made visible only in this branch, when a usable phone number
			// exists.
			myCallIcon.setVisibility(View.VISIBLE);
			
			myCallIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final String myPhone = "tel:" + eventsPhone.trim();
					Intent actionIntent = new Intent(Intent.ACTION_CALL, Uri.parse(myPhone));
					startActivity(actionIntent);
					Toast.makeText(getApplicationContext(),"About to call: " + eventsPhone, Toast.LENGTH_LONG).show();
				}
			});

		}
		else
		{
			phone.setVisibility(View.GONE);
			findViewById(R.id.textPhone).setVisibility(View.GONE);
		}

		ImageButton myMap = (ImageButton) findViewById(R.id.mapBttn);
		// The map button is kept only when both coordinates are set. A missing value reads as 0.0
		// and hides the button.
		if(eventsLat != 0.0 && eventsLng != 0.0 ){
			// The listener reads eventsLat and eventsLng at tap time, together with the final
			// title and address.
			myMap.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						Intent mapIntent = new Intent(EventsPageViewActivity.this, LocationMapActivity.class);
						Bundle newBundle = new Bundle();
						newBundle.putDouble("latitude", eventsLat);
						newBundle.putDouble("longitude", eventsLng);
						newBundle.putString("name", keyTitle);
						newBundle.putString("message", keyAddress);
						newBundle.putString("title", getString(R.string.title_bar_event_locations));
						mapIntent.putExtras(newBundle);
						startActivity(mapIntent);
					} catch (Exception e) {
						Log.e("Events", "error: " + e.getMessage());						
					}

				}

			});
		}
		else
		{
			myMap.setVisibility(View.GONE);			
		}

		// Construct the content to share
        contentToShare = eventsWebsite;

	}
	

}
