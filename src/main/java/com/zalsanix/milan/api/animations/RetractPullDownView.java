/*
 * Collapses a pull-down loader LinearLayout to zero height and then resets its caption. The
 * constructor resolves the app's R$id and R$string classes by reflection from the package name.
 * The background loop lowers a height value in 5-pixel steps and publishes each one, and the
 * UI-thread update turns it into new layout params. onPreExecute must create the holder before
 * doInBackground fills it.
 */
package com.zalsanix.milan.api.animations;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.milan.api.utils.ResourceUtils;

public class RetractPullDownView extends AsyncTask<LinearLayout, Float, Void> {

	Class<?> rClass = null;
	private LinearLayout loaderView = null;
	private ProgressViewHolder holder = null;
	String str_pull_to_refresh;

	public RetractPullDownView(Application app) {
		Class<?> sClass = null;
		try {
			// A failure on R$id skips the R$string lookup too, so both stay null: the task then
			// changes nothing and the caption falls back to the fixed text.
			rClass = Class.forName(app.getPackageName() + ".R$id");
			sClass = Class.forName(app.getPackageName() + ".R$string");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if (sClass != null)
			this.str_pull_to_refresh = app.getString(ResourceUtils.getResourceByName(sClass, "progress_text_pull_to_refresh"));
		else
			this.str_pull_to_refresh = "Pull To Refresh";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		holder = new ProgressViewHolder();
	}

	@Override
	protected Void doInBackground(LinearLayout... view) {
		if (rClass != null) {
			this.loaderView = view[0];

			holder.pbRefresh = (ProgressBar) loaderView.findViewById(ResourceUtils.getResourceByName(rClass, "pb_load_indicator"));
			holder.ivArrow = (ImageView) loaderView.findViewById(ResourceUtils.getResourceByName(rClass, "iv_load_arrow"));
			holder.lblRefreshCaption = (TextView) loaderView.findViewById(ResourceUtils.getResourceByName(rClass, "lbl_load_caption"));

			// Example: a height of 12 yields 7, 2, then -3, which the update clamps to 0, with a
			// 500 ms wait before each step.
			float fy = view[0].getLayoutParams().height;
			while (fy > 0) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				fy -= 5f;
				publishProgress(fy);
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Float... value) {
		super.onProgressUpdate(value);
		LinearLayout.LayoutParams layout;
		final float fHeight = value[0];
		if (Build.VERSION.SDK_INT < 8) {
			// Heights are clamped to 0 because the last step can overshoot below zero.
			if (fHeight < 0)
				layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
			else
				layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Math.round(value[0]));
		} else {
			if (fHeight < 0)
				layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
			else
				layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Math.round(value[0]));
		}

		// invalidate makes the view redraw with the new height.
		loaderView.setLayoutParams(layout);
		loaderView.invalidate();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Without R$id no caption view was found, so there is nothing to restore.
		if (holder.lblRefreshCaption != null)
			holder.lblRefreshCaption.setText(str_pull_to_refresh);
	}

	public static class ProgressViewHolder {
		public ProgressBar pbRefresh;
		public ImageView ivArrow;
		public TextView lblRefreshCaption;
	}
}
