package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Writes publish XML for a repository item, covering plain, code set, repeatable, association
 * group and dynamic attributes. The facade and utility helpers are static and shared by all
 * instances.
 */
public class CatalogPublishXml
{
	protected static ProfileFacade profilef_ = ProfileFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	protected static PubXmlUtil pubXmlUtil = new PubXmlUtil();
	
	private Bsession bsession;
	
	/**
	 * dynamic attribute map by dynamic assoc id; the inner map's key is the dynamic control
	 * list value, its value is the BformatAttr map ordered by dim order.
	 */
	private HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>> dynamicAttrFNameHashByDynAssocId = null;
	
	private PubOutput pubOutput = null;
		
	/**
	 * Value written for the attribute tag when an empty or null value is published to XML.
	 */
	private String outputValueForNull = " ";
		
	/**
	 * Whether multi-language and repeatable data is output at the lower level.
	 */
	private boolean multiLangInLowerLevel = true;
	
	/**
	 * Populates the data from node into the output buffer.
	 * @param node
	 * @param jobSettingObj
	 * @param item
	 * @param outputBuf
	 * @param codeDetailHash
	 * @throws Exception
	 */
	private void outputXmlItemData(PubRepLinkrelNode node, PublishJobSettingObj jobSettingObj,
		CustomRepositoryItem item, StringBuffer outputBuf,
		HashMap<Long, HashMap<String, CodeSetDetailObject>> codeDetailHash, boolean isBatchJob)
		throws Exception
	{

		// Without an attribute name map nothing is written for this node, including association
		// groups and dynamic attributes.
		if (node.getPubXmlAttrFNameHash() == null)
			return;
		PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();

		// output the pub_xml_attr.
		Iterator<Long> iter = node.getPubXmlAttrHash().keySet().iterator();
		while (iter.hasNext())
		{
			Long xmlAttrId = (Long) iter.next();
			String attrFName = (String) node.getPubXmlAttrFNameHash().get(xmlAttrId);
			BpubXmlAttr xmlAttr = (BpubXmlAttr) node.getPubXmlAttrHash().get(
				xmlAttrId);
			String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
			
			// current output value for non-repeatable attribute
			String value = null;
			// current output info for repeatable attribute
			List<String> valueList = null;
			CustomFormatAttrValue cfav = null;
			if( item != null && item.getItemMap() != null )
				cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
			BformatAttr fmtAttr = xmlAttr.getBformatAttr();
			
			// With no column alias, the tag falls back to the format attribute name, then the item
			// state name, then the value's name. Type 1 adds "Desc" and type 2 adds "Owner" before
			// the short name is applied. For example, "Color" of type 1 becomes "ColorDesc".
			if (tag == null || tag.length() == 0)
			{
				if (fmtAttr != null && fmtAttr.getName() != null && fmtAttr.getName().length() != 0) 
					tag = fmtAttr.getName();
							
				else if(xmlAttr.getItemStateColumn() != null)
					tag = EPIMUtility.getItemStateName(xmlAttr.getItemStateColumn().intValue());
				else
					tag = cfav != null ? cfav.getName() : "";
				// add string 'Desc' to description type attribute value
				if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() == 1)
					tag += "Desc";
				// add string 'Owner' to owner type attribute value
				else if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() == 2)
					tag += "Owner";
				
				// add the short name to the tag
				tag = addShortNameToTag(tag, xmlAttr);
				tag = XMLUtils.getValidTagName(tag);
			}

			// Item state columns are always written, even with a null value, and skip the
			// remaining logic for this attribute. The root node reads the state from the item.
			// Other nodes read the "F_" plus column entry of the item map.
			if (xmlAttr.getItemStateColumn() != null)
			{
				value = EPIMUtility.getStateColValueFromItem(xmlAttr.getItemStateColumn(), item, bsession);
				if (node.isRootNodeInd())
				{				
					value = EPIMUtility.getStateColValueFromItem(xmlAttr.getItemStateColumn(), item, bsession);
				}
				else if( item != null )
				{
					cfav = (CustomFormatAttrValue)item.getItemMap().get("F_" + xmlAttr.getItemStateColumn());
					if( cfav != null )
						value = cfav.getValue();
				}
					
				pubXmlUtil.writeItemXml(pubSpecObj, tag, value, null,pubOutput,
					outputBuf, isBatchJob);
				
				continue;
			}
			else if ((cfav != null && cfav.getValue() != null && cfav.getValue().length() != 0)
				|| pubSpecObj.isOutputNullAttrValue())
			{
				// add code and code desc for dexml format publishing.
				CodeSetDetailObject codeDetailObj = null;
				HashMap<String, CodeSetDetailObject> detailObjHash = null;

				// cfav is null here only when null values are published, and then a placeholder is
				// written.
				if( cfav == null )
				{
					value = outputValueForNull;
				}
				else if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() != 0)
				{
					Long codeSetId = xmlAttr.getBformatAttr().getBcodeSet()
						.getCodeSetId();
					// codeDetailHash belongs to the caller and is filled here. It maps a code set
					// id to a map from code value to detail, so later items reuse earlier lookups.
					// A code with no matching detail is stored as an empty CodeSetDetailObject, so
					// it is looked up only once.
					detailObjHash = (HashMap<String, CodeSetDetailObject>) codeDetailHash
						.get(codeSetId);
					if (detailObjHash == null)
					{
						detailObjHash = new HashMap<String, CodeSetDetailObject>();
						codeDetailHash.put(codeSetId, detailObjHash);
					}

					// support repeatable code set attribute.
					if (fmtAttr.getRepeatableInd() != null
						&& fmtAttr.getRepeatableInd().intValue() == 1)
					{
						// With lower-level output off, the raw repeatable value is written once.
						// With it on, each entry of valueList is written separately.
						if( !multiLangInLowerLevel )
							value = cfav.getValue();
						if (codeSetId != null)
						{
							valueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
						}
						if (valueList != null)
						{
							for (String repeatValue : valueList)
							{
								codeDetailObj = (CodeSetDetailObject) detailObjHash
									.get(repeatValue);

								if (codeDetailObj == null)
								{
									BcodeSetDetail detail = profilef_
										.getCodeSetDetail(
											xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(),
											repeatValue, bsession);
									codeDetailObj = new CodeSetDetailObject();
									if (detail != null)
									{
										codeDetailObj.setCode(detail.getCode());
										codeDetailObj.setDescription(detail
											.getDescription());
										codeDetailObj.setOwner(detail
											.getOwner());
										HashMap<String, HashMap<String, String>> langHash = detail.getAllLangTranslations(true);
										if( langHash != null)
										{
											codeDetailObj.setMultiLangDescHash(langHash.get("description"));
										}
									}
									detailObjHash.put(repeatValue,
										codeDetailObj);
								}

								// After the loop, value holds the description or owner of the last
								// entry in valueList.
								if (xmlAttr.getAttrTypeInd().intValue() == 1)
								{
									value = codeDetailObj.getDescription() == null ? ""
										: codeDetailObj.getDescription();
								}
								else if (xmlAttr.getAttrTypeInd().intValue() == 2)
									value = codeDetailObj.getOwner() == null ? ""
										: codeDetailObj.getOwner();
							}
						}
					}
					else
					{
						if (codeSetId != null)
						{
							codeDetailObj = (CodeSetDetailObject) detailObjHash
								.get(cfav.getValue());
							if (codeDetailObj == null)
							{
								BcodeSetDetail detail = profilef_.getCodeSetDetail(
										xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(),
										cfav.getValue(), bsession);
								codeDetailObj = new CodeSetDetailObject();
								if (detail != null)
								{
									codeDetailObj.setCode(detail.getCode());
									codeDetailObj
										.setDescription(detail.getDescription());
									codeDetailObj.setOwner(detail.getOwner());
									HashMap<String, String> langHash = detail.getLangTranslations("description");
									codeDetailObj.setMultiLangDescHash(langHash);
								}
								detailObjHash.put(cfav.getValue(),
									codeDetailObj);
							}
						}				
						if (xmlAttr.getAttrTypeInd().intValue() == 1)
							value = codeDetailObj.getDescription() == null ? ""
									: codeDetailObj.getDescription();
						else if (xmlAttr.getAttrTypeInd().intValue() == 2)
							value = codeDetailObj.getOwner() == null ? ""
									: codeDetailObj.getOwner();
					}
				}
				else if (fmtAttr.getRepeatableInd() != null
					&& fmtAttr.getRepeatableInd().intValue() == 1)
				{
					valueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
					if( !multiLangInLowerLevel )
						value = cfav.getValue();
				}
				else
				{
					value = cfav.getValue();
				}

				// An empty result is replaced so the tag is still written.
				if (value == null || value.length() == 0)
					value = outputValueForNull;
				// Type 1 writes the code description in all languages, type 2 writes the resolved
				// value as is, and type 0 or null writes the item data in all languages.
				if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() != 0)
				{
					if (xmlAttr.getAttrTypeInd().intValue() == 1)
					{
						if( multiLangInLowerLevel
							&& fmtAttr.getRepeatableInd() != null
							&& fmtAttr.getRepeatableInd().intValue() == 1 )
						{
							if( valueList != null )
							{
								for (String repeatValue : valueList)
								{
									codeDetailObj = (CodeSetDetailObject) detailObjHash.get(repeatValue);
									outputMultiLangCodeDesc(pubSpecObj, xmlAttr.getBformatAttr(),
										codeDetailObj, tag, repeatValue, outputBuf,
										false, isBatchJob);
								}
							}
						}
						else
						{
							outputMultiLangCodeDesc(pubSpecObj, xmlAttr.getBformatAttr(),
								codeDetailObj, tag, value, outputBuf,
								false, isBatchJob);
						}
					}
					else
						pubXmlUtil.writeItemXml(pubSpecObj, tag, value, null,
							pubOutput, outputBuf,isBatchJob);
				}
				else
				{
					if( multiLangInLowerLevel
						&& fmtAttr.getRepeatableInd() != null
						&& fmtAttr.getRepeatableInd().intValue() == 1 )
					{
						outputRepeatableMultiLangXmlItemData(pubSpecObj,item, xmlAttr.getBformatAttr(),
							attrFName, tag, valueList, outputBuf, isBatchJob);
					}
					else
					{
						outputMultiLangXmlItemData(jobSettingObj,item,xmlAttr.getBformatAttr(),
							attrFName, tag, value, outputBuf, isBatchJob);
					}
				}
			}
			else
			{
				outputMultiLangXmlItemData(jobSettingObj, item,
					xmlAttr.getBformatAttr(), attrFName, tag, null, outputBuf,
					isBatchJob);
			}
		}
		
		
		// The item key is written before association groups or lower-level images, so those
		// elements can be tied to the item.
		if (node.getAssocAttrHash().size() > 0 
			|| ( pubSpecObj.isImageInLowerLevel() 
				&& node.getPubXmlAttrImageContextHash() != null
				&& node.getPubXmlAttrImageContextHash().size() != 0 ))
		{
			outputItemPk(node, item, outputBuf,isBatchJob);
		}

		// Each association group writes maxList elements, one per index, and each carries a
		// zero-based sequence tag. For example, A with 3 values and B with 1 value gives 3 group
		// elements. B is written in each of them, with outputValueForNull at indexes 1 and 2.
		Iterator<ArrayList<BpubXmlAttr>> iter2 = node.getAssocAttrHash()
			.values().iterator();
		while (iter2.hasNext())
		{
			ArrayList<BpubXmlAttr> xmlAttrList = iter2.next();
			String assocName = null;
			int maxList = 0;
			// key -- column alias being used as the key of hashmap.
			LinkedHashMap<String, List<String>> valueHash = new LinkedHashMap<String, List<String>>();
			HashMap<String,BpubXmlAttr> pubXmlAttrHash = new HashMap<String,BpubXmlAttr>();
			for (BpubXmlAttr xmlAttr : xmlAttrList)
			{
				String fName = "F_"
					+ xmlAttr.getBformatAttr().getFormatAttrId();
				String tag = XMLUtils.getValidTagName(xmlAttr.getColumnAlias());
				if (tag == null || tag.length() == 0)
				{
					BformatAttr fmtAttr = xmlAttr.getBformatAttr();
					tag = XMLUtils.getValidTagName(fmtAttr.getName());
					// add the short name to the tag
					tag = addShortNameToTag(tag, xmlAttr);
				}
				// In groups the Desc or Owner suffix is appended after the short name. At the top
				// level it goes before it.
				if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() == 1)
					tag += "Desc";
				else if (xmlAttr.getAttrTypeInd() != null
					&& xmlAttr.getAttrTypeInd().intValue() == 2)
					tag += "Owner";

				// With a null item, valueHash stays empty and maxList stays 0, so nothing is
				// written for the group.
				if( item != null )
				{
					CustomFormatAttrValue cfav = (CustomFormatAttrValue) item.getItemMap().get(fName);
					List<String> attrValueList = pubUtil.getRepeatableAttrData(cfav, xmlAttr.getBformatAttr());
					if( assocName == null )
						assocName = xmlAttr.getBformatAttr().getBassocGroup().getName();
					if( attrValueList != null)
					{
						if( maxList < attrValueList.size() )
							maxList = attrValueList.size();
					}
					// valueHash map concept for the case there is one or more repeatable attributes in the current 
					// attribute group.
					valueHash.put(tag, attrValueList);
				}
				// Both maps are keyed by tag, so two attributes in a group that resolve to the
				// same tag keep only the last one.
				pubXmlAttrHash.put(tag,xmlAttr);
			}
			
			if( maxList != 0 )
			{
				for( int i = 0; i < maxList; i ++ )
				{
					pubXmlUtil.writeItemXml("<" + XMLUtils.getValidTagName(assocName) + ">", pubOutput,
						outputBuf,isBatchJob);
					
					pubXmlUtil.writeItemXml("<" + EPIMConstants.XML_TAG_SEQUENCE_PIM + ">" + 
						i + "</" + EPIMConstants.XML_TAG_SEQUENCE_PIM + ">", pubOutput, outputBuf,isBatchJob);
					
					Iterator valueIter = valueHash.keySet().iterator();
					while( valueIter.hasNext())
					{
						String tag = (String)valueIter.next();
						List<String> valueList = valueHash.get(tag);
						// A null list means the attribute had no data. It is written, as
						// outputValueForNull, only when the spec outputs null values.
						if( ( pubSpecObj.isOutputNullAttrValue() ) || 
							( !pubSpecObj.isOutputNullAttrValue() && valueList != null ))
						{
							String value = null;
							if( valueList != null )
							{
								if( i < valueList.size() )
								{
									value = (String)valueList.get(i);
								}
							}
							if( value == null || value.length() == 0 )
							{
								value = outputValueForNull;							
							}
							// even there is no right format and right value defined for the code, 
							// we will also provide the code value to the target xml tag
							BpubXmlAttr xmlAttr = (BpubXmlAttr)pubXmlAttrHash.get(tag);
							// Only description-type attributes are resolved through the code set
							// here. Owner-type attributes are written with the raw code value.
							if( xmlAttr.getAttrTypeInd() != null 
								&& xmlAttr.getAttrTypeInd().intValue() == 1 )
							{
								Long codeSetId = xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId();
								HashMap<String, CodeSetDetailObject> detailObjHash = codeDetailHash.get(codeSetId);
								if( detailObjHash == null )
								{
									detailObjHash = new HashMap<String, CodeSetDetailObject>();
									codeDetailHash.put( codeSetId, detailObjHash );
								}
								
								if( value == null || value.length() == 0 )
								{
									value = outputValueForNull;
									pubXmlUtil.writeItemXml( pubSpecObj,tag, value,
										null,pubOutput,
										outputBuf, isBatchJob);
								}
								else
								{
									CodeSetDetailObject codeDetailObj = (CodeSetDetailObject)detailObjHash.get(value);
									if( codeDetailObj == null )
									{
										BcodeSetDetail detail = profilef_.getCodeSetDetail(
											xmlAttr.getBformatAttr().getBcodeSet().getCodeSetId(),
											value, bsession);
										codeDetailObj = new CodeSetDetailObject();
										if (detail != null)
										{
											codeDetailObj.setCode(detail.getCode());
											codeDetailObj.setDescription(detail.getDescription());
											codeDetailObj.setOwner(detail.getOwner());
											HashMap<String, String> langHash = detail.getLangTranslations("description");
											codeDetailObj.setMultiLangDescHash(langHash);
										}
										detailObjHash.put( value, codeDetailObj);
									}									
									outputMultiLangCodeDesc(pubSpecObj,xmlAttr.getBformatAttr(),codeDetailObj,
										tag,value, outputBuf,false, isBatchJob);
								}							
							}
							else
							{
								if( value == null || value.length() == 0 )
								{
									value = outputValueForNull;
								}
								pubXmlUtil.writeItemXml(pubSpecObj, tag, value,
									null,pubOutput,
									outputBuf, isBatchJob);
							}
						}
						
					}
					pubXmlUtil.writeItemXml("</" + XMLUtils.getValidTagName(assocName) + ">", pubOutput, outputBuf,isBatchJob);
				}
			}
		}
		// The ordered dynamic attribute maps are cached per dynamic association id for the life of
		// this object. A null result from the profile is cached as an empty map so it is not
		// requested again.
		if (node.getDynControlAttr() != null
			&& node.getDynControlAttr().getBdynAssoc() != null)
		{
			LinkedHashMap<String, BformatAttr> dynFmtAttrHash = null;
			HashMap<String, LinkedHashMap<String, BformatAttr>> dynamicAttrFNameHash = null;
			if( dynamicAttrFNameHashByDynAssocId != null )
			{
				dynamicAttrFNameHash = dynamicAttrFNameHashByDynAssocId.get(
					node.getDynControlAttr().getBdynAssoc().getDynAssocId());
			}
			else
			{
				// create the cache on first use
				dynamicAttrFNameHashByDynAssocId = new HashMap<Long, HashMap<String, LinkedHashMap<String, BformatAttr>>>();				
			}
			// generate dynamic attr map by dynamic assoc id when run first time.
			if( dynamicAttrFNameHash == null )
			{
				dynamicAttrFNameHash = this.profilef_
					.getOrderedDynAssocAttrInfoListMap(node.getDynControlAttr()
					.getBdynAssoc(), bsession);
				if (dynamicAttrFNameHash == null)
					dynamicAttrFNameHash = new HashMap<String, LinkedHashMap<String, BformatAttr>>();
				
				dynamicAttrFNameHashByDynAssocId.put( node.getDynControlAttr().getBdynAssoc().getDynAssocId(), dynamicAttrFNameHash);
			}
			if (item != null)
			{
				CustomFormatAttrValue controlCfav = (CustomFormatAttrValue) item
					.getItemMap().get(
						"F_"
							+ node.getDynControlAttr().getFormatAttrId());
				// The control attribute's value selects which set of dynamic attributes applies.
				// An empty or missing control value writes no dynamic attributes.
				if (controlCfav != null && controlCfav.getValue() != null
					&& controlCfav.getValue().length() != 0)
				{
					dynFmtAttrHash = dynamicAttrFNameHash
						.get(controlCfav.getValue());
				}
				if (dynFmtAttrHash != null && dynFmtAttrHash.size() != 0)
				{
					Iterator<String> dynIter = dynFmtAttrHash.keySet()
						.iterator();
					while (dynIter.hasNext())
					{
						String fName = (String) dynIter.next();
						String value = null;
						CustomFormatAttrValue dynCfav = (CustomFormatAttrValue) item
							.getItemMap().get(fName);
						// A dynamic attribute with no value on the item is skipped unless null
						// values are published.
						if (dynCfav == null)
						{
							if (!pubSpecObj.isOutputNullAttrValue())
							{
								continue;
							}
						}
						else
						{
							value = dynCfav.getValue();
						}
						BformatAttr dynAttr = (BformatAttr) dynFmtAttrHash
							.get(fName);
						String name = dynAttr.getName();
						// A blank value becomes outputValueForNull, which is a single space by
						// default. That space trims to empty, so the check below passes only for
						// non-blank input or when the spec outputs null values. For example, "  "
						// with output-null off writes no dynamicAttr element.
						if( value == null || value.trim().length() == 0 )
							value = outputValueForNull;
						if( (value != null && value.trim().length() != 0) 
							||
							pubSpecObj.isOutputNullAttrValue() )
						{
							pubXmlUtil.writeItemXml("<dynamicAttr>", pubOutput, outputBuf, isBatchJob);
							
							// The name is escaped with forXML because it is placed into the XML
							// text directly.
							pubXmlUtil.writeItemXml("<attrName>" + StringUtils.forXML(name)
								+ "</" + "attrName" + ">",
								pubOutput, outputBuf, isBatchJob);
							List<String> attrValueList = null;
							String attrFName = "F_"
								+ dynAttr.getFormatAttrId();
							// attrValueList is filled only for repeatable attributes in
							// lower-level mode. Its entries then get one "valueDesc" each, and
							// otherwise the single value gets one "desc".
							if( multiLangInLowerLevel )
							{
								if( dynAttr.getRepeatableInd() != null
									&& dynAttr.getRepeatableInd().intValue() == 1 )
								{
									CustomFormatAttrValue cfav = null;
									if( item != null && item.getItemMap() != null )
										cfav = (CustomFormatAttrValue) item.getItemMap().get(attrFName);
									
									attrValueList = pubUtil.getRepeatableAttrData(cfav, dynAttr);
									outputRepeatableMultiLangXmlItemData(pubSpecObj,
										item, dynAttr,attrFName,"attrValue",
										attrValueList, outputBuf, isBatchJob);
								}
								else
								{
									outputMultiLangXmlItemData(jobSettingObj,
										item, dynAttr,attrFName,"attrValue",
										value, outputBuf, isBatchJob);
								}
							}
							else
							{
								outputMultiLangXmlItemData(jobSettingObj,
									item, dynAttr,attrFName,"attrValue",
									value, outputBuf, isBatchJob);
							}

							// support repeatable dynamic attribute data publishing.
							if( node.isDynAttrCodeDescInd() )
							{
								if (dynAttr.getBcodeSet() != null)
								{
									Long codeSetId = dynAttr.getBcodeSet().getCodeSetId();
									HashMap<String, CodeSetDetailObject> detailObjHash = codeDetailHash.get(codeSetId);
									if( detailObjHash == null )
									{
										detailObjHash = new HashMap<String, CodeSetDetailObject>();
										codeDetailHash.put( codeSetId, detailObjHash);
									}
									if (attrValueList != null)
									{
										for (String repeatValue : attrValueList)
										{
											CodeSetDetailObject codeDetailObj = (CodeSetDetailObject) detailObjHash.get(repeatValue);
											if (codeDetailObj == null)
											{
												BcodeSetDetail detail = profilef_.getCodeSetDetail(
													dynAttr.getBcodeSet().getCodeSetId(), repeatValue,
													bsession);
												codeDetailObj = new CodeSetDetailObject();
												if (detail != null)
												{
													codeDetailObj.setCode(detail.getCode());
													codeDetailObj.setDescription(detail.getDescription());
													codeDetailObj.setOwner(detail.getOwner());
													HashMap<String, String> langHash = detail.getLangTranslations("description");
													codeDetailObj.setMultiLangDescHash( langHash );
												}
												detailObjHash.put(repeatValue, codeDetailObj);
											}	
										}															
										if (attrValueList != null)
										{
											for (String repeatValue : attrValueList)
											{
												CodeSetDetailObject codeDetailObj = (CodeSetDetailObject) detailObjHash.get(repeatValue);
												outputMultiLangCodeDesc(pubSpecObj,dynAttr, codeDetailObj,
													"valueDesc",repeatValue, outputBuf,false, isBatchJob);
											}
										}
									}
									else
									{
										CodeSetDetailObject codeDetailObj = (CodeSetDetailObject) detailObjHash.get(value);
										if (codeDetailObj == null)
										{
											BcodeSetDetail detail = profilef_.getCodeSetDetail(
												dynAttr.getBcodeSet().getCodeSetId(), value,
												bsession);
											codeDetailObj = new CodeSetDetailObject();
											if (detail != null)
											{
												codeDetailObj.setCode(detail.getCode());
												codeDetailObj.setDescription(detail.getDescription());
												codeDetailObj.setOwner(detail.getOwner());
												HashMap<String, String> langHash = detail.getLangTranslations("description");
												codeDetailObj.setMultiLangDescHash( langHash );
											}
											detailObjHash.put(value, codeDetailObj);
										}
										outputMultiLangCodeDesc(pubSpecObj,dynAttr, codeDetailObj,
											"desc",value, outputBuf,true, isBatchJob);
									}
								}
							}
							else
							{
								// With the code description flag off, no code lookup is done and a
								// null detail is passed.
								outputMultiLangCodeDesc(pubSpecObj,dynAttr, null,
									"desc",value, outputBuf,true, isBatchJob);
							}
							pubXmlUtil.writeItemXml("</dynamicAttr>", pubOutput, outputBuf, isBatchJob);
						}
					}
				}
			}
		}
	}
}
