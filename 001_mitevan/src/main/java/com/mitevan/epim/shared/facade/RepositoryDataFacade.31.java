package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCache;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Builds attribute value maps and item lists for master repository items.
 */
public class RepositoryDataFacade extends BaseFacade {

    /**
     * Shared manager that resolves format attribute definitions by id.
     */
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    /**
     * Builds a map from attribute name to value for one item. Static and editable flags come from
     * the format definition, the user's attribute security and primary key membership. Language
     * variants and custom rule values get their own keys.
     */
    public HashMap<String, CustomFormatAttrValue> constructItemDataHashMap(MasterRepositoryObject repository, BmasterRepositoryItem item, Bsession bsession, HashMap<Long, AttrSecurityObject> attrSecurityMap, Long custRepId, MasterDetailObject mdo, boolean useMinimum) throws Exception {
        getLogger().log(Level.FINE, "Enter");
        HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
        ItemData itemData = new ItemData(item);
        // When no master detail object is supplied, one is loaded for the repository's master.
        // Passing it in avoids that lookup.
        if (mdo == null) {
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            mdo = repositoryFacade.getMasterDetail(repository.getMasterRepository().getMasterRepositoryId(), bsession);
        }

        List<BformatAttr> fmtAttrList = new ArrayList<BformatAttr>();
        // The system user sees every attribute. Other users only see attributes that have an entry
        // in attrSecurityMap.
        boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());

        CustomRepositoryItem cri = new CustomRepositoryItem();
        cri.setIsMasterRepItem(true);

        // process the dynamic control attr
        if (mdo.getDynamicControlAttr() != null) {
            String dynamicControlAttrFname = new StringBuilder("F_")
                    .append(mdo.getDynamicControlAttr().getFormatAttrId()
                            .intValue()).toString();
            Long dynamicControlAttrId = mdo.getDynamicControlAttr()
                    .getFormatAttrId();
            AttrSecurityObject attrSecurityObj = attrSecurityMap
                    .get(dynamicControlAttrId);
            String controlValue = XMLUtils.substituteXmlSpecialChars(itemData
                    .getElement(dynamicControlAttrFname));
            CustomFormatAttrValue cfav = new CustomFormatAttrValue(
                    dynamicControlAttrFname, controlValue);
            // The dynamic control attribute is always static, whatever its format definition says.
            cfav.setIsStatic(true);
            // For the system user, editability is left as CustomFormatAttrValue sets it. Other
            // users may edit the control attribute only with write access in attrSecurityMap.
            if (!isSystemUser) {
                if (attrSecurityObj != null)
                    cfav.setIsEditable(attrSecurityObj.getCanWrite());
                else
                    cfav.setIsEditable(false);
            }
            itemMap.put(dynamicControlAttrFname, cfav);
        }

        cri.setItemMap(itemMap);

        RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade
                .getNewInstance();
        AdminFacade adminFacade = AdminFacade.getNewInstance();
        // Get the Languages
        List<Blanguage> languageList = adminFacade.getLanguageList(bsession);
        // first loop over the actual fields in the item itself
        Document newDoc = itemData.getDoc();
        List<Content> children = newDoc.getContent();
        for (Content theElement : children) {
            if (theElement instanceof Element) {
                Element elem = (Element) theElement;
                List<Element> elemAttrs = elem.getChildren();
                for (Element attr : elemAttrs) {
                    String attrName = attr.getName();
                    // Only plain attribute names and language-variant names are taken from the
                    // item. Other element names are ignored.
                    if (!EPIMUtility.isSimpleFName(attrName) && !EPIMUtility.isLanguageFName(attrName)) {
                        continue;
                    }
                    String attrValue = XMLUtils
                            .substituteXmlSpecialChars(itemData
                                    .getElement(attrName));
                    
                    Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName(attrName);
                    AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
                    if (!isSystemUser && attrSecurityObj == null)
                        continue;
                    
                    CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(
                            attrName, attrValue, null,
                            null, null, null);
                    BformatAttr fmtAttr = fmtAttrManager
                            .getFormatAttrObj(formatAttrId);
                    // This loop adds nothing for attributes unknown to the manager or for
                    // non-static ones. Non-static attributes can still enter through the format
                    // attribute list below.
                    if (fmtAttr != null) {
                        // set the static status
                        if (fmtAttr.getStaticInd() != null
                                && fmtAttr.getStaticInd().intValue() == 0)
                            formatAttrValue.setIsStatic(false);
                        else
                            formatAttrValue.setIsStatic(true);
                        // determine if this field is editable or not
                        if (formatAttrValue.getIsStatic()) {
                            if (attrSecurityObj != null)
                                formatAttrValue
                                        .setIsEditable(attrSecurityObj
                                                .getCanWrite());
                            // The key check runs after the security check, so primary key fields
                            // stay read-only even when the user has write access.
                            if (getPrimaryKeySeqNum(attrName) > 0) // is part of
                                                                   // key, set
                                                                   // not
                                                                   // editable
                                formatAttrValue.setIsEditable(false);
                            itemMap.put(attrName, formatAttrValue);
                        }
                    } 
                }
            }
        }

        // This call receives cri after the dynamic control attribute and the first loop have
        // filled itemMap, the same map instance handed to cri above.
        fmtAttrList = repositoryItemFacade.getRepositoryBfmtAttrCRList(mdo, cri, useMinimum, bsession);

        if (fmtAttrList != null && fmtAttrList.size() > 0) {
            Iterator<BformatAttr> fmtAttrIter = fmtAttrList.iterator();
            while (fmtAttrIter.hasNext()) {
                BformatAttr fmtAttr = fmtAttrIter.next();
                Long formatAttrId = fmtAttr.getFormatAttrId();
                // Example: format attribute id 42 becomes the key F_42.
                String attrName = new StringBuilder("F_").append(formatAttrId)
                        .toString();
                CustomFormatAttrValue alreadyInMapCfav = itemMap.get(attrName);
                // Attributes already added by the dynamic control step or the first loop keep
                // their entry, and only their language variants are still added below. The custom
                // rule entry is added only for attributes created here.
                if (alreadyInMapCfav == null) {
                    String value = null;
                    AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
                    // A user other than the system user never gets an attribute that has no entry
                    // in attrSecurityMap. An empty map therefore leaves only the dynamic control
                    // attribute.
                    if (!isSystemUser && attrSecurityObj == null) 
                        continue;
                    value = XMLUtils.substituteXmlSpecialChars(itemData
                            .getElement(attrName));
                    CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(attrName, value, null, null, null, null);

                    if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().intValue() == 0)
                        formatAttrValue.setIsStatic(false);
                    else
                        formatAttrValue.setIsStatic(true);
                    // determine if this field is editable or not
                    if (attrSecurityObj != null)
                        formatAttrValue.setIsEditable(attrSecurityObj.getCanWrite());
                    if (getPrimaryKeySeqNum(attrName) > 0)
                        // is part of key, set not editable
                        formatAttrValue.setIsEditable(false);
                    itemMap.put(attrName, formatAttrValue);
                    
                    // if this is a custom rule attr, grab the version in the item if it exists
                    if (fmtAttr.getCustomWidgetInd() != null && fmtAttr.getCustomWidgetInd().intValue() == 351) {
                        // The rule map is keyed by the format attribute id written as a decimal
                        // string.
                        Brule rule = (Brule) repository.getCustomRuleAttrIdToRuleExtMap().get(new StringBuilder().append(fmtAttr.getFormatAttrId()).toString());
                        if (rule != null) {
                            Long ruleId = rule.getRuleId();
                            // Example: attribute 42 with rule 7 is read from F_42_CR7. The rule
                            // entry takes the parent's static and editable flags.
                            String crKey = new StringBuilder("F_").append(formatAttrId).append("_CR").append(ruleId.longValue()).toString();
                            String crValue = XMLUtils.substituteXmlSpecialChars(itemData.getElement(crKey));
                            CustomFormatAttrValue crCfav = new CustomFormatAttrValue(crKey, crValue);
                            crCfav.setIsStatic(formatAttrValue.getIsStatic());
                            crCfav.setIsEditable(formatAttrValue.getIsEditable());
                            itemMap.put(crKey, crCfav);
                        }
                    }

                    // Language variants below copy their static and editable flags from this
                    // entry. When the attribute was already present, they copy from the entry made
                    // earlier.
                    alreadyInMapCfav = formatAttrValue;
                }

                // do we have Language variants for this attribute?
                if (EPIMUtility.needToProcessLanguages(languageList, fmtAttr)) {
                    // attrName is reassigned for every language below, so the base name is kept
                    // here. Without it the extensions would chain, e.g. F_42_FR and then
                    // F_42_FR_DE instead of F_42_DE.
                    String origAttrName = attrName;
                    boolean isStatic = false;
                    // Here only an indicator of exactly 1 skips language variants, so a null
                    // indicator lets them through. The checks above treat null as static.
                    if (fmtAttr.getStaticInd() != null
                            && fmtAttr.getStaticInd().longValue() == 1)
                        isStatic = true;
                    if (!isStatic) {
                        // get the language extensions
                        Iterator<Blanguage> languageIter = languageList
                                .iterator();
                        while (languageIter.hasNext()) {
                            Blanguage lang = languageIter.next();
                            // make sure we aren't processing the default
                            // language
                            boolean isDefaultLanguage = EPIMUtility
                                    .isDefaultLanguage(lang);
                            // The default language is held under the base attribute name, so only
                            // the other languages get a suffixed entry.
                            if (!isDefaultLanguage) {
                                // create cfav for language
                                String ext = lang.getExtension();
                                attrName = new StringBuilder(origAttrName)
                                        .append("_").append(ext).toString();
                                String value = XMLUtils
                                        .substituteXmlSpecialChars(itemData
                                                .getElement(attrName));
                                // add to the cfav map
                                CustomFormatAttrValue langCfav = new CustomFormatAttrValue(
                                        attrName, value);
                                // match the static status for the language ver
                                // of the attribute
                                langCfav.setIsStatic(alreadyInMapCfav
                                        .getIsStatic());
                                langCfav.setIsEditable(alreadyInMapCfav
                                        .getIsEditable());
                                itemMap.put(attrName, langCfav);
                            }
                        }
                    }
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return itemMap;
    }

    /**
     * Builds the import map from every element directly under the item's root, keyed by element
     * name. The media fields passed to each value are always null. Elements whose format attribute
     * is unknown are dropped.
     */
    public HashMap<String, CustomFormatAttrValue> constructItemDataHashMapForImport(MasterRepositoryObject repository, BmasterRepositoryItem item, Bsession bsession, HashMap<Long, AttrSecurityObject> attrSecurityMap) throws Exception {
        getLogger().log(Level.FINE, "Enter");
        HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
        ItemData itemData = new ItemData(item);

        String mediaType = null;
        String mediaName = null;
        String mediaFQName = null;
        String mediaFormat = null;

        HashMap<String, Blanguage> languageExtHash = DataCache.getLanguageExtHash();

        Document doc = itemData.getDoc();
        Element root = doc.getRootElement();
        List<Element> children = root.getChildren();
        Iterator<Element> iter = children.iterator();
        while (iter.hasNext()) {
            Element el = iter.next();
            String name = el.getName();
            Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName(name);
            String langExt = EPIMUtility.getLanguageNameFromFName(name);

            BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(formatAttrId);

            if (fmtAttr != null) {

                boolean isCustomRule = false;
                // Only names ending exactly in _CR are treated as custom rule values.
                if (name.endsWith("_CR"))
                    isCustomRule = true;

                // A null or empty security map disables filtering here, and every known attribute
                // is kept. In constructItemDataHashMap an empty map hides everything from
                // non-system users.
                if (attrSecurityMap != null && attrSecurityMap.size() != 0) {
                    if (!attrSecurityMap.containsKey(formatAttrId))
                        continue;
                }

                String value = XMLUtils.substituteXmlSpecialChars(el.getText());
                CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(name, value, mediaType, mediaName, mediaFQName, mediaFormat);
                // set static status
                if (fmtAttr.getStaticInd() != null
                        && fmtAttr.getStaticInd().intValue() == 0)
                    formatAttrValue.setIsStatic(false);
                else
                    formatAttrValue.setIsStatic(true);
                AttrSecurityObject attrSecurityObj = attrSecurityMap != null ? attrSecurityMap
                        .get(formatAttrId) : null;
                if (attrSecurityObj != null)
                    formatAttrValue.setIsEditable(attrSecurityObj
                            .getCanWrite());
                if (getPrimaryKeySeqNum(name) > 0)
                    formatAttrValue.setIsEditable(false);

                // language attributes are only added for non-default languages
                if (langExt != null && langExt.length() >= 1) {
                    Blanguage lang = languageExtHash.get(langExt);
                    if (lang != null && !EPIMUtility.isDefaultLanguage(lang)) {
                        CustomFormatAttrValue langCfav = new CustomFormatAttrValue(
                                name, value);
                        itemMap.put(name, langCfav);
                    }
                } else if (isCustomRule) {
                    // put the rule value into the item map
                    Brule rule = (Brule) repository.getCustomRuleAttrIdToRuleExtMap().get(
                            new StringBuilder().append(fmtAttr.getFormatAttrId()).toString());
                    if (rule != null) {
                        Long ruleId = rule.getRuleId();
                        String crKey = new StringBuilder("F_").append(
                                formatAttrId).append("_CR").append(
                                        ruleId.longValue()).toString();
                        CustomFormatAttrValue crCfav = new CustomFormatAttrValue(crKey, value);
                        itemMap.put(name, crCfav);
                    }
                } else
                // add to item map
                itemMap.put(name, formatAttrValue);
            }
        }
        
        getLogger().log(Level.FINE, "Exit");
        return itemMap;
    }

    
    public HashMap<String, CustomFormatAttrValue> constructItemDataHashMapLimited(MasterRepositoryObject repository, BmasterRepositoryItem item) throws Exception {
        // this method only returns basic information
        // all same editability, no SecObjs, media attributes skipped
        getLogger().log(Level.FINE, "Enter");
        HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
        ItemData itemData = new ItemData(item);
        // The mapping list must be non-null, and each mapping must carry a format attribute with a
        // data type.
        List<BrepositoryFmtAttrMapping> fmtAttrSet = repository.getRepositoryFmtAttrMappingList();
        Iterator<BrepositoryFmtAttrMapping> fmtAttrIter = fmtAttrSet.iterator();
        while (fmtAttrIter.hasNext())
        {
            BrepositoryFmtAttrMapping repoMapping = fmtAttrIter.next();
            BformatAttr fmtAttr = repoMapping.getBformatAttr();
            Long formatAttrId = fmtAttr.getFormatAttrId();
            String attrName = new StringBuilder("F_").append(formatAttrId).toString();
            String value = null;

            if (!fmtAttr.getDataType().equals("MEDIA")) 
            {
                value = XMLUtils.substituteXmlSpecialChars(itemData.getElement(attrName));
                CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(attrName, value, null, null, null, null);

                if (fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().intValue() == 0)
                    formatAttrValue.setIsStatic(false);
                else
                    formatAttrValue.setIsStatic(true);
                
                formatAttrValue.setIsEditable(true);
                itemMap.put(attrName, formatAttrValue);                    
            }
        }           

        getLogger().log(Level.FINE, "Exit");
        return itemMap;
    }    
    
    public List<CustomRepositoryItem> getItemList(boolean isMaster, ArrayList<SearchCriteria> searchList, ArrayList<SortCriteria> sortList, Bsession bsession) throws CatalogException {
        ArrayList<CustomRepositoryItem> list = new ArrayList<CustomRepositoryItem>();
        ResultSet rs = null;
        PreparedStatement pst = null;
        CustomDbConnection customConnection = null;
        try {
            getLogger().log(Level.FINE, "Enter");

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // The where clause and the order by must be complete before the statement is prepared.
            // Parameters can only be bound after that.
            StringBuffer query = new StringBuffer(masterItemQuery);
            DataAccessHelper.appendCriteriaWhereClauseJDBC(searchList, query);
            DataAccessHelper.buildOrderBy(sortList, query, new BmasterRepositoryItem());
            pst = conn.prepareStatement(query.toString());

            DataAccessHelper.replaceCriteriaWhereParametersJDBC(DataAccessHelper.convertCriteriaToHashMap(searchList), pst);
            rs = pst.executeQuery();

            while (rs.next()) {
                BmasterRepositoryItem bmri = new BmasterRepositoryItem();
                // getLong returns 0 for SQL NULL, so null numeric columns come back as 0 rather
                // than null.
                bmri.setItemId(new Long(rs.getLong("ITEM_ID")));
                bmri.setRepositoryId(new Long(rs.getLong("REPOSITORY_ID")));
                bmri.setHasErrorInd(new Long(rs.getLong("HAS_ERROR_IND")));
                bmri.setValidationLevelInd(new Long(rs.getLong("VALIDATION_LEVEL_IND")));
                bmri.setOverallErrorInd(new Long(rs.getLong("OVERALL_ERROR_IND")));
                bmri.setHasErrorInd1(new Long(rs.getLong("HAS_ERROR_IND_1")));
                bmri.setHasErrorInd2(new Long(rs.getLong("HAS_ERROR_IND_2")));
                bmri.setHasErrorInd3(new Long(rs.getLong("HAS_ERROR_IND_3")));
                bmri.setHasErrorInd4(new Long(rs.getLong("HAS_ERROR_IND_4")));
                bmri.setHasErrorInd5(new Long(rs.getLong("HAS_ERROR_IND_5")));
                bmri.setSyncAction(new Long(rs.getLong("SYNC_ACTION")));
                bmri.setSyncActionDelete(new Long(rs.getLong("SYNC_ACTION_DELETE")));
                bmri.setIsDuplicate(new Long(rs.getLong("IS_DUPLICATE")));
                bmri.setRecordState(new Long(rs.getLong("RECORD_STATE")));
                bmri.setProductionState(new Long(rs.getLong("PRODUCTION_STATE")));
                bmri.setWorkflowState(new Long(rs.getLong("WORKFLOW_STATE")));
                bmri.setMessageId(rs.getString("MESSAGE_ID"));
                bmri.setTransactionId(rs.getString("TRANSACTION_ID"));
                bmri.setModifyAction(rs.getString("MODIFY_ACTION"));
                CustomRepositoryItem cri = new CustomRepositoryItem(bmri);
                list.add(cri);
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } finally {
            // Each resource is closed in its own try, so a failure on one does not stop the others
            // from being released.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                }
            }
            if (pst != null) {
                try {
                    pst.close();
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                }
            }
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception ignored) {
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return list;
    }

}
