/*
 * A mutable holder for one search condition. Each field starts as null or false and changes only
 * through its setter, so a field that was never set reads as null.
 */
package com.mitevan.epim.shared.validation;

/**
 * One search condition of ItemObject.getItemIdByCondition: the attribute is named by its
 * format attribute name, the value is compared as text with the given operator.
 */
public class ItemSearchCondition {
    private String attributeName = null;
    private String operator = null;
    private String value = null;
    /**
     * Stays false unless setCaseInsensitiveSearch(true) is called.
     */
    private boolean caseInsensitiveSearch = false;

    public String getAttributeName() {
        return attributeName;
    }

    public String getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public boolean getCaseInsensitiveSearch() {
        return caseInsensitiveSearch;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaseInsensitiveSearch(boolean caseInsensitiveSearch) {
        this.caseInsensitiveSearch = caseInsensitiveSearch;
    }
}
