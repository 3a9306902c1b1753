package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BsummaryAttr;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for Summary group attribute list.
 */

final class BsummaryAttrComparator implements Comparator<BsummaryAttr>, Serializable {

    /**
     * The serial version UID of this class.
     */
    private static final long serialVersionUID = 6959659923905263674L;

    //-- Method Section ----------------------------------------------------------------

    /**
     * Compares two BsummaryAttr objects, returning a negative integer, zero, or a positive
     * integer as the first argument is less than, equal to, or greater than the second.
     * 
     * @param o1 The first BsummaryAttr.
     * @param o2 The second BsummaryAttr object.
     * @return An int indicating an ordinal relationship between the two BsummaryAttr
     */
    @Override
    public int compare(BsummaryAttr o1, BsummaryAttr o2) {

        // Check for obvious cases.

        if (o1 == null && o2 == null) {
            // Null arguments sort before any non-null one.
            return 0;
        }
        else if (o2 == null) {
            return 1;
        }
        else if (o1 == null) {
            return -1;
        }

        // Ascending by sequence number, so 2 sorts before 10. Equal numbers return 0 and count as
        // ties.
        Long val1 = ( o1.getSeqNum() );
        Long val2 = ( o2.getSeqNum() );
        return val1.compareTo(val2);
    }

    /**
     * Tests this BsummaryAttrComparator object and the specified object for equality.
     * <p>
     * Since BsummaryAttrComparator objects have no fields, it is assumed two
     * BsummaryAttrComparator objects are always equal.
     */
    @Override
    public boolean equals(Object o) {

        // There are no fields, so any two instances of this comparator are equal.
        if (!( o instanceof BsummaryAttrComparator )) {
            return false;
        }

        return true;
    }
}
