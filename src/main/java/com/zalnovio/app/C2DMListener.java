/*
 * Callbacks through which C2DM registration results and incoming push messages are reported to the
 * app.
 */
package com.zalnovio.app;

public interface C2DMListener {

	public void registerSuccess(String registrationId);
	public void registerFail();
	public void unregisterSuccess();
	public void unregisterFail();
	public void handleNotif(String msg, String id);
}
