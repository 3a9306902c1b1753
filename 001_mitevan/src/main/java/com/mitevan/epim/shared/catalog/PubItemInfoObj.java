/*
 * Collects per-item data: a list of linked CustomRepositoryItem objects, image lists grouped by a
 * String key, items keyed by String, and sets of linked items keyed by Long. Every collection
 * starts empty, so a new instance can be filled without null checks.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class PubItemInfoObj {
    private List<CustomRepositoryItem> linkedItemList = new ArrayList<CustomRepositoryItem>();
    private HashMap<String, List<PubImageObj>> imageInfo = new HashMap<String, List<PubImageObj>>();
    private HashMap<String, CustomRepositoryItem> extItemHash = new HashMap<String, CustomRepositoryItem>();
    /**
     * Each LinkedHashSet drops an item equal to one already present and keeps the rest in the
     * order they were added.
     */
    private HashMap<Long, LinkedHashSet<CustomRepositoryItem>> linkedItemListHash = new HashMap<Long, LinkedHashSet<CustomRepositoryItem>>();
    
    /**
     * Sets the references to null rather than emptying the collections, so getters return null
     * afterwards until new collections are set. linkedItemListHash is nulled only when the flag is
     * true; with false it keeps its sets.
     */
    public void clearPubItemInfoObj(boolean clearLinkedItemListHash) {
        setLinkedItemList(null);
        setExtItemHash(null);
        setImageInfo(null);
        if(clearLinkedItemListHash)
            setLinkedItemListHash(null);
    }
    
    public HashMap<String, List<PubImageObj>> getImageInfo() {
        return imageInfo;
    }

    public void setImageInfo(HashMap<String, List<PubImageObj>> imageInfo) {
        this.imageInfo = imageInfo;
    }

    public List<CustomRepositoryItem> getLinkedItemList() {
        return linkedItemList;
    }

    public void setLinkedItemList(List<CustomRepositoryItem> linkedItemList) {
        this.linkedItemList = linkedItemList;
    }

    public HashMap<String, CustomRepositoryItem> getExtItemHash() {
        return extItemHash;
    }

    public void setExtItemHash(HashMap<String, CustomRepositoryItem> extItemHash) {
        this.extItemHash = extItemHash;
    }

    public HashMap<Long, LinkedHashSet<CustomRepositoryItem>> getLinkedItemListHash() {
        return linkedItemListHash;
    }

    public void setLinkedItemListHash(HashMap<Long, LinkedHashSet<CustomRepositoryItem>> linkedItemListHash) {
        this.linkedItemListHash = linkedItemListHash;
    }    
}
