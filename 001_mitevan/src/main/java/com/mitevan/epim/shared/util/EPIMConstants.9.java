package com.mitevan.epim.shared.util;

/**
 * Shared constants used throughout EPIM.
 */
public class EPIMConstants {
    // 5 => GLN + Classification and Category
    static public final int SUBSCRIPTION_CRITERIA_TYPE_CODE_GLN_Class_Ctgy  = 5;
    // 6 => Target Market + Target Market Subdivision
    static public final int SUBSCRIPTION_CRITERIA_TYPE_CODE_Tgt_Mkt_Tgt_Mkt_Subd = 6;
    // 7 => GTIN + GLN + Target Market + Classification and Category
    static public final int SUBSCRIPTION_CRITERIA_TYPE_CODE_GTIN_GLN_Tgt_Mkt_Class_Ctgy = 7;

    /**
     * Blank final array: it must be assigned exactly once while the class initializes. Only the
     * reference is fixed, so any caller can still overwrite its elements for everyone.
     */
    static public final int[] SUBSCRIPTION_CRITERIA_TYPE_CODE_LIST;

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
     * 0 => no path, 1 => full path, 2 => relative path.
     */
    static public final int CODE_SET_TAXONOMY_PATH_CODE_NO_PATH = 0;
    static public final int CODE_SET_TAXONOMY_PATH_CODE_FULL_PATH = 1;
    static public final int CODE_SET_TAXONOMY_PATH_CODE_RELATIVE_PATH = 2;
    // .
    static public final String CODE_SET_TAXONOMY_PATH_DELIMITER_DOT = ".";

    /**
     * Blank final like the list above. The reference cannot change after class initialization, but
     * the array's elements can, so callers should not write into it.
     */
    static public final String CODE_SET_TAXONOMY_PATH_DELIMITER_LIST[];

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
     * 0 => supply side, 1 => demand side.
     */
    static public final int EPIM_INSTANCE_TYPE_SUPPLY_SIDE = 0;
    static public final int EPIM_INSTANCE_TYPE_DEMAND_SIDE = 1;
    /**
     * Two separate blocks, 0 to 2 and 100 to 106. A new state must not reuse a number from either
     * block.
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
     * All text search codes are negative. -110 and -114 are unassigned, and a new code must not
     * repeat any value already listed.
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
     * Pairs with TEXT_SEARCH_ITEM_VALIDATION_LEVEL_IND_STR below.
     */
    static public final int TEXT_SEARCH_ITEM_VALIDATION_LEVEL_IND = -118;
    /**
     * Pairs with TEXT_SEARCH_ITEM_GLOBAL_IND_STR below.
     */
    static public final int TEXT_SEARCH_ITEM_GLOBAL_IND = -119;

    /**
     * Pairs with TEXT_SEARCH_ITEM_MODIFY_ACTION_STR below.
     */
    static public final int TEXT_SEARCH_ITEM_MODIFY_ACTION = -120;

    /**
     * Pairs with TEXT_SEARCH_ITEM_STATE_UPDATE_MSG_STR below.
     */
    static public final int TEXT_SEARCH_ITEM_STATE_UPDATE_MSG = -121;

    /**
     * Pairs with TEXT_SEARCH_ITEM_STATE_UPDATE_TIME_STR below.
     */
    static public final int TEXT_SEARCH_ITEM_STATE_UPDATE_TIME = -122;

    /**
     * Unlike the codes above, this one has no matching _STR name in this class.
     */
    static public final int TEXT_SEARCH_ITEM_WORKFLOW_TASK = -123;

    /**
     * Blank final array assigned during class initialization. Its contents stay writable from any
     * caller sharing this class.
     */
    static public final int[] ITEM_STATE_LIST;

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
     * 'MODIFY_ACTION'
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
     * 0, 1 and 3 are used here and 2 is not. These are long, so they cannot serve as switch case
     * labels.
     */
    static public final long ATTR_CODE_SET_MAPPING_HIERARCHY_ONLY = 0L;
    static public final long ATTR_CODE_SET_MAPPING_ALL = 1L;
    static public final long ATTR_CODE_SET_MAPPING_TAXONOMY_ONLY = 3L;

    // 0 => 'CREATE'
    static public final int CUSTOM_EXTERNAL_FUNCTION_CREATE = 0;

    // 1 => 'UPDATE'
    static public final int CUSTOM_EXTERNAL_FUNCTION_UPDATE = 1;

    /**
     * 2 => 'DELIST'
     */
    static public final int CUSTOM_EXTERNAL_FUNCTION_DELIST = 2;

    /**
     * 3 => 'DELETE'
     */
    static public final int CUSTOM_EXTERNAL_FUNCTION_DELETE = 3;

    /**
     * 4 => 'PUBLISH'
     */
    static public final int CUSTOM_EXTERNAL_FUNCTION_PUBLISH  = 4;

    /**
     * 5 => 'STATUS_CHANGE'. 6 through 9 are unassigned before PROMOTE at 10.
     */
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
     * Tag names, compared as exact strings.
     */
    static public final String PARENT_PK_COLS_TAG = "ParentPkCols";
    static public final String CHILD_PK_COLS_TAG = "ChildPkCols";
    // 1
    static public final int USER_PREF_CODESET_DESC_INCLUDE = 1;
    // 0
    static public final int USER_PREF_CODESET_DESC_NOT_INCLUDE = 0;

	/**
	 * Contiguous codes 0 to 7. A new indicator should take 8 so it does not collide with these.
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
	 * 0 => not indexed, 1 => indexed, 2 => indexed case insensitive.
	 */
	static public final int REPOSITORY_FMT_INDEX_IND_NONE = 0;
	static public final int REPOSITORY_FMT_INDEX_IND_YES = 1;
	static public final int REPOSITORY_FMT_INDEX_IND_YES_CASE_INSENSITIVE = 2;

	/**
	 * 0 to 7 in sequence, with PROMOTE set apart below.
	 */
	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_PENDING = 0;
	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_PENDING_APPROVAL = 1;
	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_ACTIVE = 2;
	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_COMPLETE = 3;
	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_PENDING_PROCESSING = 4;
	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_REVERT_PROCESSING = 5;
	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_NEW = 6;
	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_CANCEL = 7;
	/**
	 * Kept negative so it stays outside the 0 to 7 block of ordinary status codes above.
	 */
	static public final int PENDING_CHANGE_REQUEST_STATUS_CODE_PROMOTE = -99;

	/**
	 * These reuse the numbers of the matching pending change request status codes, for example
	 * CANCEL is 7 in both lists. 4, 5 and 6 have no applied counterpart.
	 */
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
     * These aliases are neither final nor initialized here, so they read as null until something
     * assigns them. Any later assignment changes them for every user of this class.
     */
    static public String TABLE_ALIAS_MASTER_REPOSITORY_ITEM;
    static public String TABLE_ALIAS_SNAPSHOT;
    static public String TABLE_ALIAS_WORKITEM_VERSION_ITEM;
    static public String TABLE_ALIAS_WORKITEM_VERSION;

    /**
     * Non-final and null until assigned, like the aliases above.
     */
    static public String TABLE_ALIAS_REPO_SUB_QUERY;
    static public String TABLE_ALIAS_LINK_SUB_QUERY;
    static public String TABLE_ALIAS_CODESET_SUB_QUERY;

    /**
     * Non-final and null until assigned. Code that builds names from these keys must run only
     * after they are set.
     */
    static public String REPOSITORY_VERSION_NAME_KEY;
    static public String REPOSITORY_VERSION_DESC_KEY;
    static public String REPOSITORY_VERSION_STAGING_NAME_KEY;
    static public String REPOSITORY_VERSION_PRODUCTION_NAME_KEY;
    static public String REPOSITORY_VERSION_ARCHIVE_NAME_KEY;

    /**
     * Contiguous long codes 0 to 13. Because they are long, they cannot be switch case labels, so
     * callers must compare them with ==.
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
     * 0 => no link relation, 1 => item.
     */
    static public final long REPOSITORY_LINKREL_TYPE_NONE = 0L;
    static public final long REPOSITORY_LINKREL_TYPE_ITEM = 1L;

    /**
     * Not final and null until assigned.
     */
    static public String PRODUCT_TAXONOMY_LIST;

    static public String PRODUCT_TAXONOMY_REPO_NAME;
    static public String PRODUCT_TAXONOMY_SEQ_ATTR_NAME;
    static public String PRODUCT_TAXONOMY_TAX_ATTR_NAME;

    /**
     * None of these file settings are final or initialized here. Reading one before it is assigned
     * gives null.
     */
    static public String FILE_TYPES;
    static public String FILE_TYPE_CSV;
    static public String FILE_TYPE_XLS;
    static public String FILE_TYPE_XLSX;
    static public String FILE_TYPE_XML;
    static public String FILE_Name;
    static public String PRODUCT_TAXONOMY_TAX_NAME;
    static public String PRODUCT_TAXONOMY_NAME_LIST;

    /**
     * Entry actions numbered from 1, so 0 is not a valid action here.
     */
    static public final long PRODUCT_TAXONOMY_UPDATE_ENTRY = 1L;
    static public final long PRODUCT_TAXONOMY_ADD_ENTRY = 2L;
    static public final long PRODUCT_TAXONOMY_DELETE_ENTRY = 3L;
    static public final long PRODUCT_TAXONOMY_ADD_OR_UPDATE_ENTRY = 4L;

    /**
     * Numbered 0 to 7, then 13 and 14. 8 to 12 are unassigned, and the numbering continues from 15
     * below.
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

	/**
	 * 15 to 23 follow directly after 14 above.
	 */
	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_LOG_JOB_ID_ATTR_VALUE = 15L;
	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_LOG_JOB_STATUS_ATTR_VALUE = 16L;
	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_LOG_OUTPUT_TABLE_NAME_ATTR_VALUE = 17L;
	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_LOG_OUTPUT_FILE_NAME_ATTR_VALUE = 18L;
	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_ICON_LEGEND = 19L;
	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_ICON_ATTR_NAME = 20L;
	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_ICON_ATTR_VALUE = 21L;
	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_ICON_OPERATOR = 22L;
	static public final long FORMAT_ATTR_SPECIAL_FUNCTION_PUB_ICON_FILENAME = 23L;

    /**
     * 24 to 37 in sequence. A new function should take 38.
     */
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
}
