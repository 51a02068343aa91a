/*
 * Lays out the emoticons as image cells for a grid. getItem gives a cell's code, so a click
 * handler can write the code rather than the image.
 */
package it.ralvara.apps.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.ralvara.apps.MainApp;

import java.util.ArrayList;
import java.util.Map;

/** The emoticons of MainApp.emos, in its order, one image each. */
public class EmoGridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Map.Entry<String, Drawable>> emos;

	public EmoGridAdapter(Context context) {
		this.context = context;
		// The entries are copied once into a list, so positions index them in MainApp.emos's
		// iteration order; later changes to that map are not seen.
		this.emos = new ArrayList<Map.Entry<String, Drawable>>(MainApp.emos.entrySet());
	}

	@Override
	public int getCount() {
		return emos.size();
	}

	@Override
	public Object getItem(int position) {
		return emos.get(position).getKey();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled cell is always an ImageView this method created, so the cast holds.
		ImageView image = view == null ? new ImageView(context) : (ImageView) view;
		image.setImageDrawable(emos.get(position).getValue());
		image.setContentDescription(emos.get(position).getKey());
		return image;
	}
}
