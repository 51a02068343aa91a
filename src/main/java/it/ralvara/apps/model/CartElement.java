/*
 * Holds one cart row as CartActivity.showCart copies it out of the service's JSON answer. Only id
 * is numeric, and it is 0 when the answer lacks it. Every other field keeps the answer's value as
 * text, or null when absent or JSON null, so quantities, prices and the paid flag are neither
 * parsed nor checked here.
 */
package it.ralvara.apps.model;

public class CartElement {
	private int id;
	private String idCarrello;
	private String idProdotto;
	private String nomeProdotto;
	private String quantita;
	private String prezzoUnitario;
	private String iva;
	private String spedizione;
	private String pagato;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIdCarrello() {
		return idCarrello;
	}

	public void setIdCarrello(String idCarrello) {
		this.idCarrello = idCarrello;
	}

	public String getIdProdotto() {
		return idProdotto;
	}

	public void setIdProdotto(String idProdotto) {
		this.idProdotto = idProdotto;
	}

	public String getNomeProdotto() {
		return nomeProdotto;
	}

	public void setNomeProdotto(String nomeProdotto) {
		this.nomeProdotto = nomeProdotto;
	}

	public String getQuantita() {
		return quantita;
	}

	public void setQuantita(String quantita) {
		this.quantita = quantita;
	}

	public String getPrezzoUnitario() {
		return prezzoUnitario;
	}

	public void setPrezzoUnitario(String prezzoUnitario) {
		this.prezzoUnitario = prezzoUnitario;
	}

	public String getIva() {
		return iva;
	}

	public void setIva(String iva) {
		this.iva = iva;
	}

	public String getSpedizione() {
		return spedizione;
	}

	public void setSpedizione(String spedizione) {
		this.spedizione = spedizione;
	}

	public String getPagato() {
		return pagato;
	}

	public void setPagato(String pagato) {
		this.pagato = pagato;
	}

}
