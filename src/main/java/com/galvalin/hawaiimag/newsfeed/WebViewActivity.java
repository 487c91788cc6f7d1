package com.galvalin.hawaiimag.newsfeed;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvalin.hawaiimag.Dashboard;
import com.galvalin.hawaiimag.R;
import com.galvalin.hawaiimag.imagedownloader.ImageDownloader;
import com.zalsanix.milan.ui.activity.web.WebSiteViewerActivity;

/**
 * Detail screen for one news item, filled from the extras NewsFeeds passes: title, date, image,
 * the HTML description in a WebView and a link that opens the whole story. A missing date, image
 * or link hides its view.
 */
public class WebViewActivity extends Dashboard {

	private final ImageDownloader imageDownloader = new ImageDownloader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_details_view);

		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		final TextView title = (TextView) findViewById(R.id.title);
		final TextView date = (TextView) findViewById(R.id.date);
		final ImageView image = (ImageView) findViewById(R.id.image);
		final WebView description = (WebView) findViewById(R.id.webview);
		final TextView website = (TextView) findViewById(R.id.website);

		// Extras must be present; a null bundle throws on the first read.
		final Bundle bundle = getIntent().getExtras();
		final String newsTitle = bundle.getString("keyTitle");
		final String newsDescription = bundle.getString("keyDescription");
		final String newsImage = bundle.getString("keyImage");
		final String newsLink = bundle.getString("keyLink");
		final String newsPubdate = bundle.getString("keyPubdate");

		// Titles may carry entities, as in the list.
		if (newsTitle != null) {
			title.setText(Html.fromHtml(newsTitle));
		}

		if (newsPubdate != null && newsPubdate.length() > 0) {
			date.setText(newsPubdate);
		} else {
			date.setVisibility(View.GONE);
		}

		if (newsImage != null && newsImage.length() > 0) {
			imageDownloader.download(newsImage, image, null);
		} else {
			image.setVisibility(View.GONE);
		}

		// The description is HTML. loadDataWithBaseURL takes it as it is, where loadData would
		// need '#' and '%' escaped.
		if (newsDescription != null) {
			String htmlString = "<html><body>" + newsDescription + "</body></html>";
			description.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
		}

		if (newsLink != null && newsLink.length() > 0) {
			// The control's text ("Read more") is in the layout.
			website.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent webIntent = new Intent(WebViewActivity.this, WebSiteViewerActivity.class);
					webIntent.putExtra(WebSiteViewerActivity.URL, newsLink);
					startActivity(webIntent);
				}
			});
		} else {
			website.setVisibility(View.GONE);
		}
	}

}
