/*
 * Shows either a remote page or caller-supplied HTML in an embedded WebView, with a toolbar of
 * stop, back, forward and refresh buttons, and lets the user share the current page address by
 * e-mail or through the Facebook and Twitter share screens. onCreate reads the intent extras into
 * fields, wires the buttons and the WebView clients, then starts the load. As each page starts and
 * finishes, the WebViewClient callbacks swap the stop and refresh buttons and show or hide the
 * progress bar, and call setBackForwardButtons so the navigation buttons follow the history. Every
 * share path takes its address from getCurrentUrl, which falls back from the WebView's address to
 * the url extra.
 */
package com.zalsanix.milan.ui.activity.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.milan.api.assistants.EmailAssistant;
import com.zalsanix.milan.api.interfaces.IShareActivity;
import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.activity.facebook.FacebookShareActivity;
import com.zalsanix.milan.ui.activity.twitter.TwitterAuthActivity;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

/**
 * The three shareVia methods below act as this class's share handlers and are reached from the
 * options menu.
 */
public class WebSiteViewerActivity extends MilanGoogleTrackingActivity implements IShareActivity {

    /**
     * These are the intent extra keys read in onCreate. URL also serves as the base for HTML text
     * and as the last fallback in getCurrentUrl.
     */
    public static String URL = "url";
    public static String DISABLE_SHARE = "DissableShare";
    public static String HTML_TEXT = "HtmlText";
    public static String HIDE_TITLE = "hideTitle";
    /**
     * This agent is sent with requests unless the host check in onCreate replaces it.
     */
    private static final String USER_AGENT_STRING = "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
    private WebView webView;
    private TextView titleBarTextView;
    private ProgressBar pbProgress;
    private Button cancelButton, backButton, forwardButton, refreshButton;
    private Button headerShareButton;

    private String url;
    private String htmlText;
    /**
     * When true, the share header stays hidden after each page finishes. It defaults to false when
     * the extra is absent.
     */
    private boolean dissableShare;
    /**
     * True exactly when the HTML_TEXT extra is present. In that case htmlText is rendered instead
     * of loading url.
     */
    private boolean loadText;
    private boolean hideTitle;
    /**
     * Gives enabled toolbar buttons a pressed look by setting a background color on ACTION_DOWN
     * and clearing it on up, cancel or outside. It returns false so the event is not consumed and
     * the click listener still fires.
     */
    View.OnTouchListener onWebMenuTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.isEnabled()) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(0);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(0x5500AFD5);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundColor(0);
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setBackgroundColor(0);
                        break;
                }
            }
            return false;
        }
    };
    /**
     * One click handler serves all four toolbar buttons, told apart by view id. Back and forward
     * check the history first, so a tap with nowhere to go does nothing.
     */
    View.OnClickListener onWebMenuClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int vId = v.getId();

            if (vId == R.id.btnCancel) {
                webView.stopLoading();

            } else if (vId == R.id.btnPageBack) {
                if (webView.canGoBack())
                    webView.goBack();

            } else if (vId == R.id.btnPageForward) {
                if (webView.canGoForward())
                    webView.goForward();

            } else if (vId == R.id.btnPageRefresh) {
                webView.reload();
            }
        }
    };

    /**
     * JavaScript is turned on below, which the lint suppression covers. Everything here must run
     * before the final load call, because the clients and settings apply only to loads made after
     * they are set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.milan_lib_ui_web_view_layout);

        // Each optional extra gets a default when it is missing; url stays null when URL is
        // absent.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey(WebSiteViewerActivity.URL)) {
            url = extras.getString(WebSiteViewerActivity.URL);
        }
        if (extras.containsKey(WebSiteViewerActivity.DISABLE_SHARE)) {
            dissableShare = extras.getBoolean(WebSiteViewerActivity.DISABLE_SHARE);
        } else
            dissableShare = false;
        if (extras.containsKey(WebSiteViewerActivity.HTML_TEXT)) {
            loadText = true;
            htmlText = extras.getString(WebSiteViewerActivity.HTML_TEXT);
        } else {
            loadText = false;
        }
        if (extras.containsKey(WebSiteViewerActivity.HIDE_TITLE)) {
            hideTitle = extras.getBoolean(WebSiteViewerActivity.HIDE_TITLE);
        } else {
            hideTitle = false;
        }

        // The header share button starts hidden and its click does nothing, so sharing goes
        // through the options menu.
        headerShareButton = (Button) findViewById(R.id.header_button_share);
        headerShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        headerShareButton.setVisibility(View.GONE);
        titleBarTextView = (TextView) findViewById(R.id.titleBarTitle);
        titleBarTextView.setText("");

        cancelButton = (Button) findViewById(R.id.btnCancel);
        backButton = (Button) findViewById(R.id.btnPageBack);
        forwardButton = (Button) findViewById(R.id.btnPageForward);
        refreshButton = (Button) findViewById(R.id.btnPageRefresh);

        pbProgress = (ProgressBar) findViewById(R.id.progress_bar);
        // Each button gets a third of the screen width, because stop and refresh swap visibility
        // and only three buttons show at once. For example, a screen 1080 px wide gives 360 px per
        // button.
        cancelButton.setWidth(getResources().getDisplayMetrics().widthPixels / 3);
        backButton.setWidth(getResources().getDisplayMetrics().widthPixels / 3);
        forwardButton.setWidth(getResources().getDisplayMetrics().widthPixels / 3);
        refreshButton.setWidth(getResources().getDisplayMetrics().widthPixels / 3);

        refreshButton.setOnClickListener(onWebMenuClick);
        cancelButton.setOnClickListener(onWebMenuClick);
        backButton.setOnClickListener(onWebMenuClick);
        forwardButton.setOnClickListener(onWebMenuClick);

        cancelButton.setOnTouchListener(onWebMenuTouch);
        backButton.setOnTouchListener(onWebMenuTouch);
        forwardButton.setOnTouchListener(onWebMenuTouch);
        refreshButton.setOnTouchListener(onWebMenuTouch);

        // Stop stays hidden until a page starts loading; onPageStarted shows it.
        cancelButton.setVisibility(View.GONE);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Below API 19 the zoom density is set directly; from 19 on, a wide viewport is used
        // instead.
        if (Build.VERSION.SDK_INT < 19) {
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else {
            webView.getSettings().setUseWideViewPort(true);
        }
        webView.getSettings().setSupportZoom(true);
        // A cached copy is served when one exists, even a stale one, and the network is used only
        // otherwise. onBackPressed clears this cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(USER_AGENT_STRING);
        // This runs before any load, so back and forward start disabled because the history is
        // empty.
        setBackForwardButtons();

        // For one particular host, the custom agent is replaced with a bare one.
        if (url != null && url.contains("www.campus-news.example"))
        {
            webView.getSettings().setUserAgentString("Mozilla/5.0");
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // While a page loads, the progress bar and stop button show and refresh and the
                // share header hide. onPageFinished reverses this.
                pbProgress.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                findViewById(R.id.header_share_container).setVisibility(View.GONE);

                if (url.contains(".mp4") || url.contains(".mov") || url.contains(".mpeg") || url.contains("youtube") || url.contains(".3gp") || url.contains(".3g2")) {
                    // Stop the webview
                    view.stopLoading();

                    // Create an intent to VIEW the resource. You could look at
                    // mimetypes if you do not want to reuse this for PDFs etc
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else if (url.contains(".mp3")) {
                    view.stopLoading();

                    // Create an intent to VIEW the resource. You could look at
                    // mimetypes if you do not want to reuse this for PDFs etc
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "audio/*");
                    startActivity(intent);
                }

                // For social pages and HTML text, the zoom density changes to MEDIUM below API 19;
                // from 19 on, the wide viewport is set again.
                if (url.contains("facebook.com") || url.contains("twitter.com") || loadText) {
                    if (Build.VERSION.SDK_INT < 19) {
                        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                    } else {
                        webView.getSettings().setUseWideViewPort(true);
                    }
                }

                // The title shows a retrieving text until onReceivedTitle or onPageFinished
                // replaces it.
                cancelButton.setText(R.string.web_stop);
                titleBarTextView.setText(R.string.progress_text_retrieving_data);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for the fbconnect success address stops the WebView from loading
                // it; every other address loads in place.
                return url.startsWith("fbconnect://success");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if (url.contains("http://www.youtube.com/ptracking?")
                        && url.contains("ptk=youtube_multi")) {
                    url.contains("video_id=");
                }
                // Refreshing on every resource keeps back and forward in step with the history
                // while a page is still loading.
                setBackForwardButtons();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                cancelButton.setVisibility(View.GONE);
                pbProgress.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                setBackForwardButtons();
                // Focus returns to the page after each load so it can take keyboard and scroll
                // input.
                webView.requestFocus(View.FOCUS_DOWN);

                // The share header shows only when sharing was not disabled by the extra.
                if (dissableShare) {
                    findViewById(R.id.header_share_container).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.header_share_container).setVisibility(View.VISIBLE);
                }
                // When titles are hidden, this clears the retrieving text, because onReceivedTitle
                // skips setting a title.
                if (hideTitle)
                    titleBarTextView.setText("");
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Confirming at once and returning true means no dialog appears and the page
                // script continues as if the user pressed OK.
                result.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!hideTitle)
                    titleBarTextView.setText(title);
            }
        });
        // Requests focus on touch down and up so that form fields in the page can take input.
        // Returning false leaves the touch for the WebView to scroll, zoom and click.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                        if (!v.hasFocus())
                            v.requestFocus();
                        break;
                }
                return false;
            }
        });

        // HTML text uses url as its base only when url contains an http or https scheme, so
        // relative links resolve against it; otherwise the base is null. With no text, url is
        // loaded directly.
        if (loadText) {
            if (url != null && url.length() > 0 && (url.contains("http://") || url.contains("https://"))) {
                webView.loadDataWithBaseURL(url, htmlText, "text/html", "utf-8", "");
            } else
                webView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", "");
        } else {
            webView.loadUrl(url);
        }

    }

    /**
     * Closes the activity. It takes a View so that it can act as a click handler.
     */
    public void onClickHome(View view) {
        finish();
    }

    @SuppressWarnings("deprecation")
    private void setBackForwardButtons() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (webView.canGoForward()) {
                getResources().getDrawable(R.drawable.milan_lib_ui_web_menu_forward).setAlpha(255);
            } else {
                getResources().getDrawable(R.drawable.milan_lib_ui_web_menu_forward).setAlpha(127);
            }
        } else {
            if (webView.canGoForward()) {
                getResources().getDrawable(R.drawable.milan_lib_ui_web_menu_forward, getTheme()).setAlpha(255);
            } else {
                getResources().getDrawable(R.drawable.milan_lib_ui_web_menu_forward, getTheme()).setAlpha(127);
            }
        }
        forwardButton.setEnabled(webView.canGoForward());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (webView.canGoBack()) {
                getResources().getDrawable(R.drawable.milan_lib_ui_web_menu_back).setAlpha(255);
            } else {
                getResources().getDrawable(R.drawable.milan_lib_ui_web_menu_back).setAlpha(127);
            }
        } else {
            if (webView.canGoBack()) {
                getResources().getDrawable(R.drawable.milan_lib_ui_web_menu_back, getTheme()).setAlpha(255);
            } else {
                getResources().getDrawable(R.drawable.milan_lib_ui_web_menu_back, getTheme()).setAlpha(127);
            }
        }
        backButton.setEnabled(webView.canGoBack());
    }

    @Override
    public void onBackPressed() {
        // After the back press is handled, this clears the WebView cache, including its files on
        // disk.
        super.onBackPressed();
        webView.clearCache(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items but returns true so the menu is displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each share item acts only when url is set, and the item is always reported as handled;
        // all other items go to the superclass.
        boolean toReturn = true;

        int id = item.getItemId();

        if (id == R.id.twitter) {
            if (url != null)
                shareViaTwitter();
        } else if (id == R.id.facebook) {
            if (url != null)
                shareViaFacebook();
        } else if (id == R.id.email) {
            if (url != null)
                shareViaEmail();
        } else {
            toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }

    @Override
    public void shareViaFacebook() {
        // Passes the current page address as the attachment extra to the Facebook share screen.
        String pageUrl = getCurrentUrl();

        Bundle b = new Bundle();
        b.putString("facebook.attachment", pageUrl);

        Intent intent = new Intent(this, FacebookShareActivity.class);
        intent.putExtras(b);

        startActivity(intent);
    }

    @Override
    public void shareViaTwitter() {
        // Passes the current page address as the text to tweet, and the Twitter auth screen
        // receives it.
        String pageUrl = getCurrentUrl();
        Bundle b = new Bundle();
        b.putString("content.to.tweet", pageUrl);
        Intent intent = new Intent(this, TwitterAuthActivity.class);
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void shareViaEmail() {
        String pageUrl = getCurrentUrl();

        // The body is built from the address, the title bar text and app strings. The title bar
        // text is also the subject, so when titles are hidden the subject is empty.
        String appText = EmailAssistant.composeShareEmail(getApplicationContext(), pageUrl, titleBarTextView.getText().toString(), getResources().getString(R.string.app_name),
                getResources().getString(R.string.android_app), getResources().getString(R.string.download_the_app_at), getString(R.string.configurable_campaign_id));
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, titleBarTextView.getText().toString());
        intent.setType("text/html");
        // The composed HTML body is used only when url is not blank; otherwise a fixed placeholder
        // text is sent.
        if (url != null && !url.trim().equalsIgnoreCase("")) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(appText));
        } else
            intent.putExtra(Intent.EXTRA_TEXT, "nothing to share");
        startActivity(intent);
    }

    private String getCurrentUrl() {

        String pageUrl = webView.getUrl();
        if (pageUrl == null || pageUrl.length() < 1 || pageUrl.contains("data:text/html")) {
            pageUrl = webView.getOriginalUrl();
            if (pageUrl == null || pageUrl.length() < 1 || pageUrl.contains("data:text/html")) {
                if (!url.toLowerCase().contains("http://") && !url.toLowerCase().contains("https://"))
                    pageUrl = "http://" + url;
                else
                    pageUrl = url;
            }
        }
        return pageUrl;
    }
}
