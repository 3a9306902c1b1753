package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.BaseCustomUpdateAllFunction;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for job-level changes to repository items, run either in bulk through ItemBulkFacade or
 * item by item over a JDBC connection.
 */
public class RepositoryItemFacade extends BaseFacade {

    /**
     * Hibernate session factory used to open the session for the per-item path.
     */
    private SessionFactory factory;

    // Applies an update all, delist all, manage all or delete all job to every item in itemIdList.
    public boolean updateAllItems(final ArrayList<Long> itemIdList, final boolean isMaster, final int jobTypeCode, HashMap<String, String> changedValues, final Long repositoryId, final boolean triggerExternalFunction, final PrintWriter logFileWriter, final Bsession bsession, Long operationUserId, Long operationJobId) throws CatalogException {
        // The method always returns true; every failure that ends the job is thrown as
        // CatalogException.
        getLogger().log(Level.FINE, "Enter");
        // Ids of the items whose dynamic attributes were changed
        final ArrayList<Long> changedItemIdList = new ArrayList<Long>();
        final HashMap<String, String> changedAttrValues = new HashMap<String, String>();
        // Media attribute values keyed by format attribute id
        final HashMap<Long, Object> mediaMappingHash = new HashMap<Long, Object>();
        CustomItemId cid = null;
        Session session = null;
        Connection conn = null;
        CustomDbConnection customConnection = null;
        String repositoryName = "";
        CustomHibernateSession chSession = null;
        boolean hasCustomUpdateAllFunctionFlag = false;
        Object customUpdateAllClassObj = null;
        boolean customTriggerOption = true;
        // Custom updateAll function objects keyed by the changed value that names them
        final HashMap<String, Object> customUpdateAllFunctionObjMap = new HashMap<String, Object>();
        // This hash map holds the related trigger flag for the previous hash map
        final HashMap<String, String> customUpdateAllFunctionTriggerOptionMap = new HashMap<String, String>();
        HashMap<Long, BformatAttr> formatAttrIdToObjMap = null;
        HashMap<String, BformatAttr> formatAttrNameToObjMap = null;
        // Check whether there is a custom updateAll function
        if (changedValues != null) {
            final Iterator<String> changedValuesIterator = changedValues.values().iterator();
            String curUpdateAllVal = "";
            // Scan all the attr values to see whether one of them contains the name of the custom classname
            while(changedValuesIterator.hasNext()) {
                curUpdateAllVal = changedValuesIterator.next();
                // Only values that begin with "CustomUpdateAllClass=" count. Any such value sends
                // the job, whatever its type, to the per-item path below instead of
                // ItemBulkFacade. The full value is the map key, so a class named by several
                // attributes is set up once.
                if(curUpdateAllVal != null &&
                        curUpdateAllVal.startsWith("CustomUpdateAllClass=")) {
                    hasCustomUpdateAllFunctionFlag = true;
                    customUpdateAllClassObj = customUpdateAllFunctionObjMap.get(curUpdateAllVal);
                    if(customUpdateAllClassObj == null) {
                        // Get the class info
                        getCustomUpdateAllFunctionInfo(curUpdateAllVal, customUpdateAllFunctionObjMap, customUpdateAllFunctionTriggerOptionMap, bsession);
                    }
                }
            }
        }
        // Null ids become 0, so the bulk calls always receive a value.
        if(operationUserId == null) {
            operationUserId = new Long(0L);
        }
        if(operationJobId == null) {
            operationJobId = new Long(0L);
        }
        final RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        // Bulk jobs go through ItemBulkFacade, unless it is a custom update all function
        if (!hasCustomUpdateAllFunctionFlag && (jobTypeCode == 6 || jobTypeCode == 7 || jobTypeCode == 5 || jobTypeCode == 9)) {
            if (jobTypeCode == 5) {
                // update all
                try {
                    getLogger().log(Level.FINE, "Enter");
                    customConnection = new CustomDbConnection();
                    conn = customConnection.getConnection();
                    final ItemBulkFacade ibf = new ItemBulkFacade();
                    repositoryName = getRepositoryName(repositoryId, conn, isMaster);
                    final HashMap<String, Object> snapshotDataMap = ibf.convertToSnapshotObjects(repositoryId, changedValues, bsession);
                    MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repositoryId, bsession);
                    // When logAnySnapshotProblems returns false, nothing is updated, yet the
                    // method still returns true.
                    boolean continueProcessing = logAnySnapshotProblems(changedValues, snapshotDataMap, logFileWriter, mro);
                    if (continueProcessing) {
                        ibf.updateItemsBulk(repositoryId, repositoryName, itemIdList, changedValues, snapshotDataMap, triggerExternalFunction, bsession, operationUserId, operationJobId);
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "updateAll failed.");
                    getLogger().log(Level.SEVERE, e.getMessage());
                    logFileWriter.println(" .. Error: updateAll failed." + e.getMessage());
                    Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "catalog.updateAll.failed", vargs, e, bsession);
                } finally {
                    try {
                        if (customConnection != null) {
                            customConnection.closeIfLocal();
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (jobTypeCode == 6) {
                // delist all
                try {
                    getLogger().log(Level.FINE, "Enter");
                    customConnection = new CustomDbConnection();
                    conn = customConnection.getConnection();
                    final ItemBulkFacade ibf = new ItemBulkFacade();
                    repositoryName = getRepositoryName(repositoryId, conn, isMaster);
                    // Delist writes RECORD_STATE 3 into the caller's map when one is given, so the
                    // caller sees that entry afterwards. No snapshot data is passed and the
                    // external trigger is not used.
                    if (changedValues == null) {
                        changedValues = new HashMap<String, String>();
                    }
                    changedValues.put("RECORD_STATE", new Integer(3).toString());

                    ibf.updateItemsBulk(repositoryId, repositoryName, itemIdList, changedValues, null, false, bsession, operationUserId, operationJobId);

                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "delistAll failed.");
                    getLogger().log(Level.SEVERE, e.getMessage());
                    logFileWriter.println(" .. Error: delistAll failed." + e.getMessage());
                    Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "catalog.updateAll.failed", vargs, e, bsession);
                } finally {
                    try {
                        if (customConnection != null) {
                            customConnection.closeIfLocal();
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (jobTypeCode == 9) {
                // manage all
                try {
                    getLogger().log(Level.FINE, "Enter - jobTypeCode is JOB_TYPE_CODE_STATE_MANAGE_ALL");
                    customConnection = new CustomDbConnection();
                    conn = customConnection.getConnection();
                    final ItemBulkFacade ibf = new ItemBulkFacade();
                    repositoryName = getRepositoryName(repositoryId, conn, isMaster);
                    // Manage all passes the map returned by fixChangedValues and never triggers
                    // the external function.
                    final HashMap<String, String> changedValuesToUse = fixChangedValues(changedValues);
                    ibf.updateItemsBulk(repositoryId, repositoryName, itemIdList, changedValuesToUse, null, false, bsession, operationUserId, operationJobId);
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "delistAll failed.");
                    getLogger().log(Level.SEVERE, e.getMessage());
                    logFileWriter.println(" .. Error: delistAll failed." + e.getMessage());
                    Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "catalog.updateAll.failed", vargs, e, bsession);
                } finally {
                    try {
                        if (customConnection != null) {
                            customConnection.closeIfLocal();
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (jobTypeCode == 7) {
                // delete all
                try {
                    getLogger().log(Level.FINE, "Enter");
                    customConnection = new CustomDbConnection();
                    conn = customConnection.getConnection();
                    final ItemBulkFacade ibf = new ItemBulkFacade();
                    repositoryName = getRepositoryName(repositoryId, conn, isMaster);
                    // A null list only skips this log line; it is still passed to deleteItemsBulk.
                    if (itemIdList != null) {
                        logFileWriter.println("UpdateAll job:delete " + itemIdList.size() + " items for repository:" + repositoryName);
                    }
                    ibf.deleteItemsBulk(repositoryId, repositoryName, itemIdList, triggerExternalFunction, bsession, operationUserId, operationJobId);
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "deleteAll failed.");
                    getLogger().log(Level.SEVERE, e.getMessage());
                    logFileWriter.println(" .. Error: deleteAll failed." + e.getMessage());
                    Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "catalog.updateAll.failed", vargs, e, bsession);
                } finally {
                    try {
                        if (customConnection != null) {
                            customConnection.closeIfLocal();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Each bulk branch either reaches this return or throws CatalogException.
            return true;
        } else {
            try {
                getLogger().log(Level.FINE, "Enter");
                chSession = new CustomHibernateSession(this.factory);
                session = chSession.getSession();
                // Outside SQL Server the job opens its own JDBC connection with the
                // DataAccessManager credentials.
                if (DataAccessHelper.isSQLServer == false){
                    final String url = DataAccessManager.getUrl();
                    final String username = DataAccessManager.getUser();
                    final String password = DataAccessManager.getPassword();
                    conn = DriverManager.getConnection(url, username, password);
                }
                // With auto-commit off, all statements for one item take effect together at the
                // commit that ends that item.
                conn.setAutoCommit(false);
                repositoryName = getRepositoryName(repositoryId, conn, isMaster);
                MasterRepositoryObject masterRepositoryObj = null;
                // A custom update all function receives the repository's format attributes keyed
                // both by id and by name. The maps are built once here rather than once per item.
                if(jobTypeCode == 5 && hasCustomUpdateAllFunctionFlag   ) {
                    if(masterRepositoryObj == null) {
                        masterRepositoryObj = RepositoryFacade.getInstance().getMasterRepository(repositoryId, bsession);
                    }
                    formatAttrIdToObjMap = new HashMap<Long, BformatAttr>();
                    formatAttrNameToObjMap = new HashMap<String, BformatAttr>();
                    final List<BrepositoryFmtAttrMapping> mappingList =  masterRepositoryObj.getRepositoryFmtAttrMappingList();
                    Iterator<BrepositoryFmtAttrMapping> iterator = mappingList.iterator();
                    BrepositoryFmtAttrMapping mapping = null;
                    while(iterator.hasNext()) {
                        mapping = iterator.next();
                        formatAttrIdToObjMap.put(mapping.getBformatAttr().getFormatAttrId(), mapping.getBformatAttr());
                        formatAttrNameToObjMap.put(mapping.getBformatAttr().getName(), mapping.getBformatAttr());
                    }
                }
                // The master repository is needed below to read each item before deletion when the
                // external function is triggered.
                if(jobTypeCode == 7 && isMaster && triggerExternalFunction && masterRepositoryObj == null) {
                    masterRepositoryObj = RepositoryFacade.getInstance().getMasterRepository(repositoryId, bsession);
                }
                final Iterator<Long> itemIdIter = itemIdList.iterator();
                while (itemIdIter.hasNext()) {
                    final Long itemId = itemIdIter.next();
                    final ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                    final SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
                    searchCriteria.add(sCri1);
                    CustomRepositoryItem currentDeleteItem = null;
                    // In the per-item path, code 7 deletes, code 6 delists and every other code, 9
                    // included, applies changedValues.
                    if (jobTypeCode == 7) {
                        // delete
                        getLogger().log(Level.FINE, "deleting master item " + itemId);
                        final BmasterRepositoryItem masterRepItem = new BmasterRepositoryItem();
                        masterRepItem.setItemId(itemId);
                        masterRepItem.setRepositoryId(repositoryId);
                        // The item is read before deletion so the external function gets its
                        // pre-delete state. If the read fails it is logged, currentDeleteItem
                        // stays null and the delete still goes ahead.
                        if(triggerExternalFunction) {
                            //  Get the current version of the item.
                            try {
                                currentDeleteItem = RepositoryDataFacade.getInstance().getItem(itemId, masterRepositoryObj, false, bsession );
                            } catch (final Exception ex) {
                                getLogger().severe("Fail to get the CustomRepositoryItem obj for the itemId " + itemId + " (to be deleted. Exception : " + ex.getMessage());
                                getLogger().severe(ex);
                            }
                        }
                        // The master row goes first. The snapshot, customer, media, saved set,
                        // pending request and link rows for the item follow in the same
                        // transaction.
                        masterRepItem.delete(conn, bsession);
                        final MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repositoryId, bsession);
                        performSnapshotDelete(itemId, mro.getMasterRepository(), bsession, conn);
                        if (itemId != null) {
                            String qry = "delete from B_CUSTOMER_REPOSITORY_ITEM where MASTER_REP_ITEM_ID = " + itemId.longValue();
                            PreparedStatement statement2 = conn.prepareStatement(qry);
                            statement2.execute();
                            statement2.close();
                            // Delete the media mapping if there are any
                            PreparedStatement st = conn.prepareStatement("DELETE FROM B_MEDIA_MAPPING WHERE ITEM_ID = ? and MASTER_REPOSITORY_ID = ?");
                            st.setLong(1, itemId.longValue());
                            st.setLong(2, repositoryId.longValue());
                            st.execute();
                            st.close();

                            // Saved set entries
                            st = conn.prepareStatement("DELETE FROM B_SAVED_SET_ITEM WHERE ITEM_ID = ? ");
                            st.setLong(1, itemId.longValue());
                            st.execute();
                            st.close();
                            // Remove the pending request attributes, details and emptied requests for the item
                            st = conn.prepareStatement("delete from B_PENDING_REQUEST_ATTR where PENDING_REQUEST_DETAIL_ID in (select PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and prd.ITEM_ID=? and pr.REPOSITORY_ID =?)");
                            st.setLong(1, itemId.longValue());
                            st.setLong(2, repositoryId.longValue());
                            st.execute();
                            st.close();
                            st = conn.prepareStatement("delete from B_PENDING_REQUEST_DETAIL where PENDING_REQUEST_DETAIL_ID in (select prd.PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and prd.ITEM_ID=? and pr.REPOSITORY_ID=?)");
                            st.setLong(1, itemId.longValue());
                            st.setLong(2, repositoryId.longValue());
                            st.execute();
                            st.close();
                            // This removes every request in the repository that has no detail rows
                            // left, not only the ones emptied by this item.
                            st = conn.prepareStatement("delete from B_PENDING_REQUEST where PENDING_REQUEST_ID not in (select prd.PENDING_REQUEST_ID from B_PENDING_REQUEST_DETAIL prd) and REPOSITORY_ID=?");
                            st.setLong(1, repositoryId.longValue());
                            st.execute();
                            st.close();
                            // Remove the repository links and properties of the item
                            deleteRepositoryLinksAndPropertiesForItem(itemId, conn);
                        }
                        // Each deleted item is committed on its own. If a later item fails, the
                        // rollback in the outer catch undoes only that item's uncommitted work,
                        // and earlier deletes remain.
                        conn.commit();
                        // This runs only after the commit, so the item is already removed when the
                        // external function is called with the delete code 3.
                        if(triggerExternalFunction) {
                            final int delete = 3;    // Delete Operation
                            // Invoke the custom function
                            cid = new CustomItemId(itemId, null);
                            invokeExternalFunction(mro, cid, delete, currentDeleteItem, bsession);
                        }
                        // This skips the create-or-update trigger at the end of the loop body.
                        continue;
                    } else {
                        // update
                        BmasterRepositoryItem masterRepItem = null;
                        ItemData itemData = null;
                        // masterRepItem and itemData are loaded only for master repositories.
                        if (isMaster) {
                            getLogger().log(Level.FINE, "getting master item details for " + itemId);
                            masterRepItem = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
                            itemData = new ItemData(masterRepItem);
                        }
                        if (jobTypeCode == 6) {
                            // delist
                            getLogger().log(Level.FINE, "setting to delist for master item " + itemId);
                            // Record state 3 is the same value the bulk delist writes.
                            // changedValues is not applied to a delisted item.
                            masterRepItem.setRecordState(new Long(3L));
                        } else {
                            // update all
                            getLogger().log(Level.FINE, "setting to updated values for master item " + itemId);
                            if (changedValues != null) {
                                final Iterator<String> changedValuesIter = changedValues.keySet().iterator();
                                final RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
                                while (changedValuesIter.hasNext()) {
                                    final String changedKey = changedValuesIter.next();
                                    // Keys starting with "F_" are dynamic attributes kept in the
                                    // item's attribute data. Other keys are matched
                                    // case-insensitively against fixed columns, and keys that
                                    // match none are ignored.
                                    if (changedKey.startsWith("F_")) {
                                        // Dynamic attributes: MEDIA values go to the media mapping,
                                        // all other values update the dynamic item data
                                        boolean isMediaField = false;
                                        try {
                                            final String dataTypeStr = repositoryDataFacade.getAttrDataType(repositoryDataFacade.getFormatAttrIdByFname(changedKey), repositoryId);
                                            if (dataTypeStr != null && dataTypeStr.equals("MEDIA")) {
                                                isMediaField = true;
                                                // Media values are keyed by format attribute id and
                                                // passed to saveOrUpdate. The map lives across items
                                                // and gets the same entries for each one, since
                                                // changedValues does not change.
                                                mediaMappingHash.put(EPIMUtility.getFormatAttrIdFromFName(changedKey), changedValues.get(changedKey));
                                            } else {
                                                final String val = changedValues.get(changedKey);
                                                boolean hasCustomClassFlag = false;
                                                if( val != null && val.startsWith("CustomUpdateAllClass=")) {
                                                    hasCustomClassFlag = true;
                                                }
                                                if(!hasCustomClassFlag) {
                                                    itemData.updateElement(changedKey, val);
                                                } else {
                                                    // The function's returned map takes the place of the
                                                    // single value, and each returned key and value is
                                                    // written to the item. When no function object was
                                                    // loaded for the value, the value is stored as
                                                    // given.
                                                    customUpdateAllClassObj = customUpdateAllFunctionObjMap.get(val);
                                                    final String customTriggerFlagStr = customUpdateAllFunctionTriggerOptionMap.get(val); 
                                                    if(customUpdateAllClassObj != null) {
                                                        final BaseCustomUpdateAllFunction customUpdateAllFunction = (BaseCustomUpdateAllFunction)customUpdateAllClassObj;
                                                        // Invoke the function
                                                        final HashMap<String, String> calculatedAttrValMap = customUpdateAllFunction.doCalculation(masterRepositoryObj, formatAttrIdToObjMap, formatAttrNameToObjMap, itemId, changedKey, changedValues, bsession);
                                                        if(calculatedAttrValMap != null) {
                                                            final Iterator<String> iterator = calculatedAttrValMap.keySet().iterator();
                                                            String curChangedKey = null;
                                                            String curChangedVal = null;
                                                            while(iterator.hasNext()) {
                                                                curChangedKey = iterator.next();
                                                                curChangedVal = calculatedAttrValMap.get(curChangedKey);
                                                                itemData.updateElement(curChangedKey, curChangedVal );
                                                            }
                                                        }
                                                    } else {
                                                        itemData.updateElement(changedKey, val);
                                                    }

                                                    // Once any custom function lacks a trigger option of
                                                    // "true", customTriggerOption stays false for the
                                                    // rest of the job, so no later item fires the create
                                                    // or update external function either.
                                                    if(customTriggerFlagStr == null || !  customTriggerFlagStr.equalsIgnoreCase("true") ) {
                                                        customTriggerOption = false;
                                                    }
                                                }
                                            }
                                        } catch (final Exception e) {
                                            // The attribute lookup failed; store the value under the changed key
                                            itemData.addElement(changedKey, changedValues.get(changedKey));
                                        }
                                        // The item id is appended once per non-media dynamic key,
                                        // so it can repeat in changedItemIdList.
                                        if (!isMediaField) {
                                            changedAttrValues.put(changedKey, changedValues.get(changedKey));
                                            changedItemIdList.add(itemId);
                                        }
                                    } else {
                                        if (changedKey.equalsIgnoreCase("hasErrorInd")) {
                                            // These numeric columns are parsed with new Long. A
                                            // non-numeric value throws outside the per-item save
                                            // try, which rolls back the current item and ends the
                                            // job with CatalogException.
                                            masterRepItem.setHasErrorInd(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("hasErrorInd1")) {
                                            masterRepItem.setHasErrorInd1(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("hasErrorInd2")) {
                                            masterRepItem.setHasErrorInd2(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("hasErrorInd3")) {
                                            masterRepItem.setHasErrorInd3(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("hasErrorInd4")) {
                                            masterRepItem.setHasErrorInd4(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("hasErrorInd5")) {
                                            masterRepItem.setHasErrorInd5(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("validationLevelInd")) {
                                            masterRepItem.setValidationLevelInd(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("recordState")) {
                                            masterRepItem.setRecordState(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("messageId")) {
                                            masterRepItem.setMessageId(changedValues.get(changedKey));
                                        }
                                        if (changedKey.equalsIgnoreCase("productionState")) {
                                            masterRepItem.setProductionState(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("stateUpdateMsg")) {
                                            masterRepItem.setStateUpdateMsg(changedValues.get(changedKey));
                                        }
                                        if (changedKey.equalsIgnoreCase("stateUpdateTime")) {
                                            // The supplied value is ignored and the current time
                                            // is stored instead.
                                            masterRepItem.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
                                        }
                                        if (changedKey.equalsIgnoreCase("workflowState")) {
                                            masterRepItem.setWorkflowState(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("syncAction")) {
                                            masterRepItem.setSyncAction(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("syncActionDelete")) {
                                            masterRepItem.setSyncActionDelete(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("transactionId")) {
                                            masterRepItem.setTransactionId(changedValues.get(changedKey));
                                        }
                                        if (changedKey.equalsIgnoreCase("createdBy")) {
                                            masterRepItem.setCreatedBy(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("securityContextValue")) {
                                            masterRepItem.setSecurityContextValue(new Long(changedValues.get(changedKey)));
                                        }
                                    }
                                }
                            }
                            // Attribute data is written back once, after every key has been
                            // applied.
                            masterRepItem.setAttrData(itemData.getItemText());
                        }
                        // A failure saving one item is written to logFileWriter and the loop goes
                        // on. The item is named by its primary key string for master repositories
                        // and by its raw id otherwise.
                        try {
                            getLogger().log(Level.FINE, "saving master item " + itemId);
                            // Both the item and its attributes are stamped with the session user
                            // and the current time.
                            masterRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
                            masterRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
                            masterRepItem.setAttrLastUpdateBy(bsession.getBuser().getUserId());
                            masterRepItem.setAttrLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

                            masterRepItem.setModifyAction("update");

                            cid = masterRepItem.saveOrUpdate(session, conn, bsession, mediaMappingHash);
                            // Snapshot data is refreshed from the saved attribute data so that it
                            // matches the item.
                            final List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(repositoryId, bsession);
                            final MasterDetailObject mdo = repositoryFacade.getMasterDetail(repositoryId, bsession);
                            final ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = getSnapshotKeyValueList(mdo, masterRepItem, bsession);
                            storeSnapshotData(bsession, itemId, repositoryId, snapshotFmtAttrMappingList, masterRepItem.getAttrData(), false, keyValueFmtAttrMappingList);
                        } catch (final CatalogException ce) {
                            String pkStr = "";
                            if(isMaster) {
                                pkStr = BmasterRepositoryItem.getItemPrimaryKeyString(itemId, conn);
                            } else {
                                pkStr = itemId.toString();
                            }
                            logFileWriter.println(" .. Error: Unable to update Item (" + pkStr + ") due to error: " + ce.getNestedMessages());
                        } catch (final Exception e) {
                            String pkStr = "";
                            if(isMaster) {
                                pkStr = BmasterRepositoryItem.getItemPrimaryKeyString(itemId, conn);
                            } else {
                                pkStr = itemId.toString();
                            }
                            logFileWriter.println(" .. Error: Unable to update Item (" + pkStr + ") due to error: " + e.getMessage());
                        }
                        // This commit runs even when the save above failed and was only logged, so
                        // one bad item does not stop the job.
                        conn.commit();
                    }
                    // The create-or-update function, code 1, fires only when the save produced a
                    // history id, triggering was requested and no custom function turned it off.
                    if (cid != null && cid.getItemHistoryId() != null && triggerExternalFunction && customTriggerOption) {
                        final int createOrUpdate = 1;   // Create Or Update Event
                        invokeExternalFunction(masterRepositoryObj, cid, createOrUpdate, null, bsession);
                    }
                }
                // This is the final commit; each item has already committed inside the loop.
                conn.commit();
            } catch (final Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                try {
                    if (conn != null) {
                        // Only the current item's uncommitted work is rolled back.
                        conn.rollback();
                    }
                } catch (final Exception e1) {
                }
                final Object[] vargs = new Object[0];
                throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsession);
            } finally {
                // A close failure is thrown as a CatalogException, which replaces any exception
                // already leaving the try block.
                try {
                    if (chSession != null) {
                        chSession.closeIfLocal();
                    }
                } catch (final Exception e) {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                    final Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsession);
                }
                try {
                    if (customConnection != null) {
                        customConnection.closeIfLocal();
                    }
                } catch (final Exception e) {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                    final Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsession);
                }
            }

            getLogger().log(Level.FINE, "Exit");
            return true;
        }
    }

}
