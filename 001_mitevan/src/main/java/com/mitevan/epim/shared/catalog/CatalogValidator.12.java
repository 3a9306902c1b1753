package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.LoggerUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.validation.CustomPreSaveValidationAction;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;

@SuppressWarnings("unchecked")
public abstract class CatalogValidator implements BaseCatalogValidator {

	protected String bulkRuleTableName = null;	
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	protected StringBuffer errorMessages = new StringBuffer();
	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;
	protected MasterDetailObject systemMdo;
	protected PropertyFacade propertyFacade = PropertyFacade.getInstance();
	protected RepositoryFacade repFacade = RepositoryFacade.getInstance();
	protected RepositoryDataFacade repDataFacade = RepositoryDataFacade.getInstance();
	private RuleFacade ruleFacade = RuleFacade.getInstance();
	protected static PubUtil pubUtil = new PubUtil();
	
	protected boolean applyBulkRules = false;
    
    private HashMap<String, CustomPreSaveValidationAction> customPreSaveRuleClassHash = new HashMap<String, CustomPreSaveValidationAction>();

	
    /**
     * Runs the pre-save rules in list order against one item and returns the values they changed,
     * keyed by field name such as "F_42". A null or empty rule list returns an empty map. Only
     * CatalogException propagates; errors in a single rule or attribute are logged and that
     * attribute is skipped.
     */
    public HashMap<String, CustomFormatAttrValue> validateItemPreSave(CustomRepositoryItem itemData, List<BruleMapping> preSaveRuleList, Session session, Connection conn) throws CatalogException
        {
            // Reset on each call so messages from an earlier item on this instance are not carried
            // over.
            errorMessages = new StringBuffer();
            logger.log(Level.INFO,"Validating item preSave:" + itemData.getItemId());
            itemData.setCurSession(bsession);
            HashMap<String, CustomFormatAttrValue> changedAttrMap = new HashMap();
            try
            {
            logger.log(Level.INFO, "Enter");
            HashMap<String, CustomFormatAttrValue> userItemMap = itemData.getItemMap();
            ArrayList<String> disallowedAttrList = new ArrayList();
            BformatAttr formatAttrObj = null;
            MasterRepositoryObject systemMro = null;
            masterDetailObject = itemData.getMasterDetailObject();
            // isPreSave is true so the item's own values are kept rather than swapped for the
            // system user's copy. This call also sets systemMdo, which line 82 reads.
            disallowedAttrList = validateItemDataGetAttrList(true,systemMro,itemData,userItemMap,session);
                    
            OrderedHashMap<Long, BformatAttr> fmtAttrMapToUse = null;
            itemData.setFormatAttrHash(masterDetailObject.getFormatAttrMap());
            MasterDetailObject mro = repFacade.getMasterDetail(masterDetailObject.getMasterRepository().getMasterRepositoryId(), bsession);
                    
            // When some attributes are hidden from the user, rules are matched against the system
            // view's full attribute map instead of the user's narrower one.
            if (disallowedAttrList.size()>0)
                fmtAttrMapToUse = systemMdo.getFormatAttrMap();
            else
                fmtAttrMapToUse = masterDetailObject.getFormatAttrMap();

            if ((preSaveRuleList != null) && (preSaveRuleList.size() > 0)) {

                StringBuffer errMsgBuf = new StringBuffer();
                // Wraps this single item as the root node of a one-entry link map keyed by
                // repository name, so formulas written as "${RepoName.F_n}" resolve against this
                // item.
                HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap();
                PubRepLinkrelInfoObj prlrio = new PubRepLinkrelInfoObj();
                PubRepLinkrelNode lrn = new PubRepLinkrelNode();
                lrn.setLinkedRepo(mro);
                lrn.setLinkedRepoInMap(mro);
                lrn.setPubCmRepLinkrel(new BpubCmRepLinkrel());
                lrn.setRootNodeInd(true);
                prlrio.setLinkrelNode(lrn);
                PubItemInfoObj piio = new PubItemInfoObj();
                ArrayList<CustomRepositoryItem> linkedItemList = new ArrayList();
                linkedItemList.add(itemData);
                piio.setLinkedItemList(linkedItemList);
                prlrio.setMainItem(piio);
                repLinkRelInfoHash.put(masterDetailObject.getMasterRepository().getName(), prlrio);

                HashMap<Long, Object> valueMap = new HashMap();
                Integer multiplePosition = null;
                HashMap<String, CustomFormatAttrValue> missingMap = new HashMap();
                // Each temporary mapping detail gets its own id, counting down -1, -2, -3 within
                // this call.
                int id = -1;
                for (Iterator iter = preSaveRuleList.iterator(); iter.hasNext();) {
                        BruleMapping ruleMapping = (BruleMapping) iter.next();
                        Brule rule = ruleMapping.getBrule();

                        // Writes changes from earlier rules into the item before each rule runs,
                        // so a later rule sees values an earlier one set. Reordering
                        // preSaveRuleList can change the result.
                        if ((changedAttrMap != null) && (changedAttrMap.size() > 0)) {
                                Iterator chIter = changedAttrMap.keySet().iterator();
                                CustomFormatAttrValue changedCfav = null;
                                while (chIter.hasNext()) {
                                        String key = (String) chIter.next();
                                        changedCfav = (CustomFormatAttrValue) changedAttrMap.get(key);
                                        itemData.getItemMap().put(key, changedCfav);
                                }
                        }

                        HashMap<Long, PubMappingDetailObj> pubMappingDetailObjHash = new HashMap();
                        List<BruleMapping> ruleFmtAttrMappingList = ruleFacade.getRuleFmtAttrMappingList(rule.getRuleId(), bsession);
                        if ((ruleFmtAttrMappingList != null) && (ruleFmtAttrMappingList.size() > 0)) {
                            for (Iterator ruleIter = ruleFmtAttrMappingList.iterator(); ruleIter.hasNext();) {
                                BruleMapping rfam = (BruleMapping) ruleIter.next();
                                Long rfamFmtAttrId = rfam.getObjectId();

                                // Attributes the rule maps to but that are absent from
                                // fmtAttrMapToUse are skipped without a message.
                                if (attrIdInUserList(fmtAttrMapToUse, rfamFmtAttrId)) {
                                    try {
                                        formatAttrObj = (BformatAttr) fmtAttrMapToUse.get(rfamFmtAttrId);
                                        // Type "12" computes a new value from the rule formula.
                                        // Type "13" passes the value to the class named in value1.
                                        // Any other type code does nothing here.
                                        if (rule.getRuleTypeCode().equals("12")) {
                                            StringBuffer errMsg = new StringBuffer();
                                            boolean conditionResult = checkConditions(formatAttrObj, valueMap, true, rule, itemData, errMsg, multiplePosition,
                                                                                            session, conn, missingMap);
                                            if (conditionResult) {

                                                    BpubMappingDetail pmd = new BpubMappingDetail();
                                                    pmd.setPubMappingDetailId(new Long(id--));
                                                    pmd.setElementDisplayName(formatAttrObj.getName());
                                                    String formula = getRuleFormula(rule, formatAttrObj, itemData);
                                                    // Example: attribute 42 in repository "Products"
                                                    // gives "F_42", and "${this}" in the formula becomes
                                                    // "${Products.F_42}". Without a repository name it
                                                    // becomes "${F_42}".
                                                    String thisFname = "F_" + rfamFmtAttrId.intValue();
                                                    String f1 = "${";
                                                    if ((masterDetailObject != null) && (masterDetailObject.getMasterRepository() != null)
                                                                                    && (masterDetailObject.getMasterRepository().getName() != null))
                                                            f1 = f1 + masterDetailObject.getMasterRepository().getName() + ".";
                                                    f1 = f1 + thisFname + "}";
                                                    if (formula != null) {
                                                            formula = StringUtils.replace(formula, "${this}", f1);
                                                    }
                                                    pmd.setElementFormula(formula);
                                                    // The formula is parsed once to get its display
                                                    // form. That form is then set back on the detail
                                                    // before the value is parsed and evaluated.
                                                    PubMappingDetailObj pubMappingDetail = pubUtil.parseElement(pmd, true, false, null, repLinkRelInfoHash, null, bsession);
                                                    String displayFormula = pubMappingDetail.getDisplayStr();
                                                    pmd.setElementFormula(displayFormula);
                                                    pubUtil.parseAndSetElementValue(null, pmd, true, false, null, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);
                                                    String newValue = pubUtil.getElementValue(null, pmd, false, false, errMsgBuf, repLinkRelInfoHash, pubMappingDetailObjHash, bsession);
                                                    // A null result is stored as null rather than
                                                    // dropped.
                                                    if (newValue != null)
                                                            newValue = newValue.trim();
                                                    CustomFormatAttrValue cfav = new CustomFormatAttrValue(thisFname, newValue);
                                                    changedAttrMap.put(thisFname, cfav);
                                            } else {
                                                    if (errMsg.length() != 0) {
                                                            logger.log(Level.INFO,"error in checking condition:[" + errMsg.toString() + "]");
                                                    }
                                            }
                                        } else if (rule.getRuleTypeCode().equals("13")) {
                                            StringBuffer errMsg = new StringBuffer();
                                            boolean conditionResult = checkConditions(formatAttrObj, valueMap, true, rule, itemData, errMsg, multiplePosition,
                                                                                    session, conn, missingMap);
                                        if (conditionResult) {
                                            CustomPreSaveValidationAction customPreSaveValidationAction = null;
                                            String preSaveClassName = rule.getValue1();
                                            // A blank class name is logged and the rule is
                                            // skipped.
                                            if (preSaveClassName != null && !preSaveClassName.trim().equals(""))
                                                customPreSaveValidationAction = loadPreSaveValidationActionClass(preSaveClassName);
                                            else
                                                logger.log(Level.SEVERE,
                                                                           "Error in validateItemPreSave(): callout class undefined");
                                            if (customPreSaveValidationAction != null) {
                                                HashMap<String, String> propertyHash = loadPreSavePropertyHash(rule, bsession);
                                                // An exception from the custom class discards only
                                                // that rule's changes. Later rules still run.
                                                try {
                                                    String data = findPreSaveAssignedAttrData(formatAttrObj, itemData);
                                                    HashMap<String, CustomFormatAttrValue> changedAttrs = customPreSaveValidationAction.validate(formatAttrObj.getName(), data, itemData, propertyHash, errMsg, session,  conn);
                                                    if (changedAttrs != null) {
                                                        Iterator caIter = changedAttrs.keySet().iterator();
                                                        while (caIter.hasNext()) {
                                                            String key = (String)caIter.next();
                                                            CustomFormatAttrValue cfav = (CustomFormatAttrValue)changedAttrs.get(key);
                                                            // If several rules change the same field, the last
                                                            // one wins.
                                                            changedAttrMap.put(key, cfav);
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    logger.severe("validateItemPreSave() failed:" + ex.getMessage());
                                                    logger.severe(ex);
                                                    logger.severe(LoggerUtility.getStackTrace(ex));
                                                }
                                            }
                                        } else {
                                            if (errMsg.length() != 0)
                                                logger.log(Level.INFO, "error in checking condition:[" + errMsg.toString() + "]");
                                        }
                                    }
                                } catch (Exception e) {
                                        logger.log(Level.SEVERE, "Error in validateItemPreSave() " + e.getMessage());
                                        logger.severe(e);
                                }
                            }
                        }
                    }
                }
                return changedAttrMap;
            }
            }
            catch (CatalogException e) {
                logger.severe(e);
                throw e;
            } finally {
                // Cleanup failures are ignored so they cannot replace the returned map or the
                // CatalogException being rethrown. The bulk rule table is dropped only when
                // applyBulkRules is set.
                try {
                    clearClassHashMap();
                    if (applyBulkRules)
                        CatalogValidator.dropTable(bulkRuleTableName);
                }
                catch (Exception e) {
                }
            }
            return changedAttrMap;
        }
    
    /**
     * Returns the rule's value1 as the formula, or "" when rule is null. For an attribute whose
     * custom widget indicator is 351, a non-blank item value stored under "F_<attr>_CR<rule>"
     * replaces it after the repository prefix is added. Example: attribute 42 with rule 7 uses key
     * "F_42_CR7" and prefix "Products.F_".
     */
    private String getRuleFormula(Brule rule, BformatAttr fa, CustomRepositoryItem itemData) 
    {
    	
    	String retValue = "";
    	if (rule != null) {
    		retValue = rule.getValue1();
    		logger.fine(" 1 rule name = " + rule.getName() +  " Value1 =  " +  retValue);
    		if (fa != null  && itemData != null &&
				fa.getCustomWidgetInd() != null && fa.getCustomWidgetInd().intValue() == 351) {
    			//key for custom rule CustomFormatAttrValue is F_{attr#}_CR{rule#}
    			
    	        long ruleId = rule.getRuleId();
    	        long faId = fa.getFormatAttrId();
    	        String key = "F_" + faId + "_CR" + ruleId;
    	        logger.log(Level.INFO,"Getting value for custom rule: " + key);
    	        CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) itemData.getItemMap().get(key);
    	        if (cfaValue != null && cfaValue.getValue() != null && cfaValue.getValue().trim().length() > 0) {
    	        	String repoPlusPrefix = masterDetailObject.getMasterRepository().getName() + "." + "F_";
    	        	logger.fine(" 2 rule name = " + rule.getName() +  " cfaValue.getValue() =  " +  cfaValue.getValue());
    	        	String prefixFormula = ruleFacade.addRepoPrefixToVtlRuleFormula(cfaValue.getValue(), repoPlusPrefix);
    	        	logger.fine(" 3 rule name = " + rule.getName() +  " cfaValue.getValue() =  " +  cfaValue.getValue() + " prefixFormula = " + prefixFormula +  " repoPlusPrefix = " + repoPlusPrefix);
    	        	retValue = prefixFormula;
    	        }
    		}
    	
    	}
    	
    	return retValue;
    }
    
    
    /**
     * Returns "" when either argument is null or the item has no entry for the attribute; the
     * resulting exception is swallowed. A present entry whose value is null returns null.
     */
    private static String findPreSaveAssignedAttrData(BformatAttr formatAttrObj, CustomRepositoryItem itemData)
    {
        String data = "";
        if ((formatAttrObj != null) && (itemData != null)) {
            try {
                String key = "F_" + formatAttrObj.getFormatAttrId().intValue();
                data = ((CustomFormatAttrValue)itemData.getItemMap().get(key)).getValue();
            } catch (Exception e) {}
        }
        
        return data;
    }
    
    /**
     * Maps each rule property name to its default value, and a later duplicate name overwrites an
     * earlier one. Returns null, not an empty map, when the property list is null.
     */
    private HashMap<String, String> loadPreSavePropertyHash(Brule rule, Bsession ruleSession)
        throws Exception
    {
        HashMap<String, String> propertyHash = null;
        List<Bproperty> ruleProps = propertyFacade.getPropertyList("Brule", rule.getRuleId(), ruleSession);
        if (ruleProps != null) {
                propertyHash = new HashMap<String, String>();
                Iterator propIter = ruleProps.iterator();
                while (propIter.hasNext()) {
                        Bproperty prop = (Bproperty)propIter.next();
                        propertyHash.put(prop.getPropertyName(), prop.getDefaultValue());
                }
                return propertyHash;
        } else
                return propertyHash;
    }
    
    /**
     * Instances are cached by class name, so each class is created once per cache lifetime.
     * bsession and masterDetailObject are set only at creation. The class needs a public
     * no-argument constructor. On failure the error is logged and null is returned; nothing is
     * cached, so the next call tries again.
     */
    private CustomPreSaveValidationAction loadPreSaveValidationActionClass(String preSaveClassName)
            throws Exception
    {
        CustomPreSaveValidationAction retClass = null;
        retClass = (CustomPreSaveValidationAction) customPreSaveRuleClassHash.get(preSaveClassName);
        if (retClass == null) {
            try {
                Class customValidationClassObj = Class.forName(preSaveClassName);
                Object customValidationClass = customValidationClassObj.newInstance();
                retClass = (CustomPreSaveValidationAction) customValidationClass;
                retClass.setBsession(bsession);
                retClass.setMasterDetailObject(masterDetailObject);
                customPreSaveRuleClassHash.put(preSaveClassName, retClass);
            } catch (Exception e) {
                logger.log(Level.SEVERE, MessageHelper.formatMessage(env.getMessageByLocale(
                                "catalog.validation.error.custom.class.not.found", bsession), new Object[] { null }));
            }
        }
        return retClass;
    }

    /**
     * Variant for callers outside pre-save, which also replaces the item's values with the system
     * user's copy.
     */
    private ArrayList<String> validateItemDataGetAttrList(MasterRepositoryObject systemMro, CustomRepositoryItem itemData,HashMap<String, CustomFormatAttrValue> userItemMap, Session session) {
        boolean isPreSave = false;
        return validateItemDataGetAttrList(isPreSave, systemMro,
                itemData, userItemMap, session);
    }
       
    /**
     * For a non-system user, this loads the repository through a session for user id 1 with login
     * "system". When the user sees a different number of attribute mappings than that session,
     * systemMdo is set and every field with no security entry for the user is returned, e.g.
     * "F_42". For a system user, systemMdo is masterDetailObject and the list is empty. Errors are
     * logged at INFO and the list built so far is returned.
     */
    private ArrayList<String> validateItemDataGetAttrList(boolean isPreSave, 
            MasterRepositoryObject systemMro, CustomRepositoryItem itemData, 
            HashMap<String, CustomFormatAttrValue> userItemMap, Session session) {

        ArrayList<String> disallowedAttrList = new ArrayList();
        try {
            if (!DataAccessHelper.isSystemUser(bsession.getBuser(),bsession)) { 
                Bsession systemUserSession = new Bsession();
                Buser systemUser = new Buser();
                systemUser.setUserId(new Long(1));
                systemUser.setLogin("system");
                systemUserSession.setBuser(systemUser);
            
                systemMro = repFacade.getMasterRepository(itemData.getRepositoryId(),systemUserSession);
                int numSystemAttrs = 0;
                int numUserAttrs = 0;
                if (systemMro != null && systemMro.getRepositoryFmtAttrMappingList() != null) {
                    numSystemAttrs = systemMro.getRepositoryFmtAttrMappingList().size();
                }
                if (itemData != null && itemData.getItemMap() != null) {
                    numUserAttrs = masterDetailObject.getRepositoryFmtAttrMappingList().size();
                }
                boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
                if (!isSystemUser && numSystemAttrs != numUserAttrs &&
                    itemData != null && itemData.getItemMap() != null) {
                    //Lookup attr mapping
                    systemMdo = repFacade.getMasterDetail(itemData.getRepositoryId(),systemUserSession);
                    HashMap<Long,AttrSecurityObject> attrSecurityMap = SecurityFacade.getNewInstance().getAttrSecurityMap(itemData.getRepositoryId(), 0, bsession);
                    if (systemMro != null) {
                        for (Iterator iter = systemMro.getRepositoryFmtAttrMappingList().iterator(); iter.hasNext();) {
                            BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iter.next();
                            String fName = "F_" + rfam.getBformatAttr().getFormatAttrId();
                            AttrSecurityObject attrSecurityObj = (AttrSecurityObject)attrSecurityMap.get(rfam.getBformatAttr().getFormatAttrId());
                            if (attrSecurityObj == null) {
                                disallowedAttrList.add(fName);
                            }

                        }
                    }
                    // Outside pre-save, the item's values are replaced with the system user's copy
                    // so hidden fields hold their stored values.
                    if (!isPreSave) {
                        CustomRepositoryItem systemItem = repDataFacade.getItem(itemData.getItemId(),systemMro,systemUserSession);
                        itemData.setItemMap(systemItem.getItemMap());
                    }
                }
            } else {
                systemMdo = masterDetailObject;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in validateItemDataGetAttrList() " + e.getMessage());
        }
        return disallowedAttrList;
    }


	
	// Check if the attribute is a DynamicAssociation Taxonomy attribute
	// Returns true if the format attr is a valid dynamic association taxonomy lookup attribute
	private boolean isTaxonomyDynAssoc(BformatAttr fa) 
	{
		boolean retVal = false;
		if (fa.getSpecialFunctionInd() != null) {
			if (fa.getSpecialFunctionInd().longValue() == 31L
				|| fa.getSpecialFunctionInd().longValue() == 25L) 
			{
				retVal = true;
			}
		}
		return retVal;
	}

    
    /**
     * Validates the field values for the target item, checking dynamic
     * attributes when dynamicCleanup is set.
     */
    public long validateItemData(int validationCode, boolean dynamicCleanup, CustomRepositoryItem itemData, Session session,boolean calledFromJob,boolean updateOverAllErrInd) throws CatalogException
    {
            // dynamicCleanup serves as both the dynamic-attribute check flag and the cleanup flag.
            boolean doCheckDynamicAttr = dynamicCleanup;        
            return validateItemData(validationCode, doCheckDynamicAttr, dynamicCleanup, itemData, session,calledFromJob,updateOverAllErrInd);
    }


}
