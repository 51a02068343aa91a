/*
 * Checks push registration and incoming push messages for user 7, whose id Shop writes to the
 * preferences. Registering, unregistering and a received message start services that Robolectric
 * does not run by itself. Each step therefore calls Shop.runStartedServices and then waits on the
 * server log or on the notification manager.
 */
package it.ralvara.apps;

import static it.ralvara.apps.Shop.await;
import static it.ralvara.apps.Shop.count;
import static it.ralvara.apps.Shop.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

	private Application app;

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Shop.start("simple_search");
	}

	@After
	public void stop() {
		Shop.stop();
	}

	@Test
	public void registeringSendsTheTokenOnceAndUnregisteringRemovesIt() throws Exception {
		MainApp.registerGcm(app);
		Shop.runStartedServices();
		// The service sends the token to the server and marks the device as registered on the
		// server; the wait ends once that mark is set.
		await(() -> GCMRegistrar.isRegisteredOnServer(app));
		String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.length() > 0 && logged("sendDeviceToken", "user_id=7", "DeviceToken=" + regId));

		// A second registration finds the device already registered on the server and sends
		// nothing, so the log still holds one sendDeviceToken.
		MainApp.registerGcm(app);
		Shop.runStartedServices();
		assertEquals(1, count("sendDeviceToken"));

		GCMRegistrar.unregister(app);
		Shop.runStartedServices();
		await(() -> logged("removeDeviceToken", "user_id=7", "DeviceToken=" + regId));
	}

	@Test
	public void aMessageWithTheChatClosedIsNotified() throws Exception {
		// A GCM receive broadcast aimed at the app package; with no chat screen open, the message
		// becomes a notification whose tap opens ChatActivity.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", "Ciao da Bottega"));
		Shop.runStartedServices();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Ciao da Bottega", shadowOf(notification).getContentText());
		assertEquals(ChatActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
