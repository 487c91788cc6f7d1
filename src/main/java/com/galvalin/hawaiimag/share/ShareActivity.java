/*
 * Starts a sharing screen for one piece of text. The Twitter and Facebook activities receive it in
 * the "content" extra of a bundle, while email goes through a system ACTION_SEND chooser. Each
 * method replaces null or whitespace-only text with a fixed placeholder, so receivers always get
 * some text; for example "   " trims to nothing and the placeholder is sent instead.
 */
package com.galvalin.hawaiimag.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvalin.hawaiimag.Dashboard;
import com.galvalin.hawaiimag.facebook.FacebookShareActivity;
import com.galvalin.hawaiimag.twitter.TwitterShareAcitivity;

public class ShareActivity extends Dashboard {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void shareViaTwitter(String contentToShare, Context context) {
        // The passed context only names the package for the explicit intent; the launch itself
        // runs from this activity.
        Intent intent = new Intent(context, TwitterShareAcitivity.class);
        Bundle bundle = new Bundle();
        
        if (contentToShare == null || contentToShare.trim().equalsIgnoreCase("")) {
            bundle.putString("content", "no content to share");
        } else {
            bundle.putString("content", contentToShare);
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void shareViaFacebook(String contentToShare, Context context) {
        Intent intent = new Intent(context, FacebookShareActivity.class);
        Bundle bundle = new Bundle();

        if (contentToShare == null || contentToShare.trim().equalsIgnoreCase("")) {
            bundle.putString("content", "no content to share");
        } else {
            bundle.putString("content", contentToShare);
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void shareViaEmail(String contentToShare, Context context) {
        // The message/rfc822 type narrows the chooser to apps that handle email messages.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "hawaii mag share via email");

        if (contentToShare == null || contentToShare.trim().equalsIgnoreCase("")) {
            intent.putExtra(Intent.EXTRA_TEXT, "nothing to share");
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, contentToShare);
        }

        startActivity(Intent.createChooser(intent, "Share via email"));
    }
}
