/*
 * Binds GameProduct objects to game_product_row views for a list. Text fields are set as given,
 * and each product image is loaded through the shared ImageLoader with MainApp.small_image
 * options.
 */
package it.ralvara.apps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.ralvara.apps.MainApp;
import it.ralvara.apps.R;
import it.ralvara.apps.model.GameProduct;

import java.util.ArrayList;

/** A row per game product: name, description, price and image. */
public class GameProductAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<GameProduct> products;

	public GameProductAdapter(Context context, ArrayList<GameProduct> products) {
		this.context = context;
		this.products = products;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so an item's id changes if its position in products changes.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Only a null row is inflated; a recycled one is reused, and all its views are set again
		// below.
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.game_product_row, parent, false);
		GameProduct product = products.get(position);
		((TextView) row.findViewById(R.id.name)).setText(product.getProduct_name());
		((TextView) row.findViewById(R.id.description)).setText(product.getProduct_description());
		((TextView) row.findViewById(R.id.price)).setText(product.getPrice());
		// displayImage loads asynchronously, so the picture can appear after getView has returned.
		ImageLoader.getInstance().displayImage(product.getProduct_img_path(), (ImageView) row.findViewById(R.id.image), MainApp.small_image);
		return row;
	}
}
