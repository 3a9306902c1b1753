/*
 * Pairs an attribute group with its format attributes, kept in ascending sequence-number order.
 * The order is set when a list is passed in through the constructor or the setter, not when it is
 * read, so elements added later to the list returned by the getter stay where they are put.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BformatAttr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CustomAttrGroupObject {

    private BattrGroup attrGroup = null;
    private ArrayList<BformatAttr> sortedFmtAttrList = new ArrayList<BformatAttr>();

    private class FmtAttrSeqNumComparator implements Comparator<BformatAttr>{
        private boolean isSortOrderAscending = true;

        public FmtAttrSeqNumComparator(boolean isAscending){
            isSortOrderAscending = isAscending;
        }

        @Override
        public int compare(BformatAttr formatAttr1, BformatAttr formatAttr2)
        {
            int retValue = 0;
            // Any exception while reading or comparing the sequence numbers, such as one from a
            // null element, leaves retValue at 0, so that pair counts as equal and the sort does
            // not fail.
            try{
                // compare the attribute sequence numbers
                if(formatAttr1.getSequenceNum() > formatAttr2.getSequenceNum()){
                    retValue = 1;
                }else if(formatAttr1.getSequenceNum() < formatAttr2.getSequenceNum()){
                    retValue = -1;
                }
            }catch (Exception e){
                // do nothing, defaults to 0
            }

            // Descending order negates the result: sequence numbers 3 and 7 give -1 ascending and
            // 1 descending.
            if(!isSortOrderAscending){
                return -retValue;
            }
            return retValue;
        }
    }

    public CustomAttrGroupObject(){
    }

    public CustomAttrGroupObject(BattrGroup attrGroup, ArrayList<BformatAttr> fmtAttrList){
        this.attrGroup = attrGroup;
        setSortedFmtAttrList(fmtAttrList);
    }

    public BattrGroup getAttrGroup() {
        return attrGroup;
    }

    public void setAttrGroup(BattrGroup attrGroup) {
        this.attrGroup = attrGroup;
    }

    public ArrayList<BformatAttr> getSortedFmtAttrList() {
        return sortedFmtAttrList;
    }

    public void setSortedFmtAttrList(ArrayList<BformatAttr> fmtAttrList) {
        // Sorts the given list in place and keeps that same list, so the caller's list is
        // reordered and shared with this object. A null argument becomes a new empty list.
        this.sortedFmtAttrList = fmtAttrList;
        if(sortedFmtAttrList == null){
            sortedFmtAttrList = new ArrayList<BformatAttr>();
        }
        if(sortedFmtAttrList.size() > 0){
            Collections.sort(sortedFmtAttrList, new FmtAttrSeqNumComparator(true)); // sort ascending
        }
    }

}
