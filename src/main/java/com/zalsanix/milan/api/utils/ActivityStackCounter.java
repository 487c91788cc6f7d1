/*
 * Lazily created singleton that tracks live activities in a Hashtable keyed by random strings.
 * incrementCount stores an activity and returns its key, and the caller must keep that key to pass
 * to decrementCount later. The count is the table size.
 */
package com.zalsanix.milan.api.utils;

import android.app.Activity;
import android.util.Log;

import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * 
 * Activity Counter to keep track of the number of activities on the current
 * stack
 * 
 */
public class ActivityStackCounter {

	private static ActivityStackCounter instance = null;
	Hashtable<String, Activity> activityStack = new Hashtable<String, Activity>();
	/**
	 * Reused for the next increment unless it is already in the table, in which case fresh random
	 * strings are drawn until one is unused.
	 */
	String key = String.valueOf(Math.random());

	private ActivityStackCounter() {
	};

	public static ActivityStackCounter getInstance() {
		return (instance == null) ? (instance = new ActivityStackCounter()) : instance;
	}

	public int getStackCount() {
		return this.activityStack.size();
	}

	public boolean containsActivity(Activity act) {
		// Hashtable.contains compares values, so this matches the activity object, not a key.
		return this.activityStack.contains(act);
	}

	/**
	 * Adding the same activity twice gives it two keys and counts it twice.
	 */
	public String incrementCount(Activity act) {
		while (this.activityStack.containsKey(this.key)) {
			this.key = String.valueOf(Math.random());
		}
		this.activityStack.put(this.key, act);
		Log.i("Activity Counter", "Incremented Count: " + String.valueOf(this.getStackCount()));
		return this.key;
	}

	public void decrementCount(String rm_key) {
		this.activityStack.remove(rm_key);
		Log.i("Activity Counter", "Decrement Count: " + String.valueOf(this.getStackCount()));
	}
	
	public Activity getTopLevelActivity(){
		Activity activity;
		try{
			// Returns whichever activity the enumeration yields first; Hashtable keeps no
			// insertion order. An empty table gives null.
			activity = this.activityStack.elements().nextElement();
		}catch(NoSuchElementException e){
			activity=null;
			Log.e("Activity Counter:getTopLevelActivity", (e.getMessage()!=null)?e.getMessage():"No More Activiies!");
		}
		return activity;
	}

}
