package com.mitevan.epim.shared.catalog;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

public class CatalogPublishIndesignCsv {
    
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    
    protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
    protected static PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();
    
    protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
    protected static PubUtil pubUtil = new PubUtil();
    
    // keyed by publication element type
    protected HashMap<String, LinkedHashMap<String, PubOutputDataObj>> outputValueHash = new HashMap<String, LinkedHashMap<String, PubOutputDataObj>>();
    
    /**
     * Receives the per-record error rows written while processing accessory items.
     */
    private CsvWriter recordCsvLogWriter = null;
    
    private Bsession bsession;
    
    /**
     * When true, header names go through getValidIndesignColumnName before output.
     */
    private boolean replaceSpaceInColumnName = false;
    
    /**
     * Emits the rows for the accessory items of one linkrel node. For each accessory link it
     * groups the accessory items by their linked item and fills in item data for each accessory
     * item and its ancestors. It then writes a row at a leaf or recurses into the children.
     */
    private void processAccessoryItem(CustomRepositoryItem nodeLinkItem, PublishJobSettingObj jobSettingObj, List<CustomRepositoryItem> parentItemList, 
            PubRepLinkrelNode node, String taxonomyKey, BpubContextMapping pubContextMapping, ArrayList<String> inputDataArray, ArrayList<ArrayList<String>> printHierarchyArray,
            HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId, String nodeValue, String fullPathDirToZip, String publishFileName, Long userRepoTypeInd, 
            BjobHistory publishHistoryVO, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
            throws CatalogException, Exception
    {
        // Nothing to do when the node has no accessory links or the main item has no linked item.
        if ((node.getAccessoryLinkNodeList() == null) || (node.getAccessoryLinkNodeList().size() == 0)) {
            return;
        }
        
        // The hash must hold an entry for this node's short name. Its main item's linked list
        // supplies the item whose accessories are read.
        PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(node.getPubCmRepLinkrel().getShortName());
        if ((repLinkrelInfoObj.getMainItem().getLinkedItemList() == null) || (repLinkrelInfoObj.getMainItem().getLinkedItemList().size() == 0)) {
            return;
        }
        
        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        BpubContext pubContext = jobSettingObj.getPubContext();
        
        // The parameter is overwritten here: accessories are always read from the first linked
        // item of the main item, whatever item the caller passed in.
        nodeLinkItem = (CustomRepositoryItem)repLinkrelInfoObj.getMainItem().getLinkedItemList().get(0); 
        
        Iterator<PubRepLinkrelNode> accLinkIter = node.getAccessoryLinkNodeList().iterator();
        while (accLinkIter.hasNext()) {
            PubRepLinkrelNode accLinkNode = accLinkIter.next();
            BpubCmRepLinkrel accessoryLinkrel = accLinkNode.getPubCmRepLinkrel();
            
            // only get accessory item from the main item
            repLinkrelInfoObj = repLinkRelInfoHash.get(accessoryLinkrel.getShortName());
            PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, true);
            
            if (itemInfo == null) {
                continue;
            }
            
            HashMap<CustomRepositoryItem, ArrayList<CustomRepositoryItem>> accItemMap = pubUtil.getAccessoryItemMap(nodeLinkItem, accLinkNode, jobSettingObj, bsession);
            if (accItemMap != null) {
                
                Iterator<CustomRepositoryItem> iter = accItemMap.keySet().iterator();
                while (iter.hasNext()) {
                    CustomRepositoryItem accLinkItem = iter.next();
                    List<CustomRepositoryItem> accLinkItemList = new ArrayList<CustomRepositoryItem>();
                    accLinkItemList.add(accLinkItem);
                    // Point the accessory link's item info at just this one key item, so the image
                    // lookup and the item data set up below refer to it alone.
                    itemInfo.setLinkedItemList(accLinkItemList);
                    pubUtil.getImageInfoForLink(repLinkrelInfoObj, accLinkNode, jobSettingObj, true, publicationDeatilItemIdSet, bsession);
                    
                    List<CustomRepositoryItem> accItemList = accItemMap.get(accLinkItem);
                    Iterator<CustomRepositoryItem> accIter = accItemList.iterator();
                    while (accIter.hasNext()) {
                        CustomRepositoryItem accItem = accIter.next();
                        
                        // set up item data 
                        pubUtil.setupItemDataForLinkrelInfo(accItem, node, jobSettingObj, repLinkRelInfoHash, true, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false, bsession);
                        
                        PubRepLinkrelNode parentPubRepLinkrelNode = node.getParentNode();
                        BlinkRelationship linkRelationship = node.getLinkToUse();
                        CustomRepositoryItem parentItem = accItem;
                        
                        // Walks up from the accessory item through the node's ancestors and fills
                        // in item data at each level. Each ancestor is paired with the link of the
                        // level below it, and only the first parent found at a level is followed.
                        // The walk ends at the root, at a level with no link, or when no parent is
                        // returned. Parents are only taken when the pending-as-of date is null, so
                        // when that date is set the walk ends after one step.
                        while ((parentPubRepLinkrelNode != null) && (parentItem != null) && (linkRelationship != null)) {
                            CustomRepositoryItemList linkItemList = rlf_.getLinkedParentItemList(parentItem, linkRelationship, null, false, null, null, null, pubSpecObj.getPendingAsOfDate(), false, bsession);
                            
                            if ((pubSpecObj.getPendingAsOfDate() == null) && (linkItemList != null) && (linkItemList.getItems() != null) && (linkItemList.getItems().size() != 0)) {
                                // apply pending value
                                pendingRequestFacade.applyPendingValueToItemList(linkItemList.getItemsCustomRepostoryItemList(), jobSettingObj.getPendingRequestJobObjSetId(), bsession);
                                parentItem = (CustomRepositoryItem) linkItemList.getItems().get(0);
                                // set up item data 
                                pubUtil.setupItemDataForLinkrelInfo(parentItem, parentPubRepLinkrelNode, jobSettingObj, repLinkRelInfoHash, true, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, false, bsession);
                            }
                            else {
                                parentItem = null;
                            }
                            
                            // Read the link before stepping up. The current ancestor's link is
                            // what leads to the next ancestor, so swapping these two lines would
                            // pair each level with the wrong link.
                            linkRelationship = parentPubRepLinkrelNode.getLinkToUse();
                            parentPubRepLinkrelNode = parentPubRepLinkrelNode.getParentNode(); 
                        }
                        
                        // output data
                        if (node.getChildNode() == null) {
                            StringBuffer errMsgBuf = new StringBuffer();
                            getOutputValue(pubSpecObj, pubContextMapping, true, errMsgBuf, repLinkRelInfoHash);
                            OutputRecordData(jobSettingObj, inputDataArray, printHierarchyArray, pubContextMapping, true, publicationDeatilItemIdSet, fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
                            if (errMsgBuf.length() != 0) {
                                 pubUtil.writeRecordError(accItem, null, node, taxonomyKey, null, true, errMsgBuf.toString(), recordCsvLogWriter, bsession);
                            }
                            continue;
                        }
                        
                        
                        // For a node that is not a leaf, descend into the child items with the
                        // accessory flag set.
                        processChildItem(accItem, true, jobSettingObj, parentItemList, node, node.getPubCmRepLinkrel().getShortName(), null, taxonomyKey, pubContextMapping, inputDataArray, printHierarchyArray, publicationDeatilItemIdSet, codeSetDetailId, nodeValue, fullPathDirToZip, publishFileName, userRepoTypeInd, publishHistoryVO, repLinkRelInfoHash);
                    }
                }
            }
            
            // Reset the accessory link's item info, which lives in the shared repLinkRelInfoHash,
            // so its items, hashes and images do not carry over into later records.
            itemInfo.setLinkedItemList(null);
            itemInfo.setLinkedItemListHash(null);
            itemInfo.setExtItemHash(null);
            itemInfo.setImageInfo(null);
        }
        
    } // end of processAccessoryItem
    

    /**
     * Builds the CSV header, and the list order is the column order. For type code 0,
     * Template_Style and the user input columns come first. Then come element types 1, 2, 7, 5, 3,
     * 9, 8, 6, 4 and 10, the images, types 14, 16 and 11, the ID columns, types 12 and 13, and the
     * vertical group pair. The sort and mapping columns are inserted between these. Moving a block
     * changes the file layout.
     */
    private ArrayList<String> getOutputHeaderLine(PublishJobSettingObj jobSettingObj, ArrayList<String> inputHeaderArray, BjobHistory publishHistoryVO, BformatAttr taxonomyNodeAttr, HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash) 
    throws Exception {
        
        ArrayList<String> outputList = new ArrayList<String>();
        
        BpubContext pubContext = jobSettingObj.getPubContext();
        PubSpecObj  pubSpecObj = jobSettingObj.getPubSpecObj();
        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        PubDamInfo damInfo = jobSettingObj.getDamInfo();
        
        if (pubContext.getTypeCode() == 0) {
            
            // add style column
            outputList.add("Template_Style");
            
            // setup user input columns
            if (inputHeaderArray != null) {
                outputList.addAll(inputHeaderArray);            }

        }
        
        // output element type 1 columns
        LinkedHashMap<String, PubOutputDataObj> eleHash = outputValueHash.get(String.valueOf(1));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // The sort columns sit between element groups: Product_Sort_PIM after type 1,
        // Item_Sort_PIM after type 7.
        if (pubContext.getTypeCode() == 0) {
            outputList.add("Product_Sort_PIM");
        }
        
        // output element type 2 columns
        eleHash = outputValueHash.get(String.valueOf(2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output element type 7 columns
        eleHash = outputValueHash.get(String.valueOf(7));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        if (pubContext.getTypeCode() == 0) {
            outputList.add("Item_Sort_PIM");            
        }
        
        // output variable table
        eleHash = outputValueHash.get(String.valueOf(5));
        if (eleHash != null) {
            logger.log(Level.INFO, "There are " + eleHash.size() + " variable table elements.");
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                
                // For type code 0, the table-like types (5, 3, 6 and 4) become a name/value pair,
                // e.g. "Specs" gives "Specs_Name" and "Specs_Value". Other contexts keep one
                // column.
                if (pubContext.getTypeCode() == 0) {
                    outputList.add(colName + "_Name");
                    outputList.add(colName + "_Value");
                }
                else {
                    outputList.add(colName);
                }
            }
        }
        
        // output item fixed table
        eleHash = outputValueHash.get(String.valueOf(3));
        if (eleHash != null) {
            logger.log(Level.INFO, "There are " + eleHash.size() + " fixed table elements.");
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                
                if (pubContext.getTypeCode() == 0) {                
                    outputList.add(colName + "_Name");
                    outputList.add(colName + "_Value");
                }
                else {
                    outputList.add(colName);
                }           
            }
        }
        
        // output element type 9 columns
        eleHash = outputValueHash.get(String.valueOf(9));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output element type 8 columns
        eleHash = outputValueHash.get(String.valueOf(8));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output element type 6 columns
        eleHash = outputValueHash.get(String.valueOf(6));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                
                if (pubContext.getTypeCode() == 0) {
                    outputList.add(colName + "_Name");
                    outputList.add(colName + "_Value");
                }
                else {
                    outputList.add(colName);
                }
            }
        }
        
        // output element type 4 columns
        eleHash = outputValueHash.get(String.valueOf(4));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                
                if (pubContext.getTypeCode() == 0) {
                    outputList.add(colName + "_Name");
                    outputList.add(colName + "_Value");
                }
                else {
                    outputList.add(colName);
                }
            }
        }
        
        // output element type 10 columns
        eleHash = outputValueHash.get(String.valueOf(10));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output image attributes
        List<String> outputImageOrder = jobSetting.getOutputImageOrder(publishHistoryVO.getBjob().getJobId());
        if (outputImageOrder != null) {
            Iterator<String> iter = outputImageOrder.iterator();
            while (iter.hasNext()) {
                String shortName = (String) iter.next();
                PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
                if (repLinkrelInfoObj == null) {
                    continue;
                }
                
                // A null image max count means zero, so this link adds no image, caption or DAM
                // columns.
                int imageMax = 0; 
                if (repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getImageMaxCount() != null) {
                    imageMax = repLinkrelInfoObj.getLinkrelNode().getPubCmRepLinkrel().getImageMaxCount();
                }
                
                Iterator<String> imageContextIter = pubSpecObj.getImageContextHash().keySet().iterator();
                while (imageContextIter.hasNext()) {
                    String imageContext = imageContextIter.next();
                    
                    // Columns repeat for each image context and each index from 1 to imageMax.
                    // Example: context "Web", short name "this", max 2, one non-empty image type
                    // and no DAM info give "Web_Image_1", "Web_Image_Caption_1", "Web_Image_2",
                    // "Web_Image_Caption_2".
                    for (int i=0; i < imageMax; i++) {
                        int ind = i + 1;
                        
                        Iterator<String> typeIter = pubSpecObj.getImageTypeSet().iterator();
                        while (typeIter.hasNext()) {
                            String imageType = typeIter.next();
                            // for context only
                            String colName = imageContext;
                            // The underscore is added only for a non-empty image type, and the
                            // type name itself is not part of the column name.
                            if ((imageType != null) && (imageType.length() != 0)) {
                                colName += "_";
                            }
                            
                            if (shortName.equals("this")) {
                                colName += "Image_" + ind;
                            }
                            else {
                                // For a link whose subtype code is "0", no image suffix is added,
                                // so the column holds only the context prefix. No caption column
                                // is added below for such a link.
                                if (!"0".equals(repLinkrelInfoObj.getLinkrelNode().getLinkToUse().getSubTypeCode())) {
                                    colName += "Image_" + shortName + "_" + ind ;
                                }
                            }
                            // end of for context only
                            
                            outputList.add(colName);
                        }
                        
                        // add image caption column
                        if (shortName.equals("this")) {
                            outputList.add(imageContext + "_" + "Image_" + "Caption_" + ind);
                        }
                        else {
                            if (!"0".equals(repLinkrelInfoObj.getLinkrelNode().getLinkToUse().getSubTypeCode())) {
                                outputList.add(imageContext + "_" + "Image_" + shortName + "_" + "Caption_" + ind);
                            }
                        }
                        
                        // Without DAM info or attribute names, only the DAM columns for this index
                        // are skipped, and the loop goes on with the next index.
                        if ((damInfo == null) || (damInfo.getDamLinkPubAttrNameList() == null)) {
                            continue;
                        }
                        
                        // add dam link attribute for the context ("Context_Image_DamLink1_1")
                        Iterator<String> linkIter = damInfo.getDamLinkPubAttrNameList().iterator();
                        while (linkIter.hasNext()) {
                            String attrName = linkIter.next();
                            
                            // Example for linked short name "Acc" and attribute "DamLink1" at
                            // index 1 in context "Web": "Web_Image_Acc_DamLink1_1".
                            if (shortName.equals("this")) {
                                outputList.add(imageContext + "_" + "Image_" + attrName + "_" + ind);
                            }
                            else {
                                outputList.add(imageContext + "_" + "Image_" + shortName + "_" + attrName  + "_" + ind);
                            }
                        }
                        // end of dam link attribute
                        
                    } // end of for (int i=0; i < imageMax; i++) {
                    
                } // end of while (imageContextIter.hasNext()) {
                
            } // end of while (iter.hasNext()) {
            
        } // end of if (outputImageOrder != null) {
        
        // output element type 14 columns
        eleHash = outputValueHash.get(String.valueOf(14));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output element type 16 columns
        eleHash = outputValueHash.get(String.valueOf(16));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output icon columns
        eleHash = outputValueHash.get(String.valueOf(11));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                
                // if design has icon, add multiple columns
                PubOutputDataObj outputDataObj = (PubOutputDataObj) eleHash.get(colName);
                BdesignElement designElement = outputDataObj.getDesignElement();
                
                int maxIconCount = 0; 
                if ((designElement != null) && (designElement.getMaxIconCount() != null)) {
                    maxIconCount = designElement.getMaxIconCount();
                }
                
                // A design icon max count of n gives n numbered columns, e.g. 3 gives "Icon_1",
                // "Icon_2", "Icon_3". A null or zero count gives a single column.
                if (maxIconCount != 0) {
                    for (int i=1; i <= maxIconCount; i++) {
                        outputList.add(colName + "_" + i);
                    }
                }
                else {
                    outputList.add(colName);
                }
            }
        }
        
        
        // add item accessory sort column for indesign template context
        if (pubContext.getTypeCode() == 0) {
            outputList.add("Item_Accessory_Sort");
        }
        
        if (rootNode != null) {
            
            // add column main item id column
            String prefix = env.getMessageByLocale("publish.output.mainId.columnName.prefix", bsession); 
            // A missing or blank localized prefix falls back to plain "ID_PIM".
            if ((prefix == null) || (prefix.trim().length() == 0)) {
                outputList.add("ID_PIM");
            }
            else {
                outputList.add(prefix + "_" + "ID_PIM");            
            }
            
            // One ID column for each node below the root, plus a "Main_" column for the leaf.
            // Example chain Fam then Sku: "Fam_ID_PIM", "Sku_ID_PIM", "Main_Sku_ID_PIM".
            PubRepLinkrelNode node = rootNode.getChildNode();
            while (node != null) {                
                // add linkrel logical id column
                outputList.add(node.getPubCmRepLinkrel().getShortName() + "_" + "ID_PIM");
                
                
                if (node.getChildNode() == null) {
                    // add leaf node (Main) logical id column
                    outputList.add("Main_" + node.getPubCmRepLinkrel().getShortName() + "_" + "ID_PIM");
                }
                
                node = node.getChildNode();
            }
        }
        
        // output element type 12 columns
        eleHash = outputValueHash.get(String.valueOf(12));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output element type 13 columns
        eleHash = outputValueHash.get(String.valueOf(13));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String colName = iter.next();
                outputList.add(colName);
            }
        }
        
        // output taxonomy node value
        // add Mapping Node value to Template context only
        if (pubContext.getTypeCode() == 0) {
            outputList.add("Mapping_Node_Value");
        }
        
        // output Vertical Group columns
        eleHash = outputValueHash.get(String.valueOf(15));
        // Any number of type 15 elements yields exactly two columns, named from configuration with
        // the shown defaults.
        if ((eleHash != null) && (eleHash.size() != 0)) {
            String colName = env.getConfig("publish.output.vertical.group.name", "Vertical Group Name");
            String colValue = env.getConfig("publish.output.vertical.group.value", "Vertical Group Value");
            
            outputList.add(colName);
            outputList.add(colValue);
        }       

        ArrayList<String> validColumnNameList = new ArrayList<String>();
        Iterator<String> iter = outputList.iterator();
        while (iter.hasNext()) {
            String name = iter.next();
          
            // Names go through getValidIndesignColumnName only when the flag is set; otherwise
            // they are written as built.
            if (replaceSpaceInColumnName) {
                // replace space with underscore
                String nameNew = getValidIndesignColumnName(name);
                validColumnNameList.add(nameNew);
            }
            else {
                validColumnNameList.add(name); 
            }
        }
        
        return validColumnNameList;
    } // end of getOutputHeaderLine
    
   
   
    
    /**
     * Calls cleanData on every output object but removes no entries, so the column keys used by
     * the header stay in place between records.
     */
    private void clearOutputRecordHash() {
        
        Iterator<LinkedHashMap<String, PubOutputDataObj>> iter = outputValueHash.values().iterator();
        while (iter.hasNext()) {
            LinkedHashMap<String, PubOutputDataObj> valueHash = (LinkedHashMap<String, PubOutputDataObj>) iter.next();
            if (valueHash != null) {
                Iterator<PubOutputDataObj> dataIter = valueHash.values().iterator();
                while (dataIter.hasNext()) {
                    PubOutputDataObj outputDataObj = (PubOutputDataObj) dataIter.next();
                    outputDataObj.cleanData();
                }
            }
        }
    }
    
} // end of class CatalogPublishIndesignCsv
