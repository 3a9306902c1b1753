package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BbatchItemState;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.BaseExternalExportFunction;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import jxl.write.WritableWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Catalog export engine. Exports the items of a batch to the selected output
 * format and updates the export history.
 */
public class CatalogExportEngine {

	protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding",
			"WINDOWS-1251");

	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogger logger = CatalogExportEngine.logManager
			.getLogger("com.mitevan.epim.io");
	
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();

	protected static JobsFacade jobsFacade = JobsFacade.getInstance();

    protected boolean abortFlag = false;

    protected BjobHistory exportHistoryVO;

    protected Bsession bsession;

    protected MasterDetailObject masterDetailObject;

    protected BuserPreference bUserPreference = null;

    private String[] projectionList;

    private Long projectionFlag;

    private Long jobId;

    protected ArrayList<CustomFormatAttrLanguage> exportAttributeList = null;

    protected boolean exportItemStateField = true;

    protected HashMap<Long, AttrSecurityObject> attributeSecurityMap = null;

    protected PrintWriter logFileWriter = null;

    protected HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap = null;

    protected String dbOutputTableName = null;

    protected int exportFileFormat = 0;

    protected String pendingRequestAsOfDate = null;

    protected Bprofile profile;

    protected BaseCatalog baseCatalog;

    protected String attachmentIndicator = "0";

    protected String mediaFolderName = "mediaFolderName";
    protected String exportFileName = "exportFileName";

    protected HashMap<Long, BuserPrefLevel> linkedLevelOrderMap = null;
    protected HashMap<Long, List<BformatAttr>> linkedLevelMap = null;

    protected boolean isRowsWritten = false;

    private SessionFactory factory;

    /**
     * Exports one batch of the job whose settings are registered in ExportJobSetting under jobId1.
     * It returns false when the job is aborted or unknown, or when Excel validation stops, and
     * true once the batch is written and counted. Every other failure is rethrown as a
     * CatalogException with the key catalog.error.export. Most instance fields are reassigned from
     * the job settings on each call, so a call must not overlap another batch on the same
     * instance.
     */
    public boolean exportMultiThreadBatch(Long jobId1, Long batchId,
            ArrayList<Long> itemIdList) throws CatalogException {

		logger.log(Level.INFO, "Enter batchId=" + batchId);

		boolean result = true;

        long batchStartTime = System.currentTimeMillis();

        Boolean hasAborted = ExportJobSetting.getInstance().isAborted(jobId1);
        // A null abort state means the job has no registered settings, and it is treated like an
        // abort. The same check is repeated after the settings are loaded and again before every
        // item.
        if (hasAborted == null || hasAborted) {
            return false;
        }
        exportFileFormat = ExportJobSetting.getInstance().getExportFileFormat(jobId1);
        masterDetailObject = ExportJobSetting.getInstance().getMasterDetailObject(jobId1);
        // Replaces the configured default encoding with the job's encoding for this batch.
        encoding = ExportJobSetting.getInstance().getEncoding(jobId1);

        PrintWriter exportFileWriter1 = ExportJobSetting.getInstance().getExportFileWriter(jobId1);
        WritableWorkbook exportExcelFileWriter1 = ExportJobSetting.getInstance().getExportExcelFileWriter(jobId1);
        SXSSFWorkbook exportExcel2007FileWriter1 = ExportJobSetting.getInstance().getExportExcel2007FileWriter(jobId1);

	    // Writers and the master/detail object are validated before a connection or session is
	    // opened, so a failure here throws without anything to close. Format 1 needs the legacy
	    // Excel writer, format 4 needs the streaming Excel 2007 writer, and format 3 (database)
	    // needs only the master/detail object.
	    if(exportFileFormat == 1) {
	        if (masterDetailObject == null ||
	                exportExcelFileWriter1 == null) {
	            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.export.failed", bsession));
	            result = false;
	            Object[] vargs = new Object[] {  };
	            throw new CatalogException("catalog.export",
	                    "catalog.error.export", vargs, bsession);
	        }
	    } else if(exportFileFormat == 4) {
	        if (masterDetailObject == null ||
	                exportExcel2007FileWriter1 == null) {
	            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.export.failed", bsession));
	            result = false;
	            Object[] vargs = new Object[] {  };
	            throw new CatalogException("catalog.export",
	                    "catalog.error.export", vargs, bsession);
	        }
			} else if (exportFileFormat == 3) {
				if (masterDetailObject == null) {
					logger.log(Level.SEVERE, env.getMessageByLocale("catalog.export.failed", bsession));
					result = false;
					Object[] vargs = new Object[] {};
					throw new CatalogException("catalog.export",
							"catalog.error.export", vargs, bsession);
				}
			}

		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

            logFileWriter = ExportJobSetting.getInstance().getLogFileWriter(jobId1);

            projectionList = ExportJobSetting.getInstance().getProjectionList(jobId1);
            projectionFlag = ExportJobSetting.getInstance().getProjectionFlag(jobId1);
            exportHistoryVO = ExportJobSetting.getInstance().getExportHistoryVO(jobId1);

            bUserPreference = ExportJobSetting.getInstance().getBUserPreference(jobId1);
            dbOutputTableName = ExportJobSetting.getInstance().getDbOutputTableName(jobId1);

            exportAttributeList = ExportJobSetting.getInstance().getAttributeList(jobId1);
            attachmentIndicator = ExportJobSetting.getInstance().getAttachmentInd(jobId1);
            exportItemStateField = ExportJobSetting.getInstance().getExportItemStateField(jobId1);
            attributeSecurityMap = ExportJobSetting.getInstance().getAttributeSecurityMap(jobId1);

            BlinkRelationship linkRel = ExportJobSetting.getInstance().getExtendedLinkRel(jobId1);
            String includeExtAttrsInd = ExportJobSetting.getInstance().getIncludeExtendedAttrsInd(jobId1);
            pendingRequestAsOfDate = ExportJobSetting.getInstance().getPendingRequestAsOfDate(jobId1);

            HashMap<Long, String> extendedAttrColumns = ExportJobSetting.getInstance().getExtendedAttrColumns(jobId1);
            BformatAttr dynamicAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId1);
            jobId = jobId1;

			this.linkedLevelOrderMap = new HashMap<Long, BuserPrefLevel>();
			this.linkedLevelMap = getLinkedLevels(bUserPreference,
					linkedLevelOrderMap, bsession);

			// Taken from the job settings on every batch, not carried over from an earlier call on
			// this instance.
			this.isRowsWritten = ExportJobSetting.getInstance().checkIfUsedFirst(jobId1);
            // Get objectSet from job history
            Long jobObjectSetId = ExportJobSetting.getInstance().getJobObjectSetId(jobId1);
            
            // Checked again after the settings load and before the catalog is resolved for the
            // profile's format type.
            hasAborted = ExportJobSetting.getInstance().isAborted(jobId1);
            if (hasAborted == null || hasAborted) {
                return false;
            }
			profile = masterDetailObject.getMasterRepository().getBprofile();
			baseCatalog = CatalogFactory.getInstance().getCatalog(
					profile.getFormatTypeCode(), bsession);

			initializeExportSettings();

			BaseExternalExportFunction ehp = getExternalExportClass();

			// An abort found here is recorded against the job id from the export history before
			// the method returns.
			if (checkAbortStatus()) {
                ExportJobSetting.getInstance().abort(exportHistoryVO.getBjob().getJobId());
				return false;
			}

            // check if we need to use multiple output files
            boolean useMultipleOutputFiles = false;
            // Multiple output files are used only when the indicator is exactly "1", no fixed
            // extended columns were configured and there is no dynamic attribute. In that mode
            // each taxonomy node gets its own file with its own column set. Because the fixed
            // column map is empty, the batch-wide extended query further down is skipped and a
            // per-item query runs in the loop instead.
            if (includeExtAttrsInd != null && includeExtAttrsInd.equals("1")
                    && (extendedAttrColumns == null || extendedAttrColumns
                            .size() == 0) && dynamicAttr == null) {
                useMultipleOutputFiles = true;
            }

            logger.log(
                    Level.INFO,
                    MessageHelper.formatMessage(
                            env.getMessageByLocale("catalog.batch.start",
                                    bsession), Calendar.getInstance().getTime(),
                            String.valueOf(batchId)));
            writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.start", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId)));

            logger.log(Level.INFO, "Query for items in batch batchId=" + batchId);
            long batchProcessed = 0;
            boolean includeAllDynamicAttr = false;
            // A dynamic attribute makes the item query include all dynamic attributes.
            if (dynamicAttr != null) {
                includeAllDynamicAttr = true;
            } 
            
            CustomRepositoryItemList repoList =
                    getRepositoryItemList(itemIdList, batchId, includeAllDynamicAttr, session);
            
            if (checkAbortStatus()) {
                ExportJobSetting.getInstance().abort(exportHistoryVO.getBjob().getJobId());
                return false;
            }
            
            BtextSearchConfig requestSearchConfig = null;
            
            // Error items are added to the history error count and each message is written to the
            // job log.
            if (repoList != null && repoList.getErrorItems() != null) {
                if (repoList.getErrorItems().size() > 0) {
                    ExportJobSetting.getInstance().updateExportHistoryErrorCount(jobId1, repoList.getErrorItems().size());
                    Iterator<String> errorIter = repoList.getErrorItems().iterator();
                    while (errorIter.hasNext()) {
                        String errorMsg = errorIter.next();
                        writeLog(errorMsg);
                    }
                }
                // Apply pending values to the items if we're exporting an objectSet
                if (jobObjectSetId != null) {
                    PendingRequestFacade.getNewInstance().applyPendingValueToItemList(repoList
                            .getItemsCustomRepostoryItemList(), jobObjectSetId, bsession);
                } else if (pendingRequestAsOfDate != null) {
                    // Similar to objectSet workflow, convert date to BsearchConfigAttr to apply pending
                    requestSearchConfig = new BtextSearchConfig();
                    requestSearchConfig.setBmasterRepository(masterDetailObject.getMasterRepository());
                    Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet<BtextSearchConfigAttr>();
                    BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
                    searchConfigAttr.setSearchTypeCode(new Long(-200L));
                    searchConfigAttr.setDefaultValue(pendingRequestAsOfDate);
                    searchConfigAttr.setTextSearchConfigAttrId(new Long(-1L));
                    searchConfigAttrSet.add(searchConfigAttr);
                    requestSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
                    
                    PendingRequestFacade.getNewInstance().applyPendingValueToItemList(repoList
                            .getItemsCustomRepostoryItemList(), requestSearchConfig, bsession);
                }
            }

            // Starts as an empty map rather than null, so the row writers always receive a map
            // even when no extended columns are configured.
            HashMap<Long, HashMap<String, String>> extendedAttrData = new HashMap<Long, HashMap<String, String>>();

            if (repoList != null && repoList.getItems() != null
                    && (extendedAttrColumns != null)
                    && extendedAttrColumns.size() > 0) {

                String itemIdINList = composeItemIdList(repoList.getItemsCustomRepostoryItemList());
                // Run MSL extended attribute query

                extendedAttrData = repositoryDataFacade.getExtendedAttrData(
                        masterDetailObject, extendedAttrColumns, linkRel, itemIdINList, pendingRequestAsOfDate, requestSearchConfig, bsession);

            }
            

            if (exportFileFormat == 1) {
                // ############ Excel Export #################
                try {
                    // Drops the last four characters of the history filename. For example,
                    // "orders.xls" gives "orders", and the batch 7 media folder becomes
                    // "orders_Media_7". A filename shorter than four characters throws, and that
                    // exception is rethrown as catalog.error.export.
                    exportFileName = exportHistoryVO.getFilename().substring(
                            0,
                            exportHistoryVO.getFilename().length() - 4);

                    mediaFolderName = exportFileName + "_Media_" + batchId;

                    String repoName = masterDetailObject.getMasterRepository().getName();
                    String userPrefName = bUserPreference != null ? bUserPreference.getName() : null;

                    batchProcessed = ExportJobSetting.getInstance().exportExcel(jobId1, batchId, exportExcelFileWriter1,
                        repoList, batchProcessed,
                        exportFileName,
                        mediaFolderName, logger,
                        abortFlag, exportHistoryVO,
                        jobsFacade, exportItemStateField,
                        exportAttributeList, ehp, repoName, userPrefName, extendedAttrColumns, 
                        extendedAttrData, useMultipleOutputFiles, bsession, conn);
                } catch (ValidationStopException e) {
                    return false;
                }
            } else if (exportFileFormat == 4) {
                // ############ Excel 2007 Export #################
                try {
                    // Drops the last five characters, so "orders.xlsx" gives "orders".
                    exportFileName = exportHistoryVO.getFilename().substring(
                            0,
                            exportHistoryVO.getFilename().length() - 5);

                    mediaFolderName = exportFileName + "_Media_" + batchId;

                    String repoName = masterDetailObject.getMasterRepository().getName();
                    String userPrefName = bUserPreference != null ? bUserPreference.getName() : null;

                    batchProcessed = ExportJobSetting.getInstance().exportExcel2007(jobId1, batchId, exportExcel2007FileWriter1,
                        repoList, batchProcessed, 
                        exportFileName, 
                        mediaFolderName, logger,
                        abortFlag, exportHistoryVO, 
                        jobsFacade, exportItemStateField,
                        exportAttributeList, ehp, repoName, userPrefName, extendedAttrColumns, 
                        extendedAttrData, useMultipleOutputFiles, bsession, conn);
                } catch (ValidationStopException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                // #############Non-Excel Export ###################

                if (repoList != null && repoList.getItems() != null) {
                    ArrayList<String> additionalColumnNames = null;
    
                    String repoName = masterDetailObject.getMasterRepository().getName();
                    String userPrefName = bUserPreference != null ? bUserPreference.getName() : null;
    
                    // Call external export header function
                    if (ehp != null) {
                        // A failing header call is ignored, which leaves the extra column names
                        // null. The per-item extra-data call below is then skipped for the whole
                        // batch.
                        try {
                            additionalColumnNames = ehp.doExtraHeader(repoName,
                                    userPrefName, pendingRequestAsOfDate, bsession);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
    
                    exportLinksFileWriterMap = ExportJobSetting.getInstance().getExportLinksFileWriterMap(jobId1);

                    // Get the prefix of the file to construct the media
                    // folder names
                    exportFileName = exportHistoryVO.getFilename().substring(0, exportHistoryVO.getFilename().length() - 4);
                    mediaFolderName =  exportFileName + "_Media_" + batchId;
                   
                    // if export is to database, construct Insert query
                    PreparedStatement dbStmt = null;
                    // The database insert statement is prepared once per batch, reused for every
                    // item and closed after the loop.
                    if (exportFileFormat == 3) {
                        dbStmt = constructDBInsert(additionalColumnNames,
                                extendedAttrColumns, conn);
                    }
                    logger.log(Level.INFO,
                            "Loop through items batchId = " + batchId);
    
                    Iterator<CustomRepositoryItem> iter = repoList.getItemsCustomRepostoryItemList().iterator();
                    while (iter.hasNext()) {
                        CustomRepositoryItem itemData = iter.next();

                        // set CurrentSession for item data
                        itemData.setCurSession(bsession);
    
                        // abortFlag is checked before the shared abort state. Either one ends the
                        // batch without flushing the file or saving the count.
                        if (abortFlag) {
                            ExportJobSetting.getInstance().abort(exportHistoryVO.getBjob().getJobId());
                            return false;
                        }  

                        hasAborted = ExportJobSetting.getInstance().isAborted(jobId1);
                        if (hasAborted == null || hasAborted) {
                            return false;
                        }
                        // Counted before the row is written. An exception while writing propagates
                        // out of the method and leaves this count unsaved.
                        batchProcessed++;
                        
                        logger.log(Level.FINEST, "\twrite out export of item "
                                        + itemData.getItemId()
                                        + " in  batchId "
                                        + batchId + " row # "
                                        + batchProcessed);
    
                        // get additional column data form external
                        // function
                        ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumnsData = null;

                        // Extra data is requested only when the header step returned at least one
                        // column. A failure is logged and the item is still written without extra
                        // data.
                        if (ehp != null && additionalColumnNames != null && additionalColumnNames.size() > 0) {
                            try {
                                additionalColumnsData = ehp.doExtraData(repoName, userPrefName, itemData);
                            } catch (Exception e) {
                                logger.severe("Error calling external export function:", e);
                            }
                        }

                        // Outside multiple-file mode every item is counted in the main file.
                        if (useMultipleOutputFiles) {
                            // Get the values of this item for the taxonomy
                            // node attribute
                            String taxNodeValue =  repositoryDataFacade.getTaxonomyNodeValueFromItemData(itemData, masterDetailObject);
    
                            // Items with no taxonomy node value go to the main export file and are
                            // counted there.
                            if (taxNodeValue == null
                                    || taxNodeValue.length() == 0) {
                                // The taxonomy node value is null or empty
                                // string
                                // Write out all item data to the bottom
                                // of the export file
                                exportFileWriter1 = ExportJobSetting.getInstance().getExportFileWriter(jobId1);
                                ExportJobSetting.getInstance().incrementItemCountInMainFile(jobId1);
                            } else {
                                // Retrieve extended attribute name list
                                // for this taxonomy node
                                ArrayList<String> nameList =
                                        repositoryDataFacade.getExtendedAttrNameList(masterDetailObject, linkRel,
                                                taxNodeValue, bsession);
                                // In multiple-file mode the column map and the extended data are
                                // replaced for every item, so each row is written with the columns
                                // of its own taxonomy node.
                                extendedAttrColumns = setUpExtendedAttrColumnsMap(nameList);

                                // Get item IDs for extended attr query
                                extendedAttrData = new HashMap<Long, HashMap<String, String>>();

                                // The extended query for a single item uses just that item's id as
                                // the IN list.
                                String itemIdINList = new StringBuilder().append(
                                                itemData.getItemId()
                                                        .intValue()).toString();
                                // Run MSL extended attribute query

                                extendedAttrData = repositoryDataFacade.getExtendedAttrData(
                                                masterDetailObject,
                                                extendedAttrColumns,
                                                linkRel,
                                                itemIdINList,
                                                pendingRequestAsOfDate,
                                                requestSearchConfig,
                                                bsession);
    
                                // Get the file writer for this taxonomy
                                // node
                                String fileExt = "csv";
                                // Per-node files use "xml" only for format 2; every other format
                                // gets "csv".
                                if (exportFileFormat == 2) {
                                    fileExt = "xml";
                                } 
                                // Get a separate output file for this
                                // taxonomy node.
                                exportFileWriter1 = getExportFileWriter(jobId1, taxNodeValue, extendedAttrColumns, 
                                    fileExt, additionalColumnNames, session);
                                // If no writer could be obtained for this node, the item falls
                                // back to the main file and is counted there.
                                if (exportFileWriter1 == null) {
                                    // fail to get the file writer for
                                    // this taxonomy node
                                    // Write out all item data to the
                                    // bottom of the export file
                                    exportFileWriter1 = ExportJobSetting.getInstance().getExportFileWriter(jobId1);
                                    ExportJobSetting.getInstance().incrementItemCountInMainFile(jobId1);
                                }

                            }
                        } else {
                            ExportJobSetting.getInstance().incrementItemCountInMainFile(jobId1);
                        }

                        // Now write out the product data row
                        if (exportFileFormat == 2) {
                            // #######XML Export#############
                            exportXMLItemData(itemData,
                                    exportFileWriter1,
                                    additionalColumnNames,
                                    additionalColumnsData, extendedAttrColumns, 
                                    extendedAttrData, useMultipleOutputFiles, conn);
                        } else if (exportFileFormat == 3) {
                            // ########## Database Export###############
                            exportDBItemData(itemData,
                                    exportFileWriter1,
                                    additionalColumnNames,
                                    additionalColumnsData, extendedAttrColumns, 
                                    extendedAttrData, dbStmt, conn);
                        } else if (exportFileFormat == 9) {
                            // ########## JSON Export###############
                            exportItemDataJSON(itemData, exportFileWriter1, exportLinksFileWriterMap,
                                    additionalColumnsData, extendedAttrColumns, extendedAttrData,
                                    useMultipleOutputFiles, session, conn);
                        } else {
                            // ########### CSV Export ##################
                            exportItemData(itemData,
                                    exportFileWriter1,
                                    exportLinksFileWriterMap,
                                    additionalColumnsData, extendedAttrColumns, 
                                    extendedAttrData, useMultipleOutputFiles, session, conn);
                        }
                        // add item to batchItemState table
                        try {
                            logger.log(Level.FINEST,
                                    "\tadd item to batch item state table batchId="
                                            + batchId);
                            BbatchItemState batchItemState = new BbatchItemState();
                            batchItemState.setJobId(jobId1);
                            batchItemState.setBatchId(batchId);
                            batchItemState.setItemId(itemData.getItemId());
                            batchItemState.setStatus(new Long(1L));
    
                            jobsFacade.storeBatchItemState(batchItemState, bsession);
                        } catch (CatalogException ex) {
                            logger.log(Level.FINEST,
                                    "\terror add item to batch item state table batchId="
                                            + batchId, ex);
                        }
                    }
                    // close preparedStatement (if used)
                    if (dbStmt != null) {
                        dbStmt.close();
                    }
                }
                // Only the writer assigned last is flushed here. In multiple-file mode that is the
                // writer used by the last item. A flush failure is logged and does not fail the
                // batch.
                try {
                    flushExportFile(exportFileWriter1);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception flush export file:"
                            + ex.getMessage());
                }
            }
            // update batch status counts

            logger.log(Level.INFO,
                    "\tupdate batch status counts batchId=" + batchId);
            logger.log(
                    Level.INFO,
                    MessageHelper.formatMessage(
                            env.getMessageByLocale("catalog.batch.processed",
                                    bsession), Calendar.getInstance().getTime(),
                            String.valueOf(batchId), String
                                    .valueOf((System.currentTimeMillis() - batchStartTime))));
            writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.processed", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId),
                    String.valueOf((System.currentTimeMillis() - batchStartTime))));
            flushLog();
            // Adds this batch's processed count to the export history before its status is
            // updated.
            ExportJobSetting.getInstance().updateExportHistoryCount(jobId1, batchProcessed);

            updateExportHistoryStatus();
        } catch (CatalogException ex) {
            ex.printStackTrace();
            logger.log(
                    Level.SEVERE,
                    env.getMessageByLocale("catalog.export.failed", bsession)
                            + ex.getMessage());
            result = false;
			writeLog(env.getMessageByLocale("catalog.export.failed", bsession));
			Object[] vargs = new Object[] {};
            throw new CatalogException("catalog.export",
                    "catalog.error.export", vargs, ex, bsession);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(
                    Level.SEVERE,
                    env.getMessageByLocale("catalog.export.failed", bsession)
                            + ex.getMessage());
            result = false;
			writeLog(env.getMessageByLocale("catalog.export.failed", bsession));
			Object[] vargs = new Object[] {};
			throw new CatalogException("catalog.export",
					"catalog.error.export", vargs, ex, bsession);
		} finally {
			logger.log(Level.INFO, "Exit batchId=" + batchId);

			// An exception thrown from this finally block replaces any CatalogException already
			// propagating from the catch blocks above. The session is closed before the
			// connection. Errors while closing the connection are ignored.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] {};
				throw new CatalogException("catalog.export",
						"catalog.error.export", vargs, e, bsession);
			}

			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {

			}
		}
		return result;

    }

}
