/*
 * Holds the REST paths, fixed label strings, a default page size and three small enums shared by
 * the REST layer, with no behaviour and no mutable state. Full endpoints are built when the class
 * loads by prefixing API_URL, or are written out as literal "/api/..." text; the shorter values
 * starting with "/" are segments meant to be joined onto a full path. Every String here is a
 * compile-time constant expression, so the compiler copies its value into each class that reads
 * it. After changing a value, the classes that read it must be recompiled as well as this one.
 */
package com.mitevan.epim.restservice;

/**
 * Declared final so it cannot be subclassed; every member is static and is read through the class
 * name, so no instance is needed.
 */
public final class RestConstants {
	
	/**
	 * Standalone prefix: none of the endpoint constants below is built from it, so each path here
	 * has "/api" or a bare segment at its root, never "/rest".
	 */
	public static final String REST_URL                                             = "/rest";
	/**
	 * Root of every constant built as API_URL + "...", for example ENDPOINT_LOGIN = "/api" +
	 * "/login" = "/api/login". Changing it moves all of those at once, but not the constants that
	 * spell "/api" out as literal text, such as ENDPOINT__CREATE_LINKED_ITEM or
	 * ENDPOINT_CODESETS_TYPES.
	 */
	public static final String API_URL                                              = "/api";
	
	/**
	 * Each full endpoint from here on is one API_URL-prefixed path, resolved once when the class
	 * loads, so there is no per-request concatenation.
	 */
	public static final String   ENDPOINT_LOGIN                                       	= API_URL + "/login";
	public static final String   ENDPOINT_LOGOUT                                       	= API_URL + "/logout";
	public static final String   ENDPOINT_CODESETS                                      	= API_URL + "/codeSets";
	public static final String   ENDPOINT_CODESET_DETAILS                                      = API_URL + "/codeSetDetails";
	/**
	 * The segment here is the singular "codeSetDetail", so this path ("/api/codeSetDetail/count")
	 * is not ENDPOINT_CODESET_DETAILS ("/api/codeSetDetails") with "/count" appended.
	 */
	public static final String   ENDPOINT_CODESET_DETAILS_COUNT                                      = API_URL + "/codeSetDetail/count";
	
	public static final String   ENDPOINT_LANGUAGES                                     = API_URL + "/languages";
	public static final String   ENDPOINT_USERS                                         = API_URL + "/users";
	public static final String   ENDPOINT_USER_NAMES                                    = API_URL + "/userNames";
	public static final String   ENDPOINT_USER_LANGS                                    = API_URL + "/userLangs";
	public static final String   ENDPOINT_GROUPS                                        = API_URL + "/groups";
    /**
     * Both group sub-paths are spelled out in full from API_URL instead of being built from
     * ENDPOINT_GROUPS, so renaming the groups segment means editing all three constants.
     */
    public static final String   ENDPOINT_GROUPS_WITH_ID                                = API_URL + "/groups/with-id";
    public static final String   ENDPOINT_GROUPS_JAVA_API                               = API_URL + "/groups/javaApi";
    public static final String   ENDPOINT_DYN_ASSOCS                                    = API_URL + "/dynamicAssocs";
    public static final String   ENDPOINT_ATTR_GROUPS                                   = API_URL + "/attrGroups";
    public static final String   ENDPOINT_CAPABILITIES                                  = API_URL + "/capabilities";
    public static final String   ENDPOINT_ATTRS                                         = API_URL + "/attributes";
    public static final String   ENDPOINT_PROFILES                       	            = API_URL + "/profiles";
    public static final String   ENDPOINT_RULES                                 		= API_URL + "/rules";
    public static final String   ENDPOINT_REPOSITORIES                                  = API_URL + "/repositories";
    public static final String   ENDPOINT_REPOSITORY_GROUPS                             = API_URL + "/repositoryGroups";
    public static final String   ENDPOINT_SEARCH_CONFIGS                                = API_URL + "/searchConfigs";
    public static final String   ENDPOINT_SEARCH_CONFIGS_ATTRS                          = API_URL + "/searchConfigAttrs";
    public static final String   ENDPOINT_SEARCH_CONFIGS_OPS                            = API_URL + "/searchConfigOperators";
    public static final String   ENDPOINT_USER_PREFS                                    = API_URL + "/userPreferences";
    public static final String   ENDPOINT_NAMED_EVENTS                                  = API_URL + "/namedEvents";
    /**
     * Built from ENDPOINT_NAMED_EVENTS rather than from API_URL, giving
     * "/api/namedEvents/details". It is the only constant here that follows a change to another
     * endpoint.
     */
    public static final String   ENDPOINT_NAMED_EVENTS_DETAILS                          = ENDPOINT_NAMED_EVENTS + "/details";
    public static final String   ENDPOINT_EXPORT_TEMPLATE                               = API_URL + "/exportTemplates";
    public static final String   ENDPOINT_EXPORT_TEMPLATE_WITH_SECURITY_LOGIN           = API_URL + "/exportTemplatesWithSecurityLogin";
    /**
     * Has no API_URL prefix, so on its own it is the bare segment "/exportTemplateToOS", not a
     * full "/api" path.
     */
    public static final String   ENDPOINT_EXPORT_TEMPLATE_OS                            = "/exportTemplateToOS";
    public static final String   ENDPOINT_GROUP_SECURITY                                = API_URL + "/groupSecurity" ;
    /**
     * Although it is named after export templates, the value is "/api/updateGroupSecurity". It
     * sits beside ENDPOINT_GROUP_SECURITY ("/api/groupSecurity") but is a separate path, not a
     * sub-path of it.
     */
    public static final String   ENDPOINT_SECURITY_UPDATE_EXPORT_TEMPLATE     = API_URL + "/updateGroupSecurity" ;
    public static final String   ENDPOINT_SECURITY_USER                                 = API_URL + "/userExportTemplateSec";
    public static final String   ENDPOINT_MOVE_EXPORT_TEMPLATE                          = API_URL + "/moveExportTemplates" ;
    public static final String   ENDPOINT_IMPORT_TEMPLATE                             	= API_URL + "/importTemplates" ;
    public static final String   ENDPOINT_SAVEDSETS                                    	= API_URL + "/savedSets";
    public static final String   ENDPOINT_SAVEDSETS_ITEM_SEARCH                        	= API_URL + "/savedSets/itemSearch";
    public static final String   ENDPOINT_LINKS                                    		= API_URL + "/links";
    public static final String   ENDPOINT_HOME_CONFIGS                                  = API_URL + "/homeConfigs";
    public static final String   ENDPOINT_JOBS                                  		= API_URL + "/jobs";
    public static final String   ENDPOINT_TRANSMISSIONS                                 = API_URL + "/transmissions";
    public static final String   ENDPOINT_FILE_ENCODINGS                               	= API_URL + "/fileEncodings";
    public static final String   ENDPOINT_SERVER_PROPERTIES                            	= API_URL + "/server/properties";
    public static final String   ENDPOINT_SERVER_CLEAR_CACHE                           	= API_URL + "/server/clearCache";
    public static final String   ENDPOINT_CONFIG_PROPERTIES                            	= API_URL + "/config/properties";
    public static final String   ENDPOINT_SYSTEM_CHECK                            		= API_URL + "/system/check";
    public static final String   ENDPOINT_SYSTEM                            		    = API_URL + "/system";
    /**
     * Used as written: the literal segments "/sysem/build/version" follow API_URL, and any client
     * calling this path must match that text exactly.
     */
    public static final String   ENDPOINT_SYSTEM_BUILD_VERSION                   = API_URL + "/sysem/build/version";
    public static final String   ENDPOINT_TEMPLATE_FILE_GENERATE                       = API_URL + "/templates/file/generate";
    /**
     * A bare segment with the same text as ENDPOINT_PATH_FILE_TYPES. The two are independent
     * constants, so editing one leaves the other unchanged.
     */
    public static final String   ENDPOINT_EXPORT_TEMPLATE_FILE_TYPES                    = "/fileTypes";
    public static final String   ENDPOINT_CALL_OUT_PROPERTY                             = API_URL + "/callOutProperties";
    /**
     * The item paths from here to ENDPOINT_ITEMS_FILTERS all share the "/api/items" stem but each
     * repeats it, so none depends on ENDPOINT_ITEMS.
     */
    public static final String   ENDPOINT_ITEMS                                         = API_URL + "/items";
    public static final String   ENDPOINT_ITEMS_SEARCH                                  = API_URL + "/items/search";
    public static final String   ENDPOINT_ITEMS_TEMPLATE_SEARCH                         = API_URL + "/items/templateSearch";
    public static final String   ENDPOINT_ITEMS_TEMPLATE_IMPORT_STREAM			= API_URL + "/items/templateImportStream";
    public static final String   ENDPOINT_ITEMS_COUNT                                   = API_URL + "/items/count";
    public static final String   ENDPOINT_ITEMS_FILTERS                                 = API_URL + "/items/filters";
    /**
     * Despite the XML_ITEMS name, the value already ends in "/search", giving
     * "/api/xmlitems/search".
     */
    public static final String   ENDPOINT_XML_ITEMS                                   	= API_URL + "/xmlitems/search";
    public static final String   ENDPOINT_REPOSITORY_SEQUENCE                 			= API_URL + "/repositories/Sequence";
    public static final String   ENDPOINT_REPOSITORY_TYPE                 				= API_URL + "/repositoryTypes";
    public static final String   ENDPOINT_PATH_EXPORT_GROUPS                 				= API_URL + "/exportTemplateGroups";
    public static final String   ENDPOINT_PATH_SECURITY                 			= API_URL + "/security";
    public static final String   ENDPOINT_PATH_OBJ_SECURITY                 			= API_URL + "/objSecurities";
    public static final String   ENDPOINT_PATH_USER_OBJ_SEC                 			= API_URL + "/userObjSec" ;
    public static final String   ENDPOINT_PATH_MIGRATE_OUT                  			= API_URL + "/migrateOut" ;
    public static final String   ENDPOINT_PATH_MIGRATE_OUT_OBJS       		= API_URL + "/migrateOutObjs" ;
    public static final String ENDPOINT_PATH_MIGRATE_IN_OBJS = API_URL + "/migrateInObjs" ;
    public static final String ENDPOINT_PATH_MIGRATE_IN_ZIP = API_URL + "/migrateInZipFiles" ;
    public static final String ENDPOINT_PATH_MIGRATE_IN_MSF = API_URL + "/migrateInMsfFiles" ;
    public static final String ENDPOINT_PATH_MIGRATE_IN = API_URL + "/migrateIn" ;
    /**
     * Holds the same text as ENDPOINT_EXPORT_TEMPLATE ("/api/exportTemplates"), yet it is a
     * separate constant, so the two only stay equal while both lines are edited together.
     */
    public static final String ENDPOINT_PATH_EXPORT_TEMPLATE_FILETYPE = API_URL + "/exportTemplates" ;
    /**
     * Same text as ENDPOINT_REPOSITORIES ("/api/repositories"); it is kept as its own constant
     * under a security-oriented name.
     */
    public static final String ENDPOINT_PATH_REPO_ATTR_SECURITY = API_URL + "/repositories" ;
    public static final String	ENDPOINT_GENERIC_SELECT_QUERY	= API_URL + "/sqlSelectQuery";
    /**
     * A bare segment with no "/api" root, unlike the next constant, whose name differs only by the
     * doubled underscore.
     */
    public static final String ENDPOINT_CREATE_LINKED_ITEM=  "/linkItems";
    /**
     * Spells "/api/items" literally. It has the same text as ENDPOINT_ITEMS but will not follow a
     * change to API_URL.
     */
    public final static String ENDPOINT__CREATE_LINKED_ITEM="/api/items";
    /**
     * Literal "/api/users", the same text as ENDPOINT_USERS, but not derived from API_URL.
     */
    public static final String   ENDPOINT_GET_IMPERSONATE_GROUP_USERS                                      = "/api/users";
    public static final String    ENDPOINT_PATH_EXPORT_STYLE_GROUPS = API_URL + "/exportStyleMapGroups";
    public static final String    ENDPOINT_PATH_EXPORT_STYLE_MAP = API_URL + "/exportStyleMap";
    


    /**
     * From here on, most values are relative segments meant to be joined onto a full endpoint. For
     * example, ENDPOINT_ITEMS + ENDPOINT_PATH_COUNT = "/api/items" + "/count" =
     * "/api/items/count", which matches ENDPOINT_ITEMS_COUNT.
     */
    public static final String ENDPOINT_PATH_ATTRS                                      = "/attributes";
    public static final String   ENDPOINT_PATH_ITEM_STATE_ATTRS                                  = "/stateAttributes";
    /**
     * A two-level segment, so joined to ENDPOINT_ITEMS it yields
     * "/api/items/stateAttributes/exportTemplate". The import variant on the next line differs
     * only in its last segment.
     */
    public static final String   ENDPOINT_PATH_ITEM_STATE_ATTRS_EXPORT_TEMPLATES                                  = "/stateAttributes/exportTemplate";
    public static final String   ENDPOINT_PATH_ITEM_STATE_ATTRS_IMPORT_TEMPLATES                                  = "/stateAttributes/importTemplate";
    
    public static final String ENDPOINT_PATH_FILTER_ATTRS                               = "/filterAttrs";
    public static final String ENDPOINT_PATH_GROUPS                                     = "/groups";
    public static final String ENDPOINT_PATH_USERS                                      = "/users";
    public static final String ENDPOINT_PATH_SETTING                                    = "/setting";
    public static final String ENDPOINT_PATH_COUNT                               = "/count";
    /**
     * The relative form of ENDPOINT_SEARCH_CONFIGS. Appending it to a full path nests search
     * configs under that resource, for example "/api/repositories" + "/searchConfigs".
     */
    public static final String   ENDPOINT_PATH_SEARCH_CONFIGS                                   = "/searchConfigs";
    /**
     * Its value "/namedEvents" is the same as ENDPOINT_PATH_PENDING_REQUEST below. The two names
     * are interchangeable in a concatenation but must be edited separately.
     */
    public static final String   ENDPOINT_PATH_PENDING_REQUESTS                                      = "/namedEvents";
    public static final String   ENDPOINT_PATH_USER_PREFS                                      = "/userPreferences";
    public static final String ENDPOINT_PATH_PARENT_LINKS                               = "/parentLinks";
    public static final String ENDPOINT_PATH_CHILD_LINKS                                = "/childLinks";
    public static final String ENDPOINT_PATH_IMAGE_PATH                                 = "/imagePath";
    /**
     * Used as written: the segment text is "/securityContexts", whatever the spelling of the
     * constant's name.
     */
    public static final String ENDPOINT_PATH_SECURITE_CONTEXTS                          = "/securityContexts";
    public static final String ENDPOINT_PATH_HIERARCHIES                                = "/hierarchies";
    public static final String   ENDPOINT_PATH_IMPORT_CONFIGS                                 = "/importConfigs";
    public static final String    ENDPOINT_PATH_LINKS                              = "/links";
    public static final String ENDPOINT_PATH_PUB_CONTEXTS                              = "/pubContexts";
    public static final String ENDPOINT_PATH_EXPORT_TEMPLATES                   = "/exportTemplates";
    public static final String  ENDPOINT_PATH_RULES                             = "/rules";
    public static final String   ENDPOINT_PATH_PROPERTY_RULES                                      = "/propertyRules";
    public static final String ENDPOINT_PATH_SAVEDSETS                                  = "/savedSets";
    public static final String    ENDPOINT_PATH_LANGUAGES                             = "/languages";
    public static final String    ENDPOINT_PATH_CODESET_DETAILS                             = "/codeSetDetails";
    public static final String ENDPOINT_PATH_DEPENDENCIES                               = "/dependencies";
    public static final String ENDPOINT_PATH_ATTR_TABS                               = "/attrTabs";
    public static final String ENDPOINT_PATH_USER_ATTR_TABS                               = "/userAttrTabs";
    /**
     * The singular "/report" and the plural "/reports" on the next line are distinct segments, so
     * choosing the wrong constant changes the resulting path.
     */
    public static final String   ENDPOINT_PATH_REPORT                                 = "/report";
    public static final String    ENDPOINT_PATH_REPORTS                               ="/reports";
    public static final String ENDPOINT_PATH_SYNC_TO_PROD                            ="/syncToProd";
    public static final String    ENDPOINT_PATH_SYNC_TO_PROD_LINKS                               ="/syncToProdLinks";
    
    public static final String ENDPOINT_PATH_IMPORT                               = "/import";
    public static final String    ENDPOINT_PATH_BINARY_IMPORT                               ="/binaryImport";
    public static final String    ENDPOINT_PATH_EXPORT                               ="/export";
    public static final String    ENDPOINT_PATH_EXPORT_ATTR_LIST                               ="/exportAttrList";
    public static final String    ENDPOINT_PATH_IMPORT_ATTR_LIST                               ="/importAttrList";
    /**
     * Contains a slash inside the segment, so joining it to a base adds two levels:
     * "/export/imageOptions". The file-formats and "/import/files" values below work the same way.
     */
    public static final String    ENDPOINT_PATH_EXPORT_ITEM_IMAGE_OPTIONS                               ="/export/imageOptions";
    public static final String    ENDPOINT_PATH_EXPORT_FILE_FORMATS                               ="/export/fileFormats";
    public static final String    ENDPOINT_PATH_IMPORT_ITEM_LOAD_FILE                               ="/import/files";
    /**
     * Has the same text as ENDPOINT_PATH_MAPPING further down; either constant yields "/mappings"
     * when appended.
     */
    public static final String    ENDPOINT_PATH_IMPORT_ITEM_MAPPINGS                                = "/mappings";
    public static final String    ENDPOINT_PATH_VALIDATION                               = "/validation";
    public static final String    ENDPOINT_PATH_VALIDATION_MODEL                               = "/validationModel";
    /**
     * Same text as ENDPOINT_PATH_PENDING_REQUESTS; only the plural in the name differs.
     */
    public static final String    ENDPOINT_PATH_PENDING_REQUEST                               ="/namedEvents";
    public static final String    ENDPOINT_PATH_LINKED_ITEM                               = "/linkedItems";
    public static final String    ENDPOINT_PATH_MAIN_TABLE_HEADER                               = "/mainTableHeaders";
    public static final String    ENDPOINT_PATH_ITEM_LIST_PERMISSION                          = "/itemListPermission";
    public static final String    ENDPOINT_PATH_ATTR_SEARCH_TYPE                          = "/searchTypes";
    public static final String    ENDPOINT_PATH_ATTR_SEARCH_OPERATOR                          = "/searchOperators";
    public static final String   ENDPOINT_PATH_HOME_CONFIG                          = "/homeConfigs";
    /**
     * A generic trailing segment, for example "/api/homeConfigs" + "/default" =
     * "/api/homeConfigs/default".
     */
    public static final String    ENDPOINT_PATH_DEFAULT                             = "/default";
    public static final String    ENDPOINT_PATH_REPOSITORIES                          = "/repositories";
    public static final String    ENDPOINT_PATH_MOVE_ITEM_TO_NODE                          = "/moveItemToNode";
    public static final String    ENDPOINT_PATH_ADD_ITEM_TO_LINK                          = "/addItemToLink";
    public static final String    ENDPOINT_PATH_REMOVE_ITEM_FROM_LINK                          = "/removeItemFromLink";
    public static final String    ENDPOINT_PATH_SEARCH_CONFIG_OPERATORS                          = "/operators";
    public static final String    ENDPOINT_PATH_SEARCH_CONFIG_TYPES                          = "/types";
    /**
     * Same text as ENDPOINT_PATH_REPOSITORIES ("/repositories"); it appears under the
     * search-config name for use beside the operators and types segments above.
     */
    public static final String    ENDPOINT_PATH_SEARCH_CONFIG_REPOSITORYS                          = "/repositories";
    /**
     * The single-item "/validate" is separate from "/validateAll" on the next line, and each
     * appends exactly one segment.
     */
    public static final String   ENDPOINT_PATH_VALIDATE                                      = "/validate";
    public static final String   ENDPOINT_PATH_ITEM_VALIDATE_ALL                                 = "/validateAll";
    public static final String   ENDPOINT_PATH_ITEM_UPDATE_ALL                                 = "/updateAll";
    public static final String   ENDPOINT_PATH_ITEM_DELETE_ALL                                 = "/deleteAll";
    public static final String   ENDPOINT_PATH_ITEM_ITEM_HISTORY                                 = "/itemHistories";
    public static final String   ENDPOINT_PATH_ITEM_HISTORY_DIFF                                 = "/historyDiff";
    public static final String   ENDPOINT_PATH_ITEM_STAGE_PROD_DIFF                                 = "/stageProdDiff";
    public static final String   ENDPOINT_PATH_ITEM_AUDIT_HISTORY                                 = "/auditHistories";
    public static final String   ENDPOINT_PATH_ITEM_CLONE                                       = "/clone";
    public static final String   ENDPOINT_PATH_ITEM_ROLLBACK                                       = "/rollback";
    public static final String   ENDPOINT_PATH_ITEM_SET_VALIDATION_LEVEL                                       = "/setValidationLevel";
    public static final String   ENDPOINT_PATH_ITEM_SET_RECORD_STATE                                       = "/setRecordState";
    public static final String   ENDPOINT_PATH_ITEM_SEARCH_REPLACE                                      = "/searchReplace";
    public static final String   ENDPOINT_PATH_ITEM_COMMON_DATA                                      = "/commonData";
    public static final String   ENDPOINT_PATH_PROMOTE                                        = "/promote";
    public static final String   ENDPOINT_PATH_JOB_TRANSMIT_FILE                                 = "/transmitFile";
    /**
     * Each variants value below carries its own "/variants" level, so appending one to a base adds
     * two path levels, for example "/variants/generate".
     */
    public static final String   ENDPOINT_PATH_VARIANTS_CHILD_ATTR_MAPPINGS           = "/variants/childAttrMappings";
    public static final String   ENDPOINT_PATH_VARIANTS_TYPES                                 = "/variants/types";
    public static final String   ENDPOINT_PATH_VARIANTS_LINKS                                 = "/variants/links";
    public static final String   ENDPOINT_PATH_VARIANTS_CHILD_ATTRS                                 = "/variants/childAttributes";
    public static final String   ENDPOINT_PATH_VARIANTS_PARENT_ATTRS                                 = "/variants/parentAttributes";
    public static final String   ENDPOINT_PATH_VARIANTS_GENERATE                                       = "/variants/generate";
    public static final String   ENDPOINT_PATH_VARIANTS_GENERATE_FROM_DATA                                       = "/variants/generateFromData";
    public static final String    ENDPOINT_PATH_DETAIL                             = "/details";
    public static final String    ENDPOINT_PATH_ATTR_MAPPINGS                               ="/attrMappings";
    /**
     * Used as written: "/attrPropValuesList" is joined onto an attribute path like the other
     * attribute segments here.
     */
    public static final String    ENDPOINT_PATH_ATTR_PROP_POSSIBLE_VALUES_LIST = "/attrPropValuesList";
    public static final String    ENDPOINT_PATH_ATTR_MAPPINGS_IMPORT                        ="/attrMappingsImport";
    public static final String    ENDPOINT_PATH_RULE_MAPPINGS                        ="/ruleMappings";
    public static final String    ENDPOINT_PATH_SUMMARY_ATTR                               = "/summaryAttrs";
    public static final String    ENDPOINT_PATH_WORKFLOW_SETTING                         ="/workFlowSetting";
    public static final String    ENDPOINT_PATH_SEND_TO_WORKFLOW                          ="/sendToWorkFlow";
    public static final String    ENDPOINT_PATH_SEND_WORKFLOW_PROPERTIES=          "/workFlowProperties";
    /**
     * The short "/history" segment is separate from the item history segments above
     * ("/itemHistories", "/historyDiff", "/auditHistories").
     */
    public static final String    ENDPOINT_PATH_ATTR_HISTORY =         "/history";
    public static final String    ENDPOINT_PATH_SAMPLE_FILE="/sampleFile";
    public static final String    ENDPOINT_PATH_PREVIEW="/preview";
    public static final String    ENDPOINT_PATH_PREVIEW_VARIABLE="/previewVariables";
    public static final String    ENDPOINT_PATH_LINK_ITEM="/linkItem";
    public static final String    ENDPOINT_PATH_JOB_SNAPSHOT = "/snapShot";
    public static final String   ENDPOINT_PATH_ATTR_GROUPS ="/attrGroups";
    public static final String   ENDPOINT_PATH_DYN_ASSOC ="/dynAssoc";
    public static final String    ENDPOINT_PATH_ATTR_PROPERTIES = "/properties";
    /**
     * Despite the PATH_ prefix, it carries the "/api" root as literal text, so prepending another
     * endpoint to it would produce a doubled root.
     */
    public static final String   ENDPOINT_PATH_ASSOC_GROUPS ="/api/assocGroups";
    public static final String   ENDPOINT_PATH_NODE ="/nodes";
    public static final String   ENDPOINT_PATH_FILE_LAYOUT ="/fileLayout";
    public final static String ENDPOINT_PATH_MAPPING_SEARCH="/mappingSearch";
    /**
     * Same text as ENDPOINT_PATH_IMPORT_ITEM_MAPPINGS.
     */
    public final static String ENDPOINT_PATH_MAPPING="/mappings";
    public final static String  ENDPOINT_PATH_GROUP_ID ="/pubContextGroupId";
    public final static String ENDPOINT_PATH_ORDER_ATTR ="/orderAttr";
    public final static String  ENDPOINT_PATH_FINALIZE_ATTR ="/finalizeAttr";
    /**
     * Built from API_URL, so its value is "/api/profiles/assocGroups", the same as
     * ENDPOINT_PROFILES + "/assocGroups", but it is not linked to ENDPOINT_PROFILES.
     */
    public static final String    ENDPOINT_PATH_MAPPING_TEST = API_URL + "/profiles/assocGroups";
    public final static String  ENDPOINT_PATH_SPLIT_FILE_CTRL ="/splitFileControl";
    public static final String   ENDPOINT_PATH_EXPORT_ALIAS_FORMAT_TYPE="/outputFileAliasFormatType";
    public static final String  ENDPOINT_PATH_EXPORT_IMAGE_CONTEXT_TYPE_PRIORITY ="/imageContextTypePriority";
    public static final String   ENDPOINT_PATH_VTL_ATTR_LIST = "/vtlAttrList";
    public static final String         ENDPOINT_PATH_ATTR_SECURITY_FILTER_MAPPING = "/attrSecurityFilterMapping";	
    public static final String      ENDPOINT_PATH_ATTR_SECURITY_FILTER = "/attrSecurityFilters";
    public static final String               ENDPOINT_PATH_VALUES ="/values";
	/**
	 * A bare "/capabilities" segment, the relative form of ENDPOINT_CAPABILITIES
	 * ("/api/capabilities").
	 */
	public static final String ENDPOINT_CAPABILITIES_LIST = "/capabilities";
	public static final String ENDPOINT_PATH_PROFILE_TYPE_DEPENDENCIES = "/profileTypeDependencies";
	public static final String				ENDPOINT_PATH_DYN_ASSOC_TEST ="/dynAssocTest";
	public static final String  ENDPOINT_PATH_DYN_ASSOC_ATTR_MAPPINGS =  "/dynAssocMappings";
	public static final String     ENDPOINT_PATH_HIER_REPORT_FILE_TYPES = "hierReportFileTypes";
	/**
	 * The segments from here to ENDPOINT_PATH_IMPORT_ENCODINGS each name one list of file types or
	 * import options, and all are appended to a base path.
	 */
	public static final String   ENDPOINT_PATH_HIER_CODE_REPORT_FILE_TYPES = "/hierCodesReportFileTypes";
	public static final String   ENDPOINT_PATH_EXPORT_FILE_TYPES = "/exportFileTypes";
	public static final String    ENDPOINT_PATH_IMPORT_FILE_TYPES = "/importFileTypes";
	public static final String   ENDPOINT_PATH_IMPORT_TYPES = "/importTypes";
	public static final String    ENDPOINT_PATH_IMPORT_DELIMITERS = "/importFieldDelimiters";
	public static final String    ENDPOINT_PATH_IMPORT_ENCODINGS = "/importFileEncodings";
	/**
	 * The three impersonation segments ("/impersonatees", "/impersonate", "/stopImpersonate")
	 * differ only after the shared stem, so each must be matched exactly.
	 */
	public static final String   ENDPOINT_PATH_IMPERSONATEES = "/impersonatees";
	public static final String    ENDPOINT_PATH_IMPERSONATE = "/impersonate";
	public static final String      ENDPOINT_PATH_STOP_IMPERSONATE = "/stopImpersonate";
	public static final String         ENDPOINT_PATH_ATTR_AVAILABLE_VALUE = "/attrValues";
	public static final String    ENDPOINT_PATH_ATTR_VALUE_OPTION  = "/attrValueOptions";
	public static final String    ENDPOINT_PATH_SERVER_SIDE_FILE_NAMES  = "/serverSideFileNames";	
	/**
	 * An int, not a path: 50 entries per page.
	 */
	public static final int DEFAULT_PAGE_SIZE = 50;
    /**
     * Ends with a slash so a file name can be appended directly, for example IMAGE_SERVLET_PATH +
     * "a.jpg" = "/webcm/digitalassets/a.jpg". It is also rooted at "/webcm", outside the "/api"
     * tree.
     */
    public static final String IMAGE_SERVLET_PATH = "/webcm/digitalassets/";
    /**
     * One of the plain labels that has no leading slash. The LINK_RELATIONSHIP_DISPLAY_LIST_*
     * values ("UserPref", "Search", "Import", "Export", "Report") are words, not URL segments.
     */
    public static final String LINK_RELATIONSHIP_DISPLAY_LIST_USER_PREF = "UserPref";
    public static final String ENDPOINT_PATH_ORDER                              = "/order";
    public static final String ENDPOINT_PATH_FILE_TYPES                              = "/fileTypes";
    /**
     * The capital "I" is part of the value, and URL paths compare case-sensitively, so
     * "/ItemsLinked" and "/itemsLinked" are different paths.
     */
    public static final String ENDPOINT_PATH_LINKED_ITEMS                              = "/ItemsLinked";
    public static final String ENDPOINT_PATH_DYN_ASSOC_BY_NAME = "/dynCatAssoc";
    public static final String ENDPOINT_PATH_STAGE_PROD_ITEM   = "/stageProdItem";
    public static final String ENDPOINT_PATH_TEMPLATE_SEARCH =  "/templateSearch";
    public static final String ENDPOINT_PATH_METADATA= "/metadata";
    public static final String LINK_RELATIONSHIP_DISPLAY_LIST_SEARCH = "Search";
    public static final String ENDPOINT_ITEMS_SECURITY_FILTERS = "/itemSecurityFilters";
    public static final String LINK_RELATIONSHIP_DISPLAY_LIST_IMPORT = "Import";
    public static final String LINK_RELATIONSHIP_DISPLAY_LIST_EXPORT = "Export";
    public static final String LINK_RELATIONSHIP_DISPLAY_LIST_REPORT = "Report";
    /**
     * A label value, not a path; "All" is matched with its exact capitalisation.
     */
    public static final String IMAGE_PRIORITY_ALL = "All";
    /**
     * Call-out property type labels. The pre-save value includes a hyphen ("Pre-save"), so a
     * comparison with String.equals needs that exact text.
     */
    public static final String CALL_OUT_PROPERTY_TYPE_VALIDATION = "Validation";
    public static final String CALL_OUT_PROPERTY_TYPE_PRESAVE = "Pre-save";
    /**
     * A fixed label string with no leading slash, so it is not joined into any path.
     */
    public static final String DEFAULT_UI_VERSION = "enable2020";
    /**
     * Constants in declaration order: RESTART has ordinal 0, END has 1 and ABORT has 2. Reordering
     * them changes ordinal() and compareTo results, and name() returns the exact spelling shown.
     */
    public static enum JobAction { RESTART, END, ABORT };
    
    
    


    
    
    /**
     * Two enums with parallel values but distinct types, so a constant of one cannot be passed
     * where the other is expected. valueOf("REPLACE_ONLY") succeeds only on this type, and
     * valueOf("REPLACE") only on SearchAndReplaceOption.
     */
    public static enum SearchAndReplaceAction { SEARCH_AND_REPLACE, REPLACE_ONLY };     
    public static enum SearchAndReplaceOption { SEARCH_REPLACE, REPLACE };
    
    public static final String    ENDPOINT_TRIGGER                             = "/triggerProperties";
    /**
     * Named without the ENDPOINT prefix, but like the segments above it is a relative path
     * beginning with "/".
     */
    public static final String   UPDATE_IMPERSONATEE                                 = "/updateImpersonatee";
    


  /**
   * Spelled out from API_URL as "/api/repositories/folders" rather than built from
   * ENDPOINT_REPOSITORIES.
   */
  public static final String   ENDPOINT_REPOSITORY_FOLDERS                                      = API_URL + "/repositories/folders";
  public static final String    ENDPOINT_OBJECT_ID                             = "/objectId";
  public static final String  ENDPOINT_GET_ALL_CODESET_TAXONOMY_HIERARCHY =  API_URL + "/getAllCodeSetTaxonomyHierarchy";
  public static final String ENDPOINT_EXPORT_IMPORT_TEMPLATE_MAPPINGS =  API_URL + "/exportImportTemplatesMappings";
  /**
   * A bare segment; the "/api" form is ENDPOINT_IMGAGE_REPORT_UPDATED. The orphaned-images pair
   * also differs in its segment text ("deletedOrphanedImages" against "deleteOrphanedImages"), so
   * one cannot be produced by prefixing the other with API_URL.
   */
  public static final String ENDPOINT_IMGAGE_REPORT = "/imageReport";
  public static final String ENDPOINT_DELETE_ORPHANED_IMAGES = "/deletedOrphanedImages";
  

  /**
   * The _UPDATED constants spell "/api" as literal text rather than using API_URL, so each stays
   * fixed if API_URL changes.
   */
  public static final String ENDPOINT_DELETE_ORPHANED_IMAGES_UPDATED = "/api/deleteOrphanedImages";
  public static final String ENDPOINT_IMGAGE_REPORT_UPDATED = "/api/imageReport";
  
  /**
   * Bare segments; each has an "/api"-rooted twin among the _UPDATED constants below with the same
   * trailing text.
   */
  public static final String ENDPOINT_REGENERAT_VARIANTS      = "/regenerateVariants";
  public static final String ENDPOINT_FILES_UPLOAD			  = "/files/upload";
  public static final String ENDPOINT_IMAGE                   = "/images";
  public static final String ENDPOINT_FILES_DOWNLOAD          = "/files/download";
 
  
  public static final String ENDPOINT_REGENERAT_VARIANTS_UPDATED      = "/api/regenerateVariants";
  public static final String ENDPOINT_FILES_UPLOAD_UPDATED	  = "/api/files/upload";
  public static final String ENDPOINT_IMAGE_UPDATED                   = "/api/images";
  public static final String ENDPOINT_FILES_DOWNLOAD_UPDATED          = "/api/files/download";
  
 
	  /**
	   * Report sub-segments. Their text ("/repoStatus", "/linkedContent", "/attrFilter") is
	   * appended to a report path and differs from the REPORT_* label values further down.
	   */
	  public static final String   ENDPOINT_PATH_REPORT_REPO_STATUS      =  "/repoStatus";
	  public static final String ENDPOINT_PATH_REPORT_LINKED_CONTENT     =  "/linkedContent";
	  public static final String ENDPOINT_PATH_REPORT_ATTR_FILTER        =  "/attrFilter";
  
	  /**
	   * Rooted at "/oauth" rather than "/api", so it is unaffected by API_URL.
	   */
	  public static final String   ENDPOINT_TOKEN = "/oauth/token";
	  /**
	   * The labels from here to REPORT_SUBTYPE_REPO_NO_STATUS are plain words without slashes, so
	   * they are not joined into paths.
	   */
	  public static final String REPORT_TYPE_ATTR_FILTER = "FilterReport";
      
	  public static final String   REPORT_SUBTYPE_REPO_VALIDATION_LEVEL_STATUS                      =                 "ValidationLevelStatus";   
	  public static final String   REPORT_SUBTYPE_REPO_ERROR_STATUS                      =                 "ErrorStatus";
	  public static final String   REPORT_SUBTYPE_REPO_NO_STATUS               =                   "NoStatus";
	  
	  /**
	   * Literal "/api" root, not derived from API_URL, like the workflow list path below.
	   */
	  public static final String ENDPOINT_CODESETS_TYPES = "/api/codeSetTypes";
	  
	  public static final String ENDPOINT_EPX_WORKFLOW_LIST="/api/epxTasks";
	  
	  /**
	   * A relative segment; for example ENDPOINT_EPX_WORKFLOW_LIST + ENDPOINT_EPX_WORKFLOW_START =
	   * "/api/epxTasks" + "/start" = "/api/epxTasks/start".
	   */
	  public static final String ENDPOINT_EPX_WORKFLOW_START="/start";
	  public static final String ENDPOINT_SHARED_CONFIGURATIONS = API_URL + "/sharedConfigurations";
	  /**
	   * Bare segments matched as written: "/registerHierarchy" and "/unRegisterHierarchy", with a
	   * capital R in the second.
	   */
	  public static final String ENDPOINT_HIERARCHY_RESGISTER="/registerHierarchy";
	  public static final String ENDPOINT_HIERARCHY_UNRESGISTER="/unRegisterHierarchy";
	  
	  public static final String   ENDPOINT_PROMOTION                             = "/promotion";
	  /**
	   * Built from API_URL, giving "/api/loggedInUsers".
	   */
	  public static final String    ENDPOINT_LOGGEDIN_USERS        = API_URL + "/loggedInUsers";
      
	  /**
	   * Despite the PATH_ prefix this is a full path, "/api/messages", built from API_URL rather
	   * than being a segment to append.
	   */
	  public static final String    ENDPOINT_PATH_LANGUAGE_MESSAGES                                      = API_URL + "/messages";

	  
	  
	
}
