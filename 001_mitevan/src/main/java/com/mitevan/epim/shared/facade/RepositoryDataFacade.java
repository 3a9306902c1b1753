package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BrepositoryFilter;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomUserResults;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Pattern;
import org.hibernate.SessionFactory;

/**
 * Performs data maintenance on one of the dynamic catalog data repositories.
 */

public class RepositoryDataFacade extends BaseFacade {

    private SessionFactory factory;

    private final static String AUDIT_COMPONENT = "repositoryData.facade";

    private static RepositoryDataFacade instance_ = new RepositoryDataFacade();

    private static ProfileFacade pf_ = ProfileFacade.getNewInstance();

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    private static String TIMESTAMP_FORMAT = envMgr.getMessageByLocale(
            "epim.external.timestamp.format", null, "MM/dd/yyyy HH:mm:ss");

    private HashMap<Long, BcodeSet> codeSetMap = new HashMap<Long, BcodeSet>();

    private String textSearchMarkup = null;

    private String textSearchMarkupStartTag = null;

    private String textSearchMarkupEndTag = null;

    private boolean isSQLServer = DataAccessHelper.isSQLServer();

    private static String masterItemQuery = "SELECT " + "ITEM_ID, "
            + "REPOSITORY_ID, " + "HAS_ERROR_IND, "
            + "OVERALL_ERROR_IND, " + "HAS_ERROR_IND_1, "
            + "HAS_ERROR_IND_2, " + "HAS_ERROR_IND_3, "
            + "HAS_ERROR_IND_4, " + "HAS_ERROR_IND_5, "
            + "VALIDATION_LEVEL_IND, " + "SYNC_ACTION, " + "SYNC_ACTION_DELETE, "
            + "IS_DUPLICATE, " + "RECORD_STATE, " + "PRODUCTION_STATE, "
            + "WORKFLOW_STATE, " + "MESSAGE_ID, " + "TRANSACTION_ID, "
            + "MODIFY_ACTION "
            + "FROM B_MASTER_REPOSITORY_ITEM";

    private Hashtable<Bsession, CustomUserResults> userResultsMap = null;

    private ArrayList<BformatAttr> stateFormatAttrList = null;

    private ArrayList<BformatAttr> stateFormatAttrListNoSuffix = null;

    private ArrayList<BformatAttr> stateFormatAttrListNoSuffixForExportTemplate = null;

    private ArrayList<BformatAttr> stateFormatAttrListNoSuffixForImportTemplate = null;

    public int FIND_PK_ATTR_NAME_ALL = 0;

    private int FIND_PK_ATTR_NAME_TAX_NODE = 1;

    private int QUERY_ITEM_LIMIT = 1999;

    private static String MAIN_TABLE_ITEMS_STR = "mainTableItems";

    private static Pattern Postgres_xmlexistsPattern = Pattern
            .compile("\\bxmlexists\\b");

    private static Pattern Postgres_xpathPattern = Pattern.compile("\\bxpath\\b");

    private static Pattern Postgres_attrDataPattern = Pattern
            .compile("\\bATTR_DATA\\b");

    private static Pattern Postgres_tsQueryDataPattern = Pattern
            .compile("\\bto_tsquery\\b");

    private static Pattern SQL_attrDataContainsPattern = Pattern
            .compile("\\bcontains\\WATTR_DATA\\b");

    private static Pattern SQL_attrDataExistPattern = Pattern
            .compile("\\bATTR_DATA.exist\\b");

    private static Pattern SQL_attrDataValuePattern = Pattern
            .compile("\\bATTR_DATA.value\\b");

    private RepositoryDataFacade() {

        try {
            factory = DataAccessManager.getFactory();
            userResultsMap = new Hashtable<Bsession, CustomUserResults>();
        } catch (Exception ex) {

        }
    }

    public static RepositoryDataFacade getInstance() {

        return instance_;
    }

    public static RepositoryDataFacade getNewInstance() {

        return new RepositoryDataFacade();
    }

    /**
     * Determine an attribute's datatype
     *
     * @param key
     *            <code>String</code> The tag/key to analyze
     * @param profileId
     *            <code>Long</code> The Profile Id
     * @return <code>String</code> The datatype of key
     */
    private String getDataType(String key, Long profileId, Bsession bsession) throws Exception {

        getLogger().log(Level.FINE,
                "Enter - key: " + key + " profileId: " + profileId);
        String retString = "";
        String keyValue = key;

        /* Strip the surrounding double quotes */
        if (keyValue.startsWith("\"")) {
            keyValue = keyValue.substring(1, keyValue.length() - 1);
        }
        ProfileFacade profileFacade = ProfileFacade.getNewInstance();
        retString = profileFacade.getFormatAttrDataType(keyValue, profileId, bsession);

        getLogger().log(Level.FINE, "Exit, dataType: " + retString);
        return retString;
    }

    /**
     * Translate an attribute into a database column name if the
     * database column name can't be found return the name passed to
     * function
     *
     * @param key
     *            <code>String</code> The tag/key to analyze
     * @param profileId
     *            <code>Long</code> The Profile Id
     * @return <code>String</code> The translated attribute key
     */
    public String translateKey(String key, Long profileId, Bsession bsession) throws Exception {

        getLogger().log(Level.FINE,
                "Enter - key: " + key + " profileId: " + profileId);
        String retString = "";

        /* Strip the surrounding double quotes */
        String keyValue = key;
        if (keyValue.startsWith("\"")) {
            keyValue = keyValue.substring(1, keyValue.length() - 1);
        }
        ProfileFacade profileFacade = ProfileFacade.getNewInstance();
        HashMap<String, String> attrMap = profileFacade
                .getFormatAttrNameViewNameMap(profileId, bsession);
        retString = attrMap.get(keyValue);
        if (retString == null) {
            if (key.equalsIgnoreCase("hasErrorInd")) {
                retString = "HAS_ERROR_IND";
            } else if (key.equalsIgnoreCase("overallErrorInd")) {
                retString = "OVERALL_ERROR_IND";
            } else if (key.equalsIgnoreCase("hasErrorInd1")) {
                retString = "HAS_ERROR_IND_1";
            } else if (key.equalsIgnoreCase("hasErrorInd2")) {
                retString = "HAS_ERROR_IND_2";
            } else if (key.equalsIgnoreCase("hasErrorInd3")) {
                retString = "HAS_ERROR_IND_3";
            } else if (key.equalsIgnoreCase("hasErrorInd4")) {
                retString = "HAS_ERROR_IND_4";
            } else if (key.equalsIgnoreCase("hasErrorInd5")) {
                retString = "HAS_ERROR_IND_5";
            } else if (key.equalsIgnoreCase("validationLevelInd")) {
                retString = "VALIDATION_LEVEL_IND";
            } else if (key.equalsIgnoreCase("recordState")) {
                retString = "RECORD_STATE";
            } else if (key.equalsIgnoreCase("itemId")) {
                retString = "ITEM_ID";
            } else if (key.equalsIgnoreCase("messageId")) {
                retString = "MESSAGE_ID";
            } else if (key.equalsIgnoreCase("productionState")) {
                retString = "PRODUCTION_STATE";
            } else if (key.equalsIgnoreCase("repositoryId")) {
                retString = "REPOSITORY_ID";
            } else if (key.equalsIgnoreCase("stateUpdateMsg")) {
                retString = "STATE_UPDATE_MSG";
            } else if (key.equalsIgnoreCase("stateUpdateTime")) {
                retString = "STATE_UPDATE_TIME";
            } else if (key.equalsIgnoreCase("workflowState")) {
                retString = "WORKFLOW_STATE";
            } else if (key.equalsIgnoreCase("syncAction")) {
                retString = "SYNC_ACTION";
            } else if (key.equalsIgnoreCase("syncActionDelete")) {
                retString = "SYNC_ACTION_DELETE";
            } else if (key.equalsIgnoreCase("transactionId")) {
                retString = "TRANSACTION_ID";
            } else if (key.equalsIgnoreCase("modifyAction")) {
                retString = "MODIFY_ACTION";
            } else if (key.equalsIgnoreCase("createdBy")) {
                retString = "CREATED_BY";
            } else if (key.equalsIgnoreCase("creationDatetime")) {
                retString = "CREATION_DATETIME";
            } else if (key.equalsIgnoreCase("lastUpdateBy")) {
                retString = "ATTR_LAST_UPDATE_BY";
            } else if (key.equalsIgnoreCase("lastUpdateDatetime")) {
                retString = "ATTR_LAST_UPDATE_DATETIME";
            } else if (key.equalsIgnoreCase("attrLastUpdateBy")) {
                retString = "ATTR_LAST_UPDATE_BY";
            } else if (key.equalsIgnoreCase("attrLastUpdateDatetime")) {
                retString = "ATTR_LAST_UPDATE_DATETIME";
            } else {
                /* default to passed in value */
                retString = keyValue;
            }
        }
        getLogger().log(Level.FINE, "Exit");

        return retString;
    }

    /**
     * <p>
     * Replaces XML special characters inside single quoted literal values of
     * the string with their entities. A doubled single quote inside a literal
     * becomes &amp;apos;. Strings containing a CONTAINS(ATTR_DATA expression
     * are returned unchanged.
     * </p>
     */
    private static String convertHTMLSpecialChars(String aString)
    {
        StringBuffer result = new StringBuffer();

        if (aString.indexOf("CONTAINS(ATTR_DATA") < 0) {
            StringCharacterIterator iterator = new StringCharacterIterator(aString);
            char character = iterator.current();
            /* make java happy primer */
            char nextChar = ' ';
            boolean doingValue = false;
            boolean gotNextChar = false;
            boolean appendedChar = false;

            while (character != CharacterIterator.DONE) {
                gotNextChar = false;
                appendedChar = false;
                if (character == '\'') {
                    if (doingValue) {
                        nextChar = iterator.next();
                        gotNextChar = true;
                        if (nextChar != '\'') {
                            /* Closng apos */
                            doingValue = false;
                        } else {
                            appendedChar = true;
                            gotNextChar = false;
                            result.append("&apos;");
                        }
                    } else {
                        /* opening apos */
                        doingValue = true;
                        result.append(character);
                        appendedChar = true;
                    }
                }
                if (doingValue && !appendedChar) {
                    if (character == '>') {
                        result.append("&gt;");
                    } else if (character == '<') {
                        result.append("&lt;");
                    } else if (character == '"') {
                        result.append("&quot;");
                    } else if (character == '\'') {
                        result.append("&apos;");
                    } else if (character == '&') {
                        result.append("&amp;");
                    } else {
                        result.append(character);
                    }
                } else if (!appendedChar) {
                    result.append(character);
                }
                if (!gotNextChar) {
                    character = iterator.next();
                } else {
                    character = nextChar;
                }
            }
            return result.toString();
        } else {
            return aString;
        }
    }

    /**
     * Looks for double quote delimited strings in the filter that contain the
     * attribute names and translates those attributes into their view column
     * names.
     * <p>
     * Returns the converted string. Format of the filter is ("F1" = xxx and "F2" =
     * yyy). An attribute name enclosed with double quotes is treated as an
     * attribute, while other tokens are copied unchanged.
     * </p>
     *
     * @param filter
     *            <code>String</code> The where clause to be translated
     *
     * @return <code>String</code> The translated where clause
     */
    private String translateExpressions(String filter, Long profileId,
            HashMap<Long, AttrSecurityObject> attrSecurityMap, Bsession bsession, boolean useExtractValue)
            throws Exception {

        String retString = "";
        String attrQualifier = "\"";
        getLogger().log(Level.FINE,
                "Enter - filter: " + filter + " profileId: " + profileId);
        ProfileFacade profileFacade = ProfileFacade.getNewInstance();
        HashMap<String, String> attrMap = profileFacade
                .getFormatAttrNameViewNameMap(profileId, bsession);

        boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());

        StringTokenizer st = new StringTokenizer(filter, " ()", true);
        while (st.hasMoreTokens()) {
            String attr = "";
            String token = st.nextToken();
            if (token.trim().startsWith(attrQualifier)) {
                boolean moreTokens;
                if (token.trim().endsWith(attrQualifier)) {
                    attr = token.substring(token.indexOf(attrQualifier) + 1, token
                            .lastIndexOf(attrQualifier));
                    moreTokens = false;
                } else {
                    attr = token.substring(token.indexOf(attrQualifier) + 1, token
                            .length());
                    moreTokens = true;
                }
                /* Gather tokens until ending quote */
                while (st.hasMoreTokens() && moreTokens) {
                    token = st.nextToken();
                    if (token.trim().endsWith(attrQualifier)) {
                        attr += token.substring(0, token
                                .lastIndexOf(attrQualifier));
                        moreTokens = false;
                    } else {
                        attr += token;
                    }
                }
                String viewColName = attrMap.get(attr);
                String oldAttr = attr;
                // Use an extract expression on the XML data instead of the view column
                if (useExtractValue) {
                    attr = DataAccessHelper.constructExtractValue(viewColName);
                } else {
                    attr = viewColName;
                }
                /*
                 * Non-system users need attribute security for every
                 * attribute referenced in the filter
                 */
                if (attrSecurityMap != null) {
                    Long formatAttrId = getFormatAttrIdByFname(attr);
                    AttrSecurityObject attrSecurityObj = attrSecurityMap
                            .get(formatAttrId);
                    if (!isSystemUser) {
                        if (attrSecurityObj == null) {
                            getLogger().log(Level.SEVERE, "NO PERMISSION FOR: " + oldAttr);
                            Object[] vargs = { oldAttr };
                            throw new CatalogException(AUDIT_COMPONENT,
                                    "repository.data.facade.error.translateExpression",
                                    vargs, null);
                        }
                    }
                }
            } else {
                attr = token;
            }
            retString = retString + attr;
        }

        /* Escape special characters in literals except on SQL Server */
        if (!DataAccessHelper.isSQLServer) {
            retString = convertHTMLSpecialChars(retString);
        }

        getLogger().log(Level.FINE, "Exit");
        return retString;
    }

    /**
     * Replace the asterisk that allows for open field searches with the percent
     * symbol that is used in SQL queries.
     *
     * @param s
     *            <code>String</code> The string to be analyzed
     *
     * @return <code>String</code> String with wildcard characters substituted
     */

    private static String substitutePercentForAsterisk(String s) {

        StringBuffer sb = new StringBuffer();

        if (s == null) {
            return null;
        }

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '*':
                sb.append("%");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return (sb.toString());
    }

    /**
     * Construct a where clause from the user's preferred filter and the passed
     * in search criteria, enclosing the value in quotes
     *
     * @param userPreference
     *            <code>BuserPreference</code> The User preferences
     * @param profileId
     *            <code>Long</code> The profileId
     * @param singleFilter
     *            <code>SearchCriteria</code> The key, value and operator
     *            to add to the WHERE clause
     * @return <code>String</code> The created WHERE clause, or null if empty
     */
    private String getWhereClauseForStringQuery(BuserPreference userPreference,
            Long profileId, SearchCriteria singleFilter,
            HashMap<Long, AttrSecurityObject> attrSecurityMap, Bsession bsession)
            throws Exception {

        String returnStr = " ";
        getLogger().log(Level.FINE, "Enter - profileId: " + profileId);

        /* get the user's preferred filter */
        if (userPreference != null) {
            Set<BrepositoryFilter> filters = userPreference.getBrepositoryFilters();
            if(filters!=null) {
                Iterator<BrepositoryFilter> filterIter = filters.iterator();
                boolean found = false;
                BrepositoryFilter filter = null;

                /* if there is only one filter, use it. otherwise get preferred */
                if(filters.size()==1){
                    filter = filterIter.next();
                    found=true;
                }

                while(filterIter.hasNext()&&!found){
                    filter = filterIter.next();
                    if(filter.getPreferredFilterInd().intValue() == 1){
                        found = true;
                    }
                }

                if(found && filter!=null){
                    returnStr = returnStr
                    + translateExpressions(filter.getWhereClause(),
                            profileId, attrSecurityMap, bsession, false);

                    if (!returnStr.trim().toUpperCase().startsWith("WHERE")) {
                        returnStr = " WHERE " + returnStr;
                    }
                }
            }
        }

        if (singleFilter != null) {
            /* check for multiple criteria, or if already added where clause */
            if (returnStr.equals(" ")) {
                returnStr = " WHERE ";
            }

            if (returnStr.length() > 8) {
                returnStr = returnStr + " AND ";
            }
            
            String keyValue = translateKey(singleFilter.getKey(), profileId, bsession);
            String dataType = getDataType(singleFilter.getKey(), profileId, bsession);
            if (dataType.indexOf("DATE") >= 0 || dataType.indexOf("VARCHAR") >= 0) {
                String val = (String) singleFilter.getValue();
                if(dataType.indexOf("DATE")>=0){
                    val += "%";
                }
                
                if (singleFilter.getIgnoreCase()) {
                    returnStr = returnStr + "lower(" + keyValue + ")" + singleFilter.getOperator() + "'" + val.toLowerCase() + "'";
                } else {
                    returnStr = returnStr + keyValue + singleFilter.getOperator() + "'" + val + "'";
                }
            } else {
                returnStr = returnStr + keyValue + singleFilter.getOperator() + "'" + singleFilter.getValue() + "'";
            }
            returnStr = substitutePercentForAsterisk(returnStr);
        }

        if (returnStr.equals(" ")) {
            returnStr = null;
        }
        getLogger().log(Level.FINE, "Exit");

        return XMLUtils.convertEscapedString(returnStr);
    }

    /**
     * Construct a where clause from the passed in parameters
     *
     * @param userPreference
     *            <code>BuserPreference</code> The User preferences
     * @param profileId
     *            <code>Long</code> The profileId
     * @param whereClause
     *            <code>String</code> The where clause
     * @param searchCriteria
     *            <code>ArrayList</code> An array of search criteria
     * @return <code>String</code> The created WHERE clause from the passed in
     *         values
     */
    private String getWhereClause(String whereClause,
            BuserPreference userPreference, Long profileId,
            ArrayList<SearchCriteria> searchCriteria,
            HashMap<Long, AttrSecurityObject> attrSecurityMap, Bsession bsession) throws Exception {

        String returnStr = "";

        getLogger().log(Level.FINE, "Enter - profileId: " + profileId);
        if (whereClause != null && whereClause.length() > 0) {
            if (whereClause.length() > 5 && whereClause.trim().toUpperCase().startsWith("WHERE")) {
                returnStr = returnStr + "("
                        + whereClause.trim().substring(5) + ")";
            } else {
                returnStr = returnStr + "(" + whereClause.trim() + ")";
            }
        }
        /* get the user's preferred filter */
        if (userPreference != null) {
            Set<BrepositoryFilter> filters = userPreference.getBrepositoryFilters();
            if(filters!=null) {
                Iterator<BrepositoryFilter> filterIter = filters.iterator();
                boolean found = false;
                BrepositoryFilter filter = null;

                /* if there is only one filter, use it. otherwise get preferred */
                if(filters.size()==1){
                    filter = filterIter.next();
                    found=true;
                }

                while(filterIter.hasNext()&&!found){
                    filter = filterIter.next();
                    if(filter.getPreferredFilterInd().intValue() == 1){
                        found = true;
                    }
                }

                if(found && filter!=null){
                    if (returnStr.length() > 1) {
                        returnStr = returnStr + " AND ";
                    }
                    returnStr = returnStr + "(" + translateExpressions(filter.getWhereClause(), profileId, attrSecurityMap, bsession, false) + ")";
                }
            }
        }

        if (searchCriteria != null) {
            Iterator<SearchCriteria> iter = searchCriteria.iterator();
            while (iter.hasNext()) {
                SearchCriteria singleFilter = iter.next();
                if (singleFilter != null) {
                    if (returnStr.length() > 1) {
                        returnStr = returnStr + " AND ";
                    }
                    returnStr = returnStr + "(";
                    String keyValue = translateKey(singleFilter.getKey(), profileId, bsession);
                    String dataType = getDataType(singleFilter.getKey(), profileId, bsession);
                    if (dataType.indexOf("VARCHAR") >= 0) {
                        if (singleFilter.getIgnoreCase()) {
                            returnStr = returnStr + "lower(" + keyValue + ")" + singleFilter.getOperator() + "'" + singleFilter.getValue().toString().toLowerCase() + "'";
                        } else {
                            returnStr = returnStr + keyValue + singleFilter.getOperator() + "'" + singleFilter.getValue() + "'";
                        }
                    } else {
                        if (dataType.indexOf("DATE") >= 0) {
                            returnStr = returnStr + "to_char(" + keyValue + ", 'MM-DD-YYYY')" + singleFilter.getOperator() + "'" + singleFilter.getValue() + "'";
                        } else {
                            returnStr = returnStr + keyValue + singleFilter.getOperator() + singleFilter.getValue();
                        }
                    }
                    returnStr = returnStr + ")";
                }
            }
        }

        if (returnStr.length() > 0) {
            returnStr = " WHERE " + substitutePercentForAsterisk(returnStr);

        } else {
            returnStr = null;
        }

        getLogger().log(Level.FINE, "Exit");

        return XMLUtils.convertEscapedString(returnStr);
    }

    /**
     * Resolves the Master Repository object for the sort attr. If the sortAttr
     * has a linkRelationship, the repository of the linked child is returned
     * instead of the parent's repository.
     *
     * @param sortAttr
     * @param parentMro
     *
     * @return
     */
    private MasterRepositoryObject getMro(BuserPrefSortAttr sortAttr,
            MasterRepositoryObject parentMro, Bsession bsession) throws Exception {

        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(parentMro
                .getMasterRepository().getMasterRepositoryId(), bsession);

        RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();

        if (sortAttr.getBlinkRelationship() != null) {
            /* load the link relationship; the result is not used */
            rlf.getLinkRelationship(sortAttr.getBlinkRelationship()
                    .getLinkRelationshipId(), bsession);
            Long linkedRepoId = getChildLinkRepId(sortAttr
                    .getBlinkRelationship(), bsession);
            mro = repositoryFacade.getMasterRepository(linkedRepoId, bsession);
        }
        return mro;
    }

}
