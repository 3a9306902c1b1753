package com.mitevan.epim.shared.catalog;
import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for publishing: taxonomy lookup, CSV header filtering, staging or production link
 * resolution and per-record CSV error rows. The facades are shared statics created once per class
 * load.
 */
public class PubUtil {

    private static RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();

    public static String PK_PREFIX = "PKey_";
    public static String PK_SUFIX = "_Value";

    public String getTaxonomyAttrValueForItem(MasterRepositoryObject masterRepositoryObj, BpubContext pubContext, Long itemId,
            BformatAttr taxonomyNodeAttr, CustomRepositoryItem item, PubSpecObj pubSpecObj, PrintWriter logFileWriter, 
            Bsession bsession) throws Exception {
        
        String taxonomyAttrValue = null;
        
        // Location indicator 2 reads the value straight from the item's "F_<formatAttrId>" entry
        // when an item is given. The lookup below runs only when there is no item. Every other
        // indicator always looks up with the flag set to true.
        if ((pubContext.getTaxonomyLocationInd() != null) && (pubContext.getTaxonomyLocationInd().intValue() == 2)) {
            if (item != null ) {
                if ((item != null) && (item.getItemMap() != null) && (taxonomyNodeAttr != null)) {
                  CustomFormatAttrValue attrValue = (CustomFormatAttrValue) item.getItemMap().get("F_" + taxonomyNodeAttr.getFormatAttrId());
                  if (attrValue != null)
                     taxonomyAttrValue = attrValue.getValue();
                }
            }
            else if (pubContext.getBcodeSetByTaxonomyCodeSetId() != null) {
                taxonomyAttrValue = rdf_.getTaxonomyNodeValueForItem(masterRepositoryObj, 
                                     pubContext.getBcodeSetByTaxonomyCodeSetId().getName(), itemId, false, bsession);
            }
        }
        else {
            // Returns null when the context has no taxonomy code set.
            if (pubContext.getBcodeSetByTaxonomyCodeSetId() != null) {
                taxonomyAttrValue = rdf_.getTaxonomyNodeValueForItem(masterRepositoryObj, 
                                 pubContext.getBcodeSetByTaxonomyCodeSetId().getName(), itemId, true, bsession);
            }
        }

        return taxonomyAttrValue;
    }
    
    /**
     * The CSV column named by enableInputFileHeaderTaxonomyNodeValue takes precedence. The value
     * is only looked up by primary keys when that column is empty. Returns null when there is no
     * reader.
     */
    public String  getTaxonomyAttrValueForItem(CsvReader csvReader, String enableInputFileHeaderTaxonomyNodeValue, MasterRepositoryObject masterRepositoryObj,
            BpubContext pubContext, HashMap<Long, String> priKeysMap, BformatAttr taxonomyNodeAttr, CustomRepositoryItem item, 
            PubSpecObj pubSpecObj, PrintWriter  logFileWriter, Bsession bsession) throws Exception {
        
        if (csvReader == null)
            return null;
        
        String taxonomyAttrValue =  csvReader.get(enableInputFileHeaderTaxonomyNodeValue);
        
        if ((taxonomyAttrValue == null) || (taxonomyAttrValue.length() == 0)) {
            // Key values are read from the PKey_ columns of the current record when the caller has
            // not supplied them.
            if (priKeysMap == null)
               priKeysMap = getPrimaryKeyHash(csvReader, PK_PREFIX);
    
            if ((pubContext.getTaxonomyLocationInd() != null) && (pubContext.getTaxonomyLocationInd().intValue() == 2)) {
               taxonomyAttrValue = rdf_.getTaxonomyNodeValueForItem(masterRepositoryObj, 
                                        pubContext.getBcodeSetByTaxonomyCodeSetId().getName(), priKeysMap, false, bsession);
       
            }
            else {
               taxonomyAttrValue = rdf_.getTaxonomyNodeValueForItem(masterRepositoryObj, 
                       pubContext.getBcodeSetByTaxonomyCodeSetId().getName(), priKeysMap, true, bsession);
            }
            
            // Unlike the column check above, a whitespace-only lookup result counts as blank here.
            // It is still returned after the log line.
            if ((taxonomyAttrValue == null) || (taxonomyAttrValue.trim().length() == 0)){
               writeLog(logFileWriter, "Taxonomy node is null on item [" + getPrimaryStr(priKeysMap) + "].");
            }
        }
        
        return taxonomyAttrValue;
    }
    

    /**
     * Keeps the ordinary data columns. It drops null headers, the taxonomy column, and key columns
     * such as "PKey_1_Value", which contain PK_PREFIX and end with PK_SUFIX. An empty list is
     * returned when the taxonomy header name is null or empty, even if headers exist.
     */
    public ArrayList<String> getInputHeaderArray(String[] inputHeaders, String enableInputFileHeaderTaxonomyNodeValue) {
        ArrayList<String> inputHeaderArray = new ArrayList<String>();
        
        if ((inputHeaders == null) || (enableInputFileHeaderTaxonomyNodeValue == null) || (enableInputFileHeaderTaxonomyNodeValue.length() == 0))
            return inputHeaderArray;
        
        for (int i = 0 ; i < inputHeaders.length ; i++) {
            String header = inputHeaders[i];
            if ((header == null) || (header.equals(enableInputFileHeaderTaxonomyNodeValue)) || 
                (header.endsWith(PK_SUFIX) && (header.indexOf(PK_PREFIX) >= 0))) 
                    continue;
            
            inputHeaderArray.add(header);
        }
        
        return inputHeaderArray;
    }
    
    public ArrayList<String> getHierarchyColHeaderArray(ArrayList<String> inputHeaderArray) {
        ArrayList<String> hierarchyColHeaderArray = new ArrayList<String>();
        hierarchyColHeaderArray.add("Category");
        HashSet<String> inputHeaderSet = new HashSet<String>(inputHeaderArray);
        
        // The chain must be contiguous and stops at the first missing SubCategory_n. Example:
        // headers {Category, SubCategory_1, SubCategory_2, Color} give size 4, so i runs 1 to 3.
        // The result is [Category, SubCategory_1, SubCategory_2], and SubCategory_3 is missing so
        // the loop breaks. "Category" is always first, even when no such header exists.
        for (int i = 1 ; i < inputHeaderSet.size() ; i++) {
            String header = "SubCategory_" + i;
            if (inputHeaderSet.contains(header))
                hierarchyColHeaderArray.add(header);
            else
                break;
        }
        
        return hierarchyColHeaderArray;
    }
    
 
    /**
     * Walks up from node to rootNode, following only the first parent returned at each level. It
     * logs a record error when a level has no parent, or when the top item found is not in
     * inputMainItemIdSet. Errors always report the starting item and node, not the level where the
     * walk stopped.
     */
    private void logUnpublishedItem(Long itemId, PubRepLinkrelNode rootNode, PubRepLinkrelNode node, 
                                    HashSet<Long> inputMainItemIdSet, CsvWriter  recordCsvLogWriter, Bsession bsession) throws Exception {
        if (itemId == null)
            return;
        
        MasterRepositoryObject repository = rdf_.getLinkedRepositoryObj(node.getLinkToUse(), true, bsession);
        CustomRepositoryItem item = rdf_.getItem(itemId, repository, false, bsession);
        PubRepLinkrelNode curNode = node;
        CustomRepositoryItem curItem = item;
        ArrayList<CustomRepositoryItem> parentItems = new ArrayList<CustomRepositoryItem>();
        
        while (curNode != null) {
            if (curNode == rootNode) {
                if (!inputMainItemIdSet.contains(curItem.getItemId()))
                    writeRecordError(item, parentItems, node, null, null, false, "Item's root is not in the input file or saved set.", recordCsvLogWriter, bsession);
               return;
            }
            
            CustomRepositoryItemList parentItemList = rlf_.getLinkedParentItemList(curItem, curNode.getLinkToUse(), 
                                      (BuserPreference)null, false, (List)null,  false, (SearchCriteria)null, (SortCriteria)null, false, 1, 2, bsession);
            if ((parentItemList == null) || (parentItemList.getItems() == null) || (parentItemList.getItems().size() <= 0)) {
                writeRecordError(item, parentItems, node, null, null, false, "Item has no parent in link " + curNode.getLinkToUse().getName()+".", recordCsvLogWriter, bsession);
                return;
            }
            
            curItem = (CustomRepositoryItem) parentItemList.getItems().get(0);
            // Inserting at index 0 keeps parentItems ordered from the top ancestor down to the
            // direct parent.
            parentItems.add(0, curItem);
            curNode = curNode.getParentNode();
        }
    }
    
    /**
     * Writes one CSV row in a fixed column order: saved set names, repository name, item id, item
     * keys, parent keys, taxonomy key, hierarchy headers, Y/N included flag, message. Does nothing
     * when the writer is null. A null item leaves the repository name and id blank.
     */
    public void writeRecordError(CustomRepositoryItem item, List<CustomRepositoryItem> parentItemList, PubRepLinkrelNode pubRepLinkrelNode,
            String taxonomyKey, String hierarchyColHeaderStr, boolean recordIncluded,  String errmsg, CsvWriter  recordCsvLogWriter, 
            Bsession bsession) throws Exception {
        
        if (recordCsvLogWriter == null)
            return;
        
        String savedSetNames = null;
        
        if (pubRepLinkrelNode != null)  {
            savedSetNames = pubRepLinkrelNode.getSavedSetNames();
            // Saved set names are cached on the node so the list is joined only once. A null list
            // caches "". A non-null but empty list leaves the value null, so it is rebuilt on each
            // call.
            if (savedSetNames == null) {
                if (pubRepLinkrelNode.getSavedSetList() != null)  {
                    Iterator<BsavedSet> iter = pubRepLinkrelNode.getSavedSetListAsSavedSet().iterator();
                    while (iter.hasNext()) {
                        BsavedSet savedSet = iter.next();
                        if (savedSetNames == null)
                            savedSetNames = savedSet.getName();
                        else
                            savedSetNames += (","  + savedSet.getName());
                    }
                }
                else
                    savedSetNames = "";
                
                pubRepLinkrelNode.setSavedSetNames(savedSetNames);
            }
        }
        else
            savedSetNames = "";
        
        ArrayList<String> outputList = new ArrayList<String>();
        outputList.add(savedSetNames);
        
        if (item == null) {
            outputList.add("");
            outputList.add("");
        }
        else {
            MasterRepositoryObject repoObj = DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(), item.getRepositoryId(), bsession);
            if (repoObj!= null)
                outputList.add(repoObj.getMasterRepository().getName());
            else
                outputList.add("");
            
            outputList.add(item.getItemId().toString());
        }
        
        outputList.add(getItemPkString(item, bsession));
        
        if ((parentItemList == null) || (parentItemList.size() == 0)) {
            outputList.add("");
        }
        else {
            Iterator<CustomRepositoryItem> parentIter = parentItemList.iterator();
            String parentPkString = "";
            while (parentIter.hasNext()) {
                CustomRepositoryItem parentItem = parentIter.next();
                // Each parent's keys are wrapped in braces, top ancestor first. Example:
                // "{[A],[7]}{[B]}".
                parentPkString += "{" + getItemPkString(parentItem, bsession) + "}";
            }
            outputList.add(parentPkString);
        }
        
        outputList.add(taxonomyKey);
        outputList.add(hierarchyColHeaderStr);
        if (recordIncluded) 
            outputList.add("Y");
        else
            outputList.add("N");
        
        outputList.add(errmsg);
        String[] outputArray = new String[outputList.size()];
        outputList.toArray(outputArray);
        recordCsvLogWriter.writeRecord(outputArray);
    }
    
    /**
     * Joins the item's primary key values as bracketed, comma-separated parts. Example: values A
     * and 7 give "[A],[7]". Returns "" when the list is null or empty.
     */
    public String getItemPkString(CustomRepositoryItem item, Bsession bsession) {
        String pkString = "";
        List<String> pkValueList = rdf_.getPkValueList(item, bsession);
        if (pkValueList == null)
            return pkString;
            
        Iterator<String> iter = pkValueList.iterator();
        while (iter.hasNext()) {
            String value = iter.next();
            if (pkString.length() != 0)
                pkString += ",";
            pkString += ("["+value+"]");
        }
        
        return pkString;
    }
    
    /**
     * Picks the repository and link a node publishes through, matching the user's repository type.
     * A type of null or 0 means no preference, so the repositories and link in the map are used as
     * they are. Throws when a needed counterpart repository or link cannot be found.
     */
    private void setStagingProductionInNode(PubRepLinkrelNode node, Long userRepoTypeInd, 
                          PubDamInfo damInfo, Bsession bsession, PrintWriter  logFileWriter) throws Exception {
        if ((node == null) || (node.getPubCmRepLinkrel() == null)) {
            return;
        }
        
        BlinkRelationship stageLink = node.getPubCmRepLinkrel().getBlinkRelationship();
            
        if ((userRepoTypeInd == null) || (userRepoTypeInd.intValue() == 0)) {
            userRepoTypeInd = null;
        }
        
        Long stagingInd = node.getLinkedRepoInMap().getMasterRepository().getStagingProductionInd();
        // The node's repository is kept when it has no type (null or 0), there is no user type, or
        // its type already equals the user type. Otherwise the else branch swaps in the user's
        // counterpart.
        if ((stagingInd == null) || (stagingInd.intValue() == 0) || (userRepoTypeInd == null) || 
                (stagingInd.intValue() == userRepoTypeInd.intValue()))  {
            node.setLinkedRepo(node.getLinkedRepoInMap());
            MasterRepositoryObject linkFromRepo = rdf_.getLinkedRepositoryObj(stageLink, node.isRepoIsParent(), bsession);
            Long linkFromStagingInd = null;
            if (linkFromRepo != null)
                linkFromStagingInd = linkFromRepo.getMasterRepository().getStagingProductionInd();

            // The link-from side is checked on its own. The stage link is only reused when both
            // ends fit the user type; otherwise a link between the fitting repositories is looked
            // up.
            if ((linkFromStagingInd == null)  || (linkFromStagingInd.intValue() == 0) || (userRepoTypeInd == null) || 
                (linkFromStagingInd.intValue() == userRepoTypeInd.longValue())) { 
                BlinkRelationship lr = null;
                if ((node.getPubCmRepLinkrel() != null) && (node.getPubCmRepLinkrel().getBlinkRelationship() != null))
                    lr = rlf_.getLinkRelationship(node.getPubCmRepLinkrel().getBlinkRelationship().getLinkRelationshipId(), true, bsession);
                node.setLinkToUse(lr);
            }
            else {
                MasterRepositoryObject userLinkFromRepo = null;
                if (linkFromRepo != null)
                    userLinkFromRepo = this.getUserRepo(linkFromRepo.getMasterRepository(), userRepoTypeInd, bsession);
                
                MasterRepositoryObject childRepoToUse = null;
                MasterRepositoryObject parentRepoToUse = null;
                if (node.isRepoIsParent()) {
                    parentRepoToUse = node.getLinkedRepo();
                    childRepoToUse = userLinkFromRepo;
                }
                else {
                    childRepoToUse = node.getLinkedRepo();
                    parentRepoToUse = userLinkFromRepo;
                }
                BlinkRelationship prodLink = getLinkToUse(parentRepoToUse, childRepoToUse, stageLink, bsession);
                if (prodLink == null) {
                    String repoTypeStr = getStagingProductionIndStr(userRepoTypeInd);
                    
                    throw new Exception(repoTypeStr + " link relationship not found for link " + stageLink.getName());
                }
                else {
                    node.setLinkToUse(prodLink);
                    writeLog(logFileWriter, "Use link '" + node.getLinkToUse().getName() + "'(" + stageLink.getName() + ")");
                }
            }
        }
        else {
            // The whole link must be rebuilt here: both ends are swapped to the user's
            // counterparts before searching for a matching link.
            MasterDetailObject linkedRepo = getUserRepo(node.getLinkedRepoInMap().getMasterRepository(), userRepoTypeInd, bsession);
           
            if (linkedRepo == null) {
                throw new Exception("Can not find " + getStagingProductionIndStr(userRepoTypeInd) + " repository for repository " + node.getLinkedRepoInMap().getMasterRepository().getName());
            }
            else {
                node.setLinkedRepo(linkedRepo);
                writeLog(logFileWriter, "Use data in repository '" + linkedRepo.getMasterRepository().getName() + "'(" + node.getLinkedRepoInMap().getMasterRepository().getName() + ")");
                
                MasterRepositoryObject  childRepoToUse = null;
                MasterRepositoryObject  parentRepoToUse = null;
                if (stageLink == null) {
                    node.setLinkToUse(null);
                }
                else {
                    if (node.isRepoIsParent()) {
                        BmasterRepository childRepo = getChildRepo(stageLink);
                        if (childRepo == null) {
                            throw new Exception("Can not find child repository in link " + stageLink.getName());
                        }
                        else {
                            parentRepoToUse = linkedRepo;
                            childRepoToUse = getUserRepo(childRepo, userRepoTypeInd, bsession);
                            if (childRepoToUse == null) {
                                throw new Exception("Can not find " + getStagingProductionIndStr(userRepoTypeInd) + " repository for repository " + childRepo.getName() + " (which is a child repository in link " + stageLink.getName() + ")");
                            }
                        }
                    }
                    else {
                        MasterRepositoryObject parentRepoObject = rf_.getMasterRepository(stageLink.getBmasterRepository().getRepositoryId(), bsession);
                        if (parentRepoObject == null) {
                            throw new Exception("Can not find parent repository in link " + stageLink.getName());
                        }
                        else {
                            childRepoToUse = linkedRepo;
                            parentRepoToUse = getUserRepo(parentRepoObject.getMasterRepository(), userRepoTypeInd, bsession);
                            if (parentRepoToUse == null) {
                                throw new Exception("Can not find " + getStagingProductionIndStr(userRepoTypeInd) + " repository for repository " + parentRepoObject.getMasterRepository().getName() + " (which is a parent repository in link " + stageLink.getName() + ")");
                            }
                        }
                    }
                    
                    BlinkRelationship prodLink = getLinkToUse(parentRepoToUse, childRepoToUse, stageLink, bsession);
                    if (prodLink == null) {
                        String repoTypeStr = getStagingProductionIndStr(userRepoTypeInd);
                        throw new Exception(repoTypeStr + " link relationship not found for link " + stageLink.getName());
                    }
                    else {
                        node.setLinkToUse(prodLink);
                        writeLog(logFileWriter, "Use link '" + node.getLinkToUse().getName() + "'(" + stageLink.getName() + ")");
                    }
                }
            }
        }
        
        if (node.getLinkedRepo() != null) {
            BmasterRepository repo = node.getLinkedRepo().getMasterRepository();
            // For a repository of type 2, the name written into the DAM link is taken from its
            // partner repository. When there is no partner, or it cannot be loaded, the
            // repository's own name is used below.
            if ((repo.getStagingProductionInd() != null) && (repo.getStagingProductionInd().intValue() == 2)) {
                Long stagingRepoId = repo.getStagingProdPartnerRepoId();
                
                if (stagingRepoId != null) {
                    try {
                        MasterRepositoryObject stagingRepo = rf_.getMasterRepository(stagingRepoId, bsession);
                        if (stagingRepo != null) {
                            node.setRepoNameInDamLink(stagingRepo.getMasterRepository().getName());
                        }
                    }
                    catch (Throwable ex){
                        throw new Exception("Error fetch staging repository with id " + stagingRepoId + " for production repository " + repo.getName(), ex);
                    }

                }
            }
               
              if ((node.getRepoNameInDamLink() == null) || (node.getRepoNameInDamLink().length() == 0)) {
                  node.setRepoNameInDamLink(repo.getName());
              }

              // Map the DAM link column name of each primary key position to its format attribute
              HashMap<String, BformatAttr> fmtAttrSetJoinToDamLink = new HashMap<String, BformatAttr>();
              // Only primary key positions 1 to 5 are mapped; other positions are ignored. When
              // damInfo is null the node still gets an empty map.
              if (damInfo != null) {
                  Iterator<Long> iter = node.getLinkedRepo().getPkFormatAttrMap().keySet().iterator();
                  while (iter.hasNext()) {
                      Long seq = iter.next();
                      switch (seq.intValue()) {
                          case 1:
                              fmtAttrSetJoinToDamLink.put(damInfo.getDamLinkAttrFNamePk1(), (BformatAttr) node.getLinkedRepo().getPkFormatAttrMap().get(seq));
                              break;
                          case 2:
                              fmtAttrSetJoinToDamLink.put(damInfo.getDamLinkAttrFNamePk2(), (BformatAttr) node.getLinkedRepo().getPkFormatAttrMap().get(seq));
                              break;
                          case 3:
                              fmtAttrSetJoinToDamLink.put(damInfo.getDamLinkAttrFNamePk3(), (BformatAttr) node.getLinkedRepo().getPkFormatAttrMap().get(seq));
                              break;
                          case 4:
                              fmtAttrSetJoinToDamLink.put(damInfo.getDamLinkAttrFNamePk4(), (BformatAttr) node.getLinkedRepo().getPkFormatAttrMap().get(seq));
                              break;
                          case 5:
                              fmtAttrSetJoinToDamLink.put(damInfo.getDamLinkAttrFNamePk5(), (BformatAttr) node.getLinkedRepo().getPkFormatAttrMap().get(seq));
                              break;
                          default:
                              break;
                      }
                  }
              }
              node.setFmtAttrSetJoinToDamLink(fmtAttrSetJoinToDamLink);
        }
        
     }
    

}
