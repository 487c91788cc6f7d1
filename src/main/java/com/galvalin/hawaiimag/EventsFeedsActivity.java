/*
 * Shows a list of events fetched as XML from a fixed feed URL, with feed header fields above the
 * list and a button that maps the events' coordinates. onCreate wires the map and refresh buttons
 * and calls startLoadThreading, which, when online, runs loadFeed on a background thread while a
 * progress dialog and a banner load. loadFeed parses the feed with EventsHandler, stores it in
 * EventsFeedManager, then posts returnRes to the UI thread to fill the header and the
 * EventsItemAdapter list. Because the feed and its loaded flag live in EventsFeedManager, a later
 * load reuses the stored feed unless refresh clears the flag.
 */
package com.galvalin.hawaiimag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalin.hawaiimag.eventsfeed.EventsHandler;
import com.galvalin.hawaiimag.eventsfeed.EventsItem;
import com.galvalin.hawaiimag.eventsfeed.EventsPageRTFActivity;
import com.galvalin.hawaiimag.eventsfeed.EventsPageViewActivity;
import com.galvalin.hawaiimag.eventsfeed.EventsPageWebActivity;
import com.galvalin.hawaiimag.guides.GuidesFeedsActivity;
import com.galvalin.hawaiimag.imagedownloader.ImageDownloader;
import com.galvalin.hawaiimag.imagedownloader.ImageLoader;
import com.galvalin.hawaiimag.manager.EventsFeedManager;
import com.galvalin.hawaiimag.map.EventsCurrentLocationMapActivity;
import com.galvalin.hawaiimag.sharephoto.SharePhotoActivity;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.utils.NetworkUtil;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.banner.BannerLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Activity that displays the events feeds
 */
public class EventsFeedsActivity extends ListActivity {
    /**
     * declare activity
     */
    private Activity thisActivity;

    /**
     * category
     */
    private Category currentCategory;

    /**
     * constants
     */
    private final String spc = " "; //space separator

    /**
     * declare a new ProgressDialog and initialize it
     */
    private ProgressDialog progressDialog = null;

    /**
     * declare a new Runnable to run in background
     */
    private Runnable viewEvents;

    /**
     * urls
     */
    private static final String GET_URL
            = "http://feeds.example/api/member/sample_member/sample_member_activities?category_code=main&live_only=true";

    /**
     * Assigned by every EventsItemAdapter constructor and read in its getView, so each adapter
     * that returnRes builds replaces the loader used for thumbnails.
     */
    public ImageLoader imageLoader;

    /**
     * more constants
     */
    private final String MY_BANNER_TARGET = "hm";



    /**
     * On create method
     * @param savedInstanceState bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //start the activity
        super.onCreate(savedInstanceState);

        //set this view
        setContentView(R.layout.events_listview);

        //assign some private things
        thisActivity = this;

        //connect to the map button
        ImageButton mapButton = (ImageButton)findViewById(R.id.mapButton);
        // Sends the coordinate arrays held by EventsFeedManager as extras; a reader must use the
        // same "latitudeArray" and "longitudeArray" keys to find them.
        mapButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //load map
                Intent mapActivityIntent = new Intent(EventsFeedsActivity.this, EventsCurrentLocationMapActivity.class);

                //pass in the lat and lng of all previously created EventsItems to display them on the map
                Bundle arrayDoubleBundle = new Bundle();
                // The getter name is spelled as the manager declares it.
                arrayDoubleBundle.putDoubleArray("latitudeArray", EventsFeedManager.getInstance().getLatitideArray());
                arrayDoubleBundle.putDoubleArray("longitudeArray", EventsFeedManager.getInstance().getLongitudeArray());

                mapActivityIntent.putExtras(arrayDoubleBundle);

                //start activity
                startActivity(mapActivityIntent);
            }
        });

        //connect to the refresh button
        ImageButton refreshButton = (ImageButton)findViewById(R.id.title_refresh_button);
        // Clearing the loaded flag first is what makes loadFeed fetch again; without it loadFeed
        // would skip the network and redisplay the stored feed.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //disable loading feed stuff
                EventsFeedManager.getInstance().setHasEventsFeed(false);

                //start again
                startLoadThreading();
            }
        });

        //load feed
        startLoadThreading();
    }

    /**
     * Starts a load only when NetworkUtil reports a connection; otherwise it shows the no-network
     * text and a dialog, and no feed is fetched.
     */
    private void startLoadThreading() {
        if (NetworkUtil.isOnline(this)) {
            viewEvents = new Runnable() {
                @Override
                public void run() {
                    loadFeed();
                }
            };
            // loadFeed does network I/O, so it runs on its own thread named "LoadingEvents" and
            // hands its result back through runOnUiThread.
            Thread thread = new Thread(null, viewEvents, "LoadingEvents");
            thread.start();
            // Dismissed by returnRes once the feed is shown, by loadFeed when there is no feed, or by
            // onBackPressed.
            progressDialog = ProgressDialog.show(EventsFeedsActivity.this,
                    "Please wait", "Retrieving data", true);

            // The banner loads in the background into the bannerAds WebView, using
            // currentCategory, the banner target and the login name and password read from string
            // resources.
            BannerLoader bl = new BannerLoader();
            WebView bannerView = (WebView) findViewById(R.id.bannerAds);
            bl.loadBannerInBackground(this, bannerView, currentCategory, MY_BANNER_TARGET, getString(R.string.configurable_login_name), getString(R.string.configurable_login_password));
        }

        else {
            // Turns the no_network view on with 10 px padding on each side and a height of 100 px,
            // and fills it with the same details text the dialog shows.
            TextView noNetwork = (TextView)findViewById(R.id.no_network);
            noNetwork.setPadding(10, 10, 10, 10);
            noNetwork.setText(getString(R.string.no_network_details));
            noNetwork.setVisibility(View.VISIBLE);
            noNetwork.setHeight(100);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.no_network));
            dialog.setMessage(getString(R.string.no_network_details));
            // The button only sets noNet, which onBackPressed reads; it does not close this
            // screen.
            dialog.setNegativeButton(getString(R.string.go_back), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    noNet=true;
                }
            });
            dialog.show();
        }
    }

    /**
     * Loads the events feed
     */
    private void loadFeed()
    {
        //don't re-load if events feed is already loaded
        if(!EventsFeedManager.getInstance().isHasEventsFeed())
        {
            // A new client for each load; the finally block shuts down its connection manager
            // whether the parse succeeds or throws.
            HttpClient myClient = new DefaultHttpClient();
            try
            {
                //get feed
                HttpGet myConnection = new HttpGet(GET_URL);

                HttpResponse responseGet = myClient.execute(myConnection);
                HttpEntity resEntityGet = responseGet.getEntity();

                // With no entity nothing is parsed and the loaded flag stays false, so the check
                // after this block decides on whatever feed was stored earlier.
                if (resEntityGet != null) {
                    Log.d("ENTITY", resEntityGet.toString());

                    //load the url into the handler
                    SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
                    //EventsHandler matches on localName, which only a namespace-aware parser fills
                    mySAXParserFactory.setNamespaceAware(true);
                    // The reader comes from a namespace-aware factory, so EventsHandler receives
                    // local names in its callbacks.
                    SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
                    XMLReader myXMLReader = mySAXParser.getXMLReader();
                    //do not resolve external entities
                    try {
                        // If the parser does not recognise or support one of these features it
                        // throws a SAXException subclass, which is caught below and parsing goes
                        // on with the parser's defaults.
                        myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException e) {
                        //feature not supported by this parser
                    }
                    EventsHandler myEventsHandler = new EventsHandler();
                    myXMLReader.setContentHandler(myEventsHandler);

                    // The response stream is parsed directly; EventsHandler builds the feed during
                    // the parse callbacks and getEventFeed returns it afterwards.
                    InputSource myInputSource = new InputSource(resEntityGet.getContent());
                    myXMLReader.parse(myInputSource);

                    //save feed to EventsFeedManager
                    EventsFeedManager.getInstance().setEventsFeed(myEventsHandler.getEventFeed());
                    // Set only after a parse completes and the feed is stored, so any exception
                    // leaves it false and the next load tries the network again.
                    EventsFeedManager.getInstance().setHasEventsFeed(true);
                }
            }
            catch (MalformedURLException e) {
                // Each exception is printed and swallowed; control still reaches the display check
                // below.
                e.printStackTrace(); //catch invalid url
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                //release the connection and its content stream
                myClient.getConnectionManager().shutdown();
            }
        }

        // The choice rests on whether any feed is stored, not on whether this fetch worked: after
        // a refresh whose fetch fails, a feed stored earlier is shown again; with none stored,
        // only the dialog is closed.
        if(EventsFeedManager.getInstance().getEventsFeed() != null)
        {
            // returnRes touches views, so it must run on the UI thread.
            runOnUiThread(returnRes); //show that EventsFeed has been loaded
        }
        else
        {
            //no feed to show, close the progress dialog
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any exception from dismiss is ignored, so a dialog whose window is already
                    // gone does not end this callback with an error.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Control processes on back pressed
     */
    private Boolean noNet = false;
    /**
     * Dismisses the progress dialog unless noNet was set by the no-network dialog's button, then
     * finishes the activity.
     */
    public void onBackPressed(){
        super.onBackPressed();
        if(noNet==false && progressDialog != null)  //check if no connection alert dialog exists
            progressDialog.dismiss();
        finish();
    }

    /**
     * Displays full feed data
     */
    private volatile Runnable returnRes = new Runnable() {
        // Runs on the UI thread after loadFeed has stored a non-null feed, which the repeated
        // getEventsFeed calls below depend on.
        @Override
        public void run() {
            //populate headers to textfields
            TextView feedTitle = (TextView) findViewById(R.id.feedtitle);
            TextView feedDescribtion = (TextView) findViewById(R.id.feeddescribtion);
            TextView feedPubdate = (TextView) findViewById(R.id.feedpubdate);
            TextView feedLink = (TextView) findViewById(R.id.feedlink);

            // The feed's start date-time, not a publication date, goes into the feedpubdate view.
            feedTitle.setText(EventsFeedManager.getInstance().getEventsFeed().getTitle());
            feedDescribtion.setText(EventsFeedManager.getInstance().getEventsFeed().getDescription());
            feedPubdate.setText(EventsFeedManager.getInstance().getEventsFeed().getStartDateTime());
            feedLink.setText(EventsFeedManager.getInstance().getEventsFeed().getLink());

            //fill the list
            EventsItemAdapter adapter = new EventsItemAdapter(thisActivity, R.layout.rsslist, EventsFeedManager.getInstance().getEventsFeed().getList());
            // A new adapter replaces the previous list each time this runs; its constructor also
            // replaces imageLoader.
            setListAdapter(adapter);

            // Both exception handlers are empty, so a dismiss failure does not stop the list from
            // showing.
            try {
                progressDialog.dismiss(); //close the progress dialog
            }
            catch(IllegalArgumentException e)
            {
            } catch (Exception e)
            {
            }
        }

    };

    /**
     * position indexes the stored feed's item list, the same list handed to the adapter, so a
     * tapped row and the item read here match.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        com.galvalin.hawaiimag.eventsfeed.EventsItem eventsItem = EventsFeedManager.getInstance().getEventsFeed().getItem(position);
        // The item's rtf flag, web-display flag and link decide the detail screen; see
        // whichTemplate for the rules.
        int template = whichTemplate(eventsItem.isRTF(), eventsItem.getIsWebDisplay(), eventsItem.getLink());

        //create an Activity intent
        String hrefLink = "";
        // Stays null when whichTemplate returns 0, which the check after the switch handles.
        Intent intent = null;

        //create bundle to pass parameters
        Bundle bundle = new Bundle();

        // Example: an item with web display off and rtf on gives template 2 and opens
        // EventsPageRTFActivity with the RTF text under "keyRTF" plus its coordinates, title and
        // first address line.
        switch(template){
            case 1: //WEB DISPLAY TEMPLATE
                intent = new Intent(this, EventsPageWebActivity.class);
                //pass in web template
                bundle.putString("keyWeb", eventsItem.getWebTemplate());
                //lng & lat
                bundle.putDouble("keyLng", eventsItem.getLng());
                bundle.putDouble("keyLat", eventsItem.getLat());
                //passing title,address
                bundle.putString("keyTitle", eventsItem.getTitle());
                bundle.putString("keyAddress", eventsItem.getAddress1());
                break;
            case 2: //RTF TEMPLATE
                intent = new Intent(this, EventsPageRTFActivity.class);
                bundle.putString("keyRTF", eventsItem.getRtf());
                //lng & lat
                bundle.putDouble("keyLng", eventsItem.getLng());
                bundle.putDouble("keyLat", eventsItem.getLat());
                //passing title, address
                bundle.putString("keyTitle", eventsItem.getTitle());
                bundle.putString("keyAddress", eventsItem.getAddress1());
                break;
            // The viewing screen gets the most fields; keyCityStateZip joins city, state and zip
            // as city + ", " + state + " " + zip, e.g. Honolulu, HI and 96813 give "Honolulu, HI
            // 96813".
            case 3: //VIEWING TEMPLATE
                //creating Intent
                intent = new Intent(this, EventsPageViewActivity.class);
                //passing thumb nail
                bundle.putString("keyThumbnail", eventsItem.getThumbnail()); //pass thumbnail
                //passing title
                bundle.putString("keyTitle", eventsItem.getTitle()); //pass title
                //passing where
                bundle.putString("keyWhere", eventsItem.getWhere()); //pass where
                //passing address
                bundle.putString("keyAddress", eventsItem.getAddress1()); //pass address
                //passing city, state & zip
                bundle.putString("keyCityStateZip", eventsItem.getCity()+","+spc+eventsItem.getState()+spc+eventsItem.getZip()); //passing city,address
                //passing date
                bundle.putString("keyDate", eventsItem.getTime()); //passing date
                //passing description
                bundle.putString("keyDescription", eventsItem.getDescription()); //passing description
                //passing age
                bundle.putString("keyAge", eventsItem.getAge()); //passing age
                //passing cost
                bundle.putString("keyCost", eventsItem.getPrice()); //passing cost
                //passing phone
                bundle.putString("keyPhone", eventsItem.getPhone()); //passing phone
                //passing link or website
                if((eventsItem.getLink() != null) && (!eventsItem.getLink().contentEquals("")))
                {
                    // The link serves as both URL and text of the anchor; a null or empty link
                    // leaves hrefLink as "", so keyWebsite is then an empty string.
                    hrefLink = createLink(eventsItem.getLink(),eventsItem.getLink());
                }

                //lng & lat
                bundle.putDouble("keyLng", eventsItem.getLng());
                bundle.putDouble("keyLat", eventsItem.getLat());

                bundle.putString("keyWebsite", hrefLink); //passing website
                // Two forms of the link travel together: keyWebsite carries the anchor markup and
                // linkWebsite the raw link.
                bundle.putString("linkWebsite", eventsItem.getLink()); //passing website
        }

        //no template matched
        if (intent == null) {
            // Reached for template 0, a web-display item with an empty link; the tap then opens
            // nothing.
            return;
        }

        //put bundle to intent and start
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Determine which template to use for list item click
     * @param rtf RTF
     * @param web WEB
     * @param url LINK
     * @return type of template 0 - error, 1 - web, 2 - rtf, 3 - view
     */
    private int whichTemplate(Boolean rtf, Boolean web, String url){
        // Web display wins over rtf: web true with a non-empty url gives 1, web true with an empty
        // url gives 0 even when rtf is true, web false and rtf true gives 2, and both false give
        // 3.
        int selectedTemplate = 0;

        if(web)
        {
            if(url.length() != 0) selectedTemplate = 1; //web display template
        }
        else if(rtf)
            selectedTemplate = 2; //RTF template
        else
            selectedTemplate = 3; //viewing template

        return selectedTemplate;
    }

    /**
     * Builds an upper-case HTML anchor; for link "x" and title "y" it returns <A HREF="x">y</A>.
     */
    private String createLink(String link, String title) {
        //the ideal link format is <a href="url">link text</a>
        String href = "<A HREF=\"" + link + "\">" + title + "</A>";

        return href;
    }

    /**
     * Takes a View so it has the shape of a click handler; the view is not used.
     */
    public void onClickHome(View _sender){
        goHome(this);
    }

    /**
     * Shows the menu that onCreateOptionsMenu builds.
     */
    public void onClickMenu(View _sender)
    {
        openOptionsMenu();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity in the task forward and removes the
     * activities above it, instead of stacking another home screen.
     */
    public void goHome(Context context)
    {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The app's own menu, with the items handled below.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated menu be shown.
        getMenuInflater().inflate(R.menu.hawaii_mag_milan_menu, menu);
        return true;
    }

    /**
     * Each known menu id starts its screen and reports the item as handled; any other id goes to
     * the superclass.
     */
    public boolean onOptionsItemSelected (MenuItem item) { //menu item selected
        switch(item.getItemId()) {
            case R.id.menu_news:
                launchNewsActivity();
                break;
            case R.id.menu_guides:
                launchGuidesActivity();
                break;
            case R.id.menu_app_more:
                launchLinksPageActivity();
                break;
            case R.id.menu_sharephoto:
                launchSharePhotoActivity();
                break;
            case R.id.menu_app_shopping:
                launchDealsActivity();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each launcher below starts its screen with the application context and no flags, so every
     * tap adds a new activity to the back stack.
     */
    public void launchNewsActivity(){
        final Intent intent = new Intent(getApplicationContext(), NewsFeeds.class);
        startActivity(intent);
    }

    public void launchGuidesActivity(){
        final Intent intent = new Intent(getApplicationContext(), GuidesFeedsActivity.class);
        startActivity(intent);
    }

    public void launchLinksPageActivity(){
        final Intent intent = new Intent(getApplicationContext(), APP_LinksPage.class);
        startActivity(intent);
    }

    public void launchSharePhotoActivity(){
        final Intent intent = new Intent(getApplicationContext(), SharePhotoActivity.class);
        startActivity(intent);
    }

    public void launchDealsActivity(){
        final Intent intent = new Intent(getApplicationContext(), CategoryListActivity.class);
        startActivity(intent);
    }

    /**
     * An inner class, so it uses the activity's getSystemService, thisActivity and imageLoader; it
     * keeps its own reference to the item list for getView.
     */
    public class EventsItemAdapter extends ArrayAdapter<EventsItem> {
        private List<EventsItem> items;
        /**
         * Each adapter has its own downloader, set to CORRECT mode in the constructor.
         */
        private final ImageDownloader imageDownloader = new ImageDownloader();

        public EventsItemAdapter(Context context, int textViewResourceId, List<EventsItem> items) {
            super(context, textViewResourceId, items);
            imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
            // Writes the enclosing activity's field, so each new adapter replaces the loader
            // created before it.
            imageLoader = new ImageLoader(context);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Recycled rows are reused; new ones inflate eventslist, so the rsslist id passed to
            // super only affects ArrayAdapter's own row view, which this getView never asks for.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.eventslist, null);
            }
            com.galvalin.hawaiimag.eventsfeed.EventsItem eventsItems = items.get(position);
            if (eventsItems != null) {

                TextView txtTitle = (TextView) v.findViewById(R.id.title);
                TextView txtDescription = (TextView)v.findViewById(R.id.description);
                TextView txtDateTime = (TextView)v.findViewById(R.id.dateTime);

                ImageView imgThumb = (ImageView) v.findViewById(R.id.thumbnail);
                String conStr;

                // Each view is filled only if the layout has it. Titles longer than 65 characters
                // are cut to 65 and given "...", so a 70-character title shows as 68 characters.
                if (txtTitle != null){
                    //title
                    conStr = eventsItems.getTitle();

                    //if item's title is more than max length, make it fit it
                    if(conStr.length() > 65) conStr = conStr.substring(0,65) + "...";

                    txtTitle.setText(conStr);
                }

                // The description always gets "..." appended, whatever its length.
                if(txtDescription != null){
                    //description
                    conStr = eventsItems.getDescription().concat("...");

                    txtDescription.setText(conStr);
                }

                // Only items with a thumbnail URL request an image; the same URL and ImageView go
                // to both the downloader and imageLoader.
                if (imgThumb != null && eventsItems.getThumbnail() != null){
                    imageDownloader.download(eventsItems.getThumbnail(), imgThumb,null); //download image
                    imageLoader.DisplayImage(eventsItems.getThumbnail(), thisActivity, imgThumb);
                }

                if (txtDateTime != null) {
                    //date & time
                    String tempDateTime = eventsItems.getStartDateTime();
                    // Keeps the part before the first "T", so a value shaped like
                    // YYYY-MM-DDThh:mm:ss becomes YYYY-MM-DD, followed by a space and getTime().
                    tempDateTime = tempDateTime.substring(0,tempDateTime.indexOf("T"));
                    conStr =  tempDateTime + " " + eventsItems.getTime();
                    txtDateTime.setText(conStr);
                }
            }

            // The same row view is returned whether it was recycled or newly inflated.
            return v;
        }
    }

}
