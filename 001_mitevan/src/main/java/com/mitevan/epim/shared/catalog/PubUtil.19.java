package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.PropertyValueObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.json.JSONObject;
import org.json.XML;

public class PubUtil {
	/**
	 * These facades are shared by every instance.
	 */
	private static ProfileFacade pf_= ProfileFacade.getInstance();
	private static PropertyFacade propf_= PropertyFacade.getInstance();
	
	private String translateElementFormula(PubMappingDetailObj pubMappingDetailObj, 
			boolean showFormula, Bsession bsession,String langExt)  throws Exception{		
		
		HashMap<String,HashMap<String,PubElementDataObj>> dataHash = pubMappingDetailObj.getDataHash();
		HashMap<String,String> linkShortNameHash = pubMappingDetailObj.getLinkShortNameHash();
		VelocityContext context = new VelocityContext();
		StringWriter outputValue = new StringWriter();
		
		// Without element data the original string is evaluated, not the template string.
		if((dataHash== null)||(dataHash.size()==0)){
			Velocity.evaluate( context, outputValue, "EPIM", pubMappingDetailObj.getOriginalStr());
			return outputValue.toString();
		}
		
		Iterator<String> iter = dataHash.keySet().iterator();
		
		while(iter.hasNext()){
			String linkShortName = iter.next();
			HashMap<String, PubElementDataObj>  eleDataHash = dataHash.get(linkShortName);
			HashMap<String,Object> tempDataHash = new HashMap<String,Object>();
			Iterator<PubElementDataObj> eleIter = eleDataHash.values().iterator();
			while(eleIter.hasNext()){
				PubElementDataObj elementData = (PubElementDataObj)eleIter.next();
				Object eleValue = elementData.getValueObj();
				// Velocity prints an unresolved null reference as its literal text. So nulls
				// become "" for output, and stay null only when the formula itself should show.
				if ((!showFormula)&&(eleValue==null)){
					eleValue = "";
				}
				
				if((elementData.getParamHash()==null)||(elementData.getParamHash().size()==0)||(elementData.getFormatAttr().getBcodeSet()==null)){
					//the value is not from a code set
					tempDataHash.put(elementData.getTemplateAttrName(), eleValue);
				}else{
					//the attribute is a code set
					List<CodeSetDetailObject> codeDetailList = new ArrayList<CodeSetDetailObject>();
					if((elementData.getFormatAttr().getRepeatableInd()!=null)&&
							(elementData.getFormatAttr().getRepeatableInd().intValue()!=0)){
						//  the value is a list of repeated codes
						List<String> codeList = getRepeatableAttrData((String)eleValue,elementData.getFormatAttr() );	
						if(codeList!=null){
							for(String code :codeList){
								CodeSetDetailObject codeDetail = new CodeSetDetailObject();	
								BcodeSetDetail bcsDetail = pf_.getCodeSetDetail(elementData.getFormatAttr().getBcodeSet().getCodeSetId(), code, bsession);
								if (bcsDetail != null) {
									codeDetail.setDescription(bcsDetail.getDescription());
									codeDetail.setOwner(bcsDetail.getOwner());
									codeDetail.setCodeSetDetailId(bcsDetail.getCodeSetDetailId());
									codeDetail.setMultiLangDescHash(parseCodeSetLanguages(bcsDetail));
								} 
								// An entry is added even when the lookup finds nothing, so the
								// list keeps one entry per code. That entry's description and
								// owner stay null.
								codeDetailList.add(codeDetail);
							}
						}
					}else{
						//the value is a single code
						CodeSetDetailObject codeDetail = new CodeSetDetailObject();					
						BcodeSetDetail bcsDetail = pf_.getCodeSetDetail(elementData.getFormatAttr().getBcodeSet().getCodeSetId(), (String)eleValue, bsession);
						if (bcsDetail != null) {
							codeDetail.setDescription(bcsDetail.getDescription());
							codeDetail.setOwner(bcsDetail.getOwner());
							codeDetail.setCodeSetDetailId(bcsDetail.getCodeSetDetailId());
							codeDetail.setMultiLangDescHash(parseCodeSetLanguages(bcsDetail));
						} 
						codeDetailList.add(codeDetail);
					}
					
					// Several elements can share a template attribute name, so their detail types
					// merge into one map. An earlier entry under that name must already be a map.
					HashMap<String,Object> codeDataHash = (HashMap<String,Object>)tempDataHash.get(elementData.getTemplateAttrName());	
					if(codeDataHash==null){
						codeDataHash = new HashMap<String,Object>();
						tempDataHash.put(elementData.getTemplateAttrName(), codeDataHash);
					}
					Iterator<String> paramIter = elementData.getParamHash().keySet().iterator();
					while(paramIter.hasNext()){
						String detailType = paramIter.next();
						Object value = null;
						if(detailType.equals("code")){
							value = (String)eleValue;
						}else if(detailType.equals("description")){
							if (langExt != null && codeDetailList != null) {
								for (CodeSetDetailObject codeDetail : codeDetailList) {
									if (codeDetail.getMultiLangDescHash() != null) {
										String langvalue = (String) codeDetail.getMultiLangDescHash().get(langExt);
										if(langvalue != null && langvalue.trim().length()>0){
											if (value == null) {
												value = langvalue;
											} else {
												value = value + elementData.getFormatAttr().getRepeatSeparator() + langvalue;
											}
										}
									}
								}
							}
							//if the new value is null, then assign the default
							if (value == null) {
								if (codeDetailList != null) {
									for (CodeSetDetailObject codeDetail : codeDetailList) {
										String codeDesc = codeDetail.getDescription();
										if (value == null) {
											value = codeDesc;
										} else {
											value = value + elementData.getFormatAttr().getRepeatSeparator() + codeDesc;
										}
									}
								}
							}
							
							//Get codeset parent
							HashMap<String,String> levelHash = (HashMap<String,String>)elementData.getParamHash().get(detailType);
							if((levelHash!=null)&&(levelHash.size()!=0)){
								CodeSetDetailObject codeDetail=null;
								if(codeDetailList==null){
									codeDetail = new CodeSetDetailObject();
								}else{
									// The level hierarchy is built from the first code only, even
									// for repeatable attributes.
									codeDetail = codeDetailList.get(0);
								}
								// The parent list is cached on the code detail, so the lookup runs
								// once per code detail.
								ArrayList<CodeSetDetailObject> parentList = codeDetail.getParentList();
								if(parentList==null){
									parentList = getCodeSetParentList(elementData.getFormatAttr().getBcodeSet().getCodeSetId(), (String)eleValue, bsession);
									if(parentList==null){
										parentList = new ArrayList<CodeSetDetailObject>();
									}
									codeDetail.setParentList(parentList);									
								}
								HashMap<String,String> levelValueHash = new HashMap<String,String>();
								Iterator<String> levelIter = levelHash.keySet().iterator();
								while(levelIter.hasNext()){
									String levelStr = levelIter.next();
									try{
										// Levels are 1-based. With parents [A, B], level 1 gives
										// A, level 2 gives B, level 3 gives the code's own
										// description and level 4 gives "" (or no entry while
										// showing the formula). Keys are "a_" plus the level. A
										// non-numeric level, or a level of zero or below, throws
										// and is skipped by the catch.
										int level = Integer.valueOf(levelStr);
										if(level<=parentList.size()){
											CodeSetDetailObject detail = parentList.get(level-1);
											levelValueHash.put("a_"+level, detail.getDescription());
										}else if(level==(parentList.size()+1)){
											if(codeDetail.getDescription()!=null){
												levelValueHash.put("a_"+level, codeDetail.getDescription());
											}else{
												if(!showFormula){
													levelValueHash.put("a_"+level, "");
												}else{
													levelValueHash.put("a_"+level, null);
												}
											}
										}else{
											if (!showFormula) {
												levelValueHash.put("a_" + level, "");
											}
										}
									}catch(Exception ex){
										continue;
									}
								}
									
								// Asking for levels replaces the joined description with the level
								// map.
								value = levelValueHash;									
							}
							
						}else if(detailType.equals("owner")){
							if(codeDetailList!=null){
								for(CodeSetDetailObject codeDetail : codeDetailList){
									String codeOwner = codeDetail.getOwner();
									if(value==null){
										value = codeOwner;
									}else{
										value = value + elementData.getFormatAttr().getRepeatSeparator()+codeOwner;
									}
								}
							}					
						}else if(detailType.equals("property")){
							CodeSetDetailObject codeDetail=null;
							if(codeDetailList==null){
								codeDetail = new CodeSetDetailObject();
							}else{
								codeDetail = codeDetailList.get(0);
							}
							HashMap<String,String> propValMap = new HashMap<String,String>();
							HashSet<String> propNameSet = new HashSet<String>();
							ArrayList<PropertyValueObject> propertyList = codeDetail.getPropertyList();
							if(propertyList==null){
								propertyList = getPropertyValueList(codeDetail.getCodeSetDetailId(),bsession);
								if(propertyList==null){
									propertyList = new ArrayList<PropertyValueObject>();
								}
								codeDetail.setPropertyList(propertyList);
							}
							
							if((propertyList!=null)&&(propertyList.size()>0)){
								Iterator<PropertyValueObject> iterator = propertyList.iterator();
								while(iterator.hasNext()){
									PropertyValueObject propVal = (PropertyValueObject)iterator.next();
									String propValue = propVal.getPropertyValue();
									if((!showFormula)&&(propValue==null)){
										propValue = "";
									}
									String propName = getValidTemplateAttributeName(propVal.getPropertyName());
									propValMap.put(propName, propValue);
									// The set holds the raw property names, not the sanitized
									// keys, because the requested names checked against it below
									// are raw too.
									propNameSet.add(propVal.getPropertyName());
								}								
							}
							value = propValMap;
							//Set all property names with blank value into propValMap
							if(!showFormula){
								HashMap<String,String> propNameHash = (HashMap<String,String>)elementData.getParamHash().get(detailType);
								Iterator<String> propIter = propNameHash.keySet().iterator();				
								while(propIter.hasNext()){
									String propName = propIter.next();
									if(!propNameSet.contains(propName)){
										propValMap.put(getValidTemplateAttributeName(propName), "");
									}
								}
							}
						} //end of detail type 'property'
						if((!showFormula)&&(value==null)){
							value = "";
						}
						codeDataHash.put(detailType, value);							
					}//end of parameter loop
					
					tempDataHash.put(elementData.getTemplateAttrName(), codeDataHash);									
				}
				
			}
		
			// The context key is the link's short name taken from linkShortNameHash, not the
			// dataHash key.
			context.put(linkShortNameHash.get(linkShortName), tempDataHash);
		}
		
		Velocity.evaluate( context, outputValue, "EPIM", pubMappingDetailObj.getTemplateStr());
		return outputValue.toString();	
	}
	
	private String getDefaultLang(PubSpecObj pubSpecObj){
		// This takes the first language with a non-empty extension, in the set's iteration order.
		// Returns null if there is none.
		String langExt = null;
		if (pubSpecObj != null && pubSpecObj.getLanguageSet() != null && pubSpecObj.getLanguageSet().size() > 0) {
			for (Iterator iterator = pubSpecObj.getLanguageSet().iterator(); iterator.hasNext();) {
				Blanguage lang = (Blanguage) iterator.next();
				if (lang != null && lang.getExtension() != null && lang.getExtension().length() > 0) {
					langExt = lang.getExtension();
					break;
				}
			}
		}
		return langExt;
	}
	
	private HashMap<String,String> parseCodeSetLanguages(BcodeSetDetail detail) {
		HashMap<String,String> returnMap = null;
		// The map is created before parsing, so a parse failure yields an empty or partial map.
		// Null is returned only when there is no language data.
		if (detail.getAllLanguages() != null) {			
			try {
				returnMap = new HashMap<String,String>();
				JSONObject data = XML.toJSONObject(detail.getAllLanguages());
				Iterator<String> csLangDataIter = data.keys();
				while (csLangDataIter.hasNext()) {
					String key = csLangDataIter.next();
					String value = data.getString(key);
					// An element parsed into an empty object reads as "{}" and is stored as blank.
					if (value == null || value.equals("{}")) {
						value = "";
					}
					returnMap.put(key, value);
				}
			} catch(Exception e) {				
			}
		}
		return returnMap;
	}
	
	private ArrayList<CodeSetDetailObject> getCodeSetParentList(Long codeSetId, String code, Bsession bsession) throws Exception{
		// Returns null when either argument is null. Callers substitute an empty list.
		if ((codeSetId == null)||(code == null)) {
			return null;
		}

		ArrayList<CodeSetDetailObject> retList = new ArrayList<CodeSetDetailObject>();
		List<BcodeSetDetail> parentList = pf_.getCodeSetDetailParentList(codeSetId, code, bsession);
		Iterator<BcodeSetDetail> iter = parentList.iterator();
		while (iter.hasNext()) {
			BcodeSetDetail detail = iter.next();
			CodeSetDetailObject codeDetailObj = new CodeSetDetailObject();
			codeDetailObj.setDescription(detail.getDescription());
			codeDetailObj.setOwner(detail.getOwner());
			codeDetailObj.setCodeSetDetailId(detail.getCodeSetDetailId());
			retList.add(codeDetailObj);
		}
		return retList;
	}
	
	private ArrayList<PropertyValueObject> getPropertyValueList(Long codeSetDetailId,Bsession bsession)throws Exception{
		// Returns null only for a null id. Otherwise the list may be empty.
		if(codeSetDetailId == null){
			return null;
		}
		ArrayList<PropertyValueObject> retList = new ArrayList<PropertyValueObject>();
		List<BpropertyValue> propList = propf_.getPropertyValueListByObjId(codeSetDetailId,"BcodeSetDetail",bsession,null);
		if((propList!=null)&&(propList.size()>0)){
			Iterator<BpropertyValue> iterator = propList.iterator();
			while(iterator.hasNext()){
				BpropertyValue propVal = (BpropertyValue)iterator.next();
				PropertyValueObject property = new PropertyValueObject();
				property.setPropertyName(propVal.getBproperty().getPropertyName());
				property.setPropertyValue(propVal.getPropertyValue());
				retList.add(property);
			}
			
			return retList;
		}else{
			return retList;
		}
	}
	
	private boolean isEnglishChar(char c){
		// Only ASCII letters count.
		if(((c>='a')&&(c<='z'))||((c>='A')&&(c<='Z'))){
			return true;
		}else{
			return false;
		}
	}
	
	private String getValidPropertyName(String origName){
		if((origName==null)||(origName.length()==0)){
			return origName;
		}
		String newName = "";		
		// A backslash plus the next character becomes "_", so escaped dots are not treated as
		// separators. "a\.b.c" gives ["a_b", "c"].
		String name = origName.replaceAll("\\\\.", "_");		
		String[] names = name.split("(?<!\\\\)\\.");				
		if(names.length>1){
			// Only the first segment is filtered character by character. Later segments are kept
			// or passed on by their prefix or suffix. A name with no dot is returned unchanged.
			for(int i=0;i<names[0].length();i++){
				char c = names[0].charAt(i);
				if((Character.isDigit(c))||(isEnglishChar(c))||(c=='-')||(c=='_')||(c=='.')){
					newName = newName + c;
				}else{
					newName = newName + "_";
				}
			}
			
			if(names[1].startsWith("F_")){
				newName = newName + "." +names[1];
			}else{
				newName = newName + "." +getValidTemplateAttributeName(names[1]);
			}
			
			if(names.length>2){
				newName = newName + "." + names[2];
			}
			if(names.length>3){
				if(names[3].endsWith(")")){
					newName = newName + "." + names[3];
				}else{
					newName = newName + "." + getValidTemplateAttributeName(names[3]);
				}
			}
			
			for(int i=4;i<names.length;i++){
				newName = newName + "." +names[i];
			}
		}else{
			newName = origName;
		}
		return newName;
	}
	
	/**
	 * This drops backslash escapes, so "ab\.c" gives "ab.c". A trailing lone backslash is dropped.
	 * This undoes getDisplayAttrName.
	 */
	private String getRealAttributeName(String attrName){
		if((attrName==null)||(attrName.trim().length()==0)){
			return attrName;
		}
		String realName = "";
		int idxOld = 0;
		int startIdx = 0;

		while ( startIdx <= attrName.length() && (idxOld = attrName.indexOf("\\", startIdx)) >=0 ) {
			realName+=attrName.substring(startIdx , idxOld);
			if(idxOld+1<attrName.length()-1){
				char c = attrName.charAt(idxOld+1);
				realName+=c;
				startIdx = idxOld+2;
			}else{
				startIdx = idxOld+1;
			}
		}
		
		if(startIdx < attrName.length()){
			realName+=attrName.substring(startIdx);
		}
		
		return realName;
	}
	
	public String getElementValue(PubSpecObj pubSpecObj, BpubMappingDetail mappingDetail,
			boolean isPreview, boolean isAccessory, StringBuffer errMsgBuf, 
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash,
			Bsession bsession) throws CatalogException, Exception	{
		PubMappingDetailObj pubMappingDetailObj = parseAndSetElementValue( pubSpecObj,  mappingDetail,
				 isPreview,  isAccessory,  errMsgBuf, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);
		if (pubMappingDetailObj == null) {
			return null;
		}
		
		String langExt = getDefaultLang(pubSpecObj);
		//Translate the formula
	    String result =translateElementFormula(pubMappingDetailObj, false, bsession, langExt);
		return result;
	}
	
	private String getDisplayAttrName(String fmtAttrName){
		// Every dot is escaped, so "a.b" gives "a\.b".
		String fNameStr = fmtAttrName.replaceAll("\\.", "\\\\.");
		return fNameStr;
	}
	
	/**
	 * The first match is always replaced. A later match followed by '_' is skipped. Replacing "ab"
	 * with "X" in "ab ab_c ab." gives "X ab_c X.".
	 */
	private String replaceAllString(String origStr,String oldSubStr,String newSubStr){
		String newStr = origStr;
		if((origStr==null)||(oldSubStr==null)||(newSubStr==null)){
			return origStr;
		}
		int idx = newStr.indexOf(oldSubStr);
		while(idx>=0){
			// Searching resumes after the inserted text, so the replacement is never rescanned.
			int fromInd = idx+newSubStr.length();
			newStr = newStr.substring(0,idx) + newSubStr + newStr.substring(idx + oldSubStr.length());
			idx = newStr.indexOf(oldSubStr,fromInd);
			if(idx>=0){
				char ch = newStr.charAt(idx+oldSubStr.length());
				while((idx>=0)&&(ch == '_')){
					idx = newStr.indexOf(oldSubStr,idx+oldSubStr.length());
					ch = newStr.charAt(idx+oldSubStr.length());
				}				
			}
		}
		return newStr;
	}
		
	/**
	 * The search is depth-first. It checks the node itself, then its child chain, then each parent
	 * in list order, and the first node flagged 1 wins. Returns null if none is flagged.
	 */
	public PubRepLinkrelNode getSplitLinkNode(PubRepLinkrelNode node){
		if(node==null){
			return null;
		}
		if((node.getPubCmRepLinkrel().getSplitFileInd()!=null)&&(node.getPubCmRepLinkrel().getSplitFileInd().intValue()==1)){
			return node;
		}
		if(node.getChildNode()!=null){
			PubRepLinkrelNode splitLinkNode = getSplitLinkNode(node.getChildNode());
			if(splitLinkNode!=null){
				return splitLinkNode;
			}
		}
		
		if(node.getParentLinkNodeList()!=null){
			Iterator<PubRepLinkrelNode> iter = node.getParentLinkNodeList().iterator();			
			while(iter.hasNext()){
				PubRepLinkrelNode parentNode = iter.next();
				PubRepLinkrelNode splitLinkNode = getSplitLinkNode(parentNode);
				if(splitLinkNode!=null){
					return splitLinkNode;
				}
			}
		}
		
		return null;		
	}
	
	public String getPrefixedColumnName(String shortName, String eleTag,BpubContext pubContext) {
		String colName = eleTag;
        if ((shortName == null)||(shortName.length() == 0)) {
                return colName;
        }
        // With no indicator the short name is a suffix. For "L" and "SKU", format 1 gives "L_SKU"
        // and format 2 gives "SKU_L". Any other format returns the tag unchanged.
        int aliasFormat = 2;
        if (pubContext.getAliasFormatInd() != null) {
	aliasFormat = pubContext.getAliasFormatInd().intValue();
        }
        switch (aliasFormat) {
        case 1:
	colName = shortName + "_" + eleTag;
	break;
        case 2:
	colName = eleTag + "_" + shortName;
	break;
        }
        return colName;
	 }//end of method getPrefixedColumnName

	

	public boolean isOutputMultiLangCodeDesc(PubSpecObj pubSpecObj, BformatAttr fmtAttr) {		
		// pubSpecObj must not be null here, unlike in isOutputMultiLangAttr.
		if ((pubSpecObj.getLanguageSet() == null) || (pubSpecObj.getLanguageSet().size() == 0)) {
			return false;
		}
		if ((fmtAttr == null) || (fmtAttr.getBcodeSet() == null)) {
			return false;
		}
		return true;
	}

	public boolean isOutputMultiLangAttr(PubSpecObj pubSpecObj, BformatAttr fmtAttr) {
		if (pubSpecObj == null || (pubSpecObj.getLanguageSet() == null) || (pubSpecObj.getLanguageSet().size() == 0)) {
			return false;
		}
		// A spec whose only language is the default one needs no multi-language output.
		if (pubSpecObj.getLanguageSet().size() == 1) {
			Iterator iterator = pubSpecObj.getLanguageSet().iterator();
			Blanguage lang = (Blanguage) iterator.next();
			if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
				//only default language in spec, no need to process multi-lang
				return false;
			}
		}
		if ((fmtAttr == null) || (fmtAttr.getMultiLangSupportInd() == null) || (fmtAttr.getMultiLangSupportInd().intValue() != 1)) {
			return false;
		}		
		return true;
	}
		
}
