/*
 * Holds column and key metadata for a view: view columns keyed by String, primary key names keyed
 * by Long, a list of non-key names, two select strings, a string-to-string name map and an
 * alternate-key switch. Every collection and string starts null and is filled only through
 * setters, so callers must set whatever they later read. useAlternateKeys starts false. Setters
 * keep the given object by reference, so later changes by the caller show through the getters.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BviewColumn;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncInViewInfo {

    private HashMap<String, BviewColumn> viewColMap = null;
    private HashMap<Long, String> priKeyNames = null;
    private ArrayList<String> nonPriKeyList = null;
    private boolean useAlternateKeys = false;
    private String priKeyAttrsSelect = null;
    private String nonPriKeyAttrsSelect = null;
    private HashMap<String, String> fNameToPltColNameMap = null;

    public SyncInViewInfo() {

    }


    public HashMap<String, BviewColumn> getViewColMap() {
        return this.viewColMap;
    }

    public void setViewColMap(HashMap<String, BviewColumn> val) {
        this.viewColMap = val;
    }

    public HashMap<String, String> getFNameToPltColNameMap() {
        return this.fNameToPltColNameMap;
    }

    public void setFNameToPltColNameMap(HashMap<String, String> val) {
        this.fNameToPltColNameMap = val;
    }


    public ArrayList<String> getNonPriKeyList() {
        return this.nonPriKeyList;
    }

    public void setNonPriKeyList(ArrayList<String> val) {
        this.nonPriKeyList = val;
    }

    public String getNonPriKeyAttrsSelect() {
        return this.nonPriKeyAttrsSelect;
    }

    public void setNonPriKeyAttrsSelect(String val) {
        this.nonPriKeyAttrsSelect = val;
    }

    public String getPriKeyAttrsSelect() {
        return this.priKeyAttrsSelect;
    }

    public void setPriKeyAttrsSelect(String val) {
        this.priKeyAttrsSelect = val;
    }

    public HashMap<Long, String> getPriKeyNames() {
        return this.priKeyNames;
    }

    public void setPriKeyNames(HashMap<Long, String> val) {
        this.priKeyNames = val;
    }

    public void setUseAlternateKeys(boolean val) {
        this.useAlternateKeys = val;
    }

    /**
     * The getter uses the get prefix rather than is, so it must be called as getUseAlternateKeys.
     */
    public boolean getUseAlternateKeys() {
        return useAlternateKeys;
    }

}
