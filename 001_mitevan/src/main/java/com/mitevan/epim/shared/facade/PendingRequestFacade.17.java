package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomPendingRequestPreSaveObj;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.BaseExternalPreSavePROFunction;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class PendingRequestFacade extends BaseFacade

{

    private SessionFactory factory;
    private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    private static RepositoryDataFacade repositoryDataFacade =RepositoryDataFacade.getNewInstance();

           /**
     * Get a list BpendingRequestDetail based on the  conditions
     * 
     * @param requestId
     * @param itemId
     * @param getDetail  retrieve detail level info
     * @param bsession
     * @return the matching details, or null
     * @exception CatalogException
     */
    public List<BpendingRequestDetail> getPendingRequestDetailByNameEventIdAndItemId(
            Long requestId, Long itemId, boolean getDetail, Bsession bsession)
            throws CatalogException {
        List<BpendingRequestDetail> retList = null;

        // A null request id returns null before any connection or session is opened.
        if (requestId == null) {
            return null;
        }

        // Provide user caching for hibernate
        CustomDbConnection customConnection = null;
        CustomHibernateSession chSession = null;

        try {
            // do the db connection stuff here
            customConnection = new CustomDbConnection();
            customConnection.getConnection();

            chSession = new CustomHibernateSession(factory);

            Session session = chSession.getSession();
            
            getLogger().log(
                    Level.INFO,
                    new StringBuilder(
                            "Enter - requestId: ").append(requestId).append(" itemId: ").append(
                            itemId).toString());
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

            SearchCriteria searchCriteria = new SearchCriteria(
                    "bpendingRequest.pendingRequestId", "=", requestId);
            searchCriteriaList.add(searchCriteria);

            // Without an item id, every detail of the request is returned.
            if (itemId != null) {
                searchCriteria = new SearchCriteria("itemId", "=", itemId);
                searchCriteriaList.add(searchCriteria);
            }

           retList = DataAccessHelper.executeQuery(bsession, session,
                    new BpendingRequestDetail(), searchCriteriaList, null);

           if (retList == null) {
                return null;
            }

            if (getDetail) {

                // If the attribute collection is lazily mapped, iterating it here, while the
                // Hibernate session is still open, loads it before the finally block closes the
                // session. Removing the loop would leave it unloaded for callers.
                for (BpendingRequestDetail detail : retList) {

                    // walks each detail's attributes; nothing is done with them
                    for (BpendingRequestAttr attr : detail.getBpendingRequestAttrs()) {
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(
                    e.getMessage()).toString());
            Object[] vargs = {requestId, itemId};
            // Every failure in the query is wrapped with the request id and item id as message
            // arguments.
            throw new CatalogException("pendingRequest.facade",
                    "pendingRequest.facade.error.getPendingRequestDetailByPendingRequestIdAndItemId",
                    vargs, e, bsession);
        } finally {
            // The session is closed before the connection. A failure closing the session is
            // rethrown as a CatalogException, while a failure closing the connection is ignored.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(
                        Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(
                        e.getMessage()).toString());
                Object[] vargs = {requestId, itemId};
                throw new CatalogException("pendingRequest.facade",
                        "pendingRequest.facade.error.getPendingRequestDetailByPendingRequestIdAndItemId",
                        vargs, e, bsession);
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }

        // Logged only on the normal path; the two early null returns skip it.
        getLogger().log(Level.INFO, "Exit");
        return retList;
    }

    
    /**
     * Get PendingRequest detail based on the parameter condition
     *
     * @param pendingRequestId
     * @param bsession
     * @return the matching details, or null
     * @throws Exception
     */
      public List<BpendingRequestDetail> getPendingRequestDetail(Long pendingRequestId, Bsession bsession) 
            throws Exception {

        CustomHibernateSession chSession = null;

        // A null id returns null without querying.
        if (pendingRequestId == null) {
            return null;
        }

         getLogger().log(Level.FINE, "Enter");

        // Provide user caching for hibernate
         chSession = new CustomHibernateSession(factory);

        Session session = chSession.getSession();

         getLogger().log(Level.INFO, new StringBuilder("Enter - pendingRequestId: ").append(pendingRequestId).toString());

        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

        SearchCriteria mySearchCriteria = new SearchCriteria(
                "bpendingRequest.pendingRequestId", "=", pendingRequestId);

        searchCriteria.add(mySearchCriteria);

        // An empty sort list is passed, so no ordering is requested.
        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
         List<BpendingRequestDetail> list = DataAccessHelper.executeQuery(bsession, session,
                new BpendingRequestDetail(), searchCriteria, sortCriteria);

        getLogger().log(Level.INFO, "Exit");

        return list;
    }

    /**
     * Runs the configured custom pre-save class on the pending request and the items of allowed
     * repositories. Returns true only when that class reports a change. Any exception is logged
     * and yields false.
     */
    private boolean invokePendingRequestPreSaveFunction(BpendingRequest pendingRequest,
            List<CustomRepositoryItem> itemList,
            HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash,
            Bsession bsession) {
        Long iscustomPRPreSaveClassEnabledInd = null;
        String customPRPreSaveClassName = null;
        ArrayList<CustomRepositoryItem> crItemList = null;
        CustomRepositoryItem crItem = null;
        MasterRepositoryObject curRepo = null;
        Iterator<BpendingRequestDetail> iter = null;
        HashMap<Long, String> repoIdToNameMap = null;
        HashMap<Long, Long> repoIdToProfileIdMap = null;
        MasterRepositoryObject repoObj = null;

        try {
            iscustomPRPreSaveClassEnabledInd = EPIMConstants.getEventCustomPreSaveFuncEnabled();
            // A null or zero indicator means the hook is disabled.
            if (iscustomPRPreSaveClassEnabledInd == null || iscustomPRPreSaveClassEnabledInd == 0) { //Not enabled
                return false;
            }

            customPRPreSaveClassName = EPIMConstants.getEventCustomPreSaveFuncClass();
            if (customPRPreSaveClassName == null || customPRPreSaveClassName.equals("")) {
                return false;
            }

            // When not every repository is allowed and the allow map is empty, no item could pass
            // the per-repository check, so return before loading any item.
            if (EPIMConstants.getEventCustomPreSaveFuncAllowAllRepoFalg() == false &&
                    (EPIMConstants.getEventCustomPreSaveFuncAllowRepoMap() == null ||
                    EPIMConstants.getEventCustomPreSaveFuncAllowRepoMap().size() <= 0)) {
                return false; //allow-all-repos-flag is false but related-repo list is empty
            }

            // Add only allowed repos that could be loaded to the list for the event preSave method.
            // Check if to allow All repos is false and the profileAware repository is not in the list of repos allowed then do not process further.
            //Also create map of loaded repoIds to profileId.
            crItemList = new ArrayList<CustomRepositoryItem>();
            repoIdToNameMap = new HashMap<Long, String>();
            repoIdToProfileIdMap = new HashMap<Long, Long>();
            repoObj = null;
            // The detail map wins when it is non-empty; the item list is used only otherwise. Only
            // the map's keys are read, never the attribute lists.
            if (requestDetailHash != null && requestDetailHash.size() > 0) {
                // get items from the details collection
                iter = requestDetailHash.keySet().iterator();
                
                while (iter.hasNext()) {
                    BpendingRequestDetail requestDetail = (BpendingRequestDetail) iter.next();
                    
                    if (requestDetail.getItemId() == null) {
                        continue;
                    }

                    // A failure on one detail is logged and the loop moves on. Details whose item
                    // or repository id is null are skipped without a log.
                    try {
                        crItem = repositoryDataFacade.getItem(requestDetail.getItemId(), repoObj, bsession);
                        if (crItem == null) {
                            continue;
                        } else if (crItem != null && crItem.getRepositoryId() != null) {
                            // The name map doubles as a per-call cache, so each allowed repository
                            // is fetched once. Missing or disallowed repositories are never put in
                            // it, so they are fetched again for every item that points at them.
                            if (repoIdToNameMap.get(crItem.getRepositoryId()) == null) {
                                curRepo = repositoryFacade.getMasterRepository(crItem.getRepositoryId(), bsession);
                                
                                if (curRepo == null) {
                                }
                                else if (EPIMConstants.getEventCustomPreSaveFuncAllowAllRepoFalg() == false && 
                                        EPIMConstants.getEventCustomPreSaveFuncAllowRepoMap().get(curRepo.getMasterRepository().getName()) == null) {
                                    getLogger().info(new StringBuilder("Repo not allowed for custom event preSave func, repo name: ")
                                        .append(curRepo.getMasterRepository().getName()).toString());
                                }
                                else {
                                    repoIdToNameMap.put(curRepo.getMasterRepository().getRepositoryId(), curRepo.getMasterRepository().getName());
                                    repoIdToProfileIdMap.put(curRepo.getMasterRepository().getRepositoryId(), curRepo.getMasterRepository().
                                        getBprofile().getProfileId());
                                }
                            }
                            
                            // An item is kept only when its repository is in the map, which means
                            // it loaded and is allowed. This message is also logged for
                            // repositories that were rejected above.
                            if (repoIdToNameMap.get(crItem.getRepositoryId()) == null) {
                                getLogger().severe(new StringBuilder("Fail to load repoId: ").append(crItem.getRepositoryId()).toString());
                            }
                            else {
                                crItemList.add(crItem);
                            }
                        }
                    } catch (Exception ex) {
                        getLogger().severe(ex);
                    }
                }
            }
            else if (itemList != null && itemList.size() > 0) {
                // otherwise use the given item list
                for (Iterator<CustomRepositoryItem> iterator = itemList.iterator(); iterator.hasNext();) {
                    crItem =  (CustomRepositoryItem) iterator.next();
                    if (repoIdToNameMap.get(crItem.getRepositoryId()) == null) {
                        curRepo = repositoryFacade.getMasterRepository(crItem.getRepositoryId(), bsession);

                        if (curRepo == null) {
                        }
                        else if (EPIMConstants.getEventCustomPreSaveFuncAllowAllRepoFalg() == false && 
                                EPIMConstants.getEventCustomPreSaveFuncAllowRepoMap().get(curRepo.getMasterRepository().getName()) == null) {
                            getLogger().info(new StringBuilder("Repo not allowed for custom event preSave func, repo name: ")
                                .append(curRepo.getMasterRepository().getName()).toString());
                        }
                        else {
                            repoIdToNameMap.put(curRepo.getMasterRepository().getRepositoryId(), curRepo.getMasterRepository().getName());
                            repoIdToProfileIdMap.put(curRepo.getMasterRepository().getRepositoryId(), curRepo.getMasterRepository().
                                getBprofile().getProfileId());
                        }

                    }
                    
                    if (repoIdToNameMap.get(crItem.getRepositoryId()) == null) {
                        getLogger().severe(new StringBuilder("Fail to load repoId: ").append(crItem.getRepositoryId()).toString());
                    }
                    else {
                        crItemList.add(crItem);
                    }
                }
            }

            // An empty list is only logged; the custom function is still called with it.
            if (crItemList == null || crItemList.size() <= 0) {
                // Nothing to be sent to the custom preSave function
                getLogger().info(" crItemList is empty for the allowed repos");
            }

            CustomPendingRequestPreSaveObj pendingRequestPreSaveObj =
                    new CustomPendingRequestPreSaveObj(pendingRequest, crItemList,
                    repoIdToNameMap, repoIdToProfileIdMap, bsession);
            
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The class is resolved through the thread's context class loader. It needs a no-arg
            // constructor usable by newInstance and must be a BaseExternalPreSavePROFunction.
            // Otherwise the cast or the load throws, the outer catch logs it, and the method
            // returns false.
            Class externalClassObj = cl.loadClass(customPRPreSaveClassName);

            Object externalClass = externalClassObj.newInstance();
            boolean changedFlag = false;
            getLogger().info(new StringBuilder("Before doPendingRequestPreSave for customPRPreSaveClassName = ").append(customPRPreSaveClassName).toString());
            changedFlag = ((BaseExternalPreSavePROFunction) externalClass).doPendingRequestPreSave(pendingRequestPreSaveObj);
            getLogger().info(new StringBuilder("After doPendingRequestPreSave for customPRPreSaveClassName = ").append(customPRPreSaveClassName).toString());
            
            // Only the effective date, expiration date and external session info are copied back
            // to the caller's request. Other changes made by the custom function are not applied
            // here.
            if (changedFlag) {
                getLogger().info("EffectiveDate changed by the custom preSave funstion...");
                pendingRequest.setEffectiveDate(pendingRequestPreSaveObj.getPendingRequest().getEffectiveDate());
                pendingRequest.setExpirationDate(pendingRequestPreSaveObj.getPendingRequest().getExpirationDate());
                pendingRequest.setExternalSessionInfo(pendingRequestPreSaveObj.getPendingRequest().getExternalSessionInfo());
                return true;
            } else {
                getLogger().info("EffectiveDate not changed by the custom preSave funstion...");
                return false;
            }
        } catch (Exception ex) {
            getLogger().severe(ex);
        }
        return false;
    }

    }
