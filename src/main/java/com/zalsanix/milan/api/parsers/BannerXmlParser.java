package com.zalsanix.milan.api.parsers;

import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Banner;

/**
 * Parser for Banner XML data.
 * 
 */
public class BannerXmlParser extends BaseFeedParser {
  private static final String BANNER = "banner";
  private static final String ID = "id";
  private static final String HTMLTEXT = "htmltext";
  private static final String NAME = "name";

  /**
   * Default constructor.
   * 
   * @param feedUrl URL of the XML feed
   */
  public BannerXmlParser(String feedUrl, MilanApp app) {
    super(feedUrl, app);
  }

  /**
   * From the instantiated Parser, constructs the Banner instance's attributes
   * 
   * @return instance of Banner with parsed attributes from XML data
   */
  public Banner parse() throws Exception {
    final Banner currentBanner = new Banner();
    RootElement root = new RootElement(BANNER);
    root.setEndElementListener(new EndElementListener() {
      @Override
      public void end() {
      }
    });

    // Only direct children of <banner> are read. If an element repeats, the last value wins.
    root.getChild(ID).setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String body) {
        currentBanner.setId(body);
      }
    });

    root.getChild(HTMLTEXT).setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String body) {
        currentBanner.setHtmltext(body);
      }
    });

    root.getChild(NAME).setEndTextElementListener(new EndTextElementListener() {
      @Override
      public void end(String body) {
        currentBanner.setName(body);
      }
    });

    // Any failure, including a null stream when the request fails, is printed and then rethrown
    // to the caller.
    try {
      Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }    
    return currentBanner;
  }
}
