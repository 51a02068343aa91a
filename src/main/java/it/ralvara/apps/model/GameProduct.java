/*
 * A mutable holder for a game product whose seven fields are all strings, including price and
 * winning_ord. Any caller that needs numbers must parse them itself. info() logs each field
 * between two Utils.logl() calls.
 */
package it.ralvara.apps.model;

import it.ralvara.apps.utils.Utils;

public class GameProduct {
	private String product_id;
	private String product_img_path;
	private String product_name;
	private String product_description;
	private String to_find;
	/**
	 * Kept as text, so no number format or rounding is imposed here.
	 */
	private String price;
	/**
	 * Kept as a String like the other fields, so any ordering of these values compares text, not
	 * numbers.
	 */
	private String winning_ord;

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProduct_img_path() {
		return product_img_path;
	}

	public void setProduct_img_path(String product_img_path) {
		this.product_img_path = product_img_path;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getProduct_description() {
		return product_description;
	}

	public void setProduct_description(String product_description) {
		this.product_description = product_description;
	}

	public String getTo_find() {
		return to_find;
	}

	public void setTo_find(String to_find) {
		this.to_find = to_find;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getWinning_ord() {
		return winning_ord;
	}

	public void setWinning_ord(String winning_ord) {
		this.winning_ord = winning_ord;
	}

	public void info() {
		Utils.logl();
		Utils.log("product_id:" + product_id);
		Utils.log("product_img_path:" + product_img_path);
		Utils.log("product_name:" + product_name);
		Utils.log("product_description:" + product_description);
		Utils.log("to_find:" + to_find);
		Utils.log("price:" + price);
		Utils.log("winning_ord:" + winning_ord);
		Utils.logl();
	}

}
