package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class RepositoryItemFacade extends BaseFacade {
    private SessionFactory factory;

    /**
     * Replaces searchValue with replaceValue in the listed attributes of every listed item and
     * returns the number of items changed, not the number of values. For example, with three items
     * where two have a match in any attribute, the result is 2.
     */
    public long replaceAllItems(ArrayList<Long> itemIdList, String searchValue, String replaceValue,
                                ArrayList<BformatAttr> formatAttrList, Long repositoryId,
                                boolean triggerExternalFunction, Bsession bsession)
            throws CatalogException {

        // replace searchValue with replaceValue for all items in itemIdList
        // formatAttrList contains the format attrs on which to perform the replacement on.

        long replacedItemCount = 0;
        Transaction trx = null;
        getLogger().log(Level.FINE, "Enter");
        // This media mapping is shared by every save in this call.
        HashMap<Long, Object> mediaMappingHash = new HashMap<Long, Object>();
        CustomItemId cid = null;
        CustomDbConnection customConnection = null;
        Connection conn = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");

        try {

            // Two separate transactional resources are used: the Hibernate session transaction and
            // a plain JDBC connection. Each is committed on its own.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            // Only on SQL Server is the isolation level changed; on other databases the connection
            // keeps its default.
            if (DataAccessHelper.isSQLServer) {
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            // With auto-commit off, an item's save and snapshot become durable together at the
            // per-item commit.
            conn.setAutoCommit(false);

            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

            //get master detail object for repositoryId
            MasterDetailObject mdo = repositoryFacade.getMasterDetail(repositoryId, bsession);

            boolean replacedItemFlag = false;


            Iterator<Long> itemIdIter = itemIdList.iterator();

            while (itemIdIter.hasNext()) {

                // for each item....

                replacedItemFlag = false;
                Long itemId = itemIdIter.next();

                ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
                searchCriteria.add(sCri1);

                BmasterRepositoryItem masterRepItem = null;
                ItemData itemData = null;

                getLogger().log(Level.FINE, "getting master item details for " + itemId);
                masterRepItem = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);

                itemData = new ItemData(masterRepItem);

                getLogger().log(Level.FINE, "setting to updated values for master item " + itemId);

                Iterator<BformatAttr> formatAttrIter = formatAttrList.iterator();
                String newValue = "";

                while (formatAttrIter.hasNext()) {

                    // for each attribute in formatAttrList...

                    BformatAttr formatAttr = formatAttrIter.next();

                    // The element key is "F_" followed by the attribute id, for example id 42
                    // gives "F_42".
                    String changedKey = "F_" + formatAttr.getFormatAttrId();

                    if (changedKey.startsWith("F_")) {

                        // update value property in the node for formatAttrId itemId
                        try {

                            String value = itemData.getElement(changedKey);
                            newValue = StringUtils.replace(value, searchValue, replaceValue, true);

                            // An attribute absent from the item (null value) is never written. An
                            // attribute counts as changed only when its text actually differs
                            // after replacement.
                            if (value != null && !value.equals(newValue)) {

                                itemData.updateElement(changedKey, newValue);
                                replacedItemFlag = true;
                            }

                        } catch (Exception e) {
                        }
                    }
                }

                // An item is counted once, however many of its attributes changed.
                if (replacedItemFlag) {


                    // write new data to master xml

                    replacedItemCount++;

                    // The XML is written back only after all attributes have been processed.
                    masterRepItem.setAttrData(itemData.getItemText());

                    getLogger().log(Level.FINE, "saving master item " + itemId);

                    masterRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
                    masterRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

                    // save the record to database
                    cid = masterRepItem.saveOrUpdate(session, conn, bsession, mediaMappingHash);

                    // Snapshot data is stored from the attribute data just saved, inside the same
                    // connection transaction.
                    List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(repositoryId, bsession);
                    List<BrepositoryFmtAttrMapping> snapshotKeyValueList = getSnapshotKeyValueList(mdo, masterRepItem, bsession);

                    storeSnapshotData(bsession, itemId, repositoryId, snapshotFmtAttrMappingList, masterRepItem.getAttrData(), false, snapshotKeyValueList);

                    // The connection is committed after each changed item, so items saved before a
                    // later failure stay saved. The rollback in the catch below only undoes work
                    // since the last commit, while the Hibernate transaction is committed only
                    // once, after the loop.
                    conn.commit();
                    // The external function runs only after this item's commit, only when the save
                    // returned an id, and only when the caller asked for it.
                    if (cid != null && triggerExternalFunction) {
                        int createOrUpdate = 1;
                        MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(repositoryId, bsession);
                        invokeExternalFunction(masterRepObj, cid, createOrUpdate, null, bsession);
                    }
                }
            }

            trx.commit();
            conn.commit();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // Failures while cleaning up are logged or ignored, so the exception that gets wrapped
            // and thrown is always the original one.
            try {

                try {
                    DataAccessHelper.handleSessionException(trx);
                } catch (Exception ee) {
                    getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
                }
                if (null != conn) {
                    conn.rollback();
                }
            } catch (Exception ee) {
                // Do nothing.
            }
            Object[] vargs = new Object[0];
            throw new CatalogException(
                    "repositoryData.facade",
                    "repository.data.facade.error.storeItem",
                    vargs, e, bsession);
        } finally {
            // The session is closed before the connection. A CatalogException thrown here replaces
            // any exception already leaving the try block.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException(
                        "repositoryData.facade",
                        "repository.data.facade.error.storeItem",
                        vargs, e, bsession);
            }
            try {
                if (null != customConnection) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ee) {
                // do nothing
            }
        }


        getLogger().log(Level.FINE, "Exit");
        return replacedItemCount;
    }

    /**
     * Restores the item to its state at rollbackDate and saves it.
     */
    public CustomRepositoryItem rollbackItem(CustomRepositoryItem item, Date rollbackDate, Bsession bsession) throws CatalogException {
        boolean storeItem = true;
        return rollbackItem(item, rollbackDate, storeItem, bsession);
    }

    /**
     * Builds the same restored item but returns it without saving.
     */
    public CustomRepositoryItem retrieveItemToRollback(CustomRepositoryItem item, Date rollbackDate, Bsession bsession) throws CatalogException {
        boolean storeItem = false;
        return rollbackItem(item, rollbackDate, storeItem, bsession);
    }

    /**
     * Rebuilds the item's attribute map from the history record in effect at rollbackDate. If
     * storeItem is true, the result is saved.
     */
    public CustomRepositoryItem rollbackItem(CustomRepositoryItem item, Date rollbackDate, boolean storeItem, Bsession bsession) throws CatalogException {
        CustomRepositoryItem returnItem = null;
        BrepositoryItemHistory historyItem = null;
        //restore previous information from history and save it

        int itemId = 0;
        try {
            getLogger().log(Level.FINE, "Enter");

            if (item == null || item.getItemId() == null) {
                throw new Exception("item is not defined");
            }
            itemId = item.getItemId().intValue();

            getLogger().log(Level.FINE, " - itemId: " + itemId + " rollbackDate: " + rollbackDate);

            RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

            // The current item is reloaded so that its attribute keys can be compared with the
            // history record.
            item = repositoryDataFacade.getItem(item.getItemId(), item.getRepositoryId(), bsession);
            historyItem = BrepositoryItemHistory.getRepositoryItemHistoryForDate(bsession, item.getItemId(), rollbackDate);

            // Because this is inside the try, the warning is caught below and rethrown as the
            // rollback error.
            if (historyItem == null) {
                Object[] vargs = new Object[]{new Long(itemId)};
                throw new CatalogException("repositoryData.facade", "repository.facade.warning.rollbackItem", vargs, null);
            }

            ItemData historyItemData = new ItemData(new BmasterRepositoryItem(historyItem));
            Document historyDoc = historyItemData.getDoc();

            List<Content> historyItemChildren = historyDoc.getContent();

            HashMap<String, CustomFormatAttrValue> historyItemAttrMap = new HashMap<>();

            // Each element child of the document's top-level element becomes one attribute, keyed
            // by element name. A repeated name keeps the last value. For example,
            // <root><F_1>a</F_1></root> gives {F_1: "a"}.
            for (Content historyItemElement : historyItemChildren) {

                if (historyItemElement instanceof Element) {
                    Element historyElem = (Element) historyItemElement;

                    List<Element> historyItemAttrs = historyElem.getChildren();

                    for (Element historyItemAttr : historyItemAttrs) {

                        String historyAttrName = historyItemAttr.getName();
                        String historyAttrValue = getStringValue(historyItemAttr.getValue());

                        CustomFormatAttrValue cfa = new CustomFormatAttrValue(historyAttrName, historyAttrValue);
                        historyItemAttrMap.put(historyAttrName, cfa);
                    }
                }
            }

            //Add any fields that might not be returned by history
            Iterator<String> originalItemIter = item.getItemMap().keySet().iterator();

            // Attributes the item has now but the history record lacks are set to empty. Saving
            // therefore clears them instead of keeping the current value. For example, if F_7 is
            // missing from history, it becomes "".
            while (originalItemIter.hasNext()) {
                String fNameKey = originalItemIter.next();

                if (!historyItemAttrMap.containsKey(fNameKey)) {
                    CustomFormatAttrValue cfav = new CustomFormatAttrValue(fNameKey, "");
                    historyItemAttrMap.put(fNameKey, cfav);
                }
            }


            //now set the map on the item itself
            item.setItemMap(historyItemAttrMap);

            if (storeItem) {
                returnItem = storeItem(item, bsession);
            } else {
                returnItem = item;
            }
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[]{new Long(itemId)};
            throw new CatalogException("repositoryData.facade", "repository.facade.error.rollbackItem", vargs, e, bsession);
        }

        getLogger().log(Level.FINE, "Exit");
        return returnItem;
    }

    /**
     * Same restore by item id. A null or zero id is rejected. If the item no longer exists, it is
     * rebuilt from the history record and saved as a recreation.
     */
    public CustomRepositoryItem rollbackItem(Long itemId, Date rollbackDate, boolean storeItem, Bsession bsession) throws CatalogException {
        CustomRepositoryItem returnItem = null;
        BrepositoryItemHistory historyItem = null;
        //restore previous information from history and save it

        try {
            getLogger().log(Level.FINE, "Enter");

            if (itemId == null || itemId.intValue() == 0) {
                throw new Exception("item is not defined");
            }

            getLogger().log(Level.FINE, " - itemId: " + itemId + " rollbackDate: " + rollbackDate);

            RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

            CustomRepositoryItem item = repositoryDataFacade.getItem(itemId, null, false, bsession);

            historyItem = BrepositoryItemHistory.getRepositoryItemHistoryForDate(bsession, itemId, rollbackDate);

            //If item is not found in item table, we might be recreating it. Don't blow up. Use repositoryId from history
            boolean isRecreate = false;
            if (item == null) {
                // The repository and state fields of a recreated item all come from the history
                // record.
                MasterDetailObject masterDetailObj = com.mitevan.epim.shared.facade.RepositoryFacade.getInstance().getMasterDetail(historyItem.getBmasterRepository().getRepositoryId(), bsession);

                item = new CustomRepositoryItem();
                item.setItemId(historyItem.getItemId());
                item.setMasterDetailObject(masterDetailObj);
                item.setRepositoryId(masterDetailObj.getMasterRepository().getRepositoryId());
                item.setRecordState(historyItem.getRecordState());
                item.setProductionState(historyItem.getProductionState());
                item.setWorkflowState(historyItem.getWorkflowState());
                item.setMessageId(historyItem.getMessageId());
                item.setTransactionId(historyItem.getTransactionId());
                item.setStateUpdateTime(historyItem.getStateUpdateTime());
                item.setStateUpdateMsg(historyItem.getStateUpdateMsg());

                // An empty map means the fill-in step below adds nothing. Only the history
                // attributes are restored.
                item.setItemMap(new HashMap<>());

                isRecreate = true;
            }

            if (historyItem == null) {
                Object[] vargs = new Object[]{new Long(itemId.longValue())};
                throw new CatalogException("repositoryData.facade", "repository.facade.warning.rollbackItem", vargs, null);
            }

            ItemData historyItemData = new ItemData(new BmasterRepositoryItem(historyItem));
            Document historyDoc = historyItemData.getDoc();

            List<Content> historyItemChildren = historyDoc.getContent();

            HashMap<String, CustomFormatAttrValue> historyItemAttrMap = new HashMap<>();

            for (Content historyItemElement : historyItemChildren) {

                if (historyItemElement instanceof Element) {
                    Element historyElem = (Element) historyItemElement;

                    List<Element> historyItemAttrs = historyElem.getChildren();

                    for (Element historyItemAttr : historyItemAttrs) {

                        String historyAttrName = historyItemAttr.getName();
                        String historyAttrValue = getStringValue(historyItemAttr.getValue());

                        CustomFormatAttrValue cfa = new CustomFormatAttrValue(historyAttrName, historyAttrValue);
                        historyItemAttrMap.put(historyAttrName, cfa);
                    }
                }
            }

            //Add any fields that might not be returned by history
            Iterator<String> originalItemIter = item.getItemMap().keySet().iterator();

            while (originalItemIter.hasNext()) {
                String fNameKey = originalItemIter.next();

                if (!historyItemAttrMap.containsKey(fNameKey)) {
                    CustomFormatAttrValue cfav = new CustomFormatAttrValue(fNameKey, "");
                    historyItemAttrMap.put(fNameKey, cfav);
                }
            }


            //now set the map on the item itself
            item.setItemMap(historyItemAttrMap);

            if (storeItem) {

                boolean triggerExternalFunction = false;
                String mediaZipFileName = null;
                // isRecreate tells the save whether the item row has to be created. No external
                // function is triggered and no media archive is attached.
                returnItem = storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, bsession);
            } else {
                returnItem = item;
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // A null id is reported as 0.
            Object[] vargs = new Object[]{new Long(itemId == null ? 0L : itemId.longValue())};
            throw new CatalogException("repositoryData.facade", "repository.facade.error.rollbackItem", vargs, e, bsession);
        }

        getLogger().log(Level.FINE, "Exit");
        return returnItem;
    }

    /**
     * Collects the attributes to save when the repository has pre-save rules. With no rules,
     * additions and removals are ignored.
     */
    private class PreSave {
        public boolean needPreSaveItemMap = false;
        private HashMap<String, CustomFormatAttrValue> itemMapToSave = new HashMap<String, CustomFormatAttrValue>();
        List<BruleMapping> preSaveRuleList = null;
        public PreSave(){}
        public PreSave(Long repoId, Bsession bsession) throws Exception{
            init(repoId, bsession);
        }
        /**
         * When fromSyncIn is true, the rules are not loaded, so needPreSaveItemMap stays false and
         * this object collects nothing.
         */
        public PreSave(Long repoId, boolean fromSyncIn, Bsession bsession) throws Exception{
            if(!fromSyncIn){
            init(repoId, bsession);
             }
        }
        public boolean getNeedPreSaveItemMap() {
            return this.needPreSaveItemMap;
        }
        public void setNeedPreSaveItemMap(boolean value) {
            this.needPreSaveItemMap = value;
        }
        public HashMap<String, CustomFormatAttrValue> getItemMapToSave() {
            return this.itemMapToSave;
        }
        public List<BruleMapping> getPreSaveRuleList(){
            return this.preSaveRuleList;
        }
        public void init(Long repoId, Bsession bsession) throws Exception{
            preSaveRuleList = DataCacheManager.getRepoPreSaveRuleList(repoId, bsession);
            // A null or empty rule list leaves needPreSaveItemMap false.
            if(preSaveRuleList != null && preSaveRuleList.size() > 0){
                needPreSaveItemMap = true;
            }
        }
        public void addToItemMapToSave(String colName, CustomFormatAttrValue value){
            if(needPreSaveItemMap){
                itemMapToSave.put(colName,value);
            }
        }
        public void handleItemMapRemove(String col){
            if(needPreSaveItemMap){
                itemMapToSave.remove(col);
            }
        }
            
    }
    
    /**
     * Holds the outcome of an action on one column. The strings start empty, never null, until
     * they are set.
     */
    private class ActionUndertakenObj {
        private boolean actionUndertaken = false;
        private String actionUndertakenMsg = "";
        private String value = "";
        private String colName = "";

        public ActionUndertakenObj() {
        }

        public boolean getActionUndertaken() {
            return this.actionUndertaken;
        }

        public void setActionUndertaken(boolean value) {
            this.actionUndertaken = value;
        }

        public String getActionUndertakenMsg() {
            return this.actionUndertakenMsg;
        }

        public void setActionUndertakenMsg(String value) {
            this.actionUndertakenMsg = value;
        }

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getColName() {
            return this.colName;
        }

        public void setColName(String value) {
            this.colName = value;
        }
    }
}
