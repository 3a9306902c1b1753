/*
 * Orders BdaamSequence objects by ascending sequence number. A null object is treated the same as
 * a null sequence number, and both sort before any present number.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BdaamSequence;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator class so that we can sort Bdaam Sequence instances by sequence number.
 */
public class DaamSequenceComparator implements Comparator<BdaamSequence>, Serializable
{
    int compareType = 0;
    
    public DaamSequenceComparator() {
        this.compareType = 0;
    }
    
    public DaamSequenceComparator(int _compareType) {
        this.compareType = _compareType;
    }
    
    /**
     * For example, sequence numbers 2, null and 1 sort as null, 1, 2. Two nulls compare equal (0).
     */
    public int compare(BdaamSequence o1, BdaamSequence o2) {
        Long id1 = null;
        if (o1 != null) {
            id1 = o1.getSeqNum();
        } 

        Long id2 = null;
        if (o2 != null) {
            id2 = o2.getSeqNum();
        }
        
        // missing sequence numbers sort first
        if (id1 == null) {
            if (id2 == null) {
                return 0;
            } else {
                return -1;
            }
        } else if (id2 == null) {
            return 1;
        } else {
            return id1.compareTo(id2);
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof DaamSequenceComparator)) {
            return false;
        }
        return true;
    }

}
