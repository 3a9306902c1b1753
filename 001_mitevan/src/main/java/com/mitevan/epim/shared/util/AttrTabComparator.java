/*
 * Orders attribute tabs by sequence number (the default, used for any type other than 1) or by
 * name (type 1), treating a pair as equal whenever either compared value is null.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BattrTab;

import java.io.Serializable;
import java.util.Comparator;

public class AttrTabComparator implements Comparator<BattrTab>, Serializable {

	int compareType  = 0;//0 seq, 1, name
	public AttrTabComparator() {
		this.compareType = 0;
	}
	
	public AttrTabComparator(int type) {
		this.compareType = type;
	}
	
	public int compare(BattrTab o1, BattrTab o2) {
		if (this.compareType == 1) {
			return this.compareByName(o1, o2);
		}
		return this.compareBySequence(o1, o2);
	}
	
	public int compareByName(BattrTab o1, BattrTab o2) {
		// instanceof is false for null, so a null argument raises ClassCastException here rather
		// than NullPointerException.
		if (!(o1 instanceof BattrTab)) {
			throw new ClassCastException();
		}
		if (!(o2 instanceof BattrTab)) {
			throw new ClassCastException();
		}
		
		if (o1.getName() == null) {
			return 0;
		}
		if (o2.getName() == null) {
			return 0;
		}
		
		return o1.getName().compareTo(o2.getName());
		
		
	}
	
	public int compareBySequence(BattrTab o1, BattrTab o2) {
		if (o1.getSequenceNum() == null) {
			return 0;
		}
		if (o2.getSequenceNum() == null) {
			return 0;
		}
		if (o1.getSequenceNum() < o2.getSequenceNum()) {
			return -1;
		} else if (o1.getSequenceNum() > o2.getSequenceNum()) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * compareType is ignored, so any two instances compare equal even when one sorts by name and
	 * the other by sequence.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof AttrTabComparator)) {
			return false;
		}
		
		
		return true;
	}
}
