/*
 * Groups two CustomRepositoryItem references with a list of AuditObject entries. It is a plain
 * holder and neither compares the items nor builds the list itself.
 */
package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;

public class CustomAuditObject {
	private CustomRepositoryItem firstItem = null;
	private CustomRepositoryItem secondItem = null;
	/**
	 * Starts as an empty list, but the full constructor and the setter store whatever list they
	 * are given, including null.
	 */
	private ArrayList<AuditObject> auditObjectList = new ArrayList<AuditObject>();
	
	public CustomAuditObject(){}
	
	public CustomAuditObject(CustomRepositoryItem aFirstItem, CustomRepositoryItem aSecondItem, ArrayList<AuditObject> anAuditObjectList){
		firstItem = aFirstItem;
		secondItem = aSecondItem;
		auditObjectList = anAuditObjectList;
	}
	
	public void setAuditObjectList(ArrayList<AuditObject> anAuditObjectList){
		auditObjectList = anAuditObjectList;
	}
		
	public ArrayList<AuditObject> getAuditObjectList(){
		return auditObjectList;
	}
	
	public void setFirstItem(CustomRepositoryItem aFirstItem){
		firstItem = aFirstItem;
	}
	
	public CustomRepositoryItem getFirstItem(){
		return firstItem;
	}
	
	public CustomRepositoryItem getSecondItem(){
		return secondItem;
	}
	
	public void setSecondItem(CustomRepositoryItem aSecondItem){
		secondItem = aSecondItem;
	}
}
