package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.BserverProperty;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

public class EPIMConstants {

    private static Integer maxRuleLevel = null;

    public static String MIGRATION_OBJ_TYPE_USER;

    public static String MIGRATION_OBJ_TYPE_GROUP;

    public static String MIGRATION_OBJ_TYPE_DATA_SOURCE;

    public static String MIGRATION_OBJ_TYPE_SEQUENCE;

    public static String MIGRATION_OBJ_TYPE_PROFILE;

    public static String MIGRATION_OBJ_TYPE_ASSOC_GROUP;

    public static String MIGRATION_OBJ_TYPE_CODE_SET;

    public static String MIGRATION_OBJ_TYPE_TAXONOMY;

    public static String MIGRATION_OBJ_TYPE_HIERARCHY;

    public static String MIGRATION_OBJ_TYPE_TRANSMISSION;

    public static String MIGRATION_OBJ_TYPE_ATTR_SECURITY_FILTER;

    public static String MIGRATION_OBJ_TYPE_RECORD_SECURITY_FILTER;

    public static String MIGRATION_OBJ_TYPE_FILE_DEF;

    public static String MIGRATION_OBJ_TYPE_REPO;

    public static String MIGRATION_OBJ_TYPE_REPO_GROUP;

    public static String MIGRATION_OBJ_TYPE_EXP_TEMPLATE;

    public static String MIGRATION_OBJ_TYPE_EXP_TEMPLATE_GROUP;

    public static String MIGRATION_OBJ_TYPE_STYLE_MAP;

    public static String MIGRATION_OBJ_TYPE_STYLE_MAP_GROUP;

    public static String MIGRATION_OBJ_TYPE_HOME_CONFIG;

    public static String MIGRATION_OBJ_TYPE_IMP_TEMPLATE;

    /** Export template link relationship tree level limit */
    private static Long EXPORT_TEMPLATE_LINK_THRESHOLD;

    /** Import template link relationship tree level limit */
    private static Long IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD;

    /**
     * Null until first requested, then cached as 1 or 0 until the cache is cleared.
     */
    private static Long VALIDATION_JOB_RUN_EXCLUSIVE_IND;

    private static Long PROMOTE_JOB_RUN_EXCLUSIVE_IND;

    /** Event custom pre-save function server property settings */
    private static String SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED;

    private static String SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS;

    private static String SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_LIST;

    /**
     * Null means not yet loaded. After loading it is 1 when the custom pre-save function is
     * active, and 0 otherwise.
     */
    private static Long EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED;

    private static String EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS;

    private static boolean EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG;

    private static HashMap<String, Long> EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP;

    /** Map a migration object type to the name of its model object, or null if unknown */
    public static String getMigrationObjTypeName(String type) {
        // Each constant is the receiver here, so a null type falls through every test and returns
        // null. The constants must be assigned before this runs. Matching is case-insensitive, and
        // the first match wins.
        if (MIGRATION_OBJ_TYPE_USER.equalsIgnoreCase(type)) {
            return "Buser";
        }
        if (MIGRATION_OBJ_TYPE_GROUP.equalsIgnoreCase(type)) {
            return "Bgroup";
        }
        if (MIGRATION_OBJ_TYPE_DATA_SOURCE.equalsIgnoreCase(type)) {
            return "BrmtDsn";
        }
        if (MIGRATION_OBJ_TYPE_SEQUENCE.equalsIgnoreCase(type)) {
            return "BtradingPartner";
        }
        if (MIGRATION_OBJ_TYPE_PROFILE.equalsIgnoreCase(type)) {
            return "Bprofile";
        }
        if (MIGRATION_OBJ_TYPE_ASSOC_GROUP.equalsIgnoreCase(type)) {
            return "BassocGroup";
        }
        if (MIGRATION_OBJ_TYPE_CODE_SET.equalsIgnoreCase(type)) {
            return "BcodeSet";
        }
        if (MIGRATION_OBJ_TYPE_TAXONOMY.equalsIgnoreCase(type)) {
            return "Taxonomy";
        }
        if (MIGRATION_OBJ_TYPE_HIERARCHY.equalsIgnoreCase(type)) {
            return "Hierarchy";
        }
        if (MIGRATION_OBJ_TYPE_TRANSMISSION.equalsIgnoreCase(type)) {
            return "BtransmissionOption";
        }
        if (MIGRATION_OBJ_TYPE_ATTR_SECURITY_FILTER.equalsIgnoreCase(type)) {
            return "BattrSecurityFilter";
        }
        if (MIGRATION_OBJ_TYPE_RECORD_SECURITY_FILTER.equalsIgnoreCase(type)) {
            return "BitemSecurityFilter";
        }
        if (MIGRATION_OBJ_TYPE_FILE_DEF.equalsIgnoreCase(type)) {
            return "BfileDefinition";
        }
        if (MIGRATION_OBJ_TYPE_REPO.equalsIgnoreCase(type)) {
            return "BmasterRepository";
        }
        if (MIGRATION_OBJ_TYPE_REPO_GROUP.equalsIgnoreCase(type)) {
            return "BrepositoryGroup";
        }
        if (MIGRATION_OBJ_TYPE_EXP_TEMPLATE.equalsIgnoreCase(type)) {
            return "BpubContext";
        }
        if (MIGRATION_OBJ_TYPE_EXP_TEMPLATE_GROUP.equalsIgnoreCase(type)) {
            return "BpubContextGroup";
        }
        if (MIGRATION_OBJ_TYPE_STYLE_MAP.equalsIgnoreCase(type)) {
            return "BstyleMap";
        }
        if (MIGRATION_OBJ_TYPE_STYLE_MAP_GROUP.equalsIgnoreCase(type)) {
            return "BstyleMapGroup";
        }
        if (MIGRATION_OBJ_TYPE_HOME_CONFIG.equalsIgnoreCase(type)) {
            return "BhomeConfig";
        }
        if (MIGRATION_OBJ_TYPE_IMP_TEMPLATE.equalsIgnoreCase(type)) {
            return "BimportConfig";
        }
        return null;
    }

    public static LinkedHashSet<String> getMigrationObjTypeSet() {
        // Insertion order is kept, so callers iterate the types in the order listed below. A new
        // set is built on every call, so callers may modify it.
        LinkedHashSet<String> typeSet = new LinkedHashSet<>();
        typeSet.add(MIGRATION_OBJ_TYPE_USER);
        typeSet.add(MIGRATION_OBJ_TYPE_GROUP);
        typeSet.add(MIGRATION_OBJ_TYPE_DATA_SOURCE);
        typeSet.add(MIGRATION_OBJ_TYPE_SEQUENCE);
        typeSet.add(MIGRATION_OBJ_TYPE_PROFILE);
        typeSet.add(MIGRATION_OBJ_TYPE_ASSOC_GROUP);
        typeSet.add(MIGRATION_OBJ_TYPE_CODE_SET);
        typeSet.add(MIGRATION_OBJ_TYPE_TAXONOMY);
        typeSet.add(MIGRATION_OBJ_TYPE_HIERARCHY);
        typeSet.add(MIGRATION_OBJ_TYPE_TRANSMISSION);
        typeSet.add(MIGRATION_OBJ_TYPE_ATTR_SECURITY_FILTER);
        typeSet.add(MIGRATION_OBJ_TYPE_RECORD_SECURITY_FILTER);
        typeSet.add(MIGRATION_OBJ_TYPE_FILE_DEF);
        typeSet.add(MIGRATION_OBJ_TYPE_REPO);
        typeSet.add(MIGRATION_OBJ_TYPE_REPO_GROUP);
        typeSet.add(MIGRATION_OBJ_TYPE_EXP_TEMPLATE);
        typeSet.add(MIGRATION_OBJ_TYPE_EXP_TEMPLATE_GROUP);
        typeSet.add(MIGRATION_OBJ_TYPE_STYLE_MAP);
        typeSet.add(MIGRATION_OBJ_TYPE_STYLE_MAP_GROUP);
        typeSet.add(MIGRATION_OBJ_TYPE_HOME_CONFIG);
        typeSet.add(MIGRATION_OBJ_TYPE_IMP_TEMPLATE);
        return typeSet;
    }

    public static Long getLinkThreshold() {
        if (EXPORT_TEMPLATE_LINK_THRESHOLD != null) {
            return EXPORT_TEMPLATE_LINK_THRESHOLD;
        } else {
            return loadLinkThreshold();
        }
    }

    /**
     * Re-checks under the lock so that threads racing past the unlocked check in the getter load
     * the property only once.
     */
    private static synchronized Long loadLinkThreshold() {
        if (EXPORT_TEMPLATE_LINK_THRESHOLD != null) {
            return EXPORT_TEMPLATE_LINK_THRESHOLD;
        }
        String linksThresholdStr = null;
        BserverProperty prop = DataCacheManager.getServerProperty("LINK_REL_TREE_LEVEL_LIMIT");
        if (prop != null)
            linksThresholdStr = prop.getPropertyValue();
        try {
            // new Long(null) also throws NumberFormatException, so a missing property, a null
            // value or any non-numeric text all fall back to 5. Example: "7" gives 7, while "abc"
            // or " 7" (no trim) give 5.
            EXPORT_TEMPLATE_LINK_THRESHOLD = new Long(linksThresholdStr);
        } catch (NumberFormatException e) {
            EXPORT_TEMPLATE_LINK_THRESHOLD = 5L;
        }
        return EXPORT_TEMPLATE_LINK_THRESHOLD;
    }

    public static Long getImportTemplateLinkTreeLevelThreshold() {
        if (IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD != null) {
            return IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD;
        } else {
            return loadImportTemplateLinkTreeLevelThreshold();
        }
    }

    /**
     * Same rule as the export threshold: a missing or non-numeric value becomes 5, cached until
     * cleared.
     */
    private static synchronized Long loadImportTemplateLinkTreeLevelThreshold() {
        if (IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD != null) {
            return IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD;
        }
        String linksThresholdStr = null;
        BserverProperty prop = DataCacheManager
                .getServerProperty("IMPORT_TEMPLATE_LINK_REL_TREE_LEVEL_LIMIT");
        if (prop != null)
            linksThresholdStr = prop.getPropertyValue();
        try {
            IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD = new Long(linksThresholdStr);
        } catch (NumberFormatException e) {
            IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD = 5L;
        }
        return IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD;
    }

    /**
     * Determine whether the promote job runs exclusively as the top sys job (1) or not (0)
     */
    public static Long getPromoteJobRunExclusiveInd() {
        if (PROMOTE_JOB_RUN_EXCLUSIVE_IND != null) {
            return PROMOTE_JOB_RUN_EXCLUSIVE_IND;
        } else {
            return loadPromoteJobRunExclusiveInd();
        }
    }

    private static synchronized Long loadPromoteJobRunExclusiveInd() {

        if (PROMOTE_JOB_RUN_EXCLUSIVE_IND != null) {
            return PROMOTE_JOB_RUN_EXCLUSIVE_IND;
        }

        String promoteJobIndStr = null;
        BserverProperty prop = DataCacheManager
                .getServerProperty("job.controller.promoteJob.runAsTopSysJob");

        // A server property, when present, takes precedence even if its value is null. The
        // configuration value is read only when no such property exists, and it defaults to
        // "false".
        if (prop != null) {
            promoteJobIndStr = prop.getPropertyValue();
        } else {
            // Look for configuration parameter.
            promoteJobIndStr = EnvironmentManager.getInstance()
                    .getConfig("job.controller.promoteJob.runAsTopSysJob", "false");
        }
        // After trimming, "true" in any case or "1" gives 1. Anything else, such as "yes" or "2",
        // gives 0.
        if (promoteJobIndStr != null && (promoteJobIndStr.trim().equalsIgnoreCase("true")
                || promoteJobIndStr.trim().equals("1"))) {
            PROMOTE_JOB_RUN_EXCLUSIVE_IND = new Long(1);
        } else {
            PROMOTE_JOB_RUN_EXCLUSIVE_IND = new Long(0);
        }

        return PROMOTE_JOB_RUN_EXCLUSIVE_IND;
    }

    /**
     * Determine whether the validate job runs exclusively as the top sys job (1) or not (0)
     */
    public static Long getValidationJobRunExclusiveInd() {
        if (VALIDATION_JOB_RUN_EXCLUSIVE_IND != null) {
            return VALIDATION_JOB_RUN_EXCLUSIVE_IND;
        } else {
            return loadValidationJobRunExclusiveInd();
        }
    }

    private static synchronized Long loadValidationJobRunExclusiveInd() {

        if (VALIDATION_JOB_RUN_EXCLUSIVE_IND != null) {
            return VALIDATION_JOB_RUN_EXCLUSIVE_IND;
        }

        String validateJobIndStr = null;
        BserverProperty prop = DataCacheManager
                .getServerProperty("job.controller.validateJob.runAsTopSysJob");

        if (prop != null) {
            validateJobIndStr = prop.getPropertyValue();
        } else {
            // Look for configuration parameter.
            validateJobIndStr = EnvironmentManager.getInstance()
                    .getConfig("job.controller.validateJob.runAsTopSysJob", "false");
        }
        // Same rule as for the promote job: " TRUE " or "1" gives 1, and any other value gives 0.
        if (validateJobIndStr != null && (validateJobIndStr.trim().equalsIgnoreCase("true")
                || validateJobIndStr.trim().equals("1"))) {
            VALIDATION_JOB_RUN_EXCLUSIVE_IND = new Long(1);
        } else {
            VALIDATION_JOB_RUN_EXCLUSIVE_IND = new Long(0);
        }

        return VALIDATION_JOB_RUN_EXCLUSIVE_IND;
    }

    public static Long getEventCustomPreSaveFuncEnabled() {
        if (EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED != null) {
            return EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED;
        } else {
            return loadEventCustomPreSaveFuncConfig();
        }
    }

    /**
     * Get the class name of the custom pre-save event function
     */
    public static String getEventCustomPreSaveFuncClass() {
        // Called for its side effect: it forces the load, so the class, flag and map are filled
        // before they are read.
        if (getEventCustomPreSaveFuncEnabled() != null) {
            return EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS;
        } else {
            return null;
        }
    }

    public static boolean getEventCustomPreSaveFuncAllowAllRepoFalg() {
        if (getEventCustomPreSaveFuncEnabled() != null) {
            return EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG;
        } else {
            return false;
        }
    }

    public static HashMap<String, Long> getEventCustomPreSaveFuncAllowRepoMap() {
        if (getEventCustomPreSaveFuncEnabled() != null) {
            // Returns the cached map itself, so changes made by a caller are seen by every later
            // caller until the cache is cleared.
            return EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP;
        } else {
            return new HashMap<String, Long>();
        }
    }

    private static synchronized Long loadEventCustomPreSaveFuncConfig() {

        if (EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED != null) {
            return EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED;
        }

        EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS = null;
        EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG = false;
        // Reset before reading so a disabled or rejected configuration leaves no class, flag or
        // repository names behind from an earlier load.
        EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP = new HashMap();

        String enabledStr = null;
        BserverProperty enabledProp = DataCacheManager
                .getServerProperty(SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED);
        if (enabledProp != null) {
            enabledStr = enabledProp.getPropertyValue();
            if (enabledStr != null) {
                enabledStr = enabledStr.trim();
            }
        }

        String classStr = null;
        BserverProperty classProp = DataCacheManager
                .getServerProperty(SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS);
        if (classProp != null) {
            classStr = classProp.getPropertyValue();
            if (classStr != null) {
                classStr = classStr.trim();
            }
        }

        String repoNamelistStr = null;
        BserverProperty repoNameListProp = DataCacheManager
                .getServerProperty(SERVER_PROPERTY_KEY_EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_LIST);
        if (repoNameListProp != null) {
            repoNamelistStr = repoNameListProp.getPropertyValue();
            if (repoNamelistStr != null) {
                repoNamelistStr = repoNamelistStr.trim();
            }
        }

        try {
            // All three settings are required: enabled must be "true" in any case, and both the
            // class and the repository list must be non-empty after trimming. Otherwise the
            // feature is 0 and the map stays empty.
            if ((enabledStr != null && enabledStr.equalsIgnoreCase("true")) && (classStr != null
                    && !classStr.equals("")) && (repoNamelistStr != null
                            && !repoNamelistStr.equals(""))) {
                EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS = classStr.trim();
                // "allRepos" in any case sets the all-repositories flag and adds no map entries.
                if (!repoNamelistStr.equalsIgnoreCase("allRepos")) {
                    // Example: " repoA , repoB" gives keys "repoA" and "repoB", each mapped to 0.
                    // Adjacent commas yield no token, repeated names collapse to one key, and
                    // lookups are case-sensitive.
                    StringTokenizer st = new StringTokenizer(repoNamelistStr, ",");
                    String repoName = "";
                    while (st.hasMoreTokens()) {
                        repoName = st.nextToken();
                        repoName = repoName.trim();
                        EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP.put(repoName, new Long(0));
                    }
                } else {
                    EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG = true;
                }
                EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = new Long(1);

            } else {
                EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = new Long(0);
            }
        } catch (Exception e) {
            // Any failure while parsing marks the feature disabled instead of propagating, so
            // callers always get 0 or 1.
            EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = new Long(0);
            e.printStackTrace();
        }

        return EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED;

    }

    /**
     * Nulls the lazily loaded values so that the next getter call reads them again from the server
     * properties. The flag and map are reset to their disabled state.
     */
    public static void clearCachedConstants() {
        EXPORT_TEMPLATE_LINK_THRESHOLD = null;
        IMPORT_TEMPALTE_LINK_TREE_LEVEL_THRESHOLD = null;
        EVENT_CUSTOM_PRE_SAVE_FUNC_ENABLED = null;
        EVENT_CUSTOM_PRE_SAVE_FUNC_CLASS = null;
        EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_ALL_FLAG = false;
        EVENT_CUSTOM_PRE_SAVE_FUNC_REPO_NAME_MAP = new HashMap();

        VALIDATION_JOB_RUN_EXCLUSIVE_IND = null;
        PROMOTE_JOB_RUN_EXCLUSIVE_IND = null;
        maxRuleLevel = null;
    }
}
