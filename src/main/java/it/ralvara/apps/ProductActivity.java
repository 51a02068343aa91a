/*
 * Shows one product, lets the user choose a quantity and saves it as an insert or update of a cart
 * line through a POST request. The static product and cart_elem fields are the input: product
 * describes an item to add, cart_elem an existing cart line to edit, and either may be null.
 * onCreate binds and styles the views, then getProductDetails fetches the product by id. Every
 * outcome of that fetch ends in setProductData, which fills the views, installs the click
 * listeners and clamps the quantity to stock.
 */
package it.ralvara.apps;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.ralvara.apps.model.CartElement;
import it.ralvara.apps.model.ProductElement;
import it.ralvara.apps.task.OnApiResponse;
import it.ralvara.apps.task.PostApiTask;
import it.ralvara.apps.utils.BaseActivity;
import it.ralvara.apps.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends BaseActivity {

	private ImageView logo;
	private TextView txt;
	private TextView price_per_one;
	private TextView price_final;
	private TextView qualtity;
	/**
	 * Chosen quantity. It starts at 1; the minus button keeps it at least 1 and the plus button
	 * keeps it at most the stock.
	 */
	private int order_nr = 1;
	private ImageButton button_minus; 
	private ImageButton button_plus; 
	private Button button_add_to_cart; 
	/**
	 * Static, so it outlives the activity instance; getProductDetails writes the fetched fields
	 * into it in place, or creates it when null.
	 */
	public static ProductElement product = null;
	/**
	 * When set, the screen edits an existing cart line: its quantity seeds order_nr and saveUpdate
	 * sends "update" with the line's own ids.
	 */
	public static CartElement cart_elem = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle("Prodotto");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setProgressBarIndeterminate(false);

		setContentView(R.layout.activity_product);

		
		logo 			= (ImageView) 	findViewById(R.id.logo);
		txt 			= (TextView) 	findViewById(R.id.txt);
		price_per_one 	= (TextView)	findViewById(R.id.price_per_one);
		price_final 	= (TextView)	findViewById(R.id.price_final);
		qualtity 		= (TextView)	findViewById(R.id.qualtity);
		
		button_minus 		= (ImageButton)	findViewById(R.id.button_minus);
		button_plus 		= (ImageButton)	findViewById(R.id.button_plus);
		button_add_to_cart 	= (Button)	findViewById(R.id.button_add_to_cart);

		button_minus.setBackgroundDrawable(Utils.getStyle(Color.TRANSPARENT, "#C08A04", "#C08A04", 3, "False"));
		button_plus.setBackgroundDrawable(Utils.getStyle(Color.TRANSPARENT, "#C08A04", "#C08A04", 3, "False"));
		button_add_to_cart.setBackgroundDrawable(Utils.getStyle(Color.TRANSPARENT, "#C08A04", "#C08A04", 3, "False"));
		qualtity.setBackgroundDrawable(Utils.getStyle(Color.TRANSPARENT, "#C08A04", "#C08A04", 3, "False"));
		
		price_per_one.setTextColor(Color.parseColor("#C08A04"));
		price_final.setTextColor(Color.parseColor("#C08A04"));
		
		// Called after the views are bound, because every path through it ends in setProductData,
		// which writes to them.
		getProductDetails();
		
	}
	
	
	/**
	 * Cart values go in first, then product values overwrite the same views. Example: cart
	 * quantity "3" at unit price "2.5" shows 7.5, then a product priced 3.0 replaces it with 9.0,
	 * so the product's current price wins. Listeners are set on every call, and each set replaces
	 * the previous one, so repeated calls do not stack handlers.
	 */
	private void setProductData() {
		
		if (cart_elem!=null) {
			
			// Throws NumberFormatException if the stored quantity is not a whole number.
			order_nr = Integer.parseInt(cart_elem.getQuantita());
			
			qualtity.setText(""+order_nr);
			price_final.setText((""+order_nr*Float.parseFloat(cart_elem.getPrezzoUnitario())));
			
		}
		
		if (product!=null) {
			
			ImageLoader.getInstance().displayImage(product.getImg(), logo, MainApp.big_image);
			
			txt.setText(product.getDescrizione());
			
			price_per_one.setText((""+product.getPrezzo()));
			
			qualtity.setText(""+order_nr);
			
			price_final.setText((""+ (order_nr*product.getPrezzo()) ));
		}
		
		if (cart_elem==null && product==null) {
			
			Toast.makeText(this, "Errore caricamento prodotto!",Toast.LENGTH_SHORT).show();
			
			finish();
		}
		
		
		button_minus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Floor of 1: from 1 this goes to 0 and is reset to 1, so the quantity never
				// reaches zero.
				order_nr--;
				
				if (order_nr==0)
					
					order_nr = 1;
				
				qualtity.setText(""+order_nr);
				
				price_final.setText((""+ (order_nr*product.getPrezzo()) ));
				
			}
			
		});

		button_plus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Falls back to 1000 when the stock is missing or not an integer. Example: with
				// stock "5" and order_nr 5, the test 6 <= 5 is false, so the count stays at 5 and
				// the toast appears.
				int nrmax = 1000;
				
				try {
				
					nrmax = Integer.parseInt(product.getQuantita());
				} catch (Exception e) {
				}
				
				if (order_nr+1<=nrmax) {

					order_nr++;
					
					qualtity.setText(""+order_nr);
					
					price_final.setText((""+ (order_nr*product.getPrezzo()) ));
					
				} else {
					

					// order_nr equals the limit here, so the message shows the maximum reached.
					Toast.makeText(ProductActivity.this, "Quanita' massima "+order_nr, Toast.LENGTH_SHORT).show();
					
				}
			}
			
		});
		
		button_add_to_cart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				saveUpdate();
			}
			
		});

		logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent zoom = new Intent(ProductActivity.this, ImageZoomActivity.class);
				zoom.putExtra("url", product.getImg());
				zoom.putExtra("title", product.getNomeProdotto());
				startActivity(zoom);
			}

		});
		
		
		// Repeats the stock lookup for the loaded data. Example: a cart line with quantity 8 and
		// stock "5" becomes 5, the total is recomputed as 5 times the price, and the user is told.
		int nrmax = 1000;
		
		try {
		
			nrmax = Integer.parseInt(product.getQuantita());
			Utils.log("max limit product nrmax:"+nrmax);
		} catch (Exception e) {
		}
		
		
		// Keep the ordered quantity within the available stock
		if (order_nr>nrmax) {

			order_nr = nrmax;
			
			qualtity.setText(""+order_nr);
			
			price_final.setText((""+ (order_nr*product.getPrezzo()) ));
			
			Toast.makeText(ProductActivity.this, "Quantita' prodotto limitata a "+order_nr, Toast.LENGTH_SHORT).show();
			
		} 
	}
	

	/**
	 * Nothing is sent without a network. Otherwise the progress dialog stays up until a callback
	 * or the JSON error path hides it.
	 */
	private void saveUpdate() {
		
		if (Utils.testNetwork(ProductActivity.this)) {

			showProgressDialog("Salvataggio prodotto...");

			try {

				JSONObject user = new JSONObject();
				// id and token are inherited from BaseActivity and go with every request.
				user.put("id", id+"");

				// Whether cart_elem is present decides between editing its line and adding a new
				// one.
				if (cart_elem!=null) {
					
					user.put("operation", "update");
					
				} else {
					
					user.put("operation", "insert");
					
				}
				
				user.put("token", token);
				
				user.put("idProdotto", ""+product.getId());

				
				JSONObject carrello_elem = new JSONObject();
				
				if (cart_elem!=null) {
					
					carrello_elem.put("id", cart_elem.getId());
					carrello_elem.put("iva", cart_elem.getIva());
					carrello_elem.put("spedizione", cart_elem.getSpedizione());
					carrello_elem.put("idCarrello", cart_elem.getIdCarrello());
					carrello_elem.put("pagato", cart_elem.getPagato());
				
				} else {
					
					// A new line starts with empty VAT and shipping values and marked unpaid.
					carrello_elem.put("iva", "");
					carrello_elem.put("spedizione", "");
					carrello_elem.put("pagato", "false");
					
				}
				
				carrello_elem.put("quantita", ""+order_nr);
				carrello_elem.put("idUtente", id);
				carrello_elem.put("idProdotto", ""+product.getId());
				carrello_elem.put("prezzoUnitario", ""+product.getPrezzo());
				carrello_elem.put("nomeProdotto", ""+product.getNomeProdotto());
				carrello_elem.put("idAzienda", "354");
				
				
				// The cart line is embedded as JSON text, not as a nested object.
				user.put("jsonCarrello", carrello_elem.toString());

				PostApiTask salvaCarrello = new PostApiTask("https://203.0.113.10:8080/ShopWS2.2/CarrelloRest", "insertDeleteCarrello", user,
						new OnApiResponse() {

							@Override
							public void onNotificationInfoError() {

								Utils.log("Errore caricamento dati prodotto!");

								// Failure re-applies the current data so the views match what is
								// stored.
								setProductData();
								
								hideProgressDialog();
							}

							@Override
							public void onNotificationInfoComplete(JSONObject results) {


								// Compared case-insensitively; a missing status or any other value
								// falls through to the generic error toast.
								String status = Utils.getString(results, "status");

								if (status!=null && status.equalsIgnoreCase("error")) {
									
									setProductData();

									Toast.makeText(ProductActivity.this, "Errore salvataggio carrello", Toast.LENGTH_LONG).show();
									

								} else if (status!=null && status.equalsIgnoreCase("success")) {

									if (cart_elem!=null) {
										
										Toast.makeText(ProductActivity.this, product.getNomeProdotto()+" correttamente modificato", Toast.LENGTH_LONG).show();
										
									} else {
										
										Toast.makeText(ProductActivity.this, product.getNomeProdotto()+" correttamente inserito nel carrello", Toast.LENGTH_LONG).show();
										
									}

								} else {
									
									Toast.makeText(ProductActivity.this, "Errore salvattagio carrello...", Toast.LENGTH_LONG).show();
									
								}

								hideProgressDialog();
							}

							@Override
							public void onNotificationInfoComplete(JSONArray resultList) {

								hideProgressDialog();
							}
						});

				Utils.execute(salvaCarrello);

			} catch (JSONException e) {

				hideProgressDialog();
				Toast.makeText(ProductActivity.this, "Errore salvataggio carrello!",Toast.LENGTH_SHORT).show();
			}
			
		} else {
			
			// No dialog was shown on this path, so none is hidden.
			Toast.makeText(ProductActivity.this, "Errore salvataggio carrello, serve una connesione internet!",Toast.LENGTH_SHORT).show();
			
		}
		
	}
	
	
	
	/**
	 * The dialog is shown before the network check. Every branch below, including offline and JSON
	 * errors, must therefore hide it and still call setProductData to show what is already known.
	 */
	private void getProductDetails() {
		
		showProgressDialog("In caricamento...");
		
		if (Utils.testNetwork(ProductActivity.this)) {

			

			try {

				JSONObject user = new JSONObject();
				user.put("id", id+"");
				user.put("token", token);
				
				if (cart_elem!=null) {
					
					// An existing cart line names its product through its own product id;
					// otherwise the product's id is used.
					user.put("idProdotto", ""+cart_elem.getIdProdotto());
					
				} else {
					
					user.put("idProdotto", ""+product.getId());
					
				}

				PostApiTask datiProdotto = new PostApiTask("https://203.0.113.10:8080/ShopWS2.2/ProdottiRest", "getProductById", user,
						new OnApiResponse() {

							@Override
							public void onNotificationInfoError() {

								Utils.log("Errore caricamento dati prodotto!");

								setProductData();
								
								hideProgressDialog();
							}

							@Override
							public void onNotificationInfoComplete(JSONObject results) {


								String status = Utils.getString(results, "status");

								if (status!=null && status.equalsIgnoreCase("error")) {
									
									setProductData();

									Toast.makeText(ProductActivity.this, "Errore dati prodotto:"+results, Toast.LENGTH_LONG).show();
									

								} else {

									try {

										// Created when only a cart line was given, so
										// setProductData has a product to show.
										if (product==null)

											product = new ProductElement();

										product.setId(Utils.getJsonInt(results, "id"));
										product.setPubblicato(Utils.getJsonBoolean(results, "pubblicato"));
										product.setDescrizione(Utils.getJsonString(results, "descrizione"));
										product.setNomeProdotto(Utils.getJsonString(results, "nomeProdotto"));
										product.setIdUtente(Utils.getJsonString(results, "idUtente"));
										product.setImg(Utils.getJsonString(results, "img"));
										product.setQuantita(Utils.getJsonString(results, "quantita"));
										product.setTipoProdotto(Utils.getJsonString(results, "tipoProdotto"));
										product.setCategoriaProdotto(Utils.getJsonString(results, "categoriaProdotto"));	
										// A missing or non-numeric price throws, and the empty
										// catch ends the copy here. quantita was already set
										// above, so it keeps the fetched value while the price
										// keeps its previous one.
										product.setPrezzo(Float.parseFloat(Utils.getJsonString(results, "prezzo")));
										product.setQuantita(Utils.getJsonString(results, "quantita"));

									} catch (Exception e) {

									}
									
									setProductData();
									
								}

								hideProgressDialog();
							}

							@Override
							public void onNotificationInfoComplete(JSONArray resultList) {

								
								// An array reply is not parsed; the screen shows whatever data it
								// already has.
								setProductData();
								hideProgressDialog();
							}
						});

				Utils.execute(datiProdotto);

			} catch (JSONException e) {

				setProductData();
				hideProgressDialog();
			}

		} else {

			setProductData();
			hideProgressDialog();
		}
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_prodotti, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean risp = true;

		switch (item.getItemId()) {

		// Opens the cart and closes this screen, so Back from the cart does not return here.
		case R.id.carello:

			if (Utils.testNetwork(this)) {
				
				Intent ca = new Intent(this, CartActivity.class);
				startActivity(ca);
				finish();
				
			} else {
				
				Toast.makeText(this, "Questa funzionalita' richiede una connectione internet!",Toast.LENGTH_SHORT).show();
				
			}
			break;
			

		// The action bar's up arrow just closes the screen.
		case android.R.id.home:
			finish();
			break;

		default:
			// Other items go to BaseActivity.
			risp = super.onOptionsItemSelected(item);
		}

		return risp;
	}

}
