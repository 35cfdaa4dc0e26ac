/*
 * Receives C2DM broadcasts and dispatches them by action. Registration results go to
 * handleRegistration. Pushed messages go to handleMessage, but only while the push setting is on.
 * Both paths report to one static listener, set through setC2DMListener and shared by every
 * receiver instance. With no listener set, registration results are dropped, while messages still
 * produce a status-bar notification.
 */
package com.zalnovio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class C2DMReceiver extends BroadcastReceiver {
	private static final int NOTIF_ID = 0;

	/**
	 * Static so that it outlives each short-lived receiver instance; holds the listener set last,
	 * or null.
	 */
	private static C2DMListener s_c2dmListener;
	
	@Override
	public void onReceive(Context context, Intent intent) { 

		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			
			handleRegistration(intent);
		
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing preference counts as enabled, so pushes are handled until the user turns
			// the setting off.
			boolean isPushEnabled = sharedPrefs.getBoolean(SettingsScreen.SET_PUSH_NOTIFICATION, true);
        	
			if(isPushEnabled) {
				
			
				handleMessage(context, intent);
			}
		}
	}
	
	public static void setC2DMListener(C2DMListener c2dmListener) {
		s_c2dmListener = c2dmListener;
	}
	
	private void handleMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		String id = intent.getStringExtra("id");
		
		// The listener is optional; the notification below is posted either way.
		if (s_c2dmListener != null) {
			s_c2dmListener.handleNotif(message, id);			
		}
		
		NotificationManager notifMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notif = new Notification();
		
		notif.tickerText = "Got Notification";
		notif.when = System.currentTimeMillis();
		notif.icon = R.drawable.icon;
		notif.defaults |= Notification.DEFAULT_SOUND;
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Tapping the notification opens ConduitFragAct through an intent that carries no extras.
		Intent notifIntent = new Intent(context, ConduitFragAct.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifIntent, 0);
		
		PackageManager pm = context.getPackageManager();
		String appName = (String)pm.getApplicationLabel(context.getApplicationInfo());
		
		notif.setLatestEventInfo(context, appName, message, contentIntent);
		
		// The fixed NOTIF_ID means each new message replaces the previous notification instead of
		// adding another.
		notifMan.notify(NOTIF_ID, notif);
	}
	
	private void handleRegistration(Intent intent) {
		
		// Without a listener, no extra is read and nothing is reported.
		if (s_c2dmListener != null) {
			
			String registrationId = intent.getStringExtra("registration_id");
			
			// an error occured
			if (intent.getStringExtra("error") != null) {

				// registration or unregistration failed
				if (intent.getStringExtra("unregistered") == null) {

					s_c2dmListener.registerFail();
				}
				else {

					s_c2dmListener.unregisterFail();
				}
			}
			else {
	
				// this is an unregistration
				if (intent.getStringExtra("unregistered") != null) {
	
					s_c2dmListener.unregisterSuccess();
				}
				
				// registration succeeded
				else if (registrationId != null) {
		
					// Reached only when there is neither an error nor an unregistered extra; if
					// registration_id is also absent, no callback fires at all.
					s_c2dmListener.registerSuccess(registrationId);
				}
			}
		}
	}
}
