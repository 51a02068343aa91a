/*
 * Receives GCM callbacks: registration ids go to ServerUtilities, and each push either refreshes
 * an open chat or posts a notification. ChatActivity.active decides between the two. When it is
 * set, only the local broadcast "INTENT_REFRESH_MSG" is sent for the open chat to reload, and no
 * notification appears.
 */
package it.ralvara.apps.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;

import it.ralvara.apps.ChatActivity;
import it.ralvara.apps.R;
import it.ralvara.apps.utils.Utils;

/**
 * The GCM service GCMReceiver names: registers the device on the shop's
 * server, and turns a push into a chat reload or a notification.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String CHANNEL = "chat";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Utils.log("device registered: " + registrationId);
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Utils.log("device unregistered");
		ServerUtilities.unregister(context);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Utils.log("new message");
		if (ChatActivity.active) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("INTENT_REFRESH_MSG"));
			return;
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android 8.0 and posting there needs one; creating an
		// existing channel again leaves it in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
		String text = intent.getStringExtra("message");
		// Android 12 and later require a mutability flag on PendingIntents. With request code 0
		// and FLAG_UPDATE_CURRENT, every push reuses the same PendingIntent.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, ChatActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The fixed id 1 makes each new push replace the previous notification rather than add
		// another, and auto-cancel removes it when tapped.
		manager.notify(1, new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.emo_mail)
				.setContentTitle("Nuovo messaggio")
				.setContentText(text != null ? text : "Hai un nuovo messaggio in chat")
				.setContentIntent(open)
				.setAutoCancel(true)
				.build());
	}

	@Override
	protected void onError(Context context, String errorId) {
		Utils.log("gcm error: " + errorId);
	}
}
