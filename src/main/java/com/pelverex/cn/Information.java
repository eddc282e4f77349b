package com.pelverex.cn;

/**
 * Page d'information d'une rubrique : texte HTML affiché dans la webview, placé à l'indice
 * position de la liste des éléments de la rubrique.
 */
public class Information extends SimpleListElement {

	private static final long serialVersionUID = 1L;

	private String texte;
	private int position;

	public Information(String ID, String libelle, byte[] image, String texte, int position) {
		super(ID, libelle, image);
		this.texte = texte;
		this.position = position;
	}

	public String getText() {
		return texte;
	}

	public int getPosition() {
		return position;
	}
}
