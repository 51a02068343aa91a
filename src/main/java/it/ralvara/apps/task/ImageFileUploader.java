/*
 * Uploads an image file to a server as a multipart POST on a background thread, then hands the
 * parsed JSON reply to a callback on the UI thread. doInBackground first asks Utils.resizeFile for
 * a resized copy and uploads that, or the original file when the copy is null. A status other than
 * 200, or a body that is not a JSON object, throws inside the try, which makes the result false.
 * onPostExecute reads that result and jsonObject to choose onCallComplete or onCallError, and the
 * connection manager is always shut down in finally.
 */
package it.ralvara.apps.task;

import android.content.Context;
import android.os.AsyncTask;

import it.ralvara.apps.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class ImageFileUploader extends AsyncTask<Void, Void, Boolean> {
	private OnImageUploadCallResponse handler;
	private Context cntx;
	private File photoPathToUpload;
	/**
	 * Holds the temporary resized copy, or null when resizing failed; both the success and failure
	 * paths delete it only when it is non-null, so the original file is never removed.
	 */
	private File resized=null;
	/**
	 * Written on the background thread and read in onPostExecute; it is set only when the whole
	 * response parsed, which is exactly when the task returns true.
	 */
	private JSONObject jsonObject;
	
	public ImageFileUploader(Context cntx, File photoPathToUpload, OnImageUploadCallResponse handler){
		this.handler=handler;
		this.cntx=cntx;
		this.photoPathToUpload=photoPathToUpload;
	}
	

	protected Boolean doInBackground(Void... params) {
		boolean ok;
	    resized = Utils.resizeFile(photoPathToUpload, cntx);
        File finalFile;
        // A null from resizeFile falls back to the original file, so the upload still goes ahead,
        // just unresized.
        if(resized==null){
       	 Utils.log("gabim ne ridimensionim, karikojme origjinalin");
       	 finalFile = photoPathToUpload;
        }
        else{
       	 Utils.log("karikoje failin e ridimensionuar");
       	 finalFile = resized;
        }
        Utils.log("finalFile:" + finalFile);
		HttpClient httpClient = null;
        try {
			
        	// The client is rebuilt over a SingleClientConnManager whose registry holds only plain
        	// http on port 80, so the finally block shuts down exactly this manager.
        	DefaultHttpClient client = new DefaultHttpClient();
        	SchemeRegistry registry = new SchemeRegistry();
        	registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        	SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
        	httpClient = new DefaultHttpClient(mgr, client.getParams());
	
        	HttpContext localContext = new BasicHttpContext();       
        	HttpPost httpPost = new HttpPost(Utils.serverUrl("http://203.0.113.10/imagesUploader.php"));
        	
        	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        	// The server sees the file in a multipart part named "userfile".
        	entity.addPart("userfile", new FileBody(finalFile));
        	httpPost.setEntity(entity);
	
        	HttpResponse response = httpClient.execute(httpPost, localContext);
			
        	//Just throw the exception, it is caught below and onPostExecute(Boolean result) reports the error
			if(response.getStatusLine().getStatusCode()!= 200){
				throw new RuntimeException("Failed : HTTP error code : "
					        + response.getStatusLine().getStatusCode());
			}

			// readLine drops line breaks, so rsp ends up as the whole body with its newlines
			// removed.
			BufferedReader in = new BufferedReader(
			       new InputStreamReader((response.getEntity().getContent())));

			String output;
			String rsp ="";
			while ((output = in.readLine()) != null) {
				rsp+=output;
			}

			Utils.log("Output from Server: "+rsp + "\n");
			
			// A body that is not a JSON object throws here and lands in the outer catch, so even a
			// 200 reply yields false.
			jsonObject = new JSONObject(rsp);
			
			// The inner try keeps a failed delete of the temporary copy from turning a finished
			// upload into an error.
			try{
				if(resized!=null)
					resized.delete();
				Utils.log("eliminoj failin temporan pas uploadit");
			}
			catch(Exception e){
					Utils.log("failed to remove the tmp file..");
				}
			ok = true;
        }catch(Exception e){
        	e.printStackTrace();
        	ok = false;
        	if(resized!=null) resized.delete();
        }finally{
        	// httpClient is still null if building the client failed before it was assigned, hence
        	// the null check.
        	if(httpClient != null) httpClient.getConnectionManager().shutdown();
        }
		return ok;
	}

	
	/**
	 * Runs on the UI thread with the value from doInBackground; with a null handler the outcome is
	 * silently dropped.
	 */
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (result) {
			if(handler != null){
				handler.onCallComplete(jsonObject);
			}
		} else {
			if(handler != null){
				handler.onCallError();
			}
		}
	}


}
