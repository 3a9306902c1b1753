/*
 * Turns the items of a publication into one bulk-loader XML document, written to a file for jobs
 * or appended to a caller's StringBuffer otherwise. publishData is the entry point: it builds a
 * tree of link nodes from the publication context's mapping of the root repository, opens the
 * output with a header, reads the root items from an enable file, a code set hierarchy or a saved
 * set, and writes one element per root item with its linked child items nested inside. Each
 * element carries attribute values, association rows, dynamic attributes and image references. The
 * tree build fills repLinkRelInfoHash, keyed by link short name, and the item loops keep
 * linked-item data there; output reads it back. Every write goes through writeXml to pubOutput,
 * and publishData's finally block closes the root tags and the file.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.CustomTaxonomyTreeObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.publish.CustomPublishAction;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.webservice.EnableTreeNode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * One instance serves one publish run. The per-instance caches and sets below grow as items are
 * processed, and nothing in this class clears them between calls to publishData.
 */
public class CatalogPublishXmlDigitalRiver
{
    /**
     * Component name handed to the CatalogException that publishData raises when closing the
     * output file fails.
     */
    protected static final String CATALOG_PUBLISH_COMPONENT = "catalog.publish";
    protected Locale locale = Locale.US;
    /**
     * These facades and helpers are static, so they are fetched once when the class loads and are
     * shared by every instance. Only the fields from bsession down belong to a single run.
     */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    protected static EPIMLogger logger = logManager
            .getLogger("com.mitevan.epim.io");
    protected static HistoryFacade historyFacade = HistoryFacade.getInstance();

    protected static RepositoryDataFacade rdf_ = RepositoryDataFacade
            .getInstance();
    protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade
            .getInstance();
    protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
    protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
    protected static PubFacade pubf_ = PubFacade.getInstance();
    protected static JobsFacade jobsFacade = JobsFacade.getInstance();
    protected static SavedSetFacade savedSetFacade = SavedSetFacade
            .getInstance();
    protected static FmtAttrManager fmtAttrManager = FmtAttrManager
            .getInstance();
    protected static UserPreferenceFacade upf_ = UserPreferenceFacade
            .getInstance();
    protected static PublishJobSetting jobSetting = PublishJobSetting
            .getInstance();
    /**
     * A single static PubUtil serves every instance. It is also the helper that the static
     * addShortNameToTag uses to prefix tag names.
     */
    protected static PubUtil pubUtil = new PubUtil();

    /**
     * Session passed to nearly every facade and helper call, and used to pick locale-specific
     * messages.
     */
    private Bsession bsession;

    /**
     * Ids of each root item and linked item placed into the link data by
     * setupItemDataFromMultiRepoInXml and setupItemDataFromRepoInXml. It is never cleared, so it
     * covers the whole run.
     */
    private HashSet<Long> publishedItemIdSet = new HashSet<Long>();

    /**
     * Link data keyed by link short name, with the root registered as "this".
     * pubUtil.setRepLinkrelInfoObj fills it while the tree is built. The per-item linked lists
     * inside it are reset through pubUtil.clearItemInfo before each root item is loaded.
     */
    private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
    /**
     * Both sets are handed to pubUtil.copyImageFile on each image copy and live for the whole run,
     * so they accumulate across all items.
     */
    private HashSet<String> outputImageSet = new HashSet<String>();
    private HashSet<String> outputImagePathSet = new HashSet<String>();

    /**
     * Keyed by code set id and code value. The first lookup is reused for every attribute with the
     * same code set and value, for the life of this instance.
     */
    private HashMap<String, CodeSetDetailObject> codeDetailHash = new HashMap<String, CodeSetDetailObject>();
    /**
     * Dynamic attribute layout keyed by the value of the dynamic control attribute, each mapping
     * an attribute field name to its format attribute in order. It is loaded lazily from the first
     * node that has a control attribute and is reused for every later node.
     */
    private HashMap<String, LinkedHashMap<String, BformatAttr>> dynamicAttrFNameHash = null;

    /**
     * Created by initXmlFile. writeXml and flushXml write through it, and doCustomCallout hands
     * its writer to the callout.
     */
    private PubOutput pubOutput = null;
    private PrintWriter logFileWriter = null;

    /**
     * Element names for primary key columns, association row sequence numbers and the wrapper
     * around a print hierarchy read from an enable file.
     */
    private String XML_TAG_PK = "pk";
    private String XML_TAG_SEQUENCE_PIM = "sequencePim";
    private String XML_TAG_PRINT_HIERARCHY = "printHierarchy";

    /**
     * Element names written by outputImageInLowerLevel for each image and its caption, context and
     * priority.
     */
    private final String OUTPUT_TAG_IMAGE_NAME = "image";
    private final String OUTPUT_TAG_IMAGE_FILENAME = "file";
    private final String OUTPUT_TAG_IMAGE_CAPTION = "caption";
    private final String OUTPUT_TAG_IMAGE_CONTEXT = "context";
    private final String OUTPUT_TAG_IMAGE_PRIORITY = "priority";
    /**
     * Written in place of null or empty values. Being a single space, the element is written with
     * content instead of as an empty tag.
     */
    private final String OUTPUT_VALUE_NULL = " ";

    /**
     * Set from pubUtil.jobAborted during the item loops and again after them. Once true, the loops
     * return early and publishData skips the custom callout.
     */
    private boolean jobAborted = false;

    /**
     * logFileWriter receives the progress and error lines written through pubUtil.writeLog.
     * bsession is used for every facade call.
     */
    public CatalogPublishXmlDigitalRiver(PrintWriter logFileWriter,
            Bsession bsession)
    {
        this.bsession = bsession;
        this.logFileWriter = logFileWriter;

    }

    /**
     * After publishData, this holds either the output file's writer and full path or the caller's
     * buffer.
     */
    public PubOutput getPubOutput()
    {
        return pubOutput;
    }

    protected void setPubOutput(PubOutput pubOutput)
    {
        this.pubOutput = pubOutput;
    }

    /**
     * Builds the link tree for one publication context. The root node wraps the context's mapping
     * of the root repository. Each link in that mapping is then attached below the node whose
     * repository it reaches. Every node is also registered in repLinkRelInfoHash. Throws if the
     * context has no mapping for the root repository.
     */
    private PubRepLinkrelNode setupPubRepLinkrelNodeInXml(
            BpubContext pubContext, MasterDetailObject masterRepositoryObj,
            PubSpecObj pubSpecObj, Long userRepoTypeInd, PubDamInfo damInfo,
            Session session) throws Exception
    {
        BmasterRepository mainMasterRepository = masterRepositoryObj
                .getMasterRepository();
        // Filled by pubUtil.setSavedSetHash with saved-set lists keyed by a Long id. It is reused
        // below to mark temporary saved sets and is passed to each node's setRepLinkrelInfoObj
        // call.
        HashMap<Long, ArrayList<BsavedSet>> savedSetHash = new HashMap<Long, ArrayList<BsavedSet>>();
        pubUtil.setSavedSetHash(pubSpecObj, savedSetHash, userRepoTypeInd,
                bsession, logFileWriter);
        // find the context mapping of the root repository
        Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps()
                .iterator();
        // Linear search for the mapping whose repository id equals the root repository's id. The
        // ids are compared through intValue so that values are compared rather than Long
        // references.
        BpubContextMapRep pubContextMapRep = null;
        boolean found = false;
        while (iter.hasNext())
        {
            pubContextMapRep = iter.next();
            if (pubContextMapRep.getBmasterRepository().getRepositoryId()
                    .intValue() == mainMasterRepository.getRepositoryId()
                    .intValue())
            {
                found = true;
                break;
            }
        }
        // Both checks matter: after a full loop with no match, pubContextMapRep still holds the
        // last mapping tried, so found alone tells whether a match was made.
        if (!found || pubContextMapRep == null)
            throw new Exception("Publication context "
                    + pubContext.getName()
                    + " is not mapped to repository "
                    + mainMasterRepository.getName());
        // set up all link relationship nodes
        logger.log(Level.INFO, "get child repo of the relationships ");
        // Each link's relationship is fetched again by id and stored back on the linkrel. Tree
        // building below then reads the fetched relationship, including its repository and subtype
        // code.
        Iterator<BpubCmRepLinkrel> linkIter = pubContextMapRep
                .getBpubCmRepLinkrels().iterator();
        while (linkIter.hasNext())
        {
            BpubCmRepLinkrel pubCmRepLinkrel = linkIter.next();
            // get the link relationship to use
            BlinkRelationship linkRelationship = rlf_.getLinkRelationship(
                    pubCmRepLinkrel.getBlinkRelationship()
                            .getLinkRelationshipId(), true, bsession);
            pubCmRepLinkrel.setBlinkRelationship(linkRelationship);
        }
        // create the root element
        BpubCmRepLinkrel mainCmRepLinkrel = new BpubCmRepLinkrel();
        // A synthetic linkrel for the root, carrying the mapping's format attribute, uuid and
        // dynamic attribute settings. Its short name "this" is what outputItemData and the image
        // methods test before falling back to the mapping's own short name.
        mainCmRepLinkrel.setBformatAttr(pubContextMapRep.getBformatAttr());
        mainCmRepLinkrel.setShortName("this");
        mainCmRepLinkrel.setBpubContextMapRep(pubContextMapRep);
        mainCmRepLinkrel.setUuid(pubContextMapRep.getUuid());
        mainCmRepLinkrel.setDynControlAttrList(pubContextMapRep
                .getDynControlAttrList());
        mainCmRepLinkrel.setDynAttrCnt(pubContextMapRep.getDynAttrCnt());

        // One token map is shared by every createNewPubRepLinkrelNode call in this tree, including
        // the calls made during buildLinkRelTree.
        HashMap<Long, Long> linkTokenHash = new HashMap<Long, Long>();
        // The root node is created with isParent false, so outputItemData writes its own wrapping
        // element for each root item.
        PubRepLinkrelNode rootNode = pubUtil.createNewPubRepLinkrelNode(
                mainCmRepLinkrel, masterRepositoryObj, false, pubContext,
                pubSpecObj, userRepoTypeInd, damInfo, linkTokenHash, bsession,
                logFileWriter);
        // The repository's primary key format attributes are added to the node's XML format
        // attribute hash, keyed by format attribute id, so the same attribute added twice is
        // stored once.
        MasterRepositoryObject repoObj = rootNode.getLinkedRepoInMap();
        if (repoObj != null)
        {
            HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj
                    .getPkFormatAttrMap();
            if (pkFmtAttrMap != null)
            {
                Iterator<BformatAttr> fmtIter = pkFmtAttrMap.values()
                        .iterator();
                while (fmtIter.hasNext())
                {
                    BformatAttr fmtAttr = fmtIter.next();
                    HashMap<Long, BformatAttr> xmlFmtAttrSet = rootNode
                            .getPubXmlAttrFormatAttrHash();
                    if (xmlFmtAttrSet == null)
                    {
                        xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
                        rootNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
                    }
                    xmlFmtAttrSet.put(fmtAttr.getFormatAttrId(),
                            fmtAttr);
                }
            }
        }
        // set temp saved set
        Iterator<ArrayList<BsavedSet>> iter2 = savedSetHash.values().iterator();
        // Saved sets whose temporaryInd is 1 are recorded on the root by saved set id. Any other
        // indicator value, or null, is ignored.
        while (iter2.hasNext())
        {
            ArrayList<BsavedSet> savedSetList = iter2.next();
            if (savedSetList != null)
            {
                Iterator<BsavedSet> sIter = savedSetList.iterator();
                while (sIter.hasNext())
                {
                    BsavedSet savedSet = sIter.next();
                    if (savedSet.getTemporaryInd() != null
                            && savedSet.getTemporaryInd().intValue() == 1)
                        rootNode.getTempSavedSetIdSet().add(
                                savedSet.getSavedSetId());
                }
            }
        }
        // Registers the root in repLinkRelInfoHash under "this". publishOutputDataFromCodeSet and
        // the image methods later look it up by that name.
        pubUtil.setRepLinkrelInfoObj(rootNode, pubSpecObj, pubContext,
                savedSetHash, repLinkRelInfoHash, false, bsession,
                logFileWriter);

        // The root's linked repository is replaced with the caller's object only after
        // registration. This must happen before buildLinkRelTree, whose addNodeToTree resolves
        // each link from the node's getLinkedRepoInMap.
        rootNode.setLinkedRepoInMap(masterRepositoryObj);

        // add other nodes
        Set<BpubCmRepLinkrel> linkRelLeft = buildLinkRelTree(rootNode,
                pubContextMapRep.getBpubCmRepLinkrels(), pubContext,
                masterRepositoryObj, pubSpecObj, savedSetHash, userRepoTypeInd,
                damInfo, linkTokenHash, session);
        // Links that fit nowhere in the tree are reported as a warning and dropped. Publishing
        // continues without them.
        if (linkRelLeft != null && linkRelLeft.size() != 0)
        {
            // The short names are joined with commas, so links "a" and "b" are logged as "a,b".
            String links = null;
            Iterator<BpubCmRepLinkrel> linkLeftIter = linkRelLeft.iterator();
            while (linkLeftIter.hasNext())
            {
                BpubCmRepLinkrel pubCmRepLinkrel = linkLeftIter.next();
                if (links == null)
                    links = pubCmRepLinkrel.getShortName();
                else
                    links = links + "," + pubCmRepLinkrel.getShortName();
            }
            pubUtil.writeLog(logFileWriter, "Wanning: Links not used in mapping: "
                    + links);
            logger.log(Level.INFO, "Wanning: Links not used in mapping: "
                    + links);
        }
        logger.log(Level.INFO, "set RepLinkrelInfoObj in the hash");

        return rootNode;
    }

    /**
     * Adds the link as a child of the first node in the tree whose repository
     * it links to. Returns false if no such node exists.
     */
    private boolean addNodeToTree(PubRepLinkrelNode curNode,
            BpubCmRepLinkrel linkrelToAdd,
            List<BlinkRelationship> relationshipList, BpubContext pubContext,
            PubSpecObj pubSpecObj,
            HashMap<Long, ArrayList<BsavedSet>> savedSetHash,
            Long userRepoTypeInd, PubDamInfo damInfo,
            HashMap<Long, Long> linkTokenHash, Session session)
            throws Exception
    {
        // The search is depth first in child-list order. A link is attached once, under the first
        // node that accepts it.
        boolean found = false;
        if (curNode == null || linkrelToAdd == null)
            return false;
        // A non-null result means the relationship can be followed from this node's repository. A
        // null result sends the search down into this node's children.
        BlinkRelationship linkRelationship = linkrelToAdd
                .getBlinkRelationship();
        MasterRepositoryObject repo = rdf_.getLinkedRepositoryObj(
                linkRelationship, curNode.getLinkedRepoInMap(), bsession);
        if (repo != null)
        {
            ArrayList<PubRepLinkrelNode> nodeList = curNode
                    .getParentLinkNodeList();
            if (nodeList == null)
            {
                nodeList = new ArrayList<PubRepLinkrelNode>();
                curNode.setParentLinkNodeList(nodeList);
            }
            // isParent is passed to createNewPubRepLinkrelNode and is decided by whether the
            // resolved repository is the parent side of the relationship.
            boolean isParent = false;
            if (rdf_.isParentRepoInLink(linkRelationship, repo))
                isParent = true;

            // Unlike the root, a child node gets no master repository object here. The node
            // receives its linked repository from createNewPubRepLinkrelNode.
            PubRepLinkrelNode newNode = pubUtil.createNewPubRepLinkrelNode(
                    linkrelToAdd, null, isParent, pubContext, pubSpecObj,
                    userRepoTypeInd, damInfo, linkTokenHash, bsession,
                    logFileWriter);
            pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext,
                    savedSetHash, repLinkRelInfoHash, false, bsession,
                    logFileWriter);
            // set the fmt attr for Pk
            MasterRepositoryObject repoObj = newNode.getLinkedRepoInMap();
            if (repoObj != null)
            {
                HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj
                        .getPkFormatAttrMap();
                if (pkFmtAttrMap != null)
                {
                    Iterator<BformatAttr> fmtIter = pkFmtAttrMap.values()
                            .iterator();
                    while (fmtIter.hasNext())
                    {
                        BformatAttr fmtAttr = fmtIter.next();
                        HashMap<Long, BformatAttr> xmlFmtAttrSet = newNode
                                .getPubXmlAttrFormatAttrHash();
                        if (xmlFmtAttrSet == null)
                        {
                            xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
                            newNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
                        }
                        xmlFmtAttrSet.put(fmtAttr.getFormatAttrId(),
                                fmtAttr);
                    }
                }
            }
            // The new node joins the current node's children before the extra check below, so it
            // stays in the tree even when that check throws.
            nodeList.add(newNode);
            // Applies only when the relationship's subtype code is "2" and the relationship's own
            // master repository is the current node's repository. The new node then gets one extra
            // child, built from the reverse relationship.
            if (String.valueOf("2").equals(linkRelationship.getSubTypeCode())
                    && linkRelationship.getBmasterRepository()
                            .getRepositoryId()
                            .intValue() == curNode.getLinkedRepoInMap()
                            .getMasterRepository().getRepositoryId()
                            .intValue())
            {
                // The reverse relationship is looked up in the list loaded once by
                // buildLinkRelTree. When none exists, the exception names both repositories and
                // stops the whole tree build.
                BlinkRelationship accReverseLink = pubUtil
                        .getReverseAccessoryLink(linkRelationship,
                                relationshipList, bsession);
                if (accReverseLink == null)
                {
                    BmasterRepository gChildRepo = pubUtil
                            .getChildRepo(linkrelToAdd
                                    .getBlinkRelationship());
                    throw new Exception(
                            MessageHelper
                                    .formatMessage(
                                            env.getMessageByLocale(
                                                    "catalog.publish.accessory.reverse.link",
                                                    bsession),
                                            gChildRepo.getName(),
                                            linkrelToAdd.getBlinkRelationship()
                                                    .getBmasterRepository()
                                                    .getName()));
                }
                // The extra child's short name is the link's short name plus "_item", so link
                // "acc" yields "acc_item". It has no uuid or format attribute of its own.
                BpubCmRepLinkrel accPubCmRepLinkrel = new BpubCmRepLinkrel();
                accPubCmRepLinkrel.setShortName(linkrelToAdd.getShortName()
                        + "_item");
                accPubCmRepLinkrel.setBlinkRelationship(accReverseLink);

                PubRepLinkrelNode accItemNode = pubUtil
                        .createNewPubRepLinkrelNode(accPubCmRepLinkrel, null,
                                false, pubContext, pubSpecObj, userRepoTypeInd,
                                damInfo, linkTokenHash, bsession, logFileWriter);
                ArrayList<PubRepLinkrelNode> accNodeList = new ArrayList<PubRepLinkrelNode>();
                accNodeList.add(accItemNode);
                newNode.setParentLinkNodeList(accNodeList);
                // The extra child reuses the current node's XML attribute maps, so the
                // reverse-linked item is written with the same attribute set as the current node.
                accItemNode.setPubXmlAttrHash(curNode.getPubXmlAttrHash());
                accItemNode.setPubXmlAttrFNameHash(curNode
                        .getPubXmlAttrFNameHash());

                // setRepLinkrelInfoObj runs a second time for newNode now that its child list
                // holds the extra node. The second run stores its result in repLinkRelInfoHash
                // under the same short name.
                pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext,
                        savedSetHash, repLinkRelInfoHash, false, bsession,
                        logFileWriter);
                logger.log(Level.INFO, "Link '"
                        + linkrelToAdd.getShortName()
                        + "' is a accessory link of main repo. Reverse link is "
                        + accReverseLink.getName());
            }
            found = true;
        }
        else
        { // didn't find in step I, have to go to child repo
            // Recursion into children happens only when this node's repository cannot reach the
            // link. Returning on the first success keeps a link from being attached twice.
            List<PubRepLinkrelNode> children = curNode.getParentLinkNodeList();
            if (children.size() == 0)
                return found;
            Iterator<PubRepLinkrelNode> it = children.iterator();
            while (it.hasNext())
            {
                PubRepLinkrelNode child = it.next();
                found = addNodeToTree(child, linkrelToAdd, relationshipList,
                        pubContext, pubSpecObj, savedSetHash, userRepoTypeInd,
                        damInfo, linkTokenHash, session);
                if (found) // add the linkrel as child node, done
                    return found;
            }
        }
        return found;
    }

    /**
     * Attaches a link directly under the node whose linkrel uuid equals the link's prevUuid,
     * searching depth first. Unlike addNodeToTree, it adds no primary key format attributes and
     * builds no reverse accessory child. buildLinkRelTree uses it whenever the root linkrel has a
     * uuid.
     */
    private boolean addNodeToTreeUsingUuid(PubRepLinkrelNode curNode,
            BpubCmRepLinkrel linkrelToAdd,
            List<BlinkRelationship> relationshipList, BpubContext pubContext,
            PubSpecObj pubSpecObj,
            HashMap<Long, ArrayList<BsavedSet>> savedSetHash,
            Long userRepoTypeInd, PubDamInfo damInfo,
            HashMap<Long, Long> linkTokenHash, Session session)
            throws Exception
    {
        boolean found = false;
        if (curNode == null || linkrelToAdd == null)
            return false;
        // Matching is on the stored uuid chain alone. The repository is resolved below only to
        // decide isParent.
        if (curNode.getPubCmRepLinkrel().getUuid().equals(linkrelToAdd.getPrevUuid()))
        {
            ArrayList<PubRepLinkrelNode> nodeList = curNode
                    .getParentLinkNodeList();
            if (nodeList == null)
            {
                nodeList = new ArrayList<PubRepLinkrelNode>();
                curNode.setParentLinkNodeList(nodeList);
            }
            boolean isParent = false;
            BlinkRelationship linkRelationship = linkrelToAdd.getBlinkRelationship();
            MasterRepositoryObject repo = rdf_.getLinkedRepositoryObj(linkRelationship, curNode.getLinkedRepoInMap(), bsession);
            if (rdf_.isParentRepoInLink(linkRelationship, repo))
                isParent = true;

            PubRepLinkrelNode newNode = pubUtil.createNewPubRepLinkrelNode(
                    linkrelToAdd, null, isParent, pubContext, pubSpecObj,
                    userRepoTypeInd, damInfo, linkTokenHash, bsession,
                    logFileWriter);
            pubUtil.setRepLinkrelInfoObj(newNode, pubSpecObj, pubContext,
                    savedSetHash, repLinkRelInfoHash, false, bsession,
                    logFileWriter);
            nodeList.add(newNode);
            found = true;
        }
        else
        { // didn't find in step I, have to go to child repo
            List<PubRepLinkrelNode> children = curNode.getParentLinkNodeList();
            if (children.size() == 0)
                return found;
            Iterator<PubRepLinkrelNode> it = children.iterator();
            while (it.hasNext())
            {
                PubRepLinkrelNode child = it.next();
                found = addNodeToTreeUsingUuid(child, linkrelToAdd, relationshipList,
                                pubContext, pubSpecObj, savedSetHash,
                                userRepoTypeInd, damInfo, linkTokenHash, session);
                if (found) // add the linkrel as child node, done
                    return found;
            }
        }
        return found;
    }

    /**
     * Builds the link tree below the root node. Returns the links that could
     * not be attached, or null when all were attached.
     */
    private Set<BpubCmRepLinkrel> buildLinkRelTree(PubRepLinkrelNode rootNode,
            Set<BpubCmRepLinkrel> linkRelList, BpubContext pubContext,
            MasterRepositoryObject masterRepositoryObj, PubSpecObj pubSpecObj,
            HashMap<Long, ArrayList<BsavedSet>> savedSetHash,
            Long userRepoTypeInd, PubDamInfo damInfo,
            HashMap<Long, Long> linkTokenHash, Session session)
            throws Exception
    {
        // The full relationship list is loaded once per tree build, before the null checks.
        // addNodeToTree uses it to find reverse accessory links.
        List<BlinkRelationship> relationshipList = rlf_
                .getLinkRelationshipList(false, bsession);
        // With no root or no links, the input is returned as is. A null or empty result makes
        // setupPubRepLinkrelNodeInXml log nothing.
        if (rootNode == null || linkRelList == null
                || linkRelList.size() == 0)
            return linkRelList;
        Set<BpubCmRepLinkrel> linkRelLeft = new HashSet<BpubCmRepLinkrel>();
        Set<BpubCmRepLinkrel> ListToProcess = linkRelList;
        // Repeated passes let a link whose parent node is added later in the same pass succeed on
        // the next pass. For example, with links B (from X to Y) and A (from root to X) seen in
        // that order, pass one attaches A but not B, so the leftover is {B}. That is smaller than
        // 2, so pass two attaches B, and the result is null.
        while (true)
        {
            Iterator<BpubCmRepLinkrel> iter = ListToProcess.iterator();
            while (iter.hasNext())
            {
                BpubCmRepLinkrel pubCmRepLinkrel = iter.next();
                boolean found = true;
                // The root's uuid chooses the strategy for every link in the run: repository
                // matching when the root has no uuid, uuid chaining otherwise.
                if (rootNode.getPubCmRepLinkrel().getUuid() == null)
                    found = addNodeToTree(rootNode, pubCmRepLinkrel, relationshipList, pubContext,
                            pubSpecObj, savedSetHash, userRepoTypeInd, damInfo, linkTokenHash, session);
                else
                    found = addNodeToTreeUsingUuid(rootNode, pubCmRepLinkrel, relationshipList, pubContext,
                            pubSpecObj, savedSetHash, userRepoTypeInd, damInfo, linkTokenHash, session);
                if (!found)
                    linkRelLeft.add(pubCmRepLinkrel);

            }
            // it's done when no leftOver, or size doesn't decrease anymore
            if (linkRelLeft.size() == 0)
                return null;
            // A pass that attaches nothing ends the loop, and the remaining links are returned to
            // the caller.
            if (linkRelLeft.size() == ListToProcess.size())
                break;
            else
            {
                ListToProcess = linkRelLeft;
                linkRelLeft = new HashSet<BpubCmRepLinkrel>();
            }
        }
        return linkRelLeft;
    }

    /**
     * Opens the output and writes everything that comes before the first item: the XML
     * declaration, the loader root element, the header section and the opening items tag. The
     * output is a file in job mode and the caller's buffer otherwise. Any failure is rethrown as a
     * plain Exception carrying only the original message.
     */
    private PubOutput initXmlFile(PubSpecObj pubSpecObj,
            String publishFileName, String fullPathDirToZip,
            Bpublication publication, StringBuffer outputBuf) throws Exception
    {
        logger.log(Level.INFO, "Enter");
        pubOutput = new PubOutput();
        try
        {
            // The name is joined by plain concatenation, so fullPathDirToZip must end with a
            // separator. For example, "/tmp/pub/" and "cat" give "/tmp/pub/cat.xml".
            String publishFileFullPath = fullPathDirToZip + publishFileName
                    + ".xml";
            logger.log(Level.FINE, "Creating output file "
                    + publishFileFullPath);
            // Encoding precedence: the publication spec, then the "publish.output.encoding"
            // setting, then PubUtil.defaultOutputEncoding.
            String outputEncoding = pubSpecObj.getOutputEncoding();
            if (outputEncoding == null || outputEncoding.length() == 0)
            { // use system default for output file
                outputEncoding = env.getConfig("publish.output.encoding");
            }
            // An unknown charset name is only logged. charset stays null and the fallback below
            // takes over.
            Charset charset = null;
            if (outputEncoding != null && outputEncoding.trim().length() != 0)
            {
                try
                {
                    charset = Charset.forName(outputEncoding);
                    pubUtil.writeLog(logFileWriter,
                            "Output file is in " + outputEncoding
                                    + " encoding");
                } catch (Exception e)
                {
                    logger.severe(MessageHelper
                            .formatMessage(
                                    env.getMessageByLocale(
                                            "catalog.error.unsupported.encoding",
                                            bsession), outputEncoding));
                }
            }
            // The default is also used when no encoding was configured anywhere. The extra log
            // line about an invalid setting is written only when a name was given.
            if (charset == null)
            {
                if (outputEncoding != null
                        && outputEncoding.trim().length() != 0)
                    pubUtil.writeLog(logFileWriter,
                            "publish.output.encoding is not defined or invalid.  Output file is in "
                                    + PubUtil.defaultOutputEncoding
                                    + " encoding");
                outputEncoding = PubUtil.defaultOutputEncoding;
                charset = Charset.forName(outputEncoding);
                pubUtil.writeLog(logFileWriter,
                        "Output file is in " + outputEncoding + " encoding");
            }
            if (outputEncoding != null
                    && !outputEncoding.equalsIgnoreCase("UTF-16BE")
                    && outputEncoding.equalsIgnoreCase("UTF-16LE"))
            {}
            // In job mode the file is written through an OutputStreamWriter with the chosen
            // charset. In buffer mode text is appended to the caller's StringBuffer, and the
            // encoding appears only in the declaration.
            if (pubSpecObj.isJob())
            {
                OutputStream outputStream = new FileOutputStream(
                        publishFileFullPath);
                Writer xmlWriter = new OutputStreamWriter(outputStream, charset);
                pubOutput.setDataWriter(xmlWriter);
                pubOutput.setFileNameFullPath(publishFileFullPath);
            }
            else
            // output is buf
            pubOutput.setOutputBuf(outputBuf);
            // The declaration names the encoding actually in use, whether configured or the
            // fallback.
            writeXml("<?xml version=\"1.0\" encoding=\"" + outputEncoding
                    + "\"?>");
            // The items tag opened below is closed, together with the loader tag, in publishData's
            // finally block.
            writeXml("<loader xmlns=\"urn:urn:com.digitalriver.bulkloader\">");
            outputHeaderSection();
            writeXml("<items>");

            // A publication without an id is stored first, so the publication detail rows written
            // during output have a stored publication to refer to.
            if (publication != null && publication.getPublicationId() == null)
            {
                pubf_.storePublication(publication, bsession);
            }
        } catch (Exception ex)
        {
            throw new Exception("Error creating output file:" + ex.getMessage());
        }
        return pubOutput;
    }

    /**
     * Writes the loader header. When a repository named "Loader" exists and has an item, each
     * header element is named after a format attribute and holds that item's value. The elements
     * follow the repository's user preference when it has one and all profile attributes
     * otherwise. With no such repository or item, fixed default elements are written instead.
     */
    private void outputHeaderSection() throws Exception
    {
        // get the loader repo
        BmasterRepository loaderRepo = rf_.getMasterRepository("Loader",
                bsession);
        // Only the first item returned by getItemList is used; the call passes 0 and 1 as its last
        // two numbers.
        CustomRepositoryItem item = null;
        if (loaderRepo != null)
        {
            MasterRepositoryObject loaderRepooObj = rf_.getMasterRepository(
                    loaderRepo.getRepositoryId(), bsession);
            CustomRepositoryItemList itemList = rdf_.getItemList(
                    loaderRepooObj, null, null, null, false, null, null, false,
                    0, 1, bsession);
            if (itemList != null && itemList.getItems() != null
                    && itemList.getItems().size() != 0)
                item = (CustomRepositoryItem) itemList.getItems().get(0);
        }
        if (item != null && loaderRepo != null)
        {
            BuserPreference userPref = null;
            // The first user preference listed for the repository is used. It is then reloaded by
            // id so that its display attributes are available.
            List<BuserPreference> userPrefList = upf_.getRepoUserPrefList(
                    loaderRepo.getMasterRepositoryId(), null, bsession);
            if (userPrefList != null && userPrefList.size() != 0)
                userPref = userPrefList.get(0);
            if (userPref != null && userPref.getUserPreferenceId() != null)
                userPref = upf_.getUserPreference(userPref.getUserPreferenceId(), bsession);
            // Display attributes with a sequence number are sorted ascending by the TreeMap. A
            // later attribute with the same number replaces the earlier one. Attributes without a
            // number follow, in set order.
            TreeMap<Long, BaseValueObject> orderedAttr = new TreeMap<Long, BaseValueObject>();
            ArrayList<BaseValueObject> noOrderAttr = new ArrayList<BaseValueObject>();
            // Without a user preference, every profile format attribute is written in hash-map
            // iteration order, so the element order is not fixed.
            if (userPref == null)
            { // use the repo's attr
                HashMap<Long, BformatAttr> formatAttrHash = fmtAttrManager
                        .getFormatAttrIdMap(loaderRepo.getBprofile()
                                .getProfileId(), bsession);
                Iterator<BformatAttr> iter = formatAttrHash.values().iterator();
                while (iter.hasNext())
                {
                    BformatAttr formatAttr = iter.next();
                    noOrderAttr.add(formatAttr);
                }
            }
            else
            { // use user pref
                Set<BuserPrefDisplayAttr> dispAttrSet = userPref
                        .getBuserPrefDisplayAttrs();
                if (dispAttrSet != null)
                {
                    Iterator<BuserPrefDisplayAttr> iter = dispAttrSet
                            .iterator();
                    while (iter.hasNext())
                    {
                        BuserPrefDisplayAttr dispAttr = iter.next();
                        if (dispAttr.getSeqNum() != null)
                            orderedAttr.put(dispAttr.getSeqNum(), dispAttr);
                        else
                            noOrderAttr.add(dispAttr);
                    }
                }
            }
            // orderedAttr is filled only from user preference display attributes, so the cast
            // holds. Values are looked up in the item map under "F_" followed by the format
            // attribute id, and a missing value writes an empty element.
            Iterator<BaseValueObject> iter = orderedAttr.values().iterator();
            while (iter.hasNext())
            {
                BuserPrefDisplayAttr dispAttr = (BuserPrefDisplayAttr) iter
                        .next();
                String tag = dispAttr.getBformatAttr().getName();
                CustomFormatAttrValue cfav = item.getItemMap().get(
                        "F_" + dispAttr.getBformatAttr().getFormatAttrId());
                String value = cfav == null ? "" : cfav.getValue();
                writeXml("<" + tag + ">" + value + "</" + tag + ">");
            }
            // noOrderAttr mixes display attributes and plain format attributes, so each entry is
            // unwrapped by its type before use.
            iter = noOrderAttr.iterator();
            while (iter.hasNext())
            {
                Object obj = iter.next();
                BformatAttr formatAttr = null;
                if (obj instanceof BuserPrefDisplayAttr)
                {
                    BuserPrefDisplayAttr dispAttr = (BuserPrefDisplayAttr) obj;
                    formatAttr = dispAttr.getBformatAttr();
                }
                else if (obj instanceof BformatAttr)
                    formatAttr = (BformatAttr) obj;
                if (formatAttr != null)
                {
                    String tag = formatAttr.getName();
                    CustomFormatAttrValue cfav = item.getItemMap().get(
                            "F_" + formatAttr.getFormatAttrId());
                    String value = cfav == null ? "" : cfav.getValue();
                    writeXml("<" + tag + ">" + value + "</" + tag + ">");
                }
            }
        }
        else
        {
            // Fixed fallback header, written when no Loader repository or Loader item is found.
            writeXml("<version>6.0</version>");
            writeXml("<loaderType>incremental</loaderType>");
            writeXml("<ownerCompanyID>companyID</ownerCompanyID>");
            writeXml("<catalogID>14309400</catalogID>");
            writeXml("<noOverwriteIfEmpty>true</noOverwriteIfEmpty>");
            writeXml("<noOverwriteExistingCategoryData>true</noOverwriteExistingCategoryData>");
            writeXml("<makeCategoriesViewable>true</makeCategoriesViewable>");
        }
    }

    /**
     * Entry point. It marks the job as processing, builds the link tree, opens the output,
     * publishes from one of three sources, runs the custom callout, and closes the document. It
     * returns the root node, even when the job was aborted part way, and returns null when there
     * is no context.
     */
    public PubRepLinkrelNode publishData(BpubContext pubContext,
            MasterDetailObject rootRepositoryObj,
            BtextSearchConfig pendingDateTextSearchConfig, Connection conn,
            Bpublication publication, String publishInputFQName,
            PubSpecObj pubSpecObj, PubDamInfo damInfo, String publishFileName,
            String fullPathDirToZip,
            HashSet<Long> publicationDeatilItemIdSet, Long userRepoTypeInd,
            BjobHistory publishHistoryVO, PubTotal pubTotal, StringBuffer outputBuf, Session session)
            throws Exception
    {
        logger.log(Level.INFO, "Enter");
        // The job is stored as processing with batchInd 0 before the null-context check, so that
        // status is saved even when nothing is published.
        Bjob job = publishHistoryVO.getBjob();
        job.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
        job.setBatchInd(new Long(0));
        jobsFacade.storeJob(job, bsession);
        if (pubContext == null)
            return null;
        // This must run before any output method. It fills repLinkRelInfoHash, which every later
        // lookup by short name depends on.
        PubRepLinkrelNode rootNode = setupPubRepLinkrelNodeInXml(pubContext, rootRepositoryObj,
                    pubSpecObj, userRepoTypeInd, damInfo, session);
        
        // The print hierarchy attribute is added to the root's XML format attribute hash next to
        // the primary key attributes, keyed by its format attribute id.
        if (pubSpecObj.getPrintHierarchyFmtAttr() != null)
        {
            HashMap<Long, BformatAttr> xmlFmtAttrSet = rootNode
            .getPubXmlAttrFormatAttrHash();
            if (xmlFmtAttrSet == null)
            {
                xmlFmtAttrSet = new HashMap<Long, BformatAttr>();
                rootNode.setPubXmlAttrFormatAttrHash(xmlFmtAttrSet);
            }
            xmlFmtAttrSet.put(pubSpecObj.getPrintHierarchyFmtAttr()
                    .getFormatAttrId(), pubSpecObj
                    .getPrintHierarchyFmtAttr());
        }
        
        // The converted user preference prepared for this job id decides which attributes and
        // links the item loads return.
        BuserPreference convertedUserPref = jobSetting
                .getConvertedUserPref(publishHistoryVO.getBjob().getJobId());
        // Starts empty and is passed only to the code set path.
        HashMap<?, ?> taxonomyAttrValueHash = new HashMap();
        // get the fmt attr that is used for hierarchy level
        BformatAttr taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(
                rootRepositoryObj, new Long(2));
        // findSpecialFunctionFmtAttr is tried with 2 first and with 25 only when that returns
        // null. outputXmlItemData writes the attribute found here as a categories block instead of
        // a plain element.
        if (taxonomyNodeAttr == null)
            taxonomyNodeAttr = rdf_.findSpecialFunctionFmtAttr(rootRepositoryObj, new Long(25));

        try
        {
            // open xml file and write the header
            pubOutput = initXmlFile(pubSpecObj, publishFileName,
                    fullPathDirToZip, publication, outputBuf);
            // Source precedence: a non-empty input file name first, then a publication hierarchy
            // id, then the saved set or text search.
            logger.log(Level.INFO, "Start processing csv file.");
            if (publishInputFQName != null && publishInputFQName.length() != 0)
                publishOutputDataFromFile(pubContext, conn, publication,
                        publishInputFQName, pubSpecObj, damInfo,
                        pendingDateTextSearchConfig, rootNode,
                        taxonomyNodeAttr, convertedUserPref,
                        publicationDeatilItemIdSet, fullPathDirToZip,
                        publishHistoryVO, pubTotal, userRepoTypeInd, session);
            else if (pubSpecObj.getPublicationHierarchyId() != null)
                publishOutputDataFromCodeSet(pubContext, damInfo,
                        pendingDateTextSearchConfig, rootNode,
                        taxonomyNodeAttr, taxonomyAttrValueHash, conn,
                        publication, pubSpecObj, 0,
                        publicationDeatilItemIdSet, fullPathDirToZip,
                        publishHistoryVO, pubTotal, session);
            else
                publishOutputDataFromSavedSet(pubContext, conn, publication,
                        pubSpecObj, damInfo, pendingDateTextSearchConfig,
                        rootNode, taxonomyNodeAttr, convertedUserPref,
                        publicationDeatilItemIdSet, fullPathDirToZip,
                        publishHistoryVO, pubTotal, session);
            // Checked again after the source loop. An aborted job skips the callout, but the
            // finally block still closes the document.
            jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter,
                    jobAborted, bsession);
            if (jobAborted)
                return rootNode;
            // The callout runs before the closing items and loader tags are written in finally, so
            // the writer it receives holds a document that is still open.
            doCustomCallout(pubSpecObj, pubContext);
        } catch (Exception e)
        {
            throw e;
        } finally
        {
            // Runs after success, abort or exception alike, so the root tags are closed whenever
            // output was opened.
            if (pubOutput != null)
            {
                writeXml("</items>");
                writeXml("</loader>");
                // Only job mode has a writer to close. A failure while closing is raised as a
                // CatalogException, which replaces any exception thrown from the try block.
                if (pubOutput.getDataWriter() != null)
                try
                {
                    pubUtil.closeOutputFile(pubOutput);
                } catch (Exception e)
                {
                    throw new CatalogException(
                            CATALOG_PUBLISH_COMPONENT,
                            "catalog.error.publish", new Object[] {}, e,
                            bsession);
                }
            }
        }
        return rootNode;
    }

    /**
     * Publishes by walking the code set that belongs to the root link, recorded under "this". A
     * missing context sets the item total to 0 and writes nothing.
     */
    private void publishOutputDataFromCodeSet(BpubContext pubContext,
            PubDamInfo damInfo,
            BtextSearchConfig pendingDateTextSearchConfig,
            PubRepLinkrelNode rootNode, BformatAttr taxonomyNodeAttr,
            HashMap<?, ?> taxonomyAttrValueHash, Connection conn,
            Bpublication publication, PubSpecObj pubSpecObj,
            int taxonomyLevel, HashSet<Long> publicationDeatilItemIdSet,
            String fullPathDirToZip, BjobHistory publishHistoryVO,
            PubTotal pubTotal, Session session) throws Exception
    {
        logger.log(Level.INFO, "Enter");
        pubUtil.writeLog(logFileWriter, "Publish from codeset "
                + pubSpecObj.getPublicationHierarchyId() + ".");
        if (pubContext == null)
        {
            pubTotal.setItemTotal(0L);
            return;
        }
        // The default input encoding is checked for support before any lookup. An unsupported name
        // is logged and the exception is passed on.
        try
        {
            Charset.forName(PubUtil.defaultInputEncoding);
        } catch (UnsupportedCharsetException e)
        {
            logger.severe(MessageHelper.formatMessage(env.getMessageByLocale(
                    "catalog.error.unsupported.encoding", bsession),
                    PubUtil.defaultInputEncoding));
            throw e;
        }
        try
        {
            logger.log(Level.INFO, "Start processing input file.");

            // Depends on setupPubRepLinkrelNodeInXml having registered the root under "this"; the
            // code set and its depth are read from that node.
            PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get("this");
            BcodeSet codeSet = repLinkrelInfoObj.getLinkrelNode().getCodeSet();
            int maxCodeLevel=repLinkrelInfoObj.getLinkrelNode().getCodeSetLevel();
            
            // Holds the chain of tree nodes from the top down to the current node. Each recursion
            // step receives its own copy.
            LinkedHashSet<EnableTreeNode> codeMap=new LinkedHashSet<EnableTreeNode>();
                   
            MasterRepositoryObject masterRepositoryObj=rootNode.getLinkedRepo();
            // The walk starts with a null tree node, which means the top of the code set.
            processItemInCodeSet(masterRepositoryObj,codeSet,null,taxonomyAttrValueHash,pubContext,damInfo,pendingDateTextSearchConfig,taxonomyNodeAttr,codeMap,
                    maxCodeLevel,pubSpecObj,rootNode,conn,publication,publicationDeatilItemIdSet,fullPathDirToZip,pubTotal, bsession,session);    
        } catch (Exception e)
        {
            throw e;
        } 
    }
    
    /**
     * Depth-first walk over one code set segment at a time. Entries of object type 1 are published
     * as items, and any other entry is treated as a code node and walked recursively. There are no
     * abort checks or per-item error handling here, so one failing item ends the whole walk with
     * an exception.
     */
    private void processItemInCodeSet(MasterRepositoryObject repository,BcodeSet codeSet,EnableTreeNode codeSetNode,
            HashMap<?, ?> taxonomyAttrValueHash,
            BpubContext pubContext,PubDamInfo damInfo,BtextSearchConfig pendingDateTextSearchConfig,
            BformatAttr taxonomyNodeAttr,LinkedHashSet<EnableTreeNode> codeMap,int maxCodeLevel,PubSpecObj pubSpecObj,PubRepLinkrelNode rootNode,
            Connection conn,Bpublication publication,HashSet<Long> publicationDeatilItemIdSet,String fullPathDirToZip,PubTotal pubTotal,
            Bsession bsessionArg,Session session) throws Exception{
        // At the top level nodeValue stays null. Below that it is the value of the current code
        // node, and it is recorded with each published item.
        String nodeValue=null;
        if (codeSetNode!=null){
            nodeValue=codeSetNode.getValue();
            codeMap.add(codeSetNode);
        }
        // Each segment fetch returns at most PubUtil.MAX_ITEM_NUM_TO_FETCH entries for the node.
        ArrayList<EnableTreeNode> enableTreeNodeList=rdf_.getEnableTreeSegment(repository, codeSet, nodeValue,0L, 1L, 0L, PubUtil.MAX_ITEM_NUM_TO_FETCH, true, bsessionArg);
       
        if (enableTreeNodeList!=null && enableTreeNodeList.size()!=0){
            Iterator<EnableTreeNode> iter = enableTreeNodeList.iterator();
            while (iter.hasNext()) {
                EnableTreeNode node = iter.next();
                if (node.getObjectType()==1){ //item
                    Long itemId=null;
                    try{
                        // A non-numeric id makes Long.valueOf throw. The exception is swallowed,
                        // itemId stays null, and the entry is skipped.
                        itemId=Long.valueOf(node.getEpimID());
                    }catch(Exception e){};
                    if (itemId==null)
                        continue;
                    CustomRepositoryItem mainItem=rdf_.getItem(itemId,repository, false, bsessionArg);
                    if (mainItem==null)
                        continue;
                    // The code node's object id is parsed as the code set detail id recorded in
                    // the publication detail. At the top level both that id and nodeValue are
                    // null.
                    processMainItem(mainItem,rootNode,taxonomyNodeAttr,publication,pendingDateTextSearchConfig,pubContext,pubSpecObj,damInfo,publicationDeatilItemIdSet,
                            codeSetNode==null?null:Long.valueOf(codeSetNode.getObjectId()),nodeValue,fullPathDirToZip,pubTotal, null, null,session);
                                        
                }else{
                    // A fresh copy of codeMap is passed down, so sibling branches do not see each
                    // other's path entries.
                    processItemInCodeSet(repository,codeSet,node, taxonomyAttrValueHash, pubContext,damInfo,pendingDateTextSearchConfig,
                            taxonomyNodeAttr,new LinkedHashSet<EnableTreeNode>(codeMap),maxCodeLevel,pubSpecObj,rootNode,conn,publication,
                            publicationDeatilItemIdSet,fullPathDirToZip,pubTotal,bsessionArg,session);
                }
            }
        }
    }

    /**
     * Publishes from an enable file. The file is read into a print hierarchy and into products
     * grouped by category path, and the hierarchy is written first. Each product's main item is
     * then found by primary key, its link data is loaded, the filter is applied, and the product
     * is written. Errors are counted per product and the loop goes on. A temporary saved set
     * created for item rows is deleted at the end.
     */
    private void publishOutputDataFromFile(BpubContext pubContext,
            Connection conn, Bpublication publication,
            String publishInputFQName, PubSpecObj pubSpecObj,
            PubDamInfo damInfo,
            BtextSearchConfig pendingDateTextSearchConfig,
            PubRepLinkrelNode rootNode, BformatAttr taxonomyNodeAttr,
            BuserPreference convertedUserPref,
            HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
            BjobHistory publishHistoryVO, PubTotal pubTotal,
            Long userRepoTypeInd, Session session) throws Exception
    {
        // Created lazily on the first product that has item rows and reused for every later one.
        // The finally block deletes it.
        BsavedSet enableItemSavedSet = null;
        BuserPreference convertedUserPrefWithEnableItemSavedSet = null;
        Long useItemRepoId = null;
        logger.log(Level.INFO, "Enter");
        pubUtil.writeLog(logFileWriter, "Publish from file "
                + publishInputFQName + ".");
        try
        {

            // load input file to hashmap to sort in correct order for write
            // find the max level of code
            LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>> printHier = new LinkedHashMap<CodeSetDetailObject, LinkedHashMap<CodeSetDetailObject, ?>>();
            // Keyed first by category id path and then by product sort key. LinkedHashMap keeps
            // the file's order for output.
            LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash = new LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>>();
            // Reads the whole file into both maps and returns the deepest code level found.
            int maxCodeLevel = pubUtil.getPrintHierarchyFromFile(
                    publishInputFQName, printHier, prodPKHash, bsession);
            // The print hierarchy is written before any item, inside its own wrapper element.
            outputPrintHierarchyFromFile(printHier, maxCodeLevel,
                    pubSpecObj.isOutputNullAttrValue(), prodPKHash);
            if (prodPKHash != null && prodPKHash.size() != 0)
            {
                MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
                Bprofile profile = rootRepo.getMasterRepository().getBprofile();
                // The profile and catalog are looked up once for the whole file. The saved set
                // path looks them up once per item instead.
                BaseCatalog baseCatalog = CatalogFactory.getInstance()
                        .getCatalog(profile.getFormatTypeCode(), bsession);
                Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId(): null;
                // Maps the link keys found in item data to link short names for this job.
                // setupItemDataFromMultiRepoInXml uses it to split the item map by link.
                HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
                
                // checkCount is incremented before the test, so with a check count of 100 the
                // abort check and progress update run on the 101st product and then on every 101st
                // after that.
                int checkCount = 0;
                String printHierarchyValueStr = null;
                Iterator<String> iter = prodPKHash.keySet().iterator();
                while (iter.hasNext()){
                    String idPath = iter.next();
                    LinkedHashMap<String, ItemFromEnableFile> prodHash = prodPKHash.get(idPath);
                    Iterator<String> prodIter = prodHash.keySet().iterator();
                    while (prodIter.hasNext()){
                        
                        checkCount++;
                        if (checkCount > pubUtil.getCheckAbortCount())
                        {
                            checkCount = 0;
                            jobAborted = pubUtil.jobAborted(publishHistoryVO, logFileWriter, jobAborted, bsession);
                            if (jobAborted)
                                return;
                            pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, new Long( pubTotal.getProcesCount()), bsession);
                        }
                         String prodSort = prodIter.next();
                         ItemFromEnableFile productFromFile = prodHash.get(prodSort);
                    	clearOutputRecordHash();
                        BuserPreference userPref = convertedUserPref;
                        HashMap<String, ItemFromEnableFile> itemHash = productFromFile.getItemHash();
                        // A product with item rows loads its main item through the temporary saved
                        // set and the preference fetched after that set exists. Products without
                        // item rows use the job's converted preference.
                        if (itemHash != null && itemHash.size() != 0)
                        {
                            // The saved set repository id is taken from the first repository entry
                            // of the new saved set, and null is kept if it has none.
                            if (convertedUserPrefWithEnableItemSavedSet == null)
                            {
                                enableItemSavedSet = pubUtil
                                        .createSavedSetWithEnableItem(
                                                pubSpecObj, rootNode,
                                                userRepoTypeInd, bsession);
                                if (enableItemSavedSet.getBsavedSetRepos() != null)
                                {
                                    Iterator<BsavedSetRepo> repoIter = enableItemSavedSet
                                            .getBsavedSetRepos().iterator();
                                    if (repoIter.hasNext())
                                    {
                                        BsavedSetRepo savedSetRepo = repoIter
                                                .next();
                                        useItemRepoId = savedSetRepo
                                                .getBmasterRepository()
                                                .getRepositoryId();
                                    }
                                }
                                // The same per-job preference is fetched again once the temporary
                                // saved set exists, then kept in this local for all later
                                // products.
                                convertedUserPrefWithEnableItemSavedSet = jobSetting.getConvertedUserPref(publishHistoryVO
                                .getBjob().getJobId());
                            }
                            userPref = convertedUserPrefWithEnableItemSavedSet;
                            Iterator<ItemFromEnableFile> itemIter = itemHash
                                    .values().iterator();
                            // Each product replaces the saved set's contents with the primary key
                            // maps of its own item rows, so only the current product's items are
                            // in the set.
                            List<HashMap<Long, String>> itemPkLists = new ArrayList<HashMap<Long, String>>();
                            while (itemIter.hasNext())
                            {
                                ItemFromEnableFile itemFromFile = itemIter
                                        .next();
                                itemPkLists.add(itemFromFile.getPkHash());
                            }
                            if (enableItemSavedSet != null)
                                savedSetFacade.replaceItemsInSavedSet(enableItemSavedSet.getSavedSetId(), itemPkLists, useItemRepoId, bsession);
                        }

                        // These two values become SubCategory_ID and Product_Sort elements at the
                        // top of the product's element.
                        LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
                        printHierTagHash.put("SubCategory_ID", idPath);
                        printHierTagHash.put("Product_Sort", String.valueOf(prodSort));

                        // Everything per product runs inside this try, so one failing product is
                        // logged and counted without stopping the loop.
                        try {
                            // get the main PIM item primary key
                            MasterRepositoryObject rootRepoObj = rootNode.getLinkedRepo();
                            HashMap<Long, String> priKeysMap = productFromFile.getPkHash();
                            // Primary key lookup limited to the root node's saved sets. No match
                            // is only logged. With several matches only the first id is used.
                            ArrayList<Long> itemIdList = rdf_.getItemIdListByPrimaryKeys(priKeysMap,
                                            rootRepoObj.getMasterRepository().getRepositoryId(),
                                            rootNode.getSavedSetListAsSavedSet()
                                            ,bsession);
                            if (itemIdList == null || itemIdList.size() == 0)
                            {
                                pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(
                                                env.getMessageByLocale("catalog.publish.record.not.found",bsession)
                                                ,rdf_.getPriKeyString(priKeysMap)));
                            }
                            else
                            {
                                Long mainItemId = itemIdList.get(0);
                                if (itemIdList.size() > 1)
                                {// more than one items are found, process the
                                    // first one only
                                    itemIdList = new ArrayList<Long>();
                                    itemIdList.add(mainItemId);
                                }
                                // The loader returns either an in-memory item list or a temporary
                                // table of results. The table branch reads its rows into itemCache
                                // and then drops the table.
                                CustomRepositoryItemList mainItemListObj = rdf_
                                        .getItemListByItemIdUsingParserWithRetry(
                                                rootRepo, itemIdList, null,
                                                null, profile, userPref, true,
                                                baseCatalog, null, true, true,
                                                bsession);
                                ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj
                                        .getItemsCustomRepostoryItemList();
                                // Not found is reported only when the results are not in a table
                                // and the list is empty.
                                if (!mainItemListObj.getResultsInTable()
                                        && (mainItemList == null || mainItemList
                                                .size() == 0))
                                    pubUtil.writeLog(
                                            logFileWriter,
                                            MessageHelper
                                                    .formatMessage(
                                                            env.getMessageByLocale(
                                                                    "catalog.publish.record.not.found",
                                                                    bsession),
                                                            mainItemId));
                                else
                                {

                                    // Fresh per product. It holds fully loaded items by id, so an
                                    // item reached through several links is loaded once.
                                    HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
                                    CustomRepositoryItem mainItem = null;
                                    if (mainItemListObj.getResultsInTable())
                                    {
                                        setupItemDataFromMultiRepoInTable(
                                                mainItemListObj
                                                        .getResultsTableName(),
                                                itemCache, rootNode,
                                                publication,
                                                publicationDeatilItemIdSet,
                                                linkIdToShortNameHash,
                                                publishedItemIdSet,
                                                convertedUserPref, bsession,
                                                session);
                                        // The temporary table is dropped right after it is read.
                                        // An exception inside setupItemDataFromMultiRepoInTable
                                        // skips the drop.
                                        DataAccessHelper.dropTable(mainItemListObj
                                                .getResultsTableName());
                                    }
                                    else if (mainItemList != null)
                                    {
                                        Iterator<CustomRepositoryItem> itemIter = mainItemList
                                                .iterator();
                                        while (itemIter.hasNext())
                                        {
                                            mainItem = itemIter
                                                    .next();
                                            // Link data left from the previous root item is
                                            // cleared first, so linked items do not carry over
                                            // into this product.
                                            pubUtil.clearItemInfo(
                                                    repLinkRelInfoHash);
                                            setupItemDataFromMultiRepoInXml(
                                                    mainItem,
                                                    mainItemListObj
                                                            .getAttrDataIncluded(),
                                                    itemCache, rootNode,
                                                    publication, false,
                                                    publicationDeatilItemIdSet,
                                                    null, null,
                                                    linkIdToShortNameHash,
                                                    publishedItemIdSet,
                                                    bsession, session);
                                        }
                                    }

                                    // check filter condition for root repo
                                    // the passed item is not in itemCache if
                                    // using temp table, have to check if it has
                                    // filtered record
                                    if (!filteredNodeHasItem(rootNode, mainItemId))
                                        continue;
                                    // When the load returned only ids, the root item comes from
                                    // itemCache. Otherwise mainItem is the last item from the
                                    // loop, which is the single requested item.
                                    if (!mainItemListObj.getAttrDataIncluded())
                                        mainItem = itemCache
                                                .get(mainItemId);
                                    // printHierarchyValueStr is never set in this method, so every
                                    // product is written with a null node value.
                                    processMainItem(mainItem, rootNode,
                                            taxonomyNodeAttr, publication,
                                            pendingDateTextSearchConfig,
                                            pubContext, pubSpecObj, damInfo,
                                            publicationDeatilItemIdSet, null,
                                            printHierarchyValueStr, fullPathDirToZip, pubTotal, printHierTagHash, 
                                            linkIdToShortNameHash,session);
                                }
                            }
                        } catch (CatalogException ce)
                        {
                            // Both catch blocks count the error and log the product's primary key.
                            // A CatalogException also goes to the logger with its nested messages.
                            // Any other Throwable has its stack written to the log file.
                            pubTotal.incrementErrorCount();
                            String pkStr = rdf_.getPriKeyString(productFromFile
                                    .getPkHash());
                            pubUtil.writeLog(logFileWriter,
                                            "Error: " + pkStr + ": "
                                                    + ce.getNestedMessages());
                            logger.log(Level.SEVERE, ce.getNestedMessages());
                        } catch (Throwable ex)
                        {   pubTotal.incrementErrorCount();
                            String pkStr = rdf_.getPriKeyString(productFromFile.getPkHash());
                            pubUtil.writeLog(logFileWriter, "Error: " + pkStr+ ": " + ex.getMessage());
                            pubUtil.writeLog(logFileWriter, ex);
                        }
                    }
                    }
            } 
        } catch (Exception e)
        {
            throw e;
        } 
        finally
        {
            // The temporary saved set is deleted whether the loop finished, was aborted or threw.
            // A failed delete is only logged.
            if (enableItemSavedSet != null)
                try
                {
                    savedSetFacade.deleteSavedSet(
                            enableItemSavedSet.getSavedSetId(),
                            bsession);
                } catch (Exception e)
                {
                    pubUtil.writeLog(logFileWriter,
                            "Error deleting Enable temp savedSet "
                                    + enableItemSavedSet.getName());
                }
        }
    }

    /**
     * Publishes the root item ids chosen by the saved sets or text search. It records the total
     * first and writes the print hierarchy when one is configured. Each item is then loaded with
     * its link data, filtered and written, with abort checks and per-item error counting as in the
     * file path.
     */
    private void publishOutputDataFromSavedSet(BpubContext pubContext,
            Connection conn, Bpublication publication, PubSpecObj pubSpecObj,
            PubDamInfo damInfo,
            BtextSearchConfig pendingDateTextSearchConfig,
            PubRepLinkrelNode rootNode, BformatAttr taxonomyNodeAttr,
            BuserPreference convertedUserPref,
            HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
            BjobHistory publishHistoryVO, PubTotal pubTotal, Session session) throws Exception
    {
        pubUtil.writeLog(logFileWriter, "Publish from savedSet/textSearchConfig.");

        try
        {
            // get the list of items that need to be output
            HashSet<Long> itemIdSet = pubUtil.getRootRepoItemIdSet(rootNode,
                    pubSpecObj, pubContext.getValidationLevelInd(),
                    repLinkRelInfoHash, bsession);
            // An empty id set writes only the log line in the else branch. The document still gets
            // its header and closing tags from publishData.
            if (itemIdSet != null && itemIdSet.size() != 0)
            {
                pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(
                        itemIdSet.size()), null, bsession);
                // Maps a hierarchy value to its code set details from the top level down.
                // maxCodeLevel is the tree's depth, and both stay empty without a print hierarchy.
                HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash = null;
                BcodeSet printHierarchy = null;
                int maxCodeLevel = 0;
                if (pubSpecObj.getPrintHierarchyId() != null)
                {
                    printHierarchy = profilef_.getCodeSet(pubSpecObj
                            .getPrintHierarchyId(), bsession, false, false);
                    pubUtil.writeLog(
                            logFileWriter,
                            "Publication print hierarchy is "
                                    + (printHierarchy == null ? "" : printHierarchy
                                            .getName()));
                    HashSet<BsavedSet> savedSetOrItemIdSetCopy = new HashSet<BsavedSet>(rootNode.getSavedSetList());
                    HashSet<?> savedSetOrItemIdSet = savedSetOrItemIdSetCopy;
                    if (savedSetOrItemIdSet == null || savedSetOrItemIdSet.size() == 0)
                        savedSetOrItemIdSet = itemIdSet;
                    Long jobId = null;
                    if (publishHistoryVO != null && publishHistoryVO.getBjob() != null)
                        jobId = publishHistoryVO.getBjob().getJobId();
                    // The taxonomy tree is built over all root item ids for the job, using the
                    // print hierarchy and its format attribute.
                    CustomTaxonomyTreeObj taxonomyTreeObj = rdf_
                            .getItemTaxonomyTree(jobId,
                                    rootNode.getLinkedRepo(), printHierarchy,
                                    pubSpecObj.getPrintHierarchyFmtAttr(),
                                    itemIdSet, bsession);
                    if (taxonomyTreeObj != null)
                    {
                        maxCodeLevel = taxonomyTreeObj
                                .getMaxHierarchyLevels();
                        attrValueCodeSetHash = taxonomyTreeObj
                                .getItemTaxonomyTree();
                    }
                }
                // Called even without a print hierarchy. It returns at once when the hash is null
                // or empty.
                outputPrintHierarchyFromSavedSet(attrValueCodeSetHash,
                        maxCodeLevel, pubSpecObj.isOutputNullAttrValue());
                
                Long jobId = publishHistoryVO != null ? publishHistoryVO.getBjob().getJobId(): null;
                HashMap<String, String> linkIdToShortNameHash = jobSetting.getLinkIdToShortNameHash(jobId);
                // Same abort cadence as the file path: the check and progress update run each time
                // checkCount passes getCheckAbortCount, and the count then resets.
                int checkCount = 0;
                Iterator<Long> iter = itemIdSet.iterator();
                while (iter.hasNext())
                {
                    checkCount++;
                    if (checkCount > pubUtil.getCheckAbortCount())
                    {
                        checkCount = 0;
                        jobAborted = pubUtil.jobAborted(publishHistoryVO,
                                logFileWriter, jobAborted, bsession);
                        if (jobAborted)
                            return;
                        pubUtil.updatePublishHistoryStatus(publishHistoryVO,
                                null, new Long(pubTotal.getProcesCount()), bsession);
                    }

                    try
                    {
                    	clearOutputRecordHash();
                        MasterRepositoryObject rootRepo = rootNode.getLinkedRepo();
                        Bprofile profile = rootRepo.getMasterRepository().getBprofile();
                        // The profile and catalog are looked up again for each item.
                        BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
                        // Elapsed time is logged in whole seconds through integer division, so
                        // 2500 ms logs as 2.
                        long sTime = Calendar.getInstance().getTimeInMillis();
                        Long mainItemId = iter.next();
                        ArrayList<Long> itemIdList = new ArrayList<Long>();
                        itemIdList.add(mainItemId);
                        // One root item per load. The result may come back as a list or as a
                        // temporary table, handled as in publishOutputDataFromFile.
                        CustomRepositoryItemList mainItemListObj = rdf_
                                .getItemListByItemIdUsingParserWithRetry(
                                        rootRepo, itemIdList, null, null, profile, convertedUserPref, true, baseCatalog, null, true, true,
                                        bsession);
                        ArrayList<CustomRepositoryItem> mainItemList = mainItemListObj.getItemsCustomRepostoryItemList();
                        if (!mainItemListObj.getResultsInTable() && (mainItemList == null || mainItemList.size() == 0))
                        {
                            pubUtil.writeLog(
                                    logFileWriter,
                                    MessageHelper
                                            .formatMessage(
                                                    env.getMessageByLocale(
                                                            "catalog.publish.record.not.found",
                                                            bsession), mainItemId));
                        }
                        else
                        {
                            HashMap<Long, CustomRepositoryItem> itemCache = new HashMap<Long, CustomRepositoryItem>();
                            CustomRepositoryItem mainItem = null;
                            // Table results are turned into link data row by row, and the table is
                            // then dropped.
                            if (mainItemListObj.getResultsInTable())
                            {
                                setupItemDataFromMultiRepoInTable(mainItemListObj.getResultsTableName(), itemCache, rootNode,
                                        publication, publicationDeatilItemIdSet, linkIdToShortNameHash,
                                        publishedItemIdSet, convertedUserPref, bsession, session);
                                DataAccessHelper.dropTable(mainItemListObj.getResultsTableName());
                            }
                            else if (mainItemList != null)
                            {
                                Iterator<CustomRepositoryItem> itemIter = mainItemList.iterator();
                                while (itemIter.hasNext())
                                {
                                    mainItem = itemIter.next();
                                    pubUtil.clearItemInfo(repLinkRelInfoHash);
                                    setupItemDataFromMultiRepoInXml(mainItem, mainItemListObj.getAttrDataIncluded(),
                                            itemCache, rootNode, publication, false, publicationDeatilItemIdSet,
                                            null, null, linkIdToShortNameHash,
                                            publishedItemIdSet, bsession, session);
                                }
                            }

                            // An item whose filtered child links have no matching items is skipped
                            // without being counted as processed.
                            if (!filteredNodeHasItem(rootNode, mainItemId))
                                continue;
                            if (!mainItemListObj.getAttrDataIncluded())
                                mainItem = itemCache.get(mainItemId);
                            // Left empty here, so a non-null map with no entries reaches
                            // outputItemData and adds no print hierarchy elements.
                            LinkedHashMap<String, String> printHierTagHash = new LinkedHashMap<String, String>();
                            if (printHierarchy != null)
                            {
                                String hierarchyValue = null;
                                ArrayList<BcodeSetDetail> codeSetDetailList = null;
                                hierarchyValue = rdf_
                                        .getHierarchyValueForItem(
                                                rootNode.getLinkedRepo(),
                                                printHierarchy.getName(),
                                                mainItem,
                                                pubSpecObj
                                                        .getPrintHierarchyFmtAttr(),
                                                bsession);
                                if (attrValueCodeSetHash != null
                                        && hierarchyValue != null
                                        && hierarchyValue.length() != 0)
                                    codeSetDetailList = attrValueCodeSetHash
                                            .get(hierarchyValue);
                                // build the id path such as C1C2
                                String idPath = "";
                                if (codeSetDetailList != null && codeSetDetailList.size() != 0)
                                {
                                    for (int i = 0; i < codeSetDetailList.size(); i++)
                                    {
                                        BcodeSetDetail codeDetail = codeSetDetailList.get(i);
                                        idPath = idPath + "C"
                                                + codeDetail.getCodeSetDetailId();
                                    }
                                }
                            }
                            
                            // No code set detail id or node value is passed, so publication detail
                            // rows from this path carry nulls for both.
                            processMainItem(mainItem, rootNode, taxonomyNodeAttr, publication, pendingDateTextSearchConfig,
                                    pubContext, pubSpecObj, damInfo,
                                    publicationDeatilItemIdSet, null, null, fullPathDirToZip, pubTotal, printHierTagHash, 
                                    linkIdToShortNameHash, session);
                            long diff = (Calendar.getInstance().getTimeInMillis() - sTime) / 1000;
                            // Logs the counter, item id, seconds, total rows, cached item count,
                            // and "(table)" when the results came from a temporary table.
                            pubUtil.writeLog(logFileWriter, checkCount+" item:"+mainItemId+" Time:"+diff+" row:"+mainItemListObj.getTotalRows()+" item:"+itemCache.size()+(mainItemListObj.getResultsInTable()?"(table)":""));
                        }
                    } catch (CatalogException ce)
                    {
                        // Errors are counted and logged per item without the primary key, and the
                        // loop moves on to the next id.
                        pubTotal.incrementErrorCount();
                        pubUtil.writeLog(logFileWriter,
                                "Error: " + ce.getNestedMessages());
                        logger.log(Level.SEVERE, ce.getNestedMessages());
                    }catch (Throwable ex)
                    {
                        pubTotal.incrementErrorCount();
                        pubUtil.writeLog(logFileWriter, "Error: "+ex.getMessage());
                        pubUtil.writeLog(logFileWriter, ex);
                    }
                }
            }
            else
            {
                pubUtil.writeLog(logFileWriter, "No record found.");
            }
        } catch (Exception e)
        {
            throw e;
        } 
    }

    /**
     * Writes one root item and its linked tree. The processed count rises only when output returns
     * normally; an exception reaches the caller's catch, which counts an error instead.
     */
    private void processMainItem(
            CustomRepositoryItem mainItem, PubRepLinkrelNode rootNode,
            BformatAttr taxonomyNodeAttr, Bpublication publication,
            BtextSearchConfig pendingDateTextSearchConfig,
            BpubContext pubContext, PubSpecObj pubSpecObj, PubDamInfo damInfo,
            HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue,
            String fullPathDirToZip, PubTotal pubTotal,  
            LinkedHashMap<String, String> printHierTagHash, HashMap<String, String> linkIdToShortNameHash,Session session)
            throws CatalogException, Exception
    {
        outputItemData(rootNode, mainItem, taxonomyNodeAttr, pubContext, pubSpecObj, publication, pendingDateTextSearchConfig, damInfo, 
        		publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip, printHierTagHash,session);
        pubTotal.incrementProcesCount();
    }

    /**
     * Recursive writer for one item at one tree node. It writes the element, print hierarchy tags,
     * attribute values, images, and then for each child link a group element holding the linked
     * items. Those items are found under this item's id in the child's link data and written by
     * recursion.
     */
    private void outputItemData(
    		PubRepLinkrelNode node, CustomRepositoryItem item,
            BformatAttr taxonomyNodeAttr, BpubContext pubContext,
            PubSpecObj pubSpecObj, Bpublication publication,
            BtextSearchConfig pendingDateTextSearchConfig, PubDamInfo damInfo, 
            HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, String fullPathDirToZip, LinkedHashMap<String, String> printHierTagHash,Session session)
            throws Exception
    {

        // A null node or item writes nothing, not even an empty element.
        if (node == null || item == null)
            return;
        // A line break comes before each root item only: a bare carriage return for MacRoman
        // output, and CR LF otherwise.
        if (node.getPubCmRepLinkrel() != null
                && "this".equals(node.getPubCmRepLinkrel().getShortName()))
        {
            if ("MacRoman".equals(pubSpecObj.getOutputEncoding()))
                writeXml("\r");
            else
                writeXml("\r\n");
        }
        // A publication detail row is stored for the item unless the node's link subtype code is
        // "0". Nodes without a link, such as the root, are always recorded.
        if (publicationDeatilItemIdSet != null
                && (node.getLinkToUse() == null || !String.valueOf("0")
                        .equals(node.getLinkToUse().getSubTypeCode())))
            pubUtil.storePublicationDetail(publication, node.getLinkedRepo().getMasterRepository().getRepositoryId(),
            		node.getLinkedRepo().getMasterRepository().getName(), item.getItemId(), publicationDeatilItemIdSet,codeSetDetailId,nodeValue, bsession);
        // The element name comes from the link's short name, made valid by
        // XMLUtils.getValidTagName.
        String eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel().getShortName());
        // For the root, "this" gives way to the mapping's short name, then to the repository name.
        // A mapping short name "product" gives a product element.
        if ("this".equals(eleTag))
        { // short name is empty
            if (node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName() != null
                    && node.getPubCmRepLinkrel().getBpubContextMapRep()
                            .getShortName().length() != 0)
                eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
                        .getBpubContextMapRep().getShortName());
            if (eleTag == null || eleTag.trim().length()==0)
                eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
                        .getBpubContextMapRep().getBmasterRepository()
                        .getName());
        }
        // Final fallback for any node whose tag came out blank: the linked repository's name.
        if (eleTag == null || eleTag.trim().length()==0)
            eleTag = XMLUtils.getValidTagName(node.getLinkedRepo().getMasterRepository().getName());
        // A node flagged repoIsParent writes no element of its own, so its content goes straight
        // into the enclosing group element.
        if (!node.isRepoIsParent())
            writeXml("<" + eleTag + ">");
        
        // Only root items receive this map. Each entry becomes an element, with empty values
        // written as a single space.
        if (printHierTagHash!=null) {
          Iterator<String> iter = printHierTagHash.keySet().iterator();
          while (iter.hasNext()){
              String key=iter.next();
              String tag=XMLUtils.getValidTagName(key);
              String value=printHierTagHash.get(key);
              if (value == null || value.length() == 0)
                  value = OUTPUT_VALUE_NULL;
              writeXml("<" + tag + ">" +StringUtils.forXML(value)+"</"+tag+">");
          }  
        }

        // Fixed element order: attribute values, then images, then child groups.
        outputXmlItemData(node, pubSpecObj, item, taxonomyNodeAttr,session);
        outputImageData(node, pubSpecObj, pubContext, item, damInfo,
                fullPathDirToZip, publication, publicationDeatilItemIdSet);

        // now go to all children links
        List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
        // With no children the element closes here and the writer is flushed, so every item is
        // flushed as soon as it is complete.
        if (children.size() == 0)
        {
            if (!node.isRepoIsParent())
                writeXml("</" + eleTag + ">");
            flushXml();
            return;
        }
        Iterator<PubRepLinkrelNode> it = children.iterator();
        while (it.hasNext())
        {
            PubRepLinkrelNode childNode = it.next();
            BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();
            // Child links with no link data, no item info or no linked items for this item are
            // skipped without writing an empty group.
            if (repLinkRelInfoHash != null && linkrel != null)
            { // output the items linked to this item through the child link
                PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash
                        .get(linkrel.getShortName());
                if (repLinkrelInfoObj == null)
                    continue;
                PubItemInfoObj itemInfo = pubUtil.getItemInfo(
                        repLinkrelInfoObj, false);
                if (itemInfo == null)
                    continue;
                HashMap<Long, LinkedHashSet<CustomRepositoryItem>> childItemHash = itemInfo
                        .getLinkedItemListHash();
                if (childItemHash == null)
                    continue;
                // Linked items are stored per parent item id. setupItemDataFromRepoInXml keys
                // grandchildren by the child item's id, which is why this lookup works at every
                // depth.
                LinkedHashSet<CustomRepositoryItem> childItemList = (childItemHash
                        .get(item.getItemId()));
                if (childItemList == null)
                    continue;
                // The group element is the child link's short name plus "s", so "accessory" gives
                // accessorys, and a null short name gives s.
                String groupTag = childNode.getPubCmRepLinkrel()
                        .getShortName();
                if (groupTag == null)
                    groupTag = "";
                groupTag = groupTag + "s";
                writeXml("<" + groupTag + ">");
                
                Iterator<CustomRepositoryItem> childIter = childItemList.iterator();
                while (childIter.hasNext()){
                    CustomRepositoryItem childItem = childIter.next();
                    // Children get no print hierarchy tags but keep the root's code set detail id
                    // and node value for their detail rows.
                    outputItemData(childNode, childItem, taxonomyNodeAttr, pubContext, pubSpecObj, publication,
                            pendingDateTextSearchConfig, damInfo, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip,null,session);
                    
                }                
                writeXml("</" + groupTag + ">");
            }
        }
        // Closing tag for nodes that have children, matching the opening tag written above.
        if (!node.isRepoIsParent())
            writeXml("</" + eleTag + ">");
        flushXml();
    }

    /**
     * Writes the node's attribute values. It first writes mapped attributes, as plain elements or
     * as a category block for the taxonomy attribute. It then writes association groups as
     * numbered rows and finally dynamic attributes chosen by the control attribute's value. When
     * the node has no field name map, all three steps are skipped.
     */
    private void outputXmlItemData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, CustomRepositoryItem item, BformatAttr taxonomyNodeAttr, Session session)
            throws Exception
    {
        // Field names come from this map and attribute definitions from the XML attribute map;
        // both are read by the same XML attribute id.
        if (node.getPubXmlAttrFNameHash() == null)
            return;
        Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
        while (iter.hasNext())
        {
            Long xmlAttrId = iter.next();
            String attrFName = node.getPubXmlAttrFNameHash().get(
                    xmlAttrId);
            BpubXmlAttr xmlAttr = (node.getPubXmlAttrHash()).get(xmlAttrId);
            // The column alias is the preferred tag. An empty alias falls back to the format
            // attribute name, then to the value's own name, and any fallback gets the link
            // short-name prefix.
            String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
            String value = null;
            CustomFormatAttrValue cfav = null;
            if (item != null && item.getItemMap() != null)
                    cfav = item.getItemMap().get(attrFName);
            
            // Missing or empty values are dropped unless the spec asks to output null values. In
            // that case they become a single space below.
            if (cfav==null || cfav.getValue()==null || cfav.getValue().length()==0){ //no value
                if (!pubSpecObj.isOutputNullAttrValue())
                    continue;            	
            }
            
            if (tag == null || tag.length() == 0)
            {
                BformatAttr fmtAttr = xmlAttr.getBformatAttr();
                if (fmtAttr != null && fmtAttr.getName() != null
                        && fmtAttr.getName().length() != 0)
                    tag = XMLUtils.getValidTagName(fmtAttr.getName());
                else if (cfav != null)
                    tag = cfav.getName();
                else
                    tag = "";
                tag = addShortNameToTag(tag, xmlAttr);
            }
            // No value at all writes a space. A value with a non-zero attribute type is replaced
            // by a code set lookup.
            if (cfav == null)
                value = OUTPUT_VALUE_NULL;
            else if (xmlAttr.getAttrTypeInd() != null
                    && xmlAttr.getAttrTypeInd().intValue() != 0)
            { // double lookup
                // The cache key is the code set id, a colon and the raw value, so set 17 with
                // value RED gives "17:RED". A miss is fetched once and cached even when no detail
                // exists, giving an object with null fields.
                String codeKey = xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId()
                        + ":" + cfav.getValue();
                // The cache lives for the whole run, so the same code set and value are fetched
                // once however many items carry them.
                CodeSetDetailObject codeDetail = codeDetailHash
                        .get(codeKey);
                if (codeDetail == null)
                {
                    BcodeSetDetail detail = profilef_.getCodeSetDetail(xmlAttr
                            .getBformatAttr().getBcodeSet().getCodeSetId(),
                            cfav.getValue(), bsession);
                    codeDetail = new CodeSetDetailObject();
                    if (detail != null)
                    {
                        codeDetail.setDescription(detail.getDescription());
                        codeDetail.setOwner(detail.getOwner());
                    }
                    codeDetailHash.put(codeKey, codeDetail);
                }
                // Type 1 writes the code's description under the tag plus "Desc", type 2 writes
                // its owner under the tag plus "Owner". Other non-zero types leave the value null,
                // so a space is written under the plain tag.
                if (xmlAttr.getAttrTypeInd().intValue() == 1)
                {
                    tag = tag + "Desc";
                    value = codeDetail.getDescription() == null ? ""
                            : codeDetail.getDescription();
                }
                else if (xmlAttr.getAttrTypeInd().intValue() == 2)
                {
                    tag = tag + "Owner";
                    value = codeDetail.getOwner() == null ? "" : codeDetail.getOwner();
                }
            }
            else
                value = cfav.getValue();
            if (value == null || value.length() == 0)
                value = OUTPUT_VALUE_NULL;
            // Format attribute ids are compared through intValue. A match writes the value as a
            // single category path instead of a plain element.
            if (taxonomyNodeAttr != null
                    && xmlAttr.getBformatAttr() != null
                    && taxonomyNodeAttr.getFormatAttrId().intValue() == xmlAttr
                            .getBformatAttr().getFormatAttrId().intValue())
            {
                writeXml("<categories>");
                writeXml("<category>");
                writeXml("<categoryPath>");
                writeXml("<categoryName>" + StringUtils.forXML(value)
                        + "</categoryName>");
                writeXml("</categoryPath>");
                writeXml("</category>");
                writeXml("</categories>");
                
            }
            else if ((value != null && value.length() != 0)|| pubSpecObj.isOutputNullAttrValue())
            {
               // Any empty value was already replaced by a space, so every attribute that reaches
               // this point and is not the taxonomy attribute is written here.
               writeXml("<" + tag + ">" + StringUtils.forXML(value) + "</" + tag + ">");
            }
        }

        // check if need to output item PK
        if (node.getAssocAttrHash().size() > 0
                || (pubSpecObj.isImageInLowerLevel()
                        && node.getPubXmlAttrImageContextHash() != null && node
                        .getPubXmlAttrImageContextHash().size() != 0))
            outputItemPk(node, item);

        // output assoc attribute
        Iterator<ArrayList<BpubXmlAttr>> iter2 = node.getAssocAttrHash().values().iterator();
        // One association group per entry. The number of rows is the longest value list among the
        // group's attributes. For example, values "a,b,c" and "S,M" give three rows, and row 2
        // writes a space for the second attribute.
        while (iter2.hasNext())
        {
            ArrayList<BpubXmlAttr> xmlAttrList = iter2.next();
            String assocName = null;
            // maxList stays 0 when the item is null or all values are blank, and then the group
            // writes nothing.
            int maxList = 0;
            LinkedHashMap<String, List<String>> valueHash = new LinkedHashMap<String, List<String>>();
            Iterator<BpubXmlAttr> iter3 = xmlAttrList.iterator();
            while (iter3.hasNext())
            {
                BpubXmlAttr xmlAttr = iter3.next();
                String fName = "F_" + xmlAttr.getBformatAttr().getFormatAttrId();
                List<String> attrValueList = null;
                // Alias first; otherwise the format attribute name with the link short-name
                // prefix.
                String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
                if (tag == null || tag.length() == 0)
                {
                    BformatAttr fmtAttr = xmlAttr.getBformatAttr();
                    tag = XMLUtils.getValidTagName(fmtAttr.getName()); // prefix
                                                                        // name
                    tag = addShortNameToTag(tag, xmlAttr);
                }
                if (item != null)
                {
                    CustomFormatAttrValue cfav = item.getItemMap().get(fName);
                    // The stored value is split into its repeated entries by
                    // getRepeatableAttrData. A blank value gives null.
                    attrValueList = getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
                    
                    // The group element is named after the association group of the group's first
                    // attribute.
                    if (assocName == null)
                        assocName = xmlAttr.getBformatAttr().getBassocGroup().getName();
                    if (attrValueList != null && maxList < attrValueList.size())
                        maxList = attrValueList.size();
                    valueHash.put(tag, attrValueList);
                }
            }
            
            // now output each assoc row
            if (maxList == 0) // no assoc data
                continue;
            // Each row repeats the item's primary key and a zero-based sequencePim number, so rows
            // can be matched back to their item.
            for (int i = 0; i < maxList; i++)
            { // create assoc name
                writeXml("<" + XMLUtils.getValidTagName(assocName) + ">");
                // now out put PK
                outputItemPk(node, item);
                writeXml("<" + XML_TAG_SEQUENCE_PIM + ">" + i + "</"+ XML_TAG_SEQUENCE_PIM + ">");
                Iterator<String> valueIter = valueHash.keySet().iterator();
                while (valueIter.hasNext())
                {
                    String tag = valueIter.next();
                    List<String> valueList = valueHash.get(tag);
                    // An attribute with no list at all is omitted from rows unless null output is
                    // on. A list shorter than the row index writes a space.
                    if (!pubSpecObj.isOutputNullAttrValue() && valueList==null)
                        continue;
                    String value = null;
                    if (valueList != null && i < valueList.size())
                        value = valueList.get(i);                    
                    if (value == null || value.length() == 0)
                        value = OUTPUT_VALUE_NULL;
                    if (value.length() == 0 && !pubSpecObj.isOutputNullAttrValue())
                        continue;
                    writeXml("<" + tag + ">" + StringUtils.forXML(value)+ "</" + tag + ">");
                }
                writeXml("</" + XMLUtils.getValidTagName(assocName) + ">");
            }
        }

        // now output dynamic attribute
        if (node.getDynControlAttr() != null)
        {
            // The dynamic attributes to write depend on this item's control attribute value, so
            // they can differ from item to item at the same node.
            LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;
            // Only the first node's dynamic association is loaded. All later nodes reuse it, and a
            // null result is stored as an empty map so the load is not repeated.
            if (dynamicAttrFNameHash == null)
            {
                dynamicAttrFNameHash = profilef_
                        .getOrderedDynAssocAttrInfoListMap(node
                                .getDynControlAttr().getBdynAssoc(), bsession);
                if (dynamicAttrFNameHash == null)
                    dynamicAttrFNameHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
            }
            // The control value is read from the item map under "F_" plus the control attribute
            // id.
            if (item != null)
            {
                CustomFormatAttrValue controlCfav = item.getItemMap().get(
                        "F_" + node.getDynControlAttr().getFormatAttrId());
                if (controlCfav != null && controlCfav.getValue() != null
                        && controlCfav.getValue().length() != 0)
                    dynFmtAttrHash = dynamicAttrFNameHash.get(controlCfav
                            .getValue());
                // No layout for this control value ends the method. Dynamic output is the last
                // step, so nothing else is skipped.
                if (dynFmtAttrHash == null || dynFmtAttrHash.size() == 0)
                    return;
                Iterator<String> dynIter = dynFmtAttrHash.keySet().iterator();
                while (dynIter.hasNext())
                { // output attrs
                    String fName = dynIter.next();
                    String value = null;
                    CustomFormatAttrValue dynCfav = item.getItemMap().get(
                            fName);
                    // A dynamic attribute missing from the item is skipped unless null output is
                    // on, in which case a space is written.
                    if (dynCfav == null)
                    {
                        if (!pubSpecObj.isOutputNullAttrValue())
                            continue;
                    }
                    else
                        value = dynCfav.getValue();
                    BformatAttr dynAttr = dynFmtAttrHash
                            .get(fName);
                    String name = dynAttr.getName();
                    if (value == null || value.length() == 0)
                        value = OUTPUT_VALUE_NULL;
                    if ((value != null && value.length() != 0) || pubSpecObj.isOutputNullAttrValue())
                    {
                    	// Each dynamic attribute becomes a dynamicAttr element with escaped
                    	// attrName and attrValue children.
                    	writeXml("<dynamicAttr>");
                    	writeXml("<" + "attrName" + ">" + StringUtils.forXML(name) + "</"+ "attrName" + ">");
                    	writeXml("<" + "attrValue" + ">" + StringUtils.forXML(value) + "</"+ "attrValue" + ">");
                    	writeXml("</dynamicAttr>");
                    }
                }

            }
        }

    }

    private void clearOutputRecordHash()
    {
    }
    
    /**
     * Returns the main item info held in the link data, or null for a null input.
     */
    private static PubItemInfoObj getItemInfo(PubRepLinkrelInfoObj repLinkrelInfoObj) {
        boolean isAccessory=false;
        PubItemInfoObj itemInfo = null;
        if (repLinkrelInfoObj==null)
            return null;
        if (isAccessory)
            itemInfo = repLinkrelInfoObj.getAccessoryItem();
        else
            itemInfo = repLinkrelInfoObj.getMainItem();
        return itemInfo;
    }

    /**
     * Writes the node's images when it has image attributes. Nodes reached through a link with
     * subtype code "0" or "2" write none.
     */
    private void outputImageData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext,
            CustomRepositoryItem item, PubDamInfo damInfo, String fullPathDirToZip,		
            Bpublication publication, HashSet<Long> publicationDeatilItemIdSet) throws Exception
    {
        BlinkRelationship linkRelationship = node.getLinkToUse();
        if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0)
            return;
        if (linkRelationship != null
                && (String.valueOf("0").equals(linkRelationship.getSubTypeCode()) || String
                        .valueOf("2").equals(linkRelationship.getSubTypeCode())))
            return;
        // The spec chooses the layout: images nested under their own wrapper element, or written
        // as flat elements beside the attributes.
        outputImage(node, pubSpecObj, pubContext, item, publication, damInfo,
                fullPathDirToZip, publicationDeatilItemIdSet);
    }

    private void outputImage(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext,
            CustomRepositoryItem item, 
            Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet) throws Exception
    {
        if (pubSpecObj.isImageInLowerLevel())
            outputImageInLowerLevel(node, pubSpecObj, pubContext, item, publication, damInfo,
                    fullPathDirToZip, publicationDeatilItemIdSet);
        else
            // output as same level item
            outputImageInSameLevel(node, pubSpecObj, pubContext, item, publication, damInfo,
                    fullPathDirToZip, publicationDeatilItemIdSet);

    }

    /**
     * Nested layout. It recomputes the image data for this one item, then writes a wrapper element
     * named short name plus "image" containing one image element per image. Each image element
     * holds the primary key, a file element per matching image type, an optional caption, the
     * context and the priority.
     */
    private void outputImageInLowerLevel(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext,
            CustomRepositoryItem item,
            Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet) throws Exception
    {
        String shortName = node.getPubCmRepLinkrel().getShortName();
        logger.log(Level.INFO, "get image for " + shortName);
        // The lookup happens before the null check, so the item info must be present whenever the
        // link data exists.
        PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
        PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
        if (repLinkrelInfoObj == null)
            return;
        if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0)
            return;
        
        // must first reset the item info so the image are reset
        ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
        // The link's item list is reset to just this item before getImageInfoForLink, so the image
        // data computed next belongs to this item only.
        itemList.add(item);
        itemInfo.setLinkedItemList(itemList);
            pubUtil.getImageInfoForLink(repLinkrelInfoObj, node,
                pubSpecObj, pubContext, publication, damInfo, false,
                publicationDeatilItemIdSet, bsession);
        // Root nodes use the mapping's short name, and "this" is kept when that is empty.
        if (shortName.equals("this"))
        { // short name is empty
            shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
            if (shortName == null || shortName.length() == 0)
                shortName = "this";
        }
        // For example, short name "product" gives a productimage wrapper.
        String imageRootTag = shortName + OUTPUT_TAG_IMAGE_NAME;

        Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
        // The wrapper opens on the first image that has a file name and closes once after all
        // contexts, so an item without such images writes no wrapper.
        boolean doneRoot=false;
        
        while (imageContextIter.hasNext())
        {
            String imageContext = imageContextIter.next();
            HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node
                    .getPubXmlAttrImageContextTypeHash().get(imageContext);
            HashMap<String, BpubXmlAttr> imageCaptionHash = node
            .getPubXmlAttrImageContextCaptionHash().get(imageContext);
            // Captions are keyed by priority. Only priorities present in this set get a caption
            // element.
            Set<String> imageCaptionSet=imageCaptionHash.keySet();
            // get the list of images from images
            List<PubImageObj> imageList = null;
            // Images are grouped by context. A context with no images is logged and skipped.
            if (itemInfo != null && itemInfo.getImageInfo() != null)
                imageList = itemInfo.getImageInfo().get(imageContext);
            if (imageList==null || imageList.size()==0){
                logger.log(Level.INFO, "imageContext '" + imageContext+"' has no images");
                continue;
            }
            logger.log(Level.INFO, "imageContext '" + imageContext+"' has "+imageList.size()+" images");
            logger.log(Level.INFO, "imageList size = "
                    + (imageList == null ? 0 : imageList.size()));
            Iterator<PubImageObj> iter = imageList.iterator();
            while (iter.hasNext())
            {
                PubImageObj pubImageObj = iter.next();
                if (pubImageObj == null || pubImageObj.getFileName() == null
                        || pubImageObj.getFileName().length() == 0)
                    continue;
                if (!doneRoot){
                    writeXml("<" + imageRootTag + ">");
                    doneRoot=true;
                }
                String imageFile = "";
                Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
                while (imageTypeIter.hasNext())
                {
                    String imageType = imageTypeIter.next();
                    ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);                    
                    Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
                    while (xmlAttrIter.hasNext())
                    {
                        BpubXmlAttr xmlAttr = xmlAttrIter.next();
                        // An attribute bound to a priority only accepts images with that priority.
                        // An attribute without one accepts every image.
                        if (xmlAttr.getImageContextPriority()!= null && 
                                !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority()))
                            continue; // don't match the priority
                        String imageInputFilePath = null;
                        String imageOutputFilePath = null;
                        String imageTypeExt = null;
                        // The DAM settings for the image type give the source path, the relative
                        // output path and an optional replacement extension.
                        if (damInfo != null && damInfo.getImageTypeHash() != null
                                && damInfo.getImageTypeHash().get(imageType) != null)
                        {
                            HashMap<String, String> pathHash = damInfo
                                    .getImageTypeHash().get(imageType);
                            imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
                            imageOutputFilePath = pathHash.get("outputRelativeFilePath"); 
                            imageTypeExt = pathHash.get("type");
                        }
                        String fileName = pubImageObj.getFileName();
                        // The extension is replaced after the last dot, so "a.tif" with type "jpg"
                        // becomes "a.jpg", and "a" becomes "a.jpg".
                        if (imageTypeExt != null && imageTypeExt.length() != 0)
                        { // replace the extension
                            int dotPos = fileName.lastIndexOf(".");
                            fileName = (dotPos < 0 ? fileName : fileName.substring(0, dotPos)) + "." + imageTypeExt;
                        }
                        String filePathName = fileName;
                        
                        // A backslash is added when the output path has no trailing separator, so
                        // "img" and "a.jpg" give "img\a.jpg".
                        if (fileName != null && imageOutputFilePath != null)
                        {
                            if (!imageOutputFilePath.endsWith("\\")
                                    && !imageOutputFilePath.endsWith("/"))
                                imageOutputFilePath = imageOutputFilePath + "\\";
                            
                            filePathName = imageOutputFilePath + fileName;
                        }
                        // set the output value in the record
                        String eleTag = OUTPUT_TAG_IMAGE_FILENAME;                            
                        // File elements for all matching types are collected first and written
                        // together inside one image element.
                        imageFile = imageFile + "<" + eleTag + " type=\"" + imageType + "\">";
                        imageFile = imageFile
                                + (fileName == null || fileName.length() == 0 ? OUTPUT_VALUE_NULL
                                        : StringUtils.forXML(filePathName));
                        imageFile = imageFile + "</" + eleTag + ">";
                        // Detail rows are stored for the DAM link item and the DAM master item of
                        // each image. Without DAM info the repository id and name are null.
                        pubUtil.storePublicationDetail(publication, damInfo == null ? null: damInfo.getLinkRepo().getMasterRepository().getRepositoryId(), damInfo == null ? null: damInfo.getLinkRepo().getMasterRepository().getName(), 
                                pubImageObj.getDamLinkItemId(), publicationDeatilItemIdSet,
                        	null,null, bsession);
                        pubUtil.storePublicationDetail(publication, damInfo == null ? null: damInfo.getMasterRepo().getMasterRepository().getRepositoryId(), damInfo == null ? null: damInfo.getMasterRepo().getMasterRepository().getName(), 
                                pubImageObj.getDamMasterItemId(), publicationDeatilItemIdSet,
                        	null,null, bsession);
                    
                        // copy image file
                        try
                        {
                            // A failed copy is only logged. The XML still refers to the file.
                            pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType,
                                    fileName, fullPathDirToZip, outputImageSet, outputImagePathSet);
                        } catch (Exception ex)
                        {
                            pubUtil.writeLog(logFileWriter, ex.getMessage());
                        }
                    }
                }
                // write out the xml element
                if (imageFile.length() != 0){
                    // An image element is written only when at least one type attribute matched
                    // this image's priority.
                    writeXml("<image>");
                    outputItemPk(node, item);
                    writeXml(imageFile);    
                    if (imageCaptionSet!=null && imageCaptionSet.size()!=0){
                        if (imageCaptionSet.contains(pubImageObj.getPriority())){
                            String eleTag = OUTPUT_TAG_IMAGE_CAPTION;
                            writeXml("<" + eleTag + ">");
                            writeXml(pubImageObj.getCaption() == null
                                    || pubImageObj.getCaption().length() == 0 ? OUTPUT_VALUE_NULL
                                    : StringUtils.forXML(pubImageObj.getCaption()));
                            writeXml("</" + eleTag + ">");
                        }
                    }
                    // Context and priority are written for every image element, with a space when
                    // empty.
                    String eleTag = OUTPUT_TAG_IMAGE_CONTEXT;
                    writeXml("<" + eleTag + ">");
                    writeXml(pubImageObj.getContext() == null
                            || pubImageObj.getContext().length() == 0 ? OUTPUT_VALUE_NULL
                            : StringUtils.forXML(pubImageObj.getContext()));
                    writeXml("</" + eleTag + ">");
                    eleTag = OUTPUT_TAG_IMAGE_PRIORITY;
                    writeXml("<" + eleTag + ">");
                    writeXml(pubImageObj.getPriority() == null
                            || pubImageObj.getPriority().length() == 0 ? OUTPUT_VALUE_NULL
                            : pubImageObj.getPriority());
                    writeXml("</" + eleTag + ">");
                    writeXml("</image>");
                }
            }
        }
        if (doneRoot)
            writeXml("</" + imageRootTag + ">");
    }

    /**
     * Flat layout. For each context, image type and image attribute it writes one element per
     * matching image, holding the file path. A caption follows once per priority within the
     * context. When nothing matches and null output is on, an empty element and caption are
     * written instead.
     */
    private void outputImageInSameLevel(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext,
            CustomRepositoryItem item, 
            Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet) throws Exception
    {
        String shortName = node.getPubCmRepLinkrel().getShortName();
        logger.log(Level.INFO, "get image for " + shortName);
        // As in the nested layout, the item info is looked up before the null check and reset to
        // this item before images are computed.
        PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
        PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
        
        if (repLinkrelInfoObj == null)
            return;
        if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0)
            return;
        
        // must first reset the item info so the image are reset
        ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
        itemList.add(item);
        itemInfo.setLinkedItemList(itemList);
            pubUtil.getImageInfoForLink(repLinkrelInfoObj, node,
                pubSpecObj, pubContext, publication, damInfo, false,
                publicationDeatilItemIdSet, bsession);
        // Root nodes use the mapping's short name. The value is not used further in this method.
        if (shortName.equals("this"))
        { // short name is empty
            shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
            if (shortName == null || shortName.length() == 0)
                shortName = "this";
        }
        Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
        while (imageContextIter.hasNext())
        {
            String imageContext = imageContextIter.next();
            HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node
                    .getPubXmlAttrImageContextTypeHash().get(imageContext);
            HashMap<String, BpubXmlAttr> imageCaptionHash = node
            .getPubXmlAttrImageContextCaptionHash().get(imageContext);
            // Tracks the priorities whose caption was already written in this context, so each
            // caption appears once.
            HashSet<String> doneCaptionSet=new HashSet<String>();
            // get the list of images from images
            List<PubImageObj> imageList = null;
            if (itemInfo != null && itemInfo.getImageInfo() != null)
                imageList = itemInfo.getImageInfo().get(imageContext);
            // An empty context is logged but not skipped, so empty placeholders can still be
            // written below.
            if (imageList==null || imageList.size()==0){
                logger.log(Level.INFO, "imageContext '" + imageContext+"' has no images");
            }
            logger.log(Level.INFO, "imageContext '" + imageContext+" imageList size = "
                    + (imageList == null ? 0 : imageList.size()));
            Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
            while (imageTypeIter.hasNext())
            {
                String imageType = imageTypeIter.next();
                // imageFile collects file markup for the current type only. It is used here just
                // to decide whether an element is written.
                String imageFile = "";
                String fileName = "";
                ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);                    
                Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
                while (xmlAttrIter.hasNext()){
                    BpubXmlAttr xmlAttr = xmlAttrIter.next();
                    // With no images, an empty placeholder is written only for priority-bound
                    // attributes when null output is on. The continue keeps the check after the
                    // loop from writing a second one.
                    if (imageList == null || imageList.size() == 0){ 
                        if (pubSpecObj.isOutputNullAttrValue() && xmlAttr.getImageContextPriority()!=null)
                            outputEmptyImageInSameLevel(xmlAttr, imageContext, imageType, imageCaptionHash);
                        continue;
                    }
                    PubImageObj pubImageObj = null;
                    boolean imageFound=false;
                    Iterator<PubImageObj> iter = imageList.iterator();
                    while (iter.hasNext()){
                        pubImageObj = iter.next();
                        boolean hasImage=true;
                        // Images without a file name are skipped before any output.
                        if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0)
                        {
                            hasImage=false;
                            continue;
                        }
                        String filePathName = "";
                        String imageInputFilePath = null;
                        String imageOutputFilePath = null;
                        if (hasImage){
                            // Non-matching priorities skip the image, so only matching images
                            // reach the write below.
                            if (xmlAttr.getImageContextPriority()!= null && 
                                    !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority()))
                                continue;
                            imageFound=true;
                            String imageTypeExt=null;
                            if (damInfo != null && damInfo.getImageTypeHash() != null
                                    && damInfo.getImageTypeHash().get(imageType) != null)
                            {
                                HashMap<String, String> pathHash = damInfo
                                        .getImageTypeHash().get(imageType);
                                imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
                                imageOutputFilePath = pathHash.get("outputRelativeFilePath");
                                imageTypeExt = pathHash.get("type");
                            }
                            // The same extension replacement and backslash joining as the nested
                            // layout.
                            fileName = pubImageObj.getFileName();
                            if (imageTypeExt != null && imageTypeExt.length() != 0)
                            { // replace the extension
                                int dotPos = fileName.lastIndexOf(".");
                                fileName = (dotPos < 0 ? fileName : fileName.substring(0, dotPos)) + "." + imageTypeExt;
                            }
                            filePathName = fileName;
                                                          
                            if (fileName != null && imageOutputFilePath != null)
                            {
                                if (!imageOutputFilePath.endsWith("\\")
                                        && !imageOutputFilePath.endsWith("/"))
                                    imageOutputFilePath = imageOutputFilePath + "\\";
                                
                                filePathName = imageOutputFilePath + fileName;
                            }
                            // set the output value in the record
                            String eleTag = OUTPUT_TAG_IMAGE_FILENAME;                            
                            imageFile = imageFile + "<" + eleTag + " type=\"" + imageType + "\">";
                            imageFile = imageFile
                                    + (fileName == null || fileName.length() == 0 ? OUTPUT_VALUE_NULL
                                            : StringUtils.forXML(filePathName));
                            imageFile = imageFile + "</" + eleTag + ">";
                        }
                        // The element holds the output path of the image, not the collected file
                        // markup.
                        if (imageFile.length() != 0 || pubSpecObj.isOutputNullAttrValue()){
                            // output the image for this priority
                            String eleTag = xmlAttr.getColumnAlias();
                            if (eleTag == null || eleTag.length() == 0)
                            {
                                // The default tag is context, underscore, type, "_Image" and
                                // priority. For example, "main", "thumb" and "1" give
                                // main_thumb_Image1, which is then prefixed with the short name.
                                eleTag = (pubImageObj.getContext() == null ? ""
                                        : pubImageObj.getContext() + "_")
                                        + imageType + "_Image"
                                        + (pubImageObj.getPriority() == null ? ""
                                                : pubImageObj.getPriority());
                                eleTag = addShortNameToTag(eleTag, xmlAttr);
                            }
                            eleTag = XMLUtils.getValidTagName(eleTag);
                            writeXml("<" + eleTag + ">" + StringUtils.forXML(filePathName)+ "</" + eleTag + ">");
                            //write out the caption
                            if (imageCaptionHash!=null && imageCaptionHash.size()!=0){
                                // The caption attribute is chosen by the image's priority. Its
                                // default tag is context plus "_image_Caption_" plus priority.
                                BpubXmlAttr captionXmlAttr=imageCaptionHash.get(pubImageObj.getPriority());
                                if (captionXmlAttr!=null && !doneCaptionSet.contains(pubImageObj.getPriority())){
                                    eleTag = captionXmlAttr.getColumnAlias();
                                    if (eleTag == null || eleTag.length() == 0)
                                    {
                                        eleTag = (pubImageObj.getContext() == null ? ""
                                                : pubImageObj.getContext() )
                                                + "_image_Caption_"
                                                + (pubImageObj.getPriority() == null ? ""
                                                        : pubImageObj.getPriority());
                                        eleTag = addShortNameToTag(eleTag, captionXmlAttr);
                                    }
                                    String caption=(pubImageObj.getCaption() == null
                                    			 || pubImageObj.getCaption().length() == 0 ? OUTPUT_VALUE_NULL
                                    				: pubImageObj.getCaption());
                                    eleTag = XMLUtils.getValidTagName(eleTag);
                                    writeXml("<" + eleTag + ">" + StringUtils.forXML(caption) + "</" + eleTag + ">");
                                    doneCaptionSet.add(pubImageObj.getPriority());
                                }
                            }
                        } // end output image
                        
                        // Detail rows and the file copy happen for each matching image, and a copy
                        // failure is only logged.
                        if (hasImage){
	                        pubUtil.storePublicationDetail(publication, damInfo == null ? null: damInfo.getLinkRepo().getMasterRepository().getRepositoryId(), damInfo == null ? null: damInfo.getLinkRepo().getMasterRepository().getName(), 
	                                pubImageObj.getDamLinkItemId(), publicationDeatilItemIdSet,
	                        	null,null, bsession);
	                        pubUtil.storePublicationDetail(publication, damInfo == null ? null: damInfo.getMasterRepo().getMasterRepository().getRepositoryId(), damInfo == null ? null: damInfo.getMasterRepo().getMasterRepository().getName(), 
	                                pubImageObj.getDamMasterItemId(), publicationDeatilItemIdSet,
	                            	null,null, bsession);
	                    
	                        // copy image file
	                        try
	                        {
	                            pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType,
	                                    fileName, fullPathDirToZip, outputImageSet, outputImagePathSet);
	                        } catch (Exception ex)
	                        {
	                            pubUtil.writeLog(logFileWriter, ex.getMessage());
	                        }
                        }
                    }
                    // When no image matched this attribute, an empty placeholder is written if
                    // null output is on.
                    if (pubSpecObj.isOutputNullAttrValue() && !imageFound)
                        outputEmptyImageInSameLevel(xmlAttr, imageContext, imageType, imageCaptionHash);
                }
            }
        }
    }

    /**
     * Writes an empty element for an image slot, plus an empty caption element when a caption
     * attribute exists for the slot's priority.
     */
    private void outputEmptyImageInSameLevel(BpubXmlAttr xmlAttr, String imageContext, String imageType, HashMap<String, BpubXmlAttr> imageCaptionHash) throws Exception
    {
        String eleTag = xmlAttr.getColumnAlias();
        if (eleTag == null || eleTag.length() == 0)
        {
            // The default tag uses the attribute's own priority. A null priority is concatenated
            // as the text "null".
            eleTag = imageContext+"_"+imageType + "_Image"+xmlAttr.getImageContextPriority();
            eleTag = addShortNameToTag(eleTag, xmlAttr);
        }
        eleTag = XMLUtils.getValidTagName(eleTag);
        writeXml("<" + eleTag + ">" + "</" + eleTag + ">");
        //write out the caption
        if (imageCaptionHash!=null && imageCaptionHash.size()!=0){
            // Captions are keyed by priority as a string, so the priority is converted with
            // toString before the lookup.
            BpubXmlAttr captionXmlAttr=imageCaptionHash.get(xmlAttr.getImageContextPriority() == null ? null : xmlAttr.getImageContextPriority().toString());
            if (captionXmlAttr!=null){
                eleTag = captionXmlAttr.getColumnAlias();
                if (eleTag == null || eleTag.length() == 0){
                    eleTag = imageContext + "_image_Caption_" + xmlAttr.getImageContextPriority();
                    eleTag = addShortNameToTag(eleTag, xmlAttr);
                }
                eleTag = XMLUtils.getValidTagName(eleTag);
                writeXml("<" + eleTag + ">" + "</" + eleTag + ">");
            }
        }
    }
    
   
    /**
     * Prefixes a tag with the owning link's short name, or with the mapping's short name for root
     * attributes, using the context's prefix rule in getPrefixedColumnName. A null tag, a null
     * attribute or a context-less mapping leaves the tag unchanged.
     */
    static private String addShortNameToTag(String eleTag, BpubXmlAttr xmlAttr)
    {
        if (eleTag == null || xmlAttr == null)
            return eleTag;
        BpubContext pubContext = xmlAttr.getBpubContextMapRep().getBpubContext();
        if (pubContext == null)
            return eleTag;
        String shortName = null;
        if (xmlAttr.getBpubCmRepLinkrel() != null)
            shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();
        else
            shortName = xmlAttr.getBpubContextMapRep().getShortName();
        eleTag = pubUtil.getPrefixedColumnName(shortName,eleTag, pubContext);
        return eleTag;
    }

    /**
     * Runs the context's custom callout class, if one is named, on the published data. A failure
     * inside the callout is rethrown as a plain Exception carrying only its message.
     */
    private void doCustomCallout(PubSpecObj pubSpecObj, BpubContext pubContext)
            throws Exception
    {
        if (pubContext.getCustomCalloutClass() != null)
        {
            pubUtil.writeLog(logFileWriter, "Call custome callout "
                    + pubContext.getCustomCalloutClass());
            CustomPublishAction customAction =
                    PubUtil.getCustomCalloutClassInstance(pubSpecObj, pubContext, null, logFileWriter);
            if (customAction != null)
            {
                try
                {
                    // In buffer mode getDataWriter returns null and the callout receives null.
                    customAction.processPublishedData(pubOutput.getDataWriter());
                } catch (Exception ex)
                {
                    throw new Exception("customAction.processPublishedData failed:" + ex.getMessage());
                }
            }
        }
    }

    /**
     * True when an abort check found the job aborted. The output then holds only the items written
     * before that point.
     */
    public boolean isJobAborted()
    {
        return jobAborted;
    }

    protected void setJobAborted(boolean jobAborted)
    {
        this.jobAborted = jobAborted;
    }

    /**
     * Writes to the file writer when there is one and appends to the buffer otherwise. When
     * neither is set the text is dropped.
     */
    private void writeXml(String str) throws Exception
    {
        if (pubOutput != null && pubOutput.getDataWriter() != null)
            pubOutput.getDataWriter().write(str);
        else if (pubOutput.getOutputBuf() != null)
        {
            pubOutput.getOutputBuf().append(str);
        }
    }

    /**
     * Flushes the file writer and ignores any failure. In buffer mode nothing happens.
     */
    private synchronized void flushXml()
    {
        if (pubOutput != null && pubOutput.getDataWriter() != null)
            try
            {
                pubOutput.getDataWriter().flush();
            } catch (Exception ex)
            {
                // ignore
            }

    }

    /**
     * Splits a repeatable attribute's value into its entries. A null or blank value, or a missing
     * format attribute, returns null. Values are parsed with a double-quote text qualifier, and
     * hierarchy mode is on when hierarchyInd is 1.
     */
    private static List<String> getRepeatableAttrData(CustomFormatAttrValue cfa, BformatAttr fmtAttr)
    {
        Vector<String> valList = null;
        if (cfa==null || cfa.getValue()==null || cfa.getValue().trim().length()==0 || fmtAttr==null)
            return valList;

        // A missing separator is set to a comma on the format attribute object itself, so later
        // calls with the same object see the comma too.
        if (fmtAttr.getRepeatSeparator()==null || fmtAttr.getRepeatSeparator().length()==0)
            fmtAttr.setRepeatSeparator(",");
        
        //assume repeatable field's value is surrounted by doubleQuotation mark. when parsing the value should exclude the start/end doubleQuotation mark
        String textQualifier = "\"";
        boolean isHierarchy=false;
        if (fmtAttr.getHierarchyInd()!=null && fmtAttr.getHierarchyInd().intValue()==1)
        	isHierarchy=true;
        valList=StringUtils.parseString(cfa.getValue(),fmtAttr.getRepeatSeparator(),textQualifier,isHierarchy, true);
        return valList;
     }

    /**
     * Merges the items' code set paths into one tree and writes a category entry for each tree
     * node. For example, paths [A,B] and [A,C] share A, which gets children B and C. Sibling order
     * follows HashMap iteration, not input order.
     */
    private void outputPrintHierarchyFromSavedSet(
            HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash,
            int maxCodeLevel, boolean printNullTag) throws Exception
    {
        // Nothing is written without a print hierarchy or when no item had a hierarchy value.
        if (attrValueCodeSetHash == null || attrValueCodeSetHash.size() == 0)
            return;
        // build the hierarchy tree
        HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> codeSetHash = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();
        HashSet<String> idPathSet = new HashSet<String>(); // to track if the
                                                            // path id exists
        Iterator<ArrayList<BcodeSetDetail>> iter = attrValueCodeSetHash.values().iterator();
        while (iter.hasNext())
        {
            ArrayList<BcodeSetDetail> codeSetDetailList = iter.next();
            // build the id path such as C1C2
            String idPath = "";
            // treeHash walks down one level for each code detail, creating missing levels, so
            // shared prefixes end up in a single branch.
            HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> treeHash = codeSetHash;
            for (int i = 0; i < codeSetDetailList.size(); i++)
            {
                BcodeSetDetail codeDetail = codeSetDetailList.get(i);
                HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> child = (HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>) treeHash
                        .get(codeDetail);
                if (child == null)
                {
                    child = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();
                    treeHash.put(codeDetail, child);
                }
                idPath = idPath + "C" + codeDetail.getCodeSetDetailId();
                treeHash = child;
            }
            idPathSet.add(idPath);
        }

        // No print hierarchy wrapper is written here, unlike the file path.
        printCodeSetTree(codeSetHash, null, 0, maxCodeLevel, printNullTag,
                codeSetHash, null);
    }

    /**
     * Depth-first, parent-before-child walk. Each node writes a category entry whose name and
     * display name are both its code, XML-escaped. It then recurses into the node's child map.
     */
    private void printCodeSetTree(HashMap<?, ?> codeSetHash, String idPath,
            int codeLevel, int maxCodeLevel, boolean printNullTag,
            Object idPathMapOrSet, String parentCodeName) throws Exception
    {
        String code = null;
        Long codeSetDetailId = null;
        HashMap<?, ?> nextLevelCode = null;
        // An empty child map ends a branch, since the loop has nothing to iterate.
        Iterator<?> iter = codeSetHash.keySet().iterator();
        while (iter.hasNext())
        {
            Object obj = iter.next();
            if (obj instanceof BcodeSetDetail)
            {
                BcodeSetDetail codeDetail = (BcodeSetDetail) obj;
                code = codeDetail.getCode();
                codeSetDetailId = codeDetail.getCodeSetDetailId();
                nextLevelCode = (HashMap<?, ?>) codeSetHash.get(codeDetail);
            }
            else if (obj instanceof CodeSetDetailObject)
            {
                CodeSetDetailObject codeDetail = (CodeSetDetailObject) obj;
                code = codeDetail.getCode();
                codeSetDetailId = codeDetail.getCodeSetDetailId();
                nextLevelCode = (HashMap<?, ?>) codeSetHash.get(codeDetail);
                // A file-based node with an empty code takes its parent's code.
                if (code == null || code.length() == 0)
                    code = parentCodeName;
            }

            if (codeLevel == 0)
                idPath = "";
            // The category name written is the node's own code, not its full path.
            outputCodeSetDetail(StringUtils.forXML(code), StringUtils
                    .forXML(code));

            printCodeSetTree(nextLevelCode, idPath + "C" + codeSetDetailId,
                    codeLevel + 1, maxCodeLevel, printNullTag, idPathMapOrSet,
                    code);
        }
    }

    /**
     * Writes one productCategory entry with action ADD, locale en_US and isViewable true. Callers
     * pass values that are already escaped.
     */
    private void outputCodeSetDetail(String code, String desc)
            throws Exception
    {
        String catGroupTag = "productCategory";
        String catPathTag = "categoryPath";
        String catNameTag = "categoryName";
        String catDataTag = "categoryData";
        String localeTag = "locale";
        String catDispNameTag = "categoryDisplayName";
        writeXml("<" + catGroupTag + ">");
        // The en_US locale is fixed for both the category path and the category data.
        writeXml("<action>ADD</action>");
        writeXml("<" + catPathTag + " locale=\"en_US\">");
        writeXml("<" + catNameTag + ">" + code + "</" + catNameTag + ">");
        writeXml("</" + catPathTag + ">");
        writeXml("<" + catDataTag + ">");
        writeXml("<" + localeTag + ">" + "en_US" + "</" + localeTag + ">");
        writeXml("<" + catDispNameTag + ">" + desc + "</" + catDispNameTag
                + ">");
        writeXml("<isViewable>true</isViewable>");
        writeXml("</" + catDataTag + ">");
        writeXml("</" + catGroupTag + ">");
    }

    /**
     * Writes a print hierarchy read from an enable file inside a printHierarchy element. An empty
     * hierarchy writes nothing.
     */
    private void outputPrintHierarchyFromFile(LinkedHashMap<?, ?> printHier,
            int maxCodeLevel, boolean printNullTag, LinkedHashMap<String, LinkedHashMap<String, ItemFromEnableFile>> prodPKHash) throws Exception
    {
        if (printHier == null || printHier.size() == 0)
            return;
        writeXml("<" + XML_TAG_PRINT_HIERARCHY + ">");
        printCodeSetTree(printHier, null, 0, maxCodeLevel, printNullTag, prodPKHash, null);
        writeXml("</" + XML_TAG_PRINT_HIERARCHY + ">");
    }

    /**
     * Splits one loaded row into the root item and one item per link short name. It resolves the
     * root item, loading it fully when the row holds only ids. Each child link's item is then
     * attached under the root item's id in repLinkRelInfoHash. The root's child list is finally
     * reordered by relationship name.
     */
    private void setupItemDataFromMultiRepoInXml(CustomRepositoryItem item,
            boolean attrDataIncluded,
            HashMap<Long, CustomRepositoryItem> itemCache,
            PubRepLinkrelNode rootNode, Bpublication publication, boolean isAccessory, HashSet<Long> publicationDeatilItemIdSet,
            Long codeSetDetailId, String nodeValue, HashMap<String, String> linkIdToShortNameHash, HashSet<Long> publishedItemIdSet, Bsession bsession, Session session) throws CatalogException, Exception
    {

        if (rootNode == null)
            return;
        // An empty row clears the root's link data and stops there.
        if (item == null || item.getItemMap() == null
                || item.getItemMap().size() == 0)
        {
            pubUtil.clearItemInfo(rootNode, repLinkRelInfoHash, isAccessory);
            return;
        }
        String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();
        // Holds one item per short name. pubUtil.addAttrDataToHash adds each value to the item for
        // that short name, creating the item when needed.
        HashMap<String,CustomRepositoryItem> itemHash=new HashMap<String,CustomRepositoryItem>();
        Iterator<String> iter = item.getItemMap().keySet().iterator();
        while (iter.hasNext())
        {
            String key = iter.next();
            // Keys starting with "F_" are root attributes and are filed under the root's short
            // name.
            if (key.startsWith("F_"))
            { // root item
                pubUtil.addAttrDataToHash(itemHash, rootShortName, key, item.getItemMap().get(key));
                continue;
            }
            // Keys other than "F_" ones are linked attributes, made of the link key, ':' and the
            // attribute name. For example, "L_42:ITEM_ID" gives link key "L_42" and attribute
            // "ITEM_ID". Keys with no ':' after the first character are ignored.
            int sepInd = key.indexOf(':');
            if (sepInd > 0)
            {
                String linkIdStr = key.substring(0,sepInd);
                if (linkIdStr != null)
                {
                    // A link key missing from the map gives a null short name, which is passed to
                    // addAttrDataToHash as is.
                    String shortName = linkIdToShortNameHash.get(linkIdStr);
                    String attrFName = key.substring(sepInd + 1);
                    pubUtil.addAttrDataToHash(itemHash, shortName, attrFName, item.getItemMap().get(key));
                }
            }
        }
        CustomRepositoryItem rootItem = itemHash.get(rootShortName);
        // Without attribute data, the root item is replaced by the fully loaded item, taken from
        // itemCache or loaded and cached.
        if (!attrDataIncluded){ // table has only item_id
            Long itemId=item.getItemId();
            rootItem = itemCache.get(itemId);
            if (rootItem==null){
                rootItem=rdf_.getItem(itemId, rootNode.getLinkedRepo(), bsession);
                itemCache.put(itemId, rootItem);
            }
            itemHash.put(rootShortName, rootItem);
        }
        // The row's item id and the root repository id are stamped on the root item before it is
        // recorded as published.
        rootItem.setItemId(item.getItemId());
        rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
        publishedItemIdSet.add(rootItem.getItemId());
        // now process each child node add the child item into root item if exists

        if (rootNode.getParentLinkNodeList() != null)
        {
            //order the child item at same level
            TreeMap<String, PubRepLinkrelNode> orderedNode=new TreeMap<String, PubRepLinkrelNode>();
            // Each child's item is attached under the root item id before the reorder, so the
            // reorder changes only output order.
            Iterator<PubRepLinkrelNode> nodeIter = rootNode.getParentLinkNodeList().iterator();
            while (nodeIter.hasNext())
            {
                PubRepLinkrelNode node = nodeIter.next();
                setupItemDataFromRepoInXml(node, rootItem.getItemId(),itemHash,attrDataIncluded,itemCache);
                orderedNode.put(node.getPubCmRepLinkrel().getBlinkRelationship().getName(), node);
            }
            // Children are written in relationship name order from here on. Two children whose
            // relationships share a name keep only the last one.
            rootNode.setParentLinkNodeList(new ArrayList<PubRepLinkrelNode>(orderedNode.values()));
        }
    }

    /**
     * Attaches the item found for this node's short name under the parent item id. It then does
     * the same for this node's children, keyed by this item's id. A missing item or an id of 0
     * stops that branch, and its children are not visited.
     */
    private void setupItemDataFromRepoInXml(PubRepLinkrelNode node,
            Long rootItemId, HashMap<String,CustomRepositoryItem> itemHash, boolean attrDataIncluded, HashMap<Long, CustomRepositoryItem> itemCache) throws Exception
    {

        if (node == null)
            return;
        String shortName = node.getPubCmRepLinkrel().getShortName();
        CustomRepositoryItem curItem = itemHash.get(shortName);
        if (curItem == null || curItem.getItemId() == null
                || curItem.getItemId().intValue() == 0)
            return;
        // As for the root, an id-only row is replaced by the fully loaded item through itemCache.
        if (!attrDataIncluded){ // table has only item_id
            Long itemId=curItem.getItemId();
            curItem = itemCache.get(itemId);
            if (curItem==null){
                curItem=rdf_.getItem(itemId, node.getLinkedRepo(), bsession);
                itemCache.put(itemId, curItem);
            }
        }
        // Nodes without link data or item info are skipped along with their children.
        PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
        if (repLinkrelInfoObj == null)
            return;
        PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);

        if (itemInfo == null)
            return;

        if (itemInfo.getLinkedItemListHash() == null)
            itemInfo.setLinkedItemListHash(new HashMap<Long, LinkedHashSet<CustomRepositoryItem>>());
        // Items are grouped per parent item id. A LinkedHashSet keeps first-seen order and drops
        // an item already present, judged by the item's equals.
        LinkedHashSet<CustomRepositoryItem> itemList = itemInfo
                .getLinkedItemListHash().get(rootItemId);
        if (itemList == null)
        {
            itemList = new LinkedHashSet<CustomRepositoryItem>();
            itemInfo.getLinkedItemListHash().put(rootItemId, itemList);
        }
        if (!itemList.contains(curItem))
        {       // add the new item
            itemList.add(curItem);
            // The repository id comes from the node registered for the short name, and the item is
            // recorded as published only when first added.
            curItem.setRepositoryId(repLinkrelInfoObj
                    .getLinkrelNode().getLinkedRepo().getMasterRepository()
                    .getRepositoryId());
            publishedItemIdSet.add(curItem.getItemId());
        }

        // now process each child node add the child item into root item if
        // exists
        if (node.getParentLinkNodeList() != null)
        {
            Iterator<PubRepLinkrelNode> nodeIter = node.getParentLinkNodeList()
                    .iterator();
            while (nodeIter.hasNext())
            {
                PubRepLinkrelNode parentNode = nodeIter.next();
                // Recursion uses this item's id as the parent key, which is the key outputItemData
                // looks up for the next level.
                setupItemDataFromRepoInXml(parentNode, curItem.getItemId(),itemHash,attrDataIncluded,itemCache);
            }
        }
    }

    /**
     * Decides whether a parent item survives its child links' filters. A node with no children
     * passes. Otherwise the first child node decides in most cases: missing data passes, and an
     * empty child fails only when it has a filter condition. A child with items passes as soon as
     * one item passes recursively. For example, with a filtered child "acc" and no linked items
     * for item 5, the result is false and item 5 is skipped.
     */
    private boolean filteredNodeHasItem(PubRepLinkrelNode parentNode,
            Long parentItemId)
    {
        if (parentNode.getParentLinkNodeList() == null
                || parentNode.getParentLinkNodeList().size() == 0)
            return true;
        Iterator<PubRepLinkrelNode> iter = parentNode.getParentLinkNodeList()
                .iterator();
        PubRepLinkrelNode node;
        
      //get the itemlist associated w/ current root item
        while (iter.hasNext())
        {
            node = iter.next();
            String shortName = node.getPubCmRepLinkrel().getShortName();
            // Missing link data or item info for a child counts as passing, and no further
            // children are checked.
            PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
            if (repLinkrelInfoObj == null)
                return true;
            PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, false);
            if (itemInfo == null)
                return true;
            // A filtered child with no linked data for any parent fails every parent.
            if ((itemInfo.getLinkedItemListHash() == null || itemInfo.getLinkedItemListHash().size() == 0)
                    && pubUtil.nodeHasFilterCondition(node))
                // the filtered node has no item
                return false;

            // With no items for this parent, the child's filter condition alone gives the result
            // and later children are not checked.
            LinkedHashSet<CustomRepositoryItem> itemList = null;
            if (itemInfo.getLinkedItemListHash() != null)
                itemList = itemInfo.getLinkedItemListHash().get(parentItemId);
            if (itemList == null || itemList.size() == 0)
            {
                if (pubUtil.nodeHasFilterCondition(node))
                    // the filtered node has no item
                    return false;
                return true;
            }

            // now process items for each attribute
            Iterator<CustomRepositoryItem> itemIter = itemList.iterator();
            CustomRepositoryItem item;
            // When every item of this child fails, the loop goes on to the next child node, and
            // false is returned only after all children are exhausted.
            while (itemIter.hasNext())
            { // process children items
                item = itemIter.next();
                if (filteredNodeHasItem(node, item.getItemId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Writes the item's primary key values as pk1 plus short name, pk2 plus short name and so on,
     * for example pk1this. Values are read from the item map under "F_" plus the format attribute
     * id, and a missing value writes a space.
     */
    private void outputItemPk(PubRepLinkrelNode node, CustomRepositoryItem item) throws Exception
    {
        String shortName = node.getPubCmRepLinkrel().getShortName();
        MasterRepositoryObject repoObj = node.getLinkedRepoInMap();
        if (repoObj != null)
        {
            HashMap<Long, BformatAttr> pkFmtAttrMap = repoObj.getPkFormatAttrMap();
            if (pkFmtAttrMap != null)
            {
                // The primary key map is read by position 1 through its size, so it is expected to
                // be keyed by key position. A missing position writes a space.
                for (int i = 1; i <= pkFmtAttrMap.size(); i++)
                {
                    BformatAttr fmtAttr = pkFmtAttrMap.get(new Long(i));
                    String value = null;
                    if (fmtAttr != null)
                    {
                        CustomFormatAttrValue cfav = item.getItemMap()
                                .get("F_" + fmtAttr.getFormatAttrId());
                        if (cfav != null)
                            value = cfav.getValue();
                    }
                    if (value == null || value.length() == 0)
                        value = OUTPUT_VALUE_NULL;
                    String tag = XML_TAG_PK + i + shortName;
                    writeXml("<" + tag + ">" + StringUtils.forXML(value) + "</" + tag + ">");
                }
            }
        }
    }

    /**
     * Reads the temporary result table row by row. Each row becomes an item holding the root item
     * id and one linked item id per preference level, which setupItemDataFromMultiRepoInXml then
     * processes. Because each row carries ids only, every item is loaded in full through
     * itemCache.
     */
    private void setupItemDataFromMultiRepoInTable(String tableName, HashMap<Long, CustomRepositoryItem> itemCache, PubRepLinkrelNode rootNode, Bpublication publication, HashSet<Long> publicationDeatilItemIdSet,
            HashMap<String, String> linkIdToShortNameHash, HashSet<Long> publishedItemIdSet, BuserPreference convertedUserPref, Bsession bsession, Session session) throws CatalogException, Exception
    {
        PreparedStatement pst = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try
        {
            // A CustomDbConnection supplies the connection, and closeIfLocal in finally decides
            // whether to close it.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            String colNameStr = "item_id";
            HashMap<Long, String> colNameHash = new HashMap<Long, String>();
            // One linked-id column is expected per user preference level, named "link", the
            // relationship id and "_item_id". For example, relationship 42 gives link42_item_id.
            if (convertedUserPref != null && convertedUserPref.getBuserPrefLevels() != null && convertedUserPref.getBuserPrefLevels().size() != 0)
            {
                Iterator<BuserPrefLevel> iter = convertedUserPref.getBuserPrefLevels().iterator();
                while (iter.hasNext())
                {
                    BuserPrefLevel level = iter.next();
                    String col = "link" + level.getBlinkRelationship().getLinkRelationshipId() + "_item_id";
                    colNameStr = colNameStr + "," + col;
                    colNameHash.put(level.getBlinkRelationship().getLinkRelationshipId(), col);
                }
            }
            String query = "SELECT * from " + tableName;
            pst = conn.prepareStatement(query);
            rs = pst.executeQuery();

            while (rs.next())
            {
                CustomRepositoryItem customItem = new CustomRepositoryItem();
                // The root item id is read from the ITEM_ID column of each row.
                Long itemId = new Long(rs.getLong("ITEM_ID"));
                customItem.setItemId(itemId);
                HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
                String textValue = null;
                Iterator<Long> iter = colNameHash.keySet().iterator();
                while (iter.hasNext())
                {
                    Long linkId = iter.next();
                    String col = colNameHash.get(linkId);
                    // A null column value becomes an empty string rather than 0, which getInt
                    // would otherwise return.
                    int intVal = rs.getInt(col);
                    if (!rs.wasNull())
                        textValue = String.valueOf(intVal);
                    else
                        textValue = "";
                    String value = textValue;
                    // Keys are built as "L_", the relationship id, a colon and "ITEM_ID", which is
                    // the form setupItemDataFromMultiRepoInXml splits back into a link key and a
                    // field name.
                    String linkedItemIDName = "L_" + linkId + ":" + "ITEM_ID";
                    CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(linkedItemIDName, value);
                    itemMap.put(linkedItemIDName, formatAttrValue);
                }
                // put the attrValue on the item
                customItem.setItemMap(itemMap);
                // do further processing for this row
                pubUtil.clearItemInfo(repLinkRelInfoHash);
                // attrDataIncluded is false because the row holds ids only. The root and linked
                // items are then loaded by id through itemCache.
                setupItemDataFromMultiRepoInXml(customItem, false/* attrDataIncluded */, itemCache, rootNode, publication, false/* isAccessory */, publicationDeatilItemIdSet, null,
                        null, linkIdToShortNameHash, publishedItemIdSet, bsession, session);
            }
        } catch (Exception ex)
        {
            throw ex;
        } finally
        {
            // The result set and statement are closed even after a failure. Errors from closing
            // the connection are ignored.
            if (rs != null)
                rs.close();
            if (pst != null)
                pst.close();
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e)
            {
                // ignore
            }
        }

    }
}
