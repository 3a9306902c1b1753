/*
 * Describes one filter condition for a data-access search: a key, an operator taken from the
 * string constants below, and a value, plus an encoding name and flags for grouping same keys and
 * ignoring case. The two-argument constructor infers the operator from whether the value is null.
 * The three-argument one drops the value for the null-test operators. The setters change fields
 * with none of that adjustment, so the operator and value can end up inconsistent after
 * construction.
 */
package com.mitevan.epim.shared.da;

import java.io.Serializable;

public class SearchCriteria implements Serializable {
    private String  key = null;
    private String compareOperator;
    private Object value;
    private String encodingName;
    /**
     * Defaults used unless changed: keys are not grouped and comparisons ignore case.
     */
    private boolean groupSameKeys = false;
    private boolean ignoreCase = true;
    /** The "=" operator */
    public static final String OPERATOR_EQUAL = "=";
    /** The "<>" operator */
    public static final String OPERATOR_NOT_EQUAL = "<>";
    /** The "<" operator */
    public static final String OPERATOR_LESS = "<";
    /** The "<=" operator */
    public static final String OPERATOR_LESS_OR_EQUAL = "<=";
    /** The ">" operator */
    public static final String OPERATOR_GREATER = ">";
    /** The ">=" operator */
    public static final String OPERATOR_GREATER_OR_EQUAL = ">=";
    /** The " IS NULL" operator */
    public static final String OPERATOR_NULL = " IS NULL";
    /** The " IS NULL OR EMPTY" operator */
    public static final String OPERATOR_NULL_OR_EMPTY = " IS NULL OR EMPTY";
    /** The " IS NOT NULL" operator */
    public static final String OPERATOR_NOT_NULL = " IS NOT NULL";
    /** The " LIKE " operator */
    public static final String OPERATOR_LIKE = " LIKE ";
    /** The " NOT LIKE " operator */
    public static final String OPERATOR_NOT_LIKE = " NOT LIKE ";
    /** The " IN " operator */
    public static final String OPERATOR_IN = " IN ";
    /** The " NOT IN " operator */
    public static final String OPERATOR_NOT_IN = " NOT IN ";
    /** The "CONTAINS" operator */
    public static final String OPERATOR_CONTAINS = "CONTAINS";
    public static final String OPERATOR_EXACT_MATCH = "EXACT MATCH";
    public static final String OPERATOR_EXCLUDE_CHILDREN = "EXCLUDE CHILDREN";
    public static final String OPERATOR_INCLUDE_CHILDREN = "INCLUDE CHILDREN";
    public static final String OPERATOR_NOT_MATCH = "NOT MATCH";
    public static final String OPERATOR_SYNONYM = "SYNONYM";

    /**
     * Default constructor for the SearchCriteria class
     */
    public SearchCriteria()
        {
        }

    /**
     * A null value becomes an IS NULL test and any other value an equality test, e.g. ("name",
     * null) gives operator " IS NULL".
     */
    public SearchCriteria(String keyIn, Object valueIn) {
        key = keyIn;
        value = valueIn;
               if(value == null)             
              {
          	    compareOperator = OPERATOR_NULL;
              }  
               else
               {
            	   compareOperator = OPERATOR_EQUAL;
               }
    }

    /**
     * compareOperatorIn must not be null, since equals is called on it. For " IS NULL" and " IS
     * NOT NULL" the passed value is discarded and stored as null.
     */
    public SearchCriteria(String keyIn, String compareOperatorIn, Object valueIn) {
        key = keyIn;
        compareOperator = compareOperatorIn;

        if( compareOperator.equals(OPERATOR_NULL) )
        {
            value = null;
        }
        else if(compareOperator.equals(OPERATOR_NOT_NULL) )
        {
            value = null;
        }
        else
        {
            value = valueIn;
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String keyIn) {
        key = keyIn;
    }

    public String getOperator() {
        return compareOperator;
    }

    /**
     * Unlike the constructors, this does not clear or check the value for null-test operators.
     */
    public void setOperator(String compareOperatorIn) {
        compareOperator = compareOperatorIn;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object valueIn) {
        value = valueIn;
    }

    public String getEncodingName() {
        return encodingName;
    }
    public void setEncodingName(String encodingNameIn) {
        encodingName = encodingNameIn;
    }
    public boolean getGroupSameKeys() {
            return groupSameKeys;
        }
    public boolean getIgnoreCase()
            {
                    return ignoreCase;
            }
    public void setIgnoreCase(boolean ignoreCase)
            {
                    this.ignoreCase = ignoreCase;
            }
    public void setGroupSameKeys(boolean groupSame) {
        groupSameKeys = groupSame;
    }            
            /**
     * Returns a String representation
     */
    @Override
    public String toString() {
        // The operator follows the key with its leading and trailing spaces kept, e.g. "key=a,  IS
        // NULL ,value=null,...".
        return "key=" + key + ", " +
               compareOperator + " " +
               ",value=" + value + ",groupSame=" + groupSameKeys + ",encoding=" + encodingName;
    }
}
