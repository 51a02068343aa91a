/*
 * Runs an image recognition round trip for one Bitmap. It uploads the image with
 * DuSerInvoker.uploadPost, passes the returned id to searchPost_v2, and parses the reply's
 * "pictures" array into duserPictures. onPreExecute checks the network: when offline,
 * doInBackground fails at once and no dialog is shown; otherwise it shows a progress dialog the
 * user can cancel, which aborts the task. Every run ends in mCallback.onTaskComplete with mCallId,
 * carrying either the result from onPostExecute or CANCELLED from onCancelled.
 */
package it.ralvara.apps.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import it.ralvara.apps.R;
import it.ralvara.apps.model.DuSerPicture;
import it.ralvara.apps.utils.DuSerInvoker;
import it.ralvara.apps.utils.IAsyncTaskCompleteListener;
import it.ralvara.apps.utils.TASK_RESULT;
import it.ralvara.apps.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognizeTask extends AsyncTask<Bitmap, Void, TASK_RESULT> {
	private static final String LOG_TAG = "RecognizeTask";
	private Context mContext;
	/**
	 * Passed back unchanged in onTaskComplete so one listener can tell several tasks apart.
	 */
	private int mCallId;
	private IAsyncTaskCompleteListener<TASK_RESULT> mCallback;
	private ProgressDialog mProgressDialog;
	/**
	 * Set only in onPreExecute, which runs on the UI thread before doInBackground starts, so the
	 * background thread sees the offline decision.
	 */
	private boolean mIsOnline;
	/**
	 * Static, so it is shared by every RecognizeTask; the last setError call wins.
	 */
	public static int errorId;
	public static int loadingdataerror;
	public ArrayList<DuSerPicture> duserPictures;
	
	public RecognizeTask(Context context, int callId, IAsyncTaskCompleteListener<TASK_RESULT> callback) {
		mContext = context;
		mCallId = callId;
		mCallback = callback;
		mIsOnline = true;
	}

	protected void onPreExecute() {
		Log.i(LOG_TAG, "onPreExecute begin");

		super.onPreExecute();

		if (!Utils.testNetwork(mContext)) {
			mIsOnline = false;

		} else {
			// Cancelling the dialog clears mProgressDialog before cancel(true), so onPostExecute
			// and wrappedCancel skip dismissing it a second time.
			mProgressDialog = ProgressDialog.show(mContext, "", "Controllo scatto...", true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.i(LOG_TAG, "onCancel begin");
					
					mProgressDialog = null;
					cancel(true);
					
					Log.i(LOG_TAG, "onCancel end");
				}
			});

			Log.i(LOG_TAG, "onPreExecute end");
		}
	}

	/**
	 * Only bitmap[0] is used; when online, calling execute with no bitmap throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected TASK_RESULT doInBackground(Bitmap... bitmap) {
		TASK_RESULT result;

		if (!mIsOnline) {
			result = TASK_RESULT.FAILURE;
		} else {
			String uploadIdString = DuSerInvoker.uploadPost("http://api.example/app/upload", bitmap[0]);
			// A null from either DuSerInvoker call counts as failure, and DuSerInvoker.errorId is
			// passed to setError.
			if (uploadIdString == null) {
				setError(R.string.loadingDataError, DuSerInvoker.errorId);
				result = TASK_RESULT.FAILURE;
			} else {
				String jsonString = DuSerInvoker.searchPost_v2(Utils.SEARCH_URL_V2, uploadIdString);
				if (jsonString == null) {
					setError(R.string.loadingDataError, DuSerInvoker.errorId);
					result = TASK_RESULT.FAILURE;
				} else {
					JSONObject jsonResults;
					JSONArray jsonPictures;
					try {
						// The list is created before parsing, so a JSONException partway through
						// leaves it partly filled while the result is FAILURE.
						duserPictures = new ArrayList<DuSerPicture>();
						jsonResults = new JSONObject(jsonString);
						// getJSONArray throws JSONException when "pictures" is missing, which
						// gives FAILURE.
						jsonPictures = jsonResults.getJSONArray("pictures");
						for (int i = 0; i < jsonPictures.length(); i++) {
							DuSerPicture duSerPicture = DuSerPicture.fromJSon(jsonPictures.getJSONObject(i));
							duserPictures.add(duSerPicture);
						}

						result = TASK_RESULT.SUCCESS;
						
					} catch (JSONException e) {
						result = TASK_RESULT.FAILURE;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Logs both values and stores only the first one into the static errorId.
	 */
	private void  setError(int loadingdataerror, int errorId) {
		
		Utils.log("setError loadingdataerror:"+loadingdataerror+" -errorId:"+errorId);
		RecognizeTask.errorId = loadingdataerror;
	}

	protected void onPostExecute(TASK_RESULT result) {
		Log.i(LOG_TAG, "onPostExecute begin");
		
		super.onPostExecute(result);
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			Log.i(LOG_TAG, "ProgressDialog != null && mProgressDialog.isShowing() dismissing");
			mProgressDialog.dismiss();
		}
		// Cleared even when the dialog was not showing, so a later wrappedCancel leaves it alone.
		mProgressDialog = null;
		
		mCallback.onTaskComplete(mCallId, result);
		
		Log.i(LOG_TAG, "onPostExecute end");
	}

	/**
	 * Dismisses the dialog before cancelling so it does not outlive the task; AsyncTask then calls
	 * onCancelled, which reports CANCELLED.
	 */
	public void wrappedCancel() {
		Log.i(LOG_TAG, "wrappedCancel begin");
		
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			Log.i(LOG_TAG, "mProgressDialog != null && mProgressDialog.isShowing() => about to dismiss");
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;		
		cancel(true);
		
		Log.i(LOG_TAG, "wrappedCancel end");
	}

	/**
	 * AsyncTask calls this instead of onPostExecute after a cancel, so the callback fires exactly
	 * once per run.
	 */
	protected void onCancelled() {
		Log.i(LOG_TAG, "onCancelled begin");
		
		super.onCancelled();
		mCallback.onTaskComplete(mCallId, TASK_RESULT.CANCELLED);
		
		Log.i(LOG_TAG, "onCancelled end");
	}
}
