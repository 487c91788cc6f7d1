/*
 * Loads offer banners in an AsyncTask, keeps them for random display and caches their images by
 * URL. startLoadingOfferBanners creates a MilanOfferBannersLoader, which clears the image cache,
 * picks an area or general banner URL, parses the XML on the background thread straight into
 * offerBannersList, and on finish updates hasList and calls the listener's onPostExecute, also
 * when the load is cancelled. getNextBanner then draws from that list while avoiding the banner
 * shown just before.
 */
package com.zalsanix.milan.api.managers;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.parsers.OfferBannersXmlParser;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.Offer_Banner;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class OfferBannersManager {
	private static OfferBannersManager instance = null;
	private ArrayList<Offer_Banner> offerBannersList = null;
	private boolean hasList = false;
	private Offer_Banner _lastDisplayedBanner;
	/**
	 * Maps a banner's image URL to its loaded Drawable; emptied at the start of every banner load.
	 */
	private Hashtable<String, Drawable> _cachedImages;
	
	MilanApp _app;
	LoadingDataInterfaces.LoadingDataListener _listener;

	MilanOfferBannersLoader offerBannersLoader;
	
	private OfferBannersManager(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener){
		if(_app != null) _app = app;
		if(_listener != null) _listener = listener;
		_cachedImages = new Hashtable<String, Drawable>();
	}
	
	/**
	 * Each call with a non-null app or listener overwrites the stored one, even on an existing
	 * instance.
	 */
	public static OfferBannersManager getInstance(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener){
		if(instance == null){
			instance = new OfferBannersManager(app, listener);
		}
		if(listener != null) instance._listener = listener;
		if(app != null) instance._app = app;
		return instance;
	}
	
	/**
	 * Only ever sets hasList to true; an empty list leaves the flag as it was.
	 */
	protected void setOfferBannersList(ArrayList<Offer_Banner> offerBannersList){
		this.offerBannersList=offerBannersList;
		
		if(this.offerBannersList.size()>0){
			hasList=true;
		}
	}
	
	public void setLoadingOfferBannersListener(LoadingDataInterfaces.LoadingDataListener listener){
		_listener = listener;
	}
	
	public Offer_Banner getNextBanner(){
		_lastDisplayedBanner = getRandomBanner();
		return _lastDisplayedBanner;
	}
	
	public boolean containsCachedImageWithUrl(String url){
		return _cachedImages.containsKey(url);
	}
	
	public Drawable getCachedImageForUrl(String url){
		return _cachedImages.get(url);
	}
	
	public void setCachedImage(Drawable d, Offer_Banner banner){
		_cachedImages.put(banner.get_image_url(), d);
	}
	
	/**
	 * Needs a non-empty list. Draws an index uniformly from 0 to size-1 and, when more than one
	 * banner exists, draws again while it lands on the same object as the last one shown, e.g.
	 * with 3 banners and index 1 shown last only 0 or 2 comes back; a single banner is returned
	 * every time.
	 */
	private Offer_Banner getRandomBanner(){
		int l = 0;
		int index = (int) (Math.random() * ( offerBannersList.size() - l ) + l);
		if(_lastDisplayedBanner != null){
			while(offerBannersList.get(index) == _lastDisplayedBanner && offerBannersList.size()>1){
				// we need to make sure we don't repeat the last served banner
				index = (int) (Math.random() * ( offerBannersList.size() - l ) + l);
			}
		}
		return offerBannersList.get(index);
	}
	
	public ArrayList<Offer_Banner> getOfferBannersList(){
		return offerBannersList;
	}
	
	public void destroyList(){
		offerBannersList = null;
		hasList = false;
	}
	
	public boolean getHasList(){
		return hasList;
	}
	
	public void startLoadingOfferBanners(){
		// A running loader is cancelled before the new one starts; its onCancelled still calls the
		// listener's onPostExecute.
		if(offerBannersLoader != null && offerBannersLoader.getStatus() == AsyncTask.Status.RUNNING){
			offerBannersLoader.cancel(true);
		}
		offerBannersLoader = new MilanOfferBannersLoader(_app, _listener);
		offerBannersLoader.execute();
	}
	
	public boolean isLoadingOfferBanners(){
		return offerBannersLoader != null && offerBannersLoader.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	public static void destroyInstance(){
		if(instance != null){
			if(instance.offerBannersLoader !=null){
				if(instance.offerBannersLoader.getStatus() == AsyncTask.Status.RUNNING){
					instance.offerBannersLoader.cancel(true);
				}
				instance.offerBannersLoader = null;
			}
			instance.offerBannersList = null;
			instance.hasList = false;
			instance._lastDisplayedBanner = null;
			// Emptied, not dropped: a banner image still loading may be cached into it afterwards.
			instance._cachedImages.clear();
		}
		instance = null;
	}

	private class MilanOfferBannersLoader extends
			AsyncTask<Object, String, Void> {
		MilanApp _app;

		public MilanOfferBannersLoader(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener) {
			_app = app;
			// The loader has no listener field of its own, so this sets the manager's _listener,
			// which every callback below reads.
			_listener = listener;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			
			if( _cachedImages != null) _cachedImages.clear();

			if (_listener != null)
				_listener.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {
			

			try {
				
				OfferBannersXmlParser offerBannersXmlParser = null;

				boolean hasArea = false;

				String area = LocationSettingsPersistor.restoreArea(_app);

				if (area != null && area.length() > 0) {
					hasArea = true;
				}

				String url = null;

				// The area URL is used only when an area is saved and the saved address is empty;
				// a saved address, or no area, gives the general URL.
				if (hasArea && LocationSettingsPersistor.restoreAddress(_app).length()==0){
					url = UrlUtil.composeOfferBannersUrl(_app, area);
				}else{
					url = UrlUtil.composeOfferBannersUrl(_app);
				}

				offerBannersXmlParser = new OfferBannersXmlParser(url, _app);
				// Written on the background thread; hasList is brought up to date afterwards in
				// onPostExecute.
				offerBannersList = offerBannersXmlParser.parse();

			} catch (Exception e) {
				if (_listener != null)
					publishProgress("Error Loading Offer Banners: " + e.getMessage());
				
				// cancel thread; onCancelled then tells the listener the load ended
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			if (_listener != null)
				_listener.onProgressUpdate(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// If the list was cleared before the load finished, hasList stays as it was.
			if(offerBannersList != null){
				if (offerBannersList.size()>0){
					hasList=true;
				}else{
					hasList=false;
				}
			}

			if (_listener != null)
				_listener.onPostExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (_listener != null)
				_listener.onPostExecute();
		}
	}
}
