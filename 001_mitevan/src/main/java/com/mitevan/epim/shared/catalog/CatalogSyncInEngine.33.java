package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Reads a sync-in zip that holds an XML metadata entry and an XML data entry. It loads the data
 * rows into per-detail staging tables, then starts batch processing for the job.
 */
public class CatalogSyncInEngine {
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");

    private static FmtAttrManager fmtAttrManager =FmtAttrManager.getInstance();

    private static ImportUtil iUtil = new ImportUtil();
    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
    protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();

    // used to keep track of job history
    protected BjobHistory syncInHistoryVO;

    // log file information
    protected PrintWriter logFileWriter = null;

    private SessionFactory factory;

    /**
     * import XML data from the given importOptions
     * 
     * @param importConfig
     *            BimportConfig
     * @param bsession
     *            Bsession
     * @param job
     *            Bjob
     * @param jobHistory
     *            BjobHistory
     * @param fullLogFileName
     *            String
     * @param importFileName
     *            String
     * @param importOptions
     *            ImportOptionsObj
     * @return boolean
     * @throws CatalogException
     */
    public boolean syncInXml(BimportConfig importConfig, Bsession bsession, Bjob job, BjobHistory jobHistory, String fullLogFileName, String importFileName, ImportOptionsObj importOptions) throws CatalogException {

        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        Long jobId = job.getJobId();
        OrderedHashMap<String, String> attrNamesMap = new OrderedHashMap<String, String>();
        HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = new HashMap<Long, TableColumnInfo>();
        HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();
        PreparedStatement historyUpdSt = null;
        PreparedStatement st3 = null;
        PreparedStatement siroStmt = null;
        // This becomes the return value. It is set only when the first import config detail
        // reports more than zero batches.
        boolean batchStarted = false;
        // Start of the elapsed-milliseconds figure written to the job log once batches are
        // initialized.
        long jobStartTime = System.currentTimeMillis();

        try {

            logger.log(Level.FINE, "Enter - importConfig: " + importConfig.getName());

            this.syncInHistoryVO = jobHistory;
            this.logFileWriter = createLogWriter(fullLogFileName, true);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            syncInHistoryVO = jobHistory;
            syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_RUNNING);

            logger.log(Level.FINE, "Initialize syncIn job settings");

            writeLog(Calendar.getInstance().getTime() + ": starting batch import process"); //$NON-NLS-1$

            HashMap<String, ICDNodeObj> lrICDNodeMap = new HashMap<String, ICDNodeObj>();
            ImportUtil iUtil = new ImportUtil();

            // lrICDNodeMap is filled by this call and later handed to the SAX handler, so it must
            // be built before the handler is created.
            HashMap<Long, ICDNodeObj> icdOrderMap = iUtil.syncImportConfigConstructOrderMap(importConfig, lrICDNodeMap, session, bsession);

            // key is ICD Id, col name is value
            HashMap<Long, String> autoGenColNameMap = iUtil.getAutoGenColNameMap(importConfig, bsession);
            
            ArrayList<String> langs = new ArrayList<String>();            
            
            File sourceFile = new File(importOptions.getImportFileName());
            // Only an existing, readable file whose name ends in "zip" is processed. Anything else
            // leads to the invalidFileType branch below.
            if (sourceFile.exists() && sourceFile.canRead() && importOptions.getImportFileName().endsWith("zip")) {
                    
            	ZipEntry xmlDataZipEntry = null;
            	ZipFile xmlZip = new ZipFile(sourceFile);
                
            	ArrayList<String> xmlLanguageList = new ArrayList<String>();
            	
            	Enumeration<?> entries = xmlZip.entries();
                while (entries.hasMoreElements()) {
                
                	 ZipEntry entry = (ZipEntry) entries.nextElement();
                	 String entryName = entry.getName();
                	 // Any entry whose name contains "metaData" is read as metadata. Every other
                	 // entry becomes the data entry, so with several such entries the last one in
                	 // enumeration order is parsed.
                	 if (entryName.contains("metaData")) {
                		 importOptions.setXmlMetaDataFileName(entryName); 
                		 
                		 InputStreamReader inputStreamReader = new InputStreamReader(xmlZip.getInputStream(entry));
                		 BufferedReader reader = new BufferedReader(inputStreamReader);
                		 SAXBuilder saxBuilder = new SAXBuilder();
                		 // do not resolve external entities or DTDs
                		 saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                		 saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                		 saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                		 saxBuilder.setExpandEntities(false);

                		 Document doc = saxBuilder.build(reader);
                		 Element root = doc.getRootElement();
                		 if (root!=null && root.getName().equals(EPIMConstants.XML_TAG_DATA_MODEL)) {
                			 // getChildTextTrim returns null only when the child element is
                			 // absent, so this is a presence test for the language block.
                			 if (root.getChildTextTrim("language") != null) {
                				 Element languages = root.getChild("language");
                				 List<?> children = languages.getChildren();
                				 Iterator<?> iterator = children.iterator();
                				 while (iterator.hasNext()) {
                					 Element lang = (Element)iterator.next();
                					 if (lang.getName().equals("lang")) {
                						 String langExt = lang.getAttributeValue("ext");
                						 String langDef = lang.getAttributeValue("default");
                						 // Languages carrying a non-empty "default" attribute are
                						 // left out. Only the extensions of the other languages
                						 // are collected.
                						 if (langDef==null || langDef.length()==0) {
                							 langs.add(langExt);
                						 }
                					 }
                				 }
                			 }
                			 // The language list is set even when no language block exists, in
                			 // which case it is empty.
                			 importOptions.setXmlLanguageList(langs);
                			 
                			 HashMap<String, HashMap<String, String>> repoDynAttrRestrictedNameFNameMap = new HashMap<String, HashMap<String, String>>();
                			 if (root.getChildTextTrim("repositories") != null) {
                				 Element repo = root.getChild("repositories");
                				 List<?> repoList = repo.getChildren();
                				 Iterator<?> iterator = repoList.iterator();
                				 while (iterator.hasNext()) {
                					 Element aRepo = (Element)iterator.next();
                					 String repoName = aRepo.getAttributeValue("name");
                					 List<?> dynAttrList = aRepo.getChildren();
                					 if (dynAttrList!=null) {
                						 BmasterRepository mr = repositoryFacade.getMasterRepository(repoName, bsession);
                						 Long profileId = mr.getBprofile().getProfileId();
                						 HashMap<String, String> restrictedNameFNameMap = new HashMap<String, String>();
                						 Iterator<?> it = dynAttrList.iterator();
                						 while (it.hasNext()) {
                							 Element aDynAttr = (Element)it.next();
                							 String dynAttrName = aDynAttr.getAttributeValue("name");
                							 String dynAttrRestrictedName = aDynAttr.getAttributeValue("restrictedName");
                							 BformatAttr fa = fmtAttrManager.getFormatAttrObjByName(profileId, dynAttrName);
                							 if (fa != null) {
                								 // Maps the restricted name to the attribute's column
                								 // name, e.g. format attribute id 1234 gives
                								 // "F_1234". Names not found in the repository
                								 // profile are skipped without a mapping.
                								 String fName = "F_" + fa.getFormatAttrId();
                								 restrictedNameFNameMap.put(dynAttrRestrictedName, fName);
                							 }
                						 }
                						 // Keyed by repository name, so a repository listed twice
                						 // keeps only the last mapping.
                						 repoDynAttrRestrictedNameFNameMap.put(repoName, restrictedNameFNameMap);
                					 }
                				 }
                			 }
                			 
                			// The setter runs only when at least one repository element was read.
                			// Otherwise importOptions keeps whatever map it already had.
                			if (repoDynAttrRestrictedNameFNameMap.size() > 0) {
                    			importOptions.setRepoDynAttrRestrictedNameFNameMap(repoDynAttrRestrictedNameFNameMap);
                			}
                		 }
                		
                	 } else {
                		 xmlDataZipEntry = entry;
                	 }                	
                }
   
                if (importConfig != null && importConfig.getBimportConfigDetails() != null) {
                    Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();
                    while (iter.hasNext()) {
                        BimportConfigDetail icd = iter.next();
                        String lrName = iUtil.getLinkRelName(icd, session, bsession);
                        // convert to a valid XML tag name
                        lrName = XMLUtils.getValidTagName(lrName);
                        TableColumnInfo tabColInfo = iUtil.createDataBatchTable(icd, jobId, importOptions, importConfig, icdOrderMap, conn, bsession, session, true);

                        // Details that produced no staging table are left out of both maps. Their
                        // data is neither staged nor later synced from here.
                        if (tabColInfo.getTableName() != null && tabColInfo.getTableName().length() > 0) {
                            // keep the table info by import config detail id and by link relation tag name
                            importConfigUpdatesTableMap.put(icd.getImportConfigDetailId(), tabColInfo);

                            linkRelTableMap.put(lrName, tabColInfo);
                        }

                    }
                }
                
                // now parse xml
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser saxParser = factory.newSAXParser();

                long fileLength = 0;
                // getSize is the uncompressed byte size of the data entry, or -1 if unknown. It
                // stays 0 when no data entry was found.
                if (xmlDataZipEntry != null)
                	fileLength = xmlDataZipEntry.getSize();

                // TOTAL_ITEMS is first set to the byte size and the status to reading remote data.
                // This is committed before parsing, and the same statement is passed to the
                // handler.
                historyUpdSt = conn
                        .prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=?, STATUS = " + EPIMConstants.SYNC_JOB_READ_RMT_DATA
                                + " where job_id=?");
                historyUpdSt.setLong(1, fileLength);
                historyUpdSt.setLong(2, jobId);
                historyUpdSt.execute();
                conn.commit();

                String syncInResultAction = env.getConfig("sync.in.result.validateInput.text", "Validate Input");
                String syncInResultOkStatus = env.getConfig("sync.in.result.validateInput.status.ok", "OK");
                // Job id, action text and status text are fixed into the SQL once. Only LINE_NUM,
                // MESSAGE and SOURCE_DATA are bound per result row. getdate() is the SQL Server
                // current-time function.
                String siroSql = "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) VALUES (getdate(),?,"
                        + jobId.intValue()
                        + ",'"
                        + syncInResultAction
                        + "','"
                        + syncInResultOkStatus
                        + "',?,?)";
                siroStmt = conn.prepareStatement(siroSql);

                // create the SAX handler
                XMLHandler handler = new XMLHandler(conn, historyUpdSt, siroStmt, jobId, lrICDNodeMap, linkRelTableMap, logFileWriter, importOptions);

                String msg = env.getMessageByLocale("catalog.batch.read", bsession);
                writeLog(logFileWriter, "\n" + MessageHelper.formatMessage(msg, Calendar.getInstance().getTime()));

                // parse the xml
                InputStream xmlStream = xmlZip.getInputStream(xmlDataZipEntry);
                saxParser.parse(xmlStream, handler);

                // Batched inserts queued on each staging table statement are executed only after
                // the whole document has been parsed.
                Iterator<Long> icdIdIter = importConfigUpdatesTableMap.keySet().iterator();
                while (icdIdIter.hasNext()) {
                    Long icdId = icdIdIter.next();
                    TableColumnInfo tci = importConfigUpdatesTableMap.get(icdId);
                    st = tci.getInsertStatement();
                    st.executeBatch();
                }
                
                // The statements are closed here. st still refers to the last one and is closed
                // again in finally, where errors are ignored.
                iUtil.closeTableColumnInfoPreparedStatements(importConfigUpdatesTableMap);

                xmlZip.close();

                // Store job settings in memory
                SyncInJobSetting.getInstance().setSyncInJobSetting(jobId, jobHistory, this.logFileWriter, null, null, importOptions);

                SyncInJobSetting.getInstance().setIcdOrderMap(job.getJobId(), icdOrderMap);

                HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap = getJoinColToAutoSeqMap(importConfig, autoGenColNameMap, icdOrderMap, bsession);

                // Processing begins with the first detail chosen from the order map. The returned
                // count is the number of batches started.
                BimportConfigDetail icd = getFirstImportConfigDetailToProcess(importOptions, importConfig, icdOrderMap);
                int batchCount = syncImportConfigDetail(importConfig, icd, jobId, importConfigUpdatesTableMap, importOptions, null, null, jobHistory,
                        attrNamesMap, autoGenColNameMap, joinColAutoSeqMap, conn, session, bsession);
                if (batchCount > 0) {
                    batchStarted = true;
                } else {
                    // When nothing was started, a saved set named with the
                    // TEMP_SAVED_SET_FOR_SYNCIN_ prefix is deleted. An import config with type
                    // code 1 is also deleted.
                    if (importOptions.getSavedSetId() !=null && importOptions.getSavedSetName() !=null && importOptions.getSavedSetName().startsWith("TEMP_SAVED_SET_FOR_SYNCIN_")) {
                        // clean up temp savedSet and importConfig
                        savedSetFacade.deleteSavedSet(importOptions.getSavedSetId(), bsession);
                    }
                    if (importConfig.getTypeCode()!=null && importConfig.getTypeCode().intValue()==1) {
                        icFacade.deleteImportConfig(importConfig.getImportConfigId(), bsession);
                    }
                }
                
                msg = MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession), Calendar.getInstance()
                        .getTime(), String.valueOf(batchCount), String.valueOf(System.currentTimeMillis() - jobStartTime));
                writeLog(msg);

                flushLog();

                logger.log(Level.FINE, "Exit");

                return batchStarted;

                
            } else {
                Object[] vargs = new Object[] { importOptions.getImportFileName() };
                String msg = MessageHelper.formatMessage(env.getMessageByLocale("error.sync.in.invalidFileType", bsession), importOptions.getImportFileName());
            	writeLog("ERROR: " + msg);
                throw new CatalogException("catalog.syncIn", "error.sync.in.invalidFileType", vargs, bsession);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[] {};
            throw new CatalogException("catalog.syncIn", "catalog.syncInXml.failed", vargs, e, bsession);
        } finally {

            // Each close has its own try, so one failing close does not stop the remaining
            // statements, session or connection from being released.
            try {
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception e) {                   
                    }
                }
                if (st3 != null) {
                    try {
                        st3.close();
                    } catch (Exception e) {                   
                    }
                }
                if (historyUpdSt != null) {
                    try {
                        historyUpdSt.close();
                    } catch (Exception e) {                   
                    }
                }
                if (siroStmt != null) {
                    try {
                        siroStmt.close();
                    } catch (Exception e) {                   
                    }
                }
    
                try {
                    if (chSession != null) {
                        chSession.closeIfLocal();
                    }
                    
                } catch (Exception x) {
                   
                }
    
                try {
                    if (customConnection != null)
                        customConnection.closeIfLocal();
                } catch (Exception e) {
                   
                }
    
    
            } catch (Exception e) {
                logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] {};
                throw new CatalogException("catalog.syncIn", "catalog.syncInXml.failed", vargs, e, bsession);
            }
        }
    }
}
