package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BenablePub;
import com.mitevan.epim.shared.model.BenablePubItemSeq;
import com.mitevan.epim.shared.model.BenablePubProduct;
import com.mitevan.epim.shared.model.BenablePubSection;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

/**
 * Facade for publication contexts, context groups and enable-publication sections, products and
 * items. Hibernate reads go through DataAccessHelper, while ordering, depth and snapshot lookups
 * use plain JDBC. Each method releases its session or connection with closeIfLocal in a finally
 * block.
 */
public class PubFacade {
	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	
	private SessionFactory factory; 
	
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();

	/**
	 * Save the order of the list
	 * 
	 */
	public void saveSequencePubContextGroup(ArrayList<BpubContextGroup> seqList, Bsession bsession) throws CatalogException {
		PreparedStatement stmt = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			logger.log(Level.INFO,"Enter");
			if (seqList != null && seqList.size() > 0) 
			{
				String sql = "UPDATE B_PUB_CONTEXT_GROUP SET SEQUENCE_NUM = ? WHERE  PUB_CONTEXT_GROUP_ID = ?";
				logger.log(Level.FINE,"stmt: " + sql);
				stmt = conn.prepareStatement(sql);
				
				// Sequence numbers are rewritten as 1..n in list order, and each passed object is
				// updated as well as its row. A null or empty list writes nothing and commits
				// nothing.
				long seqNum = 1;
				for (BpubContextGroup csd : seqList) 
				{
					csd.setSequenceNum(seqNum++);
					stmt.setLong(1, csd.getSequenceNum());
					stmt.setLong(2, csd.getPubContextGroupId());
					stmt.executeUpdate();
				}
				stmt.close();
				// All updates are committed together, and only if every one succeeded. On failure
				// the exception is logged at FINE and the method returns normally.
				conn.commit();
			}
		} 
		catch (Exception e)
		{
			logger.log(Level.FINE,"\nsaveSequence: " + e.getMessage());
		}
		finally
		{
			try { if (stmt != null) stmt.close();  } catch (Exception ign) { }
			try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception ignore) {}
		}
		logger.log(Level.INFO,"Exit");
	}

	public List<BpubContext> getPubContextListByRepoId(Long repoId, String sortBy, boolean isLite, Bsession bsession)
			throws Exception {

		List<BpubContext> pubContextList = new ArrayList<BpubContext>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			ArrayList<com.mitevan.epim.shared.da.SortCriteria> sortCriteriaList = new ArrayList<com.mitevan.epim.shared.da.SortCriteria>();
			SortCriteria nameSortCriteria = null;
			// A null or empty sortBy adds no sort criteria, so result order is left to the query.
			if (sortBy != null && sortBy.length() != 0) {
				nameSortCriteria = new SortCriteria(sortBy);
				sortCriteriaList.add(nameSortCriteria);
			}

			List<BpubContext> tempList = (List<BpubContext>) DataAccessHelper.executeQuery(bsession, session,
					new BpubContext(), searchCriteriaList, sortCriteriaList);
			if (tempList != null && tempList.size() > 0) {
				for (BpubContext pubContext : tempList) {
					// Only the first map rep of each context is tested against repoId. Contexts
					// with no map reps are left out, even when repoId is null.
					Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
					if (iter.hasNext()) {
						BpubContextMapRep pubContextMapRep = iter.next();

						if (repoId != null) {
						// Repository ids are compared as int values, not as Long objects.
						if (pubContextMapRep != null
								&& pubContextMapRep.getBmasterRepository().getRepositoryId().intValue() == repoId.intValue())
							pubContextList.add(pubContext);
						} else
							pubContextList.add(pubContext);
					}
				}
			}
			if (pubContextList != null && pubContextList.size() > 0) {
				for (BpubContext pubContext : pubContextList) {
					loadPubContextRepoInfo(pubContext, bsession, session);
		            // With isLite, repository info is still loaded, but mapping info is skipped.
		            if (!isLite)
		            	loadPubContextMappingInfo(pubContext, bsession, session);
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			// A CatalogException passes through unchanged. Any other exception is wrapped with the
			// getPubContextList message key.
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextList;
	}

	
	public List<BenablePubSection> getEnablePubSectionListByPublicationId(Long pubId, Bsession bsession) throws CatalogException
	{
		List<BenablePubSection> retList = null;
		CustomHibernateSession chSession = null;
		try {
			logger.log(Level.INFO,"Enter - id: " + pubId);
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(); 
			SearchCriteria mySearchCriteria;
			//find all sections from the given pubId
			mySearchCriteria = new SearchCriteria("publicationId", "=", pubId);
			searchCriteria.add(mySearchCriteria);
			
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			// The result is whatever executeQuery returns. No empty list is substituted.
			retList = DataAccessHelper.executeQuery(bsession, session, new BenablePubSection(), searchCriteria, sortCriteria);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {pubId, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubSectionList", vargs, e, bsession);
		}
		finally
		{
		    try {if (chSession != null) chSession.closeIfLocal();} catch (Exception e) {logger.severe("EXCEPTION: " + e.getMessage()); logger.severe(e);}
		}

		logger.log(Level.INFO,"Exit");
		return(retList);
	}

	public int getEnableSectionMax(Long enablePubId) throws Exception {
		PreparedStatement countSt = null;
		ResultSet countRs = null;
		int count = 0;
		CustomDbConnection customConnection = null;
		try {
			logger.log(Level.FINE,"Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// The recursive query walks the section tree from the roots (parentId 0, level 0) and
			// takes the deepest level. With roots, children and grandchildren, the maximum is 2
			// and the method returns 3. A publication with no root sections gives a NULL maximum,
			// which getInt reads as 0, so the method returns 1.
			String countQuery = "WITH DirectReports (parentId, id, Level1) AS (SELECT s.parentId, s.id, 0 as Level1 FROM b_enable_pub_section s WHERE parentId =0 and publicationId="
					+ enablePubId + " UNION ALL SELECT s.parentId, s.id, Level1 + 1 FROM b_enable_pub_section s INNER JOIN DirectReports d ON s.parentId = d.id) SELECT max(Level1) FROM DirectReports";
			logger.log(Level.FINE,"countQuery: " + countQuery);
			countSt = conn.prepareStatement(countQuery);
			countRs = countSt.executeQuery();

			// An aggregate query without GROUP BY always yields exactly one row, so next() is not
			// checked.
			countRs.next();
			count = countRs.getInt(1);
			return count + 1; //accounting for 0 starting index

		} catch (Exception ex) {
			// The exception is passed to the caller unwrapped, unlike the Hibernate-based methods,
			// which wrap it in CatalogException.
			throw ex;
		} finally {
			if (countRs != null)
				countRs.close();
			if (countSt != null)
				countSt.close();
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ignore) {
			}
		}
	}

	public BenablePub getEnablePub(Long id, Bsession bsession) throws CatalogException
	{
		BenablePub retObj = null;
		CustomHibernateSession chSession = null;
		try {
			logger.log(Level.INFO,"Enter - id: " + id);
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session =chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(); 
			SearchCriteria mySearchCriteria = new SearchCriteria("Id", "=", id);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BenablePub> list = DataAccessHelper.executeQuery(bsession, session, new BenablePub(), searchCriteria, sortCriteria);
			// Anything other than exactly one match returns null rather than throwing.
			if (list.size() == 1)
			{
				retObj = list.get(0);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {id, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubGroup", vargs, e, bsession);
		}
		finally
		{
		    try {if (chSession != null) chSession.closeIfLocal();} catch (Exception e) {logger.severe("EXCEPTION: " + e.getMessage()); logger.severe(e);}
		}
		logger.log(Level.INFO,"Exit");
		return(retObj);
	}

	public List<BenablePubProduct> getEnableProductByPubId(Long enablePubId, Bsession bsession) throws CatalogException {
		List<BenablePubProduct> retList = new ArrayList<BenablePubProduct>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("publicationId", "=", enablePubId);
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			// Products come back in ascending sequenceNo order.
			SortCriteria sortCriteria = new SortCriteria("sequenceNo");
			sortCriteria.setAscending();
			sortCriteriaList.add(sortCriteria);

			retList = DataAccessHelper.executeQuery(bsession, session, new BenablePubProduct(), searchCriteriaList, sortCriteriaList);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {enablePubId, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubGroup", vargs, e, bsession);
		}
		finally {
		    try {if (chSession != null) chSession.closeIfLocal();} catch (Exception e) {logger.severe("EXCEPTION: " + e.getMessage()); logger.severe(e);}
		}
		logger.log(Level.INFO,"Exit");
		return(retList);
	}

	public List<BenablePubItemSeq> getEnableItemByPubId(Long enablePubId, Bsession bsession) throws CatalogException {
		List<BenablePubItemSeq> retList = new ArrayList<BenablePubItemSeq>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("publicationId", "=", enablePubId);
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortCriteria = new SortCriteria("sequenceNo");
			sortCriteria.setAscending();
			sortCriteriaList.add(sortCriteria);

			retList = DataAccessHelper.executeQuery(bsession, session, new BenablePubItemSeq(), searchCriteriaList, sortCriteriaList);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {enablePubId, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubGroup", vargs, e, bsession);
		}
		finally {
		    try {if (chSession != null) chSession.closeIfLocal();} catch (Exception e) {logger.severe("EXCEPTION: " + e.getMessage()); logger.severe(e);}
		}
		logger.log(Level.INFO,"Exit");
		return(retList);
	}

	public List<BenablePubSection> getEnableSectionByPubId(Long enablePubId, Bsession bsession) throws CatalogException
	{
		List<BenablePubSection> retList = null;
		CustomHibernateSession chSession = null;
		try {
			logger.log(Level.INFO,"Enter - id: " + enablePubId);
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("publicationId", "=", enablePubId);
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			// Sections are ordered by parent, then by sequence within a parent, so siblings come
			// out together in their saved order.
			SortCriteria sortCriteria = new SortCriteria("parentId");
			sortCriteria.setAscending();
			sortCriteriaList.add(sortCriteria);
			sortCriteria = new SortCriteria("sequenceNo");
			sortCriteria.setAscending();
			sortCriteriaList.add(sortCriteria);

			retList = DataAccessHelper.executeQuery(bsession, session, new BenablePubSection(), searchCriteriaList, sortCriteriaList);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {enablePubId, e.getMessage()};
			throw new CatalogException("pub.facade", "pub.facade.error.getEnablePubGroup", vargs, e, bsession);
		}
		finally {
		    try {if (chSession != null) chSession.closeIfLocal();} catch (Exception e) {logger.severe("EXCEPTION: " + e.getMessage()); logger.severe(e);}
		}

		logger.log(Level.INFO,"Exit");
		return(retList);
	}

	public List<Long> getRootRepoItemIdSetFromEnablePub(BenablePub enablePub, Bsession bsession) throws Exception
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		List<Long> itemIdList = new ArrayList<Long>();
		CustomDbConnection customConnection = null;
		try {
			logger.log(Level.FINE,"Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			MasterRepositoryObject rootRepoObj = rf_.getMasterRepository(enablePub.getRootRepositoryId(), bsession);
			HashMap<Long, BformatAttr> pkAttrMap = rootRepoObj.getPkFormatAttrMap();
			// The root repository must have a key-part 1 entry, because its attribute id is read
			// without a null check. Parts 2 to 5 are optional and joined with "and". With part 1
			// on attribute 12 and part 2 on 15, the clause is "pp.PK1=sn.f_12 and pp.PK2=sn.f_15".
			BformatAttr pkAttr = pkAttrMap.get((long) 1);
			String pkStr = "pp.PK1=sn.f_" + pkAttr.getFormatAttrId();
			pkAttr = pkAttrMap.get((long) 2);
			if (pkAttr != null)
				pkStr += " and pp.PK2=sn.f_" + pkAttr.getFormatAttrId();
			pkAttr = pkAttrMap.get((long) 3);
			if (pkAttr != null)
				pkStr += " and pp.PK3=sn.f_" + pkAttr.getFormatAttrId();
			pkAttr = pkAttrMap.get((long) 4);
			if (pkAttr != null)
				pkStr += " and pp.PK4=sn.f_" + pkAttr.getFormatAttrId();
			pkAttr = pkAttrMap.get((long) 5);
			if (pkAttr != null)
				pkStr += " and pp.PK5=sn.f_" + pkAttr.getFormatAttrId();
			// The snapshot table name carries the root repository id. One id is added per matching
			// product row, and the list is not de-duplicated.
			String countQuery = "select sn.ITEM_ID from enable_pub_product pp, enable_pub_section ps, B_SNAPSHOT_"
					+ enablePub.getRootRepositoryId() + " sn where " + "ps.publicationid=" + enablePub.getId()
					+ " and  ps.id=pp.sectionid and (" + pkStr + ")";
			logger.log(Level.FINE,"countQuery: " + countQuery);
			st = conn.prepareStatement(countQuery);
			rs = st.executeQuery();
			while (rs.next()) {
				itemIdList.add(rs.getLong(1));
			}
			return (itemIdList);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ignore) {
			}
		}
	}

    /**
     * get Pub context information by pub context Id.  
     * 
     * @param pubContextId
     * @param bsession
     * @return BpubContext indicated by the id
     * @throws Exception
     */
	public BpubContext getPubContext(Long pubContextId, Bsession bsession)
			throws Exception {
		BpubContext pubContext = null;
		CustomHibernateSession chSession = null;
		logger.info("Enter - ");
		try {
			// try to load from memory first
			pubContext = DataCacheManager.getExportTemplate(bsession.getBuser().getUserId(), pubContextId, bsession);
			if (pubContext != null) {
				return pubContext;
			}
			
			// not in memory, load from db
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("pubContextId",
					"=", pubContextId);
			searchCriteriaList.add(searchCriteria);
			ArrayList<com.mitevan.epim.shared.da.SortCriteria> sortCriteriaList = new ArrayList<com.mitevan.epim.shared.da.SortCriteria>();
			List<BpubContext> pubContextList = (List<BpubContext>) DataAccessHelper
					.executeQuery(bsession, session, new BpubContext(),
							searchCriteriaList, sortCriteriaList);
			// Zero matches and duplicate matches both count as not found. That CatalogException is
			// rethrown unchanged below rather than wrapped.
			if (pubContextList == null || pubContextList.size() != 1) {
				Object[] vargs = { pubContextId };
				throw new CatalogException("pub.facade",
						"pub.facade.error.getPubContext.notFound", vargs,
						bsession);
			}
			pubContext = pubContextList.get(0);
			loadPubContextRepoInfo(pubContext, bsession, session);
			loadPubContextMappingInfo(pubContext, bsession, session);
			if (pubContext != null) {
				// Walking every map rep and its link relations, and below every mapping and its
				// details, loads these collections while the session is still open. The object is
				// then cached and returned after closeIfLocal has run.
				Iterator iter = pubContext.getBpubContextMapReps().iterator();
				while (iter.hasNext()) {
					BpubContextMapRep mapRep = (BpubContextMapRep) iter.next();
					Iterator linkIter = mapRep.getBpubCmRepLinkrels().iterator();
					while (linkIter.hasNext())
						linkIter.next();
				}
			}
			Iterator iter = pubContext.getBpubContextMappings().iterator();
			while (iter.hasNext()) 
			{
		        BpubContextMapping mapping = (BpubContextMapping)iter.next();		
		        Iterator linkIter = mapping.getBpubMappingDetails().iterator();
		        while (linkIter.hasNext())
		        	linkIter.next();
			}
			// The object is cached only after it is fully loaded. If any earlier step throws,
			// nothing is cached.
			DataCacheManager.putExportTemplate(bsession.getBuser().getUserId(), pubContext);
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { pubContextId, e.getMessage() };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContext;
	}

}
