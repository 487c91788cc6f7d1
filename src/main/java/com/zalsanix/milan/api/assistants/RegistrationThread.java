/*
 * Runs one share registration on its own thread, which postRegistration creates and starts. It
 * builds the XML and posts it with runRegistration, which blocks until the reply. It then hands
 * the result to the listener on the top activity's UI thread.
 */
package com.zalsanix.milan.api.assistants;

import android.app.Activity;
import android.util.Log;

import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.ActivityStackCounter;

class RegistrationThread extends Thread{

    private final String shareType;
    private final Offer currentOffer;
    private final OfferShowShareRegistrationAssistant.OfferShowShareRegistrationListener listener;

    RegistrationThread(Offer currentOffer,
                       String shareType,
                       OfferShowShareRegistrationAssistant.OfferShowShareRegistrationListener listener) {
        this.currentOffer = currentOffer;
        this.shareType = shareType;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Anything thrown while building the body or posting the result is only logged, so the
        // listener gets no callback. A null offer, for example, throws when its ID is read.
        try {
            String registrationXmlContent = OfferShowShareRegistrationAssistant.composeOfferShowShareRegistrationXmlContent(currentOffer, shareType);
            boolean isRegistered = OfferShowShareRegistrationAssistant.runRegistration(registrationXmlContent);
            if(listener!=null){
                Activity topActivity = ActivityStackCounter.getInstance().getTopLevelActivity();
                // With no activity on top, the result is dropped and the listener is not called.
                if(topActivity!=null){
                    topActivity.runOnUiThread(new RegistrationFinishedRunnable(this, listener, isRegistered));
                }
            }
        }catch (Exception e){
            Log.e("Offer Share Registration", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }
}
