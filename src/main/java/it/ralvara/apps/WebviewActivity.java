/*
 * Shows the page named by the intent's "url" extra under the "title" extra; the plain
 * WebViewClient keeps followed links inside this WebView instead of handing them to a browser.
 */
package it.ralvara.apps;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.ralvara.apps.utils.BaseActivity;

public class WebviewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
