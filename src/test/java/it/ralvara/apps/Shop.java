/*
 * Shared helper for the screen tests. start copies stubs/shop.json to a temp file with the
 * requested typology, runs ShopServer on it and points the app there through the ralvara.server
 * property. It also stores the preferences of logged-in user 7. Every start must be followed by
 * stop. The other helpers read server.log, idle the main looper until a condition holds, run the
 * services the app started, and write the photo the camera would take.
 */
package it.ralvara.apps;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;

import it.ralvara.apps.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

/** The stand-in server for a test, the user's preferences, and waiting on the app. */
public class Shop {

	/**
	 * Static, so only one server is tracked at a time; each start replaces it, and stop acts on
	 * the latest one.
	 */
	public static ShopServer server;

	/** Serves stubs/shop.json with the game of the given typology (null: no game); the app points at it. */
	public static ShopServer start(String typology) throws Exception {
		String data = new String(Files.readAllBytes(Paths.get("stubs/shop.json")), UTF_8);
		// A null typology renames the "game" key so the data has no game. Otherwise every
		// occurrence of simple_search becomes the typology, e.g. limited_combo.
		data = typology == null ? data.replace("\"game\"", "\"no_game\"") : data.replace("simple_search", typology);
		File file = File.createTempFile("shop", ".json");
		Files.write(file.toPath(), data.getBytes(UTF_8));
		// Port 0 is passed in, and the tests read the port actually in use back through port().
		server = new ShopServer(file.getPath(), 0);
		System.setProperty("ralvara.server", "http://127.0.0.1:" + server.port());
		// commit writes synchronously, so the preferences are in place before any screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("ralvara_prefs", 0).edit().putInt("id", 7).putString("token", "tk7")
				.putString("username", "Mario").putString("nome_azienda", "Bottega").putString("logo_user", "").putString("logo_azienda", "")
				.commit();
		return server;
	}

	public static void stop() {
		server.stop();
		System.clearProperty("ralvara.server");
	}

	/** A message of the shop (354) to the user (7). */
	public static void shopSays(String text) throws Exception {
		// The URL goes through serverUrl so the request reaches the running server.
		// getResponseCode makes it wait until the server has answered.
		HttpURLConnection conn = (HttpURLConnection) new URL(Utils.serverUrl("http://203.0.113.10/api/")).openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(("method=sendMessage&uidFrom=354&uidTo=7&msg=" + java.net.URLEncoder.encode(text, "UTF-8")).getBytes(UTF_8));
		out.close();
		conn.getResponseCode();
	}

	public static boolean logged(String... parts) {
		// The log is locked because server threads append to it while the test reads.
		synchronized (server.log) {
			return server.log.stream().anyMatch(line -> java.util.Arrays.stream(parts).allMatch(line::contains));
		}
	}

	public static long count(String part) {
		synchronized (server.log) {
			return server.log.stream().filter(line -> line.contains(part)).count();
		}
	}

	/** Idles the main looper until the condition holds, ten seconds at most. */
	public static void await(BooleanSupplier condition) {
		// Each pass idles the main looper so that results posted by background work run, then
		// checks the condition. The 10 ms sleep gives network threads time between passes.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the services the app started, as Android would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Idling first lets posted work start its services before the queue is drained. The cast
		// assumes every started service is a GCM intent service.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			Class<? extends GCMBaseIntentService> service = (Class<? extends GCMBaseIntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}

	/** A photo of one colour, where the camera writes it. */
	public static void photo(int color) throws Exception {
		// A 640×480 JPEG at quality 90 in the temp image file, the same file GameTest checks the
		// camera intent targets.
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(Utils.getTempImgFile());
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
