/*
 * Builds a JSON attachment string for a Facebook share by joining escaped text fields with link
 * and image URLs. Text fields pass through OfferShowFacebookAssistant.jsonEscape, while the URLs
 * are inserted exactly as given.
 */
package com.zalsanix.milan.api.assistants;

public class MilanFacebookAssistant {
    public static String composeFacebookAttachement(String name,
                                                    String description,
                                                    String caption,
                                                    String message,
                                                    String offerUrl,
                                                    String imageUrl) {

        // The link target is offerUrl when it is non-null and non-empty, otherwise imageUrl. An
        // offerUrl of "" therefore links to the image.
        final String replaceHrefs = (offerUrl != null)
                ? ((offerUrl.length() > 0) ? offerUrl : imageUrl) : imageUrl;


        final String fbHeadline = ((name == null) ? "" : OfferShowFacebookAssistant.jsonEscape(name));
        final String fbCaption = ((caption == null) ? "" : OfferShowFacebookAssistant.jsonEscape(caption));
        final String fbDelimiter = " - ";
        // The " - " delimiter is added only when a description exists, so the message follows it
        // directly. A null description yields the message alone.
        final String fbDescription = ((description == null) ? "" : OfferShowFacebookAssistant.jsonEscape(description) + fbDelimiter);

        StringBuffer fbMsgBuffer = new StringBuffer();
        try {
            // Newlines are stripped before escaping, so the message stays on one line; other
            // control characters are escaped by jsonEscape. If this throws, the message part is
            // simply left empty.
            fbMsgBuffer.append(message != null? OfferShowFacebookAssistant.jsonEscape(message.replaceAll("\\n", "")): "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String fbLinkUrl = replaceHrefs;
        final String fbImageUrl = imageUrl;
        final String fbLinkText = "Click here";
        final String fbLinkLabel = "Link: ";

        // The same link fills the top-level href, the media href and the properties entry. A null
        // link or image URL would be appended as the text null.
        StringBuffer fbMiniShareBuffer = new StringBuffer();
        fbMiniShareBuffer.append("{\"name\":\"");
        fbMiniShareBuffer.append(fbHeadline);
        fbMiniShareBuffer.append("\",\"href\":\"");
        fbMiniShareBuffer.append(fbLinkUrl);
        fbMiniShareBuffer.append("\",\"caption\":\"");
        fbMiniShareBuffer.append(fbCaption);
        fbMiniShareBuffer.append("\",\"description\":\"");
        fbMiniShareBuffer.append(fbDescription);
        fbMiniShareBuffer.append(fbMsgBuffer);
        fbMiniShareBuffer.append("\",\"media\":[{\"type\":\"image\",\"src\":\"");
        fbMiniShareBuffer.append(fbImageUrl);
        fbMiniShareBuffer.append("\",\"href\":\"");
        fbMiniShareBuffer.append(fbLinkUrl);
        fbMiniShareBuffer.append("\"}],\"properties\":{\"");
        fbMiniShareBuffer.append(fbLinkLabel);
        fbMiniShareBuffer.append("\":{\"text\":\"");
        fbMiniShareBuffer.append(fbLinkText);
        fbMiniShareBuffer.append("\",\"href\":\"");
        fbMiniShareBuffer.append(fbLinkUrl);
        fbMiniShareBuffer.append("\"}}}");

        final String fbAttachment = fbMiniShareBuffer.toString();

        return fbAttachment;
    }
}
