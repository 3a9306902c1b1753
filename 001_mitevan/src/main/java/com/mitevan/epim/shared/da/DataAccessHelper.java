/*
 * Static helper that the server's data layer uses to build and run Hibernate (HQL) and JDBC
 * queries. It turns lists of SearchCriteria and SortCriteria into WHERE and ORDER BY text, binds
 * the parameters that text refers to, and, for users outside the admin group, adds a row filter
 * built from BobjSecurity permission rows. It also records each row's permitted operation bitmask.
 * Around that core sit several other groups of members: dialect switches that return SQL Server,
 * PostgreSQL or Oracle fragments; thread-local Session, Connection and BmriSQL holders with open,
 * reset and close methods; retry loops driven by DBRetryInfo; batched deletes; and bulk loaders
 * for rule properties, conditions and mappings. Clause builders and binders work in pairs and must
 * agree on parameter names or positions, because both walk the same grouped criteria map. The
 * dialect flags, the system session, the cached column sizes and the count flag are static state
 * shared by every thread.
 */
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
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ObjLanguageSQLClause;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import javax.sql.DataSource;
import com.mitevan.epim.shared.util.StringUtils;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;
import java.util.logging.Level;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.util.DBRetryInfo;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Clob;
import org.hibernate.Transaction;
import org.hibernate.internal.SessionImpl;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import java.sql.CallableStatement;
import java.sql.Types;
import java.util.HashSet;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BmasterRepository;
import java.util.UUID;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.DBStmt;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static. The protected constructor's only effect is to copy DataAccessManager's
 * factory into the static factory field, which getDBSession falls back on when it is passed no
 * factory.
 */
public class DataAccessHelper {
	/**
	 * Shared by every caller, so the dialect flags below and all dialect branches depend on this
	 * one configuration.
	 */
	private static EnvironmentManager env = EnvironmentManager.getInstance();

    // Handle to the logging manager
    private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.db");

    // Handle to the hibernate sesion factory
    private static SessionFactory factory;

	/**
	 * Each thread owns its own session, connection and BmriSQL. A pooled thread keeps whatever is
	 * left here, so work that opens one must end with closeSession or closeConnection.
	 */
	private static final ThreadLocal<Session> tls = new ThreadLocal<Session>();
    /**
     * Per-thread JDBC connection handed out by openConnection. resetConnection and closeConnection
     * also clear the thread's BmriSQL in tlb, so the connection and that object are always
     * discarded together.
     */
    private static final ThreadLocal<Connection> tlc = new ThreadLocal<Connection>();
    /**
     * Per-thread BmriSQL, set by the two-argument getBmriSQL. It is null before that call and
     * again after closeConnection or resetConnection.
     */
    private static final ThreadLocal<BmriSQL> tlb = new ThreadLocal<BmriSQL>();

	/**
	 * One facade instance is shared by every call.
	 */
	private static AdminFacade adminFacade = AdminFacade.getNewInstance();

    /**
     * Lazily read column sizes of b_code_set_detail. Null means not loaded yet. A failed load sets
     * the requested size to 0, which is then kept.
     */
    private static Integer  codeSetDetailCodeSize = null;
    private static Integer  codeSetDetailDescSize = null;

    /**
     * HQL fragment that ends in AND and leaves two parentheses open. A user passes if they belong
     * to group 1 or if a matching BobjSecurity row exists for the user, for one of their groups,
     * or for no user and no group. It needs the named parameters gu_user1, ep_user and gu_user2,
     * which replaceCriteriaWhereParameters binds.
     */
    public static final String SQL_PRIV_CLAUSE_PREFIX = "(EXISTS (FROM BgroupUser gu WHERE gu.buser.userId=:gu_user1 AND gu.bgroup.groupId = 1) " +
                                                        "OR EXISTS (FROM BobjSecurity ep WHERE (ep.buser.userId=:ep_user or (ep.buser.userId is NULL and ep.bgroup.groupId is NULL) or ep.bgroup.groupId IN " +
                                                        "(SELECT gu.bgroup.groupId FROM BgroupUser gu WHERE gu.buser.userId=:gu_user2)) AND";
    /**
     * Tail pieces joined by getSQLPrivilegeClause. The objId test opens a third parenthesis, and
     * the closing text ")))" then closes it along with the two left open by the head fragment.
     */
    public static final String SQL_PRIV_CLAUSE_OBJ_NAME = " AND ep.objName='";
    public static final String SQL_PRIV_CLAUSE_OBJ_ID1 = "' AND (ep.objId=";
    public static final String SQL_PRIV_CLAUSE_OBJ_ID2 = " OR ep.objId is null)))";
    /**
     * Head fragment for non-SQL Server dialects. It tests for an odd permission bitmask with
     * MOD(). The SQL Server variant below does the same test with the % operator.
     */
    public static final String SQL_PRIV_CLAUSE_PROCEDURE = "(EXISTS (FROM BgroupUser gu WHERE gu.buser.userId=:gu_user1 AND gu.bgroup.groupId = 1) " +
                                                        "OR EXISTS (FROM BobjSecurity ep WHERE (ep.buser.userId=:ep_user or (ep.buser.userId is NULL and ep.bgroup.groupId is NULL) or ep.bgroup.groupId IN " +
                                                        "(SELECT gu.bgroup.groupId FROM BgroupUser gu WHERE gu.buser.userId=:gu_user2)) AND (MOD(ep.permissionBitmask,2)=1) ";
    public static final String SQL_PRIV_CLAUSE_OPERATOR = "(EXISTS (FROM BgroupUser gu WHERE gu.buser.userId=:gu_user1 AND gu.bgroup.groupId = 1) " +
                                                        "OR EXISTS (FROM BobjSecurity ep WHERE (ep.buser.userId=:ep_user or (ep.buser.userId is NULL and ep.bgroup.groupId is NULL) or ep.bgroup.groupId IN " +
                                                        "(SELECT gu.bgroup.groupId FROM BgroupUser gu WHERE gu.buser.userId=:gu_user2)) AND ((ep.permissionBitmask % 2)=1) ";
    
    /**
     * Pieces of the HQL built by operationForUser. The user id is inserted twice, the entity name
     * once, and the optional object id after STR5. The caller closes the parenthesis that STR4
     * opens.
     */
    private static String OP_FOR_USER_STR1 = "SELECT priv.permissionBitmask FROM BobjSecurity priv WHERE ((priv.buser.userId = ";
    private static String OP_FOR_USER_STR2 = ") OR (priv.buser.userId is NULL and priv.bgroup.groupId is NULL) OR (priv.bgroup.groupId IN (SELECT gu.bgroup.groupId FROM BgroupUser gu WHERE gu.buser.userId = ";
    private static String OP_FOR_USER_STR3 = "))) AND priv.objName = '";
    private static String OP_FOR_USER_STR4 = "' AND (priv.objId is null";
    private static String OP_FOR_USER_STR5 = " OR priv.objId = ";

   /**
    * Evaluated once when the class loads. It is true only when "SQLServer" occurs in the
    * configured dialect at some position after the first character.
    */
   public static boolean isSQLServer = DataAccessHelper.env.getConfig ("epim.connection.dialect").trim().indexOf ("SQLServer") > 0;
	//true if PostgreSQL dialect
	public static boolean isPostgreSQL=DataAccessHelper.env.getConfig("epim.connection.dialect").trim().indexOf("PostgreSQL")>0;
    
    /**
     * Starts as true. initPerformCountForSearch may change it once from the
     * PERFORM_COUNT_FOR_SEARCH server property.
     */
    public static boolean performCountForSearch = true;
    /**
     * Set to true after the first shouldPerformCountForSearch call, so the server property is read
     * at most once through that method.
     */
    private static boolean performCountForSearchInitialized = false;

	/**
	 * Built once by initSystemUserSession and shared by every caller. Its user id 1 and login make
	 * usePrivilegesSQL skip the privilege filter for lookups made with it.
	 */
	private static Bsession systemUserSession=null;

    /**
     * This constructor should not be called. This object contains only static methods
     * and makes no sense except from a static context.
     *
     */
    protected DataAccessHelper() {
        try {
            logger.fine("DataAccessHelper start...");
            // Each construction overwrites the shared static factory, which getDBSession uses when
            // a caller passes no factory. Any exception from the factory lookup is ignored,
            // leaving the previous value.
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
            // A failed lookup is swallowed, so countProperty stays null and the flag keeps its
            // current value.
            countProperty = adminFacade.getServerProperty("PERFORM_COUNT_FOR_SEARCH", getSystemUserSession());
        } catch (Exception e) {
        }
        // Under JBoss the property is never applied, so the flag stays true unless it was set some
        // other way.
        if (!env.isJboss()) {
	        if (countProperty != null) {
	            propValue = countProperty.getPropertyValue();
	            try {
	                // new Boolean(String) never throws. Only "true", in any case, keeps counting
	                // on; any other text, null included, turns it off.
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

        // The first call runs the synchronized initialiser and marks it done, so later calls just
        // return the stored flag without a facade lookup.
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

        // The method is synchronized and runs its body only while the field is null, so the
        // session is built once per class load.
        if (systemUserSession == null) {
            systemUserSession = new Bsession();
            Buser systemUser = new Buser();
            // A placeholder user with id 1 is set before any lookup, because getUser itself needs
            // a session to run with.
            systemUser.setUserId(new Long(1));
            systemUser.setLogin("system");
            systemUserSession.setBuser(systemUser);
            Buser sysUser = null;
            try {
                // If the real user 1 can be read, its login replaces "system". usePrivilegesSQL
                // still treats the session as exempt because of the id check.
                sysUser = adminFacade.getUser(new Long(1), false, systemUserSession);
                if (sysUser != null) {
                    systemUser.setLogin(sysUser.getLogin());
                }
            } catch (Exception e) {
            }

            // The default language is read with a separate CustomHibernateSession, not the
            // thread's session, and that session is closed in the finally block.
            CustomHibernateSession chSession = null;

            try {
                Blanguage defaultLanguage = new Blanguage();

                String sql = "select languageId, name, extension, defaultInd, activeInd from Blanguage where defaultInd = :defaultIndValue";
                chSession = new CustomHibernateSession(DataAccessManager.getFactory());
                Session session = chSession.getSession();
                Query query = session.createQuery(sql);
                // The default language is the row with defaultInd equal to 1. Only the first row
                // returned is used.
                query.setLong("defaultIndValue", 1L);

                List<?> results = query.list();
                Iterator<?> iter;
                // With no matching row, defaultLanguage keeps only the fields a new Blanguage has,
                // and that object is still cached below.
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

                // The session language is taken from the language object's encoding name. With no
                // row found, it is whatever an empty Blanguage returns.
                systemUserSession.setLanguage(defaultLanguage.getEncodingName());
                DataCacheManager.putDefaultLanguage(defaultLanguage);
            } catch (Exception e) {
                // Errors are only logged. The system session was already assigned, so it stays in
                // use without a language, and the lookup is not tried again.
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
        // Runs the same query as initSystemUserSession. A new Blanguage is returned even when
        // nothing is found. The cache is updated only when the query itself succeeds.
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
        // Criteria are grouped by getKey. Within a group the input order is kept, but the HashMap
        // gives the groups themselves no fixed order. For example, [name=a, code=b, name=c] gives
        // {name:[a,c], code:[b]}.
        HashMap<String, ArrayList<SearchCriteria>> groups = new HashMap<String, ArrayList<SearchCriteria>>();
        
        ArrayList<SearchCriteria> keyGroup;
        ArrayList<SearchCriteria> groupList = null;
        // The list must be non-null. appendCriteriaWhereClause checks this before calling.
        Iterator<SearchCriteria> iter = filterCriteria.iterator();
        while (iter.hasNext()) {
            SearchCriteria searchElement = iter.next();
            // Group the criteria by their key
            keyGroup = groups.get(searchElement.getKey());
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
        // The head fragment differs only in how an odd bitmask is tested. For example, on
        // PostgreSQL with objName E and key pk, the result ends in "AND ep.objName='E' AND
        // (ep.objId=obj.pk OR ep.objId is null)))".
        String privClause = "";
        if(DataAccessHelper.isSQLServer){
            privClause = DataAccessHelper.SQL_PRIV_CLAUSE_OPERATOR;
        }
        else{
            privClause = DataAccessHelper.SQL_PRIV_CLAUSE_PROCEDURE;
        }
        // The clause refers to the alias obj, so the query it joins must alias its entity as obj.
        // executeQuery(String...) rewrites that reference because it uses a different alias.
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
        // The binder rebuilds each name from the same key, so both sides always agree. For
        // example, "bproperty.propertyId" becomes "bproperty_propertyId", because a dot is not
        // valid inside an HQL named parameter.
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
        // Returns null when there are no criteria and appends nothing, not even WHERE. The binder
        // accepts a null map.
        HashMap<String, ArrayList<SearchCriteria>> groups = null;
        if (filterCriteria != null && filterCriteria.size() > 0) {
            groups = convertCriteriaToHashMap(filterCriteria);
            sql.append(" WHERE ");
            int groupIndex = 0;
            Iterator<String> iterGroups = groups.keySet().iterator();
            ArrayList<SearchCriteria> groupList = null;
            while (iterGroups.hasNext()) {
                // Groups for different keys are joined with AND. For example, code = x and id IN
                // two values give "WHERE obj.code=:obj_code0 AND obj.id IN
                // (:obj_id0_0,:obj_id0_1)"; the two groups may come out in either order.
                if (groupIndex > 0) {
                    sql.append(" AND ");
                }
                String groupKey = iterGroups.next();
                groupList = groups.get(groupKey);
                boolean oneElement = groupList.size() == 1;
                // A key that appears more than once becomes one parenthesised group. Its members
                // are joined with AND or OR, as each later element's groupSameKeys flag says.
                if (!oneElement) {
                    sql.append("(");
                }
                int keyIndex = 0;
                String key;
                SearchCriteria searchElement;
                Iterator<SearchCriteria> iterKeys = groupList.iterator();
                while (iterKeys.hasNext()) {
                    searchElement = iterKeys.next();
                    if (keyIndex > 0) {
                        if (searchElement.getGroupSameKeys()) {
                            sql.append(" AND ");
                        }
                        else {
                            sql.append(" OR ");
                        }
                    }
                    key = searchElement.getKey();
                    // This pseudo-operator expands to two predicates and binds no parameter. For
                    // example, key code gives "(obj.code IS NULL OR obj.code = '' )".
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
                                // A single non-collection value for IN gets the plain name without
                                // the _i suffix, which is the same name the binder uses in its
                                // scalar branch.
                                sql.append(":obj_" + modifyKey(key) + keyIndex);
                            }
                        }
                        sql.append(")");
                    }
                    else {
                        // The key may come back wrapped in upper() on PostgreSQL. The operator is
                        // copied as given, including any spaces.
                        sql.append(getSearchElementKey(searchElement, key));
                        sql.append(searchElement.getOperator());
                        // A placeholder is written only for a non-null value. An operator such as
                        // " IS NULL" must therefore be given with a null value.
                        if (searchElement.getValue() != null) {
                            sql.append(":obj_" + modifyKey(key) + keyIndex);
                        }
                    }
                    // keyIndex advances for every element, including those with null values. The
                    // binder advances the same way, so the suffixes line up.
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
    	// Only PostgreSQL LIKE searches are changed. The server property is read on every call. A
    	// failed read, or a missing property, keeps upper() on.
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
            	// Paired with getSearchElementValue, which upper-cases the bound value, so the HQL
            	// LIKE compares two upper-cased strings and ignores case.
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
        // Positional variant for JDBC. Keys are used bare, without "obj.", so they must be real
        // column names. Placeholders appear in group-map order, which
        // replaceCriteriaWhereParametersJDBC repeats when it binds.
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
                String groupKey = iterGroups.next();
                groupList = groups.get(groupKey);
                boolean oneElement = groupList.size() == 1;
                if (!oneElement) {
                    sql.append("(");
                }
                int keyIndex = 0;
                String key;
                SearchCriteria searchElement;
                Iterator<SearchCriteria> iterKeys = groupList.iterator();
                while (iterKeys.hasNext()) {
                    searchElement = iterKeys.next();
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
                        // Same null-or-empty expansion as the HQL builder, without the alias
                        // prefix.
                        sql.append("(" + key);
                        sql.append(" IS NULL OR ");
                        sql.append(key);
                        sql.append(" = '' )");
                    }
                    else {
                        sql.append(key);
                        // On PostgreSQL this can swap LIKE for ILIKE. The HQL path gets
                        // case-insensitive matching with upper() on both sides instead.
                        sql.append(getSearchElementOperator(searchElement));
                        if (searchElement.getValue() != null) {
                            // Each remaining criterion with a value gets exactly one "?", whatever
                            // its operator.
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
                // Lookup failures are swallowed and count as a missing property, which leaves
                // ILIKE on.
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
        // With no sort criteria nothing is appended. Keys are joined with commas, each prefixed
        // with "obj.", so the query must alias its entity as obj.
        if (sortCriteria != null && sortCriteria.size() > 0) {
            sql.append(" ORDER BY ");
            Iterator<SortCriteria> sortIter = sortCriteria.iterator();
            SortCriteria sort;
            int sortIndex = 0;
            boolean useLowerFunction = false;
            while (sortIter.hasNext()) {
                sort = sortIter.next();
                if (sortIndex > 0) {
                    sql.append(", ");
                }
                useLowerFunction = false;
                try {
                    // When the entity has a one-argument String setter for the key, the column is
                    // wrapped in lower() so the sort ignores case. For example, name descending
                    // becomes "lower(obj.name) DESC". Reflection errors fall back to the plain
                    // column.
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

        // Returns only the list, with no ORDER BY keyword, and "" when there are no criteria. For
        // example, name ascending and code descending give "name, code DESC".
        String sql = "";

        if (sortCriteria != null && sortCriteria.size() > 0) {
            Iterator<SortCriteria> sortIter = sortCriteria.iterator();
            SortCriteria sort;
            int sortIndex = 0;
            while (sortIter.hasNext()) {
                sort = sortIter.next();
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
        // Privilege parameters are always bound by this overload. Use the six-argument form when
        // the privilege clause was left out of the query.
        replaceCriteriaWhereParameters(bsession,filterGroups, query, user,bvo,true);
    }


	public static void replaceCriteriaWhereParameters(Bsession pBSession, HashMap<String, ArrayList<SearchCriteria>> filterGroups, Query pQuery, Buser pUser, BaseValueObject pObj, boolean checkPriv) throws Exception
	{
		SearchCriteria searchElement=null;
		Iterator<String> iterGroups=null;
		Iterator<SearchCriteria> iterKeys=null;
		String groupKey=null;
		ArrayList<SearchCriteria> groupList=null;
		int keyIndex=0;
  		   // Iterate over the groups to set the bind parameters
		if (filterGroups != null)
		{
			for (iterGroups = filterGroups.keySet().iterator(); iterGroups.hasNext();)
			{
				groupKey = iterGroups.next();
				groupList = filterGroups.get(groupKey);
				// keyIndex starts at 0 again for every group, exactly as in
				// appendCriteriaWhereClause. This is what makes the suffixes obj_<key>0,
				// obj_<key>1 match.
				for (iterKeys = groupList.iterator(), keyIndex=0; iterKeys.hasNext(); keyIndex++)
				{
	    		    searchElement = iterKeys.next();
					// Null values are skipped, because the builder wrote no placeholder for them.
					if (searchElement.getValue() != null)
					{
					  // If the operator is using an IN clause, then we need to bind every value in the list, otherwise bind with the value
					    if ((searchElement.getOperator().equals(" IN ") ) || (searchElement.getOperator().equals(" NOT IN ") ))
						{
							int i=0;
							
							if (searchElement.getValue() instanceof Collection) 
							{
								// Values are bound in iterator order under suffixes _0, _1 and so
								// on. This matches the builder, which numbers positions 0 to
								// size-1 for the same collection.
								for (Iterator<?> iterator = ((Collection<?>) searchElement.getValue()).iterator(); iterator.hasNext(); )
								{
									Object objVal = (Object) iterator.next();
									pQuery.setParameter(("obj_" + modifyKey(searchElement.getKey())) + keyIndex +"_"+ i, objVal);
									logger.finest(("obj_" + modifyKey(searchElement.getKey())) + keyIndex +"_"+ i+ "," +  objVal);
									i++;
								}
							}
							else if (searchElement.getValue().getClass().isArray()) 
							{
								// Arrays are bound in the same order as the builder's index loop.
								Object[] objArr = (Object[]) searchElement.getValue();
								for (int i2=0; i2<objArr.length; i2++) {
									pQuery.setParameter(("obj_" + modifyKey(searchElement.getKey())) + keyIndex +"_"+ i2, objArr[i2]);
									logger.finest(("obj_" + modifyKey(searchElement.getKey())) + keyIndex +"_"+ i2 +","+ objArr[i2]);
								}
							}
							else
							{
								// A scalar IN value goes through getSearchElementValue, so on
								// PostgreSQL a LIKE-style upper-casing would apply if the operator
								// were LIKE. For IN it is passed through unchanged.
								pQuery.setParameter(("obj_" + modifyKey(searchElement.getKey())) + keyIndex , getSearchElementValue(searchElement));	
								logger.finest(("obj_" + modifyKey(searchElement.getKey()))+ keyIndex +","+  searchElement.getValue());
							}
						}
						else
						{
							// Every other operator binds the possibly upper-cased value under the
							// name without the _i suffix.
							pQuery.setParameter(("obj_" + modifyKey(searchElement.getKey())) + keyIndex , getSearchElementValue(searchElement));	
							logger.finest(("obj_" + modifyKey(searchElement.getKey()))+ keyIndex +","+  searchElement.getValue());
						}
					}
				}
			}
		}
		// if privilege SQL is part of the where clause, then set these values
		if (checkPriv && usePrivilegesSQL(pBSession, pObj))
		{
			// Bind the user id for the group query
			pQuery.setParameter(("gu_user1"), pUser.getUserId());
			// The same user id is bound under two names, because the clause refers to the user in
			// two separate subqueries. checkPriv and usePrivilegesSQL must give the same answer
			// they gave when the query text was built. Otherwise these names are missing from the
			// query and binding fails.
			pQuery.setParameter(("gu_user2"), pUser.getUserId());
			// Bind the user id for the user query
			pQuery.setParameter(("ep_user"), pUser.getUserId());
		}
		return;
	}

	// On PostgreSQL, LIKE values are upper-cased unless the POSTGRES_USE_ILIKE server property is false
	public static Object getSearchElementValue(SearchCriteria sc){
		// The value is returned untouched unless the dialect is PostgreSQL and the operator,
		// trimmed and ignoring case, is LIKE.
		Object retValue  = sc.getValue();
		if(sc.getOperator().trim().equalsIgnoreCase("LIKE") && isPostgreSQL){
			boolean useIlike = true;
			BserverProperty ilikeProperty = null;
			try{
				ilikeProperty = adminFacade.getServerProperty("POSTGRES_USE_ILIKE",getSystemUserSession());  
			}catch(Exception e){

			}
			if(ilikeProperty!=null)
			{
				String propValue = ilikeProperty.getPropertyValue();
	             try{
	            	 useIlike = new Boolean(propValue);
	             }catch(Exception e){}

			}
			if(useIlike){
				// The value is turned into text before upper-casing, so in this branch the bound
				// parameter is always a String, even for a non-string criterion.
				String val = sc.getValue().toString();
				retValue = val.toUpperCase();
			} 
		}
		return retValue;
	}

	/**
	 * Assigns the parameter values to JDBC Prepared Statement, The parameters are bound in order,
	 * starting at index 1 and continuing across all groups.
	 */
	public static void replaceCriteriaWhereParametersJDBC( HashMap<String, ArrayList<SearchCriteria>> filterGroups, PreparedStatement statement) throws SQLException
	{
		SearchCriteria searchElement=null;
		Iterator<String> iterGroups=null;
		Iterator<SearchCriteria> iterKeys=null;
		String groupKey=null;
		ArrayList<SearchCriteria> groupList=null;
		int keyIndex=0;
  		   // Iterate over the groups to set the bind parameters
		if (filterGroups != null)
		{
			for (iterGroups = filterGroups.keySet().iterator(), keyIndex=1; iterGroups.hasNext();)
			{
				groupKey = iterGroups.next();
				groupList = filterGroups.get(groupKey);
				
				for (iterKeys = groupList.iterator(); iterKeys.hasNext();)
				{
	    		  searchElement = iterKeys.next();
	    		  Object obj = searchElement.getValue();
	    		  // Date here is java.sql.Date from the imports. Values are not upper-cased in
	    		  // this path, because the JDBC builder uses ILIKE instead.
	    		  if(obj instanceof String){
	    			  statement.setString(keyIndex,(String) searchElement.getValue());
	    		  }else if(obj instanceof Integer){
	    			  statement.setInt(keyIndex,(Integer) searchElement.getValue());
	    		  }else if(obj instanceof Long){	
	    			  statement.setLong(keyIndex,(Long) searchElement.getValue());
	    		  }else if(obj instanceof Date){
	    			  statement.setDate(keyIndex, (Date)searchElement.getValue());
	    		  }else if(obj instanceof Timestamp){
	    			  statement.setTimestamp(keyIndex, (Timestamp)searchElement.getValue());
	    		  }
	    		  // only criteria with a value have a placeholder
	    		  if (obj != null) {
	    			  keyIndex++;
	    		  }
				}
			}
		}
	}

	/**
	 * A linear scan of SECURABLE_ENTITY_LIST that stops at the first match. The list entry
	 * "Hierarchy" is compared as "BcodeSet", so a list holding "Hierarchy" makes every BcodeSet
	 * securable.
	 */
	public static boolean isSecurable(BaseValueObject bvo){
		boolean isSecurableObj = false;
		int index=0;
		for(; index < EPIMConstants.SECURABLE_ENTITY_LIST.length; index++ ){
			if(!isSecurableObj){
				String securableEntityName =EPIMConstants.SECURABLE_ENTITY_LIST[index];
				if(securableEntityName.equals("Hierarchy")){
					securableEntityName ="BcodeSet";
				}
				if(securableEntityName.equals(bvo.getEntityName())){
					isSecurableObj = true;
				} 
			}else{
				break;
			}
		}
		return isSecurableObj;
	}

	public static Bsession getSystemUserSession() throws Exception
	{
		// The session is built on first use. The same mutable instance is returned to every caller
		// in every thread.
		initSystemUserSession();
		return systemUserSession;
	}

	/**
	 * Checks if the user is part of the system admin group
	 * @param pUser
	 * @param bsession
	 * @return true if the user is admin else false
	 * @throws Exception
	 */
	public static boolean isSystemUser(Buser pUser, Bsession pBSession) throws Exception
	{
		// Both overloads come down to the cached admin-group check. User id 1 always counts as
		// admin.
		return DataAccessHelper.doesUserHaveAdminPrivilege(pUser.getUserId());	
	}

	/**
	 * Checks if the user is part of the system admin group
	 * @param pUser
	 * @return
	 * @throws Exception
	 */
	public static boolean isSystemUser(Buser pUser) throws Exception
	{
		return DataAccessHelper.doesUserHaveAdminPrivilege(pUser.getUserId(), null);	
	}

	/**
	 * Checks if BPM based security is applicable
	 * @param bsession
	 * @param bvo
	 * @return
	 */
	public static boolean usePrivilegesSQL(Bsession bsession, BaseValueObject bvo)
	{
		// The filter is skipped for a missing session, for the "system" login, for user id 1, and
		// for admin-group members. If the admin lookup throws, the error is logged and the filter
		// still applies to securable entities.
		if(bsession==null)
			return false;
		try{
			if((bsession.getBuser().getLogin()!=null)&&((bsession.getBuser().getLogin()).equals("system")))
				return false;
			if(bsession.getBuser().getUserId().intValue()==1)
				return false;
			if (DataAccessHelper.doesUserHaveAdminPrivilege(bsession.getBuser().getUserId(),null))
				return false;
		}
		catch(Exception ex)
		{
			logger.severe(ex);
		}
		// Only entity names in the securable list are filtered. Every other entity is returned
		// unfiltered, even for ordinary users.
		if(!isSecurable(bvo))
			return false; 
		return true;
	}

	/**
	 * Returns true if the authenticated user belongs to admin group
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public static boolean doesUserHaveAdminPrivilege(long userID) throws Exception
	{
		return doesUserHaveAdminPrivilege(userID, null);	
	}

	/**
	 * Returns true if the authenticated user belongs to admin group
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public static boolean doesUserHaveAdminPrivilege(long userID, Connection connToUse) throws Exception 
	{
		
		// User 1 is answered before the cache or the database is touched.
		if (userID == 1) return true;
		
		// Once an answer has been cached, it is returned without a query.
		Boolean isAdminUser = DataCacheManager.isAdminUser(userID);
		
		if(isAdminUser != null)
				return isAdminUser;
			
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		 
		try
		{	
			// The lookup always uses its own CustomDbConnection, which is closed through
			// closeIfLocal in the finally block.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			pst = conn.prepareStatement("select count(*) from b_group_user where user_id=? and group_id=1");
		    pst.setLong(1,userID);
		    rs = pst.executeQuery();
		    long num=0;
			// count(*) returns a single row. Any count above zero means the user belongs to group
			// 1.
			while(rs.next())
			{
			  num = rs.getLong(1);
			}
			
			isAdminUser = num>0 ? true : false;
			DataCacheManager.putAdminUser(userID, isAdminUser);
			return isAdminUser;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if(rs != null)
				 try{ rs.close(); } catch (Exception e) {}
			if(pst != null)
				try{ pst.close(); } catch (Exception e) {}
			try
			{
				if(customConnection!=null) customConnection.closeIfLocal();
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Checks whether the session user has the given permission on the object with the given id and entity name
	 * @param permission
	 * @param bsession
	 * @return
	 * @throws Exception
	 */
	public static boolean havePermission(int permission , Long pObjId, String pObjName,Bsession bsession) throws Exception
	{
		boolean returnPermission=false;
		// Admins always pass without a query.
		if(!DataAccessHelper.isSystemUser(bsession.getBuser(),bsession))
		{
			DataSource ds = null;
			Connection con = null;
		    PreparedStatement st=null;
		    ResultSet rs = null;
			try 
			{ 
				ds=DataAccessManager.getDataSource();
		        con = ds.getConnection();
		    	// A row counts when its bitmask shares any bit with the requested permission. For
		    	// example, permission 2 against bitmask 6 gives 6 & 2 = 2, so access is granted.
		    	// Only rows for the user or the user's groups, and for this exact object id, are
		    	// checked.
		    	String sql = "select count(*) from b_obj_security where obj_id=? and obj_name=?  and (user_id=? or group_id in (select group_id from b_group_user where user_id = ?)) and (permission_bitmask & ? )>0";
		        st = con.prepareStatement(sql);
		      	st.setLong(1,pObjId);
		      	st.setString(2,pObjName); 
		      	st.setLong(3,bsession.getBuser().getUserId());
		      	st.setLong(4,bsession.getBuser().getUserId());
		      	st.setInt(5,permission);
		      	rs =st.executeQuery();
		      	if(rs!=null)
		      	{
		      		int count = 0;
		          	while (rs.next())
		          	{
		      		  count = rs.getInt(1);
		          	}
		          	if(count>0)
		          	{
			   		   returnPermission = true;
					}
		          	rs.close();
		          	if(st!=null)
		          		{st.close();}
				}
				
			}
		    catch(Exception e)
		    {
		    	 throw e;
		    }	
			finally
			{
		    	try
		    	{
		     	 // The connection is closed whatever happens. It comes straight from the
		     	 // DataSource, not from the thread-local holder.
		     	 if (con != null) 
		     		{con.close();}
		     	}
		    	catch(Exception e) 
		    	{
		     	}
		    }	
		}
		else
		{
			returnPermission = true;
		}
		return returnPermission;	
	}

	/**
	 * Method to determine the operation allowed on a "securable" entity by a given user
	 * based on BPM security.
	 * @param session
	 * @param user
	 * @param vo
	 * @return Integer
	 * @throws Exception
	 */
	public static Integer operationForUser(Session session, Buser user, BaseValueObject vo) throws Exception {
		String sqlString = "";
		Integer operation;
		
		if (DataAccessHelper.isSystemUser(user))
		{
			// Admins get the fixed mask 31743 with no query.
			operation = new Integer(31743);
		}
		else
		{		
		  	// For user 7, entity E and key 12 this gives "... WHERE ((priv.buser.userId = 7) OR
		  	// (...) OR (priv.bgroup.groupId IN (... = 7))) AND priv.objName = 'E' AND (priv.objId
		  	// is null OR priv.objId = 12)".
		  	sqlString = OP_FOR_USER_STR1 + user.getUserId() + OP_FOR_USER_STR2 + user.getUserId() + OP_FOR_USER_STR3 + vo.getEntityName() + OP_FOR_USER_STR4;
		    
		    // A primary key of 0 adds no object-id condition, so only entity-wide rows (objId
		    // null) apply.
		    if (vo.getPrimaryKeyValue() != 0)
			    sqlString = sqlString + OP_FOR_USER_STR5 + vo.getPrimaryKeyValue();

		    sqlString = sqlString + ")";

		    Query query = session.createQuery(sqlString);
		    
		    List<?> results = query.list();
		
			// With no matching rows the result is 0, meaning no operation is permitted.
			if (!results.isEmpty())
			{			
				int combinedOperation = 0;
				boolean hierarchyObj=false;
				boolean taxonomyObj=false;
				
				// BcodeSets whose type has hierarchyInd 1 or 3 start from the entity-wide mask
				// granted on "Hierarchy" or "Taxonomy" rather than from 0.
				if(vo instanceof BcodeSet)//Special processing here
				{
					BcodeSet cs = (BcodeSet)vo;
					if((cs.getBcodeSetType().getHierarchyInd()!=null)  &&(cs.getBcodeSetType().getHierarchyInd().intValue()==1))
					{
					   hierarchyObj=true;
  					   //switch the object name to "Hierarchy"
				    	combinedOperation = checkForHierarchyCreate(session,user.getUserId().intValue(), "Hierarchy");
					}
					else if((cs.getBcodeSetType().getHierarchyInd()!=null)  &&(cs.getBcodeSetType().getHierarchyInd().intValue()==3))
					{
						taxonomyObj=true;
						//switch the object name to "Taxonomy"
						combinedOperation = checkForHierarchyCreate(session, user.getUserId().intValue(), "Taxonomy");
					}
				}
				//end of processing
				
				//bitwise or the permission bitmasks
				Long resultObj;
				for(Iterator<?> iter = results.iterator(); iter.hasNext();)
				{	
					resultObj = (Long)iter.next();
					//skip create object checks for Hierarchy or taxonomy objects
				    if((resultObj.intValue() == 4) && (hierarchyObj || taxonomyObj))
				    {
				    	continue;
				    }
					// Masks from all matching rows are OR-ed together. For example, rows with 1
					// and 6 give 7.
					combinedOperation = combinedOperation | resultObj.intValue();
				}	
				operation = new Integer(combinedOperation);	
			}
			else
			{
				operation = new Integer(0);	
			}
		}
		
		return operation;
	}

	/**
	 * Reads only the first returned row, from rows for the user or the user's groups with a null
	 * objId. Which row comes first is not fixed when several match. Returns 0 when none match.
	 */
	private static int checkForHierarchyCreate(Session session, int userId, String hiearchyType) throws Exception
	{
		int priv=0;
		String sqlString = "SELECT priv." + "permissionBitmask" + 
                           " FROM " + "BobjSecurity" + " priv" +
                           " WHERE (priv." + "buser" + "."+"userId"+" = " + userId
                           + " OR priv." + "bgroup" + "." + "groupId" + " IN (SELECT gu." + "bgroup" + "."+ "groupId" + 
						   " FROM " + "BgroupUser" + " gu WHERE gu." + "buser"+"."+"userId" + " = " + userId + "))" +
						   " AND priv." + "objName" + " = '" + hiearchyType + "' AND priv." + "objId" + " is null";
				Query query = session.createQuery(sqlString);
				List<?> results = query.list();
	    if (!results.isEmpty())
			{			
			 Long resultObj = (Long)results.get(0);
		   priv = resultObj.intValue();
		  }
		return priv;
	}

	/**
	 * Handles a simple HQL query.  searchStr is any additional search criteria such as
	 * "name like 'foo%' or code = 'Category Root' "  sortField is the sort field sans the
	 * order by, example "name desc, y asc"
	 */
	public static List executeQuery(Bsession bsession, Session session, BaseValueObject vo, String searchStr, String sortStr) throws Exception {
		return executeQuery(bsession, session, vo, searchStr, sortStr, true);
	}

	/**
	 * Handles a simple HQL query.  searchStr is any additional search criteria such as
	 * "name like 'foo%' or code = 'Category Root' "  sortField is the sort field sans the
	 * order by, example "name desc, y asc".  By having checkPriv as false, record is returned without security checks.
	 */
	public static List executeQuery(Bsession bsession, Session session, BaseValueObject vo, String searchStr, String sortStr, boolean checkPriv) throws Exception
	{
		// The entity is aliased by its own name, so searchStr and sortStr must use that alias, for
		// example "Bproperty.objectType = 'Brule'".
		StringBuffer sql = new StringBuffer("from " + vo.getEntityName() + " as " + vo.getEntityName() +" "); 
		
		// searchStr is inserted as raw HQL and never parameterised. Only the privilege parameters
		// are bound below.
		if (searchStr != null && searchStr.length()!=0)
		  sql.append("where ").append(searchStr );
				
		// if privilege SQL is used, add it to the where clause
		if (checkPriv && usePrivilegesSQL(bsession, vo))
		{
			// the privilege clause refers to alias obj, while this query aliases the entity by its name
			String privClause = getSQLPrivilegeClause(vo.getEntityName(), vo.getPrimaryKeyName()).replace("obj." + vo.getPrimaryKeyName(), vo.getEntityName() + "." + vo.getPrimaryKeyName());
			if ( (searchStr != null) && (searchStr.length() > 0) ) 
			    sql.append(" AND " + privClause) ;
	        else 
		        sql.append(" WHERE "+privClause) ;		    	 
	    }

		// sortStr follows ORDER BY unchanged and must already hold valid HQL for the entity alias.
		if (sortStr != null && sortStr.length()!=0) {
		    sql.append(" ORDER BY ").append(sortStr);
		}
			
		Query query = session.createQuery(sql.toString());
		
	    Buser user = null;
		if(bsession != null) {
		  user = bsession.getBuser();
		}
		// bind the named parameters of the privilege clause
		replaceCriteriaWhereParameters(bsession, null, query, user, vo, checkPriv);
		
		List results = query.list();

		// This test ignores checkPriv, so permitted operations are computed for ordinary users
		// even when the filter was left out. operationForUser runs one extra query per returned
		// row.
		if ( usePrivilegesSQL( bsession, vo ) )  
		{
			for(Iterator<?> resultIter = results.iterator(); resultIter.hasNext();  )
			{
				BaseValueObject bvo = (BaseValueObject)resultIter.next();
				Integer permission = DataAccessHelper.operationForUser(session,user,bvo);
				bvo.setPermittedOperation(permission);
			}
			return results;
		}
		else
		{						
			return results;
		}		
	}

	/**
	 * HQL query built from search and sort criteria, with privilege checks.
	 */
	public static List executeQuery(Bsession bsession, Session session, BaseValueObject vo, ArrayList<SearchCriteria> searchCriteria, ArrayList<SortCriteria> sortCriteria) throws Exception 
	{
		return executeQuery(bsession, session, vo, searchCriteria, sortCriteria, true);
	}

	/**
	 * HQL query built from search and sort criteria.  Language translations are requested.
	 * 
	 * see executeQuery(Bsession bsession, Session session, BaseValueObject vo, ArrayList, ArrayList, boolean, boolean) 
	 */
	public static List executeQuery(Bsession bsession, Session session, BaseValueObject vo, ArrayList<SearchCriteria> searchCriteria, ArrayList<SortCriteria> sortCriteria, boolean checkPriv) throws Exception {
		boolean getLanguageTranslations = true;
		
		return executeQuery(bsession, session, vo, searchCriteria, sortCriteria, checkPriv, getLanguageTranslations);
	}

	/**
	 * Computed once, so the clause and the per-row permission loop see the same answer.
	 */
	public static List executeQuery(Bsession bsession, Session session, BaseValueObject vo, ArrayList<SearchCriteria> searchCriteria, ArrayList<SortCriteria> sortCriteria, boolean checkPriv, boolean getLanguageTranslations) throws Exception {
		boolean usePrivsSql = usePrivilegesSQL(bsession, vo);
		StringBuffer sql = null;
		 
		sql = new StringBuffer("from " + vo.getEntityName() + " as obj ");
			
		logger.finest("before where:" + sql.toString() );

		// For a session in another language, a name filter on a translated entity is resolved
		// first by native SQL. The criteria are then replaced by one IN criterion on the matching
		// keys.
		ObjLanguageSQLClause multiLangNameClause = getObjLanguageHqlClause(searchCriteria,vo, bsession );
		
		HashMap<String, ArrayList<SearchCriteria>> filterGroups = null;
		if (multiLangNameClause != null) {
			searchCriteria = multiLangNameClause.getSearchCriteria();
		}
		filterGroups = appendCriteriaWhereClause(searchCriteria, sql); 
				 
		if (checkPriv && usePrivsSql)  
		{
			// AND is used exactly when appendCriteriaWhereClause wrote a WHERE, which it does only
			// for a non-empty list.
			if ( (searchCriteria != null) && (searchCriteria.size() > 0) ) 
			    sql.append(" AND " + getSQLPrivilegeClause(vo.getEntityName(), vo.getPrimaryKeyName())) ;
	        else 
	         sql.append(" WHERE "+getSQLPrivilegeClause(vo.getEntityName(), vo.getPrimaryKeyName())) ;		    	 
	    }
			
		logger.finest("after where:" + sql.toString() );

		// ORDER BY must follow both the criteria and the privilege clause, so this call comes
		// after them.
		buildOrderBy(sortCriteria, sql, vo);
				
		logger.finest("after sort:" + sql.toString() );

		Query query = session.createQuery(sql.toString());

		logger.finest(query.getQueryString());

	    Buser user = null;
		if(bsession != null)
		  user = bsession.getBuser();	
	    
	    // bind the named parameters of the criteria and privilege clauses
		replaceCriteriaWhereParameters(bsession, filterGroups, query, user, vo, checkPriv);

		List results = query.list();

		// Like the string variant, each row gets its permitted operation from a separate
		// operationForUser query.
		if ( usePrivsSql )  
		{
			for(Iterator<?> resultIter = results.iterator(); resultIter.hasNext();  )
			{
				BaseValueObject bvo = (BaseValueObject)resultIter.next();
				Integer permission = DataAccessHelper.operationForUser(session,user,bvo);
				bvo.setPermittedOperation(permission);
			}
		 return results;
		}
		else
		{						
			return results;
		}
	}

	/**
	 * Convert the session language name to a language id.  If invalid then id is not set
	 * @param bsession
	 * @return
	 * @throws Exception
	 */
	public static Long getLanguageId(Bsession bsession) throws Exception
	{
		// The session's language text is treated as an extension and looked up through the admin
		// facade. The result is null when it is unset or unknown.
		Long retValue = null;
		if(bsession.getLanguage() != null)
		{
			Blanguage lang =adminFacade.getLanguageByExtension(bsession.getLanguage(),bsession);
			if (lang != null)
			{
				retValue = lang.getLanguageId(); 
			}
		}
		return retValue;
	}

	/**
	 * Same lookup as getLanguageId, returning the whole Blanguage.
	 */
	private static Blanguage getLanguage(Bsession bsession) throws Exception
	{
		Blanguage retValue = null;
		if(bsession.getLanguage() != null)
		{
			Blanguage lang =adminFacade.getLanguageByExtension(bsession.getLanguage(),bsession);
			if (lang != null)
			{
				retValue = lang;
			}
		}
		return retValue;
	}

	/**
	 * Returns true if the current session's language is the same as the default language.
	 * @param bsession
	 * @param defaultLanguage
	 * @return
	 * @throws Exception
	 */
	private static boolean isDefaultLanguageSession(Bsession bsession, Blanguage defaultLanguage) throws Exception {
		boolean retVal = true;
		//Return an response that if something is null or invalid then use the default language.
		if ( (defaultLanguage != null) && (bsession.getLanguage() != null) ) {
			// Extensions are compared ignoring case. For example, default "en" and session "fr"
			// give false.
			if (!defaultLanguage.getExtension().equalsIgnoreCase(bsession.getLanguage()) ) {
				retVal = false;
			}
		}
		return retVal;
	}

	private static boolean isDefaultLanguageSession(String ext, Blanguage defaultLanguage) throws Exception {
		boolean retVal = true;
		//Return an response that if something is null or invalid then use the default language.
		if ( (defaultLanguage != null) && (ext != null) ) {
			if (!defaultLanguage.getExtension().equalsIgnoreCase(ext) ) {
				retVal = false;
			}
		}
		return retVal;
	}

	/** 
	 * Meant as wrapper to support multiple database vendor if needed, passed in DATA_TYPE properties are replaced
	 * with corresponding database specific datatypes
	 **/
	public static String convertColumnDataType(String dataType) throws Exception {
		// The lookup key is "plt.map." + dialect prefix + the upper-cased type. For example,
		// PostgreSQL and "varchar" read plt.map.postgresql.VARCHAR.
		String dbType="ora.";
		String returnDataType =dataType;
		if(isSQLServer){
			dbType = "mssql.";
		}else if(isPostgreSQL){
			dbType = "postgresql.";
		}
		// A missing mapping, or a null dataType, ends up in the catch and yields "".
		try{
		returnDataType = env.getConfigProperty("plt.map."+dbType+dataType.toUpperCase());	
		}catch(Exception e){
			// No mapping available for this data type
		  returnDataType="";
		}
		return returnDataType;
	}

   /**
    * Helper method to map a jdbc data type to the column data type name.
    * @param dataType The jdbc data type
    * @param faDataType The attribute data type, used for DATE and NUMERIC columns
    * @return The data type, or an empty string if it is not known
    */
   public static String convertColumnDataType (int dataType, String faDataType) throws Exception {
      // The codes are java.sql.Types values: -5 BIGINT, 4 INTEGER, 5 SMALLINT, 3 DECIMAL, 12
      // VARCHAR, 91 DATE, 93 TIMESTAMP, 2 NUMERIC and 2005 CLOB. Any other code yields an empty
      // string.
      String returnDataType = "";
      try {
         if (dataType==-5) {
            returnDataType = "BIGINT";
         } else if (dataType==4) {
            returnDataType = "INTEGER";
         } else if (dataType==5) {
            returnDataType = "SMALLINT";
         } else if (dataType==3) {
            returnDataType = "DECIMAL";
         } else if (dataType==12) {
            returnDataType = "VARCHAR";
         } else if (dataType==91) {
            // For DATE and NUMERIC columns the attribute type decides the result. An attribute
            // type not listed leaves the empty string, and a null faDataType throws inside the
            // try, which also yields an empty string.
            if (faDataType.equalsIgnoreCase ("DATE")) {
               returnDataType = "DATE";
            } else if (faDataType.equalsIgnoreCase ("TIMESTAMP")) {
               returnDataType = "TIMESTAMP";
            }
         } else if (dataType==93) {
            returnDataType = "TIMESTAMP";
         } else if (dataType==2) {
            if (faDataType.equalsIgnoreCase ("CURRENCY")) {
               returnDataType = "CURRENCY";
            } else if (faDataType.equalsIgnoreCase ("BIGINT")) {
               returnDataType = "BIGINT";
            } else if (faDataType.equalsIgnoreCase ("SMALLINT")) {
               returnDataType = "SMALLINT";
            } else if (faDataType.equalsIgnoreCase ("INTEGER")) {
               returnDataType = "INTEGER";
            } else if (faDataType.equalsIgnoreCase ("DECIMAL")) {
               returnDataType = "DECIMAL";
            } else if (faDataType.equalsIgnoreCase ("BOOLEAN")) {
               returnDataType = "BOOLEAN";
            }
         } else if (dataType == 2005) {
            returnDataType = "VARCHAR";
         }
      } catch (Exception e) {
         returnDataType = "";
      }
      return returnDataType;
   }

   /**
    * Process the input ResultSet object for the column dataType and return value.
    * @param dataType The column dataType
    * @param rs The ResultSet object
    * @param colIndex column index
    * @return String The string value of the column
    * @exception Exception
    */
   public static String formatColumnValue (String dataType,ResultSet rs, int colIndex)
	   																  	throws Exception {
	    // The unquoted NULL is returned for unmatched types and for null dates, so the result can
	    // be placed directly in a SQL statement.
	    String retValue = "NULL";
	    SimpleDateFormat dateFormatter = null;
	   // Both branches build the same month-first pattern with a 24-hour clock. A new formatter is
	   // made on each call because SimpleDateFormat instances must not be shared between threads.
	   if (isSQLServer){
		   dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	   }
	   else{
		   dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	   }
       // The order of the tests matters. Any type containing INT or BIT (INTEGER, BIGINT,
       // SMALLINT, TINYINT) is read as an int before the CHAR and DATE/TIME tests run.
       if (dataType.toUpperCase().indexOf("INT") >=0 ||
            dataType.toUpperCase().indexOf("BIT") >=0) {
          // JDBC getInt returns 0 for SQL NULL, so a null number comes out as "0", not NULL.
          retValue = "" + rs.getInt(colIndex);
       } else if (dataType.equalsIgnoreCase("real") ||
            dataType.equalsIgnoreCase("double") ||
            dataType.equalsIgnoreCase("decimal") ||
            dataType.equalsIgnoreCase("numeric") ||
            dataType.equalsIgnoreCase("float")) {
          // Double concatenation can produce exponent form. For example, 12345678.0 becomes
          // "1.2345678E7", and a SQL NULL becomes "0.0".
          retValue = "" + rs.getDouble(colIndex);
       } else if (dataType.toUpperCase().indexOf("CHAR") >=0) {
          try {
             // A SQL NULL string makes trim() throw, which the catch turns into '' (an empty
             // literal) rather than NULL.
             String st = rs.getString(colIndex).trim();
             if (st != null) {
                retValue = "'" + replaceSingleQuote(st) + "'";
             }
          } catch (Exception e) {
             retValue = "''";
          }
       } else if (dataType.toUpperCase().indexOf("DATE") >= 0 ||
            dataType.toUpperCase().indexOf("TIME") >= 0) {
          try {
             // DATE columns are also read with getTimestamp, so the time of day is written too.
             java.util.Date dt = rs.getTimestamp(colIndex);
             if (dt != null) {
                retValue = "'" + dateFormatter.format(dt).trim() + "'";
             }
          } catch (Exception e) {
             // A read failure is logged and leaves the unquoted NULL.
             logger.log(Level.SEVERE, "ERROR loading value");
          }
       }
       return retValue;
    }

   /**
    * Process the input string value for the column dataType and return value.
    * @param dataType The column dataType
    * @param value The string value
    * @return String The formated string value of the column
    * @exception Exception
    */
	 public static String formatColumnValue (String dataType, String value) throws Exception {
		    String retValue = "NULL";
		    // This local variable shadows the static dialect flag. Both branches build the same
		    // pattern either way.
		    boolean isSQLServer = false;
		    SimpleDateFormat dateFormatter = null;
		   if (isSQLServer){
			   dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		   }
		   else{
			   dateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		   }
	       if (dataType.toUpperCase().indexOf("INT") >=0 ||
	            dataType.toUpperCase().indexOf("BIT") >=0) {
	          // Numeric values pass through as given. A null value concatenates to the text
	          // "null".
	          retValue = "" + value;
	       } else if (dataType.equalsIgnoreCase("real") ||
	            dataType.equalsIgnoreCase("double") ||
	            dataType.equalsIgnoreCase("decimal") ||
	            dataType.equalsIgnoreCase("numeric") ||
	            dataType.equalsIgnoreCase("float")) {
		          // Decimal text is also passed through as given, with no parsing or formatting.
		          retValue = "" + value;
	       } else if (dataType.toUpperCase().indexOf("CHAR") >=0) {
		          // Null input, or the word NULL in any case, stays the unquoted SQL NULL.
		          // Otherwise quotes are doubled, so it's becomes 'it''s'.
		          if (value != null && !value.equalsIgnoreCase("NULL")) {
		              retValue = "'" + replaceSingleQuote(value) + "'";
		           }
	       } else if (dataType.toUpperCase().indexOf("DATE") >= 0 ||
	            dataType.toUpperCase().indexOf("TIME") >= 0) {
	          try {
	             // DateFormat.getInstance parses in the default locale's short date and time
	             // style. Unparseable text is logged and the result stays NULL.
	             java.util.Date dt = DateFormat.getInstance().parse(value);
	             if (dt != null) {
	                retValue = "'" + dateFormatter.format(dt).trim() + "'";
	             }
	          } catch (Exception e) {
	             logger.log(Level.SEVERE, "ERROR loading value");
	          }
	       }
	       return retValue;
	    }

   /**
    * Search a String for single quote and replace them by two single quote, so that the String
    * could be used in an sql statement safely (as a part of the table column value). 
    * @param str The string to be searched
    * @return The new string with each single quote replace by two single quotes
    */
   public static String replaceSingleQuote (String str) {
      // A null input is returned as null. The regex "'" matches only a literal single quote.
      String resultStr = str;
      if (str != null) {
         resultStr = str.replaceAll ("'", "''");
      }
      return resultStr;
   }

   /**
    * Builds a dialect-specific XML extraction for a column list. For attr Color, SQL Server gets
    * "ATTR_DATA.query('Item/Color') AS Color" and other dialects get "extractValue(attr_data,
    * '/Item/Color')" with no alias.
    */
   public static String constructExtractValue (String attr) {
       String returnVal = "";
       if (isSQLServer){
    	   returnVal = "ATTR_DATA.query('Item/" + attr + "') AS "+attr;
       }
       else{
    	   returnVal = "extractValue(attr_data, '/Item/" + attr + "')";
       }
       return returnVal;
    }

   /**
    * Convert the passed in jdbc dataType to schema dataType.
    * @param dataType The jdbc data type
    * @return The schema-friendly dataType
    */
   public static String constructDataType (int dataType) {
      String dataTypeStr = "";
      // Types not listed fall back to VARCHAR. Code -102 is treated the same as TIMESTAMP.
      switch (dataType) {
         case java.sql.Types.BIT :
            dataTypeStr = "BIT";
            break;
         case java.sql.Types.TINYINT :
            dataTypeStr = "TINYINT";
           break;
        case java.sql.Types.BIGINT :
            dataTypeStr = "BIGINT";
            break;
	case java.sql.Types.LONGVARBINARY :
            dataTypeStr = "LONGVARBINARY";
            break;
        case java.sql.Types.VARBINARY :
            dataTypeStr = "VARBINARY";
            break;
        case java.sql.Types.BINARY :
            dataTypeStr = "BINARY";
            break;
        case java.sql.Types.LONGVARCHAR :
            dataTypeStr = "LONGVARCHAR";
            break;
        case java.sql.Types.CHAR :
            dataTypeStr = "CHAR";
            break;
        case java.sql.Types.NUMERIC :
            dataTypeStr = "NUMERIC";
            break;
        case java.sql.Types.DECIMAL :
            dataTypeStr = "DECIMAL";
            break;
        case java.sql.Types.INTEGER :
            dataTypeStr = "INTEGER";
            break;
        case java.sql.Types.SMALLINT :
            dataTypeStr = "SMALLINT";
            break;
        case java.sql.Types.FLOAT :
            dataTypeStr = "FLOAT";
            break;
        case java.sql.Types.REAL :
            dataTypeStr = "REAL";
            break;
        case java.sql.Types.DOUBLE :
            dataTypeStr = "DOUBLE";
            break;
        case java.sql.Types.BOOLEAN:
           dataTypeStr = "BOOLEAN";
           break;
        case java.sql.Types.DATE:
           dataTypeStr = "DATE";
           break;
        case java.sql.Types.TIME:
           dataTypeStr = "TIME";
           break;
        case java.sql.Types.TIMESTAMP:
        case -102:
	dataTypeStr = "TIMESTAMP";
	break;
        default :
           dataTypeStr = "VARCHAR";
           break;
      }
      return dataTypeStr;
   }

   /**
    * Helper method to parse search String for words and generate a SQL where clause
    * @param searchString The string to search on
    * @param searchMethod The search method, AND or OR
    * @param columnName The table column that the string will be searched on
    * @param propertySearch if true add in the search criteria for property name & value
    * @return A where clause built from the string
    */
   public static String parseSearchString(String searchString, String columnName, String searchMethod, boolean propertySearch) {
      StringBuffer result = new StringBuffer();
      // A null or empty method joins the words with OR.
      if (searchMethod == null || searchMethod.equals("")) {
         searchMethod = "OR";
      }
      // Words are split on space, tab, CR, LF and double quote, with the double quote also passed
      // as the second argument.
      Vector<String> searchWordList = StringUtils.parseWords(searchString, " \t\r\n\"", "\"", null);
      // Each word is uppercased and compared with UPPER(column), so matching ignores case.
      String dbColumn = "  UPPER(" + columnName + ") ";

      // Each word becomes one parenthesised group, and groups are joined by searchMethod. For
      // example, words RED and CAR with AND give "( ...RED... ) AND ( ...CAR... )".
      for(int i = 0; i < searchWordList.size(); i++) {
         result.append("( ");

         // Words are upper-cased here, and quotes are doubled only as each literal is written.
         StringBuffer str = new StringBuffer(searchWordList.elementAt(i).toString().toUpperCase());
         // A lone "*" counts as both leading and trailing, becomes "%", and matches every row.
         if ( (str.charAt(0) == '*' || str.charAt(0) == '%' ) &&
              (str.charAt(str.length()-1) == '*' || str.charAt(str.length()-1) == '%')) {

            // if the user entered "*xxx*" or "%xxx%"
            str.setCharAt(0, '%');
            str.setCharAt(str.length()-1, '%');
            // build the condition
            result.append("(" + dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "')");

         } else if ( str.charAt(0) != '*' && str.charAt(0) != '%' ) {
            // With no wildcard the word must match a whole space-delimited word. RED matches
            // "RED", "RED CAR", "DARK RED" and "A RED CAR", but not "REDDISH".
            if ( str.charAt(str.length()-1) != '*' && str.charAt(str.length()-1) != '%') {

               // if the user entered "xxx"
               result.append(" (");
               result.append(dbColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
               result.append(dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
               result.append(dbColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + "' OR ");
               result.append(dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
               result.append(") ");

            } else {

               // if the user entered "xxx*" or "xxx%"
               str.setCharAt(str.length()-1, '%');
               result.append(" (");
               // A trailing wildcard matches a word at the start of the value or after a space.
               // For example, RED* gives LIKE '% RED%' OR LIKE 'RED%'.
               result.append(dbColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + "' OR ");
               result.append(dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
               result.append(") ");
            }

         } else {
            // if the user entered "*xxx" or "%xxx"
            str.setCharAt(0, '%');
            result.append(" (");
            // A leading wildcard matches a word ending at a space or at the end of the value. For
            // example, *RED gives LIKE '%RED %' OR LIKE '%RED'.
            result.append(dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
            result.append(dbColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
            result.append(") ");
         }

         // By this point str already has its wildcards turned into '%'. Because the first and last
         // characters are unchanged as wildcards, the same branch is chosen again and the repeated
         // setCharAt calls change nothing. The clauses refer to aliases cd and csdp, so the
         // enclosing query must alias a table as cd with a codeSetDetailId column.
         if (propertySearch) {
            String propertyValueColumn = " UPPER( csdp.propertyValue ) "; 
            if ( (str.charAt(0) == '*' || str.charAt(0) == '%' ) &&
                    (str.charAt(str.length()-1) == '*' || str.charAt(str.length()-1) == '%')) {
                  // if the user entered "*xxx*" or "%xxx%"
                  str.setCharAt(0, '%');
                  str.setCharAt(str.length()-1, '%');
                  // build the condition
                  result.append(" OR cd.codeSetDetailId in ( select csdp.objectId from ");
                  result.append(" BpropertyValue csdp where csdp.objectType = 'BcodeSetDetail' AND (");
                  result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "'))");

               } else if ( str.charAt(0) != '*' && str.charAt(0) != '%' ) {
                  if ( str.charAt(str.length()-1) != '*' && str.charAt(str.length()-1) != '%') {

                     // if the user entered "xxx"
                     result.append(" OR (");
                     result.append(" cd.codeSetDetailId in ( select csdp.objectId from ");
                     result.append(" BpropertyValue csdp where csdp.objectType = 'BcodeSetDetail' AND (");
                     result.append(propertyValueColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
                     result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
                     result.append(propertyValueColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + "' OR ");
                     result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
                     result.append(") ) )");

                  } else {

                     // if the user entered "xxx*" or "xxx%"
                     str.setCharAt(str.length()-1, '%');
                     result.append(" OR (");
                     result.append(" cd.codeSetDetailId in ( select csdp.objectId from ");
                     result.append(" BpropertyValue csdp where csdp.objectType = 'BcodeSetDetail' AND (");
                     result.append(propertyValueColumn + " LIKE '% " + StringUtils.replace(str.toString(),"'","''") + "' OR ");
                     result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
                     result.append(") ) )");
                  }

               } else {
                  // if the user entered "*xxx" or "%xxx"
                  str.setCharAt(0, '%');
                  result.append(" OR (");
                  result.append(" cd.codeSetDetailId in ( select csdp.objectId from ");
                  result.append(" BpropertyValue csdp where csdp.objectType = 'BcodeSetDetail' AND (");
                  result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + " %' OR ");
                  result.append(propertyValueColumn + " LIKE '" + StringUtils.replace(str.toString(),"'","''") + "' ");
                  result.append(") ) )");
               }
         } 
         // Closes the "( " opened for this word, so each word stays one self-contained group.
         result.append(")");
         // The method keyword goes only between groups, never after the last one.
         if (i != searchWordList.size() -1) {
            result.append(" ");
            result.append(searchMethod);
            result.append(" ");
         }
      }
      return result.toString();
   }

   /**
    * The criterion is attribute = objName. The query runs without privilege checks, so the test
    * sees every row.
    */
   public static boolean objectExists(BaseValueObject vo, String attribute, String objName, Bsession bsession, Session session)
         throws Exception {
       boolean retValue = false;
       ArrayList<SearchCriteria>       searchCriteria = new ArrayList<SearchCriteria>();
       SearchCriteria       mySearchCriteria1 = new SearchCriteria(attribute, "=", objName);
       searchCriteria.add(mySearchCriteria1);
       ArrayList<SortCriteria>              sortCriteria = new ArrayList<SortCriteria>();
       // Matches on attribute = objName only, with no sort order.
       List<?> objList = DataAccessHelper.executeQuery(bsession, session, vo, searchCriteria,sortCriteria, false, false);
       if (objList.size() != 0 ) {
          retValue = true;
          // Only the first match is evicted from the Hibernate session, so the check does not
          // leave that loaded object attached to the session.
          session.evict(objList.get(0));
       }
       return retValue;
    }

   public static boolean doCheckObjectDuplicateName(String curName, 
           Long curId, BaseValueObject vo, SearchCriteria parentSearchCri,
           Bsession bsession, StringBuffer errorMsg) throws Exception {
	   // Checks against the "name" column.
	   return doCheckObjectDuplicateName(curName, "name", curId, vo, parentSearchCri, bsession, errorMsg);
   }

   /**
    * Returns the language extensions whose translation is non-empty. A null or empty map gives an
    * empty list.
    */
   private static ArrayList<String> getListOfLanguagesContainingValues (HashMap<String, String> langTranslations) throws Exception {
       ArrayList<String> languagesToCheck = new ArrayList<String>();
       if (langTranslations != null && langTranslations.size() > 0) {
           Iterator<String> extIter = langTranslations.keySet().iterator();
           while (extIter.hasNext()) {
              String ext = extIter.next();
              String translation = langTranslations.get(ext);
              if (translation != null && translation.length() > 0) {
                    languagesToCheck.add(ext);
              }
           }
        } 
       return languagesToCheck;
   }

   /**
    * Determine if the name of the input object, or one of its translations, is a duplicate.
    * The name of the value object is checked in the default language first, then each
    * non-empty translation of the column is checked until a duplicate is found.
    * @param curName The string name of the object to do the name duplicate check
    * @param colName The column to check against
    * @param curId The id of the object, null or negative if it is not an existing object
    * @param vo The ValueObject of the object being checked.
    * @param parentSearchCri Optional criteria restricting the check to the parent
    * @param bsession The session object used for the database connection
    * @param errorMsg Receives the language and name of the duplicate found
    * @return true if the name is duplicated, false otherwise
    * @exception Exception
    */
   public static boolean doCheckObjectDuplicateName(String curName, String colName, Long curId, 
           BaseValueObject vo, SearchCriteria parentSearchCri, Bsession bsession, StringBuffer errorMsg)
           throws Exception {
       boolean duplicate = false;
       // check default name
       Blanguage defaultLanguage = env.getDefLanguageObj();
       String langExt = "";
       if (defaultLanguage != null) {
           langExt = defaultLanguage.getExtension();
       }
       else {
           logger.severe (" defaultLanguage is null! ");
       }
       // check name in the default language
       duplicate = doCheckObjectDuplicateName(vo.getName(), colName, curId, vo, parentSearchCri , langExt, bsession);
       if (duplicate) {
           // The message accumulates entries like ". [DEFAULT-ext]: value" for the default
           // language and ". [ext]: value" for other languages.
           errorMsg.append (". [DEFAULT-" + langExt + "]: " + vo.getName());
       }
       // check name for each language that has a translation (if any):
       HashMap<String, HashMap<String, String>> langTranslations = vo.getAllLangTranslations(false);
       if (langTranslations != null) {
            // Translations are keyed first by column name and then by language extension.
            HashMap<String, String> langNameTranslations = langTranslations.get(colName);
            // If !duplicate >> check each translation to see if there isn't a duplicate
            ArrayList<String> languagesToCheck = getListOfLanguagesContainingValues (langNameTranslations);
            Iterator<String> iter = languagesToCheck.iterator();
            // if there is a duplicate name, we break out of this while loop
            while (!duplicate && iter.hasNext()) {
               langExt = iter.next();
               // The default extension is skipped, because it was checked above against
               // vo.getName().
               if(!langExt.equalsIgnoreCase(defaultLanguage.getExtension())) {
                   String translation = langNameTranslations.get(langExt);
                   duplicate = doCheckObjectDuplicateName(translation, colName, curId, vo, parentSearchCri, langExt, bsession);
                   if (duplicate) {
                       errorMsg.append (". [" + langExt + "]: " + translation);
                   }
               }
            }
        }
        return duplicate;
   }

   private static boolean isDefaultLanguage (String ext, Blanguage defaultLang) {
       boolean retValue = false;
       if (ext.equalsIgnoreCase(defaultLang.getExtension())) {
           retValue = true;
       }
       return retValue;
   }

   public static boolean doCheckObjectDuplicateName(String curName, String colName, Long curId,
           BaseValueObject vo, SearchCriteria parentSearchCri, String langExt, Bsession bsession) throws Exception {
       // Only primary keys are selected. The outcome depends on how many rows come back and
       // whether one of them is curId.
       StringBuffer sqlBuf = new StringBuffer(" select " + vo.getSQLPrimaryKeyName());
       String whereClause = "";
       Blanguage defaultLanguage = env.getDefLanguageObj();
       boolean isDefaultLanguage = isDefaultLanguage(langExt, defaultLanguage);
       PreparedStatement st  = null;
       ResultSet         rs = null;
       CustomDbConnection customConnection = null;
       String entityName = vo.getSQLEntityName(vo.getEntityName());
       
      // Other languages build their clause through the language helper, with a name criterion and
      // the optional parent criterion. The default language compares colName directly.
      if (!isDefaultLanguage) {
         ArrayList<SearchCriteria>  searchCriteria = new ArrayList<SearchCriteria>();
         // For other languages the criterion key is always "name", whatever colName is.
         SearchCriteria  mySearchCriteria1 = new SearchCriteria("name", "=", curName);
         searchCriteria.add(mySearchCriteria1);
         if (parentSearchCri != null) {
            searchCriteria.add(parentSearchCri);
         }
         whereClause = constructLanguageSQLWhereClause(searchCriteria, parentSearchCri, langExt);
      } else {
         whereClause = colName + " = ? ";
         if (parentSearchCri != null) {
             String parentColName = getSQLEntityName(parentSearchCri.getKey());
             whereClause += " and " + parentColName + parentSearchCri.getOperator();
             // The " IS NULL" operator, including its leading space, takes no bound parameter.
             if (!parentSearchCri.getOperator().equalsIgnoreCase(" IS NULL")) {
                whereClause += "?";
            }
         }
      }
      sqlBuf.append(" FROM " + entityName + " WHERE " + whereClause);
      
      ArrayList<Long> idList = new ArrayList<Long>();
      String sql = sqlBuf.toString();
      // The SQL is logged with its placeholders, not the bound values.
      logger.info("sql: " + sql.toString());
      try {
         // Get a database connection
         customConnection = new CustomDbConnection();                          
         Connection conn = customConnection.getConnection();
         st = conn.prepareStatement(sql);
         // Parameters are bound in a fixed order: curName first, then the parent value. A String
         // parent value is bound as text; otherwise a Long is bound unless the operator is IS
         // NULL.
         int colNum = 1;         
         st.setString(colNum++, curName);
         if (parentSearchCri != null) {
            if (parentSearchCri.getValue() instanceof String) {
               st.setString (colNum++, (String)parentSearchCri.getValue());
            } else if (!parentSearchCri.getOperator().equalsIgnoreCase(" IS NULL")){
               st.setLong(colNum++,(Long)parentSearchCri.getValue());
            }
         }
         rs = st.executeQuery();
         while (rs.next()) {
            idList.add(Long.valueOf(rs.getLong (1)));
         }
         // Closing a second time in finally has no effect on an already closed JDBC object. The
         // finally block only matters when an exception skips these lines.
         rs.close();
         st.close();
      } catch (Exception e) {
         throw e;
      } finally {
         try{
            if (rs != null) rs.close();
         } catch (Exception e){}
         try{
            if (st != null) st.close();
         } catch (Exception e){}
         try{
            if (customConnection != null) customConnection.closeIfLocal();
         } catch (Exception e){}
      }

      int duplicateListSize = 0;
      if (idList != null)
         duplicateListSize = idList.size();
      // The rules are: no rows means no duplicate, and more than one row always means a duplicate.
      // Exactly one row is a duplicate unless it is the object itself. For example, with curId 42,
      // a single row 42 gives false and a single row 7 gives true.
      if (duplicateListSize <= 0 ) { 
         // couple of cases to return false
         // 1. no duplicate
         return false;
      } else if (duplicateListSize > 1) {
         // 2. more than duplicate so return true
         return true;
      } else if (curId != null && curId >= 0) {
         // exactly one record, so check the current record ID was in the list
         // found duplicate, then is this the duplicate? if so, duplicate's ok
         Long id = null;
         boolean found = false;
         if (idList != null && idList.size()==1) {
            Iterator<?> iter = idList.iterator();
            while (iter.hasNext()) {
                id = (Long)iter.next();
                if (id.longValue() == curId.longValue()) {
                    found = true;
                }
            }
            if( found ) {
                return false;       /* not really a duplicate */
            } else { return true; }
         } else {                   /* size zero  or more than one*/
                return false;
         }     
      } else {
         /* must not be an existing object, and dupe found so fail */
         return true;
      }
   }

   public static BaseValueObject locateObject(BaseValueObject vo, String uuidValue, Bsession bsession, Session session) throws Exception {
       return locateObject (vo, null, uuidValue, bsession, session);
   }

	/**
	 * locateObject - locate an object by searching using attribute/values in refers to or by UUID
	 * 
	 * @param vo
	 * @param searchMap
	 * @param uuidValue
	 * @param bsession
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public static BaseValueObject locateObject(BaseValueObject vo, HashMap<String, CustomValueObject> searchMap, String uuidValue, Bsession bsession,
			Session session) throws Exception
	{
		BaseValueObject   			retValue = null;
		ArrayList<SearchCriteria>  	searchCriteria = null;
		ArrayList<SortCriteria>    	sortCriteria = new ArrayList<SortCriteria>();
		SearchCriteria  			searchCriterion = null;
		String equalOperator = "=";

		// A blank value or the literal text "null" counts as having no UUID, and the attribute
		// search is used instead.
		if (uuidValue != null && uuidValue.trim().length() > 0 && !uuidValue.equalsIgnoreCase("null")) {
			searchCriteria = new ArrayList<SearchCriteria>();
			searchCriterion = new SearchCriteria("uuid",equalOperator,uuidValue);
			searchCriteria.add(searchCriterion);
			// UUID lookup without privilege checks. The first matching row is returned.
			List<?> objList = executeQuery(bsession, session, vo, searchCriteria, sortCriteria, false);
			if (objList.size() != 0) {
				retValue = (BaseValueObject) (objList.get(0));
			}
		}
		// Reached only when there was no UUID or it matched nothing. Every value in searchMap must
		// be non-null, or getDataType throws.
		if (retValue == null && searchMap != null && searchMap.size() > 0) {
			Iterator<String>             iter = searchMap.keySet().iterator();
			String 						key;
			searchCriteria = new ArrayList<SearchCriteria>();
			while (iter.hasNext()) {
				key = iter.next();
				CustomValueObject cvo = searchMap.get(key);
				// INTEGER attributes are compared through their long value, so the bound parameter
				// has a numeric type rather than a string.
				if ("INTEGER".equals(cvo.getDataType())) {
					searchCriterion = new SearchCriteria(key,equalOperator,cvo.getLongValue());
				}
				else {
					searchCriterion = new SearchCriteria(key,equalOperator,cvo.getValue());
				}
				searchCriteria.add(searchCriterion);
			}
			List<?> objList = executeQuery(bsession, session, vo, searchCriteria, sortCriteria, false);
			// With no sort criteria the row order is unspecified, so when several objects match,
			// which one is returned is not fixed.
			if (objList.size() != 0) {
				retValue = (BaseValueObject) (objList.get(0));
			}
			return retValue;
		}
		return retValue;
	}	

	/**
	 * objectExists - check for the existence of a BaseValueObject in the EPIM database when not using a primary key for the check
	 * 
	 * @param vo
	 * @param attribute
	 * @param objName
	 * @param idAttribute
	 * @param id
	 * @param bsession
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public static boolean objectExists(BaseValueObject vo, String attribute, String objName, String idAttribute, Long id, 
			Bsession bsession, Session session) throws Exception
	{
		// Matches only when both the name and the id attribute are equal to the given values.
		boolean retValue = false;

		ArrayList<SearchCriteria>  	searchCriteria = new ArrayList<SearchCriteria>();
		SearchCriteria searchCriterion = new SearchCriteria(attribute,"=",objName);
		searchCriteria.add(searchCriterion);
		SearchCriteria idCriterion = new SearchCriteria(idAttribute,"=",id);
		searchCriteria.add(idCriterion);
		ArrayList<SortCriteria>    	sortCriteria = new ArrayList<SortCriteria>();
		List<?> objList = executeQuery(bsession, session, vo, searchCriteria, sortCriteria, false, false);
		if (objList.size() != 0)
		{
			retValue = true;
			// Evicting the probe result keeps this check from leaving a managed copy in the
			// session. That copy could clash if the caller later saves or updates another instance
			// with the same identifier.
			session.evict(objList.get(0));
		}
		return retValue;
	}

	/**
	 * objectExists - check for the existence of a BaseValueObject in the EPIM database when using a primary key for the check
	 * 
	 * @param vo
	 * @param attribute
	 * @param objId
	 * @param bsession
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public static boolean objectExists(BaseValueObject vo, String attribute, Long objId, Bsession bsession,
			Session session) throws Exception
	{
		// Same probe as the name/id overload, matching on one key value. The first match is
		// evicted from the session.
		boolean retValue = false;

		ArrayList<SearchCriteria>  	searchCriteria = new ArrayList<SearchCriteria>();
		SearchCriteria searchCriterion = new SearchCriteria(attribute,"=",objId);
		searchCriteria.add(searchCriterion);
		ArrayList<SortCriteria>    	sortCriteria = new ArrayList<SortCriteria>();
		List<?> objList = executeQuery(bsession, session, vo, searchCriteria, sortCriteria, false, false);
		if (objList.size() != 0)
		{
			retValue = true;
			session.evict(objList.get(0));
		}
		return retValue;
	}

	/**
	 * executeQueryWithSelect - execute a query where a select string as well as criteria, and sort criteria have been passed in
	 * 
	 * @param bsession
	 * @param session
	 * @param vo
	 * @param selectSqlStrBuf
	 * @param searchCriteria
	 * @param sortCriteria
	 * @return
	 * @throws Exception
	 */
	public static List executeQueryWithSelect(Bsession bsession, Session session,BaseValueObject vo, StringBuffer selectSqlStrBuf,
			ArrayList<SearchCriteria> searchCriteria, ArrayList<SortCriteria> sortCriteria) throws Exception
	{
		// The select text is copied, so the caller's buffer is never changed.
		StringBuffer sql = new StringBuffer(selectSqlStrBuf.toString());

		sql.append(" from " + vo.getEntityName() + " as obj ");

		HashMap<String,ArrayList<SearchCriteria>> filterGroups = appendCriteriaWhereClause( searchCriteria, sql );

		// AND is used only when criteria were appended. This assumes appendCriteriaWhereClause
		// opens a WHERE clause exactly when the list is non-empty.
		if (usePrivilegesSQL(bsession,vo) && searchCriteria != null && searchCriteria.size() > 0) {
			sql.append(" AND " + getSQLPrivilegeClause(vo.getEntityName(),vo.getPrimaryKeyName()));
		}
		else if (usePrivilegesSQL(bsession,vo)) {
			sql.append(" WHERE " + getSQLPrivilegeClause(vo.getEntityName(),vo.getPrimaryKeyName()));
		}
		// ORDER BY must come after both the criteria and the privilege clause.
		buildOrderBy( sortCriteria, sql, vo );
		Query query = session.createQuery(sql.toString());
		// bsession must be non-null here, and its user is bound into the privilege clause.
		Buser user = bsession.getBuser();
		// Parameters can only be bound once the query has been created from the final HQL text.
		replaceCriteriaWhereParameters( bsession, filterGroups, query, user, vo );

		return query.list();
	}

	/**
	 * getSequenceSelectString - get dbms specific software string to use for selecting the next value from a sequence
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getSequenceSelectString() throws Exception
	{
		String 		selectStr = "";
		
		String serverDialect = env.getConfig("epim.connection.dialect");
		// Unlike the static flags, this accepts a match at position 0. Every dialect other than
		// Oracle, PostgreSQL included, gets an empty string.
		if (serverDialect.indexOf("SQLServer") >= 0) {
			selectStr = "";
		}
		else if (serverDialect.indexOf("Oracle") >= 0) {
			selectStr = "hibernate_sequence.nextval";
		}
		return selectStr;
	}

	/**
	 * getConvertToNumber - get dbms specific software string to use for converting a varchar column to a number for sorting
	 * 
	 * @param colName
	 * @return
	 * @throws Exception
	 */
	public static String getConvertToNumber(String colName) throws Exception
	{
		// For example, column c becomes "CONVERT(numeric, c)" on SQL Server and "to_number(c)"
		// elsewhere.
		String result = "";
		if (isSQLServer) {
			result = "CONVERT(numeric, " + colName + ")";
		}
		else {
			result = "to_number(" + colName + ")";
		}
		return result;
	}

	/**
	 * useLower - used to determine if a column needs to be surrounded by the dbms specific toLower function
	 * 
	 * @param colName
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private static boolean useLower(String colName, BaseValueObject vo) throws Exception
	{
		boolean 	returnValue = false;
		
		// Setter names are compared ignoring case, so colName "partName" matches setPartName.
		Method[] methods = vo.getClass().getMethods();

		for (int i = 0; i < methods.length; i++)
		{
			Method method = methods[i];
			String methodName = method.getName();

			// Only methods returning void with a name of "set" + colName are considered.
			if (method.getReturnType() == void.class &&
				methodName.equalsIgnoreCase("set" + colName))
			{
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == 1)
				{
					Class parameterType = parameterTypes[0];
					if (parameterType.equals(String.class))
					{
						returnValue = true;
					}
					// the first single-argument setter decides
					return returnValue;
				}
			}
		}
		return returnValue;
	}

	/**
	 * getLowerString - get dbms specific software string to use for converting a string to lower case
	 * 
	 * @param value
	 * @return
	 */
	public static String getLowerString(String value)
	{
		// Both branches give the same text. For example, "obj.name" becomes "lower(obj.name)".
		String 		selectStr = "";
		
		if (isSQLServer) {
			selectStr ="lower(" + value + ")";
		}
		else {
			selectStr = "lower(" + value + ")";
		}
		return selectStr;
	}

	/**
	 * getCurrentDateString - get dbms specific software string which gets the current date from the database
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getCurrentDateString() throws Exception
	{
		String 		selectStr = "";
		
		// Every dialect other than SQL Server gets now(), Oracle included.
		if (isSQLServer) {
			selectStr = "getDate()";
		}
		else {
			selectStr = "now()";
		}
		return selectStr;
	}

	/**
	 * getTableNameSelectString - get dbms specific software string to use for building a select to get the EPIM tables in the database
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getTableNameSelectString() throws Exception
	{
		String 		selectStr = "";
		
		if (isSQLServer) {
			// Each fragment is meant to follow "select" and be followed by the caller's name
			// predicate. The Oracle fragment has no trailing space, so appended text must start
			// with one.
			selectStr = "name FROM sysobjects WHERE type = 'U' and name ";
		}
		else if (isPostgreSQL) {
			selectStr = "table_name from information_schema.tables where table_name ";
		}
		else {
			selectStr = "table_name from all_tables where table_name";
		}
		return selectStr;
	}

	/**
	 * getMaxQueryLength - get the maximum length for a query on the dbms being used
	 * 
	 * @return
	 * @throws Exception
	 */
	public static int getMaxQueryLength() throws Exception
	{
		int 		queryLen = 0;
		
		if (isSQLServer) {
			// Limits in characters: 32000 on SQL Server, 64000 otherwise.
			queryLen = 32000; 
		}
		else {
			queryLen = 64000;
		}
		return queryLen;
	}

	/**
	 * getMaxVarcharLength - get the maximum length for a varchar column on the dbms being used by the software
	 * 
	 * @return
	 * @throws Exception
	 */
	public static int getMaxVarcharLength() throws Exception
	{
		int maxCharSize = 0;

		if (isSQLServer) {
			// The property must hold a plain integer. A missing or non-numeric value throws
			// NumberFormatException.
			maxCharSize = new Integer(env.getConfigProperty("plt.charSize.mssql.max")).intValue();
		}
		else {
			// PostgreSQL also reads the ora property here.
			maxCharSize = new Integer(env.getConfigProperty("plt.charSize.ora.max")).intValue();
		}

		return maxCharSize;
	}

	/**
	 * getDateSQL - get dbms specific software string for getting the current date on the dbms
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getDateSQL() throws Exception
	{
		// Unlike getCurrentDateString, Oracle gets sysdate here.
		String dateSQL = "";
		if (isSQLServer) {
			dateSQL = "getdate()";
		}
		else if (isPostgreSQL) {
			dateSQL = "now()";
		}		
		else {
			dateSQL = "sysdate";
		}
		return dateSQL;
	}

	/**
	 * getTableIdentitySQL - get the dbms predicate needed to get identities on the primary key for a table
	 * 
	 * @return
	 */
	public static String getTableIdentitySQL() {
		String retVal = "";
		if (isSQLServer) {
			// Oracle gets an empty string, because its keys come from hibernate_sequence (see
			// getNextSequenceNumber).
			retVal = " IDENTITY(1,1) ";
		}		
		else if (isPostgreSQL) {
			retVal = " generated by default as identity ";
		}				
		return retVal;
	}

	/**
	 * getLikeSQL - get the dbms predicate needed to do a case insensitive like operation
	 * 
	 * @return
	 */
	public static String getLikeSQL() {
		// Oracle gets an empty string here, so callers on that dialect need their own operator.
		String retVal = "";
		if (isSQLServer) {
			retVal = " LIKE ";
		}
		else if (isPostgreSQL) {
			retVal = " ilike ";
		}				
		return retVal;
	}

	/**
	 * getVarcharMaxSQL - get a reference for max size varchar
	 * 
	 * @return
	 */
	public static String getVarcharMaxSQL() {
		// Oracle gets an empty string.
		String retVal = "";
		if (isSQLServer) {
			retVal = " NVARCHAR(MAX) ";
		}
		else if (isPostgreSQL) {
			retVal = " varchar ";
		}		
		return retVal;
	}

	/**
	 * getDateWhereClause - get dbms specific expression converting a date string for use in a where clause
	 * 
	 * @param keyValue
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public static String getDateWhereClause(String keyValue, String format) throws Exception {
		String dateSQL = "";

		// escape single quotes so the values stay inside their string literals
		String safeValue = keyValue == null ? null : keyValue.replace("'", "''");
		String formatValue = format == null ? null : format.replace("'", "''");
		// The dialect is read again on each call, using the same "after the first character" test
		// as the static flag.
		String serverDialect = env.getConfig("epim.connection.dialect").trim();
		if (serverDialect.indexOf("SQLServer") > 0) {
			dateSQL = "cast('" + safeValue + "' as datetime) ";
		}
		else {
			// For example, value v and format f give "to_date('v', 'f')". SQL Server ignores the
			// format and casts the value.
			dateSQL = "to_date('" + safeValue + "', '" + formatValue + "')";
		}
		return dateSQL;		
	}

	/**
	 * getLikeSQL - get the like operator, ILIKE on PostgreSQL unless the POSTGRES_USE_ILIKE server property disables it
	 * 
	 * @param bsession
	 * @return
	 * @throws Exception
	 */
	public static String getLikeSQL(Bsession bsession) throws Exception {
		String likeSQL = " LIKE ";
		if (isPostgreSQL) {
			// ILIKE stays on when the server property is absent.
			boolean useIlike = true;
			// Unlike the criteria helpers, a facade exception here propagates to the caller.
			BserverProperty ilikeProperty = adminFacade.getServerProperty("POSTGRES_USE_ILIKE", bsession);
			if (ilikeProperty != null) {
				String propValue = ilikeProperty.getPropertyValue();
				try {
					// Boolean parsing never throws. Only "true", in any case, keeps ILIKE on; any
					// other value, null included, turns it off.
					useIlike = new Boolean(propValue).booleanValue();
				}
				catch (Exception ignore) {
				}
			}
			if (useIlike) {
				likeSQL = " ILIKE ";
			}
		}
		
		return likeSQL;
	}

	/**
	 * Decides on POSTGRES_USE_ILIKE exactly as getLikeSQL(Bsession) does; the two must stay in
	 * step. Always false on SQL Server and Oracle.
	 */
	public static boolean useILikeSQL(Bsession bsession) throws Exception {
		boolean retVal = false;
		if (isPostgreSQL) {
			boolean useIlike = true;
			BserverProperty ilikeProperty = adminFacade.getServerProperty("POSTGRES_USE_ILIKE", bsession);
			if (ilikeProperty != null) {
				String propValue = ilikeProperty.getPropertyValue();
				try {
					useIlike = new Boolean(propValue).booleanValue();
				}
				catch (Exception ignore) {}
			}
			if (useIlike) {
				retVal = true;
			}
		}
		
		return retVal;
	}

	/**
	 * getDatetimeType - get the dbms specific column type for a date/time value
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getDatetimeType() throws Exception
	{
		// SQL Server uses DATETIME for both date and timestamp columns, so getTimestampType
		// returns the same name there.
		String dataType = "";
		if (isSQLServer)
		{
			dataType = "DATETIME";
		}
		else
		{
			dataType = "DATE";
		}
		return dataType;
	}

	/**
	 * getTimestampType - get the dbms specific column type for a timestamp value
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getTimestampType() throws Exception
	{
		String dataType = "";
		if (isSQLServer)
		{
			dataType = "DATETIME";
		}
		else
		{
			dataType = "TIMESTAMP";
		}
		return dataType;
	}

	/**
	 * getMaxDatestringLength - get the maximum length of a date string
	 * 
	 * @return
	 * @throws Exception
	 */
	public static int getMaxDatestringLength() throws Exception
	{
		// A fixed 50 characters on every dialect.
		return 50;
	}

	/**
	 * getViewNameSelectString - get dbms specific software string to use for building a select to get the EPIM views in the database
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getViewNameSelectString() throws Exception
	{
		// SQL Server gets an empty fragment. PostgreSQL shares the Oracle all_views fragment.
		String selectStr = "";
		if (isSQLServer) {
			selectStr = "";
		}
		else {
			selectStr = "view_name from all_views where view_name";
		}
		return selectStr;
	}

	/**
	 * addBracketsOrQuotes - put dbms specific brackets or quotes around a column name in a create view ddl
	 * 
	 * @param input
	 * @return
	 * @throws Exception
	 */
	public static String addBracketsOrQuotes(String input) throws Exception
	{
		String retStr = input;
		if (isSQLServer) {
			// For example, col becomes [col] on SQL Server and "col" on PostgreSQL. Quoted
			// PostgreSQL names keep their exact case. Oracle names are left unquoted.
			retStr = "[" + input + "]";
		}
		else if (isPostgreSQL) {
			retStr = "\"" + input + "\"";
		}

		return retStr;
	}

	/**
	 * getNextSequenceNumber - get the next value of hibernate_sequence (Oracle only, 0 otherwise)
	 * 
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	public static long getNextSequenceNumber(Connection conn) throws Exception {
		long seqNum = 0;
		PreparedStatement statement = null;
		
		String sql = "";
		// Only Oracle reads the sequence. SQL Server and PostgreSQL always get 0, so callers must
		// not treat 0 as a real key there. The connection stays open and belongs to the caller.
		if (!isSQLServer && !isPostgreSQL) {
			sql = "select hibernate_sequence.nextval from dual";
			
			statement = conn.prepareStatement(sql);	
			ResultSet resultSet = statement.executeQuery();            
			resultSet.next();
			seqNum = resultSet.getLong(1);
			resultSet.close();
			statement.close();
		}
		
		return seqNum;
	}

	/**
	 * readFromClob - read from an oracle clob
	 * 
	 * @param clob 	- clob to read
	 * @param out	- writer to write to
	 * @return - length read
	 */
	public static long readFromClob(Clob clob, Writer out) throws SQLException, IOException {
		long read = 0;
		
		// A null or empty CLOB returns 0 and leaves the writer untouched.
		if ((clob == null) || (clob.length() <= 0)) {
			return read;
		}
		
		BufferedReader in = new BufferedReader(clob.getCharacterStream());
		int length = -1;
		
		// Copies in chunks of 32 * 1024 = 32768 characters. The reader is closed here, but the
		// writer stays open for the caller.
		int bufferSize = 32 * 1024;
		char[] buf = new char[bufferSize];
		while((length = in.read (buf,0,bufferSize)) != -1) {
			out.write(buf,0,length);
			read += length;
		}

		in.close();
		return read;
	}

	/**
	 * getMaxTableColumns - get the maximum table columns supported for a version of the database
	 * 
	 * @return
	 */
	public static int getMaxTableColumns() {
		// Column limits: 255 table and 1025 view columns on SQL Server, 1000 of each otherwise.
		if (isSQLServer) {
			return 255;
		}
		return 1000;
	}

	/**
	 * getMaxViewColumns - get the maximum view columns supported for a version of the database
	 * 
	 * @return
	 */
	public static int getMaxViewColumns() {
		if (isSQLServer) {
			return 1025;
		}
		return 1000;
	}

	public static boolean isSQLServer() {
		// Returns the value set by the static block at the end of the class.
		return isSQLServer;
	}

	public static boolean isPostgreSQL() {
		return isPostgreSQL;
	}

	public static Session getDBSession(SessionFactory sessionFactory) throws Exception {
		Session localSession = null;

		SessionFactory myFactory = sessionFactory;
		// The static factory is only a fallback. If both are null, no session is opened.
		if (myFactory == null) {
			logger.log(Level.SEVERE, "Factory passed in is null.");
			myFactory = factory;
			if (myFactory == null) {
				logger.log(Level.SEVERE, "Local Factory is null.");
				throw new Exception("Factory is null.");
			}
		}

		// Built with only a logger, so the retry count and interval are DBRetryInfo's own
		// defaults.
		DBRetryInfo retry = new DBRetryInfo(logger);

		// Each pass clears the retry state and tries again. An attempt that wants a retry returns
		// null and the loop sleeps. The loop stops once DBRetryInfo reports the last retry.
		do {
			retry.clear();
			localSession = getDBSessionRetry(myFactory, retry);
			if (!retry.isLastRetry()) {
				logger.info("Unable to connect, retry getDBSession");
				Thread.sleep(retry.getInterval());
			}
		} while (!retry.isLastRetry());
		
		return localSession;		
	}

	private static Session getDBSessionRetry(SessionFactory sessionFactory, DBRetryInfo retry) throws Exception
	{
		Session localSession = null;		
		
		try {
			
			localSession = sessionFactory.openSession();
			if (isSQLServer) {
				// Read uncommitted on SQL Server lets reads proceed past rows locked by other
				// transactions, at the price of seeing uncommitted data.
				getHibernateSessionConnection(localSession).setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.severe((Throwable)e);
			
			if (localSession != null)
			{
				try
				{
					// A session opened before the failure is closed so a retry does not leak it.
					localSession.close();
				}
				catch (Exception ee)
				{
				}
			}
			// A retry is signalled by returning null. Any other failure is rethrown to
			// getDBSession.
			if (retry.isRetryNeeded(e, "getDBSessionRetry") == true) {
				return null;
			}
			
			logger.fine("ERROR: getDBSessionRetry: exception: " + e.getMessage());
			throw e;

		}
		
		return localSession;
	}

	public static Connection getHibernateSessionConnection(Session session)
	{
		Connection		connection = null;
		SessionImpl		impl;
		
		// The session must be a SessionImpl, or this cast throws before any retry.
		impl = (SessionImpl)session;

		try
		{
			DBRetryInfo retry = new DBRetryInfo(logger, 11);
			
			do {
				retry.clear();
				connection = getHibernateSessionConnectionRetry(session, retry);
				if (!retry.isLastRetry()) {
					logger.info("Unable to connect, retry getDBSession");
					Thread.sleep(retry.getInterval());
				}
			} while (!retry.isLastRetry());
		}
		catch (Exception ee)
		{
			// Failures are only logged here, so callers must expect a null connection.
			ee.printStackTrace();
			logger.info("Final Unable to connect getHibernateSessionConnection");
		}
		
		return connection;
	}

	private static Connection getHibernateSessionConnectionRetry(Session session, DBRetryInfo retry) throws Exception
	{
		Connection		connection = null;
		
		SessionImpl sessionImpl = (SessionImpl) session;
		
		try
		{
			// Reads the JDBC connection through Hibernate's internal SessionImpl, not a public
			// API.
			connection = sessionImpl.connection();		
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.severe((Throwable)e);

			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception ee)
				{
				}
			}
			
			if (retry.isRetryNeeded(e, "getHibernateSessionConnectionRetry") == true) {
				return null;
			}			
			
			logger.fine("ERROR: getHibernateSessionConnectionRetry: exception: " + e.getMessage());
			throw e;				
		}

		return connection;
	}

	/**
	 * Opens a session on the first call in a thread, from DataAccessManager's factory. Later calls
	 * return the same session.
	 */
	public static Session openSession() throws Exception {
		Session s = tls.get();
		if (s == null) {
			s = DataAccessManager.getFactory().openSession();
			tls.set(s);
		}
		return s;
	}

	public static Session getCurrentSession() throws Exception {
		Session session = tls.get();
		
		// Returns null if this thread has not opened a session. A closed or disconnected session
		// is replaced, not returned.
		if (session != null) {
			if (!session.isConnected() || !session.isOpen()) {
				logger.info(" resetting session ");
				session = resetSession();
			}
		}
		
		return session;
	}

	public static Session resetSession() throws Exception {

		Session s = tls.get();
		if (s != null) {
			try {
				s.close();
			}
			catch (Exception ignore) {}
		}
		// Always opens a fresh session. Errors closing the old one are ignored, and anything
		// unflushed in it is lost.
		s = DataAccessManager.getFactory().openSession();
		tls.set(s);
		return s;
	}

	   /** 
     * closes the current session if one is open 
     * @throws Exception
     */ 
    public static void closeSession() throws Exception { 
        Session s = tls.get(); 
        // The thread-local is cleared before closing, so even if close throws, this thread will
        // not get the old session again.
        tls.set(null);
        if (s != null && s.isOpen()) {
            s.close(); 
        }
    }

    public static void clearSession() throws Exception {
    	Session s = tls.get();
    	if (s != null && s.isOpen()) {
    		// Detaches every entity without flushing, so pending changes are discarded.
    		s.clear();
    	}
    }

    public static void handleSessionException(Transaction trx) throws Exception {
        try { 
            // A rollback failure is ignored so that the session is still replaced. A Hibernate
            // session that has thrown should not be reused.
            if (trx!=null) trx.rollback(); 
        } catch (Exception ignore) {} 		
        // only the thread's own session is replaced; a failed local session leaves none behind
        if (tls.get() != null) resetSession();
    }	

    public static Connection openConnection() throws Exception {
        Connection c = tlc.get(); 
        if (c == null) {
        	// One pooled connection per thread, kept until closeConnection or resetConnection.
        	c = DataAccessManager.getPooledDBConnection();
        	tlc.set(c);
        }        
        return c;
    }     

	public static Connection resetConnection() throws Exception {
		Connection c = tlc.get();
		if (c != null) {
			try {
				c.close();
			}
			catch (Exception ignore) {}
		}
		// Cached statements are dropped along with the old connection, so the next getBmriSQL call
		// loads a fresh BmriSQL.
		BmriSQL bmriSQL = tlb.get();
		if (bmriSQL != null) {
			bmriSQL.closeAllStatements();
		}
	    tlb.set(null);				
        c = DataAccessManager.getPooledDBConnection();
        tlc.set(c);
		return c;
	}

	public static Connection getCurrentConnection() throws Exception {
		// Returns null if openConnection has not run in this thread, or after closeConnection.
		return tlc.get();
	}

    /** 
     * closes the current connection if one is open 
     * @throws Exception
     */ 
    public static void closeConnection() throws Exception { 
        Connection c = tlc.get(); 
        // The holder is cleared before close, so this thread never gets the closed connection
        // back.
        tlc.set(null);
        if (c != null) {
        	c.close();
        }
        BmriSQL bmriSQL = tlb.get();
        if (bmriSQL != null) {
        	// Statements cached in the thread's BmriSQL are closed and the holder cleared, so the
        	// next getBmriSQL builds a fresh one.
        	bmriSQL.closeAllStatements();
        }
        tlb.set(null);        
    }

	/**
	 * The table names are used only on the first call in a thread. Later calls return the cached
	 * object whatever names are passed.
	 */
	public static BmriSQL getBmriSQL(String insertPkTableName, String insertHistoryTableName) throws Exception {
		BmriSQL bmriSQL = tlb.get();
		
        if (bmriSQL == null) {
		    bmriSQL = BmasterRepositoryItem.loadBmriSQL(insertPkTableName,insertHistoryTableName);
		    tlb.set(bmriSQL);        	
        }
        return bmriSQL;
	}

	/**
	 * Returns null until getBmriSQL with table names has been called in this thread.
	 */
	public static BmriSQL getBmriSQL() throws Exception {
		return tlb.get();
	}

	/**
	 * getDatabaseServerIndex - 0 for Oracle, 1 for SQL Server, 2 for PostgreSQL
	 * 
	 * @return
	 */
	public static int getDatabaseServerIndex() {
		// 0 is also returned for any dialect that is neither SQL Server nor PostgreSQL.
		if (isSQLServer) {
			return 1;
		}
		if (isPostgreSQL) {
			return 2;
		}
		return 0;
	}	

	public static String getAttrDataStringFromResultSet(ResultSet rs) throws Exception {
		String attrDataString = "";
		
		// On SQL Server and PostgreSQL, rs must be non-null.
		if (isSQLServer() || isPostgreSQL()) {
			attrDataString = rs.getString("ATTR_DATA");
		}
		else {
			if (rs != null) {
				
				Clob clb = rs.getClob("ATTR_DATA");
				// On Oracle a null CLOB gives null, and an empty CLOB gives "".
				if (clb == null) {
					attrDataString = null;
					return attrDataString;
				}
				
				StringWriter swriter = new StringWriter();
				long clobLen = DataAccessHelper.readFromClob(clb, swriter);
				if (clobLen > 0) {
					attrDataString = swriter.toString();
					swriter.close();
					swriter = null;
				}
			}
		}
		return attrDataString;
	}

	public static String constructCreateViewPrefix(String viewName, Connection conn) throws Exception {
        String str = "create ";
        if (!isSQLServer()) {
        	str += "or replace ";
        }
        else {
        	// Here the prefix is plain "create", so an existing view is dropped first. QUOTENAME
        	// brackets the bound name inside the dynamic drop.
        	String dropViewStr = "IF EXISTS (SELECT name FROM sysobjects WHERE name = ? AND type = 'V') EXEC('drop view ' + QUOTENAME(?))";            
            PreparedStatement st = conn.prepareStatement(dropViewStr);
            st.setString(1, viewName);
            st.setString(2, viewName);
            st.execute();
            st.close();        	
        }
        // For example, viewName V1 on Oracle gives "create or replace view V1 as select ".
        str += "view " + viewName + " as select " ;               
        return str;
	}

	public static String constructCreateTmpViewSql(String viewSqlString, String viewName, Connection conn) throws Exception{
		String tmpViewSql;
        if (!isSQLServer()) {
        	// replaceFirst treats the view name as a regular expression. It changes only text that
        	// starts exactly as constructCreateViewPrefix wrote it, e.g. "create or replace view
        	// V1" becomes "create or replace view V1_TMP"; otherwise the SQL is returned
        	// unchanged.
        	tmpViewSql = viewSqlString.replaceFirst("create or replace view " + viewName, "create or replace view " + viewName + "_TMP");
        }
        else {
            // The _TMP view is dropped first because on SQL Server the rewritten statement is a
            // plain create.
            String dropViewStr = "IF EXISTS (SELECT name FROM sysobjects WHERE name = ? AND type = 'V') EXEC('drop view ' + QUOTENAME(?))";            
            PreparedStatement st = conn.prepareStatement(dropViewStr);
            st.setString(1, viewName + "_TMP");
            st.setString(2, viewName + "_TMP");
            st.execute();
            st.close();
            tmpViewSql = viewSqlString.replaceFirst("create view " + viewName, "create view " + viewName + "_TMP");
        }		
		return tmpViewSql;		
	}

   static
   {
      // Reassigns env and logger, which already have field initialisers. The static block runs
      // after them, so the value computed here is the one that stays.
      env = EnvironmentManager.getInstance();
      logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.db");
      String dialect = env.getConfig("epim.connection.dialect").trim();
      // Set only when "SQLServer" occurs after the first character of the configured dialect. A
      // dialect string that starts with it leaves the flag false.
      isSQLServer = (dialect.indexOf("SQLServer") > 0);
   }

   /**
    * Returns null for null input. Otherwise each character that isLegalXMLChar rejects is replaced
    * by the configured substitute, "#ILLEGAL#" by default. For example, "a", 0x01, "b" becomes
    * "a#ILLEGAL#b".
    */
   public static String removeIllegalXmlChars(String data) throws Exception
   {
      StringBuffer sb = new StringBuffer();
      
      // The substitute is read from configuration on every call, even when data is null.
      String illegalCharSubstitute = env.getConfig("illegal.XML.char.substitute",
         "#ILLEGAL#");
      
      if (data == null)
         return null;
      for (int i = 0; i < data.length(); i++)
      {
         char c = data.charAt(i);
         
         if (isLegalXMLChar(c) == false)
            sb.append(illegalCharSubstitute);
         else
            sb.append(c);
      }
      
      return sb.toString();
   }

   /**
    * Only the control characters below 0x20 listed here are rejected. Tab, line feed and carriage
    * return are absent from the list, so they are kept, and every character from 0x20 upward
    * passes.
    */
   private static boolean isLegalXMLChar(char c) throws Exception
   {
      // constant char array containing illegal xml characters
      final char[] XML_ILLEGALS =
      { '\0', 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
         0x0B, 0x0C,
         0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C,
         0x1D, 0x1E, 0x1F };
      
      boolean isLegal = true;
      int arrayLen = XML_ILLEGALS.length;
      // check for each illegal char
      // if equal, return false
      // otherwise check the next
      for (int i = 0; i < arrayLen && isLegal; i++)
      {
         if (c == XML_ILLEGALS[i])
            isLegal = false;
      }
      return isLegal;
   }

   /**
    * Defaults includeValue to true, so property values are read along with the properties.
    */
   public static List<Bproperty> getPropertyListForObject(String objectType, Long objectId,
      Bsession bsession, Session session) throws Exception
   {
      return getPropertyListForObject(objectType, objectId, true, bsession, session);
   }

   /**
    * Both criteria use different keys, so they form two groups joined by AND, giving roughly
    * "obj.objectId=:obj_objectId0 AND obj.objectType=:obj_objectType0". The query runs with
    * privilege checks.
    */
   public static List<Bproperty> getPropertyListForObject(String objectType, Long objectId,
      boolean includeValue, Bsession bsession, Session session) throws Exception
   {
      List<Bproperty> retList = null;
      
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("objectId", "=", objectId);
      searchCriteria.add(mySearchCriteria);
      
      mySearchCriteria = new SearchCriteria("objectType", "=", objectType);
      searchCriteria.add(mySearchCriteria);
      
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      
      retList = executeQuery(bsession, session, new Bproperty(), searchCriteria, sortCriteria);
      
      // Values are read only when includeValue is set and at least one property was found.
      if (includeValue && (retList != null) && (retList.size() > 0))
      {
         Iterator<Bproperty> iter = retList.iterator();
         // Iterating each value collection reads it while the Hibernate session is still open.
         // This lets callers use the values afterwards if the collection is lazily mapped.
         while (iter.hasNext())
         {
            Bproperty bprop = iter.next();
            if (bprop.getBpropertyValues() != null)
            {
               Iterator<BpropertyValue> pvIter = bprop.getBpropertyValues().iterator();
               while (pvIter.hasNext())
               {
                  pvIter.next();
               }
            }
         }
      }
      
      return retList;
   }

   public static void loadPropertiesForRules(HashMap<Long, Brule> ruleMappingIdToRuleObjMap,
      boolean includeValue, Bsession bsession, Session session) throws Exception
   {
      if ((ruleMappingIdToRuleObjMap != null) && (ruleMappingIdToRuleObjMap.size() > 0))
      {
         long startStamp = System.currentTimeMillis();
         // Ids are sent to the database in IN lists of at most 1000 per query. With 2500 mappings,
         // pos reaches 1000, 2000 and 2500, giving three rounds of queries.
         int batchSize = 1000;
         int pos = 0;
         int totalNum = ruleMappingIdToRuleObjMap.size();
         Long ruleMappingId = null;
         Brule rule = null;
         StringBuffer ruleIdStrBuf = null;
         StringBuffer ruleMappingIdStrBuf = null;
         
         // Rebuilt after each batch, so the final loop of a batch attaches properties only to the
         // mappings of that batch.
         HashMap<Long, Long> ruleMappingIdToRuleIdMap = new HashMap<Long, Long>();
         Iterator<Long> iterator = ruleMappingIdToRuleObjMap.keySet().iterator();
         while (iterator.hasNext())
         {
            ruleMappingId = iterator.next();
            rule = ruleMappingIdToRuleObjMap.get(ruleMappingId);
            // Every map value must be a Brule with a non-null rule id. A null here fails with a
            // NullPointerException when the id is appended below.
            ruleMappingIdToRuleIdMap.put(ruleMappingId, rule.getRuleId());
            pos++;
            
            // Each batch starts new " (" buffers, giving lists such as " (11,12,13) ".
            if (ruleIdStrBuf == null)
            {
               ruleIdStrBuf = new StringBuffer(" (");
               ruleMappingIdStrBuf = new StringBuffer(" (");
            }
            else
            {
               ruleIdStrBuf.append(",");
               if (ruleMappingIdStrBuf != null)
                  ruleMappingIdStrBuf.append(",");
            }
            
            if (ruleMappingIdStrBuf != null)
               ruleMappingIdStrBuf.append(ruleMappingId.toString());
            
            // Several mappings may share one rule, so a rule id can appear more than once in the
            // same IN list.
            ruleIdStrBuf.append(rule.getRuleId().toString());
            
            if (((pos % batchSize) == 0) || (pos == totalNum))
            {
               ruleIdStrBuf.append(") ");
               if (ruleMappingIdStrBuf != null)
                  ruleMappingIdStrBuf.append(") ");
               
               // this is for matching bpropertys to rules
               HashMap<Long, ArrayList<BpropertyValue>> propertyIdToValueListMapByRuleId = new HashMap<Long, ArrayList<BpropertyValue>>();
               HashMap<Long, ArrayList<BpropertyValue>> propertyIdToValueListMapByRuleMappingId = new HashMap<Long, ArrayList<BpropertyValue>>();
               
               String orderStr = "Bproperty.propertyId";
               
               // Raw HQL for the string executeQuery, whose alias is the entity name Bproperty.
               String searchCriteriaStringByRuleId = "Bproperty.objectType = 'Brule' AND Bproperty.objectId  IN  "
                  + ruleIdStrBuf.toString();
               
               List<Bproperty> retListByRuleId = executeQuery(bsession, session, new Bproperty(),
                  searchCriteriaStringByRuleId, orderStr);
               
               if (includeValue && (retListByRuleId != null) && (retListByRuleId.size() > 0))
               {
                  // One criterion is added per property found, so this query is not bounded by
                  // batchSize.
                  ArrayList<SearchCriteria> pvSearchCriteriaList = new ArrayList<SearchCriteria>();
                  SearchCriteria mySearch = null;
                  Iterator<Bproperty> iter = retListByRuleId.iterator();
                  while (iter.hasNext())
                  {
                     Bproperty bprop = iter.next();
                     // All criteria share one key, so they form a single group. With groupSameKeys
                     // false they are joined by OR, for example
                     // "(obj.bproperty.propertyId=:obj_bproperty_propertyId0 OR
                     // ...=:..._propertyId1)".
                     mySearch = new SearchCriteria("bproperty.propertyId", "=",
                        bprop.getPropertyId());
                     mySearch.setGroupSameKeys(false);
                     pvSearchCriteriaList.add(mySearch);
                  }
                  
                  // Values are fetched with one query and then grouped by property id in memory.
                  List<BpropertyValue> propertyValueListByRuleId = executeQuery(bsession, session,
                     new BpropertyValue(), pvSearchCriteriaList, new ArrayList<SortCriteria>());
                  
                  ArrayList<BpropertyValue> curValueList = null;
                  
                  if ((propertyValueListByRuleId != null) && (propertyValueListByRuleId.size() > 0))
                  {
                     Iterator<BpropertyValue> pvIterator = propertyValueListByRuleId.iterator();
                     BpropertyValue pvObj = null;
                     
                     while (pvIterator.hasNext())
                     {
                        pvObj = pvIterator.next();
                        curValueList = propertyIdToValueListMapByRuleId.get(pvObj.getBproperty()
                           .getPropertyId());
                        if (curValueList == null)
                        {
                           curValueList = new ArrayList<BpropertyValue>();
                           propertyIdToValueListMapByRuleId.put(pvObj.getBproperty()
                              .getPropertyId(), curValueList);
                        }
                        
                        curValueList.add(pvObj);
                     }
                  }
               }
               
               // this is for matching bpropertys to rule_mappings
               String searchCriteriaStringByRuleMapingId = "Bproperty.objectType = 'BruleMapping' AND Bproperty.objectId  IN  "
                  + (ruleMappingIdStrBuf == null ? "" : ruleMappingIdStrBuf.toString());
               List<Bproperty> retListByRuleMappingId = executeQuery(bsession, session,
                  new Bproperty(), searchCriteriaStringByRuleMapingId, orderStr);
               
               if (includeValue && (retListByRuleMappingId != null)
                  && (retListByRuleMappingId.size() > 0))
               {
                  ArrayList<SearchCriteria> pvSearchCriteriaList = new ArrayList<SearchCriteria>();
                  SearchCriteria mySearch = null;
                  Iterator<Bproperty> iter = retListByRuleMappingId.iterator();
                  while (iter.hasNext())
                  {
                     Bproperty bprop = iter.next();
                     mySearch = new SearchCriteria("bproperty.propertyId", "=",
                        bprop.getPropertyId());
                     mySearch.setGroupSameKeys(false);
                     pvSearchCriteriaList.add(mySearch);
                  }
                  
                  List<BpropertyValue> propertyValueListByRuleMappingId = executeQuery(bsession,
                     session, new BpropertyValue(), pvSearchCriteriaList, new ArrayList<SortCriteria>());
                  
                  ArrayList<BpropertyValue> curValueList = null;
                  
                  if ((propertyValueListByRuleMappingId != null)
                     && (propertyValueListByRuleMappingId.size() > 0))
                  {
                     Iterator<BpropertyValue> pvIterator = propertyValueListByRuleMappingId
                        .iterator();
                     BpropertyValue pvObj = null;
                     
                     while (pvIterator.hasNext())
                     {
                        pvObj = pvIterator.next();
                        curValueList = propertyIdToValueListMapByRuleMappingId.get(pvObj
                           .getBproperty().getPropertyId());
                        if (curValueList == null)
                        {
                           curValueList = new ArrayList<BpropertyValue>();
                           propertyIdToValueListMapByRuleMappingId.put(pvObj.getBproperty()
                              .getPropertyId(), curValueList);
                        }
                        
                        curValueList.add(pvObj);
                     }
                  }
               }
               
               // Hashtable by object (rule/rule_mapping) id, and value is hashtable of bproperty
               // objects
               // keyed by property name.
               HashMap<Long, HashMap<String, Bproperty>> propHashByRuleId = new HashMap<Long, HashMap<String, Bproperty>>();
               HashMap<Long, HashMap<String, Bproperty>> propHashByRuleMappingId = new HashMap<Long, HashMap<String, Bproperty>>();
               HashMap<String, Bproperty> curRulePropHash = new HashMap<String, Bproperty>();
               
               // matching bpropertys to rules
               if (retListByRuleId != null)
               {
                  Iterator<Bproperty> propIter = retListByRuleId.iterator();
                  while (propIter.hasNext())
                  {
                     Bproperty prop = propIter.next();
                     
                     // Always assign a fresh set, so a property with no matching values ends up
                     // with an empty set rather than whatever it held before.
                     prop.setBpropertyValues(new HashSet<BpropertyValue>());
                     // The set built from the list holds the values found for this property in
                     // this batch's query.
                     if (propertyIdToValueListMapByRuleId.get(prop.getPropertyId()) != null)
                        prop.setBpropertyValues(new HashSet<BpropertyValue>(
                           propertyIdToValueListMapByRuleId.get(prop.getPropertyId())));
                     
                     curRulePropHash = propHashByRuleId.get(prop.getObjectId());
                     if (curRulePropHash == null)
                     {
                        curRulePropHash = new HashMap<String, Bproperty>();
                        propHashByRuleId.put(prop.getObjectId(), curRulePropHash);
                     }
                     
                     curRulePropHash.put(prop.getPropertyName(), prop);
                  }
               }
               
               // matching bpropertys to rule_mappings
               if (retListByRuleMappingId != null)
               {
                  Iterator<Bproperty> propIter = retListByRuleMappingId.iterator();
                  while (propIter.hasNext())
                  {
                     Bproperty prop = propIter.next();
                     
                     prop.setBpropertyValues(new HashSet<BpropertyValue>());
                     if (propertyIdToValueListMapByRuleMappingId.get(prop.getPropertyId()) != null)
                        prop.setBpropertyValues(new HashSet<BpropertyValue>(
                           propertyIdToValueListMapByRuleMappingId.get(prop.getPropertyId())));
                     
                     curRulePropHash = propHashByRuleMappingId.get(prop.getObjectId());
                     if (curRulePropHash == null)
                     {
                        curRulePropHash = new HashMap<String, Bproperty>();
                        propHashByRuleMappingId.put(prop.getObjectId(), curRulePropHash);
                     }
                     
                     curRulePropHash.put(prop.getPropertyName(), prop);
                  }
               }
               
               // For each rule mapping id, we must generate a composite hashtable of bproperty
               // objects. Mapping properties take precedence over rule properties.
               Iterator<Long> idIter = ruleMappingIdToRuleIdMap.keySet().iterator();
               
               Long curRuleMappingId = null;
               Long curRuleId = null;
               Brule curRuleObj = null;
               
               while (idIter.hasNext())
               {
                  curRuleMappingId = idIter.next();
                  curRuleId = ruleMappingIdToRuleIdMap.get(curRuleMappingId);
                  curRuleObj = ruleMappingIdToRuleObjMap.get(curRuleMappingId);
                  
                  // Mapping properties go in first and rule properties are added only for names
                  // not already present, so a mapping property overrides a rule property with the
                  // same name.
                  HashMap<String, Bproperty> propHash = new HashMap<String, Bproperty>();
                  
                  HashMap<String, Bproperty> curMappingPropMap = propHashByRuleMappingId
                     .get(curRuleMappingId);
                  if (curMappingPropMap != null)
                  {
                     Iterator<Bproperty> propIter = curMappingPropMap.values().iterator();
                     while (propIter.hasNext())
                     {
                        Bproperty prop = propIter.next();
                        propHash.put(prop.getPropertyName(), prop);
                     }
                  }
                  
                  HashMap<String, Bproperty> curRulePropMap = propHashByRuleId.get(curRuleId);
                  if (curRulePropMap != null)
                  {
                     Iterator<Bproperty> propIter = curRulePropMap.values().iterator();
                     while (propIter.hasNext())
                     {
                        Bproperty prop = propIter.next();
                        if (propHash.containsKey(prop.getPropertyName()) == false)
                           propHash.put(prop.getPropertyName(), prop);
                     }
                  }
                  
                  //loading property to Brule object
                  curRuleObj.setBproperties(new HashSet<Bproperty>(propHash.values()));
               }
               
               // clear up
               ruleMappingIdToRuleIdMap = new HashMap<Long, Long>();
               ruleIdStrBuf = null;
               ruleMappingIdStrBuf = null;
            }
         }
         
         // Logged only when the input map is non-empty. A null or empty map makes this method do
         // nothing.
         logger.fine(" totalNum = " + totalNum + " batchSize = " + batchSize + " PTime = "
            + (System.currentTimeMillis() - startStamp));
      }
   }

   /**
    * Results are appended to the two caller-supplied maps, which must be non-null. Calling again
    * with the same rule ids adds the same conditions and mappings a second time.
    */
   public static void loadRuleAttrMappingsAndConditions(ArrayList<Long> ruleIdList,
      HashMap<Long, List<BruleMapping>> ruleIdToRuleMappingListMap,
      HashMap<Long, List<Bcondition>> ruleIdToRuleCondistionListMap, Bsession bsession,
      Session session) throws Exception
   {
      if ((ruleIdList != null) && (ruleIdList.size() > 0))
      {
         long startStamp = System.currentTimeMillis();
         int batchSize = 1000;
         int pos = 0;
         int totalNum = ruleIdList.size();
         Long ruleId = null;
         StringBuffer ruleIdStrBuf = null;
         
         Iterator<Long> iterator = ruleIdList.iterator();
         while (iterator.hasNext())
         {
            ruleId = iterator.next();
            pos++;
            
            if (ruleIdStrBuf == null)
            {
               ruleIdStrBuf = new StringBuffer(" (");
            }
            else
            {
               ruleIdStrBuf.append(",");
            }
            
            ruleIdStrBuf.append(ruleId.toString());
            
            // Same batching as loadPropertiesForRules: at most 1000 rule ids per IN list, with the
            // last partial batch flushed when pos reaches totalNum.
            if (((pos % batchSize) == 0) || (pos == totalNum))
            {
               ruleIdStrBuf.append(") ");
               
               // Passed as null, so these queries request no ordering, and list order within a
               // rule follows whatever the query returns.
               String orderStr = null;
               // Raw HQL using the entity-name alias Bcondition, which the string executeQuery
               // sets up.
               String condtionSearchCriteriaString = "Bcondition.brule.ruleId  IN  "
                  + ruleIdStrBuf.toString();
               List<Bcondition> ruleConditionList = executeQuery(bsession, session,
                  new Bcondition(), condtionSearchCriteriaString, orderStr);
               
               //Mapping Brule to BformatAttr
               String mappingSearchCriteriaString = "BruleMapping.objectType = 'BformatAttr' AND BruleMapping.brule.ruleId  IN  "
                  + ruleIdStrBuf.toString();
               // Only mappings with objectType BformatAttr are loaded.
               List<BruleMapping> ruleMappingList = executeQuery(bsession, session,
                  new BruleMapping(), mappingSearchCriteriaString, orderStr);
               
               //preparing condition by Brule Id
               if ((ruleConditionList != null) && (ruleConditionList.size() > 0))
               {
                  Iterator<Bcondition> iter = ruleConditionList.iterator();
                  Bcondition condObj = null;
                  
                  while (iter.hasNext())
                  {
                     condObj = iter.next();
                     // Every condition and mapping returned must have a non-null Brule, since its
                     // rule id is the grouping key.
                     List<Bcondition> tmpList = ruleIdToRuleCondistionListMap.get(condObj.getBrule().getRuleId());
                     if (tmpList == null)
                     {
                        tmpList = new ArrayList<Bcondition>();
                        ruleIdToRuleCondistionListMap.put(condObj.getBrule().getRuleId(), tmpList);
                     }
                     
                     tmpList.add(condObj);
                  }
               }
               
               //preparing mappings by Brule Id
               if ((ruleMappingList != null) && (ruleMappingList.size() > 0))
               {
                  Iterator<BruleMapping> iter = ruleMappingList.iterator();
                  BruleMapping mappingObj = null;
                  
                  while (iter.hasNext())
                  {
                     mappingObj = iter.next();
                     List<BruleMapping> tmpList = ruleIdToRuleMappingListMap.get(mappingObj.getBrule().getRuleId());
                     if (tmpList == null)
                     {
                        tmpList = new ArrayList<BruleMapping>();
                        ruleIdToRuleMappingListMap.put(mappingObj.getBrule().getRuleId(), tmpList);
                     }
                     
                     tmpList.add(mappingObj);
                  }
               }
               
               // clear up
               ruleIdStrBuf = null;
            }
         }
         
         logger.fine(" loadRuleMappingsAndConditions totalNum = " + totalNum + " batchSize = "
            + batchSize + " PTime = " + (System.currentTimeMillis() - startStamp));
      }
   }

   public static List<Brule> getRuleListForObject(String objectType, Long objectId,
      String mappingType, Bsession bsession, Session session) throws Exception
   {
      // Conditions are not loaded by this overload.
      return getRuleListForObject(objectType, objectId, false, mappingType, bsession, session);
   }

   public static List<Brule> getRuleListForObject(String objectType, Long objectId,
      boolean getConditions, String mappingType, Bsession bsession, Session session)
      throws Exception
   {
      List<Brule> retList = new ArrayList<Brule>();
      
      List<BruleMapping> mappingList = getRuleMappingListForObject(objectType, objectId,
         getConditions, mappingType, bsession, session);
      // The mapping list must be non-null here. The rules come back in the mappings' sequenceNum
      // order, and a mapping without a rule contributes a null entry.
      Iterator<BruleMapping> iter = mappingList.iterator();
      
      while (iter.hasNext())
      {
         BruleMapping mapping = iter.next();
         retList.add(mapping.getBrule());
      }
      
      return retList;
   }

   public static List<BruleMapping> getRuleMappingListForRule(String objectType, Long ruleId,
      Bsession bsession, Session session) throws Exception
   {
      List<BruleMapping> retList = null;
      
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("brule.ruleId", "=", ruleId);
      searchCriteria.add(mySearchCriteria);
      
      mySearchCriteria = new SearchCriteria("objectType", "=", objectType);
      searchCriteria.add(mySearchCriteria);
      
      ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
      // Mappings are returned in sequenceNum order.
      SortCriteria sortCriteria = new SortCriteria("sequenceNum");
      sortCriteriaList.add(sortCriteria);
      
      retList = executeQuery(bsession, session, new BruleMapping(), searchCriteria, sortCriteriaList);
      
      return retList;
   }

   public static List<BruleMapping> getRuleMappingListForObject(String objectType, Long objectId,
      Bsession bsession, Session session) throws Exception
   {
      // No condition loading and no mapping type filter. Results are ordered by sequenceNum.
      return getRuleMappingListForObject(objectType, objectId, false, null, bsession, session);
   }

   public static List<BruleMapping> getRuleMappingListForObject(String objectType, Long objectId,
      boolean getConditions, String mappingType, Bsession bsession, Session session)
      throws Exception
   {
      List<BruleMapping> retList = null;
      
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("objectId", "=", objectId);
      searchCriteria.add(mySearchCriteria);
      
      mySearchCriteria = new SearchCriteria("objectType", "=", objectType);
      searchCriteria.add(mySearchCriteria);
      
      // A null or empty mappingType means no filter on the rule's mapping type.
      if ((mappingType != null) && (mappingType.equals("") == false))
      {
         mySearchCriteria = new SearchCriteria("brule.mappingType", "=", mappingType);
         searchCriteria.add(mySearchCriteria);
      }
      
      ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
      SortCriteria sortCriteria = new SortCriteria("sequenceNum");
      sortCriteriaList.add(sortCriteria);
      
      retList = executeQuery(bsession, session, new BruleMapping(), searchCriteria, sortCriteriaList);
      
      // Walking the conditions reads them now, while the session is open, for the same reason as
      // the value walk in getPropertyListForObject.
      if (getConditions && (retList != null))
      {
         Iterator<BruleMapping> iter = retList.iterator();
         while (iter.hasNext())
         {
            BruleMapping mapping = iter.next();
            if ((mapping.getBrule() != null) && (mapping.getBrule().getBconditions() != null))
            {
               Iterator<Bcondition> conditionIter = mapping.getBrule().getBconditions().iterator();
               while (conditionIter.hasNext())
               {
                  conditionIter.next();
               }
            }
         }
      }
      
      return retList;
   }

   public static String getMediaMappingValue(HashMap<Long, ?> mediaMappingHash, Long attrId)
      throws Exception
   {
      String value = "";
      
      try
      {
         // A Long entry is returned as its decimal text. A null entry or a non-Long entry falls
         // into the catch.
         Long idValue = (Long) mediaMappingHash.get(attrId);
         value = idValue.toString();
      }
      catch (Exception e)
      {
         // A String entry is returned as is, and a null entry yields null. Any other type throws
         // ClassCastException out of this catch, and a null map throws NullPointerException.
         value = (String) mediaMappingHash.get(attrId);
      }
      return value;
   }

   //Common method for GTIN and sequence Auto generation 
   public static String handleSequenceGeneration(String colName, String value, Long attrId,
      int autoGtinInd, String pkgInd, String gtinPrefix, int tpId, int csId,
      boolean isUccnetProfile, Connection cx) throws Exception
   {
      String originalValue = value;
      
      // Generation runs only when autoGtinInd is positive and attrId equals 1. For any other input
      // the value passed in is returned unchanged and the connection is not touched.
      if (autoGtinInd > 0 && attrId != null && attrId.intValue() == 1)
      {
         CallableStatement cs = null;
         
         if (isUccnetProfile)
         {
            // Parameter 1 is the function's return value and parameters 2 onward are its inputs,
            // so the input indexes start at 2.
            cs = cx.prepareCall("{? = call epim_auto_gtin(?,?,?,?,?)}");
            cs.setString(2, value);
            cs.setString(3, pkgInd);
            cs.setString(4, gtinPrefix);
            cs.setInt(5, tpId);
            cs.setInt(6, csId);
         }
         else
         {
            cs = cx.prepareCall("{? = call epim_auto_sequence(?,?)}");
            cs.setString(2, value);
            cs.setInt(3, tpId);
         }
         
         cs.registerOutParameter(1, Types.VARCHAR);
         // On SQL Server the generated value is read back from parameter 2, registered here as an
         // in/out parameter, and the function's return value is ignored. Other dialects read it
         // from the return value in parameter 1.
         if (isSQLServer)
         {
            cs.registerOutParameter(2, Types.VARCHAR);
            cs.execute();
            value = (String) cs.getObject(2);
         }
         else
         {
            cs.execute();
            value = (String) cs.getObject(1);
         }
         
         // The prefix is prepended only when the caller passed no value, e.g. prefix "ABC" and
         // generated "123" give "ABC123". A value passed in is returned as the database produced
         // it.
         if (gtinPrefix != null && gtinPrefix.length() > 0
            && (originalValue == null || originalValue.length() == 0))
         {
            value = gtinPrefix + value;
         }
         
         cs.close();
      }
      
      return value;
   }

	/**
	 * Lower-cases the query and limits it to the given number of rows for the configured dialect.
	 */
	public static String insertTopOrLimitClause(int count, String sql ) throws Exception{
		// The whole statement is lower-cased, string literals included. Dialects other than SQL
		// Server and PostgreSQL get only this.
		String retStr = sql.toLowerCase();
		
		if(isSQLServer)
		{
		  //if SQL server, adds the TOP is required 
		  String topSql=" TOP ("+count+")";
		  // Every "select " in the lower-cased text gets the TOP clause, subqueries included. With
		  // count 5, "select a from t" becomes "select  TOP (5)a from t".
		  retStr=retStr.replace("select ", "select " + topSql);	
		}
		else if(isPostgreSQL)
		{
		  //if PostgreSQL add max limit		
		  retStr=retStr+" limit "+count;
		}
		
		return retStr;
	}

	  public static String generateUUID() {
		
		  // Random version 4 UUID as a 36-character string with hyphens.
		  return UUID.randomUUID().toString();
	  }

	  public static int getCodeSetDetailCodeSize() {
		  
		  // null means not yet loaded. A failed load sets only the requested size to 0, so the
		  // other stays null and is retried on its own call.
		  if (codeSetDetailCodeSize == null) {
			  try {
				loadCodeSetDetailSizeInfo();
			  } catch (Exception e) {
				codeSetDetailCodeSize = 0;
			  }
		  }
		  
		  // Returns the cached size, which the loader sets from the INFORMATION_SCHEMA query.
		  return codeSetDetailCodeSize;
	  }

	  public static int getCodeSetDetailDescSize() {
		  
		  if (codeSetDetailDescSize == null) {
			  try {
				loadCodeSetDetailSizeInfo();
			  } catch (Exception e) {
				codeSetDetailDescSize = 0;
			  }
		  }
		  
		  return codeSetDetailDescSize;
	  }

	/**
	 * Reads the column sizes of code and description of b_code_set_detail.
	 * 
	 * @throws Exception
	 */
	private static synchronized void loadCodeSetDetailSizeInfo() throws Exception {
			
	    PreparedStatement st = null;
        ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Both sizes come from one query, so a successful call for one getter also fills the
			// other.
			String query = "select COLUMN_NAME,CHARACTER_MAXIMUM_LENGTH from INFORMATION_SCHEMA.COLUMNS " +
						   "where table_name='b_code_set_detail' and (COLUMN_NAME='code' or COLUMN_NAME='description')";

			st = conn.prepareStatement(query);
			rs = st.executeQuery();
			
			while (rs.next()) {
				
				String colName = rs.getString(1);
				// getInt gives 0 when the length is SQL NULL.
				int size = rs.getInt(2);
				
				// Any other returned name counts as description; the query admits only these two.
				if ("code".equalsIgnoreCase(colName)) {
					codeSetDetailCodeSize = size;
				} else {
					codeSetDetailDescSize = size;
				}
			} 
		} catch( Exception ex ) {
			logger.log(Level.SEVERE, "ERROR load CodeSetDetail size info: " + ex.getMessage());
			throw ex;
		} finally {
			if ( rs!=null ) {
				try{ rs.close(); }catch(Exception ex) { }
			}
			if ( st!=null ) {
				try{ st.close(); }catch(Exception ex) { }
			}
			// Close errors are swallowed so they cannot replace an exception already being thrown.
			try {
               if (customConnection!=null) {
				  customConnection.closeIfLocal();
               }
			} catch (Exception ex) {
			}
		}
	}

	  /**
		 * Returns the stored UUID of the entity, generating and storing one if it has none.
		 * 
		 * @param entity
		 * @param entityId
		 * @return
		 */
		public static String storeEntityUUID(BaseValueObject entity, Long entityId) throws Exception	{
			
			PreparedStatement st = null;
	        ResultSet rs = null;
			CustomDbConnection customConnection = null;
			String uuid = null;
			
			try {
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();

				// The key is inserted as a number literal, so entityId must be non-null.
				String query = "select UUID from " + entity.getSQLEntityName(entity.getEntityName()) + 
							   " where " + entity.getSQLPrimaryKeyName() + " = " + entityId.longValue();

				st = conn.prepareStatement(query);
				rs = st.executeQuery();
				
				if (rs.next()) {
					uuid = rs.getString(1);
				} 
				
			    // Closed here because st is reassigned below. The finally closes them again.
			    rs.close();
			    st.close();

				if (uuid==null || uuid.length() < 1) {
					uuid = DataAccessHelper.generateUUID();
					query = "update " + entity.getSQLEntityName(entity.getEntityName()) + 
							" set UUID = '" + uuid + "' " +
							"where " + entity.getSQLPrimaryKeyName() + " = " + entityId.longValue();
					
					st = conn.prepareStatement(query);
					st.executeUpdate();
					// commit ends the connection's whole current transaction, not just this
					// update.
					conn.commit();
					
				    st.close();
				} 
		
				// With no row for entityId a new UUID is still returned, though the update changed
				// nothing.
				return uuid;
				
			} catch( Exception ex ) {
				logger.log(Level.SEVERE, "ERROR storeEntityUUID: " + ex.getMessage());
				throw ex;
			} finally {
				if ( rs!=null ) {
					try{ rs.close(); }catch(Exception ex) { }
				}
				if ( st!=null ) {
					try{ st.close(); }catch(Exception ex) { }
				}
				try {
				   if (customConnection!=null) {
					  customConnection.closeIfLocal();
				   }
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Gives the object a UUID if it has none and saves it in the session.
		 * 
		 * @param bvo
		 * @param bsession
		 * @param session
		 */
		public static BaseValueObject saveOrUpdateUUID(BaseValueObject bvo, Bsession bsession, Session session) throws Exception	{
			
			try {
	            // A whitespace-only UUID counts as missing and is replaced.
	            if (bvo.getUUIDValue() == null || bvo.getUUIDValue().trim().length() == 0) {
	                bvo.setUuid(DataAccessHelper.generateUUID());
	            }
	            
                // saveOrUpdate only attaches the object to the session; nothing is flushed or
                // committed here.
                session.saveOrUpdate(bvo);
			    
			    return bvo;
			    
			} catch (Exception e) {
				throw e;
			}
		}

  /**
   * True if the value is empty and the attribute's id is 1.
   * 
   * @param attrName
   * @param attrValue
   * @return
   * @throws Exception
   */
  public static boolean isNullSequence(String attrName, String attrValue) throws Exception {	
	  
      boolean returnValue = false;

	  if (attrValue == null || attrValue.trim().length() == 0) {
		  // The attribute lookup runs only for a blank value.
		  Long attrId = FmtAttrManager.getInstance().getAttrId(attrName);
		  if (attrId!=null && attrId.intValue() == 1) {
			  returnValue = true;
		  }
	  }
	  
	  return returnValue;
  }

	/**
	 * 
	 * @param conn
	 * @param tableName
	 * @param idColName
	 * @param blockSize
	 * @param whereClause
	 * @throws Exception
	 */
	public static void deleteEfficiently(Connection conn, String tableName, String idColName, int blockSize, String whereClause) throws Exception	{
		// Delegates with wherehasFromJoin false, so whereClause must start with WHERE.
		deleteEfficiently(conn, tableName, idColName, blockSize, whereClause, false);
	}

	/**
	 * Deletes the matching rows in id ranges of blockSize, committing after each range.
	 * 
	 * @param conn
	 * @param tableName
	 * @param idColName
	 * @param blockSize
	 * @param whereClause
	 * @param wherehasFromJoin
	 * @throws Exception
	 */
	public static void deleteEfficiently(Connection conn, String tableName, String idColName, int blockSize, String whereClause, boolean wherehasFromJoin) throws Exception	{
		PreparedStatement st = null;
		PreparedStatement deleteSt = null;
		PreparedStatement repeatSt = null;
	    ResultSet rs = null;
		
		try {
			logger.log(Level.INFO, "ENTER: tableName = " + tableName + ", idColName = " + idColName + ", whereClause = " + whereClause);
			// With no connection or an empty clause this only logs, so the statements are never
			// built without a filter.
			if (conn!=null && whereClause!=null && whereClause.length()>0)	{	  

				String sql = null;
				String repeatSql = null;
				String deleteSql = null;

                if (wherehasFromJoin) {
					// In this mode whereClause starts with its own FROM/join and must end in a
					// condition, because " AND ..." is appended to it.
					sql = "Select MIN(" + tableName + "." + idColName + ") " + whereClause;
					repeatSql = "Select MIN(" + tableName + "." + idColName + ") " + whereClause + " AND " + tableName + "." + idColName + " >= ?";
					deleteSql = "DELETE from " + tableName + " " + whereClause + " AND " + tableName + "." + idColName + " >= ? AND " + tableName + "." + idColName + " < ?";
                } else {
            	    String withNoLock="";
            	    // NOLOCK applies only to the MIN lookups, never to the deletes.
            	    if (isSQLServer) withNoLock="WITH (NOLOCK)";

					// whereClause must start with WHERE and end in a condition. For table t,
					// column id and "where x=1" the delete becomes "DELETE from t where x=1 AND id
					// >= ? AND id < ?".
					sql = "Select MIN(" + idColName + ") FROM " + tableName + " " + withNoLock + " " + whereClause;
					repeatSql = "Select MIN(" + idColName + ") FROM " + tableName + " " + withNoLock + " " + whereClause + " AND " + idColName + " >= ?";
					deleteSql = "DELETE from " + tableName + " " + whereClause + " AND " + idColName + " >= ? AND " + idColName + " < ?";
                }

		        deleteSt= conn.prepareStatement(deleteSql);
		        repeatSt= conn.prepareStatement(repeatSql);

		        st = conn.prepareStatement(sql);
		        rs = st.executeQuery();	 
	      
				// MIN over no matching rows yields one row holding NULL, and getLong turns that
				// into 0, so the loop never starts. Ids must therefore be positive.
				if(rs.next())	{ 
		    	   long id=rs.getLong(1);
		    	   	   
		    	   rs.close();
		    	   st.close();
		      
		    	   // Each pass deletes ids in [id, id+blockSize) and commits, then jumps to the
		    	   // next matching id at or above id+blockSize. With blockSize 1000 and a first id
		    	   // of 5, ids 5 to 1004 go first. If the next match is 50000, the next range
		    	   // starts there, so gaps cost one query. blockSize must be positive: with 0 the
		    	   // range is empty and the same id is found again forever.
		    	   while( id>0 )	{
			    	   deleteSt.setLong(1, id);
			    	   deleteSt.setLong(2, id+blockSize);
			    	   deleteSt.execute();
			    	   // Each block is its own transaction, so blocks already deleted stay deleted
			    	   // if a later one fails. The caller keeps ownership of conn, which is never
			    	   // closed here.
			    	   conn.commit();
		      
			    	   repeatSt.setLong(1, id+blockSize);
			    	   rs = repeatSt.executeQuery();
			    	   	
			    	   if(rs.next())	{ 
			    		  id=rs.getLong(1);
				    	} else {
				    	  id=0;
				    	}
			    	   rs.close();
	    	   }
	       }
		}
		   
			logger.log(Level.INFO, "EXIT: tableName = " + tableName + ", idColName = " + idColName + ", whereClause = " + whereClause);
		} catch( Exception e )	{
			logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw e;
		} finally {
		    try{ if (rs!=null) rs.close(); } catch( Exception ex0 ) {}
		    try{ if (st!=null) st.close(); } catch( Exception ex0 ) {}
		    try{ if (deleteSt!=null) deleteSt.close(); } catch( Exception ex0 ) {}
		    try{ if (repeatSt!=null) repeatSt.close(); } catch( Exception ex0 ) {}
		}
	}

	/**
	 * Delete item from b_master_repository_item and snaphot table using different logic as deleteEfficiently
	 * 
	 * @param repo
	 * @param blockSize
	 * @param whereClause
	 * @param wherehasFromJoin
	 * @throws Exception
	 */
	public static void deleteItemEfficiently(BmasterRepository repo, int blockSize, String whereClause, boolean wherehasFromJoin) throws Exception	{
		// A null repository returns silently, before any connection is opened.
		if (repo==null) {
	        return;
		}

    	String idColName = "item_id";
    	// Repository 12 maps to table B_SNAPSHOT_12.
    	String snapshotTableName = "B_SNAPSHOT_"+repo.getRepositoryId();
    	PreparedStatement st = null;
    	PreparedStatement deleteItemSt = null;
    	PreparedStatement deleteSnapshotSt = null;
    	PreparedStatement repeatSt = null;
        ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			logger.log(Level.INFO, "ENTER: repo = " + repo.getName() + ", idColName = " + idColName + ", whereClause = " + whereClause);
			if (conn!=null && whereClause!=null && whereClause.length()>0)	{

				String sql = null;
				String repeatSql = null;
				String deleteItemSql = null;
				String deleteSnapshotSql = null;

                if (wherehasFromJoin) {
					sql = "Select MIN(" + snapshotTableName + "." + idColName + ") " + whereClause;
					repeatSql = "Select MIN(" + snapshotTableName + "." + idColName + ") " + whereClause + " AND " + snapshotTableName + "." + idColName + " >= ?";
					deleteItemSql = "DELETE from B_MASTER_REPOSITORY_ITEM where item_id in (select " + snapshotTableName + "." + idColName + " " + whereClause + " AND " + snapshotTableName + "." + idColName + " >= ? AND " + snapshotTableName + "." + idColName + " < ?)";
					deleteSnapshotSql = "DELETE from " + snapshotTableName + " " + whereClause + " AND " + snapshotTableName + "." + idColName + " >= ? AND " + snapshotTableName + "." + idColName + " < ?";
                } else {
            	    String withNoLock = "";
            	    if (isSQLServer) {
            	    	withNoLock="WITH (NOLOCK)";
            	    }

					sql = "Select MIN(" + idColName + ") FROM " + snapshotTableName + " " + withNoLock + " " + whereClause;
					repeatSql = "Select MIN(" + idColName + ") FROM " + snapshotTableName + " " + withNoLock + " " + whereClause + " AND " + idColName + " >= ?";
					// Items are chosen through the snapshot rows, so they must be deleted before
					// those rows; in the other order the subquery would find nothing.
					deleteItemSql = "DELETE from B_MASTER_REPOSITORY_ITEM where item_id in (select " +idColName+ " from "+snapshotTableName+" "+whereClause + " AND " + idColName + " >= ? AND " + idColName + " < ?)";
					deleteSnapshotSql = "DELETE from " + snapshotTableName + " " + whereClause + " AND " + idColName + " >= ? AND " + idColName + " < ?";
                }

    	        deleteItemSt= conn.prepareStatement(deleteItemSql);
    	        deleteSnapshotSt= conn.prepareStatement(deleteSnapshotSql);
    	        repeatSt= conn.prepareStatement(repeatSql);

    	        st = conn.prepareStatement(sql);
    	        rs = st.executeQuery();	 
	      
				if(rs.next())	{ 
		    	   long id=rs.getLong(1);
		    	  
	    	       rs.close();
	    	       st.close();

	    	       while( id>0 )	{
		    	      deleteItemSt.setLong(1, id);
		    	      deleteItemSt.setLong(2, id+blockSize);
		    	      deleteItemSt.execute();
		    	      conn.commit();
		    	      
		    	      deleteSnapshotSt.setLong(1, id);
		    	      deleteSnapshotSt.setLong(2, id+blockSize);
		    	      deleteSnapshotSt.execute();
		    	      // Items and snapshot rows are committed separately. If the snapshot delete
		    	      // fails, its rows remain with their items gone, and a rerun still finds them
		    	      // because ranges are read from the snapshot table.
		    	      conn.commit();
	      
		    	      repeatSt.setLong(1, id+blockSize);
		    	      rs = repeatSt.executeQuery();
		    	   	
		    	      if(rs.next())	{ 
		    		     id=rs.getLong(1);
			    	  } else {
			    	     id=0;
			    	  }
			       }
	           }
	        }
			   
			logger.log(Level.INFO, "EXIT: repo = " + repo.getName() + ", idColName = " + idColName + ", whereClause = " + whereClause);
		} catch( Exception e )	{
			logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			throw e;
		} finally {
		    try{ if (rs!=null) rs.close(); } catch( Exception ex0 ) {}
		    try{ if (st!=null) st.close(); } catch( Exception ex0 ) {}
		    try{ if (deleteItemSt!=null) deleteItemSt.close(); } catch( Exception ex0 ) {}
		    try{ if (deleteSnapshotSt!=null) deleteSnapshotSt.close(); } catch( Exception ex0 ) {}
		    try{ if (repeatSt!=null) repeatSt.close(); } catch( Exception ex0 ) {}

		    try {
               if (customConnection!=null) customConnection.closeIfLocal();
            } catch (Exception ex) {}

		}
	}

  /**
   * Runs the delete statement repeatedly until it affects no more rows.
   * 
   * @param conn
   * @param sql
   */
  public static void deleteEfficientlyWithLimit(Connection conn, String sql) throws Exception
  {
    int cnt = 10000;

    PreparedStatement st = null;
    try
    {
      logger.log(Level.INFO, "ENTER: sql = " + sql);
      if (conn!=null && sql!=null && sql.length()>0)
      {
        st = conn.prepareStatement(sql);
        // cnt starts non-zero so the statement runs at least once, and the loop ends at the first
        // run that affects no rows. The statement must cap its own row count per run and must stop
        // matching rows it has already handled, or it never reaches 0. Nothing is committed here.
        while (cnt > 0) {
          cnt = st.executeUpdate();
        }
      }
      logger.log(Level.INFO, "EXIT:");
    } catch (Exception e) {
	  logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      throw e;
    }
    finally
    {
      try{ if (st!=null) st.close(); } catch( Exception ex0 )	{}
    }
  }

  /**
   * Runs the update statement repeatedly until it affects no more rows.
   * 
   * @param conn
   * @param sql
   */
  public static void updateEfficientlyWithLimit(Connection conn, String sql) throws Exception
  {
    int cnt = 10000;
    PreparedStatement st = null;

    try
    {
      logger.log(Level.INFO, "ENTER: sql = " + sql);
      if (conn!=null && sql!=null && sql.length()>0)
      {
        st = conn.prepareStatement(sql);
        // Same rule as the delete loop: the update must stop matching rows it has already changed,
        // or the loop never ends.
        while (cnt > 0) {
           cnt = st.executeUpdate();
        }
      }
      logger.log(Level.INFO, "EXIT:");
    } catch (Exception e) {
	  logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
	  throw e;  
    }
    finally
    {
      try{ if (st!=null) st.close(); } catch( Exception ex0 ) {}
    }
  }

	/**
	 * True if the exception message mentions a deadlock.
	 * 
	 * @param exception
	 * @return
	 */
	public boolean isDeadLockException(String exception) {
		
		if (exception == null) {
			return false;
		}
		
		// Case-sensitive: only the lower-case word matches.
		if (exception.indexOf("deadlock") != -1) {
			return true;
		} else  {
			return false;
		}
	}

  /**
   * Utility function to retrieve SQL privilege clause for table specified in voAlias
   * 
   * @param vo
   * @param voAlias
   * @param keyCol
   * @param checkPriv
   * @param bsession
   * @return
   */
  public static String getSQLPermissionClause(BaseValueObject vo, String voAlias, String keyCol, boolean checkPriv, Bsession bsession)
  {
    String sql="";
     
    // Unless all three hold, the result is "", so callers must not add a connector before an empty
    // clause.
    if (checkPriv && DataAccessHelper.usePrivilegesSQL(bsession, vo) && isSQLServer)
	{
	  // Access is granted by membership in group 1, or by a matching B_OBJ_SECURITY row. That row
	  // must be for the user, for one of the user's groups, or for nobody. Its bitmask must be odd
	  // (5 grants, 4 does not), and it must name this entity with either this object's id or a
	  // null id.
	  sql+="( "+
		"	EXISTS  "+ 
		"	( "+ 
		"		SELECT 1 FROM B_GROUP_USER gu  "+
		"		WHERE  "+
		"			gu.USER_ID="+bsession.getBuser().getUserId()+" AND  "+ 
		"			gu.GROUP_ID = "+1+       
		"	)  "+
		"	OR  "+
		"	EXISTS  "+
		"	( "+
		"		SELECT 1 FROM B_OBJ_SECURITY ep  "+
		"		WHERE  "+
		"			( "+
		"			ep.USER_ID="+bsession.getBuser().getUserId()+" or  "+
		"				(ep.USER_ID is NULL and ep.GROUP_ID is NULL) or  "+
		"				ep.GROUP_ID IN (SELECT gu.GROUP_ID FROM B_GROUP_USER gu WHERE gu.USER_ID="+bsession.getBuser().getUserId()+") "+
		"			) AND  "+
		"			( "+
		"				(ep.PERMISSION_BITMASK % 2)=1 "+
		"			) AND  "+
		"			( "+
		"			ep.OBJ_NAME='"+vo.getEntityName()+"'  "+
		"			) "+
		"			AND  "+
		"			( "+
		"				ep.OBJ_ID="+voAlias+"."+keyCol + " OR ep.OBJ_ID is null "+
		"			) "+
		"	) "+
		")";
	}
    // The clause refers to voAlias.keyCol, so the outer query must use that alias.
    return sql;
  }

	/**
	 * Checking data types compatibility
	 * 
	 * @param parentDataType
	 * @param childDataType
	 * @return
	 */
	public static boolean compatibleDataTypes( String parentDataType, String childDataType )
	{
		boolean returnVal = true;
		
		logger.log(Level.INFO, "ENTER: parentDataType = " + parentDataType + ", childDataType = " + childDataType);
		try {
			// Families are matched by substring, so "bigint" and "smallint" fall under INT and
			// "varchar" under CHAR. Decimal-like types match only by exact name. A parent type in
			// no family is compatible with anything.
			if ( parentDataType.toUpperCase().indexOf("INT") >= 0 || 
				 parentDataType.toUpperCase().indexOf("BIT") >= 0   )
			{
				if ( childDataType.toUpperCase().indexOf("INT") >= 0  || 
					 (childDataType.toUpperCase().indexOf("BIT") >= 0) )
				{ 
					//do nothing, compatible 
				} else {
					returnVal = false;
				}
			} else if (parentDataType.equalsIgnoreCase("real") || 
				       parentDataType.equalsIgnoreCase("double") || 
				       parentDataType.equalsIgnoreCase("decimal") || 
				       parentDataType.equalsIgnoreCase("numeric") || 
				       parentDataType.equalsIgnoreCase("float") ) {

	            if (childDataType.equalsIgnoreCase("real") || 
	  	            	childDataType.equalsIgnoreCase("double") || 
		            	childDataType.equalsIgnoreCase("decimal") || 
		            	childDataType.equalsIgnoreCase("numeric") || 
		            	childDataType.equalsIgnoreCase("float") ) {
	            	//do nothing, compatible 
	            } else {
	            	returnVal = false;
	            }
			} else if (parentDataType.toUpperCase().indexOf("CHAR") >= 0 ) {
				if ( childDataType.toUpperCase().indexOf("CHAR") >= 0  ) {
					//do nothing, compatible 
				} else {
					returnVal = false;
				}
			} else if (parentDataType.toUpperCase().indexOf("DATE") >= 0 || 
					   parentDataType.toUpperCase().indexOf("TIME") >= 0) {
				if ( childDataType.toUpperCase().indexOf("DATE") >= 0 || 
					 (childDataType.toUpperCase().indexOf("TIME") >= 0) ) {
					//do nothing, compatible 
				} else {
					returnVal = false;
				}
			} 
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ERROR checking data types: "+ e.getMessage());
		}

		logger.log(Level.INFO, "EXIT: parentDataType = " + parentDataType + ", childDataType = " + childDataType);
		return returnVal;
	}

    /**
     * Checks if the user is a security context user whose groups do not override
     * the user security context.
     * 
     * @param user : User that wants to run the EntityManager operation.
     * @return
     * @throws Exception
     */
    public static boolean isSecurityContextSpecialUser(Buser user) throws Exception {
    	boolean retValue = false;
    	Buser buser;
    	BgroupUser groupUser;
       	Bsession sysSession;

        logger.log(Level.FINE, "Enter");

    	try {
	    	// A null indicator counts as not set; only 1 qualifies.
	    	if (user.getSecurityContextUserInd()!=null && user.getSecurityContextUserInd().intValue() == 1) {
	    		retValue = true;

	    	    // The user is reloaded through the system session, not a caller session.
	    	    sysSession = getSystemUserSession();
		    	buser = adminFacade.getUser(user.getUserId(), true, sysSession);

		    	if (buser.getBgroupUsers()!=null) {
		    		for (Iterator<BgroupUser> iter = buser.getBgroupUsers().iterator(); iter.hasNext();) {
		    			groupUser = iter.next();
		    	    	if (groupUser.getBgroup().getOverrideUserSecCtxInd()!=null  &&
		    	    		groupUser.getBgroup().getOverrideUserSecCtxInd().intValue() == 1) {
		    	    	
		    	    		// One overriding group is enough, and this return skips the exit log.
		    	    		return false;
		    	    	}
		    		}
		    	}
	    	}
		} catch (Exception e) {
			throw e;
		}

        logger.log(Level.FINE, "Exit");
    	return retValue;
    }

    /**
     * Checks if the session user has groups with override user security context indicator
     * 
     * @param bsession : bsession that wants to run the EntityManager operation.
     * @return boolean - true If the group has the override user security context indicator
     * @throws Exception
     */
    public static boolean overwriteUserSecurityContext(Bsession bsession) throws Exception {

    	boolean overwriteUserSecContext=false;
    	
		// Groups are read with the caller's own session. A null list gives false.
		List<Bgroup> groupList = adminFacade.getUserGroupList(bsession.getBuser().getUserId(), bsession);
	    
	    if (groupList!=null) {
	    	for (Iterator<Bgroup> iter = groupList.iterator(); iter.hasNext();) {
	    		Bgroup group = iter.next();
	    		
	    		if (group.getOverrideUserSecCtxInd()!=null && group.getOverrideUserSecCtxInd().intValue()==1) {
	    			
	    			overwriteUserSecContext=true;
	    			break;
	    		}
	    	}
	    }
	    
    	return overwriteUserSecContext;
    }

	public static boolean userHasSecurityContextItemPermission(Bsession bsession, CustomRepositoryItem item) throws Exception {
		boolean retValue = false;
		logger.log(Level.FINE, "Enter");
		// A null session or item gives false.
		if (bsession != null && item != null) {
			// Admins pass every item.
			if (isSystemUser(bsession.getBuser(), bsession)) {
				return true;
			}
			// The master-detail object is fetched from the repository facade when the item does
			// not already carry one.
			MasterDetailObject mdo = item.getMasterDetailObject();
			if (mdo == null) {
				mdo = RepositoryFacade.getNewInstance().getMasterDetail(item.getRepositoryId(), bsession);
			}
			// Items in a repository whose securityContextInd is not 1 are open to everyone.
			if (mdo.getMasterRepository().getSecurityContextInd() == null || mdo.getMasterRepository().getSecurityContextInd().intValue() != 1) {
				return true;
			}
			// A null item context counts as 0. The session's context is treated the same way
			// below.
			long itemSecurityContextValue = 0L;
			if (item.getSecurityContextValue() != null) {
				itemSecurityContextValue = item.getSecurityContextValue().longValue();
			}
			boolean isSecurityContextSpecialUser = false;
			boolean overwriteUserSecContext = overwriteUserSecurityContext(bsession);
			if (!overwriteUserSecContext) { // a special user may only change items with their own security context
				isSecurityContextSpecialUser = isSecurityContextSpecialUser(bsession.getBuser());
			}
			long sessionSecurityContextValue = 0L;
			if (bsession.getBuser().getSecurityContextValue() != null) {
				sessionSecurityContextValue = bsession.getBuser().getSecurityContextValue().longValue();
			}
			// A special user passes only on an exact match. For example, session 7 and item 7
			// pass, and two null values pass as 0 and 0.
			if (isSecurityContextSpecialUser) { // this user has to check the current sc against the items values..
				if (sessionSecurityContextValue == itemSecurityContextValue) {
					retValue = true;
				}
			} else {
				// Users who are neither special nor in an overriding group get false.
				if (overwriteUserSecContext) {
					retValue = true;
				}
			}
		}
		logger.log(Level.FINE, "Exit");
		return retValue;
	}

	public static void dropTable(String tableName) throws Exception {
		PreparedStatement st = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			final Connection conn = customConnection.getConnection();
			// On PostgreSQL the drop uses IF EXISTS and the raw name. Elsewhere the name goes
			// through addBracketsOrQuotes and the drop fails if the table is missing. Any failure
			// is rethrown as a new Exception carrying the original text.
			if (isPostgreSQL) {
				st = conn.prepareStatement("DROP TABLE  IF EXISTS " + tableName);
				st.execute();
				st.close();
			} else {
				st = conn.prepareStatement("DROP TABLE " + addBracketsOrQuotes(tableName));
				st.execute();
				st.close();
			}
			// The drop is committed on this connection before it is closed through closeIfLocal.
			conn.commit();
		} catch (final Exception ex) {
			throw new Exception("Error remove output table:" + ex);
		} finally {
			if (st != null) {
				st.close();
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (final Exception e) {
			}
		}
	}

	public static void dropView(String vName) throws Exception {
		PreparedStatement st = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			final Connection conn = customConnection.getConnection();

			// Same pattern as dropTable, for views.
			if (isPostgreSQL) {
				st = conn.prepareStatement("DROP VIEW IF EXISTS " + vName);
				st.execute();
				st.close();
			} else {
				st = conn.prepareStatement("DROP VIEW " + addBracketsOrQuotes(vName));
				st.execute();
				st.close();
			}
			conn.commit();
		} catch (final Exception ex) {
			throw new Exception("Error remove view:" + ex);
		} finally {
			if (st != null) {
				st.close();
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (final Exception e) {
			}
		}
	}

	public static void commitHibernateTrx(Transaction trx) throws Exception {
		// Skipping an already committed transaction makes a second call harmless.
		if (trx != null && !trx.wasCommitted()) {
			trx.commit();
		}
	}

	/**
	 * Deletes using a query of the form "delete " + qryStr + " = :" + paramName.
	 *
	 * @param session
	 * @param qryStr
	 * @param paramName
	 * @param paramValue
	 * @throws Exception
	 */
	public static void sessionDelete(Session session, String qryStr, String paramName, Long paramValue) throws Exception {
		if (session != null) {
			// For example, qryStr "Bx as obj where obj.id" and paramName id give "delete Bx as obj
			// where obj.id = :id".
			Query qry = session.createQuery("delete " + qryStr + " = :" + paramName);
			qry.setParameter(paramName, paramValue);
			qry.executeUpdate();
		}
	}

	/**
	 * Same as above.
	 * @param session
	 * @param qryStr
	 * @param paramName
	 * @param paramValue
	 * @throws Exception
	 */
	public static void sessionDelete(Session session, String qryStr, String paramName, String paramValue) throws Exception {
		if (session != null) {
			Query qry = session.createQuery("delete " + qryStr + " = :" + paramName);
			qry.setParameter(paramName, paramValue);
			qry.executeUpdate();
		}
	}

	/**
	 * This method can be used for batch deletes. In this case you manually put the where clause into the qryString. Here
	 * is an example of batch delete:
	 * 
	 * from com.mitevan.epim.shared.model.extensions.BpriceTablePremium as obj  where obj.priceTableHeader = 100085
	 * 
	 * @param session
	 * @param qryStr
	 * @throws Exception
	 */
	public static void sessionDelete(Session session, String qryStr) throws Exception {
		if (session != null) {
			// The whole delete text comes from the caller and nothing is bound. A null session
			// does nothing.
			Query qry = session.createQuery("delete " + qryStr);
			qry.executeUpdate();
		}
	}

	/**
	 * The method will check the size of the Set.  It will return true if the Set has elements.
	 */
	public static boolean setHasElements(Set<?> aSet) {
		boolean retValue = false;
		// A null set counts as empty.
		if (aSet != null && aSet.size() > 0) {
			retValue = true;
		}
		return retValue;
	}

	private static boolean objHasLanguageAttr(BaseValueObject bvo, String attrName) throws Exception {
		boolean retValue = false;
		// Looks for a translated attribute called "name", ignoring case, among the values of this
		// entity's map entry. A missing entity entry gives false.
		final HashMap<String, LinkedHashMap<String, String>> objLangMap = EPIMConstants.getObjLanguageTranslatedAttrMap();
		HashMap<String, String> attrHash = null;
		if (objLangMap != null) {
			attrHash = objLangMap.get(bvo.getEntityName());
		}
		if (attrHash != null && attrHash.size() > 0) {
			final Iterator<String> attrIter = attrHash.values().iterator();
			while (attrIter.hasNext()) {
				final String attr = attrIter.next();
				if (attr.equalsIgnoreCase("name")) {
					retValue = true;
				}
			}
		}

		return retValue;
	}

	private static SearchCriteria hasNameCriteria(ArrayList<SearchCriteria> searchCriteria) throws Exception {
		boolean found = false;
		SearchCriteria retValue = null;
		if (searchCriteria != null && searchCriteria.size() > 0) {
			final Iterator<SearchCriteria> iter = searchCriteria.iterator();
			while (iter.hasNext() && !found) {
				final SearchCriteria sc = iter.next();
				// Only a key that is exactly "name", ignoring case, matches. A dotted key such as
				// "obj.name" does not.
				if (sc.getKey().equalsIgnoreCase("name")) {
					found = true;
					retValue = sc;
				}
			}
		}
		return retValue;
	}

	private static String getSQLEntityName(String entityName) {
		String retString = "";
		char chr;
		Character c;
		// Each upper-case letter gets an underscore before it. Other characters, digits included,
		// are dropped. For example, "parentId" becomes "PARENT_ID" and "BcodeSet" becomes
		// "_BCODE_SET".
		for (int index = 0; index < entityName.length(); index++) {
			chr = entityName.charAt(index);
			c = new Character(chr);
			if (Character.isLowerCase(chr)) {
				retString = retString + c.toString().toUpperCase();
			} else if (Character.isUpperCase(chr)) {
				retString = retString + "_" + c.toString().toUpperCase();
			}
		}
		return retString;
	}

	private static String getLangColName(String col) {
		String retValue = "ALL_LANGUAGES"; // all translations are held in a single XML column
		return retValue;
	}

	private static String getLangTagName(String col) {
		// Null when the map has no tag for this key.
		return EPIMConstants.OBJ_LANGUAGE_KEY_TAG_MAP.get(col);
	}

	public static String constructLanguageSQLWhereClause(String nameFilter, String langExt) throws Exception {
		Blanguage defaultLanguage = env.getDefLanguageObj();
		// For the default language this is a plain name match with one "?". Whether the operator
		// is LIKE or ILIKE is decided with the system session.
		if (!isDefaultLanguageSession(langExt, defaultLanguage)) {
			SearchCriteria sc = new SearchCriteria("name", " LIKE ", nameFilter);
			ArrayList<SearchCriteria> newScList = new ArrayList<SearchCriteria>();
			newScList.add(sc);
			return constructLanguageSQLWhereClause(newScList, null, langExt);
		} else {
			return "name" + getLikeSQL(getSystemUserSession()) + " ? ";
		}
	}

	private static String constructAllLanguagesSearchClause(SearchCriteria sc, SearchCriteria parentSearchCri, String langExt) throws Exception {

		String retValue = "";
		// The value must be a String. It is inlined as an N'...' literal with quotes doubled, not
		// bound.
		String queryValue = (String)sc.getValue();
		retValue = ".value('(/Doc/" 
			+ getLangTagName(sc.getKey()) + "/" + langExt + ")[1]',"
			+ "'nvarchar(max)')"
			+ sc.getOperator()
			+ "N'" + StringUtils.replace(queryValue, "'", "''")
			+ "'"
			+ addParentCriIfNeeded(parentSearchCri)
			+ ")";
		return retValue;
	}

	private static boolean isAllLanguagesField(String field) {
		boolean retValue = false;

		// A prefix test ignoring case, so "name", "description" and "tabName" all count as
		// translated fields.
		if (field.toLowerCase().startsWith("Name".toLowerCase())) {
			retValue = true;
		} else if (field.toLowerCase().startsWith("Desc".toLowerCase())) {
			retValue = true;
		} else if (field.toLowerCase().startsWith("TabName".toLowerCase())) {
			retValue = true;
		}
		return retValue;
	}

	private static String addParentCriIfNeeded(SearchCriteria parentSearchCri) throws Exception{
		String retValue = "";
		if (parentSearchCri != null) {
			final String parentColName = getSQLEntityName(parentSearchCri.getKey());
			// The parent value is inlined, not bound, and a String is quoted with doubled quotes.
			// For example, key parentId, "=" and 5 give " AND PARENT_ID=5".
			retValue = retValue + " AND " + parentColName	+ parentSearchCri.getOperator();
			if (!parentSearchCri.getOperator().equalsIgnoreCase(" IS NULL")) {
				if (parentSearchCri.getValue() instanceof String) {
					retValue = retValue + "'" + replaceSingleQuote((String) parentSearchCri.getValue()) + "'";
				} else {
					retValue = retValue + parentSearchCri.getValue();
				}
			}
		}
		return retValue;
	}

	public static String constructLanguageSQLWhereClause(ArrayList<SearchCriteria> searchCriteria, SearchCriteria parentSearchCri, String langExt) throws Exception {
	
		String retValue = " ";
		String langColName;
		String langName;
		String colName;
		if (searchCriteria != null && searchCriteria.size() > 0) {
			int num = 0;
			for (final Iterator<SearchCriteria> iter = searchCriteria.iterator(); iter.hasNext();) {
				final SearchCriteria sc = iter.next();
				if (num > 0) {
					retValue = retValue + " AND ";
				}
				num++;
				// A translated field matches in either of two ways. The translation for langExt is
				// missing or blank and the plain column matches the bound "?". Or the translation
				// text itself matches the value inline.
				if (isAllLanguagesField(sc.getKey())) {
					if (isPostgreSQL) {
						// falls back to the plain column when the translation is missing or blank
						langColName = getLangColName(sc.getKey());
						langName = StringUtils.replace((String)sc.getValue(), "'", "''");
						// The PostgreSQL branch names the plain column by its tag name. The SQL
						// Server branch uses the criterion key.
						retValue = retValue + "(((" + langColName + " is null OR not xpath_exists('/Doc/" + getLangTagName(sc.getKey()) + "/" + langExt + "', " + langColName + ") OR xpath_exists('/Doc/" + getLangTagName(sc.getKey()) + "/" + langExt + "[normalize-space(text())='''']', " + langColName + ")) AND " 
									+ getLangTagName(sc.getKey()) + sc.getOperator() + "?) OR (xpath_exists('/Doc/" + getLangTagName(sc.getKey()) + "/" + langExt + "[text() " + sc.getOperator() + "''" + langName + "'']', " + langColName + ")) " + addParentCriIfNeeded(parentSearchCri) + ")";
					} else {
						langColName = getLangColName(sc.getKey());
						retValue = retValue + "((" + langColName + " is null OR "
							+ langColName + ".value('count(/Doc/" 
							+ getLangTagName(sc.getKey()) + "/" + langExt + ")', 'int') = 0 OR "
							+ langColName + ".query('/Doc/" 
							+ getLangTagName(sc.getKey()) + "/" + langExt + "').value('.','nvarchar(max)') = N'')"
							+ " AND " 
							+ sc.getKey()
							+ sc.getOperator()	+ "?"
							+ addParentCriIfNeeded(parentSearchCri) + ")"
							+ " OR ("
							+ (langColName + constructAllLanguagesSearchClause(sc, parentSearchCri, langExt));
					}
				} else {
					// Text after the first dot is kept and turned into a SQL column name. For
					// example, "brule.ruleId" becomes "RULE_ID".
					colName = sc.getKey();
					final int dotPos = colName.indexOf(".");
					if (dotPos > 0) {
						colName = colName.substring(dotPos + 1);
					}
					colName = getSQLEntityName(colName);
					retValue = retValue + colName + sc.getOperator();
					// Each non-translated criterion adds one "?" unless its operator is " IS
					// NULL". Callers bind in criteria order.
					if (!sc.getOperator().equalsIgnoreCase(" IS NULL")) {
						retValue = retValue + "?";
					}
				}
			}
		}
		return retValue;
	}

	/**
	 * If the criteria filter on the name of an object that has a translated name and the session is not in the
	 * default language, the object table is queried for the matching ids and the criteria are replaced with an
	 * IN criterion on those ids.
	 * @param searchCriteria
	 * @param bvo
	 * @param bsession
	 * @return ObjLanguageSQLClause, or null when no replacement is needed
	 * @throws Exception
	 */
	public static ObjLanguageSQLClause getObjLanguageHqlClause(ArrayList<SearchCriteria> searchCriteria, BaseValueObject bvo, Bsession bsession) throws Exception {
		ObjLanguageSQLClause olsc = null;
		final SearchCriteria nameCri = hasNameCriteria(searchCriteria);
		final boolean objHasNameLanguageAttr = objHasLanguageAttr(bvo, "name");
		final Blanguage defaultLanguage = env.getDefLanguageObj();
		// Sessions in the default language, or with no language, need no replacement and get null.
		if (!isDefaultLanguageSession(bsession, defaultLanguage)) {
			PreparedStatement st = null;
			ResultSet rs = null;
			CustomDbConnection customConnection = null;
			// Only when the entity has a translated name and a name criterion is present.
			if (objHasNameLanguageAttr && nameCri != null) {
				olsc = new ObjLanguageSQLClause();
				final Blanguage language = getLanguage(bsession);
				final String priKeyName = bvo.getSQLPrimaryKeyName();
				final String entityName = bvo.getSQLEntityName(bvo.getEntityName());
				final String langExt = language.getExtension();
				final String whereClause = constructLanguageSQLWhereClause(searchCriteria, null, langExt);
				final ArrayList<Long> idList = new ArrayList<Long>();
				final String sql = "SELECT "
						+ priKeyName
					+ " FROM "
							+ entityName
						+ " WHERE "
						+ whereClause;
				try {
					customConnection = new CustomDbConnection();
					final Connection conn = customConnection.getConnection();
					st = conn.prepareStatement(sql);
					Iterator<SearchCriteria> iter = searchCriteria.iterator();
					int i = 1;
					// Every criterion is bound in list order, as a String or else as a Long.
					while (iter.hasNext()) {
						SearchCriteria sc = iter.next();
						if (sc.getValue() instanceof String) {
							st.setString(i++, (String) sc.getValue());
						} else {
							st.setLong(i++, (Long) sc.getValue());
						}
					}
					rs = st.executeQuery();
					while (rs.next()) {
						idList.add(new Long(rs.getLong(1)));
					}
					rs.close();
					st.close();
					// -1 is added so the IN list built below is never empty.
					if (idList.size() == 0) {
						idList.add(new Long(-1));
					}
					olsc.setIdList(idList);
					// All original criteria, not just the name, are replaced by this IN criterion.
					// The other filters were already applied in the SQL lookup above.
					SearchCriteria sc = new SearchCriteria(bvo.getPrimaryKeyName()," IN ", idList);
					ArrayList<SearchCriteria> newScList = new ArrayList<SearchCriteria>();
					newScList.add(sc);
					olsc.setSearchCriteria(newScList);
				} catch (final Exception e) {
					throw e;
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
					} catch (final Exception e) {
					}
					try {
						if (st != null) {
							st.close();
						}
					} catch (final Exception e) {
					}
					try {
						if (customConnection != null) {
							customConnection.closeIfLocal();
						}
					} catch (final Exception e) {
					}
				}
			}
			
		}
		return olsc;
	}

	public static boolean isDeadlock(Exception ex) {
		boolean retVal = false;
		// The message is lower-cased first, so any case of "deadlock" or "rerun the transaction"
		// counts.
		if (ex.getMessage().toLowerCase().indexOf("deadlock") != -1 || ex.getMessage().toLowerCase().indexOf("rerun the transaction") != -1) {
			retVal = true;
		}
		return retVal;
	}

	private static void closeStmt(PreparedStatement stmt) {
		try {
			// isClosed can throw as well, so both the check and the close are guarded.
			if (stmt != null && ! stmt.isClosed()) {
				try {
					stmt.close();
				} catch (Exception e) {
					// nothing can be done here
				}
			}
		} catch (Exception e2) {
			// an error was encountered in the check... We can ignore
		}
	}

	public static void doDBRetryExceptionLogic(Exception e, CustomDbConnection customConnection, DBStmt dbStmt, DBRetryInfo retry) throws Exception {
		boolean isDeadlock = isDeadlock(e);
		// A retry that is needed waits one interval first.
		final boolean doRetry = retry.isRetryNeeded(e, "executeWithRetry");
		if (doRetry) {  
			Thread.sleep(retry.getInterval());
		}
		// Failures that are not deadlocks, before the last retry, wait again, close the statement
		// and the thread's connection, and prepare the statement on a new CustomDbConnection. The
		// new connection reaches the caller only through dbStmt, because the parameter is
		// reassigned locally.
		if (!isDeadlock && !retry.isLastRetry()) {
			// reset the connection and statement before the next attempt
			logger.fine("Database problem, reset the connection and statement");
			Thread.sleep(retry.getInterval());
			closeStmt(dbStmt.getStmt());
			closeConnection();
			customConnection = new CustomDbConnection();
			dbStmt.prepareStmt(customConnection.getConnection());
		}
	}

	public static void execute(CustomDbConnection customConnection, DBStmt dbStmt) throws Exception {
		
		// Calls executeWithRetry with a cleared DBRetryInfo until it reports the last retry. A
		// failure that needs no retry propagates out.
		DBRetryInfo retry = new DBRetryInfo(logger);
		do {
			retry.clear();
			executeWithRetry(customConnection, dbStmt, retry);
		} while (!retry.isLastRetry());
	}

	private static void executeWithRetry(CustomDbConnection customConnection, DBStmt dbStmt, DBRetryInfo retry) throws Exception {
		boolean isDeadlock = false;
		try {
			// On success the method returns at once.
			dbStmt.getStmt().execute();
			return;
		} catch (final Exception e) {
			isDeadlock = isDeadlock(e);
			final boolean doRetry = retry.isRetryNeeded(e, "executeWithRetry");
			if (doRetry) {  
				Thread.sleep(retry.getInterval());
			}
			if (!isDeadlock && !retry.isLastRetry()) {
				// reset the connection and statement before the next attempt
				logger.fine("Database problem, reset the connection and statement");
				Thread.sleep(retry.getInterval());
				closeStmt(dbStmt.getStmt());
				closeConnection();
				customConnection = new CustomDbConnection();
				dbStmt.prepareStmt(customConnection.getConnection());
			}
			// Returning here leaves the decision to execute's loop, which tries again until
			// DBRetryInfo reports the last retry.
			if (doRetry) {
				return;
			}
			logger.fine("ERROR: executeWithRetry: exception: " + e.getMessage());
			throw e;
		} 
	}

	public static List executeQueryWithoutPermissions(Bsession bsession,
			Session session, BaseValueObject vo,
			ArrayList<SearchCriteria> searchCriteria,
			ArrayList<SortCriteria> sortCriteria, boolean checkPriv,
			boolean getLanguageTranslations) throws Exception {

		StringBuffer sql = null;

		// Builds the query exactly as the seven-argument executeQuery does, but returns the list
		// without setting permitted operations on each row.
		sql = new StringBuffer("from " + vo.getEntityName() + " as obj ");
		logger.finest("before where:" + sql.toString());
		
		ObjLanguageSQLClause multiLangNameClause = getObjLanguageHqlClause(searchCriteria, vo, bsession);
		HashMap<String, ArrayList<SearchCriteria>> filterGroups = null;
		if (multiLangNameClause != null){
			searchCriteria = multiLangNameClause.getSearchCriteria();
		}
		filterGroups = appendCriteriaWhereClause(searchCriteria, sql);
	
		if (checkPriv && usePrivilegesSQL(bsession, vo)) {
			if (searchCriteria != null && searchCriteria.size() > 0) {
				sql.append(" AND "
						+ getSQLPrivilegeClause(vo.getEntityName(), vo.getPrimaryKeyName()));
			} else {
				sql.append(" WHERE "
						+ getSQLPrivilegeClause(vo.getEntityName(), vo.getPrimaryKeyName()));
			}
		}
		
		
		logger.finest("after where:" + sql.toString());
		
        buildOrderBy(sortCriteria, sql, vo);
        logger.finest("after sort:" + sql.toString());
        
		final Query query = session.createQuery(sql.toString());
		
		logger.finest(query.getQueryString());
		
		Buser user = null;
		if (bsession != null) {
			user = bsession.getBuser();
		}
		
		replaceCriteriaWhereParameters(bsession, filterGroups, query, user, vo, checkPriv);
		
        return query.list();
	}

/**
 * 
 * 	query has to be fully created:
 * 	"from BobjectType as obj where name = :name"
 * @param bsession
 * @param session
 * @param query
 * @param namedParam
 * @return
 */
	public static List executeQuery(Bsession bsession, Session session, String query, Map<String, Object> namedParam) 
	{
		logger.fine("Method Start: executeQuery without pagination");
		// Passing 0 and 0 turns pagination off.
		return executeQuery(bsession, session, query, namedParam,0,0);
	}

	public static List executeQuery(Bsession bsession, Session session, String query, Map<String, Object> namedParam, int fetchStart, int fetchSize) 
	{
		logger.fine("Method Start: executeQuery");
		List returnList = new ArrayList();
		
		try
		{
		 Query queryCrt = session.createQuery(query);
		 for(Map.Entry<String, Object> entry : namedParam.entrySet())
		 {
			 // List values are bound with setParameterList, for use with IN (:name). Any other
			 // value, other collections included, is bound as a single parameter.
			 if(entry.getValue() instanceof List)
				 queryCrt.setParameterList(entry.getKey(), 
						 (List) entry.getValue()); 
			 else
				 queryCrt.setParameter(entry.getKey(), entry.getValue());
		 }
		 
		 // Pagination applies only when both values are non-zero. For example, fetchStart 1 and
		 // fetchSize 20 give first result 0 and at most 20 rows.
		 if(fetchStart != 0 && fetchSize != 0)
		 {
			 // Hibernate counts from 0, fetchStart counts from 1.
			 fetchStart = fetchStart -1;
			 
			 queryCrt.setFirstResult(fetchStart);
			 queryCrt.setMaxResults(fetchSize);
		 }
		 returnList = queryCrt.list();
		}
		catch(Exception e)
		{
			// Errors, including a null parameter map, are only logged. The caller then gets the
			// empty list created at the start.
			logger.severe("Error while executing query",e);
		}
		logger.fine("Method End: executeQuery");
		return returnList; 
	}
}
