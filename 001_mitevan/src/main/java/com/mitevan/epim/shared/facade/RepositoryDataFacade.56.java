package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

/**
 * Facade for repository item data. getItemVariant finds the child variant item that matches a
 * parent item, or creates and stores it when none exists.
 */
public class RepositoryDataFacade extends BaseFacade {

    private SessionFactory factory;

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    /**
     * Returns the child item whose join values, taxonomy node link, variant values and defaults
     * equal those derived from parentItem, creating it when the search finds nothing. Every
     * failure, including a null parentItem, surfaces as a CatalogException with the getItemVariant
     * key. When errMsg has been set, that exception is thrown only after the search and any store
     * have already run.
     */
    public CustomRepositoryItem getItemVariant(Bsession bsession,
                                               MasterRepositoryObject childMro, CustomRepositoryItem parentItem, HashMap<String, String> variantValueMap,
                                               BlinkRelationship lr, HashMap<String, String> additionalValueMap,
                                               HashMap<String, String> variantDefaultValuesMap, Long parentTNLAdditionalOptionCode) throws CatalogException {
        CustomHibernateSession chSession = null;
        String parentPriKeyStr = null;
        String errMsg = "";
        CustomRepositoryItem returnItem = null;

        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            if (parentItem == null) {
                throw new Exception("parentItem is null");
            }

            parentPriKeyStr = parentItem.getPrimaryKeyString(bsession);

            getLogger().log(Level.FINE, "Enter - parentItem: " + parentPriKeyStr);

            RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();

            chSession = new CustomHibernateSession(factory);
            // The session is opened here and released through closeIfLocal in the finally block,
            // so every exit path reaches that call.
            chSession.getSession(); // force DB connection

            // get the repository from parent repository item
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            MasterDetailObject mdo = repositoryFacade.getMasterDetail(childMro.getMasterRepository().getMasterRepositoryId(), bsession);

            MasterDetailObject parentMdo = repositoryFacade.getMasterDetail(parentItem.getRepositoryId(), bsession);

            // get the Taxonomy Node Link in parent
            BformatAttr parentTNL = null;
            String parentTNLFname = "";
            CustomFormatAttrValue parentTNLCfav = null;
            try {
                // A failed lookup is treated as "no taxonomy node link". Then parentTNLCfav stays
                // null, and both the child TNL criterion and the TNL value on a new item are
                // skipped.
                parentTNL = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, parentMdo.getBProfile().getProfileId());
            } catch (Exception ex) {
                ex.printStackTrace();
                parentTNL = null;
            }

            /*
             * The association attribute mapped to the profile is passed on to the
             * formula composition, where it is used for the values of additional attributes.
             */
            BformatAttr dynAssocFA = null;
            ProfileFacade profileFacade = ProfileFacade.getNewInstance();
            if (parentTNL != null) {
                // Item maps are keyed by "F_" plus the format attribute id. For example, id 42
                // gives the key "F_42".
                parentTNLFname = "F_" + parentTNL.getFormatAttrId().intValue();
                parentTNLCfav = (CustomFormatAttrValue) parentItem.getItemMap().get(parentTNLFname);
                dynAssocFA = profileFacade.getDynAssocAssignedToProfile(parentMdo.getBProfile().getProfileId(), bsession);
            }

            // get the variant default values for the parent repository item
            if (variantDefaultValuesMap == null) {
                // Defaults are fetched only when the caller passes null. A caller passing an empty
                // map suppresses this lookup.
                variantDefaultValuesMap = repositoryItemFacade.getItemVariantFmtAttrMappingList(parentMdo, parentItem.getItemId(), parentTNLCfav, bsession);
            }

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            int criCount = 1;

            /*
             *  the join values taken from the parent are used as search criteria and
             *  are also put on a newly created variant item
             */
            HashMap<String, String> parentJoinValueMap = new HashMap<String, String>();

            // here we loop through the join conditions to create search criteria.
            RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
            // Join criteria come first in the search. A join whose parent attribute has no value
            // in the parent item adds neither a criterion nor a value for a new item.
            List<BlinkJoinCondition> joinList = repositoryLinkFacade.getLinkJoinConditionList(lr.getLinkRelationshipId(), true, bsession);
            if (joinList != null) {

                Iterator<BlinkJoinCondition> joinIter = joinList.iterator();
                while (joinIter.hasNext()) {
                    BlinkJoinCondition ljc = joinIter.next();
                    BformatAttr parentFA = ljc.getBformatAttrByParentFormatAttrId();
                    String parentFName = "F_" + parentFA.getFormatAttrId().intValue();
                    CustomFormatAttrValue parentCfav = (CustomFormatAttrValue) parentItem.getItemMap().get(parentFName);
                    if (parentCfav != null) {
                        BformatAttr childFA = ljc.getBformatAttrByChildFormatAttrId();
                        String childFName = "F_" + childFA.getFormatAttrId().intValue();

                        SearchCriteria sCri = new SearchCriteria(childFName, "=", parentCfav.getValue());
                        searchCriteria.add(sCri);
                        getLogger().log(Level.FINE, "variant item search criteria " + (criCount++) + ": " + childFA.getName() + " = " + parentCfav.getValue());

                        // add to additional list
                        parentJoinValueMap.put(childFName, parentCfav.getValue());
                    }
                }
            }

            // child variant values and child default values, filled from the given maps
            HashMap<String, String> childVariantValueMap = new HashMap<String, String>();

            HashMap<String, String> childVariantDefaultValuesMap = new HashMap<String, String>();

            // The later search and item-building loops read only the child maps filled here. The
            // formula composition further down still receives the caller's variantValueMap.
            getItemVariantFillChildVariantMaps(childVariantValueMap, childVariantDefaultValuesMap, variantValueMap, variantDefaultValuesMap, parentMdo, mdo);

            BformatAttr childTNL = null;
            String childTNLFname = "";
            SearchCriteria sCri = null;

            try {

                // if the parent TNL value is null then there is no need to check further.
                //get the taxonomy node link in child.
                if (parentTNLCfav != null) {
                    childTNL = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, mdo.getBProfile().getProfileId());
                    if (childTNL == null) {
                        errMsg = "Taxonomy Node Link is null for child repository " + mdo.getMasterRepository().getName();
                        getLogger().log(Level.FINE, errMsg);
                    } else {

                        childTNLFname = "F_" + childTNL.getFormatAttrId().intValue();

                        // An option code of 0 drops the TNL criterion from the search, but a newly
                        // created item still gets the parent TNL value. A null or non-zero code
                        // adds the criterion.
                        if (parentTNLAdditionalOptionCode != null &&
                                parentTNLAdditionalOptionCode.longValue() == 0) {
                            getLogger().log(Level.FINE, "variant item search criteria: SKIP childTNL: " + childTNL.getName() + " = " + parentTNLCfav.getValue());
                        } else {
                            sCri = new SearchCriteria(childTNLFname, "=", parentTNLCfav.getValue());
                            searchCriteria.add(sCri);
                            getLogger().log(Level.FINE, "variant item search criteria " + (criCount++) + ": " + childTNL.getName() + " = " + parentTNLCfav.getValue());
                        }

                    }
                }

            } catch (Exception ex) {
                // Clearing childTNLFname here means a newly created item gets no TNL value.
                ex.printStackTrace();
                childTNL = null;
                childTNLFname = "";
            }

            // for each item in the maps, we need to create search criterias
            Iterator<String> iter;
            if (childVariantValueMap != null) {
                iter = childVariantValueMap.keySet().iterator();
                while (iter.hasNext()) {
                    String variantFname = iter.next();
                    String variantValue = childVariantValueMap.get(variantFname);
                    BformatAttr variantFA = fmtAttrManager.getFormatAttrObj(variantFname);

                    sCri = new SearchCriteria(variantFname, "=", variantValue);
                    searchCriteria.add(sCri);
                    getLogger().log(Level.FINE, "variant item search criteria " + (criCount++) + ": " + variantFA.getName() + " = " + variantValue);
                }
            }

            // add non-null defaults to the search criteria unless the variant map already has the attribute
            if (childVariantDefaultValuesMap != null) {
                Iterator<String> it = childVariantDefaultValuesMap.keySet().iterator();
                while (it.hasNext()) {
                    String fName = it.next();

                    String defaultValue = childVariantDefaultValuesMap.get(fName);
                    // A default is searched on only when it is non-null and the variant map has no
                    // value for that attribute. HashMap iteration leaves the order of these
                    // criteria unspecified.
                    if (!childVariantValueMap.containsKey(fName) &&
                            defaultValue != null) {
                        sCri = new SearchCriteria(fName, "=", defaultValue);
                        searchCriteria.add(sCri);

                        BformatAttr variantFA = fmtAttrManager.getFormatAttrObj(fName);
                        getLogger().log(Level.FINE, "variant item search criteria " + (criCount++) + ": " + variantFA.getName() + " = " + defaultValue);

                    }
                }

            }

            // execute search to determine if variantItem already exists
            Bsession sysSession = DataAccessHelper.getSystemUserSession();

            // The existence check and the later store both use the system user session, not
            // bsession.
            BtextSearchConfig textSearchConfig = EPIMUtility.convertSearchCriteriasToTextSearchConfig(searchCriteria.toArray(new SearchCriteria[searchCriteria.size()]), true, childMro, sysSession);

            BuserPreference userPref = null;
            // Only rows 1 to 10 are fetched. When several items match, the first one returned is
            // used.
            int start = 1;
            int end = 10;

            CustomRepositoryItemList crItemList = getItemList(childMro, userPref, null, textSearchConfig, false, null, null, true, start, end, sysSession);

            // Both a null list and an empty list mean "create the item".
            if (crItemList.getItems() == null || crItemList.getItems().size() == 0) {
                // need to add the item
                getLogger().log(Level.FINE, "variant item does not exist, must create one");
                // Build order matters because later puts overwrite earlier ones for the same key.
                // The order is: variant values, then join values, then an empty sequence
                // placeholder (only if the key is still absent), then defaults (except keys that
                // have variant values), then non-variant defaults, then the TNL value, and finally
                // the composed values.
                returnItem = new CustomRepositoryItem();
                HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();

                // populate values from variantValueMap
                iter = childVariantValueMap.keySet().iterator();
                while (iter.hasNext()) {
                    String variantFname = iter.next();
                    String variantValue = childVariantValueMap.get(variantFname);
                    CustomFormatAttrValue cfav = new CustomFormatAttrValue(variantFname, variantValue);
                    itemMap.put(variantFname, cfav);
                }

                // now populate any join values
                iter = parentJoinValueMap.keySet().iterator();
                while (iter.hasNext()) {
                    String joinFname = iter.next();
                    String joinValue = parentJoinValueMap.get(joinFname);
                    CustomFormatAttrValue cfav = new CustomFormatAttrValue(joinFname, joinValue);
                    itemMap.put(joinFname, cfav);
                }

                // and now populate the auto generated number if it exists
                try {
                    // Any exception while resolving the sequence attribute is ignored and the item
                    // is built without the placeholder.
                    BformatAttr autoGeneratedIdMAttr = childMro.getSequenceFmtAttr();
                    if (autoGeneratedIdMAttr != null) {
                        String autoGeneratedName = getFName(autoGeneratedIdMAttr);
                        if (!itemMap.containsKey(autoGeneratedName)) {
                            CustomFormatAttrValue fv = new CustomFormatAttrValue(autoGeneratedName, "");
                            itemMap.put(autoGeneratedName, fv);
                        }
                    }
                } catch (Exception ex) {
                    // no auto generated value
                }

                // do not put defaults over values from variant
                if (childVariantDefaultValuesMap != null &&
                        childVariantDefaultValuesMap.size() > 0) {
                    Iterator<String> it = childVariantDefaultValuesMap.keySet().iterator();
                    while (it.hasNext()) {
                        String fName = it.next();
                        // Unlike the search loop above, a null default is still put into the item
                        // map here.
                        String defaultValue = (String) childVariantDefaultValuesMap.get(fName);
                        if (!childVariantValueMap.containsKey(fName)) {
                            CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(fName, defaultValue);
                            itemMap.put(fName, formatAttrValue);
                        }
                    }

                }

                //populate the non variant defaults
                HashMap<String, String> nonVariantAttrDefaultMap = repositoryItemFacade.getItemNonVariantDefaultsFmtAttrMappingList(mdo, parentItem.getItemId(), parentTNLCfav, bsession);

                if (nonVariantAttrDefaultMap != null &&
                        nonVariantAttrDefaultMap.size() > 0) {
                    Iterator<String> it = nonVariantAttrDefaultMap.keySet().iterator();
                    while (it.hasNext()) {
                        String fName = it.next();
                        String defaultValue = (String) nonVariantAttrDefaultMap.get(fName);
                        CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(fName, defaultValue);
                        itemMap.put(fName, formatAttrValue);
                    }

                }

                //populate the taxonomy node link in child
                if (parentTNLCfav != null &&
                        childTNLFname != null && !childTNLFname.equals("")) {
                    CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(childTNLFname, parentTNLCfav.getValue());
                    itemMap.put(childTNLFname, formatAttrValue);
                }

                // now add the composed values
                iter = additionalValueMap.keySet().iterator();
                while (iter.hasNext()) {
                    String fname = iter.next();
                    String value = additionalValueMap.get(fname);
                    value = getItemVariantComposeFormula(value, parentMdo, parentItem, variantValueMap, parentTNLCfav, dynAssocFA, bsession);
                    CustomFormatAttrValue cfav = new CustomFormatAttrValue(fname, value);
                    itemMap.put(fname, cfav);
                }

                // store new item
                returnItem.setItemMap(itemMap);
                returnItem.setRepositoryId(childMro.getMasterRepository().getMasterRepositoryId());
                RepositoryItemFacade.getNewInstance().storeItem(returnItem, false, true, null, sysSession);
            } else {
                getLogger().log(Level.FINE, "variant item exists.");

                // get existing item
                returnItem = (CustomRepositoryItem) crItemList.getItems().get(0);
            }

            // The CatalogException thrown here is caught by the catch below and rethrown as a new
            // CatalogException carrying its message.
            if (errMsg != null &&
                    errMsg.length() > 0) {
                getLogger().log(Level.SEVERE, errMsg);
                Object[] vargs = {errMsg};
                throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItemVariant", vargs, bsession);
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, e.getMessage());
            e.printStackTrace();
            Object[] vargs = {e.getMessage()};
            throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItemVariant", vargs, bsession);
        } finally {
            //close result set
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e2) {
            }

            //close statement
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e2) {
            }

            //close Hibernate session if we opened one
            try {
                if (chSession != null) {
                    // Any failure while releasing the session is swallowed, so it cannot replace
                    // the result or the exception already in flight.
                    chSession.closeIfLocal();
                }
            } catch (Exception e2) {
            }
        }

        // Reached only on success. Every failure leaves through the catch block above.
        getLogger().log(Level.FINE, "Exit - parentItem: " + parentPriKeyStr);

        return returnItem;
    }

    /*
     * Composes a value from comma separated tokens: "p.<name>" takes a parent attribute,
     * "v.<name>", "v.<number>" and "v.*" take variant attributes, other tokens are used as they are.
     */
    private String getItemVariantComposeFormula(String value,
                                                MasterDetailObject parentMdo,
                                                CustomRepositoryItem parentItem, HashMap<String, String> variantValueMap,
                                                CustomFormatAttrValue parentTNLCfav, BformatAttr dynAssocFA,
                                                Bsession bsession) throws Exception {
        StringBuffer retValueBuf = null;
        getLogger().log(Level.FINE, "Enter: " + value);

        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

        // get the repository from parent repository item
        MasterRepositoryObject parentMro = repositoryFacade.getMasterRepository(parentMdo.getMasterRepository().getMasterRepositoryId(), bsession);

        HashMap<Long, String> variantSequenceMap = null;

        // Tokens are split on commas and joined with single spaces, and they are not trimmed. For
        // example, "p.Color,-,v.1" with parent Color "Red" and sequence 1 value "L" gives "Red -
        // L". StringTokenizer skips empty tokens, so "a,,b" gives "a b". A null value throws
        // before anything is composed.
        StringTokenizer st = new StringTokenizer(value, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            //if token is parent attribute
            if (token.startsWith("p.") &&
                    parentItem != null && parentItem.getItemMap() != null) {
                String parentAttrName = token.substring(2);


                // support for codeset property and description
                boolean useCodeSetDescription = false;
                boolean useCodeSetPropertyVal = false;
                String codeSetPropertyName = null;

                // This handles suffixes after the attribute name. "p.Color.Description" selects
                // the codeset description. "p.Color.x.Weight" selects codeset property "Weight". A
                // dot at position 0 is not treated as a separator, so the whole remainder is used
                // as the name.
                int secondDotPos = parentAttrName.indexOf(".");

                if (secondDotPos > 0) {
                    String wholeStr = parentAttrName;

                    // get first part
                    parentAttrName = wholeStr.substring(0, secondDotPos);

                    // get second part
                    String remainderStr = wholeStr.substring(secondDotPos + 1);

                    //check if .Description
                    int thirdDotPos = remainderStr.indexOf(".");

                    // The check is case-insensitive and a prefix match. A remainder such as
                    // "Description.Weight" sets both flags.
                    if (remainderStr.toLowerCase().startsWith("description")) {
                        useCodeSetDescription = true;
                    }

                    if (thirdDotPos > 0) {

                        //get codeset property description
                        useCodeSetPropertyVal = true;
                        codeSetPropertyName = remainderStr.substring(thirdDotPos + 1);
                    }
                }

                // loop through the parent attributes and find the matching one
                Iterator<BrepositoryFmtAttrMapping> iter = parentMro.getRepositoryFmtAttrMappingList().iterator();
                boolean done = false;
                while (iter.hasNext() && !done) {
                    BrepositoryFmtAttrMapping rfam = iter.next();
                    BformatAttr fa = rfam.getBformatAttr();
                    if (fa.getName().equalsIgnoreCase(parentAttrName)) {
                        // found it

                        String parentAttrFname = "F_" + fa.getFormatAttrId().intValue();
                        CustomFormatAttrValue parentCfav = (CustomFormatAttrValue) parentItem.getItemMap().get(parentAttrFname);

                        // always check for null to avoid NullPointerExceptions, setting to empty string in this case
                        String valueToUse = "";

                        // A matched attribute with no value in the parent still adds a separator
                        // followed by an empty string.
                        if (parentCfav != null) {
                            valueToUse = parentCfav.getValue();
                        }

                        // Check to see if we should use the Codeset description instead of the codeset value
                        if (fa.getBcodeSet() != null &&
                                (useCodeSetPropertyVal ||
                                        useCodeSetDescription)) {

                            // The codeset conversion runs only when the attribute has a codeset
                            // and a suffix asked for a description or a property. Otherwise the
                            // raw value is used.
                            valueToUse = getItemVariantComposeCSDescProp(fa, valueToUse, useCodeSetPropertyVal, codeSetPropertyName, useCodeSetDescription, bsession);

                        }

                        // only add space if we are NOT on the first pass
                        if (retValueBuf == null) {
                            retValueBuf = new StringBuffer();
                        } else {
                            retValueBuf.append(" ");
                        }

                        if (valueToUse == null) {
                            valueToUse = "";
                        }
                        retValueBuf.append(valueToUse);

                        done = true; // this will cause our while loop to terminate
                    }
                }

            }
            //if token is variant attribute
            else if (token.startsWith("v.") &&
                    variantValueMap != null) {
                String variantAttrName = token.substring(2);

                // support for codeset property and description
                boolean useCodeSetDescription = false;
                boolean useCodeSetPropertyVal = false;
                String codeSetPropertyName = null;

                int secondDotPos = variantAttrName.indexOf(".");

                if (secondDotPos > 0) {
                    String wholeStr = variantAttrName;

                    // get first part
                    variantAttrName = wholeStr.substring(0, secondDotPos);

                    // get second part
                    String remainderStr = wholeStr.substring(secondDotPos + 1);

                    //check if .Description
                    int thirdDotPos = remainderStr.indexOf(".");

                    if (remainderStr.toLowerCase().startsWith("description")) {
                        useCodeSetDescription = true;
                    }

                    if (thirdDotPos > 0) {

                        //get codeset property description
                        useCodeSetPropertyVal = true;
                        codeSetPropertyName = remainderStr.substring(thirdDotPos + 1);
                    }
                }


                // if we do not have it, then search by name

                if (!isVariantAttrNameANumber(variantAttrName) &&
                        !isVariantAttrNameAnAsterisk(variantAttrName)) {

                    // loop through the variant attributes and find the matching one
                    Iterator<BrepositoryFmtAttrMapping> iter = parentMro.getRepositoryFmtAttrMappingList().iterator();
                    boolean done = false;
                    while (iter.hasNext() && !done) {
                        BrepositoryFmtAttrMapping rfam = iter.next();
                        BformatAttr fa = rfam.getBformatAttr();

                        if (fa.getName().equalsIgnoreCase(variantAttrName)) {
                            // found it
                            String variantAttrFname = "F_" + fa.getFormatAttrId().intValue();

                            // always check for null
                            String valueToUse = variantValueMap.get(variantAttrFname);

                            // Check to see if we should use the Codeset description instead of the codeset value
                            if (fa.getBcodeSet() != null &&
                                    (useCodeSetPropertyVal ||
                                            useCodeSetDescription)) {

                                valueToUse = getItemVariantComposeCSDescProp(fa, valueToUse, useCodeSetPropertyVal, codeSetPropertyName, useCodeSetDescription, bsession);

                            }

                            // only add space if we are NOT on the first pass
                            if (retValueBuf == null) {
                                retValueBuf = new StringBuffer();
                            } else {
                                retValueBuf.append(" ");
                            }

                            if (valueToUse == null) {
                                valueToUse = "";
                            }
                            retValueBuf.append(valueToUse);

                            done = true; // this will cause our while loop to terminate
                        }
                    }
                }
                // a number is looked up through the variant sequence map
                else if (isVariantAttrNameANumber(variantAttrName)) {

                    // The sequence map is built at most once per call and is shared by every
                    // numeric and "*" token.
                    if (variantSequenceMap == null) {
                        variantSequenceMap = getItemVariantSequenceMap(variantValueMap, parentTNLCfav, dynAssocFA, bsession);
                    }

                    //get attribute value for sequence number
                    Long num = new Long(variantAttrName);

                    String variantAttrFname = null;
                    // A number with no entry in the sequence map adds nothing, not even a
                    // separating space.
                    if (variantSequenceMap != null) {
                        variantAttrFname = variantSequenceMap.get(num);
                    }

                    String valueToUse = "";

                    // always check for null
                    if (variantAttrFname != null) {

                        valueToUse = variantValueMap.get(variantAttrFname);

                        // The format attribute is used without a null check, so every name in the
                        // sequence map must resolve to an attribute.
                        BformatAttr fa = fmtAttrManager.getFormatAttrObj(variantAttrFname);

                        // Check to see if we should use the Codeset description instead of the codeset value
                        if (fa.getBcodeSet() != null &&
                                (useCodeSetPropertyVal ||
                                        useCodeSetDescription)) {

                            valueToUse = getItemVariantComposeCSDescProp(fa, valueToUse, useCodeSetPropertyVal, codeSetPropertyName, useCodeSetDescription, bsession);

                        }

                        // only add space if we are NOT on the first pass
                        if (retValueBuf == null) {
                            retValueBuf = new StringBuffer();
                        } else {
                            retValueBuf.append(" ");
                        }

                        if (valueToUse == null) {
                            valueToUse = "";
                        }
                        retValueBuf.append(valueToUse);
                    }

                }
                // supports * notation
                else if (isVariantAttrNameAnAsterisk(variantAttrName)) {

                    if (variantSequenceMap == null) {
                        variantSequenceMap = getItemVariantSequenceMap(variantValueMap, parentTNLCfav, dynAssocFA, bsession);
                    }

                    if (variantSequenceMap != null) {

                        // till the length of the sequence map
                        for (int i = 1; i <= variantSequenceMap.size(); i++) {
                            Long seq = new Long(i);
                            String valueToUse = "";

                            String variantAttrFname = variantSequenceMap.get(seq);

                            // always check for null
                            valueToUse = variantValueMap.get(variantAttrFname);

                            BformatAttr fa = fmtAttrManager.getFormatAttrObj(variantAttrFname);

                            if (fa.getBcodeSet() != null &&
                                    (useCodeSetPropertyVal ||
                                            useCodeSetDescription)) {

                                valueToUse = getItemVariantComposeCSDescProp(fa, valueToUse, useCodeSetPropertyVal, codeSetPropertyName, useCodeSetDescription, bsession);

                            }

                            // only add space if we are NOT on the first pass
                            if (retValueBuf == null) {
                                retValueBuf = new StringBuffer();
                            } else {
                                retValueBuf.append(" ");
                            }

                            if (valueToUse == null) {
                                valueToUse = "";
                            }
                            retValueBuf.append(valueToUse);
                        }
                    }
                }
            } else {
                //straight token add  --> add to list
                if (retValueBuf == null) {
                    retValueBuf = new StringBuffer();
                } else {
                    retValueBuf.append(" ");
                }
                retValueBuf.append(token);
            }
        }

        // When no token produced output, the result is an empty string rather than null.
        String retValue = "";
        if (retValueBuf != null) {
            retValue = retValueBuf.toString();
        }
        getLogger().log(Level.FINE, "Exit: " + retValue);
        return retValue;
    }

}
