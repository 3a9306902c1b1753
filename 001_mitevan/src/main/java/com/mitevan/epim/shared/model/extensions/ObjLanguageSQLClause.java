/*
 * Pairs a list of ids with a list of SearchCriteria; both start null and are only read or replaced
 * whole through the accessors.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.da.SearchCriteria;

import java.util.ArrayList;

public class ObjLanguageSQLClause {
	private ArrayList<Long> idList=null;
	ArrayList<SearchCriteria> searchCriteria=null;
	
	public void setSearchCriteria (ArrayList<SearchCriteria> value){
		searchCriteria = value;
	}
	public ArrayList<SearchCriteria> getSearchCriteria (){
		return searchCriteria;
	}

	public void setIdList(ArrayList<Long> value){
		idList = value;
	}
	public ArrayList<Long> getIdList(){
		return idList;
	}

}
