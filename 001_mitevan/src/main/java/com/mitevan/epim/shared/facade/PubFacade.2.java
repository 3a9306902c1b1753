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
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BstyleMapGroup;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for style maps and publishing contexts. Each method opens its own CustomHibernateSession
 * from factory and calls closeIfLocal on it in a finally block. Failures reach callers as
 * CatalogException under the "pub.facade" bundle.
 */
public class PubFacade {

    private static final EPIMLogger logger = EPIMLogManager.getInstance().getLogger(
            "com.mitevan.epim.facade");

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Every CustomHibernateSession in this class is built from this factory.
     */
    private SessionFactory            factory;

    /**
     * Returns style map groups, filtered by group type only when styleMapGroupType is non-null, so
     * a null type returns groups of every type.
     */
    public List<BstyleMapGroup> getStyleMapGroupList(Long styleMapGroupType, String sortBy, Bsession bsession) throws Exception {
        List<BstyleMapGroup> styleMapGroupList = new ArrayList<BstyleMapGroup>();
        CustomHibernateSession chSession = null;

        try {
            logger.info("Enter - ");

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            if (styleMapGroupType != null) {
                SearchCriteria searchCriteria = new SearchCriteria(
                        "groupType", "=", styleMapGroupType);
                searchCriteriaList.add(searchCriteria);
            }
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            // sortBy is passed as is and is the only sort key.
            SortCriteria nameSortCriteria = new SortCriteria(sortBy);
            sortCriteriaList.add(nameSortCriteria);

            styleMapGroupList = (List<BstyleMapGroup>) DataAccessHelper.executeQuery(bsession, session,
                    new BstyleMapGroup(), searchCriteriaList, sortCriteriaList);
        } catch (Exception e) {
            logger.severe("EXCEPTION - : " + e.getMessage());

            logger.severe(e);
            // A CatalogException is rethrown unchanged so its message key is not replaced by the
            // generic getStyleMapGroupList key.
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object vargs[] = { "" };
            throw new CatalogException("pub.facade",
                    "pub.facade.error.getStyleMapGroupList", vargs, e, bsession);
        } finally {
            // A failure while closing is only logged, so it never replaces the returned list or an
            // exception already in flight.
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
        return styleMapGroupList;
    }

    /**
     * Get style map by name
     */
    public BstyleMap getStyleMap(String styleMapName, Bsession bsession) throws CatalogException {
        BstyleMap styleMap = null;
        CustomHibernateSession chSession = null;
        try {
            // A null or empty name returns null before any session is opened; the finally block
            // then sees a null chSession and skips closing.
            if (styleMapName == null || styleMapName.length() == 0) {
                return null;
            }
            logger.log(Level.INFO, "Enter - styleMapName: " + styleMapName);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("name", "="
                    , styleMapName);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<BstyleMap> styleMapList = (List<BstyleMap>) DataAccessHelper.executeQuery(bsession, session,
                    new BstyleMap(), searchCriteria, sortCriteria);

            // Only exactly one match fills styleMap. Zero or several matches return null without
            // loading design elements.
            if ( styleMapList.size() == 1 ) {
                styleMap = styleMapList.get(0);
                // get design element list
                searchCriteria = new ArrayList<SearchCriteria>();
				mySearchCriteria = new SearchCriteria(
						"bstyleMap.styleMapId", "=", styleMap.getStyleMapId());
                searchCriteria.add(mySearchCriteria);
                // Design elements are loaded in a second query on the same session and attached to
                // the style map.
                List<BdesignElement> designElementlList = 
                    (List<BdesignElement>) DataAccessHelper.executeQuery(bsession, session,
                        new BdesignElement(), searchCriteria, new ArrayList<SortCriteria> () );
                if (designElementlList.size() > 0) {
                    // The comparator returns 0 only when it throws, so elements that share a
                    // sequence number are all kept. With seq 2, 2 and 5, the set holds all three
                    // in that order.
                    TreeSet<BdesignElement> designElementSet = new TreeSet<BdesignElement>(
	                            new DesignElementDefaultComparator());
                    designElementSet.addAll(designElementlList); 
                    styleMap.setBdesignElements(designElementSet);
                } else {
                    // An empty result still gets a set, so callers get an empty set, not null.
                    styleMap.setBdesignElements(new HashSet<BdesignElement>());
                }
            }
            
        } catch (Exception e) {
            // Every exception, including a CatalogException, is wrapped under the getStyleMap key
            // with the name and message as arguments.
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = { styleMapName, e.getMessage() };
            throw new CatalogException("pub.facade", "pub.facade.error.getStyleMap", vargs, e, bsession);
        }finally {
            try {
                if (chSession != null) {
                	chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION: " + e.getMessage());
                logger.severe(e);
            }
        }
        logger.log(Level.INFO, "Exit");
        return styleMap;
    }

    /**
     * Get style map by style map ID
     */
    public BstyleMap getStyleMap(Long styleMapId, Bsession bsession) throws CatalogException {
        BstyleMap styleMap = null;
        CustomHibernateSession chSession = null;
        try {
            logger.log(Level.INFO, "Enter - styleMapId: " + styleMapId);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("styleMapId", "=", styleMapId);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<BstyleMap> styleMapList = (List<BstyleMap>) DataAccessHelper.executeQuery(bsession, session,
                    new BstyleMap(), searchCriteria, sortCriteria);

            // Same rule as the lookup by name: only exactly one match returns a style map.
            if ( styleMapList.size() == 1 ) {
                styleMap = styleMapList.get(0);
                // get design element list
                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria(
                        "bstyleMap.styleMapId", "=", styleMap.getStyleMapId());
                searchCriteria.add(mySearchCriteria);
                // sortCriteria is still the empty list from the first query, so design elements
                // come back unsorted before the TreeSet orders them.
                List<BdesignElement> designElementlList = (List<BdesignElement>) DataAccessHelper.executeQuery(
                		bsession, session,
                        new BdesignElement(), searchCriteria, sortCriteria);
                if (designElementlList.size() > 0) {
                    TreeSet<BdesignElement> designElementSet = new TreeSet<BdesignElement>(new DesignElementDefaultComparator());
                    designElementSet.addAll(designElementlList); 
                    styleMap.setBdesignElements(designElementSet);
                } else {
                    styleMap.setBdesignElements(new HashSet<BdesignElement>());
                }
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object vargs[] = { styleMapId, e.getMessage() };
            throw new CatalogException("pub.facade", "pub.facade.error.getStyleMap", vargs, e, bsession);
        }finally {
            try {
                if (chSession != null) {
                	chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION: " + e.getMessage());
                logger.severe(e);
            }
        }
        logger.log(Level.INFO, "Exit");
        return styleMap;
    }

    /**
     * Check if publishing context name is associated with another publishing context
     * Return true if name is associated with another publishing context, returns false
     * if name is not named to a publishing context or if it's named to the given publishing
     * context.
     */
    public boolean isPubContextNameDuplicate(BpubContext pubContext, Bsession bsession) throws CatalogException {
        boolean isDuplicate = false;
        String pubContextName = pubContext.getName();
        Long pubContextId = pubContext.getPubContextId();
        CustomHibernateSession chSession = null;
        try {
            logger.finest("Enter - isPubContextNameDuplicate: " + pubContextName);
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();
            StringBuffer errorMsg = new StringBuffer();
            if (DataAccessHelper.doCheckObjectDuplicateName(pubContextName, pubContextId, pubContext, null, bsession, errorMsg)) {
                isDuplicate = true;
            }
        } catch (Exception e) {
            logger.severe("EXCEPTION:  " + e.getMessage());
            logger.severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object vargs[] = { pubContextName, e.getMessage() };
            throw new CatalogException("pub.facade",
                    "pub.facade.error.storePubContext", vargs, e, bsession);
        } finally {
            // Unlike the read methods, a failure while closing the session is thrown as a
            // CatalogException.
            try {
                if (chSession != null) {
                	chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION:-- " + e.getMessage());
                logger.severe(e);
                Object vargs[] = { pubContextName, e.getMessage() };
                throw new CatalogException("pub.facade",
                        "pub.facade.error.storePubContext", vargs, e, bsession);
            }
        }
        return isDuplicate;
    }

    /**
     * Save the Publishing Context Reference
     * 
     * Input: (1) Publishing Context Reference to be saved Return: (1)
     * Publishing Context Reference saved Exception: (1) If the pubContext 
     * already exist but the user can not edit CatalogException is thrown
     */
    public BpubContext storePubContext(BpubContext pubContext, Bsession bsession) throws CatalogException {
        // A null context or a null or empty name is rejected before any session or transaction is
        // opened.
        if ((pubContext == null) || (pubContext.getName() == null)
                || pubContext.getName().equals("")) {
            logger.severe(" pubContext is null or no name.");
            Object vargs[] = {};
            throw new CatalogException("pub.facade",
                    "pub.facade.error.storePubContext.invalidPubContext", vargs, bsession);
        }

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {
            logger.finest("Enter - pubContext: " + pubContext.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            String pubContextName = pubContext.getName();
            Long pubContextId = pubContext.getPubContextId();
            StringBuffer errorMsg = new StringBuffer();
            // The duplicate check runs after the transaction has begun. On a duplicate, the catch
            // block passes trx to handleSessionException and then rethrows the duplicate error.
            if (DataAccessHelper.doCheckObjectDuplicateName(pubContextName, pubContextId, pubContext, null, bsession, errorMsg)) {
                Object vargs[] = { pubContextName , bsession.getLanguage()};
                throw new CatalogException("pub.facade",
                        "pub.facade.error.storePubContext.duplicate", vargs, bsession);
            }
            
            // A negative id marks a new context. For example, -1 becomes null, so the branch below
            // sets the creator, creation time and a fresh UUID before saveOrUpdate.
            if (pubContextId != null && pubContextId < 0) {
                pubContext.setPubContextId(null);
            }
            if (pubContext.getPubContextId() == null) {
                pubContext.setCreatedBy(bsession.getBuser().getUserId());
                pubContext
                        .setCreationDatetime(new Timestamp(System.currentTimeMillis()));
                String uuid = DataAccessHelper.generateUUID();
                pubContext.setUuid(uuid);
            } else if(!pubContext.canEdit()) {
            	Object vargs[] = { envMgr.getMessageByLocale("facade.privilege.action.edit", bsession), pubContext.getName() };
				throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
            }
            // The last-update fields are set on both insert and update.
            pubContext.setLastUpdateBy(bsession.getBuser().getUserId());
            pubContext.setLastUpdateDatetime(new Timestamp(System
                    .currentTimeMillis()));
            session.saveOrUpdate(pubContext);
            DataAccessHelper.commitHibernateTrx(trx);
            
            // clear cached data
            DataCacheManager.removeExportTemplate(pubContextId);
            
        } catch (Exception e) {
            logger.severe("EXCEPTION:  " + e.getMessage());
            logger.severe(e);
            // A failure while handling the transaction is only logged, so the original exception
            // is still the one thrown.
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                logger.severe("Session EXCEPTION:  " + ee.getMessage());
            }
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object vargs[] = { pubContext.getName(), e.getMessage() };
            throw new CatalogException("pub.facade", "pub.facade.error.storepubContext", vargs
                    , e, bsession);
        } finally {
            try {
                if (chSession != null) {
                	chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION:-- " + e.getMessage());
                logger.severe(e);
                Object vargs[] = { pubContext.getName(), e.getMessage() };
                throw new CatalogException("pub.facade", "pub.facade.error.storepubContext", vargs
                        , e, bsession);
            }
        }
        logger.finest("Exit");
        return pubContext;
    }

	/**
	 * Save the publishing context with its representations and mappings, including mapping details.
	 */
	public Long storePubContext(BpubContext pubContext,
			HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap,
			HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> pubContextMappingToMapDetailsMap, Bsession bsession)
			throws CatalogException {
		// Delegates with saveMappingDetails set to true.
		return storePubContext(pubContext, pubContextRepToLinkRelationsMap, pubContextMappingToMapDetailsMap, true, bsession); 
	}

	/**
	 * @param pubContext - BpubContext to save
	 * @param pubContextRepToLinkRelationsMap - map of BpubContextMapRep to list of BpubCmRepLinkrel
     * @param pubContextMappingToMapDetailsMap - map of BpubContextMapping to list of BpubMappingDetail
	 * @param saveMappingDetails
	 * @param bsession
	 */
	public Long storePubContext(BpubContext pubContext,
			HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap,
            HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>> pubContextMappingToMapDetailsMap,
            boolean saveMappingDetails, Bsession bsession)
			throws CatalogException {
		return storePubContext(pubContext, pubContextRepToLinkRelationsMap, null, pubContextMappingToMapDetailsMap, true, bsession);
	}

	/**
	 * Save the list of BpubXmlAttr of the given publishing context
	 *  
	 * Input: (1) List of BpubXmlAttr to be saved; nothing is done if it is null or empty
	 * Return: (1) void
	 * Exception: (1) If the user can not edit the publishing context
	 */
	public void storePubContextXmlAttrList(BpubContext bObj, List<BpubXmlAttr> xmlAttrList, Bsession bsession)
			throws CatalogException {
		// A null or empty list returns before the session is opened and before canEdit is checked.
		// bObj must be non-null whenever the list has entries.
		if (xmlAttrList == null || xmlAttrList.size() == 0) {
			return;
		}
		Transaction trx = null;
	    CustomHibernateSession chSession = null;
	    try {
			logger.finest("Enter - storePubContextXmlAttrList: ");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			
			// The privilege check runs inside the open transaction. Throwing here sends trx to
			// handleSessionException in the catch block.
			if(!bObj.canEdit()) {
				Object vargs[] = { envMgr.getMessageByLocale("facade.privilege.action.edit", bsession), bObj.getName() };
				throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
			}

			// All attributes are committed together once, at the end. An exception from any save
			// skips the commit.
			for (BpubXmlAttr pxa : xmlAttrList) { 
                session.saveOrUpdate(pxa);
            }
			
			DataAccessHelper.commitHibernateTrx(trx);
							
	    } catch (Exception e) {
			logger.severe("EXCEPTION:  " + e.getMessage());
			logger.severe(e);
			// A failure while handling the transaction is only logged, so the original exception
			// is still the one thrown.
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				logger.severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object vargs[] = { e.getMessage() };
			throw new CatalogException("pub.facade", "pub.facade.error.storePubContextXmlAttr",
					vargs, e, bsession);
		}finally {
            try {
                if (chSession != null) {
                	chSession.closeIfLocal();
                }
            } catch (Exception e) {
                logger.severe("EXCEPTION:-- " + e.getMessage());
                logger.severe(e);
                Object vargs[] = { e.getMessage() };
                throw new CatalogException("pub.facade", "pub.facade.error.storePubContextXmlAttr"
                    , vargs, e, bsession);
            }
        }
		
		logger.finest("Exit");
	}    


    /**
     * Comparator to sort by element_seq_num
     */
    public class DesignElementDefaultComparator implements Comparator<BdesignElement> {
        /**
         * Ordering for the TreeSet of design elements. Both 3 vs 3 and the reverse return 1, so a
         * TreeSet never treats two sequenced elements as the same. Two elements with null sequence
         * numbers give -1. Only an exception yields 0, and then the TreeSet drops the element
         * being added.
         */
        public int compare(BdesignElement elm1, BdesignElement elm2) {
            int retValue = 0;
            try {
                // compare element sequence numbers of the 2 design elements;
                // equal numbers never compare as equal, missing numbers sort first
                if (elm1.getElementSeqNum() != null && elm2.getElementSeqNum() != null) {
                    if (elm1.getElementSeqNum() >= elm2.getElementSeqNum()) {
                        retValue = 1;
                    } else  {
                        retValue = -1;
                    }
                } else if (elm1.getElementSeqNum() != null) {
                	retValue = 1;
                } else  {
                    retValue = -1;
                }
            } catch (Exception e) {
                // if unable to compare, simply return equal.
            }
            return retValue;
        }
    }    
	
}
