/*
 * Loads the signed-in user's cart from the shop service and lists it, and tapping a row opens
 * ProductActivity for that element. onCreate wires the list and then calls loadCart, which posts
 * the user's id and token off the main thread. An array answer goes to showCart, which fills two
 * lists in the same loop: cart for the click handler and rows for the SimpleAdapter. So list
 * position i is always cart element i.
 */
package it.ralvara.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import it.ralvara.apps.model.CartElement;
import it.ralvara.apps.task.OnApiResponse;
import it.ralvara.apps.task.PostApiTask;
import it.ralvara.apps.utils.BaseActivity;
import it.ralvara.apps.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends BaseActivity {

	private ListView list;
	/**
	 * Filled only by showCart and read by list position in the click handler.
	 */
	private ArrayList<CartElement> cart = new ArrayList<CartElement>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		getSupportActionBar().setTitle("Carrello");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The element reaches ProductActivity through its static fields; product is
				// cleared, so only the cart element is set for the next screen.
				ProductActivity.cart_elem = cart.get(position);
				ProductActivity.product = null;
				startActivity(new Intent(CartActivity.this, ProductActivity.class));
			}
		});
		loadCart();
	}

	private void loadCart() {
		showProgressDialog("In caricamento...");
		try {
			JSONObject user = new JSONObject();
			// id is an int from the preferences, and adding "" sends it as text, e.g. 7 becomes
			// "7".
			user.put("id", id + "");
			user.put("token", token);
			Utils.execute(new PostApiTask("https://203.0.113.10:8080/ShopWS2.2/CarrelloRest", "getCarrelloByUtente", user, new OnApiResponse() {

				@Override
				public void onNotificationInfoError() {
					hideProgressDialog();
					Toast.makeText(CartActivity.this, "Errore caricamento carrello!", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onNotificationInfoComplete(JSONObject results) {
					hideProgressDialog();
					// An object answer counts as a failure here, and its "message" field (or null)
					// is appended to the toast.
					Toast.makeText(CartActivity.this, "Errore caricamento carrello: " + Utils.getString(results, "message"), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onNotificationInfoComplete(JSONArray resultList) {
					hideProgressDialog();
					showCart(resultList);
				}
			}));
		} catch (JSONException e) {
			// Building the request failed, so no call is made, and the dialog shown above must
			// still be closed.
			hideProgressDialog();
		}
	}

	private void showCart(JSONArray resultList) {
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < resultList.length(); i++) {
			JSONObject row = resultList.optJSONObject(i);
			CartElement elem = new CartElement();
			elem.setId(Utils.getJsonInt(row, "id"));
			elem.setIdCarrello(Utils.getJsonString(row, "idCarrello"));
			elem.setIdProdotto(Utils.getJsonString(row, "idProdotto"));
			elem.setNomeProdotto(Utils.getJsonString(row, "nomeProdotto"));
			elem.setQuantita(Utils.getJsonString(row, "quantita"));
			elem.setPrezzoUnitario(Utils.getJsonString(row, "prezzoUnitario"));
			elem.setIva(Utils.getJsonString(row, "iva"));
			elem.setSpedizione(Utils.getJsonString(row, "spedizione"));
			elem.setPagato(Utils.getJsonString(row, "pagato"));
			cart.add(elem);
			Map<String, String> shown = new HashMap<String, String>();
			shown.put("name", elem.getNomeProdotto());
			// The quantity text is shown after "x ", e.g. "3" shows as "x 3"; price is shown
			// exactly as received.
			shown.put("quantity", "x " + elem.getQuantita());
			shown.put("price", elem.getPrezzoUnitario());
			rows.add(shown);
		}
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.cart_row, new String[] { "name", "quantity", "price" },
				new int[] { R.id.name, R.id.quantity, R.id.price }));
	}
}
