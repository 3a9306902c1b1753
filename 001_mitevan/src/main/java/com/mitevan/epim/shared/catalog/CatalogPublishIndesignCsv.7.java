package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * Builds the rows of the CSV published for InDesign. The output values, the image sets and the log
 * writer are per instance; the logger, the job settings and the PubUtil helper are static and
 * shared by all instances.
 */
public class CatalogPublishIndesignCsv {

    protected static EPIMLogger logger = logManager
            .getLogger("com.mitevan.epim.io");
    protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
    protected static PubUtil pubUtil = new PubUtil();

    private Bsession bsession;
    /**
     * Output values keyed by design element type code, then by element name.
     */
    protected HashMap<String, LinkedHashMap<String, PubOutputDataObj>> outputValueHash = new HashMap<String, LinkedHashMap<String, PubOutputDataObj>>();
    /** Images already written to the output. */
    private HashSet<String> outputImageSet = new HashSet<String>();
    private HashSet<String> outputImagePathSet = new HashSet<String>();
    private PrintWriter logFileWriter = null;

    /**
     * Gets the output record data line.
     * 
     * @param jobSettingObj
     *            the job setting obj
     * @param inputDataArray
     *            the input data array
     * @param pubContextMapping
     *            the pub context mapping
     * @param isAccessory
     *            the is accessory
     * @param publicationDeatilItemIdSet
     *            the publication deatil item id set
     * @param fullPathDirToZip
     *            the full path dir to zip
     * @param userRepoTypeInd
     *            the user repo type ind
     * @param publishHistoryVO
     *            the publish history vo
     * @param repLinkRelInfoHash
     *            the rep link rel info hash
     * @return the output record data line
     * @throws CatalogException
     *             the catalog exception
     * @throws Exception
     *             the exception
     */
    private ArrayList<String> getOutputRecordDataLine(
            PublishJobSettingObj jobSettingObj,
            ArrayList<String> inputDataArray,
            BpubContextMapping pubContextMapping, boolean isAccessory,
            HashSet<Long> publicationDeatilItemIdSet, String fullPathDirToZip,
            Long userRepoTypeInd, BjobHistory publishHistoryVO,
            HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash)
            throws CatalogException, Exception {
        logger.log(Level.INFO, "Enter");
        // Builds one CSV row. Columns follow a fixed order of element type codes: 1, 2, 7, 5, 3,
        // 9, 8, 6, 4, 10, then images, 14, 16, 11, item ids, 12 and 13. When the context type code
        // is 0 the row also gets the input data, two sequence numbers, display-name columns, an
        // accessory flag and the code set value. Missing values still take a cell (null or ""), so
        // later columns keep their position.
        ArrayList<String> outputList = new ArrayList<String>();

        PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
        PubRepLinkrelNode rootNode = jobSettingObj.getRootNode();
        BpubContext pubContext = jobSettingObj.getPubContext();
        PubDamInfo damInfo = jobSettingObj.getDamInfo();

        // Type code 0 rows start with a copy of every input value, in order.
        if (pubContext.getTypeCode().intValue() == 0) {
            for (int i = 0; i < inputDataArray.size(); i++) {
                outputList.add(inputDataArray.get(i));
            }
        }

        LinkedHashMap<String, PubOutputDataObj> eleHash = outputValueHash
                .get(String.valueOf(1));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    // Accessory rows keep these main-item columns but leave them null.
                    if (isAccessory) {
                        outputList.add(null);
                    } else
                        outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }
        // Sequence number of the root node's first linked item
        if (pubContext.getTypeCode().intValue() == 0) {
            if (rootNode != null) {
                PubRepLinkrelInfoObj repLinkrelInfoObj = (PubRepLinkrelInfoObj) repLinkRelInfoHash
                        .get(rootNode.getPubCmRepLinkrel().getShortName());
                List<CustomRepositoryItem> itemList = null;
                PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj,
                        isAccessory);
                if (itemInfo != null)
                    itemList = itemInfo.getLinkedItemList();
                // Only the first linked item's sequence number is used. With no item, no item info
                // or no root node the cell is "".
                if (itemList != null && itemList.size() != 0) {
                    CustomRepositoryItem item = (CustomRepositoryItem) itemList.get(0);
                    outputList.add(item.getSequenceNum());
                } else {
                    outputList.add("");
                }
            } else {
                outputList.add("");
            }
        }
        eleHash = outputValueHash.get(String.valueOf(2));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    if (isAccessory) {
                        outputList.add(null);
                    } else
                        outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }
        eleHash = outputValueHash.get(String.valueOf(7));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    if (isAccessory) {
                        outputList.add(null);
                    } else
                        outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }
        // Sequence number of the deepest node's first linked item
        if (pubContext.getTypeCode().intValue() == 0) {
            if (rootNode != null) {
                PubRepLinkrelNode childNode = rootNode;
                // Follows getChildNode until it returns null, which gives the last node in the
                // chain.
                while (childNode.getChildNode() != null)
                    childNode = childNode.getChildNode();

                PubRepLinkrelInfoObj repLinkrelInfoObj = (PubRepLinkrelInfoObj) repLinkRelInfoHash
                        .get(childNode.getPubCmRepLinkrel().getShortName());
                List<CustomRepositoryItem> itemList = null;
                PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj,
                        isAccessory);
                if (itemInfo != null)
                    itemList = itemInfo.getLinkedItemList();
                if (itemList != null && itemList.size() != 0) {
                    CustomRepositoryItem item = (CustomRepositoryItem) itemList.get(0);
                    outputList.add(item.getSequenceNum());
                } else {
                    outputList.add("");
                }
            } else {
                outputList.add("");
            }
        }
        eleHash = outputValueHash.get(String.valueOf(5));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    // For type 0 each element takes two columns, the display name and then the
                    // value. Otherwise it takes only the value. Accessory rows leave both null.
                    if (isAccessory) {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList.add(null);
                        outputList.add(null);
                    } else {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList.add(mappingDetail.getElementDisplayName());
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    }
                } else {
                    if (pubContext.getTypeCode().intValue() == 0)
                        outputList.add(null);
                    outputList.add(null);
                }
            }
        }

        eleHash = outputValueHash.get(String.valueOf(3));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    // Same layout as type 5: display name and value for type 0 contexts, filled
                    // only on main-item rows.
                    if (isAccessory) {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList.add(null);
                        outputList.add(null);
                    } else {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList
                                    .add(outputDataObj == null ? null
                                            : outputDataObj.getMappingDetail()
                                                    .getElementDisplayName());
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    }
                } else {
                    if (pubContext.getTypeCode().intValue() == 0) {
                        outputList.add(null);
                    }
                    outputList.add(null);
                }
            }
        }
        eleHash = outputValueHash.get(String.valueOf(9));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    if (isAccessory) {
                        outputList.add(null);
                    } else
                        outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }
        eleHash = outputValueHash.get(String.valueOf(8));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    // The reverse of types 1, 2 and 7: the value is filled only on accessory rows,
                    // and main-item rows get null.
                    if (isAccessory) {
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    } else
                        outputList.add(null);
                } else {
                    if (pubContext.getTypeCode().intValue() == 0) {
                        outputList.add(null);
                    }
                    outputList.add(null);
                }

            }
        }
        eleHash = outputValueHash.get(String.valueOf(6));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    // Display name (type 0 only) and value, filled only on accessory rows.
                    if (isAccessory) {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList
                                    .add(outputDataObj == null ? null
                                            : outputDataObj.getMappingDetail()
                                                    .getElementDisplayName());
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    } else {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList.add(null);
                        outputList.add(null);
                    }
                } else {
                    if (pubContext.getTypeCode().intValue() == 0) {
                        outputList.add(null);
                    }
                    outputList.add(null);
                }

            }
        }
        eleHash = outputValueHash.get(String.valueOf(4));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    // Same as type 6: the display name and value appear only on accessory rows.
                    if (isAccessory) {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList
                                    .add(outputDataObj == null ? null
                                            : outputDataObj.getMappingDetail()
                                                    .getElementDisplayName());
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    } else {
                        if (pubContext.getTypeCode().intValue() == 0)
                            outputList.add(null);
                        outputList.add(null);
                    }
                } else {
                    if (pubContext.getTypeCode().intValue() == 0) {
                        outputList.add(null);
                    }
                    outputList.add(null);
                }

            }
        }
        eleHash = outputValueHash.get(String.valueOf(10));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail mappingDetail = null;
                if (outputDataObj != null) {
                    mappingDetail = outputDataObj.getMappingDetail();
                }
                if (mappingDetail != null) {
                    // Filled only on accessory rows; always a single column.
                    if (isAccessory) {
                        outputList.add(outputDataObj == null ? null
                                : outputDataObj.getEleValue());
                    } else
                        outputList.add(null);
                } else {
                    outputList.add(null);
                }

            }
        }

        // Image columns, in the order configured for the job
        List<String> outputImageOrder = jobSetting.getOutputImageOrder(publishHistoryVO.getBjob().getJobId());
        // With no configured image order for the job, the row gets no image columns.
        if (outputImageOrder != null) {
            Iterator<String> iter = outputImageOrder.iterator();
            while (iter.hasNext()) {
                String shortName = iter.next();
                logger.log(Level.INFO, "get image for " + shortName);
                PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
                PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, isAccessory);
                int imageMax = pubUtil.getImageMax(repLinkrelInfoObj);
                // A zero imageMax adds no columns at all for this link relation.
                if (imageMax != 0) {
                    Iterator<String> imageContextIter = pubSpecObj.getImageContextHash().keySet().iterator();
                    while (imageContextIter.hasNext()) {
                        String imageContext = imageContextIter.next();
                        logger.log(Level.INFO, "imageContext '" + imageContext + "' has ");
                        List<PubImageObj> imageList = null;
                        // With no item info, or no images for this context, the list stays null
                        // and the whole context is padded below.
                        if (itemInfo != null && itemInfo.getImageInfo() != null)
                            imageList = (List<PubImageObj>) itemInfo.getImageInfo().get(imageContext);
                        if (imageList != null) {
                            logger.log(Level.INFO, "imageContext '" + imageContext + "' has "
                                    + imageList.size() + " images");
                        } else {
                            logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
                        }
                        int imageCount = 0;
                        if (imageList != null && imageList.size() != 0) {
                            logger.log(Level.INFO, "imageList size = " + imageList.size());
                            // Stops at the smaller of the list size and imageMax, so extra images
                            // are dropped. imageCount is declared outside the loop so the padding
                            // loop below can carry on from where this one stopped.
                            for (imageCount = 0; imageCount < imageList.size() && imageCount < imageMax; imageCount++) {
                                PubImageObj pubImageObj = imageList.get(imageCount);
                                Iterator<String> typeIter = pubSpecObj.getImageTypeSet().iterator();
                                while (typeIter.hasNext()) {
                                    String imageType = typeIter.next();
                                    // An image with no file name gets a null cell for each image
                                    // type. No publication detail is stored and no file is copied
                                    // for it.
                                    if (pubImageObj != null && pubImageObj.getFileName() != null
                                            && pubImageObj.getFileName().length() != 0) {
                                        String imageInputFilePath = null;
                                        String imageOutputFilePath = null;
                                        String imageTypeExt = null;
                                        if (damInfo != null && damInfo.getImageTypeHash() != null
                                                && damInfo.getImageTypeHash().get(imageType) != null) {
                                            HashMap<String, String> pathHash = (HashMap<String, String>) damInfo
                                                    .getImageTypeHash().get(imageType);
                                            imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
                                            imageOutputFilePath = pathHash.get("outputRelativeFilePath");
                                            imageTypeExt = pathHash.get("type");
                                        }
                                        String fileName = pubImageObj.getFileName();
                                        // Use the extension configured for this image type
                                        if (imageTypeExt != null && imageTypeExt.length() != 0) {
                                            // Replaces only the text after the last dot: "a.b.tif"
                                            // with type "jpg" becomes "a.b.jpg". A name with no
                                            // dot keeps the whole name and gets the extension
                                            // appended: "photo" becomes "photo.jpg".
                                            int dotPos = fileName.lastIndexOf(".");
                                            String baseName = dotPos >= 0 ? fileName.substring(0, dotPos) : fileName;
                                            fileName = baseName + "." + imageTypeExt;
                                        }
                                        String filePathName = fileName;
                                        if (imageOutputFilePath != null) {
                                            // Appends a backslash only if the path ends in neither
                                            // separator: "images" plus "photo.jpg" gives
                                            // "images\photo.jpg", while "images/" gives
                                            // "images/photo.jpg". With no configured output path
                                            // the cell holds the bare file name.
                                            if (!imageOutputFilePath.endsWith("\\")
                                                    && !imageOutputFilePath.endsWith("/"))
                                                imageOutputFilePath = imageOutputFilePath + "\\";
                                            filePathName = imageOutputFilePath + fileName;
                                        }
                                        outputList.add(filePathName);
                                        // Records the DAM link item and then the DAM master item
                                        // of the image against the publication. With no DAM info,
                                        // the repository id and name passed are null.
                                        pubUtil.storePublicationDetail(jobSettingObj.getPublication(),
                                                damInfo == null ? null
                                                        : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(),
                                                damInfo == null ? null
                                                        : damInfo.getLinkRepo().getMasterRepository().getName(),
                                                pubImageObj.getDamLinkItemId(), publicationDeatilItemIdSet, null, null,
                                                bsession);
                                        pubUtil.storePublicationDetail(jobSettingObj.getPublication(),
                                                damInfo == null ? null
                                                        : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
                                                damInfo == null ? null
                                                        : damInfo.getMasterRepo().getMasterRepository().getName(),
                                                pubImageObj.getDamMasterItemId(), publicationDeatilItemIdSet, null,
                                                null, bsession);
                                        // A failed copy is only written to the job log. The row
                                        // still holds the path, and the rest of the row is built.
                                        try {
                                            pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath,
                                                    imageType, fileName, fullPathDirToZip, outputImageSet,
                                                    outputImagePathSet);
                                        } catch (Exception ex) {
                                            pubUtil.writeLog(logFileWriter, ex.getMessage());
                                        }
                                    } else {
                                        outputList.add(null);
                                    }
                                }
                                // One caption cell follows the image type cells of each image.
                                if (pubImageObj != null)
                                    outputList.add(pubImageObj.getCaption());
                                // One cell per configured DAM link attribute, in list order, read
                                // from the image's additional attribute map.
                                if (damInfo != null && damInfo.getDamLinkPubAttrFNameList() != null) {
                                    for (String attrName : damInfo.getDamLinkPubAttrFNameList()) {
                                        HashMap<String, String> addtionalDamLinkAttrMap = pubImageObj
                                                .getAddtionalDamLinkAttr();
                                        String value = addtionalDamLinkAttrMap.get(attrName);
                                        outputList.add(value);
                                    }
                                }
                            }
                        }
                        // Blank columns for the remaining image slots
                        for (; imageCount < imageMax; imageCount++) {
                            for (int j = 0; j < pubSpecObj.getImageTypeSet().size(); j++) {
                                outputList.add("");
                            }
                            outputList.add("");
                            if (damInfo != null && damInfo.getDamLinkPubAttrFNameList() != null) {
                                for (String attrName : damInfo.getDamLinkPubAttrFNameList()) {
                                    outputList.add("");
                                }
                            }
                        }
                    }
                }
            }
        }

        // Type 14 values are written the same way for accessory and main-item rows.
        eleHash = outputValueHash.get(String.valueOf(14));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }

        // Each type 16 element always takes one null column, whatever its value.
        eleHash = outputValueHash.get(String.valueOf(16));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                iter.next();
                outputList.add(null);
            }
        }
        // Icons
        eleHash = outputValueHash.get(String.valueOf(11));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();

            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                BpubMappingDetail pubMappingDetail = outputDataObj.getMappingDetail();
                int maxIconCount = 0;
                if (pubMappingDetail != null) {
                    if (pubMappingDetail.getBdesignElement() != null
                            && pubMappingDetail.getBdesignElement().getMaxIconCount() != null)
                        maxIconCount = pubMappingDetail.getBdesignElement()
                                .getMaxIconCount().intValue();

                }
                // A maximum icon count that is unset or 0 is treated as 1, so every icon element
                // takes at least one column.
                if (maxIconCount == 0)
                    maxIconCount = 1;
                int iconCount = 0;
                ArrayList<PubImageObj> iconList = getIconValue(rootNode, outputDataObj,
                        pubContextMapping, jobSettingObj.getPublication(),
                        publicationDeatilItemIdSet, userRepoTypeInd, repLinkRelInfoHash);
                // Icons beyond maxIconCount are dropped. The loop after this one pads with null up
                // to maxIconCount, so each icon element always takes exactly maxIconCount columns.
                for (; iconCount < maxIconCount && iconCount < iconList.size(); iconCount++) {
                    PubImageObj pubImageObj = (PubImageObj) iconList.get(iconCount);
                    outputList.add(pubImageObj.getFileName());
                }
                for (int i = iconCount; i < maxIconCount; i++) {
                    outputList.add(null);
                }
            }
        }
        // Accessory flag
        if (pubContext.getTypeCode().intValue() == 0) {
            if (isAccessory) {
                outputList.add("1");
            } else {
                outputList.add("0");
            }
        }
        // Item ids along the link chain
        if (rootNode != null) {
            // The root's own item id is looked up under the key "this" rather than under the
            // root's short name. The loop below then covers the child nodes only.
            PubRepLinkrelNode childNode = rootNode.getChildNode();
            PubRepLinkrelInfoObj repLinkrelInfoObj = (PubRepLinkrelInfoObj) repLinkRelInfoHash
                    .get("this");
            // Accessory items are used for a node only when that node has accessory link nodes.
            // Otherwise even an accessory row takes the node's main item.
            boolean getAccessory = false;
            if (rootNode.getAccessoryLinkNodeList() != null) {
                if (rootNode.getAccessoryLinkNodeList().size() != 0)
                    getAccessory = isAccessory;
            }
            PubItemInfoObj itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj, getAccessory);
            List<CustomRepositoryItem> itemList = null;
            if (itemInfo != null)
                itemList = itemInfo.getLinkedItemList();
            if (itemList != null && itemList.size() != 0) {
                CustomRepositoryItem item = (CustomRepositoryItem) itemList.get(0);
                outputList.add(item.getItemId().toString());
            } else {
                outputList.add("");
            }
            while (childNode != null) {

                PubRepLinkrelInfoObj repLinkrelInfoObj1 = (PubRepLinkrelInfoObj) repLinkRelInfoHash
                        .get(childNode.getPubCmRepLinkrel().getShortName());

                getAccessory = false;
                if (childNode.getAccessoryLinkNodeList() != null) {
                    if (childNode.getAccessoryLinkNodeList().size() != 0)
                        getAccessory = isAccessory;
                }
                itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj1, getAccessory);
                itemList = null;
                if (itemInfo != null)
                    itemList = itemInfo.getLinkedItemList();
                if (itemList != null && itemList.size() != 0) {
                    CustomRepositoryItem item = (CustomRepositoryItem) itemList.get(0);
                    outputList.add(item.getItemId().toString());
                } else {
                    outputList.add("");
                }
                // For an accessory row, the last node also gets the main item's id
                if (childNode.getChildNode() == null) {
                    if (itemInfo != null && isAccessory) {
                        // If the root has accessory link nodes, the main item comes from the
                        // "this" entry. Otherwise it comes from the last node's non-accessory item
                        // info.
                        if (rootNode.getAccessoryLinkNodeList() != null
                                && rootNode.getAccessoryLinkNodeList().size() != 0) {
                            PubRepLinkrelInfoObj mainLinkrelInfoObj = (PubRepLinkrelInfoObj) repLinkRelInfoHash
                                    .get("this");
                            itemInfo = pubUtil.getItemInfo(mainLinkrelInfoObj, false);
                        } else
                            itemInfo = pubUtil.getItemInfo(repLinkrelInfoObj1, false);

                        itemList = null;
                        if (itemInfo != null)
                            itemList = itemInfo.getLinkedItemList();
                        if (itemList != null && itemList.size() != 0) {
                            CustomRepositoryItem item = (CustomRepositoryItem) itemList
                                    .get(0);
                            outputList.add(item.getItemId().toString());
                        } else {
                            outputList.add(null);
                        }
                    } else
                        outputList.add(null);
                }
                // Advances to the next node; the loop ends after the deepest node.
                childNode = childNode.getChildNode();
            }
        }

        // Types 12 and 13 are written whatever the accessory flag is, after the item id columns.
        eleHash = outputValueHash.get(String.valueOf(12));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }

        eleHash = outputValueHash.get(String.valueOf(13));
        if (eleHash != null) {
            Iterator<String> iter = eleHash.keySet().iterator();
            while (iter.hasNext()) {
                String eleName = iter.next();
                PubOutputDataObj outputDataObj = eleHash.get(eleName);
                if (outputDataObj != null) {
                    outputList.add(outputDataObj.getEleValue());
                } else {
                    outputList.add(null);
                }
            }
        }

        // Type code 0 rows end with the mapping's code set node value.
        if (pubContext.getTypeCode().intValue() == 0) {
            outputList.add(pubContextMapping.getCodeSetNodeValue());
        }

        logger.log(Level.INFO, "Exit");
        return outputList;
    }

}
