/*
 * Central store of the application's shared codes, keys, labels and defaults, with small helpers
 * that turn names into codes and codes into localized labels. Static fields initialize in textual
 * order: envMgr comes first so the localized label tables and IS_LINUX_INSTALL can call it while
 * the class loads, and the static blocks near the end fill sets, maps and late-assigned strings. A
 * second group of values is read lazily from server properties or configuration through
 * double-checked synchronized loaders. clearCachedConstants drops those cached values so the next
 * getter call reads the settings again.
 */
package com.mitevan.epim.shared.util;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Vector;
import com.mitevan.epim.shared.model.Bsession;
import java.util.HashMap;
import java.util.ArrayList;
import com.mitevan.epim.shared.model.BserverProperty;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

/**
 * Holds only static members; the private constructor below blocks instances. Many codes declared
 * here are written a second time as plain literals in lists, sets and switch cases further down,
 * for example the special-function codes, the item-state codes and the search-type codes. The
 * compiler does not tie those literals to the constants, so changing a constant's value means
 * finding and editing the matching literals by hand.
 */
public class EPIMConstants {
	
	/**
	 * Declared before every other field because Java runs static initializers in textual order.
	 * The link label array, IS_LINUX_INSTALL and CUSTOM_WIDGET_TYPE_LIST all call envMgr while the
	 * class loads; a field moved above this declaration that used it would read null and throw,
	 * failing the whole class initialization. It is public and not final, so any code can replace
	 * it later, but the label arrays already built keep the text resolved at load time.
	 */
	public static EnvironmentManager envMgr = EnvironmentManager.getInstance();

		// link sub type display names and their codes
		public static final String[][] linkSubTypeCodeNameValueArray = {
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.parentChildOneToMany", null, "One to Many (Parent-Child)"), ""},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.manytomany", null, "Many to Many (Parent-Child-Parent)"), "4"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.accessory", null, "Accessory"), "2"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.taxonomyView", null, "Hierarchy View"), "1"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.extended", null, "Extended"), "0"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.damlink", null, "Digital Assets"), "3"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.webProduct", null, "Web Product"), "5"},
				{EPIMConstants.envMgr.getMessageByLocale("epim.link.sub.type.code.webProductSKU", null, "Web Product SKU"), "6"}};
	
	/** JobController constants */
	public static final int JOB_CONTROLLER_TYPE_INDEPENDANT = 0;
	/**
	 * Cluster role codes, with JOB_CONTROLLER_TYPE_INDEPENDANT at 0 and slave at 2; the role words
	 * also appear as strings in SERVER_PROPERTY_TYPE_JBOSS_TYPE_INDEPENDENT, _MASTER and _SLAVE
	 * further down.
	 */
	public static final int JOB_CONTROLLER_TYPE_MASTER = 1;
	public static final int JOB_CONTROLLER_TYPE_SLAVE = 2;
	
	/**
	 * Parameter keys for the XML export job. The first three are camel-case words while the
	 * exclusion key is upper case with underscores; as string keys they match only when spelled
	 * and cased exactly.
	 */
	public static final String JOB_XML_EXPORT_TAXONOMY_FMT_ATTR_ID = "TaxonomyFmtAttrId";
	public static final String JOB_XML_EXPORT_TAXONOMY_ID = "TaxonomyId";
	public static final String JOB_XML_EXPORT_TAXONOMY_NODE_VAL = "TaxonomyNodeVal";
	public static final String JOB_XML_EXPORT_EXCLUDE_EXTENDED_ITEM = "EXCLUDE_EXTENDED_ITEM";
	
	/**
	 * Item editor modes; each value is its constant's own name suffix, so a stored or logged mode
	 * reads the same as the constant that set it.
	 */
	public static final String ITEM_EDITOR_MODE_SINGLE_EDIT = "SINGLE_EDIT";
	public static final String ITEM_EDITOR_MODE_MULTI_EDIT = "MULTI_EDIT";
	public static final String ITEM_EDITOR_MODE_PENDING_REQ_EDIT = "PENDING_REQ_EDIT";
	public static final String ITEM_EDITOR_MODE_LINKED_ITEM_EDIT = "LINKED_ITEM_EDIT";
	public static final String ITEM_EDITOR_MODE_ROLLBACK_EDIT = "ROLLBACK_EDIT";
	
    /**
     * Parameter key for creating a code set from a repository. Its value is camel-case codeSetId,
     * a different string from the upper-case CODE_SET_ID key used by other jobs, so the two keys
     * never address the same map entry.
     */
    public static final String CREATE_CODESET_FROM_REPO_CODESET_ID = "codeSetId";
    
	// Used for creating publication
    public static final String PUBLICATION_NAME = "publicationName";
    public static final String PUBLICATION_INPUT_FQNAME = "publicationInputFQName";
    public static final String PUBLICATION_INPUT_SPEC = "publicationSpec";
    
    /**
     * Publication context group types numbered 0 to 4 without gaps. This numbering is separate
     * from PUBLICATION_CONTEXT_CODE_TYPE_*, where 1 means XML rather than a publication group, so
     * the two kinds of code must not be mixed.
     */
    public static final int PUB_CONTEXT_GROUP_TYPE_CODE_EXPORT = 0;
    public static final int PUB_CONTEXT_GROUP_TYPE_CODE_PUB = 1;
    public static final int PUB_CONTEXT_GROUP_TYPE_CODE_SYND = 2;
    public static final int PUB_CONTEXT_GROUP_TYPE_CODE_VALIDATION = 3;
    public static final int PUB_CONTEXT_GROUP_TYPE_CODE_EXCHANGE = 4;
    
    /**
     * Dynamic-attribute inclusion choices for a publication context: none 0, all 1, and 2 for the
     * choice named NUM.
     */
    public static final int PUB_CONTEXT_INCLUDE_DYN_ATTR_NO = 0;
    public static final int PUB_CONTEXT_INCLUDE_DYN_ATTR_ALL = 1;
    public static final int PUB_CONTEXT_INCLUDE_DYN_ATTR_NUM = 2;
    
    /**
     * Root element name of the publication specification; the PUBLICATION_TAG_* names that follow
     * are the element and attribute names used inside it.
     */
    public static final String PUBLICATION_TAG_SPECIFICATION = "publicationSpecification";
    
    /**
     * Several tag values repeat: PUBLICATION_TAG_TYPE and PUBLICATION_TAG_IMAGE_TYPE are both
     * "type", PUBLICATION_TAG_NAME equals XML_TAG_NAME, and PUBLICATION_TAG_LANGUAGE_EXTENSION is
     * "ext" like XML_TAG_LANG_EXT. Code that meets one of these strings cannot tell from the text
     * alone which constant produced it.
     */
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
    public static final String PUBLICATION_TAG_IMAGE_CONTEXT = "context";
    public static final String PUBLICATION_TAG_IMAGE_TYPE = "type";
    public static final String PUBLICATION_TAG_REGEX_RULE = "regexRule";
    /**
     * Casing differs between neighbours: "RegexExcludeRule" starts upper case while "regexRule"
     * does not, and XML element and attribute names are case-sensitive, so each must be written
     * with exactly this spelling.
     */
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
    /**
     * PUBLICATION_TAG_ID is "Id" with a capital I, while XML_TAG_ID and JSON_DATA_FORMAT_ID
     * further down are lower-case "id"; they are different strings.
     */
    public static final String PUBLICATION_TAG_ALL_ITEMS_IND = "allItemsInd";
    public static final String PUBLICATION_TAG_ID = "Id";
    public static final String PUBLICATION_TAG_LANGUAGE_EXTENSION = "ext";
    public static final String PUBLICATION_TAG_OUTPUT_ENCODING = "outputEncoding";
    
    /**
     * Tags for hierarchy output, search configuration and dynamic attributes in the publication
     * specification. The search block has a search type code, a value type and two value slots,
     * searchValue1 and searchValue2.
     */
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
    /**
     * "CategoryAttributes" starts with a capital letter, unlike most neighbouring tags, and must
     * be matched exactly.
     */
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
     * Staging and Production values spelled with a capital letter. getStagingProductionName uses
     * the same words as fallback labels, but it returns localized text, so its result should not
     * be compared with these constants.
     */
    public static final String PUBLICATION_ATTR_VALUE_STAGING = "Staging";
    public static final String PUBLICATION_ATTR_VALUE_PRODUCTION = "Production";
    
    /**
     * Parameter names handed to a publication script: datafile for the source and destpdffile for
     * the destination file.
     */
    public static final String PUBLICATION_SCRIPT_PARAM_SOURCE_FILE = "datafile";
    public static final String PUBLICATION_SCRIPT_PARAM_DEST_PDF_FILE = "destpdffile";

    /**
     * Private so the class cannot be instantiated; every member is reached statically through the
     * class name.
     */
    private EPIMConstants() {}

    /**
     * Tags of the publication schedule: root publicationSchedule, a schedule element, start time,
     * a repeat flag and an interval tag named intervalHour.
     */
    public static final String PUBLICATION_TAG_SCHEDULE_ROOT = "publicationSchedule";
    public static final String PUBLICATION_TAG_SCHDULE = "schedule";
    public static final String PUBLICATION_TAG_START_TIME = "startTime";
    public static final String PUBLICATION_TAG_REPEAT = "repeat";
    public static final String PUBLICATION_TAG_INTERVAL = "intervalHour";
       
    /**
     * Tags of the publication result document, rooted at publicationResult, with entries for the
     * job, its job ID, and the file, table or image file produced.
     */
    public static final String PUBLICATION_TAG_OUTPUT_ROOT = "publicationResult";
    public static final String PUBLICATION_TAG_OUTPUT_JOB = "job";
    public static final String PUBLICATION_TAG_OUTPUT_JOB_ID = "jobID";
    public static final String PUBLICATION_TAG_OUTPUT_FILE = "file";
    public static final String PUBLICATION_TAG_OUTPUT_TABLE = "table";
    public static final String PUBLICATION_TAG_OUTPUT_IMAGE_FILE = "imageFile";
    /**
     * Publication element types 1 to 16. Codes 1 to 10 come in pairs, each plain type on an odd
     * number followed by its _2 variant on the next even number: header 1/2, table 3/4,
     * variable-element table 5/6, sub-header 7/8, footer 9/10. From 11 up there are no pairs;
     * IMAGE_2 at 14 has no plain image partner.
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
     * Publication context output types. The numbers have gaps (0 to 5, 11 to 13, 21 to 23, 101)
     * and do not follow the kind of output; getPubContextTypeHash gives a label to each of these
     * thirteen codes, so a new type added here needs a label there as well.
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
    /**
     * Lower-case "json" naming the exchange format; a string, not one of the numeric context codes
     * above.
     */
    public static final String PUBLICATION_CONTEXT_EXCHANGE_FORMAT_JSON = "json";
    
    /**
     * Markers for property references in publication text. Joining PUBLICATION_PROPERTY_START,
     * PUBLICATION_CM_REP_LINKREL_SHORT_NAME_MAIN, the separator, a name such as sku and the end
     * marker gives "${this.sku}". START_2 is the alternative opening "$!{", and START_VAR is the
     * bare "{" that both openings end with.
     */
    public static final String PUBLICATION_PROPERTY_START = "${";
    public static final String PUBLICATION_PROPERTY_START_2 = "$!{";
    public static final String PUBLICATION_PROPERTY_START_VAR = "{";
    public static final String PUBLICATION_PROPERTY_END = "}";
    public static final String PUBLICATION_PROPERTY_SEPERATOR = ".";
    public static final String PUBLICATION_CM_REP_LINKREL_SHORT_NAME_MAIN = "this";
    
    /**
     * Job parameter keys for saving results as a set. The same four strings exist again as
     * JOB_XML_SAVE_AS_SET, JOB_XML_SAVED_SET_NAME, JOB_XML_SAVED_SET_DESC and
     * JOB_XML_SAVED_SET_SEND_TO_WORKFLOW, so either name of a pair reaches the same entry in a
     * string-keyed map.
     */
    public static final String SAVE_AS_SET = "SAVE_AS_SET";
    public static final String SAVED_SET_NAME = "SAVED_SET_NAME";
    public static final String SAVED_SET_DESC = "SAVED_SET_DESC";
    public static final String SAVED_SET_SEND_TO_WORKFLOW = "SAVED_SET_SEND_TO_WORKFLOW";
    
    /**
     * Name prefix for temporary saved sets made during sync-in; it ends with an underscore so a
     * suffix can be appended directly.
     */
    public static final String SAVED_SET_TEMP_SYNCIN_NAME = "TEMP_SAVED_SET_FOR_SYNCIN_";
    
    /**
     * Same string as JOB_XML_RECREATE_PLT_TABLES, so both constants name one key.
     */
    public static final String RECREATE_PLT_TABLES = "RECREATE_PLT_TABLES";
    
    /**
     * Keys for search-and-replace parameters: the value to find, its replacement, and a key named
     * SEARCH_ALL_SUBSET.
     */
    public static final String SEARCH_VALUE = "SEARCH_VALUE";
    public static final String REPLACE_VALUE = "REPLACE_VALUE";
    public static final String SEARCH_ALL_SUBSET = "SEARCH_ALL_SUBSET";
    
    /**
     * Tag names for the replace-all job's saved search. They parallel the
     * UPDATE_ALL_TEXT_SEARCH_CONFIG_* and REPO_PROMOTE_* tags, each family naming a search
     * configuration, its operator and its attribute values.
     */
    public static final String REPLACE_ALL_TEXT_SEARCH_CONFIG_TAGNAME = "REPLACE_ALL_UI_TXT_SEARCH_CONFIG";
    public static final String REPLACE_ALL_TEXT_SEARCH_CONFIG_OP_TAGNAME = "REPLACE_ALL_UI_TXT_SEARCH_OP_CONFIG";
    public static final String REPLACE_ALL_TEXT_SEARCH_CONFIG_ATTR_VALUES_TAGNAME = "REPLACE_ALL_UI_TXT_SEARCH_CONFIG_ATTR_VALUES";
    
    /**
     * Keys for code set edit parameters. The names pair *_SIZE keys with *_PREFIX keys ending in
     * an underscore, which suits appending an index: M_OLD_ plus 0 gives M_OLD_0.
     * CODE_SET_SEL_CODE_ATTR_CHANGE_SIZE_PREFIX is itself a prefix, so each selected code can have
     * its own size key.
     */
    public static final String CODE_SET_ID = "CODE_SET_ID";
    public static final String CODE_SET_NAME = "CODE_SET_NAME";
    public static final String CODE_SET_MODIFIED_CODES_SIZE = "CODE_SET_MODIFIED_CODES_SIZE";
    public static final String CODE_SET_MODIFIED_CODES_OLD_VAL_PREFIX = "M_OLD_" ;
    public static final String CODE_SET_MODIFIED_CODES_NEW_VAL_PREFIX = "M_NEW_";
    public static final String CODE_SET_SEL_CODES_SIZE = "CODE_SET_SEL_CODES_SIZE";
    public static final String CODE_SET_SEL_CODE_VAL_PREFIX = "SEL_CODE_";
    public static final String CODE_SET_SEL_CODE_ATTR_CHANGE_SIZE_PREFIX = "SEL_CODE_ATTR_SIZE_";
    public static final String CODE_SET_SEL_CODE_ATTR_NAME_NEW_PREFIX = "ATTR_N_";
    public static final String CODE_SET_SEL_CODE_ATTR_NAME_OLD_PREFIX = "ATTR_O_";
     
    /**
     * Parameter keys for the snapshot job: how it is populated, taking one of the values just
     * below, and the saved set id used with the saved-set choice.
     */
    public static final String JOB_SNAPSHOT_POPULATION_TYPE = "SNAPSHOT_POPULATION_TYPE";
    public static final String JOB_SNAPSHOT_POPULATION_SAVED_SET_ID = "SNAPSHOT_POPULATION_SAVED_SET_ID";
    
    /**
     * Snapshot population choices 0 to 3: force, missing items only, full, and from a saved set.
     */
    public static final int JOB_SNAPSHOT_POPULATION_TYPE_FORCE = 0;
    public static final int JOB_SNAPSHOT_POPULATION_TYPE_MISSING_ITEMS = 1;
    public static final int JOB_SNAPSHOT_POPULATION_TYPE_FULL = 2;
    public static final int JOB_SNAPSHOT_POPULATION_TYPE_SAVED_SET = 3;
    
    /**
     * Which columns an export takes: user preference fields plus projection list 0, fields only 1,
     * projection list only 2, or every column 3.
     */
    public static final int EXPORT_USER_PREF_AND_PROJ_LIST = 0;
    public static final int EXPORT_USER_PREF_FIELDS_ONLY = 1;
    public static final int EXPORT_USER_PROJECTION_LIST_ONLY = 2;
    public static final int EXPORT_ALL_COLUMN = 3;
    
    // Export formats
    public static final int EXPORT_OUTPUT_FORMAT_CSV = 0;
    /**
     * Export output format codes 0 to 9. getFileFormatByName maps the matching *_STR names back to
     * these numbers and returns 1, the Excel code, for any name it does not know.
     */
    public static final int EXPORT_OUTPUT_FORMAT_XLS = 1;
    public static final int EXPORT_OUTPUT_FORMAT_XML = 2;
    public static final int EXPORT_OUTPUT_FORMAT_DB = 3;
    public static final int EXPORT_OUTPUT_FORMAT_XLS_2007 = 4;
    
    /**
     * The three delimited-text formats are 5 to 7, and Excel 2007 with format sits at 8 after
     * them, so the numbers do not follow the order of the string names.
     */
    public static final int EXPORT_OUTPUT_FORMAT_TAB = 5;
    public static final int EXPORT_OUTPUT_FORMAT_PIPE = 6;
    public static final int EXPORT_OUTPUT_FORMAT_TILDA = 7;
    public static final int EXPORT_OUTPUT_FORMAT_XLS_2007_WITH_FORMAT = 8;
    public static final int EXPORT_OUTPUT_FORMAT_JSON = 9;
    
    /**
     * Display names of the export formats. getFileFormatByName compares against these exact texts,
     * ignoring case but not spacing; EXPORT_OUTPUT_TILDA_STR contains two spaces between its
     * words.
     */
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
     * Export encoding codes 0 to 8, where 0 means no explicit encoding (DEFAULT). Each code is
     * also the index of its name in EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID, and
     * getEncodingByName is the reverse lookup from name to code.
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
     * Highest encoding code, so 0 up to EXPORT_OUTPUT_ENCODING_LAST spans every encoding. A new
     * encoding needs a new code here, a name appended to the ordered list and a branch in
     * getEncodingByName, or the three will disagree.
     */
    public static final int EXPORT_OUTPUT_ENCODING_LAST = EXPORT_OUTPUT_ENCODING_MACROMAN;
    
    public static final int EXPORT_USE_USER_PREF_LEVELS = 1;
    
    /**
     * Encoding names that pair with the codes above, standard charset names such as UTF-8 and
     * ISO-8859-1; DEFAULT is a marker for code 0 rather than a charset name.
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
     * Reads configuration key install.type, defaulting to "0", and treats it as true when its
     * first character, lower-cased, is t, y or 1. Examples: "True" and "yes" give true, "10" also
     * gives true because only the first character counts, and "0", "no" or an empty value give
     * false.
     */
    private static boolean isLinuxInstall() {
    	boolean result = false;
  	   
    	// The "0" default covers an absent key; the null and empty checks below cover a value that
    	// is present but blank.
    	String str = envMgr.getConfig("install.type", "0");
    	if ((str == null) || (str.length() == 0)) {
    		result = false;
    	}
    	else {
    		// Only the first character decides, so any value starting with T, Y or 1 reads as
    		// true; lower-casing lets the upper-case letters count too.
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
     * Evaluated once while the class loads, after envMgr has been set; a later change to
     * install.type has no effect on this value in the running process.
     */
    public static final boolean IS_LINUX_INSTALL = isLinuxInstall();

    /**
     * Encoding names indexed by encoding code: entry i is the name for code i, for example index 6
     * is WINDOWS-1251 for EXPORT_OUTPUT_ENCODING_WINDOWS1251. The array is public and not final,
     * so both its contents and the reference can be changed by any caller.
     */
    public static String[] EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID =
    { "DEFAULT", "UTF-8", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "WINDOWS-1251", "ISO-8859-1", "MacRoman" };

    // constants used for registering dynamic import associations
    public static final String IMPORT_DYN_ASSOC_FILENAME = "FILENAME";

    /**
     * Keys of the dynamic import association parameters. FILENAME and CODE_SET_ID are also the
     * values of PENDING_REQUEST_EXPORT_FILENAME, JOB_CODE_SET_IMPORT_FILENAME and
     * JOB_CODE_SET_IMPORT_CODE_SET_ID, so these keys coincide when stored in one map.
     */
    public static final String IMPORT_DYN_ASSOC_NAME = "NAME";

    public static final String IMPORT_DYN_ASSOC_DESC = "DESCRIPTION";

    public static final String IMPORT_DYN_ASSOC_CODE_SET_ID = "CODE_SET_ID";

    public static final String IMPORT_DYN_ASSOC_PROFILE_ID = "PROFILE_ID";

    public static final String IMPORT_DYN_ASSOC_INHERIT_IND = "INHERIT_IND";

    public static final String IMPORT_DYN_ASSOC_FILE_LAYOUT = "FILE_LAYOUT";

    /**
     * The two file layouts for dynamic associations, Default then GPC; the same strings also exist
     * as the separate constants just below.
     */
    public static final String[] IMPORT_DYN_ASSOC_FILE_LAYOUT_TYPE_LIST =
    { "Default", "GPC" };

    public static final String IMPORT_DYN_ASSOC_FILE_LAYOUT_TYPE_DEFAULT = "Default";

    public static final String IMPORT_DYN_ASSOC_FILE_LAYOUT_TYPE_GPC = "GPC";

    // constants used for EXPORT of Pending Requests
    public static final String PENDING_REQUEST_EXPORT_FILENAME = "FILENAME";

    /**
     * Filter keys for exporting pending requests: applied status, error flag, effective and
     * expiration date ranges as FROM/TO pairs, creator, creation and update times, saved set, a
     * search attribute, operator and value, and item id.
     */
    public static final String PENDING_REQUEST_EXPORT_APPLIED_STATUS_CODE = "APPLIED_STATUS_CODE";

    public static final String PENDING_REQUEST_EXPORT_HAS_ERROR_IND = "HAS_ERROR_IND";

    public static final String PENDING_REQUEST_EXPORT_EFFECTIVE_TO = "EFFECTIVE_DATE_TO";

    public static final String PENDING_REQUEST_EXPORT_EFFECTIVE_FROM = "EFFECTIVE_DATE_FROM";

    public static final String PENDING_REQUEST_EXPORT_EXPIRATION_TO = "EXPIRATION_DATE_TO";

    public static final String PENDING_REQUEST_EXPORT_EXPIRATION_FROM = "EXPIRATION_DATE_FROM";

    public static final String PENDING_REQUEST_EXPORT_CREATOR = "CREATED_BY";

    public static final String PENDING_REQUEST_EXPORT_CREATION = "CREATION_DATETIME";

    public static final String PENDING_REQUEST_EXPORT_LAST_UPDATE = "LAST_UPDATE_DATETIME";

    public static final String PENDING_REQUEST_EXPORT_SAVED_SET_ID = "SAVED_SET_ID";

    public static final String PENDING_REQUEST_EXPORT_SEARCH_ATTR = "SEARCH_ATTR";

    public static final String PENDING_REQUEST_EXPORT_SEARCH_OPER = "SEARCH_OPER";

    /**
     * Same string as SEARCH_VALUE, so both constants name one key.
     */
    public static final String PENDING_REQUEST_EXPORT_SEARCH_VALUE =
        "SEARCH_VALUE";

    public static final String PENDING_REQUEST_EXPORT_ITEM_ID = "ITEM_ID";

    // constants used for copy hierarchy
    public static final String COPY_HIERARCHY_OLD_CODESET_ID = "OLD_CODESET_ID";

    /**
     * Parameters of the copy-hierarchy job: id of the source code set, name for the new code set
     * and a temporary table name.
     */
    public static final String COPY_HIERARCHY_NEW_CODESET_NAME = "NEW_CODESET_NAME";

    public static final String COPY_HIERARCHY_TEMP_TABLE_NAME = "TEMP_TABLE_NAME";

    // constants used for registering pending requests
    public static final String PENDING_REQUEST_IMPORT_TRANSACTION_TYPE_CODE =
        "TRANSACTION_TYPE_CODE";

    /**
     * Transaction type letters for imported pending requests, I, U and D, stored under the
     * PENDING_REQUEST_IMPORT_TRANSACTION_TYPE_CODE key.
     */
    public static final String PENDING_REQUEST_IMPORT_TRANSACTION_TYPE_INSERT =
        "I";

    public static final String PENDING_REQUEST_IMPORT_TRANSACTION_TYPE_UPDATE =
        "U";

    public static final String PENDING_REQUEST_IMPORT_TRANSACTION_TYPE_DELETE =
        "D";

    public static final String PENDING_REQUEST_IMPORT_APPROVAL_IND =
        "APPROVAL_IND";

    /**
     * Time zone of an import file can be given as a raw offset or as a zone ID, under these two
     * keys.
     */
    public static final String PENDING_REQUEST_IMPORT_FILE_TIMEZONE_RAWOFFSET =
        "FILE_TIMEZONE_RAWOFFSET";

    public static final String PENDING_REQUEST_IMPORT_FILE_TIMEZONE_ID =
        "FILE_TIMEZONE_ID";

    /**
     * The string "1" marking attachments as included; it is text, so compare it with equals rather
     * than as an int.
     */
    public static final String EXPORT_ATTACHMENT_INCLUDED = "1";

    // Work Queue related constants
    public static final String VALIDATION_JOB_OPTION_STR = "VALIDATIONJOBOPTION";

    /**
     * Keys of validation job parameters, spelled upper case without underscores, unlike most job
     * keys in this class.
     */
    public static final String VALIDATION_JOB_RECORD_OPTION_STR = "VALIDATIONJOBRECORDOPTION";

    public static final String VALIDATION_JOB_LEVEL_STR = "VALIDATIONJOBLEVEL";

    public static final String VALIDATION_JOB_SAVED_SET_STR = "VALIDATIONJOBSAVEDSET";

    public static final String VALIDATION_JOB_TYPE_STR = "VALIDATIONJOBTYPE";

    public static final String VALIDATION_JOB_RECORDS_STR = "VALIDATIONJOBRECORDS";

    public static final String VALIDATION_JOB_DYN_ATTR_STR = "VALIDATIONJOBDYNATTR";

    public static final String VALIDATION_JOB_CORRECTION_FILE_STR = "VALIDATIONJOBCORRECTIONFILE";

    public static final String VALIDATION_JOB_REPORT_LEVEL_STR = "VALIDATIONJOBREPORTLEVEL";

    public static final String VALIDATION_OUTPUT_FORMAT_STR = "VALIDATIONOUTPUTFMT";

    public static final String SYNC_OUT_JOB_TYPE_STR = "SYNCOUTJOBTYPE";

    /**
     * Correction file choices for a validation job, as long values: none 0, one per attribute 1, a
     * single file 2.
     */
    public static final long VALIDATION_JOB_CORRECTION_FILE_TYPE_NONE = 0;

    public static final long VALIDATION_JOB_CORRECTION_FILE_TYPE_PER_ATTR = 1;

    public static final long VALIDATION_JOB_CORRECTION_FILE_TYPE_SINGLE = 2;

    /**
     * Keys for a custom job: subtype, blocking level, parameters as JSON text and a class path.
     */
    public static final String CUSTOM_JOB_SUBTYPE_STR = "CUSTOM_JOB_SUBTYPE";

    public static final String CUSTOM_JOB_BLOCKING_LEVEL_STR = "CUSTOM_JOB_BLOCKING_LEVEL";

    public static final String CUSTOM_JOB_PARAMETERS_JSON_STR = "CUSTOM_JOB_PARAMETERS_JSON";

    public static final String CUSTOM_JOB_CLASSPATH_STR = "CUSTOM_JOB_CLASSPATH";

  // Constants for the tab ids
  public static final Long ATTR_TAB_ID_DYN_ATTRS = new Long(6);

  /**
   * Attribute tab ids as Long objects made with new Long, so each constant is its own object.
   * Compare them with equals or longValue: == against another Long holding the same number, such
   * as one from Long.valueOf, is false.
   */
  public static final Long ATTR_TAB_ID_STATE = new Long(7);

  public static final Long ATTR_TAB_ID_LINKED_REPOSITORIES = new Long(8);

  public static final Long ATTR_TAB_ID_EXTENDED_ATTRIBUTES = new Long(1);

  public static final Long ATTR_TAB_ID_LINKED_DAM = new Long(9);

  public static final String ATTR_TAB_TYPE_EXTENDED_ATTRIBUTES = "EXTENDED";

  public static final String ATTR_TAB_NAME_EXTENDED_ATTRIBUTES = "Extended Attributes";

  // constants for major attr groups
  public static final String ATTR_GROUP_NAME_EXTENDED_ATTRIBUTES = "Extended Attributes";

  /**
   * Attribute ids, also distinct Long objects from new Long, so the equals rule for the tab ids
   * applies here too.
   */
  public static final Long ATTR_GTIN = new Long(1);

  public static final Long ATTR_GLN_OF_INFORMATION_PROVIDER = new Long(3);

  public static final Long ATTR_TARGET_MARKET_COUNTRY_CODE = new Long(4);

  public static final Long ATTR_TARGET_MARKET_SUBDIVISION_CODE = new Long(34);

  public static final Long ATTR_UPC_CODE = new Long(8);

  public static final Long ATTR_CATEGORY_CODE = new Long(14);

  public static final Long ATTR_CONSUMER_UNIT = new Long(26);

  public static final Long ATTR_ORDERABLE = new Long(29);

  public static final Long ATTR_NEXT_LOWER_LEVEL = new Long(48);

  public static final Long ATTR_QUANTITY_NEXT_LOWER_LEVEL = new Long(49);

  public static final Long ATTR_TRADE_ITEM_UNIT = new Long(6);

  public static final Long ATTR_BRAND_NAME = new Long(15);

  public static final Long ATTR_DESCRIPTION_SHORT = new Long(17);

  public static final Long ATTR_INDUSTRY = new Long(5);

  public static final Long ATTR_CANCELLED_DATE = new Long(91);

  public static final Long ATTR_DISCONTINUED_DATE = new Long(92);

  /**
   * Hierarchy indicator codes for an attribute: key 1, quantity 2.
   */
  public static final int ATTR_HIERARCHY_IND_KEY = 1;

  public static final int ATTR_HIERARCHY_IND_QUANTITY = 2;

  public static final Long ATTR_GROSS_WEIGHT = new Long(62);

  public static final Long ATTR_NET_WEIGHT = new Long(63);

  public static final Long ATTR_WEIGHT_UNITS = new Long(64);

  // SerialVersionUID values for serialized classes
  public static final long CLASS_ObjectMessage_serialVersionUID = 20050101001l;

  /**
   * Fixed serialVersionUID values for two message classes; changing one makes instances serialized
   * under the old value fail to deserialize with the new class.
   */
  public static final long CLASS_MessageResponse_serialVersionUID = 20040301002l;

  // General Availability Constants
  public static final int INDICATOR_NO = 0;

  /**
   * Numeric yes/no flags 1 and 0; the string forms YES and NO just below are upper case, unlike
   * TRUE and FALSE further down.
   */
  public static final int INDICATOR_YES = 1;

  public static final String YES = "YES";

  public static final String NO = "NO";

  // Filter types for lookups
  public static final int FILTER_SEEDED_ONLY = 0;

  /**
   * Lookup filter choices: seeded only 0, custom only 1, both 2.
   */
  public static final int FILTER_CUSTOM_ONLY = 1;

  public static final int FILTER_ALL = 2;

  /**
   * Code set kinds 0 to 3, with ALL at 2 placed between HIERARCHY and TAXONOMY;
   * getCodeSetTypeHashSet returns exactly these four values.
   */
  public static final int CODE_SET_TYPE_CODE_SET = 0;

  public static final int CODE_SET_TYPE_HIERARCHY = 1;

  public static final int CODE_SET_TYPE_ALL = 2;

  public static final int CODE_SET_TYPE_TAXONOMY = 3;

  /**
   * Format filter choices with the same 0/1/2 numbering as FILTER_SEEDED_ONLY, FILTER_CUSTOM_ONLY
   * and FILTER_ALL.
   */
  public static final int FORMAT_SEEDED_ONLY = 0;

  public static final int FORMAT_CUSTOM_ONLY = 1;

  public static final int FORMAT_ALL = 2;

  public static final String FORMAT_CUSTOM = "CUSTOM";

  // Constants for Custom Attributes
  public static final Long ATTR_CUSTOM_TRUE = new Long(1);

  /**
   * Custom-attribute flag as Long objects, 1 for custom and 0 for not; compare with equals.
   */
  public static final Long ATTR_CUSTOM_FALSE = new Long(0);

  // String boolean values
  public static final String FALSE = "false";

  /**
   * Lower-case "true" and "false", the same text Boolean.toString and String.valueOf produce for a
   * boolean, so those results compare equal to these constants.
   */
  public static final String TRUE = "true";

  // Datasource Connection Definition Types
  public static final String DSN_TYPE_JDBC = "JDBC";

  /**
   * Data source connection kinds; JDBC and ODBC are upper case, File and Repository capitalized,
   * so comparisons need the exact text or must ignore case.
   */
  public static final String DSN_TYPE_ODBC = "ODBC";

  public static final String DSN_TYPE_FILE = "File";

  public static final String DSN_TYPE_REPOS = "Repository";

  // File data source connection source
  public static final String DSN_FILE_SOURCE_UPLOAD = "0";

  /**
   * Origin of a file data source as the strings "0" for upload and "1" for copy.
   */
  public static final String DSN_FILE_SOURCE_COPY = "1";

  //Repository Types
  public static final int REPOSITORY_MASTER = 0;

  /**
   * Repository kinds: master 0, customer 1, version 2.
   */
  public static final int REPOSITORY_CUSTOMER = 1;

  public static final int REPOSITORY_VERSION = 2;

  //Repository Link Type
  public static final int LINK_REPOSITORY = 0;

  /**
   * What a repository link points to: another repository 0 or a code set 1.
   */
  public static final int LINK_CODESET = 1;

  //Repository Use Type
  public static final int REPOSITORY_STANDALONE = 0;

  /**
   * Repository use types 0 to 3. The long constants REPOSITORY_TYPE_STANDALONE to
   * REPOSITORY_TYPE_ARCHIVE further down carry the same four numbers, while
   * STAGING_PRODUCTION_IND_* numbers staging 1, production 2 and pre-staging 3, so 3 means archive
   * in one set and pre-staging in the other.
   */
  public static final int REPOSITORY_STAGING = 1;

  public static final int REPOSITORY_PRODUCTION = 2;

  public static final int REPOSITORY_ARCHIVE = 3;

  //Datasource Repository Types
  public static final String DSN_TYPE_REPOS_MASTER = "Master";

  /**
   * Repository data source kinds as the words Master and Customer.
   */
  public static final String DSN_TYPE_REPOS_CUSTOMER = "Customer";

  //Odbc view types
  public static final String VIEW_TYPE_REPOSITORY = "Repository";

  // Attribute groups
  public static final String ATTR_GROUP_UCCNET = "UCCNet";

  /**
   * Attribute group names; the dynamic group instead has a fixed numeric id just below.
   */
  public static final String ATTR_GROUP_CUSTOM = "Custom";

  /**
   * Numeric id 19 of the dynamic attribute group; a type string "Dynamic" also exists as
   * ATTR_GROUP_TYPE_DYNAMIC.
   */
  public static final int ATTR_GROUP_ID_DYNAMIC = 19;

  // File Definition Types
  public static final String FILE_DEF_TYPE_EXCEL = "EXCEL";

  /**
   * File definition types. EXCEL and EXCEL2007 are upper case while Delimited, Fixed and Zip are
   * capitalized and XML is upper case, so comparisons need the exact text or must ignore case.
   */
  public static final String FILE_DEF_TYPE_EXCEL_2007 = "EXCEL2007";

  public static final String FILE_DEF_TYPE_DELIMITED = "Delimited";

  public static final String FILE_DEF_TYPE_FIXED = "Fixed";

  public static final String FILE_DEF_TYPE_ZIP = "Zip";

  public static final String FILE_DEF_TYPE_XML = "XML";

  // File Definition Line Types
  public static final String FILE_DEF_LINE_TYPE_NUM = "Number";

  /**
   * Line type markers for a file definition: Number, Text or EOF.
   */
  public static final String FILE_DEF_LINE_TYPE_TEXT = "Text";

  public static final String FILE_DEF_LINE_TYPE_EOF = "EOF";

  // File Definition Field Delimiter
  public static final String FILE_DEF_FIELD_DELIMITER_COMMA = "Comma";

  /**
   * Field delimiter choices Comma, Tab or Other; the row delimiter below uses Standard or Other.
   */
  public static final String FILE_DEF_FIELD_DELIMITER_TAB = "Tab";

  public static final String FILE_DEF_FIELD_DELIMITER_OTHER = "Other";

  // File Definition Row Delimiter
  public static final String FILE_DEF_ROW_DELIMITER_STANDARD = "Standard";

  public static final String FILE_DEF_ROW_DELIMITER_OTHER = "Other";

  /**
   * Attribute placement in a file: 0 when attribute names form the header, 1 when they sit in the
   * first column.
   */
  public static final int FILE_DEF_ATTRIBUTES_AS_HEADER = 0;

  public static final int FILE_DEF_ATTRIBUTES_IN_FIRST_COLUMN = 1;

  // Transmission option type constants
  public static final String TRANSMISSION_OPTION_TYPE_COPY = "Copy";

  /**
   * Transmission methods by name: Copy, FTP, SFTP, AmazonS3, WEBDAV and ESM, each with its own
   * casing.
   */
  public static final String TRANSMISSION_OPTION_TYPE_FTP = "FTP";

  public static final String TRANSMISSION_OPTION_TYPE_SFTP = "SFTP";

  public static final String TRANSMISSION_OPTION_TYPE_AMAZON_S3 = "AmazonS3";

  public static final String TRANSMISSION_OPTION_TYPE_WEBDAV = "WEBDAV";

  public static final String TRANSMISSION_OPTION_TYPE_ESM = "ESM";

  // Transmission Option Constants
  public static final String TRANSMISSION_OPTION_MODE_BINARY = "Binary";

  /**
   * FTP transfer modes Binary and Ascii, and the passive-mode flag as the strings "1" and "0".
   */
  public static final String TRANSMISSION_OPTION_MODE_ASCII = "Ascii";

  public static final String TRANSMISSION_OPTION_PASSIVE_MODE_YES = "1";

  public static final String TRANSMISSION_OPTION_PASSIVE_MODE_NO = "0";

  /**
   * Default ports stored as strings, 21 for FTP and 22 for SFTP, the standard ports of those
   * protocols; they need parsing before numeric use.
   */
  public static final String TRANSMISSION_OPTION_DEFAULT_FTP_PORT = "21";

  public static final String TRANSMISSION_OPTION_DEFAULT_SFTP_PORT = "22";

  /**
   * Validity flag 1/0 for objects; column nullability uses the same 1/0 pattern just below.
   */
  public static final int OBJECT_IS_VALID = 1;

  public static final int OBJECT_IS_INVALID = 0;

  public static final int COLUMN_NULL_ALLOWED = 1;

  public static final int COLUMN_NULL_NOT_ALLOWED = 0;

  /**
   * ENUM message types.  Messages have numeric  string codes
   * that are used in message_type constants.
   */
  public static final String MESSAGE_TYPE_CRITICAL_ERROR = "1";

  /**
   * Message type codes as digit strings "1" to "5"; as text they only sort in numeric order while
   * they stay single digits.
   */
  public static final String MESSAGE_TYPE_NONCRITICAL_ERROR = "2";

  public static final String MESSAGE_TYPE_WARNING = "3";

  public static final String MESSAGE_TYPE_INFO = "4";

  public static final String MESSAGE_TYPE_DEBUG = "5";

  /**
   * Built-in system user with id 1 and name "system", the same text as systemLoginName further
   * down.
   */
  public static final int S_SYSTEM_USER_ID = 1;

  public static final String S_SYSTEM_USER_NAME = "system";

  /*
   * Permission Operation Constants (to be used as bit flags)
   */
  public static final int PERMISSION_OPERATION_READ = 1;

  /**
   * Permission flags are distinct powers of two, so a set of rights is their bitwise OR and a
   * single right is tested with (mask & PERMISSION_OPERATION_EDIT) != 0. Since no two flags share
   * a bit, the sums used for the combined values below equal their ORs.
   */
  public static final int PERMISSION_OPERATION_EDIT = 2;

  /**
   * READ 1 plus EDIT 2 gives 3.
   */
  public static final int PERMISSION_OPERATION_READ_EDIT = PERMISSION_OPERATION_READ + PERMISSION_OPERATION_EDIT;

  public static final int PERMISSION_OPERATION_CREATE = 4;

  public static final int PERMISSION_OPERATION_DELETE = 8;

  /**
   * 1 + 2 + 8 gives 11: read, edit and delete, without create.
   */
  public static final int PERMISSION_OPERATION_READ_EDIT_DELETE = PERMISSION_OPERATION_READ + PERMISSION_OPERATION_EDIT
      + PERMISSION_OPERATION_DELETE;

  /**
   * 1 + 8 gives 9: read and delete.
   */
  public static final int PERMISSION_OPERATION_READ_DELETE = PERMISSION_OPERATION_READ
      + PERMISSION_OPERATION_DELETE;

  public static final int PERMISSION_OPERATION_SYNC_IN = 16;

  public static final int PERMISSION_OPERATION_NAVIGATOR_VIEW = 32;

  public static final int PERMISSION_OPERATION_ADD_ITEMS = 64;

  public static final int PERMISSION_OPERATION_DELETE_ITEMS = 128;

  public static final int PERMISSION_OPERATION_EDIT_MEDIA = 256;

  public static final int PERMISSION_OPERATION_DELETE_MEDIA = 512;

  public static final int PERMISSION_OPERATION_EDIT_ITEMS = 1024;

  public static final int PERMISSION_OPERATION_APPROVE_ITEMS = 2048;

  public static final int PERMISSION_OPERATION_MANAGE_ITEMS = 4096;

  public static final int PERMISSION_OPERATION_OWNER_EDIT = 8192;

  public static final int PERMISSION_OPERATION_EDIT_META_DATA = 16384;

  // every operation except PERMISSION_OPERATION_EDIT_ITEMS
  public static final int PERMISSION_ALL = PERMISSION_OPERATION_READ + PERMISSION_OPERATION_EDIT
      + PERMISSION_OPERATION_CREATE + PERMISSION_OPERATION_DELETE + PERMISSION_OPERATION_SYNC_IN
      + PERMISSION_OPERATION_NAVIGATOR_VIEW + PERMISSION_OPERATION_ADD_ITEMS + PERMISSION_OPERATION_DELETE_ITEMS
      + PERMISSION_OPERATION_EDIT_MEDIA + PERMISSION_OPERATION_DELETE_MEDIA
      + PERMISSION_OPERATION_APPROVE_ITEMS + PERMISSION_OPERATION_MANAGE_ITEMS + PERMISSION_OPERATION_OWNER_EDIT
      + PERMISSION_OPERATION_EDIT_META_DATA;

  /**
   * No rights at all. For comparison, PERMISSION_ALL above sums to 31743, which is 32767 with the
   * EDIT_ITEMS bit 1024 left out, so (PERMISSION_ALL & PERMISSION_OPERATION_EDIT_ITEMS) is 0.
   */
  public static final int PERMISSION_OPERATION_NONE = 0;

  /**
   * Whether a permission holder is a single user 0 or a group 1.
   */
  public static final int USER_TYPE_USER = 0;

  public static final int USER_TYPE_GROUP = 1;

  // Data server type constants
  public static final int DB_SERVER_ORACLE = 0;

  /**
   * Database server kinds 0 to 2: Oracle, SQL Server, PostgreSQL. The dialect name strings below
   * list the same three in a different order.
   */
  public static final int DB_SERVER_MSSQL = 1;

  public static final int DB_SERVER_POSTGRES = 2;

  // Connection properties keys
  public static final String CONNECTION_DRIVER_CLASS = "epim.connection.driver_class";

  /**
   * Property keys for the main database connection, all under the epim.connection. prefix;
   * CONNECTION_DIALET holds the dialect key.
   */
  public static final String CONNECTION_URL = "epim.connection.url";

  public static final String CONNECTION_USER = "epim.connection.username";

  public static final String CONNECTION_PWD = "epim.connection.password";

  public static final String CONNECTION_DIALET = "epim.connection.dialect";

    public static final String SQLServer = "SQLServer";

    public static final String OracleServer = "Oracle";

    public static final String PostgreSQL = "PostgreSQL";

  /**
   * Same text as SERVER_PROPERTY_KEY_PERFORM_COUNT_FOR_SEARCH, so both constants name one
   * property.
   */
  public static final String PERFORM_COUNT_FOR_SEARCH = "PERFORM_COUNT_FOR_SEARCH";

  // Enable connection properties keys
  public static final String ENABLE_CONNECTION_DRIVER_CLASS = "enable.connection.driver_class";

  /**
   * Connection keys for a second store under the enable.connection. prefix, with the same four
   * parts as the epim.connection. keys minus the dialect.
   */
  public static final String ENABLE_CONNECTION_URL = "enable.connection.url";

  public static final String ENABLE_CONNECTION_USER = "enable.connection.username";

  public static final String ENABLE_CONNECTION_PWD = "enable.connection.password";

  // LOGGER constants
  public static final String LOGGER_IO = "com.mitevan.epim.io";

  /**
   * Logger names, each one segment below com.mitevan.epim: io, db, facade, ejb and webapp.
   */
  public static final String LOGGER_DB = "com.mitevan.epim.db";

  public static final String LOGGER_FACADE = "com.mitevan.epim.facade";

  public static final String LOGGER_EJB = "com.mitevan.epim.ejb";

  public static final String LOGGER_WEBAPP = "com.mitevan.epim.webapp";

 // LOGGER Levels
 public static final String LOGGER_LEVEL_SEVERE = "Severe";

 /**
  * Level names in mixed case, spelling the nine java.util.logging levels from Severe to Off.
  */
 public static final String LOGGER_LEVEL_WARNING = "Warning";

 public static final String LOGGER_LEVEL_INFO = "Info";

 public static final String LOGGER_LEVEL_CONFIG = "Config";

 public static final String LOGGER_LEVEL_FINE = "Fine";

 public static final String LOGGER_LEVEL_FINER = "Finer";

 public static final String LOGGER_LEVEL_FINEST = "Finest";

 public static final String LOGGER_LEVEL_ALL = "All";

 public static final String LOGGER_LEVEL_OFF = "Off";

 /**
  * Login name of the system account, the same text as S_SYSTEM_USER_NAME.
  */
 public static final String systemLoginName = "system";

 /**
  * Administrator group name and its id 1; S_SYSTEM_USER_ID is also 1 but numbers users, not
  * groups.
  */
 public static final String adminGroupName = "Administrator";

 public static final int adminGroupId = 1;

 /**
  * Names of the sixteen entity types to which security applies. Each also appears among the names
  * getMigrationObjTypeName returns, for example Bprofile for "Profiles" and BtradingPartner for
  * "Sequences".
  */
 public static final String[] SECURABLE_ENTITY_LIST =
 {"BattrSecurityFilter", "BitemSecurityFilter", "BcodeSet", "Taxonomy", "Hierarchy", "BfileDefinition", "Bgroup",
  "BrepositoryGroup", "BmasterRepository", "Bprofile", "BrmtDsn", "BtradingPartner", "BtransmissionOption",
  "Buser", "BstyleMap", "BpubContext" };

	/**
	 * Mapping expression text NO_MAPPING, marking an attribute without a mapping.
	 */
	public static final String ATTRIBUTE_NO_MAPPING_EXPRESSION = "NO_MAPPING";

	// attribute will be kept if attribute is in local db but not in import data file
	public static final int SYNC_IN_OPTION_ATTR_KEEP_IND = 0;

	// attribute will be replaced by import data file 
	public static final int SYNC_IN_OPTION_ATTR_REPLACE_IND = 1;

	// attribute will be merged with data from import file
	public static final int SYNC_IN_OPTION_ATTR_MERGE_IND = 2;

	//new items will be added
	public static final int SYNC_IN_OPTION_NEW_ITEMS_ADD_IND = 1;

	//new items will not be added
	public static final int SYNC_IN_OPTION_NEW_ITEMS_NOT_ADD_IND = 0;

	//deleted items will be kept if present in local db but not in import data file
	public static final int SYNC_IN_OPTION_DELETED_ITEMS_KEEP_IND = 0;

	//deleted items will be removed from local db if present in local db but not in import data file
	public static final int SYNC_IN_OPTION_DELETED_ITEMS_REMOVE_IND = 1;

	//all attributes/tables will be replaced with corresponding data from import file.
	public static final int SYNC_IN_OPTION_UPADTE_ITEMS_REPLACE_IND = 0;

	// attributes not contained in the import file are kept, attributes contained in it are replaced
	public static final int SYNC_IN_OPTION_UPADTE_ITEMS_KEEP_OR_REPLACE_ATTR_IND = 1;

	//Load dsn tables status
	public static final int LOAD_DSN_TABLES_SUCCESS = 0;

	// For all unexpected errors in loading DSN tables
	public static final int LOAD_DSN_TABLES_FAILURE = 1;

	// If data types are null in source dsn then relogin to remote and retry
	public static final int LOAD_DSN_TABLES_FAIL_BUT_RETRY_ALLOWED_WITH_NULL_DATA_TYPES = 2;

	// If all data types are null then do not retry
	public static final int LOAD_DSN_TABLES_FAIL_ALL_COLUMNS_NULL_DATA_TYPE = 3;

	/**
	 * XML names for an item record: root Item and field ITEM_ID; XML_ROOT_ELEMENT has the same
	 * text as EVENT_TYPE_ITEM.
	 */
	public static final String XML_ROOT_ELEMENT = "Item";

	public static final String XML_ITEM_ID = "ITEM_ID";

	/**
	 * Opening and closing eroot tags as literal text, so a fragment can be wrapped by
	 * concatenation: XML_EROOT_BEGIN + body + XML_EROOT_END.
	 */
	public static final String XML_EROOT_BEGIN = "<eroot>";

	public static final String XML_EROOT_END= "</eroot>";	

	/**
	 * Application specific attribute data types and their sql type numbers.
	 */
	public static final String ATTR_DATA_TYPE_INTEGER = "INTEGER";

	/**
	 * Each ATTR_DATA_TYPE_* name below is followed by its SQL type number, mostly taken from
	 * java.sql.Types; DATETIME has a name but no number of its own.
	 */
	public static final int ATTR_DATA_TYPE_SQL_INTEGER = java.sql.Types.INTEGER;

	public static final String ATTR_DATA_TYPE_DECIMAL = "DECIMAL";

	public static final int ATTR_DATA_TYPE_SQL_DECIMAL = java.sql.Types.DECIMAL;

	public static final String ATTR_DATA_TYPE_VARCHAR = "VARCHAR";

	public static final int ATTR_DATA_TYPE_SQL_VARCHAR = java.sql.Types.VARCHAR;

	public static final String ATTR_DATA_TYPE_NVARCHAR = "NVARCHAR";

	public static final int ATTR_DATA_TYPE_SQL_NVARCHAR = java.sql.Types.NVARCHAR;

	public static final String ATTR_DATA_TYPE_DATE = "DATE";

	public static final int ATTR_DATA_TYPE_SQL_DATE = java.sql.Types.DATE;

	public static final String ATTR_DATA_TYPE_DATETIME = "DATETIME";

	public static final String ATTR_DATA_TYPE_TIMESTAMP = "TIMESTAMP";

	public static final int ATTR_DATA_TYPE_SQL_TIMESTAMP = java.sql.Types.TIMESTAMP;

	public static final String ATTR_DATA_TYPE_BIGINT = "BIGINT";

	public static final int ATTR_DATA_TYPE_SQL_BIGINT = java.sql.Types.BIGINT;

	public static final String ATTR_DATA_TYPE_SMALLINT = "SMALLINT";

	public static final int ATTR_DATA_TYPE_SQL_SMALLINT = java.sql.Types.SMALLINT;

	public static final String ATTR_DATA_TYPE_BOOLEAN = "BOOLEAN";

	/**
	 * Written as the literal -6, which is the value of java.sql.Types.TINYINT, not of
	 * java.sql.Types.BOOLEAN.
	 */
	public static final int ATTR_DATA_TYPE_SQL_BOOLEAN = -6;

	public static final String ATTR_DATA_TYPE_CURRENCY = "CURRENCY";

	/**
	 * CURRENCY is stored under java.sql.Types.NUMERIC.
	 */
	public static final int ATTR_DATA_TYPE_SQL_CURRENCY = java.sql.Types.NUMERIC;

	public static final String ATTR_DATA_TYPE_MEDIA = "MEDIA";

	/**
	 * Literal 2004, the value of java.sql.Types.BLOB.
	 */
	public static final int ATTR_DATA_TYPE_SQL_MEDIA = 2004;

	/**
	 * CLOB has an SQL number but no matching name constant.
	 */
	public static final int ATTR_DATA_TYPE_SQL_CLOB = java.sql.Types.CLOB;

	public static final String ATTR_DATA_TYPE_TEXT = "TEXT";

	/**
	 * TEXT uses java.sql.Types.NVARCHAR, the same number as NVARCHAR, so the SQL number alone
	 * cannot tell the two apart.
	 */
	public static final int ATTR_DATA_TYPE_SQL_TEXT = java.sql.Types.NVARCHAR;

	/* Define different custom widget types */
	public static final int CUSTOM_WIDGET_TYPE_HTML = 1;

	/**
	 * Custom widget type codes. The numbers leave gaps and fall into bands: simple inputs up to
	 * 20, entity pick lists from 101, template lists from 150, drop-down lists at 210 and 211,
	 * custom controls from 250, then 301 and 351.
	 */
	public static final int CUSTOM_WIDGET_TYPE_CHECKBOX_OR_RADIO = 7;

	public static final int CUSTOM_WIDGET_TYPE_NUMERIC = 8;

	public static final int CUSTOM_WIDGET_TYPE_PHONE_NUMBER = 9;

	public static final int CUSTOM_WIDGET_TYPE_ZIP_CODE = 10;

	public static final int CUSTOM_WIDGET_TYPE_CUSTOM_FORMAT_PATTERN = 11;

	public static final int CUSTOM_WIDGET_TYPE_IMAGE_URL = 12;

	public static final int CUSTOM_WIDGET_TYPE_CHECKBOX = 13;

	public static final int CUSTOM_WIDGET_TYPE_TEXT = 14;

	public static final int CUSTOM_WIDGET_TYPE_TEXTAREA = 15;

	public static final int CUSTOM_WIDGET_TYPE_JSON = 20;

	public static final int CUSTOM_WIDGET_TYPE_REPO_LIST = 101;

	public static final int CUSTOM_WIDGET_TYPE_ALL_CODE_SET_LIST = 111;

	public static final int CUSTOM_WIDGET_TYPE_CODE_SET_LIST = 112;

	public static final int CUSTOM_WIDGET_TYPE_TAXONOMY_LIST = 113;

	public static final int CUSTOM_WIDGET_TYPE_HIERARCHY_LIST = 114;

	public static final int CUSTOM_WIDGET_TYPE_PROFILE_LIST = 121;

	public static final int CUSTOM_WIDGET_TYPE_USER_LIST = 131;

	public static final int CUSTOM_WIDGET_TYPE_GROUP_LIST = 136;

	public static final int CUSTOM_WIDGET_TYPE_IMPORT_TEMPLATE_LIST = 141;

	// export, publication and syndication template lists
	public static final int CUSTOM_WIDGET_TYPE_ALL_EXPORT_LIST = 150;

	public static final int CUSTOM_WIDGET_TYPE_EXPORT_TEMPLATE_LIST = 151;

	public static final int CUSTOM_WIDGET_TYPE_EXPORT_STYLE_MAP_LIST = 157;

	public static final int CUSTOM_WIDGET_TYPE_PUBLICATION_TEMPLATE_LIST = 161;

	public static final int CUSTOM_WIDGET_TYPE_PUBLICATION_STYLE_MAP_LIST = 167;

	public static final int CUSTOM_WIDGET_TYPE_SYNDICATION_TEMPLATE_LIST = 171;

	public static final int CUSTOM_WIDGET_TYPE_TABLE_LIST = 210;

	public static final int CUSTOM_WIDGET_TYPE_TABLE_LIST_DYNAMIC = 211;

	// custom controls Static and Dynamic
	public static final int CUSTOM_WIDGET_TYPE_CUSTOM_LIST = 250;

	public static final int CUSTOM_WIDGET_TYPE_CUSTOM_LIST_DYNAMIC = 251;

	/**
	 * DYNAMIC_GRID (252) has no row in CUSTOM_WIDGET_TYPE_LIST and no case in
	 * getCustomWidgetTypeStr, which gives it the generic custom control label.
	 */
	public static final int CUSTOM_WIDGET_TYPE_DYNAMIC_GRID = 252;

	public static final int CUSTOM_WIDGET_TYPE_ATTR_TAG_CODESET = 301;

	public static final int CUSTOM_WIDGET_TYPE_CUSTOM_RULE = 351;

	/**
	 * Widget choices as {code string, localized label} rows, code first, in the order listed
	 * rather than by number. The labels are resolved once while the class loads, passing no
	 * session, and later calls do not refresh them. Every widget code above has a row except
	 * CUSTOM_WIDGET_TYPE_DYNAMIC_GRID.
	 */
	public static final String[][] CUSTOM_WIDGET_TYPE_LIST = new String[][]{ 
		
			{ String.valueOf(CUSTOM_WIDGET_TYPE_HTML),  
			  envMgr.getMessageByLocale("custom.widget.type.html", null, "HTML Editor")
			},
	
			{ String.valueOf(CUSTOM_WIDGET_TYPE_NUMERIC),  
				  envMgr.getMessageByLocale("custom.widget.type.numeric", null, "Numeric")
			},
			{ String.valueOf(CUSTOM_WIDGET_TYPE_PHONE_NUMBER),  
						  envMgr.getMessageByLocale("custom.widget.type.phonenumber", null, "Phone Number")
			},
			{ String.valueOf(CUSTOM_WIDGET_TYPE_ZIP_CODE),  
						  envMgr.getMessageByLocale("custom.widget.type.zipcode", null, "Zip Code")
			},

			{ String.valueOf(CUSTOM_WIDGET_TYPE_CUSTOM_FORMAT_PATTERN),  
					  envMgr.getMessageByLocale("custom.widget.type.customformatpattern", null, "Custom Format Pattern")
			},
			  
			{ String.valueOf(CUSTOM_WIDGET_TYPE_CHECKBOX_OR_RADIO),  
				  envMgr.getMessageByLocale("custom.widget.type.checkboxorradio", null, "Check Box or Radio")
			},
				// checkbox and text
			{ String.valueOf(CUSTOM_WIDGET_TYPE_CHECKBOX),  
					  envMgr.getMessageByLocale("custom.widget.type.checkbox", null, "Check Box")
				},
			{ String.valueOf(CUSTOM_WIDGET_TYPE_TEXT),  
						  envMgr.getMessageByLocale("custom.widget.type.text", null, "Text Field")
				},
				{ String.valueOf(CUSTOM_WIDGET_TYPE_TEXTAREA),  
							  envMgr.getMessageByLocale("custom.widget.type.textarea", null, "Text Area")
			},

			// repository and code set list
			{ String.valueOf(CUSTOM_WIDGET_TYPE_REPO_LIST),  
				  envMgr.getMessageByLocale("custom.widget.type.repository", null, "Repository List")
			},

			{ String.valueOf(CUSTOM_WIDGET_TYPE_ALL_CODE_SET_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.all.codeset", null, "Code Set - Taxonomy and Hierarchy List")
				},

			{ String.valueOf(CUSTOM_WIDGET_TYPE_CODE_SET_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.codeset", null, "Code Set List")
			},

			{ String.valueOf(CUSTOM_WIDGET_TYPE_TAXONOMY_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.taxonomy", null, "Taxonomy List")
			},

			{ String.valueOf(CUSTOM_WIDGET_TYPE_HIERARCHY_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.hierarchy", null, "Hierarchy List")
			},
			// profile lsit
			{ String.valueOf(CUSTOM_WIDGET_TYPE_PROFILE_LIST),  
				  envMgr.getMessageByLocale("custom.widget.type.profile", null, "Profile List")
			},

			//user /groups	
			{ String.valueOf(CUSTOM_WIDGET_TYPE_USER_LIST),  
				  envMgr.getMessageByLocale("custom.widget.type.user", null, "User List")
				},

			{ String.valueOf(CUSTOM_WIDGET_TYPE_GROUP_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.group", null, "Group List")
			},
			{ String.valueOf(CUSTOM_WIDGET_TYPE_IMPORT_TEMPLATE_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.import.template", null, "Import Template List")
			},
			// export, publication and syndication template lists
			{ String.valueOf(CUSTOM_WIDGET_TYPE_ALL_EXPORT_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.all.export", null, "Export,Publication and  Syndication Template List")
			},
			
			{ String.valueOf(CUSTOM_WIDGET_TYPE_EXPORT_TEMPLATE_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.export.template", null, "Export Template List")
			},
			
			{ String.valueOf(CUSTOM_WIDGET_TYPE_EXPORT_STYLE_MAP_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.export.stylemap", null, "Export Style Map List")
			},
			{ String.valueOf(CUSTOM_WIDGET_TYPE_PUBLICATION_TEMPLATE_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.publication.template", null, "Publication Template List")
			},
			{ String.valueOf(CUSTOM_WIDGET_TYPE_PUBLICATION_STYLE_MAP_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.publication.stylemap", null, "Publication Style Map List")
			},
			{ String.valueOf(CUSTOM_WIDGET_TYPE_SYNDICATION_TEMPLATE_LIST),  
					  envMgr.getMessageByLocale("custom.widget.type.syndication.template", null, "Syndication Template List")
			},
			// simple drop down lists
			
			
			{ String.valueOf(CUSTOM_WIDGET_TYPE_TABLE_LIST),  
				  envMgr.getMessageByLocale("custom.widget.type.table", null, "Custom Dropdown List Static")
				},
		
			{ String.valueOf(CUSTOM_WIDGET_TYPE_TABLE_LIST_DYNAMIC),  
					  envMgr.getMessageByLocale("custom.widget.type.table.dynamic", null, "Custom Dropdown List Dynamic")
					},

			// custom controls Static and Dynamic
			{ String.valueOf(CUSTOM_WIDGET_TYPE_CUSTOM_LIST),  
						  envMgr.getMessageByLocale("custom.widget.type.custom", null, "Custom Search Control Static")
					},
					
			{ String.valueOf(CUSTOM_WIDGET_TYPE_CUSTOM_LIST_DYNAMIC),  
						  envMgr.getMessageByLocale("custom.widget.type.custom.dynamic", null, "Custom Search Control Dynamic")
					},
			// image URL 
			{ String.valueOf(CUSTOM_WIDGET_TYPE_IMAGE_URL),  
				envMgr.getMessageByLocale("custom.widget.type.imageURL", null, "Image URL")
			},

			// JSON 
			{ String.valueOf(CUSTOM_WIDGET_TYPE_JSON),  
				envMgr.getMessageByLocale("custom.widget.type.JSON", null, "JSON")
			},

			// attribute tag code set
			{ String.valueOf(CUSTOM_WIDGET_TYPE_ATTR_TAG_CODESET),  
							  envMgr.getMessageByLocale("custom.widget.type.attrTagCodeSet", null, "Attr Tag CodeSet")
						},

			// custom rule
			{ String.valueOf(CUSTOM_WIDGET_TYPE_CUSTOM_RULE),  
				  envMgr.getMessageByLocale("custom.widget.type.custom.rule", null, "VTL Custom Rule")
			},
		};

	/**
	 * Type names for web service attributes; NUMBER has no ATTR_DATA_TYPE_* name of that spelling,
	 * while DATE, TIMESTAMP, VARCHAR and MEDIA do.
	 */
	public static final String WS_ATTR_NUMBER_TYPE_STRING = "NUMBER";

	public static final String WS_ATTR_DATE_TYPE_STRING = "DATE";

	public static final String WS_ATTR_TIMESTAMP_TYPE_STRING = "TIMESTAMP";

	public static final String WS_ATTR_VARCHAR_TYPE_STRING = "VARCHAR";

	public static final String WS_ATTR_MEDIA_TYPE_STRING = "MEDIA";

	/**
	 * Job history statuses as Long objects made with new Long, so compare with equals. Most job
	 * families below reuse this pattern, queue 0, running 1, completed 2, error 3, aborted 4,
	 * abort attempt 5, and add their own steps from 6 up or at larger numbers; the publish family
	 * uses a different scheme with negative codes.
	 */
	public static final Long JOB_HISTORY_STATUS_QUEUE = new Long(0L);

	public static final Long JOB_HISTORY_STATUS_RUNNING = new Long(1L);

	public static final Long JOB_HISTORY_STATUS_COMPLETED = new Long(2L);

	public static final Long JOB_HISTORY_STATUS_ERROR = new Long(3L);

	public static final Long JOB_HISTORY_STATUS_ABORTED = new Long(4L);

	public static final Long JOB_HISTORY_STATUS_ABORT_ATTEMPT = new Long(5L);

	// completed, but with record level errors/warnings
	public static final Long JOB_HISTORY_STATUS_COMPLETE_ERRORS = new Long(6L);

	/**
	 * Dynamic association import statuses, numbered exactly like JOB_HISTORY_STATUS_QUEUE through
	 * JOB_HISTORY_STATUS_COMPLETE_ERRORS.
	 */
	public static final Long IMPORT_DYNASSOC_JOB_QUEUE = new Long(0L);

	public static final Long IMPORT_DYNASSOC_JOB_RUNNING = new Long(1L);

	public static final Long IMPORT_DYNASSOC_JOB_COMPLETED = new Long(2L);

	public static final Long IMPORT_DYNASSOC_JOB_ERROR = new Long(3L);

	public static final Long IMPORT_DYNASSOC_JOB_ABORTED = new Long(4L);

	public static final Long IMPORT_DYNASSOC_JOB_ABORT_ATTEMPT = new Long(5L);

	public static final Long IMPORT_DYNASSOC_JOB_COMPLETE_ERRORS = new Long(6L); 

	// JOB Status for UpdateAll Process
	public static final Long UPDATE_ALL_JOB_QUEUE = new Long(0L);

	/**
	 * Update-all statuses follow the 0 to 5 pattern.
	 */
	public static final Long UPDATE_ALL_JOB_RUNNING = new Long(1L);

	public static final Long UPDATE_ALL_JOB_COMPLETED = new Long(2L);

	public static final Long UPDATE_ALL_JOB_ERROR = new Long(3L);

	public static final Long UPDATE_ALL_JOB_ABORTED = new Long(4L);

	public static final Long UPDATE_ALL_JOB_ABORT_ATTEMPT = new Long(5L);

	/**
	 * The validation step of update-all sits at 91, well above 0 to 5, so it never equals a
	 * generic status of this family.
	 */
	public static final Long UPDATE_ALL_JOB_VALIDATION = new Long(91L);

	/**
	 * Replace-all statuses, the plain 0 to 5 pattern with no extra steps.
	 */
	public static final Long REPLACE_ALL_JOB_QUEUE = new Long(0L);

	public static final Long REPLACE_ALL_JOB_RUNNING = new Long(1L);

	public static final Long REPLACE_ALL_JOB_COMPLETED = new Long(2L);

	public static final Long REPLACE_ALL_JOB_ERROR = new Long(3L);

	public static final Long REPLACE_ALL_JOB_ABORTED = new Long(4L);

	public static final Long REPLACE_ALL_JOB_ABORT_ATTEMPT = new Long(5L);

	// JOB Status for CopyImport Process
	public static final Long COPY_DATA_JOB_QUEUE = new Long(0L);

	/**
	 * Copy-data statuses continue past abort attempt with steps 6 to 9: read remote data, media
	 * sync, link sync and snapshot sync; SYNC_JOB_* uses the same numbers for steps of the same
	 * names.
	 */
	public static final Long COPY_DATA_JOB_RUNNING = new Long(1L);

	public static final Long COPY_DATA_JOB_COMPLETED = new Long(2L);

	public static final Long COPY_DATA_JOB_ERROR = new Long(3L);

	public static final Long COPY_DATA_JOB_ABORTED = new Long(4L);

	public static final Long COPY_DATA_JOB_ABORT_ATTEMPT = new Long(5L);

	public static final Long COPY_DATA_JOB_READ_RMT_DATA = new Long(6L);

	public static final Long COPY_DATA_JOB_MEDIA_SYNC = new Long(7L);

	public static final Long COPY_DATA_JOB_LINK_SYNC = new Long(8L);

	public static final Long COPY_DATA_JOB_SNAPSHOT_SYNC = new Long(9L);

	// JOB Status for LinkImport Process
	public static final Long LINK_IMPORT_JOB_QUEUE = new Long(0L);

	/**
	 * Link import statuses, the plain 0 to 5 pattern.
	 */
	public static final Long LINK_IMPORT_JOB_RUNNING = new Long(1L);

	public static final Long LINK_IMPORT_JOB_COMPLETED = new Long(2L);

	public static final Long LINK_IMPORT_JOB_ERROR = new Long(3L);

	public static final Long LINK_IMPORT_JOB_ABORTED = new Long(4L);

	public static final Long LINK_IMPORT_JOB_ABORT_ATTEMPT = new Long(5L);

	//JOB Status for Synchronize Process
	public static final Long SYNC_JOB_QUEUE = new Long(0L);

	/**
	 * Synchronize statuses: 0 to 5 as usual, then steps 6 to 12 for reading remote data, media,
	 * links, snapshot, the validation step, saving the import configuration and the post callout.
	 */
	public static final Long SYNC_JOB_RUNNING = new Long(1L);

	public static final Long SYNC_JOB_COMPLETED = new Long(2L);

	public static final Long SYNC_JOB_ERROR = new Long(3L);

	public static final Long SYNC_JOB_ABORTED = new Long(4L);

	public static final Long SYNC_JOB_ABORT_ATTEMPT = new Long(5L);

	public static final Long SYNC_JOB_READ_RMT_DATA = new Long(6L);

	public static final Long SYNC_JOB_MEDIA_SYNC = new Long(7L);

	public static final Long SYNC_JOB_LINK_SYNC = new Long(8L);

	public static final Long SYNC_JOB_SNAPSHOT_SYNC = new Long(9L);

	// validation step before the actual sync
	public static final Long SYNC_JOB_VALIDATION_SYNC = new Long(10L);

	// for saving the import configuration for subsequent job runs
	public static final Long SYNC_JOB_IMPORT_CONFIG_RUNNING = new Long(11L);

	/**
	 * Last sync step, 12, the post-PLT callout.
	 */
	public static final Long SYNC_JOB_POST_PLT_CALLOUT_RUNNING = new Long(12L);

	//JOB Status for Import Code Set/Taxono/Hierarchy Process
	public static final Long CODE_SET_IMPORT_JOB_QUEUE = new Long(0L);

	/**
	 * Code set import statuses; error, abort, abort attempt and a read-data step at 6 follow
	 * below.
	 */
	public static final Long CODE_SET_IMPORT_JOB_RUNNING = new Long(1L);

	public static final Long CODE_SET_IMPORT_JOB_COMPLETED = new Long(2L);

	// Job status
	public final static Long 	CODE_SET_IMPORT_JOB_ERROR				= new Long(3);

	/**
	 * Made from int literals boxed through new Long, which gives the same Long values as the
	 * L-suffixed forms above.
	 */
	public final static Long 	CODE_SET_IMPORT_JOB_ABORTED				= new Long(4);

	public final static Long 	CODE_SET_IMPORT_JOB_ABORT_ATTEMPT		= new Long(5);

	public final static Long 	CODE_SET_IMPORT_JOB_READ_DATA			= new Long(6);

	/**
	 * Deduplication statuses, the plain 0 to 5 pattern; the deduplication import family below
	 * repeats it.
	 */
	public final static Long 	DEDUPLICATION_JOB_QUEUE					= new Long(0);

	public final static Long 	DEDUPLICATION_JOB_RUNNING				= new Long(1);

	public final static Long 	DEDUPLICATION_JOB_COMPLETED				= new Long(2);

	public final static Long 	DEDUPLICATION_JOB_ERROR					= new Long(3);

	public final static Long 	DEDUPLICATION_JOB_ABORTED				= new Long(4);

	public final static Long 	DEDUPLICATION_JOB_ABORT_ATTEMPT			= new Long(5);

	public final static Long 	DEDUPLICATION_IMPORT_JOB_QUEUE					= new Long(0);

	public final static Long 	DEDUPLICATION_IMPORT_JOB_RUNNING				= new Long(1);

	public final static Long 	DEDUPLICATION_IMPORT_JOB_COMPLETED				= new Long(2);

	public final static Long 	DEDUPLICATION_IMPORT_JOB_ERROR					= new Long(3);

	public final static Long 	DEDUPLICATION_IMPORT_JOB_ABORTED				= new Long(4);

	public final static Long 	DEDUPLICATION_IMPORT_JOB_ABORT_ATTEMPT			= new Long(5);	

	/**
	 * Repo promote statuses 0 to 5.
	 */
	public final static Long 	REPO_PROMOTE_JOB_QUEUE					= new Long(0);

	public final static Long 	REPO_PROMOTE_JOB_RUNNING				= new Long(1);

	public final static Long 	REPO_PROMOTE_JOB_COMPLETED				= new Long(2);

	public final static Long 	REPO_PROMOTE_JOB_ERROR					= new Long(3);

	public final static Long 	REPO_PROMOTE_JOB_ABORTED				= new Long(4);

	public final static Long 	REPO_PROMOTE_JOB_ABORT_ATTEMPT			= new Long(5);

	/**
	 * Repo promote phases numbered from 1000 up: create saved set, validation, promote items,
	 * snapshot. They never coincide with the 0 to 5 statuses of the same family.
	 */
	public final static Long 	REPO_PROMOTE_JOB_CREATE_SAVED_SET		= new Long(1000);

	public final static Long 	REPO_PROMOTE_JOB_VALIDATION 			= new Long(1001);

	public final static Long 	REPO_PROMOTE_JOB_PROMOTE_ITEMS			= new Long(1002);

	public final static Long 	REPO_PROMOTE_JOB_SNAPSHOT				= new Long(1003);

	/**
	 * Publish job statuses use their own numbering: queue 0, processing 1, complete 2, abort 3,
	 * then transmitting, pending response, critical failure, non-critical failure, response
	 * received and abort attempt at 4 to 9, with error at -1 and aborting at -2. Code that reads 3
	 * as error for other families must read it as abort here.
	 */
	public final static Long 	PUBLISH_JOB_QUEUE						= new Long(0);

	public final static Long 	PUBLISH_JOB_PROCESSING					= new Long(1);

	public final static Long 	PUBLISH_JOB_COMPLETE					= new Long(2);

	public final static Long 	PUBLISH_JOB_ERROR						= new Long(-1);

	public final static Long 	PUBLISH_JOB_ABORTING					= new Long(-2);

	public final static Long 	PUBLISH_JOB_ABORT						= new Long(3);

	public final static Long 	PUBLISH_JOB_TRANSMITTING				= new Long(4);

	public final static Long 	PUBLISH_JOB_PENDING_RESPONSE			= new Long(5);

	public final static Long 	PUBLISH_JOB_CRITICAL_FAILURE			= new Long(6);

	public final static Long 	PUBLISH_JOB_NON_CRITICAL_FAILURE		= new Long(7);

	public final static Long 	PUBLISH_JOB_RESPONSE_RECEIVED			= new Long(8);

	public final static Long 	PUBLISH_JOB_ABORT_ATTEMPT				= new Long(9);

	/**
	 * Validation job statuses: 0 to 5 as usual, no constant at 6, then 7 to 10 for the bulk rules,
	 * repo promote, update-all and import configuration stages, and 1111 for finalizing.
	 */
	public final static Long 	VALIDATION_JOB_QUEUE						= new Long(0);

	public final static Long 	VALIDATION_JOB_RUNNING						= new Long(1);

	public final static Long 	VALIDATION_JOB_COMPLETED					= new Long(2);

	public final static Long 	VALIDATION_JOB_ERROR						= new Long(3);

	public final static Long 	VALIDATION_JOB_ABORTED						= new Long(4);

	public final static Long 	VALIDATION_JOB_ABORT_ATTEMPT				= new Long(5);

	public final static Long 	VALIDATION_JOB_BULK_RULES_RUNNING			= new Long(7);

	public final static Long 	VALIDATION_JOB_REPO_PROMOTE_RUNNING			= new Long(8);

	public final static Long 	VALIDATION_JOB_UPDATE_ALL_RUNNING			= new Long(9);

	public final static Long 	VALIDATION_JOB_IMPORT_CONFIG_RUNNING		= new Long(10);

	public final static Long 	VALIDATION_JOB_FINALIZE_RUNNING				= new Long(1111);

	/**
	 * Copy-hierarchy steps 101 to 103: copy the code set, copy hierarchy data, copy the property
	 * repository.
	 */
	public final static Long 	COPY_HIERARCHY_JOB_COPY_CODESET				= new Long(101);

	public final static Long 	COPY_HIERARCHY_JOB_COPY_HIERARCHY_DATA		= new Long(102);

	public final static Long 	COPY_HIERARCHY_JOB_COPY_PROPERTY_REPO		= new Long(103);

	// Validation Job
	public final static int VALIDATION_JOB_OPTION_PROCESS_UNKNOWN	= 0;

	/**
	 * Which items a validation job processes: unknown 0, in error 1, all 2, skip 20. The record
	 * choices just below continue at 4 and 5, so the two groups share no value.
	 */
	public final static int VALIDATION_JOB_OPTION_PROCESS_ERROR		= 1;

	public final static int VALIDATION_JOB_OPTION_PROCESS_ALL		= 2;

	public final static int VALIDATION_JOB_OPTION_PROCESS_SKIP		= 20;

	public final static int VALIDATION_JOB_OPTION_RECORDS_ALL			= 4;

	public final static int VALIDATION_JOB_OPTION_RECORDS_SAVED_SET		= 5;

	/**
	 * Validation output as a log 0 or CSV 1.
	 */
	public final static int VALIDATION_OUTPUT_FORMAT_LOG	= 0;

	public final static int VALIDATION_OUTPUT_FORMAT_CSV	= 1;

	/**
	 * Validation job kinds: validate only 0, normalize only 1, both 2.
	 */
	public final static int VALIDATION_JOB_TYPE_VALIDATE_ONLY	= 0;

	public final static int VALIDATION_JOB_TYPE_NORMALIZE_ONLY	= 1;

	public final static int VALIDATION_JOB_TYPE_BOTH			= 2;

	/**
	 * Text index statuses, the plain 0 to 5 pattern; migration, export and the later families
	 * repeat it.
	 */
	public final static Long 	TEXT_INDEX_JOB_QUEUE						= new Long(0);

	public final static Long 	TEXT_INDEX_JOB_RUNNING						= new Long(1);

	public final static Long 	TEXT_INDEX_JOB_COMPLETED					= new Long(2);

	public final static Long 	TEXT_INDEX_JOB_ERROR						= new Long(3);

	public final static Long 	TEXT_INDEX_JOB_ABORTED						= new Long(4);

	public final static Long 	TEXT_INDEX_JOB_ABORT_ATTEMPT				= new Long(5);

	public final static Long 	MIGRATION_JOB_QUEUE					= new Long(0);

	public final static Long 	MIGRATION_JOB_RUNNING				= new Long(1);

	public final static Long 	MIGRATION_JOB_COMPLETED				= new Long(2);

	public final static Long 	MIGRATION_JOB_ERROR					= new Long(3);

	public final static Long 	MIGRATION_JOB_ABORTED				= new Long(4);

	public final static Long 	MIGRATION_JOB_ABORT_ATTEMPT			= new Long(5);

	/**
	 * Migration completed with record-level problems, 6, the same number as
	 * JOB_HISTORY_STATUS_COMPLETE_ERRORS.
	 */
	public final static Long 	MIGRATION_JOB_COMPLETE_ERRORS		= new Long(6);

	public final static Long 	EXPORT_JOB_QUEUE						= new Long(0);

	public final static Long 	EXPORT_JOB_RUNNING						= new Long(1);

	public final static Long 	EXPORT_JOB_COMPLETED					= new Long(2);

	public final static Long 	EXPORT_JOB_ERROR						= new Long(3);

	public final static Long 	EXPORT_JOB_ABORTED						= new Long(4);

	public final static Long 	EXPORT_JOB_ABORT_ATTEMPT				= new Long(5);

	public final static Long 	PUBLISH_OUTPUT_JOB_QUEUE						= new Long(0);

	public final static Long 	PUBLISH_OUTPUT_JOB_RUNNING						= new Long(1);

	public final static Long 	PUBLISH_OUTPUT_JOB_COMPLETED					= new Long(2);

	public final static Long 	PUBLISH_OUTPUT_JOB_ERROR						= new Long(3);

	public final static Long 	PUBLISH_OUTPUT_JOB_ABORTED						= new Long(4);

	public final static Long 	PUBLISH_OUTPUT_JOB_ABORT_ATTEMPT				= new Long(5);

	/**
	 * Continues the PUBLISH_OUTPUT_JOB statuses at 6 despite its PUBLISH_JOB_ prefix, like the
	 * other COMPLETE_ERRORS codes at 6.
	 */
	public final static Long 	PUBLISH_JOB_COMPLETE_ERRORS						= new Long(6);

	/**
	 * Pending request statuses: 0 to 5, then read data 6, import data 7 and report errors 8.
	 */
	public final static Long 	PENDING_REQUEST_JOB_QUEUE						= new Long(0);

	public final static Long 	PENDING_REQUEST_JOB_RUNNING						= new Long(1);

	public final static Long 	PENDING_REQUEST_JOB_COMPLETED					= new Long(2);

	public final static Long 	PENDING_REQUEST_JOB_ERROR						= new Long(3);

	public final static Long 	PENDING_REQUEST_JOB_ABORTED						= new Long(4);

	public final static Long 	PENDING_REQUEST_JOB_ABORT_ATTEMPT				= new Long(5);

	public final static Long 	PENDING_REQUEST_JOB_READ_DATA					= new Long(6);

	public final static Long 	PENDING_REQUEST_JOB_IMPORT_DATA					= new Long(7);

	public final static Long 	PENDING_REQUEST_JOB_REPORT_ERRORS				= new Long(8);

	/**
	 * Snapshot statuses, the plain 0 to 5 pattern; media, withdraw, cleanup, clone and taxonomy
	 * node sequence below use the same numbers.
	 */
	public final static Long 	SNAPSHOT_JOB_QUEUE						= new Long(0);

	public final static Long 	SNAPSHOT_JOB_RUNNING					= new Long(1);

	public final static Long 	SNAPSHOT_JOB_COMPLETED					= new Long(2);

	public final static Long 	SNAPSHOT_JOB_ERROR						= new Long(3);

	public final static Long 	SNAPSHOT_JOB_ABORTED					= new Long(4);

	public final static Long 	SNAPSHOT_JOB_ABORT_ATTEMPT				= new Long(5);

	public final static Long 	MEDIA_JOB_QUEUE						= new Long(0);

	public final static Long 	MEDIA_JOB_RUNNING					= new Long(1);

	public final static Long 	MEDIA_JOB_COMPLETED					= new Long(2);

	public final static Long 	MEDIA_JOB_ERROR						= new Long(3);

	public final static Long 	MEDIA_JOB_ABORTED					= new Long(4);

	public final static Long 	MEDIA_JOB_ABORT_ATTEMPT				= new Long(5);

	public final static Long 	WITHDRAW_JOB_QUEUE					= new Long(0);

	public final static Long 	WITHDRAW_JOB_RUNNING				= new Long(1);

	public final static Long 	WITHDRAW_JOB_COMPLETED				= new Long(2);

	public final static Long 	WITHDRAW_JOB_ERROR					= new Long(3);

	public final static Long 	WITHDRAW_JOB_ABORTED				= new Long(4);

	public final static Long 	WITHDRAW_JOB_ABORT_ATTEMPT			= new Long(5);

	public final static Long 	CLEANUP_JOB_QUEUE					= new Long(0);

	public final static Long 	CLEANUP_JOB_RUNNING					= new Long(1);

	public final static Long 	CLEANUP_JOB_COMPLETED				= new Long(2);

	public final static Long 	CLEANUP_JOB_ERROR					= new Long(3);

	public final static Long 	CLEANUP_JOB_ABORTED					= new Long(4);

	public final static Long 	CLEANUP_JOB_ABORT_ATTEMPT			= new Long(5);

	public final static Long 	CLONE_JOB_QUEUE							= new Long(0);

	public final static Long 	CLONE_JOB_RUNNING						= new Long(1);

	public final static Long 	CLONE_JOB_COMPLETED						= new Long(2);

	public final static Long 	CLONE_JOB_ERROR							= new Long(3);

	public final static Long 	CLONE_JOB_ABORTED						= new Long(4);

	public final static Long 	CLONE_JOB_ABORT_ATTEMPT					= new Long(5);

	public final static Long 	TAXONOMY_NODE_SEQUENCE_JOB_QUEUE		= new Long(0);

	public final static Long 	TAXONOMY_NODE_SEQUENCE_JOB_RUNNING		= new Long(1);

	public final static Long 	TAXONOMY_NODE_SEQUENCE_JOB_COMPLETED	= new Long(2);

	public final static Long 	TAXONOMY_NODE_SEQUENCE_JOB_ERROR		= new Long(3);

	public final static Long 	TAXONOMY_NODE_SEQUENCE_JOB_ABORTED		= new Long(4);

	public final static Long 	TAXONOMY_NODE_SEQUENCE_JOB_ABORT_ATTEMPT= new Long(5);

	/**
	 * Variant generation statuses 0 to 5.
	 */
	public final static Long 	GENERATE_VARIANTS_JOB_QUEUE					= new Long(0);

	public final static Long 	GENERATE_VARIANTS_JOB_RUNNING				= new Long(1);

	public final static Long 	GENERATE_VARIANTS_JOB_COMPLETED				= new Long(2);

	public final static Long 	GENERATE_VARIANTS_JOB_ERROR					= new Long(3);

	public final static Long 	GENERATE_VARIANTS_JOB_ABORTED				= new Long(4);

	public final static Long 	GENERATE_VARIANTS_JOB_ABORT_ATTEMPT			= new Long(5);

	/**
	 * Generation step at 2000, far above the common 0 to 5 statuses.
	 */
	public final static Long 	GENERATE_VARIANTS_JOB_EXECUTING_GENERATION	= new Long(2000);

	/**
	 * Custom job statuses 0 to 5; web product split/clone below uses the same numbers.
	 */
	public final static Long 	CUSTOM_JOB_QUEUE						= new Long(0);

	public final static Long 	CUSTOM_JOB_RUNNING						= new Long(1);

	public final static Long 	CUSTOM_JOB_COMPLETED					= new Long(2);

	public final static Long 	CUSTOM_JOB_ERROR						= new Long(3);

	public final static Long 	CUSTOM_JOB_ABORTED						= new Long(4);

	public final static Long 	CUSTOM_JOB_ABORT_ATTEMPT				= new Long(5);

	public final static Long 	WEBPRODUCT_SPLITCLONE_JOB_QUEUE						= new Long(0);

	public final static Long 	WEBPRODUCT_SPLITCLONE_JOB_RUNNING					= new Long(1);

	public final static Long 	WEBPRODUCT_SPLITCLONE_JOB_COMPLETED					= new Long(2);

	public final static Long 	WEBPRODUCT_SPLITCLONE_JOB_ERROR					= new Long(3);

	public final static Long 	WEBPRODUCT_SPLITCLONE_JOB_ABORTED				= new Long(4);

	public final static Long 	WEBPRODUCT_SPLITCLONE_JOB_ABORT_ATTEMPT			= new Long(5);

	/**
	 * Record sync state: in sync 0, new 1, updated 2, deleted 3.
	 */
	public final static int RECORD_STATE_SYNC	 		= 0;

	public final static int RECORD_STATE_NEW	 		= 1;

	public final static int RECORD_STATE_UPDATE		 	= 2;

	public final static int RECORD_STATE_DELETE	 		= 3;

	/**
	 * Production states 0 to 4: staging, pending, approved, archived-rejected, archived.
	 */
	public final static int PRODUCTION_STATE_STAGING 		= 0;

	public final static int PRODUCTION_STATE_PENDING 		= 1;

	public final static int PRODUCTION_STATE_APPROVED 		= 2;

	public final static int PRODUCTION_STATE_ARCHIVED_REJECTED 	= 3;

	public final static int PRODUCTION_STATE_ARCHIVED 		= 4;

	//*****************************************************************************
	public final static int WORKFLOW_STATE_UNLOCKED 		= 0;

	/**
	 * Workflow lock state: unlocked 0, locked 1.
	 */
	public final static int WORKFLOW_STATE_LOCKED 			= 1;

	/**
	 * Overall state: complete 0, work in progress 1, locked work in progress 2, error 3.
	 */
	public final static int OVERALL_STATE_COMPLETE 				= 0;

	public final static int OVERALL_STATE_WORK_IN_PROGRESS 		= 1;

	public final static int OVERALL_STATE_LOCKED_WORK_IN_PROGRESS = 2;

	public final static int OVERALL_STATE_ERROR 				= 3;

	//*****************************************************************************
	public final static long AUTO_CLEANUP_DISABLED_IND				= 0;

	/**
	 * Automatic job settings as long values: cleanup, sync-in, publish and withdraw each have an
	 * enabled flag (0 off, 1 on) and a start mode (0 start now, 1 start at a specific time).
	 */
	public final static long AUTO_CLEANUP_ENABLED_IND				= 1;

	public final static long AUTO_CLEANUP_START_NOW_IND				= 0;

	public final static long AUTO_CLEANUP_START_SPECIFIC_TIME_IND	= 1;

	public final static long AUTO_SYNC_IN_DISABLED_IND				= 0;

	public final static long AUTO_SYNC_IN_ENABLED_IND				= 1;

	public final static long AUTO_SYNC_IN_START_NOW_IND				= 0;

	public final static long AUTO_SYNC_IN_START_SPECIFIC_TIME_IND	= 1;

	public final static long AUTO_PUBLISH_DISABLED_IND				= 0;

	public final static long AUTO_PUBLISH_ENABLED_IND				= 1;

	public final static long AUTO_PUBLISH_START_NOW_IND				= 0;

	public final static long AUTO_PUBLISH_START_SPECIFIC_TIME_IND	= 1;

	public final static long AUTO_WITHDRAW_DISABLED_IND				= 0;

	public final static long AUTO_WITHDRAW_ENABLED_IND				= 1;

	public final static long AUTO_WITHDRAW_START_NOW_IND			= 0;

	public final static long AUTO_WITHDRAW_START_SPECIFIC_TIME_IND	= 1;

	// -------------------------------------------
	public final static int VIEW_PRIMARY_IND 	= 1;

	/**
	 * View rank: 1 marks the primary view and 0 a secondary one.
	 */
	public final static int VIEW_SECONDARY_IND 	= 0;

	// -------------------------------------------
	public final static int ITEM_HAS_ERROR 	= 1;

	/**
	 * Error indicator values: 0 no error, 1 warning (ITEM_HAS_ERROR and ITEM_HAS_ERROR_WARNING are
	 * both 1), 2 not validated, 3 severe, -1 in transition. 101 and 102 are the any-error and
	 * warning-or-severe choices that getSearchOperatorTypeFromStr returns for "Any Errors" and
	 * "Warning or Severe Errors"; getErrorLabelStr labels 0 to 3.
	 */
	public final static int ITEM_HAS_ERROR_WARNING 	= 1;

	public final static int ITEM_HAS_ERROR_SEVERE 	= 3;

	public final static int ITEM_HAS_NO_ERROR	= 0;

	public final static int ITEM_HAS_ERROR_UNKNOWN	= 2;

	public final static int ITEM_HAS_ERROR_IN_TRANSITION	= -1;

	public final static int ITEM_HAS_ANY_ERROR	= 101;

	public final static int ITEM_HAS_WARNING_SEVERE_ERROR	= 102;

	public final static int REPOSITORY_SNAPSHOT_INVALID	= 1;

	/**
	 * Code set file layouts as long values: default 0, UCCNet UDEX 1.
	 */
	public final static long CODE_SET_FILE_LAYOUT_DEFAULT	= 0;

	public final static long CODE_SET_FILE_LAYOUT_UCCNET_UDEX	= 1;

	/**
	 * Prefixes for generated view and column names: views start EPIMV_, plain columns F_, linked
	 * columns L_, with ":" as the linked-column separator and L_ITEMID for the linked item id.
	 */
	public final static String VIEW_PREFIX 		                   	= "EPIMV_";

	public final static String VIEW_COLUMN_PREFIX 	               	= "F_";

	public final static String LINKED_VIEW_COLUMN_PREFIX 	       	= "L_";

	public final static String LINKED_VIEW_COLUMN_SEPARATOR 	   	= ":";

	public final static String LINKED_VIEW_ITEM_ID_PREFIX 		   	= "L_ITEMID";

	/**
	 * Suffix _CR for the custom-rule form of a format attribute.
	 */
	public final static String FORMAT_ATTR_CUSTOM_RULE_SUFFIX   	= "_CR";

	/**
	 * Placeholder text for an unused column in a file layout, wrapped in dashes.
	 */
	public final static String FILE_LAYOUT_UNUSED_COLUMN 		   	= "-UNUSED_COLUMN-";

	/**
	 * View name prefixes in four pairs: with user preferences (USER_PREF) or without (REP), each
	 * as a _V view and a string _SV view; the C_ versions insert a C after EPIM_, as in
	 * EPIM_CUSER_PREF_V.
	 */
	public final static String PREF_VIEW_PREFIX						= "EPIM_USER_PREF_V";

	public final static String PREF_STRING_VIEW_PREFIX				= "EPIM_USER_PREF_SV";

	public final static String NO_PREF_VIEW_PREFIX					= "EPIM_REP_V";

	public final static String NO_PREF_STRING_VIEW_PREFIX			= "EPIM_REP_SV";

	public final static String C_PREF_VIEW_PREFIX					= "EPIM_CUSER_PREF_V";

	public final static String C_PREF_STRING_VIEW_PREFIX			= "EPIM_CUSER_PREF_SV";

	public final static String C_NO_PREF_VIEW_PREFIX				= "EPIM_CREP_V";

	public final static String C_NO_PREF_STRING_VIEW_PREFIX			= "EPIM_CREP_SV";

	/**
	 * Security filter naming: a CUSTOM_ prefix for custom filters and a _DEFAULT suffix for
	 * default ones.
	 */
	public final static String CUSTOM_ATTR_SECURITY_FILTER_PREFIX 	= "CUSTOM_";

	public final static String DEFAULT_ATTR_SECURITY_FILTER_SUFFIX 	= "_DEFAULT";

	/**
	 * Table name prefixes PLT_, PLT_CONFIG_ and PLT_CODESET_. The shorter prefix starts the two
	 * longer ones, so a startsWith("PLT_") test also matches configuration and code set tables.
	 */
	public final static String PLT_RMT_TABLE_PREFIX					= "PLT_";

	public final static String PLT_IMPORT_CONFIG_PREFIX				= "PLT_CONFIG_";					

	public final static String PLT_IMPORT_CODE_SET_PREFIX			= "PLT_CODESET_";

	/**
	 * Snapshot table prefixes: B_SNAPSHOT_ for data and B_SNAP_VALIDATION_ for validation results,
	 * followed by the names Message and ValidationDate.
	 */
	public final static String SNAPSHOT_TABLE_PREFIX				= "B_SNAPSHOT_";

	public final static String SNAPSHOT_VALIDATION_TABLE_PREFIX		= "B_SNAP_VALIDATION_";

	public final static String SNAPSHOT_VALIDATION_TABLE_MESSAGE	= "Message";

	public final static String SNAPSHOT_VALIDATION_TABLE_VALIDATION_DATE	= "ValidationDate";

	/**
	 * Key-value snapshot names: a _KV table suffix, the KEY_VALUE_JSON column name, and the JSON
	 * field names KeyName, KeyRestrictedName, KeyValue and KeySequence.
	 */
	public final static String SNAPSHOT_TABLE_KEY_VALUE_SUFFIX		= "_KV";

	public final static String SNAPSHOT_TABLE_KEY_VALUE_COLUMN		= "KEY_VALUE_JSON";

	public final static String SNAPSHOT_TABLE_KEY_VALUE_KEY			= "KeyName";

	public final static String SNAPSHOT_TABLE_KEY_VALUE_KEY_RESTRICTED			= "KeyRestrictedName";

	public final static String SNAPSHOT_TABLE_KEY_VALUE_VALUE		= "KeyValue";

	public final static String SNAPSHOT_TABLE_KEY_VALUE_SEQUENCE	= "KeySequence";

	/**
	 * Name of the data last-update column in snapshot tables.
	 */
	public final static String SNAPSHOT_TABLE_DATA_LAST_UPDATE		= "DATA_LAST_UPDATE_DATETIME";

	/**
	 * Preview view suffixes Main and Table.
	 */
	public final static String PREVIEW_MAIN_VIEW_SUFFIX				= "Main";

	public final static String PREVIEW_TABLE_VIEW_SUFFIX			= "Table";

	/**
	 * Media file name prefix in key= form, FQNAME=.
	 */
	public final static String MEDIA_FILENAME_PREFIX				= "FQNAME=";

	/**
	 * Brackets that enclose a column reference in an expression, as in [PRICE].
	 */
	public final static String COLUMN_EXPRESSION_MARK_LEFT 		= "[" ;

	public final static String COLUMN_EXPRESSION_MARK_RIGHT 	= "]" ;

	/**
	 * JMS queue names for jobs, batches and events, all in the queue/ naming form.
	 */
	public final static String JMS_QUEUE_NAME_JOBS 	= "queue/EPIMJobs" ;

	public final static String JMS_QUEUE_NAME_BATCH = "queue/EPIMBatch" ;

	public final static String JMS_QUEUE_NAME_EVENT = "queue/EPIMEvent" ;

	/**
	 * Key prefix ending in a dot, so a format name can be appended to form a full key such as
	 * catalog.format.xml.
	 */
	public final static String CATALOG_FACTORY_FORMAT = "catalog.format." ;

	/**
	 * Editor menu actions: edit, delist, delete, withdraw, transaction management and state
	 * management.
	 */
	public final static String EDITOR_MENU_EDIT       	= "EDIT";

	public final static String EDITOR_MENU_DELIST    	= "DELIST";

	public final static String EDITOR_MENU_DELETE     	= "DELETE";

	public final static String EDITOR_MENU_WITHDRAW     = "WITHDRAW";

	public final static String EDITOR_MENU_TRX_MGMT 	= "TRX_MGMT";

	public final static String EDITOR_MENU_STATE_MGMT   = "STATE_MGMT";

	// JOB Status Codes
	public final static int JOB_STATUS_PROCESSING			= 99;

	/**
	 * Job controller status codes: new 0, done 1, cancel 2, error -1, error-out -2, plus
	 * processing 99 and batch init and finalize at 100 and 101, far above the rest. BATCH_STATUS_*
	 * below reuses 99, 0, 1, 2 and -1 for the same words.
	 */
	public final static int JOB_STATUS_BATCH_INIT     = 100;

	public final static int JOB_STATUS_BATCH_FINALIZE = 101;

	public final static int JOB_STATUS_NEW            = 0;

	public final static int JOB_STATUS_DONE           = 1;

	public final static int JOB_STATUS_CANCEL         = 2;

	public final static int JOB_STATUS_ERROR          = -1;

    // Job Parameters
    public static final int JOB_STATUS_ERROR_OUT = -2;

    // Job Execution
    public static final int JOB_EXECUTE_MANUAL = 0;

    /**
     * Job execution mode: manual 0, automatic 1.
     */
    public static final int JOB_EXECUTE_AUTO = 1;

    /**
     * Job priorities where HIGH holds the smaller number, 10, and NORMAL 20.
     */
    public static final int JOB_PRIORITY_NORMAL = 20;

    public static final int JOB_PRIORITY_HIGH = 10;

    /**
     * Job type codes 1 to 54 with no gaps; JOB_TYPE_MULTI_LANG_IMPORT at 47 lacks the CODE_ part
     * of the name. Every code has a row in both JOB_TYPE_CODE_NAME_LIST and
     * JOB_TYPE_CODE_NAME_MESSAGES_KEY, so a new code needs a row in each.
     */
    public static final int JOB_TYPE_CODE_SYNC_IN = 1;

    public static final int JOB_TYPE_CODE_SYNC_OUT = 2;

    public static final int JOB_TYPE_CODE_VALIDATION = 3;

    public static final int JOB_TYPE_CODE_MIGRATION_IN = 4;

    public static final int JOB_TYPE_CODE_UPDATE_ALL = 5;

    public static final int JOB_TYPE_CODE_DELIST_ALL = 6;

    public static final int JOB_TYPE_CODE_DELETE_ALL = 7;

    public static final int JOB_TYPE_CODE_TRX_MANAGE_ALL = 8;

    public static final int JOB_TYPE_CODE_STATE_MANAGE_ALL = 9;

    public static final int JOB_TYPE_CODE_UPDATE_BY_API = 10;

    public static final int JOB_TYPE_CODE_MIGRATION_OUT = 11;

    public static final int JOB_TYPE_CODE_EXPORT = 12;

    public static final int JOB_TYPE_CODE_REBUILD_INDEX = 13;

    public static final int JOB_TYPE_CODE_DROP_INDEX = 14;

    public static final int JOB_TYPE_CODE_WITHDRAW = 15;

    public static final int JOB_TYPE_CODE_CLEANUP = 16;

    public static final int JOB_TYPE_CODE_IMPORT_DYNASSOC = 17;

    public static final int JOB_TYPE_CODE_SNAPSHOT = 18;

    public static final int JOB_TYPE_CODE_MIGRATION_IN_USERS = 19;

    /**
     * The seven job types not tied to a repository: dynamic association import, migration in and
     * out, migration of users, cleanup, and rebuilding and dropping the text index.
     */
    public static final int[] JOB_TYPE_CODE_NON_REPO =
            {JOB_TYPE_CODE_IMPORT_DYNASSOC, JOB_TYPE_CODE_MIGRATION_IN, JOB_TYPE_CODE_MIGRATION_OUT, JOB_TYPE_CODE_MIGRATION_IN_USERS, JOB_TYPE_CODE_CLEANUP, JOB_TYPE_CODE_REBUILD_INDEX, JOB_TYPE_CODE_DROP_INDEX};

    public static final int JOB_TYPE_CODE_SYNC_IN_SQLSVR = 20;

    public static final int JOB_TYPE_CODE_EXPORT_BUNDLE = 21;

    public static final int JOB_TYPE_CODE_SYNC_IN_BUNDLE = 22;

    public static final int JOB_TYPE_CODE_SNAPSHOT_BATCH = 23;

    public static final int JOB_TYPE_CODE_MEDIA_BATCH = 24;

    public static final int JOB_TYPE_CODE_PENDING_REQUEST_EXPORT = 25;

    public static final int JOB_TYPE_CODE_PENDING_REQUEST_IMPORT = 26;

    public static final int JOB_TYPE_CODE_PENDING_REQUEST_RUN = 27;

    public static final int JOB_TYPE_CODE_LINK_BATCH = 28;

    public static final int JOB_TYPE_CODE_REPLACE_ALL = 29;

    public static final int JOB_TYPE_CODE_REPLACE_BY_API = 30;

    public static final int JOB_TYPE_CODE_COPYTOPRODUCTION_ALL = 31;

    public static final int JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL = 32;

    public static final int JOB_TYPE_CODE_MOVETOARCHIVE_ALL = 33;

    public static final int JOB_TYPE_CODE_RESTORETOSTAGING_ALL = 34;

    public static final int JOB_TYPE_CODE_COPY_DATA = 35;

    public static final int JOB_TYPE_CODE_LINK_IMPORT = 36;

    public static final int JOB_TYPE_CODE_PUBLISH_OUTPUT = 37;

    public static final int JOB_TYPE_CODE_REPO_PROMOTE = 38;

    public static final int JOB_TYPE_CODE_SAVED_SET_IMPORT = 39;

    public static final int JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO = 40;

    public static final int JOB_TYPE_CODE_CLONE = 41;

    public static final int JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE = 42;

    public static final int JOB_TYPE_CODE_GENERATE_VARIANTS = 43;

    public static final int JOB_TYPE_CODE_DELETE_IMAGES = 44;

    public static final int JOB_TYPE_CODE_REPORT_VARIANTS = 45;

    public static final int JOB_TYPE_CODE_COPY_HIERARCHY = 46;

    public static final int JOB_TYPE_MULTI_LANG_IMPORT = 47;

    public static final int JOB_TYPE_CODE_CODE_SET_IMPORT = 48;

    public static final int JOB_TYPE_CODE_WEBPROD_SPLITCLONE = 49;

    public static final int JOB_TYPE_CODE_CUSTOM = 50;

    public static final int JOB_TYPE_CODE_DEDUPLICATION = 51;

    public static final int JOB_TYPE_CODE_DEDUPLICATION_IMPORT = 52;

    public static final int JOB_TYPE_CODE_IMPORT_STREAM = 53;

    public static final int JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE = 54;

    /**
     * Job types offered as active choices, {code string, localized name} rows resolved once at
     * class load. It is a subset of JOB_TYPE_CODE_NAME_LIST, leaving out for instance sync-out 2,
     * delist-all 6 and withdraw 15. Some rows pass fallback text to getMessageByLocale and others
     * pass none.
     */
    public static final String[][] JOB_TYPE_ACTIVE_NAME_LIST =
            {{String.valueOf(JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO), EPIMConstants.envMgr.getMessageByLocale("job.type.create.codeset.from.repo", null) },
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN), EPIMConstants.envMgr.getMessageByLocale("job.type.sync.in", null, "Import") },
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_STREAM), EPIMConstants.envMgr.getMessageByLocale("job.type.import.stream", null, "Import Stream") },
                    {String.valueOf(JOB_TYPE_CODE_SAVED_SET_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.saved.set.import", null, "Saved Set Import") },
                    {String.valueOf(JOB_TYPE_CODE_REPO_PROMOTE), EPIMConstants.envMgr.getMessageByLocale("job.type.repoPromote", null) },
                    {String.valueOf(JOB_TYPE_CODE_EXPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.export", null) },
                    {String.valueOf(JOB_TYPE_CODE_VALIDATION), EPIMConstants.envMgr.getMessageByLocale("job.type.validation", null) },
                    {String.valueOf(JOB_TYPE_CODE_PUBLISH_OUTPUT), EPIMConstants.envMgr.getMessageByLocale("job.type.publication", null) },
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.update.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_BY_API), EPIMConstants.envMgr.getMessageByLocale("job.type.update.allByApi", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.replace.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_BY_API), EPIMConstants.envMgr.getMessageByLocale("job.type.replace.all.byAPI", null) },
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_DYNASSOC), EPIMConstants.envMgr.getMessageByLocale("job.type.import.dynassco", null) },
                    {String.valueOf(JOB_TYPE_CODE_COPY_DATA), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.data", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_EXPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest.export", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest.import", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_RUN), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest", null) },
                    {String.valueOf(JOB_TYPE_CODE_SNAPSHOT), EPIMConstants.envMgr.getMessageByLocale("job.type.snapshot", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.in", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_OUT), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.out", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN_USERS), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.in.users", null) },
                    {String.valueOf(JOB_TYPE_CODE_DELETE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.delete.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_STATE_MANAGE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.state.manage.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_CLEANUP), EPIMConstants.envMgr.getMessageByLocale("job.type.cleanup", null) },
                    {String.valueOf(JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE), EPIMConstants.envMgr.getMessageByLocale("job.type.taxonomy.node.sequence", null)},
                    {String.valueOf(JOB_TYPE_CODE_GENERATE_VARIANTS), EPIMConstants.envMgr.getMessageByLocale("job.type.generate.variants", null) },
                    {String.valueOf(JOB_TYPE_CODE_DELETE_IMAGES), EPIMConstants.envMgr.getMessageByLocale("job.type.delete.images", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPORT_VARIANTS), EPIMConstants.envMgr.getMessageByLocale("job.type.report.variants", null) },
                    {String.valueOf(JOB_TYPE_CODE_CODE_SET_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.codeset.import", null) },
                    {String.valueOf(JOB_TYPE_CODE_COPY_HIERARCHY), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.hierarchy", null) },
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION), EPIMConstants.envMgr.getMessageByLocale("job.type.deduplication", null) },
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.deduplication.import", null) },
                    {String.valueOf(JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE), EPIMConstants.envMgr.getMessageByLocale("job.type.validate.exchange.template", null) },
                    {String.valueOf(JOB_TYPE_CODE_WEBPROD_SPLITCLONE), EPIMConstants.envMgr.getMessageByLocale("job.type.webprod.splitclone", null) }
            };

    /**
     * Job type code to message key, not localized, for all 54 codes. The keys match those
     * JOB_TYPE_CODE_NAME_LIST passes to getMessageByLocale, so both tables must carry the same key
     * for a code; getJobTypeCodeToMessageKeyMap copies these rows into a map.
     */
    public static final String[][] JOB_TYPE_CODE_NAME_MESSAGES_KEY =
            {{String.valueOf(JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO), "job.type.create.codeset.from.repo"},
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN), "job.type.sync.in"},
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_STREAM), "job.type.import.stream"},
                    {String.valueOf(JOB_TYPE_CODE_SAVED_SET_IMPORT), "job.type.saved.set.import"},
                    {String.valueOf(JOB_TYPE_CODE_SYNC_OUT), "job.type.sync.out"},
                    {String.valueOf(JOB_TYPE_CODE_REPO_PROMOTE), "job.type.repoPromote"},
                    {String.valueOf(JOB_TYPE_CODE_EXPORT), "job.type.export"},
                    {String.valueOf(JOB_TYPE_CODE_VALIDATION), "job.type.validation"},
                    {String.valueOf(JOB_TYPE_CODE_PUBLISH_OUTPUT), "job.type.publication"},
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_ALL), "job.type.update.all"},
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_BY_API), "job.type.update.allByApi"},
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_ALL), "job.type.replace.all"},
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_BY_API), "job.type.replace.all.byAPI"},
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_DYNASSOC), "job.type.import.dynassco"},
                    {String.valueOf(JOB_TYPE_CODE_COPY_DATA), "job.type.copy.data"},
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_EXPORT), "job.type.pendingRequest.export"},
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_IMPORT), "job.type.pendingRequest.import"},
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_RUN), "job.type.pendingRequest"},
                    {String.valueOf(JOB_TYPE_CODE_SNAPSHOT), "job.type.snapshot"},
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN), "job.type.migration.in"},
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_OUT), "job.type.migration.out"},
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN_USERS), "job.type.migration.in.users"},
                    {String.valueOf(JOB_TYPE_CODE_DELIST_ALL), "job.type.delist.all"},
                    {String.valueOf(JOB_TYPE_CODE_DELETE_ALL), "job.type.delete.all"},
                    {String.valueOf(JOB_TYPE_CODE_TRX_MANAGE_ALL), "job.type.trx.manage.all"},
                    {String.valueOf(JOB_TYPE_CODE_STATE_MANAGE_ALL), "job.type.state.manage.all"},
                    {String.valueOf(JOB_TYPE_CODE_CLEANUP), "job.type.cleanup"},
                    {String.valueOf(JOB_TYPE_CODE_REBUILD_INDEX), "job.type.textIndex.rebuild"},
                    {String.valueOf(JOB_TYPE_CODE_DROP_INDEX), "job.type.textIndex.drop"},
                    {String.valueOf(JOB_TYPE_CODE_WITHDRAW), "job.type.withdraw"},
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN_SQLSVR), "job.type.sync.in.sqlSvr"},
                    {String.valueOf(JOB_TYPE_CODE_EXPORT_BUNDLE), "job.type.export.bundle"},
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN_BUNDLE), "job.type.sync.in.bundle"},
                    {String.valueOf(JOB_TYPE_CODE_SNAPSHOT_BATCH), "job.type.snapshot.batch"},
                    {String.valueOf(JOB_TYPE_CODE_MEDIA_BATCH), "job.type.media.batch"},
                    {String.valueOf(JOB_TYPE_CODE_LINK_BATCH), "job.type.link.batch"},
                    {String.valueOf(JOB_TYPE_CODE_COPYTOPRODUCTION_ALL), "job.type.copy.to.production"},
                    {String.valueOf(JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL), "job.type.revert.from.production"},
                    {String.valueOf(JOB_TYPE_CODE_MOVETOARCHIVE_ALL), "job.type.move.to.archive"},
                    {String.valueOf(JOB_TYPE_CODE_RESTORETOSTAGING_ALL), "job.type.restore.to.staging"},
                    {String.valueOf(JOB_TYPE_CODE_CLONE), "job.type.clone"},
                    {String.valueOf(JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE), "job.type.taxonomy.node.sequence"},
                    {String.valueOf(JOB_TYPE_CODE_LINK_IMPORT), "job.type.link.import"},
                    {String.valueOf(JOB_TYPE_CODE_GENERATE_VARIANTS), "job.type.generate.variants"},
                    {String.valueOf(JOB_TYPE_CODE_DELETE_IMAGES), "job.type.delete.images"},
                    {String.valueOf(JOB_TYPE_CODE_REPORT_VARIANTS), "job.type.report.variants"},
                    {String.valueOf(JOB_TYPE_CODE_COPY_HIERARCHY), "job.type.copy.hierarchy"},
                    {String.valueOf(JOB_TYPE_MULTI_LANG_IMPORT), "job.type.copy.multiLang.import"},
                    {String.valueOf(JOB_TYPE_CODE_CODE_SET_IMPORT), "job.type.codeset.import"},
                    {String.valueOf(JOB_TYPE_CODE_CUSTOM), "job.type.custom"},
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION), "job.type.deduplication"},
                    {String.valueOf(JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE), "job.type.validate.exchange.template"},
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION_IMPORT), "job.type.deduplication.import"},
                    {String.valueOf(JOB_TYPE_CODE_WEBPROD_SPLITCLONE), "job.type.webprod.splitclone"}

            };

    /**
     * Job type code to localized name for all 54 codes, resolved once at class load and in an
     * order different from the numbers; getJobTypeCodeToNameMap copies these rows into a map.
     */
    public static final String[][] JOB_TYPE_CODE_NAME_LIST =
            {{String.valueOf(JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO), EPIMConstants.envMgr.getMessageByLocale("job.type.create.codeset.from.repo", null) },
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN), EPIMConstants.envMgr.getMessageByLocale("job.type.sync.in", null, "Import") },
                    {String.valueOf(JOB_TYPE_CODE_SAVED_SET_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.saved.set.import", null, "Saved Set Import") },
                    {String.valueOf(JOB_TYPE_CODE_SYNC_OUT), EPIMConstants.envMgr.getMessageByLocale("job.type.sync.out", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPO_PROMOTE), EPIMConstants.envMgr.getMessageByLocale("job.type.repoPromote", null) },
                    {String.valueOf(JOB_TYPE_CODE_EXPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.export", null) },
                    {String.valueOf(JOB_TYPE_CODE_VALIDATION), EPIMConstants.envMgr.getMessageByLocale("job.type.validation", null) },
                    {String.valueOf(JOB_TYPE_CODE_PUBLISH_OUTPUT), EPIMConstants.envMgr.getMessageByLocale("job.type.publication", null) },
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.update.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_BY_API), EPIMConstants.envMgr.getMessageByLocale("job.type.update.allByApi", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.replace.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_BY_API), EPIMConstants.envMgr.getMessageByLocale("job.type.replace.all.byAPI", null) },
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_DYNASSOC), EPIMConstants.envMgr.getMessageByLocale("job.type.import.dynassco", null) },
                    {String.valueOf(JOB_TYPE_CODE_COPY_DATA), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.data", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_EXPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest.export", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest.import", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_RUN), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest", null) },
                    {String.valueOf(JOB_TYPE_CODE_SNAPSHOT), EPIMConstants.envMgr.getMessageByLocale("job.type.snapshot", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.in", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_OUT), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.out", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN_USERS), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.in.users", null) },
                    {String.valueOf(JOB_TYPE_CODE_DELIST_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.delist.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_DELETE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.delete.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_TRX_MANAGE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.trx.manage.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_STATE_MANAGE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.state.manage.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_CLEANUP), EPIMConstants.envMgr.getMessageByLocale("job.type.cleanup", null) },
                    {String.valueOf(JOB_TYPE_CODE_REBUILD_INDEX), EPIMConstants.envMgr.getMessageByLocale("job.type.textIndex.rebuild", null) },
                    {String.valueOf(JOB_TYPE_CODE_DROP_INDEX), EPIMConstants.envMgr.getMessageByLocale("job.type.textIndex.drop", null) },
                    {String.valueOf(JOB_TYPE_CODE_WITHDRAW), EPIMConstants.envMgr.getMessageByLocale("job.type.withdraw", null) },
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN_SQLSVR), EPIMConstants.envMgr.getMessageByLocale("job.type.sync.in.sqlSvr", null) },
                    {String.valueOf(JOB_TYPE_CODE_EXPORT_BUNDLE), EPIMConstants.envMgr.getMessageByLocale("job.type.export.bundle", null) },
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN_BUNDLE), EPIMConstants.envMgr.getMessageByLocale("job.type.sync.in.bundle", null) },
                    {String.valueOf(JOB_TYPE_CODE_SNAPSHOT_BATCH), EPIMConstants.envMgr.getMessageByLocale("job.type.snapshot.batch", null) },
                    {String.valueOf(JOB_TYPE_CODE_MEDIA_BATCH), EPIMConstants.envMgr.getMessageByLocale("job.type.media.batch", null) },
                    {String.valueOf(JOB_TYPE_CODE_LINK_BATCH), EPIMConstants.envMgr.getMessageByLocale("job.type.link.batch", null) },
                    {String.valueOf(JOB_TYPE_CODE_COPYTOPRODUCTION_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.to.production", null) },
                    {String.valueOf(JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.revert.from.production", null) },
                    {String.valueOf(JOB_TYPE_CODE_MOVETOARCHIVE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.move.to.archive", null) },
                    {String.valueOf(JOB_TYPE_CODE_RESTORETOSTAGING_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.restore.to.staging", null) },
                    {String.valueOf(JOB_TYPE_CODE_CLONE), EPIMConstants.envMgr.getMessageByLocale("job.type.clone", null) },
                    {String.valueOf(JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE), EPIMConstants.envMgr.getMessageByLocale("job.type.taxonomy.node.sequence", null)},
                    {String.valueOf(JOB_TYPE_CODE_LINK_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.link.import", null) },
                    {String.valueOf(JOB_TYPE_CODE_GENERATE_VARIANTS), EPIMConstants.envMgr.getMessageByLocale("job.type.generate.variants", null) },
                    {String.valueOf(JOB_TYPE_CODE_DELETE_IMAGES), EPIMConstants.envMgr.getMessageByLocale("job.type.delete.images", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPORT_VARIANTS), EPIMConstants.envMgr.getMessageByLocale("job.type.report.variants", null) },
                    {String.valueOf(JOB_TYPE_CODE_COPY_HIERARCHY), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.hierarchy", null) },
                    {String.valueOf(JOB_TYPE_MULTI_LANG_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.multiLang.import", null)},
                    {String.valueOf(JOB_TYPE_CODE_CODE_SET_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.codeset.import", null)},
                    {String.valueOf(JOB_TYPE_CODE_CUSTOM), EPIMConstants.envMgr.getMessageByLocale("job.type.custom", null, "Custom") },
                    {String.valueOf(JOB_TYPE_CODE_WEBPROD_SPLITCLONE), EPIMConstants.envMgr.getMessageByLocale("job.type.webprod.splitclone", null, "Web Product Split/Clone") },
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION), EPIMConstants.envMgr.getMessageByLocale("job.type.deduplication", null, "Deduplication Process") },
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_STREAM), EPIMConstants.envMgr.getMessageByLocale("job.type.import.stream", null, "Import Stream") },
                    {String.valueOf(JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE), EPIMConstants.envMgr.getMessageByLocale("job.type.validate.exchange.template", null, "Validate Exchange Template") },
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.deduplication.import", null, "Deduplication Result Import") }

            };

    /**
     * Job blocking levels by name: Application, Server, Repository or None.
     */
    public static final String JOB_BLOCKING_LEVEL_APPLICATION = "Application";

    public static final String JOB_BLOCKING_LEVEL_SERVER = "Server";

    public static final String JOB_BLOCKING_LEVEL_REPOSITORY = "Repository";

    public static final String JOB_BLOCKING_LEVEL_NONE = "None";

    /**
     * Blocking level choices as {value, label} rows where label equals value, with None first.
     */
    public static final String[][] JOB_BLOCKING_LEVEL_NAME_LIST =
            {{JOB_BLOCKING_LEVEL_NONE, JOB_BLOCKING_LEVEL_NONE},
                    {JOB_BLOCKING_LEVEL_APPLICATION, JOB_BLOCKING_LEVEL_APPLICATION},
                    {JOB_BLOCKING_LEVEL_SERVER, JOB_BLOCKING_LEVEL_SERVER},
                    {JOB_BLOCKING_LEVEL_REPOSITORY, JOB_BLOCKING_LEVEL_REPOSITORY}
            };

    /**
     * Where a job runs: master only, next available slave, or a dedicated slave; the list below
     * pairs each with itself as label.
     */
    public static final String JOB_RUN_TYPE_MASTER_ONLY = "MasterOnly";

    public static final String JOB_RUN_TYPE_NEXT_AVAILABLE_SLAVE = "NextAvailableSlave";

    public static final String JOB_RUN_TYPE_DEDICATED_SLAVE = "DedicatedSlave";

    public static final String[][] JOB_RUN_TYPE_NAME_LIST =
            {{JOB_RUN_TYPE_MASTER_ONLY, JOB_RUN_TYPE_MASTER_ONLY},
                    {JOB_RUN_TYPE_NEXT_AVAILABLE_SLAVE, JOB_RUN_TYPE_NEXT_AVAILABLE_SLAVE},
                    {JOB_RUN_TYPE_DEDICATED_SLAVE, JOB_RUN_TYPE_DEDICATED_SLAVE}
            };

    /**
     * Key prefixes ending in an underscore, ready for a suffix: JOB_BLOCKING_LEVEL_ plus 12 gives
     * JOB_BLOCKING_LEVEL_12.
     */
    public static final String jobBlockingLevelkeyPrefix = "JOB_BLOCKING_LEVEL_";

    public static final String jobRunTypekeyPrefix = "JOB_RUN_TYPE_";

    public static final String jobRunOnkeyPrefix = "JOB_RUN_ON_";

    // initial state name for each job type code.
    public final static String[][] JOB_TYPE_STATE_NAME_LIST = new String[][]{
        //{ Job type code,  Initial state name                           }
        { String.valueOf(JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_SYNC_IN), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_IMPORT_STREAM), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_SAVED_SET_IMPORT), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_REPO_PROMOTE), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_EXPORT), "Outputs"},
        { String.valueOf(JOB_TYPE_CODE_VALIDATION), "State"  },
        { String.valueOf(JOB_TYPE_CODE_PUBLISH_OUTPUT), "Outputs"},
        { String.valueOf(JOB_TYPE_CODE_UPDATE_ALL), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_UPDATE_BY_API), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_REPLACE_ALL), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_REPLACE_BY_API), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_IMPORT_DYNASSOC), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_COPY_DATA), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_EXPORT), "Outputs"},
        { String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_IMPORT), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_RUN), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_SNAPSHOT), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_MIGRATION_IN), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_MIGRATION_OUT), "Outputs"},
        { String.valueOf(JOB_TYPE_CODE_MIGRATION_IN_USERS), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_DELETE_ALL), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_STATE_MANAGE_ALL), "State"  },
        { String.valueOf(JOB_TYPE_CODE_CLEANUP), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_GENERATE_VARIANTS), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_DELETE_IMAGES), "Inputs" },
        { String.valueOf(JOB_TYPE_CODE_REPORT_VARIANTS), "Outputs"}
    };

	// batch status.
	public static final int BATCH_STATUS_PROCESSING = 99;

	/**
	 * Batch statuses, the same numbers as JOB_STATUS_NEW, DONE, CANCEL, ERROR and PROCESSING.
	 */
	public static final int BATCH_STATUS_NEW = 0;

	public static final int BATCH_STATUS_DONE = 1;

	public static final int BATCH_STATUS_CANCEL = 2;

	public static final int BATCH_STATUS_ERROR = -1;

	// hash keys for the notification message.
    public static final String NOTIFICATION_MSG_HASH_KEY_JOB_ID  = "JobObjectID";

    /**
     * Keys of a job notification message: job id, job type code, batch id, item id list, saved set
     * id and parameter JSON; the last two start lower case, unlike the others.
     */
    public static final String NOTIFICATION_MSG_HASH_KEY_JOB_TYPE_CODE  = "JobTypeCode";

    public static final String NOTIFICATION_MSG_HASH_KEY_BATCH_ID = "BatchObjectID";

    public static final String NOTIFICATION_MSG_HASH_KEY_ITEM_ID_LIST = "ItemIdList";

    public static final String NOTIFICATION_MSG_HASH_KEY_SAVED_SET_ID = "savedSetId";

    public static final String NOTIFICATION_MSG_HASH_KEY_PARAMETERS_JSON = "parametersJSON";

	// event types.
    public static final Long EVENT_TYPE_CODE_STORE_ITEM =  new Long(0);

	/**
	 * Event type codes as Long objects: store item 0, status change 1, and 100 for AMQP; compare
	 * with equals.
	 */
	public static final Long EVENT_TYPE_CODE_STATUS_CHANGE =  new Long(1);

	public static final Long EVENT_TYPE_CODE_AMQP =  new Long(100);

	// hash keys for the Event notification message.
    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_TYPE_STORE_ITEM = "StoreItem";

    /**
     * Keys of an event notification message, covering item history id, item id, deleted item data,
     * action, class name, repository name, id, operation, property map and parameter names.
     */
    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_ITEM_HISTORY_ID = "ItemHistoryId";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_ITEM_ID = "ItemId";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_DELETED_ITEM_ATTR_DATA = "DeletedItemAttrData";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_ACTION = "ItemAction";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_CLASSNAME = "ClassName";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_REPOSITORY = "RepositoryName";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_REPOSITORY_ID = "RepositoryId";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_REPOSITORY_OPERATION = "RepositoryOperation";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_REPOSITORY_PROPERTY_MAP = "PropertyMap";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_REPOSITORY_PARAMETER_NAME_LIST = "ParameterNameList";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_LOGIN    = "Login";

    /**
     * Key names under which credentials and workflow settings travel in an event message; these
     * constants are the key names, not the values.
     */
    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_PASSWORD = "Password";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_WF_NAME = "WorkFlowName";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_WF_STP = "StartPoint";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_WF_LOGIN = "WorkFlowLogin";

    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_WF_PASSWORD = "WorkFlowPassword";

	// status codes
	public static final int SUCCESS_CODE = 0;

	/**
	 * Generic status codes: 0 success, -1 error.
	 */
	public static final int ERROR_CODE = -1;

    // validation rule types
    public static final String VALIDATION_RULE_TYPE_SIMPLE = "1";

    /**
     * Validation rule types as digit strings "1" to "13"; as text "10" sorts before "2", so
     * compare them with equals, not by order.
     */
    public static final String VALIDATION_RULE_TYPE_CALL_OUT = "2";

    public static final String VALIDATION_RULE_TYPE_GTIN_VALIDATOR = "3";

    public static final String VALIDATION_RULE_TYPE_GLN_VALIDATOR = "4";

    public static final String VALIDATION_RULE_TYPE_UPC_VALIDATOR = "5";

    public static final String VALIDATION_RULE_TYPE_UPC_11_VALIDATOR = "6";

    public static final String VALIDATION_RULE_TYPE_HIERARCHY = "7";

    public static final String VALIDATION_RULE_TYPE_8_DIGIT = "8";

    public static final String VALIDATION_RULE_TYPE_NORMALIZE = "9";

    public static final String VALIDATION_RULE_TYPE_CALCULATE = "10";

    public static final String VALIDATION_RULE_TYPE_BULK_CALLOUT = "11";

    public static final String VALIDATION_RULE_TYPE_PRE_SAVE_VTL = "12";

    public static final String VALIDATION_RULE_TYPE_PRE_SAVE_CALLOUT = "13";

	// validation levels
	public static final int VALIDATION_RULE_LEVEL_A = 1;

	/**
	 * Validation levels A to E as 1 to 5; loadValidationRuleLevels activates 1 up to a configured
	 * count, never more than these five.
	 */
	public static final int VALIDATION_RULE_LEVEL_B = 2;

	public static final int VALIDATION_RULE_LEVEL_C = 3;

	public static final int VALIDATION_RULE_LEVEL_D = 4;

	public static final int VALIDATION_RULE_LEVEL_E = 5;

	// active validation rule levels, loaded lazily from the configuration
	private static Vector<Integer> validationRuleLevels = null;

	/**
	 * Highest active validation level, cached alongside validationRuleLevels; null means not
	 * loaded. The getters test this field rather than the vector, which is why
	 * loadValidationRuleLevels assigns it last.
	 */
	private static Integer maxRuleLevel= null;

	public static final int VALIDATION_LEVEL_POST_ACTION_DEFAULT = 0;

	/**
	 * Post-validation actions 0 to 2; getValidationLevelPostActionList gives each a localized
	 * label.
	 */
	public static final int VALIDATION_LEVEL_POST_ACTION_AUTO_ELEVATE_AFTER_VALIDATE = 1;

	public static final int VALIDATION_LEVEL_POST_ACTION_AUTO_ELEVATE_AFTER_VALIDATE_IGNORE_WARNINGS = 2;

	/**
	 * Status field names, lower case with underscores; getStatusList returns these seven in this
	 * order.
	 */
	public static final String STATUS_RECORD_STATE = "record_state";

	public static final String STATUS_EXTERNAL_SESSION_INFO = "external_session_info";

	public static final String STATUS_PRODUCTION_STATE = "production_state";

	public static final String STATUS_WORKFLOW_STATE = "workflow_state";

	public static final String STATUS_MESSAGE_ID = "message_id";

	public static final String STATUS_TANSACTION_ID = "transaction_id";

	public static final String STATUS_STATE_UPDATE_MESSAGE = "state_update_message";

	/**
	 * Validation options 0 to 2; getValidationOptions returns them as strings.
	 */
	public static final int VALIDATION_OPTIONS_0 = 0;

	public static final int VALIDATION_OPTIONS_1 = 1;

	public static final int VALIDATION_OPTIONS_2 = 2;

	/**
	 * Comparison operators as SQL text. Multi-word ones such as IS NOT NULL have spaces inside but
	 * none around them, unlike the padded strings getSearchOperator returns.
	 */
	public static final String VALIDATION_OPERATOR_EQUAL = "=";

	public static final String VALIDATION_OPERATOR_NOT_EQUAL = "<>";

	public static final String VALIDATION_OPERATOR_LESS = "<";

	public static final String VALIDATION_OPERATOR_LESS_OR_EQUAL = "<=";

	public static final String VALIDATION_OPERATOR_GREATER = ">";

	public static final String VALIDATION_OPERATOR_GREATER_OR_EQUAL = ">=";

	public static final String VALIDATION_OPERATOR_NULL = "IS NULL";

	public static final String VALIDATION_OPERATOR_NOT_NULL = "IS NOT NULL";

	public static final String VALIDATION_OPERATOR_IN = "IN";

	public static final String VALIDATION_OPERATOR_BETWEEN = "BETWEEN";

	public static final String VALIDATION_OPERATOR_IS_TRUE = "IS TRUE";

	public static final String VALIDATION_OPERATOR_IS_FALSE = "IS FALSE";

	public static final String VALIDATION_OPERATOR_LIKE = "LIKE";

	public static final String VALIDATION_OPERATOR_UNIQUE = "UNIQUE";

	/**
	 * Separator for IN value lists, with a double quote as the text qualifier around a value.
	 */
	public static final String VALIDATION_OPERATOR_IN_SEPERATOR = ",";

	public static final String VALIDATION_OPERATOR_IN_ESCAPETEXTQUALIFIER = "\"";

	/**
	 * Keyword sysdate, lower case, as used in validation expressions.
	 */
	public static final String VALIDATION_SYS_DATE = "sysdate";

	public static final int VALIDATION_SEVERITY_NONE = 0;

	/**
	 * Severity levels 0 none, 1 warning, 3 severe, the same numbers as ITEM_HAS_NO_ERROR,
	 * ITEM_HAS_ERROR_WARNING and ITEM_HAS_ERROR_SEVERE; 2 has no severity constant because in that
	 * scale it means not validated.
	 */
	public static final int VALIDATION_SEVERITY_WARNING = 1;

	public static final int VALIDATION_SEVERITY_SEVERE = 3;

    // formats
    public static final String DATE_FORMAT_PATTERN = "MM/dd/yyyy";

    /**
     * Date and timestamp patterns in SimpleDateFormat syntax: month first, then day and four-digit
     * year, with HH giving a 24-hour clock.
     */
    public static final String TIMESTAMP_FORMAT_PATTERN = "MM/dd/yyyy HH:mm:ss";

    // object type
    public static final String OBJECT_TYPE_SUFFIX = "_TYPE";

    // job saved set
    public static final String JOB_SAVED_SET_ID = "_SAVED_SET_ID";

    /**
     * Saved set job tags beginning with an underscore, the form most job tag names below share.
     */
    public static final String JOB_SAVED_SET_ID_FOR_ADD_ITEMS = "_SAVED_SET_ID_FOR_ADD_ITEMS";

    // update all job tags
    public static final String UPDATE_ALL_FILTER_ID_TAGNAME = "_UI_FILTER_ID";

    /**
     * Tags for the update-all job's filter, WHERE text and saved text search.
     */
    public static final String UPDATE_ALL_WHERE_TAGNAME = "_UI_WHERE";

    public static final String UPDATE_ALL_TEXT_SEARCH_CONFIG_TAGNAME = "_UI_TXT_SEARCH_CONFIG";

    public static final String UPDATE_ALL_TEXT_SEARCH_CONFIG_AND_OR_TAGNAME = "_UI_TXT_SEARCH_CONFIG_AND_OR";

    public static final String UPDATE_ALL_TEXT_SEARCH_CONFIG_ATTR_VALUES_TAGNAME = "_UI_TXT_SEARCH_CONFIG_ATTR_VALUES";

    // sync in job
    public static final String SYNC_IN_OVERWRITE_MEDIA_TAGNAME = "_OVERWRITE_MEDIA";

    // export bundle job
    public static final String EXPORT_BUNDLE_REPOSITORY_TAGNAME = "_LINKED_REPOSITORY";

    // snapshot job
    public static final String JOB_SNAPSHOT_POPULATION_TAGNAME = "_SNAPSHOT_POPULATION";

    /**
     * Snapshot job tag for dropping the table, next to the population tag.
     */
    public static final String JOB_SNAPSHOT_POPULATION_DROP_TABLE_TAGNAME = "_SNAPSHOT_DROP_TABLE";

    // validation job
    public static final String JOB_VALIDATION_TAGNAME = "_VALIDATION";

    // media job
    public static final String JOB_MEDIA_POPULATION_TAGNAME = "_MEDIA_POPULATION";

    // link job
    public static final String JOB_LINK_POPULATION_TAGNAME = "_LINK_POPULATION";

    // send to workflow job
    public static final String JOB_SEND_SAVED_SET_TO_WORKFLOW_TAGNAME = "_SEND_SAVED_SET_TO_WORKFLOW";

    // send to workflow properties
    public static final String JOB_SEND_TO_WORKFLOW_PROP_TAGNAME = "_SEND_TO_WORKFLOW_PROPS";

    // pending request
    public static final String JOB_PENDING_REQUEST_REPO_LIST_TAGNAME = "_PENDING_REQUEST_REPO_LIST";

    /**
     * Pending request job tags; JOB_NAMED_EVENT_ID further down has the same "_PENDING_REQUEST_ID"
     * text.
     */
    public static final String JOB_PENDING_REQUEST_ID_TAGNAME = "_PENDING_REQUEST_ID";

    public static final String JOB_PENDING_REQUEST_EFFECTIVE_EXPIRED_TAGNAME = "_EFFECTIVE_EXPIRED_IND";

    // export job tags
    public static final String JOB_EXPORT_PROJECTION_FLAG_TAGNAME = "_PROJECTION_FLAG";

    /**
     * Export job tags, each beginning with an underscore: projection, links, search values, file
     * and data format, attachments, pending date, taxonomy node, extended and dynamic attributes,
     * search id, AND flag, WHERE text, encoding, temporary saved set, language and zip creation.
     */
    public static final String JOB_EXPORT_PROJECTION_LIST_TAGNAME = "_PROJECTION_LIST";

    public static final String JOB_EXPORT_EXCLUDE_LINKS_TAGNAME = "_EXCLUDE_LINKS";

    public static final String JOB_EXPORT_TSC_ATTR_VALUES_TAGNAME = "_TSC_ATTR_VALUES";

    public static final String JOB_EXPORT_FILE_FORMAT_TAGNAME = "_FILE_FORMAT";

    public static final String JOB_EXPORT_DATA_FORMAT_IND_TAGNAME = "_DATA_FORMAT_IND";

    public static final String JOB_EXPORT_ATTACHMENT_IND_TAGNAME = "_ATTACHMENT_IND";

    public static final String JOB_EXPORT_PEND_RQST_DATE_TAGNAME = "_PEND_RQST_DATE";

    public static final String JOB_EXPORT_TAX_NODE_TAGNAME = "_TAX_NODE";

    public static final String JOB_EXPORT_INCLUDE_EXT_ATTRS_TAGNAME = "_INCLUDE_EXT_ATTRS";

    public static final String JOB_EXPORT_SEPARATE_DYN_ATTRS_TAGNAME = "_SEPARATE_DYN_ATTRS";

    public static final String JOB_EXPORT_TSC_ID_TAGNAME = "_TSC_ID";

    public static final String JOB_EXPORT_AND_IND_TAGNAME = "_AND_IND";

    public static final String JOB_EXPORT_WHERE_TAGNAME = "_WHERE";

    public static final String JOB_EXPORT_ENCODING_TAGNAME = "_ENCODING";

    public static final String JOB_EXPORT_TEMPORARY_SAVED_SET_TAGNAME = "_TEMP_SS";

    public static final String JOB_EXPORT_LANGUAGE_ID_TAGNAME = "_LANGUAGE_ID";

    public static final String JOB_EXPORT_CREATE_ZIP_FILE_TAGNAME = "_CREATE_ZIP_FILE";

    // web product creation job tags.
    public static final String JOB_WEBPRODUCT_SPLITCLONE_ACTION_TAGNAME = "SPLIT_CLONE_ACTION";

    /**
     * Web product split/clone job tags; only the action tag above lacks the leading underscore.
     */
    public static final String JOB_WEBPRODUCT_SPLITCLONE_ATTRS_TAGNAME =  "_SPLIT_CLONE_ATTRS";

    public static final String JOB_WEBPRODUCT_SPLITCLONE_SRC_REPO_ID_TAGNAME = "_SPLIT_CLONE_ATTRS_SRC_REPO_ID";

    public static final String JOB_WEBPRODUCT_SPLITCLONE_SRC_REPO_ORIG_ITEM_ID_TAGNAME =  "_SPLIT_CLONE_ATTRS_SRC_REPO_ORIG_ITEM_ID";

    public static final String JOB_WEBPRODUCT_SPLITCLONE_WEB_TO_MID_OPTION_LINK_ID_TAGNAME = "_SPLITCLONE_WEB_TO_MID_OPTION_LINK_ID";

    public static final String JOB_WEBPRODUCT_SPLITCLONE_WEB_TO_MID_OPTION_TYPE_LINK_ID_TAGNAME = "_SPLITCLONE_WEB_TO_MID_OPTION_TYPE_LINK_ID";

    public static final String JOB_WEBPRODUCT_SPLITCLONE_MASTER_TO_MID_OPTION_LINK_ID_TAGNAME = "_SPLITCLONE_MASTER_TO_MID_OPTION_LINK_ID";

    public static final String JOB_WEBPRODUCT_SPLITCLONE_WEB_SKU_TO_MID_OPTION_LINK_ID_TAGNAME = "_SPLITCLONE_WEB_SKU_TO_MID_OPTION_LINK_ID";

    /**
     * Same string as JOB_PENDING_REQUEST_ID_TAGNAME, so both constants read and write one entry.
     */
    public static final String JOB_NAMED_EVENT_ID = "_PENDING_REQUEST_ID";

    // copy data
    public static final String COPY_DATA_TARGET_REPOSITORY_ID = "COPY_DATA_TARGET_REPOSITORY_ID";

    /**
     * Sync-in media modes as strings: skip "0", from a zip "1", from a directory "2".
     */
    public static final String SYNC_IN_SKIP_MEDIA = "0";

    public static final String SYNC_IN_ZIP_MEDIA = "1";

    public static final String SYNC_IN_DIR_MEDIA = "2";

    // sync in media
    public static final String SYNC_IN_MEDIA_IND = "SYNC_IN_MEDIA_IND";

    /**
     * Sync-in media and link keys; the JOB_XML_SYNC_IN_* constants further down hold the same
     * strings.
     */
    public static final String SYNC_IN_MEDIA_FILENAME = "SYNC_IN_MEDIA_FILENAME";

    public static final String SYNC_IN_MEDIA_DIRECTORY = "SYNC_IN_MEDIA_DIRECTORY";

    public static final String SYNC_IN_LINK_IND = "SYNC_IN_LINK_IND";

    public static final String SYNC_IN_LINK_FILENAME = "SYNC_IN_LINK_FILENAME";

    public static final String SYNC_IN_BASIC_IND = "SYNC_IN_BASIC_IND";

    /**
     * These four JOB_XML_* tags equal JOB_SNAPSHOT_POPULATION_TAGNAME,
     * JOB_MEDIA_POPULATION_TAGNAME, JOB_LINK_POPULATION_TAGNAME and
     * JOB_SEND_SAVED_SET_TO_WORKFLOW_TAGNAME, so either name reaches the same entry.
     */
    public static final String JOB_XML_SNAPSHOT_POPULATION_TAGNAME = "_SNAPSHOT_POPULATION";

    public static final String JOB_XML_MEDIA_POPULATION_TAGNAME = "_MEDIA_POPULATION";

    public static final String JOB_XML_LINK_POPULATION_TAGNAME = "_LINK_POPULATION";

    public static final String JOB_XML_SEND_SAVED_SET_TO_WORKFLOW_TAGNAME = "_SEND_SAVED_SET_TO_WORKFLOW";

    /**
     * Tags for syncing extended attributes and link relationships, and for the taxonomy name and
     * node of extended attributes.
     */
    public static final String JOB_XML_EXTENDED_ATTR_SYNC_TAGNAME = "_EXTENDED_ATTR_SYNC";

    public static final String JOB_XML_LINK_RELATIONSHIP_SYNC_TAGNAME = "_LINK_RELATIONSHIP_SYNC";

    public static final String JOB_XML_EXTENDED_ATTR_TAX_NAME = "_EXTENDED_ATTR_TAX_NAME";

    public static final String JOB_XML_EXTENDED_ATTR_TAX_NODE = "_EXTENDED_ATTR_TAX_NODE";

    public static final String JOB_XML_EXTENDED_FILE_CONTAIN_TAX_NODE = "_EXTENDED_FILE_CONTAIN_TAX_NODE";

    public static final String JOB_XML_SYNC_IN_MEDIA_IND = "SYNC_IN_MEDIA_IND";

    public static final String JOB_XML_SYNC_IN_MEDIA_FILENAME = "SYNC_IN_MEDIA_FILENAME";

    public static final String JOB_XML_SYNC_IN_MEDIA_DIRECTORY = "SYNC_IN_MEDIA_DIRECTORY";

    public static final String JOB_XML_SYNC_IN_LINK_IND = "SYNC_IN_LINK_IND";

    public static final String JOB_XML_SYNC_IN_LINK_FILENAME = "SYNC_IN_LINK_FILENAME";

    public static final String JOB_XML_SYNC_IN_BASIC_IND = "SYNC_IN_BASIC_IND";

    public static final String JOB_XML_SYNC_KEEP_DATA_IND = "SYNC_IN_KEEP_DATA_IND";

    public static final String JOB_XML_SYNC_CUSTOM_FILE_NAME = "SYNC_CUSTOM_FILE_NAME";

    public static final String JOB_XML_SYNC_ERROR_FILE_NAME = "SYNC_ERROR_FILE_NAME";

    public static final String JOB_XML_SYNC_ADD_ITEM_TO_SAVED_SET = "SYNC_ADD_ITEM_TO_SAVED_SET";

    public static final String JOB_XML_SYNC_EXCEL_WORKSHEET_NUM = "SYNC_EXCEL_WORKSHHET_NUM";

    public static final String JOB_XML_JDBC_WHERE_CLAUSE = "SYNC_JDBC_WHERE_CLAUSE";

    /**
     * Key for whether custom triggers run during sync; its int choices, use the environment
     * property 0, allow 1 and disallow 2, are defined further down.
     */
    public static final String JOB_XML_SYNC_ALLOW_CUSTOM_TRIGGERS = "SYNC_ALLOW_CUSTOM_TRIGGERS";

    public static final String JOB_XML_SYNC_USE_ITEM_ID = "SYNC_USE_ITEM_ID";

    /**
     * Keys for saving deleted items as a set, for inserting with an alternate key and automatic
     * sequence, and for naming that deleted-items set; the stored strings are shortened forms.
     */
    public static final String JOB_XML_SYNC_CREATE_SAVED_SET_OF_DELETED_ITEMS = "CREATE_SS_OF_DEL_ITEMS";

    public static final String JOB_XML_SYNC_ALLOW_INSERT_ALTERNATE_PRI_KEY_AND_AUTO_SEQ = "ALT_KEY_AUTO_SEQ_INSERT";

    public static final String JOB_XML_SYNC_SAVED_SET_OF_DELETED_ITEMS_NAME = "SS_OF_DEL_ITEMS_NAME";

    /**
     * Keys for how rows with a null primary key are handled: run duplicate processing or disallow
     * them.
     */
    public static final String JOB_XML_SYNC_PERFORM_DUPLICATE_FOR_NULL_PK = "SYNC_PERFORM_DUPLICATE_FOR_NULL_PK";

    public static final String JOB_XML_SYNC_DISALLOW_NULL_PK = "SYNC_DISALLOW_NULL_PK";

    /**
     * Keys restricting a sync to updates only or creations only, and forcing a first-time sync.
     */
    public static final String JOB_XML_SYNC_UPDATE_ONLY = "SYNC_UPDATE_ONLY";

    public static final String JOB_XML_SYNC_CREATE_ONLY = "SYNC_CREATE_ONLY";

    public static final String JOB_XML_SYNC_FORCE_FIRST_TIME_SYNC = "SYNC_FORCE_FIRST_TIME_SYNC";

    /**
     * Keys for the sync encoding, deleting the custom file, date formatting, HTML and XML scanning
     * and the target language.
     */
    public static final String JOB_XML_SYNC_ENCODING = "SYNC_ENCODING";

    public static final String JOB_XML_SYNC_DELETE_CUSTOM_FILE = "SYNC_DELETE_CUSTOM_FILE";

    public static final String JOB_XML_SYNC_FORMAT_DATE = "SYNC_FORMAT_DATE";

    public static final String JOB_XML_SYNC_SCAN_HTML = "SYNC_SCAN_HTML";

    public static final String JOB_XML_SYNC_SCAN_XML = "SYNC_SCAN_XML";

    public static final String JOB_XML_SYNC_TO_LANGUAGE = "SYNC_TO_LANGUAGE";

	/** if value is "true", perform a check for changed data before the system do an update */
	public static final String JOB_XML_CHECK_FOR_DATA_CHANGE_BEFORE_UPDATE = "SYNC_UPD_CHK_FOR_CHANGE";

	/** Value indicating whether this is a deduplication job */
	public static final String JOB_XML_IS_DEDUPLICATION_IMPORT = "SYNC_DEDUP_IMPORT";

	/** Key to store a deduplication repository name */
	public static final String JOB_XML_DEDUPLICATION_REPO = "SYNC_DEDUP_REPO";

	/** Key to store a deduplication consolidated table */
	public static final String JOB_XML_DEDUPLICATION_CONSOLIDATED_TABLE = "SYNC_DEDUP_CONSOLIDATED_TBL";

	/** Key to store a deduplication matched table */
	public static final String JOB_XML_DEDUPLICATION_MATCHED_TABLE = "SYNC_DEDUP_MATCHED_TBL";

	/** Key to store a deduplication scenario name. */
	public static final String JOB_XML_DEDUPLICATION_SCENARIO_NAME = "SYNC_DEDUP_SCENARIO";

	/** Default, use environment property */
	public static final int JOB_XML_SYNC_ALLOW_CUSTOM_TRIGGERS_USE_ENV_PROPERTY = 0;

	/** Override to allow custom triggers */
	public static final int JOB_XML_SYNC_ALLOW_CUSTOM_TRIGGERS_ALLOW = 1;

	/** Override to disallow custom triggers */
	public static final int JOB_XML_SYNC_ALLOW_CUSTOM_TRIGGERS_DISALLOW = 2;

	/**
	 * Used only by the Flat File Extractor job. If this option is set, all extended data will be put
	 * in one row
	 */
	public static final String JOB_XML_EXTENDED_DATA_IN_ONE_ROW = "_EXTENDED_DATA_IN_ONE_ROW";

	/** Used only by the Flat File Extractor job. Used to specify the link relationship id */
	public static final String JOB_XML_EXTENDED_LINK_REL_ID = "_EXTENDED_LINK_REL_ID";

	/** Used only by the Flat File Extractor job. Used to specify the extended view id */
	public static final String JOB_XML_EXTENDED_VIEW_ID = "_EXTENDED_VIEW_ID";

	/** Given value to determine whether validation is required after the synchronize job */
	public static final String JOB_XML_VALIDATE_AFTER_SYNC = "_VALIDATE_AFTER_SYNC";

	/**
	 * Given value to determine whether validation should simply run concurrently with other
	 * validation jobs
	 */
	public static final String JOB_XML_VALIDATE_CONCURRENTLY = "_VALIDATE_CONCURRENTLY";

	/** This JOB XML is used to store workflow dependent jobs */
	public static final String JOB_XML_DEPENDENT_JOB_JSON_STRING = "DEPENDENT_JOB_JSON_STRING";

	/** This JOB XML is used to set if sync updates/creates only to savedset */
	public static final String SYNC_IN_SAVED_SET_ONLY_IND = "SYNC_IN_SAVED_SET_ONLY_IND";

	/**
	 * If this close set sync_in_saved_set_only_ind to true, perform the update if there
	 * is a primary key column change
	 */
	public static final String SYNC_IN_PERFORM_PK_COL_UPDATE_IND = "SYNC_IN_PERFORM_PK_COL_UPDATE_IND";

	/** Ignore white space when sync for sync on save job. */
	public static final String SYNC_IN_IGNORE_WHITE_SPACE = "SYNC_IN_IGNORE_WHITE_SPACE";

	/** This JOB XML is used to set if perform sequence gen_id */
	public static final String SYNC_IN_PERFORM_SEQUENCE_GEN_IND = "SYNC_IN_PERFORM_SEQUENCE_GEN_IND";

	/** This JOB XML is used to set security context value */
	public static final String SYNC_IN_SECURITY_CONTEXT_VALUE = "SYNC_IN_SCV";

	/** This JOB XML is used to store code set import job's code set id */
	public static final String JOB_CODE_SET_IMPORT_CODE_SET_ID = "CODE_SET_ID";

	/** This JOB XML is used to store code set import's filename */
	public static final String JOB_CODE_SET_IMPORT_FILENAME = "FILENAME";

	/** This JOB XML is used to determine the code set import option DELETE */
	public static final String JOB_CODE_SET_IMPORT_DELETE = "DELETE";

	/** This JOB XML is used to determine the code set import option ADD */
	public static final String JOB_CODE_SET_IMPORT_ADD = "ADD";

	/** This JOB XML is used to determine the code set import option UPDATE */
	public static final String JOB_CODE_SET_IMPORT_UPDATE = "UPDATE";

	/** This JOB XML is used to store the encoding type **/
	public static final String JOB_CODE_SET_IMPORT_ENCODING = "ENCODING";

	/** This JOB XML is used to store the delimiter type **/
	public static final String JOB_CODE_SET_IMPORT_DELIMITER = "DELIMITER";

	/** This JOB XML is used to trace the Import Staging promote item count */
	public static final String JOB_PROMOTE_STAGING_SS_ITEM_TO_PROMOTE_COUNT = "STAG_SS_ITEM_TO_PROMOTE_COUNT";

	/** This JOB XML is used to determine the link relationship for the import job */
	public static final String JOB_XML_LINK_IMPORT_RELATIONSHIP_ID = "LINK_IMPORT_RELATIONSHIP_ID";

	/** This JOB XML is used to determine the link import filename */
	public static final String JOB_XML_LINK_IMPORT_FILENAME = "LINK_IMPORT_FILENAME";

	/** This JOB XML is used to determine the link import file definition */
	public static final String JOB_XML_LINK_IMPORT_FILEDEF_ID = "LINK_IMPORT_FILEDEF_ID";

	/** This JOB XML is used to determine the link import parent columns for the import job */
	public static final String JOB_XML_LINK_IMPORT_PARENT_COLS = "LINK_IMPORT_PARENT_COLS";

	/** This JOB XML is used to determine the link import child columns for the import job */
	public static final String JOB_XML_LINK_IMPORT_CHILD_COLS = "LINK_IMPORT_CHILD_COLS";

	/** This JOB XML is used for save as set job's identification */
	public static final String JOB_XML_SAVE_AS_SET = "SAVE_AS_SET";

	/** This JOB XML is used for save as set job's set id */
	public static final String JOB_XML_SAVED_SET_ID = "SAVED_SET_ID";

	/** This JOB XML is used for save as set job's name */
	public static final String JOB_XML_SAVED_SET_NAME = "SAVED_SET_NAME";

	/** This JOB XML is used for save as set job's desc */
	public static final String JOB_XML_SAVED_SET_DESC = "SAVED_SET_DESC";

	/** This JOB XML is used for save as set job's append set ind */
	public static final String JOB_XML_SAVED_SET_APPEND_IND = "SAVED_SET_APPEND_IND";

	/** This JOB XML is used for save as set job's send to workflow option */
	public static final String JOB_XML_SAVED_SET_SEND_TO_WORKFLOW = "SAVED_SET_SEND_TO_WORKFLOW";

	/** This JOB XML is used to trace the multi languages */
	public static final String JOB_XML_LANGUAGE_LIST = "LANGUAGE_LIST";

	/** This JOB XML is used for people synchronize option in creation mode */
	public static final String JOB_XML_USE_GIVEN_ITEM_ID_FOR_UPDATE = "USE_GIVEN_ITEM_ID";

	/** This JOB XML is used to determine if the Export for PLT for Mssql job needs to re-generate the tables */
	public static final String JOB_XML_RECREATE_PLT_TABLES = "RECREATE_PLT_TABLES";

	/** This JOB XML is used to determine the link relationship for the import job */
	public static final String LINK_IMPORT_RELATIONSHIP_ID = "LINK_IMPORT_RELATIONSHIP_ID";

	/** This JOB XML is used to determine the link import filename */
	public static final String LINK_IMPORT_FILENAME = "LINK_IMPORT_FILENAME";

	/** This JOB XML is used to determine the link import file definition */
	public static final String LINK_IMPORT_FILEDEF_ID = "LINK_IMPORT_FILEDEF_ID";

	/** This JOB XML is used to determine the link import parent columns for the import job */
	public static final String LINK_IMPORT_PARENT_COLS = "LINK_IMPORT_PARENT_COLS";

	/** This JOB XML is used to determine the link import child columns for the import job */
	public static final String LINK_IMPORT_CHILD_COLS = "LINK_IMPORT_CHILD_COLS";

	/** This JOB XML is used to determine the Pending Request EFFECTIVE option */
	public static final String JOB_PENDING_REQUEST_EFFECTIVE_IND = "EFFECTIVE";

	/** This JOB XML is used to determine the Pending Request EXPIRED option */
	public static final String JOB_PENDING_REQUEST_EXPIRED_IND = "EXPIRED";

	/** This JOB XML is used to determine the taxonomy name */
	public static final String JOB_TAXNODESEQ_TAXONOMY_NAME = "TAX_NAME";

	/** This JOB XML is used to determine the node value */
	public static final String JOB_TAXNODESEQ_NODE_VALUE = "NODE_VALUE";

	/** This JOB XML is used to determine the operation to take with the node seq */
	public static final String JOB_TAXNODESEQ_OPERATION = "OPERATION";

	/** This JOB XML is used to determine the classification type */
	public static final String JOB_TAXNODESEQ_CLASSIFICATION_TYPE = "CLASSIFICATION_TYPE";

	/** This JOB XML is used to store multi-language import's filename */
	public static final String JOB_MULTI_LANG_IMPORT_FILENAME = "FILENAME";

	/**
	 * Sync need flag: 1 required, 0 not required.
	 */
	public static final int ITEM_SYNC_REQUIRED = 1;

	public static final int ITEM_SYNC_NOT_REQUIRED = 0;

	/**
	 * At most five primary key columns, matching the five TEXT_SEARCH_ITEM_PK_* codes and the five
	 * DAM_LINK_PK special functions.
	 */
	public static final int PRIMARY_KEY_LIMIT = 5;

	/**
	 *
	 * Weight Unit: Actual Ton<br>
	 * LOOK UP TABLE TO USE: UNIT_OF_WEIGHT
	 */
	public static final String WEIGHT_UNIT_ACTUAL_TON = "26";

	/**
	 *
	 * Weight Unit: Grams<br>
	 * LOOK UP TABLE TO USE: UNIT_OF_WEIGHT
	 */
	public static final String WEIGHT_UNIT_GRAMS = "GR";

	/**
	 *
	 * Weight Unit: Kilogram<br>
	 * LOOK UP TABLE TO USE: UNIT_OF_WEIGHT
	 */
	public static final String WEIGHT_UNIT_KILOGRAMS = "KG";

	/**
	 *
	 * Weight Unit: Metric Ton<br>
	 * LOOK UP TABLE TO USE: UNIT_OF_WEIGHT
	 */
	public static final String WEIGHT_UNIT_METRIC_TON = "MP";

	/**
	 *
	 * Weight Unit: Microgram<br>
	 * LOOK UP TABLE TO USE: UNIT_OF_WEIGHT
	 */
	public static final String WEIGHT_UNIT_MICROGRAM = "MC";

	/**
	 *
	 * Weight Unit: Milligram<br>
	 * LOOK UP TABLE TO USE: UNIT_OF_WEIGHT
	 */
	public static final String WEIGHT_UNIT_MILLIGRAM = "ME";

	/**
	 *
	 * Weight Unit: Ounces<br>
	 * LOOK UP TABLE TO USE: UNIT_OF_WEIGHT
	 */
	public static final String WEIGHT_UNIT_OUNCES = "OZ";

	/**
	 *
	 * Weight Unit: Pounds<br>
	 * LOOK UP TABLE TO USE: UNIT_OF_WEIGHT
	 */
	public static final String WEIGHT_UNIT_POUNDS = "LB";

	/**
	 * <b>Product Unit Descriptor</b>:<br>
	 * Base Unit / Each <br>
	 * Unit Type Description: Each item for sale, if different than the units that are ordered<br>
	 * LOOKUP TABLE TO USE: PRODUCT_UNIT_DESCRIPTOR<br>
	 */
	public static final String PRODUCT_UNIT_DESC_BASE_UNIT_OR_EACH = "EA";

	/**
	 * <b>Product Unit Descriptor</b>:<br>
	 * Mixed Module (Item)<br>
	 * Unit Type Description: An individually packaged item that is packed along other mixed items i.e. compartmentalized
	 * tray.
	 * <br>
	 * LOOKUP TABLE TO USE: PRODUCT_UNIT_DESCRIPTOR<br>
	 */
	public static final String PRODUCT_UNIT_DESC_MIXED_MODULE = "MX";

	/**
	 * <b>Product Unit Descriptor</b>:<br>
	 * Pallet<br>
	 * Unit Type Description: One or more trade items of any level transported or stored on a loading platform.
	 * (ISO/CD3665)
	 * <br>
	 * LOOKUP TABLE TO USE: PRODUCT_UNIT_DESCRIPTOR<br>
	 */
	public static final String PRODUCT_UNIT_DESC_PALLET = "PL";

	/**
	 * <b>Product Unit Descriptor</b>:<br>
	 * Display Shipper<br>
	 * Unit Type Description: Packaging typically containing multiple consumer units utilized to transport retail
	 * products
	 * and later used as an in-store merchandising display tray. (ISO/CD3665)<br>
	 * LOOKUP TABLE TO USE: PRODUCT_UNIT_DESCRIPTOR<br>
	 */
	public static final String PRODUCT_UNIT_DESC_DISPLAY_SHIPPER = "DS";

	/**
	 * <b>Product Unit Descriptor</b>:<br>
	 * Case(Outer)<br>
	 * Unit Type Description: Packaging level containing complete fields defining the traded item with, in the GS1System,
	 * a
	 * seamless linking to a price-bearing variant of this item that is an inner case or pack or
	 * base item. (ISO/CD3665/<br>
	 * LOOKUP TABLE TO USE: PRODUCT_UNIT_DESCRIPTOR<br>
	 */
	public static final String PRODUCT_UNIT_DESC_CASE = "CA";

	/**
	 * <b>Product Unit Descriptor</b>:<br>
	 * Pack or Inner Pack<br>
	 * Unit Type Description: A grouping of any trade items, typically used at the point-of-sale.(also called inner
	 * pack)<br>
	 * LOOKUP TABLE TO USE: PRODUCT_UNIT_DESCRIPTOR<br>
	 */
	public static final String PRODUCT_UNIT_DESC_PACK_OR_INNER_PACK = "PK";

	/**
	 * <b>Product Unit Descriptor</b>:<br>
	 * Multipack<br>
	 * Unit Type Description: A grouping of at least two trade items held together by packaging. It does not have a
	 * "case" GTIN. The GTIN is typically the base trade item of the trade items in the pack. (ISO/CD3665/<br>
	 * LOOKUP TABLE TO USE: PRODUCT_UNIT_DESCRIPTOR<br>
	 */
	public static final String PRODUCT_UNIT_DESC_MULTIPACK = "MP";

	/**
	 * <b>Product Unit Descriptor</b>:<br>
	 * Prepack<br>
	 * Unit Type Description: A multipack which arrives to the consumer unpackaged<br>
	 * LOOKUP TABLE TO USE: PRODUCT_UNIT_DESCRIPTOR<br>
	 */
	public static final String PRODUCT_UNIT_DESC_PREPACK = "PU";

	/**
	 * <b>Product Unit Descriptor</b>:<br>
	 * Setpack<br>
	 * Unit Type Description: A multi-pack with more than one GTIN (ISO/CD3665)<br>
	 * LOOKUP TABLE TO USE: PRODUCT_UNIT_DESCRIPTOR<br>
	 */
	public static final String PRODUCT_UNIT_DESC_SETPACK = "SP";

	/**
	 * <b>Repository Group Default ID</b>:<br>
	 * This default group does not have data restriction
	 */
	public static final int REPOSITORY_GROUP_DEFAULT_ID = 1;

	/**
	 * <b>Media Group Default ID</b>:<br>
	 * This default group does not have data restriction
	 */
	public static final int MEDIA_GROUP_DEFAULT_ID = 1;

	/**
	 * <b>Operation AND ID</b>:<br>
	 * Operator used in the search block
	 */
	public static final long RELATION_OP_AND = 0;

	/**
	 * <b>Operation OR ID</b>:<br>
	 * Operator used in the search block
	 */
	public static final long RELATION_OP_OR = 1;

	/**
	 * Search type codes: 0 to 5 text-search forms, 10 to 26 comparisons, which getSearchOperator
	 * and getSearchOperatorForAll turn into text, 50 to 53 record-state filters and 100 for a
	 * user-written WHERE clause.
	 */
	public static final int TEXT_SEARCH_TYPE_CODE_CONTAINS = 0;

	public static final int TEXT_SEARCH_TYPE_CODE_EXACT_MATCH = 1;

	public static final int TEXT_SEARCH_TYPE_CODE_EXCLUDE_CHILDREN = 2;

	public static final int TEXT_SEARCH_TYPE_CODE_INCLUDE_CHILDREN = 3;

	public static final int TEXT_SEARCH_TYPE_CODE_NOT_MATCH = 4;

	public static final int TEXT_SEARCH_TYPE_CODE_SYNONYM = 5;

	public static final int TEXT_SEARCH_TYPE_CODE_EQUAL = 10;

	public static final int TEXT_SEARCH_TYPE_CODE_NOT_EQUAL = 11;

	public static final int TEXT_SEARCH_TYPE_CODE_GREATER = 12;

	public static final int TEXT_SEARCH_TYPE_CODE_GREATER_OR_EQUAL = 13;

	public static final int TEXT_SEARCH_TYPE_CODE_LESS = 14;

	public static final int TEXT_SEARCH_TYPE_CODE_LESS_OR_EQUAL = 15;

	public static final int TEXT_SEARCH_TYPE_CODE_LIKE = 16;

	public static final int TEXT_SEARCH_TYPE_CODE_NOT_LIKE = 17;

	public static final int TEXT_SEARCH_TYPE_CODE_IS_NULL = 18;

	public static final int TEXT_SEARCH_TYPE_CODE_IS_NOT_NULL = 19;

	public static final int TEXT_SEARCH_TYPE_CODE_IN = 20;

	public static final int TEXT_SEARCH_TYPE_CODE_NOT_IN = 21;

	public static final int TEXT_SEARCH_TYPE_CODE_BETWEEN = 22;

	public static final int TEXT_SEARCH_TYPE_CODE_IS_TRUE = 23;

	public static final int TEXT_SEARCH_TYPE_CODE_IS_FALSE = 24;

	public static final int TEXT_SEARCH_TYPE_CODE_BEGINS_WITH = 25;

	public static final int TEXT_SEARCH_TYPE_CODE_ENDS_WITH = 26;

	/**
	 * Used together with TEXT_SEARCH_TYPE_CODE_EQUAL when searching with the sub table columns from saved search advance
	 * search query
	 */
	public static final String TEXT_SEARCH_VALUE_TYPE_JSON = "JSON";

	/**
	 * Record-state search choices 50 to 53, the codes getSearchOperatorTypeFromStr returns for the
	 * production phrases.
	 */
	public static final int TEXT_SEARCH_TYPE_CODE_RECORD_STATE_NOT_IN_RPOD = 50;

	public static final int TEXT_SEARCH_TYPE_CODE_RECORD_STATE_IN_SYNC = 51;

	public static final int TEXT_SEARCH_TYPE_CODE_RECORD_STATE_CHANGED = 52;

	public static final int TEXT_SEARCH_TYPE_CODE_RECORD_STATE_NEW = 53;

	/**
	 * A user-written WHERE clause, code 100.
	 */
	public static final int TEXT_SEARCH_TYPE_CODE_USER_WHERE_CLAUSE = 100;

	/**
	 * Negative codes stand for built-in item columns rather than attributes; the five key columns
	 * run -131 to -135 in key order.
	 */
	public static final int TEXT_SEARCH_ITEM_PK_1 = -131;

	public static final int TEXT_SEARCH_ITEM_PK_2 = -132;

	public static final int TEXT_SEARCH_ITEM_PK_3 = -133;

	public static final int TEXT_SEARCH_ITEM_PK_4 = -134;

	public static final int TEXT_SEARCH_ITEM_PK_5 = -135;

	/**
	 * Five error indicator columns, -141 to -145; getItemStateSet includes them while
	 * ITEM_STATE_LIST does not.
	 */
	public static final int TEXT_SEARCH_ITEM_HAS_ERROR_IND_1 = -141;

	public static final int TEXT_SEARCH_ITEM_HAS_ERROR_IND_2 = -142;

	public static final int TEXT_SEARCH_ITEM_HAS_ERROR_IND_3 = -143;

	public static final int TEXT_SEARCH_ITEM_HAS_ERROR_IND_4 = -144;

	public static final int TEXT_SEARCH_ITEM_HAS_ERROR_IND_5 = -145;

	/**
	 * Column code for the item's security context value.
	 */
	public static final int TEXT_SEARCH_ITEM_SECURITY_CONTEXT_VALUE = -151;

	/**
	 * Pending request pseudo-columns from -200 to -219, with gaps and not in name order.
	 */
	public static final int TEXT_SEARCH_PENDING_REQUEST_AS_OF_DATE = -200;

	public static final int TEXT_SEARCH_PENDING_REQUEST_EFFECTIVE_DATE = -201;

	public static final int TEXT_SEARCH_PENDING_REQUEST_EXPIRATION_DATE = -202;

	public static final int TEXT_SEARCH_PENDING_REQUEST_WHO = -203;

	public static final int TEXT_SEARCH_PENDING_REQUEST_CREATEDATE = -211;

	public static final int TEXT_SEARCH_PENDING_REQUEST_UPDATEDATE = -215;

	public static final int TEXT_SEARCH_PENDING_REQUEST_APPLIED_STATUS = -210;

	public static final int TEXT_SEARCH_PENDING_REQUEST_HAS_ERROR_IND = -216;

	public static final int TEXT_SEARCH_PENDING_REQUEST_ITEM_ID = -217;

	public static final int TEXT_SEARCH_PENDING_REQUEST_ATTR_ID = -218;

	public static final int TEXT_SEARCH_PENDING_REQUEST_PENDING_VALUE = -219;

	/** This indicate the search criteria requires a linked/unlinked category join table */
	public static final int TEXT_SEARCH_TYPE_LINKED = -700;

	/** This indicate the search criteria requires a linked/unlinked category join table */
	public static final int TEXT_SEARCH_TYPE_NOT_LINKED = -701;

	/** This indicate the search criteria requires a login user security context */
	public static final int TEXT_SEARCH_TYPE_CODE_OWNER_LOGIN = -800;

	/** This indicate the search criteria requires group owner user security context */
	public static final int TEXT_SEARCH_TYPE_CODE_OWNER_GROUP = -801;

	/** This indicate the search criteria requires group and login user of record */
	public static final int TEXT_SEARCH_TYPE_CODE_OWNER = -802;

	/** under rule engine validation, we may have "invalid code" as condition */
	public static final int TEXT_SEARCH_TYPE_CODE_INVALID_CODE_VALUE = -810;

	/**
	 * Codes for searching through a saved filter, -901, and through a code set, -902; the code set
	 * search uses the JSON keys id, val, type and ind defined next.
	 */
	public static final int TEXT_SEARCH_TYPE_CODE_FILTER = -901;

	public static final int TEXT_SEARCH_TYPE_CODE_CODESET = -902;

	/**
	 * Search with a codeset, used codeSetId field in codeSet object to pass code set ID and conditionValue field to pass
	 * expression for search with codeset
	 */
	public static final String TEXT_SEARCH_TYPE_CODE_CODESET_JSON_KEY_CODESET_ID = "id";

	/** json key to get the node value for search with codeset */
	public static final String TEXT_SEARCH_TYPE_CODE_CODESET_JSON_KEY_NODE_VALUE = "val";

	/** json key to get the type value for search with codeset */
	public static final String TEXT_SEARCH_TYPE_CODE_CODESET_JSON_KEY_TYPE = "type";

	/** json key to get the hierarchy indicator value for search with codeset */
	public static final String TEXT_SEARCH_TYPE_CODE_CODESET_JSON_KEY_HIERARCHY_IND = "ind";

	/**
	 * Search categories: attribute 0, state 1, owner 2, link 3.
	 */
	public static final int TEXT_SEARCH_CAT_ATTR = 0;

	public static final int TEXT_SEARCH_CAT_STATE = 1;

	public static final int TEXT_SEARCH_CAT_OWNER = 2;

	public static final int TEXT_SEARCH_CAT_LINK = 3;

	/**
	 * The escape text qualifier for repository filter. Used when the text contains quote marks.
	 */
	public static final String REPOSITORY_FILTER_ESCAPETEXTQUALIFIER = "\"";

	/**
	 * This is the index name used by WC to show index info.
	 * Keep this name same as the index name defined in DDL, otherwise need to add special handling in staging scripts
	 */
	public static final String TEXT_SEARCH_INDEX_NAME_MASTER = "EPIMCONTEXTINDEX";

	/** Customer extension index name */
	public static final String TEXT_SEARCH_INDEX_NAME_CUSTOMER = "EPIMCONTEXTINDEX_CREP";

	/** Text Serach usage indicator - link rel is not linked */
	public static final int TEXT_SEARCH_USAGE_IND_NOT_LINKED = 1;

	/** MEDIA TYPE - AUDIO */
	public static final int MEDIA_TYPE_AUDIO = 1;

	/** MEDIA TYPE - VIDEO */
	public static final int MEDIA_TYPE_VIDEO = 2;

	/** MEDIA TYPE - DOC */
	public static final int MEDIA_TYPE_DOC = 3;

	/** MEDIA TYPE - IMAGE */
	public static final int MEDIA_TYPE_IMAGE = 4;

	/** Subscription type */
	public static final String SERVER_PROPERTY_TYPE_SUBSCRIPTION = "Subscription";

	/** Server Properties type */
	public static final String SERVER_PROPERTY_TYPE_SERVER_PROPERTIES = "ServerProperties";

	/** Extended Definition Repository Properties type */
	public static final String SERVER_PROPERTY_TYPE_EXTENDED_DEFINITION_REPO_PROPERTIES = "ExtendedDefinitionRepoProperties";

	/** Extended Attribute Repository Properties type */
	public static final String SERVER_PROPERTY_TYPE_EXTENDED_ATTRIBUTE_REPO_PROPERTIES = "ExtendedAttributeRepoProperties";

	/** Digital Asset Manager Properties type */
	public static final String SERVER_PROPERTY_TYPE_DAM_PROPERTIES = "DamProperties";

	/** LDAP Properties type */
	public static final String SERVER_PROPERTY_TYPE_LDAP = "LdapProperties";

	/** Repository Status Report type */
	public static final String SERVER_PROPERTY_TYPE_REPORT_REPOSTORY_STATUS = "ReportRepositoryStatusProperties";

	/** This is for job type settings of cluster mode */
	public static final String SERVER_PROPERTY_TYPE_JOB_TYPE = "JobTypeProperties";

	/** This is for JVM active time intervals setting of Master/Slave cluster mode */
	public static final String SERVER_PROPERTY_TYPE_SLAVE_ACTIVE_TIME_TYPE = "SlaveActiveTimeProperties";

	/** This is for cluster mode - stand alone JBoss node */
	public static final String SERVER_PROPERTY_TYPE_JBOSS_TYPE_INDEPENDENT = "JBoss_Independent";

	/** This is for cluster mode - Master JBoss node */
	public static final String SERVER_PROPERTY_TYPE_JBOSS_TYPE_MASTER = "JBoss_Master";

	/** This is for cluster mode - Slave JBoss node */
	public static final String SERVER_PROPERTY_TYPE_JBOSS_TYPE_SLAVE = "JBoss_Slave";

	/** This is for shared configuration */
	public static final String SERVER_PROPERTY_TYPE_SHARED_CONFIG = "SharedConfiguration";

	/** Server Properties key - GLN */
	public static final String SERVER_PROPERTY_KEY_SOURCE_GLN = "SourceGLN";

	/** Server Properties key - Target GLN */
	public static final String SERVER_PROPERTY_KEY_TARGET_GLN = "TargetGLN";

	/** Server Properties key - Transmission option */
	public static final String SERVER_PROPERTY_KEY_TRANSMISSION_OPTION = "TransmissionOption";

	/** Server Properties key - Target Market */
	public static final String SERVER_PROPERTY_KEY_TARGET_MARKET = "TargetMarket";

	/** Server Properties key - Target Market Subdivision */
	public static final String SERVER_PROPERTY_KEY_TARGET_MARKET_SUBDIVISION = "TargetMarketSubdivision";

	/** Server Properties key - Classification Category */
	public static final String SERVER_PROPERTY_KEY_CLASSIFICATION_CATEGORY = "ClassificationCategory";

	/** Server Properties key - automatic clean job ind */
	public static final String SERVER_PROPERTY_KEY_AUTO_CLEANUP_IND = "AutoCleanupInd";

	/** Server Properties key - automatic clean job time interval */
	public static final String SERVER_PROPERTY_KEY_AUTO_CLEANUP_INTERVAL = "AutoCleanupInterval";

	/** Server Properties key - automatic clean job seed time */
	public static final String SERVER_PROPERTY_KEY_AUTO_CLEANUP_SEEDTIME = "AutoCleanupSeedtime";

	/** Server Properties key - automatic session timeout ind */
	public static final String SERVER_PROPERTY_KEY_TIMEOUT_SESSIONS_IND = "TimeoutSessionsInd";

	/** Server Properties key - automatic session timeout time interval */
	public static final String SERVER_PROPERTY_KEY_TIMEOUT_SESSIONS_INTERVAL = "TimeoutSessionsInterval";

	/** Server Properties key - automatic clean job history ind */
	public static final String SERVER_PROPERTY_KEY_CLEAN_JOB_HISTORY_IND = "CleanJobHistoryInd";

	/** Server Properties key - automatic clean job history time interval */
	public static final String SERVER_PROPERTY_KEY_CLEAN_JOB_HISTORY_INTERVAL = "CleanJobHistoryInterval";

	/** Server Properties key - automatic clean item history ind */
	public static final String SERVER_PROPERTY_KEY_CLEAN_ITEM_HISTORY_IND = "CleanItemHistoryInd";

	/** Server Properties key - automatic clean item history time interval */
	public static final String SERVER_PROPERTY_KEY_CLEAN_ITEM_HISTORY_INTERVAL = "CleanItemHistoryInterval";

	/** Server Properties key - automatic clean system logs ind */
	public static final String SERVER_PROPERTY_KEY_CLEAN_SYSTEM_LOGS_IND = "CleanSystemLogsInd";

	/** Server Properties key - automatic clean system logs time interval */
	public static final String SERVER_PROPERTY_KEY_CLEAN_SYSTEM_LOGS_INTERVAL = "CleanSystemLogsInterval";

	/** Server Properties key - automatic clean saved set ind */
	public static final String SERVER_PROPERTY_KEY_CLEAN_SAVED_SET_IND = "CleanSavedSetInd";

	/** Server Properties key - automatic clean saved set time interval */
	public static final String SERVER_PROPERTY_KEY_CLEAN_SAVED_SET_INTERVAL = "CleanSavedSetInterval";

	/** Server Properties key - send events */
	public static final String SERVER_PROPERTY_KEY_SEND_EVENTS = "SendEvents";

	/** Publication cache size, only non-zero values take effect */
	public static final String SERVER_PROPERTY_KEY_PUB_ITEM_CACHE_SIZE = "PublishItemCacheSize";

	/** Server Properties key - Input Date Format */
	public static final String SERVER_PROPERTY_KEY_INPUT_DATE_FORMAT = "InputDateFormat";

	/** Server Properties key - Input DateTime Format */
	public static final String SERVER_PROPERTY_KEY_INPUT_DATETIME_FORMAT = "InputDateTimeFormat";

	/** Digital Asset Manager Properties key - Master Repository Name */
	public static final String SERVER_PROPERTY_KEY_DAM_MASTER_REPO_NAME = "DamMasterRepoName";

	/** Digital Asset Manager Properties key - Link Repository Name */
	public static final String SERVER_PROPERTY_KEY_DAM_LINK_REPO_NAME = "DamLinkRepoName";

	/**
	 * Property names holding the times of the last data cache cleanup on web and application
	 * servers.
	 */
	public static final String SERVER_PROPERTY_WEB_SERVER_CACHE_CLEAN_TS = "WebServerDataCacheCleanTimestamp";

	public static final String SERVER_PROPERTY_APP_SERVER_CACHE_CLEAN_TS = "AppServerDataCacheCleanTimestamp";

	/**
	 * Property names for the snapshot date column flag, the pending request tab, the demo
	 * functions and link tree depth limits; SERVER_PROPERTY_KEY_PENDING_REQUEST_TAB_IND equals
	 * SERVER_PROPERTY_PENDING_REQUEST_TAB_IND further down.
	 */
	public static final String SERVER_PROPERTY_KEY_SNAPSHOT_DATE_COLUMN_IND = "SNAPSHOT_LAST_UPDATE_DATETIME_ADDED";

	public static final String SERVER_PROPERTY_KEY_PENDING_REQUEST_TAB_IND = "PENDING_REQUEST_TAB_IND";

	public static final String SERVER_PROPERTY_KEY_DEMO_FUNCTION_IND = "DEMO_FUNCTION_IND";

	/**
	 * Same text loadLinkThreshold uses as a literal; the value is read as a whole number, with 5
	 * when absent or not parsable.
	 */
	public static final String SERVER_PROPERTY_KEY_LINK_REL_TREE_LEVEL_LIMIT = "LINK_REL_TREE_LEVEL_LIMIT";

	/**
	 * Same text loadImportTemplateLinkTreeLevelThreshold uses, with the same fallback of 5.
	 */
	public static final String SERVER_PROPERTY_KEY_IMPORT_TEMPLATE_LINK_REL_TREE_LEVEL_LIMIT = "IMPORT_TEMPLATE_LINK_REL_TREE_LEVEL_LIMIT";

	/**
	 * Property name for running validation jobs exclusively; loadValidationJobRunExclusiveInd
	 * looks up this same text as a literal.
	 */
	public static final String SERVER_PROPERTY_KEY_VALIDATION_JOB_RUN_EXCLUSIVE_IND = "job.controller.validateJob.runAsTopSysJob";

	/**
	 * Property name for running promote jobs exclusively; loadPromoteJobRunExclusiveInd looks up
	 * this same text as a literal.
	 */
	public static final String SERVER_PROPERTY_KEY_PROMOTE_JOB_RUN_EXCLUSIVE_IND = "job.controller.promoteJob.runAsTopSysJob";

	/**
	 * Settings for the first LDAP server; the same nine keys with a 2 suffix describe a second
	 * server.
	 */
	public static final String SERVER_PROPERTY_KEY_LDAP_IND = "LdapInd";

	public static final String SERVER_PROPERTY_KEY_LDAP_PROVIDER = "LdapProvider";

	public static final String SERVER_PROPERTY_KEY_LDAP_USER_SEARCH_BASE_CONTEXT = "LdapUserSearchBaseContext";

	public static final String SERVER_PROPERTY_KEY_LDAP_SEARCH_SCOPE = "LdapSearchScope";

	public static final String SERVER_PROPERTY_KEY_LDAP_HOST = "LdapHost";

	public static final String SERVER_PROPERTY_KEY_LDAP_PORT = "LdapPort";

	public static final String SERVER_PROPERTY_KEY_LDAP_SEARCH_BASE = "LdapSearchBase";

	public static final String SERVER_PROPERTY_KEY_LDAP_DEFAULT_DOMAIN = "LdapDefaultDomain";

	public static final String SERVER_PROPERTY_KEY_LDAP_CONTEXT_FACTORY = "LdapContextFactory";

	// second LDAP server
	public static final String SERVER_PROPERTY_KEY_LDAP_IND_2 = "LdapInd2";

	public static final String SERVER_PROPERTY_KEY_LDAP_PROVIDER_2 = "LdapProvider2";

	public static final String SERVER_PROPERTY_KEY_LDAP_USER_SEARCH_BASE_CONTEXT_2 = "LdapUserSearchBaseContext2";

	public static final String SERVER_PROPERTY_KEY_LDAP_SEARCH_SCOPE_2 = "LdapSearchScope2";

	public static final String SERVER_PROPERTY_KEY_LDAP_HOST_2 = "LdapHost2";

	public static final String SERVER_PROPERTY_KEY_LDAP_PORT_2 = "LdapPort2";

	public static final String SERVER_PROPERTY_KEY_LDAP_SEARCH_BASE_2 = "LdapSearchBase2";

	public static final String SERVER_PROPERTY_KEY_LDAP_DEFAULT_DOMAIN_2 = "LdapDefaultDomain2";

	public static final String SERVER_PROPERTY_KEY_LDAP_CONTEXT_FACTORY_2 = "LdapContextFactory2";

	// repository status report
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_SHOW_STATUS_REPORT = "report.repository.status.showStatus";

	/**
	 * Keys of the repository status report, all under report.repository.status.
	 */
	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_SHOW_MODIFIED_INTERVAL_REPORT = "report.repository.status.showModifiedInterval";

	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_SHOW_FILTERS = "report.repository.status.showFilters";

	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_REPOSITORY_ID = "report.repository.status.repositoryId";

	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_SAVED_SET_ID = "report.repository.status.savedSetId";

	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_SEARCH_ID = "report.repository.status.searchId";

	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_INTERVAL = "report.repository.status.interval";

	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_INTERVAL_START = "report.repository.status.intervalStart";

	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_INTERVAL_END = "report.repository.status.intervalEnd";

	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_WHO = "report.repository.status.who";

	public static final String SERVER_PROPERTY_KEY_REPORT_REPOSTORY_STATUS_VALIDATION_TYPE = "report.repository.status.validationType";

	/**
	 * Property names for looking up parent values on import and for storing key-value pairs as a
	 * JSON column.
	 */
	public static final String SERVER_PROPERTY_KEY_IMPORT_LOOKUP_PARENT_VALUES = "IMPORT_LOOKUP_PARENT_VALUES";

	public static final String SERVER_PROPERTY_KEY_KV_PAIRS_AS_JSON_COLUMN = "KEY_VALUE_PAIRS_AS_JSON_COLUMN";

	/**
	 * Same text as PERFORM_COUNT_FOR_SEARCH.
	 */
	public static final String SERVER_PROPERTY_KEY_PERFORM_COUNT_FOR_SEARCH = "PERFORM_COUNT_FOR_SEARCH";

	/**
	 * Event types Profile and Item; Item equals XML_ROOT_ELEMENT.
	 */
	public static final String EVENT_TYPE_PROFILE = "Profile";

	public static final String EVENT_TYPE_ITEM = "Item";

	/**
	 * Link relationship kinds as digit strings "0" to "3": relational, manual, code set and item
	 * security filter.
	 */
	public static final String LINK_RELATIONSHIP_RELATIONAL = "0";

	public static final String LINK_RELATIONSHIP_MANUAL = "1";

	public static final String LINK_RELATIONSHIP_CODESET = "2";

	public static final String LINK_RELATIONSHIP_ITEM_SECURITY_FILTER = "3";

	/**
	 * Link position as strings: before "0", after "1".
	 */
	public static final String LINK_RELATIONSHIP_POSITION_BEFORE = "0";

	public static final String LINK_RELATIONSHIP_POSITION_AFTER = "1";

	/**
	 * Link sub type codes. The one-to-many parent-child code is the empty string, so test it with
	 * isEmpty or equals rather than a null check; linkSubTypeCodeNameValueArray at the top of the
	 * class pairs codes "" to "6" with labels.
	 */
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_PARENT_CHILD_ONE_TO_MANY = "";

	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_EXTENDED = "0";

	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_TAXONOMY_VIEW = "1";

	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_ACCESSORY = "2";

	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_DAMLINK = "3";

	/**
	 * Code "4", which the label array names Many to Many (Parent-Child-Parent).
	 */
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_LINK_VIA_CONNECTION = "4";

	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_LINK_WEB_PRODUCT = "5";

	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_LINK_WEB_PRODUCT_SKU = "6";

	/**
	 * Code "99" for repository record security, which has no row in the link label array.
	 */
	public static final String LINK_RELATIONSHIP_SUB_TYPE_CODE_REPO_RECORD_SECURITY = "99";

	/**
	 * Link operations as action names; the OpenLR* ones name where a linked list opens: iframe,
	 * window or tab.
	 */
	public static final String LINK_RELATIONSHIP_OPERATION_ADD_LINK = "AddLink";

	public static final String LINK_RELATIONSHIP_OPERATION_REMOVE_LINK = "RemoveLink";

	public static final String LINK_RELATIONSHIP_OPERATION_ADD_NEW = "AddNew";

	public static final String LINK_RELATIONSHIP_OPERATION_EDIT = "Edit";

	public static final String LINK_RELATIONSHIP_OPERATION_EDIT_NEW_WINDOW = "EditNewWindow";

	public static final String LINK_RELATIONSHIP_OPERATION_DELETE = "Delete";

	public static final String LINK_RELATIONSHIP_OPERATION_COPY = "Copy";

	public static final String LINK_RELATIONSHIP_OPERATION_CLONE = "Clone";

	public static final String LINK_RELATIONSHIP_OPERATION_PROPERTIES = "Properties";

	public static final String LINK_RELATIONSHIP_OPERATION_REFRESH = "Refresh";

	// linked link operations
	public static final String LINK_RELATIONSHIP_OPERATION_ADD_LINKED_LINK = "AddLinkedLink";

	public static final String LINK_RELATIONSHIP_OPERATION_EDIT_LINKED_LINK_ITEMS = "EditLinkedLinkItems";

	public static final String LINK_RELATIONSHIP_OPERATION_EDIT_LINKED_LINK_ITEMS_NEW_WINDOW = "EditLinkedLinkItemsNewWindow";

	public static final String LINK_RELATIONSHIP_OPERATION_COPY_LINK = "CopyLink";

	public static final String LINK_RELATIONSHIP_OPERATION_SEQUENCE = "Sequence";

	public static final String LINK_RELATIONSHIP_OPERATION_OPEN_LR_IFRAME = "OpenLRInIFrame";

	public static final String LINK_RELATIONSHIP_OPERATION_OPEN_LR_WINDOW = "OpenLRInWindow";

	public static final String LINK_RELATIONSHIP_OPERATION_OPEN_LR_TAB = "OpenLRInTab";

	/**
	 * Operation switch: 1 enabled, 0 disabled.
	 */
	public static final int LINK_RELATIONSHIP_OPERATION_ENABLED = 1;

	public static final int LINK_RELATIONSHIP_OPERATION_DISABLED = 0;

		/**
		 * Subscription criteria 0 to 4; 5 to 7 follow, and SUBSCRIPTION_CRITERIA_TYPE_CODE_LIST
		 * lists all eight.
		 */
		public static final int SUBSCRIPTION_CRITERIA_TYPE_CODE_GLN=0;

		public static final int SUBSCRIPTION_CRITERIA_TYPE_CODE_Tgt_Mkt=1;

		public static final int SUBSCRIPTION_CRITERIA_TYPE_CODE_Class_Ctgy=2;

		public static final int SUBSCRIPTION_CRITERIA_TYPE_CODE_GTIN_GLN_Tgt_Mkt=3;

		public static final int SUBSCRIPTION_CRITERIA_TYPE_CODE_GLN_Tgt_Mkt=4;

    // 5 => GLN + Classification and Category
    static public final int SUBSCRIPTION_CRITERIA_TYPE_CODE_GLN_Class_Ctgy  = 5;

    // 6 => Target Market + Target Market Subdivision
    static public final int SUBSCRIPTION_CRITERIA_TYPE_CODE_Tgt_Mkt_Tgt_Mkt_Subd = 6;

    // 7 => GTIN + GLN + Target Market + Classification and Category
    static public final int SUBSCRIPTION_CRITERIA_TYPE_CODE_GTIN_GLN_Tgt_Mkt_Class_Ctgy = 7;

	/**
	 * The eight criteria codes written as literals; a new criterion needs adding here by hand.
	 */
	public static final int[] SUBSCRIPTION_CRITERIA_TYPE_CODE_LIST = {0,1,2,3,4,5,6,7};

    // Target Market
    static public final String CODE_SET_TYPE_ID_TARGET_MARKET = "Target Market";

    // Taxonomy
    static public final String CODE_SET_TYPE_ID_TAXONOMY = "Taxonomy";

    // Target Market Subdivision Code
    static public final String CODE_SET_TYPE_ID_TARGET_MARKET_SUBDIVISION = "Target Market Subdivision Code";

    // 0 => new
    static public final int SUBSCRIPTION_STATE_CODE_NEW = 0;

    // 1 => SubscribePending
    static public final int SUBSCRIPTION_STATE_CODE_SUBSCRIBE_PENDING = 1;

    // 2 => Subscription Active
    static public final int SUBSCRIPTION_STATE_CODE_SUBSCRIPTION_ACTIVE = 2;

    // 3 => UnSubscribePending
    static public final int SUBSCRIPTION_STATE_CODE_UNSUBSCRIBE_PENDING = 3;

    // 4 => Subscription Not Active
    static public final int SUBSCRIPTION_STATE_CODE_SUBSCRIPTION_NOT_ACTIVE = 4;

    // 5 => in Error
    static public final int SUBSCRIPTION_STATE_CODE_ERROR = 5;

    // 6 => RfcIn Pending
    static public final int SUBSCRIPTION_STATE_CODE_RFCIN_PENDING = 6;

    /**
     * Taxonomy path forms: none 0, full 1, relative 2; getCodeSetPathCodeSet returns these as
     * Long.
     */
    static public final int CODE_SET_TAXONOMY_PATH_CODE_NO_PATH = 0;

    static public final int CODE_SET_TAXONOMY_PATH_CODE_FULL_PATH = 1;

    static public final int CODE_SET_TAXONOMY_PATH_CODE_RELATIVE_PATH = 2;

    // .
    static public final String CODE_SET_TAXONOMY_PATH_DELIMITER_DOT = ".";

	/**
	 * Allowed taxonomy path delimiters; the list holds only the dot.
	 */
	public static final String[] CODE_SET_TAXONOMY_PATH_DELIMITER_LIST = {"."};

    // 'create'
    static public final String REPOSITORY_ITEM_HISTORY_CREATE = "create";

    // 'update'
    static public final String REPOSITORY_ITEM_HISTORY_UPDATE = "update";

    // 'delete'
    static public final String REPOSITORY_ITEM_HISTORY_DELETE = "delete";

    // 'status change'
    static public final String REPOSITORY_ITEM_HISTORY_STATUS_CHANGE = "status change";

    // 'current'
    static public final String REPOSITORY_ITEM_HISTORY_CURRENT = "current";

    /**
     * Instance side: supply 0, demand 1.
     */
    static public final int EPIM_INSTANCE_TYPE_SUPPLY_SIDE = 0;

    static public final int EPIM_INSTANCE_TYPE_DEMAND_SIDE = 1;

    /**
     * Subscriber states in two ranges, 0 to 2 and 100 to 106, which share no value.
     */
    static public final int ITEM_SUBSCRIBER_STATE_DO_NOT_PUBLISH = 0;

    static public final int ITEM_SUBSCRIBER_STATE_PUBLISH = 1;

    static public final int ITEM_SUBSCRIBER_STATE_RELOAD = 2;

    static public final int ITEM_SUBSCRIBER_STATE_NONE = 100;

    static public final int ITEM_SUBSCRIBER_STATE_ACCEPTE = 101;

    static public final int ITEM_SUBSCRIBER_STATE_REJECTE = 102;

    static public final int ITEM_SUBSCRIBER_STATE_SYNCHRONIZED = 103;

    static public final int ITEM_SUBSCRIBER_STATE_REVIEW = 104;

    static public final int ITEM_SUBSCRIBER_STATE_CIN_RELOAD = 105;

    static public final int ITEM_SUBSCRIBER_STATE_CIN_NEW =106;

    /**
     * Codes for built-in item fields in searches; -1 means any attribute, and -100 to -123 name
     * single columns, most with a TEXT_SEARCH_ITEM_*_STR column name further down. No constant
     * here holds -110 or -114.
     */
    static public final int TEXT_SEARCH_ANY_ATTRIBUTE = -1;

    static public final int TEXT_SEARCH_ITEM_HAS_ERROR_IND = -100;

    static public final int TEXT_SEARCH_ITEM_IS_DUPLICATE = -101;

    static public final int TEXT_SEARCH_ITEM_MESSAGE_ID = -102;

    static public final int TEXT_SEARCH_ITEM_TRANSACTION_ID = -103;

    static public final int TEXT_SEARCH_ITEM_CREATION_DATETIME = -104;

    static public final int TEXT_SEARCH_ITEM_LAST_UPDATE_DATETIME = -105;

    static public final int TEXT_SEARCH_ITEM_ITEM_ID = -106;

    static public final int TEXT_SEARCH_ITEM_CREATED_BY = -107;

    static public final int TEXT_SEARCH_ITEM_LAST_UPDATE_BY = -108;

    static public final int TEXT_SEARCH_ITEM_EXTERNAL_SESSION_INFO = -109;

    static public final int TEXT_SEARCH_ITEM_RECORD_STATE = -111;

    static public final int TEXT_SEARCH_ITEM_PRODUCTION_STATE = -112;

    static public final int TEXT_SEARCH_ITEM_WORKFLOW_STATE = -113;

    static public final int TEXT_SEARCH_ITEM_ATTR_LAST_UPDATE_DATETIME = -115;

    static public final int TEXT_SEARCH_ITEM_ATTR_LAST_UPDATE_BY = -116;

    // Overall Error Ind
    static public final int TEXT_SEARCH_ITEM_OVERALL_ERROR_IND = -117;

    /**
     * Validation level, global flag, modify action, state update message, update time and workflow
     * task columns, -118 to -123.
     */
    static public final int TEXT_SEARCH_ITEM_VALIDATION_LEVEL_IND = -118;

    static public final int TEXT_SEARCH_ITEM_GLOBAL_IND = -119;

    static public final int TEXT_SEARCH_ITEM_MODIFY_ACTION = -120;

    static public final int TEXT_SEARCH_ITEM_STATE_UPDATE_MSG = -121;

    static public final int TEXT_SEARCH_ITEM_STATE_UPDATE_TIME = -122;

    static public final int TEXT_SEARCH_ITEM_WORKFLOW_TASK = -123;

	/**
	 * The state-field codes as literals: -100 to -122 without -110, -114 and -119 (GLOBAL_IND),
	 * twenty values. getItemStateSet returns these twenty plus -141 to -145; changing a
	 * TEXT_SEARCH_ITEM_* value means editing these literals too.
	 */
	public static final int[] ITEM_STATE_LIST = {
			-100, -101, -102, -103, -104, -105, -106, -107, -108, -109,
			-111, -112, -113, -115, -116, -117, -118, -120, -121, -122
	};

    // 'HAS_ERROR_IND'
    static public final String TEXT_SEARCH_ITEM_HAS_ERROR_IND_STR = "HAS_ERROR_IND";

    // 'HAS_ERROR_IND_1'
    static public final String TEXT_SEARCH_ITEM_HAS_ERROR_IND_1_STR = "HAS_ERROR_IND_1";

    // 'HAS_ERROR_IND_2'
    static public final String TEXT_SEARCH_ITEM_HAS_ERROR_IND_2_STR = "HAS_ERROR_IND_2";

    // 'HAS_ERROR_IND_3'
    static public final String TEXT_SEARCH_ITEM_HAS_ERROR_IND_3_STR = "HAS_ERROR_IND_3";

    // 'HAS_ERROR_IND_4'
    static public final String TEXT_SEARCH_ITEM_HAS_ERROR_IND_4_STR = "HAS_ERROR_IND_4";

    // 'HAS_ERROR_IND_5'
    static public final String TEXT_SEARCH_ITEM_HAS_ERROR_IND_5_STR = "HAS_ERROR_IND_5";

    // 'OVERALL_ERROR_IND'
    static public final String TEXT_SEARCH_ITEM_OVERALL_ERROR_IND_STR = "OVERALL_ERROR_IND";

    // 'IS_DUPLICATE'
    static public final String TEXT_SEARCH_ITEM_IS_DUPLICATE_STR = "IS_DUPLICATE";

    // 'GLOBAL_IND'
    static public final String TEXT_SEARCH_ITEM_GLOBAL_IND_STR = "GLOBAL_IND";

    // 'MESSAGE_ID'
    static public final String TEXT_SEARCH_ITEM_MESSAGE_ID_STR = "MESSAGE_ID";

    // 'TRANSACTION_ID'
    static public final String TEXT_SEARCH_ITEM_TRANSACTION_ID_STR = "TRANSACTION_ID";

    // 'CREATION_DATETIME'
    static public final String TEXT_SEARCH_ITEM_CREATION_DATETIME_STR = "CREATION_DATETIME";

    // 'LAST_UPDATE_DATETIME'
    static public final String TEXT_SEARCH_ITEM_LAST_UPDATE_DATETIME_STR = "LAST_UPDATE_DATETIME";

    // 'ATTR_LAST_UPDATE_DATETIME'
    static public final String TEXT_SEARCH_ITEM_ATTR_LAST_UPDATE_DATETIME_STR = "ATTR_LAST_UPDATE_DATETIME";

    // 'ITEM_ID'
    static public final String TEXT_SEARCH_ITEM_ITEM_ID_STR = "ITEM_ID";

    // 'CREATED_BY'
    static public final String TEXT_SEARCH_ITEM_CREATED_BY_STR = "CREATED_BY";

    // 'LAST_UPDATE_BY'
    static public final String TEXT_SEARCH_ITEM_LAST_UPDATE_BY_STR = "LAST_UPDATE_BY";

    // 'ATTR_LAST_UPDATE_BY'
    static public final String TEXT_SEARCH_ITEM_ATTR_LAST_UPDATE_BY_STR = "ATTR_LAST_UPDATE_BY";

    // 'EXTERNAL_SESSION_INFO'
    static public final String TEXT_SEARCH_ITEM_EXTERNAL_SESSION_INFO_STR = "EXTERNAL_SESSION_INFO";

    // 'RECORD_STATE'
    static public final String TEXT_SEARCH_ITEM_RECORD_STATE_STR = "RECORD_STATE";

    // 'PRODUCTION_STATE'
    static public final String TEXT_SEARCH_ITEM_PRODUCTION_STATE_STR = "PRODUCTION_STATE";

    // 'WORKFLOW_STATE'
    static public final String TEXT_SEARCH_ITEM_WORKFLOW_STATE_STR = "WORKFLOW_STATE";

    // 'VALIDATION_LEVEL_IND'
    static public final String TEXT_SEARCH_ITEM_VALIDATION_LEVEL_IND_STR = "VALIDATION_LEVEL_IND";

    /**
     * Column name for the modify action, the text form of TEXT_SEARCH_ITEM_MODIFY_ACTION.
     */
    static public final String TEXT_SEARCH_ITEM_MODIFY_ACTION_STR = "MODIFY_ACTION";

    // 'STATE_UPDATE_MSG'
    static public final String TEXT_SEARCH_ITEM_STATE_UPDATE_MSG_STR = "STATE_UPDATE_MSG";

    // 'STATE_UPDATE_TIME'
    static public final String TEXT_SEARCH_ITEM_STATE_UPDATE_TIME_STR = "STATE_UPDATE_TIME";

    // 'ITEM_OWNER'
    static public final String TEXT_SEARCH_TYPE_CODE_OWNER_STR = "ITEM_OWNER";

    // 'ADDITIONAL_WHERE_CLAUSE'
    static public final String SEARCH_CONDITION_ATTR_NAME_WHERE_CLAUSE = "ADDITIONAL_WHERE_CLAUSE";

    /**
     * Code set mapping scope as longs: hierarchy only 0, all 1, taxonomy only 3; no constant holds
     * 2.
     */
    static public final long ATTR_CODE_SET_MAPPING_HIERARCHY_ONLY = 0L;

    static public final long ATTR_CODE_SET_MAPPING_ALL = 1L;

    static public final long ATTR_CODE_SET_MAPPING_TAXONOMY_ONLY = 3L;

    // 0 => 'CREATE'
    static public final int CUSTOM_EXTERNAL_FUNCTION_CREATE = 0;

    // 1 => 'UPDATE'
    static public final int CUSTOM_EXTERNAL_FUNCTION_UPDATE = 1;

    /**
     * Custom external function events: create 0, update 1, delist 2, delete 3, publish 4, status
     * change 5, promote 10.
     */
    static public final int CUSTOM_EXTERNAL_FUNCTION_DELIST = 2;

    static public final int CUSTOM_EXTERNAL_FUNCTION_DELETE = 3;

    static public final int CUSTOM_EXTERNAL_FUNCTION_PUBLISH  = 4;

    static public final int CUSTOM_EXTERNAL_FUNCTION_STATUS_CHANGE = 5;

    // 10 => 'PROMOTE'
    static public final int CUSTOM_EXTERNAL_FUNCTION_PROMOTE = 10;

    // code set
    static public final int ENABLE_TREE_OBJECT_TYPE_CODE_SET = 0;

    // item
    static public final int ENABLE_TREE_OBJECT_TYPE_ITEM = 1;

    // 'bPropertyValues'
    static public final String PROPERTY_VALUES_TAG = "bPropertyValues";

    // 'bRepositoryLinks'
    static public final String REPOSITORY_LINKS_TAG = "bRepositoryLinks";

    /**
     * Tag names for the parent and child primary key column lists.
     */
    static public final String PARENT_PK_COLS_TAG = "ParentPkCols";

    static public final String CHILD_PK_COLS_TAG = "ChildPkCols";

    // 1
    static public final int USER_PREF_CODESET_DESC_INCLUDE = 1;

    // 0
    static public final int USER_PREF_CODESET_DESC_NOT_INCLUDE = 0;

	/**
	 * Format attribute calculation modes 0 to 7, from none to calculated with AJAX.
	 */
	static public final int REPOSITORY_FMT_CALCULATION_IND_NONE = 0;

	static public final int REPOSITORY_FMT_CALCULATION_IND_CALCULATED = 1;

	static public final int REPOSITORY_FMT_CALCULATION_IND_CONTROL_WITH_POPUP = 2;

	static public final int REPOSITORY_FMT_CALCULATION_IND_CONTROL_WITHOUT_POPUP = 3;

	static public final int REPOSITORY_FMT_CALCULATION_IND_CALCULATED_WITH_POPUP = 4;

	static public final int REPOSITORY_FMT_CALCULATION_IND_CALCULATED_WITHOUT_POPUP = 5;

	static public final int REPOSITORY_FMT_CALCULATION_IND_CALCULATED_WITH_DIALOG = 6;

	static public final int REPOSITORY_FMT_CALCULATION_IND_CALCULATED_WITH_AJAX = 7;

	/**
	 * Indexing choice for a format attribute: none 0, indexed 1, indexed ignoring case 2.
	 */
	static public final int REPOSITORY_FMT_INDEX_IND_NONE = 0;

	static public final int REPOSITORY_FMT_INDEX_IND_YES = 1;

	static public final int REPOSITORY_FMT_INDEX_IND_YES_CASE_INSENSITIVE = 2;

	/**
	 * Pending change request statuses 0 to 7 with PROMOTE at -99; the applied-status codes below
	 * reuse 0 to 3 and 7 for statuses of the same names.
	 */
	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_PENDING = 0;

	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_PENDING_APPROVAL = 1;

	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_ACTIVE = 2;

	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_COMPLETE = 3;

	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_PENDING_PROCESSING = 4;

	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_REVERT_PROCESSING = 5;

	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_NEW = 6;

	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_CANCEL = 7;

	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_PROMOTE = -99;

	static public final int   PENDING_CHANGE_REQUEST_APPLIED_STATUS_CODE_PENDING = 0;

	static public final int   PENDING_CHANGE_REQUEST_APPLIED_STATUS_CODE_PENDING_APPROVAL = 1;

	static public final int   PENDING_CHANGE_REQUEST_APPLIED_STATUS_CODE_ACTIVE = 2;

	static public final int   PENDING_CHANGE_REQUEST_APPLIED_STATUS_CODE_COMPLETE = 3;

	static public final int   PENDING_CHANGE_REQUEST_APPLIED_STATUS_CODE_CANCEL = 7;

	// itemRegularChange
	static public final String REPOSITORY_OPERATION_ITEM_REGULAR_CHANGE = "itemRegularChange";

	// itemPendingChange
	static public final String REPOSITORY_OPERATION_ITEM_PENDING_CHANGE = "itemPendingChange";

	// itemBulkChange
	static public final String REPOSITORY_OPERATION_ITEM_BULK_CHANGE = "itemBulkChange";

	// publish
	static public final String REPOSITORY_OPERATION_PUBLISH = "publish";

	// large table prefix
	public static final String PUBLISH_LARGE_TABLE_PREFIX = "EPIMPub_";

	/**
	 * Short table aliases for generated SQL, such as t for master repository items and s for
	 * snapshots. These and the repository version keys that follow are public but not final, so
	 * any code can reassign them at run time.
	 */
	public static String TABLE_ALIAS_MASTER_REPOSITORY_ITEM = "t";

	public static String TABLE_ALIAS_SNAPSHOT = "s";

	public static String TABLE_ALIAS_WORKITEM_VERSION_ITEM = "wivi";

	public static String TABLE_ALIAS_WORKITEM_VERSION = "wiv";

	public static String TABLE_ALIAS_REPO_SUB_QUERY = "m";

	public static String TABLE_ALIAS_LINK_SUB_QUERY = "r";

	public static String TABLE_ALIAS_CODESET_SUB_QUERY = "csd";

	/**
	 * Keys for repository version name, description and the staging, production and archive
	 * version names.
	 */
	public static String REPOSITORY_VERSION_NAME_KEY = "repositoryVersionNameKey";

	public static String REPOSITORY_VERSION_DESC_KEY = "repositoryVersionDescKey";

	public static String REPOSITORY_VERSION_STAGING_NAME_KEY = "repositoryVersionStagingNameKey";

	public static String REPOSITORY_VERSION_PRODUCTION_NAME_KEY = "repositoryVersionProductionNameKey";

	public static String REPOSITORY_VERSION_ARCHIVE_NAME_KEY = "repositoryVersionArchiveNameKey";

    /**
     * Repository type codes as longs 0 to 13; 0 to 3 equal REPOSITORY_STANDALONE through
     * REPOSITORY_ARCHIVE above.
     */
    static public final long REPOSITORY_TYPE_STANDALONE = 0L;

    static public final long REPOSITORY_TYPE_STAGING = 1L;

    static public final long REPOSITORY_TYPE_PRODUCTION = 2L;

    static public final long REPOSITORY_TYPE_ARCHIVE = 3L;

    static public final long REPOSITORY_TYPE_TAXONOMY_PRODUCTS_REPOSITORY_VIEW = 4L;

    static public final long REPOSITORY_TYPE_TAXONOMY_ATTRIBUTES = 5L;

    static public final long REPOSITORY_TYPE_DAM_MASTER = 6L;

    static public final long REPOSITORY_TYPE_DAM_LINK = 7L;

    static public final long REPOSITORY_TYPE_DAM_CONFIG = 8L;

    static public final long REPOSITORY_TYPE_DAM_VARIANTS = 9L;

    static public final long REPOSITORY_TYPE_WEB_PRODUCT_ROOT = 10L;

    static public final long REPOSITORY_TYPE_WEB_PRODUCT = 11L;

    static public final long REPOSITORY_TYPE_OPTION_TYPE = 12L;

    static public final long REPOSITORY_TYPE_OPTION = 13L;

    /**
     * Link relationship type on a repository: none 0, item 1.
     */
    static public final long REPOSITORY_LINKREL_TYPE_NONE = 0L;

    static public final long REPOSITORY_LINKREL_TYPE_ITEM = 1L;

	/**
	 * Product taxonomy configuration: a base key plus suffixes beginning with a dot, so they can
	 * follow a base key directly.
	 */
	public static String PRODUCT_TAXONOMY_LIST = "product.taxonomy.list";

	public static String PRODUCT_TAXONOMY_REPO_NAME = ".repositoryName";

	public static String PRODUCT_TAXONOMY_SEQ_ATTR_NAME = ".sequenceAttrName";

	public static String PRODUCT_TAXONOMY_TAX_ATTR_NAME = ".taxonomyNodeAttrName";

	/**
	 * Key FileTypes and lower-case file type extensions csv, xls, xlsx and xml.
	 */
	public static String FILE_TYPES = "FileTypes";

	//Keys for file type
	public static String FILE_TYPE_CSV = "csv";

	public static String FILE_TYPE_XLS = "xls";

	public static String FILE_TYPE_XLSX = "xlsx";

	public static String FILE_TYPE_XML = "xml";

	/**
	 * Key FileName, with a capital N in the value.
	 */
	public static String FILE_Name = "FileName";

	public static String PRODUCT_TAXONOMY_TAX_NAME = ".taxonomyAttrName";

	public static String PRODUCT_TAXONOMY_NAME_LIST = ".taxonomyNameList";

    /**
     * Taxonomy entry operations: update 1, add 2, delete 3, add or update 4.
     */
    static public final long PRODUCT_TAXONOMY_UPDATE_ENTRY = 1L;

    static public final long PRODUCT_TAXONOMY_ADD_ENTRY = 2L;

    static public final long PRODUCT_TAXONOMY_DELETE_ENTRY = 3L;

    static public final long PRODUCT_TAXONOMY_ADD_OR_UPDATE_ENTRY = 4L;

    /**
     * Special function codes for format attributes, as longs. The numbers have gaps (no constant
     * for 8 to 12, 39, 54 to 59 or 77 to 80), and the label list and per-type lists further down
     * repeat them as literals, so a renumbering must be copied there by hand.
     */
    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_NONE = 0L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_SEQUENCE_NUMBER = 1L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_TAXONOMY_NODE = 2L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_TAXONOMY_NAME = 3L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_STATUS = 4L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_NAME = 5L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_ID = 6L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_WORKFLOW_STATUS = 7L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_EXTENDED_ATTR_NAME = 13L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_EXTENDED_ATTR_VALUE = 14L;

	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_LOG_JOB_ID_ATTR_VALUE = 15L;

	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_LOG_JOB_STATUS_ATTR_VALUE = 16L;

	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_LOG_OUTPUT_TABLE_NAME_ATTR_VALUE = 17L;

	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_LOG_OUTPUT_FILE_NAME_ATTR_VALUE = 18L;

	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_ICON_LEGEND = 19L;

	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_ICON_ATTR_NAME = 20L;

	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_ICON_ATTR_VALUE = 21L;

	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_ICON_OPERATOR = 22L;

	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_ICON_FILENAME = 23L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_EXTENDED_ATTR_UNIT = 24L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_EXTENDED_TAX_NODE_ATTR = 25L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_DISPLAY_ATTR = 26L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_IS_REPEATABLE_ATTR = 27L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_REPEAT_SEPARATOR_ATTR = 28L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_DATA_SIZE_ATTR = 29L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_DATA_TYPE_ATTR = 30L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_CLASSIFICATION = 31L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_CONFIG_KEY = 32L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_CONFIG_VALUE = 33L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_CONFIG_DEST_FOLDER = 34L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_CONFIG_ORIGINAL = 35L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_VARIANT_VARIANT = 36L;

    static public final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_VARIANT_OUTPUT_PATH = 37L;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the path to export files
   * for a specific DAM Variant Profile Format
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_VARIANT_EXPORT_PATH = 38;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the image type
   * for a specific DAM Variant Profile Format
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_VARIANT_IMAGE_TYPE = 40;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the master file path
   * for a specific DAM Master Profile Format
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_MASTER_FILE_PATH = 41;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the repository name
   * for the DAM Variant / Link Profile Format
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_REPO_NAME = 42;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the repository attribute
   * number to be part of the DAM Variant / Link Relationship.
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_PK1 = 43;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the repository attribute
   * number to be part of the DAM Variant / Link Relationship.
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_PK2 = 44;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the repository attribute
   * number to be part of the DAM Variant / Link Relationship.
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_PK3 = 45;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the repository attribute
   * number to be part of the DAM Variant / Link Relationship.
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_PK4 = 46;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the repository attribute
   * number to be part of the DAM Variant / Link Relationship.
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_PK5 = 47;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the context code for
   * the DAM Variant / Link Relationship.
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_CONTEXT = 48;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the attribute number path
   * (up to 5 levels) that MayBeSpecified to place the linked items in proper priority order
   * 
   * * Syntax is : element [ '.' element ] +
   *             where element any of :
   *                Link Attribute Number.AttributeNum[level#]
   *                Master Attribute Number.AttributeNum[level#]
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_PRIORITY = 49;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the attribute number
   * that contains the image caption values
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_IMAGE_CAPTION = 52;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify which attribute in the Master View
   * that can be found from a Link view MaybeSpecified.
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_MASTER_JOIN_ATTR_IN_LINK = 50;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify which attribute in the Link View
   * that can be found from a Master view MaybeSpecified.
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_MASTER_JOIN_ATTR_IN_MASTER = 51;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the repository id
   * for the DAM Variant / Link Profile Format
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_REPO_ID = 53;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the Pub Plan Name
   * associated with a Pub Plan profile format
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_PLAN_NAME = 60;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the Pub Plan Context Name
   * associated with a Pub Plan profile format
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_PLAN_CONTEXT_NAME = 61;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify if the Pub Plan Context
   * is the default pub context for the repo  
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_PLAN_DEFAULT_IND = 62;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify the path to the XSL
   * file to use when converting the XML to HTML on the Publish Plan screen 
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_PLAN_SCRIPT_FILE = 63;

  /**
   * B_METADATA_DEF view column special function code to specify the column in the view which
   * will be used to obtain the parent relationship
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_PARENT_ID = 64;

  /**
   * B_METADATA_DEF attribute detail special function to specify relative path setting
   * Determines path for items to the static relative path e.g. "../[relpath]"
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_LINK_REL_PATH = 65;

  /**
   * B_METADATA_DEF attribute detail special function to specify the code set code
   * to supply filter values to the BNQL UI Widget
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_CODE_SET_CODE = 66;

  /**
   * B_METADATA_DEF attribute detail special function for specifying a publish context
   * and target location
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_PUBLISH = 67;

  /**
   * B_METADATA_DEF attribute detail special functions for controlling the Split / Clone action
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_SPLIT_CLONE_ACTION = 68;

  /**
   * B_METADATA_DEF attribute detail special functions for identifying which attributes
   * to be evaluated and cloned to duplicate processing items
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_SPLIT_CLONE_ATTRS = 69;

  /**
   * B_METADATA_DEF attribute detail special functions for identifying which attributes
   * to be hidden and locked for split / clone items which are children of a source item
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_SPLIT_CLONE_DISPLAY_ATTRS = 70;

  /**
   * B_METADATA_DEF attribute detail from Master CIP Profile Format
   *
   * Save the value of this column to be the Master Product Desc for
   * any children generated by a Link
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_MASTER_PRODUCT_DESC = 71;

  /**
   * B_METADATA_DEF attribute detail for Web Pub style maps
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_WEB_PRODUCT_DESC = 72;

  /**
   * B_METADATA_DEF attribute special function specifying which code set to use
   * for the code set name in the B_CODE_SET table  
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_CODE_SET_NAME = 73;

  /**
   * B_METADATA_DEF attribute special function specifying which Option_Type text attribute 
   * is a Variant_Attr_Ind (1, 0, or NULL) and is to be evaluated when processing for
   * Variant Links to build the Variant_Dimension attribute UI widget 
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_OPTION_TYPE_VARIANT_ATTR = 74;

  /**
   * B_METADATA_DEF attribute special function specifying which Option_Type Text attribute 
   * is the displayed admin name generated from the Variant_Attr_Ind (1, 0, or NULL) attribute 
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_OPTION_TYPE_ADMIN_NAME_ATTR = 75;

  /**
   * B_METADATA_DEF attribute special function specifying that the item is to be traced through
   * the processing pipeline to debug in the EPIM logs 
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_WEB_PRODUCT_TRACE = 76;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify which attribute to import and join to the Links
   * repo when processing the DAMLINKS File
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_ALT_TEXT = 81;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify which attribute of the DAM Master
   * file is used to signal the 'default' flag used during publication to DAM
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_LINK_DEFAULT = 82;

  /**
   * B_PROFILE_FORMAT_ATTR special function code to specify which attribute of the DAM Master
   * file is used to signal the 'media type' used to distinguish among image vs application links
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_MASTER_MEDIA_TYPE = 83;

  /**
   * Save the value of this column to be regex rule for
   * any children generated by a Link
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_VARIANT_REGEX_RULE = 84;

  /**
   * Save the value of this column to be regex exclude rule for
   * any children generated by a Link
   */
  public static final long FORMAT_ATTR_SPECIAL_FUNCTION_DAM_VARIANT_REGEX_EXCLUDE_RULE = 85;

	// Special function code paired with its display label
	@SuppressWarnings("serial")
	public final static String[][] FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST = {
		{String.valueOf(0L),		"None" },
		{String.valueOf(31L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.Classification", null, "Category Node Link") },
		{String.valueOf(1L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.seqNumFormatAttr", null, "Sequence Number") },
		{String.valueOf(2L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.hierarchyNodeFormatAttr", null, "Hierarchy Node") },
		{String.valueOf(3L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.hierarchyNameFormatAttr", null, "Hierarchy Name") },
		{String.valueOf(4L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.stausFormatAttr", null, "Status") },
		{String.valueOf(5L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.nameFormatAttr", null, "Name") },
		{String.valueOf(6L),			envMgr.getMessageByLocale("profile.taxonomy.view.config.idFormatAttr", null, "ID") },
		{String.valueOf(7L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.workflowStatusFormatAttr", null, "Workflow Status") },
		{String.valueOf(13L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.extendedAttrNameFormatAttr", null, "Extended Attribute Name") },
		{String.valueOf(14L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.extendedAttrValueFormatAttr", null, "Extended Attribute Value") },
		{String.valueOf(24L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.extendedAttrUnitFormatAttr", null, "Extended Attribute Unit") },
		{String.valueOf(25L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.extendedTaxonomyNodeFormatAttr", null, "Taxonomy Node Link") },
		{String.valueOf(19L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.pubIconLegend", null, "Publication Icon Legend") },
		{String.valueOf(20L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.pubIconAttrName", null, "Publication Icon Attribute Name") },
		{String.valueOf(21L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.pubIconAttrVal", null, "Publication Icon Attribute Value") },
		{String.valueOf(22L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.pubIconOperator", null, "Publication Icon Operator") },
		{String.valueOf(23L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.pubIconFileName", null, "Publication Icon File Name") },
		{String.valueOf(15L), 	envMgr.getMessageByLocale("profile.taxonomy.view.config.pubLogRepoJobIdFormatAttr", null, "Publication Log Job Id") },
		{String.valueOf(16L), 	envMgr.getMessageByLocale("profile.taxonomy.view.config.pubLogRepoJobStatusFormatAttr", null, "Publication Log Job Status") },
		{String.valueOf(17L), 	envMgr.getMessageByLocale("profile.taxonomy.view.config.pubLogRepoOutputTableNameFormatAttr", null, "Publication Log Output Table Name") },
		{String.valueOf(18L), 	envMgr.getMessageByLocale("profile.taxonomy.view.config.pubLogRepoOutputFileNameFormatAttr", null, "Publication Log Output File") },
		{String.valueOf(26L), envMgr.getMessageByLocale("profile.taxonomy.view.config.damLinkDisplayFormatAttr", null, "DAM Link Display")},
		{String.valueOf(27L), envMgr.getMessageByLocale("profile.taxonomy.view.config.isRepeatableAttr", null, "Is Repeatable")},
		{String.valueOf(28L), envMgr.getMessageByLocale("profile.taxonomy.view.config.repeatSeparatorAttr", null, "Repeat Separator")},
		{String.valueOf(30L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dataTypeAttr", null, "Data Type")},		
		{String.valueOf(29L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dataSizeAttr", null, "Data Size")},
		{String.valueOf(32L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.config.key", null, "Key")},
		{String.valueOf(33L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.config.value", null, "Value")},
		{String.valueOf(34L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.config.destFolder", null, "Destination Folder")},
		{String.valueOf(35L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.config.original", null, "Original")},
		{String.valueOf(36L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.variant.variant", null, "Variant")},
		{String.valueOf(37L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.variant.outputPath", null, "Output Path")},
		{String.valueOf(38L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.variant.exportPath", null, "Export Path")},
		{String.valueOf(40L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.variant.imageType", null, "Image Type")},
		{String.valueOf(84L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.variant.regexRule", null, "Regex Rule")},
		{String.valueOf(85L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.variant.regexExcludeRule", null, "Regex Exclude Rule")},		
		{String.valueOf(41L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.master.filePath", null, "File Path")},
		{String.valueOf(42L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.repoName", null, "Repository Name")},
		{String.valueOf(53L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.repoId", null, "Repository Id")},
		{String.valueOf(43L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.pk1", null, "Primary Key 1")},
		{String.valueOf(44L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.pk2", null, "Primary Key 2")},
		{String.valueOf(45L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.pk3", null, "Primary Key 3")},
		{String.valueOf(46L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.pk4", null, "Primary Key 4")},
		{String.valueOf(47L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.pk5", null, "Primary Key 5")},
		{String.valueOf(52L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.caption", null, "Image Caption")},
		{String.valueOf(48L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.context", null, "Image Context")},
		{String.valueOf(49L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.priority", null, "Image Priority")},
		{String.valueOf(81L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.altText", null, "DAM Link Alt Text")},	
		{String.valueOf(82L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.default", null, "DAM Link Default")},
		{String.valueOf(50L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.master.join.attr.in.link", null, "DAM Master Join Id")},
		{String.valueOf(51L), envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.link.master.join.attr.in.master", null, "DAM Master Join Id")},
		{String.valueOf(60L), envMgr.getMessageByLocale("profile.taxonomy.view.config.pub.plan.name", null, "Publish Plan Name")},
		{String.valueOf(61L), envMgr.getMessageByLocale("profile.taxonomy.view.config.pub.plan.context.name", null, "Publish Context Name")},
		{String.valueOf(62L), envMgr.getMessageByLocale("profile.taxonomy.view.config.pub.plan.default.ind", null, "Default Ind")},
		{String.valueOf(63L), envMgr.getMessageByLocale("profile.taxonomy.view.config.pub.plan.script.name", null, "Script Name")},
		{String.valueOf(64L), envMgr.getMessageByLocale("profile.taxonomy.view.config.parent.id", null, "Parent ID")},
		{String.valueOf(65L), envMgr.getMessageByLocale("profile.taxonomy.view.config.pub.plan.script.name", null, "Link Relationship Path")},
		{String.valueOf(66L), envMgr.getMessageByLocale("profile.codeSet.code.name", null, "Code Set Code")},
		{String.valueOf(73L), envMgr.getMessageByLocale("profile.codeSet.name", null, "Code Set Name")},
		
		
		{String.valueOf(67L),				envMgr.getMessageByLocale("profile.taxonomy.view.config.publish", null, "Publish") },
		{String.valueOf(68L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.split.clone.action", null, "Split Clone Action") },
		{String.valueOf(69L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.split.clone.attrs", null, "Split Clone Attrs") },
		{String.valueOf(70L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.split.clone.displayAttrs", null, "Split Clone Display Attrs") },
		{String.valueOf(71L),	envMgr.getMessageByLocale("profile.taxonomy.view.config.master.product.desc", null, "Master Product Description") },
		{String.valueOf(72L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.web.product.desc", null, "WEB Product Description") },
		{String.valueOf(76L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.web.product.trace", null, "WEB Product Trace") },
		{String.valueOf(74L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.option.type.variant.attr", null, "Option Type Variant Attr") },
		{String.valueOf(75L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.option.type.adminName.attr", null, "Option Type admin Name Attr") },
		{String.valueOf(83L),		envMgr.getMessageByLocale("profile.taxonomy.view.config.dam.master.mediaType", null, "DAM Master Media Type") },
	};

  /**
   * Setup key naming the custom class used for repository update all
   */
  public static final String REPOSITORY_UPDATE_ALL_CUSTOM_CLASS_SETUP_KEY = "CustomUpdateAllClass";

  /**
   * Controller mapping root node value for channel creation
   */
  public static final String PUBCONTEXT_MAPPING_ROOT_NODE_VALUE = "root";

  /**
   * B_PUBCONTEXT_MAPPING.taxonomy_location field value indicating
   * the taxonomy owner comes from repository
   */
  public static final int PUBCONTEXT_TAXONOMY_LOCATION_REPOSITORY = 1;

  /**
   * B_PUBCONTEXT_MAPPING.taxonomy_location field value indicating
   * the taxonomy owner comes from a header in the data link
   */
  public static final int PUBCONTEXT_TAXONOMY_LOCATION_ITEM_ATTR = 2;

  /**
   * Decimal format DO NOTHING code
   */
  public static final int FORMAT_ATTR_DECIMAL_FORMAT_NONE = 0;

  /**
   * Decimal format PAD SCALE WITH 0 code
   */
  public static final int FORMAT_ATTR_DECIMAL_FORMAT_SCALE_PAD = 1;

  /**
   * Decimal format DON'T PAD SCALE code
   */
  public static final int FORMAT_ATTR_DECIMAL_FORMAT_NO_SCALE_PAD = 2;

  //////////////////////////////////////////////////////////////////
  public static final int PENDING_REQUEST_RETURN_NO_DETAIL = -1;

  /**
   * Pending request detail return modes: none -1, all 0, by item id 1.
   */
  public static final int PENDING_REQUEST_RETURN_ALL_DETAIL = 0;

  public static final int PENDING_REQUEST_RETURN_DETAIL_BY_ITEMID = 1;

  /**
   * Name of the uuid attribute.
   */
  public static final String ATTRIBUTE_UUID = "uuid";

  /**
   * Name of the DAM Master source table
   */
  public static final String B_DAM_MASTER_SOURCE_NAME = "B_DAM_MASTER_SOURCE";

  /**
   * Name of the id column of the DAM Master source table
   */
  public static final String DAM_MASTER_SOURCE_ID_NAME = "ID";

  /**
   * Name of the DAM Master view
   */
  public static final String DAM_MASTER_VIEW_NAME = "DAM_MASTER";

  /**
   * Name of the Profile that houses all DAM Master information
   */
  public static final String DAM_MASTER_PROFILE_NAME="DAMMaster";

  /**
   * Name of the Profile that houses all DAM Link information
   */
  public static final String DAM_LINK_PROFILE_NAME="DAMLink";

  /**
   * Name of the Profile that houses all DAM Variants information
   */
  public static final String DAM_VARIANTS_PROFILE_NAME="DamVariants";

  /**
   * Name of the Repository that houses all DAM Master information
   */
  public static final String DAM_MASTER_REPO_NAME = "DAMMaster";

  /**
   * Name for the Repository that houses all DAM Link information
   */
  public static final String DAM_LINK_REPO_NAME = "DAMLink";

  /**
   * Name for the Variants Repository
   */
  public static final String DAM_VARIANTS_REPO_NAME = "DAMVariants";

  /**
   * File name of the archive with the objects DAM needs for migration.
   */
  public static final String DAM_REQUIRED_OBJECTS_MIGRATION_FILENAME = 
    "DAMRequiredObjects.zip";

  /**
   * Flag Value for Ignore Taxonomy Field
   */
  public static final int IMPORT_CONFIG_EXTENDED_IMPORT_TYPE_CODE_IGNORE = 0;

  /**
   * Flag Value for importing X columns with the Taxonomy Node in a separate column, where
   * the 'import file' contains 'inclusive' tax nodes
   */
  public static final int IMPORT_CONFIG_EXTENDED_IMPORT_TYPE_CODE_TAX_NODE_SEPARATE_AND_COLS_INCLUSIVE = 1;

  /**
   * Flag Value for importing X columns with the Taxonomy Node in the data, where
   * the 'import file' contains 'inclusive' tax nodes
   */
  public static final int IMPORT_CONFIG_EXTENDED_IMPORT_TYPE_CODE_TAX_NODE_IN_DATA_AND_COLS_INCLUSIVE = 2;

  /**
   * Flag Value for importing X columns with the Taxonomy Node in a separate column, where
   * the 'import file' contains 'exclusive' tax nodes
   */
  public static final int IMPORT_CONFIG_EXTENDED_IMPORT_TYPE_CODE_TAX_NODE_SEPARATE_AND_COLS_EXCLUSIVE = 3;

  /**
   * Flag Value for importing X columns with the Taxonomy Node in the data, where
   * the 'import file' contains 'exclusive' tax nodes
   */
  public static final int IMPORT_CONFIG_EXTENDED_IMPORT_TYPE_CODE_TAX_NODE_IN_DATA_AND_COLS_EXCLUSIVE = 4;

  /**
   * Import type code definition PROCEED importing all source data regardless of import status
   */
  public static final int IMPORT_CONFIG_PROCEED_IMPORTING_ALL_SOURCE_DATA = 0;

  /**
   * Import type code definition PROCEED importing only 'valid' source data 
   */
  public static final int IMPORT_CONFIG_PROCEED_IMPORTING_VALID_SOURCE_DATA = 1;

  /**
   * Import type code definition DO NOT PROCEED importing any source data if any of 
   * the source data contains errors 
   */
  public static final int IMPORT_CONFIG_DO_NOT_PROCEED_WHEN_ANY_ERRORS = 2;

  //
  public static final int IMPORT_CONFIG_TYPE_CODE_STANDARD = 0;

  /**
   * Import configuration kinds: standard 0, temporary 1, clone 5, cascade delete 6, XML 7, sparse
   * 8, category 99, category job 199, XML exchange 200; no constant holds 2 to 4.
   */
  public static final int IMPORT_CONFIG_TYPE_CODE_TEMPORARY = 1;

  public static final int IMPORT_CONFIG_TYPE_CODE_CLONE = 5;

  public static final int IMPORT_CONFIG_TYPE_CODE_CATEGORY = 99;

  public static final int IMPORT_CONFIG_TYPE_CODE_CATEGORY_JOB = 199;

  public static final int IMPORT_CONFIG_TYPE_CODE_CASCADE_DELETE = 6;

  public static final int IMPORT_CONFIG_TYPE_CODE_XML = 7;

  public static final int IMPORT_CONFIG_TYPE_CODE_SPARSE = 8;

  public static final int IMPORT_CONFIG_TYPE_CODE_XML_EXCHANGE = 200;

  //
  public static final String IMPORT_CONFIG_VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY = "VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY";

  /**
   * Keys enabling import file checks: business data, non-key data, column count, required
   * attributes and column data types, then keys for the error-line export, its file name and the
   * proceed option.
   */
  public static final String IMPORT_CONFIG_VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY = "VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY";

  public static final String IMPORT_CONFIG_VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY = "VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY";

  public static final String IMPORT_CONFIG_VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY = "VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY";

  public static final String IMPORT_CONFIG_VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE = "VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE";

  public static final String IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES = "IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES";

  public static final String IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME = "IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME";

  public static final String IMPORT_CONFIG_PROCEED_OPTION = "IMPORT_CONFIG_PROCEED_OPTION";

	/**
	 * State fields for import configurations as literal codes: -112 production state, -111 record
	 * state, -113 workflow state and -109 external session info, per TEXT_SEARCH_ITEM_*, kept in
	 * this order.
	 */
	public static final int[] IMPORT_CONFIG_STATUS_ID_LIST = {
		-112, 
		-111, 
		-113, 
		-109
	};

	/**
	 * The fourteen profile format types in one array, each also a constant below.
	 * getSpecialAttrCodeListByProfileFormatType has a branch for every type here except
	 * DAM_VARIANTS_SIZE, which therefore gets an empty code list.
	 */
	public final static String[] PROFILE_FORMAT_TYPE_CODE_LIST =
		new String[] { "EPIM", "ICON", "DAM_LINK", "DAM_MASTER", "DAM_CONFIG", "DAM_VARIANTS", "DAM_VARIANTS_SIZE", 
				"ENABLE_READY", "EXTENDED_DEF", "EXTENDED_ATTR", "EXTENDED_DATA", "HIERARCHY_CATALOG",
				"PUBLISH_PLAN","CODE_SET_METADATA"
	};

  public static final String PROFILE_FORMAT_TYPE_CODE_EPIM = "EPIM";

  public static final String PROFILE_FORMAT_TYPE_CODE_ICON = "ICON";

  public static final String PROFILE_FORMAT_TYPE_CODE_DAM_LINK = "DAM_LINK";

  public static final String PROFILE_FORMAT_TYPE_CODE_DAM_MASTER = "DAM_MASTER";

  public static final String PROFILE_FORMAT_TYPE_CODE_DAM_VARIANTS = "DAM_VARIANTS";

  public static final String PROFILE_FORMAT_TYPE_CODE_DAM_VARIANTS_SIZE = "DAM_VARIANTS_SIZE";

  public static final String PROFILE_FORMAT_TYPE_CODE_DAM_CONFIG = "DAM_CONFIG";

  public static final String PROFILE_FORMAT_TYPE_CODE_ENABLE_READY = "ENABLE_READY";

  public static final String PROFILE_FORMAT_TYPE_CODE_EXTENDED_DEF = "EXTENDED_DEF";

  public static final String PROFILE_FORMAT_TYPE_CODE_EXTENDED_ATTR = "EXTENDED_ATTR";

  /**
   * The three EXTENDED_* types; getSpecialAttrCodeToLabelMap relabels taxonomy codes for any type
   * starting with EXTENDED_.
   */
  public static final String PROFILE_FORMAT_TYPE_CODE_EXTENDED_DATA = "EXTENDED_DATA";

  public static final String PROFILE_FORMAT_TYPE_CODE_HIERARCHY_CATALOG = "HIERARCHY_CATALOG";

  public static final String PROFILE_FORMAT_TYPE_CODE_PUBLISH_PLAN = "PUBLISH_PLAN";

  public static final String PROFILE_FORMAT_TYPE_CODE_CS_METADATA = "CODE_SET_METADATA";

  /**
   * Domain view attribute use as strings: display only "0", search only "1", both "2".
   */
  public static final String DOMAIN_VIEW_ATTR_DISPLAY_ONLY = "0";

  public static final String DOMAIN_VIEW_ATTR_SEARCH_ONLY = "1";

  public static final String DOMAIN_VIEW_ATTR_SEARCH_AND_DISPLAY = "2";

  /**
   * All taxonomy view will begin with this string, followed by the repository name
   */
  public static final String TAXONOMY_VIEW_NAME_PREFIX = "EPIM_TAXONOMY_PRODUCTS_";

  /**
   * Seeded flags: none 0, locked 1, modifiable but not deletable 2.
   */
  public static final int SEEDED_IND_NONE = 0;

  public static final int SEEDED_IND_LOCKED = 1;

  public static final int SEEDED_IND_MODIFY_NO_DELETE = 2;

  /**
   * Repository code set usage: classification 0, hierarchy 1.
   */
  public static final int REPOSITORY_CODE_SET_CLASSIFICATION = 0;

  public static final int REPOSITORY_CODE_SET_HIERARCHY = 1;

  /**
   * Attribute group type names Dynamic, LinkRelationship and Variant.
   */
  public static final String ATTR_GROUP_TYPE_DYNAMIC = "Dynamic";

  public static final String ATTR_GROUP_TYPE_LINK_REL = "LinkRelationship";

  public static final String ATTR_GROUP_TYPE_VARIANT = "Variant";

  /**
   * Repo promote parameter keys in camel case, for the configuration, staging and production
   * repositories, saved set, item type, saved search, logging and validation level.
   */
  public static final String REPO_PROMOTE_CONFIG_NAME = "repoPromoteConfigName";

  public static final String REPO_PROMOTE_STAGING_REPO_NAME = "repoPromoteStagingRepoName";

  public static final String REPO_PROMOTE_STAGING_REPO_ID = "repoPromoteStagingRepoId";

  public static final String REPO_PROMOTE_PROD_REPO_NAME = "repoPromotePRODRepoName";

  public static final String REPO_PROMOTE_PROD_REPO_ID = "repoPromotePRODRepoId";

  public static final String REPO_PROMOTE_STAGING_SAVED_SET_NAME = "repoPromoteStagingSavedSetName";

  public static final String REPO_PROMOTE_STAGING_SAVED_SET_IS_TEMP = "repoPromoteStagingSavedSetIsTemp";

  public static final String REPO_PROMOTE_ITEM_TYPE = "repoPromoteItemType";

  public static final String REPO_PROMOTE_TEXT_SEARCH_CONFIG_TAGNAME = "repoPromoteTSC";

  public static final String REPO_PROMOTE_SEARCH_CONFIG_OP_TAGNAME = "repoPromoteTSCOP";

  public static final String REPO_PROMOTE_TEXT_SEARCH_CONFIG_ATTR_VALUES_TAGNAME = "repoPromoteTSCAttrVal";

  public static final String REPO_PROMOTE_DO_LOG_FILE_WRITE = "repoPromoteDoLogFileWrite";

  public static final String REPO_PROMOTE_VALIDATE_AT_LEVEL = "repoPromoteValidateAtLevel";

  /**
   * Name of the temporary table for old item validation levels during promotion.
   */
  public static final String REPO_PROMOTE_OLD_ITEM_VALIDATION_LEVEL_TABLE_NAME = "RepoPromoteTempValLevel";

  /**
   * Which saved-set items a promotion takes, as digit strings: all "0", valid "1", valid or
   * warning "2"; the label key list below pairs the same strings with message keys.
   */
  public static final String REPO_PROMOTE_ALL_ITEMS_OF_SAVED_SET = "0";

  public static final String REPO_PROMOTE_VALID_ITEMS_OF_SAVED_SET = "1";

  public static final String REPO_PROMOTE_VALID_OR_WARNING_ITEMS_OF_SAVED_SET = "2";

	public final static String[][] REPO_PROMOTE_ITEM_TYPE_CODE_LABEL_KEY_LIST = {
		{"0" , "setup.repoPromote.promoteItemType.0.label"},
		{"1" , "setup.repoPromote.promoteItemType.1.label"},
		{"2" , "setup.repoPromote.promoteItemType.2.label"},
	};

  /**
   * Staging/production indicator: none 0, staging 1, production 2, pre-staging 3;
   * getStagingProductionName labels 1 to 3.
   */
  public static final int STAGING_PRODUCTION_IND_NONE = 0;

  public static final int STAGING_PRODUCTION_IND_STAGING = 1;

  public static final int STAGING_PRODUCTION_IND_PRODUCTION = 2;

  public static final int STAGING_PRODUCTION_IND_PRE_STAGING = 3;

  //
  public static final String SYNC_REPO_REPLACEMENT_OLD_TABLE_PREFIX = "EPIM_SYNC_OLD_DATA_";

  /**
   * Table name prefixes for old and new data during sync repository replacement.
   */
  public static final String SYNC_REPO_REPLACEMENT_NEW_TABLE_PREFIX = "EPIM_SYNC_NEW_DATA_";

  // Type to identify attributes
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PROFILE_ATTR = 0;

  /**
   * Publication XML column types 0 to 3: profile attribute, image attribute, image caption and
   * item state.
   */
  public static final int PUB_XML_ATTR_COLUMN_TYPE_IMAGE_ATTR = 1;

  public static final int PUB_XML_ATTR_COLUMN_TYPE_IMAGE_CAPTION = 2;

  public static final int PUB_XML_ATTR_COLUMN_TYPE_ITEM_STATE = 3;

	/**
	 * The four column type codes 0 to 3 as Long values, filled by a static block near the end.
	 * HashSet.contains uses equals and a Long never equals an Integer, so contains with an int
	 * literal, boxed to Integer, is false; pass 0L or a Long.
	 */
	public static HashSet<Long> PUB_XML_ATTR_COLUMN_TYPE_HASHSET = new HashSet<Long>();

  // Type to identify attributes
  public static final int PUB_XML_ATTR_TYPE_ATTR = 0;

  /**
   * Publication XML attribute types 0 to 3: attribute, taxonomy description, owner and property.
   */
  public static final int PUB_XML_ATTR_TYPE_TAX_DESC = 1;

  public static final int PUB_XML_ATTR_TYPE_TAX_OWNER = 2;

  public static final int PUB_XML_ATTR_TYPE_TAX_PROP = 3;

	/**
	 * Same codes 0 to 3 as Long values for the attribute types; the Long rule from the column-type
	 * set applies.
	 */
	public static HashSet<Long> PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET = new HashSet<Long>();

  /**
   * Text forms code, description, owner and property for the taxonomy attribute types.
   */
  public static final String PUB_ATTR_TYPE_TAX_CODE_STR = "code";

  public static final String PUB_ATTR_TYPE_TAX_DESC_STR = "description";

  public static final String PUB_ATTR_TYPE_TAX_OWNER_STR = "owner";

  public static final String PUB_ATTR_TYPE_TAX_PROP_STR = "property";

  // 
  public static final int PUB_CONTEXT_ALIAS_FORMAT_NONE = 0;

  /**
   * Alias placement for publication contexts: none 0, prefix 1, suffix 2.
   */
  public static final int PUB_CONTEXT_ALIAS_FORMAT_PREFIX  = 1;

  public static final int PUB_CONTEXT_ALIAS_FORMAT_SUFFIX = 2;

  //
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_BANNER = 10;

  /**
   * Preview column types 10 to 19: main banner, headers, image, description, bullets, footnote and
   * three table columns.
   */
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_LEFT_HEADER = 11;

  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_RIGHT_HEADER = 12;

  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_IMAGE = 13;

  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_DESCRIPTION = 14;

  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_BULLET_TEXT = 15;

  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_FOOTNOTE = 16;

  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_TABLE_COL_1 = 17;

  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_TABLE_COL_2 = 18;

  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_TABLE_COL_LAST = 19;

  //
  public static final int STYLE_MAP_GROUP_EXPORT_GROUP_TYPE = 0;

  /**
   * Style map group kinds: export 0, publication 1, preview 2.
   */
  public static final int STYLE_MAP_GROUP_PUBLICATION_GROUP_TYPE = 1;

  public static final int STYLE_MAP_GROUP_PREVIEW_GROUP_TYPE = 2;

	/**
	 * Preview column codes 10 to 19 paired with element names, code first, written as literal
	 * numbers equal to PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_*.
	 */
	public static final String[][] PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST = {
			{String.valueOf(10),	"Banner" },
			{String.valueOf(11), "LeftHeader" },
			{String.valueOf(12),	"RightHeader" },
			{String.valueOf(13), "Image_URL" },
			{String.valueOf(14),	"MainText" },
			{String.valueOf(15), "BulletText" },
			{String.valueOf(16), 	"Footer" },
			{String.valueOf(17), 	"TABLE_COL_1" },
			{String.valueOf(18), 	"TABLE_COL_2" },
			{String.valueOf(19), 	"TABLE_COL_LAST" }
		};

  /**
   * Sequence value to prevent updates through the UI or any other means
   */
  public static final int FORMAT_ATTR_SEQ_GEN_IND_PREVENT_UPDATE_AND_MUST_BE_SYSTEM_GENERATED = -1;

  /**
   * Capability codes for navigator entries and screens, 1 to 55 with no constant at 53; headers
   * and their entries share one numbering.
   */
  public static final int EPIM_CAPABILITIES_NAVIGATOR_CONTENT_HEADER = 1;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_FOLDERS_HEADER = 2;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_REPOSITORY_GROUPS = 3;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_CODE_SET_GROUPS = 4;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_TAXONOMY_GROUPS = 5;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_HIERARCHY_GROUPS = 6;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_STYLE_MAP_GROUPS = 7;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_EXPORT_TEMPLATE_GROUPS = 8;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_MEDIA_GROUPS = 9;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_MODEL_HEADER = 10;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_REPOSITORIES = 11;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_PROFILES = 12;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_COMMON_ATTRS = 13;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_SEQUENCES = 14;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_EXT_DEF_CONFIG = 15;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_MANAGE_REPO_PARTNER = 16;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_PROMOTION_CONFIG = 17;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_DATA_HEADER = 18;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_DATA_SOURCES = 19;

  public static final int EPIM_CAPABILITIES_NAVIGATOR_FILE_DEFINITIONS = 20;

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
     * Capability type codes 1 to 4.
     */
    static public final int EPIM_CAPABILITIES_TYPE_01 = 1;

    static public final int EPIM_CAPABILITIES_TYPE_02 = 2;

    static public final int EPIM_CAPABILITIES_TYPE_03 = 3;

    static public final int EPIM_CAPABILITIES_TYPE_EW2020 = 4;

    /**
     * Marker text |D|E|L| for deleted code values.
     */
    static public final String CODESET_DELETED_CODE_VAL_MARK = "|D|E|L|";

    // these values are bitwise mixed to get the final value of some field
    public static final int LINK_GENERAL_DISPLAY_FOR_USER_PREF = 0x0001;

    /**
     * Display target flags, each a separate bit: user preference 1, search 2, import 4, export 8,
     * report 16. FOR_ALL, 0x1f, is 31, the OR of all five, so (value &
     * LINK_GENERAL_DISPLAY_FOR_EXPORT) != 0 tests one target.
     */
    public static final int LINK_GENERAL_DISPLAY_FOR_SEARCH    = 0x0002;

    public static final int LINK_GENERAL_DISPLAY_FOR_IMPORT    = 0x0004;

    public static final int LINK_GENERAL_DISPLAY_FOR_EXPORT    = 0x0008;

    public static final int LINK_GENERAL_DISPLAY_FOR_REPORT    = 0x0010; 

    public static final int LINK_GENERAL_DISPLAY_FOR_ALL       = 0x001f; 

    /**
     * User preference type for export and import templates, 1.
     */
    public static final long USER_PREF_TYPE_CODE_EXPORT_IMPORT_TEMPLATE = 1;

    /**
     * Linked attribute label order: link name first 1, attribute name first 2.
     */
    public static final int LINKED_ATTR_DISPLAY_LINK_NAME_FIRST = 1;

    public static final int LINKED_ATTR_DISPLAY_ATTR_NAME_FIRST = 2;

    // Behavior in cloning when copying or not of attribute value is specified
    public static final int CLONE_BEHAVIOR_DO_NOT_COPY_ATTR_VALUE = 0;

    /**
     * Clone behaviour per attribute: do not copy the value 0, copy it 1.
     */
    public static final int CLONE_BEHAVIOR_COPY_ATTR_VALUE = 1;

	/* ============= 
	   Rule Operation 
	   ============= */  
	public static final int RULE_OPERATION_BEFORE_OPEN = 0x0001; 

	/**
	 * Rule trigger flags on separate bits 1, 2, 4 and 8, so one rule can carry several, e.g.
	 * BEFORE_OPEN | BEFORE_SAVE is 9.
	 */
	public static final int RULE_OPERATION_AFTER_SAVE  = 0x0002;

	public static final int RULE_OPERATION_JOB         = 0x0004;     

	public static final int RULE_OPERATION_BEFORE_SAVE = 0x0008;  

	/* ============================== 
	   generate item variant properties
	   ============================== */     
	static public final String GENERATE_ITEM_VARIANT_JOB_ADDITIONAL_ATTR_COUNT = "A_ATTR_COUNT";

	/**
	 * Variant generation keys: A_ATTR_COUNT, and prefixes ending in an underscore that take an
	 * index, A_ATTR_K_ plus 0 giving A_ATTR_K_0.
	 */
	static public final String GENERATE_ITEM_VARIANT_JOB_ADDITIONAL_ATTR_KEY_PREFIX = "A_ATTR_K_";

	static public final String GENERATE_ITEM_VARIANT_JOB_ADDITIONAL_ATTR_VAL_PREFIX = "A_ATTR_V_"; 

	static public final String GENERATE_ITEM_VARIANT_JOB_VALIDATE_FLAG = "VALIDATE_FLAG";	

    /* ============= 
       API data cache 
       ============= */     
    static public final String API_DATA_CACHE_OBJ_NAME_CODE_SET               = "CODE_SET"; 

    /**
     * API data cache object names for code sets, category attribute associations and client
     * profiles.
     */
    static public final String API_DATA_CACHE_OBJ_NAME_CATEGORY_ATTR_ASSOC    = "CATEGORY_ATTR_ASSOC";   

    static public final String API_DATA_CACHE_OBJ_NAME_PROFILE_ON_CLIENT      = "PROFILE_ON_CLIENT";    

    static public final String API_DATA_CACHE_ALL_ON_CLIENT       = "ALL_ON_CLIENT";    

    /**
     * Largest column size, 1022, as a long.
     */
    static public final long DB_TABLE_COLUMN_MAX_SIZE = 1022;

    /* ========================================================== 
	   ObjectLanguage- messages and attributes export and import
	   ========================================================== */ 
	static public final String OBJ_LANGUAGE_COL_NAME_ENTITY_TYPE = "Entity Type";

	/**
	 * Column names of the object language export; OBJ_LANGUAGE_OUTPUT_HEADER_LIST repeats the
	 * first four, without Message Key.
	 */
	static public final String OBJ_LANGUAGE_COL_NAME_ENTITY_NAME = "Entity Name";

	static public final String OBJ_LANGUAGE_COL_NAME_FIELD_NAME = "Field Name";

	static public final String OBJ_LANGUAGE_COL_NAME_UUID = "UUID";

	static public final String OBJ_LANGUAGE_COL_NAME_MSG_KEY = "Message Key";

	/**
	 * Object type name for messages in multi-language export.
	 */
	static public final String MULTI_LANGUAGE_EXPORT_OBJ_TYPE_MSG = "Messages";  

	// Export VS of Object and Language Data
	public static String[] OBJ_LANGUAGE_OUTPUT_HEADER_LIST = {
			"Entity Type",
			"Entity Name",
			"Field Name",
			"UUID"
	};

	/**
	 * XML names for object language data: root Doc and fields Name, Desc, TabName and Title;
	 * OBJ_LANGUAGE_KEY_TAG_MAP maps entity keys to the last four.
	 */
	static public final String OBJ_LANGUAGE_ROOT_NAME = "Doc";

	static public final String OBJ_LANGUAGE_KEY_NAME = "Name";

	static public final String OBJ_LANGUAGE_KEY_DESC = "Desc";

	static public final String OBJ_LANGUAGE_KEY_TABNAME = "TabName";

	static public final String OBJ_LANGUAGE_KEY_TITLE = "Title";

	/**
	 * Suffix _LANGUAGES appended to names for language data.
	 */
	static public final String LANGUAGES_EXTENSION = "_LANGUAGES";

	/**
	 * Map of entity key and export XML tag. Only following keys are supported:
	 * 		name
	 * 		description
	 * 		tabName
	 * 		title
	 */
	public static HashMap<String,String> OBJ_LANGUAGE_KEY_TAG_MAP = new HashMap<String,String>();

	/**
	 * Built on the first call to getObjLanguageTranslatedAttrMap and reused after that; null until
	 * then, so code reading the field directly instead of calling the getter can see null.
	 */
	public static HashMap<String,LinkedHashMap<String,String>> OBJ_LANGUAGE_TRANSLATED_ATTR_MAP = null;

    /* ===================================/ 
	   Job_control_code
	   ================================= */
	public static final long JOB_CONTROL_CODE_PROCESS_ONLY_IF_DEPENDENT_JOB_COMPLETES = 0;  

	/**
	 * When a dependent job starts: only if the earlier one completes 0, on completion or error 1,
	 * on completion or abort 2, always 3.
	 */
	public static final long JOB_CONTROL_CODE_PROCESS_IF_DEPENDENT_JOB_COMPLETES_OR_ERRORS = 1;

	public static final long JOB_CONTROL_CODE_PROCESS_IF_DEPENDENT_JOB_COMPLETES_OR_ABORTS = 2;  

	public static final long JOB_CONTROL_CODE_ALWAYS_START_JOB_AFTER_DEPENDENT_JOB = 3; 	

	// for web product action code
	public static final String WEB_PRODUCT_ACTION_CLONE = "CLONE";

	/**
	 * Web product actions CLONE and SPLIT.
	 */
	public static final String WEB_PRODUCT_ACTION_SPLIT = "SPLIT";

	/* =========================================
	   Elastic Search Server Properties Indexers
	   ========================================= */
    public static final String PROPERTY_ELASTIC_SEARCH_ENABLED = "ELASTIC_SEARCH_ENABLED";

    /**
     * Server property names for Elasticsearch: enabled flag, cluster name, host name and
     * population interval.
     */
    public static final String PROPERTY_ELASTIC_SEARCH_CLUSTERNAME = "ELASTIC_SEARCH_CLUSTERNAME";

    public static final String PROPERTY_ELASTIC_SEARCH_HOSTNAME = "ELASTIC_SEARCH_HOSTNAME";

    public static final String PROPERTY_ELASTIC_SEARCH_POP_INTERVAL = "ELASTIC_SEARCH_POPULATION_INTERVAL";

	/**
	 * Default row delimiter, the newline character; public and not final.
	 */
	public static char DEFAULT_ROW_DELIMITER = '\n';

	/* ============================================================ 
	   server property name for include children records in search 
	   ============================================================ */
	public static final String SERVER_PROPERTY_RECORD_HIERARCHY_INCLUDE_CHILDREN_SEARCH_ENABLED = "RECORD_HIERARCHY_INCLUDE_CHILDREN_SEARCH_ENABLED";

    // server property name for show 'Pending Requets' tab
	public static final String SERVER_PROPERTY_PENDING_REQUEST_TAB_IND = "PENDING_REQUEST_TAB_IND";	

	// Jason format for API
	public static final String JSON_DATA_FORMAT_CELL = "cell";

	/**
	 * JSON keys cell and id used in API data.
	 */
	public static final String JSON_DATA_FORMAT_ID = "id";

	// server property for Website Product Generation in Custom Processing
    public static final String PROPERTY_WEB_PROD_GEN_FUNC_TYPE = "WEB_PROD_GEN_FUNC_TYPE";

    /**
     * Property names for web product generation type and the clone limit; the three type values
     * None, CloneOnly and CloneSplit follow, with their message keys in the list below.
     */
    public static final String PROPERTY_WEB_PROD_GEN_FUNC_CLONE_MAX_COUNT = "WEB_PROD_GEN_FUNC_CLONE_MAX_COUNT";

    public static final String WEB_PROD_GEN_FUNC_TYPE_NONE = "None";

    public static final String WEB_PROD_GEN_FUNC_TYPE_CLONE_ONLY = "CloneOnly";  

    public static final String WEB_PROD_GEN_FUNC_TYPE_CLONE_SPLIT = "CloneSplit";

	public static final String[][] WEB_PROD_GEN_FUNC_TYPE_CODE_KEY_LIST = {
		{"None" , "webDataGenerate.type.none"},
		{"CloneOnly" , "webDataGenerate.type.cloneOnly"},
		{"CloneSplit", "webDataGenerate.type.cloneSplit"}
	};

	/**
	 * XML utilities
	 */
	public static String XML_TAG_REPOSITORYS = "repositories";

	/**
	 * XML tag names, public and not final; XML_TAG_REPOSITORYS is "repositories" and
	 * XML_TAG_REPOSITORY the short "repo".
	 */
	public static String XML_TAG_REPOSITORY = "repo";

	public static String XML_TAG_DYN_ATTR = "dybAttr";

	public static String XML_TAG_LINKS = "links";

	public static String XML_TAG_LINK = "link";

	public static String XML_TAG_PROFILE = "profile";

	public static String XML_TAG_DATA_MODEL = "dataModel";

	public static String XML_TAG_ID = "id";

	public static String XML_TAG_PARENT_ID = "parentId";

	public static String XML_TAG_PK = "pk";

	public static String XML_TAG_SEQUENCE_PIM = "sequencePim";

	public static String XML_TAG_PRINT_HIERARCHY = "printHierarchy";

	public static String XML_TAG_SORT = "sort";

	public static String XML_TAG_NAME = "name";

	public static String XML_TAG_LANGUAGES = "language";

	public static String XML_TAG_LANG = "lang";

	public static String XML_TAG_LANG_EXT = "ext";

	public static String XML_TAG_MULTI_LANG = "mLang";

	public static String XML_TAG_VALUE = "value";

	public static String XML_TAG_DESC = "desc";

	public static String XML_TAG_VARIANTS = "variants";

	public static String XML_TAG_DEFAULT = "default";

	//code set file import/export types
	public static String[] CODE_SET_EXPORT_FILE_TYPE_LIST = {
		FILE_TYPE_CSV,
		FILE_TYPE_XLS,
		FILE_TYPE_XLSX,
	};

	//code set hierarchy report export types
	public static String[] CODE_SET_HIER_REPORT_FILE_TYPE_LIST = {
		FILE_TYPE_XLS,
		FILE_TYPE_XLSX
	};

	//code set hierarchy codes report export types
	public static String[] CODE_SET_HIER_CODES_REPORT_FILE_TYPE_LIST = {
		FILE_TYPE_XLS,
		FILE_TYPE_XLSX
	};

	//code set import csv delimiters
	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_COMMA = "COMMA";

	/**
	 * Code set CSV delimiter names COMMA, PIPE, TAB and TILDA, collected in the list below.
	 */
	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_PIPE = "PIPE";

	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_TAB = "TAB";

	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_TILDA = "TILDA";

	/**
	 * The four delimiter names in the order comma, pipe, tab, tilda.
	 */
	public static String[] CODE_SET_IMPORT_CSV_FILE_DELIMITER_LIST = {
		CODE_SET_IMPORT_CSV_FILE_DELIMITER_COMMA,
		CODE_SET_IMPORT_CSV_FILE_DELIMITER_PIPE,
		CODE_SET_IMPORT_CSV_FILE_DELIMITER_TAB,
		CODE_SET_IMPORT_CSV_FILE_DELIMITER_TILDA
	};

	//code set import types
	public static String CODE_SET_IMPORT_TYPE_PIM_LOAD = "PIMLoad";

	/**
	 * Assigned in a static block near the end of the class, not here. Until that block runs during
	 * class loading they are null, so no field initializer placed before the block may read them.
	 */
	public static String CODE_SET_IMPORT_TYPE_PIM_HIER;

	public static String CODE_SET_IMPORT_TYPE_PIM_HIER_WITH_CODES;

	public static String[] CODE_SET_IMPORT_TYPE_LIST;

    /**
     * Call-out property types, also assigned in the late static block.
     */
    public static String CALL_OUT_PROPERTY_TYPE_VALIDATION;

    public static String CALL_OUT_PROPERTY_TYPE_PRESAVE;  

	/**
	 * Export template file types, assigned in the late static block.
	 */
	public static String[] EXP_TEMPLATE_EXPORT_FILE_TYPE_LIST;

	public static String[] EXP_TEMPLATE_IMPORT_FILE_TYPE_LIST;   

 	/**
 	 * Link attribute group key, tab field delimiter and default tab name, assigned in the late
 	 * static block.
 	 */
 	public static String IMPORT_EXPORT_LINK_ATTR_GROUP_KEY;

 	public static String ATTR_GROUP_TAB_FIELD_DELIM;

	public static String DEF_ATTR_TAB_NAME; 

	/**
	 * Migration object type display names, assigned in the late static block and used by
	 * getMigrationObjTypeName and getMigrationObjTypeSet.
	 */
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

	/**
	 * Entity names for taxonomies and hierarchies and their types in migration.
	 */
	public static final String MIGRATION_TAXONOMY_ENTITY_NAME = "Taxonomy";

	public static final String MIGRATION_TAXONOMY_TYPE_ENTITY_NAME = "TaxonomyType"; 

	public static final String MIGRATION_HIERARCHY_ENTITY_NAME = "Hierarchy";

	public static final String MIGRATION_HIERARCHY_TYPE_ENTITY_NAME = "HierarchyType";  

    /** Export template link relationship tree level limit */
    private static Long EXPORT_TEMPLATE_LINK_THRESHOLD;

    /** Import template link relationship tree level limit */
    private static Long IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD;

    /**
     * Cached flags for exclusive validation and promote runs; null means not loaded, and
     * clearCachedConstants sets them back to null.
     */
    private static Long VALIDATION_JOB_RUN_EXCLUSIVE_IND;

	private static Long PROMOTE_JOB_RUN_EXCLUSIVE_IND; 	 

    /**
     * Bit flag 1 marking a link display attribute as available to update-all.
     */
    public static final int LINK_DISPLAY_ATTR_ACC_MASK_UPDATE_ALL = 0x0001;

    /* ============================ 
       For Code set detail Export/Import formatter list
       ============================ */ 
    public static final String CODESET_IMPORT_EXPORT_DETAIL_LANGINFO_FORMAT_XML = "XML";

    /**
     * Formats for language information in code set detail export and import: XML or split columns.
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

    /**
     * External handler values: "True", "False", "" for none, and "0" and "1".
     */
    public static final String EXTERNAL_HANDLER_TYPE_FALSE = "False";

    public static final String EXTERNAL_HANDLER_NONE = "";

    public static final String EXTERNAL_HANDLER_TYPE_ZERO = "0";

    public static final String EXTERNAL_HANDLER_TYPE_ONE = "1";   

    /** Event custom pre-save function server property settings */
    private static String SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED;

    /**
     * Pre-save event function state: three property names, set in the late static block, then a
     * cached enabled flag, class name, all-repositories flag and repository name map, which
     * loadEventCustomPreSaveFuncConfig fills.
     */
    private static String SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS;

    private static String SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_LIST;

    /**
     * Null means not loaded yet; after loading it holds 1 or 0 until clearCachedConstants resets
     * it.
     */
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

	/**
	 * Short JSON exchange keys. Some repeat: METADATA_ATTR_ID and METADATA_ASSOC_GROUP_ID are both
	 * "id", METADATA_SIZE and DATA_SIZE "s", METADATA_TYPE and DATA_STATE "t", METADATA_LINK_REL
	 * and DATA_LINK "l", METADATA_NAME and DATA_NAME "n", so a reader tells them apart only by the
	 * object they sit in.
	 */
	public static final String JSON_EXCHANGE_TAG_METADATA_ATTR = "at";

	public static final String JSON_EXCHANGE_TAG_METADATA_LINK = "lk";

	public static final String JSON_EXCHANGE_TAG_METADATA_ASSOC_GROUP = "g";

	public static final String JSON_EXCHANGE_TAG_METADATA_ASSOC_GROUP_ID = "id";

	public static final String JSON_EXCHANGE_TAG_METADATA_LINK_REL = "l";

	public static final String JSON_EXCHANGE_TAG_METADATA_REPO = "rn";

	public static final String JSON_EXCHANGE_TAG_METADATA_REPO_ID = "rid";

	public static final String JSON_EXCHANGE_TAG_METADATA_TYPE = "t";

	public static final String JSON_EXCHANGE_TAG_METADATA_SIZE = "s";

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
	 * Keys for exchange data records: record, size, state, data, category data, group, error,
	 * message, code, link, name, value and category metadata.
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

	/**
	 * Key Sender_UID for the sender identifier.
	 */
	public static final String JSON_EXCHANGE_TAG_SENDER_UID = "Sender_UID";

	/* ============================================================================= 
	   For JSON request
	   ============================================================================= */
	public static final String MAIN_FOOTNOTE    = "MAIN_FOOTNOTE";

	/**
	 * JSON request keys; the TABLE_COL_* strings equal the names in
	 * PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST.
	 */
	public static final String TABLE_COL_1      = "TABLE_COL_1";

	public static final String TABLE_COL_2      = "TABLE_COL_2";

	public static final String TABLE_COL_LAST   = "TABLE_COL_LAST";
    
    /**
     * Builds a new map from publication context code to display label on every call. As a
     * LinkedHashMap it iterates in insertion order, so the CSV kinds come first and Validation,
     * Preview and JSON last, whatever their numbers. All thirteen PUBLICATION_CONTEXT_CODE_TYPE_*
     * codes get a label, and the labels are fixed English text.
     */
    public static LinkedHashMap<Long, String> getPubContextTypeHash() {
    	LinkedHashMap<Long, String> typeHash = new LinkedHashMap<Long, String>();
    	// The int constants are cast to long so they box to Long keys; lookups must use a Long
    	// such as 3L, because get with an Integer finds nothing.
    	typeHash.put((long) EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_SPLIT_CSV, "CSV");
    	// SPLIT_CSV (3) shows as plain CSV while REGULAR_CSV (2) shows as Mapped CSV.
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

    // transform the file type name into a number; unknown or empty names map to Excel
    public static int getFileFormatByName(String strFmt)
    {
        // Null or empty input returns 1, the Excel code, the same as an unrecognized name, so "",
        // "excel" and "Word" all give 1. Matching ignores case but not spaces: " CSV" with a
        // leading space is not trimmed and also gives 1.
        if (strFmt == null || strFmt.length() == 0)
        {
            return 1;
        }
        if("CSV".equalsIgnoreCase(strFmt))
        {
            // The returned numbers equal EXPORT_OUTPUT_FORMAT_*; for example "tab delimited"
            // returns 5, EXPORT_OUTPUT_FORMAT_TAB.
            return 0;
        } // if "CSV".equalsIgnoreCase(strFmt)
        else if("Excel".equalsIgnoreCase(strFmt))
        {
            return 1;
        } // else if("Excel".equalsIgnoreCase(strFmt))
        else if("XML".equalsIgnoreCase(strFmt))
        {
            return 2;
        } // else if("XML".equalsIgnoreCase(strFmt))
        else if("DB".equalsIgnoreCase(strFmt))
        {
            return 3;
        } // else if("DB".equalsIgnoreCase(strFmt))
        else if("Excel 2007".equalsIgnoreCase(strFmt))
        {
            return 4;
        } // else if("Excel 2007".equalsIgnoreCase(strFmt))
        else if("Excel 2007 with Format".equalsIgnoreCase(strFmt))
        {
            // Tested by full equality, so "Excel 2007 with Format" is not caught by the shorter
            // "Excel 2007" branch above and returns 8.
            return 8;
        } // else if("Excel 2007 with Format".equalsIgnoreCase(strFmt))
        else if("Tab Delimited".equalsIgnoreCase(strFmt))
        {
            return 5;
        } // else if("Tab Delimited".equalsIgnoreCase(strFmt))
        else if("Pipe Delimited".equalsIgnoreCase(strFmt))
        {
            return 6;
        } // else if("Pipe Delimited".equalsIgnoreCase(strFmt))
        else if("Tilda  Delimited".equalsIgnoreCase(strFmt))
        {
            // Needs two spaces between Tilda and Delimited, the same text as
            // EXPORT_OUTPUT_TILDA_STR.
            return 7;
        } // else if("Tilda  Delimited".equalsIgnoreCase(strFmt))
        else if("JSON".equalsIgnoreCase(strFmt))
        {
            return 9;
        } // else if("JSON".equalsIgnoreCase(strFmt))
        else
        {
            return 1;
        } // else
    }

    // unknown or empty names map to DEFAULT
    public static int getEncodingByName(String strEncoding)
    {
        // Null or empty input gives 0, the DEFAULT encoding.
        if (strEncoding == null || strEncoding.length() == 0)
        {
            return 0;
        }
        // The branches are ordered differently from the codes, but each returns the index of its
        // name in EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID; "utf-16be" returns 3.
        if("WINDOWS-1251".equalsIgnoreCase(strEncoding))
        {
            return 6;
        } // if("WINDOWS-1251".equalsIgnoreCase(strEncoding))
        else if("ISO-8859-1".equalsIgnoreCase(strEncoding))
        {
            return 7;
        } // else if("ISO-8859-1".equalsIgnoreCase(strEncoding))
        else if("UTF-8".equalsIgnoreCase(strEncoding))
        {
            return 1;
        } // else if("UTF-8".equalsIgnoreCase(strEncoding))
        else if("UTF-16".equalsIgnoreCase(strEncoding))
        {
            return 2;
        } // else if("UTF-16".equalsIgnoreCase(strEncoding))
        else if("UTF-16BE".equalsIgnoreCase(strEncoding))
        {
            return 3;
        } // else if("UTF-16BE".equalsIgnoreCase(strEncoding))
        else if("UTF-16LE".equalsIgnoreCase(strEncoding))
        {
            return 4;
        } // else if("UTF-16LE".equalsIgnoreCase(strEncoding))
        else if("US-ASCII".equalsIgnoreCase(strEncoding))
        {
            return 5;
        } // else if("US-ASCII".equalsIgnoreCase(strEncoding))
        else if("MacRoman".equalsIgnoreCase(strEncoding))
        {
            return 8;
        } // else if("MacRoman".equalsIgnoreCase(strEncoding))
        else
        {
            // Unknown names and the literal "DEFAULT" both return 0, since DEFAULT has no branch
            // of its own.
            return 0;
        } // else
    }

  public static HashSet<Integer> getCodeSetTypeHashSet()
    {

      // A fresh set on each call, so callers may change it freely; it holds the four
      // CODE_SET_TYPE_* codes as Integer, so contains needs an int or Integer, not a Long.
      HashSet<Integer> retSet = new HashSet<Integer>();
      retSet.add(CODE_SET_TYPE_CODE_SET);
      retSet.add(CODE_SET_TYPE_HIERARCHY);
      retSet.add(CODE_SET_TYPE_ALL);
      retSet.add(CODE_SET_TYPE_TAXONOMY);
      return retSet;

    }

  public static String getCodeSetHierachyIndStr(int ind)
  {
    // Labels for hierarchy indicators 0 to 3, looked up on each call with no session; any other
    // value returns the empty string rather than null.
    switch (ind)
    {
      case 0: return envMgr.getMessageByLocale("codeSet.title.edit.hierachyind.0", null);
      case 1: return envMgr.getMessageByLocale("codeSet.title.edit.hierachyind.1", null);
      case 2: return envMgr.getMessageByLocale("codeSet.title.edit.hierachyind.2", null);
      case 3: return envMgr.getMessageByLocale("codeSet.title.edit.hierachyind.3", null);
      default: return "";
    }
  }

	/** static method for valid data types **/
	public static HashSet<String> getValidAttrDataTypeSet(){
	    
		// Data types accepted as valid: eight of the ATTR_DATA_TYPE_* names. NVARCHAR, DATETIME,
		// SMALLINT, MEDIA and TEXT are declared above but left out, so contains("TEXT") is false;
		// a new set is built on each call.
		HashSet<String> typeSet = new HashSet<String>();
		typeSet.add(ATTR_DATA_TYPE_INTEGER);
		typeSet.add(ATTR_DATA_TYPE_DECIMAL);
		typeSet.add(ATTR_DATA_TYPE_VARCHAR);
		typeSet.add(ATTR_DATA_TYPE_DATE);
		typeSet.add(ATTR_DATA_TYPE_TIMESTAMP);
		typeSet.add(ATTR_DATA_TYPE_BIGINT);
		typeSet.add(ATTR_DATA_TYPE_BOOLEAN);
		typeSet.add(ATTR_DATA_TYPE_CURRENCY);
	
		return typeSet;
    }

	public static String getCustomWidgetTypeStr(int customWidgetInd){
		// This starting value is replaced on every path, since the default branch assigns too, so
		// the result is always a looked-up label.
		String ret = "custom";

		// Each case uses the message key and fallback of its CUSTOM_WIDGET_TYPE_LIST row, except
		// the four drop-down and custom control cases, whose fallback texts differ, for example
		// "Table List Static" where the list has "Custom Dropdown List Static".
		switch(customWidgetInd){

			case CUSTOM_WIDGET_TYPE_HTML:
				ret = envMgr.getMessageByLocale("custom.widget.type.html", null, "HTML Editor");
				break;

			case CUSTOM_WIDGET_TYPE_NUMERIC:
				ret = envMgr.getMessageByLocale("custom.widget.type.numeric", null, "Numeric");
				break;

			case CUSTOM_WIDGET_TYPE_CHECKBOX_OR_RADIO:
				ret = envMgr.getMessageByLocale("custom.widget.type.checkboxorradio", null, "Check Box or Radio");
				break;

			case CUSTOM_WIDGET_TYPE_CHECKBOX:
				ret = envMgr.getMessageByLocale("custom.widget.type.checkbox", null, "Check Box");
				break;

			case CUSTOM_WIDGET_TYPE_TEXT:
				ret = envMgr.getMessageByLocale("custom.widget.type.text", null, "Text Field");
				break;
				
			case CUSTOM_WIDGET_TYPE_TEXTAREA:
				ret = envMgr.getMessageByLocale("custom.widget.type.textarea", null, "Text Area");
				break;

			case CUSTOM_WIDGET_TYPE_REPO_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.repository", null, "Repository List");
				break;

			case CUSTOM_WIDGET_TYPE_ALL_CODE_SET_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.all.codeset", null, "Code Set - Taxonomy and Hierarchy List");
				break;

			case CUSTOM_WIDGET_TYPE_CODE_SET_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.codeset", null, "Code Set List");
				break;

			case CUSTOM_WIDGET_TYPE_TAXONOMY_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.taxonomy", null, "Taxonomy List");
				break;

			case CUSTOM_WIDGET_TYPE_HIERARCHY_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.hierarchy", null, "Hierarchy List");
				break;
				
			// profile list
			case CUSTOM_WIDGET_TYPE_PROFILE_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.profile", null, "Profile List");
				break;
				
			//user groups	
			case CUSTOM_WIDGET_TYPE_USER_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.user", null, "User List");
				break;

			case CUSTOM_WIDGET_TYPE_GROUP_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.group", null, "Group List");
				break;

			case CUSTOM_WIDGET_TYPE_IMPORT_TEMPLATE_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.import.template", null, "Import Template List");
				break;

			// export, publication and syndication template lists
			case CUSTOM_WIDGET_TYPE_ALL_EXPORT_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.all.export", null, "Export,Publication and  Syndication Template List");
				break;

			case CUSTOM_WIDGET_TYPE_EXPORT_TEMPLATE_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.export.template", null, "Export Template List");
				break;

			case CUSTOM_WIDGET_TYPE_EXPORT_STYLE_MAP_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.export.stylemap", null, "Export Style Map List");
				break;
				
			case CUSTOM_WIDGET_TYPE_PUBLICATION_TEMPLATE_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.publication.template", null, "Publication Template List");
				break;

			case CUSTOM_WIDGET_TYPE_PUBLICATION_STYLE_MAP_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.publication.stylemap", null, "Publication Style Map List");
				break;

			case CUSTOM_WIDGET_TYPE_SYNDICATION_TEMPLATE_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.syndication.template", null, "Syndication Template List");
				break;
		
			// simple drop down lists
			case CUSTOM_WIDGET_TYPE_TABLE_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.table", null, "Table List Static");
				break;
		
			case CUSTOM_WIDGET_TYPE_TABLE_LIST_DYNAMIC:
				ret = envMgr.getMessageByLocale("custom.widget.type.table.dynamic", null, "Table List Dynamic");
				break;

			case CUSTOM_WIDGET_TYPE_CUSTOM_LIST:
				ret = envMgr.getMessageByLocale("custom.widget.type.custom", null, "Custom Control Static");
				break;

			case CUSTOM_WIDGET_TYPE_CUSTOM_LIST_DYNAMIC:
				ret = envMgr.getMessageByLocale("custom.widget.type.custom.dynamic", null, "Custom Control Dynamic");
				break;
				
			// Types without a case, such as PHONE_NUMBER, ZIP_CODE, IMAGE_URL, JSON, DYNAMIC_GRID
			// and CUSTOM_RULE, get the custom list's message key with the fallback Custom Control.
			default:
				ret = envMgr.getMessageByLocale("custom.widget.type.custom", null, "Custom Control");
		}

		return ret;
	}

    public static OrderedHashMap<String, String> getJobTypeCodeToNameMap() {
        // Copies JOB_TYPE_CODE_NAME_LIST row by row into a new OrderedHashMap, code string to
        // name; the names were resolved at class load, so no message lookup happens here.
        OrderedHashMap<String, String> jobTypeCodeToNameMap = new OrderedHashMap<String, String>();

        for (int i = 0; i < JOB_TYPE_CODE_NAME_LIST.length; i++) {
            jobTypeCodeToNameMap.put(JOB_TYPE_CODE_NAME_LIST[i][0], JOB_TYPE_CODE_NAME_LIST[i][1]);

        }

        return jobTypeCodeToNameMap;
    }

    public static OrderedHashMap<String, String> getJobTypeCodeToMessageKeyMap() {
        // Copies JOB_TYPE_CODE_NAME_MESSAGES_KEY into a new map from code string to the
        // unlocalized message key, for callers that localize later.
        OrderedHashMap<String, String> jobTypeCodeToNameMap = new OrderedHashMap<String, String>();

        for (int i = 0; i < JOB_TYPE_CODE_NAME_MESSAGES_KEY.length; i++) {
            jobTypeCodeToNameMap.put(JOB_TYPE_CODE_NAME_MESSAGES_KEY[i][0], JOB_TYPE_CODE_NAME_MESSAGES_KEY[i][1]);

        }

        return jobTypeCodeToNameMap;
    }

		public static Vector<Integer> getValidationRuleLevels() {
			// Tests maxRuleLevel rather than the vector, because the loader assigns maxRuleLevel
			// last; a non-null value means the vector is complete. The returned Vector is the
			// shared cached one, so changes made by a caller are seen by every other caller.
			if ( maxRuleLevel== null ){
				loadValidationRuleLevels();
			}
			return validationRuleLevels;
		}

		public static Integer getMaxRuleLevel() {
			// Same lazy check as getValidationRuleLevels; the result is the last element of the
			// level vector, between 1 and 5.
			if ( maxRuleLevel== null ){
				loadValidationRuleLevels();
			}
			return maxRuleLevel;
		}

		/**
		 * Loads the active validation levels (1 up to the configured count, at most 5; 5 when not configured).
		 */
		public static synchronized void loadValidationRuleLevels(){

			// double check
			if ( maxRuleLevel!= null ){
				// Checked again inside the lock: another thread may have finished loading while
				// this one waited, and returning here keeps the vector from being rebuilt.
				return;
			}

			// Reads validation.level.num.active; a missing value passes null to parseInt, which
			// throws NumberFormatException just as non-numeric text does, leaving the default
			// count of 5.
			String levelCountStr=envMgr.getConfig("validation.level.num.active");

			int levelCount =5;

			try{
				// Examples: "3" gives levels [1, 2, 3] and max 3; "0" or "-2" still give [1] and
				// max 1; "9" is capped at [1, 2, 3, 4, 5]; " 3" with a space does not parse and
				// gives all five.
				levelCount=Integer.parseInt(levelCountStr);
			}catch(NumberFormatException ne){
				// keep the default level count
			}

			Integer tmpMaxRuleLevel = null;

			// A new Vector replaces any earlier one, so a reload after clearCachedConstants does
			// not append to the old list.
			validationRuleLevels = new Vector<Integer>();

			// Level 1 is added whatever the configured count, so at least one level is always
			// active.
			validationRuleLevels.add(Integer.valueOf(1));
			tmpMaxRuleLevel = Integer.valueOf(1);

			// Each further level is added only if the count exceeds the level before it, so the
			// vector is 1 up to min(count, 5) in order and tmpMaxRuleLevel tracks its last
			// element.
			if ( levelCount>1){
				validationRuleLevels.add(Integer.valueOf(2));
				tmpMaxRuleLevel  = Integer.valueOf(2);
			}

			if ( levelCount>2){
				validationRuleLevels.add(Integer.valueOf(3));
				tmpMaxRuleLevel  = Integer.valueOf(3);
			}

			if ( levelCount>3){
				validationRuleLevels.add(Integer.valueOf(4));
				tmpMaxRuleLevel  = Integer.valueOf(4);
			}

			if ( levelCount>4){
				validationRuleLevels.add(Integer.valueOf(5));
				tmpMaxRuleLevel  = Integer.valueOf(5);
			}

			// Published only after the vector is complete, because the getters treat a non-null
			// maxRuleLevel as the sign that loading finished.
			maxRuleLevel = tmpMaxRuleLevel;

		}

		public static String getValidationRuleLevelStr(int level,Bsession bsession){
			String levelStr=null;

			// Levels 1 to 5 map to letters A to E through getPropFromConfigThanFromMessages, with
			// the letter as fallback text; any other level, 0 or 6 for instance, gets level A's
			// text.
			switch (level) {
			case 1:{
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.a", bsession, "A");
				break;
			}
			case 2:{
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.b", bsession, "B");
				break;
			}
			case 3:{
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.c", bsession, "C");
				break;
			}
			case 4:{
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.d", bsession, "D");
				break;
			}
			case 5:{
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.e", bsession, "E");
				break;
			}
			default:
				// if unkown one, return level A
				levelStr=envMgr.getPropFromConfigThanFromMessages("validation.job.level.a", bsession, "A");
			}

			return levelStr;
		}

		public static String[][] getValidationLevelPostActionList(Bsession bsession){
			// Built fresh on each call: codes "0" to "2", matching VALIDATION_LEVEL_POST_ACTION_*,
			// with labels localized for the given session.
			String[][] validationLevelPostActionList = { {String.valueOf(0),
																		envMgr.getMessageByLocale("validation.level.post.action.default", bsession, "Default")},
																		{ String.valueOf(1),
																		envMgr.getMessageByLocale("validation.level.post.action.autoElevateAfterValidate", bsession, "Auto Elevate After Validate")},
																		{ String.valueOf(2),
																		envMgr.getMessageByLocale("validation.level.post.action.autoElevateAfterValidateIgnoreWarnings", bsession, "Auto Elevate After Validate - Ignore Warnings")}};
			return validationLevelPostActionList;
		}

		public static String[] getStatusList(Bsession bsession){
			// Returns the seven STATUS_* field names in declaration order; String.valueOf on a
			// String returns it unchanged, and the session argument does not affect the result.
			String[] statusList = {String.valueOf("record_state"),
					String.valueOf("external_session_info"),
					String.valueOf("production_state"),
					String.valueOf("workflow_state"),
					String.valueOf("message_id"),
					String.valueOf("transaction_id"),
					String.valueOf("state_update_message")};
			return statusList;
		}

		public static String[] getValidationOptions(Bsession bsession){
			// The three VALIDATION_OPTIONS_* values as the strings "0", "1" and "2"; the session
			// argument does not affect the result.
			String[] validationOptions = {String.valueOf(0),
					String.valueOf(1),
					String.valueOf(2)};
			return validationOptions;
		}

		public static String getErrorLabelStr(int hasErrorInd,Bsession bsession){
			String levelStr=null;

			// Maps an error indicator on the ITEM_HAS_* scale to a localized label: 0 No Error, 1
			// Warning, 2 Not validated, 3 Severe. The in-transition value -1 and the search values
			// 101 and 102 fall to the default, Not validated.
			switch (hasErrorInd) {
			case 0:{
				levelStr =envMgr.getMessageByLocale("rule.severity.no.error", bsession, "No Error");
				break;
			}
			case 1:{
				levelStr = envMgr.getMessageByLocale("rule.severity.warning", bsession, "Warning");
				break;
			}
			case 2:{
				levelStr = envMgr.getMessageByLocale("rule.severity.unknown", bsession, "Not validated");
				break;
			}
			case 3:{
				levelStr = envMgr.getMessageByLocale("rule.severity.severe", bsession, "Severe");
				break;
			}

			default:
				// if unkown one, return not validated
				levelStr = envMgr.getMessageByLocale("rule.severity.unknown", bsession, "Not validated");
			}

			return levelStr;
		}

		public static String getSearchOperator(int searchType){
			String operatorStr=null;

			switch (searchType) {
			case 10:{
				operatorStr="=";
				break;
			}
			case 11:{
				operatorStr="<>";
				break;
			}
			case 12:{
				operatorStr=">";
				break;
			}
			case 13:{
				operatorStr=">=";
				break;
			}
			case 14:{
				operatorStr="<";
				break;
			}
			case 15:{
				operatorStr="<=";
				break;
			}
			case 16:{
				operatorStr=" LIKE ";
				break;
			}
			case 17:{  
				operatorStr=" NOT LIKE ";
				break;
			}
			case 18: {
				operatorStr=" IS NULL";
				break;
			}
			case 19: {
				operatorStr=" IS NOT NULL";
				break;
			}
			case 20: {
				operatorStr=" IN ";
				break;
			}
			case 21: {
				operatorStr=" NOT IN ";
				break;
			}
			case 22: {
				operatorStr=" BETWEEN ";
				break;
			}
			case 23: {  
				operatorStr="=1";
				break;
			}
			case 24: {
				operatorStr="=0";
				break;
			}
			default: {
				operatorStr=" LIKE ";
				break;
			}
			}

			return operatorStr;
		}

		/**
		 * Returns the operator text for any search type, or null for an unknown one.
		 */
		public static String getSearchOperatorForAll(int searchType){
			String operatorStr=null;

			switch (searchType) {
			case 10:{
				operatorStr="=";
				break;
			}
			case 11:{
				operatorStr="<>";
				break;
			}
			case 12:{
				operatorStr=">";
				break;
			}
			case 13:{
				operatorStr=">=";
				break;
			}
			case 14:{
				operatorStr="<";
				break;
			}
			case 15:{
				operatorStr="<=";
				break;
			}
			case 16:{
				operatorStr=" LIKE ";
				break;
			}
			case 17:{  
				operatorStr=" NOT LIKE ";
				break;
			}
			case 18: {
				operatorStr=" IS NULL";
				break;
			}
			case 19: {
				operatorStr=" IS NOT NULL";
				break;
			}
			case 20: {
				operatorStr=" IN ";
				break;
			}
			case 21: {
				operatorStr=" NOT IN ";
				break;
			}
			case 22: {
				operatorStr=" BETWEEN ";
				break;
			}
			case 23: {  
				operatorStr="=1";
				break;
			}
			case 24: {
				operatorStr="=0";
				break;
			}
			case 0: {
				operatorStr=" CONTAINS ";
				break;
			}
			
			case 25: {
				operatorStr=" BEGIN WITH ";
				break;
			}
			
			case 26: {
				operatorStr=" END WITH ";
				break;
			}
			
			case -700: {
				operatorStr=" LINKED ";
				break;
			}
			
			case -701: {
				operatorStr=" NOT LINKED ";
				break;
			}
			
			case -800: {
				operatorStr=" Owner is Login User ";
				break;
			}
			case -801: {
				operatorStr=" Owner is Login Group ";
				break;
			}

			case -802: {
				operatorStr=" Owner ";
				break;
			}

			case -810: {
				operatorStr=" Invalide Code Value ";
				break;
			}

			default: {
				operatorStr=null;
				break;
			}
			}

			return operatorStr;
		}

		public static int getSearchOperatorType(String operatorStr){
			Integer searchType=EPIMConstants.getSearchOperatorTypeFromStr(operatorStr);
			if (searchType==null){
				return 10;  // use equal for unkown one
			}else{
				return searchType.intValue();
			}

		}

		public static Integer getSearchOperatorTypeFromStr(String operatorStr){

			Integer searchType=null;

			if (operatorStr==null){
				return searchType;
			}

			operatorStr=operatorStr.trim();

			if (operatorStr.equalsIgnoreCase("=")){
				searchType=Integer.valueOf(10);
			}else if (operatorStr.equalsIgnoreCase("<>")){
				searchType=Integer.valueOf(11);
			}else if (operatorStr.equalsIgnoreCase(">")){
				searchType=Integer.valueOf(12);
			}else if (operatorStr.equalsIgnoreCase(">=")){
				searchType=Integer.valueOf(13);
			}else if (operatorStr.equalsIgnoreCase("<")){
				searchType=Integer.valueOf(14);
			}else if (operatorStr.equalsIgnoreCase("<=")){
				searchType=Integer.valueOf(15);
			}else if (operatorStr.equalsIgnoreCase("IN")){
				searchType=Integer.valueOf(20);
			}else if (operatorStr.equalsIgnoreCase("NOT IN")){
				searchType=Integer.valueOf(21);
			}else if (operatorStr.equalsIgnoreCase("IS NULL")){
				searchType=Integer.valueOf(18);
			}else if (operatorStr.equalsIgnoreCase("NOT IS NULL")){
				searchType=Integer.valueOf(19);
			}else if (operatorStr.equalsIgnoreCase("IS NOT NULL")){
				searchType=Integer.valueOf(19);
			}else if (operatorStr.equalsIgnoreCase("1")||operatorStr.equalsIgnoreCase("T")||
					operatorStr.equalsIgnoreCase("y")||operatorStr.equalsIgnoreCase("true")||
					operatorStr.equalsIgnoreCase("yes") ){

				searchType=Integer.valueOf(23);
			}else if (operatorStr.equalsIgnoreCase("0")||operatorStr.equalsIgnoreCase("F")||
					operatorStr.equalsIgnoreCase("n")||operatorStr.equalsIgnoreCase("false")||
					operatorStr.equalsIgnoreCase("no") ){
				searchType=Integer.valueOf(24);
			}else if (operatorStr.equalsIgnoreCase("BETWEEN")){
				searchType=Integer.valueOf(22);
			}else if (operatorStr.equalsIgnoreCase("LIKE")){
				searchType=Integer.valueOf(16);
			}else if (operatorStr.equalsIgnoreCase("NOT LIKE")){
				searchType=Integer.valueOf(17);
			}else if (operatorStr.equalsIgnoreCase("CONTAINS")){
				searchType=Integer.valueOf(0);
			}
			
			else if (operatorStr.equalsIgnoreCase("exclude children")){
				searchType=Integer.valueOf(2);
			}
			
			else if (operatorStr.equalsIgnoreCase("include children")){
				searchType=Integer.valueOf(3);
			}
			
			else if (operatorStr.equalsIgnoreCase("not match") ){
				searchType=Integer.valueOf(4);
			}
			
			else if(operatorStr.equalsIgnoreCase("SYNONYM")){
				searchType=Integer.valueOf(5);
			}
			else if(operatorStr.equalsIgnoreCase("Not In production")){
				searchType=Integer.valueOf(50);
			}else if(operatorStr.equalsIgnoreCase("In production")){
				searchType=Integer.valueOf(51);
			}else if(operatorStr.equalsIgnoreCase("Chnaged from production")){
				searchType=Integer.valueOf(52);
			}else if(operatorStr.equalsIgnoreCase("new")){
				searchType=Integer.valueOf(53);
			}
			else if (operatorStr.equalsIgnoreCase("Error")){
				searchType=Integer.valueOf(1);
			}
			
			else if (operatorStr.equalsIgnoreCase("No Error") ){
				searchType=Integer.valueOf(0);
			}
			
			else if (operatorStr.equalsIgnoreCase("Severe") ){
				searchType=Integer.valueOf(3);
			}
			
			else if (operatorStr.equalsIgnoreCase("Not validated") ){
				searchType=Integer.valueOf(2);
			}
			
			else if (operatorStr.equalsIgnoreCase("Warning") ){
				searchType=Integer.valueOf(1);
			}
			
			else if (operatorStr.equalsIgnoreCase("Any Errors") ){
				searchType=Integer.valueOf(101);
			}
			
			else if (operatorStr.equalsIgnoreCase("Warning or Severe Errors") ){
				searchType=Integer.valueOf(102);
			}
			
			else if (operatorStr.equalsIgnoreCase("Linked") ){
				searchType=Integer.valueOf(-700);
			}
			
			else if (operatorStr.equalsIgnoreCase("Not Linked") ){
				searchType=Integer.valueOf(-701);
			}

			return searchType;
		}

	static {
		PUB_XML_ATTR_COLUMN_TYPE_HASHSET.add(0L);
		PUB_XML_ATTR_COLUMN_TYPE_HASHSET.add(1L);
		PUB_XML_ATTR_COLUMN_TYPE_HASHSET.add(2L);
		PUB_XML_ATTR_COLUMN_TYPE_HASHSET.add(3L);
	}

	static {
		PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET.add(0L);
		PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET.add(1L);
		PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET.add(2L);
		PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET.add(3L);
	}

	static {
		OBJ_LANGUAGE_KEY_TAG_MAP.put("name", "Name");
		OBJ_LANGUAGE_KEY_TAG_MAP.put("description", "Desc");
		
		OBJ_LANGUAGE_KEY_TAG_MAP.put("tabName", "TabName");
		OBJ_LANGUAGE_KEY_TAG_MAP.put("title", "Title");
	}

	// Members below are declared with the rest of the class and given their values here
	static {
		CODE_SET_IMPORT_TYPE_PIM_HIER = "Hierarchical";
		CODE_SET_IMPORT_TYPE_PIM_HIER_WITH_CODES = "HierarchicalWithCodes";
		CODE_SET_IMPORT_TYPE_LIST = new String[] {
			CODE_SET_IMPORT_TYPE_PIM_LOAD,
			CODE_SET_IMPORT_TYPE_PIM_HIER,
			CODE_SET_IMPORT_TYPE_PIM_HIER_WITH_CODES
		};
		
		//call-out property types
		CALL_OUT_PROPERTY_TYPE_VALIDATION = "Validation";
		CALL_OUT_PROPERTY_TYPE_PRESAVE = "Pre-save";

		//export template file types
		EXP_TEMPLATE_EXPORT_FILE_TYPE_LIST = new String[] {
			FILE_TYPE_CSV,
			FILE_TYPE_XLS,
			FILE_TYPE_XML
		};

		EXP_TEMPLATE_IMPORT_FILE_TYPE_LIST = new String[] {
			FILE_TYPE_CSV,
			FILE_TYPE_XLS
		};
		
		IMPORT_EXPORT_LINK_ATTR_GROUP_KEY = "------LINK_ATTR_GROUP_NAME------";
		ATTR_GROUP_TAB_FIELD_DELIM = "||";
		DEF_ATTR_TAB_NAME = "Default Start Tab";
		
		// Migration Object Types
		MIGRATION_OBJ_TYPE_USER = "Users";
		MIGRATION_OBJ_TYPE_GROUP = "Groups";
		MIGRATION_OBJ_TYPE_DATA_SOURCE = "Data Source";
		MIGRATION_OBJ_TYPE_SEQUENCE = "Sequences";
		MIGRATION_OBJ_TYPE_PROFILE = "Profiles";
		MIGRATION_OBJ_TYPE_ASSOC_GROUP = "Association Groups";
		MIGRATION_OBJ_TYPE_CODE_SET = "Code Sets";
		MIGRATION_OBJ_TYPE_TAXONOMY = "Taxonomies";
		MIGRATION_OBJ_TYPE_HIERARCHY = "Hierarchies";
		MIGRATION_OBJ_TYPE_TRANSMISSION = "Transmission Options";
		MIGRATION_OBJ_TYPE_ATTR_SECURITY_FILTER = "Attribute Security Filters";
		MIGRATION_OBJ_TYPE_RECORD_SECURITY_FILTER = "Record Security Filters";
		MIGRATION_OBJ_TYPE_FILE_DEF = "File Definitions";
		MIGRATION_OBJ_TYPE_REPO = "Repositories";
		MIGRATION_OBJ_TYPE_REPO_GROUP = "Repository Folders";
		MIGRATION_OBJ_TYPE_EXP_TEMPLATE = "Export Templates";
		MIGRATION_OBJ_TYPE_EXP_TEMPLATE_GROUP = "Export Template Folders";
		MIGRATION_OBJ_TYPE_STYLE_MAP = "Style Maps";
		MIGRATION_OBJ_TYPE_STYLE_MAP_GROUP = "Style Map Folders";
		MIGRATION_OBJ_TYPE_HOME_CONFIG = "Home Configs";
		MIGRATION_OBJ_TYPE_IMP_TEMPLATE = "Import Templates";
		
		EXPORT_TEMPLATE_LINK_THRESHOLD = null;
		
		IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD = null;

		VALIDATION_JOB_RUN_EXCLUSIVE_IND = null;
		
		PROMOTE_JOB_RUN_EXCLUSIVE_IND = null;
		
		SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = "EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED";
		
		SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS = "EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS";
		
		SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_LIST = "EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_LIST";
		
		EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = null;
		
		EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS = null;
		
		EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG = false;
		
		EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP = new HashMap<>();
	}

    public static String getLinkRealtionshipSubTypeCodeName(String subTypeCode)
    {
        if (subTypeCode == null)
        {
            return envMgr.getMessageByLocale("epim.link.sub.type.code.parentChildOneToMany", null, "One to Many (Parent-Child)");
        }

        for (String[] pair : linkSubTypeCodeNameValueArray)
        {
            if (pair[1].equals(subTypeCode))
            {
                return pair[0];
            }
        }
        return envMgr.getMessageByLocale("epim.link.sub.type.code.parentChildOneToMany", null, "One to Many (Parent-Child)");
    }

    public static HashSet<Long> getCodeSetPathCodeSet()
    {
        HashSet<Long> retSet = new HashSet<Long>();
        retSet.add(0L);
        retSet.add(1L);
        retSet.add(2L);

        return retSet;
    }

    /*
     * Item action names
     */
    public static  ArrayList<String> getItemActionList()
    {
        ArrayList<String> actionList = new ArrayList<String>();
         actionList.add("create");
         actionList.add("update");
         actionList.add("delete");
         actionList.add("status change");
         actionList.add("current");
         return actionList;
    }

    public static HashSet<Long> getItemStateSet()
    {
        HashSet<Long> retSet = new HashSet<Long>();
        retSet.add(-100L);
        retSet.add(-101L);
        retSet.add(-102L);
        retSet.add(-103L);
        retSet.add(-104L);
        retSet.add(-105L);
        retSet.add(-106L);
        retSet.add(-107L);
        retSet.add(-108L);
        retSet.add(-109L);
        retSet.add(-111L);
        retSet.add(-112L);
        retSet.add(-113L);
        retSet.add(-115L);
        retSet.add(-116L);
        retSet.add(-117L);
        retSet.add(-118L);
        retSet.add(-120L);
        retSet.add(-121L);
        retSet.add(-122L);
        retSet.add(-141L);
        retSet.add(-142L);
        retSet.add(-143L);
        retSet.add(-144L);
        retSet.add(-145L);

        return retSet;
    }

    public static HashMap<String, String> getSpecialAttrCodeToLabelMap(String profileFormatType)
    {
        HashMap<String, String> specialAttrCodeToLabelMap = new HashMap<String, String>();

        for (int i = 0; i < FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST.length; i++)
        {
            specialAttrCodeToLabelMap.put(FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST[i][0], FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST[i][1]);
        }
                
        if (profileFormatType == null || "".equals(profileFormatType))
        {
            return specialAttrCodeToLabelMap;
        }
        else
        {
            // Extended formats also get the taxonomy name and node labels
            if (profileFormatType != null && profileFormatType.toUpperCase().startsWith("EXTENDED_"))
            {
                specialAttrCodeToLabelMap.put(String.valueOf(3L), envMgr.getMessageByLocale("profile.taxonomy.view.config.taxonomyNameFormatAttr", null, "Taxonomy Name"));
                specialAttrCodeToLabelMap.put(String.valueOf(2L), envMgr.getMessageByLocale("profile.taxonomy.view.config.taxonomyNodeFormatAttr", null, "Taxonomy Node"));
            }
            
            HashMap<String, String> specialAttrCodeToLabelMapByFormatType = new HashMap<String, String>();
            String code = "";
            ArrayList<String> specialAttrCodeList = getSpecialAttrCodeListByProfileFormatType(profileFormatType);
            for (int i = 0; i < specialAttrCodeList.size(); i++)
            {
                code = specialAttrCodeList.get(i);
                specialAttrCodeToLabelMapByFormatType.put(code, specialAttrCodeToLabelMap.get(code));
            }

            return specialAttrCodeToLabelMapByFormatType;
        }

    }

    public static ArrayList<String> getSpecialAttrCodeListByProfileFormatType(String profileFormatType)
    {
        if (profileFormatType == null || "".equals(profileFormatType))
        {
            return new ArrayList<String>();
        }

        ArrayList<String> specialAttrCodeList = new ArrayList<String>();
        if ("EPIM".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(31L));
            specialAttrCodeList.add(String.valueOf(25L));
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(4L));
            specialAttrCodeList.add(String.valueOf(7L));
            specialAttrCodeList.add(String.valueOf(26L));
            specialAttrCodeList.add(String.valueOf(3L));
            specialAttrCodeList.add(String.valueOf(2L));
            specialAttrCodeList.add(String.valueOf(13L));
            specialAttrCodeList.add(String.valueOf(14L));
            specialAttrCodeList.add(String.valueOf(24L));
            specialAttrCodeList.add(String.valueOf(19L));
            specialAttrCodeList.add(String.valueOf(20L));
            specialAttrCodeList.add(String.valueOf(21L));
            specialAttrCodeList.add(String.valueOf(22L));
            specialAttrCodeList.add(String.valueOf(23L));
            specialAttrCodeList.add(String.valueOf(27L));
            specialAttrCodeList.add(String.valueOf(28L));
            specialAttrCodeList.add(String.valueOf(29L));
            specialAttrCodeList.add(String.valueOf(30L));
            specialAttrCodeList.add(String.valueOf(64L));
            specialAttrCodeList.add(String.valueOf(65L));
            specialAttrCodeList.add(String.valueOf(68L));
            specialAttrCodeList.add(String.valueOf(69L));
            specialAttrCodeList.add(String.valueOf(70L));
            specialAttrCodeList.add(String.valueOf(71L));
            specialAttrCodeList.add(String.valueOf(72L));
            specialAttrCodeList.add(String.valueOf(76L));
            specialAttrCodeList.add(String.valueOf(74L));
            specialAttrCodeList.add(String.valueOf(75L));
        }
        else if ("ICON".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(19L));
            specialAttrCodeList.add(String.valueOf(20L));
            specialAttrCodeList.add(String.valueOf(21L));
            specialAttrCodeList.add(String.valueOf(22L));
            specialAttrCodeList.add(String.valueOf(23L));
           
        }
        else if ("DAM_LINK".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(42L));
            specialAttrCodeList.add(String.valueOf(53L));
            specialAttrCodeList.add(String.valueOf(43L));
            specialAttrCodeList.add(String.valueOf(44L));
            specialAttrCodeList.add(String.valueOf(45L));
            specialAttrCodeList.add(String.valueOf(46L));
            specialAttrCodeList.add(String.valueOf(47L));
            specialAttrCodeList.add(String.valueOf(48L));
            specialAttrCodeList.add(String.valueOf(49L));
            specialAttrCodeList.add(String.valueOf(50L));
            specialAttrCodeList.add(String.valueOf(52L));
            specialAttrCodeList.add(String.valueOf(81L));
            specialAttrCodeList.add(String.valueOf(82L));
            specialAttrCodeList.add(String.valueOf(67L));
        }
        else if ("DAM_CONFIG".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(26L));
            specialAttrCodeList.add(String.valueOf(32L));
            specialAttrCodeList.add(String.valueOf(33L));
            specialAttrCodeList.add(String.valueOf(34L));
            specialAttrCodeList.add(String.valueOf(35L));
        }
        else if ("DAM_MASTER".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(26L));
            specialAttrCodeList.add(String.valueOf(41L));
            specialAttrCodeList.add(String.valueOf(51L));
            specialAttrCodeList.add(String.valueOf(31L));
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(4L));
            specialAttrCodeList.add(String.valueOf(7L));
            specialAttrCodeList.add(String.valueOf(83L));
        }
        else if ("DAM_VARIANTS".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(26L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(36L));
            specialAttrCodeList.add(String.valueOf(37L));
            specialAttrCodeList.add(String.valueOf(38L));
            specialAttrCodeList.add(String.valueOf(40L));
            specialAttrCodeList.add(String.valueOf(84L));
            specialAttrCodeList.add(String.valueOf(85L));
        }
        else if ("ENABLE_READY".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(31L));
            specialAttrCodeList.add(String.valueOf(25L));
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(4L));
            specialAttrCodeList.add(String.valueOf(7L));
            specialAttrCodeList.add(String.valueOf(68L));
            specialAttrCodeList.add(String.valueOf(69L));
            specialAttrCodeList.add(String.valueOf(70L));
            specialAttrCodeList.add(String.valueOf(71L));
            specialAttrCodeList.add(String.valueOf(72L));
            specialAttrCodeList.add(String.valueOf(76L));
            specialAttrCodeList.add(String.valueOf(74L));
            specialAttrCodeList.add(String.valueOf(75L));
        }
        else if ("EXTENDED_DEF".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(3L));
            specialAttrCodeList.add(String.valueOf(2L));
            specialAttrCodeList.add(String.valueOf(27L));
            specialAttrCodeList.add(String.valueOf(28L));
            specialAttrCodeList.add(String.valueOf(29L));
            specialAttrCodeList.add(String.valueOf(30L));
        }
        else if ("EXTENDED_ATTR".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(13L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(27L));
            specialAttrCodeList.add(String.valueOf(28L));
            specialAttrCodeList.add(String.valueOf(29L));
            specialAttrCodeList.add(String.valueOf(30L));
        }
        else if ("EXTENDED_DATA".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(5L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(4L));
            specialAttrCodeList.add(String.valueOf(7L));
            specialAttrCodeList.add(String.valueOf(13L));
            specialAttrCodeList.add(String.valueOf(14L));
            specialAttrCodeList.add(String.valueOf(24L));
            specialAttrCodeList.add(String.valueOf(3L));
            specialAttrCodeList.add(String.valueOf(2L));
        }
        else if ("HIERARCHY_CATALOG".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(1L));
            specialAttrCodeList.add(String.valueOf(4L));
            specialAttrCodeList.add(String.valueOf(6L));
            specialAttrCodeList.add(String.valueOf(3L));
            specialAttrCodeList.add(String.valueOf(2L));
            specialAttrCodeList.add(String.valueOf(64L));
            specialAttrCodeList.add(String.valueOf(65L));
        }
        else if ("PUBLISH_PLAN".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(60L));
            specialAttrCodeList.add(String.valueOf(61L));
            specialAttrCodeList.add(String.valueOf(62L));
            specialAttrCodeList.add(String.valueOf(63L));
        }
        else if ("CODE_SET_METADATA".equalsIgnoreCase(profileFormatType))
        {
            specialAttrCodeList.add(String.valueOf(66L));
            specialAttrCodeList.add(String.valueOf(73L));
            specialAttrCodeList.add(String.valueOf(4L));
        }

        return specialAttrCodeList;
    }

    /**
     * Returns the localized staging/production label for the given indicator.
     */
    public static final String getStagingProductionName(Long indicator)
    {
        String result = "";
        if (indicator != null)
        {
            switch (indicator.intValue())
            {
            case 0:
                result = "";
                break;
            case 1:
                result = envMgr.getMessageByLocale("staging.label", null, "Staging");
                break;
            case 2:
                result = envMgr.getMessageByLocale("production.label", null, "Production");
                break;
            case 3:
                result = envMgr.getMessageByLocale("pre.staging.label", null, "Pre-Staging");
                break;

            default:
                result = "";
                break;
            }
        }
        return result;
    }

    public static HashSet<Long> getPubXmlAttrPrivewMainColumnSet()
    {
        HashSet<Long> typeSet = new HashSet<Long>();
        typeSet.add(10L);
        typeSet.add(11L);
        typeSet.add(12L);
        typeSet.add(13L);
        typeSet.add(14L);
        typeSet.add(15L);
        typeSet.add(16L);

        return typeSet;
    }

    /**
     * Lazily builds the map of object names to their translatable attributes.
     */
    public static HashMap<String, LinkedHashMap<String, String>> getObjLanguageTranslatedAttrMap()
    {
        if (OBJ_LANGUAGE_TRANSLATED_ATTR_MAP == null)
        {
            HashMap<String, LinkedHashMap<String, String>> objHash = new HashMap<String, LinkedHashMap<String, String>>();

            LinkedHashMap<String, String> attrObjHash = new LinkedHashMap<String, String>();
            attrObjHash.put("Name", "name");
            attrObjHash.put("Desc", "description");

            LinkedHashMap<String, String> repoObjHash = new LinkedHashMap<String, String>();
            repoObjHash.put("Name", "name");
            repoObjHash.put("Desc", "description");
            repoObjHash.put("TabName", "tabName");

            LinkedHashMap<String, String> descOnlyAttrObjHash = new LinkedHashMap<String, String>();
            descOnlyAttrObjHash.put("Desc", "description");
            
            LinkedHashMap<String, String> titleOnlyAttrObjHash = new LinkedHashMap<String, String>();
            titleOnlyAttrObjHash.put("Title", "title");

            objHash.put("BattrGroup", attrObjHash);
            objHash.put("BattrTab", attrObjHash);
            objHash.put("BcodeSet", attrObjHash);
            objHash.put("BcodeSetDetail", descOnlyAttrObjHash);
            objHash.put("BcodeSetType", attrObjHash);
            objHash.put("BfileDefinition", attrObjHash);
            objHash.put("BformatAttr", attrObjHash);
            objHash.put("Bgroup", attrObjHash);
            objHash.put("BhomeWidget", attrObjHash);
            objHash.put("BimportConfig", attrObjHash);
            objHash.put("Blanguage", attrObjHash);
            objHash.put("BmasterRepository", repoObjHash);
            objHash.put("Bprofile", attrObjHash);
            objHash.put("BpubContext", attrObjHash);
            objHash.put("BpubContextGroup", attrObjHash);
            objHash.put("BrepositoryGroup", attrObjHash);
            objHash.put("BrmtDsn", attrObjHash);
            objHash.put("BuserPreference", attrObjHash);
            objHash.put("BhomeWidget", titleOnlyAttrObjHash);
            
            objHash.put("Messages", null);

            OBJ_LANGUAGE_TRANSLATED_ATTR_MAP = objHash;
        }
        return OBJ_LANGUAGE_TRANSLATED_ATTR_MAP;
    }

    /** Map a migration object type to the name of its model object, or null if unknown */
    public static String getMigrationObjTypeName(String type) {
        if (MIGRATION_OBJ_TYPE_USER.equalsIgnoreCase(type)) {
            return "Buser";
        }
        if (MIGRATION_OBJ_TYPE_GROUP.equalsIgnoreCase(type)) {
            return "Bgroup";
        }
        if (MIGRATION_OBJ_TYPE_DATA_SOURCE.equalsIgnoreCase(type)) {
            return "BrmtDsn";
        }
        if (MIGRATION_OBJ_TYPE_SEQUENCE.equalsIgnoreCase(type)) {
            return "BtradingPartner";
        }
        if (MIGRATION_OBJ_TYPE_PROFILE.equalsIgnoreCase(type)) {
            return "Bprofile";
        }
        if (MIGRATION_OBJ_TYPE_ASSOC_GROUP.equalsIgnoreCase(type)) {
            return "BassocGroup";
        }
        if (MIGRATION_OBJ_TYPE_CODE_SET.equalsIgnoreCase(type)) {
            return "BcodeSet";
        }
        if (MIGRATION_OBJ_TYPE_TAXONOMY.equalsIgnoreCase(type)) {
            return "Taxonomy";
        }
        if (MIGRATION_OBJ_TYPE_HIERARCHY.equalsIgnoreCase(type)) {
            return "Hierarchy";
        }
        if (MIGRATION_OBJ_TYPE_TRANSMISSION.equalsIgnoreCase(type)) {
            return "BtransmissionOption";
        }
        if (MIGRATION_OBJ_TYPE_ATTR_SECURITY_FILTER.equalsIgnoreCase(type)) {
            return "BattrSecurityFilter";
        }
        if (MIGRATION_OBJ_TYPE_RECORD_SECURITY_FILTER.equalsIgnoreCase(type)) {
            return "BitemSecurityFilter";
        }
        if (MIGRATION_OBJ_TYPE_FILE_DEF.equalsIgnoreCase(type)) {
            return "BfileDefinition";
        }
        if (MIGRATION_OBJ_TYPE_REPO.equalsIgnoreCase(type)) {
            return "BmasterRepository";
        }
        if (MIGRATION_OBJ_TYPE_REPO_GROUP.equalsIgnoreCase(type)) {
            return "BrepositoryGroup";
        }
        if (MIGRATION_OBJ_TYPE_EXP_TEMPLATE.equalsIgnoreCase(type)) {
            return "BpubContext";
        }
        if (MIGRATION_OBJ_TYPE_EXP_TEMPLATE_GROUP.equalsIgnoreCase(type)) {
            return "BpubContextGroup";
        }
        if (MIGRATION_OBJ_TYPE_STYLE_MAP.equalsIgnoreCase(type)) {
            return "BstyleMap";
        }
        if (MIGRATION_OBJ_TYPE_STYLE_MAP_GROUP.equalsIgnoreCase(type)) {
            return "BstyleMapGroup";
        }
        if (MIGRATION_OBJ_TYPE_HOME_CONFIG.equalsIgnoreCase(type)) {
            return "BhomeConfig";
        }
        if (MIGRATION_OBJ_TYPE_IMP_TEMPLATE.equalsIgnoreCase(type)) {
            return "BimportConfig";
        }
        return null;
    }

    public static LinkedHashSet<String> getMigrationObjTypeSet() {
        LinkedHashSet<String> typeSet = new LinkedHashSet<>();
        typeSet.add(MIGRATION_OBJ_TYPE_USER);
        typeSet.add(MIGRATION_OBJ_TYPE_GROUP);
        typeSet.add(MIGRATION_OBJ_TYPE_DATA_SOURCE);
        typeSet.add(MIGRATION_OBJ_TYPE_SEQUENCE);
        typeSet.add(MIGRATION_OBJ_TYPE_PROFILE);
        typeSet.add(MIGRATION_OBJ_TYPE_ASSOC_GROUP);
        typeSet.add(MIGRATION_OBJ_TYPE_CODE_SET);
        typeSet.add(MIGRATION_OBJ_TYPE_TAXONOMY);
        typeSet.add(MIGRATION_OBJ_TYPE_HIERARCHY);
        typeSet.add(MIGRATION_OBJ_TYPE_TRANSMISSION);
        typeSet.add(MIGRATION_OBJ_TYPE_ATTR_SECURITY_FILTER);
        typeSet.add(MIGRATION_OBJ_TYPE_RECORD_SECURITY_FILTER);
        typeSet.add(MIGRATION_OBJ_TYPE_FILE_DEF);
        typeSet.add(MIGRATION_OBJ_TYPE_REPO);
        typeSet.add(MIGRATION_OBJ_TYPE_REPO_GROUP);
        typeSet.add(MIGRATION_OBJ_TYPE_EXP_TEMPLATE);
        typeSet.add(MIGRATION_OBJ_TYPE_EXP_TEMPLATE_GROUP);
        typeSet.add(MIGRATION_OBJ_TYPE_STYLE_MAP);
        typeSet.add(MIGRATION_OBJ_TYPE_STYLE_MAP_GROUP);
        typeSet.add(MIGRATION_OBJ_TYPE_HOME_CONFIG);
        typeSet.add(MIGRATION_OBJ_TYPE_IMP_TEMPLATE);
        return typeSet;
    }

    public static Long getLinkThreshold() {
        if (EXPORT_TEMPLATE_LINK_THRESHOLD != null) {
            return EXPORT_TEMPLATE_LINK_THRESHOLD;
        } else {
            return loadLinkThreshold();
        }
    }

    private static synchronized Long loadLinkThreshold() {
        if (EXPORT_TEMPLATE_LINK_THRESHOLD != null) {
            return EXPORT_TEMPLATE_LINK_THRESHOLD;
        }
        String linksThresholdStr = null;
        BserverProperty prop = DataCacheManager.getServerProperty("LINK_REL_TREE_LEVEL_LIMIT");
        if (prop != null)
            linksThresholdStr = prop.getPropertyValue();
        try {
            EXPORT_TEMPLATE_LINK_THRESHOLD = new Long(linksThresholdStr);
        } catch (NumberFormatException e) {
            EXPORT_TEMPLATE_LINK_THRESHOLD = 5L;
        }
        return EXPORT_TEMPLATE_LINK_THRESHOLD;
    }

    public static Long getImportTemplateLinkTreeLevelThreshold() {
        if (IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD != null) {
            return IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD;
        } else {
            return loadImportTemplateLinkTreeLevelThreshold();
        }
    }

    private static synchronized Long loadImportTemplateLinkTreeLevelThreshold() {
        if (IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD != null) {
            return IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD;
        }
        String linksThresholdStr = null;
        BserverProperty prop = DataCacheManager
                .getServerProperty("IMPORT_TEMPLATE_LINK_REL_TREE_LEVEL_LIMIT");
        if (prop != null)
            linksThresholdStr = prop.getPropertyValue();
        try {
            IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD = new Long(linksThresholdStr);
        } catch (NumberFormatException e) {
            IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD = 5L;
        }
        return IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD;
    }

    /**
     * Determine whether the promote job runs exclusively as the top sys job (1) or not (0)
     */
    public static Long getPromoteJobRunExclusiveInd() {
        if (PROMOTE_JOB_RUN_EXCLUSIVE_IND != null) {
            return PROMOTE_JOB_RUN_EXCLUSIVE_IND;
        } else {
            return loadPromoteJobRunExclusiveInd();
        }
    }

    private static synchronized Long loadPromoteJobRunExclusiveInd() {

        if (PROMOTE_JOB_RUN_EXCLUSIVE_IND != null) {
            return PROMOTE_JOB_RUN_EXCLUSIVE_IND;
        }

        String promoteJobIndStr = null;
        BserverProperty prop = DataCacheManager
                .getServerProperty("job.controller.promoteJob.runAsTopSysJob");

        if (prop != null) {
            promoteJobIndStr = prop.getPropertyValue();
        } else {
            // Look for configuration parameter.
            promoteJobIndStr = EnvironmentManager.getInstance()
                    .getConfig("job.controller.promoteJob.runAsTopSysJob", "false");
        }
        if (promoteJobIndStr != null && (promoteJobIndStr.trim().equalsIgnoreCase("true")
                || promoteJobIndStr.trim().equals("1"))) {
            PROMOTE_JOB_RUN_EXCLUSIVE_IND = new Long(1);
        } else {
            PROMOTE_JOB_RUN_EXCLUSIVE_IND = new Long(0);
        }

        return PROMOTE_JOB_RUN_EXCLUSIVE_IND;
    }

    /**
     * Determine whether the validate job runs exclusively as the top sys job (1) or not (0)
     */
    public static Long getValidationJobRunExclusiveInd() {
        if (VALIDATION_JOB_RUN_EXCLUSIVE_IND != null) {
            return VALIDATION_JOB_RUN_EXCLUSIVE_IND;
        } else {
            return loadValidationJobRunExclusiveInd();
        }
    }

    private static synchronized Long loadValidationJobRunExclusiveInd() {

        if (VALIDATION_JOB_RUN_EXCLUSIVE_IND != null) {
            return VALIDATION_JOB_RUN_EXCLUSIVE_IND;
        }

        String validateJobIndStr = null;
        BserverProperty prop = DataCacheManager
                .getServerProperty("job.controller.validateJob.runAsTopSysJob");

        if (prop != null) {
            validateJobIndStr = prop.getPropertyValue();
        } else {
            // Look for configuration parameter.
            validateJobIndStr = EnvironmentManager.getInstance()
                    .getConfig("job.controller.validateJob.runAsTopSysJob", "false");
        }
        if (validateJobIndStr != null && (validateJobIndStr.trim().equalsIgnoreCase("true")
                || validateJobIndStr.trim().equals("1"))) {
            VALIDATION_JOB_RUN_EXCLUSIVE_IND = new Long(1);
        } else {
            VALIDATION_JOB_RUN_EXCLUSIVE_IND = new Long(0);
        }

        return VALIDATION_JOB_RUN_EXCLUSIVE_IND;
    }

    public static Long getEventCustomPreSaveFuncEnabled() {
        if (EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED != null) {
            return EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED;
        } else {
            return loadEventCustomPreSaveFuncConfig();
        }
    }

    /**
     * Get the class name of the custom pre-save event function
     */
    public static String getEventCustomPreSaveFuncClass() {
        if (getEventCustomPreSaveFuncEnabled() != null) {
            return EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS;
        } else {
            return null;
        }
    }

    public static boolean getEventCustomPreSaveFuncAllowAllRepoFalg() {
        if (getEventCustomPreSaveFuncEnabled() != null) {
            return EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG;
        } else {
            return false;
        }
    }

    public static HashMap<String, Long> getEventCustomPreSaveFuncAllowRepoMap() {
        if (getEventCustomPreSaveFuncEnabled() != null) {
            return EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP;
        } else {
            return new HashMap<String, Long>();
        }
    }

    private static synchronized Long loadEventCustomPreSaveFuncConfig() {

        if (EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED != null) {
            return EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED;
        }

        EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS = null;
        EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG = false;
        EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP = new HashMap();

        String enabledStr = null;
        BserverProperty enabledProp = DataCacheManager
                .getServerProperty(SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED);
        if (enabledProp != null) {
            enabledStr = enabledProp.getPropertyValue();
            if (enabledStr != null) {
                enabledStr = enabledStr.trim();
            }
        }

        String classStr = null;
        BserverProperty classProp = DataCacheManager
                .getServerProperty(SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS);
        if (classProp != null) {
            classStr = classProp.getPropertyValue();
            if (classStr != null) {
                classStr = classStr.trim();
            }
        }

        String repoNamelistStr = null;
        BserverProperty repoNameListProp = DataCacheManager
                .getServerProperty(SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_LIST);
        if (repoNameListProp != null) {
            repoNamelistStr = repoNameListProp.getPropertyValue();
            if (repoNamelistStr != null) {
                repoNamelistStr = repoNamelistStr.trim();
            }
        }

        try {
            if ((enabledStr != null && enabledStr.equalsIgnoreCase("true")) && (classStr != null
                    && !classStr.equals("")) && (repoNamelistStr != null
                            && !repoNamelistStr.equals(""))) {
                EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS = classStr.trim();
                if (!repoNamelistStr.equalsIgnoreCase("allRepos")) {
                    StringTokenizer st = new StringTokenizer(repoNamelistStr, ",");
                    String repoName = "";
                    while (st.hasMoreTokens()) {
                        repoName = st.nextToken();
                        repoName = repoName.trim();
                        EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP.put(repoName, new Long(0));
                    }
                } else {
                    EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG = true;
                }
                EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = new Long(1);

            } else {
                EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = new Long(0);
            }
        } catch (Exception e) {
            EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = new Long(0);
            e.printStackTrace();
        }

        return EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED;

    }

    public static void clearCachedConstants() {
        EXPORT_TEMPLATE_LINK_THRESHOLD = null;
        IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD = null;
        EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = null;
        EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS = null;
        EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG = false;
        EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP = new HashMap();

        VALIDATION_JOB_RUN_EXCLUSIVE_IND = null;
        PROMOTE_JOB_RUN_EXCLUSIVE_IND = null;
        maxRuleLevel = null;
    }
}
