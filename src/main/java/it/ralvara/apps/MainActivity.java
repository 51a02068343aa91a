/*
 * Launcher screen where each of three buttons starts its own activity; push registration is
 * requested through MainApp each time the screen is created.
 */
package it.ralvara.apps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.ralvara.apps.utils.BaseActivity;

/** The app's start: a button for each of the chat, the game and the cart, and the push registration. */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setTitle(R.string.app_name);
		opens(R.id.chat, ChatActivity.class);
		opens(R.id.game, GameActivity.class);
		opens(R.id.cart, CartActivity.class);
		MainApp.registerGcm(this);
	}

	/**
	 * screen is final so the anonymous listener can capture it, and each call binds one button id
	 * to one activity class.
	 */
	private void opens(int button, final Class<?> screen) {
		findViewById(button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, screen));
			}
		});
	}
}
