/*
 * Holds one chat message as an OrmLite-mapped row. The database generates id_gen as the primary
 * key, and id is a separate string identifier kept alongside it. The accessors are plain field
 * reads and writes. info() dumps every field to the log.
 */
package it.ralvara.apps.model;

import com.j256.ormlite.field.DatabaseField;

import it.ralvara.apps.utils.Utils;

import java.util.Date;

public class ChatMsg {

	/**
	 * Assigned by the database on insert. There is no getter or setter, so outside OrmLite it is
	 * visible only through info().
	 */
	@DatabaseField(generatedId = true)
	private int id_gen;

	/**
	 * This is not the primary key. getChat groups rows on it, so rows that share an id are
	 * returned as one message.
	 */
	@DatabaseField
	private String id;

	@DatabaseField
	private String conversation_id;

	@DatabaseField
	private String messaggio;

	@DatabaseField
	private String id_mittente;

	@DatabaseField
	private String id_destinatario;

	@DatabaseField
	private Date time;

	/**
	 * letto is stored as a Date, not as a flag.
	 */
	@DatabaseField
	private Date letto;

	@DatabaseField
	private String device_sent;

	@DatabaseField
	private String device_read;

	@DatabaseField
	private String last_in_conv;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConversation_id() {
		return conversation_id;
	}

	public void setConversation_id(String conversation_id) {
		this.conversation_id = conversation_id;
	}

	public String getMessaggio() {
		return messaggio;
	}

	public void setMessaggio(String messaggio) {
		this.messaggio = messaggio;
	}

	public String getId_mittente() {
		return id_mittente;
	}

	public void setId_mittente(String id_mittente) {
		this.id_mittente = id_mittente;
	}

	public String getId_destinatario() {
		return id_destinatario;
	}

	public void setId_destinatario(String id_destinatario) {
		this.id_destinatario = id_destinatario;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Date getLetto() {
		return letto;
	}

	public void setLetto(Date letto) {
		this.letto = letto;
	}

	public String getDevice_sent() {
		return device_sent;
	}

	public void setDevice_sent(String device_sent) {
		this.device_sent = device_sent;
	}

	public String getDevice_read() {
		return device_read;
	}

	public void setDevice_read(String device_read) {
		this.device_read = device_read;
	}

	public String getLast_in_conv() {
		return last_in_conv;
	}

	public void setLast_in_conv(String last_in_conv) {
		this.last_in_conv = last_in_conv;
	}

	/**
	 * Logs every field, id_gen included, between two Utils.logl() calls.
	 */
	public void info() {
		Utils.logl();
		Utils.log("id_gen:" + id_gen);
		Utils.log("id:" + id);
		Utils.log("conversation_id:" + conversation_id);
		Utils.log("messaggio:" + messaggio);
		Utils.log("id_mittente:" + id_mittente);
		Utils.log("id_destinatario:" + id_destinatario);
		Utils.log("time:" + time);
		Utils.log("letto:" + letto);
		Utils.log("device_sent:" + device_sent);
		Utils.log("device_read:" + device_read);
		Utils.log("last_in_conv:" + last_in_conv);
		Utils.logl();
	}

}
