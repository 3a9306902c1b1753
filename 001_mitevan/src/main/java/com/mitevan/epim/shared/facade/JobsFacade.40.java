package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogLinkEngine;
import com.mitevan.epim.shared.catalog.CatalogReplaceAllEngine;
import com.mitevan.epim.shared.catalog.CatalogUpdateAllEngine;
import com.mitevan.epim.shared.catalog.util.LinkJobSetting;
import com.mitevan.epim.shared.catalog.util.ReplaceAllJobSetting;
import com.mitevan.epim.shared.catalog.util.UpdateAllJobSetting;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.BatchCount;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Runs single batches of link, update all and replace all jobs and reads job and batch progress
 * from B_JOB, B_JOB_ABORT, B_JOB_HISTORY, B_BATCH_STATE and B_BATCH_ITEM_STATE. Batch status
 * values used here: 0 and 99 not done, 99 processing, 1 done, -1 error.
 */
public class JobsFacade extends BaseFacade {
        
    /**
     * runs one batch of a link job
     * @param	jobId job id
     * @param	batchId batch id
     * @param	filenameList file names to link
     * @param	bsession session
     */
    public void linkItemList (Long jobId, Long batchId, ArrayList<String> filenameList,
                               com.mitevan.epim.shared.model.Bsession bsession) throws Exception {
        getLogger().info("start");             
        
        // An empty or missing list returns before the session check and before any status write,
        // so this batch's state row keeps whatever status it had.
        if (jobId == null || filenameList == null || filenameList.size() == 0) {
            getLogger().fine("jobId or filenameList is null");
            return;    
        }   
        
        // Checked after the list check, so a null session with an empty list returns quietly
        // instead of throwing.
        if (bsession == null) {
            throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[]{}, bsession);
        }   

        getLogger().fine("filenameList list : job id = " + jobId);  

        try {
            getLogger().fine("call update batch state status with processing");
            // Marked processing before the abort check, so a batch is never left at 0 once this
            // method has taken it.
            updateBatchStateStatus(jobId, batchId, new Long(99), bsession);
     
            Boolean hasAborted = LinkJobSetting.getInstance().isAborted(jobId);
            
            // A null abort flag is treated like an abort. Either way the batch is marked done (1)
            // without running the engine, so an aborted job's remaining batches never count as not
            // done or in error.
            if (hasAborted == null || hasAborted.booleanValue()) {
                updateBatchStateStatus(jobId, batchId, new Long(1), bsession);
            }
            else {   
                //call link Item method to process the filenameList 
                CatalogLinkEngine sEngine = new CatalogLinkEngine(bsession);
                // The link engine runs under the caller's session; no login as the job's user
                // happens for links.
                sEngine.linkMultiThreadBatch(jobId, batchId, filenameList, bsession);                            
                
                getLogger().fine("call update batch state status with done");
                updateBatchStateStatus(jobId, batchId, new Long(1), bsession);  
            }
        }
        catch (Exception ex) {
            getLogger().severe("Link exception:");
            getLogger().severe(ex);    
            getLogger().fine("call update batch state status with error");
            updateBatchStateStatus(jobId, batchId, new Long(-1), bsession);   
        }   
    }
    
    
    /**
     * runs one batch of an update all job as the job's user
     * @param	jobId job id
     * @param	batchId batch id
     * @param	itemIdList updateall item id list
     * @param	bsession session
     */
    public void updateAllItemList (Long jobId, Long batchId, ArrayList<Long> itemIdList,
                               com.mitevan.epim.shared.model.Bsession bsession) throws Exception {
        getLogger().info("start");             
        
        if (jobId == null || itemIdList == null || itemIdList.size() == 0) {
            getLogger().fine("jobId or itemIdlist is null");
            return;    
        }   
     
        if (bsession == null) {
            throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[]{}, bsession);
        }  
        
        getLogger().fine("start job id = " + jobId);  

        try {
            getLogger().fine("call update batch state status with processing");
            // Set to processing before the abort check so the batch counts as not done while it
            // runs.
            updateBatchStateStatus(jobId, batchId, new Long(99), bsession);
     
            Boolean hasAborted = UpdateAllJobSetting.getInstance().isAborted(jobId);
            
            // A null abort flag counts as aborted, as in linkItemList. The batch is closed with
            // status 1 and no item is touched.
            if (hasAborted == null || hasAborted.booleanValue()) {
                updateBatchStateStatus(jobId, batchId, new Long(1), bsession);
            }
            else {   
                // Any failure looking up the job, its user or logging in lands in the catch below
                // and marks the batch -1.
                Bjob job = getJob(jobId, bsession);
                com.mitevan.epim.shared.model.Buser jobUser = com.mitevan.epim.shared.facade.AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);                    
                String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
                  
                // The engine runs under a fresh login as the job's owner, using the stored
                // password decoded with the secret key, so item changes carry that user's rights.
                // Batch status updates still go through the caller's bsession.
                Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);        
                
                //call updateall Item method to process the itemidlist 
                CatalogUpdateAllEngine uaEngine = new CatalogUpdateAllEngine(sessionToUse);
                uaEngine.updateAllMultiThreadBatch(jobId, batchId, itemIdList, sessionToUse);                            
                
                getLogger().fine("call update batch state status with done");
                updateBatchStateStatus(jobId, batchId, new Long(1), bsession);  
            }
        }
        catch (Exception ex) {
            getLogger().severe("UpdateAll exception:");
            getLogger().severe(ex);    
            getLogger().fine("call update batch state status with error");
            updateBatchStateStatus(jobId, batchId, new Long(-1), bsession);        
        }
    }
    
    
    /**
     * runs one batch of a replace all job as the job's user
     * @param	jobId job id
     * @param	batchId batch id
     * @param	itemIdList replaceall item id list
     * @param	bsession session
     */
    public void replaceAllList(Long jobId, Long batchId, ArrayList<Long> itemIdList,
                                      com.mitevan.epim.shared.model.Bsession bsession) throws Exception {
        getLogger().info("start");             
        
        if (jobId == null || itemIdList == null || itemIdList.size() == 0) {
            getLogger().fine("jobId or itemIdlist is null");
            return;    
        }   
     
        if (bsession == null) {
            throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", new Object[]{}, bsession);
        }  
        
        getLogger().fine("start job id = " + jobId);  

        try {
            getLogger().fine("call update batch state status with processing");
            updateBatchStateStatus(jobId, batchId, new Long(99), bsession);
     
            Boolean hasAborted = ReplaceAllJobSetting.getInstance().isAborted(jobId);
            
            if (hasAborted == null || hasAborted.booleanValue()) {
                updateBatchStateStatus(jobId, batchId, new Long(1), bsession);
            }
            else {   
                Bjob job = getJob(jobId, bsession);
                Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);                    
                String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
                 
                // As in updateAllItemList, the work runs under a login as the job's owner, while
                // batch status is written through the caller's bsession.
                Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);            
                                           
                //call replaceall Item method to process the itemidlist 
                CatalogReplaceAllEngine raEngine = new CatalogReplaceAllEngine(sessionToUse);
                raEngine.replaceAllMultiThreadBatch(jobId, batchId, itemIdList, sessionToUse);                            
                
                getLogger().fine("call update batch state status with done");
                updateBatchStateStatus(jobId, batchId, new Long(1), bsession);  
            }
        }
        catch (Exception ex) {
            getLogger().severe("UpdateAll exception:");
            getLogger().severe(ex);    
            getLogger().fine("call update batch state status with error");
            updateBatchStateStatus(jobId, batchId, new Long(-1), bsession);        
        }
    }
    
    /**
     * A method to check if the job has been aborted
     * @param jobId - job id
     * @return true if the job has been aborted, false otherwise
     */
    public boolean checkAbortStatus(Long jobId) throws Exception {
        boolean abort = false;
        String sql = null;
        PreparedStatement prepSt1 = null;
        ResultSet rs = null;
        int abortInd = 0;
        CustomDbConnection customConnection = null;

        try {
            // A null jobId skips the query and reports not aborted.
            if (jobId != null) {
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();

                sql = "SELECT ABORT_IND " +
                      "FROM B_JOB_ABORT " +
                      "WHERE JOB_ABORT_ID IN (SELECT JOB_ABORT_ID FROM B_JOB WHERE JOB_ID = ?)";

                prepSt1 = conn.prepareStatement(sql);
                prepSt1.setLong(1, jobId.longValue());

                rs = prepSt1.executeQuery();

                // With no matching abort row, or on a SQLException (which is swallowed), the
                // result stays false. A single row with ABORT_IND 1 makes it true.
                if (rs != null) {
                    while (rs.next()) {
                        abortInd = rs.getInt(1);
                        if (abortInd == 1) abort = true;
                    }
                }
            }
        }
        catch (SQLException e) {}
        finally {
            try {
                if (rs != null) rs.close();
                if (prepSt1 != null) prepSt1.close();
                if (customConnection != null) customConnection.closeIfLocal();
            }
            catch (Exception e1) {}
        }

        // False unless a matching abort row has ABORT_IND exactly 1.
        return abort;
    }

    /**
     * A method to check if the job has been completed
     * @param jobId - job id
     * @param jobTypeCode - type of job
     * @return true if the job has been completed, false otherwise
     */
    public boolean checkCompletedStatus(Long jobId, String jobTypeCode) throws Exception {
        boolean completed = false;
        String sql = null;
        PreparedStatement prepSt1 = null;
        ResultSet rs = null;
        int status = 0;
        CustomDbConnection customConnection = null;
        // The same completed status value is compared for every job type; jobTypeCode takes no
        // part in the query.
        int completedStatus = EPIMConstants.VALIDATION_JOB_COMPLETED.intValue();

        try {
            if (jobId != null) {
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();

                sql = "SELECT STATUS " +
                      "FROM B_JOB_HISTORY " +
                      "WHERE JOB_ID = ?";

                prepSt1 = conn.prepareStatement(sql);
                prepSt1.setLong(1, jobId.longValue());

                rs = prepSt1.executeQuery();

                // True as soon as any history row of the job has the completed status; other rows
                // do not reset it. Errors and no rows give false.
                if (rs != null) {
                    while (rs.next()) {
                        status = rs.getInt(1);
                         
                        //check status
                        if (status == completedStatus) {
                            completed = true;   
                        }                        
                    }
                }
            }
        }
        catch (SQLException e) {}
        finally {
            try {
                if (rs != null) rs.close();
                if (prepSt1 != null) prepSt1.close();
                if (customConnection != null) customConnection.closeIfLocal();
            }
            catch (Exception e1) {}
        }

        return completed;
    }

    
    /**
     * Returns the not-done and total batch counts of a job from one query, as BatchCount(notDone,
     * total).
     */
    public BatchCount getNumOfBatchNotDoneAndNumBatchStarted(Long jobId) throws CatalogException {
        CustomDbConnection customConnection = null;
        PreparedStatement prepSt1 = null;
        ResultSet rs = null;
        int numberOfBatches = 0;
        int numberStarted = 0;

        BatchCount batchCount = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            // Count_1 is batches with status 0 or 99, that is, not yet done. Count_2 is every
            // batch of the job, whatever its status. With statuses 0, 99, 1, 1, -1 the counts are
            // 2 and 5.
            String countSql = "select Count_1=( SELECT Count(*) from B_BATCH_STATE where JOB_ID = ? " + 				                  
                              "  and (STATUS = 0 or STATUS = 99)), " +			 
                              "Count_2=( SELECT Count(*) FROM B_BATCH_STATE " + 
                              "where JOB_ID = ? )";
                              
            // PostgreSQL does not accept the "name = (subquery)" column alias form, so the same
            // two counts are aliased with AS.
            if (DataAccessHelper.isPostgreSQL) {
                countSql = "select ( SELECT Count(*) from B_BATCH_STATE where JOB_ID = ? " + 				                  
                              "  and (STATUS = 0 or STATUS = 99)) as Count_1, " +			 
                              "( SELECT Count(*) FROM B_BATCH_STATE " + 
                              "where JOB_ID = ? ) as Count_2";
            }
                              
            prepSt1 = conn.prepareStatement(countSql);
            prepSt1.setLong(1, jobId.longValue());
            prepSt1.setLong(2, jobId.longValue());  

            rs = prepSt1.executeQuery();
                    
            // Both subqueries are scalar, so exactly one row comes back; the BatchCount is only
            // built inside this loop.
            while (rs.next()) {
                 numberOfBatches = rs.getInt(1); 
                 numberStarted = rs.getInt(2);
                 batchCount = new BatchCount(numberOfBatches, numberStarted);
            } 
        }                     
        catch (Exception ex) {
            getLogger().severe(ex.getMessage());
        }
        finally {
            // Each close has its own try, so a failure closing one resource still lets the later
            // ones close.
            try {
                if (rs != null) {
                    rs.close();
                }  
            } catch (Exception e) {}  
            try {
                if (prepSt1 != null) {
                    prepSt1.close();
                } 
            } catch (Exception e) {}
            
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                } 
            } catch (Exception e) {}
        }
               
        // Null when the query fails, including on a null jobId, so callers must check before use.
        return batchCount;
    }
 
    /**
      * To get the number of batches that are not done
      * @param Long jobId
      * @return int
      */
    public int getNumOfBatchNotDone(Long jobId) throws CatalogException {
        CustomDbConnection customConnection = null;
        PreparedStatement prepSt1 = null;
        ResultSet rs = null;
        int numberOfBatches = 0;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            // Statuses 0 and 99 count as not done. 1 (done) and -1 (error) do not.
            String countSql = "select count(*) from B_BATCH_STATE where JOB_ID = ? " + 				                  
                              " and (STATUS = 0 or STATUS = 99)";			                              
            prepSt1 = conn.prepareStatement(countSql);
            prepSt1.setLong(1, jobId.longValue());
               

            rs = prepSt1.executeQuery();
                    
            // count(*) returns one row, so the value read here is the count.
            while (rs.next()) {
                 numberOfBatches = rs.getInt(1);  
            } 
        }                     
        catch (Exception ex) {
            getLogger().severe(ex.getMessage());
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (prepSt1 != null) {
                    prepSt1.close();
                } 
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }             
            } catch (Exception e) {}
        }
               
        return numberOfBatches;
    }
    
    /**
      * To get the number of batches that have started for a job
      * @param Long jobId
      * @return int
      */
    public int getNumOfBatchStarted(Long jobId) throws CatalogException {
        CustomDbConnection customConnection = null;
        PreparedStatement prepSt1 = null;
        ResultSet rs = null;
        int numberOfBatches = 0;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            // Counts every batch row of the job regardless of status, matching Count_2 above.
            String countSql = "select count(*) from B_BATCH_STATE where JOB_ID = ? ";			                              
            prepSt1 = conn.prepareStatement(countSql);
            prepSt1.setLong(1, jobId.longValue());
               

            rs = prepSt1.executeQuery();
                    
            // count(*) returns one row, so the value read here is the count.
            while (rs.next()) {
                 numberOfBatches = rs.getInt(1);  
            } 
        }                     
        catch (Exception ex) {
            getLogger().severe(ex.getMessage());
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (prepSt1 != null) {
                    prepSt1.close();
                } 
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }             
            } catch (Exception e) {}
        }
               
        return numberOfBatches;
    }

     /**
      * To get the number of batches that errored a job
      * @param Long jobId
      * @return int
      */
    public int getNumOfBatchInError(Long jobId) throws CatalogException {
        CustomDbConnection customConnection = null;
        PreparedStatement prepSt1 = null;
        ResultSet rs = null;
        int numberOfBatches = 0;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            String countSql = "select count(*) from B_BATCH_STATE where JOB_ID = ? " + 				                  
                              "and STATUS = ?";			                              
            prepSt1 = conn.prepareStatement(countSql);
            prepSt1.setLong(1, jobId.longValue());
            // -1 is the status written to a batch whose run threw an exception.
            prepSt1.setLong(2, -1);  

            rs = prepSt1.executeQuery();
                    
            // count(*) returns one row; 0 on a query failure.
            while (rs.next()) {
                 numberOfBatches = rs.getInt(1);  
            } 
        }                     
        catch (Exception ex) {
            getLogger().severe(ex.getMessage());
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (prepSt1 != null) {
                    prepSt1.close();
                }  
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }           
            } catch (Exception e) {}
        }
               
        return numberOfBatches;
    }

    /**
      * To set the job state as processing
      * @param Long jobId
      */
    public void setJobToProcessing(Long jobId) throws Exception {
        CustomDbConnection customConnection = null;
        PreparedStatement prepSt1 = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            // 99 is the same value batches get while processing.
            String sql = "update B_JOB set status = 99 where JOB_ID = ?";
            prepSt1 = conn.prepareStatement(sql);
            prepSt1.setLong(1, jobId.longValue());
            prepSt1.execute();
            // The update is committed here rather than left to the caller's transaction. A failure
            // is only logged; the caller is not told.
            conn.commit();
        }                     
        catch (Exception ex) {
            getLogger().severe(ex.getMessage());
        }
        finally {
            try {
                if (prepSt1 != null) {
                    prepSt1.close();
                }
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }            
            } catch (Exception e) {}
        }
    }

    /**
     * Returns how many item state rows the job has; the session argument is not used by the query.
     */
    public long getItemCountByJobId(Long jobId, 
                                    com.mitevan.epim.shared.model.Bsession bsession)
                                    throws CatalogException {
        CustomDbConnection customConnection = null;
        PreparedStatement prepSt1 = null;
        ResultSet rs = null;
        long numberOfItems = 0;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            // Counts item state rows across all batches of the job. A failure or null jobId gives
            // 0.
            String countSql = "select count(*) from B_BATCH_ITEM_STATE where JOB_ID = ?";			                              
            prepSt1 = conn.prepareStatement(countSql);
            prepSt1.setLong(1, jobId.longValue());
             
            rs = prepSt1.executeQuery();
                    
            while (rs.next()) {
                 numberOfItems = rs.getLong(1);  
            } 
        }                     
        catch (Exception ex) {
            getLogger().severe(ex.getMessage());
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (prepSt1 != null) {
                    prepSt1.close();
                } 
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }             
            } catch (Exception e) {}
        }
               
        return numberOfItems;
    }
}
