/*
 * Orders BpltRmtTableColumn objects by ascending sequence number, and is Serializable.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BpltRmtTableColumn;

import java.io.Serializable;
import java.util.Comparator;

public class PltRmtTableColumnComparator implements Comparator<BpltRmtTableColumn>, Serializable{
    @Override
    public int compare(BpltRmtTableColumn o1, BpltRmtTableColumn o2) {
	    if ( !( o1 instanceof BpltRmtTableColumn ) ) {
	      throw new ClassCastException();
	    }
	    
	    if ( !( o2 instanceof BpltRmtTableColumn ) ) {
	      throw new ClassCastException();
	    }
	    
	    // The comparison uses the int values of the sequence numbers. A null argument fails the
	    // instanceof check above and throws ClassCastException.
	    if(o1.getSequenceNum().intValue() < o2.getSequenceNum().intValue()){
	    	return -1;
	    }else if(o1.getSequenceNum().intValue() > o2.getSequenceNum().intValue()){
	    	return 1;
	    }else{
	    	return 0;
	    }
    }
    
    /**
     * Any two instances of this comparator count as equal, since it holds no state.
     */
    @Override
    public boolean equals(Object o) {
    	if ( !( o instanceof PltRmtTableColumnComparator) ) {
    		return false;
    	}else{
    		return true;
    	}
    }
}
