/*
 * Recalculates a price attribute before save by adding percentage markups to a base price and
 * optionally rounding the result. The percentages come from code sets: attributes picked by name
 * or by attribute group hold a code, and that code's detail record carries a property whose number
 * is the percentage. validate reads the rule properties, walks the repository's attribute
 * mappings, accumulates the markups against the base price and returns one value keyed by the
 * system name of the attribute named by the rule; incomplete markup configuration returns an empty
 * map instead.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

public class DemoPriceUpdatePreSaveCallout extends BaseCustomPreSaveValidationAction {
	private static String PKEY_MARKUP_ATTR_GROUP = "Attribute Group with Markup property" ;
	private static String PKEY_MARKUP_ATTR = "Attribute with Markup property" ;
	private static String PKEY_MARKUP_PROPERTY = "Markup property name" ;
	private static String PKEY_ROUNDING_TYPE = "Rounding Type" ;
	private static String PKEY_ROUNDING_VALUE = "Rounding Value" ;
	private static String PKEY_PRICE_ATTR = "Base Price Attribute" ;

	
	
	public Collection<String> getPropertyKeyList() throws Exception
	{
		ArrayList<String> propertyList = new ArrayList<String>() ;
		propertyList.add(PKEY_PRICE_ATTR) ;
		propertyList.add(PKEY_MARKUP_ATTR) ;
		propertyList.add(PKEY_MARKUP_ATTR_GROUP) ;
		propertyList.add(PKEY_MARKUP_PROPERTY) ;
		propertyList.add(PKEY_ROUNDING_TYPE) ;
		propertyList.add(PKEY_ROUNDING_VALUE) ;
		return propertyList ;
	}

	public OrderedHashMap<String, String[]> getPropertyKeyTypeMap() throws Exception
	{
		OrderedHashMap<String, String[]> propertyList = new OrderedHashMap<String, String[]>() ;
		propertyList.put(PKEY_PRICE_ATTR, new String[] { "0", "", "" }) ;
		propertyList.put(PKEY_MARKUP_ATTR, new String[] { "0", "", "" }) ;
		propertyList.put(PKEY_MARKUP_ATTR_GROUP, new String[] { "0", "", "" }) ;
		// The markup property entry's third element is MarkUp, and the rounding type entry lists
		// its choices separated by pipes.
		propertyList.put(PKEY_MARKUP_PROPERTY, new String[] { "0", "", "MarkUp" }) ;
		propertyList.put(PKEY_ROUNDING_TYPE, new String[] { "2", "NONE|Decimal|Whole Number", "NONE" }) ;
		propertyList.put(PKEY_ROUNDING_VALUE, new String[] { "0", "", "" }) ;
		
		return propertyList ;
	}

	public HashMap<String, CustomFormatAttrValue> validate(String ruleName, String formatAttrFName, ItemObject itemObj, 
			HashMap<String, String> rulePropertyHash, StringBuffer validationMsg, Session session, Connection conn) throws Exception
	{
		getLogger().fine("Enter with attrName = "+ ruleName + ", attrValue = " + formatAttrFName) ;
		HashMap<String, CustomFormatAttrValue> returnMap = new HashMap<String, CustomFormatAttrValue>() ;
		CustomRepositoryItem cri = (CustomRepositoryItem) itemObj ;
		
		ProfileFacade pf = ProfileFacade.getNewInstance() ;
		PropertyFacade ppf = PropertyFacade.getNewInstance() ;
		
		if (ruleName == null || ruleName.length() == 0)
			return returnMap ;
		
		if (rulePropertyHash == null || rulePropertyHash.size() == 0)
			return returnMap ;
		
		String markupAttrName = rulePropertyHash.get(PKEY_MARKUP_ATTR) ;
		String markupAttrGroup = rulePropertyHash.get(PKEY_MARKUP_ATTR_GROUP) ;
		String markupProperty = rulePropertyHash.get(PKEY_MARKUP_PROPERTY) ;
		String priceAttr = rulePropertyHash.get(PKEY_PRICE_ATTR) ;
		// Without a configured base price attribute, the attribute named Price is read.
		if (priceAttr == null || priceAttr.equals(""))
			priceAttr = "Price" ;
		// A blank markup property name ends the call with an empty map and no message, so no price
		// is written.
		if (markupProperty == null || markupProperty.equals(""))
		{
			markupProperty = "MarkUp" ;
			return returnMap ; 
		}
		
		// At least one of markup attribute and markup group is required; a blank one becomes null
		// so the loop can test for null, and only both blank logs and reports an error.
		if (markupAttrName == null || markupAttrName.equals(""))
		{
			markupAttrName = null ;
			if (markupAttrGroup == null || markupAttrGroup.equals(""))
			{
				getLogger().severe("The property " + PKEY_MARKUP_ATTR + " or the proeprty " + PKEY_MARKUP_ATTR_GROUP + " has no value specified. ") ;
				validationMsg.append("The property " + PKEY_MARKUP_ATTR + " or the proeprty " + PKEY_MARKUP_ATTR_GROUP + " has no value specified. ") ;
				return returnMap ;
			}
		}
		
		if (markupAttrGroup == null || markupAttrGroup.equals(""))
		{
			markupAttrGroup = null ;
			if (markupAttrName == null || markupAttrName.equals(""))
			{
				getLogger().severe("The property " + PKEY_MARKUP_ATTR + " or the proeprty " + PKEY_MARKUP_ATTR_GROUP + " has no value specified. ") ;
				validationMsg.append("The property " + PKEY_MARKUP_ATTR + " or the proeprty " + PKEY_MARKUP_ATTR_GROUP + " has no value specified. ") ;
				return returnMap ;
			}
		}
		
		String roundType = rulePropertyHash.get(PKEY_ROUNDING_TYPE) ;
		// NONE, blank or missing rounding type, and a blank rounding value, become null, meaning
		// no rounding.
		if (roundType == null || roundType.equals("") || roundType.equalsIgnoreCase("NONE"))
			roundType = null ;
		String roundValue = rulePropertyHash.get(PKEY_ROUNDING_VALUE) ;
		if (roundValue == null || roundValue.equals(""))
			roundValue = null ;
			
		
		// attrNameToSysIdMap contains format attribute name to attribute id mapping of current repository.
		MasterRepositoryObject mro = cri.getMasterDetailObject() ; 
		if (mro == null)
			mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), cri.getCurSession()) ;

		HashMap<String, String> attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId()) ;
		
		String calcPriceAttrFname = attrNameToSysIdMap.get(ruleName) ;
		// The base price is read by attribute name; a missing value counts as 0, and an
		// unparseable one also leaves priceDbl at 0, so every markup then adds nothing.
		String priceValue = cri.getDataByFormatAttrName(priceAttr) ;
		if (priceValue == null)
			priceValue = "0" ;
		getLogger().fine("priceValue = " + priceValue) ;
	
		double priceDbl = 0 ;
		try {
			priceDbl = new Double(priceValue) ;
		} catch (Exception e) {
			;
		}
	
		// Each markup is a percentage of the original price, not of the running total, so markups
		// of 10 and 5 on 100 give 115, not 115.5.
		double priceSum = priceDbl ;
			
		boolean found = false;
		for (BrepositoryFmtAttrMapping rfam : mro.getRepositoryFmtAttrMappingList()) 
		{
			BformatAttr markupBfa = null;
			// By name only the first matching mapping counts, while every attribute in the named
			// group counts; a mapping matching both is added once, because markupBfa is reset per
			// mapping.
			if (!found && markupAttrName != null && rfam.getBformatAttr().getName().equalsIgnoreCase(markupAttrName)) 
			{
				markupBfa = rfam.getBformatAttr() ;
				found = true;
			}
			if (markupAttrGroup != null && rfam.getBformatAttr().getBattrGroup().getName().equalsIgnoreCase(markupAttrGroup)) 
			{  
				markupBfa = rfam.getBformatAttr() ;
			}
			// Only attributes tied to a code set can carry a markup; the rest are skipped.
			if (markupBfa != null && markupBfa.getBcodeSet() != null)
			{
				double markupDbl = 0 ;

				// The item's value map is keyed by F_ followed by the format attribute id.
				CustomFormatAttrValue cfav = cri.getItemMap().get("F_" + markupBfa.getFormatAttrId()) ;
				if (cfav != null)
				{
					// A blank code, a code with no detail record or no matching property leaves
					// the markup at 0, and an unparseable property value is likewise treated as 0.
					if (cfav.getValue() != null && cfav.getValue().trim().length() > 0)	
					{
						String csdValue = cfav.getValue() ;
						BcodeSetDetail csd = pf.getCodeSetDetail(markupBfa.getBcodeSet().getCodeSetId(), csdValue, cri.getCurSession()) ;
						if (csd != null)
						{
							List<BpropertyValue> propList  = ppf.getPropertyValueListByObjId(csd.getCodeSetDetailId(), "BcodeSetDetail", cri.getCurSession(), null) ;
							if (propList != null && propList.size() > 0)
							{
								Iterator <BpropertyValue> propIter = propList.iterator() ;
								boolean propFound = false ;
								// Stops at the first property whose name matches the markup
								// property name, ignoring case.
								while (propIter.hasNext() && !propFound)
								{
									BpropertyValue prop = propIter.next() ;
									if (prop.getBproperty().getPropertyName().equalsIgnoreCase(markupProperty))
									{
										try {
											Double thisValue = new Double(prop.getPropertyValue()) ;
											markupDbl = thisValue.doubleValue() ;
										} catch (Exception e) {
											;
										}
										propFound = true ;
									}
								}
							}
						}
					}
					
					// E.g. a markup of 10 on a price of 250 adds 0.10 × 250 = 25.
					double add = ((markupDbl / 100) * priceDbl) ;
					priceSum += add ;
				}
			}
		}
		
		String finalValueStr = "" ;
		if (roundType != null && !roundType.equalsIgnoreCase("NONE"))
		{
			if (roundValue == null)
				roundValue = "0" ;
			
			// The digit count builds a DecimalFormat pattern, 0 giving #, 1 giving #.0 and 2
			// giving #.00, so 107.456 with 2 becomes 107.46; Decimal and Whole Number differ only
			// through this value, and a non-integer value throws NumberFormatException out of
			// validate.
			int r = Integer.parseInt(roundValue) ;
			String f = "#" ;
			
			if (r > 0)
				f += ".0" ;
			
			for (int i = 1 ; i < r ; i++)
				f += "0" ;
			
			DecimalFormat df = new DecimalFormat(f) ;
			finalValueStr = df.format(priceSum) ;
		}
		else 
		{
			// Without rounding, the double's default string form is used, e.g. 110.0.
			finalValueStr = priceSum + "" ;
		}

		// The result is keyed by the system name of the attribute the rule is named after.
		returnMap.put(calcPriceAttrFname, this.getAttributeCustomFormatAttrValue(calcPriceAttrFname, finalValueStr)) ;
		return returnMap ;
	}
}
