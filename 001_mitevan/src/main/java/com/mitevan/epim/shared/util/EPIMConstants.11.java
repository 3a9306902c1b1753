package com.mitevan.epim.shared.util;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class EPIMConstants {

    /**
     * Capability ids run from 21 to 55 and every value is distinct. Each *_HEADER id comes just
     * before the ids of its group, for example MIGRATION_HEADER 27 before MIGRATE_IN, MIGRATE_OUT
     * and MIGRATE_EPX_USERS (28 to 30). No constant here has the value 53, so a loop over the
     * range meets one id with no name.
     */
    static public final int EPIM_CAPABILITIES_NAVIGATOR_USERS_GROUPS_HEADER = 21;
    static public final int EPIM_CAPABILITIES_NAVIGATOR_USERS = 22;
    static public final int EPIM_CAPABILITIES_NAVIGATOR_GROUPS = 23; 
    static public final int EPIM_CAPABILITIES_NAVIGATOR_SECURITY_FILTERS_HEADER = 24; 
    static public final int EPIM_CAPABILITIES_NAVIGATOR_ATTR_SECURITY_FILTERS = 25; 
    static public final int EPIM_CAPABILITIES_NAVIGATOR_RECORD_SECURITY_FILTERS = 26; 
    static public final int EPIM_CAPABILITIES_NAVIGATOR_MIGRATION_HEADER = 27;
    static public final int EPIM_CAPABILITIES_NAVIGATOR_MIGRATE_IN = 28;
    static public final int EPIM_CAPABILITIES_NAVIGATOR_MIGRATE_OUT = 29;
    static public final int EPIM_CAPABILITIES_NAVIGATOR_MIGRATE_EPX_USERS = 30;
    static public final int EPIM_CAPABILITIES_NAVIGATOR_SYSTEM_HEADER = 31;
    static public final int EPIM_CAPABILITIES_NAVIGATOR_LOG_LEVEL_SETTINGS = 32;         
    static public final int EPIM_CAPABILITIES_NAVIGATOR_DATA_CACHE = 33; 
    static public final int EPIM_CAPABILITIES_NAVIGATOR_TRANSMISSION_OPTIONS = 34;
    static public final int EPIM_CAPABILITIES_NAVIGATOR_PROPERTIES = 35; 
    static public final int EPIM_CAPABILITIES_NAVIGATOR_ABOUT = 36; 
    static public final int EPIM_CAPABILITIES_IMPORT_AND_EXPORT_HEADER = 37;   
    static public final int EPIM_CAPABILITIES_IMPORT = 38;
    static public final int EPIM_CAPABILITIES_EXPORT = 39;
    static public final int EPIM_CAPABILITIES_STYLE_MAPS = 40;
    static public final int EPIM_CAPABILITIES_ASSETS_HEADER = 41;    
    static public final int EPIM_CAPABILITIES_ASSET_EXPLORER = 42;
    static public final int EPIM_CAPABILITIES_MEDIA_EXPLORER = 43;
    static public final int EPIM_CAPABILITIES_REPORTS_HEADER = 44;  
    static public final int EPIM_CAPABILITIES_REPORT_STATUS = 45;
    static public final int EPIM_CAPABILITIES_REPORT_IMAGE = 46;   
    static public final int EPIM_CAPABILITIES_REPORT_LINKS = 47;  
    static public final int EPIM_CAPABILITIES_REPORT_CUSTOM = 48;
    static public final int EPIM_CAPABILITIES_CODE_SETS = 49;
    static public final int EPIM_CAPABILITIES_TAXONOMY = 50;
    static public final int EPIM_CAPABILITIES_HIERARCHY = 51;       
    static public final int EPIM_CAPABILITIES_MODEL_CONFIGURATION_HEADER = 52; 
    static public final int EPIM_CAPABILITIES_JOB_MONITOR = 54;  
    static public final int EPIM_CAPABILITIES_WORKSPACE = 55;  
    
    /**
     * Capability type codes 1 to 4 form their own number space. They do not overlap the capability
     * ids 21 to 55, and the two should not be stored in the same field.
     */
    static public final int EPIM_CAPABILITIES_TYPE_01 = 1;
    static public final int EPIM_CAPABILITIES_TYPE_02 = 2;
    static public final int EPIM_CAPABILITIES_TYPE_03 = 3;
    static public final int EPIM_CAPABILITIES_TYPE_EW2020 = 4;
    
    static public final String CODESET_DELETED_CODE_VAL_MARK = "|D|E|L|";
    
    /* ============= 
       Link general 
       ============= */ 
    // Bit values for where links should be displayed for selection
    // these values are bitwise mixed to get the final value of some field
    public static final int LINK_GENERAL_DISPLAY_FOR_USER_PREF = 0x0001;
    public static final int LINK_GENERAL_DISPLAY_FOR_SEARCH    = 0x0002;
    public static final int LINK_GENERAL_DISPLAY_FOR_IMPORT    = 0x0004;
    public static final int LINK_GENERAL_DISPLAY_FOR_EXPORT    = 0x0008;
    public static final int LINK_GENERAL_DISPLAY_FOR_REPORT    = 0x0010; 
    /**
     * 0x001f is 0x01 + 0x02 + 0x04 + 0x08 + 0x10 = 31, the union of the five flags above. A new
     * flag at 0x0020 stays outside ALL unless this value is widened to 0x003f.
     */
    public static final int LINK_GENERAL_DISPLAY_FOR_ALL       = 0x001f; 
    
    public static final long USER_PREF_TYPE_CODE_EXPORT_IMPORT_TEMPLATE = 1;
     
    // Types of linked attribute displays
    public static final int LINKED_ATTR_DISPLAY_LINK_NAME_FIRST = 1;  // display-format = (Link Name)Attribute Name
    public static final int LINKED_ATTR_DISPLAY_ATTR_NAME_FIRST = 2;  // display-format = Attribute Name(Link Name)
        
    // Behavior in cloning when copying or not of attribute value is specified
    public static final int CLONE_BEHAVIOR_DO_NOT_COPY_ATTR_VALUE = 0;
    /**
     * Plain 0/1 codes, not bit flags. Any value other than 1 does not request a copy only if
     * callers compare against COPY_ATTR_VALUE.
     */
    public static final int CLONE_BEHAVIOR_COPY_ATTR_VALUE = 1;

	/* ============= 
	   Rule Operation 
	   ============= */  
	public static final int RULE_OPERATION_BEFORE_OPEN = 0x0001; 
	/**
	 * These rule operation codes are single bits (1, 2, 4, 8), so several can be combined with |
	 * and tested with &. BEFORE_SAVE has 0x0008 even though it is listed last, so BEFORE_OPEN |
	 * BEFORE_SAVE is 0x0009. A new operation needs the next free bit, 0x0010, or it will overlap
	 * an existing one.
	 */
	public static final int RULE_OPERATION_AFTER_SAVE  = 0x0002;
	public static final int RULE_OPERATION_JOB         = 0x0004;     
	public static final int RULE_OPERATION_BEFORE_SAVE = 0x0008;  
    
	/* ============================== 
	   generate item variant properties
	   ============================== */     
	static public final String GENERATE_ITEM_VARIANT_JOB_ADDITIONAL_ATTR_COUNT = "A_ATTR_COUNT";
	/**
	 * The key and value prefixes differ only in the letter after "A_ATTR_". A startsWith test on
	 * one of them therefore never matches names built from the other.
	 */
	static public final String GENERATE_ITEM_VARIANT_JOB_ADDITIONAL_ATTR_KEY_PREFIX = "A_ATTR_K_";
	static public final String GENERATE_ITEM_VARIANT_JOB_ADDITIONAL_ATTR_VAL_PREFIX = "A_ATTR_V_"; 
	static public final String GENERATE_ITEM_VARIANT_JOB_VALIDATE_FLAG = "VALIDATE_FLAG";	
   
    /* ============= 
       API data cache 
       ============= */     
    static public final String API_DATA_CACHE_OBJ_NAME_CODE_SET               = "CODE_SET"; 
    static public final String API_DATA_CACHE_OBJ_NAME_CATEGORY_ATTR_ASSOC    = "CATEGORY_ATTR_ASSOC";   
    static public final String API_DATA_CACHE_OBJ_NAME_PROFILE_ON_CLIENT      = "PROFILE_ON_CLIENT";    
    /**
     * Unlike the three names above, this one lacks the OBJ_NAME part of the prefix, but its value
     * follows the same upper-case form.
     */
    static public final String API_DATA_CACHE_ALL_ON_CLIENT       = "ALL_ON_CLIENT";    

    static public final long DB_TABLE_COLUMN_MAX_SIZE = 1022;
    
    /* ========================================================== 
	   ObjectLanguage- messages and attributes export and import
	   ========================================================== */ 
	static public final String OBJ_LANGUAGE_COL_NAME_ENTITY_TYPE = "Entity Type";
	static public final String OBJ_LANGUAGE_COL_NAME_ENTITY_NAME = "Entity Name";
	static public final String OBJ_LANGUAGE_COL_NAME_FIELD_NAME = "Field Name";
	static public final String OBJ_LANGUAGE_COL_NAME_UUID = "UUID";
	static public final String OBJ_LANGUAGE_COL_NAME_MSG_KEY = "Message Key";
	static public final String MULTI_LANGUAGE_EXPORT_OBJ_TYPE_MSG = "Messages";  

	/**
	 * This is not final and holds null until something assigns it. All users share one array, so
	 * an element changed through it is seen everywhere.
	 */
	static public String[] OBJ_LANGUAGE_OUTPUT_HEADER_LIST;

	static public final String OBJ_LANGUAGE_ROOT_NAME = "Doc";
	static public final String OBJ_LANGUAGE_KEY_NAME = "Name";
	static public final String OBJ_LANGUAGE_KEY_DESC = "Desc";
	static public final String OBJ_LANGUAGE_KEY_TABNAME = "TabName";
	static public final String OBJ_LANGUAGE_KEY_TITLE = "Title";

	static public final String LANGUAGES_EXTENSION = "_LANGUAGES";
	/**
	 * This is not final and is null until assigned. A call on it before that throws
	 * NullPointerException.
	 */
	static public HashMap<String, String> OBJ_LANGUAGE_KEY_TAG_MAP;
	static public HashMap<String, LinkedHashMap<String, String>> OBJ_LANGUAGE_TRANSLATED_ATTR_MAP; 	 	
	
    /* ===================================/ 
	   Job_control_code
	   ================================= */
	public static final long JOB_CONTROL_CODE_PROCESS_ONLY_IF_DEPENDENT_JOB_COMPLETES = 0;  
	/**
	 * These are exclusive codes, not bits, so they are compared for equality and never combined. 0
	 * starts the job only when the dependent job completes, 1 and 2 each also accept one failure
	 * outcome, and 3 starts it whatever the outcome.
	 */
	public static final long JOB_CONTROL_CODE_PROCESS_IF_DEPENDENT_JOB_COMPLETES_OR_ERRORS = 1;
	public static final long JOB_CONTROL_CODE_PROCESS_IF_DEPENDENT_JOB_COMPLETES_OR_ABORTS = 2;  
	public static final long JOB_CONTROL_CODE_ALWAYS_START_JOB_AFTER_DEPENDENT_JOB = 3; 	
	
	/* =============================
	   Web Product Actions
	   ============================= */	
	// for web product action code
	public static final String WEB_PRODUCT_ACTION_CLONE = "CLONE";
	public static final String WEB_PRODUCT_ACTION_SPLIT = "SPLIT";
		
	/* =========================================
	   Elastic Search Server Properties Indexers
	   ========================================= */
    public static final String PROPERTY_ELASTIC_SEARCH_ENABLED = "ELASTIC_SEARCH_ENABLED";
    public static final String PROPERTY_ELASTIC_SEARCH_CLUSTERNAME = "ELASTIC_SEARCH_CLUSTERNAME";
    public static final String PROPERTY_ELASTIC_SEARCH_HOSTNAME = "ELASTIC_SEARCH_HOSTNAME";
    /**
     * The key spells out POPULATION in full, even though the constant name is shortened to POP.
     */
    public static final String PROPERTY_ELASTIC_SEARCH_POP_INTERVAL = "ELASTIC_SEARCH_POPULATION_INTERVAL";

    static public char DEFAULT_ROW_DELIMITER; 

	/* ============================================================ 
	   server property name for include children records in search 
	   ============================================================ */
	public static final String SERVER_PROPERTY_RECORD_HIERARCHY_INCLUDE_CHILDREN_SEARCH_ENABLED = "RECORD_HIERARCHY_INCLUDE_CHILDREN_SEARCH_ENABLED";
    // server property name for show 'Pending Requets' tab
	public static final String SERVER_PROPERTY_PENDING_REQUEST_TAB_IND = "PENDING_REQUEST_TAB_IND";	
    
	// Jason format for API
	public static final String JSON_DATA_FORMAT_CELL = "cell";
	public static final String JSON_DATA_FORMAT_ID = "id";
	
	// server property for Website Product Generation in Custom Processing
    public static final String PROPERTY_WEB_PROD_GEN_FUNC_TYPE = "WEB_PROD_GEN_FUNC_TYPE";
    public static final String PROPERTY_WEB_PROD_GEN_FUNC_CLONE_MAX_COUNT = "WEB_PROD_GEN_FUNC_CLONE_MAX_COUNT";
    
    /**
     * These are the three values defined for the property named by
     * PROPERTY_WEB_PROD_GEN_FUNC_TYPE. Each is a single word with no spaces, in mixed case.
     */
    public static final String WEB_PROD_GEN_FUNC_TYPE_NONE = "None";
    public static final String WEB_PROD_GEN_FUNC_TYPE_CLONE_ONLY = "CloneOnly";  
    public static final String WEB_PROD_GEN_FUNC_TYPE_CLONE_SPLIT = "CloneSplit";
    
    public static final String[][] WEB_PROD_GEN_FUNC_TYPE_CODE_KEY_LIST; 
    
	// tag names for XML file
	public static String XML_TAG_REPOSITORYS;
	public static String XML_TAG_REPOSITORY;
	public static String XML_TAG_DYN_ATTR;
	public static String XML_TAG_LINKS;  
	public static String XML_TAG_LINK;
	public static String XML_TAG_PROFILE; 
	public static String XML_TAG_DATA_MODEL;
	public static String XML_TAG_ID;
	public static String XML_TAG_PARENT_ID;
	public static String XML_TAG_PK;
	public static String XML_TAG_SEQUENCE_PIM; 
	public static String XML_TAG_PRINT_HIERARCHY;
	public static String XML_TAG_SORT;
	public static String XML_TAG_NAME;
	public static String XML_TAG_LANGUAGES;
	public static String XML_TAG_LANG;
	public static String XML_TAG_LANG_EXT; 
	public static String XML_TAG_MULTI_LANG;
	public static String XML_TAG_VALUE;
	public static String XML_TAG_DESC;
	public static String XML_TAG_VARIANTS;
	public static String XML_TAG_DEFAULT;

	/**
	 * These lists and delimiters are mutable statics with no value at declaration. Their contents
	 * depend on whatever assigns them first.
	 */
	public static String[] CODE_SET_EXPORT_FILE_TYPE_LIST;
	public static String[] CODE_SET_HIER_REPORT_FILE_TYPE_LIST;
	public static String[] CODE_SET_HIER_CODES_REPORT_FILE_TYPE_LIST; 	
	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_COMMA;
	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_PIPE;
	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_TAB;
	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_TILDA;
	public static String[] CODE_SET_IMPORT_CSV_FILE_DELIMITER_LIST;  
	public static String CODE_SET_IMPORT_TYPE_PIM_LOAD;
	public static String CODE_SET_IMPORT_TYPE_PIM_HIER;
	public static String CODE_SET_IMPORT_TYPE_PIM_HIER_WITH_CODES;
	public static String[] CODE_SET_IMPORT_TYPE_LIST;

    public static String CALL_OUT_PROPERTY_TYPE_VALIDATION;
    public static String CALL_OUT_PROPERTY_TYPE_PRESAVE;  
	public static String[] EXP_TEMPLATE_EXPORT_FILE_TYPE_LIST;
	public static String[] EXP_TEMPLATE_IMPORT_FILE_TYPE_LIST;   
 	public static String IMPORT_EXPORT_LINK_ATTR_GROUP_KEY;
	
 	public static String ATTR_GROUP_TAB_FIELD_DELIM;
	public static String DEF_ATTR_TAB_NAME; 
	
	public static String MIGRATION_OBJ_TYPE_USER; 
	public static String MIGRATION_OBJ_TYPE_GROUP;
	public static String MIGRATION_OBJ_TYPE_DATA_SOURCE; 
	public static String MIGRATION_OBJ_TYPE_SEQUENCE;	
	public static String MIGRATION_OBJ_TYPE_PROFILE;
	public static String MIGRATION_OBJ_TYPE_ASSOC_GROUP;
	public static String MIGRATION_OBJ_TYPE_CODE_SET;
	public static String MIGRATION_OBJ_TYPE_TAXONOMY;
	public static String MIGRATION_OBJ_TYPE_HIERARCHY;	
	public static String MIGRATION_OBJ_TYPE_TRANSMISSION;
	public static String MIGRATION_OBJ_TYPE_ATTR_SECURITY_FILTER; 
	public static String MIGRATION_OBJ_TYPE_RECORD_SECURITY_FILTER;	
	public static String MIGRATION_OBJ_TYPE_FILE_DEF;
	public static String MIGRATION_OBJ_TYPE_REPO;
	public static String MIGRATION_OBJ_TYPE_REPO_GROUP;	
	public static String MIGRATION_OBJ_TYPE_EXP_TEMPLATE;
	public static String MIGRATION_OBJ_TYPE_EXP_TEMPLATE_GROUP;	
	public static String MIGRATION_OBJ_TYPE_STYLE_MAP;
	public static String MIGRATION_OBJ_TYPE_STYLE_MAP_GROUP;
	public static String MIGRATION_OBJ_TYPE_HOME_CONFIG;
	public static String MIGRATION_OBJ_TYPE_IMP_TEMPLATE;

	public static final String MIGRATION_TAXONOMY_ENTITY_NAME = "Taxonomy";
	public static final String MIGRATION_TAXONOMY_TYPE_ENTITY_NAME = "TaxonomyType"; 

	public static final String MIGRATION_HIERARCHY_ENTITY_NAME = "Hierarchy";
	public static final String MIGRATION_HIERARCHY_TYPE_ENTITY_NAME = "HierarchyType";  
	
	private static Long EXPORT_TEMPLATE_LINK_THRESHOLD;
	
	private static Long IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD; 
	
	private static Long VALIDATION_JOB_RUN_EXCLUSIVE_IND; 	
	private static Long PROMOTE_JOB_RUN_EXCLUSIVE_IND; 	 
	
    /**
     * This is a bit mask with one flag, 0x0001, so it is tested with &. Further flags would take
     * 0x0002, 0x0004 and so on.
     */
    public static final int LINK_DISPLAY_ATTR_ACC_MASK_UPDATE_ALL = 0x0001;
    
    /* ============================ 
       For Code set detail Export/Import formatter list
       ============================ */ 
    public static final String CODESET_IMPORT_EXPORT_DETAIL_LANGINFO_FORMAT_XML = "XML";
    /**
     * The value keeps its mixed case, "Split_COL", exactly as written, so a comparison against it
     * must use that case.
     */
    public static final String CODESET_IMPORT_EXPORT_DETAIL_LANGINFO_FORMAT_Split_COL = "Split_COL";
    
	/* ====================================================== 
       For  Server property 'USER_PREF_GLOBAL_IND Admin only'
       ====================================================== */ 
    public static final String SERVER_PROPERTY_USER_PREF_GLOBAL_IND_CHANGE_ONLY_BY_ADMIN = "USER_PREF_GLOBAL_IND_CHANGE_ONLY_BY_ADMIN";
    
	/* =================================================================================== 
       For  Server property 'Property 'PENDING_REQUEST_EE_TIME_ZONE_INGORE_IN_UI'
       =================================================================================== */ 
    public static final String SERVER_PROPERTY_PENDING_REQUEST_EE_TIME_ZONE_INGORE_IN_UI = "PENDING_REQUEST_EE_TIME_ZONE_INGORE_IN_UI";

    /* ======================================================================== 
       For  For external handler 
       ======================================================================== */     	
    public static final String EXTERNAL_HANDLER_TYPE_TRUE = "True";
    public static final String EXTERNAL_HANDLER_TYPE_FALSE = "False";
    public static final String EXTERNAL_HANDLER_NONE = "";
    public static final String EXTERNAL_HANDLER_TYPE_ZERO = "0";
    public static final String EXTERNAL_HANDLER_TYPE_ONE = "1";   
    
    private static String SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED;
    private static String SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS;
    private static String SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_LIST;
    private static Long EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED; 
    private static String EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS;	
    private static boolean EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG; 
    private static HashMap<String, Long> EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP; 

    // call from REST API
    public static final int CALL_FROM_REST_API = 1;     
    // call from PUB
    public static final int CALL_FROM_PUB = 2;
    // call from Validation
    public static final int CALL_FROM_VALIDATION = 3; 
    
	/* =================================================================================== 
	   For JSON_EXCHANGE format tags
	   =================================================================================== */ 
	public static final String JSON_EXCHANGE_TAG_METADATA_STATE = "st";
	public static final String JSON_EXCHANGE_TAG_METADATA_ATTR = "at";
	public static final String JSON_EXCHANGE_TAG_METADATA_LINK = "lk";
	public static final String JSON_EXCHANGE_TAG_METADATA_ASSOC_GROUP = "g";
	public static final String JSON_EXCHANGE_TAG_METADATA_ASSOC_GROUP_ID = "id";
	public static final String JSON_EXCHANGE_TAG_METADATA_LINK_REL = "l";
	public static final String JSON_EXCHANGE_TAG_METADATA_REPO = "rn";
	public static final String JSON_EXCHANGE_TAG_METADATA_REPO_ID = "rid";
	public static final String JSON_EXCHANGE_TAG_METADATA_TYPE = "t";
	public static final String JSON_EXCHANGE_TAG_METADATA_SIZE = "s";
	/**
	 * This has the same value, "id", as JSON_EXCHANGE_TAG_METADATA_ASSOC_GROUP_ID. Both can be
	 * read from one place only if attributes and association groups never share an object.
	 */
	public static final String JSON_EXCHANGE_TAG_METADATA_ATTR_ID = "id";
	public static final String JSON_EXCHANGE_TAG_METADATA_NAME = "n";
	public static final String JSON_EXCHANGE_TAG_METADATA_ATTR_NAME = "an";
	public static final String JSON_EXCHANGE_TAG_METADATA_ATTR_NO_DISP = "nd";
	public static final String JSON_EXCHANGE_TAG_METADATA_PK = "pk";
	public static final String JSON_EXCHANGE_TAG_METADATA_JOIN_LINK = "jl";
	public static final String JSON_EXCHANGE_TAG_METADATA_JOIN_KEY = "jk";
	public static final String JSON_EXCHANGE_TAG_METADATA_JOIN_CONDITION = "jc";
	public static final String JSON_EXCHANGE_TAG_METADATA_JOIN_ATTR = "ja";
	public static final String JSON_EXCHANGE_TAG_METADATA_JOIN_VALUE = "jv";
	public static final String JSON_EXCHANGE_TAG_METADATA_PARENT_JOIN_ATTR = "pa";
	public static final String JSON_EXCHANGE_TAG_METADATA_CODESET = "cs";
	public static final String JSON_EXCHANGE_TAG_METADATA_CODESET_ID = "cid";
	public static final String JSON_EXCHANGE_TAG_METADATA_MULTI_LANG = "ml";
	public static final String JSON_EXCHANGE_TAG_METADATA_MULTI_VALUE = "mv";
	public static final String JSON_EXCHANGE_TAG_METADATA_AUTO_GEN = "gen";
	public static final String JSON_EXCHANGE_TAG_METADATA_REQUIRED = "rq";
	public static final String JSON_EXCHANGE_TAG_METADATA_PERM = "pm";

	/**
	 * In data objects "t" means state, while in metadata it means type; the same holds for "s" and
	 * "l". Do not give a new data tag a letter already used in this block.
	 */
	public static final String JSON_EXCHANGE_TAG_DATA_REC = "r";
	public static final String JSON_EXCHANGE_TAG_DATA_SIZE = "s";
	public static final String JSON_EXCHANGE_TAG_DATA_STATE = "t";
	public static final String JSON_EXCHANGE_TAG_DATA_DATA = "d";
	public static final String JSON_EXCHANGE_TAG_DATA_CAT_DATA = "x";
	public static final String JSON_EXCHANGE_TAG_DATA_ASSOC_GROUP = "g";
	public static final String JSON_EXCHANGE_TAG_DATA_ERR = "e";
	public static final String JSON_EXCHANGE_TAG_DATA_MESSAGE = "m";
	public static final String JSON_EXCHANGE_TAG_DATA_CODE = "c";
	public static final String JSON_EXCHANGE_TAG_DATA_LINK = "l";
	public static final String JSON_EXCHANGE_TAG_DATA_NAME = "n";
	public static final String JSON_EXCHANGE_TAG_DATA_VALUE = "v";
	public static final String JSON_EXCHANGE_TAG_DATA_CAT_METADATA = "md";
	public static final String JSON_EXCHANGE_TAG_SENDER_UID = "Sender_UID";
	
	/* ============================================================================= 
	   For JSON request
	   ============================================================================= */
	public static final String MAIN_FOOTNOTE    = "MAIN_FOOTNOTE";
	/**
	 * Each request key has the same text as its constant name.
	 */
	public static final String TABLE_COL_1      = "TABLE_COL_1";
	public static final String TABLE_COL_2      = "TABLE_COL_2";
	public static final String TABLE_COL_LAST   = "TABLE_COL_LAST";
	
}
