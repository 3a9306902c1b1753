/*
 * Keeps a static, process-wide cache in four OSCache LRU caches. It holds repository, profile,
 * user, permission, code set, dynamic association, language, server property and template data,
 * and all four caches share one configured capacity. Most keys join a prefix constant with ids.
 * Per-user entries add either a token from getUserIdOrGroupId ("U" plus the user id, or "G" plus
 * the group id) or a chain of attribute security filter ids, so a getter must rebuild exactly the
 * key its put method wrote. Most getters return null when caching is disabled, and many fall back
 * to a private load method that takes its own lock, checks the cache again, loads through a facade
 * and usually stores only non-empty results. Remove methods drop single keys or scan the key set
 * by prefix, and clearCache empties everything and reloads the configuration that depends on it.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.PubRepLinkrelInfoObj;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.LdapFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.BcodeSetAutoCreate;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BformatAttrIndustry;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomCodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.ExportTemplateCacheObject;
import com.mitevan.epim.shared.model.extensions.ImportTemplateCacheObject;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.opensymphony.oscache.base.algorithm.LRUCache;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import org.apache.struts.util.LabelValueBean;

/**
 * All members are static, so every caller in the process shares the same four caches, flags and
 * locks; there is no instance state and no constructor logic.
 */
public class DataCache {
    /**
     * Main cache, holding almost every entry. getCapacityInfo and the prefix-scanning remove
     * methods iterate its key set, and its keys are strings built from the prefix constants below.
     */
    private static final LRUCache mCache = new LRUCache();
    /**
     * Holds MasterDetailObject values per repository and user/group token under unprefixed keys
     * such as "42_BuserG7" (see getMasterRepositoryCacheKey); removeMasterRepositoryObject clears
     * a repository's entries by the "42_" prefix.
     */
    private static final LRUCache masterRepoCache = new LRUCache();
    /**
     * Holds the language ext hash and the two server property hashes. Their put and get methods
     * ignore mEnableCache, so these entries are written and read even when caching is disabled;
     * within this class only clearCache empties the cache as a whole.
     */
    private static final LRUCache globalCache = new LRUCache();
    /**
     * Holds template data: one HashMap per export template id (token to ExportTemplateCacheObject)
     * and one ImportTemplateCacheObject per import config id.
     */
    private static final LRUCache tmpltCache = new LRUCache();


    /**
     * Configuration keys read once, at class initialisation, through EnvironmentManager in
     * initDataCache.
     */
    private static final String CACHE_ENABLE = "datacache.enable";
    private static final String CACHE_CAPACITY = "datacache.capacity";
    private static EPIMLogManager logManager = EPIMLogManager.getInstance();
    private static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    /**
     * Facade instances obtained once when the class loads and shared by every static method; the
     * loaders that use RepositoryItemFacade, RuleFacade or ProfileFacade.getNewInstance() obtain
     * an instance on each call instead.
     */
    private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    private static ProfileFacade profileFacade = ProfileFacade.getNewInstance();
    private static AdminFacade adminFacade = AdminFacade.getNewInstance();
    /**
     * Stays true unless the enable setting equals "false" ignoring case; when false, most puts do
     * nothing and most getters return null, so callers must be ready to fetch data themselves.
     */
    private static boolean mEnableCache = true;
    /**
     * Default maximum entries per cache, replaced by the capacity setting when it parses as an
     * int; the limit is applied to each of the four caches separately, not shared between them.
     */
    private static int mCapacity = 100;
    /**
     * Only read and written through getDoneDAMcheck and setDoneDAMcheck; clearCache sets it back
     * to false.
     */
    private static boolean doneDAMcheck = false;

    /**
     * Static initialisers run in source order, so this call runs after the caches, the logger and
     * the mEnableCache/mCapacity defaults above are set. Moving it above those declarations would
     * let their initialisers overwrite the configured values afterwards, or would hand
     * initDataCache a null logger or cache.
     */
    private static boolean initFlag = initDataCache();
    /**
     * Separator placed between a prefix-plus-id and the user/group token or filter ids. Several
     * methods write a literal "_" instead, which is the same character, so their keys still match
     * those built with divider.
     */
    public static final String divider = "_";
    /* Prefixes used in keys in the cache */
    public final static String REPO_NAME_REPO_ID_PREFIX = "MRONI";
    /**
     * Several prefixes start with another prefix (MRO and MRONI; PR and PRNBFA, PREQ, PROP; AG and
     * AGASF; AT and ATASF, ATB; DA and DACS, DANT; FA and FAI, FANBFA; BFA and BFA1, BFA2; LR and
     * LRL, LRN, LRO). Prefix scans depend on the id digits that follow the prefix, and
     * getCapacityInfo excludes the longer prefixes explicitly.
     */
    public final static String MASTER_REPOSITORY_PREFIX = "REPO";
    public final static String MASTER_REPOSITORY_OBJECT_PREFIX = "MRO";
    public final static String MASTER_DETAIL_PREFIX = "MD";
    public final static String REPOSITORY_FMT_ATTR_MAPPING_PREFIX = "RFAM";
    public final static String REPOSITORY_FMT_ATTR_MAP_PREFIX = "RFMAP";
    public final static String REPOSITORY_CALC_FMT_ATTR_MAP_PREFIX = "RCAL";
    public final static String REPOSITORY_ATTR_FMT_ATTR_MAP_PREFIX = "AFMAP";
    public final static String REPOSITORY_ATTR_TAB_RFAM_MAP_PREFIX = "ATRFAM";
    public final static String REPOSITORY_ATTR_TAB_ID_TAB_MAP_PREFIX = "ATIDT";
    public final static String BASE_CATALOG_PREFIX = "BC";
    public final static String LOGIN_PREFIX = "UL";
    public final static String SCV_PREFIX = "USCV";
    public final static String PROFILE_PREFIX = "PR";
    public final static String FMT_ATTR_INDUSTRY_PREFIX = "FAI";
    public final static String ASSOC_GROUP_PREFIX = "AG";
    public final static String ASSOC_GROUP_ASF_PREFIX = "AGASF";
    public final static String ASSOC_GROUP_AM_ASF_PREFIX = "AGAMASF";
    public final static String LR_LIST_PREFIX = "LRL";
    public final static String LR_OPS_LIST_PREFIX = "LRO";
    public final static String CS_DETAIL_HASH_PREFIX = "CSDH";
    public final static String CS_LEVEL_LIST_PREFIX = "CSLL";
    public final static String CS_AUTO_CREATES_LIST_PREFIX = "CSACL";
    public final static String LINK_REL_PREFIX = "LR";
    public final static String LINK_REL_NAME = "LRN";
    public final static String ATTR_GROUP_PREFIX = "AT";
    public final static String ATTR_GROUP_ASF_PREFIX = "ATASF";
    public final static String ATTR_TAB_PREFIX = "ATB";
    public final static String ATTR_TAB_ASF_PREFIX = "ATBASF";
    public final static String ONE_ATTR_TAB_PREFIX = "1ATB";
    public final static String ONE_ATTR_GROUP_PREFIX = "1AG";
    public final static String MASTER_ATTR_SECURITY_MAP_PREFIX = "MASM";
    public final static String MASTER_ITEM_SECURITY_MAP_PREFIX = "MISM";
    public final static String CUSTOMER_ATTR_SECURITY_MAP_PREFIX = "CASM";
    public final static String CUSTOMER_CODE_SET_DETAIL_MAP_PREFIX = "CCSDM";
    public final static String DAM_MASTER_DAM_LINK_MAP_PREFIX = "DMDLM";
    public final static String USER_PREFIX = "USR";
    public final static String ADMIN_USER_PREFIX = "ADUSR";
    public final static String USER_GROUPS_PREFIX = "USRGR";
    public final static String USER_PERMS_PREFIX = "USRPR";
    public final static String GROUP_PERMS_PREFIX = "GRPPR";
    public final static String USER_LANGS_PREFIX = "USRLA";
    public final static String PROPERTY_PREFIX = "PROP";
    public final static String DYN_ASSOC_MAP_PREFIX = "DA";
    public final static String DYN_ASSOC_NON_TAXONOMY_MAP_PREFIX = "DANT";
    public final static String DYN_ASSOC_MAP_CODESET_SUBSET_PREFIX = "DACS";
    public final static String DAAM_SEQ_MAP_PREFIX = "DSQ";
    public final static String FMT_ATTR_NAME_LIST_PREFIX = "FA";
    public final static String REPO_ATTR_DEFAULT_PREFIX = "RATTRD";
    public final static String BSUMMARY_ATTR_NAME_LIST_PREFIX = "BFSUM";
    public final static String BFMT_ATTR_NAME_LIST_PREFIX = "BFA";
    public final static String BFMT_ATTR_NAME_LIST_MIN_PREFIX = "BFA1";
    public final static String BFMT_ATTR_NAME_LIST2_PREFIX = "BFA2";
    public final static String LANGUAGE_HASH_PREFIX = "LH";
    public final static String LANGUAGE_DEFAULT_PREFIX = "LANGD";
    public final static String REPO_DYN_FMT_ATTR_HASH_PREFIX = "RDFAH";
    public final static String REPO_DYN_CTRL_ATTR_HASH_PREFIX = "RDCAH";
    public final static String REPO_REPO_ATTR_NAME_TO_SYS_ID_PREFIX = "RANS";
    public final static String REPO_REPO_FAM_MAP_PREFIX = "RRFAMM";
    public final static String REPO_FA_NAME_BFA_PREFIX = "FANBFA";
    public final static String REPO_PRESAVERULE_PREFIX = "RPSR";
    public final static String PROFILE_FA_NAME_BFA_PREFIX = "PRNBFA";
    public final static String USER_ID_LOGIN_PREFIX = "UIdL";
    public final static String LOGIN_LVB_PREFIX = "LVB";
    public final static String GROUP_CAPABILITY_PREFIX = "GCAP";
    public final static String PROFILE_CLASSIFICATION_PREFIX = "PCLASS";
    public final static String PROFILE_REQUIRED_ATTR_PREFIX = "PREQ";
    public final static String EXPORT_TEMPLATE_PREFIX = "EXTMPLT";
    public final static String IMPORT_TEMPLATE_PREFIX = "IMTMPLT";
    public final static String LANGUAGE_EXT_HASH_PREFIX = "LEH";
    /**
     * Both server property keys are used only with globalCache, so getCapacityInfo and the mCache
     * prefix scans never see these entries.
     */
    public static final String SERVER_PROPERTY_BY_KEY_PREFIX = "SERVERPROPKEY";
    public static final String SERVER_PROPERTY_BY_TYPE_PREFIX = "SERVERPROPTYPE";


    //Locks for synchronized methods
    private static Object lockMasterRepositoryObj = new Object();
    /**
     * Each lock serialises the check-load-store sequence of one load method, so concurrent misses
     * for the same kind of data lead to one facade load while the other threads find the stored
     * result on their second check; lockCustomCodeSetDetailObj is also held by updateCodeSetCache.
     */
    private static Object lockCodeSetDetailHashObj = new Object();
    private static Object lockCustomCodeSetDetailObj = new Object();
    private static Object lockDamMasterDamLinkObj = new Object();
    private static Object lockDynamicAssocMapObj = new Object();
    private static Object lockNonTaxonomyDynamicAssocMapObj = new Object();
    private static Object lockDAAMObj = new Object();
    private static Object lockRepoAttrNameListObj = new Object();
    private static Object lockRepoBfmtAttrListObj = new Object();
    private static Object lockRepoSummaryAttrListObj = new Object();
    private static Object lockRepoAttrDefaultObj = new Object();
    private static Object lockRepoBfmtAttrListMinObj = new Object();
    private static Object lockRepoBfmtAttrList2Obj = new Object();
    private static Object lockRepoPreSaveRuleListObj = new Object();
    /**
     * Shared by six loaders: the five repository dynamic attribute maps and the profile variant
     * map. A reload of any one of them therefore waits for every other reload, across all
     * repositories and profiles.
     */
    private static Object lockRepoDynFmtAttrObj = new Object();
    private static Object lockUserIdToLoginObj = new Object();
    private static Object lockLoginLVBObj = new Object();
    private static Object lockGroupCapabilityObj = new Object();
    private static Object lockProfileClassificationObj = new Object();
    private static Object lockProfileReqAttrObj = new Object();

    /**
     * Reads the enable flag and the capacity from configuration and applies the capacity to all
     * four caches. Each step has its own try block, so a missing or bad setting leaves the default
     * in place and the next step still runs.
     */
    private static boolean initDataCache() {
        try {
            String enableString = EnvironmentManager.getInstance().getConfig(CACHE_ENABLE);
            // A missing setting makes enableString null and this call throws; the exception is
            // swallowed and caching stays enabled. Any value other than "false", for example "no",
            // also keeps caching on.
            if (enableString.equalsIgnoreCase("false"))
                mEnableCache = false;
        } catch (Exception ex) {
        }

        try {
            String capacity = EnvironmentManager.getInstance().getConfig(CACHE_CAPACITY);
            logger.fine("Data Cache capacity = " + capacity);
            // Example: a setting of "250" gives 250 entries per cache; a missing or non-numeric
            // value throws inside the try and leaves 100.
            mCapacity = Integer.parseInt(capacity);
        } catch (Exception ex) {
        }

        try {
            // Memory caching is switched on for every cache, and the same limit is set four times,
            // once per cache.
            mCache.setMaxEntries(mCapacity);
            mCache.setMemoryCaching(true);
            masterRepoCache.setMaxEntries(mCapacity);
            masterRepoCache.setMemoryCaching(true);
            globalCache.setMaxEntries(mCapacity);
            globalCache.setMemoryCaching(true);
            tmpltCache.setMaxEntries(mCapacity);
            tmpltCache.setMemoryCaching(true);
        } catch (Exception ex) {
            logger.severe("Data Cache did not initialize properly.");
        }
        // Always returns true; the value exists only so that the initFlag field initialiser runs
        // this method.
        return true;
    }


    /**
     * Returns the session user's login for the log line in clearCache, or an empty string when the
     * session or its user is null.
     */
    private static String getSessionUser(Bsession bsession) {
        String retVal = "";
        if (bsession != null) {
            Buser user = bsession.getBuser();
            if (user != null)
                retVal = user.getLogin();
        }
        return retVal;
    }


    /**
     * Drops every cached entry and then refreshes state that other classes derive from
     * configuration and the database, so later requests reload their data through the facades and
     * loaders.
     */
    public static void clearCache(Bsession bsession) {
        logger.severe("Data Cache cleared by= " + getSessionUser(bsession));
        // All four caches are emptied before any reload. Each later step has its own try block, so
        // one failure doesn't stop the rest. The exceptions are the LDAP reload and the constants
        // clear, which are not wrapped and whose exceptions reach the caller.
        mCache.clear();
        masterRepoCache.clear();
        globalCache.clear();
        tmpltCache.clear();
        //reload config values
        try {
            // Only the environment is reloaded here; mEnableCache and mCapacity keep their startup
            // values because initDataCache is not called again.
            EnvironmentManager.getInstance().reLoadEnviroment();
        } catch (Exception e) {
        }
        //reload the LDAP settings (server properties of type LdapProperties)
        LdapFacade.getInstance().reloadLdapInfo();
        //reload fmt Attr info for repositories
        try {
            FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //clear taxonomy view
        try {
            RepositoryDataFacade.getNewInstance().deleteTaxonomyView(bsession);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //load dam info
        try {
            DAMInfoFacade.getInstance().getDamInfo(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //reset doneDAMcheck
        try {
            // Sets the flag back so getDoneDAMcheck returns false after a clear.
            setDoneDAMcheck(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //clear cached constants
        EPIMConstants.clearCachedConstants();
    }

    /**
     * Returns the number of entries in the main cache.
     */
    public static int getCapacity() {
        // The breakdown is built only when FINE is loggable, because getCapacityInfo walks every
        // key and fetches profiles, repositories and code sets to size them.
        if (logger.isLoggable(Level.FINE))
            logger.fine("Data Cache Info = " + getCapacityInfo());
        return mCache.size();
    }

    /**
     * Reports the heap in use (total minus free) in whole units of 1,048,576 bytes.
     */
    public static long getMemoryUsed() {
        long retValue = 0;
        //Get used heap memory in bytes
        Runtime runtime = Runtime.getRuntime();
        long MEGABYTE = 1024 * 1024;
        long memory = runtime.totalMemory() - runtime.freeMemory();
        // Example: 157,286,400 bytes in use divided by 1,048,576 gives 150. Integer division drops
        // any fraction, so less than one unit reports 0.
        retValue = memory / MEGABYTE;

        return retValue;
    }

    /**
     * Reports the heap the JVM has currently reserved, not its maximum, in whole units of
     * 1,048,576 bytes.
     */
    public static long getMemoryAllocated() {
        long retValue = 0;
        //Get current total heap size in bytes
        Runtime runtime = Runtime.getRuntime();
        long MEGABYTE = 1024 * 1024;
        long memory = runtime.totalMemory();

        retValue = memory / MEGABYTE;

        return retValue;
    }

    /**
     * Builds a multi-line summary of entry counts and estimated sizes. It scans every mCache key
     * once and every masterRepoCache entry; sizes come from EPIMUtility and
     * MasterRepositoryObject.getSize, are summed in bytes and are shown divided by one million.
     */
    public static String getCapacityInfo() {
        StringBuffer strBuf = new StringBuffer();
        // User and user-group keys carry "_Buser" right after the prefix, so "USR_Buser" can't
        // match a "USRGR_Buser..." key and each kind is counted in its own branch.
        String userPrefix = USER_PREFIX + divider + "Buser";
        String userGroupsprefix = USER_GROUPS_PREFIX + divider + "Buser";
        String profilePrefix = PROFILE_PREFIX;
        String repoPrefix = MASTER_REPOSITORY_OBJECT_PREFIX;
        String codeSetDetailHashPrefix = CS_DETAIL_HASH_PREFIX;
        String dynAssocCodeSetSubsetPrefix = DYN_ASSOC_MAP_CODESET_SUBSET_PREFIX;
        String repoDynControlAttrPrefix = REPO_DYN_CTRL_ATTR_HASH_PREFIX;
        String repoDynFmtAttrPrefix = REPO_DYN_FMT_ATTR_HASH_PREFIX;

        long numUsersInCache = 0;
        long numUserGroupsInCache = 0;
        long numProfilesInCache = 0;
        long numReposInCache = 0;
        long numCodeSetDetailHashInCache = 0;
        long numDynAssocCodeSetSubsetInCache = 0;
        long numRepoDynControlAttrInCache = 0;
        long numRepoDynFmtAttrInCache = 0;


        long sizeOfReposInCache = 0;
        long sizeOfProfilesInCache = 0;
        long sizeOfCodeSetsInCache = 0;

        // Each key is tested against the branches in order and only the first match counts. A key
        // whose prefix begins with another kind's prefix must therefore be excluded explicitly, as
        // the profile and repository branches do.
        Iterator iter = mCache.keySet().iterator();
        String key = null;
        Bprofile p = null;
        MasterRepositoryObject mro = null;
        OrderedHashMap<String, BcodeSetDetail> csdMap = null;

        while (iter.hasNext()) {
            key = (String) iter.next();
            if (key.startsWith(userPrefix))
                numUsersInCache += 1;

            else if (key.startsWith(userGroupsprefix))
                numUserGroupsInCache += 1;

            else if (key.startsWith(profilePrefix)
                    && !key.startsWith(PROFILE_FA_NAME_BFA_PREFIX)
                    && !key.startsWith(PROFILE_REQUIRED_ATTR_PREFIX)
                    && !key.startsWith(PROPERTY_PREFIX)) {
                // Keys starting with PRNBFA, PREQ or PROP also begin with PR, hence the
                // exclusions. What remains are the PR<profileId>_<token> entries written by
                // putProfile, each sized through EPIMUtility.
                numProfilesInCache += 1;
                p = (Bprofile) mCache.get(key);
                sizeOfProfilesInCache += EPIMUtility.getProfileAllocatedMemory(p);
            } else if (key.startsWith(repoPrefix)
                    && !key.startsWith(REPO_NAME_REPO_ID_PREFIX)) {
                // MRONI, the repository name-to-id map, also starts with MRO and is excluded. Each
                // repository object is cached under both an id key and a name key, so this count
                // is halved in the output.
                numReposInCache += 1;
                mro = (MasterRepositoryObject) mCache.get(key);
                sizeOfReposInCache += mro.getSize();
            } else if (key.startsWith(codeSetDetailHashPrefix)) {
                numCodeSetDetailHashInCache += 1;
                // Values under CSDH are the OrderedHashMaps written by putCodeSetDetailHash and
                // loadCodeSetDetailHash.
                csdMap = (OrderedHashMap) mCache.get(key);
                sizeOfCodeSetsInCache += EPIMUtility.getCodeSetAllocatedMemory(csdMap);
            } else if (key.startsWith(dynAssocCodeSetSubsetPrefix))
                numDynAssocCodeSetSubsetInCache += 1;

            else if (key.startsWith(repoDynControlAttrPrefix))
                numRepoDynControlAttrInCache += 1;

            else if (key.startsWith(repoDynFmtAttrPrefix))
                numRepoDynFmtAttrInCache += 1;
        }

        long mrSize = 0;
        // masterRepoCache entries add to the repository size total but not to the repository
        // count, which comes from mCache alone.
        Iterator repoCacheIter = masterRepoCache.keySet().iterator();
        while (repoCacheIter.hasNext()) {
            key = (String) repoCacheIter.next();
            mro = (MasterRepositoryObject) masterRepoCache.get(key);
            mrSize += mro.getSize();
        }

        String decimalFmt = "###.###";
        DecimalFormat df = new DecimalFormat(decimalFmt);
        Double dbl = new Double(sizeOfReposInCache + mrSize);
        // The ###.### pattern prints up to three decimals with no grouping. Example: 2,500,000
        // bytes divided by 1,000,000 gives 2.5, shown as "2.5".
        dbl = dbl / 1000000;
        String reposSize = df.format(dbl);
        dbl = new Double(sizeOfProfilesInCache);
        dbl = dbl / 1000000;
        String profilesSize = df.format(dbl);
        dbl = new Double(sizeOfCodeSetsInCache);
        dbl = dbl / 1000000;
        String codeSetsSize = df.format(dbl);

        strBuf.append("\nNumber of Users:        " + numUsersInCache);
        strBuf.append("\nNumber of UserGroups:   " + numUserGroupsInCache);
        strBuf.append("\nNumber of Profiles:     " + numProfilesInCache
                + " Memory Allocated: " + profilesSize + " MB");
        // repository objects are cached under both an id key and a name key
        strBuf.append("\nNumber of Repositories: " + numReposInCache / 2
                + " Memory Allocated: " + reposSize + " MB");
        strBuf.append("\nNumber of Code Sets:    " + numCodeSetDetailHashInCache
                + " Memory Allocated: " + codeSetsSize + " MB");
        strBuf.append("\nNumber of Dynamic Assoc - CodeSetSubset Map:     " + numDynAssocCodeSetSubsetInCache);
        strBuf.append("\nNumber of Repository - Dynamic Control Attr Map: " + numRepoDynControlAttrInCache);
        strBuf.append("\nNumber of Repository - Dynamic Attributes:       " + numRepoDynFmtAttrInCache);


        return strBuf.toString();
    }

    /**
     * Plain flag accessors with no synchronisation; clearCache resets the flag through the setter.
     */
    public static boolean getDoneDAMcheck() {
        return doneDAMcheck;
    }

    public static void setDoneDAMcheck(boolean value) {
        doneDAMcheck = value;
    }

    /**
     * Lets callers tell a disabled cache apart from a miss, since most getters return null in both
     * cases.
     */
    public static boolean isEnabled() {
        return mEnableCache;
    }

    /**
     * The whole name-to-id map is one entry under the bare prefix, with no id or token; a null map
     * or a disabled cache leaves the cache unchanged.
     */
    public static void putRepoNameRepoIdMap(HashMap<String, Long> map) {
        if (map != null) {
            if (mEnableCache) {
                mCache.put(REPO_NAME_REPO_ID_PREFIX, map);
            }

        }
    }

    /**
     * Returns the cached name-to-id map, or loads it through repositoryFacade when it is absent or
     * empty. The loaded map is returned without being stored here, and any exception leaves null.
     */
    private static HashMap<String, Long> getRepoNameRepoIdMap() {
        HashMap<String, Long> aHash = null;
        if (!mEnableCache)
            return null;
        try {
            aHash = (HashMap<String, Long>) mCache.get(REPO_NAME_REPO_ID_PREFIX);
            if (aHash == null || aHash.size() == 0)
                aHash = repositoryFacade.loadRepoNameRepoIdMap();
        } catch (Exception ex) {
        }

        return aHash;
    }

    /**
     * Stores the object under MRO + repository id + "_" + token. Example: repository 42 for a user
     * whose token resolves to G7 gives "MRO42_G7". The token comes from the overload of
     * getUserIdOrGroupId that uses the system session.
     */
    public static void putMasterRepositoryObject(Long userId, MasterRepositoryObject mro) {
        if (mro != null) {
            if (mEnableCache) {
                Long repoId = mro.getMasterRepository().getRepositoryId();
                String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", repoId);
                mCache.put(MASTER_REPOSITORY_OBJECT_PREFIX +
                        repoId.toString() + divider + idToUse, mro);
            }
        }
    }

    /**
     * Same as putMasterRepositoryObject but keyed by repository name, e.g. "MROWidgets_G7".
     * getMasterRepositoryObjectByName reads this entry, and removeMasterRepositoryObject drops it
     * by the name prefix it collects.
     */
    public static void putMasterRepositoryObjectByName(Long userId, MasterRepositoryObject mro) {
        if (mro != null) {
            if (mEnableCache) {
                Long repoId = mro.getMasterRepository().getRepositoryId();
                String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", repoId);
                mCache.put(MASTER_REPOSITORY_OBJECT_PREFIX +
                        mro.getMasterRepository().getName() + divider + idToUse, mro);
            }
        }
    }

    /**
     * Overload for callers without a session: it fetches the system user session and delegates. If
     * that fails, the per-user token "U" + userId is kept, so the entry is not shared with a
     * group.
     */
    private static String getUserIdOrGroupId(Long userId, String objName, Long objId) {
        String retValue = "U" + userId.longValue();
        try {
            Bsession bsession = DataAccessHelper.getSystemUserSession();
            retValue = getUserIdOrGroupId(userId, objName, objId, bsession);
        } catch (Exception e) {
            logger.severe("getUserIdOrGroupId error = " + e.getMessage());
        }
        return retValue;
    }

    /**
     * Chooses the key token for a user's view of one object. The result is "G" + groupId when the
     * user belongs to exactly one group and the user's own permission on the object, if there is
     * one, equals that group's permission; otherwise it is "U" + userId. Users who share such a
     * group therefore share cache entries. A null userId returns null, which string concatenation
     * turns into "null" inside the keys.
     */
    private static String getUserIdOrGroupId(Long userId, String objName, Long objId, Bsession bsession) {
        if (userId == null)
            return null;
        String retValue = "U" + userId.longValue();
        try {
            // Group membership comes from the cache first and falls back to adminFacade with the
            // given session; the fallback result is not stored here.
            HashMap<Long, Long> userGroupsMap = getUserGroups(userId);
            if (userGroupsMap == null)
                userGroupsMap = adminFacade.getUserGroups(userId, bsession);
            // Only a single-group user can get a group token; with zero or several groups the
            // per-user token stays.
            if (userGroupsMap != null
                    && userGroupsMap.size() > 0
                    && userGroupsMap.size() == 1) {
                Iterator<Long> iter = userGroupsMap.keySet().iterator();
                Long groupId = iter.next();
                boolean proceed = true;

                long userPerm = 0;
                long groupPerm = 0;
                HashMap<String, Long> userPermMap = getUserPerms(userId);
                if (userPermMap != null && userPermMap.size() > 0) {
                    // Permission keys are objName + "_" + id, e.g. "BmasterRepository_42" or
                    // "Bprofile_5", and the same key is looked up in both the user and the group
                    // maps.
                    String key = objName + "_" + objId.longValue();
                    Long perm = userPermMap.get(key);
                    // A user with no permission entry of their own for this object skips the group
                    // comparison, keeps proceed true and gets the group token.
                    if (perm != null) {
                        userPerm = perm.longValue();
                        //ok and get group perms
                        HashMap<String, Long> groupPermMap = getGroupObjPerms(groupId);
                        if (groupPermMap != null && groupPermMap.size() != 0) {
                            Long grpPerm = groupPermMap.get(key);
                            if (grpPerm != null) {
                                groupPerm = grpPerm.longValue();
                                // Example: user permission 3 and group permission 3 give "G7",
                                // while user 3 and group 1 give "U5". A non-empty group map that
                                // lacks the key leaves proceed true, so the group token is used.
                                if (groupPerm != userPerm)
                                    proceed = false;
                            }
                        } else
                            proceed = false; //user has a permission but the group has no permission
                    }
                }
                if (proceed)
                    retValue = "G" + groupId.longValue();
            }
        } catch (Exception e) {
            logger.severe("getUserIdOrGroupId error = " + e.getMessage());
        }

        // Logged at FINE on every token lookup, including calls from getters that only read the
        // cache.
        logger.fine("Using id [" + retValue + "] to retrieve " +
                objName + " with id "
                + objId + " for userId " + userId);
        return retValue;
    }

    /**
     * Returns this user's view of a repository from masterRepoCache and loads it from the database
     * on a miss. Unlike most getters, it passes load failures on to the caller. The cached value
     * is a MasterDetailObject, which the assignment to bmo shows is a kind of
     * MasterRepositoryObject.
     */
    public static MasterRepositoryObject getMasterRepositoryObject(Long userId, Long masterRepoId, Bsession bsession) throws Exception {
        MasterRepositoryObject bmo = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null
                    && masterRepoId != null) {
                String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", masterRepoId, bsession);
                // The cache is read here without the lock; a miss goes to
                // loadMasterRepositoryCache, which checks again under lockMasterRepositoryObj
                // before loading.
                MasterDetailObject mdo = (MasterDetailObject) masterRepoCache.get(getMasterRepositoryCacheKey(idToUse, masterRepoId));
                if (mdo == null) {
                    mdo = loadMasterRepositoryCache(idToUse, masterRepoId, bsession);
                    bmo = mdo;
                } else {
                    bmo = mdo;
                }
            }
        } catch (Exception e) {
            throw e;
        }
        return bmo;
    }

    /**
     * Builds masterRepoCache keys from the repository id, the divider, "Buser" and the token.
     * Example: 42 and "G7" give "42_BuserG7". Despite its name, the first parameter holds a token,
     * not a raw user id.
     */
    private static String getMasterRepositoryCacheKey(String userId, Long masterRepoId) {
        return masterRepoId.toString() + divider +
                "Buser" + userId.toString();
    }

    /**
     * Resolves the name through the name-to-id map, computes the token with the resolved id and
     * reads the name-keyed MRO entry from mCache. It never loads on a miss.
     */
    public static MasterRepositoryObject getMasterRepositoryObjectByName(Long userId, String masterRepoName) {
        MasterRepositoryObject bmo = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null
                    && masterRepoName != null) {
                HashMap<String, Long> repoNameRepoIdMap = getRepoNameRepoIdMap();
                // A null map makes this lookup throw; the exception is swallowed, as is any other,
                // and the method returns null.
                Long repoId = repoNameRepoIdMap.get(masterRepoName);
                if (repoId != null) {
                    String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", repoId);
                    bmo = (MasterRepositoryObject) mCache.get(MASTER_REPOSITORY_OBJECT_PREFIX + masterRepoName + divider + idToUse);
                }
            }
        } catch (Exception ex) {
        }
        return bmo;
    }

    /**
     * Double-checked load: the cache is read again under the lock because another thread may have
     * stored the same key while this one waited, and only then is the database queried. userId
     * here already holds the token.
     */
    private static MasterDetailObject loadMasterRepositoryCache(String userId, Long masterRepoId, Bsession bsession) throws Exception {
        MasterDetailObject bmo = null;
        //   Get the master repo and store
        synchronized (lockMasterRepositoryObj) {
            String idToUse = userId;
            bmo = (MasterDetailObject) masterRepoCache.get(getMasterRepositoryCacheKey(idToUse, masterRepoId));
            if (bmo != null)
                return bmo;

            try {
                // A load exception propagates with nothing stored; the next call tries the
                // database again.
                bmo = repositoryFacade.getMasterRepositoryFromDB(masterRepoId, bsession);
                masterRepoCache.put(getMasterRepositoryCacheKey(idToUse, masterRepoId), bmo);
            } catch (Exception ex) {
                throw ex;
            }
        }
        return bmo;
    }


    /**
     * Asks repositoryFacade to rebuild the repository's dynamic attribute maps, then reads the
     * control-attribute map back from mCache; the facade call's return value is not used. If the
     * entry is still absent an empty map is returned, and an exception leaves null.
     */
    private static HashMap<String, BformatAttr> loadRepoDynCtrlAttrHash(Long repoId) {
        HashMap<String, BformatAttr> aMap = null;
        synchronized (lockRepoDynFmtAttrObj) {
            try {
                repositoryFacade.loadRepoDynAttrHashMaps(repoId);
                aMap = (HashMap<String, BformatAttr>) mCache.get(REPO_DYN_CTRL_ATTR_HASH_PREFIX + repoId.toString());
                if (aMap == null)
                    aMap = new HashMap<String, BformatAttr>();
            } catch (Exception e) {
            }

        }
        return aMap;
    }

    /**
     * Same reload as loadRepoDynCtrlAttrHash, reading back the attribute-name-to-system-id map.
     * Each of these loaders repeats the facade call even when another map was just rebuilt by it.
     */
    private static HashMap<String, String> loadRepoAttrNameToSysIdMap(Long repoId) {
        HashMap<String, String> aMap = null;
        synchronized (lockRepoDynFmtAttrObj) {
            try {
                repositoryFacade.loadRepoDynAttrHashMaps(repoId);
                aMap = (HashMap<String, String>) mCache.get(REPO_REPO_ATTR_NAME_TO_SYS_ID_PREFIX + repoId.toString());
                if (aMap == null)
                    aMap = new HashMap<String, String>();
            } catch (Exception e) {
            }

        }
        return aMap;
    }

    /**
     * Same reload, reading back the repository's format attribute mapping map, keyed by mapping
     * id.
     */
    private static HashMap<Long, BrepositoryFmtAttrMapping> loadRepoFAMMap(Long repoId) {
        HashMap<Long, BrepositoryFmtAttrMapping> aMap = null;
        synchronized (lockRepoDynFmtAttrObj) {
            try {
                repositoryFacade.loadRepoDynAttrHashMaps(repoId);
                aMap = (HashMap<Long, BrepositoryFmtAttrMapping>) mCache.get(REPO_REPO_FAM_MAP_PREFIX + repoId.toString());
                if (aMap == null)
                    aMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
            } catch (Exception e) {
            }

        }
        return aMap;
    }

    /**
     * Writes the RRFAMM entry that getRepoFAMMap reads; a null map or a disabled cache leaves the
     * cache unchanged.
     */
    public static void putRepoFAMMap(Long repoId, HashMap<Long, BrepositoryFmtAttrMapping> aHash) {
        if (aHash != null) {
            if (mEnableCache) {
                mCache.put(REPO_REPO_FAM_MAP_PREFIX + repoId.toString(), aHash);
            }
        }
    }

    /**
     * Writes the FANBFA entry for the repository, which removeMasterRepositoryObject drops
     * together with the other dynamic attribute maps.
     */
    public static void putRepoFaNameBFAMap(Long repoId, HashMap<String, BformatAttr> aHash) {
        if (aHash != null) {
            if (mEnableCache)
                mCache.put(REPO_FA_NAME_BFA_PREFIX + repoId.toString(), aHash);
        }
    }

    /**
     * Profile variant maps are keyed by profile id under PRNBFA; removeProfile drops them.
     */
    public static void putProfileVariantFnameBFAMap(Long profileId, HashMap<String, BformatAttr> aHash) {
        if (aHash != null) {
            if (mEnableCache) {
                mCache.put(PROFILE_FA_NAME_BFA_PREFIX + profileId.toString(), aHash);
            }
        }
    }

    /**
     * An empty cached map also counts as a miss and triggers a reload, unlike
     * getAttrNameToSysIdMap. A repository whose map is empty therefore goes through the locked
     * reload on every call.
     */
    public static HashMap<String, BformatAttr> getRepoFaNameBFAMap(Long repoId) {
        HashMap<String, BformatAttr> aHash = null;
        if (!mEnableCache || repoId == null)
            return null;
        try {
            aHash = (HashMap<String, BformatAttr>) mCache.get(REPO_FA_NAME_BFA_PREFIX + repoId.toString());
            if (aHash == null || aHash.size() == 0)
                aHash = loadRepoFaNameBFAMap(repoId);
        } catch (Exception ex) {
        }
        return aHash;
    }

    /**
     * Same reload through loadRepoDynAttrHashMaps, reading back the FANBFA entry; an entry that is
     * still missing becomes an empty map.
     */
    private static HashMap<String, BformatAttr> loadRepoFaNameBFAMap(Long repoId) {
        HashMap<String, BformatAttr> aMap = null;
        synchronized (lockRepoDynFmtAttrObj) {
            try {
                repositoryFacade.loadRepoDynAttrHashMaps(repoId);
                aMap = (HashMap<String, BformatAttr>) mCache.get(REPO_FA_NAME_BFA_PREFIX + repoId.toString());
                if (aMap == null)
                    aMap = new HashMap<String, BformatAttr>();
            } catch (Exception e) {
            }

        }
        return aMap;
    }

    /**
     * Uses repositoryFacade.loadProfileVariantFnameBFAMap instead of the repository reload, but
     * still holds the shared dynamic-attribute lock.
     */
    private static HashMap<String, BformatAttr> loadProfileVariantFnameBFAMap(Long profileId) {
        HashMap<String, BformatAttr> aMap = null;
        synchronized (lockRepoDynFmtAttrObj) {
            try {
                repositoryFacade.loadProfileVariantFnameBFAMap(profileId);
                aMap = (HashMap<String, BformatAttr>) mCache.get(PROFILE_FA_NAME_BFA_PREFIX + profileId.toString());
                if (aMap == null)
                    aMap = new HashMap<String, BformatAttr>();
            } catch (Exception e) {
            }

        }
        return aMap;
    }

    /**
     * Reads PRNBFA + profile id and reloads when the entry is null or empty.
     */
    public static HashMap<String, BformatAttr> getProfileVariantFnameBFAMap(Long profileId) {
        HashMap<String, BformatAttr> aHash = null;
        if (!mEnableCache || profileId == null)
            return null;
        try {
            aHash = (HashMap<String, BformatAttr>) mCache.get(PROFILE_FA_NAME_BFA_PREFIX + profileId.toString());
            if (aHash == null || aHash.size() == 0)
                aHash = loadProfileVariantFnameBFAMap(profileId);
        } catch (Exception ex) {
        }
        return aHash;
    }

    public static void putAttrNameToSysIdMap(Long repoId, HashMap<String, String> aHash) {
        if (aHash != null) {
            if (mEnableCache)
                mCache.put(REPO_REPO_ATTR_NAME_TO_SYS_ID_PREFIX + repoId.toString(), aHash);
        }
    }

    /**
     * Only a null entry triggers a reload; an empty cached map is returned as it is.
     */
    public static HashMap<String, String> getAttrNameToSysIdMap(Long repoId) {
        HashMap<String, String> aHash = null;
        if (!mEnableCache || repoId == null)
            return null;
        try {
            aHash = (HashMap<String, String>) mCache.get(REPO_REPO_ATTR_NAME_TO_SYS_ID_PREFIX + repoId.toString());
            if (aHash == null)
                aHash = loadRepoAttrNameToSysIdMap(repoId);
        } catch (Exception ex) {
        }
        return aHash;
    }

    /**
     * An empty cached mapping map counts as a miss, like getRepoFaNameBFAMap.
     */
    public static HashMap<Long, BrepositoryFmtAttrMapping> getRepoFAMMap(Long repoId) {
        HashMap<Long, BrepositoryFmtAttrMapping> aHash = null;
        if (!mEnableCache || repoId == null)
            return null;
        try {
            aHash = (HashMap<Long, BrepositoryFmtAttrMapping>) mCache.get(REPO_REPO_FAM_MAP_PREFIX + repoId.toString());
            if (aHash == null || aHash.size() == 0)
                aHash = loadRepoFAMMap(repoId);
        } catch (Exception ex) {
        }
        return aHash;
    }

    /**
     * Same reload, reading back the RDFAH map; getRepoDynFmtAttrHash calls it only when that entry
     * is null.
     */
    private static HashMap<String, BformatAttr> loadRepoDynFmtAttrHash(Long repoId) {
        HashMap<String, BformatAttr> aMap = null;
        synchronized (lockRepoDynFmtAttrObj) {
            try {
                repositoryFacade.loadRepoDynAttrHashMaps(repoId);
                aMap = (HashMap<String, BformatAttr>) mCache.get(REPO_DYN_FMT_ATTR_HASH_PREFIX + repoId.toString());
                if (aMap == null)
                    aMap = new HashMap<String, BformatAttr>();
            } catch (Exception e) {
            }

        }
        return aMap;
    }


    /**
     * Evicts everything cached for one repository: the id-keyed and name-keyed repository objects,
     * master details, master attribute security maps, the dynamic attribute maps, the pre-save
     * rule list and the repository's masterRepoCache entries. Exceptions in either scan are
     * swallowed.
     */
    public static void removeMasterRepositoryObject(Long masterRepositoryId) {
        if (mEnableCache) {
            if (masterRepositoryId != null) {
                try {
                    Iterator it = mCache.keySet().iterator();
                    String key = null;
                    MasterRepositoryObject mro = null;
                    ArrayList<String> mroPreNameList = new ArrayList<String>();
                    while (it.hasNext()) {
                        key = (String) it.next();
                        // The prefix match on MRO + id catches every token variant, e.g.
                        // "MRO42_U5" and "MRO42_G7". The removed object's name is kept so the
                        // name-keyed copies can be found afterwards.
                        if (key.startsWith(MASTER_REPOSITORY_OBJECT_PREFIX + masterRepositoryId.toString())){
                            mro = (MasterRepositoryObject) mCache.remove(key);
                            // Name prefixes end with the divider, so "MROWidgets_" matches
                            // "MROWidgets_G7" but not the keys of a repository named
                            // "WidgetsPlus".
                            if (mro != null)
                                mroPreNameList.add(MASTER_REPOSITORY_OBJECT_PREFIX + mro.getMasterRepository().getName() + divider);    
                        } 
                        else if (key.startsWith(MASTER_DETAIL_PREFIX + masterRepositoryId.toString()))
                            mCache.remove(key);
                        else if (key.startsWith(MASTER_ATTR_SECURITY_MAP_PREFIX)
                                && key.endsWith(divider + masterRepositoryId.toString()))
                            mCache.remove(key);
                    }
                    
                    // remove the entries cached under the repository name as well
                    if (mroPreNameList.size() > 0){
                        // A second pass with a fresh key iterator removes every name-keyed copy
                        // for each collected name, whatever its token.
                        Iterator<String> mroPreNameIter = mroPreNameList.iterator();
                        String mroPreName = "";
                        while (mroPreNameIter.hasNext()){
                            mroPreName = mroPreNameIter.next();
                            it = mCache.keySet().iterator();
                            while(it.hasNext()){
                                key = (String) it.next();
                                if (key.startsWith(mroPreName))
                                    mro = (MasterRepositoryObject) mCache.remove(key);
                            }
                        }
                    }

                    //Remove repo dyn relationship cache
                    mCache.remove(REPO_DYN_FMT_ATTR_HASH_PREFIX + masterRepositoryId.toString());
                    // Removing the dynamic attribute maps makes the next getRepoDyn*,
                    // getAttrNameToSysIdMap, getRepoFAMMap or getRepoFaNameBFAMap call rebuild
                    // them through the facade.
                    mCache.remove(REPO_DYN_CTRL_ATTR_HASH_PREFIX + masterRepositoryId.toString());
                    mCache.remove(REPO_REPO_ATTR_NAME_TO_SYS_ID_PREFIX + masterRepositoryId.toString());
                    mCache.remove(REPO_REPO_FAM_MAP_PREFIX + masterRepositoryId.toString());
                    mCache.remove(REPO_FA_NAME_BFA_PREFIX + masterRepositoryId.toString());
                    // The pre-save list key has "_" between the prefix and the id, matching what
                    // putRepoPreSaveRuleList writes.
                    mCache.remove(REPO_PRESAVERULE_PREFIX + "_" + masterRepositoryId.toString());
                } catch (Exception ex) {
                }

                try {
                    Iterator it = masterRepoCache.keySet().iterator();
                    String key = null;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        // masterRepoCache keys begin with the id and the divider (see
                        // getMasterRepositoryCacheKey), so "42_" selects every token's entry for
                        // repository 42.
                        if (key.startsWith(masterRepositoryId.toString() + divider))
                            masterRepoCache.remove(key);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Stores the master detail in mCache under MD + repository id + "_" + token;
     * removeMasterDetail and removeMasterRepositoryObject drop it by the MD + id prefix.
     */
    public static void putMasterDetail(Long userId, MasterDetailObject md) {
        if (md != null) {
            if (mEnableCache) {
                Long repoId = md.getMasterRepository().getMasterRepositoryId();
                String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", repoId);
                mCache.put(MASTER_DETAIL_PREFIX +
                        md.getMasterRepository().getRepositoryId().toString()
                        + divider + idToUse, md);
            }
        }
    }

    /**
     * Stores the repository record under REPO + id + "_" + token, which getMasterRepository reads
     * back with a token computed the same way.
     */
    public static void putMasterRepository(Long userId, BmasterRepository md) {
        if (md != null) {
            if (mEnableCache) {
                Long repoId = md.getMasterRepositoryId();
                String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", repoId);
                mCache.put(MASTER_REPOSITORY_PREFIX +
                        md.getRepositoryId().toString()
                        + divider + idToUse, md);
            }
        }
    }

    /**
     * Stores the profile under PR + profile id + "_" + token, e.g. "PR5_U3". The token is computed
     * against Bprofile permissions, so getProfile finds the entry only while the same user
     * resolves to the same token.
     */
    public static void putProfile(Long userId, Bprofile md) {
        if (md != null) {
            if (mEnableCache) {
                String idToUse = getUserIdOrGroupId(userId, "Bprofile", md.getProfileId());
                mCache.put(PROFILE_PREFIX +
                        md.getProfileId().toString()
                        + divider + idToUse, md);
            }
        }
    }
    
    /**
     * Builds a key suffix from the filter ids in list order. Example: filters 3 then 9 on
     * repository 42 give "RFAM42__3_9", and no filters give "RFAM42_". The same filters in another
     * order give a different key, so the getter must receive them in the same order.
     */
    public static void putRepositoryFmtAttrMappingList(List<BattrSecurityFilter> asfList, Long masterRepoId, List<BrepositoryFmtAttrMapping> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mCache.put(REPOSITORY_FMT_ATTR_MAPPING_PREFIX +
                        masterRepoId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * Same filter-id suffix scheme as putRepositoryFmtAttrMappingList, under RFMAP;
     * getRepositoryFmtAttrMap reads it with the same suffix.
     */
    public static void putRepositoryFmtAttrMap(List<BattrSecurityFilter> asfList, Long masterRepoId, OrderedHashMap<Long, BformatAttr> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mCache.put(REPOSITORY_FMT_ATTR_MAP_PREFIX +
                        masterRepoId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * Same filter-id suffix scheme under RCAL, read by getRepositoryCalculatedFmtAttrMap.
     */
    public static void putRepositoryCalculatedFmtAttrMap(List<BattrSecurityFilter> asfList, Long masterRepoId, HashMap<String, BformatAttr> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mCache.put(REPOSITORY_CALC_FMT_ATTR_MAP_PREFIX +
                        masterRepoId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * Same filter-id suffix scheme under AFMAP; the map goes from repository attribute id to
     * format attribute id and is read by getRepositoryAttrIdFmtAttrIdMap.
     */
    public static void putRepositoryAttrIdFmtAttrIdMap(List<BattrSecurityFilter> asfList, Long masterRepoId, HashMap<Long, Long> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mCache.put(REPOSITORY_ATTR_FMT_ATTR_MAP_PREFIX +
                        masterRepoId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * Same filter-id suffix scheme under ATIDT, read by getRepositoryAttrTabIdToObjMap.
     */
    public static void putRepositoryAttrTabIdObjMap(List<BattrSecurityFilter> asfList, Long masterRepoId, HashMap<Long, BattrTab> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mCache.put(REPOSITORY_ATTR_TAB_ID_TAB_MAP_PREFIX +
                        masterRepoId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * Same filter-id suffix scheme under ATRFAM; the map goes from attribute tab id to its mapping
     * list and is read by getRepositoryAttrTabIdToAttrMappingListMap.
     */
    public static void putRepositoryAttrTabIdToAttrMappingListMap(List<BattrSecurityFilter> asfList, Long masterRepoId, HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mCache.put(REPOSITORY_ATTR_TAB_RFAM_MAP_PREFIX +
                        masterRepoId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * Filter-keyed association groups per profile under AGASF, kept apart from the token-keyed AG
     * entries that putAssocGroupList(Long, Long, List) writes.
     */
    public static void putAssocGroupList(List<BattrSecurityFilter> asfList,
    		Long profileId, List<BassocGroup> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
            	
                mCache.put(ASSOC_GROUP_ASF_PREFIX +
                        profileId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * Filter-keyed map from association group id to its format attributes, under AGAMASF + profile
     * id + "_" + filter suffix.
     */
    public static void putAssocGroupAttrMapList(List<BattrSecurityFilter> asfList,
    		Long profileId, HashMap<Long, ArrayList<BformatAttr>> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mCache.put(ASSOC_GROUP_AM_ASF_PREFIX +
                        profileId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * Filter-keyed attribute groups per profile under ATASF; removeAttrGroupList's "AT" + id scan
     * doesn't reach them, because a letter follows AT in these keys.
     */
    public static void putAttrGroupList(List<BattrSecurityFilter> asfList,
            Long profileId, List<BattrGroup> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mCache.put(ATTR_GROUP_ASF_PREFIX +
                        profileId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * The token is computed against Bprofile permissions, and the key is FAI + profile id + "_" +
     * token; removeFormatAttrIndustryList removes every token's entry by prefix.
     */
    public static void putFmtAttrIndustryList(Long userId, Long profileId, List<BformatAttrIndustry> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = getUserIdOrGroupId(userId, "Bprofile", profileId);
                mCache.put(FMT_ATTR_INDUSTRY_PREFIX +
                        profileId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * This overload is keyed by user token (AG) rather than by security filters (AGASF), so the
     * two are separate entries for the same profile.
     */
    public static void putAssocGroupList(Long userId, Long profileId, List<BassocGroup> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = getUserIdOrGroupId(userId, "Bprofile", profileId);
                mCache.put(ASSOC_GROUP_PREFIX +
                        profileId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * One list per repository under LRL + id, with no token; removeLinkRelationshipList drops it.
     */
    public static void putLinkRelationshipList(Long repoId, List<BlinkRelationship> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
                mCache.put(LR_LIST_PREFIX +
                        repoId.toString(), mdList);
            }
        }
    }

    /**
     * Operations per link relationship under LRO + id; removeLinkRelationship(Long) drops this
     * entry together with the relationship.
     */
    public static void putLinkOperationsList(Long linkRelId, List<BlinkOperation> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
                mCache.put(LR_OPS_LIST_PREFIX +
                        linkRelId.toString(), mdList);
            }
        }
    }

    /**
     * The id-keyed (LR) and name-keyed (LRN) copies are independent entries, so each has its own
     * remove method.
     */
    public static void putLinkRelationship(Long linkRelId, BlinkRelationship lr) {
        if (lr != null) {
            if (mEnableCache) {
                mCache.put(LINK_REL_PREFIX +
                        linkRelId.toString(), lr);
            }
        }
    }

    /**
     * The name is appended directly with no divider, e.g. LRN + "parts" gives "LRNparts".
     */
    public static void putLinkRelationship(String linkName, BlinkRelationship lr) {
        if (lr != null) {
            if (mEnableCache) {
                mCache.put(LINK_REL_NAME +
                        linkName, lr);
            }
        }
    }

    /**
     * Key is AT + profile id + "_" + token; removeAttrGroupList drops every token's entry by the
     * AT + profile id prefix.
     */
    public static void putAttrGroupList(Long userId, Long profileId, List<BattrGroup> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
            	String idToUse = getUserIdOrGroupId(userId, "Bprofile", profileId);                
                mCache.put(ATTR_GROUP_PREFIX +
                        profileId.toString() + divider + idToUse, mdList);
            }
        }
    }

    /**
     * Dynamic format attribute map per repository under RDFAH; getCapacityInfo counts these
     * entries.
     */
    public static void putRepoDynFmtAttrHash(Long repoId, HashMap<String, BformatAttr> aHash) {
        if (aHash != null) {
            if (mEnableCache) {
                mCache.put(REPO_DYN_FMT_ATTR_HASH_PREFIX + repoId.toString(), aHash);
            }
        }
    }

    public static void putRepoDynCtrlAttrHash(Long repoId, HashMap<String, BformatAttr> aHash) {
        if (aHash != null) {
            if (mEnableCache) {
                mCache.put(REPO_DYN_CTRL_ATTR_HASH_PREFIX + repoId.toString(), aHash);
            }
        }
    }

    /**
     * Replaces the language hash and recomputes the cached default language from it. Nothing
     * happens when caching is disabled, and a null hash removes the old entry without storing a
     * new one or changing the default.
     */
    public static void putLanguageHash(LinkedHashMap<Long, Blanguage> mdHash) {
        if (mEnableCache) {
        	try {
	        	// The removal happens before the null check, so a null argument still clears the
	        	// previous hash.
	        	mCache.remove(LANGUAGE_HASH_PREFIX);
        	} catch (Exception e) {}
            if (mdHash != null) {
                mCache.put(LANGUAGE_HASH_PREFIX, mdHash);
                // find and save default too for ease of use
                Blanguage defaultLang = null;
                if (mdHash != null) {
                	Iterator<Blanguage> iter = mdHash.values().iterator();
                	while (iter.hasNext()) {
                		Blanguage lang = iter.next();
                		// Every language is checked; if several have indicator 1 the last in
                		// iteration order wins, and with none the default stays null.
                		if (lang.getDefaultInd() != null
                			&& lang.getDefaultInd().intValue() == 1)
                			defaultLang = lang;
                	}
                }
                // The default is stored under its own key so that callers don't need to scan the
                // hash.
                mCache.put(LANGUAGE_DEFAULT_PREFIX, defaultLang);
            }
        }
    }

	/**
	 * Unlike putLanguageHash, this ignores mEnableCache and writes even when caching is disabled.
	 */
	public static void putDefaultLanguage(Blanguage lang) {
		if (lang != null)
			mCache.put(LANGUAGE_DEFAULT_PREFIX, lang);
	}

    /**
     * Stored in globalCache without checking mEnableCache, so it is kept while caching is
     * disabled; within this class only clearCache removes it.
     */
    public static void putLanguageExtHash(HashMap<String, Blanguage> mdHash) {
        if (mdHash != null) {
            globalCache.put(LANGUAGE_EXT_HASH_PREFIX, mdHash);
        } 
    }
    
    /**
     * Nothing loads this entry: the method returns null when it was never stored or has been
     * evicted.
     */
    public static HashMap<String, Blanguage> getLanguageExtHash() {
    	HashMap<String, Blanguage> mdList = null;
		try {
			mdList = (HashMap<String, Blanguage>) globalCache.get(LANGUAGE_EXT_HASH_PREFIX);
		} catch (Exception ex) {
		}
		return mdList;
    }
    
    /**
     * Server properties by key, stored in globalCache without an enable check; getServerProperty
     * reads single values from this map.
     */
    public static void putServerPropertyKeyHash(HashMap<String, BserverProperty> mdHash) {
        if (mdHash != null) {
    		globalCache.put(SERVER_PROPERTY_BY_KEY_PREFIX, mdHash);
        } 
    }

    public static HashMap<String, BserverProperty> getServerPropertyKeyHash() {
    	HashMap<String, BserverProperty> mdList = null;
    	try {
    		mdList = (HashMap<String, BserverProperty>)globalCache.get(SERVER_PROPERTY_BY_KEY_PREFIX);
    	} catch (Exception ex) {}
    	return mdList;
    }

    /**
     * Looks up one property by key in the cached key hash.
     */
    public static BserverProperty getServerProperty(String key) {
    	BserverProperty prop = null;
    	try {
    		HashMap<String, BserverProperty> mdList = (HashMap<String, BserverProperty>)globalCache.get(SERVER_PROPERTY_BY_KEY_PREFIX);
    		// A missing hash makes this lookup throw and the exception is swallowed, so both a
    		// missing hash and an unknown key return null.
    		prop = mdList.get(key);
    	} catch (Exception ex) {}
    	return prop;
    }
    
    /**
     * Maps a property type to a key-to-property hash; stored like the key hash, without checking
     * mEnableCache.
     */
    public static void putServerPropertyTypeHash(HashMap<String, HashMap<String, BserverProperty>> mdHash) {
        if (mdHash != null) {
    		globalCache.put(SERVER_PROPERTY_BY_TYPE_PREFIX, mdHash);
        } 
    }

    public static HashMap<String, HashMap<String,BserverProperty>> getServerPropertyTypeHash() {
    	HashMap<String, HashMap<String,BserverProperty>> mdList = null;
    	try {
    		mdList = (HashMap<String, HashMap<String,BserverProperty>>)globalCache.get(SERVER_PROPERTY_BY_TYPE_PREFIX);
    	} catch (Exception ex) {}
    	return mdList;
    }

    /**
     * One tab list per profile under ATB + profile id, not per user; removeAttrTabList drops it.
     */
    public static void putAttrTabList(Long profileId, List<BattrTab> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
                mCache.put(ATTR_TAB_PREFIX +
                        profileId.toString(), mdList);
            }
        }
    }

    /**
     * updateCodeSetDetailHash later edits the map it reads back under this key without putting it
     * again.
     */
    public static void putCodeSetDetailHash(Long csId, OrderedHashMap<String, BcodeSetDetail> codeSetDetailMap) {
        if (codeSetDetailMap != null) {
            if (mEnableCache) {
                mCache.put(CS_DETAIL_HASH_PREFIX + csId.toString(), codeSetDetailMap);
            }
        }
    }

    /**
     * Level and auto-create lists per code set; clearCodeSetCache removes both.
     */
    public static void putCodeSetLevelList(Long csId, List<BcodeSetLevel> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
                mCache.put(CS_LEVEL_LIST_PREFIX +
                        csId.toString(), mdList);
            }
        }
    }

    public static void putCodeSetAutoCreatesList(Long csId, List<BcodeSetAutoCreate> mdList) {
        if (mdList != null) {
            if (mEnableCache) {
                mCache.put(CS_AUTO_CREATES_LIST_PREFIX +
                        csId.toString(), mdList);
            }
        }
    }

    /**
     * Single tabs and groups by their own ids under 1ATB and 1AG, which no other prefix starts
     * with.
     */
    public static void putAttrTab(Long atId, BattrTab at) {
        if (at != null) {
            if (mEnableCache) {
                mCache.put(ONE_ATTR_TAB_PREFIX +
                        atId.toString(), at);
            }
        }
    }

    public static void putAttrGroup(Long agId, BattrGroup ag) {
        if (ag != null) {
            if (mEnableCache) {
                mCache.put(ONE_ATTR_GROUP_PREFIX +
                        agId.toString(), ag);
            }
        }
    }
    
    /**
     * Attribute defaults per repository under RATTRD; getRepositoryAttrDefaultMap reads it and
     * does no loading.
     */
    public static void putRepositoryAttrDefaultMap(Long repoId, HashMap<String, String> aMap) {
        if (aMap != null) {
            if (mEnableCache) {
                mCache.put(REPO_ATTR_DEFAULT_PREFIX +
                        repoId.toString(), aMap);
            }
        }
    }


    /**
     * Same masterRepoCache lookup and load as getMasterRepositoryObject, but it resolves the token
     * through the system session and swallows any failure, returning null.
     */
    public static MasterDetailObject getMasterDetail(Long userId, Long masterRepoId, Bsession bsession) {
        MasterDetailObject md = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null
                    && masterRepoId != null) {
                String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", masterRepoId);
                md = (MasterDetailObject) masterRepoCache.get(getMasterRepositoryCacheKey(idToUse, masterRepoId));
                if (md == null) {
                        md = loadMasterRepositoryCache(idToUse, masterRepoId, bsession);
                }
            }
        } catch (Exception ex) {
        }
        return md;
    }
    
    /**
     * Reads only the REPO entry written by putMasterRepository; a miss returns null and nothing is
     * loaded.
     */
    public static BmasterRepository getMasterRepository(Long userId, Long masterRepoId) {
        BmasterRepository md = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null
                    && masterRepoId != null) {
                String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", masterRepoId);
                md = (BmasterRepository) mCache.get(MASTER_REPOSITORY_PREFIX + masterRepoId.toString() +
                        divider + idToUse);
            }
        } catch (Exception ex) {
        }
        return md;
    }

    /**
     * Cache-only. The token is recomputed from the user's current groups and permissions, so after
     * those change an entry stored under the old token is no longer reached.
     */
    public static Bprofile getProfile(Long userId, Long profileId) {
        Bprofile md = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null
                    && profileId != null) {
            	String idToUse = getUserIdOrGroupId(userId, "Bprofile", profileId);
                md = (Bprofile) mCache.get(PROFILE_PREFIX +
                        profileId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }

        return md;
    }

    /**
     * Cache-only read of the FAI entry for the user's token.
     */
    public static List<BformatAttrIndustry> getFormatAttrIndustryList(Long userId, Long profileId) {
        List<BformatAttrIndustry> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null
                    && profileId != null) {
                String idToUse = getUserIdOrGroupId(userId, "Bprofile", profileId);
                mdList = (List<BformatAttrIndustry>) mCache.get(FMT_ATTR_INDUSTRY_PREFIX +
                        profileId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }
        return mdList;
    }

    public static List<BassocGroup> getAssocGroupList(Long userId, Long profileId) {
        List<BassocGroup> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null
                    && profileId != null) {
            	String idToUse = getUserIdOrGroupId(userId, "Bprofile", profileId);
                mdList = (List<BassocGroup>) mCache.get(ASSOC_GROUP_PREFIX +
                        profileId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }
        return mdList;
    }

    /**
     * Rebuilds the AGASF key from the filter ids in the given order; a null or empty filter list
     * gives the key that ends in the divider alone.
     */
    public static List<BassocGroup> getAssocGroupList(List<BattrSecurityFilter> asfList, Long profileId) {
        ArrayList<BassocGroup> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (profileId != null) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}            	
                mdList = (ArrayList<BassocGroup>) mCache.get(ASSOC_GROUP_ASF_PREFIX +
                        profileId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    /**
     * Rebuilds the AGAMASF key the same way; only the profile id must be non-null.
     */
    public static HashMap<Long, ArrayList<BformatAttr>> getAssocGroupAttrMapList(List<BattrSecurityFilter> asfList,
    		Long profileId) {
    	HashMap<Long, ArrayList<BformatAttr>> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (profileId != null) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}            	
                mdList = (HashMap<Long, ArrayList<BformatAttr>>) mCache.get(ASSOC_GROUP_AM_ASF_PREFIX +
                        profileId.toString() + divider + idToUse);                 
            }
        } catch (Exception ex) {
        }     
        return mdList;
    }
    
    public static List<BattrGroup> getAttrGroupList(List<BattrSecurityFilter> asfList, Long profileId) {
        ArrayList<BattrGroup> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (profileId != null) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}            	
                mdList = (ArrayList<BattrGroup>) mCache.get(ATTR_GROUP_ASF_PREFIX +
                        				profileId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    /**
     * The cast only checks for ArrayList, so whatever list type putLinkRelationshipList stored
     * must be an ArrayList; a ClassCastException would be swallowed into null.
     */
    public static List<BlinkRelationship> getLinkRelationshipList(Long repoId) {
    	List<BlinkRelationship> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (repoId != null) {
                mdList = (ArrayList<BlinkRelationship>) mCache.get(LR_LIST_PREFIX +
                        repoId.toString());
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    public static List<BlinkOperation> getLinkOperationsList(Long linkRelId) {
    	List<BlinkOperation> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (linkRelId != null) {
                mdList = (ArrayList<BlinkOperation>) mCache.get(LR_OPS_LIST_PREFIX +
                        linkRelId.toString());
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    /**
     * Cache-only read by relationship id; removeLinkRelationship(Long) clears this key.
     */
    public static BlinkRelationship getLinkRelationship(Long linkRelId) {
    	BlinkRelationship lr = null;
        if (!mEnableCache)
            return null;
        try {
            if (linkRelId != null) {
                lr = (BlinkRelationship) mCache.get(LINK_REL_PREFIX + linkRelId.toString());
            }
        } catch (Exception ex) {
        }

        return lr;
    }

    public static BlinkRelationship getLinkRelationship(String linkName) {
    	BlinkRelationship lr = null;
        if (!mEnableCache)
            return null;
        try {
            // An empty name is treated like null and returns null without a lookup.
            if (linkName != null && linkName.length() != 0) {
                lr = (BlinkRelationship) mCache.get(LINK_REL_NAME + linkName);
            }
        } catch (Exception ex) {
        }

        return lr;
    }

    /**
     * Cache-only read of the token-keyed AT entry.
     */
    public static List<BattrGroup> getAttrGroupList(Long userId, Long profileId) {
        List<BattrGroup> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null
                    && profileId != null) {
            	String idToUse = getUserIdOrGroupId(userId, "Bprofile", profileId);
                mdList = (ArrayList<BattrGroup>) mCache.get(ATTR_GROUP_PREFIX +
                        profileId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

	/**
	 * Only a null entry triggers a reload; removeMasterRepositoryObject removes this key, so the
	 * next call rebuilds it.
	 */
	public static HashMap<String, BformatAttr> getRepoDynFmtAttrHash(Long repoId)
	{
		HashMap<String, BformatAttr> aHash = null;
		if (!mEnableCache || repoId == null)
			return null;
		try {
			aHash = (HashMap<String, BformatAttr>)mCache.get(REPO_DYN_FMT_ATTR_HASH_PREFIX + repoId.toString());
			if(aHash == null)
				aHash = loadRepoDynFmtAttrHash(repoId);
		} catch(Exception ex) {
		}
		return aHash;
	}

	/**
	 * Same miss rule as getRepoDynFmtAttrHash, for the control-attribute map.
	 */
	public static HashMap<String, BformatAttr> getRepoDynCtrlAttrHash(Long repoId)
	{
		HashMap<String, BformatAttr> aHash = null;
		if (!mEnableCache || repoId == null)
			return null;
		try {
			aHash = (HashMap<String, BformatAttr>)mCache.get(REPO_DYN_CTRL_ATTR_HASH_PREFIX + repoId.toString());
			if(aHash == null)
				aHash = loadRepoDynCtrlAttrHash(repoId);
		} catch(Exception ex) {
		}
		return aHash;
	}

	/**
	 * Nothing loads this entry: it stays null until putLanguageHash stores a hash, and becomes
	 * null again after removeLanguageHash or eviction.
	 */
	public static LinkedHashMap<Long, Blanguage> getLanguageHash()
	{
		LinkedHashMap<Long, Blanguage> mdList = null;
		if (!mEnableCache)
			return null;
		try {
			mdList = (LinkedHashMap<Long, Blanguage>)mCache.get(LANGUAGE_HASH_PREFIX);
		} catch(Exception ex) {
		}
		// returns null if not cached
		return mdList;
	}

    /**
     * Cache-only read of the ATB entry.
     */
    public static List<BattrTab> getAttrTabList(Long profileId) {
    	List<BattrTab> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (profileId != null) {
                mdList = (List<BattrTab>) mCache.get(ATTR_TAB_PREFIX +
                        profileId.toString());
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    /**
     * Reads the code set's detail map and loads it on a miss.
     */
    public static OrderedHashMap<String, BcodeSetDetail> getCodeSetDetailHash(Long csId, Bsession bsession) {
        OrderedHashMap<String, BcodeSetDetail> csDetailHash = null;
        if (!mEnableCache)
            return null;
        try {
            if (csId != null) {
                csDetailHash = (OrderedHashMap<String, BcodeSetDetail>) mCache.get(CS_DETAIL_HASH_PREFIX + csId.toString());
                // An empty map counts as a miss; because empty loads are not stored, a code set
                // with no details reaches the facade on every call.
                if (csDetailHash == null || csDetailHash.size() <= 0)
                    csDetailHash = loadCodeSetDetailHash(csId, bsession);
            }
        } catch (Exception ex) {
        }

        return csDetailHash;
    }

    /**
     * Checks the cache again under lockCodeSetDetailHashObj, then loads through profileFacade.
     */
    private static OrderedHashMap<String, BcodeSetDetail> loadCodeSetDetailHash(Long csId, Bsession bsession) {
        synchronized (lockCodeSetDetailHashObj) {
            OrderedHashMap<String, BcodeSetDetail> csDetailMap = null;
            csDetailMap = (OrderedHashMap<String, BcodeSetDetail>) mCache.get(CS_DETAIL_HASH_PREFIX + csId.toString());
            if (csDetailMap != null && csDetailMap.size() > 0)
                return csDetailMap;
            try {
                csDetailMap = profileFacade.loadCodeSetDetailMap(csId, bsession);
                // Only a non-empty result is stored; an empty one becomes null, and a load
                // exception is printed and leaves null as well.
                if (csDetailMap != null && csDetailMap.size() > 0)
                    mCache.put(CS_DETAIL_HASH_PREFIX + csId.toString(), csDetailMap);
                else
                    csDetailMap = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return csDetailMap;
        }
    }
    
    /**
     * Single user-id-to-login map under the bare UIdL key, loaded through adminFacade and stored
     * only when non-empty.
     */
    private static HashMap<String, String> loadUserIdToLoginMap() {
        synchronized (lockUserIdToLoginObj) {
        	HashMap<String, String> retMap = null;
            retMap = (HashMap<String, String>) mCache.get(USER_ID_LOGIN_PREFIX);
            if (retMap != null && retMap.size() > 0)
                return retMap;
            try {
            	retMap = adminFacade.loadUserIdToLoginMap();
                if (retMap != null && retMap.size() > 0)
                    mCache.put(USER_ID_LOGIN_PREFIX, retMap);
                else
                    retMap = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return retMap;
        }
    }
    
    /**
     * Login label/value list under LVB, using the same check-load-store pattern under
     * lockLoginLVBObj.
     */
    private static List<LabelValueBean> loadLoginLVBList() {
        synchronized (lockLoginLVBObj) {
        	List<LabelValueBean> retList = null;
            retList = (List<LabelValueBean>) mCache.get(LOGIN_LVB_PREFIX);
            if (retList != null && retList.size() > 0)
                return retList;
            try {
            	retList = adminFacade.loadLoginLVBMap();
                if (retList != null && retList.size() > 0)
                    mCache.put(LOGIN_LVB_PREFIX, retList);
                else
                    retList = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return retList;
        }
    }

    /**
     * Per-group capability list under GCAP + group id. An empty list is not stored, so a group
     * without capabilities reloads on every call.
     */
    private static List<Bcapability> loadGroupCapabilityList(Long groupId) {
        synchronized (lockGroupCapabilityObj) {
        	List<Bcapability> retList = null;
            retList = (List<Bcapability>) mCache.get(GROUP_CAPABILITY_PREFIX + groupId.toString());
            if (retList != null && retList.size() > 0)
                return retList;
            try {
            	retList = adminFacade.loadGroupCapabilityList(groupId);
                if (retList != null && retList.size() > 0)
                    mCache.put(GROUP_CAPABILITY_PREFIX + groupId.toString(), retList);
                else
                    retList = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return retList;
        }
    }

    /**
     * Unlike the list loaders, this caches any non-null string, including an empty one, so only a
     * null result is loaded again.
     */
    private static String loadProfileClassificationList(Long profileId) {
        synchronized (lockProfileClassificationObj) {
        	String retList = null;
            retList = (String) mCache.get(PROFILE_CLASSIFICATION_PREFIX + profileId.toString());
            if (retList != null)
                return retList;
            try {
            	retList = profileFacade.loadProfileClassificationList(profileId);
                if (retList != null)
                    mCache.put(PROFILE_CLASSIFICATION_PREFIX + profileId.toString(), retList);
                else
                    retList = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return retList;
        }
    }

    /**
     * Cache-only readers: code set levels and auto-create lists are filled by their put methods
     * and have no loader.
     */
    public static List<BcodeSetLevel> getCodeSetLevelList(Long csId) {
        List<BcodeSetLevel> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (csId != null) {
                mdList = (List<BcodeSetLevel>) mCache.get(CS_LEVEL_LIST_PREFIX +
                        csId.toString());
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    public static List<BcodeSetAutoCreate> getCodeSetAutoCreatesList(Long csId) {
    	List<BcodeSetAutoCreate> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (csId != null) {
                mdList = (List<BcodeSetAutoCreate>) mCache.get(CS_AUTO_CREATES_LIST_PREFIX +
                        csId.toString());
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    /**
     * Cache-only reader for single tabs; getAttrGroup works the same way for groups.
     */
    public static BattrTab getAttrTab(Long atId) {
    	BattrTab at = null;
        if (!mEnableCache)
            return null;
        try {
            if (atId != null) {
                at = (BattrTab) mCache.get(ONE_ATTR_TAB_PREFIX +
                        atId.toString());
            }
        } catch (Exception ex) {
        }

        return at;
    }

    public static BattrGroup getAttrGroup(Long agId) {
    	BattrGroup ag = null;
        if (!mEnableCache)
            return null;
        try {
            if (agId != null) {
                ag = (BattrGroup) mCache.get(ONE_ATTR_GROUP_PREFIX +
                        agId.toString());
            }
        } catch (Exception ex) {
        }

        return ag;
    }

    /**
     * Reads the RFAM entry with the same filter-id suffix as putRepositoryFmtAttrMappingList.
     * Example: filters [3, 9] on repository 42 read "RFAM42__3_9".
     */
    public static List<BrepositoryFmtAttrMapping> getRepositoryFmtAttrMappingList(List<BattrSecurityFilter> asfList, Long masterRepoId) {
    	ArrayList<BrepositoryFmtAttrMapping> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (masterRepoId != null) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mdList = (ArrayList<BrepositoryFmtAttrMapping>) mCache.get(REPOSITORY_FMT_ATTR_MAPPING_PREFIX +
                        masterRepoId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    /**
     * This and the four getters below rebuild their keys exactly as the matching put methods do;
     * they never load, so a miss returns null.
     */
    public static OrderedHashMap<Long, BformatAttr> getRepositoryFmtAttrMap(List<BattrSecurityFilter> asfList, Long masterRepoId) {
        OrderedHashMap<Long, BformatAttr> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (masterRepoId != null) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mdList = (OrderedHashMap<Long, BformatAttr>) mCache.get(REPOSITORY_FMT_ATTR_MAP_PREFIX +
                        masterRepoId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    public static HashMap<String, BformatAttr> getRepositoryCalculatedFmtAttrMap(List<BattrSecurityFilter> asfList, Long masterRepoId) {
        HashMap<String, BformatAttr> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (masterRepoId != null) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mdList = (HashMap<String, BformatAttr>) mCache.get(REPOSITORY_CALC_FMT_ATTR_MAP_PREFIX +
                        masterRepoId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    public static HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>> getRepositoryAttrTabIdToAttrMappingListMap(List<BattrSecurityFilter> asfList, Long masterRepoId) {
        HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (masterRepoId != null) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mdList = (HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>>) mCache.get(REPOSITORY_ATTR_TAB_RFAM_MAP_PREFIX +
                        masterRepoId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    public static HashMap<Long, BattrTab> getRepositoryAttrTabIdToObjMap(List<BattrSecurityFilter> asfList, Long masterRepoId) {
        HashMap<Long, BattrTab> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (masterRepoId != null) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mdList = (HashMap<Long, BattrTab>) mCache.get(REPOSITORY_ATTR_TAB_ID_TAB_MAP_PREFIX +
                        masterRepoId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    public static HashMap<Long, Long> getRepositoryAttrIdFmtAttrIdMap(List<BattrSecurityFilter> asfList, Long masterRepoId) {
        HashMap<Long, Long> mdList = null;
        if (!mEnableCache)
            return null;
        try {
            if (masterRepoId != null) {
            	String idToUse = "";
            	if (asfList != null && asfList.size() > 0) {
            		Iterator<BattrSecurityFilter> iter = asfList.iterator();
            		while (iter.hasNext()) {
            			BattrSecurityFilter asf = iter.next();
            			idToUse += divider + asf.getAttrSecurityFilterId();
            		}
            	}
                mdList = (HashMap<Long, Long>) mCache.get(REPOSITORY_ATTR_FMT_ATTR_MAP_PREFIX +
                        masterRepoId.toString() + divider + idToUse);
            }
        } catch (Exception ex) {
        }

        return mdList;
    }

    /**
     * Drops every MD + id key, that is, each token's master detail for the repository;
     * masterRepoCache is not touched.
     */
    public static void removeMasterDetail(Long masterRepositoryId) {
        if (mEnableCache) {
            if (masterRepositoryId != null) {
                try {
                    Iterator it = mCache.keySet().iterator();
                    String key = null;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        if (key.startsWith(MASTER_DETAIL_PREFIX + masterRepositoryId.toString()))
                            mCache.remove(key);
                    }
                } catch (Exception ex) {
                }

            }
        }
    }

    /**
     * The key puts the token before the repository id, e.g. "MASM" + "G7" + "_" + "42", so
     * removeMasterRepositoryObject finds MASM keys by their ending. Customer maps use CASM with
     * the same layout.
     */
    public static void putAttrSecurityMap(Long userId, Long repositoryId, boolean isMaster, HashMap<Long, AttrSecurityObject> attrMap) {
        if (userId != null
                && repositoryId != null
                && attrMap != null) {
            if (mEnableCache) {
            	String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", repositoryId);
                if (isMaster)
                    mCache.put(MASTER_ATTR_SECURITY_MAP_PREFIX + idToUse
                            + divider + repositoryId.toString(), attrMap);
                else
                    mCache.put(CUSTOMER_ATTR_SECURITY_MAP_PREFIX + idToUse
                            + divider + repositoryId.toString(), attrMap);
            }
        }
    }
    
    /**
     * Item security list under MISM + token + "_" + repository id; removeItemSecurityMap matches
     * these keys by prefix and ending.
     */
    public static void putItemSecurityMap(Long userId, Long repositoryId,
    	List<BitemSecurity> attrMap) {
        if (userId != null
                && repositoryId != null
                && attrMap != null) {
            if (mEnableCache) {
            	String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", repositoryId);
                mCache.put(MASTER_ITEM_SECURITY_MAP_PREFIX + idToUse
                        + divider + repositoryId.toString(), attrMap);
			}
        }
    }
    
    /**
     * Properties per object id and type, e.g. PROP + 8 + "_" + "BcodeSet"; clearCodeSetCache
     * removes that exact key through removePropertyList.
     */
    public static void putPropertyList(Long objId, String objType, List<Bproperty> propList) {
        if (objId != null && objType != null && 
        		propList != null) {
            if (mEnableCache) {
                mCache.put(PROPERTY_PREFIX + objId.toString()
                        + divider + objType, propList);
            }
        }	
    }

    /**
     * There is no try block here, but the token lookup catches its own errors, so the remaining
     * risk of an exception lies in the cache read or the cast.
     */
    public static HashMap<Long, AttrSecurityObject> getAttrSecurityMap(Long userId, Long repositoryId, boolean isMaster) {
        if (!mEnableCache)
            return null;
        if (userId != null
                && repositoryId != null) {
        	String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", repositoryId);
            if (isMaster)
                return (HashMap<Long, AttrSecurityObject>) mCache.get(
                        MASTER_ATTR_SECURITY_MAP_PREFIX +
                                idToUse + divider + repositoryId.toString());
            else
                return (HashMap<Long, AttrSecurityObject>) mCache.get(
                        CUSTOMER_ATTR_SECURITY_MAP_PREFIX +
                                idToUse + divider + repositoryId.toString());
        }
        return null;
    }
    
    public static List<BitemSecurity> getItemSecurityMap(Long userId, Long repositoryId) {
        if (!mEnableCache)
            return null;
        if (userId != null
                && repositoryId != null) {
        	String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", repositoryId);
            return (List<BitemSecurity>) mCache.get(
                    MASTER_ITEM_SECURITY_MAP_PREFIX +
                            idToUse + divider + repositoryId.toString());
        }
        return null;
    }

    /**
     * Cache-only; the key must use the same type string that putPropertyList received.
     */
    public static List<Bproperty> getPropertyList(Long objId, String objType) {
        if (!mEnableCache)
            return null;
        if (objId != null && objType != null) {
            return (List<Bproperty>) mCache.get(
                    PROPERTY_PREFIX + objId.toString() +
                            divider + objType);
        }
        return null;
    }
    
    /**
     * Reads without a lock and falls back to the locked loader only on null; an empty cached map
     * is returned as it is.
     */
    public static HashMap<String, String> getUserIdToLoginMap() {
        HashMap<String, String> retMap = null;
        if (!mEnableCache)
            return null;
        retMap =  (HashMap<String, String>) mCache.get(USER_ID_LOGIN_PREFIX);
        if (retMap == null)
        	retMap = loadUserIdToLoginMap();
        return retMap;
    }
    
    /**
     * Same pattern for group capabilities: a null entry goes to the locked loader, which can
     * return null again for an empty result.
     */
    public static List<Bcapability> getGroupCapabilityList(Long groupId) {
    	List<Bcapability> retList = null;
        if (!mEnableCache)
            return null;
        retList =  (List<Bcapability>) mCache.get(GROUP_CAPABILITY_PREFIX + groupId.toString());
        if (retList == null)
        	retList = loadGroupCapabilityList(groupId);
        return retList;
    }
    
    /**
     * Returns null when caching is disabled, even though the local starts as an empty string.
     * Otherwise it returns the cached or loaded classification string, or null when there is none.
     */
    public static String getProfileClassificationList(Long profileId) {
    	String retVal = "";
        if (!mEnableCache)
            return null;
        retVal =  (String) mCache.get(PROFILE_CLASSIFICATION_PREFIX + profileId.toString());
        if (retVal == null)
        	retVal = loadProfileClassificationList(profileId);
        return retVal;
    }
    
    /**
     * Replaces the whole user-id-to-login map under UIdL; the loader then finds it on its next
     * check.
     */
    public static void putUserIdToLoginMap(HashMap<String, String> map) {
        if (map != null) {
            if (mEnableCache) {
                mCache.put(USER_ID_LOGIN_PREFIX, map);
            }
        }
    }
    
    public static List<LabelValueBean> getLoginLVBList() {
        List<LabelValueBean> retMap = null;
        if (!mEnableCache)
            return null;
        retMap =  (List<LabelValueBean>) mCache.get(LOGIN_LVB_PREFIX);
        if (retMap == null)
        	retMap = loadLoginLVBList();
        return retMap;
    }

    /**
     * Removes only the entry for the token computed now; entries stored under other tokens for the
     * same repository stay.
     */
    public static void removeAttrSecurityMap(Long userId, Long repositoryId, boolean isMaster) {
        if (mEnableCache) {
            if (userId != null
                    && repositoryId != null) {
                String idToUse = getUserIdOrGroupId(userId, "BmasterRepository", repositoryId);
                if (isMaster)
                    mCache.remove(MASTER_ATTR_SECURITY_MAP_PREFIX +
                    		idToUse + divider + repositoryId.toString());
                else
                    mCache.remove(CUSTOMER_ATTR_SECURITY_MAP_PREFIX +
							idToUse + divider + repositoryId.toString());
            }
        }
    }

    /**
     * Base catalogs are keyed by format type code as BC + "_" + code, with no user token.
     */
    public static void putBaseCatalog(String formatTypeCode, BaseCatalog bc) {
        if (bc != null) {
            if (mEnableCache) {
                mCache.put(BASE_CATALOG_PREFIX + divider + formatTypeCode, bc);
            } 
        }
    }

    public static BaseCatalog getBaseCatalog(String formatTypeCode) {
        if (!mEnableCache)
            return null;
        if (formatTypeCode != null) {
            return (BaseCatalog) mCache.get(BASE_CATALOG_PREFIX + divider + formatTypeCode);
        }
        return null;
    }

    public static void removeBaseCatalog(String formatTypeCode) {
        if (mEnableCache) {
            if (formatTypeCode != null) {
                mCache.remove(BASE_CATALOG_PREFIX + divider + formatTypeCode);
            }
        }

    }
    
    /**
     * Login string under UL + "_Buser" + user id, read by getUserLogin and dropped by
     * removeUserLogin.
     */
    public static void putUserLogin(Long userId, String login) {
        if (login != null) {
            if (mEnableCache) {
                mCache.put(LOGIN_PREFIX + divider + "Buser" + userId.toString(), login);
            } 
        }
    }
    
    public static void putUserSecurityContextValue(Long userId, Long scv) {
        if (scv != null) {
            if (mEnableCache) {
                mCache.put(SCV_PREFIX + divider + "Buser" + userId.toString(), scv);
            }
        }
    }
    
    /**
     * Security context value per user under USCV + "_Buser" + id; any exception returns null.
     */
    public static Long getUserSecurityContextValue(Long userId) {
    	Long scv = null;
        if (mEnableCache) {
            if (userId != null) {
                try {
                    scv = (Long) mCache.get(SCV_PREFIX + divider + "Buser" + userId.toString());
                } catch (Exception ex) {
                }
            }
        }
        return scv;
    }

    public static String getUserLogin(Long userId) {
    	String login = null;
        if (mEnableCache) {
            if (userId != null) {
                try {
                	login = (String) mCache.get(LOGIN_PREFIX + divider + "Buser" + userId.toString());
                } catch (Exception ex) {
                }
            }
        }
        return login;
    }

    /**
     * Only the code set id is checked, so a null map is handed to the cache as it is.
     */
    public static void putCustomCodeSetDetailMap(Long codeSetId, HashMap<String, CustomCodeSetDetailObject> CustomCodeSetDetailMap) {
        if (codeSetId != null) {
            if (mEnableCache) {
                mCache.put(CUSTOMER_CODE_SET_DETAIL_MAP_PREFIX + divider
                        + codeSetId.toString(), CustomCodeSetDetailMap);
            }
        }
    }

    /**
     * On a null or empty entry, the locked loader reads the map from the database.
     */
    public static HashMap<String, CustomCodeSetDetailObject> getCustomCodeSetDetailMap(Long codeSetId, Bsession bsession) {
        HashMap<String, CustomCodeSetDetailObject> customCodeSetDetailMap = null;
        if (!mEnableCache)
            return null;
        try {
            if (codeSetId != null) {
                customCodeSetDetailMap = (HashMap<String, CustomCodeSetDetailObject>) mCache.get(CUSTOMER_CODE_SET_DETAIL_MAP_PREFIX +
                        divider + codeSetId.toString());
                if (customCodeSetDetailMap == null || customCodeSetDetailMap.size() <= 0)
                    customCodeSetDetailMap = loadCustomCodeSetDetailMap(codeSetId, bsession);
            }
        } catch (Exception ex) {
        }

        return customCodeSetDetailMap;
    }

    private static HashMap<String, CustomCodeSetDetailObject> loadCustomCodeSetDetailMap(Long codeSetId, Bsession bsession) {
        synchronized (lockCustomCodeSetDetailObj) {
            HashMap<String, CustomCodeSetDetailObject> customCodeSetDetailMap = null;
            // The literal "_" is the same character as divider, so this reads the key that
            // putCustomCodeSetDetailMap writes.
            customCodeSetDetailMap = (HashMap<String, CustomCodeSetDetailObject>) mCache.get(CUSTOMER_CODE_SET_DETAIL_MAP_PREFIX +
                    "_" + codeSetId.toString());
            if (customCodeSetDetailMap != null && customCodeSetDetailMap.size() > 0)
                return customCodeSetDetailMap;

            try {
                customCodeSetDetailMap = profileFacade.getCustomCodeSetDetailMapFromDB(codeSetId, bsession);
                if (customCodeSetDetailMap != null && customCodeSetDetailMap.size() > 0)
                    mCache.put(CUSTOMER_CODE_SET_DETAIL_MAP_PREFIX +
                            divider + codeSetId.toString(), customCodeSetDetailMap);
                else
                    customCodeSetDetailMap = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return customCodeSetDetailMap;
        }
    }

    /**
     * Removes the custom detail map so the next getCustomCodeSetDetailMap reloads it;
     * clearCodeSetCache calls this first.
     */
    public static void removeCustomCodeSetDetailMap(Long codeSetId) {
        if (mEnableCache) {
            if (codeSetId != null) {
                mCache.remove(CUSTOMER_CODE_SET_DETAIL_MAP_PREFIX +
                        divider + codeSetId.toString());
            }
        }
    }


    /**
     * User records under USR + "_Buser" + id; getCapacityInfo counts keys with that prefix as
     * users.
     */
    public static Buser getUser(Long userId) {
    	Buser user = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null) {
                user = (Buser) mCache.get(USER_PREFIX + divider + "Buser" + userId.toString());
            }
        } catch (Exception ex) {
        }

        return user;
    }

    /**
     * Returns the cached admin flag or null, so callers can tell "not cached" apart from false.
     */
    public static Boolean isAdminUser(Long userId) {
    	Boolean obj = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null) {
                obj = (Boolean) mCache.get(ADMIN_USER_PREFIX + divider + "Buser"
                                + userId.toString());
            }
        } catch (Exception ex) {
        }

        return obj;
    }

    public static void putAdminUser(Long userId, Boolean obj) {
        if (obj != null) {
            if (mEnableCache) {
                mCache.put(ADMIN_USER_PREFIX + divider + "Buser" + userId.toString(), obj);
            } 
        }
    }

    /**
     * Cached group membership, a map whose keys getUserIdOrGroupId uses as group ids; null when
     * disabled or not cached.
     */
    public static HashMap<Long, Long> getUserGroups(Long userId) {
    	HashMap<Long, Long> userGroups = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null) {
                userGroups = (HashMap<Long, Long>) mCache.get(USER_GROUPS_PREFIX + divider + "Buser"
                                + userId.toString());
            }
        } catch (Exception ex) {
        }

        return userGroups;
    }

    /**
     * Permission map keyed like "BmasterRepository_42"; getUserIdOrGroupId compares its values
     * with getGroupObjPerms for the same key.
     */
    public static HashMap<String, Long> getUserPerms(Long userId) {
    	HashMap<String, Long> userPerms = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null) {
                userPerms = (HashMap<String, Long>) mCache.get(USER_PERMS_PREFIX + divider + "Buser"
                                + userId.toString());
            }
        } catch (Exception ex) {
        }

        return userPerms;
    }

    /**
     * Group permissions live under GRPPR + "_Bgroup" + group id, apart from the user keys.
     */
    public static HashMap<String, Long> getGroupObjPerms(Long groupId) {
    	HashMap<String, Long> groupPerms = null;
        if (!mEnableCache)
            return null;
        try {
            if (groupId != null) {
                groupPerms = (HashMap<String, Long>) mCache.get(GROUP_PERMS_PREFIX + divider + "Bgroup"
                                + groupId.toString());
            }
        } catch (Exception ex) {
        }

        return groupPerms;
    }

    /**
     * The per-user language entry is an untyped map whose "id" entry holds the id-to-language map
     * and whose "ext" entry holds another map.
     */
    public static HashMap<Long, Blanguage> getUserLanguages(Long userId, Bsession bsession) {
    	HashMap<Long, Blanguage> langHash = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null) {
            	HashMap userLangHash = (HashMap) mCache.get(USER_LANGS_PREFIX + divider + "Buser"
                                + userId.toString());
            	// On a miss, adminFacade.loadLanguageHashForUser is called with the session and
            	// the cache is read again; the result always comes from the cache, never from the
            	// facade's return value.
            	if (userLangHash == null) {
            	    adminFacade.loadLanguageHashForUser(bsession);
            		userLangHash = (HashMap) mCache.get(USER_LANGS_PREFIX + divider + "Buser"
                               + userId.toString());
            	}
            	if (userLangHash != null)
            		langHash = (HashMap<Long, Blanguage>) userLangHash.get("id");
            }
        } catch (Exception ex) {
        }

        return langHash;
    }

    /**
     * Same lookup and fallback as getUserLanguages, returning the "ext" entry instead.
     */
    public static HashMap<String, Blanguage> getUserLangExtHash(Long userId, Bsession bsession) {
    	HashMap<String, Blanguage> langHash = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null) {
            	HashMap userLangHash = (HashMap) mCache.get(USER_LANGS_PREFIX + divider + "Buser"
                                + userId.toString());
            	if (userLangHash == null) {
            	    adminFacade.loadLanguageHashForUser(bsession);
            		userLangHash = (HashMap) mCache.get(USER_LANGS_PREFIX + divider + "Buser"
                               + userId.toString());
            	}
            	if (userLangHash != null)
            		langHash = (HashMap<String, Blanguage>) userLangHash.get("ext");
            }
        } catch (Exception ex) {
        }

        return langHash;
    }

    /**
     * User record, groups, permissions and languages are each stored under their own USR-family
     * prefix + "_Buser" + user id.
     */
    public static void putUser(Long userId, Buser user) {
        if (user != null) {
            if (mEnableCache) {
                mCache.put(USER_PREFIX + divider + "Buser" + userId.toString(), user);
            }
        }
    }

    public static void putUserGroups(Long userId, HashMap<Long, Long> userGroups) {
        if (userGroups != null) {
            if (mEnableCache) {
                mCache.put(USER_GROUPS_PREFIX + divider + "Buser" + userId.toString(), userGroups);
            }
        }
    }

    public static void putUserPerms(Long userId, HashMap<String, Long> userPerms) {
        if (userPerms != null) {
            if (mEnableCache) {
                mCache.put(USER_PERMS_PREFIX + divider + "Buser" + userId.toString(), userPerms);
            }
        }
    }

    /**
     * Group permissions use "_Bgroup" in the key, matching getGroupObjPerms.
     */
    public static void putGroupPerms(Long groupId, HashMap<String, Long> groupPerms) {
        if (groupPerms != null) {
            if (mEnableCache) {
                mCache.put(GROUP_PERMS_PREFIX + divider + "Bgroup" + groupId.toString(), groupPerms);
            }
        }
    }

    /**
     * The map is untyped and is expected to hold the "id" and "ext" entries that getUserLanguages
     * and getUserLangExtHash read.
     */
    public static void putUserLangHash(Long userId, HashMap langHash) {
        if (langHash != null) {
            if (mEnableCache) {
                mCache.put(USER_LANGS_PREFIX + divider + "Buser" + userId.toString(), langHash);
            }
        }
    }


    /**
     * Only the id is checked, so a null map may be stored.
     */
    public static void putDamMasterDamLinkMap(Long damMasterRepoId, HashMap<String, ArrayList<BmasterRepository>> damLinkMap) {
        if (damMasterRepoId != null) {
            if (mEnableCache) {
                mCache.put(DAM_MASTER_DAM_LINK_MAP_PREFIX + divider
                        + damMasterRepoId.toString(), damLinkMap);
            }
        }
    }

    /**
     * A null or empty entry goes to the locked loader, which reads the link map through
     * repositoryFacade.
     */
    public static HashMap<String, ArrayList<BmasterRepository>> getDamMasterDamLinkMap(Long damMasterRepoId, Bsession bsession) {
        HashMap<String, ArrayList<BmasterRepository>> returnMap = null;
        if (!mEnableCache)
            return null;
        try {
            if (damMasterRepoId != null) {
                returnMap = (HashMap<String, ArrayList<BmasterRepository>>) mCache.get(DAM_MASTER_DAM_LINK_MAP_PREFIX +
                        divider + damMasterRepoId.toString());
                if (returnMap == null || returnMap.size() <= 0)
                    returnMap = loadDamMasterDamLinkMap(damMasterRepoId, bsession);
            }
        } catch (Exception ex) {
        }

        return returnMap;
    }

    /**
     * Checks the cache again under lockDamMasterDamLinkObj; only a non-empty database result is
     * stored, and an empty one becomes null.
     */
    private static HashMap<String, ArrayList<BmasterRepository>> loadDamMasterDamLinkMap(Long damMasterRepoId, Bsession bsession) {
        synchronized (lockDamMasterDamLinkObj) {
            HashMap<String, ArrayList<BmasterRepository>> returnMap = null;
            returnMap = (HashMap<String, ArrayList<BmasterRepository>>) mCache.get(DAM_MASTER_DAM_LINK_MAP_PREFIX +
                    "_" + damMasterRepoId.toString());
            if (returnMap != null && returnMap.size() > 0)
                return returnMap;
            try {
                returnMap = repositoryFacade.getDamMasterDamLinkMapFromDB(damMasterRepoId, bsession);
                if (returnMap != null && returnMap.size() > 0) {
                    mCache.put(DAM_MASTER_DAM_LINK_MAP_PREFIX +
                            divider + damMasterRepoId.toString(), returnMap);
                } else
                    returnMap = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return returnMap;
        }
    }


    public static void removeDamMasterDamLinkMap(Long damMasterRepoId) {
        if (mEnableCache) {
            if (damMasterRepoId != null) {
                mCache.remove(DAM_MASTER_DAM_LINK_MAP_PREFIX +
                        divider + damMasterRepoId.toString());
            }
        }
    }

    /**
     * Removes the id-keyed relationship and its operations list; the name-keyed LRN copy and the
     * repository's LRL list stay.
     */
    public static void removeLinkRelationship(Long linkRelId) {
        if (mEnableCache) {
            if (linkRelId != null) {
                mCache.remove(LINK_REL_PREFIX +
                        linkRelId.toString());
                mCache.remove(LR_OPS_LIST_PREFIX +
                        linkRelId.toString());
            }
        }
    }

    /**
     * Removes only the name-keyed copy.
     */
    public static void removeLinkRelationship(String linkName) {
        if (mEnableCache) {
            if (linkName != null) {
                mCache.remove(LINK_REL_NAME +
                        linkName);
            }
        }
    }

    /**
     * Key is FA + "_" + repository id; an empty cached list counts as a miss and goes to the
     * locked loader.
     */
    public static ArrayList<String> getRepositoryAttrNameList(Long repositoryId, Bsession bsession) {
        ArrayList<String> nameList = null;
        if (!mEnableCache)
            return null;
        try {
            if (repositoryId != null) {
                nameList = (ArrayList<String>) mCache.get(FMT_ATTR_NAME_LIST_PREFIX + "_" + repositoryId.toString());
                if (nameList == null || nameList.size() <= 0)
                    nameList = loadRepositoryAttrNameList(repositoryId, bsession);
            }
        } catch (Exception ex) {
        }
        return nameList;
    }
    
    public static ArrayList<BformatAttr> getRepositoryBfmtAttrCRList(Long repositoryId, Bsession bsession) {
        ArrayList<BformatAttr> nameList = null;
        if (!mEnableCache)
            return null;
        try {
            if (repositoryId != null) {
                nameList = (ArrayList<BformatAttr>) mCache.get(BFMT_ATTR_NAME_LIST_PREFIX + "_" + repositoryId.toString());
                if (nameList == null || nameList.size() <= 0)
                	nameList = loadRepositoryBfmtAttrCRList(repositoryId, bsession);
            }
        } catch (Exception ex) {
        }
        return nameList;
    }
    
    public static ArrayList<BsummaryAttr> getRepositorySummaryAttrList(Long repositoryId, Bsession bsession) {
        ArrayList<BsummaryAttr> nameList = null;
        if (!mEnableCache)
            return null;
        try {
            if (repositoryId != null) {
                nameList = (ArrayList<BsummaryAttr>) mCache.get(BSUMMARY_ATTR_NAME_LIST_PREFIX + "_" + repositoryId.toString());
                if (nameList == null || nameList.size() <= 0)
                	nameList = loadRepositorySummaryAttrList(repositoryId, bsession);
            }
        } catch (Exception ex) {
        }
        return nameList;
    }
    
    /**
     * Cache-only; putRepositoryAttrDefaultMap is the sole writer in this class.
     */
    public static HashMap<String, String> getRepositoryAttrDefaultMap(Long repositoryId) {
    	HashMap<String, String> aMap = null;
        if (!mEnableCache)
            return null;
        try {
            if (repositoryId != null) {
            	aMap = (HashMap<String, String>) mCache.get(REPO_ATTR_DEFAULT_PREFIX + repositoryId.toString());
            }
        } catch (Exception ex) {
        }
        return aMap;
    }
    
    public static ArrayList<BformatAttr> getRepositoryBfmtAttrCRMinList(Long repositoryId, Bsession bsession) {
        ArrayList<BformatAttr> nameList = null;
        if (!mEnableCache)
            return null;
        try {
            if (repositoryId != null) {
                nameList = (ArrayList<BformatAttr>) mCache.get(BFMT_ATTR_NAME_LIST_MIN_PREFIX + "_" + repositoryId.toString());
                if (nameList == null || nameList.size() <= 0)
                	nameList = loadRepositoryBfmtAttrCRMinList(repositoryId, bsession);
            }
        } catch (Exception ex) {
        }
        return nameList;
    }

    /**
     * Reads BFA2 + "_" + id and falls back to the non-taxonomy loader on a null or empty list.
     */
    public static ArrayList<BformatAttr> getRepositoryBfmtAttrNonTaxonomyDynamicControlList(Long repositoryId, Bsession bsession) {
        ArrayList<BformatAttr> nameList = null;
        if (!mEnableCache)
            return null;
        try {
            if (repositoryId != null) {
                nameList = (ArrayList<BformatAttr>) mCache.get(BFMT_ATTR_NAME_LIST2_PREFIX + "_" + repositoryId.toString());
                if (nameList == null || nameList.size() <= 0)
                	nameList = loadRepositoryBfmtAttrNonTaxonomyDynamicControlList(repositoryId, bsession);
            }
        } catch (Exception ex) {
        }
        return nameList;
    }
    
    /**
     * Required attributes per profile under PREQ + "_" + id, loaded through ProfileFacade on a
     * miss.
     */
    public static List<BformatAttr> getProfileRequiredAttrList(Long profileId, Bsession bsession) {
    	List<BformatAttr> nameList = null;
        if (!mEnableCache)
            return null;
        
        try {
            if (profileId != null) {
                nameList = (ArrayList<BformatAttr>) mCache.get(PROFILE_REQUIRED_ATTR_PREFIX + "_" + profileId.toString());
                if (nameList == null || nameList.size() <= 0)
                	nameList = loadRequiredAttrList(profileId, bsession);
            }
        } catch (Exception ex) {
        }
        
        return nameList;
    }

    /**
     * Only the repository id is checked, so a null list may be stored; getRepositoryAttrNameList
     * treats that as a miss.
     */
    public static void putRepositoryAttrNameList(Long repositoryId, ArrayList<String> map) {
        if (repositoryId != null) {
            if (mEnableCache) {
                mCache.put(FMT_ATTR_NAME_LIST_PREFIX + "_" +
                        repositoryId.toString(), map);
            } 
        }
    }

    /**
     * Reads the pre-save rule list and loads it through RuleFacade when it is null or empty.
     */
    public static ArrayList<BruleMapping> getRepoPreSaveRuleList(Long repositoryId, Bsession bsession) {
        ArrayList<BruleMapping> aList = null;
        if (!mEnableCache)
            return null;
        try {
            if (repositoryId != null) {
            	aList = (ArrayList<BruleMapping>) mCache.get(REPO_PRESAVERULE_PREFIX + "_" + repositoryId.toString());
                if (aList == null || aList.size() <= 0)
                	aList = loadRepoPreSaveRuleList(repositoryId, bsession);
            }
        } catch (Exception ex) {
        }
        return aList;
    }
    
    /**
     * Writes the RPSR + "_" + id key that removeMasterRepositoryObject also removes.
     */
    public static void putRepoPreSaveRuleList(Long repositoryId, ArrayList<BruleMapping> list) {
        if (repositoryId != null) {
            if (mEnableCache) {
                mCache.put(REPO_PRESAVERULE_PREFIX + "_" +
                        repositoryId.toString(), list);
            } 
        }
    }

    /**
     * Key is DA + profile id + "_" + control attribute id; getDynamicAssocMap reads it and
     * removeDynamicAssocMap drops it.
     */
    public static void putDynamicAssocMap(Long profileId, Long dynControlFmtAttrId, HashMap<String, ArrayList<String>> dynamicAssocMap) {
        if (profileId != null && dynControlFmtAttrId != null) {
            if (mEnableCache) {
                mCache.put(DYN_ASSOC_MAP_PREFIX + profileId.toString() + "_" +
                        dynControlFmtAttrId.toString(), dynamicAssocMap);
            }
        }
    }

    /**
     * The key joins the dynamic association id, the control format attribute id and the control
     * value, e.g. DACS + 5 + "_17_" + "RED" gives "DACS5_17_RED"; a null value becomes the text
     * "null".
     */
    public static void putDynAttrCodeSetSubsetMap(Long dynAssocId, BformatAttr dynControlFmtAttr, String controlAttrValue, HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> DynAttrCodeSetSubsetMap) {
        if (dynAssocId != null && dynControlFmtAttr != null) {
            if (mEnableCache) {
                mCache.put(DYN_ASSOC_MAP_CODESET_SUBSET_PREFIX + dynAssocId.toString() + "_" + dynControlFmtAttr.getFormatAttrId().toString() + "_" + controlAttrValue, DynAttrCodeSetSubsetMap);
            }
        }
    }

    /**
     * Drops one profile's map for the control attribute, then every code set subset entry whose
     * key contains "_" + attribute id + "_", across all dynamic associations.
     */
    public static void removeDynamicAssocMap(Long profileId, Long dynControlFmtAttrId) {
        if (mEnableCache) {
            if (profileId != null && dynControlFmtAttrId != null) {
                mCache.remove(DYN_ASSOC_MAP_PREFIX + profileId.toString() + "_" +
                        dynControlFmtAttrId.toString());
                Iterator it = mCache.keySet().iterator();
                String key = null;
                while (it.hasNext()) {
                    key = (String) it.next();
                    // Example: attribute 17 matches "DACS5_17_RED" and "DACS9_17_BLUE".
                    if (key.startsWith(DYN_ASSOC_MAP_CODESET_SUBSET_PREFIX) && key.indexOf("_" + dynControlFmtAttrId + "_") != -1)
                        mCache.remove(key);
                }
            }
        }
    }

    public static void removeRepositoryAttrNameList(Long repositoryId) {
        if (mEnableCache) {
            if (repositoryId != null) {
                mCache.remove(FMT_ATTR_NAME_LIST_PREFIX + "_" + repositoryId.toString());
            }
        }
    }

    /**
     * On a null or empty map, the locked loader builds it from the control attribute's dynamic
     * association.
     */
    public static HashMap<String, ArrayList<String>> getDynamicAssocMap(Long profileId, BformatAttr dynControlFmtAttr, Bsession bsession) {
        HashMap<String, ArrayList<String>> dynamicAssocMap = null;
        if (!mEnableCache)
            return null;
        try {
            if (profileId != null && dynControlFmtAttr != null) {
                dynamicAssocMap = (HashMap<String, ArrayList<String>>) mCache.get(DYN_ASSOC_MAP_PREFIX + profileId.toString() +
                        "_" + dynControlFmtAttr.getFormatAttrId().toString());
                if (dynamicAssocMap == null || dynamicAssocMap.size() <= 0)
                    dynamicAssocMap = loadDynamicAssocMap(profileId, dynControlFmtAttr, bsession);
            }
        } catch (Exception ex) {
        }
        return dynamicAssocMap;
    }

    /**
     * The cached map is keyed by profile alone, so the attribute list passed in only matters when
     * the map has to be built.
     */
    public static HashMap<Long, HashMap<String, ArrayList<String>>> getNonTaxonomyDynamicAssocMap(Long profileId,
    		ArrayList<BformatAttr> dynControlFmtAttrList, Bsession bsession) {
    	HashMap<Long, HashMap<String, ArrayList<String>>> dynamicAssocMap = null;
        if (!mEnableCache)
            return null;
        try {
            if (profileId != null && dynControlFmtAttrList != null) {
                dynamicAssocMap = (HashMap<Long, HashMap<String, ArrayList<String>>>)mCache.get(DYN_ASSOC_NON_TAXONOMY_MAP_PREFIX + profileId.toString());
                if (dynamicAssocMap == null || dynamicAssocMap.size() <= 0)
                    dynamicAssocMap = loadNonTaxonomyDynamicAssocMap(profileId, dynControlFmtAttrList, bsession);
            }
        } catch (Exception ex) {
        }
        return dynamicAssocMap;
    }

    
    /**
     * Cache-only; no loader builds this map, so putDynAttrCodeSetSubsetMap must run first.
     */
    public static HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> getDynAttrCodeSetSubsetMap(Long dynAssocId, BformatAttr dynControlFmtAttr, String controlAttrValue, Bsession bsession) {
        HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynAssocAttrMapSubSetMap = null;
        if (!mEnableCache)
            return null;
        try {
            if (dynAssocId != null && dynControlFmtAttr != null) {
                dynAssocAttrMapSubSetMap = (HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>) mCache.get(DYN_ASSOC_MAP_CODESET_SUBSET_PREFIX +
                        dynAssocId.toString() + "_" + dynControlFmtAttr.getFormatAttrId().toString() + "_" + controlAttrValue);
            }
        } catch (Exception ex) {
        }
        return dynAssocAttrMapSubSetMap;
    }


    /**
     * Loads attribute names through RepositoryItemFacade under lockRepoAttrNameListObj and stores
     * them only when the list is non-empty.
     */
    private static ArrayList<String> loadRepositoryAttrNameList(Long repositoryId, Bsession bsession) {
        synchronized (lockRepoAttrNameListObj) {
        	ArrayList<String> nameList = null;
            nameList = (ArrayList<String>) mCache.get(FMT_ATTR_NAME_LIST_PREFIX + "_" + repositoryId.toString());
            if (nameList != null && nameList.size() > 0)
                return nameList;
            try {
                nameList = RepositoryItemFacade.getNewInstance().loadRepositoryAttrNameList(repositoryId, true);
                if (nameList != null && nameList.size() > 0) {
                    mCache.put(FMT_ATTR_NAME_LIST_PREFIX + "_" + repositoryId.toString(), nameList);
                } else
                    nameList = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return nameList;
        }
    }
    
    /* Non Taxonomy List */
    private static ArrayList<BformatAttr> loadRepositoryBfmtAttrNonTaxonomyDynamicControlList(Long repositoryId, Bsession bsession) {
    	synchronized (lockRepoBfmtAttrList2Obj) {
    		ArrayList<BformatAttr> nameList = null;
            nameList = (ArrayList<BformatAttr>) mCache.get(BFMT_ATTR_NAME_LIST2_PREFIX + "_" + repositoryId.toString());
            if (nameList != null && nameList.size() > 0)
                return nameList;
            try {
                nameList = RepositoryItemFacade.getNewInstance().loadRepositoryBfmtAttrNonTaxonomyDynamicControlList(repositoryId, true);
                if (nameList != null && nameList.size() > 0) {
                    mCache.put(BFMT_ATTR_NAME_LIST2_PREFIX + "_" + repositoryId.toString(), nameList);
                } else
                    nameList = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return nameList;    		
    	}
    }
    
    private static ArrayList<BformatAttr> loadRepositoryBfmtAttrCRList(Long repositoryId, Bsession bsession) {
    	synchronized (lockRepoBfmtAttrListObj) {
            ArrayList<BformatAttr> nameList = null;
            nameList = (ArrayList<BformatAttr>) mCache.get(BFMT_ATTR_NAME_LIST_PREFIX + "_" + repositoryId.toString());
            if (nameList != null && nameList.size() > 0)
                return nameList;
            try {
                nameList = RepositoryItemFacade.getNewInstance().loadRepositoryBfmtAttrCRList(repositoryId, true);
                if (nameList != null && nameList.size() > 0) {
                    mCache.put(BFMT_ATTR_NAME_LIST_PREFIX + "_" + repositoryId.toString(), nameList);
                } else
                    nameList = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return nameList;    		
    	}
    }
    
    /**
     * Loads through RepositoryFacade with the session, unlike the RepositoryItemFacade loaders
     * next to it.
     */
    private static ArrayList<BsummaryAttr> loadRepositorySummaryAttrList(Long repositoryId, Bsession bsession) {
    	synchronized (lockRepoSummaryAttrListObj) {
            ArrayList<BsummaryAttr> nameList = null;
            nameList = (ArrayList<BsummaryAttr>) mCache.get(BSUMMARY_ATTR_NAME_LIST_PREFIX + "_" + repositoryId.toString());
            if (nameList != null && nameList.size() > 0)
                return nameList;
            try {
                nameList = RepositoryFacade.getNewInstance().loadRepositorySummaryAttrList(repositoryId, bsession);
                if (nameList != null && nameList.size() > 0) {
                    mCache.put(BSUMMARY_ATTR_NAME_LIST_PREFIX + "_" + repositoryId.toString(), nameList);
                } else
                    nameList = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return nameList;    		
    	}
    }
    
    private static ArrayList<BformatAttr> loadRepositoryBfmtAttrCRMinList(Long repositoryId, Bsession bsession) {
    	synchronized (lockRepoBfmtAttrListMinObj) {
    		ArrayList<BformatAttr> nameList = null;
            nameList = (ArrayList<BformatAttr>) mCache.get(BFMT_ATTR_NAME_LIST_MIN_PREFIX + "_" + repositoryId.toString());
            if (nameList != null && nameList.size() > 0)
                return nameList;
            try {
                nameList = RepositoryItemFacade.getNewInstance().loadRepositoryBfmtAttrCRMinList(repositoryId, true);
                if (nameList != null && nameList.size() > 0) {
                    mCache.put(BFMT_ATTR_NAME_LIST_MIN_PREFIX + "_" + repositoryId.toString(), nameList);
                } else
                    nameList = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return nameList;    		
    	}
    }

	/**
	 * Required attributes are loaded through ProfileFacade by profile id under
	 * lockProfileReqAttrObj.
	 */
	private static ArrayList<BformatAttr> loadRequiredAttrList(Long profileId, Bsession bsession) {
    	synchronized (lockProfileReqAttrObj) {
    		ArrayList<BformatAttr> nameList = null;
            nameList = (ArrayList<BformatAttr>) mCache.get(PROFILE_REQUIRED_ATTR_PREFIX + "_" + profileId.toString());
            if (nameList != null && nameList.size() > 0)
                return nameList;
            try {
                nameList = ProfileFacade.getNewInstance().loadRequiredAttrList(profileId);
                if (nameList != null && nameList.size() > 0) {
                    mCache.put(PROFILE_REQUIRED_ATTR_PREFIX + "_" + profileId.toString(), nameList);
                } else
                    nameList = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return nameList;    		
    	}
    }
    
    /**
     * Loads the pre-save rule mappings through RuleFacade under lockRepoPreSaveRuleListObj.
     */
    private static ArrayList<BruleMapping> loadRepoPreSaveRuleList(Long repositoryId, Bsession bsession) {
    	synchronized (lockRepoPreSaveRuleListObj) {
    		ArrayList<BruleMapping> aList = null;
    		aList = (ArrayList<BruleMapping>) mCache.get(REPO_PRESAVERULE_PREFIX + "_" + repositoryId.toString());
            if (aList != null && aList.size() > 0)
                return aList;
            try {
                List<BruleMapping> thisList = RuleFacade.getInstance().getPreSaveRuleMappingListByRepoId(repositoryId, bsession);
                if(thisList != null && thisList.size() > 0)
                {
                	// The facade's list is copied into a new ArrayList before caching, so the
                	// stored value matches the ArrayList cast in getRepoPreSaveRuleList.
                	aList = new ArrayList<BruleMapping>();
                	aList.addAll(thisList);
                    mCache.put(REPO_PRESAVERULE_PREFIX + "_" + repositoryId.toString(), aList);
                } else
                	aList = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return aList;
    	}
    }
    
    /**
     * Treats special function indicator values 31 and 25 as taxonomy dynamic associations; a null
     * indicator or any other value counts as non-taxonomy.
     */
    private static boolean isTaxonomyDynAssoc(BformatAttr fa) {
    	boolean retVal = false;
    	if(fa.getSpecialFunctionInd() != null
    			&& (fa.getSpecialFunctionInd().longValue() == 31L
    				|| fa.getSpecialFunctionInd().longValue() == 25L)) {
    		retVal = true;
    	}
    	return retVal;
    }
    
    
    /**
     * Builds, for one profile, a map from dynamic association id to a code-to-dependent-attribute
     * map, covering every non-taxonomy control attribute in the list. Code set inheritance is
     * applied when the association enables it, and the whole map is cached under DANT + profile
     * id.
     */
    private static HashMap<Long, HashMap<String, ArrayList<String>>> loadNonTaxonomyDynamicAssocMap(Long profileId,
    		ArrayList<BformatAttr> dynControlFmtAttrList, Bsession bsession) {
    	synchronized (lockNonTaxonomyDynamicAssocMapObj) {
    		// STRUCTURE:  DYN ASSOC ID -> CONTROL CODESETDETAIL CODE -> DEPENDENT FORMAT ATTR KEYS ("F_" + FORMAT ATTR ID)
    		// with inheritance, child codes also get the keys mapped to their parent codes
    		HashMap<Long, HashMap<String, ArrayList<String>>> dynamicAssocMap = null;
            // Checked again under the lock, so a map built by another thread while this one waited
            // is returned as it is.
            dynamicAssocMap =  (HashMap<Long, HashMap<String, ArrayList<String>>>) mCache.get(DYN_ASSOC_NON_TAXONOMY_MAP_PREFIX + profileId.toString() );
            if (dynamicAssocMap != null && dynamicAssocMap.size() > 0)
                return dynamicAssocMap;
            try {
                if (dynControlFmtAttrList != null && dynControlFmtAttrList.size() > 0) {
					dynamicAssocMap = new HashMap<Long, HashMap<String, ArrayList<String>>>();
					Iterator<BformatAttr> faIter = dynControlFmtAttrList.iterator();
					BformatAttr fa = null;
					while(faIter.hasNext())
					{
						fa = faIter.next();
	                	// skip this if it's a taxonomy dynamic association
						if(!isTaxonomyDynAssoc(fa)) {
							// getDynAssocLimited fetches the association; one that is null or has
							// no attribute maps is skipped and gets no entry.
							BdynAssoc da = ProfileFacade.getNewInstance().getDynAssocLimited(fa.getBdynAssoc().getDynAssocId(), bsession);
		                    if(da != null && da.getBdynAssocAttrMaps() != null) {
								HashMap<String, ArrayList<String>> thisDAMap = new HashMap<String, ArrayList<String>>();
								Iterator<BdynAssocAttrMap> iter = da.getBdynAssocAttrMaps().iterator();
								while (iter.hasNext()) {
									BdynAssocAttrMap daam = iter.next();
									// check to find if key exists
									ArrayList<String> thisList = thisDAMap.get(daam.getCodeSetDetailCode());
									if(thisList == null)
										thisList = new ArrayList<String>();
									
									// Example: the pairs (A, attr 10), (A, attr 11) and (B, attr
									// 12) build {A: [F_10, F_11], B: [F_12]}. The list of a code
									// already present is appended to and put back.
									thisList.add("F_" + daam.getBformatAttr().getFormatAttrId().intValue());
									thisDAMap.put(daam.getCodeSetDetailCode(), thisList);
								}
		                    	// now handle if code set inheritance used -- this is to make sure that child codes
								// get associated with the parent code. (eg. Apparel->Menswear->Suits both map to Menswear group, which maps to Clothing)
								if (da.getInheritInd() != null && da.getInheritInd().intValue() == 1) {

									// Timing and size of the code set load are logged at INFO.
									long startTime = System.currentTimeMillis();
									logger.info(" == Start getCustomCodeSetDetailMap name = " + da.getBcodeSet().getName());
									// getCodeSetDetailHash may take lockCodeSetDetailHashObj while
									// this method holds its own lock, so the locks are taken in
									// the order dynamic-association lock first, code set lock
									// second.
									OrderedHashMap<String, BcodeSetDetail> codeSetMap = getCodeSetDetailHash(da.getBcodeSet().getCodeSetId(), bsession);
									logger.info("  == End getCustomCodeSetDetailMap name = " + da.getBcodeSet().getName()
											+ " PTime = " + (System.currentTimeMillis() - startTime));
		
									if (codeSetMap != null) {
										logger.info("  == End getCustomCodeSetDetailMap name = " + da.getBcodeSet().getName()
											+ " size = " + codeSetMap.size());
										Iterator<String> csmIter = codeSetMap.keySet().iterator();
										String csdCode = null;
										while (csmIter.hasNext()) {
											csdCode = csmIter.next();
											// check if parent has association
											ArrayList<String> thisList = thisDAMap.get(csdCode);
											if(thisList == null)
												thisList = new ArrayList<String>();
											// Ancestors come root first and exclude the code
											// itself; each ancestor's list is appended to this
											// code's list.
											ArrayList<BcodeSetDetail> parentCodeSetDetailList = getCodeSetDetailParentList(da.getBcodeSet().getCodeSetId(), csdCode, codeSetMap);
											if(parentCodeSetDetailList != null) {
												BcodeSetDetail csdParent;
												String parentCode;
												if(parentCodeSetDetailList != null && parentCodeSetDetailList.size() > 0) {
													Iterator<BcodeSetDetail> pcsdIter = parentCodeSetDetailList.iterator();
													while(pcsdIter.hasNext()) {
														csdParent = pcsdIter.next();
														parentCode = csdParent.getCode();
														ArrayList<String> aList = thisDAMap.get(parentCode);
														if(aList != null) {
															// Example: code C with parent A, where A maps to
															// [F_10, F_11] and C has no list, gives C: [F_10,
															// F_11]; if C already had [F_13], it becomes [F_13,
															// F_10, F_11]. A parent visited earlier in this loop
															// may already have been extended with its own
															// ancestors' keys, and the child copies those too.
															thisList.addAll(aList);
														}
													}
													// A code with no mapped ancestors and no list of its
													// own is not added.
													if(thisList != null && thisList.size() > 0)
														thisDAMap.put(csdCode, thisList); // just put for this Code if parent exists
												} // end if parent exists for this code  
											}
										} // end while csm iter
									}
		                        }
		                    	// Stored even when thisDAMap is empty, so the association still
		                    	// appears in the result.
		                    	dynamicAssocMap.put(da.getDynAssocId(), thisDAMap);
		                    }
						} // end if !isTaxonomyDynAssoc(fa)						
					} // end while faiter                   
               
                    // Only a non-empty result is cached; otherwise null is returned and the next
                    // call builds the map again.
                    if (dynamicAssocMap != null && dynamicAssocMap.size() > 0)
                        mCache.put(DYN_ASSOC_NON_TAXONOMY_MAP_PREFIX +
                                profileId.toString(), dynamicAssocMap);
                    else
                        dynamicAssocMap = null;
                } // end if fa list exists
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return dynamicAssocMap;
    		
    	}
    }

    /**
     * Builds the code-to-dependent-attribute map for one control attribute's dynamic association
     * and caches it under DA + profile id + "_" + attribute id. It uses the same steps as the
     * per-association part of loadNonTaxonomyDynamicAssocMap, without the taxonomy check.
     */
    private static HashMap<String, ArrayList<String>> loadDynamicAssocMap(Long profileId, BformatAttr dynControlFmtAttr, Bsession bsession) {
        synchronized (lockDynamicAssocMapObj) {
            HashMap<String, ArrayList<String>> dynamicAssocMap = null;
            dynamicAssocMap = (HashMap<String, ArrayList<String>>) mCache.get(DYN_ASSOC_MAP_PREFIX + profileId.toString() + "_" + dynControlFmtAttr.getFormatAttrId().toString());
            if (dynamicAssocMap != null && dynamicAssocMap.size() > 0)
                return dynamicAssocMap;
            try {
                BdynAssoc da = ProfileFacade.getNewInstance().getDynAssocLimited(dynControlFmtAttr.getBdynAssoc().getDynAssocId(), bsession);
                // An association that is null or has no attribute maps leaves dynamicAssocMap
                // null, and nothing is cached.
                if (da != null && da.getBdynAssocAttrMaps() != null) {
                    dynamicAssocMap = new HashMap<String, ArrayList<String>>();
                    Iterator<BdynAssocAttrMap> iter = da.getBdynAssocAttrMaps().iterator();
                    while (iter.hasNext()) {
                        BdynAssocAttrMap daam = iter.next();

                        // check to find if key exists
                        ArrayList<String> thisList = dynamicAssocMap.get(daam.getCodeSetDetailCode());
						if (thisList == null)
							thisList = new ArrayList<String>();

						thisList.add("F_"
									+ daam.getBformatAttr().getFormatAttrId().intValue());
						dynamicAssocMap.put(daam.getCodeSetDetailCode(), thisList);                        
                    } // end while iter
                    // now handle if code set inheritance used -- this is to make sure that child codes
					// get associated with the parent code. (eg. Apparel->Menswear->Suits both map to Menswear group, which maps to Clothing)
					if (da.getInheritInd() != null && da.getInheritInd().intValue() == 1) {

						long startTime = System.currentTimeMillis();
						logger.info("  Start getCustomCodeSetDetailMap name = "
								+ da.getBcodeSet().getName());
						// Here too the code set lock can be taken while lockDynamicAssocMapObj is
						// held.
						OrderedHashMap<String, BcodeSetDetail> codeSetMap = getCodeSetDetailHash(da.getBcodeSet().getCodeSetId(), bsession);
						logger.info("  End getCustomCodeSetDetailMap name = " + da.getBcodeSet().getName()
							+ " PTime = " + (System.currentTimeMillis() - startTime));

						if (codeSetMap != null) {
							logger.info("  End getCustomCodeSetDetailMap name = " + da.getBcodeSet().getName()
									+ " size = " + codeSetMap.size());
							Iterator<String> csmIter = codeSetMap.keySet().iterator();
							String csdCode = null;
							while (csmIter.hasNext()) {
								csdCode = csmIter.next();
								// check if parent has association
								ArrayList<String> thisList = dynamicAssocMap.get(csdCode);
								if(thisList == null)
									thisList = new ArrayList<String>();
								ArrayList<BcodeSetDetail> parentCodeSetDetailList = getCodeSetDetailParentList(da.getBcodeSet().getCodeSetId(),
									csdCode, codeSetMap);
								if(parentCodeSetDetailList != null) {
									BcodeSetDetail csdParent;
									String parentCode;
									if(parentCodeSetDetailList != null && parentCodeSetDetailList.size() > 0) {
										Iterator<BcodeSetDetail> pcsdIter = parentCodeSetDetailList.iterator();
										while(pcsdIter.hasNext()) {
											csdParent = pcsdIter.next();
											parentCode = csdParent.getCode();
											ArrayList<String> aList = dynamicAssocMap.get(parentCode);
											if(aList != null) {
												thisList.addAll(aList);
											}
										}
										if(thisList != null && thisList.size() > 0)
											dynamicAssocMap.put(csdCode, thisList); // just put for this Code if parent exists
									} // end if parent exists for this code  
								}
							} // end while csm iter
						}
					}
					// A map left empty is not cached and becomes null.
					if (dynamicAssocMap != null && dynamicAssocMap.size() > 0)
						mCache.put(DYN_ASSOC_MAP_PREFIX + profileId.toString() + "_" + dynControlFmtAttr.getFormatAttrId().toString(),
								dynamicAssocMap);
					else
						dynamicAssocMap = null;
                } // end if bDynAssocAttrMaps != null

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return dynamicAssocMap;
        }
    }
    
    /*
     * returns the ancestors of the passed codeset code, root first
     */
    private static ArrayList<BcodeSetDetail> getCodeSetDetailParentList(Long codeSetId, String controlValue,
    		OrderedHashMap<String, BcodeSetDetail> codeSetMap)
            throws Exception {
        // Example: C (parent B), B (parent A) and A (no parent) give [A, B] for C. A code missing
        // from the map, or one with no parent, gives an empty list rather than null.
        ArrayList<BcodeSetDetail> retList = new ArrayList<BcodeSetDetail>();
        if (codeSetMap != null) {
            // get CodeSetDetailobject from the map for currently selected code
            BcodeSetDetail csd = codeSetMap.get(controlValue);
            // now walk up the parents all the way to root
            if (csd != null) {
                String curCode = csd.getParentCode();
                BcodeSetDetail thisCsdo = null;
				// The walk stops on a null or empty parent code or on a parent that is missing
				// from the map.
				while (curCode != null && !curCode.equals("")) {
					thisCsdo = codeSetMap.get(curCode);
					if (thisCsdo != null) {
						csd = thisCsdo;
						// Insert at the front so the root ends up first
						retList.add(0, csd);
						// It also stops at a record whose parent code equals its own code,
						// ignoring case, which marks the root.
						if (csd.getParentCode() == null
								|| (curCode.equalsIgnoreCase(csd.getParentCode())))
							curCode = null; //reached the top
						else
							curCode = csd.getParentCode();
					} else {
						curCode = null; // exit
					}
				}
            }
        }
        return retList;
    }

    /**
     * Sequence maps per dynamic association under DSQ + id; a null or empty entry goes to the
     * locked loader.
     */
    public static HashMap<String, HashMap<String, Long>> getDaamSequenceMap(Long dynAssocId, Bsession bsession) {
        HashMap<String, HashMap<String, Long>> retMap = null;
        if (!mEnableCache)
            return null;
        try {
            if (dynAssocId != null) {
                retMap = (HashMap<String, HashMap<String, Long>>) mCache.get(DAAM_SEQ_MAP_PREFIX + dynAssocId.toString());
                if (retMap == null || retMap.size() <= 0)
                    retMap = loadDaamSequenceMap(dynAssocId, bsession);
            }
        } catch (Exception ex) {
        }
        return retMap;
    }

    /**
     * Checks the cache again under lockDAAMObj, loads through profileFacade and stores only a
     * non-empty map.
     */
    private static HashMap<String, HashMap<String, Long>> loadDaamSequenceMap(Long dynAssocId, Bsession bsession) {
        synchronized (lockDAAMObj) {
        	HashMap<String, HashMap<String, Long>> daamSeqMap = null;
            daamSeqMap = (HashMap<String, HashMap<String, Long>>) mCache.get(DAAM_SEQ_MAP_PREFIX + dynAssocId.toString());
            if (daamSeqMap != null && daamSeqMap.size() > 0)
                return daamSeqMap;

            try {
                daamSeqMap = profileFacade.loadDaamSequenceMap(dynAssocId, bsession);
                if (daamSeqMap != null && daamSeqMap.size() > 0)
                    mCache.put(DAAM_SEQ_MAP_PREFIX + dynAssocId.toString(), daamSeqMap);
                else
                    daamSeqMap = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return daamSeqMap;
        }
    }


    /**
     * Drops the custom detail map, the auto-create list, the level list and the BcodeSet property
     * list for the code set, and asks ProfileFacade to drop its own copy. It then clears the
     * dynamic association maps of every control attribute that uses the code set.
     */
    public static void clearCodeSetCache(Long codeSetId, Bsession bsession) {
        removeCustomCodeSetDetailMap(codeSetId);
        removeCodeSetAutoCreatesList(codeSetId);
        removeCodeSetLevelList(codeSetId);
        removePropertyList(codeSetId, "BcodeSet");
        ProfileFacade.getInstance().removeFromCodeSetCache(codeSetId);
        clearDynamicAssocMapByCodeSet(codeSetId, bsession);
    }

    /**
     * Refreshes one detail in the cached custom map instead of dropping the map. The detail is
     * read from the database and, if the map is cached and non-empty, is put under its current
     * code; ProfileFacade then updates its own cache with the old code to remove.
     */
    public static void updateCodeSetCache(Long codeSetId, Long codeSetDetailId, String oldCodeToRemove, Bsession bsession) {
        synchronized (lockCustomCodeSetDetailObj) {
            try {
                CustomCodeSetDetailObject customCodeSetDetail = profileFacade.getCustomCodeSetDetailFromDB(codeSetDetailId, bsession);
                // A detail or code that can't be read ends the update without touching either
                // cache.
                if (customCodeSetDetail == null || customCodeSetDetail.getCodeSetDetail() == null
                        || customCodeSetDetail.getCodeSetDetail().getCode() == null)
                    return;

                HashMap<String, CustomCodeSetDetailObject> customCodeSetDetailMap = null;
                customCodeSetDetailMap = (HashMap<String, CustomCodeSetDetailObject>) mCache.get(CUSTOMER_CODE_SET_DETAIL_MAP_PREFIX +
                        "_" + codeSetId.toString());
                // A map that is not cached, or is empty, is left alone; the next
                // getCustomCodeSetDetailMap loads a full map.
                if (customCodeSetDetailMap != null && customCodeSetDetailMap.size() > 0) {
                    customCodeSetDetailMap.put(customCodeSetDetail.getCodeSetDetail().getCode(), customCodeSetDetail);
                    mCache.put(CUSTOMER_CODE_SET_DETAIL_MAP_PREFIX +
                            "_" + codeSetId.toString(), customCodeSetDetailMap);
                }

                // The lock is still held while ProfileFacade updates its cache.
                ProfileFacade.getInstance().updateCodeSetCache(customCodeSetDetail.getCodeSetDetail(), oldCodeToRemove);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * For each control attribute that uses the code set, removes that profile's dynamic
     * association map and the matching code set subset entries. Exceptions are printed and end the
     * loop.
     */
    public static void clearDynamicAssocMapByCodeSet(Long codeSetId, Bsession bsession) {
        try {
            List<BformatAttr> dynCtrlAttrList = ProfileFacade.getInstance().getDynControlAttrListByCodeSetId(codeSetId, bsession);
            if (dynCtrlAttrList != null && dynCtrlAttrList.size() > 0) {
                Iterator<BformatAttr> iterator = dynCtrlAttrList.iterator();
                BformatAttr fmtAttr = null;
                while (iterator.hasNext()) {
                    fmtAttr = iterator.next();
                    removeDynamicAssocMap(fmtAttr.getBprofile().getProfileId(), fmtAttr.getFormatAttrId());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * The prefix AG + profile id matches "AG5_U3" and "AG5_G7"; AGASF and AGAMASF keys have a
     * letter after AG, so they don't match and stay.
     */
    public static void removeAssocGroupList(Long profileId) {
        logger.severe("removeAssocGroupList for profileId: " + profileId);
        if (mEnableCache) {
            if (profileId != null) {
                try {
                    Iterator<?> it = mCache.keySet().iterator();
                    String key = null;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        if (key.startsWith(ASSOC_GROUP_PREFIX + profileId.toString()))
                            mCache.remove(key);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Removes the single-group entry written by putAttrGroup.
     */
    public static void removeAttrGroup(Long attrGroupId) {
        logger.severe("removeAttrGroup for profileId: " + attrGroupId);
        if (mEnableCache) {
            if (attrGroupId != null) {
                try {
                    String key = ONE_ATTR_GROUP_PREFIX + attrGroupId.toString();
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The prefix AT + profile id removes every token's entry; ATASF, ATB and the other keys
     * starting with AT have a letter after it, so they don't match.
     */
    public static void removeAttrGroupList(Long profileId) {
        logger.severe("removeAttrGroupList for profileId: " + profileId);
        if (mEnableCache) {
            if (profileId != null) {
                try {
                    Iterator<?> it = mCache.keySet().iterator();
                    String key = null;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        if (key.startsWith(ATTR_GROUP_PREFIX + profileId.toString()))
                            mCache.remove(key);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Removes the single-tab entry written by putAttrTab.
     */
    public static void removeAttrTab(Long attrTabId) {
        logger.severe("removeAttrTab for attrTabId: " + attrTabId);
        if (mEnableCache) {
            if (attrTabId != null) {
                try {
                    String key = ONE_ATTR_TAB_PREFIX + attrTabId.toString();
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The tab list has one key per profile, so no scan is needed.
     */
    public static void removeAttrTabList(Long profileId) {
        logger.severe("removeAttrTabList for profileId: " + profileId);
        if (mEnableCache) {
            if (profileId != null) {
                try {
                    String key = ATTR_TAB_PREFIX + profileId.toString();
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Only the hash is removed; the LANGD default entry stays until putLanguageHash replaces it.
     */
    public static void removeLanguageHash() {
        logger.severe("removeLanguageHash ");
        if (!mEnableCache)
            return;
        try {
            String key = LANGUAGE_HASH_PREFIX;
            mCache.remove(key);
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the auto-create list; clearCodeSetCache calls this method.
     */
    public static void removeCodeSetAutoCreatesList(Long codeSetId) {
        logger.severe("removeCodeSetAutoCreatesList for codeSetId: " + codeSetId);
        if (mEnableCache) {
            if (codeSetId != null) {
                try {
                    String key = CS_AUTO_CREATES_LIST_PREFIX + codeSetId.toString();
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Edits the cached detail hash in place: the old code is removed first so a renamed code
     * leaves no stale entry, then the detail is put under its current code. Example: renaming RED
     * to CRIMSON removes RED and adds CRIMSON.
     */
    public static void updateCodeSetDetailHash(BcodeSetDetail csd, String oldCodeToRemove) {
        if (mEnableCache) {
            if (csd.getBcodeSet() != null && csd.getBcodeSet().getCodeSetId() != null
            	&& csd.getCode() != null) {
                try {
                    String key = CS_DETAIL_HASH_PREFIX + csd.getBcodeSet().getCodeSetId().toString();
                    OrderedHashMap<String, BcodeSetDetail> codeSetDetailMap =
                    	(OrderedHashMap<String, BcodeSetDetail>)mCache.get(key);
                    // A hash that is not cached is left alone; the next getCodeSetDetailHash loads
                    // it with the change.
                    if(codeSetDetailMap != null) {
                    	if(oldCodeToRemove != null)
                    		codeSetDetailMap.remove(oldCodeToRemove);
                    	codeSetDetailMap.put(csd.getCode(), csd);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Removes the CSDH detail hash so the next getCodeSetDetailHash reloads it.
     */
    public static void removeCodeSetDetailHash(Long codeSetId) {
        logger.severe("removeCodeSetDetailHash for codeSetId: " + codeSetId);
        if (mEnableCache) {
            if (codeSetId != null) {
                try {
                    String key = CS_DETAIL_HASH_PREFIX + codeSetId.toString();
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Removes the level list; clearCodeSetCache calls this method.
     */
    public static void removeCodeSetLevelList(Long codeSetId) {
        logger.severe("removeCodeSetLevelList for codeSetId: " + codeSetId);
        if (mEnableCache) {
            if (codeSetId != null) {
                try {
                    String key = CS_LEVEL_LIST_PREFIX + codeSetId.toString();
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Prefix scan over FAI + profile id removes every token's entry.
     */
    public static void removeFormatAttrIndustryList(Long profileId) {
        logger.severe("removeFormatAttrIndustryList for profileId: " + profileId);
        if (mEnableCache) {
            if (profileId != null) {
                try {
                    Iterator<?> it = mCache.keySet().iterator();
                    String key = null;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        if (key.startsWith(FMT_ATTR_INDUSTRY_PREFIX + profileId.toString()))
                            mCache.remove(key);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Matches MISM keys ending with the repository id, which covers every token variant because
     * the id is the last part of the key.
     */
    public static void removeItemSecurityMap(Long repoId) {
        logger.severe("removeItemSecurityMap for repoId: " + repoId);
        if (mEnableCache) {
            if (repoId != null) {
                try {
                    Iterator<?> it = mCache.keySet().iterator();
                    String key = null;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        if (key.startsWith(MASTER_ITEM_SECURITY_MAP_PREFIX)
                        	&& key.endsWith(repoId.toString()))
                            mCache.remove(key);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The repository's link relationship list has one key, so no scan is needed.
     */
    public static void removeLinkRelationshipList(Long repositoryId) {
        logger.severe("removeLinkRelationshipList for repoId: " + repositoryId);
        if (mEnableCache) {
            if (repositoryId != null) {
                try {
                    String key = LR_LIST_PREFIX + repositoryId.toString();
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }
    
    /**
     * Removes PR + id keys for every token, plus the PRNBFA variant map for the profile.
     */
    public static void removeProfile(Long profileId) {
        logger.severe("removeProfile for profileId: " + profileId);
        if (mEnableCache) {
            if (profileId != null) {
                try {
                    Iterator<?> it = mCache.keySet().iterator();
                    String key = null;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        if (key.startsWith(PROFILE_PREFIX + profileId.toString()))
                            mCache.remove(key);
	                    else
                        if (key.startsWith(PROFILE_FA_NAME_BFA_PREFIX + profileId.toString()))
	                        mCache.remove(key);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The exact key requires the same type string that putPropertyList received.
     */
    public static void removePropertyList(Long objId, String objType) {
    	logger.severe("removePropertyList for objId: " + objId + ", objType: " + objType);
        if (mEnableCache) {
            if (objId != null && objType != null) {
            	try {
                    String key = PROPERTY_PREFIX + objId.toString()
                            + divider + objType;
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Matches RFAM + repository id, so every filter-id suffix variant of the mapping list is
     * removed.
     */
    public static void removeRepositoryFmtAttrMappingList(Long repoId) {
        logger.severe("removeRepositoryFmtAttrMappingList for repoId: " + repoId);
        if (mEnableCache) {
            if (repoId != null) {
                try {
                    Iterator<?> it = mCache.keySet().iterator();
                    String key = null;
                    while (it.hasNext()) {
                        key = (String) it.next();
                        if (key.startsWith(REPOSITORY_FMT_ATTR_MAPPING_PREFIX + repoId.toString()))
                            mCache.remove(key);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Removes only the user record; groups, login and permissions have their own remove methods or
     * none.
     */
    public static void removeUser(Long userId) {
        logger.severe("removeUser for userId: " + userId);
        if (mEnableCache) {
            if (userId != null) {
                try {
                    String key = USER_PREFIX + divider + "Buser" + userId.toString();
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void removeUserGroups(Long userId) {
        logger.severe("removeUserGroups for userId: " + userId);
        if (mEnableCache) {
            if (userId != null) {
                try {
                    String key = USER_GROUPS_PREFIX + divider + "Buser" + userId.toString();
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Removes the UL login entry for the user.
     */
    public static void removeUserLogin(Long userId) {
        logger.severe("removeUserLogin for userId: " + userId);
        if (mEnableCache) {
            if (userId != null) {
                try {
                    String key = LOGIN_PREFIX + divider + "Buser" + userId.toString();
                    mCache.remove(key);
                } catch (Exception ex) {
                }
            }
        }
    }

    /*
     * export/import template cache
     */

    public static BpubContext getExportTemplate(Long userId, Long templateId, Bsession bsession) {
        // Two-level lookup: tmpltCache holds one HashMap per template id (EXTMPLT + id), keyed by
        // a token computed against BpubContext permissions. The ExportTemplateCacheObject found
        // there holds the template and its related data.
        BpubContext obj = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null && templateId != null) {
                String idToUse = getUserIdOrGroupId(userId, "BpubContext", templateId);
                HashMap<String, ExportTemplateCacheObject> templateObjHash = 
                    	(HashMap<String, ExportTemplateCacheObject>) tmpltCache.get(EXPORT_TEMPLATE_PREFIX + templateId.toString());
                // A missing hash or holder leaves null; there is no loader.
                if(templateObjHash != null) {
                	ExportTemplateCacheObject templateObj = templateObjHash.get(idToUse);
                	if(templateObj != null)
                		obj = templateObj.getTemplate();
                }
            }
        } catch (Exception ex) {
        }
        return obj;
    }
    
    /**
     * Import template objects for a pub context share the export holder, with the same EXTMPLT key
     * and token, and are read from the holder's import slot.
     */
    public static ImportTemplateCacheObject getImportTemplateObj(Long userId, Long templateId, Bsession bsession) {
    	ImportTemplateCacheObject obj = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null && templateId != null) {
                String idToUse = getUserIdOrGroupId(userId, "BpubContext", templateId);
                HashMap<String, ExportTemplateCacheObject> templateObjHash = 
                    	(HashMap<String, ExportTemplateCacheObject>) tmpltCache.get(EXPORT_TEMPLATE_PREFIX + templateId.toString());
                if(templateObjHash != null) {
                	ExportTemplateCacheObject templateObj = templateObjHash.get(idToUse);
                	if(templateObj != null)
                		obj = templateObj.getImportTemplateObj();
                }
            }
        } catch (Exception ex) {
        }
        return obj;
    }

    /**
     * Creates the per-template hash and the token's holder on first use, then fills the holder's
     * import slot.
     */
    public static void putImportTemplateObj(Long userId, ImportTemplateCacheObject obj) {
        if (obj != null) {
            if (mEnableCache) {
            	String idToUse = getUserIdOrGroupId(userId, "BpubContext", obj.getPubContextId());
            	HashMap<String, ExportTemplateCacheObject> templateObjHash = 
                	(HashMap<String, ExportTemplateCacheObject>) tmpltCache.get(EXPORT_TEMPLATE_PREFIX + obj.getPubContextId().toString());
            	// A new hash is put into tmpltCache before it is filled; the holder added
            	// afterwards goes into the instance fetched from the cache, with no second put.
            	if(templateObjHash == null) {
            		templateObjHash = new HashMap<String, ExportTemplateCacheObject>();
            		tmpltCache.put(EXPORT_TEMPLATE_PREFIX + obj.getPubContextId().toString(), templateObjHash);
            	}
                ExportTemplateCacheObject templateObj = templateObjHash.get(idToUse);
                if(templateObj == null) {
                	templateObj = new ExportTemplateCacheObject();
                	templateObjHash.put(idToUse, templateObj);
                }
                templateObj.setImportTemplateObj(obj);
            }
        }
    }

    /**
     * Same creation path as putImportTemplateObj, filling the template slot; the other slots of an
     * existing holder are kept.
     */
    public static void putExportTemplate(Long userId, BpubContext obj) {
        if (obj != null) {
            if (mEnableCache) {
            	String idToUse = getUserIdOrGroupId(userId, "BpubContext", obj.getPubContextId());
            	HashMap<String, ExportTemplateCacheObject> templateObjHash = 
                	(HashMap<String, ExportTemplateCacheObject>) tmpltCache.get(EXPORT_TEMPLATE_PREFIX + obj.getPubContextId().toString());
            	if(templateObjHash == null) {
            		templateObjHash = new HashMap<String, ExportTemplateCacheObject>();
            		tmpltCache.put(EXPORT_TEMPLATE_PREFIX + obj.getPubContextId().toString(), templateObjHash);
            	}
                ExportTemplateCacheObject templateObj = templateObjHash.get(idToUse);
                if(templateObj == null) {
                	templateObj = new ExportTemplateCacheObject();
                	templateObjHash.put(idToUse, templateObj);
                }
                templateObj.setTemplate(obj);
            }
        }
    }

    /**
     * Returns the root node stored for this token and repository type indicator, or null.
     */
    public static PubRepLinkrelNode getExportRootNode(Long userId, Long templateId, Long userRepoTypeInd, Bsession bsession) {
        PubRepLinkrelNode obj = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null && templateId != null) {
            	// A null repository type indicator is treated as 0, so null and 0 read and write
            	// the same slot.
            	if(userRepoTypeInd == null) userRepoTypeInd = new Long(0);
                String idToUse = getUserIdOrGroupId(userId, "BpubContext", templateId);
                HashMap<String, ExportTemplateCacheObject> templateObjHash = 
                	(HashMap<String, ExportTemplateCacheObject>) tmpltCache.get(EXPORT_TEMPLATE_PREFIX + templateId.toString());
                if(templateObjHash != null) {
                	ExportTemplateCacheObject templateObj = templateObjHash.get(idToUse);
                	if(templateObj != null)
                		obj = templateObj.getRootNode(userRepoTypeInd);
                }
            }
        } catch (Exception ex) {
        }
        return obj;
    }

    /**
     * Stores the root node per indicator in the token's holder, creating the hash and the holder
     * on first use.
     */
    public static void putExportRootNode(Long userId, Long templateId, Long userRepoTypeInd, PubRepLinkrelNode obj) {
        if (obj != null) {
            if (mEnableCache) {
            	if(userRepoTypeInd == null) userRepoTypeInd = new Long(0);
            	String idToUse = getUserIdOrGroupId(userId, "BpubContext", templateId);
            	HashMap<String, ExportTemplateCacheObject> templateObjHash = 
                	(HashMap<String, ExportTemplateCacheObject>) tmpltCache.get(EXPORT_TEMPLATE_PREFIX + templateId.toString());
            	if(templateObjHash == null) {
            		templateObjHash = new HashMap<String, ExportTemplateCacheObject>();
            		tmpltCache.put(EXPORT_TEMPLATE_PREFIX + templateId.toString(), templateObjHash);
            	}
                ExportTemplateCacheObject templateObj = templateObjHash.get(idToUse);
                if(templateObj == null) {
                	templateObj = new ExportTemplateCacheObject();
                	templateObjHash.put(idToUse, templateObj);
                }
                templateObj.setRootNode(userRepoTypeInd, obj);
            }
        }
    }

    /**
     * Reads the link-relationship info hash for the indicator, with null treated as 0, as in
     * getExportRootNode.
     */
    public static HashMap<String, PubRepLinkrelInfoObj> getExportLinkRelInfoHash(Long userId, Long templateId, Long userRepoTypeInd, Bsession bsession) {
		HashMap<String, PubRepLinkrelInfoObj> obj = null;
        if (!mEnableCache)
            return null;
        try {
            if (userId != null && templateId != null) {
            	if(userRepoTypeInd == null) userRepoTypeInd = new Long(0);
            	String idToUse = getUserIdOrGroupId(userId, "BpubContext", templateId);
            	HashMap<String, ExportTemplateCacheObject> templateObjHash = 
                	(HashMap<String, ExportTemplateCacheObject>) tmpltCache.get(EXPORT_TEMPLATE_PREFIX + templateId.toString());
            	if(templateObjHash != null) {
            		ExportTemplateCacheObject templateObj = templateObjHash.get(idToUse);
            		if(templateObj != null)
            			obj = templateObj.getLinkRelInfoHash(userRepoTypeInd);
            	}
            }
        } catch (Exception ex) {
        }
        return obj;
    }

    /**
     * Writes the link-relationship info hash through the same create-on-first-use path as the
     * other export puts.
     */
    public static void putExportLinkRelInfoHash(Long userId, Long templateId, Long userRepoTypeInd, HashMap<String, PubRepLinkrelInfoObj> obj) {
        if (obj != null) {
            if (mEnableCache) {
            	if(userRepoTypeInd == null) userRepoTypeInd = new Long(0);
            	String idToUse = getUserIdOrGroupId(userId, "BpubContext", templateId);
                HashMap<String, ExportTemplateCacheObject> templateObjHash = 
                	(HashMap<String, ExportTemplateCacheObject>) tmpltCache.get(EXPORT_TEMPLATE_PREFIX + templateId.toString());
            	if(templateObjHash == null) {
            		templateObjHash = new HashMap<String, ExportTemplateCacheObject>();
            		tmpltCache.put(EXPORT_TEMPLATE_PREFIX + templateId.toString(), templateObjHash);
            	}
                ExportTemplateCacheObject templateObj = templateObjHash.get(idToUse);
                if(templateObj == null) {
                	templateObj = new ExportTemplateCacheObject();
                	templateObjHash.put(idToUse, templateObj);
                }
                templateObj.setLinkRelInfoHash(userRepoTypeInd, obj);
            }
        }
    }


    /**
     * Removing the per-template hash drops every token's holder, including import objects stored
     * there by putImportTemplateObj.
     */
    public static void removeExportTemplate(Long templateId) {
        logger.severe("removeExportTemplate for templateId: " + templateId);
        if (mEnableCache) {
            if (templateId != null) {
                try {
                    tmpltCache.remove(EXPORT_TEMPLATE_PREFIX + templateId.toString());
                } catch (Exception ex) {
                }
            }
        }
    }

    public static BimportConfig getImportTemplate(Long templateId, Bsession bsession) {
    	BimportConfig obj = null;
        if (!mEnableCache)
            return null;
        try {
            if (templateId != null) {
            	ImportTemplateCacheObject object = (ImportTemplateCacheObject)
            		tmpltCache.get(IMPORT_TEMPLATE_PREFIX + templateId.toString());
            }
        } catch (Exception ex) {
        }
        return obj;
    }

    /**
     * Import configs live under IMTMPLT + config id in their own holder, separate from the EXTMPLT
     * hashes; the holder is created and stored before setImportConfig fills it.
     */
    public static void putImportTemplate(BimportConfig obj) {
        if (obj != null) {
            if (mEnableCache) {
            	ImportTemplateCacheObject templateObj = (ImportTemplateCacheObject)
		    		tmpltCache.get(IMPORT_TEMPLATE_PREFIX + obj.getImportConfigId().toString());
            	if(templateObj == null) {
            		templateObj = new ImportTemplateCacheObject();
            		tmpltCache.put(IMPORT_TEMPLATE_PREFIX + obj.getImportConfigId().toString(), templateObj);
            	}
            	templateObj.setImportConfig(obj);                
            }
        }    	
    }

    /**
     * Removes the IMTMPLT holder for the config id.
     */
    public static void removeImportTemplate(Long templateId) {
        logger.severe("removeImportTemplate for templateId: " + templateId);
        if (mEnableCache) {
            if (templateId != null) {
                try {
                    tmpltCache.remove(IMPORT_TEMPLATE_PREFIX + templateId.toString());
                } catch (Exception ex) {
                }
            }
        }
    }
}
