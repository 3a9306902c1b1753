/*
 * Gives the rest of the program one static place to read, write and invalidate cached data:
 * catalogs, master repositories, profiles, code sets, security maps, users, languages and import
 * and export templates. Every put and get here forwards straight to DataCache in this process and
 * never reaches RemoteFacade. Most remove methods first drop the local DataCache entry and then
 * call the matching RemoteFacade method. Some removals touch only DataCache, and others go only
 * through RemoteFacade. clearCache also publishes a clear-cache topic message through
 * AMQPClientHelper. The class has no fields, so all callers share whatever DataCache holds.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.PubRepLinkrelInfoObj;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RemoteFacade;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.model.BcodeSetAutoCreate;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetLevel;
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
import com.mitevan.epim.shared.model.extensions.ImportTemplateCacheObject;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.struts.util.LabelValueBean;

/**
 * Abstract, with only static members, so it cannot be instantiated directly and is always used
 * through the class name; no cached data lives in this class.
 */
public abstract class DataCacheManager {

  /**
   * Clears the remote and local caches first, then publishes the clear-cache message. Only the
   * publish step is guarded: a failure there is printed and swallowed after the clear has already
   * happened. An exception thrown by RemoteFacade in the first step is not caught here.
   */
  public static void clearCache(Bsession bsession) {
        RemoteFacade.clearRemoteAndLocalCache(bsession );

        try {
            // The second argument is fixed text that names this class as the sender of the
            // message.
            AMQPClientHelper.getInstance().publishClearCacheTopicMessage(bsession, " From DataCacheManager." );
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // to reload the format attribute cache
    public static void reloadFormatAttrIdToFormatAttrMap(Bsession bsession) throws Exception {
        // The remote and local caches are emptied before FmtAttrManager rebuilds its map, so the
        // reload does not run alongside stale cached entries. An exception from either step
        // propagates to the caller.
        RemoteFacade.clearRemoteAndLocalCache(bsession);
        FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
    }

    // to reload the remote format attribute cache
    public static void reloadRemoteFormatAttrIdToFormatAttrMap( Bsession bsession ) throws Exception {
         // Unlike the method above, no cache clear comes first; the whole job is handed to
         // RemoteFacade together with the session.
         RemoteFacade.reloadRemoteFormatAttrIdToFormatAttrMap( bsession );
    }

    /**
     * Capacity figures and the enabled flag come from DataCache unchanged; this class adds no
     * checks or caching of its own.
     */
    public static int getCapacity() {
        return DataCache.getCapacity();
    }

    public static String getCapacityInfo() {
        return DataCache.getCapacityInfo();
    }

    public static boolean isEnabled() {
        return DataCache.isEnabled();
    }

    /**
     * Getter and setter pair for a flag kept in DataCache; this class only passes the value
     * through.
     */
    public static boolean getDoneDAMcheck() {
        return DataCache.getDoneDAMcheck();
    }

    public static void setDoneDAMcheck(boolean value) {
        DataCache.setDoneDAMcheck(value);
    }
    
    /**
     * Files the object twice, once through the id-based store and once through the name-based one,
     * so a single call fills both. putMasterRepositoryObjectByName below writes only the
     * name-based entry.
     */
    public static void putMasterRepositoryObject(Long userId, MasterRepositoryObject mro) {
        DataCache.putMasterRepositoryObject(userId, mro);
        DataCache.putMasterRepositoryObjectByName(userId, mro);
    }
    
    public static void putMasterRepositoryObjectByName(Long userId, MasterRepositoryObject mro) {
        DataCache.putMasterRepositoryObjectByName(userId, mro);
    }
    
    /**
     * Declares Exception, unlike the name-based lookup below, and passes the session to DataCache
     * along with the user and repository ids.
     */
    public static MasterRepositoryObject getMasterRepositoryObject(Long userId, Long masterRepoId, Bsession bsession) throws Exception {
        return DataCache.getMasterRepositoryObject(userId, masterRepoId, bsession);
    }
    
    public static MasterRepositoryObject getMasterRepositoryObjectByName(Long userId, String masterRepoName) {
        return DataCache.getMasterRepositoryObjectByName(userId, masterRepoName);
    }    
    
    /**
     * No DataCache call here: invalidation is delegated entirely to RemoteFacade, which receives
     * the repository id and the session.
     */
    public static void removeMasterRepositoryObject(Long masterRepositoryId, Bsession bsession) {
        RemoteFacade.removeRemoteAndLocalMasterRepositoryCache(masterRepositoryId, bsession);
    }
    
    /**
     * These user-scoped puts receive the user id and the object; no separate object id is passed,
     * so any further key must come from inside the object.
     */
    public static void putMasterDetail(Long userId, MasterDetailObject md) {
        DataCache.putMasterDetail(userId, md);
    }
        
    public static void putMasterRepository(Long userId, BmasterRepository md) {
        DataCache.putMasterRepository(userId, md);
    }

    public static void putProfile(Long userId, Bprofile profile) {
        DataCache.putProfile(userId, profile);
    }

    /**
     * Industry, association-group and attribute-group lists are each stored against a user id and
     * profile id pair; matching getters appear further down.
     */
    public static void putFmtAttrIndustryList(Long userId, Long profileId, List<BformatAttrIndustry> mdList) {
        DataCache.putFmtAttrIndustryList(userId, profileId, mdList );
    }

    public static void putAssocGroupList(Long userId, Long profileId, List<BassocGroup> mdList) {
        DataCache.putAssocGroupList(userId, profileId, mdList );
    }

    /**
     * Link data is filed three ways: the list by repository id, operations by link id and single
     * links by link id. getLinkRelationship also has a name-based overload, which is why
     * removeLinkRelationship clears two entries.
     */
    public static void putLinkRelationshipList(Long repositoryId, List<BlinkRelationship> mdList) {
        DataCache.putLinkRelationshipList(repositoryId, mdList);
    }
    
    public static void putLinkOperationsList(Long linkRelId, List<BlinkOperation> mdList) {
        DataCache.putLinkOperationsList(linkRelId, mdList);
    }
    
    public static void putLinkRelationship(Long linkRelId, BlinkRelationship linkRel) {
        DataCache.putLinkRelationship(linkRelId, linkRel);
    }

    public static void putAttrGroupList(Long userId, Long profileId, List<BattrGroup> mdList) {
        DataCache.putAttrGroupList(userId, profileId, mdList);
    }

    /**
     * Re-keys the list by language id in a LinkedHashMap, which keeps the list order. When two
     * entries share an id, the later one replaces the earlier but keeps the earlier position; for
     * example, ids 3, 1, 3 give keys 3 then 1, with the second id-3 language as the value. A null
     * list still stores an empty map rather than skipping the store, and a null element would
     * throw on getLanguageId.
     */
    public static void putLanguageList(List<Blanguage> mdList) {
        LinkedHashMap<Long, Blanguage> mdHash = new LinkedHashMap<Long, Blanguage>();
        if (mdList != null) {
          Iterator<Blanguage> iter = mdList.iterator();
          while (iter.hasNext()) {
            Blanguage lang = iter.next();
            mdHash.put(lang.getLanguageId(), lang);
          }
        }
        DataCache.putLanguageHash(mdHash);
    }
    
     /**
      * Reads the string-keyed language map; its setter below refuses null.
      */
     public static HashMap<String, Blanguage> getLanguageExtHash() {
       return DataCache.getLanguageExtHash();
    }
    public static void putLanguageExtHash(HashMap<String, Blanguage> mdHash) {
        // A null map is dropped silently, so whatever DataCache already held for this map stays in
        // place.
        if (mdHash != null) {
          DataCache.putLanguageExtHash(mdHash);
        }
    }

     /**
      * Reads the string-keyed server property map filled by the setter below.
      */
     public static HashMap<String, BserverProperty> getServerPropertyKeyHash() {
       return DataCache.getServerPropertyKeyHash();
    }
    public static void putServerPropertyKeyHash(HashMap<String, BserverProperty> mdHash) {
        // Same null guard as the language map: a null argument leaves the current server property
        // map untouched.
        if (mdHash != null) {
          DataCache.putServerPropertyKeyHash(mdHash);
        }
    }
    /**
     * Single-key lookup into the server property data held by DataCache.
     */
    public static BserverProperty getServerProperty(String key) {
       return DataCache.getServerProperty(key);
    }

      /**
       * Two levels of string keys, with a BserverProperty at the inner level.
       */
      public static HashMap<String, HashMap<String, BserverProperty>> getServerPropertyTypeHash() {
        return DataCache.getServerPropertyTypeHash();
    }

    public static void putServerPropertyTypeHash(HashMap<String, HashMap<String, BserverProperty>> mdHash) {
        // Null input is ignored here too, matching the other server property setters.
        if (mdHash != null) {
          DataCache.putServerPropertyTypeHash(mdHash);
        }
    }

    public static void putDefaultLanguage(Blanguage lang) {
        // Only a non-null language is stored; passing null leaves the existing default unchanged.
        if (lang != null) {
          DataCache.putDefaultLanguage(lang);
        }
    }

    /**
     * Dynamic format attributes and dynamic control attributes are stored in separate maps per
     * repository id, each keyed by string inside.
     */
    public static void putRepoDynFmtAttrHash(Long repoId, HashMap<String, BformatAttr> aMap) {
        DataCache.putRepoDynFmtAttrHash(repoId, aMap);
    }

    public static void putRepoDynCtrlAttrHash(Long repoId, HashMap<String, BformatAttr> aMap) {
        DataCache.putRepoDynCtrlAttrHash(repoId, aMap);
    }

    /**
     * A null profile id is stored under key 0, and getAttrTabList applies the same mapping. A list
     * put with null is therefore read back with either null or 0, and a profile whose id really is
     * 0 shares that one slot.
     */
    public static void putAttrTabList(Long profileId, List<BattrTab> mdList) {
        if (profileId == null) {
            DataCache.putAttrTabList(new Long(0), mdList);
        } else {
            DataCache.putAttrTabList(profileId, mdList);
        }
    }

    /**
     * Code set levels, details and auto-create lists are each keyed by code set id; the detail map
     * is an OrderedHashMap with string keys.
     */
    public static void putCodeSetLevelList(Long codeSetId, List<BcodeSetLevel> mdList) {
        DataCache.putCodeSetLevelList(codeSetId, mdList);
    }

    public static void putCodeSetDetailHash(Long codeSetId, OrderedHashMap<String, BcodeSetDetail> codeSetDetailMap) {
        DataCache.putCodeSetDetailHash(codeSetId, codeSetDetailMap);
    }

    public static void putCodeSetAutoCreatesList(Long codeSetId, List<BcodeSetAutoCreate> mdList) {
        DataCache.putCodeSetAutoCreatesList(codeSetId, mdList);
    }

    /**
     * Single tabs and single groups are stored by their own ids, apart from the per-profile lists
     * above.
     */
    public static void putAttrTab(Long attrTabId, BattrTab at) {
        DataCache.putAttrTab(attrTabId, at);
    }

    public static void putAttrGroup(Long attrGroupId, BattrGroup ag) {
        DataCache.putAttrGroup(attrGroupId, ag);
    }

    /**
     * Each repository-level store below takes the security filter list together with the master
     * repository id and hands both to DataCache. The matching getters further down take the same
     * pair.
     */
    public static void putRepositoryFmtAttrMappingList(List<BattrSecurityFilter> asfList,Long masterRepoId,
                                                       List<BrepositoryFmtAttrMapping> mdList)  {
        DataCache.putRepositoryFmtAttrMappingList(asfList, masterRepoId, mdList);
    }

    public static void putRepositoryFmtAttrMap(List<BattrSecurityFilter> asfList,Long masterRepoId,
                                               OrderedHashMap<Long, BformatAttr> mdList)  {
        DataCache.putRepositoryFmtAttrMap(asfList, masterRepoId, mdList);
    }
    /**
     * Calculated attributes are held in a string-keyed map, unlike the Long-keyed attribute map
     * above.
     */
    public static void putRepositoryCalculatedFmtAttrMap(List<BattrSecurityFilter> asfList,Long masterRepoId,
                                                         HashMap<String, BformatAttr> mdList)  {
        DataCache.putRepositoryCalculatedFmtAttrMap(asfList, masterRepoId, mdList);
    }
    public static void putRepositoryAttrIdFmtAttrIdMap(List<BattrSecurityFilter> asfList,Long masterRepoId,
                                                       HashMap<Long, Long> mdList)  {
        DataCache.putRepositoryAttrIdFmtAttrIdMap(asfList, masterRepoId, mdList);
    }
    public static void putRepositoryAttrTabIdObjMap(List<BattrSecurityFilter> asfList,Long masterRepoId,
                                                    HashMap<Long, BattrTab> mdList)  {
        DataCache.putRepositoryAttrTabIdObjMap(asfList, masterRepoId, mdList);
    }
    /**
     * For each tab id, holds the list of repository attribute mappings in that tab.
     */
    public static void putRepositoryAttrTabIdToAttrMappingListMap(List<BattrSecurityFilter> asfList,Long masterRepoId,
                                                            HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>> mdList)  {
        DataCache.putRepositoryAttrTabIdToAttrMappingListMap(asfList, masterRepoId, mdList);
    }

    /**
     * Overloads of the profile group puts that pass a security filter list where the earlier
     * overloads pass a user id. They call the matching filter-list overloads in DataCache.
     */
    public static void putAssocGroupList(List<BattrSecurityFilter> asfList,Long profileId, List<BassocGroup> mdList) {
        DataCache.putAssocGroupList(asfList, profileId, mdList );
    }
    public static void putAssocGroupAttrMapList(List<BattrSecurityFilter> asfList,Long profileId, HashMap<Long, ArrayList<BformatAttr>> mdList) {
        DataCache.putAssocGroupAttrMapList(asfList, profileId, mdList );
    }
    public static void putAttrGroupList(List<BattrSecurityFilter> asfList,Long profileId, List<BattrGroup> mdList) {
        DataCache.putAttrGroupList(asfList, profileId, mdList);
    }
    /**
     * Custom code set details and DAM link maps are written, read and removed only through
     * DataCache. Their remove methods make no RemoteFacade call.
     */
    public static void putCustomCodeSetDetailMap(Long codeSetId, HashMap<String, CustomCodeSetDetailObject> CustomCodeSetDetailMap) {
        DataCache.putCustomCodeSetDetailMap(codeSetId, CustomCodeSetDetailMap);
    } 
    /**
     * Reads pass the session to DataCache along with the code set id.
     */
    public static HashMap<String, CustomCodeSetDetailObject> getCustomCodeSetDetailMap(Long codeSetId, Bsession bsession) {
        return DataCache.getCustomCodeSetDetailMap(codeSetId, bsession);
    } 
    public static void removeCustomCodeSetDetailMap(Long codeSetId) {
        DataCache.removeCustomCodeSetDetailMap(codeSetId );
    }

    public static void putDamMasterDamLinkMap(Long damMasterRepoId, HashMap<String, ArrayList<BmasterRepository>> damLinkMap) {
        DataCache.putDamMasterDamLinkMap(damMasterRepoId, damLinkMap);
    } 
    /**
     * The outer key is a string, and each value is a list of master repositories for the given DAM
     * repository id.
     */
    public static HashMap<String, ArrayList<BmasterRepository>> getDamMasterDamLinkMap(Long damMasterRepoId, Bsession bsession) {
        return DataCache.getDamMasterDamLinkMap(damMasterRepoId, bsession);
    } 
    public static void removeDamMasterDamLinkMap(Long damMasterRepoId) {
        DataCache.removeDamMasterDamLinkMap(damMasterRepoId );
    }

    /**
     * Reads pass through unchanged; any handling of a missing entry happens inside DataCache.
     */
    public static MasterDetailObject getMasterDetail(Long userId, Long masterRepoId, Bsession bsession) {
        return DataCache.getMasterDetail(userId, masterRepoId, bsession) ;
    }

    public static BmasterRepository getMasterRepository(Long userId, Long masterRepoId) {
        return DataCache.getMasterRepository(userId, masterRepoId) ;
    }

    public static Bprofile getProfile(Long userId, Long profileId) {
        return DataCache.getProfile(userId, profileId) ;
    }

    public static List<BformatAttrIndustry> getFormatAttrIndustryList(Long userId, Long profileId) {
        return DataCache.getFormatAttrIndustryList(userId, profileId) ;
    }

    /**
     * There are two overloads, one keyed by user and profile and one keyed by security filter list
     * and profile, matching the two putAssocGroupList overloads.
     */
    public static List<BassocGroup> getAssocGroupList(Long userId, Long profileId) {
        return DataCache.getAssocGroupList(userId, profileId) ;
    }
    public static List<BassocGroup> getAssocGroupList(List<BattrSecurityFilter> asfList,Long profileId) {
        return DataCache.getAssocGroupList(asfList, profileId) ;
    }
    /**
     * Maps each Long key to the format attributes of that association group, read with the same
     * filter list and profile pair used to store it.
     */
    public static HashMap<Long, ArrayList<BformatAttr>> getAssocGroupAttrMapList(List<BattrSecurityFilter> asfList,Long profileId) {
        return DataCache.getAssocGroupAttrMapList(asfList, profileId) ;
    }
    public static List<BattrGroup> getAttrGroupList(List<BattrSecurityFilter> asfList,Long profileId) {
        return DataCache.getAttrGroupList(asfList, profileId) ;
    }

    /**
     * Reads the list stored by putLinkRelationshipList for the same repository id.
     */
    public static List<BlinkRelationship> getLinkRelationshiopList(Long repositoryId) {
        return DataCache.getLinkRelationshipList(repositoryId) ;
    }

    public static List<BlinkOperation> getLinkOperationsList(Long linkRelId) {
        return DataCache.getLinkOperationsList(linkRelId) ;
    }
    /**
     * Lookup by link id; the string overload below looks up by link name.
     */
    public static BlinkRelationship getLinkRelationship( Long linkRelId ) {
        return DataCache.getLinkRelationship( linkRelId );
    }

    public static BlinkRelationship getLinkRelationship( String linkName ) {
        return DataCache.getLinkRelationship( linkName );
    }

    public static List<BattrGroup> getAttrGroupList(Long userId, Long profileId) {
        return DataCache.getAttrGroupList(userId, profileId) ;
    }

    /**
     * Returns null when DataCache has no language hash. Otherwise it returns a new ArrayList of
     * the map values in insertion order, so changing the returned list does not alter the map,
     * although the Blanguage objects are shared.
     */
    public static List<Blanguage> getLanguageList() {
        LinkedHashMap<Long, Blanguage> langHash = DataCache.getLanguageHash();
        if (langHash == null ) return null;

        return new ArrayList<Blanguage>(langHash.values());
    }

    /**
     * Gives direct access to the id-keyed map that putLanguageList builds.
     */
    public static LinkedHashMap<Long, Blanguage> getLanguageHash() {
       return DataCache.getLanguageHash();
    }

    public static HashMap<String, BformatAttr> getRepoDynFmtAttrHash(Long repoId) {
       return DataCache.getRepoDynFmtAttrHash(repoId);
    }

    public static HashMap<String, BformatAttr> getRepoDynCtrlAttrHash(Long repoId) {
       return DataCache.getRepoDynCtrlAttrHash(repoId);
    }
    /**
     * Stores format attribute mappings per repository id, keyed inside by Long.
     */
    public static void putRepoFAMMap(Long repoId, HashMap<Long, BrepositoryFmtAttrMapping> aMap) {
       DataCache.putRepoFAMMap(repoId, aMap);
    }
    /**
     * Stores a string-to-string name map per repository; getAttrNameToSysIdMap reads it back.
     */
    public static void putAttrNameToSysIdMap(Long repoId, HashMap<String, String> aHash) {
       DataCache.putAttrNameToSysIdMap(repoId, aHash);
    }

    public static HashMap<Long, BrepositoryFmtAttrMapping> getRepoFAMMap(Long repoId) {
       return DataCache.getRepoFAMMap(repoId);
    }
    /**
     * String-keyed format attributes per repository; the profile variant pair below has the same
     * shape but is keyed by profile id.
     */
    public static HashMap<String, BformatAttr> getRepoFaNameBFAMap(Long repoId) {
       return DataCache.getRepoFaNameBFAMap(repoId);
    }
    public static void putRepoFaNameBFAMap(Long repoId, HashMap<String, BformatAttr> aMap) {
       DataCache.putRepoFaNameBFAMap(repoId, aMap);
    }

    public static HashMap<String, BformatAttr> getProfileVariantFnameBFAMap(Long profileId) {
       return DataCache.getProfileVariantFnameBFAMap(profileId);
    }
    public static void putProfileVariantFnameBFAMap(Long profileId, HashMap<String, BformatAttr> aMap) {
       DataCache.putProfileVariantFnameBFAMap(profileId, aMap);
    }

    public static HashMap<String, String> getAttrNameToSysIdMap(Long repoId) {
        return DataCache.getAttrNameToSysIdMap(repoId);
    }
    /**
     * User id to login map and a list of Struts LabelValueBean entries for logins, both read
     * straight from DataCache with no arguments.
     */
    public static HashMap<String, String> getUserIdToLoginMap( ) {
        return DataCache.getUserIdToLoginMap();
    }

    public static List<LabelValueBean> getLoginLVBList( ) {
        return DataCache.getLoginLVBList();
    }

    /**
     * Capabilities are read per group id.
     */
    public static List<Bcapability> getGroupCapabilityList( Long groupId ) {
        return DataCache.getGroupCapabilityList(groupId);
    }

    /**
     * Returns a single String for the profile, taken unchanged from DataCache.
     */
    public static String getProfileClassificationList( Long profileId ) {
        return DataCache.getProfileClassificationList(profileId);
    }

    /**
     * Uses the same null-to-0 key mapping as putAttrTabList, so reads and writes for a null
     * profile id meet in one slot.
     */
    public static List<BattrTab> getAttrTabList(Long profileId) {
        if (profileId == null) {
            return DataCache.getAttrTabList(new Long(0));
        } else {
            return DataCache.getAttrTabList(profileId);
        }
    }

    /**
     * The code set detail map and the dynamic association sequence map are read with the session
     * passed along. The sequence map nests two string-keyed levels that end in Long values.
     */
    public static OrderedHashMap<String, BcodeSetDetail> getCodeSetDetailHash(Long codeSetId, Bsession bsession) {
        return DataCache.getCodeSetDetailHash(codeSetId, bsession);
    }
    public static HashMap<String, HashMap<String, Long>> getDaamSequenceMap(Long dynAssocId, Bsession bsession) {
        return DataCache.getDaamSequenceMap(dynAssocId, bsession);
    }





    /**
     * Level and auto-create lists are read by code set id alone, with no session, unlike the
     * detail map above.
     */
    public static List<BcodeSetLevel> getCodeSetLevelList( Long codeSetId ) {
        return DataCache.getCodeSetLevelList(codeSetId);
    }

    public static List<BcodeSetAutoCreate> getCodeSetAutoCreatesList( Long codeSetId ) {
        return DataCache.getCodeSetAutoCreatesList(codeSetId);
    }

    /**
     * Single tab and group lookups by their own ids, written by putAttrTab and putAttrGroup.
     */
    public static BattrTab getAttrTab(Long atId) {
        return DataCache.getAttrTab(atId);
    }

    public static BattrGroup getAttrGroup(Long agId) {
        return DataCache.getAttrGroup(agId);
    }

     /**
      * The repository-level getters mirror the puts above and take the same security filter list
      * and repository id pair. Some name the id repoId, but it is passed in the same position.
      */
     public static List<BrepositoryFmtAttrMapping> getRepositoryFmtAttrMappingList( List<BattrSecurityFilter> asfList,
                                                                                    Long masterRepoId) {
        return DataCache.getRepositoryFmtAttrMappingList(asfList, masterRepoId);
    }
    public static OrderedHashMap<Long, BformatAttr> getRepositoryFmtAttrMap( List<BattrSecurityFilter> asfList,
                                                                             Long masterRepoId) {
        return DataCache.getRepositoryFmtAttrMap(asfList, masterRepoId);
    }
    public static HashMap<String, BformatAttr> getRepositoryCalculatedFmtAttrMap( List<BattrSecurityFilter> asfList,
                                                                                  Long repoId) {
        return DataCache.getRepositoryCalculatedFmtAttrMap(asfList,repoId);
    }
    public static HashMap<Long, BattrTab> getRepositoryAttrTabIdToObjMap( List<BattrSecurityFilter> asfList,
                                                                          Long repoId) {
        return DataCache.getRepositoryAttrTabIdToObjMap(asfList, repoId);
    }
    public static HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>> getRepositoryAttrTabIdToAttrMappingListMap( List<BattrSecurityFilter> asfList,
                                                                                                                  Long repoId) {
        return DataCache.getRepositoryAttrTabIdToAttrMappingListMap(asfList, repoId);
    }
    public static HashMap<Long, Long> getRepositoryAttrIdFmtAttrIdMap( List<BattrSecurityFilter> asfList,
                                                                       Long masterRepoId) {
        return DataCache.getRepositoryAttrIdFmtAttrIdMap(asfList, masterRepoId);
    }
    /**
     * Required attributes for a profile, read with the session.
     */
    public static List<BformatAttr> getProfileRequiredAttrList(Long profileId, Bsession bsession) {
        return DataCache.getProfileRequiredAttrList(profileId, bsession);
    }




    /**
     * Attribute security is stored per user, repository and master flag, so the same user and
     * repository have two entries depending on isMaster.
     */
    public static void putAttrSecurityMap(Long userId, Long repositoryId, boolean isMaster,  HashMap<Long, AttrSecurityObject> attrMap) {
       DataCache.putAttrSecurityMap(userId, repositoryId, isMaster, attrMap);
    }

    /**
     * Item security per user and repository is held as a list of BitemSecurity.
     */
    public static void putItemSecurityMap(Long userId, Long repositoryId,  List<BitemSecurity> attrMap) {
       DataCache.putItemSecurityMap(userId, repositoryId, attrMap);
    }

    /**
     * Properties are stored against an object id together with an object type string;
     * removePropertyList takes the same pair.
     */
    public static void putPropertyList(Long objId, String objType, List<Bproperty> propMap) {
       DataCache.putPropertyList(objId, objType, propMap );
    }

    public static HashMap<Long, AttrSecurityObject> getAttrSecurityMap(Long userId, Long repositoryId, boolean isMaster) {
       return DataCache.getAttrSecurityMap(userId, repositoryId, isMaster);
    }

    public static List<BitemSecurity> getItemSecurityMap(Long userId, Long repositoryId) {
       return DataCache.getItemSecurityMap(userId, repositoryId);
    }

    public static List<Bproperty> getPropertyList(Long objId, String objType) {
       return DataCache.getPropertyList(objId, objType );
    }

    /**
     * Goes through clearCache, so besides clearing the remote and local caches it also publishes
     * the clear-cache topic message.
     */
    public static void removeAttrSecurityMap(Long userId, Long repositoryId, boolean isMaster, Bsession bsession) {
        // clears the whole cache, not only the attribute security map
        DataCacheManager.clearCache( bsession );
    }

    /**
     * Base catalogs are keyed by a format type code string.
     */
    public static void putBaseCatalog(String formatTypeCode, BaseCatalog bc) {
       DataCache.putBaseCatalog(formatTypeCode, bc );
    }

    public static BaseCatalog getBaseCatalog(String formatTypeCode) {
       return DataCache.getBaseCatalog(formatTypeCode );
    }

    /**
     * Login and security context value are each kept per user id; removeUserLogin clears the login
     * both locally and remotely.
     */
    public static void putUserLogin(Long userId, String login) {
       DataCache.putUserLogin(userId, login );
    }

    public static String getUserLogin(Long userId) {
       return DataCache.getUserLogin(userId );
    }

    public static void putUserSecurityContextValue(Long userId, Long scv) {
       DataCache.putUserSecurityContextValue(userId, scv );
    }

    public static Long getUserSecurityContextValue(Long userId) {
       return DataCache.getUserSecurityContextValue(userId );
    }

    /**
     * The user object and the admin flag are kept per user id. isAdminUser hands back DataCache's
     * Boolean as an object and does no unboxing here.
     */
    public static void putUser(Long userId, Buser user) {
       DataCache.putUser(userId, user );
    }

    public static Buser getUser(Long userId) {
       return DataCache.getUser(userId );
    }

    public static Boolean isAdminUser(Long userId) {
       return DataCache.isAdminUser(userId );
    }

    public static void putAdminUser(Long userId, Boolean isAdminUser) {
       DataCache.putAdminUser(userId, isAdminUser );
    }

    /**
     * Group membership per user and object permissions per group, each returned as a map.
     */
    public static HashMap<Long, Long> getUserGroups(Long userId) {
       return DataCache.getUserGroups(userId );
    }

    public static HashMap<String, Long> getGroupObjPerms(Long groupId) {
       return DataCache.getGroupObjPerms(groupId );
    }

    /**
     * Takes the user id from the session's Buser, so the session must carry a non-null user. The
     * overload below takes the id explicitly and passes the same session on.
     */
    public static HashMap<Long, Blanguage> getUserLangHash(Bsession  bsession) {
        Long userId = bsession.getBuser().getUserId();
       return DataCache.getUserLanguages(userId, bsession );
    }

    public static HashMap<Long, Blanguage> getUserLangHash(Long  userId, Bsession  bsession) {
       return DataCache.getUserLanguages(userId, bsession );
    }
    
    /**
     * Same pattern for the string-keyed language map. The explicit-id overload below has package
     * access, so only code in this package can call it.
     */
    public static HashMap<String, Blanguage> getUserLangExtHash(Bsession  bsession) {
        Long userId = bsession.getBuser().getUserId();
       return DataCache.getUserLangExtHash(userId, bsession );
    }

    static HashMap<String, Blanguage> getUserLangExtHash(Long  userId, Bsession  bsession) {
        return DataCache.getUserLangExtHash(userId, bsession );
    }
    /**
     * These writers cover user groups, user permissions, the repository name to id map, group
     * permissions and user languages. putUserLangHash takes a raw HashMap, so its key and value
     * types are not checked at compile time.
     */
    public static void putUserGroups(Long userId, HashMap<Long, Long> userGroupMap) {
       DataCache.putUserGroups(userId, userGroupMap );
    }

    public static void putUserPerms(Long userId, HashMap<String, Long> userPermMap) {
       DataCache.putUserPerms(userId, userPermMap );
    }

    public static void putRepoNameRepoIdMap(HashMap<String, Long> map) {
       DataCache.putRepoNameRepoIdMap(map );
    }

    public static void putGroupPerms(Long groupId, HashMap<String, Long> groupPermMap) {
       DataCache.putGroupPerms(groupId, groupPermMap );
    }

    public static void putUserLangHash(Long userId, HashMap langHash) {
       DataCache.putUserLangHash(userId, langHash );
    }

    /**
     * Removes the link under both its id and its name, matching the two getLinkRelationship
     * lookups; a null link throws on the first call. This removal makes no RemoteFacade call.
     */
    public static void removeLinkRelationship(BlinkRelationship link ) {
        DataCache.removeLinkRelationship( link.getLinkRelationshipId() ) ;
        DataCache.removeLinkRelationship( link.getName() ) ;
     }

    /**
     * Dynamic association maps are stored per profile and control attribute id.
     */
    public static void putDynamicAssocMap(Long profileId, Long dynControlFmtAttrId,
        HashMap<String, ArrayList<String>> dynamicAssocMap) {
        DataCache.putDynamicAssocMap(profileId, dynControlFmtAttrId, dynamicAssocMap);
    }

    /**
     * Code set subset maps are stored per association id, control attribute and control value;
     * getDynAttrCodeSetSubset reads them back with the same three values.
     */
    public static void putDynAttrCodeSetSubsetMap(Long dynAssocId, BformatAttr dynControlFmtAttr, String controlAttrValue, 
        HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> DynAttrCodeSetSubsetMap) {
        DataCache.putDynAttrCodeSetSubsetMap(dynAssocId, dynControlFmtAttr, controlAttrValue, DynAttrCodeSetSubsetMap);
    }

    /**
     * The local entry goes first, then the remote call, which also receives the session.
     */
    public static void removeDynamicAssocMap(Long profileId, Long dynControlFmtAttrId, Bsession bsession) {
        DataCache.removeDynamicAssocMap(profileId, dynControlFmtAttrId);
        RemoteFacade.removeDynamicAssocMap(profileId, dynControlFmtAttrId, bsession);
    }

    /**
     * The attribute name list is read with the session; removeRepositoryAttrNameList below clears
     * it only in DataCache.
     */
    public static ArrayList<String> getRepositoryAttrNameList(Long repositoryId, Bsession bsession) {
        return DataCache.getRepositoryAttrNameList(repositoryId, bsession);
    }
    
    public static void putRepositoryAttrNameList(Long repositoryId, ArrayList<String> map) {
       DataCache.putRepositoryAttrNameList(repositoryId, map);
    }

    /**
     * Further per-repository attribute lists, each read with the session passed through to
     * DataCache.
     */
    public static ArrayList<BformatAttr> getRepositoryBfmtAttrNonTaxonomyDynamicControlList(Long repositoryId, Bsession bsession) {
        return DataCache.getRepositoryBfmtAttrNonTaxonomyDynamicControlList(repositoryId, bsession);
    }
    
    public static ArrayList<BformatAttr> getRepositoryBfmtAttrCRList(Long repositoryId, Bsession bsession) {
        return DataCache.getRepositoryBfmtAttrCRList(repositoryId, bsession);
    }
    
    public static ArrayList<BsummaryAttr> getRepositorySummaryAttrList(Long repositoryId, Bsession bsession) {
        return DataCache.getRepositorySummaryAttrList(repositoryId, bsession);
    }
    
    /**
     * Default values per repository are held as a string-to-string map, written by the put method
     * below.
     */
    public static HashMap<String, String> getRepositoryAttrDefaultMap(Long repositoryId) {
        return DataCache.getRepositoryAttrDefaultMap(repositoryId );
    }
    public static void putRepositoryAttrDefaultMap(Long repositoryId, HashMap<String, String> aMap) {
       DataCache.putRepositoryAttrDefaultMap(repositoryId, aMap );
    }
    
    // minimum required attributes
    public static ArrayList<BformatAttr> getRepositoryBfmtAttrCRMinList(Long repositoryId, Bsession bsession) {
        return DataCache.getRepositoryBfmtAttrCRMinList(repositoryId, bsession);
    }
    
    /**
     * Pre-save rule mappings per repository are read with the session and written without one.
     */
    public static ArrayList<BruleMapping> getRepoPreSaveRuleList(Long repositoryId, Bsession bsession) {
        return DataCache.getRepoPreSaveRuleList(repositoryId, bsession);
    }    
    
    public static void putRepoPreSaveRuleList(Long repositoryId, ArrayList<BruleMapping> list) {
       DataCache.putRepoPreSaveRuleList(repositoryId, list);
    }    
            
    public static void removeRepositoryAttrNameList(Long repositoryId) {
        DataCache.removeRepositoryAttrNameList(repositoryId);
    }
    
    /**
     * This lookup takes one control attribute. The non-taxonomy form below takes a list of them
     * and returns one map per Long key.
     */
    public static HashMap<String, ArrayList<String>> getDynamicAssocMap(Long profileId, BformatAttr dynControlFmtAttr, Bsession bsession) {
        return DataCache.getDynamicAssocMap(profileId, dynControlFmtAttr, bsession);
    }
    
    public static HashMap<Long, HashMap<String, ArrayList<String>>> getNonTaxonomyDynamicAssocMap(Long profileId, 
        ArrayList<BformatAttr> dynControlFmtAttrList, Bsession bsession) {
        return DataCache.getNonTaxonomyDynamicAssocMap(profileId, dynControlFmtAttrList, bsession);
    }


    /**
     * The public name omits Map, but it reads DataCache.getDynAttrCodeSetSubsetMap with the same
     * three values used by putDynAttrCodeSetSubsetMap.
     */
    public static HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> getDynAttrCodeSetSubset(Long dynAssocId,
        BformatAttr dynControlFmtAttr, String controlAttrValue, Bsession bsession) {
        return DataCache.getDynAttrCodeSetSubsetMap(dynAssocId, dynControlFmtAttr, controlAttrValue, bsession);
    }

    /**
     * Local removal first, then RemoteFacade. The remote call gets no session, unlike
     * removeDynamicAssocMap.
     */
    public static void removeAssocGroupList( Long profileId ) {
       DataCache.removeAssocGroupList( profileId);
       RemoteFacade.removeAssocGroupList( profileId  );
    }
    /**
     * Code set clearing and updating go only through RemoteFacade, with no direct DataCache call
     * here. updateCodeSetDetailHash further down is the form that takes a detail object and calls
     * DataCache itself.
     */
    public static void clearCodeSetCache( Long codeSetId, Bsession bsession ) {
       RemoteFacade.clearRemoteAndLocalCodeSetCache( codeSetId, bsession  );
    }
    public static void updateCodeSetCache( Long codeSetId, Long codeSetDetailId, String oldCodeToRemove, Bsession bsession ) {
       RemoteFacade.updateRemoteAndLocalCodeSetCache( codeSetId, codeSetDetailId, oldCodeToRemove, bsession   );
    }

    /**
     * Each removal from here on drops the DataCache entry first and then calls the matching
     * RemoteFacade method with the same arguments and no session.
     */
    public static void removeAttrGroup( Long attrGroupId ) {
       DataCache.removeAttrGroup( attrGroupId);
       RemoteFacade.removeAttrGroup( attrGroupId  );
    }
    public static void removeAttrGroupList( Long profileId ) {
       DataCache.removeAttrGroupList( profileId);
       RemoteFacade.removeAttrGroupList( profileId );
     }
    public static void removeAttrTab( Long attrTabId ) {
       DataCache.removeAttrTab( attrTabId);
       RemoteFacade.removeAttrTab( attrTabId  );
      }

    public static void removeAttrTabList( Long profileId ) {
       DataCache.removeAttrTabList( profileId);
       RemoteFacade.removeAttrTabList( profileId  );
      }

    public static void removeCodeSetAutoCreatesList( Long codeSetId ) {
       DataCache.removeCodeSetAutoCreatesList( codeSetId );
       RemoteFacade.removeCodeSetAutoCreatesList( codeSetId  );
    }

    public static void removeCodeSetDetailHash( Long codeSetId ) {
       DataCache.removeCodeSetDetailHash( codeSetId );
       RemoteFacade.removeCodeSetDetailHash( codeSetId  );
    }

    /**
     * Takes the detail object plus the code it replaces. It applies the change locally, then
     * remotely, in the same order as the removals.
     */
    public static void updateCodeSetDetailHash( BcodeSetDetail csd, String oldCodeToRemove ) {
       DataCache.updateCodeSetDetailHash( csd, oldCodeToRemove );
       RemoteFacade.updateCodeSetDetailHash( csd, oldCodeToRemove  );
    }
    public static void removeCodeSetLevelList( Long codeSetId ) {
       DataCache.removeCodeSetLevelList( codeSetId );
       RemoteFacade.removeCodeSetLevelList( codeSetId  );
    }

    public static void removeFormatAttrIndustryList( Long profileId ) {
       DataCache.removeFormatAttrIndustryList( profileId );
       RemoteFacade.removeFormatAttrIndustryList( profileId );
      }
    public static void removeItemSecurityMap( Long repositoryId ) {
       DataCache.removeItemSecurityMap( repositoryId );
       RemoteFacade.removeItemSecurityMap( repositoryId  );
      }

    public static void removeLinkRelationshipList( Long repositoryId ) {
       DataCache.removeLinkRelationshipList( repositoryId );
       RemoteFacade.removeLinkRelationshipList( repositoryId );
    }

    public static void removeMasterDetail( Long masterRepositoryId ) {
       DataCache.removeMasterDetail( masterRepositoryId);
       RemoteFacade.removeMasterDetail( masterRepositoryId  );
    }
    public static void removeProfile( Long profileId ) {
       DataCache.removeProfile( profileId);
       RemoteFacade.removeProfile( profileId);
    }

    public static void removePropertyList( Long objId, String objType  ) {
       DataCache.removePropertyList( objId, objType  );
       RemoteFacade.removePropertyList( objId, objType  );
    }

    /**
     * Clears the id-keyed map that putLanguageList stores, then the remote language list.
     */
    public static void removeLanguageList() {
       DataCache.removeLanguageHash();
       RemoteFacade.removeLanguageList();
    }
    public static void removeRepositoryFmtAttrMappingList( Long masterRepoId ) {
       DataCache.removeRepositoryFmtAttrMappingList( masterRepoId  );
       RemoteFacade.removeRepositoryFmtAttrMappingList( masterRepoId);
    }
    /**
     * User, group membership and login each have their own removal method here, and each is
     * mirrored to RemoteFacade.
     */
    public static void removeUser( Long userId ) {
       DataCache.removeUser( userId );
       RemoteFacade.removeUser( userId );
    }
    public static void removeUserGroups( Long userId ) {
       DataCache.removeUserGroups( userId );
       RemoteFacade.removeUserGroups( userId );
    }
    public static void removeUserLogin( Long userId ) {
       DataCache.removeUserLogin( userId );
       RemoteFacade.removeUserLogin( userId );
    }



    /**
     * Export templates are read per user and template id with the session. The root node and link
     * relation info below take a Long indicator as well.
     */
    public static BpubContext getExportTemplate(Long userId, Long templateId, Bsession bsession) {
        return DataCache.getExportTemplate(userId, templateId, bsession);
    }

    public static ImportTemplateCacheObject getImportTemplateObj(Long userId, Long templateId, Bsession bsession) {
        return DataCache.getImportTemplateObj(userId, templateId, bsession);
    }
    /**
     * Import template cache objects are stored by user id alone and read back by user and template
     * id.
     */
    public static void putImportTemplateObj(Long userId, ImportTemplateCacheObject obj) {
        DataCache.putImportTemplateObj(userId, obj);
    }

    public static void putExportTemplate(Long userId, BpubContext obj) {
        DataCache.putExportTemplate(userId, obj);
    }

    public static PubRepLinkrelNode getExportRootNode(Long userId, Long templateId, Long userRepoTypeInd, Bsession bsession) {
        return DataCache.getExportRootNode(userId, templateId, userRepoTypeInd, bsession);
    }
    public static void putExportRootNode(Long userId, Long templateId, Long userRepoTypeInd, PubRepLinkrelNode obj) {
        DataCache.putExportRootNode(userId, templateId, userRepoTypeInd, obj);
    }

    public static HashMap<String, PubRepLinkrelInfoObj> getExportLinkRelInfoHash(Long userId, Long templateId, Long userRepoTypeInd, Bsession bsession) {
        return DataCache.getExportLinkRelInfoHash(userId, templateId, userRepoTypeInd, bsession);
    }
    public static void putExportLinkRelInfoHash(Long userId, Long templateId, Long userRepoTypeInd, HashMap<String, PubRepLinkrelInfoObj> obj) {
        DataCache.putExportLinkRelInfoHash(userId, templateId, userRepoTypeInd, obj);
    }

    /**
     * Removal needs only the template id, not the user, and is then mirrored to RemoteFacade.
     */
    public static void removeExportTemplate(Long templateId) {
        DataCache.removeExportTemplate(templateId);
        RemoteFacade.removeExportTemplate(templateId);
    }
    
    /**
     * The BimportConfig form of an import template is separate from ImportTemplateCacheObject
     * above and is read by template id and session.
     */
    public static BimportConfig getImportTemplate(Long templateId, Bsession bsession) {
        return DataCache.getImportTemplate(templateId, bsession);
    }

    
    public static void putImportTemplate(BimportConfig obj) {
        DataCache.putImportTemplate(obj);
    }


    /**
     * Local removal, then the matching RemoteFacade call, following the same order as the other
     * paired removals.
     */
    public static void removeImportTemplate(Long templateId) {
        DataCache.removeImportTemplate(templateId);
        RemoteFacade.removeImportTemplate(templateId);
    }




}
