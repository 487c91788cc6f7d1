/*
 * Keeps several independent paged offer lists at once, each keyed by a search string or category,
 * in parallel Hashtables. These hold the accumulated offers, the last page, the current page, the
 * page total, the latest ProductSearchLoader and the listener. startLoading works out the next
 * page for a key, starts a loader for it and records the loader. setProductList stores a page of
 * results, replacing or appending. Listeners are kept apart from loaders so a receiver can detach
 * with removeLoadingListener and later reattach to a load in progress with setLoadingListener. One
 * instance is shared, and destroyInstance clears everything and cancels running loaders.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.ProductSearchLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ProductSearchListManager {
	
	/**
	 * Keyed by the same string as the other tables; product_lists holds the accumulated offers and
	 * last_pages_loaded the most recent batch.
	 */
	private Hashtable<String, ArrayList<Offer>> product_lists,
												last_pages_loaded;
	/**
	 * list_page is the last page recorded by setProductList, and list_pages is that key's page
	 * total.
	 */
	private Hashtable<String, Integer> list_page,
										list_pages;
	/**
	 * The latest loader started for each key, kept after it finishes so its status can still be
	 * checked.
	 */
	private Hashtable<String, ProductSearchLoader> list_loaders;
	
	// Detached References to any Loading Data Callbacks for a given Search List.
	// Used in Case we need to Cancel and Recover the List Loading Callback Reference.
	private Hashtable<String, LoadingDataInterfaces.LoadingDataListener> listeners;
	private MilanApp _app;
	
	
	private ProductSearchListManager(MilanApp app) {
		this._app = app;
		
		this.product_lists = new Hashtable<String, ArrayList<Offer>>();
		this.last_pages_loaded = new Hashtable<String, ArrayList<Offer>>();
		this.list_page = new Hashtable<String, Integer>();
		this.list_pages = new Hashtable<String, Integer>();
		this.list_loaders = new Hashtable<String, ProductSearchLoader>();
		this.listeners = new Hashtable<String, LoadingDataInterfaces.LoadingDataListener>();
	}
	
	
	private static ProductSearchListManager instance = null;
	public static ProductSearchListManager getInstance(MilanApp app) {
		
		if(ProductSearchListManager.instance == null) {
			ProductSearchListManager.instance = new ProductSearchListManager(app);
			
			
		}
		
		return ProductSearchListManager.instance;
		
	}
	
	
	public ArrayList<Offer> getProductList(String query_or_cat) {
		return this.product_lists.get(query_or_cat);
	}
	
	
	public ArrayList<Offer> getLastPageLoaded(String query_or_cat) {
		return this.last_pages_loaded.get(query_or_cat);
	}
	
	
	/**
	 * For example, a key seen before gets page 2 appended, while page 1, or any page for an
	 * unknown key, replaces the list. On a replace the same list object becomes both the key's
	 * list and its last page.
	 */
	public void setProductList(ArrayList<Offer> product_list, String query_or_cat, Integer page, Integer pages) {
		if(this.product_lists.containsKey(query_or_cat) && page > 1) {
			this.product_lists.get(query_or_cat).addAll(product_list);
		} else {
			this.product_lists.put(query_or_cat, product_list);
		}
		this.last_pages_loaded.put(query_or_cat, product_list);
		this.list_page.put(query_or_cat, page);
		this.list_pages.put(query_or_cat, pages);
	}
	
	
	/**
	 * Walks every list and removes one occurrence from each list that contains the offer. It
	 * returns true when the offer was found in at least one list; Hashtable iteration order
	 * decides which list is visited first.
	 */
	public boolean removeFromList(Offer offer) {
		
		Boolean removed = false;
		for(Iterator<Map.Entry<String, ArrayList<Offer>>> i = this.product_lists.entrySet().iterator(); i.hasNext();) {
			
			Map.Entry<String, ArrayList<Offer>> me = i.next();
			if(me.getValue().contains(offer)) {
				removed = me.getValue().remove(offer);
				if(!removed) {
					Log.d("Product List Manager", String.format("Unable to remove Product: %s From List: %s", String.valueOf(offer.getId()), me.getKey()));
					return removed.booleanValue();
				} else {
					Log.d("Product List Manager", String.format("Removed Product: %s From List: %s", String.valueOf(offer.getId()), me.getKey()));
				}
			}
		}
		
		if(!removed) {
			Log.d("Product List Manager", String.format("Was Unable to find Product: %s", String.valueOf(offer.getId())));
		}
		
		return removed.booleanValue();
		
	}
	
	
	/**
	 * Touches only the named list, and returns false when the key is unknown.
	 */
	public boolean removeFromList(Offer offer, String query_or_cat) {
		if(this.product_lists.containsKey(query_or_cat)) {
			return this.product_lists.get(query_or_cat).remove(offer);
		}
		
		return false;
	}
	
	
	/**
	 * Clears both lists in place, so references handed out earlier also empty. The key stays in
	 * product_lists as an empty list, so getHasList still returns true for it. Page data, listener
	 * and loader are removed, and a running loader is cancelled. The key must already be in
	 * product_lists and last_pages_loaded.
	 */
	public void destroyList(String query_or_cat) {
		this.product_lists.get(query_or_cat).clear();
		this.last_pages_loaded.get(query_or_cat).clear();
		this.list_page.remove(query_or_cat);
		this.list_pages.remove(query_or_cat);
		
		if(this.listeners.containsKey(query_or_cat)) {
			this.listeners.remove(query_or_cat);
		}
		
		ProductSearchLoader loader = this.list_loaders.get(query_or_cat);
		if(loader != null && loader.getStatus() == AsyncTask.Status.RUNNING) {
			loader.cancel(true);
		}
		this.list_loaders.remove(query_or_cat);
	}
	
	
	/**
	 * Running loaders are cancelled before their table is cleared; listeners are dropped without
	 * being notified.
	 */
	public void destroyAllList() {
		this.product_lists.clear();
		this.last_pages_loaded.clear();
		this.list_page.clear();
		this.list_pages.clear();
		
		this.listeners.clear();
		
		Map.Entry<String, ProductSearchLoader> entry;
		for(Iterator<Map.Entry<String, ProductSearchLoader>> i = this.list_loaders.entrySet().iterator(); i.hasNext();) {
			entry = i.next();
			
			if(entry != null && entry.getValue().getStatus() == AsyncTask.Status.RUNNING) {
				entry.getValue().cancel(true);
			}
		}
		
		this.list_loaders.clear();
	}
	
	
	/**
	 * Tests whether the key exists, not whether its list has entries.
	 */
	public boolean getHasList(String query_or_cat) {
		return this.product_lists.containsKey(query_or_cat);
	}
	
	
	/**
	 * For example, page 3 of 4 gives true. The key must have been recorded by setProductList.
	 */
	public boolean getHasMore(String query_or_cat) {
		if(this.list_page.get(query_or_cat) < this.list_pages.get(query_or_cat)) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Returns 0 for a key with no recorded page, and getPageTotal below does the same.
	 */
	public int getPageNum(String query_or_cat) {
		return (this.list_page.containsKey(query_or_cat) ? this.list_page.get(query_or_cat) : 0);
	}
	
	
	public int getPageTotal(String query_or_cat) {
		return (this.list_pages.containsKey(query_or_cat) ? this.list_pages.get(query_or_cat) : 0);
	}
	
	
	/**
	 * A null listener keeps the stored one, but the stored listener is still pushed to that key's
	 * loader if one exists.
	 */
	public void setLoadingListener(LoadingDataInterfaces.LoadingDataListener listener, String query_or_cat) {
		if(listener != null) {
			this.listeners.put(query_or_cat, listener);
		}
		
		if(this.list_loaders.containsKey(query_or_cat)) {
			this.list_loaders.get(query_or_cat).setListener(this.listeners.get(query_or_cat));
		}
		
	}
	
	
	public void removeLoadingListener(String query_or_cat) {
		this.listeners.remove(query_or_cat);
	}
	
	/**
	 * Everything is keyed by cat, while q only goes to the loader. Paging resumes only when both a
	 * page and a list are recorded: after page 2 is stored it asks for page 3, and after
	 * destroyList removes the page it asks for page 1. The loader gets whatever listener is stored
	 * for cat, even one set earlier.
	 */
	public void startLoading(LoadingDataInterfaces.LoadingDataListener listener, int page_size, String q, String cat) {
		if(listener != null) {
			this.listeners.put(cat, listener);
		}
		
		if(this.list_loaders.containsKey(cat) && this.list_loaders.get(cat).getStatus() == AsyncTask.Status.RUNNING) {
			this.list_loaders.get(cat).cancel(true);
		}
		
		Integer page = 0;
		if(this.list_page.containsKey(cat) && this.product_lists.containsKey(cat)) {
			page = this.list_page.get(cat);
		}
		
		page++;
		
		ProductSearchLoader loader = new ProductSearchLoader(this._app, this.listeners.get(cat), q, cat);
		loader.execute(page, Integer.valueOf(page_size));
		
		this.list_loaders.put(cat, loader);
	}
	
	
	/**
	 * True only while that key's latest loader is RUNNING.
	 */
	public boolean isLoading(String query_or_cat) {
		
		if(this.list_loaders.containsKey(query_or_cat)) {
			return this.list_loaders.get(query_or_cat).getStatus() == AsyncTask.Status.RUNNING;
		}
		
		return false;
		
	}
	
	
	/**
	 * Uses the loader's own cancelLoading; the loader stays in the table.
	 */
	public void cancelLoading(String query_or_cat) {
		
		if(this.list_loaders.containsKey(query_or_cat)) {
			this.list_loaders.get(query_or_cat).cancelLoading();
		}
	}
	
	
	/**
	 * Does nothing when no instance exists. Otherwise it cancels running loaders through
	 * destroyAllList before dropping every table and the singleton.
	 */
	public static void destroyInstance() {
		
		if(ProductSearchListManager.instance != null) {
			ProductSearchListManager.instance.destroyAllList();
			ProductSearchListManager.instance.product_lists = null;
			ProductSearchListManager.instance.last_pages_loaded = null;
			ProductSearchListManager.instance.list_page = null;
			ProductSearchListManager.instance.list_pages = null;
			ProductSearchListManager.instance.list_loaders = null;
			ProductSearchListManager.instance.listeners = null;
			
			ProductSearchListManager.instance = null;
		}
		
	}

}
