package com.mitevan.epim.shared.catalog;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.LoggerUtility;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PubUtil {

    /**
     * Both facades are static, so every PubUtil instance shares the same two instances, created
     * when the class loads.
     */
    private static RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

    private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();

    /**
     * The sequence attribute is looked up on the node's linked repository. The icon attributes are
     * looked up on the publication context's master repository, and only for the root node.
     */
    private void setSpecialAttrInRepLinkrelInfoObj(PubRepLinkrelInfoObj repLinkrelInfoObj,
                                                   BpubContext pubContext, Bsession bsession)
            throws Exception {

        // Set the sequence format attribute

        BformatAttr sequenceFormatAttr =
            rdf_.findSpecialFunctionFmtAttr(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo(),
                                           1L);
        repLinkrelInfoObj.getLinkrelNode().setSequenceFormatAttr(sequenceFormatAttr);

        // Set the icon-related format attributes if this is the root node

        if (repLinkrelInfoObj.getLinkrelNode() != null &&
            repLinkrelInfoObj.getLinkrelNode().isRootNodeInd() == true) {

            // Stays null when the context has no master repository. The five icon lookups below
            // then receive null.
            MasterRepositoryObject iconRepositoryObj = null;
            if (pubContext.getBmasterRepository() != null) {
                iconRepositoryObj =
                        rf_.getMasterRepository(pubContext.getBmasterRepository().getRepositoryId(),
                                                bsession);
            }

            BformatAttr iconAttrNameFormatAttr =
                rdf_.findSpecialFunctionFmtAttr(iconRepositoryObj, 20L);
            repLinkrelInfoObj.getLinkrelNode().setIconAttrNameFormatAttr(iconAttrNameFormatAttr);

            BformatAttr iconAttrValueFormatAttr =
                rdf_.findSpecialFunctionFmtAttr(iconRepositoryObj, 21L);
            repLinkrelInfoObj.getLinkrelNode().setIconAttrValueFormatAttr(iconAttrValueFormatAttr);

            BformatAttr iconOperatorFormatAttr =
                rdf_.findSpecialFunctionFmtAttr(iconRepositoryObj, 22L);
            repLinkrelInfoObj.getLinkrelNode().setIconOperatorFormatAttr(iconOperatorFormatAttr);
     
            BformatAttr iconFileNameFormatAttr =
                rdf_.findSpecialFunctionFmtAttr(iconRepositoryObj, 23L);
            repLinkrelInfoObj.getLinkrelNode().setIconFileNameFormatAttr(iconFileNameFormatAttr);
            
            BformatAttr iconLegendFormatAttr =
                rdf_.findSpecialFunctionFmtAttr(iconRepositoryObj, 19L);
            repLinkrelInfoObj.getLinkrelNode().setIconLegendFormatAttr(iconLegendFormatAttr);
            
        }
    }

    /**
     * Checks to see which Links have the parent Repository in the Link. If link exists then it is added to the node
     * 
     * @param pubContext
     * @param pubSpecObj
     * @param parentPubRepLinkrelNode
     * @param linkRelList
     * @return - links that are not found in the hierarchy
     */
    private Set<BpubCmRepLinkrel> getOrderedChildLinkRel(BpubContext pubContext,
                                                         PubSpecObj pubSpecObj,
                                                         PubRepLinkrelNode parentPubRepLinkrelNode,
                                                         Set<BpubCmRepLinkrel> linkRelList,
                                                         Long userRepoTypeInd,
                                                         PubDamInfo damInfo,
                                                         HashMap<Long, Long> linkTokenHash,
                                                         Bsession bsession,
                                                         PrintWriter logFileWriter)
        throws CatalogException, Exception {

        if (parentPubRepLinkrelNode == null ||
            linkRelList == null ||
            linkRelList.size() == 0) {
            // Returns the caller's own set, not a copy, when there is nothing to order.
            return linkRelList;
        }

        Long lastChildRepoId = null;

        // Walk to the tail of the single child chain. New links can only be appended after the
        // last node.
        PubRepLinkrelNode lastChildLinkObj = parentPubRepLinkrelNode;
        while (lastChildLinkObj.getChildNode() != null) {
            lastChildLinkObj = lastChildLinkObj.getChildNode();
        }

        // The tail determines which repository the next link must start from. A tail with no
        // relationship takes its repository from the context map entry. Otherwise only the first
        // child repository of the relationship is used.
        BlinkRelationship lastLinkRelationship = lastChildLinkObj.getPubCmRepLinkrel().getBlinkRelationship();
        if (lastLinkRelationship == null) {
            
            lastChildRepoId =
                    lastChildLinkObj.getPubCmRepLinkrel().getBpubContextMapRep().getBmasterRepository().getRepositoryId();
        } else if (lastLinkRelationship.getBlinkChildRepositories().size() != 0) {

            BlinkChildRepository linkChild =
                (BlinkChildRepository)lastLinkRelationship.getBlinkChildRepositories().iterator().next();
            lastChildRepoId = linkChild.getBmasterRepository().getRepositoryId();
        }

        // No repository to continue from, so every link is returned unplaced.
        if (lastChildRepoId == null) {
            return linkRelList;
        }
        
        // Create a temporary hash set to be used to store unmatched Links
        Set<BpubCmRepLinkrel> leftLink = new HashSet<BpubCmRepLinkrel>();
        // In one pass, a link is chained only if its parent repository equals the current tail's
        // repository. Links that come later in the chain but are iterated too early land in
        // leftLink and are retried by the recursion below.
        Iterator<BpubCmRepLinkrel> iter = linkRelList.iterator();
        while (iter.hasNext()) {
            BpubCmRepLinkrel linkRel = iter.next();
            BlinkRelationship linkRelationship = linkRel.getBlinkRelationship();

            // Add to hierarchy and remove from the link list
            if (linkRelationship.getBmasterRepository().getRepositoryId().intValue() == lastChildRepoId.intValue()) {
                PubRepLinkrelNode childPubRepLinkrelNode =
                    createNewPubRepLinkrelNode(linkRel, null, false, pubContext, pubSpecObj, userRepoTypeInd,
                                               damInfo, linkTokenHash, bsession, logFileWriter);
                
                // Appending the new node and moving the tail means a later link in this same pass
                // must continue from the new node's child repository.
                childPubRepLinkrelNode.setParentNode(lastChildLinkObj);
                lastChildLinkObj.setChildNode(childPubRepLinkrelNode);
                lastChildLinkObj = childPubRepLinkrelNode;
                
                BlinkChildRepository linkChildRepository =
                    (BlinkChildRepository)linkRelationship.getBlinkChildRepositories().iterator().next();
                // Like the tail case above, only the first child repository of the link is
                // followed.
                lastChildRepoId = linkChildRepository.getBmasterRepository().getRepositoryId();
                
            } else {
                // Add to the left over list
                leftLink.add(linkRel);
            }
        }

        // Recursively process the left over links if there are some to process
        if (leftLink.size() != linkRelList.size()) {
            // Recursion happens only if this pass attached at least one link. Each call therefore
            // gets a strictly smaller set, and the recursion ends. It resumes from the new tail,
            // not from the original parent.
            leftLink =
                    getOrderedChildLinkRel(pubContext, pubSpecObj, lastChildLinkObj, leftLink, userRepoTypeInd, damInfo,
                                           linkTokenHash, bsession, logFileWriter);
        }

        // Holds the links that could not be chained. The set is empty when all were placed.
        return leftLink;
    }

    /**
     * Returns a set of links on the current link . If 'addNodeToParent' is true all the non-matching links will be added
     * as parents of the current node.
     * 
     * @param rootNode
     * @param linkRelList
     * @param userRepoTypeInd
     * @param addNodeToParent
     * @return - links that are not found in the hierarchy
     * @throws Exception
     */
    private Set<BpubCmRepLinkrel> buildCsvParentLinkRelTree(BpubContext pubContext, PubSpecObj pubSpecObj,
                                                            PubRepLinkrelNode rootNode,
                                                            Set<BpubCmRepLinkrel> linkRelList,
                                                            Long userRepoTypeInd, boolean addNodeToParent,
                                                            PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash,
                                                            Bsession bsession, PrintWriter logFileWriter)
        throws Exception {

        // Empty or null input is returned as is. A fully placed list returns null instead, so
        // callers must handle both null and a non-empty remainder.
        if (rootNode == null || linkRelList == null || linkRelList.size() == 0) {
            return linkRelList;
        }

        Set<BpubCmRepLinkrel> linkRelLeft = new HashSet<BpubCmRepLinkrel>();
        // Starts as an alias of the caller's set. It is only iterated, never modified.
        Set<BpubCmRepLinkrel> ListToProcess = linkRelList;
        boolean foundRepositoryInParentTree = false;

        // Placing one link can create the node that another link needs, so passes repeat. Each
        // pass either places everything, places nothing new, or shrinks the remainder, so the loop
        // always ends.
        do {

            Iterator<BpubCmRepLinkrel> iter = ListToProcess.iterator();


            while (iter.hasNext()) {
                BpubCmRepLinkrel pubCmRepLinkrel = iter.next();
                
                // The return value reports whether the link was attached somewhere in the tree
                // reachable from rootNode.
                foundRepositoryInParentTree =
                        addNodeToCsvParentTree(pubContext, pubSpecObj, rootNode, pubCmRepLinkrel, userRepoTypeInd,
                                               addNodeToParent, damInfo, linkTokenHash, bsession, logFileWriter);
                if (foundRepositoryInParentTree == false) {
                    linkRelLeft.add(pubCmRepLinkrel);
                }
            }

            if (linkRelLeft.size() == 0) {
                // reached all the repositories. So return null set
                return null;
            } else if (linkRelLeft.size() == ListToProcess.size()) {
                // going through this list again will not change the outcome. So return this
                return linkRelLeft;
            }

            // Process the left over links again since some were added in this pass
            ListToProcess = linkRelLeft;
            linkRelLeft = new HashSet<BpubCmRepLinkrel>();

        } while (true);
    }

    /**
     * Attaches a link to at most one node. The search is depth-first, first the child chain and
     * then the parent list, and the first match stops it.
     */
    private boolean addNodeToCsvParentTree(BpubContext pubContext, PubSpecObj pubSpecObj, PubRepLinkrelNode node,
                                           BpubCmRepLinkrel linkrelToAdd, Long userRepoTypeInd,
                                           boolean addNodeToParent, PubDamInfo damInfo,
                                           HashMap<Long, Long> linkTokenHash, Bsession bsession,
                                           PrintWriter logFileWriter)
        throws Exception {

        if (node == null || linkrelToAdd == null) {
            return false;
        }

        // addAllNodeToCsvParentTree will return true if it was able to add the node as part of the parent branch of the
        // subtree
        if (addNodeToParent == true) {
            return addAllNodeToCsvParentTree(pubContext, pubSpecObj, node, linkrelToAdd, userRepoTypeInd, damInfo,
                                             linkTokenHash, bsession, logFileWriter);
        }

        /*
         * Add only if there is a repository in the linkrels parent repository chain If a parent is found then that
         * parent is added as a node to the current node Else examine all the parents
         */
        BlinkRelationship parentLinkRelationship = linkrelToAdd.getBlinkRelationship();

        // get the child repository from the link
        BmasterRepository childRepoFromParentLink = getChildRepo(parentLinkRelationship);
        // A link without a child repository can never match a node.
        if (childRepoFromParentLink == null) {
            return false;
        }

        // A match means the link leads into this node's repository, so the new node is created
        // with the parent flag set to true and hung on this node's parent list.
        if ((childRepoFromParentLink.getRepositoryId().intValue() ==
            node.getLinkedRepoInMap().getMasterRepository().getRepositoryId().intValue())) {
            
            PubRepLinkrelNode parentPubRepLinkrelNode =
                createNewPubRepLinkrelNode(linkrelToAdd, null, true, pubContext, pubSpecObj, userRepoTypeInd, damInfo,
                                           linkTokenHash, bsession, logFileWriter);
            node.getParentLinkNodeList().add(parentPubRepLinkrelNode);

            return true;
        } else {

            // try child first
            PubRepLinkrelNode child = node.getChildNode();
            // The child chain is searched before this node's parents, so a match further down the
            // chain takes precedence.
            boolean found =
            addNodeToCsvParentTree(pubContext, pubSpecObj, child, linkrelToAdd, userRepoTypeInd, addNodeToParent,
                                   damInfo, linkTokenHash, bsession, logFileWriter);
            if (found) {
                return found;
            }


            // Parents are tried in list order. Only the first one that accepts the link receives
            // it.
            List<PubRepLinkrelNode> parentList = node.getParentLinkNodeList();
            if (parentList.size() != 0) {

                // Try each parent linkrel of the node
                for (PubRepLinkrelNode parent : parentList) {

                    found =
                            addNodeToCsvParentTree(pubContext, pubSpecObj, parent, linkrelToAdd, userRepoTypeInd, addNodeToParent,
                                                   damInfo, linkTokenHash, bsession, logFileWriter);
                    if (found) {
                        break;
                    }
                }
                return found;
            }

            return false;
        }
    }

    /*
     * Checks to see which Links have the parent Repository in the Link. If link exists then it is added to the node
     */
    private boolean addAllNodeToCsvParentTree(BpubContext pubContext, PubSpecObj pubSpecObj, PubRepLinkrelNode node,
                                              BpubCmRepLinkrel linkrelToAdd, Long userRepoTypeInd,
                                              PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash,
                                              Bsession bsession, PrintWriter logFileWriter)
        throws Exception {

        if (node == null || linkrelToAdd == null) {
            return false;
        }

        BlinkRelationship linkRelationship = linkrelToAdd.getBlinkRelationship();
        BmasterRepository linkedRepo = null;

        // Determine the linked repository
        MasterRepositoryObject linkedRepoObj =
                rdf_.getLinkedRepositoryObj(linkRelationship, node.getLinkedRepoInMap(), bsession);
        if (linkedRepoObj != null) {
            linkedRepo = linkedRepoObj.getMasterRepository();
        }

        boolean linkedRepoIsParent = rdf_.isParentRepoInLink(linkRelationship, linkedRepoObj);
        // Attaches at this node as soon as a linked repository is found. Child nodes are never
        // searched here, only parent lists.
        if (linkedRepo != null) {

            PubRepLinkrelNode parentPubRepLinkrelNode =
                createNewPubRepLinkrelNode(linkrelToAdd, null, linkedRepoIsParent, pubContext, pubSpecObj,
                                           userRepoTypeInd, damInfo, linkTokenHash, bsession, logFileWriter);
            node.getParentLinkNodeList().add(parentPubRepLinkrelNode);

            return true;
        } else {
            
            // recursively search through the parents tree
            List<PubRepLinkrelNode> parentList = node.getParentLinkNodeList();
            if (parentList.size() != 0) {

                // Try each link of the node
                for (PubRepLinkrelNode parent : parentList) {

                    boolean found =
                            addAllNodeToCsvParentTree(pubContext, pubSpecObj, parent, linkrelToAdd, userRepoTypeInd,
                                                      damInfo, linkTokenHash, bsession, logFileWriter);
                    if (found) {
                        return found;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Stores field names built as "F_" plus the format attribute id. For example, attribute id 57
     * gives "F_57". A field name is reset to null when no such attribute exists, so a value from
     * an earlier call does not remain.
     */
    private void setExtendedAttrInRepLinkrelInfoObj(PubRepLinkrelInfoObj repLinkrelInfoObj)
        throws Exception {

        // Set the F field name for extended repository attribute name
        BformatAttr attrNameFormatAttr =
            rdf_.findSpecialFunctionFmtAttr(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo(),
                                           13L);
        if (attrNameFormatAttr != null) {
            repLinkrelInfoObj.getLinkrelNode().setExtendedRepAttrNameFname("F_" +
                                                                          attrNameFormatAttr.getFormatAttrId());
        } else {
            repLinkrelInfoObj.getLinkrelNode().setExtendedRepAttrNameFname(null);
        }

        // Set the F field name for extended repository attribute value
        BformatAttr attrValueFormatAttr =
            rdf_.findSpecialFunctionFmtAttr(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo(),
                                           14L);
        if (attrValueFormatAttr != null) {
            repLinkrelInfoObj.getLinkrelNode().setExtendedRepAttrValueFname("F_" +
                                                                           attrValueFormatAttr.getFormatAttrId());
        } else {
            repLinkrelInfoObj.getLinkrelNode().setExtendedRepAttrValueFname(null);
        }
    }

    /**
     * Write one entry in the job progress log file
     * 
     * @param logFileWriter
     * @param msg
     */
    public synchronized void writeLog(PrintWriter logFileWriter, String msg) {

        if (logFileWriter != null) {
            logFileWriter.println(msg);
        }
    }

    /**
     * Write one entry in the job progress log file
     * 
     * @param logFileWriter
     * @param ex
     */
    public synchronized void writeLog(PrintWriter logFileWriter, Throwable ex) {

        if (logFileWriter != null) {
            logFileWriter.println(LoggerUtility.getStackTrace(ex));
        }
    }

    /**
     * Flush the log file writers.
     * 
     * @throws Exception
     */
    public synchronized void flushLog(PrintWriter logFileWriter, CsvWriter recordCsvLogWriter)
        throws Exception {

        if (logFileWriter != null) {
            logFileWriter.flush();
        }

        if (recordCsvLogWriter != null) {
            recordCsvLogWriter.flush();
        }
    }

    /**
     * The image map is reset before any early exit. An item with no linked items therefore ends up
     * with an empty map rather than one left over from an earlier item.
     */
    public void getImageInfoForLink(PubRepLinkrelInfoObj repLinkrelInfoObj, PubRepLinkrelNode node,
                                    PublishJobSettingObj jobSettingObj, boolean isAccessory,
                                    HashSet<Long> publicationDeatilItemIdSet, Bsession bsession)
        throws CatalogException, Exception {

        if (repLinkrelInfoObj == null) {
            return;
        }

        PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
        if (itemInfo == null) {
            return;
        }

        // Initialize the linked item image info in the item info object
        itemInfo.setImageInfo(new HashMap<>());

        // ignore the item if it hasn't been assigned a linked item
        // i.e. has not made the cut in the filtration process
        if (itemInfo.getLinkedItemList() == null || itemInfo.getLinkedItemList().size() == 0) {
            return;
        }

        // get the maximum number of images for this link
        BpubContext pubContext = jobSettingObj.getPubContext();

        // The image limit is checked only for these two type codes. For the others, image data is
        // gathered without consulting the limit.
        if (pubContext.getTypeCode().intValue() == 0 || pubContext.getTypeCode().intValue() == 2) {
            int imageMax = getImageMax(repLinkrelInfoObj);
            // ignore this link if the maximum number of images to be processed is 0
            if (imageMax == 0) {
                return;
            }
        }

        // get the list of the related items
        getImageDataList(repLinkrelInfoObj, node, itemInfo, jobSettingObj, publicationDeatilItemIdSet, bsession);

    }

    /**
     * Gets the information about the linked item(s) for the parameter Repository Link of input publication.
     * @param repLinkrelInfoObj
     * @param node
     * @param pubSpecObj
     * @param pubContext
     * @param publication
     * @param damInfo
     * @param isAccessory
     * @param publicationDeatilItemIdSet
     * @param bsession
     * @throws CatalogException
     * @throws Exception
     */
    public void getImageInfoForLink(PubRepLinkrelInfoObj repLinkrelInfoObj, PubRepLinkrelNode node,
                                     PubSpecObj pubSpecObj, BpubContext pubContext,
                                    Bpublication publication, PubDamInfo damInfo, boolean isAccessory,
                                    HashSet<Long> publicationDeatilItemIdSet,Bsession bsession)
        throws CatalogException, Exception {

        if (repLinkrelInfoObj == null) {
            return;
        }

        PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
        if (itemInfo == null) {
            return;
        }

        // Initialize the linked item image info in the item info object
        itemInfo.setImageInfo(new HashMap<>());

        // ignore the item if it hasn't been assigned a linked item
        // i.e. has not made the cut in the filtration process
        if (itemInfo.getLinkedItemList() == null || itemInfo.getLinkedItemList().size() == 0) {
            return;
        }

        // get the maximum number of images for this link
        if (pubContext.getTypeCode().intValue() != 3 &&
            pubContext.getTypeCode().intValue() != 1 &&
            pubContext.getTypeCode().intValue() != 23 &&
            pubContext.getTypeCode().intValue() != 11 &&
            pubContext.getTypeCode().intValue() != 12 &&
            pubContext.getTypeCode().intValue() != 13 &&
            pubContext.getTypeCode().intValue() != 22 &&
            pubContext.getTypeCode().intValue() != 4 &&
            pubContext.getTypeCode().intValue() != 5) {
            // Reached for every type code except those listed in the condition. Those skip the
            // limit check and always gather image data.
            int imageMax = getImageMax(repLinkrelInfoObj);
            // ignore this link if the maximum number of images to be processed is 0
            if (imageMax == 0) {
                return;
            }
        }

        // get the list of the related items
        getImageDataList(repLinkrelInfoObj, node, itemInfo, publication, damInfo, pubSpecObj,
                         publicationDeatilItemIdSet, bsession);

    }

    public PubItemInfoObj getItemInfo(PubRepLinkrelInfoObj repLinkrelInfoObj, boolean isAccessory) {

        PubItemInfoObj itemInfo = null;
        if (repLinkrelInfoObj == null) {
            return null;
        }

        // Locate item object to use for the linked objects
        if (isAccessory == true) {
            itemInfo = repLinkrelInfoObj.getAccessoryItem();
        } else {
            itemInfo = repLinkrelInfoObj.getMainItem();
        }

        return itemInfo;
    }

    /**
     * A root node reads its limit from the context map entry. Other nodes read it from their own
     * linkrel. A missing limit counts as 0, which makes the callers that check it skip the link.
     */
    public int getImageMax(PubRepLinkrelInfoObj repLinkrelInfoObj) {

        int imageMax = 0;

        if (repLinkrelInfoObj == null) {
            return 0;
        }

        // get the maximum number of images for this link
        if (repLinkrelInfoObj.getLinkrelNode().isRootNodeInd() == true) {
            if (repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getBpubContextMapRep().getImageMaxCount() !=
                null) {
                imageMax =
                        repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getBpubContextMapRep().getImageMaxCount().intValue();
            }
        } else {
            if (repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getImageMaxCount() != null) {
                imageMax = repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getImageMaxCount().intValue();
            }
        }
        return imageMax;
    }

    /**
     * Associates the input item data to the linked 'PubRepLinkrelInfoObj' of the corresponding repository 'PubRepLinkrelNode'
     * @param item
     * @param node
     * @param jobSettingObj
     * @param repLinkRelInfoHash
     * @param isAccessory
     * @param publicationDeatilItemIdSet
     * @param codeSetDetailId
     * @param nodeValue
     * @param allNodeOnParentList
     * @param bsession
     * @return false if a filter condition of the parent nodes was not met, true otherwise
     * @throws CatalogException
     * @throws Exception
     */
    public boolean setupItemDataForLinkrelInfo(CustomRepositoryItem item, PubRepLinkrelNode node,
                                                PublishJobSettingObj jobSettingObj,
                                               HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
                                               boolean isAccessory,
                                               HashSet<Long> publicationDeatilItemIdSet,
                                               Long codeSetDetailId,
                                               String nodeValue, 
                                               boolean allNodeOnParentList,
                                               Bsession bsession)
        throws CatalogException, Exception {


        // if node is null, ignore data association 
        if (node == null) {
            // Missing node, map or info object returns true. Absence of data is not treated as a
            // failed filter.
            return true;
        }

        if (item == null) {
            // A null item clears this node's item info instead of associating anything.
            clearItemInfo(node, repLinkRelInfoHash, isAccessory);
            return true;
        }

        // Locate the linked repository object using the short name of the link
        BpubCmRepLinkrel linkrel = node.getPubCmRepLinkrel();
        if (repLinkRelInfoHash == null || linkrel == null) {
            return true;
        }

        // Info objects are keyed by the link's short name. Links that were filtered out have no
        // entry and are skipped.
        PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(linkrel.getShortName());

        // do not associate filtered data to the link repository
        if (repLinkrelInfoObj == null) {
            return true;
        }

        // Get the related information object for image info
        PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
        if (itemInfo == null) {
            return true;
        }

        // we cannot just set the node item data to the root node until we have made sure
        // that all the parent nodes will return data for the filter condition
        // otherwise we will have result leakage i.e. current node's filter result leaks even if one of the parents is filtered
        
        // Set the data for the item mapping
        if (allNodeOnParentList ==  false) {
            
            // set the current node data
            ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
            // The node's linked item list is replaced by a single item. Anything set for an
            // earlier item is dropped.
            itemList.add(item);
            itemInfo.setLinkedItemList(itemList);

            // Parents are resolved from the item's own data. A false result aborts before the
            // publication detail, image and extended data are recorded for this node.
            boolean parentSearchOk =
                    getParentItems(item, node, jobSettingObj, repLinkRelInfoHash, isAccessory, publicationDeatilItemIdSet,
                                   allNodeOnParentList, bsession);
            if (parentSearchOk == false) {
                
                // this node has filter that was not met by one of the parents
                return false;
            }
        } else {

            // In this mode, the parents' linked items are assumed to be already set. Only the
            // first linked item of each parent is pushed up the tree.
            if (node.getParentLinkNodeList() != null) {

                Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();
                while (iter.hasNext()) {
                    PubRepLinkrelNode parentNode = iter.next();
                    
                    BpubCmRepLinkrel parentLink = parentNode.getPubCmRepLinkrel();
                    
                    // Locate the node information object
                    if (repLinkRelInfoHash == null || parentLink == null) {
                        continue;
                    }

                    PubRepLinkrelInfoObj parentLinkrelInfoObj = repLinkRelInfoHash.get(parentLink.getShortName());

                    // ignore if no information object exists for the parent link
                    if (parentLinkrelInfoObj == null) {
                        continue;
                    }

                    // Get the related information object for image info
                    PubItemInfoObj  parentItemInfo = getItemInfo(parentLinkrelInfoObj, isAccessory);
                    if (parentItemInfo == null) {
                        continue;
                    }

                    // parent has no linked items; fail if the parent carries a filter condition
                    List<CustomRepositoryItem> parentItemList = parentItemInfo.getLinkedItemList();
                    // A parent with no linked items fails the whole node only for main items whose
                    // parent has a filter condition. Accessory items never fail here.
                    if (parentItemList == null || parentItemList.size() == 0) {
                        if (isAccessory == false) {
                            if (nodeHasFilterCondition(parentNode) == true) {
                                return false;
                            }
                        }

                        continue;
                    }

                    // parent is present and passed the filter creteria so set the parent data
                    setupItemDataForLinkrelInfo(parentItemList.get(0), parentNode, jobSettingObj, repLinkRelInfoHash,
                                                isAccessory, publicationDeatilItemIdSet, codeSetDetailId, nodeValue,
                                                allNodeOnParentList, bsession);
                }
            }
        }

        // Once the parent tree searching finishes successfully the associate the current item to the node
        BmasterRepository repo = repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository();
        // Recorded only after the parent checks pass. Both this and the image and extended data
        // use the node's linked master repository.
        storePublicationDetail(jobSettingObj.getPublication(), repo.getRepositoryId(), repo.getName(),
                               item.getItemId(), publicationDeatilItemIdSet, codeSetDetailId, nodeValue, bsession);
        getImageInfoForLink(repLinkrelInfoObj, node, jobSettingObj, isAccessory, publicationDeatilItemIdSet, bsession);
        getExtendedItems(item, node, repLinkRelInfoHash, jobSettingObj.getPublication(), isAccessory,
                         jobSettingObj.getPubSpecObj().getPendingAsOfDate(), publicationDeatilItemIdSet, bsession);

        return true;
    }
}
