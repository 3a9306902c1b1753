/*
 * Runs a search-and-replace job over a master repository's items in two phases.
 * replaceAllMultiThreadJob reads the job's extra XML into search and replace settings and picks
 * one of three modes: a text or saved-set search, a remap of modified code set codes, or a rename
 * of extended-definition attribute names. It builds the matching item query, pages through item
 * IDs PAGE_SIZE at a time and sends each page as one batch message, keeping the settings in
 * ReplaceAllJobSetting under the job ID. replaceAllMultiThreadBatch later reads them back by job
 * ID to update, delete and validate the items. updateFinalizeMultiThread then sets the final
 * history status and closes the log writer that all phases share.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ReplaceAllJobSetting;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ItemBulkFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BbatchItemState;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomNodeExtAttrNameChangeObj;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.ExtendedDefinitionRepoInfo;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.EventHandlerProfile;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The instance fields carry one job's state between the steps of a method. The batch and finalize
 * methods overwrite them from ReplaceAllJobSetting on entry, so any values left from an earlier
 * call do not affect those methods.
 */
public class CatalogReplaceAllEngine {

	/**
	 * Component key passed as the first argument of every CatalogException built in this class.
	 * updateReplaceAllHistoryStatus passes the same text as a literal instead of this constant.
	 */
	protected static final String CATALOG_REPLACE_ALL_COMPONENT = "catalog.replaceAll";

	// default locale of replaceAll
	protected Locale locale = Locale.US;

	// encoding for Java
	protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");

	/**
	 * Shared configuration and message source. It is read at class load for the log path and the
	 * page size, and at run time for the localized log messages and the event handler profiles.
	 */
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	/**
	 * Log manager the static logger below is obtained from. It is shared by every instance, so
	 * server log lines from concurrent jobs and batches interleave.
	 */
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();

	/**
	 * Server-side logger, separate from the per-job log file that is written through
	 * logFileWriter.
	 */
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	/**
	 * Directory of the per-job log files. createLogWriter passes it through
	 * FileUtility.getValidPathString and appends the log file name from the job history.
	 */
	protected static String logPath = env.getConfig("syncIn.output.path");

	// The number of items retrieved each time will be based on the page size
	// which can be specify in the configuration properties
	protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));

	/**
	 * Stateless facades obtained once per class and shared by every job and batch that runs in
	 * this JVM.
	 */
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();

	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();

	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();

	/**
	 * Unlike most of the facades, this one comes from getNewInstance. The batch method calls
	 * replaceAllItems on this static instance but calls updateAllItems through
	 * RepositoryItemFacade.getInstance().
	 */
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();

	protected static UserPreferenceFacade userPreferenceFacade = UserPreferenceFacade.getInstance();

	protected static JobsFacade jobsFacade = JobsFacade.getInstance();

	/**
	 * Read before each item in the batch's item-state loop; when it is true the batch returns
	 * false at once. Nothing in this class sets it.
	 */
	protected boolean abortFlag = false;

	// Instance
	protected BjobHistory replaceAllHistoryVO;

	/**
	 * Session given to the constructor. The job method, history updates and localized messages use
	 * it. The batch method uses its own bsession1 argument for most calls, but passes this field
	 * when it reloads and validates items.
	 */
	protected Bsession bsession;

	/**
	 * Repository detail of the current job. The job method loads it from the job, and the batch
	 * and finalize methods read it from ReplaceAllJobSetting. getRepositoryName and every item
	 * query read it, so it must be set before them.
	 */
	protected MasterDetailObject masterRepository = null;

	/**
	 * Text to search for, taken from the SEARCH_VALUE element. In text mode it becomes the default
	 * value of each generated search condition and the search argument of replaceAllItems.
	 */
	protected String searchValue = null;

	/**
	 * Replacement text from the REPLACE_VALUE element. A value that matches the clear pattern in
	 * the job method, or a null value, is stored as the empty string.
	 */
	protected String replaceValue = null;

	/**
	 * Format attributes the replacement applies to. Text mode fills it from the XML attribute IDs
	 * and the modified-codes mode fills it from the repository mappings. Extended mode clears it
	 * and leaves it empty.
	 */
	protected ArrayList<BformatAttr> formatAttrList = new ArrayList<BformatAttr>();

	/**
	 * A non-empty value switches the job into one of the two code set modes, and switches each
	 * batch onto the path that reads a per-batch replacement map.
	 */
	protected String codeSetIdStr = null;
	/**
	 * Name of the code set. It is searched against the attribute that holds the code set name, so
	 * that only that code set's rows match.
	 */
	protected String codeSetName = null;

	/**
	 * Old code to new code, read from the M_OLD_i and M_NEW_i settings. It is null unless the
	 * modified-codes mode ran for this job.
	 */
	protected HashMap<String, String> modifiedCodesMap = null;

	/**
	 * One entry per selected node that has at least one attribute rename. Each entry pairs the
	 * node code with a map from the old attribute name to the new one. It is filled and read only
	 * in extended-definition mode.
	 */
	protected ArrayList<CustomNodeExtAttrNameChangeObj> customNodeExtAttrNameChangeObjList = new ArrayList<CustomNodeExtAttrNameChangeObj>();

	// This is used for logging the jobs actions performed when executing the
	// job. This can be viewed in the job history. Each job will have its own
	// specific log file
	protected PrintWriter logFileWriter = null;

	/**
	 * Source of the Hibernate sessions opened by the job method and by batch validation. Both
	 * close their session with closeIfLocal in a finally block.
	 */
	private static SessionFactory factory;

	/**
	 * The lock is static, so it makes storeJobHistory calls run one at a time across all instances
	 * in the JVM, not just within one engine.
	 */
	private static final Object historyLock = new Object(); // for update JobHistory

	/**
	 * Constructor of CatalogReplaceAllEngine.
	 * 
	 * @param bsession -
	 *            session information
	 */
	public CatalogReplaceAllEngine(Bsession bsession) {
		// Stores only the session. All job state is filled in later by whichever of the job, batch
		// or finalize methods is called.
		this.bsession = bsession;
	}

	/**
	 * Replace All items in the repository.
	 * 
	 * @param theBreplaceAllItemsHistory -
	 *            job history for this job
	 * @return boolean - <CODE> true </CODE> if batches were created OR <CODE>false</CODE> if nothing was done
	 * @throws CatalogException =
	 *             when the input is invalid or the ReplaceAll job fails
	 */
	public boolean replaceAllMultiThreadJob(BjobHistory theBreplaceAllItemsHistory) throws CatalogException {
		// The method returns false when it does nothing or finishes without sending batches. It
		// returns true when batches were sent, and also when an abort is seen after batch sending
		// has started.
		logger.log(Level.INFO, "Enter");

		// Starts as true. Each branch that ends with nothing sent sets it to false.
		boolean result = true;

		// Start time of the whole job. The batch.initialized message reports the milliseconds
		// elapsed since then.
		long jobStartTime = System.currentTimeMillis();

		// throw an exception if input param is invalid
		if (theBreplaceAllItemsHistory == null || theBreplaceAllItemsHistory.getBjob() == null
				|| theBreplaceAllItemsHistory.getBjob().getJobId() == null) {
			result = false;

			Object[] vargs = {};

			// This throw comes before the try block, so the finally block that closes the cursor,
			// session and JMS connection does not run for invalid input.
			throw new CatalogException(CATALOG_REPLACE_ALL_COMPONENT, "catalog.error.replaceAll", vargs, bsession);
		}

		CustomHibernateSession chSession = null;
		JMSConnectionCustomObj jmsConnectionCustomObj = null;

		try {

			// The session is opened here and closed with closeIfLocal in the finally block, which
			// also runs on every early return below.
			chSession = new CustomHibernateSession(factory);
			// getSession is called only for its side effect of opening the session. The returned
			// Session is not used in this method.
			chSession.getSession(); // create a new session

			// Get the job object
			Bjob job = theBreplaceAllItemsHistory.getBjob();

			// Job history for this job
			replaceAllHistoryVO = theBreplaceAllItemsHistory;

			// set the status of the job to running
			replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_RUNNING);

			// create a log file for this job
			logFileWriter = this.createLogWriter(true);

			// if job aborted, return
			if (checkAbortStatus()) {
				// update the job history status
				logger.log(Level.FINE, "abort after updating history status");
				// Stores the history with the RUNNING status set just above. The later abort
				// checks switch the status to ABORT_ATTEMPT before they store it.
				this.updateReplaceAllHistoryStatus();
				return false;
			}

			// get the request parameters
			// get a handle to the masterRepository Object which contains custom
			// attributes
			logger.log(Level.FINE, "Initialize replaceAll job settings");

			// masterRepository is loaded only when the job names a repository. getRepositoryName,
			// called just below, dereferences it.
			if (replaceAllHistoryVO.getBjob().getBmasterRepository() != null) {
				masterRepository = repositoryFacade.getMasterDetail(replaceAllHistoryVO.getBjob().getBmasterRepository()
						.getMasterRepositoryId(), bsession);
			}

			// The same start message, with the current time and the repository name, goes both to
			// the server log and to the job's own log file.
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.replaceAll.start", bsession),
					Calendar.getInstance().getTime(), getRepositoryName()));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.replaceAll.start", bsession), Calendar.getInstance().getTime(),
					getRepositoryName()));

			logger.log(Level.INFO, new StringBuilder().append("Begin ReplaceAllItems for : ").append(getRepositoryName()).toString());

			// Both maps receive every element whose name is not one of the known settings. In text
			// mode, formatAttrMap's values are parsed as format attribute IDs. extraDataMap serves
			// the code set modes, which look up the M_OLD_, SEL_CODE_ and ATTR_ keys in it.
			HashMap<String, String> formatAttrMap = new HashMap<String, String>();
			HashMap<String, String> extraDataMap = new HashMap<String, String>();

			// "1" adds one condition that is not tied to any attribute, and "2" adds one condition
			// per listed attribute. Any other value, including the empty default, adds no
			// condition.
			String subset = "";

			// Temporary item used only to hand the additional XML to ItemData for parsing. It is
			// never stored.
			BmasterRepositoryItem item = new BmasterRepositoryItem();

			// Settings are read from the children of each top-level element. For example, an
			// element named SEARCH_VALUE with the text abc sets searchValue to abc.
			String additionalXmlData = job.getAdditionalXmlData();

			String txtSearchConfigIdStr = "";
			String txtSearchConfigOpStr = "";

			ArrayList<String> txtSearchConfigAttrList = null;

			Long savedSetId = null;
			Long pendingRequestId = null;

			String codeSetModifiedCodedSizeStr = "";
			String codeSetSelCodeSizeStr = "";
			boolean hasCodeSetFlag = false;
			boolean hasCodeSetForExtendedFlag = false;

			// Matches a whole replace value such as "{Clear}", "[clear]" or "{clear]". A match
			// means the field is cleared.
			final String regExp = "^[\\{|\\[](Clear|clear)[\\}|\\]]$";

			// repo is dereferenced in the log line right away and again later for the code set
			// mappings and the event handler check.
			BmasterRepository repo = job.getBmasterRepository(); // repository is in this job that to be replaceAll-ed now
			logger.info("The value of repo in replaceAllMultiThreadJob() is - " + repo + " for repository id:"
					+ repo.getRepositoryId());
			// With no XML, every setting keeps its default: empty subset, null search and replace
			// values, no code set. That leads to text mode with no conditions.
			if (additionalXmlData != null && additionalXmlData.length() > 0) {

				item.setAttrData(additionalXmlData);

				// Get the ItemData
				ItemData itemData = new ItemData(item);

				Document currentDoc = itemData.getDoc();

				List<Content> currentChildren = currentDoc.getContent();
				// Only two levels are read: each element in the document content, then that
				// element's direct children. Anything nested deeper is ignored.
				for (Content currentElement : currentChildren) {
					if (currentElement instanceof Element) {

						Element elem = (Element) currentElement;

						List<Element> currentAttrs = elem.getChildren();

						for (Element attr : currentAttrs) {

							logger.log(Level.FINE, new StringBuilder().append("currentChild...").append(attr.getName()).append(
									" VALUE: ").append(attr.getValue()).toString());

							if (attr.getName().equals("SEARCH_VALUE")) {
								searchValue = attr.getValue();
							}

							else if (attr.getName().equals("REPLACE_VALUE")) {
								replaceValue = attr.getValue();
								// Worked cases: "new" is kept; "{Clear}" becomes "". A missing
								// REPLACE_VALUE element leaves the field at its earlier value.
								if (replaceValue != null && !replaceValue.matches(regExp)) {
									// keep the given replace value
								} else {
									replaceValue = ""; // clear
								}
							}

							else if (attr.getName().equals("SEARCH_ALL_SUBSET")) {
								subset = attr.getValue();
							} else if (attr.getName().equals("REPLACE_ALL_UI_TXT_SEARCH_CONFIG")) {
								txtSearchConfigIdStr = attr.getValue();
							} else if (attr.getName().equals("REPLACE_ALL_UI_TXT_SEARCH_OP_CONFIG")) {
								txtSearchConfigOpStr = attr.getValue();
							} else if (attr.getName().startsWith("REPLACE_ALL_UI_TXT_SEARCH_CONFIG_ATTR_VALUES")) {
								String txtSearchConfAttrStr = attr.getValue();
								if (txtSearchConfigAttrList == null) {
									txtSearchConfigAttrList = new ArrayList<String>();
								}
								txtSearchConfigAttrList.add(txtSearchConfAttrStr);
							}

							else if (attr.getName().equals("_SAVED_SET_ID")) {
								String savedSetIdStr = attr.getValue();
								// An ID that is not a number is only printed. savedSetId stays
								// null, so no saved set limits the search.
								if (savedSetIdStr != null && !savedSetIdStr.equals("")) {
									try {
										savedSetId = new Long(savedSetIdStr);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}

							else if (attr.getName().equals("_PENDING_REQUEST_ID")) {
								String idStr = attr.getValue();
								// Handled like the saved set ID: an ID that does not parse leaves
								// the search without a pending request.
								if (idStr != null && !idStr.equals("")) {
									try {
										pendingRequestId = new Long(idStr);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}

							else if (attr.getName().equals("CODE_SET_ID")) {
								codeSetIdStr = attr.getValue();
								// The code set modes start only when this element is present and
								// not empty. CODE_SET_NAME alone does not start them.
								if (codeSetIdStr != null && !codeSetIdStr.equals("")) {
									hasCodeSetFlag = true;
								}
							}

							else if (attr.getName().equals("CODE_SET_NAME")) {
								codeSetName = attr.getValue();
							}

							else if (attr.getName().equals("CODE_SET_MODIFIED_CODES_SIZE")) {
								codeSetModifiedCodedSizeStr = attr.getValue();
							}

							else if (attr.getName().equals("CODE_SET_SEL_CODES_SIZE")) {
								codeSetSelCodeSizeStr = attr.getValue();
							}

							else {
								// Unknown element names fall through to here. That is how the
								// M_OLD_/M_NEW_, SEL_CODE_ and ATTR_ keys, and the text-mode
								// attribute IDs, reach the maps.
								formatAttrMap.put(attr.getName(), attr.getValue());

								// keep copy of all the attributes including extended attributes dissected
								extraDataMap.put(attr.getName(), attr.getValue());
							}
						}
					}
				}
			}

			BsavedSet savedSetObj = null;
			// The saved set limits the text-mode search. If a UI search config also exists, a
			// temporary saved set combining both replaces it further down.
			if (savedSetId != null) {

				savedSetObj = SavedSetFacade.getNewInstance().getSavedSet(savedSetId, bsession);
			}

			BpendingRequest pendingRequestObj = null;
			if (pendingRequestId != null) {

				// The pending request is passed to every text-mode page query, together with the
				// saved set and the search config.
				pendingRequestObj = PendingRequestFacade.getNewInstance().getPendingRequestById(pendingRequestId, false, false,
						bsession);
			}

			// Returns null unless at least one encoded condition exists and is not the empty
			// placeholder. txtSearchConfigIdStr starts as "", so its non-null test always passes
			// here.
			BtextSearchConfig topTextSearchConfigObj = CatalogReplaceAllEngine.getTopTextSearchConfigObj(txtSearchConfigIdStr,
					txtSearchConfigOpStr, txtSearchConfigAttrList, bsession);

			BtextSearchConfig textSearchConfig = null;

			String codeSetNameSearchWhereCaluse = null;

			// Maps a format attribute ID to 1 when its repository mapping is searchable and to 0
			// otherwise. getWhereClauseForSearch uses 1 to build a column condition on F_<id>; any
			// other value, including a missing entry, gives an XML value condition.
			HashMap<Long, Long> fmtAttrIdToRelationalIndMap = new HashMap<Long, Long>();

			// selected codes mark an extended definition Code Set Replace All
			if (hasCodeSetFlag && codeSetSelCodeSizeStr != null && !codeSetSelCodeSizeStr.equals("")) {
				// A non-empty selected-codes size marks extended mode, even if it later turns out
				// not to be a positive number. In that case the extended branch fails the job.
				hasCodeSetForExtendedFlag = true;
			}

			// Modified-codes mode: a code set ID without selected codes. Both code set modes are
			// skipped when there is no code set ID, which leaves text mode.
			if (hasCodeSetFlag && hasCodeSetForExtendedFlag == false) {

				int codeSetModifiedCodedSize = 0;

				try {
					// An empty or non-numeric size becomes 0 and falls into the error path below.
					codeSetModifiedCodedSize = Integer.parseInt(codeSetModifiedCodedSizeStr);
				} catch (Exception e) {
					codeSetModifiedCodedSize = 0;
				}

				// The job fails before anything is sent: the ERROR status is stored, the log file
				// is closed and false is returned. The finally block still runs because this is
				// inside the try.
				if (codeSetModifiedCodedSize <= 0) {
					// update the job history status
					replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ERROR);
					this.updateReplaceAllHistoryStatus();

					// Log error and details to the log file
					writeLog(env.getMessageByLocale("catalog.replaceAll.failed", bsession));
					writeLog(MessageHelper.formatMessage("Invalid codeSetModifiedCodedSize = " + codeSetModifiedCodedSizeStr, "0", "0"));

					closeLog(); // close the file

					return false;
				}
				// Log job details to the log file
				writeLog(MessageHelper.formatMessage("The CodeSet: {0} - {1} modified detail code(s) ", codeSetName, String
						.valueOf(codeSetModifiedCodedSize)));
				String oldVal = "";
				String newVal = "";
				// pos always equals i, so the keys read are M_OLD_0 and M_NEW_0, then M_OLD_1 and
				// M_NEW_1, and so on. A repeated old code keeps the last new code, and a missing
				// key puts null into the map.
				int pos = 0;
				String posStr = "";

				modifiedCodesMap = new HashMap<String, String>();

				// Populate the modified codes map of old values to new values
				for (int i = 0; i < codeSetModifiedCodedSize; i++) {

					posStr = String.valueOf(pos);
					oldVal = extraDataMap.get("M_OLD_" + posStr);
					newVal = extraDataMap.get("M_NEW_" + posStr);

					modifiedCodesMap.put(oldVal, newVal);

					// Log job details to the log file
					writeLog(MessageHelper.formatMessage("The modified detail code: old code - {0}, new code - {1}", oldVal, newVal));

					pos++;

				}

				// Empties any attributes left from an earlier run on this instance before the
				// repository mappings are scanned.
				formatAttrList.clear();

				// The profile's format type decides which special function indicators the scan
				// below looks for.
				String formatType = repo.getBprofile().getFormatTypeCode();

				MasterRepositoryObject masterRepoObj = RepositoryFacade.getInstance().getMasterRepository(repo.getRepositoryId(),
						bsession);

				List<?> repoFmtAttrMappingList = masterRepoObj.getRepositoryFmtAttrMappingList();

				Iterator<?> repoFmtAttrMappingIterator = repoFmtAttrMappingList.iterator();
				BrepositoryFmtAttrMapping mapping = null;
				BformatAttr fmtAttr = null;
				boolean checkedFmtAttrCodeSetFlag = false;
				// For this format type: indicator 2 attributes are replaced, and the indicator 3
				// attribute supplies the code set name condition. Any attribute bound to this code
				// set is also replaced. If several indicator 3 mappings exist, the last one
				// decides the condition.
				if (formatType != null && formatType.equalsIgnoreCase("HIERARCHY_CATALOG")) {

					checkedFmtAttrCodeSetFlag = true;
					while (repoFmtAttrMappingIterator.hasNext()) {
						mapping = (BrepositoryFmtAttrMapping) repoFmtAttrMappingIterator.next();
						fmtAttr = mapping.getBformatAttr();
						if (fmtAttr.getSpecialFunctionInd() != null
								&& fmtAttr.getSpecialFunctionInd().longValue() == 2L) {
							formatAttrList.add(fmtAttr);
							// Records whether the mapping is searchable, so the code queries built
							// later choose a column condition (1) or an XML condition (0) for this
							// attribute.
							if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
							} else {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
							}
						} else if (fmtAttr.getSpecialFunctionInd() != null
								&& fmtAttr.getSpecialFunctionInd().longValue() == 3L) {

							if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
								// Search type 10 is passed for every code set condition in this
								// method. Only the column form uses it; the XML form always
								// compares for an exact value.
								codeSetNameSearchWhereCaluse = getWhereClauseForSearch(new Long(1), fmtAttr, codeSetName, 10);

							} else {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
								codeSetNameSearchWhereCaluse = getWhereClauseForSearch(new Long(0), fmtAttr, codeSetName, 10);
							}
						} else if (fmtAttr.getBcodeSet() != null && fmtAttr.getBcodeSet().getCodeSetId() != null
								&& fmtAttr.getBcodeSet().getCodeSetId().toString().equals(codeSetIdStr)) {
							formatAttrList.add(fmtAttr);

							if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
							} else {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
							}
						}
					}
				} else if (formatType != null && formatType.equalsIgnoreCase("CODE_SET_METADATA")) {

					// Works like the hierarchy scan, with indicator 66 for replaced attributes and
					// 73 for the code set name attribute.
					checkedFmtAttrCodeSetFlag = true;
					while (repoFmtAttrMappingIterator.hasNext()) {
						mapping = (BrepositoryFmtAttrMapping) repoFmtAttrMappingIterator.next();
						fmtAttr = mapping.getBformatAttr();

						if (fmtAttr.getSpecialFunctionInd() != null
								&& fmtAttr.getSpecialFunctionInd().longValue() == 66L) {
							formatAttrList.add(fmtAttr);
							if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
							} else {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
							}
						} else if (fmtAttr.getSpecialFunctionInd() != null
								&& fmtAttr.getSpecialFunctionInd().longValue() == 73L) {
							if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
								codeSetNameSearchWhereCaluse = getWhereClauseForSearch(new Long(1), fmtAttr, codeSetName, 10);

							} else {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
								codeSetNameSearchWhereCaluse = getWhereClauseForSearch(new Long(0), fmtAttr, codeSetName, 10);
							}
						} else if (fmtAttr.getBcodeSet() != null && fmtAttr.getBcodeSet().getCodeSetId() != null
								&& fmtAttr.getBcodeSet().getCodeSetId().toString().equals(codeSetIdStr)) {
							formatAttrList.add(fmtAttr);

							if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
							} else {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
							}
						}
					}
				}

				// Runs only when the format type matched neither case. The iterator is still
				// unused in that case, so every mapping is scanned, and only attributes bound to
				// this code set ID are collected.
				if (checkedFmtAttrCodeSetFlag == false) {
					while (repoFmtAttrMappingIterator.hasNext()) {
						mapping = (BrepositoryFmtAttrMapping) repoFmtAttrMappingIterator.next();
						fmtAttr = mapping.getBformatAttr();

						if (fmtAttr.getBcodeSet() != null && fmtAttr.getBcodeSet().getCodeSetId() != null
								&& fmtAttr.getBcodeSet().getCodeSetId().toString().equals(codeSetIdStr)) {
							formatAttrList.add(fmtAttr);

							if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
							} else {
								fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
							}
						}
					}
				}
			}

			// Extended-definition mode. Instead of remapping codes, it renames attribute names
			// under selected nodes.
			if (hasCodeSetFlag == true && hasCodeSetForExtendedFlag == true) {

				// extended definition validation
				int codeSetSelCodeSize = 0;

				try {
					// An empty or non-numeric size becomes 0 and fails the job below, the same way
					// as in the modified-codes mode.
					codeSetSelCodeSize = Integer.parseInt(codeSetSelCodeSizeStr);
				} catch (Exception e) {
					codeSetSelCodeSize = 0;
				}

				// Same failure handling as above: the ERROR status is stored, the log is closed
				// and false is returned, with nothing sent.
				if (codeSetSelCodeSize <= 0) {
					// update the job history status
					replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ERROR);
					this.updateReplaceAllHistoryStatus();

					// Log error and details to the log file
					writeLog(env.getMessageByLocale("catalog.replaceAll.failed", bsession));
					writeLog(MessageHelper.formatMessage("Invalid codeSetSelCodeSizeStr = " + codeSetSelCodeSizeStr, "0", "0"));

					closeLog(); // close the file

					return false;
				}

				// Log job details to the log file
				writeLog(MessageHelper.formatMessage("The CodeSet: {0} - {1} selected detail code(s) ", codeSetName, String
						.valueOf(codeSetSelCodeSizeStr)));

				String oldVal = "";
				String newVal = "";
				String posStr = "";
				String curChangeAttrSizeStr = "";

				long curChangeAttrSize = 0;

				CustomNodeExtAttrNameChangeObj customNodeExtAttrNameChangeObj = null;
				HashMap<String, String> curModifiedAttrNameMap = null;

				// Populate the modified attribute names of each selected node
				for (int i = 0; i < codeSetSelCodeSize; i++) {
					customNodeExtAttrNameChangeObj = new CustomNodeExtAttrNameChangeObj();

					posStr = String.valueOf(i);
					customNodeExtAttrNameChangeObj.setCodeVal(extraDataMap.get("SEL_CODE_" + posStr));

					curChangeAttrSizeStr = extraDataMap.get("SEL_CODE_ATTR_SIZE_" + posStr);

					try {
						curChangeAttrSize = Long.parseLong(curChangeAttrSizeStr);
					} catch (Exception e) {
						curChangeAttrSize = 0;
					}

					// A node whose attribute size is zero or does not parse is left out of the
					// list, so no query is ever made for it.
					if (curChangeAttrSize != 0) {

						curModifiedAttrNameMap = new HashMap<String, String>();
						customNodeExtAttrNameChangeObj.setExtAttrNameChangeMap(curModifiedAttrNameMap);
						// Populate the map of old attribute names to new attribute names
						for (int j = 0; j < curChangeAttrSize; j++) {

							oldVal = extraDataMap.get("ATTR_O_" + posStr + "_" + String.valueOf(j));
							newVal = extraDataMap.get("ATTR_N_" + posStr + "_" + String.valueOf(j));

							curModifiedAttrNameMap.put(oldVal, newVal);

							// Log job details to the log file
							writeLog(MessageHelper.formatMessage("on node: " + customNodeExtAttrNameChangeObj.getCodeVal()
									+ " The modified attr name: old name - {0}, new name - {1}", oldVal, newVal));
						}

						customNodeExtAttrNameChangeObjList.add(customNodeExtAttrNameChangeObj);
					}
				}

			}

			// Text mode builds an in-memory search config from the subset and attribute settings.
			// It is passed as textSearchConfig to every page query.
			if (!hasCodeSetFlag) {
				textSearchConfig = new BtextSearchConfig();

				ProfileFacade profileFacade = ProfileFacade.getInstance();

				textSearchConfig = new BtextSearchConfig();
				Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet<BtextSearchConfigAttr>();

				textSearchConfig.setBmasterRepository(job.getBmasterRepository());
				textSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
				textSearchConfig.setAndOrInd(new Long(1));
				textSearchConfig.setAdvancedInd(new Long(0));

				// Each condition gets the current value and then the counter drops, so the IDs are
				// 0, -1, -2 and so on, distinct within the set. For example, subset "2" with two
				// attributes gives 0 and -1.
				int fakeId = 0;

				// A null format attribute means the search value is not tied to a single
				// attribute.
				if (subset.equals("1")) // Whole Repository where condition is only for the values of all the format attributes
				{
					BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
					searchConfigAttr.setTextSearchConfigAttrId(new Long(fakeId--));
					searchConfigAttr.setBformatAttr(null);
					searchConfigAttr.setSearchTypeCode(new Long(0));
					searchConfigAttr.setDefaultValue(searchValue);
					searchConfigAttrSet.add(searchConfigAttr);
				}

				if (formatAttrMap != null && formatAttrMap.keySet().size() > 0) {
					Set<String> formatAttrKeys = formatAttrMap.keySet();
					Iterator<String> formatAttrKeysIterator = formatAttrKeys.iterator();
					while (formatAttrKeysIterator.hasNext()) {
						String formatAttrKey = formatAttrKeysIterator.next();

						// The element's text must be a numeric format attribute ID. A non-numeric
						// value throws NumberFormatException, and the outer catch turns it into a
						// failed job.
						Long formatAttrId = new Long(formatAttrMap.get(formatAttrKey));

						// Getting the format attribute object from the format id
						BformatAttr formatAttr = profileFacade.getFormatAttr(formatAttrId, bsession);

						// IDs with no format attribute are skipped without an error.
						if (formatAttr != null) {

							// Every attribute found is replaced whatever the subset, because
							// replaceAllItems receives this list. Subset "2" additionally limits
							// the search to these attributes.
							formatAttrList.add(formatAttr);

							if (subset.equals("2")) // User Defined Subset
							{
								BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
								searchConfigAttr.setTextSearchConfigAttrId(new Long(fakeId--));
								searchConfigAttr.setBformatAttr(formatAttr);
								searchConfigAttr.setSearchTypeCode(new Long(0));
								searchConfigAttr.setDefaultValue(searchValue);
								searchConfigAttrSet.add(searchConfigAttr);
							}
						}
					}
				}
			}

			// Becomes true only when the repository allows event handlers and some store-item
			// handler targets this repository by name, compared without case. The flag is passed
			// to every update or delete in the batches.
			boolean triggerExternalFunction = false;
			// Replace All with External function trigger
			try {

				// The repository detail is loaded again by repository ID just for the event
				// handler check. It is not stored in masterRepository.
				MasterDetailObject mro = RepositoryFacade.getInstance().getMasterDetail(repo.getRepositoryId(), bsession);
				logger.info("The value of mro in replaceAllMultiThreadJob() is - " + mro + " for repository id:"
						+ mro.getMasterRepository().getRepositoryId());
				if (env.isAllowEventHandlerForRepo(mro.getEventHandlerProfile())) {

					logger.info("The value of isAllowEventHandlerForRepo in replaceAllMultiThreadJob() is - "
							+ env.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()) + " for repository id:"
							+ mro.getMasterRepository().getRepositoryId());

					HashMap<?, ?> eventHandlers = env.getEventHandlerProfiles();
					if (null != eventHandlers && !eventHandlers.isEmpty()) {
						Iterator<?> ehIt = eventHandlers.values().iterator();
						EventHandlerProfile ehp;
						while (ehIt.hasNext()) {
							ehp = (EventHandlerProfile) ehIt.next();
							// The name compared is masterRepository's, not mro's. Any exception in
							// this block, including a missing repository, only leaves the flag
							// false and lets the job go on.
							if (ehp.getEventTypeCode().longValue() == EPIMConstants.EVENT_TYPE_CODE_STORE_ITEM.longValue()
									&& ehp.getTargetRepository().equalsIgnoreCase(masterRepository.getMasterRepository().getName())) {

								// as long as the target repo is the matched, it will trigger the store event handler
								// for all the string values of matched attributes
								triggerExternalFunction = true;

								break;
							}
						}
					}
				}

			} catch (Exception ex) {
				logger.severe(ex);
				triggerExternalFunction = false;
			}

			// store replaceAll job settings for later retrieval to process batch
			ReplaceAllJobSetting.getInstance().setReplaceAllJobSetting(replaceAllHistoryVO.getBjob().getJobId(), replaceAllHistoryVO,
					masterRepository, searchValue, replaceValue, formatAttrList, codeSetIdStr, codeSetName, modifiedCodesMap,
					triggerExternalFunction, logFileWriter);

			String formatTypeCode = null;

			// Read only for logging and for the catalog lookup below.
			Bprofile bProfile = masterRepository.getMasterRepository().getBprofile();
			logger.log(Level.FINE, new StringBuilder().append("profileId = ").append(bProfile.getProfileId()).toString());

			formatTypeCode = bProfile.getFormatTypeCode();

			CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);

			// if job aborted, return
			if (checkAbortStatus()) {
				// update the job history status
				logger.log(Level.FINE, "abort after updating history status");
				// An abort seen after setup is stored as ABORT_ATTEMPT, unlike the first check.
				// updateFinalizeMultiThread later turns that into ABORTED.
				replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ABORT_ATTEMPT);
				this.updateReplaceAllHistoryStatus();
				return false;
			}

			// query data
			int startRow = 1;
			// Rows are 1-based and inclusive. With PAGE_SIZE 50, the pages cover rows 1-50, then
			// 51-100, and so on.
			int endRow = PAGE_SIZE;

			logger.log(Level.FINE, new StringBuilder().append("Query data from startRow = ").append(startRow).append(" to endRow = ")
					.append(endRow).toString());

			// One JMS connection carries every batch message of this job. The finally block closes
			// it.
			jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
			CustomRepositoryItemList repoList = null;

			if (!hasCodeSetFlag) {
				boolean isTempSavedSetFlag = false;
				// When the UI search config exists, a temporary saved set is built from it
				// combined with the given saved set. That temporary set then replaces savedSetObj
				// for the page queries.
				if (topTextSearchConfigObj != null) {
					// If both savedSet and text search config find out items in both criteria and the result is items in both.

					long startTime = System.currentTimeMillis();
					// create a temp savedSet
					String savedSetName = "Temp_ReplaceAll_SavedSet_" + String.valueOf(System.currentTimeMillis());
					try {

						ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
						textSearchConfigList.add(topTextSearchConfigObj);

						ArrayList<BsavedSet> savedSetList = null;

						if (savedSetObj != null) {
							savedSetList = new ArrayList<BsavedSet>();
							savedSetList.add(savedSetObj);
						}

						List<BpendingRequest> pendingRequestList = null;

						boolean isTemporarySavedSet = true;

						// The temporary flag is true. The set is deleted further down once the
						// pages have been sent or the job is aborted.
						savedSetObj = repositoryDataFacade.createSavedSetFromItemSearch(masterRepository, textSearchConfigList,
								savedSetList, pendingRequestList, isTemporarySavedSet, bsession);

					} catch (Exception ex) {
						ex.printStackTrace();
						logger.severe(ex);
						// The exception goes to the outer catch blocks, which fail the job and
						// close the log.
						throw ex;
					}
					logger.log(Level.FINE, new StringBuilder().append("create a temp savedSet: ").append(savedSetName).append(
							" pTime=").append(System.currentTimeMillis() - startTime).toString());

					// Marks the set as temporary, so cleanTempSavedSet deletes only a set created
					// here and never the user's original saved set.
					if (savedSetObj != null) {
						isTempSavedSetFlag = true;
					}

				}
				// The first page also supplies getTotalRows, the full match count that bounds the
				// paging loop.
				repoList = CatalogUpdateAllEngine.repositoryDataFacade.getItemIdList(masterRepository, null, savedSetObj,
						pendingRequestObj, textSearchConfig, null, true, startRow, endRow, bsession);

				// this count will be used to assign the batch IDs/sequence numbers to the batches of items that are sent over the
				// Bus
				long batchId = 0;

				// if job aborted, return
				if (checkAbortStatus()) {
					// update the job history status
					logger.log(Level.FINE, "abort after updating history status");
					replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ABORT_ATTEMPT);
					this.updateReplaceAllHistoryStatus();

					// now close the open cursor on the db side
					try {

						logger.log(Level.INFO, "close cursor");
						// A failure to close the cursor is ignored. The finally block tries to
						// close it again anyway.
						repositoryDataFacade.closeOpenCursor(bsession);
					} catch (CatalogException e) {
					}
					// now if the temp savedset is created then delete the temp saved set
					if (isTempSavedSetFlag && savedSetObj != null) {
						cleanTempSavedSet(savedSetObj, bsession);
					}

					return false;
				}

				// start the looping and firing JMS messages
				if (repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows().longValue() > 0) {
					replaceAllHistoryVO.setTotalItems(repoList.getTotalRows());
					long totalItems = repoList.getTotalRows().longValue();

					logger.log(Level.INFO, new StringBuilder().append("totalItems = ").append(replaceAllHistoryVO.getTotalItems())
							.toString());

					// store count in history object
					this.updateReplaceAllHistoryStatus();

					// Store job settings
					logger.log(Level.INFO, "Store replaceAll job settings");
					ReplaceAllJobSetting.getInstance().setReplaceAllJobSetting(replaceAllHistoryVO.getBjob().getJobId(),
							replaceAllHistoryVO, masterRepository, searchValue, replaceValue, formatAttrList, codeSetIdStr, codeSetName,
							modifiedCodesMap, triggerExternalFunction, logFileWriter);

					logger.log(Level.FINE, "Start loop through batches");

					int numRowsProcessed = 0;

					// Example with 120 matches and PAGE_SIZE 50: startRow goes 1, 51, 101 and then
					// 151, which ends the loop after three pages and three batches.
					while (repoList != null && startRow <= totalItems) {
						logger.log(Level.FINE, new StringBuilder().append("loop startRow").append(startRow).toString());

						// store the batch object with a status of created
						ArrayList<Long> itemList = repoList.getItemsIdList();

						if (itemList != null && itemList.size() > 0) {

							// Counts item IDs sent, not items actually changed. It only decides
							// whether any batch was sent at all.
							numRowsProcessed = numRowsProcessed + itemList.size();

							// Batch IDs start at 1 and increase only for non-empty pages. The
							// batch method uses the job ID and batch ID pair to find per-batch
							// data.
							batchId++;

							logger.log(Level.FINE, new StringBuilder().append("Send notification of batchid = ").append(batchId)
									.toString());
							// Sends the page's item IDs as one batch on the shared connection,
							// tagged with the job ID and this batch ID.
							JobsFacade.getInstance().sendBatchMessage(replaceAllHistoryVO.getBjob().getJobId(), 29,
									new Long(batchId), itemList, bsession, jmsConnectionCustomObj);
						}

						// stop sending batches once the job is aborted
						if (checkAbortStatus()) {

							try {
								// Marks the job aborted in the settings store. The batch method
								// checks isAborted before and during its work, so batches that are
								// still queued stop there.
								ReplaceAllJobSetting.getInstance().abort(replaceAllHistoryVO.getBjob().getJobId());
							} catch (Exception e) {
							}
							if (isTempSavedSetFlag && savedSetObj != null) {
								cleanTempSavedSet(savedSetObj, bsession);
							}

							// Returns true because some batches may already have been sent. The
							// history status is not changed on this path.
							return true;

						}

						this.flushLog();

						// query data
						startRow = endRow + 1;
						endRow = endRow + PAGE_SIZE;

						logger.log(Level.FINE, new StringBuilder().append("Processed ").append(batchId).append(" batches with ").append(
								startRow).append(" items out of ").append(totalItems).append(" items").toString());
						logger.log(Level.FINE, new StringBuilder().append("Query data from startRow = ").append(startRow).append(
								" to endRow = ").append(endRow).toString());

						repoList = CatalogUpdateAllEngine.repositoryDataFacade.getItemIdList(masterRepository, null, savedSetObj,
								pendingRequestObj, textSearchConfig, null, true, startRow, endRow, bsession);

						logger.log(Level.FINE, new StringBuilder().append("Loop to startRow = ").append(startRow).toString());

					}

					// The total was positive but every page was empty, so no batch was sent. The
					// job is marked completed, the log is closed and false is returned.
					if (numRowsProcessed == 0) {
						replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_COMPLETED);

						// set completed messages
						this.writeLog(env.getMessageByLocale("catalog.replaceAll.success", bsession));

						Object[] obj = {String.valueOf(replaceAllHistoryVO.getProcessingCount()),
								String.valueOf(replaceAllHistoryVO.getTotalItems())};
						writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.replaceAll.processed", bsession), obj));

						this.updateReplaceAllHistoryStatus();

						logger.log(Level.FINE, "flush log");

						this.flushLog();

						logger.log(Level.FINE, "close log");

						this.closeLog(); // close the file
						result = false;
					}

					logger.log(Level.FINE, new StringBuilder().append("Loop end at startRow = ").append(startRow).toString());

					logger.log(Level.FINE, "flush log");

					// Message arguments: the current time, the number of batches sent, and the
					// milliseconds since the job started.
					Object[] objIntitialized = {Calendar.getInstance().getTime(), String.valueOf(batchId),
							String.valueOf((System.currentTimeMillis() - jobStartTime))};
					logger.log(Level.INFO, MessageHelper.formatMessage(env
							.getMessageByLocale("catalog.batch.initialized", bsession), objIntitialized));
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession),
							objIntitialized));
					this.flushLog();

				} else {
					// set completed messages
					this.replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_COMPLETED);

					// No matching items: the job completes at once, and false tells the caller
					// that no batches will follow.
					this.writeLog(env.getMessageByLocale("catalog.replaceAll.success", bsession));
					Object[] obj = {String.valueOf(replaceAllHistoryVO.getProcessingCount()),
							String.valueOf(replaceAllHistoryVO.getTotalItems())};
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.replaceAll.processed", bsession), obj));

					this.updateReplaceAllHistoryStatus();

					logger.log(Level.FINE, "flush log");

					this.flushLog();
					logger.log(Level.FINE, "close log");
					this.closeLog(); // close the file
					result = false;
				}

				// The batches carry item IDs rather than a saved set reference, so the temporary
				// set can be deleted once every page has been sent.
				if (isTempSavedSetFlag && savedSetObj != null) {
					cleanTempSavedSet(savedSetObj, bsession);
				}

			}

			else if (!hasCodeSetForExtendedFlag) {

				// the multi values search based on the modified code set codes
				StringBuffer startWhereCaluseForAllCodeBuf = null;

				// With no attribute to search, the method returns false without changing the
				// status or closing the log.
				if (this.formatAttrList.size() > 0) {

					Iterator<BformatAttr> fmtAttIterator = null;
					BformatAttr curFmtAttr = null;

					String searchValue1 = "";
					// Builds one clause that matches any old code in any attribute. For example,
					// codes A and B with attributes F_1 (searchable) and F_2 give the condition
					// for F_1 and A OR the XML condition for F_2 and A, then OR the same two for
					// B.
					Iterator<String> searchValIter = this.modifiedCodesMap.keySet().iterator();

					StringBuffer textSearchWhereCaluseForOneCodeBuf = null;

					while (searchValIter.hasNext()) {

						searchValue1 = searchValIter.next();

						// Blank or null old codes add nothing to the clause.
						if (searchValue1 != null && !searchValue1.equals("")) {

							textSearchWhereCaluseForOneCodeBuf = null;

							fmtAttIterator = this.formatAttrList.iterator();
							while (fmtAttIterator.hasNext()) {
								curFmtAttr = fmtAttIterator.next();

								if (textSearchWhereCaluseForOneCodeBuf != null) {
									textSearchWhereCaluseForOneCodeBuf.append(" OR ");
								} else {
									textSearchWhereCaluseForOneCodeBuf = new StringBuffer();
								}

								textSearchWhereCaluseForOneCodeBuf.append(CatalogReplaceAllEngine.getWhereClauseForSearch(fmtAttrIdToRelationalIndMap
										.get(curFmtAttr.getFormatAttrId()), curFmtAttr, searchValue1, 10));

							} // while ( fmtAttIterator.hasNext() )

							if (textSearchWhereCaluseForOneCodeBuf != null) {
								if (startWhereCaluseForAllCodeBuf == null) {
									startWhereCaluseForAllCodeBuf = new StringBuffer();
								} else {
									startWhereCaluseForAllCodeBuf.append(" OR ");
								}
								startWhereCaluseForAllCodeBuf.append(textSearchWhereCaluseForOneCodeBuf.toString());
							}

						}

					} // while ( searchValIter.hasNext() )
					String startWhereClauseForEachCode = "";
					String startWhereCaluseForAllStr = "";

					if (startWhereCaluseForAllCodeBuf != null && startWhereCaluseForAllCodeBuf.length() > 0) {
						logger.fine("relationalWhereCaluseForAllCodeBuf = " + startWhereCaluseForAllCodeBuf.toString());

						// The code set name condition is prepended as "<name condition> AND (<all
						// codes>)", so only this code set's rows match.
						if (codeSetNameSearchWhereCaluse != null && !codeSetNameSearchWhereCaluse.equals("")) {
							startWhereCaluseForAllStr = codeSetNameSearchWhereCaluse + " AND (" + startWhereCaluseForAllCodeBuf.toString()
									+ ")";

						} else {

							startWhereCaluseForAllStr = startWhereCaluseForAllCodeBuf.toString();
						}

						startRow = 1;
						endRow = PAGE_SIZE;

						// This combined query only finds out whether anything matches. Its pages
						// are not sent; the per-attribute and per-code queries below produce the
						// batches.
						repoList = RepositoryDataFacade.getInstance().getItemIdList(masterRepository, null, null,
								startWhereCaluseForAllStr, null, null, "", startRow, endRow, bsession);

						// this count will be used to assign the batch IDs/sequence numbers to the batches of items that are sent over
						// the Bus
						long batchId = 0;

						// if job aborted, return
						if (checkAbortStatus()) {
							// update the job history status
							logger.log(Level.FINE, "abort after updating history status");
							replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ABORT_ATTEMPT);
							this.updateReplaceAllHistoryStatus();

							// now close the open cursor on the db side
							try {

								logger.log(Level.INFO, "close cursor");
								repositoryDataFacade.closeOpenCursor(bsession);
							} catch (CatalogException e) {
								e.printStackTrace();
							}

							return false;
						}

						// start the looping and firing JMS messages
						if (repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows().longValue() > 0) {
							replaceAllHistoryVO.setTotalItems(repoList.getTotalRows());

							logger.log(Level.INFO, new StringBuilder().append("totalItems = ").append(
									replaceAllHistoryVO.getTotalItems()).toString());

							// store count in history object
							updateReplaceAllHistoryStatus();

							logger.log(Level.INFO, "Store replaceAll job settings");
							ReplaceAllJobSetting.getInstance().setReplaceAllJobSetting(replaceAllHistoryVO.getBjob().getJobId(),
									replaceAllHistoryVO, masterRepository, searchValue, replaceValue, formatAttrList, codeSetIdStr,
									codeSetName, modifiedCodesMap, triggerExternalFunction, logFileWriter);

							// start looping through the import batches

							logger.log(Level.FINE, "Start loop through batches");

							int numRowsProcessed = 0;

							long eachTotalItems = 0;
							HashMap<String, String> batchReplaceFmtAttrIdToValueMap = null;

							// Each pair of attribute and old code is queried on its own. That way
							// each batch holds one replacement, F_<attribute id> mapped to the new
							// code, which the batch method reads back.
							fmtAttIterator = this.formatAttrList.iterator();
							while (fmtAttIterator.hasNext()) {
								curFmtAttr = fmtAttIterator.next();

								searchValIter = this.modifiedCodesMap.keySet().iterator();

								while (searchValIter.hasNext()) {

									searchValue1 = searchValIter.next();

									startWhereClauseForEachCode = CatalogReplaceAllEngine.getWhereClauseForSearch(fmtAttrIdToRelationalIndMap
											.get(curFmtAttr.getFormatAttrId()), curFmtAttr, searchValue1, 10);

									if (codeSetNameSearchWhereCaluse != null && !codeSetNameSearchWhereCaluse.equals("")) {
										startWhereClauseForEachCode = codeSetNameSearchWhereCaluse + " AND (" + startWhereClauseForEachCode
												+ ")";
									}

									startRow = 1;
									endRow = PAGE_SIZE;

									repoList = RepositoryDataFacade.getInstance().getItemIdList(masterRepository, null, null,
											startWhereClauseForEachCode, null, null, "", startRow, endRow, bsession);

									eachTotalItems = 0;

									if (repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows().longValue() > 0) {
										eachTotalItems = repoList.getTotalRows().longValue();
									}

									// All pages for the current pair are collected first, and
									// their batches are sent only after that pair's paging ends.
									ArrayList<ArrayList<Long>> itemIdListList = new ArrayList<ArrayList<Long>>();

									while (repoList != null && startRow <= eachTotalItems) {

										logger.log(Level.FINE, new StringBuilder().append("loop startRow").append(startRow).toString());

										// store the batch object with a status of created
										ArrayList<Long> itemList = repoList.getItemsIdList();

										if (itemList != null && itemList.size() > 0) {

											itemIdListList.add(itemList);
										}

										// loop without processing until abort flag is set and return
										if (checkAbortStatus()) {

											try {
												ReplaceAllJobSetting.getInstance().abort(replaceAllHistoryVO.getBjob().getJobId());
											} catch (Exception e) {
											}

											// Returns true without storing a status. The finally
											// block still closes the cursor, the session and the
											// JMS connection.
											return true;

										}

										this.flushLog();

										// query data
										startRow = endRow + 1;
										endRow = endRow + PAGE_SIZE;

										repoList = RepositoryDataFacade.getInstance().getItemIdList(masterRepository, null, null,
												startWhereClauseForEachCode, null, null, "", startRow, endRow, bsession);

										logger.log(Level.FINE, new StringBuilder().append("Loop to startRow = ").append(startRow)
												.toString());

									} // while ( repoList != null && startRow <= eachTotalItems )

									if (itemIdListList.size() > 0) {
										ArrayList<Long> curItemIdList = null;

										Iterator<ArrayList<Long>> iterator = itemIdListList.iterator();
										while (iterator.hasNext()) {

											curItemIdList = iterator.next();

											if (curItemIdList != null && curItemIdList.size() > 0) {

												numRowsProcessed = numRowsProcessed + curItemIdList.size();

												batchId++;

												batchReplaceFmtAttrIdToValueMap = new HashMap<String, String>();

												// The value is the new code for this old code. The
												// marker "|D|E|L|" makes the batch method delete
												// items or empty the attribute instead of writing a
												// value.
												batchReplaceFmtAttrIdToValueMap.put("F_" + curFmtAttr.getFormatAttrId().toString(),
														this.modifiedCodesMap.get(searchValue1));

												// Stored before the message is sent, so the batch
												// method can find the map when it looks up this job
												// and batch ID.
												ReplaceAllJobSetting.getInstance().setBatchReplaceFmtAttrIdToValueMap(
														replaceAllHistoryVO.getBjob().getJobId(), new Long(batchId),
														batchReplaceFmtAttrIdToValueMap);

												logger.log(Level.FINE, new StringBuilder().append("Send notification of batchid = ")
														.append(batchId).toString());

												JobsFacade.getInstance().sendBatchMessage(replaceAllHistoryVO.getBjob().getJobId(), 29,
														new Long(batchId), curItemIdList, bsession, jmsConnectionCustomObj);
											}

										}

									}

								} // while ( searchValIter.hasNext() )

								// Runs once per attribute with the running total. It completes the
								// job and closes the log only while no batch at all has been sent.
								if (numRowsProcessed == 0) {
									replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_COMPLETED);

									// set completed messages
									this.writeLog(env.getMessageByLocale("catalog.replaceAll.success", bsession));

									Object[] obj = {String.valueOf(replaceAllHistoryVO.getProcessingCount()),
											String.valueOf(replaceAllHistoryVO.getTotalItems())};
									writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.replaceAll.processed",
											bsession), obj));

									this.updateReplaceAllHistoryStatus();

									logger.log(Level.FINE, "flush log");

									this.flushLog();

									logger.log(Level.FINE, "close log");

									this.closeLog(); // close the file

									result = false;
								}

								logger.log(Level.FINE, new StringBuilder().append("Loop end at startRow = ").append(startRow)
										.toString());
								logger.log(Level.FINE, "flush log");

								// Logged again after each attribute, with the batch count reached
								// so far.
								Object[] objIntitialized = {Calendar.getInstance().getTime(), String.valueOf(batchId),
										String.valueOf((System.currentTimeMillis() - jobStartTime))};
								logger.log(Level.INFO, MessageHelper.formatMessage(env
										.getMessageByLocale("catalog.batch.initialized", bsession), objIntitialized));
								writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession),
										objIntitialized));
								this.flushLog();

							} // while ( fmtAttIterator.hasNext() )

						} else {
							// no matched result
							this.replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_COMPLETED);

							// The combined query found nothing, so no batch is sent and the job
							// completes at once.
							this.writeLog(env.getMessageByLocale("catalog.replaceAll.success", bsession));
							Object[] obj = {String.valueOf(replaceAllHistoryVO.getProcessingCount()),
									String.valueOf(replaceAllHistoryVO.getTotalItems())};
							writeLog(MessageHelper
									.formatMessage(env.getMessageByLocale("catalog.replaceAll.processed", bsession), obj));

							this.updateReplaceAllHistoryStatus();

							logger.log(Level.FINE, "flush log");

							this.flushLog();

							logger.log(Level.FINE, "close log");

							this.closeLog(); // close the file

							result = false;
						}

					} else {
						// no matched results
						logger.fine("textSearchWhereCaluseForAllCodeBuf is null ");
					}
				} else {

					// No attribute is bound to this code set, so nothing is searched or sent.
					result = false;
				}
			} else {

				// Extended mode replaces no values from the list, so it stays empty. It is still
				// stored in the settings.
				formatAttrList.clear();

				MasterRepositoryObject masterRepoObj = RepositoryFacade.getInstance().getMasterRepository(repo.getRepositoryId(),
						bsession);

				List<?> repoFmtAttrMappingList = masterRepoObj.getRepositoryFmtAttrMappingList();

				Iterator<?> repoFmtAttrMappingIterator = repoFmtAttrMappingList.iterator();
				BrepositoryFmtAttrMapping mapping = null;

				BformatAttr fmtAttr = null;
				BformatAttr extAttrNameFmtAttr = null;
				BformatAttr extNodeFmtAttr = null;
				BformatAttr extCodeSetNameFmtAttr = null;

				// get extend defintion setup object

				ExtendedDefinitionRepoInfo extendedDefinitionRepoInfo = new ExtendedDefinitionRepoInfo(bsession);

				// When the configured extended-definition repository is this one, the name, node
				// and code set name attributes come from it, and every mapping's searchable flag
				// is recorded.
				if (extendedDefinitionRepoInfo.getRepoObj() != null
						&& extendedDefinitionRepoInfo.getRepoObj().getMasterRepository().getRepositoryId().longValue() == repo
								.getRepositoryId().longValue()) {
					extAttrNameFmtAttr = extendedDefinitionRepoInfo.getAttributeNameFmtAttrObj();
					extNodeFmtAttr = extendedDefinitionRepoInfo.getTaxonomyNodeFmtAttrObj();
					extCodeSetNameFmtAttr = extendedDefinitionRepoInfo.getTaxonomyFmtAttrObj();

					// get all searchable ind so dont' need to detect one by one
					while (repoFmtAttrMappingIterator.hasNext()) {
						mapping = (BrepositoryFmtAttrMapping) repoFmtAttrMappingIterator.next();
						fmtAttr = mapping.getBformatAttr();
						if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
							fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
						} else {
							fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
						}
					}

					// The code set name condition uses the searchable flag of the taxonomy
					// attribute recorded in the loop above.
					codeSetNameSearchWhereCaluse = getWhereClauseForSearch(fmtAttrIdToRelationalIndMap.get(extCodeSetNameFmtAttr
							.getFormatAttrId()), extCodeSetNameFmtAttr, codeSetName, 10);
				} else {
					// Otherwise the attributes are found by special function indicator: 3 for the
					// code set name, 25 or else 2 for the node, and 13 for the attribute name.
					while (repoFmtAttrMappingIterator.hasNext()) {
						mapping = (BrepositoryFmtAttrMapping) repoFmtAttrMappingIterator.next();
						fmtAttr = mapping.getBformatAttr();

						if (fmtAttr.getSpecialFunctionInd() != null) {
							if (fmtAttr.getSpecialFunctionInd().longValue() == 3L) {
								extCodeSetNameFmtAttr = fmtAttr;
								if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
									fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
									codeSetNameSearchWhereCaluse = getWhereClauseForSearch(new Long(1), fmtAttr, codeSetName, 10);

								} else {
									fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
									codeSetNameSearchWhereCaluse = getWhereClauseForSearch(new Long(0), fmtAttr, codeSetName, 10);
								}
							} else if (fmtAttr.getSpecialFunctionInd().longValue() == 25L) {
								extNodeFmtAttr = fmtAttr;
								if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
									fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
								} else {
									fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
								}
							} else if (fmtAttr.getSpecialFunctionInd().longValue() == 2L) {
								// An indicator 2 attribute is taken only while no node attribute
								// is set. A later indicator 25 overwrites it, so an indicator 25
								// attribute wins whatever the mapping order.
								if (extNodeFmtAttr == null) {
									extNodeFmtAttr = fmtAttr;
									if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
										fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
									} else {
										fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
									}
								}
							} else if (fmtAttr.getSpecialFunctionInd().longValue() == 13L) {
								extAttrNameFmtAttr = fmtAttr;
								if (mapping.getSearchableInd() != null && mapping.getSearchableInd().longValue() == 1) {
									fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(1));
								} else {
									fmtAttrIdToRelationalIndMap.put(fmtAttr.getFormatAttrId(), new Long(0));
								}
							}
						}

					}
				}

				// All three attributes are needed to build the node and name conditions. If any is
				// missing, the job fails before a query runs.
				boolean missingAttrsflag = false;
				StringBuffer errBuf = new StringBuffer();
				if (extAttrNameFmtAttr == null) {
					logger.severe("The Name Attribute is set identified!");
					errBuf.append("The Name Attribute is set identified!");
					missingAttrsflag = true;
				}

				if (extNodeFmtAttr == null) {
					logger.severe("The Node Attribute is set identified!");
					errBuf.append(" The Node Attribute is set identified!");
					missingAttrsflag = true;
				}

				if (extCodeSetNameFmtAttr == null) {
					logger.severe("The codeset name Attribute is set identified!");
					errBuf.append(" The codeset name Attribute is set identified!");
					missingAttrsflag = true;
				}

				// Stores the ERROR status, writes the missing names to the log, closes it and
				// returns false. The finally block still releases the resources.
				if (missingAttrsflag) {

					// update the job history status
					replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ERROR);
					this.updateReplaceAllHistoryStatus();

					// Log error and details to the log file
					writeLog(env.getMessageByLocale("catalog.replaceAll.failed", bsession));
					writeLog(MessageHelper.formatMessage("The following attribute(s) not identified by its special functional indicator: "
							+ errBuf.toString(), "0", "0"));

					closeLog(); // close the file

					return false;
				}

				// Always true at this point, because a missing attribute has already returned.
				if (extAttrNameFmtAttr != null && extNodeFmtAttr != null && extCodeSetNameFmtAttr != null) {
					logger.log(Level.INFO, "Store replaceAll job settings");
					ReplaceAllJobSetting.getInstance().setReplaceAllJobSetting(replaceAllHistoryVO.getBjob().getJobId(),
							replaceAllHistoryVO, masterRepository, searchValue, replaceValue, formatAttrList, codeSetIdStr, codeSetName,
							modifiedCodesMap, triggerExternalFunction, logFileWriter);

					StringBuffer startWhereCaluseForAllAttrBuf = null;
					StringBuffer startWhereClauseForEachAttr = null;

					int numRowsProcessed = 0;

					long batchId = 0;

					HashMap<String, String> batchReplaceFmtAttrIdToValueMap = null;

					String oldAttrNameSearch = "";
					CustomNodeExtAttrNameChangeObj customNodeExtAttrNameChangeObj = null;

					// Each selected node is handled on its own. A first query checks whether the
					// node has any of the old names, then each old name gets its own paged query
					// and its own batches.
					for (int i = 0; i < this.customNodeExtAttrNameChangeObjList.size(); i++) {

						customNodeExtAttrNameChangeObj = this.customNodeExtAttrNameChangeObjList.get(i);

						// Example for node N1 with old names colour and size: "<code set name
						// condition> AND <node N1 condition> AND (<name colour> OR <name size>)".
						startWhereCaluseForAllAttrBuf = new StringBuffer(codeSetNameSearchWhereCaluse);
						startWhereCaluseForAllAttrBuf.append(" AND ");

						startWhereCaluseForAllAttrBuf.append(CatalogReplaceAllEngine.getWhereClauseForSearch(fmtAttrIdToRelationalIndMap
								.get(extNodeFmtAttr.getFormatAttrId()), extNodeFmtAttr, customNodeExtAttrNameChangeObj.getCodeVal(), 10));

						// For Existing attributes
						java.util.Iterator<?> searchValIter = customNodeExtAttrNameChangeObj.getExtAttrNameChangeMap().keySet()
								.iterator();

						StringBuffer whereCaluseForAllAttrBuf = null;

						while (searchValIter.hasNext()) {

							oldAttrNameSearch = (String) searchValIter.next();

							if (oldAttrNameSearch != null && !oldAttrNameSearch.equals("")) {
								if (whereCaluseForAllAttrBuf == null) {
									whereCaluseForAllAttrBuf = new StringBuffer();
								} else {
									whereCaluseForAllAttrBuf.append(" OR ");
								}

								// we need to find out if they exist first too!
								whereCaluseForAllAttrBuf.append(CatalogReplaceAllEngine.getWhereClauseForSearch(fmtAttrIdToRelationalIndMap
										.get(extAttrNameFmtAttr.getFormatAttrId()), extAttrNameFmtAttr, oldAttrNameSearch, 10));

							} // if ( oldAttrNameSearch != null && !oldAttrNameSearch.equals("") )

						} // while ( searchValIter.hasNext() )

						// If every old name is blank, the node is still queried, on the code set
						// name and node conditions alone.
						if (whereCaluseForAllAttrBuf != null) {
							startWhereCaluseForAllAttrBuf.append(" AND (");
							startWhereCaluseForAllAttrBuf.append(whereCaluseForAllAttrBuf.toString());
							startWhereCaluseForAllAttrBuf.append(" ) ");
						}

						logger.fine(" Node: " + customNodeExtAttrNameChangeObj.getCodeVal() + " startWhereCaluseForAllAttrBuf = "
								+ startWhereCaluseForAllAttrBuf.toString());

						startRow = 1;
						endRow = PAGE_SIZE;

						repoList = RepositoryDataFacade.getInstance().getItemIdList(masterRepository, null, null,
								startWhereCaluseForAllAttrBuf.toString(), null, null, "", startRow, endRow, bsession);

						// if job aborted, return
						if (checkAbortStatus()) {
							// update the job history status
							logger.log(Level.FINE, "abort after updating history status");
							replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ABORT_ATTEMPT);
							this.updateReplaceAllHistoryStatus();

							// now close the open cursor on the db side
							try {

								logger.log(Level.INFO, "close cursor");
								repositoryDataFacade.closeOpenCursor(bsession);
							} catch (CatalogException e) {
								e.printStackTrace();
							}

							return false;
						}

						// start the looping and firing JMS messages
						if (repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows().longValue() > 0) {
							// Each node with matches overwrites the stored total with its own
							// count.
							replaceAllHistoryVO.setTotalItems(repoList.getTotalRows());

							logger.log(Level.INFO, new StringBuilder().append("totalItems = ").append(
									replaceAllHistoryVO.getTotalItems()).toString());

							// store count in history object
							updateReplaceAllHistoryStatus();

							logger.log(Level.FINE, "Start loop through batches");

							long eachTotalItems = 0;

							// loop each attribute

							StringBuffer startWhereCaluseForOneNodeBuf = new StringBuffer(codeSetNameSearchWhereCaluse);
							// Base clause for the node, reused for each old name below.
							startWhereCaluseForOneNodeBuf.append(" AND ");
							startWhereCaluseForOneNodeBuf.append(CatalogReplaceAllEngine
									.getWhereClauseForSearch(fmtAttrIdToRelationalIndMap.get(extNodeFmtAttr.getFormatAttrId()),
											extNodeFmtAttr, customNodeExtAttrNameChangeObj.getCodeVal(), 10));

							searchValIter = customNodeExtAttrNameChangeObj.getExtAttrNameChangeMap().keySet().iterator();

							while (searchValIter.hasNext()) {

								oldAttrNameSearch = (String) searchValIter.next();

								// since it loop to deal with each attribute, it only involves ***1*** search parameter.
								startWhereClauseForEachAttr = new StringBuffer(startWhereCaluseForOneNodeBuf.toString());
								startWhereClauseForEachAttr.append(" AND ( ");
								startWhereClauseForEachAttr.append(CatalogReplaceAllEngine
										.getWhereClauseForSearch(fmtAttrIdToRelationalIndMap.get(extAttrNameFmtAttr.getFormatAttrId()),
												extAttrNameFmtAttr, oldAttrNameSearch, 10));
								startWhereClauseForEachAttr.append(" ) ");

								startRow = 1;
								endRow = PAGE_SIZE;

								repoList = RepositoryDataFacade.getInstance().getItemIdList(masterRepository, null, null,
										startWhereClauseForEachAttr.toString(), null, null, "", startRow, endRow, bsession);

								eachTotalItems = 0;

								if (repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows().longValue() > 0) {
									eachTotalItems = repoList.getTotalRows().longValue();
								}

								while (repoList != null && startRow <= eachTotalItems) {

									logger.log(Level.FINE, new StringBuilder().append("loop startRow").append(startRow).toString());

									// store the batch object with a status of created
									ArrayList<Long> itemList = repoList.getItemsIdList();

									if (itemList != null && itemList.size() > 0) {

										numRowsProcessed = numRowsProcessed + itemList.size();

										batchId++;

										batchReplaceFmtAttrIdToValueMap = new HashMap<String, String>();

										// The batch map holds F_<name attribute id> mapped to the
										// new name, so the batch method writes the new name into
										// the attribute-name field of every item in the batch.
										batchReplaceFmtAttrIdToValueMap.put("F_" + extAttrNameFmtAttr.getFormatAttrId().toString(),
												customNodeExtAttrNameChangeObj.getExtAttrNameChangeMap().get(oldAttrNameSearch));

										writeLog(new StringBuilder().append(" Start batchId = ").append(batchId).append(
												" - Replacing - FmtAttrId = ").append("F_").append(
												extAttrNameFmtAttr.getFormatAttrId().toString()).append(" replaceName = ").append(
												customNodeExtAttrNameChangeObj.getExtAttrNameChangeMap().get(oldAttrNameSearch))
												.toString());

										ReplaceAllJobSetting.getInstance().setBatchReplaceFmtAttrIdToValueMap(
												replaceAllHistoryVO.getBjob().getJobId(), new Long(batchId),
												batchReplaceFmtAttrIdToValueMap);

										logger.log(Level.FINE, new StringBuilder().append("Send notification of batchid = ").append(
												batchId).toString());

										JobsFacade.getInstance().sendBatchMessage(replaceAllHistoryVO.getBjob().getJobId(), 29,
												new Long(batchId), itemList, bsession, jmsConnectionCustomObj);

									} // if( itemList != null && itemList.size() > 0 )

									// loop without processing until abort flag is set and return
									if (checkAbortStatus()) {

										try {
											ReplaceAllJobSetting.getInstance().abort(replaceAllHistoryVO.getBjob().getJobId());
											// Returns true whether or not marking the job aborted
											// succeeded, because batches were already sent.
											return true;
										} catch (Exception e) {
											return true;
										}
									}

									this.flushLog();

									// query data
									startRow = endRow + 1;
									endRow = endRow + PAGE_SIZE;

									repoList = RepositoryDataFacade.getInstance().getItemIdList(masterRepository, null, null,
											startWhereClauseForEachAttr.toString(), null, null, "", startRow, endRow, bsession);

									logger.log(Level.FINE, new StringBuilder().append("Loop to startRow = ").append(startRow)
											.toString());

								} // while ( repoList != null && startRow <= eachTotalItems )

							} // while ( searchValIter.hasNext() )

						} // if( repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows().longValue() > 0 )

					} // for i

					// Checked once after all nodes. A job in which no node matched completes here,
					// with the log closed and false returned.
					if (numRowsProcessed == 0) {
						replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_COMPLETED);

						// set completed messages
						this.writeLog(env.getMessageByLocale("catalog.replaceAll.success", bsession));

						Object[] obj = {String.valueOf(replaceAllHistoryVO.getProcessingCount()),
								String.valueOf(replaceAllHistoryVO.getTotalItems())};
						writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.replaceAll.processed", bsession), obj));

						this.updateReplaceAllHistoryStatus();

						logger.log(Level.FINE, "flush log");

						this.flushLog();

						logger.log(Level.FINE, "close log");

						this.closeLog(); // close the file

						result = false;
					}

				} // if( extAttrNameFmtAttr != null && extNodeFmtAttr != null && extCodeSetNameFmtAttr != null )

			}

		} // try
		catch (CatalogException ex) {
			// The cause is wrapped with the key catalog.error.replaceAll. The history status is
			// not stored on this path; only the log gets the failure and the counts before it is
			// closed.
			logger.severe(ex);
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.replaceAll.failed", bsession), ex);
			result = false;

			// set replaceAll error messages

			this.writeLog(env.getMessageByLocale("catalog.replaceAll.failed", bsession));

			Object[] obj = {String.valueOf(replaceAllHistoryVO.getProcessingCount()),
					String.valueOf(replaceAllHistoryVO.getTotalItems())};
			this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.replaceAll.processed", bsession), obj));

			this.closeLog(); // close the log file
			// EPIM Exception type: catalog exception
			Object[] vargs = {};
			throw new CatalogException(CATALOG_REPLACE_ALL_COMPONENT, "catalog.error.replaceAll", vargs, ex, bsession);
		} catch (Exception ex) {
			// Any other failure, such as a non-numeric attribute ID or a rethrown search failure,
			// is wrapped the same way with a different message key.
			logger.severe(ex);
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.replaceAll.failed", bsession), ex);
			result = false;

			// set replaceAll error messages

			this.writeLog(env.getMessageByLocale("catalog.replaceAll.failed", bsession));

			Object[] obj = {String.valueOf(replaceAllHistoryVO.getProcessingCount()),
					String.valueOf(replaceAllHistoryVO.getTotalItems())};
			this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.replaceAll.processed", bsession), obj));

			this.closeLog(); // close the log file

			Object[] vargs = {};
			// EPIM Exception type: catalog exception
			throw new CatalogException(CATALOG_REPLACE_ALL_COMPONENT, "catalog.replaceAll.replaceAll", vargs, ex, bsession);

		} finally {

			// Runs on every exit from the try, including the early returns, so the cursor, the
			// Hibernate session and the JMS connection are released. Close failures are swallowed,
			// and only the session failure is logged.
			try {
				logger.log(Level.INFO, "close cursor");
				repositoryDataFacade.closeOpenCursor(bsession);
			} catch (CatalogException e) {
			}

			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "EXCEPTION --- : " + ex.getMessage());
			}

			if (null != jmsConnectionCustomObj) {
				try {
					JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
				} catch (Exception e) {
				}
			}
		}

		logger.log(Level.INFO, "Exit");
		return result;
	}

	/**
	 * Processes one batch of items of a replace all job.
	 * 
	 * @param jobId -
	 *            unique job ID
	 * @param batchId -
	 *            unique batch ID
	 * @param itemIdList -
	 *            IDs of the items in the batch
	 * @param bsession1 -
	 *            session with user settings
	 * @return boolean - <CODE> false </CODE> if the job is aborted, otherwise <CODE> true </CODE>
	 */

	public boolean replaceAllMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession1)
			throws CatalogException {
		// Handles one batch by itself: it reloads the job settings by job ID, updates or deletes
		// the items, validates them and records a state row per item. It throws if the job has no
		// settings and returns false when the job is aborted.
		logger.log(Level.INFO, new StringBuilder().append("Enter batchId = ").append(batchId).toString());

		boolean result = true;
		boolean isMaster = true;
		Long repositoryId = null;

		long batchProcessed = 0;

		// Number of rows updated
		long updatedCount = -1;

		long batchStartTime = System.currentTimeMillis();

		// get the details of the replace all from the cache by using the jobId
		masterRepository = ReplaceAllJobSetting.getInstance().getMasterDetailObject(jobId);

		// return if the job is aborted or unknown
		Boolean hasAborted = ReplaceAllJobSetting.getInstance().isAborted(jobId);
		// A null answer means the settings store does not know the job. Such a batch stops here,
		// before the null repository check could throw.
		if (hasAborted == null || hasAborted.booleanValue()) {
			return false;
		}

		// Reached when the job is known and not aborted but has no repository detail stored. This
		// throw comes before the try block.
		if (masterRepository == null) {
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.replaceAll.failed", bsession1));

			result = false;

			Object[] vargs = {};
			// EPIM Exception type: catalog exception
			throw new CatalogException(CATALOG_REPLACE_ALL_COMPONENT, "catalog.replaceAll.failed", vargs, bsession1);
		}

		// extract the needed details for updating the items
		try {
			// Reloads this job's settings into the instance fields. checkAbortStatus below needs
			// replaceAllHistoryVO from here to know which job to ask about.
			replaceAllHistoryVO = ReplaceAllJobSetting.getInstance().getReplaceAllHistoryVO(jobId);
			searchValue = ReplaceAllJobSetting.getInstance().getSearchValue(jobId);
			replaceValue = ReplaceAllJobSetting.getInstance().getReplaceValue(jobId);
			formatAttrList = ReplaceAllJobSetting.getInstance().getFormatAttrList(jobId);
			logFileWriter = ReplaceAllJobSetting.getInstance().getLogFileWriter(jobId);

			codeSetIdStr = ReplaceAllJobSetting.getInstance().getCodeSetIdStr(jobId);
			codeSetName = ReplaceAllJobSetting.getInstance().getCodeSetName(jobId);
			modifiedCodesMap = ReplaceAllJobSetting.getInstance().getModifiedCodesMap(jobId);

			// Passed as the repository ID to every update, delete and replace call below.
			repositoryId = masterRepository.getMasterRepository().getMasterRepositoryId();
			// use master repository
			isMaster = true;

			// return if the job is aborted.
			hasAborted = ReplaceAllJobSetting.getInstance().isAborted(jobId);
			if (hasAborted == null || hasAborted.booleanValue()) {
				return false;
			}

			// if job aborted, return
			if (checkAbortStatus()) {
				ReplaceAllJobSetting.getInstance().abort(jobId);
				return false;
			}

			Object[] objInitalized = {Calendar.getInstance().getTime(), String.valueOf(batchId)};
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession1), objInitalized));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession1), objInitalized));
			logger.log(Level.INFO, new StringBuilder().append("Query for items in batch batchId = ").append(batchId).toString());

			String fmtAttrSysId = null;
			String replaceValue1 = "";
			// With a null list, no item is touched. The batch is still logged as processed, with
			// zero items and an unknown update count.
			if (itemIdList != null) {
				boolean triggerExternalFunction = ReplaceAllJobSetting.getInstance().isTriggerExternalFunction(jobId);

				// Code set jobs take their one attribute and its value from the per-batch map.
				// Text jobs go to replaceAllItems with the search value, the replace value and the
				// attribute list.
				if (codeSetIdStr != null && !codeSetIdStr.equals("")) {
					// Job type code passed to every updateAllItems call of this batch.
					int jobTypeCode = 5;

					HashMap<String, String> batchReplaceFmtAttrIdToValueMap = ReplaceAllJobSetting.getInstance()
							.getBatchReplaceFmtAttrIdToValueMap(jobId, batchId);
					if (batchReplaceFmtAttrIdToValueMap != null && batchReplaceFmtAttrIdToValueMap.size() > 0) {
						// Only the first entry is used. The job method stores exactly one entry
						// per batch.
						fmtAttrSysId = batchReplaceFmtAttrIdToValueMap.keySet().iterator().next();
						replaceValue1 = batchReplaceFmtAttrIdToValueMap.get(fmtAttrSysId);

						logger.fine("Replace - FmtAttrId = " + fmtAttrSysId + " replaceValue = " + replaceValue1 + " for jobId = "
								+ jobId + " batchId = " + batchId);

						// The marker value: items in a repository of type 4 are deleted in bulk,
						// and in other repositories the attribute is set to null.
						if (replaceValue1 != null && replaceValue1.equals("|D|E|L|")) {
							MasterDetailObject repoDetailObj = ReplaceAllJobSetting.getInstance().getMasterDetailObject(jobId);
							if (repoDetailObj.getMasterRepository().getRepositoryType() != null
									&& repoDetailObj.getMasterRepository().getRepositoryType().longValue() == 4) {

								// deleteItems
								ItemBulkFacade itemBulkFacade = new ItemBulkFacade();

								writeLog(" Start deleteItemsBulk  -  replaceAllMultiThreadBatch: jobId = " + jobId + " batchId = "
										+ batchId + " - Deleting items  - FmtAttrId = " + fmtAttrSysId + " with replaceValue = "
										+ replaceValue1 + " for the deleted code");

								itemBulkFacade.deleteItemsBulk(repositoryId, repoDetailObj.getMasterRepository().getName(),
										itemIdList, triggerExternalFunction, bsession1);

								writeLog(" End deleteItemsBulk  -  replaceAllMultiThreadBatch: jobId = " + jobId + " batchId = "
										+ batchId + " - Deleting items  - FmtAttrId = " + fmtAttrSysId + " with replaceValue = "
										+ replaceValue1 + " for the deleted code");

								// The count is the number of IDs sent to the delete, not a count
								// confirmed by the facade.
								updatedCount = itemIdList.size();

								writeLog(" Finish Replacing - hierarchy repo: " + repoDetailObj.getMasterRepository().getName()
										+ " replaceAllMultiThreadBatch: jobId = " + jobId + " batchId = " + batchId
										+ " - Replacing (Deleting) - FmtAttrId = " + fmtAttrSysId + " with replaceValue = empty string ["
										+ replaceValue1 + "], " + " and " + updatedCount + " occurrences were deleted");
							} else {
								HashMap<String, String> changeValMap = new HashMap<String, String>();
								// A null value in the change map is what updateAllItems receives
								// for this attribute in place of the marker.
								changeValMap.put(fmtAttrSysId, null);
								writeLog(" Start updateAllItems  -  replaceAllMultiThreadBatch: jobId = " + jobId + " batchId = "
										+ batchId + " - updating items  - FmtAttrId = " + fmtAttrSysId
										+ " with replaceValue = empty string for the deleted code");

								RepositoryItemFacade.getInstance().updateAllItems(itemIdList, isMaster, jobTypeCode, changeValMap,
										repositoryId, triggerExternalFunction, logFileWriter, bsession1);

								writeLog(" End updateAllItems  -  replaceAllMultiThreadBatch: jobId = " + jobId + " batchId = "
										+ batchId + " - updating items  - FmtAttrId = " + fmtAttrSysId
										+ " with replaceValue = empty string for the deleted code");

								updatedCount = itemIdList.size();
								writeLog(" Finish Replacing -  replaceAllMultiThreadBatch: jobId = " + jobId + " batchId = "
										+ batchId + " - Replacing - FmtAttrId = " + fmtAttrSysId + " with replaceValue = empty string ["
										+ replaceValue1 + "], " + " and " + updatedCount + " occurrences were replaced");
							}
						} else {
							writeLog(" Start Replacing -  replaceAllMultiThreadBatch: jobId = " + jobId + " batchId = " + batchId
									+ " - Replacing - FmtAttrId = " + fmtAttrSysId + " with replaceValue = " + replaceValue1);

							// The batch map is passed unchanged, so the attribute key F_<id>
							// receives the new code or the new attribute name.
							RepositoryItemFacade.getInstance().updateAllItems(itemIdList, isMaster, jobTypeCode,
									batchReplaceFmtAttrIdToValueMap, repositoryId, triggerExternalFunction, logFileWriter, bsession1);

							updatedCount = itemIdList.size();
							writeLog(" Finish Replacing -  replaceAllMultiThreadBatch: jobId = " + jobId + " batchId = " + batchId
									+ " - Replacing - FmtAttrId = " + fmtAttrSysId + " with replaceValue = " + replaceValue1 + ", "
									+ " and " + updatedCount + " occurrences were replaced");
						}

					} // if( batchReplaceFmtAttrIdToValueMap != null && batchReplaceFmtAttrIdToValueMap.size()>0 ) {
					else {
						// A code set batch without a map changes nothing. The update count is 0,
						// so the history still gets a count update.
						updatedCount = 0;
						logger.severe("no replace is done: empty batchReplaceFmtAttrIdToValueMap for jobId = " + jobId + " batchId = "
								+ batchId);
					}
				} else {
					// The one path whose count comes from the facade rather than from the size of
					// the ID list.
					updatedCount = repositoryItemFacade.replaceAllItems(itemIdList, searchValue, replaceValue, formatAttrList,
							repositoryId, triggerExternalFunction, bsession1);
				}

				// Retrieve items in batch and throw external function trigger if configured

				Bprofile thisProfile = masterRepository.getMasterRepository().getBprofile();
				// Items are reloaded after the update so that validation runs on the stored
				// values.
				BaseCatalog thisBc = CatalogFactory.getInstance().getCatalog(thisProfile.getFormatTypeCode(), bsession1);

				// Reloads the items by ID with the profile's catalog parser. It passes the
				// bsession field rather than bsession1.
				CustomRepositoryItemList repoList = repositoryDataFacade.getItemListByItemIdUsingParser(masterRepository, itemIdList,
						thisProfile, thisBc, null, false, bsession);

				if (repoList != null && repoList.getItems() != null) {
					writeLog(" Finish Replacing -  starting validation - replaceAllMultiThreadBatch: jobId = " + jobId + " batchId = "
							+ batchId);
					CustomHibernateSession chSession = null;
					try {
						// Validation gets its own session, which closeIfLocal releases in the
						// finally block below.
						chSession = new CustomHibernateSession(factory);
						Session session = chSession.getSession();

						// Must do validation to trigger external functionality on saves performed above
						doValidation(repoList.getItems(), bsession, thisProfile, thisBc, batchId, session);
					} catch (Exception e) {
						// A validation failure is only logged. The batch still records item states
						// and counts as processed.
						logger.severe(e);
						logger.severe("\terror during validation" + " batchId = " + batchId, e);
					} finally {
						try {
							if (chSession != null) {
								chSession.closeIfLocal();
							}
						} catch (Exception ex) {
							// An exception from closing the session goes to the outer catch and
							// fails the batch.
							throw ex;
						}
					}

				}
				// Check for job abort
				if (checkAbortStatus()) {
					// The items are already updated at this point. An abort here only skips the
					// per-item state rows and the count update.
					ReplaceAllJobSetting.getInstance().abort(jobId);
					return false;
				}

				logger.log(Level.INFO, new StringBuilder().append("Loop through items batchId = ").append(batchId).toString());
				// Writes one state row per item with status 1. A failure for one item is logged
				// and the loop goes on with the next.
				Iterator<?> iter = itemIdList.iterator();
				while (iter.hasNext()) {

					// keep checking until job status is aborted - catalog.replaceAll
					if (abortFlag) {
						return false;
					}

					// return if the job is aborted.
					hasAborted = ReplaceAllJobSetting.getInstance().isAborted(jobId);
					// Checked again for every item, so a job aborted during a large batch stops
					// between items.
					if (hasAborted == null || hasAborted.booleanValue()) {
						return false;
					}

					Long itemId = (Long) iter.next();
					batchProcessed++;

					logger.log(Level.FINEST, new StringBuilder().append("\twrite out replaceAll of item ").append(itemId).append(
							" in  batchId ").append(batchId).append(" row # ").append(batchProcessed).toString());
					try {
						// Setting the details of the item being processed into the database
						logger.log(Level.FINEST, new StringBuilder().append("\tadd item to batch item state table batchId = ").append(
								batchId).toString());
						BbatchItemState batchItemState = new BbatchItemState();
						batchItemState.setJobId(jobId);
						batchItemState.setBatchId(batchId);
						batchItemState.setItemId(itemId);
						batchItemState.setStatus(new Long(1L));

						jobsFacade.storeBatchItemState(batchItemState, bsession1);
					}

					catch (CatalogException ex2) {
						logger.severe(ex2);
						logger.severe("\terror add item to batch item state table batchId = " + batchId, ex2);
					}

				} // END WHILE
			} // END IF

			logger.log(Level.INFO, new StringBuilder().append("\tupdate batch status counts batchId = ").append(batchId).toString());
			Object[] objProcessed = {Calendar.getInstance().getTime(), String.valueOf(batchId),
					String.valueOf(System.currentTimeMillis() - batchStartTime)};

			logger.log(Level.INFO, MessageHelper
					.formatMessage(env.getMessageByLocale("catalog.batch.processed", bsession1), objProcessed));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", bsession1), objProcessed));
			flushLog();

			// -1 means no update was attempted, for example with a null ID list. Only then is the
			// two-argument count update used.
			if (updatedCount >= 0) {
				ReplaceAllJobSetting.getInstance().updateReplaceAllHistoryCount(jobId, batchProcessed, updatedCount);
			} else {
				ReplaceAllJobSetting.getInstance().updateReplaceAllHistoryCount(jobId, batchProcessed);
			}
		} // try
		catch (CatalogException ex) {
			// The failure is written to the job log and rethrown. The job history status is not
			// changed here.
			logger.severe(ex);
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.replaceAll.failed", bsession1));
			result = false;

			this.writeLog(env.getMessageByLocale("catalog.replaceAll.failed", bsession1));

			Object[] vargs = {};
			// EPIMException type: catalog exception
			throw new CatalogException(CATALOG_REPLACE_ALL_COMPONENT, "catalog.replaceAll.failed", vargs, ex, bsession1);
		} catch (Exception ex) {
			// The caught exception is passed on as the cause, but it is not logged here.
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.replaceAll.failed", bsession1));
			result = false;

			this.writeLog(env.getMessageByLocale("catalog.replaceAll.failed", bsession1));

			Object[] vargs = {};
			// EPIMException type: catalog exception
			throw new CatalogException(CATALOG_REPLACE_ALL_COMPONENT, "catalog.replaceAll.failed", vargs, ex, bsession1);
		} finally {
			logger.log(Level.INFO, new StringBuilder().append("Exit batchId = ").append(batchId).toString());
		}

		return result;
	}

	/**
	 * Validates each reloaded item against masterRepository with the given session. A null or
	 * empty list does nothing. validateItem runs once per item in list order.
	 */
	private void doValidation(ArrayList<?> repoItemList, Bsession aBsession, Bprofile profile, BaseCatalog bc, Long aBatchId,
			Session session) throws Exception {
		logger.log(Level.INFO, new StringBuilder().append("Enter batchId = ").append(aBatchId).toString());
		if (repoItemList != null && repoItemList.size() > 0) {
			Iterator<?> iter = repoItemList.iterator();
			while (iter.hasNext()) {
				CustomRepositoryItem itemData = (CustomRepositoryItem) iter.next();
				// Logs the item's error indicator as it is before validation.
				logger.log(Level.INFO, new StringBuilder().append("hasErrorInd=").append(itemData.getHasErrorInd().intValue())
						.toString());

				// Validate the item, which also fires the configured events
				bc.validateItem(itemData, this.masterRepository, aBsession, session);
			} // END WHILE
		}
		logger.log(Level.INFO, new StringBuilder().append("Exit batchId = ").append(aBatchId).toString());
	}

	/**
	 * Finalizes the status and the log of a replace all job.
	 * 
	 * @param jobId -
	 *            value of the job id
	 * @param theReplaceAllHistoryVO -
	 *            replace all job history
	 * @return BjobHistory - replace all job history with the final status
	 */

	public BjobHistory updateFinalizeMultiThread(Long jobId, BjobHistory theReplaceAllHistoryVO) throws CatalogException {

		// Sets the final status of a job. Without job settings, only an already aborted job is
		// accepted. With settings, the stored status is mapped to ABORTED, ERROR or COMPLETED, and
		// the summary message is written before the log is closed.
		logger.log(Level.INFO, new StringBuilder().append("Enter jobId = ").append(jobId).toString());

		// get the details of the job from the cache by using the jobId
		masterRepository = ReplaceAllJobSetting.getInstance().getMasterDetailObject(jobId);

		// A job with no settings in the store is fine only when its history already says ABORTED.
		// Any other status throws.
		if (masterRepository == null) {
			if (theReplaceAllHistoryVO.getStatus().intValue() != EPIMConstants.REPLACE_ALL_JOB_ABORTED.intValue()) {
				logger.log(Level.SEVERE, env.getMessageByLocale("catalog.replaceAll.failed", bsession));

				Object[] vargs = {};
				// EPIMException type: catalog exception
				throw new CatalogException(CATALOG_REPLACE_ALL_COMPONENT, "catalog.replaceAll.failed", vargs, bsession);
			}
			// The writer comes from the settings store. If the store has none, writeLog does
			// nothing.
			logFileWriter = ReplaceAllJobSetting.getInstance().getLogFileWriter(jobId);
			this.writeLog(env.getMessageByLocale("catalog.replaceAll.aborted", bsession));
			theReplaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ABORTED);
			this.replaceAllHistoryVO = theReplaceAllHistoryVO;
		} else {
			this.replaceAllHistoryVO = theReplaceAllHistoryVO;

			searchValue = ReplaceAllJobSetting.getInstance().getSearchValue(jobId);
			replaceValue = ReplaceAllJobSetting.getInstance().getReplaceValue(jobId);
			formatAttrList = ReplaceAllJobSetting.getInstance().getFormatAttrList(jobId);
			logFileWriter = ReplaceAllJobSetting.getInstance().getLogFileWriter(jobId);

			modifiedCodesMap = ReplaceAllJobSetting.getInstance().getModifiedCodesMap(jobId);
			codeSetIdStr = ReplaceAllJobSetting.getInstance().getCodeSetIdStr(jobId);

			// The status mapping runs only for a stored history with a status. Otherwise the
			// history is returned unchanged after the log is closed.
			if (this.replaceAllHistoryVO != null && this.replaceAllHistoryVO.getJobHistoryId() != null
					&& this.replaceAllHistoryVO != null && this.replaceAllHistoryVO.getStatus() != null) {

				// update the job history status
				if (this.replaceAllHistoryVO.getStatus().longValue() != EPIMConstants.REPLACE_ALL_JOB_ABORT_ATTEMPT.longValue()
						&& this.replaceAllHistoryVO.getStatus().longValue() != EPIMConstants.REPLACE_ALL_JOB_ABORTED.longValue()) {
					// ERROR and QUEUE both end as ERROR, COMPLETED and RUNNING both end as
					// COMPLETED, and ABORT_ATTEMPT becomes ABORTED. Any other status is kept, and
					// no outcome message is written for it.
					if (this.replaceAllHistoryVO.getStatus().longValue() == EPIMConstants.REPLACE_ALL_JOB_ERROR.longValue()
							|| this.replaceAllHistoryVO.getStatus().longValue() == EPIMConstants.REPLACE_ALL_JOB_QUEUE.longValue()) {
						// set failure messages
						this.writeLog(env.getMessageByLocale("catalog.replaceAll.failed", bsession));
						this.replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ERROR);
					} else if (this.replaceAllHistoryVO.getStatus().longValue() == EPIMConstants.REPLACE_ALL_JOB_COMPLETED.longValue()
							|| this.replaceAllHistoryVO.getStatus().longValue() == EPIMConstants.REPLACE_ALL_JOB_RUNNING.longValue()) {
						// set completed messages
						this.writeLog(env.getMessageByLocale("catalog.replaceAll.success", bsession));
						this.replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_COMPLETED);
					}
				} else {
					this.writeLog(env.getMessageByLocale("catalog.replaceAll.aborted", bsession));
					this.replaceAllHistoryVO.setStatus(EPIMConstants.REPLACE_ALL_JOB_ABORTED);
				}
				if (replaceAllHistoryVO.getStatus().intValue() != EPIMConstants.REPLACE_ALL_JOB_ABORTED.intValue()) {
					// Code set jobs report the total items and the number of updates. Text jobs
					// report the processing count against the total.
					if ((modifiedCodesMap != null && modifiedCodesMap.size() > 0)
							|| (codeSetIdStr != null && !codeSetIdStr.equals(""))) {

						// set the completed messages
						Object[] objFinish = {String.valueOf(replaceAllHistoryVO.getTotalItems()),
								String.valueOf(replaceAllHistoryVO.getNumUpdates())};
						this.writeLog(MessageHelper.formatMessage("{0} item(s) updated with {1} occurrences were replaced", objFinish));

					} else {
						Object[] obj = {String.valueOf(replaceAllHistoryVO.getProcessingCount()),
								String.valueOf(replaceAllHistoryVO.getTotalItems())};

						// set completed messages
						this.writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.replaceAll.processed", bsession),
								obj));

					}
				}
			}

		}

		// Closes the writer shared through the settings. Batches that write to it later have their
		// output dropped silently, because PrintWriter does not throw after close.
		this.closeLog();

		logger.log(Level.INFO, new StringBuilder().append("Exit jobId=").append(jobId).toString());

		return this.replaceAllHistoryVO;
	}

	/**
	 * Creates the log file writer of this job in the configured sync-in output path. The file name is taken from the job
	 * history. If the configured encoding is not supported, UTF-8 is used.
	 * 
	 * @param append -
	 *            determines whether to append to an existing file
	 * @return PrintWriter - return the print writer associated with the text file, or null if the job history has no log file
	 */
	protected PrintWriter createLogWriter(boolean append) throws CatalogException {
		// Opens the job's log file and returns a writer for it; it does not set the logFileWriter
		// field. The caller assigns the result. A null return, when the history has no log file
		// name, makes writeLog, flushLog and closeLog do nothing.
		logger.log(Level.INFO, "Enter");

		PrintWriter logFileWriter = null;

		if (replaceAllHistoryVO != null && replaceAllHistoryVO.getLogfile() != null && replaceAllHistoryVO.getLogfile().length() > 0) {
			// Example: a log path of logs and a log file named job1.log give the valid form of
			// logs followed by job1.log.
			String logFileFullPath = FileUtility.getValidPathString(logPath) + replaceAllHistoryVO.getLogfile();
			logger.log(Level.INFO, "LogFile path:" + logFileFullPath);
			try {
				// append is true for the job method, so a rerun of the same history adds to the
				// existing file.
				FileOutputStream out = new FileOutputStream(logFileFullPath, append);

				BufferedWriter bw = null;
				try {
					bw = new BufferedWriter(new OutputStreamWriter(out, encoding));
					// Auto-flush makes every println flush the buffer, so readers of the log see
					// progress while the job runs.
					logFileWriter = new PrintWriter(bw, true);
				} catch (UnsupportedEncodingException uee) {
					logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding",
							bsession), encoding));
					// Falls back to UTF-8 on the same stream, so the file is not reopened.
					bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
					logFileWriter = new PrintWriter(bw, true);
				}

			} catch (IOException ioe) {
				Object[] vargs = {logFileFullPath};

				// Failing to open the file, for example because the directory does not exist,
				// fails the job with the full path in the message.
				throw new CatalogException(CATALOG_REPLACE_ALL_COMPONENT, "catalog.error.setLogFile", vargs, ioe, bsession);
			}
		}

		logger.log(Level.INFO, "Exit");
		return logFileWriter;
	}

	/**
	 * Gets the name of the master repository for which the item replacement will take place.
	 * 
	 * @return String - name of the master repository
	 */
	public String getRepositoryName() {
		// masterRepository must be set before this is called.
		return masterRepository.getMasterRepository().getName();
	}

	/**
	 * Writes to the log file designated by the ReplaceAllItems log file name.
	 * 
	 * @param msg -
	 *            message to be written to log file
	 * @see #createLogWriter(boolean)
	 */
	protected synchronized void writeLog(String msg) {
		// The lock covers this instance only. The writer can be shared through the settings store
		// across instances, and PrintWriter's own locking keeps each println whole.
		if (logFileWriter != null) {
			logFileWriter.println(msg);
			logFileWriter.flush();
		}
	}

	/**
	 * Used between pages and batches so that the log shows progress.
	 */
	protected synchronized void flushLog() {
		if (logFileWriter != null) {
			logFileWriter.flush();
		}
	}

	protected synchronized void closeLog() {
		// The field is not cleared, so later writes go to a closed PrintWriter and are silently
		// dropped.
		if (logFileWriter != null) {
			logFileWriter.close();
		}
	}

	/**
	 * Checks through the jobs facade whether the job of replaceAllHistoryVO has been aborted.
	 * 
	 * @return boolean - returns <CODE> true </CODE> only if the job is aborted
	 */
	protected boolean checkAbortStatus() {
		// Returns false when the history or the job ID is missing, or when the facade throws. A
		// failing abort lookup never stops a job.
		logger.log(Level.FINE, "check abort status");
		boolean abort = false;

		try {
			// Checking using the facade when all the conditions are met
			if (replaceAllHistoryVO != null && replaceAllHistoryVO.getBjob() != null
					&& replaceAllHistoryVO.getBjob().getJobId() != null) {
				abort = jobsFacade.checkAbortStatus(replaceAllHistoryVO.getBjob().getJobId());
			}

			logger.log(Level.FINE, new StringBuilder().append("check abort status=").append(abort).toString());
		} catch (Exception e) {
		}

		return abort;
	}

	/**
	 * Update Job Replace All History status in the database.
	 */
	protected void updateReplaceAllHistoryStatus() throws CatalogException {
		// storeJobHistory returns the stored history and it replaces the field. Callers that still
		// hold the old object do not see that update.
		try {
			// update the history with the status of job
			synchronized (historyLock) {
				// A history without an ID is not stored, so status changes on it stay only in
				// memory.
				if (replaceAllHistoryVO != null && replaceAllHistoryVO.getJobHistoryId() != null) {
					replaceAllHistoryVO = historyFacade.storeJobHistory(replaceAllHistoryVO, bsession);
				}
			}
		} catch (CatalogException ex) {
			// EPIM exception type: catalog exception
			Object[] vargs = {};
			throw new CatalogException("catalog.replaceAll", "catalog.replaceAll.replaceAll.replaceAllHistoryStatus", vargs, ex,
					bsession);
		}

	}

	/**
	 * Chooses the condition form for one attribute. A flag of 1 gives a column condition; 0 or
	 * null gives an exact match on the attribute's value in the item XML.
	 */
	private static String getWhereClauseForSearch(Long fmtAttrIdRelationalInd, BformatAttr formatAttr, String searchValue1,
			int searchType) {
		String whereClause = null;

		if (fmtAttrIdRelationalInd != null && fmtAttrIdRelationalInd.longValue() == 1) {
			// searchType is used only by this form. The XML form always compares with =.
			whereClause = CatalogReplaceAllEngine.getWhereClauseForSnapshotSearch(formatAttr, searchValue1, searchType);
		} else {
			// search on XML data
			whereClause = CatalogReplaceAllEngine.getWhereClauseForTextSearchExactMatch(formatAttr, searchValue1);
		}

		return whereClause;
	}

	/**
	 * Builds F_<id>, the operator for the search type and the quoted value with each ' doubled.
	 * Example: ID 7 and the value O'Neil give F_7, the operator and 'O''Neil'. A null or empty
	 * value returns null.
	 */
	private static String getWhereClauseForSnapshotSearch(BformatAttr formatAttr, String searchValue, int searchType) {
		String subSearchStr = null;

		if (searchValue == null || searchValue.length() == 0) {
			return subSearchStr;
		}

		subSearchStr = "";
		try {
			subSearchStr += "F_" + formatAttr.getFormatAttrId();

			String opStr = EPIMConstants.getSearchOperator(searchType);

			// Type 20 puts the value inside parentheses as given, with no quoting and no escaping.
			if (searchType == 20) {
				subSearchStr += opStr + " (" + searchValue + ")";
			} else {
				// We need to escape ' in database query
				String searchValForSnapShotSearch = StringUtils.replace(searchValue, "'", "''");

				subSearchStr += opStr + "'" + searchValForSnapShotSearch + "'";
			}

		} catch (Exception ex) {
			// An exception is only printed, and the partly built text is returned.
			ex.printStackTrace();
		}

		return subSearchStr;
	}

	/**
	 * Reads the first F_<id> child of the Item root as varchar(max) with the SQL Server xml
	 * value() method. Example: ID 7 and value A give ATTR_DATA.value('(/Item/F_7)[1]',
	 * 'varchar(max)')='A'.
	 */
	private static String getWhereClauseForTextSearchExactMatch(BformatAttr formatAttr, String searchValue) {

		// The value is passed through XMLUtils.parseString before the quotes are doubled, so it is
		// compared in the same form as it is stored in the XML.
		String subSearchStr = "ATTR_DATA.value('(/Item/F_" + formatAttr.getFormatAttrId() + ")[1]', 'varchar(max)')";

		// We need to escape ' in database query
		subSearchStr += "='" + StringUtils.replace(XMLUtils.parseString(searchValue), "'", "''") + "'";

		return subSearchStr;
	}

	/**
	 * get top text search config object
	 * 
	 * @param txtSearchConfigIdStr - id of the text search config
	 * @param txtSearchConfigOpStr - and/or indicator of the text search config
	 * @param txtSearchConfigAttrList - encoded search conditions of the attributes
	 * @param aSession - session with user settings
	 * @return the text search config, or null if there is no search condition
	 */
	private static BtextSearchConfig getTopTextSearchConfigObj(String txtSearchConfigIdStr, String txtSearchConfigOpStr,
			ArrayList<String> txtSearchConfigAttrList, Bsession aSession) {

		// Parses strings of the form
		// <configAttrId>;<linkId>-<formatAttrId>+<itemStateColumn>:<searchType>,<value>. Example:
		// "0;0-15+0:3,abc" gives format attribute 15, search type 3 and the value abc. Returns
		// null when no string yields a condition.
		BtextSearchConfig tsc = null;

		try {
			FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
			HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();

			if (txtSearchConfigIdStr != null && txtSearchConfigAttrList != null && txtSearchConfigAttrList.size() > 0) {
				Iterator<String> iter = txtSearchConfigAttrList.iterator();
				int fakeId = 0;

				while (iter.hasNext()) {
					String attrValuesStr = iter.next();
					// Pre-decrement, so the conditions get IDs -1, -2 and so on, distinct within
					// the set.
					fakeId = fakeId - 1;

					// split the encoded search condition into its parts
					int semicPosition = attrValuesStr.indexOf(";");
					// The dash is searched for only after the semicolon, so the first field can
					// hold a negative number such as "-1".
					int dashPosition = attrValuesStr.indexOf("-", semicPosition + 1);
					int plusPosition = attrValuesStr.indexOf("+");
					int colonPosition = attrValuesStr.indexOf(":");
					int commaPosition = attrValuesStr.indexOf(",");
					int amperPosition = attrValuesStr.indexOf("&"); // start value delimiter in case of range search

					// an optional search value type enclosed in "_SVT_" delimiters follows the ":" and has to be skipped
					int searchValueTypePos = attrValuesStr.indexOf("_SVT_");
					int searchValueTypeAdd = 0;
					String searchValueTypeStr = "";
					if (searchValueTypePos > 0) {
						int nextSVTPos = attrValuesStr.indexOf("_SVT_", searchValueTypePos + 5);
						searchValueTypeStr = attrValuesStr.substring(searchValueTypePos + 5, nextSVTPos);
						// 10 covers the two five-character _SVT_ delimiters. Example:
						// ":_SVT_T_SVT_3," gives the type T and an offset of 11, so the search
						// type read is "3".
						searchValueTypeAdd = 10 + searchValueTypeStr.length();
					}

					String textSearchConfigAttrIdStr = attrValuesStr.substring(0, semicPosition);
					String linkRelationshipIdStr = attrValuesStr.substring(semicPosition + 1, dashPosition);
					String formatAttrIdStr = attrValuesStr.substring(dashPosition + 1, plusPosition);
					String itemStateColumnStr = attrValuesStr.substring(plusPosition + 1, colonPosition);
					String searchTypeCodeStr = attrValuesStr.substring(colonPosition + searchValueTypeAdd + 1, commaPosition);
					String value1Str = attrValuesStr.substring(commaPosition + 1);
					String value2Str = "";

					// Placeholder conditions are skipped. Parsing still happens first, so a
					// malformed string throws and ends the whole parse.
					if (validSearchCondition(textSearchConfigAttrIdStr, linkRelationshipIdStr, formatAttrIdStr, itemStateColumnStr,
							searchTypeCodeStr)) {
						// The config object is created on the first real condition, and the AND/OR
						// indicator is applied to it once.
						if (tsc == null) {
							tsc = new BtextSearchConfig();

							if (txtSearchConfigOpStr != null && !txtSearchConfigOpStr.equals("")) {
								try {
									tsc.setAndOrInd(new Long(txtSearchConfigOpStr));
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}

						// for range search types we need additional processing to seperate the end of range value from the start
						// range value
						if (searchTypeCodeStr.equals("22") && amperPosition > 0) {
							value1Str = attrValuesStr.substring(commaPosition + 1, amperPosition);
							value2Str = attrValuesStr.substring(amperPosition + 1);
						}

						BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
						tsca.setTextSearchConfigAttrId(new Long(fakeId));
						textSearchConfigAttrsHashSet.add(tsca);
						tsca.setDefaultValue(value1Str);
						tsca.setDefaultValue2(value2Str);
						tsca.setSearchValueType(searchValueTypeStr);

						// "0" in the format attribute, link or item state column field means that
						// part is not set on the condition.
						if (!formatAttrIdStr.equalsIgnoreCase("0")) {
							BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrIdStr));
							tsca.setBformatAttr(fa);
						}

						if (!linkRelationshipIdStr.equalsIgnoreCase("0")) {
							BlinkRelationship blr = RepositoryLinkFacade.getInstance().getLinkRelationship(
									new Long(linkRelationshipIdStr), aSession);
							tsca.setBlinkRelationship(blr);
						}

						if (!itemStateColumnStr.equalsIgnoreCase("0")) {
							tsca.setItemStateColumn(new Long(itemStateColumnStr));
						}

						tsca.setSearchTypeCode(new Long(searchTypeCodeStr));
					}
				}

				// Example: when every string is the placeholder, the set stays empty and null is
				// returned.
				if (textSearchConfigAttrsHashSet == null || textSearchConfigAttrsHashSet.size() == 0) {
					tsc = null;
				} else {
					if (tsc != null) {
						tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
					}
				}
			}
		} catch (Exception ex) {
			// Any exception is printed and ends the parse. Whatever tsc holds at that point is
			// returned, and its attribute set is attached only after the loop.
			ex.printStackTrace();
		}

		return tsc;
	}

	/**
	 * validate the input condition
	 * 
	 * @param textSearchConfigAttrIdStr
	 * @param linkRelationshipIdStr
	 * @param formatAttrIdStr
	 * @param itemStateColumnStr
	 * @param searchTypeCodeStr
	 * @return false only for the empty condition "0", "0", "0", "0", "-1"
	 */
	private static boolean validSearchCondition(String textSearchConfigAttrIdStr, String linkRelationshipIdStr,
			String formatAttrIdStr, String itemStateColumnStr, String searchTypeCodeStr) {

		boolean retVal = true;

		// Rejects only the exact placeholder "0", "0", "0", "0", "-1". Any other combination,
		// including a null part, counts as a condition.
		if (textSearchConfigAttrIdStr != null && textSearchConfigAttrIdStr.equals("0") && linkRelationshipIdStr != null
				&& linkRelationshipIdStr.equals("0") && formatAttrIdStr != null && formatAttrIdStr.equals("0")
				&& itemStateColumnStr != null && itemStateColumnStr.equals("0") && searchTypeCodeStr != null
				&& searchTypeCodeStr.equals("-1")) {
			retVal = false;
		}

		return retVal;
	}

	/**
	 * create a temp saved set from a text search config and a saved set
	 */
	private static BsavedSet createTempSavedSet(MasterRepositoryObject repoDetailObj, BaseCatalog baseCatalog, BsavedSet savedSet,
			BpendingRequest pendingRequest, BtextSearchConfig tsConfig, String savedSetName, String savedSetDesc, Bsession bsession,
			Session session) {

		// Builds a temporary saved set (both indicators 1) and stores it to get an ID. It then
		// pages through the items matching the given saved set, pending request and search config,
		// and adds each page to the new set.
		BsavedSet bss = new BsavedSet();

		try {
			ArrayList<Long> repoIdList = new ArrayList<Long>();
			if (repoDetailObj != null) {
				repoIdList.add(repoDetailObj.getMasterRepository().getMasterRepositoryId());
			}

			bss.setBuser(bsession.getBuser());
			bss.setSharedInd(new Long(1));
			bss.setName(savedSetName);
			bss.setDescription(savedSetDesc);

			bss.setTemporaryInd(new Long(1));

			bss = SavedSetFacade.getNewInstance().storeSavedSet(bss, repoIdList, bsession);

			int startRow = 1;
			int endRow = PAGE_SIZE;

			// The first page comes through CatalogExportEngine's static facade, and the later
			// pages through this class's facade.
			CustomRepositoryItemList repoList = CatalogExportEngine.repositoryDataFacade.getItemIdList(repoDetailObj, baseCatalog,
					savedSet, pendingRequest, tsConfig, null, true, startRow, endRow, bsession);

			if (repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows().longValue() > 0) {

				long totalItems = repoList.getTotalRows().longValue();

				// Example: with 120 matches and PAGE_SIZE 50, three pages are added before
				// startRow 151 ends the loop.
				while (repoList != null && startRow <= totalItems) {
					ArrayList<Long> itemIdList = repoList.getItemsIdList();
					if (itemIdList != null && itemIdList.size() > 0) {
						SavedSetFacade.getNewInstance().addItemsToSavedSet(itemIdList, bss.getSavedSetId(), bsession);
					}

					// query data
					startRow = endRow + 1;
					endRow = endRow + PAGE_SIZE;

					repoList = repositoryDataFacade.getItemIdList(repoDetailObj, baseCatalog, savedSet, pendingRequest, tsConfig, null,
							true, startRow, endRow, bsession);
				}
			}

		} catch (Exception ex) {
			// Errors are only printed. The set is returned as far as it got, possibly without all
			// items or not stored.
			ex.printStackTrace();
		}
		return bss;
	}

	/**
	 * delete a temp saved set
	 */
	private static void cleanTempSavedSet(BsavedSet savedSet, Bsession bsession) {
		// Failures are logged and not rethrown, so a failed cleanup never fails the job or changes
		// its result.
		try {
			if (savedSet != null) {
				SavedSetFacade.getInstance().deleteSavedSet(savedSet, bsession);
			}
		} catch (Exception ex) {
			logger.severe(ex);
		}

	}

}
