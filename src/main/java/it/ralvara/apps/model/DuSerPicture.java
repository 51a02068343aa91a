/*
 * Builds a picture description from a JSON object by copying nine required keys into public
 * fields, and can log them all.
 */
package it.ralvara.apps.model;

import it.ralvara.apps.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DuSerPicture {
	public String idPict, uri;
	public int width, height;
	public int tbwidth, tbheight;
	public String thumbUri, title, description;

	/**
	 * Every key is required: a missing key makes getString or getInt throw JSONException and
	 * aborts the whole parse. getInt also accepts numeric strings.
	 */
	public static DuSerPicture fromJSon(JSONObject json) throws JSONException {
		DuSerPicture p = new DuSerPicture();
		p.idPict = json.getString("id");
		p.uri = json.getString("uri");
		p.width = json.getInt("width");
		p.height = json.getInt("height");
		p.tbwidth = json.getInt("tbwidth");
		p.tbheight = json.getInt("tbheight");
		p.thumbUri = json.getString("thumbUri");
		p.title = json.getString("title");
		p.description = json.getString("description");
		return p;
	}
	
	public void info(){
		Utils.logl();
		Utils.log("idPict:"+idPict);
		Utils.log("uri:"+uri);
		Utils.log("width:"+width);
		Utils.log("height:"+height);
		Utils.log("tbwidth:"+tbwidth);
		Utils.log("tbheight:"+tbheight);
		Utils.log("thumbUri:"+thumbUri);
		Utils.log("title:"+title);
		Utils.log("description:"+description);
		Utils.logl();
		
	}
}
