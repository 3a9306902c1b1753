package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.ItemSnapshotObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.PrintWriter;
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
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Patches snapshot data for a master repository and fills the snapshot row of a single item.
 */
public class RepositoryItemFacade extends BaseFacade {
    private SessionFactory factory;

    /**
     * Patches an existing master repository's snapshot data: items that are in the BmasterRepositoryItem table
     * but have no row in the snapshot table get one, and rows whose snapshot columns are all empty are filled
     * from the item's attribute data.
     */
    public boolean patchSnapshotData(Bsession bsession, Long masterRepoId, 
                                     ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList, PrintWriter logFileWriter) throws CatalogException {
        Transaction trx = null;
        PreparedStatement stmt = null;
        PreparedStatement itemIdInsertStmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        CustomHibernateSession chSession = null;
        List<BrepositoryFmtAttrMapping> fmtAttrMappingList;
        boolean isNewItem;
        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            getLogger().log(Level.INFO, "Enter - masterRepositoryId: " + masterRepoId);
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            // A repository without a snapshot table has nothing to patch, so this counts as
            // success and returns true before any statement is prepared.
            if (!repositoryFacade.doesSnapshotTableExist(masterRepoId, conn)) {
                getLogger().log(Level.INFO, "Repository has no relational (snapshot) attributes: " + masterRepoId);
                writeLog(logFileWriter, "patchSnapshotData: Repository has no relational (snapshot) attributes: " + masterRepoId);
                return true;
            }
            // A null or empty list is replaced by the repository's relational columns. The
            // parameter is pointed at a new list, so the caller's list is never filled in here.
            if (snapshotFmtAttrMappingList == null || snapshotFmtAttrMappingList.size() == 0) {
                fmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(masterRepoId, bsession);
                snapshotFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();
                snapshotFmtAttrMappingList.addAll(fmtAttrMappingList);
            }
            // The table name is built from the repository id, for example id 42 gives
            // B_SNAPSHOT_42. This statement is prepared once and handed to every
            // populateSnapshotItem call, which uses it only when an item's attribute data cannot
            // be read.
            String itemIdInsertSql = "insert into B_SNAPSHOT_" + masterRepoId.intValue() + 
                                     " (item_id) values (?)";
            itemIdInsertStmt = conn.prepareStatement(itemIdInsertSql);
            /* 
              *  Items in the B_MASTER_REPOSITORY_ITEM table may have no row in the snapshot table;
              *  such rows are populated here.
              */
            int numItems = 0;
            try {
                getLogger().log(Level.INFO, "Patching items that are in BmasterRepositoryItem but not in the snapshot table...");
                writeLog(logFileWriter, "Patching items that are in BmasterRepositoryItem but not in the snapshot table...");
                // This phase finds items of this repository that have no row at all in the
                // snapshot table. They are passed on as new items, so they get an insert rather
                // than an update.
                String sql = "SELECT item_id FROM b_master_repository_item where repository_id = " + masterRepoId.intValue() + " and item_id not in (select item_id from " + 
                             "B_SNAPSHOT_" + masterRepoId.intValue() + ")";
                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();
                while(rs.next()) {
                    long itemId = rs.getLong(1);
                    String pkValues = BmasterRepositoryItem.getItemPrimaryKeyString(itemId, conn);
                    getLogger().log(Level.INFO, "...ItemId: " + itemId + " Primary Keys: " + pkValues);
                    writeLog(logFileWriter, "...ItemId: " + itemId + " Primary Keys: " + pkValues);
                    numItems++;
                    isNewItem = true;
                    // Each item runs in its own transaction and is committed right away. Items
                    // handled before a later failure stay committed.
                    trx = session.beginTransaction();
                    populateSnapshotItem(session, itemId, masterRepoId, itemIdInsertStmt, snapshotFmtAttrMappingList, isNewItem, logFileWriter, bsession, 
                                         null, conn);
                    trx.commit();
                }
            } catch (Exception e) {
                // If this phase fails, the method logs the error and returns true. The second
                // phase does not run and no CatalogException is thrown.
                getLogger().log(Level.SEVERE, 
                                "get a list of all itemIds that are in BmasterRepositoryItem but not in the snapshot table failed: " + masterRepoId);
                getLogger().log(Level.SEVERE, "Error: " + e.getMessage());
                return true;
            }
            getLogger().log(Level.INFO, 
                            "DONE Patching items that are in BmasterRepositoryItem but not in the snapshot table; numItems = " + numItems);
            writeLog(logFileWriter, 
                     "DONE Patching items that are in BmasterRepositoryItem but not in the snapshot table; numItems = " + numItems);
            numItems = 0;
            
            // The first phase's result set and statement are closed here because the same
            // variables are reused below. The finally block only sees whatever they hold last.
            if (rs != null) rs.close(); rs = null;
            if (stmt != null) stmt.close(); stmt = null;
            
            /* 
              *  Rows in the snapshot table that have no data in any of the snapshot columns are populated here.
              */
            try {
                getLogger().log(Level.INFO, "Patching items in the snapshot table with no snapshot column data...");
                writeLog(logFileWriter, "Patching items in the snapshot table with no snapshot column data...");
                // select the rows whose snapshot columns are all null
                String sql = "SELECT item_id FROM B_SNAPSHOT_" + masterRepoId.intValue() + " WHERE ";
                boolean first = true;
                Iterator<BrepositoryFmtAttrMapping> iter = snapshotFmtAttrMappingList.iterator();
                while(iter.hasNext()) {
                    BrepositoryFmtAttrMapping fam = iter.next();
                    String colName = "F_" + fam.getBformatAttr().getFormatAttrId().intValue();
                    if (first) {
                        first = false;
                    }
                    else {
                        sql += " and ";
                    }
                    sql += colName + " is null ";
                }  // end while 
                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();
                while(rs.next()) {
                    long itemId = rs.getLong(1);
                    
                    String pkValues = BmasterRepositoryItem.getItemPrimaryKeyString(itemId, conn);
                    getLogger().log(Level.INFO, "...ItemId: " + itemId + " Primary Keys: " + pkValues);
                    writeLog(logFileWriter, "...ItemId: " + itemId + " Primary Keys: " + pkValues);
                    numItems++;
                        
                    // These rows already exist in the snapshot table, so the item is updated
                    // rather than inserted.
                    isNewItem = false;
                    trx = session.beginTransaction();
                    populateSnapshotItem(session, itemId, masterRepoId, itemIdInsertStmt, snapshotFmtAttrMappingList, isNewItem, logFileWriter, bsession, 
                                         null, conn);
                    trx.commit();

                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, 
                                "get a list of all itemIds that are in BmasterRepositoryItem but not in the snapshot table failed: " + masterRepoId);
                getLogger().log(Level.SEVERE, "Error: " + e.getMessage());
                
                return true;
            }
            getLogger().log(Level.INFO, 
                            "DONE Patching items in the snapshot table with no snapshot column data; numItems = " + numItems);
            writeLog(logFileWriter, 
                     "DONE Patching items in the snapshot table with no snapshot column data; numItems = " + numItems);
            numItems = 0;
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try {
                // Only the transaction of the item being processed when the error occurred is
                // handed to the session handler. Transactions committed earlier are not affected.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object[] exceptionArgs = new Object[] { masterRepoId };

            throw new CatalogException("repositoryData.facade", 
                                       "repository.facade.error.patchSnapshotData", exceptionArgs, e, 
                                       bsession);
        } finally {
            try {
                if (rs != null) rs.close(); rs = null;
                if (stmt != null) stmt.close(); stmt = null;
                if (itemIdInsertStmt != null)
                    itemIdInsertStmt.close();
                itemIdInsertStmt = null;
                if (customConnection != null) customConnection.closeIfLocal();
                customConnection = null;
                if (chSession != null) chSession.closeIfLocal();
                chSession = null;

            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] { masterRepoId };
                throw new CatalogException("repositoryData.facade", 
                                           "repository.facade.error.patchSnapshotData", vargs, e, 
                                           bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return true;
    }

    /**
     * Builds one item's snapshot row from its attribute XML. Each mapped F_<formatAttrId> column
     * is read, its data type is validated, and the row is then inserted (newItem true) or updated
     * (newItem false). If the attribute data cannot be read, only the item id is inserted.
     */
    private void populateSnapshotItem(Session session, long itemId, Long masterRepoId, 
                                      PreparedStatement itemIdInsertStmt, ArrayList<BrepositoryFmtAttrMapping> fmtAttrMappingList, 
                                      boolean newItem, PrintWriter logFileWriter, Bsession bsession, 
                                      List<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList, Connection conn) throws Exception {
        
        HashMap<Long, Object> snapshotColumnDataMap = new HashMap<Long, Object>();
        HashMap<String, String> snapColumnDataMap = new HashMap<String, String>();
        HashMap<String, String> languageColDataMap = new HashMap<String, String>(100);
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(masterRepoId, bsession);

        String attrData = null;
        ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
        SearchCriteria sc = new SearchCriteria("itemId", new Long(itemId));
        searchCriteriaList.add(sc);
        try {
            // When this call throws, attrData stays null. In that case the item id alone is
            // inserted through the shared statement and all of the processing below is skipped.
            attrData = BmasterRepositoryItem.getItemAttrData(bsession, session, searchCriteriaList);
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, 
                            "BmasterRepositoryItem.getItemAttrData() failed for item_id: " + itemId + 
                            "; will insert just item_id into Snapshot table since cannot retrieve attr data.");
            writeLog(logFileWriter, 
                     "BmasterRepositoryItem.getItemAttrData() failed for item_id: " + itemId + 
                     "; will insert just item_id into Snapshot table since cannot retrieve attr data.");

            itemIdInsertStmt.setLong(1, itemId);
            itemIdInsertStmt.execute();
        }
        if(attrData != null) {
            BmasterRepositoryItem bmi = new BmasterRepositoryItem();
            bmi.setAttrData(attrData);
            ItemData itemData = new ItemData(bmi);
            Document doc = itemData.getDoc();
            List<Content> itemChildren = doc.getContent();
            // Every element child of the document is scanned. If more than one element carries a
            // value for the same column, the last one written into snapColumnDataMap wins.
            for(Content itemElement: itemChildren) {
                if(itemElement instanceof Element) {
                    Element elem = (Element)itemElement;
                    List<Element> itemAttrs = elem.getChildren();
                    Iterator<BrepositoryFmtAttrMapping> iter = fmtAttrMappingList.iterator();
                    while(iter.hasNext()) {
                        BrepositoryFmtAttrMapping fam = iter.next();
                        String fName = "F_" + fam.getBformatAttr().getFormatAttrId().intValue();
                        String attrValue = getItemAttrValue(fName, itemAttrs);
                        // Values are stored under their column name with XML special characters
                        // substituted. This happens before the type validation further down.
                        snapColumnDataMap.put(fName, XMLUtils.substituteXmlSpecialChars(attrValue));
                    }
                    // This call fills languageColDataMap from the same attributes. That map is
                    // passed to every insert and update below, including the item-id-only
                    // fallbacks.
                    storeSnapshotDataConstructLanguageDataMap(mro, languageColDataMap, snapColumnDataMap, itemAttrs, bsession);
                }
            }
            CustomRepositoryItem customItem = new CustomRepositoryItem();
            customItem.setItemId(new Long(itemId));
            customItem.setRepositoryId(masterRepoId);
            customItem.setIsMasterRepItem(true);
            customItem.setItemMap(constructItemMap(snapColumnDataMap));
            EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(bsession);
            ItemSnapshotObj itemSnapshotResultObj = 
                validator.validateItemDataType(customItem, fmtAttrMappingList);
            snapshotColumnDataMap = itemSnapshotResultObj.getFormatAttrValueMap();

            // If validation yields no column values, a row carrying just the item id and the
            // language data is written instead.
            if (snapshotColumnDataMap.size() > 0) {
                if(newItem) {
                    // If the full insert fails, the insert is retried with no column data. That
                    // way the missing item still gets a snapshot row and the patch moves on to the
                    // next item.
                    try {
                        performSnapshotInsert(new Long(itemId), mro, bsession, snapshotColumnDataMap, null, null, null, languageColDataMap, 
                                              conn, session);
                        writeLog(logFileWriter, "Snapshot insert done for itemId: " + itemId);
                    }
                    catch (Exception e) {
                        // fall back to inserting the item id alone
                        performSnapshotInsert(new Long(itemId), mro, bsession, null, null, null, null, languageColDataMap, conn, session);
                        writeLog(logFileWriter, 
                                 "Snapshot insert of itemId only done for itemId: " + itemId);
                    }

                }
                else {
                    performSnapshotUpdate(new Long(itemId), mro, bsession, snapshotColumnDataMap, null, null, null, languageColDataMap, conn, session);
                    writeLog(logFileWriter, "Snapshot update done for itemId: " + itemId);
                }
            }
            else {
                performSnapshotInsert(new Long(itemId), mro, bsession, null, null, null, null, languageColDataMap, conn, session);
                writeLog(logFileWriter, 
                         "Snapshot insert of itemId only done for itemId: " + itemId);
            }
        }
    }
}
