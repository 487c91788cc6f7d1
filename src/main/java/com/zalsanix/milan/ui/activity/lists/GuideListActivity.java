/*
 * Shows paged guide locations as rows built by hand inside a scroll view, with map and refresh
 * buttons in the header. onResume registers a loading listener with the shared task manager and
 * does one of three things: it starts loading page 0, shows progress for a load already running,
 * or draws the list that the guide manager already holds. When a load finishes, the listener reads
 * the list back from the guide manager and sets hasMore. It then calls populateList to inflate one
 * row per location. Scrolling to the bottom requests the next page, while refresh and the menu
 * item go back to page 0; releasing a touch on a row opens that location.
 */
package com.zalsanix.milan.ui.activity.lists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.interfaces.LoadingDataInterfaces;
import com.zalsanix.milan.api.managers.GuideLocationsListManager;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.location.GuideLocationShowActivity;
import com.zalsanix.milan.ui.activity.map.LocationsMapActivity;
import com.zalsanix.milan.ui.objects.HeaderTextView;

import java.util.ArrayList;

public class GuideListActivity extends ListAndBannerActivity
{

	/**
	 * Latest list read from guideManager; it is the source for the rows and for the map extra.
	 */
	private ArrayList<GuideLocation> _guideLocations;
	/**
	 * Working list used only while populateList runs: filled from _guideLocations at the start and
	 * set to null at the end.
	 */
	private ArrayList<GuideLocation> _tempGuideLocations;
	private MilanTaskRunnerManager taskManager;
	private GuideLocationsListManager guideManager;
	/**
	 * Zero-based page passed to the task manager; the scroll-to-bottom handler raises it, and
	 * refresh, the menu item and a RESULT_OK for request code 1 reset it to 0.
	 */
	private int _pageNum = 0;
	private LinearLayout map_container, refresh_container;
	/**
	 * Set after each load and read by OnScrollTouch to decide whether another page is requested.
	 */
	private boolean hasMore;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ImageButton backButton = (ImageButton) findViewById(R.id.header_button_home);
		backButton.setImageResource(R.drawable.header_button_radius);

		// The loaded list is kept in guideManager rather than here, which is why onResume and
		// onPostExecute read it back from there.
		taskManager = MilanTaskRunnerManager.getInstance(milanapp);
		guideManager = GuideLocationsListManager.getInstance();
		tvHeaderText = (HeaderTextView) findViewById(R.id.titleBarTitle);
		tvHeaderText.setText(R.string.title_guide);

		findViewById(R.id.mapBttn).setOnClickListener(OnMapClickListener);
		// The touch listener on the scroll view drives paging.
		svList.setOnTouchListener(OnScrollTouch);

		// Rows go into lyList inside svList rather than the list view, so both are set to fill the
		// screen and the list view is hidden.
		lyList.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		svList.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		list.setVisibility(View.GONE);
		svList.setVisibility(View.VISIBLE);
		lyList.setVisibility(View.VISIBLE);

		map_container = (LinearLayout) findViewById(R.id.header_map_container);
		refresh_container = (LinearLayout) findViewById(R.id.header_refresh_container);

		btnRefresh.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				refresh();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The listener is set again on every resume so load callbacks reach this instance; it is
		// removed only in onBackPressed, not in onPause.
		taskManager.setGuideLocationsListener(loadingGuideLocationslistener);
		// If a list already exists but isUpdated is false, none of the branches runs and nothing
		// is redrawn.
		if (!taskManager.isLoadingGuideLocations() && !guideManager.getHasList())
		{
			taskManager.startloadingGuideLocations(loadingGuideLocationslistener, 0);
		}
		else if (taskManager.isLoadingGuideLocations())
		{
			refresh_container.setVisibility(View.GONE);
			showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
		}
		else if (guideManager.isUpdated() && guideManager.getHasList())
		{
			_guideLocations = guideManager.getGuideLocationsList();
			populateList();
			refresh_container.setVisibility(View.VISIBLE);
			map_container.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Stop listening for guide location updates
		taskManager.removeGuideLocationsListener();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// A NoSuchFieldError raised while checking the menu id is swallowed, and the item then
		// goes to the superclass handler.
		try
		{
			if (id == R.id.menu_app_guide)
			{
				_pageNum = 0;
				MilanTaskRunnerManager.getInstance((MilanApp) getApplication()).startloadingGuideLocations(
						loadingGuideLocationslistener, _pageNum);
				return true;
			}

		}
		catch (NoSuchFieldError e)
		{

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Only resets the page number; no load is started here.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			_pageNum = 0;
		}

	}

	View.OnClickListener OnMapClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The map opens only for a non-empty list, which is passed as a parcelable list extra.
			if (!_guideLocations.isEmpty())
			{
				Intent intent = new Intent(GuideListActivity.this, LocationsMapActivity.class);
				intent.putParcelableArrayListExtra("com.zalsanix.milan.m_guide_locs", _guideLocations);
				intent.putExtra("trackerViewName", getString(R.string.title_guide) + " Map ");
				startActivity(intent);
			}
		}
	};

	View.OnClickListener OnGuideClickListener = new View.OnClickListener()
	{
		// Does nothing; rows are opened by OnGuideTouchListener on ACTION_UP.
		public void onClick(View v)
		{
		}
	};

	View.OnTouchListener OnScrollTouch = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View view, MotionEvent arg1)
		{

			// The end of the list is reached when scrollY equals the content bottom minus the
			// viewport height: with a bottom of 2400 and a height of 800 this fires at scrollY
			// 1600. The equality is exact, and no page is requested while a load is running.
			if (svList.getScrollY() == lyList.getBottom() - svList.getHeight() && !taskManager.isLoadingGuideLocations())
			{
				if (!hasMore)
				{
					hideLoadingStatusBar();
				}
				else
				{
					_pageNum++;
					taskManager.startloadingGuideLocations(loadingGuideLocationslistener, _pageNum);

				}
			}
			// Returning false lets the scroll view go on handling the touch itself.
			return false;
		}
	};

	View.OnTouchListener OnGuideTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent e)
		{
			// Only views whose runtime class is named RelativeLayout get the highlight and the tap
			// handling.
			if (view.getClass().getSimpleName().contentEquals("RelativeLayout"))
			{
				switch (e.getAction())
				{
					// DOWN shows the pressed background and UP clears it and opens the row; CANCEL
					// and OUTSIDE clear it without opening, and MOVE keeps it.
					case MotionEvent.ACTION_DOWN:
						((RelativeLayout) view).setBackgroundResource(R.drawable.milan_lib_ui_item_bg_touch);
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
						((RelativeLayout) view).setBackgroundResource(0);
						loadGuideLocation(view);
						break;
					case MotionEvent.ACTION_CANCEL:
						((RelativeLayout) view).setBackgroundResource(0);
						break;
					case MotionEvent.ACTION_OUTSIDE:
						((RelativeLayout) view).setBackgroundResource(0);
						break;
				}
			}
			return false;
		}
	};

	private void loadGuideLocation(View v)
	{
		// The location was stored on the row under the LOC_OBJECT tag in populateList.
		GuideLocation clickedLoc = ((GuideLocation) v.getTag(R.integer.LOC_OBJECT));
		Intent intent = new Intent(GuideListActivity.this, GuideLocationShowActivity.class);
		intent.putExtra(GuideLocationShowActivity.GUIDE_LOCATION, clickedLoc);
		intent.putExtra("trackerViewName", "Guide Location: " + clickedLoc.get_name());
		startActivity(intent);

	}

	LoadingDataInterfaces.LoadingDataListener loadingGuideLocationslistener = new LoadingDataInterfaces.LoadingDataListener()
	{
		public void onProgressUpdate(String status)
		{
			// A status containing "Error:" or the localized error word plus a colon is shown as a
			// toast; any other status goes to the status bar.
			if (status.contains("Error:") || status.contains(getString(R.string.error)+":"))
			{
				Toast.makeText(GuideListActivity.this, status, Toast.LENGTH_LONG).show();
			}
			else
			{
				showLoadingStatusBar(status);
			}
		}

		public void onPreExecute()
		{

			// Hides the radius, refresh and map controls and clears the no-results message (-1)
			// while loading.
			findViewById(R.id.header_radius_container).setVisibility(View.GONE);
			btnRefresh.setVisibility(View.GONE);
			map_container.setVisibility(View.GONE);
			showNoResutls(-1);
			if (!isHidden)
			{
				showLoadingStatusBar(getString(R.string.progress_text_retrieving_data));
			}
		}

		public void onPostExecute()
		{
			findViewById(R.id.header_radius_container).setVisibility(View.VISIBLE);
			// The view jumps to the top after every load, including a next-page load.
			svList.scrollTo(0, 0);
			if (guideManager.getHasList() && guideManager.isUpdated())
			{
				_guideLocations = guideManager.getGuideLocationsList();

				// A full page of 10 means more pages may follow
				if (_guideLocations != null)
				{
					if (_guideLocations.size() > 0)
					{
						// A full page means more may follow: 10 items set hasMore true, while 7
						// items, an empty list or null set it false.
						if (_guideLocations.size() == 10)
						{
							hasMore = true;
						}
						else
						{
							hasMore = false;
						}
					}
					else
					{
						hasMore = false;
					}
				}
				else
				{
					hasMore = false;
				}
				map_container.setVisibility(View.VISIBLE);
				populateList();
			}
			else
			{
				// Runs when the manager has no updated list.
				showNoResutls(NO_FEED);
			}
			// Refresh comes back whatever the result of the load.
			btnRefresh.setVisibility(View.VISIBLE);

			hideLoadingStatusBar();
		}
	};

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void populateList()
	{
		try
		{
			if (_guideLocations != null)
			{
				if (_guideLocations.size() > 0)
				{
					showNoResutls(-1);
					// Old rows are removed only when the new list is non-empty.
					lyList.removeAllViews();
				}

				if (_tempGuideLocations == null)
					_tempGuideLocations = _guideLocations;
				else if (_tempGuideLocations.size() == 0)
					_tempGuideLocations = _guideLocations;
				if ((_guideLocations.size() > _tempGuideLocations.size()))
				{
					// Diff is amount of new members added
					View item = lyList.getChildAt(_guideLocations.size() - _tempGuideLocations.size() - 1);
					if (item != null)
					{// Show the divider
						ImageView iv = ((ImageView) item.findViewById(R.id.imgDivider));
						if (iv != null)
						{
							iv.setVisibility(View.VISIBLE);// Show divider on
							// last item
						}
					}
				}

				LocationsListActivity.ViewHolder holder = null;
				// size and location are used to hide the divider on the last row: with 3 items,
				// location 2 equals size - 1.
				int size = _tempGuideLocations.size();
				int location = 0;
				for (GuideLocation gl : _tempGuideLocations)
				{
					View item = inflater.inflate(R.layout.milan_lib_ui_list_item_location, lyList, false);

					holder = new LocationsListActivity.ViewHolder();
					holder.toptext = (TextView) item.findViewById(R.id.toptext);
					holder.bottomtext = (TextView) item.findViewById(R.id.bottomtext);
					holder.distance = (TextView) item.findViewById(R.id.distance);
					holder.image = (ImageView) item.findViewById(R.id.icon);
					holder.ivDeal = (ImageView) item.findViewById(R.id.ivDeal);
					holder.imgDivider = (ImageView) item.findViewById(R.id.imgDivider);
					holder.pbLoader = (ProgressBar) item.findViewById(R.id.pbLoader);
					// The holder and the location are both attached to the row; loadGuideLocation
					// reads back LOC_OBJECT.
					item.setTag(R.integer.VIEW_OBJECT, holder);
					item.setTag(R.integer.LOC_OBJECT, gl);

					holder.toptext.setText(gl.get_name());

					// Builds a two-line address such as "1 Main St\nSpringfield, IL 62701".
					String address = gl.get_address1() + "\n" + gl.get_city() + ", " + gl.get_state() + " "
							+ gl.get_zip();
					holder.bottomtext.setText(address);
					float distance = 0f;
					// A locale string of "EN" selects miles and anything else selects kilometres;
					// the unit label comes from unit_small.
					if (getString(R.string.locale).contentEquals("EN"))
						distance = LocationUtil.getDistanceInMilesToPoint(gl.get_lat(), gl.get_lng(),
								(MilanApp) getApplication());
					else
						distance = LocationUtil.getDistanceInKilometersToPoint(gl.get_lat(), gl.get_lng(),
								(MilanApp) getApplication());
					// Two decimals in the default locale, so 1.234 becomes "1.23".
					holder.distance.setText(String.format("%.2f", distance) + " " + getString(R.string.unit_small));

					String url = gl.get_icon_url();
					// A null or empty icon URL gets the default drawable, using the theme-aware
					// getDrawable on API 21 and above.
					if (url == null || url.contentEquals(""))
					{
						if (Build.VERSION.SDK_INT < 21)
							holder.image.setImageDrawable(getResources().getDrawable(
									R.drawable.milan_lib_ui_location_default_small));
						else
							holder.image.setImageDrawable(getResources().getDrawable(
									R.drawable.milan_lib_ui_location_default_small, getTheme()));
					}
					else
					{
						// A URL is treated as relative when it contains neither scheme in any
						// case, so "/img/a.png" becomes the API URL plus "/img/a.png".
						if (!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://"))
						{
							url = milanapp.getApiUrl() + gl.get_icon_url();
						}
						// Loads the image asynchronously; on success it fades the image in, and on
						// success or error it hides the row's progress bar.
						new ImageLoader().bind(holder.image, url, new ImageLoader.Callback()
						{
							public void onImageLoaded(ImageView imageView, String url)
							{
								final Animation imageAnimation = AnimationUtils.loadAnimation(GuideListActivity.this,
										android.R.anim.fade_in);
								imageView.setVisibility(View.VISIBLE);
								imageView.startAnimation(imageAnimation);

								View loader = ((View) imageView.getParent()).findViewById(R.id.pbLoader);
								if (loader != null)
								{
									loader.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public void onImageError(ImageView imageView, String url, Throwable error)
							{
								View loader = ((View) imageView.getParent()).findViewById(R.id.pbLoader);
								if (loader != null)
								{
									loader.setVisibility(View.INVISIBLE);
								}
								imageView.setVisibility(View.VISIBLE);

								if (Build.VERSION.SDK_INT < 21)
									imageView.setImageDrawable(getResources().getDrawable(
											R.drawable.milan_lib_ui_location_default_small));
								else
									imageView.setImageDrawable(getResources().getDrawable(
											R.drawable.milan_lib_ui_location_default_small, getTheme()));

							}
						});

						// Until the callback runs, the image is hidden, the spinner shows and the
						// default drawable stands in as a placeholder.
						holder.image.setVisibility(View.INVISIBLE);
						holder.pbLoader.setVisibility(View.VISIBLE);
						if (Build.VERSION.SDK_INT < 21)
							holder.image.setImageDrawable(getResources().getDrawable(
									R.drawable.milan_lib_ui_location_default_small));
						else
							holder.image.setImageDrawable(getResources().getDrawable(
									R.drawable.milan_lib_ui_location_default_small, getTheme()));
					}

					// The deal badge is always hidden for guide rows.
					holder.ivDeal.setVisibility(View.GONE);

					// hide last divider
					if (size - 1 == location)
					{
						holder.imgDivider.setVisibility(View.GONE);
					}
					else
					{
						holder.imgDivider.setVisibility(View.VISIBLE);
					}

					item.setFocusable(true);
					item.setFocusableInTouchMode(true);
					item.setOnClickListener(OnGuideClickListener);
					item.setOnTouchListener(OnGuideTouchListener);
					lyList.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));
					location++;
				}

				// "No feed" is shown only when both lists are empty; otherwise progress and the
				// message are cleared.
				if (_guideLocations.size() < 1 && _tempGuideLocations.size() < 1)
				{
					showNoResutls(NO_FEED);
				}
				else
				{
					hideLoadingStatusBar();
					showNoResutls(-1);
				}
			}
			else
			{
				showNoResutls(NO_FEED);
			}

			// Cleared so the next call takes the current _guideLocations again.
			_tempGuideLocations = null;
		}
		catch (Exception e)
		{
			// Any exception while building rows is shown as a toast with its message.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void refresh()
	{
		// Ignored while a load is running; otherwise it reloads from page 0.
		if (!taskManager.isLoadingGuideLocations())
		{
			_pageNum = 0;
			taskManager.startloadingGuideLocations(loadingGuideLocationslistener, _pageNum);
		}
	}
}
