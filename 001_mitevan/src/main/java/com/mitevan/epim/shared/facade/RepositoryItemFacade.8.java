package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.LoggerUtility;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.jdom2.Element;

public class RepositoryItemFacade extends BaseFacade {

	/**
	 * This single instance is shared by all facades of this class.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Returns the master repository name for the given repository ID.
	 *
	 * @param repositoryId  the repository ID
	 * @param bsession      the user session
	 * @param session       Hibernate session (not used)
	 * @return the repository name, or empty string if not found
	 * @throws Exception if an error occurs
	 */
	private String getMasterRepositoryName(Long repositoryId, Bsession bsession, Session session) throws Exception {

		String returnName = "";

		// A null repositoryId throws here before any lookup.
		getLogger().log(Level.FINE, new StringBuilder("Enter - repositoryId: ").append(repositoryId.intValue()).toString());

		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		// The session argument is not passed on. If no repository is found, the result is an empty
		// string, not null.
		BmasterRepository masterRep = repositoryFacade.getMasterRepositoryLite(repositoryId, bsession);

		if (masterRep != null) {
			returnName = masterRep.getName();
		}

		getLogger().log(Level.FINE, "Exit");

		return returnName;
	}

	/**
	 * Updates the items selected by the given query in a master repository
	 * through bulk updates, storing job history and writing a process log.
	 *
	 * @param updateAllHistoryVO    the job history VO for tracking progress
	 * @param repositoryId          the master repository ID
	 * @param repositoryType        the repository type
	 * @param changedValues         map of attribute names to new values
	 * @param jobId                 the job ID
	 * @param jobTypeCode           the job type code
	 * @param selectQuery           SQL query to select item IDs
	 * @param logFileWriter         writer for the process log
	 * @param triggerExternalFunction whether to trigger external function processing
	 * @param bsession              the user session
	 * @return true if the process was aborted, false otherwise
	 * @throws CatalogException if an error occurs
	 */
	public boolean updateItemsByAPI(BjobHistory updateAllHistoryVO, Long repositoryId, int repositoryType, HashMap<String, String> changedValues, Long jobId, int jobTypeCode, String selectQuery, PrintWriter logFileWriter, boolean triggerExternalFunction, Bsession bsession) throws CatalogException {

		getLogger().log(Level.FINE, "Enter");
		getLogger().log(Level.FINE, new StringBuilder("updateItemsByAPI: started repositoryId=").append(repositoryId).append(" repositoryType=").append(repositoryType).append(" jobId=").append(jobId).append(" jobTypeCode=").append(jobTypeCode).toString());

		boolean abortFlag = false;

		Connection conn1 = null;

		try {

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repositoryId, bsession);

			// The setting must parse as a number; otherwise the outer catch turns the error into a
			// CatalogException. A value of 0 makes the modulo in the loop throw, which also ends
			// the job that way. Only the upper bound is capped.
			int rowsPerCommit = new Long(envMgr.getConfigProperty("dsn.syncData.rows.per.commit")).intValue();

			// Cap bulk operation size at 1000
			if (rowsPerCommit > 1000) {
				rowsPerCommit = 1000;
			}

			conn1 = DataAccessManager.getDataSource().getConnection();
			// This connection is used only to read the item IDs. No commit is issued on it, and it
			// is closed in the finally block.
			conn1.setAutoCommit(false);

			if (DataAccessHelper.isSQLServer) {
				// Under read uncommitted, the item ID query takes no shared locks, so it does not
				// wait on rows locked by other transactions.
				conn1.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}

			// Read item list
			Statement st = conn1.createStatement();
			ResultSet rs = st.executeQuery(selectQuery);

			List<Long> itemIdList = new ArrayList<Long>();

			while (rs.next()) {
				// The first column of selectQuery must be the item ID. A SQL NULL is read as 0.
				long itemId = rs.getLong(1);
				itemIdList.add(new Long(itemId));
			}

			rs.close();
			st.close();

			getLogger().log(Level.FINE, new StringBuilder("item count =").append(itemIdList.size()).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total items to be updated: ").append(itemIdList.size()).toString());

			HistoryFacade historyFacade = HistoryFacade.getNewInstance();
			// The total is stored before any batch runs so progress can be shown against it. The
			// object returned by storeJobHistory replaces the local one, and later stores build on
			// it.
			updateAllHistoryVO.setTotalItems(new Long(itemIdList.size()));
			updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

			ItemBulkFacade ibf = new ItemBulkFacade();
			java.util.HashMap<String, Object> snapshotDataMap = new HashMap<String, Object>();

			// The changed values are converted once and reused for every batch.
			snapshotDataMap = ibf.convertToSnapshotObjects(repositoryId, changedValues, bsession);

			int totalRows = 0;
			int totalErrors = 0;

			ArrayList<Long> itemList = new ArrayList<Long>();
			Iterator<Long> it = itemIdList.iterator();

			// Items are flushed in batches of rowsPerCommit. For 2500 items at 1000, two full
			// batches go out inside the loop and the remaining 500 go out after it. An abort takes
			// effect at the next loop check, so items not yet read are never touched.
			while (it.hasNext() && !abortFlag) {

				Long itemIdNumber = (Long) it.next();
				// Add to list of items to complete a bulk item update
				itemList.add(itemIdNumber);
				totalRows++;

				// commit batch and renew item id list
				if (totalRows % rowsPerCommit == 0) {

					try {
						getLogger().log(Level.FINE, "bulk update items");

						ibf.updateItemsBulk(repositoryId, mro.getMasterRepository().getName(), itemList, changedValues, snapshotDataMap, triggerExternalFunction, bsession);

						getLogger().log(Level.FINE, "update job history");
						// The abort request is read only after each full batch. A job smaller than
						// rowsPerCommit is never checked and always runs to the end.
						int status = getUpdateAllStatus(updateAllHistoryVO.getJobHistoryId(), null);

						if (status == EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT.intValue()) {
							abortFlag = true;
						}

						updateAllHistoryVO.setProcessingCount(new Long(totalRows));
						updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

						logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Processed ").append(totalRows).append(" items.").toString());
					} catch (Exception ee) {
						// A failed full batch always holds exactly rowsPerCommit items, so the
						// whole batch is counted as errors. Any exception in this block counts,
						// including one from the history store after the bulk update has run.
						totalErrors += rowsPerCommit;
						getLogger().log(Level.SEVERE, new StringBuilder("bulk update failed for these items:").append(StringUtils.convertListToString(itemList)).toString());
						getLogger().log(Level.SEVERE, ee.getMessage());
					} finally {
						// Clearing in finally keeps a failed batch from being resent with the next
						// one.
						itemList.clear();
					}

				}

			} // end loop rows

			// Last batch of item id list
			if (itemList.isEmpty() == false) {

				if (abortFlag == false) {
					try {
						getLogger().log(Level.FINE, "bulk update items");

						ibf.updateItemsBulk(repositoryId, mro.getMasterRepository().getName(), itemList, changedValues, snapshotDataMap, triggerExternalFunction, bsession);

						getLogger().log(Level.FINE, "update job history");
						// The processing count for this last batch is stored only by the final
						// history update below.
						logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Processed ").append(totalRows).append(" items.").toString());
					} catch (Exception ee) {
						totalErrors += itemList.size();
						getLogger().log(Level.SEVERE, new StringBuilder("bulk update failed for these items:").append(StringUtils.convertListToString(itemList)).toString());
						getLogger().log(Level.SEVERE, ee.getMessage());
					} finally {
						itemList.clear();
					}
				}

			}

			// With 2500 items, 1000 per commit and the second batch failing, this stores 1500
			// updates, 1000 errors and 2500 processed. After an abort, totalRows covers only the
			// items read before the stop, while totalItems keeps the full count.
			updateAllHistoryVO.setNumUpdates(new Long(totalRows - totalErrors));
			updateAllHistoryVO.setProcessingCount(new Long(totalRows));
			updateAllHistoryVO.setNumErrors(new Long(totalErrors));

			updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Updates:").append(totalRows - totalErrors).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Errors:").append(totalErrors).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Records Processed:").append(totalRows).toString());

		} catch (Exception e) {
			// The failure goes to the process log before the rethrow. Counts gathered so far are
			// not stored to job history on this path.
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Process failed:").append(e.getMessage()).toString());
			getLogger().log(Level.SEVERE, e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsession);
		} finally {

			// close the connection
			if (conn1 != null) {
				try {
					// A failure while closing is ignored so it cannot replace the result or the
					// CatalogException already thrown.
					conn1.close();
				} catch (Exception e) {
				}
			}

		}

		getLogger().log(Level.FINE, "Exit");

		return abortFlag;
	}

	/**
	 * Deletes the items selected by the given query from a master repository
	 * through bulk deletes, storing job history and writing a process log.
	 *
	 * @param updateAllHistoryVO    the job history VO for tracking progress
	 * @param repositoryId          the master repository ID
	 * @param jobId                 the job ID
	 * @param selectQuery           SQL query to select item IDs
	 * @param logFileWriter         writer for the process log
	 * @param triggerExternalFunction whether to trigger external function processing
	 * @param bsession              the user session
	 * @return true if the process was aborted, false otherwise
	 * @throws CatalogException if an error occurs
	 */
	public boolean deleteItemsByAPI(BjobHistory updateAllHistoryVO, Long repositoryId, Long jobId, String selectQuery, PrintWriter logFileWriter, boolean triggerExternalFunction, Bsession bsession) throws CatalogException {

		getLogger().log(Level.FINE, "Enter");
		getLogger().log(Level.FINE, new StringBuilder("deleteItemsByAPI: started repositoryId=").append(repositoryId).append(" jobId=").append(jobId).toString());

		boolean abortFlag = false;

		Connection conn1 = null;

		try {

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repositoryId, bsession);

			// Same batch size rule as the update: a non-numeric value fails the job, 0 makes the
			// modulo throw, and values above 1000 are capped.
			int rowsPerCommit = new Long(envMgr.getConfigProperty("dsn.syncData.rows.per.commit")).intValue();

			// Cap bulk operation size at 1000
			if (rowsPerCommit > 1000) {
				rowsPerCommit = 1000;
			}

			conn1 = DataAccessManager.getDataSource().getConnection();
			conn1.setAutoCommit(false);

			if (DataAccessHelper.isSQLServer) {
				conn1.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}

			// Read item list
			Statement st = conn1.createStatement();
			ResultSet rs = st.executeQuery(selectQuery);

			List<Long> itemIdList = new ArrayList<Long>();

			while (rs.next()) {
				long itemId = rs.getLong(1);
				itemIdList.add(new Long(itemId));
			}

			rs.close();
			st.close();

			getLogger().log(Level.FINE, new StringBuilder("item count =").append(itemIdList.size()).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total items to be deleted: ").append(itemIdList.size()).toString());

			HistoryFacade historyFacade = HistoryFacade.getNewInstance();
			updateAllHistoryVO.setTotalItems(new Long(itemIdList.size()));
			updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

			ItemBulkFacade ibf = new ItemBulkFacade();

			int totalRows = 0;
			int totalErrors = 0;

			ArrayList<Long> itemList = new ArrayList<Long>();
			Iterator<Long> it = itemIdList.iterator();

			while (it.hasNext() && !abortFlag) {

				Long itemIdNumber = (Long) it.next();
				// Add to list of items to complete a bulk item delete
				itemList.add(itemIdNumber);
				totalRows++;

				// commit batch and renew item id list
				if (totalRows % rowsPerCommit == 0) {

					try {
						getLogger().log(Level.FINE, "bulk delete items");

						// Call EPIM bulk delete API
						ibf.deleteItemsBulk(repositoryId, mro.getMasterRepository().getName(), itemList, triggerExternalFunction, bsession);
						getLogger().log(Level.FINE, "update job history");

						int status = getUpdateAllStatus(updateAllHistoryVO.getJobHistoryId(), null);

						if (status == EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT.intValue()) {
							abortFlag = true;
						}

						updateAllHistoryVO.setProcessingCount(new Long(totalRows));
						updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

						logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Processed ").append(totalRows).append(" items.").toString());
					} catch (Exception ee) {
						// As in the update, a failed full batch counts as rowsPerCommit errors,
						// even if the deletes succeeded and only the history store failed.
						totalErrors += rowsPerCommit;
						getLogger().log(Level.SEVERE, new StringBuilder("bulk delete failed for these items:").append(StringUtils.convertListToString(itemList)).toString());
						getLogger().log(Level.SEVERE, ee.getMessage());
					} finally {
						itemList.clear();
					}
				}

			} // end loop rows

			// Last batch of item id list
			if (itemList.isEmpty() == false) {

				if (abortFlag == false) {
					try {
						getLogger().log(Level.FINE, "bulk delete items");

						// Call EPIM bulk delete API
						ibf.deleteItemsBulk(repositoryId, mro.getMasterRepository().getName(), itemList, triggerExternalFunction, bsession);

						getLogger().log(Level.FINE, "update job history");
						logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Processed ").append(totalRows).append(" items.").toString());
					} catch (Exception ee) {
						totalErrors += itemList.size();
						getLogger().log(Level.SEVERE, new StringBuilder("bulk delete failed for these items:").append(StringUtils.convertListToString(itemList)).toString());
						getLogger().log(Level.SEVERE, ee.getMessage());
					} finally {
						itemList.clear();
					}
				}
			}

			// With 2500 items, 1000 per commit and one failed batch, this stores 1500 deleted,
			// 1000 errors and 2500 processed.
			updateAllHistoryVO.setNumUpdates(new Long(totalRows - totalErrors));
			updateAllHistoryVO.setProcessingCount(new Long(totalRows));
			updateAllHistoryVO.setNumErrors(new Long(totalErrors));

			updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Deleted:").append(totalRows - totalErrors).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Errors:").append(totalErrors).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Records Processed:").append(totalRows).toString());

		} catch (Exception e) {
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Process failed:").append(e.getMessage()).toString());
			getLogger().log(Level.SEVERE, e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsession);
		} finally {

			// close the connection
			if (conn1 != null) {
				try {
					conn1.close();
				} catch (Exception e) {
				}
			}

		}

		getLogger().log(Level.FINE, "Exit");

		return abortFlag;
	}

	/**
	 * Returns the value of the item attribute with the specified name.
	 *
	 * @param fName     the attribute name to search for
	 * @param itemAttrs list of JDOM item attribute elements
	 * @return the attribute value string, or null if not found
	 * @throws Exception if an error occurs
	 */
	private static String getItemAttrValue(String fName, List<Element> itemAttrs) throws Exception {

		String value = null;
		boolean found = false;
		Iterator<Element> attrIter = (Iterator<Element>) itemAttrs.iterator();

		while (attrIter.hasNext() && !found) {

			Element itemAttr = (Element) attrIter.next();
			String attrName = ((Element) itemAttr).getName();

			// Names match without regard to case, and only the first match is used. Null means no
			// element had the name.
			if (attrName.equalsIgnoreCase(fName)) {
				found = true;
				value = ((Element) itemAttr).getValue();

				// Truncate values to 4000 characters on databases other than SQL Server
				if (!DataAccessHelper.isSQLServer) {

					// Values are cut to the first 4000 characters except on SQL Server. A
					// 5000-character value keeps characters 0 through 3999.
					if (value.length() > 4000) {
						value = value.substring(0, 4000);
					}

				}

			}

		}

		return value;
	}

}
