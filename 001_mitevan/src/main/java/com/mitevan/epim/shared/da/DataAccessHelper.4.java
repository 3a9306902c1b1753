package com.mitevan.epim.shared.da;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.internal.SessionImpl;

/**
 * Miscellaneous methods shared between daos. 
 */
public class DataAccessHelper
{
	/**
	 * Shared by every caller, so the dialect flags below and all dialect branches depend on this
	 * one configuration.
	 */
	private static EnvironmentManager env = EnvironmentManager.getInstance();
	private static EPIMLogger			logger							= EPIMLogManager.getInstance().
																				getLogger("com.mitevan.epim.db");
	private static SessionFactory factory;

	/**
	 * Each thread owns its own session, connection and BmriSQL. A pooled thread keeps whatever is
	 * left here, so work that opens one must end with closeSession or closeConnection.
	 */
	private static final ThreadLocal<Session> tls = new ThreadLocal<Session>();
	private static final ThreadLocal<Connection> tlc = new ThreadLocal<Connection>();
	private static final ThreadLocal<BmriSQL> tlb = new ThreadLocal<BmriSQL>();

	private static AdminFacade		adminFacade  			= AdminFacade.getNewInstance();		
	
	/* Is this instance of EPIM connected to an SQL Server database? */	
	public static boolean isSQLServer = env.getConfig("epim.connection.dialect").trim().indexOf("SQLServer") > 0;
	/**
	 * Both flags need the name to occur after the first character of the trimmed dialect, as in a
	 * package-qualified dialect class name. When neither is set, every branch below treats the
	 * database as Oracle.
	 */
	public static boolean isPostgreSQL = env.getConfig("epim.connection.dialect").trim().indexOf("PostgreSQL") > 0;
	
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
		Buser user = bsession.getBuser();
		// Parameters can only be bound once the query has been created from the final HQL text.
		replaceCriteriaWhereParameters( bsession, filterGroups, query, user, vo );

		List results = query.list();
		return results;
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
		String serverDialect = env.getConfig("epim.connection.dialect").trim();
		if (serverDialect.indexOf("SQLServer") > 0) {
			dateSQL = "cast('" + safeValue + "' as datetime) ";
		}
		else {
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
		int dateStringLength = 50;
		return dateStringLength;
	}

	/**
	 * getViewNameSelectString - get dbms specific software string to use for building a select to get the EPIM views in the database
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getViewNameSelectString() throws Exception
	{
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
        resetSession();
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
		return tlc.get();
	}
	   	
    /** 
     * closes the current connection if one is open 
     * @throws Exception
     */ 
    public static void closeConnection() throws Exception { 
        Connection c = tlc.get(); 
        tlc.set(null);
        if (c != null) {
        	c.close();
        }
        BmriSQL bmriSQL = tlb.get();
        if (bmriSQL != null) {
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
		BmriSQL bmriSQL = tlb.get();
	    return bmriSQL;		
	}
	
	/**
	 * getDatabaseServerIndex - 0 for Oracle, 1 for SQL Server, 2 for PostgreSQL
	 * 
	 * @return
	 */
	public static int getDatabaseServerIndex() {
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
	
}
