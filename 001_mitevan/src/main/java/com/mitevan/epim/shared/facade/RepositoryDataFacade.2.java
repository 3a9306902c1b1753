package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {

    /**
     * This method generates the sort clause using the given sort criteria or, when none is
     * passed, the cached user preferences of the session.
     * 
     * @param userPreference
     *            The cached user Preference.
     * @param sortCri
     *            The SortCriteria (if applicable)
     * @param repository
     *            The repository object against which the preference has to be applied.
     * @param bsession
     *            The session information.
     * @return sortClause The sort clause reflecting the user preferences.
     * @throws Exception
     */
    private String getSortClause(BuserPreference userPreference, SortCriteria sortCri,
            MasterRepositoryObject repository,
            MasterRepositoryObject linkedRepositoryObj, boolean isSnapshotFetch, Bsession bsession) throws Exception {
        String returnStr = "";
        String ascOrDescStr = "";
        Long profileId = repository.getMasterRepository().getBprofile().getProfileId();
        getLogger().log(Level.FINE, "Enter - profileId: " + profileId);
        // UserPreference or SortCriteria has to be setup to go further.
        if (userPreference == null && (sortCri == null || sortCri.getSortKey() == null || sortCri.getSortKey().trim().length() == 0)) {
            return null;
        }
        
        HashMap<Long, BrepositoryFmtAttrMapping> snapshotFmtAttrMappingMap = repository.getSnapshotFmtAttrMappingMap();
    
        if (sortCri != null) {
            // Check the order of the sorting
            if (sortCri.getAscendingOrder()) {
                ascOrDescStr = " ASC";
            } else {
                ascOrDescStr = " DESC";
                // PostgreSQL puts NULLs first in a descending sort by default, so NULLS LAST keeps
                // empty values at the end, as in ascending order.
                if(DataAccessHelper.isPostgreSQL){
                	ascOrDescStr += " NULLS LAST";
                }
            }
            if(sortCri.getSortLinkId()!=null && sortCri.getSortLinkId().trim().length()!=0){
            	returnStr = " ORDER BY " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + linkedRepositoryObj.getMasterRepository().getRepositoryId();
	            // A snapshot fetch joins the alias and repository id straight onto the translated
	            // key with no dot in between.
	            if(!isSnapshotFetch) returnStr += ".";
                returnStr += translateKey(sortCri.getSortKey(), profileId, bsession) + ascOrDescStr;           
            }else{
                // An "F_" key names a format attribute column. If its id can't be parsed or isn't
                // in the snapshot mapping, no ORDER BY is built and null is returned instead of
                // failing.
                if(sortCri.getSortKey().startsWith("F_")){	            	
	    			Long fmtAttrId = null;
	    			try{
	    				fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(sortCri.getSortKey());
	    				if(!snapshotFmtAttrMappingMap.containsKey(fmtAttrId)){
		                	return null;
		                }
	    			}catch(Exception e){
	    				return null;
	    			}
	            }
	            returnStr = " ORDER BY " + translateKey(sortCri.getSortKey(), profileId, bsession) + ascOrDescStr;
        	}
        } else {
            boolean first = true;
            // Get from the cached user preferences.
            if ( userPreference != null  && userPreference.getBuserPrefSortAttrs() != null) {
                Iterator<BuserPrefSortAttr> it = getSortedUserPrefSortAttrList(userPreference).iterator();
                while (it.hasNext()) {
                    BuserPrefSortAttr sortAttr = it.next();
                    BformatAttr formatAttr = sortAttr.getBformatAttr();
                                      
                    // The repository is looked up with the system user session, not the caller's
                    // session.
                    MasterRepositoryObject mro = getMro(sortAttr,repository, DataAccessHelper.getSystemUserSession());
                    
                    // If the format attr.Id is set, make sure it is a snapshot attribute
                    if (formatAttr != null && formatAttr.getFormatAttrId() != null
                            && formatAttr.getFormatAttrId() > 0 && (!EPIMUtility.isSnapshotAttr(mro, formatAttr))) {                       
                        Object[] vargs = {formatAttr.getName()};
                        throw new CatalogException("repositoryData.facade", "repository.data.facade.error.query", vargs, null);
                    }
                   
                    // Any code other than one starting with "ASC" sorts descending. A null code
                    // throws.
                    if (sortAttr.getAscDescCode().startsWith("ASC")) {
                        ascOrDescStr = " ASC";
                    } else {
                        ascOrDescStr = " DESC";
                        
                        if(DataAccessHelper.isPostgreSQL){
                        	ascOrDescStr += " NULLS LAST";
                        }
                    }
                    String colName = null;
                    if (formatAttr != null && formatAttr.getFormatAttrId() != null && formatAttr.getFormatAttrId() > 0) {
                        if(sortAttr.getBlinkRelationship()==null){	
                        	if(!snapshotFmtAttrMappingMap.containsKey(formatAttr.getFormatAttrId())){
	                        	continue;
	                        }
                        	
	                    	colName = "F_" + formatAttr.getFormatAttrId();	                        
                        }else{
                        	MasterRepositoryObject linkedRepoObj = getLinkedRepositoryObj(sortAttr.getBlinkRelationship(), 
                                    repository, 
                                    bsession);
                        	if(linkedRepoObj!=null){
                        		// The linked column has no dot: repository id 12 and attribute 345
                        		// give the alias followed by "12F_345". If the linked repository
                        		// isn't found, this preference adds no column.
                        		colName = EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + linkedRepoObj.getMasterRepository().getRepositoryId() +  "F_" + sortAttr.getBformatAttr().getFormatAttrId();
                        	}
                        }
                    } else if (sortAttr.getItemStateColumn() != null) {
                        colName = getItemStateSqlColumn(sortAttr.getItemStateColumn().intValue(), null, true);
                    }

                    // The first usable column opens the clause and the rest are comma-joined, e.g.
                    // " ORDER BY F_10 ASC, F_20 DESC NULLS LAST" on PostgreSQL.
                    if (colName != null) {
                        if (first) {
                            first = false;
                            
                            returnStr = " ORDER BY " + colName + ascOrDescStr;
                        } else {
                            returnStr += ", " + colName + ascOrDescStr;
                        }                        
                    }
                }
            }
        }

        // An empty clause becomes null, so callers only need to check for null.
        if (returnStr != null && returnStr.equals("")) {
            returnStr = null;
        }
        getLogger().log(Level.FINE, "Exit");
        return returnStr;
    }
    
    /**
     * Orders the preferences by ascending sequence number. Two entries with the same number keep
     * only the later one, and a null sequence number throws.
     */
    private static Collection<BuserPrefSortAttr> getSortedUserPrefSortAttrList(BuserPreference userPreference){
    	TreeMap<Long,BuserPrefSortAttr> sortMap = new TreeMap<Long,BuserPrefSortAttr>();
    	Iterator<BuserPrefSortAttr> it = userPreference.getBuserPrefSortAttrs().iterator();
    	while(it.hasNext()){
    		BuserPrefSortAttr sortAttr = it.next();
    		sortMap.put(sortAttr.getSeqNum(),sortAttr);
    	}
    	
    	return sortMap.values();
    }

    /**
     * This generates the ORDER BY clause from the given sort criteria.
     * 
     * @param sortCriteria
     * @return
     * @throws Exception 
     */
    private String getSortClause(ArrayList<SortCriteria> sortCriteria, Long profileId, Bsession bsession) throws Exception {
        String returnStr = "";
        getLogger().log(Level.FINE, "Enter - profileId: " + profileId);
        if (sortCriteria != null) {
            Iterator<SortCriteria> iter = sortCriteria.iterator();

            boolean first = true;
            while (iter.hasNext()) {
                SortCriteria sortCri = iter.next();
                if (first) {
                    first = false;
                    returnStr = " ORDER BY ";
                } else {
                    returnStr += ", ";
                }
                returnStr += translateKey(sortCri.getSortKey(), profileId, bsession);
            }
        }

        if (returnStr.equals("")) {
            returnStr = null;
        }
        getLogger().log(Level.FINE, "Exit");
        return returnStr;
    }
    
    
    /**
     * This method generates the security context related SQL clause.
     * 
     * @param masterRepositoryObj
     * @param tableAlias
     * @return
     * @throws Exception 
     */
    public String getSecurityContextClause(MasterRepositoryObject masterRepositoryObj, String tableAlias, Bsession bsession) throws Exception{
    	// Null means no security filter applies. An empty string is returned when a non-special
    	// user may overwrite the security context.
    	String retString = "";
    	getLogger().log(Level.FINE, "Enter");
    	// Only repositories whose security context indicator is exactly 1 are filtered.
    	if(masterRepositoryObj==null || masterRepositoryObj.getMasterRepository() == null || 
    			masterRepositoryObj.getMasterRepository().getSecurityContextInd() == null || 
    			masterRepositoryObj.getMasterRepository().getSecurityContextInd().intValue()!=1){
    		return null;
    	}
    	
    	// With no alias, no user, or a system user, no filter is added.
    	if(tableAlias == null || tableAlias.trim().length() == 0 ||  bsession==null || 
    			bsession.getBuser()==null || DataAccessHelper.isSystemUser(bsession.getBuser(),bsession)){
    		return null;
    	}
    	
    	//Ok, now we are good to go, and add the clause	
    	try{
    		// The returned clause is an unparenthesised OR, so it has to be wrapped in parentheses
    		// before being ANDed with other conditions.
    		boolean isSecurityContextSpecialUser = DataAccessHelper.isSecurityContextSpecialUser(bsession.getBuser());
        	
        	if(isSecurityContextSpecialUser){
        		Long scvLong = EPIMUtility.getSecurityContextValue(bsession);
        		// A user with no security context value is treated as having value 0.
        		long scv = 0;
        		if(scvLong!=null){
        			scv = scvLong.longValue();
        		}
        		// this is security context special user. 
        		retString = tableAlias + "." + "GLOBAL_IND" +
        				"=1 OR " + tableAlias + "." + "SECURITY_CONTEXT_VALUE" +
        				"=" + scv;
        	}else{
        		// Base table security checks 
        		boolean canOverwrite = DataAccessHelper.overwriteUserSecurityContext(bsession);
        		if(canOverwrite==false){
	        		// Shows global rows, plus rows whose security context value belongs to any
	        		// user sharing a group with the current user.
	        		retString = tableAlias + "." + "GLOBAL_IND" +
	    				"=1 OR " + tableAlias + "." + "SECURITY_CONTEXT_VALUE" +
	    				" in (select security_context_value from b_user where user_id " +
	    				" in (select user_id from b_group_user gu where gu.group_id in " + 
	    			    "(select group_id from b_group_user where user_id=" + 
	    				bsession.getBuser().getUserId() + ")))";
        		}
        	}
    	}catch(Exception e){
    		// Rethrown unchanged, so the Exit log is skipped on failure.
    		throw e;
    	}
    	
    	getLogger().log(Level.FINE, "Exit");
    	return retString;
    }
    
    
    public CustomRepositoryItemList getUserItemList(MasterRepositoryObject masterRepositoryObj,
            BaseCatalog baseCatalog, Long profileId, BuserPreference userPreference, boolean includeAllDynamicAttr,
            BsavedSet savedSet, List<BpendingRequest> pendingRequestList, List<BtextSearchConfig> inTextSearchConfigList,
            BtextSearchConfig linkSearchConfig, BtextSearchConfig stateSearchConfig, boolean doTextMarkUp,
            SearchCriteria singleFilter, SortCriteria singleSort, int getTotalInd, int startRow, int endRow,
            HashMap<Long, AttrSecurityObject> attrSecurityMap, Bsession bsession, boolean fromRestApi) throws Exception {
        // A single saved set is wrapped in a one-element list, and null stays null. The delegate
        // receives null for the argument before the session.
        List<BsavedSet> savedSetList = null;
        if (savedSet != null) {
            savedSetList = new ArrayList<BsavedSet>();
            savedSetList.add(savedSet);
        }
        return getUserItemList(masterRepositoryObj, baseCatalog, profileId, userPreference, includeAllDynamicAttr,
                savedSetList, pendingRequestList, inTextSearchConfigList, linkSearchConfig, stateSearchConfig,
                doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, attrSecurityMap, null, bsession, fromRestApi);
    }

}
