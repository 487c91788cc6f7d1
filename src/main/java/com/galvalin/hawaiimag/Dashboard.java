/*
 * Shared base for the app's dashboard screens: it adds News and Guide entries to the inherited
 * options menu, routes taps on the home grid's buttons to the matching screens, and supplies
 * helpers for going home, setting a title from the activity label and showing debug messages. The
 * lifecycle overrides only pass through to the superclass. Each launch method starts its screen
 * from the application context with a plain intent. The eat, shop and play buttons share one list
 * screen and differ only in the group tag they pass.
 */
package com.galvalin.hawaiimag;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalin.hawaiimag.guides.GuidesFeedsActivity;
import com.galvalin.hawaiimag.sharephoto.SharePhotoActivity;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.LBProductSearchImageListActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

/**
 * Declared abstract, so each screen subclasses it rather than launching it directly.
 */
public abstract class Dashboard extends MainMenuActivity {

	ProgressDialog myProgressDialog = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClickHome(View v) {
		this.goHome(this);
	}

	@Override
	public void onClickMenu(View v) {
		// The header menu button opens the same options menu that the device menu key shows,
		// including the News and Guide items.
		this.openOptionsMenu();
	}

	/**
	 * The app's News and Guide screens join the library's menu on the app's own screens, which
	 * handle them below.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The superclass result is returned unchanged, so the added items never decide whether the
		// menu is shown.
		boolean value = super.onPrepareOptionsMenu(menu);
		menu.add(Menu.NONE, R.id.menu_news, Menu.NONE, "News");
		menu.add(Menu.NONE, R.id.menu_guides, Menu.NONE, "Guide");
		return value;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the two ids added above are handled here; every other item falls through to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.menu_news:
			launchNewsActivity();
			return true;
		case R.id.menu_guides:
			launchGuidesActivity();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onClickFeature(View v) {

		// Unlisted ids are ignored, so a new grid button does nothing until it gets a case here.
		switch (v.getId()) {
		
		case R.id.home_btn_news:
			launchNewsActivity();
			break;
		case R.id.home_btn_guide:
			launchGuidesActivity();
			break;
		case R.id.home_btn_calendar:
			launchEventsActivity();
			break;
		case R.id.home_btn_eat: {
			Intent intent = new Intent(getApplicationContext(), LBProductSearchImageListActivity.class);
			intent.putExtra("group_name_tag", "food");
			// SINGLE_TOP hands the intent to the list screen when it is already on top instead of
			// stacking a second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		}
		case R.id.home_btn_shop: {
			Intent intent = new Intent(getApplicationContext(), LBProductSearchImageListActivity.class);
			intent.putExtra("group_name_tag", "default");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		}
		case R.id.home_btn_play: {
			Intent intent = new Intent(getApplicationContext(), LBProductSearchImageListActivity.class);
			intent.putExtra("group_name_tag", "psa");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		}
		case R.id.home_btn_more:
			launchLinksPageActivity();
			break;
		default:
			break;
		}
	}
	
	public void launchNewsActivity() {
		startActivity(new Intent(getApplicationContext(), NewsFeeds.class));
	}

	public void launchEventsActivity() {
		startActivity(new Intent(getApplicationContext(), EventsFeedsActivity.class));
	}

	public void launchGuidesActivity() {
		startActivity(new Intent(getApplicationContext(), GuidesFeedsActivity.class));
	}

	public void launchLinksPageActivity() {
		startActivity(new Intent(getApplicationContext(), APP_LinksPage.class));
	}

	public void launchSharePhotoActivity() {
		startActivity(new Intent(getApplicationContext(), SharePhotoActivity.class));
	}

	public void launchDealsActivity() {
		startActivity(new Intent(getApplicationContext(), CategoryListActivity.class));
	}

	public void launchMyListActivity() {
		startActivity(
				new Intent(getApplicationContext(), FavoriteOffersListActivity.class));
	}
	
	public void setTitleFromActivityLabel (int textViewId)
	{
	    // Null-safe: a layout without that view is left unchanged.
	    TextView tv = (TextView) findViewById (textViewId);
	    if (tv!=null) tv.setText(getTitle());     
	}

	public void goHome(Context context) {
		final Intent intent = new Intent(context, HomeActivity.class);
		// CLEAR_TOP finishes every activity above an existing HomeActivity in the task, so going
		// home from deep in the app does not leave those screens on the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public void toast(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Logs at debug level under this class's name and also toasts, so the text reaches both logcat
	 * and the screen.
	 */
	public void trace(String msg) {
        Log.d(Dashboard.class.getSimpleName(), msg);
        toast(msg);
	}
}
