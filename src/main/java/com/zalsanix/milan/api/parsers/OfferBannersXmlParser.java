/*
 * Reads an XML feed of offer banners into a list of Offer_Banner objects using Android's
 * android.sax path listeners. parse() attaches a listener to each child tag of offers/offer, and
 * each one writes its text into the shared currentOfferBanner. When an offer tag closes, its
 * listener stores a clone of that banner in offer_banners and starts a fresh one. The XML stream
 * comes from the base class's getInputStream().
 */
package com.zalsanix.milan.api.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer_Banner;

import java.util.ArrayList;

public class OfferBannersXmlParser extends BaseFeedParser {

    // names of the XML tags
    private static final String OFFERS = "offers";
    private static final String OFFER = "offer";
    private static final String ID = "id";
    private static final String HEADLINE = "headline";
    private static final String DETAILS = "details";
    private static final String URL = "url";
    private static final String IMAGE_URL = "image_url";
    private static final String CLICK_PRICE = "click_price";
    private static final String LOCATION_STORE_ID = "location_store_id";

    /**
     * Recreated on every parse() call, so each call returns a new list whose entries follow
     * document order.
     */
    private ArrayList<Offer_Banner> offer_banners;
    /**
     * Scratch banner that the child-tag listeners fill in until the enclosing offer tag closes.
     */
    private Offer_Banner currentOfferBanner;

    public OfferBannersXmlParser(String feedUrl,MilanApp app){
        super(feedUrl,app);
    }

    /**
     * Listeners fire only for elements at the exact path offers/offer/<tag>, and the same tag
     * names elsewhere are ignored. A tag missing from an offer leaves that field as a new
     * Offer_Banner sets it, not carried over from the previous offer.
     */
    public ArrayList<Offer_Banner> parse() {
        offer_banners = new ArrayList<Offer_Banner>();
        currentOfferBanner = new Offer_Banner();
        RootElement root = new RootElement(OFFERS);
        Element offer_banner = root.getChild(OFFER);
        offer_banner.setEndElementListener(new EndElementListener() {
            public void end() {
                // A clone is stored before a new banner replaces the current one, so the next
                // offer's fields never land in an entry already in the list.
                offer_banners.add(currentOfferBanner.clone());
                currentOfferBanner = new Offer_Banner();
            }
        });
        offer_banner.getChild(ID).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOfferBanner.set_id(body);
            }
        });
        offer_banner.getChild(HEADLINE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOfferBanner.set_headline(body);
            }
        });
        offer_banner.getChild(DETAILS).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOfferBanner.set_details(body);
            }
        });
        offer_banner.getChild(URL).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOfferBanner.set_url(body);
            }
        });
        offer_banner.getChild(IMAGE_URL).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOfferBanner.set_image_url(body);
            }
        });
        offer_banner.getChild(CLICK_PRICE).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOfferBanner.set_click_price(body);
            }
        });
        offer_banner.getChild(LOCATION_STORE_ID).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentOfferBanner.set_store_location_id(body);
            }
        });
        // Any exception is only printed. The caller then gets the banners completed before the
        // failure, possibly an empty list, and gets the same result for a broken feed as for a
        // feed with no offers.
        try {
            Xml.parse(this.getInputStream(),Xml.Encoding.UTF_8,root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offer_banners;
    }
}
