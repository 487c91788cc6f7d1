package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces.LoadingDataListener;
import com.zalsanix.milan.api.parsers.PromoProviderXmlParser;
import com.zalsanix.milan.api.utils.UrlUtil_Extended;

/**
 * Sends the code given to execute(...) to the initialize URL and leaves handling of the response
 * to PromoProviderXmlParser.
 */
public class MilanPromoLoader extends AsyncTask<String, String, Void> {

	LoadingDataListener _listener;
	private MilanApp _app;


	public MilanPromoLoader(MilanApp app, LoadingDataListener listener) {
		// Store the Listener reference passed to constructor.
		_app = app;
		_listener = listener;
	}

	public void setListener(LoadingDataListener listener) {
		_listener = listener;
	}

	protected void onPreExecute() {

		super.onPreExecute();
		// Signal the beginning of the download for a progress indicator.
		if (_listener != null)
			_listener.onPreExecute();

	}

	@Override
	protected Void doInBackground(String... code) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		// code[0] is required, so execute() with no argument throws here.
		String url = UrlUtil_Extended.composeInitializeUrl(_app, "2", code[0]);
		PromoProviderXmlParser promoParser = new PromoProviderXmlParser(url,
				_app);
		// The parse result is not returned. Nothing here catches exceptions, so a failure ends the
		// task on the background thread.
		promoParser.parse();
		return null;

	}

	/**
	 * Runs on the UI thread after {@link #publishProgress} is invoked. The
	 * specified values are the values passed to {@link #publishProgress}.
	 * 
	 * @param values
	 *            The values indicating progress.
	 * @see #publishProgress
	 * @see #doInBackground
	 */
	protected void onProgressUpdate(String... values) {

		super.onProgressUpdate(values);

		// Signal the progress update.
		if (_listener != null)
			_listener.onProgressUpdate(values[0]);
	}

	/**
	 * Runs on the UI thread after {@link #doInBackground}.
	 * 
	 * @param _void
	 *            The result of the operation computed by
	 *            {@link #doInBackground}.
	 * @see #onPreExecute
	 * @see #doInBackground
	 */
	protected void onPostExecute(Void _void) {

		super.onPostExecute(_void);

		// Signal the end of the download.
		if (_listener != null)
			_listener.onPostExecute();
	}

}
