package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

// Looks up publication contexts, their mappings and the mapping details from the data store.
public class PubFacade {

	private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger(
			"com.mitevan.epim.facade");

	/**
	 * Source of the sessions each method opens through CustomHibernateSession.
	 */
	private SessionFactory factory;

	/**
	 * Get Mapping for given NodeValue
	 * 
	 * @param pubContext
	 * @param codeSetNodeValue
	 *            node value, or "root" for the default root mapping
	 * @param getMappingDetails
	 * @param getDesignElementList
	 * @param bsession
	 * @return the mapping, or null if none matches
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public BpubContextMapping getPubContextMapping(BpubContext pubContext, String codeSetNodeValue,
			boolean getMappingDetails, boolean getDesignElementList, Bsession bsession)
	throws Exception {

		BpubContextMapping pcm = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			// A null context, a context without an id, or a null or empty node value returns null
			// without querying. The session is still opened and closed.
			if (pubContext != null && pubContext.getPubContextId() != null && codeSetNodeValue != null
					&& !"".equals(codeSetNodeValue)) {
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

				SearchCriteria searchCriteria;

				searchCriteriaList = new ArrayList<SearchCriteria>();
				searchCriteria = new SearchCriteria("bpubContext.pubContextId", "=", pubContext
						.getPubContextId());
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);

				if ("root".equals(codeSetNodeValue)) {
					// "root" selects the mapping flagged as the default root, not a mapping whose
					// node value is literally "root".
					searchCriteria = new SearchCriteria("defaultRootInd", "=", new Long(1L));
					searchCriteria.setGroupSameKeys(true);
					searchCriteriaList.add(searchCriteria);
				} else {
					searchCriteria = new SearchCriteria("codeSetNodeValue", "=", codeSetNodeValue);
					searchCriteria.setGroupSameKeys(true);
					searchCriteriaList.add(searchCriteria);
				}

				List<BpubContextMapping> pubContextMappingList = DataAccessHelper.executeQuery(bsession, session,
						new BpubContextMapping(), searchCriteriaList, sortCriteriaList);

				// Two or more mappings with the same node value in one context is an error, not a
				// pick of the first one.
				if (pubContextMappingList.size() > 1) {
					Object[] vargs = { codeSetNodeValue, "More than one mapping has the same Node Value" };
					throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs,
							bsession);
				}
				if (pubContextMappingList.size() == 1) {
					searchCriteriaList = new ArrayList<SearchCriteria>();
					searchCriteria = new SearchCriteria("bpubContextMapping.pubContextMappingId", "=", null);
					searchCriteriaList.add(searchCriteria);
					sortCriteriaList = new ArrayList<SortCriteria>();

					pcm = pubContextMappingList.get(0);
					if ("root".equals(codeSetNodeValue)) {
						// The root mapping is matched by defaultRootInd rather than by its own
						// node value, so "root" is set on the returned object to reflect what the
						// caller asked for.
						pcm.setCodeSetNodeValue("root");
					}
					// The detail criterion was added to the list with a null value. Setting the
					// value on the same object fills in the query criterion, because the list
					// holds that object.
					searchCriteria.setValue(pcm.getPubContextMappingId());
					if (getMappingDetails) {
						List<BpubMappingDetail> pubMappingDetailList = DataAccessHelper.executeQuery(bsession,
								session, new BpubMappingDetail(), searchCriteriaList, sortCriteriaList);
						// An empty or null detail result still sets an empty set, so callers can
						// iterate the details without a null check.
						if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {
							HashSet<BpubMappingDetail> pubMappingDetailSet = new HashSet<BpubMappingDetail>();
							pubMappingDetailSet.addAll(pubMappingDetailList);
							pcm.setBpubMappingDetails(pubMappingDetailSet);
						} else {
							pcm.setBpubMappingDetails(new HashSet<BpubMappingDetail>());
						}
					}
					// Walk the design elements so they are loaded while the session is open
					if (getDesignElementList && (pcm != null)) {
						BstyleMap styleMap;
						Iterator<BdesignElement> iter;
						styleMap = pcm.getBstyleMap();
						iter = styleMap.getBdesignElements().iterator();
						while (iter.hasNext()) {
							iter.next();
						}
					}
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			// CatalogException passes through unchanged to keep its own message key. Any other
			// exception is wrapped with the node value and the original message.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { codeSetNodeValue, e.getMessage() };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e,
						bsession);
			}
		} finally {
			// Close failures are only logged, so they never replace the result or the exception
			// from the try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		// Only reached on success. Every failure leaves through an exception.
		logger.info("Exit");
		return pcm;
	}

	/**
	 * Get Mapping for given mapping id within a publication context
	 * 
	 * @param pubContextId
	 * @param mappingId
	 * @param getMappingDetails
	 * @param bsession
	 * @return the mapping, or null if none matches
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public BpubContextMapping getPubContextMappingById(Long pubContextId, Long mappingId,
			boolean getMappingDetails, Bsession bsession) throws Exception {

		BpubContextMapping pcm = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (pubContextId != null && mappingId != null) {
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

				SearchCriteria searchCriteria;

				searchCriteriaList = new ArrayList<SearchCriteria>();
				searchCriteria = new SearchCriteria("bpubContext.pubContextId", "=", pubContextId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);

				searchCriteria = new SearchCriteria("pubContextMappingId", "=", mappingId);
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);

				List<BpubContextMapping> pubContextMappingList = DataAccessHelper.executeQuery(bsession, session,
						new BpubContextMapping(), searchCriteriaList, sortCriteriaList);

				// Unlike getPubContextMapping, zero or several matches both end in a null result
				// and no error is raised.
				if (pubContextMappingList.size() == 1) {
					searchCriteriaList = new ArrayList<SearchCriteria>();
					searchCriteria = new SearchCriteria("bpubContextMapping.pubContextMappingId", "=", null);
					searchCriteriaList.add(searchCriteria);
					sortCriteriaList = new ArrayList<SortCriteria>();

					pcm = pubContextMappingList.get(0);
					searchCriteria.setValue(pcm.getPubContextMappingId());
					if (getMappingDetails) {
						List<BpubMappingDetail> pubMappingDetailList = DataAccessHelper.executeQuery(bsession,
								session, new BpubMappingDetail(), searchCriteriaList, sortCriteriaList);
						if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {
							HashSet<BpubMappingDetail> pubMappingDetailSet = new HashSet<BpubMappingDetail>();
							pubMappingDetailSet.addAll(pubMappingDetailList);
							pcm.setBpubMappingDetails(pubMappingDetailSet);
						} else {
							pcm.setBpubMappingDetails(new HashSet<BpubMappingDetail>());
						}
					}
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { mappingId, e.getMessage() };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e,
						bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pcm;
	}

	/**
	 * Get the Publication Context using the Repository and the Context Type
	 * 
	 * @param contextType
	 * @param repoId
	 * @param bsession
	 * @param otherSession
	 * @return
	 * @throws Exception
	 */
	public BpubContext getPubContextByGroupTypeAndRepoId(Long contextType, Long repoId, Bsession bsession,
			Session otherSession) throws Exception {
		// Same lookup under another name. The context type is used as the type code.
		return getPubContextByTypeCodeAndRepoId(contextType, repoId, bsession, otherSession);
	}

	/**
	 * Get the Publication Context using the Repository and the Context Type
	 * 
	 * @param contextType
	 * @param repoId
	 * @param bsession
	 * @param otherSession
	 * @return the publication context, or null if none matches
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public BpubContext getPubContextByTypeCodeAndRepoId(Long contextType, Long repoId, Bsession bsession,
			Session otherSession) throws Exception {

		BpubContext pubContext = null;
		// A null contextType or a repoId of 0 returns null before any session is opened.
		if (contextType == null || repoId == 0L) {
			return null;
		}

		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SearchCriteria searchCriteria;

			searchCriteriaList = new ArrayList<SearchCriteria>();
			searchCriteria = new SearchCriteria("bpubContext.typeCode", "=", contextType);
			searchCriteriaList.add(searchCriteria);

			searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repoId);
			searchCriteriaList.add(searchCriteria);

			List<BpubContextMapRep> pubContextMapRepList = DataAccessHelper.executeQuery(bsession, session,
					new BpubContextMapRep(), searchCriteriaList, sortCriteriaList);

			// More than one map rep for the same type code and repository is an error. Zero
			// matches returns null.
			if (pubContextMapRepList.size() > 1) {
				Object[] vargs = { repoId, contextType, "More than one mapping has the same Context Type" };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext.notFound.Type", vargs,
						bsession);
			} else if (pubContextMapRepList.size() == 1) {
				BpubContextMapRep pubContextMapRep = pubContextMapRepList.get(0);
				// The context is reached through its map rep, not queried directly.
				pubContext = pubContextMapRep.getBpubContext();
				// Detach the context and its related objects from the session
				BpubCmRepLinkrel pcRepLinkrel = null;
				Iterator<BpubCmRepLinkrel> linkrelIter = pubContextMapRep.getBpubCmRepLinkrels().iterator();
				while (linkrelIter.hasNext()) {
					pcRepLinkrel = linkrelIter.next();
					if (pcRepLinkrel != null) {
						session.evict(pcRepLinkrel);
					}
				}
				Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
				BpubContextMapRep pcMapRep = null;
				while (iter.hasNext()) {
					pcMapRep = iter.next();
					if (pcMapRep != null) {
						session.evict(pcMapRep);
					}
				}
				// Evicting detaches the context from the session, so changes a caller makes to it
				// are not tracked or flushed by this session. Each linked object is evicted
				// explicitly, the link rows first, then every map rep of the context, then the
				// context itself.
				session.evict(pubContext);
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { repoId, contextType, "More than one mapping has the same Context Type" };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContext.notFound.Type", vargs,
						bsession);
			}
		} finally {
			// Unlike the other methods, a failure in closeIfLocal here is not caught, so it
			// reaches the caller.
			if (chSession != null) {
				chSession.closeIfLocal();
			}
		}
		logger.info("Exit");
		return pubContext;
	}

	/**
	 * Loads a list of publication contexts using repoId and context type code
	 * 
	 * @param repoId
	 *            Repository Id, or null for all repositories
	 * @param contextType
	 *            Type Code of the publication context
	 * @param sortBy
	 *            Name of the field to sort on
	 * @param isLite
	 *            when true, the mapping info is not loaded
	 * @param bsession
	 * @return Returns List<BpubContext>
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<BpubContext> getPubContextListByRepoId(Long repoId, Long contextType, String sortBy,
			boolean isLite, Bsession bsession) throws Exception {

		// Always returned non-null, and empty when nothing matches.
		List<BpubContext> pubContextList = new ArrayList<BpubContext>();
		CustomHibernateSession chSession = null;
		try {
			logger.info("Enter with TypeCode - ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SearchCriteria searchCriteria;

			searchCriteriaList = new ArrayList<SearchCriteria>();
			searchCriteria = new SearchCriteria("typeCode", "=", contextType);
			searchCriteriaList.add(searchCriteria);

			// Without a sort field no sort criterion is passed, so the result order is whatever
			// the query returns.
			if (sortBy != null && sortBy.length() != 0) {
				SortCriteria nameSortCriteria = new SortCriteria(sortBy);
				sortCriteriaList.add(nameSortCriteria);
			}

			List<BpubContext> tempList = DataAccessHelper.executeQuery(bsession, session, new BpubContext(),
					searchCriteriaList, sortCriteriaList);

			if (tempList != null && tempList.size() > 0) {
				for (BpubContext pubContext : tempList) {
					// Only the first map rep of each context is checked against the repository
					Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
					if (iter.hasNext()) {
						BpubContextMapRep pubContextMapRep = iter.next();

						// With a null repoId every context that has at least one map rep is kept.
						// Contexts with no map rep are dropped either way.
						if (repoId != null) {
							if (pubContextMapRep != null
									&& pubContextMapRep.getBmasterRepository().getRepositoryId().intValue() == repoId
											.intValue()) {
								pubContextList.add(pubContext);
							}
						} else {
							pubContextList.add(pubContext);
						}
					}
				}
				// Repository and mapping info are loaded only for the contexts that passed the
				// filter, while the session is still open.
				for (BpubContext pubContext : pubContextList) {
					loadPubContextRepoInfo(pubContext, bsession, session);
					// isLite skips the mapping info. The repository info is always loaded.
					if (!isLite)
						loadPubContextMappingInfo(pubContext, bsession, session);
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { "" };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextList", vargs, e,
						bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextList;
	}

	/**
	 * Get the Map of Mapping ID To corresponding List of Mapping Detail for a given List of Mapping
	 * 
	 * @param pubContextMappingList
	 * @param bsession
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Long, ArrayList<BpubMappingDetail>> getPubContextMappingIdToDetailListMap(
			ArrayList<BpubContextMapping> pubContextMappingList, Bsession bsession) throws Exception {

		HashMap<Long, ArrayList<BpubMappingDetail>> pubContextMappingIdToDetailListMap = new HashMap<Long, ArrayList<BpubMappingDetail>>();

		if (pubContextMappingList == null || pubContextMappingList.size() <= 0) {
			return pubContextMappingIdToDetailListMap;
		}

		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// Build the " (id1,id2,...) " list for the IN clause
			StringBuffer pcMappingIdStrBuf = null;
			BpubContextMapping pcMapping = null;
			Iterator<BpubContextMapping> iterator = pubContextMappingList.iterator();
			while (iterator.hasNext()) {
				pcMapping = iterator.next();
				if (pcMappingIdStrBuf == null) {
					pcMappingIdStrBuf = new StringBuffer(" (");
				} else {
					pcMappingIdStrBuf.append(",");
				}
				pcMappingIdStrBuf.append(pcMapping.getPubContextMappingId().toString());
			}
			// The early return for a null or empty list guarantees at least one id was appended,
			// so the buffer is non-null here. Example: mapping ids 5 and 7 give " (5,7) ".
			pcMappingIdStrBuf.append(") ");

			String orderStr = "";
			String searchCriteriaString = "BpubMappingDetail.bpubContextMapping.pubContextMappingId  IN  "
					+ pcMappingIdStrBuf.toString();

			List<BpubMappingDetail> pcMappingDetailList = DataAccessHelper.executeQuery(bsession, session,
					new BpubMappingDetail(), searchCriteriaString, orderStr);
			if (pcMappingDetailList != null) {
				BpubMappingDetail pubMappingDetail = null;
				Iterator<BpubMappingDetail> pcMappingDetailIterator = pcMappingDetailList.iterator();
				while (pcMappingDetailIterator.hasNext()) {
					pubMappingDetail = pcMappingDetailIterator.next();
					// Details are grouped under their mapping id. Mappings without details get no
					// entry, so get returns null for them. Example: mappings 5 and 7 with two
					// details on 5 give {5=[d1, d2]}.
					ArrayList<BpubMappingDetail> pubMappingDetailList = pubContextMappingIdToDetailListMap
							.get(pubMappingDetail.getBpubContextMapping().getPubContextMappingId());
					if (pubMappingDetailList == null) {
						pubMappingDetailList = new ArrayList<BpubMappingDetail>();
						pubContextMappingIdToDetailListMap.put(pubMappingDetail.getBpubContextMapping()
								.getPubContextMappingId(), pubMappingDetailList);

					}
					pubMappingDetailList.add(pubMappingDetail);
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { e.getMessage() };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e,
						bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextMappingIdToDetailListMap;
	}

	/**
	 * Get the list of mappings for given PubContext
	 * 
	 * @param pubContext
	 * @param getMappingDetails
	 * @param bsession
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<BpubContextMapping> getPubContextMappingList(BpubContext pubContext,
			boolean getMappingDetails, Bsession bsession) throws Exception {

		// Stays null when the context or its id is null, whereas getPubContextListByRepoId always
		// returns a list.
		List<BpubContextMapping> pubContextMappingList = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (pubContext != null && pubContext.getPubContextId() != null) {
				ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

				SearchCriteria searchCriteria;

				searchCriteriaList = new ArrayList<SearchCriteria>();
				searchCriteria = new SearchCriteria("bpubContext.pubContextId", "=", pubContext
						.getPubContextId());
				searchCriteria.setGroupSameKeys(true);
				searchCriteriaList.add(searchCriteria);

				pubContextMappingList = DataAccessHelper.executeQuery(bsession, session,
						new BpubContextMapping(), searchCriteriaList, sortCriteriaList);

				if (getMappingDetails && pubContextMappingList != null && pubContextMappingList.size() > 0) {
					searchCriteriaList = new ArrayList<SearchCriteria>();
					searchCriteria = new SearchCriteria("bpubContextMapping.pubContextMappingId", "=", null);
					searchCriteriaList.add(searchCriteria);
					sortCriteriaList = new ArrayList<SortCriteria>();
					BpubContextMapping pcm = null;
					for (int i = 0; i < pubContextMappingList.size(); i++) {
						pcm = pubContextMappingList.get(i);
						// The one criterion object is reused for every mapping, and its value is
						// replaced before each query. That means one detail query per mapping.
						// getPubContextMappingIdToDetailListMap fetches the details for many
						// mappings in a single query instead.
						searchCriteria.setValue(pcm.getPubContextMappingId());
						List<BpubMappingDetail> pubMappingDetailList = DataAccessHelper.executeQuery(bsession,
								session, new BpubMappingDetail(), searchCriteriaList, sortCriteriaList);
						if (pubMappingDetailList != null && pubMappingDetailList.size() > 0) {
							HashSet<BpubMappingDetail> pubMappingDetailSet = new HashSet<BpubMappingDetail>();
							pubMappingDetailSet.addAll(pubMappingDetailList);
							pcm.setBpubMappingDetails(pubMappingDetailSet);
						} else {
							pcm.setBpubMappingDetails(new HashSet<BpubMappingDetail>());
						}
					}
				}
			}
		} catch (Exception e) {
			logger.severe("EXCEPTION - : " + e.getMessage());
			logger.severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { e.getMessage() };
				throw new CatalogException("pub.facade", "pub.facade.error.getPubContextMapping", vargs, e,
						bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe("EXCEPTION --- : " + e.getMessage());
				logger.severe(e);
			}
		}
		logger.info("Exit");
		return pubContextMappingList;
	}

}
