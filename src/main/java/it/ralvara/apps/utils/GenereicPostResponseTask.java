/*
 * Runs one form POST off the main thread and reports the result. doInBackground joins the params,
 * posts them and parses the answer by its first character. onPostExecute then runs on the main
 * thread and picks the handler callback by the parsed type. Every failure ends in
 * onNotificationInfoError, including a non-200 status or an answer that is neither object nor
 * array.
 */
package it.ralvara.apps.utils;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POSTs the params as a form body (the callers encode the values) and hands
 * the JSON answer to the handler on the main thread.
 */
public class GenereicPostResponseTask extends AsyncTask<Void, Void, Object> {

	private String url;
	private Map<String, String> params;
	private OnNotificationInfoResponse handler;

	public GenereicPostResponseTask(String url, Map<String, String> params, OnNotificationInfoResponse handler) {
		this.url = url;
		this.params = params;
		this.handler = handler;
	}

	@Override
	protected Object doInBackground(Void... nothing) {
		StringBuilder body = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			// Values are appended raw, e.g. {a=1, b=2} becomes "a=1&b=2" in the map's iteration
			// order; the separator goes only between pairs.
			body.append(param.getKey()).append('=').append(param.getValue());
			if (iterator.hasNext())
				body.append('&');
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Utils.serverUrl(url)).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != 200)
				return null;
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			String text = in.hasNext() ? in.next().trim() : "";
			Utils.log("answer of " + url + ": " + text);
			// Only the first character chooses the parser; malformed JSON throws, is caught below,
			// and leaves the result null.
			if (text.startsWith("{"))
				return new JSONObject(text);
			if (text.startsWith("["))
				return new JSONArray(text);
		} catch (Exception e) {
			Utils.log("request failed: " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Reached after any exception, or when the text starts with neither a brace nor a bracket.
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof JSONObject)
			handler.onNotificationInfoComplete((JSONObject) result);
		else if (result instanceof JSONArray)
			handler.onNotificationInfoComplete((JSONArray) result);
		else
			handler.onNotificationInfoError();
	}
}
