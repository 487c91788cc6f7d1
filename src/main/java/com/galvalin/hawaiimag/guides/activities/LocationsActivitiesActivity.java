/*
 * Shows a location's bonus media one image at a time: a background task walks every media item of
 * every main activity in the list that LocationDetailsActivity keeps statically, and for each item
 * the UI thread creates an ImageView, loads the item's source into it and appends it to the
 * container layout. The two threads share only currentModel, which the loop sets and each progress
 * update reads when it runs. The static list must be set before this screen starts, and
 * LocationDetailsActivity sets it before it creates the button that opens this screen.
 */
package com.galvalin.hawaiimag.guides.activities;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.imageloader.ImageLoader;
import com.galvalin.hawaiimag.Dashboard;
import com.galvalin.hawaiimag.R;
import com.galvalin.hawaiimag.guides.gui.LocationDetailsActivity;
import com.galvalin.hawaiimag.guides.models.MainActivityModel;
import com.galvalin.hawaiimag.guides.models.MediaModel;

import java.util.List;

public class LocationsActivitiesActivity extends Dashboard {

	LoadModelImagesTask loadModelImagesTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guides_locations_activities_layout);
		
		List<MainActivityModel> mainActivityList =
			LocationDetailsActivity.getMainActivityList();
		loadModelImagesTask = new LoadModelImagesTask();
		// onCreate returns at once, and images are appended while the background loop advances.
		loadModelImagesTask.execute(mainActivityList);
		
		setTrackerName("HM Guides");
	}

	private class LoadModelImagesTask
		extends AsyncTask<List<MainActivityModel>, ImageView, Void> {

		/**
		 * onProgressUpdate reads this on the UI thread, so each update shows whichever item is
		 * current at the moment it runs.
		 */
		private MediaModel currentModel = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(List<MainActivityModel>... activityList) {
			List<MainActivityModel> mainActivityList = activityList[0];
			for(int i = 0; i < mainActivityList.size(); i++) {
				List<MediaModel> mediaModelList =
					mainActivityList.get(i).getMediaList();
				for (int j = 0; j < mediaModelList.size(); j++) {
					currentModel = mediaModelList.get(j);
					ImageView imageView = new ImageView(
							LocationsActivitiesActivity.this.getApplicationContext());
					publishProgress(imageView);
					try {
						// Each item adds a 300 ms pause, so for example 5 media items take about
						// 1.5 seconds to publish.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(ImageView... values) {
			super.onProgressUpdate(values);
 			ImageView imageView =
					new ImageView(LocationsActivitiesActivity.this.getApplicationContext());
 			ImageLoader imageLoader = new ImageLoader();
 			imageLoader.bind(imageView, currentModel.getSource(),
 					new ImageLoader.Callback() {
 						@Override
 						public void onImageLoaded(ImageView imageView, String url) {
 							imageView
 								.setAnimation(
 									AnimationUtils.loadAnimation(milanapp,
 											android.R.anim.fade_in));

 						}
 						@Override
 						public void onImageError(ImageView view, String url,
 								Throwable error) {
 							view.setImageResource(R.drawable.picture_empty);

 						}
 					}
 			);
 			imageView.setBackgroundColor(Color.BLACK);
			((LinearLayout) findViewById(R.id.container)).addView(imageView);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
