package com.mitevan.epim.shared.util;
import java.util.HashSet;

// Constants and lookup tables for formats, DAM links and variants, import configuration,
// repository promotion, publishing and navigator capabilities.
public class EPIMConstants {
  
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
  
  /**
   * List of all FORMAT_ATTR_SPECIAL_FUNCTION type codes and user friendly labels
   */
  public static final String[][] FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST;
  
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
  
  
  //////////////////////////////////////////////////////////////////
  //
  // Format Attribute Administrator Options
  //
  // Normal format attributes are not configurable and therefore do not have
  // administrative options.  
  //
  // If a format attribute has only a few pre-defined options, they can be configured
  // using these pre-defined codes.
  //
  //////////////////////////////////////////////////////////////////
  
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
  //
  // Pending request return detail level
  //
  // The user can configure how much of the pending request information
  // is returned
  //
  //////////////////////////////////////////////////////////////////
  public static final int PENDING_REQUEST_RETURN_NO_DETAIL = -1;
  /**
   * Zero means all detail and -1 means none, so an int left at its default of 0 asks for every
   * detail, not the least.
   */
  public static final int PENDING_REQUEST_RETURN_ALL_DETAIL = 0;
  public static final int PENDING_REQUEST_RETURN_DETAIL_BY_ITEMID = 1;
  
  //////////////////////////////////////////////////////////////////
  //
  // DAM TOKENS
  //
  //////////////////////////////////////////////////////////////////
  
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
  
  // Name of the file under the migration path that holds the DAM required objects
  
  public static final String DAM_REQUIRED_OBJECTS_MIGRATION_FILENAME = 
    "DAMRequiredObjects.zip";
  
  
  //////////////////////////////////////////////////////////////////
  //
  // Import configuration flags
  //
  //////////////////////////////////////////////////////////////////
  
  // File import type code definition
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
  
  // File import definitions for handling how to import data on error
  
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
  // Common processing type codes
  //
  public static final int IMPORT_CONFIG_TYPE_CODE_STANDARD = 0;
  /**
   * Codes are not contiguous (0, 1, 5, 6, 7, 8, 99, 199, 200) and are listed out of numeric order,
   * so check every entry here before picking a new value. They share small numbers with the
   * extended import type codes and the proceed codes above, so compare them only against this
   * group.
   */
  public static final int IMPORT_CONFIG_TYPE_CODE_TEMPORARY = 1;
  public static final int IMPORT_CONFIG_TYPE_CODE_CLONE = 5;
  public static final int IMPORT_CONFIG_TYPE_CODE_CATEGORY = 99;
  /**
   * CATEGORY_JOB is 199, exactly 100 above CATEGORY at 99. It is a separate code, and an equality
   * test against CATEGORY does not cover it.
   */
  public static final int IMPORT_CONFIG_TYPE_CODE_CATEGORY_JOB = 199;
  public static final int IMPORT_CONFIG_TYPE_CODE_CASCADE_DELETE = 6;
  public static final int IMPORT_CONFIG_TYPE_CODE_XML = 7;
  public static final int IMPORT_CONFIG_TYPE_CODE_SPARSE = 8;
  /**
   * XML_EXCHANGE is 200, far from XML at 7, so a test for XML does not cover it.
   */
  public static final int IMPORT_CONFIG_TYPE_CODE_XML_EXCHANGE = 200;
  
  //
  // Import configuration options
  //
  public static final String IMPORT_CONFIG_VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY = "VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY";
  /**
   * The value is the option key itself, without the IMPORT_CONFIG_ prefix of the constant name.
   * The constant can be renamed freely, but altering the string changes the key under which the
   * option is looked up.
   */
  public static final String IMPORT_CONFIG_VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY = "VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY";
  public static final String IMPORT_CONFIG_VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY = "VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY";
  public static final String IMPORT_CONFIG_VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY = "VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY";
  /**
   * Unlike the other four validation keys, this one has no _KEY suffix in either name or value.
   */
  public static final String IMPORT_CONFIG_VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE = "VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE";
  
  /**
   * These three keys keep the IMPORT_CONFIG_ prefix inside the value, unlike the validation keys
   * above. The two groups follow no single pattern, so each key must be written exactly as shown.
   */
  public static final String IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES = "IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES";
  public static final String IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME = "IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME";
  public static final String IMPORT_CONFIG_PROCEED_OPTION = "IMPORT_CONFIG_PROCEED_OPTION";

  //
  // Array of import status IDs
  //
  public static final int[] IMPORT_CONFIG_STATUS_ID_LIST;
  
  
  //////////////////////////////////////////////////////////////////
  //
  // Profile Format Types
  //
  //////////////////////////////////////////////////////////////////

  public static final String[] PROFILE_FORMAT_TYPE_CODE_LIST;
  
  /**
   * Type codes are case-sensitive strings. For all but CS_METADATA, the value equals the name
   * after PROFILE_FORMAT_TYPE_CODE_.
   */
  public static final String PROFILE_FORMAT_TYPE_CODE_EPIM = "EPIM";
  public static final String PROFILE_FORMAT_TYPE_CODE_ICON = "ICON";
  public static final String PROFILE_FORMAT_TYPE_CODE_DAM_LINK = "DAM_LINK";
  public static final String PROFILE_FORMAT_TYPE_CODE_DAM_MASTER = "DAM_MASTER";
  public static final String PROFILE_FORMAT_TYPE_CODE_DAM_VARIANTS = "DAM_VARIANTS";
  /**
   * DAM_VARIANTS_SIZE begins with DAM_VARIANTS, so a startsWith test for the variants type also
   * catches the size type; compare with equals.
   */
  public static final String PROFILE_FORMAT_TYPE_CODE_DAM_VARIANTS_SIZE = "DAM_VARIANTS_SIZE";
  public static final String PROFILE_FORMAT_TYPE_CODE_DAM_CONFIG = "DAM_CONFIG";
  public static final String PROFILE_FORMAT_TYPE_CODE_ENABLE_READY = "ENABLE_READY";
  public static final String PROFILE_FORMAT_TYPE_CODE_EXTENDED_DEF = "EXTENDED_DEF";
  public static final String PROFILE_FORMAT_TYPE_CODE_EXTENDED_ATTR = "EXTENDED_ATTR";
  public static final String PROFILE_FORMAT_TYPE_CODE_EXTENDED_DATA = "EXTENDED_DATA";
  public static final String PROFILE_FORMAT_TYPE_CODE_HIERARCHY_CATALOG = "HIERARCHY_CATALOG";
  public static final String PROFILE_FORMAT_TYPE_CODE_PUBLISH_PLAN = "PUBLISH_PLAN";
  /**
   * The value is "CODE_SET_METADATA" while the constant name says CS_METADATA. Anything matching
   * stored type codes must use the value, not the name.
   */
  public static final String PROFILE_FORMAT_TYPE_CODE_CS_METADATA = "CODE_SET_METADATA";

  
  //////////////////////////////////////////////////////////////////
  //
  // Domain View Attribute Types
  //
  //////////////////////////////////////////////////////////////////

  public static final String DOMAIN_VIEW_ATTR_DISPLAY_ONLY = "0";
  /**
   * Like DISPLAY_ONLY above, these types are digit strings, so "2" and 2 are not interchangeable
   * and equals is required.
   */
  public static final String DOMAIN_VIEW_ATTR_SEARCH_ONLY = "1";
  public static final String DOMAIN_VIEW_ATTR_SEARCH_AND_DISPLAY = "2";


  //////////////////////////////////////////////////////////////////
  //
  // Taxonomy View Format Types
  //
  //////////////////////////////////////////////////////////////////

  /**
   * All taxonomy view will begin with this string, followed by the repository name
   */
  public static final String TAXONOMY_VIEW_NAME_PREFIX = "EPIM_TAXONOMY_PRODUCTS_";


  //////////////////////////////////////////////////////////////////
  //
  // Seeded indicator for tables to identify if a record can be deleted or updated
  //
  //////////////////////////////////////////////////////////////////

  public static final int SEEDED_IND_NONE = 0;
  /**
   * Only NONE (0) leaves a row free to change. LOCKED (1) blocks updates and deletes, and
   * MODIFY_NO_DELETE (2) allows updates but not deletion.
   */
  public static final int SEEDED_IND_LOCKED = 1;
  public static final int SEEDED_IND_MODIFY_NO_DELETE = 2;


  //////////////////////////////////////////////////////////////////
  //
  // Constants for code set classification versus hierarchy
  //
  //////////////////////////////////////////////////////////////////

  public static final int REPOSITORY_CODE_SET_CLASSIFICATION = 0;
  /**
   * Classification is 0 and hierarchy is 1, so a zero-initialised int field reads as
   * classification.
   */
  public static final int REPOSITORY_CODE_SET_HIERARCHY = 1;
  
  
  //////////////////////////////////////////////////////////////////
  //
  // Attribute Group
  //
  //////////////////////////////////////////////////////////////////

  public static final String ATTR_GROUP_TYPE_DYNAMIC = "Dynamic";
  /**
   * Group type values are mixed-case strings and comparisons are case-sensitive, so "Variant" and
   * "VARIANT" differ.
   */
  public static final String ATTR_GROUP_TYPE_LINK_REL = "LinkRelationship";
  public static final String ATTR_GROUP_TYPE_VARIANT = "Variant";
  
  //////////////////////////////////////////////////////////////////
  //
  // Promote Configuration Session Attribute Constants
  //
  //////////////////////////////////////////////////////////////////

  public static final String REPO_PROMOTE_CONFIG_NAME = "repoPromoteConfigName";
  /**
   * These strings are keys, so each value must stay distinct; two constants with the same string
   * would read and write one attribute.
   */
  public static final String REPO_PROMOTE_STAGING_REPO_NAME = "repoPromoteStagingRepoName";
  public static final String REPO_PROMOTE_STAGING_REPO_ID = "repoPromoteStagingRepoId";
  /**
   * The value spells PROD in capitals, unlike the staging names. String keys are case-sensitive,
   * so "repoPromoteProdRepoName" would be a different attribute.
   */
  public static final String REPO_PROMOTE_PROD_REPO_NAME = "repoPromotePRODRepoName";
  public static final String REPO_PROMOTE_PROD_REPO_ID = "repoPromotePRODRepoId";
  public static final String REPO_PROMOTE_STAGING_SAVED_SET_NAME = "repoPromoteStagingSavedSetName";
  public static final String REPO_PROMOTE_STAGING_SAVED_SET_IS_TEMP = "repoPromoteStagingSavedSetIsTemp";
  public static final String REPO_PROMOTE_ITEM_TYPE = "repoPromoteItemType";
  /**
   * "repoPromoteTSC" is the start of both "repoPromoteTSCOP" and "repoPromoteTSCAttrVal", so these
   * tag names must be matched by equality. A prefix test on the first would also accept the other
   * two.
   */
  public static final String REPO_PROMOTE_TEXT_SEARCH_CONFIG_TAGNAME = "repoPromoteTSC";
  public static final String REPO_PROMOTE_SEARCH_CONFIG_OP_TAGNAME = "repoPromoteTSCOP";
  public static final String REPO_PROMOTE_TEXT_SEARCH_CONFIG_ATTR_VALUES_TAGNAME = "repoPromoteTSCAttrVal";
  
  public static final String REPO_PROMOTE_DO_LOG_FILE_WRITE = "repoPromoteDoLogFileWrite";
  public static final String REPO_PROMOTE_VALIDATE_AT_LEVEL = "repoPromoteValidateAtLevel";
  /**
   * Unlike its neighbours, this value names a table rather than a session attribute, and it is
   * written with a leading capital.
   */
  public static final String REPO_PROMOTE_OLD_ITEM_VALIDATION_LEVEL_TABLE_NAME = "RepoPromoteTempValLevel";

  /**
   * These levels are the strings "0", "1" and "2", not ints. Compare them with equals, since == on
   * strings tests identity.
   */
  public static final String REPO_PROMOTE_ALL_ITEMS_OF_SAVED_SET = "0";
  public static final String REPO_PROMOTE_VALID_ITEMS_OF_SAVED_SET = "1";
  public static final String REPO_PROMOTE_VALID_OR_WARNING_ITEMS_OF_SAVED_SET = "2";
  

  public static final String[][] REPO_PROMOTE_ITEM_TYPE_CODE_LABEL_KEY_LIST;


  //////////////////////////////////////////////////////////////////
  //
  // Staging/Production Indicator
  //
  //////////////////////////////////////////////////////////////////

  public static final int STAGING_PRODUCTION_IND_NONE = 0;
  /**
   * Numeric order does not follow the names: PRE_STAGING is 3, above PRODUCTION at 2. A range test
   * such as value >= STAGING therefore takes in pre-staging along with production.
   */
  public static final int STAGING_PRODUCTION_IND_STAGING = 1;
  public static final int STAGING_PRODUCTION_IND_PRODUCTION = 2;
  public static final int STAGING_PRODUCTION_IND_PRE_STAGING = 3;


  //
  // Table name prefixes for sync repository replacement data
  //
  public static final String SYNC_REPO_REPLACEMENT_OLD_TABLE_PREFIX = "EPIM_SYNC_OLD_DATA_";
  /**
   * Both prefixes are 19 characters long, so a generated table name is 19 plus the length of what
   * follows. Any database limit on identifier length therefore caps that suffix.
   */
  public static final String SYNC_REPO_REPLACEMENT_NEW_TABLE_PREFIX = "EPIM_SYNC_NEW_DATA_";
  
  
  ////////////////////////////////////////////////////////////////////////////
  //
  // XML PUBLISH FORMAT TYPES
  //
  ////////////////////////////////////////////////////////////////////////////
  
  //
  // Attribute column types.  Many of the XML publish features can be driven from the view attribute 
  // table instead of adding additional customization that could be made config driven.  However, since the
  // attribute/column could mean different things depending on the row that it is associated with, it will
  // likely be config driven based on seeded values and can be determined programatically.
  //

  // Type to identify attributes
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PROFILE_ATTR = 0;
  /**
   * Column types run 0 to 3; the preview codes further down start at 10 to keep clear of them.
   */
  public static final int PUB_XML_ATTR_COLUMN_TYPE_IMAGE_ATTR = 1;
  public static final int PUB_XML_ATTR_COLUMN_TYPE_IMAGE_CAPTION = 2;
  /**
   * The set of publishable column types is declared as HashSet<Long>, while these codes are int. A
   * lookup must pass a long, such as contains(1L) or contains((long)
   * PUB_XML_ATTR_COLUMN_TYPE_IMAGE_ATTR). An int argument autoboxes to Integer, which never equals
   * a Long, so contains returns false.
   */
  public static final int PUB_XML_ATTR_COLUMN_TYPE_ITEM_STATE = 3;
  
  // Set of attribute column types that can be published.
  public static HashSet<Long> PUB_XML_ATTR_COLUMN_TYPE_HASHSET;
  
  // Type to identify attributes
  public static final int PUB_XML_ATTR_TYPE_ATTR = 0;
  /**
   * Attribute types run 0 to 3, with 0 for a plain attribute and 1 to 3 for taxonomy description,
   * owner and property.
   */
  public static final int PUB_XML_ATTR_TYPE_TAX_DESC = 1;
  public static final int PUB_XML_ATTR_TYPE_TAX_OWNER = 2;
  /**
   * The same Long rule holds for the attribute type indicator set below: check it with a long
   * value, never with one of these int codes directly.
   */
  public static final int PUB_XML_ATTR_TYPE_TAX_PROP = 3;
  
  // Set of attribute type indicators that can be published.
  public static HashSet<Long> PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET;
  
  /**
   * The four taxonomy strings are lower case. "code" has no numeric counterpart among the
   * attribute types above, which begin taxonomy entries at description.
   */
  public static final String PUB_ATTR_TYPE_TAX_CODE_STR = "code";
  public static final String PUB_ATTR_TYPE_TAX_DESC_STR = "description";
  public static final String PUB_ATTR_TYPE_TAX_OWNER_STR = "owner";
  public static final String PUB_ATTR_TYPE_TAX_PROP_STR = "property";

  
  //
  // Set of alias types that can be applied to the attributes
  // 
  public static final int PUB_CONTEXT_ALIAS_FORMAT_NONE = 0;
  /**
   * 0 applies no alias; 1 and 2 select prefix and suffix.
   */
  public static final int PUB_CONTEXT_ALIAS_FORMAT_PREFIX  = 1;
  public static final int PUB_CONTEXT_ALIAS_FORMAT_SUFFIX = 2;

  
  //
  // Preview indicator for publish_xml_view_options_ID such that it does not conflict with
  // normal attribute values that could be configured on each row
  //
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_BANNER = 10;
  /**
   * Preview codes start at 10 so they cannot clash with the column types 0 to 3 when held in the
   * same field. A new column type must stay below 10, and a new preview code must stay clear of 0
   * to 3.
   */
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_LEFT_HEADER = 11;
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_RIGHT_HEADER = 12;
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_IMAGE = 13;
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_DESCRIPTION = 14;
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_BULLET_TEXT = 15;
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_MAIN_FOOTNOTE = 16;
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_TABLE_COL_1 = 17;
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_TABLE_COL_2 = 18;
  /**
   * TABLE_COL_LAST takes 19, the top of the preview range, right after COL_2 at 18. Another
   * numbered table column therefore needs a value outside 10 to 19 rather than 19 itself.
   */
  public static final int PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_TABLE_COL_LAST = 19;

  
  //
  // Indicator for PUB_CONTEXT_ATTR_STYLE_MAP_GROUP_ID to indicate the
  // group type
  //
  public static final int STYLE_MAP_GROUP_EXPORT_GROUP_TYPE = 0;
  /**
   * Group types run 0 to 2 with export as 0, so an unset int field reads as export.
   */
  public static final int STYLE_MAP_GROUP_PUBLICATION_GROUP_TYPE = 1;
  public static final int STYLE_MAP_GROUP_PREVIEW_GROUP_TYPE = 2;
  
  
  //
  // Attribute Id to Preview Publish column label
  // 
  public static final String[][] PUB_XML_ATTR_COLUMN_TYPE_PREVIEW_LIST;


  
  ////////////////////////////////////////////////////////////////////////////
  //
  // SEQUENCE GENERATOR CONSTANTS
  //
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Sequence value to prevent updates through the UI or any other means
   */
  public static final int FORMAT_ATTR_SEQ_GEN_IND_PREVENT_UPDATE_AND_MUST_BE_SYSTEM_GENERATED = -1;


  ////////////////////////////////////////////////////////////////////////////
  //
  // Navigation Center Indexes
  //
  ////////////////////////////////////////////////////////////////////////////

  public static final int EPIM_CAPABILITIES_NAVIGATOR_CONTENT_HEADER = 1;
  /**
   * Indexes run from 1 to 20 with no gaps and none at 0. Headers sit at 1, 2, 10 and 18, and each
   * is followed by its entries (3 to 9, 11 to 17, 19 and 20). Inserting an entry means shifting
   * every later index.
   */
  public static final int EPIM_CAPABILITIES_NAVIGATOR_FOLDERS_HEADER = 2;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_REPOSITORY_GROUPS = 3;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_CODE_SET_GROUPS = 4;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_TAXONOMY_GROUPS = 5;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_HIERARCHY_GROUPS = 6;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_STYLE_MAP_GROUPS = 7;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_EXPORT_TEMPLATE_GROUPS = 8;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_MEDIA_GROUPS = 9;
  /**
   * MODEL_HEADER at 10 closes the folder entries 3 to 9 and opens 11 to 17.
   */
  public static final int EPIM_CAPABILITIES_NAVIGATOR_MODEL_HEADER = 10;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_REPOSITORIES = 11;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_PROFILES = 12;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_COMMON_ATTRS = 13;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_SEQUENCES = 14;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_EXT_DEF_CONFIG = 15;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_MANAGE_REPO_PARTNER = 16;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_PROMOTION_CONFIG = 17;
  /**
   * DATA_HEADER at 18 is followed only by 19 and 20.
   */
  public static final int EPIM_CAPABILITIES_NAVIGATOR_DATA_HEADER = 18;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_DATA_SOURCES = 19;
  public static final int EPIM_CAPABILITIES_NAVIGATOR_FILE_DEFINITIONS = 20;


}
