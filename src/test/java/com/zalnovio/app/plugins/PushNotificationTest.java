/*
 * Drives the PushNotification plugin under Robolectric from registration through pushes to
 * unregistering. It starts the app page, checks the service Intents the plugin starts, and feeds
 * it broadcasts shaped like the C2DM service's. Each test calls register first, which sets mPage;
 * broadcast idles that page so queued statements land in page.statements, and closeApp destroys it
 * after the test. The first test shows that a push arriving before registration succeeds is shown
 * as a notification at once but reaches the page only after registerSuccess. The second shows a
 * failed registration, and that with the preference off a push is neither shown nor delivered.
 */
package com.zalnovio.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalnovio.app.WebPage;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushNotificationTest.LegacyContextImpl.class)
public class PushNotificationTest {

	/** As Android, allows an implicit service Intent to an app targeting below Lollipop (the C2DM register Intent). */
	@Implements(className = "android.app.ContextImpl")
	public static class LegacyContextImpl extends ShadowContextImpl {
		@Override
		@Implementation
		protected void validateServiceIntent(Intent service) {
			// Below Lollipop the check is skipped, so the implicit REGISTER Intent that register
			// expects can start instead of being rejected.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}
	}

	/**
	 * Each statement the plugin queues starts with this prefix; the tests append the rest, e.g.
	 * EVENT + "'registerFail'});" is the whole call for a failed registration.
	 */
	private static final String EVENT = "navigator.pushNotification.__pushNotifEvent({type:";

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Its Robolectric shadow records every posted notification, which the tests count and read.
	 */
	private final NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Set by register, which each test calls first, since broadcast and closeApp both use it.
	 */
	private WebPage mPage;

	/** Destroying the page ends its plugins, as when the app closes, so pushes queue again. */
	@After
	public void closeApp() {
		// Pause, stop and destroy run in the order Android uses when an activity finishes.
		mPage.controller.pause().stop().destroy();
	}

	private WebPage register() throws Exception {
		mPage = PluginApp.start();
		mPage.call("PushNotification", "registerPushNotification", null);
		// The shadow keeps the services the app started in order; the REGISTER Intent must be the
		// next one.
		Intent register = shadowOf(mApp).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("push-sender@mail.example", register.getStringExtra("sender"));
		return mPage;
	}

	private void broadcast(String action, String... extras) {
		// The action is the C2DM prefix plus the given suffix, and the category is the app's
		// package name.
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(mApp.getPackageName());
		// Extras come in key and value pairs, so ("message", "Soup is back", "id", "8") puts two
		// extras.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		mApp.sendBroadcast(intent);
		// Lets the receiver's work finish, so its statements and notifications are there before
		// the caller asserts.
		mPage.idle();
	}

	@Test
	public void registrationReachesThePageThenPushesAreShownAndSentUntilUnregistered() throws Exception {
		WebPage page = register();
		broadcast("RECEIVE", "message", "Table for two is ready", "id", "7");
		assertEquals(1, shadowOf(mNotifications).getAllNotifications().size());
		// The push is already a notification, but nothing reaches the page while registration is
		// pending.
		assertTrue(page.statements.isEmpty());

		broadcast("REGISTRATION", "registration_id", "reg-42");
		// registerSuccess comes first, then the push held back during registration.
		assertEquals(Arrays.asList(EVENT + "'registerSuccess', regId: 'reg-42'});",
				EVENT + "'pushNotification', message: \"Table for two is ready\", id: \"7\"});"), page.statements);

		page.statements.clear();
		broadcast("RECEIVE", "message", "Soup is back", "id", "8");
		assertEquals(Arrays.asList(EVENT + "'pushNotification', message: \"Soup is back\", id: \"8\"});"), page.statements);
		// The newest push is the one posted under notification id 0.
		assertEquals("Soup is back", shadowOf(shadowOf(mNotifications).getNotification(0)).getContentText());

		page.statements.clear();
		page.call("PushNotification", "unregisterPushNotification", null);
		Intent unregister = shadowOf(mApp).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", unregister.getAction());
		// Besides its action, the UNREGISTER Intent must carry a PendingIntent under "app".
		assertTrue(unregister.getParcelableExtra("app") instanceof PendingIntent);
		broadcast("REGISTRATION", "unregistered", mApp.getPackageName());
		assertEquals(Arrays.asList(EVENT + "'unregisterSuccess'});"), page.statements);
	}

	@Test
	public void failedRegistrationAndPushesTurnedOff() throws Exception {
		WebPage page = register();
		broadcast("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		// An "error" extra on the REGISTRATION broadcast turns into registerFail for the page.
		assertEquals(Arrays.asList(EVENT + "'registerFail'});"), page.statements);

		page.statements.clear();
		// commit writes the preference at once, so the receiver reads it already off.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("set_push_notification", false).commit();
		broadcast("RECEIVE", "message", "Table for two is ready", "id", "7");
		broadcast("REGISTRATION", "registration_id", "reg-42");
		// With pushes off, only the registration reaches the page; the earlier push is dropped for
		// good.
		assertEquals(Arrays.asList(EVENT + "'registerSuccess', regId: 'reg-42'});"), page.statements);
		assertEquals(0, shadowOf(mNotifications).getAllNotifications().size());
	}
}
