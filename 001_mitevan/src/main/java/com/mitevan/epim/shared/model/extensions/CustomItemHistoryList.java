/*
 * Bundles item history records with a list of Long attribute keys and a two-level map from Long to
 * Long to String values. The three collections are stored as given, with no check that their keys
 * or sizes agree. The default constructor starts all three empty.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BrepositoryItemHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomItemHistoryList 
{
    private ArrayList<BrepositoryItemHistory> items = new ArrayList<BrepositoryItemHistory>();
    private List<Long> attributeName = new ArrayList<Long>();
    private HashMap<Long,HashMap<Long,String>> attributeValues = new HashMap<Long,HashMap<Long,String>>();

    public CustomItemHistoryList()
    {}

    public CustomItemHistoryList( ArrayList<BrepositoryItemHistory> inItems, ArrayList<Long> inAttributeName, HashMap<Long,HashMap<Long,String>> inAttributeValues )
    {
        items = inItems;	attributeName = inAttributeName;	attributeValues = inAttributeValues;
    }

    public void setItems( ArrayList<BrepositoryItemHistory> inItems )
    {
        items = inItems;
    }

    public ArrayList<BrepositoryItemHistory> getItems()
    {
        return items;
    }

	/**
	 * Accepts any List, while the three-argument constructor requires an ArrayList.
	 */
	public void setAttributeName(List<Long> value) {
		attributeName = value;
	}

	public List<Long> getAttributeName() {
		return attributeName;
	}

	/**
	 * The map is stored by reference, so later changes by the caller show through
	 * getAttributeValues.
	 */
	public void setAttributeValues(HashMap<Long, HashMap<Long,String>> value) {
		attributeValues = value;
	}

	public HashMap<Long, HashMap<Long,String>> getAttributeValues() {
		return attributeValues;
	}
}
