/*
 * Orders attribute groups in one of four modes chosen at construction: group sequence (code 0, the
 * default), name (1), tab name then group sequence (2), or tab sequence then group sequence (3).
 * Whenever a field a comparison needs is null in either group, the pair counts as equal, so groups
 * with null fields are placed neither first nor last.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BattrGroup;

import java.io.Serializable;
import java.util.Comparator;

public class AttrGroupComparator implements Comparator<BattrGroup>, Serializable {

	int compareType  = 0;//0 seq, 1, name, 2, tab name and seq, 3: tab seq and group seq
	
	public AttrGroupComparator() {
		this.compareType = 0;
	}
	
	public AttrGroupComparator(int type) {
		this.compareType = type;
	}
	
	/**
	 * Any compareType other than 1, 2 or 3 falls through to sequence order.
	 */
	public int compare(BattrGroup o1, BattrGroup o2) {
		if (this.compareType == 1) {
			return this.compareByName(o1, o2);
		} else if (this.compareType == 2) {
			return this.compareByTab(o1, o2);
		} else if (this.compareType == 3) {
			return this.compareByTabSeq(o1, o2);
		}
		return this.compareBySequence(o1, o2);
	}
	
	public int compareByName(BattrGroup o1, BattrGroup o2) {
		if (o1.getName() == null) {
			return 0;
		}
		if (o2.getName() == null) {
			return 0;
		}
		
		return o1.getName().compareTo(o2.getName());
		
		
	}
	
	/**
	 * Sequence numbers are unboxed for < and >; for example 3 against 7 gives -1, and 7 against 7
	 * gives 0.
	 */
	public int compareBySequence(BattrGroup o1, BattrGroup o2) {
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
	
	public int compareByTab(BattrGroup o1, BattrGroup o2) {
		if (o1.getBattrTab() == null) {
			return 0;
		}
		if (o2.getBattrTab() == null) {
			return 0;
		}
		
		if (o1.getBattrTab().getName() == null) {
			return 0;
		}
		if (o2.getBattrTab().getName() == null) {
			return 0;
		}
		
		// Tab names use String.compareTo, which is case-sensitive by char value, so "B" sorts
		// before "a"; only equal tab names reach the group-sequence comparison below.
		int i = o1.getBattrTab().getName().compareTo(o2.getBattrTab().getName());
		if (i != 0) {
			return i;
		}
		i = o2.getBattrTab().getName().compareTo(o1.getBattrTab().getName());
		if (i != 0) {
			return i;
		}
		
		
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
	
	public int compareByTabSeq(BattrGroup o1, BattrGroup o2) {
		if (o1.getBattrTab() == null) {
			return 0;
		}
		if (o2.getBattrTab() == null) {
			return 0;
		}
		
		if (o1.getBattrTab().getSequenceNum() == null) {
			return 0;
		}
		if (o2.getBattrTab().getSequenceNum() == null) {
			return 0;
		}
		
		// Groups on a tab with sequence 1 sort before groups on a tab with sequence 2 whatever
		// their own sequence; group sequence decides only within equal tab sequences.
		int i = o1.getBattrTab().getSequenceNum().compareTo(o2.getBattrTab().getSequenceNum());
		if (i != 0) {
			return i;
		}
		
		
		i = o2.getBattrTab().getSequenceNum().compareTo(o1.getBattrTab().getSequenceNum());
		if (i != 0) {
			return i;
		}
		
		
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
	 * compareType is not consulted: any two AttrGroupComparator instances are equal, even if they
	 * sort differently.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof AttrGroupComparator)) {
			return false;
		}
		
		
		return true;
	}
}
