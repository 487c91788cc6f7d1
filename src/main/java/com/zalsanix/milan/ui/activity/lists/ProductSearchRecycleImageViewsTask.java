/*
 * Clears the ImageViews under the given view's R.id.ly_image from last to first. Each child whose
 * class is exactly ImageView and has a drawable is cleared, removed and has its bitmap recycled.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsanix.milan.ui.R;

/**
 * Removes the image views of the given view's image layout and recycles their bitmaps
 */
class ProductSearchRecycleImageViewsTask implements Runnable {
	private final View view;
	final ProductSearchImageListActivity.LayoutCachedImageTask task;

	ProductSearchRecycleImageViewsTask(ProductSearchImageListActivity.LayoutCachedImageTask task, View view) {
		this.task = task;
		this.view = view;
	}

	public void run() {
		RelativeLayout lyImage = (RelativeLayout) view.findViewById(R.id.ly_image);
		int childCount = lyImage.getChildCount();

		// Walking backwards keeps removal from shifting unvisited children: with 3 children,
		// removing index 2 leaves indexes 1 and 0 valid.
		for (int k = childCount - 1; k >= 0; --k) {
			// Exact class match, so ImageView subclasses are left in place.
			if (lyImage.getChildAt(k).getClass() == ImageView.class) {
				ImageView iv = (ImageView) lyImage.getChildAt(k);
				if (iv.getDrawable() != null) {
					// Requires the drawable to be a BitmapDrawable.
					Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
					// The drawable is detached before recycle so the view can never draw a
					// recycled bitmap.
					iv.setImageResource(0);
					iv.setImageDrawable(null);
					lyImage.removeView(iv);
					if (bm != null) {
						bm.recycle();
					}
				}
			}
		}
	}
}
