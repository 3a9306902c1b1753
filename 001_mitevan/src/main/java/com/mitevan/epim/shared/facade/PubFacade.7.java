package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Loads publication contexts and fills their child collections with explicit queries instead of
 * relying on mapped associations. Each public method opens a CustomHibernateSession on factory,
 * runs every child query through that one session, and releases it with closeIfLocal in finally,
 * so returned objects already carry their loaded sets.
 */
public class PubFacade {

	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private SessionFactory factory;

	/**
	 * This method is used to get the list of PubContext for this search criteria.
	 */
	public List<BpubContext> getPubContextList(Long pubContextGroupId, Long typeCode, String sortBy, boolean isLite, Bsession bsession) throws Exception {

		List<BpubContext> pubContextList = new ArrayList<BpubContext>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = null;
			if (pubContextGroupId != null) {
				searchCriteria = new SearchCriteria("bpubContextGroup.pubContextGroupId", "=", pubContextGroupId);
				searchCriteriaList.add(searchCriteria);
			}
			if (typeCode != null) {
				searchCriteria = new SearchCriteria("typeCode", "=", typeCode);
				searchCriteriaList.add(searchCriteria);
			}
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();			
			SortCriteria nameSortCriteria = new SortCriteria(sortBy);			
			sortCriteriaList.add(nameSortCriteria);
			
			// query Database and get the list of all pubContexts for this search criteria.
			pubContextList = (List<BpubContext>) DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchCriteriaList, sortCriteriaList);
			
			// The child loaders run inside the still-open session, before closeIfLocal in finally.
			if (pubContextList != null && pubContextList.size() > 0) {
				for (int i=0; i<pubContextList.size(); i++) {
					BpubContext pubContext = (BpubContext) pubContextList.get(i);

					// load the context map reps, linkrels and xml attributes for this context.
					loadPubContextRepoInfo(pubContext, bsession, session);

					// Unless isLite is set, also load the mapping grid info.
					if (!isLite) {
						loadPubContextMappingInfo(pubContext, bsession, session);
					}
				}
			}// pubContextList != null
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);
			// A CatalogException is rethrown unchanged so its own message key is kept. Any other
			// exception is wrapped with the getPubContextList key.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = new Object[] {""};
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					// A failure while releasing the session is only logged, so it neither hides
					// the result nor replaces an exception already thrown.
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextList;
	}

	/**
	 * This method is used to get the list of PubContext for this search criteria.
	 */
	public List<BpubContext> getPubContextList(Long codeSetId, Long repoId, Bsession bsession) throws Exception {

		// Stays null when the map rep query returns null. Otherwise it gets one entry per map rep
		// found, in query order, and duplicate contexts are not removed.
		List<BpubContext> pubContextList = null;
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = new SearchCriteria("bpubContext.bcodeSetByTaxonomyCodeSetId.codeSetId", "=", codeSetId);
			searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repoId);
			searchCriteriaList.add(searchCriteria);

			// query Database and get the list of BpubContextMapRep for repoId
			List<BpubContextMapRep> pubContextMapRepList = (List<BpubContextMapRep>) DataAccessHelper.executeQuery(bsession, session, new BpubContextMapRep(), searchCriteriaList, null);

			if (pubContextMapRepList != null) {
				pubContextList = new ArrayList<BpubContext>();
				Iterator<BpubContextMapRep> iter = pubContextMapRepList.iterator();
				while(iter.hasNext()) {
					BpubContextMapRep mapRep = iter.next();
					pubContextList.add(mapRep.getBpubContext());					
				}
			}
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = new Object[] {};
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextList;
	}

	/**
	 * This method is used to get the list of PubContext for this group type search criteria.
	 * */
	public List<BpubContext> getPubContextListByGroupType(Long pubContextGroupType, String sortBy, boolean isLite, Bsession bsession) throws Exception {
		List<BpubContext> pubContextList = new ArrayList<BpubContext>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = null;
			if (pubContextGroupType != null) {
				searchCriteria = new SearchCriteria("bpubContextGroup.groupType", "=", pubContextGroupType);
				searchCriteriaList.add(searchCriteria);
			}
			
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			// A null sortBy falls back to "name" here; the first overload passes sortBy to
			// SortCriteria as given.
			if (sortBy == null) {
				sortBy = "name";
			}
			SortCriteria nameSortCriteria = new SortCriteria(sortBy);
			sortCriteriaList.add(nameSortCriteria);
			
			// query Database and retrieve the list of all publication context for the above search criteria.
			pubContextList = (List<BpubContext>) DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchCriteriaList, sortCriteriaList);
			if (pubContextList != null && pubContextList.size() > 0) {
				for (int i=0; i<pubContextList.size(); i++) {
					BpubContext pubContext = (BpubContext) pubContextList.get(i);

					// load the context map reps, linkrels and xml attributes for this context.
					loadPubContextRepoInfo(pubContext, bsession, session);

					// Unless isLite is set, also load the mapping grid info.
					if (!isLite) {
						loadPubContextMappingInfo(pubContext, bsession, session);
					}
				}
			}
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = new Object[] {""};
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextList;
	}

	/**
	 * getPubContextListForRepoExport: This method is used to get the list of PubContext for this repoId. The logic is as follows:
	 * 1. Create a list to hold publication context ids for the HQL query
	 * 2. Run a query using DB query to get the publication contexts directly associated with this repoId
	 * 3. Run a query using DB query to get the publication contexts associated to this repoId through linkrel parent repoId
	 * 4. If there are publication contexts for above 2 queries, run HQL query to get the actual publication context hibernate object.
	 * 5. For each of the publication context object, load their corresponding publicationcontextmaprep, linkrel and xml attribute info. 
	 */
	public ArrayList<BpubContext> getPubContextListForRepoExport(Long repoId, String sortBy, boolean isLite, Bsession bsession) throws Exception {
		// Returned as this empty list when no context is linked to repoId, or when the object
		// query returns nothing.
		ArrayList<BpubContext> pubContextList = new ArrayList<BpubContext>(); // a valid empty list if no publication context associated to this repo.
		CustomHibernateSession chSession = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			logger.info("Enter - ");
			ArrayList<Long> pcIdList = new ArrayList<Long>();

			// run the direct and indirect query to get publicationcontext ids and store them in a list for future use				 
			String sql = new StringBuilder("select pcid from ")
	         .append("(select pc.pub_context_id as pcid from b_pub_context pc,b_pub_context_map_rep pcmr ")
	         .append("where pc.pub_context_id=pcmr.pub_context_id and pcmr.master_repository_id = ").append(repoId.intValue()).append(") a ")
	         .append("union ")
	         .append("select pcid from ")
	         .append("(select pc.pub_context_id as pcid from b_pub_context pc,b_pub_context_map_rep pcmr, b_pub_cm_rep_linkrel pcrl, b_link_relationship lr where ")
	         .append("pc.pub_context_id=pcmr.pub_context_id and pcmr.pub_context_map_rep_id=pcrl.pub_context_map_rep_id and ")
	         .append("pcrl.link_relationship_id = lr.link_relationship_id and lr.parent_repository_id=").append(repoId.intValue()).append(" and pcrl.PREV_UUID=pcmr.uuid) b").toString();
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			int cnt = 0;
			
			while(rs.next()) {
				// Ids are read as int and boxed to Long because the IN criterion on pubContextId
				// takes a list of Long.
				int pcid = rs.getInt(1);
				cnt++;
				pcIdList.add(new Long(pcid));	
			}
			// With no ids the object query is skipped entirely, so it is never run with an empty
			// IN list, and the empty list from above is returned.
			if (cnt > 0) {
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				SearchCriteria searchCriteria = null;
				searchCriteria = new SearchCriteria("pubContextId", " IN ", pcIdList);
				searchCriteriaList.add(searchCriteria);
				ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
				// The sort is applied only when sortBy is non-empty; otherwise no sort criterion
				// is passed and the row order is whatever the query returns.
				if (sortBy != null && sortBy.length() != 0) {
					SortCriteria nameSortCriteria = new SortCriteria(sortBy);				  		
					sortCriteriaList.add(nameSortCriteria);
				}
				List<BpubContext> pcList = (List<BpubContext>) DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchCriteriaList, sortCriteriaList);
				
				if (pcList != null && pcList.size() > 0) {
					pubContextList.addAll(pcList);
					// Iterate through the list of publication context and for each publication context load their corresponding publicationcontextmaprep, linkrel and xml attribute info.
					for (int i=0; i<pubContextList.size(); i++) {
						BpubContext pubContext = (BpubContext) pubContextList.get(i);

						// load publication contextmaprep, linkrel and xml attribute info for this pubContext
						loadPubContextRepoInfo(pubContext, bsession, session);

						// Unless isLite is set, also load the mapping grid info.
						if (!isLite) {
							loadPubContextMappingInfo(pubContext, bsession, session);
						}
					}
				}// pcList != null && pcList.size() > 0
			} // cnt > 0
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = new Object[] {""};
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e, bsession);
			}
		} finally {
			// Resources close in reverse order of use: result set, statement, hibernate session,
			// then the JDBC connection the statement was prepared on. Each close has its own try
			// so one failure does not skip the rest.
			try {if(rs != null) rs.close();} catch (Exception e) {}
			try {if(st != null) st.close();} catch (Exception e) {}
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
			try {if(customConnection != null) customConnection.closeIfLocal();} catch (Exception e) {}
		}
		logger.info("Exit");
		return pubContextList;
	}
	
	
	/**
	 * This method is used to get the PubContext object for this search criteria.
	 */
	public BpubContext getPubContext(String pubContextName, boolean isLite, Bsession bsession) throws Exception {
		BpubContext pubContext = null;
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter - ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = new SearchCriteria("name", "=", pubContextName);				
			searchCriteriaList.add(searchCriteria);

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			
			// query DB for publication context for the above search criteria
			List<BpubContext> pubContextList = (List<BpubContext>) DataAccessHelper.executeQuery(bsession, session, new BpubContext(), searchCriteriaList, sortCriteriaList);			

			// retrieve the actual publication context from the list.
			if (pubContextList != null && pubContextList.size() == 1) {
				pubContext = pubContextList.get(0);

				// load the context map reps, linkrels and xml attributes for this context.
				loadPubContextRepoInfo(pubContext, bsession, session);

				// Unless isLite is set, also load the mapping grid info.
				if (!isLite) {
					loadPubContextMappingInfo(pubContext, bsession, session);
				}
			}
		} catch (Exception e) {
			logger.severe(new StringBuilder("EXCEPTION - : ").append(e.getMessage()).toString());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				// The message arguments carry both the searched name and the underlying error
				// text.
				Object[] vargs = new Object[] {pubContextName,e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION --- : ").append(e.getMessage()).toString());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContext;
	}
		
	
   /** This method locates the publication context by its name and the given uuid. */
	public BpubContext getPubContext(String name, String uuid, Bsession bsession) throws Exception {
		BpubContext returnObj = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			logger.info(new StringBuilder("Enter - ").append(name).toString());
			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
			searchMap.put("name", new CustomValueObject(name));
			returnObj = (BpubContext) DataAccessHelper.locateObject(new BpubContext(), searchMap, uuid, bsession, session);
		} catch (Exception e) {
			// Every exception is wrapped here, including a CatalogException, so the caller always
			// sees the getPubContext message key with the name as argument.
			logger.severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = new Object[] { name };
			throw new CatalogException("pub.facade", "pub.facade.error.getPubContext", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = new Object[] { name };
				// Unlike the other methods, a failure while closing is rethrown here. Because it
				// is thrown from finally, it replaces any exception already leaving the try block.
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext", vargs, e, bsession);
			}
		}
		logger.info("Exit");
		return returnObj;
	}


	/**
	 * This method is used to load repository, linkrel and xml info for this pubcontext.
	 */
	private static void loadPubContextRepoInfo(BpubContext pubContext, Bsession bsession, org.hibernate.Session session) throws Exception {		
		ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
		SearchCriteria searchCriteria = new SearchCriteria("bpubContext.pubContextId", "=", pubContext.getPubContextId());				
		searchCriteriaList.add(searchCriteria);
		ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
		// Run query and store the list of BpubContextMapRep into object list variable
		List<BpubContextMapRep> pubContextMapRepList = (List<BpubContextMapRep>) DataAccessHelper.executeQuery(bsession, session, new BpubContextMapRep(), searchCriteriaList, sortCriteriaList);
		if (pubContextMapRepList.size() > 0) {
			// Create search criteria by context map rep id, used for the linkrel query
			searchCriteriaList = new ArrayList<SearchCriteria>();
			// One criterion object is created and its value is reset for each rep. The same list
			// is then used for that rep's linkrel query.
			searchCriteria = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", "=", null);				
			searchCriteriaList.add(searchCriteria);
			sortCriteriaList = new ArrayList<SortCriteria>();

			// run query for all the pubcontextcontextmaprep, and linkrel list and xml attributes for this contextmaprep.
			BpubContextMapRep pubContextMapRep = null;
			for (int i=0; i<pubContextMapRepList.size(); i++) {
				pubContextMapRep = pubContextMapRepList.get(i);
				searchCriteria.setValue(pubContextMapRep.getPubContextMapRepId());
				// run query for the set of xml attributes for this pubcontextcontextmaprep
				
				ArrayList<SearchCriteria> scrXmlList = new ArrayList<SearchCriteria>();
				// Same property path as the linkrel criterion, but it is run against BpubXmlAttr
				// to fetch the attributes attached directly to the map rep.
				SearchCriteria scrXml = new SearchCriteria("bpubContextMapRep.pubContextMapRepId", "=", null);
				scrXmlList.add(scrXml);
				sortCriteriaList = new ArrayList<SortCriteria>();
				scrXml.setValue(pubContextMapRep.getPubContextMapRepId());
				List<BpubXmlAttr> xmlAttrList = (List<BpubXmlAttr>) DataAccessHelper.executeQuery(bsession, session, new BpubXmlAttr(), scrXmlList, sortCriteriaList);
				if (xmlAttrList != null && xmlAttrList.size() > 0) {
					// Results go into a HashSet, so entries equal under the entity's equals and
					// hashCode collapse to one.
					Set<BpubXmlAttr> pxaSet = new HashSet<BpubXmlAttr>();
					pxaSet.addAll(xmlAttrList);
					pubContextMapRep.setBpubXmlAttrs(pxaSet);
				} else {
					pubContextMapRep.setBpubXmlAttrs(new HashSet<BpubXmlAttr>());
				}
				
				// Run query for all links for this pubcontextcontextmaprep.
				List<BpubCmRepLinkrel> pubContextRepLinkrelList = (List<BpubCmRepLinkrel>) DataAccessHelper.executeQuery(bsession, session, new BpubCmRepLinkrel(), searchCriteriaList, sortCriteriaList);

				if (pubContextRepLinkrelList != null && pubContextRepLinkrelList.size() > 0) {
					// run query for the set of xml attributes for this linkrel of this pubcontextcontextmaprep
					ArrayList<SearchCriteria> scXmlList = new ArrayList<SearchCriteria>();
					// One criterion is reused for every linkrel of this rep; only its value
					// changes per iteration.
					SearchCriteria scXml = new SearchCriteria("bpubCmRepLinkrel.pubCmRepLinkrelId", "=", null);
					scXmlList.add(scXml);
					sortCriteriaList = new ArrayList<SortCriteria>();
					Iterator<BpubCmRepLinkrel> pcrlIterator = pubContextRepLinkrelList.iterator();
					BpubCmRepLinkrel pcmlr = null;
					while (pcrlIterator.hasNext()) {
						pcmlr = (BpubCmRepLinkrel)pcrlIterator.next();
						scXml.setValue(pcmlr.getPubCmRepLinkrelId());
						List<BpubXmlAttr> pubXmlAttrList = (List<BpubXmlAttr>) DataAccessHelper.executeQuery(bsession, session, new BpubXmlAttr(), scXmlList, sortCriteriaList);
						if (pubXmlAttrList != null && pubXmlAttrList.size() > 0) {
							Set<BpubXmlAttr> pxaSet = new HashSet<BpubXmlAttr>();
							pxaSet.addAll(pubXmlAttrList);
							pcmlr.setBpubXmlAttrs(pxaSet);
						} else {
							pcmlr.setBpubXmlAttrs(new HashSet<BpubXmlAttr>());
						}
					}
					// store all the linkrel in the pubcontextcontextmaprep
					HashSet<BpubCmRepLinkrel> pubContextRepLinkrelSet = new HashSet<BpubCmRepLinkrel>();
					pubContextRepLinkrelSet.addAll(pubContextRepLinkrelList);
					pubContextMapRep.setBpubCmRepLinkrels(pubContextRepLinkrelSet);
				} else {
					pubContextMapRep.setBpubCmRepLinkrels(new HashSet<BpubCmRepLinkrel>());
				}
			}

			// Store all the pubcontextcontextmaprep
			HashSet<BpubContextMapRep> pubContextMapRepSet = new HashSet<BpubContextMapRep>();
			// Built after the loop so each rep already holds its xml attributes and linkrels.
			pubContextMapRepSet.addAll(pubContextMapRepList);
			pubContext.setBpubContextMapReps(pubContextMapRepSet);
		} else {
			pubContext.setBpubContextMapReps(new HashSet<BpubContextMapRep>());
		}
	}

	/**
	 * This method is used to load mapping grid info for this publication context.
	 */
	private static void loadPubContextMappingInfo(BpubContext pubContext, Bsession bsession, org.hibernate.Session session) throws Exception {
		ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

		// query DB to get all publication context mappings defined for this publication context.
		SearchCriteria searchCriteria = new SearchCriteria("bpubContext.pubContextId", "=", pubContext.getPubContextId());
		searchCriteriaList.add(searchCriteria);
		ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
		List<BpubContextMapping> pubContextMappingList = (List<BpubContextMapping>) DataAccessHelper.executeQuery(bsession, session, new BpubContextMapping(), searchCriteriaList, sortCriteriaList);
		if (pubContextMappingList.size() > 0) {
			// get all the mapping details for this publication context
			String searchCriteriaString = new StringBuilder("BpubMappingDetail.bpubContextMapping.bpubContext.pubContextId = ").append(pubContext.getPubContextId()).toString();
			List<BpubMappingDetail> mappingDetailList = (List<BpubMappingDetail>) DataAccessHelper.executeQuery(bsession, session, new BpubMappingDetail(), searchCriteriaString, null);

			// Now take each of the mapping detail which are specific to publication context mappings and store them in a temp map with pubcontextmapping id as key and list of details as value. 
			HashMap<Long, ArrayList<BpubMappingDetail>> pubContextMappingIdToDetailListMap = new HashMap<Long, ArrayList<BpubMappingDetail>>();
			if (mappingDetailList != null) {
				BpubMappingDetail pubMappingDetail = null;
				ArrayList<BpubMappingDetail> pubMappingDetailList = null;
				Iterator<BpubMappingDetail> pcMappingDetailIterator = mappingDetailList.iterator();

				while (pcMappingDetailIterator.hasNext()) {
					pubMappingDetail = (BpubMappingDetail) pcMappingDetailIterator.next();

					// Groups details by their mapping id. The list is created on first sight of an
					// id and reused afterwards.
					pubMappingDetailList = (ArrayList<BpubMappingDetail>) pubContextMappingIdToDetailListMap.get(pubMappingDetail.getBpubContextMapping().getPubContextMappingId());
					if (pubMappingDetailList == null) {
						pubMappingDetailList = new ArrayList<BpubMappingDetail>();
						pubContextMappingIdToDetailListMap.put(pubMappingDetail.getBpubContextMapping().getPubContextMappingId(), pubMappingDetailList);
					}
					pubMappingDetailList.add(pubMappingDetail);
				}
			}

			// now loop through each of the pub context mappings and store the details list from the map to the corresponding pub context mapping.
			Iterator<BpubContextMapping> iterator = (Iterator<BpubContextMapping>) pubContextMappingList.iterator();
			BpubContextMapping mapping = null;
			ArrayList<BpubMappingDetail> pubMappingDetailList = null;
			while (iterator.hasNext()) {
				mapping = (BpubContextMapping) iterator.next();

				pubMappingDetailList = (ArrayList<BpubMappingDetail>) pubContextMappingIdToDetailListMap.get(mapping.getPubContextMappingId());
				// Every mapping gets a new, non-null set, empty when no details were grouped under
				// its id, so previously held details are replaced.
				HashSet<BpubMappingDetail> pubMappingDetailSet = new HashSet<BpubMappingDetail>();
				if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {
					pubMappingDetailSet.addAll(pubMappingDetailList);
				}
				mapping.setBpubMappingDetails(pubMappingDetailSet);
			}
			HashSet<BpubContextMapping> pubContextMappingSet = new HashSet<BpubContextMapping>();
			pubContextMappingSet.addAll(pubContextMappingList);
			// The mapping set is built after the loop so each mapping already holds its detail
			// set.
			pubContext.setBpubContextMappings(pubContextMappingSet);
		} else {
			pubContext.setBpubContextMappings(new HashSet<BpubContextMapping>());
		}
	}

}
