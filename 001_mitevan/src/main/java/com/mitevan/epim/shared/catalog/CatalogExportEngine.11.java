package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.migration.xml.XmlPrintWriter;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Level;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.WritableWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class CatalogExportEngine
{
    /**
     * Static fields are initialized before any instance field, so env is already set here even
     * though it is declared below. Each engine reads the default encoding when it is constructed.
     */
    protected String encoding = env.getConfig("default.encoding", "WINDOWS-1251");
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = CatalogExportEngine.logManager.getLogger("com.mitevan.epim.io");
    /**
     * Both paths are read once, when the class loads. Later configuration changes do not reach
     * these two values.
     */
    protected static String outputPath = env.getConfig("export.output.path");
    protected static String logPath = env.getConfig("export.log.path");
    protected BjobHistory exportHistoryVO;
    protected Bsession bsession;
    protected PrintWriter exportFileWriter = null;
    protected String exportFileName = "exportFileName";
    
    /**
     * Returns the JSON form of a system item state value, selected by its negative format
     * attribute id. With infoFlag 0 the column name is returned instead of the value.
     */
    public static String getItemStateDataJson(final Long formatAttrId, final int infoFlag, final CustomRepositoryItem itemData, final Connection conn) {
        final int formatId = formatAttrId.intValue();
        String retStr = null;
        // infoFlag 0 asks only for the column name, so a null item is accepted then. Otherwise a
        // null item yields "". An id not handled below yields null.
        if (infoFlag != 0 && itemData == null) {
            return "";
        }
        switch (formatId) {
            case -802: {
                if (infoFlag == 0) {
                    retStr = formatJson("OWNER");
                    break;
                }
                final String key = "F_-802";
                // Expects the item map to hold a CustomFormatAttrValue under "F_-802". The value
                // is read without a null check.
                final CustomFormatAttrValue cfav = (CustomFormatAttrValue) itemData.getItemMap().get(key);
                retStr = formatJson(cfav.getValue());
                break;
            }
            case -145: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND_5");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd5());
                break;
            }
            case -144: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND_4");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd4());
                break;
            }
            case -143: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND_3");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd3());
                break;
            }
            case -142: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND_2");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd2());
                break;
            }
            case -141: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND_1");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd1());
                break;
            }
            case -118: {
                if (infoFlag == 0) {
                    retStr = formatJson("VALIDATION_LEVEL_IND");
                    break;
                }
                retStr = formatJson(itemData.getValidationLevelInd());
                break;
            }
            case -117: {
                if (infoFlag == 0) {
                    retStr = formatJson("OVERALL_ERROR_IND");
                    break;
                }
                retStr = formatJson(itemData.getOverallErrorInd());
                break;
            }
            case -116: {
                if (infoFlag == 0) {
                    retStr = formatJson("ATTR_LAST_UPDATE_BY");
                    break;
                }
                // A cache hit that is empty counts as a miss, so the database is tried. The result
                // has the form "<id>: " followed by the formatted login.
                String login = DataCacheManager.getUserLogin(new Long(itemData.getAttrLastUpdateBy()));
                if (login == null || login.length() == 0) {
                    login = getUserLogin(new Long(itemData.getAttrLastUpdateBy()), conn);
                }
                retStr = String.valueOf(itemData.getAttrLastUpdateBy()) + ": " + formatJson(login);
                break;
            }
            case -115: {
                if (infoFlag == 0) {
                    retStr = formatJson("ATTR_LAST_UPDATE_DATETIME");
                    break;
                }
                if (itemData.getAttrLastUpdateDatetime() != null) {
                    // A new formatter is created on each call because SimpleDateFormat is not
                    // thread-safe. The pattern uses a 24-hour clock with seconds.
                    final SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    final String dateStr = formatDateTime.format(itemData.getAttrLastUpdateDatetime());
                    retStr = formatJson(dateStr);
                    break;
                }
                // A null date leaves retStr null, not an empty string.
                break;
            }
            case -113: {
                if (infoFlag == 0) {
                    retStr = formatJson("WORKFLOW_STATE");
                    break;
                }
                retStr = formatJson(itemData.getWorkflowState());
                break;
            }
            case -112: {
                if (infoFlag == 0) {
                    retStr = formatJson("PRODUCTION_STATE");
                    break;
                }
                retStr = formatJson(itemData.getProductionState());
                break;
            }
            case -111: {
                if (infoFlag == 0) {
                    retStr = formatJson("RECORD_STATE");
                    break;
                }
                retStr = formatJson(itemData.getRecordState());
                break;
            }
            case -109: {
                if (infoFlag == 0) {
                    retStr = formatJson("EXTERNAL_SESSION_INFO");
                    break;
                }
                retStr = formatJson(itemData.getExternalSessionInfo());
                break;
            }
            case -108: {
                if (infoFlag == 0) {
                    retStr = formatJson("LAST_UPDATE_BY");
                    break;
                }
                String login = DataCacheManager.getUserLogin(new Long(itemData.getLastUpdateBy()));
                if (login == null || login.length() == 0) {
                    login = getUserLogin(new Long(itemData.getLastUpdateBy()), conn);
                }
                retStr = String.valueOf(itemData.getLastUpdateBy()) + ": " + formatJson(login);
                break;
            }
            case -107: {
                if (infoFlag == 0) {
                    retStr = formatJson("CREATED_BY");
                    break;
                }
                String login = DataCacheManager.getUserLogin(new Long(itemData.getCreatedBy()));
                if (login == null || login.length() == 0) {
                    login = getUserLogin(new Long(itemData.getCreatedBy()), conn);
                }
                retStr = String.valueOf(itemData.getCreatedBy()) + ": " + formatJson(login);
                break;
            }
            case -106: {
                if (infoFlag == 0) {
                    retStr = formatJson("ITEM_ID");
                    break;
                }
                retStr = formatJson(itemData.getItemId());
                break;
            }
            case -105: {
                if (infoFlag == 0) {
                    retStr = formatJson("LAST_UPDATE_DATETIME");
                    break;
                }
                if (itemData.getLastUpdateDatetime() != null) {
                    final SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    final String dateStr = formatDateTime.format(itemData.getLastUpdateDatetime());
                    retStr = formatJson(dateStr);
                    break;
                }
                break;
            }
            case -104: {
                if (infoFlag == 0) {
                    retStr = formatJson("CREATION_DATETIME");
                    break;
                }
                if (itemData.getCreationDatetime() != null) {
                    final SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    final String dateStr = formatDateTime.format(itemData.getCreationDatetime());
                    retStr = formatJson(dateStr);
                    break;
                }
                break;
            }
            case -103: {
                if (infoFlag == 0) {
                    retStr = formatJson("TRANSACTION_ID");
                    break;
                }
                retStr = formatJson(itemData.getTransactionId());
                break;
            }
            case -102: {
                if (infoFlag == 0) {
                    retStr = formatJson("MESSAGE_ID");
                    break;
                }
                retStr = formatJson(itemData.getMessageId());
                break;
            }
            case -101: {
                if (infoFlag == 0) {
                    retStr = formatJson("IS_DUPLICATE");
                    break;
                }
                retStr = formatJson(itemData.getIsDuplicate());
                break;
            }
            case -100: {
                if (infoFlag == 0) {
                    retStr = formatJson("HAS_ERROR_IND");
                    break;
                }
                retStr = formatJson(itemData.getHasErrorInd());
                break;
            }
            default:
                break;
        }
        return retStr;
    }
    
    /**
     * Returns the raw value behind a system item state id, or null for a null item or an id not
     * listed. Unlike the JSON form, there is no -802 case. User ids are boxed as Long rather than
     * resolved to logins.
     */
    public static Object getItemStateObjectData(final Long formatAttrId, final CustomRepositoryItem itemData, final Connection conn) {
        final int formatId = formatAttrId.intValue();
        Object retObj = null;
        if (itemData == null) {
            return null;
        }
        switch (formatId) {
            case -145: {
                retObj = itemData.getHasErrorInd5();
                break;
            }
            case -144: {
                retObj = itemData.getHasErrorInd4();
                break;
            }
            case -143: {
                retObj = itemData.getHasErrorInd3();
                break;
            }
            case -142: {
                retObj = itemData.getHasErrorInd2();
                break;
            }
            case -141: {
                retObj = itemData.getHasErrorInd1();
                break;
            }
            case -118: {
                retObj = itemData.getValidationLevelInd();
                break;
            }
            case -117: {
                retObj = itemData.getOverallErrorInd();
                break;
            }
            case -116: {
                retObj = new Long(itemData.getAttrLastUpdateBy());
                break;
            }
            case -115: {
                retObj = itemData.getAttrLastUpdateDatetime();
                break;
            }
            case -113: {
                retObj = itemData.getWorkflowState();
                break;
            }
            case -112: {
                retObj = itemData.getProductionState();
                break;
            }
            case -111: {
                retObj = itemData.getRecordState();
                break;
            }
            case -109: {
                retObj = itemData.getExternalSessionInfo();
                break;
            }
            case -108: {
                retObj = new Long(itemData.getLastUpdateBy());
                break;
            }
            case -107: {
                retObj = new Long(itemData.getCreatedBy());
                break;
            }
            case -106: {
                retObj = itemData.getItemId();
                break;
            }
            case -105: {
                retObj = itemData.getLastUpdateDatetime();
                break;
            }
            case -104: {
                retObj = itemData.getCreationDatetime();
                break;
            }
            case -103: {
                // Only the transaction id goes through format(). The other values are returned
                // unchanged.
                retObj = format(itemData.getTransactionId());
                break;
            }
            case -102: {
                retObj = itemData.getMessageId();
                break;
            }
            case -101: {
                retObj = itemData.getIsDuplicate();
                break;
            }
            case -100: {
                retObj = itemData.getHasErrorInd();
                break;
            }
            default:
                break;
        }
        return retObj;
    }
    
    /**
     * Returns the login for a user id from DataCacheManager, or from B_USER when the cache has no
     * entry. It never returns null.
     */
    private static String getUserLogin(final Long userId, final Connection conn) {
        String login = "NOT AVAILABLE";
        try {
            final String cachedLogin = DataCacheManager.getUserLogin(userId);
            if (cachedLogin == null) {
                // Runs only when the cache holds nothing for this id. A cached empty string is
                // returned as is.
                final PreparedStatement st = conn.prepareStatement("select login from B_USER where user_Id = ?");
                // The id is narrowed to int for the query.
                st.setInt(1, userId.intValue());
                final ResultSet rs = st.executeQuery();
                // If several rows match, the last login read wins. If none match, "NOT AVAILABLE"
                // stays.
                while (rs.next()) {
                    login = rs.getString(1);
                }
                if (rs != null) {
                    rs.close();
                }
                st.close();
                // The result is cached even when it is the "NOT AVAILABLE" default, so later
                // lookups for this id skip the query.
                DataCacheManager.putUserLogin(userId, login);
            }
            else {
                login = cachedLogin;
            }
        }
        catch (Exception ex) {}
        return login;
    }
    
    /**
     * Empty hook, so subclasses that write a trailer can override it and the others need not.
     */
    protected void exportFooter() {
    }
    
    /**
     * Chooses between the configured encoding and the platform default. An unknown encoding name
     * raises UnsupportedEncodingException, which callers catch to fall back to UTF-8.
     */
    private OutputStreamWriter createOSW(final FileOutputStream out, final String charsetName) throws UnsupportedEncodingException {
        if (encoding != null) {
            return new OutputStreamWriter(out, encoding);
        }
        return new OutputStreamWriter(out);
    }
    
    /**
     * Opens the job's log file under logPath, appending when requested. Returns null when no log
     * file name is set. The writer flushes on every println.
     */
    protected PrintWriter createLogWriter(final boolean append) throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        PrintWriter logFileWriter = null;
        if (this.exportHistoryVO != null && this.exportHistoryVO.getLogfile() != null && this.exportHistoryVO.getLogfile().length() > 0) {
            final String logFileFullPath = String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.logPath)) + this.exportHistoryVO.getLogfile();
            CatalogExportEngine.logger.log(Level.INFO, "LogFile path:" + logFileFullPath);
            try {
                final FileOutputStream out = new FileOutputStream(logFileFullPath, append);
                try {
                    logFileWriter = new PrintWriter(new BufferedWriter(createOSW(out, this.encoding)), true);
                }
                catch (UnsupportedEncodingException e) {
                    CatalogExportEngine.logger.severe(MessageHelper.formatMessage(CatalogExportEngine.env.getMessageByLocale("catalog.error.unsupported.encoding", this.bsession), this.encoding));
                    // The fallback reuses the same stream, so the file is opened only once.
                    logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                }
            }
            catch (IOException ioe) {
                final Object[] vargs = { logFileFullPath };
                throw new CatalogException("catalog.export", "catalog.error.setLogFile", vargs, ioe, this.bsession);
            }
        }
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return logFileWriter;
    }
    
    protected PrintWriter createExportWriter() throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        PrintWriter exportWriter = null;
        String exportFileFullPath = "";
        // Drops the last four characters, taken as a dot and a three-letter extension. For
        // example, "items.csv" becomes "items". The result names a subdirectory, so the file lands
        // in outputPath/items/items.csv.
        this.exportFileName = this.exportHistoryVO.getFilename().substring(0, this.exportHistoryVO.getFilename().length() - 4);
        // The writer is built only when a log file name is set, not when an export file name is
        // set. Otherwise it stays null and the check below throws.
        if (this.exportHistoryVO != null && this.exportHistoryVO.getLogfile() != null && this.exportHistoryVO.getLogfile().length() > 0) {
            exportFileFullPath = String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName) + this.exportHistoryVO.getFilename();
            CatalogExportEngine.logger.log(Level.INFO, "LogFile path:" + exportFileFullPath);
            String outputEncoding = this.encoding;
            try {
                final File dir = new File(String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName));
                // mkdir creates only the last level and its result is ignored. An existing
                // directory is fine, but a missing outputPath makes the FileOutputStream below
                // fail with an IOException.
                dir.mkdir();
                final FileOutputStream out = new FileOutputStream(exportFileFullPath);
                outputEncoding = FileUtility.getOutputEncoding(this.encoding);
                try {
                    exportWriter = new PrintWriter(new BufferedWriter(createOSW(out, outputEncoding)), true);
                }
                catch (UnsupportedEncodingException e) {
                    CatalogExportEngine.logger.severe(MessageHelper.formatMessage(CatalogExportEngine.env.getMessageByLocale("catalog.error.unsupported.encoding", this.bsession), this.encoding));
                    exportWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                }
            }
            catch (IOException ioe) {
                final Object[] vargs = { exportFileFullPath };
                throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, ioe, this.bsession);
            }
            catch (Exception e2) {
                final Object[] vargs = { outputEncoding };
                throw new CatalogException("catalog.export", "catalog.error.encodingBOM", vargs, this.bsession);
            }
        }
        // Reached with a null writer only when no log file name was set. The job fails instead of
        // returning null.
        if (exportWriter == null) {
            final Object[] vargs = { exportFileFullPath };
            throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, this.bsession);
        }
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return exportWriter;
    }
    
    protected String createDbOutputTableName() throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        final Calendar rightNow = Calendar.getInstance();
        // Calendar fields 1, 2, 5, 11, 12 and 13 are year, zero-based month (hence +1), day,
        // 24-hour hour, minute and second. They are appended without zero padding, so the name
        // length varies with the time. Two calls within the same second give the same name.
        final String fileDateExt = String.valueOf(rightNow.get(1)) + (rightNow.get(2) + 1) + rightNow.get(5) + "_" + rightNow.get(11) + rightNow.get(12) + rightNow.get(13);
        final String tableName = "EpimExport_" + fileDateExt;
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return tableName;
    }
    
    protected WritableWorkbook createExcelExportWriter() throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        WritableWorkbook excelExportWriter = null;
        String exportFileFullPath = "";
        this.exportFileName = this.exportHistoryVO.getFilename().substring(0, this.exportHistoryVO.getFilename().length() - 4);
        if (this.exportHistoryVO != null && this.exportHistoryVO.getLogfile() != null && this.exportHistoryVO.getLogfile().length() > 0) {
            // The file is always named after the stripped base with ".xls", whatever the original
            // extension was.
            exportFileFullPath = String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName) + this.exportFileName + ".xls";
            CatalogExportEngine.logger.log(Level.INFO, "File path:" + exportFileFullPath);
            try {
                final File dir = new File(String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName));
                dir.mkdir();
                final WorkbookSettings settings = new WorkbookSettings();
                settings.setLocale(new Locale("en", "EN"));
                // Tells jxl to stage the workbook in a temporary file while writing, so large
                // exports are not held in memory.
                settings.setUseTemporaryFileDuringWrite(true);
                excelExportWriter = Workbook.createWorkbook(new File(exportFileFullPath), settings);
                // The single sheet is placed at index 0, so row writers can look it up by that
                // index.
                excelExportWriter.createSheet("Sheet1", 0);
            }
            catch (IOException ioe) {
                final Object[] vargs = { exportFileFullPath };
                throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, ioe, this.bsession);
            }
        }
        if (excelExportWriter == null) {
            final Object[] vargs = { exportFileFullPath };
            throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, this.bsession);
        }
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return excelExportWriter;
    }
    
    protected SXSSFWorkbook createExcel2007ExportWriter() throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        SXSSFWorkbook excel2007ExportWriter = null;
        String exportFileFullPath = "";
        // Strips five characters because the name is expected to end in ".xlsx". For example,
        // "items.xlsx" becomes "items".
        this.exportFileName = this.exportHistoryVO.getFilename().substring(0, this.exportHistoryVO.getFilename().length() - 5);
        if (this.exportHistoryVO != null && this.exportHistoryVO.getLogfile() != null && this.exportHistoryVO.getLogfile().length() > 0) {
            exportFileFullPath = String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName) + this.exportFileName + ".xlsx";
            CatalogExportEngine.logger.log(Level.INFO, "File path:" + exportFileFullPath);
            try {
                final File dir = new File(String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName));
                dir.mkdir();
                // SXSSFWorkbook is not bound to exportFileFullPath. The path is only logged and
                // used in error messages, so the caller has to write the workbook to the file
                // itself.
                excel2007ExportWriter = new SXSSFWorkbook();
                // The streaming workbook keeps only a window of rows in memory and flushes older
                // rows to temporary files.
                excel2007ExportWriter.createSheet("Sheet_0");
            }
            catch (Exception ioe) {
                final Object[] vargs = { exportFileFullPath };
                throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, ioe, this.bsession);
            }
        }
        if (excel2007ExportWriter == null) {
            final Object[] vargs = { exportFileFullPath };
            throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, this.bsession);
        }
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return excel2007ExportWriter;
    }
    
    protected XmlPrintWriter createXmlExportWriter(final String fileName) throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter");
        XmlPrintWriter writer = null;
        String exportFileFullPath = "";
        if (this.exportHistoryVO != null && this.exportHistoryVO.getLogfile() != null && this.exportHistoryVO.getLogfile().length() > 0) {
            // Reuses exportFileName left by an earlier create*ExportWriter call, so the XML file
            // goes into that call's subdirectory. No directory is created here, so that call has
            // to run first.
            exportFileFullPath = String.valueOf(FileUtility.getValidPathString(CatalogExportEngine.outputPath)) + FileUtility.getValidPathString(this.exportFileName) + fileName;
            CatalogExportEngine.logger.log(Level.INFO, "LogFile path:" + exportFileFullPath);
            try {
                final FileOutputStream out = new FileOutputStream(exportFileFullPath);
                try {
                    writer = new XmlPrintWriter(new BufferedWriter(createOSW(out, this.encoding)), true);
                }
                catch (UnsupportedEncodingException e) {
                    CatalogExportEngine.logger.severe(MessageHelper.formatMessage(CatalogExportEngine.env.getMessageByLocale("catalog.error.unsupported.encoding", this.bsession), this.encoding));
                    this.exportFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                }
            }
            catch (IOException ioe) {
                final Object[] vargs = { exportFileFullPath };
                throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, ioe, this.bsession);
            }
        }
        if (writer == null) {
            final Object[] vargs = { exportFileFullPath };
            throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, this.bsession);
        }
        CatalogExportEngine.logger.log(Level.INFO, "Exit");
        return writer;
    }
    
}
