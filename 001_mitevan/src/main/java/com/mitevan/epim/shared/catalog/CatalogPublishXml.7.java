package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.publish.CustomPublishAction;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class CatalogPublishXml {

	protected static EPIMLogger logger = logManager
			.getLogger("com.mitevan.epim.io");
	protected static PubUtil pubUtil = new PubUtil();
	protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();
	private Bsession bsession;
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;
	private HashSet<String> outputImageSet = new HashSet<String>();
 //to check if output zip contains image with same value(this can happen when same image file is referenced by different items)
	private HashSet<String> outputImagePathSet = new HashSet<String>();
//	for output to xml & csv result
	private PubOutput pubOutput=null;
	private PrintWriter logFileWriter = null;
	private String outputValueForNull = " ";
	private boolean jobAborted = false;
	
	
	/**
	 * Writes one item's image elements and caption elements into the item's own XML level, and
	 * copies each matched image file toward the zip directory. It returns with no output when the
	 * link relation has no info entry or the node has no image-context attributes.
	 */
	private void outputImageInSameLevel(PubRepLinkrelNode node, PublishJobSettingObj jobSettingObj,
							CustomRepositoryItem item, String fullPathDirToZip, HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, boolean isBatchJob)
								throws Exception{
		
		String shortName = node.getPubCmRepLinkrel().getShortName();
		logger.log(Level.INFO,"get image for "+shortName);
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		if (repLinkrelInfoObj == null)
			return;
		
		if (node.getPubXmlAttrImageContextHash() == null ||
				node.getPubXmlAttrImageContextHash().size() == 0)
			return;

		
		// The link info is narrowed to this single item, so the image lookup below returns images
		// for this item only.
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		itemList.add(item);
		itemInfo.setLinkedItemList(itemList);
		//invoke pubUtil.getImageInfoForLink to get custom imageInfo
		pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, jobSettingObj, false, 
				publicationDeatilItemIdSet, bsession);
		
		if(shortName.equals("this")){
			shortName=node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if(shortName==null||shortName.length()==0)
				shortName="this";
		}
		
		// One pass per image context. The caption set is reset for each context, so a caption
		// priority is written at most once per context, even across several image types and
		// attributes.
		Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
		while (imageContextIter.hasNext()) {
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = node.getPubXmlAttrImageContextTypeHash().get(imageContext);
			HashMap<String, BpubXmlAttr> imageCaptionHash = node.getPubXmlAttrImageContextCaptionHash().get(imageContext);
			HashSet<String> doneCaptionSet = new HashSet<String>();
			
			List<PubImageObj> imageList = null;
			if (itemInfo != null && itemInfo.getImageInfo() != null)
				imageList = itemInfo.getImageInfo().get(imageContext);
			if (imageList == null || imageList.size() == 0){
				logger.log(Level.INFO,"imageContext '"+imageContext+"' has no images");
			}
			logger.log(Level.INFO,"imageContext '"+imageContext+" imageList size = "+(imageList == null ? 0 : imageList.size()));
			Iterator<String> imageTypeIter = imageTypeHash.keySet().iterator();
			while (imageTypeIter.hasNext()) {
				String imageType = imageTypeIter.next();
				String imageFile = "";
				String fileName = "";
				// consider if image is matched to any xml attr, if not, output empty tag.
				// consider all possible xml attrs in same imageContext & imageType
				ArrayList<BpubXmlAttr> xmlAttrList = imageTypeHash.get(imageType);
				Iterator<BpubXmlAttr> xmlAttrIter = xmlAttrList.iterator();
				while (xmlAttrIter.hasNext()) {
					BpubXmlAttr xmlAttr = xmlAttrIter.next();
					// With no images, only attributes that carry a priority get an empty
					// placeholder, and only when the spec asks for null values.
					if(imageList == null 
							|| imageList.size() == 0){
						if(jobSettingObj.getPubSpecObj().isOutputNullAttrValue()&&
								xmlAttr.getImageContextPriority()!=null){
							outputEmptyImageInSameLevel(xmlAttr,imageContext,imageType,imageCaptionHash,outputBuf,isBatchJob);
						} 
					}else {
						PubImageObj pubImageObj = null;
						boolean imageFound = false;
						Iterator<PubImageObj> iter = imageList.iterator();
						while (iter.hasNext()) {
							pubImageObj = iter.next();
							// Null images and images without a file name are skipped before any
							// output or copy happens.
							boolean hasImage = true;
							if(pubImageObj == null||
									pubImageObj.getFileName() == null||
									pubImageObj.getFileName().length() == 0){
								hasImage = false;
								continue;
							}
							String filePathName = "";
							String imageInputFilePath = null;
							String imageOutputFilePath = null;
							PubDamInfo damInfo = jobSettingObj.getDamInfo();		
							if(hasImage){
								// An attribute without a priority matches every image. An
								// attribute with a priority matches only images whose priority
								// string is equal to it.
								if(xmlAttr.getImageContextPriority() == null
									||xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority())){
									imageFound = true;
								} else
									continue; 
								String imageTypeExt = null;
								if (damInfo != null
										&& damInfo.getImageTypeHash() != null
										&& damInfo.getImageTypeHash().get(imageType) != null) {
									HashMap<String, String> pathHash = damInfo.getImageTypeHash().get(imageType);
									imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
									imageOutputFilePath = pathHash.get("outputRelativeFilePath");
									imageTypeExt = pathHash.get("type");
								}
								fileName = pubImageObj.getFileName();
								// The DAM type replaces the extension. For example, with type
								// "jpg", "shoe.png" becomes "shoe.jpg" and "shoe" becomes
								// "shoe.jpg".
								if (imageTypeExt != null && imageTypeExt.length() != 0) {
									int dotPos = fileName.lastIndexOf(".");
									// a file name without extension gets the extension appended
									fileName = (dotPos >= 0 ? fileName.substring(0, dotPos) : fileName) + "." + imageTypeExt;
								}
								filePathName = fileName;
								// set image relative path to zip file
								if (fileName != null && imageOutputFilePath != null) {
									// A missing trailing separator is added as a backslash, so
									// "img" plus "a.jpg" gives "img\a.jpg".
									if (!imageOutputFilePath.endsWith("\\")
											&& !imageOutputFilePath.endsWith("/"))
										imageOutputFilePath += "\\";
									// image relative path
									filePathName = imageOutputFilePath + fileName;
								}
								// output <file>
								String eleTag = "file";
								// imageFile is not reset between images of the same attribute, so
								// once one file is matched it stays non-empty. It only gates the
								// output below. The written element uses filePathName.
								imageFile += "<" + eleTag + " type=\"" + imageType + "\">";
								// if no image, output no value
								imageFile += (fileName == null || fileName.length() == 0 ? outputValueForNull
												: StringUtils.forXML(filePathName));
								imageFile += "</" + eleTag + ">";
							}
							if((imageFile.length()!=0)||(jobSettingObj.getPubSpecObj().isOutputNullAttrValue())){
								// output <imageTag> & @imageCaptionTag
								String eleTag = xmlAttr.getColumnAlias();
								if (eleTag == null || eleTag.length() == 0) {
									// The default tag joins context, type and priority. For
									// example, "web", "main" and "1" give "web_main_Image1", which
									// is then prefixed with the short name.
									eleTag = (pubImageObj.getContext() == null ? "" : pubImageObj.getContext() + "_")
											+ imageType
											+ "_Image"
											+ (pubImageObj.getPriority() == null ? "": pubImageObj.getPriority());
									eleTag = addShortNameToTag(eleTag,xmlAttr);
								}
								eleTag = XMLUtils.getValidTagName(eleTag);
								pubXmlUtil.writeItemXml(
										"<" + eleTag + ">" + StringUtils.forXML(filePathName) + "</" + eleTag + ">",
										pubOutput, outputBuf, isBatchJob);
								// caption
								if (imageCaptionHash != null
										&& imageCaptionHash.size() != 0) {
									// A caption is looked up by the image priority first. The
									// entry keyed "-100" is used when no entry exists for that
									// priority.
									BpubXmlAttr captionXmlAttr = imageCaptionHash
											.get(pubImageObj.getPriority());
									if (captionXmlAttr == null)
										captionXmlAttr = imageCaptionHash.get("-100");
									if (captionXmlAttr != null
											&& !doneCaptionSet.contains(pubImageObj
													.getPriority())) {
										eleTag = captionXmlAttr.getColumnAlias();
										if (eleTag == null || eleTag.length() == 0) {
											eleTag = (pubImageObj.getContext() == null ? ""
													: pubImageObj.getContext())
													+ "_image_"
													+ "Caption_"
													+ (pubImageObj.getPriority() == null ? "": pubImageObj.getPriority());
											eleTag = addShortNameToTag(eleTag,captionXmlAttr);
										}
										// for @imageCaption
										String caption = (pubImageObj.getCaption() == null || pubImageObj.getCaption().length() == 0 ? outputValueForNull
												: pubImageObj.getCaption());
										eleTag = XMLUtils.getValidTagName(eleTag);
										pubXmlUtil.writeItemXml("<" + eleTag + ">" + StringUtils.forXML(caption)
												+ "</" + eleTag + ">", pubOutput,
												outputBuf, isBatchJob);
										doneCaptionSet.add(pubImageObj
												.getPriority());
									}
								}
							}
							// if image found, copy image file
							if(hasImage){
								// Both the DAM link item and the DAM master item are recorded for
								// the publication. Without DAM info, the repository id and name
								// are passed as null.
								pubUtil.storePublicationDetail(jobSettingObj.getPublication(), 
										damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId(),
										damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName(),
										pubImageObj.getDamLinkItemId(), publicationDeatilItemIdSet, null, null, bsession);
								
								pubUtil.storePublicationDetail(jobSettingObj.getPublication(), 
										damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId(),
										damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName(),
										pubImageObj.getDamMasterItemId(), publicationDeatilItemIdSet, null, null, bsession);

								// A failed copy is only written to the job log, and publishing
								// continues. The two image sets live on the instance, so duplicate
								// checks span every item in the job.
								try {
									pubUtil.copyImageFile(jobSettingObj.getPubSpecObj(),
											imageInputFilePath, imageOutputFilePath,
											imageType, fileName, fullPathDirToZip,outputImageSet, outputImagePathSet);
								} catch (Exception ex) {
									pubUtil.writeLog(logFileWriter, ex.getMessage());
								}								
							}
						}
						//pubImageObj is null or no image matched xmlAttr image
						if(jobSettingObj.getPubSpecObj().isOutputNullAttrValue()
								&&!imageFound){
							outputEmptyImageInSameLevel(xmlAttr,imageContext,imageType,imageCaptionHash,outputBuf,isBatchJob);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes an empty image element, plus an empty caption element when captions are configured.
	 * The caption lookup calls toString on the attribute's priority, so that priority must be
	 * non-null when the caption hash has entries.
	 */
	private void outputEmptyImageInSameLevel(BpubXmlAttr xmlAttr, String imageContext, String imageType,
			HashMap<String, BpubXmlAttr> imageCaptionHash,StringBuffer outputBuf, boolean isBatchJob) throws Exception{
		// output <imageTag> & @imageCaptionTag
		String eleTag = xmlAttr.getColumnAlias();
		if (eleTag == null || eleTag.length() == 0) {
			// With no alias, "web", "main" and priority 1 give "web_main_Image1". The caption
			// below would be "web_image_Caption_1".
			eleTag = imageContext
					+ "_"
					+ imageType
					+ "_Image"
					+ xmlAttr.getImageContextPriority();
			eleTag = addShortNameToTag(eleTag,xmlAttr);
		}
		eleTag = XMLUtils.getValidTagName(eleTag);
		pubXmlUtil.writeItemXml(
				"<" + eleTag + ">"
				+ "</" + eleTag + ">",
				pubOutput, outputBuf, isBatchJob);
		// caption
		if (imageCaptionHash != null
				&& imageCaptionHash.size() != 0) {
			BpubXmlAttr captionXmlAttr = imageCaptionHash
					.get(xmlAttr.getImageContextPriority().toString());
			if (captionXmlAttr == null)
				captionXmlAttr = imageCaptionHash.get("-100");
			if (captionXmlAttr != null) {
				eleTag = captionXmlAttr.getColumnAlias();
				if (eleTag == null || eleTag.length() == 0) {
					eleTag = imageContext
							+ "_image_"
							+ "Caption_"
							+ xmlAttr.getImageContextPriority();
					eleTag = addShortNameToTag(eleTag,xmlAttr);
				}
				// for @imageCaption
				eleTag = XMLUtils.getValidTagName(eleTag);
				pubXmlUtil.writeItemXml("<" + eleTag + ">"
						+ "</" + eleTag + ">",
						pubOutput, outputBuf, isBatchJob);
			}
		}
	}
	
	/**
	 * Returns the tag unchanged when the tag, attribute or context is null. Otherwise it prefixes
	 * the tag with the link relation's short name when the attribute belongs to one, or else with
	 * the context map's short name.
	 */
	private static String addShortNameToTag(String eleTag, BpubXmlAttr xmlAttr){
		if(eleTag==null||
				xmlAttr==null)
			return eleTag;
		BpubContext pubContext = xmlAttr.getBpubContextMapRep().getBpubContext();
		if(pubContext==null)
			return eleTag;
		String shortName = null;
		//to consider in table xmlAttr should not be under node
		if(xmlAttr.getBpubCmRepLinkrel()!=null){
			shortName = xmlAttr.getBpubCmRepLinkrel().getShortName();
		}
		else{
			shortName = xmlAttr.getBpubContextMapRep().getShortName();
		}
		eleTag = pubUtil.getPrefixedColumnName(shortName, eleTag, pubContext);
		return eleTag;
	}

	/**
	 * Does nothing when the context has no callout class. The callout receives the in-memory
	 * buffer when output is buffered, and otherwise the data writer.
	 */
	private void doCustomCallout(PubSpecObj pubSpecObj, BpubContext pubContext, BjobHistory publishHistoryVO) throws Exception{
		if (pubContext.getCustomCalloutClass() == null)
			return;
		pubUtil.writeLog(logFileWriter, "Call custome callout "
				+ pubContext.getCustomCalloutClass());
		CustomPublishAction customAction = PubUtil
				.getCustomCalloutClassInstance(pubSpecObj, pubContext,
						publishHistoryVO, logFileWriter);
		if (customAction != null) {
			try {
				if(pubOutput.getOutputBuf()!=null)
					customAction.processPublishedData(pubOutput.getOutputBuf());
				else
					customAction.processPublishedData(pubOutput.getDataWriter());
			} catch (Exception ex) {
				// Only the message of the original exception is carried into the new one.
				throw new Exception("customAction.processPublishedData failed:"+ex.getMessage());
			}
		}
	}
	
	
	public boolean isJobAborted() {	return jobAborted; }

	protected void setJobAborted(boolean jobAborted) { this.jobAborted = jobAborted;	}

	/**
	 * Merges code set paths into one tree and prints it inside the print hierarchy element.
	 * Returns without writing anything when there are no paths.
	 */
	private void outputPrintHierarchyFromSavedSet(HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash,
							int maxCodeLevel, boolean printNullTag) throws Exception {
		if (attrValueCodeSetHash == null || attrValueCodeSetHash.size() == 0)
			return;

		HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> codeSetHash = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();

		HashSet<String> idPathSet = new HashSet<String>();
		Iterator<ArrayList<BcodeSetDetail>> iter = attrValueCodeSetHash.values().iterator();
		while (iter.hasNext()) {
			ArrayList<BcodeSetDetail> codeSetDetailList = iter.next();
			String idPath = "";
			HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> treeHash = codeSetHash;
			// Index 0 is the top level, and each later entry becomes a child of the one before it.
			// Entries that are equal under the code set detail's equals and hashCode share one
			// node, so common prefixes merge.
			for (int i = 0; i < codeSetDetailList.size(); i++) {
				BcodeSetDetail codeDetail = codeSetDetailList.get(i);
				@SuppressWarnings("unchecked")
				HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>> child = 
				(HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>) treeHash.get(codeDetail);
				if (child == null) {
					child = new HashMap<BcodeSetDetail, HashMap<BcodeSetDetail, ?>>();
					treeHash.put(codeDetail, child);
				}
				idPath += ("C" + codeDetail.getCodeSetDetailId());
				treeHash = child;
			}
			idPathSet.add(idPath);
		}
		pubXmlUtil.writeXml("<" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);
		printCodeSetTree(codeSetHash, null, 0, maxCodeLevel, printNullTag, codeSetHash, null);		 
		pubXmlUtil.writeXml("</" + EPIMConstants.XML_TAG_PRINT_HIERARCHY + ">", pubOutput);
		// Flushed only after the closing tag is written.
		pubXmlUtil.flushXml(pubOutput);
	}
	
	
	
	
}
