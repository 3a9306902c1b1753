/*
 * Turns a stored import template (an import config and its detail records) into the structures
 * that a sync-in run and a display query need. One path builds an in-memory node tree from the
 * details, linked by previous UUID, prunes branches that reach no saved set, and stores the result
 * as a user preference with one level per kept node. A second path,
 * syncImportConfigConstructOrderMap, records for each detail the link relationships it is parent
 * or child in and its join columns, then numbers the details so that parents come before their
 * children. The createDataBatchTable overloads use that order map to build one staging table per
 * detail, with its prepared insert and key-lookup statements, and spill columns past the per-table
 * limit into overflow tables. The helpers share only the static facades, logger and environment
 * manager; all other state travels through their arguments.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.collection.internal.PersistentSet;

/**
 * Utility class for import related task.
 */
public class ImportUtil
{
    /**
     * Facade singletons are fetched once when the class loads and shared by every instance and
     * static helper. rf_ loads master repositories, and rlf_ loads link relationships and tests
     * which side of a link a repository is on.
     */
    private static RepositoryFacade rf_ = RepositoryFacade.getInstance();
    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
    /**
     * All enter, exit and error logging in this class goes to the logger obtained here.
     */
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    /**
     * Used only to resolve the localized message that is logged when a template detail has no data
     * columns.
     */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();

    /**
     *  Walk the linkRelHash to create the object hierarchy the UI used.
     *
     * @param node
     * @param linkRelHash
     * @param savedSet
     * @param bsession
     * @throws Exception
     */
    private void linkNodesUsingUUID(ImportlNode node, HashMap<String, ArrayList<BimportConfigDetail>> linkRelHash, BsavedSet savedSet, Bsession bsession)
        throws Exception
    {
        // Stops on a missing node, an empty map, or a node whose detail has no UUID. The map
        // shrinks as UUIDs are consumed, so the empty-map test ends the recursion once every
        // grouped detail has been placed.
        if (node == null || linkRelHash == null || linkRelHash.size() == 0) {
            return;
        }
        
        if (node.getImportConfigDetail() == null || node.getImportConfigDetail().getUuid() == null) {
            return;
        }

        // List of ImportConfigDetails that need to be connected.
        ArrayList<BimportConfigDetail> linkedNodeList = linkRelHash.get(node.getImportConfigDetail().getUuid());
        // The map is keyed by the parent's UUID, so this list holds the details whose prevUuid
        // equals this node's UUID. Having no list means this node is a leaf.
        if (linkedNodeList == null) {
            return;
        }
        Iterator<BimportConfigDetail> iter = linkedNodeList.iterator();

        while (iter.hasNext()) {

            // Create a node for this one.

            BimportConfigDetail configDetail = iter.next();
            // createNewNode also resolves the link relationship back to this node and attaches the
            // saved set when its repository matches.
            ImportlNode newNode = createNewNode(configDetail, node, savedSet, bsession);
            node.getLinkedNodeList().add( newNode );
        }

        // We are done with the ImportConfTemplate for this UUID.
        linkRelHash.remove(node.getImportConfigDetail().getUuid());

        // Recurse for the Nodes we just added to the hierarchy.
        ArrayList<ImportlNode> nodeList = node.getLinkedNodeList();

        // The UUID has already been removed from the map. A node whose UUID is reached a second
        // time therefore finds no list and returns, which keeps a cycle of prevUuid references
        // from recursing forever.
        if (nodeList == null || nodeList.size() == 0) {
            return;
        }
        Iterator<ImportlNode> iter2 = nodeList.iterator();

        while (iter2.hasNext()) {

            ImportlNode linkedNode = iter2.next();
            // Depth-first: each child's subtree is built before the next sibling is processed, and
            // all of them draw from the same shared map.
            linkNodesUsingUUID(linkedNode, linkRelHash, savedSet, bsession);
        }

        return;
    }

    /**
     * Create the tree of ImportNodes from the importConfig detail records
     *
     * @param importConfig
     * @param savedSet
     * @param bsession
     * @return
     * @throws Exception
     */
    private ImportlNode createImportNodeTree(BimportConfig importConfig, BsavedSet savedSet, Bsession bsession) throws CatalogException, Exception
    {
        // Hash Table of (parent) uuid to arrayList of ImportDetailConfig templates.
        HashMap<String, ArrayList<BimportConfigDetail>> detailListHash = new HashMap<String, ArrayList<BimportConfigDetail>>();

        // the root of the tree.
        ImportlNode rootNode = null;

        // Returns null for a missing template or one with no details, and the caller then works
        // with a null tree.
        if (importConfig == null || importConfig.getBimportConfigDetails() == null ||
                importConfig.getBimportConfigDetails().size() == 0) {
            return null;
        }

        Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();

        while (iter.hasNext()) {

            BimportConfigDetail configDetail = iter.next();

            // If this is the Root node of the tree, then create it and set as the rootNode.
            if (configDetail.getStartRepositoryInd() != null && configDetail.getStartRepositoryInd().intValue() == 1) {
                // Only a detail with start indicator 1 becomes the root. If several details carry
                // it, the last one iterated replaces the others, and if none does the tree stays
                // null.
                rootNode = createNewNode(configDetail, null, savedSet, bsession);
            }
            
            // Index this record by Prev UUID so we can use it when we create the tree.
            ArrayList<BimportConfigDetail> detailList = detailListHash.get( configDetail.getPrevUuid());

            // Every detail, the root included, is grouped under its prevUuid, and a null prevUuid
            // is a valid HashMap key. Example: details B and C with prevUuid U1 give the entry U1
            // -> [B, C], so the node whose UUID is U1 receives B and C as children.
            if (detailList == null) {
                detailList = new ArrayList<BimportConfigDetail>();
                detailListHash.put(configDetail.getPrevUuid(), detailList);
            }

            detailList.add(configDetail);
        }

        // Create the tree starting with the rootNode.
         linkNodesUsingUUID(rootNode, detailListHash, savedSet, bsession);        

        // Null when no detail had start indicator 1, because linkNodesUsingUUID returns
        // immediately for a null node.
        return rootNode;
    }

    /**
     * create a new linked Node object
     *
     * @param linkToAdd
     * @param prevNode
     * @return
     */
    private static ImportlNode createNewNode(BimportConfigDetail linkToAdd, ImportlNode prevNode, BsavedSet savedSet, Bsession bsession)
        throws Exception
    {
        // A null detail gives a null node, and the calling loop still adds that null to the child
        // list.
        if (linkToAdd == null) {
            return null;
        }
        
        ImportlNode retNode = new ImportlNode();
        retNode.setImportConfigDetail(linkToAdd);
        // The saved set is attached only when its first repository entry has the same repository
        // id as this detail's repository. Only that first entry is examined.
        if ((savedSet != null)
                && (savedSet.getBsavedSetRepos() != null)
                && (savedSet.getBsavedSetRepos().size() != 0)) {
            BsavedSetRepo savedSetRepo = savedSet.getBsavedSetRepos().iterator().next();
            if (savedSetRepo.getBmasterRepository().getRepositoryId().intValue() == linkToAdd.getBmasterRepository().getRepositoryId().intValue()) {
                retNode.getSavedSetList().add(savedSet);
            }
        }
        // Find the link (relationship) from this import template to it's parent.
        if (prevNode != null) {
            // A link is looked for only on non-root nodes, so the root keeps a null link
            // relationship.
            BimportConfigLink configLink = null;

            if (linkToAdd.getBimportConfigLinks() != null && linkToAdd.getBimportConfigLinks().size() > 0 ) {
                Iterator<BimportConfigLink> linkIter = linkToAdd.getBimportConfigLinks().iterator();
                while (linkIter.hasNext()) {

                    BimportConfigLink curLink = linkIter.next();
                    // The master repository object is reloaded for each candidate link and passed
                    // to isChildRepoInLink, which decides whether this detail's repository is on
                    // the child side.
                    MasterRepositoryObject repoObj = rf_.getMasterRepository(linkToAdd.getBmasterRepository().getMasterRepositoryId(),
                            bsession);
                    // Find the parent Node by finding the parent repo in our repoList
                    // that is him.
                    if (rlf_.isChildRepoInLink(curLink.getBlinkRelationship(), repoObj, bsession) &&
                            (curLink.getBlinkRelationship().getBmasterRepository().getRepositoryId().intValue() ==
                            prevNode.getImportConfigDetail().getBmasterRepository().getMasterRepositoryId().intValue())) {
                        // First pass: a link on this detail where this repository is the child and
                        // the link's parent repository id equals the parent node's master
                        // repository id. The first such link wins.
                        configLink = curLink;
                        break;
                    }
                }
            }

            // Sometimes the Parent is on the other side of the link, so look across the link.
            if (configLink == null) {
                if (prevNode != null) {                    
                    BimportConfigDetail prevDeatil = prevNode.getImportConfigDetail();
                    if (prevDeatil.getBimportConfigLinks() != null && prevDeatil.getBimportConfigLinks().size() > 0 ) {
                        Iterator<BimportConfigLink> linkIter = prevDeatil.getBimportConfigLinks().iterator();
                        while (linkIter.hasNext()) {
                            BimportConfigLink curLink = linkIter.next();

                            MasterRepositoryObject repoObj = rf_.getMasterRepository(linkToAdd.getBmasterRepository().getMasterRepositoryId(),
                                    bsession);
                            // Second pass over the parent's links. Here this repository must not
                            // be on the child side, and the link's parent repository id must equal
                            // this detail's master repository id.
                            if ((rlf_.isChildRepoInLink(curLink.getBlinkRelationship(), repoObj, bsession) == false) &&
                                    (curLink.getBlinkRelationship().getBmasterRepository().getRepositoryId().intValue() ==
                                    linkToAdd.getBmasterRepository().getMasterRepositoryId().intValue())) {
                                configLink = curLink;
                                break;
                            }
                        }
                    }
                }
            }

            // Should have found a Link between this repo and the parent, since the Template was valid when it was created.
            if (configLink != null) {
                // If neither pass matched, the node keeps a null link relationship, and
                // addUserPrefLevel later skips that node together with its whole subtree.
                retNode.setLinkRelationship(configLink.getBlinkRelationship());
            }
        }

        return retNode;
    }

    /**
     * recurse through the nodes, adding a userpreflevel for each one.
     * @param userPrefLevelList
     * @param node
     * @param parentNode
     * @param isParentRoot
     * @param bsession
     */
    private void addUserPrefLevel(ArrayList<BuserPrefLevel> userPrefLevelList, ImportlNode node, ImportlNode parentNode, boolean isParentRoot, Bsession bsession)
        throws Exception
    {
        logger.log(Level.FINE, "Enter");

        // A node with no link relationship ends the walk for itself and all of its descendants,
        // because the recursion below is never reached.
        if (node == null ||
                node.getImportConfigDetail() == null ||
                node.getLinkRelationship() == null) {
            return;
        }

        // Looked up only to record the linked repository id. A null result leaves linkedRepoId
        // null.
        MasterRepositoryObject repoObj = rf_.getMasterRepository(
                node.getImportConfigDetail().getBmasterRepository().getMasterRepositoryId(), bsession);

        BuserPrefLevel thisLevel = new BuserPrefLevel();

        thisLevel.setBlinkRelationship(node.getLinkRelationship());
        // Level ids are the negated detail ids, and prevId stays 0 for children of the root.
        // Example: detail 15 under detail 9 gives level id -15 with previous id -9, while a detail
        // directly under the root gets previous id 0.
        int prevId = 0;
        if (isParentRoot == false) {
            prevId = parentNode.getImportConfigDetail().getImportConfigDetailId().intValue() * -1;
        }
        thisLevel.setUserPrefLevelId(new Long(node.getImportConfigDetail().getImportConfigDetailId().longValue() * -1));
        thisLevel.setPrevUserPrefLevelId(new Long(prevId));
        thisLevel.setLinkedRepoId(repoObj == null ? null : repoObj.getMasterRepository().getRepositoryId());

        // Saved set ids are joined with commas in iteration order, so ids 3 and 8 give "3,8". With
        // no saved sets the id list is left unset on the level.
        if (node.getSavedSetList() != null && node.getSavedSetList().size() > 0) {
          boolean first = true;
          String ssIdListStr = "";
          Iterator<BsavedSet> ssIter = node.getSavedSetList().iterator();
          while (ssIter.hasNext()) {
            if (first) {    
              first = false;
            } else {
              ssIdListStr = ssIdListStr + ",";
            }
            BsavedSet ss = ssIter.next();
            ssIdListStr = ssIdListStr + ss.getSavedSetId().intValue();
          }
          thisLevel.setSavedSetIdList(ssIdListStr);
        }

        // The display attribute set built here is always empty, so each level is stored with no
        // display attributes.
        ArrayList<BuserPrefDisplayAttr> userPrefDisplayAttrList = new ArrayList<BuserPrefDisplayAttr>();
        
        HashSet<BuserPrefDisplayAttr> aSet = new HashSet<BuserPrefDisplayAttr>();
        aSet.addAll(userPrefDisplayAttrList);
        thisLevel.setBuserPrefDisplayAttrs(aSet);
        // A level is appended before its children's levels, so the list comes out in pre-order.
        userPrefLevelList.add(thisLevel);
        if (node.getLinkedNodeList() != null && node.getLinkedNodeList().size() > 0) {
            Iterator<ImportlNode> iter = node.getLinkedNodeList().iterator();
            while (iter.hasNext()) {
                ImportlNode childNode = iter.next();
                // Children pass isParentRoot=false, so their previous id is always derived from
                // this node's detail id.
                addUserPrefLevel(userPrefLevelList, childNode, node, false, bsession);
            }
        }

        logger.log(Level.FINE, "Exit");
    }

    /**
     * Create the ICDMap.  This is a map that holds an ICD Node for 
     * each distinct repo AND link in the Template.
     * 
     * @param ic
     * @return
     * @throws Exception
     */
    private HashMap<String, ICDNodeObj> initializeRepoIcdMap(BimportConfig ic)
        throws Exception
    {
        // The map to return
        HashMap<String, ICDNodeObj> repoIcdMap = new HashMap<String, ICDNodeObj>();
        // A null template or detail set yields an empty map rather than null.
        if (ic == null || ic.getBimportConfigDetails() == null) {
            return repoIcdMap;
        }

        Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
        while (iter.hasNext()) {
            BimportConfigDetail icd = iter.next();
            ICDNodeObj icdNode = new ICDNodeObj(icd);
            // Details that produce the same repo-link key collapse into one entry, and the last
            // one iterated is kept.
            String key = composeRepoIcdMapKey(icd);
            repoIcdMap.put(key, icdNode);
        }

        return repoIcdMap;
    }
    
    /**
     * Create the key (RepoId-LinkId) for use in the repoIdMap
     *  
     * @param icd
     * @return
     * @throws Exception
     */
    private static String composeRepoIcdMapKey(BimportConfigDetail icd)
        throws Exception
    {
        // Only a null detail yields the bare key "0".
        String retValue = "0";
        int thisLinkRelId = 0;

        if (icd != null) {
            Long thisRepoId = icd.getBmasterRepository().getMasterRepositoryId();            
            // Find the link Id - will set dup ICD links 4 same repo but that is OK

            if (icd.getBimportConfigLinks() != null && icd.getBimportConfigLinks().size() > 0) {
                // Only the first link in the set's iteration order contributes its id. A detail
                // with no links uses 0.
                Iterator<BimportConfigLink> iterLink = icd.getBimportConfigLinks().iterator();
                BimportConfigLink icl = iterLink.next();
                thisLinkRelId = icl.getBlinkRelationship().getLinkRelationshipId().intValue();
            }

            // Example: master repository 42 whose first link relationship is 7 gives "42-7", and
            // with no links it gives "42-0". The helpers below match on the prefix "42-", where
            // the hyphen keeps repository 4 from matching keys of repository 42.
            retValue = thisRepoId.intValue() + "-" + thisLinkRelId;
        }

        return retValue;
    }

    /**
     * return the ICL associated with the passed ICD
     * 
     * @param icd
     * @return
     * @throws Exception
     */
    private static BimportConfigLink getICLFromICD(BimportConfigDetail icd, Session session, Bsession bsession)
        throws Exception
    {
        BimportConfigLink retVal = null;

        logger.log(Level.INFO, "Enter - importConfigId " + icd.getImportConfigDetailId());

        // The session arguments are not used. The first link in iteration order is returned, or
        // null when there are none. icd must be non-null because it is dereferenced for logging.
        if (icd.getBimportConfigLinks() != null && icd.getBimportConfigLinks().size() > 0) {
            Iterator<BimportConfigLink> iter = icd.getBimportConfigLinks().iterator();
            BimportConfigLink icl = iter.next();
            retVal = icl;
        }
        logger.log(Level.INFO, "Exit - importConfigId " + icd.getImportConfigDetailId());

        return retVal;
    }


    /**
     * Get the repository id of the parent or child of the LR
     * 
     * @param lr
     * @return
     * @throws Exception
     */
    private Long getLrRepoId(BlinkRelationship lr, boolean forParent, Bsession bsession)
        throws Exception
    {
        Long retVal = null;

        logger.log(Level.INFO, "Enter ");
        if (lr != null) {
            // The parent side is the link's own master repository.
            BmasterRepository aRepo = lr.getBmasterRepository();  // parent

            if (forParent == false) {
                // The child side is taken from the first entry of the child repository set, so a
                // link with several child repositories reports only that one. An empty set throws
                // NoSuchElementException.
                BlinkChildRepository linkChildRepository = lr.getBlinkChildRepositories().iterator().next();
                aRepo = linkChildRepository.getBmasterRepository();
            }
            // Both sides report the master repository id, which is what the repo-link keys of the
            // ICD map are built from.
            retVal = aRepo.getMasterRepositoryId();
        }
        logger.log(Level.INFO, "Exit");
        return retVal;
    }


    /**
     * Get the joinCol list on this LR
     * @param lr
     * @return
     * @throws Exception
     */
    private static ArrayList<BlinkJoinCondition> getJoinColList(BlinkRelationship lr, Session session, Bsession bsession)
        throws Exception
    {
        ArrayList<BlinkJoinCondition> retVal = new ArrayList<BlinkJoinCondition>();
        if (lr != null) {
            // An uninitialized Hibernate lazy set is replaced by a list fetched through the link
            // facade, so the iteration below does not have to initialize the lazy collection. The
            // loaded set is written back onto lr, so later calls on the same object reuse it.
            if ((lr.getBlinkJoinConditions() instanceof PersistentSet) && (!(((PersistentSet) lr.getBlinkJoinConditions()).wasInitialized()))) {
                List<BlinkJoinCondition> ljList = RepositoryLinkFacade.getInstance().getLinkJoinConditionList(lr.getLinkRelationshipId(), true, bsession);
                HashSet<BlinkJoinCondition> set = new HashSet<BlinkJoinCondition>();
                set.addAll(ljList);
                lr.setBlinkJoinConditions(set);
            }

            // The result is a new list, so callers can keep or change it without touching the
            // entity's set.
            Iterator<BlinkJoinCondition> joinIter = lr.getBlinkJoinConditions().iterator();
            while (joinIter.hasNext()) {
                BlinkJoinCondition ljc = joinIter.next();
                retVal.add(ljc);
            }
        }
        return retVal;
    }

    
    /**
     * add the passed list of JoinColumns to the Hash map list for thie passed repoId Node
     * 
     * @param repoIcdMap
     * @param repoId
     * @param jcList
     * @throws Exception
     */
    private void addToIcdNodeJoinCols(HashMap<String, ICDNodeObj> repoIcdMap, Long repoId, ArrayList<BlinkJoinCondition> jcList)
        throws Exception
    {
        String key = repoId.intValue() + "-";
        Long parentRepoId = null;
        
        // Nothing is recorded when the map or the join list is null. repoId must not be null,
        // because it is used to build the key prefix first.
        if (repoIcdMap == null || jcList == null) {
            return;
        }
        Iterator<String> iterMap = repoIcdMap.keySet().iterator();
        while (iterMap.hasNext()) {
            String thisKey = iterMap.next();
            // Entries are matched by key prefix. Every entry whose key starts with repoId and a
            // hyphen is updated, including each link variant of the repository.
            if (thisKey.startsWith(key)) {
                ICDNodeObj icdNode = repoIcdMap.get(thisKey);
                // A new inner map is created when none exists, and it is stored back on the node
                // at the end of this entry's processing.
                HashMap<Long, ArrayList<ICDNodeJoinCol>> joinColMap =  icdNode.getJoinColsMap();
                if (joinColMap == null) {
                    joinColMap = new HashMap<Long, ArrayList<ICDNodeJoinCol>>();
                }
                ArrayList<ICDNodeJoinCol> colList = new ArrayList<ICDNodeJoinCol>();
                boolean mustGetColList = true;
                
                Iterator<BlinkJoinCondition> iter = jcList.iterator();
                while (iter.hasNext()) {
                    BlinkJoinCondition jc = iter.next();
                    // All conditions in the list come from one link relationship, so the parent
                    // repository id read here selects which bucket of the node's map receives the
                    // column pairs.
                    parentRepoId = jc.getBlinkRelationship().getBmasterRepository().getMasterRepositoryId();
                    if (mustGetColList) {
                        mustGetColList = false;
                        // The existing list for that parent repository is fetched once and
                        // appended to, so a second call for the same link adds the same pairs
                        // again.
                        colList = joinColMap.get(parentRepoId);
                        if (colList == null) {
                            colList = new ArrayList<ICDNodeJoinCol>();
                        }
                    }
                    
                    // Conditions missing either side are skipped. Example: parent format attribute
                    // 101 and child format attribute 205 on link 7 become the pair F_101 / F_205,
                    // tagged with link 7.
                    if (jc.getBformatAttrByParentFormatAttrId() != null &&  jc.getBformatAttrByChildFormatAttrId() != null) {
                        String parentFname = "F_" + jc.getBformatAttrByParentFormatAttrId().getFormatAttrId().intValue();
                        String childFname = "F_" + jc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue();
                        ICDNodeJoinCol njc = new ICDNodeJoinCol(parentFname, childFname,
                                jc.getBlinkRelationship().getLinkRelationshipId());
                        colList.add(njc);
                    }
                }
                joinColMap.put(parentRepoId, colList);
                icdNode.setJoinColsMap(joinColMap);                
            }
        }
    }
    

    /**
     * add thie LinkId to the ICD node for repo indicated by RepoId
     * 
     * @param repoIcdMap
     * @param repoId
     * @param lrId
     * @throws Exception
     */
    private static void addToIcdNodeIamParentinLRList(HashMap<String, ICDNodeObj> repoIcdMap, Long repoId, Long lrId)
        throws Exception
    {
        String key = repoId.intValue() + "-";        
        // Every entry whose key starts with the repository id and a hyphen (one entry per link
        // variant of that repository) gets the link id.
        if (repoIcdMap == null || lrId == null) {
            return;
        }
        Iterator<String> iter = repoIcdMap.keySet().iterator();
        while (iter.hasNext()) {
            String thisKey = iter.next();
            if (thisKey.startsWith(key)) {
                ICDNodeObj icdNode = repoIcdMap.get(thisKey);

                ArrayList<Long> aList = icdNode.getIAmParentinLRList();
                if (aList == null) {
                    aList = new ArrayList<Long>();
                }
                // Duplicates are filtered through alreadyInList, so each link id appears at most
                // once per node.
                if (alreadyInList(aList, lrId)) {
                } else {
                    aList.add(lrId);
                    icdNode.setIAmParentinLRList(aList);
                }
            }
        }
    }

    
    /**
     * check if the LR is lready in this IDC node's list
     * 
     * @param aList
     * @param lrId
     * @return
     * @throws Exception
     */
    private static boolean alreadyInList(ArrayList<Long> aList, Long lrId)
        throws Exception
    {
        boolean found = false;
        
        // Compares by long value rather than by Long identity. A null list or a null id counts as
        // not found.
        if (aList != null && lrId != null) {
            Iterator<Long> iter = aList.iterator();
            while (found == false && iter.hasNext()) {
                Long value = iter.next();
                if (value.longValue() == lrId.longValue()) {
                    found = true;
                }
            }
        }
        return found;
    }
    
    /**
     * Add the lrId to the list of those that use this repo as the child
     *
     * @param repoIcdMap
     * @param repoId
     * @param lrId
     * @throws Exception
     */
    private static void addToIcdNodeIamChildinLRList(HashMap<String, ICDNodeObj> repoIcdMap, Long repoId, Long lrId, Long parentLinkICDId)
        throws Exception
    {
        String key = repoId.intValue() + "-";
        if (repoIcdMap == null || lrId == null) {
            return;
        }

        Iterator<String> iter = repoIcdMap.keySet().iterator();
        while (iter.hasNext()) {
            String thisKey = iter.next();
            if (thisKey.startsWith(key)) {
                ICDNodeObj icdNode = repoIcdMap.get(thisKey);

                ArrayList<Long> aList = icdNode.getIAmChildinLRList();
                if (aList == null) {
                    aList = new ArrayList<Long>();
                }
                // Same prefix matching and duplicate filtering as the parent list, applied to the
                // child-side list.
                if (alreadyInList(aList, lrId)) {
                } else {
                    aList.add(lrId);
                    icdNode.setIAmChildinLRList(aList);
                }

                // Unlike the list, the link-to-parent-detail map is overwritten on each call, so
                // the last parentLinkICDId recorded for a link wins. The node must already hold a
                // non-null map, because none is created here.
                HashMap<Long, Long> aMap = icdNode.getLinkRelParentIcdMap();
                aMap.put(lrId, parentLinkICDId);
                icdNode.setLinkRelParentIcdMap(aMap);

            }
        }
    }
    
    /**
     * Map the master repository id of each ICD to its AutoGen colName
     *
     */
    public HashMap<Long, String> getAutoGenColNameMap(BimportConfig ic, Bsession bsession)
        throws Exception
    {
        HashMap<Long, String> colNameMap = new HashMap<Long, String>();
        logger.log(Level.INFO, "Enter - importConfigId " + ic.getImportConfigId());
        
        // Keys are master repository ids, while the column name is looked up by repository id. A
        // repository without a sequence attribute maps to null.
        if (ic != null && ic.getBimportConfigDetails() != null) {
             Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
             while (iter.hasNext()) {
                 BimportConfigDetail icd = iter.next();
                 BmasterRepository mr = icd.getBmasterRepository();
                 colNameMap.put(mr.getMasterRepositoryId(), getAutoGenColName(mr.getRepositoryId(), bsession));
             }
        }
        logger.log(Level.INFO, "Exit - importConfigId " + ic.getImportConfigId());
        return colNameMap;
    }

    /**
     * Get the name of the Link Relationship between this ICD and it's parent
     */
    public String getLinkRelName(BimportConfigDetail icd, Session session, Bsession bsession)
        throws Exception
    {
        // "ROOT" is returned only for a null detail. A detail without links falls back to its
        // repository's name; otherwise the first link relationship's name is used.
        String retValue = "ROOT";

        if (icd != null) {

            BlinkRelationship lr = getLinkRelFromICD(icd, session, bsession);
            if (lr != null) {
                retValue = lr.getName();
            } else {
                retValue = icd.getBmasterRepository().getName();
            }
        }
        return retValue;
    }


    
    /**
     * return boolean, is the column multilangual?
     */
    private boolean isMultiLangCol(BimportConfigColumn icc) {

        boolean retVal = false;
        
        BformatAttr fa = icc.getBformatAttr();
        // Both conditions must hold: the format attribute allows multiple languages (indicator 1),
        // and the column carries either an alias or a non-empty language extension.
        if ((fa.getMultiLangSupportInd() != null) && (fa.getMultiLangSupportInd().intValue() == 1 ) 
                && ((icc.getColumnAlias() != null) || (icc.getLanguageExt() != null && icc.getLanguageExt().length() > 0))) {
                retVal = true;
        }
        
        return retVal;
    }

    /**
     * return boolean, is this a repeatable column?
     */
    private boolean isRepeatableCol(BimportConfigColumn icc) {

        boolean retVal = false;
        
        BformatAttr fa = icc.getBformatAttr();

        if ((fa.getRepeatableInd() != null) && (fa.getRepeatableInd().intValue() == 1 )) {
                retVal = true;
        }
        
        return retVal;
    }

    /**
     * Return the name of this attribute, depending on whether this
     * an XML based import or? 
     */
    private String getAttrName(BimportConfigColumn icc, boolean isMultiLangCol, boolean isXmlExchange)
    {
        // Special column gets done here.
        BformatAttr fa = icc.getBformatAttr();
        String retVal = fa.getName();

        // XML exchange always uses the restricted name. Otherwise a non-default language extension
        // prefixes the name, so extension DE on attribute Color gives "_ML_DE_Color".
        if (isXmlExchange) {
            retVal = fa.getRestrictedName();
        } else if (icc.getLanguageExt() != null && icc.getLanguageExt().length() > 0 && EPIMUtility.isDefaultLang(icc.getLanguageExt()) == false) {
            retVal = "_ML_" + icc.getLanguageExt() + "_" + retVal;
        }
        return retVal;
    }

    /**
     * add the multilang langExt to the fname for multilang cols.
     */    
    private String addLangExt(BimportConfigColumn icc)
    {
        String retVal = "";

        // Produces the suffix that is appended to F_ names so that each language of one attribute
        // gets its own column. For example, F_12 with extension DE becomes F_12_DE, while a
        // default or missing extension adds nothing.
        if (icc.getLanguageExt() != null && icc.getLanguageExt().length() > 0 && EPIMUtility.isDefaultLang(icc.getLanguageExt()) == false) {
            retVal = "_" + icc.getLanguageExt();
        }
        return retVal;
    }
    
    /**
     * Find the ICD in the orderMap and return the ICD Node
     * @param icd
     * @param icdOrderMap
     * @return
     * @throws Exception
     */
    private static ICDNodeObj findIcdInOrderMap(BimportConfigDetail icd, HashMap<Long, ICDNodeObj> icdOrderMap)
        throws Exception
    {
        ICDNodeObj retVal = null;
        
        // Linear scan comparing detail ids by int value. Returns null when the map is null or
        // holds no node for this detail, and callers that dereference the result need the detail
        // to be present.
        if (icdOrderMap != null) {
            boolean found = false;
            Iterator<Long> iter = icdOrderMap.keySet().iterator();
            while (iter.hasNext() && (found == false)) {
                Long  num = iter.next();
                ICDNodeObj aNode = icdOrderMap.get(num);
                if (aNode.icd.getImportConfigDetailId().intValue() == icd.getImportConfigDetailId().intValue()) {
                    found = true;
                    retVal = aNode;
                }
            }
        }
        return retVal;
    }
    
    private  HashMap<String, String> getLRJoinColFnames(BimportConfigDetail icd, Session session, Long jobId, Bsession bsession)
        throws Exception
    {
        HashMap<String, String> retMap = new HashMap<String, String>();        
        HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
        retMap = getLRJoinColFnames(icd, icdOrderMap, session, bsession);
        return retMap;
    }

    /**
     * return the Join Columns for the Link Relationship for this ICD.
     * This will be a map of child Fname to parent Fname
     * 
     * @param icd
     * @return
     * @throws Exception
     */
    private  HashMap<String, String> getLRJoinColFnames(BimportConfigDetail icd, HashMap<Long, ICDNodeObj> icdOrderMap, Session session, Bsession bsession)
        throws Exception
    {
        HashMap<String, String> retMap = new HashMap<String, String>();
        // This node's join-column map is the source of the pairs; the parent links only decide
        // which parent repositories' buckets are merged in.
        ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);

        // forAutoGenAttr is passed as true, so the parents come from the node's child-in-link list
        // rather than from the extended attribute link.
        ArrayList<BlinkRelationship> lrList = getParentLinkRelList(icd, icdOrderMap, session, true, bsession);
        if (lrList != null) {
            Iterator<BlinkRelationship> iter = lrList.iterator();
            while (iter.hasNext()) {
                BlinkRelationship lr = iter.next();
                Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();

                // Get the joinCol Map for ths List
                HashMap<String, String> thisMap = setupLRJoinColFnamesMap(thisNode, parentRepoId);
                // Pairs from several parents merge into one map, so a child column joined to two
                // parents keeps the pair from the later parent.
                retMap.putAll(thisMap);
            }
        }

        return retMap;
    }
    

    /**
     * Return the link relationship of this ICD that has subtype code 0 (extended attribute), or null
     * 
     * @param icd
     * @return
     * @throws Exception
     */
    public BlinkRelationship isExtendedAttrRepo(BimportConfigDetail icd, Session session, Bsession bsession)
        throws Exception
    {
        BlinkRelationship returnVal = null;

        logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId());
        if (icd.getBimportConfigLinks() != null && icd.getBimportConfigLinks().size() > 0) {
            Iterator<BimportConfigLink> iter = icd.getBimportConfigLinks().iterator();
            while (iter.hasNext()) {
                BimportConfigLink icl = iter.next();
                BlinkRelationship lr = icl.getBlinkRelationship();  
                // Every link is checked, so if more than one has subtype "0" the last one found is
                // returned. The match is reloaded through the link facade instead of being taken
                // from the detail's link.
                if (lr.getSubTypeCode() != null && lr.getSubTypeCode().equalsIgnoreCase("0")) {
                    lr = rlf_.getLinkRelationship(lr.getLinkRelationshipId(), bsession);
                    returnVal = lr;
                }
            }
        }
        logger.log(Level.INFO, "Exit - importConfigDetailId " + icd.getImportConfigDetailId());
        
        return returnVal;
    }

    /**
     * Return the link relationship of this ICD that has subtype code 3 (DAM link), or null
     * 
     * @param icd
     * @return
     * @throws Exception
     */
    public BlinkRelationship isDAMLinkRepo(BimportConfigDetail icd, Session session, Bsession bsession)
        throws Exception
    {
        BlinkRelationship returnVal = null;

        logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId());
        
        if (icd.getBimportConfigLinks() != null && icd.getBimportConfigLinks().size() > 0) {
            Iterator<BimportConfigLink> iter = icd.getBimportConfigLinks().iterator();
            while (iter.hasNext()) {
                BimportConfigLink icl = iter.next();
                BlinkRelationship lr = icl.getBlinkRelationship();  
                // Same scan as isExtendedAttrRepo but for subtype "3". The last match is returned
                // after being reloaded through the link facade.
                if (lr.getSubTypeCode() != null && lr.getSubTypeCode().equalsIgnoreCase("3")) {
                    lr = rlf_.getLinkRelationship(lr.getLinkRelationshipId(), bsession);
                    returnVal = lr;
                }
            }
        }
        logger.log(Level.INFO, "Exit - importConfigDetailId " + icd.getImportConfigDetailId());
        
        return returnVal;
    }

    
    /**
     * return the extended attribute link relationship (subtypeCode 0) of this ImportConfigDetail, or null
     * @param icd
     * @return
     * @throws Exception
     */
    public BlinkRelationship isImportConfigDetailExtendedRepo(BimportConfigDetail icd, Session session, Bsession bsession)
        throws Exception
    {
        BlinkRelationship returnValue = null;

        // Null-safe wrapper: a null detail gives null instead of the exception that
        // isExtendedAttrRepo would raise while logging.
        if (icd != null) {
            BlinkRelationship lr = isExtendedAttrRepo(icd, session, bsession);
            if (lr != null) {
                returnValue = lr;
            }
        }
        return returnValue;
    }


    
    /**
     * get all parents of this icd
     * 
     * @param icd
     * @return
     * @throws Exception
     */
    public ArrayList<BlinkRelationship> getParentLinkRelList(BimportConfigDetail icd, Session session, boolean forAutoGenAttr, Bsession bsession1, Long jobId)
        throws Exception
    {
        HashMap<Long, ICDNodeObj> icdOrderMap = null;
        
        // The job's order map is loaded only when it will be used. Otherwise null is passed down,
        // and the extended attribute link is returned instead.
        if (icd != null && forAutoGenAttr) {
            icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
        }
        return getParentLinkRelList(icd, icdOrderMap, session, forAutoGenAttr, bsession1);
    }

    
    /**
     * Get all Parents of this icd
     * 
     * @param icd
     * @return
     * @throws Exception
     */
    private  ArrayList<BlinkRelationship> getParentLinkRelList(BimportConfigDetail icd, HashMap<Long, ICDNodeObj> icdOrderMap, Session session, boolean forAutoGenAttr, Bsession bsession1)
        throws Exception
    {
        ArrayList<BlinkRelationship> lrList = null;
        if (icd != null && forAutoGenAttr) {
            // In the auto-gen case the detail must be present in the order map, because the found
            // node is dereferenced without a check.
            ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
            ArrayList<Long> linkRelIdList = thisNode.getIAmChildinLRList();
            // Each id in the child-in-link list is reloaded as a full link relationship. A null
            // list gives a null result, not an empty one.
            if (linkRelIdList != null) {
                lrList = new ArrayList<BlinkRelationship>();
                Iterator<Long> lrIter = linkRelIdList.iterator();
                while (lrIter.hasNext()) {
                    Long lrId = lrIter.next();
                    BlinkRelationship lr = rlf_.getLinkRelationship(lrId, bsession1);
                    lrList.add(lr);
                }
            }
        } else {
            // Without auto-gen, at most one parent is reported: the extended attribute link, or
            // null when there is none.
            BlinkRelationship lr = isImportConfigDetailExtendedRepo(icd, session, bsession1);
            if (lr != null) {
                lrList = new ArrayList<BlinkRelationship>();
                lrList.add(lr);
            }
        }
        return lrList;
    }


    /**
     * get the parent relationship list IDs
     * 
     * @param icd
     * @param session
     * @param forAutoGenAttr
     * @param bsession1
     * @param jobId
     * @return
     * @throws Exception
     */
    public ArrayList<Long> getParentLinkRelIdList(BimportConfigDetail icd, Session session, boolean forAutoGenAttr, Bsession bsession1, Long jobId)
        throws Exception
    {
        HashMap<Long, ICDNodeObj> icdOrderMap = null;
        
        if (icd != null && forAutoGenAttr) {
            icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
        }
        return getParentLinkRelIdList(icd, icdOrderMap, session, forAutoGenAttr, bsession1);
    }
    
    /**
     * get the parent repo link ID list
     * 
     * @param icd
     * @param icdOrderMap
     * @param session
     * @param forAutoGenAttr
     * @param bsession1
     * @return
     * @throws Exception
     */
    private  ArrayList<Long> getParentLinkRelIdList(BimportConfigDetail icd, HashMap<Long, ICDNodeObj> icdOrderMap, Session session, boolean forAutoGenAttr, Bsession bsession1)
        throws Exception
    {
        ArrayList<Long> lrList = null;
        if (icd != null && forAutoGenAttr) {
            ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
            ArrayList<Long> linkRelIdList = thisNode.getIAmChildinLRList();
            if (linkRelIdList != null) {
                lrList = new ArrayList<Long>();
                // A copy of the node's list is returned, so callers can change it without
                // affecting the node.
                lrList.addAll(linkRelIdList);
            }
        } else {
            BlinkRelationship lr = isImportConfigDetailExtendedRepo(icd, session, bsession1);
            if (lr != null) {
                lrList = new ArrayList<Long>();
                lrList.add(lr.getLinkRelationshipId());
            }
        }
        return lrList;
    }

    /**
     * create the map from Child Fname to parent Fname for 
     * the passed parent repo.
     * 
     * @param thisNode
     * @param parentRepoId
     * @return
     * @throws Exception
     */
    public  HashMap<String, String> setupLRJoinColFnamesMap(ICDNodeObj thisNode, Long parentRepoId)
        throws Exception
    {
        HashMap<String, String> retValue = new HashMap<String, String>();

        // Parent repository ids are compared by int value, so only the bucket for parentRepoId is
        // read. Keys are child F_ names and values are parent F_ names, for example F_205 ->
        // F_101. A null node or map gives an empty result.
        if (thisNode != null && thisNode.getJoinColsMap() != null) {
            Iterator<Long> iter = thisNode.getJoinColsMap().keySet().iterator();
            while (iter.hasNext()) {
                Long pRepoId = iter.next();
                if (pRepoId.intValue() == parentRepoId.intValue()) {
                    ArrayList<ICDNodeJoinCol> jcList =  thisNode.getJoinColsMap().get(pRepoId);
                    if (jcList != null) {
                        Iterator<ICDNodeJoinCol> jcIter = jcList.iterator();
                        while (jcIter.hasNext()) {
                            ICDNodeJoinCol jc = jcIter.next();
                            retValue.put(jc.getChildJoinColFname(), jc.getParentJoinColFname());
                        }
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Any positive alternate key indicator marks a key column. In createDataBatchTable the same
     * indicator value becomes the column's key in the key-name map.
     */
    private boolean isAlternateKey(BimportConfigColumn icc)
    {
    	boolean retVal = false;
        if (icc.getAlternatePkeyInd() != null && icc.getAlternatePkeyInd().longValue() > 0) {
        	retVal = true;
        }
    	return retVal;
    }

    
    /**
     * Only sparse imports are capped: a non-key column is refused once sparseColNum exceeds
     * sparseColMax. The caller increments sparseColNum when naming the column, before this check,
     * so with a cap of 100 the columns Col1 to Col99 are kept and Col100 onward are not added.
     */
    private boolean shouldKeepAddingCols(BimportConfigColumn icc, boolean isSparseImport, int sparseColNum, int sparseColMax)
    {
    	boolean retVal = true;
        
         if (isSparseImport ) {
            boolean isKey = isAlternateKey(icc);
            if (!isKey)  {
                if (sparseColNum > sparseColMax) {
                    retVal = false;
                }
            }
        }
        
        return retVal;
    }
    
    /**
     * collect the key cols of the passed list into priKeyList.
     * @param totalList
     * @param priKeyList
     * @throws Exception
     */
    private void separateImportConfigCols(Set<BimportConfigColumn> totalList, ArrayList<BimportConfigColumn> priKeyList)
        throws Exception
    {
        // Columns without a format attribute are skipped. Only alternate-key columns are collected
        // into priKeyList, and the input set is left unchanged.
        if (totalList != null) {
            Iterator<BimportConfigColumn> iter = totalList.iterator();
            while (iter.hasNext()) {
                BimportConfigColumn icc = iter.next();
                BformatAttr fa = icc.getBformatAttr();
                if (fa == null) {
                    continue;
                }
                String fName= "F_" + fa.getFormatAttrId().longValue();
                
                if (isAlternateKey(icc)) {
                    priKeyList.add(icc);
                }
            }
        }
    }
    
    /**
     * Add the passed info to the tabColInfo oibject so it can be used by the sync
     * actions
     * 
     * @param tabColInfo
     * @param fName
     * @param attrName
     * @param icc
     * @param colNum
     * @throws Exception
     */
    private void addToTabColInfo(TableColumnInfo tabColInfo, String fName, String attrName, BimportConfigColumn icc, int colNum)
        throws Exception
    {
        // Registers the column in both directions for name and for position, so the sync code can
        // go from F_ name to attribute name, and from attribute name to position and back. colNum
        // is the column's position in the insert order.
        tabColInfo.putToColumnFnameNameMap(fName, attrName);
        tabColInfo.putToColumnNameFnameMap(attrName, fName);
        tabColInfo.putToColFnameSourceNameMap(fName, icc.getSourceColumnName());
        tabColInfo.putToColumnNamePositionMap(attrName, new Long(colNum));
        tabColInfo.putToColumnPositionNameMap(new Long(colNum), attrName);
    }    

    /**
     * create the datatable for this import. 
     *
     */
    public TableColumnInfo createDataBatchTable(BimportConfigDetail icd, Long jobId, ImportOptionsObj importOptions,
    		BimportConfig ic, HashMap<Long, ICDNodeObj> icdOrderMap, Connection conn, Bsession bsession, Session session)
        throws Exception
    {
    	// No src columns by default. The next overload adds doSQL=true, so both shorter forms drop
    	// and recreate the table.
    	boolean useSrcCols = false;
    	return createDataBatchTable(icd, jobId, importOptions, ic, icdOrderMap, conn, bsession, session, useSrcCols);
    }

    /**
     * useSrcCols decides whether src1 and src2 get positions and insert placeholders.
     */
    public TableColumnInfo createDataBatchTable(BimportConfigDetail icd, Long jobId, ImportOptionsObj importOptions,
    		BimportConfig ic, HashMap<Long, ICDNodeObj> icdOrderMap, Connection conn, Bsession bsession, Session session,
    		boolean useSrcCols)
        throws Exception
    {
    	boolean doSQL = true;
    	return createDataBatchTable(icd, jobId, importOptions, ic, icdOrderMap, conn, bsession, session, useSrcCols, doSQL);
    }
  
    /**
     * Builds the staging table for one detail along with the statements that fill and query it.
     * With doSQL false the drop, create, index and commit steps are skipped, but the insert and
     * key SELECT are still prepared against the computed table name.
     */
    public TableColumnInfo createDataBatchTable(BimportConfigDetail icd, Long jobId, ImportOptionsObj importOptions,
    		BimportConfig ic, HashMap<Long, ICDNodeObj> icdOrderMap, Connection conn, Bsession bsession, Session session,
    		boolean useSrcCols, boolean doSQL)
        throws Exception
    {
        TableColumnInfo tabColInfo = new TableColumnInfo();
        String newTableName = "UPDATES_" + jobId.longValue();
        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> pkAttrList = new ArrayList<String>();
        String selectAttrs = "";
        String priKeyAttrs = "";
        String insertValues = "";        
        int icd_seqNum = 1;
        // sparseColMax caps the numbered sparse columns, and pltColMax caps the column position in
        // the main table; non-sparse columns past that position go to overflow tables.
        final int sparseColMax = 100;
        final int pltColMax = 1000;     // Postgres tables only allow 1600 columns
        
        try {
            logger.log(Level.INFO, "  enter");
            // A null detail returns an empty info object with no table name and no statements.
            if (icd == null) {
                return tabColInfo;
            }

            boolean isXmlExchange = false;
            boolean isSparseImport = false;
            // Type code 7 sets the XML exchange flag, which replaces source column names with
            // restricted names. Type code 8 sets the sparse flag both here and on the options, and
            // the options flag later decides whether the _COLS insert is prepared.
            if (icd.getBimportConfig().getTypeCode() != null && icd.getBimportConfig().getTypeCode().intValue() == 7)
            {
            	isXmlExchange = true;
            } else if (icd.getBimportConfig().getTypeCode() != null && icd.getBimportConfig().getTypeCode().intValue() == 8) 
            {
            	isSparseImport = true;
            	importOptions.setIsSparseImport(true);
            }
            
            if (icd.getImportOrderNum() != null) {
                icd_seqNum = icd.getImportOrderNum().intValue() ; 
            }
            // Table name is UPDATES_<jobId>_<import order>, so job 500 with order 3 gives
            // UPDATES_500_3. A detail without an order number uses 1.
            newTableName = newTableName + "_" + (icd_seqNum);

            tabColInfo.setTableName(newTableName);
            Long repoId = icd.getBmasterRepository().getMasterRepositoryId();
            tabColInfo.setRepositoryId(repoId);

            MasterRepositoryObject mro = rf_.getMasterRepository(repoId, bsession);
            tabColInfo.setProfileId(mro.getMasterRepository().getBprofile().getProfileId());
            
            ArrayList<String> resultColNameList = new ArrayList<String>();

            HashMap<Long, String> priKeyNamesMap = new HashMap<Long, String>();	// Map of sequence to Pri key col
            HashMap<String, String> priKeyNamesListMap = new HashMap<String, String>();	// Map of Fname to Fname of Pri Key
            HashMap<String, String> repeatableColNameMap = new HashMap<String, String>();
            ArrayList<String> parentIdColsList = new ArrayList<String>();
            String parentIdCols = "";
            // Position 1 belongs to the id column, so the data columns are numbered from 2, in the
            // same order as the insert placeholders that follow id.
            int colNum = 2;
            
            ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
            
            if (thisNode.getIAmChildinLRList() != null && thisNode.getIAmChildinLRList().size() > 0) {                                
                // Each link in which this detail is the child adds a nullable BIGINT column
                // ParentId<linkId> ahead of all attribute columns, with its own placeholder and
                // position. Example: links 5 and 7 give ParentId5 at position 2 and ParentId7 at
                // position 3. The detail must be in icdOrderMap, because thisNode is used without
                // a check.
                Iterator<Long> lrIdIter = thisNode.getIAmChildinLRList().iterator();
                while (lrIdIter.hasNext()) {
                    Long lrId = lrIdIter.next();
                    String parentIdColName = "ParentId" + lrId.longValue();
                    parentIdCols = parentIdCols + parentIdColName + " BIGINT null, ";

                    resultColNameList.add(parentIdColName);
                    parentIdColsList.add(parentIdColName);
                    tabColInfo.putToColumnNamePositionMap(parentIdColName, new Long(colNum));
                    tabColInfo.putToColumnPositionNameMap(new Long(colNum), parentIdColName);
                    tabColInfo.putToColumnFnameNameMap(parentIdColName, parentIdColName);
                    tabColInfo.putToColFnameSourceNameMap(parentIdColName, parentIdColName);
                    insertValues = insertValues + "?,";
                    colNum++;
                }
            }
            
            ArrayList<BimportConfigColumn> overflowIccList = new ArrayList<BimportConfigColumn>();
            
            int sparseColNum = 1;
            if (icd.getBimportConfigColumns() != null && icd.getBimportConfigColumns().size() > 0) {

                ArrayList<BimportConfigColumn> priKeyList = new ArrayList<BimportConfigColumn>();
                // Key columns are placed first so that their positions and placeholders come
                // before the rest. The second loop skips them.
                separateImportConfigCols(icd.getBimportConfigColumns(), priKeyList);
                Iterator<BimportConfigColumn> pcolIter = priKeyList.iterator();
                while (pcolIter.hasNext()) {
                    BimportConfigColumn icc = pcolIter.next();
                    BformatAttr fa = icc.getBformatAttr();
                    if (isXmlExchange) {
                            icc.setSourceColumnName(fa.getRestrictedName());
                    }
                    String fName = "F_" + fa.getFormatAttrId().longValue() + addLangExt(icc);
                    boolean isMultiLang = isMultiLangCol(icc);

                    logger.log(Level.INFO, "prikey  colName: " + icc.getName() + ", Fname: " + fName);

                    // The key-name map is keyed by the alternate key indicator, so two key columns
                    // with the same indicator value keep only the later F_ name there. pkAttrList
                    // and the key SELECT still receive both columns.
                    priKeyNamesMap.put(icc.getAlternatePkeyInd(), fName);                           
                    priKeyNamesListMap.put(fName, fName);                           

                    // Builds the WHERE clause of the key lookup. Keys F_12 and F_15 give "F_12=?
                    // and F_15=?".
                    if (priKeyAttrs.length() > 0) {
                            priKeyAttrs = priKeyAttrs + " and ";
                    }                   
                    priKeyAttrs = priKeyAttrs + fName + "=?";
                    pkAttrList.add(fName);

                    selectAttrs = selectAttrs + fName + ",";
                    insertValues = insertValues + "?,";
                    resultColNameList.add(fName);
                    String attrName = getAttrName(icc, isMultiLang, isXmlExchange);
                    addToTabColInfo(tabColInfo, fName, attrName, icc, colNum);
                    colNum++;
                    // For a multi-language column with an XML language list, one extra column per
                    // language follows it, named F_<id>_<ext> and labelled _ML_<ext>_<name>.
                    if (isMultiLang && importOptions.getXmlLanguageList() != null) {
                            String origFname = fName;                                       
                            Iterator<String> langIter = importOptions.getXmlLanguageList().iterator();
                            while (langIter.hasNext()) {
                                    String ext = langIter.next();
                                    fName = origFname + "_" + ext;
                                    selectAttrs = selectAttrs + fName + ",";
                                    insertValues = insertValues + "?,";
                                    resultColNameList.add(fName);
                                    attrName = "_ML_" + ext + "_" + fa.getName();   
                                    addToTabColInfo(tabColInfo, fName, attrName, icc, colNum);
                                    colNum++;
                            }
                    }
                }


                Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
                while (colIter.hasNext()) {
                    BimportConfigColumn icc = colIter.next();
                    BformatAttr fa = icc.getBformatAttr();
                    if (fa == null) {
                        continue;
                    }
                    if (isXmlExchange) {
                            icc.setSourceColumnName(fa.getRestrictedName());
                    }
                    String fName = "F_" + (fa.getFormatAttrId().longValue()) + addLangExt(icc);

                    if (isAlternateKey(icc)) {
                            // already handled key ahead of this loop.
                    } else {
                            boolean isMultiLang = isMultiLangCol(icc);

                            logger.log(Level.INFO, "  colName: " + icc.getName() + ", Fname: " + fName);

                            // sparse import uses numbered columns; too many columns go to the overflow tables
                        if(isSparseImport) {
                                // Sparse imports name non-key columns Col1, Col2 and so on in
                                // iteration order instead of by format attribute, and they never
                                // reach the overflow branch.
                                fName = "Col" + (sparseColNum++);  
                        } else if (colNum >= pltColMax) {
                                // For other imports, once the next position would be 1000 or more,
                                // the column is set aside for handleOverflow, and continue skips
                                // all of its bookkeeping here. Positions 2 to 999, parent id
                                // columns included, therefore fill the main table.
                                overflowIccList.add(icc);
                                continue;
                        }
                        boolean shouldContinue = shouldKeepAddingCols(icc, isSparseImport, sparseColNum, sparseColMax);
                        if (shouldContinue) {
                                // All Attr's go into the Result table once.
                                    selectAttrs = selectAttrs + fName + ",";
                                    insertValues = insertValues + "?,";
                                    resultColNameList.add(fName);

                                    String attrName = getAttrName(icc, isMultiLang, isXmlExchange);
                                    addToTabColInfo(tabColInfo, fName, attrName, icc, colNum);
                                    colNum++;

                                    // Repeatable attributes without an alias are recorded with
                                    // their separator, keyed by attribute name.
                                    if (fa.getRepeatableInd() != null && fa.getRepeatableInd().intValue() == 1 && icc.getColumnAlias() == null) {
                                            repeatableColNameMap.put(attrName, fa.getRepeatSeparator());
                                    }
                                    if (isMultiLang && importOptions.getXmlLanguageList() != null) {
                                            String origFname = fName;                                            
                                            Iterator<String> langIter = importOptions.getXmlLanguageList().iterator();
                                            while (langIter.hasNext()) {
                                                    String ext = langIter.next();
                                                    fName = origFname + "_" + ext;
                                                    selectAttrs = selectAttrs + fName + ",";
                                                    insertValues = insertValues + "?,";
                                                    resultColNameList.add(fName);
                                                    attrName = "_ML_" + ext + "_" + fa.getRestrictedName();   
                                                    addToTabColInfo(tabColInfo, fName, attrName, icc, colNum);
                                                    colNum++;
                                            }
                                    }
                        }
                    }
                }
                // Removes the trailing comma left by the last "?,".
                insertValues = insertValues.substring(0, (insertValues.length() - 1));
            }
            
            FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

            // Next check the LinkRel Join List
            HashMap<String, String> LRJoinColFnames = getLRJoinColFnames(icd, icdOrderMap, session, bsession);
            // Each child join column is tagged in two separate ways: when its parent column is a
            // sequence-generated attribute, and when it is also one of this detail's key columns.
            Iterator<String> lrIter = LRJoinColFnames.keySet().iterator();
            while (lrIter.hasNext()) {
                    String childJoinCol = lrIter.next();
                    String parentJoinCol =  LRJoinColFnames.get(childJoinCol);
                    BformatAttr fa = fmtAttrManager.getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(parentJoinCol));
                    if (fa.getSeqGenInd() != null && fa.getSeqGenInd().intValue() == 1 ) {
                            tabColInfo.addToPriKeyJoinToAutoGenList(childJoinCol);
                    }                       
                    if (priKeyNamesListMap.containsKey(childJoinCol)) {     // if the joinCol is also a Key
                            tabColInfo.addToPriKeyJoinColList(childJoinCol);
                    }
            }

            // special Cols
            resultColNameList.add("src1");
            // src1 and src2 are always listed as result columns, but they get positions only when
            // useSrcCols is set. src2 takes colNum without advancing it, which is why DynamicAttrs
            // advances colNum first in that case.
            resultColNameList.add("src2");
            if (useSrcCols) {
                tabColInfo.putToColumnNamePositionMap("src1", new Long(colNum));  // Special col for View Update Flag
                tabColInfo.putToColumnPositionNameMap(new Long(colNum), "src1");
                colNum++;
                tabColInfo.putToColumnNamePositionMap("src2", new Long(colNum));  // Special col for View Update Flag
                tabColInfo.putToColumnPositionNameMap(new Long(colNum), "src2");
            }
            tabColInfo.setColumnNameList(resultColNameList);
            tabColInfo.setRepeatableColNames(repeatableColNameMap);
            tabColInfo.setPriKeyNames(priKeyNamesMap);

            // A failed drop, for example when the table does not exist yet, is ignored so that
            // creation can go ahead.
            try {
            	if (doSQL) {
            		DataAccessHelper.dropTable(newTableName);
            	}
            } catch (Exception ee) {
                    // ignore
            }

            String varcharStr = DataAccessHelper.getVarcharMaxSQL();        
            String identityStr = DataAccessHelper.getTableIdentitySQL();

          // Quote the column names that contain a hyphen
            String selectAttrsToUse = "";
            // Column names containing a hyphen are wrapped in double quotes. The tokenizer returns
            // the commas as tokens too, so the list is rebuilt with its separators: "F_1,F_2-DE,"
            // becomes F_1,"F_2-DE",.
            int dashPos = selectAttrs.indexOf("-"); 
            if (dashPos > 0) {
                    selectAttrsToUse = "";
                    String token = "";
                    StringTokenizer stk = new StringTokenizer(selectAttrs, ",", true);
                    while (stk.hasMoreTokens()) {
                            token = stk.nextToken();
                            if (token.contains("-")) {
                                    token = "\"" + token + "\"";
                            }
                            selectAttrsToUse += token;
                    }
                    selectAttrs  = selectAttrsToUse;
            }

            // Gives every listed column the platform's large varchar type. Because selectAttrs
            // still ends with a comma, the result ends with ", " and the extra columns can follow
            // directly.
            String allTableCols = composeDataTableCols(selectAttrs, pkAttrList);
            String extraCols = " src1 bigint default 1, src2 bigint default 0";
            
            // An all-dynamic-attributes detail adds a DynamicAttrs text column and a position for
            // it, and sets the flag that later adds its name and placeholder to the insert.
            if (icd.getAllDynamicAttrsInd() != null && icd.getAllDynamicAttrsInd().intValue() == 1) {
                    extraCols = extraCols + ", DynamicAttrs " + varcharStr;
                    tabColInfo.setHasDynamicAttrs(true);
                    if (useSrcCols) {
                        colNum++;
                    }
                tabColInfo.putToColumnNamePositionMap("DynamicAttrs", new Long(colNum));  // Special col for DynamicAttrs
                tabColInfo.putToColumnPositionNameMap(new Long(colNum), "DynamicAttrs");                     
            }            
            
            if (doSQL) {
            	String createSql = "create table ";
            	// On PostgreSQL the staging table is created unlogged, so its rows skip
            	// write-ahead logging.
            	if (DataAccessHelper.isPostgreSQL) {
            		createSql = "create unlogged table ";
            	}

            	// Resulting layout: an identity item_id as primary key, the non-null row id, the
            	// ParentId columns, the attribute columns, then src1 (default 1), src2 (default 0)
            	// and, when enabled, DynamicAttrs.
            	String sql = createSql + newTableName + "(item_id BIGINT " + identityStr + " not null, id BIGINT not null, " + parentIdCols + allTableCols + extraCols + ", primary key (item_id))";                
            	PreparedStatement createSt = conn.prepareStatement(sql);
            	createSt.execute();
            	createSt.close();

            	// Sparse imports also get a <table>_COLS side table, keyed by id, holding one
            	// large text column.
            	if (isSparseImport) {
            		sql = createSql + newTableName + "_COLS" + "(id BIGINT not null, Cols " + DataAccessHelper.getVarcharMaxSQL() + ", primary key (id))";                	
            		createSt = conn.prepareStatement(sql);
            		createSt.execute();
            		createSt.close();                	
            	}

            	// Runs after the tables are created and only when doSQL is set. A template detail
            	// with no key column throws here.
            	if (priKeyNamesMap == null || priKeyNamesMap.size() == 0) {
            		// There must be a key field in the template
            		BmasterRepository repo = icd.getBmasterRepository();
            		String msg = "No primary key defined in template for : " + repo.getName();
            		logger.log(Level.SEVERE, msg);
            		throw new Exception (msg);
            	}
            	try {
            		// Index names continue the _IF numbering used for the parent id columns. With
            		// two parent columns the indexes are _IF1 and _IF2, then _IF3 on id and _IF4
            		// on the key columns.
            		createDataIndexes(conn, ic, icd, newTableName, parentIdColsList);
            		int ii = parentIdColsList.size() + 1;
            		sql = "create index " + newTableName + "_IF" + (ii++) + " on " + newTableName + " ( id )";
            		st = conn.prepareStatement(sql);
            		st.execute();
            		st.close();

            		sql = "create index " + newTableName + "_IF" + (ii++) + " on " + newTableName  + " (";
            		// Create alternatekey index
            		Iterator<Long> iter = priKeyNamesMap.keySet().iterator();
            		// The column order of the key index follows the key map's iteration order,
            		// with commas between the names.
            		boolean first = true;
            		while (iter.hasNext()) {
            			Long key = iter.next();
            			String pk = priKeyNamesMap.get(key);
            			if (first) {    
            				first = false;
            			} else {
            				sql  = sql + ",";
            			}
            			sql = sql + pk;
            		}
            		sql = sql + ")";
            		st = conn.prepareStatement(sql);
            		st.execute();
            		st.close();
            	} catch (Exception ee) {
            		// Index failures are only logged. The table can still be filled without them,
            		// and the commit below still runs.
            		logger.log(Level.SEVERE, "Indexes not created on syncIn table: " + newTableName + " due to: " + ee.getMessage());
            	}
            	conn.commit();
            }
            // A detail with no data columns throws a CatalogException that carries the detail's
            // short name.
            if (selectAttrs == null || selectAttrs.length() == 0) {
            	logger.log(Level.SEVERE, env.getMessageByLocale("error.import.template.noDefinedColumns",bsession));
            	Object[] vargs = new Object[1];
            	vargs[0]= icd.getShortName();
            	throw new CatalogException("catalog.syncIn", "error.import.template.noDefinedColumns",vargs, null, bsession);
            }

            // Strips the trailing comma. The optional src and DynamicAttrs names are then appended
            // together with matching placeholders, so the column list and the value list stay the
            // same length.
            selectAttrs = selectAttrs.substring(0, (selectAttrs.length() - 1));
            if (useSrcCols) {
                selectAttrs = selectAttrs + ",src1,src2";
                insertValues = insertValues + ",?,?";
            }

            if (tabColInfo.getHasDynamicAttrs()) {
                    selectAttrs = selectAttrs + ",DynamicAttrs";
                    insertValues = insertValues + ",?";
            }            
            
            String parentIdStr = "";
            if (parentIdColsList != null && parentIdColsList.size() > 0) {
                Iterator<String> iter = parentIdColsList.iterator();
                while (iter.hasNext()) {
                    String col = iter.next();
                    parentIdStr = parentIdStr + col + ", ";
                }
            }

            // Create the insert statement
            String sql = "INSERT into " + newTableName + " (id, " + parentIdStr + selectAttrs + ") values (" + "?," + insertValues + ")";

            // Example of the finished statement for parent link 5 and columns F_12,F_15: INSERT
            // into UPDATES_500_3 (id, ParentId5, F_12,F_15) values (?,?,?,?). The parent
            // placeholders were added to insertValues first, so they line up with parentIdStr. The
            // prepared statements stay open on the info object;
            // closeTableColumnInfoPreparedStatements closes the inserts.
            PreparedStatement insertSt = conn.prepareStatement(sql);
            tabColInfo.setInsertStatement(insertSt);

            // The _COLS insert is prepared only when the options mark the import as sparse.
            if (importOptions.getIsSparseImport()) {
                    sql = "INSERT into " + newTableName + "_COLS" + "(id, Cols) values (?,?)";
                PreparedStatement insertStSparseCols = conn.prepareStatement(sql);
                tabColInfo.setInsertStatementSparseCols(insertStSparseCols);
            }

            // Create Primary Key SELECT
            sql = "SELECT id from " + newTableName + " WHERE " + priKeyAttrs;
            // The key lookup selects the row id by equality on every key column.
            PreparedStatement priKeySt = conn.prepareStatement(sql);
            tabColInfo.setPriKeyStatement(priKeySt);

            // Overflow tables are created only after the main statements are prepared, and each
            // one is registered on this info object.
            if (overflowIccList.size() > 0) {
                    handleOverflow(overflowIccList, tabColInfo, importOptions, conn);
            }
        }
        catch (Exception e) {
            // Logs the job id with the message and rethrows the original exception.
            logger.log(Level.SEVERE, "Exception:  jobId: " + jobId + " msg: " + e.getMessage());
            throw e;
        }
        finally {
            if (rs != null) {
                try { rs.close(); } catch (Exception e) {}
            }
            if (st != null) {
                try { st.close(); } catch (Exception e) {}
            }
        }
        
        return tabColInfo;
    }

    /**
     * Create an overflow table for the passed columns
     *
     * @param anIccList
     * @param firstTci
     * @param num
     * @param importOptions
     * @param conn
     * @return
     * @throws Exception
     */
    private TableColumnInfo createOverflowTable(ArrayList<BimportConfigColumn> anIccList, TableColumnInfo firstTci, int num, ImportOptionsObj importOptions, Connection conn)
        throws Exception
    {
        // Named after the main table with an _OF suffix and sequence number, for example
        // UPDATES_500_3_OF1. Unlike the main table it has no item_id and no parent id columns; id
        // is its primary key.
        String newTableName = firstTci.getTableName() + "_OF" + num;
        PreparedStatement st = null;
        ResultSet rs = null;
        TableColumnInfo tabColInfo = new TableColumnInfo();
        String selectAttrs = "";
        String insertValues = "";        
        
        try {
            logger.log(Level.INFO, "  enter");

            tabColInfo.setTableName(newTableName);

            ArrayList<String> resultColNameList = new ArrayList<String>();

            // XML exchange is fixed to false here, so attribute names are the plain or
            // language-prefixed names.
            boolean isXmlExchange = false;
            int colNum = 2;
            if (anIccList != null && anIccList.size() > 0) {

                Iterator<BimportConfigColumn> colIter = anIccList.iterator();
                while (colIter.hasNext()) {
                    BimportConfigColumn icc = colIter.next();
                    BformatAttr fa = icc.getBformatAttr();
                    if (fa == null) {
                        continue;
                    }
                    // No language extension is appended to the F_ name here, unlike in the main
                    // table.
                    String fName = "F_" + (fa.getFormatAttrId().longValue());

                    boolean isMultiLang = isMultiLangCol(icc);

                    logger.log(Level.INFO, "  colName: " + icc.getName() + ", Fname: " + fName);

                    // All Attr's go into the Result table once.
                    selectAttrs = selectAttrs + fName + ",";
                    insertValues = insertValues + "?,";
                    resultColNameList.add(fName);

                    String attrName = getAttrName(icc, isMultiLang, isXmlExchange);
                    tabColInfo.putToColumnFnameNameMap(fName, attrName);
                    // Source names are trimmed and upper-cased for overflow columns, while the
                    // main table stores them as given.
                    tabColInfo.putToColFnameSourceNameMap(fName, icc.getSourceColumnName().trim().toUpperCase());
                    tabColInfo.putToColumnNamePositionMap(attrName, new Long(colNum));  
                    tabColInfo.putToColumnPositionNameMap(new Long(colNum), attrName);
                    colNum++;

                    if (fa.getRepeatableInd() != null && fa.getRepeatableInd().intValue() == 1 && icc.getColumnAlias() == null) {
                            // Repeatable attributes are recorded on the main table's map, so one
                            // map covers both main and overflow columns.
                            firstTci.getRepeatableColNames().put(attrName, fa.getRepeatSeparator());
                    }

                    if (isMultiLang && importOptions.getXmlLanguageList() != null) {
                            String origFname = fName;                                       
                            Iterator<String> langIter = importOptions.getXmlLanguageList().iterator();
                            while (langIter.hasNext()) {
                                    String ext = langIter.next();
                                    fName = origFname + "_" + ext;
                                    selectAttrs = selectAttrs + fName + ",";
                                    insertValues = insertValues + "?,";
                                    resultColNameList.add(fName);
                                    attrName = "_ML_" + ext + "_" + fa.getName();   
                                    tabColInfo.putToColumnFnameNameMap(fName, attrName);
                                    tabColInfo.putToColFnameSourceNameMap(fName, icc.getSourceColumnName().toUpperCase());
                                    tabColInfo.putToColumnNamePositionMap(attrName, new Long(colNum));
                                    tabColInfo.putToColumnPositionNameMap(new Long(colNum), attrName);
                                    colNum++;
                       }
                    }
                }         
                insertValues = insertValues.substring(0, (insertValues.length() - 1));
            }
            
            tabColInfo.setColumnNameList(resultColNameList);

            try {
                DataAccessHelper.dropTable(newTableName);
            }
            catch (Exception ee) {
                    // ignore
            }
            
            // No key list is passed, so no column is narrowed.
            String allTableCols = composeDataTableCols(selectAttrs, null);

            // allTableCols ends with ", ", which lets the primary key clause follow directly.
            String sql = "create table " + newTableName + "(id BIGINT not null, " + allTableCols + " primary key (id))";                
            PreparedStatement createSt = conn.prepareStatement(sql);
            createSt.execute();
            createSt.close();
            // Committed right away. As with the main table, a failed drop before it is ignored.
            conn.commit();

            
            selectAttrs = selectAttrs.substring(0, (selectAttrs.length() - 1));
                
            // Create the insert statement
            sql = "INSERT into " + newTableName + " (id, " + selectAttrs + ") values (" + "?," + insertValues + ")";
            PreparedStatement insertSt = conn.prepareStatement(sql);
            tabColInfo.setInsertStatement(insertSt);

            // Create Primary Key SELECT
            sql = "SELECT id from " + newTableName + " WHERE id=?";
            PreparedStatement priKeySt = conn.prepareStatement(sql);
            tabColInfo.setPriKeyStatement(priKeySt);
            logger.log(Level.INFO, "  exit");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception:  " + e.getMessage());
            throw e;
        }
        finally {

                if (rs != null) {
                    try { rs.close(); } catch (Exception e) {}
                }
                if (st != null) {
                    try { st.close(); } catch (Exception e) {}
                }

        }
        
        return tabColInfo;
    }

    /**
     * Deal with extended overflow, where the # of column exceed 999
     * @param overflowIccList
     * @param firstTci
     * @param importOptions
     * @param conn
     * @throws Exception
     */
	private void handleOverflow(ArrayList<BimportConfigColumn> overflowIccList, TableColumnInfo firstTci, ImportOptionsObj importOptions, Connection conn)
        throws Exception
    
    {
    	final int pltColMax = 1000;
    	
        try {
            logger.log(Level.INFO, "  enter");

            if (overflowIccList != null && overflowIccList.size() > 0) {
    			// Columns are packed into groups, and each full group becomes one overflow table.
    			// colNum starts at 2 and rises before each add, so a group is flushed when it
    			// holds 998 columns. For example, 2100 overflow columns give _OF1 and _OF2 with
    			// 998 each and _OF3 with 104. Columns without a format attribute are skipped and
    			// not counted.
    			int colNum = 2;
            	int num = 1;
    			ArrayList<BimportConfigColumn> anIccList = new ArrayList<BimportConfigColumn>();
    			Iterator<BimportConfigColumn> iter = overflowIccList.iterator();
    			while (iter.hasNext()) {
    				BimportConfigColumn icc = iter.next();
    				BformatAttr fa = icc.getBformatAttr();
    				if (fa == null) {
    					continue;
    				}
    	            colNum++;
    	            anIccList.add(icc);
                    if (colNum >= pltColMax) {
                    	TableColumnInfo aTci = createOverflowTable(anIccList, firstTci, num, importOptions, conn);
                    	firstTci.addToOverflowTciList(aTci);
                    	anIccList = new ArrayList<BimportConfigColumn>();
                    	colNum = 2;
                    	num++;
                    }
    			}
                	// The last partial group, if there is one, gets its own table.
                	if (anIccList.size() > 0) {
                    	TableColumnInfo aTci = createOverflowTable(anIccList, firstTci, num, importOptions, conn);
                    	firstTci.addToOverflowTciList(aTci);
                	}
            }
            logger.log(Level.INFO, "  exit");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception:  " + e.getMessage());
            throw e;
        }
    }

    /**
     * key is an F_ name that holds an attribute id. The repository's mappings are searched for the
     * format attribute built on that attribute, then the linked repository's mappings if nothing
     * matched; null when neither has it. Ids are compared as int values.
     */
    private static BformatAttr getAssignedFormatAttr(String key, MasterRepositoryObject mro, MasterRepositoryObject linkedRelMro)
        throws Exception
    {
        BformatAttr retValue = null;
        boolean found= false;

        String keyValue = EPIMUtility.getFormatAttrIdStrFromFName(key);
        int keyInt = (new Long(keyValue)).intValue();

        if (mro != null && mro.getRepositoryFmtAttrMappingList() != null) {
            Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
            while (iter.hasNext() && found == false) {
                BrepositoryFmtAttrMapping rfam = iter.next();
                BformatAttr fa = rfam.getBformatAttr();
                if (fa.getBattr().getAttrId().intValue() == keyInt) {
                    found = true;
                    retValue = fa;
                }
            }
        }
        if (found == false && linkedRelMro != null && linkedRelMro.getRepositoryFmtAttrMappingList() != null) {
            Iterator<BrepositoryFmtAttrMapping> iter = linkedRelMro.getRepositoryFmtAttrMappingList().iterator();
            while (iter.hasNext() && found == false) {
                BrepositoryFmtAttrMapping rfam = iter.next();
                BformatAttr fa = rfam.getBformatAttr();
                if (fa.getBattr().getAttrId().intValue() == keyInt) {
                    found = true;
                    retValue = fa;
                }
            }
        }

        return retValue;
    }
    
    /**
     * The format attribute's data type is used when formatAttrMap has an entry under key;
     * otherwise the layout attribute's own data type is returned.
     */
    private String getFormatAttrDataType(HashMap<String, BformatAttr> formatAttrMap, String key, BfileLayoutMapping flm)
    	throws Exception
    {
    	String retValue = flm.getBattr().getDataType();
    	
    	BformatAttr fa = formatAttrMap.get(key);
    	
    	if (fa != null) {
    		retValue = fa.getDataType();
    	}
    	return retValue;
    }

    /**
     * Turns the layout map into a position-to-F_ name map and an F_ name-to-position map. Keys
     * without a format attribute still occupy their position, mapped to null, and get no reverse
     * entry.
     */
    private static void  constructColPositionToFnameMaps(HashMap<String, BformatAttr> formatAttrMap,
            HashMap<String, Long> fileLayoutMappingMap, HashMap<Long, String> colPositionToFnameMap, HashMap<String, Long> colFnameToPositionMap)
        throws Exception
    {
        if (fileLayoutMappingMap != null) {
                Iterator<String> fileLayoutIter = fileLayoutMappingMap.keySet().iterator();
            while (fileLayoutIter.hasNext()) {
                String key = fileLayoutIter.next();
                Long colPos = fileLayoutMappingMap.get(key);
                BformatAttr fa = formatAttrMap.get(key);
                if (fa != null) {
                    String fName = "F_" + fa.getFormatAttrId();
                    colPositionToFnameMap.put(colPos, fName);
                    colFnameToPositionMap.put(fName, colPos);
                } else {
                    colPositionToFnameMap.put(colPos, null);
                }
            }
        }
    }
    
    /**
     * create the datatable for this import.
     *
     */
    public TableColumnInfo createDataBatchTable(SyncInViewInfo sivi, Long jobId, ImportOptionsObj importOptions, Bview view,
            BrmtDsn dsn, Connection conn, Bsession bsession, Session session)
        throws Exception
    {
        TableColumnInfo tabColInfo = new TableColumnInfo();
        String newTableName = "UPDATES_" + jobId.longValue();
        PreparedStatement st = null;
        ResultSet rs = null;
        String selectAttrs = "";
        String insertValues = "";        
        
        try {
            logger.log(Level.INFO, "  enter");
            // The column names and key set come precomputed from the view info, so this table is
            // built from those rather than from a template detail.
            HashMap<Long, String> priKeyNames = sivi.getPriKeyNames();
            String priKeyAttrsSelect = sivi.getPriKeyAttrsSelect();
            ArrayList<String> nonPriKeyList = sivi.getNonPriKeyList();
            String nonPriKeyAttrsSelect = sivi.getNonPriKeyAttrsSelect();
            
            // Key columns come first, then the others, joined with commas and with no trailing
            // comma.
            if (priKeyAttrsSelect.length() > 0) {
                selectAttrs = priKeyAttrsSelect;
            }
            if (nonPriKeyAttrsSelect.length() > 0){
                if (selectAttrs.length() > 0) {                    
                    selectAttrs = selectAttrs + ",";
                }                
                selectAttrs = selectAttrs + nonPriKeyAttrsSelect;
            }
            // One placeholder per column, so two keys and three other columns give five "?,". The
            // trailing comma is cut before the insert is built.
            int numCols = priKeyNames.size() + nonPriKeyList.size();
            for (int i=0;i<numCols;i++) {
                insertValues = insertValues + "?,";
            }
            
            // Positions start at 2 after id and follow the key map's iteration order, then the
            // non-key list order, the same order in which resultColNameList is filled.
            int colNum = 2;
            Iterator<Long> iter = priKeyNames.keySet().iterator();
            while (iter.hasNext()) {
                Long key = iter.next();
                String fName = priKeyNames.get(key);
                tabColInfo.putToColumnNamePositionMap(fName, new Long(colNum));  
                tabColInfo.putToColumnPositionNameMap(new Long(colNum), fName);
                colNum++;
            }
            
            Iterator<String> iter2 = nonPriKeyList.iterator();
            while (iter2.hasNext()) {
                String fName = iter2.next();
                tabColInfo.putToColumnNamePositionMap(fName, new Long(colNum));  
                tabColInfo.putToColumnPositionNameMap(new Long(colNum), fName);
                colNum++;
            }

            tabColInfo.setTableName(newTableName);

            ArrayList<String> resultColNameList = new ArrayList<String>();
            resultColNameList.addAll(priKeyNames.values());
            resultColNameList.addAll(nonPriKeyList);

            try {
                DataAccessHelper.dropTable(newTableName);
            }
            catch (Exception ee) {
                    // ignore
            }

            // NVARCHAR(MAX) by default, plain VARCHAR on PostgreSQL.
            String varcharStr = " NVARCHAR(MAX)";
            String identityStr = DataAccessHelper.getTableIdentitySQL();

            if (DataAccessHelper.isPostgreSQL) {
                    varcharStr = " VARCHAR";
            } 

            // selectAttrs has no trailing comma here, so the last column's type is appended
            // separately in the CREATE statement. "F_1,F_2" becomes "F_1 NVARCHAR(MAX), F_2", and
            // the type then follows.
            String allTableCols = selectAttrs.replaceAll(",", varcharStr + ", ");

            String createSql = "create table ";
            if (DataAccessHelper.isPostgreSQL) {
            	createSql = "create unlogged table ";
            }

            // Unlike the template table, id is nullable, the src columns are int, and there are no
            // parent id columns or indexes.
            String sql = createSql + newTableName + "(item_id BIGINT " + identityStr + ", id BIGINT, " + allTableCols + varcharStr + ", src1 int default 1, src2 int default 0, primary key (item_id))";                            
            PreparedStatement createSt = conn.prepareStatement(sql);
            createSt.execute();
            createSt.close();
            conn.commit();
            
            BfileDefinition fileDef = DsnFacade.getInstance().getFileDefinition(dsn.getBfileDefinition().getFileDefinitionId(), bsession);
            Set<BfileLayoutMapping> fileLayoutMapping = fileDef.getBfileLayoutMappings();

            HashMap<String, BformatAttr> formatAttrMap = new HashMap<String, BformatAttr>();
            HashMap<String, String> colFnameNameMap = new HashMap<String, String>();
            HashMap<String, String> existingColNamesMap = new HashMap<String, String>();
            // Hash Map that stores the column names and their positions specified in the lay out mapping for a dataSource
            HashMap<String, Long> fileLayoutMappingHashMap = new HashMap<String, Long>();
            // Fname, DataType for the FileLayoutMapping
            HashMap<String, String> fileLayoutMappingDataTypeMap = new HashMap<String, String>();
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            MasterRepositoryObject mro = repositoryFacade.getMasterRepository(view.getBmasterRepository().getMasterRepositoryId(), bsession);
            MasterRepositoryObject linkRelMro = null;
            // Only the first entry of the link sync map is used. Its view supplies a second
            // repository whose mappings are searched when the main repository has no match.
            if (importOptions.getLinkRelSync() != null && importOptions.getLinkRelSync().size() > 0) {
                Iterator<Long> lrIter = importOptions.getLinkRelSync().keySet().iterator();
                Long linkRelId = lrIter.next();
                Long linkRelViewId = importOptions.getLinkRelSync().get(linkRelId);
                Bview linkRelView =  repositoryFacade.getView(linkRelViewId, bsession);
                linkRelMro = repositoryFacade.getMasterRepository(linkRelView.getBmasterRepository().getMasterRepositoryId(), bsession);
            }
            int count = 0;
            Iterator<BfileLayoutMapping> fileLayoutMappingIter = fileLayoutMapping.iterator();
            while (fileLayoutMappingIter.hasNext()) {
                BfileLayoutMapping flm = fileLayoutMappingIter.next();
                String key = "F_" + (flm.getBattr().getAttrId().intValue());
                count=1;

                // The layout mapping is made to the attr, so look up the format attr that the attr is mapped to.
                BformatAttr fa = getAssignedFormatAttr(key, mro, linkRelMro);
                
                // The repeat check looks up key in fileLayoutMappingHashMap, which is keyed by
                // format attribute F_ names. When it finds an entry, the stored count is raised
                // and key gets a count suffix, so count 1 becomes 2 and F_8 becomes F_8_2. The
                // suffixed key is used only for the data type lookup.
                if(fileLayoutMappingHashMap.get(key)!= null){
                       String countStr = existingColNamesMap.get(key);
                       count = (new Long(countStr)).intValue() + 1;
                       existingColNamesMap.put(key, count+"");
                       key = "F_" + (flm.getBattr().getAttrId().intValue())+"_"+count;
                }else{
                       existingColNamesMap.put(key, count+"");
                }
                // The format attribute names the column, not the layout attribute. Two layout
                // entries on one format attribute therefore share one F_ name, and the later
                // column position wins.
                String fName = "F_" + fa.getFormatAttrId().longValue();
                formatAttrMap.put(fName, fa);
                colFnameNameMap.put(fName, fa.getName());
                
                // populate the hashMap here
                fileLayoutMappingHashMap.put(fName, flm.getColumnPosition() );
                String thisDataType = getFormatAttrDataType(formatAttrMap, key, flm);
                fileLayoutMappingDataTypeMap.put(fName, thisDataType);

            }   
            
            // Mapping betweeen the file Mapping column fames and the formatAttrID for syncIn
            HashMap<Long, String> colPositionToFnameMap = new HashMap<Long, String>();
            HashMap<String, Long> colFnameToPositionMap = new HashMap<String, Long>();
            // The position maps are stored on the import options, not on the table info.
            constructColPositionToFnameMaps(formatAttrMap, fileLayoutMappingHashMap, colPositionToFnameMap, colFnameToPositionMap);
            importOptions.setColPositionToFNameMap(colPositionToFnameMap);
            importOptions.setColFNameToPositionMap(colFnameToPositionMap);
            
            tabColInfo.setColumnFnameNameMap(colFnameNameMap);
            tabColInfo.setColumnNameList(resultColNameList);
            tabColInfo.setPriKeyNames(priKeyNames);
            tabColInfo.setNonPriKeyNamesList(nonPriKeyList);           
            tabColInfo.setRepositoryId(view.getBmasterRepository().getRepositoryId());
            tabColInfo.setFormatAttrMap(formatAttrMap);
            tabColInfo.setDataTypeMap(fileLayoutMappingDataTypeMap);

            insertValues = insertValues.substring(0, (insertValues.length() - 1));
            // Create the insert statement
            sql = "INSERT into " + newTableName + " (id, " + selectAttrs + ") values (" + "?," + insertValues + ")";
            PreparedStatement insertSt = conn.prepareStatement(sql);
            tabColInfo.setInsertStatement(insertSt);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception:  jobId: " + jobId + " msg: " + e.getMessage());
            throw e;
        }
        finally {
                if (rs != null) {
                        try { rs.close(); } catch (Exception e) {}
                }
                if (st != null) {
                        try { st.close(); } catch (Exception e) {}
                }
        }
        
        return tabColInfo;
    }


    /**
     * Closes only each info's insert statement; the key lookup and sparse statements are not
     * closed here. The first failure is rethrown and stops the loop.
     */
    public void closeTableColumnInfoPreparedStatements(HashMap<Long, TableColumnInfo> tciMap)
        throws Exception
    {
        try {
            Iterator<Long> iter = tciMap.keySet().iterator();
            while (iter.hasNext()) {
                Long icdId = iter.next();
                TableColumnInfo tci = tciMap.get(icdId);
                tci.closeInsertStatement();
            }
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Appends the column type after every comma. Example: "F_12,F_15," becomes "F_12
     * NVARCHAR(MAX), F_15 NVARCHAR(MAX), " on SQL Server and "F_12 varchar, F_15 varchar, " on
     * PostgreSQL.
     */
    private String composeDataTableCols(String selectAttrs, ArrayList<String> pkAttrList)
        throws Exception
    {        
        String varcharStr = " NVARCHAR(MAX)";
        
        if (DataAccessHelper.isPostgreSQL) {    
            varcharStr = " varchar";
        } 
        String selectAttrsToUse = selectAttrs;
        String allTableCols = selectAttrsToUse.replaceAll(",", varcharStr + ", ");

        // If SQL Server, set the key cols to smaller PK size
        if (DataAccessHelper.isSQLServer && pkAttrList != null) {
            // SQL Server cannot use NVARCHAR(MAX) columns as index key columns, so the key columns
            // covered by the alternate-key index are narrowed. Matching includes the type text, so
            // "F_12 NVARCHAR(MAX)" becomes "F_12 NVARCHAR(800)", and F_1 leaves F_12 alone because
            // a space must follow the name.
            Iterator<String> iter = pkAttrList.iterator();
            while (iter.hasNext()) {
                String pk = iter.next();
                String pkStr = pk + " NVARCHAR(MAX)";
                String newPkStr = pk + " NVARCHAR(800)";
                allTableCols = allTableCols.replace(pkStr, newPkStr);
            }
        }
        return allTableCols;
    }


    /**
     * Create an index on each parent id column of the data table.
     *
     * @param conn
     * @param ic
     * @param icd
     * @param newTableName
     * @param parentIdColsList
     * @throws Exception
     */
    private static void createDataIndexes(Connection conn, BimportConfig ic, BimportConfigDetail icd, 
            String newTableName, ArrayList<String> parentIdColsList)
        throws Exception
    {
        // Creates _IF1 to _IFn, one index per parent id column in list order; ic and icd are not
        // used. Any failure propagates, and createDataBatchTable's surrounding catch logs it.
        String sql = "";
        PreparedStatement st = null;
        
        try {
            if (parentIdColsList != null && parentIdColsList.size() > 0) {
                int i = 1;
                Iterator<String> iter = parentIdColsList.iterator();
                while (iter.hasNext()) {
                    String parentIdCol = iter.next();
                    sql = "create index " + newTableName + "_IF" + (i++) + " on " + newTableName + " ( " + parentIdCol + " )";
                    st = conn.prepareStatement(sql);
                    st.execute();
                    st.close();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (st != null) {
                try {st.close();} catch (Exception e) {}
            }
        }
        
    }

    /**
     * Find the Auto_Gen Attr ID and convert to colName for the SELECT
     * @param repoId
     * @param bsession
     * @return
     * @throws Exception
     */
    private static String getAutoGenColName(Long repoId, Bsession bsession)
        throws Exception
    {
        String colName = null;
        logger.log(Level.INFO, "Enter - repoId " + repoId);
        if (repoId != null) {
            // Loads the repository through the per-user data cache. The sequence format attribute,
            // if set, gives the column name F_<id>; otherwise the result is null.
            MasterRepositoryObject mro = DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(), repoId, bsession);
            BformatAttr autoGenBfa = mro.getSequenceFmtAttr();
            if (autoGenBfa != null) {
                colName = "F_" + autoGenBfa.getFormatAttrId().longValue();
            }
        }
        logger.log(Level.INFO, "Exit - repoId " + repoId);
        
        return colName;
    }
    /**
     * get the name of a master repo
     * 
     * @param repoId
     * @param bsession
     * @return
     * @throws Exception
     */
    private static String getParentRepoName(Long repoId, Bsession bsession)
        throws Exception
    {
        String name = null;
        
        logger.log(Level.INFO, "Enter - repoId " + repoId);
        if (repoId != null) {
            // Uses the same per-user cache lookup and returns the master repository's name; a null
            // id gives null.
            MasterRepositoryObject mro = DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(), 
                    repoId, bsession);
            name = mro.getMasterRepository().getName();
        }
        logger.log(Level.INFO, "Exit - repoId " + repoId);
        
        return name;
    }
    
    
    /**
     * Return the list of ICD nodes that are not the child in any LinkRel
     * @param repoIcdMap
     * @return
     * @throws Exception
     */
    private static ArrayList<ICDNodeObj> getParentOnlyICDs(HashMap<String, ICDNodeObj> repoIcdMap)
        throws Exception
    {
        ArrayList<ICDNodeObj> retList = new ArrayList<ICDNodeObj>();

        logger.log(Level.INFO, "Enter");
        if (repoIcdMap != null) {
            Iterator<String> iter = repoIcdMap.keySet().iterator();
            while (iter.hasNext()) {
                String thisKey = iter.next();
                ICDNodeObj icdNode = repoIcdMap.get(thisKey);

                // Only nodes with no child-in-link entries are collected; they become the roots of
                // the ordering, in the map's iteration order.
                if (icdNode.getIAmChildinLRList() != null && icdNode.getIAmChildinLRList().size() != 0) {
                } else {
                    retList.add(icdNode);
                }
            }
        }

        logger.log(Level.INFO, "Exit");
        return retList;
    }

    /**
     * Check if this ICD uses this LrId
     * @param lrId
     * @param icdNode
     * @return
     * @throws Exception
     */
    private static boolean usesLinkRel(Long lrId, ICDNodeObj icdNode)
        throws Exception
    {
        boolean found = false;
        
        // Compares link ids by long value and stops at the first match.
        if (icdNode.getIAmChildinLRList() != null && icdNode.getIAmChildinLRList().size() > 0) {
            Iterator<Long> linkIter = icdNode.getIAmChildinLRList().iterator();
            while (found == false && linkIter.hasNext()) {
                Long linkRelId = linkIter.next();
                if (linkRelId.longValue() == lrId.longValue()) {
                    found = true;
                }

            }
        }
        return found;
    }
    
    /**
     * find the ICDNode that is the child in this LR
     * @param lrId
     * @param remainingIcdList
     * @return
     * @throws Exception
     */
    private static ICDNodeObj getChildNodeUsingLinkRel(Long lrId, ArrayList<ICDNodeObj> remainingIcdList)
        throws Exception
    {
        ICDNodeObj retValue = null;

        if (remainingIcdList == null) {
            return retValue;
        }
        Iterator<ICDNodeObj> iter = remainingIcdList.iterator();
        boolean done = false;
        // The whole list is scanned, so when several remaining nodes use the link, the last one in
        // list order is returned; null when none does.
        while (iter.hasNext() && done == false) {
            ICDNodeObj icdNode = iter.next();
            if (usesLinkRel(lrId, icdNode)) {
                retValue = icdNode;
            }
        }
        return retValue;
    }

    /**
     * find the IDC order for children of thisNode. This is used to order the nodes
     * such that all parents are processed before thier children
     * 
     * @param parentIcdNode
     * @param remainingIcdList
     * @return
     * @throws Exception
     */
    private static HashMap<Long, ICDNodeObj> getICDOrderForChildren(ICDNodeObj parentIcdNode, ArrayList<ICDNodeObj> remainingIcdList)
        throws Exception
    {
        HashMap<Long, ICDNodeObj> nodePathMap = new HashMap<Long, ICDNodeObj>();

        logger.log(Level.INFO, "Enter");
        // Walks the links in which the parent node is the parent side, in list order, and numbers
        // the matched children from 1.
        if (parentIcdNode.getIAmParentinLRList() != null && parentIcdNode.getIAmParentinLRList().size() > 0) {
            int num = 1;
            Iterator<Long> iter2 = parentIcdNode.getIAmParentinLRList().iterator();
            while (iter2.hasNext()) {
               Long lrId = iter2.next();

               ICDNodeObj childNode = getChildNodeUsingLinkRel(lrId, remainingIcdList);
               if (childNode != null) {
                   nodePathMap.put(new Long(num++), childNode);
                   // Each matched child is removed from the working list, so the same child is not
                   // ordered twice under this parent even when two of its links reach it.
                   remainingIcdList = removeNodeFromList(childNode, remainingIcdList);   // remove it so not cycles
               }
            }
        }
        logger.log(Level.INFO, "Exit");
        
        return nodePathMap;
    }
    
    /**
     * Returns a new list without the node that has the same detail id (compared as int values).
     * The input list is not changed.
     */
    private static ArrayList<ICDNodeObj> removeNodeFromList(ICDNodeObj aNode, ArrayList<ICDNodeObj> aList)
        throws Exception
    {
        ArrayList<ICDNodeObj> retList = new ArrayList<ICDNodeObj>();
        
        if (aList != null && aList.size() > 0) {
            Iterator<ICDNodeObj> iter = aList.iterator();
            while (iter.hasNext()) {
                ICDNodeObj thisNode = iter.next();
                Long thisNodeId = thisNode.icd.getImportConfigDetailId();
                Long aNodeId = aNode.icd.getImportConfigDetailId();
                if (thisNodeId.intValue() == aNodeId.intValue()) {
                } else {
                    retList.add(thisNode);
                }
            }
        }
        return retList;
    }
    
    /**
     * Rebuilt from scratch on each call by checking every map entry against the whole ordered map.
     */
    private static ArrayList<ICDNodeObj> getRemainingIcdList(HashMap<Long, ICDNodeObj> alreadyOrderedMap, HashMap<String, ICDNodeObj> repoIcdMap)
        throws Exception
    {
        ArrayList<ICDNodeObj> retList = new ArrayList<ICDNodeObj>();
        
        Iterator<String> iter = repoIcdMap.keySet().iterator();
        while (iter.hasNext()) {
            String thisKey = iter.next();
            ICDNodeObj icdNode = repoIcdMap.get(thisKey);

            boolean isInList = isIcdAlreadyOrdered(icdNode, alreadyOrderedMap);
            if (isInList == false) {
                retList.add(icdNode);
            }
        }
        return retList;
    }
    
    /**
     * Matches by detail id compared as int values, stopping at the first hit.
     */
    private static boolean isIcdAlreadyOrdered(ICDNodeObj aNode, HashMap<Long, ICDNodeObj> alreadyOrderedMap)
        throws Exception
    {
        boolean found = false;
        
        Iterator<Long>iter = alreadyOrderedMap.keySet().iterator();
        while (found == false && iter.hasNext()) {
            Long orderNum = iter.next();
            ICDNodeObj icdNode = alreadyOrderedMap.get(orderNum);
            
            if (icdNode.icd.getImportConfigDetailId().intValue() == aNode.icd.getImportConfigDetailId().intValue()) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Create the Import ICDNode Map from the ImportConfig
     * @param ic
     * @return
     * @throws Exception
     */
    public HashMap<Long, ICDNodeObj> syncImportConfigConstructOrderMap(BimportConfig ic, 
    		HashMap<String, ICDNodeObj> lrICDNodeMap, Session session, Bsession bsession1)
        throws Exception
    {
        // The sorted set of ICD to return
        HashMap<Long, ICDNodeObj> icdOrderMap = new HashMap<Long, ICDNodeObj>();

        // The map to sort
        HashMap<String, ICDNodeObj> repoIcdMap = new HashMap<String, ICDNodeObj>();
        // ic must not be null, because it is used in this log line before any check.
        logger.log(Level.INFO, "Enter - importConfigId " + ic.getImportConfigId());
        repoIcdMap = initializeRepoIcdMap(ic);  // load table with the basic data

        if (ic != null && ic.getBimportConfigDetails() != null) {

            Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
            while (iter.hasNext()) {
                BimportConfigDetail icd = iter.next();
                String repoIcdMapKey = composeRepoIcdMapKey(icd);
                
                Long thisRepoId = icd.getBmasterRepository().getMasterRepositoryId();
                // The node is looked up by the same repo-link key that built the map, so details
                // sharing a key all update the one surviving node.
                ICDNodeObj icdNode = repoIcdMap.get(repoIcdMapKey);

                Long lrParentRepoId = null;
                Long lrChildRepoId = null;
                Long lrId = null;
                BlinkRelationship lr = null;
                Long parentLinkICDId = null;
                // Get the ICL and find the LinkRel - (should only be one LR on this ICD)
                BimportConfigLink icl = getICLFromICD(icd, session, bsession1);
                if (icl != null) {
                    lr = icl.getBlinkRelationship();
                    lrId = lr.getLinkRelationshipId();
                    parentLinkICDId = icl.getParentIcdId();
                    // The link's parent detail id defaults to this detail's own id when the link
                    // row has none.
                    if (parentLinkICDId == null) {
                        parentLinkICDId = icd.getImportConfigDetailId();
                    }

                    // The link is reloaded through the facade so that its parent repository and
                    // child set are available to getLrRepoId.
                    lr = rlf_ .getLinkRelationship(lrId, bsession1);
                    lrParentRepoId = getLrRepoId(lr, true, bsession1);      // parent of LR
                    lrChildRepoId = getLrRepoId(lr, false, bsession1);      // child of LR
                }

                // If this icd is the parent of the LinkRel
                if ((lrParentRepoId != null) && (thisRepoId.intValue() == lrParentRepoId.intValue())) {
                    // When this detail's repository is the link's parent side, the parent detail
                    // id becomes this detail, the join columns go to this repository's entries,
                    // and both the parent and child lists are filled.
                    parentLinkICDId = icd.getImportConfigDetailId();


                    // add JoinCols(child, Parent) for this LR to hasMap for icdNode.SymbolicFName
                    addToIcdNodeJoinCols(repoIcdMap, thisRepoId, getJoinColList(lr, session, bsession1));
                    addToIcdNodeIamParentinLRList(repoIcdMap, thisRepoId, lrId);
                    addToIcdNodeIamChildinLRList(repoIcdMap, lrChildRepoId, lrId, parentLinkICDId);                     
                }

                // Any detail with a link, on either side, then records the join columns under both
                // repositories and marks both sides. The duplicate check keeps link ids unique,
                // while join column pairs may be appended twice to the same bucket.
                if (lrChildRepoId != null) {
                    addToIcdNodeJoinCols(repoIcdMap, lrChildRepoId, getJoinColList(lr, session, bsession1));
                    addToIcdNodeJoinCols(repoIcdMap, lrParentRepoId, getJoinColList(lr, session, bsession1));
                    addToIcdNodeIamParentinLRList(repoIcdMap, lrParentRepoId, lrId);
                    addToIcdNodeIamChildinLRList(repoIcdMap, lrChildRepoId, lrId, parentLinkICDId);
                }

                // For this RepoId, find the AutoGen colName, find the parentAutoGen colName and put in Map
                icdNode.setAutoGenFname(getAutoGenColName(thisRepoId, bsession1));

                 // The parent's auto-gen column and name are keyed by link id, so a child of
                 // several parents keeps one entry per link.
                 if (lrParentRepoId != null) {
                     String parentAutoGenColName = getAutoGenColName(lrParentRepoId, bsession1);
                     icdNode.getParentAutoGenFnameMap().put(lrId, parentAutoGenColName);

                     String parentRepoName = getParentRepoName(lrParentRepoId, bsession1);
                     icdNode.getParentRepoNameMap().put(lrId, parentRepoName);
                 }
            }   // end of ICD loop. 
            
            // Build the IcdOrderMap now
            // Find those ICD that are not the child in any LinkRel
            ArrayList<ICDNodeObj> parentList = getParentOnlyICDs(repoIcdMap);

            // store them in the icdOrderMap
            int num = 1;

            // Roots receive order numbers 1 to k in the order they were collected.
            Iterator<ICDNodeObj> iter2 = parentList.iterator();
            while (iter2.hasNext()) {
                ICDNodeObj icdNode = iter2.next();
                icdOrderMap.put(new Long(num++), icdNode);
            }

            // now add the children of the parents just ordered, level by level
            while (parentList != null && parentList.size() > 0) {
                // Level by level: for each node of the current level, its children that are not
                // yet ordered are appended and form the next level, and the loop ends when a level
                // adds nothing. Example: A parent of B via link 10 and B parent of C via link 20
                // give A=1, B=2, C=3. Only details reachable from a root in this way receive a
                // number.
                ArrayList<ICDNodeObj> newParentList = new ArrayList<ICDNodeObj>();
                iter2 = parentList.iterator();
                while (iter2.hasNext()) {
                    ICDNodeObj icdNode = iter2.next();
                    // Recomputed for each parent, so children already ordered by an earlier
                    // sibling in the same level are not taken again.
                    ArrayList<ICDNodeObj> remainingIcdList = getRemainingIcdList(icdOrderMap, repoIcdMap);
                    HashMap<Long, ICDNodeObj> nodePathMap = getICDOrderForChildren(icdNode, remainingIcdList);
                    if (nodePathMap != null && nodePathMap.size() > 0) {
                        for (int i=1;i<=nodePathMap.size();i++) {
                            ICDNodeObj aNode = nodePathMap.get(new Long(i));
                            icdOrderMap.put(new Long(num++), aNode);
                            newParentList.add(aNode);
                        }
                    }
                }
                parentList.clear();
                parentList.addAll(newParentList);
            }
        }
        
        // Keys are XML-safe tag names built from the link name, or from the repository name for a
        // detail without links. Two details that produce the same tag name keep the later node.
        if (lrICDNodeMap != null) {
            // Load the XMLTagName to ICDnode Map
            Iterator<Long> iter = icdOrderMap.keySet().iterator();
            while (iter.hasNext()) {
                Long key = iter.next();
                ICDNodeObj icdNode = icdOrderMap.get(key);
                String nodeName = icdNode.icd.getBmasterRepository().getName();
                BlinkRelationship lr = getLinkRelFromICD(icdNode.icd, session, bsession1);
                if (lr != null) {
                    nodeName = lr.getName();
                }
                nodeName = XMLUtils.getValidTagName(nodeName);
                lrICDNodeMap.put(nodeName, icdNode);
            }

        }
        logger.log(Level.INFO, "Exit - importConfigId " + ic.getImportConfigId());
        
        return icdOrderMap;
    }

    /**
     * Get the Link Relationship for thie specified Import Template detail
     *
     * @param icd
     * @return
     * @throws Exception
     */
    private static BlinkRelationship getLinkRelFromICD(BimportConfigDetail icd, Session session, Bsession bsession)
        throws Exception
    {
        BlinkRelationship retVal = null;

        logger.log(Level.INFO, "Enter - importConfigId " + icd.getImportConfigDetailId());

        // Only the first link in iteration order is considered.
        if (icd.getBimportConfigLinks() != null && icd.getBimportConfigLinks().size() > 0) {
            Iterator<BimportConfigLink> iter = icd.getBimportConfigLinks().iterator();
            BimportConfigLink icl = iter.next();
            retVal = icl.getBlinkRelationship();
        }
        logger.log(Level.INFO, "Exit - importConfigId " + icd.getImportConfigDetailId());

        return retVal;
    }
    /**
     * Convert the Import Template to a UserPreference for use by
     * the Display Query method
     *
     * @return UserPreference userPref
     * @param importConfig, savedSet
     * @throws java.lang.Exception
     */
    public BuserPreference convertImportTemplateToUserPref(BimportConfig importConfig, BsavedSet savedSet, Bsession bsession)
        throws Exception
    {
        
        // savedSet must not be null. A saved set with no repositories, or a null template, returns
        // null without storing anything.
        if  (importConfig == null || savedSet.getBsavedSetRepos() == null || savedSet.getBsavedSetRepos().size() == 0) {
            return null;
        }

        // The order matters: the tree is built, then pruned to branches that reach a saved set,
        // and only then stored, so levels are written only for the kept nodes.
        ImportlNode rootNode = createImportNodeTree(importConfig, savedSet, bsession);

        cutNodeTreeBySavedSet(rootNode);
        
        return createUserPrefFromImportDetailNode(rootNode, bsession);
    }

    /**
     * Recursively cut all branches without a savedSet
     */
    private void cutNodeTreeBySavedSet(ImportlNode node)
    {
        if (node == null) {
                return;
        }
        
        // Create a new Linked Node ArrayList
        if (node.getLinkedNodeList() == null || (node.getLinkedNodeList().size() == 0)) {
                return;
        }
        
        ArrayList<ImportlNode> newList = new ArrayList<ImportlNode>();
        
        // Get only those nodes that have Saved Sets or
        // Valid Branches that have Saved Sets
        Iterator<ImportlNode> iter = node.getLinkedNodeList().iterator();
        while (iter.hasNext()) {
            ImportlNode child =  iter.next();
            // A child is kept when it, or any descendant, has a saved set. A child without sets
            // whose grandchild has one stays, together with that path.
            if (child.getSavedSetList() != null && child.getSavedSetList().size() != 0) {
                newList.add(child);
            }
            else {
                if (isValidBranch(child)) {
                     newList.add(child);
                }
            }
        }
        
        // If we got something save it - else set it to null
        if (newList.size() != 0) {          
            node.setLinkedNodeList(newList);

            // recurse(for this node the new cut down childList)
            iter = node.getLinkedNodeList().iterator();
            while (iter.hasNext()) {
                ImportlNode child =  iter.next();
                cutNodeTreeBySavedSet(child);
            }
        }
        else {
            // A node with no kept children gets a null list, not an empty one; isValidBranch and
            // the later walks check for both.
            node.setLinkedNodeList(null);
        }
        
        return;
    }
    
    /**
     * Check if the tree from here down has navigated successfully 
     * along a path containing a SavedSet. 
     */
    private boolean isValidBranch(ImportlNode node)
    {
        if (node == null) {
                return false;
        }

        // Returns true at the first node with a saved set found in a depth-first search.
        if (node.getSavedSetList() != null && node.getSavedSetList().size() != 0) {
                return true;
        } 
        if (node.getLinkedNodeList() != null && (node.getLinkedNodeList().size() != 0))  {
                Iterator<ImportlNode> iter = node.getLinkedNodeList().iterator();
                while (iter.hasNext()) {
                ImportlNode child =  iter.next();
                        if (isValidBranch(child)) {
                                return true;
                        }
                }
        }
        return false;
    }

    /**
     * Create a UserPreference object for the use on the
     * Display Query
     */
    private BuserPreference createUserPrefFromImportDetailNode(ImportlNode rootNode, Bsession bsession)
        throws Exception
    {
        BuserPreference returnUserPref = null;

        logger.log(Level.FINE, "Enter");
        try {
            if (rootNode == null) {
                logger.log(Level.FINE, "Exit");
                return returnUserPref;
            }

            UserPreferenceFacade upFacade = UserPreferenceFacade.getNewInstance();

            returnUserPref = new BuserPreference();

            String name = rootNode.getImportConfigDetail().getName();
            BmasterRepository masterRep = rootNode.getImportConfigDetail().getBmasterRepository();

            // The detail name plus the current time in milliseconds gives the stored preference a
            // name that differs between conversions.
            returnUserPref.setName(name + System.currentTimeMillis());
            returnUserPref.setBuser(bsession.getBuser());
            returnUserPref.setBmasterRepository(masterRep);
            returnUserPref.setUsageInd(1);
            ArrayList<BuserPrefDisplayAttr> userPrefDisplayAttrList = new ArrayList<BuserPrefDisplayAttr>();

            // The preference is stored first, with no display attributes, so that it has an id
            // before the levels are stored against it.
            returnUserPref = upFacade.storeUserPreference(returnUserPref, userPrefDisplayAttrList, new ArrayList(), new ArrayList(), bsession);

            ArrayList<BuserPrefLevel> userPrefLevelList = new ArrayList<BuserPrefLevel>();

            if (rootNode.getLinkedNodeList() != null) {
                 Iterator<ImportlNode> iter = rootNode.getLinkedNodeList().iterator();

                 while (iter.hasNext()) {

                         ImportlNode curNode = iter.next();
                         // Each direct child of the root is passed isParentRoot=true, which gives
                         // its level a previous id of 0. The root itself gets no level.
                         addUserPrefLevel(userPrefLevelList, curNode, rootNode, true, bsession);
                 }
            }

            upFacade.storeUserPrefLevels(returnUserPref, userPrefLevelList, bsession);

            // update the returnPref object with the userPrefLevels
            returnUserPref = upFacade.getUserPreference(returnUserPref.getUserPreferenceId(), bsession);
            // The preference is reloaded from the facade, and the in-memory level list is then set
            // on the reloaded object, with usage indicator 1 set again on it.
            returnUserPref.setBuserPrefLevels(new HashSet<BuserPrefLevel>(userPrefLevelList));
            returnUserPref.setUsageInd(1);
            logger.log(Level.FINE, "Exit");

            return returnUserPref;
        } catch (Exception e) {
            throw e;
        }
    }  
    
}
