package com.mitevan.epim.shared.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * A HashMap that keeps its keys in insertion order (putting an existing key keeps its place), with
 * the keys and values also handed out as ordered lists.
 */
public class OrderedHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public OrderedHashMap() {
		super();
	}

	/**
	 * The keys in insertion order, as a new list.
	 */
	public ArrayList<K> getKeyList() {
		return new ArrayList<K>(keySet());
	}

	/**
	 * The values in the order of their keys, as a new list.
	 */
	public ArrayList<V> getOrderedValueList() {
		return new ArrayList<V>(values());
	}

	/**
	 * The entries of map as a new ordered map sorted by ascending value (equal values keep the
	 * map's iteration order).
	 */
	public static <K, V extends Comparable<? super V>> LinkedHashMap<K, V> sortByValue(HashMap<K, V> map) {
		List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
			public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
				return a.getValue().compareTo(b.getValue());
			}
		});
		LinkedHashMap<K, V> ret = new LinkedHashMap<K, V>();
		for (Map.Entry<K, V> e : entries) {
			ret.put(e.getKey(), e.getValue());
		}
		return ret;
	}
}
