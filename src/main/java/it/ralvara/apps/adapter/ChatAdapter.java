/*
 * Binds ChatMsg objects to chat_row views for a list. The names and logo URLs are fixed at
 * construction, and each row picks one pair by the message's sender id. Message text passes
 * through withEmos, which replaces every emoticon code found in MainApp.emos with its image.
 */
package it.ralvara.apps.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.ralvara.apps.MainApp;
import it.ralvara.apps.R;
import it.ralvara.apps.model.ChatMsg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

/** A row per chat message: sender's name and logo, the text with its emoticons, the time. */
public class ChatAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ChatMsg> msgs;
	private String username, nome_azienda, logo_user, logo_azienda;
	private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	public ChatAdapter(Context context, ArrayList<ChatMsg> msgs, String username, String nome_azienda, String logo_user, String logo_azienda) {
		this.context = context;
		this.msgs = msgs;
		this.username = username;
		this.nome_azienda = nome_azienda;
		this.logo_user = logo_user;
		this.logo_azienda = logo_azienda;
	}

	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public Object getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Only a null row is inflated; a recycled row is reused, and every field below is set
		// again so nothing from a previous message remains.
		if (row == null)
			row = LayoutInflater.from(context).inflate(R.layout.chat_row, parent, false);
		// A message with a null time gets an empty time field instead of reaching format.
		ChatMsg msg = msgs.get(position);
		// Only a sender id of exactly "354" gets nome_azienda and logo_azienda; any other id,
		// including null, gets username and logo_user.
		boolean shop = "354".equals(msg.getId_mittente());
		((TextView) row.findViewById(R.id.name)).setText(shop ? nome_azienda : username);
		ImageLoader.getInstance().displayImage(shop ? logo_azienda : logo_user, (ImageView) row.findViewById(R.id.logo), MainApp.small_image);
		((TextView) row.findViewById(R.id.text)).setText(withEmos(msg.getMessaggio()));
		((TextView) row.findViewById(R.id.time)).setText(msg.getTime() == null ? "" : format.format(msg.getTime()));
		return row;
	}

	/** The text with each emoticon code shown as its image. */
	private static Spannable withEmos(String text) {
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		for (Map.Entry<String, Drawable> emo : MainApp.emos.entrySet()) {
			// Each search restarts one character past the last match, so every occurrence gets its
			// own span: in "Benvenuto [smile]!" the code covers characters 10 to 17. Spans don't
			// change the characters, so toString() stays the original text.
			for (int at = spannable.toString().indexOf(emo.getKey()); at >= 0; at = spannable.toString().indexOf(emo.getKey(), at + 1))
				spannable.setSpan(new ImageSpan(emo.getValue(), ImageSpan.ALIGN_BOTTOM), at, at + emo.getKey().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
