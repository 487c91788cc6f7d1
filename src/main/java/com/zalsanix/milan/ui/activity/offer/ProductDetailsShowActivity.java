/*
 * Shows the details of one offer. The offer arrives either as a serialized Offer in the intent
 * extras or as an id. For an id, the promo offer manager supplies it, loading it first if it does
 * not already hold it. displayProduct fills the title, details, price, link row, images and like
 * state, and runs from onPostCreate when the offer is at hand or from the loader's onComplete. The
 * like button toggles a rating kept in the "Offer_Rate" preferences under the offer id. The store
 * button opens the location screen from the location cache, loading the location first when it is
 * missing.
 */
package com.zalsanix.milan.ui.activity.offer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.assistants.OfferShowRatingAssistant;
import com.zalsanix.milan.api.managers.GCMPromoOffersManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.taskrunners.MilanGCMPromoProdLoader;
import com.zalsanix.milan.api.taskrunners.MilanStoreLocationLoader;
import com.zalsanix.milan.api.utils.ImageLoaderUtil;
import com.zalsanix.milan.api.utils.TrackUtil;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.gallery.GalleryShowActivity;
import com.zalsanix.milan.ui.activity.location.RestaurantLocationDetailsActivity;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;
import com.zalsanix.milan.ui.adapters.LocationGalleryImagesAdapter;
import com.zalsanix.milan.ui.objects.CustomGallerySliderView;
import com.zalsanix.milan.ui.objects.HeaderTextView;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

import java.util.Locale;

public class ProductDetailsShowActivity extends MainMenuActivity
{

	/**
	 * Extra key for a serialized Offer; when present it is used before PRODUCT_ID, and
	 * displayProduct reuses it as the key for handing the offer to the gallery screen.
	 */
	public static final String PRODUCT = "com.zalsanix.milan.api.pojos.Offer";
	public static final String FROM_LOCATION_DETAILS = "from_location_details";

	/**
	 * Keys for opening the screen by id; the presence of PRODUCT_ID makes onCreate treat the offer
	 * as a promo product and set isGCMProd.
	 */
	public static final String PRODUCT_ID = "product_id", PRODUCT_LOCATION_ID = "product_location_id",
			PRODUCT_SERVER_ID = "server_id", CACHED_IMAGE_PATH = "cached_image_path";

	private CustomGallerySliderView gallery_view;
	private ImageView iv_product_image;
	private ProgressBar pb_product_image;
	private TextView tv_title, tv_price, tv_details;
	private Button btn_show_store, btn_show_url;
	private ImageButton btn_image_zoom_out, btn_like;

	private RelativeLayout ly_product_url, rl_zoomed_image;
	private WebView wv_zoomed_image;

	private SharedPreferences.Editor sp_editor;
	/**
	 * Maps String.valueOf(offer id) to an int rating: 2 means liked, and 0 means not liked, which
	 * is also the default for an id with no entry.
	 */
	private SharedPreferences sp_rate;

	private Offer currentProduct;
	private String str_product_id, str_location_id, str_server_id;
	/**
	 * When _fromLocationDetails is true, displayProduct hides the store button; it stays false if
	 * the extra is missing or cannot be read.
	 */
	private boolean _fromLocationDetails, isGCMProd;
	private OfferLocationCacheManager offerLocationCacheManager;
	private GCMPromoOffersManager promoOfferManager;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_product_details_layout);

		offerLocationCacheManager = OfferLocationCacheManager.getInstance();
		// The manager gets this activity's listener, so its loading callbacks reach
		// loadOfferProductListener; onDestroy detaches it again.
		promoOfferManager = GCMPromoOffersManager
				.getInstance(loadOfferProductListener);

		sp_rate = milanapp.getSharedPreferences("Offer_Rate",
				Context.MODE_PRIVATE);
		sp_editor = sp_rate.edit();

		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			try
			{
				// Order of checks: a full Offer wins, then an id triggers a lookup, and anything
				// else closes the screen with a toast.
				if (extras.containsKey(PRODUCT))
					currentProduct = (Offer) extras.getSerializable(PRODUCT);
				else if (extras.containsKey(PRODUCT_ID))
				{
					str_product_id = extras.getString(PRODUCT_ID);
					str_location_id = extras.getString(PRODUCT_LOCATION_ID);
					str_server_id = extras.getString(PRODUCT_SERVER_ID);
					isGCMProd = true;
					// A product the manager already holds is shown through onPostCreate; otherwise
					// currentProduct stays null until the loader's onComplete assigns it and calls
					// displayProduct.
					if (promoOfferManager.hasProduct(str_product_id))
						currentProduct = promoOfferManager
								.getProduct(str_product_id);
					else
					{
						// A missing location id is passed as an empty string.
						if (str_location_id != null)
							promoOfferManager.startLoading(str_product_id,
									str_location_id, str_server_id, true);
						else
							promoOfferManager.startLoading(str_product_id, "",
									str_server_id, true);
					}
				}
				else
				{
					// If product is not in the appropriate format, show toast
					// message and exit
					Toast.makeText(milanapp,
							"Sorry, there was a problem showing this offer.",
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
			}
			catch (Exception e)
			{
				// If product is not in the appropriate format, show toast
				// message and exit
				Toast.makeText(milanapp,
						"Sorry, there was a problem showing this offer.",
						Toast.LENGTH_SHORT).show();
				// Any exception while reading the extras, such as a failed cast of the serialized
				// value, ends the activity the same way as an unrecognized format; the return
				// stops the views from being linked.
				finish();
				return;
			}
			try
			{
				// A failure while reading this flag is ignored and leaves it false.
				if (extras.containsKey(FROM_LOCATION_DETAILS))
					_fromLocationDetails = extras
							.getBoolean(FROM_LOCATION_DETAILS);
			}
			catch (Exception e)
			{
			}
			// Link Controls
			gallery_view = (CustomGallerySliderView) findViewById(R.id.gallery_view);
			iv_product_image = (ImageView) findViewById(R.id.iv_product_image);
			pb_product_image = (ProgressBar) findViewById(R.id.pb_product_image);
			tv_title = (TextView) findViewById(R.id.tv_title);
			tv_details = (TextView) findViewById(R.id.tv_details);
			tv_price = (TextView) findViewById(R.id.tv_price);
			ly_product_url = (RelativeLayout) findViewById(R.id.ly_product_url);

			rl_zoomed_image = (RelativeLayout) findViewById(R.id.rl_zoomed_image);
			wv_zoomed_image = (WebView) findViewById(R.id.wv_zoomed_image);
			btn_image_zoom_out = (ImageButton) findViewById(R.id.btn_image_zoom_out);
			btn_show_store = (Button) findViewById(R.id.btn_show_store);
			btn_like = (ImageButton) findViewById(R.id.btn_like);
			btn_show_url = (Button) findViewById(R.id.btn_show_url);

			// Fully transparent white
			wv_zoomed_image.setBackgroundColor(0x00FFFFFF);
			wv_zoomed_image.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			// Zoom is enabled on every device except those whose lowercased model name equals
			// "galaxy nexus".
			if (!android.os.Build.MODEL.toLowerCase().contentEquals(
					"galaxy nexus"))
			{
				wv_zoomed_image.getSettings().setSupportZoom(true);
				wv_zoomed_image.getSettings().setBuiltInZoomControls(true);
			}

			// Set ClickListeners
			btn_image_zoom_out.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					rl_zoomed_image.setVisibility(View.GONE);
					// clearCache(false) drops only the WebView's in-memory cache; onDestroy passes
					// true to remove the disk files as well.
					wv_zoomed_image.clearCache(false);

				}
			});

			btn_show_url.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent webIntent = new Intent(ProductDetailsShowActivity.this
							.getApplicationContext(), WebSiteViewerActivity.class);
					// The URL is read from currentProduct at click time; displayProduct shows the
					// link row only when that URL is non-empty.
					webIntent
							.putExtra(WebSiteViewerActivity.URL, currentProduct
									.getUrl());
					ProductDetailsShowActivity.this.startActivity(webIntent);
				}
			});

			btn_like.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Taps are ignored while a promo product is still loading and currentProduct
					// is null.
					if (currentProduct == null)
						return;
					int rate = 0;
					String str_id = String.valueOf(currentProduct.getId());
					int tag = sp_rate.getInt(str_id, 0);
					// A stored 0 means not yet liked, so a positive rating is posted; any other
					// stored value posts a neutral rating.
					if (tag == 0)
					{
						rate = 2;
						OfferShowRatingAssistant.postPositiveRating(milanapp,
								currentProduct,
								new OfferShowRatingAssistant.PostRatingListener()
								{

									@Override
									public void onPostFinished(boolean success)
									{

										// After a positive post, success stores 2 and failure
										// stores 0. For example, a failed post writes 0 and
										// unselects the button.
										int specialRate = 0;
										if (success)
										{
											specialRate = 2;
										}
										sp_editor.putInt(String
												.valueOf(currentProduct.getId()),
												specialRate);
										sp_editor.commit();
										btn_like.setSelected(specialRate == 2);

									}
								});
					}
					else
					{
						rate = 0;
						OfferShowRatingAssistant.postNeutralRating(milanapp,
								currentProduct,
								new OfferShowRatingAssistant.PostRatingListener()
								{

									@Override
									public void onPostFinished(boolean success)
									{
										// After a neutral post, success stores 0 and failure
										// stores 2, putting the like back.
										int specialRate = 2;
										if (success)
										{
											specialRate = 0;
										}
										sp_editor.putInt(String
												.valueOf(currentProduct.getId()),
												specialRate);
										sp_editor.commit();
										btn_like.setSelected(specialRate == 2);

									}
								});
					}
					// Stores the requested rating and flips the button without waiting for the
					// post result; the listener above writes its outcome-based value when it runs.
					sp_editor.putInt(str_id, rate);
					sp_editor.commit();
					btn_like.setSelected(rate == 2);
				}

			});
		}
		else
		{
			// Without any extras the views are never linked, and currentProduct stays null, so
			// onPostCreate skips displayProduct.
			Toast.makeText(milanapp,
					"Sorry, there was a problem showing this product.",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Only an offer available synchronously is shown here; otherwise
		// loadOfferProductListener.onComplete calls displayProduct.
		if (currentProduct != null)
			displayProduct();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Keeps the like button drawn above the gallery and image views that share its parent.
		btn_like.bringToFront();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (wv_zoomed_image != null)
		{
			// true also removes the WebView's disk cache files.
			wv_zoomed_image.clearCache(true);
		}

		if (promoOfferManager != null)
			promoOfferManager.removeListener();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onClickHome(View v)
	{
		// The home button just closes this screen.
		finish();
	}

	@Override
	public void onClickMenu(View v)
	{
		super.onClickMenu(v);
	}

	private void displayProduct()
	{
		try
		{
			// Offers in the "food" and "onna" groups get the heart icon; every other group gets
			// the rating drawable.
			if (!currentProduct.getGroup_name().contentEquals("food")
					&& !currentProduct.getGroup_name().contentEquals("onna"))
				btn_like.setImageResource(R.drawable.milan_lib_ui_rating_good);
			else
				btn_like.setImageResource(R.drawable.draw_like_heart_icon);

			// A non-empty headline also becomes the window title and the custom header title; a
			// null or empty one hides the title view.
			if (currentProduct.getHeadline() != null
					&& currentProduct.getHeadline().length() > 0)
			{
				tv_title.setText(currentProduct.getHeadline());
				setTitle(currentProduct.getHeadline());
				HeaderTextView headerTitleView = ((HeaderTextView) findViewById(R.id.titleBarTitle));
				headerTitleView.setText(currentProduct.getHeadline());

			}
			else
				tv_title.setVisibility(View.GONE);
			if (currentProduct.getDetails() != null
					&& currentProduct.getDetails().length() > 0)
				tv_details.setText(currentProduct.getDetails());
			else
				tv_details.setVisibility(View.GONE);
			if (currentProduct.getPrice() != null
					&& currentProduct.getPrice().length() > 0)
			{
				// For any locale other than Locale.JAPANESE the price gets a prefix, so "1,000"
				// shows as "Price: 1,000"; Locale.JAPANESE shows the raw string.
				if (milanapp.getAppLocale() != Locale.JAPANESE)
					tv_price.setText(String.format("Price: %s",
							currentProduct.getPrice()));
				else
					tv_price.setText(currentProduct.getPrice());
			}
			else
				tv_price.setVisibility(View.GONE);

			if (currentProduct.getUrl() != null
					&& currentProduct.getUrl().length() > 0)
				ly_product_url.setVisibility(View.VISIBLE);
			else
				ly_product_url.setVisibility(View.GONE);

			// The store button is labelled with the location name and opens that location through
			// viewStore.
			btn_show_store.setText(currentProduct.getLocation_name());
			btn_show_store.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					viewStore();
				}
			});
			if (_fromLocationDetails)
			{
				btn_show_store.setVisibility(View.GONE);
			}

			// Restores the like state from preferences; only a stored 2 shows as selected.
			int tag = sp_rate.getInt(String.valueOf(currentProduct.getId()), 0);

			btn_like.setSelected(tag == 2);

			// More than one image loads the swipeable gallery with the like button laid over it;
			// one or zero images load getImageurl into the single image view with its progress
			// bar.
			if (currentProduct.getImages().size() > 1)
			{
				LocationGalleryImagesAdapter imagesAdapter = new LocationGalleryImagesAdapter(
						this, currentProduct.getImages(), false, true, false);

				btn_like.bringToFront();
				RelativeLayout.LayoutParams buttonLikeLayoutParams = new RelativeLayout.LayoutParams(
						btn_like.getLayoutParams());
				// The margins are converted from dp to pixels. With a density of 2.0 the right
				// margin is 10 px; a 40 px page indicator then gives a bottom margin of 50 px,
				// placing the button above the indicator.
				float density = getResources().getDisplayMetrics().density;
				buttonLikeLayoutParams.rightMargin = (int) (5 * density);
				buttonLikeLayoutParams.bottomMargin = (int) (gallery_view
						.findViewById(R.id.gallery_page_indicator)
						.getLayoutParams().height + buttonLikeLayoutParams.rightMargin);
				buttonLikeLayoutParams.addRule(
						RelativeLayout.ALIGN_BOTTOM,
						R.id.rl_image_wrapper);
				// ALIGN_END needs API 17, so older versions align to the right edge instead;
				// ALIGN_END follows the layout direction.
				if (android.os.Build.VERSION.SDK_INT < 17)
					buttonLikeLayoutParams.addRule(
							RelativeLayout.ALIGN_RIGHT,
							R.id.rl_image_wrapper);
				else
					buttonLikeLayoutParams.addRule(
							RelativeLayout.ALIGN_END,
							R.id.rl_image_wrapper);
				btn_like.setLayoutParams(buttonLikeLayoutParams);

				gallery_view
						.loadGallery(
								imagesAdapter,
								new CustomGallerySliderView.CustomGallerySliderViewListener()
								{

									@Override
									public void zoomButtonClick(String imageURL)
									{
									}

									// Opens the full-screen gallery at the tapped position,
									// passing the offer and the index under
									// "selected_gallery_index".
									@Override
									public void galleryItemClick(int position)
									{
										Bundle bundle = new Bundle();
										bundle.putParcelable(
												PRODUCT,
												currentProduct);
										bundle.putInt(
												"selected_gallery_index",
												position);
										Intent i = new Intent(
												ProductDetailsShowActivity.this,
												GalleryShowActivity.class);
										i.putExtras(bundle);
										startActivity(i);

									}
								});

			}
			else
				// Show image
				ImageLoaderUtil.setImageToImageView(iv_product_image,
						pb_product_image, currentProduct.getImageurl());
		}
		catch (Exception e)
		{
			// Any failure is logged, and the screen keeps whatever was filled before the
			// exception.
			e.printStackTrace();
			Log.e("ProductDetailsShowActivity displayProduct()", e
					.getMessage() != null ? e.getMessage()
					: "Null");
		}
	}

	private void viewStore()
	{
		try
		{
			// A cached location opens its details screen, records the click with the location's
			// category id, and closes this screen.
			if (offerLocationCacheManager.getOfferLocations().containsKey(
					currentProduct.getLocation_id()))
			{
				Loc location = offerLocationCacheManager.getOfferLocations()
						.get(currentProduct.getLocation_id());

				Intent intent = new Intent(milanapp,
						RestaurantLocationDetailsActivity.class);
				intent
						.putExtra("com.zalsanix.milan.api.pojos.Loc",
								location);
				intent
						.putExtra("trackerViewName",
								currentProduct.getLocation_name());
				startActivity(intent);

				TrackUtil.GetInstance().trackLocationClick(location,
						String.valueOf(location.getCategoryId()), milanapp);
				finish();
			}
			else
				// Start loading location
				MilanStoreLocationLoader.loadStoreLocation(currentProduct
						.getLocation_id(), currentProduct
						.getLocation_click_price(), loadingStoreLocationListener);
		}
		catch (Exception e)
		{
			Log.e("Product Details Activity viewStore()", e.getMessage() != null ? e.getMessage()
					: "Null");
		}
	}

	/**
	 * Callbacks for the promo product load started in onCreate: a cancellable dialog while
	 * loading, then either display of the product or a toast and exit.
	 */
	MilanGCMPromoProdLoader.LoadingGCMOfferProdListener loadOfferProductListener = new MilanGCMPromoProdLoader.LoadingGCMOfferProdListener()
	{

		@Override
		public void onStart()
		{
			// Show progress dialog
			showLoadingDialog("", getString(R.string.progress_text_retrieving_data),
					new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the dialog, for example with the back key, cancels the
							// manager's load.
							promoOfferManager.cancelLoading();

						}
					});
		}

		@Override
		public void onError(String error)
		{

			dismissLoadingDialog();
			Toast.makeText(getApplicationContext(),
					"Sorry, The Product was not found.", Toast.LENGTH_LONG)
					.show();
			// A load error closes the screen, since there is nothing to show.
			finish();
		}

		@Override
		public void onComplete(Offer prod)
		{

			dismissLoadingDialog();

			// A null result is treated like an error: toast and finish.
			if (prod != null)
			{
				currentProduct = prod;
				displayProduct();
			}
			else
			{
				Toast.makeText(getApplicationContext(),
						"Sorry, The Product was not found.", Toast.LENGTH_LONG)
						.show();
				finish();
			}
		}
	};

	/**
	 * Callbacks for loading a store location from viewStore; an error only dismisses the dialog
	 * and leaves the user on this screen.
	 */
	MilanStoreLocationLoader.LoadingStoreLocationListener loadingStoreLocationListener = new MilanStoreLocationLoader.LoadingStoreLocationListener()
	{

		@Override
		public void onStart()
		{
			// Show progress dialog
			showLoadingDialog("", getString(R.string.progress_text_retrieving_data),
					new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the dialog cancels the store location load.
							MilanStoreLocationLoader.cancelLoading();

						}
					});
		}

		@Override
		public void onError(String error)
		{
			dismissLoadingDialog();

		}

		@Override
		public void onComplete(Loc location)
		{
			dismissLoadingDialog();

			// Retries viewStore, which opens the location screen only if the location is now in
			// the cache.
			viewStore();
		}
	};
}
