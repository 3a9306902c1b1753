package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.WebProdGenerateHelper;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

public class RepositoryDataFacade extends BaseFacade
{
    private SessionFactory factory;
    private static EnvironmentManager  envMgr  = EnvironmentManager.getInstance();
	private boolean isSQLServer = DataAccessHelper.isSQLServer();
    
    public ArrayList<String> getImageContextCodeList(Bsession bsession) throws Exception {
    	// A TreeSet keeps the codes sorted and drops duplicates, so the returned list is in
    	// ascending string order with each code once.
    	TreeSet imageContextCodeSet = new TreeSet();    // store imageContextCode, sorted and distinct
    	PreparedStatement prepSt = null;
    	ResultSet rs = null;
    	
    	PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
    	MasterRepositoryObject damLinkRepo = damInfo.getLinkRepo();

    	String imageContext = null;
		// 48: special function of the DAM variant attribute
		BformatAttr fmtAttr = findSpecialFunctionFmtAttr(damLinkRepo, 48L);
		if (fmtAttr == null) {
			throw new Exception(
					"Dam Variants repository attribute for variant is not found.");
		}

		// The variant column is named after the format attribute id, e.g. id 123 gives column
		// F_123. It is a column name, not a value, so it is concatenated into the SQL rather than
		// bound.
		imageContext = "F_" + fmtAttr.getFormatAttrId().intValue();

    	CustomDbConnection customConnection = null;
        try {
        	customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            String queryStr = "SELECT distinct " + imageContext
                    + " FROM " + damInfo.getDamLinkSnapShotTableName()
                    + " where " + imageContext + " is not null";
	        prepSt = conn.prepareStatement(queryStr);
	        rs = prepSt.executeQuery();
	        while (rs.next()) {
	        	String typeName = rs.getString(imageContext);
	        	imageContextCodeSet.add(typeName);
	        }
            
            
        } catch (Exception ex) {
            // Only the message of the cause is kept in the new exception, not the cause itself.
            throw new Exception("Error getting image context from Dam Link repository : " + ex.getMessage());
        } finally {
        	if (rs != null) rs.close();
        	if (prepSt != null) prepSt.close();
        	
            try {
                if(customConnection != null) customConnection.closeIfLocal();
            } catch (Exception ignore) {}
        }
        
        
        // An empty result returns null, not an empty list, so callers must check for null.
        if (imageContextCodeSet.size() == 0)
        	return null;
        

        ArrayList<String> imageContextCodeList = new ArrayList<String>();
        Iterator<String> iter = imageContextCodeSet.iterator();
        while (iter.hasNext()) {
        	String value = iter.next();
        	imageContextCodeList.add(value);
        }
        
		return imageContextCodeList;
    }

    
    /**
     * Builds one where clause per text search config and saves the items matching all of them.
     * With no configs, a single clause is built from the saved set and pending request filters
     * alone.
     */
    public BsavedSet createSavedSetFromItemSearch(MasterRepositoryObject masterRepositoryObj, 
            List<BtextSearchConfig> textSearchConfigList, List<BsavedSet> savedSetList, 
            List<BpendingRequest> pendingRequestList, boolean isTemporarySavedSet, 
            Bsession bsession) throws CatalogException, Exception
    {
    	BsavedSet savedSet = null;
    	getLogger().log(Level.FINE, "Enter");
        CustomHibernateSession chSession = null;
        chSession = new CustomHibernateSession(this.factory);
		chSession.getSession();
        
		HashMap<String, String> textMarkupExactSearchHash = new HashMap<String, String>();
		StringBuffer markupSearchStrBuf = null;
		BuserPreference userPreference = null;
		
        List<List<String>> whereClauseList = new ArrayList<List<String>>();
        
        if (textSearchConfigList == null || textSearchConfigList.size() == 0) {
        	List<String> innerWhereClause = new ArrayList<String>();
        	List<String> outerWhereClause = new ArrayList<String>();
    		getQueryStringWithLinkRelationship(innerWhereClause, outerWhereClause, masterRepositoryObj,
    				userPreference, null, savedSetList, pendingRequestList, null, 
    				null, null, true, null, null, textMarkupExactSearchHash, markupSearchStrBuf, true, null, bsession);
        	// Searches that produce no clause parts are left out. An item is then not filtered by
        	// that search at all.
        	if (innerWhereClause != null && innerWhereClause.size() != 0)
        		whereClauseList.add(innerWhereClause);
        } else {
            Iterator<BtextSearchConfig> iter = textSearchConfigList.iterator();
            while (iter.hasNext()) {
            	BtextSearchConfig textSearchConfig = (BtextSearchConfig) iter.next();
            	
            	
            	List<String> innerWhereClause = new ArrayList<String>();
            	List<String> outerWhereClauseBuf = new ArrayList<String>();
            	getQueryStringWithLinkRelationship(innerWhereClause, outerWhereClauseBuf, masterRepositoryObj,
            			userPreference, null, savedSetList, pendingRequestList, 
        				textSearchConfig, null, null, true, null, null, textMarkupExactSearchHash, markupSearchStrBuf, true, null, 
        				bsession);
            	
            	if (innerWhereClause != null && innerWhereClause.size() != 0)
            		whereClauseList.add(innerWhereClause);
            	
            	
            }
        }        

        CustomRepositoryItemList itemList = new CustomRepositoryItemList();

        // If the setting is missing or not numeric, the default of 3 stays. A limit of 3 allows up
        // to 4 attempts in total.
        String retryLimitConfig = envMgr.getConfig("data.fetch.retry.limit");
        int retryLimit = 3;  // default
        try {
            retryLimit = (new Long(retryLimitConfig)).intValue();
        } catch (Exception ignore) {}
        
        ArrayList<Long> itemIdList = null;
        
        boolean done = false;
        int retryCount = 0;
 	   
        // retry the saved set creation until it succeeds or the retry limit is reached
        while (!done) {
     	   try {
     	       	// join the clause parts of each search into one where clause string
     	       	List<String> whereClauseStrList = new ArrayList<String>();
     	       	if (whereClauseList != null) {
     	       		Iterator<List<String>> iter = whereClauseList.iterator();
     	       		while (iter.hasNext()) {
     	       			String whereClauseStr = null;
         	       		List<String> queryList = (List<String>) iter.next();
         	       		Iterator<String> iterStr = queryList.iterator();
         	       		while (iterStr.hasNext()) {
         	       			String tempWhereStr = (String) iterStr.next();
         	       			// Empty or null parts are skipped and the rest are joined with single
         	       			// spaces. A search whose parts are all empty adds a null entry to the
         	       			// list.
         	       			if (tempWhereStr != null && tempWhereStr.length() != 0) {
	         	       			if (whereClauseStr == null)
	         	       				whereClauseStr = tempWhereStr;
	     	       			else
	     	       				whereClauseStr = whereClauseStr + " " + tempWhereStr;
         	       			}
         	       		}
         	       		
         	       		whereClauseStrList.add(whereClauseStr);
     	       		}
     	       	}
     	       	
     	       	savedSet = createSavedSetByItemSearch(masterRepositoryObj, whereClauseStrList, isTemporarySavedSet, bsession);
     	       	itemList.setItems(itemIdList);
     	       	itemList.setTotalRows(null);
     	       	
     	       done = true;
     	   } catch (Exception ex) {
     		   if (retryCount < retryLimit) {
     			   retryCount++;
     		   } else
     			   throw ex;
     	   } finally {
     		   if (chSession != null)
     			   chSession.closeIfLocal();
     	   }
        }// while 
    	getLogger().log(Level.FINE, "Exit");
    	return savedSet;
    }
    
		
    /**
     * Creates an empty saved set first and then fills B_SAVED_SET_ITEM with one INSERT ... SELECT.
     * The saved set id is needed in that statement. An empty or null clause list selects every
     * item in the repository snapshot table.
     */
    private BsavedSet createSavedSetByItemSearch(MasterRepositoryObject repoObj, List<String> whereClauseList,
			boolean isTemporarySavedSet, Bsession bsession) throws Exception {

		BsavedSet savedSet = null;

		PreparedStatement pst = null;
		ResultSet rs = null;

		List<Long> itemIdList = new ArrayList<Long>();
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			
			String snapShotTableName = getSnapShotTableName(repoObj);
			// create a new, empty saved set; its items are inserted below
			SavedSetFacade ssFacade = SavedSetFacade.getNewInstance();
			savedSet = ssFacade.createSavedSetAndAddItems(repoObj.getMasterRepository(),
					(ArrayList) null, isTemporarySavedSet, bsession);

			if (savedSet == null) {
				throw new Exception("Error creating saved set for repository "
						+ repoObj.getMasterRepository().getName());
			}

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			setDataBaseOptimizer(conn);
			String query = null;
			Long repoId = repoObj.getMasterRepository().getMasterRepositoryId();

			Iterator<String> iter = null;

			if (whereClauseList != null && whereClauseList.size() != 0) {
				iter = whereClauseList.iterator();
				while (iter.hasNext()) {
					// Several clauses are combined with INTERSECT, so an item is saved only if it
					// matches every search. Two clauses give "select distinct ... <clause1>
					// intersect select distinct ... <clause2>".
					if (query == null)
						query = "";
					else
						query += " intersect ";
					
					// select item Id here
					query += "select " + " distinct " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + ".item_id";
					query += " FROM ";
					String whereClause = (String) iter.next();
					query += "B_MASTER_REPOSITORY_ITEM" + " "
							+ EPIMConstants.TABLE_ALIAS_MASTER_REPOSITORY_ITEM + " " + whereClause;
					
				}
			} else {
				query = "select  distinct " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId + ".item_id";
				query += " FROM ";
				query += " " + snapShotTableName +  " " + EPIMConstants.TABLE_ALIAS_REPO_SUB_QUERY + repoId;
			}
				
			// prepare the query string
			query = "INSERT into B_SAVED_SET_ITEM " + 
			   		"(SAVED_SET_ID, ITEM_ID) " +
			   		"select " + savedSet.getSavedSetId() + ", a.* from (" +
			   		query + ") a";
			
			getLogger().log(Level.FINE, "query: " + query);
			
			pst = conn.prepareStatement(query);
			pst.execute();
			
			// The insert is committed here explicitly on this connection.
			conn.commit();
			
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (rs != null)
				rs.close();

			if (pst != null)
				pst.close();

			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ignore) {
			}
		}
		return savedSet;
	}

    
    public void setStateColLogin(Long stateColId, CustomRepositoryItem item, HashMap<Long, String> loginIdHash) {
    	// Only negative ids stand for these special columns. A null id, an id of zero or above, or
    	// an unlisted negative id leaves the item unchanged.
    	if (stateColId == null || stateColId.intValue() >= 0)  return;
    	
    	switch (stateColId.intValue()) {
	    	case -108:    // modified by
	    		item.setLastUpdateByLogin(getUserLogin(item.getLastUpdateBy(), loginIdHash));
	    	break;
	    	case -107:    // inserted by
	    		item.setCreatedByLogin(getUserLogin(item.getCreatedBy(), loginIdHash));
	    	break;
	    	case -116:    // attribute modified by
	    		item.setAttrLastUpdateByLogin(getUserLogin(item.getAttrLastUpdateBy(), loginIdHash));
	    	break;
	    	default:
	    	break;
    	}
    }
    
    /**
     * loginIdHash caches logins by user id. A failed lookup is cached too, as "NOT AVAILABLE", so
     * that id is not looked up again while the same map is used. A null map disables caching.
     */
    public String getUserLogin(int userId, HashMap<Long, String> loginIdHash) {
    	String login = "NOT AVAILABLE";
    	if (loginIdHash != null && loginIdHash.keySet().contains(new Long(userId))) {
    		String userLogin = loginIdHash.get(new Long(userId));
    		return userLogin;
    	} else {
	    	Buser user = null;
	    	try {
		    	AdminFacade adminFacade = AdminFacade.getNewInstance();
		    	user = adminFacade.getUser(new Long(userId), false,  DataAccessHelper.getSystemUserSession());
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	if (user != null) login = user.getLogin();
	    	if (loginIdHash != null) {
	    		loginIdHash.put(new Long(userId), login);
	    	}
    	}
    	return login;
    }
    
    /**
     * Returns null when the helper throws. The exception is only printed, so callers should check
     * the result and errBuf.
     */
    public Long genRetailProductsByCloneRecord(Long repoId, Long itemId, long cloneCount, StringBuffer errBuf, 
    		Bsession bsession) {
    	Long jobId = null;
    	
    	try {
	    	WebProdGenerateHelper helper = new WebProdGenerateHelper(repoId, itemId, bsession, errBuf);
	    	jobId = helper.cloneRecordByCount(cloneCount, errBuf);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return jobId;
    }
    
    /**
     * Same contract as genRetailProductsByCloneRecord: returns a null job id on any exception.
     */
    public Long genRetailProductsBySplitRecord(Long repoId, Long itemId, ArrayList<String> curSelAttrNameList,
    		boolean updateFlag, StringBuffer errBuf, Bsession bsession) {
    	Long jobId = null;
    	
    	try {
	    	WebProdGenerateHelper helper = new WebProdGenerateHelper(repoId, itemId, bsession, errBuf);
	    	jobId = helper.splitRecord(curSelAttrNameList, updateFlag, errBuf);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return jobId;
    }
    
    /**
     * Returns only the distinct item ids of the repository, joined to its snapshot table and to
     * any linked levels from the user preference.
     */
    public CustomRepositoryItemList getItemIdListByUserPreference(MasterRepositoryObject masterRep,
    		BuserPreference userPreference, BaseCatalog baseCatalog, Bsession bsession) throws CatalogException
    {
        boolean readonly = true;
        CustomRepositoryItemList result = new CustomRepositoryItemList();
        Long repositoryId = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        
		Bprofile profile = masterRep.getMasterRepository().getBprofile();
        
		try {
            getLogger().log(Level.FINE, "Enter");

            // Get a connection
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            boolean useAttrDataExtract = determineHowToRetrieveData(userPreference);
            // Attribute data is never extracted here, whatever determineHowToRetrieveData
            // returned.
            useAttrDataExtract = false;//never get attribute data now
            
            repositoryId = masterRep.getMasterRepository().getRepositoryId();
            String snapShotTableName = "B_SNAPSHOT_" + repositoryId;	
            // The return value of this call is not used.
            this.getItemListFromLinkedSnapShotTable(snapShotTableName, null, masterRep, profile, userPreference, baseCatalog, 
            		readonly, bsession, null);
            
            // compose the display attribute field names
            HashSet<String> displayAttrSet = null; 
            if (userPreference != null && userPreference.getBuserPrefDisplayAttrs() != null) {
	            displayAttrSet = new HashSet<String>();
	            if (userPreference.getBuserPrefDisplayAttrs() != null) {
	            	Iterator<BuserPrefDisplayAttr> attrIter = userPreference.getBuserPrefDisplayAttrs().iterator();
		            while (attrIter.hasNext()) {
		            	BuserPrefDisplayAttr displayAttr = (BuserPrefDisplayAttr) attrIter.next(); 
		            	if (displayAttr.getBformatAttr() == null) continue;
		            	// Column names follow F_<formatAttrId>, with _<language extension>
		            	// appended when the language has a non-empty extension. For example, id 17
		            	// with extension fr gives F_17_fr.
		            	String fName = "F_" + displayAttr.getBformatAttr().getFormatAttrId();
		            	if (displayAttr.getBlanguage() != null && displayAttr.getBlanguage().getExtension() != null &&
		            			displayAttr.getBlanguage().getExtension().length() != 0) {
		            		fName += "_" + displayAttr.getBlanguage().getExtension();
		            	}
		            	displayAttrSet.add(fName);
		            }
	            }
            }
            repositoryId = masterRep.getMasterRepository().getRepositoryId();
            
            HashMap<String, String> textMarkupExactSearchHash = new HashMap<String, String>();
            PreparedStatement st = null;
            ArrayList<Object> whereValueList = null;

            String query = "";
            StringBuffer queryBuf = null;

            String selectCol = "";
            String selectColNoAttrdata = "";

            List<BuserPrefLevel> linkedLevelList = null;   // for multi-level query
	        HashMap<Long, HashSet<String>> linkedDisplayAttrHash = new HashMap<Long, HashSet<String>>();
            StringBuffer linkedLevelCTEBuf = new StringBuffer();
            StringBuffer linkedLevelCTEBufNoAttrData = new StringBuffer();

            String linkedLevelFromClause = "";
            HashSet<String> constJoinSet = new HashSet<String>();
            
            linkedLevelList = getLinkedLevels(userPreference, false, linkedDisplayAttrHash, bsession);
            selectCol = "";
            selectColNoAttrdata = "";
            if (linkedLevelList != null) {
	            //get needed join col for each linked item repo
	            HashMap<Long, HashSet<Long>> neededJoinColMap = composeNeededJoinColMap(linkedLevelList, bsession); 

	        	HashMap<String, String> joinStrHash = new HashMap<String, String>();    // link alias,  join condition
	        	HashMap<String, HashSet<String>> joinLinkHash= new HashMap<String, HashSet<String>>(); //link alias, set of linked aliases it joins on
	            Iterator<BuserPrefLevel> linkedIter = linkedLevelList.iterator();
            	while (linkedIter.hasNext()) {
            		BuserPrefLevel upl = linkedIter.next();
	            	// Each linked level gets the alias link<linkRelationshipId>, e.g. link42. The
	            	// CTE and the join clauses must use the same name.
	            	String snapLinkAlias = "link" + upl.getBlinkRelationship().getLinkRelationshipId();
					HashSet<String> thisLevelDisplayAttrSet = linkedDisplayAttrHash.get(upl.getUserPrefLevelId());
					selectCol = selectCol + "," + snapLinkAlias + ".*";
					selectColNoAttrdata = selectColNoAttrdata + "," + snapLinkAlias + "." + snapLinkAlias + "_item_ID";

					composeLinkedLevelCTE(linkedLevelCTEBuf, linkedLevelCTEBufNoAttrData, upl, false, 
	            			this.isSQLServer, useAttrDataExtract, thisLevelDisplayAttrSet, neededJoinColMap.get(upl.getLinkedRepoId()), 
		            		false, false,
		            		bsession);

	            	HashSet<String> joinLinkSet = new HashSet<String>();
	            	// get join condition that use alias ever defined
	            	String joinConditionStr = composeLinkJoinClause(upl, linkedLevelList, joinLinkSet, false, constJoinSet, false, bsession); 
	            	joinStrHash.put(snapLinkAlias, joinConditionStr);
	            	joinLinkHash.put(snapLinkAlias, joinLinkSet);
	            }
            	
            	//create join clause by order so that every alias used is already defined
            	ArrayList<String> joinLinkList = sortJoinLink(joinLinkHash, linkedLevelList, false);
            	if (joinLinkList != null) {
	            	Iterator<String> iter = joinLinkList.iterator();
	            	while (iter.hasNext()) {
	            		String joinLink = (String) iter.next();
	  	            	linkedLevelFromClause += " JOIN " + joinLink + " ON " + joinStrHash.get(joinLink);
	            	}
            	}
            }

            String withNoLock = "";

            // On SQL Server the reads use NOLOCK and do not wait on other transactions' locks.
            if (DataAccessHelper.isSQLServer) {
	            withNoLock = "WITH (NOLOCK)";            	
            }
            
            int repoId = masterRep.getMasterRepository().getRepositoryId().intValue();
            
            String subQuery = "";
            subQuery += " FROM " + "B_MASTER_REPOSITORY_ITEM" + " bmi " + withNoLock;
            
            
            subQuery += "  JOIN " + "B_SNAPSHOT_" + repoId + " snap" + repoId + " " + withNoLock +
            		"  ON bmi." + "ITEM_ID" +
            		"= snap" + repoId + "." + "ITEM_ID" + 
            		linkedLevelFromClause;

            // The repository id is the only bind parameter, at position 1. Everything else in the
            // query, including the constant join conditions, is inline text.
            subQuery += " WHERE bmi." + "REPOSITORY_ID" +
            		"=? ";
            
            
            //constant join clause
           	Iterator<String> iter = constJoinSet.iterator();
        	while (iter.hasNext()) {
        		String constJoinCondition = (String) iter.next();
        		subQuery += " and " + constJoinCondition; 
        	}

        	subQuery += addLinkedLevelSavedSetClause(linkedLevelList);
        	
            // The linked level CTE text is placed in front of the SELECT. When there are no linked
            // levels it is empty, and the query is a plain SELECT.
            String queryWithAttrdata = linkedLevelCTEBuf.toString();
            queryWithAttrdata += "SELECT distinct " + "bmi." + "ITEM_ID" +  " " +  subQuery;

            
        	queryBuf = new StringBuffer();
            query = queryWithAttrdata;

            whereValueList = new ArrayList<Object>();

            st = conn.prepareStatement(query);
            st.setLong(1, masterRep.getMasterRepository().getRepositoryId());

            getLogger().log(Level.FINEST, "query: " + query);

            rs  = st.executeQuery();
        
            ArrayList<Long> itemIdList = new ArrayList<Long>();
                
            while (rs.next()) {
                Long itemId = new Long(rs.getLong("ITEM_ID"));
                itemIdList.add(itemId);
            }
            
            conn.commit();
            
            if (st != null)
            	st.close();
            if (rs != null)
            	rs.close();
            result.setTotalRows(new Long(itemIdList.size()));
            result.setAttrDataIncluded(true);
            result.setItemsIdList(itemIdList);

        } catch (Exception e) {
            // A CatalogException passes through unchanged. Any other exception is logged and
            // wrapped with the repository name.
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }

            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
            getLogger().severe(e);

            Object[] vargs = new Object[1];
            vargs[0] = masterRep.getMasterRepository().getName();
            throw new CatalogException("repositoryData.facade",
                                       "repository.data.facade.error.getItemList",
                                       vargs, e, bsession);
        } finally {
            try {
                if (customConnection != null) {
                	customConnection.closeIfLocal();
                }
            } catch (Exception ignore) {}
        }

        getLogger().log(Level.FINE, "Exit");
        return result;
    }
}
