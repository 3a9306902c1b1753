package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.StringUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * XML publishing related functions.
 */
public class CatalogPublishXml
{

	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	protected static PubUtil pubUtil = new PubUtil();
	protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();

	private Bsession bsession;

	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null; 
	private HashSet<String> outputImageSet = new HashSet<String>();
	private HashSet<String> outputImagePathSet = new HashSet<String>();
	private PubOutput pubOutput = null;

	private PrintWriter logFileWriter = null;
	
	/**
	 * A single space is written in place of null or empty values.
	 */
	private String outputValueForNull = " ";
	
	
	private void clearOutputRecordHash ()
	{
	}
	
	/**
	 * Returns the main item of the link info, or null when the link info is null.
	 */
	private static PubItemInfoObj getItemInfo(PubRepLinkrelInfoObj repLinkrelInfoObj)
	{
		
		boolean isAccessory = false;
		PubItemInfoObj itemInfo = null;
		if (repLinkrelInfoObj == null)
			return null;
		if (isAccessory)
			itemInfo = repLinkrelInfoObj.getAccessoryItem();
		else
			itemInfo = repLinkrelInfoObj.getMainItem();
		return itemInfo;		
	}

	
	/**
	 * Writes nothing when the node has no image contexts or when its link's sub type carries no
	 * images.
	 */
	private void outputImageData(PubRepLinkrelNode node, 
			PublishJobSettingObj jobSettingObj, 
			CustomRepositoryItem item, String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, 
			boolean isBatchJob) throws Exception
	{
		BlinkRelationship linkRelationship = node.getLinkToUse();

		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0)
			return;

		// links of sub type "0" or "2" carry no images
		if (linkRelationship != null
				&& ("0".equals(linkRelationship.getSubTypeCode()) 
						|| "2".equals(linkRelationship.getSubTypeCode())))
		{
			return;
		}
		outputImage(node, jobSettingObj, item, fullPathDirToZip, 
				publicationDeatilItemIdSet, outputBuf, isBatchJob);

	}

	/**
	 * The publication spec decides whether images are written in a lower level or in the same
	 * level as the item.
	 */
	private void outputImage(PubRepLinkrelNode node, 
			PublishJobSettingObj jobSettingObj, CustomRepositoryItem item, String fullPathDirToZip,
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, 
			boolean isBatchJob) throws Exception
	{
		
		if (jobSettingObj.getPubSpecObj().isImageInLowerLevel())
			outputImageInLowerLevel(node, jobSettingObj, item, fullPathDirToZip,
				publicationDeatilItemIdSet, outputBuf, isBatchJob);
		else		// image in same level
			outputImageInSameLevel(node, jobSettingObj, item, fullPathDirToZip, 
					publicationDeatilItemIdSet, outputBuf, isBatchJob);

	}

	/**
	 * Writes the item's images nested under a "<shortName>image" root, looping over image
	 * contexts, then the images in each context, then the configured image types and their
	 * attributes.
	 */
	private void outputImageInLowerLevel(PubRepLinkrelNode node, PublishJobSettingObj jobSettingObj, 
			CustomRepositoryItem item, String fullPathDirToZip, 
			HashSet<Long> publicationDeatilItemIdSet, StringBuffer outputBuf, 
			boolean isBatchJob) 
			throws Exception
	{
		String shortName = node.getPubCmRepLinkrel().getShortName();
		logger.log(Level.INFO, new StringBuilder("get image for ").append(shortName).toString());
		PubRepLinkrelInfoObj repLinkrelInfoObj = repLinkRelInfoHash.get(shortName);
		PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj);
		//return if no repLinkrelInfoObj
		if (repLinkrelInfoObj == null)
			return;
		//return if no imageContext defined
		if (node.getPubXmlAttrImageContextHash() == null || node.getPubXmlAttrImageContextHash().size() == 0)
			return;
		// The current item becomes the single linked item before the image info for the link is
		// fetched.
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		itemList.add(item);
		itemInfo.setLinkedItemList(itemList);

		
		pubUtil.getImageInfoForLink(repLinkrelInfoObj, node, jobSettingObj, false, publicationDeatilItemIdSet, 
				bsession);

		// "this" is replaced by the context map rep's short name so the root tag names the actual
		// context, falling back to "this" when that name is blank.
		if (shortName.equals("this"))
		{
			shortName = node.getPubCmRepLinkrel().getBpubContextMapRep().getShortName();
			if (shortName == null || shortName.length() == 0)
				shortName = "this";
		}
		
		// For example, a short name "this" whose context map rep is named "sku" gives the root tag
		// "skuimage", and a blank rep name gives "thisimage".
		String imageRootTag = new StringBuilder(shortName).append("image").toString();
		
		//record if imageContext has images
		boolean doneRoot = false;
		
		
		Iterator<String> imageContextIter = node.getPubXmlAttrImageContextTypeHash().keySet().iterator();
		
		while (imageContextIter.hasNext())
		{
			String imageContext = imageContextIter.next();
			HashMap<String, ArrayList<BpubXmlAttr>> imageTypeHash = 
				(HashMap<String, ArrayList<BpubXmlAttr>>) node.getPubXmlAttrImageContextTypeHash().get(imageContext);
			HashMap<String, BpubXmlAttr> imageCaptionHash = 
				(HashMap<String, BpubXmlAttr>) node.getPubXmlAttrImageContextCaptionHash().get(imageContext);
			Set<String> imageCaptionSet = imageCaptionHash.keySet();
			List<PubImageObj> imageList = null;
			
			if (itemInfo != null && itemInfo.getImageInfo() != null)
				imageList = (List<PubImageObj>) itemInfo.getImageInfo().get(imageContext);
			
			// Contexts with no images are only logged and add nothing to the output.
			if (imageList != null && imageList.size() != 0)
			{
				logger.log(Level.INFO, new StringBuilder("imageContext '")
				.append(imageContext)
				.append("' has ")
				.append(imageList.size())
				.append(" images").toString());
				
					logger.log(Level.INFO, new StringBuilder("imageList size = ").append((imageList == null ? 0 : imageList.size()))
							.toString());
					Iterator<PubImageObj> iter = imageList.iterator();

					while (iter.hasNext())
					{
						PubImageObj pubImageObj = iter.next();
						// Images with no file name are skipped, so they add no output and no
						// publication detail.
						if (pubImageObj == null || pubImageObj.getFileName() == null || pubImageObj.getFileName().length() == 0)
							continue;
						// The root tag is opened lazily, at the first image with a file name, so
						// that a node whose images all lack file names writes no empty root
						// element.
						if (!doneRoot)
						{
							pubXmlUtil.writeItemXml(
								new StringBuilder("<").append(imageRootTag).append(">").toString(),
								pubOutput, outputBuf, isBatchJob);
							doneRoot = true;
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
								
								// An attribute with no image context priority matches every image;
								// otherwise its priority must equal the image's priority string
								// exactly.
								if (xmlAttr.getImageContextPriority() == null || 
									xmlAttr.getImageContextPriority().toString().equals(pubImageObj.getPriority()))
								{
									String imageInputFilePath = null;
									String imageOutputFilePath = null;
									String imageTypeExt = null;
									PubDamInfo damInfo = jobSettingObj.getDamInfo();
									if (damInfo != null && damInfo.getImageTypeHash() != null &&
											damInfo.getImageTypeHash().get(imageType) != null)
									{
										HashMap<String, String> pathHash = (HashMap<String, String>) damInfo.getImageTypeHash().get(imageType);
										imageInputFilePath = pathHash.get("inputAbsoluteFilePath");
										imageOutputFilePath = pathHash.get("outputRelativeFilePath");
										imageTypeExt = pathHash.get("type");
									}
									String fileName = pubImageObj.getFileName();

									// replace the file extension with the configured image type
									if (imageTypeExt != null && imageTypeExt.length() != 0)
									{
										// Only the text after the last dot is replaced, so with
										// type "jpg" the name "a.b.tif" becomes "a.b.jpg", and a
										// name with no dot gets the extension added, so "shoe"
										// becomes "shoe.jpg".
										int dotPos = fileName.lastIndexOf(".");
										fileName = new StringBuilder(dotPos >= 0 ? fileName.substring(0, dotPos) : fileName).
												append(".").append(imageTypeExt).toString();
									}

									String filePathName = fileName;
									if (fileName != null && imageOutputFilePath != null)
									{
										// A backslash is always the separator added, even when the
										// configured path uses slashes, so "out/img" and
										// "shoe.jpg" give "out/img\shoe.jpg".
										if (!imageOutputFilePath.endsWith("\\") && !imageOutputFilePath.endsWith("/"))
										{
												imageOutputFilePath += "\\";
										}
										
										filePathName = imageOutputFilePath+fileName;
									}
									String eleTag = "file";
									imageFile += new StringBuilder("<").append(eleTag).append(" type=\"").append(imageType).append("\">").toString();
									// An empty file name writes outputValueForNull rather than an
									// empty element body.
									imageFile += (fileName == null || fileName.length() == 0 ? 
											outputValueForNull : StringUtils.forXML(filePathName));
									imageFile += new StringBuilder("</").append(eleTag).append(">").toString();
									
									// Publication details are stored twice, first against the DAM
									// link repository and then against the DAM master repository.
									// Without DAM info, the repository id and name are passed as
									// null.
									pubUtil.storePublicationDetail(
											jobSettingObj.getPublication(), 
											(damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getRepositoryId()), 
											(damInfo == null ? null : damInfo.getLinkRepo().getMasterRepository().getName()), 
											pubImageObj.getDamLinkItemId(), 
											publicationDeatilItemIdSet, 
											null, null, bsession);
									pubUtil.storePublicationDetail(
											jobSettingObj.getPublication(), 
											(damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getRepositoryId()),
											(damInfo == null ? null : damInfo.getMasterRepo().getMasterRepository().getName()),
											pubImageObj.getDamMasterItemId(), 
											publicationDeatilItemIdSet, 
											null, null, bsession);
									
									
									// A failed copy is only written to the log file, so publishing
									// goes on and the file element built above still appears in
									// the XML.
									try
									{
										pubUtil.copyImageFile(
											jobSettingObj.getPubSpecObj(),
											imageInputFilePath, imageOutputFilePath, 
											imageType, 
											fileName, fullPathDirToZip, 
											outputImageSet, 
											outputImagePathSet);
									}
									catch (Exception ex)
									{
										pubUtil.writeLog(logFileWriter, ex.getMessage());
									}
								}
							}
						}
						// An image element is written only if at least one file element was built.
						// Its children come in a fixed order: item key, files, optional caption,
						// context, then priority.
						if (imageFile.length() != 0) {
							String eleTag = "image";
							pubXmlUtil.writeItemXml(
								new StringBuilder("<").append(eleTag).append(">").toString(), 
								pubOutput, outputBuf, isBatchJob);
							outputItemPk(node, item, outputBuf, isBatchJob);
							pubXmlUtil.writeItemXml(imageFile, pubOutput, outputBuf, isBatchJob);
							// "-100" selects captions for all priorities
							if (imageCaptionSet != null && imageCaptionSet.size() != 0)
								if (imageCaptionSet.contains(pubImageObj.getPriority()) || 
									imageCaptionSet.contains("-100"))
								{
									{
										eleTag = "caption";
										pubXmlUtil.writeItemXml(
											new StringBuilder("<").append(eleTag).append(">").toString(), 
											pubOutput, outputBuf, isBatchJob);
										pubXmlUtil.writeItemXml(
											(pubImageObj.getCaption() == null || pubImageObj.getCaption().length() == 0 ?
											outputValueForNull : StringUtils.forXML(pubImageObj.getCaption())), 
											pubOutput, outputBuf, isBatchJob);
										pubXmlUtil.writeItemXml(
											new StringBuilder("</").append(eleTag).append(">").toString(), 
											pubOutput, outputBuf, isBatchJob);
									}
								}
							
								eleTag = "context";
								pubXmlUtil.writeItemXml(
										new StringBuilder("<").append(eleTag).append(">").toString(), 
										pubOutput, outputBuf, isBatchJob);
								pubXmlUtil.writeItemXml(
										(pubImageObj.getContext() == null || pubImageObj.getContext().length() == 0 ?
												outputValueForNull : StringUtils.forXML(pubImageObj.getContext())), 
										pubOutput, outputBuf, isBatchJob);
								pubXmlUtil.writeItemXml(
										new StringBuilder("</").append(eleTag).append(">").toString(), 
										pubOutput, outputBuf, isBatchJob);
								eleTag = "priority";
								pubXmlUtil.writeItemXml(
										new StringBuilder("<").append(eleTag).append(">").toString(), 
										pubOutput, outputBuf, isBatchJob);
								pubXmlUtil.writeItemXml(
										(pubImageObj.getPriority() == null || pubImageObj.getPriority().length() == 0 ?
												outputValueForNull : pubImageObj.getPriority()), 
										pubOutput, outputBuf, isBatchJob);
								pubXmlUtil.writeItemXml(
										new StringBuilder("</").append(eleTag).append(">").toString(), 
										pubOutput, outputBuf, isBatchJob);
							pubXmlUtil.writeItemXml(
									new StringBuilder("</").append("image").append(">").toString(), 
										pubOutput, outputBuf, isBatchJob);
						}
					}
			}
			else
				logger.log(Level.INFO, new StringBuilder("imageContext '")
					.append(imageContext)
					.append("' has no images").toString());
				
		}
		// The root is closed only when it was opened, which keeps the open and close tags
		// balanced.
		if (doneRoot)
			pubXmlUtil.writeItemXml(
				new StringBuilder("</").append(imageRootTag).append(">").toString(), 
				pubOutput, outputBuf, isBatchJob);
		
	}
	
	
}
