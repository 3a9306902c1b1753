/*
 * Populates WebProductSKU and WebProductOption items for the web products in a job's saved set. It
 * works either by splitting (linking SKUs whose split attribute values equal the web product's) or
 * by cloning (from the master product's SKUs, or from another web product's SKU links). doJob
 * drives a run: it reads the job XML, resolves link relationships in LinkRelInfo and join
 * attributes in JoinColInfo, and validates them in recordJobOptions. It then deletes old links,
 * queries B_SNAPSHOT_<id> tables over JDBC and stores items through repositoryItemFacade. Instance
 * fields share the log writer, history object and derived repositories between these steps, and
 * links must be resolved before any SQL is built.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ItemBulkFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.webservice.SearchCondition;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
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
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.collection.internal.PersistentSet;
import org.json.JSONArray;

/**
 * The {@code CatalogWebProductSplitCloneEngine} is responsible for the population of records in WebProductSKU entity.
 * WebProductSKUs and WebProductOption records are either created based on the property mappings from sku repository
 * to webProduct or clone existing WebProductSKU and WebProductOption records.
 * 
 */
public class CatalogWebProductSplitCloneEngine {

	/**
	 * Component key given to every CatalogException raised here, together with the
	 * "catalog.error.splitclone" or "catalog.error.setLogFile" message key, so callers see one
	 * error code for any failure in the job.
	 */
	protected static final String CATALOG_WP_SPLIT_CLONE_COMPONENT = "catalog.wp.split.clone";
	/** Default encoding. */
	protected String encoding = "UTF-8";
	/** Default locale. */
    protected Locale locale = Locale.US;

    
    /**
     * Shared singletons, set once when the class loads; logPath reads the same
     * "syncIn.output.path" setting that createLogWriter reads again when it builds the job log
     * path.
     */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    /** The EPIMLogManager. */
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    /** The Logger. */
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    /** The log file path. */
    protected static String logPath = env.getConfig("syncIn.output.path");

	/**
	 * Resolves format attribute ids to BformatAttr objects; used to print attribute names in the
	 * log and to match web product split attributes to SKU attributes by name.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();
	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected static ProfileFacade profileFacade = ProfileFacade.getInstance();
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getInstance();
	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
	/**
	 * Id of the running job, taken from the history in initializeJobSettings; setJobStatus reloads
	 * the job by this id at the end of a successful run.
	 */
	private Long jobId;
    
    /** profile object. */
    protected Bprofile profile;
    /** Abort flag. */
    protected boolean abortFlag = false;
	/** The current session object. */
    protected Bsession bsession;
    /** The job log file writer. */
    protected PrintWriter logFileWriter = null;
    /**  clone history. */
    protected BjobHistory cloneHistoryVO;
    /** user preference. */
    protected BuserPreference bUserPreference = null;
    /** The MasterDetailObject. */
    protected MasterDetailObject masterDetailObject;
    /** The hibernate factory. */
    private SessionFactory factory;

    /**
     * Per-run state that doJob assigns from the job's data hash and link relationships; the
     * helpers read these fields after doJob sets them, and each doJob call overwrites them.
     */
    protected String splitCloneAction = null;
    protected String splitCloneAttrJson = null;
    /**
     * Web product attribute ids to split on, parsed from splitCloneAttrJson; an absent or empty
     * JSON string gives an empty list, which recordJobOptions rejects for a SPLIT.
     */
    protected ArrayList<Long> splitCloneAttrList = null;
    protected BmasterRepository skuRepo = null;
    protected BmasterRepository productRepo = null;
    protected BmasterRepository webProductSKURepo = null;
    protected BmasterRepository skuOptionRepo = null;
    protected BmasterRepository pOptionRepo = null;
    protected BmasterRepository wpOptionRepo = null;
    /**
     * Maps each web product split attribute id to the id of the SKU attribute with the same name,
     * or to null when no SKU attribute matches; it stays empty unless the action is SPLIT.
     */
    protected HashMap<Long, Long> splitAttrWpToSkuMap = null;
    /**
     * Master detail of the WebProductSKU repository, passed to setupNewCRI so every WebProductSKU
     * item built here targets that repository.
     */
    protected MasterDetailObject webProductSKUmdo = null;

    /**
     * Only stores the session; all job setup happens when doJob is called with a history record.
     */
    public CatalogWebProductSplitCloneEngine(Bsession bsession) {
        this.bsession = bsession;
    }

    /**
     * Write the information of the splitclone processing.
     * 
     * @param fileWriter the file writer.
     * @param job the job
     * @param savedSet the savedSet
     * @param lri the LkRelInfo holding the LinkRelationships
     * @param jci the Join Column Info
     * @param splitCloneAction the splitCloneActions
     * @param splitCloneAttrList the splitCloneAttrList [WebProduct attrs to split on]
     * @param splitAttrWpToSkuMap the splitAttrWpToSkuMap [WebProduct to SKU Split attrs Map]
     * @param bsession the BSession
     * 
     * @return true if a setup error was found
     * @throws Exception an exception from executing this job.
     */  
    private boolean recordJobOptions(PrintWriter fileWriter,
                                  Bjob job,
                                  BsavedSet savedSet,
                                  LinkRelInfo lri,
                                  JoinColInfo jci,
                                  String splitCloneAction,
                                  ArrayList<Long> splitCloneAttrList,
                                  HashMap<Long, Long> splitAttrWpToSkuMap,
                                  Bsession bsession) throws Exception
    {

        // hasError only reports a problem; doJob decides to log the error and throw when this
        // method returns true.
        boolean hasError = false;
        // The job must carry a master repository, since its name is read here without a null
        // check.
        String repName = job.getBmasterRepository().getName();
		logger.log(Level.INFO, "Enter ");
		writeLog("Begin Web Product Split/Clone WebProductSKU population: ");
		writeLog("    Split/Clone Action:     " + splitCloneAction);
		writeLog("    Web Product Repository: " + repName);
        
        // save set
        if (savedSet != null) {
            writeLog("    Saved Set: " + savedSet.getName());

        }        
        // All ten checks run before their flags are combined, so the log lists every missing
        // attribute and link at once instead of stopping at the first.
        boolean anError1 = checkForNullFA(jci.getSkuRepoSkuFA(), "(SKU repository) SKU", fileWriter );
        boolean anError2 = checkForNullFA(jci.getSkuRepoProductIdFA(), "(SKU repository) Master Product ID", fileWriter );
        boolean anError3 = checkForNullFA(jci.getWebProductIdFA(), "(Web Product repository) Product ID", fileWriter );
        boolean anError4 = checkForNullFA(jci.getWebProductProductIdFA(), "(Web Product repository) Master Product ID", fileWriter );
        boolean anError5 = checkForNullFA(jci.getWebProdSkuWebProdFA(), "(Web Product SKU repository) Web Product ID", fileWriter );
        boolean anError6 = checkForNullFA(jci.getWebProdSkuSkuFA(), "(Web Product SKU repository) SKU", fileWriter );
        boolean anError7 = checkForNullLR(lri.getProductSkuLr(), "Product->SKU", fileWriter );
        boolean anError8 = checkForNullLR(lri.getWebProductSkuLr(), "WebProduct->WebProductSKU", fileWriter );
        boolean anError9 = checkForNullLR(lri.getProductWebProductLr(), "Product->WebProduct", fileWriter );
        boolean anError10 = checkForNullLR(lri.getWebProductOptionLr(), "WebProduct->Option", fileWriter );
        if ( anError1 || anError2 || anError3 || anError4 || anError5 || anError6 || anError7 || anError8 || anError9 || anError10 ) {
            writeLog("\n\nJOB ERROR: this job cannot continue.");
            hasError = true;
        }
        
        // Split attributes are checked only for a SPLIT; a clone needs no attribute list.
        // splitCloneAction must be non-null, as equalsIgnoreCase is called on it.
        if ( splitCloneAction.equalsIgnoreCase("SPLIT") ) {
	    	if ( splitCloneAttrList == null || splitCloneAttrList.size() == 0 )
	        {
	    	    writeLog("\nERROR: splitCloneAttrList is empty");
	    	    hasError = true;
	        } 
	        else 
	        {
	        	// Each listed attribute is logged as "Name(F_id)"; for example, attribute 101
	        	// named Color prints "Color(F_101)".
	        	writeLog("    SplitClone Attr List: ");
	        	Iterator<Long> iter = splitCloneAttrList.iterator();
	        	while ( iter.hasNext() ) {
	        		Long attrId = iter.next();
	        		BformatAttr fa = fmtAttrManager.getFormatAttrObj(attrId);
	        		writeLog("         " + fa.getName() + "(F_" + fa.getFormatAttrId() + ")");
	        	}
		        if ( splitAttrWpToSkuMap == null || splitAttrWpToSkuMap.size() == 0 )
		        {
		    	    writeLog("\nERROR: HashMap for WebProduct->SKU splitCloneAttrs is empty");
		    	    hasError = true;
		        } 
		        else 
		        {
		        	writeLog("    HashMap for WebProduct->SKU splitCloneAttrs: ");
		        	// The same iterator variable is reused for the map keys. Values may be null,
		        	// since retrieveSkuSplitAttrMap stores null when no SKU attribute has the web
		        	// product attribute's name.
		        	iter = splitAttrWpToSkuMap.keySet().iterator();
		        	while ( iter.hasNext() ) {
		        		Long wpAttrId = iter.next();
		        		Long skuAttrId = splitAttrWpToSkuMap.get(wpAttrId);
		        		BformatAttr wpFa = fmtAttrManager.getFormatAttrObj(wpAttrId);
		        		BformatAttr skuFa = fmtAttrManager.getFormatAttrObj(skuAttrId);
		        		// "NULL" stands in for a name so the log line can still be written when an
		        		// id does not resolve to an attribute.
		        		String wpFaName = "NULL";
		        		String skuFaName = "NULL";
		        		if ( wpFa != null ) {
		        			wpFaName = wpFa.getName(); 
		        		}
		        		if ( skuFa != null ) {
		        			skuFaName = skuFa.getName();
		        		}
		        		writeLog("         WebProduct Attr: " + wpFaName + " -> SKU Attr: " + skuFaName);
		        		// A web product attribute without a matching SKU attribute stops the job:
		        		// for the map {101 -> null} this logs "no SKU attribute matches WebProduct
		        		// attribute Color" and sets hasError. composeSplitValueClause later relies
		        		// on every value being non-null.
		        		if ( skuAttrId == null ) {
		        			writeLog("\nERROR: no SKU attribute matches WebProduct attribute " + wpFaName);
		        			hasError = true;
		        		}
		        	}
		        }
	        }
        }
        writeLog("\n ");
        logger.log(Level.INFO, "Exit");
        return hasError;
    }

    /**
     * Returns true and logs an error when the link relationship is missing; otherwise logs its
     * name and returns false.
     */
    private boolean checkForNullLR(BlinkRelationship lr, String msg, PrintWriter fileWriter)
    {
        boolean hasError = false;
        if (lr == null)
        {
            writeLog("\nERROR: the " + msg
                    + " link relationship is not defined");
            hasError = true;
        }
        else
        {
	        writeLog("    Link Relationship " + msg + ": "
	                    + lr.getName());

        }
        return hasError;
    }
    
    /**
     * Returns true and logs an error when the attribute is missing; otherwise logs it as
     * "Name(F_id)" and returns false.
     */
    private boolean checkForNullFA(BformatAttr fa, String msg, PrintWriter fileWriter ) {
        boolean hasError = false;
        if ( fa  == null)
        {
            writeLog("\nERROR: the " + msg + " attribute is not defined");
            hasError = true;
        } else {

	    	writeLog("    Attribute " + msg + ": " + fa.getName() + "(F_" + fa.getFormatAttrId() + ")");
        }
        return hasError;
    }
    
    
    /**
     * Runs before the log is opened, so a history without a job or job id fails with a
     * CatalogException and nothing is written to the job log.
     */
    private void checkForNullHistory( BjobHistory theBHisory ) throws CatalogException {
    	if ( theBHisory == null || theBHisory.getBjob() == null || theBHisory.getBjob().getJobId() == null ) {
            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                    "catalog.error.splitclone", vargs, bsession);
    	}
    }
    
    /**
     * Opens the job log in append mode, marks the history as running in memory only (it is
     * persisted later), and loads the master detail of the job's repository. doJob reads
     * masterDetailObject's repository right after, so the job needs a master repository.
     */
    private void initializeJobSettings( BjobHistory theBHisory ) throws Exception {
        logger.log(Level.INFO, "Enter");
        logger.log(Level.FINE, "Initialize clone job settings");
        jobId = theBHisory.getBjob().getJobId();
        logFileWriter = createLogWriter(theBHisory.getLogfile(), bsession);

        // Setup the master repository object
        this.cloneHistoryVO = theBHisory; 
        this.cloneHistoryVO.setStatus(EPIMConstants.WEBPRODUCT_SPLITCLONE_JOB_RUNNING);

        if (theBHisory.getBjob().getBmasterRepository() != null)
        {
            masterDetailObject = repositoryFacade.getMasterDetail(
                            cloneHistoryVO.getBjob().getBmasterRepository()
                                    .getMasterRepositoryId(), bsession);
        }
        // The profile is taken only when the master detail was found; otherwise the field keeps
        // its earlier value.
        if (masterDetailObject != null)
        {
            profile = masterDetailObject.getMasterRepository().getBprofile();
        }

        logger.log(Level.INFO, "Exit");
    }


    /**
     * Returns the master repository of the first child repository in the link's set. A link with
     * no child repository makes iterator().next() throw NoSuchElementException, which doJob's
     * catch turns into a CatalogException.
     */
    private BmasterRepository getChildLinkRepId( BlinkRelationship lr )throws Exception {
    	BmasterRepository returnValue = null;
        logger.log(Level.INFO, "Enter");

    	BlinkChildRepository linkChildRepository = lr.getBlinkChildRepositories().iterator().next();
    	returnValue = linkChildRepository.getBmasterRepository();
    	
        logger.log(Level.INFO, "Exit");
        return returnValue;
	}

    /**
     * Builds the snapshot column name for an attribute; for example, id 42 gives "F_42". A null
     * attribute gives "", which leaves an empty column name in any SQL built from it.
     */
    private String getFname( BformatAttr fa ) {
    	String retValue = "";
    	if ( fa != null ) {
    		retValue = "F_" + fa.getFormatAttrId().longValue();
    	}
    	return retValue;
    }

    /**
     * Builds the snapshot table name for a repository; for example, repository 17 gives
     * "B_SNAPSHOT_17". null gives "".
     */
    private String getSnapshotName( BmasterRepository mr ) {
    	String retValue = "";
    	if ( mr != null ) {
    		retValue = "B_SNAPSHOT_" + mr.getMasterRepositoryId().longValue();
    	}
    	return retValue;
    }

    /**
     * Same naming as the repository overload, but takes the id directly; doJob uses it for the
     * job's own repository id.
     */
    private String getSnapshotName( Long mrId ) {
    	String retValue = "";
    	if ( mrId != null ) {
    		retValue = "B_SNAPSHOT_" + mrId.longValue();
    	}
    	return retValue;
    }

    // get a LinkRelationship from the particular master repository,
    // by the subTypeCode
    // @param repoId master repository id
    // @param subTypeCod sub type code
    // @param bsession users session
    // @return LinkRelationship found or null
    private BlinkRelationship getLinkRel( Long repoId, String subTypeCode, boolean getParent, Bsession bsession, Session session )throws Exception {
    	// Returns the first link whose sub type code equals subTypeCode (ignoring case), or null
    	// when the list is empty or nothing matches. getParent chooses between the repository's
    	// parent links, loaded with details through the Hibernate session, and its child links.
    	BlinkRelationship retVal = null;
    	boolean getDetails = true;
    	boolean found = false;
    	List<BlinkRelationship> linkRelList = null;
        logger.log(Level.INFO, "Enter");
        if ( getParent ) {
        	linkRelList = repositoryLinkFacade.getParentLinkRelationshipList( repoId, 0, getDetails, false, bsession, session );
        } else {
        	linkRelList = repositoryLinkFacade.getChildLinkRelationshipList( repoId, false, bsession );
        }
        if ( linkRelList != null && linkRelList.size() > 0 ) {
        	Iterator<BlinkRelationship> iter = linkRelList.iterator();
        	// The found flag stops the scan at the first match, so if several links share a sub
        	// type code, the list order decides which one is used.
        	while (iter.hasNext() && ! found) {
        		BlinkRelationship linkRel = iter.next();
        		if ( (linkRel.getSubTypeCode() != null) && (linkRel.getSubTypeCode().equalsIgnoreCase(subTypeCode)) ) {
        			found = true;
        			retVal = linkRel;
        		}
        	}
        }
        logger.log(Level.INFO, "Exit");
        return retVal;
    }

    // get a LinkRelationship from the particular master repository,
    // by the childRepositoryId
    // @param repoId master repository id
    // @param childRepoId child repository id
    // @param bsession users session
    // @return LinkRelationship found or null
    private BlinkRelationship getLinkRel( Long repoId, Long childRepoId, Bsession bsession, Session session )throws Exception {
    	// Returns the first parent link of repoId whose child repository has the id childRepoId,
    	// or null. childRepoId must be non-null, as its longValue is compared, and every scanned
    	// link must have a child repository.
    	BlinkRelationship retVal = null;
    	boolean getDetails = true;
    	boolean found = false;
    	List<BlinkRelationship> linkRelList = null;
        logger.log(Level.INFO, "Enter");
        linkRelList = repositoryLinkFacade.getParentLinkRelationshipList( repoId, 0, getDetails, false, bsession, session );
        if ( linkRelList != null && linkRelList.size() > 0 ) {
        	Iterator<BlinkRelationship> iter = linkRelList.iterator();
        	while (iter.hasNext() && ! found) {
        		BlinkRelationship linkRel = iter.next();
        		BmasterRepository childRep = getChildLinkRepId(linkRel);
           		if ( (childRep != null) && (childRep.getMasterRepositoryId().longValue() == childRepoId.longValue()) ) {
           			found = true;
           			retVal = linkRel;
           		}
        	}
        }
        logger.log(Level.INFO, "Exit");
        return retVal;
    }

    
    /**
     * Parses a JSON array of numbers into Longs; for example, "[101, 205]" gives [101, 205]. null
     * or "" gives an empty list, and an element that is not a number makes JSONArray.getLong
     * throw, which doJob turns into a CatalogException.
     */
    private ArrayList<Long> getArrayListFromJson( String json ) throws Exception {
        logger.log(Level.INFO, "Enter");
    	ArrayList<Long> retList = new ArrayList<Long>();
    	if ( json != null && json.length() > 0 ) {
	    	JSONArray jsonArray = new JSONArray(json);
	    	for ( int i = 0; i < jsonArray.length();++i ) {
	    		long aValue = jsonArray.getLong(i);
	    		retList.add(new Long(aValue));
	    	}
    	}
        logger.log(Level.INFO, "Exit");
    	return retList;
    }
    
    /**
     * Returns the id of the first SKU repository attribute whose name equals webProductAttrName
     * (ignoring case), or null when none matches; for example, web attribute "Color" matches SKU
     * attribute "COLOR".
     */
    private Long findMatchingSKUAttr( String webProductAttrName, List<BrepositoryFmtAttrMapping> rfamList ) throws Exception {
    	Long retValue = null;
        logger.log(Level.INFO, "Enter");
        boolean found = false;
        Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator();
    	while ( iter.hasNext() && ! found ) {
    		BrepositoryFmtAttrMapping rfam = iter.next();
    		BformatAttr thisFA = rfam.getBformatAttr();
    		if ( thisFA.getName().equalsIgnoreCase(webProductAttrName) ) {
    			found = true;
    			retValue = thisFA.getFormatAttrId();
    		}
    	}
        logger.log(Level.INFO, "Exit");
    	return retValue;
    }
    
    /**
     * For a SPLIT, maps each web product split attribute id to the SKU attribute with the same
     * name, with a null value when there is none; for any other action it returns an empty map.
     * The result is a HashMap, so clauses built from it later follow key-set order, not list
     * order.
     */
    private HashMap<Long, Long> retrieveSkuSplitAttrMap( String splitCloneAction, ArrayList<Long> splitCloneAttrList, BmasterRepository skuRepo ) throws Exception {

    	HashMap<Long, Long> retMap = new HashMap<Long, Long>();
        logger.log(Level.INFO, "Enter");
    	if ( splitCloneAction.equalsIgnoreCase("SPLIT") ) {
    		// first, get the list of attributes on the SKU repo
    		List<BrepositoryFmtAttrMapping> rfamList = repositoryFacade.getRepositoryFormatAttrMappingList( skuRepo.getMasterRepositoryId(), false, bsession );
	 		Iterator<Long> iter = splitCloneAttrList.iterator();
	    	while ( iter.hasNext() ) {
	    		Long webProductSplitAttrId = iter.next();
	    		BformatAttr webProductFA = fmtAttrManager.getFormatAttrObj(webProductSplitAttrId);
	    		String webProductAttrName = webProductFA.getName();
	    		Long skuAttrId = findMatchingSKUAttr( webProductAttrName, rfamList );
	    		retMap.put(webProductSplitAttrId, skuAttrId);
	    	}
    	}
    	
        logger.log(Level.INFO, "Exit");
    	return retMap;
    }
    
    /**
     * Replaces the link's join conditions with a plain HashSet loaded through the facade when the
     * collection is null or is a Hibernate lazy set not yet initialized. Since && binds tighter
     * than ||, the test reads: null OR (PersistentSet AND not initialized). Iterating the
     * replacement needs no lazy load from a Hibernate session.
     */
    private void makeSureLinkRelHasJoinConditions(BlinkRelationship lr, Session session) throws Exception {
        if (lr.getBlinkJoinConditions() == null
                || lr.getBlinkJoinConditions() instanceof PersistentSet
                && ! ((PersistentSet) lr.getBlinkJoinConditions()).wasInitialized() ) 
        {
        	List<BlinkJoinCondition> ljList = repositoryLinkFacade.getLinkJoinConditionList(lr.getLinkRelationshipId(), false, bsession);
        	HashSet<BlinkJoinCondition> ljSet = new HashSet<BlinkJoinCondition>();
        	ljSet.addAll(ljList);
            lr.setBlinkJoinConditions(ljSet);
        } 
        
    }

    /**
     * Builds an EXCEPT subquery listing the (SKU, web product id) pairs already in the
     * WebProductSKU snapshot whose SKU exists in the SKU snapshot and whose web product matches
     * itemIdStr + savedSetClause. Appended to a SELECT of the same two columns, it leaves only the
     * pairs not yet linked. The two strings must form a predicate together, such as "ITEM_ID" + "
     * IN (select ...)".
     */
    private String composeMPCloneExceptClause( String webProdSKUskuFname, String webProdSKUwebProdFname, String webProdSKUSnapshot, 
    						String skuSnapshot, String skuRepoSkuFname, String webProductIdFname, String webProductSnapshot,
    						String itemIdStr, String savedSetClause )
	{
        // join the WebPrdoductSKU_Snapshot to the SKU repo snapshot
        // to make sure there are not any strays
		
		return " except (select " + webProdSKUskuFname + ", " + webProdSKUwebProdFname + " from " + webProdSKUSnapshot + " wps, " + skuSnapshot + " sku"+ 
            " where sku." + skuRepoSkuFname + " = wps." + webProdSKUskuFname +
            " and " + webProdSKUwebProdFname + " in (select " + webProductIdFname + " from " + webProductSnapshot +
            " where " + itemIdStr + savedSetClause + "))";

	}
    
    
    // the do job method this is the method that
    // is called when an end user wants to create WebProductSKU and WebProductOption records
    // on WebPrdocut for the specificied WebProduct in the savedSet based on the rows in the 
    // source SKU Repository.
    // @param theBHisory the BjobHistory
    // @return true if the job completed successfully.
    // @throws CatalogException an exception from executing this job.
    public boolean doJob(BjobHistory theBHisory, boolean allowEventHandler)
            throws CatalogException
    {
		// Runs one split/clone job for the given history. Returns true on completion and false
		// when an abort is detected; throws CatalogException for any setup or processing failure
		// after logging it to the job log.
		logger.log(Level.INFO, "Enter");
        boolean result = true;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        
        // Checked outside the try so that a bad history fails directly, before the log is opened
        // and before the catch block, which reads cloneHistoryVO, can run.
        checkForNullHistory(theBHisory);
        
        try {
            // Must come first in the try: it opens the log writer that every later writeLog uses,
            // and it sets cloneHistoryVO and masterDetailObject.
            initializeJobSettings(theBHisory);

            // Two channels are used. The Hibernate session serves link lookups and the history and
            // job updates; a raw JDBC connection serves snapshot queries and per-record commits.
            // finally calls closeIfLocal on both.
            factory = DataAccessManager.getFactory();
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            boolean setupError = false;
            
            // Initialize Variables
            String itemIdStr = "ITEM_ID";
            
            // The job's additional XML holds the saved set id and a data hash of the form values
            // read below.
            JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(theBHisory.getBjob().getAdditionalXmlData());
            Long savedSetId = jobXmlObj.getSavedSetId();            
            BsavedSet savedSet = savedSetFacade.getSavedSet(savedSetId, bsession);
            @SuppressWarnings("unchecked")
            HashMap<String, Object> dataHash = (HashMap<String, Object>)jobXmlObj.getDataHash();
           
            // get the form data
            splitCloneAction = (String) dataHash.get("SPLIT_CLONE_ACTION");
            splitCloneAttrJson = (String) dataHash.get("_SPLIT_CLONE_ATTRS");
            // splitCloneAttrList is empty when the JSON value is absent; recordJobOptions then
            // stops a SPLIT.
            splitCloneAttrList = getArrayListFromJson( splitCloneAttrJson );
            String repoName = masterDetailObject.getMasterRepository().getName();
            Long repoId =  masterDetailObject.getMasterRepository().getMasterRepositoryId();
            // Both values are used only on the clone path: the source repository id decides
            // cloneFromMaster, and the source item id names the web product whose SKU links are
            // copied.
            String scRepoIdStr = (String) dataHash.get("_SPLIT_CLONE_ATTRS_SRC_REPO_ID");
            String origItemStr = (String) dataHash.get("_SPLIT_CLONE_ATTRS_SRC_REPO_ORIG_ITEM_ID");
            writeLogMsgs( "catalog.job.start", bsession, repoName);
            
            // get the relevant LkRels
            LinkRelInfo lri = new LinkRelInfo( dataHash, repoId, session );
            JoinColInfo jci = null;
            // The LinkRelInfo built above discards its own exceptions, so a missing link shows up
            // here as a null getter. These three links are needed to derive the repositories
            // below; the option link is reported by recordJobOptions.
            if (lri.getWebProductSkuLr() == null ||
            	lri.getProductWebProductLr() == null ||
				lri.getProductSkuLr() == null ) {
                result = false;
                writeLog(env.getMessageByLocale("catalog.error.splitclone", bsession)
                        + "  EXCEPTION: job setup error");
                // The CatalogException thrown after closing the log is caught by this method's own
                // catch, which wraps it in a new CatalogException. Its further log writes go to
                // the closed PrintWriter, which ignores them without throwing.
                closeLog();

                Object[] vargs = new Object[0];
                throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                "catalog.error.splitclone", vargs, null, bsession);
            }
            // Repositories come from the links. WebProductSKU and SKU are the child repositories
            // of their links; the product repository is the master repository of the
            // product-to-web-product link.
            webProductSKURepo = getChildLinkRepId(lri.getWebProductSkuLr());
            webProductSKUmdo = repositoryFacade.getMasterDetail(webProductSKURepo.getMasterRepositoryId(), bsession);
            productRepo = lri.getProductWebProductLr().getBmasterRepository();
            skuRepo = getChildLinkRepId( lri.getProductSkuLr() );
            // Needs skuRepo, so it must follow the line above; splitCloneAction must also be set,
            // as retrieveSkuSplitAttrMap compares it.
            splitAttrWpToSkuMap = retrieveSkuSplitAttrMap( splitCloneAction, splitCloneAttrList, skuRepo );
            skuOptionRepo = getChildLinkRepId( lri.getSkuOptionLr() );
            // Both option repositories must be found here. The JoinColInfo built next reads the
            // join conditions of every resolved link, so it needs a complete LinkRelInfo.
            wpOptionRepo = getChildLinkRepId( lri.getWebProductOptionLr() );
            
            // get the lri join col info
            jci = new JoinColInfo(lri, session);

            // First abort check, after setup and before any delete or insert. The abort-attempt
            // status is stored through updateCloneHistoryStatus, and the job returns false with no
            // records changed.
            if ( checkAbortStatus() ) 
            {
                logger.log(Level.FINE, "abort after updating history status");
                cloneHistoryVO
                        .setStatus(EPIMConstants.WEBPRODUCT_SPLITCLONE_JOB_ABORT_ATTEMPT);
                updateCloneHistoryStatus();
                return false;
            }
            
            // check the webProductSplitCloneConfiguration to see if it's 
            // ok for a web product split/clone 
            StringBuffer strBuf = new StringBuffer();
            // The configuration check only logs its result and message; a false result does not
            // stop the job.
            boolean resultVal = repositoryFacade.checkWebProductSplitCloneConfiguration( productRepo, 
            						masterDetailObject.getMasterRepository(), strBuf, false, bsession);
            logger.log(Level.INFO, "configCheck result [" + resultVal + "] : " + strBuf.toString());
            
            // write the initial info in the log
            setupError = recordJobOptions( logFileWriter, theBHisory.getBjob(), 
            		savedSet, lri, jci, splitCloneAction, splitCloneAttrList, splitAttrWpToSkuMap, bsession );

            
            // recordJobOptions returns true when any required attribute, link or split mapping is
            // missing; the job then logs, closes the log and throws before touching any data.
            if ( setupError )
            {
                result = false;
                writeLog(env.getMessageByLocale("catalog.error.splitclone", bsession)
                        + "  EXCEPTION: job setup error");
                closeLog();

                Object[] vargs = new Object[0];
                throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                        "catalog.error.splitclone", vargs, null, bsession);
            }

            // initialize the record count
            int recordCount = 0;

            // initialize the field names
			String itemIdFname = "ITEM_ID";
			
            // get the snapshot names
            String skuSnapshot = getSnapshotName( skuRepo );
            // The web product snapshot uses repoId, the id of the job's own repository; the other
            // snapshots come from the repositories derived from the links.
            String webProductSnapshot = getSnapshotName( repoId );
            String webProdSKUSnapshot = getSnapshotName( webProductSKURepo );
            String skuOptionSnapshot = getSnapshotName( skuOptionRepo );
            String productSnapshot = getSnapshotName( productRepo );
            String wpOptionSnapshot = getSnapshotName( wpOptionRepo );

            // Loads the WebProductOption repository again through its link; deletes and searches
            // on options need it as a MasterRepositoryObject.
            BmasterRepository wpoptionMr = getChildLinkRepId( lri.getWebProductOptionLr() );
            MasterRepositoryObject wpoptionMro = repositoryFacade.getMasterRepository(wpoptionMr.getMasterRepositoryId(), bsession);
 
            // construct the SELECT query from the WebProductSKU Repository
            // then call the queryAndCreateWebProductSKURecords method to 
            // retrieve the data from the Snapshot tables and 
            // create the rows in the junction

            boolean cloneFromMaster = determineIfCloneFromMaster( splitCloneAction, repoId, scRepoIdStr );

            // only used for WebProdcutClone in the WebProductSKU processing
            ArrayList<String> webProductIdList = new ArrayList<String>();
            
            // SPLIT is for Master Product / Variant and so handle 
            // WebProductSKU deletions here. Handle all WebProductSKU records 
            // per master product regardless of webProdcut list
            if (!splitCloneAction.equalsIgnoreCase("Clone")) {
                // Any action other than "Clone" (ignoring case) takes this path, so the existing
                // WebProductSKU items of every web product in the saved set are deleted before the
                // split recreates them.
                logger.log(Level.INFO, " delete existing SKUs for webProducts ");
                MasterRepositoryObject webProductSkuMro = repositoryFacade.getMasterRepository( webProductSKURepo.getMasterRepositoryId(), bsession);
            	handleDeleteExistingSKULinks(jci, webProductSnapshot, savedSet, webProductSkuMro, session, conn );
            	// construct the SELECT query for populating the webProductSKU
            	String attrClause = constructSplitAttrClause( splitAttrWpToSkuMap );
            	// Reads one web product by its bound item id, returning its id, its master product
            	// id and one VariantN column per split attribute. For key 101, the attribute
            	// clause adds ", attr_data.value('(Item/F_101)[1]', 'nvarchar(max)') as
            	// Variant101".
            	String qry = "SELECT " + jci.getWebProductIdFname() + " as WEB_PRODUCT_ID, " +  
            				jci.getWebProductProductIdFname() + " as MASTER_PRODUCT_ID" + 
            				attrClause +
            				" from B_MASTER_REPOSITORY_ITEM mri, " + webProductSnapshot +
            				" snap where mri." + itemIdFname + " = snap." + itemIdFname +
            				" and snap." + itemIdFname + " = ?";   					
            	
            	logger.log(Level.INFO, " Split WebProduct qry SQL: " + qry);

            	// The WebProductSkuRepository is defined by the parent link
            	// relationship of the webProduct repository as the childRepositoryId of
            	// a LinkRelationship having a subTypeCode of 6.  If nothing, the user will
            	// not be able to continue in this activity
            	String sql = "SELECT " + jci.getSkuRepoSkuFname() +
   				 			" FROM " + skuSnapshot + " sku, " + 
				 			"B_MASTER_REPOSITORY_ITEM skuMRI WHERE " +
				 			"skuMRI.repository_id = " + skuRepo.getMasterRepositoryId().longValue() + " and " +
				 			"skuMRI." + itemIdFname + " = sku." + itemIdFname + " and " + 
				 			"sku." + jci.getSkuRepoProductIdFname() + " = ? ";
            	// The SKU query selects SKUs of this SKU repository whose product id equals the
            	// bound master product id; the value clause for each web product is appended
            	// before it is run.
            	logger.log(Level.INFO, " Split SKU SQL: " + sql);
                // savedSet must be non-null here, since its id is read without a check.
                ArrayList<Long> savedSetItemslist = savedSetFacade.getItemIdsBySavedSetId(savedSet.getSavedSetId(), bsession);
                Iterator<Long> iter = savedSetItemslist.iterator();
                while ( iter.hasNext() ) {
                	Long webProductItemId = iter.next();
                	// A fresh map and buffer per web product keep one product's ids and attribute
                	// values out of the next product's SQL and log lines.
                	HashMap<String, String> masterProductIdMap = new HashMap<String, String>();
                	StringBuffer attrValuesBuf = new StringBuffer();
                	HashMap<Long, String> webProductSplitAttrValuesMap =
                			                                queryWebProductSplitAttrValues( qry, splitAttrWpToSkuMap,
                			                            	                         		webProductItemId, 
                			                            	                         		masterProductIdMap, 
                			                            	                         		attrValuesBuf, session, conn );
                	// The value clause depends on this web product's attribute values, so the SQL
                	// text differs for each web product. For example, a Color of Red adds " and
                	// skuMRI.ATTR_DATA.value('(/Item/F_205)[1]', 'varchar(max)')='Red'".
                	String valueClause = composeSplitValueClause(splitAttrWpToSkuMap, webProductSplitAttrValuesMap);
                	logger.log(Level.INFO, " Split Full SQL: " + sql + valueClause);
                	// savedSetId is null because the split query binds the master product id taken
                	// from masterProductIdMap.
                	int num = queryAndCreateWebProductSKURecords( sql + valueClause,
            													null,
            													splitCloneAction,
            													masterProductIdMap,
            													webProductSKUmdo,
            													jci.getWebProdSkuWebProdFA(),
                                                                jci.getWebProdSkuSkuFA(),
                                                                attrValuesBuf.toString(),
                                                                session, conn, null );
                	// The next line takes the first key of masterProductIdMap. If the web product
                	// query returned no row, the map is empty and next() throws
                	// NoSuchElementException, ending the job through the catch.
                	recordCount += num;
                	// now do the WebSiteOption
                	String webProductId = masterProductIdMap.keySet().iterator().next();
                	// Options are rebuilt for this single web product: its old options are
                	// deleted, and one option item is stored per distinct option of its SKUs.
                	handleWebProdToOption( webProductId, null, 
              			  savedSet, jci, 
                		  webProductSnapshot, webProdSKUSnapshot, 
                		  skuOptionSnapshot, wpoptionMro, 
                		  conn);

                }
                
            } else {   // Clone
	            // construct the SELECT query from the webProductSKU Repository joining to The
	            // Web product from the savedSet
	            String savedSetClause = " IN (select " + itemIdStr +
                        " from B_SAVED_SET_ITEM where saved_set_id = ?)";
	            
	            // Cloning from the master repositories deletes each saved-set web product's SKU
	            // links, then links it to every SKU whose product id equals the web product's
	            // master product id.
	            if ( cloneFromMaster ) {   // populated from the Product/Variant/Item repos
                    logger.log(Level.INFO, " delete existing SKUs for webProducts ");
                    MasterRepositoryObject webProductSkuMro = repositoryFacade.getMasterRepository( webProductSKURepo.getMasterRepositoryId(), bsession);
	            	handleDeleteExistingSKULinks(jci, webProductSnapshot, savedSet, webProductSkuMro, session, conn );
	            	
	                // Returns one row per (SKU, web product id) pair. With the saved-set clause
	                // appended, the predicate reads "wp.ITEM_ID IN (select ITEM_ID from
	                // B_SAVED_SET_ITEM where saved_set_id = ?)", bound to the saved set id.
	                String sql = "SELECT " + jci.getSkuRepoSkuFname() + ", " +  
	                			 jci.getWebProductIdFname() + 
	                			 " FROM " + skuSnapshot + " sku, " + 
	                			 webProductSnapshot + " wp WHERE " +
					 			 "sku." + jci.getSkuRepoProductIdFname() + " = wp." + jci.getWebProductProductIdFname() + 
					 			 " and wp." + itemIdStr + savedSetClause;
	                	
	            	logger.log(Level.INFO, " Clone SQL: " + sql);
	                
	                // recordCount is assigned rather than added to, because this is the only
	                // SKU-creating call on this path.
	                recordCount = queryAndCreateWebProductSKURecords( sql,
	                											      savedSet.getSavedSetId(),
	                											      splitCloneAction,
	                                                                  null,
	                                                                  webProductSKUmdo,
	                                                                  jci.getWebProdSkuWebProdFA(),
	                                                                  jci.getWebProdSkuSkuFA(),
	                                                                  null,
	                                                                  session, conn, webProductIdList );
	                // now do option
	
	                handleWebProdToOption( null, savedSetClause, 
	              			  savedSet, jci, 
	                		  webProductSnapshot, webProdSKUSnapshot, 
	                		  skuOptionSnapshot, wpoptionMro, 
	                		  conn);
	                	
	            } else {  // clone from webProductSKURepo for the specific item in the clone
	            	// origItemStr must hold a number. null or non-numeric text makes the Long
	            	// constructor throw NumberFormatException, which the catch turns into a
	            	// CatalogException.
	            	Long itemId = new Long(origItemStr);
	                    // Lists the SKU links of the source web product, the one whose item id is
	                    // origItemStr. The id is concatenated into the SQL text, so this statement
	                    // has no parameter.
	                    String sql = "SELECT " + jci.getWebProdSKUskuFname() + ", " +  
       			 						jci.getWebProductIdFname() + 
       			 						" FROM " + webProdSKUSnapshot + " wpsku, " + 
       			 						webProductSnapshot + " wp WHERE " +
       						 			"wpsku." + jci.getWebProdSKUwebProdFname()+ " = wp." + jci.getWebProductIdFname() + 
       						 			" and wp." + itemIdStr + " = " + itemId;

       	                logger.log(Level.INFO, " Clone SQL: " + sql);
       	                
       	                // For a target item bound at the ?, lists the SKUs already linked to its
       	                // web product, so the clone only adds the missing ones.
       	                String nextQry = "SELECT " + jci.getWebProdSKUskuFname() + ", " + jci.getWebProdSKUwebProdFname() +
       	                					         " FROM " + webProdSKUSnapshot + " wpsku WHERE " +
       	                					         jci.getWebProdSKUwebProdFname() + " = (select " + jci.getWebProductIdFname() + " from " +
       	                					         webProductSnapshot + " where " + itemIdStr + " = ?)"; 
       	                logger.log(Level.INFO, " Clone nextQry SQL: " + nextQry);
       	                
       	                // Maps each saved-set item id to its web product id, so each new link can
       	                // be given the target's web product id.
       	                String wpSql = "SELECT " + itemIdStr + ", " + jci.getWebProductIdFname() + " from " +
       	                				webProductSnapshot + " where " + itemIdStr + savedSetClause;
       	                HashMap<Long, String> itemIdWebProductMap = retrieveItemIdWebProductMap(savedSet.getSavedSetId(),
											       	                						 wpSql,
											       	                						 session,
								                						             conn );
       	                // set up temporary string buffer within this method so only store
       	                // the original web product id, which is the lastElement in the buffer when this method returns
       	                StringBuffer origWebProductIdBuf = new StringBuffer();
       	                
       	                // Returns the number of links created. On return, origWebProductIdBuf
       	                // holds the source web product id, or "" if the source has no SKU links.
       	                recordCount = queryAndCreateWebProductCloneSKURecords( sql, savedSet.getSavedSetId(),
	       													               nextQry,
	       													               jci.getWebProdSkuWebProdFA(),
	       													               jci.getWebProdSkuSkuFA(),
	       													               webProductSKUmdo,
	       													               itemIdWebProductMap,
	       													               session,
	       													               conn,
	       													               origWebProductIdBuf );
       	        		// Every saved-set web product becomes a target for option cloning; the
       	        		// source web product's options are copied to each one below.
       	        		webProductIdList.addAll( itemIdWebProductMap.values() );

       	        		// query for the options on the origWebProductId, which is stored within the StringBuffer, 
       	        		// and place the values into a list
       	        		ArrayList<String> optionIdList = getWebProductOptionList( origWebProductIdBuf.toString(), 
       	        																jci,
       	        																productSnapshot,
       	        																webProductSnapshot,
       	        																wpOptionSnapshot,
       	        																conn ); 
       	        				
       	        		// Now populate the optionIdList into the clone list so can do all the records from this list into the savedSet
       	        		handleWebProdToOptionWPClone( webProductIdList,
			       	        		 		  	  optionIdList, jci, 
			       	        		 		      productSnapshot,
			       	        		 		      webProductSnapshot,
			       	        		 		      webProdSKUSnapshot,
			       	                		      wpOptionSnapshot, wpoptionMro, 
			       	                		      conn );
	       	        }
	            
            }

            // Second abort check, after all links are written: the committed records stay, and
            // only the history status changes to abort attempt.
            if (checkAbortStatus())
            {
                logger.log(Level.FINE, "abort after updating history status");
                cloneHistoryVO
                        .setStatus(EPIMConstants.WEBPRODUCT_SPLITCLONE_JOB_ABORT_ATTEMPT);
                updateCloneHistoryStatus();
                return false;

            }

            // clean up the saved set if the temporaryInd is 1.
            cleanUpSavedSet( savedSet );
            
            // set the job status to completed
            cloneHistoryVO
                    .setStatus(EPIMConstants.WEBPRODUCT_SPLITCLONE_JOB_COMPLETED);
            // The completed status is saved through the Hibernate session; cleanUpSavedSet has
            // already run by this point.
            session.saveOrUpdate(cloneHistoryVO);

            // write the clone count in the log
            writeCloneCounts(recordCount);
            // Evicting the job keeps any change to it out of this flush; setJobStatus then reloads
            // the job through jobsFacade and saves it in its own transaction.
            session.evict(theBHisory.getBjob());
            session.flush();
            setJobStatus(session);
            
            writeLogMsgs("catalog.job.end", bsession, repoName);
    
            logger.log(Level.FINE, "flush log");
            flushLog();   
            logger.log(Level.FINE, "close log");
            closeLog();

        }  
        catch (Exception ex) 
        {
            // Every exception in the try ends here, including the CatalogExceptions thrown for
            // setup errors. It is logged, the processing count is written to the job log, the log
            // is closed, and a new CatalogException carrying the cause is thrown.
            ex.printStackTrace();
            logger.log(Level.SEVERE, env.getMessageByLocale(
                    "catalog.error.splitclone", bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale("catalog.error.splitclone", bsession)
                    + "  EXCEPTION: " + formatErrorMessage(ex));
            writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.splitclone.processed",
                            bsession), String.valueOf(cloneHistoryVO
                            .getProcessingCount())));
            closeLog();

            Object[] vargs = new Object[0];
            throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                    "catalog.error.splitclone", vargs, ex, bsession);

        } 
	    finally 
	    {
			// Each close is wrapped in its own try, so a failure closing one resource neither
			// skips the other nor replaces the exception already being thrown.
			try
			{
			    if (customConnection != null)
			        customConnection.closeIfLocal();
			} 
	        catch (Exception e)
	        {
	        }
			try
			{
			    if (chSession != null)
			        chSession.closeIfLocal();
			} 
	        catch (Exception e)
	        {
	        }
	    }
        logger.log(Level.INFO, "Exit");
        return result;
    }
 
	
	/**
	 * Runs sql with the saved set id bound to its single parameter and maps column 1 (item id) to
	 * column 2 (web product id); if two rows share an item id, the later row wins.
	 */
	private HashMap<Long, String> retrieveItemIdWebProductMap( Long savedSetId,
							                                   String sql,
							                                   org.hibernate.Session session,
							                                   Connection conn ) throws Exception {
	
	    PreparedStatement st = null;
	    ResultSet rs = null;
	    HashMap<Long, String> retMap = new HashMap<Long, String>();
	    try{
	        logger.log(Level.INFO, "Enter");
	        st = conn.prepareStatement(sql);
	        st.setLong(1, savedSetId);
	        rs = st.executeQuery();
	        while ( rs.next() ) {
	            long itemId = rs.getLong(1);
	            String webProductId = rs.getString(2);
	            retMap.put(itemId, webProductId);
	        }
	        // The result set and statement are closed here and again in finally; closing an
	        // already closed JDBC object has no effect.
	        rs.close();
	        st.close();
    
	        logger.log(Level.INFO, "Exit");
	        return retMap;
			
		} catch (Exception e) {
           logger.log(Level.SEVERE, env.getMessageByLocale(
                   "catalog.error.splitclone", bsession) +e.getMessage());
           writeLog(Calendar.getInstance().getTime()
                   + ": "
                   + env
                           .getMessageByLocale("catalog.error.splitclone",
                                   bsession));
           Object[] vargs = new Object[0];
           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                   "catalog.error.splitclone", vargs, e, bsession);
        } finally {
		    if (rs != null)
		        rs.close();
		    if (st != null)
		        st.close();
		}
		
	}


    /**
     * Returns false only for a clone whose source repository id equals repoId, which means the SKU
     * links are copied from another web product in the same repository. With repoId 17: "Clone"
     * with "17" gives false, "Clone" with "23" gives true, and "Split" gives true. Non-numeric
     * text leaves scRepoId at 0, so the result is true unless repoId is 0.
     */
    private boolean determineIfCloneFromMaster( String splitCloneAction, Long repoId, String scRepoIdStr ) throws Exception {
    boolean retValue = true;
    Long scRepoId = new Long(0);
    
	   // for a Web Product clone, there is a WebProductSKU repository,
	   // but only if the cloning from another WebProduct.  Otherwise
	   // cloning off the Product repository
	   if ( splitCloneAction.equalsIgnoreCase("Clone") && scRepoIdStr != null ) { 
		   try {
			   scRepoId = new Long(scRepoIdStr);
		   } catch (Exception e) {} // do nothing	   
		   if ( repoId.longValue() == scRepoId.longValue() ) {
			   retValue = false;
		   }
	   }
	
		return retValue;
		
	}

	/**
	 * Formats the localized message with the current time and the repository name, and sends the
	 * same text to the application logger and the job log.
	 */
	private void writeLogMsgs( String msg, Bsession bsession, String repoName ) throws Exception {
		
        logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale(msg, bsession),
                Calendar.getInstance().getTime(), repoName));
        writeLog(MessageHelper.formatMessage(env.getMessageByLocale(msg, bsession),
                        Calendar.getInstance().getTime(), repoName));
	}

	
	/**
	 * Builds one XML value() select item per split attribute key; for example, key 101 gives ",
	 * attr_data.value('(Item/F_101)[1]', 'nvarchar(max)') as Variant101".
	 * queryWebProductSplitAttrValues reads the column back by the alias "Variant101". An empty map
	 * gives "".
	 */
	private String constructSplitAttrClause( HashMap<Long, Long> splitAttrWpToSkuMap ) throws Exception {
		String retValue = "";
        logger.log(Level.INFO, "Enter");
        Iterator<Long> splitIter = splitAttrWpToSkuMap.keySet().iterator();
        while ( splitIter.hasNext() ) {
        	Long key = splitIter.next();
        	retValue += ", attr_data.value('(Item/F_" + key.longValue() + ")[1]', 'nvarchar(max)') as Variant" + key.longValue();
        }
        
        logger.log(Level.INFO, "Exit");
		return retValue;
	}

	/**
	 * Adds one condition per split attribute on the SKU item's XML: the SKU attribute must be
	 * absent when the web product value is null, and equal to the value otherwise. For {101 ->
	 * 205} and the value "Men's", it adds " and skuMRI.ATTR_DATA.value('(/Item/F_205)[1]',
	 * 'varchar(max)')='Men''s'". Every map value must be non-null, which recordJobOptions enforces
	 * before this runs.
	 */
	private String composeSplitValueClause( HashMap<Long, Long>splitAttrWpToSkuMap,
			  								HashMap<Long, String>webProductSplitAttrValuesMap) throws Exception  {
        String valueClause = "";
        logger.log(Level.INFO, "Enter");
        Iterator<Long> splitIter = splitAttrWpToSkuMap.keySet().iterator();
        while ( splitIter.hasNext() ) {
        	Long key = splitIter.next();
        	Long skuAttrId = splitAttrWpToSkuMap.get(key);
        	String value = webProductSplitAttrValuesMap.get(key);
        	if ( value == null ) {
        		// a null value, so make sure the skuAttr is absent as well
	   			valueClause += " and skuMRI.ATTR_DATA.exist('(/Item/F_" + skuAttrId.longValue() +
	   							")[1]')=0";
        	} else {
	   			// quotes in the value are doubled for the SQL string literal
	   			valueClause +=" and skuMRI.ATTR_DATA.value('(/Item/F_" + skuAttrId.longValue() +
			   		")[1]', 'varchar(max)')" + "='" + value.replace("'", "''") + "'";
        	}
        }
        logger.log(Level.INFO, "Exit");
		return valueClause;
	}

	
	
	/**
	 * Appends ", " before every item but the first. Called with true, it appends nothing and
	 * returns false; each later call appends the separator. With a null buffer, it appends nothing
	 * and returns first unchanged.
	 */
	private boolean appendComma( boolean first, StringBuffer buf ) {
		boolean retValue = first;
		if ( buf != null ) {
     		if ( first ) {
    			retValue = false;
    		} else {
    			buf.append(", ");
    		}
		}
		return retValue;
	}

	/**
	 * Runs the web product query for one item id, puts web product id -> master product id into
	 * masterProductIdMap, and returns split attribute id -> value. It also builds log text such as
	 * "    Color = Red,     Size = M" in attrValuesBuf. If several rows come back, later rows
	 * overwrite the returned values while the text keeps growing.
	 */
	private HashMap<Long, String> queryWebProductSplitAttrValues( String sql, HashMap<Long, Long> splitAttrWpToSkuMap,
			Long itemId, HashMap<String, String>masterProductIdMap,
				StringBuffer attrValuesBuf,Session session, Connection conn ) throws Exception {
	    PreparedStatement st = null;
	    ResultSet rs = null;
	    HashMap<Long, String> retMap = new HashMap<Long, String>();
	    try {
	        logger.log(Level.INFO, "Enter");
	        st = conn.prepareStatement(sql);
	        st.setLong(1, itemId);
	        rs = st.executeQuery();
	        while ( rs.next() ) {
	            String id = rs.getString("WEB_PRODUCT_ID");
	            String masterProductId = rs.getString("MASTER_PRODUCT_ID");
	            masterProductIdMap.put(id, masterProductId);
	            
	            // first is reset for each row, so a second row's text starts without a leading
	            // separator even though the buffer already holds text.
	            boolean first = true;
	            Iterator<Long> mapIter = splitAttrWpToSkuMap.keySet().iterator();
	            while ( mapIter.hasNext() ) {
	            	Long webPrAttrId = mapIter.next();
		            String value = rs.getString("Variant" + webPrAttrId.longValue() );
		            retMap.put(webPrAttrId, value);
		    		BformatAttr attr = fmtAttrManager.getFormatAttrObj(webPrAttrId);
		    		String attrName = attr.getName();
		    		first = appendComma(first, attrValuesBuf);
		    		// Only the logged copy has XML special characters substituted; the returned
		    		// value keeps the raw text used in the SQL clause.
		    		attrValuesBuf.append("    " + attrName + " = " + XMLUtils.substituteXmlSpecialChars(value));
	            }
	   
	        }
	        rs.close();
	        st.close();
    
	        logger.log(Level.INFO, "Exit");
	        return retMap;
			
		} catch (Exception e) {
           logger.log(Level.SEVERE, env.getMessageByLocale(
                   "catalog.error.splitclone", bsession) +e.getMessage());
           writeLog(Calendar.getInstance().getTime()
                   + ": "
                   + env
                           .getMessageByLocale("catalog.error.splitclone",
                                   bsession));
           Object[] vargs = new Object[0];
           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                   "catalog.error.splitclone", vargs, e, bsession);
        } finally {
		    if (rs != null)
		        rs.close();
		    if (st != null)
		        st.close();
		}
		
	}

    /**
     * Runs a SKU query and stores one WebProductSKU item per row, committing the JDBC connection
     * after each, and returns the row count. For SPLIT, the web product and master product ids
     * come from masterProductIdMap and the master product id is bound. For CLONE, the saved set id
     * is bound and each row supplies its own web product id.
     */
    private int queryAndCreateWebProductSKURecords( String sql,
            										Long savedSetId,
            										String splitCloneAction,
            										HashMap<String, String>masterProductIdMap,
            										MasterDetailObject webProductSKUmdo,
            										BformatAttr webProdSKUwebProdFA,
                                                    BformatAttr webProdSKUskuFA,
                                                    String attrValuesStr,
                                                    Session session,
                                                    Connection conn,
                                                    ArrayList<String> webProductIdList ) throws Exception {

	    PreparedStatement st = null;
	    ResultSet rs = null;
	    int count = 0;
	    try{
	        logger.log(Level.INFO, "Enter");

	        // One template item is reused for every row; createWebProductSKURecord resets its item
	        // id and attribute map before each store.
	        CustomRepositoryItem newItem = setupNewCRI( webProductSKUmdo );
	        String webProductId = "";
	        String masterProductId = "";
	        // For a SPLIT, masterProductIdMap holds the one web product returned by
	        // queryWebProductSplitAttrValues, so its first entry gives both ids.
	        if ( splitCloneAction.equalsIgnoreCase("SPLIT")) {
	        	String wpId = masterProductIdMap.keySet().iterator().next();
	        	masterProductId = masterProductIdMap.get(wpId);
	        	webProductId = wpId; 
	        }

	        st = conn.prepareStatement(sql);
	        // Any action that is not "CLONE" (ignoring case) binds the master product id as a
	        // string.
	        if ( splitCloneAction.equalsIgnoreCase("CLONE")) {
	        	st.setLong(1, savedSetId);
	        } else {
	        	st.setString(1, masterProductId);
	        }

	        rs = st.executeQuery();
	        while ( rs.next() ) {
	        	// Counts every row returned, including rows whose store is skipped as a duplicate
	        	// in createWebProductSKURecord.
	        	count++;
	            String sku = rs.getString(1);
	            if ( splitCloneAction.equalsIgnoreCase("CLONE")) {
	                webProductId = rs.getString(2);
	            }

	            // Only the master clone path passes a list; it collects the web product id of each
	            // row, repeats included.
	            if ( null != webProductIdList ) {
	            	webProductIdList.add(webProductId);
	            }

	            createWebProductSKURecord( newItem, sku, webProductId, webProdSKUwebProdFA, 
	                    webProdSKUskuFA, attrValuesStr, session );
				conn.commit();
	        }
			conn.commit();
	        rs.close();
	        st.close();

		} catch (Exception e) {
           logger.log(Level.SEVERE, env.getMessageByLocale(
                   "catalog.error.splitclone", bsession) +e.getMessage());
           writeLog(Calendar.getInstance().getTime()
                   + ": "
                   + env
                           .getMessageByLocale("catalog.error.splitclone",
                                   bsession));
           Object[] vargs = new Object[0];
           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                   "catalog.error.splitclone", vargs, e, bsession);
        } finally {
		    if (rs != null)
		        rs.close();
		    if (st != null)
		        st.close();
		}
        logger.log(Level.INFO, "Exit");
        return count;
    }

    /**
     * Copies the source web product's SKU links to each saved-set web product, adding only SKUs
     * the target does not already have, and returns the number added. For example, source SKUs [A,
     * B, C] and a target already linked to B give new links for A and C, a count of 2.
     */
    private int queryAndCreateWebProductCloneSKURecords( String sql,
														 Long savedSetId,
														 String nextQry,
														 BformatAttr webProdSKUwebProdFA,
														 BformatAttr webProdSKUskuFA,
														 MasterDetailObject webProductSKUmdo,
														 HashMap<Long, String> itemIdWebProductMap,
														 Session session,
														 Connection conn,
														 StringBuffer origWebProductIdBuf ) throws Exception {

	    PreparedStatement st = null;
	    ResultSet rs = null;
	    int count = 0;
	    try{
	        logger.log(Level.INFO, "Enter");

	        CustomRepositoryItem newItem = setupNewCRI( webProductSKUmdo );
	        String webProductId = "";

	        st = conn.prepareStatement(sql);
	        rs = st.executeQuery();
	        ArrayList<String> skuList = new ArrayList<String>();
	        // The query is limited to one item id, so the rows belong to the source web product
	        // and webProductId keeps the last row's value. With no rows it stays "" and nothing is
	        // cloned.
	        while ( rs.next() ) {
	            String sku = rs.getString(1);
	            webProductId = rs.getString(2);
	            skuList.add(sku);
	        }
	        
	        rs.close();
	        st.close();
	        
	        // Save the web product id from the sku list being cloned - need to get the option list
	        origWebProductIdBuf.append(webProductId);
	        
	        // need to handle next query
	        if ( skuList.size() > 0) {
		        // itemIdList holds the saved set's target item ids, read again through the facade
		        // rather than taken from itemIdWebProductMap.
		        ArrayList<Long> itemIdList = savedSetFacade.getItemIdsBySavedSetId( savedSetId, bsession ); 
		        if ( itemIdList != null && itemIdList.size() > 0 ) {
			        // The statement is prepared once and rebound to each target item id; each
			        // result set is closed before the next execution.
			        st = conn.prepareStatement(nextQry);
			        Iterator<Long> iter = itemIdList.iterator();
			        while ( iter.hasNext() ) {
			        	HashMap<String, String> webProductSKUMap = new HashMap<String, String>();
			        	Long thisItemId = iter.next();
			        	st.setLong(1, thisItemId);
			        	rs = st.executeQuery();
			        	while ( rs.next() ) {
				            String sku = rs.getString(1);
				            webProductId = rs.getString(2);
				            webProductSKUMap.put(sku, webProductId);
			        	}
						rs.close();
						
						// The target's web product id comes from the saved-set map; an item
						// missing from the map gives null for the new link's web product id.
						String thisWebProductId = itemIdWebProductMap.get(thisItemId);
			        	Iterator<String> skuIter = skuList.iterator();
			        	while ( skuIter.hasNext() ) {
			        		String thisSku = skuIter.next();
			        		String aWebProductId = webProductSKUMap.get(thisSku);
			        		// A SKU is new for this target when nextQry returned no row with it.
			        		// The map is rebuilt for each target, so one target's links do not
			        		// affect another's.
			        		if ( aWebProductId == null ) {
			        			count++;
					            createWebProductSKURecord( newItem, thisSku, thisWebProductId, webProdSKUwebProdFA, 
					                    webProdSKUskuFA, null, session );
								conn.commit();
			        		}
			        	}
			        }
			        st.close();
		        }
	        }
		} catch (Exception e) {
           logger.log(Level.SEVERE, env.getMessageByLocale(
                   "catalog.error.splitclone", bsession) +e.getMessage());
           writeLog(Calendar.getInstance().getTime()
                   + ": "
                   + env
                           .getMessageByLocale("catalog.error.splitclone",
                                   bsession));
           Object[] vargs = new Object[0];
           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                   "catalog.error.splitclone", vargs, e, bsession);
        } finally {
		    if (rs != null)
		        rs.close();
		    if (st != null)
		        st.close();
		}
        logger.log(Level.INFO, "Exit");
        return count;
    }

    /**
     * Builds the template item that every created item starts from: repository, master detail and
     * message settings from the config keys above, record state 1, and the other state and flag
     * values 0. Callers reuse the template, resetting its item id and attribute map before each
     * store.
     */
    private CustomRepositoryItem setupNewCRI( MasterDetailObject webProductSKUmdo ) throws Exception {
        String msgId = env.getConfig("dsn.syncData.defaultMsgId");
        String transId = env.getConfig("dsn.syncData.defaultTransId");
        String stateUpdateMsg = env.getConfig("dsn.syncData.defaultStateUpdateMsg");
        logger.log(Level.INFO, "Enter");
        CustomRepositoryItem newItem = new CustomRepositoryItem();
        newItem.setMasterDetailObject( webProductSKUmdo );
        newItem.setIsMasterRepItem(true);
        newItem.setHasErrorInd( new Long(0));
        newItem.setIsDuplicate( new Long(0));
        newItem.setRecordState( new Long(1));
        newItem.setMessageId( msgId );
        newItem.setProductionState( new Long(0));
        newItem.setRepositoryId( webProductSKUmdo.getMasterRepository().getMasterRepositoryId() );
        newItem.setStateUpdateMsg( stateUpdateMsg );
        newItem.setStateUpdateTime( new Timestamp(System.currentTimeMillis()) );
        newItem.setWorkflowState( new Long(0));
        newItem.setSyncAction( new Long(0)); 
        newItem.setTransactionId( transId );
        
        logger.log(Level.INFO, "Exit");
        return newItem;
    }
    
    /**
     * Stores one WebProductSKU item linking webProductId to sku through the two join attributes,
     * and logs it. A CatalogException whose first/last message contains "duplicate"
     * (case-sensitive) is ignored, so re-running a job skips pairs that already exist; any other
     * failure is rethrown.
     */
    private void createWebProductSKURecord( CustomRepositoryItem newItem,
    										String sku,
    										String webProductId,
                                            BformatAttr webProdSKUwebProdFA,
                                            BformatAttr webProdSKUskuFA,
                                            String attrValuesStr,
                                            Session session ) throws Exception {
        String mediaZipFileName = null;
        boolean allowEventHandler = true;
        ArrayList<BitemSecurity> itemSecurityList = new ArrayList<BitemSecurity>();
        boolean needToRetrieveItemSecurityList = false;

        try {
	        logger.log(Level.INFO, "Enter");
	        // Clearing the id before each store makes the reused template start without the id
	        // left by the previous call.
	        newItem.setItemId( null );
	        HashMap<String, CustomFormatAttrValue> newItemMap = new HashMap<String, CustomFormatAttrValue>();
	        String webProdFname = getFname(webProdSKUwebProdFA);
	        CustomFormatAttrValue newCfav1 = new CustomFormatAttrValue( webProdFname, webProductId );
	        newItemMap.put(webProdFname, newCfav1 ); 
	        String skuFname = getFname(webProdSKUskuFA);
	        CustomFormatAttrValue newCfav2 = new CustomFormatAttrValue( skuFname, sku );
	        newItemMap.put(skuFname, newCfav2 ); 
	
	        writeLog( "Creating WebProductSKU record for WebProductId [" + webProductId +
	                		"] and SKU [" + sku + "]");
            // Only the split path passes attribute text, so clone links log just the two ids.
            if ( attrValuesStr != null && attrValuesStr.length() > 0 ) {
	        	writeLog( "        Split Variant Attributes:  " + attrValuesStr );
	        }
	        
	        newItem.setItemMap( newItemMap );
            
	        long start = System.currentTimeMillis();
	        try{ 
	            // The returned item is kept only in this local variable; the caller's template
	            // object is what gets reset on the next call.
	            newItem = repositoryItemFacade.storeItem( newItem, false,
	                allowEventHandler, mediaZipFileName, itemSecurityList,
	            needToRetrieveItemSecurityList, bsession, false);
	
	            logger.log(Level.FINE, "storeItem time:"
	                    + (System.currentTimeMillis() - start));
                
	        }catch (CatalogException ee) {
	            String eeMsg = ee.getFirstLastMessage();
	            if (!

	                eeMsg.contains("duplicate")) {
	                throw ee;
	            }
	        }
        } catch (Exception e) {
        	throw e;
        }
        logger.log(Level.INFO, "Exit");
        return;
    }
    
    /**
     * Deletes the saved set only when it is marked temporary with an indicator of exactly 1; a
     * null set or null indicator leaves it in place.
     */
    private void cleanUpSavedSet( BsavedSet savedSet ) throws Exception {

        if ( savedSet != null && savedSet.getTemporaryInd() != null && 
        	 savedSet.getTemporaryInd().intValue() == 1 ) {
        	SavedSetFacade.getNewInstance().deleteSavedSet( savedSet, bsession );
        }
    }
    
    /**
     * Reloads the job by jobId. When its status is set and not yet done, it marks the job done,
     * clears its batch indicator and next execution time, and commits that change in its own
     * Hibernate transaction. A job with a null status is left unchanged.
     */
    private void setJobStatus(Session session) throws Exception {
        logger.log(Level.INFO, "Enter");
 
        Bjob job = jobsFacade.getJob(jobId, bsession);
        if (job.getStatus() != null
                && job.getStatus().intValue() != EPIMConstants.JOB_STATUS_DONE) {
            Transaction trx = session.beginTransaction();
            job.setStatus(new Long(EPIMConstants.JOB_STATUS_DONE));
            job.setBatchInd(new Long(0));
            job.setNextExecutionTime(null);
            session.saveOrUpdate(job);
            DataAccessHelper.commitHibernateTrx(trx);
        }

        logger.log(Level.INFO, "Exit");
	}
    
    /**
     * Returns only the exception's message, which may be null; callers then log the text "null".
     */
    private static String formatErrorMessage(Exception ex)
    {
        return ex.getMessage();
    }
    
    /**
     * Opens the job log at the configured output path + "/" + filepath, appending to any existing
     * file, with auto-flush on each println and the platform's default charset. A null or empty
     * filepath returns null, so every later log call writes nothing.
     */
    private static PrintWriter createLogWriter(String filepath, Bsession bsession) throws CatalogException
    {
        PrintWriter logFileWriter = null;
        
        String outputPath = env.getConfig("syncIn.output.path");
        
        if (filepath != null && filepath.length() > 0)
        {
            filepath = outputPath + "/" + filepath;
            try
            {
                // The FileOutputStream is opened in append mode, so a job whose history reuses a
                // log file name adds to that file.
                FileOutputStream out = new FileOutputStream(filepath, true);
                logFileWriter = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(out)), true);
            }
            catch (Exception e)
            {
                Object[] vargs = { filepath };
                throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                        "catalog.error.setLogFile", vargs, e, bsession);
            }
        }
        return logFileWriter;
    }
    
    /**
     * Write a message to the log file.
     * 
     * @param msg
     *            a message string
     */
    protected synchronized void writeLog(String msg)
    {
        // Synchronized with flushLog and closeLog on this engine, so a println cannot interleave
        // with a close from another thread using the same engine.
        if (logFileWriter != null)
        {
            logFileWriter.println(msg);
        }
    }
    
    /**
     * Write record counts at the end of the log file.
     * 
     * @param recordCount
     *            the number of records created
     */
    private void writeCloneCounts(int recordCount)
    {
        // Not synchronized like writeLog; doJob calls it once, after all records are written.
        if (logFileWriter != null)
        {
            logFileWriter
                    .println("\nNumber of records created in WebProductSKU: "
                            + recordCount);
        }
    }
    
    /**
     * Flush the log.
     */
    protected synchronized void flushLog()
    {
        if (logFileWriter != null)
        {
            logFileWriter.flush();
        }
    }
    
    /**
     * Close the log.
     */
    protected synchronized void closeLog()
    {
        if (logFileWriter != null)
        {
            logFileWriter.close();
        }
    }
    
    /**
     * Check to see if a job has been cancelled.
     * 
     * @return a boolean value.
     */
    protected boolean checkAbortStatus()
    {
        // Asks jobsFacade whether the job was cancelled and, if so, sets the abort-attempt status
        // on the in-memory history only; callers persist it. An exception from the facade is
        // ignored and leaves the result false, so the job continues.
        logger.log(Level.FINE, "check abort status");
        boolean abort = false;
        try
        {
            if (cloneHistoryVO != null && cloneHistoryVO.getBjob() != null
                    && cloneHistoryVO.getBjob().getJobId() != null)
            {
                abort = jobsFacade.checkAbortStatus(cloneHistoryVO.getBjob()
                        .getJobId());
                if (abort)
                {
                    cloneHistoryVO
                            .setStatus(EPIMConstants.WEBPRODUCT_SPLITCLONE_JOB_ABORT_ATTEMPT);
                }
            }
            logger.log(Level.FINE, "check abort status=" + abort);
        } 
        catch (Exception e)
        {
        }
        return abort;
    }
    
    /**
     * Update the history status in the database.
     * @throws CatalogException
     */
    protected void updateCloneHistoryStatus() throws CatalogException
    {
        // Stores the history only when it already has an id, and replaces the field with the
        // object the facade returns so later updates use the stored copy.
        try {
            if ( cloneHistoryVO != null && cloneHistoryVO.getJobHistoryId() != null ) {
                cloneHistoryVO = historyFacade.storeJobHistory(cloneHistoryVO, bsession);
            }
        } catch (CatalogException ex) {
            Object[] vargs = new Object[0];
        	throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                    "catalog.error.splitclone", vargs, ex, bsession);
        }
    }
    
	
	/**
	 * Returns the child-side attribute of the last join condition iterated, or null when the link
	 * has none; for a link with a single join condition, that is its child attribute.
	 */
	private BformatAttr getChildLinkJoinColumn( BlinkRelationship lr, 
							                	Session session ) throws Exception {
		BformatAttr retValue = null;
		makeSureLinkRelHasJoinConditions( lr, session );
		Iterator<BlinkJoinCondition> jcIter = lr.getBlinkJoinConditions().iterator();
	    while (jcIter.hasNext()) {
	    	BlinkJoinCondition ljc = jcIter.next();
	    	retValue = ljc.getBformatAttrByChildFormatAttrId();
	    }
	    return retValue;
	}
	
	
	/**
	 * Deletes every WebProductSKU item whose web product attribute equals webProductId. It
	 * searches up to 1000 items from row 0, deletes them in bulk batches of 100, and searches
	 * again until nothing is found. For example, 250 matches are deleted as 100, 100 and 50, and
	 * the following empty search ends the loop.
	 */
	private void deleteExistingWebProductSkuLinks( String webProdSkuWebProdFname,
            								       String webProductId,
            								       BformatAttr webProdSkuWebProdFA,
            								       MasterRepositoryObject webProductSkuMro ) throws Exception {
		boolean isANDIndicator = true;
        SortCriteria singleSort = null;
        boolean allowEventTrigger = false;
		String[] projections = null;
		CustomRepositoryItem anItem = null;
		try {
	        logger.log(Level.INFO, "Enter ");
            int startRow = 0;
            int endRow = 1000;
            SearchCondition[] searchConditions = new SearchCondition[1];
            // webProdSkuWebProdFA must be non-null, since its data type is read here to build the
            // equality condition.
            searchConditions[0] = new SearchCondition(webProdSkuWebProdFname, "=", webProductId, webProdSkuWebProdFA.getDataType(), true);
            CustomRepositoryItemList midItemList = EpimCustomHelper.searchRepositoryItemList(webProductSkuMro, searchConditions, isANDIndicator,
                    projections, singleSort, bsession, startRow, endRow);
            
            if ( midItemList != null && midItemList.getItems() != null && midItemList.getItems().size() > 0) {
            	// delete all the items from this list
            	ItemBulkFacade ibf = new ItemBulkFacade();
            	Long mrId =  webProductSkuMro.getMasterRepository().getMasterRepositoryId();
            	String mrName = webProductSkuMro.getMasterRepository().getName();
            	boolean done = false;
            	while ( ! done ) {
	            	ArrayList<Long> itemIdList = new ArrayList<Long>();
	            	for ( int i = 0; i<midItemList.getItems().size(); ++i) {
	            		anItem = (CustomRepositoryItem) midItemList.getItems().get(i);
	            		itemIdList.add(anItem.getItemId());
	            		// A batch is sent as soon as it reaches 100 ids and a new list is started;
	            		// the leftover ids are deleted after the loop.
	            		if ( itemIdList.size() >= 100 ) {
	            			ibf.deleteItemsBulk( mrId, mrName, itemIdList, allowEventTrigger, bsession );
	            			itemIdList = new ArrayList<Long>();
	            		}
	            	}
	            	
	            	if ( itemIdList.size() > 0 ) {
	            		ibf.deleteItemsBulk(mrId, mrName, itemIdList, allowEventTrigger, bsession);
	            	}
	            	// see if there are more
	                midItemList = EpimCustomHelper.searchRepositoryItemList(webProductSkuMro, searchConditions, isANDIndicator,
	                        projections, singleSort, bsession, startRow, endRow);
	                // Each pass searches again from row 0 because the items found earlier have
	                // been deleted; the loop ends only on an empty or missing result.
	                if ( midItemList == null || midItemList.getItems() == null || midItemList.getItems().size() == 0) {
	                	done = true;
	                }
            	}
            }
            
            logger.log(Level.INFO, "Exit ");

		} catch (Exception e) {
	           logger.log(Level.SEVERE, env.getMessageByLocale(
	                   "catalog.error.splitclone", bsession) +e.getMessage());
	           writeLog(Calendar.getInstance().getTime()
	                   + ": "
	                   + env
	                           .getMessageByLocale("catalog.error.splitclone",
	                                   bsession));
	           Object[] vargs = new Object[0];
	           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
	                   "catalog.error.splitclone", vargs, e, bsession);
		} 
		
		return;
        
	}

	
	/**
	 * Deletes the existing WebProductOption items of one web product or, when webProductId is
	 * null, of every web product in the saved set. In that case savedSetClause must hold one
	 * parameter and follow "snap.ITEM_ID", as in " IN (select ITEM_ID from B_SAVED_SET_ITEM where
	 * saved_set_id = ?)".
	 */
	private void  deleteExistingWebProductOptions( String webProductId,
												   String savedSetClause,
												   BsavedSet savedSet,
												   JoinColInfo jci,
												   String webProductSnap,
												   MasterRepositoryObject optionMro,
												   Connection conn ) throws Exception  {
	    PreparedStatement st = null;
	    ResultSet rs = null;
	    try {
	        logger.log(Level.INFO, "Enter ");
	        String webProdOptionWebProdFname = jci.getWebProdOptionWebProdFname();
	        BformatAttr webProdOptionWebProdFA = jci.getWebProdOptionWebProdFA();
	        // With no web product id, the ids come from the web product snapshot rows whose item
	        // ids are in the saved set, and each product's options are deleted while this result
	        // set stays open.
	        if (webProductId == null ) {
	            String itemIdStr = "ITEM_ID";
	            String qry = "SELECT " + jci.getWebProductIdFname() + " as WEB_PRODUCT_ID " +  
	            				" from B_MASTER_REPOSITORY_ITEM mri, " + webProductSnap +
	            				" snap where mri." + itemIdStr + " = snap." + itemIdStr +
	            				" and snap." + itemIdStr + savedSetClause;  					
	        	
	        	logger.log(Level.INFO, " WebProduct qry SQL: " + qry);
				st = conn.prepareStatement(qry);
				st.setLong(1, savedSet.getSavedSetId());
		        rs = st.executeQuery();
		        while ( rs.next() ) {
		        	webProductId = rs.getString(1);
		        	deleteExistingWebProductOptionLinks(webProdOptionWebProdFname,
				  					                 	webProductId,
				  					                 	webProdOptionWebProdFA,
				  					                 	optionMro);
		        }
		        rs.close();
		        st.close();
	        } else {
	        	deleteExistingWebProductOptionLinks(webProdOptionWebProdFname,
				  					                 	webProductId,
				  					                 	webProdOptionWebProdFA,
				  					                 	optionMro);
	        }
	        logger.log(Level.INFO, "Exit");

		} catch (Exception e) {
           logger.log(Level.SEVERE, env.getMessageByLocale(
                   "catalog.error.splitclone", bsession) +e.getMessage());
           writeLog(Calendar.getInstance().getTime()
                   + ": "
                   + env
                           .getMessageByLocale("catalog.error.splitclone",
                                   bsession));
           Object[] vargs = new Object[0];
           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                   "catalog.error.splitclone", vargs, e, bsession);
        } finally {
		    try
		    {
		        if (rs != null)
		            rs.close();
		    } catch (Exception e)
		    {
		    }
		    try
		    {
		        if (st != null)
		            st.close();
		    } catch (Exception e)
		    {
		    }
		}
	    return;
	}
	
	/**
	 * Same search-and-delete loop as deleteExistingWebProductSkuLinks, applied to the option
	 * repository: up to 1000 matches per search, bulk deleted in batches of 100 with events off,
	 * repeated until a search finds nothing.
	 */
	private void deleteExistingWebProductOptionLinks( String webProdOptionWebProdFname,
								                      String webProductId,
								                      BformatAttr webProdOptionWebProdFA,
								                      MasterRepositoryObject optionMro ) throws Exception {
		boolean isANDIndicator = true;
        SortCriteria singleSort = null;
        boolean allowEventTrigger = false;
		String[] projections = null;
		CustomRepositoryItem anItem = null;
		try {
	        logger.log(Level.INFO, "Enter ");
            int startRow = 0;
            // The row window stays fixed at 0 to 1000, since the deleted items drop out of each
            // new search.
            int endRow = 1000;
            SearchCondition[] searchConditions = new SearchCondition[1];
            searchConditions[0] = new SearchCondition(webProdOptionWebProdFname, "=", webProductId, webProdOptionWebProdFA.getDataType(), true);
            CustomRepositoryItemList midItemList = EpimCustomHelper.searchRepositoryItemList(optionMro, searchConditions, isANDIndicator,
                    projections, singleSort, bsession, startRow, endRow);
            
            if ( midItemList != null && midItemList.getItems() != null && midItemList.getItems().size() > 0) {
            	// delete all the items from this list
            	ItemBulkFacade ibf = new ItemBulkFacade();
            	Long mrId =  optionMro.getMasterRepository().getMasterRepositoryId();
            	String mrName = optionMro.getMasterRepository().getName();
            	boolean done = false;
            	while ( ! done ) {
	            	ArrayList<Long> itemIdList = new ArrayList<Long>();
	            	for ( int i = 0; i<midItemList.getItems().size(); ++i) {
	            		anItem = (CustomRepositoryItem) midItemList.getItems().get(i);
	            		itemIdList.add(anItem.getItemId());
	            		if ( itemIdList.size() >= 100 ) {
	            			ibf.deleteItemsBulk( mrId, mrName, itemIdList, allowEventTrigger, bsession );
	            			itemIdList = new ArrayList<Long>();
	            		}
	            	}
	            	
	            	if ( itemIdList.size() > 0 ) {
	            		ibf.deleteItemsBulk(mrId, mrName, itemIdList, allowEventTrigger, bsession);
	            	}
	            	// see if there are more
	                midItemList = EpimCustomHelper.searchRepositoryItemList(optionMro, searchConditions, isANDIndicator,
	                        projections, singleSort, bsession, startRow, endRow);
	                if ( midItemList == null || midItemList.getItems() == null || midItemList.getItems().size() == 0) {
	                	done = true;
	                }
            	}
            }
            logger.log(Level.INFO, "Exit ");

		} catch (Exception e) {
	           logger.log(Level.SEVERE, env.getMessageByLocale(
	                   "catalog.error.splitclone", bsession) +e.getMessage());
	           writeLog(Calendar.getInstance().getTime()
	                   + ": "
	                   + env
	                           .getMessageByLocale("catalog.error.splitclone",
	                                   bsession));
	           Object[] vargs = new Object[0];
	           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
	                   "catalog.error.splitclone", vargs, e, bsession);
		} 
		
		return;
        
	}

	

	/**
	 * Deletes the WebProductSKU items of every web product in the saved set before they are
	 * rebuilt. The web product ids come from the web product snapshot rows whose item ids are in
	 * the saved set.
	 */
	private void handleDeleteExistingSKULinks( JoinColInfo jci,
							           	       String webProductSnap,
							           	       BsavedSet savedSet,
							           	       MasterRepositoryObject webProductSkuMro,
							           	       Session session,
							           	       Connection conn) throws CatalogException {
	    PreparedStatement st = null;
	    ResultSet rs = null;
	    try {
	        logger.log(Level.INFO, "Enter ");
	        String itemIdStr = "ITEM_ID";
	        // Unlike the clause in doJob, this one has no leading IN; the query below adds " in "
	        // before it.
	        String savedSetClause = " (select " + itemIdStr + " from B_SAVED_SET_ITEM where saved_set_id = ?)";
	        String qry = "SELECT " + jci.getWebProductIdFname() + " as WEB_PRODUCT_ID " +  
	        				" from B_MASTER_REPOSITORY_ITEM mri, " + webProductSnap +
	        				" snap where mri." + itemIdStr + " = snap." + itemIdStr +
	        				" and snap." + itemIdStr + " in " + savedSetClause;  
	        					
	    	
	    	logger.log(Level.INFO, " WebProduct qry SQL: " + qry);
			st = conn.prepareStatement(qry);
			st.setLong(1, savedSet.getSavedSetId());
	        rs = st.executeQuery();
	        // Each web product's links are deleted through the repository search while this result
	        // set is still open on the same connection.
	        while ( rs.next() ) {
	        	String webProductId = rs.getString(1);
	        	deleteExistingWebProductSkuLinks(jci.getWebProdSKUwebProdFname(),
								                 webProductId,
								                 jci.getWebProdSkuWebProdFA(),
								                 webProductSkuMro);
	        }
	        rs.close();
	        st.close();
	        logger.log(Level.INFO, "Exit");

		} catch (Exception e) {
           logger.log(Level.SEVERE, env.getMessageByLocale(
                   "catalog.error.splitclone", bsession) +e.getMessage());
           writeLog(Calendar.getInstance().getTime()
                   + ": "
                   + env
                           .getMessageByLocale("catalog.error.splitclone",
                                   bsession));
           Object[] vargs = new Object[0];
           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                   "catalog.error.splitclone", vargs, e, bsession);
        } finally {
		    try
		    {
		        if (rs != null)
		            rs.close();
		    } catch (Exception e)
		    {
		    }
		    try
		    {
		        if (st != null)
		            st.close();
		    } catch (Exception e)
		    {
		    }
		}
	    return;
		
	}

	 
	    
	/**
	 * Returns the option ids linked to the given web product, by joining the WebProductOption
	 * snapshot to the web product snapshot on the web product id; no rows give an empty list.
	 */
	private ArrayList<String> getWebProductOptionList( String origWebProductId,
										               JoinColInfo jci,
										               String productSnapshot,
	   						                           String webProductSnapshot,
											           String wpOptionSnapshot,
											           Connection conn ) throws CatalogException {

	    ArrayList<String> optionList = new ArrayList<String>();
	    PreparedStatement st = null;
	    ResultSet rs = null;
	    
	    try {
	        logger.log(Level.INFO, "Enter ");

	        // The web product id is bound as a string, so it must match the snapshot's web product
	        // id text exactly.
	        String qry = "SELECT " + jci.getWebProdOptionOptionIdFname() + " as OPTION_ID  " +  
	        				" from " + wpOptionSnapshot + " wpo, " + webProductSnapshot +
	        				" wps where" +
	        				" wps." + jci.getWebProductIdFname() + " = wpo." + jci.getWebProdOptionWebProdFname() + 
	        				" and " + " wps." + jci.getWebProductIdFname() + " = ?";

	    	
	    	logger.log(Level.INFO, " WebProduct Option qry SQL: " + qry);
			st = conn.prepareStatement(qry);
			st.setString(1, origWebProductId);
	        rs = st.executeQuery();
	        while ( rs.next() ) {
	        	String optionId = rs.getString(1);
	            optionList.add(optionId);
	        }
		    return optionList;
		    
		} catch (Exception e) {
	           logger.log(Level.SEVERE, env.getMessageByLocale(
	                   "catalog.error.splitclone", bsession) +e.getMessage());
	           writeLog(Calendar.getInstance().getTime()
	                   + ": "
	                   + env
	                           .getMessageByLocale("catalog.error.splitclone",
	                                   bsession));
	           Object[] vargs = new Object[0];
	           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
	                   "catalog.error.splitclone", vargs, e, bsession);
	        }
	        finally {
		       try
		       {
		           if (rs != null)
		               rs.close();
		       } catch (Exception e)
		       {
		       }
		       try
		       {
		           if (st != null)
		               st.close();
		       } catch (Exception e)
		       {
		       }
		    }
	}
    
    /**
     * For each target web product, deletes its existing options and then stores one
     * WebProductOption item per option id in pOptionIdList. An empty option list leaves every
     * target without options; duplicate-store errors are ignored as in createWebProductSKURecord.
     */
    private void handleWebProdToOptionWPClone(ArrayList<String> webProductIdList,
										      ArrayList<String> pOptionIdList,
									   		  JoinColInfo jci,
									   		  String productSnapshot,
								   			  String webProductSnapshot,
								   			  String webProdSKUSnapshot,
										      String pOptionSnapshot,
										      MasterRepositoryObject wpoptionMro,
										      Connection conn ) throws CatalogException {
    	CustomRepositoryItem newItem = null;
    	String mediaZipFileName = null;
        boolean allowEventHandler = true;
        ArrayList<BitemSecurity> itemSecurityList = new ArrayList<BitemSecurity>();
        boolean needToRetrieveItemSecurityList = false;

        try {
	        logger.log(Level.INFO, "Enter ");

	    	Long wpOptionRepoId = wpoptionMro.getMasterRepository().getMasterRepositoryId();
	    	MasterDetailObject webProductOptionMdo = repositoryFacade.getMasterDetail(wpOptionRepoId, bsession);
	        // One template item for the option repository is reused; its id is cleared and its map
	        // replaced before each store.
	        newItem = setupNewCRI( webProductOptionMdo );
	        
            Iterator<String> webProductIdIter = webProductIdList.iterator();
            while ( webProductIdIter.hasNext() ) {
            	String webProductId = webProductIdIter.next();
            	// before process each webProductId in the webProdIdList, then delete existing exist options
                deleteExistingWebProductOptionLinks(jci.getWebProdOptionWebProdFname(),
												 	webProductId,
												 	jci.getWebProdOptionWebProdFA(),
												 	wpoptionMro);
                // Every target receives the same option ids; pOptionIdList is only read here.
                Iterator<String> optionIter = pOptionIdList.iterator();
				while ( optionIter.hasNext() ) {
					String optionId = optionIter.next();
					
		
					newItem.setItemId( null );
					HashMap<String, CustomFormatAttrValue> newItemMap = new HashMap<String, CustomFormatAttrValue>();
					
					// set the web product id
					String webProdFname = jci.getWebProdOptionWebProdFname();
		            CustomFormatAttrValue newCfav1 = new CustomFormatAttrValue( webProdFname, webProductId );
		            newItemMap.put(webProdFname, newCfav1 ); 
		            
		            // set the option it 
		            String optionIdFname = jci.getWebProdOptionOptionIdFname();
		            CustomFormatAttrValue newCfav2 = new CustomFormatAttrValue( optionIdFname, optionId  );
		            newItemMap.put(optionIdFname, newCfav2 ); 
		            
		            writeLog( "Creating WebProductOption record for WebProductId [" + webProductId +
	                		"] and OptionId [" + optionId + "]");
		   
		            newItem.setItemMap( newItemMap );
		            
			        long start = System.currentTimeMillis();
			        try{ 
			            newItem = repositoryItemFacade.storeItem( newItem, false,
			                allowEventHandler, mediaZipFileName, itemSecurityList,
			            needToRetrieveItemSecurityList, bsession, false);
		
			            logger.log(Level.FINE, "storeItem time:"
			                    + (System.currentTimeMillis() - start));
		                
			        }catch (CatalogException ee) {
			            String eeMsg = ee.getFirstLastMessage();
			            if (!

			                eeMsg.contains("duplicate")) {
			                throw ee;
			            }
			        }
				}
            }
            return;
		} catch (Exception e) {
           logger.log(Level.SEVERE, env.getMessageByLocale(
                   "catalog.error.splitclone", bsession) +e.getMessage());
           writeLog(Calendar.getInstance().getTime()
                   + ": "
                   + env
                           .getMessageByLocale("catalog.error.splitclone",
                                   bsession));
           Object[] vargs = new Object[0];
           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                   "catalog.error.splitclone", vargs, e, bsession);
        }
    }
    
    /**
     * Rebuilds WebProductOption items from the SKU links. After deleting existing options, it
     * stores one item per distinct (option id, web product id) pair, joining the SKU option
     * snapshot to the WebProductSKU snapshot on SKU. A non-null webProductId limits the work to
     * that product and is bound as a string; otherwise the saved set id is bound through
     * savedSetClause.
     */
    private void handleWebProdToOption( String webProductId, 
										String savedSetClause,
    		  							BsavedSet savedSet,
									    JoinColInfo jci,
									    String webProductSnapshot,
									    String webProdSKUSnapshot,
									    String skuOptionSnapshot,
									    MasterRepositoryObject wpoptionMro,
									    Connection conn) throws CatalogException {
	    PreparedStatement st = null;
	    ResultSet rs = null;
		CustomRepositoryItem newItem = null;
		String mediaZipFileName = null;
        boolean allowEventHandler = true;
        ArrayList<BitemSecurity> itemSecurityList = new ArrayList<BitemSecurity>();
        boolean needToRetrieveItemSecurityList = false;

        try {
	        logger.log(Level.INFO, "Enter ");

	    	Long wpOptionRepoId = wpoptionMro.getMasterRepository().getMasterRepositoryId();
	    	MasterDetailObject webProductOptionMdo = repositoryFacade.getMasterDetail(wpOptionRepoId, bsession);
	        newItem = setupNewCRI( webProductOptionMdo );
	        
            // before process each webProductId in the webProdIdList, then delete existing exist options
	        deleteExistingWebProductOptions( webProductId, 
				  					         savedSetClause,
				  					         savedSet,
				  					         jci,
				  					         webProductSnapshot,
				  					         wpoptionMro,
				  					         conn );

	        // DISTINCT keeps one row per option and web product, even when several SKUs of the
	        // product share an option.
	        String qry = "SELECT distinct(" + jci.getSkuOptionOptionIdFname() + ") as OPTION_ID,  " +  
    				jci.getWebProdSKUwebProdFname()
    				 + " as webProdId  " 
    				 + " from " + skuOptionSnapshot + " so, " + webProdSKUSnapshot + " wpSku" 
    				 + " where wpSku." + jci.getWebProdSKUskuFname() + " = so." + jci.getSkuOptionSkuFname()
    				 + " and wpSku." + jci.getWebProdSKUwebProdFname();
	        // With a null webProductId, the condition reads "wpSku.F_x in (select wp.F_y from
	        // B_SNAPSHOT_n wp where wp.item_id  IN (select ITEM_ID from B_SAVED_SET_ITEM where
	        // saved_set_id = ?))", so savedSetClause must start with IN and hold one parameter.
	        if (webProductId != null) {
	        	qry = qry + " = ?";		
	        } else {
	        	qry = qry + " in (select wp." + jci.getWebProductIdFname() + " from " + webProductSnapshot
	        				+ " wp where wp.item_id " + savedSetClause + ")";
	        }

	        
	        logger.log(Level.INFO, " WebProduct Option qry SQL: " + qry);
            
	        st = conn.prepareStatement(qry);
            // The parameter type follows the branch above: a string web product id, or the numeric
            // saved set id.
            if (webProductId == null) {
            	st.setLong(1, savedSet.getSavedSetId());
            } else {
            	st.setString(1, webProductId);
            }
            rs = st.executeQuery();
            
     
            while ( rs.next() ) {
                String optionId = rs.getString(1);
                String wpId = rs.getString(2);
                newItem.setItemId( null );
                HashMap<String, CustomFormatAttrValue> newItemMap = new HashMap<String, CustomFormatAttrValue>();
                
                // set the web product id
                String webProdFname = jci.getWebProdOptionWebProdFname();
	            CustomFormatAttrValue newCfav1 = new CustomFormatAttrValue( webProdFname, wpId );
	            newItemMap.put(webProdFname, newCfav1 ); 
	            
	            // set the option it 
	            String optionIdFname = jci.getWebProdOptionOptionIdFname();
	            CustomFormatAttrValue newCfav2 = new CustomFormatAttrValue( optionIdFname, optionId  );
	            newItemMap.put(optionIdFname, newCfav2 ); 
	            
	            writeLog( "Creating WebProductOption record for WebProductId [" + wpId +
                		"] and OptionId [" + optionId + "]");
	   
	            newItem.setItemMap( newItemMap );
	            
		        long start = System.currentTimeMillis();
		        try{ 
		            newItem = repositoryItemFacade.storeItem( newItem, false,
		                allowEventHandler, mediaZipFileName, itemSecurityList,
		            needToRetrieveItemSecurityList, bsession, false);
	
		            logger.log(Level.FINE, "storeItem time:"
		                    + (System.currentTimeMillis() - start));
	                
		        }catch (CatalogException ee) {
		            // A duplicate-store error is ignored, so options that already exist do not
		            // stop the job.
		            String eeMsg = ee.getFirstLastMessage();
		            if (!

		                eeMsg.contains("duplicate")) {
		                throw ee;
		            }
		        }
            }
            return;
		} catch (Exception e) {
           logger.log(Level.SEVERE, env.getMessageByLocale(
                   "catalog.error.splitclone", bsession) +e.getMessage());
           writeLog(Calendar.getInstance().getTime()
                   + ": "
                   + env
                           .getMessageByLocale("catalog.error.splitclone",
                                   bsession));
           Object[] vargs = new Object[0];
           throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
                   "catalog.error.splitclone", vargs, e, bsession);
        } finally {
		    try
		    {
		        if (rs != null)
		            rs.close();
		    } catch (Exception e)
		    {
		    }
		    try
		    {
		        if (st != null)
		            st.close();
		    } catch (Exception e)
		    {
		    }
		}
    }
	

    /**
     * Resolves the five link relationships the job needs, in a fixed order, using the outer
     * engine's session, log and lookup helpers. Each missing link writes an error, closes the log
     * and throws, but the constructor's catch discards the exception. Construction then completes
     * with that link and every later one left null.
     */
    private class LinkRelInfo {
    	// Product to SKU LR
		private BlinkRelationship productSKULR = null;
		// webProduct to webProductSKU LR
		private BlinkRelationship webProductSKULR = null;
		// Product to Web Product LR
		private BlinkRelationship productWebProductLR = null;
		// SKU to Option LR
		private BlinkRelationship skuOptionLr = null;
		// webProduct to Option LR
		private BlinkRelationship webProdOptionLr = null;
        
        @SuppressWarnings("unchecked")
		public LinkRelInfo(HashMap<String, Object> dataHash, Long repoId, Session session) {

        	// The web-product-to-option link is looked up by the id in the data hash; an absent
        	// value leaves it null and fails the first check.
        	String webProdOptionLrIdStr = (String) dataHash.get("_SPLITCLONE_WEB_TO_MID_OPTION_LINK_ID");

            // Every check throws into the catch at the end of this block, which ends construction
            // without rethrowing.
            try {
            	// webProduct to Option LR
            	if ( webProdOptionLrIdStr != null ) {
        	    	Long lrId = new Long(webProdOptionLrIdStr);
            		webProdOptionLr = repositoryLinkFacade.getLinkRelationship(lrId, bsession);
            	}

        		// exit, if not found
        		if (webProdOptionLr == null ) {
	                writeLog(env.getMessageByLocale("catalog.error.splitclone", bsession)
	                        + "  ERROR: webProduct to Option linkRelationship not set");
	                closeLog();
	
	                Object[] vargs = new Object[0];
	                throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
	                "catalog.error.splitclone", vargs, null, bsession);
        		}
        		
        		// webProduct to webProductSKU LR
        		webProductSKULR = getLinkRel( repoId, "6", true, bsession, session );
        		
        		// exit, if not found
        		if (webProductSKULR == null ) {
	                // The web product SKU link is the first parent link of the job's repository
	                // with sub type code "6".
	                writeLog(env.getMessageByLocale("catalog.error.splitclone", bsession)
	                        + "  ERROR: webProduct to SKU linkRelationship not set");
	                closeLog();
	
	                Object[] vargs = new Object[0];
	                throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
	                "catalog.error.splitclone", vargs, null, bsession);
        		}

        		// Product to Web Product LR
        		productWebProductLR = getLinkRel( repoId, "5", false, bsession, session );
        		
        		// exit, if not found
        		if (productWebProductLR == null ) {
	                // The product-to-web-product link is the first child link of the job's
	                // repository with sub type code "5"; its master repository is the product
	                // repository.
	                writeLog(env.getMessageByLocale("catalog.error.splitclone", bsession)
	                        + "  ERROR: Product to WebProduct linkRelationship not set");
	                closeLog();
	
	                Object[] vargs = new Object[0];
	                throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
	                "catalog.error.splitclone", vargs, null, bsession);
        		}
        		
        		// get the productRepo 
        		BmasterRepository productRepo = productWebProductLR.getBmasterRepository();
        		// get the product to SKU LR
        		if ( null == productRepo.getVariantsLinkRelationshipId() ) {
	                // The product repository's variants link id names the product-to-SKU link.
	                writeLog(env.getMessageByLocale("catalog.error.splitclone", bsession)
	                        + "  ERROR: productRepo variantsLinkRelationship not set");
	                closeLog();
	
	                Object[] vargs = new Object[0];
	                throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
	                "catalog.error.splitclone", vargs, null, bsession);
        			
        		}
        		productSKULR = repositoryLinkFacade.getLinkRelationship(productRepo.getVariantsLinkRelationshipId(), bsession);

        		// error, if not found
        		if (productSKULR == null ) {
	                writeLog(env.getMessageByLocale("catalog.error.splitclone", bsession)
	                        + "  ERROR: Product to SKU linkRelationship not set");
	                closeLog();
	
	                Object[] vargs = new Object[0];
	                throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
	                "catalog.error.splitclone", vargs, null, bsession);
        		}
        		
        		// get SKU Option Repo - get all Product to SKU parent LR
        		BmasterRepository skuRepo = CatalogWebProductSplitCloneEngine.this.getChildLinkRepId(productSKULR);
        		// Looks through the SKU repository's parent links, with details, for the
        		// SKU-to-option link.
        		List<BlinkRelationship> skuRepoLRList = repositoryLinkFacade.getParentLinkRelationshipList( skuRepo.getMasterRepositoryId(), 0, 
                			true, false, bsession, session );
                if (skuRepoLRList != null) {
                	Iterator<BlinkRelationship> iter = skuRepoLRList.iterator();
                	// Takes the first parent link with sub type code "4" whose final link's master
                	// repository has repository type 13; links without a final link id are
                	// skipped.
                	while (skuOptionLr == null && iter.hasNext()) {
                		BlinkRelationship thisLr = iter.next();
                		if ( thisLr.getSubTypeCode() != null && thisLr.getSubTypeCode().equals("4") && thisLr.getFinalLinkRelId() != null ) {
                    		BlinkRelationship finalLinkRel = repositoryLinkFacade.getLinkRelationship( thisLr.getFinalLinkRelId(), bsession);
                    		if ( finalLinkRel != null ) {
                    			BmasterRepository finalMr = finalLinkRel.getBmasterRepository();
                    			if ( finalMr != null && finalMr.getRepositoryType() != null && 
                    				 finalMr.getRepositoryType().intValue() == 13L ) {
                    				skuOptionLr = thisLr;
                    			}
                    		}
                		}
                	}

                }
                
        		// error, if not found
        		if (skuOptionLr == null ) {
	                writeLog(env.getMessageByLocale("catalog.error.splitclone", bsession)
	                        + "  ERROR: SKU to Option linkRelationship not set");
	                closeLog();
	
	                Object[] vargs = new Object[0];
	                throw new CatalogException(CATALOG_WP_SPLIT_CLONE_COMPONENT,
	                "catalog.error.splitclone", vargs, null, bsession);
        		}
        		
            } catch (Exception e) {
            	
            }
      	
        }
        /**
         * Accessors for the resolved links; each getter returns null when the constructor did not
         * find its link.
         */
        public BlinkRelationship getProductSkuLr() {
            return productSKULR;
        }

        public void setProductSkuLr(BlinkRelationship value) {
            productSKULR = value;
        }

        public BlinkRelationship getWebProductSkuLr() {
            return webProductSKULR;
        }

        public void setWebProductSkuLr(BlinkRelationship value) {
            webProductSKULR = value;
        }

        public BlinkRelationship getProductWebProductLr() {
            return productWebProductLR;
        }

        public void setProductWebProductLr(BlinkRelationship value) {
            productWebProductLR = value;
        }

        public BlinkRelationship getSkuOptionLr() {
            return skuOptionLr;
        }

        public void setSkuOptionLr(BlinkRelationship value) {
            skuOptionLr = value;
        }

        public BlinkRelationship getWebProductOptionLr() {
            return webProdOptionLr;
        }

        public void setWebProductOptionLr(BlinkRelationship value) {
            webProdOptionLr = value;
        }

    }
	  

	
    /**
     * Resolves, from the join conditions of the links in a LinkRelInfo, the attributes that join
     * each pair of repositories, and their "F_<id>" column names used in every SQL statement. When
     * a link has several join conditions, the last one iterated wins. Any exception is discarded,
     * so attributes not yet resolved stay null and their names stay "".
     */
    private class JoinColInfo {
		/**
		 * Join attributes; recordJobOptions reports the ones that are still null.
		 */
		private BformatAttr skuRepoSkuFA = null;
		private BformatAttr webProductIdFA = null;
		private BformatAttr skuRepoProductIdFA = null;
		private BformatAttr webProdSKUskuFA = null;
		private BformatAttr webProdSKUwebProdFA = null;
		private BformatAttr webProductProductIdFA = null;
		private BformatAttr productProductIdFA = null;
		
		private BformatAttr webProdOptionWebProdFA = null;
		private BformatAttr webProdOptionOptionIdFA = null;
		private BformatAttr skuOptionSkuFA = null;
		private BformatAttr skuOptionOptionIdFA = null;
		
		/**
		 * Column names derived from the attributes by initFnames; each is "" until then, or when
		 * its attribute is null.
		 */
		private String skuRepoSkuFname = "";
		private String webProductIdFname = "";
		private String skuRepoProductIdFname = "";
		private String webProductProductIdFname = "";
		private String webProdSKUwebProdFname = "";
		private String webProdSKUskuFname = "";
		private String webProdOptionWebProdFname = "";
		private String webProdOptionOptionIdFname = "";
		private String skuOptionSkuFname = "";
		private String skuOptionOptionIdFname = "";
		private String productProductIdFname = "";

		
		public JoinColInfo(LinkRelInfo lri, Session session) {
			try 
			{
				// Get all the join conditions for the WebProductSku - WebProduct link
				makeSureLinkRelHasJoinConditions( lri.getWebProductSkuLr(), session );
		        // On the web-product-to-WebProductSKU link, the parent side is the web product id
		        // and the child side is the WebProductSKU's web product reference.
		        @SuppressWarnings("unchecked")
				Iterator<BlinkJoinCondition> jcIter = lri.getWebProductSkuLr().getBlinkJoinConditions().iterator();
		        while (jcIter.hasNext()) {
		        	BlinkJoinCondition ljc = jcIter.next();
		        	webProductIdFA = ljc.getBformatAttrByParentFormatAttrId();
		        	webProdSKUwebProdFA = ljc.getBformatAttrByChildFormatAttrId();
		        }
		        // Get all the join conditions for the SKU - WebProductssku link
		        // get the final link rel
		        BlinkRelationship finalLinkRel = repositoryLinkFacade.getLinkRelationship( lri.getWebProductSkuLr().getFinalLinkRelId(), bsession );
		        // The final link of the WebProductSKU link supplies the SKU attribute on the SKU
		        // repository (parent side) and on WebProductSKU (child side).
		        makeSureLinkRelHasJoinConditions( finalLinkRel, session );
		        jcIter = finalLinkRel.getBlinkJoinConditions().iterator();
		        while (jcIter.hasNext()) {
		        	BlinkJoinCondition ljc = jcIter.next();
		        	skuRepoSkuFA = ljc.getBformatAttrByParentFormatAttrId();
		        	webProdSKUskuFA = ljc.getBformatAttrByChildFormatAttrId();
		        }

		        // Get all the join conditions for the Product - SKU link
		        makeSureLinkRelHasJoinConditions( lri.getProductSkuLr(), session );
		        // On the product-to-SKU link, only the child side is kept: the SKU's product id
		        // column.
		        jcIter = lri.getProductSkuLr().getBlinkJoinConditions().iterator();
			    while (jcIter.hasNext()) {
			    	BlinkJoinCondition ljc = jcIter.next();
			    	BformatAttr thisFa = ljc.getBformatAttrByChildFormatAttrId();
			    	skuRepoProductIdFA = thisFa;
			    }

			    // Get all the join conditions for the Product - WebProduct link
		        makeSureLinkRelHasJoinConditions( lri.getProductWebProductLr(), session );
		        // On the product-to-web-product link, the child side is the web product's master
		        // product id and the parent side is the product's own id; the split and
		        // master-clone SQL join on the former.
		        jcIter = lri.getProductWebProductLr().getBlinkJoinConditions().iterator();
			    while (jcIter.hasNext()) {
			    	BlinkJoinCondition ljc = jcIter.next();
			    	BformatAttr thisFa = ljc.getBformatAttrByChildFormatAttrId();
			    	webProductProductIdFA = thisFa;
			    	productProductIdFA = ljc.getBformatAttrByParentFormatAttrId();
			    }
	
			    // get the join conditions for the webProductOption link
			    webProdOptionWebProdFA = getChildLinkJoinColumn( lri.getWebProductOptionLr(), session );
			    // get the nested to LeafOption product LR
		        BlinkRelationship optionToWebProdLr = repositoryLinkFacade.getLinkRelationship( lri.getWebProductOptionLr().getFinalLinkRelId(), bsession );
			    // The option link's child column is the web product reference, and the child
			    // column of its final link is the option id.
			    webProdOptionOptionIdFA = getChildLinkJoinColumn( optionToWebProdLr, session );

			    // Get all the join conditions for the SKU - Option link
		        makeSureLinkRelHasJoinConditions( lri.getSkuOptionLr(), session );
		        // The SKU-to-option link's child column is the SKU reference in the SKU option
		        // repository; its final link gives the option id column.
		        jcIter = lri.getSkuOptionLr().getBlinkJoinConditions().iterator();
			    while (jcIter.hasNext()) {
			    	BlinkJoinCondition ljc = jcIter.next();
			    	BformatAttr thisFa = ljc.getBformatAttrByChildFormatAttrId();
			    	skuOptionSkuFA = thisFa;
			    }

				// Get all the join conditions for the SKU - SKU_Option link
			    // get the nested to LeafOption product LR
			    Long skuOptionFinalLrId = lri.getSkuOptionLr().getFinalLinkRelId();
		        // The SKU option link must have a final link id; a null id or a missing link ends
		        // this constructor through its catch.
		        BlinkRelationship skuOptionFinalLr = repositoryLinkFacade.getLinkRelationship( skuOptionFinalLrId, bsession );
		        makeSureLinkRelHasJoinConditions( skuOptionFinalLr, session );
		        jcIter = skuOptionFinalLr.getBlinkJoinConditions().iterator();
			    while (jcIter.hasNext()) {
			    	BlinkJoinCondition ljc = jcIter.next();
			    	BformatAttr thisFa = ljc.getBformatAttrByChildFormatAttrId();
			    	skuOptionOptionIdFA = thisFa;
			    }
			    
			    // Names are derived only after all attributes are resolved, so an exception above
			    // skips this call and leaves every name as "".
			    initFnames();
			} catch (Exception e) {}
 		}
		
		/**
		 * getFname turns each attribute into "F_<id>", or into "" for a null attribute.
		 */
		private void initFnames() {
			try {
				skuRepoSkuFname = getFname( skuRepoSkuFA );
				webProductIdFname = getFname( webProductIdFA );
				skuRepoProductIdFname = getFname( skuRepoProductIdFA );
				webProductProductIdFname = getFname( webProductProductIdFA );
				webProdSKUwebProdFname = getFname( webProdSKUwebProdFA );
				webProdSKUskuFname = getFname( webProdSKUskuFA );				
				webProdOptionWebProdFname = getFname( webProdOptionWebProdFA);
				webProdOptionOptionIdFname = getFname( webProdOptionOptionIdFA);
				skuOptionSkuFname = getFname( skuOptionSkuFA );
				skuOptionOptionIdFname = getFname( skuOptionOptionIdFA );
				productProductIdFname = getFname( productProductIdFA );
				
			} catch (Exception e) {}
		}


		/**
		 * Read-only column name getters that the outer engine uses when building SQL.
		 */
		public String getProductProductIdFname() {
			return productProductIdFname;
		}


		public String getSkuOptionOptionIdFname() {
			return skuOptionOptionIdFname;
		}


		public String getSkuOptionSkuFname() {
			return skuOptionSkuFname;
		}


		public String getWebProdOptionWebProdFname() {
			return webProdOptionWebProdFname;
		}


		public String getWebProdOptionOptionIdFname() {
			return webProdOptionOptionIdFname;
		}


		public String getSkuRepoSkuFname() {
			return skuRepoSkuFname;
		}


		public String getWebProductIdFname() {
			return webProductIdFname;
		}


		public String getSkuRepoProductIdFname() {
			return skuRepoProductIdFname;
		}


		public String getWebProductProductIdFname() {
			return webProductProductIdFname;
		}


		public String getWebProdSKUwebProdFname() {
			return webProdSKUwebProdFname;
		}


		public String getWebProdSKUskuFname() {
			return webProdSKUskuFname;
		}


		public BformatAttr getSkuOptionOptionIdFA() {
			return skuOptionOptionIdFA;
		}


		public BformatAttr getSkuOptionSkuFA() {
			return skuOptionSkuFA;
		}


		public BformatAttr getWebProdOptionOptionIdFA() {
			return webProdOptionOptionIdFA;
		}


		public BformatAttr getWebProdOptionWebProdFA() {
			return webProdOptionWebProdFA;
		}


		public BformatAttr getSkuRepoSkuFA() {
			return skuRepoSkuFA;
		}


		/**
		 * Setters replace attributes but do not update the column names derived by initFnames, so
		 * a setter called after construction changes only what the FA getters return.
		 */
		public void setSkuRepoSkuFA(BformatAttr skuSkuFA) {
			this.skuRepoSkuFA = skuSkuFA;
		}


		public BformatAttr getWebProductIdFA() {
			return webProductIdFA;
		}


		public void setWebProductId(BformatAttr webProductIdFA) {
			this.webProductIdFA = webProductIdFA;
		}


		public BformatAttr getSkuRepoProductIdFA() {
			return skuRepoProductIdFA;
		}


		public void setSkuRepoProductId(BformatAttr skuProductIdFA) {
			this.skuRepoProductIdFA = skuProductIdFA;
		}


		public BformatAttr getWebProdSkuSkuFA() {
			return webProdSKUskuFA;
		}


		public void setWebProdSkuSkuFA(BformatAttr webProductSkuSkuFA) {
			this.webProdSKUskuFA = webProductSkuSkuFA;
		}


		public BformatAttr getWebProdSkuWebProdFA() {
			return webProdSKUwebProdFA;
		}


		public void setWebProdSkuWebProdFA(BformatAttr webProductSkuWebProductIdFA) {
			this.webProdSKUwebProdFA = webProductSkuWebProductIdFA;
		}


		public BformatAttr getWebProductProductIdFA() {
			return webProductProductIdFA;
		}


		public void setWebProductProductIdFA(BformatAttr webProductProductIdFA) {
			this.webProductProductIdFA = webProductProductIdFA;
		}


		public BformatAttr getProductProductIdFA() {
			return productProductIdFA;
		}


		public void setProductProductIdFA(BformatAttr productProductIdFA) {
			this.productProductIdFA = productProductIdFA;
		}


		
	}
	

}
