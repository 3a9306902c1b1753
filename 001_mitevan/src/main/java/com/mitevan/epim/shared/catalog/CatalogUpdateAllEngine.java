/*
 * Runs catalog update-all jobs in three stages that share state through UpdateAllJobSetting, keyed
 * by job id. updateAllMultiThreadJob parses the job's XML into changed values and item filters,
 * pages through the matching item ids and sends them as numbered batch messages. It sends them
 * either page by page from a temp table or in PAGE_SIZE chunks after paging ends.
 * updateAllMultiThreadBatch reloads that state to update one batch of items and add its count, and
 * updateFinalizeMultiThread settles the final status, runs workflow and validation follow-ups and
 * closes the job log. The first two stages write B_JOB_HISTORY under a JVM-wide lock and check for
 * an abort between steps.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.UpdateAllJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.facade.WorkFlowFacade;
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
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * This class contains all engine used to process update all jobs.
 *
 */
public class CatalogUpdateAllEngine  {

	/**
	 * Component key passed as the first argument of the CatalogExceptions raised by the job and
	 * batch methods.
	 */
	protected static final String CATALOG_UPDATE_ALL_COMPONENT = "catalog.updateAll";
	
	
	protected Locale locale = Locale.US;
	
	/**
	 * Character set for the job log file, US-ASCII when default.encoding is unset. It can read env
	 * although env is declared below, because static fields are initialized when the class loads,
	 * before any instance field.
	 */
	protected String encoding = env.getConfig("default.encoding", "US-ASCII");
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	/**
	 * Directory prefix for job log files; createLogWriter appends the history row's log file name
	 * to it.
	 */
	protected static String logPath = env.getConfig("syncIn.output.path");
	/**
	 * Placeholders 1 to 13 are the columns in order and 14 is the job history id;
	 * updateUpdateAllHistoryStatus binds them by position.
	 */
	protected static String UPDATE_JOB_HISTORY_SQL = "update B_JOB_HISTORY SET STATUS=?,FILENAME=?,LOGFILE=?,NUM_ERRORS=?,PROCESSING_COUNT=?,TOTAL_ITEMS=?,NUM_ITEM_ERRORS=?,NUM_ATTR_ERRORS=?,NUM_INSERTS=?,NUM_ITEM_UPDATES=?,NUM_ATTR_UPDATES=?,NUM_UPDATES=?,NUM_DELETES=? WHERE JOB_HISTORY_ID=?";
	
	/**
	 * Rows per page when reading item ids, and ids per batch message in the deferred send. A
	 * non-numeric setting makes parseInt fail while the class loads.
	 */
	protected final static int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));

	/**
	 * Width of each id range copied by insertEfficiently, and the row step for pages after the
	 * first when ids are read through the repository query instead of the temp table.
	 */
	protected final static int INITIAL_LOADING_SIZE = Integer.parseInt(env.getConfig("catalog.updateAll.initial.loading.size", "10000"));

	
	/**
	 * Singleton facades shared by every engine instance; the batch stage relies on
	 * repositoryItemFacade to apply the changes.
	 */
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getInstance();
	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();	
	
	protected static UserPreferenceFacade userPreferenceFacade = UserPreferenceFacade.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();
	protected static TextSearchFacade tsFacade = TextSearchFacade.getInstance();
	
	protected boolean abortFlag = false; 
	/**
	 * History row of the running job. The job stage takes it from its argument, the batch stage
	 * reloads it by job id from UpdateAllJobSetting, and updateUpdateAllHistoryStatus writes it.
	 */
	protected BjobHistory updateAllHistoryVO;
	protected Bsession bsession;
	
	/**
	 * Repository details for the job. getRepositoryName and the validate-after-multi-edit test
	 * read it, so it must be loaded before they run.
	 */
	protected MasterDetailObject masterRepository = null;
	/**
	 * Attribute name to new value map parsed from the job XML, handed to the batch stage through
	 * UpdateAllJobSetting.
	 */
	protected HashMap<String, String> changedValues = null;
	/**
	 * Log file writer, null when the history row names no log file; writeLog, flushLog and
	 * closeLog then do nothing.
	 */
	protected PrintWriter logFileWriter = null;
    /**
     * Static, so updateUpdateAllHistoryStatus serializes history writes from all engine instances
     * in the JVM, such as batches running on different threads.
     */
    private static final Object historyLock = new Object();
    
	/**
	 * Keeps the session used for message lookup and facade calls; updateAllMultiThreadBatch uses
	 * its own session argument for most of its calls.
	 */
	public CatalogUpdateAllEngine(Bsession aBsession){
		this.bsession = aBsession;
	}

	
	
	/**
	 * Method to update all items Multi Thread Job.
	 * 
	 * @param theBupdateAllItemsHistory - BjobHistory
	 * 
	 * @return boolean
	 * 
	 * @throws CatalogException
	 */
	public boolean updateAllMultiThreadJob(BjobHistory theBupdateAllItemsHistory) throws CatalogException {
        // Returns true once batches have been sent or an abort is seen inside the paging loop. It
        // returns false when aborted before paging or when no item matches, and throws
        // CatalogException on any failure or on a history without job id.
        logger.log( Level.INFO, "Enter" );
        boolean result = true;
        long jobStartTime = System.currentTimeMillis(); 
        
        // Format attribute objects are looked up when a search condition names a format attribute
        // id.
        FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
                
        // check to see if we have a valid JobId
        if ((theBupdateAllItemsHistory != null) && (theBupdateAllItemsHistory.getBjob() != null) && (theBupdateAllItemsHistory.getBjob().getJobId() != null)) {

        	// Declared outside the try so the finally block can close whatever was opened before a
        	// failure.
        	CustomHibernateSession chSession = null;
            CustomDbConnection customConnection = null; 
        	JMSConnectionCustomObj jmsConnectionCustomObj = null;
        	PreparedStatement st = null;
            ResultSet rs = null;
            
            try {       	
            	// start a database connection
            	customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();         
                SessionFactory factory = DataAccessManager.getFactory();                   
                // The Hibernate session is only used by createTempSavedSet and is released with
                // closeIfLocal in the finally block.
                chSession = new CustomHibernateSession(factory);   
                Session session = chSession.getSession();

            	Bjob job = theBupdateAllItemsHistory.getBjob();
                updateAllHistoryVO = theBupdateAllItemsHistory;
                // The status is set in memory first, so the early-abort write below records the
                // job as running.
                updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_RUNNING);
            
                // First abort check, before any settings exist: only the history row is written,
                // nothing else needs cleanup.
                if (checkAbortStatus()) {
                	logger.log( Level.FINE, "abort after updating history status" );
        			updateUpdateAllHistoryStatus(conn);
        			return false;
        		}
                
                logger.log( Level.FINE, "Initialize updateAll job settings" );                
                // Initialize updateAllJobSetting
                masterRepository = repositoryFacade.getMasterDetail(updateAllHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(), bsession);
                // Must follow the assignment of updateAllHistoryVO, because the log file name
                // comes from that row.
                logFileWriter = createLogWriter(true);
                initializeUpdateAllSettings();
                // Stored early so later stages can find the job; it is stored again once the item
                // count and changed values are known.
                UpdateAllJobSetting.getInstance().setUpdateAllJobSetting(updateAllHistoryVO.getBjob().getJobId(), updateAllHistoryVO, masterRepository, changedValues, logFileWriter);
                
                logger.log( Level.INFO,
                		MessageHelper.formatMessage(env.getMessageByLocale("catalog.updateAll.start", bsession), 
                				Calendar.getInstance().getTime(), getRepositoryName()) );
                
				// The same start message goes to the server log above and to the job log file
				// here.
				writeLog(
						MessageHelper.formatMessage(env.getMessageByLocale("catalog.updateAll.start", bsession), 
								Calendar.getInstance().getTime(), getRepositoryName()));

				logger.log( Level.INFO,"Check Job Type " );
				
				// The code is held as text and a non-numeric value ends in the generic catch. The
				// switch only logs; the code matters later, where 7 turns off validation.
				int jobTypeCode = Integer.valueOf(job.getJobTypeCode()).intValue();
				  
				switch (jobTypeCode) {

					case 5:
						logger.log( Level.INFO,"Job is update" );
						break;
					case 6:
						logger.log( Level.INFO,"Job is delist" );
						break;
					case 7:
						logger.log( Level.INFO,"Job is delete" );
						break;
					case 10:
						logger.log( Level.INFO, "Job is API update");
						break;

				}                	
				
				logger.log( Level.INFO, new StringBuilder("Begin UpdateAllItems for : ").append(this.getRepositoryName()).toString());
 
	    	    Long reposId = null;
	    	    // 1 = base repository, 0 = master repository
	    	    int reposType = 1;
	    	    
	            // Jobs always run against the master repository, so the type is forced to 0 and
	            // repoTypeMaster below stays true.
	            reposId = job.getBmasterRepository().getMasterRepositoryId();
	            reposType = 0;
	            
	            // Filled from the job XML: changed values, text search parts and named event ids.
	            HashMap<String, String> itemMap = new HashMap<String, String>();
	            // _SAVED_SET_ID narrows the items to a saved set, while
	            // _SAVED_SET_ID_FOR_ADD_ITEMS names a saved set that collects every processed
	            // page.
	            Long savedSetId = null;
		        String additionalXmlData = job.getAdditionalXmlData();
		        Long savedSetIdForAddItems =  null;	            
				// A scratch item whose attribute data holds the job XML, so ItemData can parse it
				// into a JDOM document.
				BmasterRepositoryItem item = new BmasterRepositoryItem();
				HashMap<String, String> txtSearchConfigHashMap = new HashMap<String, String>();
				HashMap<String, Long> txtSearchConfigAndOrHashMap = new HashMap<String, Long>();
				HashMap<String, String> txtSearchConfigAttrHashMap = new HashMap<String, String>();	
				ArrayList<Long> namedEventIdList = new ArrayList<Long>();	            			
				// Matches a whole value of Clear or clear wrapped in braces or brackets, such as
				// {Clear} or [clear]; such values are stored as empty strings.
				String regExp = "^[\\{|\\[](Clear|clear)[\\}|\\]]$";			
		        
            	// Only the children of top-level elements are read, each dispatched by element
            	// name.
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
                            	logger.log( Level.FINE, new StringBuilder("currentChild...").append(attr.getName()).append(" VALUE: ").append(attr.getValue()).toString() );
                            	// Filter, SQL and workflow keys are skipped here; the two workflow
                            	// keys are read again by updateFinalizeMultiThread. The longer
                            	// _UI_TXT_SEARCH_CONFIG prefixes are tested first because the
                            	// plain prefix also matches them.
                            	if (attr.getName().equals("_UI_FILTER_ID") || attr.getName().equals("_UI_WHERE")){
                                } else if (attr.getName().startsWith("_UI_TXT_SEARCH_CONFIG_ATTR_VALUES")) {
                                	txtSearchConfigAttrHashMap.put(attr.getName(), attr.getValue());
                                } else if (attr.getName().startsWith("_UI_TXT_SEARCH_CONFIG_AND_OR")) {
                                	// new Long throws NumberFormatException on a non-numeric
                                	// value, which ends the job through the generic catch; the
                                	// same holds for the saved set and pending request ids.
                                	txtSearchConfigAndOrHashMap.put(attr.getName(), new Long(attr.getValue()));
                                } else if (attr.getName().startsWith("_UI_TXT_SEARCH_CONFIG")) {
                                	txtSearchConfigHashMap.put(attr.getName(), attr.getValue());
                                } else if (attr.getName().equals("SQL")) {
                                } else if (attr.getName().equals("_SAVED_SET_ID")) {
                                	savedSetId = new Long(attr.getValue());
                                } else if (attr.getName().equals("_SAVED_SET_ID_FOR_ADD_ITEMS")) {
                                	savedSetIdForAddItems = new Long(attr.getValue());
                                } else if (attr.getName().equals("_SEND_SAVED_SET_TO_WORKFLOW")) {
                                } else if (attr.getName().equals("_SEND_TO_WORKFLOW_PROPS")) {
                                } else if (attr.getName().equals("_PENDING_REQUEST_ID")) {
                                	// Each _PENDING_REQUEST_ID element adds one id, so several
                                	// named events can narrow the items together.
                                	namedEventIdList.add(new Long(attr.getValue()));
                            	} else {
                                    	// Any other element is a changed value keyed by its name;
                                    	// a later element with the same name overwrites the
                                    	// earlier one.
                                    	String attrName = attr.getName();
                                    	String value = attr.getValue();
                                    	if (value != null && value.matches(regExp)) {
                                    		value = "";
                                    	}
                                    	itemMap.put(attrName, value);
                                }
                            }
                        }
                    }
            	}
                
            	if (itemMap != null)
            	{
            		// changedValues becomes the parsed map, which is empty when the job has no
            		// XML.
            		changedValues = itemMap;
            	}
            	
            	String formatTypeCode = null;        	
                boolean repoTypeMaster = true;
                
                if (reposType == 1)
                {
                    repoTypeMaster = false;
                }
                
                // The profile's format type code selects the catalog implementation used by the
                // item queries.
                Bprofile bProfile = masterRepository.getBProfile();
                logger.log( Level.FINE, new StringBuilder("profileId = ").append(bProfile.getProfileId()).append(" repoTypeMaster=").append(repoTypeMaster).toString() );
                formatTypeCode = bProfile.getFormatTypeCode();
            
                BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
                
                // Second abort check; it records the abort attempt status before any item query
                // has run.
                if (checkAbortStatus()) {
        			logger.log( Level.FINE, "abort after updating history status" );
        			updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT);
        			updateUpdateAllHistoryStatus(conn);
        			return false;
        		}
                
				BsavedSet savedSet = null;

				if (savedSetId != null) {
					savedSet = SavedSetFacade.getNewInstance().getSavedSet(
							savedSetId, bsession);
				}
				
                ArrayList<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();
				CustomRepositoryItemList repoList;
                
                // Builds one text search config per _UI_TXT_SEARCH_CONFIG key, with its and/or
                // indicator and the conditions whose keys carry the same suffix.
                if (txtSearchConfigHashMap.size() > 0)	{
					Iterator<String> tscIter =  txtSearchConfigHashMap.keySet().iterator();

					while (tscIter.hasNext()) {
						HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
						BtextSearchConfig tsc = null;
						String key = tscIter.next();
						// The suffix keeps its underscore: _UI_TXT_SEARCH_CONFIG_2 gives _2, so
						// its conditions are the keys starting with
						// _UI_TXT_SEARCH_CONFIG_ATTR_VALUES_2.
						int numPosition = key.lastIndexOf("_");
						String thisTscNum = key.substring(numPosition);

						tsc = new BtextSearchConfig();

						// For _UI_TXT_SEARCH_CONFIG_2 this looks up
						// _UI_TXT_SEARCH_CONFIG_AND_OR_2; a missing entry leaves the indicator
						// null.
						String andOrKey = key.replace(
								"_UI_TXT_SEARCH_CONFIG",
								"_UI_TXT_SEARCH_CONFIG_AND_OR");
						Long andOrIndValue = txtSearchConfigAndOrHashMap
								.get(andOrKey);
						tsc.setAndOrInd(andOrIndValue);

						Iterator<String> tscaIter = txtSearchConfigAttrHashMap
								.keySet().iterator();
						// Each parsed condition gets the next negative id, -1, -2 and so on,
						// distinct within this config.
						int fakeId = 0;
						while (tscaIter.hasNext()) {
							String tscaKey = tscaIter.next();
							String thisTscaKeyStart = "_UI_TXT_SEARCH_CONFIG_ATTR_VALUES"
									+ thisTscNum;

							if (!tscaKey.startsWith(thisTscaKeyStart)) {
								continue;
							}

							String attrValuesStr = txtSearchConfigAttrHashMap
									.get(tscaKey);
							fakeId--;
							// A condition reads id;link-format+state:type,value, optionally with
							// _SVT_name_SVT_ right after the colon and &value2 after the value.
							// For 0;0-12+0:3,abc this yields id 0, link 0, format attribute 12,
							// state 0, search type 3 and value abc. The dash is searched after the
							// semicolon; the other separators are the first in the string.
							int semicPosition = attrValuesStr.indexOf(";");
							int dashPosition = attrValuesStr.indexOf("-",
									semicPosition + 1);
							int plusPosition = attrValuesStr.indexOf("+");
							int colonPosition = attrValuesStr.indexOf(":");
							int commaPosition = attrValuesStr.indexOf(",");
							int amperPosition = attrValuesStr.indexOf("&");

							int searchValueTypePos = attrValuesStr.indexOf("_SVT_");
							int searchValueTypeAdd = 0;
							String searchValueTypeStr = "";
							// For 0;0-12+0:_SVT_X_SVT_3,abc the type name is X and the offset is
							// 10 plus its length, 11, so the search type is read from colon + 12
							// and is still 3.
							if (searchValueTypePos > 0) {
								int nextSVTPos = attrValuesStr.indexOf("_SVT_", searchValueTypePos + 5);
								searchValueTypeStr = attrValuesStr.substring(searchValueTypePos + 5, nextSVTPos);
								searchValueTypeAdd = 10 + searchValueTypeStr.length();
							}

							String textSearchConfigAttrIdStr = attrValuesStr.substring(0, semicPosition);
							String linkRelationshipIdStr = attrValuesStr.substring(semicPosition + 1, dashPosition);
							String formatAttrIdStr = attrValuesStr.substring(dashPosition + 1, plusPosition);
							String itemStateColumnStr = attrValuesStr.substring(plusPosition + 1, colonPosition);
							String searchTypeCodeStr = attrValuesStr.substring(colonPosition + searchValueTypeAdd + 1, commaPosition);
							// A search type of -1 is stored as 0.
							if (searchTypeCodeStr.equals("-1")) {
								searchTypeCodeStr = "0";
							}

							String value1Str = attrValuesStr.substring(commaPosition + 1);
							String value2Str = "";

							// Conditions rejected by validSearchCondition are left out, but the
							// config's attribute set is still assigned below.
							if (validSearchCondition(
									textSearchConfigAttrIdStr, linkRelationshipIdStr, formatAttrIdStr, itemStateColumnStr, searchTypeCodeStr)) {
								// Only search type 22 takes a second value, split at the first
								// ampersand: a tail of 22,5&9 gives value1 5 and value2 9.
								if (searchTypeCodeStr.equals("22") && amperPosition > 0) {
									value1Str = attrValuesStr.substring(commaPosition + 1, amperPosition);
									value2Str = attrValuesStr.substring(amperPosition + 1);
								}

								BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
								tsca.setTextSearchConfigAttrId(Long
										.valueOf(fakeId));
								textSearchConfigAttrsHashSet.add(tsca);

								tsca.setDefaultValue(value1Str);
								tsca.setDefaultValue2(value2Str);
															
								tsca.setSearchValueType( searchValueTypeStr );

								// A part equal to 0 means unset, so no format attribute, link
								// relationship or item state column is attached for it.
								if (!formatAttrIdStr.equalsIgnoreCase("0")) {
									BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(
											formatAttrIdStr));
									tsca.setBformatAttr(fa);
								}

								if (!linkRelationshipIdStr
										.equalsIgnoreCase("0")) {
									BlinkRelationship blr = repositoryLinkFacade
											.getLinkRelationship(new Long(
													linkRelationshipIdStr),
													bsession);
									tsca.setBlinkRelationship(blr);
								}

								if (!itemStateColumnStr.equalsIgnoreCase("0")) {
									tsca.setItemStateColumn(new Long(itemStateColumnStr));
								}

								tsca.setSearchTypeCode(new Long(
										searchTypeCodeStr));
							}

							tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
						} 

						// Configs with no accepted condition are dropped, so tscList can stay
						// empty even when search keys were present.
						if (textSearchConfigAttrsHashSet != null
								&& textSearchConfigAttrsHashSet.size() > 0) {
							tscList.add(tsc);
						}
					}
				}
                
				// Third abort check; handleAbort records the abort attempt and closes the open
				// repository cursor.
				if (checkAbortStatus()) {
					handleAbort(conn);
					return false;
        		}
                
				List<BpendingRequest> namedEventList = null;

				// The list is never null here, so namedEventList is always built, empty when the
				// XML named no pending request; shouldGetAllItems treats empty like null.
				if (namedEventIdList != null) {
					namedEventList = new ArrayList<BpendingRequest>();

					Iterator<Long> iter = namedEventIdList.iterator();

					while (iter.hasNext()) {
						Long neId = iter.next();
						BpendingRequest pr = PendingRequestFacade
								.getInstance().getPendingRequestById(neId,
										true, true, bsession);
						namedEventList.add(pr);
					}
				}
				
				// Paging state: rows are 1-based and inclusive, the first page covers rows 1 to
				// PAGE_SIZE, and batchId counts pages.
				boolean itemsFromCurrent = true;
				long totalItems = 0L;
				int startRow = 1;
				int thisPageSize = PAGE_SIZE;
				int endRow = thisPageSize;
				long batchId = 0L;

				boolean returnQueryStringOnly = false;
				// The first page is always read through the repository query; the all-items branch
				// below replaces it with a page from the temp table.
				repoList = RepositoryDataFacade.getNewInstance()
				.getItemIdList(masterRepository, baseCatalog,
						savedSet, namedEventList,
						tscList, null,
						itemsFromCurrent, startRow, endRow,
						bsession, returnQueryStringOnly );

				// Set only on the temp-table path. It decides whether pages are sent during the
				// loop or after it, and whether the temp table is dropped.
				boolean getAllItemIds = false;
				String tempTableName = null;
				String snapTableName = null;
				// One temp table per job id keeps the ids of different jobs apart.
				tempTableName = "TEMP_REPO_ID_"
					+ job.getJobId().intValue();
				
				// optimize for updateall all items
				if (shouldGetAllItems(savedSet, tscList,
						namedEventList, bsession))
				{
					// With no filter and a system user, every id in the repository's snapshot
					// table is copied into the temp table. The ids are then paged from there, and
					// each page is sent as a batch as soon as it is read.
					getAllItemIds = true;
					String sql;
					
					writeLog(
						MessageHelper.formatMessage(
							"{0}: Getting all itemIds from repository", Calendar
								.getInstance().getTime()));						
					sql = "CREATE TABLE "
							+ tempTableName
							+ " (ITEM_ID bigint, primary key (ITEM_ID))";
																														
					st = conn.prepareStatement(sql);
					st.execute();
					// The commit makes the new table usable before the block copy, which commits
					// after each block.
					conn.commit();
					st.close();
					
					// Ids come from the repository's snapshot table, named B_SNAPSHOT_ followed by
					// the master repository id.
					snapTableName = "B_SNAPSHOT_"
														+ masterRepository.getMasterRepository()
																.getMasterRepositoryId().intValue();
					insertEfficiently(conn, tempTableName, snapTableName, INITIAL_LOADING_SIZE);
					conn.commit();
	
					// The first page is re-read from the temp table, whose row count becomes the
					// total.
					repoList = getItemIdListFromTempTable(startRow, endRow, tempTableName, conn);									
				}
				else
				{									
					writeLog(
							MessageHelper.formatMessage(
								"{0}: Submitting batches at end", Calendar
									.getInstance().getTime()));	
					// Pages after the first now grow by INITIAL_LOADING_SIZE rows: with the
					// defaults 50 and 10000 they cover 1-50, 51-10050, then 10051-20050. All are
					// split and sent after the loop.
					thisPageSize = INITIAL_LOADING_SIZE;
				}

				// A zero or missing total means nothing matched; the else branch completes the job
				// at once.
				if (repoList != null && repoList.getTotalRows() != null
						&& repoList.getTotalRows() > 0) {
					boolean needJobSavedSet = false;
					BsavedSet jobSavedSet = null;
					Long jobTypeCodeLong = new Long(job.getJobTypeCode());
					// A non-delete job on a repository whose validate-after-multi-edit indicator
					// is 1 first copies the matching items into a temporary saved set. Its name is
					// stored with the job settings; updateFinalizeMultiThread applies the same
					// test to start validation.
					if (jobTypeCodeLong.intValue() != 7
							&& masterRepository.getMasterRepository()
									.getValidateAfterMultiEditInd() != null
							&& masterRepository.getMasterRepository().getValidateAfterMultiEditInd().intValue() == 1) {
						// it is not a delete job but the validation is needed
						needJobSavedSet = true;
						// The current time in milliseconds makes the name differ between calls.
						String savedSetName = "Temp_UpdateAll_SavedSet_" + String.valueOf(System.currentTimeMillis());
						String savedSetDesc = savedSetName;
						jobSavedSet = createTempSavedSet(
								masterRepository, baseCatalog, savedSet,
								tscList, savedSetName, savedSetDesc,
								bsession, session);
						logger
								.log(
										Level.FINE,
										new StringBuilder(
												"create a temp savedSet: ")
												.append(jobSavedSet.getName())
												.toString());
					}

					// calculate the total item count for this Job
					totalItems = repoList.getTotalRows();					
					// The total is written to the history row before any batch is sent, so batch
					// progress is counted against it.
					updateAllHistoryVO.setTotalItems(new Long(totalItems));
					logger.log(
							Level.INFO,
							new StringBuilder("totalItems = ").append(
									totalItems).toString());
					updateUpdateAllHistoryStatus(conn);
					logger.log(Level.INFO, "Store updateAll job settings");

					// Stored again so the batch and finalize stages see the total, and the temp
					// saved set name is attached to the same job id.
					UpdateAllJobSetting.getInstance().setUpdateAllJobSetting(updateAllHistoryVO.getBjob().getJobId(),
							updateAllHistoryVO, masterRepository,
							changedValues, logFileWriter);
					if (needJobSavedSet) {
						// needs to distinguish this from regular job and
						// delete it when job is done.
						UpdateAllJobSetting.getInstance()
								.setJobSavedSetName(
										updateAllHistoryVO.getBjob()
												.getJobId(),
										jobSavedSet == null ? null
												: jobSavedSet.getName());
					}
						
					ArrayList<Long> itemList = new ArrayList<Long>();
					itemList.addAll(repoList.getItemsIdList());
					HashMap<String, ArrayList<Long>> batchMsgMap = new HashMap<String, ArrayList<Long>>();
					// One JMS connection carries every message of this job and is closed in the
					// finally block.
					jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
					logger.log( Level.FINE, "Start loop through batches" );
					
					// Runs while startRow has not passed the total; each pass handles one page and
					// then reads the next.
					while ((repoList != null) && !(startRow > totalItems)) {
						logger.log( Level.FINE, new StringBuilder("loop startRow").append(startRow).toString() );
						// Items of every page are also added to the _SAVED_SET_ID_FOR_ADD_ITEMS
						// saved set when one was given.
						savedSetProcessing( savedSetIdForAddItems, repoList.getItems(), bsession );

						batchId++;
						
						// Pages are kept by batch number for the send after the loop.
						batchMsgMap.put(batchId + "", repoList.getItemsIdList());	
						
						if (getAllItemIds)
						{	
							// Immediate send on the temp-table path: the batch number equals the
							// page number.
							JobsFacade.getInstance()
							.sendBatchMessage(updateAllHistoryVO.getBjob().getJobId(), 5, Long.valueOf(batchId), repoList.getItemsIdList(), bsession,jmsConnectionCustomObj);
						}
						logger.log( Level.FINE, new StringBuilder("Send notification of batchid=").append(batchId).toString() );
						
						// With PAGE_SIZE 50 the bounds 1 and 50 become 51 and 100.
						startRow = endRow + 1;
						endRow = endRow + thisPageSize;				
						logger.log( Level.FINE, new StringBuilder("Processed ").append(batchId).append(" batches with ").append( startRow).append(" items out of ").append(totalItems).append(" items").toString());

						// An abort during paging marks the job aborted in the shared settings,
						// closes the repository cursor and drops the temp table. It then returns
						// true and leaves batches already sent in place.
						if (checkAbortStatus()) {
							try {
								UpdateAllJobSetting.getInstance().abort(updateAllHistoryVO.getBjob().getJobId() );
								logger.log( Level.INFO, "abort - close cursor" );
				            	repositoryDataFacade.closeOpenCursor(bsession);
			            	}
			            	catch (CatalogException e) {
		
			            	}
			            	
							// Dropping the temp table here is best effort; any failure is ignored.
							if (getAllItemIds) {
								try {
									st = conn.prepareStatement("DROP TABLE " + (DataAccessHelper.isPostgreSQL ? " IF EXISTS " : "") + tempTableName);
									st.execute();
									conn.commit();
									st.close();
								}
								catch (Exception e) {
								}
							}
							return true;					
						}
		                
		                
						if (getAllItemIds)
						{	
						repoList = getItemIdListFromTempTable(startRow,
								endRow, tempTableName, conn);						
						}
						else  	{
							// The filtered path reads the next page with the same filters as the
							// first.
							repoList = RepositoryDataFacade.getNewInstance()
							.getItemIdList(masterRepository, baseCatalog,
									savedSet, namedEventList,
									tscList, null,
									itemsFromCurrent, startRow, endRow,
									bsession, returnQueryStringOnly);						
						}								
					}
								
					// The temp table is dropped once paging ends; PostgreSQL gets IF EXISTS, and
					// any failure is ignored.
					if (getAllItemIds)
					{									
						String ifExistsStr = "";
						
						if (DataAccessHelper.isPostgreSQL) {
							ifExistsStr = " IF EXISTS ";
						}
						
						String sql = "DROP TABLE " + ifExistsStr + tempTableName;												
						try {
							st = conn.prepareStatement(sql);
							st.execute();		
							conn.commit();
							st.close();
						}
						catch (Exception e)
						{	
							
						}
					}

					// Deferred send: each stored page is cut into PAGE_SIZE chunks. Chunks are
					// numbered from 1 across all pages in the HashMap's iteration order, which
					// need not follow page order.
					if (!getAllItemIds && batchMsgMap != null && batchMsgMap.size() > 0) {
						Iterator<String> iter = batchMsgMap.keySet()
								.iterator();
						int bacthes = 1;

						while (iter.hasNext()) {
							String key = iter.next();
							Long batchIdLegnth = new Long(key);
							ArrayList<Long> itemIdList = batchMsgMap.get(key);
							boolean done = false;
							int listBegin = 0;
							int listEnd = PAGE_SIZE;
							// For 120 ids and PAGE_SIZE 50 the chunks are 0-50, 50-100 and
							// 100-120, after which listBegin is 150, past the size, and the loop
							// ends. With exactly 100 ids a third call returns an empty list, which
							// ends it.
							while (!done) {
								ArrayList<Long> batchItemIdList = getBatchItemIdListSubset(
										itemIdList, listBegin, listEnd);
								if (batchItemIdList == null
										|| batchItemIdList.size() == 0) {
									done = true;
								}
								else {
								
								JobsFacade.getInstance().sendBatchMessage(
										updateAllHistoryVO.getBjob().getJobId(),
										5,
										new Long(bacthes), 
										batchItemIdList,
										bsession, jmsConnectionCustomObj );

								bacthes++;
								listBegin = listEnd;
								listEnd = listEnd + PAGE_SIZE;

								if (listBegin > itemIdList.size()) {
									done = true;
								}
								}
							}
						}					
						
						writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession), 
									Calendar.getInstance().getTime(), bacthes + "", String.valueOf(System.currentTimeMillis() - jobStartTime)));	
						flushLog();				
					} else {
						writeLog( MessageHelper.formatMessage( env.getMessageByLocale( "catalog.batch.initialized", bsession ), 
																Calendar.getInstance().getTime(), batchId + "",
																String.valueOf( System.currentTimeMillis() - jobStartTime ) ) );
					}
					
					logger.log( Level.FINE,"Loop end at startRow = " + startRow);
					logger.log( Level.FINE, "flush log" );                    
					logger.log( Level.INFO,
								MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession), 
										Calendar.getInstance().getTime(), String.valueOf(batchId), 
										String.valueOf(System.currentTimeMillis() - jobStartTime)) );
		
					flushLog();
				} else {
			        // No matching items: the job is completed here, its history written and its
			        // log closed, and the method returns false.
			        updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_COMPLETED);
			        writeLog(env.getMessageByLocale("catalog.updateAll.success", bsession));
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.updateAll.processed", bsession),
							String.valueOf(updateAllHistoryVO.getProcessingCount()), String.valueOf(updateAllHistoryVO.getTotalItems())));

		        	updateUpdateAllHistoryStatus(conn);
		            
		            logger.log( Level.FINE, "flush log" );                
					flushLog();
					
					result = false; 
					logger.log( Level.FINE, "close log" );
					
					closeLog();
				}
            
        } catch(CatalogException ex) {
        	// Failures from any step are logged and summarized in the job log, which is then
        	// closed, and rethrown as a CatalogException.
        	logger.log( Level.SEVERE, env.getMessageByLocale("catalog.updateAll.failed", bsession) , ex );
            result = false;
            writeLog(env.getMessageByLocale("catalog.updateAll.failed", bsession));
            Object vargs[] = new Object[] {};
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.updateAll.processed", bsession),
            String.valueOf(updateAllHistoryVO.getProcessingCount()), String.valueOf(updateAllHistoryVO.getTotalItems())));
			closeLog();
			throw new CatalogException(CATALOG_UPDATE_ALL_COMPONENT, "catalog.error.updateAll", vargs, ex, bsession);
            
        } catch(Exception ex) {
        	logger.log( Level.SEVERE, env.getMessageByLocale("catalog.updateAll.failed", bsession) , ex );
            result = false;
            writeLog(env.getMessageByLocale("catalog.updateAll.failed", bsession));
            Object vargs[] = new Object[] {};
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.updateAll.processed", bsession),
            String.valueOf(updateAllHistoryVO.getProcessingCount()), String.valueOf(updateAllHistoryVO.getTotalItems())));
			closeLog();
			throw new CatalogException(CATALOG_UPDATE_ALL_COMPONENT, "catalog.updateAll.updateAll", vargs, ex, bsession);
            
        } finally {

        	try	{				
				logger.log( Level.INFO, "close cursor" );
        	}
        	catch (Exception e) {

        	}
        	try {
        		// Each resource is released in its own try, so a failure closing one does not skip
        		// the rest.
        		if( chSession != null ) {
        			chSession.closeIfLocal();
        		} 
        	}
        	catch(Exception ex) {
        		// Only a failed Hibernate session close is logged; the other closes fail silently.
        		logger.log( Level.SEVERE, new StringBuilder("EXCEPTION --- : ").append(ex.getMessage()).toString());
        	}
        	try {
        			if( rs != null ) {
        				rs.close();
        			}
        		}
        		catch (Exception e) {
        	}
        	try {
        			if( st != null ) {
        				st.close();
        			}
        		}
        		catch (Exception e) {
        	}
        	try {
            		if (customConnection != null) {
            			customConnection.closeIfLocal();
                 	}
        		}
        		catch (Exception e) {
        	}
        	if( jmsConnectionCustomObj != null ) {
	        	try {
	        		JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
	        	}
	        	catch (Exception e) {
	        	}
        	}
    	}
        } else {
        	// A missing history, job or job id fails at once without touching the database.
        	result = false;
        	Object vargs[] = new Object[] {};        	
        	throw new CatalogException(CATALOG_UPDATE_ALL_COMPONENT, "catalog.error.updateAll", vargs, bsession);
        }
	    logger.log( Level.INFO, "Exit" );
        return result;
	}    
	/**
	 * Copies the ids from begin up to end, clamping end to the list size. It returns null for a
	 * null or empty list and an empty list when begin equals the size.
	 */
	private ArrayList<Long> getBatchItemIdListSubset(ArrayList<Long> itemIdList,
			int begin, int end) throws Exception	{
		ArrayList<Long> retList = null;
		
		if (itemIdList != null && itemIdList.size() > 0)		{
			if (end > itemIdList.size())	{
				end = itemIdList.size();
			}

			retList = new ArrayList<Long>(itemIdList.subList(begin, end));				
		}
		
		return retList;
	}
	/**
	 * Allows the temp-table path only when no saved set, text search or named event narrows the
	 * items and the session user is a system user.
	 */
	private static boolean shouldGetAllItems(
			BsavedSet savedSet,
			ArrayList<BtextSearchConfig> tscList,
			List<BpendingRequest> namedEventList,
			Bsession bsession)
			throws Exception {
		boolean retValue = false; 
		if ((savedSet == null) && (tscList == null || tscList.size() == 0)
				&& ((namedEventList == null || namedEventList.size() == 0))) {

			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession
					.getBuser());

			if (isSystemUser) {
				retValue = true;
			}
		}
		
		return retValue;
	}
	/**
	 * Copies every snapshot id into the temp table in id ranges of blockSize, committing after
	 * each range. It starts at MIN(ITEM_ID) and jumps to the smallest id at or above each range's
	 * end, so a gap in ids costs one query. With a minimum of 7 and blockSize 10000 the first
	 * range is 7 to 10006 and the next search starts at 10007.
	 */
	private static void insertEfficiently(Connection conn, String tableName,
			String snapTableName, int blockSize) throws Exception {
		
		PreparedStatement st = null;
		PreparedStatement insertSt = null;
		PreparedStatement repeatSt = null;
		ResultSet rs = null;
		
		try {
			logger.log(
					Level.INFO,
					new StringBuilder("ENTER: tableName = ").append(tableName)
							.append(" snapTableName = ").append(snapTableName)
							.toString());
			
			if (conn != null) {
				String sql = null;
				String repeatSql = null;
				String insertSql = null;			
				
				String withNoLock = "";
				
				// On SQL Server the MIN lookups read without taking shared locks; the insert has
				// no such hint.
				if (DataAccessHelper.isSQLServer)
				{
					withNoLock = "WITH (NOLOCK)";
				}
				
				sql = "Select MIN(ITEM_ID) FROM " + snapTableName + " " + withNoLock + " ";
				
				repeatSql = "Select MIN(ITEM_ID) FROM " + snapTableName + " " + withNoLock + " " 
				+ "WHERE ITEM_ID >= ?";

				insertSql = "INSERT INTO " + tableName
				+ " SELECT ITEM_ID FROM " +  snapTableName
				+ " WHERE ITEM_ID >= ? AND ITEM_ID < ?";
								
				insertSt = conn.prepareStatement(insertSql);				
				repeatSt = conn.prepareStatement(repeatSql);
				st = conn.prepareStatement(sql);
				rs = st.executeQuery();

				// MIN over no rows gives SQL NULL, which getLong returns as 0. An empty table
				// therefore inserts nothing, and the loop ends once no id remains above the last
				// range; ids must be positive for it to run.
				if (rs.next()) {
					long id = rs.getLong(1);
					
					// The first result is closed here because rs is reused for each repeat query.
					rs.close();
					st.close();
					
					while (id > 0) {
						
						insertSt.setLong(1, id);
						insertSt.setLong(2, id + blockSize);
						insertSt.execute();
						conn.commit();
						
						repeatSt.setLong(1, id + blockSize);

						rs = repeatSt.executeQuery();

						if (rs.next()) {
							id = rs.getLong(1);
						} else {
							id = 0;
						}
					}
				}								
			}

			logger.log(
					Level.INFO,
					new StringBuilder("EXIT: tableName = ").append(tableName)
					.append( ",  snapTableName = ").append( snapTableName )
							.toString());
		} catch (Exception e) {

			logger.log(Level.SEVERE,
					new StringBuilder("EXCEPTION: ").append(e.getMessage())
							.toString());
			throw e;
		} finally {							
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
			}				
			try {
				if (insertSt != null) {
					insertSt.close();
				}
			} catch (Exception e) {
			}	
			try {
				if (repeatSt != null) {
					repeatSt.close();
				}
			} catch (Exception e) {
			}				
		}
	}
	/**
	 * Returns one page of temp-table ids, numbered in ITEM_ID order, with the table's row count as
	 * the total.
	 */
	private static CustomRepositoryItemList getItemIdListFromTempTable(
			int startRow, int endRow, String tableName, Connection conn)
			throws Exception {
		CustomRepositoryItemList retList = new CustomRepositoryItemList();
		ArrayList<Long> customItemList = new ArrayList<Long>();
		PreparedStatement st = null;
		ResultSet rs = null;
		
		try {
			// The total counts the whole table, so it is the same for every page of a run.
			st = conn.prepareStatement("select count(*) from " + tableName);
			rs = st.executeQuery();
			rs.next();
			int count = rs.getInt(1);
			
			retList.setTotalRows(new Long(count));
			rs.close();
			st.close();
			
			// numRows works out to endRow. For startRow 51 and endRow 100, SQL Server takes the
			// first 100 rows and keeps row numbers from 51, while PostgreSQL uses limit 50 offset
			// 50.
			int numRows = startRow + (endRow - startRow);			
			String sql = "select * from (select top ("
					+ numRows
					+ ") ITEM_ID, Row_Number() over (order by ITEM_ID) "
					+ "as RowNumber from " + tableName
					+ ") a where RowNumber >= "  + startRow;
			
			if (DataAccessHelper.isPostgreSQL)		{
				sql = "select * from (select ITEM_ID, Row_Number() over (order by ITEM_ID) "
					+ "as RowNumber from " + tableName + " limit " + (numRows - (startRow - 1)) + " offset " + (startRow-1)
					+ " ) a";
			}
			
			st = conn.prepareStatement(sql);

			rs = st.executeQuery();			

			while (rs.next()) {
				// Only the first column, ITEM_ID, is read; the row number is ignored.
				long id = rs.getLong(1);
				customItemList.add(new Long(id));
			}

			rs.close();
			st.close();			
			
			retList.setItems(customItemList);
		} catch (Exception e) {
			throw e;			
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
			}				
		}
		
		return retList;
	}	
	/**
	 * Creates a temporary, shared saved set owned by the session user for the job's repository. It
	 * fills it with every item matching the saved set and text search filters, PAGE_SIZE ids at a
	 * time. Failures are printed, not thrown, and the saved set is returned as far as it got.
	 */
	private static BsavedSet createTempSavedSet(
			MasterRepositoryObject repoDetailObj, BaseCatalog baseCatalog,
			BsavedSet savedSet, ArrayList<BtextSearchConfig> tsConfigList,
			String savedSetName, String savedSetDesc, Bsession bsession,
			Session session) {

		BsavedSet bss = new BsavedSet();

		try {

			ArrayList<Long> repoIdList = new ArrayList<Long>();

			if (repoDetailObj != null) {
				repoIdList.add(repoDetailObj.getMasterRepository()
						.getMasterRepositoryId());
			}

			bss.setBuser(bsession.getBuser());
			bss.setSharedInd(new Long(1));
			bss.setName( savedSetName );
			bss.setDescription( savedSetDesc );
			bss.setTemporaryInd( new Long( 1 ));
			// storeSavedSet returns the stored object, whose id is then used to add the items.
			bss = SavedSetFacade.getNewInstance().storeSavedSet(bss, repoIdList, bsession );

			boolean itemsFromCurrent = true;

			int startRow = 1;
			int endRow = PAGE_SIZE;			

			CustomRepositoryItemList repoList = CatalogExportEngine.repositoryDataFacade
			.getItemIdList(repoDetailObj, baseCatalog, savedSet,
					null, tsConfigList,
					null, itemsFromCurrent,
					startRow, endRow, bsession);



			if (repoList != null && repoList.getTotalRows() != null
					&& repoList.getTotalRows() > 0) {
				// calculate the total item count for this Job
				long totalItems = repoList.getTotalRows();
				ArrayList<Long> itemIdList = null;
				// Pages through the matching ids until startRow passes the total from the first
				// call.
				while ((repoList != null) && !(startRow > totalItems)) {
					itemIdList = repoList.getItemsIdList();
					if (itemIdList != null && itemIdList.size() > 0) {
						SavedSetFacade.getNewInstance().addItemsToSavedSet(
								itemIdList, bss.getSavedSetId(), bsession);
					}
					startRow = endRow + 1;
					endRow = endRow + PAGE_SIZE;					
					repoList = repositoryDataFacade
							.getItemIdList(repoDetailObj, baseCatalog,
									savedSet, null, tsConfigList, null,
									itemsFromCurrent, startRow, endRow,
									bsession);
				}

			}


		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bss;
	}	
	/**
	 * Rejects a condition only when all five parts hold their defaults, ids 0 and search type -1;
	 * a null or any other value keeps it.
	 */
	private static boolean validSearchCondition(
			String textSearchConfigAttrIdStr, String linkRelationshipIdStr,
			String formatAttrIdStr, String itemStateColumnStr,
			String searchTypeCodeStr) throws Exception {
		boolean retVal = true;

		if (textSearchConfigAttrIdStr != null
				&& textSearchConfigAttrIdStr.equals("0")
				&& linkRelationshipIdStr != null
				&& linkRelationshipIdStr.equals("0")
				&& formatAttrIdStr != null && formatAttrIdStr.equals("0")
				&& itemStateColumnStr != null && itemStateColumnStr.equals("0")
				&& searchTypeCodeStr != null && searchTypeCodeStr.equals("-1")) {
			retVal = false;
		}

		return retVal;
	}
	/**
	 * Adds a page of items to the given saved set. It does nothing without an id and logs rather
	 * than throws on failure, so the job keeps going.
	 */
	private static void savedSetProcessing(	Long savedSetIdForAddItems,	ArrayList<?> itemList, Bsession bsession  ) {		
		if (savedSetIdForAddItems != null) {			
						
			try {
				SavedSetFacade.getInstance().addItemsToSavedSet(itemList, savedSetIdForAddItems, bsession);
			}
			catch (Exception ex) {		
				logger.severe( ex );
			}			
		}			
	}
	
	/**
	 * Method to update all items Multi Thread batch.
	 * 
	 * @param jobId - Long
	 * @param batchId - Long
	 * @param itemIdList - ArrayList<Long> 
	 * @param bsession1 - Bsession
	 * 
	 * @return boolean
	 * 
	 * @throws CatalogException
	 */	
    public boolean updateAllMultiThreadBatch( Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession1 ) throws CatalogException {
    	// Processes one batch message. It reloads the state stored under jobId, applies the
    	// changed values to all ids through updateAllItems, records a batch item state for each
    	// id, then adds the batch size to the shared processing count. It returns false when the
    	// job is aborted and throws when no repository state is stored.
    	logger.log( Level.INFO, new StringBuilder("Enter batchId = ").append(batchId).toString() );
    	boolean result = true;
    	boolean isMaster = true;
    	Long repositoryId = null;
    	long batchStartTime = System.currentTimeMillis();
  
    	masterRepository = UpdateAllJobSetting.getInstance().getMasterDetailObject(jobId);
    	Boolean hasAborted = UpdateAllJobSetting.getInstance().isAborted(jobId);
    	
    	// A null abort flag is handled like an abort: the method returns false without work.
    	if( hasAborted != null && !(hasAborted.booleanValue()) ) {
    		if (masterRepository != null) {
	    		CustomDbConnection customConnection = null;		        	
	        	try {
	        		customConnection = new CustomDbConnection();
	                Connection conn = customConnection.getConnection();
	            	    
		        	// Reloads the job stage's state into this engine's fields, which writeLog and
		        	// updateUpdateAllHistoryStatus then use.
		        	updateAllHistoryVO = UpdateAllJobSetting.getInstance().getUpdateAllHistoryVO(jobId);
		        	changedValues = UpdateAllJobSetting.getInstance().getChangedValues(jobId);
		        	logFileWriter = UpdateAllJobSetting.getInstance().getLogFileWriter(jobId);
			        repositoryId = masterRepository.getMasterRepository().getMasterRepositoryId();
		            isMaster = true;

		            
		            // Checked again after loading, since the job may have been aborted in the
		            // meantime.
		            hasAborted = UpdateAllJobSetting.getInstance().isAborted(jobId);
		            	
		    		if( hasAborted == null || hasAborted.booleanValue() ) {
		    			return false;
		    		}
		    		
		            // The hook runs once history, repository and changed values are in place.
		            initializeUpdateAllSettings();
		                    		
		    		// The job is loaded with the batch session for its type code, user and id.
		    		Bjob job = jobsFacade.getJob(jobId, bsession1);
		            
		            if (checkAbortStatus()) {
		            	UpdateAllJobSetting.getInstance().abort(jobId);
		    			return false;
		    		}
		    		
		    		logger.log( Level.INFO, 
		                    MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession1), 
		                    Calendar.getInstance().getTime(), String.valueOf(batchId)) );
		            
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession1), 
							Calendar.getInstance().getTime(), String.valueOf(batchId)));

	
			        logger.log( Level.INFO, new StringBuilder("Query for items in batch batchId = ").append(batchId).toString() );
			        
			    	long batchProcessed = 0L;
			    	
			    	int jobTypeCode = Integer.valueOf(job.getJobTypeCode()).intValue();

			    	if ( itemIdList != null ) {
			            boolean triggerExternalFunction = false;
			            
			            String triggerExtFunc = env.getConfig("allow.external.event.handler");
			
						// Only a setting equal to true, ignoring case and surrounding spaces, lets
						// updateAllItems trigger the external event handler.
						if( triggerExtFunc.trim().equalsIgnoreCase( "true" ) ) {
							triggerExternalFunction = true;
						}
						
			            Long operationUserId = job.getUserId();
			            Long operationJobId = job.getJobId();
			            
			            // All ids of the batch are updated in one call, with the job's user and id
			            // passed along; the loop below only records state.
			            repositoryItemFacade.updateAllItems(itemIdList, isMaster, jobTypeCode, changedValues, repositoryId, triggerExternalFunction, logFileWriter, bsession1, operationUserId, operationJobId);
	               	   
		        		if (checkAbortStatus()) {
		        			UpdateAllJobSetting.getInstance().abort(jobId);
		        			return false;
		        		}
		        		
				        logger.log( Level.INFO, new StringBuilder("Loop through items batchId = ").append(batchId).toString() );
		        		Iterator<Long> iter = itemIdList.iterator();
		        		
		            	// The abort flag is re-read before every item, so a batch can stop part
		            	// way and return false without adding to the history count.
		            	while (iter.hasNext()){
		            		
		            		if( abortFlag ) {
		            			return false;
		            		}
		    	            	
			                hasAborted = UpdateAllJobSetting.getInstance().isAborted( jobId );
			                	
			        		if( hasAborted == null || hasAborted.booleanValue() ) {
		    					return false;
							}
				            	
							Long itemId = iter.next();					
	
			                batchProcessed++;
	    	        			
			                logger.log( Level.FINEST, ("\twrite out updateAll of item ") + itemId + " in  batchId " + batchId + " row # " + batchProcessed );
			                
							try {
        	        			logger.log( Level.FINEST, ("\tadd item to batch item state table batchId = ") + batchId );
        	        			// Status 1 is written for each id; a failure for one id is logged
        	        			// at FINEST and the loop moves on.
        	        			BbatchItemState batchItemState = new BbatchItemState();
        	        			batchItemState.setJobId(jobId);
        	        			batchItemState.setBatchId(batchId);
        	        			batchItemState.setItemId(itemId);			        	
        	        			batchItemState.setStatus(new Long(1));
        	        			jobsFacade.storeBatchItemState(batchItemState, bsession1 );
        	        		}        	        		
			                catch (CatalogException ex) {
				                logger.log( Level.FINEST, ("\terror add item to batch item state table batchId = ") + batchId, ex );
			                }
		        		}
			        }
					
			        logger.log( Level.INFO, ("\tupdate batch status counts batchId = ") + batchId );
			        
					logger.log( Level.INFO, 
			                MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", bsession1), 
			                Calendar.getInstance().getTime(), String.valueOf(batchId), 
			                String.valueOf(System.currentTimeMillis() - batchStartTime)) );
					
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", bsession1), 
							Calendar.getInstance().getTime(), String.valueOf(batchId), 
							String.valueOf(System.currentTimeMillis() - batchStartTime)));
					
					flushLog();
	            	          
		            // Adds this batch's processed count to the job total in the shared settings
		            // before the history row is written.
		            UpdateAllJobSetting.getInstance().updateUpdateAllHistoryCount(jobId, batchProcessed);
		        	
		            // Writes the history row with the updated count, using this batch's
		            // connection.
		            updateUpdateAllHistoryStatus(conn);	
	
	        	} catch (CatalogException ex) {
		        	// Failures are logged and written to the job log, which stays open for other
		        	// batches, and rethrown.
		        	logger.log( Level.SEVERE, env.getMessageByLocale("catalog.updateAll.failed", bsession1) );
	                result = false;
					writeLog(env.getMessageByLocale("catalog.updateAll.failed", bsession1));
	                Object vargs[] = new Object[] {};        
	                throw new CatalogException(CATALOG_UPDATE_ALL_COMPONENT, "catalog.updateAll.failed", vargs, ex, bsession1);
	        		
	            } catch (Exception ex) {
		        	logger.log( Level.SEVERE, env.getMessageByLocale("catalog.updateAll.failed", bsession1) );
	                result = false;	
					writeLog(env.getMessageByLocale("catalog.updateAll.failed", bsession1));
	                Object vargs[] = new Object[] {};        
	                throw new CatalogException(CATALOG_UPDATE_ALL_COMPONENT, "catalog.updateAll.failed", vargs, ex, bsession1);	                   
	        	} finally {
	        		try {
	    				if (customConnection != null) {
	    					customConnection.closeIfLocal();
	    				}
	    			} catch (Exception e) {
	    			}
	        		logger.log( Level.INFO, new StringBuilder("Exit batchId = ").append(batchId).toString() );
	        	}
        	
        	} else {
        		// A job with stored settings but no repository object fails the batch.
        		logger.log( Level.SEVERE, env.getMessageByLocale("catalog.updateAll.failed", bsession1) );
                result = false;
                Object vargs[] = new Object[] {};
                
                throw new CatalogException(CATALOG_UPDATE_ALL_COMPONENT, "catalog.updateAll.failed", vargs, bsession1);        	
			}
    		return result;
    	}
    	return false;
	}

    /**
     * Method to finalize a MultiThreadJob.
     * 
     * @param job - Bjob
     * @param theUpdateAllHistoryVO - BjobHistory
     * 
     * @return BjobHistory
     * 
     * @throws CatalogException
     */
    public BjobHistory updateFinalizeMultiThread(Bjob job, BjobHistory theUpdateAllHistoryVO) throws CatalogException {
        // Settles a finished job: it maps the status seen so far to aborted, error or completed,
        // runs the completed-job follow-ups, and writes the summary to the job log before closing
        // it. The updated history object is returned, not written to B_JOB_HISTORY here.
        logger.log( Level.INFO, new StringBuilder("Enter jobId = ").append(job.getJobId()).toString() );
        
        boolean doValidationJob = false;
        
        Long jobId = job.getJobId();
    
        // Repository and log writer come from the job settings; the history object comes from the
        // caller.
        masterRepository = UpdateAllJobSetting.getInstance().getMasterDetailObject(jobId);
    	updateAllHistoryVO = theUpdateAllHistoryVO;
    	logFileWriter = UpdateAllJobSetting.getInstance().getLogFileWriter(jobId);
    	
    	initializeUpdateAllSettings();
    	
    	if (updateAllHistoryVO != null && updateAllHistoryVO.getJobHistoryId() != null) {
            if (updateAllHistoryVO != null && updateAllHistoryVO.getStatus() != null) {
                // Abort attempt and aborted both end as aborted, error and queued end as error,
                // completed and running end as completed; any other status is left unchanged.
                if (updateAllHistoryVO.getStatus().longValue() == EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT.longValue() || 
                        updateAllHistoryVO.getStatus().longValue() == EPIMConstants.UPDATE_ALL_JOB_ABORTED.longValue()) {
                	writeLog(env.getMessageByLocale("catalog.updateAll.aborted", bsession));
                    updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ABORTED);
                    
                } else if (updateAllHistoryVO.getStatus().longValue() == EPIMConstants.UPDATE_ALL_JOB_ERROR.longValue() || 
                           updateAllHistoryVO.getStatus().longValue() == EPIMConstants.UPDATE_ALL_JOB_QUEUE.longValue()) {    
                	
                	writeLog(env.getMessageByLocale("catalog.updateAll.failed", bsession));
                    updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ERROR);
                    
                } else if (updateAllHistoryVO.getStatus().longValue() == EPIMConstants.UPDATE_ALL_JOB_COMPLETED.longValue() ||
                		updateAllHistoryVO.getStatus().longValue() == EPIMConstants.UPDATE_ALL_JOB_RUNNING.longValue()) {
                	
                    writeLog(env.getMessageByLocale("catalog.updateAll.success", bsession));                  
                    updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_COMPLETED);
 
                    // Follow-ups for a completed job; a failure in any of them is logged and does
                    // not change the completed status.
                    try	{	                    	
        				String additionalXmlData = theUpdateAllHistoryVO.getBjob().getAdditionalXmlData();
        				Long savedSetIdForAddItems = null;
        				boolean sendToWorkFlowFlag = false;
        				HashMap<String, String> workflowPropMap = null;
        			    BmasterRepositoryItem item = new BmasterRepositoryItem();
        			    
        				// Re-reads the job XML for the collecting saved set, the send-to-workflow
        				// flag and the workflow properties JSON.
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
			                        	logger.log( Level.FINE, new StringBuilder("currentChild...").append(attr.getName()).append(" VALUE: ").append(attr.getValue()).toString() );
			                        	if (attr.getName().equals("_SAVED_SET_ID_FOR_ADD_ITEMS")) {	
	        				            	savedSetIdForAddItems = new Long(attr.getValue());	        				            				    			    
			                        	} else if (attr.getName().equals("_SEND_SAVED_SET_TO_WORKFLOW")) {
			                        		
			                        		// Any case of true turns the flag on; other values
			                        		// leave it off.
			                        		if (attr.getValue() != null && attr.getValue().equalsIgnoreCase("true")) {
			                        			sendToWorkFlowFlag = true;
			                        		}
			                        	}
			                        	else if (attr.getName().equals("_SEND_TO_WORKFLOW_PROPS")) {
			                        		if (attr.getValue() != null && !(attr.getValue().equals(""))) {
			            			        	workflowPropMap = convertJsonToMap(attr.getValue());	        				      		
			                        		}
			                        	}			                        	
			                        }
			                    }		                        
			                }
			                
			                // Only when both a collecting saved set and a true workflow flag were
			                // given, the saved set goes to workflow once per repository whose
			                // workflow is active. A failed activity check counts as inactive.
			                if (savedSetIdForAddItems != null && sendToWorkFlowFlag) {       				                

	        				BsavedSet savedSetObj = SavedSetFacade.getInstance().getSavedSet(savedSetIdForAddItems, bsession);
	        					
	        					if (savedSetObj != null && savedSetObj.getBsavedSetRepos() != null && savedSetObj.getBsavedSetRepos().size() > 0) {
	        						Iterator<BsavedSetRepo> ssrIiter = savedSetObj.getBsavedSetRepos().iterator();
	        						   
	        						while (ssrIiter.hasNext()) {
	        							BsavedSetRepo ssr = ssrIiter.next();
	        							BmasterRepository repository =  ssr.getBmasterRepository();
	        							boolean isWfBulkEnabled = false;
	        							
	        							try {
	        								isWfBulkEnabled = WorkFlowFacade.getInstance().isWorkFlowActive(repository.getRepositoryId(), bsession);
	        							}
	        							catch (Exception e) {

	        							}
	        							
	        							if (isWfBulkEnabled) {
        		        					SavedSetFacade.getInstance().sendSavedSetToWorkFlow(1, savedSetObj, repository.getMasterRepositoryId(), bsession, workflowPropMap );
	        							}
	        						}
	        					}
			                }
        				
							Long jobTypeCodeLong = new Long(job.getJobTypeCode());

							// Same test as in the job stage: a non-delete job on a repository with
							// validate-after-multi-edit 1 starts validation.
							if (jobTypeCodeLong.intValue() != 7
									&& masterRepository.getMasterRepository()
											.getValidateAfterMultiEditInd() != null
									&& masterRepository.getMasterRepository()
											.getValidateAfterMultiEditInd()
											.intValue() == 1) {
								// it is not a delete job but the validation is
								// needed
								doValidationJob = true;
							}
							
							if (doValidationJob) {
								// The job stays running while the history moves to the validation
								// status, both here and in the shared settings.
								job.setStatus( EPIMConstants.UPDATE_ALL_JOB_RUNNING );
								theUpdateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_VALIDATION);

								UpdateAllJobSetting
										.getInstance()
										.getUpdateAllHistoryVO(jobId)
										.setStatus(
												EPIMConstants.UPDATE_ALL_JOB_VALIDATION);
								writeLog("");
								writeLog("Start the validation job");
								writeLog("");
								startUpdateAllValidationJob(job,
										theUpdateAllHistoryVO, bsession);					
								logger
										.log(
												Level.INFO,
												new StringBuilder(
														"Start the snapshot job for the prod repo for the jobId = ")
														.append(job.getJobId())
														.toString());
								
								updateAllHistoryVO = theUpdateAllHistoryVO;
							}
        				}
					}
					catch (Exception ex) {
						logger.severe( ex );
					}
                }
            
	            // Aborted jobs get no processed-count line; every other outcome reports processing
	            // count against total.
	            if (updateAllHistoryVO.getStatus().intValue() != EPIMConstants.UPDATE_ALL_JOB_ABORTED.intValue()) {
	            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.updateAll.processed", bsession),
				String.valueOf(updateAllHistoryVO.getProcessingCount()), String.valueOf(updateAllHistoryVO.getTotalItems())));
	            }
            }
        }        

		// The log is closed for every outcome, ending use of the writer shared through the job
		// settings.
		writeLog( MessageHelper.formatMessage( "{0}: Finishing Job", Calendar.getInstance().getTime()) );	
		closeLog();

        logger.log( Level.INFO, new StringBuilder("Exit jobId=").append(jobId).toString() );    
        return updateAllHistoryVO;
    }

	/**
	 * Asks JobsFacade to start validation of the job's master repository with option 2. Any
	 * failure is printed and reported as false instead of thrown.
	 */
	public boolean startUpdateAllValidationJob(Bjob job,
			BjobHistory historyVO, Bsession bsession) throws CatalogException {

		try {
			int validateOption = 2;
			return jobsFacade.startValidationForUpdateAll(
					job.getBmasterRepository().getMasterRepositoryId(), job,
					historyVO, validateOption, bsession);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
    
	/**
	 * Opens the job log named in the history row under logPath, appending when append is true. It
	 * writes in the configured encoding, or UTF-8 when that name is unsupported, and flushes on
	 * each println. It returns null when the row names no log file and wraps an open failure in a
	 * CatalogException.
	 */
	protected PrintWriter createLogWriter(boolean append) throws CatalogException {
		logger.log( Level.INFO, "Enter" );
		PrintWriter logFileWriter1 = null;
        if (updateAllHistoryVO != null && updateAllHistoryVO.getLogfile() != null && updateAllHistoryVO.getLogfile().length() > 0) {
            final String logFileFullPath = FileUtility.getValidPathString(logPath) + updateAllHistoryVO.getLogfile();
            logger.log( Level.INFO, new StringBuilder("LogFile path:").append(logFileFullPath).toString() );
            try {
                // Determine the character encoding of the log file 
            	FileOutputStream out = new FileOutputStream(logFileFullPath, append);
                try {
                	logFileWriter1 = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
                } catch (UnsupportedEncodingException e) {
                	logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
                	logFileWriter1 = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                }
            	
            } catch (IOException ioe) {
                Object vargs[] = new Object[] {logFileFullPath};
                throw new CatalogException("catalog.updateAll", "catalog.error.setLogFile", vargs, ioe, bsession);
            }
        }
        logger.log( Level.INFO, "Exit" );
		return logFileWriter1;
	}
	
	/**
	 * Empty string when no repository is loaded yet, so messages can still be formatted.
	 */
	public String getRepositoryName() {
		
		if( masterRepository != null ) {
			return masterRepository.getMasterRepository().getName();
		}
		else {
			return "";
		}
	}
	
	/**
	 * The three log helpers synchronize on this engine and do nothing when no writer is open.
	 */
	protected synchronized void writeLog(String msg) {
		if( logFileWriter != null ) {
			logFileWriter.println(msg);
		}
	}	
	
	protected synchronized void flushLog() {
		if( logFileWriter != null ) {
			logFileWriter.flush();
		}
	}	
			
	protected synchronized void closeLog() {
		if( logFileWriter != null ) {
			logFileWriter.close();
		}
	}
    
	/**
	 * Asks JobsFacade whether the current job was flagged for abort; it returns false when no job
	 * id is known or the check throws.
	 */
	protected boolean checkAbortStatus() {
		logger.log( Level.FINE, "check abort status" );
		boolean abort = false;
		
		try {
			if( updateAllHistoryVO != null && updateAllHistoryVO.getBjob() != null && updateAllHistoryVO.getBjob().getJobId() != null ) {
				abort = jobsFacade.checkAbortStatus( updateAllHistoryVO.getBjob().getJobId() );
			}

			logger.log( Level.FINE, new StringBuilder("check abort status=").append(abort).toString() );
		}
		catch( Exception e ) {

		}
			
		return abort;
	}
	
	/**
	 * Records the abort attempt and closes the open repository cursor; CatalogExceptions from
	 * either step are ignored so the caller can still return.
	 */
	private void handleAbort(Connection conn) throws Exception {
		try {
			logger.log( Level.FINE, "abort after updating history status" );
            updateAllHistoryVO.setStatus(EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT);
			updateUpdateAllHistoryStatus( conn);
		}
		catch (CatalogException e) {

		}
		
    	try	{			
			logger.log( Level.INFO, "close cursor" );
        	repositoryDataFacade.closeOpenCursor(bsession);

    	}
    	catch (CatalogException e) {

    	}
	}
	
    /**
     * Copies the history object's status, file names and counters into its B_JOB_HISTORY row and
     * commits. The static lock keeps concurrent batches from interleaving writes. Nulls are
     * written as 0 or an empty string, and any failure is only logged so processing continues.
     */
    protected void updateUpdateAllHistoryStatus(Connection conn) throws CatalogException {
    	PreparedStatement st = null;
    	
    	try {

    		// synchronized subsequent access
    		// while thread has control
    		synchronized( historyLock ) {
	            // Without a history id nothing is written.
	            if (updateAllHistoryVO != null && updateAllHistoryVO.getJobHistoryId() != null ) {
	            	String sql = UPDATE_JOB_HISTORY_SQL;
	            	
		            st = conn.prepareStatement(sql);
		            
		            st.setInt(1, getIntValue(updateAllHistoryVO.getStatus())); 
		            st.setString(2, getStrValue(updateAllHistoryVO.getFilename())); 
		            st.setString(3, getStrValue(updateAllHistoryVO.getLogfile()));
		            st.setInt(4, getIntValue(updateAllHistoryVO.getNumErrors())); 
		            st.setInt(5, getIntValue(updateAllHistoryVO.getProcessingCount())); 
		            st.setInt(6, getIntValue(updateAllHistoryVO.getTotalItems())); 
		            st.setInt(7, getIntValue(updateAllHistoryVO.getNumItemErrors())); 
		            st.setInt(8, getIntValue(updateAllHistoryVO.getNumAttrErrors())); 
		            st.setInt(9, getIntValue(updateAllHistoryVO.getNumInserts())); 
		            st.setInt(10, getIntValue(updateAllHistoryVO.getNumItemUpdates())); 
		            st.setInt(11, getIntValue(updateAllHistoryVO.getNumAttrUpdates())); 
		            st.setInt(12, getIntValue(updateAllHistoryVO.getNumUpdates())); 
		            st.setInt(13, getIntValue(updateAllHistoryVO.getNumDeletes())); 
		            st.setInt(14, getIntValue(updateAllHistoryVO.getJobHistoryId())); 
		            
		            st.executeUpdate();
		            // The commit also commits any other pending work on this connection.
		            conn.commit();
	            }
	            
	            st.close();
    		}
        } catch( Exception e ) {
            logger.log( Level.SEVERE, "Unable to update BjobHistory with processing count (but job will continue)" );
        } 
    }
    
	/**
	 * Null becomes 0; a Long beyond the int range is narrowed by intValue, so only values up to
	 * 2147483647 are written unchanged.
	 */
	private static int getIntValue(Long value) {
		int retValue = 0;

		if (value != null) {
			retValue = value.intValue();
		}

		return retValue;
	}

	/**
	 * Null becomes an empty string.
	 */
	private static String getStrValue(String value) {
		String retValue = "";

		if (value != null) {
			retValue = value;
		}

		return retValue;
	}    
	
    /**
     * Empty hook that subclasses may override; each stage calls it once its history and repository
     * state are loaded.
     */
    protected void initializeUpdateAllSettings(){ 
    }   
   

    /**
     * Parses a JSON object into a string map for the workflow properties; null, empty or
     * unparsable input gives an empty map, never null.
     */
    private static HashMap<String, String> convertJsonToMap( String workflowPropMapJSONStr ) {	    	
		HashMap<String, String> workflowPropMap = new HashMap<String, String>();
		Map<String, String> myMap = null;
		    	
		try	{
			if (workflowPropMapJSONStr != null && workflowPropMapJSONStr.length() > 0) {
				// The TypeToken gives Gson the HashMap<String, String> target type, which a plain
				// class literal cannot express.
				myMap =  new Gson().fromJson(workflowPropMapJSONStr, new TypeToken<HashMap<String, String>>(){}.getType());    		
			}
		}
		catch (Exception e) {
		}
		
		if (myMap != null) {
			workflowPropMap.putAll( myMap  );
		}
		
		return workflowPropMap;
	}
}
