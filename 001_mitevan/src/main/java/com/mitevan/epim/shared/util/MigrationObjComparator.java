package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BmigrationObj;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator that orders BmigrationObj instances by object name.
 * 
 * 
 */
public class MigrationObjComparator implements Comparator<BmigrationObj>, Serializable {

	/**
	 * Compares its two arguments by object name. Returns a negative integer, zero or a
	 * positive integer; equal names are reported as zero.
	 */
	@Override
	public int compare(BmigrationObj o1, BmigrationObj o2) {

		int returnVal = 1;
		// instanceof is false for null, so a null argument raises ClassCastException.
		if (!(o1 instanceof BmigrationObj)) {
			throw new ClassCastException();
		}

		if (!(o2 instanceof BmigrationObj)) {
			throw new ClassCastException();
		}

		// Both objects need non-null names, or compareTo throws NullPointerException.
		returnVal = o1.getObjectName().compareTo(o2.getObjectName());

		// Objects with equal names compare as zero, so a TreeSet or TreeMap using this comparator
		// treats them as the same key.
		return returnVal;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MigrationObjComparator)) {
			return false;
		}
		return true;
	}
}
