package it.ralvara.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void theApplicationLoadsTheEmoticonsInOrder() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
		ArrayList<String> codes = new ArrayList<String>(MainApp.emos.keySet());
		assertEquals(72, codes.size());
		assertEquals("[angry]", codes.get(0));
		assertEquals("[smile]", codes.get(55));
		assertEquals("[zombie]", codes.get(71));
		for (Drawable emo : MainApp.emos.values())
			assertTrue(emo.getBounds().width() > 0 && emo.getBounds().height() > 0);
	}
}
