/*
 * Fills a group of taxonomy or hierarchy attributes on a repository item from the value of one
 * source attribute. validate reads three configured properties and looks up the named code set.
 * Depending on the pairing type and the code set's path code, it splits a dotted value or walks a
 * code's parent chain, producing a code and description for each level. Each target value comes
 * from putItemDataAttrVal, which resolves attribute names to system ids through the cached name
 * map, and results are returned keyed by system id. Problems go to errMsg and the log, while any
 * values already collected are still returned.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateTaxonomyAttributes extends BaseCustomPreSaveValidationAction {
	
	/**
	 * Property keys used to read propertyHash in validate.
	 */
	private static String TAXONOMY_ATTR_LIST="List of Taxonomy Attributes in order";
	private static String TAX_HEIR_NAME="Name of Taxonomy or Heirarchy";
	private static String PATH_TYPE_APPLICATION="Taxonomy/Hierarchy to Attribute Pairing";
	/**
	 * These two strings are the allowed values of the pairing property, not keys of their own.
	 */
	private static String CODE_TO_CODE_DETAIL="(Sequential)Key: Code, Value: Description";
	private static String CODE_TO_ATTR="(Sequential)Comma Delimited Attribute List";
	
	/**
	 * Only the three property keys are listed; the two pairing choices are offered as values
	 * through getPropertyKeyTypeMap.
	 */
	public Collection<String> getPropertyKeyList() throws Exception {
		ArrayList<String> propertyList=new ArrayList<String>();
		propertyList.add(TAXONOMY_ATTR_LIST);
		propertyList.add(TAX_HEIR_NAME);
		propertyList.add(PATH_TYPE_APPLICATION);
		return propertyList;
	}

	 public OrderedHashMap<String,String[]> getPropertyKeyTypeMap() throws Exception
	  {
	    OrderedHashMap<String,String[]> propertyList=new OrderedHashMap<String,String[]>();
	    // Each key maps to a three-element array. For the pairing property, the second element
	    // joins both choices with "|" and the third is CODE_TO_ATTR, while the other keys leave
	    // both blank.
	    propertyList.put(TAXONOMY_ATTR_LIST,new String[]{"1","",""});
	    propertyList.put(TAX_HEIR_NAME,new String[]{"0","",""});
	    propertyList.put(PATH_TYPE_APPLICATION,new String[]{"2",CODE_TO_ATTR+"|"+CODE_TO_CODE_DETAIL,CODE_TO_ATTR});
	    return propertyList;
	  }

	@SuppressWarnings({ "unchecked", "deprecation" })
	public HashMap<String,CustomFormatAttrValue> validate(String attrName,String attrValue,ItemObject itemData,HashMap<String,String> propertyHash,StringBuffer errMsg,Session session,Connection conn) throws Exception
	  {
	    getLogger().fine("Enter with attrName = "+attrName+", attrValue = "+attrValue);
	    HashMap<String,CustomFormatAttrValue> returnMap=new HashMap<String,CustomFormatAttrValue>();
	    CustomRepositoryItem cri=(CustomRepositoryItem)itemData;
        // An empty attribute name or an empty property set yields an empty map with no error
        // message.
        if(attrName==null||attrName.length()==0)
          return returnMap;
	    if(propertyHash==null||propertyHash.size()==0)
	      return returnMap;
        String taxHierInputAttrList=propertyHash.get(TAXONOMY_ATTR_LIST);
        String taxHierName=propertyHash.get(TAX_HEIR_NAME);
        String parseAttrListType=propertyHash.get(PATH_TYPE_APPLICATION);
        // The attribute list is required in every mode: JSON pairs in the code-to-description
        // mode, comma-separated names otherwise.
        if(taxHierInputAttrList==null || taxHierInputAttrList.equals("")){
        	getLogger().severe("The property "+TAXONOMY_ATTR_LIST+" has no value specified. ");
            errMsg.append("The property "+TAXONOMY_ATTR_LIST+" has no value specified. ");
            return returnMap;
        }
        MasterDetailObject mro=cri.getMasterDetailObject();
        // Falls back to loading the master detail from the repository facade when the item does
        // not carry one.
        if(mro == null)mro=RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(),itemData.getCurSession());
        // The map belongs to the master repository, so every attribute name used below, whether
        // source or target, is resolved through it.
        HashMap<String,String> attrNameToSysIdMap=DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());
        String taxHeirFName=attrNameToSysIdMap.get(attrName);
        // The source attribute's system id is treated as two leading characters followed by a
        // numeric id. The remainder is parsed as a Long to fetch its format attribute, whose
        // special function indicator gates two of the modes.
        String parsedTaxHierAttr=taxHeirFName.substring(2);
        BformatAttr bTaxHierAttr = mro.getBformatAttr(Long.valueOf(parsedTaxHierAttr));  
        JSONArray JSONAttributeList=null;
        int JSONEntryNum=0;
    	// Only the code-to-description mode parses the list as JSON: an array of single-key
    	// objects, each mapping a code attribute name to the attribute that receives its
    	// description, in level order. In comma mode, JSONAttributeList stays null and
    	// JSONEntryNum stays 0.
    	if(!parseAttrListType.equals(CODE_TO_ATTR)){
    		JSONAttributeList=new JSONArray(taxHierInputAttrList);
    		JSONEntryNum=JSONAttributeList.length();
    	}
        
        BcodeSet codeSet=null;
        OrderedHashMap<String,BcodeSetDetail> codeSetDetailMap=null;
        codeSet=ProfileFacade.getInstance().getCodeSet(taxHierName,bsession);
        String desc="";
        // A missing code set ends the call with an empty map and an error message.
        if(codeSet==null){
        	errMsg.append("No codeSet found for the name "+taxHierName);
            getLogger().severe("No codeSet found for the name "+taxHierName);
            return returnMap;
        }
        codeSetDetailMap=ProfileFacade.getInstance().getCodeSetDetailMap(codeSet.getCodeSetId(),false,bsession);
        // Path-coded sets: the value is a dotted path whose segment idx is the code for level idx.
        // For example, "A.B" with three pairs writes A and its description into pair 0, B into
        // pair 1, and leaves pair 2 untouched. A path with more segments than pairs is skipped
        // without an error.
        if(parseAttrListType.equals(CODE_TO_CODE_DETAIL) && codeSet.getPathCode()!=0){
        String[] taxHierStrArr=null;
        long spcFuncInd=bTaxHierAttr.getSpecialFunctionInd();
        // 25 and 10002 are the taxonomy/hierarchy special function indicators
        if(spcFuncInd==25L||spcFuncInd==10002L){
	        taxHierStrArr=attrValue.split("\\.");
	        	if(taxHierStrArr!=null && taxHierStrArr.length<=JSONEntryNum){
	        	BcodeSetDetail detail=null;
	        	try{
	            for(int idx=0;idx<taxHierStrArr.length;idx++){
		            String curTaxHeirCode=taxHierStrArr[idx];
		            JSONObject tempPair=JSONAttributeList.getJSONObject(idx);
		            String cscAttrName=tempPair.names().getString(0);
		            String cscdAttrName=tempPair.getString(cscAttrName);
		            String cscAttrNameFname=attrNameToSysIdMap.get(cscAttrName);
		            String cscdAttrNameFname=attrNameToSysIdMap.get(cscdAttrName);
                    returnMap.put(cscAttrNameFname,putItemDataAttrVal(cri,cscAttrName, curTaxHeirCode,attrNameToSysIdMap));
		            detail=codeSetDetailMap.get(curTaxHeirCode);
		            desc=detail.getDescription();
                    returnMap.put(cscdAttrNameFname,putItemDataAttrVal(cri,cscdAttrName, desc,attrNameToSysIdMap));
	            }//end for loop
	        	}catch(Exception ex){
	            	ex.printStackTrace();
	            	 getLogger().severe("Invalid codeSet name "+taxHierName+" Error: "+ex.getMessage());
	            	 errMsg.append("Invalid codeSet name "+taxHierName+" Error: "+ex.getMessage());
	        	}
	        	}
            }//end if for taxonomy etc spec function type
        }
        else if(parseAttrListType.equals(CODE_TO_CODE_DETAIL) && codeSet.getPathCode()==0){
        	if(codeSetDetailMap.containsKey(attrValue)){
        		LinkedList<String> traversedCodes=new LinkedList<String>();
        		traversedCodes.add(attrValue);
        		BcodeSetDetail nextCodeSetDetailChild=codeSetDetailMap.get(attrValue);
        	    while(nextCodeSetDetailChild.getParentCode()!=null && !nextCodeSetDetailChild.getParentCode().equals("")){
        	            nextCodeSetDetailChild=codeSetDetailMap.get(nextCodeSetDetailChild.getParentCode());
        	            // Adding at the front keeps the list root first, e.g. C with parent B and
        	            // grandparent A gives [A, B, C], so list index idx matches JSON pair idx.
        	            traversedCodes.addFirst(nextCodeSetDetailChild.getCode());
        	     }//end while loop
        	      try{
        	        BcodeSetDetail detail=null;
        	        // Iteration runs deepest level first, but each level writes only its own pair,
        	        // so the order does not change the result. A chain longer than the pair list
        	        // makes getJSONObject throw into the catch below.
        	        for(int idx=traversedCodes.size()-1;idx>=0;idx--){
        	             String curTaxHeirCode=traversedCodes.get(idx);
        	             JSONObject tempPair=JSONAttributeList.getJSONObject(idx);
        	             String cscAttrName=tempPair.names().getString(0);
        	             String cscdAttrName=tempPair.getString(cscAttrName);
        	             String cscAttrNameFname=attrNameToSysIdMap.get(cscAttrName);
        	             String cscdAttrNameFname=attrNameToSysIdMap.get(cscdAttrName);
        	             returnMap.put(cscAttrNameFname,putItemDataAttrVal(cri,cscAttrName, curTaxHeirCode,attrNameToSysIdMap));
        	             detail=codeSetDetailMap.get(curTaxHeirCode);
        	             desc=detail.getDescription();
        	             returnMap.put(cscdAttrNameFname,putItemDataAttrVal(cri,cscdAttrName, desc,attrNameToSysIdMap));
        	        }//end for loop
        	        // Pairs deeper than the code's level get an empty code and description, so the
        	        // item keeps no values below the chosen level. With [A, B, C] and five pairs,
        	        // pairs 4 and then 3 are blanked.
        	        if(traversedCodes.size()<JSONAttributeList.length()){
        	        	int leftOverPos=JSONAttributeList.length();
        	        	while(leftOverPos>traversedCodes.size()){
        	        	  leftOverPos--;
        	        	  JSONObject tempPair=JSONAttributeList.getJSONObject(leftOverPos);
        	              String cscAttrName=tempPair.names().getString(0);
        	              String cscdAttrName=tempPair.getString(cscAttrName);
        	              // The local names here are swapped relative to the loop above, but each
        	              // system id is still paired with its own attribute name, so both
        	              // attributes of the pair are set to empty.
        	              String cscdAttrNameFname=attrNameToSysIdMap.get(cscAttrName);
        	              String cscAttrNameFname=attrNameToSysIdMap.get(cscdAttrName);
        	              returnMap.put(cscdAttrNameFname,putItemDataAttrVal(cri,cscAttrName,"",attrNameToSysIdMap));
        	              returnMap.put(cscAttrNameFname,putItemDataAttrVal(cri,cscdAttrName,"",attrNameToSysIdMap));
        	        	}
        	        }
        	         }catch(Exception ex){
        	            	ex.printStackTrace();
        	            	 getLogger().severe("Invalid codeSet name "+taxHierName+" Error: "+ex.getMessage());
        	            	 errMsg.append("Invalid codeSet name "+taxHierName+" Error: "+ex.getMessage());
        	        	}
        	}//end if for containsKey
        }
        else if(parseAttrListType.equals(CODE_TO_ATTR) && codeSet.getPathCode()==2){
        	long spcFuncInd=bTaxHierAttr.getSpecialFunctionInd();
            if(spcFuncInd==25L||spcFuncInd==10002L){
        	// A dotted value spreads across the names, e.g. "A.B" with "x,y,z" sets x to A, y to B
        	// and z to empty. Neither this case nor the next does anything when the list holds a
        	// single name.
        	if(attrValue!=null && attrValue.contains(".")){
    			String[] attrsToPutArr=attrValue.split("\\.");
    			if(taxHierInputAttrList.contains(",")){
    				String[] taxAttrArr=taxHierInputAttrList.split(",");
    				for(int i=0; i<taxAttrArr.length; i++){
    					if(i<attrsToPutArr.length){
    						String curAttrValue=attrsToPutArr[i];
    						String curTaxAttrName=taxAttrArr[i];
    				        String curTaxFName=attrNameToSysIdMap.get(curTaxAttrName);
    				        returnMap.put(curTaxFName,putItemDataAttrVal(cri,curTaxAttrName, curAttrValue,attrNameToSysIdMap));
    					}else{
    						String curTaxAttrName=taxAttrArr[i];
    						String curTaxFName=attrNameToSysIdMap.get(curTaxAttrName);
    				        returnMap.put(curTaxFName,putItemDataAttrVal(cri,curTaxAttrName, "",attrNameToSysIdMap));
    					}
    				}
    			}//end contains ,
    		}//end if for contains .
        	else if(attrValue!=null && !attrValue.isEmpty()){
        		if(taxHierInputAttrList.contains(",")){
        			String[] taxAttrArr=taxHierInputAttrList.split(",");
        			String firstTaxAttrName=taxAttrArr[0];
        		    String firstTaxAttrFName=attrNameToSysIdMap.get(firstTaxAttrName);
    				returnMap.put(firstTaxAttrFName,putItemDataAttrVal(cri,firstTaxAttrName, attrValue,attrNameToSysIdMap));
    				//TODO check to see if this needs to be wiped out or not.
    				int delayedStartingPoint=1;
    				for(int i=delayedStartingPoint; i<taxAttrArr.length; i++){
    						String curTaxAttrName=taxAttrArr[i];
    						String curTaxFName=attrNameToSysIdMap.get(curTaxAttrName);
    				        returnMap.put(curTaxFName,putItemDataAttrVal(cri,curTaxAttrName, "",attrNameToSysIdMap));
    				}
        		}//end if for contains ,
        	}else if(attrValue==null||attrValue.equals("")){
        			String[] taxAttrArr=taxHierInputAttrList.split(",");
        			String firstTaxAttrName=taxAttrArr[0];
    				for(int i=0; i<taxAttrArr.length; i++){
    					String curTaxAttrName=taxAttrArr[i];
    				    String curTaxFName=attrNameToSysIdMap.get(curTaxAttrName);
    				    returnMap.put(curTaxFName,putItemDataAttrVal(cri,curTaxAttrName, "",attrNameToSysIdMap));
    				}
        	}
            }//end if for spcFuncInd
        }
        bTaxHierAttr.getRepeatSeparator();
        EnvironmentManager.getInstance().getConfig("mykey");
        return returnMap;
	}//end validate

	/**
	 * Reads the item's current value for a display name, returning an empty string when the name
	 * has no system id or the item holds no value for it.
	 */
	private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName,HashMap<String,String> attrNameToSysIdMap) throws Exception{
		String retVal="";
		//Get the fName to mro attr name to get value in the item
		String attrFName=attrNameToSysIdMap.get(attrName);
		if(attrFName!=null){
			CustomFormatAttrValue cfav=itemData.getItemMap().get(attrFName);
			if(cfav!=null)retVal=cfav.getValue();
		}
		return retVal;
	}
	/**
	 * Returns the item's existing value object for the name with its value overwritten, or a new
	 * one when the item has none, and null when the name has no system id. validate stores the
	 * result under that same system id in its return map.
	 */
	private static  CustomFormatAttrValue putItemDataAttrVal(CustomRepositoryItem itemData, String attrName,String attrValue,HashMap<String,String> attrNameToSysIdMap) throws Exception{
		CustomFormatAttrValue retVal=null;
		//Get the fName to mro attr name to set value in the item
		String attrFName=attrNameToSysIdMap.get(attrName);
		if(attrFName!=null){
			retVal=itemData.getItemMap().get(attrFName);
			if(retVal==null)retVal=new CustomFormatAttrValue(attrFName, attrValue);
			retVal.setValue(attrValue);
		}
		return retVal;
	}
	
}//end class
