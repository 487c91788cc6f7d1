/*
 * Shows an event as a web page. The URL comes from the "keyWeb" extra and loads into a WebView
 * with JavaScript and built-in zoom turned on. While the page loads, the window title reads
 * "Loading..." and progress is reported, and the app name returns when loading reaches 100. Tapped
 * links are filtered: http and https links load in the same view, tel and phone links open the
 * dialer, and anything else is ignored. The map button always opens LocationMapActivity with the
 * extras' coordinates, title and address.
 */
package com.galvalin.hawaiimag.eventsfeed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galvalin.hawaiimag.Dashboard;
import com.galvalin.hawaiimag.R;
import com.galvalin.hawaiimag.map.LocationMapActivity;

public class EventsPageWebActivity extends Dashboard {

	private static final String TAG = "EventsPageWebActivity";
	WebView mWebView;
	/**
	 * This reference lets the chrome client, an inner class, set the title and progress of the
	 * activity.
	 */
	final Activity activity = this;

	double eventsLat;
	double eventsLng;
	
	@Override
	public void onCreate(Bundle savedInstanceState)  {

		Log.d(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_details_web);
		
		Bundle bundle = getIntent().getExtras();
		final String eventsWeb = bundle.getString("keyWeb");
		eventsLat = bundle.getDouble("keyLat");
		eventsLng = bundle.getDouble("keyLng");
		
		final String keyTitle = bundle.getString("keyTitle");
		final String keyAddress = bundle.getString("keyAddress");
		
		mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);        
        mWebView.getSettings().setBuiltInZoomControls(true);

        // Show a loading title and progress while the page loads
        mWebView.setWebChromeClient(new WebChromeClient(){
           public void onProgressChanged(WebView view, int progress)
            {
                activity.setTitle("Loading...");
                // WebView progress runs from 0 to 100, and the window progress scale runs from 0
                // to 10000, so 42 becomes 4200.
                activity.setProgress(progress * 100);
                // Every update below 100 sets the title back to "Loading...". Only a complete load
                // restores the app name.
                if(progress == 100)
                    activity.setTitle(R.string.app_name);
            }
        });
        // Keep web navigation inside the view; phone links open the dialer
        mWebView.setWebViewClient(new WebViewClient()
        {
            // Load errors are swallowed, with no toast or title change.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Both "tel:" and "phone:" links open the dialer with the number. Only http and https load
                // in the view; returning true drops every other scheme.
                if (url.startsWith("tel:") || url.startsWith("phone:"))
                {
                	// "phone:" is six characters long, so "phone:123" becomes "tel:123".
                	// ACTION_DIAL opens the dialer with the number filled in and does not place
                	// the call.
                	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url.startsWith("phone:") ? "tel:" + url.substring(6) : url));
                    startActivity(intent);
                	// The toast shows the URL as tapped, including a "phone:" prefix when there is
                	// one.
                	Toast.makeText(getApplicationContext(),"About to call: " + Uri.parse(url), Toast.LENGTH_LONG).show();
                        
                }
                else if (url.startsWith("http:")||url.startsWith("https:"))
                    view.loadUrl(url);
                return true;                    
            }
        });

		  // The page starts at 38 percent scale.
		  mWebView.setInitialScale(38);
		  mWebView.loadUrl(eventsWeb);
		  
		  ImageButton myMap = (ImageButton) findViewById(R.id.mapBttn);
		  // Unlike the details screen, this button is never hidden, so missing coordinates are
		  // sent as 0.0.
		  myMap.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			      try{
			    	  Intent mapIntent = new Intent(EventsPageWebActivity.this, LocationMapActivity.class);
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

}
