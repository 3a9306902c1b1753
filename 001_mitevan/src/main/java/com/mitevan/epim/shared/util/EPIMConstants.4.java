package com.mitevan.epim.shared.util;

/**
 * Holds shared job status codes, option values and name prefixes. The int, long and String fields
 * are compile-time constants, so their values are copied into the classes that use them, and a
 * change only reaches code that is recompiled. The Long fields are built with new Long(...) when
 * the class loads, so they are separate objects read at run time.
 */
public class EPIMConstants {
	// Job status
	public final static Long 	CODE_SET_IMPORT_JOB_ERROR				= new Long(3);
	/**
	 * Follows the shared scale for 4 and 5, with READ_DATA placed at 6, just past abort attempt.
	 */
	public final static Long 	CODE_SET_IMPORT_JOB_ABORTED				= new Long(4);
	public final static Long 	CODE_SET_IMPORT_JOB_ABORT_ATTEMPT		= new Long(5);
	public final static Long 	CODE_SET_IMPORT_JOB_READ_DATA			= new Long(6);

	/**
	 * Each new Long(...) is a separate object, so two Long statuses holding the same number are
	 * not == to each other. DEDUPLICATION_JOB_ERROR and DEDUPLICATION_IMPORT_JOB_ERROR both hold 3
	 * but compare false with ==. Compare Long statuses with equals(), or unbox to long first.
	 */
	public final static Long 	DEDUPLICATION_JOB_QUEUE					= new Long(0);
	public final static Long 	DEDUPLICATION_JOB_RUNNING				= new Long(1);
	public final static Long 	DEDUPLICATION_JOB_COMPLETED				= new Long(2);
	public final static Long 	DEDUPLICATION_JOB_ERROR					= new Long(3);
	public final static Long 	DEDUPLICATION_JOB_ABORTED				= new Long(4);
	public final static Long 	DEDUPLICATION_JOB_ABORT_ATTEMPT			= new Long(5);
	
	/**
	 * Most job families here reuse one scale: 0 queue, 1 running, 2 completed, 3 error, 4 aborted,
	 * 5 abort attempt. A stored status number only has meaning together with the kind of job it
	 * belongs to.
	 */
	public final static Long 	DEDUPLICATION_IMPORT_JOB_QUEUE					= new Long(0);
	public final static Long 	DEDUPLICATION_IMPORT_JOB_RUNNING				= new Long(1);
	public final static Long 	DEDUPLICATION_IMPORT_JOB_COMPLETED				= new Long(2);
	public final static Long 	DEDUPLICATION_IMPORT_JOB_ERROR					= new Long(3);
	public final static Long 	DEDUPLICATION_IMPORT_JOB_ABORTED				= new Long(4);
	public final static Long 	DEDUPLICATION_IMPORT_JOB_ABORT_ATTEMPT			= new Long(5);	
	
	public final static Long 	REPO_PROMOTE_JOB_QUEUE					= new Long(0); // user hits the promote button. Job has been put on the JMS queue.
	public final static Long 	REPO_PROMOTE_JOB_RUNNING				= new Long(1);/// When we get the REPO_PROMOTE_JOB_CREATE_SAVED_SET
	public final static Long 	REPO_PROMOTE_JOB_COMPLETED				= new Long(2); // Job status when we break out of the code at the end of the command.
	public final static Long 	REPO_PROMOTE_JOB_ERROR					= new Long(3);
	public final static Long 	REPO_PROMOTE_JOB_ABORTED				= new Long(4);
	public final static Long 	REPO_PROMOTE_JOB_ABORT_ATTEMPT			= new Long(5);
	// States
	// REPO_PROMOTE_JOB_COMPLETED is set upon exit of the repo promote command class.
	public final static Long 	REPO_PROMOTE_JOB_CREATE_SAVED_SET		= new Long(1000);// Job status when we run the create save set in FacadeRepositoryPromotion
	/**
	 * The promote step states start at 1000, so they never equal any of the 0 to 5 promote
	 * statuses above.
	 */
	public final static Long 	REPO_PROMOTE_JOB_VALIDATION 			= new Long(1001);// Job status when we validation set in FacadeRepositoryPromotion
	public final static Long 	REPO_PROMOTE_JOB_PROMOTE_ITEMS			= new Long(1002);// Job status when we after validation set in FacadeRepositoryPromotion
	public final static Long 	REPO_PROMOTE_JOB_SNAPSHOT				= new Long(1003);// Job status after the snapshot has been created and is being populated.
	
	public final static Long 	PUBLISH_JOB_QUEUE						= new Long(0);// Job has been created and queue into jms.
	public final static Long 	PUBLISH_JOB_PROCESSING					= new Long(1);
	public final static Long 	PUBLISH_JOB_COMPLETE					= new Long(2);
	/**
	 * The publish family does not follow the shared 0 to 5 scale. Error is -1, aborting is -2, and
	 * 3 means abort rather than error. Code that reads 3 as an error for every kind of job would
	 * misread a publish job.
	 */
	public final static Long 	PUBLISH_JOB_ERROR						= new Long(-1);
	public final static Long 	PUBLISH_JOB_ABORTING					= new Long(-2);// User select cancel
	public final static Long 	PUBLISH_JOB_ABORT						= new Long(3);
	public final static Long 	PUBLISH_JOB_TRANSMITTING				= new Long(4);
	public final static Long 	PUBLISH_JOB_PENDING_RESPONSE			= new Long(5);
	public final static Long 	PUBLISH_JOB_CRITICAL_FAILURE			= new Long(6);
	public final static Long 	PUBLISH_JOB_NON_CRITICAL_FAILURE		= new Long(7);
	public final static Long 	PUBLISH_JOB_RESPONSE_RECEIVED			= new Long(8);
	public final static Long 	PUBLISH_JOB_ABORT_ATTEMPT				= new Long(9);
	
	public final static Long 	VALIDATION_JOB_QUEUE						= new Long(0);
	public final static Long 	VALIDATION_JOB_RUNNING						= new Long(1);
	public final static Long 	VALIDATION_JOB_COMPLETED					= new Long(2);
	public final static Long 	VALIDATION_JOB_ERROR						= new Long(3);
	public final static Long 	VALIDATION_JOB_ABORTED						= new Long(4);
	public final static Long 	VALIDATION_JOB_ABORT_ATTEMPT				= new Long(5);
	/**
	 * The validation sub-states start at 7, leaving 6 unused in this family. Finalize is 1111, and
	 * none of these overlap the 0 to 5 statuses.
	 */
	public final static Long 	VALIDATION_JOB_BULK_RULES_RUNNING			= new Long(7);
	public final static Long 	VALIDATION_JOB_REPO_PROMOTE_RUNNING			= new Long(8);
	public final static Long 	VALIDATION_JOB_UPDATE_ALL_RUNNING			= new Long(9);
	public final static Long 	VALIDATION_JOB_IMPORT_CONFIG_RUNNING		= new Long(10);
	public final static Long 	VALIDATION_JOB_FINALIZE_RUNNING				= new Long(1111);
	
	/**
	 * 101 to 103 stay clear of the 0 to 5 scale used by the other job families.
	 */
	public final static Long 	COPY_HIERARCHY_JOB_COPY_CODESET				= new Long(101);
	public final static Long 	COPY_HIERARCHY_JOB_COPY_HIERARCHY_DATA		= new Long(102);
	public final static Long 	COPY_HIERARCHY_JOB_COPY_PROPERTY_REPO		= new Long(103);
	
	// *****************************************************************************
	//
	//   Job INFO Options                                                       *
	//
	//*****************************************************************************
	// Validation Job
	public final static int VALIDATION_JOB_OPTION_PROCESS_UNKNOWN	= 0;
	public final static int VALIDATION_JOB_OPTION_PROCESS_ERROR		= 1;
	public final static int VALIDATION_JOB_OPTION_PROCESS_ALL		= 2;
	public final static int VALIDATION_JOB_OPTION_PROCESS_SKIP		= 20;
	
	/**
	 * The record choices use 4 and 5, which never collide with the process choices 0, 1, 2 and 20.
	 */
	public final static int VALIDATION_JOB_OPTION_RECORDS_ALL			= 4;
	public final static int VALIDATION_JOB_OPTION_RECORDS_SAVED_SET		= 5;
	
	public final static int VALIDATION_OUTPUT_FORMAT_LOG	= 0;
	public final static int VALIDATION_OUTPUT_FORMAT_CSV	= 1;
	
	public final static int VALIDATION_JOB_TYPE_VALIDATE_ONLY	= 0;
	public final static int VALIDATION_JOB_TYPE_NORMALIZE_ONLY	= 1;
	public final static int VALIDATION_JOB_TYPE_BOTH			= 2;
	
	public final static Long 	TEXT_INDEX_JOB_QUEUE						= new Long(0);
	public final static Long 	TEXT_INDEX_JOB_RUNNING						= new Long(1);
	public final static Long 	TEXT_INDEX_JOB_COMPLETED					= new Long(2);
	public final static Long 	TEXT_INDEX_JOB_ERROR						= new Long(3);
	public final static Long 	TEXT_INDEX_JOB_ABORTED						= new Long(4);
	public final static Long 	TEXT_INDEX_JOB_ABORT_ATTEMPT				= new Long(5);
	
	public final static Long 	MIGRATION_JOB_QUEUE					= new Long(0); // user hits the migrate button. Job has been put on the JMS queue.
	public final static Long 	MIGRATION_JOB_RUNNING				= new Long(1);
	public final static Long 	MIGRATION_JOB_COMPLETED				= new Long(2); // Job status when we break out of the code at the end of the command.
	public final static Long 	MIGRATION_JOB_ERROR					= new Long(3);
	public final static Long 	MIGRATION_JOB_ABORTED				= new Long(4);
	public final static Long 	MIGRATION_JOB_ABORT_ATTEMPT			= new Long(5);
	/**
	 * 6 extends the shared scale and stays distinct from the plain error value 3.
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
	public final static Long 	PUBLISH_JOB_COMPLETE_ERRORS						= new Long(6);
	
	public final static Long 	PENDING_REQUEST_JOB_QUEUE						= new Long(0);
	public final static Long 	PENDING_REQUEST_JOB_RUNNING						= new Long(1);
	public final static Long 	PENDING_REQUEST_JOB_COMPLETED					= new Long(2);
	public final static Long 	PENDING_REQUEST_JOB_ERROR						= new Long(3);
	public final static Long 	PENDING_REQUEST_JOB_ABORTED						= new Long(4);
	public final static Long 	PENDING_REQUEST_JOB_ABORT_ATTEMPT				= new Long(5);
	/**
	 * 6 to 8 extend the shared 0 to 5 scale with the pending request steps.
	 */
	public final static Long 	PENDING_REQUEST_JOB_READ_DATA					= new Long(6);
	public final static Long 	PENDING_REQUEST_JOB_IMPORT_DATA					= new Long(7);
	public final static Long 	PENDING_REQUEST_JOB_REPORT_ERRORS				= new Long(8);
	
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
	
	public final static Long 	GENERATE_VARIANTS_JOB_QUEUE					= new Long(0);
	public final static Long 	GENERATE_VARIANTS_JOB_RUNNING				= new Long(1);
	public final static Long 	GENERATE_VARIANTS_JOB_COMPLETED				= new Long(2);
	public final static Long 	GENERATE_VARIANTS_JOB_ERROR					= new Long(3);
	public final static Long 	GENERATE_VARIANTS_JOB_ABORTED				= new Long(4);
	public final static Long 	GENERATE_VARIANTS_JOB_ABORT_ATTEMPT			= new Long(5);
	/**
	 * 2000 keeps the generation step apart from this family's 0 to 5 statuses.
	 */
	public final static Long 	GENERATE_VARIANTS_JOB_EXECUTING_GENERATION	= new Long(2000);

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
	//*****************************************************************************
	//
	//   R E C O R D   A T T R I B U T E   S T A T E   A N D   V A L U E S    *
	//
	//*****************************************************************************
	public final static int RECORD_STATE_SYNC	 		= 0;	// Update to be sync'ed, inserted
	public final static int RECORD_STATE_NEW	 		= 1;	// Record is new
	public final static int RECORD_STATE_UPDATE		 	= 2;	// Record is updated
	public final static int RECORD_STATE_DELETE	 		= 3;	// Record is deleted
	
	//*****************************************************************************
	//
	//   R E C O R D   A T T R I B U T E   P R O D C U T I O N   S T A T E    *
	//
	//*****************************************************************************
	// NOTE: FOR PERFORMANCE REASONS THIS FIELD IS COMPUTED AND UPDATED BY BEFORE
	//	     TOO BECAUSE IT USES JOINING STATE ATTRIBUTES
	// NOTE: THE ORDER OF THESE CONSTANTS ARE IMPORTANT
	//       DO NOT CHANGE THESE VALUES.
	//       DO NOT CHANGE THE ORDER OF THESE VALUES.
	//       DO NOT CHANGE THEIR FUNCITONALITY.
	//             * UNLESS YOU KNOW,
	//             * ....UNLESS YOU ARE SURE WHAT YOU ARE DOING,
	//             * ....UNLESS YOU TRULY KNOW WHAT YOU ARE DOING.
	//
	//*****************************************************************************
	public final static int PRODUCTION_STATE_STAGING 		= 0;	// Update in staging at worklow step 1 to 99
	public final static int PRODUCTION_STATE_PENDING 		= 1;	// Update in staging at max workflow step. awaiting a step signe
	public final static int PRODUCTION_STATE_APPROVED 		= 2;	// EPIMV-> 1 && L_SYNC_ATTRE=1 && L_DESTINATION=1
	public final static int PRODUCTION_STATE_ARCHIVED_REJECTED 	= 3;	// EPIMV -> 1 && L_SYNC_ATTRE>1 && L_DESTINATION=1
	public final static int PRODUCTION_STATE_ARCHIVED 		= 4;	// EPIMV -> 0 && L_SYNC_ATTRE=1 && L_DESTINATION=1
	//*****************************************************************************
	//
	//   R E C O R D   A T T R I B U T E   W O R K F L O W   S T A T E        *
	//
	//*****************************************************************************
	public final static int WORKFLOW_STATE_UNLOCKED 		= 0;
	public final static int WORKFLOW_STATE_LOCKED 			= 1;
	//*****************************************************************************
	//
	//   R E C O R D  A T T R I B U T E  O V E R A L L	S T A T E               *
	//                                                                           *
	//*****************************************************************************
	// NOTE: FOR PERFORMANCE REASONS THIS FIELD IS COMPUTED AND UPDATED BY BEFORE
	//	     TOO BECAUSE IT USES JOINING STATE ATTRIBUTES
	// NOTE: THE ORDER OF THESE CONSTANTS ARE IMPORTANT
	//       DO NOT CHANGE THESE VALUES.
	//       DO NOT CHANGE THE ORDER OF THESE VALUES.
	//       DO NOT CHANGE THEIR FUNCITONALITY.
	//             * UNLESS YOU KNOW,
	//             * ....UNLESS YOU ARE SURE WHAT YOU ARE DOING,
	//             * ....UNLESS YOU TRULY KNOW WHAT YOU ARE DOING.
	//
	//*****************************************************************************
	public final static int OVERALL_STATE_COMPLETE 				= 0;	// All validations and production statuses are 3
	public final static int OVERALL_STATE_WORK_IN_PROGRESS 		= 1;	// Work in progress
	public final static int OVERALL_STATE_LOCKED_WORK_IN_PROGRESS = 2;	// Item is locked for work in progress
	public final static int OVERALL_STATE_ERROR 				= 3;	// One of the validations fail
	
	//*****************************************************************************
	//                                                                           *
	//   Flags being the C_AUTO_***_FLAG values to interpret the state of        *
	//   automatic *attributes in *SetAttribute.attStoreSpace.attributeSpare3    *
	//                                                                           *
	//*****************************************************************************
	public final static long AUTO_CLEANUP_DISABLED_IND				= 0;
	/**
	 * Each AUTO_* group holds two independent flags on the same 0 and 1 values: enabled versus
	 * disabled, and start now versus start at a specific time. A 0 means disabled or start now
	 * depending on which flag is read, so the two must be checked separately.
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
	// *AGG_VIEW.attributeCategory primary indicator                           
	// -------------------------------------------
	public final static int VIEW_PRIMARY_IND 	= 1;
	public final static int VIEW_SECONDARY_IND 	= 0;
    
	// -------------------------------------------
	// Error indicator values
	// -------------------------------------------
	public final static int ITEM_HAS_ERROR 	= 1;
	/**
	 * ITEM_HAS_ERROR and ITEM_HAS_ERROR_WARNING are both 1, so they are equal in every comparison.
	 * They cannot both be case labels in one switch, because duplicate labels do not compile.
	 */
	public final static int ITEM_HAS_ERROR_WARNING 	= 1;
	public final static int ITEM_HAS_ERROR_SEVERE 	= 3;
	public final static int ITEM_HAS_NO_ERROR	= 0;
	public final static int ITEM_HAS_ERROR_UNKNOWN	= 2;
	/**
	 * -1, 101 and 102 lie outside the 0 to 3 range of the other indicators, so they never equal
	 * one of those.
	 */
	public final static int ITEM_HAS_ERROR_IN_TRANSITION	= -1;
	public final static int ITEM_HAS_ANY_ERROR	= 101;
	public final static int ITEM_HAS_WARNING_SEVERE_ERROR	= 102;
	
	public final static int REPOSITORY_SNAPSHOT_INVALID	= 1;
	
	public final static long CODE_SET_FILE_LAYOUT_DEFAULT	= 0;
	public final static long CODE_SET_FILE_LAYOUT_UCCNET_UDEX	= 1;
	
	
	public final static String VIEW_PREFIX 		                   	= "EPIMV_";
	public final static String VIEW_COLUMN_PREFIX 	               	= "F_";
	/**
	 * "L_" is also the start of LINKED_VIEW_ITEM_ID_PREFIX, so a startsWith check on this prefix
	 * also matches "L_ITEMID". Test for the item id first when the two must be told apart.
	 */
	public final static String LINKED_VIEW_COLUMN_PREFIX 	       	= "L_";
	public final static String LINKED_VIEW_COLUMN_SEPARATOR 	   	= ":";
	public final static String LINKED_VIEW_ITEM_ID_PREFIX 		   	= "L_ITEMID";
	public final static String FORMAT_ATTR_CUSTOM_RULE_SUFFIX   	= "_CR";
	public final static String FILE_LAYOUT_UNUSED_COLUMN 		   	= "-UNUSED_COLUMN-";
	public final static String PREF_VIEW_PREFIX						= "EPIM_USER_PREF_V";
	public final static String PREF_STRING_VIEW_PREFIX				= "EPIM_USER_PREF_SV";
	public final static String NO_PREF_VIEW_PREFIX					= "EPIM_REP_V";
	public final static String NO_PREF_STRING_VIEW_PREFIX			= "EPIM_REP_SV";
	public final static String C_PREF_VIEW_PREFIX					= "EPIM_CUSER_PREF_V";
	public final static String C_PREF_STRING_VIEW_PREFIX			= "EPIM_CUSER_PREF_SV";
	public final static String C_NO_PREF_VIEW_PREFIX				= "EPIM_CREP_V";
	public final static String C_NO_PREF_STRING_VIEW_PREFIX			= "EPIM_CREP_SV";
	public final static String CUSTOM_ATTR_SECURITY_FILTER_PREFIX 	= "CUSTOM_";
	public final static String DEFAULT_ATTR_SECURITY_FILTER_SUFFIX 	= "_DEFAULT";
	/**
	 * "PLT_" is also the start of the config and code set prefixes below, so a startsWith check on
	 * it matches all three. Test the longer prefixes first when they must be told apart.
	 */
	public final static String PLT_RMT_TABLE_PREFIX					= "PLT_";
	public final static String PLT_IMPORT_CONFIG_PREFIX				= "PLT_CONFIG_";					
	public final static String PLT_IMPORT_CODE_SET_PREFIX			= "PLT_CODESET_";
	public final static String SNAPSHOT_TABLE_PREFIX				= "B_SNAPSHOT_";
	public final static String SNAPSHOT_VALIDATION_TABLE_PREFIX		= "B_SNAP_VALIDATION_";
	public final static String SNAPSHOT_VALIDATION_TABLE_MESSAGE	= "Message";
	public final static String SNAPSHOT_VALIDATION_TABLE_VALIDATION_DATE	= "ValidationDate";
	
	public final static String SNAPSHOT_TABLE_KEY_VALUE_SUFFIX		= "_KV";
	public final static String SNAPSHOT_TABLE_KEY_VALUE_COLUMN		= "KEY_VALUE_JSON";
	public final static String SNAPSHOT_TABLE_KEY_VALUE_KEY			= "KeyName";
	public final static String SNAPSHOT_TABLE_KEY_VALUE_KEY_RESTRICTED			= "KeyRestrictedName";
	public final static String SNAPSHOT_TABLE_KEY_VALUE_VALUE		= "KeyValue";
	public final static String SNAPSHOT_TABLE_KEY_VALUE_SEQUENCE	= "KeySequence";
	public final static String SNAPSHOT_TABLE_DATA_LAST_UPDATE		= "DATA_LAST_UPDATE_DATETIME";
	
	public final static String PREVIEW_MAIN_VIEW_SUFFIX				= "Main";
	public final static String PREVIEW_TABLE_VIEW_SUFFIX			= "Table";
	public final static String MEDIA_FILENAME_PREFIX				= "FQNAME=";

	public final static String COLUMN_EXPRESSION_MARK_LEFT 		= "[" ;
	public final static String COLUMN_EXPRESSION_MARK_RIGHT 	= "]" ;
	/**
	 * Queue names are compile-time constants copied into every caller. A class compiled against an
	 * older name keeps using that queue until it is rebuilt, so senders and listeners must be
	 * rebuilt together.
	 */
	public final static String JMS_QUEUE_NAME_JOBS 	= "queue/EPIMJobs" ;
	public final static String JMS_QUEUE_NAME_BATCH = "queue/EPIMBatch" ;
	public final static String JMS_QUEUE_NAME_EVENT = "queue/EPIMEvent" ;

	public final static String CATALOG_FACTORY_FORMAT = "catalog.format." ;
	
	public final static String EDITOR_MENU_EDIT       	= "EDIT";
	public final static String EDITOR_MENU_DELIST    	= "DELIST";
	public final static String EDITOR_MENU_DELETE     	= "DELETE";
	public final static String EDITOR_MENU_WITHDRAW     = "WITHDRAW";
	public final static String EDITOR_MENU_TRX_MGMT 	= "TRX_MGMT";
	public final static String EDITOR_MENU_STATE_MGMT   = "STATE_MGMT";
	// JOB Status Codes
	public final static int JOB_STATUS_PROCESSING			= 99;
	/**
	 * These int codes are a separate scale from the Long job families above. Here 1 means done and
	 * -1 means error, while in those families 1 means running and 3 means error.
	 */
	public final static int JOB_STATUS_BATCH_INIT     = 100;
	public final static int JOB_STATUS_BATCH_FINALIZE = 101;
	public final static int JOB_STATUS_NEW            = 0;
	public final static int JOB_STATUS_DONE           = 1;
	public final static int JOB_STATUS_CANCEL         = 2; // Used when job cancelled via user hitting cancel button.
	public final static int JOB_STATUS_ERROR          = -1;
}
