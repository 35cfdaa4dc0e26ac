// Stand-in for Facebook Android SDK 3's DialogError: a sign-in dialog that failed to load.
package com.facebook.android;

/**
 * A failure of the sign-in dialog itself.
 */
public class DialogError extends Throwable {

	/**
	 * Message only; the SDK's DialogError also takes an error code and failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
