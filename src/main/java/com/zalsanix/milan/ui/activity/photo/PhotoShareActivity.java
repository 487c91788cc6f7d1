/*
 * Lets the user pick a gallery photo or take a new one with the camera, then opens a send chooser
 * with that image attached, addressed to a configured recipient and with the merchant's name in
 * the subject. The Loc passed in the launching intent supplies that name, both for the tracker and
 * for the subject. For a camera shot, an empty MediaStore row is created first and its Uri is kept
 * in imageUri, which survives recreation through onSaveInstanceState and onCreate.
 * onActivityResult dispatches on the request code, and the screen closes once the send activity
 * returns.
 */
package com.zalsanix.milan.ui.activity.photo;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

public class PhotoShareActivity extends MilanGoogleTrackingActivity {
    
    /**
     * Request codes tell onActivityResult which of the three launched activities is returning, so
     * the three values must stay distinct.
     */
    private static final int ACTIVITY_SELECT_IMAGE = 444;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 445;
    private static final int ACTIVITY_EMAIL_DONE = 446;
    /**
     * Uri of the MediaStore row the camera writes into; it is set before capture starts and read
     * back when capture returns.
     */
    private Uri imageUri;
    private Loc currentLoc;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The activity can be recreated while the camera is in front; without this restore the
            // capture result would send a null image.
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        // Needs the launching intent to carry a Loc under this key; with no extras at all,
        // getExtras() returns null and onCreate throws.
        currentLoc = getIntent().getExtras().getParcelable("com.zalsanix.milan.api.pojos.Loc");
        setContentView(R.layout.milan_lib_ui_layout_photo_share);
        
        setTrackerName("Photo Share For Merhcant: " + currentLoc.getName());
        
        ((TextView) findViewById(R.id.titleBarTitle)).setText(R.string.photo_share_chooser_title);
        findViewById(R.id.header_map_container).setVisibility(View.GONE);
        
        
        Button choosePhotoButton = (Button) findViewById(R.id.photo_share_choose_button);
        choosePhotoButton.setOnClickListener(new View.OnClickListener (){
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
            }
        });
        
        Button takePhotoButton = (Button) findViewById(R.id.photo_share_take_photo_button);
        takePhotoButton.setOnClickListener(new View.OnClickListener (){
            public void onClick(View v) {
            	try {
	                String fileName = "new-photo-name.jpg";
	                //create parameters for Intent with filename
	                ContentValues values = new ContentValues();
	                values.put(MediaStore.Images.Media.TITLE, fileName);
	                values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
	                //imageUri is the current activity attribute, define and save it for later usage
	                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	                
	                //create new Intent
	                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	
	                startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE); 
            	} catch (Exception e) {
            		// Any failure here, such as a failed insert, is only shown as a toast, and the
            		// screen stays open.
            		Toast.makeText(getApplicationContext(), e.getMessage() , Toast.LENGTH_LONG).show();
            	}
            	
            }
        });
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
        
        switch(requestCode) { 
        case ACTIVITY_SELECT_IMAGE: 
            if(resultCode == RESULT_OK){    
                // A gallery pick returns the chosen image's content Uri as the intent data.
                Uri selectedImage = imageReturnedIntent.getData();   
                sendPhotoEmail(selectedImage);
            }
            break; 
        case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
        	
            if(resultCode == RESULT_OK){  
                // The returned intent is not used; the photo is already in the row at imageUri.
                sendPhotoEmail(imageUri);
            } else if(resultCode == RESULT_CANCELED){
                Toast.makeText(this, R.string.photo_share_photo_not_taken, Toast.LENGTH_SHORT).show();
            }
            else{
            	 Toast.makeText(this, R.string.photo_share_photo_not_taken, Toast.LENGTH_SHORT).show();
            }
            break;
        case ACTIVITY_EMAIL_DONE:
        	// Closes the screen whatever result code the send activity returns.
        	finish();
            break;
        default: 
            break; 
        } 
        
    }
    
    private void sendPhotoEmail(Uri image) {
        
    	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.photo_share_email_to)});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.photo_share_email_subject) + " " + currentLoc.getName());
        
        // Lets the receiving app read the content Uri passed in EXTRA_STREAM.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Replaces the earlier text/plain type, so the intent goes out as image/jpeg.
        emailIntent.setType("image/jpeg");
        
        emailIntent.putExtra(Intent.EXTRA_STREAM, image);
        
        // Started for a result so that coming back reaches the ACTIVITY_EMAIL_DONE case and
        // finishes.
        this.startActivityForResult(emailIntent, ACTIVITY_EMAIL_DONE);
        
    }
    
    public void onClickHome(View v){
        finish();
    }
    
}
