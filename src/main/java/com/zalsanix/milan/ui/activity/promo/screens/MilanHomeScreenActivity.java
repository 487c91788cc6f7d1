/*
 * Home screen with four menu buttons that each open a list activity, a promo header image, and an
 * optional keyword search bar. onCreate binds the views, registers this class with milanapp as the
 * home activity, and uses a string resource to choose between the search bar and the fourth
 * button. onStart picks the header: a cached promo image, a splash URL loaded asynchronously while
 * a progress bar replaces the buttons, or the layout's default drawable. A search, started from
 * the button or the Enter key, hides the keyboard, restarts the offers list load with the keyword,
 * saves the keyword, and opens the near-offers list; onResume puts the saved keyword back in the
 * field. The radius menu item opens a selector whose OK result triggers a data reload.
 */
package com.zalsanix.milan.ui.activity.promo.screens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.imageloader.ImageLoader;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.managers.OffersNearListManager;
import com.zalsanix.milan.api.persistence.LocationSettingsPersistor;
import com.zalsanix.milan.api.pojo.PromoProvider;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.lists.CategoryListActivity;
import com.zalsanix.milan.ui.activity.lists.LocationsNearListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferListActivity;
import com.zalsanix.milan.ui.activity.lists.OfferNearListActivity;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;
import com.zalsanix.milan.ui.objects.MainMenuActivity;

public class MilanHomeScreenActivity extends MainMenuActivity implements View.OnKeyListener  {

	ImageView iv_header;
	PromoProvider promoProvider;
	Button btnOne, btnTwo, btnThree, btnFour;
	RelativeLayout lyButtons;
	Drawable defaultHeader;
	ProgressBar pbLoader;
	EditText txtSearch;
	ImageButton btnSearch;
	RelativeLayout lySearchBar;
	/**
	 * Assigned only when search is enabled; every use of it is behind the same flag or in
	 * listeners registered only in that branch.
	 */
	protected SharedPreferences searchPref;
	
	/**
	 * One listener for all four buttons; it compares the clicked view's id with each button's id
	 * and opens the matching list activity.
	 */
	View.OnClickListener OCL = new View.OnClickListener() {
	@Override
		public void onClick(View v) {
			if(v.getId() == btnOne.getId()) {
				Intent intent = new Intent(getApplicationContext(), OfferNearListActivity.class);
				startActivity(intent);	
			} else if(v.getId() == btnTwo.getId()) {
				Intent intent = new Intent(getApplicationContext(), LocationsNearListActivity.class);
				startActivity(intent);	
			} else if(v.getId() == btnThree.getId()) {
				Intent intent = new Intent(getApplicationContext(), CategoryListActivity.class);
				startActivity(intent);	
			} else if(v.getId() == btnFour.getId()) {
				Intent intent = new Intent(getApplicationContext(), OfferListActivity.class);
				startActivity(intent);	
			}
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_layout_home_screen_activity);

        iv_header = (ImageView) findViewById(R.id.iv_header);
        pbLoader =  (ProgressBar) findViewById(R.id.pbHomeScreenLoader);
        lyButtons = (RelativeLayout) findViewById(R.id.ly_home_menu);
        btnOne = (Button) findViewById(R.id.btnMenuOptOne);
        btnTwo = (Button) findViewById(R.id.btnMenuOptTwo);
        btnThree = (Button) findViewById(R.id.btnMenuOptThree);
        btnFour = (Button) findViewById(R.id.btnMenuOptFour);
        btnOne.setOnClickListener(OCL);
        btnTwo.setOnClickListener(OCL);
        btnThree.setOnClickListener(OCL);
        btnFour.setOnClickListener(OCL);
        lySearchBar = (RelativeLayout) findViewById(R.id.lySearchBar);
        txtSearch = (EditText) findViewById(R.id.txt_search);
        btnSearch = (ImageButton) findViewById(R.id.btn_search);


        // Captured before any promo image replaces it, so it can be restored as the fallback
        // header.
        defaultHeader = iv_header.getDrawable(); 
        
        milanapp.setHomeActivityClass(MilanHomeScreenActivity.class);
        
        // Search is on only when the resource is exactly "true"; any other value hides the search
        // bar and shows the fourth button instead.
        if(getString(R.string.enable_search_offers_keyword).contentEquals("true")){
        	
        	btnFour.setVisibility(View.GONE);
        	searchPref = (SharedPreferences)milanapp.getSharedPreferences("milan_search_pref", MODE_PRIVATE);
        	// The keyboard starts hidden, and focus is moved from the text field to its container
        	// so it does not open on arrival.
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        	lySearchBar.setVisibility(View.VISIBLE);
        	txtSearch.clearFocus();
        	lySearchBar.requestFocus();
        	btnSearch.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			doSearchOffers();
        		}
        	});
        	
        	
        	// Prefills the last saved keyword, or an empty field if none was saved.
        	txtSearch.setText(searchPref.getString("milan_search_keyword", ""));
      	  	txtSearch.setOnKeyListener(this);

        }
        else{
        	btnFour.setVisibility(View.VISIBLE);
        	lySearchBar.setVisibility(View.GONE);
        }
        
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
    
    
    @Override
    protected void onStart() {

    	super.onStart();

    	// Fetched on every start, so promo data that arrives later shows the next time the screen
    	// becomes visible.
    	promoProvider = PromoProvider.getInstance(this);

    	if(promoProvider.hasPromo()){

    		final  Animation fadin = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
    		fadin.setDuration(1000);
    		String url = promoProvider.get_splash_url();

    		// Three cases: a cached drawable shows at once, a non-empty URL loads asynchronously,
    		// and anything else keeps the default header.
    		if(promoProvider.get_image() != null){
    			iv_header.setImageDrawable(promoProvider.get_image());
    			iv_header.setVisibility(View.VISIBLE);
    			iv_header.startAnimation(fadin);
    			View parent = (View)iv_header.getParent();
    			parent.findViewById(R.id.pbHomeScreenLoader).setVisibility(View.GONE);
    			parent.findViewById(R.id.ly_home_menu).setVisibility(View.VISIBLE);
    			parent.startAnimation(fadin);
    		} else if(url != null && !url.contentEquals("")) {


    			// A splash URL without "http://" or "https://" is resolved against the API URL
    			if(!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://")){
    				url = milanapp.getApiUrl() + promoProvider.get_splash_url();
    			}
    			// Both callbacks reveal the header and the buttons and hide the loader, undoing
    			// the loading state set just below.
    			new ImageLoader().bind(iv_header, url, new ImageLoader.Callback() {
    				@Override
    				public void onImageError(ImageView imageView, String url, Throwable error) {
    					// On a failed load, the default header is shown so the screen still has an
    					// image.
    					imageView.setImageDrawable(defaultHeader);
    					imageView.setVisibility(View.VISIBLE);
    					imageView.startAnimation(fadin);
    					View parent = (View)imageView.getParent();
    					parent.findViewById(R.id.ly_home_menu).setVisibility(View.VISIBLE);
    					parent.findViewById(R.id.pbHomeScreenLoader).setVisibility(View.GONE);
    					parent.startAnimation(fadin);
    				}

    				@Override
    				public void onImageLoaded(ImageView imageView, String url) {
    					imageView.setVisibility(View.VISIBLE);
    					imageView.startAnimation(fadin);
    					View parent = (View)imageView.getParent();
    					parent.findViewById(R.id.pbHomeScreenLoader).setVisibility(View.GONE);
    					parent.findViewById(R.id.ly_home_menu).setVisibility(View.VISIBLE);
    					parent.startAnimation(fadin);
    					// Caches the drawable and persists the promo data, so the next onStart
    					// takes the cached-image branch and skips the download.
    					promoProvider.set_image(imageView.getDrawable());
    					PromoProvider.savePromoData(getApplicationContext());
    				}
    			});


    			// Until a callback fires, the header is invisible, the loader shows, and the menu
    			// buttons are gone.
    			iv_header.setVisibility(View.INVISIBLE);
    			pbLoader.setVisibility(View.VISIBLE);
    			lyButtons.setVisibility(View.GONE);
    			iv_header.setImageDrawable(defaultHeader);
    		} else{
    			iv_header.setImageDrawable(defaultHeader);
    		}		
    	} else {
    		iv_header.setImageDrawable(defaultHeader);
    	}
    }    
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// Guarded by the same flag as in onCreate because searchPref is null otherwise; this
    	// refreshes the field with a keyword saved on a later search.
    	if(getString(R.string.enable_search_offers_keyword).contentEquals("true")){
    		txtSearch.setText(searchPref.getString("milan_search_keyword", ""));
    	}
    }
    
    public void onClickMenu(View v){
    	openOptionsMenu();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.milan_lib_ui_main_menu_2, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Takes the shopping item out of the inflated menu before it is shown.
        menu.removeItem(R.id.menu_app_shopping); // No shopping cart for MiLAn
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
		int itemId = item.getItemId();
			try{
	    		if (itemId == R.id.menu_app_radius_select) {
	    			Intent intent = new Intent(getApplicationContext(), RadiusSelectActivity.class);
	    			startActivityForResult(intent, RADIUS_SELECT);
	    		}  else {
	    			ret = super.onOptionsItemSelected(item);
	    		}
			}catch(NoSuchFieldError e){
    			ret = super.onOptionsItemSelected(item);
    		}
    	return ret;
    }

    /**
     * Request code matched in onActivityResult to recognise the radius selector's result.
     */
    public static final int RADIUS_SELECT = 1;
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if(requestCode==RADIUS_SELECT && resultCode == RESULT_OK){
    		MilanApp _app = (MilanApp) getApplication();
    		// Data is reloaded only when a fixed location has been persisted; RESULT_OK is passed
    		// on to whichever activity started this one either way.
    		if (LocationSettingsPersistor.hasFixedLocation(getApplicationContext())) {
        		_app.reloadData();
        	}
    		
    		setResult(RESULT_OK);
    	}
    	
    	
    }
    
    private void doSearchOffers(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);		
		
		OffersNearListManager nearListManager = OffersNearListManager.getInstance((MilanApp) getApplication());
    	// Drops the current list before starting a new load filtered by the typed keyword.
    	nearListManager.destroyList();
    	nearListManager.startLoadingOffersNear(null, 10, txtSearch.getText().toString(), "");
    	SharedPreferences.Editor edit = searchPref.edit();
    	edit.putString("milan_search_keyword", txtSearch.getText().toString());
    	// commit writes synchronously, so onResume reads the new keyword when the user comes back.
    	edit.commit();

        Intent intent = new Intent(getApplicationContext(), OfferNearListActivity.class);
        startActivity(intent);
    	
    }
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
  

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      switch(keyCode){
	    case KeyEvent.KEYCODE_ENTER:
	    	// Search once per key press, not on both down and up
	    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	    		doSearchOffers();
	    	}
	      	// Enter is consumed on both down and up so it does not reach the field's default
	      	// handling, and other keys return false.
	      	return true;
	      default:
	        break;
      }
      return false;
    }
    
}
