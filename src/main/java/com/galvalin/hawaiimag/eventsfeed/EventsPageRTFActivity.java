/*
 * Shows one event's rich-text description in a WebView and offers a map button for its location.
 * onCreate reads the text, coordinates, title and address from the launching intent's extras,
 * wraps the text in a minimal HTML page and loads it. Link taps in the page go to a client that
 * hands phone links to the dialer, loads web links in place and ignores every other scheme. The
 * map button passes the saved coordinates, title and address on to LocationMapActivity.
 */
package com.galvalin.hawaiimag.eventsfeed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galvalin.hawaiimag.R;
import com.galvalin.hawaiimag.map.LocationMapActivity;
import com.galvalin.hawaiimag.share.ShareActivity;

public class EventsPageRTFActivity extends ShareActivity {
	
	  private String contentToShare = "events page rtf";
	  
	  	/**
	  	 * Kept as fields so the map button's listener can read them after onCreate returns.
	  	 */
	  	double eventsLat;
		double eventsLng;

	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.events_details_rtf);
	    
		final Bundle bundle = this.getIntent().getExtras();
		// getExtras returns null for an intent without extras, which would make these reads throw
		// NullPointerException.
		String eventsRTF = bundle.getString("keyRTF");
		// Bundle.getDouble returns 0.0 when the key is missing, so a missing coordinate becomes
		// 0.0.
		eventsLat = bundle.getDouble("keyLat");
		eventsLng = bundle.getDouble("keyLng");
		final String keyTitle = bundle.getString("keyTitle");
		final String keyAddress = bundle.getString("keyAddress");

		
	    WebView mWebView = (WebView) findViewById(R.id.webview);
	    WebSettings webSettings = mWebView.getSettings();
	    webSettings.setJavaScriptEnabled(true);

	    
	    // String concatenation turns a null description into the literal text "null" in the page.
	    String htmlString = "<html><body>" + eventsRTF
	      + "</body></html>";
	    
	 // web view client
		mWebView.setWebViewClient(new WebViewClient() {
			// Load errors are ignored, and the page stays as it is.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				
				// Both phone schemes open the dialer, which waits for the user. "phone:" is 6
				// characters long, so "phone:5551234" becomes "tel:5551234".
				if (url.startsWith("tel:") || url.startsWith("phone:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url.startsWith("phone:") ? "tel:" + url.substring(6) : url));
					startActivity(intent);
					Toast.makeText(getApplicationContext(), 
							"About to call: " + Uri.parse(url), 
							Toast.LENGTH_LONG).show();

				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					// Returning true tells the WebView the app handled the link, after loading it
					// in this same view.
					webview.loadUrl(url);

					return true;
				} 
				
				// Any other scheme, such as mailto:, is swallowed: the method returns true and
				// opens nothing.
				return true;
			}
		});
		mWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
		
		//Map Button
		final ImageButton mapButton = (ImageButton) findViewById(R.id.mapBttn);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					
					// The coordinates go out under the keys latitude and longitude, not the keyLat
					// and keyLng names this activity received.
					Intent i = new Intent(EventsPageRTFActivity.this, LocationMapActivity.class);

					Bundle bundle = new Bundle();
					bundle.putDouble("latitude", eventsLat);
					bundle.putDouble("longitude", eventsLng);
					bundle.putString("name", keyTitle);
					bundle.putString("message", keyAddress);
					bundle.putString("title", getString(R.string.title_bar_event_locations));

					i.putExtras(bundle);
					startActivity(i);

				} catch (Exception e) {
					// A failure to start the map screen is only logged, so the user sees nothing
					// happen.
					Log.e("Events", "error: " + e.getMessage());
				}

				
				} 
			
			});
	  
	  }
	  

}
