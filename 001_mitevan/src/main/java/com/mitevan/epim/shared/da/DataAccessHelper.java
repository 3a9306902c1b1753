package com.mitevan.epim.shared.da;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class DataAccessHelper {
    // Get a reference to our environment manager
    private static EnvironmentManager env = EnvironmentManager.getInstance();

    // Handle to the logging manager
    private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.db");

    // Handle to the hibernate sesion factory
    private static SessionFactory factory;

    // For use in a multi threaded environment
    private static final ThreadLocal<Session> tls = new ThreadLocal<Session>();
    private static final ThreadLocal<Connection> tlc = new ThreadLocal<Connection>();
    private static final ThreadLocal<BmriSQL> tlb = new ThreadLocal<BmriSQL>();

    private static AdminFacade adminFacade = AdminFacade.getNewInstance();

    private static Integer  codeSetDetailCodeSize = null;
    private static Integer  codeSetDetailDescSize = null;

    public static final String SQL_PRIV_CLAUSE_PREFIX = "(EXISTS (FROM BgroupUser gu WHERE gu.buser.userId=:gu_user1 AND gu.bgroup.groupId = 1) " +
                                                        "OR EXISTS (FROM BobjSecurity ep WHERE (ep.buser.userId=:ep_user or (ep.buser.userId is NULL and ep.bgroup.groupId is NULL) or ep.bgroup.groupId IN " +
                                                        "(SELECT gu.bgroup.groupId FROM BgroupUser gu WHERE gu.buser.userId=:gu_user2)) AND";
    public static final String SQL_PRIV_CLAUSE_OBJ_NAME = " AND ep.objName='";
    public static final String SQL_PRIV_CLAUSE_OBJ_ID1 = "' AND (ep.objId=";
    public static final String SQL_PRIV_CLAUSE_OBJ_ID2 = " OR ep.objId is null)))";
    public static final String SQL_PRIV_CLAUSE_PROCEDURE = "(EXISTS (FROM BgroupUser gu WHERE gu.buser.userId=:gu_user1 AND gu.bgroup.groupId = 1) " +
                                                        "OR EXISTS (FROM BobjSecurity ep WHERE (ep.buser.userId=:ep_user or (ep.buser.userId is NULL and ep.bgroup.groupId is NULL) or ep.bgroup.groupId IN " +
                                                        "(SELECT gu.bgroup.groupId FROM BgroupUser gu WHERE gu.buser.userId=:gu_user2)) AND (MOD(ep.permissionBitmask,2)=1) ";
    public static final String SQL_PRIV_CLAUSE_OPERATOR = "(EXISTS (FROM BgroupUser gu WHERE gu.buser.userId=:gu_user1 AND gu.bgroup.groupId = 1) " +
                                                        "OR EXISTS (FROM BobjSecurity ep WHERE (ep.buser.userId=:ep_user or (ep.buser.userId is NULL and ep.bgroup.groupId is NULL) or ep.bgroup.groupId IN " +
                                                        "(SELECT gu.bgroup.groupId FROM BgroupUser gu WHERE gu.buser.userId=:gu_user2)) AND ((ep.permissionBitmask % 2)=1) ";
    
    private static String OP_FOR_USER_STR1 = "SELECT priv.permissionBitmask FROM BobjSecurity priv WHERE ((priv.buser.userId = ";
    private static String OP_FOR_USER_STR2 = ") OR (priv.buser.userId is NULL and priv.bgroup.groupId is NULL) OR (priv.bgroup.groupId IN (SELECT gu.bgroup.groupId FROM BgroupUser gu WHERE gu.buser.userId = ";
    private static String OP_FOR_USER_STR3 = "))) AND priv.objName = '";
    private static String OP_FOR_USER_STR4 = "' AND (priv.objId is null";
    private static String OP_FOR_USER_STR5 = " OR priv.objId = ";

    public static boolean isSQLServer = (env.getConfig("epim.connection.dialect").trim().indexOf("SQLServer") > 0) ? true : false;
    public static boolean isPostgreSQL = (env.getConfig("epim.connection.dialect").trim().indexOf("PostgreSQL") > 0) ? true : false; 
    
    public static boolean performCountForSearch = true;
    private static boolean performCountForSearchInitialized = false;

    private static Bsession systemUserSession;

    /**
     * This constructor should not be called. This object contains only static methods
     * and makes no sense except from a static context.
     *
     */
    protected DataAccessHelper() {
        try {
            logger.fine("DataAccessHelper start...");
            factory = DataAccessManager.getFactory();
            logger.fine("DataAccessHelper start 2...");
        } catch (Exception e) {
            // Should not happen
        }
    }

    /**
     * Set up performCountForSearch from the server property PERFORM_COUNT_FOR_SEARCH
     * (not applied under JBoss).
     *
     */
    public static synchronized void initPerformCountForSearch() {

        // Make sure we have the System User stored in dummy session before making any calls
        initSystemUserSession();

        BserverProperty countProperty = null;
        String propValue = null;
        try {
            countProperty = adminFacade.getServerProperty("PERFORM_COUNT_FOR_SEARCH", getSystemUserSession());
        } catch (Exception e) {
        }
        if (!env.isJboss()) {
	        if (countProperty != null) {
	            propValue = countProperty.getPropertyValue();
	            try {
	                performCountForSearch = (new Boolean(propValue)).booleanValue();
	            } catch (Exception e) {
	                // Do nothing defaulting to true
	            }
	        }
        }
    }

    /**
     * Determines whether performCountForSearch.
     *
     */
    public static boolean shouldPerformCountForSearch() {

        boolean retValue = performCountForSearch;

        if (!performCountForSearchInitialized) {
            initPerformCountForSearch();
            performCountForSearchInitialized = true;
            retValue = performCountForSearch;
        }
        return retValue;
    }

    /**
     * Initialize the systemUserSession as a dummy Bsession for perform non-user specific get of ServerProperty.
     *
     */
    private static synchronized void initSystemUserSession() {

        if (systemUserSession == null) {
            systemUserSession = new Bsession();
            Buser systemUser = new Buser();
            systemUser.setUserId(new Long(1));
            systemUser.setLogin("system");
            systemUserSession.setBuser(systemUser);
            Buser sysUser = null;
            try {
                sysUser = adminFacade.getUser(new Long(1), false, systemUserSession);
                if (sysUser != null) {
                    systemUser.setLogin(sysUser.getLogin());
                }
            } catch (Exception e) {
            }

            CustomHibernateSession chSession = null;

            try {
                Blanguage defaultLanguage = new Blanguage();

                String sql = "select languageId, name, extension, defaultInd, activeInd from Blanguage where defaultInd = :defaultIndValue";
                chSession = new CustomHibernateSession(DataAccessManager.getFactory());
                Session session = chSession.getSession();
                Query query = session.createQuery(sql);
                query.setLong("defaultIndValue", 1L);

                List<?> results = query.list();
                Iterator<?> iter;
                if (results != null  &&  results.size() > 0) {
                    iter = results.iterator();
                    if (iter.hasNext()) {
                        Object[] aRow = (Object[])iter.next();
                        defaultLanguage.setLanguageId(new Long(((Long)aRow[0]).longValue()));
                        defaultLanguage.setName((String)aRow[1]);
                        defaultLanguage.setExtension((String)aRow[2]);
                        defaultLanguage.setDefaultInd(new Long(((Long)aRow[3]).longValue()));
                        defaultLanguage.setActiveInd(new Long(((Long)aRow[4]).longValue()));
                    }
                }

                systemUserSession.setLanguage(defaultLanguage.getEncodingName());
                DataCacheManager.putDefaultLanguage(defaultLanguage);
            } catch (Exception e) {
                logger.severe(e.getMessage());
            }
            finally {
                try {
                    if (chSession != null) {
                        chSession.closeIfLocal();
                    }
                }
                catch(Exception e2){}
            }
        }
    }

    /**
     * Get the default Blanguage object from the data base and save in cache
     *
     */
    public static synchronized Blanguage initDefaultLanguage() {
        Blanguage defaultLanguage = new Blanguage();

        CustomHibernateSession chSession = null;

        try {
            String sql = "select languageId, name, extension, defaultInd, activeInd from Blanguage where defaultInd = :defaultIndValue";
            chSession = new CustomHibernateSession(DataAccessManager.getFactory());
            Session session = chSession.getSession();
            Query query = session.createQuery(sql);
            query.setLong("defaultIndValue", 1L);

            List<?> results = query.list();
            Iterator<?> iter;
            if (results != null  &&  results.size() > 0) {
                iter = results.iterator();
                if (iter.hasNext()) {
                    Object[] aRow = (Object[])iter.next();
                    defaultLanguage.setLanguageId(new Long(((Long)aRow[0]).longValue()));
                    defaultLanguage.setName((String)aRow[1]);
                    defaultLanguage.setExtension((String)aRow[2]);
                    defaultLanguage.setDefaultInd(new Long(((Long)aRow[3]).longValue()));
                    defaultLanguage.setActiveInd(new Long(((Long)aRow[4]).longValue()));
                }
            }

            DataCacheManager.putDefaultLanguage(defaultLanguage);
        } catch (Exception e) {
            logger.severe(e.getMessage());
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch(Exception e2){}
        }

        return defaultLanguage;
    }

    /**
     * Break out a complex query into each individual group
     *
     */
    public static HashMap<String, ArrayList<SearchCriteria>> convertCriteriaToHashMap(ArrayList<SearchCriteria> filterCriteria) {
        HashMap<String, ArrayList<SearchCriteria>> groups = new HashMap<String, ArrayList<SearchCriteria>>();
        
        ArrayList<SearchCriteria> keyGroup;
        ArrayList<SearchCriteria> groupList = null;
        Iterator<SearchCriteria> iter = filterCriteria.iterator();
        while (iter.hasNext()) {
            SearchCriteria searchElement = (SearchCriteria) iter.next();
            // Group the criteria by their key
            keyGroup = (ArrayList<SearchCriteria>) groups.get(searchElement.getKey());
            if (keyGroup == null) {
                groupList =  new ArrayList<SearchCriteria>();
                groupList.add(searchElement);
                groups.put(searchElement.getKey(), groupList);
            }
            else {
                groupList = keyGroup;
                groupList.add(searchElement);
            }
        }
        return groups;
    }
    
    /**
     * Returns the Privilege Where Clause for a sql query
     * This Where Clause is used to filter the result according to user privilege
     * on the table (objName).
     * 
     * @param objName
     * @param priKeyName
     * @return privClause A String object containing the Privilege Where Clause for a sql query
     *
     **/
    protected static String getSQLPrivilegeClause(String objName, String priKeyName) {
        String privClause = "";
        if(DataAccessHelper.isSQLServer){
            privClause = DataAccessHelper.SQL_PRIV_CLAUSE_OPERATOR;
        }
        else{
            privClause = DataAccessHelper.SQL_PRIV_CLAUSE_PROCEDURE;
        }
        privClause += DataAccessHelper.SQL_PRIV_CLAUSE_OBJ_NAME + objName + DataAccessHelper.SQL_PRIV_CLAUSE_OBJ_ID1 + "obj." + priKeyName + DataAccessHelper.SQL_PRIV_CLAUSE_OBJ_ID2;
        return privClause;
    }
    
    /**
     * Helper method to replace any . with _ for use in named parameters
     *
     * @param aKey
     * @return
     */
    private static String modifyKey(String aKey) {
        String retKey = aKey;
        if (retKey != null) {
            retKey = retKey.replace(".", "_");
        }
        return retKey;
    }

    /**
     * Append the filter criteria to a where clause with support for named parameters
     *
     * @param filterCriteria
     * @param sql
     * @return
     */
    public static HashMap<String, ArrayList<SearchCriteria>> appendCriteriaWhereClause(ArrayList<SearchCriteria> filterCriteria, StringBuffer sql) {
        HashMap<String, ArrayList<SearchCriteria>> groups = null;
        if (filterCriteria != null && filterCriteria.size() > 0) {
            groups = convertCriteriaToHashMap(filterCriteria);
            sql.append(" WHERE ");
            int groupIndex = 0;
            Iterator<String> iterGroups = groups.keySet().iterator();
            ArrayList<SearchCriteria> groupList = null;
            while (iterGroups.hasNext()) {
                if (groupIndex > 0) {
                    sql.append(" AND ");
                }
                String groupKey = (String) iterGroups.next();
                groupList = (ArrayList<SearchCriteria>) groups.get(groupKey);
                boolean oneElement = groupList.size() == 1;
                if (!oneElement) {
                    sql.append("(");
                }
                int keyIndex = 0;
                String key;
                SearchCriteria searchElement;
                Iterator<SearchCriteria> iterKeys = groupList.iterator();
                while (iterKeys.hasNext()) {
                    searchElement = (SearchCriteria) iterKeys.next();
                    if (keyIndex > 0) {
                        if (searchElement.getGroupSameKeys()) {
                            sql.append(" AND ");
                        }
                        else {
                            sql.append(" OR ");
                        }
                    }
                    key = searchElement.getKey();
                    if (searchElement.getOperator().equals(" IS NULL OR EMPTY")) {
                        sql.append("(" + "obj." + key);
                        sql.append(" IS NULL OR ");
                        sql.append("obj." + key);
                        sql.append(" = '' )");
                    }
                    else if (searchElement.getOperator().equals(" IN ") || searchElement.getOperator().equals(" NOT IN ")) {
                        sql.append("obj." + key);
                        sql.append(searchElement.getOperator() + "(");
                        if (searchElement.getValue() != null) {
                            if (searchElement.getValue() instanceof Collection) {
                                for (int i = 0; i < ((Collection)searchElement.getValue()).size(); i++) {
                                    if (i != 0) {
                                        sql.append(",");
                                    }
                                    sql.append(":obj_" + modifyKey(key) + keyIndex + "_" + i);
                                }
                            }
                            else if (searchElement.getValue().getClass().isArray())
                                for (int i = 0; i < ((Object[])searchElement.getValue()).length; i++) {
                                    if (i != 0) {
                                        sql.append(",");
                                    }
                                    sql.append(":obj_" + modifyKey(key) + keyIndex + "_" + i);
                                }
                            else {
                                sql.append(":obj_" + modifyKey(key) + keyIndex);
                            }
                        }
                        sql.append(")");
                    }
                    else {
                        sql.append(getSearchElementKey(searchElement, key));
                        sql.append(searchElement.getOperator());
                        if (searchElement.getValue() != null) {
                            sql.append(":obj_" + modifyKey(key) + keyIndex);
                        }
                    }
                    keyIndex++;
                }
                if (!oneElement) {
                    sql.append(")");
                }
                groupIndex++;
            }
        }
        return groups;
    }
    
    public static String getSearchElementKey(SearchCriteria sc, String key){
    	String retValue = "obj." + key;
    	if(sc.getOperator().trim().equalsIgnoreCase("LIKE")&&DataAccessHelper.isPostgreSQL){
            boolean useIlike = true;
            BserverProperty ilikeProperty = null;
            String propValue = null;
            try {
                ilikeProperty = adminFacade.getServerProperty("POSTGRES_USE_ILIKE", getSystemUserSession());
            } catch (Exception e) {
            }
            if (ilikeProperty != null) {
                propValue = ilikeProperty.getPropertyValue();
                try {
                    useIlike = (new Boolean(propValue)).booleanValue();
                } catch (Exception e) {
                    // Do nothing defaulting to true
                }
            }
            if (useIlike){
            	retValue = "upper(obj."+key+")";
            }
    	}
    	
    	return retValue;
    }

    /**
     * Append the criteria of the where clause as a JDBC sql statement
     *
     * @param filterCriteria
     * @param sql
     * @return
     */
    public static HashMap<String, ArrayList<SearchCriteria>> appendCriteriaWhereClauseJDBC(ArrayList<SearchCriteria> filterCriteria, StringBuffer sql) {
        HashMap<String, ArrayList<SearchCriteria>> groups = null;
        if (filterCriteria != null && filterCriteria.size() > 0) {
            groups = convertCriteriaToHashMap(filterCriteria);
            sql.append(" WHERE ");
            int groupIndex = 0;
            Iterator<String> iterGroups = groups.keySet().iterator();
            ArrayList<SearchCriteria> groupList = null;
            while (iterGroups.hasNext()) {
                if (groupIndex > 0) {
                    sql.append(" AND ");
                }
                String groupKey = (String) iterGroups.next();
                groupList = (ArrayList<SearchCriteria>) groups.get(groupKey);
                boolean oneElement = groupList.size() == 1;
                if (!oneElement) {
                    sql.append("(");
                }
                int keyIndex = 0;
                String key;
                SearchCriteria searchElement;
                Iterator<SearchCriteria> iterKeys = groupList.iterator();
                while (iterKeys.hasNext()) {
                    searchElement = (SearchCriteria) iterKeys.next();
                    if (keyIndex > 0) {
                        if (searchElement.getGroupSameKeys()) {
                            sql.append(" AND ");
                        }
                        else {
                            sql.append(" OR ");
                        }
                    }
                    key = searchElement.getKey();
                    if (searchElement.getOperator().equals(" IS NULL OR EMPTY")) {
                        sql.append("(" + key);
                        sql.append(" IS NULL OR ");
                        sql.append(key);
                        sql.append(" = '' )");
                    }
                    else {
                        sql.append(key);
                        sql.append(getSearchElementOperator(searchElement));
                        if (searchElement.getValue() != null) {
                            sql.append(" ? ");
                        }
                    }
                    keyIndex++;
                }
                if (!oneElement) {
                    sql.append(")");
                }
                groupIndex++;
            }
        }
        return groups;
    }
    
    /**
     * Return the Search Operator of the Search Element (example : =>)
     * if the Operator is "like" and database is PostGreSQL, return "ILIKE"
     * 
     * @param sc, the search element
     * @return String operator
     * 
     */
    public static String getSearchElementOperator(SearchCriteria sc){
    	String operator = sc.getOperator();
    	if(operator.trim().equalsIgnoreCase("LIKE")&&DataAccessHelper.isPostgreSQL){
            boolean useIlike = true;
            BserverProperty ilikeProperty = null;
            String propValue = null;
            try {
                ilikeProperty = adminFacade.getServerProperty("POSTGRES_USE_ILIKE", getSystemUserSession());
            } catch (Exception e) {
            }
            if (ilikeProperty != null) {
                propValue = ilikeProperty.getPropertyValue();
                try {
                    useIlike = (new Boolean(propValue)).booleanValue();
                } catch (Exception e) {
                    // Do nothing defaulting to true
                }
            }
            if (useIlike)
            	operator = " ILIKE ";
    	}
    	
    	return operator;
    }

    /**
     * Build the specified sort clause
     *
     * @param sortCriteria
     * @param sql
     * @param obj
     */
    public static void buildOrderBy(ArrayList<SortCriteria> sortCriteria, StringBuffer sql, BaseValueObject obj) {
        if (sortCriteria != null && sortCriteria.size() > 0) {
            sql.append(" ORDER BY ");
            Iterator<SortCriteria> sortIter = sortCriteria.iterator();
            SortCriteria sort;
            int sortIndex = 0;
            boolean useLowerFunction = false;
            while (sortIter.hasNext()) {
                sort = (SortCriteria) sortIter.next();
                if (sortIndex > 0) {
                    sql.append(", ");
                }
                useLowerFunction = false;
                try {
                    useLowerFunction = useLower(sort.getSortKey(), obj);
                }
                catch (Exception e) {
                    useLowerFunction = false;
                }
                if (useLowerFunction)
                    sql.append(getLowerString("obj." + sort.getSortKey()));
                else
                    sql.append("obj." + sort.getSortKey());
                if (!sort.isAscending()) {
                    sql.append(" DESC");
                }
                sortIndex++;
            }
        }
    }

    /**
     * Build an order by clause for a JDBC sql statement
     *
     * @param sortCriteria
     * @return
     */
    public static String buildOrderByForJDBC(ArrayList<SortCriteria> sortCriteria) {

        String sql = "";

        if (sortCriteria != null && sortCriteria.size() > 0) {
            Iterator<SortCriteria> sortIter = sortCriteria.iterator();
            SortCriteria sort;
            int sortIndex = 0;
            while (sortIter.hasNext()) {
                sort = (SortCriteria) sortIter.next();
                if (sortIndex > 0) {
                    sql += ", ";
                }
                sql += sort.getSortKey();
                if (!sort.isAscending()) {
                    sql += " DESC";
                }
                sortIndex++;
            }
        }

        return sql;
    }

    /**
     * Step through the filter criteria and set the named parameters accordingly
     * with patterns that use wild cards
     *
     * @param bsession
     * @param filterGroups
     * @param query
     * @param user
     * @param bvo
     * @throws Exception
     */
    public static void replaceCriteriaWhereParameters(Bsession bsession, HashMap<String, ArrayList<SearchCriteria>> filterGroups, Query query,
                                                      Buser user, BaseValueObject bvo)
        throws Exception {
        replaceCriteriaWhereParameters(bsession,filterGroups, query, user,bvo,true);
    }

}
