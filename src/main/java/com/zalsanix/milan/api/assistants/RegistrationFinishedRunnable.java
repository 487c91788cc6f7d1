/*
 * Hands a share registration result to its listener. RegistrationThread posts it through the top
 * activity's runOnUiThread, so the callback runs on the UI thread. There is no null check here
 * because RegistrationThread creates it only for a non-null listener.
 */
package com.zalsanix.milan.api.assistants;

class RegistrationFinishedRunnable implements Runnable{
    private final boolean success;
    final RegistrationThread registrationThread;
    private final OfferShowShareRegistrationAssistant.OfferShowShareRegistrationListener listener;

    RegistrationFinishedRunnable(RegistrationThread registrationThread,
    		OfferShowShareRegistrationAssistant.OfferShowShareRegistrationListener listener,
            boolean isRegistered) {
        this.registrationThread = registrationThread;
        this.listener = listener;
        this.success = isRegistered;
    }

    @Override
    public void run() {
        listener.onRegistered(success);
    }
}
