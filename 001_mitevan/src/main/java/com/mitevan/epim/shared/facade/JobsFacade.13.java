package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade {
    private SessionFactory factory;
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Removes saved set items whose item no longer exists. It copies referenced item ids into a
	 * per-job scratch table, flags the ones still present, deletes the rest and drops the table.
	 * Every step commits on its own, so a failure leaves earlier steps committed. The drop runs
	 * only when all prior steps succeed, so a failure leaves the table in place.
	 */
	private void cleanupSavedSetItem(Connection conn, Long jobId) throws Exception {
		PreparedStatement stmt = null;
		getLogger().log(Level.INFO, "Enter");
        try {
        	String sql = "create table ";
			String identityStr = DataAccessHelper.getTableIdentitySQL();
			// An unlogged table skips write-ahead logging; its rows are scratch data needed only
			// while this method runs.
			if(DataAccessHelper.isPostgreSQL) {
				sql = "create unlogged table ";
			}
			
			// The table name carries the job id, so jobs with different ids each get their own
			// scratch table. ID is filled by the identity clause, so inserts supply only ITEM_ID.
			// EXISTS_IND defaults to 0, which marks every row as missing until the update below
			// flags it.
			sql+=" tempSavedSetItemCleanup_"+jobId.longValue()+" (" +
						"ID BIGINT "+identityStr+", " + 
						"ITEM_ID BIGINT, " + 
						"EXISTS_IND INT default 0, " +
						"primary key (ID)" +
						")";
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			conn.commit();
			stmt.close();
			
			// populate rows
			sql = "insert into " +
					"tempSavedSetItemCleanup_"+jobId.longValue()+" (ITEM_ID) select ITEM_ID " +
					"from b_saved_set_item ssi join b_saved_set ss on ssi.saved_set_id = ss.saved_set_id where " +
					"(ss.temporary_ind is null or ss.temporary_ind <> 1)";
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			conn.commit();
			stmt.close();
			
			// flag those items which still exist in b_master_repository_item
			if(DataAccessHelper.isSQLServer) {
				// SQL Server needs the UPDATE ... FROM form to use an alias in the target; the
				// other databases take the alias directly after the table name.
				sql = "update dt set dt.EXISTS_IND=1 from tempSavedSetItemCleanup_"+jobId.longValue()+" dt where exists (" +
						"select 1 from B_MASTER_REPOSITORY_ITEM mri where dt.ITEM_ID=mri.ITEM_ID)";
			}
			else {
				sql = "update tempSavedSetItemCleanup_"+jobId.longValue()+" dt set EXISTS_IND=1 where exists (" +
					"select 1 from B_MASTER_REPOSITORY_ITEM mri where dt.ITEM_ID=mri.ITEM_ID)";
			}
			
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			conn.commit();
			stmt.close();
			
			// delete saved set items whose item no longer exists, in batches of 10000
			if(DataAccessHelper.isSQLServer) {
				// The row cap sits inside the subquery here as TOP(10000); the other branch puts
				// LIMIT 10000 on the outer subquery.
				sql = "DELETE FROM B_SAVED_SET_ITEM WHERE item_id " +
						"in (Select item_id FROM tempSavedSetItemCleanup_"+jobId.longValue()+" WHERE item_id in (" +
						"  select top(10000) ssi.item_id from b_saved_set_item ssi join " +
						"tempSavedSetItemCleanup_"+jobId.longValue()+"  tssi on ssi.item_id=tssi.item_id " +
						"  where EXISTS_IND=0))";
			}
			else {
				sql = "DELETE FROM B_SAVED_SET_ITEM WHERE item_id " +
						"in (Select item_id FROM tempSavedSetItemCleanup_"+jobId.longValue()+" WHERE item_id in (" +
						"  select ssi.item_id from b_saved_set_item ssi join " +
						"tempSavedSetItemCleanup_"+jobId.longValue()+"  tssi on ssi.item_id=tssi.item_id " +
						"  where EXISTS_IND=0) " +
						"limit 10000)";
			}
			// Rows with EXISTS_IND=0 name items absent from B_MASTER_REPOSITORY_ITEM. Their
			// B_SAVED_SET_ITEM rows are deleted in every saved set, temporary ones included,
			// though only non-temporary sets filled the scratch table.
			DataAccessHelper.deleteEfficientlyWithLimit(conn, sql);
			conn.commit();
			// stmt is the statement already closed after the update; closing a closed JDBC
			// Statement has no effect.
			stmt.close();
		
			sql="drop table tempSavedSetItemCleanup_"+jobId.longValue();
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			conn.commit();
			
			stmt.close();
            getLogger().log( Level.INFO, "Exit" );    	        	        	
        } catch( Exception e ) {
        	// Rethrown unchanged; errors from the close in finally are swallowed so they never
        	// replace this exception.
        	throw e;
        }finally {
        	try {
        		if(stmt != null) {
        			stmt.close();
        		}
        	}catch(Exception e) {
        		
        	}
        }
	}
   /**
     * Rebuilds the full-text index 
     * @return a <code>boolean</code> representing if the job was aborted
     * @throws com.mitevan.epim.shared.util.CatalogException, java.lang.Exception
     */
    public boolean rebuildIndex(Long jobId, BjobHistory jobHistoryVO, Bsession bsession)
    	throws Exception {

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        PrintWriter logFileWriter = null;
        // Abort is checked before any work, and again after RUNNING is committed. An exception
        // from this first check propagates without marking the job as failed.
        boolean abortFlag = checkAbortStatus(jobId);
        HistoryFacade historyFacade = HistoryFacade.getNewInstance();
        CustomDbConnection customConnection = null;
        try {
            getLogger().log( Level.INFO, "Enter - jobId: " + jobId );
            chSession = new CustomHibernateSession(factory);
              Session session = chSession.getSession();
              trx = session.beginTransaction();

            // a session is required
            if (bsession == null) {
                    Object[] vargs = { };
                    throw new CatalogException( "jobs.facade",
                                  "jobs.facade.error.InvalidSession",
                                  vargs, bsession );
            }
            
            String fileDateExt = composeFileDateExtension();
            String logfileName  = new StringBuilder().append("rebuildIndex_").append(fileDateExt).toString();
            // Example: a date extension X gives <text.index.output.path>/rebuildIndex_X.
            String rebuildIndexLogFileFullPath = new StringBuilder().append(envMgr.getConfig("text.index.output.path")).append("/").append(logfileName).toString();
            logFileWriter = createLogWriter(rebuildIndexLogFileFullPath, bsession);
            
            // start job
            if(!abortFlag) {
            	jobHistoryVO.setStatus(EPIMConstants.TEXT_INDEX_JOB_RUNNING);
                jobHistoryVO.setLogfile(logfileName);
                try {
                	// Reassigned because storeJobHistory returns the stored record that the later
                	// saveOrUpdate works with.
                	jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
                } catch(CatalogException e) {
                	writeLog(logFileWriter, "Error storing rebuildIndexHistory: " + e.getMessage());
                		Object[] vargs = { };
                		throw new CatalogException( "jobs.facade",
                					  "jobs.facade.error.rebuildIndex", vargs,
                					  e, bsession );
                }
                // Ends the transaction opened at the start before the second abort check and the
                // long-running procedure call.
                DataAccessHelper.commitHibernateTrx(trx);
            
                // check again whether the job was aborted in the meantime
                abortFlag = checkAbortStatus(jobId);
                if(abortFlag) {
                	writeLog(logFileWriter, "ABORT rebuild index!!");
                } else {
                	customConnection = new CustomDbConnection();
                	Connection conn = customConnection.getConnection();
					// Runs on a separate JDBC connection, not the Hibernate session; the index
					// name is passed as the only argument.
					CallableStatement st = conn.prepareCall("{call epim_build_text_index(?)}");
					st.setString(1,"EPIMCONTEXTINDEX");
					st.execute();
					st.close();
					jobHistoryVO.setStatus(EPIMConstants.TEXT_INDEX_JOB_COMPLETED);
					jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
                }
            } else {
            	writeLog(logFileWriter, "ABORT rebuild index out!!");
            }
						
			// save job status
			if(!abortFlag) {
				// Stores COMPLETED again through the Hibernate session. When the job aborted, the
				// status is left as it was, so the summary may print an empty status.
				trx = session.beginTransaction();
				jobHistoryVO.setStatus(EPIMConstants.TEXT_INDEX_JOB_COMPLETED);
				session.saveOrUpdate(jobHistoryVO);
				DataAccessHelper.commitHibernateTrx(trx);
			}

            String statusStr = "";
            // getStatus() must be non-null; a null here goes to the catch below and marks the job
            // ERROR.
            if (jobHistoryVO.getStatus().intValue() == EPIMConstants.TEXT_INDEX_JOB_ERROR.intValue()) {statusStr="ERROR";}
            else if(jobHistoryVO.getStatus().intValue() == EPIMConstants.TEXT_INDEX_JOB_ABORTED.intValue()) {statusStr="ABORTED";}
            else if(jobHistoryVO.getStatus().intValue() == EPIMConstants.TEXT_INDEX_JOB_COMPLETED.intValue()) {statusStr="COMPLETED";}
            writeLog(logFileWriter, Calendar.getInstance().getTime() + ": " + "SUMMARY INFO: " + "Status: " + statusStr);
                                       
            writeLog(logFileWriter, Calendar.getInstance().getTime() + ": " + "Done.");                              
            getLogger().log( Level.INFO, "Exit" );
                                    
        } catch( Exception e ) {
        	// If storing the ERROR status throws, that exception replaces the original one.
        	if(jobHistoryVO != null) {
        		jobHistoryVO.setStatus(EPIMConstants.TEXT_INDEX_JOB_ERROR);
        		historyFacade.storeJobHistory(jobHistoryVO, bsession);
        	}
        	if (e instanceof CatalogException) {
        		getLogger().log( Level.SEVERE, "EXCEPTION: " + ((CatalogException)e).getNestedMessages());
        		writeLog(logFileWriter, ((CatalogException)e).getNestedMessages());
        	} else {
        		getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage());
        		writeLog(logFileWriter, e.getMessage());
        	}
            // Every failure, CatalogException or not, leaves wrapped under the rebuildIndex
            // message key.
            Object[] vargs = { };
            throw new CatalogException( "jobs.facade",
                          "jobs.facade.error.rebuildIndex", vargs,
                          e, bsession );
        } finally {
        	try {
                // An exception here is wrapped and thrown from finally, taking the place of any
                // exception already propagating.
                if (chSession != null) chSession.closeIfLocal();
                if (customConnection != null) customConnection.closeIfLocal();
                if (logFileWriter != null) {
                	closeLog(logFileWriter);
                }

            } catch (Exception e) {
                getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { };
                throw new CatalogException( "jobs.facade",
                              "jobs.facade.error.rebuildIndex", vargs,
                              e, bsession );
            }
        }

        // True when the job was aborted before starting or after RUNNING was recorded.
        return abortFlag;

    }
        
     /**
      * Drops the full-text index 
      * @return a <code>boolean</code> representing if the job was aborted
      * @throws com.mitevan.epim.shared.util.CatalogException, java.lang.Exception
      */
     public boolean dropIndex(Long jobId, BjobHistory jobHistoryVO, Bsession bsession)
     	throws Exception {

         Transaction trx = null;
         CustomHibernateSession chSession = null;
         PrintWriter logFileWriter = null;
         boolean abortFlag = checkAbortStatus(jobId);
         CustomDbConnection customConnection = null;
         HistoryFacade historyFacade = HistoryFacade.getNewInstance();
         
         try {
             getLogger().log( Level.INFO, "Enter - jobId: " + jobId );
             chSession = new CustomHibernateSession(factory);
             Session session = chSession.getSession();
             trx = session.beginTransaction();

             // a session is required
             if (bsession == null) {
                     Object[] vargs = { };
                     throw new CatalogException( "jobs.facade",
                                   "jobs.facade.error.InvalidSession",
                                   vargs, bsession );
             }
             String fileDateExt = composeFileDateExtension();
             String logfileName  = new StringBuilder().append("dropIndex_").append(fileDateExt).toString();
             String dropIndexLogFileFullPath = new StringBuilder().append(envMgr.getConfig("text.index.output.path")).append("/").append(logfileName).toString();
             logFileWriter = createLogWriter(dropIndexLogFileFullPath, bsession);
             
             // start job
             if(!abortFlag) {
             	jobHistoryVO.setStatus(EPIMConstants.TEXT_INDEX_JOB_RUNNING);
                 jobHistoryVO.setLogfile(logfileName);
                 try {
                 	jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
                 } catch(CatalogException e) {
                 	writeLog(logFileWriter, "Error storing textIndexHistory: " + e.getMessage());
                 		Object[] vargs = { };
                 		throw new CatalogException( "jobs.facade",
                 					  "jobs.facade.error.dropIndex", vargs,
                 					  e, bsession );
                 }
                 DataAccessHelper.commitHibernateTrx(trx);
             
                 // check again whether the job was aborted in the meantime
                 abortFlag = checkAbortStatus(jobId);
                 if(abortFlag) {
                 	writeLog(logFileWriter, "ABORT drop index!!");
                 } else {
                 	customConnection = new CustomDbConnection();
                	Connection conn = customConnection.getConnection();
					// Drops the index named by the same constant that rebuildIndex builds.
					CallableStatement st = conn.prepareCall("{call epim_drop_text_index(?)}");
					st.setString(1,"EPIMCONTEXTINDEX");
					st.execute();
					st.close();
                 	jobHistoryVO.setStatus(EPIMConstants.TEXT_INDEX_JOB_COMPLETED);
     				jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
                 }
             } else {
             	writeLog(logFileWriter, "ABORT drop index out!!");
             }
     						
     			// save job status
     			if(!abortFlag) {
     				trx = session.beginTransaction();
     				jobHistoryVO.setStatus(EPIMConstants.TEXT_INDEX_JOB_COMPLETED);
     				session.saveOrUpdate(jobHistoryVO);
     				DataAccessHelper.commitHibernateTrx(trx);
     			}

                String statusStr = "";
                if (jobHistoryVO.getStatus().intValue() == EPIMConstants.TEXT_INDEX_JOB_ERROR.intValue() ) {statusStr="ERROR";}
                else if(jobHistoryVO.getStatus().intValue() == EPIMConstants.TEXT_INDEX_JOB_ABORTED.intValue()) {statusStr="ABORTED";}
                else if(jobHistoryVO.getStatus().intValue() == EPIMConstants.TEXT_INDEX_JOB_COMPLETED.intValue()) {statusStr="COMPLETED";}
                writeLog(logFileWriter, Calendar.getInstance().getTime() + ": " + "SUMMARY INFO: " + "Status: " + statusStr);
                
                writeLog(logFileWriter, Calendar.getInstance().getTime() + ": " + "Done.");                              
                getLogger().log( Level.INFO, "Exit" );
                                    
         } catch( Exception e ) {
         	if(jobHistoryVO != null) {
     			jobHistoryVO.setStatus(EPIMConstants.TEXT_INDEX_JOB_ERROR);
     			historyFacade.storeJobHistory(jobHistoryVO, bsession);
     		}
             if (e instanceof CatalogException) {
         		getLogger().log( Level.SEVERE, "EXCEPTION: " + ((CatalogException)e).getNestedMessages());
         		writeLog(logFileWriter, ((CatalogException)e).getNestedMessages());
         	} else {
         		getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage());
         		writeLog(logFileWriter, e.getMessage());
         	}
             Object[] vargs = { };
             throw new CatalogException( "jobs.facade",
                           "jobs.facade.error.dropIndex", vargs,
                           e, bsession );
         } finally {
         	try {
                 if (chSession != null) chSession.closeIfLocal();
                 if (customConnection != null) customConnection.closeIfLocal();
                 if (logFileWriter != null) {
                 	closeLog(logFileWriter);
                 }

             } catch (Exception e) {
                 getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage());
                 Object[] vargs = { };
                 throw new CatalogException( "jobs.facade",
                               "jobs.facade.error.dropIndex", vargs,
                               e, bsession );
             }
         }

         // True when the job was aborted before starting or after RUNNING was recorded.
         return abortFlag;

     }
    
}
