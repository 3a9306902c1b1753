package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInExtAttrViewInfo;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;

public class CatalogSyncInEngine {

    // A logger with namespace of com.mitevan.epim.io
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    private static ImportUtil iUtil = new ImportUtil();

    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
    protected static AdminFacade adminFacade = AdminFacade.getNewInstance();

    protected BjobHistory syncInHistoryVO;
    protected Bsession bsession;


    protected HashMap<Long, String> priKeyNames = new HashMap();

    protected ArrayList<String> nonPriKeyList = new ArrayList();

    public class LinkViewObj {
        public BlinkRelationship linkRel = null;
        public BmasterRepository childRep = null;
        public MasterRepositoryObject childMro = null;

        public BformatAttr attrNameFmtAttr = null;
        public BformatAttr attrValueFmtAttr = null;

        public LinkViewObj(BlinkRelationship linkRel, BmasterRepository childRep, MasterRepositoryObject childMro, BformatAttr attrNameFmtAttr, BformatAttr attrValueFmtAttr) {
            this.linkRel = linkRel;
            this.childRep = childRep;
            this.childMro = childMro;

            this.attrNameFmtAttr = attrNameFmtAttr;
            this.attrValueFmtAttr = attrValueFmtAttr;
        }
    }

    /**
     * Maps each key sequence number in priKeyNames to its value, skipping columns DataAccessHelper
     * treats as null-sequence. The skip test always reads priKeyValues, even when useAlternateKeys
     * takes the value from nonPriKeyValues. A column missing from that map is stored as null.
     */
    private static HashMap<Long, String> createPrimaryKeyHashMap(HashMap<Long, String> priKeyNames, 
        HashMap<String, String> priKeyValues, String taxNodeColName, String taxNodeValue, 
        String extAttrColName, String extAttrValue, boolean useAlternateKeys, 
        HashMap<String, String> nonPriKeyValues, Connection conn) throws Exception {
    
        HashMap<Long, String> getItemPriKeysMap = new HashMap();
    
        Iterator<Long> iterPK = priKeyNames.keySet().iterator();
    
        while (iterPK.hasNext()) {
            Long p = (Long) iterPK.next();
            if (!DataAccessHelper.isNullSequence((String) priKeyNames.get(p), (String) priKeyValues.get((String) priKeyNames.get(p)))) {
                if (useAlternateKeys) {
                    getItemPriKeysMap.put(p, (String) nonPriKeyValues.get((String) priKeyNames.get(p)));
                } else {
                    getItemPriKeysMap.put(p, (String) priKeyValues.get((String) priKeyNames.get(p)));
                }
            }
    
        }

        return getItemPriKeysMap;
    }

    private static String getAttrName(String colName, Connection conn) throws Exception {
        String name = "";
    
        name = FmtAttrManager.getInstance().getFormatAttrName(com.mitevan.epim.shared.util.EPIMUtility.getFormatAttrIdFromFName(colName));

        return name;
    }

    /**
     * Returns every column of the view with no sort criteria, so the order is whatever the query
     * returns.
     */
    private static List<BviewColumn> getViewCols(Bview viewVO, Bsession bsession, Session s) throws Exception {
        List<BviewColumn> resultList = null;
    
        SearchCriteria mySearchCriteria = new SearchCriteria("bview.viewId", "=", viewVO.getViewId());
    
        ArrayList<SearchCriteria> searchCri = new ArrayList();
        ArrayList<SortCriteria> sortCri = new ArrayList();
    
        searchCri.add(mySearchCriteria);
    
        resultList = DataAccessHelper.executeQuery(bsession, s, new BviewColumn(), searchCri, sortCri);
    
        return resultList;
    }

    /**
     * Builds the column lists for each linked relationship and fills sieavi from those of sub type
     * "0". Attribute-level state (SQL, headings, special attributes, defaults) is overwritten for
     * each such relationship, so sieavi gets the values of the last one iterated.
     */
    private HashMap<Long, ArrayList<BviewColumn>> setLinkedViewCols(HashMap<Long, Long> linkRelSync, 
            SyncInExtAttrViewInfo sieavi, Connection conn, Bsession bsession, Session session) throws Exception {
        
        HashMap<Long, ArrayList<BviewColumn>> linkedViewCols = new HashMap();

        HashMap<String, BviewColumn> viewColMap = new HashMap();
        ArrayList<String> viewColsUsed = new ArrayList();
        HashMap<String, String> existingColNamesMap = new HashMap();

        String linkedDataSql = null;
        HashMap<String, String> colHeadingMap = new HashMap();
        HashMap<String, Long> colHeadingSeqMap = new HashMap();

        String parentQuery = null;
        HashMap<String, String> parentMetaDataMap = new HashMap();

        BformatAttr taxNodeFA = null;
        BformatAttr linkToParentIdFA = null;
        BformatAttr taxonomyNameFA = null;
        BformatAttr seqFA = null;
        
        BformatAttr extAttrNameFA = null;
        BformatAttr extAttrValueFA = null;

        HashMap<String, String> attrDefaultMap = null;

        Bview thisView = null;

        HashMap<Long, String> newPriKeyNames = null;
        String itemWhere = null;

        //-- do not envoke db queries when no relationship links to be synced
        if (linkRelSync == null || linkRelSync.size() == 0) {
            // sieavi is not initialized on this path; callers get only the empty map back.
            return linkedViewCols;
        }

        
        Iterator<Long> linkRelIter = linkRelSync.keySet().iterator();
        while (linkRelIter.hasNext()) {
            Long linkRelId = (Long) linkRelIter.next();
            Long viewId = (Long) linkRelSync.get(linkRelId);
            Bview view = repositoryFacade.getView(viewId, bsession);
            
            ArrayList<BviewColumn> linkRelCols = new ArrayList();
        
            Iterator<BviewColumn> viewColIter = getViewCols(view, bsession, session).iterator();
            while (viewColIter.hasNext()) {
                BviewColumn vc = (BviewColumn) viewColIter.next();
                linkRelCols.add(vc);
            }

            //-- add to linked view cols map
            linkedViewCols.put(linkRelId, linkRelCols);
            // Reassigned for every view, so after the loop it holds the key columns of whichever
            // view the HashMap iterated last.
            newPriKeyNames = setUpPriKeyCols(view, false, conn);
        
        }
        
        ArrayList<LinkViewObj> linkedViewObjList = setupLinkedViewObjList(linkedViewCols, bsession);
        
        //-- loop again and set up objects that are dependent on data in setupLinkedViewObjList
        Iterator<Long> iter = linkedViewCols.keySet().iterator();
        while (iter.hasNext()) {
            Long linkRelationshipId = (Long) iter.next();

            LinkViewObj lvo = getLinkViewObjFromList(linkedViewObjList, linkRelationshipId);

            // A null sub type code is skipped as well, so only an exact "0" reaches the attribute
            // setup below.
            if ((lvo.linkRel.getSubTypeCode() == null) || (!(lvo.linkRel.getSubTypeCode().equals("0")))) {
                //-- not attribute relationship type so skip this one
                // if link_rel.sub_type_code = 0 then processing attribute link only 
                continue;
            }

            ArrayList<BviewColumn> viewCols = (ArrayList) linkedViewCols.get(linkRelationshipId);

            // viewColMap and existingColNamesMap are shared by all relationships, so a name
            // repeated in a later view is suffixed too. A column "Color" seen three times is
            // stored as "Color", "Color_2" and "Color_3", while existingColNamesMap keeps "Color"
            // -> "3".
            int count = 0;

            Iterator<BviewColumn> vIter = viewCols.iterator();
            while (vIter.hasNext()) {
                BviewColumn vc = (BviewColumn) vIter.next();
                // thisView comes from the last column, so a view with no columns leaves it as the
                // previous relationship set it, or null.
                thisView = vc.getBview();
                count = 1;
                
                String existingName = (String) vc.getName();

                BviewColumn existingCol = (BviewColumn) viewColMap.get(existingName);

                if (existingCol != null) {
                    String countStr = (String) existingColNamesMap.get(existingName);

                    count = new Long(countStr).intValue() + 1;

                    existingColNamesMap.put(existingName, new StringBuilder().append(count).toString());

                    existingName = new StringBuilder(String.valueOf(existingName)).append("_").append(count).toString();
                } else {
                    existingColNamesMap.put(existingName, new StringBuilder().append(count).toString());
                }

                viewColMap.put(existingName, vc);
            }

            // Skipped until some attribute relationship has had at least one column.
            if (thisView != null) {
                // viewColsUsed is passed in and read right after, so its contents after this call
                // drive the heading loop.
                linkedDataSql = constructLinkedDataSql(viewCols, viewColMap, viewColsUsed);

                for (int i = 0; i < viewColsUsed.size(); i++) {
                    String key = (String) viewColsUsed.get(i);

                    //-- get view column name headings
                    Long thisView_viewId = thisView.getViewId();
                    
                    String value = getExtAttrColNameHeading(key, null, thisView_viewId, conn);
        
                    //-- trim off 'Attr Value' label
                    colHeadingMap.put(key, stripAttrValuePrefix(value));

                }

                colHeadingSeqMap = getExtAttrColNameSequence(thisView.getViewId(), conn);

                parentQuery = constructParentPriKeyQuery(lvo.linkRel, parentMetaDataMap);

                // Special function 2 falls back to 25 when the child repository defines no
                // attribute for 2.
                taxNodeFA = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 2L);

                if (taxNodeFA == null) {
                    taxNodeFA = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 25L);
                }

                linkToParentIdFA = getJoinFmtAttr(lvo.linkRel);

                taxonomyNameFA  = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 3L);
                seqFA = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 1L);

                extAttrNameFA = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 13L);

                // Attributes 13 and 14 are required: their absence is logged as SEVERE and stops
                // the sync with a CatalogException.
                if (extAttrNameFA == null) {
                    String str = new StringBuilder("Attribute Name attribute has not been defined as a primary key for repository: ").append(lvo.childMro.getMasterRepository().getName()).toString();

                    logger.log(Level.SEVERE, str);

                    Object[] vargs = {str};

                    throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, bsession);
                }

                extAttrValueFA = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 14L);

                if (extAttrValueFA == null) {
                    String str = new StringBuilder("Attribute Value attribute has not been defined as a primary key for repository: ").append(lvo.childMro.getMasterRepository().getName()).toString();

                    logger.log(Level.SEVERE, str);

                    Object[] vargs = {str};

                    throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, bsession);
                }

                itemWhere = constructExtAttrItemPKeyWhere(newPriKeyNames);

                HashMap<String, String> attrDefaultOverrideMap = new HashMap();

                // Needs syncInHistoryVO with a job set; the override map passed here is always
                // empty.
                attrDefaultMap = initializeAttrDefaultValues(lvo.childRep.getRepositoryId(), attrDefaultOverrideMap, this.syncInHistoryVO.getBjob().getJobId(), conn, bsession);
            }
        }

        // sieavi is passed to its own initialize as the first argument.
        sieavi.initialize(sieavi, linkedViewCols, linkedViewObjList, viewColMap, viewColsUsed, 
                existingColNamesMap, linkedDataSql, colHeadingMap, colHeadingSeqMap, parentMetaDataMap, 
                parentQuery, taxNodeFA, linkToParentIdFA, taxonomyNameFA, seqFA, attrDefaultMap, 
                thisView, newPriKeyNames, extAttrNameFA, extAttrValueFA, null, itemWhere);

        return linkedViewCols;
    }

    /**
     * Removes every "Attr Value." in the string, not only a leading one: "Attr Value.Color" ->
     * "Color". Null is returned as is.
     */
    private static String stripAttrValuePrefix(String val) throws Exception {
 	String retVal = val;

 	if (val != null) {
            retVal = val.replace("Attr Value.", "");
 	}

 	return retVal;
     }

    /**
     * A null list means no column is a media attribute.
     */
    private static boolean isMediaAttr(String colName, ArrayList<String> mediaAttrList) throws Exception {
        boolean returnValue = false;

        if ((mediaAttrList != null) && (mediaAttrList.contains(colName))) {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * "FQNAME=a/b.jpg;x" becomes "FQNAME=a/b.jpg" and "a/b.jpg" becomes "FQNAME=a/b.jpg". A
     * prefixed value with no ';' is returned unchanged, and null or empty values pass through. The
     * prefix fills indexes 0 to 6, so any ';' found is past it.
     */
    private static String convertMediaValue(String value) throws Exception {
        String returnValue = value;

        if ((value != null) && (value.length() > 0)) {
            if (value.startsWith("FQNAME=")) {
                if (value.indexOf(";") > 6) {
                    returnValue = value.substring(0, value.indexOf(";"));
                }

            } else {
                returnValue = new StringBuilder("FQNAME=").append(value).toString();
            }

        }

        return returnValue;
    }
    
    /**
     * Joins the ids with ", ", for example [5, 9] -> "5, 9". An empty list gives "".
     */
    private static String composeItemIdListStr(ArrayList<Long> itemIdList) throws Exception {
        String retVal = "";
        boolean first = true;
    
        Iterator<Long> idIter = itemIdList.iterator();
        while (idIter.hasNext()) {
            Long id = idIter.next();
    
            if (first) {
                first = false;
            } else {
                retVal = new StringBuilder(String.valueOf(retVal)).append(", ").toString();
            }
            retVal = new StringBuilder(String.valueOf(retVal)).append(id.intValue()).toString();
        }
        return retVal;
    }

    /**
     * Ids [5, 9] on table T give "select * from T where item_id in (5, 9) order by id".
     * Deduplication imports filter on ID instead. The list needs at least one id, since an empty
     * list leaves the IN clause empty.
     */
    private static String composeRetrievalQuery(ArrayList<Long> itemIdList, String tableName, boolean isDeduplicationImport) throws Exception {
        String retrieval = new StringBuilder("select * from ").append(tableName).append(" where ").toString();

        if (isDeduplicationImport) {
            retrieval = new StringBuilder(String.valueOf(retrieval)).append("ID in (").toString();
        } else {
            retrieval = new StringBuilder(String.valueOf(retrieval)).append("item_id in (").toString();
        }
    
        String idListStr = composeItemIdListStr(itemIdList);
        retrieval = new StringBuilder(String.valueOf(retrieval)).append(idListStr).append(") order by id").toString();
    
        return retrieval;
    }

    /**
     * True if any key that is not a null-sequence column is null, blank, or the text "null" in any
     * case. An empty map gives false.
     */
    private static boolean NonSequenceNullPk(HashMap<String, String> priKeyValues) throws Exception {
        boolean retVal = false;
        Iterator<String> priKeyIter = priKeyValues.keySet().iterator();
        while (priKeyIter.hasNext()) {
            String fName = priKeyIter.next();
            String value = priKeyValues.get(fName);

            if (!DataAccessHelper.isNullSequence(fName, value)) {
                if ((value == null) || (value.equalsIgnoreCase("null")) || (value.trim().length() == 0)) {
                    retVal = true;
                }
            }

        }
        return retVal;
    }

    /**
     * Keys are resolved to format attribute names, giving "Name: value, Name2: value2" in HashMap
     * order.
     */
    private static String printPriKeyValues(HashMap<String, String> priKeyValues) throws Exception {
        String retVal = "";
        boolean first = true;
        Iterator<String> priKeyIter = priKeyValues.keySet().iterator();
        while (priKeyIter.hasNext()) {
            String fName = priKeyIter.next();
            String name = fmtAttrManager.getFormatAttrName(fName);
            String value = priKeyValues.get(fName);

            if (first) {
                first = false;
            } else {
                retVal = new StringBuilder(String.valueOf(retVal)).append(", ").toString();
            }
            retVal = new StringBuilder(String.valueOf(retVal)).append(name).append(": ").append(value).toString();
        }

        return retVal;
    }

    /**
     * True only when every value is null, blank or "null" in any case. An empty map gives true.
     */
    private static boolean isAllNullPkValues(HashMap<String, String> priKeyValues) throws Exception {
        boolean allNullPkValues = true;
        Iterator<String> priKeyIter = priKeyValues.keySet().iterator();
        while (priKeyIter.hasNext()) {
            String fName = priKeyIter.next();
            String value = priKeyValues.get(fName);

            if (value != null && (!value.equalsIgnoreCase("null") && value.trim().length() != 0)) {
                allNullPkValues = false;
            }
        }
        return allNullPkValues;
    }

    /**
     * Reads SAVED_SET_NAME from the job XML and finds that set in the job's repository. If none
     * exists, it creates an unshared set owned by the job's user with SAVED_SET_DESC as its
     * description. Returns null when there is no XML, no data hash or an empty name.
     */
    private static BsavedSet retrieveSavedSet(Bjob thisJob, Bsession bsession) throws Exception {
        BsavedSet savedSet = null;

        if (thisJob.getAdditionalXmlData() != null) {
            JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(thisJob.getAdditionalXmlData());
            if (jobXmlObj != null) {
                HashMap<String, ?> dataHash = jobXmlObj.getDataHash();

                if (dataHash != null) {
                    String val = (String) dataHash.get("SAVED_SET_NAME");
                    String valDesc = (String) dataHash.get("SAVED_SET_DESC");

                    if ((val != null) && (val.length() > 0)) {
                        SavedSetFacade ssf = SavedSetFacade.getNewInstance();
                        savedSet = ssf.getSavedSet(val, thisJob.getBmasterRepository().getMasterRepositoryId(), bsession);

                        if (savedSet == null) {
                            BsavedSet bss = new BsavedSet();

                            ArrayList<Long> repoIdList = new ArrayList();
                            if (thisJob.getBmasterRepository() != null) {
                                repoIdList.add(thisJob.getBmasterRepository().getMasterRepositoryId());
                            }
                            Buser user = adminFacade.getUser(thisJob.getUserId(), false, bsession);
                            bss.setBuser(user);
                            bss.setSharedInd(new Long(0));
                            bss.setName(val);
                            bss.setDescription(valDesc);
                            savedSet = SavedSetFacade.getNewInstance().storeSavedSet(bss, repoIdList, bsession);
                        }
                    }

                }

            }

        }

        return savedSet;
    }

    /**
     * A key attribute with sequence number 3 gives "PK_COL_3". The fallback from 2 to 25 applies
     * only to special function 2. Returns null when no attribute is found.
     */
    private static String composeSpecialColName(MasterRepositoryObject mro, long specialFunctionInd) throws Exception {
        String taxNodeColName = null;

        BformatAttr bfa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, specialFunctionInd);

        if ((bfa == null) && (specialFunctionInd == 2)) {
            bfa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 25L);
        }

        if (bfa != null) {
            taxNodeColName = new StringBuilder("PK_COL_").append(bfa.getPkeySeqNum().intValue()).toString();
        }

        return taxNodeColName;
    }
    
    /**
     * An attribute id of 1042 gives "F_1042". There is no fallback here, and the result is null
     * when no attribute is found.
     */
    private static String composeSpecialColFName(MasterRepositoryObject mro, long specialFunctionInd) throws Exception {
        String taxNodeColName = null;

        BformatAttr bfa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, specialFunctionInd);

        if (bfa != null) {
            taxNodeColName = new StringBuilder("F_").append(bfa.getFormatAttrId().intValue()).toString();
        }

        return taxNodeColName;
    }
    
    /**
     * Requires the repository to define a special function 14 attribute, since its id builds the
     * prefix. Matching is by prefix, so a name such as "F_1042_2" counts for "F_1042".
     * composeNonExtAttrColNames returns exactly the names left out here.
     */
    private static ArrayList<String> composeExtAttrColNames(ArrayList<String> nonPriKeyList, BmasterRepository masterRep, Bsession bsession) throws Exception {
        ArrayList<String> colNames = new ArrayList();

        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(masterRep.getMasterRepositoryId(), bsession);

        BformatAttr bfa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 14L);

        String sysName = new StringBuilder("F_").append(bfa.getFormatAttrId().intValue()).toString();

        Iterator<String> iter = nonPriKeyList.iterator();
        while (iter.hasNext()) {
            String nonPriKeyName = (String) iter.next();
            if (nonPriKeyName.startsWith(sysName)) {
                colNames.add(nonPriKeyName);
            }

        }

        return colNames;
    }

    /**
     * Complement of composeExtAttrColNames: every name that does not start with the special
     * function 14 prefix. It has the same precondition.
     */
    private static ArrayList<String> composeNonExtAttrColNames(ArrayList<String> nonPriKeyList, BmasterRepository masterRep, Bsession bsession) throws Exception {
        ArrayList<String> colNames = new ArrayList();

        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(masterRep.getMasterRepositoryId(), bsession);

        BformatAttr bfa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 14L);

        String sysName = new StringBuilder("F_").append(bfa.getFormatAttrId().intValue()).toString();

        Iterator<String> iter = nonPriKeyList.iterator();
        while (iter.hasNext()) {
            String nonPriKeyName = (String) iter.next();
            if (!nonPriKeyName.startsWith(sysName)) {
                colNames.add(nonPriKeyName);
            }

        }

        return colNames;
    }
    
    /**
     * Defaults to true. Only "true"/"1" and "false"/"0" are recognized, case-insensitively, and
     * any other value keeps the default.
     */
    private static boolean isPerformDuplicateCheckIfNullPk(Bjob thisJob) throws Exception {
 	boolean result = true;

 	String trueStr = "true";
 	String falseStr = "false";
 	String trueValStr = "1";
 	String falseValStr = "0";

 	String performStr = ItemData.getStringXmlValueFromJobInfo(thisJob.getAdditionalXmlData(), "SYNC_PERFORM_DUPLICATE_FOR_NULL_PK");

 	if (performStr != null) {
            if ((performStr.equalsIgnoreCase(trueStr)) || (performStr.equalsIgnoreCase(trueValStr))) {
                result = true;
            } else if ((performStr.equalsIgnoreCase(falseStr)) || (performStr.equalsIgnoreCase(falseValStr))) {
                result = false;
            }

 	}

 	return result;
     }

    /**
     * Returns null when the job has no import config id. Otherwise it checks the configured detail
     * with the instance bsession.
     */
    private BlinkRelationship isImportConfigExtendedRepo(Long jobId, Session session) throws Exception {
        BlinkRelationship returnValue = null;

        Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);

        if (importConfigId != null) {
            Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
            BimportConfig ic = SyncInJobSetting.getInstance().getImportConfig(jobId);

            BimportConfigDetail icd = syncInConfigGetSpecifiedDetail(ic, icdId);

            BlinkRelationship lr = iUtil.isExtendedAttrRepo(icd, session, bsession);

            if (lr != null) {
                returnValue = lr;
            }

        }

        return returnValue;
    }

    /**
     * A null detail gives null without querying.
     */
    private BlinkRelationship isImportConfigExtendedRepo(BimportConfigDetail icd, Session session) throws Exception {
        BlinkRelationship returnValue = null;

        if (icd != null) {
            BlinkRelationship lr = iUtil.isExtendedAttrRepo(icd, session, bsession);

            if (lr != null) {
                returnValue = lr;
            }
        }

        return returnValue;
    }

    /**
     * A null detail gives null without querying.
     */
    private BlinkRelationship isDAMLinkRepo(BimportConfigDetail icd, Session session) throws Exception {
        BlinkRelationship returnValue = null;

        if (icd != null) {
            BlinkRelationship lr = iUtil.isDAMLinkRepo(icd, session, bsession);

            if (lr != null) {
                returnValue = lr;
            }
        }

        return returnValue;
    }

    /**
     * Maps true to 1 and false to 0.
     */
    private static int getIntValue(boolean val) {
        int retVal = 0;
    
        if (val) {
            retVal = 1;
        }

        return retVal;
    }
}
