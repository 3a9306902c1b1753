package com.mitevan.epim.shared.da;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.DBStmt;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.ObjLanguageSQLClause;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Database helpers for building SQL and HQL clauses, running queries with retry handling,
 * and checking security context permissions.
 */
public class DataAccessHelper {

	private static EnvironmentManager env = EnvironmentManager.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.db");
	public static boolean isPostgreSQL = env.getConfig("epim.connection.dialect").trim().indexOf("PostgreSQL") > 0;

	public static boolean userHasSecurityContextItemPermission(Bsession bsession, CustomRepositoryItem item) throws Exception {
		boolean retValue = false;
		logger.log(Level.FINE, "Enter");
		if (bsession != null && item != null) {
			if (isSystemUser(bsession.getBuser(), bsession)) {
				return true;
			}
			MasterDetailObject mdo = item.getMasterDetailObject();
			if (mdo == null) {
				mdo = RepositoryFacade.getNewInstance().getMasterDetail(item.getRepositoryId(), bsession);
			}
			if (mdo.getMasterRepository().getSecurityContextInd() == null || mdo.getMasterRepository().getSecurityContextInd().intValue() != 1) {
				return true;
			}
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
			if (isSecurityContextSpecialUser) { // this user has to check the current sc against the items values..
				if (sessionSecurityContextValue == itemSecurityContextValue) {
					retValue = true;
				}
			} else {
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
			if (isPostgreSQL) {
				st = conn.prepareStatement("DROP TABLE  IF EXISTS " + tableName);
				st.execute();
				st.close();
			} else {
				st = conn.prepareStatement("DROP TABLE [" + tableName + "]");
				st.execute();
				st.close();
			}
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

			if (isPostgreSQL) {
				st = conn.prepareStatement("DROP VIEW IF EXISTS " + vName);
				st.execute();
				st.close();
			} else {
				st = conn.prepareStatement("DROP VIEW [" + vName + "]");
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
			Query qry = session.createQuery("delete " + qryStr);
			qry.executeUpdate();
		}
	}

	/**
	 * The method will check the size of the Set.  It will return true if the Set has elements.
	 */
	public static boolean setHasElements(Set<?> aSet) {
		boolean retValue = false;
		if (aSet != null && aSet.size() > 0) {
			retValue = true;
		}
		return retValue;
	}

	
	private static boolean objHasLanguageAttr(BaseValueObject bvo, String attrName) throws Exception {
		boolean retValue = false;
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
		String retValue = EPIMConstants.OBJ_LANGUAGE_KEY_TAG_MAP.get(col);
		return retValue;
	}

	public static String constructLanguageSQLWhereClause(String nameFilter, String langExt) throws Exception {
		Blanguage defaultLanguage = env.getDefLanguageObj();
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
			retValue = retValue + " AND " + parentColName	+ parentSearchCri.getOperator();
			if (!parentSearchCri.getOperator().equalsIgnoreCase(" IS NULL")) {
				retValue = retValue + parentSearchCri.getValue();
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
				if (isAllLanguagesField(sc.getKey())) {
					if (isPostgreSQL) {
						// falls back to the plain column when the translation is missing or blank
						langColName = getLangColName(sc.getKey());
						langName = StringUtils.replace((String)sc.getValue(), "'", "''");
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
					colName = sc.getKey();
					final int dotPos = colName.indexOf(".");
					if (dotPos > 0) {
						colName = colName.substring(dotPos + 1);
					}
					colName = getSQLEntityName(colName);
					retValue = retValue + colName + sc.getOperator();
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
		if (!isDefaultLanguageSession(bsession, defaultLanguage)) {
			PreparedStatement st = null;
			ResultSet rs = null;
			CustomDbConnection customConnection = null;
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
					if (idList.size() == 0) {
						idList.add(new Long(-1));
					}
					olsc.setIdList(idList);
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
				}
			}
			
		}
		return olsc;
	}

	public static boolean isDeadlock(Exception ex) {
		boolean retVal = false;
		if (ex.getMessage().toLowerCase().indexOf("deadlock") != -1 || ex.getMessage().toLowerCase().indexOf("rerun the transaction") != -1) {
			retVal = true;
		}
		return retVal;
	}
	
	private static void closeStmt(PreparedStatement stmt) {
		try {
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
	}

	public static void execute(CustomDbConnection customConnection, DBStmt dbStmt) throws Exception {
		
		DBRetryInfo retry = new DBRetryInfo(logger);
		do {
			retry.clear();
			executeWithRetry(customConnection, dbStmt, retry);
		} while (!retry.isLastRetry());
	}

	private static void executeWithRetry(CustomDbConnection customConnection, DBStmt dbStmt, DBRetryInfo retry) throws Exception {
		boolean isDeadlock = false;
		try {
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

		sql = new StringBuffer("from " + vo.getEntityName() + " as obj ");
		logger.finest("before where:" + sql.toString());
		
		ObjLanguageSQLClause multiLangNameClause = getObjLanguageHqlClause(searchCriteria, vo, bsession);
		HashMap<String, ArrayList<SearchCriteria>> filterGroups = null;
		if (multiLangNameClause != null){
			searchCriteria = multiLangNameClause.getSearchCriteria();
		}
		filterGroups = appendCriteriaWhereClause(searchCriteria, sql);
	
		if (checkPriv) {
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
		
        final List results = query.list();
        
		return results;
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
			 if(entry.getValue() instanceof List)
				 queryCrt.setParameterList(entry.getKey(), 
						 (List) entry.getValue()); 
			 else
				 queryCrt.setParameter(entry.getKey(), entry.getValue());
		 }
		 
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
			logger.severe("Error while executing query",e);
		}
		logger.fine("Method End: executeQuery");
		return returnList; 
	}
}
