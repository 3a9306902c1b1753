package com.mitevan.epim.shared.util;
import java.util.Vector;

/**
 * Shared constants for job types, batch statuses, notification message keys,
 * validation rules and operators, and job and sync tag names.
 */
public class EPIMConstants {

    // initial state name for each job type code.
    public final static String[][] JOB_TYPE_STATE_NAME_LIST = new String[][]{
        //{ Job type code,  Initial state name                           }
        { String.valueOf(40), "Inputs" },
        {  String.valueOf(1), "Inputs" },
        { String.valueOf(53), "Inputs" },
        { String.valueOf(39), "Inputs" },
        { String.valueOf(38), "Inputs" },
        { String.valueOf(12), "Outputs"},
        {  String.valueOf(3), "State"  },
        { String.valueOf(37), "Outputs"},
        {  String.valueOf(5), "Inputs" },
        { String.valueOf(10), "Inputs" },
        { String.valueOf(29), "Inputs" },
        { String.valueOf(30), "Inputs" },
        { String.valueOf(17), "Inputs" },
        { String.valueOf(35), "Inputs" },
        { String.valueOf(25), "Outputs"},
        { String.valueOf(26), "Inputs" },
        { String.valueOf(27), "Inputs" },
        { String.valueOf(18), "Inputs" },
        {  String.valueOf(4), "Inputs" },
        { String.valueOf(11), "Outputs"},
        { String.valueOf(19), "Inputs" },
        {  String.valueOf(7), "Inputs" },
        {  String.valueOf(9), "State"  },
        { String.valueOf(16), "Inputs" },
        { String.valueOf(42), "Inputs" },
        { String.valueOf(43), "Inputs" },
        { String.valueOf(44), "Inputs" },
        { String.valueOf(45), "Outputs"}
    };

	// batch status.
	public static final int BATCH_STATUS_PROCESSING = 99;
	/**
	 * Status values do not follow the order of progress: NEW is 0, PROCESSING is 99, DONE is 1,
	 * CANCEL is 2 and ERROR is -1. A range or greater-than check on them says nothing about
	 * progress.
	 */
	public static final int BATCH_STATUS_NEW = 0;
	public static final int BATCH_STATUS_DONE = 1;
	public static final int BATCH_STATUS_CANCEL = 2;
	public static final int BATCH_STATUS_ERROR = -1;

	// hash keys for the notification message.
    public static final String NOTIFICATION_MSG_HASH_KEY_JOB_ID  = "JobObjectID";
    public static final String NOTIFICATION_MSG_HASH_KEY_JOB_TYPE_CODE  = "JobTypeCode";
    public static final String NOTIFICATION_MSG_HASH_KEY_BATCH_ID = "BatchObjectID";
    public static final String NOTIFICATION_MSG_HASH_KEY_ITEM_ID_LIST = "ItemIdList";
    /**
     * Keys are case-sensitive strings. This one starts in lower case, unlike the other message
     * keys.
     */
    public static final String NOTIFICATION_MSG_HASH_KEY_SAVED_SET_ID = "savedSetId";
    public static final String NOTIFICATION_MSG_HASH_KEY_PARAMETERS_JSON = "parametersJSON";

	// event types.
    public static final Long EVENT_TYPE_CODE_STORE_ITEM =  new Long(0);
	/**
	 * These are Long objects built with new Long, so == against any other Long, even one holding
	 * the same number, compares references and is false. Compare with equals() or longValue().
	 */
	public static final Long EVENT_TYPE_CODE_STATUS_CHANGE =  new Long(1);
	public static final Long EVENT_TYPE_CODE_AMQP =  new Long(100);

	// hash keys for the Event notification message.
    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_TYPE_STORE_ITEM = "StoreItem";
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
    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_PASSWORD = "Password";


    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_WF_NAME = "WorkFlowName";
    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_WF_STP = "StartPoint";
    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_WF_LOGIN = "WorkFlowLogin";
    public static final String NOTIFICATION_MSG_HASH_KEY_EVENT_WF_PASSWORD = "WorkFlowPassword";


	// status codes
	public static final int SUCCESS_CODE = 0;
	/**
	 * Shares the value -1 with BATCH_STATUS_ERROR but is a separate constant. Changing one leaves
	 * the other as it is.
	 */
	public static final int ERROR_CODE = -1;

    // validation rule types
    public static final String VALIDATION_RULE_TYPE_SIMPLE = "1";
    /**
     * Rule types are strings, so compare them with equals(). Do not order them as text, because
     * "10" through "13" sort before "2".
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
	 * Levels run from 1 to 5 with no gaps, and A has the lowest number.
	 */
	public static final int VALIDATION_RULE_LEVEL_B = 2;
	public static final int VALIDATION_RULE_LEVEL_C = 3;
	public static final int VALIDATION_RULE_LEVEL_D = 4;
	public static final int VALIDATION_RULE_LEVEL_E = 5;

	private static Vector<Integer> validationRuleLevels = null;
	private static Integer maxRuleLevel = null;

	public static final int VALIDATION_LEVEL_POST_ACTION_DEFAULT = 0;
	public static final int VALIDATION_LEVEL_POST_ACTION_AUTO_ELEVATE_AFTER_VALIDATE = 1;
	public static final int VALIDATION_LEVEL_POST_ACTION_AUTO_ELEVATE_AFTER_VALIDATE_IGNORE_WARNINGS = 2;

	public static final String STATUS_RECORD_STATE = "record_state";
	public static final String STATUS_EXTERNAL_SESSION_INFO = "external_session_info";
	public static final String STATUS_PRODUCTION_STATE = "production_state";
	public static final String STATUS_WORKFLOW_STATE = "workflow_state";
	public static final String STATUS_MESSAGE_ID = "message_id";
	public static final String STATUS_TANSACTION_ID = "transaction_id";
	public static final String STATUS_STATE_UPDATE_MESSAGE = "state_update_message";

	public static final int VALIDATION_OPTIONS_0 = 0;
	public static final int VALIDATION_OPTIONS_1 = 1;
	public static final int VALIDATION_OPTIONS_2 = 2;

	public static final String VALIDATION_OPERATOR_EQUAL = "=";
	/**
	 * "<" is a prefix of "<=" and "<>", and ">" is a prefix of ">=". Any lookup by prefix must try
	 * the two-character forms first.
	 */
	public static final String VALIDATION_OPERATOR_NOT_EQUAL = "<>";
	public static final String VALIDATION_OPERATOR_LESS = "<";
	public static final String VALIDATION_OPERATOR_LESS_OR_EQUAL = "<=";
	public static final String VALIDATION_OPERATOR_GREATER = ">";
	public static final String VALIDATION_OPERATOR_GREATER_OR_EQUAL = ">=";
	/**
	 * These operators contain spaces, so match them as whole strings, not word by word.
	 */
	public static final String VALIDATION_OPERATOR_NULL = "IS NULL";
	public static final String VALIDATION_OPERATOR_NOT_NULL = "IS NOT NULL";
	public static final String VALIDATION_OPERATOR_IN = "IN";
	public static final String VALIDATION_OPERATOR_BETWEEN = "BETWEEN";
	public static final String VALIDATION_OPERATOR_IS_TRUE = "IS TRUE";
	public static final String VALIDATION_OPERATOR_IS_FALSE = "IS FALSE";
	public static final String VALIDATION_OPERATOR_LIKE = "LIKE";
	public static final String VALIDATION_OPERATOR_UNIQUE = "UNIQUE";
	public static final String VALIDATION_OPERATOR_IN_SEPERATOR = ",";
	/**
	 * A single double-quote character, kept separate from the comma that splits IN lists.
	 */
	public static final String VALIDATION_OPERATOR_IN_ESCAPETEXTQUALIFIER = "\"";
	public static final String VALIDATION_SYS_DATE = "sysdate";

	public static final int VALIDATION_SEVERITY_NONE = 0;
	public static final int VALIDATION_SEVERITY_WARNING = 1;
	/**
	 * There is no severity 2. WARNING is 1 and SEVERE is 3, so among these values a test such as
	 * severity > VALIDATION_SEVERITY_WARNING holds only for SEVERE.
	 */
	public static final int VALIDATION_SEVERITY_SEVERE = 3;

    // formats
    public static final String DATE_FORMAT_PATTERN = "MM/dd/yyyy";
    /**
     * The patterns use SimpleDateFormat syntax. MM is the month while mm would be minutes, and HH
     * is the 0-23 hour. Text must give the month before the day.
     */
    public static final String TIMESTAMP_FORMAT_PATTERN = "MM/dd/yyyy HH:mm:ss";

    // object type
    public static final String OBJECT_TYPE_SUFFIX = "_TYPE";

    // job saved set
    public static final String JOB_SAVED_SET_ID = "_SAVED_SET_ID";
    /**
     * JOB_SAVED_SET_ID is a prefix of this value, so tag lookups must compare whole names, not use
     * startsWith.
     */
    public static final String JOB_SAVED_SET_ID_FOR_ADD_ITEMS = "_SAVED_SET_ID_FOR_ADD_ITEMS";

    // update all job tags
    public static final String UPDATE_ALL_FILTER_ID_TAGNAME = "_UI_FILTER_ID";
    public static final String UPDATE_ALL_WHERE_TAGNAME = "_UI_WHERE";
    /**
     * This value is a prefix of the next two tag names, so match whole names only.
     */
    public static final String UPDATE_ALL_TEXT_SEARCH_CONFIG_TAGNAME = "_UI_TXT_SEARCH_CONFIG";
    public static final String UPDATE_ALL_TEXT_SEARCH_CONFIG_AND_OR_TAGNAME = "_UI_TXT_SEARCH_CONFIG_AND_OR";
    public static final String UPDATE_ALL_TEXT_SEARCH_CONFIG_ATTR_VALUES_TAGNAME = "_UI_TXT_SEARCH_CONFIG_ATTR_VALUES";

    // sync in job
    public static final String SYNC_IN_OVERWRITE_MEDIA_TAGNAME = "_OVERWRITE_MEDIA";

    // export bundle job
    public static final String EXPORT_BUNDLE_REPOSITORY_TAGNAME = "_LINKED_REPOSITORY";


    // snapshot job
    public static final String JOB_SNAPSHOT_POPULATION_TAGNAME = "_SNAPSHOT_POPULATION";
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
     * Same string as JOB_NAMED_EVENT_ID, so named event jobs and pending request jobs read one
     * tag. Changing either value splits them.
     */
    public static final String JOB_PENDING_REQUEST_ID_TAGNAME = "_PENDING_REQUEST_ID";
    /**
     * The value does not carry the "_PENDING_REQUEST" part of the constant name. Search stored
     * tags by value.
     */
    public static final String JOB_PENDING_REQUEST_EFFECTIVE_EXPIRED_TAGNAME = "_EFFECTIVE_EXPIRED_IND";

    // export job tags
    public static final String JOB_EXPORT_PROJECTION_FLAG_TAGNAME = "_PROJECTION_FLAG";
    public static final String JOB_EXPORT_PROJECTION_LIST_TAGNAME = "_PROJECTION_LIST";
    public static final String JOB_EXPORT_EXCLUDE_LINKS_TAGNAME = "_EXCLUDE_LINKS";
    public static final String JOB_EXPORT_TSC_ATTR_VALUES_TAGNAME = "_TSC_ATTR_VALUES";
    public static final String JOB_EXPORT_FILE_FORMAT_TAGNAME = "_FILE_FORMAT";
    public static final String JOB_EXPORT_DATA_FORMAT_IND_TAGNAME = "_DATA_FORMAT_IND";
    public static final String JOB_EXPORT_ATTACHMENT_IND_TAGNAME = "_ATTACHMENT_IND";
    public static final String JOB_EXPORT_PEND_RQST_DATE_TAGNAME = "_PEND_RQST_DATE"; // for pending request
    public static final String JOB_EXPORT_TAX_NODE_TAGNAME = "_TAX_NODE";
    public static final String JOB_EXPORT_INCLUDE_EXT_ATTRS_TAGNAME = "_INCLUDE_EXT_ATTRS";
    public static final String JOB_EXPORT_SEPARATE_DYN_ATTRS_TAGNAME = "_SEPARATE_DYN_ATTRS";
    public static final String JOB_EXPORT_TSC_ID_TAGNAME = "_TSC_ID";
    public static final String JOB_EXPORT_AND_IND_TAGNAME = "_AND_IND";
    /**
     * "_WHERE" is also the end of "_UI_WHERE", so endsWith matching would mix up this tag and
     * UPDATE_ALL_WHERE_TAGNAME.
     */
    public static final String JOB_EXPORT_WHERE_TAGNAME = "_WHERE";
    public static final String JOB_EXPORT_ENCODING_TAGNAME = "_ENCODING";
    public static final String JOB_EXPORT_TEMPORARY_SAVED_SET_TAGNAME = "_TEMP_SS";
    public static final String JOB_EXPORT_LANGUAGE_ID_TAGNAME = "_LANGUAGE_ID";
    public static final String JOB_EXPORT_CREATE_ZIP_FILE_TAGNAME = "_CREATE_ZIP_FILE";

    // web product creation job tags.
    public static final String JOB_WEBPRODUCT_SPLITCLONE_ACTION_TAGNAME = "SPLIT_CLONE_ACTION";
    /**
     * This value is a prefix of the two source repository tags below, so match whole names.
     */
    public static final String JOB_WEBPRODUCT_SPLITCLONE_ATTRS_TAGNAME =  "_SPLIT_CLONE_ATTRS";
    public static final String JOB_WEBPRODUCT_SPLITCLONE_SRC_REPO_ID_TAGNAME = "_SPLIT_CLONE_ATTRS_SRC_REPO_ID";
    public static final String JOB_WEBPRODUCT_SPLITCLONE_SRC_REPO_ORIG_ITEM_ID_TAGNAME =  "_SPLIT_CLONE_ATTRS_SRC_REPO_ORIG_ITEM_ID";
    /**
     * These four tags use "_SPLITCLONE_" with no underscore inside it, unlike "_SPLIT_CLONE_"
     * above.
     */
    public static final String JOB_WEBPRODUCT_SPLITCLONE_WEB_TO_MID_OPTION_LINK_ID_TAGNAME = "_SPLITCLONE_WEB_TO_MID_OPTION_LINK_ID";
    public static final String JOB_WEBPRODUCT_SPLITCLONE_WEB_TO_MID_OPTION_TYPE_LINK_ID_TAGNAME = "_SPLITCLONE_WEB_TO_MID_OPTION_TYPE_LINK_ID";
    public static final String JOB_WEBPRODUCT_SPLITCLONE_MASTER_TO_MID_OPTION_LINK_ID_TAGNAME = "_SPLITCLONE_MASTER_TO_MID_OPTION_LINK_ID";
    public static final String JOB_WEBPRODUCT_SPLITCLONE_WEB_SKU_TO_MID_OPTION_LINK_ID_TAGNAME = "_SPLITCLONE_WEB_SKU_TO_MID_OPTION_LINK_ID";

    // named event job tags
    public static final String JOB_NAMED_EVENT_ID = "_PENDING_REQUEST_ID"; // use same tag name as pending event

    // copy data
    public static final String COPY_DATA_TARGET_REPOSITORY_ID = "COPY_DATA_TARGET_REPOSITORY_ID";

    /**
     * Media modes are the strings "0", "1" and "2", so compare them with equals().
     */
    public static final String SYNC_IN_SKIP_MEDIA = "0";
    public static final String SYNC_IN_ZIP_MEDIA = "1";
    public static final String SYNC_IN_DIR_MEDIA = "2";

    // sync in media
    public static final String SYNC_IN_MEDIA_IND = "SYNC_IN_MEDIA_IND";
    public static final String SYNC_IN_MEDIA_FILENAME = "SYNC_IN_MEDIA_FILENAME";
    public static final String SYNC_IN_MEDIA_DIRECTORY = "SYNC_IN_MEDIA_DIRECTORY";

    public static final String SYNC_IN_LINK_IND = "SYNC_IN_LINK_IND";
    public static final String SYNC_IN_LINK_FILENAME = "SYNC_IN_LINK_FILENAME";
    public static final String SYNC_IN_BASIC_IND = "SYNC_IN_BASIC_IND";


    /**
     * These hold the same values as JOB_SNAPSHOT_POPULATION_TAGNAME, JOB_MEDIA_POPULATION_TAGNAME,
     * JOB_LINK_POPULATION_TAGNAME and JOB_SEND_SAVED_SET_TO_WORKFLOW_TAGNAME. A tag written under
     * one name is found under the other only while the values stay equal.
     */
    public static final String JOB_XML_SNAPSHOT_POPULATION_TAGNAME = "_SNAPSHOT_POPULATION";
    public static final String JOB_XML_MEDIA_POPULATION_TAGNAME = "_MEDIA_POPULATION";
    public static final String JOB_XML_LINK_POPULATION_TAGNAME = "_LINK_POPULATION";
    public static final String JOB_XML_SEND_SAVED_SET_TO_WORKFLOW_TAGNAME = "_SEND_SAVED_SET_TO_WORKFLOW";
    public static final String JOB_XML_EXTENDED_ATTR_SYNC_TAGNAME = "_EXTENDED_ATTR_SYNC";
    public static final String JOB_XML_LINK_RELATIONSHIP_SYNC_TAGNAME = "_LINK_RELATIONSHIP_SYNC";

    public static final String JOB_XML_EXTENDED_ATTR_TAX_NAME = "_EXTENDED_ATTR_TAX_NAME";
    public static final String JOB_XML_EXTENDED_ATTR_TAX_NODE = "_EXTENDED_ATTR_TAX_NODE";
    public static final String JOB_XML_EXTENDED_FILE_CONTAIN_TAX_NODE = "_EXTENDED_FILE_CONTAIN_TAX_NODE";

    /**
     * These repeat the SYNC_IN_* values above exactly. Change them in pairs.
     */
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
    public static final String JOB_XML_SYNC_ALLOW_CUSTOM_TRIGGERS = "SYNC_ALLOW_CUSTOM_TRIGGERS";
    public static final String JOB_XML_SYNC_USE_ITEM_ID = "SYNC_USE_ITEM_ID";
    /**
     * These values are shorter than their constant names, so search stored job tags by value, not
     * by name.
     */
    public static final String JOB_XML_SYNC_CREATE_SAVED_SET_OF_DELETED_ITEMS = "CREATE_SS_OF_DEL_ITEMS";
    public static final String JOB_XML_SYNC_ALLOW_INSERT_ALTERNATE_PRI_KEY_AND_AUTO_SEQ = "ALT_KEY_AUTO_SEQ_INSERT";
    public static final String JOB_XML_SYNC_SAVED_SET_OF_DELETED_ITEMS_NAME = "SS_OF_DEL_ITEMS_NAME";
    public static final String JOB_XML_SYNC_PERFORM_DUPLICATE_FOR_NULL_PK = "SYNC_PERFORM_DUPLICATE_FOR_NULL_PK";
    public static final String JOB_XML_SYNC_DISALLOW_NULL_PK = "SYNC_DISALLOW_NULL_PK";
    public static final String JOB_XML_SYNC_UPDATE_ONLY = "SYNC_UPDATE_ONLY";
    public static final String JOB_XML_SYNC_CREATE_ONLY = "SYNC_CREATE_ONLY";
    public static final String JOB_XML_SYNC_FORCE_FIRST_TIME_SYNC = "SYNC_FORCE_FIRST_TIME_SYNC";
    public static final String JOB_XML_SYNC_ENCODING = "SYNC_ENCODING";
    public static final String JOB_XML_SYNC_DELETE_CUSTOM_FILE = "SYNC_DELETE_CUSTOM_FILE";
    public static final String JOB_XML_SYNC_FORMAT_DATE = "SYNC_FORMAT_DATE";
    public static final String JOB_XML_SYNC_SCAN_HTML = "SYNC_SCAN_HTML";
    public static final String JOB_XML_SYNC_SCAN_XML = "SYNC_SCAN_XML";
    public static final String JOB_XML_SYNC_TO_LANGUAGE = "SYNC_TO_LANGUAGE";
}
