/*
 * Pairs a saved repository item with a list of attribute differences. The default constructor
 * leaves the item null and starts an empty list. The other constructor and the setters store the
 * references they are given, and the getters return those same references.
 */
package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;

public class CustomEventHistoryObject {
    private CustomRepositoryItem savedItem = null;
    private ArrayList<RepositoryItemDiff> attrDiffList = new ArrayList<RepositoryItemDiff>();
    public CustomEventHistoryObject() {
    }

    public CustomEventHistoryObject(CustomRepositoryItem aSavedItem, ArrayList<RepositoryItemDiff> anAttrDiffList) {
        this.savedItem = aSavedItem;
        this.attrDiffList = anAttrDiffList;
    }

    public void setAttrDiffList(ArrayList<RepositoryItemDiff> anAttrDiffList) {
        this.attrDiffList = anAttrDiffList;
    }

    public ArrayList<RepositoryItemDiff> getAttrDiffList() {
        return attrDiffList;
    }

    public void setSavedItem(CustomRepositoryItem aSavedItem) {
        this.savedItem = aSavedItem;
    }

    public CustomRepositoryItem getSavedItem() {
        return savedItem;
    }
}
