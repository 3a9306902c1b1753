package com.mitevan.epim.shared.util;

/**
 * These are job constants and label tables. Building this class calls envMgr for every label row,
 * so the first use of any constant here also resolves all job type labels.
 */
public class EPIMConstants {
    /**
     * This field must stay declared above every array that calls envMgr. Static fields are
     * initialised in textual order, so moving it lower would leave it null while the label arrays
     * are built, and class loading would fail with an ExceptionInInitializerError.
     */
    public static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    // Job Parameters
    public static final int JOB_STATUS_ERROR_OUT = -2;
    // Job Execution
    public static final int JOB_EXECUTE_MANUAL = 0;
    public static final int JOB_EXECUTE_AUTO = 1;

    /**
     * The high priority is the smaller number, 10 against 20. Any new level has to fit that
     * direction.
     */
    public static final int JOB_PRIORITY_NORMAL = 20;
    public static final int JOB_PRIORITY_HIGH = 10;

    /**
     * Job type codes run contiguously from 1 to 54 with no gaps or repeats. A new code needs rows
     * in JOB_TYPE_CODE_NAME_LIST and JOB_TYPE_CODE_NAME_MESSAGES_KEY. Without those rows it has no
     * entry in either map built below.
     */
    public static final int JOB_TYPE_CODE_SYNC_IN = 1;
    public static final int JOB_TYPE_CODE_SYNC_OUT = 2;
    public static final int JOB_TYPE_CODE_VALIDATION = 3;
    public static final int JOB_TYPE_CODE_MIGRATION_IN = 4;
    public static final int JOB_TYPE_CODE_UPDATE_ALL = 5;
    public static final int JOB_TYPE_CODE_DELIST_ALL = 6;
    public static final int JOB_TYPE_CODE_DELETE_ALL = 7;
    public static final int JOB_TYPE_CODE_TRX_MANAGE_ALL = 8;
    public static final int JOB_TYPE_CODE_STATE_MANAGE_ALL = 9;
    public static final int JOB_TYPE_CODE_UPDATE_BY_API = 10;
    public static final int JOB_TYPE_CODE_MIGRATION_OUT = 11;
    public static final int JOB_TYPE_CODE_EXPORT = 12;
    public static final int JOB_TYPE_CODE_REBUILD_INDEX = 13;
    public static final int JOB_TYPE_CODE_DROP_INDEX = 14;
    public static final int JOB_TYPE_CODE_WITHDRAW = 15;
    public static final int JOB_TYPE_CODE_CLEANUP = 16;
    public static final int JOB_TYPE_CODE_IMPORT_DYNASSOC = 17;
    public static final int JOB_TYPE_CODE_SNAPSHOT = 18;
    public static final int JOB_TYPE_CODE_MIGRATION_IN_USERS = 19;
    public static final int JOB_TYPE_CODE_SYNC_IN_SQLSVR = 20;
    public static final int JOB_TYPE_CODE_EXPORT_BUNDLE = 21;
    public static final int JOB_TYPE_CODE_SYNC_IN_BUNDLE = 22;
    public static final int JOB_TYPE_CODE_SNAPSHOT_BATCH = 23;
    public static final int JOB_TYPE_CODE_MEDIA_BATCH = 24;
    public static final int JOB_TYPE_CODE_PENDING_REQUEST_EXPORT = 25;
    public static final int JOB_TYPE_CODE_PENDING_REQUEST_IMPORT = 26;
    public static final int JOB_TYPE_CODE_PENDING_REQUEST_RUN = 27;
    public static final int JOB_TYPE_CODE_LINK_BATCH = 28;
    public static final int JOB_TYPE_CODE_REPLACE_ALL = 29;
    public static final int JOB_TYPE_CODE_REPLACE_BY_API = 30;
    public static final int JOB_TYPE_CODE_COPYTOPRODUCTION_ALL = 31;
    public static final int JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL = 32;
    public static final int JOB_TYPE_CODE_MOVETOARCHIVE_ALL = 33;
    public static final int JOB_TYPE_CODE_RESTORETOSTAGING_ALL = 34;
    public static final int JOB_TYPE_CODE_COPY_DATA = 35;
    public static final int JOB_TYPE_CODE_LINK_IMPORT = 36;
    public static final int JOB_TYPE_CODE_PUBLISH_OUTPUT = 37;
    public static final int JOB_TYPE_CODE_REPO_PROMOTE = 38;
    public static final int JOB_TYPE_CODE_SAVED_SET_IMPORT = 39;
    public static final int JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO = 40;
    public static final int JOB_TYPE_CODE_CLONE = 41;
    public static final int JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE = 42;
    public static final int JOB_TYPE_CODE_GENERATE_VARIANTS = 43;
    public static final int JOB_TYPE_CODE_DELETE_IMAGES = 44;
    public static final int JOB_TYPE_CODE_REPORT_VARIANTS = 45;
    public static final int JOB_TYPE_CODE_COPY_HIERARCHY = 46;
    /**
     * This constant belongs to the same numbering as the JOB_TYPE_CODE_ constants, despite its
     * name, and is listed in the tables under that name.
     */
    public static final int JOB_TYPE_MULTI_LANG_IMPORT = 47;
    public static final int JOB_TYPE_CODE_CODE_SET_IMPORT = 48;
    public static final int JOB_TYPE_CODE_WEBPROD_SPLITCLONE = 49;
    public static final int JOB_TYPE_CODE_CUSTOM = 50;
    public static final int JOB_TYPE_CODE_DEDUPLICATION = 51;
    public static final int JOB_TYPE_CODE_DEDUPLICATION_IMPORT = 52;
    public static final int JOB_TYPE_CODE_IMPORT_STREAM = 53;
    public static final int JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE = 54;


    /**
     * Each label is looked up once, when this class is first initialised, and is then held as a
     * plain string. Later changes to the messages, or a new value assigned to envMgr, are not seen
     * here. Every code from 1 to 54 appears exactly once, keyed by its decimal string, so
     * JOB_TYPE_CODE_SYNC_IN is stored as "1". Some rows pass a literal text as a third argument
     * and others pass only the key. Keep that argument when copying a row into another list.
     */
    public static final String[][] JOB_TYPE_CODE_NAME_LIST =
            {{String.valueOf(JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO), EPIMConstants.envMgr.getMessageByLocale("job.type.create.codeset.from.repo", null) },
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN), EPIMConstants.envMgr.getMessageByLocale("job.type.sync.in", null, "Import") },
                    {String.valueOf(JOB_TYPE_CODE_SAVED_SET_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.saved.set.import", null, "Saved Set Import") },
                    {String.valueOf(JOB_TYPE_CODE_SYNC_OUT), EPIMConstants.envMgr.getMessageByLocale("job.type.sync.out", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPO_PROMOTE), EPIMConstants.envMgr.getMessageByLocale("job.type.repoPromote", null) },
                    {String.valueOf(JOB_TYPE_CODE_EXPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.export", null) },
                    {String.valueOf(JOB_TYPE_CODE_VALIDATION), EPIMConstants.envMgr.getMessageByLocale("job.type.validation", null) },
                    {String.valueOf(JOB_TYPE_CODE_PUBLISH_OUTPUT), EPIMConstants.envMgr.getMessageByLocale("job.type.publication", null) },
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.update.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_BY_API), EPIMConstants.envMgr.getMessageByLocale("job.type.update.allByApi", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.replace.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_BY_API), EPIMConstants.envMgr.getMessageByLocale("job.type.replace.all.byAPI", null) },
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_DYNASSOC), EPIMConstants.envMgr.getMessageByLocale("job.type.import.dynassco", null) },
                    {String.valueOf(JOB_TYPE_CODE_COPY_DATA), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.data", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_EXPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest.export", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest.import", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_RUN), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest", null) },
                    {String.valueOf(JOB_TYPE_CODE_SNAPSHOT), EPIMConstants.envMgr.getMessageByLocale("job.type.snapshot", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.in", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_OUT), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.out", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN_USERS), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.in.users", null) },
                    {String.valueOf(JOB_TYPE_CODE_DELIST_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.delist.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_DELETE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.delete.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_TRX_MANAGE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.trx.manage.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_STATE_MANAGE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.state.manage.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_CLEANUP), EPIMConstants.envMgr.getMessageByLocale("job.type.cleanup", null) },
                    {String.valueOf(JOB_TYPE_CODE_REBUILD_INDEX), EPIMConstants.envMgr.getMessageByLocale("job.type.textIndex.rebuild", null) },
                    {String.valueOf(JOB_TYPE_CODE_DROP_INDEX), EPIMConstants.envMgr.getMessageByLocale("job.type.textIndex.drop", null) },
                    {String.valueOf(JOB_TYPE_CODE_WITHDRAW), EPIMConstants.envMgr.getMessageByLocale("job.type.withdraw", null) },
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN_SQLSVR), EPIMConstants.envMgr.getMessageByLocale("job.type.sync.in.sqlSvr", null) },
                    {String.valueOf(JOB_TYPE_CODE_EXPORT_BUNDLE), EPIMConstants.envMgr.getMessageByLocale("job.type.export.bundle", null) },
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN_BUNDLE), EPIMConstants.envMgr.getMessageByLocale("job.type.sync.in.bundle", null) },
                    {String.valueOf(JOB_TYPE_CODE_SNAPSHOT_BATCH), EPIMConstants.envMgr.getMessageByLocale("job.type.snapshot.batch", null) },
                    {String.valueOf(JOB_TYPE_CODE_MEDIA_BATCH), EPIMConstants.envMgr.getMessageByLocale("job.type.media.batch", null) },
                    {String.valueOf(JOB_TYPE_CODE_LINK_BATCH), EPIMConstants.envMgr.getMessageByLocale("job.type.link.batch", null) },
                    {String.valueOf(JOB_TYPE_CODE_COPYTOPRODUCTION_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.to.production", null) },
                    {String.valueOf(JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.revert.from.production", null) },
                    {String.valueOf(JOB_TYPE_CODE_MOVETOARCHIVE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.move.to.archive", null) },
                    {String.valueOf(JOB_TYPE_CODE_RESTORETOSTAGING_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.restore.to.staging", null) },
                    {String.valueOf(JOB_TYPE_CODE_CLONE), EPIMConstants.envMgr.getMessageByLocale("job.type.clone", null) },
                    {String.valueOf(JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE), EPIMConstants.envMgr.getMessageByLocale("job.type.taxonomy.node.sequence", null)},
                    {String.valueOf(JOB_TYPE_CODE_LINK_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.link.import", null) },
                    {String.valueOf(JOB_TYPE_CODE_GENERATE_VARIANTS), EPIMConstants.envMgr.getMessageByLocale("job.type.generate.variants", null) },
                    {String.valueOf(JOB_TYPE_CODE_DELETE_IMAGES), EPIMConstants.envMgr.getMessageByLocale("job.type.delete.images", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPORT_VARIANTS), EPIMConstants.envMgr.getMessageByLocale("job.type.report.variants", null) },
                    {String.valueOf(JOB_TYPE_CODE_COPY_HIERARCHY), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.hierarchy", null) },
                    {String.valueOf(JOB_TYPE_MULTI_LANG_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.multiLang.import", null)},
                    {String.valueOf(JOB_TYPE_CODE_CODE_SET_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.codeset.import", null)},
                    {String.valueOf(JOB_TYPE_CODE_CUSTOM), EPIMConstants.envMgr.getMessageByLocale("job.type.custom", null, "Custom") },
                    {String.valueOf(JOB_TYPE_CODE_WEBPROD_SPLITCLONE), EPIMConstants.envMgr.getMessageByLocale("job.type.webprod.splitclone", null, "Web Product Split/Clone") },
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION), EPIMConstants.envMgr.getMessageByLocale("job.type.deduplication", null, "Deduplication Process") },
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_STREAM), EPIMConstants.envMgr.getMessageByLocale("job.type.import.stream", null, "Import Stream") },
                    {String.valueOf(JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE), EPIMConstants.envMgr.getMessageByLocale("job.type.validate.exchange.template", null, "Validate Exchange Template") },
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.deduplication.import", null, "Deduplication Result Import") }

            };
    /**
     * This holds the same 54 codes as JOB_TYPE_CODE_NAME_LIST, but with the bare message keys
     * instead of resolved text. Each key must match the key used for the same code in the label
     * lists. The row order differs from JOB_TYPE_CODE_NAME_LIST, with import stream third here.
     * Maps built from the two lists therefore iterate in different orders.
     */
    public static final String[][] JOB_TYPE_CODE_NAME_MESSAGES_KEY =
            {{String.valueOf(JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO), "job.type.create.codeset.from.repo"},
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN), "job.type.sync.in"},
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_STREAM), "job.type.import.stream"},
                    {String.valueOf(JOB_TYPE_CODE_SAVED_SET_IMPORT), "job.type.saved.set.import"},
                    {String.valueOf(JOB_TYPE_CODE_SYNC_OUT), "job.type.sync.out"},
                    {String.valueOf(JOB_TYPE_CODE_REPO_PROMOTE), "job.type.repoPromote"},
                    {String.valueOf(JOB_TYPE_CODE_EXPORT), "job.type.export"},
                    {String.valueOf(JOB_TYPE_CODE_VALIDATION), "job.type.validation"},
                    {String.valueOf(JOB_TYPE_CODE_PUBLISH_OUTPUT), "job.type.publication"},
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_ALL), "job.type.update.all"},
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_BY_API), "job.type.update.allByApi"},
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_ALL), "job.type.replace.all"},
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_BY_API), "job.type.replace.all.byAPI"},
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_DYNASSOC), "job.type.import.dynassco"},
                    {String.valueOf(JOB_TYPE_CODE_COPY_DATA), "job.type.copy.data"},
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_EXPORT), "job.type.pendingRequest.export"},
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_IMPORT), "job.type.pendingRequest.import"},
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_RUN), "job.type.pendingRequest"},
                    {String.valueOf(JOB_TYPE_CODE_SNAPSHOT), "job.type.snapshot"},
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN), "job.type.migration.in"},
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_OUT), "job.type.migration.out"},
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN_USERS), "job.type.migration.in.users"},
                    {String.valueOf(JOB_TYPE_CODE_DELIST_ALL), "job.type.delist.all"},
                    {String.valueOf(JOB_TYPE_CODE_DELETE_ALL), "job.type.delete.all"},
                    {String.valueOf(JOB_TYPE_CODE_TRX_MANAGE_ALL), "job.type.trx.manage.all"},
                    {String.valueOf(JOB_TYPE_CODE_STATE_MANAGE_ALL), "job.type.state.manage.all"},
                    {String.valueOf(JOB_TYPE_CODE_CLEANUP), "job.type.cleanup"},
                    {String.valueOf(JOB_TYPE_CODE_REBUILD_INDEX), "job.type.textIndex.rebuild"},
                    {String.valueOf(JOB_TYPE_CODE_DROP_INDEX), "job.type.textIndex.drop"},
                    {String.valueOf(JOB_TYPE_CODE_WITHDRAW), "job.type.withdraw"},
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN_SQLSVR), "job.type.sync.in.sqlSvr"},
                    {String.valueOf(JOB_TYPE_CODE_EXPORT_BUNDLE), "job.type.export.bundle"},
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN_BUNDLE), "job.type.sync.in.bundle"},
                    {String.valueOf(JOB_TYPE_CODE_SNAPSHOT_BATCH), "job.type.snapshot.batch"},
                    {String.valueOf(JOB_TYPE_CODE_MEDIA_BATCH), "job.type.media.batch"},
                    {String.valueOf(JOB_TYPE_CODE_LINK_BATCH), "job.type.link.batch"},
                    {String.valueOf(JOB_TYPE_CODE_COPYTOPRODUCTION_ALL), "job.type.copy.to.production"},
                    {String.valueOf(JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL), "job.type.revert.from.production"},
                    {String.valueOf(JOB_TYPE_CODE_MOVETOARCHIVE_ALL), "job.type.move.to.archive"},
                    {String.valueOf(JOB_TYPE_CODE_RESTORETOSTAGING_ALL), "job.type.restore.to.staging"},
                    {String.valueOf(JOB_TYPE_CODE_CLONE), "job.type.clone"},
                    {String.valueOf(JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE), "job.type.taxonomy.node.sequence"},
                    {String.valueOf(JOB_TYPE_CODE_LINK_IMPORT), "job.type.link.import"},
                    {String.valueOf(JOB_TYPE_CODE_GENERATE_VARIANTS), "job.type.generate.variants"},
                    {String.valueOf(JOB_TYPE_CODE_DELETE_IMAGES), "job.type.delete.images"},
                    {String.valueOf(JOB_TYPE_CODE_REPORT_VARIANTS), "job.type.report.variants"},
                    {String.valueOf(JOB_TYPE_CODE_COPY_HIERARCHY), "job.type.copy.hierarchy"},
                    {String.valueOf(JOB_TYPE_MULTI_LANG_IMPORT), "job.type.copy.multiLang.import"},
                    {String.valueOf(JOB_TYPE_CODE_CODE_SET_IMPORT), "job.type.codeset.import"},
                    {String.valueOf(JOB_TYPE_CODE_CUSTOM), "job.type.custom"},
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION), "job.type.deduplication"},
                    {String.valueOf(JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE), "job.type.validate.exchange.template"},
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION_IMPORT), "job.type.deduplication.import"},
                    {String.valueOf(JOB_TYPE_CODE_WEBPROD_SPLITCLONE), "job.type.webprod.splitclone"}

            };

    /**
     * This builds a new map on each call, so changes a caller makes to it never reach the array or
     * other callers. Entries are put in the row order of JOB_TYPE_CODE_NAME_LIST, giving 54
     * entries keyed by the code as a decimal string. Look up code 12 with "12", not with the int.
     */
    public static OrderedHashMap<String, String> getJobTypeCodeToNameMap() {
        OrderedHashMap<String, String> jobTypeCodeToNameMap = new OrderedHashMap<String, String>();

        for (int i = 0; i < JOB_TYPE_CODE_NAME_LIST.length; i++) {
            // Each row is a pair: the code string at index 0 and the resolved label at index 1.
            jobTypeCodeToNameMap.put(JOB_TYPE_CODE_NAME_LIST[i][0], JOB_TYPE_CODE_NAME_LIST[i][1]);

        }

        return jobTypeCodeToNameMap;
    }

    /**
     * This builds a new map on each call from JOB_TYPE_CODE_NAME_MESSAGES_KEY, in that array's row
     * order. It returns message keys, not text, so the caller does the lookup when it needs one.
     * The text in getJobTypeCodeToNameMap, by contrast, was fixed when the class loaded. Keys are
     * decimal strings of the codes.
     */
    public static OrderedHashMap<String, String> getJobTypeCodeToMessageKeyMap() {
        OrderedHashMap<String, String> jobTypeCodeToNameMap = new OrderedHashMap<String, String>();

        for (int i = 0; i < JOB_TYPE_CODE_NAME_MESSAGES_KEY.length; i++) {
            jobTypeCodeToNameMap.put(JOB_TYPE_CODE_NAME_MESSAGES_KEY[i][0], JOB_TYPE_CODE_NAME_MESSAGES_KEY[i][1]);

        }

        return jobTypeCodeToNameMap;
    }

    /**
     * This is a subset of the job type codes and is kept by hand. A new job type shows up here
     * only if a row is added here as well as in the two full lists. Unlike
     * JOB_TYPE_CODE_NAME_LIST, the deduplication, deduplication import, exchange template and
     * split/clone rows here pass no third argument. As with the other label arrays, the text is
     * fixed at class initialisation.
     */
    public static final String[][] JOB_TYPE_ACTIVE_NAME_LIST =
            {{String.valueOf(JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO), EPIMConstants.envMgr.getMessageByLocale("job.type.create.codeset.from.repo", null) },
                    {String.valueOf(JOB_TYPE_CODE_SYNC_IN), EPIMConstants.envMgr.getMessageByLocale("job.type.sync.in", null, "Import") },
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_STREAM), EPIMConstants.envMgr.getMessageByLocale("job.type.import.stream", null, "Import Stream") },
                    {String.valueOf(JOB_TYPE_CODE_SAVED_SET_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.saved.set.import", null, "Saved Set Import") },
                    {String.valueOf(JOB_TYPE_CODE_REPO_PROMOTE), EPIMConstants.envMgr.getMessageByLocale("job.type.repoPromote", null) },
                    {String.valueOf(JOB_TYPE_CODE_EXPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.export", null) },
                    {String.valueOf(JOB_TYPE_CODE_VALIDATION), EPIMConstants.envMgr.getMessageByLocale("job.type.validation", null) },
                    {String.valueOf(JOB_TYPE_CODE_PUBLISH_OUTPUT), EPIMConstants.envMgr.getMessageByLocale("job.type.publication", null) },
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.update.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_UPDATE_BY_API), EPIMConstants.envMgr.getMessageByLocale("job.type.update.allByApi", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.replace.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPLACE_BY_API), EPIMConstants.envMgr.getMessageByLocale("job.type.replace.all.byAPI", null) },
                    {String.valueOf(JOB_TYPE_CODE_IMPORT_DYNASSOC), EPIMConstants.envMgr.getMessageByLocale("job.type.import.dynassco", null) },
                    {String.valueOf(JOB_TYPE_CODE_COPY_DATA), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.data", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_EXPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest.export", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest.import", null) },
                    {String.valueOf(JOB_TYPE_CODE_PENDING_REQUEST_RUN), EPIMConstants.envMgr.getMessageByLocale("job.type.pendingRequest", null) },
                    {String.valueOf(JOB_TYPE_CODE_SNAPSHOT), EPIMConstants.envMgr.getMessageByLocale("job.type.snapshot", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.in", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_OUT), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.out", null) },
                    {String.valueOf(JOB_TYPE_CODE_MIGRATION_IN_USERS), EPIMConstants.envMgr.getMessageByLocale("job.type.migration.in.users", null) },
                    {String.valueOf(JOB_TYPE_CODE_DELETE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.delete.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_STATE_MANAGE_ALL), EPIMConstants.envMgr.getMessageByLocale("job.type.state.manage.all", null) },
                    {String.valueOf(JOB_TYPE_CODE_CLEANUP), EPIMConstants.envMgr.getMessageByLocale("job.type.cleanup", null) },
                    {String.valueOf(JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE), EPIMConstants.envMgr.getMessageByLocale("job.type.taxonomy.node.sequence", null)},
                    {String.valueOf(JOB_TYPE_CODE_GENERATE_VARIANTS), EPIMConstants.envMgr.getMessageByLocale("job.type.generate.variants", null) },
                    {String.valueOf(JOB_TYPE_CODE_DELETE_IMAGES), EPIMConstants.envMgr.getMessageByLocale("job.type.delete.images", null) },
                    {String.valueOf(JOB_TYPE_CODE_REPORT_VARIANTS), EPIMConstants.envMgr.getMessageByLocale("job.type.report.variants", null) },
                    {String.valueOf(JOB_TYPE_CODE_CODE_SET_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.codeset.import", null) },
                    {String.valueOf(JOB_TYPE_CODE_COPY_HIERARCHY), EPIMConstants.envMgr.getMessageByLocale("job.type.copy.hierarchy", null) },
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION), EPIMConstants.envMgr.getMessageByLocale("job.type.deduplication", null) },
                    {String.valueOf(JOB_TYPE_CODE_DEDUPLICATION_IMPORT), EPIMConstants.envMgr.getMessageByLocale("job.type.deduplication.import", null) },
                    {String.valueOf(JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE), EPIMConstants.envMgr.getMessageByLocale("job.type.validate.exchange.template", null) },
                    {String.valueOf(JOB_TYPE_CODE_WEBPROD_SPLITCLONE), EPIMConstants.envMgr.getMessageByLocale("job.type.webprod.splitclone", null) }
            };


    /**
     * These are plain int codes, not strings like the lists above. A membership test means
     * scanning the array and comparing ints. It holds seven codes: 17, 4, 11, 19, 16, 13 and 14.
     */
    public static final int[] JOB_TYPE_CODE_NON_REPO =
            {JOB_TYPE_CODE_IMPORT_DYNASSOC, JOB_TYPE_CODE_MIGRATION_IN, JOB_TYPE_CODE_MIGRATION_OUT, JOB_TYPE_CODE_MIGRATION_IN_USERS, JOB_TYPE_CODE_CLEANUP, JOB_TYPE_CODE_REBUILD_INDEX, JOB_TYPE_CODE_DROP_INDEX};


    public static final String JOB_BLOCKING_LEVEL_APPLICATION = "Application";
    public static final String JOB_BLOCKING_LEVEL_SERVER = "Server";
    public static final String JOB_BLOCKING_LEVEL_REPOSITORY = "Repository";
    public static final String JOB_BLOCKING_LEVEL_NONE = "None";

    /**
     * Each row pairs a level with itself, so the value and the shown text are the same
     * untranslated string. None is listed first.
     */
    public static final String[][] JOB_BLOCKING_LEVEL_NAME_LIST =
            {{JOB_BLOCKING_LEVEL_NONE, JOB_BLOCKING_LEVEL_NONE},
                    {JOB_BLOCKING_LEVEL_APPLICATION, JOB_BLOCKING_LEVEL_APPLICATION},
                    {JOB_BLOCKING_LEVEL_SERVER, JOB_BLOCKING_LEVEL_SERVER},
                    {JOB_BLOCKING_LEVEL_REPOSITORY, JOB_BLOCKING_LEVEL_REPOSITORY}
            };
    public static final String JOB_RUN_TYPE_MASTER_ONLY = "MasterOnly";
    public static final String JOB_RUN_TYPE_NEXT_AVAILABLE_SLAVE = "NextAvailableSlave";
    public static final String JOB_RUN_TYPE_DEDICATED_SLAVE = "DedicatedSlave";

    /**
     * Each row pairs a run type with itself, so the stored value and the shown text are identical
     * and are not passed through envMgr.
     */
    public static final String[][] JOB_RUN_TYPE_NAME_LIST =
            {{JOB_RUN_TYPE_MASTER_ONLY, JOB_RUN_TYPE_MASTER_ONLY},
                    {JOB_RUN_TYPE_NEXT_AVAILABLE_SLAVE, JOB_RUN_TYPE_NEXT_AVAILABLE_SLAVE},
                    {JOB_RUN_TYPE_DEDICATED_SLAVE, JOB_RUN_TYPE_DEDICATED_SLAVE}
            };

    /**
     * These strings match the leading part of the constant names in this class, such as
     * JOB_BLOCKING_LEVEL_SERVER. Renaming those constants would make the names no longer start
     * with these prefixes.
     */
    public static final String jobBlockingLevelkeyPrefix = "JOB_BLOCKING_LEVEL_";
    public static final String jobRunTypekeyPrefix = "JOB_RUN_TYPE_";
    public static final String jobRunOnkeyPrefix = "JOB_RUN_ON_";


}
