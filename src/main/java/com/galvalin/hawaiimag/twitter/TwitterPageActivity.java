/*
 * Shows the publisher's Twitter page in a WebView with JavaScript on, and hides a progress bar
 * once a page finishes loading. Any link the page tries to follow is handed to an external app
 * through ACTION_VIEW instead of loading inside the view.
 */
package com.galvalin.hawaiimag.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galvalin.hawaiimag.Dashboard;
import com.galvalin.hawaiimag.R;

public class TwitterPageActivity extends Dashboard {

    private static final String URL = "https://twitter.com/#!/ExamplePublisher";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call precedes
        // the layout.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.page_twitter_layout);
        setTrackerName("HM Twitter Page");

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        WebView twitterWebview = (WebView) findViewById(R.id.twitter_page_web_view);
        twitterWebview.getSettings().setJavaScriptEnabled(true);
        twitterWebview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                // Returning true tells the WebView that the load was handled, so it stays on the
                // current page.
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        twitterWebview.loadUrl(URL);
    }
}
