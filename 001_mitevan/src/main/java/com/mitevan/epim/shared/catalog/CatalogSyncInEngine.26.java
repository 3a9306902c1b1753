package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.Session;

public class CatalogSyncInEngine
{
  
protected static EnvironmentManager env =
    EnvironmentManager.getInstance();

  protected static EPIMLogger logger =
    CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");

  protected BjobHistory syncInHistoryVO;
  
  protected Bsession bsession;

  /**
   * Builds tableName_TMP with one varchar column per format attribute of icd. It then fills it by
   * joining tableName with the same name minus "_TYPED" on id. The create is committed before the
   * insert.
   */
  private static void syncImportConfigBringOrigData (
    String tableName, BimportConfigDetail icd, Long jobId, Connection conn)
    throws Exception
  {
    PreparedStatement st = null;
    PreparedStatement rst = null;
    
    try
    {
      // Removes every "_TYPED" occurrence, e.g. "X_TYPED" gives "X", the untyped source table.
      String pltTableName = tableName.replace("_TYPED","");
      String allTableCols = "";
      String crtTableCols = "";
      String pltTableCols = "";
      
      String prefix = "plt.";
      Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
      while (colIter.hasNext()) 
      {
        BimportConfigColumn icc = colIter.next();
        BformatAttr col = icc.getBformatAttr();
      
        String fName = "F_"+col.getFormatAttrId();
  
        if (allTableCols.length() > 0)
        {
          allTableCols += ", ";
          crtTableCols += ", ";
          pltTableCols += ", ";
        }
        
        allTableCols += fName;
        crtTableCols += fName + DataAccessHelper.getVarcharMaxSQL();
        pltTableCols += prefix+fName+" as "+fName;
      }
        
      String sql= "create table "+tableName+"_TMP "+
        "(item_id BIGINT "+DataAccessHelper.getTableIdentitySQL()+", id BIGINT, parentid BIGINT,"+
        crtTableCols+",src1 bigint, src2 bigint, primary key (item_id))";
        
      st=conn.prepareStatement(sql);
      st.execute();
      st.close();
      conn.commit();  
      
      // The inner join on id copies only rows present in both tables. parentid is always 0, and
      // column values come from the untyped table.
      sql=  "insert into "+tableName+"_TMP (id,parentid,"+allTableCols+","+
            "src1,src2) select updates.id, 0,"+pltTableCols+", "+
            "updates.src1, updates.src2 from "+tableName+" updates, "+
            pltTableName+ " plt where updates.id=plt.id";

      st=conn.prepareStatement(sql);
      st.execute();
      st.close();
      conn.commit();      
    }
    catch(Exception e)
    {
       logger.log(Level.SEVERE,"Exception: syncImportConfigAlterNewHtml "+"  msg: "+e.getMessage());
      throw e;
    }
    finally
    {
      if(rst != null)
      {
        try{rst.close();}catch (Exception e) {}
      }
      if(st != null)
      {
        try{st.close();}catch (Exception e) {}
      }
    }
  }
    
  /**
   * Recreates the old-data table, adds its key index, and fills it from the repository snapshot
   * table. The table name stored on icd is used when present.
   */
  private void syncImportConfigSetupOldSource(Connection conn,
                                              String selectAttrs, String selectAsAttrs, 
                                              BimportConfig ic, BimportConfigDetail icd, 
                                              Bsession bsession)
    throws Exception
  {
    PreparedStatement st = null;
    ResultSet rs = null;
    String updateSql = "";
    
    try
    {
      String oldDataTableName = icd.getOldContentsViewName();
      String newDataTableName = icd.getNewContentsViewName();
      
      // If either stored name is blank, both names are regenerated from the import config id (e.g.
      // 42 gives EPIM_SYNC_OLD_DATA_42) and written to B_IMPORT_CONFIG_DETAIL. Only the old name
      // is set back on icd.
      if (oldDataTableName == null || oldDataTableName.trim().length() == 0 || 
          newDataTableName == null || newDataTableName.trim().length() == 0)
      {
        oldDataTableName = "EPIM_SYNC_OLD_DATA_"+ic.getImportConfigId();
        newDataTableName = "EPIM_SYNC_NEW_DATA_"+ic.getImportConfigId();
        
        int icdId = icd.getImportConfigDetailId().intValue();
        updateSql = "update B_IMPORT_CONFIG_DETAIL set OLD_CONTENTS_VIEW_NAME='"+oldDataTableName+
          "', NEW_CONTENTS_VIEW_NAME='"+newDataTableName+
          "' where IMPORT_CONFIG_DETAIL_ID="+icdId;
          
        st =  conn.prepareStatement(updateSql);
        st.execute();
        conn.commit();
        st.close();
        icd.setOldContentsViewName(oldDataTableName);
      }

      // Drop failures are ignored so that a table which does not exist yet does not stop setup.
      try { DataAccessHelper.dropTable(oldDataTableName); } catch (Exception e) { }
      try { DataAccessHelper.dropTable(newDataTableName); } catch (Exception e) { }
        
      StringBuffer newSelectAttrs = new StringBuffer();
      String allTableCols = composeTableCols(selectAttrs, ic, icd, newSelectAttrs);
        
      // PostgreSQL gets an unbounded varchar, and other databases get nvarchar(50).
      String varcharStr = "nvarchar(50)";
      
      if (DataAccessHelper.isPostgreSQL)
      {
        varcharStr = "varchar";
      }
      
      // allTableCols must end with a separator, because sync_action follows it directly.
      String sql = "create table " +oldDataTableName +
                  "(id BIGINT "+DataAccessHelper.getTableIdentitySQL()+", ITEM_ID BIGINT, "+
                  allTableCols+" sync_action " + varcharStr + ", primary key (id))";
        
      PreparedStatement createSt =  conn.prepareStatement(sql);
      createSt.execute();
      createSt.close();
        
      String pkIdx = composePkIndex(ic, icd, oldDataTableName);
      st =  conn.prepareStatement(pkIdx);
      st.execute();
      st.close();
      conn.commit();
      
      // Every row copied from the repository snapshot is tagged 'exists' in sync_action.
      updateSql = "insert into " + oldDataTableName + " (ITEM_ID,"+newSelectAttrs.toString()+ 
                  "sync_action) select ITEM_ID,"+newSelectAttrs.toString()+"'exists'";
                  
      updateSql += (" from " + "B_SNAPSHOT_"+
      icd.getBmasterRepository().getMasterRepositoryId());
      
      // Drops a comma that sits directly before the FROM clause. The pattern has no regex
      // metacharacters, so it matches literally, and only its first occurrence changes.
      updateSql = updateSql.replaceFirst(", from B_", " from B_");
      
      logger.log(Level.FINE, updateSql);

      st =  conn.prepareStatement(updateSql);
      st.execute();
      st.close();
      conn.commit();
    }
    catch(Exception e)
    {
       logger.log(Level.SEVERE,"Exception: "+"EPIM_SYNC_OLD_DATA_"+ic.getImportConfigId() + 
                "  msg: "+e.getMessage());
      throw e;
    }
    finally
    {
      if (rs != null)
      {
        try{rs.close();} catch (Exception e) {}
      }
      if (st != null)
      {
        try{st.close();} catch (Exception e) {}
      }
    }
  }
  
  /**
   * Creates the <source table>_TYPED table with its indexes. It then builds an insert that takes,
   * per primary-key combination, the source row with the lowest id.
   */
  private void syncImportConfigSetupNewSource(Connection conn,
                                              String selectAttrs, String selectAsAttrs,
                                              BimportConfig ic, BimportConfigDetail icd, 
                                              Bsession bsession, TableColumnInfo tabColInfo,
                                              Bjob job, ImportOptionsObj importOptions)
    throws Exception
  {
    PreparedStatement st = null;
    ResultSet rs = null;
    String updateSql = "";
    
    try
    {
      StringBuffer newSelectAttrs = new StringBuffer();
    
      String pltTableName =  tabColInfo.getTableName();
        
      String allTableCols = composeTableCols(selectAttrs, ic, icd, newSelectAttrs);
      selectAttrs = newSelectAttrs.toString();

      String newTableName =  tabColInfo.getTableName()+"_TYPED";
  
      ArrayList<String> priKeyWhereNotNullStrList = new ArrayList<>();
      ArrayList<String> priKeyStrList = new ArrayList<>();
      
      // Key column order follows the map's iteration order, and the same list drives both the
      // select and the group by.
      if (tabColInfo.getPriKeyNames() != null && tabColInfo.getPriKeyNames().size() > 0)
      {
        Iterator<Long> iter = tabColInfo.getPriKeyNames().keySet().iterator();
    
        while (iter.hasNext())
        {
          Long key = iter.next();
          String value = (String)tabColInfo.getPriKeyNames().get(key);
          
          priKeyStrList.add(value);
          priKeyWhereNotNullStrList.add(value+" is not null ");
        }        
      }
      
      // allTableCols must end with a separator, because src1 follows it directly.
      String sql = "create table "+newTableName+"(item_id BIGINT "+DataAccessHelper.getTableIdentitySQL()+" not null, "+
          "id BIGINT not null, "+ allTableCols+" src1 bigint, src2 bigint, primary key (item_id))";

      PreparedStatement createSt = conn.prepareStatement(sql);
      createSt.execute();
      createSt.close();
  
      createIndexes(conn, ic, icd, newTableName);

      // Index on src1 to support lookups by source flag on the typed table.
      sql = "create index " + newTableName + "_IF2 on " + newTableName + " ( src1 )";
      
      st = conn.prepareStatement(sql);
      st.execute();
      st.close();

      conn.commit();
      
      // NOLOCK is a SQL Server table hint. PostgreSQL has no such syntax, so it is omitted there.
      String noLockStr = " WITH (NOLOCK)";
      
      if (DataAccessHelper.isPostgreSQL)
      {
        noLockStr = "";
      }

      // Only the row with the lowest id per primary key combination is copied
      updateSql = "insert into "+newTableName+" (id,"+selectAttrs;
      // Rows loaded from the source are marked src1 = 1 and src2 = 0.
      updateSql += "src1,src2) select tableA.id, "; 
      updateSql += syncImportConfigAddConvertXml("tableA.", selectAttrs, ic, icd)+" 1 as src1, 0 as src2 ";
        
      updateSql += " from " + pltTableName + " tableA "+noLockStr+" INNER JOIN ";

      updateSql += "(select min(id) as tableBId ";
      // needFirstComma is true because this follows "min(id) as tableBId". Keys [A,B] give ",A,B"
      // before the prefix step, and no keys give an empty string.
      updateSql += constructPriKeyStr("", priKeyStrList, true, false, ic, icd);
        
      updateSql += " from " + pltTableName+ " tableB ";
      // Key columns are joined with OR, so a row is kept when at least one key is non-null, e.g. "
      // WHERE (A is not null  OR B is not null )". An empty list adds no filter.
      updateSql += constructPriKeyNotNullStr(priKeyWhereNotNullStrList);
      // With no key columns this groups by " id", so every row is its own group and all non-empty
      // rows are copied.
      updateSql += " group by " + constructPriKeyStr(priKeyStrList, false, true);
      updateSql += ") a ON tableA.id = a.tableBId ";

      logger.log(Level.FINE, updateSql);
      
      // The insert is not run here. It is passed on to be loaded in chunks for this job.
      conn.commit();
      syncImportConfigLoadBatchTableInChunks(job.getJobId(), icd, newTableName,
                                             updateSql, conn, importOptions);        
    }
    catch(Exception e)
    {
      logger.log(Level.SEVERE,"Exception: "+"EPIM_SYNC_OLD_DATA_"+ic.getImportConfigId() + 
              "  msg: "+e.getMessage());
      throw e;
    }
    finally
    {
      if (rs != null)
      {
        try{rs.close();} catch (Exception e) {}
      }
      if (st != null)
      {
        try{st.close();} catch (Exception e) {}
      }
    }
  }
  
  private void getAndWriteErrors(Connection conn, Long jobId, String errorStatus,
                                 boolean doHeader, PrintWriter errorFileWriter)
    throws Exception
  {
  
    int batchSize = 200;
    // Pages are inclusive 1-based ranges: 1-200, then 201-400, and so on. Paging stops at the
    // first empty or null page.
    int start = 1;
    int irow = 0;
    int end = batchSize;
    boolean done = false;
    
    while (!done)
    {
        ArrayList<String> resultList = SyncInResultObject.getImportValidationErrorRows(conn, jobId, errorStatus, start, end);
        if (resultList != null && resultList.size() != 0)
        {
            Iterator<String> iter = resultList.iterator();
            
            while (iter.hasNext() )
            {
              String row = iter.next();
              // The first row fetched is written only when doHeader is set. Callers pass true for
              // just the first status with errors, so the header line appears once in the file.
              if (irow > 0 || (irow == 0 && doHeader))
              {
                writeLog(errorFileWriter, row);
              }
              ++irow;
            }
            start = end + 1;
            end += batchSize;
        }
        else
        {
            done = true;
        }
    }
  }
  
  /**
   * Opens in append mode with autoflush on. Returns null when the path is null or empty.
   */
  private PrintWriter createLogWriter(String filepath) throws CatalogException
  {
    PrintWriter  logFileWriter1 =  null;
    if(filepath!=null && filepath.length() > 0)
    {
      try
      {
        FileOutputStream out = new FileOutputStream (filepath, true);
        logFileWriter1 = new PrintWriter (new BufferedWriter(new OutputStreamWriter(out)), true);
      }
      catch (Exception e)
      {
        Object[] myObj = {filepath};
        throw new CatalogException("catalog.syncIn", "catalog.error.setLogFile", myObj, e, bsession);
      }
    }
    return logFileWriter1;
  }
  
  /**
   * Writes validation errors for three statuses to the error file in a fixed order, records the
   * total on the history record, and zips the file. Any exception after the start of the try block
   * ends the method with the counts reached so far.
   */
  private int createErrorExport(ImportOptionsObj importOptions, Bjob job , PrintWriter errorFileWriter,
          Connection conn, Session session)
    throws Exception
  {
    int numOfImportErrors = 0;
    PreparedStatement st = null;
    ResultSet rs = null;
    
    String errorStatus0 = env.getConfig("sync.in.result.validateInput.status.error.with.import","ERROR WITH DATA IMPORT");
    String errorStatus1 = env.getConfig("sync.in.result.validateInput.status.error.without.import","ERROR WITHOUT DATA IMPORT");
    String errorStatus2 = env.getConfig("sync.in.result.validateInput.status.error.busKey.without.import","BK_ERROR WITHOUT DATA IMPORT");
    boolean doHeaderOutput = false;
    
    logger.log(Level.FINE, "Enter");
    
    int totalErrorCount = 0;
    try
    {
      if (errorFileWriter == null)
      {
        errorFileWriter = createLogWriter(importOptions.getErrorFileName());
      }

      
      // Status order here fixes the order of sections in the error file.
      numOfImportErrors = SyncInResultObject.getImportValidationErrorCount(conn, job.getJobId(), errorStatus0);
      
    
        totalErrorCount = numOfImportErrors;
        
        boolean createdHeaderFlag = false;
        
        if (numOfImportErrors > 0)
        {
          createdHeaderFlag = true;
          doHeaderOutput = true;
          
            String errorStatus = errorStatus0;
            
            getAndWriteErrors(conn, job.getJobId(), errorStatus, doHeaderOutput, errorFileWriter);
        
        }

      numOfImportErrors = SyncInResultObject.getImportValidationErrorCount(conn, job.getJobId(), errorStatus1);
      totalErrorCount += numOfImportErrors;
        
        if (numOfImportErrors > 0)
        {

            doHeaderOutput = false;
          
          if (!createdHeaderFlag)
          {
            createdHeaderFlag = true;
            
              doHeaderOutput = true;
              
            
          }
            String errorStatus = errorStatus1;
            
            getAndWriteErrors(conn, job.getJobId(), errorStatus, doHeaderOutput, errorFileWriter);
        }
          
        numOfImportErrors = SyncInResultObject.getImportValidationErrorCount(conn, job.getJobId(), errorStatus2);
        totalErrorCount += numOfImportErrors;        
        if (numOfImportErrors > 0)
        {
            doHeaderOutput = false;
          
          if (!createdHeaderFlag)
          {
            createdHeaderFlag = true;
            
              
              doHeaderOutput = true;
            
          }
            String errorStatus = errorStatus2;
            
            getAndWriteErrors(conn, job.getJobId(), errorStatus, doHeaderOutput, errorFileWriter);
          }
      // Closing flushes buffered rows to disk before the same file is read back for zipping.
      errorFileWriter.close();
        
        if (totalErrorCount > 0)
        {
          syncInHistoryVO.setNumItemErrors(new Long(totalErrorCount));
          SyncInJobSetting.getInstance().updateSyncInHistoryErrorCount(job.getJobId(), totalErrorCount);
          updateSyncInHistoryStatus(session);
        }
        
        // For "/tmp/err.csv", fileName becomes "/tmp/err" and shortName becomes "err.csv". The zip
        // is "/tmp/err.zip", and the file read is always fileName plus ".csv", whatever the
        // original extension.
        String fileName = importOptions.getErrorFileName();
        String shortName = fileName;
        int dotLocation = fileName.lastIndexOf(".");
        if (dotLocation > 0)
        {
          fileName = fileName.substring(0, dotLocation);
        }
        int slashLocation = fileName.lastIndexOf("/");
        if (slashLocation > 0)
        {
          shortName = shortName.substring(slashLocation+1);
        }
        
        // Zip the error file, then delete the unzipped one
        FileOutputStream fos = new FileOutputStream(fileName + ".zip");
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(fos));
        File errorFile = new File(fileName + ".csv");
        FileInputStream fis = new FileInputStream(errorFile);
        
        ZipEntry entry = new ZipEntry(shortName);
        zip.putNextEntry(entry);
        
        int count=0;
        
        int BUFFER = 2048;
        
        byte data[] = new byte[BUFFER];
        
        while((count =fis.read(data,0,BUFFER))!=-1)
        {
          zip.write(data,0,count);
        }
        
        fis.close();
        zip.close();
        
        // Any failure to delete the uncompressed file is ignored.
        try { errorFile.delete(); } catch (Exception e) {}
        
        logger.log(Level.FINE, "Exit");
  
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (rs != null)
      {
        try{rs.close();}catch (Exception e) {}
      }
      if (st != null)
      {
        try{st.close();}catch (Exception e) {}
      }
    }
    logger.log(Level.INFO, "Exit");
    // This is the count for the last status queried (errorStatus2). The sum across statuses goes
    // to syncInHistoryVO instead.
    return numOfImportErrors;
  }
  
  private static String constructPriKeyNotNullStr(ArrayList<String> list)
  {
    String retValue = "";
    boolean first = true;
    
    if (list != null && list.size() > 0)
    {
      Iterator<String> iter = list.iterator();
      
      while (iter.hasNext())
      {
        String val = iter.next();
        
        if (first)
        {
          retValue += (" WHERE (");
          first = false;
        }
        else
        {
          retValue += (" OR ");
        }
          
        retValue += (val);
      }
        
      retValue += (")");
      return retValue;
    }
    else
    {
      return retValue;
    }
  }
  
  /**
   * The prefix is applied to the key list by syncImportConfigAddConvertXml.
   */
  private static String constructPriKeyStr(String prefix, ArrayList<String> priKeyStrList, boolean needFirstComma, 
      boolean useIDifEmpty, BimportConfig ic, BimportConfigDetail icd)
    throws Exception
  {
    return syncImportConfigAddConvertXml(prefix, constructPriKeyStr(priKeyStrList, needFirstComma, useIDifEmpty),  ic, icd);
  }
  
  private static String constructPriKeyStr(ArrayList<String> priKeyStrList, boolean needFirstComma, boolean useIDifEmpty)
  {
    String retValue = "";
    boolean first = true;
    
    if (priKeyStrList != null && priKeyStrList.size() > 0)
    {
      Iterator<String> iter = priKeyStrList.iterator();
      
      while (iter.hasNext())
      {
        String val = iter.next();
        if (first && needFirstComma)
        {
          retValue += (",");
        }
        if (first)
        {
          first = false;
        }
        else
        {
          retValue += (",");
        }
        retValue += (val);
      }
        
      return retValue;
    }
    else
    {
      if (useIDifEmpty)
      {
        retValue = " id";
      }
      return retValue;
    }    

  }
  
  /**
   * whereClause must carry its own WHERE keyword. Any failure returns 0, and if several rows come
   * back, the last one's value is used.
   */
  private static int getTableCount(String tableName, String whereClause, Connection conn)
  {
    int result = 0;
    try
    {
      String sql= "select count(*) from "+tableName;
      if (whereClause !=null && whereClause.length() > 0)
      {
        sql = sql+ " "+whereClause;
      }
      PreparedStatement stmt= conn.prepareStatement(sql);
      ResultSet rs = stmt.executeQuery();
      while(rs.next())
      {
        result = rs.getInt(1);
      }
      rs.close();
      stmt.close();

    }
    catch(Exception e)
    {
    }


    return result;
  }
  
  /**
   * A new saved set named "Copy of <id>" is stored only when no set with that id is found.
   * Otherwise this returns null.
   */
  private static BsavedSet syncImportConfigCreateSavedSet(Long previousSavedSetId, 
  BmasterRepository repo, Bsession bsession)
      throws Exception
    {
      BsavedSet ss = null;
      
      BsavedSet savedSet = SavedSetFacade.getNewInstance().getSavedSet(previousSavedSetId, bsession);
      
      if (savedSet == null)
      {
        BsavedSet bss = new BsavedSet();
        bss.setBmasterRepository(repo);
        bss.setBuser(bsession.getBuser());
        bss.setSharedInd(new Long(0));
        bss.setName("Copy of "+previousSavedSetId);
        ss = SavedSetFacade.getNewInstance().storeSavedSet(bss, bsession);
      }
      
      return ss;
    }
  
  private static boolean getRepoPermission(HashMap<Long,Boolean> map, Long repositoryId)
    throws Exception
  {
    boolean permission = false;
    
    // A null or empty map always yields false.
    if (map != null && map.size() > 0)
    {
      Iterator<Long> iter = map.keySet().iterator();
      
      while (iter.hasNext())
      {
        Long repoId = iter.next();
        // Ids are compared by intValue, so only their low 32 bits take part. If several keys
        // match, the last one iterated wins.
        if (repoId.intValue() == repositoryId.intValue())
        {
          Boolean value = map.get(repoId);
          permission = value.booleanValue();
        }
      }
      return permission;
    }
    else
    {
      return permission;
    }
  }

}
