package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Facade for DSN and file definition records: paged listing queries, plus
 * lookups that load those records by id and attach creator and updater
 * login details.
 */
public class DsnFacade extends BaseFacade {
	
	private SessionFactory factory;

	/**
	 * Lists one page of DSNs in three steps: count the matching rows, fetch the ids on the
	 * requested page by row number, then load those records by id. A null currentPage counts as
	 * page 1 and a null rowsPerPage as 0. When nothing matches, the returned list is empty.
	 */
	public PagedArrayList<BrmtDsn> getPagedDSNList(Long currentPage, Long rowsPerPage, String nameFilter, String sortBy, boolean sortAsc, Bsession bsession) throws Exception{
		PagedArrayList<BrmtDsn> dsnList = new PagedArrayList<BrmtDsn>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			getLogger().log(Level.INFO, "Enter");
			// Count query
			long count = 0l;
			String countQuery = "SELECT COUNT(*) AS cnt  FROM  B_RMT_DSN obj";
			int parameterIndex = 1;
			String permissionClause = DataAccessHelper.getSQLPermissionClause(new BrmtDsn(), "obj", "RMT_DSN_ID", true, bsession);
			String nameWhereClause = null;
			if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
				// Only one trailing wildcard is removed before "%" is added, so "abc" and "abc*"
				// both become "abc%", while "abc**" becomes "abc*%".
				if (nameFilter.endsWith("%") || nameFilter.endsWith("*")){
					nameFilter = nameFilter.substring(0, nameFilter.length()-1);
				}
				nameFilter += "%";
				// The name clause must hold exactly one placeholder, because only nameFilter is
				// bound for it, and it is bound before any other parameter.
				nameWhereClause=DataAccessHelper.constructLanguageSQLWhereClause(nameFilter, bsession.getLanguage());
				countQuery += " WHERE "+nameWhereClause;
			}
			
			// The permission clause gets no bound parameters, so it must contain no placeholders.
			// It joins with AND after a name clause, or it opens the WHERE itself.
			if (permissionClause != null && permissionClause.length() > 0) {
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					countQuery += " AND " + permissionClause;				
				} else {
					countQuery += " WHERE " + permissionClause;
				}
			}
			getLogger().log(Level.INFO, "countQuery=" + countQuery);
			// Statement
			st = conn.prepareStatement(countQuery);
			if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
				st.setString(parameterIndex++, nameFilter);
			}
			
			// Apply query
			rs = st.executeQuery();
			// If several rows come back, the last one wins. A NULL count is read as 0.
			if (rs != null){	
				while (rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull()){
						count = 0l;
					}
				}
				rs.close();
			}
			// Clean up
			st.close();
			conn.commit();
			// setPages must run before getStartRow and getEndRow are read below, since the bounds
			// of the row-number window come from it.
			dsnList.setPages(count, (currentPage==null ? 1l : currentPage), (rowsPerPage==null ? 0l : rowsPerPage));
			
			if (count > 0l){
				// Get the ids of the DSNs on the requested page
				String query = "with PagedDSN as ( SELECT obj.RMT_DSN_ID, row_number() over (order by ";
				// sortBy goes into the SQL text, so only a plain column name is accepted
				if (sortBy != null && sortBy.trim().length()>0 && sortBy.trim().matches("\\w+")){
					query += "obj."+sortBy;
					if (sortAsc){
						query += " ASC";
					} else {
						query += " DESC";
					}
				}else{
					// Without a usable sortBy the order is NAME ascending, and sortAsc has no
					// effect.
					query += "obj.NAME ASC";
				}
				query += " ) as RowNumber FROM B_RMT_DSN obj";
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					query += " WHERE "+nameWhereClause;
				}
				
				if (permissionClause != null && permissionClause.length() > 0) {
					if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
						query += " AND " + permissionClause;				
					} else {
						query += " WHERE " + permissionClause;
					}
				}
				query += ") select * from PagedDSN where ";
				// row_number starts at 1 and BETWEEN includes both ends, so startRow and endRow
				// are both on the page.
				query += "RowNumber between ? and ? ";
				getLogger().log(Level.INFO, "query=" + query);
				// Statement
				parameterIndex = 1;
				st = conn.prepareStatement(query);
				// Parameters are bound in the order they appear in the text: the name filter
				// first, then the start row, then the end row.
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					st.setString(parameterIndex++, nameFilter);
				}
				st.setLong(parameterIndex++, dsnList.getStartRow());
				st.setLong(parameterIndex++, dsnList.getEndRow());
				
				// Apply query
				ArrayList<Long> dsnIdList = null;
				rs = st.executeQuery();
				if (rs != null){	
					dsnIdList = new ArrayList<Long>();
					while (rs.next()) {
						long longVal = rs.getLong(1);
						if (!rs.wasNull()){
							dsnIdList.add(new Long(longVal));	
						}
					}
					rs.close();
				}
				// Clean up
				st.close();
				conn.commit();
				
				// Load the DSNs and resolve creator and updater logins
				if (dsnIdList != null && dsnIdList.size()>0){
					// The map loses the page order, so the loop walks dsnIdList to keep the
					// row_number sort. Ids with no loaded record are skipped. That includes every
					// id when getDsnList swallowed an error and returned an empty map.
					HashMap<Long,BrmtDsn> dsnMap = this.getDsnList(bsession, dsnIdList);
					
					for(Long dsnid : dsnIdList){
						BrmtDsn dsn = dsnMap.get(dsnid);
						if (dsn != null){
							// A login is looked up only when it is unset and a user id exists. The
							// lookup uses this method's connection, which is still open here.
							if (dsn.getCreatedByLogin() == null && dsn.getCreatedBy() != null){
								dsn.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(dsn.getCreatedBy(), conn));
							}
							if (dsn.getLastUpdateByLogin() == null && dsn.getLastUpdateBy() != null){
								dsn.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(dsn.getLastUpdateBy(), conn));
							}
							dsnList.add(dsnMap.get(dsnid));
						}
					}
				}
			}
		} catch(Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("dsn.facade", "jobs.facade.error.getCurrentJobList", vargs, e, bsession);
		}finally{
			// Whatever is still open gets closed, and close errors are ignored so they cannot
			// replace an exception thrown from the try block.
			if (rs != null){
				try{rs.close();}catch(Exception ex){};
			}
			if (st != null){
				try{st.close();}catch(Exception ex){};
			}
			try{
				if (customConnection != null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}
		}
		getLogger().log(Level.INFO, "Exit");
		return dsnList;
	}
	
	/**
	 * Loads DSNs whose rmtDsnId is in listOfIds and keys them by that id. A failed query is only
	 * logged and yields an empty or partial map. Only a failure to close the session is thrown as
	 * CatalogException.
	 */
	public HashMap<Long,BrmtDsn> getDsnList(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException{
		HashMap<Long,BrmtDsn> returnMap = new HashMap<Long,BrmtDsn>();
		List<BrmtDsn> dsnList = new ArrayList<BrmtDsn>();
		CustomHibernateSession chSession = null;
		try{
			getLogger().log(Level.FINE, "Enter");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("rmtDsnId", " IN ", listOfIds);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			//Query the database
			dsnList = DataAccessHelper.executeQuery(bsession,session, new BrmtDsn(), searchCriteria, sortCriteria);
			if (dsnList != null && dsnList.size()>0){
				Iterator<BrmtDsn> iterator = dsnList.iterator();
				BrmtDsn dsn;
				while (iterator.hasNext()){
					dsn = iterator.next();
					returnMap.put(dsn.getRmtDsnId(), dsn);
				}
			}
		}catch(Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null) chSession.closeIfLocal();
			} catch (Exception e) {				
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("dsn.facade","dsn.facade.error.getDsnList", vargs, e, bsession);
			}			
		}	
		getLogger().log(Level.FINE, "Exit");
		return returnMap;
	}	
	

	/**
	 * Lists one page of file definitions. It follows the same count, row-number page and
	 * load-by-id steps as getPagedDSNList, and the same null and empty rules apply.
	 */
	public PagedArrayList<BfileDefinition> getPagedFileDefList(Long currentPage, Long rowsPerPage, String nameFilter, String sortBy, boolean sortAsc, Bsession bsession) throws Exception{
		PagedArrayList<BfileDefinition> fileDefList = new PagedArrayList<BfileDefinition>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// Count query
			long count = 0l;
			String countQuery = "SELECT COUNT(*) AS cnt FROM B_FILE_DEFINITION obj";
			int parameterIndex = 1;
			String permissionClause = DataAccessHelper.getSQLPermissionClause(new BfileDefinition(), "obj", "FILE_DEFINITION_ID", true, bsession);
			String nameWhereClause = null;
			if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
				// Only one trailing "%" or "*" is removed before "%" is appended, so "abc*"
				// becomes "abc%".
				if (nameFilter.endsWith("%") || nameFilter.endsWith("*")){
					nameFilter = nameFilter.substring(0, nameFilter.length()-1);
				}
				nameFilter += "%";
				nameWhereClause=DataAccessHelper.constructLanguageSQLWhereClause(nameFilter, bsession.getLanguage());
				countQuery += " WHERE "+nameWhereClause;
			}
			
			if (permissionClause != null && permissionClause.length() > 0) {
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					countQuery += " AND " + permissionClause;				
				} else {
					countQuery += " WHERE " + permissionClause;
				}
			}
			getLogger().log(Level.INFO, "countQuery=" + countQuery);
			// Statement
			st = conn.prepareStatement(countQuery);
			if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
				st.setString(parameterIndex++, nameFilter);
			}
			
			// Apply query
			rs = st.executeQuery();
			if (rs != null){	
				while (rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull()){
						count = 0l;
					}
				}
				rs.close();
			}
			// Clean up
			st.close();
			conn.commit();
			// setPages must run before getStartRow and getEndRow are read for the row-number
			// bounds.
			fileDefList.setPages(count, (currentPage==null ? 1l : currentPage), (rowsPerPage==null ? 0l : rowsPerPage));
			
			if (count > 0l){
				// Get the ids of the file definitions on the requested page
				String query = "with PagedResult as ( SELECT obj.FILE_DEFINITION_ID, row_number() over (order by ";
				// sortBy goes into the SQL text, so only a plain column name is accepted
				if (sortBy != null && sortBy.trim().length()>0 && sortBy.trim().matches("\\w+")){
					query += "obj."+sortBy;
					if (sortAsc){
						query += " ASC";
					} else {
						query += " DESC";
					}
				}else{
					query += "obj.NAME ASC";
				}
				query += " ) as RowNumber FROM B_FILE_DEFINITION obj";
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					query += " WHERE "+nameWhereClause;
				}
				
				if (permissionClause != null && permissionClause.length() > 0) {
					if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
						query += " AND " + permissionClause;				
					} else {
						query += " WHERE " + permissionClause;
					}
				}
				query += ") select * from PagedResult where ";
				query += "RowNumber between ? and ? ";
				getLogger().log(Level.INFO, "query=" + query);
				// Statement
				parameterIndex = 1;
				st = conn.prepareStatement(query);
				// Binding order follows the text: the name filter, then the start row, then the
				// end row.
				if (nameFilter != null && nameFilter.trim().length()>0 && !nameFilter.trim().equals(" ")){
					st.setString(parameterIndex++, nameFilter);
				}
				st.setLong(parameterIndex++, fileDefList.getStartRow());
				st.setLong(parameterIndex++, fileDefList.getEndRow());
				
				// Apply query
				ArrayList<Long> dsnIdList = null;
				rs = st.executeQuery();
				if (rs != null){	
					dsnIdList = new ArrayList<Long>();
					while (rs.next()) {
						long longVal = rs.getLong(1);
						if (!rs.wasNull()){
							dsnIdList.add(new Long(longVal));	
						}
					}
					rs.close();
				}
				// Clean up
				st.close();
				conn.commit();
				
				// Load the file definitions and resolve creator and updater logins
				if (dsnIdList != null && dsnIdList.size()>0){
					// Walking the id list rather than the map keeps the sort order of the page.
					// Ids missing from the map are dropped.
					HashMap<Long,BfileDefinition> dsnMap = this.getFileDefListLite(bsession, dsnIdList);
					
					for(Long dsnid : dsnIdList){
						BfileDefinition dsn = dsnMap.get(dsnid);
						if (dsn != null){
							if (dsn.getCreatedByLogin() == null && dsn.getCreatedBy() != null){
								dsn.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(dsn.getCreatedBy(), conn));
							}
							if (dsn.getLastUpdateByLogin() == null && dsn.getLastUpdateBy() != null){
								dsn.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(dsn.getLastUpdateBy(), conn));
							}
							fileDefList.add(dsnMap.get(dsnid));
						}
					}
				}
			}
		} catch(Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("dsn.facade", "jobs.facade.error.getCurrentJobList", vargs, e, bsession);
		}finally{
			if (rs != null){
				try{rs.close();}catch(Exception ex){};
			}
			if (st != null){
				try{st.close();}catch(Exception ex){};
			}
			try{
				if (customConnection != null){
					customConnection.closeIfLocal();
				}
			}catch(Exception ex){}
		}
		getLogger().log(Level.INFO, "Exit");
		return fileDefList;
	}
	
	/**
	 * Loads file definitions whose fileDefinitionId is in listOfIds and keys them by that id.
	 * Query errors are logged and give an empty or partial map. Only a failure to close the
	 * session is thrown as CatalogException.
	 */
	public HashMap<Long,BfileDefinition> getFileDefListLite(Bsession bsession, ArrayList<Long> listOfIds) throws CatalogException{
		HashMap<Long,BfileDefinition> returnMap = new HashMap<Long,BfileDefinition>();
		List<BfileDefinition> fileDefList = new ArrayList<BfileDefinition>();
		CustomHibernateSession chSession = null;
		try{
			getLogger().log(Level.FINE, "Enter");
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("fileDefinitionId", " IN ", listOfIds);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			//Query the database
			fileDefList = DataAccessHelper.executeQuery(bsession,session, new BfileDefinition(), searchCriteria, sortCriteria);
			if (fileDefList != null && fileDefList.size()>0){
				Iterator<BfileDefinition> iterator = fileDefList.iterator();
				BfileDefinition fileDef;
				while (iterator.hasNext()){
					fileDef = iterator.next();
					returnMap.put(fileDef.getFileDefinitionId(), fileDef);
				}
			}
		}catch(Exception e){
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if (chSession != null) chSession.closeIfLocal();
			} catch (Exception e) {				
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("dsn.facade","dsn.facade.error.getFileDefinitionList", vargs, e, bsession);
			}			
		}	
		getLogger().log(Level.FINE, "Exit");
		return returnMap;
	}
}
