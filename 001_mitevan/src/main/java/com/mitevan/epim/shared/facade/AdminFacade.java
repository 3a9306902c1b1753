package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

public class AdminFacade extends BaseFacade
{
    /**
     * Instance of the session factory
     */
    private SessionFactory factory;
    
    /**
     * Component name used for auditing
     */
    private static final String AUDIT_COMPONENT = "admin.facade";
    /**
     * Singleton Facade Instance
     */
    private static AdminFacade instance_ = new AdminFacade();

    private static EnvironmentManager env = EnvironmentManager.getInstance();

    private static Object lockLanguages = new Object();
    private static Object lockServerProp = new Object();

    private AdminFacade()
    {
        super();
        try
        {
            // If the factory cannot be obtained, the error is only printed and factory stays null.
            factory = DataAccessManager.getFactory();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * This method provides a map of extension to language, loading the language list if it is not cached yet.
     * @return
     */
    private synchronized HashMap<String, Blanguage> getLanguageExtMap()
    {

        
        PreparedStatement stmt = null;
        CustomDbConnection customConnection = null;
        HashMap<String, Blanguage> extMap = null;
        try
        {

            getLogger().log(Level.FINE, "Enter");
            
            // The map comes from the cache. After loadLanguageList the cache is read again, and
            // the result is null if it is still empty or if the load throws.
            extMap = DataCacheManager.getLanguageExtHash();

            if(extMap != null)
            {
                return extMap;
            }

            this.loadLanguageList("sequenceNum");
            extMap = DataCacheManager.getLanguageExtHash();
        }
        catch(Exception ex)
        {

        }
        finally
        {
            try
            {
                if(stmt != null)
                {
                    stmt.close();
                }
            }
            catch(Exception ex)
            {
            }
            if(customConnection != null)
            {
                try
                {
                    customConnection.closeIfLocal();
                }
                catch(Exception ex)
                {
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return extMap;
    }

    public synchronized void loadLanguageHashForUser(Bsession bsession)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        HashMap<Long, Blanguage> langHash = new HashMap<Long, Blanguage>();
        HashMap<String, Blanguage> langExtHash = new HashMap<String, Blanguage>();
        try
        {
            getLogger().log(Level.FINE, "Enter");
            // A null session returns without touching the cache.
            if(bsession == null)
            {
                return;
            }

            Long userId = bsession.getBuser().getUserId();

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // Returns only the languages granted to the user through any of the user's groups. A
            // language reachable through several groups matches the IN subquery once and yields
            // one row.
            String sql = "select " + "language_id, " + "name, " + "description, " + "extension, " + "default_ind, " + "active_ind, "
                + "type_ind, " + "sequence_num, " + "all_languages " + "from B_LANGUAGE " + "where active_ind = ? "
                + "and language_id in (select language_id from b_group_language "
                + "where group_id in (select group_id from b_group_user where user_id = ?))";

            stmt = conn.prepareStatement(sql);
            // Binds active_ind = 1, so inactive languages are left out even when a group grants
            // them.
            stmt.setInt(1, 1);
            stmt.setLong(2, userId.longValue());
            rs = stmt.executeQuery();

            while(rs.next())
            {
                long id = rs.getLong(1);
                String name = rs.getString(2);
                String desc = rs.getString(3);
                String ext = rs.getString(4);
                long defInd = rs.getLong(5);
                long actInd = rs.getLong(6);
                long typInd = rs.getLong(7);
                long seqNum = rs.getLong(8);
                String allLanguages = rs.getString(9);
                Blanguage lang = new Blanguage();
                lang.setName(name);
                lang.setLanguageId(id);
                lang.setDescription(desc);
                lang.setExtension(ext);
                lang.setDefaultInd(new Long(defInd));
                lang.setActiveInd(new Long(actInd));
                lang.setTypeInd(new Long(typInd));
                lang.setSequenceNum(new Long(seqNum));
                lang.setAllLanguages(allLanguages);

                langHash.put(lang.getLanguageId(), lang);
                // Keyed by extension. If two rows share an extension, the later row replaces the
                // earlier one.
                langExtHash.put(lang.getExtension(), lang);
            }

            // Added after the query so the default language is always present, even when none of
            // the user's groups grant it. It replaces any row with the same id or extension.
            Blanguage defLang = env.getDefLanguageObj();
            if(defLang != null)
            {
                langHash.put(defLang.getLanguageId(), defLang);
                langExtHash.put(defLang.getExtension(), defLang);
            }

            // We will add this to the cache , based on the user
            HashMap userLangHash = new HashMap<String, Object>();
            // The cached value holds two maps, looked up by "id" (language id to language) and
            // "ext" (extension to language).
            userLangHash.put("id", langHash);
            userLangHash.put("ext", langExtHash);

            // Cached per user id, so a later call for the same user replaces this entry.
            DataCacheManager.putUserLangHash(userId, userLangHash);

        }
        catch(Exception ex)
        {

        }
        finally
        {
            try
            {
                if(stmt != null)
                {
                    stmt.close();
                }
            }
            catch(Exception ex)
            {
            }
            if(customConnection != null)
            {
                try
                {
                    customConnection.closeIfLocal();
                }
                catch(Exception ex)
                {
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
    }

    public synchronized HashMap<Long, Blanguage> getLanguageHashForSystemUser(Bsession bsession)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        HashMap<Long, Blanguage> langHash = new HashMap<Long, Blanguage>();
        try
        {
            getLogger().log(Level.FINE, "Enter");
            if(bsession == null)
            {
                // A null session gives an empty map, never null.
                return langHash;
            }

            Long userId = bsession.getBuser().getUserId();

            // A map already cached for the session is returned as is, without querying.
            langHash = DataCacheManager.getUserLangHash(bsession);
            if(langHash != null)
            {
                return langHash;
            }

            langHash = new HashMap<Long, Blanguage>();

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // Unlike the per-user load, this query has no active_ind filter and no group filter,
            // so every language row is included.
            String sql = "select " + "language_id, " + "name, " + "description, " + "extension, " + "default_ind, " + "active_ind, "
                + "type_ind, " + "sequence_num, " + "all_languages " + "from B_LANGUAGE";

            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            while(rs.next())
            {
                long id = rs.getLong(1);
                String name = rs.getString(2);
                String desc = rs.getString(3);
                String ext = rs.getString(4);
                long defInd = rs.getLong(5);
                long actInd = rs.getLong(6);
                long typInd = rs.getLong(7);
                long seqNum = rs.getLong(8);
                String allLanguages = rs.getString(9);
                Blanguage lang = new Blanguage();
                lang.setName(name);
                lang.setLanguageId(id);
                lang.setDescription(desc);
                lang.setExtension(ext);
                lang.setDefaultInd(new Long(defInd));
                lang.setActiveInd(new Long(actInd));
                lang.setTypeInd(new Long(typInd));
                lang.setSequenceNum(new Long(seqNum));
                lang.setAllLanguages(allLanguages);

                langHash.put(lang.getLanguageId(), lang);
            }

            Blanguage defLang = env.getDefLanguageObj();
            if(defLang != null)
            {
                langHash.put(defLang.getLanguageId(), defLang);
            }

            // We will add this to the cache , based on the user


            DataCacheManager.putUserLangHash(userId, langHash);

        }
        catch(Exception ex)
        {

        }
        finally
        {
            try
            {
                if(stmt != null)
                {
                    stmt.close();
                }
            }
            catch(Exception ex)
            {
            }
            if(customConnection != null)
            {
                try
                {
                    customConnection.closeIfLocal();
                }
                catch(Exception ex)
                {
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return langHash;
    }

    /**
     * @return Returns the Singleton instance of this class.
     */
    public static AdminFacade getInstance()
    {
        return instance_;
    }

    /**
     * Create a New Instance of this class
     * @return  Returns a new instance of this class.
     */
    public static AdminFacade getNewInstance()
    {
        return new AdminFacade();
    }

    /**
     * This method returns a list of all users with the specified bsession
     * @param bsession
     * @return
     * @throws com.mitevan.epim.shared.util.CatalogException
     */
    public List<Buser> getUserList(Bsession bsession) throws CatalogException
    {
        return this.getUserList(bsession, "login");
    }
    private Bview getNamedView(String viewName, Bsession bsession, RepositoryFacade repositoryFacade, Long repoId)
        throws Exception
    {
        getLogger().log(Level.INFO, "Enter");
        Bview view = null;

        List<Bview> viewList = repositoryFacade.getRepositoryViewMappingList(repoId, 0, false, bsession);
        if(viewList != null && viewList.size() > 0)
        {
            Iterator<Bview> iter = viewList.iterator();
            boolean found = false;
            // Stops at the first case-insensitive match on DAM_MASTER, so any later views with
            // that name are ignored.
            while(iter.hasNext() && !found)
            {
                Bview aView = iter.next();
                if(aView.getName().equalsIgnoreCase("DAM_MASTER"))
                {
                    found = true;
                    view = aView;
                }
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return view;
    }

    private static BpltRmtTable findDAMMasterSourceTable(List<BrmtDsn> dsnList, Bsession bsession, DsnFacade dsnFacade)
        throws Exception
    {
        BpltRmtTable rmtTab = null;
        boolean found = false;
        List<BpltRmtTable> pltRmtTableList = dsnFacade.getDsnSourceListLite(dsnList, "B_DAM_MASTER_SOURCE", bsession);
        if(pltRmtTableList != null)
        {
            Iterator<BpltRmtTable> iter = pltRmtTableList.iterator();
            // The first table whose name matches B_DAM_MASTER_SOURCE, ignoring case, wins. Returns
            // null when the list is null or has no match.
            while(iter.hasNext() && !found)
            {
                BpltRmtTable tab = iter.next();
                if(tab.getName().equalsIgnoreCase("B_DAM_MASTER_SOURCE"))
                {
                    rmtTab = tab;
                    found = true;
                }
            }
        }

        return rmtTab;
    }

    private static List<BformatAttr> constructFormatAttrList(List<BrepositoryFmtAttrMapping> rfamList)
        throws Exception
    {
        List<BformatAttr> fmtAttrList = new ArrayList<BformatAttr>();
        // A null or empty mapping list gives an empty list. Otherwise the result has one entry per
        // mapping, in mapping order.
        if(rfamList != null && rfamList.size() > 0)
        {
            Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator();
            while(iter.hasNext())
            {
                BrepositoryFmtAttrMapping rfam = iter.next();
                fmtAttrList.add(rfam.getBformatAttr());
            }
            return fmtAttrList;
        }
        return fmtAttrList;
    }

    /**
     * Checks that the DAMLink, DAMMaster and DAMVariants repositories exist.
     */
    private boolean verifyDAMRepositories(Bsession bsession, RepositoryFacade repositoryFacade,
        ProfileFacade profileFacade) throws Exception
    {
        MasterRepositoryObject masterRepo = null;
        boolean allExist = true;
        getLogger().log(Level.INFO, "Enter");
        // check for 'DAMLink'
        MasterRepositoryObject repo = repositoryFacade.getMasterRepositoryObjectByName("DAMLink", bsession);
        // All three lookups always run, so each missing repository gets its own log line before
        // the result is returned.
        if(repo == null)
        {
            allExist = false;
            getLogger().log(Level.SEVERE,
                "create the DAMLink repository - use epim supplied DAMRequiredObjects.zip migration file");
        }

        // check for 'DAMMaster'
        masterRepo = repositoryFacade.getMasterRepositoryObjectByName("DAMMaster", bsession);
        if(masterRepo == null)
        {
            allExist = false;
            getLogger().log(Level.INFO,
                "create the DAMMaster repository - use epim supplied DAMRequiredObjects.zip migration file");
        }

        // check for 'DAMVariants'
        repo = repositoryFacade.getMasterRepositoryObjectByName("DAMVariants", bsession);
        if(repo == null)
        {
            allExist = false;
            getLogger().log(Level.INFO,
                "create the DAMVariants repository - use epim supplied DAMRequiredObjects.zip migration file");
        }

        getLogger().log(Level.INFO, "Exit");
        return allExist;
    }

    public boolean checkForDAMMasterViewMapping(Bsession bsession)
        throws CatalogException
    {
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        DsnFacade dsnFacade = DsnFacade.getNewInstance();
        PreparedStatement st = null;
        boolean mustInit = false;
        CustomDbConnection customConnection = null;
        try
        {
            getLogger().log(Level.FINE, "Enter");

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            MasterRepositoryObject masterRepo = null;

            // DAMMaster is fetched again below because this check only reports whether all three
            // repositories exist.
            boolean allExist = verifyDAMRepositories(bsession, repositoryFacade, ProfileFacade.getNewInstance());

            if(!allExist)
            {
                mustInit = true;
            }
            else
            {
                masterRepo = repositoryFacade.getMasterRepositoryObjectByName("DAMMaster", bsession);
            }

            // check for 'B_DAM_MASTER_SOURCE' table
            getLogger().log(Level.INFO, "check for B_DAM_MASTER_SOURCE table");
            String sql = "select * from B_DAM_MASTER_SOURCE";
            st = conn.prepareStatement(sql);
            try
            {
                // Used as an existence probe. Any failure of the select, not only a missing table,
                // counts as needing initialization.
                st.execute();
            }
            catch(Exception ex)
            {
                mustInit = true;
            }
            st.close();

            // check for the view
            getLogger().log(Level.INFO, "check for view");
            // The view and DSN checks run only while nothing is missing yet. The first missing
            // item settles the outcome.
            if(!mustInit)
            {
                if(masterRepo == null)
                {
                    mustInit = true;
                }
                else
                {
                    Bview view = this.getNamedView("DAM_MASTER", bsession, repositoryFacade, masterRepo
                        .getMasterRepository().getRepositoryId());
                    if(view == null)
                    {
                        mustInit = true;
                    }
                }
            }

            // check for the B_RMT_DSN entry for the DAM Master table
            getLogger().log(Level.INFO, "check for B_RMT_DSN entry for DAMMASTER");
            if(!mustInit)
            {
                BrmtDsn dsn = dsnFacade.getDsn("DAM_MASTER", bsession);
                if(dsn == null)
                {
                    mustInit = true;
                }
            }

            // Initialization needs the DAMMaster repository. When any repository is missing,
            // nothing is created and the method returns false.
            if(allExist && mustInit)
            {
                getLogger().log(Level.INFO, "must initialize DAMMasterViewMapping");
                initDAMMasterViewMapping(bsession, masterRepo);
            }
        }
        catch(Exception ex)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
            Object[] vargs = new Object[] { };

            throw new CatalogException(AUDIT_COMPONENT, "admin.facade.error.getUserList", vargs, ex, bsession);
        }
        finally
        {
            try
            {
                if(customConnection != null)
                {
                    customConnection.closeIfLocal();
                }
            }
            catch(Exception ex)
            {
            }
        }
        getLogger().log(Level.INFO, "Exit");

        // True only when the repositories, the source table, the DAM_MASTER view and the
        // DAM_MASTER DSN entry all exist.
        return !mustInit;
    }

    /**
     * Recreates the B_DAM_MASTER_SOURCE table, its B_RMT_DSN entry and the DAM_MASTER view mapping.
     */
    public void initDAMMasterViewMapping(Bsession bsession, MasterRepositoryObject repo) throws CatalogException
    {
        DsnFacade dsnFacade = DsnFacade.getNewInstance();
        JobsFacade jobsFacade = JobsFacade.getNewInstance();
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        PreparedStatement st = null;
        ResultSet rs = null;
        getLogger().log(Level.FINE, "Enter");
        CustomDbConnection customConnection = null;
        Connection conn = null;
        try
        {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            // create the B_DAM_MASTER_SOURCE table
            String ifExistsStr = "";

            // PostgreSQL gets DROP TABLE IF EXISTS. On other databases, dropping a missing table
            // fails, and that failure is ignored below.
            if(DataAccessHelper.isPostgreSQL)
            {
                ifExistsStr = " IF EXISTS ";
            }

            // drop any existing B_DAM_MASTER_SOURCE table
            String sql = "DROP TABLE " + ifExistsStr + "B_DAM_MASTER_SOURCE";
            st = conn.prepareStatement(sql);
            try
            {
                st.execute();
            }
            catch(Exception ex)
            {
                //ignore
            }
            st.close();

            sql = "CREATE TABLE B_DAM_MASTER_SOURCE (";

            // The column list comes from the repository's format attribute mappings. If the
            // caller's object has none, they are loaded from the master detail and stored back on
            // repo.
            if(repo.getRepositoryFmtAttrMappingList() == null || repo.getRepositoryFmtAttrMappingList().size() == 0)
            {
                MasterDetailObject mdo = repositoryFacade
                    .getMasterDetail(repo.getMasterRepository().getRepositoryId(), bsession);
                repo.setRepositoryFmtAttrMappingList(mdo.getRepositoryFmtAttrMappingList());
            }

            Iterator<BrepositoryFmtAttrMapping> colIter = repo.getRepositoryFmtAttrMappingList().iterator();
            int maxCharSize = DataAccessHelper.getMaxVarcharLength();
            int colNum = 0;
            while(colIter.hasNext())
            {
                BrepositoryFmtAttrMapping rfam = colIter.next();
				BformatAttr col = rfam.getBformatAttr();
				
                String colSql = repositoryFacade.constructColumnSql(col, maxCharSize, true, bsession);

                // Attributes whose column SQL is null or a single character add no column. colNum
                // counts only added columns, so commas go only between them.
                if(colSql != null && colSql.length() > 1)
                {
                    if(colNum > 0)
                    {
                        sql += ", ";
                    }

                    sql += colSql;
                    colNum++;
                }
            }
            // add primary key
            sql += " PRIMARY KEY (FilePath))";

            getLogger().log(Level.FINE, "\nSQL Statement: " + sql);

            st = conn.prepareStatement(sql);
            st.execute();
            st.close();
			// The new table is committed here. A rollback in the catch block below cannot undo the
			// drop and create.
			conn.commit();

            // ---------------------------------------------------------------------------------------------------------------------------
            // check for the view
            Bview view = this.getNamedView("DAM_MASTER",  bsession, repositoryFacade, repo.getMasterRepository().getRepositoryId());
            if(view != null)
            {
                // remove all the previous objects that are associated with the view
				getLogger().log(Level.INFO, "remove old view mapping objects");
                // Objects tied to the old view are removed before its DSN is deleted and a new
                // view is stored.
                jobsFacade.removeSyncInObjects(view, null, bsession);
            }
			
            // ---------------------------------------------------------------------------------------------------------------------------
            // check for the B_RMT_DSN DAMMaster entry
            BrmtDsn dsn = dsnFacade.getDsn("DAM_MASTER", bsession);
           	if(dsn != null)
	        {
				getLogger().log(Level.INFO, "remove old B_RMT_DSN entry");
            	dsnFacade.deleteDsn(dsn, bsession);
	        }
			
            // create a B_RMT_DSN entry to point to the new DAM_MASTER table
            dsn = new BrmtDsn();
            // The URL and driver settings are required. If either is missing, trim throws and the
            // whole method rolls back.
            String url = env.getConfig("epim.connection.url").trim();
            String u1 = env.getConfig("epim.connection.username");
			String user = null;
            // A blank or missing username or password is treated as absent, and the matching DSN
            // setter is not called.
            if(u1 == null || u1.trim().length() == 0)
			{
				user = null;
			}
			else
			{
				user = u1.trim();
			}
			
			String p1 = env.getConfig("epim.connection.password");
			String pwd = null;
			if (p1 == null || p1.trim().length() == 0)
			{
				pwd = null;
			}	
			else
			{
				pwd = p1.trim();
			}
            
            String driver = env.getConfig("epim.connection.driver_class").trim();
			
			dsn.setName("DAM_MASTER");
            dsn.setDsnTypeCode("JDBC");
			if (user != null) 
				dsn.setRmtUser(user);
			if (pwd != null) 			
            	dsn.setRmtPassword(CryptoHelper.getInstance().decodeUsingSecretKey(pwd));
            dsn.setConnectionUrl(url);
            dsn.setJdbcDriver(driver);

			// add the new dsn entry
			getLogger().log(Level.INFO, "create new B_RMT_DSN entry");
            // The instance returned by storeDsn, not the one built above, is used to look up the
            // source table.
            dsn = dsnFacade.storeDsn(dsn, bsession);
			
			// ---------------------------------------------------------------------------------------------------------------------------
            // create the view mapping
            Bview mapping = new Bview();
            mapping.setName("DAM_MASTER");
            mapping.setBmasterRepository(repo.getMasterRepository());
            // The view is valid and primary, and has an empty where clause. Sync adds and updates
            // items but never deletes items or deletes after sync.
            mapping.setValidInd(new Long(1));
            mapping.setWhereClause("");
            mapping.setWhereComment("");
            mapping.setPrimaryViewInd(new Long(1));
			mapping.setAddItemsInd(new Long(1));
			mapping.setDeleteItemsInd(new Long(0));
			mapping.setUpdateItemsInd(new Long(1));
			mapping.setDeleteAfterSyncInd(new Long(0));
                        
            List<BrmtDsn> dsnList = new ArrayList<BrmtDsn>();
            dsnList.add(dsn);

            java.util.ArrayList<BpltRmtTable> tablesToLoadList = new java.util.ArrayList<BpltRmtTable>();

            // find the DAM_MASTER_SOURCE pltRmtTable
            tablesToLoadList.add(findDAMMasterSourceTable(dsnList, bsession, dsnFacade));

            // load table
            dsnFacade.loadDsnTables(tablesToLoadList, bsession);

            // construct the format attribute list
            List<BformatAttr> formatAttrList = constructFormatAttrList(repo.getRepositoryFmtAttrMappingList());

            // Builds one view column per format attribute, in order, all mapped onto the loaded
            // source table.
            List<BviewColumn> viewColumnList = getDAMViewColumnList(formatAttrList, tablesToLoadList.get(0));

            List<BsyncOptionAttr> syncOptionAttrList = new ArrayList<BsyncOptionAttr>();

            getLogger().log(Level.INFO, "create new DAMMasterViewMapping");
            mapping = repositoryFacade.storeView(mapping, tablesToLoadList, viewColumnList, syncOptionAttrList,
                bsession);
            // Commits the DSN and view work done on this connection.
            conn.commit();
        }
        catch(Exception ex)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());

            try
            {
                // Only work not yet committed is undone. The table created above stays.
                if(conn != null) conn.rollback();
            }
            catch (Exception exx)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + exx.getMessage());
            }

            Object[] vargs = new Object[] { };

            throw new CatalogException(AUDIT_COMPONENT, "admin.facade.error.getUserList", vargs, ex, bsession);
        }
        finally
        {
            try
            {
                if(customConnection != null)
                {
                    customConnection.closeIfLocal();
                }
            }
            catch(Exception ex)
            {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object[] vargs = new Object[] { };

                // A failure while closing the connection is rethrown and replaces any exception
                // already in flight.
                throw new CatalogException(AUDIT_COMPONENT, "admin.facade.error.getUserList", vargs, ex, bsession);
            }

            if(rs != null)
            {
                try
                {
                    rs.close();
                }
                catch(Exception ex1)
                {
                }
            }
            if(st != null)
            {
                try
                {
                    st.close();
                }
                catch(Exception ex1)
                {
                }
            }
        }
        getLogger().log(Level.INFO, "Exit");
    }

    private String makeFriendlyName(String name)
    {
        getLogger().log(Level.INFO, "Enter.  name = " + name);

        // The name is compared ignoring case, so "id" also becomes ID_ATTR. A null name throws.
        if(name.equalsIgnoreCase("ID"))
        {
            name = "ID_ATTR";
        }

        String retName = name.replaceAll(" ", "_");
        // The result is the name with every "/" removed, for example "Size/Width" becomes
        // "SizeWidth".
        retName = name.replaceAll("/", "");
        getLogger().log(Level.INFO, "Exit");

        return retName;
    }

    private ArrayList<BviewColumn> getDAMViewColumnList(List<BformatAttr> fmtAttrList, BpltRmtTable pltRmtTable)
        throws Exception
    {
        getLogger().log(Level.INFO, "Enter");
        ArrayList<BviewColumn> viewColumnList = new ArrayList<BviewColumn>();

        for(int i = 0; i < fmtAttrList.size(); i++)
        {
            BformatAttr fa = fmtAttrList.get(i);
            BviewColumn viewColumn = new BviewColumn();
            // View column names come from the format attribute id, and the expression from the
            // table name plus the attribute name. For example, id 42 named "ID" gives column F_42
            // with expression "<fqname>.ID_ATTR".
            viewColumn.setName("F_" + fa.getFormatAttrId().intValue());
            viewColumn.setBformatAttr(fa);
            String attrName = makeFriendlyName(fa.getName());
            viewColumn.setExpressionString(pltRmtTable.getFqname() + "." + attrName);
            viewColumnList.add(viewColumn);
        }

        getLogger().log(Level.INFO, "Exit");
        return viewColumnList;
    }

}
