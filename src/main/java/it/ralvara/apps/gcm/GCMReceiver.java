/*
 * Routes GCM broadcasts to the intent service whose fully qualified class name is returned as a
 * literal string.
 */
package it.ralvara.apps.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Implementation of GCMBroadcastReceiver that hard-wires the intent service to
 * be {@link GCMIntentService}.
 */
public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "it.ralvara.apps.gcm.GCMIntentService";
	}

}
