/*
 * Robolectric tests of the app start: the application's emoticon map and image cache, and the
 * launcher screen's push registration and its three buttons.
 */
package it.ralvara.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.cache.disc.LimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void theApplicationLoadsTheEmoticonsInOrderAndBoundsTheImageCache() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
		assertTrue(ImageLoader.getInstance().getDiscCache() instanceof LimitedDiscCache);
		ArrayList<String> codes = new ArrayList<String>(MainApp.emos.keySet());
		// The 72 codes are expected in a fixed order, first "[angry]" and last "[zombie]", and
		// EmoGridAdapter positions follow that order.
		assertEquals(72, codes.size());
		assertEquals("[angry]", codes.get(0));
		assertEquals("[smile]", codes.get(55));
		assertEquals("[zombie]", codes.get(71));
		// Each drawable needs non-empty bounds, since an ImageSpan draws its drawable within those
		// bounds.
		for (Drawable emo : MainApp.emos.values())
			assertTrue(emo.getBounds().width() > 0 && emo.getBounds().height() > 0);
	}

	@Test
	public void theLauncherRegistersForPushAndOpensTheChatTheGameAndTheCart() throws Exception {
		Shop.start("simple_search");
		// The launcher intent is resolved from the package's manifest, so this checks that
		// MainActivity is the entry point.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("it.ralvara.apps");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertEquals("Ralvara", main.getSupportActionBar().getTitle());
		Shop.runStartedServices();
		// After the started services run, the test waits until Shop has logged a sendDeviceToken
		// request carrying user_id=7.
		Shop.await(() -> Shop.logged("sendDeviceToken", "user_id=7"));
		int[] buttons = { R.id.chat, R.id.game, R.id.cart };
		Class<?>[] screens = { ChatActivity.class, GameActivity.class, CartActivity.class };
		for (int i = 0; i < 3; i++) {
			main.findViewById(buttons[i]).performClick();
			// Each click must start the matching activity, checked in order through the activity's
			// queue of started intents.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		Shop.stop();
	}
}
