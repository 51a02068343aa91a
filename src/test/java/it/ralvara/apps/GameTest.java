/*
 * Drives the game screen end to end under Robolectric against the local server that Shop serves
 * for a chosen typology. Each test opens GameActivity through open, which also sets whether the
 * device reports a camera. Each round then goes through play: it writes a one-colour photo, clicks
 * start, returns the camera result and waits for the outcome. The served data recognises the three
 * colour constants as products and rejects gray. Every open(typology, ...) starts a new server, so
 * a test that opens several typologies calls Shop.stop between them.
 */
package it.ralvara.apps;

import static it.ralvara.apps.Shop.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.ralvara.apps.model.CartElement;
import it.ralvara.apps.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	/**
	 * Photo colours that the served data maps to products: RED is the red coffee, BLUE the blue
	 * biscuits and GREEN the third product.
	 */
	private static final int RED = Color.rgb(200, 40, 30), GREEN = Color.rgb(35, 160, 60), BLUE = Color.rgb(30, 70, 200);

	@After
	public void stop() {
		// Stops the server of the last open and clears the server property, so the next test
		// starts from no server setting.
		Shop.stop();
	}

	/**
	 * A null typology makes Shop serve data with no game, which the screen answers by closing.
	 */
	private GameActivity open(String typology, boolean camera) throws Exception {
		Shop.start(typology);
		return open(camera);
	}

	private GameActivity open(boolean camera) {
		// The camera flag has to be set before start is clicked, because the missing-camera check
		// happens on that click.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The wait ends on the first of two outcomes: the screen closed itself (no game or invalid
		// data) or it loaded the game and showed start. Without it, the assertions would run
		// before the asynchronous load.
		await(() -> game.isFinishing() || game.findViewById(R.id.start).getVisibility() == View.VISIBLE);
		return game;
	}

	/** Start, the camera's photo of one colour, and its check: the toast or dialog that follows. */
	private void play(GameActivity game, int color) throws Exception {
		Shop.photo(color);
		game.findViewById(R.id.start).performClick();
		// Taking the started request consumes it, so every round checks its own camera intent, and
		// that intent must target the file the photo was written to.
		Intent camera = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(Utils.getTempImgFile()), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The toast count and the current dialog are taken before the result is delivered, so that
		// the wait can tell a new outcome from an old one.
		int toasts = ShadowToast.shownToastCount();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(game).receiveResult(camera, Activity.RESULT_OK, null);
		// A ProgressDialog is excluded because a loading dialog appears while the photo is
		// checked, and stopping there would return before the real answer.
		await(() -> ShadowToast.shownToastCount() > toasts
				|| ShadowAlertDialog.getLatestAlertDialog() != dialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	private String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private int rows(GameActivity game, int list) {
		ListView view = (ListView) game.findViewById(list);
		// Gives zero when no adapter is set yet, e.g. before any product has been found.
		return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
	}

	@Test
	public void eachTypologyIsShownWithItsRulesImageAndLists() throws Exception {
		// simple_search hides the tabs, limited_combo opens on the full list of three products
		// with tab1 switching to the found list, and unlimited_combo shows only the found list.
		GameActivity game = open("simple_search", true);
		assertEquals("Caccia al prodotto", ((TextView) game.findViewById(R.id.nome)).getText().toString());
		assertEquals("Sconto del 10% sul prossimo acquisto", ((TextView) game.findViewById(R.id.desc_premio)).getText().toString());
		assertTrue(((TextView) game.findViewById(R.id.regole)).getText().toString().startsWith("Devi individuare uno"));
		assertEquals(R.drawable.game_type_1, shadowOf(((ImageView) game.findViewById(R.id.img_type)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, game.findViewById(R.id.tab1).getVisibility());
		Shop.stop();

		game = open("limited_combo", true);
		assertEquals(View.VISIBLE, game.findViewById(R.id.tab2).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.allList).getVisibility());
		assertEquals(3, rows(game, R.id.allList));
		game.findViewById(R.id.tab1).performClick();
		assertEquals(View.VISIBLE, game.findViewById(R.id.list).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.allList).getVisibility());
		Shop.stop();

		game = open("unlimited_combo", true);
		assertEquals(R.drawable.game_type_3, shadowOf(((ImageView) game.findViewById(R.id.img_type)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, game.findViewById(R.id.tab2).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void aProductRowOpensThatProductsPage() throws Exception {
		GameActivity game = open("limited_combo", true);
		// A non-null value is set so that the assertNull below proves the row click clears it; the
		// page then loads the product chosen by the click.
		ProductActivity.cart_elem = new CartElement();
		((ListView) game.findViewById(R.id.allList)).performItemClick(null, 1, 1);
		assertEquals(ProductActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertNull(ProductActivity.cart_elem);
		// Robolectric does not launch started activities, so the product page is built here and
		// reads the static state the click left.
		ProductActivity page = Robolectric.buildActivity(ProductActivity.class).setup().get();
		await(() -> "Caffe macinato, confezione rossa da 250 g".equals(((TextView) page.findViewById(R.id.txt)).getText().toString()));
	}

	@Test
	public void noGameAnUnknownTypologyOrNoCameraCloseTheScreen() throws Exception {
		// There are three ways the screen closes: no game and an unknown typology close it on load
		// with a toast, while a missing camera closes it only when start is clicked.
		GameActivity game = open(null, true);
		assertEquals("Nessun gioco disponibile!", ShadowToast.getTextOfLatestToast());
		assertTrue(game.isFinishing());
		Shop.stop();

		game = open("treasure_hunt", true);
		assertEquals("Dati gioco non valido!", ShadowToast.getTextOfLatestToast());
		assertTrue(game.isFinishing());
		Shop.stop();

		game = open("simple_search", false);
		game.findViewById(R.id.start).performClick();
		assertEquals("Camera non presente in questo device!", ShadowToast.getTextOfLatestToast());
		assertTrue(game.isFinishing());
	}

	@Test
	public void simpleSearchFindsEveryProductThenWins() throws Exception {
		GameActivity game = open("simple_search", true);
		play(game, RED);
		assertEquals("Caffe Rosso trovato!", ShadowToast.getTextOfLatestToast());
		// The same product photographed twice still gives one found row, so repeats are not
		// counted.
		play(game, RED);
		assertEquals(1, rows(game, R.id.list));
		// Reset so that the row click is what sets the product; id 11 is the red coffee.
		ProductActivity.product = null;
		((ListView) game.findViewById(R.id.list)).performItemClick(null, 0, 0);
		assertEquals(11, ProductActivity.product.getId());
		// An unrecognised photo gets a dialog rather than a toast, which is why play waits for
		// either.
		play(game, Color.GRAY);
		assertEquals("Prodottto non riconoscito", dialogText());
		play(game, GREEN);
		// Once all three products are found, the win dialog follows; its Chiudi button closes the
		// screen.
		play(game, BLUE);
		assertEquals("Biscotti Blu trovato!", ShadowToast.getTextOfLatestToast());
		await(() -> "Hai vinto!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertTrue(dialogText().startsWith("Ricordati di salvare questo codice: G7U7-"));
		assertEquals("Chiudi", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(game::isFinishing);
	}

	@Test
	public void aFailedUploadGivesTheLoadingError() throws Exception {
		GameActivity game = open("simple_search", true);
		// With the server stopped, the photo upload fails; play still returns because the error
		// dialog is not a ProgressDialog.
		Shop.server.stop();
		play(game, RED);
		assertEquals(game.getString(R.string.loadingDataError), dialogText());
	}

	@Test
	public void limitedComboWantsItsOrderAndStartsAgainOnAWrongProduct() throws Exception {
		GameActivity game = open("limited_combo", true);
		// The combination is red then blue. Trace: blue first is wrong, so the game restarts; red
		// then green breaks the order, so the list falls back to 0; red then blue gives 2 rows and
		// a win.
		play(game, BLUE);
		assertEquals("Biscotti Blu non e' il prossimo prodotto della combinazione, ricomincia!", ShadowToast.getTextOfLatestToast());
		play(game, RED);
		play(game, GREEN);
		assertEquals(0, rows(game, R.id.list));
		play(game, RED);
		play(game, BLUE);
		assertEquals(2, rows(game, R.id.list));
		await(() -> "Hai vinto!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// Keeps the text between "codice: " and the next comma, which is the code the share text
		// must contain.
		String code = dialogText().replaceAll(".*codice: ([^,]+),.*", "$1");
		// Earlier camera intents are cleared, so that the next started activity is the share
		// intent.
		shadowOf(game).clearNextStartedActivities();
		assertEquals("Salva/Condividi", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent share = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Bottega il mio codice codice di conferma :" + code));
	}

	@Test
	public void unlimitedComboIsWonOnceOnly() throws Exception {
		GameActivity game = open("unlimited_combo", true);
		play(game, RED);
		play(game, BLUE);
		await(() -> "Hai vinto!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The same server stays up, so it still holds the first win; a second completion gets
		// "Ups!" instead of a new code.
		game = open(true);
		play(game, RED);
		play(game, BLUE);
		await(() -> "Ups!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertTrue(dialogText().startsWith("Hai gia' vinto questo gioco"));
	}
}
