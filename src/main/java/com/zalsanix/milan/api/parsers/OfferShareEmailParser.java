/*
 * Pulls the text of the email_html child of an offer_share root from the given stream and returns
 * it as a String.
 */
package com.zalsanix.milan.api.parsers;

import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;

public class OfferShareEmailParser {

    // names of the XML tags
    private static final String ROOT = "offer_share";
    private static final String HTMLTEXT = "email_html";

    String share_html;

    public OfferShareEmailParser(){
    }

    public String parse(InputStream is) throws Exception {
        RootElement root = new RootElement(ROOT);
        // Starts as an empty string, so a document without email_html returns an empty string
        // rather than null.
        share_html =  new String();
        root.setEndElementListener(
                new EndElementListener(){
                    public void end() {
                    }
                });
        root.getChild(HTMLTEXT).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                share_html = body;
            }
        });

        // Parse errors are printed and swallowed, so the caller receives either the empty string
        // or the text already captured before the failure.
        try {
            Xml.parse(is,Xml.Encoding.UTF_8,root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return share_html;
    }
}
