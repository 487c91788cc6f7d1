package com.zalsanix.milan.ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title text of a screen's header bar.
 */
public class HeaderTextView extends TextView {

	public HeaderTextView(Context context) {
		super(context);
	}

	public HeaderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
