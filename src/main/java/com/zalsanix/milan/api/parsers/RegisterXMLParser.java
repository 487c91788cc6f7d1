/*
 * Reads the XML reply to a device registration, rooted at device, and reports whether alerts are
 * on. The body given to the constructor is used to obtain the response stream, and one SAX pass
 * runs the listeners. Every child element is logged as it closes, but only receive_alerts affects
 * the result. parse returns the _enabled field that this listener sets.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;

//Here we're just looking for a positive response from the server
public class RegisterXMLParser extends BaseFeedParser {
	private static final String DEVICE = "device";
	private static final String CAMPAIGN_ID = "campaign_id";
	private static final String DEVICE_TYPE = "device_type";
	private static final String DEVICE_TOKEN = "device_token";
	private static final String NOTIFICATION_TOKEN = "notification_token";
	private static final String RECEIVE_ALERTS = "receive_alerts";
	
	private String _body;
	/**
	 * Stays null unless a receive_alerts element is parsed, so callers can get null as well as
	 * true or false.
	 */
	private Boolean _enabled;
	
	public RegisterXMLParser(String feedUrl, MilanApp app, String body) {
		super(feedUrl, app);
		_body = body;
	}
	
	public Boolean parse() throws Exception {
		RootElement root = new RootElement(DEVICE);
		root.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		
		root.getChild(CAMPAIGN_ID).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				Log.v("GCM XML RESPONSE", "campaign_id = " + body);
			}
		});
		
		root.getChild(DEVICE_TYPE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				Log.v("GCM XML RESPONSE", "device_type = " + body);
			}
		});
		
		root.getChild(DEVICE_TOKEN).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				Log.v("GCM XML RESPONSE", "device_token = " + body);
			}
		});
		
		root.getChild(NOTIFICATION_TOKEN).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				Log.v("GCM XML RESPONSE", "notification_token = " + body);
			}
		});
		
		root.getChild(RECEIVE_ALERTS).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				Log.v("GCM XML RESPONSE", "receive_alerts = " + body);
				// Only the exact texts true and 1 count as enabled. For example yes, TRUE or an
				// empty body all give false.
				_enabled = body.contentEquals("true") || body.contentEquals("1") ? true:false;
			}
		});
		
		// Errors are logged rather than thrown, so the method returns whatever _enabled held when
		// parsing stopped.
		try {
			Xml.parse(this.getPushNotificationsInputStream(_body), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			Log.e("GCM Parser Error!!", e.getMessage());
		}
		return _enabled;
	}
}
