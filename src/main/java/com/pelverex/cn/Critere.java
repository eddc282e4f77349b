/*
 * List element with a numeric id and a parent id (0 when none is given), ordered by its label.
 */
package com.pelverex.cn;

public class Critere extends SimpleListElement implements Comparable<Critere>
{
	private int idPere;

	public Critere(int id, String libelle, byte[] image)
	{
		super(String.valueOf(id), libelle, image);
		this.idPere = 0;
	}

	public Critere(int id, int idPere, String libelle, byte[] image)
	{
		super(String.valueOf(id), libelle, image);
		this.idPere = idPere;
	}

	public int getIdPere()
	{
		return idPere;
	}

	protected void setIdPere(int idPere)
	{
		this.idPere = idPere;
	}

	/**
	 * Case-sensitive String order: "Zoo" sorts before "abri" because uppercase letters come first.
	 */
	public int compareTo(Critere another)
	{
		return this.getLibelle().compareTo(another.getLibelle());
	}

}
