/*
 * A callback for a dialog's positive answer, together with integer codes for positive, neutral and
 * negative responses.
 */
package com.zalsanix.milan.api.interfaces;

public interface DialogResponseListener {
	public static final int DIALOG_POSITIVE_RESPONSE = 1111;
	public static final int DIALOG_NUTRAL_RESPONSE = 2222;
	public static final int DIALOG_NEGATIVE_RESPONSE = 3333;

	public void onDialogPositiveResponse(int code);
}
