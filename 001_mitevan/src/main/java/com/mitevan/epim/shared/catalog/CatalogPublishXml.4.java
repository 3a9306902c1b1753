package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class CatalogPublishXml {
	protected static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();
	private Bsession bsession;
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = null;
	private PubOutput pubOutput = null;
	private String outputValueForNull = " ";
	private boolean multiLangInLowerLevel = true;
	private SearchOption searchOption = null;
	/**
	 * Writes one item as XML and then, depth first, every linked child item under each child node.
	 * Each element is opened, filled and closed here, and the output is flushed after each item.
	 * Returns without output when node or item is null.
	 */
	private void outputItemData(PubRepLinkrelNode node,
		CustomRepositoryItem item, PublishJobSettingObj jobSettingObj,
		HashSet<Long> publicationDeatilItemIdSet, Long codeSetDetailId,
		String nodeValue, String fullPathDirToZip,
		LinkedHashMap<String, String> printHierTagHash, StringBuffer outputBuf, boolean isBatchJob)
		throws Exception {
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash = jobSettingObj
				.getCodeDetailHash();
		if (node == null || item == null)
			return;
		// Nodes whose link short name is "this" start on a new line. MacRoman output gets a bare
		// CR; every other encoding gets CRLF.
		if ((node.getPubCmRepLinkrel() != null)
				&& ("this".equals(node.getPubCmRepLinkrel().getShortName()))) {
			if ("MacRoman".equals(jobSettingObj.getPubSpecObj()
					.getOutputEncoding())) {
				pubXmlUtil.writeItemXml(
					"\r",
					pubOutput, outputBuf, isBatchJob);
			} else {
				pubXmlUtil.writeItemXml(
					"\r\n", pubOutput, outputBuf, isBatchJob);
			}
		}
		// Publication detail is stored only when a detail set is given and the node has no link to
		// use, or its subtype code is not "0".
		if ((publicationDeatilItemIdSet != null)
				&& ((node.getLinkToUse() == null) || (!String.valueOf("0")
						.equals(node.getLinkToUse().getSubTypeCode())))) {
			pubUtil.storePublicationDetail(jobSettingObj.getPublication(), node
					.getLinkedRepo().getMasterRepository().getRepositoryId(),
					node.getLinkedRepo().getMasterRepository().getName(), item
							.getItemId(), publicationDeatilItemIdSet,
					codeSetDetailId, nodeValue, bsession);
		}
		// Tag name fallback order: the link short name, then for "this" the context map short
		// name, then that map's master repository name, then the linked repository name.
		String eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
				.getShortName());
		if ("this".equals(eleTag)) {
			if ((node.getPubCmRepLinkrel().getBpubContextMapRep()
					.getShortName() != null)
					&& (node.getPubCmRepLinkrel().getBpubContextMapRep()
							.getShortName().length() != 0)) {
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
						.getBpubContextMapRep().getShortName());
			}
			if ((eleTag == null) || (eleTag.trim().length() == 0)) {
				eleTag = XMLUtils.getValidTagName(node.getPubCmRepLinkrel()
						.getBpubContextMapRep().getBmasterRepository()
						.getName());
			}
		}
		if ((eleTag == null) || (eleTag.trim().length() == 0)) {
			eleTag = XMLUtils.getValidTagName(node.getLinkedRepo()
					.getMasterRepository().getName());
		}
		// The opening tag here and the closing tag after the children share this condition, so
		// they always pair up.
		if (!node.isRepoIsParent()) {
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("<").append(eleTag).append(" ")
						.append(EPIMConstants.XML_TAG_REPOSITORY).append("=\"")
						.append(StringUtils.forXML(node.getLinkedRepo().getMasterRepository()
								.getName())).append("\">").toString(), pubOutput, outputBuf, isBatchJob);
		}
		// Only the caller's top-level item gets these hierarchy tags, because recursive calls pass
		// null. Empty values are written as outputValueForNull.
		if (printHierTagHash != null) {
			Iterator<String> iter = printHierTagHash.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				String tag = XMLUtils.getValidTagName(key);
				String value = printHierTagHash.get(key);
				if ((value == null) || (value.length() == 0))
					value = outputValueForNull;
				pubXmlUtil.writeItemXml(
					new StringBuilder().append("<").append(tag).append(">")
							.append(StringUtils.forXML(value)).append("</")
							.append(tag).append(">").toString(), pubOutput, outputBuf, isBatchJob);
			}
		}
    outputXmlItemData(node, jobSettingObj, item, outputBuf, codeDetailHash, isBatchJob);
		outputImageData(node, jobSettingObj, item, fullPathDirToZip,
				publicationDeatilItemIdSet, outputBuf, isBatchJob);
		List<PubRepLinkrelNode> children = node.getParentLinkNodeList();
		if (children.size() != 0) {
			Iterator<PubRepLinkrelNode> it = children.iterator();
			while (it.hasNext()) {
				PubRepLinkrelNode childNode = it.next();
				BpubCmRepLinkrel linkrel = childNode.getPubCmRepLinkrel();
				Iterator<CustomRepositoryItem> childIter = null;
				// Large trees fetch linked items per item, starting at offset 0 with a limit of
				// 5000, instead of using the preloaded link info.
				if (pubSpecObj.isLargeNodeTree()) {
					CustomRepositoryItemList linkedItemList = rlf_
							.getLinkedItemListForItem(item,
									node.getLinkedRepo(),
									childNode.getLinkToUse(), childNode
											.getXmlAttrUserPreference(), 0,
									5000, searchOption,
									bsession);
					if (linkedItemList == null)
						continue;
					ArrayList<CustomRepositoryItem> childItemList = (ArrayList<CustomRepositoryItem>) linkedItemList
							.getItems();
					childIter = childItemList.iterator();
				} else {
					// Any missing piece of the preloaded link info skips this child node without
					// output.
					if ((repLinkRelInfoHash == null) || (linkrel == null))
						continue;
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
					LinkedHashSet<CustomRepositoryItem> childItemList = childItemHash
							.get(item.getItemId());
					if (childItemList == null)
						continue;
					childIter = childItemList.iterator();
				}
				while (childIter.hasNext()) {
					CustomRepositoryItem childItem = (CustomRepositoryItem) childIter
							.next();
					// Children reuse the parent's publication-detail set, code set detail id and
					// node value.
					outputItemData(childNode, childItem, jobSettingObj,
							publicationDeatilItemIdSet, codeSetDetailId,
							nodeValue, fullPathDirToZip, null,
						outputBuf, isBatchJob);
				}
			}
		}
		if (!node.isRepoIsParent()) {
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("</").append(eleTag).append(">")
						.toString(), pubOutput, outputBuf, isBatchJob);
		}
		// Flushes after every item, and recursive children flush on their own too.
		pubXmlUtil.flushXml(pubOutput);
	}
	/**
	 * Writes an attribute value either once, or once per language of the publish spec.
	 */
	private void outputMultiLangXmlItemData(PublishJobSettingObj jobSettingObj,
		CustomRepositoryItem item, BformatAttr fmtAttr, String attrFName, String tag, String enValue, StringBuffer outputBuf, boolean isBatchJob)
		throws Exception {
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
		// Attributes with a code set, or not marked for multi-language output, get a single
		// element. Special function 41 also writes image variants.
		if ((!pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr))
				|| (fmtAttr.getBcodeSet() != null)) {
			pubXmlUtil.writeItemXml(
            pubSpecObj, tag, enValue, null, pubOutput, outputBuf, isBatchJob);
			if ((fmtAttr.getSpecialFunctionInd() != null)
					&& (fmtAttr.getSpecialFunctionInd().intValue() == 41L)) {
				outputImageVariants(jobSettingObj, item, fmtAttr,
						attrFName, enValue, outputBuf, isBatchJob);
			}
			return;
		}
		// In lower-level mode the values are nested in one wrapper tag carrying the multi-language
		// marker. Otherwise the tag itself is repeated with a lang attribute.
		if (multiLangInLowerLevel) {
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("<").append(tag).append(" ")
						.append(EPIMConstants.XML_TAG_MULTI_LANG)
						.append("=\"1\">").toString(), pubOutput, outputBuf, isBatchJob);
		}
		Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
		while (iter.hasNext()) {
			Blanguage lang = iter.next();
			String fName = attrFName;
			String value = null;
			// The default language uses enValue. For other languages the value is read from a
			// suffixed field, e.g. "Color" with extension "fr" is read from "Color_fr".
			if ((lang.getDefaultInd() != null)
					&& (lang.getDefaultInd().intValue() == 1)) {
				value = enValue;
			} else {
				fName = new StringBuilder().append(fName).append("_")
						.append(lang.getExtension()).toString();

				CustomFormatAttrValue cfav = (CustomFormatAttrValue) item
						.getItemMap().get(fName);
				if (cfav != null) {
					value = cfav.getValue();
				}
			}
			// A missing value becomes outputValueForNull only if the spec outputs null values.
			// Otherwise that language is left out.
			if (value == null) {
				if (pubSpecObj.isOutputNullAttrValue())
					value = outputValueForNull;
				else
					continue;
			}
			if (multiLangInLowerLevel) {
				pubXmlUtil.writeItemXml(
					new StringBuilder()
							.append("<")
							.append(EPIMConstants.XML_TAG_VALUE)
							.append(" ")
							.append(EPIMConstants.XML_TAG_LANG)
							.append("=\"")
							.append(lang.getExtension())
							.append("\">")
							.append(StringUtils.forXML(value))
							.append("</value>")
							.toString(), pubOutput, outputBuf, isBatchJob);
			} else {
				pubXmlUtil.writeItemXml(
					new StringBuilder().append("<").append(tag)
							.append(" lang=\"").append(lang.getExtension())
							.append("\">").append(StringUtils.forXML(value))
							.append("</").append(tag).append(">")
							.toString(), pubOutput, outputBuf, isBatchJob);
			}
		}
		if (multiLangInLowerLevel) {
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("</").append(tag).append(">")
						.toString(), pubOutput, outputBuf, isBatchJob);
		}
	}
	/**
	 * Writes a repeatable attribute, one element per value of valueList. Each language's value
	 * sits at the same position in its own list.
	 */
	private void outputRepeatableMultiLangXmlItemData(
		PubSpecObj pubSpecObj, CustomRepositoryItem item, BformatAttr fmtAttr,
		String attrFName, String tag, List<String> valueList, StringBuffer outputBuf, boolean isBatchJob)
		throws Exception {
		if ((valueList == null) && (!pubSpecObj.isOutputNullAttrValue())) {
			return;
		}
		// With null output enabled, a null list becomes a single placeholder entry, so one element
		// is still written.
		if (valueList == null) {
			valueList = new ArrayList<String>();
			valueList.add(outputValueForNull);
		}
		if ((pubUtil.isOutputMultiLangAttr(pubSpecObj, fmtAttr))
				&& (fmtAttr.getBcodeSet() == null)) {
			// Each language's value list is parsed once, on first use, and reused for later
			// positions.
			HashMap<String, List<String>> langValueHash = new HashMap<String, List<String>>();
			int i = 0;
			for (String s : valueList) {
				pubXmlUtil.writeItemXml(
					new StringBuilder().append("<").append(tag).append(" ")
							.append(EPIMConstants.XML_TAG_MULTI_LANG)
							.append("=\"1\">").toString(), pubOutput, outputBuf, isBatchJob);

				Iterator<Blanguage> iter = pubSpecObj.getLanguageSet()
						.iterator();
				while (iter.hasNext()) {
					Blanguage lang = iter.next();
					String fName = attrFName;
					if ((lang.getDefaultInd() != null)
							&& (lang.getDefaultInd().intValue() == 1)) {
					} else {
						fName = new StringBuilder().append(fName).append("_")
								.append(lang.getExtension()).toString();
					}
					List<String> langValueList = (List<String>) langValueHash
							.get(fName);
					if (langValueList == null) {
						CustomFormatAttrValue cfav = (CustomFormatAttrValue) item
								.getItemMap().get(fName);
						langValueList = pubUtil
								.getRepeatableAttrData(cfav, fmtAttr);
						langValueHash.put(fName, langValueList);
					}

					// A position past the end of a language's list yields null. Unlike the
					// non-repeatable path, no placeholder is substituted here.
					String value = null;
					if ((langValueList == null)
							|| (langValueList.size() < i))
						value = null;
					else if (i < langValueList.size())
						value = (String) langValueList.get(i);
					else {
						value = null;
					}
					pubXmlUtil.writeItemXml(
						new StringBuilder()
								.append("<")
								.append(EPIMConstants.XML_TAG_VALUE)
								.append(" ")
								.append(EPIMConstants.XML_TAG_LANG)
								.append("=\"")
								.append(lang.getExtension())
								.append("\">")
								.append(StringUtils.forXML(value))
								.append("</value>")
								.toString(), pubOutput, outputBuf, isBatchJob);
				}

				pubXmlUtil.writeItemXml(
					new StringBuilder().append("</").append(tag).append(">")
							.toString(), pubOutput, outputBuf, isBatchJob);

				i++;
			}
		} else {
			for (String value : valueList)
				pubXmlUtil.writeItemXml(
					pubSpecObj, tag, value, null, pubOutput, outputBuf, isBatchJob);
		}
	}
	/**
	 * Writes a code value with its description, either as a single element or with one desc
	 * element per language.
	 */
	private void outputMultiLangCodeDesc(PubSpecObj pubSpecObj,
										 BformatAttr fmtAttr, CodeSetDetailObject codeDetailObj, String tag, String enValue, StringBuffer outputBuf, boolean isDynamic, boolean isBatchJob)
			throws Exception {
		// An empty detail object stands in for null, so the code and description lookups below
		// need no null checks.
		if (codeDetailObj == null) {
			codeDetailObj = new CodeSetDetailObject();
		}
		// Single-element form: the "code" attribute carries the description, or "" when there is
		// none.
		if (!pubUtil.isOutputMultiLangCodeDesc(pubSpecObj, fmtAttr)) {
			LinkedHashMap<String, String> attrHash = new LinkedHashMap<>();
			if ((codeDetailObj != null) && (codeDetailObj.getDescription() != null))
				attrHash.put("code", codeDetailObj.getDescription());
			else {
				attrHash.put("code", "");
			}
			pubXmlUtil.writeItemXml(
				pubSpecObj, tag, enValue, attrHash, pubOutput, outputBuf, isBatchJob);
			return;
		}
		// When isDynamic is set, only the desc elements are written here and the enclosing tag is
		// left to the caller.
		if (!isDynamic) {
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("<").append(tag).append(" code=\"")
						.append(StringUtils.forXML(codeDetailObj.getCode()))
						.append("\" ").append(EPIMConstants.XML_TAG_MULTI_LANG)
						.append("=\"1\">").toString(), pubOutput, outputBuf, isBatchJob);
		}

		Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
		while (iter.hasNext()) {
			Blanguage lang = iter.next();
			String value = null;
			// Descriptions are looked up by language extension. With no description map, every
			// language counts as missing.
			if ((codeDetailObj != null)
					&& (codeDetailObj.getMultiLangDescHash() != null)
					&& (codeDetailObj.getMultiLangDescHash().size() != 0))
				value = (String) codeDetailObj.getMultiLangDescHash().get(
						lang.getExtension());
			else {
				value = null;
			}

			if (value == null) {
				if (pubSpecObj.isOutputNullAttrValue())
					value = outputValueForNull;
				else {
					continue;
				}
			}
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("<")
						.append(EPIMConstants.XML_TAG_DESC).append(" ")
						.append(EPIMConstants.XML_TAG_LANG).append("=\"")
						.append(lang.getExtension()).append("\">")
						.append(StringUtils.forXML(value)).append("</desc>")
						.toString(), pubOutput, outputBuf, isBatchJob);
		}

		if (!isDynamic)
			pubXmlUtil.writeItemXml(
				new StringBuilder().append("</").append(tag).append(">")
						.toString(), pubOutput, outputBuf, isBatchJob);
	}
}
