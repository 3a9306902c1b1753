/*
 * Runs a code-set copy or update job in stages. copyHierarchyJob opens an append-mode job log and,
 * with no mapping table, clones the code set through copyCodeSet. When the code set is a hierarchy
 * linked to the job's master repository, it then copies or remaps items in the linked catalog
 * repository and in the code set's property repository. A non-null newCodeSetName selects the copy
 * helpers and a null one selects the in-place update helpers, which need an old-to-new code
 * mapping table. Between stages the job status is stored through the shared historyVO, and the run
 * returns early once the job is marked aborted.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRuleObject;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.webservice.ServerServiceLocator;
import com.mitevan.epim.webservice.ServerSoapBindingStub;
import com.mitevan.epim.webservice.Session;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.rpc.ServiceException;

/**
 *
 * the engine that does the processing for the copy hierarchy job
 */
public class CatalogCopyHierarchyEngine {
    /**
     * Component name passed to every CatalogException this class builds, paired with a message key
     * such as profile.facade.error.copyCodeSet. Callers can therefore trace any failure raised
     * here back to the copy hierarchy job.
     */
    protected final static String CATALOG_COPY_HIERARCHY_COMPONENT = "catalog.copyHierarchy";

    protected Locale locale = Locale.US;
    private boolean doBatch = true;

    // env, logging related
    protected static EnvironmentManager env;
    /**
     * These static facades and loggers are shared by all instances and assigned in the static
     * block below. Class initialization finishes before any instance field initializer runs, so
     * they are already set when instance fields read configuration through env.
     */
    protected static EPIMLogManager logManager;
    protected static EPIMLogger logger;

    // Facade intances
    protected static AdminFacade af_;
    protected static HistoryFacade historyFacade;
    protected static RepositoryDataFacade rdf_;
    protected static RepositoryLinkFacade rlf_;
    protected static RepositoryItemFacade rif_;
    protected static RepositoryFacade rf_;
    protected static PubFacade pubf_;
    protected static ProfileFacade pf_;
    protected static JobsFacade jobsFacade;
    protected static DAMInfoFacade damInfoFacade;
    protected static SavedSetFacade savedSetFacade;
    protected static PropertyFacade propertyFacade;
    protected static FmtAttrManager   fmtAttrManager;

    /**
     * Job history record for this run. copyHierarchyJob replaces it with the object returned by
     * each storeJobHistory call, so later status updates and abort checks use the stored copy.
     * createLogWriter reads the log file name from it, so it must be non-null before a job starts.
     */
    protected BjobHistory historyVO = null;

    /**
     * Session given to the constructor. copyHierarchyJob and the message lookups use it directly,
     * and the helper methods receive it as their session argument when called from
     * copyHierarchyJob.
     */
    private Bsession bsession = null;

    static {
	// Runs once when the class loads. Every facade and the logger are fetched as singletons, so
	// all engine instances in the process share the same objects. propertyFacade alone comes from
	// getNewInstance, while copyCodeSet also calls PropertyFacade.getInstance directly for two of
	// its lookups.
	env = EnvironmentManager.getInstance();
	logManager	= EPIMLogManager.getInstance();
	logger		= logManager.getLogger("com.mitevan.epim.io");
	af_		= AdminFacade.getInstance();
	historyFacade	= HistoryFacade.getInstance();
	rdf_		= RepositoryDataFacade.getInstance();
	rlf_		= RepositoryLinkFacade.getInstance();
	rif_		= RepositoryItemFacade.getInstance();
	rf_		= RepositoryFacade.getInstance();
	pubf_		= PubFacade.getInstance();
	pf_ 		= ProfileFacade.getInstance();
	jobsFacade	= JobsFacade.getInstance();
	damInfoFacade	= DAMInfoFacade.getInstance();
	savedSetFacade	= SavedSetFacade.getInstance();
	propertyFacade = PropertyFacade.getNewInstance();
	fmtAttrManager	= FmtAttrManager.getInstance();
    }

    /**
     * Configuration values read once per instance. copyItem stamps them onto every item it builds
     * as message id, transaction id and state update message. env is already set by the static
     * block when these initializers run.
     */
    private String msgId = env.getConfig("dsn.syncData.defaultMsgId");
    private String transId = env.getConfig("dsn.syncData.defaultTransId");
    private String stateUpdateMsg = env.getConfig("dsn.syncData.defaultStateUpdateMsg");

    /**
     * Job log writer. It stays null until copyHierarchyJob calls createLogWriter, and writeLog
     * silently drops messages while it is null. A helper such as copyCodeSet that is called
     * outside copyHierarchyJob therefore writes nothing to the job log file.
     */
    private PrintWriter logFileWriter = null;

    /**
     * Only stores the session and job history. No file, connection or facade call is made until
     * copyHierarchyJob runs.
     */
    public CatalogCopyHierarchyEngine(Bsession bsession, BjobHistory jobHistoryVO) {
	this.bsession = bsession;
	this.historyVO = jobHistoryVO;
    }

    /**
     * No-op; always reports success.
     *
     * @param jobId the job id
     * @param batchId the batch id
     * @param itemIdList a list of item id to be processed in this batch
     * @return always true
     * @throws CatalogException on errors
     */
    public boolean doMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList) throws CatalogException {
	return true; // no-op
    }

    /**
     * Performs the copy hierarchy job. The job can be copying a code set and associated data,
     * it can copying code set data only or it can be updating product data with code set
     * changes. Depending on the type of operation, the tempTableName is either not given
     * or it consists of codes to copy or it contains information mapping old codes to
     * new codes.
     *
     * @param codesetId the id of the code set to be copied.
     * @param newCodeSetName the name of the code set to create.
     * @param tempTableName the name of the temp database table mapping old codes to new codes. Null when the code set itself is copied.
     * @return BcodeSet the original code set, or null if the job was aborted
     */
    public BcodeSet copyHierarchyJob(long codesetId, String newCodeSetName, String tempTableName) throws CatalogException {
        BcodeSet codeSet = null;
        BcodeSet newCodeSet = null;
        boolean jobAborted = false;
        try {
            // The writer must exist before the first writeLog call, or the start message and every
            // later entry are dropped. If opening fails, the resulting CatalogException goes to
            // the first catch below, whose log lines are then discarded because no writer exists.
            logFileWriter = createLogWriter(); // create writer that will write entries to the job's log file

            // Write the job start message.
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.copy.hierarchy.start", bsession),
                    newCodeSetName, Calendar.getInstance().getTime()));

    	    // Get the code set to be copied.
            codeSet = pf_.getCodeSet(new Long(codesetId), bsession);
            // A missing code set is only written to the job log. The method does not return here,
            // so the later steps receive whatever getCodeSet returned.
            if (codeSet == null) { // sanity check
                writeLog("Codeset not found for Id "+codesetId);
            }

        	// Check if someone aborted this job.
            jobAborted = jobsFacade.checkAbortStatus(historyVO.getBjob().getJobId());
            if (jobAborted) {
		        return null;
            }

            // Do not copy the codeset, if the operation is to just update the product data.
            if (tempTableName == null) {
                // Copy the code set.
                writeLog("Copy codeset "+codeSet.getName());
                // The status is stored before the copy starts, and the record returned by
                // storeJobHistory replaces historyVO so the next abort check reads the stored job.
                historyVO.setStatus(EPIMConstants.COPY_HIERARCHY_JOB_COPY_CODESET);
                historyVO = historyFacade.storeJobHistory(historyVO, bsession);
                newCodeSet = copyCodeSet(codeSet, newCodeSetName, bsession);
            } else {
                // Get the newly created copied code set.
                newCodeSet = pf_.getCodeSet(newCodeSetName, bsession);
            }

            // Check if someone aborted this job.
            jobAborted = jobsFacade.checkAbortStatus(historyVO.getBjob().getJobId());
            if (jobAborted) {
                return null;
            }

            // Get the master repository of the job.
            MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(
                    historyVO.getBmasterRepository().getRepositoryId(), bsession);
            // Add/update the code set data with a catalog master repository.
            writeLog("Copy/Update data in catalog repository.");
            // The status moves to the data stage before isValidHierarchy runs, so it is recorded
            // even when the hierarchy turns out to be restricted and nothing is copied.
            historyVO.setStatus(EPIMConstants.COPY_HIERARCHY_JOB_COPY_HIERARCHY_DATA);
            historyVO = historyFacade.storeJobHistory(historyVO, bsession);
            // isValidHierarchy gates both the data stage and the property stage. A code set whose
            // type is not a hierarchy, or one with no link setup to this master repository, only
            // produces the restricted-hierarchy log line and ends the job normally.
            if (isValidHierarchy(codeSet, masterRepositoryObj, bsession)) {
                // A non-null name selects the copy path, which creates new items. A null name
                // selects the update path, which rewrites or deletes existing items and does
                // nothing unless a mapping table name is given.
                if (newCodeSetName != null) {
                    copyDataInHierarchyRepo(codeSet, newCodeSetName, masterRepositoryObj, tempTableName, bsession);
                } else {
                    updateDataInHierarchyRepo(codeSet, masterRepositoryObj, tempTableName, bsession);
                }
                // Check if someone aborted this job.
                jobAborted = jobsFacade.checkAbortStatus(historyVO.getBjob().getJobId());
                if (jobAborted) {
                    return null;
                }

                // Get/Change Codeset Property Repository Setup
                writeLog("Copy/Update catalog property repository.");
                historyVO.setStatus(EPIMConstants.COPY_HIERARCHY_JOB_COPY_PROPERTY_REPO);
                historyVO = historyFacade.storeJobHistory(historyVO, bsession);
                if (newCodeSetName != null) {
                    // copyPropertyRepo returns null when the original code set has no property
                    // repository. In that case the new code set is not re-stored, but the profile
                    // taxonomy update below still runs.
                    MasterDetailObject newPropertyRepoObj = copyPropertyRepo(codeSet, newCodeSet, masterRepositoryObj, tempTableName, bsession);
                    // Set new property repository for codeset
                    if (newPropertyRepoObj != null) {
                        // The new code set is pointed at the cloned property repository's id, and
                        // only this light change is persisted through storeLiteCodeSet.
                        newCodeSet.setCsMetadataRepoId(newPropertyRepoObj.getMasterRepository().getRepositoryId());
                        pf_.storeLiteCodeSet(newCodeSet, null, null, null, null, null, bsession);
                    }
                    // Set new code set as a taxonomy of the owning profile.
                    Bprofile newProfile = pf_.getProfile(masterRepositoryObj.getMasterRepository().getBprofile().getProfileId(), bsession);
                    // The taxonomy list is a comma-separated string of code set ids. A null list
                    // starts with just the new id, and otherwise the id is appended only when
                    // indexOf does not find its text in the list. For example, list "12,40" with
                    // new id 57 becomes "12,40,57", while id 12 leaves the list unchanged.
                    if (newProfile.getRepositoryTaxonomyIdList() == null) {
                        newProfile.setRepositoryTaxonomyIdList(newCodeSet.getCodeSetId().toString());
                    } else if (newProfile.getRepositoryTaxonomyIdList().indexOf(newCodeSet.getCodeSetId().toString()) == -1) {
                        newProfile.setRepositoryTaxonomyIdList(newProfile.getRepositoryTaxonomyIdList() + "," + newCodeSet.getCodeSetId());
                    }
                    // The profile is stored and its cached copy removed, so later profile reads in
                    // this process load the updated taxonomy list.
                    ProfileFacade.getInstance().storeSimpleProfile(newProfile, bsession);
                    DataCacheManager.removeProfile(newProfile.getProfileId());
                    // Update the caches for all master repositories for this profile.
                    List<BmasterRepository> repoList = rf_.getMasterRepositoryListByProfileId(newProfile.getProfileId(), bsession);
                    if (repoList != null) {
                        Iterator<BmasterRepository> masterRepositoryListIterator = repoList.iterator();
	                    while (masterRepositoryListIterator.hasNext()) {
	                        BmasterRepository masterRepo = masterRepositoryListIterator.next();
	                        DataCacheManager.removeMasterRepositoryObject(masterRepo.getMasterRepositoryId(), bsession);
	                        DataCacheManager.removeMasterDetail(masterRepo.getMasterRepositoryId());
	                    }
                    }
                    // The remote service is also asked to clear its cached profile.
                    // clearClientCache logs failures instead of throwing, so an unreachable
                    // service does not fail an otherwise finished job.
                    clearClientCache("PROFILE_ON_CLIENT", newProfile.getProfileId());
                } else {
                    // Update path: remaps or deletes property repository items using the mapping
                    // table. It returns immediately when the code set has no property repository
                    // or the table name is null or empty.
                    updatePropertyRepo(codeSet, masterRepositoryObj, tempTableName, bsession);
                }
            } else {
                writeLog("This is a Restricted Hierarchy - Nothing to Copy/Update data in catalog repository.");
            }
        } catch (CatalogException ce) {
            logger.severe(env.getMessageByLocale("catalog.copy.hierarchy.failed", bsession) + ": " + ce.getMessage());
            writeLog(env.getMessageByLocale("catalog.copy.hierarchy.failed", bsession)
                    + "  EXCEPTION: " + ce.getMessage());
            writeLog(env.getMessageByLocale("catalog.copy.hierarchy.failed", bsession)
                    + "  EXCEPTION: " + EPIMUtility.getStackTrace(ce.getNestedException()));
	    throw ce;
	} catch (Exception ex) {
            // Any other exception is logged with its stack trace and wrapped under
            // catalog.error.publish, so callers of this method see failures only as
            // CatalogException.
            logger.severe(env.getMessageByLocale("catalog.copy.hierarchy.failed", bsession), ex);
            writeLog(env.getMessageByLocale("catalog.copy.hierarchy.failed", bsession)
                    + "  EXCEPTION: " + EPIMUtility.getStackTrace(ex));
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_COPY_HIERARCHY_COMPONENT, "catalog.error.publish", vargs, ex, bsession);
        } finally {
            // Runs on success, failure and abort alike. It writes a blank separator line and the
            // end message, then closes the file. A later call to copyHierarchyJob opens a fresh
            // writer through createLogWriter.
            writeLog("");
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.copy.hierarchy.end", bsession),
	            newCodeSetName, Calendar.getInstance().getTime()));
	        closeLog();
        }
        // Returns the original code set as looked up at the start, not the copy. An aborted run
        // returns null from inside the try block instead.
        return codeSet;
    }

    /**
     * Copies the code set hierarchy. Defines a new set of all fields objects with copied values as
     * defined in codeSet parameter.
     *
     * @param codeSet the code set with defined field objects
     * @param newCodeSetName the name of the new code set
     * @param session The session.
     */
    public BcodeSet copyCodeSet(BcodeSet codeSet, String newCodeSetName, Bsession session) throws CatalogException {
	     // id hands out negative temporary ids, counting down from -1, to each new property,
	     // property value and detail, so unsaved objects have distinct keys. For example, the
	     // first property gets -1 and its two values -2 and -3, and the next property gets -4.
	     // newDetailCodeIdToCodeSetPropertyValueListMap is keyed by these detail ids.
	     int id = -1;
	     try {
    		   // Make new code set
    		   BcodeSet newCodeSet = new BcodeSet();
    		   newCodeSet.setBcodeSetType(codeSet.getBcodeSetType());
    		   newCodeSet.setName(newCodeSetName);
    		   newCodeSet.setStandard(codeSet.getStandard());
    		   newCodeSet.setSeededInd(codeSet.getSeededInd());
    		   newCodeSet.setParentCodeSetId(codeSet.getParentCodeSetId());
    		   newCodeSet.setDelimiter(codeSet.getDelimiter());
    		   newCodeSet.setPathCode(codeSet.getPathCode());
    		   newCodeSet.setNumLevels(codeSet.getNumLevels());
    		   newCodeSet.setOwnerUseInd(codeSet.getOwnerUseInd());
    		   newCodeSet.setMultiLangSupportInd(codeSet.getMultiLangSupportInd());

    		   // Get all the hierarchy levels for the code set.
    		   List<BcodeSetLevel> newCodeSetLevelList = new ArrayList<BcodeSetLevel>();
    		   // Each level becomes a new object that shares the original's format attribute
    		   // reference. The level list is not attached to the new code set but passed
    		   // separately to storeCodeSet.
    		   if (codeSet.getBcodeSetLevels() != null) {
        			Iterator<BcodeSetLevel> levelIter = codeSet.getBcodeSetLevels().iterator();
        			while (levelIter.hasNext()) {
        			    BcodeSetLevel level = levelIter.next();
        			    BcodeSetLevel newLevel = new BcodeSetLevel();
        			    newLevel.setBformatAttr(level.getBformatAttr());
        			    newLevel.setCharPerLevel(level.getCharPerLevel());
        			    newLevel.setFillerValue(level.getFillerValue());
        			    newLevel.setLevelNum(level.getLevelNum());
        			    newLevel.setLevelName(level.getLevelName());
        			    newCodeSetLevelList.add(newLevel);
        			}
    		   }

    		   // Get all the property definitions for the code set.
    		   List<Bproperty> codeSetPropertyList = propertyFacade.getPropertyList(
    		          "BcodeSet",
    			      codeSet.getCodeSetId(), "sequenceNum", true, true, session);

    		   // Duplicate all the property definitions for the new code set.
    		   HashMap<String, Bproperty> codeSetPropertyHash = new HashMap<String, Bproperty>();
    		   ArrayList<Bproperty> newCodeSetPropertyList = new ArrayList<Bproperty>();
    		   // Each code-set-level property is duplicated with a fresh negative id and
    		   // registered in codeSetPropertyHash under its name. Later steps use that hash to
    		   // point detail values at the new code-set property with the same name. If two
    		   // properties share a name, the later one replaces the earlier in the hash.
    		   if (codeSetPropertyList != null) {
    		       Iterator<Bproperty> iter = codeSetPropertyList.iterator();
    		       while (iter.hasNext()) {
            			Bproperty property = iter.next();

            			Bproperty newProperty = new Bproperty();
            			newProperty.setPropertyId(new Long(id--));
            			newProperty.setObjectType("BcodeSet");
            			newProperty.setPropertyName(property.getPropertyName());
            			newProperty.setDataType(property.getDataType());
            			newProperty.setPropertySize(property.getPropertySize());
            			newProperty.setPropertyPrecision(property.getPropertyPrecision());
            			newProperty.setPropertyScale(property.getPropertyScale());
            			newProperty.setPropertySize(property.getPropertySize());
            			newProperty.setDefaultValue(property.getDefaultValue());
            			newProperty.setSequenceNum(property.getSequenceNum());
            			newProperty.setBcodeSet(newCodeSet);

            			Set<BpropertyValue> propertyValueSet = new HashSet<BpropertyValue>();
            			// getBpropertyValues is iterated without a null check, so each code-set
            			// property must carry a value collection. Otherwise the loop throws and
            			// the catch at the end wraps the failure.
            			Iterator<BpropertyValue> valueIter = property.getBpropertyValues().iterator();
            			while (valueIter.hasNext()) {
            			      BpropertyValue value = valueIter.next();
            			      BpropertyValue newPropertyValue = new BpropertyValue();
            			      newPropertyValue.setObjectType("BcodeSet");
            			      newPropertyValue.setPropertyValue(value.getPropertyValue());
            			      newPropertyValue.setPropertyValueId(new Long(id--));
            			      newPropertyValue.setBproperty(newProperty);
            			      propertyValueSet.add(newPropertyValue);
            			}

        			    newCodeSetPropertyList.add(newProperty);
        			    codeSetPropertyHash.put(newProperty.getPropertyName(), newProperty);
    		       }
    		   }

    		   // Get all the property rules defined on the code set.
    		   ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = propertyFacade.getCustomPropertyRuleObjectList(
    		         "BcodeSet", codeSet.getCodeSetId(), true, true, session);

    		   // Duplicate all the rules for the new code set.
    		   ArrayList<CustomPropertyRuleObject> newCodeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
    		   // Code-set rules are cloned one by one through copyCustomPropertyRuleObject. A null
    		   // or empty rule list leaves the new code set with no rules.
    		   if (codeSetCustomPropertyRuleList != null) {
        			// Create the property rule objects.
        			Iterator<CustomPropertyRuleObject> iter = codeSetCustomPropertyRuleList.iterator();
        			while (iter.hasNext()) {
        			    CustomPropertyRuleObject customPropRuleObj = iter.next();
        			    CustomPropertyRuleObject newCustomPropRuleObj = customPropRuleObj.copyCustomPropertyRuleObject(true);
        			    newCodeSetCustomPropertyRuleList.add(newCustomPropRuleObj);
        			}
    		   }

    		   //Take care of Code Detail Property Value
    		    // Get all the property values for old code detail in the code set
    		   HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
    		   // get all detail  code property value of code for the codeset
    		   List<BpropertyValue> codeSetDetailPropertyValueList= PropertyFacade.getInstance().getPropertyValueList(
    		           codeSetPropertyList, "BcodeSetDetail", session);
    		   // Builds a two-level lookup from old detail id to property id to value, with both
    		   // keys as strings. For example, the value of property 7 on detail 101 is stored
    		   // under "101" and then "7". A second value for the same detail and property
    		   // replaces the first.
    		   if(codeSetDetailPropertyValueList!=null && codeSetDetailPropertyValueList.size()> 0)  {
    		          Iterator<BpropertyValue>iterator =codeSetDetailPropertyValueList.iterator();
    		          BpropertyValue propVal = null;
    		          String codeSetDetailId="";
                    while (iterator.hasNext()){
                         propVal = iterator.next();
                         codeSetDetailId = propVal.getObjectId().toString();
                         HashMap<String, BpropertyValue> propValMap = codeSetPropertyDetailCodeValuesMap.get(codeSetDetailId);
                        if(propValMap==null) {
                            propValMap = new HashMap<String, BpropertyValue>();
                            codeSetPropertyDetailCodeValuesMap.put(codeSetDetailId, propValMap);
                        }
                        propValMap.put(propVal.getBproperty().getPropertyId().toString(), propVal);
    		          }
    		   }
    		   // Create all the code set details for the new code set.
    		   HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> newCodeSetDetailMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();

                // Keyed by the new detail's negative id as a string, this map holds the code-set
                // property values copied for that detail. storeCodeSet receives it alongside
                // newCodeSetDetailMap.
                HashMap<String, ArrayList<BpropertyValue>> newDetailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
    		   // Each detail is copied with a new negative id while keeping its code, parent code
    		   // and sequence. The hierarchy shape of the copy is therefore rebuilt from codes
    		   // rather than from the old ids.
    		   if (codeSet.getBcodeSetDetails() != null) {
        			Iterator<BcodeSetDetail> detailIter = codeSet.getBcodeSetDetails().iterator();
        			while (detailIter.hasNext()) {
        			    BcodeSetDetail codeSetDetail = detailIter.next();
        			    BcodeSetDetail newDetail = new BcodeSetDetail();
        			    newDetail.setCodeSetDetailId(new Long(id--));
        			    newDetail.setCode(codeSetDetail.getCode());
        			    newDetail.setDescription(codeSetDetail.getDescription());
        			    newDetail.setSequenceNum(codeSetDetail.getSequenceNum());
        			    newDetail.setParentCode(codeSetDetail.getParentCode());
        			    newDetail.setOwner(codeSetDetail.getOwner());
        			    newDetail.setReclock(codeSetDetail.getReclock());
        			    newDetail.setNavigationElementInd(codeSetDetail.getNavigationElementInd());
        			    newDetail.setUserGroupInd(codeSetDetail.getUserGroupInd());
        			    newDetail.setIsActiveInd(codeSetDetail.getIsActiveInd());
        			    newDetail.setAllLanguages(codeSetDetail.getAllLanguages());
        			    // Set up structure to hold property info for the new code set detail.

        			    ArrayList<ArrayList<?>> newDetailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
        			    // Each new detail maps to a two-element list: index 0 holds its copied
        			    // detail-specific properties and index 1 its copied rules. Both lists are
        			    // registered before they are filled, so a detail without properties still
        			    // gets two empty lists.
        			    newCodeSetDetailMap.put(newDetail, newDetailCodePropAndRuleInfoList);
        			    ArrayList<Bproperty> newDetailCodePropertyInfoList = new ArrayList<Bproperty>();
        			    ArrayList<CustomPropertyRuleObject> newDetailCodeCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
        			    newDetailCodePropAndRuleInfoList.add(newDetailCodePropertyInfoList);
        			    newDetailCodePropAndRuleInfoList.add(newDetailCodeCustomPropertyRuleList);

        			    //	Get all the property definitions for the oldcode set detail.
        			    ArrayList<?> detailCodePropertyAndRuleList = PropertyFacade.getInstance().getCustomPropertyRuleObjectList(
        			            "BcodeSetDetail", codeSetDetail.getCodeSetDetailId(),
        				        true, true, session);

        			    // The facade result carries the detail's properties at index 0 and, when
        			    // present, its rules at index 1. A one-element result means the detail has
        			    // no rules, so the rule list stays null and the rule copy below is
        			    // skipped.
        			    if (detailCodePropertyAndRuleList!=null && detailCodePropertyAndRuleList.size()>0) {
        			        ArrayList<Bproperty> detailCodePropertyInfoList = (ArrayList<Bproperty>)detailCodePropertyAndRuleList.get(0);
        			        ArrayList<CustomPropertyRuleObject> detailCodeCustomPropertyRuleList = null;
        			        if (detailCodePropertyAndRuleList.size() >1) {
        			            detailCodeCustomPropertyRuleList = (ArrayList<CustomPropertyRuleObject>)detailCodePropertyAndRuleList.get(1);
        			        }

        			        if (detailCodePropertyInfoList!=null){
            			        // Create the property objects for the new code set detail.

            			        for (int i = 0; i<detailCodePropertyInfoList.size(); i++) {

                				    Bproperty  propObj = detailCodePropertyInfoList.get(i);
                				    // The cast requires getBpropertyValues to return a HashSet.
                				    // Any other Set type raises ClassCastException, which the
                				    // outer catch wraps into a CatalogException naming the code
                				    // set.
                				    HashSet<BpropertyValue> curPropValSet = (HashSet<BpropertyValue>)propObj.getBpropertyValues();

                				    Bproperty newProperty = new Bproperty();
                				    newDetailCodePropertyInfoList.add(newProperty);

                				    // The new property takes a fresh negative id and is tied to
                				    // the new detail through objectId. Its code set reference and
                				    // object type are carried over from the old property.
                				    newProperty.setPropertyId(new Long(id--));
                				    newProperty.setBcodeSet(propObj.getBcodeSet());
                				    newProperty.setPropertyName(propObj.getPropertyName());
                				    newProperty.setObjectType(propObj.getObjectType());

                				    newProperty.setObjectId(newDetail.getCodeSetDetailId());
                				    newProperty.setDataType(propObj.getDataType());
                				    newProperty.setPropertySize(propObj.getPropertySize());
                				    newProperty.setDefaultValue(propObj.getDefaultValue());
                				    newProperty.setSequenceNum(propObj.getSequenceNum());

                				    HashSet<BpropertyValue>  newPropValSet = new HashSet<BpropertyValue>();
                                    newProperty.setBpropertyValues(newPropValSet);

                                    //Now create the property value for this property.
                                    if (curPropValSet!=null && curPropValSet.size()>0) {
                                        Iterator <BpropertyValue> curPropValSetIterator = curPropValSet.iterator();
                                        while (curPropValSetIterator.hasNext()) {
                                            BpropertyValue propVal =  curPropValSetIterator.next();
                                            BpropertyValue newPropVal = new BpropertyValue();
                                            newPropVal.setObjectId(newDetail.getCodeSetDetailId());
                                            newPropVal.setObjectType("BcodeSetDetail");
                                            newPropVal.setPropertyValue(propVal.getPropertyValue());

                                            // Each copied value points at the new code-set-level
                                            // property with the same name, not at newProperty.
                                            // When no code-set property has that name, HashMap.get
                                            // yields null and the value gets no property.
                                            Bproperty newCodeSetProperty = codeSetPropertyHash.get(newProperty.getPropertyName());
                                            newPropVal.setBproperty (newCodeSetProperty);

                                            newPropValSet.add(newPropVal);
                                        }
                                    }
            			        }
        			        }
        			        //Create the rules for this codeset detail
        			        if (detailCodeCustomPropertyRuleList!=null && detailCodeCustomPropertyRuleList.size()>0) {
        			            Iterator <CustomPropertyRuleObject> iter = detailCodeCustomPropertyRuleList.iterator();
            			        while (iter.hasNext()) {
                				    CustomPropertyRuleObject customPropRuleObj = iter.next();
                				    CustomPropertyRuleObject newCustomPropRuleObj = customPropRuleObj.copyCustomPropertyRuleObject(true);
                				    newDetailCodeCustomPropertyRuleList.add(newCustomPropRuleObj);
            			        }
        			        }
        			    }

        			    // Set up structure for the newly created code property value
        			    HashMap<String, BpropertyValue> curCodeSetPropertyValueMap = codeSetPropertyDetailCodeValuesMap.get(codeSetDetail.getCodeSetDetailId().toString());
        			    ArrayList<BpropertyValue> newCodeSetPropertyValueListAtDetailCode = new ArrayList<BpropertyValue>();

        			    // For every code-set property, a detail-scoped property is built that
        			    // reuses the new code-set property's negative id, which the hash lookup
        			    // always finds because the hash was filled from this same list. A value is
        			    // copied only when the old detail had one for the old property id. For
        			    // example, old detail 101 with a value for property 7 named Color yields a
        			    // value on the new detail whose property carries the new Color's id.
        			    for (int i = 0; i < codeSetPropertyList.size(); i++) {
            			     Bproperty property = codeSetPropertyList.get(i);
            			     Bproperty newProperty = new Bproperty();
            			     newProperty.setObjectId(newDetail.getCodeSetDetailId());
            			     newProperty.setObjectType("BcodeSetDetail");
                		     newProperty.setPropertyName(property.getPropertyName());
                		     newProperty.setDataType(property.getDataType());
                		     newProperty.setPropertySize(property.getPropertySize());
                		     newProperty.setPropertyPrecision(property.getPropertyPrecision());
                		     newProperty.setPropertyScale(property.getPropertyScale());
                		     newProperty.setPropertySize(property.getPropertySize());
                		     newProperty.setDefaultValue(property.getDefaultValue());
                		     newProperty.setSequenceNum(property.getSequenceNum());
                		     Bproperty newCodeSetProperty = codeSetPropertyHash.get(newProperty.getPropertyName());
                		     newProperty.setPropertyId(newCodeSetProperty.getPropertyId());

                		     BpropertyValue propVal = null;
                		     if (curCodeSetPropertyValueMap!=null) {
                		         propVal = curCodeSetPropertyValueMap.get(property.getPropertyId().toString());
                		     }

                    			if (propVal!=null){
                        			    BpropertyValue newPropVal = new BpropertyValue();
                        			    newPropVal.setObjectId(newDetail.getCodeSetDetailId());
                        			    newPropVal.setObjectType("BcodeSetDetail");
                        			    newPropVal.setPropertyValue(propVal.getPropertyValue());
                        			    newPropVal.setBproperty (newProperty);
                        			    newCodeSetPropertyValueListAtDetailCode.add(newPropVal);
                    			}
        			    }
                      // Add new code value property to the list of the added
                      newDetailCodeIdToCodeSetPropertyValueListMap.put(newDetail.getCodeSetDetailId().toString(),
                    		  newCodeSetPropertyValueListAtDetailCode);

        			}
    		   }
    		   // Store new code set
    		   pf_.storeCodeSet(newCodeSet, newCodeSetLevelList, false,
    		           newCodeSetPropertyList, newCodeSetCustomPropertyRuleList,
    		           newDetailCodeIdToCodeSetPropertyValueListMap,newCodeSetDetailMap, null, null, session, true);
    		   // storeCodeSet has just received every collection built above in one call. The same
    		   // in-memory newCodeSet is returned, and copyHierarchyJob later reads its code set
    		   // id to update the profile taxonomy list.
    		   return newCodeSet;
    	    } catch (Exception e) {
    		   // CatalogExceptions pass through unchanged after logging. Other failures, such as a
    		   // bad cast or a null lookup above, are wrapped with the original code set name, or
    		   // an empty name when codeSet is null.
    		   logger.severe(e);
    		   logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    		   writeLog("Error copy codesset: " + e.getMessage());
    		   if(e instanceof CatalogException) {
    		      throw (CatalogException)e;
    		   }
    		   Object[] vargs = new Object[] {codeSet == null ? "" : codeSet.getName()};
    		   throw new CatalogException(CATALOG_COPY_HIERARCHY_COMPONENT, "profile.facade.error.copyCodeSet", vargs, e, session);
    	    }
    }

    /**
     * Returns true only when the code set type has hierarchy indicator 1 and the data facade finds
     * a link relationship from the master repository for the code set's name. Any other case,
     * including a missing link, yields false, and copyHierarchyJob then skips both data stages.
     */
    private boolean isValidHierarchy(BcodeSet codeSet, MasterRepositoryObject masterRepositoryObj,
            Bsession session) throws Exception {
	     boolean retVal = false;
	     if (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) {
            BlinkRelationship lr = rdf_.isLinkedRepSetup(masterRepositoryObj, codeSet.getName(), session);
            if (lr != null) {
                retVal = true;
            }
    	     }
    	     return retVal;
    }

    /**
     * Copies each catalog item classified under the original code set, for products present in the
     * master repository's snapshot table, into a new item of the same linked catalog repository.
     * Every copy gets the new code set name in the hierarchy-name column. With a mapping table,
     * each copy also gets the mapped new code in its hierarchy-node column. Items are copied and
     * stored one at a time while the result set is read.
     */
    private void copyDataInHierarchyRepo(BcodeSet codeSet, String newCodeSetName, MasterRepositoryObject masterRepositoryObj, String tempTableName,
                                         Bsession session) throws CatalogException {
	     CustomDbConnection customConnection = null;
	     PreparedStatement st = null;
	     ResultSet rs = null;
	     if (codeSet == null) {
            return;
	     }
	     // An empty table name is treated like none, so the plain copy query runs and no node
	     // column is resolved.
	     if (tempTableName != null && tempTableName.length()==0) {
            tempTableName = null;
	     }
    	 try {
    		   customConnection = new CustomDbConnection();
    		   Connection conn = customConnection.getConnection();
    		   // Work is done only for hierarchy code sets. For any other type the try block falls
    		   // through without querying, and the finally block still releases the connection.
    		   if (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) {
                // The link relationship leads to the child catalog repository. Its repository
                // object is used for attribute lookups and item loading, its detail is the copy
                // target, and its name is passed to view creation.
                BlinkRelationship lr = rdf_.isLinkedRepSetup(masterRepositoryObj, codeSet.getName(), session);
                Long repoId = masterRepositoryObj.getMasterRepository().getRepositoryId();
                BmasterRepository catalogRepo = rlf_.getChildLinkRep(lr, session);
                MasterRepositoryObject catalogRepoObj = rf_.getMasterRepository(catalogRepo.getRepositoryId(), session);
                MasterDetailObject catalogDetailObj = rf_.getMasterDetail(catalogRepo.getRepositoryId(), session);
                String linkedRepSetupName = catalogRepo.getName();
                // The catalog attribute found by special function 3 supplies the column that
                // receives the new code set name. Without it items cannot be labelled, so the
                // method fails with the special-function-missing message.
                BformatAttr hierarchyNameFa = rdf_.findSpecialFunctionFmtAttr(catalogRepoObj, 3L);
                if (hierarchyNameFa == null) {
                    List<String> vargs = new ArrayList<String>();
                    vargs.add(env.getMessageByLocale("profile.taxonomy.view.config.hierarchyNameFormatAttr", bsession));
                    vargs.add(catalogRepoObj.getMasterRepository().getName());
                    throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("profile.facade.error.special.func.ind.missing", bsession), vargs));
                }
                // Data columns are named F_ followed by the format attribute id. For example,
                // attribute 512 gives column F_512, the key used in newItemMap and in item maps.
                String hierarchyNameColName = "F_" + hierarchyNameFa.getFormatAttrId();
                BformatAttr hierarchyNodeFa = null;
                String hierarchyNodeColName = null;
                // The hierarchy node column is only set when codes are mapped through the temp table
                if (tempTableName != null) {
                    // With a mapping table, the node column comes from the catalog attribute with
                    // special function 2. A missing attribute aborts the copy with the same
                    // missing-attribute message.
                    hierarchyNodeFa = rdf_.findSpecialFunctionFmtAttr(catalogRepoObj, 2L);
                    if (hierarchyNodeFa == null) {
                        List<String> vargs = new ArrayList<String>();
                        vargs.add(env.getMessageByLocale("profile.taxonomy.view.config.hierarchyNodeFormatAttr", bsession));
                        vargs.add(catalogRepoObj.getMasterRepository().getName());
                        throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("profile.facade.error.special.func.ind.missing", bsession), vargs));
                    }
                    hierarchyNodeColName = "F_" + hierarchyNodeFa.getFormatAttrId();
                }
                String autoGenColName = null;
                // The first sequence-generated attribute in the catalog repository's mappings is
                // found, and its column is put in newItemMap with a null value. Each copy
                // therefore has that column cleared instead of keeping the original's generated
                // value.
                List<BrepositoryFmtAttrMapping> fmtAttrMappingList =  catalogRepoObj.getRepositoryFmtAttrMappingList();
                if (fmtAttrMappingList != null) {
                    Iterator<BrepositoryFmtAttrMapping> iter = fmtAttrMappingList.iterator();
                    while (iter.hasNext()) {
                        BrepositoryFmtAttrMapping mapping = iter.next();
                        BformatAttr fa = mapping.getBformatAttr();
                        if (EPIMUtility.isSeqGenFormatAttr(fa)) {
                            autoGenColName = "F_" + fa.getFormatAttrId();
                            break;
                        }
                    }
                }
                // newItemMap holds the overrides that copyItem writes over the copied values. It
                // is reused for every item, and the node entry is overwritten for each row before
                // the copy is made.
                HashMap<String, String> newItemMap = new HashMap<String, String>();
                if (hierarchyNameColName != null) {
                    newItemMap.put(hierarchyNameColName, newCodeSetName);
                }
                if (autoGenColName != null) {
                    newItemMap.put(autoGenColName, null);
                }
                // The taxonomy view is named with the master repository id as suffix and exposes
                // the columns queried below. It is created on demand when taxonomyViewExists
                // reports it missing for these join columns.
                HashMap<String, String> joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, session);
                String vName = "EPIM_TAXONOMY_PRODUCTS_" + repoId;
                // The master repository attribute with special function 6 gives the snapshot
                // column that the view's ProductID is checked against. Only products present in
                // the master snapshot table are therefore considered.
                BformatAttr bfa = rdf_.findSpecialFunctionFmtAttr(masterRepositoryObj, 6L);
                if (bfa == null) {
                    List<String> vargs = new ArrayList<String>();
                    vargs.add(env.getMessageByLocale("profile.taxonomy.view.config.idFormatAttr", bsession));
                    vargs.add(masterRepositoryObj.getMasterRepository().getName());
                    throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("profile.facade.error.special.func.ind.missing", bsession), vargs));
                }
                String key = "F_" + String.valueOf(bfa.getFormatAttrId());
                if (!rdf_.taxonomyViewExists(conn, vName, repoId, joinColMap)) {
                    rdf_.createTaxonomyView(conn, masterRepositoryObj, linkedRepSetupName, codeSet.getName(), lr, joinColMap, session);
                }

                // Get items to copy if copying the hierarchy.
                String querySql = null;
                // Without a mapping table, every catalog item under the original taxonomy name
                // whose product is in the master snapshot is selected. With one, the view's
                // classification is matched to an old detail code, mapped through the table to a
                // new detail, and that new code becomes column 2. For example, classification A10
                // on old detail 55 mapped to detail 90 with code B10 yields the row (itemId, B10).
                // Items with no mapping row are not returned.
                if (tempTableName == null) {
                    querySql = "select \"Catalog ITEM_ID\" from  " + vName +
                    " where \"Taxonomy Name\" = ? and ProductID in " +
                    "(select " + key + " from b_snapshot_" + repoId + ")";
                } else {
                    // Get the new hierarchy node corresponding to this product.
                        querySql = "select \"Catalog ITEM_ID\", csdNew.code from  " + vName + " v, " +
                        "B_CODE_SET_DETAIL csdOld, B_CODE_SET_DETAIL csdNew, " + DataAccessHelper.addBracketsOrQuotes(tempTableName) + " t " +
                        "where \"Taxonomy Name\" = ? and ProductID in " +
                        "(select " + key + " from b_snapshot_" + repoId + ") and v.\"catalog Classification\"=csdOld.code" +
                        " and csdOld.CODE_SET_DETAIL_ID=t.oldCodeSetDetailId and csdNew.CODE_SET_DETAIL_ID=t.newCodeSetDetailId";
                }
                logger.log(Level.FINE, "querySql =  " + querySql);
                // Only the taxonomy name is bound as a parameter. Table, view and column names are
                // built into the SQL text.
                st = conn.prepareStatement(querySql);
                st.setString(1, codeSet.getName());
                rs = st.executeQuery();
                while (rs.next()) {
                    long itemId = rs.getLong(1);
                    // Items the data facade cannot load for this id are skipped, and the loop
                    // moves on to the next row.
                    CustomRepositoryItem originalItem = rdf_.getItem(new Long(itemId), catalogRepoObj, session);
                    if (originalItem != null) {
                        // Set the hierarchy node to the new node value found for this item id.
                        if (hierarchyNodeColName != null) {
                            String newDetailCode = rs.getString(2);
                            newItemMap.put(hierarchyNodeColName, newDetailCode);
                        }
                        // copyItem clones all columns into a new item of the catalog repository
                        // and applies newItemMap on top. The original item object is not modified,
                        // and the copy is stored on its own.
                        CustomRepositoryItem copiedItem = copyItem(originalItem, catalogDetailObj, newItemMap);
                        long start = System.currentTimeMillis();
                        copiedItem = rif_.storeItem(copiedItem, false, false, null, null, false, session, false);
                        logger.log(Level.FINE, "storeItem time:" +(System.currentTimeMillis()-start));
                    }
                }
                st.close();
                return;
            }
    	 } catch (Exception e) {
    	      logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	      Object[] vargs = new Object[] {codeSet.getName()};
    	      writeLog("Error copy data in catalog repository: " + e.getMessage());
    	      throw new CatalogException(CATALOG_COPY_HIERARCHY_COMPONENT, "profile.facade.error.copyDataInHierarchyRepo", vargs, e, session);
    	 } finally {
    	     // Each resource is closed in its own try block, so a failing close does not stop the
    	     // others. The connection is released last through closeIfLocal.
    	     try {
    	         if (st != null) {
    	             st.close();
    	         }
    	     } catch (Exception e) {
    	         // no-op
    	     }
	 	     try {
	 	         if (rs != null) {
		             rs.close();
	 	         }
	 	     } catch (Exception e) {
	 	         // no-op
	 	     }
    	     try {
        	     if (st != null) {
        		     st.close();
        	     }
    	     } catch (Exception e) {
    	         // no-op
    	     }
    	     try {
            	 if (customConnection != null) {
            		 customConnection.closeIfLocal();
            	 }
    	     } catch (Exception e) {
	             // no-op
    	     }
	     }
    }

    /**
     * Remaps catalog items of the code set in place. Items whose classification equals a mapping
     * row's oldCode, where that row's new detail exists, get that detail's code written to their
     * hierarchy-node column and are stored again. Items whose mapping row has a null
     * newCodeSetDetailId are deleted. The table must provide oldCode and newCodeSetDetailId
     * columns.
     */
    private void updateDataInHierarchyRepo(BcodeSet codeSet, MasterRepositoryObject masterRepositoryObj, String tempTableName, Bsession session) throws CatalogException {
	     CustomDbConnection customConnection = null;
	     PreparedStatement st = null;
	     ResultSet rs = null;
	     if (codeSet == null) {
	         return;
	     }
	     // A null table name means there is nothing to remap, so the method returns before opening
	     // a connection.
	     if (tempTableName == null) {
	         return;
	     } else {
	         if (tempTableName.length() == 0) {
	             tempTableName = null;
	         }
	     }
    	 try {
    		   customConnection = new CustomDbConnection();
    		   Connection conn = customConnection.getConnection();
    		   // As in the copy path, only hierarchy code sets are processed. For other types the
    		   // connection is opened and then released without any query.
    		   if (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) {
                BlinkRelationship lr = rdf_.isLinkedRepSetup(masterRepositoryObj, codeSet.getName(), session);
                Long repoId = masterRepositoryObj.getMasterRepository().getRepositoryId();
                BmasterRepository catalogRepo = rlf_.getChildLinkRep(lr, session);
                MasterRepositoryObject catalogRepoObj = rf_.getMasterRepository(catalogRepo.getRepositoryId(), session);
                rf_.getMasterDetail(catalogRepo.getRepositoryId(), session);
                String linkedRepSetupName = catalogRepo.getName();
                BformatAttr hierarchyNameFa = rdf_.findSpecialFunctionFmtAttr(catalogRepoObj, 3L);
                if (hierarchyNameFa == null) {
                    List<String> vargs = new ArrayList<String>();
                    vargs.add(env.getMessageByLocale("profile.taxonomy.view.config.hierarchyNameFormatAttr", session));
                    vargs.add(catalogRepoObj.getMasterRepository().getName());
                    throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("profile.facade.error.special.func.ind.missing", session), vargs));
                }
                String hierarchyNameColName = "F_" + hierarchyNameFa.getFormatAttrId();
                BformatAttr hierarchyNodeFa = null;
                String hierarchyNodeColName = null;
                if (tempTableName != null) {
                    hierarchyNodeFa = rdf_.findSpecialFunctionFmtAttr(catalogRepoObj, 2L);
                    if (hierarchyNodeFa == null) {
                        List<String> vargs = new ArrayList<String>();
                        vargs.add(env.getMessageByLocale("profile.taxonomy.view.config.hierarchyNodeFormatAttr", session));
                        vargs.add(catalogRepoObj.getMasterRepository().getName());
                        throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("profile.facade.error.special.func.ind.missing", session), vargs));
                    }
                    hierarchyNodeColName = "F_" + hierarchyNodeFa.getFormatAttrId();
                }
                String autoGenColName = null;
                List<BrepositoryFmtAttrMapping> fmtAttrMappingList =  catalogRepoObj.getRepositoryFmtAttrMappingList();
                if (fmtAttrMappingList != null) {
                    Iterator<BrepositoryFmtAttrMapping> iter = fmtAttrMappingList.iterator();
                    while (iter.hasNext()) {
                        BrepositoryFmtAttrMapping mapping = iter.next();
                        BformatAttr fa = mapping.getBformatAttr();
                        if (EPIMUtility.isSeqGenFormatAttr(fa)) {
                            autoGenColName = "F_" + fa.getFormatAttrId();
                            break;
                        }
                    }
                }
                HashMap<String, String> joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, session);
                String vName = "EPIM_TAXONOMY_PRODUCTS_" + repoId;
                BformatAttr bfa = rdf_.findSpecialFunctionFmtAttr(masterRepositoryObj, 6L);
                if (bfa == null) {
                    List<String> vargs = new ArrayList<String>();
                    vargs.add(env.getMessageByLocale("profile.taxonomy.view.config.idFormatAttr", session));
                    vargs.add(masterRepositoryObj.getMasterRepository().getName());
                    throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("profile.facade.error.special.func.ind.missing", session), vargs));
                }
                String key = "F_" + String.valueOf(bfa.getFormatAttrId());
                if (!rdf_.taxonomyViewExists(conn, vName, repoId, joinColMap)) {
                    rdf_.createTaxonomyView(conn, masterRepositoryObj, linkedRepSetupName, codeSet.getName(), lr, joinColMap, session);
                }

                // Get the products that have a valid, updated hierarchy node value..
                String querySql = null;
                // Unlike the copy path, the view's classification is matched directly against
                // t.oldCode. The table therefore carries old codes as text rather than old detail
                // ids, and its name is inserted as given.
                querySql = "select \"Catalog ITEM_ID\", csdNew.code from  " + vName + " v, " +
                "B_CODE_SET_DETAIL csdNew, " + tempTableName + " t " +
                "where \"Taxonomy Name\" = ? and ProductID in " +
                "(select " + key + " from b_snapshot_" + repoId + ") and v.\"catalog Classification\"=t.oldCode" +
                " and csdNew.CODE_SET_DETAIL_ID=t.newCodeSetDetailId";
                logger.log(Level.FINE, "querySql =  " + querySql);
                st = conn.prepareStatement(querySql);
                st.setString(1, codeSet.getName());
                rs = st.executeQuery();
                while (rs.next()) {
                    long itemId = rs.getLong(1);
                    CustomRepositoryItem originalItem = rdf_.getItem(new Long(itemId), catalogRepoObj, session);
                    if (originalItem != null) {
                        // Items are stored again only when the node column was resolved, which
                        // requires a non-empty table name. The same item object, still with its
                        // original id, is passed back to storeItem with only the node value
                        // replaced.
                        if (hierarchyNodeColName != null) {
                            String newDetailCode = rs.getString(2);
                            CustomFormatAttrValue newCfav = new CustomFormatAttrValue(hierarchyNodeColName, newDetailCode);
                            originalItem.getItemMap().put(hierarchyNodeColName, newCfav);
                            rif_.storeItem(originalItem, false, false, null, null, false, session, false);
                        }
                    }
                }
                st.close();
                // Products whose hierarchy node has no new counterpart are deleted.
                querySql = "select \"Catalog ITEM_ID\", csdNew.code from  " + vName + " v, " +
                "B_CODE_SET_DETAIL csdNew, " + tempTableName + " t " +
                "where \"Taxonomy Name\" = ? and ProductID in " +
                "(select " + key + " from b_snapshot_" + repoId + ") and v.\"catalog Classification\"=t.oldCode" +
                " and t.newCodeSetDetailId is null";
                logger.log(Level.FINE, "querySql =  " + querySql);
                st = conn.prepareStatement(querySql);
                st.setString(1, codeSet.getName());
                // Item ids from the second query are gathered here and deleted together in one
                // deleteItemList call after the cursor is fully read.
                ArrayList<Long> itemIDList = new ArrayList<Long>();
                // The previous cursor is closed before the reused rs variable receives the delete
                // query's result.
                if (rs != null) rs.close();
                rs = st.executeQuery();
                while (rs.next()) {
                    long itemId = rs.getLong(1);
                    itemIDList.add(new Long(itemId));
                }
                rif_.deleteItemList(itemIDList, session);
                return;
            }
    	 } catch (Exception e) {
    	      logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	      Object[] vargs = new Object[] {codeSet.getName()};
    	      writeLog("Error copy data in catalog repository: " + e.getMessage());
    	      throw new CatalogException(CATALOG_COPY_HIERARCHY_COMPONENT, "profile.facade.error.copyDataInHierarchyRepo", vargs, e, session);
    	 } finally {
    	      try {
    	          if (st != null) {
    	              st.close();
    	          }
    	      } catch (Exception e) {
    	          // no-op
    	      }
    	      try {
    	          if (rs != null) {
    	              rs.close();
    	          }
    	      } catch (Exception e) {
    	          // no-op
    	      }
    	      try {
        	      if (st != null) {
        	          st.close();
        	      }
    	      } catch (Exception e) {
    	          // no-op
    	      }
	    	  try {
            	  if (customConnection != null) {
            	      customConnection.closeIfLocal();
            	  }
    	      } catch (Exception e) {
	              // no-op
    	      }
    	 }
    }

    /**
     * Clones the code set's property repository. It builds a new profile with a copy of every
     * attribute mapping, pointing the special-function-66 attribute at the new code set. It then
     * creates a new master repository with the same settings under that profile and copies items
     * from the old repository's snapshot into it. Returns the new repository's detail, or null
     * when the code set has no property repository.
     */
    private MasterDetailObject copyPropertyRepo(BcodeSet codeSet, BcodeSet newCodeSet, MasterRepositoryObject masterRepositoryObj,
            String tempTableName, Bsession session) throws CatalogException {
	     CustomDbConnection customConnection = null;
	     PreparedStatement st = null;
	     ResultSet rs = null;
         MasterDetailObject newPropertyDetailObj = null;
	     // With no property repository there is nothing to clone. The caller then leaves the new
	     // code set's metadata repository id unset.
	     if (codeSet == null || codeSet.getCsMetadataRepoId() == null) {
	         return newPropertyDetailObj;
	     }
    	 try {
    		   customConnection = new CustomDbConnection();
    		   Connection conn = customConnection.getConnection();

    	       // Duplicate the property repository.
    		   MasterRepositoryObject propertyRepoObj = rf_.getMasterRepository(codeSet.getCsMetadataRepoId(), session);
    		   // The attribute with special function 66 holds this code set's codes in the
    		   // property repository. It may be null. That matters only in the mapping-table query
    		   // below, which reads its id, and in the comparison, which checks for null first.
    		   BformatAttr codeSetFa = rdf_.findSpecialFunctionFmtAttr(propertyRepoObj, 66L);
    	       // Duplicate the profile used by the property repository.
    	       Bprofile profile = propertyRepoObj.getMasterRepository().getBprofile();
    	       // The name joins the master repository name, the new code set name and "Property".
    	       // For example, Products and Colors2 give ProductsColors2Property. The same string
    	       // names the new repository and its tab.
    	       String newProfileName = masterRepositoryObj.getMasterRepository().getName() + newCodeSet.getName() + "Property";
    		   Bprofile newProfile = new Bprofile();
    		   newProfile.setName(newProfileName);
    		   newProfile.setCurrencyFormat(profile.getCurrencyFormat());
    		   newProfile.setFormatTypeCode(profile.getFormatTypeCode());
    		   newProfile.setCompletedInd(profile.getCompletedInd());
    		   newProfile.setTaxonomyIdList(profile.getTaxonomyIdList());
    		   newProfile.setRepositoryTaxonomyIdList(profile.getRepositoryTaxonomyIdList());
               // Duplicate and define the new profile's attributes
               ArrayList<BformatAttr> newFormatAttrList = new ArrayList<BformatAttr>();
               List<BrepositoryFmtAttrMapping> newRepFmtAttrMappingList =  new ArrayList<BrepositoryFmtAttrMapping>();
               // Attributes are taken from the property repository's mapping hash, not from
               // profile.getBformatAttrs, whose non-null value only gates the loop. Each mapping
               // yields a new attribute plus a new mapping pointing at it, kept in parallel lists.
               if (profile.getBformatAttrs() != null) {
                 Iterator<BrepositoryFmtAttrMapping> iter =  propertyRepoObj.getBrepositoryFmtAttrMappingHash().values().iterator();
                 while (iter.hasNext()) {
                     BrepositoryFmtAttrMapping mapping = iter.next();
                     BformatAttr fa =  mapping.getBformatAttr();
                     BformatAttr newFa = new BformatAttr();
                     newFa.setBattrGroup(fa.getBattrGroup());
                     // Replace old codeset FA's codeset with new copied codeset.
                     if (codeSetFa != null && codeSetFa.getFormatAttrId().intValue() == fa.getFormatAttrId().intValue()) {
                         newFa.setBcodeSet(newCodeSet);
                     } else {
                         newFa.setBcodeSet(fa.getBcodeSet());
                     }
                     newFa.setBbusKeyGroup(fa.getBbusKeyGroup());
                     newFa.setBattr(fa.getBattr());
                     newFa.setName(fa.getName());
                     newFa.setDescription(fa.getDescription());
                     newFa.setDataType(fa.getDataType());
                     newFa.setAttributeSize(fa.getAttributeSize());
                     newFa.setSequenceNum(fa.getSequenceNum());
                     newFa.setMasterCoreInd(fa.getMasterCoreInd());
                     newFa.setPkeySeqNum(fa.getPkeySeqNum());
                     newFa.setColumnDefault(fa.getColumnDefault());
                     newFa.setAttributePrecision(fa.getAttributePrecision());
                     newFa.setRepeatableInd(fa.getRepeatableInd());
                     newFa.setAttributeScale(fa.getAttributeScale());
                     newFa.setRepeatSeparator(fa.getRepeatSeparator());
                     newFa.setHierarchyInd(fa.getHierarchyInd());
                     newFa.setDecimalPaddingInd(fa.getDecimalPaddingInd());
                     newFa.setRadix(fa.getRadix());
                     newFa.setNullInd(fa.getNullInd());
                     newFa.setIndexedInd(fa.getIndexedInd());
                     newFa.setXpathAttr(fa.getXpathAttr());
                     newFa.setStaticInd(fa.getStaticInd());
                     newFa.setSpecialFunctionInd(fa.getSpecialFunctionInd());
                     newFa.setBusKeySeqNum(fa.getBusKeySeqNum());
                     newFa.setBusKeyDupsInd(fa.getBusKeyDupsInd());
                     newFa.setSeqGenInd(fa.getSeqGenInd());
                     newFa.setRestrictedName(fa.getRestrictedName());
                     newFa.setValidationLevelInd(fa.getValidationLevelInd());
                     newFa.setMultiLangSupportInd(fa.getMultiLangSupportInd());
                     newFa.setCustomWidgetInd(fa.getCustomWidgetInd());
                     newFa.setCustomWidgetDetails(fa.getCustomWidgetDetails());
                     newFormatAttrList.add(newFa);
                     BrepositoryFmtAttrMapping newMapping = new BrepositoryFmtAttrMapping();
                     newMapping.setBformatAttr(newFa);
                     newMapping.setSearchableInd(mapping.getSearchableInd());
                     newMapping.setAttrDefault(mapping.getAttrDefault());
                     newMapping.setCalculationInd(mapping.getCalculationInd());
                     newMapping.setCalculationJsp(mapping.getCalculationJsp());
                     newMapping.setSummaryInfoInd(mapping.getSummaryInfoInd());
                     newMapping.setCreateIndexInd(mapping.getCreateIndexInd());
                     newMapping.setDrillDownInd(mapping.getDrillDownInd());
                     newMapping.setDefaultOverrideInd(mapping.getDefaultOverrideInd());
                     newMapping.setCalculationButtonLabel(mapping.getCalculationButtonLabel());
                     newRepFmtAttrMappingList.add(newMapping);
                 }
               }
               ArrayList <CustomRuleObject> newRuleList = new ArrayList<CustomRuleObject>();
               // The profile and its attributes are stored first so the repository built next can
               // reference newProfile. The rule list is empty, so no profile rules are carried
               // over.
               pf_.storeDetailedProfile(newProfile, newFormatAttrList, null, newRuleList, null, null, null, null, null, false, session);
               BmasterRepository propertyRepo =  propertyRepoObj.getMasterRepository();
               // Repository settings are copied field by field from the old property repository.
               // Name and tab name come from newProfileName. The object returned by
               // storeMasterRepository replaces the local one so its id can be used below.
               BmasterRepository newPropertyRepo = new BmasterRepository();
               newPropertyRepo.setBtradingPartnerByOwnerTradingPartnerId(propertyRepo.getBtradingPartnerByOwnerTradingPartnerId());
               newPropertyRepo.setBtransmissionOption(propertyRepo.getBtransmissionOption());
               newPropertyRepo.setBprofile(newProfile);
               newPropertyRepo.setBrepositoryGroup(propertyRepo.getBrepositoryGroup());
               newPropertyRepo.setBtradingPartnerByTargetTradingPartnerId(propertyRepo.getBtradingPartnerByTargetTradingPartnerId());
               newPropertyRepo.setName(newProfileName);
               newPropertyRepo.setCatalogSrcType(propertyRepo.getCatalogSrcType());
               newPropertyRepo.setPublicationUser(propertyRepo.getPublicationUser());
               newPropertyRepo.setTrackItemHistoryInd(propertyRepo.getTrackItemHistoryInd());
               newPropertyRepo.setCertificationServiceInd(propertyRepo.getCertificationServiceInd());
               newPropertyRepo.setAutoSyncInd(propertyRepo.getAutoSyncInd());
               newPropertyRepo.setAutoPublishInd(propertyRepo.getAutoPublishInd());
               newPropertyRepo.setAutoSyncInd(propertyRepo.getAutoSyncInd());
               newPropertyRepo.setAutoPublishInterval(propertyRepo.getAutoPublishInterval());
               newPropertyRepo.setAutoSyncSeedTime(propertyRepo.getAutoSyncSeedTime());
               newPropertyRepo.setAutoPublishSeedTime(propertyRepo.getAutoPublishSeedTime());
               newPropertyRepo.setValidationStatus(propertyRepo.getValidationStatus());
               newPropertyRepo.setAutoGtinInd(propertyRepo.getAutoGtinInd());
               newPropertyRepo.setDeriveIndicatorDigitInd(propertyRepo.getDeriveIndicatorDigitInd());
               newPropertyRepo.setRepositoryType(propertyRepo.getRepositoryType());
               newPropertyRepo.setAutoWithdrawInd(propertyRepo.getAutoWithdrawInd());
               newPropertyRepo.setAutoWithdrawInterval(propertyRepo.getAutoWithdrawInterval());
               newPropertyRepo.setAutoWithdrawSeedTime(propertyRepo.getAutoWithdrawSeedTime());
               newPropertyRepo.setDamUseInd(propertyRepo.getDamUseInd());
               newPropertyRepo.setTabName(newProfileName);
               newPropertyRepo.setStagingProductionInd(propertyRepo.getStagingProductionInd());
               newPropertyRepo.setIncludeInDatamart(propertyRepo.getIncludeInDatamart());
               newPropertyRepo.setValidateAfterMultiEditInd(propertyRepo.getValidateAfterMultiEditInd());
               newPropertyRepo.setSequenceNum(propertyRepo.getSequenceNum());
               newPropertyRepo.setDamLinkTriggerInd(propertyRepo.getDamLinkTriggerInd());
               newPropertyRepo.setDamHierarchyNodeValue(propertyRepo.getDamHierarchyNodeValue());
               newPropertyRepo.setDamLinkIncludeChildrenInd(propertyRepo.getDamLinkIncludeChildrenInd());
               newPropertyRepo.setDamLinkCustomClass(propertyRepo.getDamLinkCustomClass());
               newPropertyRepo.setSecurityContextInd(propertyRepo.getSecurityContextInd());
               newPropertyRepo.setIncludeSnapshotKvInd(propertyRepo.getIncludeSnapshotKvInd());
               newPropertyRepo.setCloneActionInd(propertyRepo.getCloneActionInd());
               newPropertyRepo.setCascadeDeleteActionInd(propertyRepo.getCascadeDeleteActionInd());
               newPropertyRepo.setNumValidationLevels(propertyRepo.getNumValidationLevels());
               newPropertyRepo.setVariantsEnabledInd(propertyRepo.getVariantsEnabledInd());
               newPropertyRepo.setSnapshotLangInd(propertyRepo.getSnapshotLangInd());
               newPropertyRepo = rf_.storeMasterRepository(newPropertyRepo, newRepFmtAttrMappingList, session);
               // The detail is re-read by the new id to get the stored attribute mappings, because
               // the F_ column names below depend on the new attribute ids.
               newPropertyDetailObj = rf_.getMasterDetail(newPropertyRepo.getRepositoryId(), session);

               // Get the auto gen column name for the new property repository.
               String autoGenColName = null;
               // As in the catalog copy, the first sequence-generated attribute's column is set to
               // null in every copied item rather than keeping the original value.
               List<BrepositoryFmtAttrMapping> fmtAttrMappingList =  newPropertyDetailObj.getRepositoryFmtAttrMappingList();
               if (fmtAttrMappingList != null) {
                   Iterator<BrepositoryFmtAttrMapping> iter = fmtAttrMappingList.iterator();
                   while (iter.hasNext()) {
                       BrepositoryFmtAttrMapping mapping = iter.next();
                       BformatAttr fa = mapping.getBformatAttr();
                       if (EPIMUtility.isSeqGenFormatAttr(fa)) {
                           autoGenColName = "F_" + fa.getFormatAttrId();
                           break;
                       }
                   }
               }
               // Get the code column name for the new property repository.
               BformatAttr hierarchyNodeFa = null;
               String hierarchyNodeColName = null;
               // With a mapping table, the new repository's own special-function-66 column
               // receives the mapped new code. If that attribute is missing, the copy aborts.
               if (tempTableName != null) {
                   hierarchyNodeFa = rdf_.findSpecialFunctionFmtAttr(newPropertyDetailObj, 66L);
                   if (hierarchyNodeFa == null) {
                       List<String> vargs = new ArrayList<String>();
                       vargs.add(env.getMessageByLocale("profile.codeSet.code.name", session));
                       vargs.add(newPropertyRepo.getName());
                       throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("profile.facade.error.special.func.ind.missing", session), vargs));
                   }
                   hierarchyNodeColName = "F_" + hierarchyNodeFa.getFormatAttrId();
               }

               // Data in the original property repository for code set will be copied
               // to the new property repository.
               // Copy all the data in the current property repository for the detail codes that are being copied.
               HashMap<String, String> newItemMap = new HashMap<String, String>();
               if (autoGenColName != null) {
                   newItemMap.put(autoGenColName, null);
               }
               String querySql = null;
               // An empty or absent table name copies every item of the old snapshot. With a
               // table, only items whose code column matches an old detail with a mapping row are
               // copied, each with its new detail's code in column 2.
               if (tempTableName == null || tempTableName.length() == 0) {
                   querySql = "select item_id from b_snapshot_" + propertyRepo.getRepositoryId();
               } else {
                   // Get the new hierarchy node corresponding to this product.
                   querySql = "select item_id, csdNew.code from b_snapshot_" + propertyRepo.getRepositoryId() + " s, " +
                            "B_CODE_SET_DETAIL csdOld, B_CODE_SET_DETAIL csdNew, " +
                            DataAccessHelper.addBracketsOrQuotes(tempTableName) + " t " +
                            "where s." + "F_" + codeSetFa.getFormatAttrId() + "=csdOld.CODE and " +
                            "csdOld.CODE_SET_DETAIL_ID=t.oldCodeSetDetailId and " +
                            "csdNew.CODE_SET_DETAIL_ID=t.newCodeSetDetailId";
               }
               logger.log(Level.FINE, "querySql =  " + querySql);
               st = conn.prepareStatement(querySql);
               rs = st.executeQuery();
               // newItemMap is shared across rows. Its node entry is overwritten for each item
               // before copyItem reads the map.
               while (rs.next()) {
                   Long itemId = new Long(rs.getLong(1));
                   CustomRepositoryItem originalItem = rdf_.getItem(itemId, propertyRepoObj, session);
                   if (originalItem != null) {
                       if (hierarchyNodeColName != null) {
                           String newDetailCode = rs.getString(2);
                           newItemMap.put(hierarchyNodeColName, newDetailCode);
                       }
                       // Copies go to the new repository detail, and the items of the old property
                       // repository are not modified.
                       CustomRepositoryItem copiedItem = copyItem(originalItem, newPropertyDetailObj, newItemMap);
                       long start = System.currentTimeMillis();
                       copiedItem = rif_.storeItem(copiedItem, false, false, null, null, false, session, false);
                       logger.log(Level.FINE, "storeItem time:" +(System.currentTimeMillis()-start));
                   }
               }
               return newPropertyDetailObj;
        	} catch (Exception e) {
    	        writeLog("Error copy codeset property repository: " + e.getMessage());
    	        logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    	        Object[] vargs = new Object[] {codeSet.getName()};
    	        throw new CatalogException(CATALOG_COPY_HIERARCHY_COMPONENT, "profile.facade.error.copyDataInHierarchyRepo", vargs, e, session);
    	    } finally {
    	        try {
        	        if (rs != null) {
        	            rs.close();
        	        }
	            } catch (Exception e) {
    	            // no-op
	            }
    	        try {
        	        if (st != null) {
        	            st.close();
        	        }
	            } catch (Exception e) {
    	            // no-op
	            }
    	        try {
            	    if (customConnection != null) {
            	        customConnection.closeIfLocal();
            	    }
    	        } catch (Exception e) {
	                // no-op
    	        }
	    	}
    }

    /**
     * Remaps property repository items in place by the mapping table. Items whose code column
     * equals t.oldCode get the new detail's code written into that same column and are stored
     * again. Items whose mapping row has a null new detail are deleted. Does nothing without a
     * property repository or with a null or empty table name.
     */
    private void updatePropertyRepo(BcodeSet codeSet, MasterRepositoryObject masterRepositoryObj,
            String tempTableName, Bsession session) throws CatalogException {
	     CustomDbConnection customConnection = null;
	     PreparedStatement st = null;
	     ResultSet rs = null;
	     if (codeSet == null || codeSet.getCsMetadataRepoId() == null) {
	         return;
	     }
	    if (tempTableName == null) {
	        return;
	    } else {
	        if (tempTableName.length() == 0) {
	            return;
	        }
	    }
    	 try {
    		    customConnection = new CustomDbConnection();
    		    Connection conn = customConnection.getConnection();
                // Get the new code corresponding to an original code from the old code set. The new code set
                // is in the property repository.
    		    MasterRepositoryObject propertyRepoObj = rf_.getMasterRepository(codeSet.getCsMetadataRepoId(), session);
    		    BformatAttr codeSetFa = rdf_.findSpecialFunctionFmtAttr(propertyRepoObj, 66L);
                BmasterRepository propertyRepo =  propertyRepoObj.getMasterRepository();
                BformatAttr hierarchyNodeFa = null;
                String hierarchyNodeColName = null;
                // tempTableName is known to be non-empty here, so the column is always resolved.
                // It is the same special-function-66 attribute as codeSetFa, so the new code
                // replaces the old one in the very column that was matched.
                if (tempTableName != null) {
                    hierarchyNodeFa = rdf_.findSpecialFunctionFmtAttr(propertyRepoObj, 66L);
                    if (hierarchyNodeFa == null) {
                        List<String> vargs = new ArrayList<String>();
                        vargs.add(env.getMessageByLocale("profile.codeSet.code.name", session));
                        vargs.add(propertyRepoObj.getMasterRepository().getName());
                        throw new Exception(MessageHelper.formatMessage(env.getMessageByLocale("profile.facade.error.special.func.ind.missing", session), vargs));
                    }
                    hierarchyNodeColName = "F_" + hierarchyNodeFa.getFormatAttrId();
                }
                String querySql = null;
                // The property item's code column is matched against t.oldCode. Rows appear only
                // where the mapping's new detail id joins an existing detail row.
                querySql = "select item_id, csdNew.code from b_snapshot_" + propertyRepo.getRepositoryId() + " s, " +
                       "B_CODE_SET_DETAIL csdNew, " + tempTableName + " t " +
                       "where s." + "F_" + codeSetFa.getFormatAttrId() + "=t.oldCode and " +
                       "csdNew.CODE_SET_DETAIL_ID=t.newCodeSetDetailId";
                logger.log(Level.FINE, "querySql =  " + querySql);
                st = conn.prepareStatement(querySql);
                rs = st.executeQuery();
                while (rs.next()) {
                    Long itemId = new Long(rs.getLong(1));
                    CustomRepositoryItem originalItem = rdf_.getItem(itemId, propertyRepoObj, session);
                    if (originalItem != null) {
                        if (hierarchyNodeColName != null) {
                            String newDetailCode = rs.getString(2);
                            CustomFormatAttrValue newCfav = new CustomFormatAttrValue(hierarchyNodeColName, newDetailCode);
                            originalItem.getItemMap().put(hierarchyNodeColName, newCfav);
                            rif_.storeItem(originalItem, false, false, null, null, false, session, false);
                        }
                    }
                }
                // Items whose code has no new counterpart are deleted.
                querySql = "select item_id, csdNew.code from b_snapshot_" + propertyRepo.getRepositoryId() + " s, " +
                "B_CODE_SET_DETAIL csdNew, " + tempTableName + " t " +
                "where s." + "F_" + codeSetFa.getFormatAttrId() + "=t.oldCode and t.newCodeSetDetailId is null";
                logger.log(Level.FINE, "querySql =  " + querySql);
                // The first cursor and statement are closed before the delete query is prepared,
                // because both variables are reused for it.
                if (rs != null) rs.close();
                if (st != null) st.close();
                st = conn.prepareStatement(querySql);
                // Matched item ids are gathered and deleted together in one deleteItemList call
                // after the cursor is fully read.
                ArrayList<Long> itemIDList = new ArrayList<Long>();
                rs = st.executeQuery();
                while (rs.next()) {
                    long itemId = rs.getLong(1);
                    itemIDList.add(new Long(itemId));
                }
                rif_.deleteItemList(itemIDList, session);
         return;
        } catch (Exception e) {
            writeLog("Error copy codeset property repository: " + e.getMessage());
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[] {codeSet.getName()};
            throw new CatalogException(CATALOG_COPY_HIERARCHY_COMPONENT, "profile.facade.error.copyDataInHierarchyRepo", vargs, e, session);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                // no-op
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
                // no-op
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                // no-op
            }
        }
    }

    /**
     * No-op.
     *
     * @param jobId the jobId this batch process belongs to
     * @return always null
     * @throws CatalogException on errors
     */
    public BjobHistory finalizeMultiThread(Long jobId) throws CatalogException {
	return null; // no-op
    }

    /**
     * Builds an unsaved item for newRepoObj. Every column of the original is copied, then the
     * newItemMap overrides are applied, and a null override value clears its column. For example,
     * an original with F_1 = "A" and F_2 = "X" plus override F_2 = null gives F_1 = "A" and F_2 =
     * null. A null original yields null.
     */
    private CustomRepositoryItem copyItem(CustomRepositoryItem originalItem, MasterDetailObject newRepoObj, HashMap<String, String> newItemMap) {
	if (originalItem == null) {
            return null;
	}
	CustomRepositoryItem copiedItem = new CustomRepositoryItem();
	copiedItem.setMasterDetailObject(newRepoObj);
	copiedItem.setItemId(null); 			// new item
    HashMap<String, CustomFormatAttrValue> copyItemMap = new HashMap<String, CustomFormatAttrValue>();
    // Each column value is wrapped in a new CustomFormatAttrValue, so the copy does not share
    // value holder objects with the original item.
    Iterator<?> itemIter = originalItem.getItemMap().keySet().iterator();
    while (itemIter.hasNext()) {
        String colName = (String)itemIter.next();
        CustomFormatAttrValue oldCfav = originalItem.getItemMap().get(colName);
        CustomFormatAttrValue newCfav = new CustomFormatAttrValue(colName, oldCfav.getValue());
        copyItemMap.put(colName, newCfav);
    }
    // Overrides are applied after the copy so they take precedence over original values. Override
    // keys missing from the original are added as new columns.
    if (newItemMap != null) {
        Iterator<String> iter = newItemMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = newItemMap.get(key);
            copyItemMap.put(key, new CustomFormatAttrValue(key, value));
        }
    }
	copiedItem.setItemMap(copyItemMap);
	// These state values are the same for every copy regardless of the original's state. Only the
	// state update time varies, taken at the moment copyItem runs.
	copiedItem.setIsMasterRepItem(true);
	copiedItem.setHasErrorInd(new Long(0));
	copiedItem.setIsDuplicate(new Long(0));
	copiedItem.setRecordState(new Long(1));
	copiedItem.setMessageId(msgId);
	copiedItem.setProductionState(new Long(0));
	copiedItem.setRepositoryId(newRepoObj.getMasterRepository().getRepositoryId());
	copiedItem.setStateUpdateMsg(stateUpdateMsg);
	copiedItem.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
	copiedItem.setWorkflowState(new Long(0));
	copiedItem.setSyncAction(new Long(0));
	copiedItem.setTransactionId(transId);
	return copiedItem;
    }

    /**
     * Opens the job's log file for appending. A failure to open is raised as a CatalogException
     * with the full path as argument, which copyHierarchyJob's handler logs and rethrows.
     */
    private PrintWriter createLogWriter() throws CatalogException {
	PrintWriter logFileWriter = null;
	String logfileName = historyVO.getLogfile();
	// The directory comes from codeSet.log.path and the file name from the job history. For
	// example, logs and job7.log give logs/job7.log.
	String fullLogFileName = env.getConfig("codeSet.log.path") + "/" + logfileName;
	if (fullLogFileName != null && fullLogFileName.length() > 0) {
	    try {
		FileOutputStream out = new FileOutputStream(fullLogFileName, true); // append
		// Autoflush is on, so each println reaches the file immediately and entries written before
		// a crash are kept.
		logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), true);
	    } catch (Exception e) {
		Object[] vargs = new Object[] {fullLogFileName};
		throw new CatalogException(CATALOG_COPY_HIERARCHY_COMPONENT, "catalog.error.setLogFile", vargs, e, bsession);
	    }
	}
	return logFileWriter;
    }

    /**
     * Silently drops messages when no writer is open, so the helper methods can call it without a
     * null check.
     */
    private void writeLog(String msg) {
	if (logFileWriter != null) {
	    logFileWriter.println(msg);
	}
    }

    /**
     * Closes the writer but keeps the reference. Later writeLog calls go to a closed PrintWriter,
     * which discards them until copyHierarchyJob opens a new one.
     */
    private void closeLog() {
	if (logFileWriter != null) {
	    logFileWriter.close();
	}
    }

    /**
     * Asks the remote server web service to evict a cached object. It binds to webservices.baseUrl
     * plus "services/server", logs in with the configured GID, then calls clearDataCache with the
     * object type and id. Each caught exception is logged to the server log and the job log and
     * not rethrown, so a cache-clearing error does not fail the job.
     */
    private void clearClientCache(String objType, long objId) {
	    //
	    // Get the URL of the EPIM Web Service and the GID used to log in.
	    //
	    String webservicesBaseUrl = env.getConfig("webservices.baseUrl");
        String gid = env.getConfig("fromApp.enable.gId");
	    String hostURL = webservicesBaseUrl + "services/server";
	    try
	    {
	        logger.info("clearClientCache Binding to web services URL: " + hostURL);
	        ServerServiceLocator loc = new ServerServiceLocator();
	        ServerSoapBindingStub binding = (ServerSoapBindingStub)loc.getserver(new URL(hostURL));
	        // A session is obtained by logging in on every call. The call opens a new remote
	        // session each time instead of reusing one across calls.
	        Session epimSession = binding.loginByGID("system", gid, "enable", true, null);
	        binding.clearDataCache(epimSession, objType, objId);
	    }
	    catch (ServiceException jre) {
	        // A ServiceException's linked cause, when present, is printed to standard error before
	        // the failure is logged.
	        if(jre.getLinkedCause()!=null) {
                jre.getLinkedCause().printStackTrace();
            }
            logger.severe(env.getMessageByLocale("catalog.copy.hierarchy.clear.client.cache.failed=", bsession), jre);

            writeLog(env.getMessageByLocale("catalog.copy.hierarchy.clear.client.cache.failed=", bsession)
                    + "  EXCEPTION: " + EPIMUtility.getStackTrace(jre));
        } catch (Exception ex) {
            logger.severe(env.getMessageByLocale("catalog.copy.hierarchy.clear.client.cache.failed=", bsession), ex);
            writeLog(env.getMessageByLocale("catalog.copy.hierarchy.clear.client.cache.failed=", bsession)
                    + "  EXCEPTION: " + EPIMUtility.getStackTrace(ex));
        }
    }
}
