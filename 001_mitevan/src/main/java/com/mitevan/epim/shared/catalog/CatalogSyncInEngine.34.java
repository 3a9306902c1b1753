package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportTemplateCacheObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class CatalogSyncInEngine {
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    private static ImportUtil iUtil = new ImportUtil();
    protected BjobHistory syncInHistoryVO;
    protected PrintWriter logFileWriter = null;
    private SessionFactory factory;

    public boolean syncInXmlStream(Bjob job, BjobHistory jobHistory, BimportConfig importConfig,
                                   Bsession bsession, String fullLogFileName, String importStream,
                                   String importMetaDataStream,
                                   ImportOptionsObj importOptions) throws CatalogException {

        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;

        Long jobId = job.getJobId();

        OrderedHashMap<Long, Integer> SINGLE_VALUE_USERS = new OrderedHashMap<Long, Integer>();
        HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap =
            new HashMap<Long, TableColumnInfo>();
        HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();

        PreparedStatement historyUpdSt = null;
        PreparedStatement st3 = null;
        PreparedStatement siroStmt = null;
        Long startTimeMillis = System.currentTimeMillis();

        boolean batchStarted = false;
        try {
            logger.log(Level.FINE, "Enter - importConfig: " + importConfig.getName());
            syncInHistoryVO = jobHistory;
            logFileWriter = createLogWriter(fullLogFileName, true);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            syncInHistoryVO = jobHistory;
            syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_RUNNING);

            logger.log(Level.FINE, "Initialize syncIn job settings");
            writeLog(Calendar.getInstance().getTime() + ": starting batch import process");
            HashMap<String, ICDNodeObj> lrICDNodeMap = new HashMap<String, ICDNodeObj>();
            HashMap<Long, ICDNodeObj> icdOrderMap = new HashMap<Long, ICDNodeObj>();
            HashMap<Long, String> autoGenColNameMap = new HashMap<Long, String>();
            initializeStreamImport(jobId, importOptions, importConfig, lrICDNodeMap, icdOrderMap,
                                   autoGenColNameMap, importConfigUpdatesTableMap,
                                   linkRelTableMap, session, bsession, conn, true);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser saxParser = factory.newSAXParser();
            long fileLength = 0;
            if (importStream != null) {
                fileLength = importStream.length();
            }

            historyUpdSt =
                conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=?, STATUS = " +
                                      EPIMConstants.SYNC_JOB_READ_RMT_DATA + " where job_id=?");
            historyUpdSt.setLong(1, fileLength);
            historyUpdSt.setLong(2, jobId);
            historyUpdSt.execute();
            conn.commit();


            String syncInResultAction =
                env.getConfig("sync.in.result.validateInput.text", "Validate Input");
            String syncInResultOkStatus =
                env.getConfig("sync.in.result.validateInput.status.ok", "OK");

            String siroSql =
                "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) VALUES (getdate(),?," +
                jobId.intValue() + ",'" + syncInResultAction + "','" + syncInResultOkStatus +
                "',?,?)";
            siroStmt = conn.prepareStatement(siroSql);

            XMLHandler handler =
                new XMLHandler(conn, historyUpdSt, siroStmt, jobId, lrICDNodeMap, linkRelTableMap,
                               logFileWriter, importOptions);

            String msg = env.getMessageByLocale("catalog.batch.read", bsession);
            writeLog(logFileWriter,
                     "\n" + MessageHelper.formatMessage(msg, Calendar.getInstance().getTime()));
            InputStream xmlStream =
                new ByteArrayInputStream(importStream.getBytes(Charset.forName("UTF-8")));
            InputStreamReader inputStreamReader = new InputStreamReader(xmlStream);
            saxParser.parse(xmlStream, handler);
            conn.commit();
            // flush the batched inserts of every import config table
            Iterator<Long> icdIdIter = importConfigUpdatesTableMap.keySet().iterator();
            while (icdIdIter.hasNext()) {
                Long icdId = icdIdIter.next();
                TableColumnInfo tci = importConfigUpdatesTableMap.get(icdId);
                st = tci.getInsertStatement();
                st.executeBatch();
                conn.commit();
            }

            iUtil.closeTableColumnInfoPreparedStatements(importConfigUpdatesTableMap);
            closeLog();
            logger.log(Level.FINE, "Exit");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("catalog.syncIn", "catalog.syncInXml.failed", vargs, e,
                                       bsession);
        } finally {
            try {
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception t1) {
                    }
                }
                if (st3 != null) {
                    try {
                        st3.close();
                    } catch (Exception t2) {
                    }
                }
                if (historyUpdSt != null) {
                    try {
                        historyUpdSt.close();
                    } catch (Exception t2) {
                    }
                }
                if (siroStmt != null) {
                    try {
                        siroStmt.close();
                    } catch (Exception t2) {
                    }
                }
                try {
                    if (chSession != null) chSession.closeIfLocal();
                } catch (Exception session_x) {
                }
                try {
                    if (customConnection != null) customConnection.closeIfLocal();
                } catch (Exception conn_x) {
                }
            } catch (Exception e2) {
                logger.log(Level.SEVERE, "EXCEPTION: " + e2.getMessage());
                Object[] vargs = {};
                throw new CatalogException("catalog.syncIn", "catalog.syncInXml.failed", vargs, e2,
                                           bsession);
            }
        }
        return batchStarted;
    }

    public String syncInJsonStream(BimportConfig importConfig, Bsession bsession, String importStream,
                                   ImportOptionsObj importOptions,
                                   ImportTemplateCacheObject itco) throws CatalogException {
        String returnStatus = "";
        try {
            logger.log(Level.FINE, "Enter - importConfig: " + importConfig.getName());

            InputStream jsonStream =
                new ByteArrayInputStream(importStream.getBytes(Charset.forName("UTF-8")));
            com.fasterxml.jackson.core.JsonFactory jsonFactory = new JsonFactory();
            JsonParser jsonParser = jsonFactory.createParser(jsonStream);
            JSONHandler handler = new JSONHandler(importConfig, itco, importOptions);

            String msg = env.getMessageByLocale("catalog.batch.read", bsession);
            logger.log(Level.FINE,
                       "\n" + MessageHelper.formatMessage(msg, Calendar.getInstance().getTime()));
            returnStatus = handler.parse(jsonParser);
            logger.log(Level.FINE, "Exit");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("catalog.syncIn", "catalog.syncInXml.failed", vargs, e,
                                       bsession);
        }
        return returnStatus;
    }
}
