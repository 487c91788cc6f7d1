/*
 * Counts down to an end time, given in epoch milliseconds, on a background thread and passes
 * {hours, minutes, seconds} arrays to a listener on the UI thread about once a second.
 * doInBackground loops on DateTimeFormatterUtil.getTimeLeft, and the hasTimeLeft flag decides
 * whether another pass runs. Cancellation forces the flag false, so the loop ends after the pass
 * that sees it.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;
import android.util.Log;

import com.zalsanix.milan.api.utils.DateTimeFormatterUtil;

public class TimeLeftCounter extends AsyncTask<Long, Long[], Void> {

	TimeLeftCounterListener _listener;
	boolean hasTimeLeft = false;
	/**
	 * Indices into the array from getTimeLeft, which returns its parts in hours, minutes, seconds
	 * order.
	 */
	public static final int HOURS=0;
	public static final int MINUTES=1;
	public static final int SECONDS=2;

	
	public TimeLeftCounter(TimeLeftCounterListener listener) {
		this._listener = listener;
	}

	@Override
	protected Void doInBackground(Long... params) {
		long endTime=params[0];
		do {
			try {			
				Long[] time_left = DateTimeFormatterUtil.getTimeLeft(endTime);
				// Any nonzero part keeps the loop going; {0,0,1} runs one more pass, and the final
				// {0,0,0} is still published before the loop ends.
				if(!this.isCancelled()){
					hasTimeLeft =
							time_left[HOURS]>0 ||
							time_left[MINUTES]>0 ||
							time_left[SECONDS]>0;
				}else{
					hasTimeLeft = false;
				}
				publishProgress(time_left);
				// Paces the loop to one update per second.
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.e("TimeLeftCounter doInBackground", e.getMessage());
				this.cancel(true);
			}
		} while (hasTimeLeft);
		return null;
	}

	@Override
	protected void onProgressUpdate(Long[]... values) {
		super.onProgressUpdate(values);

		try {
			if (this._listener != null) {
				this._listener.onProgressUpdate(values[0]);
			}

		} catch (Exception e) {
			Log.e("Time Left Counter Update", e.getMessage());
			this.cancel(true);
		}
	}

	@Override
	protected void onCancelled() {
		this.hasTimeLeft = false;
		super.onCancelled();
		System.gc();
	}

	public interface TimeLeftCounterListener {
		public void onProgressUpdate(Long[] times);
	}

}
