/*
 * Computes one attribute's new value before save from a Velocity formula whose placeholders are
 * filled from the item being saved and from related DAM link and DAM master items. validate reads
 * the callout properties and searches the DAM link repository by the item's repository id, image
 * context and up to five primary key values. It keeps the link with the lowest priority number and
 * uses that link's join value to look for exactly one DAM master item. The attribute values of
 * both items are keyed as alias plus attribute name and passed, with the item's own values, to
 * applyFormula, which renders the formula with Velocity. When numeric calculation is on, the
 * rendered text is tokenised, reordered into reverse Polish notation, evaluated and optionally
 * rounded, and the result is returned keyed by the attribute's system id.
 */
package com.mitevan.epim.shared.validation;

import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.webservice.SearchCondition;

import java.io.StringWriter;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.hibernate.Session;

public class DAMLinkVTLCaclulatePreSaveCallout extends BaseCustomPreSaveValidationAction {

    /**
     * Property keys under which the callout configuration arrives in the propertyHash passed to
     * validate; the same strings appear in both property listing methods below.
     */
    private static String IMAGE_CONTEXT = "Image Context";
    private static String IMAGE_PRIORITY = "Image Priority";
    private static String DAM_MASTER_REPO_ALIAS = "DAM Master Alias";
    private static String DAM_LINK_REPO_ALIAS = "DAM Link Alias";
    private static String FORMULA = "Formula";
    private static String APPLY_NUMERIC_CALCULATION = "Apply Numeric Calculation";
    private static String PKEY_ROUNDING_TYPE = "Rounding Type";
    private static String PKEY_ROUNDING_VALUE = "Rounding Value";
	/**
	 * Written by getValidPropertyName in place of each character that Velocity could not accept
	 * inside a reference name.
	 */
	private static final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_";

    public DAMLinkVTLCaclulatePreSaveCallout() {
        super();
    }

    /**
      * Get a list of property names used in this callout.
      *
      * @return Collection - containing String property name values.
      * @exception java.lang.Exception if any error occurs.
      */
    public Collection<String> getPropertyKeyList()
                throws Exception {
        ArrayList<String> propertyList = new ArrayList<String>();
        propertyList.add(IMAGE_CONTEXT);
        propertyList.add(IMAGE_PRIORITY);
        propertyList.add(DAM_MASTER_REPO_ALIAS);
        propertyList.add(DAM_MASTER_REPO_ALIAS);
        propertyList.add(DAM_LINK_REPO_ALIAS);
        propertyList.add(FORMULA);
        propertyList.add(APPLY_NUMERIC_CALCULATION);
        propertyList.add(PKEY_ROUNDING_TYPE);
        propertyList.add(PKEY_ROUNDING_VALUE);
        return propertyList;
    }

    /**
      * Get a list of property names used in this callout and their corresponding data types,
      * allowed values and default values.
      *
      * @return OrderedHashMap - containing String property name/String[] values.
      * @exception java.lang.Exception if any error occurs.
      */
    public OrderedHashMap<String,String[]> getPropertyKeyTypeMap()
                throws Exception {
        // Each value holds three strings; the second is a pipe-separated choice list for the two
        // choice properties and empty elsewhere. validate never reads this map and applies its own
        // fallbacks, so an empty Apply Numeric Calculation counts as TRUE there even though FALSE
        // is listed here.
        OrderedHashMap<String,String[]> propertyList = new OrderedHashMap<String,String[]>();
        propertyList.put(IMAGE_CONTEXT,new String[] {"0", "", "Main"});
        propertyList.put(IMAGE_PRIORITY,new String[] {"0", "", "1"});
        propertyList.put(DAM_MASTER_REPO_ALIAS,new String[] {"0", "", ""});
        propertyList.put(DAM_LINK_REPO_ALIAS,new String[] {"0", "", ""});
        propertyList.put(FORMULA,new String[] {"1", "", ""});
        propertyList.put(APPLY_NUMERIC_CALCULATION,new String[] {"2", "TRUE|FALSE", "FALSE"});
        propertyList.put(PKEY_ROUNDING_TYPE,new String[] {"2", "NONE|Decimal|Whole Number", "NONE"});
        propertyList.put(PKEY_ROUNDING_VALUE,new String[] {"0", "", ""});
        return propertyList;
    }

    /**
      * validate the value for an attribute
      *
      * @param attrName String attribute alternate key name
      * @param attrValue String attribute value
      * @param itemData ItemObject current item data
      * @param propertyHash HashMap property name/value pairs
      * @param errMsg StringBuffer error message
      * @param session Session current hibernate session
      * @return HashMap of formatAttrName/CustomFormatAttrValue objects (for changing other attribute values)
      * @exception Exception if any error occurs.
      */
    public HashMap<String,CustomFormatAttrValue> validate(String attrName,String attrValue,ItemObject itemData,
    HashMap <String,String> propertyHash,
    StringBuffer errMsg,
    Session session,Connection conn)
                throws Exception {
        getLogger().fine("Enter with attrName = "+attrName+", attrValue = "+attrValue);

        // Stays empty on every early exit and whenever the formula fails, so callers see no
        // attribute change in those cases.
        HashMap<String,CustomFormatAttrValue> returnMap = new HashMap<String,CustomFormatAttrValue>();
        CustomRepositoryItem cri = (CustomRepositoryItem)itemData;

        RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
        BuserPreference userPref = null;

        // display the elements in the pre save diff entries for this item
        // this list can be referenced for getting the old and new attribute values
        List<RepositoryItemDiff> diffList = cri.getPreSaveDiffList();
        // Both guards must pass, because every later step needs the attribute name and the callout
        // properties.
        if ((attrName != null && attrName.length() != 0))
        {
            if (propertyHash != null && propertyHash.size() != 0)
            {
                if (diffList != null) {
                    Iterator<RepositoryItemDiff> diffIter = diffList.iterator();
                    while (diffIter.hasNext()) {
                        RepositoryItemDiff rid = diffIter.next();
                        getLogger().fine("  diffList entry = Name: "+rid.getName()+", newAttrValue: "+rid.getNewValue()+", oldAttrValue: "+rid.getOldValue());
                    }
                }

                String imageContext = propertyHash.get(IMAGE_CONTEXT);
                // An empty image context is still sent as a search value, so only links stored
                // with an empty context can match.
                if (imageContext == null || imageContext.equals("")) imageContext ="";

                String imagePriority = propertyHash.get(IMAGE_PRIORITY);
                // The priority falls back to "1", but the link choice below ranks links by their
                // own stored priority attribute.
                if (imagePriority == null || imagePriority.equals("")) imagePriority ="1";

                String damMasterAlias = propertyHash.get(DAM_MASTER_REPO_ALIAS);
                if (damMasterAlias == null || damMasterAlias.equals("")) damMasterAlias = "";

                String damLinkAlias = propertyHash.get(DAM_LINK_REPO_ALIAS);
                if (damLinkAlias == null || damLinkAlias.equals("")) damLinkAlias = "";

                String formula = propertyHash.get(FORMULA);
                // The formula is the only required property; without it an error message is
                // appended and nothing is computed.
                if (formula == null || formula.equals("")){
                    getLogger().severe("The property " + FORMULA + " has no value specified. ");
                    errMsg.append("The property " + FORMULA + " has no value specified. ");
                    return returnMap;
                }

                String attrReference = "${" + attrName + "}";
                if(formula !=null)
                {
                    // Lets a formula refer to the attribute being validated: with attrName "Net
                    // Price", "${this}*2" becomes "${Net Price}*2".
                    formula = StringUtils.replace(formula, "${this}", attrReference);
                }

                String applyNumericCalcStr = propertyHash.get(APPLY_NUMERIC_CALCULATION);
                boolean applyNumericCalc = false;
                // Missing, empty or "TRUE" in any case turns numeric calculation on; any other
                // text, including "FALSE", leaves it off and returns the rendered text unchanged.
                if (applyNumericCalcStr == null || applyNumericCalcStr.equals("") ||
                        applyNumericCalcStr.equalsIgnoreCase("TRUE"))
                    applyNumericCalc = true;

                String roundType  = propertyHash.get(PKEY_ROUNDING_TYPE);
                // A null round type skips rounding in applyFormula, so "NONE" and a blank value
                // act the same.
                if (roundType == null || roundType.equals("") || roundType.equalsIgnoreCase("NONE")) roundType = null;

                String roundValue  = propertyHash.get(PKEY_ROUNDING_VALUE);
                if (roundValue == null || roundValue.equals("")) roundValue = null;

                MasterDetailObject mro = cri.getMasterDetailObject();
                if(mro == null)
                {
                    // Falls back to a repository lookup when the item carries no master detail,
                    // because the attribute map and primary key list below both need it.
                    mro = RepositoryFacade.getInstance().getMasterDetail(cri.getRepositoryId(), itemData.getCurSession());
                }

                HashMap<String,String> attrNameToSysIdMap =
                    DataCacheManager.getAttrNameToSysIdMap(mro.getMasterRepository().getMasterRepositoryId());

                // The system id under which the computed value is returned; if attrName is unknown
                // to this repository the result is keyed by null.
                String curAttrFname = attrNameToSysIdMap.get(attrName);
                HashMap<String,String> damLinkAttrNameToSysIdMap = null;
                // Both value maps start empty, so when a DAM lookup is skipped or finds nothing,
                // the formula lookups fall through to the current item's own values.
                HashMap<String,String> damLinkValMap = new HashMap<String,String>();
                HashMap<String,String> damMasterAttrNameToSysIdMap = null;
                HashMap<String,String> damMasterValMap = new HashMap<String,String>();

                PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);

                MasterDetailObject damMasterMro = (MasterDetailObject)damInfo.getMasterRepo();
                MasterDetailObject damLinkMro = (MasterDetailObject)damInfo.getLinkRepo();

                // The DAM lookups run only when both the DAM master and the DAM link repositories
                // are available.
                if (damMasterMro != null && damLinkMro != null) {

                    damLinkAttrNameToSysIdMap =
                        DataCacheManager.getAttrNameToSysIdMap(damLinkMro.getMasterRepository().getMasterRepositoryId());

                    HashMap<String,String> damLinkSearchAttrNameToValMap = new HashMap<String,String>();
                    // The first two search conditions tie a link to this repository and to the
                    // configured image context.
                    damLinkSearchAttrNameToValMap.put(damInfo.getDamLinkAttrFNameRepoId(), ""+cri.getRepositoryId());
                    damLinkSearchAttrNameToValMap.put(damInfo.getDamLinkAttrFNameContext(),imageContext);

                    // The first primary key goes to the Pk1 link attribute, the second to Pk2, and
                    // so on; keys after the fifth are not used, and a key with no value on the
                    // item is searched as "".
                    int idx = 1;
                    for (BformatAttr pkAttr : mro.getPrimaryKeyList()) {
                        String fkey = "F_"+pkAttr.getFormatAttrId();
                        String pkVal = "";
                        CustomFormatAttrValue cfav = cri.getItemMap().get(fkey);
                        if(cfav != null)
                            pkVal = cfav.getValue();
                        switch(idx) {
                            case 1:
                                damLinkSearchAttrNameToValMap.put(damInfo.getDamLinkAttrFNamePk1(), pkVal);
                                break;
                            case 2:
                                damLinkSearchAttrNameToValMap.put(damInfo.getDamLinkAttrFNamePk2(), pkVal);
                                break;
                            case 3:
                                damLinkSearchAttrNameToValMap.put(damInfo.getDamLinkAttrFNamePk3(), pkVal);
                                break;
                            case 4:
                                damLinkSearchAttrNameToValMap.put(damInfo.getDamLinkAttrFNamePk4(), pkVal);
                                break;
                            case 5:
                                damLinkSearchAttrNameToValMap.put(damInfo.getDamLinkAttrFNamePk5(), pkVal);
                                break;
                        }
                        idx++;
                    }
                    BtextSearchConfig linkTextSearchConfig =
                        setupTextSearchConfig(damLinkSearchAttrNameToValMap, damLinkAttrNameToSysIdMap, damLinkMro, cri);

                    CustomRepositoryItemList linkCrItemList =
                        rdf.getItemList (damLinkMro,userPref,null,linkTextSearchConfig,false, null,null,true,1,10, itemData.getCurSession());
                    getLogger().fine("after getItemList for Product; list size = " + linkCrItemList.getTotalRows().intValue()+".");

                    // need to handle linkCrItemList.getTotalRows().intValue() is -1 but paging has occurred (hence some rows are returned)
                    CustomRepositoryItem damLinkCri = null;
                    String fileName = null;

                    // A total of -1 with returned rows is accepted as a hit as well; a total of 0,
                    // or -1 with no rows, leaves the link map empty and fileName null.
                    if ((linkCrItemList.getTotalRows().intValue() > 0) || ((linkCrItemList.getTotalRows().intValue() == -1) &&
                        (linkCrItemList.getItems().size() > 0)))
                    {
                        // Keeps the link with the smallest priority number. A missing or
                        // non-numeric priority counts as 99999, and because the test is strict,
                        // the first of equal priorities wins: priorities "3", "x", "1" select the
                        // third link.
                        long prevPrioirty = Long.MAX_VALUE;
                        for (CustomRepositoryItem damLinkCri2 : linkCrItemList.getItemsCustomRepostoryItemList()) {
                            String priorityStr = "99999";
                            CustomFormatAttrValue cfav = damLinkCri2.getItemMap().get(damInfo.getDamLinkAttrFNamePriority());
                            if (cfav != null)
                                priorityStr = cfav.getValue();
                            long priority = 99999;
                            try {
                                priority = Long.parseLong(priorityStr);
                            }
                            catch (Exception e) {}
                            if (priority < prevPrioirty) {
                                damLinkCri = damLinkCri2;
                                prevPrioirty = priority;
                            }
                        }

                        // Keys look like "LinkAlias.File Name", so formula placeholders for link
                        // values must carry the DAM Link Alias prefix.
                        damLinkValMap = DAMLinkVTLCaclulatePreSaveCallout.getItemDataAttrValMap(damLinkCri, damLinkAlias, damLinkAttrNameToSysIdMap);
                        // The link's join value, read here into fileName, is the only way to reach
                        // the DAM master item.
                        CustomFormatAttrValue cfav = damLinkCri.getItemMap().get(damInfo.getLinkToMasterJoinAttrFNameInLink());
                        if (cfav != null)
                            fileName = cfav.getValue();
                     }

                    if (fileName != null) {
                        damMasterAttrNameToSysIdMap =
                            DataCacheManager.getAttrNameToSysIdMap(damMasterMro.getMasterRepository().getMasterRepositoryId());
                        HashMap<String,String> damMasterSearchAttrNameToValMap = new HashMap<String,String>();
                        // Searches the master repository for items whose join attribute equals the
                        // link's value.
                        damMasterSearchAttrNameToValMap.put(damInfo.getLinkToMasterJoinAttrFNameInMaster(), fileName);
                        BtextSearchConfig masterTextSearchConfig =
                                setupTextSearchConfig(damMasterSearchAttrNameToValMap, damMasterAttrNameToSysIdMap, damMasterMro, cri);

                        CustomRepositoryItemList masterCrItemList =
                            rdf.getItemList (damMasterMro,userPref,null,masterTextSearchConfig,false, null,null,true,1,10, itemData.getCurSession());
                        getLogger().fine("after getItemList for Product; list size = " + masterCrItemList.getTotalRows().intValue()+".");
                        // Exactly one master item must match; none or several leave the master
                        // value map empty instead of picking one.
                        if ((masterCrItemList.getTotalRows().intValue() == 1) || ((masterCrItemList.getTotalRows().intValue() == -1) &&
                            (masterCrItemList.getItems().size() == 1)))
                        {
                            Iterator<?> crIter = masterCrItemList.getItems().iterator();
                            CustomRepositoryItem damMasterCri = (CustomRepositoryItem)crIter.next();
                            damMasterValMap = DAMLinkVTLCaclulatePreSaveCallout.getItemDataAttrValMap(damMasterCri, damMasterAlias, damMasterAttrNameToSysIdMap);
                        }
                    }
                }

                String currentCalculationAttrValue = "";
                try{
                    // Any failure in evaluation, such as a Velocity parse error, is caught here,
                    // so returnMap stays empty and no error message is added.
                    currentCalculationAttrValue = applyFormula(formula, roundType, roundValue, cri, attrNameToSysIdMap, damLinkValMap, damMasterValMap, applyNumericCalc);
                    returnMap.put(curAttrFname,getAttributeCustomFormatAttrValue(curAttrFname, currentCalculationAttrValue));
                }
                catch (Exception e) {
                }
            }
        }
        return returnMap;
    }

    /**
     * Returns the item's value for a plain attribute name, or "" when the name has no system id or
     * the item has no value object for it; the value itself may still be null.
     */
    private static String getItemDataAttrVal(CustomRepositoryItem itemData, String attrName, HashMap<String,String> attrNameToSysIdMap)
                throws Exception {
        String retVal = "";
        String attrFName = attrNameToSysIdMap.get(attrName);
        if (attrFName != null) {
            CustomFormatAttrValue cfav = itemData.getItemMap().get(attrFName);
            if(cfav != null)
                    retVal = cfav.getValue();
        }
        return retVal;
    }

    /**
     * Builds alias-prefixed keys for each attribute of the repository that has a value object on
     * the item; null values become "", and a null item or item map gives an empty map.
     */
    private static HashMap<String,String> getItemDataAttrValMap(CustomRepositoryItem itemData, String alias, HashMap<String,String> attrNameToSysIdMap)
            throws Exception {
            HashMap<String,String> retVal = new HashMap<String,String>();
            if (itemData !=null && itemData.getItemMap() != null) {
                for (Map.Entry<String,String> e : attrNameToSysIdMap.entrySet()) {
                    String curVal = "";
                    CustomFormatAttrValue cfav = itemData.getItemMap().get(e.getValue());
                    if(cfav != null) {
                        curVal = cfav.getValue();
                        if (curVal == null) curVal = "";
                        retVal.put(alias+"."+e.getKey(),curVal);
                    }
                }
            }
            return retVal;
        }

    /**
     * Builds one case-sensitive equality condition of VARCHAR type per entry and passes true as
     * the AND indicator. Each key is looked up in attrNameToSysIdMap to get the attribute name
     * used in the condition. An empty or null map returns null instead of a config.
     */
    private static BtextSearchConfig setupTextSearchConfig(HashMap<String, String> searchAttrNameToValMap, HashMap<String,String> attrNameToSysIdMap, MasterRepositoryObject mro, CustomRepositoryItem itemData) throws Exception {
        BtextSearchConfig tsc = null;
        if(searchAttrNameToValMap != null && searchAttrNameToValMap.size() > 0)
        {
            // setup up the search conditions to be used in a text search config

            //  for each entry in searchAttrNameToValMap get the fname
            //  setup a search condition for it

            SearchCondition scArray[] = new SearchCondition[searchAttrNameToValMap.size()];
            // The array is sized to the map, and i advances once per key, so every slot is filled.
            Iterator<String> iter = searchAttrNameToValMap.keySet().iterator();
            String attrName;
            int i = 0;
            while(iter.hasNext())
            {
                attrName = iter.next();
                String attrFName = attrNameToSysIdMap.get(attrName);
                String attrValue = searchAttrNameToValMap.get(attrName);
                SearchCondition sc = new SearchCondition();
                sc.setAttributeName(attrFName);
                sc.setOperator("=");
                sc.setValue(attrValue);
                sc.setDataType("VARCHAR");
                sc.setCaseInsensitiveSearch(new Boolean(false));
                scArray[i++] = sc;
            }
            boolean isANDIndicator = true;
            HashMap<Long,BmasterRepository> linkedRepoHash = null;
            tsc =
                   EPIMUtility.convertSearchConditionsToTextSearchConfig(scArray,isANDIndicator,
                mro,linkedRepoHash,itemData.getCurSession());
        }
        return tsc;
    }

    /**
     * Resolves each placeholder in the formula to a string and renders the formula with Velocity.
     * When applyNumericCalc is set, it then evaluates the rendered text as arithmetic and applies
     * rounding. Velocity and template errors are rethrown to validate, while arithmetic and
     * rounding errors yield "".
     */
    private String applyFormula(String formula, String roundType, String roundValue, CustomRepositoryItem cri, HashMap<String,String> attrNameToSysIdMap, HashMap<String,String> damLinkAtrMap, HashMap<String,String> damMasterAtrMap, boolean applyNumericCalc)
            throws Exception {
        // Velocity is initialised on every call before evaluate is used below.
        Velocity.init();
        HashMap<String,String> resultAttrNameMap = new HashMap<String,String>();
        // Placeholders that occur more than once collapse into one map entry, as in
        // "${a}*${b}+${a}".
        ArrayList<String> elementList = DAMLinkVTLCaclulatePreSaveCallout.getTemplatePropertyList(formula);

        // a formula without placeholders yields no element list
        if (elementList != null) {
            for (Iterator<String> iterator = elementList.iterator(); iterator.hasNext();) {
                    String element = iterator.next();
                    resultAttrNameMap.put(element, "");
            }
        }

        String val = "";

        //for each entry in the resultAttrNameMap get the value from the item data
        for (Map.Entry<String,String> e : resultAttrNameMap.entrySet()) {
            String propName = e.getKey();

            try {
                    if(damLinkAtrMap.containsKey(propName))
                        val = damLinkAtrMap.get(propName);
                    else if (damMasterAtrMap.containsKey(propName))
                        val = damMasterAtrMap.get(propName);
                    else
                        val = DAMLinkVTLCaclulatePreSaveCallout.getItemDataAttrVal(cri, propName, attrNameToSysIdMap);
            }
            catch (Exception err) {
                // don't do anything
            }
            // Null or whitespace-only values become "", so a placeholder with no value renders as
            // nothing.
            if (val == null || val.trim().equals("")) val = "";
            resultAttrNameMap.put(e.getKey(), val);
        }

        VelocityContext context = new VelocityContext();

        // The formula is rewritten on a separate copy, leaving the original untouched for the
        // placeholder names.
        String cleanFormula = new String(formula);

        StringWriter outputValue = new StringWriter();

        for (Map.Entry<String, String> e : resultAttrNameMap.entrySet()) {
            // Placeholder names may contain spaces and dots, which Velocity cannot use as
            // reference names: "DAM Link.File Name" is put into the context as
            // "DAM_Link_File_Name".
            String validElementName = getValidPropertyName(e.getKey());
            // Turns each "${name}" into "${" plus the rewritten name plus "}", so Velocity resolves it from
            // the context filled just below. Every value is a String, and missing ones are "".
            // Velocity therefore only substitutes text, and any arithmetic happens later in the
            // numeric step.
            cleanFormula = cleanFormula.replace("${" + e.getKey() +"}", "${"+validElementName+"}" );
            String elementValue = resultAttrNameMap.get(e.getKey());
            if (elementValue == null) val = "";
            getLogger().fine("\t " + e.getKey() + "=" + validElementName );
            getLogger().fine("\t" + e.getKey() + "=" + elementValue);
            context.put(validElementName, elementValue);
        }

        // Puts the java.lang.Math class into the context under the name Math, next to the
        // attribute values.
        context.put("Math", java.lang.Math.class);

        try{
            // Each error is printed and rethrown, so validate catches it and returns no value.
            Velocity.evaluate(context, outputValue, "mystring", cleanFormula);
        }
        catch(ParseErrorException pex)
        {
            pex.printStackTrace();
            throw pex;
        }
        catch(MethodInvocationException mex)
        {
            mex.printStackTrace();
            throw mex;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }

        getLogger().fine("Formula Result:"+outputValue.toString());

        if(outputValue != null && outputValue.toString() != null)
        {
                // Without numeric calculation, this rendered text is returned as it stands.
                val = outputValue.toString();

                if (applyNumericCalc && val != null) {
                    try {
                        Vector<String> tokenList = new Vector<String>();
                        String numbers ="";
                        char c ;
                        // Splits the rendered text into tokens. A run of digits and '.', with a
                        // leading '-' where a value is expected, forms one number, whitespace is
                        // skipped, and every other character becomes a one-character operator
                        // token, including letters. "12*(3.5+1)" gives 12, *, (, 3.5, +, 1, ). So
                        // the rendered text must hold only numbers, + - * / ^ and parentheses.
                        // "1.2.3" fails, as it stays one token that cannot be parsed.
                        for(int i=0; i< val.length(); i++){
                            c = val.charAt(i);
                            if (isNumber(c)){
                                numbers = new String (numbers + c) ;
                            }else if (AttributesPriceUpdate.isNegativeSign(c, numbers, tokenList)){
                                numbers = "-";
                            }else{
                                if (!numbers.equals("")) {
                                    tokenList.add(numbers);
                                    numbers = new String ("");
                                }
                                if (!Character.isWhitespace(c))
                                    tokenList.add(String.valueOf(c));
                            }
                        }

                        if (!numbers.equals("")) {
                            tokenList.add(numbers);
                        }

                        // Shunting-yard conversion of the tokens into reverse Polish order:
                        // "2+3*4" becomes 2 3 4 * +, which compute evaluates to 14.
                        Vector<String> formulaRPN = new Vector<String>();
                        Stack<String> stack = new Stack<String>();
                        for (int i=0; i< tokenList.size(); i++){
                            // The last character decides the token's kind, so a signed number such
                            // as "-3" counts as a number and a lone "-" counts as an operator.
                            c = tokenList.get(i).charAt(tokenList.get(i).length() - 1);
                            if (isNumber(c))
                                formulaRPN.add(tokenList.get(i));
                            else{
                                if( (c !='(') && (c!=')') ) {
                                    // Pops while the stacked operator binds at least as tightly,
                                    // which makes equal operators left-associative: 2^3^2
                                    // evaluates as (2^3)^2 = 64. A stacked "(" has precedence 0,
                                    // so popping stops there.
                                    while(stack.size()!=0 &&  getPrecedence(stack.peek().toString().charAt(0)) >=  getPrecedence(c)  )
                                        formulaRPN.add(stack.pop());
                                    stack.push(String.valueOf(c));
                                }
                                if (c == '(')
                                    stack.push("(");
                                // A ")" moves operators to the output until the matching "(",
                                // which is then dropped; when the stack runs empty first, the loop
                                // stops.
                                if (c == ')') {
                                    if  (!stack.empty()) {
                                        while (stack.peek().toString().charAt(0)!='('){
                                            formulaRPN.add(stack.pop());
                                            if  (stack.empty())
                                                break;
                                        }
                                        if  (!stack.empty())
                                            if (stack.peek().toString().charAt(0)=='(')
                                                stack.pop();
                                    }
                                }
                            }
                        }
                        // Operators still on the stack after the last token are appended in pop
                        // order.
                        while(!stack.empty())
                            formulaRPN.add(stack.pop());

                        getLogger().fine("ReversePolish Formula:\r\n\t");
                        for(Iterator<String> iter = formulaRPN.iterator();iter.hasNext();)
                        {
                            String element = iter.next();
                            getLogger().fine(element+" ");
                        }
                        getLogger().fine("");

                        double calculatedValue = compute(formulaRPN);

                        // Rounding applies only when a round type other than NONE is set; a
                        // missing round value counts as "0".
                        if (roundType != null && !roundType.equalsIgnoreCase("NONE")) {
                            if (roundValue == null) roundValue = "0";
                            if (roundType.equalsIgnoreCase("Decimal")) {
                                // The round value is the number of decimals: "2" builds pattern
                                // "#.00", so 3.14159 becomes "3.14" and 0.5 becomes ".50"; "0"
                                // builds "#", so 3.6 becomes "4".
                                int r = Integer.parseInt(roundValue);
                                String f = "#";
                                if (r > 0) f += ".0";
                                for (int i=1; i < r; i++)
                                    f+="0";
                                DecimalFormat df = new DecimalFormat(f);
                                val = df.format(calculatedValue);
                            }
                            else {
                                // Any round type other than Decimal takes this branch: the result
                                // is first rounded to a whole number, then given the round value
                                // as its final digits.
                                long lv = Math.round(calculatedValue);
                                if (roundValue.equals("0")) {
                                    val = Long.toString(lv);
                                }
                                else {
                                    int r = Integer.parseInt(roundValue);
                                    int len = roundValue.length();
                                    // f is 10 to the number of digits in the round value, so "9"
                                    // gives 10 and "95" gives 100.
                                    long f = new Double(Math.pow(10,len)).longValue();
                                    // lv/f is integer division, so lv1 is lv with its last len
                                    // digits zeroed: lv 127 and f 10 give lv1 120 and lv2 7.
                                    long lv1 = (new Double(lv/f).longValue()) * f;
                                    long lv2 = lv % f;
                                    // Moves to the next block when the existing ending is above
                                    // the target: with round value "5", 127 becomes 135 and 123
                                    // becomes 125; with "9", 123 becomes 129.
                                    if (lv2 > r)
                                        lv = lv1 + f + r;
                                    else
                                        lv = lv1 + r;
                                    val = Long.toString(lv);
                                }
                            }
                        }
                        else
                            val = Double.toString(calculatedValue);
                    }
                    catch (Exception e)
                    {
                        // Any failure in tokenising, evaluating or rounding, including a
                        // non-integer round value, gives an empty result instead of an exception.
                        val = "";
                    }

                }
        }
        else
        {
            val = "";
        }

        return val;
    }

    /**
     * Returns each "${...}" name in order of appearance, or null when the input holds no complete
     * placeholder. Parsing stops at an opening "${" that has no closing brace after it.
     */
    private static ArrayList<String> getTemplatePropertyList(String input){
        if (input ==null || input.length() == 0)
            return null;
        int startInd = input.indexOf("${");
        if (startInd < 0)
            return null;
        int endInd = input.indexOf("}",startInd);
        if (endInd < 0)
            return null;
        String propName = input.substring(startInd + "${".length(), endInd);
        ArrayList<String> propertyList = new ArrayList<String>();
        propertyList.add(propName);
        // Recurses on the text from the closing brace on, so each placeholder is found once:
        // "${a}+${b}" gives [a, b].
        ArrayList<String> list = getTemplatePropertyList(input.substring(endInd));
        if (list != null)
            propertyList.addAll(list);
        return propertyList;
    }

    /**
     * The '.' counts as part of a number, so "1.2.3" becomes a single token that later fails to
     * parse.
     */
    private static boolean isNumber(char c){
        if((('0' <= c && c <= '9') || (c == '.'))) return true; else return false;
    }

    /**
     * Higher numbers bind tighter: "^" over "*" and "/", over "+" and "-", over "="; every other
     * character, parentheses included, gets 0.
     */
    private static int getPrecedence(char c){
        int pri=0;
        if(c=='=')
            return 1;
        else if(c=='+' || c=='-')
            return 2;
        else if(c=='*' || c=='/')
            return 3;
        else if(c=='^')
            return 4;
        else
            return pri;
    }

    /**
     * Evaluates reverse Polish tokens with a stack of strings, pushing each intermediate result
     * back as its Double.toString form.
     */
    private double compute(Vector<String> formulaRPN) throws Exception{
            Stack<String> stack = new Stack<String>();

            for(int i = 0; i < formulaRPN.size(); i++) {
                    String element = formulaRPN.get(i);
                    if(isNumber(element.charAt(element.length() - 1))) {stack.push(element);}
                    else
                    {
                        // The right operand is on top of the stack, so it is popped first and
                        // passed second: "10 4 -" computes 10 - 4 = 6. An operator without two
                        // operands beneath it throws EmptyStackException. The caller turns that
                        // into an empty result.
                        String operand1 = stack.pop();
                        String operand2 = stack.pop();
                        double tempResult = calculationOperation(operand2, operand1, element);
                        stack.push(Double.toString(tempResult));
                    }
            }

        // The value left on top of the stack is the result: "2 3 4 * +" pushes 12 and then 14, and
        // returns 14.
        return Double.parseDouble(stack.pop());
    }

    /**
     * input1 is the left operand and input2 the right; "e" and "pi" become their constants, and
     * any other text goes through Double.parseDouble, which throws on non-numeric text.
     */
    private double calculationOperation(String input1, String input2, String function) {
        double operand1 = 0;
        double operand2 = 0;
        double result = 0;

        //for convert e and pi to numbers
        if(input1.equals("e")){
            operand1 = 2.718281828459045;
        } else if(input1.equals("pi")){
          operand1 = 3.141592653589793;
        } else {
            operand1 = Double.parseDouble(input1);
        }
        if(input2.equals("e")){
            operand2 = 2.718281828459045;
        } else if(input2.equals("pi")){
            operand2 = 3.141592653589793;
        } else {
            operand2 = Double.parseDouble(input2);
        }

        getLogger().fine("\tCalculationOperation: "+operand1+function+operand2);

        // A function other than the five listed leaves the result at 0.
        if(function.equals("+")) {
                result = operand1 + operand2;
        } else if (function.equals("-")){
                result = operand1 - operand2;
        } else if (function.equals("*")){
            result = operand1 * operand2;
        } else if (function.equals("/")){
            // Division by zero follows double arithmetic and gives Infinity or NaN, not an
            // exception.
            result = operand1 / operand2;
        } else if (function.equals("^")){
            result = Math.pow(operand1, operand2);
        }

        getLogger().fine(" = "+result);

        return result;
    }
    
    /**
     * Replaces with "_" every character that is not a letter, digit, '-' or '_', up to and
     * including the second dot. When there is no second dot, or the name starts with a dot, the
     * whole name is checked. A null or empty name is returned unchanged.
     */
    private static String getValidPropertyName(String name)
	{
		if(name == null || name.length() == 0)
		{
			return name;
		}
		StringBuffer newName = new StringBuffer();
		int chkLength = name.length();
		int sepInd = name.indexOf(".");
		if(sepInd > 0)
		{
			int sepInd2 = name.indexOf(".",sepInd+1);
			if(sepInd2 > 0)
			{
				// With a second dot, only characters up to it are checked: "a.b.c d" becomes
				// "a_b_c d", keeping the space after the second dot.
				chkLength = sepInd2+1;
			}
		}
		for(int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if(i < chkLength && !Character.isDigit(c) && !Character.isLetter(c) && c!= '-' && c!= '_')
			{
				newName.append(PROPERTY_NAME_INVALID_CHAR_REPLACER);
			}
			else
			{
				newName.append(c);
			}
		}
		return newName.toString();
	}    
    
}
