/*
 * Shows one news event or offer that arrives as a Parcelable extra, and routes taps on it to a
 * map, the phone, a web viewer or a share target. onCreate reads the event, finds the views and
 * records whether the event has locations and a URL. onPostCreate then fills each row, or hides
 * the row with GONE when its value is missing. Click and menu handlers later read the same
 * _currentNewsEvent and _eventLocations fields, so they rely on onCreate having run first.
 * onPostCreate also rewrites the event's URL in place.
 */
package com.zalsanix.milan.ui.activity.offer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.NewsEvent;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

import java.text.DateFormat;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class OfferActivityShowActivity extends MilanGoogleTrackingActivity  implements IShareActivity {

	private NewsEvent _currentNewsEvent;

	private TextView tv_news_event_title;
	private TextView tv_start_time;
	private TextView tv_end_time;
	private TextView tv_address;
	private TextView tv_phone;
	private TextView tv_news_event_description;
	private TextView tv_updated;

	private ImageView img_news_event_image;
	/**
	 * Only the first entry fills the address and phone rows, but the whole list goes to the map
	 * screen.
	 */
	private ArrayList<BasicLocation> _eventLocations;
	/**
	 * Set to true only when the list is non-null and non-empty; otherwise it keeps its default
	 * false and both location rows are hidden.
	 */
	private boolean hasLocations;

	/**
	 * A medium date and time format in the app's locale, built in onCreate and used for the start,
	 * end and updated rows.
	 */
	DateFormat df;

	private RelativeLayout rl_row_address,rl_row_phone,rl_row_website,rl_row_start_time,rl_row_end_time;
	
	/**
	 * Key under which callers must put the NewsEvent parcelable for this screen to show anything.
	 */
	public static String NEWS_EVENT_OBJ = "com.zalsanix.com.api.pojos.NewsEvent";
	
	/**
	 * Shared by several views and dispatched on the view id. onPostCreate attaches it to a row
	 * only when that row's value is present, so the phone branch reads location 0 only when one
	 * exists.
	 */
	View.OnClickListener onButtonClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			if(v.getId() == R.id.mapBttn)
				openMap();
			else if(v.getId() == R.id.header_button_share)
				OfferActivityShowActivity.this.openOptionsMenu();
			else if(v.getId() == R.id.rl_row_address)
				openMap();
			else if(v.getId() == R.id.rl_row_phone)
			{
				// ACTION_CALL starts the call itself rather than opening the dialer; the toast is
				// shown after the call intent is started.
				String number = "tel:" + _eventLocations.get(0).get_phone_number();
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
				startActivity(callIntent);	
				Toast.makeText(getApplicationContext(), "About to dial: " + _eventLocations.get(0).get_phone_number(), Toast.LENGTH_LONG).show();
			}
			else if(v.getId() == R.id.rl_row_website)
			{
				// The URL has already been prefixed in onPostCreate. The tracker name comes from
				// the headline, so "Jazz Night" becomes "Jazz Night Event Web Link".
				Intent i = new Intent(OfferActivityShowActivity.this, WebSiteViewerActivity.class);
				i.putExtra(WebSiteViewerActivity.URL, _currentNewsEvent.get_url());
				i.putExtra("trackerViewName", _currentNewsEvent.get_headline() + " Event Web Link");
				startActivity(i);
			}
		}
	};

	/**
	 * Finishes the activity to go back; the home button shows a back arrow, which onCreate sets.
	 */
	public void onClickHome(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_layout_offer_activity_show);

		df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ((MilanApp)this.getApplication()).getAppLocale());

		Bundle extras = getIntent().getExtras();
		
		// getParcelable gives null when the key is absent, and that null makes onPostCreate finish
		// the screen.
		_currentNewsEvent = (NewsEvent) extras.getParcelable(NEWS_EVENT_OBJ);

		TextView tv_title = (TextView) findViewById(R.id.titleBarTitle);
		tv_title.setText(R.string.title_news_events);
		
		tv_news_event_title = (TextView) findViewById(R.id.tv_news_event_title);
		tv_start_time = (TextView) findViewById(R.id.tv_table_value_start_time);
		tv_end_time = (TextView) findViewById(R.id.tv_table_value_end_time);
		tv_address = (TextView) findViewById(R.id.tv_table_value_address);
		tv_phone = (TextView) findViewById(R.id.tv_table_value_phone);
		tv_news_event_description = (TextView) findViewById(R.id.tv_news_event_description);
		tv_updated = (TextView) findViewById(R.id.tv_updated);

		img_news_event_image = (ImageView) findViewById(R.id.img_news_event_image);

		
		if(_currentNewsEvent != null)
		{
			_eventLocations = _currentNewsEvent.get_locations();
			
			if(_eventLocations != null && _eventLocations.size() > 0)
				hasLocations = true;
			
			// The share header appears only for an event with a non-empty URL, because every share
			// action is built from that URL; onPrepareOptionsMenu makes the same check.
			if(_currentNewsEvent.get_url() != null && !_currentNewsEvent.get_url().contentEquals("") )
			{
				findViewById(R.id.header_button_share).setOnClickListener(onButtonClick);
				findViewById(R.id.header_share_container).setVisibility(View.VISIBLE);
			}
			
		}
		
		
		rl_row_address = (RelativeLayout) findViewById(R.id.rl_row_address);
		rl_row_phone = (RelativeLayout) findViewById(R.id.rl_row_phone);
		rl_row_website = (RelativeLayout) findViewById(R.id.rl_row_website);
		rl_row_start_time = (RelativeLayout) findViewById(R.id.rl_row_start_time);
		rl_row_end_time = (RelativeLayout) findViewById(R.id.rl_row_end_time);

		ImageButton home = (ImageButton) findViewById(R.id.header_button_home);
		home.setImageResource(R.drawable.back_arrow);

		
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		try
		{
			if(_currentNewsEvent != null)
			{
				if(_currentNewsEvent.get_headline() != null)
				{
					if(_currentNewsEvent.get_headline().length() > 0)
					{
						tv_news_event_title.setText(_currentNewsEvent.get_headline());
					}
					else
					{
						tv_news_event_title.setVisibility(View.GONE);
					}
				}
				else
				{
					tv_news_event_title.setVisibility(View.GONE);
				}
			
				// There are four cases: both dates show both rows, only a start date hides the end
				// row, only an end date hides the start row, and neither hides both.
				if(_currentNewsEvent.get_active_start_date() != null && _currentNewsEvent.get_active_end_date() != null)
				{
					tv_start_time.setText(getString(R.string.starts) + ": " + df.format(_currentNewsEvent.get_active_start_date()));
					tv_end_time.setText(getString(R.string.ends) + ": " + df.format(_currentNewsEvent.get_active_end_date()));
				}
				else if(_currentNewsEvent.get_active_start_date() != null)
				{
					tv_start_time.setText(getString(R.string.starts) + ": " + df.format(_currentNewsEvent.get_active_start_date()));
					rl_row_end_time.setVisibility(View.GONE);
				}
				else if(_currentNewsEvent.get_active_end_date() != null)
				{
					tv_end_time.setText(getString(R.string.ends) + ": " + df.format(_currentNewsEvent.get_active_end_date()));
					rl_row_start_time.setVisibility(View.GONE);
				}
				else
				{
					rl_row_start_time.setVisibility(View.GONE);
					rl_row_end_time.setVisibility(View.GONE);
				}
				
			
				if(hasLocations)
				{
					// The address uses address1, then a newline, then city, a comma, state and
					// zip, for example "1 Main St\nSpringfield, IL 62701". The row opens the map
					// only when address1 is non-empty.
					BasicLocation mLoc = _eventLocations.get(0);
					if(mLoc.get_address1() != null && !mLoc.get_address1().contentEquals(""))
					{
						StringBuilder sb = new StringBuilder(mLoc.get_address1());
						sb.append("\n");
						sb.append(mLoc.get_city());
						sb.append(", ");
						sb.append(mLoc.get_state());
						sb.append(" ");
						sb.append(mLoc.get_zip());	
	
						rl_row_address.setOnClickListener(onButtonClick);
						
						tv_address.setText(sb.toString());
					}
					else
					{
						rl_row_address.setVisibility(View.GONE);
					}
					
					// A null or empty number hides the row and leaves it without a click listener,
					// so the dial branch never gets an empty number.
					if(mLoc.get_phone_number() != null)
					{
						if(mLoc.get_phone_number().length() > 0)
						{
							rl_row_phone.setOnClickListener(onButtonClick);
							tv_phone.setText(mLoc.get_phone_number());
						}
						else
						{
							rl_row_phone.setVisibility(View.GONE);
						}
					}
					else
					{
						rl_row_phone.setVisibility(View.GONE);
					}
				}
				else
				{
					rl_row_address.setVisibility(View.GONE);
					rl_row_phone.setVisibility(View.GONE);
				}
				
				if(_currentNewsEvent.get_url() != null)
				{
					if(_currentNewsEvent.get_url().length() > 0)
					{
						if(!_currentNewsEvent.get_url().toLowerCase().contains("http://") && !_currentNewsEvent.get_url().toLowerCase().contains("https://"))
							_currentNewsEvent.set_url("http://"+_currentNewsEvent.get_url());
						
						rl_row_website.setOnClickListener(onButtonClick);
					}
					else
					{
						rl_row_website.setVisibility(View.GONE);
					}
				}
				else
				{
					rl_row_website.setVisibility(View.GONE);
				}
				
				if(_currentNewsEvent.get_details() != null)
				{
					if(_currentNewsEvent.get_details().length() > 0)
					{
						tv_news_event_description.setText(_currentNewsEvent.get_details());
					}
					else
					{
						tv_news_event_description.setVisibility(View.GONE);
					}
				}
				else
				{
					tv_news_event_description.setVisibility(View.GONE);
				}
			
				if(_currentNewsEvent.get_updated_at() != null)
				{
					tv_updated.setText(getString(R.string.updated_at) + ": " + df.format(_currentNewsEvent.get_updated_at()));
				}
				else
					tv_updated.setVisibility(View.GONE);
			
				
				String urlString = _currentNewsEvent.get_image_url();
				// A null or empty image URL hides the image view. Otherwise the loader binds the
				// URL to the view, makes the view visible with a fade-in once loading succeeds,
				// and shows a toast with the error message if it fails.
				if(urlString != null && !urlString.contentEquals(""))
				{
					ImageView photoView = (ImageView) findViewById(R.id.img_news_event_image);
					ImageLoader imageLoader = new ImageLoader();
					// relative image paths are resolved against the API host
					if(!urlString.toLowerCase().contains("http://") && !urlString.toLowerCase().contains("https://"))
						urlString = milanapp.getApiUrl() + urlString;
					imageLoader.bind(photoView, urlString, new ImageLoader.Callback() {
				        public void onImageLoaded(ImageView imageView, String url) {
				        	imageView.setVisibility(View.VISIBLE);
							imageView.startAnimation(AnimationUtils.loadAnimation(OfferActivityShowActivity.this, android.R.anim.fade_in));
				        }
				        public void onImageError(ImageView imageView, String url, Throwable error) {
				        	Toast.makeText(getApplicationContext(), "Error Loading Image: " + error.getMessage(), Toast.LENGTH_LONG).show();
				        }
				      });
				}
				else
				{
					img_news_event_image.setVisibility(View.GONE);
				}
			}
			else
			{
				// With no event there is nothing to show, so the screen closes.
				finish();
			}
		}
		catch(Exception e)
		{
			System.err.append(e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Passes the full location list, plus the headline used both as the map title and in the
	 * tracker view name.
	 */
	private void openMap()
	{
		Intent i = new Intent(OfferActivityShowActivity.this, LocationsMapActivity.class);
		i.putParcelableArrayListExtra("com.zalsanix.milan.m_basic_locs", _eventLocations);
		i.putExtra("MapTitle", _currentNewsEvent.get_headline());
		i.putExtra("trackerViewName", _currentNewsEvent.get_headline() + " Map Screen");
		startActivity(i);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.milan_lib_ui_share_menu, menu);
	    return true;
	}
	
	/**
	 * Returning false keeps the menu from showing when the URL is null or empty, so the share
	 * button's openOptionsMenu call then shows nothing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(_currentNewsEvent.get_url() == null || _currentNewsEvent.get_url().contentEquals(""))
			return false;
			
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    int itemId = item.getItemId();
	    // The Facebook, Twitter and email items each map to a share method; any other id goes to
	    // the superclass.
	    if (itemId == R.id.facebook) {
	    	shareViaFacebook();
	        return true;
	    } else if (itemId == R.id.twitter) {
	    	shareViaTwitter();
	        return true;
	    } else if (itemId == R.id.email) {
	    	shareViaEmail();
	        return true;
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void shareViaFacebook()
	{
		String currentUrl = _currentNewsEvent.get_url();
		
		Bundle bundle = new Bundle();
	
		// Only the event URL goes to the Facebook screen, under the "facebook.attachment" key.
		bundle.putString("facebook.attachment", currentUrl );
		
		Intent i = new Intent(this, FacebookShareActivity.class);
		i.putExtras(bundle);
		startActivity(i);
	}
	
	@Override
	public void shareViaTwitter()
	{
		// The tweet text is the headline, a colon and a space, then the URL; headline "Sale" and
		// URL "U" give "Sale: U".
		String currentUrl = _currentNewsEvent.get_headline() + ": " + _currentNewsEvent.get_url();
		
		Bundle bundle = new Bundle();
		bundle.putString("content.to.tweet", currentUrl);
	
		Intent i = new Intent(this, TwitterAuthActivity.class);
		i.putExtras(bundle);
		startActivity(i);
	}


	@Override
	public void shareViaEmail()
	{
		String currentUrl = _currentNewsEvent.get_url();
    	// The HTML body is built from the URL, headline, app name strings and campaign id before
    	// the blank check, so it is built even when it goes unused.
    	String emailContent = EmailAssistant.composeShareEmail(getApplicationContext() , currentUrl, _currentNewsEvent.get_headline(),
    			getResources().getString( R.string.app_name ), getResources().getString( R.string.android_app), 
    			getResources().getString(R.string.download_the_app_at), getString(R.string.configurable_campaign_id));
    	
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, _currentNewsEvent.get_headline());
		emailIntent.setType("text/html");	
		
		// A null URL, or one that is blank after trimming, sends the plain text "nothing to
		// share". Otherwise the HTML body is turned into styled text by Html.fromHtml. The subject
		// is always the headline.
		if(currentUrl == null || currentUrl.trim().equalsIgnoreCase(""))
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "nothing to share");
		}
		else
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailContent));
		}
		
		startActivity(emailIntent);
	}
	
}
