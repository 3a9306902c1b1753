package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;

public class CatalogSyncInEngine {
    protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger( "com.mitevan.epim.io" );

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    protected static SecurityFacade securityFacade = SecurityFacade.getNewInstance();
    protected static AdminFacade adminFacade = AdminFacade.getNewInstance();
    protected Bsession bsession;
    protected HashMap<Long, String> priKeyNames = new HashMap<>();
    protected ArrayList<String> nonPriKeyList = new ArrayList<>();

    /**
     * Add the parent data asset Id and name to the itemMap if defined in the job settings
     *
     * @param jobId    The job Id
     * @param itemMap  The item map
     */
    private void addDamLinkParentRepoId( Long jobId, HashMap<String, CustomFormatAttrValue> itemMap )
            throws Exception {
        Long damLinkParentRepoId = SyncInJobSetting.getInstance().getDamLinkParentRepoId( jobId );
        String damLinkRepoIdFname = SyncInJobSetting.getInstance().getDamLinkRepoIdFname( jobId );

        String damLinkParentRepoName = SyncInJobSetting.getInstance().getDamLinkParentRepoName( jobId );
        String damLinkRepoNameFname = SyncInJobSetting.getInstance().getDamLinkRepoNameFname( jobId );

        // The name field is added only together with the id. A configured name without an id is
        // ignored, and the name value may be null.
        if (damLinkParentRepoId != null) {
            // The id is written as its decimal string, e.g. 42 becomes "42".
            CustomFormatAttrValue newCfav = new CustomFormatAttrValue( damLinkRepoIdFname, "" + damLinkParentRepoId.longValue() );
            itemMap.put( damLinkRepoIdFname, newCfav );

            CustomFormatAttrValue newCfav2 = new CustomFormatAttrValue( damLinkRepoNameFname, damLinkParentRepoName );
            itemMap.put( damLinkRepoNameFname, newCfav2 );

        }
    }



    /**
     * Always returns a list, never null. It is empty unless there are pre-save rules and non-key
     * values. PLT_ITEM_ID is never diffed, and each diff holds the incoming value first, then the
     * existing one.
     */
    private static List<RepositoryItemDiff> constructDiffList( HashMap<String, CustomFormatAttrValue> itemMap,
                                                         HashMap<String, String> nonPriKeyValues,
                                                         List<BruleMapping> preSaveRuleList )
        throws Exception {
        // this is called in case we are editing a cat object that will have pre-save rules execute on it
        // so we need to construct the list of RepositoryItemDiff objects and put in on the
        // customRepositoryObject object
        List<RepositoryItemDiff>  diffList = new ArrayList<>();
        if (preSaveRuleList != null && preSaveRuleList.size() > 0 && nonPriKeyValues != null && nonPriKeyValues.size() > 0) {
            Iterator<String> iter = nonPriKeyValues.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!key.equals("PLT_ITEM_ID")) {
                    String thisValue = nonPriKeyValues.get(key);
                    String existingFavValue = "";
                    CustomFormatAttrValue existingFav = itemMap.get(key);
                    if (existingFav != null) {
                        existingFavValue = existingFav.getValue();
                    }
                    if (existingFavValue == null) {
                        existingFavValue = "";
                    }
                    if (thisValue == null) {
                        thisValue = "";
                    }
                    if (!thisValue.equalsIgnoreCase(existingFavValue)) {
                        // there is difference on this attribute - add the diff to the list
                        BformatAttr faObj = CatalogSyncInEngine.fmtAttrManager.getFormatAttrObj(EPIMUtility.trimLanguageExtFromFName(key));
                        RepositoryItemDiff aDiff = new RepositoryItemDiff(key, thisValue, existingFavValue, faObj);
                        diffList.add(aDiff);
                    }
                }
            }
            return diffList;
        } else {
            return diffList;
        }
    }

    private static boolean checkForChangedData(HashMap<String,CustomFormatAttrValue> itemMap, HashMap<String, String> nonPriKeyValues,
                                               String autoSeqColName) throws Exception {
	boolean foundChangedData = false;

        if (nonPriKeyValues != null && nonPriKeyValues.size() > 0) {
            Iterator<String> iter = nonPriKeyValues.keySet().iterator();
            while (!foundChangedData && iter.hasNext()) {
                String key = iter.next();
                // The auto sequence column is excluded, so a sequence value alone never counts as
                // a change. The scan stops at the first difference. A null or empty
                // nonPriKeyValues gives false.
                if (!key.equals("PLT_ITEM_ID") && !key.equals(autoSeqColName)) {
                    String thisValue = nonPriKeyValues.get(key);
                    String existingFavValue = "";
                    CustomFormatAttrValue existingFav = itemMap.get(key);
                    if (existingFav != null) {
                        existingFavValue = existingFav.getValue();
                    }
                    if (existingFavValue == null) {
                        existingFavValue = "";
                    }
                    if (thisValue == null) {
                        thisValue = "";
                    }
                    // Values are compared case-insensitively, and null and missing values both
                    // count as "", so "ABC" against "abc" is not a change.
                    if (!thisValue.equalsIgnoreCase(existingFavValue)) {
                        // there is difference on this attribute - so we want to let the save for the
                        // item happen
                        foundChangedData = true;
                    }
                }
            }
        }

        return foundChangedData;
    }

    /**
     * returnMap is the very map passed in, so rule changes are written into the caller's itemMap
     * as well as returned. Changed attributes overwrite entries of the same key, and new keys are
     * added.
     */
    private HashMap<String, CustomFormatAttrValue> handlePreSaveRules( HashMap<String, CustomFormatAttrValue> itemMap,
                                                                       List<BruleMapping> preSaveRuleList,
                                                                       MasterDetailObject mdo, Session localSession, Connection conn,
                                                                       List<RepositoryItemDiff>  diffList )
            throws Exception {
        HashMap<String, CustomFormatAttrValue> returnMap = itemMap; // if no rules applied, just return the map passed in

        if (preSaveRuleList != null && preSaveRuleList.size() > 0) {
            CustomRepositoryItem preSaveItem = setupItemForPreSaveValidate( mdo, itemMap, diffList );
            EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(bsession);
            HashMap<String,CustomFormatAttrValue> changedAttrMap = validator.validateItemPreSave(preSaveItem, preSaveRuleList, localSession, conn);
            if (changedAttrMap != null && changedAttrMap.size() > 0) {
                // attributes that were altered by the pre-save rule application
                // are in this map, put these in the returnMap
                Iterator<String> iter = changedAttrMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    CustomFormatAttrValue cfav = changedAttrMap.get(key);
                    returnMap.put(key, cfav);
                }
                return returnMap;
            } else {
                // no format attr changes from pre-save rule application
                return returnMap;
            }
        } else {
            // no pre-save rules defined
            return returnMap;
        }
    }

    private static CustomRepositoryItem setupItemForPreSaveValidate( MasterDetailObject mdo,
                                                                     HashMap<String, CustomFormatAttrValue> itemMap,
                                                                     List<RepositoryItemDiff>  diffList )
            throws Exception {
        // mainly, for now, we need to have the diffList defined and the itemMap
        CustomRepositoryItem retItem = new CustomRepositoryItem();
        // mdo and its master repository must be non-null.
        retItem.setMasterDetailObject( mdo );
        retItem.setRepositoryId( mdo.getMasterRepository().getMasterRepositoryId() );
        // The item wraps itemMap itself, so rule validation sees the same map the caller holds.
        retItem.setItemMap( itemMap );
        retItem.setPreSaveDiffList( diffList );
        retItem.setAlreadyHasPreSaveDiffList( true );  // the diff list is already computed

        return retItem;
    }

    /**
     * Keys come from the override map, but values come from the job's default map. A key with no
     * job default maps to null. If either map is null the result is empty.
     */
    private static HashMap<String, String> constructOverrideDefaultValuesMap( Long jobId, HashMap<String, String> attrDefaultOverrideMap)
        throws Exception {
        HashMap<String, String> overrideDefaultValuesMap = new HashMap<>();

        HashMap<String, String> attrDefaultMap = SyncInJobSetting.getInstance().getAttrDefaultMap(jobId);

        if (attrDefaultOverrideMap != null && attrDefaultMap != null) {
            Iterator<String> iter = attrDefaultOverrideMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = attrDefaultMap.get(key);
                overrideDefaultValuesMap.put(key, value);
            }
            return overrideDefaultValuesMap;
        } else {
            return overrideDefaultValuesMap;
        }
    }

    /**
     * Gets the jobUserSession attribute of the CatalogSyncInEngine class
     *
     * @param bsession The current session
     * @param thisJob  The job whose user the session is built for
     * @return The jobUserSession value
     */
    static Bsession getJobUserSession( Bsession bsession, Bjob thisJob )
        throws Exception {

        // try the user cache first, then fall back to the admin facade
        Bsession thisJobUserSession = new Bsession();
        Buser jobUser = DataCacheManager.getUser( thisJob.getUserId() );
        if (jobUser == null) {
            jobUser = adminFacade.getUser( thisJob.getUserId(), false, bsession);
        }
        thisJobUserSession.setBuser( jobUser );
        return thisJobUserSession;
    }

    /**
     * Matches the exact, case-sensitive field name, e.g. format attr id 42 is "F_42".
     */
    private static boolean sequencePriKeyIsMapped( BformatAttr sequencePriKey, ArrayList<String> nonPriKeyList )
            throws Exception {
        boolean found = false;
        String seqFname = "F_" + (sequencePriKey.getFormatAttrId().intValue());
        if (nonPriKeyList != null && nonPriKeyList.size() > 0) {
            Iterator<String> iter = nonPriKeyList.iterator();
            while (iter.hasNext() && !found) {
                String nonPriKeyName = iter.next();
                if (seqFname.equals(nonPriKeyName)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Only the first primary key is checked, first among the non-key names, then among the primary
     * key names. priKeyNames must be non-null, and the repository must have a primary key.
     */
    private static boolean priKeyIsMapped( MasterRepositoryObject masterRepObj, ArrayList<String> nonPriKeyList,
                                           HashMap<Long, String> priKeyNames)
            throws Exception {

        boolean found = false;
        BformatAttr firstPriKey = EPIMUtility.getFirstPrimaryKey(masterRepObj);
        String pkFname = "F_" + (firstPriKey.getFormatAttrId().intValue());
        if (nonPriKeyList != null && nonPriKeyList.size() > 0) {
            Iterator<String> iter = nonPriKeyList.iterator();
            while (iter.hasNext() && !found) {
                String nonPriKeyName = iter.next();
                if (pkFname.equals(nonPriKeyName)) {
                    found = true;
                }
            }
        }
        if (!found) {
            // not among the non primary keys, so look for it among the primary key names
            Iterator<Long> iterP = priKeyNames.keySet().iterator();
            while (iterP.hasNext() && !found) {
                Long pKeyNum = iterP.next();
                String pkName = priKeyNames.get(pKeyNum);
                if (pkFname.equals(pkName)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Checks if user has permission to perform a INSERT on the given repo
     *
     * @param thisJob  The current sync in job
     * @param repo     The repo to check for permissions on
     * @param bsession The current session
     * @return Whether have permissions or not
     */
    private static boolean userHasPermissionToInsert( Bjob thisJob, BmasterRepository repo, Bsession bsession )
            throws Exception {
        // The permission is checked for the job's owner, not for the caller's session, which is
        // only used to load that user. Unlike getJobUserSession, this does not try the user cache.
        boolean retVal = true;
        Bsession userSession = new Bsession();
        Buser thisUser = adminFacade.getUser( thisJob.getUserId(), false, bsession );
        userSession.setBuser( thisUser );
        retVal = securityFacade.havePermission( 64, repo.getMasterRepositoryId(), "BmasterRepository", userSession );
        return retVal;
    }

    /**
     * Changes priKeyNames in place. A primary key is any attribute with a key sequence number
     * above zero. Only keys that are absent and have a mapping default are added, as "F_" plus the
     * format attr id, so keys supplied in the data are left untouched. Any null argument returns
     * priKeyNames unchanged.
     */
    private static HashMap<Long, String> alterPriKeyNamesForDefaults( MasterRepositoryObject repObj,
                                                                      HashMap<Long, String> priKeyNames,
                                                                      HashMap<String, String> attrDefaultMap )
            throws Exception {
        // returns a priKeyNames that; for every primary key which has a default value defined,
        // we do not need a value in the data - if they didn't give us one.
        // If priKeyNames does not have one of these primary keys in it, lets add it now
        if (repObj != null && priKeyNames != null && attrDefaultMap != null) {

            Iterator<BrepositoryFmtAttrMapping> rfamIter = repObj.getRepositoryFmtAttrMappingList().iterator();

            while (rfamIter.hasNext()) {

                BrepositoryFmtAttrMapping rfam = rfamIter.next();
                BformatAttr fa = rfam.getBformatAttr();

                if (fa.getPkeySeqNum() != null && fa.getPkeySeqNum().intValue() > 0) {
                    // it is a primary key - check if it is in the priKeyNames
                    if (!priKeyNames.containsKey(fa.getPkeySeqNum())) {
                        if (rfam.getAttrDefault() != null) {
                            // has an attribute default, we do NOT expect it to be in the values we get, so add it to priKeyNames
                            String fName = "F_" + (fa.getFormatAttrId().intValue());
                            priKeyNames.put(fa.getPkeySeqNum(),fName);
                        }
                    }
                }
            }
            return priKeyNames;
        } else {
            // nothing to alter
            return priKeyNames;
        }
    }

    //this is the default values on the VIEW COLUMN or DEFAULT VALUE from B_REPOSITORY_FMT_ATTR_MAPPING
    private static HashMap<String,String> initializeAttrDefaultValues(Long repositoryId,
                                                                      HashMap<String,String> attrDefaultOverrideMap,
                                                                      Long jobId, Connection conn, Bsession bsession) throws Exception {

        HashMap<String,String> tempMap = new HashMap<String,String>();
        HashMap<String,String> returnMap = new HashMap<String,String>();
        String strValue = "";
        long idValue = 0;

        logger.log(Level.FINE, "Enter - repositoryId: " + repositoryId);


        // The view is the one recorded on the job row, so the first query only returns columns of
        // the job's own view.
        String sql = "SELECT format_attr_id, default_value from B_VIEW_COLUMN WHERE  VIEW_ID = (select view_id from b_job where job_id = "
                + jobId.intValue() + ")";

        PreparedStatement st = conn.prepareStatement(sql);

        ResultSet rs = st.executeQuery();

        while (rs.next()) {
            idValue = rs.getLong(1);
            strValue = rs.getString(2);
            strValue = EPIMUtility.parseDefaultValue(strValue, bsession);

            tempMap.put("F_"+idValue, strValue);
        }

        if (rs!=null)
            rs.close();

        st.close();

        sql = "SELECT format_attr_id, attr_default, default_override_ind from B_REPOSITORY_FMT_ATTR_MAPPING WHERE MASTER_REPOSITORY_ID = "+repositoryId.intValue()+" AND ATTR_DEFAULT is not null";

        st = conn.prepareStatement(sql);

        rs = st.executeQuery();

        long fmtAttrId = 0;
        HashMap<String,String> allAttrsMap = new HashMap<String,String>();

        while (rs.next()) {
            fmtAttrId = rs.getLong(1);
            String attrDefault = rs.getString(2);
            attrDefault = EPIMUtility.parseDefaultValue(attrDefault, bsession);
            long overrideInd = rs.getLong(3);

            allAttrsMap.put("F_"+fmtAttrId, attrDefault);

            // Only an indicator greater than zero marks a default as overriding; zero or a null
            // column (read as 0) does not.
            if (overrideInd>0) {
                attrDefaultOverrideMap.put("F_"+fmtAttrId, attrDefault);
            }
        }

        if (rs!=null)
            rs.close();

        st.close();

        // Repository defaults fill in only where the job's view gives no non-empty default, so a
        // view-column default always wins. With view F_11="Y" and repository F_11="Z" the result
        // is "Y"; with view F_10="" and repository F_10="X" it is "X"; a repository-only F_12="W"
        // gives "W".
        if (allAttrsMap.size()>0) {
            Iterator<String> iter = allAttrsMap.keySet().iterator();

            while (iter.hasNext()) {
                String fName = iter.next();

                String val = tempMap.get(fName);

                if (val==null || val.equals("")) {
                    returnMap.put(fName, allAttrsMap.get(fName));
                }

            }
        }

        // Every view column ends up in the result, even with no default anywhere. A view value of
        // "" with no repository row yields null, so callers may see null values.
        if (tempMap!=null && tempMap.size()>0) {
            Iterator<String> iter = tempMap.keySet().iterator();

            while (iter.hasNext()) {
                String key = iter.next();

                String val = tempMap.get(key);

                if (val==null || val.equals("")) {
                    val = allAttrsMap.get(key);
                }

                returnMap.put(key, val);
            }
        }

        logger.log(Level.FINE, "Exit");
        return returnMap;
    }

    /**
     * Uses the repository's own sequence attribute, else the first mapped attribute that is a
     * sequence generator. The value goes into priKeyValues when the field is one of the primary
     * key names, otherwise into nonPriKeyValues. A supplied non-empty value is kept; only a
     * missing or empty one is generated.
     */
    private static void addSequenceAttribute( HashMap<String, String> priKeyValues, HashMap<String, String> nonPriKeyValues,
                                              HashMap<Long, String> priKeyNames, MasterRepositoryObject masterRepObj, int autoGtinInd,
                                              String pkgInd, String gtinPrefix, int tpId, int csId, boolean isUccnetProfile, Connection conn)
            throws Exception {

        List<BrepositoryFmtAttrMapping> rfamList = masterRepObj.getRepositoryFmtAttrMappingList();
        BformatAttr sequenceFa = masterRepObj.getSequenceFmtAttr();
        boolean found = false;

        if (sequenceFa != null) {
            found = true;
        } else {
            if (rfamList != null && rfamList.size() > 0) {

                Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator();
                while (iter.hasNext() && !found) {

                    BrepositoryFmtAttrMapping rfam = iter.next();
                    BformatAttr bfa = rfam.getBformatAttr();

                    if (EPIMUtility.isSeqGenFormatAttr(bfa)) {
                        found = true;
                        sequenceFa = bfa;
                    }
                }
            }
        }

        if (found && sequenceFa != null) {
            String faToFind = "F_" + (sequenceFa.getFormatAttrId().intValue());
            boolean isPriKey = isAutoSeqAPriKey(priKeyNames, faToFind);
            String seqValue = null;
            if (isPriKey) {
                seqValue = priKeyValues.get(faToFind);
            } else {
                seqValue = nonPriKeyValues.get(faToFind);
            }

            if (seqValue == null || seqValue.length() < 1) {
                // no sequence value was provided so must generate one
                String value = DataAccessHelper.handleSequenceGeneration(faToFind, "", new Long(1L), 1,
                        pkgInd, gtinPrefix, tpId, csId, isUccnetProfile, conn);
                if (isPriKey) {
                    priKeyValues.put(faToFind, value);
                } else {
                    nonPriKeyValues.put(faToFind, value);
                }
            }
        }
    }

    /**
     * Names are compared case-insensitively. A null map gives false, but a null name inside the
     * map would throw.
     */
    private static boolean isAutoSeqAPriKey(HashMap<Long, String> priKeyNames, String autoSeqFname) {
        boolean retVal = false;

        if (priKeyNames != null) {
            boolean found = false;
            Iterator<Long> iter = priKeyNames.keySet().iterator();

            while (iter.hasNext() && !found) {
                Long key = iter.next();
                String priKeyName = priKeyNames.get(key);
                if (priKeyName.equalsIgnoreCase(autoSeqFname)) {
                    found = true;
                    retVal = true;
                }

            }
        }
        return retVal;
    }

    /**
     * check item state mapped/default values, and run them on the item if present
     *
     * @return item The item to update
     */
    private static CustomRepositoryItem updateItemStateValues( CustomRepositoryItem item, Long pltItemId,
                                                               HashMap<Long, String> itemStateCols, Long jobId,
                                                               Bsession bsession ) throws Exception {
        CustomRepositoryItem returnItem = item;

        item.setPltItemId( pltItemId );

        item.setJobId( jobId );
        item.setFromSyncInAction( true );

        // only set the security context value if this item has no item id yet
        if (item.getItemId() == null) {
            item.setSecurityContextValue( bsession.getSecurityContextValue() );
        }

        if (itemStateCols != null) {
            Iterator<Long> iter = itemStateCols.keySet().iterator();
            while (iter.hasNext()) {
                Long stateColId = iter.next();
                String defaultVal = itemStateCols.get(stateColId);

                // negative ids denote the external session, record, production and workflow state columns
                if (stateColId != null && stateColId.intValue() == -109) {
                    item.setExternalSessionInfo( defaultVal );

                } else if (stateColId != null && stateColId.intValue() == -111) {
                    // A null or non-numeric default throws NumberFormatException here. It is
                    // logged at FINE and the item keeps its previous state, so one bad state
                    // default does not stop the sync.
                    try {
                        Long val = new Long( defaultVal );
                        item.setRecordState( val );

                    } catch (Exception e) {
                        logger.log( Level.FINE, "updateItemStateValues error: " +
                                "default value given for RECORD_STATE is not a number" );
                    }

                } else if (stateColId != null && stateColId.intValue() == -112) {
                    try {
                        Long val = new Long( defaultVal );
                        item.setProductionState( val );

                    } catch (Exception e) {
                        logger.log( Level.FINE, "updateItemStateValues error: " +
                                "default value given for PRODUCTION_STATE is not a number" );
                    }

                } else if (stateColId != null && stateColId.intValue() == -113) {
                    try {
                        Long val = new Long( defaultVal );
                        item.setWorkflowState( val );

                    } catch (Exception e) {
                        logger.log( Level.FINE, "updateItemStateValues error: " +
                                "default value given for WORKFLOW_STATE is not a number" );
                    }
                }
            }
            return returnItem;
        } else {
            return returnItem;
        }
    }

    /**
     * Changes itemMap in place. An existing entry is replaced only when override is set or its
     * value is null or empty; a missing entry is always added, even with a null default.
     */
    private static HashMap<String, CustomFormatAttrValue> putDefaultValue( HashMap<String, CustomFormatAttrValue> itemMap,
                                                                           String fName, String defaultValue, boolean defaultOverride )
        throws Exception {

        CustomFormatAttrValue itemMapDefaultCfav = itemMap.get(fName);
        if (itemMapDefaultCfav != null) {
            String val = itemMapDefaultCfav.getValue();
            if (defaultOverride || (val == null || val.length() == 0)) {
                // the default overrides the data, or there is nothing in the data for it
                itemMapDefaultCfav.setValue(defaultValue);
            }
        } else {
            CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(fName, defaultValue);
            itemMap.put(fName, formatAttrValue);
        }

        return itemMap;
    }
    /**
     * Add default values for any mapped attrs on the item that have defaults defined
     *
     * @param itemMap The item Map to add defaults to
     * @param attrDefaultMap The defined defaults
     * @return The item map with the defaults
     */
    private static HashMap<String, CustomFormatAttrValue> setDefaultValues( HashMap<String, CustomFormatAttrValue> itemMap,
                                                                            HashMap<String, String> attrDefaultMap,
                                                                            HashMap<Long, String> configDefaultValuesMap,
                                                                            HashMap<String, String> attrDefaultOverrideMap)
            throws Exception {

        boolean defaultOverride = false;

        if (attrDefaultMap!=null && attrDefaultMap.size()>0) {

            Iterator<String> it = attrDefaultMap.keySet().iterator();

            while (it.hasNext()) {
                String fName = it.next();

                defaultOverride = false;

                String defaultValue = attrDefaultMap.get(fName);

                if (attrDefaultOverrideMap != null && attrDefaultOverrideMap.containsKey(fName))
                    defaultOverride = true;

                // Called once per default; putDefaultValue changes the map in place and returns
                // it.
                itemMap = putDefaultValue(itemMap, fName, defaultValue, defaultOverride);
            }
        }

        // Config defaults run after attrDefaultMap and never override, so for one attribute an
        // earlier data or attrDefaultMap value wins. With attrDefaultMap F_5="A" and config 5 ->
        // "B", an item without F_5 ends with "A".
        if (configDefaultValuesMap!=null && configDefaultValuesMap.size()>0) {

            Iterator<Long> it = configDefaultValuesMap.keySet().iterator();

            while (it.hasNext()) {
                Long formatAttrId = it.next();

                String defaultValue = configDefaultValuesMap.get(formatAttrId);

                // Config keys are format attr ids, turned into field names here: id 5 becomes
                // "F_5".
                String fName = "F_"+formatAttrId.intValue();
                //putDefault Value never overrides values in the data
                itemMap = putDefaultValue(itemMap, fName, defaultValue, false);
            }

            return itemMap;
        } else {
            return itemMap;
        }
    }

    /**
     * Determines if processing should continue on this item based on whether checkForChangedDataBeforeUpdate
     * on the import options is true and whether the item being sync'd in has data elements that are different
     * from those in an existing item and those macthing the primary key in a MiteVan Advantage repository.
     * If this importOptions flag is false, then this method always returns true to allow processing to continues
     *
     * @param importOptions  The import options for the job
     * @param changedElements  The hashmap of changed elements compared to the existing item
     * @return Whether processing should continue or not.
     */
    private static boolean calculateContinue( ImportOptionsObj importOptions, HashMap<String, String> changedElements )
        throws Exception {
        boolean retValue = true;

        // for this check to be used, the importOptions flag must be set
        if ( importOptions.getCheckForChangedDataBeforeUpdate() ) {
            if ( (changedElements == null) || (changedElements.size() == 0) ) {
                retValue = false;
            }
        }

        return retValue;
    }
}
