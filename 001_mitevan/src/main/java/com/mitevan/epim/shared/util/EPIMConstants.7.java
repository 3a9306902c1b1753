package com.mitevan.epim.shared.util;

/**
 * Holds public static final constants, among them job XML keys, sync and import options,
 * weight and product unit codes, text search type and index codes, media types, and server
 * property names.
 */
public class EPIMConstants {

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

	// -----------------------------------------------------------
	// Savedset
	// -----------------------------------------------------------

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

	// -----------------------------------------------------------
	// Code set import
	// -----------------------------------------------------------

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
	 * Sync flags are ints, not booleans: 1 means a sync is required and 0 means it is not. A
	 * stored value other than 0 or 1 equals neither constant.
	 */
	public static final int ITEM_SYNC_REQUIRED = 1;

	public static final int ITEM_SYNC_NOT_REQUIRED = 0;

	/**
	 * Five primary key parts are allowed, and the item search codes below match that count: PK_1
	 * to PK_5 are -131 to -135 and HAS_ERROR_IND_1 to HAS_ERROR_IND_5 are -141 to -145. Raising
	 * this limit leaves a sixth key part with no search code unless both series are extended as
	 * well.
	 */
	public static final int PRIMARY_KEY_LIMIT = 5;

	// -----------------------------------------------------------
	// weight
	// -----------------------------------------------------------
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

	// -----------------------------------------------------------
	// product unit descriptors
	// -----------------------------------------------------------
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
	 * Search type codes are grouped by range: 0 to 5 here, 10 to 26 next, 50 to 53 for record
	 * state, 100 for a user where clause, and negative values further down for item, pending
	 * request, link, owner, invalid code, filter and codeset criteria. Values 6 to 9 and 27 to 49
	 * are unused here. Every code in this int space has to stay distinct from all the others.
	 */
	public static final int TEXT_SEARCH_TYPE_CODE_CONTAINS = 0;

	public static final int TEXT_SEARCH_TYPE_CODE_EXACT_MATCH = 1;

	public static final int TEXT_SEARCH_TYPE_CODE_EXCLUDE_CHILDREN = 2;

	public static final int TEXT_SEARCH_TYPE_CODE_INCLUDE_CHILDREN = 3;

	public static final int TEXT_SEARCH_TYPE_CODE_NOT_MATCH = 4;

	public static final int TEXT_SEARCH_TYPE_CODE_SYNONYM = 5;

	/**
	 * In this block several codes sit next to their opposite: 10 and 11, 16 and 17, 18 and 19, 20
	 * and 21, 23 and 24. Greater and less, with their or-equal forms, take 12 to 15.
	 */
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

	/**
	 * Begins-with and ends-with are the highest codes in the 10 to 26 block, so the next free
	 * value above them is 27.
	 */
	public static final int TEXT_SEARCH_TYPE_CODE_BEGINS_WITH = 25;

	public static final int TEXT_SEARCH_TYPE_CODE_ENDS_WITH = 26;

	/**
	 * Used together with TEXT_SEARCH_TYPE_CODE_EQUAL when searching with the sub table columns from saved search advance
	 * search query
	 */
	public static final String TEXT_SEARCH_VALUE_TYPE_JSON = "JSON";

	/**
	 * Record state codes form their own block, 50 to 53, apart from the value comparisons.
	 * References in code must use the constant name exactly as it is spelled here.
	 */
	public static final int TEXT_SEARCH_TYPE_CODE_RECORD_STATE_NOT_IN_RPOD = 50;

	public static final int TEXT_SEARCH_TYPE_CODE_RECORD_STATE_IN_SYNC = 51;

	public static final int TEXT_SEARCH_TYPE_CODE_RECORD_STATE_CHANGED = 52;

	public static final int TEXT_SEARCH_TYPE_CODE_RECORD_STATE_NEW = 53;

	/**
	 * 100 stands alone, well clear of the other positive codes.
	 */
	public static final int TEXT_SEARCH_TYPE_CODE_USER_WHERE_CLAUSE = 100;

	/**
	 * Primary key search codes are -130 minus the key position, so the third key part is -130 - 3
	 * = -133. Keep this spacing when adding codes so a code can still be read back to its
	 * position.
	 */
	public static final int TEXT_SEARCH_ITEM_PK_1 = -131;

	public static final int TEXT_SEARCH_ITEM_PK_2 = -132;

	public static final int TEXT_SEARCH_ITEM_PK_3 = -133;

	public static final int TEXT_SEARCH_ITEM_PK_4 = -134;

	public static final int TEXT_SEARCH_ITEM_PK_5 = -135;

	/**
	 * Has-error codes follow the same pattern ten lower, -140 minus the position, so position 5
	 * gives -145. The unused values -136 to -140 separate the two series.
	 */
	public static final int TEXT_SEARCH_ITEM_HAS_ERROR_IND_1 = -141;

	public static final int TEXT_SEARCH_ITEM_HAS_ERROR_IND_2 = -142;

	public static final int TEXT_SEARCH_ITEM_HAS_ERROR_IND_3 = -143;

	public static final int TEXT_SEARCH_ITEM_HAS_ERROR_IND_4 = -144;

	public static final int TEXT_SEARCH_ITEM_HAS_ERROR_IND_5 = -145;

	/**
	 * -151 is one code on its own, not one per key part, and sits past the unused values -146 to
	 * -150.
	 */
	public static final int TEXT_SEARCH_ITEM_SECURITY_CONTEXT_VALUE = -151;

	/**
	 * Pending request codes occupy -200 to -219 but are not declared in numeric order: -210
	 * follows -215 further down. Values -204 to -209 and -212 to -214 are unused here. Check the
	 * whole range before adding a code, because a duplicate value cannot be told apart from the
	 * code that already holds it.
	 */
	public static final int TEXT_SEARCH_PENDING_REQUEST_AS_OF_DATE = -200;

	public static final int TEXT_SEARCH_PENDING_REQUEST_EFFECTIVE_DATE = -201;

	public static final int TEXT_SEARCH_PENDING_REQUEST_EXPIRATION_DATE = -202;

	/**
	 * -203 ends the run -200 to -203; the later pending request codes start again at -210.
	 */
	public static final int TEXT_SEARCH_PENDING_REQUEST_WHO = -203;

	public static final int TEXT_SEARCH_PENDING_REQUEST_CREATEDATE = -211;

	public static final int TEXT_SEARCH_PENDING_REQUEST_UPDATEDATE = -215;

	public static final int TEXT_SEARCH_PENDING_REQUEST_APPLIED_STATUS = -210;

	public static final int TEXT_SEARCH_PENDING_REQUEST_HAS_ERROR_IND = -216;

	/**
	 * Item id, attribute id and pending value take -217 to -219, the top end of the pending
	 * request range.
	 */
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
	 * Filter and codeset take -901 and -902, below the owner codes -800 to -802 and the invalid
	 * code value -810.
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
	 * These category codes reuse 0 to 3, the same values as TEXT_SEARCH_TYPE_CODE_CONTAINS through
	 * TEXT_SEARCH_TYPE_CODE_INCLUDE_CHILDREN. A bare int therefore cannot show which set it
	 * belongs to; compare it only against the set its field is meant to hold.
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

	// -----------------------------------------------------------
	// Server Properties
	// -----------------------------------------------------------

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
	 * One timestamp key per tier, web server and app server. The string value, not the constant
	 * name, is the key text, so changing the string changes which stored property is read.
	 */
	public static final String SERVER_PROPERTY_WEB_SERVER_CACHE_CLEAN_TS = "WebServerDataCacheCleanTimestamp";

	public static final String SERVER_PROPERTY_APP_SERVER_CACHE_CLEAN_TS = "AppServerDataCacheCleanTimestamp";

	/**
	 * The key text here differs from the constant name; search for the string itself when tracing
	 * where this property is read or written.
	 */
	public static final String SERVER_PROPERTY_KEY_SNAPSHOT_DATE_COLUMN_IND = "SNAPSHOT_LAST_UPDATE_DATETIME_ADDED";

	/**
	 * These keys are upper case with underscores, unlike the camel-case keys above. Changing the
	 * string changes which key is looked up.
	 */
	public static final String SERVER_PROPERTY_KEY_PENDING_REQUEST_TAB_IND = "PENDING_REQUEST_TAB_IND";

	public static final String SERVER_PROPERTY_KEY_DEMO_FUNCTION_IND = "DEMO_FUNCTION_IND";

	/**
	 * This limit and the import template limit below are separate keys, so each can be set without
	 * affecting the other.
	 */
	public static final String SERVER_PROPERTY_KEY_LINK_REL_TREE_LEVEL_LIMIT = "LINK_REL_TREE_LEVEL_LIMIT";

	public static final String SERVER_PROPERTY_KEY_IMPORT_TEMPLATE_LINK_REL_TREE_LEVEL_LIMIT = "IMPORT_TEMPLATE_LINK_REL_TREE_LEVEL_LIMIT";

	/**
	 * These two keys are dotted names, a different form from the other keys. They differ only in
	 * the validateJob and promoteJob segment, so swapping the strings would swap which job each
	 * setting applies to.
	 */
	public static final String SERVER_PROPERTY_KEY_VALIDATION_JOB_RUN_EXCLUSIVE_IND = "job.controller.validateJob.runAsTopSysJob";

	public static final String SERVER_PROPERTY_KEY_PROMOTE_JOB_RUN_EXCLUSIVE_IND = "job.controller.promoteJob.runAsTopSysJob";

	/**
	 * "LdapInd" is a property key, distinct from the property type name "LdapProperties" declared
	 * above.
	 */
	public static final String SERVER_PROPERTY_KEY_LDAP_IND = "LdapInd";

}
