/*
 * Sends an authenticated HTTP PUT, with no request body, to a URL built from the task's execute()
 * arguments, and reports only start, errors and completion to an optional listener. Below
 * Gingerbread it uses the Apache DefaultHttpClient with credentials; later versions use
 * HttpURLConnection with a hand-built Basic Authorization header. The response status is only
 * logged, so the listener gets the same onPostExecute whatever code the server returns. Failures
 * reach the listener first as an onProgressUpdate message.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces.LoadingDataListener;
import com.zalsanix.milan.api.utils.UrlUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

public class MilanUpdateSavedLocationsLoader extends AsyncTask<Object, String, Void>
{
	private static final String MY_DEBUG_TAG = "MilanUpdateSavedLocations Class";
	private MilanApp _app;
	/**
	 * Can be replaced through setListener while the task runs; each callback reads the field at
	 * the time it is called.
	 */
	LoadingDataInterfaces.LoadingDataListener _listener;
	
	public MilanUpdateSavedLocationsLoader(MilanApp application, LoadingDataListener listener)
	{
		_app = application;
		_listener = listener;
	}
	
	public void setListener(LoadingDataListener listener)
	{
		_listener = listener;
	}
	
	/**
	 * Cancels only while RUNNING; cancel(true) interrupts the worker, and AsyncTask then skips
	 * onPostExecute.
	 */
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
	protected Void doInBackground(Object... params) {
		try
      	{
			// The sum of the two Process constants is one step more favourable than the standard
			// background priority.
			android.os.Process.setThreadPriority (android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
			// The raw execute() arguments are handed on without being inspected by this task.
			String str_url = UrlUtil.composeUpdateSavedLocationsUrl(_app, params);

			try
	   		{	      	
				// Two HTTP paths by API level. Both report an error to the listener through
				// publishProgress.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) 
				{
					DefaultHttpClient httpClient = new DefaultHttpClient();
					try 
					{			
						HttpPut httpput = new HttpPut(new URL(str_url).toString());
						
						// AuthScope(null, -1) matches any host and port, so the credentials are
						// offered to whichever server asks for them.
						httpClient.getCredentialsProvider().setCredentials(
								new AuthScope(null, -1), 
								new UsernamePasswordCredentials(_app.getMilanUserName(), _app.getMilanPassword()));
						
						HttpResponse httpResponse = httpClient.execute(httpput);
						
						Log.d(MY_DEBUG_TAG, "Response Status: " + httpResponse.getStatusLine().toString());
						
				    } 
					catch(Exception e)
			    	{
				    	Log.e(MY_DEBUG_TAG, e.toString());
				    	e.printStackTrace();
    					// Sends the exception message, which may be null; onProgressUpdate passes
    					// that null on to the listener.
    					publishProgress(e.getMessage());
				    }
				    finally
				    {
				    	// Runs after both success and failure, releasing the client's connections.
				    	httpClient.getConnectionManager().shutdown();
				    }
				}
				else
				{
					URL url = new URL(str_url);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					
					String authorization = String.format("%s:%s", _app.getMilanUserName(), _app.getMilanPassword());
					// NO_WRAP keeps the Base64 text on one line, as a header value must have no
					// line breaks; getBytes() uses the platform default charset.
					byte[] encodedBytes = Base64.encode(authorization.getBytes(), Base64.NO_WRAP);
					authorization = "Basic " + new String(encodedBytes);
					conn.setRequestProperty("Authorization", authorization);
					conn.setRequestMethod("PUT");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("charset", "utf-8");
					conn.setRequestProperty("Content-Language", "en-US");
					conn.setUseCaches(false);
					conn.setDoInput(true);
					// No body is written, so everything the PUT carries is in the URL.
					conn.setDoOutput(false);
					
					try
					{
					// getResponseCode sends the request and waits for the reply. A network error
					// surfaces here as an IOException, handled by the catch below after the
					// finally block disconnects.
					int status = conn.getResponseCode();
					String message = conn.getResponseMessage();
					
					Log.d(MY_DEBUG_TAG, String.format("StatusCode=%s \n Message: %s", String.valueOf(status), message));
					
					}
					finally
					{
						conn.disconnect();
					}
				}
				
			}
			catch (MalformedURLException e)
	    	{
	    		e.printStackTrace();
	    		
	    		String error = e.getMessage();
	    		if (error != null)
	    		{
	    			Log.e("Base Feed Parser:getInputStream", error);
	    		}
	    		else
	    		{
	    			Log.e("Base Feed Parser:getInputStream", "Malformed URL!");
	    		}
	    		// error may be null here; it is passed on unchanged, unlike the logged text.
	    		publishProgress(error);
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    		
	    		String error = e.getMessage();
	    		if (error != null)
	    		{
	    			Log.e("Base Feed Parser:getInputStream", error);
	    		}
	    		else
	    		{
	    			Log.e("Base Feed Parser:getInputStream", "IO Exception");
	    		}
	    		publishProgress(error);
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		
	    		String error = e.getMessage();
	    		if (error != null)
	    		{
	    			Log.e("Base Feed Parser:getInputStream", error);
	    		}
	    		else
	    		{
	    			Log.e("Base Feed Parser:getInputStream", "Null Exception");
	    		}
	    		publishProgress(error);
	    	}
      	}
      	catch (Exception e)
      	{
      		// Reached when composing the URL fails. Reported to the listener on the UI thread
      		// through publishProgress.
      		if (_listener != null){
      			publishProgress("Error Updating Saved Locations: " + e.getMessage());
      		}
      	}
		return null;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		
		if (_listener != null)
		{
			// Only the first value is forwarded; every publishProgress call in this task sends
			// exactly one string.
			_listener.onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// Runs even after an error was reported, so a listener must treat onProgressUpdate as its
		// failure signal.
		if (_listener != null)
			_listener.onPostExecute();
	}	

}
