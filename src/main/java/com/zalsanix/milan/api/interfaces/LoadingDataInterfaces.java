/*
 * Groups callback interfaces for asynchronous loads. Each interface pairs a start callback with a
 * completion callback, and some add progress or error callbacks. Most of them pass the request URL
 * so a listener can tell concurrent loads apart. Location results arrive as lists of Loc.
 */
package com.zalsanix.milan.api.interfaces;

import com.zalsanix.milan.api.pojo.Loc;

import java.util.ArrayList;

public class LoadingDataInterfaces {

	public interface LoadingLocationsListener {

		public abstract void onPreExecute();

		public abstract void onPostExecute(ArrayList<Loc> result);
	}

	public interface LoadingDataListener {

		public abstract void onPreExecute();

		public abstract void onPostExecute();

		public abstract void onProgressUpdate(String url);
	}

	public interface LoadingStoreLocationsListener {

		public abstract void onStart(String url);

		/**
		 * The paging values are boxed Integers and the total is a String, so a listener should
		 * expect objects rather than primitives here.
		 */
		public abstract void onComplete(ArrayList<Loc> store_locations,
				Integer results_per_page, Integer page, String total);

		public abstract void onError(String url, String error);

	}
	
	public interface LoadingLocationListDataListener {

		public abstract void onPreExecute(String url);

		public abstract void onPostExecute(String url, Integer total, Integer results_per_page);
		
		public abstract void onProgressUpdate(String url, String str);
	}
}
