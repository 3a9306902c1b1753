package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jdom2.Element;

public class RepositoryItemFacade extends BaseFacade  {
	
    private SessionFactory factory = null;
    private static AdminFacade adminFacade = AdminFacade.getNewInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();


    /**
     * Always returns true; every failure is thrown as a CatalogException. newItem chooses between
     * insert and update.
     */
    public boolean storeSnapshotData(
            Bsession bsession,
            Long itemId,
            Long masterRepoId,
            List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList,
            String attrData,
            boolean newItem,
            List<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList)
        throws CatalogException {
        boolean returnValue = true;
        HashMap<Long,Object> snapshotColumnDataMap = new HashMap<Long,Object>();
        HashMap<String,String> snapColumnDataMap = new HashMap<String,String>();
        HashMap<String,String> keyValueColumnDataMap = new HashMap<String,String>();
        HashMap<String,String> keyValueRestrictedNameMap = new HashMap<String,String>();
        HashMap<String,Long> keyValueColumnSeqMap = new HashMap<String,Long>();
        HashMap<String,String> languageColDataMap = new HashMap<String,String>();
        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "retrieve item attrData, itemId: " + itemId);
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session s = chSession.getSession();
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            MasterRepositoryObject mro =
                repositoryFacade.getMasterRepository(masterRepoId, bsession);

            if ( (snapshotFmtAttrMappingList != null) &&
                 (snapshotFmtAttrMappingList.size() != 0) ) {
                // When the caller passes no attribute data, it is read for this item through the
                // same session and connection.
                if (attrData == null) {
                    ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
                    SearchCriteria sc = new SearchCriteria("itemId", itemId);
                    searchCriteriaList.add(sc);
                    attrData = BmasterRepositoryItem.getItemAttrData(bsession, s, searchCriteriaList, conn);
                }
                setupSnapshotDataMaps(attrData, itemId, masterRepoId,
                                      snapshotFmtAttrMappingList, repositoryFacade,
                                      snapColumnDataMap, languageColDataMap,
                                      keyValueFmtAttrMappingList, keyValueColumnDataMap,
                                      keyValueRestrictedNameMap, keyValueColumnSeqMap, mro, conn, bsession);

                getLogger().log(Level.FINE, "ready to validate: " + itemId);
                // When there are no snapshot mappings, snapshotColumnDataMap stays the empty map
                // made above, so insert and update then get an empty map, not null.
                snapshotColumnDataMap =
                        validateSnapshotData(itemId, masterRepoId, snapColumnDataMap,
                                             snapshotFmtAttrMappingList, bsession );
            } 
            else {
                snapColumnDataMap = null;
            }
            
            if (newItem) {
                try {
                    getLogger().log(Level.FINE, "about to performSnapshotInsert: " + itemId);
                    performSnapshotInsert(itemId, mro, bsession,
                                          snapshotColumnDataMap,
                                          keyValueColumnDataMap, keyValueRestrictedNameMap,
                                          keyValueColumnSeqMap, languageColDataMap, conn, s);
                } 
                catch (Exception e) {
                    // retry the insert without the mapped snapshot column data
                    getLogger().log(Level.FINE, "about to performSnapshotUpdate: " + itemId);
                    // If the first insert throws, it is tried once more with no mapped snapshot
                    // columns, so only the key-value and language data go in. A failure here
                    // reaches the outer catch and becomes a CatalogException.
                    performSnapshotInsert(itemId, mro, bsession,
                                          null, // this is for mapped attrs
                                          keyValueColumnDataMap, keyValueRestrictedNameMap,
                                          keyValueColumnSeqMap, languageColDataMap, conn, s);
                }
            } 
            else {
                getLogger().log(Level.FINE, "about to performSnapshotUpdate: " + itemId);
                performSnapshotUpdate(itemId, mro, bsession, snapshotColumnDataMap,
                                      keyValueColumnDataMap, keyValueRestrictedNameMap,
                                      keyValueColumnSeqMap, languageColDataMap, conn, s);
            }
            // The commit runs only after the insert or update returns. Any exception before this
            // point skips it.
            conn.commit();

        } 
        catch (Exception e) {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { "ITEM_ID = " + itemId +
                               "DATA = " + composeSnapshotColumnDataString(snapshotColumnDataMap) };
            throw new CatalogException("repositoryData.facade",
                                       "repository.data.facade.error.storeSnapshotData",
                                       vargs, e, bsession);
        } 
        finally {
            try {
                // closeIfLocal releases only a session or connection this call opened itself, so
                // one shared from an enclosing call stays open. Errors from closing are dropped so
                // they cannot replace the exception already being thrown.
                if (chSession != null)
                    chSession.closeIfLocal(); //will not close if it is from public Hibernate session
            }
            catch (Exception hex) {}
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch (Exception ex) {}                
        }

        return returnValue;
    }

    private void storeSnapshotDataConstructLanguageDataMap(MasterRepositoryObject mro,
                                                           HashMap<String,String> languageColDataMap,
                                                           HashMap<String,String> snapshotColumnDataMap,
                                                           List<Element> itemAttrs, Bsession bsession) throws Exception  {
        try {
            getLogger().log(Level.FINE, "enter ");
            // Language columns are built only when the master repository's snapshot language flag
            // is 1 and there is snapshot column data. Otherwise languageColDataMap is left
            // unchanged.
            if ((mro.getMasterRepository().getSnapshotLangInd() != null) && (mro.getMasterRepository().getSnapshotLangInd().intValue() == 1) &&
                    ((snapshotColumnDataMap!=null) && (snapshotColumnDataMap.size() > 0))) {
                AdminFacade adminFacade = AdminFacade.getNewInstance();
                List<Blanguage> langList = adminFacade.getLanguageList(bsession);

                if (langList != null) {
                    Iterator<Blanguage> langIter = langList.iterator();
                    while (langIter.hasNext()) {
                        Blanguage lang = langIter.next();
                        // Only non-default languages get extra columns; a null default flag counts
                        // as non-default.
                        if ((lang.getDefaultInd() == null) || (lang.getDefaultInd().intValue() == 0)) {
                            Iterator<String> iter = snapshotColumnDataMap.keySet().iterator();
                            while (iter.hasNext()) {
                                String fName = iter.next();
                                Long faId = EPIMUtility.getFormatAttrIdFromFName(fName);
                                BformatAttr fa = fmtAttrManager.getFormatAttrObj(faId);
                                // Only attributes flagged for multi-language support get a column
                                // per language.
                                if ((fa.getMultiLangSupportInd() != null) && (fa.getMultiLangSupportInd().intValue() == 1)) {
                                    // Item attributes are read by id and language extension, e.g.
                                    // id 42 with extension "fr" reads "F_42_fr". The result is
                                    // stored under the snapshot column name plus "_fr".
                                    String fn = "F_"+faId.intValue()+"_"+lang.getExtension();
                                    String attrValue = getItemAttrValue(fn, itemAttrs);
                                    // A value too long for its VARCHAR column is stored as an
                                    // empty string, not cut short.
                                    if (!isLengthOk(fa, attrValue)) {
                                        attrValue = "";
                                    }
                                    languageColDataMap.put(fName + "_" + lang.getExtension(), attrValue);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { "" };
            throw new CatalogException("repositoryData.facade",
                                       "repository.data.facade.error.storeSnapshotData",
                                       vargs, e, bsession);
        } 
    }

    /**
     * Only VARCHAR attributes are checked, and other types always pass. A null value counts as
     * length 0. With size 10, an 11-character value fails and a 10-character one passes.
     */
    private boolean isLengthOk(BformatAttr fa, String value) throws Exception {
        boolean isOk = true;
        if (fa.getDataType().contentEquals("VARCHAR")) {
            int valueLength=0;
            if (value != null) {
                valueLength = value.length();
            }
            if (valueLength > fa.getAttributeSize() )  {
                isOk = false;
            }
        }
        return isOk;
    }

    /**
     * Returns 0 in any of these cases: there is no control value, no cached map, no entry for the
     * control value or for "F_" plus the attribute id, or the lookup throws. Lookup errors are
     * logged, not rethrown.
     */
    private Long getDynSequenceNum(Long dynAssocId, CustomFormatAttrValue dynControlCfav, Long fId, Bsession bsession, Connection conn) throws Exception {
        Long retVal = new Long(0) ;
        PreparedStatement st = null;
        ResultSet rs=null;
        String dynControlValue ="";
        getLogger().log(Level.FINE,"enter" );
        try {
            if (dynControlCfav != null ) {
                dynControlValue = dynControlCfav.getValue();
                HashMap<String,HashMap<String,Long>> daamSeqMap = DataCacheManager.getDaamSequenceMap(dynAssocId, bsession);
                if (daamSeqMap != null) {
                    HashMap<String,Long> subMap = daamSeqMap.get(dynControlValue);
                    if (subMap!=null) {
                        String fKey = "F_" + fId.longValue();
                        Long seq = subMap.get(fKey);
                        if (seq != null) {
                            retVal = seq;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "cannot obtain sequence_number for dynamic association of "+dynControlValue +
                                          " for dynAssocId " + dynAssocId.intValue()+" for fmtAttrId "+fId.intValue()+
                                          ".  exception: " + e.getMessage());
        }
        finally {
            if (rs!= null) {
                try {
                    rs.close();
                }
                catch (Exception ex) {}
            }
            if ((st != null)) {
                try {   st.close(); }
                catch (Exception ex) {}
            }
        }
        getLogger().log(Level.FINE,"exit" );
        return retVal;
    }


    /**
     * Returns "" when no row matches; if several rows match, the last one read is kept. The flag
     * chooses between the master and the customer repository table.
     */
    private static String getRepositoryName(Long repositoryId, Connection oracleConn, boolean isMasterRepository) throws Exception {
        String repName = "";
        String query = "select name from ";
        if (isMasterRepository) {
            query = query + "B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = ?";
        }
        else {
            query = query + "B_CUSTOMER_REPOSITORY where CUSTOMER_REPOSITORY_ID = ?";
        }
        PreparedStatement st = oracleConn.prepareStatement(query);
        st.setLong(1, repositoryId);
        ResultSet rs = st.executeQuery();
        while (rs.next()) {
            repName = rs.getString(1);
        }
        if (rs != null) {
            rs.close();
        }
        st.close();
        return repName;
    }

    /**
     * Each entry keeps its column name as the key and as the attribute name of its value object. A
     * null argument throws.
     */
    private static HashMap<String,CustomFormatAttrValue> constructItemMap(HashMap<String,String> snapshotColumnDataMap) throws Exception{
        HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();
        Iterator<String> iter = snapshotColumnDataMap.keySet().iterator();
        while (iter.hasNext()) {
            String fname = iter.next();
            String value = snapshotColumnDataMap.get(fname);
            CustomFormatAttrValue cfav = new CustomFormatAttrValue(fname, value);
            itemMap.put(fname, cfav);
        }
        return itemMap;
    }

    /**
     * Builds text for error messages only, so it never throws. If something fails partway, the
     * text built so far is returned with an error marker added. Each entry reads "name: value",
     * with names looked up as "F_" plus the id, null values shown as empty and entries separated
     * by ", ".
     */
    private static String composeSnapshotColumnDataString(HashMap<Long,Object> snapshotColumnDataMap){
        String returnStr = "";
        try {
            if ((snapshotColumnDataMap != null) &&
                (snapshotColumnDataMap.size() > 0)) {

                Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
                boolean first = true;
                Long attrId;
                Object attrValue;
                RepositoryDataFacade repositoryDataFacade =
                    RepositoryDataFacade.getNewInstance();
                String attrName;

                while (iter.hasNext()) {
                    attrId = iter.next();
                    attrValue =
                            snapshotColumnDataMap.get(attrId);
                    attrName =
                            repositoryDataFacade.getAttrName("F_" + attrId);
                    if (first) {
                        first = false;
                    }
                    else {
                        returnStr = returnStr + ", ";
                    }
                    returnStr =
                            returnStr + attrName + ": " + (attrValue == null ? "" : attrValue.toString());
                }
            }
            return returnStr;
        } 
        catch (Exception e) {
            returnStr =
                    returnStr + "...ERROR COMPLETING DATA STRING";
        }
        return returnStr;
    }

    /**
     * Defaults are no recreate, no external function, no media zip file and a freshly retrieved
     * item security list.
     */
    public CustomRepositoryItem storeItem(CustomRepositoryItem item,
                                    Bsession bsession)
                             throws CatalogException {
        boolean triggerExternalFunction = false;
        String mediaZipFileName = null;
        boolean isRecreate = false;
        return storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, bsession);
    }
    
    public CustomRepositoryItem storeItem(CustomRepositoryItem item,
                                          boolean triggerExternalFunction, Bsession bsession)
                             throws CatalogException {
        String mediaZipFileName = null;
        boolean isRecreate = false;
        return storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, bsession);
    }
    
    public CustomRepositoryItem storeItem(CustomRepositoryItem item,
                                          boolean triggerExternalFunction, Bsession bsession,
                                          boolean isRecreate)
                             throws CatalogException {
        String mediaZipFileName = null;
        return storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, bsession);                                               
    }
    
    public CustomRepositoryItem storeItem(CustomRepositoryItem item, 
                                          boolean isRecreate, 
                                          boolean triggerExternalFunction,
                                          String mediaZipFileName, Bsession bsession)
                             throws CatalogException {
        List<BitemSecurity> itemSecurityList = null;
        boolean needToRetrieveItemSecurityList = true;
        return storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, itemSecurityList,
                        needToRetrieveItemSecurityList,  bsession);
    }

    /**
     * fromSyncIn is always false on this path. Any exception from the inner call, including a
     * CatalogException, is wrapped again with the item identifier.
     */
    public CustomRepositoryItem storeItem(CustomRepositoryItem item,
                                          boolean isRecreate,
                                          boolean triggerExternalFunction,
                                          String mediaZipFileName,
                                          List<BitemSecurity> itemSecurityList,
                                          boolean needToRetrieveItemSecurityList,
                                          Bsession bsession)
                             throws CatalogException {
        boolean fromSyncIn = false;
        getLogger().log(Level.FINE, "Enter" );
        try {
            return storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, itemSecurityList,
                             needToRetrieveItemSecurityList, bsession, fromSyncIn);
        }
        catch (Exception e) {
            String itemIdStr = constructItemIdentifierString(item);
            Object[] vargs =
            { itemIdStr };
            getLogger().log(Level.SEVERE,
                            "EXCEPTION: " + e.getMessage());
            throw new CatalogException("repositoryData.facade",
                                       "repository.data.facade.error.storeItem",
                                       vargs, e, bsession);
        }
                                          
    }



    /**
     * Blank or null input is returned as is. Input starting with "1", "t" or "y" (either case)
     * becomes "1"; anything else becomes "0". So "Yes" gives "1", while "2" and "no" give "0".
     */
    public static String convertBooleanValue(String inValue) {
        String returnValue = inValue;
        if ((inValue != null) && (inValue.length() > 0)) {
            if (inValue.startsWith("1") ||
                inValue.toLowerCase().startsWith("t") ||
                inValue.toLowerCase().startsWith("y")) {
                returnValue = "1";
            }
            else {
                returnValue = "0";
            }
        }
        return returnValue;
    }

    /**
     * Values whose first non-blank character is a digit are taken as already formatted and
     * returned unchanged. Other values are parsed as month name, day, year and 12-hour time with
     * AM/PM, then rewritten as numeric month/day/year with 24-hour time and seconds. Values that
     * do not parse come back unchanged, and all-whitespace input gives "". Month names are parsed
     * in the default locale.
     */
    private static String formatTimestampValue(String inValue) throws Exception {
        String returnValue = inValue;
        if ((inValue != null) && (inValue.length() > 0)) {
            if (!inValue.trim().equals(" ") && (inValue.trim().length()!=0)) {
                String num = "0123456789";
                if (num.indexOf(inValue.trim().charAt(0)) < 0) {
                    Format formatter = new SimpleDateFormat("MMM dd yyyy hh:mma");
                    try {
                        Date date = (Date) formatter.parseObject(inValue);
                        Format outputFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        returnValue = outputFormat.format(date);
                    } catch (Exception ex) {
                    }
                }
            }
            else {
                returnValue = "";
            }
        }
        return returnValue;
    }

    /**
     * Same rules as the timestamp version, without the time part: month name, day and year become
     * numeric month/day/year.
     */
    private static String formatDateValue(String inValue) throws Exception {
        String returnValue = inValue;
        if ((inValue != null) && (inValue.length() > 0)) {
            if (!inValue.trim().equals(" ") && (inValue.trim().length()!=0)) {
                String num = "0123456789";
                if (num.indexOf(inValue.trim().charAt(0)) < 0) {
                    Format formatter = new SimpleDateFormat("MMM dd yyyy");
                    try {
                        Date date = (Date) formatter.parseObject(inValue);
                        Format outputFormat = new SimpleDateFormat("MM/dd/yyyy");
                        returnValue = outputFormat.format(date);
                    } catch (Exception ex) {
                    }
                }
            }
            else {
                returnValue = "";
            }
        }
        return returnValue;
    }


    /**
     * Keeps the first entry for each format attribute id, in list order, and drops entries with no
     * format attribute. Null or empty input gives an empty list.
     */
    private static ArrayList<BitemSecFilterAttr> getDistinctAttrSecurityDefaultList(List<BitemSecFilterAttr> itemSecFilterAttrList) throws Exception {
        ArrayList<BitemSecFilterAttr> retList = new ArrayList<BitemSecFilterAttr>();
        HashMap<String,String> tempMap = new HashMap<String,String>();
        if (itemSecFilterAttrList != null && itemSecFilterAttrList.size() >0) {
            Iterator<BitemSecFilterAttr> iter = itemSecFilterAttrList.iterator();
            while (iter.hasNext()) {
                BitemSecFilterAttr isfa = iter.next();
                if (isfa.getBformatAttr() != null) {
                    String key = "F_" + isfa.getBformatAttr().getFormatAttrId();
                    String tempMapEntry = tempMap.get(key);
                    if (tempMapEntry == null) {
                        tempMap.put(key, key);
                        retList.add(isfa);
                    }
                }
            }

        }
        return retList;
    }

    /**
     * Keys carry the match type and values hold the raw filter value. Codes 1 and 10 are keyed by
     * the bare value; 0, 25, 26, 11, 20, 18 and 19 get a "!!" marker prefix. Entries with any
     * other code or a null code are skipped. For example, code 25 with value "AB" gives key
     * "!!BEGINSAB" mapped to "AB". The attribute name is matched ignoring case.
     */
    private static HashMap<String,String> getItemSecFilterValidValues(String fAttrName, List<BitemSecFilterAttr> itemSecFilterAttrList) throws Exception {
        HashMap<String,String> retMap = new HashMap<String,String>();
        if (itemSecFilterAttrList != null && itemSecFilterAttrList.size() >0) {
            Iterator<BitemSecFilterAttr> iter = itemSecFilterAttrList.iterator();
            while (iter.hasNext()) {
                BitemSecFilterAttr isfa = iter.next();
                if (isfa.getBformatAttr() != null) {
                    String key = "F_" + isfa.getBformatAttr().getFormatAttrId();
                    if (fAttrName.equalsIgnoreCase(key)) {
                        if ( (isfa.getSearchTypeCode() != null) && ((isfa.getSearchTypeCode().longValue() == 1) || (isfa.getSearchTypeCode().longValue() == 10)) ) {
                            retMap.put(isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 0) ) {
                            retMap.put("!!CONTAINS"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 25) ) {
                            retMap.put("!!BEGINS"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 26) ) {
                            retMap.put("!!ENDS"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 11) ) {
                            retMap.put("!!NOTEQUAL"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 20) ) {
                            retMap.put("!!IN"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 18) ) {
                            retMap.put("!!ISNULL"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 19) ) {
                            retMap.put("!!ISNOTNULL"+isfa.getValue(), isfa.getValue());
                        }
                    }
                }
            }
        }
        return retMap;
    }

    /**
     * Returns the value of the entry with the lowest sequence number for this attribute, with a
     * null sequence counted as 1. On a tie the earlier entry is kept. Only the first matching
     * entry goes through the dynamic lookup; a later one with a lower sequence replaces it with
     * its stored value as is. Returns "" when nothing matches.
     */
    public static String getItemSecFilterValidValue(String fAttrName, List<BitemSecFilterAttr> itemSecFilterAttrList, Bsession bsession, Session s) throws Exception {
        String retValue = "";
        HashMap<String,Long> tmpMap = new HashMap<String,Long>();
        if (itemSecFilterAttrList != null && itemSecFilterAttrList.size() >0) {
            Iterator<BitemSecFilterAttr> iter = itemSecFilterAttrList.iterator();
            while (iter.hasNext()) {
                BitemSecFilterAttr isfa = iter.next();
                if (isfa.getBformatAttr() != null) {
                    String key = "F_" + isfa.getBformatAttr().getFormatAttrId();
                    Long seqNum = isfa.getSequenceNum();
                    if (seqNum == null) {
                        seqNum = new Long(1);
                    }
                    if (fAttrName.equalsIgnoreCase(key)) {
                        Long tempMapSeqNum = tmpMap.get(key);
                        if (tempMapSeqNum == null) {
                            tmpMap.put(key, seqNum);
                            if (isfa.getDynamicInd() != null && isfa.getDynamicInd().intValue() == 1) {
                                retValue = SecurityFacade.getInstance().getDynamicItemSecurityFilterAttrValue(isfa.getValue(), bsession, s);
                            }
                            else {
                                retValue = isfa.getValue();
                            }
                        }
                        else {
                            if (tempMapSeqNum.intValue() > seqNum.intValue()) {
                                tmpMap.put(key, seqNum);
                                retValue = isfa.getValue();
                            }
                        }
                    }
                }
            }
        }
        return retValue;
    }

}
