package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BfileLayoutMapping;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sort fileLayoutMapping items by their column position
 */
public class FileLayoutMappingComparator implements Comparator<BfileLayoutMapping>, Serializable {

	/**
	 * Lower column positions sort first, equal positions by mapping id. A null argument fails the
	 * instanceof test and throws ClassCastException.
	 */
	@Override
	public int compare(BfileLayoutMapping o1, BfileLayoutMapping o2) {
		if (o1 instanceof BfileLayoutMapping == false) {
			throw new ClassCastException();
		}
		if (o2 instanceof BfileLayoutMapping == false) {
			throw new ClassCastException();
		}

		if (o1.getColumnPosition() < o2.getColumnPosition()) {
			return -1;
		} else if (o1.getColumnPosition() <= o2.getColumnPosition()) {
			return o1.getFileLayoutMappingId().compareTo(o2.getFileLayoutMappingId());
		} else {
			return 1;
		}

	}

	/**
	 * The comparator holds no state, so any two instances count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FileLayoutMappingComparator == false) {
			return false;
		} else {
			return true;
		}
	}

}
