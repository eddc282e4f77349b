/*
 * Orders map keys by their mapped values, breaking ties by key hash code, so keys with equal
 * values compare equal only when their hashes match.
 */
package com.pelverex.cn;

import java.util.Comparator;
import java.util.Map;

final class SortMapByValue<K, V extends Comparable<V>> implements Comparator<K> {
	
	private final Map<K, V> map;

	public SortMapByValue(Map<K, V> map) {
		this.map = map;
	}
	
	public int compare(K key1, K key2) {
		
		V value1 = map.get(key1);
		V value2 = map.get(key2);
		
		// Both keys need non-null mapped values, or this throws a NullPointerException.
		int c = value1.compareTo(value2);
		
		if (c == 0) {
			
			Integer hashCode1 = key1.hashCode();
			Integer hashCode2 = key2.hashCode();
			c = hashCode1.compareTo(hashCode2);
		}
		
		return c;
	}
}
