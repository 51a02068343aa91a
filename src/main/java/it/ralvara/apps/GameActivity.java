/*
 * Runs a product-hunt game. getGameInfo posts a get_game request, and its success callback fills
 * game_id, game_typology, game_name, premio, text and game_products before renderGameInfo shows
 * the details and the start button. Start opens the camera, which writes the photo to
 * Utils.getTempImgFile(). onActivityResult reads that file back and hands the image to
 * RecognizeTask. The first recognised picture is checked against the products by the rule the
 * typology selects, and trovati grows until it is complete. gameWon then posts game_won and shows
 * either the server's error or a discount code that can be shared.
 */
package it.ralvara.apps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.ralvara.apps.adapter.GameProductAdapter;
import it.ralvara.apps.model.DuSerPicture;
import it.ralvara.apps.model.GameProduct;
import it.ralvara.apps.model.ProductElement;
import it.ralvara.apps.task.RecognizeTask;
import it.ralvara.apps.utils.BaseActivity;
import it.ralvara.apps.utils.GenereicPostResponseTask;
import it.ralvara.apps.utils.IAsyncTaskCompleteListener;
import it.ralvara.apps.utils.OnNotificationInfoResponse;
import it.ralvara.apps.utils.TASK_RESULT;
import it.ralvara.apps.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameActivity extends BaseActivity {

	private TextView nome, descrizione, desc_premio, regole, start;
	private ImageView img_type;
	private ListView list,allList;
	private Button tab1, tab2;
	/**
	 * game_products holds every product parsed from the get_game reply. trovati holds the products
	 * found so far, in the order they were found. getGameInfo replaces both with fresh lists, so
	 * neither is null once the request has started.
	 */
	private ArrayList<GameProduct> game_products, trovati;
	private String premio;
	private String text;
	private String game_name;
	/**
	 * Selects both the rules shown and the checker used: "simple_search", "limited_combo" and
	 * "unlimited_combo", compared case-insensitively. Null or any other value makes the activity
	 * finish.
	 */
	private String game_typology;
	private String game_id;

	/**
	 * Kept as a field so the completion listener can read duserPictures from the task after it
	 * finishes.
	 */
	private RecognizeTask mRecognizeTask;

	/**
	 * Passed to RecognizeTask and returned as op to the listener, which acts only on this value.
	 */
	private final static int RECOGNIZE_OP = 10;

	/**
	 * Identifies the camera result in onActivityResult; results carrying any other request code
	 * are ignored.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		bar.setDisplayUseLogoEnabled(false);
		bar.setTitle("Gioco");
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		nome = (TextView) findViewById(R.id.nome);
		descrizione = (TextView) findViewById(R.id.descrizione);
		desc_premio = (TextView) findViewById(R.id.desc_premio);
		regole = (TextView) findViewById(R.id.regole);
		start = (TextView) findViewById(R.id.start);
		img_type = (ImageView) findViewById(R.id.img_type);
		list = (ListView) findViewById(R.id.list);
		allList = (ListView) findViewById(R.id.allList);
		// One listener serves both lists. It hands ProductActivity a new static product that
		// carries only the clicked id, so product_id must be a numeric string. It also clears
		// cart_elem before opening the screen.
		AdapterView.OnItemClickListener openProduct = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ProductActivity.product = new ProductElement();
				ProductActivity.product.setId(Integer.parseInt(((GameProduct) parent.getItemAtPosition(position)).getProduct_id()));
				ProductActivity.cart_elem = null;
				startActivity(new Intent(GameActivity.this, ProductActivity.class));
			}
		};
		list.setOnItemClickListener(openProduct);
		allList.setOnItemClickListener(openProduct);
		tab1 = (Button) findViewById(R.id.tab1);
		tab2 = (Button) findViewById(R.id.tab2);
		// tab1 shows the found-products list and tab2 shows every game product, each swapping the
		// selected and unselected styles of the two buttons.
		tab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab1.setBackgroundResource(R.drawable.tab_left_sel);
				tab1.setTextColor(Color.WHITE);
				tab2.setBackgroundResource(R.drawable.tab_right);
				tab2.setTextColor(Color.BLACK);
				list.setVisibility(View.VISIBLE);
				allList.setVisibility(View.GONE);
			}
		});
		tab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab1.setBackgroundResource(R.drawable.tab_left);
				tab1.setTextColor(Color.BLACK);
				tab2.setBackgroundResource(R.drawable.tab_right_sel);
				tab2.setTextColor(Color.WHITE);
				list.setVisibility(View.GONE);
				allList.setVisibility(View.VISIBLE);
			}
		});
		// Kept hidden until renderGameInfo runs, so the camera cannot be opened before the
		// typology and products are known.
		start.setVisibility(View.GONE);
		// The request is asynchronous; the screen is filled later, from its success callback.
		getGameInfo();
	}

	/**
	 * Called only after the get_game reply has been parsed. Only limited_combo shows the tabs,
	 * fills allList with all game products and preselects tab2. The other typologies show only
	 * list, which stays empty until a product is found.
	 */
	private void renderGameInfo() {
		nome.setText(game_name);
		descrizione.setText(text);
		desc_premio.setText(premio);
		start.setVisibility(View.VISIBLE);
		if (game_typology != null
				&& game_typology.equalsIgnoreCase("simple_search")) {
			img_type.setImageResource(R.drawable.game_type_1);
			regole.setText("Devi individuare uno o pi\ufffd prodotti all'interno dell'intero negozio");
			tab1.setVisibility(View.GONE);
			tab2.setVisibility(View.GONE);
			
			list.setVisibility(View.VISIBLE);
			allList.setVisibility(View.GONE);
		} else if (game_typology != null
				&& game_typology.equalsIgnoreCase("limited_combo")) {
			img_type.setImageResource(R.drawable.game_type_2);
			regole.setText("Devi individuare la combinazione di tre o pi\ufffd prodotti");
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.VISIBLE);
			tab1.setBackgroundResource(R.drawable.tab_left);
			tab1.setTextColor(Color.BLACK);
			tab2.setBackgroundResource(R.drawable.tab_right_sel);
			tab2.setTextColor(Color.WHITE);
			
			list.setVisibility(View.GONE);
			allList.setVisibility(View.VISIBLE);
			allList.setAdapter(new GameProductAdapter(this, game_products));
		} else if (game_typology != null
				&& game_typology.equalsIgnoreCase("unlimited_combo")) {
			img_type.setImageResource(R.drawable.game_type_3);
			regole.setText("Devi individuare la combinazione di tre o pi\ufffd prodotti all'interno dell'intero negozio.");
			tab1.setVisibility(View.GONE);
			tab2.setVisibility(View.GONE);
			
			list.setVisibility(View.VISIBLE);
			allList.setVisibility(View.GONE);
		} else {
			Toast.makeText(this, "Dati gioco non valido!", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGame();
			}
		});
	}

	private void startGame() {
		Utils.log("start game");
		// Without a camera the game cannot be played, so the activity closes instead of launching
		// the capture intent.
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The photo is written to the temp file rather than returned in the result Intent;
			// onActivityResult reads it back from the same path.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(Utils.getTempImgFile()));
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}else{
			Toast.makeText(this, "Camera non presente in questo device!", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void getGameInfo() {
		// Without a network the activity finishes at once, before any dialog is shown.
		if (Utils.testNetwork(this)) {
			showProgressDialog("Caricamento gioco...");
			game_products  = new ArrayList<GameProduct>();
			trovati = new ArrayList<GameProduct>();
			String device;
			try {
				// The model name is URL-encoded; if encoding throws, the raw name is sent instead.
				device = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				device = android.os.Build.MODEL;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "get_game");
			params.put("appid", "YOUR_APP_ID");
			params.put("key_token", "YOUR_KEY_TOKEN");
			params.put("format", "json");
			params.put("device", "" + device);
			GenereicPostResponseTask getTask = new GenereicPostResponseTask(
					"https://203.0.113.10/api/", params, new OnNotificationInfoResponse() {
						@Override
						public void onNotificationInfoError() {
							Utils.log("error sending msg...");
							Toast.makeText(GameActivity.this,
									"Errore scricamento detagli gioco",
									Toast.LENGTH_SHORT).show();
							hideProgressDialog();
							finish();
						}

						@Override
						public void onNotificationInfoComplete(JSONArray results) {
							Utils.log("onNotificationInfoComplete:" + results);
							Toast.makeText(GameActivity.this,
									"Errore scricamento detagli gioco",
									Toast.LENGTH_SHORT).show();
							hideProgressDialog();
							finish();
						}

						@Override
						public void onNotificationInfoComplete(JSONObject results) {
							Utils.log("onNotificationInfoComplete:" + results);
							try {
								// Only response 1 means a game is available; any other value ends
								// the screen. A missing key or malformed product throws into the
								// catch below, which also finishes.
								if (results.getInt("response") == 1) {
									game_id = Utils.getString(results, "game_id");
									game_typology = Utils.getString(results,
											"game_typology");
									game_name = Utils.getString(results,
											"game_name");
									premio = Utils.getString(results, "premio");
									text = Utils.getString(results, "text");
									JSONArray arr = results.getJSONArray("game_products");
									// Every product field is stored as a string; to_find and
									// winning_ord are interpreted later by controllaCombinazione.
									for (int i = 0; i < arr.length(); i++) {
										JSONObject obj = arr.getJSONObject(i);
										GameProduct new_prod = new GameProduct();
										new_prod.setProduct_id(Utils.getString(obj, "product_id"));
										new_prod.setProduct_img_path(Utils.getString(obj, "product_img_path"));
										new_prod.setProduct_name(Utils.getString(obj, "product_name"));
										new_prod.setProduct_description(Utils.getString(obj, "product_description"));
										new_prod.setTo_find(Utils.getString(obj, "to_find"));
										new_prod.setPrice(Utils.getString(obj, "price"));
										new_prod.setWinning_ord(Utils.getString(obj, "winning_ord"));
										game_products.add(new_prod);
									}
									// The fields must all be set before rendering, because
									// renderGameInfo reads them and builds adapters from
									// game_products.
									renderGameInfo();
									hideProgressDialog();
								} else {
									hideProgressDialog();
									Toast.makeText(GameActivity.this,
											"Nessun gioco disponibile!",
											Toast.LENGTH_SHORT).show();
									finish();
								}
							} catch (Exception e) {
								hideProgressDialog();
								Toast.makeText(GameActivity.this,
										"Errore caricamento gioco",
										Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					});
			Utils.execute(getTask);
		} else {
			Toast.makeText(this, "Serve una connesone internet per il gioco!",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.log("onActivityResult begin");
		if (resultCode == RESULT_OK) {
			if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
				Utils.log("onActivityResult in if");
				File file = Utils.getTempImgFile();
				Utils.log("onActivityResult after utils");
				Bitmap tempBitmap = Utils.decodeBitmapFromFilePathToMax(
						file.getAbsolutePath(), 480);
				mRecognizeTask = new RecognizeTask(this, RECOGNIZE_OP,
						new IAsyncTaskCompleteListener<TASK_RESULT>() {
							public void onTaskComplete(int op, TASK_RESULT status) {
								switch (op) {
								case RECOGNIZE_OP:
									// A cancelled recognition is ignored without any message.
									if (status != TASK_RESULT.CANCELLED) {
										if (status == TASK_RESULT.FAILURE) {
											// On failure the task's errorId is shown as the
											// message, with a button that only closes the dialog.
											new AlertDialog.Builder(
													GameActivity.this)
													.setTitle("")
													.setMessage(
															RecognizeTask.errorId)
													.setCancelable(false)
													.setPositiveButton(
															"Close",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																}
															}).show();

										} else {
											// A successful run with no matched pictures counts as
											// "not recognised" and leaves the game state
											// unchanged.
											if (mRecognizeTask.duserPictures
													.size() == 0) {
												new AlertDialog.Builder(
														GameActivity.this)
														.setTitle("")
														.setMessage(
																"Prodottto non riconoscito")
														.setCancelable(false)
														.setPositiveButton(
																"Chiudi",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int id) {
																	}
																}).show();

											} else {
												controllaSeGiusto(mRecognizeTask.duserPictures);
											}
										}
									}
									break;
								default:
									break;
								}
							}
						});
				mRecognizeTask.execute(tempBitmap);
			}
		}
		Utils.log("onActivityResult end");
	}

	/**
	 * Only the first recognised picture is used. Dispatch uses the same typology strings as
	 * renderGameInfo.
	 */
	private void controllaSeGiusto(ArrayList<DuSerPicture> duserPictures) {
		Utils.log("start controllaSeGiusto:" + duserPictures);
		if (duserPictures.size() > 0) {
			DuSerPicture first = duserPictures.get(0);
			if (game_typology != null
					&& game_typology.equalsIgnoreCase("simple_search")) {
				controllaStep1(first);
			} else if (game_typology != null
					&& game_typology.equalsIgnoreCase("limited_combo")) {
				controllaStep2(first);
			} else if (game_typology != null
					&& game_typology.equalsIgnoreCase("unlimited_combo")) {
				controllaStep3(first);
			} else {
				Toast.makeText(this, "Dati gioco non valido!",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			Toast.makeText(this, "Errore riconoscimento prodotto!",
					Toast.LENGTH_SHORT).show();
			return;
		}
	}

	/**
	 * Compares every game product's id with idPict, ignoring case. Each match shows a toast, is
	 * added to trovati at most once as judged by contains, and redraws the found list.
	 */
	private void controllaStep1(DuSerPicture first) {
		Utils.log("controllaStep1 "+first);
		first.info();
		for (int i = 0; i < game_products.size(); i++) {
			Utils.log("controlla se "+game_products.get(i).getProduct_id()+"="+first.idPict);
			game_products.get(i).info();
			if (game_products.get(i).getProduct_id()
					.equalsIgnoreCase(first.idPict)) {
				Utils.log("TROVATO");
				Toast.makeText(this,
						game_products.get(i).getProduct_name() + " trovato!",
						Toast.LENGTH_SHORT).show();
				if (!trovati.contains(game_products.get(i)))
					trovati.add(game_products.get(i));
				list.setAdapter(new GameProductAdapter(GameActivity.this, trovati));
				// Winning here needs every game product found, whatever its to_find value. For
				// example, with three products, photographing A twice keeps the count at 1; after
				// B and C it reaches 3 and gameWon runs.
				if(trovati.size() == game_products.size()){
					//ha vinto
					gameWon();
				}
			}
		}
	}

	/**
	 * Both combination typologies share the same ordered check.
	 */
	private void controllaStep2(DuSerPicture first) {
		controllaCombinazione(first);
	}

	private void controllaStep3(DuSerPicture first) {
		controllaCombinazione(first);
	}

	/**
	 * The combination is the game's products to find, in ascending winning_ord:
	 * a photo of the next one adds it to the found ones, a photo of any other
	 * starts the combination again.
	 */
	private void controllaCombinazione(DuSerPicture first) {
		// The combination is rebuilt on every photo from the products whose to_find is exactly
		// "1".
		ArrayList<GameProduct> combinazione = new ArrayList<GameProduct>();
		for (GameProduct product : game_products) {
			if ("1".equals(product.getTo_find()))
				combinazione.add(product);
		}
		// Orders by the numeric value of winning_ord, so every combination product needs an
		// integer there. For example, ords "3", "1", "2" give the order 1, 2, 3.
		Collections.sort(combinazione, new Comparator<GameProduct>() {
			@Override
			public int compare(GameProduct a, GameProduct b) {
				return Integer.parseInt(a.getWinning_ord()) - Integer.parseInt(b.getWinning_ord());
			}
		});
		// The number of products already found indexes the next expected one. For example, with
		// trovati holding only A, index 1 gives the second product.
		GameProduct prossimo = combinazione.get(trovati.size());
		// A mismatch clears all progress, so even a photo of the first product starts over from
		// zero. For example, with A and B found in the combination A, B, C, photographing A
		// empties trovati.
		if (prossimo.getProduct_id().equalsIgnoreCase(first.idPict)) {
			Toast.makeText(this, prossimo.getProduct_name() + " trovato!", Toast.LENGTH_SHORT).show();
			trovati.add(prossimo);
		} else {
			Toast.makeText(this, first.title + " non e' il prossimo prodotto della combinazione, ricomincia!", Toast.LENGTH_SHORT).show();
			trovati.clear();
		}
		// Redrawn after every photo, showing either the progress or an empty list after a reset.
		list.setAdapter(new GameProductAdapter(GameActivity.this, trovati));
		// The game is won when the found products match the length of the combination.
		if (trovati.size() == combinazione.size()) {
			gameWon();
		}
	}
	
	private void gameWon() {
		// Without a network the win cannot be reported, so a toast says so and the activity
		// finishes.
		if(Utils.testNetwork(this)){
			showProgressDialog("Caricamento gioco...");
			// game_products is emptied here, after the win has already been decided.
			game_products  = new ArrayList<GameProduct>();
			String device;
			try {
				device = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				device = android.os.Build.MODEL;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "game_won");
			// Besides the game and device, the request sends the inherited id field as user_id.
			params.put("game_id", ""+game_id);
			params.put("user_id", ""+id);
			params.put("key_token", "YOUR_KEY_TOKEN");
			params.put("format", "json");
			params.put("device", "" + device);
			GenereicPostResponseTask getTask = new GenereicPostResponseTask(
					"https://203.0.113.10/api/", params, new OnNotificationInfoResponse() {
						@Override
						public void onNotificationInfoError() {
							Utils.log("error sending msg...");
							Toast.makeText(GameActivity.this,
									"Errore scricamento detagli gioco",
									Toast.LENGTH_SHORT).show();
							hideProgressDialog();
							finish();
						}

						@Override
						public void onNotificationInfoComplete(JSONArray results) {
							Utils.log("onNotificationInfoComplete:" + results);
							Toast.makeText(GameActivity.this,
									"Errore scricamento detagli gioco",
									Toast.LENGTH_SHORT).show();
							hideProgressDialog();
							finish();
						}

						@Override
						public void onNotificationInfoComplete(JSONObject results) {
							Utils.log("onNotificationInfoComplete:" + results);
							// The dialog is hidden before parsing, so the catch branch below hides
							// it a second time.
							hideProgressDialog();
							try {
								// A response of 0 carries an error message that is shown in the
								// dialog. Any other value is treated as a win and reads
								// discount_code and won_date.
								int response = Utils.getJsonInt(results,"response");
								if(response == 0){//ha già vinto
									String error = Utils.getString(results,"error");
									Utils.log("game already won:"+error);
									AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
							        builder.setTitle("Ups!");
									builder.setMessage(error)
											.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
													finish();
												}
											});
									builder.create().show();
								}else{
									//a vinto
									final String discount_code = Utils.getString(results,"discount_code");
									final String won_date = Utils.getString(results,"won_date");
									Utils.log("game won discount_code :"+discount_code+" - won_date:"+won_date);
									AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
							        builder.setTitle("Hai vinto!");
									builder.setMessage("Ricordati di salvare questo codice: "+discount_code+", vito il:"+won_date)
											.setPositiveButton("Salva/Condividi", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													Intent sendIntent = new Intent();
													sendIntent.setAction(Intent.ACTION_SEND);
													sendIntent.putExtra(Intent.EXTRA_TEXT, "Ho vinto il gioco organizato da "+nome_azienda+" il mio codice codice di conferma :"+discount_code+", vito il:"+won_date);
													sendIntent.setType("text/plain");
													startActivity(sendIntent);
													dialog.dismiss();
													finish();
												}
											})
											.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
													finish();
												}
											});
									builder.create().show();
								}
							} catch (Exception e) {
								hideProgressDialog();
								Toast.makeText(GameActivity.this,
										"Hai vinto, ma un errore di communicazione con il server ha impedito la segnalazione!",
										Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					});
			Utils.execute(getTask);
		}else{
			Toast.makeText(this, "Hai vinto, ma un errore di communicazione con il server ha impedito la segnalazione!", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
