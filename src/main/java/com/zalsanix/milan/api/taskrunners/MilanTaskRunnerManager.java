/*
 * Keeps one shared coordinator that starts, tracks and cancels six kinds of background AsyncTask
 * loader: categories, top-ten offers, limited offers, campaign pictures, news events and guide
 * locations. It also holds the listener each kind reports to. Each kind has a task field and a
 * listener field. Its start method stores a non-null listener and launches a fresh task only when
 * there is no task yet or the previous one is no longer RUNNING, so a second start during a load
 * only swaps the listener. The top-ten task reads its listener back from this manager at each
 * callback. The campaign, news and guide tasks get their own copy, which the set and remove
 * methods keep in step. destroyInstance cancels running tasks and drops the singleton.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.os.AsyncTask.Status;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces.LoadingDataListener;

import java.util.Date;

public class MilanTaskRunnerManager {

	/**
	 * Created lazily by getInstance and reset to null by destroyInstance; the next getInstance
	 * with a non-null application then builds a new one whose task and listener fields are all
	 * empty.
	 */
	private static MilanTaskRunnerManager instance = null;
	private MilanApp _app;
	/**
	 * Starts false; this class only stores it for callers through hasCategoriesUpdated and
	 * setCategoriesUpdated.
	 */
	private boolean updatedCategories;
	/**
	 * Starts as the time the singleton was built; nothing in this class updates it afterwards.
	 */
	public Date lastCategoryUpdate;
	
	private MilanTaskRunnerManager(MilanApp application)
	{
		_app = application;
		lastCategoryUpdate = new Date();
	}
	
	/**
	 * Returns the existing instance whatever the argument is; a null application never creates
	 * one, so before the first non-null call, or after destroyInstance, a null argument yields
	 * null.
	 */
	public static MilanTaskRunnerManager getInstance(MilanApp application)
	{
		if (application != null)
		{
			if (instance == null)
			{
				instance = new MilanTaskRunnerManager(application);
			}
		}
		
		return instance;
	}
	
	//MILAN CATEGORIES
	private MilanCategoryLoader loadCategories;
	/**
	 * The categories task is built with only the application, so this field is the one place its
	 * listener is kept; callers reach it through getCategoryListener.
	 */
	private LoadingDataListener categoriesListener;
	
	public boolean hasCategoriesUpdated()
	{
		return updatedCategories;
	}
	
	public void setCategoriesUpdated(boolean hasUpdated)
	{
		updatedCategories = hasUpdated;
	}
	
	/**
	 * True only while the task is in AsyncTask's RUNNING state; a finished task, or none at all,
	 * gives false.
	 */
	public boolean isLoadCategoriesRunning()
	{
		boolean isRunning = false;
		if (loadCategories != null)
		{
			if (loadCategories.getStatus() == Status.RUNNING)
				isRunning = true;
		}
		return isRunning;
	}
	
	/**
	 * A null listener keeps the earlier one. If a categories task is RUNNING, nothing new starts,
	 * but a non-null listener still replaces the stored one. Otherwise a new task is built each
	 * time, because an AsyncTask instance can execute only once.
	 */
	public void startGetCategories(LoadingDataInterfaces.LoadingDataListener listener)
	{
		if (listener != null)
		{
			categoriesListener = listener;
		}
		
		if (loadCategories != null)
		{
			if (loadCategories.getStatus() != Status.RUNNING)
			{
				loadCategories = new MilanCategoryLoader(_app);
				// From Honeycomb on, plain execute() runs tasks one after another on a single
				// serial executor. The thread pool lets this load run alongside the other loaders;
				// on older versions execute() is already parallel.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
				{
					loadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); //Parallel processing for higher API
				} 
				else 
				{
					loadCategories.execute(new Void[0]);
				}
			}
		}
		else
		{
			loadCategories = new MilanCategoryLoader(_app);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
			{
				loadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); //Parallel processing for higher API
			} 
			else 
			{
				loadCategories.execute(new Void[0]);
			}
		}
	}
	
	public void setCategoryListener(LoadingDataInterfaces.LoadingDataListener listener)
	{
		categoriesListener = listener;
	}
	
	public void removeCategoryListener()
	{
		categoriesListener = null;
	}
	
	public LoadingDataInterfaces.LoadingDataListener getCategoryListener()
	{
		return categoriesListener;
	}
	
	/**
	 * Does nothing if no task was started or the last one is no longer RUNNING. cancel(true) also
	 * interrupts the worker thread, and the stored listener is kept.
	 */
	public void cancelLoadCategories()
	{
		if (loadCategories != null)
		{
			if (loadCategories.getStatus() == Status.RUNNING)
				loadCategories.cancel(true);
		}
	}
	
	//TOP TEN OFFERS
	private MilanTopTenOfferLoader loadTopTenOffers;
	private LoadingDataInterfaces.LoadingDataListener loadingTop10Listener;
	
	/**
	 * pageNum goes to the new task unchanged, and the task adds one before building the URL, so 0
	 * requests page 1. A call while a load is RUNNING ignores pageNum, and the running load keeps
	 * its earlier page.
	 */
	public void startLoadTopTenOffers(LoadingDataListener listener, int pageNum)
	{
		if (listener != null)
		{
			loadingTop10Listener = listener;
		}
		
		if (loadTopTenOffers != null)
		{
			if (loadTopTenOffers.getStatus() != Status.RUNNING)
			{
				loadTopTenOffers = new MilanTopTenOfferLoader(_app, pageNum);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
				{
					loadTopTenOffers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); //Parallel processing for higher API
				} 
				else 
				{
					loadTopTenOffers.execute(new Void[0]);
				}
			}
		}
		else
		{
			loadTopTenOffers = new MilanTopTenOfferLoader(_app, pageNum);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
			{
				loadTopTenOffers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); //Parallel processing for higher API
			} 
			else 
			{
				loadTopTenOffers.execute(new Void[0]);
			}
		}
	}
	
	public boolean isLoadingTopTenOffers()
	{
		boolean isLoading = false;
		if (loadTopTenOffers != null)
		{
			if (loadTopTenOffers.getStatus() == Status.RUNNING)
				isLoading = true;
		}
		return isLoading;
	}
	
	/**
	 * Takes effect on a running task too, because that task asks this manager for the listener at
	 * each callback instead of keeping its own.
	 */
	public void setTopTenOffersListener(LoadingDataListener listener)
	{
		loadingTop10Listener = listener;
	}
	
	public LoadingDataListener getTopTenOffersListener()
	{
		return loadingTop10Listener;
	}
	
	public void removeTopTenOffersListener()
	{
		loadingTop10Listener = null;
	}
	
	public void cancelLoadingTopTenOffers()
	{
		if (loadTopTenOffers != null)
		{
			if (loadTopTenOffers.getStatus() == Status.RUNNING)
				loadTopTenOffers.cancel(true);
		}
	}
	
	//LIMITED TIME OFFERS
	private MilanLimitedOffersLoader loadLimitedOffers;
	private LoadingDataInterfaces.LoadingDataListener loadingLimitedOffersListener;
	
	/**
	 * Same start rules as the top-ten offers: a RUNNING task keeps its page, and only the listener
	 * is replaced.
	 */
	public void startLoadLimitedOffers(LoadingDataListener listener, int pageNum)
	{
		if (listener != null)
		{
			loadingLimitedOffersListener = listener;
		}
		
		if (loadLimitedOffers != null)
		{
			if (loadLimitedOffers.getStatus() != Status.RUNNING)
			{
				loadLimitedOffers = new MilanLimitedOffersLoader(_app, pageNum);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
				{
					loadLimitedOffers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); //Parallel processing for higher API
				} 
				else 
				{
					loadLimitedOffers.execute(new Void[0]);
				}
			}
		}
		else
		{
			loadLimitedOffers = new MilanLimitedOffersLoader(_app, pageNum);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
			{
				loadLimitedOffers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); //Parallel processing for higher API
			} 
			else 
			{
				loadLimitedOffers.execute(new Void[0]);
			}
		}
	}
	
	public boolean isLoadingLimitedOffers()
	{
		boolean isLoading = false;
		if (loadLimitedOffers != null)
		{
			if (loadLimitedOffers.getStatus() == Status.RUNNING)
				isLoading = true;
		}
		return isLoading;
	}
	
	public void setLimitedOffersListener(LoadingDataListener listener)
	{
		loadingLimitedOffersListener = listener;
	}
	
	public LoadingDataListener getLimitedOffersListener()
	{
		return loadingLimitedOffersListener;
	}
	
	public void removeLimitedOffersListener()
	{
		loadingLimitedOffersListener = null;
	}
	
	public void cancelLoadingLimitedOffers()
	{
		if (loadLimitedOffers != null)
		{
			if (loadLimitedOffers.getStatus() == Status.RUNNING)
				loadLimitedOffers.cancel(true);
		}
	}
	
	//CAMPAIGN PICTURES
	private MilanCampaignPicturesLoader loadCampaignPictures;
	private LoadingDataListener loadingCampaignPicturesListener;
	
	public void startLoadCampaignPictures(LoadingDataListener listener)
	{
		if (listener != null)
		{
			loadingCampaignPicturesListener = listener;
		}
		
		if (loadCampaignPictures != null)
		{
			if (loadCampaignPictures.getStatus() != Status.RUNNING)
			{
				// The task receives the stored listener, so a null argument keeps the earlier
				// one for the task as well.
				loadCampaignPictures = new MilanCampaignPicturesLoader(_app, loadingCampaignPicturesListener);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
				{
					loadCampaignPictures.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //Parallel processing for higher API
				} 
				else 
				{
					loadCampaignPictures.execute();
				}
			}
		}
		else
		{
			loadCampaignPictures = new MilanCampaignPicturesLoader(_app, loadingCampaignPicturesListener);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
			{
				loadCampaignPictures.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //Parallel processing for higher API
			} 
			else 
			{
				loadCampaignPictures.execute();
			}
		}
	}
	
	public boolean isLoadingCampaignPictures()
	{
		boolean isLoading = false;
		if (loadCampaignPictures != null)
		{
			if (loadCampaignPictures.getStatus() == Status.RUNNING)
				isLoading = true;
		}
		return isLoading;
	}
	
	/**
	 * Also pushes the listener into the current task, whether finished or not, since that task
	 * holds its own reference from construction.
	 */
	public void setCampaignPicturesListener(LoadingDataListener listener)
	{
		loadingCampaignPicturesListener = listener;
		if (loadCampaignPictures != null)
		{
			loadCampaignPictures.setListener(listener);
		}
	}
	
	public LoadingDataListener getCampaignPicturesListner()
	{
		return loadingCampaignPicturesListener;
	}
	
	/**
	 * Clears the stored reference and the current task's own copy.
	 */
	public void removeCampaignPicturesListener()
	{
		loadingCampaignPicturesListener = null;
		if (loadCampaignPictures != null)
		{
			loadCampaignPictures.setListener(null);
		}
	}
	
	public void cancelLoadingCampaignPictures()
	{
		if (loadCampaignPictures != null)
		{
			if (loadCampaignPictures.getStatus() == Status.RUNNING)
				loadCampaignPictures.cancel(true);
		}
	}
	
	//NEWS EVENTS
	private MilanNewsEventsLoader loadNewsEvents;
	private LoadingDataListener loadingNewsEventsListener;
	
	/**
	 * Same pattern as campaign pictures: the new task is given the stored listener, and
	 * setNewsEventsListener and removeNewsEventsListener update the task's copy as well.
	 */
	public void startloadingNewsEvents(LoadingDataListener listener)
	{
		if (listener != null)
		{
			loadingNewsEventsListener = listener;
		}
		
		if (loadNewsEvents != null)
		{
			if (loadNewsEvents.getStatus() != Status.RUNNING)
			{
				loadNewsEvents = new MilanNewsEventsLoader(_app, loadingNewsEventsListener);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
				{
					loadNewsEvents.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //Parallel processing for higher API
				} 
				else 
				{
					loadNewsEvents.execute();
				}
			}
		}
		else
		{
			loadNewsEvents = new MilanNewsEventsLoader(_app, loadingNewsEventsListener);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
			{
				loadNewsEvents.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); //Parallel processing for higher API
			} 
			else 
			{
				loadNewsEvents.execute();
			}
		}
	}
	
	public boolean isLoadingNewsEvents()
	{
		boolean isLoading = false;
		if (loadNewsEvents != null)
		{
			if (loadNewsEvents.getStatus() == Status.RUNNING)
				isLoading = true;
		}
		return isLoading;
	}
	
	public void setNewsEventsListener(LoadingDataListener listener)
	{
		loadingNewsEventsListener = listener;
		if (loadNewsEvents != null)
		{
			loadNewsEvents.setListener(listener);
		}
	}
	
	public LoadingDataListener getNewsEventsListner()
	{
		return loadingNewsEventsListener;
	}
	
	public void removeNewsEventsListener()
	{
		loadingNewsEventsListener = null;
		if (loadNewsEvents != null)
		{
			loadNewsEvents.setListener(null);
		}
	}
	
	public void cancelLoadingNewsEvents()
	{
		if (loadNewsEvents != null)
		{
			if (loadNewsEvents.getStatus() == Status.RUNNING)
				loadNewsEvents.cancel(true);
		}
	}
	
	//GUIDE LOCATIONS
	private MilanGuideLocationsLoader loadGuideLocations;
	private LoadingDataListener loadingGuideLocationsListener;
	
	/**
	 * Combines both patterns: the page number and the stored listener go to the new task, and a
	 * RUNNING task keeps its earlier page.
	 */
	public void startloadingGuideLocations(LoadingDataListener listener, int pageNum)
	{
		if (listener != null)
		{
			loadingGuideLocationsListener = listener;
		}
		
		if (loadGuideLocations != null)
		{
			if (loadGuideLocations.getStatus() != Status.RUNNING)
			{
				loadGuideLocations = new MilanGuideLocationsLoader(_app, pageNum, loadingGuideLocationsListener);
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
				{
					loadGuideLocations.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); //Parallel processing for higher API
				} 
				else 
				{
					loadGuideLocations.execute(new Void[0]);
				}
			}
		}
		else
		{
			loadGuideLocations = new MilanGuideLocationsLoader(_app, pageNum, loadingGuideLocationsListener);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
			{
				loadGuideLocations.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); //Parallel processing for higher API
			} 
			else 
			{
				loadGuideLocations.execute(new Void[0]);
			}
		}
	}
	
	public boolean isLoadingGuideLocations()
	{
		boolean isLoading = false;
		if (loadGuideLocations != null)
		{
			if (loadGuideLocations.getStatus() == Status.RUNNING)
				isLoading = true;
		}
		return isLoading;
	}
	
	public void setGuideLocationsListener(LoadingDataListener listener)
	{
		loadingGuideLocationsListener = listener;
		if (loadGuideLocations != null)
		{
			loadGuideLocations.setListener(listener);
		}
	}
	
	public LoadingDataListener getGuideLocationsListner()
	{
		return loadingGuideLocationsListener;
	}
	
	public void removeGuideLocationsListener()
	{
		loadingGuideLocationsListener = null;
		if (loadGuideLocations != null)
		{
			loadGuideLocations.setListener(null);
		}
	}
	
	public void cancelLoadingGuideLocations()
	{
		if (loadGuideLocations != null)
		{
			if (loadGuideLocations.getStatus() == Status.RUNNING)
				loadGuideLocations.cancel(true);
		}
	}
	
	/**
	 * Cancels each of the six tasks that is still RUNNING, then drops the singleton even if it was
	 * already null. The listener fields go with the old instance, so callers must set them again
	 * after the next getInstance.
	 */
	public static void destroyInstance()
	{
		if (instance != null)
		{
			instance.cancelLoadCategories();
			instance.cancelLoadingCampaignPictures();
			instance.cancelLoadingGuideLocations();
			instance.cancelLoadingLimitedOffers();
			instance.cancelLoadingNewsEvents();
			instance.cancelLoadingTopTenOffers();
		}
		instance = null;
	}
}
