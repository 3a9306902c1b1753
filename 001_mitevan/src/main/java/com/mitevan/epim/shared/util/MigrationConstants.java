/*
 * Holds shared constants for migrating data out and in: state codes with display labels, page
 * identifiers, property keys, object-type name prefixes, file extensions, option codes and map
 * keys. Interface fields are always public, static and final, so code reads them by qualified name
 * or by implementing the interface. Nothing here runs; each value must match the code that writes
 * or reads it, so changing one changes what is stored or passed around.
 */
package com.mitevan.epim.shared.util;

/**
 * Use primarily to hold run time keys that can be exported/imported
 * 
 * 
 */
public interface MigrationConstants {

	public static final String XML_VERSION = "5.9";
	public static final String XML_VERSION_1 = "1.1";

	/**
	 * Each state is a separate Long made with new, so compare states with equals or longValue and
	 * never with ==, which fails against another Long that holds the same number.
	 */
	public static final Long M_STATE_READY = new Long(4);
	public static final Long M_STATE_ABORTED = new Long(3);
	public static final Long M_STATE_IN_PROGRESS = new Long(0);
	public static final Long M_STATE_ERROR = new Long(2);
	public static final Long M_STATE_DONE = new Long(1);

	/**
	 * The array is indexed by the number of an M_STATE_ code, so status[M_STATE_ERROR.intValue()]
	 * is status[2], which is "Error", and M_STATE_READY, which is 4, gives "Ready". Reordering the
	 * array or renumbering a state breaks this lookup.
	 */
	public static final String[] status = { "Processing", "Completed", "Error", "Aborted", "Ready" };

	public static final String PAGE_ID_MIGRATE_USERS_IN = "MigrateUsersIn";
	public static final String PAGE_ID_MIGRATE_OUT = "MigrateOut";
	public static final String PAGE_ID_MIGRATE_OBJECTS_OUT = "MigrateObjectsOut";
	public static final String PAGE_ID_MIGRATE_OBJECTS_IN = "MigrateObjectsIn";
	public static final String PAGE_ID_MIGRATE_IN = "MigrateIn";
	public static final String PAGE_ID_MIGRATION_HISTORY = "MigrationHistory";
	public static final String PAGE_ID_MIGRATE_IN_SELECT_REPOSITORY = "MigrateInSelect";
	public static final String PAGE_ID_MIGRATE_OUT_SELECT_REPOSITORY = "MigrateOutSelect";
	public static final String PAGE_ID_MIGRATE_OBJECTS_OUT_SELECT = "MigrateObjectsOutSelect";
	public static final String PAGE_ID_MIGRATE_OBJECTS_IN_SELECT = "MigrateObjectsInSelect";
	public static final String PAGE_ID_MIGRATE_OBJECTS_IN_MANAGE_PARTIAL = "MigrateObjectsInManagePartial";

	public static final String INCLUDE_REPOSITORY = "INCLUDE_REPOSITORY";

	/**
	 * The integer reply codes pair with the string forms below: 1 goes with "Success" and 0 goes
	 * with "Fail".
	 */
	public static final int M_REPLY_STATE_SUCCESS = 1;
	public static final int M_REPLY_STATE_FAIL = 0;
	public static final String M_STATE_SUCCESS = "Success";
	public static final String M_STATE_FAIL = "Fail";

	public static final int LIST_REMOTE_FILES = 2;
	public static final int LIST_REMOTE_SPEC_FILES = 3;

	public static final int MIGRATION_DETAIL_LIST = 4;

	public static final String MIGRATION_PATH_KEY = "epim.migration.path";
	public static final String MIGRATION_EXTENSION_KEY = "epim.migration.extension";
	public static final String CONTEXT_FACTORY_KEY = "jboss.context.factory";
	public static final String PROVIDER_URL_KEY = "jboss.context.url";

	public static final String EXPORT_PATH_KEY = "export.output.path";

	public static final String MIGRATION_CONTENTS_FILENAME = "MigrationContents.xml";

	/**
	 * Some prefixes start other prefixes: Attr starts AttrTab and AttrGroup, User starts
	 * UserAttribs, and StyleMap starts StyleMapGroup. Code that matches names with startsWith must
	 * test the longer prefix first, or the shorter one claims the match.
	 */
	public static final String LINKRELATIONSHIP_PREFIX = "LinkRelationship";
	public static final String MASTER_REPOSITORY_PREFIX = "MasterRepository";
	public static final String CUSTOMER_REPOSITORY_PREFIX = "CustomerRepository";
	public static final String PROFILE_PREFIX = "Profile";
	public static final String ATTR_PREFIX = "Attr";
	public static final String ATTR_TAB_PREFIX = "AttrTab";
	public static final String ATTR_GROUP_PREFIX = "AttrGroup";
	public static final String ASSOC_GROUP_PREFIX = "AssocGroup";
	public static final String FMT_ATTR_INDUSTRY_PREFIX = "FmtAttrIndustry";
	public static final String RULE_PREFIX = "Rule";
	public static final String CODESET_PREFIX = "CodeSet";
	public static final String CODESETTYPE_PREFIX = "CodeSetType";
	public static final String TAXONOMY_PREFIX = "Taxonomy";
	public static final String TAXONOMYTYPE_PREFIX = "TaxonomyType";
	public static final String HIERARCHY_PREFIX = "Hierarchy";
	public static final String HIERARCHYTYPE_PREFIX = "HierarchyType";

	public static final String TRADING_PARTNER_PREFIX = "TradingPartner";
	public static final String TRANSMISSION_OPTION_PREFIX = "TransmissionOption";
	public static final String ATTR_SECURITY_FILTER_PREFIX = "AttrSecurityFilter";
	public static final String ITEM_SECURITY_FILTER_PREFIX = "ItemSecurityFilter";
	public static final String USER_ATTRIBS_PREFIX = "UserAttribs";
	public static final String USER_PREFIX = "User";
	public static final String GROUP_PREFIX = "Group";

	public static final String REMOTEDSN_PREFIX = "RemoteDSN";
	public static final String FILE_DEFINITION_PREFIX = "FileDefinition";
	public static final String REPOSITORY_GROUP_PREFIX = "RepositoryGroup";
	public static final String MEDIA_GROUP_PREFIX = "MediaGroup";
	public static final String SUBSCRIPTION_PREFIX = "Subscription";
	public static final String STYLE_MAP_GROUP_PREFIX = "StyleMapGroup";
	public static final String HOME_CONFIG_PREFIX = "HomeConfig";
	public static final String IMPORT_CONFIG_PREFIX = "ImportConfig";
	public static final String STYLE_MAP_PREFIX = "StyleMap";

	public static final String PUB_CONTEXT_GROUP_PREFIX = "PubContextGroup";
	public static final String PUB_CONTEXT_PREFIX = "PubContext";
	public static final String OBJ_LANGUAGE_PREFIX = "ObjLanguages";

	public static final String ITEMS_PREFIX = "Items";
	public static final String SERVER_PROPERTY_PREFIX = "ServerProperty";

	/**
	 * Three of these extensions include the leading dot, but MSF_EXTENSION does not, so a file
	 * name built with it needs the dot added separately.
	 */
	public static final String XML_EXTENSION = ".xml";
	public static final String MSF_EXTENSION = "msf";
	public static final String CSV_EXTENSION = ".csv";
	public static final String ZIP_EXTENSION = ".zip";

	/**
	 * Conflict resolution codes run from 0 to 2. Any other integer matches none of these three
	 * codes.
	 */
	public static final int MIGRATION_CONFLICT_RESOLUTION_IGNORE = 0;
	public static final int MIGRATION_CONFLICT_RESOLUTION_OVERWRITE = 1;
	public static final int MIGRATION_CONFLICT_RESOLUTION_OVERWRITE_AND_DELETE_ATTRS = 2;

	/**
	 * Include type is 0 for full and 1 for partial.
	 */
	public static final int MIGRATION_INCLUDE_TYPE_FULL = 0;
	public static final int MIGRATION_INCLUDE_TYPE_PARTIAL = 1;

	/**
	 * These are key names, not values: OBJECT_NAME_STR is the key "objectName", not the name of
	 * any object.
	 */
	public static final String OBJECT_TYPE_STR = "objectType";
	public static final String OBJECT_NAME_STR = "objectName";
	public static final String OBJECT_ID_STR = "objectId";
	public static final String PARENT_NAME_STR = "parentName";
	public static final String PARENT_ID_STR = "parentId";
	public static final String FILENAME_STR = "fileName";
	public static final String PARENT_OBJ_NAME_STR = "parentObjectName";
	public static final String ZIP_FILE_STR = "zipFile";
	public static final String MSF_FILE_STR = "msfFile";
	public static final String ZIP_FILE_SERVER_STR = "zipFileServer";
	public static final String CONFLICT_RESOLUTION = "conflictResolution";

	/**
	 * Both tags end in a dot, so a string appended straight after a tag forms a dotted key with no
	 * extra separator.
	 */
	public static final String PARENT_NAME_TAG = "EPIMObjParentName.";
	public static final String NAME_TAG = "EPIMObjName.";

	public static final String SERVER_PROPERTIES = "bServerProperties";

	// The migration stopped.
	public static final int MIGRATION_ABORTED = -99;

}
