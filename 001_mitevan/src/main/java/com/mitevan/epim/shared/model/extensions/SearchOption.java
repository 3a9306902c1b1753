/*
 * Carries four independent boolean switches for a search. A new instance has every switch off, and
 * each one changes only through its own setter.
 */
package com.mitevan.epim.shared.model.extensions;

public class SearchOption {

    private boolean includeLangAttr;
    private boolean itemIdOnly;
    private boolean getFromItemTable;
    private boolean returnQueryStringOnly;


    /**
     * All four flags are set to false explicitly, which matches Java's default, so a caller that
     * sets nothing gets a search with every option disabled.
     */
    public SearchOption() {
        this.includeLangAttr = false;
        this.itemIdOnly = false;
        this.getFromItemTable = false;
        this.returnQueryStringOnly = false;
    }

    public boolean isReturnQueryStringOnly() {
        return returnQueryStringOnly;
    }

    public void setReturnQueryStringOnly(boolean returnQueryStringOnly) {
        this.returnQueryStringOnly = returnQueryStringOnly;
    }

    public boolean isIncludeLangAttr() {
        return includeLangAttr;
    }

    public void setIncludeLangAttr(boolean includeLangAttr) {
        this.includeLangAttr = includeLangAttr;
    }

    public boolean isItemIdOnly() {
        return itemIdOnly;
    }

    public void setItemIdOnly(boolean itemIdOnly) {
        this.itemIdOnly = itemIdOnly;
    }

    public boolean isGetFromItemTable() {
        return getFromItemTable;
    }

    public void setGetFromItemTable(boolean getFromItemTable) {
        this.getFromItemTable = getFromItemTable;
    }

}
