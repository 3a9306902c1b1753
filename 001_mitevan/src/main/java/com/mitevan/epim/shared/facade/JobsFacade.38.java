package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.BbatchItemState;
import com.mitevan.epim.shared.model.BbatchState;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.JobHistoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Facade for reading the paged job list, and for recording batches of job work and announcing them
 * on the batch queue.
 */
public class JobsFacade extends BaseFacade {
	/**
	 * Returns one page of jobs matching the given filters, sorted as requested.
	 */
	public PagedArrayList<JobHistoryObject> getPagedJobList(ArrayList<Long> statusList,
    		Long jobType,
    		Long repositoryId,
    		java.util.Date startTime,
    		java.util.Date endTime,
    		Long who,
    		Long abortInd,
    		Long currentPage, 
    		Long rowsPerPage,
    		String sortBy,
    		boolean sortAsc,
			Bsession bsession) throws Exception {
		// Two queries run on one connection. The first counts the matching rows to size the pages;
		// the second fetches only the rows of the requested page. Both use the same WHERE text, so
		// their parameters must be bound in the same order.
		PagedArrayList<JobHistoryObject> jobList = new PagedArrayList<JobHistoryObject>();

		CustomDbConnection customConnection =null;

        customConnection = new CustomDbConnection();
		Connection conn = customConnection.getConnection();

        PreparedStatement st = null;
        ResultSet rs = null;


        // The system user stands in for jobs that have no user. It is looked up before the try
        // block, so a failure here is not wrapped in a CatalogException.
        Bsession sysSession = DataAccessHelper.getSystemUserSession();
		Buser sysUser = sysSession.getBuser();

		try {
            getLogger().log(Level.INFO, new StringBuilder().append("Enter - startTime: ").append( startTime).append(" endTime: ").append(endTime).toString());

            long count = 0;
            
    		//get the count first
            String where = "";
    		// One status uses "= ?" and several use "IN (?,?,...)", with one placeholder per
    		// entry. A null or empty list adds no status filter.
    		if (statusList != null && statusList.size() > 0) {
    			where = where + "(j.STATUS ";
    			if (statusList.size() != 1) {
    				where = where +  "IN (";
    				for ( int i = 0 ; i < statusList.size() ; i++) {
    					if (i > 0) {
        					where = where +  ",";
    					}
    					where = where +  "?";	
    				}
    				where = where + ") ";
    			} else {
    				where = where + "= ? ";
    			}
    			where = where + ") ";
    		}
    		if (jobType != null) {
    			if (where.length() != 0) {
					where = where + "AND ";
    			}
    			where = where + "(j.JOB_TYPE_CODE = ?) ";
    		}
    		if (repositoryId != null) {
    			if (where.length() != 0) {
					where = where + "AND ";
    			}
    			where = where + "(j.MASTER_REPOSITORY_ID = ?) ";
    		}
    		// The job date is the history date, else the start time, else the next execution time.
    		// startTime and endTime bound it inclusively, and the Date sort uses the same
    		// expression.
    		if (startTime != null) {
    			if (where.length() != 0) {
					where = where + "AND ";
    			}
    			where = where +  "(COALESCE(COALESCE(jh.JOB_DATE, j.START_TIME), j.NEXT_EXECUTION_TIME) >= ?) ";
    		}
    		if (endTime != null) {
    			if (where.length() != 0) {
					where = where + "AND ";
    			}
    			where = where +  "(COALESCE(COALESCE(jh.JOB_DATE, j.START_TIME), j.NEXT_EXECUTION_TIME) <= ?) ";
    		}
    		if (who != null) {
    			if (where.length() != 0) {
					where = where + "AND ";
    			}
    			where = where + "(j.USER_ID = ?) ";
    		}

            // One of the two abort clauses is always appended, so the WHERE text is never empty.
            // With abortInd 1, only jobs whose abort flag is 1 or whose status is 2 match. Any
            // other value, including null, drops jobs whose abort flag is 1 and keeps jobs with no
            // abort row.
            if (abortInd != null && abortInd.longValue() == 1) {
    			if (where.length() != 0) {
					where = where + "AND ";
    			}
    	        where = where + "(ja.ABORT_IND = ? OR j.STATUS = ?) ";
    		} else {
    			if (where.length() != 0) {
					where = where + "AND ";
    			}
    	        where = where + "(ja.ABORT_IND IS NULL OR ja.ABORT_IND <> ?) ";
    		}
    		
    		// The history join can give more than one row per job, so this counts joined rows
    		// rather than distinct jobs. row_number below numbers the same joined rows, so the
    		// page bounds line up with the rows returned.
    		String countQuery = "SELECT COUNT(*) AS cnt FROM  B_JOB AS j"
                                + " LEFT OUTER JOIN B_JOB_ABORT AS ja ON j.JOB_ABORT_ID = ja.JOB_ABORT_ID"
                                + " LEFT OUTER JOIN B_JOB_HISTORY AS jh ON j.JOB_ID = jh.JOB_ID ";

    		if (where.length() > 0) {
        		countQuery += "WHERE "
    			+ where;
    		}
            getLogger().log(Level.INFO, new StringBuilder().append("countQuery=").append(countQuery).toString());
            
    		// Binding order must follow the clause order above: statuses, type, repository, start,
    		// end, user, then the abort values. A mismatch shifts every later value onto the wrong
    		// placeholder.
    		int parameterIndex = 1;
            st = conn.prepareStatement(countQuery);
            
    		if (statusList != null && statusList.size() > 0) {
	    		for ( int i = 0 ; i < statusList.size() ; i++) {
	    			st.setLong( parameterIndex++, statusList.get(i).longValue());
	    		}
    		}
    		if (jobType != null) {
    			// The job type code is bound as text, so the number is passed as its decimal
    			// string.
    			st.setString( parameterIndex++, jobType.toString());
    		}
    		if (repositoryId != null) {
    			st.setLong( parameterIndex++, repositoryId);
    		}
    		if (startTime != null) {
    			st.setTimestamp( parameterIndex++, new java.sql.Timestamp(startTime.getTime()));
    		}
    		if (endTime != null) {
    			st.setTimestamp( parameterIndex++, new java.sql.Timestamp(endTime.getTime()));
    		}
    		if (who != null) {
    			st.setLong( parameterIndex++, who);
    		}
            // Binds 1 and 2 for the two placeholders of the abort-only clause, or just 1 for the
            // other form.
            if (abortInd != null && abortInd.longValue() == 1) {
    			st.setLong( parameterIndex++, 1);
    			st.setLong( parameterIndex++, 2);
    		} else {
    			st.setLong( parameterIndex++, 1);
    		}

    		rs = st.executeQuery();
    		if (rs != null) {
    			// COUNT(*) returns one row; a SQL null count is treated as zero.
    			while (rs.next()) {
    				count = rs.getLong(1);
    				if (rs.wasNull()){
    					count = 0;	
    				}
    			}
    			rs.close();
    		}
           	st.close();
        	conn.commit();

    		// A null currentPage means page 1, and a null rowsPerPage is passed as 0. jobList then
    		// supplies the start and end rows bound into the page query.
    		jobList.setPages(count, currentPage == null ?1:currentPage.longValue(), rowsPerPage == null ?0:rowsPerPage.longValue());

    		//only get the job list if there are some to get (else waste of time going to db)
    		if (count > 0) {

        		String sort = null;
        		String innerSort = null;
        		// Known sort names map to two forms. innerSort is the expression inside the
        		// row_number window over the joined tables; sort is the matching column name in
        		// the PagedJob result. A null or blank sortBy orders by job id descending.
        		if (sortBy != null && sortBy.trim().length() > 0) {
        			if (sortBy.equalsIgnoreCase("Date")) {
        				sort ="jobdate";
        				innerSort ="COALESCE(COALESCE(jh.JOB_DATE, j.START_TIME), j.NEXT_EXECUTION_TIME)";
        			} else if (sortBy.equalsIgnoreCase("Type")) {
            			sort ="JOB_TYPE_CODE";
        				innerSort ="j.JOB_TYPE_CODE";
                	} else if (sortBy.equalsIgnoreCase("Repository")) {
            			sort ="MASTER_REPOSITORY_ID";
        				innerSort ="j.MASTER_REPOSITORY_ID";
                	} else if (sortBy.equalsIgnoreCase("User")) {
                		sort = "USER_ID";
        				innerSort ="j.USER_ID";
                	} else if (sortBy.equalsIgnoreCase("NextExecutionTime")) {
                		sort = "NEXT_EXECUTION_TIME";
        				innerSort ="j.NEXT_EXECUTION_TIME";
                	} else if (sortBy.equalsIgnoreCase("Status")) {
            			sort ="jobStatus"; 
        				innerSort ="j.STATUS";
            		} else if (sortBy.equalsIgnoreCase("publishName")) {
            			sort ="FILENAME";
        				innerSort ="jh.FILENAME";
            		} else if (sortBy.equalsIgnoreCase("server")) {
            			sort ="APPSERVER_JNDI";    
        				innerSort ="j.APPSERVER_JNDI";
            		} else if (sortBy.equalsIgnoreCase("id")) {
            			sort ="ID";    
        				innerSort ="j.JOB_ID";
            		} else if (sortBy.matches("\\w+")) {
            			//only plain column names are put into the sql
                		sort = sortBy;
        			}
        		}

        		// The CTE numbers every matching row in the requested order, starting at 1. The
        		// outer select keeps the rows whose number lies between the bound start and end
        		// row, both inclusive.
        		String query = "with PagedJob as ( "
                    + "SELECT j.JOB_ID, j.JOB_TYPE_CODE, j.STATUS AS jobStatus, jh.STATUS AS historyStatus, ja.ABORT_IND, "    
                    + "j.APPSERVER_JNDI, COALESCE(COALESCE(jh.JOB_DATE, j.START_TIME), j.NEXT_EXECUTION_TIME) AS jobdate, "
                    + "j.NEXT_EXECUTION_TIME, j.START_TIME, jh.JOB_DATE, j.USER_ID, jh.USER_LOGIN, "
                    + "j.MASTER_REPOSITORY_ID, j.ADDITIONAL_XML_DATA, jh.LOGFILE, jh.FILENAME, "
                    + "jh.PROCESSING_COUNT, jh.TOTAL_ITEMS, jh.TOTAL_TRANSACTIONS_REQUIRED, jh.TOTAL_TRANSACTIONS_GENERATED, "
                    + "jh.NUM_ERRORS, jh.NUM_ITEM_ERRORS, jh.NUM_ATTR_ERRORS, jh.NUM_INSERTS, jh.NUM_ITEM_UPDATES, "
                    + "jh.NUM_ATTR_UPDATES, jh.NUM_UPDATES, jh.NUM_DELETES, jh.MESSAGE_ID, "
                    + "row_number() over (order by ";
                if (sort != null && sort.trim().length() > 0) {
                		query = query + innerSort;
                    if (sortAsc) {
                		query = query + " ASC";
                    } else {
                		query = query + " DESC";
                    }
                	//also sort by job id, for a consistent order when the first field has equal values
                	query = query + ", j.JOB_ID DESC";
                } else {
                	query = query + "j.JOB_ID DESC";
                }
                query = query + " ) as RowNumber "
                    + "FROM  B_JOB AS j" 
                    + " LEFT OUTER JOIN B_JOB_ABORT AS ja ON j.JOB_ABORT_ID = ja.JOB_ABORT_ID" 
                    + " LEFT OUTER JOIN B_JOB_HISTORY AS jh ON j.JOB_ID = jh.JOB_ID";
    			if (where != null && where.length() > 0) {
            		query = query + " WHERE "
        			+ where;
        		}
            	query = query + ") ";


            	// Selecting from the CTE does not keep the window order, so the outer ORDER BY
            	// repeats the same sort using the CTE's column names.
            	query = query + "select * from PagedJob where ";
                query = query + "RowNumber between ? and ? ";
                
                query = query + "order by ";
                if (sort != null && sort.trim().length() > 0) {
                		// The CTE has no ID column, so the id sort orders on JOB_ID directly.
                		if (sort.equalsIgnoreCase("Id")) {
                    		if (sortAsc) {
                        		query = query + "JOB_ID ASC";
                    		} else {
                        		query = query + "JOB_ID DESC";
                    		}
                    	} else {
                    		query = query + sort;
	                    	if (sortAsc) {
	                        		query = query + " ASC";
	                    		} else {
	                        		query = query + " DESC";
	                    		}
	                    	//also sort by job id, for a consistent order when the first field has equal values
	                    	query = query + ", JOB_ID DESC";
                    	}
                    } else {
                    		query = query + "JOB_ID DESC";
                    }
                getLogger().log(Level.INFO, new StringBuilder().append("query=").append(query).toString());

        		
        		parameterIndex = 1;
                st = conn.prepareStatement(query);
                
        		// These are the same bindings as the count query, followed by the start and end
        		// row for the BETWEEN.
        		if (statusList != null && statusList.size() > 0) {
    	    		for ( int i = 0 ; i < statusList.size() ; i++) {
    	    			st.setLong( parameterIndex++, statusList.get(i).longValue());
    	    		}
        		}
        		if (jobType != null) {
        			st.setString( parameterIndex++, jobType.toString());
        		}
        		if (repositoryId != null) {
        			st.setLong( parameterIndex++, repositoryId);
        		}
        		if (startTime != null) {
        			st.setTimestamp( parameterIndex++, new java.sql.Timestamp(startTime.getTime()));
        		}
        		if (endTime != null) {
        			st.setTimestamp( parameterIndex++, new java.sql.Timestamp(endTime.getTime()));
        		}
        		if (who != null) {
        			st.setLong( parameterIndex++, who);
        		}
                if (abortInd != null && abortInd.longValue() == 1) {
        			st.setLong( parameterIndex++, 1);
        			st.setLong( parameterIndex++, 2);
        		} else {
        			st.setLong( parameterIndex++, 1);
        		}
                st.setLong( parameterIndex++, jobList.getStartRow());
                st.setLong( parameterIndex++, jobList.getEndRow());

        		rs = st.executeQuery();
        		if (rs != null) {
        			while (rs.next()) {
        				JobHistoryObject job = new JobHistoryObject();

        				long longVal; 
        				String strVal; 
        				Timestamp ts;
        				
        				// Column indexes follow the CTE's SELECT list: JOB_ID is 1, jobdate is 7,
        				// MESSAGE_ID is 29, and RowNumber is 30 and is not read. Adding or moving
        				// a CTE column means renumbering these reads. Each setter runs only when
        				// the column is not SQL null, so null columns stay unset on the job.
        				longVal = rs.getLong(1);
        				if (!rs.wasNull()) job.setJobId(new Long(longVal));
        				
        				strVal = rs.getString(2);
        				if (!rs.wasNull()) job.setJobTypeCode(strVal);
        				
        				longVal = rs.getLong(3);
        				if (!rs.wasNull()) job.setJobStatus(new Long(longVal));

        				longVal = rs.getLong(4);
        				if (!rs.wasNull()) job.setHistoryStatus(new Long(longVal));

        				longVal = rs.getLong(5);
        				if (!rs.wasNull()) job.setAbortInd(new Long(longVal));

        				strVal = rs.getString(6);
        				if (!rs.wasNull()) job.setAppserverJndi(strVal);

        				ts = rs.getTimestamp(7);
        				if (!rs.wasNull()) job.setJobdate(ts);

        				ts = rs.getTimestamp(8);
        				if (!rs.wasNull()) job.setNextExecutionTime(ts);

        				ts = rs.getTimestamp(9);
        				if (!rs.wasNull()) job.setStartTime(ts);

        				ts = rs.getTimestamp(10);
        				if (!rs.wasNull()) job.setJobHistoryDate(ts);

        				longVal = rs.getLong(11);
        				if (!rs.wasNull()) job.setUserId(new Long(longVal));

        				strVal = rs.getString(12);
        				if (!rs.wasNull()) job.setUserLogin(strVal);

        				longVal = rs.getLong(13);
        				if (!rs.wasNull()) job.setMasterRepositoryId(new Long(longVal));

        				strVal = rs.getString(14);
        				if (!rs.wasNull()) job.setAdditionalXmlData(strVal);

        				strVal = rs.getString(15);
        				if (!rs.wasNull()) job.setLogfile(strVal);

        				strVal = rs.getString(16);
        				if (!rs.wasNull()) job.setFilename(strVal);

        				longVal = rs.getLong(17);
        				if (!rs.wasNull()) job.setProcessingCount(new Long(longVal));

        				longVal = rs.getLong(18);
        				if (!rs.wasNull()) job.setTotalItems(new Long(longVal));

        				longVal = rs.getLong(19);
        				if (!rs.wasNull()) job.setTotalTransactionsRequired(new Long(longVal));

        				longVal = rs.getLong(20);
        				if (!rs.wasNull()) job.setTotalTransactionsGenerated(new Long(longVal));

        				longVal = rs.getLong(21);
        				if (!rs.wasNull()) job.setNumErrors(new Long(longVal));

        				longVal = rs.getLong(22);
        				if (!rs.wasNull()) job.setNumItemErrors(new Long(longVal));

        				longVal = rs.getLong(23);
        				if (!rs.wasNull()) job.setNumAttrErrors(new Long(longVal));

        				longVal = rs.getLong(24);
        				if (!rs.wasNull()) job.setNumInserts(new Long(longVal));

        				longVal = rs.getLong(25);
        				if (!rs.wasNull()) job.setNumItemUpdates(new Long(longVal));

        				longVal = rs.getLong(26);
        				if (!rs.wasNull()) job.setNumAttrUpdates(new Long(longVal));

        				longVal = rs.getLong(27);
        				if (!rs.wasNull()) job.setNumUpdates(new Long(longVal));

        				longVal = rs.getLong(28);
        				if (!rs.wasNull()) job.setNumDeletes(new Long(longVal));

        				strVal = rs.getString(29);
        				if (!rs.wasNull()) job.setMessageId(strVal);

        				// Insert the system user id (and username) when job.userid is null
        				if (job.getUserId() == null || job.getUserId().longValue() == 0) {
                			// A job with no user, or with user id 0, is shown as run by the system
                			// user. The system login replaces any login from the history row.
                			job.setUserId(sysUser.getUserId());
                			job.setUserLogin(sysUser.getLogin());
                		}
                		
        				jobList.add(job);
        			}
        			rs.close();
        		}
               	st.close();
            	// Commits after the reads. The connection goes through closeIfLocal in the finally
            	// block.
            	conn.commit();
    		} //doing the full lookup query



		} catch(Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs = {};
			// Any failure, including SQL errors, is logged and rethrown as a CatalogException with
			// the original exception as its cause.
			throw new CatalogException("jobs.facade", "jobs.facade.error.getCurrentJobList", vargs, e, bsession);
		} finally {
        	// On the normal path the result set and statement are already closed. Close errors
        	// here are ignored so they cannot replace the exception being thrown.
        	try { if (rs != null) {rs.close();}
            } catch(Exception e) {}
            try { if(st != null) st.close();
            } catch (Exception e) {}
            if(customConnection != null) customConnection.closeIfLocal();
        } 
		getLogger().log(Level.INFO, "Exit");
		return jobList;
	}
	
	/**
	 * Records a batch status entry with status 0 for the job and batch. Neither id is checked for
	 * null here.
	 */
	public void createBatchStatusEntry(Long jobId, Long batchId, Bsession bsession) throws Exception {
		getLogger().info("enter");
		
		BbatchState batchState = new BbatchState();
	    batchState.setJobId(jobId);
		batchState.setBatchId(batchId);
		batchState.setStatus(new Long(0));
		getLogger().log(Level.FINE, new StringBuilder().append("Create a B_BATCH_STATUS for new batchid=").append(batchId).append(" and jobid=").append(jobId).toString());
		storeBatchState(batchState, bsession);

		getLogger().info("exit");
	}
		
	/**
	 * Records one item state with status 0 for each entry of itemIdList, in iteration order. A
	 * null or empty list records nothing, and a duplicate id is recorded once per occurrence.
	 */
	public void createBatchItemStateEntry(Long jobId, Long batchId, Collection<Long> itemIdList, Bsession bsession) throws Exception {
		getLogger().info("enter");

		if (itemIdList != null && itemIdList.size() > 0) {
			Iterator<Long> iter = itemIdList.iterator();
			while(iter.hasNext()) {
				Long itemId = iter.next();
				BbatchItemState bis = new BbatchItemState();
				bis.setJobId(jobId);
				bis.setBatchId(batchId);
				bis.setItemId(itemId);
				bis.setStatus(new Long(0));				
				getLogger().log(Level.FINE, new StringBuilder().append("Create a B_BATCH_ITEM_STATE for new batchid=").append(batchId).append(" and jobid=").append(jobId).append(" and itemId=").append(itemId).toString());
				storeBatchItemState(bis, bsession);
			}
		}		
		getLogger().info("exit");
	}

	/**
	 * Same as the overload below, with createBatchStatusEntry set to true.
	 */
	public void sendBatchMessage(Long jobId, int jobTypeCode, Long batchId, Collection<Long> itemIdList, Bsession bsession, JMSConnectionCustomObj jmsConnectionCustomObj) throws Exception {
		sendBatchMessage(jobId, jobTypeCode, batchId, itemIdList, true, bsession, jmsConnectionCustomObj);
	} //sendBatchMessage()
	
	public void sendBatchMessage(Long jobId, int jobTypeCode, Long batchId, Collection<Long> itemIdList, boolean createBatchStatusEntry, Bsession bsession, JMSConnectionCustomObj jmsConnectionCustomObj) throws Exception {
		// A null jobId, or a null or empty item list, sends nothing and creates no batch status
		// entry. batchId is not checked.
		if (jobId == null || itemIdList == null || itemIdList.size() == 0) {
			return;
		}

		if (createBatchStatusEntry) {
			createBatchStatusEntry(jobId, batchId, bsession);
		}

		getLogger().log(Level.FINE, new StringBuilder().append("Send a batch notification; batch #").append(batchId).toString());

		//sending message to consumer for processing
		NotificationMessageObj obj = new NotificationMessageObj();
		obj.setNotificationTypeCode(11);
		obj.setCreationTimeStamp((new java.util.Date()).getTime());
		obj.setErrorString("No error");
		// The key names and value types form the message content: job id, job type as an Integer,
		// batch id, and the item id collection itself.
		HashMap<String, Object> msgHash = new HashMap<String, Object>();
		msgHash.put("JobObjectID", jobId);
		msgHash.put("JobTypeCode", new Integer(jobTypeCode));
		msgHash.put("BatchObjectID", batchId);
		msgHash.put("ItemIdList", itemIdList);
		obj.setMsgInfoHashMap(msgHash);
		// Sent through the JMS connection object passed in by the caller.
		JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMBatch", obj, jmsConnectionCustomObj);
		getLogger().info("exit");
		
	} //sendBatchMessage()


	public void sendBatchMessage(Long jobId, int jobTypeCode, Long batchId, String batchJSONParameterString, boolean createBatchStatusEntry, Bsession bsession) throws Exception {
		// Only null is rejected, so an empty JSON string is still sent. Unlike the item-list
		// overload, this one sends without a JMS connection object.
		if (jobId == null || batchJSONParameterString == null) {
			return;
		}

		if (createBatchStatusEntry) {
			createBatchStatusEntry(jobId, batchId, bsession);
		}

		getLogger().log(Level.FINE, new StringBuilder().append("Send a batch notification; batch #").append(batchId).toString());

		//sending message to consumer for processing
		NotificationMessageObj obj = new NotificationMessageObj();
		obj.setNotificationTypeCode(11);
		obj.setCreationTimeStamp((new java.util.Date()).getTime());
		obj.setErrorString("No error");
		HashMap<String, Object> msgHash = new HashMap<String, Object>();
		msgHash.put("JobObjectID", jobId);
		msgHash.put("JobTypeCode", new Integer(jobTypeCode));
		msgHash.put("BatchObjectID", batchId);
		msgHash.put("parametersJSON", batchJSONParameterString);
		obj.setMsgInfoHashMap(msgHash);
		JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMBatch", obj);
		getLogger().info("exit");
		
	} //sendBatchMessage()
	
}
