/*
 * Holds a repository's detail metadata on top of MasterRepositoryObject: format attributes,
 * association and attribute groups, primary keys, hierarchy attributes, rules, link relationships,
 * summary attributes and attribute-tab mappings. The constructor fills the two summary maps from
 * the repository. Everything else arrives through setters and put methods after construction.
 * Format attributes live in two maps kept in step by putFormatAttr, removeFormatAttr and
 * clearFormatAttr. formatAttrMap is keyed by format attribute id, and attrMap maps attribute id to
 * format attribute id, so getBformatAttrByAttr resolves an attribute id in two lookups. Getters
 * hand out the live collections, so changes a caller makes to them alter this object's state.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BformatAttrIndustry;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class MasterDetailObject extends MasterRepositoryObject {
    private Bprofile bProfile = null;
    /**
     * Maps attribute id to format attribute id. It is written and cleared together with
     * formatAttrMap, so an id found here should have a formatAttrMap entry.
     */
    private HashMap<Long, Long> attrMap = new HashMap<Long, Long>();
    private List<BformatAttrIndustry> industryList = new ArrayList<BformatAttrIndustry>();
    private List<BassocGroup> assocGroupList = new ArrayList<BassocGroup>();
    private List<BattrGroup> attrGroupList = new ArrayList<BattrGroup>();
    /**
     * Rebuilt by setAttrGroupList from attrGroupList; groups equal under BattrGroup's equals
     * appear once.
     */
    private HashSet<BattrGroup> allAttrGroupsSet = new HashSet<BattrGroup>();
    /**
     * Association group id to its format attributes, each set ordered by BformatAttrComparator; a
     * group with no entry yields null from getBformatAttrListInAssocGroup.
     */
    private HashMap<Long, TreeSet<BformatAttr>> assocGroupAttrMap = new HashMap<Long, TreeSet<BformatAttr>>();
    /**
     * Keyed by 1-based position; getPrimaryKeyList reads positions 1 through the map's size.
     */
    private HashMap<Integer, BformatAttr> primaryKeyMap = new HashMap<Integer, BformatAttr>();
    /**
     * Grown one element per call by setHierachyItemAttr and searched by getHierarchyItemAttr.
     */
    private List<BformatAttr> hierachyItemAttr = new ArrayList<BformatAttr>();
    private List<BformatAttr> hierachyQtyAttr = new ArrayList<BformatAttr>();
    /**
     * These three stay null until their setters are called, unlike the collections above, which
     * start empty.
     */
    private HashMap<Long, Collection<Brule>> attrValidationRuleMap = null;
    private List<Brule> normalizationRuleList = null;
    private List<Brule> bulkRuleList = null;

    //taxo dynamic controlled attributes
    private BformatAttr dynamicControlAttr = null;
    /**
     * Kept apart from dynamicControlAttr so a finished lookup that found nothing (attribute null,
     * flag true) can be told from one not yet made (flag false).
     */
    private boolean dynamicControlAttrRetrieved = false;
    //dynamic controlled attributes in profile - non taxonomy
    private List<BformatAttr> nonTaxonomyDynamicControlAttrList = null;
    /**
     * Plays the same role for nonTaxonomyDynamicControlAttrList as dynamicControlAttrRetrieved
     * does for dynamicControlAttr.
     */
    private boolean nonTaxonomyDynamicControlAttrListRetrieved = false;

    private List<BlinkRelationship> linkRelationshipChildList = null;
    private List<BlinkRelationship> linkRelationshipParentList = null;

    private boolean profileContainsMediaAttrs = false;

    /**
     * Both summary maps are keyed by summary attribute id and filled only by the constructor in
     * this class; no setter replaces them.
     */
    private OrderedHashMap<Long, BformatAttr> summeryAttrMap = new OrderedHashMap<Long, BformatAttr>();

    private OrderedHashMap<Long, BsummaryAttr> summeryAttrHash = new OrderedHashMap<Long, BsummaryAttr>();


    /* ++ BASE REPO WORKFLOW ENHANCEMENTS -- DO NOT DELETE ++ */
    private WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj = null;
    /* -- BASE REPO WORKFLOW ENHANCEMENTS -- DO NOT DELETE -- */

    /* ++ BASE REPO ATTRTAB ENHAMCEMENTS -- DO NOT DELETE ++ */
    private HashMap<Long, BattrTab> attrTabIdToObjMap = new HashMap<Long, BattrTab>();
    private HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>> attrTabIdToAttrMappingListMap = new HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>>();
    /**
     * Like the other tab-related fields, these start empty and are replaced wholesale by their
     * setters rather than merged.
     */
    private ArrayList<BformatAttr> listOfAttrsWithCodeSet = new ArrayList<BformatAttr>();
    private HashMap<String, BformatAttr> mapOfAttrsWithCustomWidgetType = new HashMap<String, BformatAttr>();
    private HashMap<String,String> attrNameToSysIdMap = new HashMap<String,String>();
    private HashMap<Long, BformatAttr > repeatFormatAttrMap=new HashMap<Long, BformatAttr>();
    private HashMap<String, BformatAttr > calculatedFormatAttrMap=new HashMap<String, BformatAttr>();

    /**
     * With a null repository both summary maps stay empty. Otherwise the repository's summary
     * attributes are copied into a new list before sorting, so the repository's own collection is
     * not reordered. Each one is then put into both maps under the same key: summeryAttrMap gets
     * its format attribute and summeryAttrHash the summary attribute itself.
     */
    public MasterDetailObject(BmasterRepository masterRepository) {
        super(masterRepository);
        if (masterRepository != null) {
            ArrayList<BsummaryAttr> sumList = new ArrayList<BsummaryAttr>(masterRepository.getBsummaryAttrs());
            // Entries are inserted in BsummaryAttrComparator order; two summary attributes with
            // the same id leave only the one sorted later in each map.
            Collections.sort(sumList, new BsummaryAttrComparator());
            for (Iterator<BsummaryAttr> iter = sumList.iterator(); iter.hasNext(); ) {
                BsummaryAttr sum = iter.next();
                summeryAttrMap.put(sum.getSummaryAttrId(), sum.getBformatAttr());
                summeryAttrHash.put(sum.getSummaryAttrId(), sum);
            }
        }
    }

    /* ++ BASE REPO WORKFLOW ENHANCEMENTS -- DO NOT DELETE ++ */
    public WorkFlowSettingsConfigObj getRepoWorkFlowSettingsConfigObj() {
        return repoWorkFlowSettingsConfigObj;
    }

    public void setRepoWorkFlowSettingsConfigObj(WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj) {
        this.repoWorkFlowSettingsConfigObj = repoWorkFlowSettingsConfigObj;
    }
    /* -- BASE REPO WORKFLOW ENHANCEMENTS -- DO NOT DELETE -- */

    public BformatAttr getDynamicControlAttr() {
        return dynamicControlAttr;
    }

    public void setDynamicControlAttr(BformatAttr value) {
        dynamicControlAttr = value;
    }

    public boolean getDynamicControlAttrRetrieved() {
        return dynamicControlAttrRetrieved;
    }

    public void setDynamicControlAttrRetrieved(boolean value) {
        dynamicControlAttrRetrieved = value;
    }

    public List<BformatAttr> getNonTaxonomyDynamicControlAttrList() {
        return nonTaxonomyDynamicControlAttrList;
    }

    public void setNonTaxonomyDynamicControlAttrList(List<BformatAttr> value) {
        nonTaxonomyDynamicControlAttrList = value;
    }

    public boolean getNonTaxonomyDynamicControlAttrListRetrieved() {
        return nonTaxonomyDynamicControlAttrListRetrieved;
    }

    public void setNonTaxonomyDynamicControlAttrListRetrieved(boolean value) {
        nonTaxonomyDynamicControlAttrListRetrieved = value;
    }

    public List<BformatAttrIndustry> getIndustryList() {
        return industryList;
    }

    public void setIndustryList(List<BformatAttrIndustry> industryList) {
        this.industryList = industryList;
    }

    private OrderedHashMap<Long, BformatAttr> formatAttrMap = new OrderedHashMap<Long, BformatAttr>();

    public OrderedHashMap<Long, BformatAttr> getFormatAttrMap() {
        return formatAttrMap;
    }

    public HashMap<Long, Long> getAttrMap() {
        return attrMap;
    }

    public Bprofile getBProfile() {
        return bProfile;
    }

    /**
     * The throws clause makes callers handle Exception, though the body only assigns.
     */
    public void setBProfile(Bprofile profile) throws Exception {
        this.bProfile = profile;
    }

    public boolean getProfileContainsMediaAttrs() {
        return profileContainsMediaAttrs;
    }

    public List<BassocGroup> getAssocGroupList() {
        return assocGroupList;
    }

    public void setAssocGroupList(List<BassocGroup> assocGroupList) {
        this.assocGroupList = assocGroupList;
    }

    public List<BattrGroup> getAttrGroupList() {
        return attrGroupList;
    }

    /**
     * Replaces allAttrGroupsSet with a fresh set built from the new list, so the set never keeps
     * groups from an earlier list. A null or empty list leaves the set empty while attrGroupList
     * itself still takes the given value.
     */
    public void setAttrGroupList(List<BattrGroup> attrGroupList) {
        this.attrGroupList = attrGroupList;
        this.allAttrGroupsSet = new HashSet<BattrGroup>();

        //Add all the attribute groups to the set
        if (attrGroupList != null && attrGroupList.size() > 0) {
            BattrGroup attrGroup = null;
            Iterator<BattrGroup> iterator = attrGroupList.iterator();
            while (iterator.hasNext()) {
                attrGroup = iterator.next();
                allAttrGroupsSet.add(attrGroup);
            }
        }
    }

    public HashSet<BattrGroup> getAllAttrGroupsSet() {
        return allAttrGroupsSet;
    }

    /**
     * Returns null when no format attribute has this id.
     */
    public BformatAttr getBformatAttr(long formatAttrId) {
        return formatAttrMap.get(new Long(formatAttrId));
    }

    /**
     * Resolves through attrMap first; an attribute id never passed to putFormatAttr gives null
     * without touching formatAttrMap.
     */
    public BformatAttr getBformatAttrByAttr(long attrId) {
        Long formatAttrId = attrMap.get(new Long(attrId));
        if (formatAttrId != null) {
            return formatAttrMap.get(formatAttrId);
        }
        return null;
    }

    public Long getBformatAttrId(long attrId) {
        return attrMap.get(new Long(attrId));
    }

    /**
     * Writes both maps so lookups by either id stay consistent; the argument and its Battr must be
     * non-null. If two format attributes share one attribute id, both stay in formatAttrMap but
     * attrMap points only at the one put last. For example, putting format attributes 10 then 11
     * for attribute 5 leaves 5→11.
     */
    public void putFormatAttr(BformatAttr bformatAttr) {
        formatAttrMap.put(bformatAttr.getFormatAttrId(), bformatAttr);
        attrMap.put(bformatAttr.getBattr().getAttrId(), bformatAttr.getFormatAttrId());
    }

    /**
     * The id must be present, since formatAttrMap.get returns null otherwise and the next line
     * dereferences it. The attrMap entry is removed by this format attribute's attribute id even
     * if it now points elsewhere. With 5→11 from the putFormatAttr example, removing 10 drops
     * attribute 5 from attrMap entirely.
     */
    public void removeFormatAttr(long formatAttrId) {
        BformatAttr bformatAttr = formatAttrMap.get(new Long(formatAttrId));
        attrMap.remove(bformatAttr.getBattr().getAttrId());
        formatAttrMap.remove(new Long(formatAttrId));
    }

    public void clearFormatAttr() {
        attrMap.clear();
        formatAttrMap.clear();
    }

    public HashMap<Long, TreeSet<BformatAttr>> getAssocGroupAttrMap() {
        return assocGroupAttrMap;
    }

    public void setAssocGroupAttrMap(HashMap<Long, TreeSet<BformatAttr>> assocGroupAttrMap) {
        this.assocGroupAttrMap = assocGroupAttrMap;
    }

    //Need to return TreeSet for this routine. 
    //Ordering could be on the SeqNo or it could be on the FormatAttrId

    public TreeSet<BformatAttr> getBformatAttrListInAssocGroup(Long assocGroupId) {
        return assocGroupAttrMap.get(assocGroupId);
    }

    /**
     * Adds one format attribute to the group's set, creating a set ordered by
     * BformatAttrComparator when the group has none. An element the comparator ranks equal to one
     * already present is not added.
     */
    public void setBfromatAttrListInAssocGroup(Long assocGroupId, BformatAttr bformatAttr) {
        TreeSet<BformatAttr> formatAttrs = getBformatAttrListInAssocGroup(assocGroupId);
        if (formatAttrs == null) {
            formatAttrs = new TreeSet<BformatAttr>(new BformatAttrComparator());
        } else {
            assocGroupAttrMap.remove(assocGroupId);
        }
        formatAttrs.add(bformatAttr);
        assocGroupAttrMap.put(assocGroupId, formatAttrs);
    }

    /**
     * Replaces the set of each group present in aMap with a new sorted set built from its list,
     * leaving groups absent from aMap unchanged. A null or empty aMap does nothing. Each list must
     * be non-null, since addAll is called on it.
     */
    public void setBformatAttrListInAssocGroup(HashMap<Long, ArrayList<BformatAttr>> aMap) {
        if (aMap != null && aMap.size() > 0) {
            Iterator<Long> iter = aMap.keySet().iterator();
            while (iter.hasNext()) {
                Long assocGroupId = iter.next();
                ArrayList<BformatAttr> faList = aMap.get(assocGroupId);
                TreeSet<BformatAttr> formatAttrs = new TreeSet<BformatAttr>(new BformatAttrComparator());
                // Elements the comparator ranks equal collapse here, so the set can be smaller
                // than the list.
                formatAttrs.addAll(faList);
                assocGroupAttrMap.put(assocGroupId, formatAttrs);
            }
        }
    }

    /**
     * Builds an array sized to the number of keys and fills slot i from position i+1. Positions
     * are expected to run 1..n without gaps. With keys 1, 2 and 4 the array has length 3 and holds
     * the attributes at 1 and 2 followed by null, and position 4 is left out.
     */
    public BformatAttr[] getPrimaryKeyList() {
        BformatAttr[] pkList = new BformatAttr[primaryKeyMap.size()];
        for (int i = 0; i < primaryKeyMap.size(); i++) {
            pkList[i] = getPrimaryKey(i + 1);
        }
        return pkList;
    }

    public BformatAttr getPrimaryKey(int position) {
        return primaryKeyMap.get(new Integer(position));
    }

    /**
     * Putting the same position again replaces the earlier attribute.
     */
    public void setPrimaryKey(int position, BformatAttr formatAttr) {
        primaryKeyMap.put(new Integer(position), formatAttr);
    }

    public List<BformatAttr> getHierachyItemAttr() {
        return hierachyItemAttr;
    }

    /**
     * Appends rather than replaces, so each call grows the list.
     */
    public void setHierachyItemAttr(BformatAttr formatAttr) {
        hierachyItemAttr.add(formatAttr);
    }

    public List<BformatAttr> getHierachyQtyAttr() {
        return hierachyQtyAttr;
    }

    public void setHierachyQtyAttr(BformatAttr hierachyQtyAttr) {
        this.hierachyQtyAttr.add(hierachyQtyAttr);
    }

    /**
     * Scans the list and stops at the first attribute whose format attribute id has the same int
     * value. When nothing matches, the loop runs to the end and the last element is returned. An
     * empty list gives null.
     */
    public BformatAttr getHierarchyItemAttr(Long formatAttr) {
        BformatAttr bItemAttr = null;
        Iterator<BformatAttr> iter = hierachyItemAttr.iterator();
        while (iter.hasNext()) {
            bItemAttr = iter.next();
            if (bItemAttr.getFormatAttrId().intValue() == formatAttr.intValue()) break;
        }
        return bItemAttr;
    }

    /**
     * Looks for the quantity attribute in the same association group as formatItemAttr, comparing
     * the int values of the group ids. A null argument or an empty list gives null. With no match
     * the last list element is returned. Both attributes must have a non-null association group.
     */
    public BformatAttr getHierachyQtyAttr(BformatAttr formatItemAttr) {
        BformatAttr bQtyAttr = null;
        if (formatItemAttr != null) {
            Iterator<BformatAttr> iter = hierachyQtyAttr.iterator();
            while (iter.hasNext()) {
                bQtyAttr = iter.next();
                if (bQtyAttr.getBassocGroup().getAssocGroupId().intValue() == formatItemAttr.getBassocGroup().getAssocGroupId().intValue())
                    break;
            }
        }
        return bQtyAttr;

    }

    public List<Brule> getNormalizationRuleList() {
        return normalizationRuleList;
    }

    public void setNormalizationRuleList(List<Brule> normalizationRuleList) {
        this.normalizationRuleList = normalizationRuleList;
    }

    public List<Brule> getBulkRuleList() {
        return bulkRuleList;
    }

    public void setBulkRuleList(List<Brule> bulkRuleList) {
        this.bulkRuleList = bulkRuleList;
    }

    public HashMap<Long, Collection<Brule>> getAttrValidationRuleMap() {
        return attrValidationRuleMap;
    }

    public void setAttrValidationRuleMap(
            HashMap<Long, Collection<Brule>> attrValidationRuleMap) {
        this.attrValidationRuleMap = attrValidationRuleMap;
    }

    public List<BlinkRelationship> getLinkRelationshipChildList() {
        return linkRelationshipChildList;
    }

    public void setLinkRelationshipChildList(
            List<BlinkRelationship> linkRelationshipChildList) {
        this.linkRelationshipChildList = linkRelationshipChildList;
    }

    public List<BlinkRelationship> getLinkRelationshipParentList() {
        return linkRelationshipParentList;
    }

    public void setLinkRelationshipParentList(
            List<BlinkRelationship> linkRelationshipParentList) {
        this.linkRelationshipParentList = linkRelationshipParentList;
    }

    public OrderedHashMap<Long, BformatAttr> getSummeryAttrMap() {
        return summeryAttrMap;
    }

    public OrderedHashMap<Long, BsummaryAttr> getSummeryAttrHash() {
        return summeryAttrHash;
    }



    /* ++ BASE REPO ATTRTAB ENHANCEMENTS -- DO NOT DELETE ++ */
    public HashMap<Long, BattrTab> getAttrTabIdToObjMap() {
        return attrTabIdToObjMap;
    }

    /* ++ BASE REPO ATTRTAB ENHANCEMENTS -- DO NOT DELETE ++ */
    public void setAttrTabIdToObjMap(HashMap<Long, BattrTab> attrTabIdToObjMap) {
        this.attrTabIdToObjMap = attrTabIdToObjMap;
    }

    /* ++ BASE REPO ATTRTAB ENHANCEMENTS -- DO NOT DELETE ++ */
    public HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>> getAttrTabIdToAttrMappingListMap() {
        return attrTabIdToAttrMappingListMap;
    }

    /* ++ BASE REPO ATTRTAB ENHANCEMENTS -- DO NOT DELETE ++ */
    public void setAttrTabIdToAttrMappingListMap(HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>> attrTabIdToAttrMappingListMap) {
        this.attrTabIdToAttrMappingListMap = attrTabIdToAttrMappingListMap;
    }

    /* ++ BASE REPO ATTRTAB ENHANCEMENTS -- DO NOT DELETE ++ */
    public ArrayList<BformatAttr> getListOfAttrsWithCodeSet() {
        return listOfAttrsWithCodeSet;
    }

    /* ++ BASE REPO ATTRTAB ENHANCEMENTS -- DO NOT DELETE ++ */
    public void setListOfAttrsWithCodeSet(ArrayList<BformatAttr> listOfAttrsWithCodeSet) {
        this.listOfAttrsWithCodeSet = listOfAttrsWithCodeSet;
    }


    /* ++ BASE REPO ATTRTAB ENHANCEMENTS -- DO NOT DELETE ++ */
    public HashMap<String, BformatAttr> getMapOfAttrsWithCustomWidgetType() {
        return mapOfAttrsWithCustomWidgetType;
    }

    /* ++ BASE REPO ATTRTAB ENHANCEMENTS -- DO NOT DELETE ++ */
    public void setMapOfAttrsWithCustomWidgetType(HashMap<String, BformatAttr> mapOfAttrsWithCustomWidgetType) {
        this.mapOfAttrsWithCustomWidgetType = mapOfAttrsWithCustomWidgetType;
    }

    public HashMap<String,String> getAttrNameToSysIdMap() {
        return attrNameToSysIdMap;
    }

    public void setAttrNameToSysIdMap(HashMap<String,String> attrNameToSysIdMap) {
        this.attrNameToSysIdMap = attrNameToSysIdMap;
    }
    public HashMap<Long, BformatAttr> getRepeatFormatAttrMap() {
        return repeatFormatAttrMap;
    }

    public void setRepeatFormatAttrMap(HashMap<Long, BformatAttr> repeatFormatAttrMap) {
        this.repeatFormatAttrMap = repeatFormatAttrMap;
    }
    public HashMap<String, BformatAttr> getCalculatedFormatAttrMap() {
        return calculatedFormatAttrMap;
    }

    public void setCalculatedFormatAttrMap(HashMap<String, BformatAttr> calculatedFormatAttrMap) {
        this.calculatedFormatAttrMap = calculatedFormatAttrMap;
    }

    /* -- BASE REPO ATTRTAB ENHANCEMENTS -- DO NOT DELETE -- */

    public void setFormatAttrMap(OrderedHashMap<Long, BformatAttr> formatAttrMap) {
        this.formatAttrMap = formatAttrMap;
    }

    /**
     * Replaces only attrMap; its values must be ids present in formatAttrMap for
     * getBformatAttrByAttr to return an attribute.
     */
    public void setAttrMap(HashMap<Long, Long> attrMap) {
        this.attrMap = attrMap;
    }
}
