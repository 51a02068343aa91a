/*
 * Tests ProductActivity and CartActivity against the served data, where product 11 costs 4.5 with
 * a stock of 3 and id 99 gets an error answer. The page decides what to load from the static
 * fields product and cart_elem. open sets a bare product id and clears cart_elem, so the page
 * loads that product fresh. openAndLoad waits until the loading dialog is gone, and offline
 * removes the active network so that the app's connection checks fail.
 */
package it.ralvara.apps;

import static it.ralvara.apps.Shop.await;
import static it.ralvara.apps.Shop.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.ralvara.apps.model.ProductElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {

	@Before
	public void start() throws Exception {
		Shop.start("simple_search");
	}

	@After
	public void stop() {
		Shop.stop();
	}

	private static <T extends Activity> T openAndLoad(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		// This assumes the screen shows a dialog while loading; the wait lasts until the dialog is
		// dismissed.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	private static ProductActivity open(int id) {
		ProductActivity.product = new ProductElement();
		ProductActivity.product.setId(id);
		// Clears any cart row left by an earlier test, which would otherwise turn the page into
		// editing that row.
		ProductActivity.cart_elem = null;
		return openAndLoad(ProductActivity.class);
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void openingShowsTheProductOrTheErrorAnswer() {
		ProductActivity page = open(11);
		assertEquals("Caffe macinato, confezione rossa da 250 g", text(page, R.id.txt));
		assertEquals("4.5", text(page, R.id.price_per_one));
		assertEquals("1", text(page, R.id.qualtity));
		assertEquals("4.5", text(page, R.id.price_final));
		await(() -> ((ImageView) page.findViewById(R.id.logo)).getDrawable() != null);

		open(99);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore dati prodotto:"));
	}

	@Test
	public void theQuantityStaysBetweenOneAndTheStock() {
		ProductActivity page = open(11);
		// Minus at 1 stays at 1. Two pluses give 3, and 3 × 4.5 = 13.5. A further plus at stock 3
		// is refused with a toast.
		page.findViewById(R.id.button_minus).performClick();
		assertEquals("1", text(page, R.id.qualtity));
		page.findViewById(R.id.button_plus).performClick();
		page.findViewById(R.id.button_plus).performClick();
		assertEquals("3", text(page, R.id.qualtity));
		assertEquals("13.5", text(page, R.id.price_final));
		page.findViewById(R.id.button_plus).performClick();
		assertEquals("Quanita' massima 3", ShadowToast.getTextOfLatestToast());
		assertEquals("3", text(page, R.id.qualtity));

		// Opening another product resets the quantity to 1, so the final price equals its unit
		// price of 3.2.
		page = open(12);
		assertEquals("1", text(page, R.id.qualtity));
		assertEquals("3.2", text(page, R.id.price_final));
	}

	@Test
	public void addingToTheCartIsSavedOrItsErrorTold() {
		ProductActivity page = open(11);
		page.findViewById(R.id.button_plus).performClick();
		page.findViewById(R.id.button_add_to_cart).performClick();
		await(() -> "Caffe Rosso correttamente inserito nel carrello".equals(ShadowToast.getTextOfLatestToast()));
		// The insert carries the chosen quantity of 2 as a string inside the JSON payload.
		assertTrue(logged("insertDeleteCarrello", "operation=insert", "\"quantita\":\"2\""));

		// The error product also fails when it is saved to the cart.
		open(99).findViewById(R.id.button_add_to_cart).performClick();
		await(() -> "Errore salvataggio carrello".equals(ShadowToast.getTextOfLatestToast()));

		offline();
		// Offline, both the add and the cart menu are refused at once with a toast, before any
		// request is made.
		page.findViewById(R.id.button_add_to_cart).performClick();
		assertEquals("Errore salvataggio carrello, serve una connesione internet!", ShadowToast.getTextOfLatestToast());
		shadowOf(page).clickMenuItem(R.id.carello);
		assertEquals("Questa funzionalita' richiede una connectione internet!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCartRowOpensThePageThatUpdatesIt() {
		ProductActivity page = open(11);
		page.findViewById(R.id.button_plus).performClick();
		page.findViewById(R.id.button_add_to_cart).performClick();
		await(() -> logged("insertDeleteCarrello"));
		shadowOf(page).clickMenuItem(R.id.carello);
		assertEquals(CartActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// The cart screen is built by hand because Robolectric does not launch the started
		// activity; it lists the one row inserted above.
		CartActivity cart = openAndLoad(CartActivity.class);
		ListView rows = (ListView) cart.findViewById(R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		rows.performItemClick(null, 0, 0);
		Intent edit = shadowOf(cart).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), edit.getComponent().getClassName());

		// The page built after the row click edits that cart row: quantity 2, price 2 × 4.5 = 9.0,
		// and adding again sends an update instead of an insert.
		page = openAndLoad(ProductActivity.class);
		page.findViewById(R.id.logo).performClick();
		Intent zoom = shadowOf(page).getNextStartedActivity();
		assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
		// The zoom URL has been rewritten to the local server's port.
		assertEquals(Shop.server.port(), Uri.parse(zoom.getStringExtra("url")).getPort());
		assertTrue(zoom.getStringExtra("url").endsWith("/img/11.png"));
		assertEquals("Caffe Rosso", zoom.getStringExtra("title"));
		assertEquals("2", text(page, R.id.qualtity));
		assertEquals("9.0", text(page, R.id.price_final));
		page.findViewById(R.id.button_plus).performClick();
		page.findViewById(R.id.button_add_to_cart).performClick();
		await(() -> "Caffe Rosso correttamente modificato".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(logged("insertDeleteCarrello", "operation=update", "\"quantita\":\"3\""));

		// With the server stopped, loading the cart shows its error toast.
		Shop.server.stop();
		openAndLoad(CartActivity.class);
		assertEquals("Errore caricamento carrello!", ShadowToast.getTextOfLatestToast());
	}
}
