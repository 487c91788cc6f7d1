/*
 * Reads an XML feed rooted at init and fills one PromoProvider with its campaign id, server host,
 * splash URL and notice strings. parse registers an android.sax listener for each element and then
 * runs one SAX pass over the feed stream. Each listener writes into the currentPromo and
 * currentNotices fields as its element closes. Notices collect in a list that is handed to the
 * provider only when the enclosing notices element ends.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.PromoProvider;

import java.util.ArrayList;

public class PromoProviderXmlParser extends BaseFeedParser {
	private static final String INIT = "init";
	private static final String USE_CAMPAIGN_ID = "use_campaign_id";
	private static final String USE_DOMAIN = "use_api_server_domain";
	private static final String USE_SPLASH = "use_campaign_splash";
	private static final String NOTICES = "notices";
	private static final String NOTICE = "notice";
	
	/**
	 * Both fields are reset at the start of each parse call, so values never carry over between
	 * calls.
	 */
	private PromoProvider currentPromo = null;
	private ArrayList<String> currentNotices = null;
	
	public PromoProviderXmlParser(String feedUrl, MilanApp app) {
		super(feedUrl, app);
	}
	
	public PromoProvider parse() {
		currentPromo = PromoProvider.getNewInstance(_app);
		currentNotices = new ArrayList<String>();
		RootElement root = new RootElement(INIT);
		
		Element campaign_id = root.getChild(USE_CAMPAIGN_ID);
		campaign_id.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentPromo.setId(body);
			}
		});
		
		Element use_domain =  root.getChild(USE_DOMAIN);
		use_domain.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentPromo.set_server_host(body);
			}
		});
		
		Element use_splash =  root.getChild(USE_SPLASH);
		use_splash.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentPromo.set_splash_url(body);
			}
		});
		
		Element notices = root.getChild(NOTICES);
		notices.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// This runs after every nested notice has closed, so the whole list is attached at
				// once. If there is no notices element, this parser never sets a list on the
				// provider.
				currentPromo.setNotices(currentNotices);
			}
		});
		
		Element one_notice =  notices.getChild(NOTICE);
		one_notice.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentNotices.add(body);
			}
		});
		// A parse error is only printed, and the provider is still returned with whatever fields
		// were set before the failure.
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentPromo;
	}
}
