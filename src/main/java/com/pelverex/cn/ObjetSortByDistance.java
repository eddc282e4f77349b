/*
 * Sorts Objet items by ascending distance through Double.compare on their distances.
 */
package com.pelverex.cn;

import java.util.Comparator;

public class ObjetSortByDistance implements Comparator<Objet> {
	@Override
	public int compare(Objet o1, Objet o2) {
		return Double.compare(o1.getDistance(), o2.getDistance());
	}
}
