// Stand-in for Facebook Android SDK 3's FacebookError: an error answered by the Graph service.
package com.facebook.android;

/**
 * An error reported by the Graph service.
 */
public class FacebookError extends RuntimeException {

	/**
	 * Message only; the SDK's FacebookError also takes an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
