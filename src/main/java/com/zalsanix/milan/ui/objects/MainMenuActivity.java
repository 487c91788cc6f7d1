package com.zalsanix.milan.ui.objects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.about.AboutActivity;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.FavoriteOffersListExActivity;
import com.zalsanix.milan.ui.activity.lists.FeaturedOffersListActivity;
import com.zalsanix.milan.ui.activity.lists.GuideListActivity;
import com.zalsanix.milan.ui.activity.lists.LBProductSearchImageListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsNearListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferActivityListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferSearchImagesListActivity;
import com.zalsanix.milan.ui.activity.lists.ProductSearchImageListActivity;
import com.zalsanix.milan.ui.activity.lists.SavedLocationsListActivity;
import com.zalsanix.milan.ui.activity.promo.screens.MilanHomeScreenActivity;
import com.zalsanix.milan.ui.activity.promo.screens.MilanPromoCodeActivty;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.helper.MilanHelpDialog;
import com.zalsanix.milan.ui.notifications.MilanNotificationsActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * This base activity gives every screen the shared options menu. It trims menu items using string
 * resource flags and the current screen class, and restyles the platform's icon menu item views.
 */
public class MainMenuActivity extends MilanGoogleTrackingActivity
{
	/**
	 * This is the request code used when starting the links page for a result.
	 */
	public final static int RADIUS_SELECT = 1;

	// These attributes are used by the method addOptionsMenuHackerInflaterFactory()
	static Class<?> IconMenuItemView_class = null;
	/**
	 * These static fields live for the whole process and are shared by every activity built on
	 * this class.
	 */
	static Constructor<?> IconMenuItemView_constructor = null;
	/**
	 * This matches the (Context, AttributeSet) constructor that the inflater itself calls.
	 * getConstructor finds only public constructors with exactly these parameter types.
	 */
	private static final Class<?>[] standard_inflater_constructor_signature = new Class<?>[] {
		Context.class, AttributeSet.class
	};

	// This attribute is used by methods to keep track of the help screen
	MilanHelpDialog dialog_help;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// LayoutInflater allows a factory to be set only once per inflater and throws
		// IllegalStateException on a second call. It also affects only inflations that happen
		// after this point. Subclasses should therefore not install their own factory on the same
		// inflater.
		addOptionsMenuHackerInflaterFactory ();
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();

		// Mode 0 is MODE_PRIVATE. The flag is written right after the dialog is shown, so the help
		// appears only on the first resume after install or a data clear, even if it is dismissed
		// at once.
		SharedPreferences settings = getSharedPreferences ("SEEN_HELP", 0);
		SharedPreferences.Editor editor = settings.edit ();

		if (!settings.getBoolean ("HelpFileSeen", false)) {
			dialog_help = new MilanHelpDialog (this, R.style.CustomDialogTheme);
			dialog_help.show ();

			editor.putBoolean ("HelpFileSeen", true);
			// commit writes synchronously. A later activity resuming reads true and does not show
			// the help again.
			editor.commit ();
		}
	}

	/**
	 * The public method with a single View parameter has the form a layout's android:onClick
	 * attribute needs. Renaming it breaks any layout that names it.
	 */
	public void onClickMenu (View v)
	{
		openOptionsMenu ();
	}

	public void onClickHome (View v)
	{
		// The home button goes back one step rather than opening the home screen.
		onBackPressed ();
	}
	// ##################################################################################
	// OPTIONS MENU
	// ##################################################################################

	// Creates the Options Menu
    @Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.milan_lib_ui_main_menu, menu);
		return true;
	}

	// Prepare the Options Menu
    @Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// The menu is cleared and reinflated on every prepare, so each rule below starts from the
		// full menu. Without this, items removed for one screen or setting would stay missing the
		// next time the menu opens.
		menu.clear ();

		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.milan_lib_ui_main_menu, menu);

		// Adds an empty item and removes it right away
		MenuItem exitem = menu.add ("");
		menu.removeItem (exitem.getItemId ());

		// Each rule has its own try block, so a missing string or id, or a null reference, skips
		// only that one rule. The rules after it still run.
		try {
			// A link string whose value is exactly "REMOVE" hides the matching social item. Any
			// other value, including an empty one, keeps the item.
			if (getString (R.string.facebook_page_link).equals ("REMOVE")) {
				menu.removeItem (R.id.milan_on_facebook);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		} catch (NullPointerException npe) {
			// Do nothing
		}

		try {
			if (getString (R.string.twitter_page_link).equals ("REMOVE")) {
				menu.removeItem (R.id.milan_on_twitter);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		} catch (NullPointerException npe) {
			// Do nothing
		}

		// Shopping is removed when we are in the category list or category select screen,
		// or when the uses_main_categories strings.xml tag is set to false
		try {
			// getClass() == matches the exact runtime class only. A subclass of any screen named
			// in these checks does not count as that screen, and its item is kept.
			if ((this.getClass() == CategoryListActivity.class)
				||
				(this.getClass() == milanapp.getCategorySelectClass()))
			{
				menu.removeItem (R.id.menu_app_shopping);
			} else {
				if (getString (R.string.uses_main_categories).contentEquals ("false")) {
					menu.removeItem (R.id.menu_app_shopping);
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		} catch (NullPointerException npe) {
			// Do nothing
		}

		// If the uses_events strings.xml tag is set to false, we disable events option
		// events option is also removed when we are in event list screen
		try {
			if (getString (R.string.uses_events).equals ("false")) {
				menu.removeItem (R.id.menu_app_news_events);
			} else {
				if (this.getClass() == OfferActivityListActivity.class) {
					menu.removeItem (R.id.menu_app_news_events);
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		} catch (NullPointerException npe) {
			// Do nothing
		}

		// If the uses_locations_near strings.xml tag is set to false, we disable locations near option
		// locations near option is also removed when we are in locations near list screen
		try {
			if (getString (R.string.uses_locations_near).equals ("false")) {
				menu.removeItem (R.id.menu_app_locations_near);
			} else {
				if (this.getClass() == LocationsNearListActivity.class) {
					menu.removeItem (R.id.menu_app_locations_near);
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		} catch (NullPointerException npe) {
			// Do nothing
		}

		// Offers near option is removed when we are in offers near list screen
		try {
			if (this.getClass() == OfferNearListActivity.class) {
				menu.removeItem (R.id.menu_app_offers_near);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		} catch (NullPointerException npe) {
			// Do nothing
		}

		// Saved stores option is removed when we are in saved stores list screen
		try {
			if (this.getClass() == SavedLocationsListActivity.class) {
				menu.removeItem (R.id.menu_app_saved_stores);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing... it has previously not been set
		} catch (NullPointerException npe) {
			// Do nothing... it has previously not been set
		}

		// If disableEvents strings.xml tag is set to true, we disable events option
		// Also events option is also removed when we are in events list screen
		try {
			// Events are hidden when either uses_events is "false" or disableEvents is "true". The
			// current-screen check sits in both rules. Removing an id a second time leaves the
			// menu unchanged.
			if (getString (R.string.disableEvents).equals ("true")) {
				menu.removeItem (R.id.menu_app_news_events);
			} else {
				if (this.getClass() == OfferActivityListActivity.class) {
					menu.removeItem (R.id.menu_app_news_events);
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing... it has previously not been set
		} catch (NullPointerException npe) {
			// Do nothing... it has previously not been set
		}

		// if disableGuide strings.xml tag is set to true, we disable guide option
		// Also guide option is also removed when we are in guide list screen
		try {
			if (getString (R.string.disableGuide).equals ("true")) {
				menu.removeItem (R.id.menu_app_guide);
			} else {
				if (this.getClass() == GuideListActivity.class) {
					menu.removeItem (R.id.menu_app_guide);
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing... it has previously not been set
		} catch (NullPointerException npe) {
			// Do nothing... it has previously not been set
		}

		// if disableHome strings.xml tag is set to true, or neither home nor promo is used, we disable home option
		// Also home option is also removed when we are in home screen
		try {
			// The order matters here. disableHome "true" wins first. Next, home is hidden when
			// both uses_home and uses_promo are "false". Only after that is the current screen
			// checked.
			if (getString (R.string.disableHome).contentEquals ("true")) {
				menu.removeItem (R.id.menu_app_home);
			} else if ((getString (R.string.uses_home).contentEquals ("false")) && (getString (R.string.uses_promo).contentEquals ("false"))) {
				menu.removeItem (R.id.menu_app_home);
			} else if (this.getClass() == MilanHomeScreenActivity.class) {
				menu.removeItem (R.id.menu_app_home);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing... it has probably not been set
		} catch (NullPointerException npe) {
			// Do nothing... it has probably not been set
		}

		// This option is disabled if uses_coupon_book strings.xml tag is set to false
		// It is also disabled if we are in coupon book screen
		try {
			if (getString (R.string.uses_coupon_book).equals ("false")) {
				menu.removeItem (R.id.menu_app_coupon_book);
			} else {
				if ((this.getClass() == FavoriteOffersListActivity.class)
					||
					(this.getClass() == FavoriteOffersListExActivity.class))
				{
					menu.removeItem (R.id.menu_app_coupon_book);
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		} catch (NullPointerException npe) {
			// Do nothing
		}

		// This option is disabled if uses_featured strings.xml tag is set to false
		// It is also disabled if we are in featured offers screen
		try {
			if (getString (R.string.uses_featured).equals ("false")) {
				menu.removeItem (R.id.menu_app_featured);
			} else if (this.getClass() == FeaturedOffersListActivity.class) {
				menu.removeItem (R.id.menu_app_featured);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		} catch (NullPointerException npe) {
			// Do nothing
		}

		// Removes product search items that we are not supposed to have in application
		//   as well as the one related product search group that we are currently browsing
		try {
			// When product search is off, all five product items are removed without checking
			// whether they exist. When it is on, each group item is kept only if its group is
			// loading. The item for the screen's own group is then removed as well. For example,
			// with only "default" and "food" loading, ProductSearchImageListActivity on group
			// "food" leaves just the "default" item.
			if (!milanapp.isLoadingForProductSearch()) {
				menu.removeItem (R.id.menu_app_product_search);
				menu.removeItem (R.id.menu_app_product_search_default);
				menu.removeItem (R.id.menu_app_product_search_food);
				menu.removeItem (R.id.menu_app_product_search_psa);
				menu.removeItem (R.id.menu_app_product_search_onna);
			} else {
				if (!milanapp.isLoadingForProduct ("default")) {
					if (menu.findItem (R.id.menu_app_product_search_default) != null) {
						menu.removeItem (R.id.menu_app_product_search_default);
					}
				}

				if (!milanapp.isLoadingForProduct ("food")) {
					if (menu.findItem (R.id.menu_app_product_search_food) != null) {
						menu.removeItem (R.id.menu_app_product_search_food);
					}
				}

				if (!milanapp.isLoadingForProduct ("psa")) {
					if (menu.findItem (R.id.menu_app_product_search_psa) != null) {
						menu.removeItem (R.id.menu_app_product_search_psa);
					}
				}

				if (!milanapp.isLoadingForProduct ("onna")) {
					if (menu.findItem (R.id.menu_app_product_search_onna) != null) {
						menu.removeItem (R.id.menu_app_product_search_onna);
					}
				}

				// Default group has a "" value, so check for that explicitly
				if (!milanapp.isLoadingForProduct ("")) {
					if (menu.findItem (R.id.menu_app_product_search) != null) {
						menu.removeItem (R.id.menu_app_product_search);
					}
				}

				if (this.getClass() == ProductSearchImageListActivity.class) {
					String group_name = ((ProductSearchImageListActivity) this).getGroupName();
					// A null group name throws NullPointerException here, which ends this block.
					// Removals already made above stay in effect.
					if ((group_name.contentEquals ("")) && (menu.findItem (R.id.menu_app_product_search) != null)) {
						menu.removeItem (R.id.menu_app_product_search);
					} else if ((group_name.contentEquals ("default")) && (menu.findItem (R.id.menu_app_product_search_default) != null)) {
						menu.removeItem (R.id.menu_app_product_search_default);
					} else if ((group_name.contentEquals ("food")) && (menu.findItem (R.id.menu_app_product_search_food) != null)) {
						menu.removeItem (R.id.menu_app_product_search_food);
					} else if ((group_name.contentEquals ("psa")) && (menu.findItem (R.id.menu_app_product_search_psa) != null)) {
						menu.removeItem (R.id.menu_app_product_search_psa);
					} else if ((group_name.contentEquals ("onna")) && (menu.findItem (R.id.menu_app_product_search_onna) != null)) {
						menu.removeItem (R.id.menu_app_product_search_onna);
					}
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing... Products do not essential to be there
		} catch (NullPointerException npe) {
			// Do nothing... Products do not essential to be there
		}

		// Removes lb product search items that we are not supposed to have in application
		//   as well as the one related product search group that we are currently browsing
		try {
			// This mirrors the product search rules for the location-based items, using
			// isLoadingForLocationsHaving in place of isLoadingForProduct. The group-to-id mapping
			// is the same.
			if (!milanapp.isLoadingForLocationsHaving()) {
				menu.removeItem (R.id.menu_app_lb_product_search);
				menu.removeItem (R.id.menu_app_lb_product_search_default);
				menu.removeItem (R.id.menu_app_lb_product_search_food);
				menu.removeItem (R.id.menu_app_lb_product_search_psa);
				menu.removeItem (R.id.menu_app_lb_product_search_onna);
			} else {
				if (!milanapp.isLoadingForLocationsHaving ("default")) {
					if (menu.findItem (R.id.menu_app_lb_product_search_default) != null) {
						menu.removeItem (R.id.menu_app_lb_product_search_default);
					}
				}

				if (!milanapp.isLoadingForLocationsHaving ("food")) {
					if (menu.findItem (R.id.menu_app_lb_product_search_food) != null) {
						menu.removeItem (R.id.menu_app_lb_product_search_food);
					}
				}

				if (!milanapp.isLoadingForLocationsHaving ("psa")) {
					if (menu.findItem (R.id.menu_app_lb_product_search_psa) != null) {
						menu.removeItem (R.id.menu_app_lb_product_search_psa);
					}
				}

				if (!milanapp.isLoadingForLocationsHaving ("onna")) {
					if (menu.findItem (R.id.menu_app_lb_product_search_onna) != null) {
						menu.removeItem (R.id.menu_app_lb_product_search_onna);
					}
				}

				// Default group has a "" value, so check for that explicitly
				if (!milanapp.isLoadingForLocationsHaving ("")) {
					if (menu.findItem (R.id.menu_app_lb_product_search) != null) {
						menu.removeItem (R.id.menu_app_lb_product_search);
					}
				}

				if (this.getClass() == LBProductSearchImageListActivity.class) {
					String group_name = ((LBProductSearchImageListActivity) this).getGroupName();
					if ((group_name.contentEquals ("")) && (menu.findItem (R.id.menu_app_lb_product_search) != null)) {
						menu.removeItem (R.id.menu_app_lb_product_search);
					} else if ((group_name.contentEquals ("default")) && (menu.findItem (R.id.menu_app_lb_product_search_default) != null)) {
						menu.removeItem (R.id.menu_app_lb_product_search_default);
					} else if ((group_name.contentEquals ("food")) && (menu.findItem (R.id.menu_app_lb_product_search_food) != null)) {
						menu.removeItem (R.id.menu_app_lb_product_search_food);
					} else if ((group_name.contentEquals ("psa")) && (menu.findItem (R.id.menu_app_lb_product_search_psa) != null)) {
						menu.removeItem (R.id.menu_app_lb_product_search_psa);
					} else if ((group_name.contentEquals ("onna")) && (menu.findItem (R.id.menu_app_lb_product_search_onna) != null)) {
						menu.removeItem (R.id.menu_app_lb_product_search_onna);
					}
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing... Products do not essential to be there
		} catch (NullPointerException npe) {
			// Do nothing... Products do not essential to be there
		}

		// Removes Offer Search option that we are not supposed to have in application
		//   as well as the offers search option that we are currently in (if it is ever shown, that is)
		try {
			if (getString (R.string.uses_offer_images_search).equals ("false")) {
				menu.removeItem (R.id.menu_app_offers_search);
			} else if (this.getClass() == OfferSearchImagesListActivity.class) {
				menu.removeItem (R.id.menu_app_offers_search);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		} catch (NullPointerException npe) {
			// Do nothing
		}

		// Remove PhotoShare option if there is not a need by the application
		try {
			if (getString (R.string.uses_app_photoshare).equals ("false")) {
				menu.removeItem (R.id.menu_app_photo);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing... PhotoShare not essential to be there
		} catch (NullPointerException npe) {
			// Do nothing... PhotoShare not essential to be there
		}

		// This runs after all removals. The menu is shown only if the superclass returns true.
		return super.onPrepareOptionsMenu (menu);
	}

    @Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
	}

	// Reacts to each option menu item selection
    @Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		try {
			if (item.getItemId () == R.id.milan_on_facebook) {
				Intent web_site = new Intent (this, WebSiteViewerActivity.class);
				web_site.putExtra ("url", getResources().getString (R.string.facebook_page_link));
				startActivity (web_site);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.milan_on_twitter) {
				Intent web_site = new Intent (this, WebSiteViewerActivity.class);
				web_site.putExtra ("url", getResources().getString (R.string.twitter_page_link));
				startActivity (web_site);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.feedback_and_support) {
				// This sends to the single support address from resources, with a fixed subject
				// and an empty body. The "text/html" type determines which apps are offered to
				// handle it.
				Intent emailIntent = new Intent (android.content.Intent.ACTION_SEND);
				emailIntent.setType ("text/html");
				emailIntent.putExtra (android.content.Intent.EXTRA_EMAIL, new String[]{getString (R.string.support_email_to)});
				emailIntent.putExtra (android.content.Intent.EXTRA_SUBJECT, getString (R.string.feedback_support_email_subject));
				emailIntent.putExtra (android.content.Intent.EXTRA_TEXT, "");
				startActivity (emailIntent);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.about_milan_marketplace) {
				Intent about = new Intent (this, AboutActivity.class);
				startActivity (about);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.milan_notifications) {
				Intent notification = new Intent (this, MilanNotificationsActivity.class);
				startActivity (notification);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_help) {
				dialog_help = new MilanHelpDialog (this, R.style.CustomDialogTheme);
				dialog_help.show ();
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_home) {
				Intent intent = new Intent (getApplicationContext(), MilanHomeScreenActivity.class);
				startActivity (intent);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_shopping) {
				// Shopping opens the home screen when uses_home is "true". Otherwise it opens the
				// category select class supplied by milanapp.
				if (getString (R.string.uses_home).contentEquals ("true")) {
					Intent intent = new Intent (getApplicationContext(), MilanHomeScreenActivity.class);
					startActivity (intent);
				} else {
					Intent intent = new Intent (getApplicationContext(), milanapp.getCategorySelectClass());
					startActivity (intent);
				}
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			// The product search branches below do not return after starting the activity. Control
			// passes through the remaining id checks, none of which match, and ends in
			// super.onOptionsItemSelected.
			if (item.getItemId () == R.id.menu_app_product_search) {
				Intent intent = new Intent (getApplicationContext(), ProductSearchImageListActivity.class);
				// With FLAG_ACTIVITY_SINGLE_TOP, if the target is already on top of the task, it
				// receives onNewIntent with the new extras instead of a second instance being
				// created.
				intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_product_search_default) {
				// The group travels in the "group_name_tag" extra. The unsuffixed item sends no
				// extra at all.
				Intent intent = new Intent (getApplicationContext(), ProductSearchImageListActivity.class);
				intent.putExtra ("group_name_tag", "default");
				intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_product_search_food) {
				Intent intent = new Intent (getApplicationContext(), ProductSearchImageListActivity.class);
				intent.putExtra ("group_name_tag", "food");
				intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_product_search_psa) {
				Intent intent = new Intent (getApplicationContext(), ProductSearchImageListActivity.class);
				intent.putExtra ("group_name_tag", "psa");
				intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_product_search_onna) {
				Intent intent = new Intent (getApplicationContext(), ProductSearchImageListActivity.class);
				intent.putExtra ("group_name_tag", "onna");
				intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_lb_product_search) {
				Intent intent = new Intent (getApplicationContext(), LBProductSearchImageListActivity.class);
				// No group: the screen reads the extras, finds no group and searches all stores.
				intent.putExtras (new Bundle ());
				intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_lb_product_search_default) {
				Intent intent = new Intent (getApplicationContext(), LBProductSearchImageListActivity.class);
				intent.putExtra ("group_name_tag", "default");
				intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_lb_product_search_food) {
				Intent intent = new Intent (getApplicationContext(), LBProductSearchImageListActivity.class);
				intent.putExtra ("group_name_tag", "food");
				intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_lb_product_search_psa) {
				Intent intent = new Intent (getApplicationContext(), LBProductSearchImageListActivity.class);
				intent.putExtra ("group_name_tag", "psa");
				intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_lb_product_search_onna) {
				Intent intent = new Intent (getApplicationContext(), LBProductSearchImageListActivity.class);
				intent.putExtra ("group_name_tag", "onna");
				intent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_offers_search) {
				Intent intent = new Intent (getApplicationContext(), OfferSearchImagesListActivity.class);
				startActivity (intent);
			}
		} catch (NoSuchFieldError nsfe) {
			// Do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_coupon_book) {
				Intent intent = new Intent (getApplicationContext(), FavoriteOffersListActivity.class);
				startActivity (intent);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_saved_stores) {
				Intent intent = new Intent (getApplicationContext(), SavedLocationsListActivity.class);
				startActivity (intent);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_featured) {
				Intent intent = new Intent (getApplicationContext(), FeaturedOffersListActivity.class);
				startActivity (intent);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_news_events) {
				Intent intent = new Intent (getApplicationContext(), OfferActivityListActivity.class);
				startActivity (intent);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_edit_promo_code) {
				// Refresh this to show that the promo code has not been set and prompt for it
				SharedPreferences sp = getSharedPreferences (MilanPromoCodeActivty.PROMO_PREF_KEY, 0);
				SharedPreferences.Editor edit = sp.edit ();
				edit.putBoolean (MilanPromoCodeActivty.PROMO_DID_SUBMIT_KEY, false);
				edit.commit ();

				Intent intent = new Intent (getApplicationContext(), MilanPromoCodeActivty.class);
				startActivity (intent);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_locations_near) {
				Intent intent = new Intent (getApplicationContext(), LocationsNearListActivity.class);
				startActivity (intent);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_offers_near) {
				Intent intent = new Intent (getApplicationContext(), OfferNearListActivity.class);
				startActivity (intent);
				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_photo) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					// The target activity is looked up by the application's package name plus a
					// fixed suffix, so it exists only in apps that ship such a class. If the class
					// is missing, the stack trace is printed and the item still counts as handled.
					app_class_package = Class.forName (getApplication ().getPackageName () + ".APP_PhotoShare");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}

				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_more) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".APP_LinksPage");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					// RADIUS_SELECT is the request code for this result. onActivityResult here
					// only passes the result on to the superclass.
					startActivityForResult (intent, RADIUS_SELECT);		// the intent will return a value
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}

				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_news_sports) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".DTNewsAndSportsActivity");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}

				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_espn_guide) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".ESPN_ActivityList");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}

				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_kccn_events) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".KCCN_Events");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}

				return true;
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_kccn_on_air_talent) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".KCCN_OnAirTalent");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}

				return true;
			}
		} catch (Exception e) {
			// getString is not defined... do nothing
		}

		try {
			// ESPN_Radio is tried first and KCCN_Radio second. If neither class exists, the item
			// falls through to the remaining checks and to the superclass.
			if (item.getItemId () == R.id.menu_app_on_air) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".ESPN_Radio");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();

					// Internet radio station can also be selected from KCCN
					try {
						app_class_package = Class.forName (getApplication ().getPackageName () + ".KCCN_Radio");
						Intent intent = new Intent (getApplicationContext(), app_class_package);
						startActivity (intent);
						return true;
					} catch (ClassNotFoundException ectwo) {
						ectwo.printStackTrace ();
					}
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_deal) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					// Unlike the photo, more, sports and guide items, a missing class here does
					// not return true. Control continues to the superclass handler.
					app_class_package = Class.forName (getApplication ().getPackageName () + ".BH_DealActivity");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_app_calendar) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".EventsCalendar");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_osl_events) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".OSLEventsListActivity");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_sgu_community) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".SGU_NewsListActivity");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_sgu_yellow_book) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".SGU_PhoneBook_Home");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		try {
			if (item.getItemId () == R.id.menu_gl_events) {
				Class <?> app_class_package = null;

				// Invoke the other activity only if was defined in the application
				try {
					app_class_package = Class.forName (getApplication ().getPackageName () + ".GL_CommunityNewsActivity");
					Intent intent = new Intent (getApplicationContext(), app_class_package);
					startActivity (intent);
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace ();
				}
			}
		} catch (NoSuchFieldError nsfe) {
			// getString is not defined... do nothing
		}

		if (item.getItemId () == R.id.menu_mpc_news) {
			Class <?> app_class_package = null;

			// Invoke the other activity only if was defined in the application
			try {
				// This class name includes a sub-package, feed.activities, below the application's
				// package.
				app_class_package = Class.forName (getApplication ().getPackageName () + ".feed.activities.MPC_FeedHomeActivity");
				Intent intent = new Intent (getApplicationContext(), app_class_package);
				startActivity (intent);
				return true;
			} catch (ClassNotFoundException e) {
				e.printStackTrace ();
			}
		}

		return super.onOptionsItemSelected (item);
	}

	// This method is used for making some settings on the options menu
	//   (as well as performing a hack)
	protected void addOptionsMenuHackerInflaterFactory()
	{
		// This is the activity window's inflater, the one the options menu views pass through.
		LayoutInflater infl = getLayoutInflater();

		// Hack the factory to set a listener to the icon views
		infl.setFactory (new LayoutInflater.Factory() {
			public View onCreateView (String name, Context context, AttributeSet attrs) {
				View v = null;

				// The factory only takes over the platform's internal icon menu item view, matched
				// by its class name. For every other tag it returns null, which makes the inflater
				// build the view as usual. If that internal class is absent or renamed on a
				// device, nothing here applies and the menu keeps its default look.
				if (name.equalsIgnoreCase ("com.android.internal.view.menu.IconMenuItemView")) {

					// try loading the class manually
					if (IconMenuItemView_class == null) {
						try {
							IconMenuItemView_class = MainMenuActivity.this.getClassLoader ().loadClass (name);
						}
						catch (ClassNotFoundException e){
							// do nothing
						}
					}

					// try getting the constructor
					if (IconMenuItemView_class != null) {
						if (IconMenuItemView_constructor == null){
							try {
								// Security and missing-constructor failures leave the constructor
								// null. The view is then inflated without restyling.
								IconMenuItemView_constructor = IconMenuItemView_class.getConstructor (standard_inflater_constructor_signature);
							}
							catch (SecurityException e){
								// do nothing
							}
							catch (NoSuchMethodException e){
								// do nothing
							}
						}

						// try getting the view
						if (IconMenuItemView_constructor != null) {

							Object o;

							try {
								o =  IconMenuItemView_constructor.newInstance (new Object[] {
									context, attrs
								});

								if(o == null){
									return null;
								}

								v = (View) o;
							}
							catch (IllegalArgumentException e){
								// do nothing
							}
							catch (InstantiationException e){
								// do nothing
							}
							catch (IllegalAccessException e){
								// do nothing
							}
							catch (InvocationTargetException e){
								// do nothing
							}
						}
					}
				}

				if (v != null) {
					final View v_local = v;

					// We post the block of code to be executed immediately after the menu is created
					//   since we can't set its look before it's been made
					new Handler().post (new Runnable() {
						public void run() {
							v_local.setBackgroundColor (Color.BLACK);

							v_local.setOnTouchListener (new View.OnTouchListener (){
								@Override
								public boolean onTouch (View v, MotionEvent me) {

									// Press and drag show light grey. Release, cancel or a touch
									// outside the item restores black.
									switch (me.getAction ()) {
										// Clicking or holding down on an entry on the options menu
										case MotionEvent.ACTION_DOWN:
										// Hovering ("dragging") over the item we have touched
										case MotionEvent.ACTION_MOVE: {
											v.setBackgroundColor (Color.LTGRAY);
											break;
										}

										// Releasing, cancelling or touching outside the item
										case MotionEvent.ACTION_CANCEL:
										case MotionEvent.ACTION_OUTSIDE:
										case MotionEvent.ACTION_UP: {
											v.setBackgroundColor (Color.BLACK);
											break;
										}
									}

									// Returning false leaves the touch unconsumed, so the menu's
									// own click handling still fires. Returning true would change
									// the colours but stop the item from being selected.
									return false;
								}

							});
							Log.i ("MainMenuActivity OptionsMenuEdit", "Bacground set to black.");

							// Only a TextView can take a text colour. Any other view keeps the
							// black background and touch listener set above and skips the text
							// colour.
							try {
								TextView tv = (TextView) v_local;
								tv.setTextColor (Color.WHITE);
								Log.i ("MainMenuActivity OptionsMenuEdit", "Foreground set to white");
							} catch (ClassCastException cce) {
								//do nothing... just avoid the crash
							}
						}
					});
				}

				// A null return tells the inflater to create the view itself. A non-null view is
				// used as is.
				return v;
			}
		});
	}
}
