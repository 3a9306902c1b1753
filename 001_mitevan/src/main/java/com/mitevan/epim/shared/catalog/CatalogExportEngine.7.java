package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class CatalogExportEngine {

	// Static stuff
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	protected static ProfileFacade profileFacade = ProfileFacade.getInstance();
	
			
	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;   
	
	// jobId is used to pull export related information from ExportJobSetting
	private Long jobId;

	// The user can select what attributes to export.  
	protected ArrayList<CustomFormatAttrLanguage> exportAttributeList = null;
	
	// Whether the item state fields are exported.
	protected boolean exportItemStateField = true;
	
	// These are loaded from the configuration
	protected static final String fieldSeparator =  getSpecialChar(env.getConfig("export.fieldSeparator", ",")); 
	/**
	 * Both separators pass through getSpecialChar; the row delimiter defaults to CRLF.
	 */
	protected static final String rowDelimeter = getSpecialChar(env.getConfig("export.rowDelimeter", CRLF));
	/**
	 * With the default "None", only exportItemStateField decides whether item-state columns
	 * appear.
	 */
	protected static final String exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");  // "ItemId" or "All"	
	/**
	 * A value of "1" adds a third, link column for each media attribute.
	 */
	protected String attachmentIndicator = "0";
	protected static final String mediaUniqueIdenditifierHeader = env.getConfig("export.mediaHeader.uniqueIdentifier");
	protected static final String mediaMetaDataHeader = env.getConfig("export.mediaHeader.metaData");
	protected static final String mediaLinkHeader = env.getConfig("export.mediaHeader.link");
	
	protected HashMap<Long, BuserPrefLevel>  linkedLevelOrderMap = null;
	protected HashMap<Long, List<BformatAttr>> linkedLevelMap = null;
	
	/**
	 * This is used internally to retrieve the dynamic attributes for dynamic columns.
	 */
	private static void updateTaxonamyNodeToDynAttrListMap(BformatAttr dynCtrlAttr,
			OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap,
			Bsession curSession){
		
		try{
			OrderedHashMap<String, BcodeSetDetail> taxonomyDetailMap = null; 
			try{
				taxonomyDetailMap = ProfileFacade.getInstance().getCodeSetDetailMap(dynCtrlAttr.getBcodeSet().getCodeSetId(), false, curSession);
			}
			catch(CatalogException ex){
			}
			
			if((taxonomyDetailMap != null) && (taxonomyDetailMap.size()>0)){
				String selCode = "";
				ArrayList<BformatAttr> curCodeDynAttrList = null;
				ArrayList<BcodeSetDetail> detailCodeList = taxonomyDetailMap.getOrderedValueList();
				Iterator<BcodeSetDetail> codeIterator = detailCodeList.iterator();
				BcodeSetDetail detail = null;
				while(codeIterator.hasNext()){
					detail = codeIterator.next(); 				    
					if((detail != null) && (detail.getCode() != null)){
						if(!detail.getCode().equals("")){
							// Codes flagged as navigation elements (indicator 1) get no entry; a
							// null indicator counts as not flagged.
							if(detail.getNavigationElementInd() == null || detail.getNavigationElementInd().longValue() != 1){
								selCode = detail.getCode();
								curCodeDynAttrList = new ArrayList<BformatAttr>();
								HashMap<String, BformatAttr> repoAttrMap = new HashMap<String, BformatAttr>(); 						
								curCodeDynAttrList = new ArrayList<BformatAttr>();
								BdynAssocAttrMap dynAssocAttrMap = null;
								if(dynCtrlAttr.getBdynAssoc().getInheritInd() != null && dynCtrlAttr.getBdynAssoc().getInheritInd().longValue() == 1){ // 1= checked; 0- unchecked
									List<BcodeSetDetail> pCodeList = ProfileFacade.getInstance().getCodeSetDetailParentList(dynCtrlAttr.getBcodeSet().getCodeSetId(),selCode,curSession);
									if(pCodeList != null && pCodeList.size() > 0){
										Iterator<BcodeSetDetail> pIterator = pCodeList.iterator();
										BcodeSetDetail pDetail = null;
										while(pIterator.hasNext()){
											pDetail = pIterator.next();									
											List<BdynAssocAttrMap> dynAssocAttrMapList = ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynCtrlAttr.getBdynAssoc().getDynAssocId(),pDetail.getCode(),curSession); 
											if(dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0){
												Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
												while(dynAssocAttrMapIter.hasNext()){
													dynAssocAttrMap = dynAssocAttrMapIter.next();
													// Entries are de-duplicated by format attribute id,
													// so an attribute that came from a parent keeps its
													// place and a repeat is skipped.
													if(repoAttrMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null){
														repoAttrMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(), dynAssocAttrMap.getBformatAttr());
														curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
														curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
													}
												}																	
											}										
										}
									}
								}						
								List<BdynAssocAttrMap> dynAssocAttrMapList = ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(dynCtrlAttr.getBdynAssoc().getDynAssocId(),selCode,curSession); 
								if(dynAssocAttrMapList != null && dynAssocAttrMapList.size() > 0){
									Iterator<BdynAssocAttrMap> dynAssocAttrMapIter = dynAssocAttrMapList.iterator();
									while(dynAssocAttrMapIter.hasNext()){
										dynAssocAttrMap = dynAssocAttrMapIter.next();
										if(repoAttrMap.get(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString()) == null){
											repoAttrMap.put(dynAssocAttrMap.getBformatAttr().getFormatAttrId().toString(), dynAssocAttrMap.getBformatAttr());
											curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
											curCodeDynAttrList.add(dynAssocAttrMap.getBformatAttr());
										}
									}																	
								}						
								// This replaces any list already stored under the same code.
								taxonomyNodeToDynAttrListMap.put(selCode, curCodeDynAttrList);
							}
						}
					}				    
				}
			}
		} 
	catch(Exception ex){
		ex.printStackTrace();
	}
}
	
		/**
		 * When a dynamic attribute is given, attributes that are not static are excluded.
		 */
		private static boolean okToInclude(BformatAttr dynamicAttr, BformatAttr attr){
			boolean result = true;	

			if(dynamicAttr != null)
				if((attr.getStaticInd() != null) && (attr.getStaticInd().intValue()==0))
					result = false;

			return result;
		}
		
		/**
		 * Adds the item state columns to the header.
		 * @param sb
		 * @return
		 */
		private StringBuffer addItemStateToHeader(StringBuffer sb) {
			logger.log(Level.INFO,"Enter");
			if(exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")){// this adds the hidden fields
				sb.append(format("ITEM_ID"));
				sb.append(fieldSeparator); 
				sb.append(format("REPOSITORY_ID"));
				sb.append(fieldSeparator); 
				sb.append(format("HAS_ERROR_IND"));
				sb.append(fieldSeparator);
				sb.append(format("IS_DUPLICATE"));
				sb.append(fieldSeparator);
				sb.append(format("ITEM_ACTION_STATUS"));
				sb.append(fieldSeparator);
				sb.append(format("PUBLICATION_STATUS"));
				sb.append(fieldSeparator);
			}
			else if(!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")){
				sb.append(format("ITEM_ID"));
				sb.append(fieldSeparator);
			}
			logger.log(Level.INFO,"Exit");
			return sb;
		}
		


		/**
		 * Uses the attribute name and the language
		 * @param fa
		 * @param langExt
		 * @return
		 */
		private static String constructAttrName(BformatAttr fa, String langExt){
			// A suffix is added only when the language extension is non-empty and the attribute
			// supports multiple languages. For example, "Color" with "fr" gives "Color_fr".
			String retVal = fa.getName();
			if(langExt != null && langExt.length() > 0){
				if(fa.getMultiLangSupportInd() != null && fa.getMultiLangSupportInd().intValue() == 1)
					retVal = retVal + "_" + langExt;
			}
		    return retVal;
		}
		
		/**
		 * Uses the attribute name and the language
		 * @param name
		 * @param lang
		 * @return
		 */
		private static String constructAttrName(String name, Blanguage lang){
			// Unlike the other overload, this adds the suffix whenever a language is given,
			// without checking multi-language support.
			String retVal = name;
			if(lang != null){
				retVal = retVal + "_" + lang.getExtension();
			}
			return retVal;
		}
		
		/**
		 * Adds the attributes (including the "meta-attributes" like "Name") 
		 * to the header string buffer.
		 * 
		 * @param sb
		 * @param dynamicAttr
		 * @return
		 */
        private StringBuffer addAttrsToHeader(StringBuffer sb, BformatAttr dynamicAttr) {
        	logger.log(Level.INFO,"Enter");
    		if(exportAttributeList != null) {
    			boolean included = true;
    			Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
    			while(iter.hasNext()){
    				CustomFormatAttrLanguage cfal = iter.next(); 
    				BformatAttr attr = cfal.getFormatAttr();
    				included = true;
    				// Positive ids are real attributes. Zero and negative ids are item-state
    				// pseudo-attributes, whose names are appended without format().
    				if(attr.getFormatAttrId().intValue()>0) {
    					// The assignment records the result so that a skipped attribute also gets
    					// no trailing separator.
    					if(included = okToInclude(dynamicAttr, attr)) {
    				        // A media attribute expands into identifier and metadata columns, plus
    				        // a link column when attachments are on.
    				        if (!attr.getDataType().equalsIgnoreCase("MEDIA")) {
								sb.append(format(constructAttrName(attr.getName(),
										cfal.getLanguage())));
							} else {
								sb.append(format(attr.getName() + " "
												+ mediaUniqueIdenditifierHeader));
								sb.append(fieldSeparator);
								sb.append(format(attr.getName() + " "
												+ mediaMetaDataHeader));
								if (attachmentIndicator.equals("1")) {
									sb.append(fieldSeparator);
									sb.append(format(attr.getName() + " "
											+ mediaLinkHeader));
								}
							}
    				    }
                    }
                    else{
                    	String itemStateName = getItemStateData(attr.getFormatAttrId(), 0, null,null);
                    	if(itemStateName != null)
                        	sb.append(itemStateName);
                    }
					
					if(included)
						sb.append(fieldSeparator);
			    }
			}
			logger.log(Level.INFO,"Exit");
			return sb;
		}
		
		private static StringBuffer addAdditionalColsToHeader(StringBuffer sb, ArrayList<String> additionalColumns){
			logger.log(Level.INFO,"Enter");
			if(additionalColumns != null){
				String attrName = "";
				Iterator<String> iterator = additionalColumns.iterator();
				while(iterator.hasNext()){
					attrName = iterator.next();
					sb.append(format(attrName));
                    sb.append(fieldSeparator);
				}
			}
			logger.log(Level.INFO,"Exit");
			return sb;
		}
		
		/** Add to header the dynamic columns
		 * 
		 * @param sb
		 * @param dynamicColumns
		 * @param jobId
		 * @return
		 */
		private static StringBuffer addDynamicColsToHeader(StringBuffer sb, ArrayList<BformatAttr> dynamicColumns, Long jobId){
			logger.log(Level.INFO,"Enter");
			if(dynamicColumns != null && dynamicColumns.size() > 0){
				BformatAttr attr = null;
				String attrName = null;
	 		    //Field: Current Selected Language Extension
			    String langExt = ExportJobSetting.getInstance().getSelectedLanguageExt(jobId);
				Iterator<BformatAttr> iterator = dynamicColumns.iterator();
				while(iterator.hasNext()){
					attr = iterator.next();
                    attrName = constructAttrName(attr,langExt);
					sb.append(format(attrName));
                    sb.append(fieldSeparator);
				}
			}
			logger.log(Level.INFO,"Exit");
			return sb;
		}
		
		/**
		 * Add the extended attributes columns 
		 * @param sb
		 * @param extendedAttrColumns
		 * @return
		 */
		private static StringBuffer addExtendedColsToHeader(StringBuffer sb, HashMap<Long, String> extendedAttrColumns){
			logger.log(Level.INFO,"Enter");
			if(extendedAttrColumns != null && extendedAttrColumns.size() > 0){
				// HashMap iteration order is unspecified, so these columns follow no sort of their
				// Long keys.
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while(iter.hasNext()){
					Long key = iter.next();
					String value = extendedAttrColumns.get(key);
					sb.append(format(value));
                    sb.append(fieldSeparator);
				}
			}
			logger.log(Level.INFO,"Exit");
			return sb;
		}
		
		/**
		 * Looks up the related dynamic attrs for the control value through ExportJobSetting.
		 * 
		 * @param dynamicAttr
		 * @param dynamicControlValueMap
		 * @param controlValue
		 * @return
		 */
		private Hashtable<String, ArrayList<BformatAttr>> retrieveDynamicAttrs(BformatAttr dynamicAttr,
			         Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap, String controlValue) throws Exception {
			logger.log(Level.INFO,"Enter");
			return ExportJobSetting.getInstance().retrieveDynamicAttrs(jobId, masterDetailObject, dynamicAttr, dynamicControlValueMap,controlValue,bsession);
		}
		
		/**
		 * This actually writes out the header to the PrintWriter.
		 * 
		 */
		protected void exportHeader(PrintWriter exportFileWriter,
									ArrayList<String> additionalColumns,
									HashMap<Long, String> extendedAttrColumns,
									BformatAttr dynamicAttr,
									boolean mainWriterAlreadyDone) throws Exception {
			
			// Sections are written in a fixed order: item state, selected attributes, additional,
			// extended, then linked levels, and finally the row delimiter. When
			// mainWriterAlreadyDone is true, nothing is written.
			StringBuffer sb = new StringBuffer();
			if(!mainWriterAlreadyDone){
			    sb = addItemStateToHeader(sb);	
		        sb = addAttrsToHeader(sb, dynamicAttr);    
		        sb = addAdditionalColsToHeader(sb,additionalColumns); 
		        sb = addExtendedColsToHeader(sb, extendedAttrColumns);
				if(linkedLevelMap != null && linkedLevelMap.size() > 0){
					// Linked levels are visited by order numbers 1 through n taken from
					// linkedLevelOrderMap.
					for(int i=1; i<=linkedLevelOrderMap.size(); i++){
						BuserPrefLevel level = linkedLevelOrderMap.get(new Long(i));
						List<BformatAttr> linkedAttrList = linkedLevelMap.get(level);
						Iterator<BformatAttr> iter = linkedAttrList.iterator();
						while(iter.hasNext()){
							BformatAttr attr = iter.next();
							sb.append(format(attr.getName()));
							sb.append(fieldSeparator);	
						}
					}
				}
			    sb.append(rowDelimeter);
			    writeExportFile(sb.toString(), exportFileWriter);	
	    		flushExportFile(exportFileWriter);
			} 
		}
		
		
		/**
		 * Builds one column definition, "name type" plus an optional size, for a temporary table.
		 * Negative ids are item-state columns, named through EPIMUtility and not bracketed. Other
		 * ids are loaded as format attributes and their names are wrapped in square brackets. An
		 * empty string comes back when no data type is resolved.
		 */
		private static String constructColumnSql(int formatAttrId, int maxCharSize, Bsession bsession) throws Exception
		{
		    String sql = "";
		    String dataType = "";
		    String colName = "";
		    Long colLength = null;
		    Long colScale = null;
		    Long colPrecision = null;
		    if(formatAttrId < 0)
		    {
		        colName = EPIMUtility.getItemStateName(formatAttrId);
		        dataType = EPIMUtility.getItemStateDataType(formatAttrId);
		        if(dataType.toUpperCase().indexOf("CHAR") >= 0)
		            colLength = new Long(maxCharSize);
		    }
		    else
		    {
		        BformatAttr col = profileFacade.getFormatAttr(new Long(formatAttrId), bsession);
		        colName = ("[" + col.getName() + "]");
		        dataType=col.getDataType();
		        colLength=col.getAttributeSize();
	            colScale = col.getAttributeScale();
	            colPrecision = col.getAttributePrecision();
	            
	            // A repeatable attribute always becomes a VARCHAR column, whatever its own type,
	            // and returns early so the size rules below never apply. SQL Server gets (MAX);
	            // other databases get maxCharSize.
	            if(col.getRepeatableInd() != null && col.getRepeatableInd().intValue() == 1)
	            {
	                dataType = com.mitevan.epim.shared.da.DataAccessHelper.convertColumnDataType("VARCHAR");
	                sql += colName + " " + dataType;
		            if(com.mitevan.epim.shared.da.DataAccessHelper.isSQLServer)
		                sql += "(MAX)";
		            else
		                sql += "(" + maxCharSize + ")";
		            
		            logger.log(Level.FINE, col.getName() + " - DataType: " + col.getDataType() + " - DataType: " + dataType);         
		            return sql;
	            }
	            else if(dataType.toUpperCase().indexOf("DATE")>= 0 || dataType.toUpperCase().indexOf("TIME") >= 0){
	                dataType = com.mitevan.epim.shared.da.DataAccessHelper.getDatetimeType();
	            }
	            else{
	                dataType = com.mitevan.epim.shared.da.DataAccessHelper.convertColumnDataType(dataType);
	            }
		    }
		    
		    if(dataType != null && !dataType.equals(""))
		    {
		        sql += colName + " " + dataType;
		        if(dataType.toUpperCase().indexOf("CHAR") >= 0)
		        {
		            if(com.mitevan.epim.shared.da.DataAccessHelper.isSQLServer)
		            {
		                // On SQL Server only a known size below maxCharSize is kept. With
		                // maxCharSize 4000, a size of 255 gives (255), while 4000 or no size gives
		                // (MAX).
		                if(colLength != null && colLength < maxCharSize)
		                    sql += "(" + colLength + ")";
		                else
		                    sql += "(MAX)";    
		            }
		            else
		            {
		                // Other databases cap the size at maxCharSize: a size of 8000 with a limit
		                // of 4000 gives (4000).
		                if(colLength != null && colLength > maxCharSize)
		                    colLength = new Long(maxCharSize);
		                sql += "(" + colLength + ")";
		            }
		        }
		        else if(dataType.equalsIgnoreCase("decimal") || dataType.equalsIgnoreCase("numeric") || dataType.equalsIgnoreCase("currency") || dataType.equalsIgnoreCase("float"))
		        {
		            
		            // A missing or zero precision becomes 38. A missing or zero scale becomes 2
		            // for currency and 4 otherwise, so an unsized decimal becomes (38,4).
		            if(colPrecision == null || colPrecision.intValue() == 0)
		                colPrecision = new Long(38);
		            
		            if(colScale == null || colScale.intValue() == 0)
		            {
		                if(dataType.equalsIgnoreCase("currency"))
		                    colScale = new Long(2);
		                else
		                    colScale = new Long(4);
		            }
		            sql += "(" + colPrecision.intValue() + "," + colScale.intValue() + ")";
		        }
		        logger.log(Level.FINE, colName + " - DataType: " + dataType);
		    }
		    return sql;
		}

}
