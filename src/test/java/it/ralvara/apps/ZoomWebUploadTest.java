/*
 * Covers the zoom and web screens and ImageFileUploader against the local server. open passes the
 * title and url extras and checks that the action bar shows the title. The pinch is built from
 * synthetic two-pointer MotionEvents, and the zoom is read from the image matrix. upload waits for
 * either callback, and the server's answer gives the URL where the stored file can be fetched
 * back.
 */
package it.ralvara.apps;

import static it.ralvara.apps.Shop.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.webkit.WebView;

import it.ralvara.apps.task.ImageFileUploader;
import it.ralvara.apps.task.OnImageUploadCallResponse;
import it.ralvara.apps.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ZoomWebUploadTest {

	private String base;

	@Before
	public void start() throws Exception {
		base = "http://127.0.0.1:" + Shop.start("simple_search").port();
	}

	@After
	public void stop() {
		Shop.stop();
	}

	private static <T extends AppCompatActivity> T open(Class<T> screen, String title, String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("title", title).putExtra("url", url);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		assertEquals(title, activity.getSupportActionBar().getTitle());
		return activity;
	}

	private static MotionEvent fingers(int action, float left, float right) {
		// Pointer ids 0 and 1 at the same height of 200, at the given left and right x.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			at[i].x = i == 0 ? left : right;
			at[i].y = 200;
		}
		return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float scale(TouchImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void theZoomScreenShowsTheImageAndAPinchZoomsIt() {
		ImageZoomActivity zoom = open(ImageZoomActivity.class, "Caffe Rosso", base + "/img/11.png");
		TouchImageView image = (TouchImageView) zoom.findViewById(R.id.img);
		await(() -> image.getDrawable() != null);
		float fitted = scale(image);
		// One finger goes down at x 10 and the second at 310. Five moves each spread the fingers
		// by 40, ending at -190 and 510, so their distance grows from 300 to 700 and the scale
		// must end above 1.5 times the fitted one.
		image.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
		image.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 310));
		for (int step = 1; step <= 5; step++)
			image.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 10 - 40 * step, 310 + 40 * step));
		assertTrue(scale(image) > fitted * 1.5);
		shadowOf(zoom).clickMenuItem(android.R.id.home);
		assertTrue(zoom.isFinishing());
	}

	@Test
	public void theWebScreenShowsTitleAndPage() {
		WebviewActivity web = open(WebviewActivity.class, "Pagina", base + "/pagina");
		assertEquals(base + "/pagina", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		shadowOf(web).clickMenuItem(android.R.id.home);
		assertTrue(web.isFinishing());
	}

	private static JSONObject[] upload(File file) {
		// An error stores an empty JSONObject so the wait still ends; a length of 0 marks the
		// failure.
		JSONObject[] answer = { null };
		new ImageFileUploader(RuntimeEnvironment.getApplication(), file, new OnImageUploadCallResponse() {
			@Override
			public void onCallComplete(JSONObject output) {
				answer[0] = output;
			}

			@Override
			public void onCallError() {
				answer[0] = new JSONObject();
			}
		}).execute();
		await(() -> answer[0] != null);
		return answer;
	}

	private static byte[] fetch(JSONObject answer) throws Exception {
		try (InputStream in = new URL(answer.getString("url")).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anUploadPostsTheResizedImageOrTheOriginalAndToldAFailure() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		// A 2000×1000 photo comes back 1024 wide, so the uploader scales it down before posting.
		Bitmap big = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			big.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		JSONObject answer = upload(photo)[0];
		assertEquals(1, answer.getInt("response"));
		byte[] sent = fetch(answer);
		assertEquals(1024, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());

		// A file that is not an image is posted as it is: the fetched bytes equal the original.
		File text = File.createTempFile("note", ".txt");
		Files.write(text.toPath(), "not an image".getBytes());
		assertArrayEquals(Files.readAllBytes(text.toPath()), fetch(upload(text)[0]));

		// With the server stopped, the upload ends in onCallError.
		Shop.server.stop();
		assertEquals(0, upload(photo)[0].length());
	}
}
