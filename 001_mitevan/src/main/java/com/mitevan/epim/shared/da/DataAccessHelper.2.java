package com.mitevan.epim.shared.da;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ObjLanguageSQLClause;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Data access helpers for building and running queries with privilege checks, criteria binding and sorting.
 */
public class DataAccessHelper
{
	private static EnvironmentManager env = EnvironmentManager.getInstance();
	private static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.db");
	private static AdminFacade adminFacade= AdminFacade.getNewInstance();
	private static String OP_FOR_USER_STR1 =  "SELECT priv.permissionBitmask FROM BobjSecurity priv WHERE ((priv.buser.userId = ";
	private static String OP_FOR_USER_STR2  = ") OR (priv.buser.userId is NULL and priv.bgroup.groupId is NULL) OR (priv.bgroup.groupId IN (SELECT gu.bgroup.groupId FROM BgroupUser gu WHERE gu.buser.userId = ";
	private static String OP_FOR_USER_STR3  = "))) AND priv.objName = '";
	private static String OP_FOR_USER_STR4  = "' AND (priv.objId is null";
	private static String OP_FOR_USER_STR5  = " OR priv.objId = ";
	public static boolean isSQLServer = env.getConfig("epim.connection.dialect").trim().indexOf("SQLServer")>0;
	public static boolean isPostgreSQL = env.getConfig("epim.connection.dialect").trim().indexOf("PostgreSQL")>0;

	private static Bsession systemUserSession=null;

	/**
	 * Assigns the parameter values to the Query or SQL Statement builder, The parameters are assigned by the key in
	 * the groupKey. The sequential number is used to make the strings different for the same key.
	 */
	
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
				for (iterKeys = groupList.iterator(), keyIndex=0; iterKeys.hasNext(); keyIndex++)
				{
	    		    searchElement = iterKeys.next();
					if (searchElement.getValue() != null)
					{
					  // If the operator is using an IN clause, then we need to bind every value in the list, otherwise bind with the value
					    if ((searchElement.getOperator().equals(" IN ") ) || (searchElement.getOperator().equals(" NOT IN ") ))
						{
							int i=0;
							
							if (searchElement.getValue() instanceof Collection) 
							{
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
								Object[] objArr = (Object[]) searchElement.getValue();
								for (int i2=0; i2<objArr.length; i2++) {
									pQuery.setParameter(("obj_" + modifyKey(searchElement.getKey())) + keyIndex +"_"+ i2, objArr[i2]);
									logger.finest(("obj_" + modifyKey(searchElement.getKey())) + keyIndex +"_"+ i2 +","+ objArr[i2]);
								}
							}
							else
							{
								pQuery.setParameter(("obj_" + modifyKey(searchElement.getKey())) + keyIndex , getSearchElementValue(searchElement));	
								logger.finest(("obj_" + modifyKey(searchElement.getKey()))+ keyIndex +","+  searchElement.getValue());
							}
						}
						else
						{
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
			pQuery.setParameter(("gu_user2"), pUser.getUserId());
			// Bind the user id for the user query
			pQuery.setParameter(("ep_user"), pUser.getUserId());
		}
		return;
	}
	
	
	
	// On PostgreSQL, LIKE values are upper-cased unless the POSTGRES_USE_ILIKE server property is false
	public static Object getSearchElementValue(SearchCriteria sc){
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
				
				for (iterKeys = groupList.iterator(); iterKeys.hasNext();keyIndex++)
				{
	    		  searchElement = (SearchCriteria) iterKeys.next();
	    		  Object obj = searchElement.getValue();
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
				}
			}
		}
	}
	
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
		
		if (userID == 1) return true;
		
		Boolean isAdminUser = DataCacheManager.isAdminUser(userID);
		
		if(isAdminUser != null)
				return isAdminUser;
			
		PreparedStatement pst = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		 
		try
		{	
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			pst = conn.prepareStatement("select count(*) from b_group_user where user_id=? and group_id=1");
		    pst.setLong(1,userID);
		    rs = pst.executeQuery();
		    long num=0;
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
			operation = new Integer(31743);
		}
		else
		{		
		  	sqlString = OP_FOR_USER_STR1 + user.getUserId() + OP_FOR_USER_STR2 + user.getUserId() + OP_FOR_USER_STR3 + vo.getEntityName() + OP_FOR_USER_STR4;
		    
		    if (vo.getPrimaryKeyValue() != 0)
			    sqlString = sqlString + OP_FOR_USER_STR5 + vo.getPrimaryKeyValue();

		    sqlString = sqlString + ")";

		    Query query = session.createQuery(sqlString);
		    
		    List<?> results = query.list();
		
			if (!results.isEmpty())
			{			
				int combinedOperation = 0;
				boolean hierarchyObj=false;
				boolean taxonomyObj=false;
				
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


	// Returns the privileges the user has on a hierarchy type (such as Taxonomy or Hierarchy) as a whole,
	// not on a specific node of that type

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
		StringBuffer sql = new StringBuffer("from " + vo.getEntityName() + " as " + vo.getEntityName() +" "); 
		
		if (searchStr != null && searchStr.length()!=0)
		  sql.append("where ").append(searchStr );
				
		// if privilege SQL is used, add it to the where clause
		if (checkPriv && usePrivilegesSQL(bsession, vo))
		{
			if ( (searchStr != null) && (searchStr.length() > 0) ) 
			    sql.append(" AND " + getSQLPrivilegeClause(vo.getEntityName(), vo.getPrimaryKeyName())) ;
	        else 
		        sql.append(" WHERE "+getSQLPrivilegeClause(vo.getEntityName(), vo.getPrimaryKeyName())) ;		    	 
	    }

		if (sortStr != null && sortStr.length()!=0) {
		    sql.append(" ORDER BY ").append(sortStr);
		}
			
		Query query = session.createQuery(sql.toString());
		
	    Buser user = null;
		if(bsession != null) {
		  user = bsession.getBuser();
		}
		
		List results = query.list();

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

	public static List executeQuery(Bsession bsession, Session session, BaseValueObject vo, ArrayList<SearchCriteria> searchCriteria, ArrayList<SortCriteria> sortCriteria, boolean checkPriv, boolean getLanguageTranslations) throws Exception {
		boolean usePrivsSql = usePrivilegesSQL(bsession, vo);
		StringBuffer sql = null;
		 
		sql = new StringBuffer("from " + vo.getEntityName() + " as obj ");
			
		logger.finest("before where:" + sql.toString() );

		ObjLanguageSQLClause multiLangNameClause = getObjLanguageHqlClause(searchCriteria,vo, bsession );
		
		HashMap<String, ArrayList<SearchCriteria>> filterGroups = null;
		if (multiLangNameClause != null) {
			searchCriteria = multiLangNameClause.getSearchCriteria();
		}
		filterGroups = appendCriteriaWhereClause(searchCriteria, sql); 
				 
		if (checkPriv && usePrivsSql)  
		{
			if ( (searchCriteria != null) && (searchCriteria.size() > 0) ) 
			    sql.append(" AND " + getSQLPrivilegeClause(vo.getEntityName(), vo.getPrimaryKeyName())) ;
	        else 
	         sql.append(" WHERE "+getSQLPrivilegeClause(vo.getEntityName(), vo.getPrimaryKeyName())) ;		    	 
	    }
			
		logger.finest("after where:" + sql.toString() );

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
		String dbType="ora.";
		String returnDataType =dataType;
		if(isSQLServer){
			dbType = "mssql.";
		}else if(isPostgreSQL){
			dbType = "postgresql.";
		}
		try{
		returnDataType = env.getConfigProperty("plt.map."+dbType+dataType.toUpperCase());	
		}catch(Exception e){
			// No mapping available for this data type
		  returnDataType="";
		}
		return returnDataType;
	}
}
