/*
 * Writes and flushes job log files, checks whether a user has cancelled a catalog job, stores
 * job-history progress, and turns an export query's item ids into batch messages.
 * sendOutBatchesForResults drives the export path. It rewrites the list query with
 * composeExportQuery, pages item ids through an ItemIdPager, and sends each page through
 * JobsFacade over one shared JMS connection. It polls checkAbortStatus after every page. The
 * publish-side check, jobAborted, also stores the abort status through updateJobHistoryStatus. The
 * log methods lock on the instance, so threads sharing one helper don't interleave writes.
 */
package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.SnapshotJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.LoggerUtility;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;

public class CatalogUtil {
	private static JobsFacade jobsFacade =  JobsFacade.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	
	
	/**
	 * These are public, static and not final, so any caller can change them for every instance.
	 */
	public static int MAX_ITEM_NUM_TO_FETCH = 1000;
	public static int ORACLE_VARCHAR_MAX = 4000;
	
	
	/**
	 * A null writer is silently ignored, as in the other log methods, so a job may run without a
	 * log file.
	 */
	public synchronized void writeLog(PrintWriter logFileWriter, String msg) {
		if (logFileWriter != null) logFileWriter.println(msg);
	}
	
	public synchronized void writeLog(PrintWriter logFileWriter, Throwable ex) {
		if (logFileWriter != null) logFileWriter.println(LoggerUtility.getStackTrace(ex));
	}
	public synchronized void flushLog(PrintWriter logFileWriter,CsvWriter recordCsvLogWriter) throws IOException {
		if (logFileWriter != null) logFileWriter.flush();
		if (recordCsvLogWriter != null) recordCsvLogWriter.flush();
	}
	
	/**
	 * Overwrite the job status if user cancel job
	 */
	public boolean jobAborted(BjobHistory jobHistoryVO,PrintWriter logFileWriter,boolean alreadyAbort,Bsession bsession) {
		// Once a caller has seen an abort it passes true back in, which skips the facade query and
		// avoids storing the status again.
		if(alreadyAbort){
			return alreadyAbort;
		}
		boolean abort = false;
        try
        {
            if (jobHistoryVO != null && jobHistoryVO.getBjob() != null && jobHistoryVO.getBjob().getJobId() != null)
            {
                abort = jobsFacade.checkAbortStatus(jobHistoryVO.getBjob().getJobId());
                if (abort)
                {
                    writeLog(logFileWriter, "User abort publishing job.");
                    jobHistoryVO.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_ABORT_ATTEMPT);
                    // The null counts leave the stored totals untouched, so only the new abort
                    // status is written.
                    this.updateJobHistoryStatus(jobHistoryVO, null, null, bsession);
                }
            }
        }
        catch (Exception ex)
        {
			//ignore
        }
        // Any exception from the check or the store is swallowed, and abort keeps the value it
        // had, so a failure after the facade reported an abort still returns true.
        return abort;
	}
	
	/**
	 * Does nothing for a history that has no id yet. A null count keeps the existing value, e.g.
	 * (h, 500L, null) updates only the total. The object the facade returns is assigned only to
	 * the local parameter, so callers keep their own reference.
	 */
	public void updateJobHistoryStatus(BjobHistory jobHistoryVO, Long totalItem , Long processCount, Bsession bsession) throws CatalogException {

        if( jobHistoryVO == null || jobHistoryVO.getJobHistoryId() == null){
        	return;
        }

        if (totalItem != null)
        {
            jobHistoryVO.setTotalItems(totalItem);
        }

        if (processCount != null)
        {
            jobHistoryVO.setProcessingCount(processCount);
        }

        jobHistoryVO = CatalogPublishEngine.historyFacade.storeJobHistory(jobHistoryVO, bsession);

    }
	
	public synchronized void closeLog(PrintWriter logFileWriter) {
		if (logFileWriter != null) logFileWriter.close();
	}
	
	/**
	 * Returns null when the list or its query is null. Keywords are found in an upper-cased copy
	 * so any case matches, while the cut is made on the original text. The query must contain
	 * ORDER BY and a "SELECT * FROM (" after the paging marker, otherwise substring throws.
	 */
	private String composeExportQuery(CustomRepositoryItemList repoItemList) throws Exception {
		String query = null;
		String queryUC = null;
		if(repoItemList==null || repoItemList.getQueryString()==null)
			return query;
		
		query = repoItemList.getQueryString();
		queryUC = query.toUpperCase();
		
		// cut off the ordering and select only the item ids of the wrapped query
		if(DataAccessHelper.isPostgreSQL){
			int afterPos = queryUC.indexOf(" LIMIT ");
			int midPos = queryUC.indexOf("ORDER BY");
			int beginPos = queryUC.indexOf("SELECT * FROM (",afterPos);
			// beginPos+9 skips exactly "SELECT * ", so the tail resumes at "FROM (": the text
			// before ORDER BY is kept, then ") SELECT ITEM_ID FROM (..." follows.
			query = query.substring(0,midPos) + ") SELECT ITEM_ID " + query.substring(beginPos+9);
		}else{ // oracle
			int afterPos = queryUC.indexOf("ROWS FETCH NEXT");
			int midPos = queryUC.indexOf("ORDER BY");
			int beginPos = queryUC.indexOf("SELECT * FROM (",afterPos);
			query = query.substring(0,midPos) + ") SELECT ITEM_ID " + query.substring(beginPos+9);
		}
		
		return query;
	}
	/**
	 * This private overload is used between batches; it takes no CSV writer and throws no
	 * IOException.
	 */
	private void flushLog(PrintWriter logFileWriter) {
		if (logFileWriter != null) logFileWriter.flush();
	}
	/**
	 * Pages through the item ids of the export query and sends each page as a batch message
	 */
	public boolean sendOutBatchesForResults(CustomRepositoryItemList repoList, Connection conn, 
			int PAGE_SIZE, Long jobId, int jobTypeCode, BjobHistory jobHistory, PrintWriter logFileWriter, long jobStartTime, Bsession bsession  ) throws Exception{
		
		// The connection is opened once before the loop and closed in finally, so all batches of
		// one run share it and it is released even when sending fails.
		JMSConnectionCustomObj jmsConnectionCustomObj = null;

		// startRow and endRow only feed the progress log, while the pager does the paging. With
		// PAGE_SIZE 100, after the first batch startRow is 101 and endRow is 200.
		int startRow = 1;
		int endRow = PAGE_SIZE;
		long batchId = 0;

		try {
			
			if (repoList == null || repoList.getTotalRows() == null || repoList.getQueryString() == null){
				logger.log(Level.SEVERE, "CustomRepositoryItemList is null" );
				return false;
			}
			
			long totalItems = repoList.getTotalRows().longValue();
			boolean retVal = true;
			JobsFacade jobsFacadeRef = JobsFacade.getInstance();
			logger.log(Level.INFO, "Enter");
			
			String query = this.composeExportQuery(repoList) ;
			logger.log(Level.INFO,"export query : " + query);
			// executeQuery must run before the first getNextPage.
			ItemIdPager pager =  new ItemIdPager(conn,query,PAGE_SIZE,jobId.longValue());
			pager.executeQuery();
			boolean done=false;
			int fetchCount=0;
			logger.log(Level.FINE, "Start loop through batches");
			jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
			while(!done)
			{
				ArrayList<Long> itemList = pager.getNextPage();
				fetchCount=itemList.size();
				// An empty page ends the loop: continue goes back to the while test, which then
				// stops.
				if (fetchCount==0)
				{
					done=true;
					logger.log(Level.FINE, "no more items to process.");
					continue;
				}
				logger.log(Level.FINE, "loop startRow" +  startRow);
				// Batch ids start at 1 and rise by one for each non-empty page, so the final
				// batchId is the number of batches sent, as reported in the closing log line.
				batchId++;
				logger.log(Level.FINE, "Send notification of batchid=" + batchId);
				jobsFacadeRef.sendBatchMessage(jobId, jobTypeCode, new Long(batchId), itemList, bsession, jmsConnectionCustomObj);
				startRow= endRow + 1;
				endRow = endRow + PAGE_SIZE;
				logger.log(Level.FINE, "Processed " + batchId + " batches with " + startRow + " items out of " + totalItems + " items");
				this.flushLog(logFileWriter);
				// Abort is checked after each send, so batches already sent stay sent. The
				// snapshot setting is told to abort, and false is returned.
				if( this.checkAbortStatus(jobHistory) ){
					SnapshotJobSetting.getInstance().abort(jobId);
					logger.log(Level.INFO, "aborted");
					done=true;
					retVal=false;
				}
 
			}
			pager.cleanUp();
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession),
					Calendar.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis()-jobStartTime)));
			this.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession),
					Calendar.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis()-jobStartTime)));
			logger.log(Level.INFO, "Exit"); 
			return retVal;
		} catch (Exception e) {
			// The exception is rethrown unchanged, and finally still closes the JMS connection,
			// swallowing any close error.
			logger.log(Level.SEVERE, "Exception: " +  e.getMessage()); 
			throw e;
		} finally {
			if( jmsConnectionCustomObj != null ){
				try { JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj); } catch (Exception e){}
			}
		}


	}
	
	
	/**
	 * Only sets the export abort status on the passed object and, unlike jobAborted, does not
	 * store it. Exceptions are swallowed, and the flag is returned as far as it was set.
	 */
	private boolean checkAbortStatus(BjobHistory jobHistory)
	{
		logger.log(Level.FINE, "check abort status");
		boolean abort = false;
        try
        {
            if( jobHistory != null && jobHistory.getBjob() != null && jobHistory.getBjob().getJobId() != null )
            {
                abort = CatalogExportEngine.jobsFacade.checkAbortStatus(jobHistory.getBjob().getJobId());
                if (abort)
                {
                    jobHistory.setStatus(EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);
                }
            }
            logger.log(Level.FINE, "check abort status="+abort);
        }
        catch (Exception ex)
        {
			//ignore
        }
        return abort;
	}

}
