/*
 * Builds Facebook attachment JSON for an Offer, using app-wide MilanApp settings for the API base
 * URL, campaign and locale. It also holds jsonEscape, which MilanFacebookAssistant reuses for its
 * text fields.
 */
package com.zalsanix.milan.api.assistants;

import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.pojo.Offer;

public class OfferShowFacebookAssistant {
    public static String composeFacebookAttachment(Offer currentOffer) {

        MilanApp app = MilanApp.getInstance();
        final String apiUrl = app.getApiUrl();
        final String campaign_id = app.getCampaignId();
        final String locale = app.getAppLocaleString();

        StringBuffer offerUrlBuffer = new StringBuffer();
        // The offer link has the form apiUrl/viewoffer/id?cid=campaign&locale=locale. For offer
        // 42, campaign c1 and locale en it is apiUrl followed by /viewoffer/42?cid=c1&locale=en.
        // It is reused unescaped for all three href fields.
        offerUrlBuffer.append(apiUrl);offerUrlBuffer.append("/viewoffer/");offerUrlBuffer.append(currentOffer.getId());offerUrlBuffer.append("?cid=");offerUrlBuffer.append(campaign_id);offerUrlBuffer.append("&locale=");
        offerUrlBuffer.append(locale);

        StringBuffer fbMiniShareBuffer = new StringBuffer();
        fbMiniShareBuffer.append("{\"name\":\"");
        // jsonEscape returns null for a null headline, which StringBuffer appends as the text
        // null.
        fbMiniShareBuffer.append(jsonEscape(currentOffer.getHeadline()));
        fbMiniShareBuffer.append("\",\"href\":\"");
        fbMiniShareBuffer.append(offerUrlBuffer.toString());
        fbMiniShareBuffer.append("\",\"caption\":\"");
        fbMiniShareBuffer.append(currentOffer.getSubheading() != null ? jsonEscape(currentOffer.getSubheading()) : "");
        fbMiniShareBuffer.append("\",\"description\":\"");
        fbMiniShareBuffer.append(currentOffer.getLocation_name() != null ? (jsonEscape(currentOffer.getLocation_name()) + " - ") : "");
        try {
            fbMiniShareBuffer.append(currentOffer.getDetails() != null ? jsonEscape(currentOffer.getDetails().replaceAll("\\n", "")) : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        fbMiniShareBuffer.append("\",\"media\":[{\"type\":\"image\",\"src\":\"");
        String imageUrl = currentOffer.getImageurl();
        if(imageUrl != null && imageUrl.length() > 0) {
            if(!imageUrl.toLowerCase().contains("http://") && !imageUrl.toLowerCase().contains("https://")) {
                fbMiniShareBuffer.append(String.format("%s%s", apiUrl, imageUrl));
            } else {
                fbMiniShareBuffer.append(imageUrl);
            }
        }
        fbMiniShareBuffer.append("\",\"href\":\"");
        fbMiniShareBuffer.append(offerUrlBuffer.toString());
        fbMiniShareBuffer.append("\"}],\"properties\":{\"");
        fbMiniShareBuffer.append("Link to the deal");
        fbMiniShareBuffer.append("\":{\"text\":\"");
        fbMiniShareBuffer.append("Click here");
        fbMiniShareBuffer.append("\",\"href\":\"");
        fbMiniShareBuffer.append(offerUrlBuffer.toString());
        fbMiniShareBuffer.append("\"}}}");

        return fbMiniShareBuffer.toString();
    }

    static String jsonEscape(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
