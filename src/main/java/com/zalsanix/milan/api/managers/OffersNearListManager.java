/*
 * Keeps one shared, paged list of nearby offers and drives its loading. getInstance builds the
 * single instance on its first call, and later calls ignore their argument. Each
 * startLoadingOffersNear call moves the page counter on by one and starts a fresh
 * MilanOffersNearLoader for that page, cancelling one that is still running. setOfferList replaces
 * the list and addOfferList appends to it, and both record the page and page total that getHasMore
 * compares. destroyList resets the data for reuse, while destroyInstance drops the singleton so
 * the next getInstance starts fresh.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanOffersNearLoader;

import java.util.ArrayList;

/**
 *
 * @description Singleton Class to Hold onto Loaded Offers Near You List.
 * 
 */
public class OffersNearListManager {
	
	/**
	 * Offers from every page loaded so far. getOfferList hands this list out by reference, so
	 * callers see later appends and clears.
	 */
	private ArrayList<Offer> offerList;
	/**
	 * Only the most recent batch. It is null until the first set or add, and again after
	 * destroyList.
	 */
	private ArrayList<Offer> lastPageLoaded;
	/**
	 * Last page requested or recorded, where 0 means none yet; pages holds the total as last
	 * recorded.
	 */
	int page;
	int pages;
	MilanApp _app;
	MilanOffersNearLoader offersNearLoader;
	/**
	 * Kept so setLoadingListener can rebind a loader that is already running, and so a null
	 * listener passed to startLoadingOffersNear keeps the previous one.
	 */
	LoadingDataInterfaces.LoadingDataListener _listener;
	
	
	private OffersNearListManager(MilanApp app) {
		this.offerList = new ArrayList<Offer>();
		this.page = 0;
		this.pages = 0;
		this._app = app;
	}
	
	
	private static OffersNearListManager instance = null;
	public static OffersNearListManager getInstance(MilanApp app) {
		if(OffersNearListManager.instance == null) {
			OffersNearListManager.instance = new OffersNearListManager(app);
		}
		
		return OffersNearListManager.instance;
	}
	
	
	public ArrayList<Offer> getOfferList() {
		return this.offerList;
	}
	
	
	public ArrayList<Offer> getLastPageLoaded() {
		return this.lastPageLoaded;
	}
	
	
	/**
	 * The list passed in is stored by reference as both offerList and lastPageLoaded, so a later
	 * addOfferList grows this same list object.
	 */
	public void setOfferList(ArrayList<Offer> offers, Integer page, Integer pages) {
		this.offerList = offers;
		this.lastPageLoaded = offers;
		this.page = page;
		this.pages = pages;
	}
	
	
	/**
	 * page and pages are overwritten with the values given, not added to.
	 */
	public void addOfferList(ArrayList<Offer> offers, Integer page, Integer pages) {
		this.offerList.addAll(offers);
		this.lastPageLoaded = offers;
		this.page = page;
		this.pages = pages;
	}
	
	
	public boolean removeOfferFromList(Offer offer) {
		
		return this.offerList.remove(offer);
		
	}
	
	
	/**
	 * Clears in place, so lists handed out earlier also empty. With page back at 0, the next start
	 * requests page 1.
	 */
	public void destroyList() {
		this.offerList.clear();
		this.lastPageLoaded = null;
		this.page = 0;
		this.pages = 0;
	}
	
	
	public boolean getHasList() {
		if(this.offerList != null && !this.offerList.isEmpty()) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	/**
	 * For example, page 2 of 5 gives true, page 5 of 5 gives false, and after a reset 0 of 0 gives
	 * false.
	 */
	public boolean getHasMore() {
		if(page < pages) {
			return true;
		}
		
		return false;
	}
	
	
	public int getPageNum() {
		return this.page;
	}
	
	
	public int getPages() {
		return this.pages;
	}
	
	/**
	 * Lets a new receiver take the callbacks of a load already in progress.
	 */
	public void setLoadingListener(LoadingDataInterfaces.LoadingDataListener listener) {
		this._listener = listener;
		
		if(this.offersNearLoader != null) {
			this.offersNearLoader.setListener(this._listener);
		}
		
	}
	
	
	/**
	 * The page is increased before the request: after destroyList it goes from 0 and asks for page
	 * 1, and after page 1 is recorded it asks for page 2. A new loader is built each time because
	 * an AsyncTask can only execute once.
	 */
	public void startLoadingOffersNear(LoadingDataInterfaces.LoadingDataListener listener, int page_size) {
		if(listener != null) {
			this._listener = listener;
		}
		
		if(this.offersNearLoader != null && this.offersNearLoader.getStatus() == AsyncTask.Status.RUNNING) {
			this.offersNearLoader.cancel(true);
		}
		
		this.page++;
		
		this.offersNearLoader = new MilanOffersNearLoader(this._app, this._listener);
		this.offersNearLoader.execute(Integer.valueOf(this.page), Integer.valueOf(page_size));
		
	}
	
	
	/**
	 * Same paging as the other overload and the same page counter, with q and c passed through to
	 * the loader.
	 */
	public void startLoadingOffersNear(LoadingDataInterfaces.LoadingDataListener listener, int page_size, String q, String c) {
		if(listener != null) {
			this._listener = listener;
		}
		
		if(this.offersNearLoader != null && this.offersNearLoader.getStatus() == AsyncTask.Status.RUNNING) {
			this.offersNearLoader.cancel(true);
		}
		
		this.page++;
		
		this.offersNearLoader = new MilanOffersNearLoader(this._app, this._listener, q, c);
		this.offersNearLoader.execute(Integer.valueOf(this.page), Integer.valueOf(page_size));
		
	}
	
	
	/**
	 * Only RUNNING counts, so a loader that is pending or finished reports false.
	 */
	public boolean isLoadingOffersNear() {
		if(this.offersNearLoader != null && this.offersNearLoader.getStatus() == AsyncTask.Status.RUNNING) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public void cancelLoadingOffersNear() {
		if(this.offersNearLoader != null) {
			this.offersNearLoader.cancelLoading();
		}
	}
	
	
	/**
	 * Must be called only after getInstance has created an instance. The next getInstance then
	 * builds a new one with an empty list.
	 */
	public static void destroyInstance() {
		OffersNearListManager.instance.offerList = null;
		OffersNearListManager.instance.lastPageLoaded = null;
		OffersNearListManager.instance.page = 0;
		OffersNearListManager.instance.pages = 0;
		OffersNearListManager.instance = null;
	}
	

}
