package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogSnapshotEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobAbort;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Facade for snapshot population jobs, which fill the relational snapshot table
 * B_SNAPSHOT_<repositoryId> of a master repository.
 */
public class JobsFacade extends BaseFacade { 

  private SessionFactory factory;

  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  /**
   * Runs one snapshot population job. The job's additional XML can carry formatAttrId (a comma
   * list of format attribute ids), SNAPSHOT_POPULATION_TYPE, SNAPSHOT_POPULATION_SAVED_SET_ID and
   * _SNAPSHOT_DROP_TABLE. Returns the abort flag; when it is true, nothing is populated. Any
   * failure marks the history record as error and is rethrown as a CatalogException.
   */
  public boolean snapshotPopulation(Long masterRepId, Bjob job, BjobHistory snapshotPopulationHistoryVO, Bsession bsession)
        throws CatalogException {

    Transaction trx = null;
    CustomHibernateSession chSession = null;
    PrintWriter logFileWriter = null;
    boolean abortFlag = false;
    CustomDbConnection customConnection = null;

    try {
      getLogger().log(Level.INFO, "Enter - repositoryId " + masterRepId + " jobId: " + job.getJobId().intValue());

      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();

      // Start trx
      trx = session.beginTransaction();

      if (bsession == null) {
        Object[] vargs = new Object[] {};
        throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
      }

      // initialize log file
      String fileDateExt = composeFileDateExtension();
      // For repository 42 the name is "snapshot42_<date extension>". The history keeps only this
      // short name, while the engine gets the full path.
      String logfileName = "snapshot" + masterRepId + "_" + fileDateExt;
      String fullLogFileName = envMgr.getConfig("snapshot.log.path") + "/" + logfileName;
      logFileWriter = createLogWriter(fullLogFileName, bsession);

      snapshotPopulationHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_RUNNING);
      snapshotPopulationHistoryVO.setLogfile(logfileName);
      snapshotPopulationHistoryVO.setProcessingCount(new Long(0));
      snapshotPopulationHistoryVO.setTotalItems(new Long(0));

      try {
        session.saveOrUpdate(snapshotPopulationHistoryVO);

      } catch (Exception e) {
        writeLog(logFileWriter, "Error storing SnapshotPopulationHistory: " + e.getMessage());
        Object[] vargs = new Object[] {};
        throw new CatalogException("jobs.facade", "jobs.facade.error.snapshotPopulation", vargs, e, bsession);
      }

      // The history record is committed as running before the abort check and the long work, so it
      // is stored even if a later step fails.
      DataAccessHelper.commitHibernateTrx(trx);

      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      
      abortFlag = checkAbortStatus(job.getJobId());

      boolean batchStarted = false;
      
      if (abortFlag==true) {
        writeLog(logFileWriter, "ABORT Snapshot Population!!");
      } else {        
        // *** snapshot population type ***
        ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();
        String faIdList = "";
        String jobTypeStr = null;
        String savedSetStr = null;
        String dropTableStr = null;

        BmasterRepositoryItem item = new BmasterRepositoryItem();
        String additionalXmlData = job.getAdditionalXmlData();

        if (additionalXmlData != null) {
          item.setAttrData(additionalXmlData);
          ItemData itemData = new ItemData(item);
          Document currentDoc = itemData.getDoc();

          List<Content> currentChildren = currentDoc.getContent();
          for (Content currentElement : currentChildren) {
            if (currentElement instanceof Element) {
              Element elem = (Element) currentElement;

              List<Element> currentAttrs = elem.getChildren();

              for (Element attr : currentAttrs) {
                getLogger().log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());

                if (attr.getName().equals("formatAttrId")) {
                  faIdList = attr.getValue();

                } else if (attr.getName().equals("SNAPSHOT_POPULATION_TYPE")) {
                  jobTypeStr = attr.getValue();

                } else if (attr.getName().equals("SNAPSHOT_POPULATION_SAVED_SET_ID")) {
                  savedSetStr = attr.getValue();

                } else if (attr.getName().equals("_SNAPSHOT_DROP_TABLE")) {
                  dropTableStr = attr.getValue();
                }
              }
            }
          }
        }

        boolean dropSnapshotTable = false;
        // Only the value "1", ignoring surrounding spaces, requests a drop and re-create.
        if (dropTableStr != null && dropTableStr.trim().equals("1")) {
          dropSnapshotTable = true;
        }
        
        boolean haveCompleteSnapshotColList = false;
        // A given id list selects only those columns. With no list, every relational column of the
        // repository is used and the list counts as complete.
        if (faIdList != null && faIdList.length() > 0) {
          String delimiter = ",";
          String token = "";

          StringTokenizer st = new StringTokenizer(faIdList, delimiter, false);
          ProfileFacade profileFacade = ProfileFacade.getNewInstance();

          while (st.hasMoreTokens()) {
            token = st.nextToken();

            BrepositoryFmtAttrMapping fam = new BrepositoryFmtAttrMapping();
            BformatAttr fa = profileFacade.getFormatAttr(new Long(token), bsession);
            fam.setBformatAttr(fa);

            snapshotFmtAttrMappingList.add(fam);
          }
        } else {
          List<BrepositoryFmtAttrMapping> sList = repositoryFacade.getMasterRepoRelationalColumns(masterRepId, bsession);
          if (sList!=null && sList.size()>0) {
            snapshotFmtAttrMappingList.addAll(sList);
          }
          
          haveCompleteSnapshotColList = true;
        }

        // Type defaults to 2. Any numeric value other than 0, 1 or 3 also stays 2. A non-numeric
        // value throws, which sends the job to the error path.
        int snapshotJobType = 2;
        if (jobTypeStr != null) {
          Long jobTypeLong = new Long(jobTypeStr);
          if (jobTypeLong.intValue() == 1) {
            snapshotJobType = 1;
          } else if (jobTypeLong.intValue() == 0) {
            snapshotJobType = 0;
          } else if (jobTypeLong.intValue() == 3) {
            snapshotJobType = 3;
          }
        }

        // *** snapshot population table ***
        if (snapshotJobType == 1) {
          patchSnapshot(masterRepId, snapshotFmtAttrMappingList, logFileWriter, bsession);
          
          trx = session.beginTransaction();
          snapshotPopulationHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_COMPLETED);
          session.saveOrUpdate(snapshotPopulationHistoryVO);
          DataAccessHelper.commitHibernateTrx(trx);
        } else {
          // Type 3 skips both drop and truncate and goes straight to the engine with its saved set
          // id.
          if (snapshotJobType == 2 || 
              snapshotJobType == 0) {
            DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(), masterRepId, bsession);

            if (dropSnapshotTable) {
              
              // The table is re-created from this list, so a partial column selection is replaced
              // by the full relational column list first.
              if (haveCompleteSnapshotColList==false) {
                snapshotFmtAttrMappingList.clear();
               
                List<BrepositoryFmtAttrMapping> sList = repositoryFacade.getMasterRepoRelationalColumns(masterRepId, bsession);
                if (sList!=null && sList.size()>0) {
                  snapshotFmtAttrMappingList.addAll(sList);
                }
              }
              
              handleDropSnapshotTable(conn, bsession, masterRepId, snapshotFmtAttrMappingList);
            } else {

              // Truncate only when every mapped column is being repopulated. With a subset,
              // existing rows are kept.
              boolean shouldTruncate = shouldTruncate(snapshotFmtAttrMappingList, job, bsession);

              if (shouldTruncate) {
                PreparedStatement st = conn.prepareStatement("TRUNCATE TABLE B_SNAPSHOT_" + masterRepId.intValue());
                st.execute();
                st.close();
                conn.commit();

                // Best effort and SQL Server only. A failure here does not stop the job.
                if (DataAccessHelper.isSQLServer) {
                  try {
                    String sql = "sp_tableoption 'B_SNAPSHOT_" + masterRepId.intValue() + "', 'large value types out of row'," + "'ON'";
                    st = conn.prepareStatement(sql);
                    st.execute();
                    st.close();
                    conn.commit();
                  } catch (Exception e) {
                    // ignore
                  }
                }
              }

            }
          }

          // The log file is closed before the batch engine starts, because the engine is given the
          // file path.
          closeLog(logFileWriter);
          logFileWriter = null;

          // mark batch job status
          job.setBatchInd(new Long(1));
          job.setStatus(new Long(100));

          BjobAbort jobAbort = job.getBjobAbort();
          // A stored abort indicator other than 0, or a missing one, is reset to 0 before the
          // batch starts.
          if (jobAbort.getAbortInd() == null || jobAbort.getAbortInd().intValue() != 0) {
            jobAbort.setAbortInd(new Long(0));
            storeJobAbort(jobAbort, bsession);
          }

          trx = session.beginTransaction();
          session.saveOrUpdate(job);
          DataAccessHelper.commitHibernateTrx(trx);

          Long savedSetId = null;
          if (snapshotJobType == 3 && savedSetStr != null) {
            savedSetId = new Long(savedSetStr);
          }

          CatalogSnapshotEngine snapshotEngine = new CatalogSnapshotEngine(bsession);
          
          boolean forSaveItems = false;
          // Returns false when no batch was started. The job then has its batch indicator cleared
          // and its history marked completed right away.
          batchStarted = snapshotEngine.snapshotMultiThreadJob(
            snapshotPopulationHistoryVO,
            snapshotFmtAttrMappingList,
            fullLogFileName,
            null,
            forSaveItems,
            null,
            savedSetId
          );

          if (!batchStarted) {
            writeLog(logFileWriter, "snapshot batch job not started. Set the job status to completed.");
            try {
              trx = session.beginTransaction();
              job.setBatchInd(null);
              
              snapshotPopulationHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_COMPLETED);
              session.saveOrUpdate(snapshotPopulationHistoryVO);
              DataAccessHelper.commitHibernateTrx(trx);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }
      // Status 99 is set only after a batch has actually started. Otherwise the job keeps status
      // 100.
      if (batchStarted) {
        // *** update job status on completion ***
        trx = session.beginTransaction();
        job.setStatus(new Long(99));
        session.saveOrUpdate(job);
        DataAccessHelper.commitHibernateTrx(trx);
      }
      getLogger().log(Level.INFO, "Exit");

      return abortFlag;

    } catch (Exception e) {
      // Saving the error status is best effort. A failure here is ignored so the original
      // exception is the one reported.
      if (snapshotPopulationHistoryVO != null) {
        snapshotPopulationHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_ERROR);
        try {
          if (chSession != null) {
            chSession.getSession().saveOrUpdate(snapshotPopulationHistoryVO);
          }
        } catch (Exception e1) {
          // ignore
        }
      }

      if (e instanceof CatalogException) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
        writeLog(logFileWriter, ((CatalogException) e).getNestedMessages());
      } else {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        writeLog(logFileWriter, e.getMessage());
      }
      Object[] vargs = new Object[] { masterRepId };
      throw new CatalogException("jobs.facade", "jobs.facade.error.snapshotPopulation", vargs, e, bsession);

    } finally {
      try {
        if (trx != null) {
          DataAccessHelper.commitHibernateTrx(trx);
        }

        if (chSession != null) {
          chSession.closeIfLocal();
        }

        if (customConnection != null) {
          customConnection.closeIfLocal();
        }

        if (logFileWriter != null) {
          closeLog(logFileWriter);
        }
      } catch (Exception e1) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage());

        Object[] vargs = new Object[] { masterRepId };
        throw new CatalogException("jobs.facade", "jobs.facade.error.snapshotPopulation", vargs, e1, bsession);
      }
    }
  }
  
  /**
   * Drops and re-creates the snapshot table from the given column list. Link relationship indexes
   * are read before the drop and rebuilt afterwards, since dropping the table removes them.
   */
  private static void handleDropSnapshotTable(Connection conn, Bsession bsession, Long masterRepId, ArrayList<?> snapshotColList) throws Exception {

    RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    BmasterRepository rep = repositoryFacade.getMasterRepositoryLite(masterRepId, bsession);

    //capture any link indexes for the current snapshot table
    HashMap<String, String> linkRelIndexMap = null;
    // Any failure in this block is swallowed, for example a missing table on databases without IF
    // EXISTS. The map then stays null and no indexes are rebuilt.
    try{
      linkRelIndexMap = getLinkRelIndexMap(masterRepId, conn);

      //try to get rid of old table
      String ifExistsStr = "";
      String cascadeStr  = "";
      if(DataAccessHelper.isPostgreSQL){
        ifExistsStr = " IF EXISTS ";
        cascadeStr  = " cascade ";
      }
      PreparedStatement st = conn.prepareStatement("DROP TABLE " + ifExistsStr + "B_SNAPSHOT_" + masterRepId.intValue() + cascadeStr);
      st.execute();
      st.close();
      conn.commit();
    }
    catch (Exception e){
      //failures while dropping the old table are ignored
    }

    //re-create the table
    long dropSnapshotTableInd = 0L;
    HashMap<Long, ?> currentRepeatableColumnMap = null;
    boolean jobUnderway = true;

    // The job-underway flag is passed as true and the drop indicator as 0, because the drop has
    // already been done above.
    repositoryFacade.storeSnapshotTable(bsession, rep, snapshotColList, Integer.toString(2), dropSnapshotTableInd, currentRepeatableColumnMap, jobUnderway);

    //recreate any link indexes (logical relationship indexes)
    recreateLinkRelIndexes(masterRepId, linkRelIndexMap, conn);

    conn.commit();
  }

  /**
   * Rebuilds indexes from a name-to-column-list map. Only SQL Server and PostgreSQL are handled,
   * and an index that already exists is skipped by the IF NOT EXISTS guard. A null or empty map
   * does nothing.
   */
  private static void recreateLinkRelIndexes(Long repoId, HashMap<String, String> linkRelIndexMap, Connection conn) throws Exception {
    if(linkRelIndexMap != null && linkRelIndexMap.size()>0){
      Iterator<String> iter = linkRelIndexMap.keySet().iterator();
      while(iter.hasNext()){
        String iName = iter.next();
        String iCols = linkRelIndexMap.get(iName);

        String existsStr = "";
        if(DataAccessHelper.isPostgreSQL){
          existsStr = " if not exists ";
        }

        String createSql = " CREATE INDEX " + existsStr + iName + " ON " + "B_SNAPSHOT_" + repoId +" ( " + iCols + " )";

        //only done for SQL Server and PostgreSQL
        String sql = "";
        if(DataAccessHelper.isSQLServer || DataAccessHelper.isPostgreSQL){
          if(DataAccessHelper.isSQLServer){
            sql += "IF NOT EXISTS (SELECT name FROM sysindexes where name = '" + iName + "')";
          }
          sql += createSql;

          PreparedStatement stmt = conn.prepareStatement(sql);
          stmt.execute();
          stmt.close();
        }
      }
    }
  }

  /**
   * Reads the indexes named snap_<repoId>_lr... on the snapshot table into a map from index name
   * to comma-separated columns. Other databases get an empty map.
   */
  private static HashMap<String, String> getLinkRelIndexMap(Long repoId, Connection conn) throws Exception {
    HashMap<String, String> retMap = new HashMap<String, String>();
    String iName = null;//current index name
    String lastIName = null;//tracks index name changes as the cursor progresses
    String iCols = "";
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      String sql = "";
      if (DataAccessHelper.isSQLServer()) {
        sql = "select i.name, col_name(ic.object_id,ic.column_id) as colName, ic.index_column_id from sys.indexes as i " +
            "inner join sys.index_columns as ic on i.object_id=ic.object_id and i.index_id=ic.index_id " +
            "where i.name like 'snap_" + repoId.longValue() + "_lr%' order by i.name";
        st = conn.prepareStatement(sql);
        rs = st.executeQuery();
        int idx = 0;
        // Rows arrive sorted by index name, one per column. Columns are joined until the name
        // changes. Rows (snap_7_lr1,A), (snap_7_lr1,B), (snap_7_lr2,C) give {snap_7_lr1="A,B",
        // snap_7_lr2="C"}.
        while (rs.next()) {
          iName = rs.getString(1);
          if(lastIName != null && !lastIName.equals(iName)){
            //handle index map
            retMap.put(lastIName, iCols);
            idx = 0;//set the iCol index for the next index
            iCols = "";
          }

          if (idx > 0) {
            iCols += ",";
          }
          idx++;

          iCols += rs.getString(2);
          lastIName = iName;
        }

        // The last index has no following name change, so it is stored after the loop.
        if (iName != null && iCols.length() > 0) {
          retMap.put(iName, iCols);
        }
        rs.close();
        st.close();
        return retMap;
      }
      else if(DataAccessHelper.isPostgreSQL){
        sql = "SELECT i.relname as indname, " +
            "array(SELECT pg_get_indexdef(idx.indexrelid, k + 1, true) " +
            "FROM generate_subscripts(idx.indkey, 1) as k " +
            "ORDER BY k ) as indkey_names " +
            "FROM pg_index as idx " +
            "JOIN   pg_class as i " +
            "ON i.oid = idx.indexrelid " +
            "JOIN   pg_am as am " +
            "ON i.relam = am.oid " +
            "where i.relname like 'snap_" + repoId.longValue() + "_lr%'";
        st = conn.prepareStatement(sql);
        rs = st.executeQuery();
        while (rs.next()) {
          iName = rs.getString(1);
          iCols = rs.getString(2);
          // PostgreSQL returns the column array as text like "{a,b}". Removing the braces gives
          // "a,b" for the CREATE INDEX column list.
          if(iCols.startsWith("{")){
            //remove the curly braces
            iCols = iCols.substring(1, iCols.length() - 1);
          }

          retMap.put(iName, iCols);
        }
        rs.close();
        st.close();
        return retMap;
      }//end of pg else
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      try {
        if (st != null)
          st.close();
      }
      catch (Exception e2) {
      }
      try {
        if (rs != null)
          rs.close();
      }
      catch (Exception e3) {
      }
    }
    return retMap;
  }


  /**
   * True only when the given column count equals the repository's total mapped column count. For
   * example, 12 of 12 truncates and 5 of 12 does not. A null list counts as 0.
   */
  private static boolean shouldTruncate(ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList, Bjob job, Bsession bsession) throws
   Exception {
    boolean shouldTruncate = true;
    int numSnapshotColsGiven = 0;
    int numSnapshotColsTotal = 0;

    RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

    List<BrepositoryFmtAttrMapping> rfamList = repositoryFacade.getRepositoryFormatAttrMappingList(job.getBmasterRepository().getMasterRepositoryId(),
     true, bsession);
    if (rfamList != null) {
      numSnapshotColsTotal = rfamList.size();
    }

    if (snapshotFmtAttrMappingList != null) {
      numSnapshotColsGiven = snapshotFmtAttrMappingList.size();
    }

    if (numSnapshotColsGiven != numSnapshotColsTotal) {
      shouldTruncate = false;
    }

    return shouldTruncate;
  }

  /**
   * Patches existing snapshot data for the given columns. The log writer passed in is closed in
   * this method's finally block, whether the patch succeeds or fails.
   */
  public void patchSnapshot(Long masterRepId, ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList, PrintWriter logFileWriter, Bsession bsession)
        throws CatalogException {

    try {
      getLogger().log(Level.INFO, "Enter - repositoryId " + masterRepId);

      if (bsession == null) {
        Object[] vargs = new Object[] {};
        throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
      }

      RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
      repositoryItemFacade.patchSnapshotData(bsession, masterRepId, snapshotFmtAttrMappingList, logFileWriter);

      writeLog(logFileWriter, Calendar.getInstance().getTime() + ": PatchSnapshot Done.");

      getLogger().log(Level.INFO, "Exit");

    } catch (Exception e) {
      if (e instanceof CatalogException) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + ((CatalogException) e).getNestedMessages());
        writeLog(logFileWriter, ((CatalogException) e).getNestedMessages());
      } else {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        writeLog(logFileWriter, e.getMessage());
      }

      Object[] vargs = new Object[] { masterRepId };
      throw new CatalogException("jobs.facade", "jobs.facade.error.snapshotPopulation", vargs, e, bsession);

    } finally {
      try {

        if (logFileWriter != null) {
          closeLog(logFileWriter);
        }

      } catch (Exception e1) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage());

        Object[] vargs = new Object[] { masterRepId };
        throw new CatalogException("jobs.facade", "jobs.facade.error.snapshotPopulation", vargs, e1, bsession);
      }
    }
  }

}
