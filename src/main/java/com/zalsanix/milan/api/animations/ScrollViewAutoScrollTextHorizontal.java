/*
 * Scrolls a TextView's text horizontally once across the view, like a ticker. The constructor
 * measures the text's pixel width, and onPreExecute places the text just beyond the right edge.
 * The background loop posts a tick every 30 ms, which the UI thread turns into a 2-pixel scroll
 * until the text has moved out to the left.
 */
package com.zalsanix.milan.api.animations;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

public class ScrollViewAutoScrollTextHorizontal extends AsyncTask<Void, String, Void> {

	public static final int SCROLL_VIEW_TEXT_VIEW = 269488145;
	private Context _context;
	private TextView _tv;
	private int _textWidth;
	private AutoScrollTextListener _listener;

	public ScrollViewAutoScrollTextHorizontal(Context context, TextView tv, AutoScrollTextListener listener) throws Exception {
		this._context = context;
		this._listener = listener;
		_tv = tv;

		Rect bounds = new Rect();
		Paint textPaint = _tv.getPaint();
		textPaint.getTextBounds(_tv.getText().toString(), 0, _tv.getText().length(), bounds);
		this._textWidth = bounds.width();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (_listener != null)
			_listener.onPreExecute();
		// A negative scroll offset equal to the view width pushes the text fully off the right
		// side.
		_tv.scrollTo(0 - _tv.getWidth(), 0);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Example: a view width of 300 and a text width of 500 start at -300 and end past 500,
			// about 400 ticks or 12 s.
			while (!isCancelled() && _tv.getScrollX() <= _textWidth) {
				publishProgress("ScrollX");
				Thread.sleep(30);
			}
		} catch (Exception e) {}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		try {

			if (values[0].contains("Error: "))
			{
				Toast.makeText(_context, values[0], Toast.LENGTH_LONG).show();
				cancel(true);
			} else if (values[0].contentEquals("ScrollX")) {
				_tv.scrollBy(2, 0);
			}
		} catch (Exception e) {
			Toast.makeText(_context, values[0] + "\n&&\n" + e.getMessage(), Toast.LENGTH_LONG).show();
			cancel(true);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * AsyncTask skips onPostExecute after cancel, so the listener's end callback fires only when
	 * scrolling completes.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (_listener != null)
			this._listener.onPostExecute();
	}

	public interface AutoScrollTextListener {
		void onPreExecute();

		void onPostExecute();
	}
}
