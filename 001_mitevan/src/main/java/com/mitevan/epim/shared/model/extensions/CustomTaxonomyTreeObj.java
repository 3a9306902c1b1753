/*
 * Holds a taxonomy hierarchy depth together with either an in-memory tree, which maps strings to
 * lists of BcodeSetDetail, or the name of a table holding the tree. The constructor used decides
 * which of the two is set.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BcodeSetDetail;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomTaxonomyTreeObj {
	private int maxHierarchyLevels = 0;
	private HashMap<String, ArrayList<BcodeSetDetail>> itemTaxonomyTree = null;
	private String taxonomyTreeTableName = null;
	
	public CustomTaxonomyTreeObj(int maxLevels, HashMap<String, ArrayList<BcodeSetDetail>> map) throws Exception {
		maxHierarchyLevels = maxLevels;
		itemTaxonomyTree = map;
	}
	
	/**
	 * Leaves the in-memory tree null. The table name has no setter, so it is fixed here.
	 */
	public CustomTaxonomyTreeObj(int maxLevels, String tableName) throws Exception {
		maxHierarchyLevels = maxLevels;
		taxonomyTreeTableName = tableName;
	}
	
	public void setMaxHierarchyLevels(int value) {
		maxHierarchyLevels = value;
	}
	
	public int getMaxHierarchyLevels() {
		return maxHierarchyLevels;
	}
	
	public void setitemTaxonomyTree(HashMap<String, ArrayList<BcodeSetDetail>> value) {
		itemTaxonomyTree = value;
	}
	
	public HashMap<String, ArrayList<BcodeSetDetail>> getItemTaxonomyTree() {
		return itemTaxonomyTree;
	}
	
	public String getTaxonomyTreeTableName() {
		return taxonomyTreeTableName;
	}
}
