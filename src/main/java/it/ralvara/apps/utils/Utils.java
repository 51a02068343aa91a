/*
 * Static helpers shared by the screens and tasks: a single log tag and the server address override
 * used by DuSerInvoker and GenereicPostResponseTask. Also parallel AsyncTask start, JSON reads
 * that fall back to defaults instead of throwing, pressed-state backgrounds, and photo files
 * scaled down for upload.
 */
package it.ralvara.apps.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import it.ralvara.apps.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.json.JSONObject;

public class Utils {

	private static final String TAG = "ralvara";

	public static String DEVICE_ID = "";

	public static final String SEARCH_URL_V2 = "http://api.example/app/search";

	public static void log(String msg) {
		Log.d(TAG, "" + msg);
	}

	public static void logl() {
		Log.d(TAG, "----------------------------------------");
	}

	/**
	 * The address to call: when the system property ralvara.server is set, its
	 * scheme, host and port replace those of the given address, path kept.
	 */
	public static String serverUrl(String address) {
		String server = System.getProperty("ralvara.server");
		if (server == null || server.length() == 0)
			return address;
		URI uri = URI.create(address);
		String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
		// Trailing slashes of the override are stripped because the raw path starts with its own
		// slash; path and query are kept still encoded.
		return server.replaceAll("/+$", "") + uri.getRawPath() + query;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void execute(AsyncTask task) {
		// The thread pool lets several tasks run at once, where plain execute() would run them one
		// after another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
	}

	public static boolean testNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getString(JSONObject json, String name) {
		// Null when the key is missing or holds JSON null; otherwise optString turns any value
		// into text, e.g. 3 becomes "3".
		return json.isNull(name) ? null : json.optString(name);
	}

	public static String getJsonString(JSONObject json, String name) {
		return getString(json, name);
	}

	public static int getJsonInt(JSONObject json, String name) {
		// 0 when missing or not a number; optInt also parses numeric text, so "5" gives 5.
		return json.optInt(name);
	}

	public static boolean getJsonBoolean(JSONObject json, String name) {
		return json.optBoolean(name);
	}

	/**
	 * A bordered background: transparent or the given colour, filled with
	 * pressedColor while pressed; rounded corners unless rounded is "False".
	 */
	public static Drawable getStyle(int color, String strokeColor, String pressedColor, int strokeWidth, String rounded) {
		StateListDrawable states = new StateListDrawable();
		// The pressed state is added first because a StateListDrawable uses the first state set
		// that matches, and the empty set added next matches every state.
		states.addState(new int[] { android.R.attr.state_pressed },
				shape(Color.parseColor(pressedColor), strokeColor, strokeWidth, rounded));
		states.addState(new int[] {}, shape(color, strokeColor, strokeWidth, rounded));
		return states;
	}

	private static GradientDrawable shape(int color, String strokeColor, int strokeWidth, String rounded) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setStroke(strokeWidth, Color.parseColor(strokeColor));
		// Any value other than "False" in any case rounds the corners with a radius of four
		// strokes, e.g. a 2 px stroke gives 8 px corners.
		if (!"False".equalsIgnoreCase(rounded))
			shape.setCornerRadius(strokeWidth * 4);
		return shape;
	}

	/** The one file the camera writes the game's photo to. */
	public static File getTempImgFile() {
		Context context = MainApp.getApp();
		// The internal cache is used when there is no external cache dir. The fixed name means
		// each photo overwrites the last.
		File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
		return new File(dir, "game_photo.jpg");
	}

	/** The image at path with its longest side at most max, proportions kept. */
	public static Bitmap decodeBitmapFromFilePathToMax(String path, int max) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int longest = Math.max(options.outWidth, options.outHeight);
		if (longest <= 0)
			return null;
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size while the next halving still leaves the longest side at least
		// max. With longest 4000 and max 1024, 2000 passes and 1000 doesn't, so inSampleSize ends
		// at 2.
		while (longest / (options.inSampleSize * 2) >= max)
			options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= max)
			return bitmap;
		// The sampled image can still exceed max: 4000x3000 decodes near 2000x1500, and scale
		// 0.512 then gives 1024x768. Math.max keeps each side at least 1 px.
		float scale = (float) max / Math.max(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/**
	 * A smaller JPEG copy of the image in the app's cache, or null when the
	 * file can't be read as an image.
	 */
	public static File resizeFile(File file, Context context) {
		Bitmap bitmap = decodeBitmapFromFilePathToMax(file.getAbsolutePath(), 1024);
		if (bitmap == null)
			return null;
		try {
			// createTempFile picks a new name each time, so successive copies don't overwrite each
			// other.
			File resized = File.createTempFile("upload", ".jpg", context.getCacheDir());
			FileOutputStream out = new FileOutputStream(resized);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
			return resized;
		} catch (Exception e) {
			log("resize failed: " + e);
			return null;
		}
	}
}
