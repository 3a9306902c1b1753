package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * <p>
 * This class contains a list of methods for various model object C.R.U.D. operations. 
 * </p>
 * 
 * 
 */
public class PubFacade {

	private final static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static com.mitevan.epim.shared.util.EnvironmentManager envMgr = com.mitevan.epim.shared.util.EnvironmentManager.getInstance();
	private SessionFactory factory;

	/**
	 * Stores a StyleMap together with its DesignElements.
	 * 
	 * @param forceChanges Not used by this method.
	 * @param styleMap BstyleMap
	 * @param designElementList List of BdesignElement
	 * @param bsession The Bsession
	 * @return Long StyleMapId.
	 * @throws CatalogException
	 */
	public Long storeStyleMap(boolean forceChanges, 
			BstyleMap styleMap, 
			List<BdesignElement> designElementList,			
			Bsession bsession) 
			throws CatalogException {

		Long styleMapId = null;
		// A missing or empty name is rejected before any session or transaction is opened.
		if (styleMap == null || styleMap.getName() == null || styleMap.getName().equals("")) {
			logger.severe(" styleMap is null or no name.");
			Object[] vargs = {};
			throw new CatalogException("pub.facade", "pub.facade.error.storeStyleMap.invalidStyleMap", vargs, bsession);
		}
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			logger.finest(new StringBuilder("Enter").append(" - ").append("styleMap").append(": ").append(styleMap.getName()).toString());
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			String styleMapName = styleMap.getName();
			styleMapId = styleMap.getStyleMapId();
			StringBuffer errorMsg = new StringBuffer();
			// A true result means another object already uses this name, which leads to the
			// duplicate error at the end.
			if (!DataAccessHelper.doCheckObjectDuplicateName(styleMapName, styleMapId, styleMap, null, bsession,errorMsg)) {
				boolean isNew = false;
				// The child collections are dropped so the style map is written on its own. Design
				// elements reach the database only through the explicit loops below.
				styleMap.setBdesignElements(null);
				styleMap.setBpubContextMappings(null);
				// A null or negative id means the style map is new and needs the create privilege.
				// An existing id needs canEdit instead.
				if (styleMapId == null || (styleMapId != null && styleMapId < 0)) {
					styleMap.setStyleMapId(null);
					isNew = true;
					{
						boolean canCreate = SecurityFacade.getInstance().canCreateObject("BstyleMap", bsession);
						if (!canCreate) {
							Object[] vargs = {envMgr.getMessageByLocale("facade.privilege.action.create",bsession), styleMap.getName()};
							throw new CatalogException("pub.facade", "facade.privilege.error",vargs,bsession);
						}
					}
					styleMap.setCreatedBy(bsession.getBuser().getUserId());
					styleMap.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				} else {
					if (!styleMap.canEdit()) {
						Object[] vargs = {envMgr.getMessageByLocale("facade.privilege.action.edit",bsession), styleMap.getName()};
						throw new CatalogException("pub.facade", "facade.privilege.error",vargs,bsession);
					}
					// An id that is no longer in the database is saved as a new row. The edit
					// privilege has already been checked, and all of its design elements get fresh
					// ids in the new branch.
					if (styleMap.getStyleMapId() != null && !DataAccessHelper.objectExists(styleMap, "styleMapId", styleMap.getStyleMapId(), bsession, session)) {
						styleMap.setStyleMapId(null);
						isNew = true;
					}
				}
				styleMap.setLastUpdateBy(bsession.getBuser().getUserId());
				styleMap.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
				// Pending changes are flushed and the session is emptied before saving. This keeps
				// an instance loaded earlier in this session, for example by the existence check,
				// from clashing with the detached styleMap passed in.
				session.flush();
				session.clear();
				session.saveOrUpdate(styleMap);
				// The id is read after saveOrUpdate, which fills it in for a new row. This value
				// is what the method returns.
				styleMapId = styleMap.getStyleMapId();
				if (isNew) {
					if (designElementList != null && designElementList.size() > 0) {
						BdesignElement designElmObj = null;
						for (int i=0; i<designElementList.size(); i++) {
							designElmObj = (BdesignElement) designElementList.get(i);
							designElmObj.setBstyleMap(styleMap);
							designElmObj.setBpubMappingDetails(null);
							// For a new style map every element id is cleared, so each element is
							// inserted even if it carries an id from elsewhere.
							designElmObj.setDesignElementId(null);
							session.saveOrUpdate(designElmObj);
						}
					}
				} else {
					HashMap<Long, Long> designElmentIdMap = getDesignElementIdMap(styleMap.getStyleMapId(), session);
					if (designElementList != null && designElementList.size() > 0) {
						BdesignElement designElmObj = null;
						for (int i=0; i<designElementList.size(); i++) {
							designElmObj = (BdesignElement) designElementList.get(i);
							// The map holds the ids this style map already has in the database. A
							// successful remove marks the element as kept and updated. A null or
							// unknown id is cleared so it is inserted. Whatever stays in the map
							// afterwards was left out of the list and is deleted below. For
							// example, with stored ids {5, 7, 9} and a list carrying 5, 9 and 12,
							// element 12 is inserted as new and 7 is deleted.
							if (designElmentIdMap.remove(designElmObj.getDesignElementId()) == null) {
								designElmObj.setDesignElementId(null);
							}
							designElmObj.setBstyleMap(styleMap);
							designElmObj.setBpubMappingDetails(null);
							session.saveOrUpdate(designElmObj);
						}
					}
					if (designElmentIdMap != null && designElmentIdMap.size() > 0) {
						ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
						SearchCriteria searchCriteria ;
						searchCriteria = new SearchCriteria("bdesignElement.designElementId", "=", null);
						searchList.add(searchCriteria);
						deleteDesignElements(designElmentIdMap, session);
					}
				}
				// The commit happens only after the style map and all element inserts, updates and
				// deletes succeed. Any exception before this point goes to the rollback in the
				// catch block.
				DataAccessHelper.commitHibernateTrx(trx);
			} else {
				 Object[] vargs = {styleMapName};
				 throw new CatalogException("pub.facade", "pub.facade.error.storeStyleMap.duplicate", vargs, bsession);
			}
		} catch(Exception e) {
			logger.severe(new StringBuilder("EXCEPTION: ").append(" " ).append(e.getMessage()).toString());			
			logger.severe(e);
			try {
				// A failure while rolling back is only logged, so the exception that caused it is
				// the one reported.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe(new StringBuilder("Session EXCEPTION: ").append(" " ).append(ee.getMessage()).toString());
			}
			// A CatalogException already holds a localized message and is rethrown unchanged.
			// Anything else is wrapped with the style map name and its message.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = {styleMap.getName(),e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storeStyleMap", vargs, e, bsession);
			}
		} finally {
			// An exception thrown here replaces any exception already leaving the try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				logger.severe(new StringBuilder("EXCEPTION:-- ").append(e.getMessage()).toString());
				logger.severe(e);
				Object[] vargs = {styleMap.getName(),e.getMessage()};
				throw new CatalogException("pub.facade", "pub.facade.error.storeStyleMap", vargs, e, bsession);
			}
		}
		logger.finest("Exit");
		return styleMapId;
	}

	// ================== Private Utility Methods ==================

	private static int deleteDesignElements(HashMap<Long, ?> designElmentIdMap, Session session) throws Exception {
		int deletedCount = 0;
		if (designElmentIdMap != null && designElmentIdMap.size() > 0) {
			Iterator<Long> iterator = designElmentIdMap.keySet().iterator();
			Long objId = null;
			HashMap<Long, Long> pubMappingDetailIdMap = null;
			BdesignElement delObj = null;
			while (iterator.hasNext()) {
				objId = (Long) iterator.next();
				// Mapping details that point at the design element are removed first, through
				// their own connection, which commits after each row.
				pubMappingDetailIdMap = getPubMappingDetailIdMapByDesignElementId(objId, session);
				if (pubMappingDetailIdMap != null && pubMappingDetailIdMap.size() > 0) {
					deletePubMappingDetails(pubMappingDetailIdMap, session);
				}
				// The delete uses a transient instance that carries only the id, so no load is
				// needed. A failing delete is logged and skipped, and it is not counted.
				delObj = new BdesignElement();
				delObj.setDesignElementId(objId);
				try {
					session.delete(delObj);
					deletedCount++;
				} catch (Exception ex) {
					logger.severe(ex);
				}
			}
		}
		return deletedCount;
	}

	/**
	 * Each mapping's details are deleted before the mapping row, and each row is committed one at
	 * a time. Failures are logged or ignored, and the count holds only rows whose delete ran.
	 */
	private static int deletePubContextMappings(HashMap<Long, ?> pubContextMappingIdMap, Session session) throws Exception {
		int deletedCount = 0;
		CustomDbConnection customConnection = null;
		java.sql.PreparedStatement st = null;
		try {
			customConnection = new CustomDbConnection();
			java.sql.Connection conn = customConnection.getConnection();
			if (pubContextMappingIdMap != null && pubContextMappingIdMap.size() > 0) {
				Iterator<Long> iterator = pubContextMappingIdMap.keySet().iterator();
				Long objId = null;
				HashMap<Long, Long> pubMappingDetailIdMap = null;
				while (iterator.hasNext()) {
					objId = (Long) iterator.next();
					try {
						pubMappingDetailIdMap = getPubMappingDetailIdMap(objId, session);
						if (pubMappingDetailIdMap != null && pubMappingDetailIdMap.size() > 0) {
							deletePubMappingDetails(pubMappingDetailIdMap, session);
						}
					} catch (Exception ex) {
						logger.severe(ex);
					}
					try {
						st = conn.prepareStatement("Delete from B_PUB_CONTEXT_MAPPING where PUB_CONTEXT_MAPPING_ID="+objId.longValue());
						st.execute();
						conn.commit();
						deletedCount++;
					} catch (Exception ex) {
						logger.severe(ex);
					}
				}
			}
			// A failed flush is ignored, and the count is still returned.
			try {
				session.flush();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		} finally {
			if (st != null) {
				st.close();
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		return deletedCount;
	}


	/**
	 * Children are removed in this order: XML attributes, then link relations, then the
	 * representation itself. Each step logs its own failure, so the later steps still run for that
	 * id.
	 */
	private static int deletePubContextMapReps(HashMap<Long, ?> pubContextMapRepIdMap, Session session) throws Exception {
		int deletedCount = 0;
		if (pubContextMapRepIdMap != null && pubContextMapRepIdMap.size() > 0) {
			Iterator<Long> iterator = pubContextMapRepIdMap.keySet().iterator();
			Long objId = null;
			HashMap<Long,Long> pubXmlAttrIdMap = null;
			HashMap<Long, String> PubCmRepLinkrelIdMap = null;
			BpubContextMapRep delObj = null;
			while (iterator.hasNext()) {
				objId = (Long) iterator.next();
				try {
					pubXmlAttrIdMap = getPubXmlAttrIdMap(objId, session);
					if (pubXmlAttrIdMap != null && pubXmlAttrIdMap.size() > 0) {
						deletePubXmlAttrs(pubXmlAttrIdMap, session);
					}
				} catch (Exception ex) {
					logger.severe(ex);
				}
				try {
					PubCmRepLinkrelIdMap = getPubContextRepLinkrelIdMap(objId, session);
					if (PubCmRepLinkrelIdMap != null && PubCmRepLinkrelIdMap.size() > 0) {
						deletePubContextRepLinkrels(PubCmRepLinkrelIdMap, session);
					}
				} catch (Exception ex) {
					logger.severe(ex);
				}
				delObj = new BpubContextMapRep();
				delObj.setPubContextMapRepId(objId);
				try {
					session.delete(delObj);
					deletedCount++;
				} catch (Exception ex) {
					logger.severe(ex);
				}
			}
		}
		
		try {
			session.flush();
		} catch (Exception e) {
		}
		return deletedCount;
	}
	private static int deletePubContextRepLinkrels(HashMap<Long, ?> repLinkIdMap, Session session) throws Exception {
		int deletedCount = 0;
		if (repLinkIdMap != null && repLinkIdMap.size() > 0) {
			Iterator<Long> iterator = repLinkIdMap.keySet().iterator();
			Long objId = null;
			BpubCmRepLinkrel delObj = null;
			while (iterator.hasNext()) {
				objId = (Long) iterator.next();
				delObj = new BpubCmRepLinkrel();
				delObj.setPubCmRepLinkrelId(objId);
				// The short name read with the id goes onto the delete instance together with the
				// id.
				delObj.setShortName((String)repLinkIdMap.get(objId));
				try {
					session.delete(delObj);
					deletedCount++;
				} catch (Exception ex) {
					logger.severe(ex);
				}
			}
		}
		return deletedCount;
	}
	/**
	 * This overload deletes link relations by id with direct SQL instead of through the session,
	 * committing after each row.
	 */
	private static int deletePubContextRepLinkrels(Set<Long> repLinkIdSet, Session session) throws Exception {
		int deletedCount = 0;
		CustomDbConnection customConnection = null;
		java.sql.PreparedStatement st = null;
		try {
			customConnection = new CustomDbConnection();
			java.sql.Connection conn = customConnection.getConnection();
			if (repLinkIdSet != null && repLinkIdSet.size() > 0) {
				Long objId = null;
				Iterator<Long> iterator = repLinkIdSet.iterator();
				while (iterator.hasNext()) {
					objId = (Long) iterator.next();
					try {
						st = conn.prepareStatement("Delete from B_PUB_CM_REP_LINKREL where PUB_CM_REP_LINKREL_id="+objId.longValue());
						st.execute();
						conn.commit();
						deletedCount++;
					} catch (Exception ex) {
						logger.severe(ex);
					}
				}
			}
			try {
				session.flush();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		} finally {
			if (st != null) {
				st.close();
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		return deletedCount;
	}
	/**
	 * An error on one row is logged and the loop goes on. Errors outside the loop are dropped, and
	 * the count so far is returned.
	 */
	private static int deletePubXmlAttrs(HashMap<Long,Long> pubXmlAttrIdMap, Session session) throws Exception {
		int deletedCount = 0;
		CustomDbConnection customConnection = null;
		java.sql.PreparedStatement st = null;
		try {
			customConnection = new CustomDbConnection();
			java.sql.Connection conn = customConnection.getConnection();
			if (pubXmlAttrIdMap != null && pubXmlAttrIdMap.size() > 0) {
				Iterator<Long> iterator = pubXmlAttrIdMap.keySet().iterator();
				Long objId = null;
				while (iterator.hasNext()) {
					objId = (Long) iterator.next();
					st = conn.prepareStatement("Delete from B_PUB_XML_ATTR where PUB_XML_ATTR_ID="+objId.longValue());
					try {
						st.execute();
						conn.commit();
						deletedCount++;
					} catch (Exception ex) {
						logger.severe(ex);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (st != null) {
				st.close();
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		return deletedCount;
	}
	private static int deletePubMappingDetails(HashMap<Long,?> pubMappingDetailIdMap, Session session) throws Exception {
		int deletedCount = 0;
		java.sql.PreparedStatement st = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			java.sql.Connection conn = customConnection.getConnection();
			if (pubMappingDetailIdMap != null && pubMappingDetailIdMap.size() > 0) {
				Iterator<Long> iterator = pubMappingDetailIdMap.keySet().iterator();
				Long objId = null;
				while (iterator.hasNext()) {
					objId = (Long) iterator.next();
					st = conn.prepareStatement("Delete from B_PUB_MAPPING_DETAIL where PUB_MAPPING_DETAIL_ID="+objId.longValue());
					try {
						st.execute();
						conn.commit();
						deletedCount++;
					} catch (Exception ex) {
						logger.severe(ex);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (st != null) {
				st.close();
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		return deletedCount;
	}

	/**
	 * Each id is both key and value, so the map works as a set on which remove() returns non-null
	 * only for ids owned by the style map.
	 */
	private static HashMap<Long, Long> getDesignElementIdMap(Long styleMapId, Session session) throws Exception {		
		HashMap<Long, Long> designElementIdMap = new HashMap<Long, Long>();
		StringBuffer sqlBuf = new StringBuffer(" select obj.");
		sqlBuf.append("designElementId");
		sqlBuf.append(" from ");
		sqlBuf.append("BdesignElement");
		sqlBuf.append(" as obj where obj.bstyleMap.styleMapId = :obj_id ");
		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", styleMapId);
		List<Long> idList =  (List<Long>) query.list();
		if (idList != null && idList.size() > 0) {
			Long id = null;
			Iterator<Long> idIterator = idList.iterator();
			while (idIterator.hasNext()) {
				id = (Long) idIterator.next();
				designElementIdMap.put(id, id);
			}
		}
		return designElementIdMap;
	}
	private static HashMap<Long, Long> getPubMappingDetailIdMapByDesignElementId(Long designElementId, Session session) throws Exception {
		HashMap<Long, Long> pubMappingDetailIdMap = new HashMap<Long, Long>();
		StringBuffer sqlBuf = new StringBuffer(" select obj.");
		sqlBuf.append("pubMappingDetailId");
		sqlBuf.append(" from ");
		sqlBuf.append("BpubMappingDetail");
		sqlBuf.append(" as obj where obj.bdesignElement.designElementId = :obj_id ");
		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", designElementId);
		List<Long> idList =  (List<Long>)  query.list();
		if (idList != null && idList.size() > 0) {
			Long id = null;
			Iterator<Long> idIterator = idList.iterator();
			while (idIterator.hasNext()) {
				id = (Long) idIterator.next();
				pubMappingDetailIdMap.put(id, id);
			}
		}
		return pubMappingDetailIdMap;
	}
	
	private static HashMap<Long, Long> getPubContextMapRepIdMap(Long pubContextId, Session session) throws Exception {
		HashMap<Long, Long> pubContextMapRepIdMap = new HashMap<Long, Long>();
		StringBuffer sqlBuf = new StringBuffer(" select obj.");
		sqlBuf.append("pubContextMapRepId");
		sqlBuf.append(" from ");
		sqlBuf.append("BpubContextMapRep");
		sqlBuf.append(" as obj where obj.bpubContext.pubContextId = :obj_id ");
		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", pubContextId);
		List<Long> idList =  (List<Long>)  query.list();
		if (idList != null && idList.size() > 0) {
			Long id = null;
			Iterator<Long> idIterator = idList.iterator();
			while (idIterator.hasNext()) {
				id = (Long) idIterator.next();
				pubContextMapRepIdMap.put(id, id);
			}
		}
		return pubContextMapRepIdMap;
	}
	/**
	 * The two-column select returns Object[] rows of {id, shortName}. The short name is kept so
	 * the delete instance can carry it.
	 */
	private static HashMap<Long, String> getPubContextRepLinkrelIdMap(Long pubContextMapRepId, Session session) throws Exception {
		HashMap<Long, String> ContextRepLinkrelIdMap = new HashMap<Long, String>();
		StringBuffer sqlBuf = new StringBuffer(" select obj.");
		sqlBuf.append("pubCmRepLinkrelId");
		sqlBuf.append(" ,obj.");
		sqlBuf.append("shortName");
		sqlBuf.append(" from ");
		sqlBuf.append("BpubCmRepLinkrel");
		sqlBuf.append(" as obj where obj.bpubContextMapRep.pubContextMapRepId = :obj_id ");
		Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_id", pubContextMapRepId);
		List<?> idList =  query.list();
		if (idList != null && idList.size() > 0) {
			Long id = null;
			String shortName = null;
			Object[] row = null;
			Iterator<?> idIterator = idList.iterator();
			while (idIterator.hasNext()) {
				row = (Object[]) idIterator.next();
				id = (Long) row[0];
				shortName = (String) row[1];
				ContextRepLinkrelIdMap.put(id, shortName);
			}
		}
		return ContextRepLinkrelIdMap;
	}
}
