package com.mitevan.epim.shared.util;
import java.util.LinkedHashMap;

public class EPIMConstants {
	
	/**
	 * Must stay declared above IS_LINUX_INSTALL. Static fields initialize in source order, so if
	 * this moved below it, isLinuxInstall() would run while envMgr is still null and class loading
	 * would fail with a NullPointerException.
	 */
	public static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/** JobController constants */
	public static final int JOB_CONTROLLER_TYPE_INDEPENDANT = 0;
	public static final int JOB_CONTROLLER_TYPE_MASTER = 1;
	public static final int JOB_CONTROLLER_TYPE_SLAVE = 2;
	
	public static final String JOB_XML_EXPORT_TAXONOMY_FMT_ATTR_ID = "TaxonomyFmtAttrId";
	public static final String JOB_XML_EXPORT_TAXONOMY_ID = "TaxonomyId";
	public static final String JOB_XML_EXPORT_TAXONOMY_NODE_VAL = "TaxonomyNodeVal";
	public static final String JOB_XML_EXPORT_EXCLUDE_EXTENDED_ITEM = "EXCLUDE_EXTENDED_ITEM";
	
	public static final String ITEM_EDITOR_MODE_SINGLE_EDIT = "SINGLE_EDIT";
	public static final String ITEM_EDITOR_MODE_MULTI_EDIT = "MULTI_EDIT";
	public static final String ITEM_EDITOR_MODE_PENDING_REQ_EDIT = "PENDING_REQ_EDIT";
	public static final String ITEM_EDITOR_MODE_LINKED_ITEM_EDIT = "LINKED_ITEM_EDIT";
	public static final String ITEM_EDITOR_MODE_ROLLBACK_EDIT = "ROLLBACK_EDIT";
	
    public static final String CREATE_CODESET_FROM_REPO_CODESET_ID = "codeSetId";
    
	// Used for creating publication
    public static final String PUBLICATION_NAME = "publicationName";
    public static final String PUBLICATION_INPUT_FQNAME = "publicationInputFQName";
    public static final String PUBLICATION_INPUT_SPEC = "publicationSpec";
    
    /**
     * Group type codes run 0..4.
     */
    public static final int PUB_CONTEXT_GROUP_TYPE_CODE_EXPORT = 0;
    public static final int PUB_CONTEXT_GROUP_TYPE_CODE_PUB = 1;
    public static final int PUB_CONTEXT_GROUP_TYPE_CODE_SYND = 2;
    public static final int PUB_CONTEXT_GROUP_TYPE_CODE_VALIDATION = 3;
    public static final int PUB_CONTEXT_GROUP_TYPE_CODE_EXCHANGE = 4;
    
    /**
     * 0 excludes dynamic attributes, 1 includes all of them, and 2 selects by number.
     */
    public static final int PUB_CONTEXT_INCLUDE_DYN_ATTR_NO = 0;
    public static final int PUB_CONTEXT_INCLUDE_DYN_ATTR_ALL = 1;
    public static final int PUB_CONTEXT_INCLUDE_DYN_ATTR_NUM = 2;
    
    public static final String PUBLICATION_TAG_SPECIFICATION = "publicationSpecification";
    
    public static final String PUBLICATION_TAG_DATA_TYPE = "dataType";
    public static final String PUBLICATION_TAG_REPOSITORY = "repository";
    public static final String PUBLICATION_TAG_REPOSITORY_ID = "repositoryId";
    public static final String PUBLICATION_TAG_LANGUAGE = "language";
    public static final String PUBLICATION_TAG_ITEM_REPO_ID = "itemRepoId";
    public static final String PUBLICATION_TAG_NAME = "name";
    public static final String PUBLICATION_TAG_TYPE = "type";
    public static final String PUBLICATION_TAG_CONTEXT = "publicationContext";
    public static final String PUBLICATION_TAG_CONTEXT_ID = "publicationContextId";
    public static final String PUBLICATION_TAG_ENABLE_PUB = "enablePublication";
    public static final String PUBLICATION_TAG_IMAGE = "image";
    /**
     * The value "context" differs from PUBLICATION_TAG_CONTEXT ("publicationContext").
     */
    public static final String PUBLICATION_TAG_IMAGE_CONTEXT = "context";
    /**
     * Same string as PUBLICATION_TAG_TYPE, so the two cannot be told apart by tag name alone.
     */
    public static final String PUBLICATION_TAG_IMAGE_TYPE = "type";
    public static final String PUBLICATION_TAG_REGEX_RULE = "regexRule";
    public static final String PUBLICATION_TAG_REGEX_EXCLUDE_RULE = "RegexExcludeRule";
    public static final String PUBLICATION_TAG_IMAGE_INPUT_ABSOLUTE_FILE_PATH = "inputAbsoluteFilePath";
    public static final String PUBLICATION_TAG_IMAGE_OUTPUT_RELATIVE_FILE_PATH = "outputRelativeFilePath";
    public static final String PUBLICATION_TAG_IMAGE_CREATE_IMAGE_ZIP = "createImageZip";
    public static final String PUBLICATION_TAG_IMAGE_IN_LOWER_LEVEL = "inLowerLevel";
    public static final String PUBLICATION_TAG_PENDING_DATE = "pendingValuesAsOfDate";   
    public static final String PUBLICATION_TAG_OUTPUT_NULL_ATTR_VALUE  = "outputNullAttrValue";
    public static final String PUBLICATION_TAG_OUTPUT_NULL_EXTENDED_VALUE  = "outputNullExtendedValue";
    public static final String PUBLICATION_TAG_OUTPUT = "output";
    public static final String PUBLICATION_TAG_OUTPUT_TO_FILE = "toFile";
    public static final String PUBLICATION_TAG_OUTPUT_TO_TABLE = "toTable";
    public static final String PUBLICATION_TAG_SAVEDSETS = "savedSets";
    public static final String PUBLICATION_TAG_SAVEDSET_TYPE = "savedSetType";
    public static final String PUBLICATION_TAG_SAVEDSET = "savedSet";    
    public static final String PUBLICATION_TAG_PENDING_REQUEST = "pendingRequest";
    public static final String PUBLICATION_TAG_ALL_ITEMS_IND = "allItemsInd";
    public static final String PUBLICATION_TAG_ID = "Id";
    public static final String PUBLICATION_TAG_LANGUAGE_EXTENSION = "ext";
    public static final String PUBLICATION_TAG_OUTPUT_ENCODING = "outputEncoding";
    
    public static final String PUBLICATION_TAG_HIERARCHY = "publicationHierarchy";
    public static final String PUBLICATION_TAG_PRINT_HIERARCHY = "printHierarchy";
    public static final String PUBLICATION_TAG_SEARCH_CONFIG = "search";
    public static final String PUBLICATION_TAG_SEARCH_ATTR = "searchAttr";
    public static final String PUBLICATION_TAG_LINK_RELATIONSHIP_ID = "linkRelationshipId";
    public static final String PUBLICATION_TAG_FORMAT_ATTR_ID = "formatAttrId";
    public static final String PUBLICATION_TAG_ITEM_STATE_COLUMN_ID = "itemStateColumnId";
    public static final String PUBLICATION_TAG_SEARCH_TYPE_CODE = "searchTypeCode";
    public static final String PUBLICATION_TAG_SEARCH_VALUE_TYPE = "searchValueType";
    public static final String PUBLICATION_TAG_SEARCH_VALUE_1 = "searchValue1";
    public static final String PUBLICATION_TAG_SEARCH_VALUE_2 = "searchValue2";
    public static final String PUBLICATION_TAG_TEMP = "temp";
    public static final String PUBLICATION_TAG_CATEGORY_ATTRS="CategoryAttributes";
    public static final String PUBLICATION_TAG_DYN_ATTR = "dynamicAttr";
    public static final String PUBLICATION_TAG_ATTR_NAME = "attrName";
    public static final String PUBLICATION_TAG_ATTR_VALUE = "attrValue";
    public static final String PUBLICATION_TAG_ATTR_VALUE_DESC = "valueDesc";
    public static final String PUBLICATION_TAG_DESC = "desc";
    public static final String PUBLICATION_TAG_SCRIPT_FILE = "scriptFile";
    public static final String PUBLICATION_TAG_TRANSMISSION_ID = "transmisionId";
    public static final String PUBLICATION_TAG_HIERARCHY_START_NODE = "startNode";
    public static final String PUBLICATION_TAG_XLSX_WITH_FORMAT_IND = "xlsxWithFormatInd";

    /**
     * Attribute values matched as written, including the capital first letter.
     */
    public static final String PUBLICATION_ATTR_VALUE_STAGING = "Staging";
    public static final String PUBLICATION_ATTR_VALUE_PRODUCTION = "Production";
    
    public static final String PUBLICATION_SCRIPT_PARAM_SOURCE_FILE = "datafile";
    public static final String PUBLICATION_SCRIPT_PARAM_DEST_PDF_FILE = "destpdffile";

    /**
     * Private so no instances are made; all members are static.
     */
    private EPIMConstants() {}

    public static final String PUBLICATION_TAG_SCHEDULE_ROOT = "publicationSchedule";
    public static final String PUBLICATION_TAG_SCHDULE = "schedule";
    public static final String PUBLICATION_TAG_START_TIME = "startTime";
    public static final String PUBLICATION_TAG_REPEAT = "repeat";
    public static final String PUBLICATION_TAG_INTERVAL = "intervalHour";
       
    public static final String PUBLICATION_TAG_OUTPUT_ROOT = "publicationResult";
    public static final String PUBLICATION_TAG_OUTPUT_JOB = "job";
    public static final String PUBLICATION_TAG_OUTPUT_JOB_ID = "jobID";
    public static final String PUBLICATION_TAG_OUTPUT_FILE = "file";
    public static final String PUBLICATION_TAG_OUTPUT_TABLE = "table";
    public static final String PUBLICATION_TAG_OUTPUT_IMAGE_FILE = "imageFile";
    /**
     * Most element types come in pairs: the first and "_2" variants take consecutive numbers, e.g.
     * header 1/2 and footer 9/10. The values run 1..16 with no gaps.
     */
    public static final int PUBLICATION_ELEMENT_TYPE_HEADER = 1;
    public static final int PUBLICATION_ELEMENT_TYPE_HEADER_2 = 2;
    public static final int PUBLICATION_ELEMENT_TYPE_TABLE = 3; // no variable element
    public static final int PUBLICATION_ELEMENT_TYPE_TABLE_2 = 4; // no variable element
    public static final int PUBLICATION_ELEMENT_TYPE_TABLE_VARIABLE_ELE = 5; // variable element
    public static final int PUBLICATION_ELEMENT_TYPE_TABLE_VARIABLE_ELE_2 = 6; // variable element
    public static final int PUBLICATION_ELEMENT_TYPE_TABLE_SUBHEAD = 7; // These are headers that show up inside of tables
    public static final int PUBLICATION_ELEMENT_TYPE_TABLE_SUBHEAD_2 = 8; // These are headers that show up inside of tables
    public static final int PUBLICATION_ELEMENT_TYPE_FOOTER = 9;
    public static final int PUBLICATION_ELEMENT_TYPE_FOOTER_2 = 10;
    public static final int PUBLICATION_ELEMENT_TYPE_ICON = 11;
    public static final int PUBLICATION_ELEMENT_TYPE_INDEX = 12;
    public static final int PUBLICATION_ELEMENT_TYPE_MISC = 13;
    public static final int PUBLICATION_ELEMENT_TYPE_IMAGE_2 = 14;
    public static final int PUBLICATION_ELEMENT_TYPE_VERTICAL_GROUP = 15;
    public static final int PUBLICATION_ELEMENT_TYPE_ROLLUP = 16;
    
    /**
     * Codes are not contiguous: 0..5, then 11..13, 21..23 and 101. A new type needs an unused
     * number and an entry in getPubContextTypeHash() to get a display label.
     */
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_INDESIGN_CSV = 0;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_XML = 1;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_REGULAR_CSV = 2;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_SPLIT_CSV = 3;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_SPLIT_XLS = 4;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_SPLIT_XLSX = 5;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_XML_DEMANDWARE = 11;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_XML_DIGITALRIVER = 12;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_XML_CUSTOM = 13;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_PREVIEW = 21;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_JSON = 22;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_XML_EXCHANGE = 23;
    public static final int PUBLICATION_CONTEXT_CODE_TYPE_VALIDATION = 101;
    public static final String PUBLICATION_CONTEXT_EXCHANGE_FORMAT_JSON = "json";
    
    /**
     * A property reference is a start marker, a name and PUBLICATION_PROPERTY_END, e.g. "${a.b}"
     * with "." as separator. "$!{" does not begin with "${", so a search for one marker never
     * matches the other; both end with PUBLICATION_PROPERTY_START_VAR.
     */
    public static final String PUBLICATION_PROPERTY_START = "${";
    public static final String PUBLICATION_PROPERTY_START_2 = "$!{";
    public static final String PUBLICATION_PROPERTY_START_VAR = "{";
    public static final String PUBLICATION_PROPERTY_END = "}";
    public static final String PUBLICATION_PROPERTY_SEPERATOR = ".";
    /**
     * Short name used in property references for the main link relationship.
     */
    public static final String PUBLICATION_CM_REP_LINKREL_SHORT_NAME_MAIN = "this";
    
    public static final String SAVE_AS_SET = "SAVE_AS_SET";
    public static final String SAVED_SET_NAME = "SAVED_SET_NAME";
    public static final String SAVED_SET_DESC = "SAVED_SET_DESC";
    public static final String SAVED_SET_SEND_TO_WORKFLOW = "SAVED_SET_SEND_TO_WORKFLOW";
    
    /**
     * Ends in an underscore so that text appended to it stays separated from the prefix.
     */
    public static final String SAVED_SET_TEMP_SYNCIN_NAME = "TEMP_SAVED_SET_FOR_SYNCIN_";
    
    public static final String RECREATE_PLT_TABLES = "RECREATE_PLT_TABLES";
    
    public static final String SEARCH_VALUE = "SEARCH_VALUE";
    public static final String REPLACE_VALUE = "REPLACE_VALUE";
    public static final String SEARCH_ALL_SUBSET = "SEARCH_ALL_SUBSET";
    
    public static final String REPLACE_ALL_TEXT_SEARCH_CONFIG_TAGNAME = "REPLACE_ALL_UI_TXT_SEARCH_CONFIG";
    public static final String REPLACE_ALL_TEXT_SEARCH_CONFIG_OP_TAGNAME = "REPLACE_ALL_UI_TXT_SEARCH_OP_CONFIG";
    public static final String REPLACE_ALL_TEXT_SEARCH_CONFIG_ATTR_VALUES_TAGNAME = "REPLACE_ALL_UI_TXT_SEARCH_CONFIG_ATTR_VALUES";
    
    public static final String CODE_SET_ID = "CODE_SET_ID";
    public static final String CODE_SET_NAME = "CODE_SET_NAME";
    public static final String CODE_SET_MODIFIED_CODES_SIZE = "CODE_SET_MODIFIED_CODES_SIZE";
    /**
     * These are key prefixes, not complete keys. The *_SIZE keys hold how many entries use each
     * prefix.
     */
    public static final String CODE_SET_MODIFIED_CODES_OLD_VAL_PREFIX = "M_OLD_" ;
    public static final String CODE_SET_MODIFIED_CODES_NEW_VAL_PREFIX = "M_NEW_";
    public static final String CODE_SET_SEL_CODES_SIZE = "CODE_SET_SEL_CODES_SIZE";
    public static final String CODE_SET_SEL_CODE_VAL_PREFIX = "SEL_CODE_";
    public static final String CODE_SET_SEL_CODE_ATTR_CHANGE_SIZE_PREFIX = "SEL_CODE_ATTR_SIZE_";
    public static final String CODE_SET_SEL_CODE_ATTR_NAME_NEW_PREFIX = "ATTR_N_";
    public static final String CODE_SET_SEL_CODE_ATTR_NAME_OLD_PREFIX = "ATTR_O_";
     
    public static final String JOB_SNAPSHOT_POPULATION_TYPE = "SNAPSHOT_POPULATION_TYPE";
    public static final String JOB_SNAPSHOT_POPULATION_SAVED_SET_ID = "SNAPSHOT_POPULATION_SAVED_SET_ID";
    
    /**
     * Stored under JOB_SNAPSHOT_POPULATION_TYPE. FORCE is 0, so an unset int reads as FORCE.
     */
    public static final int JOB_SNAPSHOT_POPULATION_TYPE_FORCE = 0;
    public static final int JOB_SNAPSHOT_POPULATION_TYPE_MISSING_ITEMS = 1;
    public static final int JOB_SNAPSHOT_POPULATION_TYPE_FULL = 2;
    public static final int JOB_SNAPSHOT_POPULATION_TYPE_SAVED_SET = 3;
    
    /**
     * Choices 0..3 for which columns an export takes.
     */
    public static final int EXPORT_USER_PREF_AND_PROJ_LIST = 0;
    public static final int EXPORT_USER_PREF_FIELDS_ONLY = 1;
    public static final int EXPORT_USER_PROJECTION_LIST_ONLY = 2;
    public static final int EXPORT_ALL_COLUMN = 3;
    
    // Export formats
    public static final int EXPORT_OUTPUT_FORMAT_CSV = 0;
    public static final int EXPORT_OUTPUT_FORMAT_XLS = 1;
    public static final int EXPORT_OUTPUT_FORMAT_XML = 2;
    public static final int EXPORT_OUTPUT_FORMAT_DB = 3;
    public static final int EXPORT_OUTPUT_FORMAT_XLS_2007 = 4;
    
    public static final int EXPORT_OUTPUT_FORMAT_TAB = 5;
    public static final int EXPORT_OUTPUT_FORMAT_PIPE = 6;
    public static final int EXPORT_OUTPUT_FORMAT_TILDA = 7;
    public static final int EXPORT_OUTPUT_FORMAT_XLS_2007_WITH_FORMAT = 8;
    public static final int EXPORT_OUTPUT_FORMAT_JSON = 9;
    
    public static final String EXPORT_OUTPUT_FORMAT_CSV_STR = "CSV";
    public static final String EXPORT_OUTPUT_FORMAT_XLS_STR = "Excel";
    public static final String EXPORT_OUTPUT_FORMAT_XML_STR = "XML";
    public static final String EXPORT_OUTPUT_FORMAT_DB_STR = "DB";
    public static final String EXPORT_OUTPUT_FORMAT_XLS_2007_STR = "Excel 2007";
    public static final String EXPORT_OUTPUT_FORMAT_XLS_2007_WITH_FORMAT_STR = "Excel 2007 with Format";
    public static final String EXPORT_OUTPUT_TAB_STR = "Tab Delimited";
    public static final String EXPORT_OUTPUT_PIPE_STR = "Pipe Delimited";
    public static final String EXPORT_OUTPUT_TILDA_STR = "Tilda  Delimited";
    public static final String EXPORT_OUTPUT_FORMAT_JSON_STR = "JSON";
    /**
     * Each encoding code pairs with the _STR name of the same suffix below. Code 0 pairs with
     * "DEFAULT", which is not a charset name.
     */
    public static final int EXPORT_OUTPUT_ENCODING_DEFAULT = 0;
    public static final int EXPORT_OUTPUT_ENCODING_UTF8 = 1;
    public static final int EXPORT_OUTPUT_ENCODING_UTF16 = 2;
    public static final int EXPORT_OUTPUT_ENCODING_UTF16BE = 3;
    public static final int EXPORT_OUTPUT_ENCODING_UTF16LE = 4;
    public static final int EXPORT_OUTPUT_ENCODING_USASCII = 5;
    public static final int EXPORT_OUTPUT_ENCODING_WINDOWS1251 = 6;
    public static final int EXPORT_OUTPUT_ENCODING_ISO88591 = 7;
    public static final int EXPORT_OUTPUT_ENCODING_MACROMAN = 8;
    
    
    /**
     * Marks the highest encoding code, so valid codes run 0..8. A new encoding code must also be
     * assigned here, or it falls outside that range.
     */
    public static final int EXPORT_OUTPUT_ENCODING_LAST = EXPORT_OUTPUT_ENCODING_MACROMAN;
    
    public static final int EXPORT_USE_USER_PREF_LEVELS = 1;
    
    /**
     * These strings use Java charset names, e.g. "UTF-8" and "ISO-8859-1".
     */
    public static final String EXPORT_OUTPUT_ENCODING_UTF8_STR = "UTF-8";
    public static final String EXPORT_OUTPUT_ENCODING_UTF16_STR = "UTF-16";
    public static final String EXPORT_OUTPUT_ENCODING_UTF16BE_STR = "UTF-16BE";
    public static final String EXPORT_OUTPUT_ENCODING_UTF16LE_STR = "UTF-16LE";
    public static final String EXPORT_OUTPUT_ENCODING_USASCII_STR = "US-ASCII";
    public static final String EXPORT_OUTPUT_ENCODING_WINDOWS1251_STR = "WINDOWS-1251";
    public static final String EXPORT_OUTPUT_ENCODING_ISO88591_STR = "ISO-8859-1";
    public static final String EXPORT_OUTPUT_ENCODING_MACROMAN_STR = "MacRoman";
    public static final String EXPORT_OUTPUT_ENCODING_DEFAULT_STR = "DEFAULT";
    
    /**
     * Only the first character of "install.type" counts, case-insensitively. 't', 'y' or '1' give
     * true, so "true", "Yes", "1" and even "10" are true. "false", "no", "0", an empty string or
     * null give false. "0" is passed as the default so an unset key reads as false.
     */
    private static boolean isLinuxInstall() {
    	boolean result = false;
  	   
    	String str = envMgr.getConfig("install.type", "0");
    	if ((str == null) || (str.length() == 0)) {
    		result = false;
    	}
    	else {
    		char c = str.toLowerCase().charAt(0);
            switch (c) {
            	case 't': case 'y': case '1' : {
            		result = true;
            	} break;
            	
            	default : {
            		result = false;
            	} break;
            }
    	}
    	
    	return result;
    }
    
    /**
     * Evaluated once, when the class loads. Later changes to "install.type" are not seen until the
     * JVM restarts, and reassigning envMgr afterwards does not recompute this value.
     */
    public static final boolean IS_LINUX_INSTALL = isLinuxInstall();
    
    /**
     * Builds a fresh map on every call, so callers may modify it without affecting anyone else.
     * Insertion order is the display order, not numeric order: 3 comes before 2 and 0. Keys are
     * Long, so lookups must pass a long; an Integer key never equals a Long and finds nothing.
     */
    public static LinkedHashMap<Long, String> getPubContextTypeHash() {
    	LinkedHashMap<Long, String> typeHash = new LinkedHashMap<Long, String>();
    	// "CSV" is the label for the split CSV type (3), while the regular CSV type (2) is shown
    	// as "Mapped CSV".
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_SPLIT_CSV, "CSV");
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_REGULAR_CSV, "Mapped CSV");
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_INDESIGN_CSV, "InDesign CSV");
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_XML, "XML");
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_XML_DEMANDWARE, "DemandWare XML");
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_XML_DIGITALRIVER, "DigitalRiver XML");
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_XML_CUSTOM, "Custom XML");
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_XML_EXCHANGE, "Exchange");
    	
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_SPLIT_XLS, "Excel 2003");
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_SPLIT_XLSX, "Excel 2007");
    	
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_VALIDATION, "Validation");
    	
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_PREVIEW, "Preview");
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_JSON, "JSON");
    	
    	return typeHash;
    }
}
