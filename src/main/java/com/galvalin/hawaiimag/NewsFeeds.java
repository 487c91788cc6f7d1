/*
 * Downloads an RSS feed on a background thread, parses it with SAX into a feed held by the
 * NewsFeedManager singleton, and lists its items in a ListView; tapping an item opens
 * WebViewActivity with that item's fields. The feed is kept in the manager, so later loads reuse
 * it unless the refresh button clears the manager's has-feed flag first. A banner is filled in
 * after OfferBannersManager reports that its loading has finished. Tapping the banner either opens
 * a store location, taken from OfferLocationCacheManager or fetched by LoadLocationTask, or opens
 * the banner's web address, and the view is recorded in both cases. The options menu starts the
 * other screens of the app.
 */
package com.galvalin.hawaiimag;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalin.hawaiimag.guides.GuidesFeedsActivity;
import com.galvalin.hawaiimag.imagedownloader.ImageDownloader;
import com.galvalin.hawaiimag.imagedownloader.ImageLoader;
import com.galvalin.hawaiimag.manager.NewsFeedManager;
import com.galvalin.hawaiimag.newsfeed.RSSHandler;
import com.galvalin.hawaiimag.newsfeed.RSSItem;
import com.galvalin.hawaiimag.newsfeed.WebViewActivity;
import com.galvalin.hawaiimag.sharephoto.SharePhotoActivity;
import com.zalsanix.milan.api.interfaces.DialogResponseListener;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.OfferBannersManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.parsers.LocationXmlParser;
import com.zalsanix.milan.api.parsers.json.LocationsJSONParser;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.api.utils.NetworkUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.location.RestaurantLocationDetailsActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Feed Reader News Feeds
 */
public class NewsFeeds extends Dashboard {
	/**
	 * Set only by the banner listener when the manager has a list; onWebClick and setBannerImage
	 * read it.
	 */
	private Offer_Banner _currentBanner;
	private OfferBannersManager bannerManager;
	private ImageButton bannerView;	

	// Class Variables
	private ListView list;
	/**
	 * Set in onCreate so the anonymous runnables and the adapter can use this activity as their
	 * context.
	 */
	private Activity thisActivity;

	/**
	 * Replaced on every startLoadThreading call; it runs loadFeed on a new thread, away from the
	 * UI thread.
	 */
	private Runnable viewNews;
	// Use this to defer loading data and to be able to show update progress
	private volatile Runnable returnRes = new Runnable() {

		// Posted by loadFeed through runOnUiThread once the manager holds a feed. It fills the
		// header views, binds a new adapter to the feed's item list, and then closes the loading
		// dialog that startLoadThreading opened.
		public void run() {
			TextView feedTitle;
			TextView feedDescribtion;
			TextView feedPubdate;
			TextView feedLink;
			feedTitle = (TextView) findViewById(R.id.feedtitle);
			feedDescribtion = (TextView) findViewById(R.id.feeddescribtion);
			feedPubdate = (TextView) findViewById(R.id.feedpubdate);
			feedLink = (TextView) findViewById(R.id.feedlink);

			feedTitle.setText(NewsFeedManager.getInstance().getRssFeed().getTitle());
			feedDescribtion.setText(NewsFeedManager.getInstance().getRssFeed().getDescription());
			feedPubdate.setText(NewsFeedManager.getInstance().getRssFeed().getPubDate());
			feedLink.setText(NewsFeedManager.getInstance().getRssFeed().getLink());
			// A new adapter is built on every run, so a refresh replaces all rows rather than
			// merging them with the old ones.
			RSSItemAdapter adapter = new RSSItemAdapter(thisActivity, R.layout.rsslist, NewsFeedManager.getInstance()
					.getRssFeed().getList());

			list.setAdapter(adapter);
			// try to dismiss, if there is exception, its ok
			try {
				dismissLoadingDialog();
			} catch (IllegalArgumentException iae) {
				// ignore exception
			} catch (Exception e) {
				// ignore exception
			}
		}

	};

	/**
	 * The clicked position indexes straight into the manager's current feed. This lines up with
	 * the rows because the adapter was built on that same item list.
	 */
	AdapterView.OnItemClickListener oic = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
			Intent intent = new Intent(NewsFeeds.this, WebViewActivity.class);
			// Five string extras are copied from the tapped item into the Intent for
			// WebViewActivity.
			Bundle bundle = new Bundle();
			bundle.putString("keyTitle", NewsFeedManager.getInstance().getRssFeed().getItem(position)
					.getTitle());
			bundle.putString("keyDescription", NewsFeedManager.getInstance().getRssFeed().getItem(position)
					.getDescription());
			bundle.putString("keyImage", NewsFeedManager.getInstance().getRssFeed().getItem(position)
					.getThumbnail());
			bundle.putString("keyLink", NewsFeedManager.getInstance().getRssFeed().getItem(position)
					.getLink());
			bundle.putString("keyPubdate", NewsFeedManager.getInstance().getRssFeed().getItem(position)
					.getPubDate());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	/**
	 * Fills the rsslist rows from the feed items. Row views are reused, titles are shortened, and
	 * thumbnails are requested through imageLoader.
	 */
	private class RSSItemAdapter extends ArrayAdapter<RSSItem> {
		private final ImageDownloader imageDownloader = new ImageDownloader();
		private List<RSSItem> items;
		public com.galvalin.hawaiimag.imagedownloader.ImageLoader imageLoader;

		public RSSItemAdapter(Context context, int textViewResourceId, List<RSSItem> objects) {
			super(context, textViewResourceId, objects);
			imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
			NewsFeedManager.getInstance();
			imageLoader = new com.galvalin.hawaiimag.imagedownloader.ImageLoader(context);
			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row arrives as convertView. A new row is inflated only when there is none
			// to reuse.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.rsslist, parent, false);
			}
			RSSItem rssItems = items.get(position);
			if (rssItems != null) {
				TextView txtTitle = (TextView) v.findViewById(R.id.title);
				TextView txtDescription = (TextView) v.findViewById(R.id.description);
				ImageView imgThumb = (ImageView) v.findViewById(R.id.thumbnail);
				ProgressBar pbThumb = (ProgressBar) v.findViewById(R.id.pb_thumbnail);

				// Consider the situation when title is too long
				// In such situations, we just need to give few lines
				// of the title so that user does not get bored.

				// set the title of the NEws Items of the list
				// don't display more characters than 100

				String conStr;

				if (txtTitle != null) {
					conStr = rssItems.getTitle();
					// Only titles longer than 100 characters are cut. The cut falls at the first
					// space found at or after index 90. For example, a 150-character title whose
					// first such space is at index 95 keeps characters 0 to 94 and gets "..."
					// added. If there is no space after index 90, the cut falls at 100.
					if (conStr.length() > 100) {
						int cut = conStr.indexOf(" ", 90);
						if (cut < 0) {
							cut = 100;
						}
						conStr = conStr.substring(0, cut).concat("...");
					}
					// The title goes through Html.fromHtml, so markup and entities in the feed are
					// rendered rather than shown as raw text.
					txtTitle.setText(Html.fromHtml(conStr));
				}

				// set the description and display ellipsis to give
				// the pultional illusion of continious text
				if (txtDescription != null) {
					// The ellipsis is added to every subtitle, including short ones.
					conStr = rssItems.getSubTitle().concat("...");
					txtDescription.setText(conStr);
				}
				if ((imgThumb != null) && (pbThumb != null)) {
					// The old bitmap is cleared first, so a reused row does not show another
					// item's thumbnail while the new one loads.
					imgThumb.setImageBitmap(null);
					pbThumb.setVisibility(View.GONE);
					// The view's tag is set to the thumbnail URL before the load is requested for
					// that same view.
					imgThumb.setTag(rssItems.getThumbnail());
					imageLoader.DisplayImage(rssItems.getThumbnail(), thisActivity, imgThumb);
				}
			}
			return v;
		}

		@Override
		public void clear() {
			super.clear();
		}
	};

	/**
	 * Sets the layout, wires the list and the refresh button, and starts the first feed load.
	 * Banner loading starts only after all that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_listview);

		// This is used by handlers later to
		// to update the list. We need tis
		// reference because we are not inheriting
		// from ListActivity
		thisActivity = this;

		// Google analytics tracking
		setTrackerName("HM News List");

		
		// The list must be looked up before any load starts, because returnRes later binds the
		// adapter to this field.
		list = (ListView) findViewById(android.R.id.list);

		// attach the OnItemClickListener to the listview
		list.setOnItemClickListener(oic);
		
		ImageButton refreshButton = (ImageButton)findViewById(R.id.title_refresh_button);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the flag makes loadFeed download and parse the feed again instead of
				// reusing the cached one.
				NewsFeedManager.getInstance().setHasRssFeed(false);
				startLoadThreading();
			}
		});
		
		startLoadThreading();
		
	
		// Add Banner Code
		bannerView = (ImageButton)findViewById(R.id.bannerAds);
		// The listener passed here is the one whose onPostExecute chooses and shows a banner once
		// loading ends.
		bannerManager = OfferBannersManager.getInstance(milanapp, loadingOfferBannersListener);		
		
		bannerView.setOnClickListener(onWebClick);
		// Loading starts only after the click listener is attached, so the banner is already
		// tappable when it becomes visible.
		bannerManager.startLoadingOfferBanners();
	}

	// Listener for OfferBannersManager
	View.OnClickListener onWebClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A banner with a store location id leads to the store details. Without one, its URL
			// opens in WebSiteViewerActivity.
			if (_currentBanner.get_store_location_id() != null) {
				OfferLocationCacheManager offerLocationCacheManager = OfferLocationCacheManager.getInstance();
				// The id string is turned into the Integer key of the location cache. A cache hit
				// opens the store at once. A miss fetches it with category id -1.
				Integer locationIdKey = Integer.parseInt(_currentBanner.get_store_location_id());
				if (offerLocationCacheManager.getOfferLocations().containsKey(locationIdKey)) {
					// offer object exists in cache so don't make the xml parsing effort
					Loc loc = offerLocationCacheManager.getOfferLocations().get(locationIdKey);
					viewStore(loc);
				} else {
					LoadLocationTask processLocs = new LoadLocationTask();
					processLocs.execute(locationIdKey, -1);
				}
			} else {
				// start the browser with URL
				Intent intent = new Intent(getApplicationContext(), WebSiteViewerActivity.class);
				// Put extra parameters
				intent.putExtra(WebSiteViewerActivity.URL, _currentBanner.get_url());
				startActivity(intent);
			}
			
			// Track the view
			ArrayList<String> offerIds = new ArrayList<String>();
			offerIds.add(_currentBanner.get_id());
			TrackUtil.GetInstance().recordOffersViewed(offerIds, "-1", milanapp);
		}
	};
	
	// Asynchronous Processing to load locations given offer id and category id
	protected class LoadLocationTask extends AsyncTask<Integer, String, Loc> {
		protected String strMsg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showLoadingDialog("", getString(R.string.progress_text_retrieving_data), new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task as well.
					cancel(true);
				}
			});
		}

		@Override
		protected Loc doInBackground(Integer... params) {
			int locationId = params[0];
			int categoryId = params[1];
			Loc loc = null;
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
				// useJSON picks both the URL form and the parser. From the JSON parser only the
				// first location is taken. The XML parser returns one location directly.
				String url = UrlUtil.composeLocationUrl(milanapp, locationId, categoryId, milanapp.useJSON());
				// now get the locations data
				if (milanapp.useJSON()) {
					LocationsJSONParser jsonParser = new LocationsJSONParser(url, milanapp);
					ArrayList<Loc> locs = jsonParser.parse();
					if (locs.size() > 0) {
						loc = locs.get(0);
					}
				} else {
					LocationXmlParser locationXmlParser = new LocationXmlParser(url, milanapp);
					loc = locationXmlParser.parse(-1);
				}
				// Successfully retrieve the location data
				if (loc != null) {
					if (loc.getOffers().size() > 0) {
						// set the default values for timed and time_left if null
						for (Offer offer : loc.getOffers()) {
							// Offers that arrive without a timed value get "false" and a time left
							// of "0" before they are cached.
							if (offer.getTimed() == null) {
								offer.setTimed("false");
								offer.setTime_left("0");
							}
						}
					}
					// add the location to the cache
					OfferLocationCacheManager.getInstance().addLocation(locationId, loc);
				}
			} catch (Exception ex) {
				// Any failure is only logged and kept in strMsg. The task then returns the value
				// loc had, which may be null.
				Log.e("BACKGROUND_PROC", String.valueOf(ex.getMessage()));
				ex.printStackTrace();
				strMsg = new StringBuilder(getString(R.string.error)).append(": ").append(ex.getMessage()).toString();
			}
			return loc;
		}

		@Override
		protected void onPostExecute(Loc result) {
			super.onPostExecute(result);
			dismissLoadingDialog();
			
			// A non-empty strMsg means doInBackground failed, so the error is shown as a toast.
			if (strMsg.length() > 0) {
				Toast.makeText(NewsFeeds.this, strMsg, Toast.LENGTH_LONG).show();
			}
			// Click on the offer
			if (result != null) {
				
				// get the offer from cache
				OfferLocationCacheManager offerLocationCacheManager = OfferLocationCacheManager.getInstance();
				// The lookup uses the id of the returned location rather than the requested id.
				// viewStore runs only when that id is present in the cache.
				if (offerLocationCacheManager.getOfferLocations().containsKey(result.getId())) {
					// offer object exists in cache so don't make the xml parsing effort
					Loc loc = offerLocationCacheManager.getOfferLocations().get(result.getId());
					// launch the the location details activity
					viewStore(loc);
				}				
			}
		}
	}

	/**
	 * When online, starts loadFeed on a new thread and shows a cancellable loading dialog.
	 * Cancelling it interrupts the thread and closes the screen. When offline, shows a no-network
	 * message and an alert whose positive response closes the screen.
	 */
	private void startLoadThreading() {
		if (NetworkUtil.isOnline(this)) {
			viewNews = new Runnable() {
				public void run() {
					loadFeed();
				}
			};

			Thread thread = new Thread(null, viewNews, "LoadingEvents");
			thread.start();
			// The dialog is opened after the thread starts. Both result paths in loadFeed close it
			// again on the UI thread.
			showLoadingDialog("", getString(R.string.progress_text_please_wait), new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					thread.interrupt();
					finish();
				}
			});
		} else {
			// The hidden no_network view is given padding, text and a fixed height before it is
			// shown.
			TextView tv = (TextView) findViewById(R.id.no_network);
			tv.setPadding(10, 10, 10, 10);
			tv.setText(getString(R.string.no_network_details));
			tv.setVisibility(View.VISIBLE);
			tv.setHeight(100);
			showAlert(getString(R.string.no_network), getString(R.string.no_network_details), new DialogResponseListener() {
				@Override
				public void onDialogPositiveResponse(int responseCode) {
					finish();
				}
			});
		}
	}

	/**
	 * Load the News list from the RSS feed
	 */
	private void loadFeed() {
		URL rssUrl;
		// The download runs only while the manager reports no feed. Otherwise the cached feed goes
		// straight to the display step below.
		if (!NewsFeedManager.getInstance().isHasRssFeed()) {

			try {
				rssUrl = new URL("http://www.news-feed.example/rss.xml");

				SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
				SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
				XMLReader myXMLReader = mySAXParser.getXMLReader();
				// do not resolve external entities of the downloaded feed
				try {
					myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// parser does not support these features
				}
				RSSHandler myRSSHandler = new RSSHandler();
				myXMLReader.setContentHandler(myRSSHandler);
				// The stream is closed in the finally block even when parsing throws.
				InputStream rssStream = rssUrl.openStream();
				try {
					InputSource myInputSource = new InputSource(rssStream);
					myXMLReader.parse(myInputSource);
				} finally {
					rssStream.close();
				}
				// The feed is stored and the flag set only after a full parse succeeds. After any
				// caught failure the flag stays false, so the next load tries the download again.
				NewsFeedManager.getInstance().setRssFeed(myRSSHandler.getFeed());
				NewsFeedManager.getInstance().setHasRssFeed(true);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The list is refreshed whenever the manager holds a feed. After a failed download, a feed
		// kept from an earlier load is shown again, and the loading exceptions are only printed.
		// With no feed at all, the loading dialog is closed and an error toast is shown.
		if (NewsFeedManager.getInstance().getRssFeed() != null) {
			runOnUiThread(returnRes);
		} else {
			// With no feed to show, this still runs on the UI thread, because the dialog and the
			// toast belong to the activity's views.
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						dismissLoadingDialog();
					} catch (Exception e) {
						// ignore exception
					}
					Toast.makeText(NewsFeeds.this, getString(R.string.error), Toast.LENGTH_LONG).show();
				}
			});
		}

	}

	@Override
	public void onClickHome(View view) {
		goHome(NewsFeeds.this);
	}

	@Override
	public void onClickMenu(View view) {
		openOptionsMenu();
	}

	/**
	 * 
	 *앱을 띄우면 맨 처음에 뜨는 홈페이지로 가게 됩니다.
	 * 
	 * @param context
	 */
	@Override
	public void goHome(Context context) {
		// With FLAG_ACTIVITY_CLEAR_TOP, if HomeActivity is already in the task, every activity
		// above it is finished and it is brought to the front.
		final Intent intent = new Intent(context, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The inherited menu is prepared first. Then the News entry is removed, because this
		// screen is the news list.
		boolean value = super.onPrepareOptionsMenu(menu);
		// a cleaner solution is to remove menu items instead of clearing using menu.clear
		// this directly removes the given menu item
		MenuItem menuItem = menu.findItem(R.id.menu_news);
		if (menuItem != null) {
			// remove the menu item no that the activity stops inheriting it's parent menu items
			menu.removeItem(R.id.menu_news);
		}
		return value;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean blnReturn = true;
		// Every item handled here returns true. Item ids not listed here are passed to the
		// superclass, and its result is returned.
		switch (item.getItemId()) {
		case R.id.menu_app_shopping:
			launchDealsActivity();
			break;
		case R.id.menu_app_coupon_book:
			Intent i = new Intent(getApplicationContext(), FavoriteOffersListActivity.class);
			startActivity(i);
			break;

		case R.id.menu_app_more:
			launchLinksPageActivity();
			break;

		case R.id.menu_guides:
			launchGuidesActivity();
			break;

		case R.id.menu_events:
			launchEventsActivity();
			break;
			
		case R.id.menu_sharephoto:
			launchSharePhotoActivity();
			break;
		default:
			blnReturn = super.onOptionsItemSelected(item);
			break;
		}
		return blnReturn;
	}

	@Override
	public void launchNewsActivity() {
		// Start NewsActivity
		Intent intent = new Intent(getApplicationContext(), NewsFeeds.class);
		startActivity(intent);
	}

	@Override
	public void launchEventsActivity() {
		Intent intent = new Intent(getApplicationContext(), EventsFeedsActivity.class);
		startActivity(intent);
	}

	@Override
	public void launchGuidesActivity() {
		Intent intent = new Intent(getApplicationContext(), GuidesFeedsActivity.class);
		startActivity(intent);
	}

	@Override
	public void launchLinksPageActivity() {
		Intent intent = new Intent(getApplicationContext(), APP_LinksPage.class);
		startActivity(intent);
	}

	@Override
	public void launchSharePhotoActivity() {
		Intent intent = new Intent(getApplicationContext(), SharePhotoActivity.class);
		startActivity(intent);
	}

	@Override
	public void launchDealsActivity() {
		Intent intent = new Intent(getApplicationContext(), CategoryListActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		// A separate ImageLoader is created on milanapp only so that clearCache can run before the
		// pause completes.
		ImageLoader imageLoader = new ImageLoader(milanapp);
		imageLoader.clearCache();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Of the three callbacks, only onPostExecute acts. Errors while choosing or showing a banner
	 * are swallowed, so a banner problem leaves the news list working.
	 */
	LoadingDataInterfaces.LoadingDataListener loadingOfferBannersListener = new LoadingDataInterfaces.LoadingDataListener() {
		@Override
		public void onProgressUpdate(String message) {
		}
		@Override
		public void onPreExecute() {
		}	
		@Override
		public void onPostExecute() {
			try
			{
				// Pull the next banner to display
				if (bannerManager.getHasList()) {
					bannerView.setVisibility(View.VISIBLE);
					_currentBanner = bannerManager.getNextBanner();
					setBannerImage(_currentBanner.get_image_url());
				} else {
					bannerView.setVisibility(View.GONE);	
				}
			}
			catch(Exception ex) {
				// ignore errors while showing the banner
			}
		}
	};
	
	
	/**
	 * Display the downloaded image and save it into the internal cache for later use
	 * 
	 * @param imageUrl
	 */ 
	private void setBannerImage(String imageUrl) {
		// A cached drawable for the URL is shown at once with a fade-in. Otherwise the image is
		// downloaded into bannerView and cached when it arrives. An empty URL starts no download.
		if (bannerManager.containsCachedImageWithUrl(imageUrl)) {
			bannerView.setImageDrawable(bannerManager.getCachedImageForUrl(imageUrl));
			bannerView.setVisibility(View.VISIBLE);
			bannerView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));		
		} else {
			com.google.android.imageloader.ImageLoader imgLoader = new com.google.android.imageloader.ImageLoader();
			// Capturing the banner here means the cache entry is tied to the banner that asked for
			// the image, even if _currentBanner changes before the callback runs.
			final Offer_Banner loadingBanner = _currentBanner;
			if (imageUrl.length() > 0) {
				imgLoader.bind(bannerView, imageUrl, new com.google.android.imageloader.ImageLoader.Callback()
				{
					@Override
					public void onImageLoaded(ImageView imageView, String url)
					{	
						//  Put the item in the cache
						bannerManager.setCachedImage(imageView.getDrawable(), loadingBanner);
						bannerView.setVisibility(View.VISIBLE);
						bannerView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in));		
					}
					@Override
					public void onImageError(ImageView imageView, String url,
							Throwable error)
					{
						// If the image fails to load, the banner area is hidden and the error
						// message is written to standard error.
						bannerView.setVisibility(View.GONE);
						System.err.append(error.getMessage());
					}
				});
			}
		}
	}
	
	/**
	 * 
	 * @param clickedLoc
	 */
	protected void viewStore(Loc clickedLoc) {
		// Opens RestaurantLocationDetailsActivity with the location as an extra and its name as
		// the tracker view name, then records the click. Any exception is only logged, so a failed
		// launch leaves this screen as it is.
		try {
			Log.d("Product Details viewStore",String.format("Location Category ID=%s", String.valueOf(clickedLoc.getCategoryId())));
			// display store details
			final Intent intent = new Intent(milanapp, RestaurantLocationDetailsActivity.class);
			intent.putExtra("com.zalsanix.milan.api.pojos.Loc", clickedLoc);
			// Set the google analytics to track this activity
			intent.putExtra("trackerViewName", clickedLoc.getName());
			startActivity(intent);
			TrackUtil.GetInstance().trackLocationClick(clickedLoc, String.valueOf(clickedLoc.getCategoryId()), milanapp);
		} catch (Exception e) {
			Log.e("ListAndBannerActivity viewStore()", String.valueOf(e.getMessage()));
		}
	}
	
}
