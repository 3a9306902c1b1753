package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class AdminFacade extends BaseFacade{

	private SessionFactory factory;
	
	/**
	 * Returns a Map to hold information for the Id of and login of a list of Buser
	 * 
	 * @param bsession currently logged in user
	 * @return map with key = id and value = login
	 * @throws CatalogException on error
	 */
	public OrderedHashMap<Long,String> getUserLoginMap(Bsession bsession) throws Exception{
		// Maps each user id to its login, inserted in login order. Rows with a null id are skipped
		// and a null login is stored as "NOT AVAILABLE".
		OrderedHashMap<Long,String> userMap = new OrderedHashMap<Long,String>();
		java.sql.PreparedStatement st = null;
		java.sql.ResultSet rs = null;
		CustomDbConnection customConnection = null;    	    
		try {
			getLogger().log(Level.FINE, "Enter");
			//open jdbc connection
			customConnection = new CustomDbConnection();
			Connection conn	= customConnection.getConnection();
			st = conn.prepareStatement("select user_Id, login from B_USER ORDER BY login");	   
			rs = st.executeQuery();
			if(rs!=null) {
				while(rs.next()) {
					long userId = rs.getLong(1);				
					Long user = null;
					if(rs.wasNull())
						user = null;
					else
						user = new Long(userId);	
					String login = rs.getString(2);
					if (rs.wasNull())
						login = "NOT AVAILABLE";				
					if (user!=null)
						userMap.put(user, login);
				}	
				rs.close();
			}

			st.close();
		}catch(Exception e){
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
			Object[] vargs = {};
			throw new CatalogException(  
					"admin.facade", 
					"admin.facade.error.getUserList", 
					vargs,e,bsession);
		}
		finally{
			// The statement and result set are closed again here so a failure part way through
			// still releases them. Close errors are ignored.
			if(rs!=null) try {rs.close();} catch(Exception e) { /*Ignore*/}
			if(st!=null) try {st.close();} catch(Exception e) { /*Ignore*/}
			try{
				//close jdbc connection
				if (customConnection!=null)
					customConnection.closeIfLocal();
			}
			catch(Exception e){
				/* Ignore */
			}
		}			
		return userMap;
	}


	@SuppressWarnings({ "unchecked", "resource" })
	public PagedArrayList<Buser> getPagedUserList(Long currentPage, Long rowsPerPage, String nameFilter, String sortBy, boolean sortAsc, Bsession bsession) throws Exception{
		PagedArrayList<Buser> userList = new PagedArrayList<Buser>();
		java.sql.PreparedStatement st = null;
		java.sql.ResultSet rs = null;
		CustomDbConnection customConnection = null;    	    
		try {
			getLogger().log(Level.FINE, "Enter");
			//open jdbc connection
			customConnection = new CustomDbConnection();
			Connection conn	= customConnection.getConnection();
			long count = 0;

			//********************************************************************
			//Begin -  row count block
			//********************************************************************
			String countQuery = "SELECT COUNT(*) AS cnt FROM B_USER obj";
			String permissionClause = DataAccessHelper.getSQLPermissionClause(new Buser() , "obj", "USER_ID", true, bsession);			
			if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")) {				
				// Only one trailing wildcard is removed before % is appended, so "adm*" and "adm%"
				// both become "adm%", "adm" becomes "adm%", and a bare "*" becomes "%", matching
				// every login.
				if (nameFilter.endsWith("%")|| nameFilter.endsWith("*")) {
					//strip off the trailing % or * wildcard, a % is appended below
					nameFilter = nameFilter.substring(0, nameFilter.length()-1);
				}			
				nameFilter+='%';				
				countQuery = countQuery + " WHERE obj.LOGIN " +  DataAccessHelper.getLikeSQL(bsession) + "?";
			}

			// This clause is joined with AND after the name filter and with WHERE without it. The
			// page query repeats the same test, so both queries must filter identically or the
			// count and the page disagree.
			if (permissionClause!=null && permissionClause.length() > 0) {
				if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" "))
					countQuery = countQuery + " AND " + permissionClause;
				else
					countQuery = countQuery + " WHERE " + permissionClause;
			}

			getLogger().log(Level.INFO, "countQuery="+countQuery);

			int parameterIndex = 1;			
			st = conn.prepareStatement(countQuery);			
			// The name filter is the first placeholder when present. After the % is appended it
			// can never be blank, so every later test of it gives the same answer as the one that
			// built the SQL.
			if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")) st.setString(parameterIndex++, nameFilter);																					
			rs = st.executeQuery();		
			if(rs!=null) {
				while(rs.next()) {  
					count = rs.getLong(1);
					if (rs.wasNull()) count = 0;

				}
				rs.close();
			}
			st.close();
			conn.commit();
			// A null page is taken as page 1 and a null page size as 0. The start and end rows
			// used below come from this call.
			userList.setPages(count,currentPage == null ? 1 : currentPage.longValue(), rowsPerPage == null ? 0 : rowsPerPage.longValue());
			//********************************************************************
			//END - row count block
			//********************************************************************

			//********************************************************************
			//Begin - search block
			//********************************************************************	
			if (count > 0) {

				String query = "with PagedResult as ( SELECT obj.USER_ID, row_number() over (order by ";			
				// only plain column names are accepted as sort column
				if (sortBy!=null && sortBy.trim().length()>0 && sortBy.trim().matches("\\w+")) {
					query+= "obj."+sortBy;
					if (sortAsc) query+= " ASC";
					else query+=" DESC";
				}					
				else {
					query+="obj.LOGIN ASC";
				}			
				query += " ) as RowNumber FROM B_USER obj";

				if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")) {			
					query = query + " WHERE obj.LOGIN " + DataAccessHelper.getLikeSQL(bsession) + " ?";
				}
				
				if (permissionClause!=null && permissionClause.length() > 0) {
					if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" "))
						query = query + " AND " + permissionClause;
					else
						query = query + " WHERE " + permissionClause;
				}

				query += ") select * from PagedResult where ";			
				query+= "RowNumber between ? and ? ";

				getLogger().log(Level.INFO, "query="+query);

				parameterIndex = 1;				
				st = conn.prepareStatement(query);
				// Placeholder order must follow the SQL: name filter if present, then the first
				// and last row of the page. BETWEEN includes both ends.
				if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")) st.setString(parameterIndex++, nameFilter);
				st.setLong(parameterIndex++,userList.getStartRow());
				st.setLong(parameterIndex++,userList.getEndRow());						
				ArrayList<Long> userIdList = null;		

				rs = st.executeQuery();	
				if(rs!=null) {	
					userIdList = new ArrayList<Long>();
					while(rs.next()) {  						
						long longVal = rs.getLong(1);						
						if(!rs.wasNull()) userIdList.add(new Long(longVal));
					}
					rs.close();
				}
				st.close();
				conn.commit();	
				
				if (userIdList!=null && userIdList.size()>0) {	
					//retrieve the user information.
					HashMap<Long,Buser> dsnMap = getUserList(bsession, userIdList);
					
					// Iterate the id list rather than the map: the ids arrive in RowNumber order
					// and the HashMap keeps no order, so this loop preserves the requested sort.
					// Ids that no longer load are skipped.
					for (Long userid: userIdList) {
						Buser userObj = (Buser)dsnMap.get(userid);
						if(userObj!=null) {
							//retrieve the createdBy and lastUpdateBy logins
							if(userObj.getCreatedByLogin()==null && userObj.getCreatedBy()!=null){
								userObj.setCreatedByLogin(getInstance().getUserLogin(userObj.getCreatedBy(), conn));
							}
							if(userObj.getLastUpdateByLogin()==null && userObj.getLastUpdateBy()!=null){
								userObj.setLastUpdateByLogin(getInstance().getUserLogin(userObj.getLastUpdateBy(), conn));
							}
						
							userList.add((Buser)dsnMap.get(userid));
						}
					}
				}
			}			
		}			
		catch(Exception e){
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
			Object[] vargs = {};
			throw new CatalogException(  
					"admin.facade", 
					"admin.facade.error.getUserList", 
					vargs,e,bsession);
		}
		finally{
			if(rs!=null) try {rs.close();} catch(Exception e) { /*Ignore*/}
			if(st!=null) try {st.close();} catch(Exception e) { /*Ignore*/}
			// The connection is released through closeIfLocal even when an exception is thrown.
			try{
				//close jdbc connection
				if (customConnection!=null)
					customConnection.closeIfLocal();
			}
			catch(Exception e){
				/* Ignore */
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return userList;
	}
	
	@SuppressWarnings({ "unchecked" })
	public HashMap<Long, Buser> getUserList(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
		HashMap<Long,Buser> returnMap = new HashMap<Long,Buser>();
		List<Buser> userList = new ArrayList<Buser>();
		CustomHibernateSession chSession = null; 
		getLogger().log(Level.FINE, "Enter");
		try{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();	

			new CustomDbConnection();
		
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("userId", " IN ", listOfIds);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			userList = (List<Buser>)DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
			if (userList!=null && userList.size()>0) {
				for (Buser user: userList) {
					returnMap.put(user.getUserId(), user);
				}
			}		
		}
		catch(Exception e){
			e.printStackTrace();
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
		}finally{
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {};
				throw new CatalogException(  
						"admin.facade", 
						"admin.facade.error.getUserList", 
						vargs,e,bsession);
			}										
		}
		getLogger().log(Level.FINE, "Exit");
		return returnMap;
	}


	@SuppressWarnings("resource")
	public PagedArrayList<Bgroup> getPagedGroupList(Long currentPage, Long rowsPerPage, String nameFilter, boolean exactMatch, String sortBy, boolean sortAsc, int doCount, Bsession bsession) throws Exception{
		PagedArrayList<Bgroup> groupList = new PagedArrayList<Bgroup>();
		java.sql.PreparedStatement st = null;
		java.sql.ResultSet rs = null;
		CustomDbConnection customConnection = null;    	    
		try {
			getLogger().log(Level.FINE, "Enter");
			//open jdbc connection
			customConnection = new CustomDbConnection();
			Connection conn	= customConnection.getConnection();
			long count = 0;

			//********************************************************************
			//Begin -  row count block
			//********************************************************************
			String countQuery = "SELECT COUNT(*) AS cnt FROM B_GROUP obj";
			String permissionClause = DataAccessHelper.getSQLPermissionClause(new Bgroup() , "obj", "GROUP_ID", true, bsession);			
			String nameWhereClause = null;

			if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")) {				
				// A trailing % or * always forces a partial match, whatever exactMatch says, e.g.
				// "sales*" becomes "sales%". Without a wildcard, exactMatch decides whether % is
				// added.
				if (nameFilter.endsWith("%")|| nameFilter.endsWith("*"))  {
					//strip off the trailing % or * wildcard and switch to a partial match
					nameFilter = nameFilter.substring(0, nameFilter.length()-1);
					exactMatch = false;
				}			
				if (!exactMatch) nameFilter+='%';				
				// Only one value is bound for this clause, so it must hold exactly one
				// placeholder.
				nameWhereClause = DataAccessHelper.constructLanguageSQLWhereClause(nameFilter , bsession.getLanguage());
				countQuery = countQuery + " WHERE " + nameWhereClause;
			}
			
			if (permissionClause!=null && permissionClause.length() > 0) {
				if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" "))
					countQuery = countQuery + " AND " + permissionClause;
				else
					countQuery = countQuery + " WHERE " + permissionClause;
			}
			
			getLogger().log(Level.INFO, "countQuery="+countQuery);

			int parameterIndex = 1;	
			boolean hasItem = true;
			// doCount selects the work. 0 skips the count query, 1 runs only the count and no page
			// query, and any other value runs both.
			if (doCount!=0) {
				st = conn.prepareStatement(countQuery);			
				if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")) st.setString(parameterIndex++, nameFilter);																					
				rs = st.executeQuery();		
				if(rs!=null) {
					while(rs.next()) {  
						count = rs.getLong(1);
						if (rs.wasNull()) count = 0;

					}
					rs.close();
				}
				st.close();
				conn.commit();
				groupList.setPages(count,currentPage == null ? 1 : currentPage.longValue(), rowsPerPage == null ? 0 : rowsPerPage.longValue());
				//********************************************************************
				//END - row count block
				//********************************************************************
				if (count==0) hasItem = false;
			}
			else {
				// Without a count, the total is taken as the end of the requested page, e.g. page
				// 3 with 20 rows gives 60.
				if (currentPage !=null && rowsPerPage !=null)
					count = currentPage.intValue()*rowsPerPage.intValue();
				else
					count = groupList.getEndRow();
				
				groupList.setPages(count,currentPage == null ? 1 : currentPage.longValue(), rowsPerPage == null ? 0 : rowsPerPage.longValue());
			}
			if (doCount!=1) {
				if (hasItem) {

					String query = "with PagedResult as ( SELECT obj.GROUP_ID, row_number() over (order by ";			
					// only plain column names are accepted as sort column
					if (sortBy!=null && sortBy.trim().length()>0 && sortBy.trim().matches("\\w+")) {
						query+= "obj."+sortBy;
						if (sortAsc) query+= " ASC";
						else query+=" DESC";
					}					
					else {
						query+="obj.NAME ASC";
					}			
					query += " ) as RowNumber FROM B_GROUP obj";

					if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")) {			
						query = query + " WHERE " + nameWhereClause;
					}
					
					if (permissionClause!=null && permissionClause.length() > 0) {
						if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" "))
							query = query + " AND " + permissionClause;
						else
							query = query + " WHERE " + permissionClause;
					}

					query += ") select * from PagedResult where ";			
					query+= "RowNumber between ? and ? ";

					getLogger().log(Level.INFO, "query="+query);

					parameterIndex = 1;				
					st = conn.prepareStatement(query);
					if (nameFilter!=null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")) st.setString(parameterIndex++, nameFilter);
					st.setLong(parameterIndex++,groupList.getStartRow());
					st.setLong(parameterIndex++,groupList.getEndRow());						
					ArrayList<Long> groupIdList = null;		

					rs = st.executeQuery();	
					if(rs!=null) {	
						groupIdList = new ArrayList<Long>();
						while(rs.next()) {  						
							long longVal = rs.getLong(1);						
							if(!rs.wasNull()) groupIdList.add(new Long(longVal));
						}
						rs.close();
					}
					st.close();
					conn.commit();	

					if (groupIdList!=null && groupIdList.size()>0) {	
						//retrieve the group information.
						HashMap<Long,Bgroup> groupMap = getGroupList(bsession, groupIdList);

						// Walk the id list, not the map, so groups keep the RowNumber order of the
						// page query. Ids missing from the map are dropped.
						for (Long groupid: groupIdList) {
							Bgroup groupObj = (Bgroup)groupMap.get(groupid);
							if(groupObj!=null) {
								//retrieve the createdBy and lastUpdateBy logins
								if(groupObj.getCreatedByLogin()==null && groupObj.getCreatedBy()!=null){
									groupObj.setCreatedByLogin(getInstance().getUserLogin(groupObj.getCreatedBy(), conn));
								}
								if(groupObj.getLastUpdateByLogin()==null && groupObj.getLastUpdateBy()!=null){
									groupObj.setLastUpdateByLogin(getInstance().getUserLogin(groupObj.getLastUpdateBy(), conn));
								}
								groupList.add((Bgroup)groupMap.get(groupid));
							}
						}
					}
				}
			}			
		}			
		catch(Exception e){
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
			Object[] vargs = {};
			throw new CatalogException(  
					"admin.facade", 
					"admin.facade.error.getGroupList", 
					vargs,e,bsession);
		}
		finally{
			if(rs!=null) try {rs.close();} catch(Exception e) { /*Ignore*/}
			if(st!=null) try {st.close();} catch(Exception e) { /*Ignore*/}
			try{
				//close jdbc connection
				if (customConnection!=null)
					customConnection.closeIfLocal();
			}
			catch(Exception e){
				/* Ignore */
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return groupList;
	}
	
	@SuppressWarnings({ "unchecked" })
	public HashMap<Long, Bgroup> getGroupList(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException {
		HashMap<Long,Bgroup> returnMap = new HashMap<Long,Bgroup>();
		List<Bgroup> groupList = new ArrayList<Bgroup>();
		CustomHibernateSession chSession = null; 
		getLogger().log(Level.FINE, "Enter");
		try{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();				
		
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("groupId", " IN ", listOfIds);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			groupList = (List<Bgroup>)DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
			if (groupList!=null && groupList.size()>0) {
				for (Bgroup group: groupList) {
					returnMap.put(group.getGroupId(), group);
				}
			}		
		}
		catch(Exception e){
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
		}finally{
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {};
				throw new CatalogException(  
						"admin.facade", 
						"admin.facade.error.getGroupList", 
						vargs,e,bsession);
			}										
		}
		getLogger().log(Level.FINE, "Exit");
		return returnMap;
	}



}
