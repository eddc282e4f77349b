package com.pelverex.cn;

/**
 * Occurence (table Occurences) : libellé d'un type d'horaire d'un lieu.
 */
public class Occurence {

	private int id;
	private String libelle;

	public Occurence(int id, String libelle) {
		this.id = id;
		this.libelle = libelle;
	}

	public String getLibelle() {
		return libelle;
	}
}
