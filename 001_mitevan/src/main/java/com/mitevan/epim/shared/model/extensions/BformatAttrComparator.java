/*
 * Orders BformatAttr objects by their format attribute id, with null objects placed before
 * non-null ones.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttr;

import java.io.Serializable;
import java.util.Comparator;

final class BformatAttrComparator implements Comparator<BformatAttr>, Serializable
{
    private static final long serialVersionUID = 2247890814595709025L;
	public int compare(BformatAttr o1, BformatAttr o2) {
		Long val1 = null;
		Long val2 = null;
//		 o1&o2 both null
		if (o1 == null && o2 == null) {
			return 0;
		}
//		 o2 null and o1 not null
		else if (o2 == null) {
			// A null object sorts before any non-null one: compare(x, null) is 1, compare(null, x)
			// is -1, and two nulls give 0.
			return 1;
		}
//		 o1 null and o2 not null
		else if (o1 == null) {
			return -1;
		}
		val1  = o1.getFormatAttrId();
		val2  = o2.getFormatAttrId();
		// The ids are compared with Long.compareTo, so both objects must carry a non-null id.
		return val1.compareTo(val2);
	}
	/**
	 * The comparator holds no state, so any two instances of it are equal.
	 */
	public boolean equals(Object o){
		if (!(o instanceof BformatAttrComparator)) {
			return false;
		}
		return true;
	}
}
