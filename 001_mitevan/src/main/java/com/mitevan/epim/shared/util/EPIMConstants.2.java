package com.mitevan.epim.shared.util;

import java.util.HashSet;

public class EPIMConstants
{
    /**
     * Runs once when this class is initialized. Compile-time String and primitive constants are
     * inlined by callers and do not trigger that, but calling a method or reading a Long or array
     * field here does.
     */
    public static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    // transform the file type name into a number; unknown or empty names map to Excel
    public static int getFileFormatByName(String strFmt)
    {
        // A null name would also reach the final else, because equalsIgnoreCase returns false for
        // null. This early return gives the same result, 1, as any unknown name.
        if (strFmt == null || strFmt.length() == 0)
        {
            return 1;
        }
        if("CSV".equalsIgnoreCase(strFmt))
        {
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
    } // public static int getFileFormatByName(String strFmt)

    /**
     * The position of each name is its numeric id: getEncodingByName returns these indexes, so
     * reordering or inserting entries changes the meaning of every stored encoding id. Only
     * appending keeps existing ids.
     */
    public static String[] EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID =
    { "DEFAULT", "UTF-8", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "WINDOWS-1251", "ISO-8859-1", "MacRoman" };


    // constants used for registering dynamic import associations
    public static final String IMPORT_DYN_ASSOC_FILENAME = "FILENAME";
    public static final String IMPORT_DYN_ASSOC_NAME = "NAME";
    public static final String IMPORT_DYN_ASSOC_DESC = "DESCRIPTION";
    public static final String IMPORT_DYN_ASSOC_CODE_SET_ID = "CODE_SET_ID";
    public static final String IMPORT_DYN_ASSOC_PROFILE_ID = "PROFILE_ID";
    public static final String IMPORT_DYN_ASSOC_INHERIT_IND = "INHERIT_IND";

    public static final String IMPORT_DYN_ASSOC_FILE_LAYOUT = "FILE_LAYOUT";

    // transform the encoding name into its index in EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID;
    // unknown or empty names map to DEFAULT
    public static int getEncodingByName(String strEncoding)
    {
        if (strEncoding == null || strEncoding.length() == 0)
        {
            return 0;
        }
        // Each returned number must equal the name's index in
        // EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID, for example "ISO-8859-1" gives 7.
        // Matching ignores case, so "utf-8" also gives 1.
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
            // "DEFAULT" itself reaches this branch and gets 0, as do misspelled names, so a bad
            // name is not reported.
            return 0;
        } // else
    } // public static int getEncodingByName(String strEncoding)

    /**
     * The two entries must stay equal to IMPORT_DYN_ASSOC_FILE_LAYOUT_TYPE_DEFAULT and
     * IMPORT_DYN_ASSOC_FILE_LAYOUT_TYPE_GPC below.
     */
    public static final String[] IMPORT_DYN_ASSOC_FILE_LAYOUT_TYPE_LIST =
    { "Default", "GPC" };

    public static final String IMPORT_DYN_ASSOC_FILE_LAYOUT_TYPE_DEFAULT = "Default";
    public static final String IMPORT_DYN_ASSOC_FILE_LAYOUT_TYPE_GPC = "GPC";


    // constants used for EXPORT of Pending Requests
    public static final String PENDING_REQUEST_EXPORT_FILENAME = "FILENAME";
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
    public static final String PENDING_REQUEST_EXPORT_SEARCH_VALUE =
        "SEARCH_VALUE";
    public static final String PENDING_REQUEST_EXPORT_ITEM_ID = "ITEM_ID";


    // constants used for copy hierarchy
    public static final String COPY_HIERARCHY_OLD_CODESET_ID = "OLD_CODESET_ID";
    public static final String COPY_HIERARCHY_NEW_CODESET_NAME = "NEW_CODESET_NAME";
    public static final String COPY_HIERARCHY_TEMP_TABLE_NAME = "TEMP_TABLE_NAME";


    // constants used for registering pending requests
    public static final String PENDING_REQUEST_IMPORT_TRANSACTION_TYPE_CODE =
        "TRANSACTION_TYPE_CODE";

    /**
     * The transaction type is stored as a single letter. Code comparing against it must use these
     * exact uppercase strings.
     */
    public static final String PENDING_REQUEST_IMPORT_TRANSACTION_TYPE_INSERT =
        "I";
    public static final String PENDING_REQUEST_IMPORT_TRANSACTION_TYPE_UPDATE =
        "U";
    public static final String PENDING_REQUEST_IMPORT_TRANSACTION_TYPE_DELETE =
        "D";

    public static final String PENDING_REQUEST_IMPORT_APPROVAL_IND =
        "APPROVAL_IND";

    public static final String PENDING_REQUEST_IMPORT_FILE_TIMEZONE_RAWOFFSET =
        "FILE_TIMEZONE_RAWOFFSET";
    public static final String PENDING_REQUEST_IMPORT_FILE_TIMEZONE_ID =
        "FILE_TIMEZONE_ID";

    public static final String EXPORT_ATTACHMENT_INCLUDED = "1";


    // Work Queue related constants
    public static final String VALIDATION_JOB_OPTION_STR = "VALIDATIONJOBOPTION";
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
     * These are long values, unlike most int indicators in this class, so comparisons must use a
     * long or a widened int.
     */
    public static final long VALIDATION_JOB_CORRECTION_FILE_TYPE_NONE = 0;
    public static final long VALIDATION_JOB_CORRECTION_FILE_TYPE_PER_ATTR = 1;
    public static final long VALIDATION_JOB_CORRECTION_FILE_TYPE_SINGLE = 2;

    public static final String CUSTOM_JOB_SUBTYPE_STR = "CUSTOM_JOB_SUBTYPE";
    public static final String CUSTOM_JOB_BLOCKING_LEVEL_STR = "CUSTOM_JOB_BLOCKING_LEVEL";
    public static final String CUSTOM_JOB_PARAMETERS_JSON_STR = "CUSTOM_JOB_PARAMETERS_JSON";
    public static final String CUSTOM_JOB_CLASSPATH_STR = "CUSTOM_JOB_CLASSPATH";

  // Constants for the tab ids
  public static final Long ATTR_TAB_ID_DYN_ATTRS = new Long(6);
  public static final Long ATTR_TAB_ID_STATE = new Long(7);
  public static final Long ATTR_TAB_ID_LINKED_REPOSITORIES = new Long(8);
  public static final Long ATTR_TAB_ID_EXTENDED_ATTRIBUTES = new Long(1);
  public static final Long ATTR_TAB_ID_LINKED_DAM = new Long(9);
  public static final String ATTR_TAB_TYPE_EXTENDED_ATTRIBUTES = "EXTENDED";
  public static final String ATTR_TAB_NAME_EXTENDED_ATTRIBUTES = "Extended Attributes";

  // constants for major attr groups
  public static final String ATTR_GROUP_NAME_EXTENDED_ATTRIBUTES = "Extended Attributes";

  /**
   * Each Long here is a distinct object made with new Long, so comparing against another Long with
   * == is false even when the values match; use equals or compare longValue().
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

  public static final int ATTR_HIERARCHY_IND_KEY = 1;
  public static final int ATTR_HIERARCHY_IND_QUANTITY = 2;

  public static final Long ATTR_GROSS_WEIGHT = new Long(62);
  public static final Long ATTR_NET_WEIGHT = new Long(63);
  public static final Long ATTR_WEIGHT_UNITS = new Long(64);

  // SerialVersionUID values for serialized classes
  public static final long CLASS_ObjectMessage_serialVersionUID = 20050101001l;
  public static final long CLASS_MessageResponse_serialVersionUID = 20040301002l;

  // General Availability Constants
  public static final int INDICATOR_NO = 0;
  public static final int INDICATOR_YES = 1;
  public static final String YES = "YES";
  public static final String NO = "NO";

  // Filter types for lookups
  public static final int FILTER_SEEDED_ONLY = 0;
  public static final int FILTER_CUSTOM_ONLY = 1;
  public static final int FILTER_ALL = 2;

  /**
   * CODE_SET_TYPE_ALL is 2 and lies between the concrete types; the taxonomy type was given 3
   * after it.
   */
  public static final int CODE_SET_TYPE_CODE_SET = 0;
  public static final int CODE_SET_TYPE_HIERARCHY = 1;
  public static final int CODE_SET_TYPE_ALL = 2;
  public static final int CODE_SET_TYPE_TAXONOMY = 3;

  public static final int FORMAT_SEEDED_ONLY = 0;
  public static final int FORMAT_CUSTOM_ONLY = 1;
  public static final int FORMAT_ALL = 2;
  public static final String FORMAT_CUSTOM = "CUSTOM";

  /**
   * Builds a new set on every call, so callers may modify it without affecting other callers. It
   * holds 0, 1, 2 and 3, including CODE_SET_TYPE_ALL.
   */
  public static HashSet<Integer> getCodeSetTypeHashSet()
    {

      HashSet<Integer> retSet = new HashSet<Integer>();
      retSet.add(CODE_SET_TYPE_CODE_SET);
      retSet.add(CODE_SET_TYPE_HIERARCHY);
      retSet.add(CODE_SET_TYPE_ALL);
      retSet.add(CODE_SET_TYPE_TAXONOMY);
      return retSet;

    }

  public static String getCodeSetHierachyIndStr(int ind)
  {
    // Only 0 to 3 have message keys. Any other value returns an empty string rather than failing.
    switch (ind)
    {
      case 0: return envMgr.getMessageByLocale("codeSet.title.edit.hierachyind.0", null);
      case 1: return envMgr.getMessageByLocale("codeSet.title.edit.hierachyind.1", null);
      case 2: return envMgr.getMessageByLocale("codeSet.title.edit.hierachyind.2", null);
      case 3: return envMgr.getMessageByLocale("codeSet.title.edit.hierachyind.3", null);
      default: return "";
    }
  }

  // Constants for Custom Attributes
  public static final Long ATTR_CUSTOM_TRUE = new Long(1);
  public static final Long ATTR_CUSTOM_FALSE = new Long(0);

  // String boolean values
  public static final String FALSE = "false";
  public static final String TRUE = "true";

  // Datasource Connection Definition Types
  public static final String DSN_TYPE_JDBC = "JDBC";
  public static final String DSN_TYPE_ODBC = "ODBC";
  public static final String DSN_TYPE_FILE = "File";
  public static final String DSN_TYPE_REPOS = "Repository";

  // File data source connection source
  public static final String DSN_FILE_SOURCE_UPLOAD = "0";
  public static final String DSN_FILE_SOURCE_COPY = "1";

  //Repository Types
  public static final int REPOSITORY_MASTER = 0;
  public static final int REPOSITORY_CUSTOMER = 1;
  public static final int REPOSITORY_VERSION = 2;

  //Repository Link Type
  public static final int LINK_REPOSITORY = 0;
  public static final int LINK_CODESET = 1;

  //Repository Use Type
  public static final int REPOSITORY_STANDALONE = 0;
  public static final int REPOSITORY_STAGING = 1;
  public static final int REPOSITORY_PRODUCTION = 2;
  public static final int REPOSITORY_ARCHIVE = 3;

  //Datasource Repository Types
  public static final String DSN_TYPE_REPOS_MASTER = "Master";
  public static final String DSN_TYPE_REPOS_CUSTOMER = "Customer";

  //Odbc view types
  public static final String VIEW_TYPE_REPOSITORY = "Repository";

  // Attribute groups
  public static final String ATTR_GROUP_UCCNET = "UCCNet";
  public static final String ATTR_GROUP_CUSTOM = "Custom";
  public static final int ATTR_GROUP_ID_DYNAMIC = 19;

  // File Definition Types
  public static final String FILE_DEF_TYPE_EXCEL = "EXCEL";
  public static final String FILE_DEF_TYPE_EXCEL_2007 = "EXCEL2007";
  public static final String FILE_DEF_TYPE_DELIMITED = "Delimited";
  public static final String FILE_DEF_TYPE_FIXED = "Fixed";
  public static final String FILE_DEF_TYPE_ZIP = "Zip";
  public static final String FILE_DEF_TYPE_XML = "XML";

  // File Definition Line Types
  public static final String FILE_DEF_LINE_TYPE_NUM = "Number";
  public static final String FILE_DEF_LINE_TYPE_TEXT = "Text";
  public static final String FILE_DEF_LINE_TYPE_EOF = "EOF";

  // File Definition Field Delimiter
  public static final String FILE_DEF_FIELD_DELIMITER_COMMA = "Comma";
  public static final String FILE_DEF_FIELD_DELIMITER_TAB = "Tab";
  /**
   * Has the same text as FILE_DEF_ROW_DELIMITER_OTHER, so the value alone does not tell field and
   * row settings apart.
   */
  public static final String FILE_DEF_FIELD_DELIMITER_OTHER = "Other";

  // File Definition Row Delimiter
  public static final String FILE_DEF_ROW_DELIMITER_STANDARD = "Standard";
  public static final String FILE_DEF_ROW_DELIMITER_OTHER = "Other";

  public static final int FILE_DEF_ATTRIBUTES_AS_HEADER = 0;
  public static final int FILE_DEF_ATTRIBUTES_IN_FIRST_COLUMN = 1;


  // Transmission option type constants
  public static final String TRANSMISSION_OPTION_TYPE_COPY = "Copy";
  public static final String TRANSMISSION_OPTION_TYPE_FTP = "FTP";
  public static final String TRANSMISSION_OPTION_TYPE_SFTP = "SFTP";
  public static final String TRANSMISSION_OPTION_TYPE_AMAZON_S3 = "AmazonS3";
  public static final String TRANSMISSION_OPTION_TYPE_WEBDAV = "WEBDAV";
  public static final String TRANSMISSION_OPTION_TYPE_ESM = "ESM";
  
  
  // Transmission Option Constants
  public static final String TRANSMISSION_OPTION_MODE_BINARY = "Binary";
  public static final String TRANSMISSION_OPTION_MODE_ASCII = "Ascii";

  /**
   * The passive-mode flag and the default ports are kept as strings, so they are compared and
   * stored as text, not as numbers.
   */
  public static final String TRANSMISSION_OPTION_PASSIVE_MODE_YES = "1";
  public static final String TRANSMISSION_OPTION_PASSIVE_MODE_NO = "0";

  public static final String TRANSMISSION_OPTION_DEFAULT_FTP_PORT = "21";
  public static final String TRANSMISSION_OPTION_DEFAULT_SFTP_PORT = "22";

  public static final int OBJECT_IS_VALID = 1;
  public static final int OBJECT_IS_INVALID = 0;

  public static final int COLUMN_NULL_ALLOWED = 1;
  public static final int COLUMN_NULL_NOT_ALLOWED = 0;




  /**
   * ENUM message types.  Messages have numeric  string codes
   * that are used in message_type constants.
   */
  public static final String MESSAGE_TYPE_CRITICAL_ERROR = "1";
  public static final String MESSAGE_TYPE_NONCRITICAL_ERROR = "2";
  public static final String MESSAGE_TYPE_WARNING = "3";
  public static final String MESSAGE_TYPE_INFO = "4";
  public static final String MESSAGE_TYPE_DEBUG = "5";

  /**
   * The system user id and the administrator group id are both 1. Which one is meant depends on
   * whether a user or a group is being looked up.
   */
  public static final int S_SYSTEM_USER_ID = 1;
  public static final String S_SYSTEM_USER_NAME = "system";

  /*
   * Permission Operation Constants (to be used as bit flags)
   */
  public static final int PERMISSION_OPERATION_READ = 1;
  /**
   * Each value must stay a distinct power of two. A value shared with another flag, or a
   * non-power, would make combined masks ambiguous when tested with &.
   */
  public static final int PERMISSION_OPERATION_EDIT = 2;
  public static final int PERMISSION_OPERATION_CREATE = 4;
  public static final int PERMISSION_OPERATION_DELETE = 8;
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

  /**
   * READ plus EDIT gives 3. The next two combinations give 9 and 11.
   */
  public static final int PERMISSION_OPERATION_READ_EDIT = PERMISSION_OPERATION_READ + PERMISSION_OPERATION_EDIT;
  public static final int PERMISSION_OPERATION_READ_DELETE = PERMISSION_OPERATION_READ
      + PERMISSION_OPERATION_DELETE;
  public static final int PERMISSION_OPERATION_READ_EDIT_DELETE = PERMISSION_OPERATION_READ + PERMISSION_OPERATION_EDIT
      + PERMISSION_OPERATION_DELETE;

  public static final int PERMISSION_OPERATION_NONE = 0;
  // every operation except PERMISSION_OPERATION_EDIT_ITEMS
  public static final int PERMISSION_ALL = PERMISSION_OPERATION_READ + PERMISSION_OPERATION_EDIT
      + PERMISSION_OPERATION_CREATE + PERMISSION_OPERATION_DELETE + PERMISSION_OPERATION_SYNC_IN
      + PERMISSION_OPERATION_NAVIGATOR_VIEW + PERMISSION_OPERATION_ADD_ITEMS + PERMISSION_OPERATION_DELETE_ITEMS
      + PERMISSION_OPERATION_EDIT_MEDIA + PERMISSION_OPERATION_DELETE_MEDIA
      + PERMISSION_OPERATION_APPROVE_ITEMS + PERMISSION_OPERATION_MANAGE_ITEMS + PERMISSION_OPERATION_OWNER_EDIT
      + PERMISSION_OPERATION_EDIT_META_DATA;

  public static final int USER_TYPE_USER = 0;
  public static final int USER_TYPE_GROUP = 1;

  // Data server type constants
  public static final int DB_SERVER_ORACLE = 0;
  public static final int DB_SERVER_MSSQL = 1;
  public static final int DB_SERVER_POSTGRES = 2;

  // Connection properties keys
  public static final String CONNECTION_DRIVER_CLASS = "epim.connection.driver_class";
  public static final String CONNECTION_URL = "epim.connection.url";
  public static final String CONNECTION_USER = "epim.connection.username";
  public static final String CONNECTION_PWD = "epim.connection.password";
  public static final String CONNECTION_DIALET = "epim.connection.dialect";
    public static final String SQLServer = "SQLServer";
    public static final String OracleServer = "Oracle";
    public static final String PostgreSQL = "PostgreSQL";
  public static final String PERFORM_COUNT_FOR_SEARCH = "PERFORM_COUNT_FOR_SEARCH";

  // Enable connection properties keys
  public static final String ENABLE_CONNECTION_DRIVER_CLASS = "enable.connection.driver_class";
  public static final String ENABLE_CONNECTION_URL = "enable.connection.url";
  public static final String ENABLE_CONNECTION_USER = "enable.connection.username";
  public static final String ENABLE_CONNECTION_PWD = "enable.connection.password";

  // LOGGER constants
  public static final String LOGGER_IO = "com.mitevan.epim.io";
  public static final String LOGGER_DB = "com.mitevan.epim.db";
  public static final String LOGGER_FACADE = "com.mitevan.epim.facade";
  public static final String LOGGER_EJB = "com.mitevan.epim.ejb";
  public static final String LOGGER_WEBAPP = "com.mitevan.epim.webapp";

 // LOGGER Levels
 public static final String LOGGER_LEVEL_SEVERE = "Severe";
 public static final String LOGGER_LEVEL_WARNING = "Warning";
 public static final String LOGGER_LEVEL_INFO = "Info";
 public static final String LOGGER_LEVEL_CONFIG = "Config";
 public static final String LOGGER_LEVEL_FINE = "Fine";
 public static final String LOGGER_LEVEL_FINER = "Finer";
 public static final String LOGGER_LEVEL_FINEST = "Finest";
 public static final String LOGGER_LEVEL_ALL = "All";
 public static final String LOGGER_LEVEL_OFF = "Off";

 /**
  * Same text as S_SYSTEM_USER_NAME. Both must change together if either changes.
  */
 public static final String systemLoginName = "system";
 public static final String adminGroupName = "Administrator";
 public static final int adminGroupId = 1;

 public static final String[] SECURABLE_ENTITY_LIST =
 {"BattrSecurityFilter", "BitemSecurityFilter", "BcodeSet", "Taxonomy", "Hierarchy", "BfileDefinition", "Bgroup",
  "BrepositoryGroup", "BmasterRepository", "Bprofile", "BrmtDsn", "BtradingPartner", "BtransmissionOption",
  "Buser", "BstyleMap", "BpubContext" };

} // public class EPIMConstants
