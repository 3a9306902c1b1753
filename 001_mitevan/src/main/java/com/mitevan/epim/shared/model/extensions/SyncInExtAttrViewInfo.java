/*
 * Bundles the column maps, SQL strings, format attributes and view that are handled together for
 * one view and its linked views, so they can be passed around as one object. Fields are filled
 * either by the sixteen-argument constructor or by initialize. initialize also sets the five
 * fields the constructor leaves null: newPriKeyNames, extAttrNameFA, extAttrValueFA,
 * newPriKeyValues and itemWhere. Getters return the stored maps and lists themselves, so a caller
 * that changes a returned map changes what every holder of this object sees.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.catalog.CatalogSyncInEngine;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncInExtAttrViewInfo {
    /**
     * Every field starts null and stays null until the full constructor, initialize or its setter
     * assigns it. Readers of a default-constructed instance must allow for null.
     */
    private HashMap<Long, ArrayList<BviewColumn>> linkedViewCols = null;
    private ArrayList<CatalogSyncInEngine.LinkViewObj> linkedViewObjList = null;
    private HashMap<String, BviewColumn> viewColMap = null;
    private ArrayList<String> viewColsUsed = null;
    private HashMap<String, String> existingColNamesMap = null;
    private String linkedDataSql = null;
    private HashMap<String, String> colHeadingMap = null;
    private HashMap<String, Long> colHeadingSeqMap = null;
    private String parentQuery = null;
    private HashMap<String, String> parentMetaDataMap = null;
    /**
     * The six BformatAttr fields are held by reference. The constructor sets four of them, while
     * extAttrNameFA and extAttrValueFA are set only by initialize.
     */
    private BformatAttr taxNodeFA = null;
    private BformatAttr linkToParentIdFA = null;
    private BformatAttr taxonomyNameFA = null;
    private BformatAttr seqFA = null;
    private BformatAttr extAttrNameFA = null;
    private BformatAttr extAttrValueFA = null;
    private HashMap<String, String> attrDefaultMap = null;
    private Bview thisView = null;
    /**
     * newPriKeyNames is keyed by Long and newPriKeyValues by String. Like itemWhere, both can be
     * given values only through initialize.
     */
    private HashMap<Long, String> newPriKeyNames = null;
    private HashMap<String, String> newPriKeyValues = null;
    private String itemWhere = null;


    /**
     * Leaves every field null. Follow it with initialize or the setters before any getter result
     * is used.
     */
    public SyncInExtAttrViewInfo() {
    }


    /**
     * Stores each argument by reference, without copying or checking, so later changes the caller
     * makes to these maps and lists show through the getters. This constructor covers sixteen of
     * the twenty-one fields; for example, getItemWhere on an object built here returns null.
     */
    public SyncInExtAttrViewInfo(HashMap<Long, ArrayList<BviewColumn>> lViewCols,
                                 ArrayList<CatalogSyncInEngine.LinkViewObj> lViewObjList, HashMap<String, BviewColumn> viewColMap,
                                 ArrayList<String> viewColsUsed, HashMap<String, String> existingColNamesMap, String linkedDataSql,
                                 HashMap<String, String> colHeadingMap, HashMap<String, Long> colHeadingSeqMap,
                                 HashMap<String, String> parentMetaDataMap, String parentQuery, BformatAttr taxNodeFA,
                                 BformatAttr linkToParentIdFA, BformatAttr taxonomyNameFA,
                                 BformatAttr seqFA, HashMap<String, String> attrDefaultMap,
                                 Bview thisView) {
        this.linkedViewCols = lViewCols;
        this.linkedViewObjList = lViewObjList;
        this.viewColMap = viewColMap;
        this.viewColsUsed = viewColsUsed;
        this.existingColNamesMap = existingColNamesMap;
        this.linkedDataSql = linkedDataSql;
        this.colHeadingMap = colHeadingMap;
        this.colHeadingSeqMap = colHeadingSeqMap;
        this.parentMetaDataMap = parentMetaDataMap;
        this.parentQuery = parentQuery;
        this.taxNodeFA = taxNodeFA;
        this.linkToParentIdFA = linkToParentIdFA;
        this.taxonomyNameFA = taxonomyNameFA;
        this.seqFA = seqFA;
        this.attrDefaultMap = attrDefaultMap;
        this.thisView = thisView;

    }


    /**
     * Writes all twenty-one fields into sieavi, not into the receiver, and returns that same
     * sieavi so the call can be chained. The object it is invoked on is unchanged unless it is
     * itself passed as sieavi. A null sieavi throws NullPointerException at the first assignment.
     * Argument order matters because several neighbouring parameters share a type. taxNodeFA,
     * linkToParentIdFA, taxonomyNameFA and seqFA are all BformatAttr, so swapping two of them
     * still compiles and silently stores them in the wrong fields.
     */
    public SyncInExtAttrViewInfo initialize(SyncInExtAttrViewInfo sieavi, HashMap<Long, ArrayList<BviewColumn>> lViewCols,
                                            ArrayList<CatalogSyncInEngine.LinkViewObj> lViewObjList, HashMap<String, BviewColumn> viewColMap,
                                            ArrayList<String> viewColsUsed, HashMap<String, String> existingColNamesMap, String linkedDataSql,
                                            HashMap<String, String> colHeadingMap, HashMap<String, Long> colHeadingSeqMap,
                                            HashMap<String, String> parentMetaDataMap, String parentQuery, BformatAttr taxNodeFA,
                                            BformatAttr linkToParentIdFA, BformatAttr taxonomyNameFA,
                                            BformatAttr seqFA, HashMap<String, String> attrDefaultMap,
                                            Bview thisView, HashMap<Long, String> newPriKeyNames,
                                            BformatAttr extAttrNameFA, BformatAttr extAttrValueFA,
                                            HashMap<String, String> newPriKeyValues, String itemWhere) {
        sieavi.linkedViewCols = lViewCols;
        sieavi.linkedViewObjList = lViewObjList;
        sieavi.viewColMap = viewColMap;
        sieavi.viewColsUsed = viewColsUsed;
        sieavi.existingColNamesMap = existingColNamesMap;
        sieavi.linkedDataSql = linkedDataSql;
        sieavi.colHeadingMap = colHeadingMap;
        sieavi.colHeadingSeqMap = colHeadingSeqMap;
        sieavi.parentMetaDataMap = parentMetaDataMap;
        sieavi.parentQuery = parentQuery;
        sieavi.taxNodeFA = taxNodeFA;
        sieavi.linkToParentIdFA = linkToParentIdFA;
        sieavi.taxonomyNameFA = taxonomyNameFA;
        sieavi.seqFA = seqFA;
        sieavi.attrDefaultMap = attrDefaultMap;
        sieavi.thisView = thisView;
        sieavi.newPriKeyNames = newPriKeyNames;
        sieavi.extAttrNameFA = extAttrNameFA;
        sieavi.extAttrValueFA = extAttrValueFA;
        sieavi.newPriKeyValues = newPriKeyValues;
        sieavi.itemWhere = itemWhere;
        return sieavi;
    }

    public HashMap<Long, ArrayList<BviewColumn>> getLinkedViewCols() {
        return this.linkedViewCols;
    }

    public void setLinkedViewCols(HashMap<Long, ArrayList<BviewColumn>> val) {
        this.linkedViewCols = val;
    }


    public ArrayList<CatalogSyncInEngine.LinkViewObj> getLinkedViewObjList() {
        return this.linkedViewObjList;
    }

    public void setLinkedViewObjList(ArrayList<CatalogSyncInEngine.LinkViewObj> val) {
        this.linkedViewObjList = val;
    }


    public HashMap<String, BviewColumn> getViewColMap() {
        return this.viewColMap;
    }

    public void setViewColMap(HashMap<String, BviewColumn> val) {
        this.viewColMap = val;
    }

    /**
     * These accessors are spelled with a lowercase v; they read and replace the same list the
     * constructor stores.
     */
    public ArrayList<String> getviewColsUsed() {
        return this.viewColsUsed;
    }

    public void setviewColsUsed(ArrayList<String> val) {
        this.viewColsUsed = val;
    }


    public HashMap<String, String> getExistingColNamesMap() {
        return this.existingColNamesMap;
    }

    public void setExistingColNamesMap(HashMap<String, String> val) {
        this.existingColNamesMap = val;
    }


    public void setLinkedDataSql(String val) {
        this.linkedDataSql = val;
    }

    public String getLinkedDataSql() {
        return this.linkedDataSql;
    }

    public HashMap<String, String> getColHeadingMap() {
        return this.colHeadingMap;
    }

    public void setColHeadingMap(HashMap<String, String> val) {
        this.colHeadingMap = val;
    }

    public HashMap<String, Long> getColHeadingSeqMap() {
        return this.colHeadingSeqMap;
    }

    public void setColHeadingSeqMap(HashMap<String, Long> val) {
        this.colHeadingSeqMap = val;
    }


    public void setParentQuery(String val) {
        this.parentQuery = val;
    }

    public String getParentQuery() {
        return this.parentQuery;
    }

    public HashMap<String, String> getParentMetaDataMap() {
        return this.parentMetaDataMap;
    }

    public void setParentMetaDataMap(HashMap<String, String> val) {
        this.parentMetaDataMap = val;
    }


    public BformatAttr getTaxNodeFA() {
        return this.taxNodeFA;
    }

    public void setTaxNodeFA(BformatAttr val) {
        this.taxNodeFA = val;
    }


    public BformatAttr getLinkToParentIdFA() {
        return this.linkToParentIdFA;
    }

    public void setLinkToParentIdFA(BformatAttr val) {
        this.linkToParentIdFA = val;
    }

    public BformatAttr getTaxonomyNameFA() {
        return this.taxonomyNameFA;
    }

    public void setTaxonomyNameFA(BformatAttr val) {
        this.taxonomyNameFA = val;
    }

    public BformatAttr getSeqFA() {
        return this.seqFA;
    }

    public void setSeqFA(BformatAttr val) {
        this.seqFA = val;
    }

    public HashMap<String, String> getAttrDefaultMap() {
        return this.attrDefaultMap;
    }

    public void setAttrDefaultMap(HashMap<String, String> val) {
        this.attrDefaultMap = val;
    }

    public Bview getThisView() {
        return this.thisView;
    }

    public void setThisView(Bview val) {
        this.thisView = val;
    }

    /**
     * These five getters return null on an object built by either constructor until initialize
     * fills the fields behind them.
     */
    public HashMap<Long, String> getNewPriKeyNames() {
        return newPriKeyNames;
    }

    public HashMap<String, String> getNewPriKeyValues() {
        return newPriKeyValues;
    }

    public BformatAttr getExtAttrNameFA() {
        return extAttrNameFA;
    }

    public BformatAttr getExtAttrValueFA() {
        return extAttrValueFA;
    }

    public String getItemWhere() {
        return itemWhere;
    }
}
