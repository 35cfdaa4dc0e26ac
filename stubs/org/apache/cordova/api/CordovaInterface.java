// Stand-in for Cordova 2.x's CordovaInterface: what the activity hosting a CordovaWebView offers its
// plugins.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/**
 * The host of the Cordova web view and its plugins.
 */
public interface CordovaInterface {

	/** Starts an activity whose result goes to the given plugin's onActivityResult. */
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	/** Sets the plugin that gets the next activity result. */
	public void setActivityResultCallback(CordovaPlugin plugin);

	public Activity getActivity();

	@Deprecated
	public Context getContext();

	@Deprecated
	public void cancelLoadUrl();

	/** A message from a plugin to the host. */
	public Object onMessage(String id, Object data);

	/** Threads for plugins' background work. */
	public ExecutorService getThreadPool();
}
