/*
 * Lets the user pick or shoot a photo and hands it to an email app as an attachment. Two buttons
 * set isSendToHawaiiMag and open the same dialog, whose choices start either a gallery picker or
 * the camera, each with its own request code. onActivityResult uses that code to find the image
 * URI, and sendEmailWithPhotoAttachment then builds the ACTION_SEND intent, adding the fixed
 * recipient only when the flag is set. imageUri and the flag are saved and restored with the
 * instance state, because the camera result can arrive in a recreated activity.
 */
package com.galvalin.hawaiimag.sharephoto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.galvalin.hawaiimag.Dashboard;
import com.galvalin.hawaiimag.R;

import java.io.File;

public class SharePhotoActivity extends Dashboard {

    /**
     * Request codes that tell onActivityResult which picker returned; they only need to differ
     * from each other.
     */
    private static final int GALLERY_MODE = 22;
    private static final int CAMERA_MODE = 23;

    private static final String HAWAII_MAG_PHOTO_EMAIL = "photo@publisher.example";
    private static final String HAWAII_MAG_PHOTO_SUBJECT = "My Photo From Hawaii";

    private static final String STATE_IMAGE_URI = "imageUri";
    private static final String STATE_SEND_TO_HAWAII_MAG = "isSendToHawaiiMag";

    /**
     * Set before the camera starts, because the camera writes to this location and the camera
     * branch of onActivityResult reads the photo from here rather than from the result intent.
     */
    private Uri imageUri;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_IMAGE_URI, imageUri);
        outState.putBoolean(STATE_SEND_TO_HAWAII_MAG, isSendToHawaiiMag);
    }

    /**
     * True when the photo goes to the fixed magazine address, false when the user chooses the
     * recipient in the email app.
     */
    private boolean isSendToHawaiiMag;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera URI and the target choice when the activity was recreated,
        // such as after being destroyed while another app's screen was on top.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable(STATE_IMAGE_URI);
            isSendToHawaiiMag = savedInstanceState.getBoolean(STATE_SEND_TO_HAWAII_MAG);
        }
        setContentView(R.layout.share_photo_layout);
        setTitleFromActivityLabel(R.id.title_text);
        setTrackerName("HM Share Photo");

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage("Please select an option.");
        // Not cancelable, so the dialog closes only through one of its three buttons.
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("Choose a Photo",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int id) {
                        takePhotoFromGallery();
                    }
                });
        alertBuilder.setNeutralButton("Take a Photo",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int id) {
                         takePhotoFromCamera();
                    }
                });
        alertBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setTitle("Share a Photo");

        Button sendToHawaiiMagButton = (Button) findViewById(R.id.buttonSendHawaii);
        sendToHawaiiMagButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The flag is set before the dialog shows, so the result handled later knows the
                // target.
                isSendToHawaiiMag = true;
                alertDialog.show();
            }
        });

        Button sendToFriendButton = (Button) findViewById(R.id.buttonSendFriends);
        sendToFriendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isSendToHawaiiMag = false;
                alertDialog.show();
            }
        });

    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
            case GALLERY_MODE:
                // A cancelled pick leaves resultCode other than RESULT_OK, and nothing is sent.
                if (resultCode == RESULT_OK) {  
                    Uri selectedImageUri = intent.getData();
                    String selectedImagePath = obtainPath(selectedImageUri);

                    if (selectedImagePath != null) {
                        sendEmailWithPhotoAttachment(selectedImagePath, true);
                    } else {
                        sendEmailWithPhotoAttachment(selectedImageUri.toString(), false);
                    }
                }
            break;
            case CAMERA_MODE:
                if (resultCode == RESULT_OK) {

                    Uri selectedImage = imageUri;
                    // Tells observers of this URI that its content changed now that the camera has
                    // written the file.
                    getContentResolver().notifyChange(selectedImage, null);
                    sendEmailWithPhotoAttachment(selectedImage.toString(), false);
                }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean value = super.onPrepareOptionsMenu(menu);
        // This screen is the photo screen, so its own menu entry is removed.
        menu.removeItem(R.id.menu_app_photo);
        return value;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else falls through to the superclass.
        boolean retValue = true;

        switch (item.getItemId()) {
            case R.id.menu_guides:
                launchGuidesActivity();
            break;
            case R.id.menu_news:
                launchNewsActivity();
            break;
            case R.id.menu_events:
                launchEventsActivity();
            break;
            case R.id.menu_app_shopping:
                launchDealsActivity();
            break;
            case R.id.menu_app_more:
                launchLinksPageActivity();
            break;
            default:
                retValue = super.onOptionsItemSelected(item);
            break;
        }

        return retValue;
    }

    private void takePhotoFromGallery() {
        Intent intent = new Intent();
        // Any image type is accepted, and the chooser lets the user pick which app supplies it.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Choose a Photo"),
                GALLERY_MODE);
    }

    public void takePhotoFromCamera() {

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

        // Builds a time-stamped name such as /DCIM/IMAG1300000000000.jpg under external storage,
        // so each capture gets a new file.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("/DCIM/IMAG");
        stringBuffer.append(System.currentTimeMillis());
        stringBuffer.append(".jpg");

        File photo = new File(Environment.getExternalStorageDirectory(),
                stringBuffer.toString());

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        // Kept for onActivityResult, which reads the photo from this same URI.
        imageUri = Uri.fromFile(photo);
        startActivityForResult(intent, CAMERA_MODE);
    }

    private void sendEmailWithPhotoAttachment(String imagePath, boolean isFromGallery) {

        StringBuffer stringBuffer = new StringBuffer();
        if(isFromGallery) {
            stringBuffer.append("file://");
        }
        stringBuffer.append(imagePath);
        String imageFileUri = stringBuffer.toString();

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("image/jpeg");
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                Uri.parse(imageFileUri));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                HAWAII_MAG_PHOTO_SUBJECT);

        // Without this extra, no recipient is preset in the email app.
        if (isSendToHawaiiMag) {
            String[] mailTo = {HAWAII_MAG_PHOTO_EMAIL};
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mailTo);
        }
        startActivity(Intent.createChooser(emailIntent, "Send Photo Via GMail"));
    }

    /**
     * Looks up the image's file path in the media store's DATA column. It returns null when the
     * query throws IllegalArgumentException, returns no cursor, lacks the column or has no rows,
     * so the caller falls back to the original URI.
     */
    private String obtainPath(Uri uri) {

        String[] columnHeading = {MediaStore.Images.Media.DATA};

        Cursor cursor;
        try {
            cursor = managedQuery(uri, columnHeading, null, null, null);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        int column_index = cursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) {
            return null;
        }
        return cursor.getString(column_index);

    }

}
