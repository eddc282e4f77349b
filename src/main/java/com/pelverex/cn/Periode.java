package com.pelverex.cn;

import java.io.Serializable;
import java.util.Date;

/**
 * Période entre deux dates. Ordre naturel : date de début, puis date de fin.
 */
public class Periode implements Serializable, Comparable<Periode> {

	private static final long serialVersionUID = 1L;

	private Date dateDebut;
	private Date dateFin;

	public Periode(Date dateDebut, Date dateFin) {
		this.dateDebut = dateDebut;
		this.dateFin = dateFin;
	}

	public Date getDateDebut() {
		return dateDebut;
	}

	public Date getDateFin() {
		return dateFin;
	}

	public int compareTo(Periode another) {
		int res = this.dateDebut.compareTo(another.dateDebut);
		if (res == 0)
			res = this.dateFin.compareTo(another.dateFin);
		return res;
	}
}
