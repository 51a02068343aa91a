/*
 * Callback contract for PostApiTask: one success overload per reply shape, plus an error signal.
 */
package it.ralvara.apps.task;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class OnApiResponse {
	 public abstract void onNotificationInfoComplete(JSONObject object);
	 public abstract void onNotificationInfoComplete(JSONArray object);
	 public abstract void onNotificationInfoError();

}
