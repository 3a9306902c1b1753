package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.FileLayoutMappingComparator;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for deleting remote connections and for reading and storing file definitions; each method
 * opens its own CustomHibernateSession and closes it only if it is local.
 */
public class DsnFacade extends BaseFacade
{
    public boolean deleteDsn(Long dsnId, Bsession bSession) throws CatalogException
	{
        boolean returnValue = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        try
        {
        	customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
        	getLogger().log(Level.FINE, "Enter - dsnId: " + dsnId);
        	
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();
                                            
            ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("rmtDsnId", "=", dsnId);
            searchCriteria.add (mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();            
            BrmtDsn bdsn = null;
            List <BrmtDsn> dsnList = DataAccessHelper.executeQuery(bSession, session, new BrmtDsn(), searchCriteria, sortCriteria);
            // Zero or several matches leave bdsn null, which is reported as a privilege error with
            // an empty name.
            if(dsnList.size() == 1){
            	bdsn = (BrmtDsn)dsnList.get(0);
            }
			if (bdsn==null || (!bdsn.canDelete())) {
        		String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bSession);
     			Object[] vargs = {msg, bdsn==null?"":bdsn.getName()};
        		throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bSession);
    		}

			// The loaded row is only needed for the privilege check, so it is detached and pending
			// changes are flushed before the plain SQL and the delete by query run.
			session.evict(bdsn);
			session.flush();
			
			//delete the cached plt tables for this connection
			ArrayList<Long> pltTableIds = new ArrayList<Long>();
			ArrayList<String> pltTableNames = new ArrayList<String>();
			
			// Only cached tables of this connection that no projection uses as a source are
			// selected; tables still referenced in b_projection_source are kept.
			String query = "select PLT_RMT_TABLE_ID from B_PLT_RMT_TABLE where RMT_DSN_ID = " + dsnId.intValue() + " and PLT_RMT_TABLE_ID " +
			"NOT IN (select source_table_id from b_projection_source)";
			PreparedStatement st1 = conn.prepareStatement(query);
			ResultSet rs1 = st1.executeQuery();
			while (rs1.next()) {	
				int id = rs1.getInt(1);
				pltTableIds.add(new Long(id));
			}
			if (rs1!=null) rs1.close();
			st1.close();
			Iterator<Long> idIter = pltTableIds.iterator();
			while (idIter.hasNext()) {
				int id = (idIter.next()).intValue();
				// Physical tables are found by name prefix, e.g. id 12 gives the pattern
				// 'PLT_12%'.
				query = "select " + DataAccessHelper.getTableNameSelectString() + " like 'PLT_" + id + "%'";
				st1 = conn.prepareStatement(query);
				rs1 = st1.executeQuery();
				while (rs1.next()) {	
					String name = rs1.getString(1);
					pltTableNames.add(name);
				}
				if (rs1!=null) rs1.close();
				st1.close();
			}
			// Column rows go first, since their subquery reads b_PLT_RMT_TABLE; deleting the table
			// rows first would leave the columns unmatched.
			String sql = "delete from b_plt_rmt_table_column where plt_rmt_table_id IN (select PLT_RMT_TABLE_ID from b_PLT_RMT_TABLE where RMT_DSN_ID = " + dsnId.intValue() + " and PLT_RMT_TABLE_ID " +
			"NOT IN (select source_table_id from b_projection_source))";
			PreparedStatement st = conn.prepareStatement(sql);
			st.execute();
			conn.commit();
			st.close();
			sql = "delete from b_PLT_RMT_TABLE where RMT_DSN_ID = " + dsnId.intValue() + " and PLT_RMT_TABLE_ID " +
			"NOT IN (select source_table_id from b_projection_source)";
			st = conn.prepareStatement(sql);
			st.execute();
			conn.commit();
			st.close();
				
			//now delete the row
            DataAccessHelper.sessionDelete(session, "from BrmtDsn d where d.rmtDsnId", "id", dsnId);
            conn.commit();
            
            // The physical tables are dropped one name at a time, and only after the metadata and
            // the connection row are deleted and committed.
            String cmd = "{call epim_drop_plt(?)}";
            CallableStatement stmt = conn.prepareCall(cmd);
            Iterator<String> nameIter = pltTableNames.iterator();
            while (nameIter.hasNext()) {
            	String tName = nameIter.next();
            	stmt.setString(1, tName);
            	stmt.execute();
            }
            conn.commit();
            stmt.close();
            
            DataAccessHelper.commitHibernateTrx(trx);
        	
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());                  
            try { DataAccessHelper.handleSessionException(trx);  }
            catch (Exception ee) { getLogger().severe("Session EXCEPTION:  " + ee.getMessage());  }           
            Object[] vargs = {dsnId};
            // Every failure is reported as a deleteDsn error carrying the id, including the
            // privilege error thrown above.
            throw new CatalogException("dsn.facade", "dsn.facade.error.deleteDsn", vargs, e, bSession);
        }
        finally
        {
            try { if (chSession != null) { chSession.closeIfLocal(); } }
            catch (Exception e) { }
            if(customConnection!=null){
            	try{
            		customConnection.closeIfLocal();
            	}catch(Exception e){
            		// Do nothing
            	}
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return returnValue;
	}	
		
	/**
	 * All file definitions sorted by name ascending; on failure the error is only logged and an
	 * empty list is returned.
	 */
	public List <BfileDefinition> getFileDefinitionList(Bsession bSession) throws CatalogException
	{
		List <BfileDefinition> fileDefinitionList = new ArrayList<BfileDefinition>();
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.FINE, "Enter");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();                

        	ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SortCriteria mySort = new SortCriteria("name");
            mySort.setAscending();
            sortCriteria.add(mySort);
            fileDefinitionList = DataAccessHelper.executeQuery(bSession, session, new BfileDefinition(), searchCriteria, sortCriteria);
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        finally
        {
            try { if (chSession != null) { chSession.closeIfLocal(); } }
            catch (Exception e) { }
        }
        getLogger().log(Level.FINE, "Exit");
		return fileDefinitionList;
	}
		
	/**
	 * Loads a definition by id along with its layout mappings; returns null when there is no
	 * single match or when an error is logged.
	 */
	public BfileDefinition getFileDefinition(Long fileDefinitionId, Bsession bSession) throws CatalogException
	{
		BfileDefinition bFileDefinition = null;
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.FINE, "Enter - fileDefinitionId: " + fileDefinitionId);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();                

            ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("fileDefinitionId", "=", fileDefinitionId);
            searchCriteria.add (mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<BfileDefinition> fileDefinitionList = DataAccessHelper.executeQuery(bSession, session, new BfileDefinition(), searchCriteria, sortCriteria);
   			if (fileDefinitionList.size() == 1) 
   			{
   				bFileDefinition = (BfileDefinition) fileDefinitionList.get(0);
                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("bfileDefinition", "=", bFileDefinition);
                searchCriteria.add (mySearchCriteria);
                SortCriteria sortCri = new SortCriteria("columnPosition");
            	// sortCriteria is still the empty list from the first query, so this mapping query
            	// sorts only by columnPosition.
            	sortCriteria.add(sortCri);
                List <BfileLayoutMapping> fileLayoutMappingList = DataAccessHelper.executeQuery(bSession, session, new BfileLayoutMapping(), searchCriteria, sortCriteria);
                if (fileLayoutMappingList.size() > 0) 
                {
    				// The comparator decides the set order, and mappings it ranks equal are kept
    				// only once.
    				Set <BfileLayoutMapping> mappingSet = new TreeSet<BfileLayoutMapping>(new FileLayoutMappingComparator());
    				mappingSet.addAll (fileLayoutMappingList);
    				bFileDefinition.setBfileLayoutMappings (mappingSet);
                }
                else
                {
                	// The definition gets an empty set rather than null when it has no mappings.
                	bFileDefinition.setBfileLayoutMappings (new HashSet<BfileLayoutMapping>());        		                	
                }
   			}
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        finally
        {
            try { if (chSession != null) { chSession.closeIfLocal(); } }
            catch (Exception e) { }
        }
        getLogger().log(Level.FINE, "Exit");
		return bFileDefinition;
	}
		
	/**
	 * Returns the definition whose name matches exactly, or null when there are none, several, or
	 * an error is logged.
	 */
	public BfileDefinition getFileDefinition(String fileDefinitionName, Bsession bSession) throws CatalogException
	{
		BfileDefinition bFileDefinition = null;
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.FINE, "Enter - fileDefinitionName: " + fileDefinitionName);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();                

        	ArrayList <SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", fileDefinitionName);
            searchCriteria.add (mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<BfileDefinition> fileDefinitionList = DataAccessHelper.executeQuery(bSession, session, new BfileDefinition(), searchCriteria, sortCriteria);
   			if (fileDefinitionList.size() == 1) 
   			{
   				bFileDefinition = (BfileDefinition) fileDefinitionList.get(0);
   			}
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        finally
        {
            try { if (chSession != null) { chSession.closeIfLocal(); } }
            catch (Exception e) { }
        }
        getLogger().log(Level.FINE, "Exit");
		return bFileDefinition;
	}	
		
	/**
	 * Lookup by name together with uuid through DataAccessHelper.locateObject.
	 */
	public BfileDefinition getFileDefinition(String name, String uuid, Bsession bSession)throws Exception{
		BfileDefinition returnObj = null;
		CustomHibernateSession chSession = null;
	    try
	    {
	    	chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - " + name);
			HashMap <String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
	    	searchMap.put("name", new CustomValueObject(name));
	    	returnObj =  (BfileDefinition)DataAccessHelper.locateObject(new BfileDefinition(), searchMap, uuid, bSession, session);
	    }
		catch(Exception e){
	        // the failure is only logged; the caller gets null
	        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());                  
	    }
	    finally{
	    	try { if (chSession != null) { chSession.closeIfLocal(); } }
	    	catch(Exception ex){
	    		getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());                  
	    	}
	    }
		
		getLogger().log(Level.INFO, "Exit");
		return returnObj;
	}
	
	/**
	 * Saves the definition and replaces its layout mappings with the given collection inside one
	 * transaction; the stored definition is returned.
	 */
	public BfileDefinition storeFileDefinition(BfileDefinition bfileDefinition, Collection<BfileLayoutMapping> bfileLayoutMappingList, Bsession bSession) throws CatalogException
	{
		BfileLayoutMapping fileLayoutMapping = null;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try
        {
            getLogger().log(Level.FINE, "Enter - bfileDefinition: " + bfileDefinition.getName());
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();                
			// Clearing the session drops any cached instance with the same id, so saveOrUpdate
			// does not meet two instances of one row.
			session.clear();
            trx = session.beginTransaction();
   			StringBuffer errorMsg = new StringBuffer();
   			if (DataAccessHelper.doCheckObjectDuplicateName(bfileDefinition.getName(), bfileDefinition.getFileDefinitionId(), bfileDefinition, null, bSession, errorMsg)) {
    			Object[] vargs = {bfileDefinition.getName(), errorMsg.toString()};
				throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition.duplicate", vargs, bSession);
    		}	   		                              
			// A non-null id of zero or more is treated as an edit; a null or negative id is
			// treated as a create.
			if ((bfileDefinition.getFileDefinitionId()!=null)&&(bfileDefinition.getFileDefinitionId()>=0)) {
                if (!(bfileDefinition.canEdit())) {
            		String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bSession);
         			Object[] vargs = {msg, bfileDefinition.getName()};
            		throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bSession);
                }
    			BfileDefinition duplicate = getFileDefinition(bfileDefinition.getName(), bSession);
    			// A definition with the same name but a different id is rejected; ids are compared
    			// as int values.
    			if ((duplicate!=null)&&(duplicate.getFileDefinitionId().intValue()!=bfileDefinition.getFileDefinitionId().intValue())) {
         			Object[] vargs = {bfileDefinition.getName()};
    				throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition.duplicate", vargs, bSession);
    			}
        		// If the name lookup loaded the same row into this session, evicting it keeps
        		// saveOrUpdate from seeing a second instance.
        		if (duplicate!=null) session.evict(duplicate);
                // An id that no longer exists in the table is cleared, so the definition is
                // inserted instead of updated.
                if ((bfileDefinition.getFileDefinitionId()!=null)&&(!DataAccessHelper.objectExists(bfileDefinition, "fileDefinitionId", bfileDefinition.getFileDefinitionId(), bSession, session))) {
                    bfileDefinition.setFileDefinitionId(null);
                }
			}
			else {
                boolean canCreate = SecurityFacade.getInstance().canCreateObject("BfileDefinition", bSession);
                if (!canCreate) {
            		String msg = this.getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bSession);
         			Object[] vargs = {msg, bfileDefinition.getName()};
            		throw new CatalogException("dsn.facade", "facade.privilege.error", vargs, bSession);
                }
				bfileDefinition.setCreatedBy(bSession.getBuser().getUserId());	        
				bfileDefinition.setCreationDatetime(new Timestamp(System.currentTimeMillis()));  
                bfileDefinition.setFileDefinitionId(null);
			}
			bfileDefinition.setLastUpdateBy(bSession.getBuser().getUserId());	        
			bfileDefinition.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));             
	        // delete the current layout mappings since these are always replaced by the new layout mappings
            session.saveOrUpdate(bfileDefinition);
	        // Deletion needs both a non-null incoming list and existing mappings on the
	        // definition; only incoming mappings with a positive id are deleted.
	        if (bfileLayoutMappingList != null && DataAccessHelper.setHasElements (bfileDefinition.getBfileLayoutMappings()))
			{
				Iterator <BfileLayoutMapping> flmIterator = bfileLayoutMappingList.iterator();
				while (flmIterator.hasNext()) {
					BfileLayoutMapping flm = flmIterator.next();
                    if (!(flm.getFileLayoutMappingId() == null || flm.getFileLayoutMappingId() <= 0))
                    {
						session.delete(flm);
    				}
				}
			}
			Set <BfileLayoutMapping> fileLayoutMappingSet = new HashSet<BfileLayoutMapping>();
			if(bfileLayoutMappingList!=null){
				Iterator <BfileLayoutMapping> fileLayoutMappingIterator = bfileLayoutMappingList.iterator();
				while (fileLayoutMappingIterator.hasNext()) {
					fileLayoutMapping = fileLayoutMappingIterator.next();
					// Each mapping's id is cleared, so every one is saved as a new row; a list of
					// three mappings gives three new rows.
					fileLayoutMapping.setFileLayoutMappingId(null);
					fileLayoutMapping.setBfileDefinition (bfileDefinition);
					session.saveOrUpdate(fileLayoutMapping);
					fileLayoutMappingSet.add(fileLayoutMapping);
				}
			}
			// The definition's set then holds exactly the mappings passed in, or is empty when the
			// list is null.
			bfileDefinition.setBfileLayoutMappings(fileLayoutMappingSet);
            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());                  
            try { DataAccessHelper.handleSessionException(trx);  }
            catch (Exception ee) { getLogger().severe("Session EXCEPTION:  " + ee.getMessage());  }           
            // CatalogExceptions such as duplicate or privilege errors reach the caller unchanged;
            // any other failure is wrapped as a storeFileDefinition error.
            if (e instanceof CatalogException) throw ((CatalogException)e);
			Object[] vargs = {bfileDefinition.getName()};
	        throw new CatalogException("dsn.facade", "dsn.facade.error.storeFileDefinition", vargs, e, bSession);
        }
        finally
        {
            try { if (chSession != null) { chSession.closeIfLocal(); } }
            catch (Exception e) { }
        }
        getLogger().log(Level.FINE, "Exit");
		return bfileDefinition;
	}
		
	private SessionFactory factory;


}
