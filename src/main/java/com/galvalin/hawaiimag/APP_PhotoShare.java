package com.galvalin.hawaiimag;

import com.galvalin.hawaiimag.sharephoto.SharePhotoActivity;

/**
 * The photo screen under the name the library's menu looks up for its "Share a photo" item.
 */
public class APP_PhotoShare extends SharePhotoActivity {
}
