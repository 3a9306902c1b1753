package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.hibernate.Session;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class CatalogSyncInEngine {
   protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");                // import/export logger
   protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
   // object to facilitate importing
   protected Bsession bsession;
   protected ArrayList<String> nonPriKeyList = new ArrayList<String>();
   
   /**
    * Sets up the non-primary-key name/value pairs from the sparse columns of the primary language,
    * then adds any dynamic attribute values.
    * @return the filled nonPriKeyValues map
    */
   private HashMap<String, String> setNonPriKeyValuesSparse(ArrayList<String> nonPriKeyList, HashMap<String, String> nonPriKeyValues, ResultSet rs, String autoGenColName,
                                                    Long jobId, long pltId, ArrayList<ParentValueInfo> parentPviList, HashMap<String, String> clearValues, Connection conn, ArrayList<String> nonPriKeyNamesWithValues,
                                                    HashMap<Long,String> sparseColsMap)
      throws Exception
   {
      // This is the caller's map, not a copy, so every put below also changes nonPriKeyValues.
      HashMap<String, String> returnMap = nonPriKeyValues;
      // should always have a sparse columns map for the primary language at this point
      String colsStr = (String)sparseColsMap.get(new Long(pltId));
      StringTokenizer st = new StringTokenizer(colsStr, ",", false);
      String colName = null;
      String token = null;
      String fName = null;
      while(st.hasMoreTokens()) {
         token = st.nextToken();
         // Each token has the form column=fName. For "COL3=Color", colName is "COL3" and fName is
         // "Color".
         colName = token.substring(0, token.indexOf("="));
         fName = token.substring(token.indexOf("=")+1);
         // Starts as fName so the catch block has a key to use if an exception occurs before
         // handleMultiLanguage runs.
         String langCol = fName;
         try {
               String value = rs.getString(colName);
               logger.log(Level.INFO, " 8968 setNonPriKeyValuesSparse colName: "+colName+", value: "+value);
               if(isClearText(value)) {
                  // Keyed by result set column name, holding the unaltered value. The value still
                  // goes through handleValueAlterations below.
                  clearValues.put(colName, value);
               }
               value = handleValueAlterations(value, fName, autoGenColName, jobId, pltId, parentPviList, conn);
               langCol = handleMultiLanguage(fName, jobId);
               returnMap.put(langCol, value);
               // if language is default, then we ALWAYS put it in the non-lang col.
               handleDefaultLangValue(jobId, returnMap, langCol, fName, value);
               
               // Only reached when every step in the try succeeded. Values filled from a parent in
               // the catch block are not recorded here.
               nonPriKeyNamesWithValues.add(fName);
         }
         // when there is a missing column it means the child is putting the parent value in the join col
         // example: when UPC col has specified Ref Fname E.g. ..."TaxNode..String..1041.."...
         // Backup solution: look in pvis and then set the value same as in the pvi entry for the col's join col:
         // col rel is RtgFName.String  link rel is -> RtgFName.TypeCode (String <- TypeCode)
         // Basically we are saying the join col's value is not in a column, but it is the same as one of the parent's rollup values
         catch(Exception e) {
            // Any exception in the try lands here, not only a missing column.
            Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
            if(parentPviList != null && icdId != null) {
               BimportConfigDetail icd = icFacade.getImportConfigDetail(icdId, bsession);
               HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
               ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
               // is this column a join col of a child?
               if(thisNode.getJoinColsMap() != null) {
                  // find the parentlinkrelid for this column
                  Long thisJCparentLinkRelId = findParentLinkRelForChildJoinCol(colName, thisNode);
                  // did we find the parent linkrel for this col?
                  if(thisJCparentLinkRelId != null) {
                     // find the matching linkrel pvi and get the appropriate LR parent value for this col 
                     boolean found = false;
                     Iterator<ParentValueInfo> iter = parentPviList.iterator();
                     // Only the first entry whose link relationship matches is used. The Long ids
                     // are compared by their int values.
                     while(!found && iter.hasNext()) {
                        ParentValueInfo pvi = iter.next();
                        if(pvi != null && pvi.getLinkRelId().intValue() == thisJCparentLinkRelId.intValue()) {
                           found = true;
                           String parentFname = getParentFName(pvi, colName);
                           // set the value as the LR parent FName in this column that matches our join col in question
                           returnMap.put(langCol, (String)pvi.getLRParentValues().get(parentFname));
                        }
                     }   
                  }
               }
            }
         }
      }      
      
      // lastly, if we have any kind of dynamic attribute configuration,
      //    process it here.
      Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
      // Dynamic attributes are handled once per call, after all sparse columns.
      if(icdId != null) {
         BimportConfigDetail icd = icFacade.getImportConfigDetail(icdId, bsession);
         // A null indicator is treated the same as off.
         if(icd.getAllDynamicAttrsInd()!=null && icd.getAllDynamicAttrsInd().intValue() == 1){
            ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(jobId);
            HashMap<String,HashMap<String,String>>repoDynAttrsMap = importOptions.getRepoDynAttrRestrictedNameFNameMap();
            if(repoDynAttrsMap != null){
               String repoName = icd.getBmasterRepository().getName();
               HashMap<String,String> dynAttrsMap = (HashMap<String,String>)repoDynAttrsMap.get(repoName);
               if(dynAttrsMap != null && dynAttrsMap.size()>0){
                  // ok, here we take the DynamicAttrs field which is a blob of xml
                  // from the resultset (existence of resultset col that is DynamicAttrs
                  // indicates there are values) and spill it in to our ICD to load in
                  try {
                     // An exception from reading the column or parsing the XML is printed, and the
                     // sparse values already placed in returnMap are still returned.
                     String dynAttrValues = rs.getString("DynamicAttrs");
                     if(dynAttrValues!=null){
                        // read the dynattrs xml resultset blob and create the element value
                        // pairs.     
                        SAXBuilder builder = new SAXBuilder();
                        // no DOCTYPE, so no external entities
                        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                         Document doc = builder.build(new StringReader(dynAttrValues));
                         Element root = doc.getRootElement();         
                         List<Element>children = root.getChildren();
                         Iterator<Element> iter = children.iterator();
                         while(iter.hasNext()){
                            Element el = iter.next();
                            // the children's element names hold the attribute names,
                            // their text holds the values
                            String name = el.getName();
                            // names may carry an _ML_<ext>_ prefix, so get the ext, strip it,
                            // then look up the formatted fname which will NOT have that _ML_ prepend
                            String langExt = getLangExt(name);
                            String thisName = getStrippedName(name);
                            // Element names with no entry in dynAttrsMap are ignored.
                            fName = (String)dynAttrsMap.get(thisName);
                             if(fName != null){
                                String textValue = el.getText();
                                // if is not default lang and lang ext NOT null, then add that to fname
                                if(langExt!=null && !isDefaultLang(langExt)){
                                   returnMap.put(fName +"_"+langExt, textValue);
                                }
                                else if(langExt==null){
                                   // no language prefix: just add regular nonlang fname
                                   returnMap.put(fName, textValue);   
                                }
                             }
                         }  // done w/ all elements in dynattr field retrieved via this resultset.        
                     }
                  }
                  catch(Exception ee){
                     // no DynamicAttrs column in the result set or unparsable xml
                     System.out.println(ee.getMessage());
                  }
               }
            }
         }                  
      }   
      return returnMap;
   }
   
 
   
   //************************************
   // helpers for language-specific dynamic attributes
   private String getLangExt(String name) {
      String retValue = null;
      if(name!=null && name.startsWith("_ML_")){
         // Expects names shaped _ML_<ext>_<name>. The search starts at index 5 so the ext has at
         // least one character. For "_ML_fr_Color", pos is 6 and the ext is "fr".
         int pos = name.indexOf("_",5);
         String ext = name.substring(4, pos);
         retValue = ext;
      }
      return retValue;
   }
   
   // used in dynamic attributes handling
   private boolean isDefaultLang(String ext) {
      boolean retVal = false;
      if(ext != null){
         HashMap<String, Blanguage> langExtHash = DataCacheManager.getLanguageExtHash(); 
         Blanguage lang = (Blanguage)langExtHash.get(ext);
         // Only a default indicator of exactly 1 marks the default language.
         if(lang.getDefaultInd()!=null && lang.getDefaultInd().intValue()==1){
            retVal = true;
         }
      }
      return retVal;
   }
   
   private String getStrippedName(String name) {
   String retValue = name;
   if(name!=null && name.startsWith("_ML_")){
      // Keeps what follows the underscore after the ext, so "_ML_fr_Color" becomes "Color". Names
      // without the _ML_ prefix pass through unchanged.
      int pos = name.indexOf("_",5);
      String ext = name.substring(pos+1);
      retValue = ext;
   }
   return retValue;
}
   
   //***********************  
   // reads the EXT_<n> columns from extAttrStartColNum onward, one row map per column with a value
   private static HashMap<String, HashMap<String, String>> setNonPriKeyValuesExtended(HashMap<String, String> attrNamesMap, ResultSet rs, int importConfigOrderNum, String extAttrStartColName, String extAttrEndColName, String attrNameCol, String attrValueCol,
                                                  String taxNodeValue, MasterRepositoryObject mro, BlinkRelationship linkRel, String taxNodeColName, String taxNameColName, String taxNameValue, int extAttrStartColNum, ArrayList<String> extAttrList, String typeCode, Bsession bsession, Session session)
      throws Exception
   {
      //  if taxNodeColName.length() > 0, we are ASSUMING it has a ref col and we should THEN get the taxnodevalue from that col
      //  regardless of what was passed in in the taxNodeValue param.
      if(taxNodeColName.length()>0){
         // If the column can't be read, the taxNodeValue passed in is kept.
         try {
         	taxNodeValue = rs.getString(taxNodeColName);
         }
         catch(Exception e){
         	// unable to get ref value.  In this case we will set it to taxnodevalue that was passed in
         }
      }
      HashMap<String, HashMap<String, String>> returnMap = new HashMap<String, HashMap<String, String>>();
      // Ex attName: R3_EXT_10
      String rowPrefix = "Row";
      String prefix = "EXT_";
      String attrNamesPrefix = "R"+importConfigOrderNum+"_";
      boolean done = false;
      // Columns are walked from extAttrStartColNum upward. The walk stops at the first EXT_<n>
      // with no name in attrNamesMap, after reading a column whose name equals extAttrEndColName,
      // or, for typeCode 3 or 4, just before that end column.
      while(!done) {
         // Ex key: Row10, Row11...      
         //   rowMap will hold the returning name="ExtendedAttrName" pairs and name="ExtendedAttrValuStringValue"
         HashMap<String, String> rowMap = new HashMap<String, String>();
         String colName = prefix+extAttrStartColNum;
         // With importConfigOrderNum 3 and column 10, the key is "R3_EXT_10".
         String extAttrName = (String)attrNamesMap.get(attrNamesPrefix+colName);
         if(extAttrName != null && !isExclusiveEndColName(extAttrName, extAttrEndColName, typeCode)) {
            // found an extended attribute name
            String value = rs.getString(colName);
            
            // A value starting with "NULL" counts as no value, and the row is skipped.
            if(value != null && value.startsWith("NULL")) {
               value = null;
            }
            
            // if we have a value for this row, then let's add it to the rowMap w/ appropriate keys
            //    (otherwise screws up sparse format files where many rows may have null value plhrs)
            if(value != null && value.trim().length() > 0) {
               // A clear-text value is kept as an empty string rather than skipped.
               if(isClearText(value)) {
                  value = "";
               }
               rowMap.put(attrNameCol, extAttrName);
               rowMap.put(attrValueCol, value);
               rowMap.put(taxNameColName, taxNameValue);
               rowMap.put(taxNodeColName, taxNodeValue);
               // at this point rowMap is full with the name/value pair for this row/name/value attribute
               returnMap.put(rowPrefix+extAttrStartColNum, rowMap);
            }
            // The counter only advances when a name was found. A missing name ends the loop at
            // line 263.
            extAttrStartColNum++;
            // do we need to stop looking for extended Attrs?
            if(extAttrEndColName != null && extAttrName.equals(extAttrEndColName)) {
               done = true;
            }         
         }
         // no more extended attrs to get
         else {
            done = true;
         }
      }
      return returnMap;
   }
   
   // for typeCodes 3 and 4 the end column itself is not read
   private static boolean isExclusiveEndColName(String colName, String endColName, String typeCode) throws Exception {
   	boolean retVal = false;
   	// The type code is trimmed before comparing, so " 3" matches.
   	if(typeCode!=null && (typeCode.trim().equals("3")||typeCode.trim().equals("4"))){
   		if(endColName!=null && colName.equals(endColName)){
   			retVal = true;
   		}
   	}
   	return retVal;
   }

   private static String getAttrDefaultValue(String fmtAttrName, HashMap<String, String> attrDefaultMap) 
   throws Exception
{
      String returnValue = (String)attrDefaultMap.get(fmtAttrName);
      return returnValue;
   }

}
