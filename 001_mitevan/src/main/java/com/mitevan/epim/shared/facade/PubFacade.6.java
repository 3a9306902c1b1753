package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class PubFacade {

    /**
     * Comparator for setting default DesignElement Order
     */
    public class DesignElementDefaultComparator implements Comparator<BdesignElement> {
        /**
         * Equal sequence numbers return 1, never 0, so the TreeSet keeps every element instead of
         * dropping ties. Elements without a sequence number sort before those with one. The result
         * stays 0 only when an exception is thrown, for example on a null element.
         */
        public int compare(BdesignElement elm1, BdesignElement elm2) {
            int retValue = 0;
            try {
            	if (elm1.getElementSeqNum() != null && elm2.getElementSeqNum() != null) {
	                if (elm1.getElementSeqNum() >= elm2.getElementSeqNum()) {
	                    retValue = 1;
	                }
	                else {
	                    retValue = -1;
	                }
            	}
            	else if (elm1.getElementSeqNum() != null) {
					retValue = 1;
				}
				else {
					retValue = -1;
				}
            } catch (Exception e) {
                // do nothing
            }

            return retValue;
        }
    }

    private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");

    private SessionFactory factory;

    
    private static HashMap<Long, Long> getPubXmlAttrIdMap(Long pubContextMapRepId, Session session) throws Exception {

		HashMap<Long, Long> pubXmlAttrMap = new HashMap<Long, Long>();

		StringBuffer sqlBuf = new StringBuffer("");

		sqlBuf.append("select obj.").append("pubXmlAttrId").append(" , obj.")
				.append("pubXmlAttrId").append(" from ").append("BpubXmlAttr")
				.append(" as obj").append(" where obj.bpubContextMapRep.pubContextMapRepId = :obj_id");

		// Both selected columns are pubXmlAttrId; only the first is read, and the map holds each
		// id as both key and value.
		Query q = session.createQuery(sqlBuf.toString());
		q.setParameter("obj_id", pubContextMapRepId);

		List<Object[]> resultList = q.list();
		// No matching rows, or a null list, gives an empty map rather than null.
		if (resultList != null && resultList.size() > 0) {
			Object[] row;
			for (Iterator<Object[]> pubContextMapRepIterator = resultList
					.iterator(); pubContextMapRepIterator.hasNext();) {
				row = (Object[]) pubContextMapRepIterator.next();
				Long pxaId = (Long) row[0];
				pubXmlAttrMap.put(pxaId, pxaId);
			}

			return pubXmlAttrMap;

		} else {
			return pubXmlAttrMap;
		}

	}
    
	/**
	 * 
	 * @param pubContextId
	 * @param session
	 * @return HashMap<Long, String> pubContextMappingIdMap
	 * @throws Exception
	 */
	private static HashMap<Long, String> getPubContextMappingIdMap(Long pubContextId, Session session) throws Exception {

		HashMap<Long, String> pubContextMappingIdMap = new HashMap<Long, String>();

		StringBuffer sqlBuf = new StringBuffer(" select obj.")
				.append("pubContextMappingId")
				.append(",obj.codeSetNodeValue")
				.append(",obj.defaultRootInd")
				.append(" from ")
				.append("BpubContextMapping")
				.append(" as obj where obj.bpubContext.pubContextId = :obj_id ");

		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", pubContextId);
		
		List<?> curList = query.list();
		if (curList != null && curList.size() > 0) {
			Object[] objs = null;			
			for (Iterator<?> curIterator = curList.iterator(); curIterator.hasNext();) {
				objs = (Object[]) curIterator.next();
				Long id = (Long)objs[0];
				String codeSetNodeValue = (String)objs[1];
				Long defaultRootInd = (Long)objs[2];
				// A default root indicator of 1 overrides the stored code set node value. A row
				// with value "A" and indicator 1 maps to "root". The null check comes first
				// because comparing to 1 unboxes the Long.
				if (defaultRootInd != null && defaultRootInd == 1) {
			        codeSetNodeValue = "root";
				}
				// A null value, without the root indicator, is stored as "", so the map never
				// holds null values.
				if (codeSetNodeValue == null) {
			        codeSetNodeValue = "";
				}
				pubContextMappingIdMap.put(id,codeSetNodeValue);
			}

			return pubContextMappingIdMap;

		} else {
			return pubContextMappingIdMap;
		}
	}

	/**
	 * 
	 * @param styleMapId
	 * @param session
	 * @return HashMap<Long, Long> pubContextMappingIdMap
	 * @throws Exception
	 */
	private static HashMap<Long, Long> getPubContextMappingIdMapByStyelMapId(Long styleMapId, Session session) throws Exception {

		HashMap<Long, Long> pubContextMappingIdMap = new HashMap<Long, Long>();

		StringBuffer sqlBuf = new StringBuffer(" select obj.")
				.append("pubContextMappingId")
				.append(" from ")
				.append("BpubContextMapping")
				.append(" as obj where obj.bstyleMap.styleMapId = :obj_id ");

		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", styleMapId);
		// A single-column HQL select returns the values themselves, not Object[] rows, so the list
		// is read as Long.
		List<Long> idList = query.list();
		if (idList != null && idList.size() > 0) {
			for (Iterator<Long> idIterator = idList.iterator(); idIterator.hasNext();) {
				Long id = (Long) idIterator.next();
				pubContextMappingIdMap.put(id,id);
			}

			return pubContextMappingIdMap;

		} else {
			return pubContextMappingIdMap;
		}
	}

	/**
	 * 
	 * @param pubContextMappingId
	 * @param session
	 * @return HashMap<Long, Long> pubMappingDetailIdMap
	 * @throws Exception
	 */
	private static HashMap<Long, Long> getPubMappingDetailIdMap(Long pubContextMappingId, Session session) throws Exception {

		HashMap<Long, Long> pubMappingDetailIdMap = new HashMap<Long, Long>();

		StringBuffer sqlBuf = new StringBuffer(" select obj.")
				.append("pubMappingDetailId")
				.append(" from ")
				.append("BpubMappingDetail")
				.append(" as obj where obj.bpubContextMapping.pubContextMappingId = :obj_id ");

		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", pubContextMappingId);
		// Single-column select, so each element is a Long id; the map uses the id as both key and
		// value.
		List<Long> idList = query.list();
		if (idList != null && idList.size() > 0) {
			for (Iterator<Long> idIterator = idList.iterator(); idIterator.hasNext();) {
				Long id = (Long) idIterator.next();
				pubMappingDetailIdMap.put(id,id);
			}

			return pubMappingDetailIdMap;

		} else {
			return pubMappingDetailIdMap;
		}
	}

    /**
     * Fetches the list of BstyleMap objects.
     * Sorted by name.
     * 
     * @param bsession Bsession
     */
    public List<BstyleMap> getStyleMapList(boolean isLite, Bsession bsession) throws Exception {
        return getStyleMapList(null, "name", isLite, bsession);
    }

    /**
     * Fetches the list of BstyleMap objects of the given group id
     * Sorted by name.
     * 
     * @param bsession Bsession
     * @param styleMapGroupId
     * @throws Exception
     */
    public List<BstyleMap> getStyleMapList(Long styleMapGroupId, boolean isLite, Bsession bsession) throws Exception {
        return getStyleMapList(styleMapGroupId, "name", isLite, bsession);
    }
    
    /**
     * Fetches the list of BstyleMap objects.
     * 
     * @param bsession Bsession
     */
    public List<BstyleMap> getStyleMapList(Long styleMapGroupId, String sortBy, boolean isLite, Bsession bsession) throws Exception {
        List<BstyleMap> styleMapList = new ArrayList<BstyleMap>();
        CustomHibernateSession chSession = null;
        
        try {
            logger.info("Enter - ");
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();
            
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = null;
            
            // A null group id adds no filter, so every style map is returned.
            if (styleMapGroupId != null) {
                searchCriteria = new SearchCriteria("bstyleMapGroup.styleMapGroupId","=",styleMapGroupId);
                searchCriteriaList.add(searchCriteria);
            }

            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            // sortBy is passed as given; the shorter overloads pass "name".
            SortCriteria nameSortCriteria = new SortCriteria(sortBy);
            sortCriteriaList.add(nameSortCriteria);
            
            styleMapList = DataAccessHelper.executeQuery(bsession, session, new BstyleMap(), searchCriteriaList, sortCriteriaList);
            
            // do not fetch the linked data in lite mode
            if (!isLite && (styleMapList != null) && (styleMapList.size() > 0)) {
                BstyleMap styleMap = (BstyleMap)styleMapList.get(0);
                            
		        // Fetching DesignElements of the first stylemap
		        // the search criteria is the same will be used in the fetch call
		        searchCriteriaList = new ArrayList<SearchCriteria>();    
		        searchCriteria = new SearchCriteria("bstyleMap.styleMapId", "=", styleMap.getStyleMapId());
		        searchCriteriaList.add(searchCriteria);
		
		        sortCriteriaList = new ArrayList<SortCriteria>();
		
		        List<BdesignElement> designElementlList = DataAccessHelper.executeQuery(bsession, session, new BdesignElement(), searchCriteriaList, sortCriteriaList);
		
		        // With no design elements a plain HashSet is set; otherwise the set is ordered by
		        // DesignElementDefaultComparator.
		        if (designElementlList.size() > 0) {
		            TreeSet<BdesignElement> designElementSet = new TreeSet<BdesignElement>(new DesignElementDefaultComparator());
		            designElementSet.addAll(designElementlList);
		            styleMap.setBdesignElements(designElementSet);
		        }
		        else {
		            styleMap.setBdesignElements(new HashSet());
		        }
            }
        }
        catch (Exception e) {
            logger.severe("EXCEPTION - : " + e.getMessage());
            logger.severe(e);
            
            // A CatalogException passes through unchanged; anything else is wrapped with the
            // pub.facade error key.
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
                Object[] vargs = {""};
                throw new CatalogException("pub.facade", "pub.facade.error.getStyleMapList", vargs, e, bsession);
            }
            
        }
        finally {
            // Errors while closing the session are logged only, so they never hide the result or
            // an earlier exception.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch(Exception e){
                logger.severe("EXCEPTION --- : " + e.getMessage());
                logger.severe(e);
            }
        }
        
        logger.info("Exit");
        return styleMapList;
    }
    
    /**
     * Fetches the list of BstyleMap objects by group type as specified The 'groupType' value is one of
     * which exists in StyleMapGroup record.
     * 
     * @param bsession Bsession
     * @param styleMapGroupType
     * @param isLite
     * @throws Exception
     */
    public List<BstyleMap> getStyleMapListByGroupType(Long styleMapGroupType, String sortBy, boolean isLite, Bsession bsession) throws Exception {
        List<BstyleMap> styleMapList = new ArrayList<BstyleMap>();
        CustomHibernateSession chSession = null;
        
        logger.log(Level.FINE,"Enter");
        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();
            
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = null;
            
            // A null group type adds no filter, so every style map is returned.
            if (styleMapGroupType != null) {
                searchCriteria = new SearchCriteria("bstyleMapGroup.groupType","=",styleMapGroupType);
                searchCriteriaList.add(searchCriteria);
            }

            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            SortCriteria nameSortCriteria = new SortCriteria(sortBy);
            sortCriteriaList.add(nameSortCriteria);
            
            styleMapList = DataAccessHelper.executeQuery(bsession, session, new BstyleMap(), searchCriteriaList, sortCriteriaList);
            
            // do not fetch the linked data in lite mode
            if (!isLite && (styleMapList != null) && (styleMapList.size() > 0)) {
                BstyleMap styleMap = styleMapList.get(0);
                
                // Fetching DesignElements of the first stylemap
                // the search criteria is the same will be used in the fetch call
                searchCriteriaList = new ArrayList<SearchCriteria>();    
                searchCriteria = new SearchCriteria("bstyleMap.styleMapId", "=", styleMap.getStyleMapId());
                searchCriteriaList.add(searchCriteria);
    
                sortCriteriaList = new ArrayList<SortCriteria>();
    
                List<BdesignElement> designElementlList = DataAccessHelper.executeQuery(bsession, session, new BdesignElement(), searchCriteriaList, sortCriteriaList);
    
                if (designElementlList.size() > 0) {
                    TreeSet<BdesignElement> designElementSet = new TreeSet<BdesignElement>(new DesignElementDefaultComparator());
                    designElementSet.addAll(designElementlList);
                    styleMap.setBdesignElements(designElementSet);
                }
                else {
                    styleMap.setBdesignElements(new HashSet());
                }
            }
        }
        catch (Exception e) {
            logger.severe("EXCEPTION - : " + e.getMessage());
            logger.severe(e);
            
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
                Object[] vargs = {""};
                // This shares its error key with getStyleMapList.
                throw new CatalogException("pub.facade", "pub.facade.error.getStyleMapList", vargs, e, bsession);
            }
            
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch(Exception e){
                logger.severe("EXCEPTION --- : " + e.getMessage());
                logger.severe(e);
            }
        }
        
        logger.info("Exit");
        return styleMapList;                
    }

    /**
     * Get list of BpubContext that contains a BpubContextMapRep with this repository id
     */    
    public List<BpubContext> getPubContextListByRepositoryId(Long repoId, boolean isLite, Bsession bsession) throws Exception {

        ArrayList<BpubContext> pubContextListByRepo = new ArrayList<BpubContext>();
                
        // A null, zero or negative id returns an empty list without touching the database.
        if (repoId == null || repoId <= 0) {
            return pubContextListByRepo;
        }

        // Every pub context is loaded and filtered in memory; the result keeps the name order of
        // this list.
        List<BpubContext> allPubContextList = getPubContextList(  null, "name", isLite, bsession);
        if (allPubContextList == null || allPubContextList.size() <= 0) {
            return pubContextListByRepo;
        }
        
        BpubContext pubContext = null;
        BpubContextMapRep pubContextMapRep = null;
        
        for (int i = 0; i < allPubContextList.size(); ++i) {
            pubContext = (BpubContext)allPubContextList.get(i);
            // skip if no mapreps
            if (pubContext.getBpubContextMapReps() == null) {
                continue;
            }
            // search 1 exists
            Iterator<BpubContextMapRep> iterator = pubContext.getBpubContextMapReps().iterator();
            while ( iterator.hasNext() ) {
                pubContextMapRep = iterator.next();
                if (pubContextMapRep.getBmasterRepository() == null || 
                    pubContextMapRep.getBmasterRepository().getMasterRepositoryId() == null ) 
                    continue;
                // The ids are compared as long values because == on two Long objects compares
                // references.
                if (pubContextMapRep.getBmasterRepository().getMasterRepositoryId().longValue() == repoId.longValue()) {
                    pubContextListByRepo.add( pubContext );
                    // Stop at the first matching map rep so each pub context is added only once.
                    break;
                }
            }
        }
        return pubContextListByRepo;
    }


    /**
     * Set the LinkRelationshipId for pubContext's MapRep
     * 
     */    
    public void setLinkRelForPubContext(BpubContext pubContext,Long oldLinkRelId,Long newLinkRelId, Bsession bsession) throws Exception {

        CustomDbConnection customConnection = null;
        Connection conn = null; 
        PreparedStatement st  = null;

        try {
            logger.info("Enter - ");
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            String sql;
            
            // Ids are written into the SQL with intValue(), so they must fit in an int. Null
            // arguments throw here, and that exception is logged and swallowed like any other.
            sql = "update B_PUB_CONTEXT_MAP_REP set LINK_RELATIONSHIP_ID = " + newLinkRelId.intValue(); 
            sql = sql + " where PUB_CONTEXT_ID = " + pubContext.getPubContextId().intValue() + " and ";
            sql = sql + " LINK_RELATIONSHIP_ID = " + oldLinkRelId.intValue();
            
            st = conn.prepareStatement(sql);
            st.execute();
            // Close the first statement before st is reused; the finally block only closes the
            // second one.
            st.close();
            
            // The subquery matches map reps by pub context only, not by link relationship. The
            // update above therefore does not change which rows are hit here.
            sql = "update B_PUB_CM_REP_LINKREL set LINK_RELATIONSHIP_ID = " + newLinkRelId.intValue();
            sql = sql + " where";
            // The scalar subquery must match at most one map rep for this pub context, or the
            // database rejects the update. That error is logged below and not rethrown.
            sql = sql + " PUB_CONTEXT_MAP_REP_ID = (select pub_context_map_rep_id from b_pub_context_map_rep where ";
            sql = sql + " pub_context_id=" + pubContext.getPubContextId().intValue() + ") and ";
            sql = sql + " LINK_RELATIONSHIP_ID = " + oldLinkRelId.intValue();

            st = conn.prepareStatement(sql);
            st.execute();
            // The commit is reached only if both updates succeed. A failure in either one is
            // logged and the caller returns normally.
            conn.commit();
        }
        catch(Exception e){
            logger.severe(e);
        }
        finally {
            try {
                if (st != null) {
                    st.close();
                }
            }
            catch(Exception e){}
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch(Exception e){}
        }
        logger.info("Exit");
    }

    /**
     * For a given link relationship id, get a list of pubContexts that are using it
     * 
     */    
    public List<BpubContext> getPubContextListByLinkRelationshipId(Long lrId, Bsession bsession) throws Exception {
    	boolean isLite = false;
    	return getPubContextListByLinkRelationshipId(lrId, bsession, isLite);
    }    
    /**
     * For a given link relationship id, get a list of pubContexts that are using it
     * 
     */    
    public List<BpubContext> getPubContextListByLinkRelationshipId(Long lrId, Bsession bsession, boolean isLite) throws Exception {

        // A null, zero or negative id returns this empty list without opening a session or
        // connection.
        ArrayList<BpubContext> pubContextList = new ArrayList<BpubContext> ();
                
        if (lrId == null || lrId <= 0) {
            return pubContextList;
        }
        
        ResultSet rs = null;
        PreparedStatement st  = null;
        CustomDbConnection customConnection = null;
        Connection conn = null; 
        CustomHibernateSession chSession = null;

        try {
            // The Hibernate session loads the entities and the JDBC connection finds their ids;
            // both are released in finally.
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();

            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            
            String sql;
            sql = "select pc.pub_context_id, pc.name";
            sql = sql + " from B_PUB_CONTEXT pc, B_PUB_CONTEXT_MAP_REP pcmr, B_PUB_CM_REP_LINKREL pcrl where";
            sql = sql + " pc.PUB_CONTEXT_ID = pcmr.PUB_CONTEXT_ID and";
            sql = sql + " pcmr.PUB_CONTEXT_MAP_REP_ID = pcrl.PUB_CONTEXT_MAP_REP_ID and";
            sql = sql + " pcrl.LINK_RELATIONSHIP_ID = " + lrId.longValue();
            
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            ArrayList<Long> idList = new ArrayList<Long>();
            while (rs.next()) {
                // Ids are read with getInt, so they must fit in an int. A pub context linked
                // through several map reps appears more than once, and the IN query below returns
                // it once per matching row.
                int id = rs.getInt(1);
                idList.add( new Long(id) );
            }
            
            // Skip the IN query when nothing matched, so it is never built with an empty list.
            if (idList.size() > 0) {
	            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
	            searchList = new ArrayList<SearchCriteria> ();
	            SearchCriteria searchCriteria = new SearchCriteria("pubContextId", " IN ", idList);
	            searchList.add(searchCriteria);
	            
	            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
	            sortList = new ArrayList<SortCriteria>();
	            List<BpubContext> pcList = DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchList, sortList);
	            if (pcList != null && pcList.size() > 0 ) {
	                pubContextList.addAll (pcList);
	            }
            }
            return pubContextList;
        }
        catch(Exception e){
            throw e;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch(Exception e){}
            try {
                if (st != null) {
                    st.close();
                }
            }
            catch(Exception e){}
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch(Exception e){
                // An exception from closing the connection is rethrown from finally and replaces
                // any exception already propagating.
                throw e;
            }
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch(Exception e){}
        }
    }    
    

    /**
     * Return a list of BpubContext that contains this repository
     * 
     */    
    public List<BpubContext> getPubContextListByRepositoryName(String repoName, boolean isLite, Bsession bsession) throws Exception {
        
        ArrayList<BpubContext> pubContextListByRepo = new ArrayList<BpubContext>();
        
        // A null or empty name returns an empty list without a query.
        if (repoName == null || repoName.equals("")) {
            return pubContextListByRepo;
        }
        
        List<BpubContext> allPubContextList = getPubContextList(null, "name", isLite, bsession);
        if (allPubContextList == null || allPubContextList.size() <= 0) {
            return pubContextListByRepo;
        }
        
        BpubContext pubContext = null;
        BpubContextMapRep pubContextMapRep = null;
        
        for (int i = 0; i < allPubContextList.size(); ++i) {
            pubContext = (BpubContext) allPubContextList.get(i);
            // skip if no mapreps
            if (pubContext.getBpubContextMapReps() == null) {
                continue;
            }
            // search 1 exists
            Iterator<BpubContextMapRep> iterator = pubContext.getBpubContextMapReps().iterator();
            while (iterator.hasNext()) {
                pubContextMapRep = (BpubContextMapRep) iterator.next();
                if (pubContextMapRep.getBmasterRepository() == null) 
                    continue;
                // The name match is exact and case-sensitive; a repository whose name is null
                // throws here.
                if (pubContextMapRep.getBmasterRepository().getName().equals(repoName)) {
                    pubContextListByRepo.add( pubContext );
                    // Stop at the first match so the pub context is added once even if several map
                    // reps share the repository.
                    break;
                }
            }
        }
        
        return pubContextListByRepo;
    }
    
    
    /**
     * Fetches the list of BpubContext objects.
     * Sorted by name.
     * @param bsession Bsession
     * @throws Exception
     */
    public List<BpubContext> getPubContextList( boolean isLite, Bsession bsession) throws Exception {
        return getPubContextList(null, "name", isLite, bsession);
    }

    /**
     * Fetches the list of BpubContext objects of the given group id
     * Sorted by name.
     * @param bsession Bsession
     * @param pubContextGroupId
     * @throws Exception
     */
    public List<BpubContext> getPubContextList(Long pubContextGroupId, boolean isLite, Bsession bsession) throws Exception {
        return getPubContextList(pubContextGroupId, "name", isLite, bsession);
    }

    /**
     * Fetches the list of BpubContext objects.
     * 
     * @param bsession Bsession
     * @throws Exception
     */
    public List<BpubContext> getPubContextList(Long pubContextGroupId, String sortBy, boolean isLite, Bsession bsession) throws Exception {
        // The extra argument is passed as null; the other overloads all end here.
        return getPubContextList( pubContextGroupId, null, sortBy, isLite,bsession);
    }

    
    
}
