package com.zalsanix.milan.ui.banner;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.parsers.BannerXmlParser;
import com.zalsanix.milan.api.pojo.Banner;
import com.zalsanix.milan.api.pojo.Category;
import com.zalsanix.milan.api.utils.UrlUtil;

/**
 * The Class BannerLoader.
 */
public class BannerLoader
{
	private String bannerHtmlString;
	private Runnable bannerThread;
	private WebView bannerWebView;
	/**
	 * Runs on the UI thread after every load attempt. The literal "<html>null</html>" counts as no
	 * banner, the same as a null string, and hides the view.
	 */
	private Runnable returnBanner = new Runnable()
			{
				public void run()
				{
					// The field is only assigned when a load succeeds, so a failed load leaves the
					// HTML from an earlier success in place.
					if(bannerHtmlString!=null)
					{
						if(!bannerHtmlString.contentEquals("<html>null</html>"))
						{
							bannerWebView.setVisibility(View.VISIBLE);
							bannerWebView.loadData(bannerHtmlString, "text/html", "UTF-8");
						}
						else
						{
							bannerWebView.setVisibility(View.GONE);
						}
					}
					else
					{
						bannerWebView.setVisibility(View.GONE);
					}

				}
			};
	/**
	 * Load banner in background.
	 *
	 * @param activity the activity
	 * @param bannerView the banner view
	 * @param currentCategory the current category
	 * @param target the target
	 * @param loginName the login name
	 * @param loginPassword the login password
	 */
	public void loadBannerInBackground(final Activity activity, final WebView bannerView, final Category currentCategory, final String target, final String loginName, final String loginPassword)
	{
		bannerThread=new Runnable()
		{
			public void run()
			{
				loadBanner(activity, bannerView, currentCategory, target, loginName, loginPassword);
			}
		};
		// The fetch and parse run off the UI thread. The WebView is only touched later, through
		// runOnUiThread.
		Thread thread =  new Thread(null, bannerThread, "LoadingBanner");
		thread.start(); 
	}


	/**
	 * Load banner.
	 *
	 * @param activity the activity
	 * @param bannerView the banner view
	 * @param currentCategory the current category
	 * @param target the target
	 * @param loginName the login name
	 * @param loginPassword the login password
	 */
	private void loadBanner(Activity activity, WebView bannerView, Category currentCategory, String target, String loginName, String loginPassword)
	{
		try
		{
			MilanApp app=MilanApp.getInstance();
			bannerWebView=(WebView)bannerView;
			// A null category requests the banner for id 0.
			String bannerUrl=UrlUtil.composeBannerUrl(app,(currentCategory==null?0:currentCategory.getId()));
			BannerXmlParser bannerXmlParser=new BannerXmlParser(bannerUrl, app);
			Banner banner=bannerXmlParser.parse();
			StringBuffer sb=new StringBuffer();
			sb.append("<html>");
			sb.append(banner.getHtmltext().replaceAll("goto://", ""));
			sb.append("</html>");
			bannerHtmlString=sb.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached even when loading threw, so the view is always either shown or hidden.
		activity.runOnUiThread(returnBanner);
	}
}
