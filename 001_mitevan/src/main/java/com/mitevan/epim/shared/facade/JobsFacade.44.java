package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.PendingRequestExportEngine;
import com.mitevan.epim.shared.catalog.PendingRequestImportEngine;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchConfigObject;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Facade that starts pending-request export and import batch jobs and adds flagged items to saved
 * sets.
 */
public class JobsFacade extends BaseFacade {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Both paths are made canonical first, so ".." segments and symlinks are resolved before the
	 * comparison. Path.startsWith compares whole name elements, so "/data/out2/x.csv" is not
	 * inside "/data/out". A null base becomes "", which resolves against the working directory.
	 */
	private static boolean isWithinFolder(String baseFolder, String fileName) throws IOException {
		File base = new File(baseFolder == null ? "" : baseFolder).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		// The base folder itself is rejected, so a name like "." that resolves to the base does
		// not pass. For example, with base "/data/out", "../x.csv" resolves to "/data/x.csv" and
		// returns false.
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	/**
	 * Starts a multi-threaded export of pending requests, filtered by the criteria in the job's
	 * additional XML data. The export runs under a fresh login of the job's owner, while history
	 * is stored with the caller's session. Returns false without throwing when job is null.
	 * historyVO must carry a job with a repository.
	 */
	public boolean batchPendingRequestExport(Bjob job, BjobHistory historyVO, Bsession bsession) throws Exception {
		getLogger().log(Level.INFO,"Enter");
		boolean exportJobBatchStarted = false;

		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return exportJobBatchStarted;
		}

		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}

		try {
			getLogger().log(Level.FINE,"Enter - jobId: " + job.getJobId());

			// Get a session
			Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);
			String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
			// The job's owner gets a new login here, so the export runs with that user's rights
			// rather than the caller's.
			Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);

			// Build the export filename
			String exportOutputPath = envMgr.getConfig("export.output.path");
			String exportLogPath = envMgr.getConfig("export.log.path");
			String exportPrefix = envMgr.getConfig("export.pendingRequest.prefix", "pendingRequest");
			if (historyVO.getBjob().getBmasterRepository().getName() != null) {
				exportPrefix = (exportPrefix + "-") + historyVO.getBjob().getBmasterRepository().getName();
			}
			exportPrefix = FileUtility.getValidFileName(exportPrefix);
			String exportExt = envMgr.getConfig("export.output.ext", "csv");
			String exportFilename = "";

			BtextSearchConfig textSearchConfig = new BtextSearchConfig();
			textSearchConfig.setBmasterRepository(historyVO.getBjob().getBmasterRepository());
			textSearchConfig.setAndOrInd(new Long(0));
			textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
			Long savedSetId = null;

			CustomTextSearchConfigObject customTextSearchConfigObj = new CustomTextSearchConfigObject(textSearchConfig, null);
			BtextSearchConfigAttr textSearchConfigAttr = null;

			// temporary search config attributes get negative ids
			long newTextSearchConfigAttrId = 0 - System.currentTimeMillis();

			BmasterRepositoryItem item = new BmasterRepositoryItem();
			String additionalXmlData = job.getAdditionalXmlData();
			String searchAttr = null;
			String searchOper = null;
			String searchVal = null;

			if (additionalXmlData != null) {
				item.setAttrData(additionalXmlData);
				ItemData itemData = new ItemData(item);
				Document currentDoc = itemData.getDoc();
				// Only the children of top-level elements are read. When a tag repeats, FILENAME
				// and the SEARCH_* values keep the last one, while each non-empty criterion tag
				// adds one more criterion.
				List<Content> currentChildren = currentDoc.getContent();
				for (Content currentElement : currentChildren) {
					if (currentElement instanceof Element) {
						// process this element
						Element elem = (Element) currentElement;
						List<Element> currentAttrs = elem.getChildren();
						for (Element attr : currentAttrs) {
							getLogger().log(Level.FINE,"currentChild..." + attr.getName() + " VALUE: "
									+ attr.getValue());
							if (attr.getName().equals("FILENAME")) {
								exportFilename = attr.getValue();
							} else if (attr.getName().equals("CREATED_BY")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									textSearchConfigAttr = new BtextSearchConfigAttr();
									newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
									textSearchConfigAttr.setTextSearchConfigAttrId(new Long(
											newTextSearchConfigAttrId));
									textSearchConfigAttr.setItemStateColumn(new Long(-203));
									textSearchConfigAttr.setSearchTypeCode(new Long(10));
									textSearchConfigAttr.setDefaultValue(attr.getValue());
									customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);
								}
							} else if (attr.getName().equals("APPLIED_STATUS_CODE")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									textSearchConfigAttr = new BtextSearchConfigAttr();
									newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
									textSearchConfigAttr.setTextSearchConfigAttrId(new Long(
											newTextSearchConfigAttrId));
									textSearchConfigAttr.setItemStateColumn(new Long(-210));
									textSearchConfigAttr.setSearchTypeCode(new Long(10));
									textSearchConfigAttr.setDefaultValue(attr.getValue());
									customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);
								}
							} else if (attr.getName().equals("EFFECTIVE_DATE_FROM")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									textSearchConfigAttr = new BtextSearchConfigAttr();
									newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
									textSearchConfigAttr.setTextSearchConfigAttrId(new Long(
											newTextSearchConfigAttrId));
									textSearchConfigAttr.setItemStateColumn(new Long(-201));
									textSearchConfigAttr.setSearchTypeCode(new Long(13));
									textSearchConfigAttr.setDefaultValue(attr.getValue());
									customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);
								}
							} else if (attr.getName().equals("EFFECTIVE_DATE_TO")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									textSearchConfigAttr = new BtextSearchConfigAttr();
									newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
									textSearchConfigAttr.setTextSearchConfigAttrId(new Long(
											newTextSearchConfigAttrId));
									textSearchConfigAttr.setItemStateColumn(new Long(-201));
									textSearchConfigAttr.setSearchTypeCode(new Long(15));
									textSearchConfigAttr.setDefaultValue(attr.getValue());
									customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);
								}
							} else if (attr.getName().equals("EXPIRATION_DATE_FROM")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									textSearchConfigAttr = new BtextSearchConfigAttr();
									newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
									textSearchConfigAttr.setTextSearchConfigAttrId(new Long(
											newTextSearchConfigAttrId));
									textSearchConfigAttr.setItemStateColumn(new Long(-202));
									textSearchConfigAttr.setSearchTypeCode(new Long(13));
									textSearchConfigAttr.setDefaultValue(attr.getValue());
									customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);
								}
							} else if (attr.getName().equals("EXPIRATION_DATE_TO")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									textSearchConfigAttr = new BtextSearchConfigAttr();
									newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
									textSearchConfigAttr.setTextSearchConfigAttrId(new Long(
											newTextSearchConfigAttrId));
									textSearchConfigAttr.setItemStateColumn(new Long(-202));
									textSearchConfigAttr.setSearchTypeCode(new Long(15));
									textSearchConfigAttr.setDefaultValue(attr.getValue());
									customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);
								}
							} else if (attr.getName().equals("CREATION_DATETIME")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									textSearchConfigAttr = new BtextSearchConfigAttr();
									newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
									textSearchConfigAttr.setTextSearchConfigAttrId(new Long(
											newTextSearchConfigAttrId));
									textSearchConfigAttr.setItemStateColumn(new Long(-211));
									textSearchConfigAttr.setSearchTypeCode(new Long(15));
									textSearchConfigAttr.setDefaultValue(attr.getValue());
									customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);
								}
							} else if (attr.getName().equals("LAST_UPDATE_DATETIME")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									textSearchConfigAttr = new BtextSearchConfigAttr();
									newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
									textSearchConfigAttr.setTextSearchConfigAttrId(new Long(
											newTextSearchConfigAttrId));
									textSearchConfigAttr.setItemStateColumn(new Long(-215));
									textSearchConfigAttr.setSearchTypeCode(new Long(15));
									textSearchConfigAttr.setDefaultValue(attr.getValue());
									customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);
								}
							} else if (attr.getName().equals("SAVED_SET_ID")) {
								String xmlString = attr.getValue();
								// The emptiness check trims, but the parse does not. Any value
								// Long cannot parse leaves savedSetId null without an error.
								if (xmlString != null && !xmlString.trim().equals("")) {
									// we found a saved set!
									try {
										savedSetId = new Long(xmlString);
									} catch (Exception e) {
									}
								}
							} else if (attr.getName().equals("HAS_ERROR_IND")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									textSearchConfigAttr = new BtextSearchConfigAttr();
									newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
									textSearchConfigAttr.setTextSearchConfigAttrId(new Long(
											newTextSearchConfigAttrId));
									textSearchConfigAttr.setItemStateColumn(new Long(-216));
									textSearchConfigAttr.setSearchTypeCode(new Long(10));
									textSearchConfigAttr.setDefaultValue(attr.getValue());
									customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);
								}
							} else if (attr.getName().equals("ITEM_ID")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									textSearchConfigAttr = new BtextSearchConfigAttr();
									newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
									textSearchConfigAttr.setTextSearchConfigAttrId(new Long(
											newTextSearchConfigAttrId));
									textSearchConfigAttr.setItemStateColumn(new Long(-217));
									textSearchConfigAttr.setSearchTypeCode(new Long(10));
									textSearchConfigAttr.setDefaultValue(attr.getValue());
									customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);
								}
							} else if (attr.getName().equals("SEARCH_ATTR")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									searchAttr = attr.getValue();
								}
							} else if (attr.getName().equals("SEARCH_OPER")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									searchOper = attr.getValue();
								}
							} else if (attr.getName().equals("SEARCH_VALUE")) {
								if (attr.getValue() != null && !attr.getValue().equals("")) {
									searchVal = attr.getValue();
								}
							}

						} // end elements
					}
				}
			}
			// The free-form search is added only when both SEARCH_ATTR and SEARCH_VALUE were
			// given, so a lone one is dropped. It is built after the loop, so tag order in the XML
			// does not matter.
			if ((searchVal != null) && (searchAttr != null)) {
				textSearchConfigAttr = new BtextSearchConfigAttr();
				newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
				textSearchConfigAttr.setTextSearchConfigAttrId(new Long(newTextSearchConfigAttrId));
				textSearchConfigAttr.setItemStateColumn(new Long(-218));
				textSearchConfigAttr.setSearchTypeCode(new Long(10));
				textSearchConfigAttr.setDefaultValue(searchAttr);
				customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);

				textSearchConfigAttr = new BtextSearchConfigAttr();
				newTextSearchConfigAttrId = newTextSearchConfigAttrId - 1;
				textSearchConfigAttr.setTextSearchConfigAttrId(new Long(newTextSearchConfigAttrId));
				textSearchConfigAttr.setItemStateColumn(new Long(-219));
				if (searchOper != null) {
					// SEARCH_OPER is parsed as a number. A non-numeric value throws here and ends
					// in the catch below.
					textSearchConfigAttr.setSearchTypeCode(new Long(searchOper));
				} else {
					textSearchConfigAttr.setSearchTypeCode(new Long(10));
				}
				textSearchConfigAttr.setDefaultValue(searchVal);
				customTextSearchConfigObj.addTextSearchConfigAttr(textSearchConfigAttr);

			}
			// now convert back into the search config
			textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>(customTextSearchConfigObj.getOrderedTextSearchConfigAttrs()));

			if (exportFilename == null || exportFilename.length() == 0) {
				// Without a FILENAME, a unique file is generated in the output folder. Only its
				// name is kept in the history.
				File exportFile = FileUtility.generateUniqueFile(exportOutputPath, exportPrefix, exportExt);
				exportFilename = exportFile.getName();
			} else {
				// A name with no dot, or only a leading dot, gets the configured extension. For
				// example, "report" becomes "report.csv", ".tmp" becomes ".tmp.csv" and
				// "report.txt" stays as it is. The folder check below runs on the name after this
				// change.
				if (exportFilename.indexOf('.') <= 0) {
					exportFilename = exportFilename + "." + exportExt;
				}
				if (!isWithinFolder(exportOutputPath, exportFilename)) {
					throw new IllegalArgumentException("Invalid file name: " + exportFilename);
				}
			}

			// Filename and log file must be set before the history is stored, because the engine
			// receives this same history object.
			historyVO.setFilename(exportFilename);

			File logFile = FileUtility.generateUniqueFile(exportLogPath, exportPrefix, "log");
			historyVO.setLogfile(logFile.getName());
			// Store the history data
			HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);

			PendingRequestExportEngine exportEngine = new PendingRequestExportEngine(sessionToUse);
			exportJobBatchStarted = exportEngine.exportMultiThreadJob(historyVO, textSearchConfig, savedSetId);

			// When no batch was started, the job is finalized with status 1 and marked done here,
			// and the history is stored again to record that.
			if (!exportJobBatchStarted) {
				job = finalizePendingRequestExportBatchJob(job, 1, historyVO, bsession);
				setJobToDone(job, bsession);
				HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);
			}

			getLogger().fine("Done sending validation message for job id = " + job.getJobId());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
			// Any failure, including a rejected file name, finalizes the job with -1. The original
			// exception is then chained into the CatalogException.
			job = finalizePendingRequestExportBatchJob(job, -1, historyVO, bsession);
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);

		} finally {
			getLogger().log(Level.INFO,"Exit");
		}

		return exportJobBatchStarted;
	}

	/**
	 * Starts a batch import of pending requests from the file named in the
	 * job's additional XML data.
	 */
	public boolean batchPendingRequestImport(Bjob job, BjobHistory historyVO, Bsession bsession) throws CatalogException {
		// Unlike the export, this method throws when no FILENAME is given, because there is
		// nothing to import.
		getLogger().log(Level.INFO,"Enter");

		boolean importJobBatchStarted = false;

		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return importJobBatchStarted;
		}

		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}

		try {
			getLogger().log(Level.FINE,"Enter - jobId: " + job.getJobId());

			// Get a session
			Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);
			String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
			Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);

			// Build the outputfilename
			String exportOutputPath = envMgr.getConfig("dsn.file.base.directory.copy");
			String exportLogPath = envMgr.getConfig("pendingRequest.output.path");
			String exportPrefix = envMgr.getConfig("export.pendingRequest.output.prefix", "pendingRequest");
			if (historyVO.getBjob().getBmasterRepository().getName() != null) {
				exportPrefix = (exportPrefix + "-") + historyVO.getBjob().getBmasterRepository().getName();
			}
			exportPrefix = FileUtility.getValidFileName(exportPrefix);
			String exportExt = envMgr.getConfig("export.output.ext", "csv");
			String exportFilename = "";

			BmasterRepositoryItem item = new BmasterRepositoryItem();
			String additionalXmlData = job.getAdditionalXmlData();
			if (additionalXmlData != null) {
				item.setAttrData(additionalXmlData);
				ItemData itemData = new ItemData(item);
				Document currentDoc = itemData.getDoc();
				List<Content> currentChildren = currentDoc.getContent();
				for (Content currentElement : currentChildren) {
					if (currentElement instanceof Element) {
						// process this element
						Element elem = (Element) currentElement;
						List<Element> currentAttrs = elem.getChildren();
						for (Element attr : currentAttrs) {
							getLogger().log(Level.FINE,"currentChild..." + attr.getName() + " VALUE: "
									+ attr.getValue());
							if (attr.getName().equals("FILENAME")) {
								exportFilename = attr.getValue();
							}
						}
					}
				}
			}

			// The configured folder is passed as the message argument so the error can name where
			// the file was expected.
			if (exportFilename == null || exportFilename.length() == 0) {
				Object[] vargs = { exportOutputPath };
				throw new CatalogException(
						"jobs.facade",
						"jobs.facade.error.pendingRequestImport.filename.required",
						vargs, bsession);
			} else {
				if (exportFilename.indexOf('.') <= 0) {
					exportFilename = exportFilename + "." + exportExt;
				}
				if (!isWithinFolder(exportOutputPath, exportFilename)) {
					throw new IllegalArgumentException("Invalid file name: " + exportFilename);
				}
			}

			historyVO.setFilename(exportFilename);

			File logFile = FileUtility.generateUniqueFile(exportLogPath, exportPrefix, "log");
			historyVO.setLogfile(logFile.getName());

			// Store the history data
			HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);

			PendingRequestImportEngine importEngine = new PendingRequestImportEngine(sessionToUse);
			importJobBatchStarted = importEngine.importMultiThreadJob(historyVO);

			if (!importJobBatchStarted) {
				job = finalizePendingRequestImportBatchJob(job, 1, historyVO, bsession);
				setJobToDone(job, bsession);
				HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);
			}

			getLogger().fine("Done sending validation message for job id = " + job.getJobId());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
			// Any failure, including a rejected file name, finalizes the job with -1 before the
			// wrapped exception is thrown.
			job = finalizePendingRequestExportBatchJob(job, -1, historyVO, bsession);
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		} finally {
			getLogger().log(Level.INFO,"Exit");
		}
		return importJobBatchStarted;
	}

	/**
	 * Does nothing when savedSetId is null. Otherwise repoId must be non-null, because its int
	 * value is built into the query.
	 */
	public void addFirstTimeSyncInItemsToSavedSet(Long savedSetId, Long repoId, Session session,
			Bsession bsession) throws Exception {
		getLogger().log(Level.INFO,"Enter");

		// collect the repository's items flagged as in error and add them to the saved set
		ArrayList<Long> itemIdList = new ArrayList<Long>();
		CustomDbConnection customConnection = null;

		try {
			if (savedSetId != null) {
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				PreparedStatement statement = conn
						.prepareStatement("select item_id from b_master_repository_item "
								+ " where has_error_ind = -1 and repository_id = " + repoId.intValue());
				ResultSet rs = statement.executeQuery();

				while (rs.next()) {
					long id = rs.getLong(1);
					itemIdList.add(new Long(id));
				}

				if (rs != null)
					rs.close();

				statement.close();

				// The list is passed on even when no items matched.
				SavedSetFacade.getNewInstance().addItemsToSavedSet(itemIdList, savedSetId, bsession);
			}

			getLogger().log(Level.INFO,"Exit");

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
			throw e;
		} finally {
			// The connection is released in every case. A failure while closing is ignored, so it
			// cannot hide an exception thrown above.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}

	}

}
