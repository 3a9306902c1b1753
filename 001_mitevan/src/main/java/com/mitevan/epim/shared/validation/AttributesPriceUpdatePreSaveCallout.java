/*
 * Prices an item before it is saved, using a parent record found through a named repository link.
 * validate reads three prompted properties from propertyHash: the link name, the rounding type and
 * the rounding value. These keys are the same ones declared by getPropertyKeyList and
 * getPropertyKeyTypeMap. validate turns the link's join conditions into an AND search through
 * setupTextSearchConfig and reads Base Markup and Base Cost from the single match with
 * getItemDataAttrVal. It adds MarkUp properties from the item's picklist variant values and
 * formats the total. The result map holds at most one entry, keyed by the priced attribute's field
 * name, and is empty whenever a prerequisite is missing.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webservice.SearchCondition;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

public class AttributesPriceUpdatePreSaveCallout extends BaseCustomPreSaveValidationAction {

	private static String PKEY_SEARCH_REPO_LINK="Search Repository Link";	//indicates a prompted value 
	private static String PKEY_ROUNDING_TYPE="Rounding Type"; //indicates a prompted value
	private static String PKEY_ROUNDING_VALUE="Rounding Value"; //indicates a prompted value
	
    @Override
    public Collection<String> getPropertyKeyList() throws Exception {
         ArrayList<String> propertyList = new ArrayList<String>();
         propertyList.add(PKEY_SEARCH_REPO_LINK);
         propertyList.add(PKEY_ROUNDING_TYPE);
         propertyList.add(PKEY_ROUNDING_VALUE);
         return propertyList;
    }
    
    
    @Override
    public OrderedHashMap<String,String[]> getPropertyKeyTypeMap() throws Exception {
         OrderedHashMap<String,String[]> propertyList = new OrderedHashMap<String, String[]>();
         propertyList.put(PKEY_SEARCH_REPO_LINK,new String[]{"0","",""});
         // The middle entry lists the pipe-separated choices that validate compares
         // case-insensitively, and NONE is treated by validate the same as no rounding.
         propertyList.put(PKEY_ROUNDING_TYPE,new String[]{"2","NONE|Decimal|Whole Number", "NONE"});
         propertyList.put(PKEY_ROUNDING_VALUE,new String[]{"0","",""});
         return propertyList;
    }

	/**
	 * Returns an empty map without computing anything when attrName or propertyHash is empty, when
	 * the link is unknown, when the parent search does not yield exactly one item, or when either
	 * base value is empty; only the missing-link case also appends to errMsg.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, CustomFormatAttrValue> validate(String attrName, String attrValue,
			ItemObject itemData, HashMap<String, String> propertyHash, StringBuffer errMsg, Session session, Connection conn) throws Exception {
		
		getLogger().fine("Enter with attrName = " + attrName + ", attrValue = " + attrValue );
		
		HashMap<String,CustomFormatAttrValue> returnMap = new HashMap<String,CustomFormatAttrValue>();
		
		CustomRepositoryItem cri = (CustomRepositoryItem)itemData;  
		ProfileFacade pf = ProfileFacade.getNewInstance();
		PropertyFacade ppf = PropertyFacade.getNewInstance();
		RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
		
		BuserPreference userPref = null;
		
		List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList();	//only logged
		
		//Check input attribute
		if(attrName == null || attrName.length() == 0) {
			return returnMap;
		}
		
		//Check input propertyHash
		if(propertyHash == null || propertyHash.size() == 0) {
			return returnMap;
		}
		
		if(diffList != null) {
			Iterator<RepositoryItemDiff> diffIter = diffList.iterator();
			while (diffIter.hasNext()) {
				RepositoryItemDiff rid = diffIter.next();
				getLogger().fine( "  diffList entry = Name: " + rid.getName() + ", newAttrValue: " + rid.getNewValue()+ ", oldAttrValue: " + rid.getOldValue());
			}
		}
		
		String repoLinkName = propertyHash.get(PKEY_SEARCH_REPO_LINK);
		if(repoLinkName == null || repoLinkName.equals("")) {
			getLogger().severe("The property " + PKEY_SEARCH_REPO_LINK + " has no value specified. ");
			errMsg.append("The property " + PKEY_SEARCH_REPO_LINK + " has no value specified. ");
			return returnMap;
		}
		
		String roundType = propertyHash.get(PKEY_ROUNDING_TYPE);
		// Normalising NONE and blanks to null lets the rounding branch below test a single
		// condition.
		if(roundType == null || roundType.equals("") || roundType.equalsIgnoreCase("NONE")) {
			roundType = null;
		}
		
		String roundValue = propertyHash.get(PKEY_ROUNDING_VALUE);
		if(roundValue == null || roundValue.equals("")) {
			roundValue = null;
		}
		
		// The master detail already attached to the item is reused, and it is loaded by repository
		// id only when absent.
		MasterRepositoryObject mro = cri.getMasterDetailObject();
		if (mro == null) {
			mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(),
                    itemData.getCurSession());
		}
		
		HashMap<String,String>attrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
		String priceAttrFname = attrNameToSysIdMap.get(attrName);	//need the field name for use later
			
		HashMap<String,String>searchAttrNameToValMap = new HashMap<String,String>();
		String childAttr = null;
		String parentAttr = null;
		BlinkRelationship lr = null;
		MasterRepositoryObject parentMro = null;
		HashMap<String,String>parentAttrNameToSysIdMap = null;
		
		// The first lookup resolves the relationship by name; a null result skips all pricing and
		// returns the empty map with no error message.
		lr = RepositoryLinkFacade.getInstance().getLinkRelationship(repoLinkName, bsession); //get additional info about the rel
		if (lr != null) {
			lr = RepositoryLinkFacade.getInstance().getLinkRelationship(lr.getLinkRelationshipId(), true, bsession); //get missing join condition info				
			parentMro = RepositoryFacade.getInstance().getMasterDetail(lr.getBmasterRepository().getMasterRepositoryId(), itemData.getCurSession());	//need to get the object (parent) in order to get the attribute names
			parentAttrNameToSysIdMap = DataCacheManager.getAttrNameToSysIdMap(lr.getBmasterRepository().getMasterRepositoryId());

			Set<BlinkJoinCondition> jcList = lr.getBlinkJoinConditions();
			if(jcList != null) {
				// build list of attr name/value pairs for use in searching; each should be treated as =, ANDed together
				for (BlinkJoinCondition jc : jcList) {
					parentAttr = jc.getBformatAttrByParentFormatAttrId().getName();
					childAttr  = jc.getBformatAttrByChildFormatAttrId().getName();
					String childAttrVal = itemData.getDataByFormatAttrName(childAttr);	
					// Keys are parent attribute names, so two conditions on the same parent
					// attribute keep only the last child value; e.g. parent SKU joined to child
					// Parent SKU searches SKU equal to this item's Parent SKU value.
					searchAttrNameToValMap.put(parentAttr, childAttrVal);
				}
			} 
		
			BtextSearchConfig textSearchConfig = setupTextSearchConfig(searchAttrNameToValMap,parentAttrNameToSysIdMap,parentMro, cri);	
			CustomRepositoryItemList crItemList = rdf.getItemList(parentMro, userPref, null, 
					textSearchConfig, false, null, null, true, 1, 10,
					itemData.getCurSession());
			getLogger().fine("after getItemList for Product; list size = " + crItemList.getTotalRows().intValue() + ".");

			String baseMarkupValue = null;
			String baseCostValue = null;
			// A total of -1 is accepted only when the returned page holds exactly one item; zero
			// or several matches leave both base values null, so no price is produced.
			if(crItemList.getTotalRows().intValue() == 1 || (crItemList.getTotalRows().intValue() == -1 && crItemList.getItems().size() == 1)) {						
				Iterator<?> crIter = crItemList.getItems().iterator();
				CustomRepositoryItem prodCri = (CustomRepositoryItem) crIter.next();									
				
				// Both names are resolved through the parent repository's map, and a missing
				// attribute yields an empty string that fails the length check below.
				baseMarkupValue = getItemDataAttrVal(prodCri,"Base Markup",parentAttrNameToSysIdMap);
				baseCostValue = getItemDataAttrVal(prodCri,"Base Cost",parentAttrNameToSysIdMap);														
			}
			
			if(baseMarkupValue != null && baseCostValue != null && baseMarkupValue.length() > 0 && baseCostValue.length() > 0) {
				getLogger().fine( "baseMarkupValue = " + baseMarkupValue + "; baseCostValue = " + baseCostValue);
			 HashMap<String, BformatAttr> variantFnameBFAMap = DataCacheManager.getProfileVariantFnameBFAMap(mro.getMasterRepository().getBprofile().getProfileId());
				
				// A non-numeric stored value makes the Double constructor throw
				// NumberFormatException, which propagates out of validate.
				double baseMarkup = new Double(baseMarkupValue).doubleValue();
				double baseCost =  new Double(baseCostValue).doubleValue();
				
				double allMarkupValues = 0d;
				// Every variant attribute of this item's profile is visited, but only picklist
				// attributes with a non-blank value on the current item contribute.
				if(variantFnameBFAMap != null && variantFnameBFAMap.size() > 0) {
					Iterator varIter = variantFnameBFAMap.keySet().iterator(); //get the iterator- all fieldnames as Strings
					while (varIter.hasNext()) { //Iterate through the field names.
						String variantFname = (String)varIter.next();	//get the fieldName
						BformatAttr bfa = variantFnameBFAMap.get(variantFname); //get the object so we can find out if it is a picklist
						//see if it is a picklist
						if(bfa.getBcodeSet() != null) {
							CustomFormatAttrValue cfav = cri.getItemMap().get(variantFname);
							if(cfav != null && cfav.getValue() != null && cfav.getValue().trim().length() > 0) {
								String csdValue = cfav.getValue();
								BcodeSetDetail csd = pf.getCodeSetDetail(bfa.getBcodeSet().getCodeSetId(), csdValue, itemData.getCurSession());
								if(csd != null) {
									List<BpropertyValue> propList =  ppf.getPropertyValueListByObjId(csd.getCodeSetDetailId(), 
											"BcodeSetDetail", itemData.getCurSession(), null); //see if there are any Properties
									if(propList != null && propList.size() > 0){
										//Now look for the specific Property
										Iterator<BpropertyValue> propIter = propList.iterator();
										boolean propFound = false;
										// The scan stops at the first property named MarkUp in any
										// case, so each code set detail adds at most one markup
										// value.
										while(propIter.hasNext() && !propFound) {
											BpropertyValue prop = propIter.next();
											if(prop.getBproperty().getPropertyName().equalsIgnoreCase("MarkUp")) {
												Double thisValue = new Double(prop.getPropertyValue());
												allMarkupValues += thisValue.doubleValue(); //keep summing the markup values from the Code Set Details
												propFound = true;
												
											}
										}
									}
								}
							}								
						}
					}
				}	
				
				// Markups are summed as fractions rather than compounded: base markup 0.25 plus
				// variant markups 0.10 with base cost 40 gives (1 + 0.35) * 40 = 54.0.
				double finalValue = (1 + (allMarkupValues + baseMarkup)) * baseCost;
				String finalValueStr = "";
				
				if( roundType != null && !roundType.equalsIgnoreCase("NONE")) {
					// A missing rounding value becomes 0, so Decimal rounding then formats with no
					// fraction digits; a non-integer value makes parseInt throw.
					if (roundValue == null) {
						roundValue = "0";
					}
					
					if(roundType.equalsIgnoreCase("Decimal")) {
						// The pattern gets one zero per requested digit: r = 2 builds "#.00", r =
						// 1 "#.0", and zero or negative r leaves "#". DecimalFormat rounds
						// HALF_EVEN by default, so 54.125 with "#.00" becomes "54.12" and 54.0
						// becomes "54.00".
						int r = Integer.parseInt(roundValue);
						String f = "#";
						if (r > 0) {
							f += ".0";
						}
						for(int i = 1; i < r; i++ ) {
							f += "0";
						}
						DecimalFormat df = new DecimalFormat(f);
						finalValueStr = df.format(finalValue);
					} else if(roundType.equalsIgnoreCase("Whole Number")) {
						// Whole Number ignores the rounding value and formats with "#", so 54.5
						// becomes "54" under HALF_EVEN.
						finalValueStr = new DecimalFormat("#").format(finalValue);
					}
				} else {
					// Unrounded output uses Double.toString, e.g. "54.0", and switches to exponent
					// notation from 10^7 upward.
					finalValueStr = "" + finalValue;
				}
					
				// The computed value is stored under the field name of the attribute being
				// validated.
				returnMap.put(priceAttrFname,getAttributeCustomFormatAttrValue(priceAttrFname,finalValueStr));
			
			}
		
		}
		
		return returnMap;
		
	}
	
	/**
	 * Maps the display name to a field name, then reads that field from the item's map; yields an
	 * empty string when either lookup misses, or whatever value the entry holds, which may be
	 * null.
	 */
	private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String,String>attrNameToSysIdMap) throws Exception {
		//get value of the named attribute from the passed item; empty if not found
		String retVal = "";	  
		String attrFName = attrNameToSysIdMap.get(attrName);	//get the field name for use later
		if(attrFName != null) {
			CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
			if(cfav != null) {
				retVal = cfav.getValue();
			}
		}
		
		return retVal;
		
		
	}
	
	/**
	 * Builds one case-sensitive VARCHAR equality condition per map entry, combined with AND,
	 * translating each attribute name to a field name with the supplied map; a null or empty map
	 * yields a null config.
	 */
	private static BtextSearchConfig setupTextSearchConfig(
			HashMap<String,String>searchAttrNameToValMap,
			HashMap<String,String> attrNameToSysIdMap,
			MasterRepositoryObject mro,
			CustomRepositoryItem itemData)
						   throws Exception {
		BtextSearchConfig tsc = null;

		// Create a set of scs from the values in the hashmap
		if(searchAttrNameToValMap != null && searchAttrNameToValMap.size() > 0) {
			// The array is sized to the map, and its order follows HashMap iteration, which does
			// not matter for an AND search.
			SearchCondition[] scArray = new SearchCondition[searchAttrNameToValMap.size()];

			Iterator<String> iter = searchAttrNameToValMap.keySet().iterator();
			int i = 0;
			while(iter.hasNext()) {
				String attrName = iter.next();
				String attrFName = attrNameToSysIdMap.get(attrName);	//get the field name for use later
				String attrValue = searchAttrNameToValMap.get(attrName);
				SearchCondition sc = new SearchCondition();
				sc.setAttributeName(attrFName);
				sc.setOperator("=");
				sc.setValue(attrValue);
				sc.setDataType("VARCHAR");
				sc.setCaseInsensitiveSearch( new Boolean(false));
				scArray[i++] = sc;
			}

			boolean isANDIndicator = true;

			// No linked repositories are supplied, so the conditions cover only the parent
			// repository's own fields.
			HashMap<Long, BmasterRepository> linkedRepoHash = null;
			tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray, isANDIndicator, mro, linkedRepoHash, itemData.getCurSession());
		}
		
		return tsc;
	}
}
