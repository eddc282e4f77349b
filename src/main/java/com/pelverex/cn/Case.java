/*
 * A serializable record of a position (ligne, colonne), a colour, an id, a Rubrique and two flags.
 * The constructor starts both coordinates at -1 and sets displayTitle to true.
 */
package com.pelverex.cn;

import java.io.Serializable;

public class Case implements Serializable {

	private static final long serialVersionUID = 332565659039267033L;
	int ligne;
	int colonne;
	int color;
	String id;
	boolean secouable;
	Rubrique rubrique;
	boolean displayTitle;
	
	public Case(){
		ligne = -1;
		colonne = -1;
		color = 0;
		id = null;
		secouable = false;
		displayTitle = true;
		rubrique = null;
	}

}
