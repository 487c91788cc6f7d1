// Stand-in for the old Facebook Android SDK's DialogError: a dialog that could not be shown or
// loaded.
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
