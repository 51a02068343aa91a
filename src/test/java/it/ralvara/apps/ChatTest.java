/*
 * Robolectric tests of the chat screen against Shop: loading, storing and reading messages,
 * reloading by pull or push broadcast, sending, sharing, emoticons and failure toasts. Each test
 * starts from one message queued with shopSays, with the list already showing it.
 */
package it.ralvara.apps;

import static it.ralvara.apps.Shop.await;
import static it.ralvara.apps.Shop.count;
import static it.ralvara.apps.Shop.logged;
import static it.ralvara.apps.Shop.shopSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import it.ralvara.apps.adapter.ChatAdapter;
import it.ralvara.apps.db.DatabaseHelper;
import it.ralvara.apps.model.ChatMsg;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private ActivityController<ChatActivity> controller;
	private ChatActivity chat;
	private ListView list;

	@Before
	public void open() throws Exception {
		Field helper = DatabaseHelper.class.getDeclaredField("helper");
		helper.setAccessible(true);
		// The static helper field is set to null, so no DatabaseHelper instance left from an
		// earlier test remains in it.
		helper.set(null, null);
		Shop.start("simple_search");
		// Queued before the activity is built; the await below holds until the first load shows it
		// as the only row.
		shopSays("Benvenuto [smile]!");
		controller = Robolectric.buildActivity(ChatActivity.class).setup();
		chat = controller.get();
		list = ((PullToRefreshListView) chat.findViewById(R.id.list)).getRefreshableView();
		await(() -> rows() == 1);
	}

	@After
	public void close() {
		// aPushReloadsTheOpenChatUntilItIsLeft destroys the activity itself, so it is torn down
		// here only while still alive.
		if (!chat.isDestroyed())
			controller.pause().stop().destroy();
		Shop.stop();
	}

	private int rows() {
		// The pull-to-refresh list adds a header, so the adapter is a HeaderViewListAdapter and
		// messages are counted on the adapter it wraps. No adapter yet counts as 0.
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private View row(int position) {
		// A fresh row built with no recycled view, so its fields come only from this message.
		return ((ChatAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getView(position, null, list);
	}

	@Test
	public void openingLoadsStoresShowsAndReadsTheConversation() throws Exception {
		View row = row(0);
		// The shop's message is drawn with nome_azienda, and its "[smile]" code is the text under
		// the single ImageSpan.
		assertEquals("Bottega", ((TextView) row.findViewById(R.id.name)).getText().toString());
		Spanned text = (Spanned) ((TextView) row.findViewById(R.id.text)).getText();
		ImageSpan[] emos = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, emos.length);
		assertEquals("[smile]", text.subSequence(text.getSpanStart(emos[0]), text.getSpanEnd(emos[0])).toString());
		// The last shown message id is kept in the preferences, and a readMessage request for it
		// is then expected.
		assertEquals("1", chat.getSharedPreferences("ralvara_prefs", 0).getString("PREF_CHAT_LAST_MSG", ""));
		await(() -> logged("readMessage", "msg=1", "uidFrom=7"));
		ArrayList<ChatMsg> stored = DatabaseHelper.getHelper(chat).getChat();
		assertEquals(1, stored.size());
		assertTrue(Math.abs(stored.get(0).getTime().getTime() - System.currentTimeMillis()) < 60000);
		shopSays("Ancora qui");
		// The same broadcast GCMIntentService sends while the chat is active.
		LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent("INTENT_REFRESH_MSG"));
		await(() -> rows() == 2);
	}

	@Test
	public void pullingReloads() throws Exception {
		shopSays("Novita'");
		PullToRefreshListView pull = (PullToRefreshListView) chat.findViewById(R.id.list);
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		// Moves in 20 px steps from y 50 to 800 with rising event times, far enough for the
		// release to trigger a reload.
		for (int y = 60; y <= 800; y += 20)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
		await(() -> rows() == 2);
	}

	@Test
	public void sendingStoresAndShowsTheMessage() {
		EditText field = (EditText) chat.findViewById(R.id.pergjigju);
		field.setText("Avete il caffe'?");
		chat.findViewById(R.id.temaNew).performClick();
		await(() -> rows() == 2);
		// The request must carry the text with uidFrom=7 and uidTo=354, and the new row shows
		// username because its sender isn't "354".
		assertTrue(logged("sendMessage", "msg=Avete il caffe'?", "uidFrom=7", "uidTo=354"));
		assertEquals("Mario", ((TextView) row(1).findViewById(R.id.name)).getText().toString());
		assertEquals("", field.getText().toString());
		field.setText("Grazie");
		// The keyboard's send action sends as well, adding a third row.
		field.onEditorAction(EditorInfo.IME_ACTION_SEND);
		await(() -> rows() == 3);
	}

	@Test
	public void aLongTapSharesTheMessage() {
		// Runs pending layout so the list has child rows; the first message row follows the header
		// views.
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(list.getHeaderViewsCount());
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5, 0));
		// Holding for twice the long-press timeout fires the long press. The shared text is the
		// raw message with its emoticon code, not the images.
		ShadowLooper.idleMainLooper(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
		Intent share = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Benvenuto [smile]!", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anEmptyFieldOrAFailedSendIsToldAndNotSent() {
		chat.findViewById(R.id.temaNew).performClick();
		assertEquals("Scrivi qualcosa", ShadowToast.getTextOfLatestToast());
		// With Shop stopped the send fails: an error toast appears, no sendMessage request is
		// counted, the text stays in the field and no row is added.
		Shop.stop();
		((EditText) chat.findViewById(R.id.pergjigju)).setText("Ciao");
		chat.findViewById(R.id.temaNew).performClick();
		await(() -> "Errore invio messaggio".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count("sendMessage&"));
		assertEquals("Ciao", ((EditText) chat.findViewById(R.id.pergjigju)).getText().toString());
		assertEquals(1, rows());
	}

	@Test
	public void theSmileyShowsTheEmoticonsAndATapWritesItsCode() {
		GridView grid = (GridView) chat.findViewById(R.id.emoGridView);
		EditText field = (EditText) chat.findViewById(R.id.pergjigju);
		field.setText("ciao ");
		field.setSelection(5);
		chat.findViewById(R.id.smiley).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(72, grid.getAdapter().getCount());
		// Position 3 is "[bomb]" in MainApp.emos order, and it is inserted at the cursor after
		// "ciao ".
		grid.performItemClick(null, 3, 3);
		assertEquals("ciao [bomb]", field.getText().toString());
		chat.findViewById(R.id.smiley).performClick();
		assertEquals(View.GONE, grid.getVisibility());
	}

	@Test
	public void aPushReloadsTheOpenChatUntilItIsLeft() throws Exception {
		shopSays("Nuovo arrivo");
		// A GCM receive broadcast addressed to this package; once the started services run, the
		// open chat must reload to two rows.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("it.ralvara.apps").addCategory("it.ralvara.apps");
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		Shop.runStartedServices();
		await(() -> rows() == 2);
		controller.pause().stop().destroy();
		long loads = count("getMessages");
		LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent("INTENT_REFRESH_MSG"));
		await(() -> true);
		// After the activity is destroyed, the broadcast causes no further getMessages request,
		// and active is false.
		assertEquals(loads, count("getMessages"));
		assertFalse(ChatActivity.active);
	}
}
