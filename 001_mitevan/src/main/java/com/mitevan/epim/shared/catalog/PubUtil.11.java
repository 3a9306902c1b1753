package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class to help with pub of products.
 */
public class PubUtil {

  /**
   * These facades are shared by all PubUtil instances and are obtained once, when the class loads.
   */
  private static ProfileFacade pf_ = ProfileFacade.getInstance();
  private static RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
  private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
  private static PubFacade pubf_ = PubFacade.getInstance();

  /**
   * Gets the link relationship to use for the production version of the staging
   * 
   * @param parentRepoToUse - parent doing the useing (could be either parent or child)
   * @param childRepoToUse - real child
   * @param stageLink - staging link relationship
   * @param bsession - bsession object
   * @return link relationship to use
   * @throws Exception - any errors
   */
  private BlinkRelationship getLinkToUse(MasterRepositoryObject parentRepoToUse, MasterRepositoryObject childRepoToUse, BlinkRelationship stageLink,
      Bsession bsession) throws Exception {
    // A null list means the child has no parent links to check, and null is returned.
    List<BlinkRelationship> linkList = rlf_.getChildLinkRelationshipList(childRepoToUse.getMasterRepository().getRepositoryId(), false, bsession);
    if (linkList != null) {

      Iterator<BlinkRelationship> iter = linkList.iterator();
      while (iter.hasNext()) {
        BlinkRelationship link = iter.next();
        if (link.getBmasterRepository().getRepositoryId().intValue() == parentRepoToUse.getMasterRepository().getRepositoryId().intValue()) {
          // The matched link is loaded again, and its join conditions are taken from this copy.
          BlinkRelationship prodLink = rlf_.getLinkRelationship(link.getLinkRelationshipId(), true, bsession);
          HashMap<Long, Long> prodJoinHash = new HashMap<Long, Long>();
          HashMap<Long, String> prodParentValueJoinHash = new HashMap<Long, String>();
          HashMap<Long, String> prodChildValueJoinHash = new HashMap<Long, String>();
          if (prodLink.getBlinkJoinConditions() != null) {
            Iterator<BlinkJoinCondition> joinIter = prodLink.getBlinkJoinConditions().iterator();
            while (joinIter.hasNext()) {
              BlinkJoinCondition join = joinIter.next();
              Long parentId = null;
              Long childId = null;
              if (join.getBformatAttrByParentFormatAttrId() != null) {
                parentId = join.getBformatAttrByParentFormatAttrId().getFormatAttrId();
              }
              if (join.getBformatAttrByChildFormatAttrId() != null) {
                childId = join.getBformatAttrByChildFormatAttrId().getFormatAttrId();
              }

              // Production conditions are split three ways: attribute-to-attribute joins, parent
              // attribute to constant value, and child attribute to constant value. The stage
              // conditions are looked up against these maps.
              if (parentId != null) {
                if (childId != null) {
                  prodJoinHash.put(parentId, childId);
                }
                else {
                  prodParentValueJoinHash.put(parentId, join.getJoinValue());
                }
              }
              else {
                // A condition with neither attribute set is stored here under a null key, which
                // HashMap permits.
                prodChildValueJoinHash.put(childId, join.getJoinValue());
              }
            }
          }
          /*
           * Now walk through the stage join hash and match up.
           */
          boolean match = true;
          // Only the stage link's conditions are checked one by one below. A null condition set on
          // the stage side never matches.
          if (stageLink.getBlinkJoinConditions() == null || stageLink.getBlinkJoinConditions().size() != prodJoinHash.size()) {
            match = false;
          }
          else {
            Iterator<BlinkJoinCondition> joinIter = stageLink.getBlinkJoinConditions().iterator();
            while (joinIter.hasNext()) {
              BlinkJoinCondition join = joinIter.next();
              Long stageParentAttrId = null;
              Long stageChildAttrId = null;
              if (join.getBformatAttrByParentFormatAttrId() != null) {
                stageParentAttrId = join.getBformatAttrByParentFormatAttrId().getFormatAttrId();
              }
              if (join.getBformatAttrByChildFormatAttrId() != null) {
                stageChildAttrId = join.getBformatAttrByChildFormatAttrId().getFormatAttrId();
              }
              if (stageParentAttrId != null) {
                if (stageChildAttrId != null) {
                  Long prodChildAttrId = prodJoinHash.get(stageParentAttrId);
                  // Ids are compared through intValue, so values beyond int range would compare
                  // truncated.
                  if (prodChildAttrId == null
                      || (prodChildAttrId.intValue() != join.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue())) {
                    match = false;
                    break;
                  }
                }
                else {
                  String prodValue = prodParentValueJoinHash.get(stageParentAttrId);
                  if (prodValue == null) {
                    // A stage value join whose value is null or empty counts as matching when
                    // production has no value join on that attribute.
                    if (join.getJoinValue() == null || join.getJoinValue().length() == 0) {
                      // fall through
                    }
                    else {
                      match = false;
                      break;
                    }
                  }
                  else if (!prodValue.equals(join.getJoinValue())) {
                    match = false;
                    break;
                  }
                }
              }
              else {
                String prodValue = prodChildValueJoinHash.get(stageChildAttrId);
                if (prodValue == null) {
                  if (join.getJoinValue() == null || join.getJoinValue().length() == 0) {
                    // fall through
                  }
                  else {
                    match = false;
                    break;
                  }
                }
                else if (!prodValue.equals(join.getJoinValue())) {
                  match = false;
                  break;
                }
              }
            }
          }
          // The first parent link whose join conditions all match is returned. If no link matches,
          // the method ends with null.
          if (match) {
            return prodLink;
          }
        }
      }
    }
    else {
      return null;
    }

    return null;
  }

  /**
   * Gets the user Repository based on the staging product indicator for the passed in repository.
   * 
   * @param repo - repository to use
   * @param userRepoTypeInd - user repot type
   * @param bsession - bsession object
   * @return MasterDetailObject object
   * @throws Exception - any errors
   */
  public MasterDetailObject getUserRepo(BmasterRepository repo, Long userRepoTypeInd, Bsession bsession) throws Exception {

    MasterDetailObject retRepo = null;
    if (repo == null) {
      return null;
    }
    // A repository with no staging/production indicator (null or 0) is returned as itself,
    // regardless of userRepoTypeInd.
    if (repo.getStagingProductionInd() == null || repo.getStagingProductionInd().intValue() == 0) {
      return rf_.getMasterDetail(repo.getRepositoryId(), bsession);
    }
    try {
      // userRepoTypeInd must be non-null, since it is unboxed here and in the catch block. Going
      // by the error labels, 2 asks for production and 1 for staging. The partner repository is
      // used only when the repository carries the opposite indicator and has a partner id.
      if (userRepoTypeInd.intValue() == 2) {
        if (repo.getStagingProductionInd() != null && repo.getStagingProductionInd().intValue() == 1 && repo.getStagingProdPartnerRepoId() != null) {
          retRepo = rf_.getMasterDetail(repo.getStagingProdPartnerRepoId(), bsession);
        }
        else {
          retRepo = rf_.getMasterDetail(repo.getRepositoryId(), bsession);
        }
      }
      else if (userRepoTypeInd.intValue() == 1) {
        if (repo.getStagingProductionInd() != null && repo.getStagingProductionInd().intValue() == 2 && repo.getStagingProdPartnerRepoId() != null) {
          retRepo = rf_.getMasterDetail(repo.getStagingProdPartnerRepoId(), bsession);
        }
        else {
          retRepo = rf_.getMasterDetail(repo.getRepositoryId(), bsession);
        }
      }
      else {
        retRepo = rf_.getMasterDetail(repo.getRepositoryId(), bsession);
      }
    }
    catch (CatalogException ex) {
      // Only CatalogException is rewrapped with the repository name. Other exceptions propagate
      // unchanged.
      String repoType = "unknow";
      if (userRepoTypeInd.intValue() == 2) {
        repoType = "production";
      }
      else if (userRepoTypeInd.intValue() == 1) {
        repoType = "staging";
      }
      throw new Exception("Error getting " + repoType + " repository for repository "
          + repo.getName() + ":" + ex.getMessage());
    }
    return retRepo;
  }

  /**
   * Creates a PubRepLinkrelNode - wraps link rel with user pref.
   *
   * @param linkrelToAdd
   *          - link rel to add
   * @param rootRepoObj
   *          - repository that is linked to by the root object
   * @param linkedRepoIsParent
   *          - indicates is the repository is the parent or not
   * @param pubContext
   *          - pub conext
   * @param pubSpecObj
   *          - pub specification object
   * @param userRepoTypeInd
   *          - user respository type root is production or not
   * @param damInfo
   *          - dam directory information
   * @param linkTokenHash
   *          - hash of parent tokens and current count
   * @param bsession
   *          - bsession object
   * @param logFileWriter
   *          - logging writers for messages to front end
   * @return newly created PubRepLinkrelNode
   * @throws Exception
   *           - any errors
   */
  @SuppressWarnings("unchecked")
  public PubRepLinkrelNode createNewPubRepLinkrelNode(BpubCmRepLinkrel linkrelToAdd, MasterDetailObject rootRepoObj, boolean linkedRepoIsParent,
      BpubContext pubContext, PubSpecObj pubSpecObj, Long userRepoTypeInd, PubDamInfo damInfo, HashMap<Long, Long> linkTokenHash, Bsession bsession,
      PrintWriter logFileWriter)
      throws Exception {
    MasterDetailObject parentRepoObject;
    MasterDetailObject childRepoObj;
    if (linkrelToAdd == null) {
      return null;
    }

    BpubContextMapRep pubContextMapRep = null;
    // Only the first map entry in the set's iteration order is used.
    if (pubContext.getBpubContextMapReps() != null && pubContext.getBpubContextMapReps().size() > 0) {
      pubContextMapRep = (BpubContextMapRep) pubContext.getBpubContextMapReps().iterator().next();
    }

    PubRepLinkrelNode retNode = new PubRepLinkrelNode();
    retNode.setPubCmRepLinkrel(linkrelToAdd);
    retNode.setRepoIsParent(linkedRepoIsParent);

    // A root node needs no link relationship. Its dynamic-attribute code/description flag comes
    // from the context map entry instead of the link.
    if (rootRepoObj != null) {
      retNode.setLinkedRepoInMap(rootRepoObj);
      retNode.setRootNodeInd(true);
      if (pubContextMapRep != null && pubContextMapRep.getDynAttrCsDescInd() != null && pubContextMapRep.getDynAttrCsDescInd().intValue() != 0) {
        retNode.setDynAttrCodeDescInd(true);
      }
      else {
        retNode.setDynAttrCodeDescInd(false);
      }
    }
    else {
      // A non-root entry without a link relationship yields null rather than a node.
      if (linkrelToAdd.getBlinkRelationship() == null) {
        return null;
      }
      if (linkrelToAdd.getDynAttrCsDescInd() != null && linkrelToAdd.getDynAttrCsDescInd().intValue() != 0) {
        retNode.setDynAttrCodeDescInd(true);
      }
      else {
        retNode.setDynAttrCodeDescInd(false);
      }
      BlinkRelationship linkRelationship = linkrelToAdd.getBlinkRelationship();
      // linkTokenHash must not be null for non-root nodes. It is shared across calls so that
      // repeated links keep counting.
      Long linkCount = (Long) linkTokenHash.get(linkRelationship.getLinkRelationshipId());
      if (linkCount == null) {
        linkCount = 1L;
      }
      else {
        // Repeated links get a letter token: 1 -> "A", 2 -> "B", ...
        @SuppressWarnings("cast")
        char ch = (char) (linkCount.intValue() + 64);
        retNode.setLinkToken(String.valueOf(ch));
        linkCount = linkCount.intValue() + 1L;
      }
      linkTokenHash.put(linkRelationship.getLinkRelationshipId(), linkCount);

      if (linkedRepoIsParent) {
        // Working with the link that defines the "child" repository.

        // This should be the parent.
        parentRepoObject = rf_.getMasterDetail(linkRelationship.getBmasterRepository().getRepositoryId(), bsession);
        retNode.setLinkedRepoInMap(parentRepoObject);
      }
      else {
        // This should be the child.
        BmasterRepository childRepo = getChildRepo(linkRelationship);
        childRepoObj = rf_.getMasterDetail(childRepo.getRepositoryId(), bsession);
        retNode.setLinkedRepoInMap(childRepoObj);
      }
    }
    // This runs before the user preference steps, which read the node's linked repository.
    setStagingProductionInNode(retNode, userRepoTypeInd, damInfo, bsession, logFileWriter);

    boolean doneUserPref = false;
    if (linkrelToAdd.getBlinkRelationship() != null) {
      // Subtype "0" always skips the XML attribute block below. Subtype "2" skips it only for
      // context types 0 and 2. getTypeCode must be non-null for subtype "2".
      if (String.valueOf("0").equals(linkrelToAdd.getBlinkRelationship().getSubTypeCode())) {
        setExtUserPref(retNode);
        doneUserPref = true;
      }
      else if (String.valueOf("2").equals(linkrelToAdd.getBlinkRelationship().getSubTypeCode())) {
        setAccessoryUserPref(retNode);
        if (pubContext.getTypeCode().intValue() == 0
            || pubContext.getTypeCode().intValue() == 2)
        {
          doneUserPref = true;
        }
      }
    }
    /*
     * Do the item picture attributes for catalog/print
     */
    if (pubContextMapRep != null && pubContext.getTypeCode() != null && !doneUserPref && (pubContext.getTypeCode().intValue() == 3
        || pubContext.getTypeCode().intValue() == 1
        || pubContext.getTypeCode().intValue() == 23
        || pubContext.getTypeCode().intValue() == 11
        || pubContext.getTypeCode().intValue() == 12
        || pubContext.getTypeCode().intValue() == 13
        || pubContext.getTypeCode().intValue() == 22
        || pubContext.getTypeCode().intValue() == 4
        || pubContext.getTypeCode().intValue() == 21
        || pubContext.getTypeCode().intValue() == 5)) {
      List<BpubXmlAttr> imageXmlAttrList = getXmlAttrListFromPubSpec(pubSpecObj, pubContextMapRep);
      List<BpubXmlAttr> xmlAttrList = null;
      List<BpubXmlAttr> mapXmlAttrList = pubf_.getPubXmllAttrListForPubRepLinkRel(linkrelToAdd.getPubCmRepLinkrelId(), pubContextMapRep.getPubContextMapRepId(), bsession);
      // When image attributes exist, mapped attributes of column type 1 are dropped and the image
      // attributes are appended last. mapXmlAttrList must then be non-null.
      if (imageXmlAttrList == null || imageXmlAttrList.size() == 0) {
        xmlAttrList = mapXmlAttrList;
      }
      else {
        // Leave out the attributes of column type 1, then append the image attributes
        xmlAttrList = new ArrayList();
        BpubXmlAttr xmlAttr;
        Iterator<BpubXmlAttr> iter = mapXmlAttrList.iterator();
        while (iter.hasNext()) {
          xmlAttr = (BpubXmlAttr) iter.next();
          if(xmlAttr.getColumnType() != null && xmlAttr.getColumnType().intValue() ==1) {
            continue;
          }
          xmlAttrList.add(xmlAttr);
        }
        xmlAttrList.addAll(imageXmlAttrList);
      }

      setXmlAttrFNameHash(xmlAttrList, retNode, pubContext);
      retNode.setPubXmlAttrImageContextHash(getXmlAttrImageHash(xmlAttrList, retNode));

      HashMap<Long, BformatAttr> xmlAttrFormatAttrSet = getXmlAttrFormatAttrSet(xmlAttrList, linkrelToAdd, retNode.isRootNodeInd());
      retNode.setPubXmlAttrFormatAttrHash(xmlAttrFormatAttrSet);
      retNode.setPubXmlAttrItemStateSet(getXmlAttrItemStateSet(xmlAttrList, linkrelToAdd, retNode.isRootNodeInd()));

      // Image type and caption hashes are built only for types 1, 11, 12, 13, 22 and 23. Types 3,
      // 4, 5 and 21 get only the image context hash.
      if (pubContext.getTypeCode() != null && (pubContext.getTypeCode().intValue() == 1
          || pubContext.getTypeCode().intValue() == 23 || pubContext.getTypeCode().intValue() == 22
          || pubContext.getTypeCode().intValue() == 11
          || pubContext.getTypeCode().intValue() == 12 || pubContext.getTypeCode().intValue() == 13)) {

        retNode.setPubXmlAttrImageContextTypeHash(getXmlAttrImageTypeHash(retNode.getPubXmlAttrImageContextHash()));
        retNode.setPubXmlAttrImageContextCaptionHash(getXmlAttrImageCaptionHash(retNode.getPubXmlAttrImageContextHash()));
      }

      BformatAttr ctrlAttr = null;
      // The control attribute is chosen in this order. First, an explicit id in the dynamic
      // control attribute list. Otherwise, the first format attribute whose dynamic association
      // matches, in HashMap iteration order. Otherwise, the repository's default control
      // attribute, but only when the include-category-attribute flag is nonzero.
      if (linkrelToAdd.getDynControlAttrList() == null || linkrelToAdd.getDynControlAttrList().length() == 0) {


        if (linkrelToAdd.getDynAssocId() != null) {
          MasterDetailObject masterDetailObject = rf_.getMasterDetail(retNode.getLinkedRepo().getMasterRepository().getMasterRepositoryId(), bsession);
          HashMap<Long, BformatAttr> faMap = masterDetailObject.getFormatAttrMap();
          Iterator<BformatAttr> iter = faMap.values().iterator();
          BformatAttr fmtAttr;
          while (iter.hasNext()) {
            fmtAttr = iter.next();
            if (fmtAttr.getBdynAssoc() != null && fmtAttr.getBdynAssoc().getDynAssocId().intValue() == linkrelToAdd.getDynAssocId().intValue()) {
              ctrlAttr = fmtAttr;
              break;
            }
          }
        }
        else if (pubSpecObj != null && pubSpecObj.getExpSpecObj() != null && pubSpecObj.getExpSpecObj().getIncludeCatAttr() != null
            && pubSpecObj.getExpSpecObj().getIncludeCatAttr().intValue() != 0) {
          // Use the default control attribute
          ctrlAttr = retNode.getLinkedRepo().getDynamicControlAttr();

        }
      }
      else {

        // The control attribute list is parsed as a single number. A comma-separated or
        // non-numeric value throws NumberFormatException.
        Long fmtAttrId = new Long(linkrelToAdd.getDynControlAttrList());
        BrepositoryFmtAttrMapping mapping = (BrepositoryFmtAttrMapping) retNode.getLinkedRepo().getBrepositoryFmtAttrMappingHash().get(fmtAttrId);
        if (mapping != null) {
          ctrlAttr = mapping.getBformatAttr();
        }
      }
      if (ctrlAttr != null) {
        retNode.setDynControlAttr(ctrlAttr);
        // ctrlAttr must carry a BdynAssoc here. The association-match branch guarantees one; the
        // other two branches do not check for it.
        BdynAssoc dynAssoc = pf_.getDynAssocLimited(ctrlAttr.getBdynAssoc().getDynAssocId(), bsession);
        retNode.setDynAssoc(dynAssoc);
      }
      // Returning early here leaves the node without an XML attribute user preference.
      if ((xmlAttrList == null || xmlAttrList.size() == 0) && (ctrlAttr == null)) {
        // Nothing to display for this node.
        return retNode;
      }

      HashMap<Long, BformatAttr> attrSet = retNode.getPubXmlAttrFormatAttrHash();
      HashSet<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();
      HashSet<Long> frmAttrIdSet = new HashSet<Long>();
      // seqNum runs on across all four sources so that sequence numbers stay unique as 1..n, with
      // ids -1..-n. The order is XML format attributes, then item-state columns, then the control
      // attribute, then primary keys.
      int seqNum = 1;
      if (attrSet != null && attrSet.size() != 0) {
        Iterator<BformatAttr> iter = attrSet.values().iterator();
        BformatAttr formatAttr;
        while (iter.hasNext()) {
          formatAttr = iter.next();
          BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
          upda.setBformatAttr(formatAttr);
          upda.setSeqNum(new Long(seqNum));
          upda.setUserPrefDisplayAttrId(new Long(seqNum * -1));
          userPrefDisplayAttrSet.add(upda);
          frmAttrIdSet.add(formatAttr.getFormatAttrId());
          seqNum++;
        }
      }

      if (retNode.getPubXmlAttrItemStateSet() != null && retNode.getPubXmlAttrItemStateSet().size() != 0) {
        Iterator<Long> iter = retNode.getPubXmlAttrItemStateSet().iterator();
        Long stateId;
        while (iter.hasNext()) {
          stateId = iter.next();
          BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
          upda.setBformatAttr(null);
          upda.setItemStateColumn(stateId);

          upda.setSeqNum(new Long(seqNum));
          upda.setUserPrefDisplayAttrId(new Long(seqNum * -1));
          userPrefDisplayAttrSet.add(upda);
          seqNum++;
        }
      }
      if (ctrlAttr != null) { // Add the dynamic control attribute
        // frmAttrIdSet prevents the control attribute or a primary key from being added twice.
        // Item-state columns are not tracked in it.
        if (!frmAttrIdSet.contains(ctrlAttr.getFormatAttrId())) {
          BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
          upda.setBformatAttr(ctrlAttr);
          upda.setSeqNum(new Long(seqNum));
          upda.setUserPrefDisplayAttrId(new Long(seqNum * -1));
          userPrefDisplayAttrSet.add(upda);
          frmAttrIdSet.add(ctrlAttr.getFormatAttrId());
          seqNum++;
        }
      }
      HashMap<Long, BformatAttr> pkFormatAttrMap = retNode.getLinkedRepo().getPkFormatAttrMap();
      // Because primary keys are appended, a linked repository with primary keys always produces
      // at least one display attribute.
      if (pkFormatAttrMap != null) { // Add the primary keys so we don't allow no display attributes
        Iterator<BformatAttr> pkIter = pkFormatAttrMap.values().iterator();
        while (pkIter.hasNext()) {
          BformatAttr formatAttr = pkIter.next();
          if (!frmAttrIdSet.contains(formatAttr.getFormatAttrId())) {
            BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
            upda.setBformatAttr(formatAttr);
            upda.setSeqNum(new Long(seqNum));
            upda.setUserPrefDisplayAttrId(new Long(seqNum * -1));
            userPrefDisplayAttrSet.add(upda);
            frmAttrIdSet.add(formatAttr.getFormatAttrId());
            seqNum++;
          }
        }
      }

      if ((pubSpecObj != null && pubSpecObj.isLargeNodeTree()) && pubContext.getTypeCode() != null && pubContext.getTypeCode().intValue() == 1
          && userPrefDisplayAttrSet.size() != 0) {
        BuserPreference userPref = new BuserPreference();
        userPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
        // The preference set on the node is the one returned by convertExportTemplateToUserPref.
        // It is only built for large node trees with context type 1.
        userPref = convertExportTemplateToUserPref(retNode, false, pubContext.getValidationLevelInd(), pubSpecObj.getLanguageSet(), true, bsession);
        retNode.setXmlAttrUserPreference(userPref);
      }
    }

    return retNode;
  }

  /**
   * Sets the standard extension user pref
   *
   * @param node
   *          - node with repository details
   * @throws Exception
   *           - any errors
   */
  private void setExtUserPref(PubRepLinkrelNode node) throws Exception {
    if (node == null) {
      return;
    }
    if (node.getLinkedRepo() == null) {
      return;
    }
    MasterRepositoryObject repoObj = node.getLinkedRepo();
    HashSet<BuserPrefDisplayAttr> userPrefDisplayAttrSet = new HashSet<BuserPrefDisplayAttr>();

    if (repoObj.getRepositoryFmtAttrMappingList() != null && repoObj.getRepositoryFmtAttrMappingList().size() > 0) {
      Iterator<BrepositoryFmtAttrMapping> iter = repoObj.getRepositoryFmtAttrMappingList().iterator();
      int seqNum = 1;
      BformatAttr formatAttr;
      BrepositoryFmtAttrMapping fmtAttrMapping;
      while (iter.hasNext()) {
        fmtAttrMapping = (BrepositoryFmtAttrMapping) iter.next();
        formatAttr = fmtAttrMapping.getBformatAttr();
        // Only mappings flagged searchable (1) with a format attribute are shown. Sequence numbers
        // advance only for included mappings, so they stay contiguous.
        if (fmtAttrMapping.getSearchableInd() != null && fmtAttrMapping.getSearchableInd().intValue() == 1 && formatAttr != null) {
          BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
          upda.setBformatAttr(formatAttr);
          upda.setSeqNum(new Long(seqNum));
          upda.setUserPrefDisplayAttrId(new Long(seqNum * -1));
          userPrefDisplayAttrSet.add(upda);
          seqNum++;
        }
      }
    }
    if (userPrefDisplayAttrSet.size() != 0) {
      BuserPreference userPref = new BuserPreference();
      userPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrSet);
      node.setXmlAttrUserPreference(userPref);
    }
    else {
      // If nothing qualifies, any earlier preference on the node is cleared to null.
      node.setXmlAttrUserPreference(null);

    }
  }

}
//end class PubUtil
