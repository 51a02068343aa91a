/*
 * Base for the app's screens: onCreate reads the login data from the "ralvara_prefs" preferences
 * into protected fields. Subclasses must therefore call super.onCreate before using id or token.
 * It also owns at most one progress dialog at a time.
 */
package it.ralvara.apps.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The screens' base: the user's data as the login stored it in the
 * preferences, a progress dialog, and home closing the screen.
 */
public class BaseActivity extends AppCompatActivity {

	protected SharedPreferences settings;
	protected int id;
	protected String token;
	protected String username;
	protected String nome_azienda;
	protected String logo_user;
	protected String logo_azienda;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("ralvara_prefs", Context.MODE_PRIVATE);
		// Defaults apply when the login stored nothing: id 0 and empty strings.
		id = settings.getInt("id", 0);
		token = settings.getString("token", "");
		username = settings.getString("username", "");
		nome_azienda = settings.getString("nome_azienda", "");
		logo_user = settings.getString("logo_user", "");
		logo_azienda = settings.getString("logo_azienda", "");
	}

	/** Home closes the screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void showProgressDialog(String message) {
		// Any dialog still showing is dismissed first, so repeated calls never stack dialogs.
		hideProgressDialog();
		// Indeterminate and not cancelable, so it stays until hideProgressDialog.
		progressDialog = ProgressDialog.show(this, "", message, true, false);
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// Clearing the field lets hide run again, or with no dialog at all, without touching an
		// already dismissed one.
		progressDialog = null;
	}
}
