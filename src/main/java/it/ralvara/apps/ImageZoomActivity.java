/*
 * Shows one image in a zoomable TouchImageView. The url and title come from the launching intent's
 * extras, and the title goes on the action bar. The shared ImageLoader loads the url
 * asynchronously with the MainApp.big_image options.
 */
package it.ralvara.apps;

import android.os.Bundle;
import android.view.MenuItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.ralvara.apps.utils.BaseActivity;
import it.ralvara.apps.view.TouchImageView;

public class ImageZoomActivity extends BaseActivity {
	
	private TouchImageView img;
	private ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.image_zoom_activity);
		img = (TouchImageView)findViewById(R.id.img);
		imageLoader = ImageLoader.getInstance();
		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("url");
		String title = bundle.getString("title");
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		img.setTag(url);
		imageLoader.displayImage(url, img,MainApp.big_image);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home :
			finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
