/*
 * Shows the publisher's mobile Facebook page in an embedded WebView, with a progress bar that is
 * removed once a page finishes loading. The page itself loads inside the view, but every link
 * tapped in it is handed to an outside app through ACTION_VIEW, so navigation never happens in
 * place.
 */
package com.galvalin.hawaiimag.facebook;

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

public class FacebookPageActivity extends Dashboard {
    private static final String URL = "http://www.facebook.com/tropicpress";
    private static final String M_URL = "http://m.facebook.com/tropicpress?refsrc=http%3A%2F%2Fwww.facebook.com%2Ftropicpress&_rdr";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or Android throws an
        // exception.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.page_facebook_layout);

        setTrackerName("HM Facebook Page");

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        WebView mWebView = (WebView) findViewById(R.id.facebook_page_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                // Returning true stops the WebView from loading the link itself after the outside
                // app has been started.
                return true;
            }
            public void onPageFinished(WebView view, String url){
                // The bar is hidden after the first finished page and nothing shows it again.
                progressBar.setVisibility(View.GONE);
            }
        });
        mWebView.loadUrl(M_URL);
    }
}
