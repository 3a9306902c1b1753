package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogCreateCodeSetFromRepo;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import com.mitevan.epim.shared.catalog.CatalogTaxonomyNodeSequenceEngine;
import com.mitevan.epim.shared.catalog.CatalogWebProductSplitCloneEngine;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Facade class for performing methods related to jobs.
 */
public class JobsFacade extends BaseFacade {

	private static EnvironmentManager		envMgr						= EnvironmentManager.getInstance();

	public boolean doValidateExchangeTemplateJob(Bjob job, BjobHistory historyVO, Bsession bsession)
			throws CatalogException {
		getLogger().log(Level.INFO, "Enter");
		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return true;
		}
		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}
		try {
			getLogger().log(Level.FINE, new StringBuilder("Enter - jobId: ").append(job.getJobId()).toString());
			String logPath = envMgr.getConfig("validation.output.path");
			BsavedSet savedSet = null;
			BimportConfig ic;
			Long importConfigId = null;
			// When the job carries no readable xml data, importConfigId stays null and no saved
			// set is used; the import config is still looked up with a null id.
			JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
			if (jobXmlObj != null) {
				importConfigId = jobXmlObj.getImportConfigId();
				if (jobXmlObj.getSavedSetId() != null) {
					savedSet = SavedSetFacade.getNewInstance().getSavedSet(jobXmlObj.getSavedSetId(), bsession);
				}
			}

			// get bimport config to determine the repo PROFILE
			ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
			ic = icFacade.getImportConfig(importConfigId, bsession);

			String logPrefix = "ValidateExchangeTemplate";
			// Only the part of the path from the last occurrence of the prefix on is kept, so the
			// history stores a bare file name, e.g. /out/val/ValidateExchangeTemplate7.log becomes
			// ValidateExchangeTemplate7.log. If the prefix also appears in a directory name,
			// lastIndexOf still picks the file name.
			File logFile = FileUtility.generateUniqueFile(logPath, logPrefix, "log");
			// keep only the file name part, starting at the prefix
			int fileNameStartPos = logFile.getPath().lastIndexOf(logPrefix);
			String logFileName = logFile.getPath().substring(fileNameStartPos);
			historyVO.setLogfile(logFileName);

			// History is stored with the log file name before the catalog work starts, so the name
			// is already saved if validation throws.
			HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);

			// now get the ordered repo with priority 1 to get its profile
			BimportConfigDetail icd = icFacade.getOrderedRepoImportConfig(ic, 1);

			Long repoId = icd.getBmasterRepository().getMasterRepositoryId();
			MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(repoId, bsession);
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(mdo.getBProfile(), bsession);
			baseCatalog.validateExchangeTemplateJob(historyVO, savedSet, ic, bsession);
			getLogger().fine(
					new StringBuilder().append("Done with Validate Exchange Template job for job id = ")
							.append(job.getJobId()).toString());
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString(),
					e);
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		} finally {
			getLogger().log(Level.INFO, "Exit");
		}
		// A null job returns true and every completed run returns false; failures never return and
		// are always thrown as CatalogException.
		return false;
	}

	/**
	 * Returns a new list, never null, holding in order only the non-null configs that have at
	 * least one attribute. Null or empty input gives an empty list.
	 */
	private static ArrayList<BtextSearchConfig> clearTextSearchConfigList(ArrayList<BtextSearchConfig> tsConfigList)
			throws Exception {
		ArrayList<BtextSearchConfig> retList = new ArrayList<BtextSearchConfig>();
		if ((tsConfigList != null) && (tsConfigList.size() > 0)) {
			Iterator<BtextSearchConfig> iter = tsConfigList.iterator();
			while (iter.hasNext()) {
				BtextSearchConfig tsc = iter.next();
				if (tsc != null) {
					Set<BtextSearchConfigAttr> tscaList = tsc.getBtextSearchConfigAttrs();
					if ((tscaList != null) && (tscaList.size() > 0)) {
						// only add the ones with attributes
						retList.add(tsc);
					}
				}
			}
			return (retList);
		}

		return (retList);
	}

	public Long createTaxonomyNodeSequenceJob(BmasterRepository repo, ArrayList<BtextSearchConfig> tsConfigList,
			BsavedSet savedSet, String nodeValue, String taxonomyName, long operation, int classificationType,
			Bsession bsession) throws CatalogException {
		Long jobId = null;
		try {
			getLogger().log(Level.INFO, "Enter");
			ArrayList<BtextSearchConfig> textSearchConfigList = clearTextSearchConfigList(tsConfigList);
			// The cleaned list is never null, so this rejects the job when no config has
			// attributes and no saved set is given.
			if ((textSearchConfigList == null || textSearchConfigList.size() == 0) && (savedSet == null)) {
				getLogger()
						.log(Level.SEVERE,
								"EXCEPTION: cannot create TaxonomyNodeSequence job with no searchConfig or savedSet");
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "catalog.error.TaxonomyNodeSequence.setupJob", vargs, bsession);
			}
			Bjob job = new Bjob();
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			job.setBmasterRepository(repo);
			job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
			// The job and its history both carry type code 42; keep the two values equal.
			job.setJobTypeCode(String.valueOf(42));
			job.setStatus(new Long(0L));
			job.setAutoExecuteInd(new Long(0L));
			job.setUserId(bsession.getBuser().getUserId());
			job.setBatchInd(new Long(1L));
			job.setStartTime(ts);

			try {
				JobXmlObj jobXmlObj = new JobXmlObj();
				HashMap<String, Object> dataHash = new HashMap<String, Object>();

				if (textSearchConfigList != null) {
					// Keys are numbered from 1 without gaps, e.g. two configs give _TSC_ID_1,
					// _AND_IND_1, _TSC_ATTR_VALUES_1, then the same keys ending in 2.
					// doTaxonomyNodeSequenceJob reads them back from 1 until the first missing
					// _TSC_ID_ key.
					int i = 0;
					Iterator<BtextSearchConfig> iter = textSearchConfigList.iterator();
					while (iter.hasNext()) {
						BtextSearchConfig curSearchConfig = iter.next();
						i++;

						// A missing config id is stored as 0 rather than skipped, so the _TSC_ID_
						// key is always present and the numbering stays unbroken for the reader.
						String textSearchConfigIdStr = "0";
						if (curSearchConfig.getTextSearchConfigId() != null) {
							textSearchConfigIdStr = curSearchConfig.getTextSearchConfigId().toString();
						}
						// Stored as Long because the reader casts this value to Long; the AND
						// indicator follows the same rule.
						dataHash.put("_TSC_ID_" + i, new Long(textSearchConfigIdStr));

						// The AND indicator is 1 only when getAndOrInd is exactly 1; null or any
						// other value gives 0.
						String andStr = "0";
						if ((curSearchConfig != null) && (curSearchConfig.getAndOrInd() != null)
								&& (curSearchConfig.getAndOrInd().intValue() == 1)) {
							andStr = "1";
						}
						dataHash.put("_AND_IND_" + i, new Long(andStr));
						String[] attrValuesStrArray = EPIMUtility.constructAttrValuesStrArray(curSearchConfig);
						dataHash.put("_TSC_ATTR_VALUES_" + i, attrValuesStrArray);
					}
				}

				if (savedSet != null) {
					jobXmlObj.setSavedSetId(savedSet.getSavedSetId());
				}
				dataHash.put("NODE_VALUE", nodeValue);
				// Operation and classification type are stored as strings because the reader casts
				// them to String before parsing.
				dataHash.put("OPERATION", new StringBuilder().append(operation).toString());
				dataHash.put("TAX_NAME", taxonomyName);
				dataHash.put("CLASSIFICATION_TYPE", new StringBuilder().append(classificationType).toString());
				jobXmlObj.setDataHash(dataHash);
				job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));

			} catch (Exception e) {
				// The job is still stored and queued, but with empty additional data, so it runs
				// without its parameters.
				job.setAdditionalXmlData(new String());
			}

			// store the job so we have an id
			BjobHistory exportHistory = new BjobHistory();
			exportHistory.setBmasterRepository(repo);
			exportHistory.setJobDate(ts);
			exportHistory.setUserLogin(bsession.getBuser().getLogin());
			exportHistory.setUserId(bsession.getBuser().getUserId());
			exportHistory.setStatus(EPIMConstants.TAXONOMY_NODE_SEQUENCE_JOB_QUEUE);
			exportHistory.setLogfile(" ");
			exportHistory.setProcessingCount(new Long(0L));
			exportHistory.setTotalItems(new Long(0L));
			exportHistory.setNumItemErrors(new Long(0L));
			exportHistory.setJobTypeCode(Integer.toString(42));

			this.getInstance().storeJobAndExportHistory(job, exportHistory, bsession);

			jobId = job.getJobId();

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					new StringBuilder().append("EXCEPTION: error during create TaxonomyNodeSequence job.  msg: ")
							.append(e.getMessage()).toString());
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "catalog.error.TaxonomyNodeSequence.setupJob", vargs, e, bsession);
		}
		getLogger().log(Level.INFO, "Exit");
		return (jobId);
	}

	public boolean doTaxonomyNodeSequenceJob(Bjob job, BjobHistory historyVO, Bsession bsession)
			throws CatalogException {
		getLogger().log(Level.INFO, "Enter");
		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return true;
		}
		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}
		try {
			getLogger().log(Level.FINE, new StringBuilder().append("Enter - jobId: ").append(job.getJobId()).toString());
			long operation = 0L;
			String nodeValue = "";
			ArrayList<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();
			BsavedSet savedSet = null;
			String taxonomyName = "";
			int classificationType = 0;

			// Without xml data or a data hash the job runs with an empty node value and taxonomy
			// name, operation 0, classification type 0 and no search configs.
			JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
			if (jobXmlObj != null) {
				if (jobXmlObj.getSavedSetId() != null) {
					savedSet = SavedSetFacade.getNewInstance().getSavedSet(jobXmlObj.getSavedSetId(), bsession);
				}

				// get the search term config list
				HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
				if (dataHash != null) {
					nodeValue = (String) dataHash.get("NODE_VALUE");
					operation = getIntValue((String) dataHash.get("OPERATION"));
					taxonomyName = (String) dataHash.get("TAX_NAME");
					classificationType = getIntValue((String) dataHash.get("CLASSIFICATION_TYPE"));
					int j = 0;
					// Reading stops at the first missing _TSC_ID_ key, so entries after a gap in
					// the numbering are ignored.
					while (true) {
						j++;
						Long textSearchConfigId = (Long) dataHash.get("_TSC_ID_" + j);
						if (textSearchConfigId == null) {
							break;
						}
						Long textSearchAndInd = (Long) dataHash.get("_AND_IND_" + j);
						String[] textSearchAttrValues = (String[]) dataHash.get("_TSC_ATTR_VALUES_" + j);
						tscList.addAll(EPIMUtility.convertEncodedTSCJobStrArrayToTextSearchConfigList(
								textSearchAttrValues, textSearchAndInd, bsession));
					}
				}
			}

			String logPrefix = "TaxonomyNodeSequence";
			// the file time in filename for multibatch job
			String fileDateExt = composeFileDateExtension();
			String fullLogFileName = envMgr.getConfig("syncIn.output.path") + "/" + logPrefix + fileDateExt;
			// The log writer is opened before the history is stored, so the saved log file name
			// points to a file the engine writes through this writer.
			PrintWriter logFileWriter = createLogWriter(fullLogFileName, bsession);

			// save the log file name before starting the job
			historyVO.setLogfile(fullLogFileName);

			HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);

			// now start the actual job
			CatalogTaxonomyNodeSequenceEngine tnsEngine = new CatalogTaxonomyNodeSequenceEngine(bsession);

			boolean jobBatchStarted = tnsEngine.taxonomyNodeSequenceJob(historyVO, tscList, savedSet, taxonomyName,
					nodeValue, operation, classificationType, logFileWriter);
			// This method closes the job itself only when the engine started no batch; otherwise
			// the job record is left unchanged here.
			if (!jobBatchStarted) {
				getLogger().log(Level.INFO, "No batch started.");
				job.setStatus(new Long(1L));
				job.setBatchInd(new Long(0L));
				job.setNextExecutionTime(null);

				this.storeJob(job, bsession);
			}
			getLogger()
					.fine(new StringBuilder().append("Done starting TaxonomyNodeSequence job for job id = ")
							.append(job.getJobId()).toString());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString(),
					e);
			// On failure the job is finalized with status -1 before the exception is wrapped and
			// thrown.
			job = finalizeExportBatchJob(job, -1, historyVO, bsession);
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		} finally {
			getLogger().log(Level.INFO, "Exit");
		}
		return false;
	}

	public boolean doWebProductSplitCloneJob(Bjob job, BjobHistory historyVO, Bsession bsession)
			throws CatalogException {
		getLogger().log(Level.INFO, "Enter");
		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return true;
		}
		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}
		try {
			getLogger().log(Level.FINE, new StringBuilder().append("Enter - jobId: ").append(job.getJobId()).toString());

			// Now start the actual job
			CatalogWebProductSplitCloneEngine engine = new CatalogWebProductSplitCloneEngine(bsession);
			// The engine result is only logged; this method returns false whether it is true or
			// false.
			boolean returnValue = engine.doJob(historyVO, false);
			getLogger().log(Level.INFO, "job done. " + returnValue);
			getLogger().fine(
					new StringBuilder().append("Done starting WebProductSplitClone job for job id = ")
							.append(job.getJobId()).toString());
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString(),
					e);
			job = finalizeExportBatchJob(job, -1, historyVO, bsession);
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		} finally {
			getLogger().log(Level.INFO, "Exit");
		}
		return false;
	}

	public boolean publishOutput(BjobHistory publishHistoryVO, Bsession bsession) throws CatalogException {
		HashMap<Long, String> pubLogHash = null;
		CustomRepositoryItem logItem = null;
		BmasterRepository pubLogRepo = null;
		boolean noError = true;
		getLogger().log(Level.INFO, "Enter");
		Bjob job = publishHistoryVO.getBjob();
		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return (noError);
		}
		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}
		try {
			getLogger().log(Level.FINE, new StringBuilder().append("Enter - jobId: ").append(job.getJobId()).toString());
			Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);

			// The stored password of the job's owner is decoded to log in as that user. The engine
			// runs with that session, while audit records below use the caller's session.
			String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
			// log in as the job's user to get a separate session for the publish job
			Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			String publishName = "";
			String publishInputFQName = "";
			String publishSpec = "";

			// now read the data out of the additional xml data in the job to
			// construct the publish values
			BmasterRepositoryItem item = new BmasterRepositoryItem();
			String additionalXmlData = job.getAdditionalXmlData();
			// Without additional xml data the publication name, input name and spec stay empty
			// strings.
			if (additionalXmlData != null) {
				item.setAttrData(additionalXmlData);
				ItemData itemData = new ItemData(item);
				Document currentDoc = itemData.getDoc();
				List<Content> currentChildren = currentDoc.getContent();
				// Only children of top-level elements are read; when a name occurs more than once,
				// the last value wins.
				for (Content currentElement : currentChildren) {
					if (currentElement instanceof Element) {
						Element elem = (Element) currentElement;
						List<Element> currentAttrs = elem.getChildren();
						for (Element attr : currentAttrs) {
							getLogger().log(Level.FINE,
									new StringBuilder().append("currentChild...").append(attr.getName())
											.append(" VALUE: ").append(attr.getValue()).toString());
							if (attr.getName().equals("publicationName"))
								publishName = attr.getValue();
							else if (attr.getName().equals("publicationInputFQName"))
								publishInputFQName = attr.getValue();
							else if (attr.getName().equals("publicationSpec"))
								publishSpec = attr.getValue();
						}
					}
				}
			}

			// now save the job values for auditing purposes
			String pubLogRepoName = envMgr.getConfig("publish.audit.logRepoName");
			// Auditing needs both a non-empty configured repository name and a repository found
			// under that name.
			if (pubLogRepoName != null && pubLogRepoName.length() != 0) {
				pubLogRepo = repositoryFacade.getMasterRepository(pubLogRepoName, bsession);
			}
			// only publish log if the publish log repo has been defined.
			// attribute 15 holds the job id, attribute 16 the publish status
			if (pubLogRepo != null) {
				pubLogHash = new HashMap<Long, String>();
				pubLogHash.put(new Long(15L), job.getJobId()
						.toString());
				// The audit status starts at 99 before publishing and is overwritten with 1 on
				// success or -1 on failure. The item returned by each store is passed back in on
				// the next store.
				pubLogHash.put(new Long(16L),
						String.valueOf(99));
				logItem = storeLogItem(logItem, pubLogHash, pubLogRepo, bsession);
			}

			CatalogPublishEngine publishEngine = new CatalogPublishEngine(sessionToUse);
			// The audit hash is handed to the engine, and it is null when auditing is off.
			noError = publishEngine.publishJob(publishHistoryVO, publishName, publishInputFQName, publishSpec,
					pubLogHash);
			// pubLogHash is non-null only when pubLogRepo was found, so the repository passed here
			// is never null.
			if (pubLogHash != null) {
				pubLogHash.put(new Long(16L),
						String.valueOf(1));
				logItem = storeLogItem(logItem, pubLogHash, pubLogRepo, bsession);
			}
			getLogger()
					.fine(new StringBuilder().append("Done publish job id = ").append(job.getJobId()).toString());
		} catch (Exception e) {
			// A failure before the audit record was first written leaves no audit record at all.
			if (pubLogHash != null) {
				pubLogHash.put(new Long(16L),
						String.valueOf(-1));
				logItem = storeLogItem(logItem, pubLogHash, pubLogRepo, bsession);
			}
			// CatalogException is rethrown unchanged; any other exception is logged and wrapped
			// with the batchPublishOutput key.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				getLogger().log(Level.SEVERE,
						new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString(), e);
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.batchPublishOutput", vargs, e, bsession);
			}
		} finally {
			getLogger().log(Level.INFO, "Exit");
		}
		return (noError);
	}

	public boolean createCodeSetFromRepo(Bjob job, BjobHistory publishHistoryVO, Bsession bsession)
			throws CatalogException {
		boolean noError = true;
		getLogger().log(Level.INFO, "Enter");
		if (job == null) {
			getLogger().log(Level.FINE, "job is null");
			return noError;
		}
		if (bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}
		try {
			getLogger().log(Level.FINE, new StringBuilder().append("Enter - jobId: ").append(job.getJobId()).toString());

			Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);

			String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
			// log in as the job's user to get a separate session for the job
			Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);

			// The job runs under the session of the job's owner, not the caller's session, and its
			// result becomes this method's return value.
			CatalogCreateCodeSetFromRepo createCodeSetFromRepo = new CatalogCreateCodeSetFromRepo(sessionToUse);
			noError = createCodeSetFromRepo.createCodeSetMultiThreadJob(publishHistoryVO);
			getLogger().fine(
					new StringBuilder().append("Done create codeSet job id = ").append(job.getJobId()).toString());
		} catch (Exception e) {
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				getLogger().log(Level.SEVERE,
						new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString(), e);
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "jobs.facade.error.batchPublishOutput", vargs, e, bsession);
			}
		} finally {
			getLogger().log(Level.INFO, "Exit");
		}
		return (noError);
	}

}
