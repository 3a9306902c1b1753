/*
 * Carries the result of an audit history query for one attribute: the history items, the attribute
 * name, and two maps keyed by Long, one to a string value and one to an ordered map of strings. A
 * new instance made with no arguments starts with empty, non-null collections, an empty name and a
 * total of 0.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BrepositoryItemHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/*
 * CustomAuditHistoryList.java
 * 
 * This class represents the custom audit history class, this is a data
 * container used to return the audit history for a selected attribute query
 *
 */
public class CustomAuditHistoryList {

    /**
     * totalRows is kept apart from items.size(). Neither constructor sets it, so it stays 0 until
     * setTotalRows is called.
     */
    private Long totalRows = new Long(0);
    private ArrayList<BrepositoryItemHistory> items = new ArrayList<BrepositoryItemHistory>();
    private String attributeName = "";

    private HashMap<Long, String> attributeValues = new HashMap<Long, String>();
    /**
     * The inner LinkedHashMap keeps its entries in insertion order, unlike the outer HashMaps.
     */
    private HashMap<Long, LinkedHashMap<String, String>> priKeyValues = new HashMap<Long, LinkedHashMap<String, String>>();

    public CustomAuditHistoryList() {}

    public CustomAuditHistoryList(ArrayList<BrepositoryItemHistory> inItems, String inAttributeName, HashMap<Long, String> inAttributeValues, HashMap<Long, LinkedHashMap<String, String>> inPriKeyValues) {
        // Stores the arguments directly, so null arguments replace the empty defaults, and later
        // changes to the caller's collections show up here.
        items = inItems;
        attributeName = inAttributeName;
        attributeValues = inAttributeValues;
        priKeyValues = inPriKeyValues;
    }

    public void setTotalRows(Long num) {
        totalRows = num;
    }

    public Long getTotalRows() {
        return totalRows;
    }

    public void setItems(ArrayList<BrepositoryItemHistory> inItems) {
        items = inItems;
    }

    public ArrayList<BrepositoryItemHistory> getItems() {
        return items;
    }

    public void setAttributeName(String value) {
        attributeName = value;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeValues(HashMap<Long, String> value) {
        attributeValues = value;
    }

    public HashMap<Long, String> getAttributeValues() {
        return attributeValues;
    }

    public void setPriKeyValues(HashMap<Long, LinkedHashMap<String, String>> value) {
        priKeyValues = value;
    }

    public HashMap<Long, LinkedHashMap<String, String>> getPriKeyValues() {
        return priKeyValues;
    }

}
