/*
 * Tells the backend about this device's GCM registration id using form-encoded POSTs. register
 * retries with exponential backoff, while unregister tries once. Both read the stored user id from
 * shared preferences and record the outcome through GCMRegistrar.setRegisteredOnServer, which is
 * set only after a POST succeeds.
 */
package it.ralvara.apps.gcm;

import android.content.Context;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;

import it.ralvara.apps.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {

	/**
	 * Up to five POST attempts, starting from a 2000 ms base delay.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	/**
	 * Shared source of the 0–999 ms random jitter added to the first backoff.
	 */
	private static final Random random = new Random();

	/**
	 * Register this account/device pair within the server.
	 * 
	 */
	public static boolean register(final Context context, final String regId) {
		Utils.log("registering device (regId = " + regId + ")");
		String serverUrl = "https://203.0.113.10/api/";
		Map<String, String> params = new HashMap<String, String>();
		String device = Build.MODEL;
		try {
			// Only the model name is URL-encoded, because post() appends keys and values to the
			// body as they are.
			device = URLEncoder.encode(Build.MODEL, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			// keep the unencoded model name
		}
		// user_id falls back to 0 when the preferences hold no "id".
		int user_id = context.getSharedPreferences("ralvara_prefs", Context.MODE_PRIVATE).getInt(
				"id", 0);
		params.put("method", "sendDeviceToken");
		params.put("user_id", user_id + "");
		params.put("key_token", "YOUR_KEY_TOKEN");
		params.put("DeviceToken", regId);
		params.put("format", "json");
		params.put("device", device);
		params.put("deviceOS", "android");

		// Worked example: a jitter of 500 gives sleeps of 2500, 5000, 10000 and 20000 ms between
		// the five attempts. There is no sleep after the last attempt.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		// Once GCM returns a registration id, we need to register on our server
		// as well.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Utils.log("Attempt #" + i + " to register");
			try {

				Utils.log("sto registrando il server" + i + " "
						+ MAX_ATTEMPTS);
				post(serverUrl, params);
				// Reached only if post() returned normally, which means the server answered HTTP
				// 200.
				GCMRegistrar.setRegisteredOnServer(context, true);
				Utils.log("server registrato");
				return true;
			} catch (IOException e) {
				// retry on any error
				Utils.log("Failed to register on attempt " + i + "errore:" + e);
				// A fifth failure breaks out without sleeping and falls through to return false.
				if (i == MAX_ATTEMPTS) {
					Utils.log("errore max atempts");
					break;
				}
				try {
					Utils.log("Sleeping for " + backoff
							+ " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// interrupted - exit.
					Utils.log("Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag so callers higher up can still see it.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context) {
		final String regId = GCMRegistrar.getRegistrationId(context);
		Utils.log("unregistering device (regId = " + regId + ")");
		String serverUrl = "https://203.0.113.10/api/";
		Map<String, String> params = new HashMap<String, String>();
		String device = Build.MODEL;
		try {
			device = URLEncoder.encode(Build.MODEL, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			// keep the unencoded model name
		}
		int user_id = context.getSharedPreferences("ralvara_prefs", Context.MODE_PRIVATE).getInt(
				"id", 0);
		params.put("method", "removeDeviceToken");
		params.put("user_id", user_id + "");
		params.put("key_token", "YOUR_KEY_TOKEN");
		params.put("DeviceToken", regId);
		params.put("format", "json");
		params.put("device", device);
		params.put("deviceOS", "android");

		// A single attempt: on failure the error is only logged and the registered-on-server flag
		// keeps its old value.
		try {
			post(serverUrl, params);
			GCMRegistrar.setRegisteredOnServer(context, false);
			Utils.log("unregisteref nga push");
		} catch (IOException e) {
			Utils.log("error " + e.getMessage());
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 * 
	 * @throws IOException
	 *             propagated from POST.
	 */
	private static void post(String endpoint, Map<String, String> params)
			throws IOException {
		Utils.log("call: " + endpoint);
		URL url;
		try {
			// A malformed URL is rethrown as the unchecked IllegalArgumentException, which
			// register's IOException handler does not catch, so it ends the retry loop at once.
			url = new URL(Utils.serverUrl(endpoint));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Utils.log("Posting to " + url);
		// The length of this exact byte array is declared through fixed-length streaming mode, so
		// the bytes written must be the same ones.
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// handle the response
			int status = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, counts as a failure and makes
			// register retry.
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			// The connection is released in finally, whether the POST succeeded or threw.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
