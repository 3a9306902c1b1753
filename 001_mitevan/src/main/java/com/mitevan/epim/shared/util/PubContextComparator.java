/*
 * Orders BpubContext objects by a column chosen with a sortBy key, matched without regard to case,
 * in ascending or descending order. Text columns are compared with String.compareTo after nulls
 * are replaced by an empty string. Id and date columns put nulls first when ascending and last
 * when descending. The created-by and last-update-by columns compare login names looked up in the
 * user map when one is given, and the raw ids otherwise. A null or unrecognised sortBy falls back
 * to ordering by name.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.Buser;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class PubContextComparator implements Comparator<BpubContext>, Serializable{
	
	/**
	 * When sortBy is null, the comparator sorts by name.
	 */
	String sortBy = null;
	boolean asc = true;
	/**
	 * Keys are user ids as strings, matched against getCreatedBy().toString() and
	 * getLastUpdateBy().toString(). The no-argument constructor leaves this map null, so the user
	 * columns then compare raw ids.
	 */
	HashMap<String, Buser> userIdToUserObjMap = null;
	public PubContextComparator(){
		this.sortBy = null;
		this.asc = true;
	}
	public PubContextComparator( String sortBy, final boolean asc, HashMap<String, Buser> userIdToUserObjMap ){
		this.sortBy = sortBy;
		this.asc = asc;
		this.userIdToUserObjMap = userIdToUserObjMap; 
	}
	
    @Override
    public int compare(BpubContext o1, BpubContext o2) {

	    
	    // "Name" and "rownum" both sort by name.
	    if ( sortBy == null || sortBy.equalsIgnoreCase("Name") || sortBy.equalsIgnoreCase("rownum")) {
	    	
	    	String s1 = "";
	    	String s2 = "";
	    	if (o1.getName() != null) s1 = o1.getName();
	    	if (o2.getName() != null) s2 = o2.getName();
	    	
	    	if(asc){
	    		return s1.compareTo(s2);
	    	}else{
	    		return s2.compareTo(s1);
	    	}
	    
	    }else if (sortBy.equalsIgnoreCase("RootRepo") ) {
	    	
	    	String s1 = "";
	    	String s2 = "";
	    	String repositoryName = "";
	    	// The description is the starting value, and it is kept unless the first map rep
	    	// yields a repository label.
	    	if (o1.getDescription() != null) s1 = o1.getDescription();
	    	if (o2.getDescription() != null) s2 = o2.getDescription();
	    	
	    	// Only the first element the iterator returns is used. When its master repository and
	    	// id are set, the label is the group name and the tab name joined by " - " (group
	    	// "Core" with tab "Items" gives "Core - Items"). If there is no group name, the master
	    	// repository's own name is used.
	    	if(o1 != null && o1.getBpubContextMapReps() != null){
	    	 Iterator it = o1.getBpubContextMapReps().iterator();
	    	  if(it.hasNext()){
	    	    	 BpubContextMapRep pcmr = (BpubContextMapRep)it.next();
	    	    	 if(pcmr.getBmasterRepository() != null && pcmr.getBmasterRepository().getMasterRepositoryId() != null ){
	    	    	  if(pcmr.getBmasterRepository().getBrepositoryGroup() != null && pcmr.getBmasterRepository().getBrepositoryGroup().getName() != null){
	    	    	    repositoryName = pcmr.getBmasterRepository().getBrepositoryGroup().getName() + " - " + pcmr.getBmasterRepository().getTabName();
	    	    	  }else{
	    	    		repositoryName = pcmr.getBmasterRepository().getName();
	    	    	  }
	    	    	   s1 = repositoryName;
	    	    	}
	    	    }
	    	 }
	    	// The second context gets the same treatment as the first, so both sides are labelled
	    	// by the same rule.
	    	if(o2 != null && o2.getBpubContextMapReps() != null){
		    	 Iterator it = o2.getBpubContextMapReps().iterator();
		    	  if(it.hasNext()){
		    	    	 BpubContextMapRep pcmr = (BpubContextMapRep)it.next();
		    	    	 
		    	    	 if(pcmr.getBmasterRepository() != null && pcmr.getBmasterRepository().getMasterRepositoryId() != null ){
		    	    	   if(pcmr.getBmasterRepository().getBrepositoryGroup() != null && pcmr.getBmasterRepository().getBrepositoryGroup().getName() != null){
		    	    	    repositoryName = pcmr.getBmasterRepository().getBrepositoryGroup().getName() + " - " + pcmr.getBmasterRepository().getTabName();
		    	    	   }else{
			    	    	repositoryName = pcmr.getBmasterRepository().getName();
			    	       }
		    	     
		    	    	   s2 = repositoryName;
		    	    	 }
		    	  }
	    	}
	    	  
	    	if (asc) {
	    		return s1.compareTo(s2);
	    	}else {
	    		return s2.compareTo(s1);
	    	}
	    	
	    	
	    }else if ( sortBy.equalsIgnoreCase("Description") ) {
	    	
	    	String s1 = "";
	    	String s2 = "";
	    	if (o1.getDescription() != null) s1 = o1.getDescription();
	    	if (o2.getDescription() != null) s2 = o2.getDescription();
	    	
	    	if(asc){
	    		return s1.compareTo(s2);
	    	}else{
	    		return s2.compareTo(s1);
	    	}
	    
	    }else if (sortBy.equalsIgnoreCase("Type") ) {
	    	
	    	String s1 = "";
	    	String s2 = "";
	    	// The type code is mapped to its display text through
	    	// EPIMConstants.getPubContextTypeHash(). Null codes and codes with no entry compare as
	    	// an empty string, so they sort first when ascending.
	    	if (o1.getTypeCode() != null) s1 = EPIMConstants.getPubContextTypeHash().get(o1.getTypeCode());
	    	if (o2.getTypeCode() != null) s2 = EPIMConstants.getPubContextTypeHash().get(o2.getTypeCode());
	    	if ( s1 == null ) s1 = "";
	    	if ( s2 == null ) s2 = "";
	    	
	    	if (asc) {
	    		return s1.compareTo(s2);
	    	}else {
	    		return s2.compareTo(s1);
	    	}
	    
	    
	    }else if (sortBy.equalsIgnoreCase("CREATED_BY")) {

	    	// A user found in the map compares by login. A user not found compares as "user
	    	// deleted -" followed by the id, so id 42 gives "user deleted -42" and a null id gives
	    	// "user deleted -null".
	    	if ( userIdToUserObjMap != null ) {

	    		String s1 = "";
	    		String s2 = "";
	    		
	    		Buser u1 = null;
	    		Buser u2 = null;
	    		
	    		if ( o1.getCreatedBy() != null ) u1 = userIdToUserObjMap.get(o1.getCreatedBy().toString());
	    		if ( o2.getCreatedBy() != null ) u2 = userIdToUserObjMap.get(o2.getCreatedBy().toString());
	    		
	    		s1 = u1 == null ? "user deleted -" + o1.getCreatedBy() : u1.getLogin();
	    		s2 = u2 == null ? "user deleted -" + o2.getCreatedBy() : u2.getLogin();
	    		
	    		if (asc) {
	    			return s1.compareTo(s2);
	    		}else {
	    			return s2.compareTo(s1);
	    		}
	    		
	    	}else {
	    		
	    		// Without a map, the ids compare in their natural order, with nulls first when
	    		// ascending and last when descending.
	    		if ( o1.getCreatedBy() == null ) {
	    			if ( o2.getCreatedBy() == null ) {
	    				return 0;
	    			}else {
	    				return asc ? -1 : 1;
	    			}
	    		}else {
	    			if ( o2.getCreatedBy() == null ) {
	    				return asc ? 1 : -1;
	    			}else {
	    				if (asc) {
	    					return o1.getCreatedBy().compareTo(o2.getCreatedBy());
	    				}else {
	    					return o2.getCreatedBy().compareTo(o1.getCreatedBy());
	    				}
	    			}
	    		}
	    	
	    	}
	    	
	    }else if (sortBy.equalsIgnoreCase("CREATION_DATETIME")) {

	    	// Creation times compare in their natural order, with the same placement of nulls as
	    	// the id branches.
	    	if ( o1.getCreationDatetime() == null ) {
    			if ( o2.getCreationDatetime() == null ) {
    				return 0;
    			}else {
    				return asc ? -1 : 1;
    			}
    		}else {
    			if ( o2.getCreationDatetime() == null ) {
    				return asc ? 1 : -1;
    			}else {
    				if (asc) {
    					return o1.getCreationDatetime().compareTo(o2.getCreationDatetime());
    				}else {
    					return o2.getCreationDatetime().compareTo(o1.getCreationDatetime());
    				}
    			}
    		}

	    }else if (sortBy.equalsIgnoreCase("LAST_UPDATE_BY")) {

	    	// Works like the created-by branch, but looks up the last updater.
	    	if ( userIdToUserObjMap != null ) {

	    		String s1 = "";
	    		String s2 = "";
	    		
	    		Buser u1 = null;
	    		Buser u2 = null;
	    		
	    		if ( o1.getLastUpdateBy() != null ) u1 = userIdToUserObjMap.get(o1.getLastUpdateBy().toString());
	    		if ( o2.getLastUpdateBy() != null ) u2 = userIdToUserObjMap.get(o2.getLastUpdateBy().toString());
	    		
	    		s1 = u1 == null ? "user deleted -" + o1.getLastUpdateBy() : u1.getLogin();
	    		s2 = u2 == null ? "user deleted -" + o2.getLastUpdateBy() : u2.getLogin();
	    		
	    		if (asc) {
	    			return s1.compareTo(s2);
	    		}else {
	    			return s2.compareTo(s1);
	    		}
	    		
	    	}else {
	    		
	    		if ( o1.getLastUpdateBy() == null ) {
	    			if ( o2.getLastUpdateBy() == null ) {
	    				return 0;
	    			}else {
	    				return asc ? -1 : 1;
	    			}
	    		}else {
	    			if ( o2.getLastUpdateBy() == null ) {
	    				return asc ? 1 : -1;
	    			}else {
	    				if (asc) {
	    					return o1.getLastUpdateBy().compareTo(o2.getLastUpdateBy());
	    				}else {
	    					return o2.getLastUpdateBy().compareTo(o1.getLastUpdateBy());
	    				}
	    			}
	    		}
	    	
	    	}
	    
	    }else if (sortBy.equalsIgnoreCase("LAST_UPDATE_DATETIME")) {

	    	if ( o1.getLastUpdateDatetime() == null ) {
    			if ( o2.getLastUpdateDatetime() == null ) {
    				return 0;
    			}else {
    				return asc ? -1 : 1;
    			}
    		}else {
    			if ( o2.getLastUpdateDatetime() == null ) {
    				return asc ? 1 : -1;
    			}else {
    				if (asc) {
    					return o1.getLastUpdateDatetime().compareTo(o2.getLastUpdateDatetime());
    				}else {
    					return o2.getLastUpdateDatetime().compareTo(o1.getLastUpdateDatetime());
    				}
    			}
    		}
	    
	    }else if (sortBy.equalsIgnoreCase("PUB_CONTEXT_ID")) {

	    	// The context ids compare in their natural order, with nulls first when ascending.
	    	if ( o1.getPubContextId() == null ) {
    			if ( o2.getPubContextId() == null ) {
    				return 0;
    			}else {
    				return asc ? -1 : 1;
    			}
    		}else {
    			if ( o2.getPubContextId() == null ) {
    				return asc ? 1 : -1;
    			}else {
    				if (asc) {
    					return o1.getPubContextId().compareTo(o2.getPubContextId());
    				}else {
    					return o2.getPubContextId().compareTo(o1.getPubContextId());
    				}
    			}
    		}	    	
	    	
	    } else {
	    	
	    	// Any other sortBy value sorts by name, the same as the first branch.
	    	String s1 = "";
	    	String s2 = "";
	    	if (o1.getName() != null) s1 = o1.getName();
	    	if (o2.getName() != null) s2 = o2.getName();
	    	
	    	if(asc){
	    		return s1.compareTo(s2);
	    	}else{
	    		return s2.compareTo(s1);
	    	}
	    	
	    }
    }
}
