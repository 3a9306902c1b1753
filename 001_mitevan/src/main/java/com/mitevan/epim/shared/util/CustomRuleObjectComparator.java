package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.extensions.CustomRuleObject;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator class so that we can sort CustomRuleObject instances.
 */
public class CustomRuleObjectComparator implements Comparator<CustomRuleObject>, Serializable {

    /**
     * Only "name" gives a real ordering. For any other column, compare returns 0 for every pair.
     */
    private String sortColumn = "name";
   
    // ascending sort
    private boolean isAsc = true;
    
  /**
   * constructor.  Will default to sort by name in ascending order
  */  
    public CustomRuleObjectComparator() {
    	//default
        this.sortColumn = "name";
       
    }
    
    /**
   * constructor.  Will default to sort in ascending order
   * @param sort column     
  */
    public CustomRuleObjectComparator(String sort) {
        this.sortColumn = sort;
    }
    
    /**
     * constructor
     * @param sort column
     * @param asc ascending if true
     */
    public CustomRuleObjectComparator(String sort,boolean asc) {
        this.sortColumn = sort;
        this.isAsc = asc;
    }
    
    /**
     * Compares by the configured sort column
     * @param o1
     * @param o2
     * @return
     */
    public int compare(CustomRuleObject o1,CustomRuleObject o2) {
    	// instanceof is also false for null, so a null argument raises ClassCastException rather
    	// than NullPointerException.
    	if (!(o1 instanceof CustomRuleObject)) {
	    	throw new ClassCastException();
	    }   
	    if (!(o2 instanceof CustomRuleObject)
	    ) {
	    	throw new ClassCastException();
	    }
	    
	    //user can choose name
	    if (this.sortColumn.equals("name")) {
            int ret = CustomRuleObjectComparator.compareByName(o1,o2);
            if (this.isAsc) {
                return ret;
            } else {
                // Negating the result reverses the order when isAsc is false.
                return -ret;
            }
           
        } 
            
	    return 0;
	    
	    
    }

    /**
     * Every instance of this class counts as equal, whatever its column or direction.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof CustomRuleObjectComparator)) {
	    	return false;
	    }
	    return true;
    }
    
/**
 * Case-insensitive comparison of the rule names
 * @param o1
 * @param o2
 * @return
 */
    private static int compareByName(CustomRuleObject o1,CustomRuleObject o2) {
        // getBrule() must not be null. A missing name sorts after a present one; two missing names
        // compare as 0.
        if (o1.getBrule().getName() == null || o2.getBrule().getName() == null) { 
            return (o1.getBrule().getName() == null ? 1 : 0) - (o2.getBrule().getName() == null ? 1 : 0);
        } else {
            // Names are lowercased, so "Rule" and "rule" compare as 0.
            String s1 = o1.getBrule().getName().toLowerCase();
            String s2 = o2.getBrule().getName().toLowerCase();
            return s1.compareTo(s2);
        }
    }
    
        
   
}
