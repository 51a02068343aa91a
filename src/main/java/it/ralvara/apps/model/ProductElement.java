/*
 * A mutable product bean with no JSON or database mapping in this class. Until its setters are
 * called, pubblicato is false, id is 0, prezzo is 0.0f and the string fields are null.
 */
package it.ralvara.apps.model;

public class ProductElement {
	private boolean pubblicato;
	private int id;
	private String categoriaProdotto;
	/**
	 * The quantity is text, unlike the float price.
	 */
	private String quantita;
	private String idUtente;
	/**
	 * A float holds most decimal prices only approximately, for example 0.1f is not exactly 0.1,
	 * so sums and comparisons can drift.
	 */
	private float prezzo;
	private String nomeProdotto;
	private String descrizione;
	private String tipoProdotto;
	private String img;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isPubblicato() {
		return pubblicato;
	}

	public void setPubblicato(boolean pubblicato) {
		this.pubblicato = pubblicato;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public String getNomeProdotto() {
		return nomeProdotto;
	}

	public void setNomeProdotto(String nomeProdotto) {
		this.nomeProdotto = nomeProdotto;
	}

	public String getIdUtente() {
		return idUtente;
	}

	public void setIdUtente(String idUtente) {
		this.idUtente = idUtente;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getQuantita() {
		return quantita;
	}

	public void setQuantita(String quantita) {
		this.quantita = quantita;
	}

	public String getTipoProdotto() {
		return tipoProdotto;
	}

	public void setTipoProdotto(String tipoProdotto) {
		this.tipoProdotto = tipoProdotto;
	}

	public String getCategoriaProdotto() {
		return categoriaProdotto;
	}

	public void setCategoriaProdotto(String categoriaProdotto) {
		this.categoriaProdotto = categoriaProdotto;
	}

	public float getPrezzo() {
		return prezzo;
	}

	public void setPrezzo(float prezzo) {
		this.prezzo = prezzo;
	}

}
