/*
 * Both public calls go through post, which sends one POST to the address from Utils.serverUrl and
 * returns the whole body of a 200 answer, trimmed. The static errorId is shared by all callers and
 * overwritten by every call, so it only describes the most recent one.
 */
package it.ralvara.apps.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.net.URLEncoder;

/** The picture-recognition service: the photo is uploaded, then searched by its upload id. */
public class DuSerInvoker {

	/** The last HTTP status, or -1 where no answer came. */
	public static int errorId = -1;

	/** Posts the photo as JPEG; the upload id, or null. */
	public static String uploadPost(String url, Bitmap bitmap) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// JPEG at quality 90 of 100; these bytes are the whole request body.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		String id = post(url, "image/jpeg", jpeg.toByteArray());
		return id == null || id.length() == 0 ? null : id;
	}

	/** The search answer for the upload id, or null. */
	public static String searchPost_v2(String url, String uploadId) {
		try {
			// The id is form-encoded, e.g. "a b" is sent as "id=a+b". Every Java platform supports
			// UTF-8, so the catch is not reached in practice.
			return post(url, "application/x-www-form-urlencoded", ("id=" + URLEncoder.encode(uploadId, "UTF-8")).getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
	}

	private static String post(String url, String type, byte[] body) {
		// Reset first, so a failure before any response leaves -1.
		errorId = -1;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Utils.serverUrl(url)).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", type);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			errorId = conn.getResponseCode();
			if (errorId != 200)
				return null;
			// The \A delimiter makes the whole stream one token, and an empty body gives "".
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			return in.hasNext() ? in.next().trim() : "";
		} catch (Exception e) {
			Utils.log("DuSer call failed: " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
