package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Turns rows of a catalog import result set into maps of format-attribute values keyed by column
 * name. It covers language-specific names, default and override values, join columns filled from
 * parent rows, overflow tables and dynamic attributes.
 */
public class CatalogSyncInEngine
{
    protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
    protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
    protected Bsession bsession;
    protected ArrayList<String> nonPriKeyList = new ArrayList<String>();


    /**
     * Holds the statement and open result set for one overflow table. setNonPriKeyValuesOverflow
     * looks these up by table name.
     */
    private class PrepStmtAndResultSet
    {
        private PreparedStatement st = null;
        private ResultSet rs = null;

        public PrepStmtAndResultSet()
        {
        }

        public PreparedStatement getSt()
        {
            return st;
        }

        public void setSt(PreparedStatement value)
        {
            this.st = value;
        }

        public ResultSet getRs()
        {
            return rs;
        }

        public void setRs(ResultSet value)
        {
            this.rs = value;
        }
    }


    /**
     * Returns the value stored under "F_" plus the attribute's format attribute id. For example,
     * id 42 looks up "F_42". Returns null when taxNodeFa or the map is null, or when no key
     * matches.
     */
    private static String setTaxNode(BformatAttr taxNodeFa, HashMap<String, String> nonPriKeyValues)
                    throws Exception
    {
        String returnValue = null;
        if (taxNodeFa != null)
        {
            String taxNodeFName = "F_" + taxNodeFa.getFormatAttrId().intValue();
            if (nonPriKeyValues != null)
            {
                Iterator<String> nonPriKeyIter = nonPriKeyValues.keySet().iterator();
                boolean done = false;
                while (nonPriKeyIter.hasNext() && !done)
                {
                    String colName = (String)nonPriKeyIter.next();
                    if (colName.equals(taxNodeFName))
                    {
                        done = true;
                        returnValue = nonPriKeyValues.get(colName);
                    }
                }
            }
        }
        return returnValue;
    }
    /**
     * Fills itemMap in place and returns that same map. The value for each non-primary key is
     * chosen in order: the incoming value, else the attribute default, with a clear-text default
     * turned into "". An override then replaces whatever was chosen, even an incoming value. Media
     * conversion runs last, so it also applies to overridden values. An entry is added only when
     * havePermission passes; otherwise the attribute is left out of the map entirely.
     */
    private static HashMap<String, CustomFormatAttrValue> setNonPriKeyValues(HashMap<String, CustomFormatAttrValue> itemMap,
                                                                            ArrayList<String> nonPriKeyList,
                                                                            HashMap<String, String> nonPriKeyValues,
                                                                            ArrayList<String> mediaAttrList,
                                                                            HashMap<String,
                                                                                               String> attrDefaultMap,
                                                                            HashMap<String,
                                                                                               String> attrDefaultOverrideMap,
                                                                            Long jobId, Bsession userSession,
                                                                            HashMap<Long,
                                                                                               AttrSecurityObject> attrSecurityMap,
                                                                            HashMap<String,
                                                                                               Long> userGroupNameToIdMap,
                                                                            String taxAttrVal,
                                                                            OrderedHashMap<String,
                                                                                                       BcodeSetDetail> ownerFmtAttrCodeSetMap, HashMap<String, String> joinColFnames)
                    throws Exception
    {
        boolean isDefaultLang =
            SyncInJobSetting.getInstance().getIsDefaultLanguage(jobId);
        
        HashMap<String, CustomFormatAttrValue> returnMap = itemMap;
        Iterator<String> iter = nonPriKeyList.iterator();
        while (iter.hasNext())
        {
            String nonPriKeyName = iter.next();
            String npkNameToUse = nonPriKeyName;
            if (!isDefaultLang)
            {
                npkNameToUse = handleMultiLanguage(nonPriKeyName, jobId);
            }
            // Incoming values are looked up by the language-specific name. Defaults, overrides,
            // media and permission checks use the base name.
            String nonPriKeyValue = nonPriKeyValues.get(npkNameToUse);
            if (nonPriKeyValue == null)
            {
                // This runs only for a missing key or a null value. An empty string that is
                // present is kept as is.
                nonPriKeyValue = getAttrDefaultValue(nonPriKeyName, attrDefaultMap);
                if (nonPriKeyValue != null && isClearText(nonPriKeyValue))
                {
                    // a clear-text default value is stored as empty
                    nonPriKeyValue = "";
                }
            }
            // put in value from attrDefaultOverrideMap if it's there
            if (attrDefaultOverrideMap != null &&
                attrDefaultOverrideMap.containsKey(nonPriKeyName))
            {
                nonPriKeyValue = attrDefaultOverrideMap.get(nonPriKeyName);
            }

            if (isMediaAttr(nonPriKeyName, mediaAttrList))
            {
                nonPriKeyValue = convertMediaValue(nonPriKeyValue);
            }
            CustomFormatAttrValue formatAttrValue =
                new CustomFormatAttrValue(nonPriKeyName, nonPriKeyValue);
            if (havePermission(userSession, attrSecurityMap, nonPriKeyName, userGroupNameToIdMap,
                               taxAttrVal, ownerFmtAttrCodeSetMap, joinColFnames))
            {
                returnMap.put(npkNameToUse, formatAttrValue);
                if (!isDefaultLang)
                {
                    handleDefaultLangValue(jobId, returnMap, npkNameToUse, nonPriKeyName,
                                           formatAttrValue);
                }
            }
        }
        return returnMap;
    }
    /**
     * Also stores the value under the base name, but only when the job is in the default language
     * and the language-specific name differs from it.
     */
    private static void handleDefaultLangValue(Long jobId,
                                               HashMap<String, CustomFormatAttrValue> returnMap,
                                               String npkNameToUse, String npkName,
                                               CustomFormatAttrValue formatAttrValue)
    {
        boolean isDefaultLang =
            SyncInJobSetting.getInstance().getIsDefaultLanguage(jobId);
        if (isDefaultLang && !npkNameToUse.equals(npkName))
        {
            // this is also the default language
            returnMap.put(npkName, formatAttrValue);
        }
    }
    private static void handleDefaultLangValue(Long jobId, HashMap<String, String> returnMap,
                                               String npkNameToUse, String npkName, String value)
    {
        boolean isDefaultLang =
            SyncInJobSetting.getInstance().getIsDefaultLanguage(jobId);
        if (isDefaultLang && !npkNameToUse.equals(npkName))
        {
            // this is also the default language
            returnMap.put(npkName, value);
        }
    }

    /**
     * Reads every non-primary-key column of the current row into nonPriKeyValues and returns that
     * same map. Raw clear-text values go into clearValues. Names of columns read from the row go
     * into nonPriKeyNamesWithValues, always as base names. Join columns filled from parent values
     * go into joinColFnames instead.
     */
    private HashMap<String, String> setNonPriKeyValues(ArrayList<String> nonPriKeyList,
                                                       HashMap<String, String> nonPriKeyValues,
                                                       ResultSet rs, String autoGenColName,
                                                       Long jobId, long pltId,
                                                       ArrayList<ParentValueInfo> parentPviList,
                                                       HashMap<String, String> clearValues,
                                                       Connection conn,
                                                       ArrayList<String> nonPriKeyNamesWithValues,
                                                       boolean ignoreEmptyValues,
                                                       ImportOptionsObj importOpts, HashMap<String, String> joinColFnames) throws Exception
    {
        boolean isDefaultLang =
            SyncInJobSetting.getInstance().getIsDefaultLanguage(jobId);
        HashMap<String, String> returnMap = nonPriKeyValues;
        Iterator<String> nonPriKeyIter = nonPriKeyList.iterator();
        while (nonPriKeyIter.hasNext())
        {
            String colName = nonPriKeyIter.next();
            String colNameForRS = colName;
            // With a view table, the result set uses its own column names. So each F name is
            // translated through the view map before reading, but the map keys stay as F names.
            if (importOpts.getViewPltTableName() != null &&
                importOpts.getViewPltTableName().length() > 0)
            {
                // need to use translated colName in result set
                colNameForRS = (String)importOpts.getFNameToPltColNameMap().get(colName);
            }
            String langCol = colName;
            try
            {
                String value = rs.getString(colNameForRS);
                logger.log(Level.INFO,
                           " 5879 setNonPriKeyValues colName: " + colName + ", value: " + value);
                // An empty value is skipped only if no parent value can replace it. Otherwise it
                // falls through so handleValueAlterations can supply the parent value.
                if (ignoreEmptyValues &&
                    (value == null || value.trim().length() == 0))
                {
                    if (!shouldLookUpParentValue(colName, parentPviList))
                    {
                        // empty value and no parent value to look up, so skip this column
                        logger.log(Level.INFO, " ignoreEmptyValues = true and value is empty");
                        continue;
                    }
                }
                // This is recorded before handleValueAlterations, so clearValues keeps the value
                // exactly as read.
                if (value != null && isClearText(value))
                {
                    clearValues.put(colName, value);
                }
                value =
        handleValueAlterations(value, colName, autoGenColName, jobId, pltId, parentPviList, conn);
                if (!isDefaultLang)
                {
                    langCol = handleMultiLanguage(colName, jobId);
                    handleDefaultLangValue(jobId, returnMap, langCol, colName, value);
                    returnMap.put(langCol, value);
                }
                else
                {
                    returnMap.put(colName, value);
                }
                // The join-column path in the catch below never adds to this list.
                nonPriKeyNamesWithValues.add(colName);
            }
            catch(Exception e)
            {
                // it's possible that this is a join column, since those aren't in the view.  if so,
                // look up the parent value.
                Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
                if (parentPviList != null && icdId != null)
                {
                    // Find the ICDNodeObj for the current ICD
                    BimportConfigDetail icd =
                        icFacade.getImportConfigDetail(icdId, (Bsession)bsession);
                    HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
                    ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
                    if (thisNode.getJoinColsMap() != null)
                    {
                        // find out what parentLinkRel this join column refers to
                        Long thisJCparentLinkRelId =
                            findParentLinkRelForChildJoinCol(colName, thisNode);
                        if (thisJCparentLinkRelId != null)
                        {
                            // find the PVI corresponding to this parentLinkRelId, so we can get the value
                            // for the join column
                            boolean found = false;
                            Iterator<ParentValueInfo> iter = parentPviList.iterator();
                            while (!found && iter.hasNext())
                            {
                                ParentValueInfo pvi = iter.next();
                                // Link relation ids are compared as int values, and the first
                                // matching parent value info wins.
                                if (pvi != null && 
                                    pvi.getLinkRelId().intValue() == thisJCparentLinkRelId.intValue())
                                {
                                    found = true;
                                    String parentFname = getParentFName(pvi, colName);
                                    returnMap.put(langCol, (String)pvi.getLRParentValues().get(parentFname));
                                    joinColFnames.put(langCol, langCol);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Dynamic attributes are read after the regular columns, so a dynamic value overwrites a
        // regular value under the same key.
        Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
        if (icdId != null) {
            BimportConfigDetail icd = icFacade.getImportConfigDetail(icdId, (Bsession)bsession);
            if (icd.getAllDynamicAttrsInd() != null && icd.getAllDynamicAttrsInd() == 1) {
                ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(jobId);
                HashMap<String, HashMap<String,String>>  repoDynAttrsMap = importOptions.getRepoDynAttrRestrictedNameFNameMap();
                if (repoDynAttrsMap != null) {
                    String repoName = icd.getBmasterRepository().getName();
                    HashMap<String, String> dynAttrsMap = repoDynAttrsMap.get(repoName);
                    if (dynAttrsMap != null && dynAttrsMap.size() > 0) {
                        try {
                            // The DynamicAttrs column holds XML with one child element per
                            // attribute. Element names map to F names through the repository's
                            // map.
                            String dynAttrValues = rs.getString("DynamicAttrs");
                            if (dynAttrValues != null) {
                                SAXBuilder builder = new SAXBuilder(); 
                                // These settings stop the parser from resolving external entities
                                // or loading an external DTD named in the column's XML.
                                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                Document doc = builder.build(new StringReader(dynAttrValues));
                                Element root = doc.getRootElement();
                                List<Element> children = root.getChildren();
                                Iterator<Element> iter = children.iterator();
                                while (iter.hasNext()) {
                                    Element el = iter.next();
                                    String name = el.getName();
                                    String langExt = getLangExt(name);
                                    String thisName = getStrippedName(name);
                                    String fName = dynAttrsMap.get(thisName); // F_1234 for instance
                                    if (fName != null) {
                                        // we know the internal fname for it - put in map
                                        String textValue = el.getText();
                                        // With no extension the value goes under the F name. With
                                        // a non-default extension it goes under F name plus "_"
                                        // plus that extension. For example, "fr" on F_1234 gives
                                        // F_1234_fr. An extension that is the default language
                                        // fits neither branch and is not stored.
                                        if (langExt != null && !isDefaultLang(langExt)) {
                                            // add language extension to fName
                                            returnMap.put(fName + "_" + langExt, textValue);
                                        } else if (langExt == null){
                                            // default lang
                                            returnMap.put(fName, textValue);
                                        }
                                    }
                                }   // end while (iter.hasNext())
                            }   // end if (dynAttrValues != null)
                        }   // end try - handling of dynamic attributes
                        catch(Exception ee) {
                            // keep going
                            System.out.println(ee.getMessage());
                        }
                    }   // end if (dynAttrsMap != null
                }   // end repoDynAttrsMap != null
            }   // end if allDynamicAttrsInd = 1
        }   // end if icdId != null
        return returnMap;
    }

    /**
     * Reads one table's columns (main or overflow) into nonPriKeyValues and returns that same map.
     * Primary key columns are skipped because every overflow table repeats them. Column names are
     * used as they are, with no view translation.
     */
    private HashMap<String, String> setNonPriKeyValuesOverflow(HashMap<String, String> nonPriKeyValues,
                                                               ResultSet rs, String autoGenColName,
                                                               Long jobId, long pltId,
                                                               ArrayList<ParentValueInfo> parentPviList,
                                                               HashMap<String,
                                                                                  String> clearValues,
                                                               Connection conn,
                                                               ArrayList<String> nonPriKeyNamesWithValues,
                                                               boolean ignoreEmptyValues,
                                                               ArrayList<String> priKeyNameList,
                                                               ArrayList<String> nonPriKeyNameList) throws Exception
    {
        HashMap<String, String> returnMap = nonPriKeyValues;
        Iterator<String> nonPriKeyIter = nonPriKeyNameList.iterator();
        while (nonPriKeyIter.hasNext())
        {
            String colName = nonPriKeyIter.next();
            if (priKeyNameList.contains(colName))
            {
                // primary keys are not set here
                continue;
            }
            String langCol = colName;
            try
            {
                String value = rs.getString(colName);
                logger.log(Level.INFO,
                           " 9144 setNonPriKeyValues colName: " + colName + ", value: " + value);
                // Unlike the main-table version, empty values are skipped here without checking
                // for a parent value.
                if (ignoreEmptyValues &&
                    (value == null || value.trim().length() == 0))
                {
                    logger.log(Level.INFO, " ignoreEmptyValues = true and value is empty");
                    continue;
                }
                if (value != null && isClearText(value))
                {
                    clearValues.put(colName, value);
                }
                value =
        handleValueAlterations(value, colName, autoGenColName, jobId, pltId, parentPviList, conn);
  
                // The language-specific name is always resolved here. handleDefaultLangValue then
                // also stores the value under the base name when the job is in the default
                // language and the two names differ.
                langCol = handleMultiLanguage(colName, jobId);
                returnMap.put(langCol, value);
                handleDefaultLangValue(jobId, returnMap, langCol, colName, value);
                nonPriKeyNamesWithValues.add(colName);
            }
            catch(Exception e)
            {
                // it's possible that this is a join column, since those aren't in the view.  if so,
                // look up the parent value.
                Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
                if (parentPviList != null && icdId != null)
                {
                    // Find the ICDNodeObj for the current ICD
                    BimportConfigDetail icd =
                        icFacade.getImportConfigDetail(icdId, (Bsession)bsession);
                    HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
                    ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
                    if (thisNode.getJoinColsMap() != null)
                    {
                        // find out what parentLinkRel this join column refers to
                        Long thisJCparentLinkRelId =
                            findParentLinkRelForChildJoinCol(colName, thisNode);
                        if (thisJCparentLinkRelId != null)
                        {
                            // find the PVI corresponding to this parentLinkRelId, so we can get the value
                            // for the join column
                            boolean found = false;
                            Iterator<ParentValueInfo> iter = parentPviList.iterator();
                            while (!found && iter.hasNext())
                            {
                                ParentValueInfo pvi = iter.next();
                                if (pvi != null && 
                                    pvi.getLinkRelId().intValue() == thisJCparentLinkRelId.intValue())
                                {
                                    found = true;
                                    String parentFname = getParentFName(pvi, colName);
                                    returnMap.put(langCol, (String)pvi.getLRParentValues().get(parentFname));
                                }
                            }
                        }
                    }
                }
            }
        }
        Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
        if (icdId != null) {
            BimportConfigDetail icd = icFacade.getImportConfigDetail(icdId, (Bsession)bsession);
            if (icd.getAllDynamicAttrsInd() != null && icd.getAllDynamicAttrsInd() == 1) {
                ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(jobId);
                HashMap<String, HashMap<String,String>>  repoDynAttrsMap = importOptions.getRepoDynAttrRestrictedNameFNameMap();
                if (repoDynAttrsMap != null) {
                    String repoName = icd.getBmasterRepository().getName();
                    HashMap<String, String> dynAttrsMap = repoDynAttrsMap.get(repoName);
                    if (dynAttrsMap != null && dynAttrsMap.size() > 0) {
                        try {
                            String dynAttrValues = rs.getString("DynamicAttrs");
                            if (dynAttrValues != null) {
                                SAXBuilder builder = new SAXBuilder(); 
                                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                Document doc = builder.build(new StringReader(dynAttrValues));
                                Element root = doc.getRootElement();
                                List<Element> children = root.getChildren();
                                Iterator<Element> iter = children.iterator();
                                while (iter.hasNext()) {
                                    Element el = iter.next();
                                    String name = el.getName();
                                    String langExt = getLangExt(name);
                                    String thisName = getStrippedName(name);
                                    String fName = dynAttrsMap.get(thisName); // F_1234 for instance
                                    if (fName != null) {
                                        // we know the internal fname for it - put in map
                                        String textValue = el.getText();
                                        if (langExt != null && !isDefaultLang(langExt)) {
                                            // add language extension to fName
                                            returnMap.put(fName + "_" + langExt, textValue);
                                        } else if (langExt == null){
                                            // default lang
                                            returnMap.put(fName, textValue);
                                        }
                                    }
                                }   // end while (iter.hasNext())
                            }   // end if (dynAttrValues != null)
                        }   // end try - handling of dynamic attributes
                        catch(Exception ee) {
                            // keep going
                            System.out.println(ee.getMessage());
                        }
                    }   // end if (dynAttrsMap != null
                }   // end repoDynAttrsMap != null
            }   // end if allDynamicAttrsInd = 1
        }   // end if icdId != null
        return returnMap;
    }

    /** 
     * If tci is null, return 100.  Otherwise, get the count of attribute column names
     * from tci, add the count from any tables in tci.overflowTciList, and return it.
     * @param tci
     */
    private int getOverflowAttrCount(TableColumnInfo tci) throws Exception
    {
        // As a worked count, a main table with 40 columns and two overflow tables with 30 and 25
        // gives 95.
        int retValue = 100;
        if (tci != null)
        {
            retValue = tci.getColumnNameList().size(); // attribute names in view
            if (tci.getOverflowTciList() != null) 
            {
                if (tci.getOverflowTciList().size() > 0)
                {
                    Iterator<TableColumnInfo> iter = tci.getOverflowTciList().iterator();
                    while(iter.hasNext())
                    {
                        TableColumnInfo aTci = (TableColumnInfo)iter.next();
                        retValue = retValue + aTci.getColumnNameList().size();
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Fills nonPriKeyValues from the main row and then from every overflow table, and returns that
     * same map. tci.getOverflowTciList() must not be null. overflowStmtMap must hold an entry for
     * each overflow table name, or the lookup below throws.
     */
    private HashMap<String, String> setNonPriKeyValuesOverflow(HashMap<String, String> nonPriKeyValues,
                                                               ResultSet rs, String autoGenColName,
                                                               Long jobId, long pltId,
                                                               ArrayList<ParentValueInfo> parentPviList,
                                                               HashMap<String,
                                                                                  String> clearValues, 
                                                               Connection conn,
                                                               ArrayList<String> nonPriKeyNamesWithValues,
                                                               boolean ignoreEmptyValues,
                                                               TableColumnInfo tci, HashMap<String, PrepStmtAndResultSet> overflowStmtMap)
        throws Exception
    {
        try
        {
            HashMap<String, String> returnMap = nonPriKeyValues;
            ArrayList<String> priKeyNameList = new ArrayList<String>();
            // The main table's primary key names are used to skip key columns in every overflow
            // table as well.
            priKeyNameList.addAll(tci.getPriKeyNames().values());
            nonPriKeyValues =
                    setNonPriKeyValuesOverflow(nonPriKeyValues, rs, autoGenColName, jobId, pltId,
                                               parentPviList, clearValues, conn,
                                               nonPriKeyNamesWithValues, ignoreEmptyValues,
                                               priKeyNameList, tci.getColumnNameList());
            Iterator<TableColumnInfo> tciIter = tci.getOverflowTciList().iterator();
            while(tciIter.hasNext())
            {
                TableColumnInfo aTci = (TableColumnInfo)tciIter.next();
                PrepStmtAndResultSet psRs = overflowStmtMap.get(aTci.getTableName());
                ResultSet rs2 = psRs.getRs();
                // Each call moves the overflow table's cursor forward one row. Its result set must
                // therefore be ordered so that its next row belongs to the same item as the
                // current main row.
                rs2.next();
                nonPriKeyValues =
                        setNonPriKeyValuesOverflow(nonPriKeyValues, rs2, autoGenColName, jobId, pltId,
                                                   parentPviList, clearValues, conn,
                                                   nonPriKeyNamesWithValues, ignoreEmptyValues,
                                                   priKeyNameList, aTci.getColumnNameList());
            }
            return returnMap;
        }
        catch(Exception e)
        {
            // Exceptions are rethrown unchanged to the caller.
            throw e;
        }
    }
}
