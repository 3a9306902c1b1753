package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BprojectionSource;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for job handling: error counting, error export to zipped CSV,
 * file naming and mapped column lookup.
 */
public class JobsFacade extends BaseFacade
{

    /**
     * Stays null if getFactory() throws. The failure is only logged and the instance is still
     * built.
     */
    private SessionFactory factory   = null;

    private static final String AUDIT_COMPONENT = "jobs.facade";

    /**
     * Shared instance. getNewInstance() returns a separate one each call.
     */
    private static JobsFacade instance_ = new JobsFacade();

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    private int timeDelta = 30000;


    // private constructor: instances come from getInstance() or getNewInstance().
    private JobsFacade()
    {

        super();

        try
        {
            // get the session factory
            factory = DataAccessManager.getFactory();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            getLogger().severe("EXCEPTION: " + e);
        }
    }


    public static JobsFacade getInstance()
    {
        return instance_;
    }


    public static JobsFacade getNewInstance()
    {
        return new JobsFacade();
    }


    /**
     * Loads the view by id, detaches it, flushes and queries again, so the returned Bview is read
     * fresh rather than served from the session cache. Throws unless the first query returns
     * exactly one view. Commits conn before returning.
     */
    private static Bview getView(Connection conn, Long viewId, Bsession bsession, Session session)
        throws Exception
    {

        Bview bView = null;

        RepositoryFacade.getNewInstance();

        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

        SearchCriteria mySearchCriteria = new SearchCriteria("viewId", "=", viewId);
        searchCriteria.add(mySearchCriteria);

        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

        List<Bview> viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(),
                                                             searchCriteria, sortCriteria);

        // A result count other than one leaves bView null and leads to the exception below.
        if (viewList.size() == 1)
        {
            bView = viewList.get(0);
        }

        if (bView != null)
        {
        }
        else
        {
            throw new Exception("no view found");
        }

        // Evicting before the second query forces Hibernate to build a new instance from the
        // database.
        session.evict(bView);
        session.flush();

        searchCriteria = new ArrayList<SearchCriteria>();
        mySearchCriteria = new SearchCriteria("viewId", "=", viewId);
        searchCriteria.add(mySearchCriteria);

        viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteria,
                                                 sortCriteria);

        if (viewList.size() == 1)
        {
            bView = viewList.get(0);
        }

        conn.commit();

        return bView;
    }


    /**
     * Empties both PLT_<id> and PLT_<id>_tmp for every projection source of the view, committing
     * after each source.
     */
    private static void removePltTableData(Bview bView, Connection conn)
        throws Exception
    {

        PreparedStatement st = null;
        try
        {
            String sqlDelete;
            // get the projection source to figure out the
            // table's we're going to use.
            for (Iterator<BprojectionSource> projSourceIter = bView.getBprojectionSources().iterator(); projSourceIter
                .hasNext();)
            {
                BprojectionSource ps = projSourceIter.next();
                BpltRmtTable rmtTable = ps.getBpltRmtTable();
                // For id 42 the tables are PLT_42 and PLT_42_tmp. For id -42 the minus sign is
                // dropped below, which also gives PLT_42.
                String table_name = "PLT_" + rmtTable.getPltRmtTableId();
                // drop the minus sign of negative ids from the table name
                if (rmtTable.getPltRmtTableId().intValue() < 0)
                {
                    table_name = table_name.replaceFirst("-", "");
                }
                // clear out tables
                sqlDelete = "delete from " + table_name;

                st = conn.prepareStatement(sqlDelete);

                st.execute();

                st.close();

                sqlDelete = "delete from " + table_name + "_tmp";

                st = conn.prepareStatement(sqlDelete);

                st.execute();

                st.close();
                // One commit per source, so sources already cleared stay cleared if a later delete
                // fails.
                conn.commit();
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (st != null)
            {
                st.close();
            }
        }
    }


    /**
     * The view's own tables are always cleared first. Each value in linkRelSync is a view id whose
     * tables are cleared as well. The keys are used only for lookup. A null or empty map clears
     * only bView.
     */
    private static void recreatePltTableData(HashMap<Long, Long> linkRelSync,
        Bview bView, Bsession bsession, Connection conn)
        throws Exception
    {
        removePltTableData(bView, conn);
        if ((linkRelSync != null) && (linkRelSync.size() > 0))
        {

            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            Iterator<Long> iter = linkRelSync.keySet().iterator();
            while (iter.hasNext())
            {
                Long linkRelId = iter.next();
                Long viewId = linkRelSync.get(linkRelId);
                Bview thisView = repositoryFacade.getRepositoryViewMapping(viewId, bsession);
                removePltTableData(thisView, conn);
            }
        }
    }


    /**
     * Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so July 4 at
     * 09:05:03 gives "_7_4__9_5_3.log" after the year.
     */
    private static String composeFileDateExtension()
    {

        Calendar rightNow = Calendar.getInstance();

        String fileDateExt = rightNow.get(Calendar.YEAR) + "_" + (rightNow.get(Calendar.MONTH) + 1)
            + "_" + rightNow.get(Calendar.DATE) + "__" + rightNow.get(Calendar.HOUR_OF_DAY) + "_"
            + rightNow.get(Calendar.MINUTE) + "_" + rightNow.get(Calendar.SECOND) + ".log";

        return fileDateExt;

    }


    /**
     * Resets plt_item_id to 0 for all items of the repository. On SQL Server
     * this is done in blocks of item ids. */
    private void resetPltItemId(int repoId)
        throws Exception
    {
        PreparedStatement st = null;
        PreparedStatement updateSt = null;
        PreparedStatement repeatSt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        int blockSize = 40000;
        try
        {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            getLogger().info("before resetting pltItemId");
            if (DataAccessHelper.isSQLServer)
            {
                String minSql = "select min(item_id) from B_MASTER_REPOSITORY_ITEM";
                String repeatSql = "select min(item_id) from B_MASTER_REPOSITORY_ITEM";
                // This check always passes inside the enclosing SQL Server branch, so both queries
                // always carry the index hint.
                if (DataAccessHelper.isSQLServer == true)
                {
                    minSql += " WITH (INDEX(B_MASTER_REP_ITEM_IE2)) ";
                    repeatSql += " WITH (INDEX(B_MASTER_REP_ITEM_IE2)) ";
                }

                minSql += " where plt_item_id > 0 and repository_id = " + repoId;
                // The next block starts at the smallest pending item_id at or above the end of the
                // last block, so gaps in ids are skipped, not walked.
                repeatSql += " where plt_item_id > 0 and repository_id = " + repoId + " AND ITEM_ID >=?";
                String updateSql = "update B_MASTER_REPOSITORY_ITEM set plt_item_id = 0 where plt_item_id > 0 and repository_id = "
                    + repoId + " AND item_id >= ? AND item_id < ?";
                st = conn.prepareStatement(minSql);
                updateSt = conn.prepareStatement(updateSql);
                repeatSt = conn.prepareStatement(repeatSql);
                rs = st.executeQuery();
                // An aggregate min always returns one row. When no item matches, the value is SQL
                // NULL, which getLong reads as 0, and the loop does not run.
                if (rs.next())
                {
                    long id = rs.getLong(1);
                    rs.close();
                    st.close();

                    // Each pass updates ids in [id, id + 40000). With a minimum of 100, the first
                    // block is 100..40099 and the next search starts at 40100. A minimum of 0 or
                    // below stops the loop.
                    while (id > 0)
                    {
                        updateSt.setLong(1, id);
                        updateSt.setLong(2, id + blockSize);
                        updateSt.executeUpdate();
                        // Committing per block keeps each transaction to at most one 40000-id
                        // range.
                        conn.commit();
                        repeatSt.setLong(1, id + blockSize);
                        rs = repeatSt.executeQuery();
                        if (rs.next())
                        {
                            id = rs.getLong(1);
                        }
                        else
                        {
                            id = 0;
                        }

                    }
                }
            }
            else
            {
                String sql = "update B_MASTER_REPOSITORY_ITEM set plt_item_id = 0 where item_id in (select item_id from B_MASTER_REPOSITORY_ITEM where plt_item_id > 0 and repository_id = "
                    + repoId + "  limit 10000)";
                DataAccessHelper.updateEfficientlyWithLimit(conn, sql);
            }
            conn.commit();
            getLogger().info("after resetting pltItemId");
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // Each resource is closed in its own try, so one failing close does not skip the rest.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (st != null)
                {
                    st.close();
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (updateSt != null)
                {
                    updateSt.close();
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (repeatSt != null)
                {
                    repeatSt.close();
                }
            }
            catch (Exception e)
            {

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

    }


    private static boolean getBooleanValue(String str)
    {
        boolean defaultValue = false;
        return getBooleanValue(str, defaultValue);
    }

    private static long getAlongValue( Long value )
    {
        long defaultValue = 0;
        return getAlongValue(value, defaultValue);
    }

    private static long getAlongValue( Long val, long defaultValue )
    {
        long retValue = defaultValue;

        if ( val != null )
        {
            retValue = val;
        }

        return retValue;
    }

    /**
     * "1" gives true and "0" gives false. Any other number keeps the default. A non-numeric string
     * throws NumberFormatException.
     */
    private static boolean getBooleanValue(String str, boolean defaultValue)
    {
        boolean retValue = defaultValue;

        if (str != null)
        {
            int value = Integer.valueOf(str);

            if (value == 1)
            {
                retValue = true;
            }
            else if (value == 0)
            {
                retValue = false;
            }
        }

        return retValue;
    }


    /**
     * Only a value whose int truncation is 1 gives true. 4294967297 (2^32 + 1) truncates to 1 and
     * also gives true.
     */
    private static boolean getBooleanValue(Long val)
    {
        boolean retValue = false;

        if (val != null)
        {
            int value = val.intValue();

            if (value == 1)
            {
                retValue = true;
            }
        }

        return retValue;
    }


    private static boolean getBooleanValue(Integer val)
    {
        boolean retValue = false;

        if (val != null)
        {
            int value = val;

            if (value == 1)
            {
                retValue = true;
            }
        }

        return retValue;
    }


    private static int getIntValue(Integer val)
    {
        int retValue = 0;

        if (val != null)
        {
            retValue = val;
        }

        return retValue;
    }


    /**
     * Parsed as a long, then truncated to int. Null gives 0 and a non-numeric string throws
     * NumberFormatException.
     */
    private static int getIntValue(String val)
    {
        int retValue = 0;

        if (val != null)
        {
            retValue = new Long(val).intValue();
        }

        return retValue;
    }


    /**
     * Counts only rows with the "without import" error status, not the business-key status. Any
     * exception is swallowed and 0 is returned.
     */
    private int createErrorCount(Bjob job, Connection conn)
        throws Exception
    {
        int numOfImportErrors = 0;

        String errorWithoutImportStatus = envMgr.getConfig("sync.in.result.validateInput.status.error.without.import", "ERROR WITHOUT DATA IMPORT");

        getLogger().log( Level.FINE, "Enter" );
        try
        {
            //First record with error status
            numOfImportErrors =
                SyncInResultObject.getImportValidationErrorCount(conn, job.getJobId(), errorWithoutImportStatus);
            getLogger().log( Level.FINE, "Exit" );
        }
        catch (Exception e)
        {
        }
        getLogger().log( Level.INFO, "Exit" );
        return numOfImportErrors;
    }
    /**
     * Fetches rows in inclusive, 1-based windows of 200 (1-200, 201-400, ...) until a null or
     * empty batch comes back. The first row overall is the header, written only when doHeader is
     * true.
     */
    private void getAndWriteErrors (Connection conn, Long jobId, String errorStatus, boolean doHeader, PrintWriter errorFileWriter) throws Exception
    {
        int batchSize = 200;
        int start = 1;
        int irow=0;
        int end = batchSize;
        boolean done = false;
        while ( !done )
        {
            ArrayList<String> resultList = SyncInResultObject.getImportValidationErrorRows(conn, jobId, errorStatus, start, end);
            if ( (resultList == null) || (resultList.size() == 0) )
            {
                done = true;
            }
            else
            {
                Iterator<String> iter = resultList.iterator();
                while ( iter.hasNext() )
                {
                    String row = iter.next();
                    // irow counts across batches, so only the very first row of the first batch is
                    // treated as a header.
                    if ( (irow > 0 ) || ((irow == 0) && doHeader) )
                    {
                        writeLog(errorFileWriter,row);
                    }
                    irow ++;
                }
                start = end + 1;
                end +=batchSize;
            }
            
        }

    }
    /**
     * Writes rows of both error statuses to one CSV with a single header, zips it next to the CSV
     * and deletes the CSV. The return value is the count for the business-key status only. Any
     * exception is swallowed and the count reached so far is returned.
     */
    private int createErrorExport(ImportOptionsObj importOptions, Bjob job, PrintWriter errorFileWriter,
                                    Connection conn, Session session, Bsession bsession)
    throws Exception
    {

        int numOfImportErrors = 0;

        PreparedStatement st = null;
        ResultSet rs  = null;

        String errorStatus1 = envMgr.getConfig("sync.in.result.validateInput.status.error.without.import", "ERROR WITHOUT DATA IMPORT");
        String errorStatus2 = envMgr.getConfig("sync.in.result.validateInput.status.error.busKey.without.import", "BK_ERROR WITHOUT DATA IMPORT");

        boolean doHeaderOutput = false;

        getLogger().log( Level.FINE, "Enter" );

        int totalErrorCount = 0;
        try
        {
            if(errorFileWriter == null)
            {
                errorFileWriter = createLogWriter(importOptions.getErrorFileName(), bsession);
            }
            //First record with error status
            numOfImportErrors =
                SyncInResultObject.getImportValidationErrorCount(conn, job.getJobId(), errorStatus1);
            totalErrorCount = numOfImportErrors;
            // With no rows of the first status, the header has to come from the business-key rows
            // instead.
            if ( numOfImportErrors == 0 )
            {
                doHeaderOutput = true;
            }
            else
            {
                String errorStatus = errorStatus1;
                getAndWriteErrors(conn, job.getJobId(), errorStatus, true, errorFileWriter);
                
            }
            //First record with error status For bk only record
            numOfImportErrors =
                SyncInResultObject.getImportValidationErrorCount(conn, job.getJobId(), errorStatus2);
            totalErrorCount += numOfImportErrors;
            if ( numOfImportErrors > 0 )
            {
                String errorStatus = errorStatus2;
                getAndWriteErrors(conn, job.getJobId(), errorStatus, doHeaderOutput, errorFileWriter);
            }

            // The writer is closed before the file is read back for zipping, so buffered rows
            // reach the file first.
            errorFileWriter.close();
            String fileName = importOptions.getErrorFileName();
            String shortName = fileName;
            // The error file name is expected to end in .csv. "/out/abc.csv" gives the archive
            // "/out/abc.zip", holding the entry "abc.csv".
            int dotLocation = fileName.lastIndexOf(".");
            if(dotLocation > 0)
            {
                fileName = fileName.substring(0,dotLocation);
            }
            int slashLocation = fileName.lastIndexOf("/");
            // Only '/' is treated as a separator. A name whose only slash is at position 0 keeps
            // that slash in the entry name.
            if (slashLocation > 0)
            {
                shortName = shortName.substring(slashLocation + 1);
            }


            FileOutputStream fos= new FileOutputStream(fileName + ".zip");
            ZipOutputStream zip =  new ZipOutputStream(new BufferedOutputStream(fos));
            File errorFile = new File(fileName + ".csv");
            FileInputStream fis = new FileInputStream(errorFile);
            ZipEntry entry = new ZipEntry(shortName);
            zip.putNextEntry(entry);
            int count = 0;
            //Read data into a buffer
            int BUFFER = 2048;
            byte[] data=new byte[BUFFER];
            while((count=fis.read(data, 0, BUFFER))!=-1){
                //write data into zip file
                zip.write(data, 0, count);
            }
            fis.close();
            zip.close();
            try{ 
                errorFile.delete();
            }
            catch (Exception fe)
            {
            }
            
            getLogger().log( Level.FINE, "Exit" );

        }
        catch( Exception e)
        {
        }
        finally
        {

            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                }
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
        }
        getLogger().log( Level.INFO, "Exit" );
        return numOfImportErrors;
    }
    /**
     * Returns the CSV path under syncIn.output.path. A null, empty or ".zip" name is replaced by
     * "syncInErrorRows" plus a UUID. When an export of errors is requested and the name was
     * generated or did not end in .zip, the zip name is saved into the job's XML data.
     */
    private String fixUpFileName(String errorFileName, ImportOptionsObj importOptions, HashMap<String, Object> dataHash,
                                    Bjob job, String fileDateExt, Bsession bsession)
    throws Exception
    {
        String retStr = errorFileName;
        String newName = errorFileName;
        boolean reStoreJobData = false;
        
        getLogger().log( Level.INFO, "Enter ");
        if( (retStr == null) || (retStr.equals("")) || (retStr.equals(".zip")))
        {
            retStr = "syncInErrorRows" + DataAccessHelper.generateUUID();
            newName = retStr;
            if ( importOptions.getShouldProduceExportOfErrors() )
            {
                reStoreJobData = true;
            }
        }
        // "errors.txt" becomes "errors.zip" for the job data and "errors.csv" for the returned
        // path. "errors.zip" yields "errors.csv" and leaves the job data unchanged.
        if ( !newName.trim().endsWith(".zip"))
        {
            int dotLocation = newName.lastIndexOf(".");
            if(dotLocation > 0)
            {
                newName = newName.substring(0,dotLocation);
            }
            newName += ".zip";
            if ( importOptions.getShouldProduceExportOfErrors() )
            {
                reStoreJobData = true;
            }
            
        }
        if(!retStr.trim().endsWith(".csv"))
        {
            int dotLocation = retStr.lastIndexOf(".");
            if(dotLocation > 0)
            {
                retStr = retStr.substring(0,dotLocation);
            }
            retStr += ".csv";
            
        }
        if ( reStoreJobData )
        {
        // The job's data hash is replaced by dataHash plus the zip name, then the job is stored.
        JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject( job.getAdditionalXmlData() );
        dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME", newName);
        jobXmlObj.setDataHash(dataHash);
        job.setAdditionalXmlData( ObjectXmlConvertor.toXml( jobXmlObj ) );
        storeJob(job, bsession);
        }
        
        // prepend the path where all the logs can be.
        retStr = envMgr.getConfig("syncIn.output.path") + "/" + retStr;
        getLogger().log( Level.INFO, "Exit" );
        return retStr;
    }


    /**
     * Defaults to "File". Each source whose DSN type is JDBC or Repository overwrites the result,
     * so the last such source wins. Other types leave it unchanged.
     */
    private static String getViewTypeCode(Bview bView, Bsession bsession, Session session)
        throws Exception
    {

        String retCode = "File";
        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
        ArrayList<SortCriteria>   sortCriteria = new ArrayList<SortCriteria>();

        SearchCriteria mySearchCriteria = new SearchCriteria("bview.viewId", "=", bView.getViewId());
        searchCriteria.add(mySearchCriteria);

        List<BprojectionSource> projSourceList = DataAccessHelper.executeQuery(bsession,
            session, new BprojectionSource(), searchCriteria, sortCriteria);

        for (Iterator<BprojectionSource> psIter = projSourceList.iterator(); psIter.hasNext();)
        {
            BprojectionSource proj = psIter.next();
            BpltRmtTable table = proj.getBpltRmtTable();
            BrmtDsn dsn = table.getBrmtDsn();

            if (dsn.getDsnTypeCode().equals("JDBC"))
            {
                retCode = "JDBC";
            }
            else if (dsn.getDsnTypeCode().equals("Repository"))
            {
                retCode = "Repository";
            }
        }

        return retCode;
    }


    /**
     * Collects the columns of every source table in SEQUENCE_NUM order. For JDBC views, keeps only
     * columns whose fqname equals a non-blank view column expression, ignoring case, and records
     * that view column's format in dbTableFmtAttrMap by column name. For other view types, all
     * columns are returned and the map is untouched.
     */
    private List<BpltRmtTableColumn> getMappedCols(Long viewId, Bsession bsession, Session session,
                                                   String viewTypeCode, HashMap<String, BformatAttr> dbTableFmtAttrMap)
        throws Exception
    {

        String SQL_FOR_LOCAL_COLS =
            "from BpltRmtTableColumn rc where rc.bpltRmtTable.fqname = :fqname order by SEQUENCE_NUM";

        getLogger().log(Level.INFO, "Enter ");
        List<BpltRmtTableColumn> cols = new ArrayList<BpltRmtTableColumn>();
        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
        ArrayList<SortCriteria> sortCriteria   = new ArrayList<SortCriteria>();

        SearchCriteria mySearchCriteria = new SearchCriteria("bview.viewId", "=", viewId);

        searchCriteria.add(mySearchCriteria);

        List<BprojectionSource> projSourceList = DataAccessHelper.executeQuery(bsession,
            session, new BprojectionSource(), searchCriteria, sortCriteria);

        for (Iterator<BprojectionSource> psIter = projSourceList.iterator(); psIter.hasNext();)
        {
            BprojectionSource proj = psIter.next();
            BpltRmtTable table = proj.getBpltRmtTable();

            Query query1 = session.createQuery(SQL_FOR_LOCAL_COLS);
            query1.setParameter("fqname", table.getFqname());

            cols.addAll(query1.list());
        }

        if (viewTypeCode.equals("JDBC"))
        {
            searchCriteria = new ArrayList<SearchCriteria>();
            sortCriteria = new ArrayList<SortCriteria>();
            mySearchCriteria = new SearchCriteria("bview.viewId", "=", viewId);
            searchCriteria.add(mySearchCriteria);

            List<BviewColumn> viewColList = DataAccessHelper.executeQuery(bsession,
                session, new BviewColumn(), searchCriteria, sortCriteria);

            ArrayList<BviewColumn> viewCols = new ArrayList<BviewColumn>();

            for (Iterator<BviewColumn> vcIter = viewColList.iterator(); vcIter.hasNext();)
            {
                BviewColumn vc = vcIter.next();

                if ((vc.getExpressionString() != null) &&
                        (vc.getExpressionString().trim().length() > 0))
                {
                    viewCols.add(vc);
                }
            }

            // now match
            ArrayList<BpltRmtTableColumn> notFoundCols = new ArrayList<BpltRmtTableColumn>();
            for (Iterator<BpltRmtTableColumn> colsIter = cols.iterator(); colsIter.hasNext();)
            {
                BpltRmtTableColumn prtc = colsIter.next();
                boolean found = false;

                for (Iterator<BviewColumn> vcIter = viewCols.iterator(); vcIter.hasNext();)
                {
                    BviewColumn vc = vcIter.next();

                    if (prtc.getFqname().equalsIgnoreCase(vc.getExpressionString()))
                    {
                        // we have a match now get the field format for
                        // this and map it for later use.
                        found = true;

                        // If two tables share a column name, the later match overwrites the
                        // earlier format.
                        dbTableFmtAttrMap.put(prtc.getName(), vc.getBformatAttr());

                        break;
                    }
                }

                if (!found)
                {
                    notFoundCols.add(prtc);
                }
            }

            // drop the columns that no view column maps to
            for (Iterator<BpltRmtTableColumn> nfIter = notFoundCols.iterator(); nfIter.hasNext();)
            {
                // Removal happens after the matching loop so that cols is not modified while it is
                // being iterated.
                BpltRmtTableColumn prtc = nfIter.next();
                cols.remove(prtc);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return cols;
    }
}
