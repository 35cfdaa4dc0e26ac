/*
 * Bridges C2DM push registration between the web page and Android. The registerPushNotification
 * and unregisterPushNotification actions from JavaScript start the C2DM service with a request.
 * Results come back through the C2DMListener methods, and each one is sent to the page as a call
 * to navigator.pushNotification.__pushNotifEvent with a type string. Two static fields hold the
 * shared state: isReadyForPush, and a queue of notifications that arrive before registerSuccess.
 * registerSuccess replays that queue, and onDestroy clears the ready flag again.
 */
package com.zalnovio.app.cplugins;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.zalnovio.app.C2DMListener;
import com.zalnovio.app.C2DMReceiver;

import java.util.ArrayList;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actions arrive through execute, and C2DMReceiver reports results back through the listener
 * methods below.
 */
public class PushNotification extends CordovaPlugin implements C2DMListener {

	private static final String REGISTER_PUSH_NOTIFICATION = "registerPushNotification";
	private static final String UNREGISTER_PUSH_NOTIFICATION = "unregisterPushNotification";
	
	/**
	 * Sender id added as the "sender" extra, only on the register request.
	 */
	private static final String C2DM_ID = "push-sender@mail.example";
	private static final String C2DM_INTENT_ACTION = "com.google.android.c2dm.intent.REGISTER";
	private static final String C2DM_UNREGISTER_INTENT_ACTION = "com.google.android.c2dm.intent.UNREGISTER";
	/**
	 * Extra key under which a PendingIntent is passed so the C2DM service can identify the calling
	 * app.
	 */
	private static final String CONDUIT_APP_INTENT = "app";
	private static final String EX_C2DM_ID_NAME = "sender";
	
	/**
	 * Start of a JavaScript call; each callback adds the event type and any fields, then closes
	 * the object and the call with "});".
	 */
	private static final String PUSH_NOTIF_PREFIX = "navigator.pushNotification.__pushNotifEvent({type:";
	
	/**
	 * Static, so every plugin instance shares it; it becomes true in registerSuccess and false in
	 * onDestroy.
	 */
	private static Boolean isReadyForPush = false;
	/**
	 * Holds (message, id) pairs that handleNotif receives while isReadyForPush is false, in
	 * arrival order.
	 */
	private static ArrayList<Pair<String, String>> savedPushMessages = new ArrayList<Pair<String,String>>();
	
	public PushNotification() {
		// Hands this instance to C2DMReceiver so its listener methods are called here.
		C2DMReceiver.setC2DMListener(this);
	}
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		// Results are never sent through callbackContext; they reach the page later as JavaScript
		// events.
		if (action.equals(REGISTER_PUSH_NOTIFICATION)) {
			registerPushNotification();
		} else if (action.equals(UNREGISTER_PUSH_NOTIFICATION)) {
			unregisterPushNotification();
		} else {
			return false;
		}
		
		return true;
	}
	
	/* ===================== CORDOVA CALLS ===================== */
	
	private void registerPushNotification() {
		// Register for push
		Intent c2dmIntent = new Intent(C2DM_INTENT_ACTION);
		Context context = cordova.getActivity().getApplicationContext();
		// The PendingIntent wraps an empty Intent; it only needs to identify the app.
		c2dmIntent.putExtra(CONDUIT_APP_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		c2dmIntent.putExtra(EX_C2DM_ID_NAME, C2DM_ID);
		// The request runs asynchronously, and the outcome comes back through registerSuccess or
		// registerFail.
		context.startService(c2dmIntent);
	}
	
	private void unregisterPushNotification() {
		Intent c2dmIntent = new Intent(C2DM_UNREGISTER_INTENT_ACTION);
		Context context = cordova.getActivity().getApplicationContext();
		c2dmIntent.putExtra(CONDUIT_APP_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(c2dmIntent);
	}
	
	/* ===================== CALLBACK METHODS ===================== */
	
	@Override
	public void registerSuccess(String regId) {
		// Invoke SuccessCallBack with regId
		webView.sendJavascript(PUSH_NOTIF_PREFIX + "'registerSuccess', regId: '"+ regId + "'});");
		
		// This flag must be set before the replay loop. Otherwise handleNotif would add each pair
		// back onto the list being walked, and the loop would never end.
		isReadyForPush = true;
		
		// Handle any notifications that we missed
		for (int i = 0; i < savedPushMessages.size(); i++) {
			Pair<String, String> pair = savedPushMessages.get(i);
			// Queued notifications are sent in the order they arrived.
			handleNotif(pair.first, pair.second);
		}
		
		// The queue is emptied after replay so the same notifications are not sent again.
		savedPushMessages.clear();
	}

	@Override
	public void registerFail() {
		// Invoke FailureCallBack
		webView.sendJavascript(PUSH_NOTIF_PREFIX + "'registerFail'});");
	}

	@Override
	public void handleNotif(String message, String id) {
		
		// Before registration succeeds, the notification is queued instead of being sent. Both
		// values go through JSONObject.quote later, so quotes inside them are escaped.
		if (!isReadyForPush) {
			savedPushMessages.add(new Pair<String, String>(message, id));
			return;
		}
		
		// Invoke push SuccessCallBack with notification data
		webView.sendJavascript(PUSH_NOTIF_PREFIX + "'pushNotification', message: "+ JSONObject.quote(message) + ", id: " + JSONObject.quote(id) +"});");
	}

	@Override
	public void unregisterSuccess() {
		// Invoke SuccessCallBack
		webView.sendJavascript(PUSH_NOTIF_PREFIX + "'unregisterSuccess'});");
	}

	@Override
	public void unregisterFail() {
		// Invoke FailureCallBack
		webView.sendJavascript(PUSH_NOTIF_PREFIX + "'unregisterFail'});");		
	}
	
	@Override
	public void onDestroy() {
		// The queue is kept, so notifications received after this wait for the next
		// registerSuccess.
		isReadyForPush = false;
	}

}
