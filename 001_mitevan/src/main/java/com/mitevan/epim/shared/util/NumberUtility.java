package com.mitevan.epim.shared.util;

/**
 * Number helpers.
 */
public class NumberUtility {

	/**
	 * Compares two Longs, a null sorting before any value and two nulls being equal.
	 */
	public static int compareLong(Long a, Long b) {
		if (a == null) {
			return (b == null) ? 0 : -1;
		}
		if (b == null) {
			return 1;
		}
		return a.compareTo(b);
	}
}
