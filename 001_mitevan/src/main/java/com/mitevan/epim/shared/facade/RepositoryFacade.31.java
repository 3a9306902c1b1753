package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcompositeIndex;
import com.mitevan.epim.shared.model.BcompositeIndexAttr;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class RepositoryFacade extends BaseFacade 
{
	private SessionFactory factory = null;
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    
	///////////////////////
	// composite index
	///////////////////////
	public BcompositeIndex storeCompositeIndex(BcompositeIndex compIndex, List<BcompositeIndexAttr> indexList, List<String> msgList, Bsession bsession) throws Exception 
    {
		if (compIndex == null)
			return null;
		
        Transaction trx = null;
        CustomDbConnection customConnection = null;
        CustomHibernateSession chSession = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        getLogger().finest(new StringBuilder("Enter storeCompositeIndex - objectId: ").append(compIndex.getBmasterRepository().getRepositoryId()).toString());
        
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();
            
            // A positive id means the index already exists, so its attribute rows and its database
            // index are rebuilt; any other id takes the insert path below.
            if (compIndex.getCompositeIndexId() != null && compIndex.getCompositeIndexId() > 0){
                // first get rid of all the children nodes
                if (compIndex.getBcompositeIndexAttrs() != null) {
                	for (Iterator<BcompositeIndexAttr> it = compIndex.getBcompositeIndexAttrs().iterator(); it.hasNext();) {
                		BcompositeIndexAttr indexAttr = it.next();
                        session.delete(indexAttr);
                    } //end for
                    // Flush so the deletes of the old attribute rows are sent before the new rows
                    // are saved later in this transaction.
                    session.flush();
                    // Drop the reference to the deleted attribute entities so saving the index
                    // does not touch them again.
                    compIndex.setBcompositeIndexAttrs(null);
                }
                // now drop the existing database index
                String sql = "SELECT name from B_COMPOSITE_INDEX where composite_index_id = ?";
                stmt = conn.prepareStatement(sql);
                stmt.setLong(1, compIndex.getCompositeIndexId().longValue());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    String indexName = rs.getString(1);

                    indexName = getCompositeIndexName(compIndex);
                    // The table name is built from the numeric repository id, so only digits go in
                    // unquoted. The index name is bracket-quoted for the DROP, and its raw value
                    // is bound as a parameter for the existence check.
                    String dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " +
                    				"B_SNAPSHOT_" + compIndex.getBmasterRepository().getRepositoryId() + "." + quoteIndexName(indexName);
                    
                    stmt.close();
                    stmt = conn.prepareStatement(dropSql);
                    stmt.setString(1, indexName);
                    stmt.execute();
                    stmt.close();
                    // The drop runs on the JDBC connection and is committed there, apart from the
                    // Hibernate transaction, so a later rollback of trx does not bring the old
                    // index back.
                    conn.commit();
                } 
                
            } else {
                // Ids of zero or below are cleared too, so saveOrUpdate inserts a new row instead
                // of updating row 0.
                compIndex.setCompositeIndexId(null);	// set to null to insert a new row
                
                // check for duplicate index name
                String sql = "SELECT name from B_COMPOSITE_INDEX where name = ? and master_repository_id=?";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, compIndex.getName());
                stmt.setLong(2, compIndex.getBmasterRepository().getRepositoryId().longValue());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    String oldIndexName = rs.getString(1);
                    // This is caught by the outer catch and rethrown as a CatalogException with
                    // the storeCompositeIndex key, with this message as the cause.
                    throw new Exception (envMgr.getMessageByLocale("repository.facade.error.storeCompositeIndex.duplicate", bsession) + " :" + oldIndexName);
                } //end if 
            }
            
            List<BformatAttr> attrList = new ArrayList<BformatAttr>();
            if (indexList != null) {
	            for (Iterator<BcompositeIndexAttr> it = indexList.iterator(); it.hasNext();) {
	        		BcompositeIndexAttr indexAttr = it.next();
	        		attrList.add(indexAttr.getBformatAttr());
	            } //end for
            } //end if

            // The database index is created before the metadata rows are saved. If saving fails,
            // the inner catch drops it again, so the index and its rows stay in step.
            createSnapshotIndex(compIndex.getBmasterRepository().getRepositoryId(), compIndex.getName(), attrList, msgList, bsession, conn);            

            try {
	            // create the composite index
	            session.saveOrUpdate(compIndex);
	            session.flush();
	            //this now has an id      
	            
	            // now create the child rows of the index
	            if (indexList != null) {
		            for (Iterator<BcompositeIndexAttr> it = indexList.iterator(); it.hasNext();) {
		        		BcompositeIndexAttr indexAttr = it.next();
		                // Clearing the id makes each attribute a fresh insert. On update the old
		                // rows were already deleted above.
		                indexAttr.setCompositeIndexAttrId(null);
		                indexAttr.setBcompositeIndex(compIndex);
		                session.saveOrUpdate(indexAttr);
		            } //end for
	            } //end if
	
	            DataAccessHelper.commitHibernateTrx(trx);
	
            } catch (Exception ex) {
                // Undo the index created above, then rethrow so the outer catch rolls back the
                // Hibernate transaction.
                String indexName = getCompositeIndexName(compIndex);
                String dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " + 
	        		"B_SNAPSHOT_" + compIndex.getBmasterRepository().getRepositoryId() + "." + quoteIndexName(indexName);
                stmt = conn.prepareStatement(dropSql);
                stmt.setString(1, indexName);
                stmt.execute();
                stmt.close();
                conn.commit();
                throw ex;
            } //end try
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
	        try {
	    		// Rolls back only the Hibernate work. DDL already committed on conn is not undone
	    		// here.
	    		DataAccessHelper.handleSessionException(trx);
	    	} catch (Exception ee) {
	        	getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
	    	}
	        Object vargs[] = { compIndex.getName() };
            throw new CatalogException("repository.facade", "repository.facade.error.storeCompositeIndex", vargs, e, bsession);
        } finally {
            try {
                // Each close has its own try so a failure on one still lets the others run.
                if (rs != null)
                    rs.close();
            } catch (Exception ee1) {
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception ee1) {
            }
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception ee1) {
            }
	        // An exception thrown from here replaces any exception already leaving the try block.
	        try {
	    		if (chSession != null)
	    			chSession.closeIfLocal();
	    	} catch (Exception ee) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(ee.getMessage()).toString());
                Object vargs[] = { compIndex.getName() };
                throw new CatalogException("repository.facade", "repository.facade.error.storeCompositeIndex", vargs, ee, bsession);
	    	}
        } //end try
        getLogger().log(Level.INFO, "Exit");
        return compIndex;
    } //end storeCompositeIndex


    /**
     * Returns null when indexId is null or when the query does not return exactly one row.
     */
    public BcompositeIndex getCompositeIndex(Long indexId, Bsession bsession) throws Exception {
        BcompositeIndex compositeIndex = null;
        if (indexId == null) {
        	return null;
        }
        CustomHibernateSession chSession = null;
        try {
    		chSession = new CustomHibernateSession(factory);
    		Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("compositeIndexId", "=", indexId);
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            List<BcompositeIndex> compositeIndexList = DataAccessHelper.executeQuery(bsession, session, new BcompositeIndex(), searchCriteria, sortCriteria);
            if (compositeIndexList.size() == 1) {
                compositeIndex = (BcompositeIndex)compositeIndexList.get(0);
                // touch each attribute so the collection is loaded before the session closes
                for (Iterator<?> iter = compositeIndex.getBcompositeIndexAttrs().iterator(); iter.hasNext();) {
                	iter.next();
                }
            } //end if
        } catch (Exception e){
            getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object vargs[] = { indexId };
            throw new CatalogException("repository.facade", "repository.facade.error.getCompsiteIndex", vargs, e, bsession);
        } finally {
            try {
	    		if (chSession != null) {
	    			chSession.closeIfLocal();
	    		}
	    	} catch (Exception ee) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(ee.getMessage()).toString());
                Object vargs[] = { indexId };
                throw new CatalogException("repository.facade", "repository.facade.error.getCompsiteIndex", vargs, ee, bsession);
	    	}
        } //end try
        getLogger().log(Level.INFO, "Exit");
        return compositeIndex;
    } //end getCompositeIndex    



    /**
     * The result is sorted by index name, ascending.
     */
    public List<BcompositeIndex> getCompositeIndexListByRepoId(Long repoId, Bsession bsession) throws CatalogException {
        List<BcompositeIndex> compositeIndexList = new ArrayList<BcompositeIndex>();
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repoId);
            searchList.add(searchCriteria);

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
            SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteria.setAscending();
            sortList.add(sortCriteria);

            compositeIndexList = DataAccessHelper.executeQuery(bsession, session, new BcompositeIndex(), searchList, sortList);
        } catch (Exception e) {
        	getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
        	getLogger().severe(e);
            Object vargs[] = { repoId };
            throw new CatalogException("repository.facade", "repository.facade.error.getBcompositeIndexListByRepoId", vargs, e, bsession);
        } finally {
            try {
	    		if (chSession != null)
	    			chSession.closeIfLocal();
	    	} catch (Exception ee) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(ee.getMessage()).toString());
                Object vargs[] = { repoId };
                throw new CatalogException("repository.facade", "repository.facade.error.getBcompositeIndexListByRepoId", vargs, ee, bsession);
	    	}
        } //end try
        getLogger().log(Level.INFO, "Exit");
        return compositeIndexList;
    } //end getCompositeIndexListByRepoId
    
    /**
     * Returns true on success; every failure is thrown as a CatalogException instead.
     */
    public boolean deleteCompositeIndex(Long indexId, Bsession bsession) throws CatalogException {
        boolean returnValue = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement stmt = null;



        getLogger().log(Level.INFO, new StringBuilder("Enter - indexId: ").append(indexId).toString());

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

        	trx = session.beginTransaction();
        	// Load the index before its rows are deleted, because the repository id and name are
        	// still needed to build the index name for the drop.
        	BcompositeIndex compIndex = getCompositeIndex(indexId, bsession);

        	// delete index attributes, then the index row
            DataAccessHelper.sessionDelete(session, 
                    "from BcompositeIndexAttr cia where cia.bcompositeIndex.compositeIndexId", "id", indexId);
            DataAccessHelper.sessionDelete(session, "from BcompositeIndex ci where ci.compositeIndexId", "id", indexId);
            
            // The metadata rows are committed first, and the database index is dropped afterwards
            // on the separate JDBC connection.
            DataAccessHelper.commitHibernateTrx(trx);
            
            // drop the database index
            String indexName = getCompositeIndexName(compIndex);
            String dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " + "B_SNAPSHOT_" 
            	+ compIndex.getBmasterRepository().getRepositoryId() + "." + quoteIndexName(indexName);
            stmt = conn.prepareStatement(dropSql);
            stmt.setString(1, indexName);
            stmt.execute();
            stmt.close();
            conn.commit();
            
        } catch (Exception e) {
        	getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
        	getLogger().severe(e);
	        try {
	    		DataAccessHelper.handleSessionException(trx);
	    	} catch (Exception ee) {
	        	getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
	    	}
            Object vargs[] = { indexId };
            throw new CatalogException("repository.facade", "repository.facade.error.deleteCompositeIndex", vargs, e, bsession);
        } finally {
            try {
	    		if (chSession != null)
	    			chSession.closeIfLocal();
	    	} catch (Exception ee) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(ee.getMessage()).toString());
                Object vargs[] = { indexId };
                throw new CatalogException("repository.facade", "repository.facade.error.deleteCompositeIndex", vargs, ee, bsession);
	    	}
	        try {
	            if (stmt != null)
	                stmt.close();
	        } catch (Exception ee1) {
	        }
	        try {
	            if (customConnection != null)
	                customConnection.closeIfLocal();
	        } catch (Exception ee1) {
	        }
        } //end try
        getLogger().log(Level.INFO, "Exit");
        return returnValue;
    } //end deleteCompositeIndex

    // determine if this format attribute can be indexed.  generally return true, but
    // with some exceptions
	public boolean isFmtAttrIndexable(BformatAttr fmtAttr) throws Exception {
		// Repeatable attributes are never indexable.
		if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().intValue() == 1) {
			return false;	// formatAttr is repeatable, dont allow it to be indexable
		}
		// check if char/varchar is larger than max allowed by DBMS type
		int maxCharSize = DataAccessHelper.getMaxVarcharLength();
		// Matches any type containing CHAR in any case, such as VARCHAR, NCHAR or char.
		if (fmtAttr.getDataType().toUpperCase().indexOf("CHAR") >= 0) {
			Long colLength = fmtAttr.getAttributeSize();
			// on SQL Server, columns at or above the max varchar length, or with no length, are not indexable
			if (DataAccessHelper.isSQLServer && ((colLength.longValue() >= maxCharSize || colLength == 0))) {
				return false;
			}
		}
		return true;		
	} //end isFmtAttrIndexable

	// get composite index name 
    public String getCompositeIndexName(BcompositeIndex compIndex) {
    	if (compIndex == null)
    		return null;
    	return getCompositeIndexName(compIndex.getBmasterRepository().getRepositoryId(), compIndex.getName()); 
    } //end getCompositeIndexName

    // get composite index name 
    private static String getCompositeIndexName(Long repoId, String indexName) {
    	if (repoId == null || indexName == null)
    		return null;
    	// For example, repository 12 and index "ByColor" give "SNAP_12_ByColor".
    	return new StringBuilder("SNAP_").append(repoId).append("_").append(indexName).toString();  
    } //end getCompositeIndexName

    // delimit an index name as a bracketed identifier
    private static String quoteIndexName(String indexName) {
    	// Doubling "]" keeps the name one identifier, for example "a]b" becomes "[a]]b]". A null
    	// name becomes "[null]".
    	return "[" + String.valueOf(indexName).replace("]", "]]") + "]";
    } //end quoteIndexName


	public PagedArrayList<BrepositoryGroup> getRepositoryFolderList(Bsession bs) throws CatalogException {
		
		 PagedArrayList<BrepositoryGroup> listObject = new PagedArrayList<BrepositoryGroup>();
		 PreparedStatement  st = null;
		 ResultSet rs = null;
		 CustomDbConnection customConnection = null;

		try {
			
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			getLogger().log(Level.INFO, "Enter");

	        long count = 0;
	        
	        // Count first. When nothing is visible the paged query is skipped and an empty list is
	        // returned.
	        String countQuery = "SELECT COUNT(*) AS cnt FROM B_REPOSITORY_GROUP obj";
	        // The same permission clause filters both the count and the row query, so the row
	        // range below matches what the count saw.
	        String permissionClause = DataAccessHelper.getSQLPermissionClause(new BrepositoryGroup(), "obj", "REPOSITORY_GROUP_ID", true, bs);
	        if (permissionClause != null && permissionClause.length() > 0) {
	        	countQuery += " WHERE " + permissionClause;
	        }
	        getLogger().log(Level.INFO, new StringBuilder("countQuery=").append(countQuery).toString());
	        st = conn.prepareStatement(countQuery);
	        rs = st.executeQuery();
	        if (rs != null) {
	            while (rs.next()) {
	                count = rs.getLong(1);
	                // A NULL count is treated as zero.
	                if (rs.wasNull()) {
	                	count = 0;
	                }
	            } //end while
	            rs.close();
	        } //end if
	        st.close();
	        conn.commit();
		
	        if (count > 0) {
				// Rows are numbered by SEQUENCE_NUM, so the id list comes back in sequence order.
				String query = "with PagedResult as ( SELECT obj.REPOSITORY_GROUP_ID, row_number() over (order by obj.SEQUENCE_NUM ASC";
				query += " ) as RowNumber FROM B_REPOSITORY_GROUP obj";
		        if (permissionClause != null && permissionClause.length() > 0) {
		        	query += " WHERE " + permissionClause;
		        }
				query += ") select * from PagedResult where ";
				// The range runs from 1 to the full count, so every visible group is fetched in a
				// single page.
				query += "RowNumber between 1 and " + count;
		        getLogger().log(Level.INFO, new StringBuilder("query=").append(query).toString());
				st = conn.prepareStatement(query);
				ArrayList<Long> idList = null;
				rs = st.executeQuery();
				if (rs != null) {                                    
					idList = new ArrayList<Long>();
				    while (rs.next()) {
				    	long longVal = rs.getLong(1);
						if (!rs.wasNull()) {
				    		idList.add(new Long(longVal));
				    	}
				    } //end rs.next()
				    rs.close();
				} //end if
				st.close();
				conn.commit();

				if (idList != null && idList.size() > 0) {
					HashMap<Long, BrepositoryGroup> objMap = getRepositoryGroupListLite(bs, idList);
					// Walking idList rather than the HashMap keeps the sequence order, because a
					// HashMap has no order.
					for (Long id : idList) {
						BrepositoryGroup obj = (BrepositoryGroup)objMap.get(id);
						// Ids that did not come back in the map are skipped.
						if (obj != null) {
					        // Login names are looked up only when missing, reusing this
					        // connection.
					        if (obj.getCreatedByLogin() == null && obj.getCreatedBy() != null) {
					        	obj.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(obj.getCreatedBy(), conn));
					        }
					        if (obj.getLastUpdateByLogin() == null && obj.getLastUpdateBy() != null) {
					        	obj.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(obj.getLastUpdateBy(), conn));
					        }
							listObject.add(objMap.get(id));
						} //end if
					} //end for
				} //end if
	        } // if (count > 0
		} catch (Exception e) {
			 getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
		     Object vargs[] = { };
		     throw new CatalogException("repository.facade", "repositoryGroup.facade.error.getRepositoryGroup", vargs, e, bs);
		} finally {
		    if(rs != null) { try { rs.close(); } catch (Exception e) {} }
		    if (st!= null) { try { st.close();} catch (Exception e) {}}
		    try {
			    if (customConnection != null)
			    	customConnection.closeIfLocal();
			} catch (Exception ee){}
		}		

		getLogger().log(Level.INFO, "Exit");
		return listObject;
	}

	
    /**
     * Only when an owner-edit check is needed does this attach the check flag, the user group
     * name-to-id map and the owner attribute's code set details to masterRep. Otherwise masterRep
     * is left unchanged.
     */
    private void setupOwnerEditInfo(MasterRepositoryObject masterRep, Bsession bsession) throws Exception {
        
    	RepositoryItemFacade rif = RepositoryItemFacade.getInstance();
        boolean needToCheck = rif.needCheckOwnerEditPermision(masterRep, bsession);
        
        if (needToCheck) 
        {
            BformatAttr ownerFa = masterRep.getOwnerFmtAttr();
            
            HashMap<String, Long> userGroupNameToIdMap = new HashMap<String, Long>();
            OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = new OrderedHashMap<String, BcodeSetDetail>();
            
        	userGroupNameToIdMap = rif.getUserGroupNameToIdMap(bsession); 
	        ownerFmtAttrCodeSetMap = ProfileFacade.getInstance().getCodeSetDetailMap (ownerFa.getBcodeSet().getCodeSetId(), false, bsession );

            masterRep.setNeedToCheckOwnerEdit(needToCheck);
            masterRep.setOwnerFmtAttrCodeSetMap(ownerFmtAttrCodeSetMap);
            masterRep.setUserGroupNameToIdMap(userGroupNameToIdMap);
        }
    }
}
