/*
 * Sends a form-encoded POST with the fields "method" and "x" to a URL and reports the reply to an
 * OnApiResponse on the UI thread. The request JSON is wrapped by encode (Base64, reverse the text,
 * Base64 again), and the reply is unwrapped by the mirror steps in decode or decodeArray.
 * doInBackground tries decode first and calls decodeArray only when that gives null. onPostExecute
 * then picks the callback overload by which field is non-null, preferring the object. Any
 * exception during the request leaves success false, which leads to onNotificationInfoError.
 */
package it.ralvara.apps.task;

import android.os.AsyncTask;
import android.util.Base64;

import it.ralvara.apps.utils.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostApiTask extends AsyncTask<Void, Void, Boolean> {
	/**
	 * At most one of these two is set per run: results when decode succeeds, otherwise resultList
	 * when decodeArray does.
	 */
	private JSONObject results = null;
	private JSONArray resultList = null;
	private OnApiResponse notify;
	private String urlCall;
	private String function;
	private JSONObject input = null;
	
	public PostApiTask(String urlx,String function,JSONObject input, OnApiResponse notify){
		this.notify = notify;
		this.urlCall = urlx;
		this.function = function;
		this.input = input;
	}	

	/**
	 * The "\\A" delimiter matches only at the start of input, so next() returns the whole stream
	 * as one token; an empty stream gives "" because hasNext is false.
	 */
	public String convertStreamToString(InputStreamReader is) {
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
	
	protected Boolean doInBackground(Void... arg0){
		Boolean success = false;
		try{
			Utils.log("api call: " + urlCall);
			Utils.log("method:" + function);
			// contact server
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Utils.serverUrl(urlCall));

			// write post data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("method", function));
			// encode calls input.toString(), so a null input throws here; the catch below turns
			// that into the error callback.
			nameValuePairs.add(new BasicNameValuePair("x", encode(input)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// get server response
			HttpResponse response = httpclient.execute(httppost);
			InputStreamReader inputStream = new InputStreamReader(response.getEntity().getContent());

			// read response - either a JSON object or a JSON array
			String response_string = convertStreamToString(inputStream);
			// The body has already been read in full into response_string, so the connections can
			// be shut down before decoding.
			httpclient.getConnectionManager().shutdown();
			Utils.log("response_string:" + response_string);
			// decode returns null instead of throwing, and that null is the signal to try the
			// array form.
			results = decode(response_string);
			if(results==null){
				resultList = decodeArray(response_string);
			}

			// success only means no exception was thrown; if neither decode accepts the body, both
			// fields stay null and onPostExecute still takes the error branch.
			success = true;
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}

		return success;
	}


		/**
		 * Same unwrapping steps as decode, but it parses a JSONArray; any failure (bad Base64, or
		 * text that is not an array) is logged and gives null.
		 */
		private JSONArray decodeArray(String input_string) {
			JSONArray array = null;
			try{
				// decode json
				byte[] data_step1 = Base64.decode(input_string.getBytes(), Base64.NO_WRAP);
				String decoded_step1=new String(data_step1, "UTF-8");
				// The reversal undoes the one in encode; for example, a first-stage text "QQ==" is
				// sent as "==QQ" inside the outer Base64 layer.
				byte[] data = Base64.decode(new StringBuffer(decoded_step1).reverse().toString().getBytes(), Base64.NO_WRAP);
				String decoded=new String(data, "UTF-8");
				Utils.log("json input:"+input_string);
				Utils.log("json encoded input:"+decoded);
				array= new JSONArray(decoded);
			}catch (Exception e){
				e.printStackTrace();
			}

			return array;
		}


		/**
		 * Inverse of decode: the reply side must unwrap in the opposite order, outer Base64, then
		 * reverse, then inner Base64.
		 */
		private String encode(JSONObject inputObject){
			// encode json: base64, reverse, base64 again
			String encoded_step1 = Base64.encodeToString(inputObject.toString().getBytes(), Base64.NO_WRAP);
			String encodedInput = Base64.encodeToString(new StringBuffer(encoded_step1).reverse().toString().getBytes(), Base64.NO_WRAP);

			Utils.log("json input:"+inputObject.toString());
			Utils.log("json encoded input:"+encodedInput);

			return encodedInput;
			
		}
		private JSONObject decode(String input_string){
			JSONObject r = null;
			
			try{
				// decode json
				byte[] data_step1 = Base64.decode(input_string.getBytes(), Base64.NO_WRAP);
				String decoded_step1=new String(data_step1, "UTF-8");
				byte[] data = Base64.decode(new StringBuffer(decoded_step1).reverse().toString().getBytes(), Base64.NO_WRAP);
				String decoded=new String(data, "UTF-8");
				
				
				// get results object
				Utils.log("json input:"+input_string);
				Utils.log("json encoded input:"+decoded);
				r= new JSONObject(decoded);


			}catch (Exception e){
				e.printStackTrace();
			}

			return r;
		}





	@Override
	public void onPostExecute(Boolean result) {
		Utils.log("request:"+result);
		Utils.log("results:"+results);
		Utils.log("resultList:"+resultList);
		// The object form wins when both could apply; the array branch is reached only when
		// results is null.
		if (result && results!=null) {
			Utils.log("request ok");
			if(notify!=null){
				notify.onNotificationInfoComplete(results);
			}
		} else if(result && resultList!=null){
			Utils.log("request ok");
			if(notify!=null){
				notify.onNotificationInfoComplete(resultList);
			}
		}
		else{
			Utils.log("request failed");
				if(notify!=null){
				notify.onNotificationInfoError();
				}
		}
		super.onPostExecute(result);
	}
}
