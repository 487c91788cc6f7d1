/*
 * Adds one invisible ImageView that fills the R.id.ly_image RelativeLayout inside the task's
 * current view and is pinned to its top.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsanix.milan.ui.R;

/**
 * Adds a hidden image view to the image layout of the task's current view
 */
class ProductSearchAddImageViewTask implements Runnable {
final ProductSearchImageListActivity.LayoutCachedImageTask task;
	ProductSearchAddImageViewTask(ProductSearchImageListActivity.LayoutCachedImageTask task) {
		this.task = task;
	}

	public void run() {
		// Uses the current view's context, and changes the view hierarchy, so it must run on the
		// UI thread.
		ImageView iv = new ImageView(task.currentView.getContext());
		RelativeLayout.LayoutParams lyparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lyparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		iv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		iv.setAdjustViewBounds(true);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A GONE view takes up no layout space until it is made visible.
		iv.setVisibility(View.GONE);
		((RelativeLayout)task.currentView.findViewById(R.id.ly_image)).addView(iv,lyparams);
	}
}
