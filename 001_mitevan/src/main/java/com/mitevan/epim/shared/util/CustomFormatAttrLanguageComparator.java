package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This is a comparator to compare a pair of CustomFormatAttrLanguage objects.
 */
public class CustomFormatAttrLanguageComparator implements Comparator<CustomFormatAttrLanguage>, Serializable 
{
     /**
      * Only the direction is kept.
      */
     private boolean isAsc = true;

    /** CONSTRUCTOR */
    public CustomFormatAttrLanguageComparator ()
    {
    }
    
    /** CONSTRUCTOR */
    public CustomFormatAttrLanguageComparator (String column, boolean isAscFlag)
    {
        // The column argument is not used. Ordering is always by group sequence, then attribute
        // sequence.
        this.isAsc = isAscFlag;
    }

    public int compare (CustomFormatAttrLanguage o1, CustomFormatAttrLanguage o2)
    {
        int ret = 1;
        
        if (!(o1 instanceof CustomFormatAttrLanguage))
            throw new ClassCastException();

        if (!(o2 instanceof CustomFormatAttrLanguage))
            throw new ClassCastException();
        
        ret = compareByDefaultSequence(o1, o2);
            
        // Descending order negates the result. Ties stay 0 in either direction.
        if (isAsc) return ret;
        else return -ret;
       
    }

    /**
    * 
    * Compares two CustomFormatAttrLanguage objects by 2 things:  SEQUENCE_NUM of the AttrGroup, and
    * SEQUENCE_NUM of the Attr
    */
    private static int compareByDefaultSequence (CustomFormatAttrLanguage obj1, CustomFormatAttrLanguage obj2)
    {
    	BformatAttr o1 = obj1.getFormatAttr();
    	BformatAttr o2 = obj2.getFormatAttr();    	
    	
        // If either side lacks a group or a group sequence, groups are ignored for both sides.
        if ((o1.getBattrGroup () == null || o1.getBattrGroup ().getSequenceNum () == null) ||
            (o2.getBattrGroup () == null || o2.getBattrGroup ().getSequenceNum () == null))
        {
            // missing group information... just compare by attr sequenceNum
           return compareWithinGroup(o1, o2);
        }
        else
        {
            // if the group sequences match then compare within the group
            if (o1.getBattrGroup ().getSequenceNum ().intValue () < o2.getBattrGroup ().getSequenceNum ().intValue ())
            {
                return -1;
            }
            else if (o1.getBattrGroup ().getSequenceNum ().intValue () > o2.getBattrGroup ().getSequenceNum ().intValue ())
            {
                return 1;
            }
            else if (o1.getBattrGroup ().getSequenceNum ().intValue () == o2.getBattrGroup ().getSequenceNum ().intValue ())
            {
                return compareWithinGroup(o1, o2);
            }
            else
            {
                return 1;
            }
        }
    }
    
   
    /**
     * 
     * Compare within a group by Attr sequence num
     * 
     */
    private static int compareWithinGroup (BformatAttr o1, BformatAttr o2)
    {
    	// A null sequence sorts after any non-null sequence. Two nulls or equal sequences give 0.
    	if ((o1.getSequenceNum () == null) ||
    			(o2.getSequenceNum () == null))
    	{
    		return (o1.getSequenceNum () == null) ? ((o2.getSequenceNum () == null) ? 0 : 1) : -1;
    	}
    	else
    	{
    		if (o1.getSequenceNum ().intValue () < o2.getSequenceNum ().intValue ())
    		{
    			return -1;
    		}
    		else if (o1.getSequenceNum ().intValue () > o2.getSequenceNum ().intValue ())
    		{
    			return 1;
    		}
    		else
    		{
            // equal sequences
    			return 0;
    		}
        }
    }
        
    
    /**
     * Equal to any FormatAttrComparator
     */
    public boolean equals (Object obj)
    {
        if (!(obj instanceof FormatAttrComparator))
            return false;

        return true;
    }
}
