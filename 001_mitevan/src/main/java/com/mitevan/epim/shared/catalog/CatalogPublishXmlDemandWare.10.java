package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

public class CatalogPublishXmlDemandWare {
  
	
	protected static EPIMLogger logger = logManager
	    .getLogger("com.mitevan.epim.io");
	
	protected static PubUtil pubUtil = new PubUtil();
  
  	private Bsession bsession;
	
	/**
	 * Keyed by link short name, and read by both image walks to find the published item info for a
	 * node's link.
	 */
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap();
	private HashSet<String> outputImageSet = new HashSet();
	private HashSet<String> outputImagePathSet = new HashSet();
	private PrintWriter logFileWriter = null;

	/**
	 * Name of the DAM link attribute whose value can set the variant attribute of root-node
	 * images. It is used only when non-empty.
	 */
	private String variantAttrFNameInDamLink = null;
	
	/**
	 * Keyed by product number, and used to emit a product's images once and to route its Document
	 * images.
	 */
	HashMap<String, VariantObj> variantObjHash = new HashMap();
	
	
	/**
	 * Custom node type value that marks a product node.
	 */
	private int LINK_REPO_PRODUCT = 5;
	
	/**
	 * isAccessory is fixed to false, so this always returns the main item, or null for null link
	 * info.
	 */
	private static PubItemInfoObj getItemInfo(PubRepLinkrelInfoObj repLinkrelInfoObj) {
		boolean isAccessory = false;
		PubItemInfoObj itemInfo = null;

		if (repLinkrelInfoObj == null) {
			return null;
		}

		if (isAccessory)
			itemInfo = repLinkrelInfoObj.getAccessoryItem();
		else
			itemInfo = repLinkrelInfoObj.getMainItem();
		return itemInfo;
	}
	
	
	/**
	 * Gate in front of outputImage. A product node needs a product element with a non-empty id and
	 * number, and its VariantObj must not be marked processed yet. Any node needs at least one
	 * image context attribute, and links with subtype code "0" or "2" are left out.
	 */
	private void outputImageData(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext, CustomRepositoryItem item,
			PubDamInfo damInfo , String fullPathDirToZip, Bpublication publication, HashSet<Long> publicationDeatilItemIdSet, 
			ProductElement prodElem, LinkedHashMap<String, HashMap<String, String>> variantValueHashForSKU) throws Exception {
		BlinkRelationship linkRelationship = node.getLinkToUse();

		if (node.getCustomeNodeType() == LINK_REPO_PRODUCT) { // product
			if (prodElem == null 
					|| prodElem.getProductId() == null || prodElem.getProductId().length() == 0
					|| prodElem.getProductNo() == null || prodElem.getProductNo().length() == 0) {
				return;
			}
						
			// VariantObj entries are keyed by product number. A product with no entry is always
			// let through.
			VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
			
			if (varObj != null && 
					varObj.isProductBeenProcessed()) { // allow to process once
				return;
			}					
		}

		// Without image context attributes there is nothing to output.
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
			return;
		}

		// skip the images of links with subtype code 0 or 2
		if ((linkRelationship != null)
				&& ((String.valueOf("0").equals(linkRelationship.getSubTypeCode())) || (String.valueOf("2")
						.equals(linkRelationship.getSubTypeCode())))) {
			return;
		}

		outputImage(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, publicationDeatilItemIdSet, prodElem, variantValueHashForSKU);
	}

	private void outputImage(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext, CustomRepositoryItem item,
			Bpublication publication, PubDamInfo damInfo , String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, 
			ProductElement prodElem, LinkedHashMap<String, HashMap<String, String>> variantValueHashForSKU) throws Exception {
		// The spec decides the loop order. Lower level walks images before types. Same level walks
		// types before images and routes Document images separately.
		if (pubSpecObj.isImageInLowerLevel()) {
			outputImageInLowerLevel(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, publicationDeatilItemIdSet, prodElem, variantValueHashForSKU);
		} else {
			outputImageInSameLevel(node, pubSpecObj, pubContext, item, publication, damInfo, fullPathDirToZip, publicationDeatilItemIdSet, prodElem, variantValueHashForSKU);
		}
	}

	/**
	 * Walks image contexts, then images, then image types, then XML attributes. One image can
	 * therefore be emitted once for every matching attribute of every type.
	 */
	private void outputImageInLowerLevel(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext, CustomRepositoryItem item,
			Bpublication publication, PubDamInfo damInfo , String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, 
			ProductElement prodElem, LinkedHashMap<String, HashMap<String, String>> variantValueHashForSKU) throws Exception {
		List<PubImageObj> imageList = null;
		String shortName = node.getPubCmRepLinkrel().getShortName();

		logger.log(Level.INFO, "get image for " + shortName);

		// Link info is keyed by the link's short name. With no entry nothing was published for
		// this link, so there are no images.
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);

		if (repLinkrelInfoObj == null) {
			return;
		}

		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
			return;
		} else {
			// ===============================================================
			// save this item in the list of items so that when image info is
			// obtained it can be linked to more than one item for a link
			// ===============================================================
			ArrayList<CustomRepositoryItem> itemList = new ArrayList();
			itemList.add(item);
			itemInfo.setLinkedItemList(itemList);

			// ===========================================================================
			// get info for image
			// ===========================================================================
			pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, pubSpecObj, pubContext, publication, damInfo, false,
					publicationDeatilItemIdSet, bsession);
		}

		if (shortName.equals("this")) {
			shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if (shortName == null || shortName.length() == 0) {
				shortName = "this";
			}
		}

		boolean doneRoot = false;

		// ===========================================================================
		// for each imageContext
		// ===========================================================================
		Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();

		while (imageContextIter.hasNext()) {
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node.getPubXmlAttrImageContextTypeHash().get(
					imageContext);

			// ===============================================================
			// get the list of the images that were available for this
			// imageContext
			// ===============================================================
			imageList = null;

			if (itemInfo != null) {
				if (itemInfo.getImageInfo() != null) {
					imageList = itemInfo.getImageInfo().get(imageContext);
				}
			}

			// A context is skipped, with a log entry, when there is no item info, no image info or
			// an empty list.
			if (imageList == null || imageList.size() == 0) {
				logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
				continue;
			}

			logger.log(Level.INFO, "imageContext '" + imageContext + "' has " + imageList.size() + " images");
			logger.log(Level.INFO, "imageList size = " + imageList.size());

			// ===========================================================
			// for each image in the list
			// ===========================================================
			Iterator<PubImageObj> iter = imageList.iterator();
			while (iter.hasNext()) {
				PubImageObj pubImageObj = iter.next();
				// Images without a file name are skipped, since there is nothing to name or copy.
				if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) {
					continue;
				}

				if (!doneRoot) {
					doneRoot = true;
				}

				// ===========================================================
				// for each type of image that we are looking for
				// ===========================================================
				Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
				while (imageTypeIter.hasNext()) {
					String imageType = imageTypeIter.next();
					ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);

					// ===========================================================
					// for each destination we are doing this link to an
					// image (note: imageType may be output many times in
					// a metadata
					// file name if the style definition has many the same
					// imageType
					// specified for this imageContext)
					// ===========================================================
					Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
					while (xmlAttrIter.hasNext()) {
						BpubXmlAttr xmlAttr = xmlAttrIter.next();

						// An attribute that names a priority takes only images whose priority
						// string equals its string form, so the comparison is textual, not
						// numeric.
						if (xmlAttr.getImageContextPriority() != null
								&& !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())) {
							continue;
						}

						// 999999 is the fallback priority when the image has none or it does not
						// parse as an int, for example "A" gives 999999. Parse errors are
						// swallowed.
						int imagePriority = 999999;

						if (pubImageObj.getPriority() != null) {
							try {
								imagePriority = Integer.parseInt(pubImageObj.getPriority());
							} catch (Exception e) {
							}
						}

						String imageCaption = null;
						if (pubImageObj.getCaption() != null) {
							imageCaption = pubImageObj.getCaption();
						}

						String imageInputFilePath = null;
						String imageOutputFilePath = null;
						String imageTypeExt = null;

						// get file paths and file extension for image
						if (damInfo != null && damInfo.getImageTypeHash() != null && damInfo.getImageTypeHash().get(imageType) != null) {
							HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);

							imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
							imageOutputFilePath = pathHash.get("outputRelativeFilePath");
							imageTypeExt = pathHash.get("type");

						}

						// change the file extension on the image.
						String fileName = pubImageObj.getFileName();

						// Only the text after the last dot is replaced. For type "jpg": "shoe.tif"
						// becomes "shoe.jpg", "a.b.tif" becomes "a.b.jpg", and "shoe" becomes
						// "shoe.jpg".
						if (imageTypeExt != null && imageTypeExt.length() != 0) {
							int dotPos = fileName.lastIndexOf(".");
							String baseName = dotPos >= 0 ? fileName.substring(0, dotPos) : fileName;
							fileName = baseName + "." + imageTypeExt;
						}

						String filePathName = fileName;


						// generate relative path to image.
						if (fileName != null && imageOutputFilePath != null) {
							// A backslash is added only when the path ends in neither separator,
							// so "img/small" with "shoe.jpg" gives "img/small\shoe.jpg". Without
							// an output path the bare file name is used.
							if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")) {
								imageOutputFilePath = imageOutputFilePath + "\\";
							}

							filePathName = imageOutputFilePath + fileName;
						}

						// Non-root nodes always get GLOBAL. Root nodes assume prodElem is
						// non-null. A configured DAM link attribute replaces the derived value,
						// and that value may be null if the image lacks the attribute.
						String variantAttr = "GLOBAL";

						if (node.isRootNodeInd()) {
							if (prodElem.isMainItem() && !prodElem.isHasVariants()) {
								variantAttr = "GLOBAL"; // none variant product
							} 
							else if (prodElem.isMainItem()) {
								variantAttr = "VARIANT_ALL"; // variant product
							} 
							else {
								variantAttr = "GLOBAL"; // children
							}
							if (variantAttrFNameInDamLink != null && variantAttrFNameInDamLink.length() > 0 && pubImageObj.getAddtionalDamLinkAttr() != null) {
								variantAttr = pubImageObj.getAddtionalDamLinkAttr().get(variantAttrFNameInDamLink);
							}
						}
				

						// add the image to the xml stream
						if (filePathName != null && filePathName.length() > 0) {
							prodElem.setImages(imageType, imageContext, imageCaption, imagePriority, filePathName, variantAttr, variantValueHashForSKU);		
						}

						// add the image to the xml stream
						if (filePathName != null && filePathName.length() > 0) {
							prodElem.setImages(imageType, imageContext, imageCaption, imagePriority, filePathName, variantAttr, variantValueHashForSKU);		
						}

						// Store the information for the publication
						pubUtil.storePublicationDetail(publication, 
								(damInfo == null) ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(),
								(damInfo == null) ? null : damInfo.getLinkRepo().getMasterRepository().getName(),
								pubImageObj.getDamLinkItemId(),
								publicationDeatilItemIdSet, null, null, bsession);

						pubUtil.storePublicationDetail(publication, 
								(damInfo == null) ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
								(damInfo == null) ? null : damInfo.getMasterRepo().getMasterRepository().getName(),
								pubImageObj.getDamMasterItemId(),
								publicationDeatilItemIdSet, null, null, bsession);
						
						// copy the image from the input directory to the
						// zip directory
						try {
							pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType, fileName, fullPathDirToZip,
									outputImageSet, outputImagePathSet);
						} catch (Exception ex) {
							pubUtil.writeLog(logFileWriter, ex.getMessage());
						}
					}
				}
			}
		}
	}

	
	
	
	// =========================================================================
	// like outputImageInLowerLevel, but walks the image types before the
	// images, and Document images of a product go to its variant object
	// =========================================================================
	private void outputImageInSameLevel(PubRepLinkrelNode node, PubSpecObj pubSpecObj, BpubContext pubContext,
			CustomRepositoryItem item, Bpublication publication, PubDamInfo damInfo, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, 
			ProductElement prodElem, LinkedHashMap<String, HashMap<String, String>> variantValueHashForSKU) throws Exception {
		List<PubImageObj> imageList = null;
		String shortName = node.getPubCmRepLinkrel().getShortName();
		PubItemInfoObj itemInfo = null;

		// ===========================================================================
		// grab the published info for this link from the hashtable
		// ===========================================================================
		logger.log(Level.INFO, "get image for " + shortName);

		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		itemInfo = getItemInfo(repLinkrelInfoObj);

		if (repLinkrelInfoObj == null) {
			return;
		}

		// ===========================================================================
		// get the list of images for the specified link
		// ===========================================================================
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0) {
			return;
		} else {
			// ===============================================================
			// save this item in the list of items so that when image info is
			// obtained it can be linked to more than one item for a link
			// ===============================================================
			ArrayList<CustomRepositoryItem> itemList = new ArrayList();
			itemList.add(item);
			itemInfo.setLinkedItemList(itemList);

			// ===========================================================================
			// get info for image
			// ===========================================================================
			pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, pubSpecObj, pubContext, publication, damInfo, false,
					publicationDeatilItemIdSet, bsession);
		}

		if (shortName.equals("this")) {
			shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if (shortName == null || shortName.length() == 0) {
				shortName = "this";
			}
		}

		// ===========================================================================
		// for each imageContext
		// ===========================================================================
		Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();

		while (imageContextIter.hasNext()) {
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node.getPubXmlAttrImageContextTypeHash().get(
					imageContext);

			// ===============================================================
			// get the list of the images that were available for this
			// imageContext
			// ===============================================================
			imageList = null;

			if (itemInfo != null) {
				if (itemInfo.getImageInfo() != null) {
					imageList = itemInfo.getImageInfo().get(imageContext);
				}
			}

			// Unlike the lower-level walk, an empty context is not skipped here. The type and
			// attribute loops still run, and each attribute stops at the empty-list check.
			if (imageList == null || imageList.size() == 0) {
				logger.log(Level.INFO, "imageContext '" + imageContext + "' has no images");
			}

			logger.log(Level.INFO, "imageContext '" + imageContext + " imageList size = "
					+ ((imageList == null ? 0 : imageList.size())));

			// ===========================================================
			// for each type of image that we are looking for
			// ===========================================================
			Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
			while (imageTypeIter.hasNext()) { // imageType
				String imageType = imageTypeIter.next();
				// Both are reset for each image type. fileName then holds the last image handled
				// for that type.
				int imagePriority = 999999;
				String fileName = "";

				ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);

				// ===========================================================
				// for each destination we are doing this link to an
				// image (note: imageType may be output many times in
				// a metadata
				// file name if the style definition has many the same
				// imageType
				// specified for this imageContext)
				// ===========================================================
				Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
				while (xmlAttrIter.hasNext()) { // PubXmlAttrImageContextType
					BpubXmlAttr xmlAttr = xmlAttrIter.next();

					if (imageList == null || imageList.size() == 0) {
						continue;
					}

					PubImageObj pubImageObj = null;
					Iterator<PubImageObj> iter = imageList.iterator();

					while (iter.hasNext()) {
						pubImageObj = iter.next();
						// An image without a file name is neither added, recorded nor copied, but
						// the walk goes on with the next image.
						boolean hasImage = true;

						if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0) {
							hasImage = false;
						}

						String filePathName = "";
						String imageInputFilePath = null;
						String imageOutputFilePath = null;

						if (hasImage) {
							// The priority filter skips the image completely, including the
							// publication detail and the copy below.
							if (xmlAttr.getImageContextPriority() != null
									&& !xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())) {
								continue;
							}

							imagePriority = 999999;

							if (pubImageObj.getPriority() != null) {
								try {
									imagePriority = Integer.parseInt(pubImageObj.getPriority());
								} catch (Exception e) {
								}
							}

							String imageCaption = null;
							if (pubImageObj.getCaption() != null) {
								imageCaption = pubImageObj.getCaption();
							}

							String imageTypeExt = null;

							// get file paths and file extension for image
							if (damInfo != null && damInfo.getImageTypeHash() != null
									&& damInfo.getImageTypeHash().get(imageType) != null) {
								HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);

								imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
								imageOutputFilePath = pathHash.get("outputRelativeFilePath");
								imageTypeExt = pathHash.get("type");
							}

							// change the file extension on the image.
							fileName = pubImageObj.getFileName();

							if (imageTypeExt != null && imageTypeExt.length() != 0) {
								int dotPos = fileName.lastIndexOf(".");
								String baseName = dotPos >= 0 ? fileName.substring(0, dotPos) : fileName;
								fileName = baseName + "." + imageTypeExt;
							}

							filePathName = fileName;

							// generate relative path to image.
							if (fileName != null && imageOutputFilePath != null) {
								if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/")) {
									imageOutputFilePath = imageOutputFilePath + "\\";
								}

								filePathName = imageOutputFilePath + fileName;
							}

							String variantAttr = "GLOBAL";

							// For root nodes the result is VARIANT_ALL for a non-main product
							// element and GLOBAL otherwise. Non-root nodes keep GLOBAL.
							if (node.isRootNodeInd()) {
								if (variantAttrFNameInDamLink != null && variantAttrFNameInDamLink.length() > 0 && pubImageObj.getAddtionalDamLinkAttr() != null) {
									variantAttr = pubImageObj.getAddtionalDamLinkAttr().get(variantAttrFNameInDamLink);
								}


								variantAttr = null;
								if (variantAttr == null) {
									if (prodElem != null && !prodElem.isMainItem()) {
										variantAttr = "VARIANT_ALL"; // children
									} 
									else {
										variantAttr = "GLOBAL"; // variant product and none variant product
									}
								}
							}

							// add the image to the xml stream
							if (filePathName != null && filePathName.length() > 0) {
								// document images of a product go to its variant object
								if (imageContext != null && imageContext.equals("Document")) {
									// Only for product nodes with a non-empty id and number. With
									// no VariantObj, or one already marked processed, the image is
									// not added anywhere.
									if (node.getCustomeNodeType() == LINK_REPO_PRODUCT) { // product
										if (prodElem != null && prodElem.getProductId() != null && prodElem.getProductId().length() > 0 &&
												prodElem.getProductNo() != null && prodElem.getProductNo().length() > 0) {
											
											VariantObj varObj = variantObjHash.get(prodElem.getProductNo());
											if (varObj != null && varObj.getProdElm() != null && 
													!varObj.isProductBeenProcessed()) { // only for not yet processed product
												varObj.getProdElm().setImages(imageType, imageContext, imageCaption, imagePriority, filePathName, variantAttr, variantValueHashForSKU);
											}
										}
									} else if (prodElem != null) {
										prodElem.setImages(imageType, imageContext, imageCaption, imagePriority, filePathName, variantAttr, variantValueHashForSKU);
									}
								} else if (prodElem != null) {
									prodElem.setImages(imageType, imageContext, imageCaption, imagePriority, filePathName, variantAttr, variantValueHashForSKU);
								}
							}
						}

						// Detail records and the copy happen whenever the image has a file name,
						// even if no element received it, for example a Document image of an
						// already processed product.
						if (hasImage) {
							// Store the information for the publication
							pubUtil.storePublicationDetail(publication, 
									(damInfo == null) ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(),
											(damInfo == null) ? null : damInfo.getLinkRepo().getMasterRepository().getName(),
													pubImageObj.getDamLinkItemId(),
													publicationDeatilItemIdSet, null, null, bsession);

							pubUtil.storePublicationDetail(publication, 
									(damInfo == null) ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
											(damInfo == null) ? null : damInfo.getMasterRepo().getMasterRepository().getName(),
													pubImageObj.getDamMasterItemId(),
													publicationDeatilItemIdSet, null, null, bsession);

							// copy the image from the input directory to the
							// zip directory
							try {
								pubUtil.copyImageFile(pubSpecObj, imageInputFilePath, imageOutputFilePath, imageType, fileName,
										fullPathDirToZip, outputImageSet, outputImagePathSet);
							} catch (Exception ex) {
								pubUtil.writeLog(logFileWriter, ex.getMessage());
							}
						}
					}
				}
			}
		}
	}		
		
}
