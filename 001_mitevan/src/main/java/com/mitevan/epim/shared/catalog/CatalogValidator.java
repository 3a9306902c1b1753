package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.validation.CustomPreSaveValidationAction;
import com.mitevan.epim.shared.validation.CustomValidationAction;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.SessionFactory;
import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.util.FileUtility;
import java.io.File;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import org.hibernate.Session;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import java.util.HashSet;
import org.hibernate.Transaction;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import java.util.Map;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.ResultSet;
import com.mitevan.epim.shared.model.extensions.ItemSnapshotObj;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.util.Vector;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.util.LoggerUtility;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.model.Bcondition;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.regex.Pattern;
import com.mitevan.epim.shared.model.BformatAttrIndustry;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.shared.util.ZipUtility;
import java.util.StringTokenizer;
import java.util.Hashtable;
import org.json.JSONArray;
import org.json.JSONObject;
import com.mitevan.epim.shared.model.extensions.SummaryFormatAttrValue;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BdynAssoc;
import java.math.BigDecimal;
import java.util.Stack;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.util.DBRetryInfo;

public abstract class CatalogValidator implements BaseCatalogValidator {

    protected static final String CATALOG_VALIDATOR_COMPONENT = "catalog.validator";
    protected static final String BULK_RULE_TABLE_PREFIX = "EPIMBULKERR_";
    protected static final String BULK_RULE_TABLE_INDEX_PREFIX = "BULK_RULE_ITEMID_";
    /**
     * Column list that follows a table name, in SQL Server syntax. The key column is an IDENTITY
     * starting at 1 with step 1.
     */
    protected static final String BULK_RULE_TABLE_CREATE_MS = " (EPIM_BULK_ERROR_ID BIGINT IDENTITY(1,1), " +
                                                                  "  ITEM_ID BIGINT, " +
                                                                  "  RULE_NAME NVARCHAR(255), " +
                                                                  "  FMT_ATTR_ID BIGINT, " +
                                                                  "  RULE_LEVEL BIGINT, " +
                                                                  "  RULE_SEVERITY BIGINT, " +
                                                                  "  ERROR_TEXT NVARCHAR(4000), " +
                                                                  "  PRIMARY KEY (EPIM_BULK_ERROR_ID))";
    /**
     * Same columns in PostgreSQL syntax, with VARCHAR for the text columns; keep both variants in
     * step.
     */
    protected static final String BULK_RULE_TABLE_CREATE_PS = " (EPIM_BULK_ERROR_ID BIGINT generated by default as identity, " +
                                                                  "  ITEM_ID BIGINT, " +
                                                                  "  RULE_NAME VARCHAR(255), " +
                                                                  "  FMT_ATTR_ID BIGINT, " +
                                                                  "  RULE_LEVEL BIGINT, " +
                                                                  "  RULE_SEVERITY BIGINT, " +
                                                                  "  ERROR_TEXT VARCHAR(4000), " +
                                                                  "  PRIMARY KEY (EPIM_BULK_ERROR_ID))";
   /**
    * EPIM_BULK_ERROR_ID is left out because the database generates it. The VALUES part is not
    * included, so the six values must follow in this column order.
    */
   protected static final String BULK_RULE_TABLE_INSERT =
                            " (ITEM_ID, RULE_NAME, FMT_ATTR_ID, RULE_LEVEL, RULE_SEVERITY, ERROR_TEXT) ";

	/**
	 * Pool table queried by item id when applyBulkRules is true.
	 */
	protected String bulkRuleTableName = null;
	/**
	 * When set, item statuses are inserted into this table instead of being updated directly.
	 */
	protected String statusTmpTableName = null;
	//static object shared by all validators so that job history updates are serialized
	private static final Object historyLock = new Object();
    protected String validationLevelTmpTableName = null;

	// when set, snapshot validation rows are written through this statement; otherwise they are added one by one
	protected PreparedStatement snapshotValidationSt = null;

	protected BjobHistory historyVO = null;
	protected Long jobId = null;

    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
    protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();
    /**
     * Ten placeholders bound in this column order: parameter 1 is ITEM_ID and 10 is
     * VALIDATION_LEVEL_IND.
     */
    protected static final String STATUS_TMP_TABLE_INSERT =
            "(ITEM_ID,HAS_ERROR_IND,HAS_ERROR_IND_1,HAS_ERROR_IND_2,HAS_ERROR_IND_3,"+
            "HAS_ERROR_IND_4,HAS_ERROR_IND_5,OVERALL_ERROR_IND,IS_DUPLICATE,VALIDATION_LEVEL_IND)"+
            " VALUES (?,?,?,?,?,?,?,?,?,?)";

    protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    /**
     * Sets bulkRuleTableName as a side effect. With a job id the suffix is that id, e.g. job 42
     * gives EPIMBULKERR_42. Without one the suffix comes from the sequence procedure.
     */
    private String getBulkRuleTableName(Connection conn, Long jobId) throws Exception {
        String name = "";
        if ( jobId != null ) {
            name = BULK_RULE_TABLE_PREFIX + jobId.intValue();
        } else {
            name = BULK_RULE_TABLE_PREFIX + getBulkValTableAppendix(conn);
        }
        bulkRuleTableName = name;
        return name;
    }

    /**
     * Without a job id this calls the sequence procedure again, so the index suffix is drawn
     * separately from the one used for the table name. With job 42 the name is
     * BULK_RULE_ITEMID_42.
     */
    private String getBulkRuleTableIndexName(Connection conn, Long jobId) throws Exception {
        String name = "";
        if ( jobId != null ) {
            name = BULK_RULE_TABLE_INDEX_PREFIX + jobId.intValue();
        } else {
            name = BULK_RULE_TABLE_INDEX_PREFIX + getBulkValTableAppendix(conn);
        }
        return name;
    }

    // Gets the next table name suffix from the bulk validation sequence procedure
    private static String getBulkValTableAppendix(Connection conn) throws Exception {
        String value = "";
        CallableStatement cs = null;
        try {
            // The procedure returns its value through output parameter 1 as VARCHAR. Any failure
            // propagates to the caller; only a failure while closing the statement is ignored.
            cs = conn.prepareCall("{call epim_bulkVal_sequence(?)}");
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.executeUpdate();
            value = cs.getString(1);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (cs != null) cs.close();
            } catch (Exception e) {}
        } //end try
        return value;
    }

    private static  String getBulkRuleTableInsertStmt(String tableName) {
        return "INSERT into " + tableName + BULK_RULE_TABLE_INSERT;
    }

    protected Locale locale = Locale.US;
    protected String encoding = "UTF-8";

    /**
     * The static fields below read their configuration through env during class initialization, so
     * it must stay declared above them.
     */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
	/**
	 * Logger
	 */
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
    /**
     * Read once when the class loads; later configuration changes are not seen.
     */
    protected static final String outputPath = env.getConfig("validation.output.path");
    /**
     * Read once when the class loads. The trailing slash lets file names be appended directly.
     */
    protected static String             syncInLogPath          = env.getConfig("syncIn.output.path") + "/";
    // errors are only collected while a log file writer is set
    protected PrintWriter logFileWriter=null;
    protected PrintWriter csvLogFileWriter;
    protected HashMap<Long,PrintWriter> correctionFileWriterMap = new HashMap<Long,PrintWriter>();
    protected long buildCorrectionFileTypeCode = 0L;
    /**
     * Default report validation level, used when the caller gives none.
     */
    protected long                      defReportValidationLevel   = 1L;
	/**
	 * 0 means each item's own level is used when filtering correction output.
	 */
	protected long reportValidationLevel = defReportValidationLevel;
    protected HashMap<String, String> reportValidationLevelIdToLebelMap = new HashMap<String, String>();
    protected HashMap<Long,PrintWriter> repoCorrectionJsonInfoFileWriterMap = new HashMap<Long, PrintWriter>();
    protected HashMap<Long, HashMap<String, String>> repoErrorAttrNamesMap = new HashMap<Long, HashMap<String,String>>();
    /**
     * Platform line separator, so "\n" on Unix-like systems rather than CR LF.
     */
    protected static final String CRLF = System.getProperty("line.separator");
    protected static final String TAB = "\t";

	/**
	 * Read once when the class loads, with a default of 5000. A non-numeric setting fails class
	 * initialization. The row counters in the batch loop also step by this value.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(CatalogValidator.env.getConfig("catalog.page.size", "5000"));

    protected String FORMAT_VERSION = "";
	/** store the status */
	protected long status = EPIMConstants.VALIDATION_JOB_RUNNING;	

	protected long totalItems = 0L;
	protected long processedItem = 0L;
	/** Invalid items */
	protected HashMap<Long, Long> invalidItems = new HashMap<Long, Long> ();
    protected long duplicateItems = 0;
    protected long errors = 0, attrErrors = 0;
    protected boolean isStatusFlagUpdatable = true;
    /** 
     * Accumulates error messages in a String buffer.
     */
    protected StringBuffer errorMessages = new StringBuffer();	
    protected boolean abortFlag = false;
	protected BjobHistory validationHistoryVO = null;
 //To hold the job history VO
    protected BuserPreference validationUserPref;
	protected Bsession bsession = null;
 //the curr session object

	protected MasterDetailObject masterDetailObject = null;
	protected MasterDetailObject systemMdo = null; 
protected  Bprofile profile = null;

protected  BaseCatalog baseCatalog = null;

    protected HistoryFacade historyFacade = HistoryFacade.getInstance();
    protected ProfileFacade profileFacade = ProfileFacade.getInstance();
    protected PropertyFacade propertyFacade = PropertyFacade.getInstance();
    protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
    protected JobsFacade jobsFacade = JobsFacade.getInstance();
    protected RepositoryFacade repFacade= RepositoryFacade.getInstance();
    protected RepositoryDataFacade repDataFacade = RepositoryDataFacade.getInstance();
    protected RepositoryItemFacade repItemFacade = RepositoryItemFacade.getInstance();
    private RuleFacade ruleFacade = RuleFacade.getInstance();
    protected SavedSetFacade savedSetFacade_ = SavedSetFacade.getNewInstance();
    protected static PubFacade pubFacade = PubFacade.getInstance();
    private static UserPreferenceFacade userPreferenceFacade = UserPreferenceFacade.getInstance();
    protected static PubUtil pubUtil = new PubUtil();

	/**
	 * Validation rules per format attribute id. Null or negative keys are skipped.
	 */
	private HashMap<Long, Collection<Brule>> attrValidationRuleHash = new HashMap<Long, Collection<Brule>>();

	/**
	 * Normalization rules, run in list order. Null entries are skipped.
	 */
	private List<Brule> normalizationRuleList = new ArrayList<Brule>();
	/**
	 * List used to consolidate all bulk rules
	 */
	private List<Brule> bulkRuleList = new ArrayList<Brule>();

    protected HashMap<Long, HashMap<String, BpropertyValue>> formatAttrPropertyValuesMap = new HashMap<Long, HashMap<String,BpropertyValue>>();


    protected boolean applyBulkRules = false;
	/**
	 * When false, validation stops at the first level 5 error.
	 */
	protected boolean doLogFileWrite = true;
    protected int validateAtLevel = 1;


    private HashMap<Long, Collection<String>> INOperatorRuleValueHash = new HashMap<Long, Collection<String>>();

    private HashMap<String, CustomValidationAction> customRuleClassHash = new HashMap<String, CustomValidationAction>();

    private HashMap<String, CustomPreSaveValidationAction> customPreSaveRuleClassHash = new HashMap<String, CustomPreSaveValidationAction>();

	/**
	 * Parsed rule dates are cached per validator instance, keyed by rule id, so each literal rule
	 * value is parsed once. The second map holds the upper bound of BETWEEN rules.
	 */
	private HashMap<Long, Date> timeStampRuleValueHash = new HashMap<Long, Date>();
    private HashMap<Long, Date> timeStampRuleValueHash2 = new HashMap<Long, Date>();
    // parsed condition values, cached by condition id
    private HashMap<Long, Date> timeStampConditionValueHash = new HashMap<Long, Date>();
    /**
     * Holds the second BETWEEN value under the same condition id. It is kept apart from the first
     * map so the two bounds never overwrite each other.
     */
    private HashMap<Long, Date> timeStampConditionValueHash2 = new HashMap<Long, Date>();
    private HashMap<Long, Collection<String>> INOperatorConditionValueHash = new HashMap<Long, Collection<String>>();

	/**
	 * Keyed by format attribute id and kept in insertion order.
	 */
	private static LinkedHashMap<Long, BformatAttr> stateFormatAttrMap = new LinkedHashMap<Long, BformatAttr>();
    private HashMap<Long, String> csvHeaderMap = new HashMap<Long, String>();

    /**
     * Captured once when the validator is built. Every "sysdate" or TODAY comparison for the life
     * of this instance uses this same instant, not the time of the check.
     */
    private Date curSysDate = Calendar.getInstance().getTime();

    /**
     * A missing or non-integer setting falls back to 1. It is called from a static initializer, so
     * it runs once per class load.
     */
    public static int getDefValidationLevelInd() {
        int defInd = 1;
        try {
            defInd = Integer.parseInt(env.getConfig("item.default.validationLevelInd",
                    String.valueOf(1)));
        } catch (Exception e) {
            defInd = 1;
        }
        return defInd;
    }

    //Date and Time formats
    protected static final String validDateFormats = env.getConfig("epim.validation.date.formats",
                                                                                   "MM/dd/yyyy");
    /**
     * Both format settings are comma-separated lists of FastDateFormat patterns, and each pattern
     * string is used as its own map key.
     */
    protected static final String validTimestampFormats = env.getConfig("epim.validation.timestamp.formats",
                                                                                      "MM/dd/yyyy HH:mm:ss");
    // Maps of different valid date formats and year formats.
    protected HashMap<String, FastDateFormat> validDateFormatsMap = new HashMap<String, FastDateFormat>();
    protected HashMap<String,FastDateFormat> validTimestampFormatsMap = new HashMap<String,FastDateFormat>();
    /**
     * Keyed by the same pattern strings as the date and timestamp maps, and holding the year part
     * of each pattern.
     */
    protected HashMap<String, FastDateFormat> validYearFormatsMap = new HashMap<String, FastDateFormat>();

    /**
     * Its initializer needs env, which is declared earlier in the class.
     */
    protected static final int defValidationLevelInd = getDefValidationLevelInd();
    /**
     * When true, size and precision errors are still recorded, but the value is corrected instead
     * of throwing.
     */
    protected boolean autoCorrect = false;
    public static final int ERROR_INVALID_CHECK_DIGIT = 9;
    public static final int ERROR_INCORRECT_NUM_OF_DIGITS = 10;
    public static final int ERROR_INVALID_DATA = 11;
    public static final int ERROR_INVALID_PREFIX = 12;

    private int repositoryType = 0;
    private Long repositoryId = null;

	/**
	 * Read once when the class loads, so a change to validation.error.stop takes effect only after
	 * a restart.
	 */
	protected static final String validationStop = env.getConfig(
			"validation.error.stop", "0");
    protected boolean stopValidation = false;
	/**
	 * A configurable keyword, matched without regard to case and trimmed, that is treated like
	 * "sysdate" in date rules.
	 */
	private static final String TODAY = env.getConfig("epim.keyword.today", "TODAY");
    private int validationJobOption = 0;
    private int validationJobType = 0;

    private SessionFactory factory;

    /**
     * Keyed by format attribute id. Filled by initializeSummaryMap, which clears it first.
     */
    private OrderedHashMap<Long, BformatAttr>    summaryAttrListMap             = new OrderedHashMap<Long, BformatAttr>();

    int minDataLengthForMsg = 20;
	/** The this date time format. */
	protected FastDateFormat thisDateTimeFormat = null;
	/** The this date format. */
	protected FastDateFormat thisDateFormat = null;
    /**
     * Any value other than "true", ignoring case, turns writing off.
     */
    protected boolean writeToLog = Boolean.parseBoolean(
           EnvironmentManager.getInstance().getConfig("validation.write.to.log","true"));
	/**
	 * FastDateFormat can be shared between threads, unlike SimpleDateFormat.
	 */
	protected FastDateFormat loggerDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Stays -1 until a batch has started on this instance; it is only used in the timing report.
	 */
	private long batchIdSaved = -1L;
	/**
	 * Insertion order is kept, and putting an existing id again keeps its place, so the report
	 * lists phases in the order they were first logged.
	 */
	private LinkedHashMap<String, LogHolder> timingMap = new LinkedHashMap<String, LogHolder>();
    /**
     * Up to three fraction digits with no trailing zeros, e.g. 1.23456 gives "1.235" and 2.5 gives
     * "2.5".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#.###");

    /**
     * Leaves masterDetailObject, profile and the rule lists unset and skips initialize.
     */
    public CatalogValidator(Bsession bsession) {
        this.bsession = bsession;
    }

    /**
     * masterDetailObject and its master repository must be non-null. The repository id is read
     * before initialize uses it.
     */
    public CatalogValidator(MasterDetailObject masterDetailObject, Bsession bsession) {
        logger.log(Level.INFO,"Enter no log");
        this.masterDetailObject = masterDetailObject;
        this.bsession = bsession; //the curr session object
        repositoryId = masterDetailObject.getMasterRepository().getMasterRepositoryId();
        initialize();

    }

    public CatalogValidator(MasterDetailObject masterDetailObject, PrintWriter logFileWriter, Bsession bsession) {
        logger.log(Level.INFO,"Enter with log");
        this.masterDetailObject = masterDetailObject;
        this.logFileWriter = logFileWriter;
        this.bsession = bsession; //the curr session object
        repositoryId = masterDetailObject.getMasterRepository().getMasterRepositoryId();
        initialize();
    }

    /**
     * Runs from both MDO constructors. Rule lists are cached on the MasterDetailObject, so
     * validators built on the same object read and sort the repository rules only once. A
     * CatalogException from any step here is logged and swallowed. That can leave the profile,
     * catalog or rule lists partly set, yet the date formats and summary map below are still
     * initialized.
     */
    private synchronized void initialize() {
        try {
            profile = masterDetailObject.getMasterRepository().getBprofile();
            baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
            // Get properties for all format attributes at the beginning
            getFormatAttrProperties();

            logger.log(Level.INFO,"Retreiving List of rules for repository");
            // Reuse needs both the attribute rule map and the normalization list to be present.
            // The bulk list is taken as it is, even if null.
            if ( (masterDetailObject.getAttrValidationRuleMap() != null) && (masterDetailObject.getNormalizationRuleList() != null) ) {
                // If MDO already has rule lists initialized, then reuse them
                    attrValidationRuleHash = masterDetailObject.getAttrValidationRuleMap();
                    bulkRuleList = masterDetailObject.getBulkRuleList();
                    normalizationRuleList = masterDetailObject.getNormalizationRuleList();
            } else {
                // repositoryType is still its default 0 here, since nothing in this class assigns
                // it before this call.
                List<Brule> ruleList = ruleFacade.getRuleListByRepoIdAndType(repositoryId, repositoryType, bsession);

                // Fresh collections, so the rules of a repository read before stay out of this one's.
                attrValidationRuleHash = new HashMap<Long, Collection<Brule>>();
                bulkRuleList = new ArrayList<Brule>();
                normalizationRuleList = new ArrayList<Brule>();
                if ( ruleList != null ) {
                Iterator<Brule> iter =  ruleList.iterator();
                while ( iter.hasNext() ) {
                    Brule rule = iter.next();
                    // Type code 9 goes to the normalization list and 11 to the bulk list; 12 and
                    // 13 are skipped entirely. Any other rule is filed under each object id it is
                    // mapped to. A rule mapped to three attributes therefore sits in three lists,
                    // and a rule with no mappings is dropped.
                    if("9".equals(rule.getRuleTypeCode())) {
                        normalizationRuleList.add(rule);
                    } else if("11".equals(rule.getRuleTypeCode())) {
                        bulkRuleList.add(rule);
                    } else if(!"12".equals(rule.getRuleTypeCode()) &&
                        !"13".equals(rule.getRuleTypeCode())) {

                        Set<BruleMapping> attrIdSet = rule.getBruleMappings();
                        // Check for rules that aren't custom rules, normalization, or bulk
                        // loop through the formatAttr list and add rules for only those attributes
                        // that are mapped. Don't add the entire Rule List
                        if(attrIdSet != null) {
                            Iterator<BruleMapping> attrIter = attrIdSet.iterator();
                            while(attrIter.hasNext()) {
                                BruleMapping mapping = attrIter.next();
                                //initialize lists if new attr found
                                Collection<Brule> attrRuleList = attrValidationRuleHash.get(mapping.getObjectId());
                                if (attrRuleList == null) {
                                    attrRuleList = new ArrayList<Brule>();
                                    attrValidationRuleHash.put(mapping.getObjectId(), attrRuleList);
                                }
                                attrRuleList.add(rule);
                            }
                        }
                    }
                }
                }

                // Store the freshly built collections on the object so later validators sharing it
                // take the reuse branch above.
                masterDetailObject.setAttrValidationRuleMap(attrValidationRuleHash);
                masterDetailObject.setBulkRuleList(bulkRuleList);
                masterDetailObject.setNormalizationRuleList(normalizationRuleList);
            }
        } catch (CatalogException e) {
            logger.severe(e.getNestedMessages());
        }

        initializeDateTimestamps();
        initializeSummaryMap();
     }

    /**
     * The input formats come from locale messages for the session, with the given patterns as
     * fallback.
     */
    private synchronized void initializeDateTimestamps() {
        thisDateTimeFormat = FastDateFormat.getInstance(
                EnvironmentManager.getInstance().getMessageByLocale("epim.input.timestamp.format",bsession, "MM/dd/yyyy HH:mm:ss"));
        thisDateFormat = FastDateFormat.getInstance(
                EnvironmentManager.getInstance().getMessageByLocale("epim.input.date.format",bsession, "MM/dd/yyyy"));

        // An invalid pattern throws out of the whole loop and is only logged. Patterns after it in
        // the list are not loaded, while earlier ones stay.
        try {
            if ( validDateFormats != null && validDateFormats.length() > 0 ) {
               ArrayList<String> validDateFormatList = constructArrayListFromCommaSepString(validDateFormats);
               Iterator<String> iter = validDateFormatList.iterator();
               while ( iter.hasNext() ) {
                   String dateKey = iter.next();
                   FastDateFormat dateFormat = FastDateFormat.getInstance(dateKey);
                   validDateFormatsMap.put(dateKey, dateFormat);
                   String yearFmtStr = constructYearFormat(dateKey);
                   // Only a four-character year pattern is kept; a key without one gets no year
                   // entry.
                   if (yearFmtStr != null && yearFmtStr.length() == 4) {
                       FastDateFormat yearFmt = FastDateFormat.getInstance(yearFmtStr);
                       validYearFormatsMap.put(dateKey, yearFmt);
                   }
               }
            }
            if ( validTimestampFormats != null && validTimestampFormats.length() > 0 ) {
               ArrayList<String> validTimestampFormatList =
                   constructArrayListFromCommaSepString(validTimestampFormats);
               Iterator<String> iter = validTimestampFormatList.iterator();
               while ( iter.hasNext() ) {
                   String tsKey = iter.next();
                   FastDateFormat tsFormat = FastDateFormat.getInstance(tsKey);
                   validTimestampFormatsMap.put(tsKey, tsFormat);

                   String yearFmtStr = constructYearFormat(tsKey);
                   if (yearFmtStr != null && yearFmtStr.length() == 4) {
                       FastDateFormat yearFmt = FastDateFormat.getInstance(yearFmtStr);
                       validYearFormatsMap.put(tsKey, yearFmt);
                   }
               }
            }
        } catch (Exception ex) {
            logger.severe("Error initializing validDateFormats and validTimestampFormats : " + ex.getMessage());

        }
    }

    /**
     * Empties both custom action caches; a map that is already empty is left alone.
     */
    private void clearClassHashMap() {
        if (customRuleClassHash != null && customRuleClassHash.size() > 0) {
            @SuppressWarnings("unused")
            CustomValidationAction action;
            Iterator<String> iter = customRuleClassHash.keySet().iterator();
            while (iter.hasNext()) {
                String className = iter.next();
                action = customRuleClassHash.get(className);
                action = null;
            }
            customRuleClassHash.clear();
        }
        if (customPreSaveRuleClassHash != null && customPreSaveRuleClassHash.size() > 0) {
            @SuppressWarnings("unused")
            CustomPreSaveValidationAction action;
            Iterator<String> iter = customPreSaveRuleClassHash.keySet().iterator();
            while (iter.hasNext()) {
                String className = iter.next();
                action = customPreSaveRuleClassHash.get(className);
                action = null;
            }
            customPreSaveRuleClassHash.clear();
        }
    }

    /**
     * Loads the property values of all format attributes of the current profile
     * into formatAttrPropertyValuesMap, keyed by attribute id and property name.
     */
    protected void getFormatAttrProperties() throws CatalogException {

        // Replaced on each call, so values from an earlier load are dropped. profile must already
        // be set.
        formatAttrPropertyValuesMap = new HashMap<Long, HashMap<String, BpropertyValue>>();
        ArrayList<Bproperty> profilePropertyList =
                    (ArrayList) PropertyFacade.getInstance().getPropertyList("Bprofile",
                                                                                          profile.getProfileId(),
                                                                                          "sequenceNum",true,bsession);
        // An empty property list leaves the map empty.
        if (profilePropertyList.size() > 0) {
            HashMap<String, BpropertyValue> propValMap = null;
            try {
                List<BpropertyValue> formatAttrPropertyValueList =
                    PropertyFacade.getInstance().getPropertyValueList(profilePropertyList,"BformatAttr",bsession);

                if (formatAttrPropertyValueList != null && formatAttrPropertyValueList.size() > 0) {
                    Iterator<BpropertyValue> iterator = formatAttrPropertyValueList.iterator();
                    BpropertyValue propVal = null;
                    while (iterator.hasNext()) {
                        propVal = iterator.next();
                        propValMap = formatAttrPropertyValuesMap.get(propVal.getObjectId());
                        if (propValMap == null){
                            propValMap = new HashMap<String, BpropertyValue>();
                            formatAttrPropertyValuesMap.put(propVal.getObjectId(), propValMap);
                        }
                        // Values are grouped by attribute id and then by property name. A second
                        // value with the same name for the same attribute replaces the first.
                        propValMap.put(propVal.getBproperty().getPropertyName(), propVal);
                    }
               }
            } catch (Exception e) {
                // A failure while loading values is only logged, so the map may be partly filled.
                // Failures from getPropertyList above still propagate.
                logger.log(Level.SEVERE,"Error Retreiving properties for profile");
            }
        }
    }


    /**
     * Synchronized on this instance, so concurrent calls on one validator cannot interleave the
     * rule and format loading.
     */
    private synchronized void initialize(Long jobId, Session session) {
		try {
			this.profile = masterDetailObject.getMasterRepository().getBprofile();
			this.baseCatalog = CatalogFactory.getInstance().getCatalog( profile.getFormatTypeCode(), bsession );
			getFormatAttrProperties();
			
			logger.log(Level.INFO,"Retreiving List of rules for repository");
			
			// Rules are cached on the shared master-detail object. Both must be present to be
			// reused; otherwise both are loaded for the job and stored back for later validators.
			if (this.masterDetailObject.getAttrValidationRuleMap() != null && this.masterDetailObject.getNormalizationRuleList() != null) {
				this.attrValidationRuleHash = masterDetailObject.getAttrValidationRuleMap();
				this.normalizationRuleList = masterDetailObject.getNormalizationRuleList();
			} else {
				this.normalizationRuleList = ValidationJobSetting.getInstance().getNormalizationRuleList(jobId);
				this.attrValidationRuleHash = ValidationJobSetting.getInstance().getAttrValidationRuleHash(jobId);
				masterDetailObject.setAttrValidationRuleMap(attrValidationRuleHash);
				masterDetailObject.setNormalizationRuleList(normalizationRuleList);
			}
			

			for (Integer i : EPIMConstants.getValidationRuleLevels() ) {
				if ( i != null ) {
					this.reportValidationLevelIdToLebelMap.put( i.toString(), EPIMConstants.getValidationRuleLevelStr( i, bsession ));
				}
			}
		} catch (CatalogException e) {
			logger.severe(e.getNestedMessages());
		}
		this.summaryAttrListMap = ValidationJobSetting.getInstance().getSummaryAttrListMap(jobId);
		this.bulkRuleList = ValidationJobSetting.getInstance().getBulkRuleList(jobId);
		this.thisDateTimeFormat = ValidationJobSetting.getInstance().getThisDateTimeFormat(jobId);
		this.thisDateFormat = ValidationJobSetting.getInstance().getThisDateFormat(jobId);
		
		this.validDateFormatsMap = ValidationJobSetting.getInstance().getValidDateFormatsMap(jobId);
		this.validTimestampFormatsMap = ValidationJobSetting.getInstance().getValidTimestampFormatsMap(jobId);
		this.validYearFormatsMap = ValidationJobSetting.getInstance().getValidYearFormatsMap(jobId);
    }

	private void initializeSummaryMap() {
		if ( masterDetailObject.getPrimaryKeyList() != null ) {
			for ( int i = 0; i < masterDetailObject.getPrimaryKeyList().length ; i ++ ) {
				this.summaryAttrListMap.put(masterDetailObject.getPrimaryKeyList()[i].getFormatAttrId(), masterDetailObject.getPrimaryKeyList()[i]);
			}
		}
		List<BsummaryAttr> saList = null;
		if (masterDetailObject.getMasterRepository() != null && masterDetailObject.getMasterRepository().getBsummaryAttrs() != null) {
			saList = new ArrayList<BsummaryAttr>(masterDetailObject.getMasterRepository().getBsummaryAttrs());
		} else {
			try {
				RepositoryFacade repoMgr = RepositoryFacade.getNewInstance();
				saList = repoMgr.getMasterRepoSummaryAttrList( this.repositoryId, this.bsession );	
			} catch (Exception e) {
				logger.severe("Error getting summary attributes", e);
			}
		}
		if (saList != null) {
			Collections.sort(saList, new Comparator<BsummaryAttr>(){
				public int compare(BsummaryAttr o1, BsummaryAttr o2) {
					// A null entry sorts with sequence 99, so an attribute with sequence 3 comes
					// before it and one with 120 after it; the difference s1-s2 gives the order.
					int s1 = (o1 == null) ? 99 : o1.getSeqNum().intValue();
					int s2 = (o2 == null) ? 99 : o2.getSeqNum().intValue();
					return s1-s2;
				}});
			Iterator<BsummaryAttr> iter = saList.iterator();
			while ( iter.hasNext() ) {
				BsummaryAttr summaryValue = iter.next();
				
				// Primary keys were put into the map first, so a summary attribute with the same
				// id never replaces them and they keep their leading position. Attributes reached
				// through a link relationship are left out.
				if ( ! this.summaryAttrListMap.containsKey(summaryValue.getBformatAttr().getFormatAttrId()) &&
						( summaryValue.getBlinkRelationship() == null )) {
					this.summaryAttrListMap.put(summaryValue.getBformatAttr().getFormatAttrId(), summaryValue.getBformatAttr());
				}
			}
		}
	}

	/**
	 * Only sets the flag and status. Processing code has to check abortFlag to actually stop.
	 */
	public void abort() {
		this.abortFlag = true;
		this.status = EPIMConstants.VALIDATION_JOB_ABORTED;
	}

	public long getDuplicateItem() {
		return this.duplicateItems;
	}

	public long getErrors() {
		return this.errors;
	}

	/**
	 * Counts distinct item keys, not the sum of the stored values.
	 */
	public long getInvalidItems() {
		return this.invalidItems.size();
	}

	public Locale getLocale() {
		return this.locale;
	}

	public long getProcessedItem() {
		return this.processedItem;
	}

	public long getStatus() {
		return this.status;
	}

	public long getTotalItems() {
		return this.totalItems;
	}

	public boolean isAutoCorrect() {
		return autoCorrect;
	}

	public void setAutoCorrect(boolean autoCorrect) {
		this.autoCorrect = autoCorrect;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setLogFileWriter(PrintWriter logFileWriter) {
		this.logFileWriter = logFileWriter;
	}

    public void setValidationHistoryVO(final BjobHistory validationHistoryVO) {
        this.validationHistoryVO = validationHistoryVO;
    }

    /**
     * Uses its own connection. All errors are ignored, and the connection is closed only if it was
     * opened locally.
     */
    private static void dropTable(String tableName ) throws Exception {
    	CustomDbConnection customConnection = null;
    	try {
	    	customConnection = new CustomDbConnection();
	    	Connection conn = customConnection.getConnection();
	    	dropTable(tableName, conn);
    	} catch (Exception e) {
    		//ignore
    	} finally {
    		try {
    			if (customConnection != null) customConnection.closeIfLocal();
    		} catch (Exception e ) {
    			//ignore
    		}
    	}
    }

    /**
     * IF EXISTS is added only on PostgreSQL. Elsewhere, dropping a missing table throws, and any
     * failure here is swallowed, so callers can always drop before creating.
     */
    private static void dropTable(String tableName , Connection conn) {
		try {
			String ifExistsStr = "";
			if (DataAccessHelper.isPostgreSQL ) {
				ifExistsStr = " IF EXISTS ";
			}
			PreparedStatement dropStmt = conn.prepareStatement("Drop table "+ifExistsStr+tableName);
			dropStmt.execute();

			conn.commit();
			dropStmt.close();
		} catch (Exception e) {
		}
    }

    private void createBulkTable (Session session, Connection conn, Long jobId) throws Exception {
    	// Name lookup happens outside the try, so its failures are not wrapped in the bulk-table
    	// CatalogException.
    	String tableName = getBulkRuleTableName(conn, jobId);
    	PreparedStatement createSt = null;
		try {    
	    	// Set before the drop and create, so the name is kept even if creation fails below.
	    	this.bulkRuleTableName = tableName;
	    	
			// Dropping first lets a rerun of the same job start from an empty table.
			CatalogValidator.dropTable(tableName, conn);
			String sql = "create table " + tableName;
			// Only SQL Server and PostgreSQL get column definitions; for any other database the
			// statement is just "create table" plus the name.
			if (DataAccessHelper.isSQLServer) {
				sql += " (" +
						"EPIM_BULK_ERROR_ID BIGINT IDENTITY(1,1), " +
						"  ITEM_ID BIGINT, " +
						  "  RULE_NAME NVARCHAR(255), " +
						  "  FMT_ATTR_ID BIGINT, " + 
						  "  RULE_LEVEL BIGINT, " +
						  "  RULE_SEVERITY BIGINT, " +
						  "  ERROR_TEXT NVARCHAR(4000), " +
						 "  PRIMARY KEY (EPIM_BULK_ERROR_ID))";
			} else if (DataAccessHelper.isPostgreSQL ) {
				sql += " (" +
						"EPIM_BULK_ERROR_ID BIGINT generated by default as identity, " +
						"  ITEM_ID BIGINT, " +
						  "  RULE_NAME VARCHAR(255), " +
						  "  FMT_ATTR_ID BIGINT, " + 
						  "  RULE_LEVEL BIGINT, " +
						  "  RULE_SEVERITY BIGINT, " +
						  "  ERROR_TEXT VARCHAR(4000), " +
						 "  PRIMARY KEY (EPIM_BULK_ERROR_ID))";
			}
			 
			 createSt = conn.prepareStatement(sql);
			 createSt.execute();
			 createSt.close();
			 conn.commit();

			 
			String indexName = getBulkRuleTableIndexName( conn, jobId);
			// Bulk errors are looked up per item, hence the index on ITEM_ID.
			sql = "CREATE INDEX " + indexName + " ON " + tableName + "(ITEM_ID)";
			createSt = conn.prepareStatement(sql);
			createSt.execute();
			conn.commit();
			createSt.close();

    	} catch (Exception e) {
    		Object[] messageArgs = {};
    		throw new CatalogException ( "catalog.validator", "catalog.validation.error.createBulkTable", messageArgs, e, bsession);
    	}
    	finally {
    		try {
    			if (createSt != null) createSt.close();
    		} catch (Exception e ) {
    			//ignore
    		}
    	}
    }

    protected void initializeCatalogProperties(Session session, Connection conn, boolean fromSyncIn, Long jobId, int outputFileFormat) throws CatalogException {
        logger.log(Level.INFO,"Enter" );
        // A new history row is created only when no history object was supplied; otherwise the
        // existing one is updated.
        if (this.validationHistoryVO == null ) {
        	createValidationHistory( session );
        } else {
        	updateValidationHistory( session, fromSyncIn );
        }
        createLogWriter(true, fromSyncIn);
        
    	// Format 1 writes a CSV log. With two primary keys the header map becomes 1=ITEM_ID, 2 and
    	// 3=key names, 4=",ERROR", and the header line is "ITEM_ID,k1,k2,ERROR".
    	if ( outputFileFormat == 1 ) {
    		String headerLine = "ITEM_ID";
    		
    		int i = 1;
    		csvHeaderMap.put(new Long(i++), "ITEM_ID");
    		if ( masterDetailObject.getPrimaryKeyList() != null && masterDetailObject.getPrimaryKeyList().length > 0 ) {
    			int numPriKeys = masterDetailObject.getPrimaryKeyList().length;
    			for ( int j = 0; j < numPriKeys ; j ++ ) {
    				// getPrimaryKey is one-based, hence j+1.
    				BformatAttr fa = masterDetailObject.getPrimaryKey(j+1);

        			csvHeaderMap.put(new Long(i++), fa.getName());
        			
    				headerLine += ","+fa.getName();
    			}
    		}
			// Unlike the other map values, this one keeps its leading comma.
			csvHeaderMap.put(new Long(i++), ",ERROR");
			headerLine += ",ERROR";
			
    		this.createCsvLogWriter(true, fromSyncIn);
    		csvLogFileWriter.println(headerLine);
    	}

        // Any failure, including the CatalogException already thrown inside, is wrapped again with
        // the same message key.
        try {
	        createBulkTable( session, conn, jobId );
        } catch (Exception e) {
    		Object[] messageArgs = {};
    		throw new CatalogException ( "catalog.validator", "catalog.validation.error.createBulkTable", messageArgs, e, bsession);
        }
        
		// The same labels are filled in initialize; put overwrites by key, so repeating this is
		// harmless.
		for (Integer i : EPIMConstants.getValidationRuleLevels() ) {
			if ( i != null ) {
				this.reportValidationLevelIdToLebelMap.put( i.toString(), EPIMConstants.getValidationRuleLevelStr( i, bsession ));
			}
		}
		logger.log(Level.INFO,"this.reportValidationLevelIdToLebelMap size = "+this.reportValidationLevelIdToLebelMap.size());
        logger.log(Level.INFO,"Exit" );
        
        // Date and timestamp formats are set up last, after the bulk table and level labels.
        initializeDateTimestamps();
    }

    protected void finalizeCatalogProperties() throws CatalogException {
    }

	/**
	 * Ensures a trailing slash, e.g. "/data/out" becomes "/data/out/". A null or empty path is
	 * returned unchanged.
	 */
	public String getOutputPath () {
		if ( outputPath != null && outputPath.length() > 0 ) {
			char lastChar = outputPath.charAt(outputPath.length()-1);
			if ( lastChar == '/') {
				return outputPath;
			} else {
				return outputPath+"/";
			}
		} else {
			return outputPath;
		}
	}

    protected void createValidationHistory(Session session) throws CatalogException {
        logger.log(Level.INFO,"enter");
        BmasterRepository bMasterRepository = masterDetailObject.getMasterRepository();

        File logFile = FileUtility.generateUniqueFile(getOutputPath(), String.valueOf(bMasterRepository.getRepositoryId()), "log");

        validationHistoryVO = new BjobHistory();
        validationHistoryVO.setBmasterRepository(bMasterRepository);
        validationHistoryVO.setLogfile(logFile.getName());
        
        if (buildCorrectionFileTypeCode > 0) {
        	try {
        		// Yields e.g. "corrections_12_40" for repository 12 and job 40. It is created as a
        		// directory under the output path. Any failure is only logged, and the history is
        		// still stored.
        		String corrrectionFileName = "corrections_" + String.valueOf( bMasterRepository.getRepositoryId() ) + "_" + validationHistoryVO.getBjob().getJobId();
        		validationHistoryVO.setFilename( corrrectionFileName );
        		
        		String correctionFilePath = FileUtility.getValidPathString(getOutputPath())  + FileUtility.getValidPathString(corrrectionFileName);
        		File correctionFileObj = new File(correctionFilePath);
        		if (! correctionFileObj.exists() ) {
        			correctionFileObj.mkdirs();
        		}
        	} catch (Exception e) {
        		logger.severe("Error building correction path", e);
        	}
        }
        validationHistoryVO.setAppserverJndi(env.getConfig("jboss.context.url"));
        validationHistoryVO.setJobDate(new Timestamp(System.currentTimeMillis()));
        validationHistoryVO.setUserLogin(bsession.getBuser().getLogin());
        validationHistoryVO.setUserId(bsession.getBuser().getUserId());
        validationHistoryVO.setStatus(new Long(getStatus()));
        validationHistoryVO.setNumAttrErrors(new Long(getErrors()));
        validationHistoryVO.setNumItemErrors(new Long(getInvalidItems()));
        validationHistoryVO.setProcessingCount(new Long(getProcessedItem()));
        validationHistoryVO.setTotalItems(new Long(getTotalItems()));
        // The job type is stored as the string "3".
        validationHistoryVO.setJobTypeCode(Integer.toString(EPIMConstants.JOB_TYPE_CODE_VALIDATION));
        try {
            // Replaced by the stored object so later updates work on the persisted instance.
            this.validationHistoryVO = historyFacade.storeJobHistory(this.validationHistoryVO, bsession);
        } catch (CatalogException e) {
    		Object[] messageArgs = {};
    		throw new CatalogException ( "catalog.validator", "sync.out.error.history.unabletoCreateObject", messageArgs, e, bsession);
        }

        logger.log(Level.INFO,"exit");
    }

    /**
     * Defaults to generating a new log file name.
     */
    protected void updateValidationHistory( Session session, boolean fromSyncIn) throws CatalogException {
    	boolean generateLogFile = true;
    	
    	updateValidationHistory( session, fromSyncIn, generateLogFile );
    }

    protected void updateValidationHistory( Session session, boolean fromSyncIn, boolean generateLogFile ) throws CatalogException {
        BmasterRepository bMasterRepository = masterDetailObject.getMasterRepository();
        // When called from sync-in, nothing is changed or stored here.
        if (! fromSyncIn ) {
	        if ( generateLogFile ) {
		        File logFile = FileUtility.generateUniqueFile(getOutputPath(), String.valueOf(bMasterRepository.getRepositoryId()), "log");
		
		        validationHistoryVO.setLogfile(logFile.getName());
		        
		        if (buildCorrectionFileTypeCode > 0) {
		        	try {
		        		String corrrectionFileName = "corrections_" + String.valueOf( bMasterRepository.getRepositoryId() ) + "_" + validationHistoryVO.getBjob().getJobId();
		        		validationHistoryVO.setFilename( corrrectionFileName );
		        		
		        		String correctionFilePath = FileUtility.getValidPathString(getOutputPath())  + FileUtility.getValidPathString(corrrectionFileName);
		        		File correctionFileObj = new File(correctionFilePath);
		        		if (! correctionFileObj.exists() ) {
		        			correctionFileObj.mkdirs();
		        		}
		        	} catch (Exception e) {
		        		logger.severe("Error building correction path", e);
		        	}
		        }
	        }
	        // The lock is static, so history stores from all validator instances run one at a
	        // time.
	        synchronized ( historyLock ) {
	            validationHistoryVO.setAppserverJndi(env.getConfig("jboss.context.url"));
	            validationHistoryVO.setStatus(new Long(getStatus()));
	            validationHistoryVO.setNumAttrErrors(new Long(getErrors()));
	            validationHistoryVO.setNumItemErrors(new Long(getInvalidItems()));
	            validationHistoryVO.setProcessingCount(new Long(getProcessedItem()));
	            validationHistoryVO.setTotalItems(new Long(getTotalItems()));
	            try {
		            this.validationHistoryVO = historyFacade.storeJobHistory(this.validationHistoryVO, bsession);
		        } catch (CatalogException e) {
		    		Object[] messageArgs = {};
		    		throw new CatalogException ( "catalog.validator", "sync.out.error.history.unabletoCreateObject", messageArgs, e, bsession);
		        }
	        }
        }
    }

    ////////////////////////////////////////////////////////////////////
	protected void createLogWriter(boolean append, boolean fromSyncIn) throws CatalogException {
		logger.log(Level.INFO, "Enter");
        // Stays null when the history names no log file, so callers must handle a missing writer.
        logFileWriter = null;
        // Open the log file named in the job history record, creating it if it does not exist
        if ((validationHistoryVO != null) && (validationHistoryVO.getLogfile() != null) && (validationHistoryVO.getLogfile().length() > 0)) {
		    String path = getOutputPath();
		    // Sync-in runs write beside the sync-in output instead of the validator's output path.
		    // syncInLogPath already ends in "/".
		    if (fromSyncIn) {
		    	path = syncInLogPath;
		    }
		    String logFileFullPath = path + validationHistoryVO.getLogfile();
		    logger.log(Level.INFO, "LogFile path:" + logFileFullPath);
		    
		    FileOutputStream out;
			try {
				out = new FileOutputStream(logFileFullPath, append);
				try {
					// Autoflush is on, so each println reaches the file at once.
					logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
					// Falls back to UTF-8 on the same stream when the configured encoding is not
					// supported, so the log is still written.
					logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")),true);		
				}

		    } catch (IOException ioe) { 
		        Object[] vargs = {logFileFullPath};
		        throw new CatalogException("catalog.validator", "catalog.error.setLogFile", vargs, ioe, bsession);
		    } 
	    }
		logger.log(Level.INFO, "Exit");
	}

	protected void createCsvLogWriter(boolean append, boolean fromSyncIn) throws CatalogException {
		logger.log(Level.INFO, "Enter");
        csvLogFileWriter = null;
        String csvFilePath = "";
        String csvFileName = "";
        // Open the csv log file derived from the job history log file name, creating it if it does not exist
        if ((validationHistoryVO != null) && (validationHistoryVO.getLogfile() != null) && (validationHistoryVO.getLogfile().length() > 0)) {
		    String path = getOutputPath();
		    if (fromSyncIn) {
		    	path = syncInLogPath;
		    }
		    csvFileName = validationHistoryVO.getLogfile();
		    // Drops the last three characters and appends "csv", so "job42.log" becomes
		    // "job42.csv". The log file name must be at least three characters long.
		    csvFileName  = csvFileName.substring(0, csvFileName .length() - 3); // replace the three-letter file extension
		    csvFileName = csvFileName+"csv"; 
		    csvFilePath = path + csvFileName;
		    logger.log(Level.INFO, "LogFile path:" + csvFilePath);
		    
		    FileOutputStream out;
			try {
				out = new FileOutputStream(csvFilePath, append);
				try {
					csvLogFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
					csvLogFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")),true);		
				}

		    } catch (IOException ioe) { 
		        Object[] vargs = {csvFilePath};
		        throw new CatalogException("catalog.validator", "catalog.error.setLogFile", vargs, ioe, bsession);
		    } 
			// The history record is repointed at the csv file and replaced by the stored copy that
			// is returned, so later code sees the persisted state. A storage failure is rethrown
			// as a history error.
			try {
				validationHistoryVO.setFilename(csvFileName);
				validationHistoryVO = historyFacade.storeJobHistory(validationHistoryVO, bsession);
	        } catch (CatalogException e) {
				Object[] vargs = new Object[0];
	          	throw new CatalogException("catalog.validator", "sync.out.error.history.unabletoCreateObject", vargs, e, bsession);
	        }
	    }
		logger.log(Level.INFO, "Exit");
	}

    public String getRepositoryName() {
    	// Requires masterDetailObject and its master repository to be set.
    	return masterDetailObject.getMasterRepository().getName();
    }

    public abstract String getFormatTypeName();

    private BsavedSet retrieveSavedSet(String savedSetName, Long repositoryId, Bsession bsession) throws Exception {
        BsavedSet savedSet = null;
        // A null or empty name returns null without a lookup.
        if (savedSetName != null && savedSetName.length() > 0) {
            savedSet = savedSetFacade_.getSavedSet(savedSetName, repositoryId, bsession);
        }
        return savedSet;
    }

// ****************************************************************************************************************************
    private static Long getRuleFmtAttrId(Brule rule) throws Exception {
        Long id = null;

        if (rule != null && rule.getBruleMappings() != null) {
            Iterator<BruleMapping> iter = rule.getBruleMappings().iterator();
            boolean found = false;
            while (iter.hasNext() && !found) {
                BruleMapping rm = iter.next();
                // The first mapping of type BformatAttr, matched case-insensitively, wins. Returns
                // null when the rule has no such mapping.
                if (rm.getObjectType().equalsIgnoreCase("BformatAttr")) {
                    found = true;
                    id = rm.getObjectId();
                }
            }
        }

        return id;
    }

    //*****************************************************************
    public void storeBulkError(PreparedStatement bulkInsertStmt, Brule rule, Long itemId, Connection conn) throws Exception {

        // If the statement, rule or connection is null, nothing is written and no error is raised.
        if (bulkInsertStmt != null && rule != null && conn != null) {

            // Parameters 1 to 5 must match the placeholder order of the bulk insert statement:
            // item id, rule name, format attribute id, severity, error text.
            bulkInsertStmt.setLong(1, itemId.longValue());
            bulkInsertStmt.setString(2, rule.getName());
            Long fmtAttrId = getRuleFmtAttrId(rule);
            // The rule must carry a BformatAttr mapping, because a null id here throws before
            // anything is inserted.
            bulkInsertStmt.setInt(3, fmtAttrId.intValue());

            // Severity defaults to 1 when the rule has none.
            int severity = 1;
            if (rule.getSeverityInd() != null) {
                severity = rule.getSeverityInd().intValue();
            }
            bulkInsertStmt.setInt(4, severity);

            String errorText = "rule failed...";
            if (rule.getBulkRuleText() != null) {
                errorText = rule.getBulkRuleText();
            }
            bulkInsertStmt.setString(5, errorText);

            bulkInsertStmt.execute();
            // Commits after every row, so each stored error stays in place even if a later row
            // fails.
            conn.commit();
        }
    }

    // ****************************************************************************************************************************
    private void recordOptions(PrintWriter logFileWriter, Bjob job, int validationJobOption,
            int validationJobType, int validationJobRecords, 
            String savedSetName, boolean doDynamicAttrCheck, 
            boolean doLogFileWrite, int validateAtLevel) throws Exception {

		String repName = job.getBmasterRepository().getName();
		String validOptStr = "", validTypeStr = "";

		logger.log(Level.INFO, "Enter ");
		// An unrecognised option, type or records code leaves its label empty in the log.
		switch (validationJobOption) {
			case 0:
			    validOptStr = "Unprocessed Items";
			    break;
			case 1:
			    validOptStr = "Error Items or Unprocessed Items";
			    break;
			case 2:
			    validOptStr = "All Items";
			    break;
		}
		switch (validationJobType) {
			case 0:
			    validTypeStr = "Validate Only";
			    break;
			case 1:
			    validTypeStr = "Normalize Only";
			    break;
			case 2:
			    validTypeStr = "Validate and Normalize";
			    break;
		}
		switch (validationJobRecords) {
			case 4:
			    validTypeStr = "All Items";
			    break;
			case 5:
			    validTypeStr = "Items from Saved Set";
			    break;
		}

		writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Begin Validation: ");

		writeLog("\tOption: " + validOptStr);
		writeLog("\tRepository: " + repName);
		writeLog("\tValidation Type: " + validTypeStr);
		if (savedSetName != null) {
		    writeLog("\tSaved Set: " + savedSetName);
	    }
		writeLog("\tdoDynamicAttrCheck: " + doDynamicAttrCheck);
		writeLog("\tdoLogFileWrite: " + doLogFileWrite);

		logger.log(Level.INFO, "Exit");
	}    

	// ****************************************************************************************************************************
    @Override
    public boolean validateMultiThreadJob(BjobHistory aHist, int validationJobOption, int validationJobType, MasterDetailObject mdo, String savedSet, boolean fromSyncIn, boolean doDynamicAttrCheck, boolean doCorrectionFileCheck) throws CatalogException {

		CustomValidationOptions options = new CustomValidationOptions();
    	options.setJobType(validationJobType);
    	options.setJobOption(validationJobOption);
    	// A blank or whitespace-only saved set name selects code 4 (all items). Any other name
    	// selects code 5 (items from the saved set). These are the codes that recordOptions
    	// labels.
    	if (savedSet != null && savedSet.trim().length() > 0) {
	    	options.setJobRecords(5);
    	} else {
	    	options.setJobRecords(4);
    	}
    	options.setSavedSetName(savedSet);
    	options.setFromSyncIn(false);
    	options.setDoDynamicAttrCheck(doDynamicAttrCheck);
    	// Maps the boolean onto the type code: 1 runs the correction file check, 0 skips it.
    	long doCorrectionFileTypeCode = 0L;
    	if (doCorrectionFileCheck) {
    		doCorrectionFileTypeCode = 1L;
		}
		// This overload always reports at the default level held in defReportValidationLevel.
		long curReportValidationLevel = defReportValidationLevel;
    	options.setDoCorrectionFileTypeCode(doCorrectionFileTypeCode);
    	options.setReportValidationLevel(curReportValidationLevel);
    	
		return validateMultiThreadJob(aHist, options, mdo);
    }

	/**
	 * Same as the boolean overload, except that the caller supplies the correction file type code
	 * and the report level directly.
	 */
	public boolean validateMultiThreadJob(BjobHistory aHist, int validationJobOption, int validationJobType, MasterDetailObject mdo,
			String savedSet, boolean fromSyncIn, boolean doDynamicAttrCheck, long doCorrectionFileTypeCode, long curReportValidationLevel) throws CatalogException {
		
		CustomValidationOptions options = new CustomValidationOptions();
    	options.setJobType(validationJobType);
    	options.setJobOption(validationJobOption);
    	if (savedSet != null && savedSet.trim().length() > 0) {
	    	options.setJobRecords(5);
    	} else {
	    	options.setJobRecords(4);
    	}
    	options.setSavedSetName(savedSet);
    	options.setFromSyncIn(false);
    	options.setDoDynamicAttrCheck(doDynamicAttrCheck);
    	options.setDoCorrectionFileTypeCode(doCorrectionFileTypeCode);
    	options.setReportValidationLevel(curReportValidationLevel);
    	
		return validateMultiThreadJob(aHist, options, mdo);
    }

	private void checkForNullHistory(BjobHistory theBHisory) throws CatalogException {
	    // Rejects a missing history, a history without a job, or a job without an id, before any
	    // job state is touched.
	    if (theBHisory == null || theBHisory.getBjob() == null || theBHisory.getBjob().getJobId() == null) {
	        Object[] vargs = {};
	        throw new CatalogException("catalog.validator", "catalog.error.validate", vargs, bsession);
	    }
	}

	// ////////////////////////////////////////////////////////////////////
	private static PrintWriter createLogWriter(String filepath, Bsession bsession) throws CatalogException {
		PrintWriter logFileWriter = null;
		String logPath = env.getConfig("validation.output.path");
		
		// Open the given file in the validation output directory for appending
		if (filepath != null && filepath.length() > 0) {
			filepath = logPath + "/" + filepath;
			try {
				FileOutputStream out = new FileOutputStream(filepath, true);
				// No charset is given, so the platform default encoding applies here, unlike the
				// configured encoding used by the instance writers.
				logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)),true);
			} catch (Exception e) {
				Object[] vargs = {filepath};
				throw new CatalogException("catalog.validator", "catalog.error.setLogFile", vargs, e, bsession);
			} 
		}
		return logFileWriter;
	}

	private void initializeExchangeTemplateJobSettings(BjobHistory theBHisory, Connection conn) throws Exception {
		logger.log(Level.FINE, "Initialize job settings");
		// The job id must be set before createBulkTable, which receives it.
		jobId = theBHisory.getBjob().getJobId();
		factory = DataAccessManager.getFactory();
		
		logFileWriter = CatalogValidator.createLogWriter(theBHisory.getLogfile(), bsession);
		
		// historyVO and validationHistoryVO refer to the same record, and its status is marked
		// running but not stored here.
		historyVO = theBHisory;
		historyVO.setStatus(EPIMConstants.VALIDATION_JOB_RUNNING);
		validationHistoryVO=historyVO;

		try {
			createBulkTable(null, conn, jobId);
		} catch (Exception e) {
			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.validator", "catalog.validation.error.createBulkTable", vargs, e, bsession);
		}
		
		// Null levels are skipped. Keys are the string form of each level number.
		for (Integer i : EPIMConstants.getValidationRuleLevels()) {
			if (i == null) {
				continue;
			}
			reportValidationLevelIdToLebelMap.put(i.toString(), EPIMConstants.getValidationRuleLevelStr(i, bsession));
		}
		
	}

	// ****************************************************************************************************************************
    private void recordJobOptions(PrintWriter logFileWriter, Bjob job, BsavedSet savedSet, BimportConfig ic,  Bsession bsession) throws Exception {

		BimportConfigDetail icd;

		logger.log(Level.INFO, "Enter ");
		writeLog("Begin Validate Exchange Template: ");

		if (savedSet != null) {
		    writeLog("    Saved Set: " + savedSet.getName());
		}
		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(job.getBmasterRepository().getMasterRepositoryId(), bsession);
		logger.log(Level.FINEST, "mro =" + mro.getMasterRepository().getName());
		if (ic != null) {
		    writeLog("    Exchange Template: " + ic.getName());
			int numRepos = ic.getBimportConfigDetails().size();
			// Import config detail positions are 1-based, from 1 up to the number of details.
			for (int i = 1; i <= numRepos; i++) {
		    	icd = icFacade.getOrderedRepoImportConfig(ic, i);
		        writeLog("      Node: " + icd.getBmasterRepository().getName());
			}
		}
		writeLog("\n ");

		logger.log(Level.INFO, "Exit");
	}

	// ////////////////////////////////////////////////////////////////////
	private void initializeSummaryMap(MasterDetailObject masterDetailObject) {
		BsummaryAttr summaryValue;
		
		// Primary key attributes go in first, so they keep the leading positions, and a summary
		// attribute with the same format attribute id is skipped later.
		summaryAttrListMap.clear();

		if (masterDetailObject.getPrimaryKeyList() != null)
		{
		    for (int i = 0; i < masterDetailObject.getPrimaryKeyList().length; i++) {
		    	summaryAttrListMap.put(masterDetailObject.getPrimaryKeyList()[i].getFormatAttrId(), masterDetailObject.getPrimaryKeyList()[i]);
		    }
		}
		
		List<BsummaryAttr> saList = null;
		if (masterDetailObject.getMasterRepository() != null && masterDetailObject.getMasterRepository().getBsummaryAttrs() != null) {
			// Sorts a copy, so the repository's own collection keeps its order.
			saList = new ArrayList<BsummaryAttr>(masterDetailObject.getMasterRepository().getBsummaryAttrs());
		} else {
			try {
				saList = repositoryFacade.getMasterRepoSummaryAttrList(masterDetailObject.getMasterRepository().getMasterRepositoryId(), bsession);
			} catch (Exception e) {
				// On failure the map holds only the primary key attributes.
				logger.severe("Error getting summary attributes", e);
			}
		}
		if (saList != null) {
			Collections.sort(saList, new Comparator<BsummaryAttr>() {
				@Override
				public int compare(BsummaryAttr o1, BsummaryAttr o2) {
					// Null entries sort as sequence 99, after the low sequence numbers.
					int s1 = (o1 == null) ? 99 : o1.getSeqNum().intValue();
					int s2 = (o2 == null) ? 99 : o2.getSeqNum().intValue();
					return s1 - s2;
				}
			});
			Iterator<BsummaryAttr> iter = saList.iterator();
			while (iter.hasNext()) {
				summaryValue = iter.next();
                if (!summaryAttrListMap.containsKey(summaryValue.getBformatAttr().getFormatAttrId())) {
				    // Summary attributes reached through a link relationship are left out of the
				    // map.
				    if ( summaryValue.getBlinkRelationship() == null ) {
				    	summaryAttrListMap.put(summaryValue.getBformatAttr().getFormatAttrId(), summaryValue.getBformatAttr());
				    }
			    }
			}
		}
	}

	private void writeValidatedCounts(HashMap<String, String> aMap) {
		
		// Writes nothing when there are no counts or no log writer. Entries follow HashMap
		// iteration order, not insertion order.
		if (aMap != null && aMap.size()>0 && this.logFileWriter != null) {
			// write map of repo-num items validated
			this.logFileWriter.println("\nNumber of items Validated:");
			String key, num;
			for(Iterator<String> iter = aMap.keySet().iterator();iter.hasNext();) {
				key = iter.next();
				num = aMap.get(key);
				this.logFileWriter.println("   " + key + ": " + num+ " items validated.");
			}
			
		}
	
	}

    // ////////////////////////////////////////////////////////////////////
    private void cleanUpSavedSet(BsavedSet savedSet) throws Exception {
    	
		// Only saved sets flagged temporary (indicator 1) are deleted. All others are kept.
		if (savedSet != null && savedSet.getTemporaryInd() != null && savedSet.getTemporaryInd().intValue() == 1) { 
			SavedSetFacade.getNewInstance().deleteSavedSet(savedSet, bsession);
		}
    }

	/** 
	 * Validates the items of every repository in the import config and records the job outcome.
	 * @param theBHisory
	 * @param savedSet
	 * @param ic
	 * @param bsession
	 * @return false when the job was aborted, true otherwise
	 * @throws CatalogException
	 */
	public boolean validateExchangeTemplateJob(BjobHistory theBHisory, BsavedSet savedSet, BimportConfig ic, Bsession bsession) throws CatalogException{
		logger.log(Level.INFO, "Enter");

		// Each repository is fetched once with this row window, from row 1 to row 10000. No
		// further page is requested.
		int endRow = 10000;
		int startRow = 1;
		boolean result = true;


		List<BpendingRequest> prList = null;
		List<BtextSearchConfig> tscList = null;
		BtextSearchConfig linkTsc = null, stateTsc = null;
		boolean doTextMarkUp = false;
		SearchCriteria singleFilter = null;
		SortCriteria singleSort = null;
		BuserPreference userPref = null;
		boolean includeAllDynAttr = true;
		int getTotalInd = 0;

		boolean fromRestApi =false; 
		boolean doCheckDynamicAttr = true;
		boolean bulkRuleValidation = true;


		SearchOption searchOption = new SearchOption();
  		searchOption.setIncludeLangAttr(true);
  		searchOption.setItemIdOnly(false);


		CustomRepositoryItemList repoList = null;

		HashMap<String, String> numItemsValidatedMap = new HashMap<String, String>();  
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;

		// This runs before the try block, so a failure here happens before any session or
		// connection is opened.
		checkForNullHistory(theBHisory);



		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;

		
		try{

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();


			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			initializeExchangeTemplateJobSettings(theBHisory, conn);

			recordJobOptions (logFileWriter, theBHisory.getBjob(), savedSet, ic, bsession);

			String icName = ic.getName();
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.start", bsession), Calendar.getInstance().getTime(), icName));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.start", bsession), Calendar.getInstance().getTime(), icName));


			// Abort is checked once, before any repository is processed. The finally block still
			// closes the session and connection on this early return.
			if (checkAbortStatus()){
				logger.log(Level.FINE, "abort after updating history status");
				historyVO.setStatus(EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT);
				updateValidationHistoryStatus(null, false);

				return false;
			}

			int numRepos = ic.getBimportConfigDetails().size();

			// validate each repository of the import config in order
			for(int i = 1; i<= numRepos; i++){
				BimportConfigDetail icd = icFacade.getOrderedRepoImportConfig(ic, i);

				Long repoId = icd.getBmasterRepository().getMasterRepositoryId();
				MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repoId, bsession);



				masterDetailObject = repositoryFacade.getMasterDetail(repoId, bsession);

				// The same master detail is loaded twice: once under the user's session and once
				// under the system user session, held in systemMdo.
				systemMdo = repositoryFacade.getMasterDetail(repoId, DataAccessHelper.getSystemUserSession());


				repositoryId = repoId;

				masterDetailObject.setAttrValidationRuleMap(null);
				masterDetailObject.setBulkRuleList(null);





				// get the attribute security map
				attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(repoId, 0, bsession);                     

				initialize();
				initializeSummaryMap(masterDetailObject);


				BaseCatalog bc = CatalogFactory.getInstance().
				getCatalog(mro.getMasterRepository().getBprofile(),
						bsession);
				writeLog(new StringBuilder("Validate: ")
				.append(mro.getMasterRepository().getName()).toString());

				int numValidated = 0;




				// do bulk rule validation...
				if(bulkRuleValidation){
					logger.log(Level.INFO, new StringBuilder().append(ic.getName()).append("- Start applyBulkRules").toString());
					// The bulk-rule phase is persisted as its own status. Status goes back to
					// running only after doBulkRuleValidation returns.
					status = EPIMConstants.VALIDATION_JOB_BULK_RULES_RUNNING;
					updateValidationHistory(session, false, false);
					try{
						doBulkRuleValidation(savedSet, null, jobId,  validateAtLevel, session);
						status = EPIMConstants.VALIDATION_JOB_RUNNING;
						updateValidationHistory(session, false, false);
					}catch(Exception ee){
						ee.printStackTrace();
						logger.severe(ee.getMessage());
						status = EPIMConstants.VALIDATION_JOB_ERROR;
						updateValidationHistory(session, false, false);
						Object[] vargs = {};
						throw new CatalogException("catalog.validator",
								"catalog.error.validation",
								vargs,
								bsession);
					}
					logger.log(Level.INFO, new StringBuilder().append(ic.getName()).append("- finish applyBulkRules ").toString());

				}

				List<BsavedSet> savedSetList = null;

				// With no saved set, a null list is passed and the item list is not limited to a
				// saved set.
				if (savedSet != null) {
					savedSetList = new ArrayList<BsavedSet>();
					savedSetList.add(savedSet);
				}


				// get the list of items to be validated
				repoList = repositoryDataFacade.getUserItemList(mro,
						bc,
						mro.getMasterRepository().getBprofile().getProfileId(),
						userPref,
						includeAllDynAttr,
						savedSetList, prList, tscList, linkTsc, stateTsc, doTextMarkUp,
						singleFilter, singleSort,  getTotalInd, startRow, endRow,  attrSecurityMap, searchOption, bsession, fromRestApi);



				if(repoList!=null && repoList.getItems()!=null && repoList.getItems().size()>0){
					Iterator iter = repoList.getItems().iterator();

					while(iter.hasNext()){
						CustomRepositoryItem cri = (CustomRepositoryItem)iter.next();




						// A failure on one item is logged at FINE and skipped. That item is not
						// counted in numValidated, and the loop goes on with the next item.
						try{
							int validationCode = 2;
							// This local buffer hides the field of the same name. It is new for
							// each item, so one item's messages never carry over into the next
							// item's report.
							StringBuffer errorMessages = new StringBuffer();
							validateItemData(validationCode, doCheckDynamicAttr, cri, session, true, false);

							// Only items flagged with errors are written to the log. Items without
							// errors are still counted.
							if(cri.getHasErrorInd()!=null && cri.getHasErrorInd() > 0){
								composeErrorMessages(cri, masterDetailObject, errorMessages);
								writeValidationErrors(cri, errorMessages);
							}
							numValidated++;

						}catch(Exception e){
							e.printStackTrace();
							logger.log(Level.FINE, new StringBuilder("exception msg = ").append(e.getMessage()).toString());
						}


					}
				}

				// The count is keyed by repository name. If two repositories share a name, the
				// later count replaces the earlier one. An empty or null item list still records
				// "0".
				numItemsValidatedMap.put(mro.getMasterRepository().getName(), new StringBuilder().append(numValidated).toString());



				logger.log(Level.FINE, new StringBuilder("Loop end at startRow = ").append(startRow).toString());


				logger.log(Level.FINE, "flush log");
				flushLog();



			}

			cleanUpSavedSet(savedSet);

			historyVO.setStatus(EPIMConstants.VALIDATION_JOB_COMPLETED);
			session.saveOrUpdate(historyVO);

			writeValidatedCounts(numItemsValidatedMap);
			// The job is detached before the flush, so the flush does not write this copy, and
			// setJobStatus can attach the instance it loads without two copies of the same job in
			// one session.
			session.evict(theBHisory.getBjob());
			session.flush();

			// This runs after the history is saved and flushed. It commits in its own transaction,
			// so the job row changes only once the whole loop has finished.
			setJobStatus(session);
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.end", bsession), Calendar.getInstance().getTime(), icName));
			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.end", bsession), Calendar.getInstance().getTime(), icName));

			logger.log(Level.FINE, "flush log");
			flushLog();

			logger.log(Level.FINE, "close log");
			closeLog();


		}catch(CatalogException ex){
			historyVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
			updateValidationHistoryStatus(null, false);
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.validate.failed", bsession), ex);
			result = false;

			// write to log file
			writeLog(new StringBuilder(String.valueOf(env.getMessageByLocale("catalog.validate.failed", bsession)))
			.append("  EXCEPTION: ").append(formatErrorMessage(ex))
			.toString());

			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validate.processed", bsession)
					, String.valueOf(historyVO.getProcessingCount()), String.valueOf(historyVO.getTotalItems())));


			closeLog();

			Object[] vargs = {};
			throw new CatalogException("catalog.validator",
					"catalog.error.validate",
					vargs,
					ex,bsession);
		}catch(Exception ex){
			ex.printStackTrace();
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.clone.failed", bsession), ex);
			result = false;

			// write to log file
			writeLog(new StringBuilder(String.valueOf(env.getMessageByLocale("catalog.clone.failed", bsession)))
			.append("  EXCEPTION: ").append(formatErrorMessage(ex))
			.toString());
			

			writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validate.processed", bsession)
					, String.valueOf(historyVO.getProcessingCount()), String.valueOf(historyVO.getTotalItems())));


			closeLog();
			Object[] vargs = {};
			throw new CatalogException("catalog.validator",
					"catalog.error.validate",
					vargs,
					ex,bsession);
		}finally{
			// Both resources are closed only if local, and close failures are swallowed so they
			// cannot hide the exception being thrown.
			try{
				if(chSession!=null)
					chSession.closeIfLocal();
			}catch(Exception ee){}

			try{
				if(customConnection!=null)
					customConnection.closeIfLocal();
			}catch(Exception ee){}


		}
		logger.log(Level.INFO, "Exit");
		return result;

	}

	/**
	 * Sets the job status to 1, clears its batch flag and next execution time,
	 * unless the status is already 1.
	 * @param session
	 * @throws Exception
	 */
	private void setJobStatus(Session session) throws Exception {
		Bjob job = jobsFacade.getJob(jobId, bsession);


		// A job with a null status, or a status already at 1, is left unchanged and no transaction
		// is opened.
		if(job.getStatus()!=null && job.getStatus().intValue()!=EPIMConstants.JOB_STATUS_DONE){
			job.setStatus(new Long(EPIMConstants.JOB_STATUS_DONE));
			job.setBatchInd(new Long(0));
			job.setNextExecutionTime(null);

			Transaction trx = session.beginTransaction();
			session.saveOrUpdate(job);
			trx.commit();
		}
	}

	/**
	 * This can return null, and the callers then append the text "null" to the log line.
	 */
	private static String formatErrorMessage(Exception ex){
		return ex.getMessage();

	}

	private void composeErrorMessages(CustomRepositoryItem itemData, MasterDetailObject mdo, StringBuffer errorMessages)throws Exception{

		for(Iterator iter1 = mdo.getFormatAttrMap()
		.getKeyList()
		.iterator(); iter1.hasNext();) {

			
			Long formatAttrId = (Long) iter1.next();



			BformatAttr attr = mdo.getFormatAttrMap()
			.get(formatAttrId);

			// Item values are keyed by "F_" plus the format attribute id, so id 42 looks up
			// "F_42".
			String itemDataKey = new StringBuilder("F_")
			.append(formatAttrId.toString())
			.toString();

			CustomFormatAttrValue cfa = null;

			if(itemData.getItemMap().containsKey(itemDataKey)){

				cfa = itemData.getItemMap()
				.get(itemDataKey);
			}

			if(cfa != null){

				if((cfa!=null)&&(cfa.getErrorList()!=null&&cfa.getErrorList().size()>0)){


					Long ruleLevel = null;
					String ruleLabel = "";



					for(int i=0;i<cfa.getErrorList().size();i++){

						// rule level defaults to 5 when missing
						try{
							ruleLevel = cfa.getErrorRuleLevelList().get(i);

							if(ruleLevel==null){

								ruleLevel = new Long(5);
							}
						}catch(Exception e){

							ruleLevel = new Long(5);
						}

						ruleLabel = 
							reportValidationLevelIdToLebelMap.get(ruleLevel.toString());

						// If no label is mapped for the level, a generated one is used instead, so
						// level 5 becomes "Level_5".
						if(ruleLabel == null || ruleLabel.equals("")){

							ruleLabel = new StringBuilder()
							.append("Level_")
							.append(ruleLevel.toString())
							.toString();
						}

						// Each error adds "label - message; ". For example, two errors at level 5
						// with no mapped label give "Level_5 - A; Level_5 - B; ".
						errorMessages.append(new StringBuilder()
						.append(ruleLabel)
						.append(" - ")
						.append(cfa.getErrorList().get(i))
						.append("; ")
						.toString());

					}
				}
			}



		}


	}

	private void writeValidationErrors(CustomRepositoryItem cri, StringBuffer errorMessages) throws Exception{

		// A header line naming the item is written first, then all of the item's composed messages
		// on the next line.
		writeLog(new StringBuilder(String.valueOf(MessageHelper.formatMessage
				(env.getMessageByLocale("catalog.validation.critical", bsession)
						, getItemIdentifier(cri))))
						.append(CRLF)
						.append(errorMessages.toString())
						.toString());
	}

	/**
	 * Only options 0 and 1 build a config, and any other value returns null. The two options
	 * differ only in the default value of the second attribute.
	 */
	private BtextSearchConfig constructTscForJob(int validationJobOption){

		BtextSearchConfig tsc = null;

		if (validationJobOption == 1){

			logger.log(Level.INFO, "Validate both errored or unvaliadted items");

			tsc = new BtextSearchConfig();
			// The ids are negative and counted down from the current time, so the two attributes
			// get distinct ids. With a time of 1000 they would be -1000 and -1001.
			long newTextSearchConfigAttrId = -1 * System.currentTimeMillis(); 

			tsc.setAndOrInd(new Long(1L));

			BtextSearchConfigAttr tsca1 = new BtextSearchConfigAttr();
			tsca1.setTextSearchConfigAttrId(new Long(newTextSearchConfigAttrId--));
			tsca1.setItemStateColumn(new Long(-100L));

			tsca1.setSearchTypeCode(new Long(18L));
			tsca1.setSynonymInd(new Long(0L));

			BtextSearchConfigAttr tsca2 = new BtextSearchConfigAttr();
			tsca2.setTextSearchConfigAttrId(new Long(newTextSearchConfigAttrId--));
			tsca2.setItemStateColumn(new Long(-100L));

			tsca2.setSearchTypeCode(new Long(20L));
			tsca2.setDefaultValue("(1,2,3)");
			tsca2.setSynonymInd(new Long(0L));

			HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
			textSearchConfigAttrsHashSet.add(tsca1);
			textSearchConfigAttrsHashSet.add(tsca2);

			tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);

		}else if(validationJobOption == 0){
			logger.log(Level.SEVERE, "Validate only unvalidated items");
			tsc = new BtextSearchConfig();
			long newTextSearchConfigAttrId = -1 * System.currentTimeMillis(); 

			tsc.setAndOrInd(new Long(1L));

			BtextSearchConfigAttr tsca1 = new BtextSearchConfigAttr();
			tsca1.setTextSearchConfigAttrId(new Long(newTextSearchConfigAttrId--));
			tsca1.setItemStateColumn(new Long(-100L));

			tsca1.setSearchTypeCode(new Long(18L));
			tsca1.setSynonymInd(new Long(0L));

			BtextSearchConfigAttr tsca2 = new BtextSearchConfigAttr();
			tsca2.setTextSearchConfigAttrId(new Long(newTextSearchConfigAttrId--));
			tsca2.setItemStateColumn(new Long(-100L));

			tsca2.setSearchTypeCode(new Long(20L));
			tsca2.setDefaultValue("(2)");
			tsca2.setSynonymInd(new Long(0L));

			HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
			textSearchConfigAttrsHashSet.add(tsca1);
			textSearchConfigAttrsHashSet.add(tsca2);

			tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);

		}
		return tsc;	
	}

	/**
	 * Prepares a validation job and sends its item ids as batch messages to be validated.
	 */
	@Override
	public boolean validateMultiThreadJob(BjobHistory validationHistoryVO, CustomValidationOptions options, MasterDetailObject masterDetailObject) throws CatalogException {		
		logger.log(Level.INFO, "Enter");
		int jobOption = 2;
		int jobType = 0;
		int jobRecords = 4;
		String savedSetName = null;
		boolean fromSyncIn = false;
		boolean doDynamicAttrCheck = false;
		boolean doLogFileWrite = true;
		int validateAtLevel = 1;
		long doCorrectionFileTypeCode = 0;
		long curReportValidationLevel = this.defReportValidationLevel;
		if (options != null){
			jobOption = options.getJobOption();
			jobType = options.getJobType();
			jobRecords = options.getJobRecords();
			savedSetName = options.getSavedSetName();
			fromSyncIn = options.getFromSyncIn();
			doDynamicAttrCheck = options.getDoDynamicAttrCheck();
			doLogFileWrite = options.getDoLogFileWrite();
			validateAtLevel = options.getValidateAtLevel();
			doCorrectionFileTypeCode = options.getDoCorrectionFileTypeCode();
			curReportValidationLevel = options.getReportValidationLevel();
		}
		boolean result = true;
		
		this.validationJobOption = jobOption;
		this.validationJobType = jobType;
		this.buildCorrectionFileTypeCode = doCorrectionFileTypeCode;
		this.reportValidationLevel = curReportValidationLevel;
		
		new CatalogSyncInEngine(this.bsession);
		Bsession thisJobUserSession = this.bsession;
		// Falls back to this.bsession when the lookup returns null or throws. Any exception,
		// including one from a null validationHistoryVO, is only printed here, so the argument
		// check below still runs. The job user session scopes the item count and the item id
		// query, while messages and logs keep using bsession.
		try{
		    Bsession JobUserSession = CatalogSyncInEngine.getJobUserSession(this.bsession, validationHistoryVO.getBjob());
		    if(JobUserSession != null){
		    	thisJobUserSession = JobUserSession;
		    }
		}catch(Exception ee){
			ee.printStackTrace();
		}
		
		
		// Sync-in jobs never build a correction file. This runs after the field was set from the
		// options, so it overrides them, and the zero is what reaches the job settings.
		if(fromSyncIn)
			buildCorrectionFileTypeCode = 0;
		long jobStartTime = System.currentTimeMillis();
		ItemIdPager pager = null;
		// A job id and a master repository id are required. Without them the status becomes ERROR
		// and the call fails before any resource is opened.
		if (validationHistoryVO == null || validationHistoryVO.getBjob() == null || validationHistoryVO.getBjob().getJobId() == null
				|| !(masterDetailObject != null && masterDetailObject.getMasterRepository() != null && masterDetailObject.getMasterRepository().getMasterRepositoryId() != null) ) {
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.error.validation", bsession));
			result = false;
			status = EPIMConstants.VALIDATION_JOB_ERROR;
			Object[] vargs = {};
			throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, bsession);
		} else {
			// Declared outside the try so the finally block can release whichever of them was
			// created.
			CustomHibernateSession chSession = null;
			CustomDbConnection customConnection = null;
			JMSConnectionCustomObj jmsConnectionCustomObj = null;
			try {
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
	
				factory = DataAccessManager.getFactory();
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				
				status = EPIMConstants.VALIDATION_JOB_RUNNING;
				
                this.masterDetailObject = masterDetailObject;
                this.validationHistoryVO = validationHistoryVO;
                
                this.repositoryId = masterDetailObject.getMasterRepository().getMasterRepositoryId();
                
				BsavedSet savedSet = retrieveSavedSet(savedSetName, repositoryId, bsession);
				
				initialize();
				this.initializeCatalogProperties(session, conn, fromSyncIn, validationHistoryVO.getBjob().getJobId(), options.getOutputFileFormat());

				// Abort before counting: the history is updated and false is returned, and the
				// finally block still closes what was opened.
				if(checkAbortStatus()) {
					logger.log(Level.FINE, "abort after updating history status");
					updateValidationHistoryStatus(session, fromSyncIn);
					return false;
				}

				recordOptions(logFileWriter, validationHistoryVO.getBjob(), jobOption, jobType, jobRecords, savedSetName, doDynamicAttrCheck, doLogFileWrite, validateAtLevel);

				// The same start message goes to the server log and to the job log file.
				logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.start", bsession), loggerDF.format(Calendar.getInstance().getTime()), getRepositoryName(), getFormatTypeName()));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.start", bsession), loggerDF.format(Calendar.getInstance().getTime()), getRepositoryName(), getFormatTypeName()));
				
				// The fallback of -1 only affects log text, since the ids were checked above.
				long loggingJobId = (validationHistoryVO != null && validationHistoryVO.getBjob() != null && validationHistoryVO.getBjob().getJobId() != null ? validationHistoryVO.getBjob().getJobId() : -1);
				long timingEvent1 = System.currentTimeMillis();
				logger.log(Level.INFO, "" + loggingJobId + "- Calling preLoadCodeSetDetails");
				preLoadCodeSetDetails(session);
				long timingEvent2 = System.currentTimeMillis();
				logger.log(Level.INFO, "" + loggingJobId + "- Return from preLoadCodeSetDetails " + (timingEvent2 - timingEvent1) + "ms.");
				
				BtextSearchConfig tsc = null;
				// These lines only log. A jobRecords of 5 with a saved set is logged as a
				// saved-set run and 4 as all items; the selection itself comes from savedSet and
				// the search config built from jobOption.
				if (jobRecords == 5 && savedSet != null) {
					logger.log(Level.INFO, "Validate items from savedSet: " + savedSet.getName());
				} else if (jobRecords == 4) {
					logger.log(Level.INFO, "Validate all items");
				}

				tsc = constructTscForJob(jobOption); 
				
				timingEvent1 = System.currentTimeMillis();
				logger.log(Level.INFO, "" + loggingJobId + "- Calling get the total count");
				// Shadows the totalItems field, which is only assigned when items exist; on the
				// empty path the field keeps its previous value.
				long totalItems = RepositoryDataFacade.getNewInstance().getTotalCount(masterDetailObject, null, savedSet, tsc, thisJobUserSession);
				timingEvent2 = System.currentTimeMillis();
				logger.log(Level.INFO, "" + loggingJobId + "- Return from get the total count " + (timingEvent2 - timingEvent1) + "ms.");
				
				if(checkAbortStatus()) {
					logger.log(Level.FINE, "abort after updating history status");
					updateValidationHistoryStatus(session, fromSyncIn);
					try{
						logger.log(Level.INFO, "close cursor");	
						repDataFacade.closeOpenCursor(bsession);
					}catch(CatalogException ee){
						//don't take action
					}
					return false;
				}
				
				// With no items the job completes at once, with no pager, temp table or batch
				// messages.
				if(totalItems > 0) {
					logger.log(Level.INFO, "totalItems=" + totalItems);
					this.totalItems = totalItems;
					validationHistoryVO.setTotalItems(new Long(totalItems));
					validationHistoryVO.setProcessingCount(new Long(processedItem));
					updateValidationHistoryStatus(session, fromSyncIn);

					
					logger.log(Level.INFO, "Store validtion job settings");
					// Handed to the job settings empty.
					HashMap<Long, HashMap<String, BcodeSetDetail>> codeSetDetailLookupMap = new HashMap<Long, HashMap<String, BcodeSetDetail>>();
	
					// Must be decided before the settings are stored below, which record it.
					this.applyBulkRules = determineIfApplyBulkRules();
					
					// Shadows the jobId field.
					Long jobId = validationHistoryVO.getBjob().getJobId();
					
                    validationUserPref = getUserPrefForValidation(session);
					
					// Every per-job setting is registered under the job id here, before the first
					// batch message is sent below. doDynamicAttrCheck is stored as passed in, and
					// clearing it later for a repository without dynamic attribute controllers
					// does not change the stored value.
					ValidationJobSetting.getInstance().setValidationJobSetting(validationHistoryVO.getBjob().getJobId(), validationHistoryVO,
						masterDetailObject, logFileWriter, new Integer(validationJobOption), new Integer(validationJobType), fromSyncIn,
						codeSetDetailLookupMap, doDynamicAttrCheck, this.applyBulkRules, buildCorrectionFileTypeCode, this.reportValidationLevel, validationUserPref);
					ValidationJobSetting.getInstance().setOptions(jobId, options);	
					ValidationJobSetting.getInstance().setCsvHeader(jobId, csvHeaderMap);
					ValidationJobSetting.getInstance().setCsvLogFileWriter(jobId, csvLogFileWriter);
					ValidationJobSetting.getInstance().setDoLogFileWrite(jobId, doLogFileWrite);
					ValidationJobSetting.getInstance().setValidateAtLevel(jobId, validateAtLevel);
					ValidationJobSetting.getInstance().setAttrValidationRuleHash(jobId, attrValidationRuleHash);
					ValidationJobSetting.getInstance().setNormalizationRuleList(jobId, normalizationRuleList);
					ValidationJobSetting.getInstance().setBulkRuleList(jobId, bulkRuleList);
					ValidationJobSetting.getInstance().setThisDateTimeFormat(jobId, this.thisDateTimeFormat);
					ValidationJobSetting.getInstance().setThisDateFormat(jobId, this.thisDateFormat);
					ValidationJobSetting.getInstance().setValidDateFormatsMap(jobId, this.validDateFormatsMap);
					ValidationJobSetting.getInstance().setValidTimestampFormatsMap(jobId, this.validTimestampFormatsMap);
					ValidationJobSetting.getInstance().setValidYearFormatsMap(jobId, this.validYearFormatsMap);
					ValidationJobSetting.getInstance().setSummaryAttrListMap(jobId, this.summaryAttrListMap);
					
					// get values for dynamic attr controllers and store them with the validation job settings
					if (doDynamicAttrCheck == true) {
						boolean repoHasDAC = repoHasDynamicAttrController(masterDetailObject, bsession, session);
						if (repoHasDAC) {
							// preload the dynamic association values
				            timingEvent1 = System.currentTimeMillis();
				            if (masterDetailObject.getDynamicControlAttr() != null && masterDetailObject.getDynamicControlAttr().getBdynAssoc() != null) {
				            	logger.info(" ====Validate==== - Start loading up Tax dynamicAssoc objects and mappings jobId = " + loggingJobId);
				            	long dynamicControlAttrTime = System.currentTimeMillis();
				            	
				            	// The map is only used for the size in the log lines, and a null
				            	// map is logged as size 0.
				            	HashMap<String, ArrayList<String>> dynAssocMap = DataCacheManager.getDynamicAssocMap(this.profile.getProfileId(), masterDetailObject.getDynamicControlAttr(), this.bsession);
				            	ValidationJobSetting.getInstance().addDynAssoc(validationHistoryVO.getBjob().getJobId(), masterDetailObject.getDynamicControlAttr().getBdynAssoc());
				            	if(dynAssocMap != null){
				            		logger.info("  ====Validate==== - END loading up Tax dynamicAssoc objects and mappings jobId = " + loggingJobId + " BdynAssoc Name = " + masterDetailObject.getDynamicControlAttr().getBdynAssoc().getName() + " dynAssocMap size = " + dynAssocMap.size() + " PTime = " + (System.currentTimeMillis() - dynamicControlAttrTime));
				            	}else{
				            		logger.info(" ====Validate==== - END loading up Tax dynamicAssoc objects and mappings jobId = " + loggingJobId + " BdynAssoc Name = " + masterDetailObject.getDynamicControlAttr().getBdynAssoc().getName() + " dynAssocMap size is " + 0 + " PTime = " + (System.currentTimeMillis() - dynamicControlAttrTime));
				            	}
				            	ProfileFacade.getInstance().getCodeSetDetailMap(masterDetailObject.getDynamicControlAttr().getBcodeSet().getCodeSetId(), false, bsession);
				            } else if (masterDetailObject.getDynamicControlAttr() != null) {
				            	logger.severe(" ====Validate==== - Start loading up Tax dynamicAssoc objects and mappings jobId = " + loggingJobId + " DynamicControlAttr name = " + masterDetailObject.getDynamicControlAttr().getName() + " no BdynAssoc assigend ");
				            }
							
							// load the non-taxonomy dynamic control attributes
				            List<BformatAttr> nonTaxonomyDynamicControlAttrList = masterDetailObject.getNonTaxonomyDynamicControlAttrList();
				            BformatAttr nonTaxDynCtrlAttr = null;
				            if((nonTaxonomyDynamicControlAttrList != null) && ( nonTaxonomyDynamicControlAttrList.size() > 0)){
				            	
				            	Iterator<BformatAttr> iter0 = nonTaxonomyDynamicControlAttrList.iterator();
				            	while(iter0.hasNext()){				            		
				            		nonTaxDynCtrlAttr = iter0.next();
				            		
				            		// Null entries in the list are skipped.
				            		if(nonTaxDynCtrlAttr == null){ continue; }
				            		
					            	logger.info(" ====Validate==== - Start loading up nonTaxDynCtrlAttr dynamicAssoc objects and mappings jobId = " + loggingJobId);
					            	long dynamicControlAttrTime = System.currentTimeMillis();
					            	
					            	HashMap<String, ArrayList<String>> dynAssocMap = DataCacheManager.getDynamicAssocMap(profile.getProfileId(), nonTaxDynCtrlAttr, bsession);
					            	ValidationJobSetting.getInstance().addDynAssoc(validationHistoryVO.getBjob().getJobId(), nonTaxDynCtrlAttr.getBdynAssoc());
					            	if(dynAssocMap != null){
					            		logger.info("  ====Validate==== - END loading up nonTaxDynCtrlAttr dynamicAssoc objects and mappings jobId = " + loggingJobId + " BdynAssoc Name = " + nonTaxDynCtrlAttr.getBdynAssoc().getName() + " dynAssocMap size = " + dynAssocMap.size() + " PTime = " + (System.currentTimeMillis() - dynamicControlAttrTime));
					            	}else{
					            		logger.info(" ====Validate==== - END loading up nonTaxDynCtrlAttr dynamicAssoc objects and mappings jobId = " + loggingJobId + " BdynAssoc Name = " + nonTaxDynCtrlAttr.getName() + " dynAssocMap size is " + 0 + " PTime = " + (System.currentTimeMillis() - dynamicControlAttrTime));
					            	}
					            	
					            	ProfileFacade.getInstance().getCodeSetDetailMap(nonTaxDynCtrlAttr.getBcodeSet().getCodeSetId(), false, bsession);
				            	}
				            }
				            timingEvent2 = System.currentTimeMillis();
							logger.log(Level.INFO, "" + loggingJobId + "- finish loading up dynamicAssoc objects " + (timingEvent2 - timingEvent1) + "ms.");
						}else{
							// the rep has no DAC, so turn doDynamicAttrCheck to false
							doDynamicAttrCheck = false;
						}
					}
					
					// Built before bulk rules run; the pager executes it below.
					String queryStr = RepositoryDataFacade.getNewInstance().getItemIdQueryStringForBatchJob(masterDetailObject, null, savedSet, tsc, null, null, null, null, thisJobUserSession);
					
					
					if(applyBulkRules == true){					
						timingEvent1 = System.currentTimeMillis();
						logger.log(Level.INFO, "" + loggingJobId + "- Start applyBulkRules");
						// The history shows the bulk-rule phase while it runs. On success it
						// returns to RUNNING; on any failure ERROR is written before the exception
						// leaves.
						status = EPIMConstants.VALIDATION_JOB_BULK_RULES_RUNNING;
						updateValidationHistory(session, fromSyncIn, false);					
						BsavedSet bulkSavedSet = null;
						try{
							doBulkRuleValidation(savedSet, null, jobId, validateAtLevel, session);
							// Registered only after doBulkRuleValidation returns, so the table
							// name is read as that call left it.
							ValidationJobSetting.getInstance().setBulkRuleTableName(jobId, bulkRuleTableName);
							status = EPIMConstants.VALIDATION_JOB_RUNNING;
							updateValidationHistory(session, fromSyncIn, false);
						}catch(CatalogException ce){
							ce.printStackTrace();
							status = EPIMConstants.VALIDATION_JOB_ERROR;
							updateValidationHistory(session, fromSyncIn, false);						
							throw ce;
						}catch(Exception ee){
							ee.printStackTrace();
							logger.severe(ee.getMessage());						
							status = EPIMConstants.VALIDATION_JOB_ERROR;
							updateValidationHistory(session, fromSyncIn, false);
							Object[] vargs = {};
							throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, bsession);
						}finally{
							if(bulkSavedSet != null){
								savedSetFacade_.deleteSavedSet(bulkSavedSet, bsession);											
							}
						}
						timingEvent2 = System.currentTimeMillis();
						logger.log(Level.INFO, "" + loggingJobId + "- finish applyBulkRules " + (timingEvent2 - timingEvent1) + "ms.");
					}
					// create additional table for the status update
					if(!doDynamicAttrCheck){
						statusTmpTableName = this.createStatusTempTable(jobId);
						ValidationJobSetting.getInstance().setStatusTmpTableName(jobId, statusTmpTableName);
					}
					// The pager reads item ids over the same JDBC connection in pages of
					// PAGE_SIZE, and the loop below stops at the first empty page.
					pager = new ItemIdPager(conn, queryStr, PAGE_SIZE, jobId.longValue());
					logger.log(Level.INFO, "validate query : " + queryStr);
					pager.executeQuery();
					int startRow = 1;
					int endRow = PAGE_SIZE;
	
					long batchId = 0; // sync-in continues numbering from the last stored batch
					if(fromSyncIn == true){
						batchId = SyncInJobSetting.getInstance().getLastBatchNum(jobId);
					}else{
						batchId = 0;
					}
	
					ArrayList<Long> itemList = null;
					boolean done = false;
					int fetchCount = 0;
	                logger.log(Level.FINE, "Start loop through batches");
	                
	                // One JMS connection serves every batch of this job and is closed in the
	                // finally block.
	                jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
					while(!done ){
						itemList = pager.getNextPage();
						fetchCount = itemList.size();
						
						if (fetchCount == 0) {
							done = true;
							logger.log(Level.FINE, "no more item to process.");
							break;
						} else {
							logger.log(Level.FINE, "loop startRow" + startRow);
						}
						// Numbering starts at 1 for a new job. A sync-in job continues from the
						// stored number, so a last batch of 7 gives batch 8 next.
						batchId++;
						logger.log(Level.FINE, "Send notification of batchid=" + batchId);
						JobsFacade.getInstance().sendBatchMessage(validationHistoryVO.getBjob().getJobId(), 3, new Long(batchId),  itemList, this.bsession, jmsConnectionCustomObj);
						startRow = endRow + 1;
						endRow += PAGE_SIZE;
						// startRow is the first row of the next page, not a count. After batch 1
						// with a page size of 5000 it reads 5001.
						logger.log(Level.FINE, "Processed " + batchId + " batches with " + startRow  + " items out of " + totalItems + " items");
						// Checked after each send, so an abort stops only the batches not yet
						// sent. Errors from aborting the job settings are ignored.
						if (checkAbortStatus()) {
	                        try {
	                            ValidationJobSetting.getInstance().abort(validationHistoryVO.getBjob().getJobId());
	                        } catch (Exception ex) {
	                        }
	                        // An abort after at least one batch was sent returns true, unlike the
	                        // earlier abort checks. It skips storing the last batch number and the
	                        // closing log lines below.
	                        return true;
						}
					}
					// Stored for every job, not only sync-in ones. The long is narrowed to int, so
					// a number above Integer.MAX_VALUE would wrap.
					SyncInJobSetting.getInstance().setLastBatchNum(jobId, new Long(batchId).intValue());
				
	                logger.log(Level.FINE, "Loop end at startRow = " + startRow);
	               	
	                logger.log(Level.FINE, "flush log");
	                logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession), loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId), String.valueOf(System.currentTimeMillis()-jobStartTime)));
	                writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession), loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId), String.valueOf(System.currentTimeMillis()-jobStartTime)));
	                // The log is flushed but left open on this path; the same logFileWriter was
	                // handed to the job settings above.
	                flushLog();

				}else{
					status = EPIMConstants.VALIDATION_JOB_COMPLETED;
					validationHistoryVO.setStatus(EPIMConstants.VALIDATION_JOB_COMPLETED);
					
					if (this.buildCorrectionFileTypeCode > 0 ){
						try{
							// The name joins the repository id and job id, so repository 12 and
							// job 345 give "corrections_12_345". A failed delete is only logged,
							// and the job still completes.
							String corrrectionFileName = "corrections_" + String.valueOf(this.repositoryId) + "_" + validationHistoryVO.getBjob().getJobId();
							validationHistoryVO.setFilename(null);
							String correctionFilePath = FileUtility.getValidPathString(getOutputPath()) + FileUtility.getValidPathString(corrrectionFileName);
							FileUtility.deleteFile(correctionFilePath);
						}catch(Exception ee){
							logger.severe("Error delting correction path", ee);
						}
					}
					
					// Both counts come from the local total, which is zero here.
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), new Long(totalItems)));
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), new Long(totalItems), new Long(totalItems)));
					flushLog();
					updateValidationHistoryStatus(session, fromSyncIn);
					logger.log(Level.FINE, "flush log");
					flushLog();
					logger.log(Level.FINE, "close log");
					closeLog();	
					// Returns false although the job is COMPLETED; only the path that sends at
					// least one batch returns true.
					result = false;
				}
			} catch(CatalogException ex) {
				ex.printStackTrace();
				logger.log(Level.SEVERE, env.getMessageByLocale("catalog.validation.failed", bsession), ex);
				result = false;
				status = EPIMConstants.VALIDATION_JOB_ERROR;
				writeLog(env.getMessageByLocale("catalog.validation.failed", bsession));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), String.valueOf(getTotalItems())));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), String.valueOf(getInvalidItems()), String.valueOf(getErrors())));
				closeLog();
				Object[] vargs = {};
				throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, ex, bsession);				
			} catch (Exception ex) {
				ex.printStackTrace();
				logger.log(Level.SEVERE, env.getMessageByLocale("catalog.validation.failed", bsession), ex);
				result = false;
				status = EPIMConstants.VALIDATION_JOB_ERROR;
				writeLog(env.getMessageByLocale("catalog.validation.failed", bsession));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), String.valueOf(getTotalItems())));
				writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), String.valueOf(getInvalidItems()), String.valueOf(getErrors())));
				closeLog();
				Object[] vargs = {};
				throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, ex, bsession);				
			} finally { 
				try{
					logger.log(Level.INFO, "close cursor");	
					repDataFacade.closeOpenCursor(bsession);
					if (chSession != null){
                        try {
                            chSession.closeIfLocal();
                        } catch (Exception ex) {
                            //swallow
                        }
					}
					if (pager != null) {
					    try {
					        pager.cleanUp(); 
					    }catch (Exception ex){
					    }
					}
					if (customConnection != null){
                        try {
                            customConnection.closeIfLocal();
                        } catch (Exception ee) {
                            //swallow
                        }
					}
				}catch(CatalogException ce){
					//don't take action
				}
				if (jmsConnectionCustomObj != null){
					try {
						JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
					}catch (Exception ex) {
					}
				}
			}
		}
		logger.log(Level.INFO, "Exit");
		return result;
	}

	/**
	 * Returns true only when the facade check has marked the attribute as retrieved and has set a
	 * non-null controlling attribute.
	 */
	private boolean repoHasDynamicAttrController(MasterDetailObject mdo, Bsession bsession, org.hibernate.Session session) throws Exception {
		boolean retVal = false;
		repFacade.checkForDynamicAttrControl(mdo, bsession, session);
		if (mdo.getDynamicControlAttrRetrieved() && mdo.getDynamicControlAttr() != null)
			retVal = true;
		return retVal;
	}

	/**
	 * Creates bulk validation query and insert it into a given set of records into a bulk rule error output table.
	 *
	 * @param bulkRuleSavedSet A selection set of Items to validate
	 * @param itemId    Item record id to validate. 
	 * @param jobId BJOB.JOB_ID of this validation job
	 * @param validateAtLevel validation level
	 * @param session hibernate session
	 * 
	 */
	private void doBulkRuleValidation(BsavedSet bulkRuleSavedSet, Long itemId, Long jobId, int validateAtLevel, Session session) 
		throws Exception, CatalogException {

		// The overall timing from start to finish
		long startTime = System.currentTimeMillis();
		
		if (bulkRuleSavedSet != null)
			logger.fine("doBulkRuleValidation savedSet:" + bulkRuleSavedSet.getName());
		else
			logger.fine("doBulkRuleValidation savedSet:null");
		
		if (itemId != null)
			logger.fine("doBulkRuleValidation itemId:" + itemId);
		else
			logger.fine("doBulkRuleValidation itemId:null");
		
		if (jobId != null)
			logger.fine("doBulkRuleValidation jobId:" + jobId);
		else
			logger.fine("doBulkRuleValidation jobId:null");
		
		logger.fine("doBulkRuleValidation validateAtLevel:" + validateAtLevel);
		
		// Returns before any connection is opened, so no overall timing is logged for an empty
		// rule list.
		if ((bulkRuleList == null) || (bulkRuleList.size() <= 0)){
			// nothing needs to be done if there are no bulk rules to run
			return;
		}

		// build the INSERT statement
		String insertSql = getBulkRuleTableInsertStmt(this.bulkRuleTableName);
		
		CustomDbConnection customConnection=null;
		
		try {
			// Bulk rules run on their own connection
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			Iterator<Brule> ruleIter = bulkRuleList.iterator();
			
			while (ruleIter.hasNext()) {
				Brule rule = ruleIter.next();
				
				if (rule == null)
					continue;

				Long fmtAttrId = null;
				String listOfValues = "";
				if (rule.getBruleMappings() != null) {
					Iterator<BruleMapping> iter = rule.getBruleMappings().iterator();
					// There could be multiple mappings of "BformatAttr"
					while (iter.hasNext()) {
						BruleMapping ruleMapping = iter.next();
						if (ruleMapping != null) {
							if (ruleMapping.getObjectType().equalsIgnoreCase("BformatAttr")) {
								fmtAttrId = ruleMapping.getObjectId();
								if (listOfValues.length() > 0)
									listOfValues += ",";
								// Builds the VALUES rows, for example mappings 7 and 9 give
								// "(7),(9)". Each error row of the rule is then written once per
								// mapped format attribute.
								listOfValues += "(" + fmtAttrId.longValue() + ")";
							}
						}
					} // end while
				}
				// Rules with no BformatAttr mapping are skipped, because the VALUES list would be
				// empty.
				if (listOfValues.length() == 0)
					continue;

				String queryText = null;
				// The timing of a specific bulk rule
				long bulkqueryStartTime = System.currentTimeMillis();
				try {
					logger.fine("doBulkRuleValidation: Start processing bulk rule:" + rule.getName());
					writeLog(MessageHelper.formatMessage("{0}: Processing bulk rule: {1} ",
							loggerDF.format(Calendar.getInstance().getTime()), rule.getName()));
					
					// wrap the rule's query with the additional output columns
					queryText = insertSql + " select xtx.";
					String addQuotes = "";
					if (DataAccessHelper.isPostgreSQL) 
						addQuotes = "\"";
					// Placeholder order is rule name, the faId column from the VALUES list, then
					// level and severity. The setString/setLong indexes 1 to 3 below must follow
					// this order.
					queryText = queryText + addQuotes + "InternalRecordId" + addQuotes + ", ?, faId, ?, ?, xtx.ErrorMessage ";
					queryText = queryText + " from (";
					
					String outerQuery1 = "";
					String outerQuery2 = "";
					String innerQuery = rule.getBulkRuleText();
					// Quoting is applied whatever the database, not only for PostgreSQL.
					innerQuery = addQuotesToInternalRecordId(innerQuery);
					// Any occurrence of "where" in the rule text, in any case and anywhere (a
					// subquery included), makes the item filter below get appended with " and".
					boolean hasWhere = innerQuery.toLowerCase().contains("where"); // if there is where clause, then append "and condition"
					if (bulkRuleSavedSet != null) {
						outerQuery1 = "Select mySSO23.* from (";
						// Limits rule results to items in the saved set by joining the wrapped
						// rule output on ITEM_ID.
						outerQuery2 = ") as mySSO23 INNER JOIN B_SAVED_SET_ITEM as ssi54 ON mySSO23." + addQuotes + "InternalRecordId" + addQuotes +
							" = ssi54.ITEM_ID AND ssi54.SAVED_SET_ID=" + bulkRuleSavedSet.getSavedSetId() + " ";
					}
					// update itemId if such parameter is used.
					if (itemId != null) {
						if (hasWhere) {
							// The item filter is appended to the very end of the rule text, so it
							// only narrows the outermost statement when that statement ends in its
							// WHERE clause.
							innerQuery = innerQuery + " and " + addQuotes + "InternalRecordId" + addQuotes + "=" + itemId;
						}
						else {
							innerQuery = innerQuery + " where " + addQuotes + "InternalRecordId" + addQuotes + "=" + itemId;
						}
					}
					queryText = queryText + outerQuery1 + innerQuery + outerQuery2;
					queryText = queryText + " ) xtx";

					// one output row per mapped format attribute
					queryText = queryText + ", (values " + listOfValues + ") v(faId)";
					logger.fine("doBulkRuleValidation: query:" + queryText);
					logger.fine("doBulkRuleValidation: ruleName:" + rule.getName());
					// Only the last BformatAttr mapping is logged here. The query itself uses
					// every id in listOfValues.
					logger.fine("doBulkRuleValidation: fmtAttrId:" + fmtAttrId);
					logger.fine("doBulkRuleValidation: severityInd:" + rule.getSeverityInd());
					
					PreparedStatement st = conn.prepareStatement(queryText);

					// The first argument should be rule name
					st.setString(1, rule.getName());
					
					// The second argument should be rule validation level
					if (rule.getValidationLevelInd() == null)
						st.setNull(2, java.sql.Types.BIGINT);
					else
						st.setLong(2, rule.getValidationLevelInd());
					
					// The third argument should be rule severity
					if (rule.getSeverityInd() == null)
						st.setNull(3, java.sql.Types.BIGINT);
					else
						st.setLong(3, rule.getSeverityInd());
					
					st.execute();
					
					// Each rule commits on its own. When a later rule fails, only that rule is
					// rolled back, and rows from earlier rules stay in the output table.
					conn.commit();
					// clean up code and return results
					st.close();
					logger.fine("doBulkRuleValidation:End processing bulk rule:" + rule.getName());
				}
				catch (Exception e1) {
					logger.log(Level.SEVERE, "Error bulk rule " + rule.getName() + ": " + e1.getMessage());
					logger.log(Level.SEVERE, "Bulk rule query: " + queryText);
					// Rollback current execution
					try {
						conn.rollback();
					} 
					catch (Exception ee) {
						logger.severe(ee.getMessage());
					}
					// The outer catch wraps this in a CatalogException, so a single failing rule
					// stops all remaining rules.
					throw new Exception("Bulk rule " + rule.getName() + " execution failed:" + e1.getMessage());					   
				}
				finally {
					// log the timing of this bulk rule
					writeLog(MessageHelper.formatMessage("{0}: Completed bulk rule: {1} in {2} ms. ",
							loggerDF.format(Calendar.getInstance().getTime()), rule.getName(), String.valueOf(System.currentTimeMillis()-bulkqueryStartTime)));

					// batchIdSaved is logged as -1 while it has not been set.
					logger.info(MessageHelper.formatMessage("{0}: bulkqueryTime for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), 
							rule.getName(), String.valueOf(System.currentTimeMillis()-bulkqueryStartTime)));
				}
				
				// Check if in the middle of each bulk rule, must the execution be aborted
				if (checkAbortStatus()) {
					try {
						ValidationJobSetting.getInstance().abort(jobId);
					} catch (Exception e) {
						logger.severe(e.getMessage());
					}
					// Abort is checked only after a rule has committed. The remaining rules are
					// skipped, and the finally block still closes the connection and logs the
					// total time.
					return;
				}
			} // End rule iterate
		} catch (Exception eee) {
			logger.log(Level.INFO,"Error executing bulk rules: " + eee.getMessage());

			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.validator", "catalog.validation.error", vargs, eee, bsession);
		} finally {
			try {
				if (customConnection != null){
					// Close failures are swallowed so they cannot hide an exception thrown from
					// the try block.
					customConnection.closeIfLocal();
				}
			} catch (Exception ee) {
				// errors on closing the connection are ignored
			}
			
			// The overall execution
			writeLog(MessageHelper.formatMessage("{0}: Completed all bulk rule processing in {1} ms. ",
				loggerDF.format(Calendar.getInstance().getTime()),String.valueOf(System.currentTimeMillis()-startTime)));
			
			logger.info(MessageHelper.formatMessage("{0}:doBulkRuleValidation for batch {1} in {2}ms",
				loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), String.valueOf(System.currentTimeMillis()-startTime)));
		}
	}

	private String addQuotesToInternalRecordId(String inputStr) {
		String retValue = inputStr;
		int firstPos = inputStr.indexOf("InternalRecordId");
		// Only the first occurrence is checked. At position 0 nothing changes. If the first
		// occurrence is already quoted, later unquoted ones stay as they are. Otherwise every
		// occurrence gets quoted, so "select InternalRecordId" becomes "select
		// \"InternalRecordId\"".
		if (firstPos > 0) {
			// Now we need to check if there is a quote " before InternalRecordId
			// if the quote is not there, then there is a need to add quote
			String subStr = inputStr.substring(firstPos-1, firstPos);
			if (!subStr.startsWith("\"")) {
				// Not quoted yet
				retValue = retValue.replace("InternalRecordId", "\"InternalRecordId\"");
			}
		}
		return retValue;
	}

	/**
	 * Retrieves (and caches) the code set info of the repository.
	 *  
	 * @throws Exception
	 */
	private void preLoadCodeSetDetails(Session session) throws Exception{
		// Uses -1 in log lines when there is no job or job id.
		long loggingJobId =  (((validationHistoryVO != null && validationHistoryVO.getBjob() != null) && validationHistoryVO.getBjob().getJobId() != null) ? validationHistoryVO.getBjob().getJobId() : -1L); 
		long timingEvent1 = System.currentTimeMillis();
		logger.log(Level.INFO, loggingJobId+ "- Start inside preLoadCodeSetDetails method");
			Iterator<BrepositoryFmtAttrMapping> fmtAttrMappingIterator = masterDetailObject.getRepositoryFmtAttrMappingList().iterator();
			logger.log(Level.INFO, loggingJobId +"- looping through " + masterDetailObject.getRepositoryFmtAttrMappingList().size() + "attrributes");
			BrepositoryFmtAttrMapping mapping = null;
			while(fmtAttrMappingIterator.hasNext()){
				mapping = fmtAttrMappingIterator.next();
				// Attributes without a code set, or whose code set has no id, are not preloaded.
				if (mapping.getBformatAttr().getBcodeSet() != null && mapping.getBformatAttr().getBcodeSet().getCodeSetId() != null){
					long timingEvent3 = System.currentTimeMillis();
					logger.log(Level.INFO, loggingJobId +"- Start getCodeset from cache for " + mapping.getBformatAttr().getBcodeSet().getName());
					// The returned map is not used. The call is made so the code set details are
					// loaded into the cache before validation.
					ProfileFacade.getInstance().getCodeSetDetailMap(mapping.getBformatAttr().getBcodeSet().getCodeSetId(), false, bsession);
					long timingEvent4 = System.currentTimeMillis();
					logger.log(Level.INFO, loggingJobId +"- finish getCodeset from cache for " + (mapping.getBformatAttr().getBcodeSet().getName()) + " in "+ (timingEvent4-timingEvent3) +"ms.");
				}
			}
		long timingEvent2 = System.currentTimeMillis();
		logger.log(Level.INFO, loggingJobId + "- finish inside preLoadCodeSetDetails method "+ (timingEvent2-timingEvent1) + "ms.");
	}	

	/**
	 * Validates one batch of items for a job, taking all job settings from ValidationJobSetting by
	 * jobId. Returns false when the job is aborted or has no abort state, and also when any item
	 * validates with errors. Throws CatalogException when the job has no master detail object or
	 * when any step fails.
	 */
	public boolean validateMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList)
			throws CatalogException {
		logger.log(Level.INFO, "Enter batchId=" + batchId);

		boolean result = true;

		long batchStartTime = System.currentTimeMillis();
		logTime("startValidateMultiThreadBatch", null);
		logTime("initializeValidateMultiThreadBatch", null);

		this.masterDetailObject = ValidationJobSetting.getInstance().getMasterDetailObject(jobId);
		batchIdSaved = batchId;
		Boolean hasAborted = ValidationJobSetting.getInstance().isAborted(jobId);
		boolean doDynamicAttrCheck = ValidationJobSetting.getInstance().getDoDynamicAttrCheck(jobId);

		boolean connSupplied = false;
		// A null abort state means the job has no setting entry, so the batch is skipped and the
		// method returns false at the end.
		if (hasAborted != null && !hasAborted) {
			if (this.masterDetailObject != null) {
				CustomHibernateSession chSession = null;
				Connection statusTmpInsertConn = null;
				Connection snapValidationConn = null;
				PreparedStatement statusTmpInsertSt = null;
				try {
					chSession = new CustomHibernateSession(factory);
					Session session = chSession.getSession();

					this.validationHistoryVO = ValidationJobSetting.getInstance().getValidationHistoryVO(jobId);
					this.logFileWriter = ValidationJobSetting.getInstance().getLogFileWriter(jobId);
					this.buildCorrectionFileTypeCode = ValidationJobSetting.getInstance()
							.getBuildCorrectionFileTypeCode(jobId);
					this.reportValidationLevel = ValidationJobSetting.getInstance().getReportValidationLevel(jobId);
					Integer tmpInta = ValidationJobSetting.getInstance().getValidationJobOption(jobId);
					this.applyBulkRules = ValidationJobSetting.getInstance().getApplyBulkRules(jobId);
					this.doLogFileWrite = ValidationJobSetting.getInstance().getDoLogFileWrite(jobId);
					this.validateAtLevel = ValidationJobSetting.getInstance().getValidateAtLevel(jobId);
					this.bulkRuleTableName = ValidationJobSetting.getInstance().getBulkRuleTableName(jobId);
					this.statusTmpTableName = ValidationJobSetting.getInstance().getStatusTmpTableName(jobId);
					this.validationUserPref = ValidationJobSetting.getInstance().getValidationUserPref(jobId);

					if (tmpInta != null) {
						// Unlike the job type below, a missing option leaves the field at its
						// current value rather than resetting it to 0.
						this.validationJobOption = (tmpInta != null ? tmpInta.intValue() : 0);
					}

					tmpInta = ValidationJobSetting.getInstance().getValidationJobType(jobId);
					this.validationJobType = (tmpInta != null ? tmpInta.intValue() : 0);

					this.repositoryId = this.masterDetailObject.getMasterRepository().getMasterRepositoryId();

					// refresh status from setting
					hasAborted = ValidationJobSetting.getInstance().isAborted(jobId);
					// The abort state is read again after loading settings, so an abort raised in
					// the meantime stops the batch before any connection is opened.
					if (hasAborted == null || hasAborted) {
						return false;
					}

					initialize(jobId, session);

					// check abort status
					if (checkAbortStatus()) {
						ValidationJobSetting.getInstance().abort(jobId);
						return false;
					}

					String sql = null;
					// Status rows are written only when the job names a temp table. The statement
					// is handed to every item below, so its ten placeholders must match what the
					// items bind.
					if (statusTmpTableName != null) {
						// A current connection belongs to the caller and must stay open. Only a
						// connection taken from the pool is closed in finally.
						statusTmpInsertConn = DataAccessHelper.getCurrentConnection();
						if (statusTmpInsertConn != null) {
							connSupplied = true;
						} else {
							statusTmpInsertConn = DataAccessManager.getPooledDBConnection();
						}
						sql = "INSERT INTO " + statusTmpTableName
								+ "(ITEM_ID,HAS_ERROR_IND,HAS_ERROR_IND_1,HAS_ERROR_IND_2,HAS_ERROR_IND_3,HAS_ERROR_IND_4,HAS_ERROR_IND_5,OVERALL_ERROR_IND,IS_DUPLICATE,VALIDATION_LEVEL_IND) VALUES (?,?,?,?,?,?,?,?,?,?)";
						statusTmpInsertSt = statusTmpInsertConn.prepareStatement(sql);

					}

					// The snapshot table is per repository, for example repository 42 gives
					// B_SNAP_VALIDATION_42.
					String snapValidationTableName = "B_SNAP_VALIDATION_" + repositoryId.longValue();
					String snapValidationSql = "";
					// Placeholder order differs by dialect and must match whatever binds
					// snapshotValidationSt. SQL Server uses item id, message, item id, item id,
					// message. PostgreSQL uses item id, message, item id.
					if (DataAccessHelper.isSQLServer) {
						snapValidationSql = "IF exists(select * from " + snapValidationTableName + " where "
								+ "ITEM_ID" + "=?) UPDATE " + snapValidationTableName
								+ " SET Message = ?, ValidationDate=getDate() WHERE ITEM_ID=? " + "ELSE INSERT into "
								+ snapValidationTableName + " (ITEM_ID,Message,ValidationDate) values (?,?,getDate())";
					} else if (DataAccessHelper.isPostgreSQL) {
						snapValidationSql = "INSERT into " + snapValidationTableName
								+ " (ITEM_ID,Message,ValidationDate) values (?,?,now()) on conflict (ITEM_ID) do update "
								+ " set Message=EXCLUDED.Message, ValidationDate = now()  WHERE " + snapValidationTableName
								+ ".ITEM_ID=?";
					}
					snapValidationConn = DataAccessHelper.getCurrentConnection();
					if (snapValidationConn != null) {
						connSupplied = true;
					} else {
						snapValidationConn = DataAccessManager.getPooledDBConnection();
					}
					snapshotValidationSt = snapValidationConn.prepareStatement(snapValidationSql);
					logger.log(Level.INFO, MessageHelper.formatMessage("{0}: Starting batches {1}",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId)));
					if (writeToLog) {
						writeLog(MessageHelper.formatMessage("{0}: Starting batches {1}",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId)));
					}

					logger.log(Level.INFO, "Query for items in batch batchId=" + batchId);
					long queryStartTime = System.currentTimeMillis();
					logTime("queryValidateMultiThreadBatch", null);
					if (writeToLog)
						writeLog(MessageHelper.formatMessage("{0}: batch initlization time for batch {1} in {2}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
								String.valueOf(queryStartTime - batchStartTime)));
					logTime("initializeValidateMultiThreadBatch", queryStartTime - batchStartTime);
					logger.info(MessageHelper.formatMessage("{0}: batch initlization time for batch {1} in {2}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
							String.valueOf(queryStartTime - batchStartTime)));
					// The item query is told about the call origin only when the dynamic attribute
					// check is on; otherwise it gets null.
					Integer callFrom = null;
					if (doDynamicAttrCheck) {
						callFrom = 3;
					}

					CustomRepositoryItemList repoList = repDataFacade.getItemListByItemIdUsingParser(
							this.masterDetailObject, itemIdList, null, null, profile, null, false,
							baseCatalog, null, false, callFrom, bsession);

					if (writeToLog)
						writeLog(MessageHelper.formatMessage("{0}: query time for batch {1} in {2}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
								String.valueOf(System.currentTimeMillis() - queryStartTime)));
					logTime("queryValidateMultiThreadBatch", System.currentTimeMillis() - queryStartTime);
					logger.info(MessageHelper.formatMessage("{0}: query time for batch {1} in {2}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
							String.valueOf(System.currentTimeMillis() - queryStartTime)));

					// Abort is checked again after the item query, which can be the slowest step,
					// so no item is validated for an aborted job.
					if (checkAbortStatus()) {
						ValidationJobSetting.getInstance().abort(jobId);
						return false;
					}

					if (repoList != null) {
						if (repoList.getItems() != null) {
							logger.log(Level.INFO, "Loop through items batchId=" + batchId);
							long loopStartTime = System.currentTimeMillis();
							logTime("totalLoopValidateMultiThreadBatch", null);
							CustomRepositoryItem itemData;
							Iterator<CustomRepositoryItem> iter = repoList.getItemsCustomRepostoryItemList().iterator();
							while (iter.hasNext()) {
								long loopItemStartTime = System.currentTimeMillis();
								itemData = iter.next();

								itemData.setStatusTmpInsertConn(statusTmpInsertConn);
								itemData.setStatusTmpInsertSt(statusTmpInsertSt);
								// Returning from inside the loop still runs finally, so resources
								// are closed and timing is written for aborted batches too.
								if (abortFlag) {
									return false;
								}

								if (itemData.getHasErrorInd() == null) {
									logger.log(Level.INFO, "hasErrorInd is null.");
								} else {
									logger.log(Level.INFO, "hasErrorInd=" + itemData.getHasErrorInd().intValue());
								}

								// The shared setting is re-read for each item, so an abort set
								// elsewhere stops this batch between items.
								hasAborted = ValidationJobSetting.getInstance().isAborted(jobId);
								if (hasAborted == null || hasAborted) {
									return false;
								}

								// Counts items attempted, including those that turn out invalid.
								processedItem += 1L;

								logger.log(Level.FINEST, "	validate item batchId=" + batchId);
								long invalidData = validateItemData(2, doDynamicAttrCheck, itemData, session, true,
										false);
								// One invalid item makes the batch result false, but the remaining
								// items are still validated.
								if (invalidData > 0L) {
									result = false;
								}
								logTime("itemLoopValidateMultiThreadBatch", System.currentTimeMillis() - loopItemStartTime);

								logger.info(MessageHelper.formatMessage(
										"{0}: inside loop for item time for batch {1} in {2}ms",
										loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
										String.valueOf(System.currentTimeMillis() - loopItemStartTime)));
							}

							logTime("totalLoopValidateMultiThreadBatch", System.currentTimeMillis() - loopStartTime);
							logger.info(MessageHelper.formatMessage("{0}: loop time for batch {1} in {2}ms",
									loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
									String.valueOf(System.currentTimeMillis() - loopStartTime)));
						}
					}

					long statusUpdateStartTime = System.currentTimeMillis();
					logTime("updateBatchStatusCountValidateMultiThreadBatch", null);
					// The invalid count is the number of distinct item ids in invalidItems, not
					// the number of errors.
					ValidationJobSetting.getInstance().updateValidationHistoryCount(jobId, this.processedItem,
							this.invalidItems.size(), this.errors);

					boolean fromSyncIn = ValidationJobSetting.getInstance().getFromSyncIn(jobId);
					updateValidationHistoryStatus(session, fromSyncIn);
					// Nulling the field after closing keeps finally from closing it a second time.
					if (snapshotValidationSt != null) {
						snapshotValidationSt.close();
						snapshotValidationSt = null;
					}

					logger.log(Level.INFO, "	update batch status counts batchId=" + batchId);

					logger.log(Level.INFO,
							MessageHelper.formatMessage("{0}: Proccessed batch {1} in {2}ms",
									loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
									String.valueOf(System.currentTimeMillis() - statusUpdateStartTime)));
					if (writeToLog) {
						writeLog(MessageHelper.formatMessage("{0}: Proccessed batch {1} in {2}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchId),
								String.valueOf(System.currentTimeMillis() - statusUpdateStartTime)));
					}
					logTime("updateBatchStatusCountValidateMultiThreadBatch",
							System.currentTimeMillis() - statusUpdateStartTime);
				} catch (CatalogException ex) {
					ex.printStackTrace();
					logger.log(Level.SEVERE, env.getMessageByLocale(
							"catalog.validation.failed", this.bsession));
					result = false;

					this.status = EPIMConstants.VALIDATION_JOB_ERROR;
					writeLog(env.getMessageByLocale("catalog.validation.failed",
							bsession));
					Object[] vargs = new Object[0];
					throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, ex, this.bsession);
				} catch (Exception ex) {
					ex.printStackTrace();
					logger.log(Level.SEVERE, env.getMessageByLocale(
							"catalog.validation.failed", this.bsession));
					result = false;

					this.status = EPIMConstants.VALIDATION_JOB_ERROR;
					writeLog(env.getMessageByLocale("catalog.validation.failed",
							bsession));
					Object[] vargs = new Object[0];
					throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, ex, this.bsession);
				} finally {
					// Each resource is closed in its own try, so a failure on one does not leave
					// the rest open.
					try {
						if (statusTmpInsertSt != null) {
							statusTmpInsertSt.close();
						}
					} catch (Exception e) {

					}
					try {
						if (!connSupplied && statusTmpInsertConn != null) {
							statusTmpInsertConn.close();
						}
					} catch (Exception e) {

					}
					try {
						if (snapshotValidationSt != null) {
							snapshotValidationSt.close();
						}
					} catch (Exception e) {

					}
					try {
						if (!connSupplied && snapValidationConn != null) {
							snapValidationConn.close();
						}
					} catch (Exception e) {

					}
					try {
						if (chSession != null) {
							chSession.closeIfLocal();
						}
					} catch (Exception ex) {
					}
					// done here so the timing is also written to the log file when an exception is thrown
					logTime("startValidateMultiThreadBatch", System.currentTimeMillis() - batchStartTime);
					try {
						writeLog(printTimingMap());
					} catch (Exception e) {

					}

				}
			} else {
				logger.log(Level.SEVERE,
						env.getMessageByLocale("catalog.validation.failed", this.bsession));
				result = false;

				this.status = EPIMConstants.VALIDATION_JOB_ERROR;
				Object[] vargs = new Object[0];
				throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, this.bsession);
			}
			// Reached only for a non-aborted job that has a master detail object.
			logger.log(Level.INFO, "Exit batchId=" + batchId);
			return result;
		}
		return false;
	}

	/**
	 * Call with a null diff when a phase starts and with the elapsed milliseconds when it ends,
	 * using the same id. The holder is created on first use and reused after that.
	 */
	public void logTime(String logId, Long diff) {
		LogHolder logHolder = timingMap.get(logId);
		if (logHolder == null) {
			logHolder = new LogHolder();
			logHolder.setId(logId);
		}
		logHolder.setTimes(diff);
		timingMap.put(logId, logHolder);
	}

	/**
	 * Builds the timing text for the log file. When WARNING is loggable it lists every phase;
	 * otherwise it lists only the overall batch line.
	 */
	public String printTimingMap() {
		StringBuffer str = new StringBuffer();

		if (logger.isLoggable(Level.WARNING)) {
			// Lines end with CRLF to match the other entries written to the log file.
			str.append(loggerDF.format(Calendar.getInstance().getTime()) + ": Batch " + batchIdSaved + "\r\n");
			for (Map.Entry<String, LogHolder> e : this.timingMap.entrySet()) {
				str.append("\t" + e.getValue().getMessage() + "\r\n");
			}
		} else {
			// Relies on the startValidateMultiThreadBatch entry, which validateMultiThreadBatch
			// logs before anything else.
			LogHolder l = this.timingMap.get("startValidateMultiThreadBatch");
			str.append(MessageHelper.formatMessage("{0}: Batch {1} started at {2} and ended at {3} in {4} ms.\r\n",
					loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
					loggerDF.format(l.getStartTime().getTime()), loggerDF.format(l.getEndTime()),
					String.valueOf((l.getEndTime().getTime() - l.getStartTime().getTime()))));
		}

		return str.toString();
	}

    /**
     * Finalizes a multi-threaded validation job.
     * Restores the job settings, writes the correction files and, if the import config has another
     * repository detail, starts validation batches for it. Otherwise the item statuses and the
     * set summaries are updated and the log is closed.
     *
     * @param jobId the validation job
     * @return true when processing of all repositories is done
     * @throws CatalogException if finalizing fails
     */
    public boolean validateFinalizeMultiThread(Long jobId) throws CatalogException {
        logger.log(Level.INFO, "Enter jobId=" + jobId); //$NON-NLS-1$
        boolean multipleRepoImportDone = false;
        masterDetailObject = ValidationJobSetting.getInstance().getMasterDetailObject(jobId);
        if (masterDetailObject == null) {
            logger.log(Level.INFO, "JobId=" + jobId + " did not initialize log file.");
            return false; // nothing to do.
        }

        boolean batchStarted = false;
        String repoName = "";
        try {
            validationHistoryVO = ValidationJobSetting.getInstance().getValidationHistoryVO(jobId);
            logFileWriter = ValidationJobSetting.getInstance().getLogFileWriter(jobId);
            csvLogFileWriter = ValidationJobSetting.getInstance().getCsvLogFileWriter(jobId);

            validationUserPref = ValidationJobSetting.getInstance().getValidationUserPref(jobId);
            statusTmpTableName = ValidationJobSetting.getInstance().getStatusTmpTableName(jobId);

            buildCorrectionFileTypeCode = ValidationJobSetting.getInstance().getBuildCorrectionFileTypeCode(jobId);
            reportValidationLevel = ValidationJobSetting.getInstance().getReportValidationLevel(jobId);
            repoErrorAttrNamesMap = ValidationJobSetting.getInstance().getRepoErrorAttrNamesMap(jobId);

            removeTempUserPref();
            repositoryId = masterDetailObject.getMasterRepository().getMasterRepositoryId();
            repoName = masterDetailObject.getMasterRepository().getName();

            if (validationHistoryVO != null && validationHistoryVO.getJobHistoryId() != null) {

                // The status is read fresh from the history store, not from the restored
                // validationHistoryVO, so an abort or error recorded while batches ran is seen
                // here.
                BjobHistory currentCheckVO = historyFacade.getJobHistory(validationHistoryVO.getBjob().getJobId(), bsession);
                if (currentCheckVO != null && currentCheckVO.getStatus() != null) {

                    // Correction files are written before the status is checked, so aborted and
                    // failed jobs get them too. Code 1 closes the per-job writer map, code 2
                    // builds one single file, and any other value writes none.
                    if (buildCorrectionFileTypeCode == 1) {
                        ValidationJobSetting.getInstance().closeCorrectionFileWriterMap(jobId, getOutputPath());
                    } else if (buildCorrectionFileTypeCode == 2) {
                        ValidationJobSetting.getInstance().genCorrectionSingleFile(jobId, repoErrorAttrNamesMap, getOutputPath(), validationHistoryVO.getFilename(), encoding);
                    }

                    // The abort and error paths only log the failure. batchStarted stays false, so
                    // the item status update and set summary below still run for them.
                    if (currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT.longValue() ||
                            currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_ABORTED.longValue()) {
                        // job aborted
                        writeLog(env.getMessageByLocale("catalog.validation.failed", bsession)); //$NON-NLS-1$
                    } else if (currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_ERROR.longValue()) {
                        writeLog(env.getMessageByLocale("catalog.validation.failed", bsession)); //$NON-NLS-1$
                    } else if (currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_COMPLETED.longValue() ||
                            currentCheckVO.getStatus().longValue() == EPIMConstants.SYNC_JOB_VALIDATION_SYNC.longValue() ||
                            currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_IMPORT_CONFIG_RUNNING.longValue()) {
                        // see if it has multiple import config details to process
                        Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
                        Bjob thisJob = validationHistoryVO.getBjob();
                        if (importConfigId != null) {
                            BimportConfig iConfig = icFacade.getImportConfig(importConfigId, bsession);
                            Long importConfigDetailId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
                            BimportConfigDetail icd =  icFacade.getNextOrderedRepoImportConfig(iConfig, importConfigDetailId, false);
                            // A detail with an extended import type code is not validated here.
                            // The job then finalizes as if no repository were left, and an import
                            // config of type code 1 is deleted only in the branch below.
                            if (icd != null && icd.getExtendedImportTypeCode() == null) {
                                // validate the next repository of the import config
                                factory = DataAccessManager.getFactory();
                                CustomHibernateSession chSession = null;
                                chSession = new CustomHibernateSession(factory);

                            	// A separate Hibernate session commits the status change before
                            	// batching starts. The same session is passed into
                            	// validateImportConfigDetail.
                            	Session session = chSession.getSession();
                            	Transaction trx = session.beginTransaction();
                                // keep tracking the job in this history object from here on
            
                                BjobHistory siHistoryVO = historyFacade.getJobHistory(jobId, bsession);
                                // Both the stored history row and the in-memory history move to
                                // IMPORT_CONFIG_RUNNING, one of the statuses that routes the next
                                // finalize back into this branch.
                                siHistoryVO.setStatus(EPIMConstants.VALIDATION_JOB_IMPORT_CONFIG_RUNNING);
                                validationHistoryVO.setStatus(EPIMConstants.VALIDATION_JOB_IMPORT_CONFIG_RUNNING);
                                session.saveOrUpdate(siHistoryVO);
                                trx.commit();
            
                                Bjob job = jobsFacade.getJob(jobId, bsession);
                                thisJob.setStatus(new Long(EPIMConstants.JOB_STATUS_BATCH_INIT));
                                thisJob.setBatchInd(new Long(1));
                                job.setStatus(new Long(EPIMConstants.JOB_STATUS_BATCH_INIT));
                                job.setBatchInd(new Long(1));
            
                                jobsFacade.storeJob(job, bsession);
            
                                // Records the detail now being validated, so the next finalize
                                // asks getNextOrderedRepoImportConfig for the one after it.
                                // Without this the same repository would be picked again.
                                SyncInJobSetting.getInstance().setImportConfigDetailId(jobId, icd.getImportConfigDetailId());
                                logger.log(Level.FINE, "move job status to BATCH_INIT ");
            
                                writeLog(repoName + ": " + MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), currentCheckVO.getTotalItems())); //$NON-NLS-1$
                                writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), currentCheckVO.getNumItemErrors(), currentCheckVO.getNumAttrErrors())); //$NON-NLS-1$
            
                                writeLog("\n\nBegin Validation for: " + icd.getBmasterRepository().getName());
            
                                logger.log(Level.FINE, "starting importConfigDetail for repository: " + icd.getBmasterRepository().getName());
            
                                batchStarted = validateImportConfigDetail(iConfig, icd, jobId, siHistoryVO, session);

                                try {
                                    if(chSession != null){
                                        // Reached only when validateImportConfigDetail returns
                                        // normally. An exception from it goes straight to the
                                        // outer catch.
                                        chSession.closeIfLocal();
                                    }
                                } catch (Exception e) {
                                    throw e;
                                }
                            } else if (iConfig.getTypeCode() != null && iConfig.getTypeCode().intValue() == 1) {
                                // remove the import config from DB
                                icFacade.deleteImportConfig(importConfigId, bsession);
                            }
                        }

                        // When batches for the next repository were started, all finalizing is
                        // deferred until those batches call back here: statuses, temp table, set
                        // summaries and closing the log.
                        if(!batchStarted){
                            multipleRepoImportDone = true;
                            setJobDataToFinishedSpecialPopulation(jobId, "_VALIDATION");
            
                            // This status is stored only in SyncInJobSetting. It is not saved to
                            // the history table here.
                            currentCheckVO.setStatus(EPIMConstants.VALIDATION_JOB_FINALIZE_RUNNING);
                            SyncInJobSetting.getInstance().setHistoryObj(jobId, currentCheckVO);
            
                            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), currentCheckVO.getTotalItems())); //$NON-NLS-1$
                            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), currentCheckVO.getNumItemErrors(), currentCheckVO.getNumAttrErrors())); //$NON-NLS-1$
                        }
                        
                    } else if (currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_REPO_PROMOTE_RUNNING.longValue() ||
                            currentCheckVO.getStatus().longValue() == EPIMConstants.VALIDATION_JOB_UPDATE_ALL_RUNNING.longValue()) {
                        multipleRepoImportDone = true;
                        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished", bsession), currentCheckVO.getTotalItems())); //$NON-NLS-1$
                        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.processedErrors", bsession), currentCheckVO.getNumItemErrors(), currentCheckVO.getNumAttrErrors())); //$NON-NLS-1$
                    }
                }

                // Runs for sync-in jobs once no further batch is pending. It deletes the temporary
                // saved set named after the job id, if one exists, and builds the sync-in summary
                // for the last repository handled. It is skipped for job type code "38", which is
                // compared as a string.
                if(!batchStarted 
                        && ValidationJobSetting.getInstance().getFromSyncIn(jobId) 
                        && !String.valueOf(38).equals(ValidationJobSetting.getInstance().getValidationHistoryVO(jobId).getBjob().getJobTypeCode())){
                    //deleting temporary saved set 
                    String tempSSName = "TEMP_SAVED_SET_FOR_SYNCIN_" + jobId;
                    BsavedSet tempSS = SavedSetFacade.getNewInstance().getSavedSet(tempSSName, bsession);
                    if(tempSS != null){
                        SavedSetFacade.getNewInstance().deleteSavedSet(tempSS, bsession);
                    }
                    
                    //create a save set for all syncin items and the summary object
                    finalizeSyncInSetSummary(jobId, repositoryId);
                }

                //set status for all items.
                if(!batchStarted){
                    // Item statuses gathered in the temp table during all batches are applied once
                    // for the whole job. The temp table is then dropped, so this must run only
                    // after the last repository, which is why it waits for batchStarted to be
                    // false.
                    long startUpdate = System.currentTimeMillis();
                    writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Update item status...");
                    updateStatusFromTmpTable(bsession.getBuser().getUserId());
                    deleteStatusTempTable();
                    writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Done update item status in " + (System.currentTimeMillis()-startUpdate) + " ms.");

                    multipleRepoImportDone = true;
                    finalizeSetSummary(jobId);
                    
                    // For job type code "38" the log is left open with a closing message. All
                    // other jobs close the log here.
                    if(String.valueOf(38).equals(ValidationJobSetting.getInstance().getValidationHistoryVO(jobId).getBjob().getJobTypeCode())){
                        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.finished.forRepoPromote", bsession, "Finished Validation For Repo Promote")));
                    } else { // Done
                        closeLog();
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure is rethrown as a CatalogException carrying only the message. The history
            // status is not changed on this path.
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception: " + ex.getMessage()); //$NON-NLS-1$
            Object [] vargs = new Object [] {ex.getMessage()};
            throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, bsession); //$NON-NLS-1$ //$NON-NLS-2$
        } 

        logger.log(Level.INFO, "Exit jobId=" + jobId); //$NON-NLS-1$
        // True whenever the final item status step ran, including for aborted or failed jobs.
        // False when there was no history id or when batches for another repository were started.
        return multipleRepoImportDone;
    }

    /**
     * Validates the repository of the given import config detail and sends its items out in batches.
     *
     * @return true when batches were started
     */
    private boolean validateImportConfigDetail(BimportConfig iConfig, BimportConfigDetail icd, Long jobId, BjobHistory historyVO, Session session) throws Exception {
    	boolean batchStarted = false;
        logger.log(Level.INFO, "Enter jobId=" + jobId); //$NON-NLS-1$

        if (icd != null) {
            logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId() + " jobId: " + jobId.intValue());
            boolean fromSyncIn = ValidationJobSetting.getInstance().getFromSyncIn(jobId);
            CustomValidationOptions options = ValidationJobSetting.getInstance().getOptions(jobId);

            BmasterRepository mrep = icd.getBmasterRepository();
            // Switches this instance to the new repository. The next finalize reads repositoryId
            // and masterDetailObject from here.
            repositoryId = mrep.getMasterRepositoryId();
            MasterDetailObject mdo = repFacade.getMasterDetail(repositoryId, bsession);
            masterDetailObject = mdo;
            String savedSetName = options.getSavedSetName();

            BsavedSet savedSet = savedSetFacade_.getSavedSet(savedSetName, null, bsession);

            initialize();

            // Abort is checked before the code set preload and again after the batch number is
            // read, so an abort stops the job before bulk rules and batching.
            if (checkAbortStatus()) {
                logger.log(Level.FINE, "abort after updating history status");
                updateValidationHistoryStatus(session, fromSyncIn);
                return false;
            }

            preLoadCodeSetDetails(session);

            boolean applyBulkRules = determineIfApplyBulkRules();

            // Batch numbering takes the job's last batch number rather than starting a fresh
            // counter.
            long batchId = SyncInJobSetting.getInstance().getLastBatchNum(jobId);
            if (checkAbortStatus()) {
                logger.log(Level.FINE, "abort after updating history status");
                // job aborted, record the status
                updateValidationHistoryStatus(session, fromSyncIn);
                try {
                    logger.log(Level.INFO, "close cursor");
                    // A failure to close the cursor is ignored, and the abort still returns false.
                    repDataFacade.closeOpenCursor(bsession);
                } catch (CatalogException e) {
                }
                return false;
            }

            // get totalItems to be imported
            BtextSearchConfig tsc = constructTscForJob(options.getJobOption());
            long totalItems1 = 0;
            // With no saved set name, or no saved set by that name, the count stays 0. No batch
            // starts, so finalize completes the job instead.
            if (savedSetName != null && savedSet != null) {
                totalItems1 = RepositoryDataFacade.getNewInstance().getTotalCount(mdo, null, savedSet, tsc, bsession);
            } 
            logger.log(Level.FINE, "totalItems = " + totalItems); //$NON-NLS-1$
            if (totalItems1 > 0) {
                boolean doDynamicAttrCheck = true;

                // Bulk rules run once over the whole saved set before batching. The status moves
                // to BULK_RULES_RUNNING and back to RUNNING, or to ERROR on failure before
                // rethrowing. The bulk table name is kept per job in ValidationJobSetting.
                if (applyBulkRules) { // validate bulk rules...
                    long timingEvent1 = System.currentTimeMillis();
                    logger.log(Level.INFO, jobId + "- Start applyBulkRules");
                    status = EPIMConstants.VALIDATION_JOB_BULK_RULES_RUNNING;
                    updateValidationHistory(session, fromSyncIn, false);
                    BsavedSet bulkSavedSet = null;
                    CustomDbConnection customConnection = null;
                    try {
                        customConnection = new CustomDbConnection();
                        Connection conn = customConnection.getConnection();
                        this.createBulkTable(session, conn, jobId);

                        doBulkRuleValidation(savedSet, null, jobId, this.validateAtLevel, session);

                        ValidationJobSetting.getInstance().setBulkRuleTableName(jobId, bulkRuleTableName);
                        status = EPIMConstants.VALIDATION_JOB_RUNNING;
                        updateValidationHistory(session, fromSyncIn, false);
                    } catch (CatalogException ce) {
                        ce.printStackTrace();
                        status = EPIMConstants.VALIDATION_JOB_ERROR;
                        updateValidationHistory(session, fromSyncIn, false);
                        throw ce;
                    } catch (Exception ee) {
                        ee.printStackTrace();
                        logger.severe(ee.getMessage());
                        status = EPIMConstants.VALIDATION_JOB_ERROR;
                        updateValidationHistory(session, fromSyncIn, false);
                        Object [] vargs = new Object [] {};
                        throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, bsession); //$NON-NLS-1$ //$NON-NLS-2$
                    } finally {
                        if (bulkSavedSet != null) {
                            savedSetFacade_.deleteSavedSet(bulkSavedSet, bsession);
                        }
                        // Errors while closing the connection are swallowed so they cannot replace
                        // the validation result or exception.
                        try {
                            if(customConnection != null){
                                customConnection.closeIfLocal();
                            }
                        } catch (Exception e) {
                        }
                    }
                    long timingEvent2 = System.currentTimeMillis();
                    logger.log(Level.INFO, jobId + "- finish applyBulkRules "  + (timingEvent2-timingEvent1) + "ms.");
                }

                boolean aborted = createAndSendBatches(
                        totalItems1, mdo, tsc, savedSet,
                        batchId, 
                        session, fromSyncIn, System.currentTimeMillis(),
                        doDynamicAttrCheck, applyBulkRules, options,
                        historyVO);

                // An aborted send leaves batchStarted false, so the caller goes on to finalize the
                // job at once.
                if(!aborted){
                	batchStarted = true;
                }
            }
        }
        logger.log(Level.INFO, "Exit jobId=" + jobId); //$NON-NLS-1$
        return batchStarted; 
    }

	/**
	 * Splits the item ids matched by the query into pages of PAGE_SIZE and sends each page as one
	 * batch message. It returns true only when the job was aborted; a normal run always returns
	 * false. Batch numbers continue from the batchId passed in: with batchId 4, 12000 items and
	 * PAGE_SIZE 5000, batches 5, 6 and 7 are sent and 7 is stored as the last batch number.
	 */
	private boolean createAndSendBatches(long totalItems, MasterDetailObject masterDetailObject, BtextSearchConfig textSearchConfig,
			BsavedSet savedSet, long batchId, Session session, boolean fromSyncIn,
			long jobStartTime, boolean doDynamicAttrCheck, boolean applyBulkRules, CustomValidationOptions vOptions, BjobHistory history) throws Exception {
		boolean result = false;
		ItemIdPager pager = null;
		Connection conn = null;
		HashMap<Long, HashMap<String, BcodeSetDetail>> codeSetDetailLookupMap = new HashMap<Long, HashMap<String, BcodeSetDetail>>();
		JMSConnectionCustomObj jmsConnectionCustomObj = null;

		Long jobId = this.validationHistoryVO.getBjob().getJobId();
		logger.log(Level.INFO, "Enter jobId=" + jobId);
		long existingTotalItems = 0;
		if(this.validationHistoryVO.getTotalItems() != null)
			existingTotalItems = this.validationHistoryVO.getTotalItems();

		this.totalItems = totalItems;
		logger.log(Level.INFO, "totalItems=" + this.totalItems);
		// The job record accumulates totals across runs, while this run's history gets only this
		// run's count. With 200 existing and 1000 new items, the job record shows 1200 and the
		// history shows 1000.
		this.validationHistoryVO.setTotalItems(this.totalItems + existingTotalItems);
		history.setTotalItems(this.totalItems);

		// History is stored before settings are registered and before any batch is sent.
		historyFacade.storeJobHistory(history, bsession);
		/*
		 * Need to serialize all information for a validation job. get the job id to
		 * serialize all state information
		 */
		logger.log(Level.INFO, "Store validtion job settings");
		// The job settings, keyed by jobId, are stored before the first batch is sent. The
		// code-set lookup map starts empty and is handed over with them.
		ValidationJobSetting.getInstance().setValidationJobSetting(
				jobId,
				this.validationHistoryVO,
				this.masterDetailObject,
				this.logFileWriter,
				new Integer(validationJobOption),
				new Integer(validationJobType),
				fromSyncIn,
				codeSetDetailLookupMap,
				doDynamicAttrCheck,
				applyBulkRules,
				buildCorrectionFileTypeCode,
				reportValidationLevel,
				validationUserPref
				);

		ValidationJobSetting.getInstance().setOptions(jobId, vOptions);
		ValidationJobSetting.getInstance().setStatusTmpTableName(jobId, this.statusTmpTableName);
		ValidationJobSetting.getInstance().setBulkRuleTableName(jobId, this.bulkRuleTableName);

		try {

			String queryStr = RepositoryDataFacade.getNewInstance().getItemIdQueryStringForBatchJob(
					masterDetailObject, null, savedSet, textSearchConfig, null, null, null, null, bsession);

			conn = DataAccessManager.getPooledDBConnection();

			pager = new ItemIdPager(conn, queryStr, PAGE_SIZE, this.validationHistoryVO
					.getBjob().getJobId());

			logger.log(Level.INFO, "validate query : "+ queryStr);
			pager.executeQuery();
			int startRow = 1;
			int endRow = PAGE_SIZE;
			boolean done = false;
			int fetchCount = 0;

			logger.log(Level.FINE, "Start loop through batches");

			jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();

			while (done == false)
			{

				ArrayList<Long> itemList = pager.getNextPage();
				fetchCount = itemList.size();

				// An empty page ends the loop; continue goes back to the loop condition.
				if (fetchCount == 0)
				{
					done = true;
					logger.log(Level.FINE, "no more item to process.");
					continue;
				}

				logger.log(Level.FINE, "loop startRow" + startRow);
				// send to queue as a batch
				batchId++;

				logger.log(Level.FINE, "Send notification of batchid=" + batchId);
				JobsFacade.getInstance().sendBatchMessage(
						this.validationHistoryVO.getBjob().getJobId(),
						3, new Long(batchId),
						itemList, bsession, jmsConnectionCustomObj);

				startRow = endRow + 1;
				endRow = endRow + PAGE_SIZE;

				logger.log(Level.FINE, "Processed " + batchId + " batches with "
						+ startRow + " items out of " + totalItems + " items");
				// Abort is checked only after a batch has been sent, so that batch stays queued.
				// Returning here skips storing the last batch number and moving the job to
				// processing. A failure inside abort still returns true.
				if (checkAbortStatus())
				{
					try
					{
						ValidationJobSetting.getInstance().abort(jobId);
						return true;
					}
					catch (Exception e)
					{
						return true;
					}
				}
			}
			// The batch count is narrowed to int for storage.
			SyncInJobSetting.getInstance().setLastBatchNum(jobId, new Long(batchId).intValue());
			flushLog();
			logger.log(
					Level.INFO,
					MessageHelper.formatMessage(
							"{0}: Initialized {1} batches in {2}ms",
							loggerDF.format(Calendar.getInstance().getTime()),
							String.valueOf(batchId),
							String.valueOf((System.currentTimeMillis() - jobStartTime))));
			writeLog(MessageHelper.formatMessage("{0}: Initialized {1} batches in {2}ms",
					loggerDF.format(Calendar.getInstance().getTime()),
					String.valueOf(batchId), String.valueOf((System.currentTimeMillis()
							- jobStartTime))));
			flushLog();
			logger.log(Level.FINE, "move job status from BATCH_INIT to PROCESSING");
			// The job moves to processing only after every batch has been queued.
			jobsFacade.setJobToProcessing(this.validationHistoryVO.getBjob().getJobId());

			logger.log(Level.INFO, "Exit jobId=" + jobId);
			return result;

		}
		catch (Exception e)
		{
			// Rethrown unchanged, and the finally block still releases the connection, pager and
			// JMS connection.
			throw e;
		}
		finally
		{
			try
			{
				logger.log(Level.INFO, "cleanup");
				if (conn != null)
					try
					{
						conn.close();
					}
				catch (Exception e)
				{}
				if (pager != null)
					try
					{
						pager.cleanUp();
					}
				catch (Exception e)
				{}
			}
			catch (Exception e)
			{}
			// The JMS connection is closed separately, so a failure closing the database resources
			// does not leave it open.
			if (jmsConnectionCustomObj != null)
				try
				{

					JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(
							jmsConnectionCustomObj);
				}
			catch (Exception e)
			{
				// ignore secondary exceptions
			}
		}

	}

	/**
	 * Reads the job's additional XML, sets specialTag to "no" and writes it back. The change is
	 * committed only when every step succeeds. Any failure is reported as a CatalogException.
	 */
	private void setJobDataToFinishedSpecialPopulation(Long jobId, String specialTag) throws Exception
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			//get the additional data xml from B_JOB
			String sql = "Select additional_xml_data from b_job where job_id=?";
			st = conn.prepareStatement(sql);
			st.setLong(1, jobId.longValue());
			rs = st.executeQuery();
			String addXmlData = "";
			// If no row matches, the empty text goes down the object-parsing branch.
			if (rs.next())
			{
				addXmlData = rs.getString(1);
			}
			// plain <Item> data is updated as strings without object parsing
			if (addXmlData.startsWith("<Item>"))
			{
				// Text starting with <Item> is edited as a string, without building an object.
				HashMap<String, String> addHash = new HashMap<String, String>();
				addHash.put(specialTag, "no");
				addXmlData = StringUtils.constructAdditionalXmlDataFromStrings(addXmlData, addHash);
			}
			else
			{
				//using null check in case additional data is improper

				JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(addXmlData);
				// If parsing yields null, the text that was read is written back unchanged.
				if (jobXmlObj != null)
				{
					// _SNAPSHOT_POPULATION sets only its own field. Every other tag goes into the
					// data hash, and _VALIDATION also sets its dedicated field.
					if (specialTag.equals("_SNAPSHOT_POPULATION"))
					{
						jobXmlObj.set_SNAPSHOT_POPULATION("no");
					}
					else
					{
						if (specialTag.equals("_VALIDATION"))
						{
							jobXmlObj.set_VALIDATION("no");
						}
						HashMap<String, Object> dataHash = (HashMap<String, Object>) jobXmlObj.getDataHash();
						if (dataHash == null)
						{
							dataHash = new HashMap<String, Object>();
						}
						dataHash.put(specialTag, "no");
						jobXmlObj.setDataHash(dataHash);
					}
					addXmlData = ObjectXmlConvertor.toXml(jobXmlObj);
				}
			}
			rs.close();
			st.close();

			//set additional data xml
			sql = "update B_job set additional_xml_data = ? where job_id=?";
			st = conn.prepareStatement(sql);
			st.setString(1, addXmlData);
			st.setLong(2, jobId.longValue());
			st.execute();
			conn.commit();

		}
		catch (Exception e)
		{
			throw new CatalogException(bsession);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (Exception e)
			{}
			try
			{
				if (st != null)
					st.close();
			}
			catch (Exception e)
			{}
			try
			{
				if (customConnection != null)
					customConnection.closeIfLocal();
			}
			catch (Exception e)
			{}
		}

	}

	/**
	 * Deletes the job's temporary sync-in saved set, if present, and logs the insert, update and
	 * delete counts. Job 42 uses the set named TEMP_SAVED_SET_FOR_SYNCIN_42. Counts that are null
	 * are logged as 0, and the status text is always COMPLETED.
	 */
	private void finalizeSyncInSetSummary(Long jobId, Long repoId)
	throws Exception
	{
		String ssName = "TEMP_SAVED_SET_FOR_SYNCIN_" + jobId.intValue();
		BsavedSet bss = savedSetFacade_.getSavedSet(ssName, repoId,
				bsession);

		if (bss != null)
			savedSetFacade_.deleteSavedSet(bss, bsession);

		BjobHistory history = ValidationJobSetting.getInstance().getValidationHistoryVO(jobId);
		int numIns = 0;
		int numUps = 0;
		int numDel = 0;

		if (history.getNumInserts() != null)
			numIns = history.getNumInserts().intValue();

		if (history.getNumUpdates() != null)
			numUps = history.getNumUpdates().intValue();

		if (history.getNumDeletes() != null)
			numDel = history.getNumDeletes().intValue();

		String statusStr = "COMPLETED";

		writeLog("\nSYNC IN SUMMARY INFO: Inserts: " + numIns + "     Updates: " + numUps + "     Deletes: " + numDel + "     Status: " + statusStr);
		flushLog();
	}

	/**
	 * Logs error and item counts, with null counts shown as 0. It drops the job's bulk error
	 * table, for example EPIMBULKERR_42, and logs the time elapsed since the job date, which must
	 * be set.
	 */
	private void finalizeSetSummary(Long jobId)
	throws Exception
	{
		BjobHistory history = ValidationJobSetting.getInstance().getValidationHistoryVO(jobId);
		int numItemErrors = 0;
		int numAttrErrors = 0;
		int numTotalEval = 0;

		if (history.getNumItemErrors() != null)
			numItemErrors = history.getNumItemErrors().intValue();

		if (history.getNumAttrErrors() != null)
			numAttrErrors = history.getNumAttrErrors().intValue();

		if (history.getTotalItems() != null)
			numTotalEval = history.getTotalItems().intValue();

		String statusStr = "COMPLETED";

		writeLog("\nVALIDATION SUMMARY INFO: Item Errors: " + numItemErrors + "     Attribute Errors: " + numAttrErrors + "     Total Items Evaluated: " + numTotalEval + "     Status: " + statusStr);
		dropTable("EPIMBULKERR_" + jobId.intValue());
		long diff = System.currentTimeMillis() - history.getJobDate().getTime();
		writeLog("\n" + loggerDF.format(Calendar.getInstance().getTime()) + ": Done in " + DateUtility.printTime(diff) + ".");
		flushLog();
	}

	/**
	 * Validates every repository item page by page through an open cursor. It returns false if any
	 * item reports invalid data and throws CatalogException on any failure. Validation history
	 * status is updated after each page and again on exit.
	 */
	@Override
	public boolean validate() throws CatalogException {
		logger.log(Level.INFO, "Enter");
		boolean result = true;
		boolean fromSyncIn = false;

		this.status = EPIMConstants.PUBLISH_JOB_PROCESSING;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		Session session = null;
		try {

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection(); 

			factory = DataAccessManager.getFactory();
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			initializeCatalogProperties(session, conn, false, null, 0);
			logger.log(Level.INFO, MessageHelper.formatMessage(
					env.getMessageByLocale("catalog.validation.start", bsession), loggerDF.format(Calendar.getInstance().getTime()), getRepositoryName(), getFormatTypeName()));
			writeLog(MessageHelper.formatMessage(
					env.getMessageByLocale("catalog.validation.start", bsession), loggerDF.format(Calendar.getInstance().getTime()), getRepositoryName(), getFormatTypeName()));

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

			int startRow = 1;
			int endRow = PAGE_SIZE;
			logger.log(Level.FINE, "Query data from startRow = " + startRow + " to endRow = " + endRow);
			CustomRepositoryItemList repoList = repDataFacade.getItemListOpenCursor(
					this.masterDetailObject, searchCriteriaList, sortCriteriaList, null, startRow, endRow, bsession);
			// With no rows, the loop is skipped and the run is still logged as a success.
			if (repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows() > 0) {
				this.totalItems = repoList.getTotalRows();
				logger.log(Level.INFO, "totalItems=" + this.totalItems);
				updateValidationHistoryStatus(session, fromSyncIn);

				// Pages continue while startRow is within totalItems. With 12000 items and
				// PAGE_SIZE 5000, the ranges are 1-5000, 5001-10000 and 10001-15000, and the loop
				// stops at 15001. abortFlag is also checked between items, so an abort stops
				// partway through a page.
				while (repoList != null && startRow <= totalItems && !abortFlag) {

					ArrayList<CustomRepositoryItem> itemList = repoList.getItemsCustomRepostoryItemList();
					if (itemList != null) {
						Iterator<CustomRepositoryItem> iter = itemList.iterator();
						while (iter.hasNext() && !abortFlag) {
							processedItem++;
							CustomRepositoryItem itemData = iter
							.next();
							long invalidData = validateItemData(itemData, session, true);
							if (invalidData > 0) {
								result = false;
							}

						}
					}
					// handle next dataset
					updateValidationHistoryStatus(session, fromSyncIn);

					flushLog();
					startRow = endRow + 1;
					endRow = endRow + PAGE_SIZE;
					logger.log(Level.FINE, "Processed Items " + processedItem + " items out of " + totalItems  + " items");
					logger.log(Level.FINE, "Query data from startRow = " + startRow + " to endRow = " + endRow);

					// The previous page is released before the next cursor page is fetched.
					repoList.cleanUp();
					repoList = repDataFacade.getItemListOpenCursor(this.masterDetailObject, searchCriteriaList,
							sortCriteriaList, null, startRow, endRow, bsession);
				}
				// This cursor is also closed in the finally block, so a successful run closes it
				// twice.
				repDataFacade.closeOpenCursor(bsession);
				flushLog();
				updateValidationHistoryStatus(session, fromSyncIn);

			}
			writeLog(this.env.getMessageByLocale("catalog.validation.success", bsession));
			this.finalizeCatalogProperties();
			flushLog();
			this.status = EPIMConstants.PUBLISH_JOB_COMPLETE;
		} catch (CatalogException ex) {
			logger.log(Level.SEVERE, this.env.getMessageByLocale("catalog.validation.failed", bsession));
			result = false;
			this.status = EPIMConstants.VALIDATION_JOB_ERROR;
			writeLog(this.env.getMessageByLocale("catalog.validation.failed", bsession));
			Object[] vargs ={};
			// CatalogException and other exceptions are wrapped the same way, with the original
			// kept as the cause.
			throw new CatalogException("catalog.validator", "catalog.error.validation", vargs, ex, bsession);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, this.env.getMessageByLocale("catalog.validation.failed", bsession));
			result = false;
			this.status = EPIMConstants.VALIDATION_JOB_ERROR;
			writeLog(this.env.getMessageByLocale("catalog.validation.failed", bsession));
			Object[] vargs ={};
			throw new CatalogException("catalog.validator", "catalog.error.validation", vargs,ex, bsession);
		} finally {
			try
			{
				this.repDataFacade.closeOpenCursor(bsession);
			}catch(CatalogException ex){}
			// Status is also updated on failure. Errors from it are swallowed so they cannot hide
			// the exception being thrown.
			try
			{
				updateValidationHistoryStatus(session, fromSyncIn);
			}catch(CatalogException ex){}
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
			}catch(Exception ex)
			{
				logger.log(Level.SEVERE, "EXCEPTION --- : " + ex.getMessage());
			}
			try
			{
				if (customConnection != null)
					customConnection.closeIfLocal();
			}catch(Exception ex){}
			// Write the summary information to the log.
			writeLog(MessageHelper.formatMessage(this.env.getMessageByLocale("catalog.validation.finished", bsession),
					String.valueOf(this.getTotalItems())));
			writeLog(MessageHelper.formatMessage(this.env.getMessageByLocale("catalog.validation.processedErrors", bsession),
					String.valueOf(this.getInvalidItems()), String.valueOf(this.getErrors())));
		}
		logger.log(Level.INFO, "Exit");
		return result;
	}

	@Override
	public boolean validate(Collection<CustomRepositoryItem> itemList, Session session, boolean calledFromJob ) throws CatalogException {
		boolean result = true;
		// iterate over the item list and validate the data
		if (itemList != null) {
			Iterator<CustomRepositoryItem> iter = itemList.iterator();
			while (iter.hasNext() && !abortFlag) {
				processedItem++;
				CustomRepositoryItem itemData = iter
				.next();
				long invalidData = validateItemData(itemData,session,calledFromJob);
				if (invalidData > 0) {
					result = false;
				}
			}
		}

		return result;
	}

  	static {
  		logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
  	}

  /**
   * Maps the fixed system attribute ids (all negative) to the matching item field. Any id not
   * listed, including every positive id, gives null.
   */
  private static Object getStateValue(int formatAttrId,
	CustomRepositoryItem item) {
		Object returnObj = null;
		
	
		// negative ids are the fixed system attributes of an item
		switch (formatAttrId) {
		case -145:
			return item.getHasErrorInd5();
		case -144:
			return item.getHasErrorInd4();
		case -143:
			return item.getHasErrorInd3();
		case -142:
			return item.getHasErrorInd2();
		case -141:
			return item.getHasErrorInd1();
		case -117:
			return item.getOverallErrorInd();
		case -115:
			return item.getAttrLastUpdateDatetime();
		case -113:
			return item.getWorkflowState();
		case -111:
			return item.getRecordState();
		case -109:
			return item.getExternalSessionInfo();
		// Falls back from the attribute-level login to the item-level login, then to the string
		// form of getAttrLastUpdateBy(). The concatenation means this case never returns null.
		case -108: {
			String updated = item.getAttrLastUpdateByLogin();
			if (updated == null) {
				updated = item.getLastUpdateByLogin();
			}
			if (updated == null) {
				updated = item.getAttrLastUpdateBy() + "";
			}
			return updated;
		}
		case -107: {
			String created = item.getCreatedByLogin();
			if (created == null) {
				created = item.getCreatedBy() + "";
			}
			return created;
		}
		case -106:
			return item.getItemId();
		case -105:
			return item.getLastUpdateDatetime();
		case -104:
			return item.getCreationDatetime();
		case -102:
			return item.getMessageId();
		case -101:
			return item.getIsDuplicate();
		case -100:
			return item.getHasErrorInd();
		default:
			break;
		}
		
		return returnObj;
	}

  /**
   * Loads the repository layout as the system user only on the first call, then reuses it. Any
   * load failure is logged and rethrown as a CatalogException.
   */
  private MasterDetailObject getSystemMdo(CustomRepositoryItem itemData) throws CatalogException {
		if(systemMdo == null)
			
		{
		try {
		systemMdo =    repFacade.getMasterDetail(itemData.getRepositoryId(), DataAccessHelper.getSystemUserSession());	
		} catch (Exception ee) {
			logger.severe(ee.getMessage());
			Object[] vargs = {};
	    	
	    	throw new CatalogException("catalog.validator", "catalog.validation.error", vargs, ee, bsession);
			
		}
		}
	return systemMdo;	
	}

	/**
	 * Validates every mapped attribute of one item. Returns a snapshot of the converted values
	 * keyed by format attribute id, plus an error count. The count is per failing attribute, not
	 * per bad value, and a failure that stops the whole run adds one more.
	 */
	public ItemSnapshotObj validateItemDataType(CustomRepositoryItem itemData, List<BrepositoryFmtAttrMapping> formatAttrMappingList) throws CatalogException {

	  long errorCounter = 0;
		long startTime = System.currentTimeMillis();

	  HashMap<Long,Object> formatAttrValueMap = new HashMap<Long,Object>();
	  // Cleared per item so messages from the previous item do not carry over.
	  errorMessages= new StringBuffer();
	  
	  //based on item info determine what repository mappings we need to know about
	  if (masterDetailObject == null) {
		  masterDetailObject = repFacade.getMasterDetail(itemData.getRepositoryId(), bsession);
		  
		  //also load the master detail in the context of the system user
		  try {
			 systemMdo = repFacade
					.getMasterDetail(itemData.getRepositoryId(),DataAccessHelper.getSystemUserSession());
		} catch (Exception ee) {
			logger.severe(ee.getMessage());
			Object[] vargs = {};
	    	
	    	throw new CatalogException("catalog.validator", "catalog.validation.error", vargs, ee, bsession);
			
		  }
		  // If the first load returned null, it is tried once more before use.
		  if (masterDetailObject == null) {
			  masterDetailObject = repFacade.getMasterDetail(itemData.getRepositoryId(), bsession);
		  }
	  }
		logger.log(Level.INFO,"Validating item:" + itemData.getItemId());
		

		itemData.clearErrors();
		itemData.setCurSession(bsession);
		HashMap<String,CustomFormatAttrValue> missingMap = new HashMap<String,CustomFormatAttrValue>();
 		 
		
		CustomHibernateSession chSession = null;
	  	CustomDbConnection customConnection = null;
	  	Session session = null;
	  	try{
		  	
		  	customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			factory = DataAccessManager.getFactory();		
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			
			itemData.setCurSession(bsession);
		  	
			String controlAttrValue = null;
			Long dynAssocId = null;
			
			boolean doDynamicAttrCheck = true;
			if (doDynamicAttrCheck) {
				long dynamicstartTime = System.currentTimeMillis();
				HashSet<BformatAttr> mainCtrlFmtAttrSet = new HashSet<BformatAttr>();
				HashSet<BformatAttr> otherCtrlFmtAttrSet = new HashSet<BformatAttr>();
				HashSet<BformatAttr> dynFmtAttrSet = new HashSet<BformatAttr>();
				//Check if attribute is dynamic otherwise check if it is supposed to trigger dynamic control
				Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList()
						.iterator();
				while (iter.hasNext()) {
					long dynamicstartTimeAttrLoop = System.currentTimeMillis();
					Long formatAttrId = iter.next();
					BformatAttr battr = masterDetailObject
							.getFormatAttrMap().get(formatAttrId);
					// A null static indicator counts as static. Only an explicit 0 marks the
					// attribute as dynamic.
					if ((battr.getStaticInd() != null)
							&& (battr.getStaticInd() == 0)) {
						dynFmtAttrSet.add(battr);
						if ((battr.getBdynAssoc() != null)
								&& (battr.getBdynAssoc().getDynAssocId() != null)) {
							otherCtrlFmtAttrSet.add(battr);

						}
					} else {
						if ((battr.getBdynAssoc() != null)
								&& (battr.getBdynAssoc().getDynAssocId() != null)) {
							// Each static attribute with a dynamic association overwrites these
							// values. When several exist, the last one in key-list order is what
							// every attribute below is checked against.
							dynAssocId = battr.getBdynAssoc().getDynAssocId();
							mainCtrlFmtAttrSet.add(battr);
							// current value of the control attribute
							String dynamicControlAttrFname = "F_"
									+ battr.getFormatAttrId().intValue();
							CustomFormatAttrValue controlCfav = itemData
									.getItemMap().get(dynamicControlAttrFname);
							if (controlCfav != null) {
								controlAttrValue = controlCfav.getValue();
							}
							try {
								this.putDynAssocInHashMap(
										battr.getBdynAssoc(), this.bsession);
							} catch (Exception e1) {
								logger.log(
										Level.SEVERE,
										"\t error retrieving dynamic association "
												+ battr.getBdynAssoc().getName()
												+ ": " + e1.getMessage());

								// A missing dynamic association makes every dependent check
								// meaningless, so validation stops before any attribute is
								// checked. The outer handler counts this as one error.
								throw new ValidationStopException();
							}

						}
					}
					logger.fine(MessageHelper
							.formatMessage(
									"{0}:dynamicstartTimeAttrLoop for batch {1} and id {2} in {3}ms",
									loggerDF.format(java.util.Calendar
											.getInstance().getTime()),
									String.valueOf(batchIdSaved),
									String.valueOf(itemData.getItemId()) + " - "
											+ battr.getName(),
									String.valueOf(System.currentTimeMillis()
											- dynamicstartTimeAttrLoop)));
				}
			 
				logger.fine(MessageHelper
						.formatMessage(
								"{0}:dynamicstartTime for batch {1} and id {2} in {3}ms",
								loggerDF.format(java.util.Calendar
										.getInstance().getTime()),
								String.valueOf(batchIdSaved),
								String.valueOf(itemData.getItemId()),
								String.valueOf(System.currentTimeMillis()
										- dynamicstartTime)));
				
			} else {
				if (masterDetailObject.getDynamicControlAttr()!= null) {
					BformatAttr dynControlAttr = masterDetailObject.getDynamicControlAttr();
					if (dynControlAttr.getBdynAssoc()!= null) {
						 
						dynAssocId = dynControlAttr.getBdynAssoc().getDynAssocId();

						String dynamicControlAttrFname = "F_"
								+ dynControlAttr.getFormatAttrId().intValue();
						CustomFormatAttrValue controlCfav = itemData
								.getItemMap().get(dynamicControlAttrFname);
						if (controlCfav != null) {
							controlAttrValue = controlCfav.getValue();
						}

					}
					
				}
		
				
			}
	
			
			ArrayList<Long> repeatAttrValErrCountList = new ArrayList<Long>();
			//check each attribute for its data type
		
		  
		  Iterator<BrepositoryFmtAttrMapping> iter = formatAttrMappingList.iterator();

		  while (iter.hasNext())  { 
			  long formatAttLoopStartTime = System.currentTimeMillis();
		    BrepositoryFmtAttrMapping formatAttrMapping = iter.next();		
	
		    BformatAttr formatAttrObj = formatAttrMapping.getBformatAttr();
		    
		    try {
			    logger.log(Level.INFO,"Validating attribute :" + formatAttrObj.getName());
		
			    // The item map keys values by "F_" plus the id, so format attribute 42 is found
			    // under "F_42".
			    String itemDataKey = "F_"  + formatAttrObj.getFormatAttrId().toString();
			    if (! itemData.getItemMap().containsKey(itemDataKey)) { 
			
			      //just record null to formatAttrValueMap
			      formatAttrValueMap.put(formatAttrObj.getFormatAttrId(),null);
			
			      continue;
			    }
			
			    CustomFormatAttrValue cfa = itemData.getItemMap().get(itemDataKey);
			    if (cfa == null) {
			    	continue;
			    }
			
			    
			    //handle master detail data
			    if ((formatAttrObj.getRepeatableInd() != null) && (formatAttrObj.getRepeatableInd() == 1)) {
			      try {
			    	  logger.log(Level.INFO,"\t repatable attribute " + cfa.getValue());
			    	  
			    	  // The list is shared across attributes, so it must be emptied here.
			    	  // Otherwise errors from an earlier repeatable attribute would count against
			    	  // this one.
			    	  repeatAttrValErrCountList.clear();
			    	  
			    	  Vector<Object> valList = this.validateRepeatableAttrData(cfa, formatAttrObj, session, conn, missingMap,repeatAttrValErrCountList);
			    	  formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), valList);
			    	  if ((repeatAttrValErrCountList != null)&&(repeatAttrValErrCountList.size() > 0)) {
			    		  // However many rows fail, a repeatable attribute adds only one to the
			    		  // count.
			    		  errorCounter ++;
			    	  }
			    		  
			      } catch (CatalogException e) {
			        
			        errorCounter++;
			      }
			    } else {
			    	
			      // This is an attribute in a simple table column
			
			      logger.log(Level.INFO,"\t attribute " + cfa.getValue());
				 
				  try {    
				      Object valObject = this.validateAttrData(cfa.getValue(), formatAttrObj, cfa, false, dynAssocId, controlAttrValue, session, conn, missingMap);
				      formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), valObject);
				    
				  } catch (CatalogException e) {
					  
			          errorCounter++;
			          // A failed value is recorded as null so the snapshot still has an entry for
			          // this id.
			          formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), null);
					
				  }				
			    }
			
		    } catch (Exception e1) {
		    	
		    	// Unexpected failures are counted and written to the item at level 3, and the loop
		    	// goes on to the next attribute.
		    	errorCounter ++;
				logger.log(Level.INFO,"Error Validating attribute :" + formatAttrObj.getName(), e1);
		      
			    String itemDataKey = "F_"  + formatAttrObj.getFormatAttrId().toString();
			    if (itemData.getItemMap().containsKey(itemDataKey)) {
				    CustomFormatAttrValue cfa = itemData.getItemMap().get(itemDataKey);
				    if (cfa != null) {
	
					    setError(formatAttrObj.getName(), cfa,
					          MessageHelper.formatMessage(env.getMessageByLocale(
					              "catalog.validation.error.unknown",
					              this.bsession),
					              new Object[] {cfa.getValue(), e1.toString()}),
								null,
					          3,formatAttrObj.getFormatAttrId(),missingMap, itemData.getValidationLevelInd());
				    }
			    }
		    } finally {
		    	logger.fine(MessageHelper.formatMessage("{0}:formatAttLoopStartTime for batch {1} and id {2} in {3}ms", loggerDF.format(java.util.Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), String.valueOf(itemData.getItemId()) + " - " + formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - formatAttLoopStartTime)));
		    }
		  }
	  
	  	} catch (ValidationStopException e){
			  errorCounter++;
		  } catch (Exception e){
			  errorCounter++;
		  } finally {

			  long handleItemErrorStartTime = System.currentTimeMillis();
			  // Runs in finally so the item's error state is recorded even when validation stopped
			  // early.
			  handleItemError(itemData, errorCounter, 0, 0, false, session, missingMap);
			  logger.fine(MessageHelper.formatMessage("{0}:handleItemErrorStartTime for batch {1} and id {2} in {3}ms", loggerDF.format(java.util.Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), String.valueOf(itemData.getItemId()), String.valueOf(System.currentTimeMillis() - handleItemErrorStartTime)));

			  try {
				// Close failures are ignored so they cannot replace the snapshot that is about to
				// be returned.
				if(chSession != null) chSession.closeIfLocal();
			} catch (Exception e1) {
			}
			  try {
				if(customConnection != null) customConnection.closeIfLocal();
			} catch (Exception e1) {
			}

			  logger.fine(MessageHelper.formatMessage("{0}:attrdataTypeValidationTime for batch {1} and id {2} in {3}ms", loggerDF.format(java.util.Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), String.valueOf(itemData.getItemId()), String.valueOf(System.currentTimeMillis() - startTime)));
		  }
	  
	  ItemSnapshotObj itemSnapshot = new ItemSnapshotObj(formatAttrValueMap,errorCounter);
	  logger.log(Level.INFO, "Exit");
	  return itemSnapshot;
	}

	public CustomRepositoryItem validateFormatItemDataType(CustomRepositoryItem itemData)
			throws CatalogException {

		Long formatAttrId = null;
		BformatAttr formatAttrObj = null;

		long errorCounter = 0;
		
		HashMap<Long, Object> formatAttrValueMap = new HashMap<Long, Object>();
		
		errorMessages = new StringBuffer();
				
		logger.log(Level.INFO, "Validating item:" + itemData.getItemId());
		itemData.clearErrors();
        itemData.setCurSession(bsession);
        HashMap<String,CustomFormatAttrValue>  missingMap = new HashMap<String,CustomFormatAttrValue>();
        
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        Session session = null;
		try {
			customConnection =  new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			factory = DataAccessManager.getFactory();
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			itemData.setCurSession(bsession);
			
			ArrayList<Long> repeatAttrValErrCountList = new ArrayList<Long>();
			
			for (Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator(); iter.hasNext();) {
				formatAttrId = iter.next();
				formatAttrObj = masterDetailObject.getFormatAttrMap().get(formatAttrId);
				try {
					logger.log(Level.INFO, "Validating attribute :" + formatAttrObj.getName());
					// Item values are keyed by "F_" plus the format attribute id, e.g. id 42 gives
					// "F_42".
					String itemDataKey = "F_" + formatAttrObj.getFormatAttrId().toString();
					if (itemData.getItemMap().containsKey(itemDataKey)) {
						CustomFormatAttrValue cfa = itemData.getItemMap().get(itemDataKey);
						if (cfa != null) {
																					
							if (formatAttrObj.getRepeatableInd() != null && formatAttrObj.getRepeatableInd().longValue() == 1) {
								try {
									logger.log(Level.INFO, "\t repatable attribute "+ cfa.getValue());
									// The list is reused for every repeatable attribute, so it
									// must be cleared or earlier failures would be counted again.
									repeatAttrValErrCountList.clear();
									Vector<Object> valList = validateRepeatableAttrData(cfa, formatAttrObj, session, conn, missingMap, repeatAttrValErrCountList) ;
									formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), valList);
									// A repeatable attribute adds at most one to the count,
									// however many of its values failed.
									if (repeatAttrValErrCountList != null
											&& repeatAttrValErrCountList.size() > 0) {
										errorCounter++;

									}
								} catch (CatalogException e) {
									errorCounter++;
								}

							} else {
								logger.log(Level.INFO, "\t attribute "+ cfa.getValue());
								try {
									Object valObject = validateAttrData(-1L, cfa.getValue(), formatAttrObj, cfa, true, session, conn, missingMap);
									formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), valObject);
															
								} catch (CatalogException e) {
									errorCounter++;
									// A failed attribute still gets a key, mapped to null.
									formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), null);
								}
							}
						}
					}else{
						// Attributes absent from the item are mapped to null, so every format
						// attribute ends up with an entry.
						formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), null);
					}
				} catch (Exception e) {
					errorCounter++;
					logger.log(Level.INFO, "Error Validating attribute :" + formatAttrObj.getName(), e);
					String itemDataKey = "F_" + formatAttrObj.getFormatAttrId().toString();
					if (itemData.getItemMap().containsKey(itemDataKey)) {
						CustomFormatAttrValue cfa = itemData.getItemMap().get(itemDataKey);
						if (cfa != null) {
							 Object [] eArray =new Object [] {cfa.getValue(),e.toString()};
					         setError(formatAttrObj.getName(), cfa , 
					        		 MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.unknown", bsession), eArray)
			                        , null, 3, formatAttrObj.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
			            }
					}
				}
			}
		}  catch(ValidationStopException e) {
			errorCounter++;
			
		} catch (Exception e) {
			errorCounter++;
			

		} catch (Throwable e) {
			
			// Errors that are not Exceptions are rethrown; the finally block still reports and
			// closes before they leave.
			throw e;
		}finally {
			
			// This runs even after a failure, so the item's errors are always handled, with every
			// caught failure counted in errorCounter.
			handleItemError(itemData, errorCounter, 0, 0, false, session, missingMap );
			
			// Closing failures are ignored so the validated item is still returned.
			try{
				if (chSession != null){
					chSession.closeIfLocal();
				}					
			} catch (Exception e) {}
			try{
				if (customConnection != null){
					customConnection.closeIfLocal();
				}					
			} catch (Exception e) {}
		}
		logger.log(Level.INFO, "Exit");
		return itemData;
	}

	/*
	 * Returns true if any bulk rules were passed in.
	 */
	private boolean determineIfApplyBulkRules() {
		boolean hasRules = false;
		// For now, just determine if bulk rules were passed in
		if (this.bulkRuleList != null) {
			if (this.bulkRuleList.size() > 0) {
				hasRules = true;
			}
		}
		return hasRules;
	}

	@Override
	public long  validateItemData(CustomRepositoryItem itemData, Session session, boolean calledFromJob) throws CatalogException {
		// Defaults for this overload: bulk rules requested, dynamic cleanup on, and the overall
		// error indicator not updated.
		boolean dynamicCleanup = true;
		boolean updateOverAllErrInd = false;
		return validateItemData(itemData, true, session, calledFromJob, dynamicCleanup ,updateOverAllErrInd);
	}

	public long validateItemData(CustomRepositoryItem itemData, boolean bulkRuleValidation, Session session, boolean calledFromJob, boolean dynamicCleanup, boolean updateOverAllErrInd) throws CatalogException {
		// The dynamic attribute check follows the cleanup flag.
		boolean doCheckDynamicAttr = dynamicCleanup;
		return validateItemData(itemData, bulkRuleValidation, session, calledFromJob, doCheckDynamicAttr, dynamicCleanup ,updateOverAllErrInd);
	}

	public long validateItemData(CustomRepositoryItem itemData, boolean bulkRuleValidation, Session session, boolean calledFromJob, boolean doCheckDynamicAttr, boolean dynamicCleanup, boolean updateOverAllErrInd) throws CatalogException {
		
		// Determine if we should apply bulk rules for this item.
		boolean useBulkRules = true;
		// Bulk rules run only when requested and at least one bulk rule is present.
		if (bulkRuleValidation == false) {
			useBulkRules = false;
		} else {
			// it was requested that we apply bulk rules, so determine if
			// it is appropriate to apply them for this data set
			useBulkRules = determineIfApplyBulkRules();
		}
		
		CustomDbConnection customConnection = null;
		long validationResult;
		try {
			customConnection =  new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if (useBulkRules) {
				try {
					applyBulkRules = true;
					createBulkTable(session, conn, null);
					BsavedSet bulkRuleSavedSet = null;
					// This local hides the jobId field, so bulk validation receives null, not
					// this.jobId.
					Long jobId = null;
					doBulkRuleValidation(bulkRuleSavedSet, itemData.getItemId(), jobId, 1, session);		
				}  catch (CatalogException ce) {
					throw ce;
				} catch (Exception e) {
					logger.severe(e.getMessage());
					Object [] vargs = new Object [0];
					 throw new CatalogException("catalog.validator","catalog.validation.error", vargs, e, this.bsession);
				}
			}
			// Item validation runs after the bulk table is created and the bulk rules are applied.
			validationResult =  validateItemData(2, doCheckDynamicAttr, dynamicCleanup, itemData, session, calledFromJob, updateOverAllErrInd);
		} catch (CatalogException e){
			throw e;
		}finally{
			// The bulk table is dropped only if it was created for this call. Cleanup errors are
			// swallowed so they cannot replace the result or the original exception.
			try {
				clearClassHashMap();
				if (useBulkRules) {
					dropTable(bulkRuleTableName);
				}
			} catch (Exception e) {}
			try{
				if (customConnection != null){
					customConnection.closeIfLocal();
				}					
			} catch (Exception e) {}
		}
		return validationResult;
	}	

	/**
	 * Records the highest severity seen at the given level, if that level is tracked
	 * in the map (a null level is treated as level 5).
	 */
	private static void setMaxSeverity(LinkedHashMap<Long, Long> levelSeverityHash, Long level, int thisSeverity, int errorCount) {

		if (level == null)
			level = new Long(5);
		Long originalSeverity = levelSeverityHash.get(level);
		// Only levels already present as keys are tracked; others are ignored.
		if (originalSeverity == null)
			return; // we don't care about other levels
	
		// Severity only rises, and only when errors exist. With {5:0}, severity 3 and two errors
		// give {5:3}; a later severity 1 leaves 3.
		if (errorCount > 0 && (originalSeverity == null || thisSeverity > originalSeverity.intValue())) {
			levelSeverityHash.put(level, new Long(thisSeverity));
		}
	}

	/**
	 * Returns true if we have recorded an error (or warning) at the level passed in.
	 */
	private static boolean hasErrorAtLevel(LinkedHashMap<Long, Long> levelSeverityHash, int level) {

		boolean retValue = false;

		Long severity = levelSeverityHash.get(new Long(level));
		// A stored severity of 0 counts as no error.
		if (severity != null && severity.intValue() > 0) {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * Returns true if the given format attribute id is one of the keys of the map passed in.
	 */
	private static boolean attrIdInUserList(OrderedHashMap<Long, ?> fmtAttrMapToUse, Long rfamFmtAttrId) {
		boolean found = false;
		// A null or empty map never contains the id.
		if (fmtAttrMapToUse != null && fmtAttrMapToUse.size() > 0) {
			Iterator<Long> iter = fmtAttrMapToUse.keySet().iterator();
			while (!found && iter.hasNext()) {
				Long thisFA = iter.next();
				if (rfamFmtAttrId.intValue() == thisFA.intValue()) {
					found = true;
				}
			}
		}
		return found;
	}

    /**
     * Runs the pre-save rules in list order against one item and returns the values they changed,
     * keyed by field name such as "F_42". A null or empty rule list returns an empty map. Only
     * CatalogException propagates; errors in a single rule or attribute are logged and that
     * attribute is skipped.
     */
    public HashMap<String, CustomFormatAttrValue> validateItemPreSave(CustomRepositoryItem itemData, List<BruleMapping> preSaveRuleList, Session session, Connection conn) throws CatalogException
        {
            // Reset on each call so messages from an earlier item on this instance are not carried
            // over.
            errorMessages = new StringBuffer();
            logger.log(Level.INFO,"Validating item preSave:" + itemData.getItemId());
            itemData.setCurSession(bsession);
            HashMap<String, CustomFormatAttrValue> changedAttrMap = new HashMap();
            try
            {
            logger.log(Level.INFO, "Enter");
            HashMap<String, CustomFormatAttrValue> userItemMap = itemData.getItemMap();
            ArrayList<String> disallowedAttrList = new ArrayList();
            BformatAttr formatAttrObj = null;
            MasterRepositoryObject systemMro = null;
            masterDetailObject = itemData.getMasterDetailObject();
            // isPreSave is true so the item's own values are kept rather than swapped for the
            // system user's copy. This call also sets systemMdo, which line 82 reads.
            disallowedAttrList = validateItemDataGetAttrList(true,systemMro,itemData,userItemMap,session);
                    
            OrderedHashMap<Long, BformatAttr> fmtAttrMapToUse = null;
            itemData.setFormatAttrHash(masterDetailObject.getFormatAttrMap());
            MasterDetailObject mro = repFacade.getMasterDetail(masterDetailObject.getMasterRepository().getMasterRepositoryId(), bsession);
                    
            // When some attributes are hidden from the user, rules are matched against the system
            // view's full attribute map instead of the user's narrower one.
            if (disallowedAttrList.size()>0)
                fmtAttrMapToUse = systemMdo.getFormatAttrMap();
            else
                fmtAttrMapToUse = masterDetailObject.getFormatAttrMap();

            if ((preSaveRuleList != null) && (preSaveRuleList.size() > 0)) {

                StringBuffer errMsgBuf = new StringBuffer();
                // Wraps this single item as the root node of a one-entry link map keyed by
                // repository name, so formulas written as "${RepoName.F_n}" resolve against this
                // item.
                HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap();
                PubRepLinkrelInfoObj prlrio = new PubRepLinkrelInfoObj();
                PubRepLinkrelNode lrn = new PubRepLinkrelNode();
                lrn.setLinkedRepo(mro);
                lrn.setLinkedRepoInMap(mro);
                lrn.setPubCmRepLinkrel(new BpubCmRepLinkrel());
                lrn.setRootNodeInd(true);
                prlrio.setLinkrelNode(lrn);
                PubItemInfoObj piio = new PubItemInfoObj();
                ArrayList<CustomRepositoryItem> linkedItemList = new ArrayList();
                linkedItemList.add(itemData);
                piio.setLinkedItemList(linkedItemList);
                prlrio.setMainItem(piio);
                repLinkRelInfoHash.put(masterDetailObject.getMasterRepository().getName(), prlrio);

                HashMap<Long, Object> valueMap = new HashMap();
                Integer multiplePosition = null;
                HashMap<String, CustomFormatAttrValue> missingMap = new HashMap();
                // Each temporary mapping detail gets its own id, counting down -1, -2, -3 within
                // this call.
                int id = -1;
                for (Iterator iter = preSaveRuleList.iterator(); iter.hasNext();) {
                        BruleMapping ruleMapping = (BruleMapping) iter.next();
                        Brule rule = ruleMapping.getBrule();

                        // Writes changes from earlier rules into the item before each rule runs,
                        // so a later rule sees values an earlier one set. Reordering
                        // preSaveRuleList can change the result.
                        if ((changedAttrMap != null) && (changedAttrMap.size() > 0)) {
                                Iterator chIter = changedAttrMap.keySet().iterator();
                                CustomFormatAttrValue changedCfav = null;
                                while (chIter.hasNext()) {
                                        String key = (String) chIter.next();
                                        changedCfav = changedAttrMap.get(key);
                                        itemData.getItemMap().put(key, changedCfav);
                                }
                        }

                        HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash = new HashMap();
                        List<BruleMapping> ruleFmtAttrMappingList = ruleFacade.getRuleFmtAttrMappingList(rule.getRuleId(), bsession);
                        if ((ruleFmtAttrMappingList != null) && (ruleFmtAttrMappingList.size() > 0)) {
                            for (Iterator ruleIter = ruleFmtAttrMappingList.iterator(); ruleIter.hasNext();) {
                                BruleMapping rfam = (BruleMapping) ruleIter.next();
                                Long rfamFmtAttrId = rfam.getObjectId();

                                // Attributes the rule maps to but that are absent from
                                // fmtAttrMapToUse are skipped without a message.
                                if (attrIdInUserList(fmtAttrMapToUse, rfamFmtAttrId)) {
                                    try {
                                        formatAttrObj = fmtAttrMapToUse.get(rfamFmtAttrId);
                                        // Type "12" computes a new value from the rule formula.
                                        // Type "13" passes the value to the class named in value1.
                                        // Any other type code does nothing here.
                                        if (rule.getRuleTypeCode().equals("12")) {
                                            StringBuffer errMsg = new StringBuffer();
                                            boolean conditionResult = checkConditions(formatAttrObj, valueMap, true, rule, itemData, errMsg, multiplePosition,
                                                                                            session, conn, missingMap);
                                            if (conditionResult) {

                                                    BpubMappingDetail pmd = new BpubMappingDetail();
                                                    pmd.setPubMappingDetailId(new Long(id--));
                                                    pmd.setElementDisplayName(formatAttrObj.getName());
                                                    String formula = getRuleFormula(rule, formatAttrObj, itemData);
                                                    // Example: attribute 42 in repository "Products"
                                                    // gives "F_42", and "${this}" in the formula becomes
                                                    // "${Products.F_42}". Without a repository name it
                                                    // becomes "${F_42}".
                                                    String thisFname = "F_" + rfamFmtAttrId.intValue();
                                                    String f1 = "${";
                                                    if ((masterDetailObject != null) && (masterDetailObject.getMasterRepository() != null)
                                                                                    && (masterDetailObject.getMasterRepository().getName() != null))
                                                            f1 = f1 + masterDetailObject.getMasterRepository().getName() + ".";
                                                    f1 = f1 + thisFname + "}";
                                                    if (formula != null) {
                                                            formula = StringUtils.replace(formula, "${this}", f1);
                                                    }
                                                    pmd.setElementFormula(formula);
                                                    // The formula is parsed once to get its display
                                                    // form. That form is then set back on the detail
                                                    // before the value is parsed and evaluated.
                                                    PubMappingDetailObj pubMappingDetail = pubUtil.parseElement(pmd, true, false, null, repLinkRelInfoHash, null, bsession);
                                                    String displayFormula = pubMappingDetail.getDisplayStr();
                                                    pmd.setElementFormula(displayFormula);
                                                    pubUtil.parseAndSetElementValue(null, pmd, true, false, null, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);
                                                    String newValue = pubUtil.getElementValue(null, pmd, false, false, errMsgBuf, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);
                                                    // A null result is stored as null rather than
                                                    // dropped.
                                                    if (newValue != null)
                                                            newValue = newValue.trim();
                                                    CustomFormatAttrValue cfav = new CustomFormatAttrValue(thisFname, newValue);
                                                    changedAttrMap.put(thisFname, cfav);
                                            } else {
                                                    if (errMsg.length() != 0) {
                                                            logger.log(Level.INFO,"error in checking condition:[" + errMsg.toString() + "]");
                                                    }
                                            }
                                        } else if (rule.getRuleTypeCode().equals("13")) {
                                            StringBuffer errMsg = new StringBuffer();
                                            boolean conditionResult = checkConditions(formatAttrObj, valueMap, true, rule, itemData, errMsg, multiplePosition,
                                                                                    session, conn, missingMap);
                                        if (conditionResult) {
                                            CustomPreSaveValidationAction customPreSaveValidationAction = null;
                                            String preSaveClassName = rule.getValue1();
                                            // A blank class name is logged and the rule is
                                            // skipped.
                                            if (preSaveClassName != null && !preSaveClassName.trim().equals(""))
                                                customPreSaveValidationAction = loadPreSaveValidationActionClass(preSaveClassName);
                                            else
                                                logger.log(Level.SEVERE,
                                                                           "Error in validateItemPreSave(): callout class undefined");
                                            if (customPreSaveValidationAction != null) {
                                                HashMap<String, String> propertyHash = loadPreSavePropertyHash(rule, bsession);
                                                // An exception from the custom class discards only
                                                // that rule's changes. Later rules still run.
                                                try {
                                                    String data = findPreSaveAssignedAttrData(formatAttrObj, itemData);
                                                    HashMap<String, CustomFormatAttrValue> changedAttrs = customPreSaveValidationAction.validate(formatAttrObj.getName(), data, itemData, propertyHash, errMsg, session,  conn);
                                                    if (changedAttrs != null) {
                                                        Iterator caIter = changedAttrs.keySet().iterator();
                                                        while (caIter.hasNext()) {
                                                            String key = (String)caIter.next();
                                                            CustomFormatAttrValue cfav = changedAttrs.get(key);
                                                            // If several rules change the same field, the last
                                                            // one wins.
                                                            changedAttrMap.put(key, cfav);
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    logger.severe("validateItemPreSave() failed:" + ex.getMessage());
                                                    logger.severe(ex);
                                                    logger.severe(LoggerUtility.getStackTrace(ex));
                                                }
                                            }
                                        } else {
                                            if (errMsg.length() != 0)
                                                logger.log(Level.INFO, "error in checking condition:[" + errMsg.toString() + "]");
                                        }
                                    }
                                } catch (Exception e) {
                                        logger.log(Level.SEVERE, "Error in validateItemPreSave() " + e.getMessage());
                                        logger.severe(e);
                                }
                            }
                        }
                    }
                }
                return changedAttrMap;
            }
            }
            catch (CatalogException e) {
                logger.severe(e);
                throw e;
            } finally {
                // Cleanup failures are ignored so they cannot replace the returned map or the
                // CatalogException being rethrown. The bulk rule table is dropped only when
                // applyBulkRules is set.
                try {
                    clearClassHashMap();
                    if (applyBulkRules)
                        CatalogValidator.dropTable(bulkRuleTableName);
                }
                catch (Exception e) {
                }
            }
            return changedAttrMap;
        }

    /**
     * Returns the rule's value1 as the formula, or "" when rule is null. For an attribute whose
     * custom widget indicator is 351, a non-blank item value stored under "F_<attr>_CR<rule>"
     * replaces it after the repository prefix is added. Example: attribute 42 with rule 7 uses key
     * "F_42_CR7" and prefix "Products.F_".
     */
    private String getRuleFormula(Brule rule, BformatAttr fa, CustomRepositoryItem itemData) 
    {
    	
    	String retValue = "";
    	if (rule != null) {
    		retValue = rule.getValue1();
    		logger.fine(" 1 rule name = " + rule.getName() +  " Value1 =  " +  retValue);
    		if (fa != null  && itemData != null &&
				fa.getCustomWidgetInd() != null && fa.getCustomWidgetInd().intValue() == 351) {
    			//key for custom rule CustomFormatAttrValue is F_{attr#}_CR{rule#}
    			
    	        long ruleId = rule.getRuleId();
    	        long faId = fa.getFormatAttrId();
    	        String key = "F_" + faId + "_CR" + ruleId;
    	        logger.log(Level.INFO,"Getting value for custom rule: " + key);
    	        CustomFormatAttrValue cfaValue = itemData.getItemMap().get(key);
    	        if (cfaValue != null && cfaValue.getValue() != null && cfaValue.getValue().trim().length() > 0) {
    	        	String repoPlusPrefix = masterDetailObject.getMasterRepository().getName() + "." + "F_";
    	        	logger.fine(" 2 rule name = " + rule.getName() +  " cfaValue.getValue() =  " +  cfaValue.getValue());
    	        	String prefixFormula = ruleFacade.addRepoPrefixToVtlRuleFormula(cfaValue.getValue(), repoPlusPrefix);
    	        	logger.fine(" 3 rule name = " + rule.getName() +  " cfaValue.getValue() =  " +  cfaValue.getValue() + " prefixFormula = " + prefixFormula +  " repoPlusPrefix = " + repoPlusPrefix);
    	        	retValue = prefixFormula;
    	        }
    		}
    	
    	}
    	
    	return retValue;
    }

    /**
     * Returns "" when either argument is null or the item has no entry for the attribute; the
     * resulting exception is swallowed. A present entry whose value is null returns null.
     */
    private static String findPreSaveAssignedAttrData(BformatAttr formatAttrObj, CustomRepositoryItem itemData)
    {
        String data = "";
        if ((formatAttrObj != null) && (itemData != null)) {
            try {
                String key = "F_" + formatAttrObj.getFormatAttrId().intValue();
                data = itemData.getItemMap().get(key).getValue();
            } catch (Exception e) {}
        }
        
        return data;
    }

    /**
     * Maps each rule property name to its default value, and a later duplicate name overwrites an
     * earlier one. Returns null, not an empty map, when the property list is null.
     */
    private HashMap<String, String> loadPreSavePropertyHash(Brule rule, Bsession ruleSession)
        throws Exception
    {
        HashMap<String, String> propertyHash = null;
        List<Bproperty> ruleProps = propertyFacade.getPropertyList("Brule", rule.getRuleId(), ruleSession);
        if (ruleProps != null) {
                propertyHash = new HashMap<String, String>();
                Iterator propIter = ruleProps.iterator();
                while (propIter.hasNext()) {
                        Bproperty prop = (Bproperty)propIter.next();
                        propertyHash.put(prop.getPropertyName(), prop.getDefaultValue());
                }
                return propertyHash;
        } else
                return propertyHash;
    }

    /**
     * Instances are cached by class name, so each class is created once per cache lifetime.
     * bsession and masterDetailObject are set only at creation. The class needs a public
     * no-argument constructor. On failure the error is logged and null is returned; nothing is
     * cached, so the next call tries again.
     */
    private CustomPreSaveValidationAction loadPreSaveValidationActionClass(String preSaveClassName)
            throws Exception
    {
        CustomPreSaveValidationAction retClass = null;
        retClass = customPreSaveRuleClassHash.get(preSaveClassName);
        if (retClass == null) {
            try {
                Class customValidationClassObj = Class.forName(preSaveClassName);
                Object customValidationClass = customValidationClassObj.newInstance();
                retClass = (CustomPreSaveValidationAction) customValidationClass;
                retClass.setBsession(bsession);
                retClass.setMasterDetailObject(masterDetailObject);
                customPreSaveRuleClassHash.put(preSaveClassName, retClass);
            } catch (Exception e) {
                logger.log(Level.SEVERE, MessageHelper.formatMessage(env.getMessageByLocale(
                                "catalog.validation.error.custom.class.not.found", bsession), new Object[] { null }));
            }
        }
        return retClass;
    }

    /**
     * Variant for callers outside pre-save, which also replaces the item's values with the system
     * user's copy.
     */
    private ArrayList<String> validateItemDataGetAttrList(MasterRepositoryObject systemMro, CustomRepositoryItem itemData,HashMap<String, CustomFormatAttrValue> userItemMap, Session session) {
        boolean isPreSave = false;
        return validateItemDataGetAttrList(isPreSave, systemMro,
                itemData, userItemMap, session);
    }

    /**
     * For a non-system user, this loads the repository through a session for user id 1 with login
     * "system". When the user sees a different number of attribute mappings than that session,
     * systemMdo is set and every field with no security entry for the user is returned, e.g.
     * "F_42". For a system user, systemMdo is masterDetailObject and the list is empty. Errors are
     * logged at INFO and the list built so far is returned.
     */
    private ArrayList<String> validateItemDataGetAttrList(boolean isPreSave, 
            MasterRepositoryObject systemMro, CustomRepositoryItem itemData, 
            HashMap<String, CustomFormatAttrValue> userItemMap, Session session) {

        ArrayList<String> disallowedAttrList = new ArrayList();
        try {
            if (!DataAccessHelper.isSystemUser(bsession.getBuser(),bsession)) { 
                Bsession systemUserSession = new Bsession();
                Buser systemUser = new Buser();
                systemUser.setUserId(new Long(1));
                systemUser.setLogin("system");
                systemUserSession.setBuser(systemUser);
            
                systemMro = repFacade.getMasterRepository(itemData.getRepositoryId(),systemUserSession);
                int numSystemAttrs = 0;
                int numUserAttrs = 0;
                if (systemMro != null && systemMro.getRepositoryFmtAttrMappingList() != null) {
                    numSystemAttrs = systemMro.getRepositoryFmtAttrMappingList().size();
                }
                if (itemData != null && itemData.getItemMap() != null) {
                    numUserAttrs = masterDetailObject.getRepositoryFmtAttrMappingList().size();
                }
                boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
                if (!isSystemUser && numSystemAttrs != numUserAttrs &&
                    itemData != null && itemData.getItemMap() != null) {
                    //Lookup attr mapping
                    systemMdo = repFacade.getMasterDetail(itemData.getRepositoryId(),systemUserSession);
                    HashMap<Long,AttrSecurityObject> attrSecurityMap = SecurityFacade.getNewInstance().getAttrSecurityMap(itemData.getRepositoryId(), 0, bsession);
                    if (systemMro != null) {
                        for (Iterator iter = systemMro.getRepositoryFmtAttrMappingList().iterator(); iter.hasNext();) {
                            BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iter.next();
                            String fName = "F_" + rfam.getBformatAttr().getFormatAttrId();
                            AttrSecurityObject attrSecurityObj = attrSecurityMap.get(rfam.getBformatAttr().getFormatAttrId());
                            if (attrSecurityObj == null) {
                                disallowedAttrList.add(fName);
                            }

                        }
                    }
                    // Outside pre-save, the item's values are replaced with the system user's copy
                    // so hidden fields hold their stored values.
                    if (!isPreSave) {
                        CustomRepositoryItem systemItem = repDataFacade.getItem(itemData.getItemId(),systemMro,systemUserSession);
                        itemData.setItemMap(systemItem.getItemMap());
                    }
                }
            } else {
                systemMdo = masterDetailObject;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in validateItemDataGetAttrList() " + e.getMessage());
        }
        return disallowedAttrList;
    }

	// Returns true if the format attr is a valid dynamic association taxonomy lookup attribute
	private boolean isTaxonomyDynAssoc(BformatAttr fa) 
	{
		boolean retVal = false;
		if (fa.getSpecialFunctionInd() != null) {
			if (fa.getSpecialFunctionInd().longValue() == 31L
				|| fa.getSpecialFunctionInd().longValue() == 25L) 
			{
				retVal = true;
			}
		}
		return retVal;
	}

    /**
     * Validates the field values for the target item, checking dynamic
     * attributes when dynamicCleanup is set.
     */
    public long validateItemData(int validationCode, boolean dynamicCleanup, CustomRepositoryItem itemData, Session session,boolean calledFromJob,boolean updateOverAllErrInd) throws CatalogException
    {
            // dynamicCleanup serves as both the dynamic-attribute check flag and the cleanup flag.
            boolean doCheckDynamicAttr = dynamicCleanup;        
            return validateItemData(validationCode, doCheckDynamicAttr, dynamicCleanup, itemData, session,calledFromJob,updateOverAllErrInd);
    }

	/**
	 * Helper class to hold validation result
	 */
	private class ValidationResult {
    	// Errors found (zero if none)
        private int errorCounter = 0;
        // Severity of rule which triggered error
        private int errorSeverity = 0;

		public ValidationResult() {
			this.errorCounter = 0;
			this.errorSeverity = 0;
		}

		public ValidationResult(int errorCounter, int errorSeverity) {
			this.errorCounter = errorCounter;
			this.errorSeverity = errorSeverity;
		}

		public int getErrorCounter() {
			return this.errorCounter;
		}

		public void setErrorCounter(int value) {
			this.errorCounter = value;
		}

		public int getErrorSeverity() {
			return this.errorSeverity;
		}

		public void setErrorSeverity(int value) {
			this.errorSeverity = value;
		}
	}

	/**
	 * Validates CustomRepositoryItem Data and returns the error count.
	 */
	public long validateItemData(int validationCode,
			boolean doCheckDynamicAttr, boolean dynamicCleanup,
			CustomRepositoryItem itemData, Session session,
			boolean calledFromJob, boolean updateOverAllErrInd)
			throws CatalogException {
		// Validates one item: normalization and validation rules per validationJobType, dynamic
		// attribute checks, required and data type checks, then rules. Returns the error count,
		// which starts at the count from the format check.
		logger.log(Level.INFO, "Enter");
		long validateItemDataStartTime = System.currentTimeMillis();
		logTime("validateItemData", null);
		// Replaced on every call, so one instance must not validate two items at once.
		errorMessages = new StringBuffer();
		long errorCounter = 0;
		long changeCounter = 0;
		long dynChangeCounter = 0;
		LinkedHashMap<Long, Long> maxSeverityHash = getLevelSeverityHash();
		// Clears errors from an earlier run so they are not counted again.
		itemData.clearErrors();
		logger.log(Level.INFO, "Validating item:" + itemData.getItemId());
		itemData.setCurSession(bsession);

		ValidationResult result = new ValidationResult();
		// Holds the values created for attributes missing from the item, keyed by their F name.
		HashMap<String, CustomFormatAttrValue> missingMap = new HashMap<String, CustomFormatAttrValue>();
		CustomDbConnection customConnection = null;
		try {
			// make a database connection
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			HashMap<String, CustomFormatAttrValue> userItemMap = itemData
					.getItemMap();
			// values of the disallowed attributes are cleared after validation
			ArrayList<String> disallowedAttrList = new ArrayList<String>();
			MasterRepositoryObject systemMro = null;
			disallowedAttrList = validateItemDataGetAttrList(systemMro,
					itemData, userItemMap, session);
			HashMap<String, String> updateAttributeList = new HashMap<String, String>();
			errorCounter = this
					.validateItemDataFormat(itemData);
			if (itemData != null) {
				itemData.setFormatAttrHash(masterDetailObject.getFormatAttrMap());
				if (disallowedAttrList.size() > 0) {
					systemMdo.getFormatAttrMap();
				} else {
					masterDetailObject.getFormatAttrMap();
				}
				itemData.setCurSession(bsession);
				itemData.setMasterDetailObject(masterDetailObject);
				// Ids of association groups already validated for this item.
				Vector<Long> processedAssociation = new Vector<Long>();
				// values per format attribute, used when the rules are applied
				HashMap<Long, Object> formatAttrValueMap = new HashMap<Long, Object>();
				// Determine if this is a Normalization, Validation or Both
				boolean applyNormailzationRules = false, applyValidationRules = false;
				// 0 validates only, 1 normalizes only, 2 does both. Any other value leaves both
				// off.
				switch (this.validationJobType) {
				case 0:
					applyNormailzationRules = false;
					applyValidationRules = true;
					break;
				case 1:
					applyNormailzationRules = true;
					applyValidationRules = false;
					break;
				case 2:
					applyNormailzationRules = true;
					applyValidationRules = true;
					break;
				}
				// Apply Normalization Rules
				if (applyNormailzationRules) {
					if (normalizationRuleList != null
							&& normalizationRuleList.size() > 0) {
						Brule rule;
						HashMap<Long, Object> normalizationAttrHash = new HashMap<Long, Object>();
						long normalizeTime = System.currentTimeMillis();
						for (Iterator<Brule> rit = normalizationRuleList
								.iterator(); rit.hasNext();) {
							rule = rit.next();
							if (rule == null) {
								continue;
							}
							try {
								if (this.normalizingItemWithRule(itemData, rule,
										normalizationAttrHash, session, conn,
										missingMap)) {
									changeCounter++;
								}
							} catch (Exception e) {
								errorCounter++;
								logger.log(
										Level.INFO,
										"Error normalizing rule "
												+ rule.getName()
												+ " on item "
												+ this.getItemIdentifier(itemData));
							}
						}

						// before you leave, store the changes to the database.
						if (changeCounter > 0) {
							if (itemData.getIsEditable()) {
								repItemFacade.storeItem(itemData, bsession);
							}
						}
						logTime("applyNormailzationRules",
								System.currentTimeMillis()
										- normalizeTime);
						logger.info(MessageHelper
								.formatMessage(
										"{0}: applyNormailzationRules time for batch {1} and id {2} in {3}ms",
										this.loggerDF.format(Calendar
												.getInstance().getTime()),
										String.valueOf(this.batchIdSaved),
										String.valueOf(itemData.getItemId()),
										String.valueOf(System
												.currentTimeMillis()
												- normalizeTime)));
					}
				}
				// Without validation rules only the item errors are handled
				if (!applyValidationRules) {
					long applyValidationRulesTime = System.currentTimeMillis();
					handleItemError(itemData, errorCounter, changeCounter, 0,
							true, session, missingMap);
					logger.log(Level.INFO, "Exit");
					logTime("applyValidationRulesTimeHandleItemError",
							System.currentTimeMillis()
									- applyValidationRulesTime);
					logger.info(MessageHelper
			    				.formatMessage(
								"{0}: applyValidationRulesTime time for batch {1} and id {2} in {3}ms",
								this.loggerDF.format(Calendar
										.getInstance().getTime()),
								String.valueOf(this.batchIdSaved),
								String.valueOf(itemData.getItemId()),
								String.valueOf(System
										.currentTimeMillis()
										- applyValidationRulesTime)));
					return errorCounter;
				}
				// dynamic attributes that are not configured for the dynamic
				// control value may be removed below
				long startTime = System.currentTimeMillis();
				// Start of the whole attribute phase, for the total time log.
				long startTime1 = startTime;
				String controlAttrValue = null;
				Long dynAssocId = null;
				HashSet<Long> keepDynAttrIdSet = new HashSet<Long>();
				logger.info(" ====Validate==== Start Attr DATA Vaidate size = "
						+ this.masterDetailObject.getFormatAttrMap().size()
						+ "");

				// Now check dynamic control
				if (dynamicCleanup || doCheckDynamicAttr) {
					long doDynamicAttrCheckTime = System.currentTimeMillis();
					HashSet<BformatAttr> mainCtrlFmtAttrSet = new HashSet<BformatAttr>();
					HashSet<BformatAttr> otherCtrlFmtAttrSet = new HashSet<BformatAttr>();
					HashSet<BformatAttr> dynFmtAttrSet = new HashSet<BformatAttr>();
					Long formatAttrId;
					BformatAttr battr;
					for (Iterator<Long> iter = this.masterDetailObject
							.getFormatAttrMap().getKeyList().iterator(); iter
							.hasNext();) {

						formatAttrId = iter.next();
						battr = this.masterDetailObject
								.getFormatAttrMap().get(formatAttrId);
						if (battr.getStaticInd() != null
								&& battr.getStaticInd() == 0) {
							dynFmtAttrSet.add(battr);
							if (battr.getBdynAssoc() != null
									&& battr.getBdynAssoc().getDynAssocId() != null) {
								otherCtrlFmtAttrSet.add(battr);
							}
						} else {
							if (battr.getBdynAssoc() != null
									&& battr.getBdynAssoc().getDynAssocId() != null
									&& battr.getSpecialFunctionInd() != null && battr
									.getSpecialFunctionInd().intValue() == 25) {
								dynAssocId = battr.getBdynAssoc()
										.getDynAssocId();
								mainCtrlFmtAttrSet.add(battr);
								try {
									this.putDynAssocInHashMap(
											battr.getBdynAssoc(), bsession);
								} catch (Exception e) {
									logger.log(
											Level.SEVERE,
											"\t error retrieving dynamic association "
													+ battr.getBdynAssoc()
															.getName() + ": "
													+ e.getMessage());
									// If a control's association cannot be loaded, the whole
									// validation stops. This is counted as one error in the outer
									// handler.
									throw new ValidationStopException();
								}
							}
						}
					}
					// Set when any control value is invalid. No dynamic value is then removed,
					// because the allowed set cannot be trusted for that item.
					boolean keepAllDynValue = false;
					CustomFormatAttrValue cfa;
					Iterator<BformatAttr> iter1;
					if (mainCtrlFmtAttrSet != null
							&& mainCtrlFmtAttrSet.size() != 0) {
						BformatAttr bAttr;
						for (iter1 = mainCtrlFmtAttrSet.iterator(); iter1
								.hasNext();) {
							String itemKey;
							bAttr = iter1.next();
							itemKey = "F_" + bAttr.getFormatAttrId().toString();
							cfa = itemData.getItemMap().get(itemKey);
							boolean ctrlOk = this.validateDynCtrlData(bAttr,
									cfa, bsession, session);
							if (!ctrlOk) {
								this.setError(bAttr.getName(), cfa, env
										.getMessageByLocale(
												"catalog.validation.error.dyn.control.data",
												bsession), null, 1, bAttr
										.getFormatAttrId(), missingMap,
										itemData.getValidationLevelInd());
								keepAllDynValue = true;
							} else {
								// With several main control attributes, the value of the last
								// valid one is the one kept.
								controlAttrValue = cfa.getValue();
								try {
									this.repDataFacade
											.getDynCommonAttrForCtrlAttrValue(
													bAttr, cfa,
													keepDynAttrIdSet, bsession);
								} catch (Exception ex) {
									// A failed lookup is only logged, so keepDynAttrIdSet may lack
									// the attributes allowed for that control value.
									logger.severe(ex);
								}
							}
						}
					}
					if (!keepAllDynValue) {
						Long formatAttrId2;
						// keepDynAttrIdSet holds the dynamic attributes allowed
						// for the control attribute values
						boolean isCatAttr, needCheckRequired;
						for (Iterator<Long> keyIter = this.masterDetailObject.getFormatAttrMap()
								.getKeyList().iterator(); keyIter.hasNext();) {
							formatAttrId2 = keyIter.next();
							BformatAttr formatAttrObj = this
									.masterDetailObject.getFormatAttrMap().get(
											formatAttrId2);
							boolean validationLevelOk = isAttrInLevel(
									validationCode, formatAttrObj);
							try {
								isCatAttr = false;
								// Here a null static indicator counts as dynamic, unlike the
								// classification loop above, which needs an indicator of exactly
								// 0.
								if (formatAttrObj.getStaticInd() == null
										|| formatAttrObj.getStaticInd() == 0) {
									isCatAttr = true;
								}
								needCheckRequired = false;
								if (formatAttrObj.getNullInd() != null
										&& formatAttrObj.getNullInd() == 1) {
									needCheckRequired = true;
								}
								String itemDataKey = "F_"
										+ formatAttrId2.toString();
								// only attributes present on the item, or
								// required ones, are checked
								if (itemData.getItemMap().containsKey(
										itemDataKey) || (isCatAttr && needCheckRequired)) {
									if (isCatAttr) {
										if (!keepDynAttrIdSet
												.contains(formatAttrObj
														.getFormatAttrId())) {
											cfa = itemData.getItemMap().get(
													itemDataKey);
											if (cfa != null) {
												if (cfa.getValue() != null
														&& cfa.getValue()
																.length() != 0) {
													// The entry is set to null rather than removed, so
													// the key stays in the item map. The attribute loop
													// below then finds a null value and skips it.
													if (dynamicCleanup) { // remove values of dynamic attrs not allowed for the control value

														itemData.getItemMap()
																.put(itemDataKey,
																		null);
														dynChangeCounter++;
														this.setError(
																"Dynamic control attribute value of ["
																		+ controlAttrValue
																		+ "] has invalid dynamic attr ["
																		+ formatAttrObj
																				.getName()
																		+ "] with value of",
																cfa,
																"This dynamic attr is removed",
																null,
																1,
																formatAttrObj
																		.getFormatAttrId(),
																missingMap,
																itemData.getValidationLevelInd());
													}
												}
											}
										} else if (needCheckRequired) {
											cfa = itemData.getItemMap().get(
													itemDataKey);
											if (cfa == null
													|| cfa.getValue() == null
													|| cfa.getValue().length() == 0) {
												if (cfa == null) {
													// The placeholder is reused from missingMap, so one
													// attribute never gets two placeholder objects.
													cfa = missingMap
															.get("F_"
																	+ formatAttrObj
																			.getFormatAttrId()
																			.toString());
													if (cfa == null) {
														cfa = new CustomFormatAttrValue(
																"F_"
																		+ formatAttrObj
																				.getFormatAttrId()
																				.toString(),
																null);
													}
												}
												missingMap.put(itemDataKey, cfa);
												this.setError(
														formatAttrObj.getName(),
														cfa,
														env.getMessageByLocale(
																"catalog.validation.error.data.required",
																bsession),
														null,
														3,
														formatAttrObj
																.getFormatAttrId(),
														missingMap,
														itemData.getValidationLevelInd());
												if (validationLevelOk) {
													errorCounter++;
													// The arguments are level, severity and error count,
													// as in the rule loop call: one error of severity 3
													// at level 5.
													setMaxSeverity(
															maxSeverityHash,
															5L, 3, 1);
												}
												if (validationLevelOk
														&& this.isStopValidation()) {
													throw new ValidationStopException();
												}
											}
										}
									}
								}
							} catch (ValidationStopException e) {
								throw e;
							} catch (Exception e) {
								if (validationLevelOk) {
									errorCounter++;
									setMaxSeverity(maxSeverityHash, 5L, 3, 1);
								}
								logger.log(
										Level.INFO,
										"Error in checking dynamic attribute :"
												+ formatAttrObj.getName(), e);
								String itemDataKey = "F_"
										+ formatAttrId2.toString();
								if (itemData.getItemMap().containsKey(
										itemDataKey)) {
									cfa = itemData.getItemMap().get(itemDataKey);
									if (cfa != null) {
										this.setError(
												formatAttrObj.getName(),
												cfa,
												MessageHelper
														.formatMessage(
																env.getMessageByLocale(
																		"catalog.validation.error.unknown",
																		bsession),
																cfa.getValue(),
																e.toString()),
												null,
												3,
												formatAttrObj.getFormatAttrId(),
												missingMap,
												itemData.getValidationLevelInd());
									}
								}
								if (validationLevelOk && this.isStopValidation()) {
									throw new ValidationStopException();
								}
							}
						}
					}
					// Cleanup changes are stored only when at least one value was removed and the
					// item is editable.
					if (dynChangeCounter > 0) {
						if (itemData.getIsEditable()) {
							repItemFacade.storeItem(itemData, bsession);
						}
					}
					logTime("doDynamicAttrCheckTime",
							System.currentTimeMillis()
									- doDynamicAttrCheckTime);
					logger.info(MessageHelper
	    				.formatMessage(
					"{0}: doDynamicAttrCheckTime ffor batch {1} and id {2} in {3}ms",
					this.loggerDF.format(Calendar.getInstance()
							.getTime()), String.valueOf(this.batchIdSaved),
					String.valueOf(itemData.getItemId()), String
							.valueOf(System.currentTimeMillis()
									- doDynamicAttrCheckTime)));
					logger.info(" ==== Ptime dyn part 1a - "
							+ (System.currentTimeMillis() - startTime));
				} else { // dynamic check off: only read the control value
					if (this.masterDetailObject.getDynamicControlAttr() != null) {
						BformatAttr dynControlAttr = this.masterDetailObject
								.getDynamicControlAttr();
						if (dynControlAttr.getBdynAssoc() != null) {
							dynAssocId = dynControlAttr.getBdynAssoc()
									.getDynAssocId();
							String dynamicControlAttrFname = "F_"
									+ dynControlAttr.getFormatAttrId()
											.intValue();
							CustomFormatAttrValue controlCfav = itemData
									.getItemMap().get(dynamicControlAttrFname);
							if (controlCfav != null) {
								controlAttrValue = controlCfav.getValue();
							}
						}
					}
					logger.severe(" ==== Ptime dyn part 1b - "
							+ (System.currentTimeMillis() - startTime));
				}
				startTime = System.currentTimeMillis();
				// The primary dynamic control value is read at most once per item. It is shared by
				// the attribute loop and the rule loop, so both decide against the same value.
				boolean dynamicControlValueRetrieved = false;
				String dynamicControlValue = null;
				ArrayList<String> dynAssocList = null;
				// Holds the simple F names of dynamic attributes not allowed by the current
				// control values. Such attributes are skipped in attribute validation and in the
				// rule loop.
				HashMap<String, String> dynamicsToIgnoreMap = new HashMap<String, String>();
				HashMap<Long, String> newDynamicControlValueMap = new HashMap<Long, String>();
				ArrayList<BformatAttr> dynCtrlFmtAttrList = new ArrayList<BformatAttr>();
				if (this.masterDetailObject.getDynCtrlFmtAttrSet() != null
						&& this.masterDetailObject.getDynCtrlFmtAttrSet()
								.size() > 0) {
					BformatAttr fa;
					for (Iterator<BformatAttr> faIter = this.masterDetailObject
							.getDynCtrlFmtAttrSet().iterator(); faIter
							.hasNext();) {
						fa = faIter.next();
						// Taxonomy control attributes are left out of the non-taxonomy check.
						if (!this.isTaxonomyDynAssoc(fa)) {
							dynCtrlFmtAttrList.add(fa);
						}
					}
				}
				logger.info(" === Ptime isTaxonomyDynAssoc part 1b - "
						+ (System.currentTimeMillis() - startTime));
				startTime = System.currentTimeMillis();
				boolean itemHasAtLeastOneError = false;
				// Report missing required static attributes.
				List<BformatAttr> requiredAttrList = DataCacheManager
						.getProfileRequiredAttrList(this.profile.getProfileId(),
								bsession);
				if (requiredAttrList != null && requiredAttrList.size() > 0) {
					BformatAttr reqdAttr;
					String reqdFname;
					CustomFormatAttrValue reqdCfa = null;

					for (Iterator<BformatAttr> faIter = requiredAttrList
							.iterator(); faIter.hasNext();) {
						reqdAttr = faIter.next();
						// Field has to be static.
						if (reqdAttr.getStaticInd() != null
								&& reqdAttr.getStaticInd() == 1) {
							reqdFname = "F_"
							+ reqdAttr.getFormatAttrId().longValue();
							reqdCfa = itemData.getItemMap().get(reqdFname);
							if(reqdCfa==null){
									reqdCfa = missingMap.get(reqdFname);
									if (reqdCfa==null) {
										reqdCfa = new CustomFormatAttrValue(reqdFname,
												null);
									}
									this.setError(
											reqdAttr.getName(),
											reqdCfa,
											env.getMessageByLocale(
													"catalog.validation.error.data.required",
													bsession),
											null,
											3,
											reqdAttr.getFormatAttrId(),
											missingMap,
											itemData.getValidationLevelInd());
									missingMap.put(reqdFname, reqdCfa);
									itemData.getItemMap().put(reqdFname, reqdCfa);
									// A null value shows the rules that the required attribute is
									// missing.
									formatAttrValueMap.put(reqdAttr.getFormatAttrId(),null);
							}
						}
					}
				}
				logger.info(" === Ptime requiredAttrList part 1b - "
						+ (System.currentTimeMillis() - startTime));
				startTime = System.currentTimeMillis();
				if (itemData.getItemMap() != null) {
					BformatAttr formatAttrObj = null;
					BformatAttr assocGroupBformatAttr = null;
					CustomFormatAttrValue cfa = null;
					Long formatAttrId = null;
					Iterator<String> itemDataIter = itemData.getItemMap()
							.keySet().iterator();
					long attrdataTypeValidationTime = System
							.currentTimeMillis();
					ArrayList<Long> repeatAttrValErrCountList = new ArrayList<Long>();

					// This only clears the duplicate flag when the primary key turns out unique;
					// it never sets it.
					if (itemData.getIsDuplicate() != null
							&& itemData.getIsDuplicate().longValue() == 1) {
						logger
								.fine("Checking to see if can reset isDuplicate.....");
						// call method to verify duplicate key
						BmasterRepositoryItem mRepItem = this
								.setupBmasterRepositoryItem(itemData, systemMdo);
						boolean isDuplicate = mRepItem.isItemDuplicate(
								bsession, conn,
								systemMdo.getPkFormatAttrMap());
						if (!isDuplicate) {
							itemData.setIsDuplicate(new Long(0));
						}
					}
					while (itemDataIter.hasNext()) {
						// With doLogFileWrite false, the first level 5 error ends this loop and
						// also sets itemHasAtLeastOneError, which keeps the rule loop below from
						// running at all. The key is taken only after this check, so no key is
						// consumed on the break.
						if (doLogFileWrite || !this.hasErrorAtLevel(
								maxSeverityHash, 5)) { // stop once a level 5 error exists, unless the log file is written
							String fName = itemDataIter.next();
							formatAttrId = EPIMUtility
									.getFormatAttrIdFromFName(fName);
							formatAttrObj = null;
							// An attribute whose format object cannot be loaded is skipped without
							// an error.
							try {
								formatAttrObj = fmtAttrManager
										.getFormatAttrObj(formatAttrId);

							} catch (Exception e) {
								// do nothing
							}
							// attributes without a format attribute object are skipped
							if (formatAttrObj != null) {
								boolean validationLevelOk = this
										.isAttrInLevel(validationCode,
												formatAttrObj);
								try {
									logger
											.log(
													Level.INFO,
													"Validating attribute :"
															+ formatAttrObj
																	.getName());
									String itemDataKey = fName;
									String simpleFname = "F_"
											+ formatAttrId.longValue();
									cfa = itemData.getItemMap().get(itemDataKey);
									if (cfa != null) {
										
										
										if(EPIMUtility.isSimpleFName(fName)){
											// Only simple F names of dynamic attributes are
											// checked against the primary control value.
											if(formatAttrObj.getStaticInd()!=null && formatAttrObj.getStaticInd().intValue() ==0 && this.masterDetailObject.getDynamicControlAttr()!=null ){
												//validate dynamic control attributes
												long dynamicControlAttr = System.currentTimeMillis();
												HashMap<String, ArrayList<String>>  dynAssocMap= DataCacheManager.getDynamicAssocMap(this.profile.getProfileId(), this.masterDetailObject.getDynamicControlAttr(), bsession);
												if(dynAssocMap!=null){
													if(!dynamicControlValueRetrieved){
														dynamicControlValueRetrieved = true;											
														String dynAttrKey = "F_"+this.masterDetailObject.getDynamicControlAttr().getFormatAttrId().intValue();
														CustomFormatAttrValue dynCfav = itemData.getItemMap().get(dynAttrKey);
														if(dynCfav!=null){
															dynamicControlValue = dynCfav.getValue();
														}
														dynAssocList = dynAssocMap.get(dynamicControlValue);										
													}
													if(dynAssocList==null || !dynAssocList.contains(simpleFname)){
														//not valid
														dynamicsToIgnoreMap.put(simpleFname,simpleFname);										
														logTime("dynamicControlAttr", System.currentTimeMillis() - dynamicControlAttr);
														logger.info(MessageHelper
									    				.formatMessage(
														"{0}: dynamicControlAttr for batch {1} and id {2} in {3}ms",
														this.loggerDF.format(Calendar.getInstance()
																.getTime()), String.valueOf(this.batchIdSaved),
														new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
																.append(" and ")
																.append(formatAttrObj.getName()).toString(), String
																.valueOf(System.currentTimeMillis()
																		- dynamicControlAttr)));
														// The timing is logged first because continue skips
														// all further checks of this attribute.
														continue; //switch to next attribute
													}	
												}												
												logTime("dynamicControlAttr", System.currentTimeMillis() - dynamicControlAttr);
												logger.info(MessageHelper
							    				.formatMessage(
												"{0}: dynamicControlAttr for batch {1} and id {2} in {3}ms",
												this.loggerDF.format(Calendar.getInstance()
														.getTime()), String.valueOf(this.batchIdSaved),
												new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
														.append(" and ")
														.append(formatAttrObj.getName()).toString(), String
														.valueOf(System.currentTimeMillis()
																- dynamicControlAttr)));
											}
											// An attribute flagged dynamic is kept if the value of
											// any non-taxonomy control attribute lists it. A
											// control with no value on the item looks up a null
											// key.
											if (formatAttrObj.getDynAttrInd() != null && formatAttrObj.getDynAttrInd().intValue() ==1) {
												//mark dynamic attribute if this is not included.
												long dynamicControlAttr = System.currentTimeMillis();
												HashMap<Long, HashMap<String, ArrayList<String>>>  nonTaxonomyDynAssocMap =DataCacheManager.getNonTaxonomyDynamicAssocMap(this.profile.getProfileId(),dynCtrlFmtAttrList, bsession);
												if(nonTaxonomyDynAssocMap!=null){ 
													BformatAttr fa; 
													for (Iterator<BformatAttr> dynFaIter = dynCtrlFmtAttrList.iterator(); dynFaIter.hasNext();) {
														fa = dynFaIter.next();
														// Control values are read once per item and cached,
														// because this runs for each dynamic attribute.
														if(!newDynamicControlValueMap.containsKey(fa.getFormatAttrId())){													
															String dynAttrKey = "F_"+fa.getFormatAttrId().intValue();
															CustomFormatAttrValue dynCfav = itemData.getItemMap().get(dynAttrKey);
															if(dynCfav!=null){
																newDynamicControlValueMap.put(fa.getFormatAttrId(), dynCfav.getValue());
															}														
														}
													}													
													Iterator<BformatAttr> dynFaIter = dynCtrlFmtAttrList.iterator();
													boolean included = false;
													while(dynFaIter.hasNext()){
														fa = dynFaIter.next();
														String thisDynCtrlValue = newDynamicControlValueMap.get(fa.getFormatAttrId());
														HashMap<String, ArrayList<String>> thisDAMap = nonTaxonomyDynAssocMap.get(fa.getBdynAssoc().getDynAssocId());														
														ArrayList<String> thisDynAssocList = thisDAMap.get(thisDynCtrlValue);
														if(thisDynAssocList!=null && thisDynAssocList.contains(simpleFname)){
															included = true;
														}														
													}
													if(!included){
														dynamicsToIgnoreMap.put(simpleFname,simpleFname);
														logTime("dynamicControlAttr", System.currentTimeMillis() - dynamicControlAttr);
														logger.info(MessageHelper
									    				.formatMessage(
														"{0}: dynamicControlAttr for batch {1} and id {2} in {3}ms",
														this.loggerDF.format(Calendar.getInstance()
																.getTime()), String.valueOf(this.batchIdSaved),
														new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
																.append(" and ")
																.append(formatAttrObj.getName()).toString(), String
																.valueOf(System.currentTimeMillis()
																		- dynamicControlAttr)));
														continue; //switch to next attribute
													}
												}
												logTime("dynamicControlAttr", System.currentTimeMillis() - dynamicControlAttr);
												logger.info(MessageHelper
							    				.formatMessage(
												"{0}: dynamicControlAttr for batch {1} and id {2} in {3}ms",
												this.loggerDF.format(Calendar.getInstance()
														.getTime()), String.valueOf(this.batchIdSaved),
												new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
														.append(" and ")
														.append(formatAttrObj.getName()).toString(), String
														.valueOf(System.currentTimeMillis()
																- dynamicControlAttr)));
											}
										}
										
										if(!dynamicsToIgnoreMap.containsKey(simpleFname)){
											if (EPIMUtility
												.isSimpleFName(itemDataKey)
												&& formatAttrObj.getBassocGroup() != null
												&& formatAttrObj
														.getBassocGroup()
														.getAssocGroupId() != null) {
											long assocGroupTime = System.currentTimeMillis();
											//Association group
											if (!processedAssociation.contains(formatAttrObj.getBassocGroup().getAssocGroupId())) {
												processedAssociation.add(formatAttrObj.getBassocGroup().getAssocGroupId());
												logger.log(Level.INFO, "\t association "+ formatAttrObj.getBassocGroup().getName());
												Set<BformatAttr> assocGroupAttrList = this.getSystemMdo(itemData).getBformatAttrListInAssocGroup(formatAttrObj.getBassocGroup().getAssocGroupId());
												HashMap<Long, Vector<Object>> assocGroupAttrVal = new HashMap<Long, Vector<Object>>();
												boolean isAssociationValid = true;
												CustomFormatAttrValue assocGroupCfa;
												Iterator<BformatAttr> assocGroupAttrListIter = assocGroupAttrList.iterator();
												while (assocGroupAttrListIter.hasNext()) {
													assocGroupBformatAttr = assocGroupAttrListIter.next();

													String assocGroupItemDataKey = "F_"
															+ assocGroupBformatAttr
																	.getFormatAttrId()
																	.toString();
													if (itemData.getItemMap()
															.containsKey(
																	assocGroupItemDataKey)) {
														assocGroupCfa = itemData.getItemMap().get(assocGroupItemDataKey);
														if (assocGroupCfa == null) {
															// A member that is missing or null gets a
															// one-element vector holding null, so every member
															// keeps a value at each position the rules can
															// index.
															Vector<Object> valList = new Vector<Object>();
															valList.add(0,null);
															assocGroupAttrVal.put(assocGroupBformatAttr
																			.getFormatAttrId(),valList);
														} else {
															try {
																// The list is cleared before each call. Any entry
																// left after the call means the value had errors.
																repeatAttrValErrCountList.clear();
																Vector<Object> assocGroupAttrValList = this
																		.validateRepeatableAttrData(
																				assocGroupCfa,
																				assocGroupBformatAttr,
																				session,
																				conn,
																				missingMap,
																				repeatAttrValErrCountList);
																assocGroupAttrVal
																		.put(
																				assocGroupBformatAttr
																						.getFormatAttrId(),
																				assocGroupAttrValList);
																if (repeatAttrValErrCountList != null
																		&& repeatAttrValErrCountList
																				.size() > 0) {
																	isAssociationValid = false;
																	if (validationLevelOk) {
																		// Each member with errors adds one error when in
																		// level.
																		errorCounter++;
																		setMaxSeverity(
																				maxSeverityHash,
																				5L,
																				3,
																				1);
																	}
																}
															} catch (CatalogException e) {
																isAssociationValid = false;
																if (validationLevelOk) {
																	errorCounter++;
																	setMaxSeverity(
																			maxSeverityHash,
																			5L,
																			3,
																			1);
																}
															}
														}
													} else {
														// Add an empty value
														Vector<Object> valList = new Vector<Object>();
														valList.add(0, null);
														assocGroupAttrVal
																.put(
																		assocGroupBformatAttr
																				.getFormatAttrId(),
																		valList);
													}
												}
												// Values of a group enter formatAttrValueMap only if
												// every member validated; otherwise the rules find
												// no entry for the group's attributes.
												if (isAssociationValid) {
													formatAttrValueMap.putAll(assocGroupAttrVal);
												}
											}
											logTime("assocGroupTime", System.currentTimeMillis() - assocGroupTime);
											logger.info(MessageHelper
						    				.formatMessage(
											"{0}: assocGroupTime for batch {1} and id {2} in {3}ms",
											this.loggerDF.format(Calendar.getInstance()
													.getTime()), String.valueOf(this.batchIdSaved),
											new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
													.append(" and ")
													.append(formatAttrObj.getName()).append("_")
													.append(formatAttrObj.getBassocGroup().getAssocGroupId()).toString(), String
													.valueOf(System.currentTimeMillis()
															- assocGroupTime)));
										} else if (formatAttrObj.getRepeatableInd() != null && formatAttrObj.getRepeatableInd() == 1) { // repeatable attribute
											long repeatableTime = System.currentTimeMillis();
												try {
													logger.log(Level.INFO,"\t repatable attribute "+ cfa.getValue());
													repeatAttrValErrCountList.clear();
													Vector<Object> vaList = this.validateRepeatableAttrData(
																	cfa,
																	formatAttrObj,
																	session, conn,
																	missingMap,
																	repeatAttrValErrCountList);

													// Only simple F names feed the rule values. For
													// other keys, the errors are copied onto the simple
													// entry at severity 3 and level 5, so they show on
													// the attribute itself.
													if (EPIMUtility.isSimpleFName(itemDataKey)) {
														formatAttrValueMap.put(formatAttrObj.getFormatAttrId(),vaList);
													}
													if (repeatAttrValErrCountList != null && repeatAttrValErrCountList.size() > 0) {
														if (validationLevelOk) {
															errorCounter += 1;
															setMaxSeverity(maxSeverityHash,5L,3,1);
															if (!EPIMUtility.isSimpleFName(itemDataKey)) {
																CustomFormatAttrValue simpleCfa = itemData.getItemMap().get(simpleFname);
																if (simpleCfa != null) {
																	for (Iterator<String> errorIter = cfa.getErrorList().iterator(); errorIter.hasNext();) {
																		String err = errorIter.next();
																		this.setErrorOnCustomFormatAttr(simpleCfa,err,3, 5L);
																	}
																}

															}
														}
													}
												} catch (CatalogException e) {
													if (validationLevelOk) {
														errorCounter += 1;
														setMaxSeverity(maxSeverityHash,5L,3,1);
														if (!EPIMUtility.isSimpleFName(itemDataKey)) {
															CustomFormatAttrValue simpleCfa = itemData.getItemMap().get(simpleFname);
															if (simpleCfa != null) {
																for (Iterator<String> errorIter = cfa.getErrorList().iterator(); errorIter.hasNext();) {
																	String err = errorIter.next();
																	this.setErrorOnCustomFormatAttr(simpleCfa,err,3, 5L);
																}
															}
														}
													}
												}
											logTime("repeatableTime", System.currentTimeMillis()- repeatableTime);
											logger.info(MessageHelper
						    				.formatMessage(
								"{0}: repeatableTime for batch {1} and id {2} in {3}ms",
								this.loggerDF.format(Calendar.getInstance()
										.getTime()), String.valueOf(this.batchIdSaved),
								new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
										.append(" and ")
										.append(formatAttrObj.getName()).toString(), String
										.valueOf(System.currentTimeMillis()
												- repeatableTime)));
										} else {
											long attributeTime = System
													.currentTimeMillis();
											logger.log(Level.INFO,"\t attribute "+ cfa.getValue());
											// Flag primary key attributes of an item marked as duplicate
											if (formatAttrObj.getPkeySeqNum() != null
													&& formatAttrObj.getPkeySeqNum() > 0
													&& itemData.getIsDuplicate() != null
													&& itemData.getIsDuplicate().equals(new Long(1))) {
												if (validationLevelOk) {
													errorCounter++;
													setMaxSeverity(maxSeverityHash,5L,3,1);
												}
												this.setError(
														formatAttrObj.getName(),
														cfa,
														env
																.getMessageByLocale(
																		"catalog.validation.error.duplicate.data",
																		bsession),
														null, 3,
														formatAttrObj.getFormatAttrId(),
														missingMap,
														itemData.getValidationLevelInd());
											}
											try {
												Object valObject = this
														.validateAttrData(
																cfa.getValue(),
																formatAttrObj,
																cfa,
																false,
																dynAssocId,
																controlAttrValue,
																session,
																conn,
																missingMap);
												if (EPIMUtility
														.isSimpleFName(itemDataKey)) {
													formatAttrValueMap.put(
															formatAttrObj
																	.getFormatAttrId(),
															valObject);
												}
											} catch (CatalogException e) {
												if (validationLevelOk) {
													errorCounter += 1;
													setMaxSeverity(maxSeverityHash,5L,3,1);
													if (!EPIMUtility
															.isSimpleFName(itemDataKey)) {
														CustomFormatAttrValue simpleCfa = itemData
																.getItemMap()
																.get(simpleFname);
														if (simpleCfa != null) {
															for (Iterator<String> errorIter = cfa
																	.getErrorList()
																	.iterator(); errorIter
																	.hasNext();) {
																String err = errorIter
																		.next();
																this
																		.setErrorOnCustomFormatAttr(
																				simpleCfa,
																				err,
																				3,
																				5L);
															}
														}
													}
												}
											}
											logTime("attributeTime",
													System.currentTimeMillis()
															- attributeTime);
											logger.info(MessageHelper
						    				.formatMessage(
											"{0}: attributeTime for batch {1} and id {2} in {3}ms",
											this.loggerDF.format(Calendar.getInstance()
													.getTime()), String.valueOf(this.batchIdSaved),
											new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
													.append(" and ")
													.append(formatAttrObj.getName()).toString(), String
													.valueOf(System.currentTimeMillis()
															- attributeTime)));
										}										
										}										
									}
								} catch (Exception e) {
									// Any unexpected failure counts as one error when in level,
									// and is written onto the value when it exists.
									if (validationLevelOk) {
										errorCounter++;
										setMaxSeverity(maxSeverityHash, 5L, 3, 1);
									}
									logger.log(Level.INFO,
											"Error Validating attribute :"
													+ formatAttrObj.getName(),
											e);
									String itemDataKey = "F_"
											+ formatAttrId.toString();
									if (itemData.getItemMap().containsKey(
											itemDataKey)) {
										cfa = itemData
												.getItemMap().get(itemDataKey);
										if (cfa != null) {
											this.setError(
													formatAttrObj.getName(),
													cfa,
													MessageHelper
															.formatMessage(
																	env.getMessageByLocale(
																			"catalog.validation.error.unknown",
																			bsession),
																	cfa
																			.getValue(),
																	e
																			.toString()),
													null,
													3,
													formatAttrObj
															.getFormatAttrId(),
													missingMap,
													itemData
															.getValidationLevelInd());
										}
									}
									if (validationLevelOk && this.isStopValidation()) {
										throw new ValidationStopException();
									}
								}
							}
						} else {
							itemHasAtLeastOneError = true;
							break;
						}
					}
					logTime("attrdataTypeValidationTime",
							System.currentTimeMillis()
									- attrdataTypeValidationTime);
					logger.info(MessageHelper
    				.formatMessage(
			"{0}: attrdataTypeValidationTime for batch {1} and id {2} in {3}ms",
			this.loggerDF.format(Calendar.getInstance().getTime()),
			String.valueOf(this.batchIdSaved), String.valueOf(itemData
					.getItemId()), String.valueOf(System
					.currentTimeMillis()
					- attrdataTypeValidationTime)));
				}
				logger
						.severe(" === Ptime attrdataTypeValidationTime part 1b - "
								+ (System.currentTimeMillis() - startTime));
				startTime = System.currentTimeMillis();
				// State values
				Long formatAttrId2;
				Object valObject;
				// A state value that cannot be read is stored as null, so the rules still find the
				// key.
				for (Iterator stateFormatAttrIter = this
						.getStateFormatAttrMap().keySet().iterator(); stateFormatAttrIter
						.hasNext();) {
					formatAttrId2 = (Long) stateFormatAttrIter.next();
					try{
					valObject = this.getStateValue(formatAttrId2.intValue(),
							itemData);
					formatAttrValueMap.put(formatAttrId2, valObject);
					}catch(Exception e){
						formatAttrValueMap.put(formatAttrId2, null);
					}
				}
				logger.info(" === Ptime getStateValue part 1b - "
						+ (System.currentTimeMillis() - startTime));

				// Rules
				logger.info(" === Start Attr DATA Vaidate size = "
						+ this.masterDetailObject.getFormatAttrMap().size()
						+ " Ptime attr Data Type validate 1b - "
						+ (System.currentTimeMillis() - startTime1) + "");
				Long formatAttrId1;
				long ruleValidtionTime = System.currentTimeMillis();
				Brule rule = null;
				ValidationResult result1;
				for (Iterator<Long> iter = this.attrValidationRuleHash.keySet()
						.iterator(); !itemHasAtLeastOneError
						&& iter.hasNext();) {
					formatAttrId1 = iter.next();
					// Null or negative ids have no attribute and are skipped.
					if (formatAttrId1 != null && formatAttrId1 >= 0) {
						BformatAttr formatAttrObj = this.getSystemMdo(itemData).getFormatAttrMap()
								.get(formatAttrId1);
						boolean validationLevelOk = this.isAttrInLevel(
								validationCode, formatAttrObj);
						if (validationLevelOk) {
							Collection<Brule> ruleList = this.attrValidationRuleHash
									.get(formatAttrId1);
							if (ruleList != null && ruleList.size() > 0) {
								String key = "F_"
										+ String.valueOf(formatAttrId1);
								if (dynamicsToIgnoreMap.containsKey(key)){
									continue;
								}
								if (formatAttrObj.getStaticInd() != null
										&& formatAttrObj.getStaticInd() == 0
										&& this.masterDetailObject
												.getDynamicControlAttr() != null) {
									long dynamicAttrCheckTime = System.currentTimeMillis();
									HashMap<String, ArrayList<String>> dynAssocMap = DataCacheManager
											.getDynamicAssocMap(this.profile
													.getProfileId(),
													this.masterDetailObject
															.getDynamicControlAttr(),
													bsession);
									if (dynAssocMap != null) {
										if (!dynamicControlValueRetrieved) {
											dynamicControlValueRetrieved = true;
											String dynAttrKey = "F_"
													+ this.masterDetailObject
															.getDynamicControlAttr()
															.getFormatAttrId()
															.intValue();
											CustomFormatAttrValue dynCfav = itemData
													.getItemMap().get(
															dynAttrKey);
											if (dynCfav != null) {
												dynamicControlValue = dynCfav
														.getValue();
											}
											dynAssocList = dynAssocMap
													.get(dynamicControlValue);
										}
										// If no association map exists for the control, rules run
										// for every dynamic attribute. If a map exists but the
										// control value has no list, or the list lacks this key,
										// the rules are skipped.
										if (dynAssocList == null
												|| !dynAssocList.contains(key)) {
											continue;
										}
									}
									logTime("dynamicAttrRuleCheckTime", System.currentTimeMillis() - dynamicAttrCheckTime);
									logger.info(MessageHelper
				    				.formatMessage(
									"{0}: dynamicAttrCheckTime for batch {1} and id {2} in {3}ms",
									this.loggerDF.format(Calendar.getInstance().getTime()),
									String.valueOf(this.batchIdSaved), String.valueOf(itemData
											.getItemId()), String.valueOf(System
											.currentTimeMillis()
											- dynamicAttrCheckTime)));
								} else { // Note that this will be a nil entry,
											// just to get the structure in place
									if (!itemData.getItemMap().keySet()
											.contains(key)) {
										// populate an empty value so the rules can run
										CustomFormatAttrValue cfa = new CustomFormatAttrValue(key,
												null);
										itemData.getItemMap().put(key, cfa);
										formatAttrValueMap
												.put(formatAttrId1, cfa);
									}
								}
								long attrRuleLoopTime = System
										.currentTimeMillis();

								for (Iterator<Brule> ruleIter = ruleList
										.iterator(); !itemHasAtLeastOneError
										&& ruleIter.hasNext();) {
									// Checked before every rule, so with doLogFileWrite false no
									// further rule runs once a level 5 error exists.
									if (!doLogFileWrite
											&& this.hasErrorAtLevel(
													maxSeverityHash, 5)) {
										itemHasAtLeastOneError = true;
										break;
									}
									rule = ruleIter.next();
									if (rule != null) {
										try {
											// Rules of type code "7" run once with no index, even
											// on attributes of an association group.
											if (rule.getRuleTypeCode() != null
													&& rule.getRuleTypeCode()
															.equals("7")) {
												result1 = this
														.applyRuletoFormatAttr(
																formatAttrId1,
																formatAttrValueMap,
																rule, itemData,
																null, session,
																conn,
																missingMap);
												result = result1;
											} else if (formatAttrObj != null
													&& formatAttrObj
															.getBassocGroup() != null
													&& formatAttrObj
															.getBassocGroup()
															.getAssocGroupId() != null) {
												Object objVal = formatAttrValueMap
														.get(formatAttrId1);
												// For a group attribute holding a vector, the rule
												// runs once for each position, with the position
												// passed as the index.
												if (objVal != null
														&& objVal instanceof Vector) {
													Vector srcVector = (Vector) objVal;
													int vectorSize = srcVector
															.size();
													for (int i = 0; i < vectorSize; i++) {
														result1 = this
																.applyRuletoFormatAttr(
																		formatAttrId1,
																		formatAttrValueMap,
																		rule,
																		itemData,
																		new Integer(
																				i),
																		session,
																		conn,
																		missingMap);
														result = result1;
													}
												} else {
													result1 = this
															.applyRuletoFormatAttr(
																	formatAttrId1,
																	formatAttrValueMap,
																	rule,
																	itemData,
																	null,
																	session,
																	conn,
																	missingMap);
													result = result1;
												}
											} else {
												result1 = this
														.applyRuletoFormatAttr(
																formatAttrId1,
																formatAttrValueMap,
																rule, itemData,
																null, session,
																conn,
																missingMap);
												result = result1;
											}
											errorCounter += result.getErrorCounter();
											setMaxSeverity(maxSeverityHash,rule.getValidationLevelInd(),result.getErrorSeverity(),result.getErrorCounter());
										} catch (Exception e) {
											// A failing rule counts as one error at level 5 with
											// severity 3. Unless validation is to stop, the next
											// rule still runs.
											errorCounter += 1;
											setMaxSeverity(maxSeverityHash,5L, 3,1);
											logger.log(Level.INFO,"Error validating rule " + rule.getName()+ " on attribute "+ (formatAttrObj == null ? "": formatAttrObj.getName()), e);
											String itemDataKey = "F_"+ formatAttrId1.toString();
											if (itemData.getItemMap().containsKey(itemDataKey)) {
												CustomFormatAttrValue cfa = itemData.getItemMap().get(itemDataKey);
												if (cfa != null && formatAttrObj != null) {
													this.setError(formatAttrObj.getName(),cfa,MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.unknown",bsession)
																	,cfa.getValue(),e.toString()),rule.getName(),rule.getValidationLevelInd(),result.getErrorSeverity(),formatAttrObj.getFormatAttrId(),
																	missingMap,itemData.getValidationLevelInd());
												}
											}
											if (this.isStopValidation()) {
												throw new ValidationStopException();
											}
										}
									}
								}
								logTime("attrRuleInsideLoopTime", System.currentTimeMillis() - attrRuleLoopTime);
								logger.info(MessageHelper
			    				.formatMessage(
						"{0}: attrRuleLoopTime for batch {1} and id {2} in {3}ms",
						this.loggerDF.format(Calendar.getInstance()
								.getTime()), String.valueOf(this.batchIdSaved),
						new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
								.append("_")
								.append(formatAttrObj.getName()).toString(), String
								.valueOf(System.currentTimeMillis()
										- attrRuleLoopTime)));
							}
						}
					}
				}
				logTime("ruleValidationTime", System.currentTimeMillis()
						- ruleValidtionTime);
				logger.info(MessageHelper
				.formatMessage(
				"{0}: ruleValidtionTime for batch {1} and id {2} in {3}ms",
				this.loggerDF.format(Calendar.getInstance().getTime()),
				String.valueOf(this.batchIdSaved), String.valueOf(itemData
						.getItemId()), String.valueOf(System
						.currentTimeMillis()
						- ruleValidtionTime)));

				// Disallowed attributes take part in validation and rules, and their values are
				// cleared only afterwards. The format attribute map is then reset to the profile's
				// map.
				if (disallowedAttrList.size() > 0) {
					long disallowedAttrListTime = System.currentTimeMillis();
					String fName4;
					for (Iterator<String> iter1 = disallowedAttrList.iterator(); iter1.hasNext();) {
						fName4 = iter1.next();
						CustomFormatAttrValue cfav = itemData.getItemMap().get(fName4);
						if (cfav != null) {
							cfav.setValue(null);
						}
					}
					
					itemData.setFormatAttrHash(this.masterDetailObject.getFormatAttrMap());
					
					logTime("disallowedAttrListTime", System.currentTimeMillis() - disallowedAttrListTime);
					logger.info(MessageHelper
    				.formatMessage(
			"{0}: disallowedAttrListTime for batch {1} and id {2} in {3}ms",
			this.loggerDF.format(Calendar.getInstance().getTime()),
			String.valueOf(this.batchIdSaved), String.valueOf(itemData
					.getItemId()), String.valueOf(System
					.currentTimeMillis()
					- disallowedAttrListTime)));
				}
				if (updateAttributeList.size() > 0) {
					long updateAttributeListTime = System
							.currentTimeMillis();

					try {
						itemData.updateItemDataByFormatAttrHash(updateAttributeList);
					} catch (Exception e) {
						e.printStackTrace();
					}
					logTime("updateAttributeListTime", System
							.currentTimeMillis()
							- updateAttributeListTime);
					logger.info(MessageHelper
    				.formatMessage(
					"{0}: updateAttributeListTime for batch {1} and id {2} in {3}ms",
					this.loggerDF.format(Calendar.getInstance()
							.getTime()), String.valueOf(this.batchIdSaved),
					String.valueOf(itemData.getItemId()), String
							.valueOf(System.currentTimeMillis()
									- updateAttributeListTime)));
				}
			}

			long setItemErrorIndTime = System.currentTimeMillis();
			// Sets the item's error indicator from the count and the highest severities per level.
			setItemErrorInd(itemData, errorCounter, maxSeverityHash, conn,
					missingMap);
			logTime("setItemErrorIndTime", System
					.currentTimeMillis()
					- setItemErrorIndTime);
			logger.info(MessageHelper
    				.formatMessage(
			"{0}: setItemErrorIndTime for batch {1} and id {2} in {3}ms",
			this.loggerDF.format(Calendar.getInstance().getTime()),
			String.valueOf(this.batchIdSaved), String.valueOf(itemData
					.getItemId()), String.valueOf(System
					.currentTimeMillis()
					- setItemErrorIndTime)));
		} catch (ValidationStopException e) {
			errorCounter += 1;
			setMaxSeverity(maxSeverityHash, 5L, 3, 1);
			setItemErrorInd(itemData, errorCounter, maxSeverityHash, customConnection == null ? null : customConnection.getConnection(), missingMap);
		} catch (Exception e) {
			// Other failures count as one error at level 5 with severity 3, as a stop does, and
			// the item's error indicators are set from the counts reached so far.
			e.printStackTrace();
			errorCounter += 1;
			setMaxSeverity(maxSeverityHash, 5L, 3, 1);
			setItemErrorInd(itemData, errorCounter, maxSeverityHash, customConnection == null ? null : customConnection.getConnection(), missingMap);
		} finally {
			// Errors while closing the connection are ignored, so they cannot hide the result.
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
		try {
			// Linked items are validated only for jobs or when asked. A failure there becomes a
			// CatalogException, and handleItemError is then not called.
			if (calledFromJob || updateOverAllErrInd) {
				long overAllErrorIndTime = System.currentTimeMillis();
				this.validateOnLinkedItems(itemData, session, calledFromJob);
				logTime("overAllErrorIndTime", System
						.currentTimeMillis()
						- overAllErrorIndTime);
				logger.info(MessageHelper
	    				.formatMessage(
				"{0}: overAllErrorIndTime for batch {1} and id {2} in {3}ms",
				this.loggerDF.format(Calendar.getInstance().getTime()),
				String.valueOf(this.batchIdSaved), String.valueOf(itemData
						.getItemId()), String.valueOf(System
						.currentTimeMillis()
						- overAllErrorIndTime)));

			}
		} catch (Exception e) {
			logTime("validateItemData", System.currentTimeMillis()
					- validateItemDataStartTime);
			logger.severe(e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.validator", "catalog.validation.error", vargs, e, bsession);
		}
		// Item error reporting
		long handleItemErrorTime = System.currentTimeMillis();
		// Reports errors along with the normalization and dynamic cleanup change counts.
		handleItemError(itemData, errorCounter, changeCounter,
				dynChangeCounter, true, session, missingMap);
		logTime("handleItemErrorTime", System.currentTimeMillis()
				- handleItemErrorTime);
		logger.info(MessageHelper
				.formatMessage(
		"{0}: handleItemErrorTime for batch {1} and id {2} in {3}ms",
		this.loggerDF.format(Calendar.getInstance().getTime()),
		String.valueOf(this.batchIdSaved), String.valueOf(itemData
				.getItemId()), String.valueOf(System
				.currentTimeMillis()
				- handleItemErrorTime)));
		logTime("validateItemData", System.currentTimeMillis()
				- validateItemDataStartTime);
		logger.info(MessageHelper
				.formatMessage(
		"{0}: validateItemData time for batch {1} and id {2} in {3}ms",
		this.loggerDF.format(Calendar.getInstance().getTime()),
		String.valueOf(this.batchIdSaved), String.valueOf(itemData
				.getItemId()), String.valueOf(System
				.currentTimeMillis()
				- validateItemDataStartTime)));
		logger.log(Level.INFO, "Exit");
		return errorCounter;
	}

    /**
     *  private methods
     */
    private BmasterRepositoryItem setupBmasterRepositoryItem( CustomRepositoryItem itemData,
        MasterDetailObject systemMdo
    ) throws Exception {
        
        BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
        
        // Primary key values are read from the item map under "F_" plus the format attribute id,
        // e.g. id 42 is looked up as "F_42".
        mRepItem.setRepositoryId( new Long( itemData.getRepositoryId().longValue() ) );
        mRepItem.setItemId( itemData.getItemId() );
        
        // populate pkey columns with input data
        // loop through all columns defined as part of the primary key for the format of this repository item
        Iterator<Long> iter = systemMdo.getPkFormatAttrMap().keySet().iterator();
        
        while (iter.hasNext())
        {
            Long key = iter.next();  // primary key sequence number
            
            BformatAttr fa = systemMdo.getPkFormatAttrMap().get( key );  // format attibute object
            
            String fName = "F_" + fa.getFormatAttrId().longValue();
            CustomFormatAttrValue cfav = itemData.getItemMap().get( fName );  // an attribute value object
            
            if ((cfav != null) && (cfav.getValue() != null ))
            {
                // found key attribute in the input data map.
                // get the attribute value from the list and set it on the appropriate key field in the master item object
                if (key.longValue() == 1) mRepItem.setPkCol1( cfav.getValue() );
                else if (key.longValue() == 2) mRepItem.setPkCol2( cfav.getValue() );
                else if (key.longValue() == 3) mRepItem.setPkCol3( cfav.getValue() );
                else if (key.longValue() == 4) mRepItem.setPkCol4( cfav.getValue() );
                else if (key.longValue() == 5) mRepItem.setPkCol5( cfav.getValue() );
            } // end of found key attribute in the input data map
        } // end of loop through all the pk formatattrs
        
        
        return( mRepItem );
        
    }

    /**
     * The map keeps insertion order, so callers iterating it see levels 5 down to 1, each starting
     * at a count of 0.
     */
    private static LinkedHashMap<Long,Long> getLevelSeverityHash() {
        
        LinkedHashMap<Long,Long> levelHash = new LinkedHashMap<Long,Long>();
        
        // specify the order of hash entries
        levelHash.put(   5L, 0L );
        levelHash.put(   4L, 0L );
        levelHash.put(   3L, 0L );
        levelHash.put(   2L, 0L );
        levelHash.put(   1L, 0L );
        
        return( levelHash );
        
    }

    /**
     * A null sequence number, a null value or a sequence number outside 1 to 5 always passes.
     */
    private static boolean isPkLengthOk( Long pkSeqNum, String value ) {
         
        boolean pkLengthOk = true;
        
        if (pkSeqNum != null )
        {
             if(
                (pkSeqNum.intValue() == 1) ||
                (pkSeqNum.intValue() == 2)
             ) {
                 // column length for these values must be between 0 and 128
                 if ((value != null ) && (value.length() > 128 )) pkLengthOk = false;
             }
             else if (pkSeqNum.intValue() == 3)
             {
                 // column length for this value must be between 0 and 120
                 if ((value != null ) && (value.length() > 120 )) pkLengthOk = false;
             }
             // The sequence numbers here never overlap the branches above, so at most one length
             // limit applies.
             if (
                (pkSeqNum.intValue() == 4) ||
                (pkSeqNum.intValue() == 5)
             ) {
                 // column length for these values must be between 0 and 32
                 if ((value != null ) && (value.length() > 32 )) pkLengthOk = false;
             }
         } // end of there is a pk sequence number
        
        return( pkLengthOk );
        
    }

    /**
     * Code 0 accepts only key attributes, code 1 also accepts master core attributes, and any
     * other code, including negative ones, accepts every attribute.
     */
    private static boolean isAttrInLevel( int validationCode, BformatAttr formatAttrObj ) {

        boolean validationLevelOk = false;
        
        if (validationCode == 0)
        {
            // only primary key attributes
            if (
                (formatAttrObj.getPkeySeqNum() != null) &&
                (formatAttrObj.getPkeySeqNum().intValue() > 0)
            ) validationLevelOk = true;
        } // end of dealing with code 0
        else if (validationCode == 1)
        {
            // primary key or master core attributes
            if (
                (formatAttrObj.getPkeySeqNum() != null) &&
                (formatAttrObj.getPkeySeqNum().intValue() > 0)
            ) validationLevelOk = true;

            if (
                (formatAttrObj.getMasterCoreInd() != null) &&
                (formatAttrObj.getMasterCoreInd().intValue() > 0)
            ) validationLevelOk = true;
        } // end of dealing with code 1
        else 
            // all attributes
        {
            validationLevelOk = true;
        } // end of dealing with other levels
        
        return( validationLevelOk );
        
    }

    private Vector<Object> validateRepeatableAttrData( CustomFormatAttrValue cfa,
        BformatAttr formatAttrObj, Session session, Connection conn, 
        HashMap<String,CustomFormatAttrValue> missingMap,
        ArrayList<Long> repeatAttrValErrCountList 
    ) throws CatalogException, ValidationStopException {
        
        Vector<Object> valList = new Vector<Object>();
        
        long errorCounter = 0;
        Long basicRuleLevel = new Long( 5L );

        
        // The default separator is written back onto the shared format attribute object, so later
        // users of the same object see "," as well.
        if (
            (formatAttrObj.getRepeatSeparator() == null) ||
            (formatAttrObj.getRepeatSeparator().length() == 0)
        ) {
            // set to default repeat seperator of ","
            formatAttrObj.setRepeatSeparator( "," );
        } // end of no repeat seperator
        
        // Elements wrapped in double quotes may contain the separator without being split.
        String textQualifier = "\"";
        
        if (
            (cfa.getValue() != null ) &&
            (cfa.getValue().trim().length() > 0 )
        ) {
            
            boolean isHierarchy = false;
            if (
                (formatAttrObj.getHierarchyInd() !=  null) &&
                (formatAttrObj.getHierarchyInd().intValue() == 1)
            ) isHierarchy = true;
            
            String val = cfa.getValue();
            // A trailing separator is dropped so it does not yield an empty last element, e.g.
            // "a,b," with "," becomes "a,b". It is stripped only when it ends the string and
            // starts after position 0, so a value that is just the separator is kept whole.
            int lastSeperatorPos = val.lastIndexOf( formatAttrObj.getRepeatSeparator() );
            if (
                (lastSeperatorPos > 0 ) &&
                ((val.length() - lastSeperatorPos) == (formatAttrObj.getRepeatSeparator().length()))
            ) {
                val = val.substring( 0,  lastSeperatorPos );
            }
            Vector<String> valList2 = StringUtils.parseString2( val, formatAttrObj.getRepeatSeparator(),
                textQualifier, isHierarchy, true );
            
            if (
                (valList2 != null) &&
                (valList2.size() > 0)
            ) {
                    
                for (int i = 0; i < valList2.size(); i++)
                {
                    String strVal = valList2.get(i);
                    
                    try
                    {
                        // Each element is validated with its index in the list, so messages and
                        // stored values can refer to the right repeated entry.
                        Object valObject = validateAttrData( i, strVal, formatAttrObj, cfa, false, 
                            session, conn, missingMap );
                        
                        if(
                            formatAttrObj.getDataType().equalsIgnoreCase("DATE") ||
                            formatAttrObj.getDataType().equalsIgnoreCase("DATETIME") ||
                            formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")
                        ) {
                            // keep the raw string value for date and time types
                            valObject = strVal;
                        } 

                        valList.add( valObject );
                    }
                    catch(CatalogException e)
                    {
                        errorCounter++;
                        // A failed element still takes a slot as null, so the result keeps one
                        // entry per parsed element in input order, e.g. "a,bad,c" gives [a, null,
                        // c] and counts one error.
                        valList.add( null );
                    } // end of error in validating against one of the repeatable items
                    
                } // end of loop over the repeatable items in the list
                
            } // end of there is a repeatable attr string
            else
            {
                if (
                    (formatAttrObj.getNullInd() != null ) &&
                    (formatAttrObj.getNullInd().intValue() == 1)
                ) {
                    // A required attribute with nothing to validate is reported with level 5 and
                    // severity 3, the same as in the blank-value branch below.
                    setError( -1L, formatAttrObj.getName(), cfa, 
                        env.getMessageByLocale( "catalog.validation.error.data.required",
                            bsession ), basicRuleLevel, 3,
                            formatAttrObj.getFormatAttrId(), missingMap
                    );
                    
                    errorCounter++;
                    
                }
                
                // The result always holds at least one element; an empty parse becomes a single
                // null entry.
                valList = new Vector<Object>();
                valList.add( null );
            }
        } // end of there is a repeat attr value
        else
        {
            if (
                (formatAttrObj.getNullInd() != null ) &&
                (formatAttrObj.getNullInd().intValue() == 1)
            ) {
                setError( -1L, formatAttrObj.getName(), cfa, 
                    env.getMessageByLocale( "catalog.validation.error.data.required",
                        bsession ), basicRuleLevel, 3,
                        formatAttrObj.getFormatAttrId(), missingMap
                );

                errorCounter++;
            }
            
            // A null or blank value gives a single null entry, the same shape as an empty parse.
            valList = new Vector<Object>();
            valList.add( null );
        } // end of there is no repeat attr value
        
        // A count is added only for attributes that had errors, so the list can be empty when all
        // repeated values pass.
        if (errorCounter > 0 )
        {
            repeatAttrValErrCountList.add( new Long( errorCounter ) );
        } // end of there are errors for this repeatable field
           
        return( valList );
        
    }

    /**
     * With no rule the severity stays 0; a rule without a severity counts as severity 3. An error
     * count of zero or less leaves the counter at 0.
     */
    private ValidationResult setValidationResult(
        long errorCounter,
        Brule rule
    ) {
        
        ValidationResult result = new ValidationResult();
        
        // Counts beyond the int range do not survive the narrowing to int.
        if (errorCounter > 0) result.setErrorCounter( new Long( errorCounter ).intValue() );
        if (rule != null ) 
        {
            result.setErrorSeverity( (rule.getSeverityInd() == null) ? 3 : rule.getSeverityInd().intValue() );
        } // end of we have a validation rule
                
        return( result );
        
    }

    /**
     *  Utility to get format attribute by format attribute id
     */
    private BformatAttr getFormatAttr(long fId) throws Exception
    {
        // The system detail object takes precedence whenever it is set; the plain detail object is
        // used only when it is null.
        if (systemMdo == null)
        {
            return masterDetailObject.getBformatAttr(fId);
        }
        else
        {
            return systemMdo.getBformatAttr(fId);
        }
    }

    // apply a single rule to a format attribute, dispatching on the rule type
	private ValidationResult applyRuletoFormatAttr( Long formatAttrId, HashMap<Long, Object> formatAttrValueMap, Brule rule, CustomRepositoryItem itemData, Integer multiplePosition, Session session, Connection conn, HashMap<String, CustomFormatAttrValue> missingMap) throws Exception, ValidationStopException {
	    // Start of the total time for this rule, including condition checking. It is logged once
	    // at the end, whatever the rule type.
	    long applyRuletoFormatAttrTime = System.currentTimeMillis();
	    
	    logger.log(Level.INFO, "enter apply rule: [" + rule.getRuleId() + " - " + rule.getName() + "] to format attr id:[" + formatAttrId +"]");
        long errorCounter = 0;
        StringBuffer errMsg = new StringBuffer();
        ValidationResult result = new ValidationResult();
        // The value may be null, a Vector for a multi-valued attribute, a CustomFormatAttrValue
        // wrapper, or a plain object. Each rule type below handles these cases separately.
        Object valObject = formatAttrValueMap.get(formatAttrId);
        BformatAttr formatAttrObj = getFormatAttr(formatAttrId);
        // Conditions run with fillMap false. errMsg is new for each call, so any text in it after
        // this call came from condition checking.
        boolean conditionResult = checkConditions(formatAttrObj, formatAttrValueMap, false, rule, itemData, errMsg, multiplePosition, session, conn, missingMap );
        // no condition is matched
        if (conditionResult == false) { 
            // but checking the conditions reported an error
            if ( errMsg.length() != 0 ) {
                logger.log(Level.INFO, "error in checking condition:[" +  errMsg.toString() +"]" );
                // The attribute name is taken from the system MDO, not from formatAttrObj. The
                // item's value is looked up under the key "F_" plus the id, for example "F_1207".
                BformatAttr formatAttr = this.getSystemMdo( itemData ).getBformatAttr(formatAttrId);
                String formatAttrName = formatAttr.getName();
                String key = "F_" + String.valueOf(formatAttrId);
                CustomFormatAttrValue cfaValue = itemData.getItemMap().get(key);
                this.setError( formatAttrName, cfaValue, errMsg.toString(), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap, itemData.getValidationLevelInd() );
                // A condition-evaluation failure counts as exactly one error, and the rule itself
                // is not applied.
                errorCounter ++;
            }
            // nothing more to do
        }
        else { 
            // dispatch on the rule type
            if (rule.getRuleTypeCode() != null ) { 
                // Type codes are compared as strings. A null code, or any code other than 1, 2, 3,
                // 4, 5, 6, 8 or 10, performs no check and leaves errorCounter at 0.
                if (rule.getRuleTypeCode().equals("1") ) { // simple rule
                    long ruleTime = System.currentTimeMillis();
                    if ( !(validateDataWithSimpleRule( formatAttrId, formatAttrValueMap, rule, itemData, multiplePosition, session, missingMap )) ) {
                        errorCounter ++;                        
                    }
                    // logTime and the log line each measure the elapsed time separately, so the
                    // two figures can differ slightly. The batch label is the item id and
                    // attribute name joined by an underscore, for example "42_Color".
                    logTime("simpleRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: simpleRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_"+ formatAttrObj.getName() ), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
                else if (rule.getRuleTypeCode().equals("2") ) { // callout rule
                    long ruleTime = System.currentTimeMillis();
                    // Unlike the simple rule, the callout rule gets no position or session, so for
                    // a vector value it sees the whole map entry.
                    if ( !validateDataWithCallOutRule( formatAttrId, formatAttrValueMap, rule, itemData, missingMap) ) {
                        errorCounter ++;                        
                    }
                    logTime("calloutRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: calloutRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_"+formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
                else if (rule.getRuleTypeCode().equals("3") ) { // GTIN rule
                    long ruleTime = System.currentTimeMillis();
                    // A null value skips the check entirely and counts no error, so an empty
                    // attribute passes rule types 3 to 8. Only the timing is logged.
                    if (valObject != null) {
                        if (valObject instanceof Vector) {
                            if (multiplePosition == null ) { // no position specified, check the entire vector
                                // loop through each item value to check
                                Iterator<?> iter = ((Vector) valObject).iterator();
                                // Each failing element adds one to errorCounter, so a vector
                                // holding three bad codes counts three errors for this one rule.
                                while ( iter.hasNext() ) {
                                    Object obj = iter.next();
                                    if ( obj != null)  {
                                        if ( !GTINValidation(obj.toString(), formatAttrObj, itemData, rule, missingMap) ) {
                                            errorCounter ++;
                                        }
                                    }
                                }
                            }
                            else { // multiple value and position is specified
                                // Vector.get throws ArrayIndexOutOfBoundsException unless 0 <=
                                // multiplePosition < size, and the Integer is unboxed here, so
                                // callers that pass a position must keep it within the vector.
                                Object checkObj = ((Vector) valObject).get(multiplePosition);
                                String checkStr = null;
                                if ( checkObj != null ) {
                                    checkStr = checkObj.toString();
                                }
                                // A null element at the given position is passed on as a null
                                // string. The whole-vector loop above skips null elements instead,
                                // so the same data can be checked differently depending on whether
                                // a position is given.
                                if ( !GTINValidation(checkStr, formatAttrObj, itemData, rule, missingMap) ) {
                                    errorCounter ++;
                                }
                            }
                        }
                        else { // do not have multiple value
                            // The wrapper's toString is replaced by getValue, so the check sees
                            // the raw stored value.
                            String valObjStr = valObject.toString();
                            if (valObject instanceof com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue) { // wrapped format attr value                             
                                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) valObject;
                                valObjStr = cfaValue.getValue();
                            }
                            if ( !GTINValidation( valObjStr, formatAttrObj, itemData, rule, missingMap) ) {
                                errorCounter ++;                         
                            }                        
                        }                    
                    }
                    logTime("gtinRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: gtinRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }                                
                else if (rule.getRuleTypeCode().equals("4") ) { // GLN rule
                    long ruleTime = System.currentTimeMillis();
                    if (valObject != null) {
                        if (valObject instanceof Vector) {
                            if (multiplePosition == null ) { // no position specified, check the entire vector
                                // loop through each item value to check
                                Iterator<?> iter = ((Vector) valObject).iterator();
                                while ( iter.hasNext() ) {
                                    Object obj = iter.next();
                                    if ( obj != null ) {
                                        if ( !GLNValidation(obj.toString(), formatAttrObj, itemData, rule, missingMap) ) {
                                            errorCounter ++;
                                        }
                                    }
                                }
                            }
                            else { // multiple value and position is specified
                                Object checkObj = ((Vector) valObject).get(multiplePosition);
                                String checkStr = null;
                                if ( checkObj != null ) {
                                    checkStr = checkObj.toString();
                                }
                                if ( !GLNValidation(checkStr, formatAttrObj, itemData, rule, missingMap) ) {
                                    errorCounter ++;
                                }
                            }
                        }
                        else { // do not have multiple value
                            String valObjStr = valObject.toString();
                            if (valObject instanceof com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue) { // wrapped format attr value                             
                                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) valObject;
                                valObjStr = cfaValue.getValue();
                            }
                            if ( !GLNValidation( valObjStr, formatAttrObj, itemData, rule, missingMap) ) {
                                errorCounter ++;                         
                            }                        
                        }
                    }
                    logTime("glnRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: glnRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
                else if (rule.getRuleTypeCode().equals("5") ) { // UPC12 rule
                    long ruleTime = System.currentTimeMillis();
                    if (valObject != null) {
                        if (valObject instanceof Vector) {
                            if (multiplePosition == null ) { // no position specified, check the entire vector
                                // loop through each item value to check
                                Iterator<?> iter = ((Vector) valObject).iterator();
                                while ( iter.hasNext() ) {
                                    Object obj = iter.next();
                                    if ( obj != null ) {
                                        if ( !UPC12Validation(obj.toString(), formatAttrObj, itemData, rule, missingMap) ) {
                                            errorCounter ++;
                                        }
                                    }
                                }
                            }
                            else { // multiple value and position is specified
                                Object checkObj = ((Vector) valObject).get(multiplePosition);
                                String checkStr = null;
                                if ( checkObj != null ) {
                                    checkStr = checkObj.toString();
                                }
                                if ( !UPC12Validation(checkStr, formatAttrObj, itemData, rule, missingMap) ) {
                                    errorCounter ++;
                                }
                            }
                        }
                        else { // do not have multiple value
                            String valObjStr = valObject.toString();
                            if (valObject instanceof com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue) { // wrapped format attr value                             
                                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) valObject;
                                valObjStr = cfaValue.getValue();
                            }
                            if ( !UPC12Validation( valObjStr, formatAttrObj, itemData, rule, missingMap) ) {
                                errorCounter ++;                         
                            }                        
                        }
                    }
                    logTime("upc12RuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: upc12RuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
                else if (rule.getRuleTypeCode().equals("6") ) { // UPC11 rule
                    long ruleTime = System.currentTimeMillis();
                    if (valObject != null) {
                        if (valObject instanceof Vector) {
                            if (multiplePosition == null ) { // no position specified, check the entire vector
                                // loop through each item value to check
                                Iterator<?> iter = ((Vector) valObject).iterator();
                                while ( iter.hasNext() ) {
                                    Object obj = iter.next();
                                    if ( obj != null ) {
                                        if ( !UPC11Validation(obj.toString(), formatAttrObj, itemData, rule, missingMap) ) {
                                            errorCounter ++;
                                        }
                                    }
                                }
                            }
                            else { // multiple value and position is specified
                                Object checkObj = ((Vector) valObject).get(multiplePosition);
                                String checkStr = null;
                                if ( checkObj != null ) {
                                    checkStr = checkObj.toString();
                                }
                                if ( !UPC11Validation(checkStr, formatAttrObj, itemData, rule, missingMap) ) {
                                    errorCounter ++;
                                }
                            }
                        }
                        else { // do not have multiple value
                            String valObjStr = valObject.toString();
                            if (valObject instanceof com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue) { // wrapped format attr value                             
                                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) valObject;
                                valObjStr = cfaValue.getValue();
                            }
                            if ( !UPC11Validation( valObjStr, formatAttrObj, itemData, rule, missingMap) ) {
                                errorCounter ++;                         
                            }                        
                        }
                    }
                    logTime("upc11RuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: upc11RuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
                else if (rule.getRuleTypeCode().equals("8") ) { // 8 digit rule
                    long ruleTime = System.currentTimeMillis();
                    if (valObject != null) {
                        if ( valObject != null && valObject instanceof Vector) {
                            if (multiplePosition == null ) { // no position specified, check the entire vector
                                // loop through each item value to check
                                Iterator<?> iter = ((Vector) valObject).iterator();
                                while ( iter.hasNext() ) {
                                    Object obj = iter.next();
                                    if ( obj != null ) {
                                        if ( !UPC8Validation(obj.toString(), formatAttrObj, itemData, rule, missingMap) ) {
                                            errorCounter ++;
                                        }
                                    }
                                }
                            }
                            else { // multiple value and position is specified
                                Object checkObj = ((Vector) valObject).get(multiplePosition);
                                String checkStr = null;
                                if ( checkObj != null ) {
                                    checkStr = checkObj.toString();
                                }                                
                                if ( !UPC8Validation(checkStr, formatAttrObj, itemData, rule, missingMap) ) {
                                    errorCounter ++;
                                }
                            }
                        }
                        else { // do not have multiple value
                            String valObjStr = valObject.toString();
                            if (valObject instanceof com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue) { // wrapped format attr value                             
                                CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) valObject;
                                valObjStr = cfaValue.getValue();
                            }
                            if ( !UPC8Validation( valObjStr, formatAttrObj, itemData, rule, missingMap) ) {
                                errorCounter ++;                         
                            }                        
                        }
                    }
                    logTime("8digitRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: 8digitRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }                                
                else if (rule.getRuleTypeCode().equals("10") ) { // calculate format attr
                    long ruleTime = System.currentTimeMillis();
                    // Multi-valued attributes are left uncalculated and count no error.
                    if (valObject instanceof Vector) {
                        // multiple values are not calculated
                    }
                    else {
                        // Any exception from doCalculate is caught here and recorded as an
                        // invalid-calculation error counted once. It does not propagate to the
                        // caller.
                        try {
                            if ( !doCalculate( formatAttrObj, formatAttrValueMap, rule, itemData, missingMap ) ) {
                                errorCounter ++;
                            }
                        }
                        catch (Exception e) {
                            this.setError( formatAttrObj, itemData, env.getMessageByLocale("catalog.validation.error.calculation.invalid", bsession), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), missingMap);
                            errorCounter ++;
                        }
                    }
                    logTime("calulateRuleTime", System.currentTimeMillis() - ruleTime);
                    logger.info(MessageHelper.formatMessage("{0}: calulateRuleTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - ruleTime)));
                }
            }
        }
        // The result is built from the rule, so its severity comes from the rule even when
        // errorCounter is 0.
        result = setValidationResult(errorCounter, rule);          
        logTime("applyRuletoFormatAttrTime", System.currentTimeMillis() - applyRuletoFormatAttrTime);        
        logger.info(MessageHelper.formatMessage("{0}: applyRuletoFormatAttrTime for batch {1} in {2}ms", loggerDF.format(Calendar.getInstance().getTime()), (String.valueOf(itemData.getItemId()) + "_" + formatAttrObj.getName()), String.valueOf(System.currentTimeMillis() - applyRuletoFormatAttrTime)));
        return result;
    }

    /**
     * A null rule or a null severity gives severity 0.
     */
    private static int getRuleSeverity(Brule rule) {
        int result = 0;
        if (rule != null && rule.getSeverityInd() != null) {
            result = rule.getSeverityInd().intValue();
        }
        return result;
    }

	/**
	 * Returns true when the rule has no conditions, so such a rule always applies. A false result
	 * with a non-empty errMsg tells the caller that evaluation failed, not that the conditions
	 * simply did not match. fillMap is passed straight through to each condition check.
	 */
	private boolean checkConditions ( BformatAttr ruleFormatAttrObj, HashMap<Long, Object> formatAttrValueMap, boolean fillMap, Brule rule, CustomRepositoryItem unchangedItemData, StringBuffer errMsg, Integer multiplePosition, Session session, Connection conn, HashMap<String, CustomFormatAttrValue> missingMap ) throws CatalogException {
	    // if no condition, it means this rule applies all the time
	    boolean conditionTrue = true;
	    logger.log(Level.INFO, "enter check rule conditions for :" + rule.getRuleId() + " - " + rule.getName() );
	    if ( rule.getBconditions() != null && rule.getBconditions().size() > 0) { 
    	    // A null andOrInd, and any value other than 1, means AND.
    	    int isORInd = rule.getAndOrInd() == null ? 0 : rule.getAndOrInd().intValue(); 
    	    // OR stops at the first true condition, or at the first false one once errMsg holds
    	    // text. errMsg is shared by all conditions, so any text already in it from an earlier
    	    // condition also ends the loop.
    	    if ( isORInd == 1 ) { // or all conditions
    	        logger.log(Level.INFO, "\tOR all conditions");
    	        conditionTrue = false;
                for (final Bcondition condition : rule.getBconditions()) { 
    	            boolean conditionResult = doCheckCondition( ruleFormatAttrObj, formatAttrValueMap, fillMap, condition, unchangedItemData, errMsg, multiplePosition, session, conn, missingMap );
    	            if (conditionResult == true) {
    	                conditionTrue = true;
    	                break;
    	            }
                    else if ( errMsg.length() != 0 ) { // error occurred in check condition, stop here.
                        break;
                    }
    	        }
    	    }
    	    else { // and all conditions
    	        logger.log(Level.INFO, "\tAND all conditions");
    	        conditionTrue = true;
                for (final Bcondition condition : rule.getBconditions()) {
        	        boolean conditionResult = doCheckCondition( ruleFormatAttrObj, formatAttrValueMap, fillMap, condition, unchangedItemData, errMsg, multiplePosition, session, conn, missingMap );
        	        if (conditionResult == false) {
        	            conditionTrue = false;
        	            break;
        	        }
                }
    	    }                	   
    	}
	    logger.log(Level.INFO, "\tcondition is " + conditionTrue );
	    return conditionTrue;
	}

    /**
     * Casts fieldData to the Java type that matches the attribute's data type, so a value of any
     * other type throws ClassCastException. A null value for INTEGER or BIGINT throws
     * NullPointerException. An unrecognised data type returns true.
     */
    private boolean checkConditionValue (Object fieldData, BformatAttr formatAttrObj, Bcondition condition, CustomRepositoryItem itemData, StringBuffer errmsg, Session session) {
        boolean itemOk = true;    
        if ( formatAttrObj.getDataType().equalsIgnoreCase("VARCHAR") ) {
            String strData = (String) fieldData;
            itemOk = doCheckVarcharCondition ( strData, condition, itemData, errmsg, formatAttrObj, session );             
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("INTEGER") ) {
            Integer intData = (Integer) fieldData;
            java.lang.Double data = new java.lang.Double(intData.toString());
            itemOk = doCheckNumberCondition ( data, condition, itemData, errmsg );             
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL") ||
             formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY")) {
            java.lang.Double data = (Double) fieldData;
            itemOk = doCheckNumberCondition ( data, condition, itemData, errmsg );             
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("BIGINT") ) {
            // The value is converted to Double through its string form, so values above 2^53 lose
            // precision. For example, 9007199254740993 compares as 9007199254740992.
            BigInteger intData = (BigInteger) fieldData;
            java.lang.Double data = new java.lang.Double(intData.toString());
            itemOk = doCheckNumberCondition ( data, condition, itemData, errmsg );             
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("DATE")) {
            // DATE passes true and DATETIME or TIMESTAMP pass false as the last argument. The same
            // comparison code handles both.
            Date data = (Date) fieldData;
            itemOk = doCheckTimeStampCondition ( data, condition, itemData, errmsg, true );
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("DATETIME") || 
                  formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")) {
            Date data = (Date) fieldData;
            itemOk = doCheckTimeStampCondition ( data, condition, itemData, errmsg, false );
        }
        else if ( formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN") ) {
            Boolean data = (Boolean) fieldData;
            itemOk = doCheckBooleanCondition ( data, condition, itemData, errmsg );
        }
        return itemOk;
    }	

    /**
     * Evaluates one condition for one item and returns true when it holds; a null condition always
     * holds. The condition attribute is the rule's own attribute when the condition has no object
     * id. When fillMap is set, the validated value is cached in formatAttrValueMap by attribute id
     * so later conditions reuse it. multiplePosition selects one element of a repeatable value.
     */
    private boolean doCheckCondition(BformatAttr ruleFormatAttrObj, HashMap<Long, Object> formatAttrValueMap,
            boolean fillMap, Bcondition condition, CustomRepositoryItem itemData, StringBuffer errMsg,
            Integer multiplePosition, Session session, Connection conn, HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException
    {
        logger.log(Level.INFO,"enter");
        boolean conditionTrue = true;
        
        if ( condition == null )
        {
            logger.log(Level.INFO,"	condition is null");
            return true;
        }
        logger.log(Level.INFO,"check condition:"+condition.getConditionId());
        Long formatAttrId;
        BformatAttr formatAttr; // condition attribute
        if ( condition.getObjectId() == null )
        {
            logger.log(Level.INFO,"check condition attribute is the self rule attribute");
            formatAttr = ruleFormatAttrObj;
            formatAttrId = ruleFormatAttrObj.getFormatAttrId();
        }
        else
        {
            formatAttrId = condition.getObjectId();
            // Negative ids mark state attributes, which come from the state attribute map instead
            // of the item's master detail object.
            if ( formatAttrId < 0 ) // state attribute
            {
                formatAttr = getStateFormatAttrMap().get(formatAttrId);
            }
            else
            {
                formatAttr = this.getSystemMdo(itemData).getBformatAttr(formatAttrId);
            }
        }
        // Item values are keyed by "F_" plus the attribute id, so id 42 reads "F_42".
        String key = "F_"+String.valueOf(formatAttrId);
    	CustomFormatAttrValue cfaValue = itemData.getItemMap().get(key);
        HashMap<Long, Object> valueMap = formatAttrValueMap;
        // check if the value for formatAttrId is in the formatAttrValueMap
        // if not, validate the value and put the result in the map
        if ( fillMap )
        {
            if ( valueMap == null )
            {
                valueMap = new HashMap<Long, Object>();
            }
            // Each attribute is validated only once; a value already cached under its id by an
            // earlier condition is reused as is.
            if ( !formatAttrValueMap.containsKey(formatAttrId ))
            {
                int errorCount = 0;
                // validate the conditon attribute and add to the map
                if ( formatAttrId != null && formatAttrId < 0 )
                {
                    try
                    {
                        Object valObject = getStateValue(formatAttrId.intValue(), itemData);
                        formatAttrValueMap.put(formatAttrId, valObject) ;
                    }
                    catch (Exception e)
                    {
                        errorCount++;
                    }
                }
                else
                {
                        BformatAttr formatAttrObj = masterDetailObject.getFormatAttrMap().get(formatAttrId);
                    // repeatable
                    if ( formatAttrObj.getRepeatableInd() != null &&
                            formatAttrObj.getRepeatableInd().longValue() == 1 )
                    {
                        try
                        {
                            logger.log(Level.INFO,"\t repatable attribute "+cfaValue.getValue());
                            ArrayList<Long> repeatAttrValErrCountList = new ArrayList<Long>();
                            Vector<Object> vaList = validateRepeatableAttrData(cfaValue, formatAttrObj, session, conn, missingMap, repeatAttrValErrCountList);
                            formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), vaList);
                            // Any entry in the error list counts as a single error. The vector is
                            // still cached before this check, so it stays in the map even when
                            // validation failed.
                            if ( repeatAttrValErrCountList != null && repeatAttrValErrCountList.size() > 0 )
                                errorCount++;
                        }
                        catch(Exception e)
                        {
                            errorCount++;
                        }
                    }
                    else // nonRepeatable
                    {
                        if ( cfaValue != null )
                            logger.log(Level.INFO,"\t attribute "+cfaValue.getValue());
                        else
                        	logger.log(Level.INFO,"\t attribute is null");
                        try
                        {
                            String val = null;
                            if ( cfaValue != null )
                                val = cfaValue.getValue();
                            // ignore error check for condition
                            Object valObject = validateAttrData(-1L, val, formatAttrObj, cfaValue, false, session, conn, missingMap);                            
                            // The map holds the converted value (number, date, boolean and so on),
                            // not the raw string; the typed checks below depend on that.
                            formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), valObject);                            
                        }
                        catch (Exception e)
                        {
                            errorCount++;
                        }
                    }
                }

                // A condition attribute that fails validation makes the condition false without
                // adding anything to errMsg, so the caller sees only the false result.
                if ( errorCount > 0 )
                {
                    // validation error, return false for condition checking
                    conditionTrue = false;
                    return conditionTrue;
                }
            }
        }
        
        String dataStr = null;
        if ( cfaValue != null )
        	dataStr = cfaValue.getValue();
        // An empty string is treated as no value, so "" and null behave the same in every check
        // below.
        if ( dataStr != null && dataStr.length() == 0 )
            dataStr = null;
        
        // The converted value is used only when it is cached and the raw string is non-empty.
        // Otherwise the check falls to the last branch with dataObj null, so the typed checks see
        // only dataStr.
        if ( formatAttr != null && valueMap != null && valueMap.containsKey(formatAttrId) &&  dataStr != null)
        {
            logger.log(Level.INFO,"condition attribute is "+formatAttr.getName());
            Object dataObj = valueMap.get(formatAttrId);
            
            // if format attribute id is < 0 then it is a state attribute
            // set the dataStr from dataObj (set from validate method)
            if ( formatAttr.getFormatAttrId() != null && formatAttr.getFormatAttrId() < 0 && dataObj != null )
            {
                if ( dataObj instanceof java.lang.Long )
                {
                    dataStr = ((Long)dataObj).toString();
                }
                else if ( dataObj instanceof java.lang.Integer )
                {
                    dataStr = ((Integer)dataObj).toString();
                }
                else if ( dataObj instanceof java.lang.Double )
                {
                    dataStr = ((Double)dataObj).toString();
                }
                else if ( dataObj instanceof java.lang.Float )
                {
                    dataStr = ((Float)dataObj).toString();
                }
                else if ( dataObj instanceof java.lang.Boolean )
                {
                    dataStr = ((Boolean)dataObj).toString();
                }
                else if ( dataObj instanceof java.sql.Timestamp ||
                        dataObj instanceof Date )
                {
                    try
                    {
                        // The pattern comes from the locale message, defaulting to MM/dd/yyyy
                        // HH:mm:ss. A formatting failure is swallowed and leaves dataStr as the
                        // item's raw string.
                        FastDateFormat dateTimeFormat = FastDateFormat.getInstance(env
                                .getMessageByLocale("epim.input.timestamp.format", bsession, "MM/dd/yyyy HH:mm:ss"));
                        dataStr = dateTimeFormat.format(dataObj);
                    }
                    catch (Exception e) {}
                }
                else
                {
                    if ( dataObj instanceof java.lang.String )
                    {
                        dataStr = ((String)dataObj).toString();
                    }
                    else
                    {
                        dataStr = dataObj.toString();
                    }
                }
            }
            
            // check if repeatable index is set; with a multiplePosition only that
            // position of the value is checked
            
            if ( formatAttr.getRepeatableInd() != null && formatAttr.getRepeatableInd().intValue() == 1 )
            {
                // A repeatable value is expected as a Vector. With no position, every element is
                // checked together; with a position, only that element is checked as a single
                // value.
                if ( dataObj != null && dataObj instanceof java.util.Vector )
                {
                    if ( multiplePosition == null )
                    {
                        
                        conditionTrue = doCheckRepeatableCondition((java.util.Vector)dataObj, condition, formatAttr, cfaValue, itemData, errMsg, session);
                    }
                    else
                    {
                        Object checkObj = null;
                        // A position past the end of the vector checks a null element, so IS NULL
                        // passes and comparisons treat the value as missing.
                        if ( multiplePosition.intValue() < ((java.util.Vector)dataObj).size() )
                            checkObj = ((java.util.Vector)dataObj).get(multiplePosition);
                        String checkStr = null;
                        if ( checkObj != null )
                            checkStr = checkObj.toString();
                        conditionTrue = doCheckNonRepeatableCondition(getRepeatableDateValue(checkObj, formatAttr), checkStr, condition, formatAttr, cfaValue, itemData, errMsg, session);
                    }
                }
                else // cannot convert to vector 
                {
                    // A repeatable attribute whose cached value is not a Vector but has text fails
                    // with the not-repeatable message. With no text it is checked as a single
                    // value with a null string, so IS NULL succeeds.
                    if ( dataObj != null && dataStr != null &&
                            dataStr.trim().equals("") == false )
                    {
                        errMsg.append(MessageHelper.formatMessage(env
                                .getMessageByLocale(
                                  "catalog.validation.error.condition.not.repeatable", bsession
                                ), dataStr));
                        conditionTrue = false;
                    }
                    else
                    {
                        conditionTrue = doCheckNonRepeatableCondition(dataObj, null, condition, formatAttr, cfaValue, itemData, errMsg,session);
                    }
                }
            }
            else
            {
                conditionTrue = doCheckNonRepeatableCondition(dataObj, dataStr, condition, formatAttr, cfaValue, itemData, errMsg,session);
            }
        }
        else
        {
            Object dataObj = null;
            conditionTrue = doCheckNonRepeatableCondition(dataObj, dataStr, condition, formatAttr, cfaValue, itemData, errMsg, session);
        }
        return conditionTrue;
    }

    /**
     * IS NULL, IS NOT NULL and IN are decided first, whatever the data type; other operators go by
     * the attribute's data type name. Whitespace-only text counts as null for the two null
     * operators.
     */
    private boolean doCheckNonRepeatableCondition(Object dataObj, String dataStr,
            Bcondition condition, BformatAttr formatAttr, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, 
            StringBuffer errMsg, Session session)
    {

        if ( condition.getOperator() != null )
        {
            if ( condition.getOperator().equals("IS NULL") )
            {
                logger.log(Level.INFO,"checking condition operator is null for value ["+dataStr+"]");
                if ( dataStr == null || dataStr.trim().equals("") )
                {
                    return true;
                }
                return false;
            }
            if ( condition.getOperator().equals("IS NOT NULL") )
            {
                logger.log(Level.INFO,"checking condition operator is not null for value ["+dataStr+"]");
                if ( dataStr != null && !dataStr.trim().equals("") )
                {
                    return true;
                }
                return false;
            }
            if ( condition.getOperator().equals("IN") )
            {
                
                return doCheckConditionWithINOperator(dataObj, condition, formatAttr, itemData, errMsg);
                
            }
        }
        
        if ( formatAttr.getDataType().equals("VARCHAR") )
        {
            return doCheckVarcharCondition(dataStr, condition, itemData, errMsg,formatAttr,session);
        }
        else if ( formatAttr.getDataType().equals("INTEGER")||
                            formatAttr.getDataType().equals("DECIMAL") ||
                                formatAttr.getDataType().equals("BIGINT") ||
                                    formatAttr.getDataType().equals("CURRENCY") )
        {
            // An already converted numeric object is preferred, and the raw string is parsed only
            // when there is none. Conversion to double loses precision above 2^53:
            // 9007199254740993L becomes 9007199254740992.0.
            Double numData = null;
            if ( dataObj != null )
            {
                if ( dataObj instanceof java.lang.Long )
                {
                    numData = new Double(((Long)dataObj).doubleValue());
                }
                else if ( dataObj instanceof java.lang.Integer )
                {
                    numData = new Double(((Integer)dataObj).doubleValue());
                }
                else if ( dataObj instanceof java.lang.Double )
                {
                    numData = new Double(((Double)dataObj).doubleValue());
                }
                else if ( dataObj instanceof java.lang.Float )
                {
                    numData = new Double(((Float)dataObj).doubleValue());
                }
            }
            // Text that does not parse as a number fails the condition with the not-number message
            // rather than being treated as missing.
            if ( numData == null && dataStr != null && dataStr.length() != 0 )
            {
                try
                {
                    numData = Double.valueOf(dataStr);
                }
                catch (Exception e)
                {
                    errMsg.append(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                              "catalog.validation.error.condition.not.number", bsession
                            ), dataStr));
                    return false;
                } 
            }
            
            return doCheckNumberCondition(numData, condition, itemData, errMsg);
            
        }
        else if ( formatAttr.getDataType().equals("DATE") )
        {
            // A converted value that is not a Date fails with the not-date message; a null value
            // goes on to the timestamp check as null.
            Date obj = null;
            if ( dataObj != null )
            {
                if ( dataObj instanceof java.util.Date )
                {
                    obj = ((java.util.Date)dataObj);
                }
                else
                {
                    errMsg.append(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                              "catalog.validation.error.condition.not.date", bsession
                            ), dataStr));
                    return false;
                } 
            }
            return doCheckTimeStampCondition(obj, condition, itemData, errMsg,true);
        }
        else if ( formatAttr.getDataType().equals("DATE") ||
                    formatAttr.getDataType().equals("DATETIME") || 
                        formatAttr.getDataType().equals("TIMESTAMP"))
        {
            // DATETIME and TIMESTAMP values are checked here, with the last argument false instead
            // of true.
            Date obj = null;
            if ( dataObj != null )
            {
                if ( dataObj instanceof java.util.Date )
                {
                    obj = ((java.util.Date)dataObj);
                }
                else
                {
                    errMsg.append(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                              "catalog.validation.error.condition.not.date", bsession
                            ), dataStr));
                    return false;
                } 
                
            }
            return doCheckTimeStampCondition(obj, condition, itemData, errMsg,false);
        }
        else if ( formatAttr.getDataType().equals("BOOLEAN") )
        {
            // A converted value that is not a Boolean fails; a null value goes on, so IS TRUE and
            // IS FALSE are both false for it.
            if ( dataObj != null )
            {
                if ( !( dataObj instanceof java.lang.Boolean ) )
                {
                    errMsg.append(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                              "catalog.validation.error.condition.not.boolean", bsession
                            ), dataStr));
                    return false;
                } 
            }
            
            return doCheckBooleanCondition((Boolean)dataObj, condition, itemData, errMsg);
        }
        
        // Data types not listed above never satisfy a condition.
        return false;
    }

    /**
     * Compares text exactly and case-sensitively for = and <>, where null equals only a null
     * condition value. Ordering operators and unknown operators leave the condition true. UNIQUE
     * is decided by the repository facade; if that lookup fails, a message is appended and the
     * condition is false.
     */
    private boolean doCheckVarcharCondition(String data, Bcondition condition,
            CustomRepositoryItem itemData, StringBuffer errMsg, BformatAttr formatAttrObj, Session session)
    {
        boolean conditionTrue = true;
        if ( condition != null )
        {
            if ( condition.getOperator() != null )
            {
                String conditionValue1 = getConditionValue1Data(itemData, condition);
                    if ( condition.getOperator().equals("=") )
                    {
                        if ( data == null )
                        {
                            if ( conditionValue1 == null )
                            {
                                conditionTrue = true;
                            }
                            else
                            {
                                conditionTrue = false;
                            }
                        }
                        else
                        {
                            conditionTrue = data.equals(conditionValue1);
                        }
                    } 
                    else if ( condition.getOperator().equals("<>") )
                    {
                        if ( data == null )
                        {
                            if ( conditionValue1 == null )
                            {
                                conditionTrue = false;
                            }
                            else
                            {
                                conditionTrue = true;
                            }
                        }
                        else
                        {
                            conditionTrue = !data.equals(conditionValue1);
                        }
                    }
                    else if ( condition.getOperator().equals("<") ||
                            condition.getOperator().equals("<=") || 
                                condition.getOperator().equals(">")  || 
                                    condition.getOperator().equals(">=")  || 
                                        condition.getOperator().equals("BETWEEN") )
                    {
                        // ordering operators are not checked for text, the condition stays true
                    }
                    else if ( condition.getOperator().equals("LIKE") )
                    {
                        if ( data == null )
                        {
                            if ( conditionValue1 == null )
                            {
                                conditionTrue = true;
                            }
                            else
                            {
                                conditionTrue = false;
                            }
                        }
                        else
                        {
                            if ( conditionValue1 == null )
                            {
                                conditionTrue = false;
                            }
                            else
                            {
                                conditionTrue = false;
                                int conditionValueLen = conditionValue1.length();
                                int dataLen = data.length();
                                if ( conditionValueLen <= dataLen )
                                {
                                    // LIKE here is plain substring containment with no wildcard
                                    // handling. For data "abcd" and value "bc", i runs 0 to 2 and
                                    // substring(1) "bcd" starts with "bc", so the condition is
                                    // true. A condition value longer than the data never matches,
                                    // and an empty condition value matches any non-null data.
                                    for ( int i = 0; i<= dataLen-conditionValueLen; i++ )
                                    {
                                        String subStr = data.substring(i);
                                        if ( subStr.startsWith(conditionValue1) )
                                        {
                                            conditionTrue = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if ( condition.getOperator().equals("UNIQUE") )
                    {
                        try
                        {
                            // The uniqueness check is given the validator's own masterDetailObject
                            // and session, not the Hibernate session passed in.
                            conditionTrue = repDataFacade.isUniqueAttrData( data, formatAttrObj, itemData, masterDetailObject, bsession );
                        }
                        catch (CatalogException e)
                        {
                            errMsg.append(env
                                    .getMessageByLocale(
                                      "catalog.validation.error.unique.check", bsession
                                    ));
                            conditionTrue = false;
                        }
                    
                    
                }
            }
        }
        return conditionTrue;
    }

    /**
     * The condition value is parsed as a Double, and an unparsable value appends the not-number
     * message and returns false. = and <> treat two nulls as equal, while the ordering operators
     * are false when either side is null. Unknown operators leave the result true.
     */
    private boolean doCheckNumberCondition(Double data, Bcondition condition, CustomRepositoryItem itemData,
            StringBuffer errmsg)
    {
        boolean conditionOk = true;
        if ( condition == null  )
            return conditionOk;
        String conditionValue1 = null;
        if ( condition.getOperator() != null )
        {   
            conditionValue1 = getConditionValue1Data(itemData, condition);            
            Double numConditionValue = null;
            if ( conditionValue1 != null && conditionValue1.length() != 0 )
            {
                try
                {
                    numConditionValue = Double.valueOf(conditionValue1);
                }
                catch (Exception e)
                {
                    errmsg.append(MessageHelper.formatMessage(env
                            .getMessageByLocale(
                              "catalog.validation.error.condition.value.not.number", bsession
                            ), conditionValue1));
                    return false;
                }
            }
            
            if ( condition.getOperator().equals("=") )
            {
                if ( data == null )
                {
                    if ( numConditionValue == null )
                    {
                        conditionOk = true;
                    }
                    else
                    {
                        conditionOk = false;
                    }
                }
                else
                {
                    if ( numConditionValue == null )
                    {
                        conditionOk = false;
                    }
                    else
                    {
                        // Equality is an exact double comparison, with no tolerance.
                        conditionOk = data.doubleValue() == numConditionValue.doubleValue();
                    }
                }
            } 
            else if ( condition.getOperator().equals("<>") )
            {
                if ( data == null )
                {
                    if ( numConditionValue == null )
                    {
                        conditionOk = false;
                    }
                    else
                    {
                        conditionOk = true;
                    }
                }
                else
                {
                    if ( numConditionValue == null )
                    {
                        conditionOk = true;
                    }
                    else
                    {
                        conditionOk = data.doubleValue() != numConditionValue.doubleValue();
                    }
                }
            } 
            else if ( condition.getOperator().equals("<") )
            {
                if ( data == null || numConditionValue == null )
                {
                    conditionOk = false;
                }
                else
                {
                    conditionOk = data < numConditionValue;
                }
            } 
            else if ( condition.getOperator().equals("<=") )
            {
                if ( data == null || numConditionValue == null )
                {
                    conditionOk = false;
                }
                else
                {
                    conditionOk =  data <= numConditionValue;
                }
            } 
            else if ( condition.getOperator().equals(">") )
            {
                if ( data == null || numConditionValue == null )
                {
                    conditionOk = false;
                }
                else
                {
                    conditionOk = data > numConditionValue;
                }
            } 
            else if ( condition.getOperator().equals(">=") )
            {
                if ( data == null || numConditionValue == null )
                {
                    conditionOk = false;
                }
                else
                {
                    conditionOk =  data >= numConditionValue;
                }
            } 
            else if ( condition.getOperator().equals("BETWEEN") )
            {
                String conditionValue2 = getConditionValue2Data(itemData, condition);
                if ( data == null || numConditionValue == null )
                {
                    conditionOk = false;
                }
                else
                {
                    Double numConditionValue2 = null;
                    try
                    {
                        numConditionValue2 = Double.valueOf(conditionValue2);
                    }
                    catch (Exception e)
                    {
                        errmsg.append(MessageHelper.formatMessage(env
                                .getMessageByLocale(
                                  "catalog.validation.error.condition.value.not.number", bsession
                                ), conditionValue2));
                        return false;
                    }
                    // BETWEEN is inclusive and does not depend on bound order: with values 10 and
                    // 5, the data 7 passes. A missing or unparsable second bound makes
                    // Double.valueOf throw, which is reported as not a number and returns false.
                    if ( numConditionValue <= numConditionValue2 )
                    {
                        conditionOk =  data >= numConditionValue && data <= numConditionValue2;
                    }
                    else
                    {
                        conditionOk =  data >= numConditionValue2 && data <= numConditionValue;
                    }
                }
            }
        }
        
        return conditionOk;        
    }

    /**
     * IS TRUE and IS FALSE are both false for a null value. For = and <>, the condition value is
     * read from its first character, ignoring case: "yes" gives true, "0" gives false, and "maybe"
     * is an error. Other operators leave the result true.
     */
    private boolean doCheckBooleanCondition(Boolean data, Bcondition condition, CustomRepositoryItem itemData,
            StringBuffer errmsg)
    {
        boolean conditionOk = true;
        if ( condition == null  )
            return conditionOk;
        String conditionValue1 = null;
        if ( condition.getOperator() != null )
        {
            if ( condition.getOperator().equals("IS TRUE") )
            {
                conditionOk =  data==null? false : data.booleanValue();
            }
            else if ( condition.getOperator().equals("IS FALSE") )
            {
                conditionOk =  data==null? false : !(data.booleanValue());
            }
            else
            {
                conditionValue1 = getConditionValue1Data(itemData, condition);     
                Boolean conditionValueData = null;
                if ( conditionValue1 != null && conditionValue1.length() != 0 )
                {
                    // Only the first character is read, so "Nope" and "no" both mean false.
                    char c = conditionValue1.toUpperCase().charAt(0);
                    if ( c == 'T' || c == 'Y' || c == '1' )
                    {
                        conditionValueData = new Boolean(true);
                    }
                    else if ( c == 'F' || c == 'N' || c == '0' )
                    {
                        conditionValueData = new Boolean(false);
                    }
                    else
                    {
                        errmsg.append(MessageHelper.formatMessage(env
                                .getMessageByLocale(
                                  "catalog.validation.error.condition.value.not.boolean", bsession
                                ), conditionValue1));
                        return false;
                    }
                }
                if ( condition.getOperator().equals("=") )
                {
                    if ( data == null )
                    {
                        if ( conditionValueData == null )
                        {
                            conditionOk = true;
                        }
                        else
                        {
                            conditionOk = false;
                        }
                    }
                    else
                    {
                        if ( conditionValueData == null )
                        {
                            conditionOk = false;
                        }
                        else
                        {
                            conditionOk =  data.equals(conditionValueData);
                        }
                    }
                } 
                else if ( condition.getOperator().equals("<>") )
                {
                    if ( data == null )
                    {
                        if ( conditionValueData == null )
                        {
                            conditionOk = false;
                        }
                        else
                        {
                            conditionOk = true;
                        }
                    }
                    else
                    {
                        if ( conditionValueData == null )
                        {
                            conditionOk = true;
                        }
                        else
                        {
                            conditionOk = !data.equals(conditionValueData);
                        }
                    }
                } 
            }
        }
        return conditionOk;
    }

    /**
     * Checks date data against the condition's first value, plus the second value for BETWEEN. It
     * returns true when the condition or its operator is null, or when the operator is not one
     * handled here. It returns false and appends a message when a condition value cannot be read
     * as a timestamp or a date.
     */
    private boolean doCheckTimeStampCondition(Date data, Bcondition condition, CustomRepositoryItem itemData,
        StringBuffer errmsg, boolean ignoreTime)
    {
        boolean conditionOk = true;
        FastDateFormat dateFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.date.format", bsession, "MM/dd/yyyy"));
        FastDateFormat dateTimeFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.timestamp.format", bsession, "MM/dd/yyyy HH:mm:ss"));

        if (condition != null && condition.getOperator() != null)
        {
            Date dateConditionValue = null;
            String conditionValue1 = getConditionValue1Data(itemData, condition);
            // An empty or missing first value leaves dateConditionValue null. "=" then passes only
            // for null data, "<>" only for non-null data, and every ordered operator fails.
            if (conditionValue1 != null && conditionValue1.length() !=0)
            {
                try
                {
                    // The cache is keyed by condition id and read only when the first value has no
                    // object id. A value taken from the item's attribute is parsed on every call.
                    if (condition.getValue1ObjectId() == null)
                    {
                        dateConditionValue = timeStampConditionValueHash.get(condition.getConditionId());
                    }
                    if (dateConditionValue == null)
                    {
                        if (conditionValue1.trim().equalsIgnoreCase("sysdate") || conditionValue1.trim().equalsIgnoreCase(TODAY))
                        {
                            dateConditionValue = curSysDate;
                        }
                        else
                        {
                            // The full timestamp pattern is tried first. If it throws, the catch
                            // retries with the date-only pattern, which yields midnight of that
                            // day. A value that fits neither pattern appends an error and fails
                            // the condition.
                            dateConditionValue = dateTimeFormat.parse(conditionValue1);
                        }
                        timeStampConditionValueHash.put(condition.getConditionId(), dateConditionValue);
                    }
                }
                catch (Exception e)
                {
                    try
                    {
                        dateConditionValue = dateFormat.parse(conditionValue1);
                        timeStampConditionValueHash.put(condition.getConditionId(), dateConditionValue);
                    }
                    catch (Exception e1)
                    {
                        errmsg.append(
                            MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.date", bsession), conditionValue1));
                        return false;
                    }
                }
            }
            // Both sides are formatted and re-parsed with the date-only pattern to drop hours,
            // minutes and seconds. For example, 14:30 and 09:00 on the same day compare as equal.
            if (ignoreTime)
            {
                if (data != null)
                {
                    Date newdata = new Date();
                    try
                    {
                        newdata = dateFormat.parse(dateFormat.format(data));
                        data = newdata;
                    }
                    catch (ParseException e)
                    {
                    }
                }
                if (dateConditionValue != null)
                {
                    Date newdata = new Date();
                    try
                    {
                        newdata = dateFormat.parse(dateFormat.format(dateConditionValue));
                        dateConditionValue = newdata;
                    }
                    catch (ParseException e)
                    {
                    }
                }
            }
            // A null date equals only an absent condition value. "<>" below is the exact inverse.
            if (condition.getOperator().equals("="))
            {
                if (data == null)
                {
                    if (dateConditionValue == null)
                    {
                        conditionOk = true;
                    }
                    else
                    {
                        conditionOk = false;
                    }
                }
                else
                {
                    conditionOk = (data.equals(dateConditionValue));
                }

            }
            else if (condition.getOperator().equals("<>"))
            {
                if (data == null)
                {
                    if (dateConditionValue == null)
                    {
                        conditionOk = false;
                    }
                    else
                    {
                        conditionOk = true;
                    }
                }
                else
                {
                    conditionOk = !(data.equals(dateConditionValue));
                }

            }
            else if (condition.getOperator().equals("<"))
            {
                // For the ordered operators, a null on either side fails the condition.
                if (data != null && dateConditionValue != null)
                {
                    conditionOk = data.before(dateConditionValue);
                }
                else
                {
                    conditionOk = false;
                }
            }
            else if (condition.getOperator().equals("<="))
            {
                if (data != null && dateConditionValue != null)
                {
                    conditionOk = data.before(dateConditionValue) || data.equals(dateConditionValue);
                }
                else
                {
                    conditionOk = false;
                }
            }
            else if (condition.getOperator().equals(">"))
            {
                if (data != null && dateConditionValue != null)
                {
                    conditionOk = data.after(dateConditionValue);
                }
                else
                {
                    conditionOk = false;
                }
            }
            else if (condition.getOperator().equals(">="))
            {
                if (data != null && dateConditionValue != null)
                {
                    conditionOk = data.after(dateConditionValue) || data.equals(dateConditionValue);
                }
                else
                {
                    conditionOk = false;
                }
            }
            else if (condition.getOperator().equals("BETWEEN"))
            {
                if (data != null && dateConditionValue != null)
                {
                    Date dateConditionValue2 = null;
                    String conditionValue2 = getConditionValue2Data(itemData, condition);
                    try
                    {
                        if (condition.getValue2ObjectId() == null)
                        {
                            dateConditionValue2 = timeStampConditionValueHash2.get(condition.getConditionId());
                        }
                        if (dateConditionValue2 == null)
                        {
                            if (conditionValue2.trim().equalsIgnoreCase("sysdate") || conditionValue2.trim().equalsIgnoreCase(TODAY))
                            {
                                dateConditionValue2 = curSysDate;
                            }
                            else if (conditionValue2 != null)
                            {
                                dateConditionValue2 = dateTimeFormat.parse(conditionValue2);
                            }
                            timeStampConditionValueHash2.put(condition.getConditionId(), dateConditionValue2);
                        }
                    }
                    catch (Exception e)
                    {
                        try
                        {
                            dateConditionValue2 = dateFormat.parse(conditionValue2);
                            timeStampConditionValueHash2.put(condition.getConditionId(), dateConditionValue2);
                        }
                        catch (Exception e1)
                        {
                            errmsg.append(
                                MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.date", bsession), conditionValue2));
                            return false;
                        }
                    }
                    if (dateConditionValue2 == null)
                    {
                        conditionOk = false;
                    }
                    else
                    {
                        // Only the second bound is truncated here, because the first was already
                        // truncated above.
                        if (ignoreTime)
                        {
                            Date newdata = new Date();
                            try
                            {
                                newdata = dateFormat.parse(dateFormat.format(dateConditionValue2));
                                dateConditionValue2 = newdata;
                            }
                            catch (ParseException e)
                            {
                            }
                        }
                        // The BETWEEN bounds may be given in either order, and both ends are
                        // inclusive. With bounds on day 10 and day 5, this goes to the else
                        // branch: day 7 passes, day 5 passes through equals, and day 4 fails.
                        if (dateConditionValue.before(dateConditionValue2))
                        {
                            conditionOk = (data.after(dateConditionValue) && data.before(dateConditionValue2)) || data.equals(dateConditionValue) || data.equals(dateConditionValue2);
                        }
                        else
                        {
                            conditionOk = (data.after(dateConditionValue2) && data.before(dateConditionValue)) || data.equals(dateConditionValue) || data.equals(dateConditionValue2);
                        }
                    }
                }
                else
                {
                    conditionOk = false;
                }

            }
        }
        return conditionOk;
    }

    /**
     * Returns true when data matches any entry in the condition's value list, comparing by the
     * attribute's data type. Callers must pass data already converted to that type: String for
     * VARCHAR, Integer, Double, BigInteger, Date or Boolean. Any other type makes the casts below
     * throw. Entries for an unrecognised data type are skipped, so they never match.
     */
    private boolean doCheckConditionWithINOperator(Object data, Bcondition condition, BformatAttr formatAttrObj, CustomRepositoryItem itemData, StringBuffer errmsg)
    {
        logger.log(Level.INFO, new StringBuilder("checking condition operator in").toString());
        // If loading the list fails, the message is appended but the method carries on with a null
        // list. The null-list rule below then decides the result.
        Collection<String> conditionValueList = INOperatorConditionValueHash.get(condition.getConditionId());
        if (conditionValueList == null)
        {

            try
            {
                conditionValueList = loadInOperatorConditionList(condition);
            }
            catch (Exception e)
            {
                errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.load.in.condition", bsession), condition.getValue1()));
            }

        }

        // An empty or unloadable list can only be satisfied by null data.
        if (conditionValueList == null)
        {
            logger.log(Level.INFO, new StringBuilder("checking condition in value list is null checking value [").append(data).append("]").toString());
            // just check for null, since there are no values in the list. if data == null then
            // it is ok, if data != null it is not ok
            if (data == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        Iterator<String> iter = conditionValueList.iterator();
        boolean found = false;
        while (iter.hasNext())
        {
            String conditionValue = iter.next();
            logger.log(Level.INFO, new StringBuilder("checking condition  value list [").append(conditionValue).append("] against value [").append(data).append("]").toString());
            // if data is null and condition value is null then condition is ok
            if (data == null)
            {
                // Null data matches only a null or empty entry.
                if (conditionValue == null || conditionValue.length() == 0)
                {
                    found = true;
                    break;
                }
            }
            // data is not null
            else
            {
                // if condition is null and data is not null then condition is not ok
                // eat the iteration cause the condition is not ok but there may still be
                // another
                // value to check agains - so just continue
                if (conditionValue == null || conditionValue.length() == 0)
                {
                    // Empty entries can never match non-null data, so the loop moves on to the
                    // next entry.
                    continue;
                }
                // data is not null, condition is not null - do the comparison
                else
                {
                    if (formatAttrObj.getDataType().equalsIgnoreCase("VARCHAR"))
                    {
                        String strData = (String) data;
                        if (strData.equals(conditionValue))
                        {
                            found = true;
                        }
                    }
                    else if (formatAttrObj.getDataType().equalsIgnoreCase("INTEGER"))
                    {
                        Integer intData = (Integer) data;
                        try
                        {
                            // One entry that is not a number returns false at once, even if a
                            // later entry would have matched.
                            Integer conditionData = new Integer(conditionValue);
                            if (intData.equals(conditionData))
                            {
                                found = true;
                            }
                        }
                        catch (Exception e)
                        {
                            errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.number", bsession), conditionValue));
                            return false;
                        }
                    }
                    else if (formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL") || formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY"))
                    {
                        Double doubleData = (Double) data;
                        try
                        {
                            // Double.equals compares exact values, so "1" and "1.0" both match
                            // 1.0, but "0.1" matches only the double nearest to 0.1.
                            Double conditionData = new Double(conditionValue);
                            if (doubleData.equals(conditionData))
                            {
                                found = true;
                            }
                        }
                        catch (Exception e)
                        {
                            errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.number", bsession), conditionValue));
                            return false;
                        }
                    }
                    else if (formatAttrObj.getDataType().equalsIgnoreCase("BIGINT"))
                    {
                        BigInteger intData = (BigInteger) data;
                        try
                        {
                            // BigInteger accepts integer text only, so an entry such as "10.0" is
                            // reported as not a number.
                            BigInteger conditionData = new BigInteger(conditionValue);
                            if (intData.equals(conditionData))
                            {
                                found = true;
                            }
                        }
                        catch (Exception e)
                        {
                            errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.number", bsession), conditionValue));
                            return false;
                        }
                    }
                    else if (formatAttrObj.getDataType().equalsIgnoreCase("DATE") || formatAttrObj.getDataType().equalsIgnoreCase("DATETIME") || formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP"))
                    {
                        FastDateFormat dateFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.date.format", bsession, "MM/dd/yyyy"));
                        FastDateFormat dateTimeFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.timestamp.format", bsession, "MM/dd/yyyy HH:mm:ss"));
                        Date dateData = (Date) data;
                        Date conditionData = null;
                        // Date entries are parsed on every call and never cached. There is no time
                        // truncation here, so "sysdate" matches only data equal to curSysDate to
                        // the millisecond.
                        if (conditionValue.trim().equalsIgnoreCase("sysdate") || conditionValue.trim().equalsIgnoreCase(TODAY))
                        {
                            conditionData = curSysDate;
                        }
                        else
                        {
                            try
                            {
                                conditionData = dateTimeFormat.parse(conditionValue);
                            }
                            catch (Exception e)
                            {
                                try
                                {
                                    conditionData = dateFormat.parse(conditionValue);
                                }
                                catch (Exception e1)
                                {
                                    errmsg.append(
                                        MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.date", bsession), conditionValue));
                                    return false;
                                }
                            }
                        }
                        if (dateData.equals(conditionData))
                        {
                            found = true;
                        }
                    }
                    else if (formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN"))
                    {
                        Boolean booleanData = (Boolean) data;
                        Boolean conditionData = null;
                        // Only the first character is read, so "Yes", "true" and "1" mean true,
                        // and "No", "false" and "0" mean false. Empty entries were skipped above,
                        // so charAt(0) always has a character.
                        char c = conditionValue.toUpperCase().charAt(0);
                        if (c == 'T' || c == 'Y' || c == '1')
                        {
                            conditionData = new Boolean(true);
                        }
                        else if (c == 'F' || c == 'N' || c == '0')
                        {
                            conditionData = new Boolean(false);
                        }
                        else
                        {
                            errmsg.append(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.condition.value.not.boolean", bsession), conditionValue));
                            return false;
                        }

                        if (booleanData.equals(conditionData))
                        {
                            found = true;
                        }
                    }
                    else
                    {
                        continue;
                    }

                    if (found == true)
                    {
                        break;
                    }

                }

            }
        }

        return found;
    }

    /**
     * Checks a condition against every value of a repeatable field.
     */
    private boolean doCheckRepeatableCondition(Vector<?> data, Bcondition condition, BformatAttr formatAttr, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData,
        StringBuffer errmsg, Session session)
    {
        // Each operator counts the values differently. IS NULL needs every value empty. IS NOT
        // NULL needs every value filled. IN passes if any one value is in the list. The standard
        // operators need every value to pass. For an empty vector, IS NULL, IS NOT NULL and the
        // standard operators return true, while IN returns false.
        boolean conditionOk = true;

        if (condition != null && condition.getOperator() != null)
        {

            if (condition.getOperator().equals("IS NULL"))
            {
                if (data == null)
                {
                    return true;
                }
                else
                {
                    Iterator<?> iter = data.iterator();
                    while (iter.hasNext())
                    {
                        Object fieldData = iter.next();
                        // A value whose text is empty counts as null, just like a real null.
                        if (fieldData != null && fieldData.toString().length() > 0)
                        {
                            conditionOk = false;
                            break;
                        }
                    }
                }
            }
            else if (condition.getOperator().equals("IS NOT NULL"))
            {
                if (data != null)
                {
                    // every value has to be filled in
                    Iterator<?> iter = data.iterator();
                    while (iter.hasNext())
                    {
                        Object fieldData = iter.next();
                        if (fieldData == null || fieldData.toString().length() == 0)
                        {
                            conditionOk = false;
                            break;
                        }
                    }
                }
                else
                {
                    conditionOk = false;
                }

            }
            else if (condition.getOperator().equals("IN"))
            {
                // for every data value found in the repeatable
                // field, load the condition value list stored in
                // condition and do the comparasion.
                // as soon as any one of them returns true, return true
                // otherwise, return false
                Iterator<?> iter = data.iterator();
                conditionOk = false;
                while (iter.hasNext())
                {
                    // Each repeatable value goes to the IN check as its typed value.
                    Object fieldData = getRepeatableDateValue(iter.next(), formatAttr);
                    conditionOk = doCheckConditionWithINOperator(fieldData, condition, formatAttr, itemData, errmsg);
                    if (conditionOk)
                    {
                        break;
                    }
                }
            }
            else
            {
                // standard operator (=, <>, <, <=, >, >=) condition check
                // for each value in data, call checkConditionValue and
                // as soon as any one of them returns false, return false
                // if none of them return false, return true
                if (data != null)
                {
                    Iterator<?> iter = data.iterator();
                    while (iter.hasNext())
                    {
                        Object fieldData = getRepeatableDateValue(iter.next(), formatAttr);
                        conditionOk = checkConditionValue(fieldData, formatAttr, condition, itemData, errmsg, session);
                        if (!conditionOk)
                        {
                            break;
                        }
                    }
                }
                else
                {
                    conditionOk = false;
                }
            }
        } // if condition operator not null
        return conditionOk;
    }

    /**
     * The vector of a repeatable DATE, DATETIME or TIMESTAMP attribute holds each value as its text
     * (validateRepeatableAttrData), while the rule and condition checks compare Dates: such text is
     * parsed as validateAttrData parses it, TODAY or sysdate giving curSysDate. Any other value, and
     * text that does not parse, is returned as it is.
     */
    private Object getRepeatableDateValue(Object fieldData, BformatAttr formatAttr)
    {
        String dataType = formatAttr.getDataType();
        if (fieldData instanceof String && (dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")))
        {
            String val = (String) fieldData;
            try
            {
                if (val.equalsIgnoreCase(TODAY) || val.equalsIgnoreCase("sysdate"))
                {
                    return this.curSysDate;
                }
                else if (dataType.equalsIgnoreCase("DATE"))
                {
                    return validateDate(validDateFormats, validTimestampFormats, val);
                }
                else if (dataType.equalsIgnoreCase("DATETIME"))
                {
                    return thisDateTimeFormat.parse(val.replace('-', '/'));
                }
                else
                {
                    return validateTimestamp(validTimestampFormats, val);
                }
            }
            catch (Exception e)
            {
            }
        }
        return fieldData;
    }

    /**
     * Opens a database connection for this one call and releases it in finally through
     * closeIfLocal. If validation throws, the exception is swallowed and null is returned. A fresh
     * missing-value map is used each time.
     */
    public Object validateAttrData(long row, String val, BformatAttr formatAttrObj, CustomFormatAttrValue cfa, boolean checkTypeOnly, Session session) throws CatalogException, ValidationStopException
    {
        Object obj = null;
        HashMap<String, CustomFormatAttrValue> missingMap = new HashMap<String, CustomFormatAttrValue>();
        CustomDbConnection customConnection = null;
        try
        {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            obj = validateAttrData(row, val, formatAttrObj, cfa, checkTypeOnly, null, null, conn, missingMap);
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (customConnection != null)
                {
                    customConnection.closeIfLocal();
                }
            }
            catch (Exception e)
            {
            }
        }

        return obj;
    }

    private Object validateAttrData(long row, String val, BformatAttr formatAttrObj, CustomFormatAttrValue cfa,
        boolean checkTypeOnly, Session session, Connection conn, HashMap<String, CustomFormatAttrValue> missingMap)
        throws CatalogException, ValidationStopException
    {
        return validateAttrData(row, val, formatAttrObj, cfa, checkTypeOnly, null, null, conn, missingMap);
    }

    private static String removeAnyCommas(String val, String thousandSeperator)
    {
        // replaceAll treats thousandSeperator as a regular expression, so "," works literally:
        // "1,234,567" becomes "1234567".
        return val.replaceAll(thousandSeperator, "");
    }

    /**
     * Checks only where the separators sit, not whether the characters are digits. Null or blank
     * input passes. Missing separators default to "," and ".". The messages are fixed English
     * text. With the defaults, "1,234,567.89" passes, while "12,34", "1234,567", ",123" and
     * "1.2.3" fail.
     */
    private static boolean validateThousandDecimalSeprator(String val, String thousandSeperator, String decimalSeprator, StringBuffer errBuf)
    {
        if (val == null || val.trim().equals(""))
        {
            return true;
        }

        String thousandSep = thousandSeperator;
        if (thousandSep == null || thousandSep.equals(""))
        {
            thousandSep = ",";
        }
        String decimalSep = decimalSeprator;
        if (decimalSep == null || decimalSep.equals(""))
        {
            decimalSep = ".";
        }
        String curVal = val;
        String curIntPartStr = "";
        String curDecimalPartStr = "";
        // indexOf takes the separator as plain text, unlike the replaceAll above.
        int index1 = curVal.indexOf(decimalSep);
        if (index1 != -1)
        {
            // only one decimal separator is allowed
            if (curVal.lastIndexOf(decimalSep) != index1)
            {
                errBuf.append("Invalid decimal seperator.");
                return false;
            }
            curIntPartStr = curVal.substring(0, index1);
            if (index1 + 1 < curVal.length())
            {
                curDecimalPartStr = curVal.substring(index1 + 1);
            }
        }
        else
        {
            curIntPartStr = curVal;
            curDecimalPartStr = "";
        }

        // A thousand separator after the decimal separator is rejected. With the defaults,
        // "1.234,5" fails here.
        if (curDecimalPartStr.indexOf(thousandSep) != -1)
        {
            errBuf.append("Invalid thousand seperator.");
            return false;
        }
        else
        {
            // Without any thousand separator, the integer part can have any length.
            if (curIntPartStr.indexOf(thousandSep) == -1)
            {
                return true;
            }

            // One leading sign is removed so it does not count toward the first group: "-1,234"
            // gives a first group of "1".
            if (curIntPartStr.startsWith("+") || curIntPartStr.startsWith("-"))
            {
                curIntPartStr = curIntPartStr.substring(1);
            }

            // every group after the first must have exactly three digits
            Pattern p = Pattern.compile(thousandSep, Pattern.LITERAL);
            // LITERAL splits on the exact separator text, so "." or other regex characters do not
            // act as patterns.
            String[] result = p.split(curIntPartStr);
            String partVal = "";
            // Walks the groups from the right, down to the second one.
            for (int i = result.length - 1; i > 0; i--)
            {
                partVal = result[i];
                if (partVal.length() != 3)
                {
                    errBuf.append("Invalid thousand seperator.");
                    return false;
                }
            }
            // The first group must hold 1 to 3 characters. "1234,567" fails for having 4, and
            // ",123" fails for having none.
            partVal = result[0];
            if (partVal.length() > 3 || partVal.length() == 0)
            {
                errBuf.append("Invalid thousand seperator.");
                return false;
            }
        }
        return true;
    }

	/**
	 * Converts one cell value to the type named by the attribute's data type, compared
	 * case-insensitively, so getDataType() must not be null. It returns the typed value, the TODAY
	 * keyword string, or null for blank input. Every failure first records the error through
	 * setError and then throws CatalogException, which carries only the session.
	 */
	private Object validateAttrData(long row, String val, BformatAttr formatAttrObj, CustomFormatAttrValue cfa,
			boolean checkTypeOnly, Long dynAssocId, String controlAttrValue, Connection conn,
			HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException, ValidationStopException {
		long startTime = 0L;
		startTime = System.currentTimeMillis();
		Object valueObject = null;
		Long basicRuleLevel = new Long(5L);

		// The date formats are built lazily on the first call and rebuilt if either one is still
		// null. The DATE, DATETIME and TIMESTAMP branches rely on them being set.
		if (thisDateFormat == null || thisDateTimeFormat == null) {
			long initializeDatetime = System.currentTimeMillis();
			initializeDateTimestamps();
			logTime("initializeDatetime", System.currentTimeMillis() - startTime);
			logger.info(MessageHelper.formatMessage("{0}: initializeDatetime for batch {1} and id {2} in {3}ms",
					loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
					formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - initializeDatetime)));
		}

		// Null and whitespace-only values are treated the same way and go to the required-value
		// check below. Non-blank values are not trimmed before parsing, except in the BOOLEAN
		// branch.
		if ((val != null) && (val.toString().trim().length() != 0)) {
			if (formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")) {
				logger.log(Level.INFO, "\t\t Integer");
				try {
					String thousandSeperator = ",";
					// if different locale, then following can be read from
					// properties file
					String decimalSeprator = ".";
					StringBuffer errBuf = new StringBuffer();
					// The separator layout is checked before parsing, so malformed grouping
					// reports the integer error with the detail text appended to the log line.
					if (!validateThousandDecimalSeprator(val, thousandSeperator, decimalSeprator, errBuf)) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.integer", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime))
						+ " Detail error: " + errBuf.toString());
						throw new CatalogException(this.bsession);
					}
					// Integer rejects anything outside the int range or containing a fraction.
					// Both cases land in the NumberFormatException handler below.
					valueObject = new Integer(removeAnyCommas(val, thousandSeperator));

					// Without a code set, the parsed Integer is returned as is. With a code set,
					// validateCodeSet may replace it.
					if ((formatAttrObj.getBcodeSet() == null) || (formatAttrObj.getBcodeSet().getCodeSetId() == null)) {
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						return valueObject;
					}
					valueObject = validateCodeSet(row, formatAttrObj, val, basicRuleLevel, cfa, missingMap, dynAssocId,
							controlAttrValue, valueObject);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				} catch (NumberFormatException e) {
					// The raw value is parsed again as a long to tell overflow apart from bad
					// text. For example, "3000000000" fits a long but not an int, so it gets the
					// "too big" message, while "1.5" or "abc" fails both parses and gets the plain
					// integer message. The CatalogException thrown inside this try is not caught
					// by the inner catch, which only handles NumberFormatException.
					try {
						Long.valueOf(val);
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.integer.too.big", this.bsession),
								val), basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					} catch (NumberFormatException e1) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.integer", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					}

				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL")) {
				logger.log(Level.INFO, "\t\t Decimal");
				try {
					String thousandSeperator = ",";
					// if different locale, then following can be read from
					// properties file
					String decimalSeprator = ".";
					StringBuffer errBuf = new StringBuffer();
					if (!validateThousandDecimalSeprator(val, thousandSeperator, decimalSeprator, errBuf)) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.number", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime))
						+ " Detail Error: " + errBuf.toString());
						throw new CatalogException(this.bsession);
					}
					// The Double is parsed only so that non-numeric text raises
					// NumberFormatException and reaches the catch below. The value is always
					// overwritten by checkDecimalPrecision on the next line, so dropping this
					// parse would change which error non-numeric input gets.
					valueObject = new Double(removeAnyCommas(val, thousandSeperator));

					valueObject = checkDecimalPrecision(formatAttrObj, removeAnyCommas(val, thousandSeperator), cfa,
							row, missingMap);

					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				} catch (NumberFormatException e) {
					setError(row, formatAttrObj.getName(), cfa,
							MessageHelper.formatMessage(
									env.getMessageByLocale("catalog.validation.error.datatype.number", this.bsession), val),
							basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					throw new CatalogException(this.bsession);
				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("DATE")) {
				logger.log(Level.INFO, "\t\t Date");
				FastDateFormat dateFormat = thisDateFormat;
				// The configured TODAY keyword and the literal "sysdate" are both matched
				// case-insensitively. The method returns the TODAY string, not a Date. With
				// autoCorrect set, the cell is rewritten using curSysDate, which is captured once
				// when the object is built, so every row validated by one instance gets the same
				// instant.
				if ((val.equalsIgnoreCase(TODAY)) || (val.equalsIgnoreCase("sysdate"))) {
					if (autoCorrect) {
						cfa.setValue(dateFormat.format(this.curSysDate));
					}
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return TODAY;
				} else {
					try {
						// A DATE is accepted in either the configured date formats or the
						// configured timestamp formats. Any exception, not only a parse error, is
						// reported as a date error.
						valueObject = validateDate(validDateFormats, validTimestampFormats, val);

						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						return valueObject;
					} catch (Exception e) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.date", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					}
				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("DATETIME")) {
				FastDateFormat dateTimeFormat = thisDateTimeFormat;
				if ((val.equalsIgnoreCase(TODAY)) || (val.equalsIgnoreCase("sysdate"))) {
					if (autoCorrect) {
						cfa.setValue(dateTimeFormat.format(this.curSysDate));
					}
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return TODAY;
				} else {
					logger.log(Level.INFO, "\t\t dateTime");
					try {
						// Dashes are turned into slashes before parsing, so dash-separated input
						// is accepted by the same slash-based pattern. Only ParseException is
						// mapped to a timestamp error; any other exception propagates unrecorded.
						String testStr = val.toString().replace('-', '/');
						valueObject = dateTimeFormat.parse(testStr);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						return valueObject;
					} catch (ParseException e) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.timestamp", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					}

				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")) {
				logger.log(Level.INFO, "\t\t TimeStamp");
				FastDateFormat dateTimeFormat = thisDateTimeFormat;
				if ((val.equalsIgnoreCase(TODAY)) || (val.equalsIgnoreCase("sysdate"))) {
					if (autoCorrect) {
						cfa.setValue(dateTimeFormat.format(this.curSysDate));
					}
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return TODAY;
				} else {
					try {
						// TIMESTAMP uses the configured timestamp formats, while DATETIME above
						// parses with thisDateTimeFormat only. The two types can therefore accept
						// different inputs.
						valueObject = validateTimestamp(validTimestampFormats, val);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						return valueObject;
					} catch (Exception e) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.timestamp", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					}
				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("BIGINT")) {
				logger.log(Level.INFO, "\t\t BigInt");
				try {
					String thousandSeperator = ",";
					// if different locale, then following can be read from
					// properties file
					String decimalSeprator = ".";
					StringBuffer errBuf = new StringBuffer();
					if (!validateThousandDecimalSeprator(val, thousandSeperator, decimalSeprator, errBuf)) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.integer", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime))
						+ " Detail Error: " + errBuf.toString());
						throw new CatalogException(this.bsession);
					}
					// BigInteger has no range limit, so only non-integer text, such as a fraction
					// or letters, reaches the catch.
					valueObject = new BigInteger(removeAnyCommas(val, thousandSeperator));

					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				} catch (NumberFormatException e) {
					setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.validation.error.datatype.integer", this.bsession), val),
							basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					throw new CatalogException(this.bsession);
				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN")) {
				logger.log(Level.INFO, "\t\t Boolean");
				// The value is trimmed and upper-cased, so " yes " is accepted. TRUE/YES/1 map to
				// true and FALSE/NO/0 map to false. Anything else is an error.
				String booleanCheckString = val.toString().trim().toUpperCase();
				logger.info("booleanCheckString Value: " + booleanCheckString);
				if ((booleanCheckString.equalsIgnoreCase("TRUE")) || (booleanCheckString.equalsIgnoreCase("YES"))
						|| (booleanCheckString.equals("1"))) {
					valueObject = new Boolean(true);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				}
				if ((booleanCheckString.equalsIgnoreCase("FALSE")) || (booleanCheckString.equalsIgnoreCase("NO"))
						|| (booleanCheckString.equals("0"))) {
					valueObject = new Boolean(false);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				}
				setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
						env.getMessageByLocale("catalog.validation.error.datatype.boolean", this.bsession), val), basicRuleLevel,
						3, formatAttrObj.getFormatAttrId(), missingMap);
				logTime("validateAttrData", System.currentTimeMillis() - startTime);
				logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
						loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
						formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
				throw new CatalogException(this.bsession);
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY")) {
				logger.log(Level.INFO, "\t\t Currency");
				try {
					String thousandSeperator = ",";
					// if different locale, then following can be read from
					// properties file
					String decimalSeprator = ".";
					StringBuffer errBuf = new StringBuffer();
					if (!validateThousandDecimalSeprator(val, thousandSeperator, decimalSeprator, errBuf)) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.number", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime))
						+ " Detail Error: " + errBuf.toString());
						throw new CatalogException(this.bsession);
					}
					// CURRENCY follows the same rules as DECIMAL, including the throwaway Double
					// parse before the precision check.
					valueObject = new Double(removeAnyCommas(val, thousandSeperator));

					valueObject = checkDecimalPrecision(formatAttrObj, removeAnyCommas(val, thousandSeperator), cfa,
							row, missingMap);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				} catch (NumberFormatException e) {
					setError(row, formatAttrObj.getName(), cfa,
							MessageHelper.formatMessage(
									env.getMessageByLocale("catalog.validation.error.datatype.number", this.bsession), val),
							basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					throw new CatalogException(this.bsession);
				}
			} else {
				logger.log(Level.INFO, "\t\t VARCHAR");
				// checkTypeOnly skips only the primary-key length, code-set and industry checks.
				// checkAttrSize below still runs for text values either way.
				if (!checkTypeOnly) {
					// The length check uses the cell's own value rather than val, so cfa must be
					// non-null here.
					boolean pkLengthOk = isPkLengthOk(formatAttrObj.getPkeySeqNum(), cfa.getValue());
					if (!pkLengthOk) {
						setError(row, formatAttrObj.getName(), cfa,
								env.getMessageByLocale("catalog.validation.error.prikey.value.too.big", this.bsession),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					}

					// Whatever validateCodeSet returns is replaced by checkAttrSize below. In this
					// branch only its recorded errors and thrown exceptions have an effect on the
					// outcome.
					if ((formatAttrObj.getBcodeSet() != null) && (formatAttrObj.getBcodeSet().getCodeSetId() != null)) {
						valueObject = validateCodeSet(row, formatAttrObj, val, basicRuleLevel, cfa, missingMap, dynAssocId,
								controlAttrValue, valueObject);
					} else {
						// The industry check applies only when the attribute has no code set and
						// its attribute id is the industry constant.
						if ((formatAttrObj.getBattr() != null)
								&& (formatAttrObj.getBattr().getAttrId().equals(EPIMConstants.ATTR_INDUSTRY))) {
							List<BformatAttrIndustry> industryList = this.masterDetailObject.getIndustryList();
							// A null industry list accepts any value and returns at once, skipping
							// checkAttrSize. An empty list rejects every value. Matching against
							// industry names is exact and case-sensitive.
							if (industryList != null) {
								Iterator<BformatAttrIndustry> iter = industryList.iterator();
								while (iter.hasNext()) {
									BformatAttrIndustry industryObj = iter.next();
									if ((industryObj != null) && (industryObj.getName() != null)
											&& (industryObj.getName().equals(val))) {
										valueObject = val.toString();
										logTime("validateAttrData", System.currentTimeMillis() - startTime);
										logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
												loggerDF.format(Calendar.getInstance().getTime()),
												String.valueOf(batchIdSaved), formatAttrObj.getName(),
												String.valueOf(System.currentTimeMillis() - startTime)));
										return valueObject;
									}
								}
								setError(row, formatAttrObj.getName(), cfa,
										MessageHelper.formatMessage(
												env.getMessageByLocale("catalog.validation.error.industry.invalidCode",
														this.bsession),
												val),
										basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
								logTime("validateAttrData", System.currentTimeMillis() - startTime);
								logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
										loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
										formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
								throw new CatalogException(this.bsession);
							}
							valueObject = val.toString();
							logTime("validateAttrData", System.currentTimeMillis() - startTime);
							logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
									loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
									formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
							return valueObject;
						}

					}

				}
				valueObject = checkAttrSize(formatAttrObj, val, cfa, row, missingMap);
				logTime("validateAttrData", System.currentTimeMillis() - startTime);
				logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
						loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
						formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
				return valueObject;
			}
		} else {
			// Blank input is an error only when nullInd is 1. A dynamic attribute (staticInd 0)
			// with a dynAssocId is exempt when it is not included for the given control attribute
			// value. Blank input that is not required falls through and returns null.
			if ((formatAttrObj.getNullInd() != null) && (formatAttrObj.getNullInd().intValue() == 1)) {
				boolean isError = true;
				if ((formatAttrObj.getStaticInd() != null) && (formatAttrObj.getStaticInd().intValue() == 0)
						&& (dynAssocId != null)) {
					boolean thisAttrIncluded = isDynamicAttrIncludedForControlAttr(dynAssocId, controlAttrValue, formatAttrObj,
							conn);
					if (!thisAttrIncluded) {
						isError = false;
					}
				}

				if (isError) {
					setError(row, formatAttrObj.getName(), cfa,
							env.getMessageByLocale("catalog.validation.error.data.required", this.bsession), basicRuleLevel, 3,
							formatAttrObj.getFormatAttrId(), missingMap);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));

					throw new CatalogException(this.bsession);
				}
			}
		}
		logTime("validateAttrData", System.currentTimeMillis() - startTime);
		logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
				loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), formatAttrObj.getName(),
				String.valueOf(System.currentTimeMillis() - startTime)));
		// Reached only for blank input that is not required, or that is exempt as a dynamic
		// attribute. valueObject is still null here.
		return valueObject;
	}

    /**
     * Validates a value (or each value of a repeatable attribute) against the
     * attribute's code set and, if given, the dynamic code set subset.
     */
    private Object validateCodeSet(long row, BformatAttr formatAttrObj, String val, Long basicRuleLevel,
            CustomFormatAttrValue cfa, HashMap<String, CustomFormatAttrValue> missingMap, Long dynAssocId,
            String controlAttrValue, Object valueObject) throws CatalogException, ValidationStopException {
        logger.log(Level.INFO, "\t\t  code set");
        OrderedHashMap<String, BcodeSetDetail> validCodes = null;
        try {
            // A failure to load the code set is swallowed. validCodes stays null and the value is
            // reported as an invalid code at line 201.
            validCodes = ProfileFacade.getInstance().getCodeSetDetailMap(formatAttrObj.getBcodeSet().getCodeSetId(),
                    false, bsession);
        } catch (CatalogException e) {
        }
        if (validCodes != null) {
            if (formatAttrObj.getRepeatableInd() != null && formatAttrObj.getRepeatableInd().intValue() == 1) {
                // drop a trailing separator
                int lastSeperatorPos = val.lastIndexOf(formatAttrObj.getRepeatSeparator());
                // Only one separator that ends the string is dropped, and not one at position 0.
                // With "|", "A|B|" becomes "A|B".
                if (lastSeperatorPos > 0
                        && ((val.length() - lastSeperatorPos) == formatAttrObj.getRepeatSeparator().length())) {
                    val = val.substring(0, lastSeperatorPos);
                }
                String escapeTextQualifier = "\"";
                boolean isHierarchy = false;
                if (formatAttrObj.getHierarchyInd() != null && formatAttrObj.getHierarchyInd().intValue() == 1) {
                    isHierarchy = true;
                }
                // Elements may be quoted with double quotes. The hierarchy flag is passed through
                // to the parser unchanged.
                Vector<String> valList2 = StringUtils.parseString2(val, formatAttrObj.getRepeatSeparator(),
                        escapeTextQualifier, isHierarchy, true);
                if (valList2 != null && valList2.size() > 0) {
                    for (int i = 0; i < valList2.size(); i++) {
                        String strVal = valList2.get(i);
                        // Lookups use the XML-escaped form, so the code set keys are expected
                        // escaped.
                        if (!validCodes.containsKey(
                                XMLUtils.substituteXmlSpecialChars(strVal))) {

                            setError(row, formatAttrObj.getName(), cfa,
                                    MessageHelper.formatMessage(
                                            env.getMessageByLocale("catalog.validation.error.code.set.invalidCode",
                                                    bsession),
                                            val),
                                    basicRuleLevel, 3, formatAttrObj.getFormatAttrId(),
                                    missingMap);
                            // The first element not in the code set stops validation of the whole
                            // value.
                            throw new CatalogException(bsession);
                        } else {
                            if (dynAssocId != null && (controlAttrValue != null && controlAttrValue.length() > 0)) {
                                try {
                                    boolean codeFound = validateDynAttrCodeSetSubset(dynAssocId, controlAttrValue,
                                            formatAttrObj, strVal, bsession);
                                    if (!codeFound) {
                                        setError(row, formatAttrObj.getName(), cfa,
                                                MessageHelper.formatMessage(env.getMessageByLocale(
                                                        "catalog.validation.error.code.set.invalidCode", bsession),
                                                        strVal),
                                                basicRuleLevel, 3, formatAttrObj.getFormatAttrId(),
                                                missingMap);

                                        throw new CatalogException(bsession);
                                    }
                                } catch (Exception e) {
                                    setError(row, formatAttrObj.getName(), cfa,
                                            MessageHelper
                                                    .formatMessage(
                                                            env.getMessageByLocale(
                                                                    "catalog.validation.error.code.set.invalidCodeLevel",
                                                                    bsession),
                                                            strVal),
                                            basicRuleLevel, 3, formatAttrObj.getFormatAttrId(),
                                            missingMap);
                                    throw new CatalogException(bsession);
                                }
                            }
                        }
                    }
                }
                // A repeatable value is returned as the full string with the trailing separator
                // removed. It gets no size check and no INTEGER conversion.
                valueObject = val.toString();
            } else {

                if (validCodes.containsKey(XMLUtils.substituteXmlSpecialChars(val.toString()))) {
                    if (dynAssocId != null && (controlAttrValue != null && controlAttrValue.length() > 0)) {
                        try {
                            boolean codeFound = validateDynAttrCodeSetSubset(dynAssocId, controlAttrValue, formatAttrObj,
                                    val, bsession);
                            if (!codeFound) {
                                setError(row, formatAttrObj.getName(), cfa,
                                        MessageHelper.formatMessage(env.getMessageByLocale(
                                                "catalog.validation.error.code.set.invalidCode", bsession), val),
                                        basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                                throw new CatalogException(bsession);
                            }
                        } catch (Exception e) {
                            setError(row, formatAttrObj.getName(), cfa,
                                    MessageHelper.formatMessage(env.getMessageByLocale(
                                            "catalog.validation.error.code.set.invalidCodeLevel", bsession), val),
                                    basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                            throw new CatalogException(bsession);
                        }
                    }

                    BcodeSetDetail codeSetDetail = validCodes.get(val.toString());
                    // An inactive code is rejected even though it is present in the code set.
                    if (codeSetDetail != null && codeSetDetail.getIsActiveInd().longValue() == 0) {
                        setError(row, formatAttrObj.getName(), cfa,
                                MessageHelper.formatMessage(env.getMessageByLocale(
                                        "catalog.validation.error.code.set.invalidCodeSetDetail", bsession), val),
                                basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                        throw new CatalogException(bsession);
                    } else if (codeSetDetail != null && codeSetDetail.getNavigationElementInd() != null) {
                        // navigation elements are not valid values
                        if (codeSetDetail.getNavigationElementInd().longValue() == 0) {
                            valueObject = val.toString();
                            if (formatAttrObj.getDataType() != null
                                    && formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")) {
                                // A non-numeric code on an INTEGER attribute raises
                                // NumberFormatException rather than CatalogException.
                                valueObject = new Integer(val);
                            } else {
                                // checkAttrSize returns the trimmed, and possibly cut, value, so
                                // it replaces the untrimmed string set above.
                                valueObject = checkAttrSize(formatAttrObj, val, cfa, row, missingMap);
                            }
                        } else {
                            setError(row, formatAttrObj.getName(), cfa,
                                    MessageHelper.formatMessage(env.getMessageByLocale(
                                            "catalog.validation.error.code.set.invalidCodeLevel", bsession), val),
                                    basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                            throw new CatalogException(bsession);
                        }
                    } else {
                        // A code with no detail or a null navigation indicator is accepted as a
                        // value.
                        valueObject = val.toString();
                        if (formatAttrObj.getDataType() != null
                                && formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")) {
                            valueObject = new Integer(val);
                        } else {
                            valueObject = checkAttrSize(formatAttrObj, val, cfa, row, missingMap);
                        }
                    }
                } else {
                    setError(row, formatAttrObj.getName(), cfa,
                            MessageHelper.formatMessage(env
                                    .getMessageByLocale("catalog.validation.error.code.set.invalidCode", bsession), val),
                            basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                    throw new CatalogException(bsession);
                }
            }
        } else {
            setError(row, formatAttrObj.getName(), cfa,
                    MessageHelper.formatMessage(
                            env.getMessageByLocale("catalog.validation.error.code.set.invalidCode", bsession), val),
                    basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
            throw new CatalogException(bsession);
        }
        return valueObject;
    }

    /**
     * Checks the value against the dynamic code set subsets of the attribute
     * for the given control attribute value. Valid when no subset applies.
     */
    private boolean validateDynAttrCodeSetSubset(Long dynAssocId, String controlAttrValue, BformatAttr formatAttrObj,
            String val, Bsession bsession1) throws Exception {

        boolean valid = true;

        HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynMap = profileFacade.getDynCodeSetSubsetForFmtAttr(dynAssocId,
                controlAttrValue, bsession1, formatAttrObj);

        if (dynMap != null && dynMap.size() > 0) {
            Iterator<BdynAssocAttrMap> dIter = dynMap.keySet().iterator();
            while (dIter.hasNext()) {
                BdynAssocAttrMap key = dIter.next();
                // The lists returned by the facade must be ArrayList instances, or this cast
                // fails.
                ArrayList<BdynCodeSetSubset> subsetList = (ArrayList<BdynCodeSetSubset>) dynMap.get(key);
                if (subsetList != null && subsetList.size() > 0) {
                    // Each non-empty subset list sets valid to false and searches it; a map with
                    // no entries, or only empty lists, leaves the value valid.
                    valid = false;
                    Iterator<BdynCodeSetSubset> dcIter = subsetList.iterator();
                    while (!valid && dcIter.hasNext()) {
                        BdynCodeSetSubset dcss = dcIter.next();
                        // The code is compared case-insensitively against the XML-escaped value,
                        // so a subset code must be stored in its escaped form.
                        if (dcss.getCodeSetDetailCode()
                                .equalsIgnoreCase(XMLUtils.substituteXmlSpecialChars(val.toString()))) {
                            valid = true;
                        }
                    }
                }
            }
            return valid;
        } else {
            return valid;
        }

    }

    /**
     * Tells whether the dynamic association maps the attribute for the given
     * control attribute value.
     */
    private boolean isDynamicAttrIncludedForControlAttr(Long dynAssocId, String controlAttrValue,
            BformatAttr formatAttrObj, Connection conn) throws CatalogException {
        boolean retVal = false;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String sql = "select format_attr_id from B_DYN_ASSOC_ATTR_MAP where DYN_ASSOC_ID = ? and CODE_SET_DETAIL_CODE = ? and FORMAT_ATTR_ID = ?";
            st = conn.prepareStatement(sql);
            // The ids are bound as int, so the Long values must fit in an int.
            st.setInt(1, dynAssocId.intValue());
            st.setString(2, controlAttrValue);
            st.setInt(3, formatAttrObj.getFormatAttrId().intValue());
            rs = st.executeQuery();
            // One matching row is enough to report the attribute as included.
            if (rs.next()) {
                retVal = true;
            }

        } catch (Exception e) {
            // Any SQL or binding failure surfaces as CatalogException. The statement and result
            // set are still closed in finally, and close errors are ignored.
            throw new CatalogException(bsession);
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception ex) {
            }
            try {
                if (st != null)
                    st.close();
            } catch (Exception ex1) {
            }
        }
        return retVal;
    }

    /**
     * Checks a decimal value against the attribute's precision and scale.
     */
    private Object checkDecimalPrecision(BformatAttr formatAttrObj, String val, CustomFormatAttrValue cfa, long row,
            HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException, ValidationStopException {

        Object valueObject = null;

        Long basicRuleLevel = new Long(5);
        if (val != null && formatAttrObj.getAttributePrecision() != null
                && formatAttrObj.getAttributePrecision().intValue() > 0) {
            // check the total number of digits against the precision
            logger.log(Level.INFO, new StringBuilder("\t\t attribute Precision of ")
                    .append(formatAttrObj.getAttributePrecision()).toString());
            // The length counts every character except one decimal point, so a sign counts as a
            // digit. For "123.45" this gives 5, and a precision of 5 passes.
            int originalLength = val.length();
            //this will get the decimal point position
            int dotPosition = val.indexOf(".");
            if (dotPosition >= 0) {
                originalLength = originalLength - 1;//this is for not taking the '.'  into length
            }
            if (originalLength > formatAttrObj.getAttributePrecision().intValue()) {
                // A value over precision becomes 0.0. With autoCorrect the cell is overwritten
                // with "0.0" after the error is recorded, and validation continues.
                valueObject = new Double(0.00);

                String msgData = getMsgData(val.toString().trim());
                setError(row, formatAttrObj.getName(), cfa,
                        MessageHelper.formatMessage(
                                env.getMessageByLocale("catalog.validation.error.dataType.length", bsession),
                                msgData, formatAttrObj.getAttributePrecision()),
                        basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                if (autoCorrect) {
                    cfa.setValue(valueObject.toString());
                } else {
                    throw new CatalogException(bsession);
                }
            } else {
                // A non-numeric value raises NumberFormatException here, before any scale check.
                valueObject = new Double(val);

                // digits allowed before the decimal point are precision minus scale (scale defaults to 4)
                int scaleValue = 0;
                int newValLength = 0;
                int percisionVal = formatAttrObj.getAttributePrecision().intValue();
                logger.log(Level.INFO,
                        new StringBuilder("\t\t Precision Value is - ").append(formatAttrObj.getAttributePrecision())
                                .toString());
                if (formatAttrObj.getAttributeScale() != null && formatAttrObj.getAttributeScale().intValue() != 0) {
                    scaleValue = formatAttrObj.getAttributeScale().intValue();
                } else {
                    // A null or zero scale is treated as 4. With precision 5, digits allowed
                    // before the point are 5 - 4 = 1, so "123.45" fails at line 352, while a scale
                    // of 2 allows 3 and passes.
                    scaleValue = 4;
                }
                logger.log(Level.INFO,
                        new StringBuilder("\t\t Scale Value is - ").append(scaleValue).toString());

                int totalDigitAllowedValue = percisionVal - scaleValue;

                if (dotPosition == -1) {
                    newValLength = originalLength;
                } else {
                    newValLength = val.substring(0, dotPosition).length();
                }

                logger.log(Level.INFO, new StringBuilder("\t\t totalDigitAllowedValue Value is - ")
                        .append(totalDigitAllowedValue).toString());
                logger.log(Level.INFO,
                        new StringBuilder("\t\t Scale Value is - ").append(scaleValue).toString());

                logger.log(Level.INFO, new StringBuilder("\t\t newValLength is - ").append(newValLength)
                        .append(", originalLength is - ").append(originalLength).append(" , dotPosition is - ")
                        .append(dotPosition).toString());

                // Only the digits before the point are checked against the scale. Digits after it
                // count only toward the precision at line 303.
                if (newValLength > (totalDigitAllowedValue)) {
                    String msgData = getMsgData(val.toString().trim());
                    setError(row, formatAttrObj.getName(), cfa,
                            MessageHelper.formatMessage(
                                    env.getMessageByLocale("precision.decimal.setting.error", bsession), msgData,
                                    formatAttrObj.getAttributePrecision()),
                            basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                    // This error always throws, even with autoCorrect on.
                    throw new CatalogException(bsession);
                }

            }

        } else {
            valueObject = new Double(val);
        }

        return valueObject;

    }

    /**
     * Checks the trimmed value against the attribute size; with auto correct
     * the value is cut to the allowed size.
     */
    private Object checkAttrSize(BformatAttr formatAttrObj, String val, CustomFormatAttrValue cfa, long row,
            HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException, ValidationStopException {

        Object valueObject = null;

        Long basicRuleLevel = new Long(5);
        if (formatAttrObj.getAttributeSize() != null && formatAttrObj.getAttributeSize().intValue() > 0) {

            logger.log(Level.INFO,
                    new StringBuilder("\t\t attribute size of ").append(formatAttrObj.getAttributeSize()).toString());

            // The size applies to the trimmed value. With size 5, "  abcdefg " is cut to "abcde".
            // A null or non-positive size means no limit.
            if (val.toString().trim().length() > formatAttrObj.getAttributeSize().intValue()) {

                valueObject = val.toString().trim().substring(0, formatAttrObj.getAttributeSize().intValue());
                String msgData = getMsgData(val.toString().trim());
                setError(row, formatAttrObj.getName(), cfa,
                        MessageHelper.formatMessage(
                                env.getMessageByLocale("catalog.validation.error.dataType.length", bsession), msgData,
                                formatAttrObj.getAttributeSize()),
                        basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
                // With autoCorrect the error is still recorded, but the cut value is written back
                // to the cell instead of throwing.
                if (autoCorrect) {
                    cfa.setValue(valueObject.toString());
                } else {
                    throw new CatalogException(bsession);
                }
            } else {
                valueObject = val.toString().trim();
            }
        } else {
            valueObject = val.toString().trim();
        }
        return valueObject;
    }

    private static ArrayList<String> constructArrayListFromCommaSepString(String input) throws Exception {
        ArrayList<String> returnList = new ArrayList<String>();

        // Empty tokens are skipped and tokens are not trimmed: "a,,b" gives [a, b] and "a, b"
        // gives [a, " b"]. Each token must match a key of the format maps exactly, or the lookup
        // returns null.
        StringTokenizer st = new StringTokenizer(input, ",", false);
        while (st.hasMoreTokens()) {
            returnList.add(st.nextToken());
        }
        return returnList;
    }

    /**
     * Builds a year format holding one 'y' for each 'y' in the input format.
     */
    private static String constructYearFormat(String input) throws Exception {
        String yearFmt = "";
        char yearChar = 'y';
        // Every 'y' is collected wherever it appears. "MM/dd/yyyy" gives "yyyy", "yy-MM-dd" gives
        // "yy", and null or empty input gives "".
        if (input != null && input.length() > 0) {
            for (int i = 0; i < input.length(); i++) {
                if (input.charAt(i) == yearChar) {
                    yearFmt = yearFmt + yearChar;
                }
            }
            return yearFmt;
        } else {
            return yearFmt;
        }
    }

    /**
     * Parses the value with the date formats, then with the timestamp formats.
     */
    private Object validateDate(String dateFormatList, String timestampFormatList, String val) throws Exception {
        boolean valid = false;
        Object valueObject = null;
        ArrayList<String> validDateFormatList = constructArrayListFromCommaSepString(dateFormatList);
        ArrayList<String> validTimestampFormatList = constructArrayListFromCommaSepString(timestampFormatList);
        Iterator<String> iter = validDateFormatList.iterator();
        // Date formats are tried in list order and the first one that parses within the year range
        // wins. Timestamp formats are tried only after every date format fails.
        while (!valid && iter.hasNext()) {
            String inputDateFormat = iter.next();
            // A pattern shorter than the value is skipped. "2020-01-01 10:00" (16 characters) is
            // not tried against "yyyy-MM-dd" (10).
            if (val.length() <= inputDateFormat.length()) {
                FastDateFormat dateFmt = validDateFormatsMap.get(inputDateFormat);
                try {
                    valueObject = dateFmt.parse(val);
                    // The year format is looked up by the same pattern string. If none is
                    // registered, the year range is not checked.
                    FastDateFormat yearFmt = validYearFormatsMap.get(inputDateFormat);
                    if (validatedYearRange((Date) valueObject, yearFmt)) {
                        valid = true;
                    }
                } catch (ParseException e) {
                }
            }
        }
        if (!valid) {
            iter = validTimestampFormatList.iterator();
            while (!valid && iter.hasNext()) {
                String inputDateFormat = iter.next();
                if (val.length() <= inputDateFormat.length()) {
                    FastDateFormat dateFmt = validTimestampFormatsMap.get(inputDateFormat);
                    try {
                        // A parse that succeeds but falls outside the year range leaves
                        // valueObject set. The loop goes on, and the exception at line 479 is
                        // thrown only if no later format succeeds.
                        valueObject = dateFmt.parse(val);
                        FastDateFormat yearFmt = validYearFormatsMap.get(inputDateFormat);
                        if (validatedYearRange((Date) valueObject, yearFmt)) {
                            valid = true;
                        }
                    } catch (ParseException e) {
                    }
                }
            }
        }
        if (!valid) {
            throw new CatalogException(bsession);
        }
        return valueObject;
    }

    private Object validateTimestamp(String timestampFormatList, String val) throws Exception {
        boolean valid = false;
        Object valueObject = null;
        ArrayList<String> validTimestampFormatList = constructArrayListFromCommaSepString(timestampFormatList);
        Iterator<String> iter = validTimestampFormatList.iterator();
        while (!valid && iter.hasNext()) {
            String inputDateFormat = iter.next();
            // Unlike validateDate, no length filter is applied here, so every timestamp pattern is
            // tried.
            FastDateFormat dateFmt = validTimestampFormatsMap.get(inputDateFormat);
            try {
                valueObject = dateFmt.parse(val);
                FastDateFormat yearFmt = validYearFormatsMap.get(inputDateFormat);
                if (validatedYearRange((Date) valueObject, yearFmt)) {
                    valid = true;
                }
            } catch (ParseException e) {
            }
        }
        if (!valid) {
            throw new CatalogException(bsession);
        }
        return valueObject;
    }

    /**
     * The year must lie between 1753 and 9999.
     */
    private static boolean validatedYearRange(Date date, FastDateFormat yearFmt) {
        boolean valid = true;
        if (yearFmt != null) {
            // The year is compared as yearFmt prints it. For "yyyy", a date in 2021 prints 2021,
            // which is in range.
            Long yearStr = new Long(yearFmt.format(date));
            if (yearStr.intValue() < 1753 || yearStr.intValue() > 9999) {
                valid = false;
            }
        }
        return valid;
    }

    protected abstract long validateItemDataFormat(CustomRepositoryItem itemObj) throws CatalogException;

    protected synchronized void writeLog(String msg) {
        if (logFileWriter != null) {
            logFileWriter.println(msg);
        }
    }

    protected synchronized void flushLog() {
        if (logFileWriter != null) {
            logFileWriter.flush();
        }
    }

    /**
     * Closes the log files and zips the csv log when there were attribute errors.
     */
    protected synchronized void closeLog() {
        if (logFileWriter != null) {
            logFileWriter.close();
        }
        if (csvLogFileWriter != null) {
            csvLogFileWriter.close();
            String path = getOutputPath();
            String csvFileName = validationHistoryVO.getLogfile();
            // The last three characters of the log file name are replaced. "run.log" yields
            // "run.csv" and "run.zip".
            csvFileName = csvFileName.substring(0, csvFileName.length() - 3);
            String csvFile = csvFileName + "csv";
            String zipFile = csvFileName + "zip";
            // The output path is joined with no separator added.
            String csvFilePath = path + csvFile;
            String zipFilePath = path + zipFile;

            try {
                // The csv is zipped only when attribute errors were counted. A zip failure is
                // logged and does not stop the close.
                if (validationHistoryVO.getNumAttrErrors() > 0) {
                    ZipUtility.zipSingleFile(csvFilePath, zipFilePath, csvFile);
                }
            } catch (Exception e1) {
                logger.severe("Error creating zip file package for validation correction files", e1);
            }
        }

    }

    protected void writeError(String attr, String value, String msg) {
       	if (logFileWriter!=null) {
    	   if (value == null) value = "";
    	   // Tabs and line breaks in the value are turned into spaces, so each error stays on one
    	   // tab-separated line.
    	   value = value.replaceAll("\\r|\\n|\\t", " ");
    	   errorMessages.append(
    			   CRLF
    			   +"\t"+attr+":\t"
    			   +value+"\t:"+msg
    			   );
       }
    }

    protected void writeError(String attr, String msg) {
       	if (logFileWriter!=null) {
    	   errorMessages.append(
    			   CRLF
    			   +"\t"+attr+":\t\t:"+msg
    			   );
    	}
    }

    protected void setError(String name, CustomFormatAttrValue cfa, String msg, String ruleName, Long ruleLevel, int severity, Long formatAttrId, HashMap<String, CustomFormatAttrValue> missingMap, Long itemValidationLevel)
	throws ValidationStopException {
    	// A missing or empty rule name sends the message through unchanged. Otherwise the message
    	// gets a "Failed ... rule" prefix, which includes the rule level when one is given.
    	if (ruleName == null || ruleName.length() <= 0) {
    		setError(name, cfa, msg, ruleLevel, severity, formatAttrId, missingMap, itemValidationLevel);
    	} else {
        	String ruleMessage = null;
        	// Without a level, the locale-specific message for the session is used; with a level,
        	// a default text is used when the key is not configured.
        	if (ruleLevel == null) {
        		String ruleMsg = env.getMessageByLocale("catalog.validation.error.rule.failed",bsession);
        		ruleMessage = MessageHelper.formatMessage( ruleMsg, ruleName) + msg;
        	} else {
        		String ruleMsg = env.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");
        		ruleMessage = MessageHelper.formatMessage( ruleMsg, EPIMConstants.getValidationRuleLevelStr(ruleLevel.intValue(), bsession), ruleName) + msg;
        	}
        	setError (name, cfa, ruleMessage, ruleLevel, severity, formatAttrId, missingMap, itemValidationLevel);
    	}
    }

    protected void setError(long row, String name, CustomFormatAttrValue cfa, String msg, String ruleName, Long ruleLevel, int severity, Long formatAttrId, HashMap<String, CustomFormatAttrValue> missingMap, Long itemValidationLevel) 
    throws ValidationStopException  {
    	String rowMsg = "";
    	String langExt = "";
    	// Attribute names that are not simple "F_" names carry a language, which is added to the
    	// message.
    	if (cfa != null && !EPIMUtility.isSimpleFName(cfa.getName()))
    		langExt = " (language " + EPIMUtility.getLanguageNameFromFName(cfa.getName()) + ")"; 
    	String nameMsg = "Attribute " + name + langExt + ": ";
    	// Rows are one based in the user interface, and a negative row leaves the row prefix out.
    	if (row >= 0 )
    		rowMsg = "Row " + (row + 1) + " ";
    	if (ruleName == null || ruleName.length() <= 0) {
    		setError(name, cfa, rowMsg+nameMsg+msg, ruleLevel, severity, formatAttrId, missingMap, itemValidationLevel);
    	} else {
        	String ruleMessage = null;
        	if (ruleLevel == null) {
        		String ruleMsg = env.getMessageByLocale("catalog.validation.error.rule.failed",bsession);
        		ruleMessage = rowMsg+nameMsg + MessageHelper.formatMessage( ruleMsg, ruleName) + msg;
        	} else {
        		String ruleMsg = env.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");
        		ruleMessage = rowMsg+nameMsg + MessageHelper.formatMessage( ruleMsg, EPIMConstants.getValidationRuleLevelStr(ruleLevel.intValue(), bsession), ruleName) + msg;
        	}                        
        	setError (name, cfa, ruleMessage, ruleLevel, severity, formatAttrId, missingMap, itemValidationLevel);
    	}
    }

    /**
     * Subclasses can override this to filter errors by level; here every error is written.
     */
    protected boolean shouldWriteError(Long itemValidationLevel, Long ruleLevel) {
    	return true;
    }

    protected void setError( String name, CustomFormatAttrValue cfa, String msg, Long ruleLevel, int severity, Long formatAttrId, HashMap<String, CustomFormatAttrValue> missingMap, Long itemValidationLevel) 
    throws ValidationStopException  {
    	attrErrors++;
    	String val = "";
    	boolean isMissing = false;
    	// When no value object exists for the column, one placeholder per format attribute is kept
    	// in missingMap under "F_<id>". Later errors for that column then land on the same object
    	// instead of a new one each time.
    	if (cfa == null && formatAttrId != null) {
    		isMissing = true;			// this is to indicate cfa is missing, above
    		cfa = missingMap.get("F_"+formatAttrId.toString());		// see if we have a cfa retained for this column (a missing value in spreadsheet or file)
    		if (cfa == null) {
    			cfa = new CustomFormatAttrValue("F_"+formatAttrId.toString(), null);
    		}
    	}
    	if (cfa != null) {
    		setErrorOnCustomFormatAttr(cfa, msg, severity, ruleLevel);
        	val = cfa.getValue();
    	}
    	// The placeholder is stored back only after the error has been set on it, so missingMap
    	// always holds the latest message and severity.
    	if (isMissing) {
    		missingMap.put("F_"+formatAttrId.toString(), cfa);
    	}
    	if (shouldWriteError(itemValidationLevel, ruleLevel)) {
    		writeError(name, val, msg);	
    	}
    	// The error is counted, recorded and logged before the stop check, so the failure that
    	// stops validation is still reported.
    	if (isStopValidation()) {
    		throw new ValidationStopException();
    	}
    }

    protected void setError(long row, String name, CustomFormatAttrValue cfa, String msg, Long ruleLevel, int severity, Long formatAttrId, HashMap<String, CustomFormatAttrValue> missingMap) 
    throws ValidationStopException  {
    	attrErrors++;
    	String rowMsg = "";
    	String langExt = "";
    	if (cfa != null && !EPIMUtility.isSimpleFName(cfa.getName()))
    		langExt = " (language " + EPIMUtility.getLanguageNameFromFName(cfa.getName()) + ")"; 
    	String nameMsg = "Attribute " + name + langExt + ": ";
    	String val = "";
    	// Rows are one based in the user interface, and a negative row leaves the row prefix out.
    	if (row >= 0 )
    		rowMsg = "Row " + (row + 1) + " ";
    	boolean isMissing = false;
    	if (cfa == null && formatAttrId != null) {
    		isMissing = true;			// this is to indicate cfa is missing, above
    		cfa = missingMap.get("F_"+formatAttrId.toString());		// see if we have a cfa retained for this column (a missing value in spreadsheet or file)
    		if (cfa == null) {
    			cfa = new CustomFormatAttrValue("F_"+formatAttrId.toString(), null);
    		}
    	}
    	if (cfa != null) {
    		setErrorOnCustomFormatAttr(cfa, rowMsg+nameMsg+msg, severity, ruleLevel);
        	val = cfa.getValue();
    	}
    	if (isMissing) {
    		missingMap.put("F_"+formatAttrId.toString(), cfa);
    	}
    	// The log line gets only the row prefix, because the attribute name is already its own
    	// column. The value object's message above also carries the attribute name.
    	writeError(name, val, rowMsg+msg);
    	if (isStopValidation()) {
    		throw new ValidationStopException();
    	}
    }

    protected void setError(BformatAttr formatAttrObj,
    		CustomRepositoryItem itemData,
		    String msg, String ruleName, Long ruleLevel, int severity,
		    HashMap<String, CustomFormatAttrValue> missingMap
    ) throws ValidationStopException {
    	if (ruleName == null || ruleName.length() <= 0) {
    		setError(formatAttrObj, itemData, msg, ruleLevel, severity, missingMap);
    	} else {
    		String ruleMessage = null;
    		if (ruleLevel == null) {
    			String ruleMsg = env.getMessageByLocale("catalog.validation.error.rule.failed",bsession);
        		ruleMessage = MessageHelper.formatMessage( ruleMsg, ruleName) + msg;
    		} else {
    			String ruleMsg = env.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");
        		ruleMessage = MessageHelper.formatMessage( ruleMsg, EPIMConstants.getValidationRuleLevelStr(ruleLevel.intValue(), bsession), ruleName) + msg;
    		}
    		setError(formatAttrObj, itemData, ruleMessage, ruleLevel, severity, missingMap);
    	}
    }

    protected void setError(long row, BformatAttr formatAttrObj,
    		CustomRepositoryItem itemData,
            String msg, String ruleName, Long ruleLevel, int severity,
            HashMap<String, CustomFormatAttrValue> missingMap
            ) throws ValidationStopException {
    	String rowMsg = "";
    	// Unlike the name-based overloads, this prefix has no language suffix.
    	String nameMsg = "Attribute " + formatAttrObj.getName() + "- ";
    	if (row >= 0 )
    		rowMsg = "Row " + (row + 1) + " ";  // rows are one based in user interface
        if (ruleName == null || ruleName.length() <= 0) {
        	setError(formatAttrObj, itemData, rowMsg+nameMsg+msg, ruleLevel, severity, missingMap);
        } else {
        	String ruleMessage = null;
        	if (ruleLevel == null) {
        		String ruleMsg = env.getMessageByLocale("catalog.validation.error.rule.failed",bsession);
        		ruleMessage = rowMsg+nameMsg + MessageHelper.formatMessage( ruleMsg, ruleName) + msg;
        	} else {
        		String ruleMsg = env.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");
        		ruleMessage = rowMsg+nameMsg + MessageHelper.formatMessage( ruleMsg, EPIMConstants.getValidationRuleLevelStr(ruleLevel.intValue(), bsession), ruleName) + msg;
        	}                        
        	setError(formatAttrObj, itemData, ruleMessage, ruleLevel, severity, missingMap);
        }
    }

    protected void setError(BformatAttr formatAttrObj, CustomRepositoryItem itemData, String msg, Long ruleLevel, int severity, HashMap<String, CustomFormatAttrValue>missingMap)
    throws ValidationStopException{
    	
    	
    	String key = "F_"+formatAttrObj.getFormatAttrId().toString();
    	// The key may be present with a null value; that case is also treated as missing and goes
    	// through the placeholder lookup.
    	if (itemData.getItemMap().containsKey(key)) {
    		CustomFormatAttrValue cfa = itemData.getItemMap().get(key);
    		
    		boolean isMissing = false;
        	if (cfa == null && formatAttrObj != null && formatAttrObj.getFormatAttrId() != null) {
        		isMissing = true;			// this is to indicate cfa is missing, above
        		cfa = missingMap.get("F_"+formatAttrObj.getFormatAttrId().toString());		// see if we have a cfa retained for this column (a missing value in spreadsheet or file)
        		if (cfa == null) {
        			cfa = new CustomFormatAttrValue("F_"+formatAttrObj.getFormatAttrId().toString(), null);
        		}
        	}
        	
        	// Here attrErrors is counted only when a value object exists to carry the error.
        	if (cfa != null) {
	    		attrErrors++;
	    		setErrorOnCustomFormatAttr(cfa, msg, severity, ruleLevel);
	    		writeError(formatAttrObj== null ? "" : formatAttrObj.getName(), cfa.getValue(), msg);		
	    		if (isStopValidation()){
	    			throw new ValidationStopException();
	    		}
        	}
        	
        	if (isMissing) {
        		missingMap.put("F_"+(formatAttrObj== null ? "" : formatAttrObj.getFormatAttrId().toString()), cfa);
        	}
    	}else{
    		// attribute not in the item data: record the error on a retained or new placeholder value
    		CustomFormatAttrValue cfa = missingMap.get("F_"+formatAttrObj.getFormatAttrId().toString());       		
        	if(cfa == null)
    			cfa = new CustomFormatAttrValue("F_"+formatAttrObj.getFormatAttrId().toString(), null);
        	attrErrors++;
    		setErrorOnCustomFormatAttr(cfa, msg, severity, ruleLevel);
    		writeError(formatAttrObj.getName(), cfa.getValue(), msg);		
    		missingMap.put("F_"+(formatAttrObj.getFormatAttrId().toString()), cfa);
    	}
    	
    }

    /**
     * Severity and validation level only ever rise, so a later, milder error on the same value
     * keeps the worst level already recorded.
     */
    private static void setErrorOnCustomFormatAttr(CustomFormatAttrValue cfa, String msg, int severity, Long ruleLevel) {
    	cfa.setErrorMsgAndRuleLevelSeverity(msg, ruleLevel, new Long (severity));
    	if (cfa.getErrorSeverity() < severity) {
    		cfa.setErrorSeverity(severity);
    	}
    	if (ruleLevel != null && cfa.getValidationLevel() < ruleLevel.intValue())
    		cfa.setValidationLevel(ruleLevel.intValue());
    }

    protected boolean GTINValidation (String gtin, BformatAttr formatAttrObj, CustomRepositoryItem itemData, Brule rule, HashMap<String, CustomFormatAttrValue> missingMap)
	throws ValidationStopException {
    	
        boolean result = false;
        
        // An empty value is not an error here; a required check has to reject it separately.
        if(gtin == null || (gtin != null && gtin.trim().length() == 0)) {		// null or blank is accepted
        	
            return true;
        }
        
        // Dashes and surrounding spaces are dropped before any digit check, so "0-0012-34" is read
        // as 0001234.
        String code = StringUtils.replace(gtin.trim(), "-", "").trim();
        // Codes shorter than 14 digits are zero-filled on the left, so a 12 or 13 digit code is
        // checked as a GTIN-14; anything left at another length returns 10.
        code = StringUtils.PadToLeft(code, 14, '0');
        
        if (code!=null && code.length() >0) 
        {        	
        	// Every failure below is recorded with severity 3, along with the rule's name and
        	// level.
        	int errorCode = GTINValidator(code);
        	if (errorCode==9){
        		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit",bsession), gtin),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
        		result = false;
        	}
        	else if(errorCode==12){
        		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidPrefix",bsession), gtin),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
        		result = false;
        	}
        	else if(errorCode==10){
        		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits",bsession), gtin),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
        		result = false;
        	}
        	else if(errorCode==11){
        		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData",bsession), gtin),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
        		result = false;
        	}
        	else {
        		result = true;
        	}
        	
        }
        return result;
    }

    /**
	 * Validates given gtin for various rules
	 * @param code 14 digit gtin
	 * @return -1 if valid, 9 bad check digit, 10 wrong number of digits, 11 not only digits, 12 invalid prefix
	 */
	public static int GTINValidator(String code)
	{		
		int result = -1;
		
		// A null or blank code returns -1, the same value as a valid code.
		if(code!=null && code.trim().length()>0)
		{	
			if(StringUtils.isDigit(code))
			{
				// The length is checked only after the all-digits test, so "12A" returns 11 rather
				// than 10.
				if(code.length()==14)
				{
					if(isGtinPrefixValid(code))
					{
						Hashtable<String, Integer> htCodes = new Hashtable<String, Integer>();
				    	
				    	char[] codes = code.toCharArray();
				    	
				    	for (int i = 0; i < codes.length; i++) {
							htCodes.put(String.valueOf(i), new Integer(String.valueOf(codes[i])));
						}
				    	
				    	// Weight 3 goes on the even positions 0 to 12 and weight 1 on the odd
				    	// positions 1 to 11; the check digit is whatever brings the total up to a
				    	// multiple of 10. For example, 00012345678905 gives 3×20 + 25 = 85,
				    	// remainder 5, check digit 5, which matches position 13.
				    	int x = htCodes.get("0") + htCodes.get("2") + htCodes.get("4") + htCodes.get("6") + htCodes.get("8") + htCodes.get("10") + htCodes.get("12");
				    	x = x*3;
				    	int y = htCodes.get("1") + htCodes.get("3") + htCodes.get("5") + htCodes.get("7") + htCodes.get("9") + htCodes.get("11");
				    	int sumXY = x+y;
				    	int remainder = sumXY%10;
				    	int checkDigit = 0;
				    	// A remainder of 0 must map to check digit 0, not 10.
				    	if(remainder>0){
				    		checkDigit = 10 - remainder;
				    	}
				    	else{
				    		checkDigit = remainder;
				    	}
						
				    	// Both sides unbox to int, so this compares digit values.
				    	if(htCodes.get("13") == checkDigit){
				    		result = -1;
				    	}
				    	else{
				    		result = 9;
				    	}
					}
					else
					{
						result = 12;
					}
				}
				else
				{
					result = 10;
				}
			}
			else
			{
				result = 11;
			}
		}
		
		return result;
	}

	/**
	* Checks the gtin prefix; currently every prefix is accepted.
	* 
	* @param code 14 digit gtin
	* @return boolean
	* 
	*/
	public static boolean isGtinPrefixValid(String code)
	{
		boolean result = true;//default
		//TODO : find a way to verify the gtin prefix

		return result;
	}

	/**
	 * Validates gln based on various rules
	 * 
	 * @param gln
	 * @param formatAttrObj
	 * @param itemData
	 * @param rule
	 * @param missingMap
	 * @return true if the gln is blank or valid
	 */
	protected boolean GLNValidation (String gln, BformatAttr formatAttrObj, CustomRepositoryItem itemData, Brule rule, HashMap<String, CustomFormatAttrValue> missingMap)
	throws ValidationStopException {
		
	    boolean result = false;	        
		
		
		// An empty value is not an error here; a required check has to reject it separately.
		if(gln == null || (gln != null && gln.trim().length() == 0))
	    {		// null or blank is accepted
	    	return true;
	    }
	    
		// error messages for the codes below are keys starting with catalog.validation.error.
	    String code = StringUtils.replace(gln.trim(), "-", "").trim();
	    // Codes shorter than 13 digits are zero-filled on the left before checking.
	    code = StringUtils.PadToLeft(code, 13, '0');
	    
	    if (code!=null && code.length() >0) 
	    {        	
	    	int errorCode = GLNValidator(code);
	    	if (errorCode==9){
	    		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit",bsession), gln),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
	    		result = false;
	    	}
	    	else if(errorCode==10){
	    		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits",bsession), gln),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
	    		result = false;
	    	}
	    	else if(errorCode==11){
	    		setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData",bsession), gln),
	  					rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
	    		result = false;
	    	}
	    	else {
	    		result = true;
	    	}        	
	    }
	    return result;     
	}

	/**
	 * Validates the gln for various rules
	 * 
	 * @param code 13 digit gln
	 * @return -1 if valid, 9 bad check digit, 10 wrong number of digits, 11 not only digits
	 */
	public static int GLNValidator(String code)
	{
		int result = -1;
		if(code!=null && code.trim().length()>0)
		{	
			if(StringUtils.isDigit(code))
			{
				if(code.length()==13)
				{
					Hashtable<String, Integer> htCodes = new Hashtable<String, Integer>();
			    	
			    	char[] codes = code.toCharArray();
			    	
			    	for (int i = 0; i < codes.length; i++) {
						htCodes.put(String.valueOf(i), new Integer(String.valueOf(codes[i])));
					}
			    	
			    	// The weights here are swapped from the GTIN case: weight 3 goes on the odd
			    	// positions 1 to 11 and weight 1 on the even positions 0 to 10. For example,
			    	// 1234567890128 gives 3×22 + 26 = 92, remainder 2, check digit 8, which
			    	// matches position 12.
			    	int x = htCodes.get("1") + htCodes.get("3") + htCodes.get("5") + htCodes.get("7") + htCodes.get("9") + htCodes.get("11");
			    	x = x*3;
			    	int y = htCodes.get("0") + htCodes.get("2") + htCodes.get("4") + htCodes.get("6") + htCodes.get("8") + htCodes.get("10");
			    	int sumXY = x+y;
			    	int remainder = sumXY%10;
			    	int checkDigit = 0;
			    	if(remainder>0){
			    		checkDigit = 10 - remainder;
			    	}
			    	else{
			    		checkDigit = remainder;
			    	}
					
			    	if(htCodes.get("12") == checkDigit){
			    		result = -1;
			    	}
			    	else{
			    		result = 9;
			    	}
				}
				else
				{
					result = 10;
				}
			}
			else
			{
				result = 11;
			}
		}		
		return result;
	}

	protected boolean UPC12Validation(String upc,  BformatAttr formatAttrObj,  CustomRepositoryItem itemData, Brule rule, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException
	{
		boolean result = false;
		// A null or blank value counts as valid, since there is nothing to check.
		if (upc == null || upc.trim().length() == 0) {
			return true; // nothing to validation
		} else {
			// Hyphens are removed before padding, so "0-36000-29145-2" is checked as 036000291452.
			String code = StringUtils.replace(upc.trim(), "-", "").trim();
			//Need to pad to left it with zeros to 12 characters
			code = StringUtils.PadToLeft(code, 12, '0');
			if (code == null || code.length() <= 0) {
				return result; // nothing to validation
			}
			int errorCode = UPC12Validator(code);
			if (errorCode == 9) {
				// The message shows the value as entered, not the stripped and padded code. Every
				// UPC error is raised with severity 3.
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else if (errorCode == 12) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidPrefix", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else	if (errorCode == 10) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else 	if (errorCode == 11){
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else  {
				result = true;
			}
		}
		return result;
	}

	protected boolean UPC11Validation(String upc,  BformatAttr formatAttrObj,  CustomRepositoryItem itemData, Brule rule, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException
	{		
		boolean result = false;
		if (upc == null || upc.trim().length() == 0) {
			return true; // nothing to validation
		} else {
			// Same flow as UPC12Validation, but the code is padded to 11 and has no check digit
			// test.
			String code = StringUtils.replace(upc.trim(), "-", "").trim();
			//Need to pad to left it with zeros to 11 characters
			code = StringUtils.PadToLeft(code, 11, '0');
			if (code == null || code.length() <= 0) {
				return result; // nothing to validation
			}
			int errorCode = UPC11Validator(code);
			if (errorCode == 9) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else if (errorCode == 12) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidPrefix", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else	if (errorCode == 10) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else 	if (errorCode == 11){
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else  {
				result = true;
			}
		}
		return result;
	}

	/**
	 * -1 valid
	 * 10 incorrect length
	 * 11 invalid data
	 *@param code 
	 *
	 */
	public static int UPC11Validator(String code)
	{
        int result = -1;
        // Null or blank input returns -1, which callers treat as valid. Only digits and a length
        // of exactly 11 are checked, so 9 is never returned.
        if (code == null || code.trim().length()<=0){
        	return result;
        }
        if (StringUtils.isDigit(code)) {
            if ( code.length() == 11)
            {
                result = -1;          
            }
            else 	{   
    	    result = 10;
    	    }
        }	
        else    {   
		        result = 11;
		        }        
        return result;
	}

	protected boolean UPC8Validation(String upc,  BformatAttr formatAttrObj,  CustomRepositoryItem itemData, Brule rule, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException
	{
		
		boolean result = false;
		if (upc == null || upc.trim().length() == 0) {
			return true; // nothing to validation
		} else {
			// Same flow as UPC12Validation, but the code is padded to 8 and has no check digit
			// test.
			String code = StringUtils.replace(upc.trim(), "-", "").trim();
			//Need to pad to left it with zeros to 8 characters
			code = StringUtils.PadToLeft(code, 8, '0');
			if (code == null || code.length() <= 0) {
				return result; // nothing to validation
			}
			int errorCode = UPC8Validator(code);
			if (errorCode == 9) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else if (errorCode == 12) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidPrefix", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else	if (errorCode == 10) {
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else 	if (errorCode == 11){
				setError(formatAttrObj, itemData, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData", bsession), upc), rule.getName(), rule.getValidationLevelInd(), 3, missingMap);
				result = false;
			}
			else  {
				result = true;
			}
		}
		return result;
	}

	/**
	 * -1 valid
	 * 10 incorrect length
	 * 11 invalid data
	 *@param code 
	 *
	 */
	public static int UPC8Validator(String code)
	{
        int result = -1;

        // Null or blank input returns -1, which callers treat as valid. Only digits and a length
        // of exactly 8 are checked, so 9 is never returned.
        if (code == null || code.trim().length()<=0){
        	return result;
        }
 
        
        if (StringUtils.isDigit(code)) {
            if ( code.length() == 8)
            {
                result = -1;          
            }
            else 	{   
    	    result = 10;
    	    }
        }	
        else    {   
		        result = 11;
		        }        
        return result;
	}

	/**
	 * -1 SUCCESS
	 * 10 incorrect length
	 * 11 invalid data
	 * 9 invalid check digit
	 *@param code 
	 *
	 */
	public static int UPC12Validator(String code)
	{
        int result = -1;

        // Null or blank input returns -1, which callers treat as valid.
        if (code == null || code.trim().length() <= 0) {
        	return result;
        }

        if (StringUtils.isDigit(code)) {
            if ( code.length() == 12) {
                // Each character becomes one digit keyed by its index as a string ("0" to "11"),
                // so the lookups below depend on the code being exactly 12 characters long.
                Hashtable<String,Integer> htCodes = new Hashtable<String,Integer>();
                int checkDigit = 0;
                char[] codes = code.toCharArray();
                for (int i = 0; i < codes.length;i++) {
                	htCodes.put(String.valueOf(i), new Integer(String.valueOf(codes[i])));
                }

        		// Weighted UPC-A check digit: digits at even positions (first, third, ...
        		// eleventh) are summed and tripled, the other five data digits are added, and the
        		// check digit brings the total up to a multiple of ten. For 036000291452, x =
        		// (0+6+0+2+1+5)*3 = 42, y = 3+0+0+9+4 = 16, the sum is 58, so the check digit is
        		// 10-8 = 2, which matches the last digit.
        		int x = htCodes.get("0").intValue() + htCodes.get("2").intValue() + htCodes.get("4").intValue()
        			   +htCodes.get("6").intValue() + htCodes.get("8").intValue() + htCodes.get("10").intValue();

        		x = x * 3;
        		
        		int y = htCodes.get("1").intValue() + htCodes.get("3").intValue() + htCodes.get("5").intValue()
        			   +htCodes.get("7").intValue() + htCodes.get("9").intValue();
        		                
        		int sumXY = x + y;
        		int remainder = sumXY % 10;
        		// A remainder of 0 must give check digit 0, not 10, so it is kept as is.
        		if (remainder > 0) {
        			checkDigit = 10 - remainder;
        		}
        		else {
        			checkDigit = remainder;
        		}
        		// the last digit is the provided check digit
        		if (htCodes.get("11").intValue() == checkDigit) {
        			result = -1;
        		}
        		else {
        			result = 9;
        		}
            }
            else 	{   
    	    result = 10;
    	    }
        }	
        else    {   
		        result = 11;
		        }        
        return result;
	}

	protected void updateValidationHistoryStatus(Session session, boolean fromSyncIn)
			throws CatalogException {
		try {
			//synchronize on the shared lock so that only one validator stores history at a time
			synchronized (historyLock) {
				// History is stored only once it has an id. The returned object replaces the
				// current one.
				if (validationHistoryVO != null && validationHistoryVO.getJobHistoryId() != null) {
					validationHistoryVO = historyFacade.storeJobHistory(validationHistoryVO, bsession);
				}
			}
		} catch (CatalogException ex) {
			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.validator", "catalog.error.validation.updateValidationHistoryStatus", vargs, ex, bsession);
		}
    }

   /***************************************************************
    * This methods checks the status job abortion
    *
    **************************************************************/
   protected boolean checkAbortStatus(){
       logger.log(Level.FINE, "check abort status");

       boolean abort=false;
       try{  
           // The abort check uses the job id of the validation history. Without a history id, no
           // abort is ever reported.
           if (validationHistoryVO != null && validationHistoryVO.getJobHistoryId() != null)
           {
	           abort=jobsFacade.checkAbortStatus(validationHistoryVO.getBjob().getJobId());	
	           // The status is only marked as an abort attempt. Stopping the job is left to the
	           // caller, which acts on the returned flag.
	           if(abort){
	               status=EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT;                
	           }
           }   
           logger.log(Level.FINE, "check abort status="+abort);
       }catch(Exception e){
               
       }       
      // Any exception during the check leaves abort false, so the job carries on.
      return abort;
   } 

	/**
	 * This method updates the item table with the appropriate error indicator.
	 * Also, as part of this processing, we re-calculate the number of
	 * errors
	 *
	 * @param itemData     the data for the item currently being validated
	 * @param bulkErrorCount
	 * @param maxSeverityHash
	 * @param conn
	 * @param missingMap
	 * @exception CatalogException
	 */
	private void setItemErrorInd(CustomRepositoryItem itemData, long bulkErrorCount, LinkedHashMap<Long, Long> maxSeverityHash, java.sql.Connection conn, HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException {
			
		// This must run first because it fills missingMap and maxSeverityHash from the bulk rule
		// table, and the loop below reads maxSeverityHash. Its return value is not used here.
		handleBulkRuleErrors(itemData, conn, missingMap, maxSeverityHash); //puts errors into the missingMap
		
		int maxSeverity = 0;
		int itemSeverity = 0;
		// A null or 0 level on the item falls back to the class-wide default level.
		int itemValidationLevel = (itemData.getValidationLevelInd() != null && itemData.getValidationLevelInd().intValue() != 0 ? itemData.getValidationLevelInd().intValue() : defValidationLevelInd);
		boolean foundLevel = false;

		// maxSeverity is a running maximum in the insertion order of the LinkedHashMap, so each
		// level's indicator gets the highest severity of that level and every level seen before
		// it. For {1:2, 2:1, 3:4}, ind1=2, ind2=2 and ind3=4, and an item at level 2 gets
		// itemSeverity 2.
		Iterator<Long> iter = maxSeverityHash.keySet().iterator();
		Long level = null;
		Long severity = null;
		
		while (iter.hasNext()) {
			level = iter.next();
			severity = maxSeverityHash.get(level);
			maxSeverity = (maxSeverity > severity.intValue() ? maxSeverity : severity.intValue());
			
			if (itemValidationLevel == level.intValue()) {
				itemSeverity = maxSeverity;
				foundLevel = true;
			}
			
			int severityToSet = maxSeverity;
			
			switch (level.intValue()) {
			case 1:
				itemData.setHasErrorInd1(new Long(severityToSet));
				break;
			case 2:
				itemData.setHasErrorInd2(new Long(severityToSet));
				break;
			case 3:
				itemData.setHasErrorInd3(new Long(severityToSet));
				break;
			case 4:
				itemData.setHasErrorInd4(new Long(severityToSet));
				break;
			case 5:
				itemData.setHasErrorInd5(new Long(severityToSet));
				break;
			// Levels outside 1 to 5 still raise maxSeverity for later levels but set no indicator
			// of their own.
			default:
				break;
			}
		}
		
		// Only attrErrors is added to the error count, even when the condition is met through
		// bulkErrorCount alone. The item id serves as both key and value, so an item is counted
		// once however often it fails.
		if ((bulkErrorCount + attrErrors) > 0) {
			errors += attrErrors;
			invalidItems.put(itemData.getItemId(), itemData.getItemId());
		}
		
		// If the item's level has no entry in the map, the item severity is taken from the level 1
		// indicator, which may hold a value set before this call.
		if (!foundLevel) {
			if (itemData.getHasErrorInd1() != null) {
				itemSeverity = itemData.getHasErrorInd1().intValue();
			}
		}
		
		itemData.setHasErrorInd(new Long(itemSeverity));
		
		Long validationLevelPostAction = itemData.getMasterDetailObject().getMasterRepository().getValidationLevelPostAction();
		
		// Auto-elevation runs only when the master repository's post action is 1 or more.
		if (validationLevelPostAction != null && validationLevelPostAction.intValue() >= 1 ) {
			 validationLevelAutoElevateAfterValidate(itemData);
		 }
		
	}

	/**
	 * This method updates the item master table with the appropriate status
	 * modification fields etc.
	 *
	 * @param itemData     the data for the item currently being validated
	 * @param updateErrorIndOnly   whether to update the error indicators only, and leave the status fields unchanged.
	 * @param session      Current request session
	 * @exception CatalogException
	 */
	private void updateItemStatus(CustomRepositoryItem itemData, boolean updateErrorIndOnly, Session session) throws CatalogException {
		
		// Pending items are left untouched: no status update and no snapshot row.
		if (itemData.isPendingItem()) {
			return;
		}
				
		if (this.isStatusFlagUpdatable) {

			try {
				// Exactly one write path is taken: error indicators only, a direct status update,
				// or a row in the temporary status table when its name is set.
				if (updateErrorIndOnly) {
					repDataFacade.updateItemErrorInd(itemData, bsession);
				}
				else if (statusTmpTableName == null) {
					repItemFacade.updateItemStatus(itemData, profile, baseCatalog, bsession);
				}
				else {
					this.insertStatusToTmpTable(itemData);
				}
				String errorMsg = "";
				// This map is newly created and empty, so only values in the item's own map
				// contribute errors here.
				HashMap<String, CustomFormatAttrValue> missingMap = new HashMap<String, CustomFormatAttrValue>();
				boolean hasError = false;
				JSONArray attrErrorJSONArray = null;
				JSONArray itemErrorJSONArray = new JSONArray();
				String itemDataKey = "";
				CustomFormatAttrValue cfa = null;
				Long formatAttrId = -1l;

				//collect the attribute errors of every format attribute into one JSON array
				for (Iterator iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator(); iter.hasNext();) {
					formatAttrId = (Long)iter.next();
					// The "F_" plus format attribute id key must match the key format used for the
					// item map, as in getCfav.
					itemDataKey = "F_" + formatAttrId.toString();
					cfa = null;
					//find the error message for the catalogItem, if it exists
					if (itemData.getItemMap().containsKey(itemDataKey)) {
						cfa = itemData.getItemMap().get(itemDataKey);
					}
					if (cfa == null && missingMap != null && missingMap.containsKey(itemDataKey)) {
						cfa = missingMap.get(itemDataKey);
					}
					if (cfa != null && cfa.getErrorList() != null && cfa.getErrorList().size() > 0) {
						attrErrorJSONArray = cfa.getAttributeErrorJSONArray();
						if (attrErrorJSONArray != null) {
							hasError = true;
							itemErrorJSONArray.put(attrErrorJSONArray);
						}
					}
				}
								
				if (hasError) {
					errorMsg = itemErrorJSONArray.toString();
					logger.log(Level.FINE, "item jsonarray error string: " + errorMsg);
				}
				
				// A snapshot row is written even when there are no errors, in which case its
				// message is the empty string.
				if (snapshotValidationSt != null) {
					repItemFacade.performSnapshotValidationExecute(itemData.getItemId(), errorMsg, snapshotValidationSt);
				}
				else {
					repItemFacade.performSnapshotValidationAdd(itemData.getItemId(), itemData.getRepositoryId(), errorMsg);					
				}

			} catch (CatalogException e) {
				Object[] vargs = new Object[1];
				vargs[0] = itemData.getItemId();
				throw new CatalogException("catalog.validator", "catalog.error.validate.updateItemStatus", vargs, e, bsession);
			} catch (Exception ex) {
				Object[] vargs = new Object[1];
				vargs[0] = itemData.getItemId();
				throw new CatalogException("catalog.validator", "catalog.error.validate.updateItemStatus", vargs, ex, bsession);
			}
		}
	}

	@Override
	public boolean isStatusFlagUpdatable() {
		return isStatusFlagUpdatable;
	}

	@Override
	public void setStatusFlagUpdatable(boolean isStatusFlagUpdatable) {
		this.isStatusFlagUpdatable = isStatusFlagUpdatable;
	}

	/**
	 * 
	 * @param itemData
	 * @param fmtAttrId
	 * @return
	 * @throws Exception
	 */
	private static CustomFormatAttrValue getCfav(CustomRepositoryItem itemData, int fmtAttrId) throws Exception {
		CustomFormatAttrValue cfav = null;

		if (itemData != null && itemData.getItemMap() != null) {
			cfav = itemData.getItemMap().get("F_" + fmtAttrId);
		}

		return cfav;
	}

	/**
	 * return the maximum severity from all Bulk rule errors
	 * also has the side effect that it updates the passed in missingMap
	 *
	 * @param itemData
	 * @param maxSeverityHash 
	 */
	private int handleBulkRuleErrors(CustomRepositoryItem itemData, java.sql.Connection conn, HashMap<String, CustomFormatAttrValue> missingMap, LinkedHashMap<Long, Long> maxSeverityHash) {
		PreparedStatement st = null;
		ResultSet rs = null;
		int maxSeverity = 0;
		
		if (applyBulkRules) {
			try {
				Long itemId = itemData.getItemId();
	
				// given a pool table name and item_id, bring back the rule that generated the error and which Format Attribute is related to the error
				String sql = "SELECT RULE_NAME, FMT_ATTR_ID, RULE_LEVEL, RULE_SEVERITY, ERROR_TEXT from " + bulkRuleTableName + " WHERE ITEM_ID = ?";
				st = conn.prepareStatement(sql);
	            st.setLong(1, itemId);            
	            
	            rs = st.executeQuery();
	            
	            String ruleName = null;
	            int fmtAttrId = 0;
	            int level = 0;
	            int severity = 0;
	            String errorText = null;
	            String fmtAttrName = null;
	            String ruleMessage = "";
	            String ruleMsg = null;
	            
	            while(rs.next()) {
	            	fmtAttrId = rs.getInt("FMT_ATTR_ID");
	            	
	            	// wasNull reflects the FMT_ATTR_ID just read, so rows with no format attribute
	            	// are skipped entirely.
	            	if (!rs.wasNull()) {
		            	ruleName = rs.getString("RULE_NAME");
	            		level = rs.getInt("RULE_LEVEL");
	            		severity = rs.getInt("RULE_SEVERITY");
	            		errorText = rs.getString("ERROR_TEXT");
	            		fmtAttrName = fmtAttrManager.getFormatAttrName(new Long(fmtAttrId));
	            		ruleMessage = "";
	            		
	            		// Level 0 uses the plain rule-failed message. Other levels put the level
	            		// text in front of the rule name. The stored ERROR_TEXT is appended in
	            		// both cases.
	            		if (level == 0) {
	            			ruleMessage = MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.failed", bsession), ruleName) + errorText;
	            		}
	            		else {
	            			ruleMsg = env.getMessage("catalog.validation.error.rule.failed.level", "Failed Level {0} rule \"{1}\" :");
	            			ruleMessage = MessageHelper.formatMessage(ruleMsg, EPIMConstants.getValidationRuleLevelStr(level, bsession), ruleName) + errorText;
	            		}
		            	
		            	setError(fmtAttrName, getCfav(itemData, fmtAttrId), ruleMessage, new Long(level), severity, new Long(fmtAttrId), missingMap, itemData.getValidationLevelInd());
	            		
	            		// This is the maximum over all rows so far, so setMaxSeverity receives
	            		// that running value rather than the severity of this row.
	            		maxSeverity = (severity > maxSeverity ? severity : maxSeverity);
	            		
	            		setMaxSeverity(maxSeverityHash, (long) level, maxSeverity, 1);
	            		
	            	}
	            }
	         }
	         catch(Exception e){
	        	 //do nothing
	         } finally{
	            // Each close has its own try so that a failure closing the result set still closes
	            // the statement.
	            try {  if(rs!=null) rs.close(); } catch(Exception e) { }
	            try {  if(st!=null) st.close(); } catch(Exception e) { }
	         }
		}
	
        return maxSeverity;
	}

	/**
	 * Writes the item's validation messages to the log and the CSV log, logs normalization counts,
	 * and optionally updates status. It then appends reported errors to the correction files
	 * chosen by buildCorrectionFileTypeCode.
	 */
	private void handleItemError(CustomRepositoryItem itemData, long errCount,
			long changeCount, long dynChangeCount, boolean updateItemStatus, Session session, HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException {
		// write validation error to log file
		if ((doLogFileWrite) && (errorMessages.length() > 2)) {
			// Removes the first two characters of the shared buffer. The length check above skips
			// buffers holding nothing beyond those two.
			errorMessages.delete(0, 2);
			
			if (attrErrors > 0) {
				// item has critical errors
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.critical", bsession), getItemIdentifier(itemData)) + CRLF + errorMessages.toString());
			}
			else {
				// warning errors only
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.warning", bsession), getItemIdentifier(itemData)) + CRLF + errorMessages.toString());
			}
			
			// This local shadows the jobId field; the id comes from the history record.
			Long jobId = validationHistoryVO.getBjob().getJobId();
			CustomValidationOptions jobOptions = ValidationJobSetting.getInstance().getOptions(jobId);
			// Each CSV row is the item id, then the primary key values in key order, then the
			// quoted message.
			if((jobOptions != null) && (jobOptions.getOutputFileFormat() == 1)){//csv format
				PrintWriter csvLogFileWriter = ValidationJobSetting.getInstance().getCsvLogFileWriter(jobId);
				String thisLine = itemData.getItemId().toString();
				
				if(masterDetailObject.getPrimaryKeyList() != null && masterDetailObject.getPrimaryKeyList().length > 0){
					int numPriKeys = masterDetailObject.getPrimaryKeyList().length;
					for(int j = 0; j < numPriKeys; j++){
						// Primary keys are addressed 1-based, hence j+1.
						BformatAttr fa = masterDetailObject.getPrimaryKey(j+1);
						String fName = "F_" + fa.getFormatAttrId().longValue();
						CustomFormatAttrValue cfav = itemData.getItemMap().get(fName);
		        		String cfavValue = "";
		        		if (cfav != null){
		        			cfavValue = cfav.getValue();
		        		}
						thisLine += "," + cfavValue;
					}/*end of for numPriKeys*/
				}
								
				try{
					// Removes one more leading character from errorMessages itself, after the log
					// text was already built. If this throws, the line is written without the
					// message column.
					String msg = escapeErrorMessages(errorMessages);
					thisLine += ",\"" + msg + "\"";
				}catch(Exception ex){
				}
				
				csvLogFileWriter.println(thisLine);
				csvLogFileWriter.flush();
			}/*end of if print csv logging file*/
		}
		
		if (changeCount > 0) {
			// item had normalized values
			if (itemData.getIsEditable()) {
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.info", bsession), getItemIdentifier(itemData)) + CRLF + "\t" + MessageHelper.formatMessage(env.getMessageByLocale("catalog.normalization.log", bsession), String.valueOf(changeCount)));
			}
			else {
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.info", bsession), getItemIdentifier(itemData)) + CRLF + "\t" + MessageHelper.formatMessage(env.getMessageByLocale("catalog.normalization.not.editable", bsession), String.valueOf(changeCount)));
			}
		}
		
		if (dynChangeCount > 0) {
			// item had dynamic validation normalized values
			if (itemData.getIsEditable()) {
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.info", bsession), getItemIdentifier(itemData)) + CRLF + "\t" + MessageHelper.formatMessage(env.getMessageByLocale("catalog.normalization.log", bsession), String.valueOf(dynChangeCount)));
			}
			else {
				if(writeToLog)
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.info", bsession), getItemIdentifier(itemData)) + CRLF + "\t" + MessageHelper.formatMessage(env.getMessageByLocale("catalog.normalization.not.editable", bsession), String.valueOf(dynChangeCount)));
			}
		}
		
		resetAssociationGroupErrrors(itemData);
		
		// update total error count in database
		if (updateItemStatus) {
			updateItemStatus(itemData, false, session);
		}
		
		//write error to correction file
		if((buildCorrectionFileTypeCode > 0) && (logFileWriter != null)){
			if(buildCorrectionFileTypeCode == 1){
				try{
					long curOutputLevel = reportValidationLevel;
					// Level 0 means using the item's own validation level, or
					// defReportValidationLevel when the item has none.
					if (curOutputLevel == 0){//0 - "The current one on the item" 
						if(itemData.getValidationLevelInd() != null){
							curOutputLevel = itemData.getValidationLevelInd();
						} else{
							curOutputLevel = defReportValidationLevel;
						}
					}
					
					String identfier = getItemIdentifierValuesCSV(itemData);
					for (Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList()
			                .iterator(); iter.hasNext();) {
						Long formatAttrId = iter.next();
						BformatAttr formatAttrObj = masterDetailObject.getFormatAttrMap().get(formatAttrId);
						String attrName = formatAttrObj.getName();
						String itemDataKey = "F_" + formatAttrId.toString();
						CustomFormatAttrValue cfa = null;
						if(itemData.getItemMap().containsKey(itemDataKey)){
							cfa = itemData.getItemMap().get(itemDataKey);
						}
						// The missing-values map is consulted only when the item map has no value
						// for the attribute.
						if((cfa == null) && ((missingMap != null) && missingMap.containsKey(itemDataKey))){
							cfa = missingMap.get(itemDataKey);
						}
						if(cfa != null){
							
							//every error whose level is at or above curOutputLevel goes into the correction file
							boolean attrHasError = false;
							String errorMsg = "";
							String val = "";
							if((cfa != null) && (cfa.getErrorList() != null) && (cfa.getErrorList().size() > 0)){
								val = cfa.getValue();
								Long ruleLevel = null;
								String ruleLabel = "";
								for(int i = 0; i < cfa.getErrorList().size(); i++){
                                      // A missing or null rule level, or one at an index past the
                                      // end of the level list, is treated as level 5. It then
                                      // passes the filter below for any output level up to 5.
                                      try{
                                    	  ruleLevel = cfa.getErrorRuleLevelList().get(i);
                                    	  if(ruleLevel == null){
                                    		  ruleLevel = new Long(5);  
                                    	  }
                                      } catch(Exception ex){
                                    	  ruleLevel = new Long(5);
                                      }
                                    // For example, with curOutputLevel 3 and errors at levels 2
                                    // and 4, only the level 4 message is reported.
                                    if(ruleLevel >= curOutputLevel){
                                    	attrHasError = true;
                                    	ruleLabel = reportValidationLevelIdToLebelMap.get(ruleLevel.toString());
                                    	if(ruleLabel == null || ruleLabel.equals("")){
                                    		ruleLabel = "Level_" + ruleLevel.toString();
                                    	}
	                                	// Messages are joined with "; ", and a trailing separator
	                                	// is left after the last one.
	                                	errorMsg += ruleLabel + " - " + cfa.getErrorList().get(i) + "; ";
                                    } /*end of if display*/
								} /*end of for loop*/
							} /*end of if error*/
						  	if(attrHasError){
						  		//reuse the attribute's correction file writer or create it
						  		PrintWriter correctWriter = null;
						  	  try{
							  	// One writer per attribute is kept for the whole run. A null
							  	// writer is stored too, so that attribute is skipped for every
							  	// later item.
							  	if(correctionFileWriterMap.containsKey(formatAttrId)){
							  		correctWriter = correctionFileWriterMap.get(formatAttrId);
							  	} else{
							  		// The header is written only when the writer is first created
							  		// for this attribute.
							  		String headerRow = getItemIdentifierHeaderCSV(itemData) + "," + CatalogExportEngine.format(attrName) + ",Error Message";
							  		correctWriter = ValidationJobSetting.getInstance().getCorrectionWriter(validationHistoryVO.getBjob().getJobId(), formatAttrId, attrName, getOutputPath(), encoding, headerRow);
							  		correctionFileWriterMap.put(formatAttrId, correctWriter);
							  	}
							  	if(correctWriter != null){
							  		correctWriter.println(identfier + "," +  CatalogExportEngine.format(val) + "," + CatalogExportEngine.format(errorMsg));
							  	}
							  } catch(Exception ex){
							  	logger.severe("error writing to correction file", ex);
							  }
						  	}/*end of if has error*/
						}/*end of if cfa != null*/
					}/*end of for each attributes*/
				} catch(Exception ex){
					logger.severe("error processing corrections", ex);
				}
			} //if(buildCorrectionFileTypeCode == 1) ends
			else if(buildCorrectionFileTypeCode == 2){
				Long repoId = (masterDetailObject.getMasterRepository()).getRepositoryId();
				// The per-repository map of attribute names is fetched once and then reused for
				// every later item of that repository.
				HashMap<String, String> errorAttrNamesMap = repoErrorAttrNamesMap.get(repoId);
				if(errorAttrNamesMap == null){
					errorAttrNamesMap = ValidationJobSetting.getInstance().getRepoErrorAttrNamesMap(validationHistoryVO.getBjob().getJobId(), repoId);
					repoErrorAttrNamesMap.put(repoId, errorAttrNamesMap);
				}
				
				try{
					String identfier = getItemIdentifierValuesCSV(itemData);
					long curOutputLevel = reportValidationLevel;//default is 1
					if (curOutputLevel == 0){//0 - "The current one on the item" 
						if(itemData.getValidationLevelInd() != null){
							curOutputLevel = itemData.getValidationLevelInd();
						} else{
							curOutputLevel = defReportValidationLevel;
						}
					}
					
					boolean attrHasError = false;
					boolean hasOutputErrorFlag = false;
		  			JSONObject itemAttrJsonObj = new JSONObject();
		  			StringBuffer itemErrorMsgBuf = new StringBuffer();
		  			StringBuffer errorMsgBuf = new StringBuffer();
					for (Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList()
			                .iterator(); iter.hasNext();) {
						Long formatAttrId = iter.next();
						BformatAttr formatAttrObj = masterDetailObject.getFormatAttrMap().get(formatAttrId);
						String attrName = formatAttrObj.getName();
						String itemDataKey = "F_" + formatAttrId.toString();
						CustomFormatAttrValue cfa = null;
						if(itemData.getItemMap().containsKey(itemDataKey)){
							cfa = itemData.getItemMap().get(itemDataKey);
						}
						if((cfa == null) && ((missingMap != null) && missingMap.containsKey(itemDataKey))){
							cfa = missingMap.get(itemDataKey);
						}
						if(cfa != null){
							// A fresh buffer per attribute keeps messages from one attribute out
							// of the next.
							errorMsgBuf = new StringBuffer();
							
							//every error whose level is at or above curOutputLevel goes into the correction file
							attrHasError = false;
							String val = "";
							if((cfa.getErrorList() != null) && (cfa.getErrorList().size() > 0)){
								val = cfa.getValue();
								Long ruleLevel = null;
								String ruleLabel = "";
								for(int i = 0; i < cfa.getErrorList().size(); i++){
                                      try{
                                    	  ruleLevel = cfa.getErrorRuleLevelList().get(i);
                                    	  if(ruleLevel == null){
                                    		  ruleLevel = new Long(5);  
                                    	  }
                                      } catch(Exception ex){
                                    	  ruleLevel = new Long(5);
                                      }
                                      
                                    if(ruleLevel >= curOutputLevel){
                                    	attrHasError = true;
                                    	hasOutputErrorFlag = true;
                                    	ruleLabel = reportValidationLevelIdToLebelMap.get(ruleLevel.toString());
                                    	if(ruleLabel == null || ruleLabel.equals("")){
                                    		ruleLabel = "Level_" + ruleLevel.toString();
                                    	}
                                    	errorMsgBuf.append(ruleLabel);
                                    	errorMsgBuf.append(" - ");
                                    	errorMsgBuf.append(cfa.getErrorList().get(i));
                                    	errorMsgBuf.append(CRLF);
                                    } /*end of if display*/
								} /*end of for loop*/
							} /*end of if cfa has error*/
						  	if(attrHasError){
						  		// Marks this attribute as having reported errors in this
						  		// repository.
						  		errorAttrNamesMap.put(attrName, "1");
						  		itemAttrJsonObj.put(attrName, val);
						  		itemErrorMsgBuf.append(attrName);
						  		itemErrorMsgBuf.append(CRLF);
						  		itemErrorMsgBuf.append(errorMsgBuf.toString());
						  		itemErrorMsgBuf.append(CRLF);
						  		errorMsgBuf = null;
						  	}/*end of if cfa has level error >= curOutputLevel*/
						}/*end of if cfa != null*/
					}/*end of for each attributes*/
					
				  	// At most one row per item, and only when some attribute had an error at or
				  	// above the output level.
				  	if(hasOutputErrorFlag){//only write to csv to an item that has at least one cfa that has level >= curOutputLevel
				  		//reuse the repository's correction file writer or create it
				  		PrintWriter correctWriter = null;
				  		
				  	  try{
					  	// A null writer is not stored here, so creating it is retried on the next
					  	// item that has errors.
					  	correctWriter = repoCorrectionJsonInfoFileWriterMap.get(repoId);
					  	if(correctWriter == null){
					  		String headerRow = getItemIdentifierHeaderCSV(itemData) + "," + CatalogExportEngine.format("Attr Val Json Str") + ",Error Message";
					  		correctWriter = ValidationJobSetting.getInstance().getSingleCorrectionFileWriter(validationHistoryVO.getBjob().getJobId(), repoId, getOutputPath(), encoding, headerRow);
					  		repoCorrectionJsonInfoFileWriterMap.put(repoId, correctWriter);
					  	}
					  	
					  	if(correctWriter != null){
					  		// Row layout: identifier, a JSON object of attribute name to value,
					  		// then a block of each attribute name followed by its messages.
					  		correctWriter.println(identfier + "," +  CatalogExportEngine.format(itemAttrJsonObj.toString()) + "," + CatalogExportEngine.format(itemErrorMsgBuf.toString()));
					  	}
					  } catch(Exception ex){
						  ex.printStackTrace();
						  logger.severe("error writing to correction file", ex);
					  }
				  } /*end if hasOutputErrorFlag ends*/
				} catch(Exception ex){
					ex.printStackTrace();
					logger.severe("error processing corrections", ex);
				}		
			} // else if(buildCorrectionFileTypeCode == 2) block ends	
		} //if((buildCorrectionFileTypeCode > 0) && (logFileWriter != null)) ends
	}

	/*
	Drops the leading character and replaces double quotes with single quotes.
	*/
	private static String escapeErrorMessages(StringBuffer errorMessages) throws Exception{
		String msg = "";
		errorMessages.delete(0, 1);
		msg = errorMessages.toString();
		msg = StringUtils.replace(msg, "\"", "'");
		
		return msg;
	}

	private static void validationLevelAutoElevateAfterValidate(CustomRepositoryItem itemData) {
		Long validationLevelPostAction = itemData.getMasterDetailObject().getMasterRepository().getValidationLevelPostAction();//repository setting
		// Null or non-positive post action disables level adjustment entirely.
		if((validationLevelPostAction == null) || (validationLevelPostAction <= 0)){
			return;
		}
		
		Vector<Integer> validationRuleLevels = EPIMConstants.getValidationRuleLevels();
		if((validationRuleLevels == null) || (validationRuleLevels.size() <= 0)){
			logger.severe("EPIMConstants.getValidationRuleLevels is empty!");
			return;
		}
		    
		// The list is read as highest level at index 0 and lowest at the end.
		int lastIdx = validationRuleLevels.size() - 1;
		int lowestLevel = validationRuleLevels.get(lastIdx);
		int highestLevel = validationRuleLevels.get(0);
		                    
		Long curValidationLevelInd = itemData.getValidationLevelInd();
		// Null or 0 is treated as the lowest level for the shortcut below. The stored value is
		// checked again at the end.
		if(curValidationLevelInd == null || curValidationLevelInd == 0){
			curValidationLevelInd = new Long(lowestLevel);
		}
		                    
		// An item already at the highest level returns here without checking any error indicators,
		// so it is never lowered.
		if(curValidationLevelInd == highestLevel){
			return;
		}
		                    
		int curLevel = lowestLevel;
		long failedHighLevel = lowestLevel;
		boolean failedAllLevelsFlag = true;
		Long errorInd = null;
		// Walks from the lowest level upward and stops at the first failing level. For example,
		// with levels [3,2,1] and errors only at level 2, level 1 passes and level 2 fails, so
		// failedHighLevel ends as 1.
		for(int idx = lastIdx; idx >= 0; idx--){//from lowest to highest level
			curLevel = validationRuleLevels.get(idx);
			switch(curLevel){
		        case 1:{
		        	errorInd = itemData.getHasErrorInd1();
		        	break;
		        }
		        case 2:{
		        	errorInd = itemData.getHasErrorInd2();
		        	break;
		        }
		        case 3:{
		        	errorInd = itemData.getHasErrorInd3();
		        	break;
		        }
		        case 4:{
		        	errorInd = itemData.getHasErrorInd4();
		        	break;
		        }
		        case 5:{
		        	errorInd = itemData.getHasErrorInd5();
		        	break;
		        }
			}
			
			if(noError(errorInd, itemData)){//it is still passed
				failedHighLevel = curLevel;
				failedAllLevelsFlag = false;
			} else{
				break;
			}
        }
		                        
		if(itemData.getValidationLevelInd() == null || itemData.getValidationLevelInd() == 0){
			// If the very first (lowest) level already failed, failedHighLevel is still the lowest
			// level, so the configured default is used instead.
			if(failedAllLevelsFlag){
				itemData.setValidationLevelInd(new Long(defValidationLevelInd));//failed every level
			} else{
				itemData.setValidationLevelInd(new Long(failedHighLevel));//last level passed before the first failing one
			}
		} else{
			// When a level is already set, it is only ever lowered to the highest passing level,
			// never raised. An item with errors at its own level therefore drops.
			if(itemData.getValidationLevelInd() > failedHighLevel){
				itemData.setValidationLevelInd(new Long(failedHighLevel));
			}
		}
	}  

	private static boolean noError(Long errorInd, CustomRepositoryItem itemData) {
		boolean retValue = true;
		if((errorInd != null) && (errorInd > 0)){//means some error at this level
			retValue = false;
			Long validationLevelPostAction = itemData.getMasterDetailObject().getMasterRepository().getValidationLevelPostAction();
			// With post action 2, an indicator of exactly 1 still counts as passing. Any other
			// positive value is an error. Null or 0 always passes.
			if((validationLevelPostAction != null) && (validationLevelPostAction == 2) && (errorInd == 1)){//with post action 2, an indicator of 1 does not count as an error
				retValue = true;
			}
		}
		
		return retValue;
	}

    /*
     * process of resetting assoc group error
     * check if any attr in the assoc group has error
     * 	if yes - add group id to a hash set
     * for each such group, set cf.setErrorMsgAndRuleLevelSeverity("", null, new Long(0)) on the
     * group's attributes that have no error of their own
     */
    private void resetAssociationGroupErrrors(CustomRepositoryItem itemData)
            throws CatalogException
    {
        // Without a master detail object there are no association groups to reset.
        if (masterDetailObject == null)
        {
            return;
        }
        // Ids of association groups in which at least one attribute carries an error.
        HashSet<Long> setAssociationGroupError = new HashSet<Long>();
        Long assocGroupId;
        BformatAttr formatAttrObj;
        CustomFormatAttrValue cfa;
        String key;
        Set<BformatAttr> assocFormatAttrSet;
        Iterator<Long> assocGroupIter = masterDetailObject.getAssocGroupAttrMap().keySet().iterator();
        while (assocGroupIter.hasNext())
        {
            assocGroupId = assocGroupIter.next();
            assocFormatAttrSet = this.getSystemMdo(itemData).getBformatAttrListInAssocGroup(assocGroupId);
            Iterator<BformatAttr> assocFormatAttrIter = assocFormatAttrSet.iterator();
            while (assocFormatAttrIter.hasNext())
            {
                formatAttrObj = assocFormatAttrIter.next();
                key = "F_" + formatAttrObj.getFormatAttrId().toString();
                cfa = itemData.getItemMap().get(key);
                // Attributes with no value in the item map neither mark their group nor get reset.
                if (cfa != null)
                {
                    if (!setAssociationGroupError.contains(assocGroupId) && cfa.hasError())
                    {
                        setAssociationGroupError.add(assocGroupId);
                    }
                }
            }
        }
        // Runs only after every group has been scanned, so a group is marked from all of its
        // attributes before any reset happens.
        Iterator iter = setAssociationGroupError.iterator();
        while (iter.hasNext())
        {
            assocGroupId = (Long) iter.next();
            assocFormatAttrSet = this.getSystemMdo(itemData).getBformatAttrListInAssocGroup(assocGroupId);
            Iterator<BformatAttr> assocFormatAttrIter = assocFormatAttrSet.iterator();
            while (assocFormatAttrIter.hasNext())
            {
                formatAttrObj = assocFormatAttrIter.next();
                key = "F_" + formatAttrObj.getFormatAttrId().toString();
                cfa = itemData.getItemMap().get(key);
                // Attributes holding their own error keep it; only the others in a failing group
                // get an empty message and severity 0.
                if (cfa != null && !cfa.hasError())
                {
                    cfa.setErrorMsgAndRuleLevelSeverity("", null, new Long(0));
                }
            }
        }
    }

    /**
     * Maps codes 9 to 12 to localized messages with val substituted; any other code returns null.
     */
    public String getMessageForErrorCode(int errorCode,
            String val)
    {
        String result = null;
        if (errorCode == 9)
        {
            result = MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidCheckDigit", bsession), val);
        }
        else if (errorCode == 10)
        {
            result = MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.incorrectNumOfDigits", bsession), val);
        }
        else if (errorCode == 11)
        {
            result = MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidData", bsession), val);
        }
        else if (errorCode == 12)
        {
            result = MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.invalidPrefix", bsession), val);
        }
        return result;
    }

    /**
     * Builds a readable identifier for messages. With no configured summary attributes, summary
     * field "Name"="Bolt" and key "SKU"="123" give "Name[Bolt]  (SKU[123] )".
     */
    protected String getItemIdentifier(CustomRepositoryItem itemData)
    {
        logger.log(Level.INFO, "Enter");
        StringBuffer result = new StringBuffer();
        if (summaryAttrListMap == null || summaryAttrListMap.size() == 0)
        {
            HashMap<String, SummaryFormatAttrValue> summaryMap = itemData.getSummaryFieldsMap();
            if (summaryMap != null)
            {
                // These fields follow the map's iteration order, not their sequence numbers as in
                // the CSV methods.
                Iterator<SummaryFormatAttrValue> iter = summaryMap.values().iterator();
                while (iter.hasNext())
                {
                    SummaryFormatAttrValue summaryValue = iter.next();
                    result.append(summaryValue.getDisplayName());
                    result.append("[");
                    result.append(summaryValue.getValue());
                    result.append("] ");
                }
            }
            result.append(" (");
            // Unlike resetAssociationGroupErrrors, this path does not check masterDetailObject for
            // null, so it must be set.
            BformatAttr[] pklist = masterDetailObject.getPrimaryKeyList();
            for (int i = 0; i < pklist.length; i++)
            {
                String key = "F_" + pklist[i].getFormatAttrId();
                CustomFormatAttrValue cfa = itemData.getItemMap().get(key);
                // A key attribute with no entry in the item map is left out entirely, name
                // included.
                if (cfa != null)
                {
                    result.append(pklist[i].getName());
                    result.append("[");
                    result.append(cfa.getValue());
                    result.append("] ");
                }
            }
            result.append(")");
        }
        else
        {
            // Any exception ends the loop and returns whatever was appended so far.
            try
            {
                // In configured mode every attribute writes its name and brackets, even without a
                // value, for example "Color[] ".
                Iterator<BformatAttr> iter = summaryAttrListMap.getOrderedValueList().iterator();
                while (iter.hasNext())
                {
                    BformatAttr displayAttr = iter.next();

                    result.append(displayAttr.getName());
                    result.append("[");

                    String key = "F_" + String.valueOf(displayAttr.getFormatAttrId());
                    CustomFormatAttrValue cfa = itemData.getItemMap().get(key);
                    if (cfa != null && cfa.getValue() != null)
                    {
                        result.append(cfa.getValue());
                    }
                    result.append("] ");

                }

            }
            catch (Exception e)
            {
            }
        }
        logger.log(Level.INFO, "Exit");
        return result.toString();
    }

    /**
     * Builds the CSV header for the item identifier. It must choose and order columns exactly as
     * getItemIdentifierValuesCSV does, so that each header lines up with its value.
     */
    protected String getItemIdentifierHeaderCSV(CustomRepositoryItem itemData)
    {
        logger.log(Level.INFO, "Enter");
        StringBuffer result = new StringBuffer();
        if (summaryAttrListMap == null || summaryAttrListMap.size() == 0)
        {
            // Primary key names are recorded so that a summary field with the same display name is
            // not written as a second column.
            HashMap<String, String> foundMap = new HashMap();
            BformatAttr[] pklist = masterDetailObject.getPrimaryKeyList();
            for (int i = 0; i < pklist.length; i++)
            {
                String key = "F_" + pklist[i].getFormatAttrId();
                foundMap.put(pklist[i].getName(), key);
                CustomFormatAttrValue cfa = itemData.getItemMap().get(key);
                if (cfa != null)
                {
                    if (i > 0)
                    {
                        result.append(",");
                    }
                    result.append(CatalogExportEngine.format(pklist[i].getName()));
                }
            }

            HashMap<String, SummaryFormatAttrValue> summaryMap = itemData.getSummaryFieldsMap();
            if (summaryMap != null)
            {
                ArrayList<SummaryFormatAttrValue> sfavList = new ArrayList<SummaryFormatAttrValue>();
                Iterator<SummaryFormatAttrValue> iter1 = itemData.getSummaryFieldsMap().values().iterator();
                while (iter1.hasNext())
                {
                    SummaryFormatAttrValue summaryValue = iter1.next();
                    sfavList.add(summaryValue);
                }
                // Summary columns are ordered by ascending sequence number, and a null entry sorts
                // as 99. Sequences 3, 1 and null give the order 1, 3, null.
                Collections.sort(sfavList, new Comparator<SummaryFormatAttrValue>()
                {
                    public int compare(SummaryFormatAttrValue o1,
                            SummaryFormatAttrValue o2)
                    {
                        int s1 = (o1 == null) ? 99 : o1.getSequenceNum();
                        int s2 = (o2 == null) ? 99 : o2.getSequenceNum();
                        return s1 - s2;
                    }
                });
                Iterator<SummaryFormatAttrValue> iter = sfavList.iterator();
                while (iter.hasNext())
                {
                    SummaryFormatAttrValue summaryValue = iter.next();
                    {
                        if (foundMap.containsKey(summaryValue.getDisplayName()))
                        {
                        }
                        else
                        {
                            result.append("," + CatalogExportEngine.format(summaryValue.getDisplayName()));
                        }
                    }
                }
            }
        }
        else
        {
            try
            {
                Iterator<BformatAttr> iter = summaryAttrListMap.getOrderedValueList().iterator();
                int i = 0;
                while (iter.hasNext())
                {
                    BformatAttr displayAttr = iter.next();
                    if (i > 0)
                    {
                        result.append(",");
                    }
                    i++;

                    result.append(CatalogExportEngine.format(displayAttr.getName()));
                }
            }
            catch (Exception e)
            {
            }
        }
        logger.log(Level.INFO, "Exit");
        return result.toString();
    }

    /**
     * Builds the CSV values row in the same column order as getItemIdentifierHeaderCSV.
     */
    protected String getItemIdentifierValuesCSV(CustomRepositoryItem itemData)
    {
        logger.log(Level.INFO, "Enter");
        StringBuffer result = new StringBuffer();
        if (summaryAttrListMap == null || summaryAttrListMap.size() == 0)
        {
            HashMap<String, String> foundMap = new HashMap();
            BformatAttr[] pklist = masterDetailObject.getPrimaryKeyList();
            for (int i = 0; i < pklist.length; i++)
            {
                String key = "F_" + pklist[i].getFormatAttrId();
                foundMap.put(pklist[i].getName(), key);
                CustomFormatAttrValue cfa = itemData.getItemMap().get(key);
                if (cfa != null)
                {
                    if (i > 0)
                    {
                        result.append(",");
                    }
                    result.append(CatalogExportEngine.format(cfa.getValue()));
                }
            }

            HashMap<String, SummaryFormatAttrValue> summaryMap = itemData.getSummaryFieldsMap();
            if (summaryMap != null)
            {
                ArrayList<SummaryFormatAttrValue> sfavList = new ArrayList<SummaryFormatAttrValue>();
                Iterator<SummaryFormatAttrValue> iter1 = itemData.getSummaryFieldsMap().values().iterator();
                while (iter1.hasNext())
                {
                    SummaryFormatAttrValue summaryValue = iter1.next();
                    sfavList.add(summaryValue);
                }
                Collections.sort(sfavList, new Comparator<SummaryFormatAttrValue>()
                {
                    public int compare(SummaryFormatAttrValue o1,
                            SummaryFormatAttrValue o2)
                    {
                        int s1 = (o1 == null) ? 99 : o1.getSequenceNum();
                        int s2 = (o2 == null) ? 99 : o2.getSequenceNum();
                        return s1 - s2;
                    }
                });
                Iterator<SummaryFormatAttrValue> iter = sfavList.iterator();
                while (iter.hasNext())
                {
                    SummaryFormatAttrValue summaryValue = iter.next();
                    if (foundMap.containsKey(summaryValue.getDisplayName()))
                    {
                    }
                    else
                    {
                        result.append("," + CatalogExportEngine.format(summaryValue.getValue()));
                    }
                }
            }
        }
        else
        {
            try
            {
                Iterator<BformatAttr> iter = summaryAttrListMap.getOrderedValueList().iterator();
                int i = 0;
                while (iter.hasNext())
                {
                    BformatAttr displayAttr = iter.next();
                    if (i > 0)
                    {
                        result.append(",");
                    }
                    i++;

                    String key = "F_" + String.valueOf(displayAttr.getFormatAttrId());
                    CustomFormatAttrValue cfa = itemData.getItemMap().get(key);
                    // A missing value still keeps its comma, leaving an empty cell such as "A,,C"
                    // so the columns stay aligned with the header.
                    if (cfa != null && cfa.getValue() != null)
                    {
                        result.append(CatalogExportEngine.format(cfa.getValue()));
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        logger.log(Level.INFO, "Exit");
        return result.toString();
    }

    /**
     * Validates one attribute of the item against a simple rule and returns false when it records
     * an error. For a repeatable attribute with no multiplePosition, the whole vector is checked;
     * with a position, only that element is checked and reported under that row.
     */
    private boolean validateDataWithSimpleRule(Long formatAttrId,
            HashMap<Long, Object> formatAttrValueMap,
            Brule rule,
            CustomRepositoryItem itemData,
            Integer multiplePosition,
            Session session,
            HashMap<String, CustomFormatAttrValue> missingMap)
            throws CatalogException, ValidationStopException
    {
        logger.log(Level.INFO, "enter");
        boolean itemOk = true;
        BformatAttr formatAttr = this.getSystemMdo(itemData).getBformatAttr(formatAttrId);
        String formatAttrName = formatAttr.getName();

        String key = "F_" + String.valueOf(formatAttrId);
        CustomFormatAttrValue cfaValue = itemData.getItemMap().get(key);
        // dataObj is the typed value from formatAttrValueMap, while dataStr is the raw string from
        // the item map; the blank checks use dataStr and the type checks use dataObj.
        Object dataObj = formatAttrValueMap.get(formatAttrId);
        String dataStr = null;
        if (cfaValue != null) {
            dataStr = cfaValue.getValue();
        }

        // Only a repeatable indicator of exactly 1 counts as repeatable; null or any other value
        // is treated as single-valued.
        if (formatAttr.getRepeatableInd() != null && formatAttr.getRepeatableInd().intValue() == 1)
        {
            //repeatable attribute
            if (dataObj instanceof Vector)
            {
                if (multiplePosition == null)
                {
                    itemOk = validateRepeatableData((Vector) dataObj, rule, formatAttr, cfaValue, itemData, session, missingMap);
                }
                else
                {
                    // multiplePosition must be a valid index into the vector.
                    Object checkObj = ((Vector) dataObj).get(multiplePosition.intValue());
                    String checkStr = null;
                    if (checkObj != null)
                    {
                        // The element's own toString supplies the string for a single element, not
                        // the item map value.
                        checkStr = checkObj.toString();
                    }
                    //single value of multi-valued field
                    itemOk = validateNonRepeatableData(getRepeatableDateValue(checkObj, formatAttr), checkStr, rule, formatAttr, cfaValue, itemData, multiplePosition.intValue(), session, missingMap);
                }
            }
            else
            {
                //invalid object type. data should be a vector
                this.setError(formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.repeatable", bsession), dataStr), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrId, missingMap, itemData.getValidationLevelInd());
                itemOk = false;
            }
        }
        else
        {
            //not repeatable
            itemOk = validateNonRepeatableData(dataObj, dataStr, rule, formatAttr, cfaValue, itemData, -1, session, missingMap);
        }

        return itemOk;
    }

    /**
     * Applies one rule to a single value. row is -1 for a non-repeatable attribute, otherwise the
     * index of the element being checked, and is passed to every setError call so the error lands
     * on that element. Checks go first by operator, then by data type.
     */
    private boolean validateNonRepeatableData(Object dataObj,
            String dataStr,
            Brule rule,
            BformatAttr formatAttr,
            CustomFormatAttrValue cfaValue,
            CustomRepositoryItem itemData,
            int row,
            Session session,
            HashMap<String, CustomFormatAttrValue> missingMap)
            throws ValidationStopException
    {
        String formatAttrName = formatAttr.getName();
        // A rule with no operator cannot be evaluated, so the value is reported as failing with a
        // rule-invalid message.
        if (rule.getOperator() == null)
        {
            this.setError(row, formatAttr.getName(), cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.invalid", bsession), rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap);
            return false;
        }
        else
        {
            // Operators are matched as exact, case-sensitive strings; any other value falls
            // through to the data type checks below.
            if (rule.getOperator().equals("IS NULL"))
            {
                // Blank means null or whitespace only; "  " counts as null for both IS NULL and IS
                // NOT NULL.
                if (dataStr == null || dataStr.trim().equals(""))
                {
                    return true;
                }
                else
                {
                    this.setError(row, formatAttr.getName(), cfaValue, env.getMessageByLocale("catalog.validation.error.is.not.null", bsession), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                    return false;
                }
            }
            else if (rule.getOperator().equals("IS NOT NULL"))
            {
                if (dataStr == null || dataStr.trim().equals(""))
                {
                    this.setError(row, formatAttr.getName(), cfaValue, env.getMessageByLocale("catalog.validation.error.is.null", bsession), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                    return false;
                }
                else
                {
                    return true;
                }
            }
            else if (rule.getOperator().equals("IN"))
            {
                if (dataStr == null || dataStr.trim().equals(""))
                {
                    return true;
                }
                else
                {
                    return validateDataWithINOperator(row, dataObj, rule, formatAttr, itemData, cfaValue, missingMap);
                }
            }
            else
            {
                //other operators
                if (dataStr == null || dataStr.trim().equals(""))
                {
                    return true; //allow empty data
                }
                else
                {
                    //Validate
                    if (formatAttr.getDataType().equals("VARCHAR"))
                    {
                        return validateVarcharData(row, dataStr, rule, formatAttr.getName(), cfaValue, itemData, formatAttr, session, missingMap);
                    }
                    else if (formatAttr.getDataType().equals("INTEGER") || formatAttr.getDataType().equals("DECIMAL") || formatAttr.getDataType().equals("BIGINT") || formatAttr.getDataType().equals("CURRENCY"))
                    {
                        Double numData = null;
                        if (dataStr == null || dataStr.length() == 0)
                        {
                        }
                        else
                        {
                            try
                            {
                                // Thousands separators are stripped before parsing, so "1,234.5"
                                // becomes 1234.5. All four numeric types are parsed as Double, so
                                // an INTEGER value like "12.5" still parses here.
                                numData = Double.parseDouble(dataStr.replaceAll(",", ""));
                            }
                            catch (Exception e)
                            {
                                this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.number", bsession), dataStr), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                                return false;
                            }
                        }
                        return validateNumberData(row, numData, rule, formatAttr.getName(), cfaValue, itemData, formatAttr, session, missingMap);
                    }
                    else if (formatAttr.getDataType().equals("DATE"))
                    {
                        // A DATE value must already be a Date in the value map; a string is not
                        // parsed and is reported as not a date. The true flag below marks
                        // date-only, while DATETIME and TIMESTAMP pass false.
                        Date obj = null;
                        if (dataObj != null)
                        {
                            if (!(dataObj instanceof Date))
                            {
                                this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.date", bsession), dataStr), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                                return false;
                            }
                            obj = (Date) dataObj;
                        }
                        return validateTimeStampData(row, obj, rule, formatAttr.getName(), cfaValue, itemData, true, formatAttr.getFormatAttrId(), missingMap);
                    }
                    else if (formatAttr.getDataType().equals("DATETIME") || formatAttr.getDataType().equals("TIMESTAMP"))
                    {
                        Date obj = null;
                        if (dataObj != null)
                        {
                            if (!(dataObj instanceof Date))
                            {
                                this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.date", bsession), dataStr), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                                return false;
                            }
                            obj = (Date) dataObj;
                        }
                        return validateTimeStampData(row, obj, rule, formatAttr.getName(), cfaValue, itemData, false, formatAttr.getFormatAttrId(), missingMap);
                    }
                    else if (formatAttr.getDataType().equals("BOOLEAN"))
                    {
                        if (dataObj != null)
                        {
                            if (!(dataObj instanceof Boolean))
                            {
                                this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.boolean", bsession), dataStr), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
                                return false;
                            }
                        }
                        // Reached only when dataObj is null or a Boolean, so the cast cannot fail.
                        return validateBooleanData(row, (Boolean) dataObj, rule, formatAttr.getName(), cfaValue, itemData, formatAttr.getFormatAttrId(), missingMap);
                    }
                    else
                    {
                        //other type as varchar
                        return validateVarcharData(row, dataStr, rule, formatAttr.getName(), cfaValue, itemData, formatAttr, session, missingMap);
                    }
                }
            }
        }
    }

	/**
     * Validates an attribute value with the custom validation class named in the rule's value1.
     *
     * @param formatAttrId
     * @param formatAttrValueMap
     * @param rule
     * @param itemData
     * @param missingMap
     * @return
     * @throws CatalogException
     * @throws ValidationStopException
	 */
	private boolean validateDataWithCallOutRule(Long formatAttrId, 
			HashMap<Long, Object> formatAttrValueMap, Brule rule, 
			CustomRepositoryItem itemData, HashMap<String, CustomFormatAttrValue> missingMap) 
	throws  CatalogException,ValidationStopException{
		boolean itemOk = true;
		String data = null;
		BformatAttr formatAttr = this.getSystemMdo(itemData).getBformatAttr(formatAttrId);		
		String formatAttrName = formatAttr.getName();
		// Item values are keyed "F_" plus the format attribute id. For example, id 42 gives
		// "F_42".
		String key =  new StringBuilder("F_").append(String.valueOf(formatAttrId)).toString();
		CustomFormatAttrValue cfaValue = itemData.getItemMap().get(key);
		if(cfaValue != null){
			data = cfaValue.getValue();			
		}
		CustomValidationAction customValidationAction = null;
		
		String customValidationClassName = rule.getValue1();
		if (customValidationClassName == null || (customValidationClassName.trim()).equals("")){
			setError(formatAttrName, cfaValue, 
					env.getMessageByLocale("catalog.validation.error.null.custom.class.name",this.bsession), 
					rule.getName(), rule.getValidationLevelInd(),getRuleSeverity(rule), formatAttr.getFormatAttrId(), 
					missingMap,itemData.getValidationLevelInd());
			return false;
		}		

		// One instance per class name is cached and shared by every rule that names that class.
		// Its session and master detail object are set only when it is first created.
		customValidationAction = this.customRuleClassHash.get(customValidationClassName);

		if (customValidationAction == null) {
			try {
				// The class needs a public no-argument constructor and must implement
				// CustomValidationAction. Any failure, including a failed cast, is reported as
				// class not found and nothing is cached, so the next call tries again.
				Class<?> customValidationClassObj = Class.forName(customValidationClassName);
				Object customValidationClass = customValidationClassObj.newInstance();
				customValidationAction = (CustomValidationAction)customValidationClass;	
				customValidationAction.setBsession(bsession);
				customValidationAction.setMasterDetailObject(masterDetailObject);
				this.customRuleClassHash.put(customValidationClassName,customValidationAction);
			}catch(Exception e) {
				setError(formatAttrName, cfaValue, 
						MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.custom.class.not.found", this.bsession),
						customValidationClassName), rule.getName(), rule.getValidationLevelInd(),
						getRuleSeverity(rule), formatAttr.getFormatAttrId(), missingMap,itemData.getValidationLevelInd());
				return false;
			}
		}

		if(customValidationAction != null) {
			HashMap<String,String> propertyHash = null;
			// propertyHash stays null when the rule has no properties, so the custom class must
			// accept null. If two properties share a name, the later one wins.
			if(rule.getBproperties() != null) {
				propertyHash = new  HashMap<String,String>();
				Iterator<Bproperty> iter = rule.getBproperties().iterator();	
				while(iter.hasNext()){
					Bproperty prop = iter.next();
					propertyHash.put(prop.getPropertyName(), prop.getDefaultValue());
					
				}
			}
			StringBuffer errMsg = new StringBuffer();
			try {
				// The custom action fills errMsg, and that text becomes the error when it returns
				// false. A thrown exception is logged, recorded with its message and treated as a
				// failure.
				itemOk = customValidationAction.validate(rule,formatAttrName, data,itemData,propertyHash,errMsg);
				if(!itemOk) {
					setError(formatAttrName, cfaValue, 
							errMsg.toString(), rule.getName(), 
							rule.getValidationLevelInd(),getRuleSeverity(rule), 
							formatAttrId, missingMap,itemData.getValidationLevelInd());
				}
			}catch(Exception ex) {
				logger.severe( new StringBuilder( "validateDataWithCallOutRule failed:").append(ex.getMessage()).toString());
				logger.severe(LoggerUtility.getStackTrace(ex));
				setError(formatAttrName, cfaValue, 
						ex.getMessage(), rule.getName(), 
						rule.getValidationLevelInd(),getRuleSeverity(rule), 
						formatAttrId, missingMap,itemData.getValidationLevelInd());
				itemOk = false;
			}
		}

		return itemOk;		

	}

	/**
     * Validates the values of a repeatable attribute against the rule's operator.
     *
     * @param data
     * @param rule
     * @param formatAttr
     * @param cfaValue
     * @param itemData
     * @param session
     * @param missingMap
     * @return
     * @throws ValidationStopException
	 */
	private boolean validateRepeatableData(Vector<?> data, Brule rule, BformatAttr formatAttr, CustomFormatAttrValue cfaValue,
			CustomRepositoryItem itemData,Session session, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException {

		boolean itemOk = true;
		/*
		 *  Check the operator with IS NULL or IS NOT NULL
		 */
		if(rule != null && rule.getOperator() != null ) {
			// IS NULL passes when every entry is null or an empty string. A null vector passes,
			// and so does an empty one. row becomes the index of the first non-empty entry and is
			// passed to setError.
			if(rule.getOperator().equals("IS NULL")) {
				if(data == null) {
					itemOk = true;
					return itemOk;
				}
				Iterator<?> iter = data.iterator();
				int row = 0;
				while(iter.hasNext()) {
					Object fieldData = iter.next();
					if(fieldData != null && fieldData.toString().length() > 0) {
						itemOk = false;
						break;
					}
					row++;
				}
				if(itemOk == false) {
					setError(row,formatAttr.getName(), cfaValue, 
							env.getMessageByLocale("catalog.validation.error.is.not.null", this.bsession), rule.getName(), 
							rule.getValidationLevelInd(),getRuleSeverity(rule), formatAttr.getFormatAttrId(),
							missingMap,itemData.getValidationLevelInd());

				}
				return itemOk;
			}else if(rule.getOperator().equals("IS NOT NULL")) {
				int row = 0;
				if(data != null) {
					Iterator<?> iter = data.iterator();
					while(iter.hasNext()) {
						Object fieldData = iter.next();
						if(fieldData == null || fieldData.toString().length() == 0) {
							itemOk = false;
							break;
						}
						row++;
					}
				}else {
					itemOk = false;
				}
				if(itemOk == false) {
					setError(row,formatAttr.getName(), cfaValue, 
							env.getMessageByLocale("catalog.validation.error.is.null", this.bsession), rule.getName(), 
							rule.getValidationLevelInd(),getRuleSeverity(rule), formatAttr.getFormatAttrId(),
							missingMap,itemData.getValidationLevelInd());

				}
			}else {
				/*
				 * check other operators
				 */
				if(rule.getOperator().equals("IN")){
					if(data == null) {
						itemOk = true;
						return itemOk;
					}
					Iterator<?> iter = data.iterator();
					itemOk = false;
					while(iter.hasNext()) {
						Object fieldData = getRepeatableDateValue(iter.next(), formatAttr);
						if(fieldData != null && fieldData.toString().length() > 0) {
							itemOk = validateDataWithINOperator(fieldData,rule,formatAttr,itemData,cfaValue,missingMap);
							if(itemOk){
								return itemOk;
							}
						}
					}
				}else{
					// For any other operator, every non-empty entry must pass checkDataValue. The
					// check stops at the first failure, and empty entries are skipped.
					if(data !=null ){
						Iterator<?> iter = data.iterator();
						while(iter.hasNext()) {
							Object fieldData = getRepeatableDateValue(iter.next(), formatAttr);
							if(fieldData != null && fieldData.toString().length() > 0) {
								itemOk = checkDataValue(fieldData, formatAttr, cfaValue, rule,itemData,session, missingMap );	
								if(itemOk == false) {
									return itemOk;
								}
							}
						}
					}else{
						itemOk = true;
						return itemOk;
					}
				}
			}
		}
		return itemOk;
	}

	/**
	 * 
	 * This function could be used to check replacable data.
	 * @param data
	 * @param rule
	 * @param formatAttrName
	 * @param cfaValue
	 * @return
	 * @throws ValidationStopException
	 */
	private boolean validateBooleanData( Boolean data,  Brule rule, String formatAttrName,CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData,Long  formatAttrrId, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException {
		// Row -1 marks a value that is not a row of a repeatable attribute. The other row-less
		// overloads use it the same way.
		return validateBooleanData(-1, data, rule, formatAttrName, cfaValue, itemData, formatAttrrId, missingMap);
	}

	private Object validateAttrData (String val, BformatAttr formatAttrObj, CustomFormatAttrValue cfa, boolean checkTypeOnly, Long dynAssocId, String controlAttrValue, Session session, Connection conn, HashMap<String,CustomFormatAttrValue> missingMap ) 
	throws CatalogException,ValidationStopException  {
		return validateAttrData (-1L, val, formatAttrObj, cfa, checkTypeOnly, dynAssocId, controlAttrValue, conn, missingMap);
	}

	private boolean validateBooleanData(int row, Boolean data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData,Long  formatAttrrId, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException {

		boolean itemOk = true;
		if (rule == null || rule.getOperator() == null ) {
			return itemOk;
		}
		if(rule.getOperator().equals("IS TRUE")) {
			// IS TRUE and IS FALSE both fail on a null value.
			itemOk = data == null ? false : data.booleanValue();
			if(itemOk == false) {				
				setError(row, formatAttrName, cfaValue, 
						MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.true", this.bsession),
								data,rule.getValue1()),rule.getName(), 
								rule.getValidationLevelInd(), getRuleSeverity(rule), 
								formatAttrrId, missingMap,itemData.getValidationLevelInd());
			}
		}else if(rule.getOperator().equals("IS FALSE") ) {
			itemOk = data == null ? false : !data.booleanValue();
			if(itemOk == false) {
				setError(row, formatAttrName, cfaValue, 
						MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.false", this.bsession), rule.getValue1()), rule.getName(),rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrrId, missingMap,itemData.getValidationLevelInd());								
			}
		}else{
			char c = 0;
			String ruleValue1 = getRuleValue1Data(itemData, rule);
			Boolean ruleValueData = null;
			if (ruleValue1 !=null && ruleValue1.length() !=0){
				// Only the first character of the rule value counts, ignoring case. T, Y and 1
				// mean true; F, N and 0 mean false. For example, "yes" is true and "0.5" is false.
				// A null or empty rule value leaves ruleValueData null, meaning "no value".
				c = ruleValue1.toUpperCase().charAt(0);
				if(c == 'T'  || c == 'Y' || c == '1') {
					ruleValueData = new Boolean(true); 
				}else if(c == 'F' || c == 'N' || c == '0') {  					
					ruleValueData = new Boolean(false);  					
				}else {
					// This overload of setError is called without the item's validation level.
					setError(row, formatAttrName, cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.boolean", this.bsession), 
									ruleValue1,rule.getName()), 
									rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrrId, missingMap);	
					return false;
				}
			}
			/*
			 * Add logic to validate the data with Rule value1. Here "=" and "<>" only are supported.
			 */
			if(rule.getOperator().equals("=") ) {
				if(data == null){					
					if(ruleValueData == null){
						itemOk = true;
					}else{
						itemOk = false;							
					}					
				}else{
					if(ruleValueData == null){					
						itemOk = false;
					}else{
						itemOk = data.equals(ruleValueData);
					}					
				}
				if(itemOk == false){						
					setError(row, formatAttrName, cfaValue, 
								MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.boolean.not.equal", this.bsession), 
								data,ruleValue1), rule.getName(),
								rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrrId, missingMap,itemData.getValidationLevelInd());
				}
			}else if(rule.getOperator().equals("<>")){
				if(data == null){					
					if(ruleValueData == null){
						itemOk = false;
					}else{
						itemOk = true;							
					}					
				}else{
					if(ruleValueData == null){					
						itemOk = true;
					}else{
						itemOk = !data.equals(ruleValueData);
					}					
				}
				if(itemOk == false){
					setError(row, formatAttrName, cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.boolean.equal", this.bsession), 
									data,ruleValue1), rule.getName(),
									rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrrId, missingMap,itemData.getValidationLevelInd());									
				}
			}
		}
		return itemOk;
	}

	/**
	 * <pre>
	 *  This function could be used to check "IN" operator only.
	 *  First we put the rule values into a collection, then we check if data value is in the collections. 
	 * </pre>  
	 *  
	 */
	private boolean validateDataWithINOperator(Object data, Brule rule, BformatAttr formatAttrObj,CustomRepositoryItem itemData, CustomFormatAttrValue cfaValue, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException{
		return validateDataWithINOperator(-1, data, rule, formatAttrObj, itemData, cfaValue, missingMap);
	}

	private boolean validateDataWithINOperator(int row, Object data, Brule rule, BformatAttr formatAttrObj, CustomRepositoryItem itemData, CustomFormatAttrValue cfaValue, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException{

		/*		 
		 * check format attribute value whether or is in the collection 
		 */

		Collection<String> ruleValueList = this.INOperatorRuleValueHash.get(rule.getRuleId());

		// If the list cannot be loaded, an error is recorded and the null-list path below runs.
		if (ruleValueList == null){			
			try{				
				ruleValueList=loadInOperatorRuleList(rule);
			}catch(Exception e){
				setError(row, formatAttrObj.getName(), cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.load.in.role", this.bsession), rule.getValue1()), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap,itemData.getValidationLevelInd());
			}
		}	

		String ruleValue1 = getRuleValue1Data(itemData, rule);

		// With no rule list, only null data passes. Any other value fails as "not in".
		if( ruleValueList == null){
			if ( data== null){
				return true;
			}else{
				setError(row,formatAttrObj.getName(), cfaValue, 
						MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.in", this.bsession), 
								data,ruleValue1), rule.getName(), 
								rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(),
								missingMap,itemData.getValidationLevelInd());
				
				return false;
			}
		}
		String ruleValue = null;
		Iterator<?> iter = ruleValueList.iterator();
		boolean found = false;
		while(iter.hasNext()) {
			ruleValue = (String) iter.next();
			// Null data matches only a null or empty rule entry. Non-null data skips empty rule
			// entries.
			if(data == null){
				if(ruleValue == null || ruleValue.length() ==0){
					found = true; 
					break;
				}else{
					continue;
				}				
			}else{
				if(ruleValue == null || ruleValue.length() ==0){					
					continue;
				}
			}
			/*
			 * Compare the value according to the attribute data type
			 */
			if(formatAttrObj.getDataType().equalsIgnoreCase("VARCHAR")) {
				String strData = (String) data; 
				if(strData.equals(ruleValue)){
					found = true;
					break;
				}					
			}else if(formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")){
				Integer intData = (Integer)data;
				try {
					// The rule entry is parsed as a double and then truncated. For example, "7.9"
					// matches the integer 7.
					Double ruleData = new Double(ruleValue);
					if(intData.intValue() == ruleData.intValue() ) {
						found = true;
						break;
					}						
				}catch(Exception e) {						
					setError(row, formatAttrObj.getName(), cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.number", this.bsession), 
							ruleValue,rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap);
					// An entry that cannot be parsed stops the whole check with an error, even if
					// a later entry would have matched.
					return false;
				}
			}else if(formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL") || formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY")){
				Double doubleData = (Double) data;
				try {
					Double ruleData = new Double(ruleValue);
					// Double.equals is used, so "1.0" matches 1.0. It also treats NaN as equal to
					// NaN, and 0.0 as unequal to -0.0.
					if(doubleData.equals(ruleData)){
						found = true;
						break;
					}						
				}catch(Exception e) {							
					setError(row, formatAttrObj.getName(), cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.number", this.bsession), 
							ruleValue,rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap);
					return false;
				}
			}else if(formatAttrObj.getDataType().equalsIgnoreCase("DATE") || formatAttrObj.getDataType().equalsIgnoreCase("DATETIME") || formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")) { 	
				FastDateFormat dateFormat = null;
				FastDateFormat dateTimeFormat = null;
				Date dateData = null;							
				// The rule entry is parsed with the timestamp format first and then the date
				// format. The defaults are "MM/dd/yyyy HH:mm:ss" and "MM/dd/yyyy".
				dateFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.date.format",this.bsession,"MM/dd/yyyy"));
				dateTimeFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.timestamp.format",this.bsession,"MM/dd/yyyy HH:mm:ss"));
				dateData = (Date) data;
				Date ruleData = null;
				if(ruleValue.trim().equalsIgnoreCase("sysdate") || ruleValue.trim().equalsIgnoreCase(TODAY)) {
					ruleData = this.curSysDate; 	
				}else {
					try {
						ruleData = dateTimeFormat.parse(ruleValue);
					}catch(Exception e) {
						try {
							ruleData = dateFormat.parse(ruleValue);
						}catch(Exception e1) {							
							setError(row, formatAttrObj.getName(), cfaValue, 
									MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.date", this.bsession),
									ruleValue,rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap);
							return false;	
						}						
					}
				}
				// Date.equals compares the exact millisecond instant. A date with no time part
				// matches only a rule date at midnight.
				if(dateData.equals(ruleData)) {
					found = true;
					break;
				}			

			}else if(formatAttrObj.getDataType().equalsIgnoreCase("BIGINT")){

				BigInteger intData = (BigInteger)data;
				try {
					BigInteger ruleData = new BigInteger(ruleValue);
					if(intData.equals(ruleData)) {
						found = true;
						break;
					}					
				}catch(Exception e) {						
					setError(row, formatAttrObj.getName(), cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.number", this.bsession), 
									ruleValue,rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap);
					return false;
				}
			}else if(formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN")) {

				Boolean booleanData = (Boolean)data;
				Boolean ruleData = null;

				// The rule entry is read by its first character with the same T/Y/1 and F/N/0 rule
				// as validateBooleanData. The loop has already skipped empty entries, so charAt(0)
				// is reached only on non-empty text.
				char  c = ruleValue.toUpperCase().charAt(0);
				if(c == 'T'  || c == 'Y' || c == '1') {
					ruleData = new Boolean(true); 
				}else if(c == 'F' || c == 'N' || c == '0') {  					
					ruleData = new Boolean(false);  					
				}else {

					setError(row, formatAttrObj.getName(), cfaValue, 
							MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.boolean", this.bsession), 
									ruleValue,rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(), missingMap);
					return false;					
				}

				if(booleanData.equals(ruleData)){
					found = true;
					break;
				}

			}

		}

		// A data type that no branch handles never matches, so any non-null value of that type
		// fails here. A null value is shown as an empty string in the message.
		if(found == false){
			// set error
			setError(row,formatAttrObj.getName(), cfaValue, 
					MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.in", this.bsession), 
							data == null ? "" : data.toString(),ruleValue1), rule.getName(), 
							rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrObj.getFormatAttrId(),
							missingMap, itemData.getValidationLevelInd());
		}

		return found;
	}

	/**
	 * Delegates with row -1.
	 */
	private boolean validateNumberData(Double data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, BformatAttr ruleApplyAttr, Session session, HashMap<String,CustomFormatAttrValue> missingMap) throws ValidationStopException {
		return validateNumberData(-1, data, rule, formatAttrName, cfaValue, itemData, ruleApplyAttr, session, missingMap);
	}

	private boolean validateNumberData(int row, Double data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, BformatAttr ruleApplyAttr, Session session, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException {
		/********************************************************************
		 * <p>
		 * Use this method to validate number data against the rule.
		 * </p>
		 ********************************************************************
		 ********************************************************************
		 * @param row
		 *            is the row the number is in for display
		 * @param data
		 *            is the data input for validation
		 * @param rule
		 *            is the user rule to validate the data with
		 * @param formatAttrName
		 *            is the attribute name for error display
		 ********************************************************************
		 * @return true valid as defined by the rule or false value not valid
		 *         as defined by the rule
		 ********************************************************************
		 * @throws ValidationStopException
		 *             is for critical errors to allow the user and system
		 *             administrator to determine the cause and correct any
		 *             problems in a timely manner.
		 ********************************************************************
		 *******************************************************************/
		boolean itemOk = true;
		// A missing rule or operator, and any operator not listed below, leaves itemOk true, so
		// the value passes.
		if ( null != rule && null != rule.getOperator()) {
			String ruleValue1 = getRuleValue1Data(itemData, rule);
			Double numRuleValue = null; 
			// A null or empty rule value leaves numRuleValue null. Each operator then decides how
			// a missing value is handled.
			if(null != ruleValue1 && ruleValue1.length()!= 0){
				try{
					// Double.valueOf trims surrounding whitespace and accepts forms such as "1e3"
					// (1000.0), "NaN" and "Infinity".
					numRuleValue = Double.valueOf(ruleValue1);			
				}catch(Exception e){
					// A rule value that is not numeric stops validation for this rule before any
					// operator runs.
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.number", bsession), ruleValue1, rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap);
					return false;
				}
			}
			if (rule.getOperator().equals("=")) {
				if(null == data){
					// With "=", two missing values count as equal. A value on only one side fails.
					if(null == numRuleValue){
						itemOk = true;
					}else{
						itemOk = false;
					}
				}else if(null == numRuleValue){
					itemOk = false;
				}else{
					// This compares primitives, so 0.0 equals -0.0, and a NaN on either side never
					// matches.
					itemOk = (data.doubleValue() == numRuleValue.doubleValue());
				}
				if (!itemOk){
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.equal", bsession), data, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<>")) {
				if(null == data){
					// With "<>", two missing values count as equal and fail. A value on only one
					// side passes.
					if(null == numRuleValue){
						itemOk = false;
					}else{
						itemOk = true;
					}
				}else if(null == numRuleValue){
					itemOk = true;
				}else{
					itemOk = (data.doubleValue() != numRuleValue.doubleValue());
				}
				if (!itemOk){					
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.equal", bsession), ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<")) {
				// The ordering operators fail whenever either side is missing.
				if(null == data || null == numRuleValue){
					itemOk = false;
				}else{
					itemOk = (data < numRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.less", bsession), data, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<=")) {
				if(null == data || null == numRuleValue){
					itemOk = false;
				}else{
					itemOk = (data <= numRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.less.or.equal", bsession), data, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals(">")) {
				if(null == data || null == numRuleValue){
					itemOk = false;
				}else{
					itemOk = (data > numRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.greater", bsession), data, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals(">=")) {
				if(null == data || null == numRuleValue){
					itemOk = false;
				}else{
					itemOk = (data >= numRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.greater.or.equal", bsession), data, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("BETWEEN")) {
				// The second bound is only read here. It is not cached.
				String ruleValue2 = getRuleValue2Data(itemData, rule);
				if(null == data || null == numRuleValue){
					itemOk = false;
				}else{
					try{
						// A null or non-numeric second bound throws and takes the catch below,
						// which reports a rule error.
						Double numRuleValue2 = Double.valueOf(ruleValue2);
						// The bounds may be given in either order, and both ends are inclusive.
						// For example, values 10 and 5 accept anything from 5.0 to 10.0.
						if(numRuleValue <= numRuleValue2){
							itemOk = (data >= numRuleValue && data <= numRuleValue2);
						}else{
							itemOk = (data >= numRuleValue2 && data <= numRuleValue);
						}
					}catch(Exception e){
						this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.number", bsession), ruleValue2, rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap);
						return false;
					}
				} 
				if (!itemOk){	
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.between", bsession), data, ruleValue1, ruleValue2), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("UNIQUE")) {
				try{
					// UNIQUE checks the raw stored string, not the parsed number. A null value is
					// checked as "".
					String dataStr = "";
					if(null != cfaValue && null != cfaValue.getValue()){
						dataStr = cfaValue.getValue();
					}
					// The facade decides uniqueness across the repository for this attribute and
					// item context.
					itemOk = repDataFacade.isUniqueAttrData(dataStr, ruleApplyAttr, itemData, masterDetailObject, this.bsession);
					if (!itemOk){
						this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.unique", bsession), ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
					}
				}catch (CatalogException e){
					// A failed lookup counts as not unique, but it gets its own message so it can
					// be told apart from a real duplicate.
					itemOk = false;
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.unique.check", bsession), ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(), missingMap, itemData.getValidationLevelInd());
				}
			} 
		}
		return itemOk;
	}

	private boolean validateTimeStampData(Date data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, boolean ignoreTime, Long formatAttrid, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException {
		// Row -1 is passed when the value has no display row.
		return this.validateTimeStampData(-1, data, rule, formatAttrName, cfaValue, itemData, ignoreTime, formatAttrid, missingMap);
	}

	private boolean validateTimeStampData(int row, Date data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, boolean ignoreTime, Long formatAttrid, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException {
		/********************************************************************
		 * <p>
		 * Use this method to validate timestamp data against the rule. Note: a
		 * date only can be specified.
		 * </p>
		 ********************************************************************
		 ********************************************************************
		 * @param row
		 *            is the row the value is in for display
		 * @param data
		 *            is the data input for validation
		 * @param rule
		 *            is the user rule to validate the data with
		 * @param formatAttrName
		 *            is the attribute name for error display
		 ********************************************************************
		 * @return true valid as defined by the rule or false value not valid
		 *         as defined by the rule
		 ********************************************************************
		 * @throws ValidationStopException
		 *             is for critical errors to allow the user and system
		 *             administrator to determine the cause and correct any
		 *             problems in a timely manner.
		 ********************************************************************
		 *******************************************************************/
		boolean itemOk = true;
		// Both patterns are read for each call from the session locale, falling back to the
		// defaults shown.
		FastDateFormat dateFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.date.format", 
				this.bsession, "MM/dd/yyyy"));
		FastDateFormat dateTimeFormat = FastDateFormat.getInstance(env.getMessageByLocale("epim.input.timestamp.format", 
				this.bsession, "MM/dd/yyyy HH:mm:ss"));

		if ( null != rule && null != rule.getOperator()) {
			String attrVal = "";
			// The raw attribute text is kept only for error messages. It may still be null if the
			// value itself is null.
			if(null != cfaValue){
				attrVal = cfaValue.getValue();
			}
			
			Date dateRuleValue = null;
			String ruleValue1 = getRuleValue1Data(itemData, rule);
			if(null != ruleValue1 && ruleValue1.length() != 0){
				try{
					// The cache is read only when the first rule value has no object id. A value
					// resolved through an object is parsed again on every call.
					if(rule.getValue1ObjectId() == null){ 
					   dateRuleValue = timeStampRuleValueHash.get(rule.getRuleId());
					}
					if(dateRuleValue == null){
						if (ruleValue1.trim().equalsIgnoreCase("sysdate") || ruleValue1.trim().equalsIgnoreCase(TODAY)){ 
							dateRuleValue = curSysDate;
						}else{
	                        // A full timestamp pattern is tried first. A value without a time part
	                        // fails it, and the catch below retries with the date-only pattern,
	                        // giving midnight of that day.
	                        dateRuleValue = dateTimeFormat.parse(ruleValue1);
						}
						// The sysdate and TODAY results are cached as well, so later checks of the
						// same rule reuse curSysDate.
						timeStampRuleValueHash.put(rule.getRuleId(), dateRuleValue);
					}
				}catch(Exception e){
					 try{
						 dateRuleValue = dateFormat.parse(ruleValue1);
						 timeStampRuleValueHash.put(rule.getRuleId(), dateRuleValue); 
					 }catch (Exception e1){
						 // The rule value fits neither pattern. This is reported as a rule
						 // problem, not an item problem, and the operator checks are skipped.
						 this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.date", bsession), ruleValue1, rule.getName()), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap);
						 return false;
					 }
				}
			}
			if(ignoreTime){
				if(null != data){
					try {
						// Formatting and then parsing with the date-only pattern drops the time of
						// day. Both sides are cut to midnight, so "=" and the other operators
						// compare whole days only.
						Date newdata = dateFormat.parse(dateFormat.format(data));
						data = newdata;
					} catch (ParseException e) {
						// Keep the original value
					}
				}
		
				if(null != dateRuleValue){
					try {
						Date newdata = dateFormat.parse(dateFormat.format(dateRuleValue));
						dateRuleValue = newdata;
					} catch (ParseException e) {
						// Keep the original value
					}
				}
			}
			if (rule.getOperator().equals("=")) {
				if(null == data){
					if(null == dateRuleValue){
						itemOk = true;
					}else{
						itemOk = false;
					}
				}else{
					// A value present against a missing rule date fails, because Date.equals(null)
					// is false.
					itemOk = data.equals(dateRuleValue);
				}
				if (!itemOk){	
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.equal", bsession), attrVal, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<>")) {
				if(null == data){
					if(null == dateRuleValue){
						itemOk = false;
					}else{
						itemOk = true;
					}
				}else{
					// A value present against a missing rule date passes.
					itemOk = !data.equals(dateRuleValue);
				}
				if (!itemOk){				
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.equal", bsession), ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<")) {
				// The ordering operators fail whenever either side is missing.
				if(null == data || null == dateRuleValue){
					itemOk = false; //if either is null, the check fails
				}else{
					itemOk = data.before(dateRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.less", bsession), attrVal, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("<=")) {
				if(null == data || null == dateRuleValue){
					itemOk = false; //if either is null, the check fails
				}else{
					itemOk = (data.before(dateRuleValue) || data.equals(dateRuleValue));
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.less.or.equal", bsession), attrVal, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals(">")) {
				if(null == data || null == dateRuleValue){
					itemOk = false; //if either is null, the check fails
				}else{
					itemOk = data.after(dateRuleValue);
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.greater", bsession), attrVal, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals(">=")) {
				if(null == data || null == dateRuleValue){
					itemOk = false; //if either is null, the check fails
				}else{
					itemOk = (data.after(dateRuleValue) || data.equals(dateRuleValue));
				}
				if (!itemOk){		
					this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.greater.or.equal", bsession), attrVal, ruleValue1), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
				}
			}else if (rule.getOperator().equals("BETWEEN")) {
				// BETWEEN fails without reading the second bound if the value or the first bound
				// is missing.
				if(null == data || null == dateRuleValue){
					itemOk = false;
				}else{
					Date dateRuleValue2 = null;
					String ruleValue2 = getRuleValue2Data(itemData, rule);
					try{
						// The upper-bound cache is read only when the second rule value has no
						// object id, as for the first value.
						if(rule.getValue2ObjectId() == null){
							dateRuleValue2 = timeStampRuleValueHash2.get(rule.getRuleId());
						}
						if(dateRuleValue2 == null){
							if (ruleValue2.trim().equalsIgnoreCase("sysdate") || ruleValue2.trim().equalsIgnoreCase(TODAY)){ 
							   dateRuleValue2 = curSysDate;
							}else if(ruleValue2!= null){
								dateRuleValue2 = dateTimeFormat.parse(ruleValue2);
							}
							timeStampRuleValueHash2.put(rule.getRuleId(), dateRuleValue2);
						}
					}catch(Exception e){
						try{
							 dateRuleValue2 = dateFormat.parse(ruleValue2);
							 timeStampRuleValueHash2.put(rule.getRuleId(), dateRuleValue2);
						}catch (Exception e1){
							 this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.rule.not.date", bsession), ruleValue2, rule.getName()), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap,itemData.getValidationLevelInd());
							 return false;
						}						
					}
					// A second bound that could not be resolved fails the item instead of raising
					// a rule error.
					if(null == dateRuleValue2){
						itemOk = false;
					}else{ 
						// The upper bound is cut to the day here, because it was not loaded when
						// the other values were truncated above.
						if(ignoreTime){
							try {
								Date newdata = dateFormat.parse(dateFormat.format(dateRuleValue2));
								dateRuleValue2 = newdata;
							} catch (ParseException e) {
								// Keep the original value
							}
						}
						// The bounds may be given in either order. Both ends are inclusive through
						// the equals checks.
						if(dateRuleValue.before(dateRuleValue2)){
							itemOk = ((data.after(dateRuleValue) && data.before(dateRuleValue2)) || (data.equals(dateRuleValue) || data.equals(dateRuleValue2)));			
						}else{
							itemOk = ((data.after(dateRuleValue2) && data.before(dateRuleValue)) || (data.equals(dateRuleValue) || data.equals(dateRuleValue2)));			
						}
					}
					if (!itemOk){	
						this.setError(row, formatAttrName, cfaValue, MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.not.between", bsession), attrVal, ruleValue1, ruleValue2), rule.getName(), rule.getValidationLevelInd(), getRuleSeverity(rule), formatAttrid, missingMap, itemData.getValidationLevelInd());
					}
				}
			} 
		}
		return itemOk;
	}

	private boolean validateVarcharData(String data, Brule rule, String formatAttrName, CustomFormatAttrValue cfaValue, CustomRepositoryItem itemData, BformatAttr ruleApplyAttr, Session session, HashMap<String, CustomFormatAttrValue> missingMap) throws ValidationStopException {
		// Row -1 is passed when the value has no display row.
		return this.validateVarcharData(-1, data, rule, formatAttrName, cfaValue, itemData, ruleApplyAttr, session, missingMap);
	}

	/**
	 * Checks one VARCHAR value against one rule and records an error through setError when it
	 * fails. A null rule or operator, or an operator not listed here, always passes.
	 */
	private boolean validateVarcharData(int row, String data, Brule rule,
			String formatAttrName, CustomFormatAttrValue cfaValue,
			CustomRepositoryItem itemData, BformatAttr ruleApplyAttr,
			Session session, HashMap<String, CustomFormatAttrValue> missingMap)
			throws ValidationStopException {
		boolean itemOk = true;

		if (rule == null || rule.getOperator() == null) {
			return itemOk;
		}
		String msgData = getMsgData(data);
		String ruleValue1 = getRuleValue1Data(itemData, rule);
		String ruleValue2 = getRuleValue2Data(itemData, rule);

		// Two nulls count as equal. A null value never equals a non-null rule value.
		if (rule.getOperator().equals("=")) {
			if (data == null) {
				if (ruleValue1 == null) {
					itemOk = true;
				} else {
					itemOk = false;
				}
			} else {
				itemOk = data.equals(ruleValue1);
			}

			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.equal", bsession),
								msgData, ruleValue1),
						rule.getName(), rule.getValidationLevelInd(),
						getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(),
						missingMap, itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("<>")) {
			// The exact inverse of "=": null against null fails, and null against a non-null rule
			// value passes.
			if (data == null) {
				if (ruleValue1 == null) {
					itemOk = false;
				} else {
					itemOk = true;
				}
			} else {
				itemOk = !data.equals(ruleValue1);
			}

			if (!itemOk) {
				setError(row,
						formatAttrName,
						cfaValue,
						MessageHelper.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.equal", bsession),
								ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("<")) {
			// String.compareTo compares by UTF-16 code unit, not numerically, so "10" is less than
			// "9".
			if (data.compareTo(ruleValue1) < 0)
				itemOk = true;
			else
				itemOk = false;

			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.less", bsession),
								msgData, ruleValue1),
						rule.getName(), rule.getValidationLevelInd(),
						getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(),
						missingMap, itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("<=")) {

			if (data.compareTo(ruleValue1) <= 0)
				itemOk = true;
			else
				itemOk = false;
			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.less.or.equal",
								bsession), msgData, ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals(">")) {
			if (data.compareTo(ruleValue1) > 0)
				itemOk = true;
			else
				itemOk = false;
			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.greater",
								bsession), msgData, ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals(">=")) {
			if (data.compareTo(ruleValue1) >= 0)
				itemOk = true;
			else
				itemOk = false;
			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.greater.or.equal",
								bsession), msgData, ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("BETWEEN")) {
			// Inclusive at both ends, in the same string order: "B" is between "A" and "C", and so
			// are "A" and "C" themselves.
			if (ruleValue1.compareTo(data) <= 0
					&& ruleValue2.compareTo(data) >= 0)
				itemOk = true;
			else
				itemOk = false;
			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.between",
								bsession), msgData, ruleValue1, ruleValue2),
						rule.getName(), rule.getValidationLevelInd(),
						getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(),
						missingMap, itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("LIKE")) {
			// Substring containment with no wildcards: "ABC" matches "XABCY". An empty rule value
			// matches any non-null value.
			if (data == null) {
				if (ruleValue1 == null) {
					itemOk = true;
				} else {
					itemOk = false;
				}
			} else if (ruleValue1 == null) {
				itemOk = false;
			} else {
				itemOk = false;
				int ruleValueLen = ruleValue1.length();
				int dataLen = data.length();

				// The loop offsets stop at dataLen - ruleValueLen, so the rule text never runs
				// past the end of the value.
				if (ruleValueLen <= dataLen) {
					for (int i = 0; i <= dataLen - ruleValueLen; i++) {
						String subStr = data.substring(i);
						if (subStr.startsWith(ruleValue1)) {
							itemOk = true;
							break;
						}
					}
				}
			}
			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.like", bsession),
								ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("UNIQUE")) {
			// The uniqueness lookup goes through the repository facade for this item and
			// master-detail object.
			try {
				itemOk = repDataFacade.isUniqueAttrData(data, ruleApplyAttr,
						itemData, masterDetailObject, bsession);
				if (!itemOk) {
					setError(row, formatAttrName, cfaValue, MessageHelper
							.formatMessage(env.getMessageByLocale(
									"catalog.validation.error.not.unique",
									bsession), ruleValue1), rule.getName(),
							rule.getValidationLevelInd(),
							getRuleSeverity(rule),
							ruleApplyAttr.getFormatAttrId(), missingMap,
							itemData.getValidationLevelInd());
				}
			} catch (CatalogException rue) {
				// A failed lookup counts as not unique, but is reported with its own message so it
				// reads differently from a real duplicate.
				itemOk = false;
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.unique.check",
								bsession), ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		}	
		return itemOk;
	}

	/**
	 * Item fields are keyed "F_" plus the attribute id, so id 42 is "F_42". Returns null when the
	 * key is absent or its entry is null.
	 */
	protected String getItemDataVal(long attrKey, CustomRepositoryItem itemData) {
		String retVal = null;
		String key = "F_" + String.valueOf(attrKey);
		if (itemData.getItemMap().containsKey(key)) {
			CustomFormatAttrValue cfa = itemData
					.getItemMap().get(key);
			if (cfa != null)
				retVal = cfa.getValue();
		}
		return retVal;
	}

	/**
	 * A rule value that references another attribute wins over the constant value1. It is read
	 * from the same item, and is null when that field is absent.
	 */
	private static String getRuleValue1Data(CustomRepositoryItem itemData,
			Brule rule) {
		String value = null;

		if (rule.getValue1ObjectId() != null) {
			String key = "F_" + String.valueOf(rule.getValue1ObjectId());
			CustomFormatAttrValue cfaValue = itemData
					.getItemMap().get(key);
			if (cfaValue != null)
				value = cfaValue.getValue();
		} else { // constant
			value = rule.getValue1();
		}

		return value;
	}

	private static String getRuleValue2Data(CustomRepositoryItem itemData,
			Brule rule) {
		String value = null;

		if (rule.getValue2ObjectId() != null) {
			String key = "F_" + String.valueOf(rule.getValue2ObjectId());
			CustomFormatAttrValue cfaValue = itemData
					.getItemMap().get(key);
			if (cfaValue != null)
				value = cfaValue.getValue();
		} else { // constant
			value = rule.getValue2();
		}

		return value;
	}

	/**
	 * Same lookup as for rule values, applied to a condition's first operand.
	 */
	private static String getConditionValue1Data(CustomRepositoryItem itemData,
			Bcondition condition) {
		String value = null;

		if (condition.getValue1ObjectId() != null) {
			String key = "F_" + String.valueOf(condition.getValue1ObjectId());
			CustomFormatAttrValue cfaValue = itemData
					.getItemMap().get(key);
			if (cfaValue != null)
				value = cfaValue.getValue();
		} else { // constant
			value = condition.getValue1();
		}

		return value;
	}

	private static String getConditionValue2Data(CustomRepositoryItem itemData,
			Bcondition condition) {
		String value = null;

		if (condition.getValue2ObjectId() != null) {
			String key = "F_" + String.valueOf(condition.getValue2ObjectId());
			CustomFormatAttrValue cfaValue = itemData
					.getItemMap().get(key);
			if (cfaValue != null)
				value = cfaValue.getValue();
		} else { // constant
			value = condition.getValue2();
		}

		return value;
	}

	/**
	 * Parses value1 as a comma-separated list with double-quote text qualifiers, then caches it
	 * under the rule id. A null parse result is stored as an empty list, so the cache never holds
	 * null. A later call for the same rule replaces the entry.
	 */
	private Collection<String> loadInOperatorRuleList(Brule rule)
			throws Exception {
		String escapeTextQualifier = "\"";
		Collection<String> ruleStrList = StringUtils.getListFromCSV(
				rule.getValue1(), escapeTextQualifier, ",");
		if (ruleStrList == null) {
			ruleStrList = new ArrayList<String>();
		}
		INOperatorRuleValueHash.put(rule.getRuleId(), ruleStrList);

		return ruleStrList;
	}

	/**
	 * Condition counterpart of loadInOperatorRuleList, cached under the condition id.
	 */
	private Collection<String> loadInOperatorConditionList(Bcondition condition)
			throws Exception {
		String escapeTextQualifier = "\"";
		Collection<String> conditionStrList = StringUtils.getListFromCSV(
				condition.getValue1(), escapeTextQualifier, ",");
		if (conditionStrList == null) {
			conditionStrList = new ArrayList<String>();
		}
		this.INOperatorConditionValueHash.put(condition.getConditionId(),
				conditionStrList);

		return conditionStrList;
	}

	/**
	 * Dispatches on the attribute's data type, ignoring case. fieldData must already have the
	 * matching Java type, or the cast throws ClassCastException. Any type not listed passes.
	 */
	private boolean checkDataValue(Object fieldData, BformatAttr formatAttrObj,
			CustomFormatAttrValue cfaValue, Brule rule,
			CustomRepositoryItem itemData, Session session,
			HashMap<String, CustomFormatAttrValue> missingMap)
			throws ValidationStopException {
		boolean itemOk = true;

		if (formatAttrObj.getDataType().equalsIgnoreCase("VARCHAR")) {

			String strData = (String) fieldData;
			itemOk = validateVarcharData(strData, rule, formatAttrObj
					.getName(), cfaValue, itemData, formatAttrObj, session,
					missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")) {
			// INTEGER and BIGINT are widened to Double through their string form. BIGINT values
			// above 2^53 can lose precision.
			Integer intData = (Integer) fieldData;
			Double data = new Double(intData.toString());

			itemOk = validateNumberData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, formatAttrObj, session, missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL")
				|| formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY")) {

			Double data = (Double) fieldData;
			itemOk = validateNumberData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, formatAttrObj, session, missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("DATE")
				|| formatAttrObj.getDataType().equalsIgnoreCase("DATETIME")
				|| formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")) {

			// DATE, DATETIME and TIMESTAMP all reach this branch with the flag set to true.
			Date data = (Date) fieldData;
			itemOk = validateTimeStampData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, true, formatAttrObj.getFormatAttrId(),
					missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("DATE")) {

			Date data = (Date) fieldData;
			itemOk = validateTimeStampData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, false, formatAttrObj.getFormatAttrId(),
					missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("BIGINT")) {
			BigInteger intData = (BigInteger) fieldData;
			Double data = new Double(intData.toString());

			itemOk = validateNumberData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, formatAttrObj, session, missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN")) {

			Boolean data = (Boolean) fieldData;
			itemOk = validateBooleanData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, formatAttrObj.getFormatAttrId(),
					missingMap);
		}
		return itemOk;
	}

	public boolean isStopValidation() {
		return stopValidation;
	}

	/**
	 * A false argument always clears the flag. A true argument sets it only when
	 * validation.error.stop is configured with a value whose first character, once lowercased,
	 * matches one of the accepted characters.
	 */
	public void setStopValidation(boolean stopValidation) {
		this.stopValidation = false;

		if (stopValidation) {
			if (validationStop != null && validationStop.length() > 0) {
				char c = validationStop.toLowerCase().charAt(0);
				if ((c == '1') || (c == 'y') || (c == 'N'))
					this.stopValidation = true;
			}
		}
	}

	/**
	 * Only updates an entry that already exists. It never adds a missing field to the item.
	 */
	protected void setItemDataVal(String val, long attrKey,
			CustomRepositoryItem itemData) {
		String key = "F_" + String.valueOf(attrKey);
		if (itemData.getItemMap().containsKey(key)) {
			CustomFormatAttrValue cfa = itemData
					.getItemMap().get(key);
			if (cfa != null) {
				cfa.setValue(val);
			}
		}
	}

	/**
	 * Applies one rule to every attribute it maps. Each mapping's conditions are checked first. A
	 * failed condition with no message text skips that attribute without recording an error.
	 * Returns true if at least one attribute was normalized.
	 */
	private boolean normalizingItemWithRule(CustomRepositoryItem itemData,
			Brule rule, HashMap<Long, Object> normalizationAttrHash,
			Session session, Connection conn,
			HashMap<String, CustomFormatAttrValue> missingMap) throws Exception {

		logger.log(Level.INFO, "rule: [" + rule.getRuleId() + " - "
				+ rule.getName() + "]");

		long errorCounter = 0;
		StringBuffer errMsg = new StringBuffer();

		boolean itemChanged = false;
		// conditions are checked against the item as it was before normalization
		CustomRepositoryItem unchangedItemData = new CustomRepositoryItem(
				itemData);

		if (rule.getBruleMappings() != null) {
			Iterator<BruleMapping> mappingIter = rule.getBruleMappings()
					.iterator();
			while (mappingIter.hasNext()) {
				BruleMapping mapping = mappingIter.next();
				Long formatAttrId = mapping.getObjectId();

				// The attribute definition comes from the item's system MDO, so the mapping's
				// object id must exist there.
				BformatAttr formatAttrObj = getSystemMdo(itemData)
						.getBformatAttr(formatAttrId);
				boolean conditionResult = this.checkConditions(formatAttrObj,
						normalizationAttrHash, true, rule, unchangedItemData,
						errMsg, null, session, conn, missingMap);

				if (!conditionResult) {
					if (errMsg.length() != 0) {
						logger.log(Level.INFO,
								"error in checking condition:["
										+ errMsg.toString() + "]");

						BformatAttr formatAttr = getSystemMdo(itemData).getBformatAttr(
								formatAttrId);
						String formatAttrName = formatAttr.getName();
						String key = "F_" + String.valueOf(formatAttrId);
						CustomFormatAttrValue cfaValue = itemData
								.getItemMap().get(key);
						setError(formatAttrName, cfaValue, errMsg.toString(),
								rule.getName(), rule.getValidationLevelInd(),
								getRuleSeverity(rule), formatAttrId, missingMap,
								itemData.getValidationLevelInd());
						errorCounter++;
					}
				} else {
					// Perform Normalization
					if (rule.getRuleTypeCode() != null
							&& rule.getRuleTypeCode().equals("9")) {
						boolean setResult = normalizeData(formatAttrId, rule,
								itemData, null, missingMap);
						if (setResult) {
							itemChanged = true;
							if (null != normalizationAttrHash) {
								// Normalized attributes are removed from normalizationAttrHash, so
								// callers can see which attributes are still pending.
								normalizationAttrHash.remove(formatAttrId);
							}
						} else
							errorCounter++;
					}
				}
			}
		}

		return itemChanged;
	}

	/**
	 * Writes the rule's update value into the item. Returns true whenever the write completes,
	 * even if the value did not actually change.
	 */
	private boolean normalizeData(Long formatAttrId, Brule rule,
			CustomRepositoryItem itemData, Integer multiplePosition,
			HashMap<String, CustomFormatAttrValue> missingMap) throws Exception {
		logger.log(Level.INFO, "enter");
		boolean itemChanged = false;

		BformatAttr formatAttr = getSystemMdo(itemData).getBformatAttr(formatAttrId);
		String formatAttrName = formatAttr.getName();
		String key = "F_" + String.valueOf(formatAttrId);

		CustomFormatAttrValue cfaValue = itemData
				.getItemMap().get(key);
		String dataStr = null;
		if (cfaValue != null)
			dataStr = cfaValue.getValue();
		else {
			cfaValue = new CustomFormatAttrValue(key, "");
			itemData.getItemMap().put(key, cfaValue);
		}

		try {
			// For a repeatable attribute with a given position, the whole value is replaced, the
			// same as a non-repeatable one.
			if (formatAttr.getRepeatableInd()!=null && (formatAttr.getRepeatableInd().intValue() == 1)) {
				if (multiplePosition == null)
					// normalize all positions for a field;
					normalizeRepeatableData(rule, formatAttr, cfaValue);
				else
					// normalize the position: multiplePosition for a field
					normalizeNonRepeatableData(rule, cfaValue);

				itemChanged = true;
			} else {
				normalizeNonRepeatableData(rule, cfaValue);
				itemChanged = true;
			}
		} catch (Exception e) {
			// Any exception during normalization is recorded as an error carrying the value from
			// before the change, and the method returns false.
			setError(formatAttrName, cfaValue, MessageHelper.formatMessage(
					env.getMessageByLocale(
							"catalog.normalization.error.change.value",
							bsession), dataStr), rule.getName(), rule
					.getValidationLevelInd(), getRuleSeverity(rule),
					formatAttrId, missingMap, itemData.getValidationLevelInd());
			itemChanged = false;
		}

		return itemChanged;
	}

	/**
	 * Overwrites the whole value with the rule's update value. A null cfaValue is ignored.
	 */
	private static void normalizeNonRepeatableData(Brule rule,
			CustomFormatAttrValue cfaValue) throws Exception {
		if (cfaValue != null)
			cfaValue.setValue(rule.getUpdateValue());

	}

	private static void normalizeRepeatableData(Brule rule,
			BformatAttr formatAttr, CustomFormatAttrValue cfaValue)
			throws Exception {

		if (cfaValue == null)
			return;

		String newValue = null;
		String seperator = formatAttr.getRepeatSeparator();
		// With no separator or no value, the whole value is treated as a single item.
		if (seperator == null || seperator.length() == 0
				|| cfaValue.getValue() == null) {
			normalizeNonRepeatableData(rule, cfaValue);
			return;
		}

		// Pattern.quote makes the separator literal, so "|" or "." are not treated as regex.
		// Trailing empty items are dropped by split.
		String itemList[] = cfaValue.getValue().split(Pattern.quote(seperator));
		// Every item is replaced by the rule's update value, so only the item count is kept. For
		// example, "a;b;c" with separator ";" and update "X" becomes "X;X;X".
		for (int i = 0; i < itemList.length; i++) {
			if (newValue == null) {
				newValue = rule.getUpdateValue();
			} else {
				newValue += formatAttr.getRepeatSeparator()
						+ rule.getUpdateValue();
			}
		}

		cfaValue.setValue(newValue);
	}

	private String getMsgData(String data)	{
		String msgData=data;
		if (data.length() > minDataLengthForMsg)	{
			// Data longer than the limit is cut so the message stays exactly at the limit. With
			// 20, that is 17 characters plus "...". Data must not be null.
			msgData = data.substring(0,(minDataLengthForMsg-3)) + "...";
		}
		return msgData;
	}	

	// Calculation
	protected boolean doCalculate(BformatAttr formatAttr,
			java.util.HashMap<Long, Object> formatAttrValueMap, Brule rule,
			CustomRepositoryItem itemData, HashMap<String, CustomFormatAttrValue> missingMap)
			throws Exception {
		// Item values are keyed by "F_" followed by the format attribute id.
		String itemDataKey = "F_" + formatAttr.getFormatAttrId().toString();
		CustomFormatAttrValue cfa = itemData
				.getItemMap().get(itemDataKey);
		if (cfa == null)
			cfa = new CustomFormatAttrValue(itemDataKey, "");
		// Pick off the variables
		String formulaString = rule.getValue1();
		if (formulaString == null
				|| formulaString.length() == 0) {
			setError(
					formatAttr,
					itemData,
					env
							.getMessageByLocale(
									"catalog.validation.error.calculation.formula.undefined",
									bsession), rule.getName(), rule
							.getValidationLevelInd(), getRuleSeverity(rule),
					missingMap);
			return false;
		}

		// Taking out variable names enclosed in [] or {}
		StringBuffer expression = new StringBuffer();
		StringBuffer variableName = new StringBuffer();
		boolean useA = true; // if true, we are parsing formula code
		// ie. numbers and special chars. If not, we are parsing variables
		boolean getCodeSetDescriptionValue = false; // true will grab the
		// description field for
		// the value

		char[] formaulaCharArray = formulaString.toCharArray();
		for (int i = 0; i < formaulaCharArray.length; i++) {
			// A name in [] is replaced by the raw attribute value. A name in {} is replaced by
			// that attribute's code set description.
			if (formaulaCharArray[i] == '[' || formaulaCharArray[i] == '{') {
				useA = false;
				if (formaulaCharArray[i] == '{') {
					getCodeSetDescriptionValue = true;
				}
			} else if (formaulaCharArray[i] == ']'
					|| formaulaCharArray[i] == '}') {
				logger.fine("Variable name: " + variableName.toString());
				String variableValue = itemData
						.getDataByFormatAttrName(variableName.toString());
				if (getCodeSetDescriptionValue) {
					variableValue = itemData
							.getCodeSetDescriptionDataByFormatAttrName(variableName
									.toString(), bsession);
				}
				getCodeSetDescriptionValue = false;

				logger.fine("Variable value: " + variableValue);
				// A missing variable value fails the whole calculation. No partial expression is
				// evaluated.
				if (variableValue == null) {
					logger.fine("'" + variableName.toString()
							+ "' is empty");
					setError(
							formatAttr,
							itemData,

							MessageHelper
									.formatMessage(
											env
													.getMessageByLocale(
															"catalog.validation.error.calculation.variable.invalid",
															bsession),
											variableName.toString()), rule
									.getName(), rule.getValidationLevelInd(),
							getRuleSeverity(rule), missingMap);
					return false;
				}
				Double variableValueDbl = null;
				try {
					variableValueDbl = Double.valueOf(variableValue);
					logger.fine("Data in attribute '" + variableValue
							+ "' is " + variableValueDbl);
				} catch (Exception e) {
					logger
							.fine("Data in attribute '" + variableValue
									+ "' is not a number");
					setError(
							formatAttr,
							itemData,

							MessageHelper
									.formatMessage(
											env
													.getMessageByLocale(
															"catalog.validation.error.calculation.data.invalid",
															bsession),
											variableValue, variableName
													.toString()), rule
									.getName(), rule.getValidationLevelInd(),
							getRuleSeverity(rule), missingMap);
					return false;
				}
				if (variableValueDbl != null && variableValueDbl< 0) {
					// The parser has no unary minus, so a negative value is wrapped as a
					// subtraction from zero. For example, "-2.5" becomes "(0-2.5)", which still
					// evaluates correctly next to other operators.
					expression.append("(0" + variableValue + ")");
				} else {
					expression.append(variableValue);
				}

				useA = true; // turn flag back on
				variableName = new StringBuffer(); // reset the variableName buffer
			} else {
				if (useA) {
					expression.append(formaulaCharArray[i]);
				} else {
					variableName.append(formaulaCharArray[i]);
				}
			}
		}
		// Filter the formula to just numbers and operators
		StringBuffer fresult = new StringBuffer();
		// Spaces are dropped. Any character other than a digit, '.', an operator or a parenthesis
		// fails the rule, including letters left over from variable values.
		for (int i = 0; i < expression.length(); i++) {
			char c = expression.charAt(i);
			if (c == ' ')
				continue;
			else if (('0' <= c && c <= '9') || c == '.' || c == '+' || c == '-'
					|| c == '*' || c == '/' || c == '^' || c == '('
					|| c == ')') {
				fresult.append(c);
			} else {
				setError(formatAttr, itemData, MessageHelper
						.formatMessage(
								env
										.getMessageByLocale(
												"catalog.validation.error.calculation.formula.invalid",
												bsession), String.valueOf(c)),
						rule.getName(), rule.getValidationLevelInd(),
						getRuleSeverity(rule), missingMap);
				return false;
			}
		}

		logger.fine("Parsed Formula:\r\n\t " + fresult.toString());

		// Tokenize to handle numbers larger than one digit
		Vector<String> tokenList = new Vector<String>();
		String numbers = "";
		// Consecutive digits and dots form one number token. For example, "12.5*3" becomes "12.5",
		// "*", "3".
		for (int i = 0; i < fresult.length(); i++) {
			char c = fresult.charAt(i);
			if (isNumber(c)) {
				numbers = new String(numbers + c);
			} else {
				if (!numbers.equals("")) {
					tokenList.add(numbers);
					numbers = new String("");
				}
				tokenList.add(String.valueOf(c));
			}
		}
		if (!numbers.equals("")) {
			tokenList.add(numbers);
		}

		Vector<String> formulaRPN = new Vector<String>();
		Stack<String> stack = new Stack<String>();
		for (int i = 0; i < tokenList.size(); i++) {
			char character = tokenList.get(i).charAt(0);
			if (isNumber(character)) {
				formulaRPN.add(tokenList.get(i));
			} else {
				if (character != '(' && character != ')') {
					// Operators of equal precedence are popped before the new one is pushed, so
					// every operator, including '^', is left-associative. For example, 2^3^2
					// evaluates as 64. '(' has precedence 0, so it is never popped here.
					while (stack.size() != 0
							&& getPrecedence(stack.peek().charAt(0)) >= getPrecedence(character)) {
						formulaRPN.add(stack.pop());
					}
					stack.push(String.valueOf(character));
				}
				if (character == '(') {
					stack.push("(");
				}
				// A ')' pops operators back to the matching '('. A ')' with no '(' drains the
				// stack. A '(' that is never closed stays until the final drain and only reaches
				// the RPN if present there.
				if (character == ')' && !stack.empty()) {
					while (stack.peek().charAt(0) != '(') {
						formulaRPN.add(stack.pop());
						if (stack.empty()) {
							break;
						}
					}
					if (!stack.empty() && stack.peek().charAt(0) == '(') {
						stack.pop();
					}
				}
			}
		}
		while (!stack.empty()) {
			formulaRPN.add(stack.pop());
		}

		logger.fine("ReversePolish Formula:\r\n\t");
		for (Iterator<String> iter = formulaRPN.iterator(); iter.hasNext();) {
			String element = iter.next();
			logger.fine(element + " ");
		}
		logger.fine("");
		double calculatedValue = compute(formulaRPN);
		logger.fine("calculatedValue after computation is = " + calculatedValue);
		
		long paddingScaleValue = 0;
		paddingScaleValue = formatAttr.getAttributeScale();
		logger.fine("paddingScaleValue after computation is = " + paddingScaleValue);
		// new BigDecimal(double) takes the exact binary value before rounding half-up to the
		// attribute scale. For example, 2.675 at scale 2 gives 2.67. A division by zero yields
		// Infinity or NaN, which this constructor rejects with NumberFormatException.
		BigDecimal bigDecimal = new BigDecimal(calculatedValue);
		bigDecimal = bigDecimal.setScale((int) paddingScaleValue, BigDecimal.ROUND_HALF_UP);	
		logger.fine("bigDecimal after computation is = " + bigDecimal);
		
		// The rounded result is stored twice: as a Double for later calculations and as the plain
		// string of the BigDecimal on the item value.
		formatAttrValueMap.put(formatAttr
				.getFormatAttrId(), new Double(
				bigDecimal.doubleValue()));
		cfa.setValue(String.valueOf(bigDecimal));

		return true;
	}

	private static boolean isNumber(char c) {
		if (('0' <= c && c <= '9') || c == '.') {
			return true;
		} else {
			return false;
		}
	}

	private static int getPrecedence(char c) {
		int pri = 0;
		if (c == '=')
			pri = 1;
		else if (c == '+' || c == '-')
			pri = 2;
		else if (c == '*' || c == '/')
			pri = 3;
		else if (c == '^')
			pri = 4;
		return pri;
	}

	private static double compute(Vector<String> formulaRPN) throws Exception {
		Stack<String> stack = new Stack<String>();
		for (int i = 0; i < formulaRPN.size(); i++) {
			String element = formulaRPN.get(i);
			if (isNumber(element.charAt(0))) {
				stack.push(element);
			} else {
				// The first pop is the right-hand operand, so the arguments are passed in swapped
				// order. For example, RPN "8 2 /" gives 8 / 2 = 4, not 0.25. A malformed formula
				// with too few operands makes pop throw EmptyStackException.
				String operand1 = stack.pop();
				String operand2 = stack.pop();
				double tempResult = calculationOperation(operand2,
						operand1, element);
				stack.push(Double.toString(tempResult));
			}
		}
		return Double.parseDouble(stack.pop());
	}

	private static double calculationOperation(String input1,
			String input2, String function) {
		double operand1 = 0;
		double operand2 = 0;
		double result = 0;

		if (input1.equals("e")) {
			operand1 = Math.E;
		} else if (input1.equals("pi")) {
			operand1 = Math.PI;
		} else {
			operand1 = Double.parseDouble(input1);
		}

		if (input2.equals("e")) {
			operand2 = Math.E;
		} else if (input2.equals("pi")) {
			operand2 = Math.PI;
		} else {
			operand2 = Double.parseDouble(input2);
		}

		logger.fine("\tCalculationOperation: " + operand1 + function + operand2);

		if (function.equals("+")) {
			result = operand1 + operand2;
		} else if (function.equals("-")) {
			result = operand1 - operand2;
		} else if (function.equals("*")) {
			result = operand1 * operand2;
		} else if (function.equals("/")) {
			result = operand1 / operand2;
		} else if (function.equals("^")) {
			result = Math.pow(operand1, operand2);
		}
		logger.fine(" = " + result);
		return result;
	}

	private BcodeSetDetail lookUpCodeSetDetailInHashMapXX(Long codeSetId,
			String ctrlAttrVal, Bsession bsession1, Session session)
			throws Exception {
		BcodeSetDetail csd = null;
		// During a job, only the job's shared map is consulted, and a miss returns null. Outside a
		// job, the profile facade is queried directly.
		if (validationHistoryVO != null) {
			HashMap<Long, HashMap<String, BcodeSetDetail>> map = ValidationJobSetting
					.getInstance().getCodeSetDetailLookupMap(
							validationHistoryVO.getBjob().getJobId());
			if (map != null) {
				HashMap<String, BcodeSetDetail> csdMap = map
						.get(codeSetId);
				if (csdMap != null) {
					csd = csdMap.get(ctrlAttrVal);
				}
			}
		} else {
			csd = ProfileFacade.getInstance().getCodeSetDetail(codeSetId,
					ctrlAttrVal, bsession1);
		}
		return csd;
	}

	private void putCodeSetDetailInHashMap(Long codeSetId,
			BcodeSetDetail csd) throws Exception {
		// put code set detail into the job's shared lookup map
		if (validationHistoryVO != null) {
			ValidationJobSetting.getInstance().addToCodeSetDetailLookupMap(
					validationHistoryVO.getBjob().getJobId(), codeSetId,
					csd);
		}
	}

	private void putDynAssocInHashMap(BdynAssoc dynAssoc, Bsession bsession1)
			throws Exception {
		// put dynAssoc into the job's shared lookup map

		if (validationHistoryVO != null) {
			BdynAssoc da = ValidationJobSetting.getInstance().getDynAssoc(
					validationHistoryVO.getBjob().getJobId(),
					dynAssoc.getDynAssocId());
			// Only the first fetch per job and association id is stored. Later calls reuse it
			// without hitting the facade.
			if (da == null) // avoid override the exists one
			{
				// retrieve dynamic association again with log
				logger.log(
						Level.INFO,
						"retrieve Dynamic Association begin.  "
								+ String.valueOf(System.currentTimeMillis()));
				da = ProfileFacade.getNewInstance().getDynAssocLimited(
						dynAssoc.getDynAssocId(), bsession1);
				logger
						.log(Level.INFO,
								"retrieve Dynamic Association end.  "
										+ String.valueOf(System
												.currentTimeMillis()));

				// put into hashmap
				ValidationJobSetting.getInstance().addDynAssoc(
						validationHistoryVO.getBjob().getJobId(), da);
			}
		}
	}

	private BcodeSetDetail lookUpCodeSetDetail(Long codeSetId,
			String ctrlAttrVal, Bsession bsession1, Session session)
			throws Exception {
		BcodeSetDetail detailObj = null;
		try {

			OrderedHashMap<String, BcodeSetDetail> codeSetDetailMap = ProfileFacade
					.getInstance().getCodeSetDetailMap(codeSetId, false,
							bsession1);

			if (codeSetDetailMap != null) {
				detailObj = codeSetDetailMap.get(ctrlAttrVal);
				// an entry with id -999 is treated as not found
				if (detailObj != null
						&& detailObj.getCodeSetDetailId().intValue() == -999) {
					detailObj = null;
				}
			}

		} catch (Exception ex) {
			logger.log(Level.INFO,
					"Failed lookUpCodeSetDetail codeSetId = " + codeSetId
							+ " ctrlAttrVal = " + ctrlAttrVal + " Error: "
							+ ex.getMessage());
		}
		return detailObj;
	}

	/**
	 * Returns true only when the control value is non-empty, the attribute has a code set, and the
	 * value is a detail of that set.
	 */
	private boolean validateDynCtrlData(BformatAttr ctrlAttr,
			CustomFormatAttrValue ctrlAttrValObj, Bsession bsession1,
			Session session) {
		// check control attributes in linked item, if the control code is valid
		
		if (ctrlAttrValObj == null)
			return false;

		String ctrlAttrVal = ctrlAttrValObj.getValue();
		if (ctrlAttrVal == null || ctrlAttrVal.equals(""))
				return false;

		BcodeSet codeSet = ctrlAttr.getBcodeSet();
		if (codeSet == null) {
			return false;
		}

		try {
			// check if the controlling data is a valid code set

			BcodeSetDetail detailObj = lookUpCodeSetDetail(codeSet
					.getCodeSetId(), ctrlAttrVal, bsession1, session);

			if (detailObj == null)
				return false;

			else
				return true;

		} catch (Exception ex) {
			logger.severe(ex);
		}

		return false;
	}

	private HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> getDynAssocAttrMapCodeSetSubSetMap(
			Long dynAssocId, String code, Bsession bsession1, Session session)
			throws Exception {
		HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> returnMap = new HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>();

		// The code is XML-escaped before comparison, so it matches codes stored in escaped form.
		// The job path compares ignoring case.
		code = XMLUtils.substituteXmlSpecialChars(code);
		BdynAssoc dynAssoc = null;
		BdynAssocAttrMap dynAssocAttrMap = null;
		// try to retrieve from lookup map
		if (validationHistoryVO != null) {
			dynAssoc = ValidationJobSetting.getInstance().getDynAssoc(
					validationHistoryVO.getBjob().getJobId(), dynAssocId);
			if (dynAssoc != null) {
				Set<BdynAssocAttrMap> dynAssocAttrMapSet = dynAssoc
						.getBdynAssocAttrMaps();
				Iterator<BdynAssocAttrMap> dynAssocAttrMapIterator = dynAssocAttrMapSet
						.iterator();
				while (dynAssocAttrMapIterator.hasNext()) {
					ArrayList<BdynCodeSetSubset> list = new ArrayList<BdynCodeSetSubset>();
					dynAssocAttrMap = dynAssocAttrMapIterator
							.next();

					if (dynAssocAttrMap.getCodeSetDetailCode() != null
							&& dynAssocAttrMap.getCodeSetDetailCode()
									.equalsIgnoreCase(code)) {
						// find it, use it
						returnMap.put(dynAssocAttrMap, list);
					}
				}

			}

		} else {
			returnMap = ProfileFacade.getInstance().getDynCodeSetSubset(
					dynAssocId, code, bsession1, session);
		}
		// An empty result is returned as null, so callers check for null rather than emptiness.
		if (returnMap.size() > 0) {
			return returnMap;
		}
		return null;
	}

	public void validateOnLinkedItems(CustomRepositoryItem itemData,
			Session session, boolean calledFromJob) throws Exception {
		if (itemData == null)
			return;
		
		setOverAllErrInd(itemData, session, calledFromJob);
		
		// Item status updates and cleanup of the temporary preference happen only outside jobs.
		// The job handles these itself.
		if (!calledFromJob)	{			
			
			updateItemStatus(itemData, true, session);
			removeTempUserPref();
		}

	}	

	/**
	 * Severity runs from 0 (no error) to 2 (worst). An item with its own error keeps that value,
	 * and linked items are consulted only when its own indicator is 0.
	 */
	private void setOverAllErrInd(CustomRepositoryItem itemData, Session session, boolean calledFromJob) throws Exception {
		// this method is used to set itemData's overall error indicator based on 
		// its error indicator and it's linked items info
		
		// if validationUserPref is null, use itemData's hasErrorInd as overall error indicator
		
		// if hasErrorInd is ok (0), then check linked items for error indicator, use the worst error
		// indicator as value
		
		if ( itemData.getHasErrorInd() != null && itemData.getHasErrorInd().intValue() == 0)	{	
			// The preference is loaded lazily and only outside jobs. With no preference, the
			// item's own indicator is used.
			if ( validationUserPref == null && !calledFromJob)	{
				validationUserPref = getUserPrefForValidation(session);						
			}

			if ( validationUserPref == null ) {
				 itemData.setOverallErrorInd(itemData.getHasErrorInd());
				 return;
			}

			CustomRepositoryItemList itemListObj = repDataFacade.getErrorIndFromLinkedItems(
					masterDetailObject, itemData, validationUserPref, false, bsession);
			
			// No linked items means the overall indicator is 0.
			if (itemListObj == null || itemListObj.getItems() == null || itemListObj.getItems().size() == 0 )	{
				itemData.setOverallErrorInd(new Long(0));
				return;
			}
			
			int maxSeverity =0;
			boolean done = false;
			for (Iterator<CustomRepositoryItem> iter = itemListObj.getItemsCustomRepostoryItemList().iterator() ; iter.hasNext() && ! done ;)	{
				CustomRepositoryItem errIndItem =  iter.next();
				// Linked items without an error map do not affect severity.
				if(errIndItem.getErrorItemMap() == null) continue;
				for ( Iterator<HashMap<Long, Long>> itemIter = errIndItem.getErrorItemMap().values().iterator() ; itemIter.hasNext() && ! done; ){	
					HashMap<Long, Long> errHash = itemIter.next();
					if (errHash != null) {
						for (Iterator<Long> errIter = errHash.values().iterator() ; errIter.hasNext() ; ) {
							Long errInd = errIter.next();
							if ( errInd != null )	{
								// 2 is the maximum, so scanning stops at the first 2. The break
								// ends the inner loop and done ends the outer ones.
								if ( errInd.intValue() == 2 )	{
									maxSeverity = 2;
									done = true;
									break;
								}   
								if ( errInd.intValue() > maxSeverity )	
									maxSeverity = errInd.intValue();
							}
						}
					}
				}
			}
			itemData.setOverallErrorInd(new Long(maxSeverity));
		}	else	{
			itemData.setOverallErrorInd(itemData.getHasErrorInd());
		}
	}

	/**
	 * Returns null when there is no pub context, no root node, or a root with neither a child nor
	 * parent links, so callers must handle the case where no preference is built.
	 */
	private BuserPreference getUserPrefForValidation(Session session) throws Exception  {
		BpubContext pubContext = pubFacade.getPubContextByTypeCodeAndRepoId(new Long(101L), 
				masterDetailObject.getMasterRepository().getRepositoryId(), bsession, session);
		if (pubContext == null) return null;

		// retrieve the pub
		PubRepLinkrelNode rootNode = pubUtil.setupPubRepLinkrelNode(pubContext, bsession);

		if (rootNode == null) return null;

		if (rootNode.getChildNode() == null 
				&& (
						rootNode.getParentLinkNodeList() == null
						|| rootNode.getParentLinkNodeList().size() == 0 
						) 
				) {
			return null;
		}

		// create user preference object
		BuserPreference userPref = pubUtil.convertExportTemplateToUserPref(rootNode, false, null, null, false, bsession);

		if (userPref == null) return null;

		return userPref;
	}

	/**
	 * Deletes the stored preference only when one was built.
	 */
	private void removeTempUserPref() throws Exception {
		if (validationUserPref != null) {
			userPreferenceFacade.deleteUserPreference(validationUserPref.getUserPreferenceId(), bsession);
		}

	}

	/**
	 * The static map is shared by all validators and filled on first use. It is reloaded whenever
	 * it is empty, so an empty list from the facade means a lookup on every call.
	 */
	private static LinkedHashMap<Long, BformatAttr> getStateFormatAttrMap() {
		if (stateFormatAttrMap == null || stateFormatAttrMap.size() == 0) {
			if (stateFormatAttrMap == null) {
				stateFormatAttrMap = new LinkedHashMap<Long, BformatAttr>();
			}

			ArrayList<BformatAttr> stateFormatAttrList = RepositoryDataFacade.getInstance().getItemStateFormatAttrList();

			for (BformatAttr fa : stateFormatAttrList) {
				stateFormatAttrMap.put(fa.getFormatAttrId(), fa);
			}
		}

		return stateFormatAttrMap;

	}

	/**
	 * ID is an identity column, so it numbers rows as they are inserted and gives the ranges used
	 * by the status update. ITEM_ID is the primary key, so each item can have only one status row.
	 */
	private String constructCreateTempTableSQL(String tmpTableName) throws Exception {
		String identityStr = DataAccessHelper.getTableIdentitySQL();
		String sql = "CREATE TABLE " + tmpTableName + " (ID BIGINT "+ identityStr + " NOT NULL,";

		String itemCol = "ITEM_ID";
		String errCol = "HAS_ERROR_IND";
		

		sql += itemCol + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL";

		// add has error column
		sql += ", " + errCol + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";

		
		sql += ", " + errCol + "_1 " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		sql += ", " + errCol + "_2 " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		sql += ", " + errCol + "_3 " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		sql += ", " + errCol + "_4 " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		sql += ", " + errCol + "_5 " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";

		
		// add overall error column
		sql += ", " + ("OVERALL_ERROR_IND") + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		sql += ", " + ("VALIDATION_LEVEL_IND") + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		
		
		sql += ", " + "IS_DUPLICATE" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NULL";
		
		
		sql += ", PRIMARY KEY (" + itemCol + "))";

		return sql;
	}

	/**
	 * create a tmp table in database to store item validation statuses
	 * 
	 * @return
	 * @throws Exception
	 */
	private String createStatusTempTable(Long jobId) throws Exception {
		String tableName = null;
		
		PreparedStatement stmt = null;
		Connection conn = null;
		boolean connSupplied = false;
		try {
			// Attempt to use the connection from the existing session/thread
			conn = DataAccessHelper.getCurrentConnection();
			if (conn != null) {
				connSupplied = true;
			}
			else {
				conn = DataAccessManager.getPooledDBConnection();
			}

			// The table name depends only on the job id, so a rerun of the same job reuses the
			// name, for example Validation_TMP_42.
			tableName = "Validation_TMP_" + jobId;

			// Dropping first clears a table left behind by an earlier run. Any failure is ignored
			// because the table may not exist. Only PostgreSQL gets IF EXISTS.
			try {
				String ifExistsStr = "";

				if (DataAccessHelper.isPostgreSQL) {
					ifExistsStr = " IF EXISTS ";
				}

				stmt = conn.prepareStatement("DROP TABLE " + ifExistsStr + tableName);
				stmt.execute();
				stmt.close();
				conn.commit();
			}
			catch (Exception ex) {
				// table doesn't exist, OK
			}

			// create the table
			String sql = constructCreateTempTableSQL(tableName);

			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
			conn.commit();

			// create index on ID
			String idxSuffix = "_";
			// The index name carries the job id, for example val_tmp_idx1_42, so indexes of
			// different jobs do not clash. A null job id uses the bulk-validation appendix
			// instead.
			if (jobId != null)
			{
				idxSuffix += jobId.intValue();
			}
			else
			{//perform bulk validation; use appendix string
				idxSuffix += getBulkValTableAppendix(conn);
			}

			String idxName = "val_tmp_idx1" + idxSuffix;
			
			// The index on id supports the range predicate in the status update.
			sql = "create index " + idxName + " on " + tableName + "(" + "id" + ")";
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
			conn.commit();

		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (Exception ex) {
			}
			try {
				if (!connSupplied && conn != null) {
					conn.close();
				}
			}
			catch (Exception ex) {
			}
		}

		return tableName;

	}

	/**
	 * Does nothing when the item carries no insert statement. Otherwise each item's row is
	 * committed on the item's own connection as soon as it is inserted.
	 */
	private void insertStatusToTmpTable(CustomRepositoryItem item) throws Exception {
		if (item.getStatusTmpInsertSt() == null) return;

		try {

			// Bind order must match the placeholders of the item's insert statement. IS_DUPLICATE
			// is bound before VALIDATION_LEVEL_IND, the reverse of the order in which the columns
			// are created.
			int idx = 1;

			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getItemId());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd());

			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd1());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd2());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd3());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd4());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getHasErrorInd5());

			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getOverallErrorInd());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getIsDuplicate());
			setStatementParam(item.getStatusTmpInsertSt(), idx++, item.getValidationLevelInd());

			item.getStatusTmpInsertSt().execute();

			item.getStatusTmpInsertConn().commit();
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Null is bound as INTEGER even though the columns are BIGINT.
	 */
	private void setStatementParam(PreparedStatement st, int colNum, Long obj) throws Exception{
		if (obj == null) {
			st.setNull(colNum, java.sql.Types.INTEGER);
		} else {
			st.setLong(colNum, obj);
		}
	}

	private void updateStatusFromTmpTable(Long userId) throws Exception {
		long startMillis = System.currentTimeMillis();

		PreparedStatement st = null;
		ResultSet countRs = null;
		Connection conn = null;
		boolean connSupplied = false;

		if (statusTmpTableName == null) return;

		try {
			// Attempt to use the connection from the existing session/thread
			conn = DataAccessHelper.getCurrentConnection();
			if (conn != null) {
				connSupplied = true;
			}
			else {
				conn = DataAccessManager.getPooledDBConnection();
			}


			// get how many rows
			String countQuery = "select count(*) from " + statusTmpTableName;
			st = conn.prepareStatement(countQuery);
			countRs = st.executeQuery();
			countRs.next();
			int totalRow = countRs.getInt(1);
			countRs.close();
			st.close();


			// loop through the tmp table
			int blockSize = 2000;// it means each time, we update this many rows
			boolean done = false;
			int start = 0;
			int end = blockSize;

			// Must parse as an integer; a missing or non-numeric value fails the update before any
			// row is touched.
			int numRowsPerCommit = Integer.parseInt(env.getConfig("dsn.syncData.rows.per.plt.commit"));


			int numLoops = 0;

			// One timestamp is taken before the loop so that every updated item gets the same
			// LAST_UPDATE_DATETIME.
			Timestamp currentDate = new Timestamp(System.currentTimeMillis());

			// set up sql

			String sql = "UPDATE B_MASTER_REPOSITORY_ITEM set ";

			if (DataAccessHelper.isSQLServer) {
				// update B_MASTER_REPOSITORY_ITEM set
				// B_MASTER_REPOSITORY_ITEM.column_name = t.column_name
				// from B_MASTER_REPOSITORY_ITEM, tmpTable t where
				// B_MASTER_REPOSITORY_ITEM.ITEM_ID = t.ITEM_ID
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND") + "=t." + ("HAS_ERROR_IND") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND_1") + "=t." + ("HAS_ERROR_IND_1") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND_2") + "=t." + ("HAS_ERROR_IND_2") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND_3") + "=t." + ("HAS_ERROR_IND_3") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND_4") + "=t." + ("HAS_ERROR_IND_4") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("HAS_ERROR_IND_5") + "=t." + ("HAS_ERROR_IND_5") + ",";
				
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("OVERALL_ERROR_IND") + "=t." + ("OVERALL_ERROR_IND") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("VALIDATION_LEVEL_IND") + "=t." + ("VALIDATION_LEVEL_IND") + ",";
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("IS_DUPLICATE") + "=t." + ("IS_DUPLICATE") + ","; 
				
									
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("LAST_UPDATE_BY") + "=" + userId + ","; 
				sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("LAST_UPDATE_DATETIME") + "=?" + ""; 

				sql += " from " + "B_MASTER_REPOSITORY_ITEM" + ", " + statusTmpTableName + " t"
						+ " where ";
			}
			else if (DataAccessHelper.isPostgreSQL)
			{
				//update B_MASTER_REPOSITORY_ITEM
				//set column1 = t.column1,
				//column2 = t.column2
				//from tmpTable t
				//where B_MASTER_REPOSITORY_ITEM.ITEM_ID = t.ITEM_ID;
				sql +=  ("HAS_ERROR_IND") + "=t." + ("HAS_ERROR_IND") + ",";
				sql +=  ("HAS_ERROR_IND_1") + "=t." + ("HAS_ERROR_IND_1") + ",";
				sql +=  ("HAS_ERROR_IND_2") + "=t." + ("HAS_ERROR_IND_2") + ",";
				sql +=  ("HAS_ERROR_IND_3") + "=t." + ("HAS_ERROR_IND_3") + ",";
				sql +=  ("HAS_ERROR_IND_4") + "=t." + ("HAS_ERROR_IND_4") + ",";
				sql +=  ("HAS_ERROR_IND_5") + "=t." + ("HAS_ERROR_IND_5") + ",";
				
				sql +=  ("OVERALL_ERROR_IND") + "=t." + ("OVERALL_ERROR_IND") + ",";
				sql +=  ("VALIDATION_LEVEL_IND") + "=t." + ("VALIDATION_LEVEL_IND") + ",";
				sql +=  ("IS_DUPLICATE") + "=t." + ("IS_DUPLICATE") + ",";
				
				sql +=  ("LAST_UPDATE_BY") + "=" + userId + ",";
				sql +=  ("LAST_UPDATE_DATETIME") + "=?";
				sql += " from " + statusTmpTableName + " t"
						+ " where ";
			}

			sql +=  "B_MASTER_REPOSITORY_ITEM" + "." + ("ITEM_ID") + "=t." + ("ITEM_ID") +  " and (t.id>=? and t.id<?) ";



			st = conn.prepareStatement(sql);


			long loopStartMillis = System.currentTimeMillis();

			writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Inialized Update item status from temp table  in " + (loopStartMillis - startMillis) + " ms.");

			// Each pass only queues one range in the batch. The batch runs and commits every
			// numRowsPerCommit passes, and the call after the loop sends whatever is left.
			while (!done) {
				long rangeStartMillis = System.currentTimeMillis();

				numLoops++;

				// Parameter 1 is always LAST_UPDATE_DATETIME and 2 and 3 are the range bounds,
				// because both dialect branches put their placeholders in this order.
				st.setTimestamp(1, currentDate);
				st.setLong(2, start);
				st.setLong(3, end);
				st.addBatch();

				// execute the multi-row command
				if (numLoops >= numRowsPerCommit) {
					executeBatchWithRetry(st);
					conn.commit();
					numLoops = 0;
				}

				writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Update item status from temp table " + start + " - " + end + " in " + (System.currentTimeMillis() - rangeStartMillis) + " ms.");


				// prepare next loop
				start = end;
				end = end + blockSize;

				// The test is strictly greater, so when totalRow is an exact multiple of blockSize
				// one extra range is still queued.
				if (start > totalRow) done = true;



			}


			// execute any remaining rows
			executeBatchWithRetry(st);
			conn.commit();

			writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Update item status executeBatch() in " + (System.currentTimeMillis() - loopStartMillis) + " ms.");

		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			try {
				if (countRs != null) {
					countRs.close();
				}
			}
			catch (Exception ex) {
			}

			try {
				if (st != null) {
					st.close();
				}
			}
			catch (Exception ex) {
			}
			try {
				if (!connSupplied && conn != null) {
					conn.close();
				}
			}
			catch (Exception ex) {
			}
		}
	}

	private void executeBatchWithRetry(PreparedStatement st) throws Exception {
		DBRetryInfo retry = new DBRetryInfo(logger);
		
		do {
			retry.clear();
			executeBatchWithRetry(st, retry);
			if (!retry.isLastRetry()) {
				// wait for a while, interval is computed by
				// executeBatchWithRetry()
				logger.info("Database deadlocked, retry executeBatch");

				Thread.sleep(retry.getInterval());
			}

		} while (!retry.isLastRetry());
		
	}

	/**
	 * DBRetryInfo classifies the exception and then it is rethrown to the caller unchanged.
	 */
	private void executeBatchWithRetry(PreparedStatement st, DBRetryInfo retry) throws Exception {
		try {
			st.executeBatch();
		}
		catch (Exception ex) {
			retry.isRetryNeeded(ex, "executeBatchWithRetry");

			logger.fine("ERROR: executeBatchWithRetry: exception: " + ex.getMessage());

			throw ex;
		}
	}

	private void deleteStatusTempTable() throws Exception {
		long startMillis = System.currentTimeMillis();

		// Nothing to drop when no status table was created.
		if (statusTmpTableName == null) return;

		PreparedStatement stmt = null;
		Connection conn = null;
		boolean connSupplied = false;
		try {
			// Attempt to use the connection from the existing session/thread
			conn = DataAccessHelper.getCurrentConnection();
			if (conn != null) {
				connSupplied = true;
			}
			else {
				conn = DataAccessManager.getPooledDBConnection();
			}

			// A failed drop is ignored because the table may already be gone.
			try {
				String ifExistsStr = "";

				if (DataAccessHelper.isPostgreSQL) {
					ifExistsStr = " IF EXISTS ";
				}

				stmt = conn.prepareStatement("DROP TABLE " + ifExistsStr + statusTmpTableName);
				stmt.execute();
				conn.commit();
			}
			catch (Exception ex) {
				// table doesn't exist, OK
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (Exception ex) {
			}
			try {
				if (!connSupplied && conn != null) {
					conn.close();
				}
			}
			catch (Exception ex) {
			}
		}
		
		writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Delete Status TempTable in " + (System.currentTimeMillis() - startMillis) + " ms.");
	}

	protected  class LogHolder {
		ArrayList<Long> times = new ArrayList<Long>();
		String id = "";
		Date startTime = null;
		Date endTime = null;

		public LogHolder() {
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public ArrayList<Long> getTimes() {
			return times;
		}

		/**
		 * Null durations are not stored but still move the time window. startTime is fixed on the
		 * first call and endTime moves on every call.
		 */
		public void setTimes(Long ms) {
			if (ms != null) {
				times.add(ms);
			}

			if (startTime == null) {
				startTime = Calendar.getInstance().getTime();
			}

			endTime = Calendar.getInstance().getTime();

		}

		public Date getStartTime() {
			return startTime;
		}

		public Date getEndTime() {
			return endTime;
		}

		/**
		 * min starts at Long.MAX_VALUE only when there are times, so an empty list reports 0
		 * rather than that value. With times 10, 20 and 40 the result is Average 23.333, Min 10,
		 * Max 40, Sum 70, Count 3.
		 */
		public String getTimeCounts() {

			long max = 0, min = times.isEmpty() ? 0 : Long.MAX_VALUE, sum = 0;
			long count = times.size();

			for (Long t : times) {
				sum += t;

				if (t > max) {
					max = t;
				}

				if (t < min) {
					min = t;
				}

			}

			// For an empty list this is a float 0/0, which gives NaN.
			float avgF = ((float) sum / (float) count);

			return "Average: " + decimalFormat.format(avgF) + ", Min: " + min + ", Max: " + max + ", Sum: " + sum + ", Count: " + count;
		}

		/**
		 * startTime and endTime are set only by setTimes, so it must be called at least once
		 * before this.
		 */
		public String getMessage() {

			String message = MessageHelper.formatMessage("{0} started at {1} and ended at {2} for total time of {3} ms.", id, loggerDF.format(startTime), loggerDF.format(endTime), String.valueOf(endTime.getTime() - startTime.getTime()));

			if (times == null || times.size() == 0 || times.size() == 1) {
				message = message + "";
			}

			message = message + "\r\n\t\t";
			message = message + getTimeCounts();

			return message;
		}

	}
 }
