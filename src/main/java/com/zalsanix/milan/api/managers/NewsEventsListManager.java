/*
 * Singleton holding the latest news and events list, plus a one-shot flag telling a reader that a
 * new list has arrived since it last checked.
 */
package com.zalsanix.milan.api.managers;

import com.zalsanix.milan.api.pojo.NewsEvent;

import java.util.ArrayList;

public class NewsEventsListManager {
	private static NewsEventsListManager instance = null;
	private ArrayList<NewsEvent> newsEventsList = null;
	private boolean hasList = false;
	private boolean hasUpdated = false;
	
	private NewsEventsListManager(){
		
	}
	
	public static NewsEventsListManager getInstance(){
		if(instance == null){
			instance = new NewsEventsListManager();
		}
		
		return instance;
	}

	/**
	 * The list must be non-null; setting any list, even an empty one, raises the update flag.
	 */
	public void setNewsEventsList(ArrayList<NewsEvent> newsEventsList) {
		this.newsEventsList = newsEventsList;
		
		if(this.newsEventsList.size()>0){
			hasList=true;
		}else{
			hasList=false;
		}
		
		hasUpdated=true;
	}
	
	public ArrayList<NewsEvent> getNewsEventsList(){
		return newsEventsList;
	}
	

	public void destroyList(){
		newsEventsList = null;
		hasList = false;
		hasUpdated = false;
	}
	
	public boolean getHasList(){
		// Checks the size as well, so rows added to the shared list after it was set still count.
		return newsEventsList != null && (hasList || newsEventsList.size() > 0) ;
	}
	
	public boolean isUpdated(){
		// Read-once: returns true at most once after each update, clearing the flag as it does.
		if(hasUpdated){
			hasUpdated = false;
			return true;
		}
		return hasUpdated;
	}
	
	public void setHasUpdated(boolean hasUpdated){
		this.hasUpdated = hasUpdated;
	}
	
	public static void destroyInstance(){
		if(instance == null){
			return;
		}
		instance.newsEventsList = null;
		instance.hasList = false;
		instance = null;
	}
}
