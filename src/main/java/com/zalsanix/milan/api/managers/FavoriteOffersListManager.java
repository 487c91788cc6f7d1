/*
 * Holds the favorite offers list in one process-wide instance and starts an asynchronous loader
 * that fetches it. getInstance replaces the stored app and listener whenever non-null ones are
 * passed, so the latest caller's listener receives loader callbacks. Each load creates a fresh
 * loader, cancelling a running one first.
 */
package com.zalsanix.milan.api.managers;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanFavoriteOffersLoader;

import java.util.ArrayList;

public class FavoriteOffersListManager {

	private static FavoriteOffersListManager instance = null;
	private ArrayList<Offer> offerList;
	private boolean hasList = false;
	MilanFavoriteOffersLoader favoriteOffersLoader;
	LoadingDataInterfaces.LoadingDataListener _listener;
	MilanApp _app;

	private FavoriteOffersListManager(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener) {
		if (listener != null) this._listener = listener;
		if (app != null) this._app = app;
	}

	public static FavoriteOffersListManager getInstance(MilanApp app, LoadingDataInterfaces.LoadingDataListener listener) {
		if (instance == null) {
			instance = new FavoriteOffersListManager(app, listener);
		}
		if (app != null)
			instance._app = app;
		if (listener != null)
			instance._listener = listener;
		
		return instance;
	}

	public ArrayList<Offer> getOfferList() {
		return offerList;
	}

	public void setOfferList(ArrayList<Offer> offerList) {
		this.offerList = offerList;
		// The list must be non-null; hasList follows its emptiness on each call.
		hasList = offerList.size() > 0;
	}

	public void destroyList() {
		this.offerList = null;
		hasList = false;
	}
	
	public boolean getHasList() {
		return hasList;
	}

	public void setHasList(boolean hasList) {
		this.hasList = hasList;
	}
	
	/**
	 * Also redirects an already created loader, so a load in progress reports to the new listener.
	 */
	public void setLoadingListener(LoadingDataInterfaces.LoadingDataListener listener) {
		_listener = listener;
		if (favoriteOffersLoader != null) {
			favoriteOffersLoader.setListener(_listener);
		}
	}
	
	/**
	 * A new task is built each time because an AsyncTask runs only once; it takes the app and
	 * listener held at this moment.
	 */
	public void startLoadingFavoriteOffers(Object[] ids, int pageNumber, int resultsPerPage) {
		if ((favoriteOffersLoader != null) && (favoriteOffersLoader.getStatus() == AsyncTask.Status.RUNNING)) {
			favoriteOffersLoader.cancel(true);
		} 
		favoriteOffersLoader = new MilanFavoriteOffersLoader(_app, _listener);
		favoriteOffersLoader.execute(ids, pageNumber, resultsPerPage);
	}
	
	/**
	 * A loader that is still pending or has finished counts as not loading.
	 */
	public boolean isLoadingFavoriteOffers() {
		if ((favoriteOffersLoader != null) && (favoriteOffersLoader.getStatus() == AsyncTask.Status.RUNNING)) {
			return true;
		} else {
			return false;
		}
	}

	public static void destroyInstance() {
		instance.offerList = null;
		instance.hasList = false;
		instance = null;
	}
}
