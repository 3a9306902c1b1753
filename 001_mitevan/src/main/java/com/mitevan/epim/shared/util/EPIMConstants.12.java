package com.mitevan.epim.shared.util;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class EPIMConstants {

	/**
	 * This must stay above the label table that follows. Static initializers run top to bottom,
	 * and that table calls envMgr while the class loads. Declared lower, envMgr would still be
	 * null there, and class loading would fail with ExceptionInInitializerError. The labels in
	 * that table are looked up once, at load time, and are never refreshed.
	 */
	public static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	public static final int[] SUBSCRIPTION_CRITERIA_TYPE_CODE_LIST = {0,1,2,3,4,5,6,7};
	public static final String[] CODE_SET_TAXONOMY_PATH_DELIMITER_LIST = {"."};
	
	/**
	 * The ids are not contiguous; -110, -114 and -119 are absent, so a range check cannot stand in
	 * for membership in this list.
	 */
	public static final int[] ITEM_STATE_LIST = {
			-100, -101, -102, -103, -104, -105, -106, -107, -108, -109,
			-111, -112, -113, -115, -116, -117, -118, -120, -121, -122
	};
	
	public static String TABLE_ALIAS_MASTER_REPOSITORY_ITEM = "t";
	public static String TABLE_ALIAS_SNAPSHOT = "s";
	public static String TABLE_ALIAS_WORKITEM_VERSION_ITEM = "wivi";
	public static String TABLE_ALIAS_WORKITEM_VERSION = "wiv";
	
	public static String TABLE_ALIAS_REPO_SUB_QUERY = "m";
	public static String TABLE_ALIAS_LINK_SUB_QUERY = "r";
	public static String TABLE_ALIAS_CODESET_SUB_QUERY = "csd";
	

	public static String REPOSITORY_VERSION_NAME_KEY = "repositoryVersionNameKey";
	public static String REPOSITORY_VERSION_DESC_KEY = "repositoryVersionDescKey";
	public static String REPOSITORY_VERSION_STAGING_NAME_KEY = "repositoryVersionStagingNameKey";
	public static String REPOSITORY_VERSION_PRODUCTION_NAME_KEY = "repositoryVersionProductionNameKey";
	public static String REPOSITORY_VERSION_ARCHIVE_NAME_KEY = "repositoryVersionArchiveNameKey";
	
	public static String PRODUCT_TAXONOMY_LIST = "product.taxonomy.list";
	/**
	 * Each of these suffixes carries its own leading dot, so it is appended straight onto a
	 * prefix: "p" + PRODUCT_TAXONOMY_REPO_NAME gives "p.repositoryName".
	 */
	public static String PRODUCT_TAXONOMY_REPO_NAME = ".repositoryName";
	public static String PRODUCT_TAXONOMY_SEQ_ATTR_NAME = ".sequenceAttrName";
	public static String PRODUCT_TAXONOMY_TAX_ATTR_NAME = ".taxonomyNodeAttrName";

	public static String FILE_TYPES = "FileTypes";
	//Keys for file type
	public static String FILE_TYPE_CSV = "csv";
	/**
	 * These file-type fields are not final, so each list below copies the value held when that
	 * list is built. Reassigning FILE_TYPE_XLS later leaves "xls" in every list already created.
	 */
	public static String FILE_TYPE_XLS = "xls";
	public static String FILE_TYPE_XLSX = "xlsx";
	public static String FILE_TYPE_XML = "xml";
	public static String FILE_Name = "FileName";
	
	/**
	 * These use the same leading-dot suffix form as the taxonomy keys above.
	 */
	public static String PRODUCT_TAXONOMY_TAX_NAME = ".taxonomyAttrName";
	public static String PRODUCT_TAXONOMY_NAME_LIST = ".taxonomyNameList";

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
	 * Every id here also appears in ITEM_STATE_LIST, but in a different, non-numeric order.
	 */
	public static final int[] IMPORT_CONFIG_STATUS_ID_LIST = {
		-112, 
		-111, 
		-113, 
		-109
	};
	
	public final static String[] PROFILE_FORMAT_TYPE_CODE_LIST =
		new String[] { "EPIM", "ICON", "DAM_LINK", "DAM_MASTER", "DAM_CONFIG", "DAM_VARIANTS", "DAM_VARIANTS_SIZE", 
				"ENABLE_READY", "EXTENDED_DEF", "EXTENDED_ATTR", "EXTENDED_DATA", "HIERARCHY_CATALOG",
				"PUBLISH_PLAN","CODE_SET_METADATA"
	};

	/**
	 * Each code's label key embeds the same digit, e.g. "1" pairs with
	 * "setup.repoPromote.promoteItemType.1.label"; keep the two in step when adding a type.
	 */
	public final static String[][] REPO_PROMOTE_ITEM_TYPE_CODE_LABEL_KEY_LIST = {
		{"0" , "setup.repoPromote.promoteItemType.0.label"},
		{"1" , "setup.repoPromote.promoteItemType.1.label"},
		{"2" , "setup.repoPromote.promoteItemType.2.label"},
	};
	
	public static HashSet<Long> PUB_XML_ATTR_COLUMN_TYPE_HASHSET = new HashSet<Long>();
	static {
		// Elements are Long, so a lookup must pass a long or Long. contains(0) boxes to Integer
		// and returns false even though 0L is present.
		PUB_XML_ATTR_COLUMN_TYPE_HASHSET.add(0L);
		PUB_XML_ATTR_COLUMN_TYPE_HASHSET.add(1L);
		PUB_XML_ATTR_COLUMN_TYPE_HASHSET.add(2L);
		PUB_XML_ATTR_COLUMN_TYPE_HASHSET.add(3L);
	}
	
	public static HashSet<Long> PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET = new HashSet<Long>();
	static {
		// The same Long-boxing rule applies here: use contains(2L), not contains(2).
		PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET.add(0L);
		PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET.add(1L);
		PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET.add(2L);
		PUB_XML_ATTR_ATTR_TYPE_IND_HASHSET.add(3L);
	}
	
	/**
	 * Codes are stored as decimal strings: String.valueOf(10) yields "10", so matching must
	 * compare strings, not numbers.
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
	
	
	// Export VS of Object and Language Data
	public static String[] OBJ_LANGUAGE_OUTPUT_HEADER_LIST = {
			"Entity Type",
			"Entity Name",
			"Field Name",
			"UUID"
	};
	
	/**
	 * Map of entity key and export XML tag. Only following keys are supported:
	 * 		name
	 * 		description
	 * 		tabName
	 * 		title
	 */
	public static HashMap<String,String> OBJ_LANGUAGE_KEY_TAG_MAP = new HashMap<String,String>();
	static {
		// Keys are matched case-sensitively, so "tabName" and "tabname" are different entries.
		OBJ_LANGUAGE_KEY_TAG_MAP.put("name", "Name");
		OBJ_LANGUAGE_KEY_TAG_MAP.put("description", "Desc");
		
		OBJ_LANGUAGE_KEY_TAG_MAP.put("tabName", "TabName");
		OBJ_LANGUAGE_KEY_TAG_MAP.put("title", "Title");
	}

	/**
	 * This starts null, so code reading it must handle null until a map is assigned.
	 */
	public static HashMap<String,LinkedHashMap<String,String>> OBJ_LANGUAGE_TRANSLATED_ATTR_MAP = null;

	
	/**
	 * This is a single char, so a two-character terminator such as "\r\n" cannot be expressed
	 * here.
	 */
	public static char DEFAULT_ROW_DELIMITER = '\n';
	

	/**
	 * In each pair the first element is the code and the second is the message key for its label.
	 */
	public static final String[][] WEB_PROD_GEN_FUNC_TYPE_CODE_KEY_LIST = {
		{"None" , "webDataGenerate.type.none"},
		{"CloneOnly" , "webDataGenerate.type.cloneOnly"},
		{"CloneSplit", "webDataGenerate.type.cloneSplit"}
	};
	
	/**
	 * XML utilities
	 */
	public static String XML_TAG_REPOSITORYS = "repositories";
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
	 * These constants are delimiter names, not the characters themselves; the list below holds
	 * "PIPE", not "|".
	 */
	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_PIPE = "PIPE";
	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_TAB = "TAB";
	public static String CODE_SET_IMPORT_CSV_FILE_DELIMITER_TILDA = "TILDA";
	public static String[] CODE_SET_IMPORT_CSV_FILE_DELIMITER_LIST = {
		CODE_SET_IMPORT_CSV_FILE_DELIMITER_COMMA,
		CODE_SET_IMPORT_CSV_FILE_DELIMITER_PIPE,
		CODE_SET_IMPORT_CSV_FILE_DELIMITER_TAB,
		CODE_SET_IMPORT_CSV_FILE_DELIMITER_TILDA
	};
	
	//code set import types
	public static String CODE_SET_IMPORT_TYPE_PIM_LOAD = "PIMLoad";

	// Members below are declared with the rest of the class and given their values here
	static {
		CODE_SET_IMPORT_TYPE_PIM_HIER = "Hierarchical";
		CODE_SET_IMPORT_TYPE_PIM_HIER_WITH_CODES = "HierarchicalWithCodes";
		// The array copies the values the three fields hold at this moment, so the two assignments
		// above must come first. Reassigning any of these fields later leaves this array
		// unchanged.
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
		// The delimiter is two characters long. Splitting on it with a regular-expression API
		// would need it quoted, since | is a regex metacharacter.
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
		
		// This and the three fields assigned just below it start null when the class loads;
		// readers must handle null until a value is assigned.
		EXPORT_TEMPLATE_LINK_THRESHOLD = null;
		
		IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD = null;

		VALIDATION_JOB_RUN_EXCLUSIVE_IND = null;
		
		PROMOTE_JOB_RUN_EXCLUSIVE_IND = null;
		
		SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = "EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED";
		
		SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS = "EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS";
		
		SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_LIST = "EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_LIST";
		
		// The property-name keys above are fixed strings, but these two values start null and the
		// flag below starts false. Anything reading them before they are set sees those defaults.
		EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = null;
		
		EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS = null;
		
		EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG = false;
		
		// This starts as an empty map rather than null, so callers can look up or add entries
		// without a null check.
		EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP = new HashMap<>();
	}
	
}
