package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade that stages import file data into per-detail batch tables for sync-in jobs and registers
 * the resulting maps with SyncInJobSetting under the job id.
 */
public class DsnFacade extends BaseFacade
{

    private SessionFactory factory;
    /**
     * One link facade instance is shared by every DsnFacade; it is used to reload link
     * relationships with their child repositories.
     */
    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();

    /**
     * This method gets view data and updates data batches for Merge synch In Jobs New Method.
     *
     * @param importConfig The import configuration value object
     * @return The map of attribute names
     * @throws CatalogException Thrown if failure occurs
     */
    public OrderedHashMap<String, String> syncViewDataNew(BimportConfig importConfig, Bsession bsession, Long jobId, PrintWriter logFileWriter, String importFileName, ImportOptionsObj importOptions, BjobHistory syncInHistoryVO) throws CatalogException
    {
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        OrderedHashMap<String, String> attrNamesMap = new OrderedHashMap<String, String>();
        String FILE_TYPE_EXCEL = "xls";
        String FILE_TYPE_EXCEL2007 = "xlsx";

        try
        {
            getLogger().log(Level.FINE, "Enter - importConfig: " + importConfig.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            String importFileType = "Delimited";
            // The suffix test is case-sensitive, so a name ending in "XLS" or "XLSX" stays
            // "Delimited". A ".xlsx" name does not end with "xls", so it reaches the second
            // branch.
            if (importFileName != null && importFileName.endsWith(FILE_TYPE_EXCEL))
            {
                importFileType = "EXCEL";
            }
            else if (importFileName != null && importFileName.endsWith(FILE_TYPE_EXCEL2007))
            {
                importFileType = "EXCEL2007";
            }

            // The attribute name map is built with the detected file type before any batch table
            // exists.
            attrNamesMap = syncInConstructAttrNamesMap(importConfig, importFileName, logFileWriter, bsession, importOptions, importFileType);

            // Creates optimized ICDNodeObj Map, such that if a node has a relationship and
            // is also used as source in another relationship, the latter will be put before
            // the former in the map.
            //
            ImportUtil iUtil = new ImportUtil();

            HashMap<String, ICDNodeObj> lrICDNodeMap = new HashMap<String, ICDNodeObj>();
            HashMap<Long, ICDNodeObj> icdOrderMap = iUtil.syncImportConfigConstructOrderMap(importConfig, lrICDNodeMap, session, bsession);
            HashMap<Long, String> autoGenColNameMap = iUtil.getAutoGenColNameMap(importConfig, bsession);
            // The key of the importConfigUpdatesTableMap is the import config detail id
            HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = new HashMap<Long, TableColumnInfo>();
            // The key of the linkRelTableMap is the link rel name
            HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();
            ArrayList<BimportConfigLink> iclList = new ArrayList<BimportConfigLink>();
            HashMap<Long, Long> repoIdIcdIdMap = new HashMap<Long, Long>();

            if (importConfig != null && importConfig.getBimportConfigDetails() != null)
            {
                for (Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator(); iter.hasNext();)
                {
                    BimportConfigDetail icd = iter.next();

                    // Check if there is a parent-child relationship and get it if so...
                    //
                    String lrName = iUtil.getLinkRelName(icd, session, bsession);
                    // Create a table for the import config detail
                    TableColumnInfo tabColInfo = iUtil.createDataBatchTable(icd, jobId, importOptions, importConfig, icdOrderMap, conn, bsession, session);
                    // Only the first link of a detail is kept; the parent links are resolved after
                    // the loop, once every detail has its table and repository id.
                    if (icd.getBimportConfigLinks() != null && icd.getBimportConfigLinks().size() > 0)
                    {
                        BimportConfigLink icl = (BimportConfigLink) icd.getBimportConfigLinks().toArray()[0];
                        iclList.add(icl);
                    }
                    // Only details whose table has a non-empty name enter the two table maps.
                    // Details sharing a link rel name overwrite each other in linkRelTableMap, the
                    // last one winning.
                    if (tabColInfo.getTableName() != null && tabColInfo.getTableName().length() > 0)
                    {
                        importConfigUpdatesTableMap.put(icd.getImportConfigDetailId(), tabColInfo);
                        linkRelTableMap.put(lrName, tabColInfo);
                    }
                    // If two details use the same repository, the later detail's id replaces the
                    // earlier one.
                    repoIdIcdIdMap.put(icd.getBmasterRepository().getMasterRepositoryId(), icd.getImportConfigDetailId());
                }
                // This second pass needs the completed repoIdIcdIdMap and
                // importConfigUpdatesTableMap, so it cannot be merged into the first loop.
                for (Iterator<BimportConfigLink> iter2 = iclList.iterator(); iter2.hasNext();)
                {
                    BimportConfigLink icl = iter2.next();
                    Long parentRepoId = icl.getBlinkRelationship().getBmasterRepository().getMasterRepositoryId();
                    BlinkRelationship lr = rlf_.getLinkRelationship(icl.getBlinkRelationship()
                            .getLinkRelationshipId(), bsession);
                    // Only the first child repository of the relationship is used; an empty set
                    // makes next() throw NoSuchElementException.
                    BlinkChildRepository linkChildRepository = (BlinkChildRepository) lr.getBlinkChildRepositories()
                            .iterator().next();
                    BmasterRepository childRep = linkChildRepository.getBmasterRepository();
                    Long childRepoId = childRep.getMasterRepositoryId();
                    Long parentIcdId = repoIdIcdIdMap.get(parentRepoId);
                    Long childIcdId = repoIdIcdIdMap.get(childRepoId);
                    TableColumnInfo tci = importConfigUpdatesTableMap.get(childIcdId);
                    // Marks the child detail's table with its parent detail id, so child rows can
                    // be tied to the parent detail.
                    tci.setParentIcd(parentIcdId);
                }
            } // end if

            // now fill in the data
            BfileDefinition fileDef = importConfig.getBfileDefinition();
            // A missing or zero start row defaults to 2. This changes the file definition object
            // itself, not a copy.
            if (fileDef.getStartRow() == null || fileDef.getStartRow().intValue() == 0)
            {
                fileDef.setStartRow(new Long(2));
            }
            // Type codes 99 and 199 always take the category path, whatever the file type; only
            // that path records insert and update counts in the history.
            if (importConfig.getTypeCode() != null && (importConfig.getTypeCode().intValue() == 99 || importConfig.getTypeCode().intValue() == 199))
            {

                HashMap<String, Long> insertsUpdatesCount = new HashMap<String, Long>();
                insertsUpdatesCount = fillDataTableCategory(bsession, conn, session, importConfig, st, jobId, logFileWriter, importFileName, attrNamesMap, importOptions, importConfigUpdatesTableMap, icdOrderMap);
                // A key missing from the returned map makes get() return null, and that null is
                // what gets stored.
                syncInHistoryVO.setNumInserts(insertsUpdatesCount.get("INSERTS"));
                syncInHistoryVO.setNumUpdates(insertsUpdatesCount.get("UPDATES"));
            }
            else
            {
                if (importFileType.equalsIgnoreCase("EXCEL"))
                {
                    fillDataTablesFromImportConfigExcel(importFileName, fileDef, importConfig, attrNamesMap, logFileWriter, jobId, st, conn, importOptions, importConfigUpdatesTableMap, icdOrderMap, bsession, session);
                }
                else
                    if (importFileType.equalsIgnoreCase("EXCEL2007"))
                    {
                        fillDataTablesFromImportConfigExcel2007(importFileName, fileDef, importConfig, attrNamesMap, logFileWriter, jobId, st, conn, importOptions, importConfigUpdatesTableMap, icdOrderMap, bsession, session);
                    }
                    else
                    {
                        fillDataTables(bsession, conn, session, importConfig, st, jobId, logFileWriter, importFileName, attrNamesMap, importOptions, importConfigUpdatesTableMap, icdOrderMap);
                    }
            }
            // The job settings are registered only after all data is filled, so a failure above
            // leaves nothing registered for this job id.
            SyncInJobSetting.getInstance().setSyncInJobSetting(jobId, syncInHistoryVO, logFileWriter, null, null, importOptions);
            SyncInJobSetting.getInstance().setIcdOrderMap(jobId, icdOrderMap);
            SyncInJobSetting.getInstance().setImportConfigUpdatesTableMap(jobId, importConfigUpdatesTableMap);
            SyncInJobSetting.getInstance().setAutoGenColNameMap(jobId, autoGenColNameMap);

            // Only the prepared statements are closed; the table map stays registered for the job.
            iUtil.closeTableColumnInfoPreparedStatements(importConfigUpdatesTableMap);

            getLogger().log(Level.FINE, "Exit");
            return attrNamesMap;
        }
        catch (Exception e)
        {
            // The failure is written to the job log with the current time before being wrapped;
            // every cause is rethrown as the same syncViewData CatalogException.
            writeLog(logFileWriter, "\n" + MessageHelper.formatMessage(e.getMessage(), Calendar.getInstance().getTime()));
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[0];
            throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData", vargs, e, bsession);
        }
        finally
        {
            // Each close has its own try so that a failure in one still lets the others run.
            try
            {
                try
                {
                    if (chSession != null)
                    {
                        chSession.closeIfLocal();
                    }
                }
                catch (Exception e)
                {
                }
                if (st != null)
                {
                    try
                    {
                        st.close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                try
                {
                    if (customConnection != null)
                    {
                        customConnection.closeIfLocal();
                    }
                }
                catch (Exception e)
                {
                }
            }
            catch (Exception e)
            {
                // An exception thrown from finally replaces any exception already propagating from
                // the try block.
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData", vargs, e, bsession);
            }
        }
    }

    /**
     * This method gets view data and fills the category data tables for synch In Jobs.
     *
     * @param importConfig The import configuration value object
     * @return The map of attribute names
     * @throws CatalogException Thrown if failure occurs
     */
    public OrderedHashMap<String, String> syncViewDataNewCategory(BimportConfig importConfig, Bsession bsession, Long jobId, PrintWriter logFileWriter, String importFileName, ImportOptionsObj importOptions, BjobHistory syncInHistoryVO) throws CatalogException
    {
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        OrderedHashMap<String, String> attrNamesMap = new OrderedHashMap<String, String>();

        try
        {
            getLogger().log(Level.FINE, "Enter - importConfig: " + importConfig.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // The type is always "Delimited" here, whatever the file name.
            String importFileType = "Delimited";

            attrNamesMap = syncInConstructAttrNamesMap(importConfig, importFileName, logFileWriter, bsession, importOptions, importFileType);

            // Creates optimized ICDNodeObj Map, such that if a node has a relationship and
            // is also used as source in another relationship, the latter will be put before
            // the former in the map.
            //
            ImportUtil iUtil = new ImportUtil();

            HashMap<String, ICDNodeObj> lrICDNodeMap = new HashMap<String, ICDNodeObj>();
            HashMap<Long, ICDNodeObj> icdOrderMap = iUtil.syncImportConfigConstructOrderMap(importConfig, lrICDNodeMap, session, bsession);
            HashMap<Long, String> autoGenColNameMap = iUtil.getAutoGenColNameMap(importConfig, bsession);

            // The key of the importConfigUpdatesTableMap is the import config detail id
            HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = new HashMap<Long, TableColumnInfo>();

            HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();

            // now fill in the data
            BfileDefinition fileDef = importConfig.getBfileDefinition();
            // The same start row default as in syncViewDataNew: null or zero becomes 2, set on the
            // shared file definition.
            if (fileDef.getStartRow() == null || fileDef.getStartRow().intValue() == 0)
            {
                fileDef.setStartRow(new Long(2));
            }
            // The insert and update counts this call returns are not recorded in the history here.
            fillDataTableCategory(bsession, conn, session, importConfig, st, jobId, logFileWriter, importFileName, attrNamesMap, importOptions, importConfigUpdatesTableMap, icdOrderMap);

            SyncInJobSetting.getInstance().setSyncInJobSetting(jobId, syncInHistoryVO, logFileWriter, null, null, importOptions);
            SyncInJobSetting.getInstance().setIcdOrderMap(jobId, icdOrderMap);
            SyncInJobSetting.getInstance().setImportConfigUpdatesTableMap(jobId, importConfigUpdatesTableMap);
            SyncInJobSetting.getInstance().setAutoGenColNameMap(jobId, autoGenColNameMap);

            getLogger().log(Level.FINE, "Exit");
            return attrNamesMap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[0];
            throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData", vargs, e, bsession);
        }
        finally
        {
            try
            {
                try
                {
                    if (chSession != null)
                    {
                        chSession.closeIfLocal();
                    }
                }
                catch (Exception e)
                {
                }
                // Each resource is closed on its own so that one failure does not skip the rest.
                if (st != null)
                {
                    try
                    {
                        st.close();
                    }
                    catch (Exception e)
                    {
                    }
                }

                try
                {
                    if (customConnection != null)
                    {
                        customConnection.closeIfLocal();
                    }
                }
                catch (Exception e)
                {
                }
            }
            catch (Exception e)
            {
                // Thrown from finally, this replaces any exception raised in the try block.
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException("dsn.facade", "dsn.facade.error.syncViewData", vargs, e, bsession);
            }
        }
    }

    /**
     * Fills the given arrays and lists with the node, table column info, column data map
     * and primary key source column map of each import config detail, in order.
     */
    public void fillDataSetup(HashMap<Long, ICDNodeObj> icdOrderMap, HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap, HashMap<String, Long> colNamePositionMap, ICDNodeObj[] icdNodeObjArray, TableColumnInfo[] tciArray, ArrayList<HashMap<Long, Long>> priKeySourceColMapList, ArrayList<HashMap<String, ColumnData>> columnDataMapList, HashMap<String, BformatAttr> columnMap) throws Exception
    {
        // Precondition: the keys of icdOrderMap are exactly 1..n. A missing order gives a null
        // node and fails at getIcd(). Both arrays must hold at least n slots.
        int numIcds = icdOrderMap.size();
        // Order k goes to array index k-1 and is appended to the lists. For 3 details, orders 1,
        // 2, 3 fill indexes 0, 1, 2, so the lists stay aligned with the arrays only if they start
        // empty.
        for (int order = 1; order <= numIcds; ++order)
        {
            ICDNodeObj thisicdNodeObj = icdOrderMap.get(new Long(order));
            icdNodeObjArray[order - 1] = thisicdNodeObj;
            Long icdId = thisicdNodeObj.getIcd().getImportConfigDetailId();
            TableColumnInfo tci = importConfigUpdatesTableMap.get(icdId);
            // No import options or column position map are passed in this overload, unlike the
            // single-table overload.
            HashMap<String, ColumnData> columnDataMap = composeColumnDataMap(tci, null, null, colNamePositionMap, columnMap);
            HashMap<Long, Long> priKeySourceColMap = composePriKeySourceColMap(tci, columnDataMap);
            columnDataMapList.add(columnDataMap);
            priKeySourceColMapList.add(priKeySourceColMap);
            tciArray[order - 1] = tci;
        }
    }

    /**
     * Fills the given array and lists with the column data map and primary key source
     * column map of a single table column info.
     */
    public void fillDataSetup(TableColumnInfo tci, HashMap<String, Long> colNamePositionMap, TableColumnInfo[] tciArray, ArrayList<HashMap<Long, Long>> priKeySourceColMapList, ArrayList<HashMap<String, ColumnData>> columnDataMapList, HashMap<String, BformatAttr> columnMap, ImportOptionsObj options) throws Exception
    {

        // options must not be null, since its column position map is read before anything else.
        HashMap<String, ColumnData> columnDataMap = composeColumnDataMap(tci, options, options.getColPositionToFNameMap(), colNamePositionMap, columnMap);
        HashMap<Long, Long> priKeySourceColMap = composePriKeySourceColMap(tci, columnDataMap);
        columnDataMapList.add(columnDataMap);
        priKeySourceColMapList.add(priKeySourceColMap);
        // Only slot 0 is written, so callers pass arrays for a single table; the lists are
        // appended to, and index 0 matches only if they start empty.
        tciArray[0] = tci;
    }

}
