/*
 * Lets one outside listener follow horizontal scrolling: each onScrollChanged call from the
 * framework is passed on with the view itself and its new and old x and y offsets. Setting a
 * listener replaces any earlier one, since only one field holds it.
 */
package com.zalsanix.milan.ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll change to one listener.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

	public interface ScrollViewListener {
		void onHorizontalScrollChanged(HorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener = null;

	public ObservableHorizontalScrollView(Context context) {
		super(context);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null stops the reports.
	 */
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base class handles the scroll first; the listener hears of it only after that.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onHorizontalScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
