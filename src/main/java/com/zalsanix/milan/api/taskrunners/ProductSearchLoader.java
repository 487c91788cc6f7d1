/*
 * Runs a product search in the background for the keywords and group given at construction, always
 * parsing the reply as JSON. On the UI thread it hands the offers, plus the page and page-count
 * metadata, to ProductSearchListManager. The page number and page size come from execute() as two
 * Integer arguments. An error goes to the listener as one onProgressUpdate message, after which
 * the manager receives a null list.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces.LoadingDataListener;
import com.zalsanix.milan.api.managers.ProductSearchListManager;
import com.zalsanix.milan.api.parsers.json.OffersJSONParser;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

import java.util.ArrayList;
import java.util.Hashtable;

public class ProductSearchLoader extends AsyncTask<Object, String, ArrayList<Offer>>{

	private MilanApp _app;
	LoadingDataInterfaces.LoadingDataListener _listener;
	private String _keywords;
	private String _group;
	private int _page;
	private int _pages;
	
	/**
	 * Leaves keywords and group null, and both are passed on as null to the URL builder and the
	 * list manager.
	 */
	public ProductSearchLoader(MilanApp application, LoadingDataListener listener)
	{
		_app = application;
		_listener = listener;
	}
	
	public ProductSearchLoader(MilanApp application, LoadingDataListener listener,
			String keywords,String group)
	{
		_app = application;
		_listener = listener;
		_keywords = keywords;
		_group = group;
	}
	
	public void setListener(LoadingDataListener listener)
	{
		_listener = listener;
	}
	
	public void cancelLoading()
	{
		if (getStatus() == Status.RUNNING)
			cancel(true);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if (_listener != null)
		{
			_listener.onPreExecute();
		}
	}

	@Override
	protected ArrayList<Offer> doInBackground(Object... params) {

		ArrayList<Offer> returnArray = null;
		
		try
      	{
			android.os.Process.setThreadPriority (8);
			
			// Expects execute(pageNum, pageSize). A missing or non-Integer argument throws, which
			// ends in the error path with a null result.
			int pageNum = (Integer)params[0];
			int pageSize = (Integer)params[1];

			
			String urlString = "";

			urlString = UrlUtil_Extended.composeProductSearch(_app,_keywords,_group,pageSize,pageNum,
				_app.useJSON());


			returnArray = new ArrayList<Offer>();

			OffersJSONParser offersJSON_Parser = new OffersJSONParser(urlString,
						_app);

				returnArray.addAll(offersJSON_Parser.parse());
			
			// If either metadata key is missing, unboxing its null value throws, and the offers
			// already parsed are discarded as null.
			Hashtable<String, Integer> table = offersJSON_Parser.getMetaData();
			_page = table.get("metadata_page");
			_pages = table.get("metadata_pages");
      	}
      	catch (Exception e) 
      	{
      		if (_listener != null)
      			publishProgress("Error Loading Product Search: " + e.getMessage());
      		returnArray = null;
      	}
		return returnArray;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		
		if (_listener != null)
		{
			_listener.onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onPostExecute(ArrayList<Offer> result) {
		super.onPostExecute(result);
		
		// Called on failure too: result is then null, and _page and _pages keep whatever was
		// assigned before the error, 0 for any not reached.
		ProductSearchListManager.getInstance(_app).setProductList(result,_group,_page,_pages);

		if (_listener != null)
		{
			_listener.onPostExecute();
		}
	}
}
