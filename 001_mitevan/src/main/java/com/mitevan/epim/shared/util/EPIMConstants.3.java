package com.mitevan.epim.shared.util;
import java.util.HashSet;

/**
 * Holds shared codes plus the widget label table. Loading the class calls
 * EnvironmentManager.getInstance() and getMessageByLocale for every widget row, so a failure there
 * surfaces as an ExceptionInInitializerError. It surfaces on first use of a member that is not a
 * compile-time constant, such as envMgr, the Long statuses or CUSTOM_WIDGET_TYPE_LIST, since
 * literal int and String constants are inlined by callers and do not load the class.
 */
public class EPIMConstants {

	/* Start: Define macros to set values for flags or other type ids.*/
	public static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/* Attribute Links constants 
	 * Start: Attribute Mapping Expression value used when an attribute has no mapping */
	
	public static final String ATTRIBUTE_NO_MAPPING_EXPRESSION = "NO_MAPPING";
	
	/* compatability mode related constants used for Import Integration Synchronization */
	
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
	 * Import Integration Xml element names
	 */

	public static final String XML_ROOT_ELEMENT = "Item";
	public static final String XML_ITEM_ID = "ITEM_ID";
	
	/**
	 * Opening and closing tags of one wrapper; change them together.
	 */
	public static final String XML_EROOT_BEGIN = "<eroot>";
	public static final String XML_EROOT_END= "</eroot>";	
	
	/**
	 * Application specific attribute data types and their sql type numbers.
	 */
	public static final String ATTR_DATA_TYPE_INTEGER = "INTEGER";
	/**
	 * Each name is paired with the int on the line after it. The names are also what
	 * getValidAttrDataTypeSet collects.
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
	
	/**
	 * DATETIME has no SQL type constant of its own; only TIMESTAMP below is paired with one.
	 */
	public static final String ATTR_DATA_TYPE_DATETIME = "DATETIME";
	public static final String ATTR_DATA_TYPE_TIMESTAMP = "TIMESTAMP";
	public static final int ATTR_DATA_TYPE_SQL_TIMESTAMP = java.sql.Types.TIMESTAMP;
	
	public static final String ATTR_DATA_TYPE_BIGINT = "BIGINT";
	public static final int ATTR_DATA_TYPE_SQL_BIGINT = java.sql.Types.BIGINT;
	
	public static final String ATTR_DATA_TYPE_SMALLINT = "SMALLINT";
	public static final int ATTR_DATA_TYPE_SQL_SMALLINT = java.sql.Types.SMALLINT;
	
	public static final String ATTR_DATA_TYPE_BOOLEAN = "BOOLEAN";
	/**
	 * Given as a literal rather than a java.sql.Types field, unlike its neighbours.
	 */
	public static final int ATTR_DATA_TYPE_SQL_BOOLEAN = -6;
	
	public static final String ATTR_DATA_TYPE_CURRENCY = "CURRENCY";
	/**
	 * CURRENCY uses NUMERIC rather than DECIMAL, which keeps its SQL type distinct from
	 * ATTR_DATA_TYPE_SQL_DECIMAL.
	 */
	public static final int ATTR_DATA_TYPE_SQL_CURRENCY = java.sql.Types.NUMERIC;
	
	public static final String ATTR_DATA_TYPE_MEDIA = "MEDIA";
	
	/**
	 * Given as a literal rather than a java.sql.Types field.
	 */
	public static final int ATTR_DATA_TYPE_SQL_MEDIA = 2004;

	/**
	 * An SQL type with no matching attribute type name in this class.
	 */
	public static final int ATTR_DATA_TYPE_SQL_CLOB = java.sql.Types.CLOB;
	
	
	public static final String ATTR_DATA_TYPE_TEXT = "TEXT";
	/**
	 * TEXT and NVARCHAR share one SQL type, so mapping an SQL type back to a name cannot tell them
	 * apart.
	 */
	public static final int ATTR_DATA_TYPE_SQL_TEXT = java.sql.Types.NVARCHAR;
	
	/* END: attribute custom data types */
	

	
	/* Define different custom widget types */
	public static final int CUSTOM_WIDGET_TYPE_HTML = 1;
	
	/**
	 * Widget ids are ints here and become decimal strings in CUSTOM_WIDGET_TYPE_LIST. Renumbering
	 * one changes both its switch case and its string key.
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
	 * Has no row in CUSTOM_WIDGET_TYPE_LIST and no case in getCustomWidgetTypeStr, so it gets the
	 * default label.
	 */
	public static final int CUSTOM_WIDGET_TYPE_DYNAMIC_GRID = 252;
	
	public static final int CUSTOM_WIDGET_TYPE_ATTR_TAG_CODESET = 301;
	
	public static final int CUSTOM_WIDGET_TYPE_CUSTOM_RULE = 351;

	
	
	/** static method for valid data types **/
	public static HashSet<String> getValidAttrDataTypeSet(){
	    
		// Builds a new set on each call, so a caller may change it without affecting other
		// callers. It holds eight names. NVARCHAR, SMALLINT, MEDIA, TEXT and DATETIME are not
		// among them, so a membership check against this set rejects those.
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
	
	
	/**
	 * Built once when the class is initialized, so each label holds whatever getMessageByLocale
	 * returned at that moment, while getCustomWidgetTypeStr asks again on every call. Static
	 * fields initialize in textual order, so envMgr must stay declared above this array; below it,
	 * envMgr would still be null here and class loading would fail with a NullPointerException.
	 * Each row is {id as a decimal string, label}. Rows are not in id order (7 follows 11, and 12
	 * and 20 come after 251), and DYNAMIC_GRID has no row.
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
	 * Returns a label for a widget id. Only ids with a case below get their own message key. 9,
	 * 10, 11, 12, 20, 252, 301, 351 and any unknown id reach the default branch.
	 */
	public static String getCustomWidgetTypeStr(int customWidgetInd){
		String ret = "custom";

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
				// The third arguments here and for 211, 250 and 251 are not the ones passed for
				// the same keys in CUSTOM_WIDGET_TYPE_LIST.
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
				
			// Asks for the same message key as CUSTOM_WIDGET_TYPE_CUSTOM_LIST with a different
			// third argument, so unlisted ids and 250 can come back with the same text.
			default:
				ret = envMgr.getMessageByLocale("custom.widget.type.custom", null, "Custom Control");
		}

		return ret;
	}

	/* XML message specific: WebService Attribute data type names */
	
	public static final String WS_ATTR_NUMBER_TYPE_STRING = "NUMBER";
	/**
	 * DATE, TIMESTAMP and VARCHAR match the strings of the attribute type names above. NUMBER has
	 * no attribute type counterpart.
	 */
	public static final String WS_ATTR_DATE_TYPE_STRING = "DATE";
	public static final String WS_ATTR_TIMESTAMP_TYPE_STRING = "TIMESTAMP";
	public static final String WS_ATTR_VARCHAR_TYPE_STRING = "VARCHAR";
	
	public static final String WS_ATTR_MEDIA_TYPE_STRING = "MEDIA";

	/* END : WebService related attribute custom types description */

	/**
	 * 0 : queue
	 * 1 : running
	 * 2 : completed
	 * 3 : error
	 * 4 : aborted
	 * 5 : aborted attempted
	 * 6 : complete_errors
	 */

	public static final Long JOB_HISTORY_STATUS_QUEUE = new Long(0L);
	/**
	 * Every status value is made with new Long, so each constant is a separate object even where
	 * numbers match across job families. Compare with equals or longValue; == between two distinct
	 * boxes holding the same value is false.
	 */
	public static final Long JOB_HISTORY_STATUS_RUNNING = new Long(1L);
	public static final Long JOB_HISTORY_STATUS_COMPLETED = new Long(2L);
	public static final Long JOB_HISTORY_STATUS_ERROR = new Long(3L);
	public static final Long JOB_HISTORY_STATUS_ABORTED = new Long(4L);
	public static final Long JOB_HISTORY_STATUS_ABORT_ATTEMPT = new Long(5L);
	// completed, but with record level errors/warnings
	public static final Long JOB_HISTORY_STATUS_COMPLETE_ERRORS = new Long(6L);
	
	
	/**
	 * Same numbers 0 to 6 as the job history statuses, but separate objects.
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
	public static final Long UPDATE_ALL_JOB_RUNNING = new Long(1L);
	public static final Long UPDATE_ALL_JOB_COMPLETED = new Long(2L);
	public static final Long UPDATE_ALL_JOB_ERROR = new Long(3L);
	public static final Long UPDATE_ALL_JOB_ABORTED = new Long(4L);
	public static final Long UPDATE_ALL_JOB_ABORT_ATTEMPT = new Long(5L);
	/**
	 * 91 lies outside the 0 to 5 range of the other UpdateAll states, so a check on that range
	 * leaves it out.
	 */
	public static final Long UPDATE_ALL_JOB_VALIDATION = new Long(91L);


	public static final Long REPLACE_ALL_JOB_QUEUE = new Long(0L);
	public static final Long REPLACE_ALL_JOB_RUNNING = new Long(1L);
	public static final Long REPLACE_ALL_JOB_COMPLETED = new Long(2L);
	public static final Long REPLACE_ALL_JOB_ERROR = new Long(3L);
	public static final Long REPLACE_ALL_JOB_ABORTED = new Long(4L);
	public static final Long REPLACE_ALL_JOB_ABORT_ATTEMPT = new Long(5L);
		

	// JOB Status for CopyImport Process
	public static final Long COPY_DATA_JOB_QUEUE = new Long(0L);
	public static final Long COPY_DATA_JOB_RUNNING = new Long(1L);
	public static final Long COPY_DATA_JOB_COMPLETED = new Long(2L);
	public static final Long COPY_DATA_JOB_ERROR = new Long(3L);
	public static final Long COPY_DATA_JOB_ABORTED = new Long(4L);
	public static final Long COPY_DATA_JOB_ABORT_ATTEMPT = new Long(5L);
	/**
	 * From 6 on, meanings split by family: 6 here means reading remote data, while
	 * JOB_HISTORY_STATUS_COMPLETE_ERRORS is also 6. A status number only has meaning together with
	 * its job family.
	 */
	public static final Long COPY_DATA_JOB_READ_RMT_DATA = new Long(6L);
	public static final Long COPY_DATA_JOB_MEDIA_SYNC = new Long(7L);
	public static final Long COPY_DATA_JOB_LINK_SYNC = new Long(8L);
	public static final Long COPY_DATA_JOB_SNAPSHOT_SYNC = new Long(9L);

	// JOB Status for LinkImport Process
	public static final Long LINK_IMPORT_JOB_QUEUE = new Long(0L);
	public static final Long LINK_IMPORT_JOB_RUNNING = new Long(1L);
	public static final Long LINK_IMPORT_JOB_COMPLETED = new Long(2L);
	public static final Long LINK_IMPORT_JOB_ERROR = new Long(3L);
	public static final Long LINK_IMPORT_JOB_ABORTED = new Long(4L);
	public static final Long LINK_IMPORT_JOB_ABORT_ATTEMPT = new Long(5L);

	//JOB Status for Synchronize Process
	public static final Long SYNC_JOB_QUEUE = new Long(0L);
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
	 * Highest sync state. 10 to 12 follow the 6 to 9 values that SYNC shares with COPY_DATA.
	 */
	public static final Long SYNC_JOB_POST_PLT_CALLOUT_RUNNING = new Long(12L);

	//JOB Status for Import Code Set/Taxono/Hierarchy Process
	public static final Long CODE_SET_IMPORT_JOB_QUEUE = new Long(0L);
	/**
	 * Code set imports define only these three states here, with no error or abort value.
	 */
	public static final Long CODE_SET_IMPORT_JOB_RUNNING = new Long(1L);
	public static final Long CODE_SET_IMPORT_JOB_COMPLETED = new Long(2L);

}
