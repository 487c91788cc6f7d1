/*
 * Builds the payloads for sharing offers by email: an XML offer_share record with offer, campaign,
 * device and location data, the URL of the offer_shares.xml endpoint, and HTML email bodies. Each
 * HTML builder reads store labels and download links from the app's string resources by name,
 * loading the package's R$string class by reflection. It then appends a head part (offer link,
 * free text, shared link or offer details) and a common app-promotion tail. That tail depends on
 * comparing app_name with one fixed literal, followed by download links chosen by the same
 * three-way rule in every builder. All methods are static and keep no state; the XML and URL
 * methods read from the MilanApp singleton and the LocationLoader instance.
 */
package com.zalsanix.milan.api.assistants;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.DeviceUtil;
import com.zalsanix.milan.api.utils.ResourceUtils;

/**
 * Only holds static builders; every result is a fresh String, and nothing is cached between calls.
 */
public class EmailAssistant {

	/**
	 * Fills one offer_share record: lat/lng carry LocationLoader's fixed position, and
	 * user_lat/user_lng carry the device location when it is known. offer_id, category_id,
	 * campaign id and UUID go in through %s exactly as given, without XML escaping, so a null
	 * shows as the text null.
	 */
	public static String composeShareOfferXml(MilanApp app, String offer_id, String category_id) {
		String body;
		// The fixed coordinates are read once from the LocationLoader instance and reused in both
		// branches.
		LocationLoader loaderInstance = LocationLoader.getInstance(app);
		double fixed_lat = loaderInstance.getFixedLat();
		double fixed_lng = loaderInstance.getFixedLng();

		// Without a real location the fixed position is also sent as the user's position
		if (loaderInstance.getRealLocation() != null) {
			// %f always prints six decimals in the US number format, so 45.4642 is
			// sent as 45.464200.
			body = String.format(Locale.US, "<offer_share><offer_id>%s</offer_id><campaign_id>%s</campaign_id><share_type>Email</share_type><udid>%s</udid><category_id>%s</category_id><lat>%f</lat><lng>%f</lng><user_lat>%f</user_lat><user_lng>%f</user_lng></offer_share>",
					offer_id, app.getCampaignId(), DeviceUtil.getUUID(app), category_id, fixed_lat, fixed_lng, loaderInstance.getRealLocation().getLatitude(), loaderInstance.getRealLocation().getLongitude());
		} else {
			// Example: fixed position 45.4642, 9.19 with no real location gives lat 45.464200 and
			// lng 9.190000, and the same two numbers appear in user_lat and user_lng.
			body = String.format(Locale.US, "<offer_share><offer_id>%s</offer_id><campaign_id>%s</campaign_id><share_type>Email</share_type><udid>%s</udid><category_id>%s</category_id><lat>%f</lat><lng>%f</lng><user_lat>%f</user_lat><user_lng>%f</user_lng></offer_share>",
					offer_id, app.getCampaignId(), DeviceUtil.getUUID(app), category_id, fixed_lat, fixed_lng, fixed_lat, fixed_lng);
		}
		// The full body, device UUID included, is written to the debug log under this tag before
		// it is returned.
		Log.d("Email Assistant", body);
		return body;
	}
	
	public static String composeShareOfferUrl(){
		MilanApp app = MilanApp.getInstance();
		
		String httpUrl;
		
		httpUrl = String.format("%s/offer_shares.xml?locale=%s", app.getBaseApiURL(), app.getAppLocaleString());
		
		return httpUrl;
	}
	
	/**
	 * Builds an HTML footer holding a link to one offer plus the promotion tail. android_app and
	 * download_the_app_at are text from the caller, while labels and store links come from
	 * resources. app_name must be non-null, because contentEquals is called on it.
	 */
	public static String composeEmailShareFooter(Context applicationContext, String app_name, String android_app, String download_the_app_at, String campaign_id, String offer_id, String app_locale ) {
		String android_label = "";
		// Each lookup resolves the string id by name through ResourceUtils on the R$string class
		// loaded from the package name. If that class can't be loaded, the stack trace is printed
		// and the value stays empty, and an empty link later selects the no-link branches.
		try {
			android_label = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "android"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String android_download_link = "";
		try {
			android_download_link = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "android_download_link"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String apple_label = "";
		try {
			apple_label = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "apple"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String apple_download_link = "";
		try {
			apple_download_link = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "apple_download_link"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		StringBuffer urlBuf = new StringBuffer();
		urlBuf.append(MilanApp.getInstance().getBaseApiURL());
		urlBuf.append("/viewoffer/");
		urlBuf.append(offer_id);
		urlBuf.append("?cid=");
		urlBuf.append(campaign_id);
		urlBuf.append("&locale=");
		urlBuf.append(app_locale);
		
		String url = urlBuf.toString();
		
		StringBuffer htmlNameBuild = new StringBuffer();
		
		// The same URL is both the href and the visible link text. This href uses double quotes,
		// while the store links below use single quotes.
		htmlNameBuild.append("<html>");
		htmlNameBuild.append("<title></title>");
		htmlNameBuild.append("<body>");

		htmlNameBuild.append("Link to the offer: ");
		htmlNameBuild.append("<a href=\"");
		htmlNameBuild.append(url);
		htmlNameBuild.append("\" >");
		htmlNameBuild.append(url);
		htmlNameBuild.append("</a>");
		htmlNameBuild.append("<br/>");

		// For any app_name other than this one literal, two paragraphs are written, and the second
		// ends in a colon before the links. For the literal, a single line is written instead: the
		// name, a non-breaking space, the android_app label and two breaks.
		if (!app_name.contentEquals("旅マルシェ")) {

			htmlNameBuild.append("<p>");

			htmlNameBuild.append("Message Composed Using ");
			htmlNameBuild.append(app_name);
			htmlNameBuild.append(" ");
			htmlNameBuild.append(android_app);

			htmlNameBuild.append("</p>");

			htmlNameBuild.append("<p>");
			htmlNameBuild.append(download_the_app_at);
			htmlNameBuild.append(":</p>");

		} else {
			htmlNameBuild.append(app_name);
			htmlNameBuild.append("&nbsp;");
			htmlNameBuild.append(android_app);
			htmlNameBuild.append(":<br/><br/>");
		}

		htmlNameBuild.append("<p>");

		// Store links follow a three-way rule. Equal non-empty links give one combined line with
		// the apple label first. Otherwise each non-empty link gets its own line, and when both
		// are empty a campaign list link is written. The length check matters because two empty
		// strings are also equal and would otherwise give an empty combined link.
		if (android_download_link.contentEquals(apple_download_link)
				&& android_download_link.length() > 0) {

			htmlNameBuild.append(apple_label);
			// The ampersand is written raw here, whereas composeOfferEmail writes the &amp;
			// entity.
			htmlNameBuild.append(" & ");
			htmlNameBuild.append(android_label);
			htmlNameBuild.append(": ");
			htmlNameBuild.append("<a href='");
			htmlNameBuild.append(android_download_link);
			htmlNameBuild.append("'>");
			htmlNameBuild.append(android_download_link);
			htmlNameBuild.append("</a>");
			htmlNameBuild.append("<br/>");

		} else {

			// Example: android link a and apple link b give two lines, android first. Android link
			// a with an empty apple link gives only the android line.
			if (android_download_link.length() > 0) {
				htmlNameBuild.append(android_label);
				htmlNameBuild.append(": ");
				htmlNameBuild.append("<a href='");
				htmlNameBuild.append(android_download_link);
				htmlNameBuild.append("'>");
				htmlNameBuild.append(android_download_link);
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");
			}

			if (apple_download_link.length() > 0) {

				htmlNameBuild.append(apple_label);
				htmlNameBuild.append(": ");
				htmlNameBuild.append("<a href='");
				htmlNameBuild.append(apple_download_link);
				htmlNameBuild.append("'>");
				htmlNameBuild.append(apple_download_link);
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");
			}

			// Reached only when both links are empty, so this fallback never appears next to a
			// store link; campaign_id is appended as given.
			if (apple_download_link.length() < 1 && android_download_link.length() < 1) {
				htmlNameBuild.append("<a href='");
				htmlNameBuild.append("http://www.offerhub.example/mobile_apps/campaign/");
				htmlNameBuild.append(campaign_id);
				htmlNameBuild.append("/list");
				htmlNameBuild.append("'>");
				htmlNameBuild.append("http://www.offerhub.example/mobile_apps/campaign/");
				htmlNameBuild.append(campaign_id);
				htmlNameBuild.append("/list");
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");
			}

		}

		htmlNameBuild.append("</p>");

		htmlNameBuild.append("</body></html>");

		return htmlNameBuild.toString();
	}
	
	/**
	 * Builds an HTML email around free text. context_text becomes the first paragraph, followed by
	 * the same promotion tail and store-link rule as composeEmailShareFooter, but with no offer
	 * link.
	 */
	public static String composeShareTextEmail(Context applicationContext,String context_text, String app_name, String android_app, String download_the_app_at, String campaign_id) {

		// The resource lookups repeat the pattern above, and a failed class load leaves that label
		// or link empty.
		String android_label = "";
		try {
			android_label = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "android"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String android_download_link = "";
		try {
			android_download_link = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "android_download_link"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String apple_label = "";
		try {
			apple_label = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "apple"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String apple_download_link = "";
		try {
			apple_download_link = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "apple_download_link"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		StringBuffer htmlNameBuild = new StringBuffer();
		
		htmlNameBuild.append("<html>");
		htmlNameBuild.append("<title></title>");
		htmlNameBuild.append("<body>");

		// Null or empty text adds no paragraph. The text is appended as HTML without escaping, so
		// any markup in it is kept.
		if(context_text != null && context_text.length() > 0){
			htmlNameBuild.append("<p>");
			htmlNameBuild.append(context_text);
			htmlNameBuild.append("</p>");
		}

		if (!app_name.contentEquals("旅マルシェ")) {

			htmlNameBuild.append("<p>");

			htmlNameBuild.append("Message Composed Using ");
			htmlNameBuild.append(app_name);
			htmlNameBuild.append(" ");
			htmlNameBuild.append(android_app);

			htmlNameBuild.append("</p>");

			htmlNameBuild.append("<p>");
			htmlNameBuild.append(download_the_app_at);
			htmlNameBuild.append(":</p>");

		} else {
			htmlNameBuild.append(app_name);
			htmlNameBuild.append("&nbsp;");
			htmlNameBuild.append(android_app);
			htmlNameBuild.append(":<br/><br/>");
		}

		htmlNameBuild.append("<p>");

		// Same rule as the footer: one combined line only for equal non-empty links, otherwise a
		// line per store, and when both are empty the campaign list link.
		if (android_download_link.contentEquals(apple_download_link)
				&& android_download_link.length() > 0) {

			htmlNameBuild.append(apple_label);
			htmlNameBuild.append(" & ");
			htmlNameBuild.append(android_label);
			htmlNameBuild.append(": ");
			htmlNameBuild.append("<a href='");
			htmlNameBuild.append(android_download_link);
			htmlNameBuild.append("'>");
			htmlNameBuild.append(android_download_link);
			htmlNameBuild.append("</a>");
			htmlNameBuild.append("<br/>");

		} else {

			if (android_download_link.length() > 0) {
				htmlNameBuild.append(android_label);
				htmlNameBuild.append(": ");
				htmlNameBuild.append("<a href='");
				htmlNameBuild.append(android_download_link);
				htmlNameBuild.append("'>");
				htmlNameBuild.append(android_download_link);
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");
			}

			if (apple_download_link.length() > 0) {

				htmlNameBuild.append(apple_label);
				htmlNameBuild.append(": ");
				htmlNameBuild.append("<a href='");
				htmlNameBuild.append(apple_download_link);
				htmlNameBuild.append("'>");
				htmlNameBuild.append(apple_download_link);
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");
			}

			if (apple_download_link.length() < 1 && android_download_link.length() < 1) {
				htmlNameBuild.append("<a href='");
				htmlNameBuild
						.append("http://www.offerhub.example/mobile_apps/campaign/");
				htmlNameBuild.append(campaign_id);
				htmlNameBuild.append("/list");
				htmlNameBuild.append("'>");
				htmlNameBuild
						.append("http://www.offerhub.example/mobile_apps/campaign/");
				htmlNameBuild.append(campaign_id);
				htmlNameBuild.append("/list");
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");
			}

		}

		htmlNameBuild.append("</p>");

		htmlNameBuild.append("</body></html>");

		return htmlNameBuild.toString();

	}
	
	/**
	 * Builds an HTML email that shares any link. The tail reads Link Shared Using instead of
	 * Message Composed Using and otherwise matches the other builders.
	 */
	public static String composeShareEmail(Context applicationContext,String link, String text, String app_name, String android_app, String download_the_app_at, String campaign_id) {

		String android_label = "";
		try {
			android_label = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "android"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String android_download_link = "";
		try {
			android_download_link = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "android_download_link"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String apple_label = "";
		try {
			apple_label = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "apple"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String apple_download_link = "";
		try {
			apple_download_link = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "apple_download_link"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		StringBuffer htmlNameBuild = new StringBuffer();
		
		htmlNameBuild.append("<html>");
		htmlNameBuild.append("<title></title>");
		htmlNameBuild.append("<body>");

		// With a null link, the bold link paragraph is left out entirely and text is ignored.
		if (link != null) {

			htmlNameBuild.append("<p><b>");
			htmlNameBuild.append("<a href='");
			htmlNameBuild.append(link);
			htmlNameBuild.append("' >");
			if (text != null && !text.equals("") && !text.equals("null")) {
				htmlNameBuild.append(text);
			} else {
				htmlNameBuild.append(link);
			}
			htmlNameBuild.append("</a></b></p>");
		}

		// Same app_name switch as the other builders, so app_name must be non-null here too.
		if (!app_name.contentEquals("旅マルシェ")) {

			htmlNameBuild.append("<p>");

			htmlNameBuild.append("Link Shared Using ");
			htmlNameBuild.append(app_name);
			htmlNameBuild.append(" ");
			htmlNameBuild.append(android_app);

			htmlNameBuild.append("</p>");

			htmlNameBuild.append("<p>");
			htmlNameBuild.append(download_the_app_at);
			htmlNameBuild.append(":</p>");

		} else {
			htmlNameBuild.append(app_name);
			htmlNameBuild.append("&nbsp;");
			htmlNameBuild.append(android_app);
			htmlNameBuild.append(":<br/><br/>");
		}

		htmlNameBuild.append("<p>");

		if (android_download_link.contentEquals(apple_download_link)
				&& android_download_link.length() > 0) {

			htmlNameBuild.append(apple_label);
			htmlNameBuild.append(" & ");
			htmlNameBuild.append(android_label);
			htmlNameBuild.append(": ");
			htmlNameBuild.append("<a href='");
			htmlNameBuild.append(android_download_link);
			htmlNameBuild.append("'>");
			htmlNameBuild.append(android_download_link);
			htmlNameBuild.append("</a>");
			htmlNameBuild.append("<br/>");

		} else {

			if (android_download_link.length() > 0) {
				htmlNameBuild.append(android_label);
				htmlNameBuild.append(": ");
				htmlNameBuild.append("<a href='");
				htmlNameBuild.append(android_download_link);
				htmlNameBuild.append("'>");
				htmlNameBuild.append(android_download_link);
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");
			}

			if (apple_download_link.length() > 0) {

				htmlNameBuild.append(apple_label);
				htmlNameBuild.append(": ");
				htmlNameBuild.append("<a href='");
				htmlNameBuild.append(apple_download_link);
				htmlNameBuild.append("'>");
				htmlNameBuild.append(apple_download_link);
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");
			}

			if (apple_download_link.length() < 1 && android_download_link.length() < 1) {
				htmlNameBuild.append("<a href='");
				htmlNameBuild
						.append("http://www.offerhub.example/mobile_apps/campaign/");
				htmlNameBuild.append(campaign_id);
				htmlNameBuild.append("/list");
				htmlNameBuild.append("'>");
				htmlNameBuild
						.append("http://www.offerhub.example/mobile_apps/campaign/");
				htmlNameBuild.append(campaign_id);
				htmlNameBuild.append("/list");
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");
			}
		}
		
		htmlNameBuild.append("</p>");

		htmlNameBuild.append("</body></html>");

		return htmlNameBuild.toString();

	}
	
	
	/**
	 * Builds the full offer email: a bold headline link, then subheading, location and details,
	 * then the plain offer link, a promotion line and the store links. Unlike the other HTML
	 * builders, it reads app_name, the download text and android_app from resources itself. Its
	 * offer URL starts at the app_root_url_release string instead of the API base URL.
	 */
	public static String composeOfferEmail(Context applicationContext, Offer currentOffer, String campaign_id, String app_locale) {
		String url;
		String app_name = "";
		String download_the_app_at = "";
		String app_root_url = "";
		// These three lookups share one try block, so a failed class load on the first leaves all
		// three empty. download_the_app_at is app_name, then ". <br/>", then the resource text;
		// for example, App and Get it at give "App. <br/>Get it at".
		try {
			app_name = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "app_name"));
			download_the_app_at = app_name + ". <br/>"+ applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "download_the_app_at"));
			app_root_url = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "app_root_url_release"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String android_label = "";
		try {
			android_label = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "android"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String android_download_link = "";
		try {
			android_download_link = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "android_download_link"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String apple_label = "";
		try {
			apple_label = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "apple"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String apple_download_link = "";
		try {
			apple_download_link = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "apple_download_link"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// android_app is used only in the branch for the literal app name below.
		String android_app = "";
		try {
			android_app = applicationContext.getString(ResourceUtils.getResourceByName(Class.forName(applicationContext.getPackageName()+".R$string"), "android_app"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		StringBuffer urlBuf = new StringBuffer();
		urlBuf.append(app_root_url);
		urlBuf.append("/viewoffer/");
		urlBuf.append(currentOffer.getId());
		urlBuf.append("?cid=");
		urlBuf.append(campaign_id);
		urlBuf.append("&locale=");
		urlBuf.append(app_locale);
		
		url = urlBuf.toString();
		
		StringBuffer htmlNameBuild = new StringBuffer();
		
		htmlNameBuild.append("<html>");
		htmlNameBuild.append("<title></title>");
		htmlNameBuild.append("<body>");

		// The headline is the visible text of this first anchor, so a null headline gives an
		// anchor with no text.
		htmlNameBuild.append("<p><b>");
		htmlNameBuild.append("<a href=\"");
		htmlNameBuild.append(url);
		htmlNameBuild.append("\" >");
		htmlNameBuild.append(currentOffer.getHeadline() != null ? currentOffer.getHeadline() : "");
		htmlNameBuild.append("</a></b>");
		htmlNameBuild.append("<br/>");
		htmlNameBuild
				.append(currentOffer.getSubheading() != null ? currentOffer
						.getSubheading() : "");
		htmlNameBuild.append("<br/>");

		// The location name gets a dash separator only when it is present, so details follow
		// directly when it is null. For example, location Centro with details 20% off gives Centro
		// - 20% off.
		htmlNameBuild
				.append(currentOffer.getLocation_name() != null ? currentOffer
						.getLocation_name() + " - " : "");
		// As with the subheading, a null headline or details value adds nothing.
		htmlNameBuild.append(currentOffer.getDetails() != null ? currentOffer.getDetails() : "");
		htmlNameBuild.append("</p>");

		// Both branches repeat the offer URL as visible text. The general branch labels it and
		// ends with the download text; the literal-name branch ends with the name and the
		// android_app label.
		if (!app_name.contentEquals("旅マルシェ")) {

			htmlNameBuild.append("Link to the offer: ");
			htmlNameBuild.append("<a href=\"");
			htmlNameBuild.append(url);
			htmlNameBuild.append("\" >");
			htmlNameBuild.append(url);
			htmlNameBuild.append("</a>");
			htmlNameBuild.append("<br/>");
			htmlNameBuild.append("<br/>");

			htmlNameBuild.append(download_the_app_at);
			htmlNameBuild.append(":<br/><br/>");

		} else {

			htmlNameBuild.append("<a href=\"");
			htmlNameBuild.append(url);
			htmlNameBuild.append("\" >");
			htmlNameBuild.append(url);
			htmlNameBuild.append("</a>");
			htmlNameBuild.append("<br/>");
			htmlNameBuild.append("<br/>");

			htmlNameBuild.append(app_name);
			htmlNameBuild.append("&nbsp;");
			htmlNameBuild.append(android_app);
			htmlNameBuild.append(":<br/><br/>");

		}

		// Here the ampersand between the two store labels is written as the &amp; entity.
		if (android_download_link.contentEquals(apple_download_link)
				&& android_download_link.length() > 0) {

			htmlNameBuild.append(apple_label);
			htmlNameBuild.append(" &amp; ");
			htmlNameBuild.append(android_label);
			htmlNameBuild.append(": ");
			htmlNameBuild.append("<a href='");
			htmlNameBuild.append(android_download_link);
			htmlNameBuild.append("'>");
			htmlNameBuild.append(android_download_link);
			htmlNameBuild.append("</a>");
			htmlNameBuild.append("<br/>");

		} else {

			// No paragraph wraps the store links here, unlike the other builders; each line ends
			// with its own break.
			if (android_download_link.length() > 0) {
				htmlNameBuild.append(android_label);
				htmlNameBuild.append(": ");
				htmlNameBuild.append("<a href='");
				htmlNameBuild.append(android_download_link);
				htmlNameBuild.append("'>");
				htmlNameBuild.append(android_download_link);
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");
			}

			if (apple_download_link.length() > 0) {

				htmlNameBuild.append(apple_label);
				htmlNameBuild.append(": ");
				htmlNameBuild.append("<a href='");
				htmlNameBuild.append(apple_download_link);
				htmlNameBuild.append("'>");
				htmlNameBuild.append(apple_download_link);
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");

			}

			if (apple_download_link.length() < 1 && android_download_link.length() < 1) {
				htmlNameBuild.append("<a href='");
				htmlNameBuild
						.append("http://www.offerhub.example/mobile_apps/campaign/");
				htmlNameBuild.append(campaign_id);
				htmlNameBuild.append("/list");
				htmlNameBuild.append("'>");
				htmlNameBuild
						.append("http://www.offerhub.example/mobile_apps/campaign/");
				htmlNameBuild.append(campaign_id);
				htmlNameBuild.append("/list");
				htmlNameBuild.append("</a>");
				htmlNameBuild.append("<br/>");

			}

		}

		// The body closes right after the links. No closing paragraph tag is written because none
		// was opened for this block.
		htmlNameBuild.append("</body></html>");

		return htmlNameBuild.toString();

	}

}
