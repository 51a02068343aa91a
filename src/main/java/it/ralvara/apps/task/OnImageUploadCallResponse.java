/*
 * Callback that ImageFileUploader invokes with the server's JSON reply or on failure.
 */
package it.ralvara.apps.task;

import org.json.JSONObject;

public abstract class OnImageUploadCallResponse{	 
	 public abstract void onCallComplete(JSONObject output);
	 public abstract void onCallError();
}
