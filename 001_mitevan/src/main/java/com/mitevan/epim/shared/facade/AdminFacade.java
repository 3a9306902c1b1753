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
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BgroupUser;
import com.mitevan.epim.shared.model.BobjSecurity;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.apache.struts.util.LabelValueBean;
import org.hibernate.Session;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import org.hibernate.Transaction;
import com.mitevan.epim.shared.model.Bcapability;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import com.mitevan.epim.shared.model.BcdcTransfer;
import com.mitevan.epim.shared.model.BgroupCapability;
import com.mitevan.epim.shared.model.BgroupLanguage;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.model.BcdcTransferHistory;
import com.mitevan.epim.shared.model.BattrSecurity;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BhiddenObject;
import com.mitevan.epim.shared.model.BhomeConfig;
import com.mitevan.epim.shared.model.BhomeWidget;
import com.mitevan.epim.shared.model.BhomeWidgetProperty;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.Format;
import java.text.SimpleDateFormat;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BobjLanguage;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.AbstractMap;
import org.hibernate.Query;
import com.mitevan.epim.ejb.stateless.AdminSSBRemote;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.Brole;
import com.mitevan.epim.shared.model.BroleGroup;
import com.mitevan.epim.shared.service.ServiceLocator;
import java.util.LinkedHashSet;
import com.mitevan.epim.shared.model.BuserImpersonate;
import com.mitevan.epim.restservice.model.ServerPropertyDTO;

public class AdminFacade extends BaseFacade
{
  private SessionFactory  factory = null;
    
    /**
     * Component name used for auditing
     */
    private static final String AUDIT_COMPONENT = "admin.facade";
    /**
     * Singleton Facade Instance
     */
    private static AdminFacade instance_ = new AdminFacade();

	/**
	 * A single EnvironmentManager shared by all instances, used here for localized display names.
	 */
	private static EnvironmentManager env = EnvironmentManager.getInstance();

	/**
	 * Shared by all instances, so concurrent language cache loads do not overlap.
	 */
	private static Object lockLanguages = new Object();
	/**
	 * Static, so every AdminFacade instance shares the same lock around the server property
	 * caches.
	 */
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
            String configUser = env.getConfig("epim.connection.username");
			String user = null;
            // A blank or missing username or password is treated as absent, and the matching DSN
            // setter is not called.
            if(configUser == null || configUser.trim().length() == 0)
			{
				user = null;
			}
			else
			{
				user = configUser.trim();
			}
			
			String configPassword = env.getConfig("epim.connection.password");
			String pwd = null;
			if (configPassword == null || configPassword.trim().length() == 0)
			{
				pwd = null;
			}	
			else
			{
				pwd = configPassword.trim();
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
        retName = retName.replaceAll("/", "");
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


    /**
     * This method gets the distinct list of security context values associated with the users.
     *
     * @param bsession - Application session information
     * @return List
     * @throws CatalogException
     */
    public List<Long> getDistinctContextSecurityValueList(Bsession bsession) throws CatalogException {
        List<Long> retList = new ArrayList<Long>();
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        this.getLogger().log(Level.FINE, "Enter");

        try {
            // The list stays empty unless the session's user exists and has
            // security-context-manager indicator 1. A null user or a null indicator also yields an
            // empty list.
            if (null != bsession.getBuser()
                    && null != bsession.getBuser().getSecurityContextManagerInd()
                    && bsession.getBuser().getSecurityContextManagerInd().intValue() == 1) {
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();
                // Values are distinct, non-null and ascending, so the result has no duplicates and
                // no nulls.
                String sql = "SELECT distinct(security_context_value) from b_user where SECURITY_CONTEXT_VALUE is not null order by security_context_value";
                st = conn.prepareStatement(sql);
                rs = st.executeQuery();
                while (rs.next()) {
                    long scv = rs.getLong(1);
                    retList.add(new Long(scv));
                }
                rs.close();
                st.close();
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("admin.facade", "admin.facade.error.getUserList", vargs, e, bsession);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {""};
                throw new CatalogException("admin.facade", "admin.facade.error.getDistinctContextSecurityValueList", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return retList;
    }

    /**
     * This method gets the list of users.
     *
     * @param bsession - Application session information
     * @return List List of buser users
     * @throws CatalogException
     */
    public List<Buser> getUserList(Bsession bsession, String sortColumn) throws CatalogException {
        List<Buser> userList = new ArrayList<Buser>();
        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SortCriteria mySort = new SortCriteria(sortColumn);
            mySort.setAscending();

            // Set the sort columns
            sortCriteria.add(mySort);
            // sortColumn must not be null, because equals is called on it. The NPE would be
            // wrapped as a CatalogException. Sorting by lastName adds firstName as a tie-breaker.
            if (sortColumn.equals("lastName")) {
                mySort = new SortCriteria("firstName");
                mySort.setAscending();
                sortCriteria.add(mySort);
            }

            // The search criteria are empty, so every user is returned.
            userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("admin.facade", "admin.facade.error.getUserList", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {};
                throw new CatalogException("admin.facade", "admin.facade.error.getUserList", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return userList;
    }

    /**
     * This method gets the user id and user name as string
     *
     * @return HashMap Map of user id to login
     */
    public HashMap<String, String> loadUserIdToLoginMap() {
        HashMap<String, String> retMap = null;
        this.getLogger().log(Level.INFO, "Enter");
        try {
            // Reads through the system user session rather than a caller's session. The result is
            // null, not an empty map, when there are no users or any failure occurs; failures are
            // only logged.
            List<Buser> userList = this.getUserList(DataAccessHelper.getSystemUserSession(), "login");
            if (null != userList && userList.size() > 0) {
                retMap = new HashMap<String, String>();
                Buser user = null;
                for (Iterator<Buser> userIterator = userList.iterator(); userIterator.hasNext(); ) {
                    user = userIterator.next();
                    retMap.put(user.getUserId().toString(), user.getLogin());
                }
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } // end catch block
        this.getLogger().log(Level.INFO, "Exit");
        return retMap;
    }

    /**
     * This method returns the ArrayList of LabelValueBeans containing user id and user name
     *
     * @return List List of LabelValueBeans sorted by login
     */
    public List<LabelValueBean> loadLoginLVBMap() {
        List<LabelValueBean> retList = null;
        this.getLogger().log(Level.INFO, "Enter");
        try {
            // Like loadUserIdToLoginMap, this returns null when there are no users or a failure
            // occurs. The label is the login and the value is the user id as a string.
            List<Buser> userList = this.getUserList(DataAccessHelper.getSystemUserSession(), "login");
            if (null != userList && userList.size() > 0) {
                retList = new ArrayList<LabelValueBean>();
                for (Buser user : userList) {
                    retList.add(new LabelValueBean(user.getLogin(), String.valueOf(user.getUserId())));
                }
                // The list is re-sorted in Java with String.compareTo, which is case-sensitive and
                // can differ from the database collation used by the query's login sort.
                Collections.sort(retList, new Comparator<LabelValueBean>() {
                    public int compare(LabelValueBean o1, LabelValueBean o2) {
                        return o1.getLabel().compareTo(o2.getLabel());
                    }
                });
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } // end catch block
        this.getLogger().log(Level.INFO, "Exit");
        return retList;
    }

    /**
     * This method gets the list of users who are currently logged into the system.
     *
     * @param bsession - Application session information
     * @return List List of user sessions
     * @throws CatalogException
     */
    public List<Bsession> getLoggedInUserList(Bsession bsession) throws CatalogException {
        List<Bsession> returnList = new ArrayList<Bsession>();
        this.getLogger().log(Level.INFO, "Enter ");
        CustomHibernateSession chSession = new CustomHibernateSession(this.factory);
        Session session = chSession.getSession();
        // Returns one row per user with an open session (logoutDatetime null) whose latest login
        // is inside the window. A row is visible to the caller in three cases: the caller is a
        // member of group 1; the caller has a Buser object-security row on that user with an odd
        // bitmask (lowest bit set); or the caller has such a row on a Bgroup the session user
        // belongs to. Rows are ordered by latest login, oldest first.
        StringBuffer query = new StringBuffer("SELECT bs.buser.userId,bu.login,bu.lastName,bu.firstName,MAX(bs.loginDatetime) as loginTime from ").append(Bsession.class.getName())
                .append(" bs,").append(Buser.class.getName()).append(" bu ").append(" where bs.buser.userId=bu.userId ").append(" AND ( ")
                .append(" EXISTS(")
                .append("SELECT 1 from BgroupUser gu WHERE gu.buser.userId=:userId AND gu.bgroup.groupId = ")
                .append("1").append(")").append(" OR ")
                .append(" EXISTS(SELECT 1 from  ").append(BobjSecurity.class.getName()).append(" bos ")
                .append(" where bos.objName=").append("'").append("Buser").append("'")
                .append(" AND (MOD(bos.permissionBitmask,2)=1) AND bos.buser.userId=:userId AND bos.objId=bs.buser.userId )")
                .append(" OR ")
                .append(" EXISTS(SELECT 1 from  ").append(BgroupUser.class.getName()).append(" bgu ")
                .append(" where EXISTS (")
                .append(" SELECT 1 from ").append(BobjSecurity.class.getName()).append(" bos ").append(" where bos.objName=").append("'")
                .append("Bgroup").append("'").append(" AND (MOD(bos.permissionBitmask,2)=1) AND bos.buser.userId=:userId AND bos.objId=bgu.bgroup.groupId) ")
                .append("AND bs.buser.userId=bgu.buser.userId").append(" )")
                .append(" ) ")
                .append(" AND bs.logoutDatetime is NULL ")
                .append(" AND bs.loginDatetime >=:loginDateTime ")
                .append(" GROUP BY bu.login,bs.buser.userId,bu.lastName,bu.firstName ")
                .append(" order by loginTime");
        try {
            Map<String, Object> namedParam = new HashMap<String, Object>();
            namedParam.put("userId", bsession.getBuser().getUserId());
            // The window is the last 24 hours from now. A call at 10:00 sees sessions whose login
            // is at or after 10:00 the previous day.
            Date loginDateTime = Date.from(Instant.now().minus(1, ChronoUnit.DAYS));
            namedParam.put("loginDateTime", loginDateTime);
            List<Object[]> sessionObjList = DataAccessHelper.executeQuery(bsession, session, query.toString(), namedParam);
            // Indexes follow the select list: userId, login, lastName, firstName, then
            // MAX(loginDatetime). Last name comes before first name, so reordering the select list
            // means changing these casts too.
            for (Object[] sessionObj : sessionObjList) {
                // Column 1
                Long userId = (Long) sessionObj[0];
                // Column 2
                String login = (String) sessionObj[1];
                // Column 3
                String lname = (String) sessionObj[2];
                // Column 4
                String fname = (String) sessionObj[3];
                // Column 5
                Timestamp ts = (Timestamp) sessionObj[4];
                // These are new, detached objects filled only with the selected fields, not loaded
                // entities.
                Buser aUser = new Buser();
                aUser.setUserId(new Long(userId.longValue()));
                aUser.setLogin(login);
                aUser.setFirstName(fname);
                aUser.setLastName(lname);
                Bsession aSession = new Bsession();
                aSession.setBuser(aUser);
                aSession.setLoginDatetime(ts);
                returnList.add(aSession);
            }
        } catch (Exception e) {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {""};
            throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e, bsession);
        } finally {
            try {
                if (null != session) {
                    // clear() runs even when closeIfLocal leaves a shared session open. In that
                    // case it discards every entity the shared session holds, not only the rows
                    // read here.
                    session.clear();
                }
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {""};
                throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return returnList;
    }

    /**
     * This method gets the user with the user id.
     *
     * @param userId          - User id of the user that needs to be retrieved. If this is the log
     *                        in user, then it is better to just use the user object
     *                        from the system context.
     * @param fullyQualified  - whether the user's group memberships should be loaded as well.
     * @param bsession - Application session information
     * @return Buser - Return the user with the user id
     * @throws CatalogException
     */
    public Buser getUser(Long userId, boolean fullyQualified, Bsession bsession) throws CatalogException {
        // The cache is checked before any query, and only fully qualified users are ever stored in
        // it (see below). So a cache hit returns a user with group memberships even when
        // fullyQualified is false, and returns it without logging entry or exit.
        Buser bUser = DataCacheManager.getUser(userId);
        if (bUser != null) {
            return bUser;
        }

        CustomHibernateSession chSession = null;

        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, new StringBuilder("Enter - userId: ").append(userId).append(" fullyQualified: ").append(fullyQualified).toString());

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("userId", "=", userId);
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
            // The lookup must find exactly one row. Zero or several rows leave bUser null, so null
            // is returned without an exception and nothing is cached.
            if (userList.size() == 1) {
                bUser = userList.get(0);
                if (fullyQualified) {
                    searchCriteria = new ArrayList<SearchCriteria>();
                    mySearchCriteria = new SearchCriteria("buser.userId", "=", userId);
                    searchCriteria.add(mySearchCriteria);
                    List<BgroupUser> userGroupList = DataAccessHelper.executeQuery(bsession, session, new BgroupUser(), searchCriteria, sortCriteria);

                    // Load the full group for each membership
                    for (Iterator<BgroupUser> userGroupIterator = userGroupList.iterator(); userGroupIterator.hasNext(); ) {
                        BgroupUser groupUser = userGroupIterator.next();
                        searchCriteria = new ArrayList<SearchCriteria>();
                        // Each membership's group is reloaded by id. If that lookup does not find
                        // exactly one group, the membership keeps the Bgroup it already had.
                        mySearchCriteria = new SearchCriteria("groupId", "=", groupUser.getBgroup().getGroupId());
                        searchCriteria.add(mySearchCriteria);
                        List<Bgroup> groupList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
                        if (groupList.size() == 1) {
                            groupUser.setBgroup(groupList.get(0));
                        }
                    }

                    Set<BgroupUser> userGroupSet = new HashSet<BgroupUser>();
                    userGroupSet.addAll(userGroupList);
                    bUser.setBgroupUsers(userGroupSet);
                } else {
                    // A user that is not fully qualified gets an empty set rather than null, and
                    // is not cached.
                    bUser.setBgroupUsers(new HashSet<BgroupUser>());
                }

                if (null != bUser && fullyQualified == true) {
                    DataCacheManager.putUser(bUser.getUserId(), bUser);
                }
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            this.getLogger().severe(e);
            Object[] vargs = {userId};
            throw new CatalogException("admin.facade", "admin.facade.error.getUser", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = {userId};
                throw new CatalogException("admin.facade", "admin.facade.error.getUser", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return bUser;
    }

    /**
     * This method gets the groups for the user with the user id.
     *
     * @param userId  - User id of the user that needs to be retrieved. If this is the log
     *                in user, then it is better to just use the user object
     *                from the system context.
     * @param bsession - Application session information
     * @return HashMap - Map containing the list of groups for the user
     * @throws CatalogException
     */
    public HashMap<Long, Long> getUserGroups(Long userId, Bsession bsession) throws CatalogException {
        // Returns a map from each group id to itself, used as a set of the user's groups. As a
        // side effect it fills the user-group, user-permission and group-permission caches.
        HashMap<Long, Long> userGroups = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        this.getLogger().log(Level.INFO, new StringBuilder("Enter - userId: ").append(userId).toString());

        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // On a cache hit, no query runs and the permission caches are neither read nor
            // refreshed. The connection is still opened and closed.
            userGroups = DataCacheManager.getUserGroups(userId);
            int groupCount = 0;
            int singleGroupId = 0;
            if (userGroups == null) {
                userGroups = new HashMap<Long, Long>();
                // The id is written into the SQL as an int, so it must fit in 32 bits.
                String sql = new StringBuilder("SELECT group_id from B_GROUP_USER where user_id = ").append(userId.intValue()).toString();
                st = conn.prepareStatement(sql);
                rs = st.executeQuery();
                while (rs.next()) {
                    int groupId = rs.getInt(1);
                    // This holds the id of the last row read, so it is meaningful only when
                    // groupCount ends at 1.
                    singleGroupId = groupId;
                    userGroups.put(new Long(groupId), new Long(groupId));
                    groupCount += 1;
                }

                rs.close();
                st.close();

                // Put groups in the cache
                DataCacheManager.putUserGroups(userId, userGroups);

                // Now let's get the user permissions on the objects
                HashMap<String, Long> objPerms = new HashMap<String, Long>();
                sql = new StringBuilder("SELECT obj_name, obj_id, permission_bitmask from B_OBJ_SECURITY where user_id = ").append(userId.intValue()).toString();
                st = conn.prepareStatement(sql);
                rs = st.executeQuery();
                while (rs.next()) {
                    String objName = rs.getString(1);
                    long objId = rs.getLong(2);
                    long perms = rs.getLong(3);

                    // Put the object permission in the user map
                    String key = new StringBuilder(String.valueOf(objName)).append("_").append(objId).toString();
                    objPerms.put(key, new Long(perms));
                }
                rs.close();
                st.close();

                // Put permissions in the cache
                DataCacheManager.putUserPerms(userId, objPerms);

                // If the user is part of a single group, get the object bitmask
                if (groupCount == 1) {
                    HashMap<String, Long> grpObjPerms = DataCacheManager.getGroupObjPerms(new Long(singleGroupId));
                    // An existing group entry is reused as is and is not reloaded.
                    if (grpObjPerms == null) {
                        grpObjPerms = new HashMap<String, Long>();
                        sql = new StringBuilder("SELECT obj_name, obj_id, permission_bitmask from B_OBJ_SECURITY where group_id = ").append(singleGroupId).toString();
                        st = conn.prepareStatement(sql);
                        rs = st.executeQuery();
                        while (rs.next()) {
                            String objName = rs.getString(1);
                            long objId = rs.getLong(2);
                            long perms = rs.getLong(3);

                            // Put the object permission in the group map
                            String key = new StringBuilder(String.valueOf(objName)).append("_").append(objId).toString();
                            grpObjPerms.put(key, new Long(perms));
                        }
                        rs.close();
                        st.close();

                        // Put permissions in the cache
                        DataCacheManager.putGroupPerms(new Long(singleGroupId), grpObjPerms);
                    }
                }
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {userId};
            throw new CatalogException("admin.facade", "admin.facade.error.getUserGroups", vargs, e, bsession);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception e) {
                }
            }
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = {userId};
                throw new CatalogException("admin.facade", "admin.facade.error.getUserGroups", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return userGroups;
    }

    /**
     * This method gets the user with the user name.
     *
     * @param userName - User name of the user that needs to be retrieved. If this is the log
     *                 in user, then it is better to just use the user object
     *                 from the system context.
     * @param bsession  - Application session information
     * @return Buser - Return the user with the user name
     * @throws CatalogException
     */
    public Buser getUser(String userName, Bsession bsession) throws CatalogException {
        Buser bUser = null;

        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.INFO, new StringBuilder("Enter - userName: ").append(userName).toString());

        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // The login must match exactly. Zero or several matches return null. The user is
            // neither cached nor loaded with group memberships.
            SearchCriteria mySearchCriteria = new SearchCriteria("login", "=", userName);
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
            if (userList.size() == 1) {
                bUser = userList.get(0);
            }
        } // end try block
        catch (Exception e) {
            this.getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {userName};
            throw new CatalogException("admin.facade", "admin.facade.error.getUser", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } // end try block
            catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = {userName};
                throw new CatalogException("admin.facade", "admin.facade.error.getUser", vargs, e, bsession);
            } // end catch block
        } // end finally block
        this.getLogger().log(Level.INFO, "Exit");
        return bUser;
    }

	/**
	 * Creates the user when userId is null, otherwise updates it. Then it replaces all of the
	 * user's group memberships with groupList, clears the user's cache entries and publishes a
	 * "new" or "update" message. It returns the same buser instance, which carries the assigned
	 * userId after the save.
	 */
	public Buser storeUser(Buser buser, List<Bgroup> groupList, Bsession bsession) throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.INFO, "Enter - buser: " + buser.getLogin());
		try {
         chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			boolean isNewUser = false;
         // A userId of zero or below counts as new only for the published message. The create
         // branch below runs only when userId is null, so such an id goes through the edit
         // branches.
         if ((buser.getUserId() == null) || (buser.getUserId() <= 0)) {
            isNewUser = true;
         }
			
         // Login uniqueness is checked here only on create. The edit path does its own check
         // against other user ids further down.
         if ((buser.getUserId() == null) && DataAccessHelper.objectExists(buser, "login", buser.getLogin(), bsession, session)) {
         	Object[] vargs = {buser.getLogin()};
         	throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicate", vargs, bsession);
         }

         //user name and group name may be identical only if sys prop is set to allow it 
			String allowIdenticalNames = env.getConfigProperty("users.groups.allowIdenticalNames").trim();
			// Unless the property is "true" (case ignored), a user is refused whenever a group
			// already has a name equal to its login. This applies on create and on update alike.
			if(!allowIdenticalNames.equalsIgnoreCase("true")) {
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
					SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", buser.getLogin());
					searchCriteria.add(mySearchCriteria);
					ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
					List<Bgroup> bgroupList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
					
					if (bgroupList.size() != 0) {
						Object[] vargs = {buser.getLogin()};
						throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicateGroupName", vargs, bsession);
				}
			}
			
         boolean isCreatingFromldap= false;
         if (buser.getUserId() == null) {
            boolean canCreate = false;
            // Users flagged with ldapInd 1 skip the create privilege check. They count as created
            // from LDAP only when bsession has no logged-on user with an id. In that case the
            // audit fields are filled with the new user's own id once it has been assigned.
            if (buser.getLdapInd()!=null && buser.getLdapInd().longValue()==1L) {
               canCreate = true;
               buser.setPswd("password");
               if (bsession==null || bsession.getBuser()==null || bsession.getBuser().getUserId() == null) {
                  isCreatingFromldap = true;
               }
            }else {
               canCreate = SecurityFacade.getInstance().canCreateObject("Buser", bsession);
            }
            if (!canCreate) {
               String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
               Object[] vargs = {msg, buser.getLogin()};
               throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
            }
            buser.setUuid(DataAccessHelper.generateUUID());

            // With no session, 1 is recorded as the creator.
            if (isCreatingFromldap){
               buser.setCreatedBy(new Long(1));
            }else if (bsession!=null) {
               buser.setCreatedBy(bsession.getBuser().getUserId());
            }else {
               buser.setCreatedBy(new Long(1));
            }
            buser.setCreationDatetime(new Timestamp(System.currentTimeMillis()));

            // A new user's password is always stored encoded. A null password stays null.
            String encryptedPassword = null;
            if (buser.getPswd()!=null) {
               encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());
            }
            buser.setPswd(encryptedPassword);
         } else if ((buser.getUserId() == 1) && DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
            if (!buser.getLogin().equalsIgnoreCase("system")) {
               String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
               Object[] vargs = {msg, buser.getLogin()};
               throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
            }
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("login", "=", buser.getLogin());
            searchCriteria.add(mySearchCriteria);
            List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
            if (userList.size() == 1) {
               Buser oldUser = userList.get(0);
               // The stored value is already encoded. When the caller passes that value back
               // unchanged, it is kept as is; a different value is treated as a new plain password
               // and encoded.
               if (!buser.getPswd().trim().equals(oldUser.getPswd().trim())) {
                  String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());
                  buser.setPswd(encryptedPassword);
               }
               trx = session.beginTransaction();
               // The loaded copy is evicted so that saveOrUpdate of the caller's instance with the
               // same id does not clash with it in the Hibernate session.
               session.evict(oldUser);
               buser.setLastUpdateBy(bsession.getBuser().getUserId());

               if (buser.getUuid()==null || buser.getUuid().length() == 0){
                  buser.setUuid(DataAccessHelper.generateUUID());
               }
               session.saveOrUpdate(buser);
               DataAccessHelper.commitHibernateTrx(trx);
            }
         } else if (! (buser.canEdit()) || (buser.getUserId() == 1)) {
				String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);				
				Object[] vargs = {msg, buser.getLogin()};
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
			}
         else {
         	//ensure login is unique - only one occurrence of login
         	Buser duplicate = getUser(buser.getLogin(), bsession);
            // Another user with the same login but a different id means a duplicate. Finding the
            // user itself is allowed.
            if (duplicate != null && duplicate.getUserId().intValue() != buser.getUserId().intValue()) {
               Object[] vargs = {buser.getName()};
               throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicate", vargs, bsession);
            }
         	//ensure user being edited exists
         	if ((buser.getUserId() != null) && ! DataAccessHelper.objectExists(buser, "userId", buser.getUserId(), bsession, session)){
         		// An id that no longer exists is cleared, so the saveOrUpdate below inserts a new
         		// row instead of updating a missing one.
         		buser.setUserId(null);
         	}
			   ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("userId", "=", buser.getUserId());
            searchCriteria.add(mySearchCriteria);
   			List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
   			if (userList.size() == 1) {
   				Buser oldUser = userList.get(0);
               // A null stored password compares as "", so any non-empty incoming password gets
               // encoded.
               String oldEncryptedPassword = "";
               if (oldUser.getPswd()!=null) {
                  oldEncryptedPassword=oldUser.getPswd().trim();
               }
   				if (!buser.getPswd().trim().equals(oldEncryptedPassword)) {
   					String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());
   					buser.setPswd(encryptedPassword);
   				}
               session.evict(oldUser);
   			}
			}

         if (isCreatingFromldap){
            buser.setLastUpdateBy(new Long(1));
         }else {
            // Without a session, the user's own id is used for both audit fields.
            Long uId = buser.getUserId();
            if (bsession!=null) {
               uId = bsession.getBuser().getUserId();
            }
            buser.setCreatedBy(uId);
            buser.setLastUpdateBy(uId);
         }
			buser.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
			
         if (buser.getUuid()==null || buser.getUuid().length() == 0){
         	buser.setUuid(DataAccessHelper.generateUUID());
         }
			// The user is saved and committed first, so that its userId exists before the group
			// links below refer to it.
			trx = session.beginTransaction();
         session.saveOrUpdate(buser);
         DataAccessHelper.commitHibernateTrx(trx);

         //delete all user-group associations
         trx = session.beginTransaction();
			// Memberships are replaced, not merged. All existing links are deleted before the new
			// ones are written.
			DataAccessHelper.sessionDelete(session, "from BgroupUser gu where gu.buser.userId", "id", buser.getUserId());
			
			//store new user-group associations
			if (groupList != null) {
				Set<BgroupUser> userGroupSet = new HashSet<BgroupUser>();
            Iterator<Bgroup> groupIterator = groupList.iterator();
            // sequenceNum follows the order of groupList, starting at 0. For example, three groups
            // get 0, 1 and 2.
            long seq = 0L;
            while (groupIterator.hasNext()) {
               Bgroup bgroup = groupIterator.next();
					BgroupUser userGroup = new BgroupUser(bgroup, buser, null);
					userGroup.setSequenceNum(new Long(seq++));
               session.save(userGroup);
					userGroupSet.add(userGroup);
				}
				buser.setBgroupUsers(userGroupSet);
			} else {
            // A null groupList leaves the user with no group memberships.
            buser.setBgroupUsers(new HashSet<BgroupUser>());
			}
			
			//a user created from ldap becomes its own creator and updater
         if (isCreatingFromldap) {
            buser.setLastUpdateBy(buser.getUserId());
            buser.setCreatedBy(buser.getUserId());
            session.saveOrUpdate(buser);
         }
			
         DataAccessHelper.commitHibernateTrx(trx);

			//remove user's details from data cache manager
         DataCacheManager.removeUser(buser.getUserId());
         DataCacheManager.removeUserGroups(buser.getUserId());
         DataCacheManager.removeUserLogin(buser.getUserId());

         // notify upstream publishing that the user data has changed
         if (isNewUser) {
            AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "new");
         } else {
            AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "update");
         }
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// CatalogExceptions, such as the duplicate and privilege errors above, reach the
			// caller unchanged. Anything else is wrapped with the login.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = {buser.getLogin()};
				throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
			}
		}
		finally {
			// An exception thrown from this finally block replaces any exception already leaving
			// the try block.
			try {
            if (chSession != null) {
               chSession.closeIfLocal();
            }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {buser.getLogin()};
				throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return buser;
	}

	/*
	 * Deletes the given user
	 */
	public boolean deleteUser(Buser buser, Bsession bsession) throws CatalogException {
		
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
         chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - buser: " + buser.getLogin());
			
			if (! buser.canDelete()) {
				String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);				
				Object[] vargs = {msg, buser.getLogin()};
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
			}
			//ensure user to be deleted is not the system one
			if (buser.getUserId() == 1) {
				Object[] vargs = {buser.getLogin()};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser.system", vargs, bsession);
			}
			//ensure user to be deleted is not the currently logged on one
			if (buser.getUserId().intValue() == bsession.getBuser().getUserId().intValue()) {
				Object[] vargs = {buser.getLogin()};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser.current", vargs, bsession);
			}
			
			// Sessions, text search config and the object, attribute and item security rows are
			// removed in one transaction.
			trx = session.beginTransaction();
			
			// Remove all register sessions for user
			DataAccessHelper.sessionDelete(session, "from Bsession s where s.buser.userId", "id", buser.getUserId());
			
			// Delete rows from text search config table associated with user
			DataAccessHelper.sessionDelete(session, "from BtextSearchConfig s where s.buser.userId", "id", buser.getUserId());
			
			DataAccessHelper.sessionDelete(session, "from BobjSecurity os where os.buser.userId", "id", buser.getUserId());
			DataAccessHelper.sessionDelete(session, "from BattrSecurity os where os.buser.userId", "id", buser.getUserId());
			DataAccessHelper.sessionDelete(session, "from BitemSecurity os where os.buser.userId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);
			
			//delete all saved sets and entries related to user
			SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
			// Saved sets and preferences are removed through their own facades one at a time, not
			// by a bulk delete.
			List<BsavedSet> savedSetList = savedSetFacade.getSavedSetList(buser.getUserId(), null, bsession);
			Iterator<BsavedSet> savedSetIterator = savedSetList.iterator();
			while (savedSetIterator.hasNext()) {
				BsavedSet savedSet = savedSetIterator.next();
				savedSetFacade.deleteSavedSet(savedSet, bsession);
			}
			
			//delete all user preferences and user preference entries related to user
			UserPreferenceFacade userPrefFacade = UserPreferenceFacade.getInstance();
			List<BuserPreference> userPrefList = userPrefFacade.getUserPreferenceList(buser.getUserId(), null, null, bsession);
			Iterator<BuserPreference> userPrefIterator = userPrefList.iterator();
			while (userPrefIterator.hasNext()) {
				BuserPreference userPref = userPrefIterator.next();
				userPrefFacade.deleteUserPreference(userPref, bsession);
			}
			
			//delete all user-group associations
	      trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session, "from BgroupUser gu where gu.buser.userId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);

         // delete impersonation
			trx = session.beginTransaction();
			// Impersonation rows are removed in both directions: those belonging to the user and
			// those naming it as the impersonated user.
			DataAccessHelper.sessionDelete(session, "from BuserImpersonate gu where gu.buser.userId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);
			DataAccessHelper.sessionDelete(session, "from BuserImpersonate gu where gu.impersonateUserId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);

         // remove home config data
         deleteHomeConfig(buser, null, bsession);

         //delete user object itself
         trx = session.beginTransaction();
         // Deleted only after every dependent table above has been cleared for this id.
         DataAccessHelper.sessionDelete(session, "from Buser u where u.userId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);
			
			//remove user's details from data cache manager
         DataCacheManager.removeUser(buser.getUserId());
         DataCacheManager.removeUserGroups(buser.getUserId());
         DataCacheManager.removeUserLogin(buser.getUserId());

         // notify upstream publishing that the user has been removed
         AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "delete");
      }
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = {buser.getLogin()};
			throw new CatalogException("admin.facade", "admin.facade.error.deleteUser", vargs, e, bsession);
		}		
		finally {
			try {
            if (chSession != null) {
               chSession.closeIfLocal();
            }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
	    return returnValue;
	}

    /**
     * delete user and its dependent data 
     * @param userId - ID of the user to be deleted
     * @return -true; failures are thrown as CatalogException
     */
	public boolean deleteUser(Long userId, Bsession bsession) throws CatalogException {
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
         chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - userId: " + userId);
			
			trx = session.beginTransaction();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("userId", "=", userId);
	 		searchCriteria.add(mySearchCriteria);
	 		ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
	 		Buser buser = null;
	 		List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
	 		if (userList.size() == 1) {
	 			buser = userList.get(0);
	 		}
			
	 		// A missing user and one that cannot be deleted produce the same error.
	 		if ((buser == null) ||  (! buser.canDelete())) {
				String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);				
				Object[] vargs = {msg, (buser == null) ? "" : buser.getLogin()};
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
			}
            // The loaded user is detached and pending changes are flushed, so the session holds no
            // managed copy of the row that the later deletes remove.
            session.evict(buser);
			session.flush();
			//ensure user to be deleted is not the system one
			if (userId == 1) {
				Object[] vargs = {userId};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser.system", vargs, bsession);
			}
			
			
			//ensure user to be deleted is not the currently logged on one
			if (userId.intValue() == bsession.getBuser().getUserId().intValue()) {
				Object[] vargs = {userId};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser.current", vargs, bsession);
			}
			
			// Remove all register sessions for user
			DataAccessHelper.sessionDelete(session, "from Bsession s where s.buser.userId", "id", buser.getUserId());
			
			DataAccessHelper.sessionDelete(session, "from BobjSecurity os where os.buser.userId", "id", buser.getUserId());
			DataAccessHelper.sessionDelete(session, "from BattrSecurity os where os.buser.userId", "id", buser.getUserId());
			DataAccessHelper.sessionDelete(session, "from BitemSecurity os where os.buser.userId", "id", buser.getUserId());
            
			// Delete rows from the dependent tables
			DataAccessHelper.sessionDelete(session, "from BtextSearchConfigAttr s where s.textSearchConfigAttrId in (select s2.textSearchConfigAttrId from BtextSearchConfigAttr s2 where s2.btextSearchConfig.buser.userId = " + buser.getUserId() + ")");
			DataAccessHelper.sessionDelete(session, "from BtscLevel s where s.tscLevelId in (select s2.tscLevelId from BtscLevel s2 where s2.btextSearchConfig.buser.userId = " + buser.getUserId() + ")");
			// Delete rows from text search config table associated with user
			DataAccessHelper.sessionDelete(session, "from BtextSearchConfig s where s.buser.userId", "id", buser.getUserId());

			// Everything deleted since the user was loaded commits together here.
			DataAccessHelper.commitHibernateTrx(trx);
			
			//delete all saved sets and entries related to user
			SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
			List<BsavedSet> savedSetList = savedSetFacade.getSavedSetList(buser.getUserId(), null, bsession);
			Iterator<BsavedSet> savedSetIterator = savedSetList.iterator();
			while (savedSetIterator.hasNext()) {
				BsavedSet savedSet = savedSetIterator.next();
				savedSetFacade.deleteSavedSet(savedSet, bsession);
			}
			
			//delete all user preferences and user preference entries related to user
			UserPreferenceFacade userPrefFacade = UserPreferenceFacade.getInstance();
			List<BuserPreference> userPrefList = userPrefFacade.getUserPreferenceList(buser.getUserId(), null, null, bsession);
			Iterator<BuserPreference> userPrefIterator = userPrefList.iterator();
			while (userPrefIterator.hasNext()) {
				BuserPreference userPref = userPrefIterator.next();
				userPrefFacade.deleteUserPreference(userPref, bsession);
			}
			
			//delete all user-group associations
	      trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session, "from BgroupUser gu where gu.buser.userId", "id", userId);
			DataAccessHelper.commitHibernateTrx(trx);

         // delete impersonation
			trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session, "from BuserImpersonate gu where gu.buser.userId", "id", userId);
			DataAccessHelper.commitHibernateTrx(trx);
			DataAccessHelper.sessionDelete(session, "from BuserImpersonate gu where gu.impersonateUserId", "id", buser.getUserId());
			DataAccessHelper.commitHibernateTrx(trx);

         // remove home config data
         deleteHomeConfig(buser, null, bsession);

         //delete user object itself
			trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session, "from Buser u where u.userId", "id", userId);
			DataAccessHelper.commitHibernateTrx(trx);
			
			//remove user's details from data cache manager
         DataCacheManager.removeUser(userId);
         DataCacheManager.removeUserGroups(userId);
         DataCacheManager.removeUserLogin(userId);

         // notify upstream publishing that the user has been removed
         AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "delete");
      }
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = {userId};
			throw new CatalogException("admin.facade", "admin.facade.error.deleteUser", vargs, e, bsession);
		}		
		finally {
			try {
            if (chSession != null) {
               chSession.closeIfLocal();
            }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteUser", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
	    return returnValue;
	}

	/**
	 * All groups, with no filter, ordered by name ascending.
	 */
	public List<Bgroup> getGroupList(Bsession bsession) throws CatalogException {
		List<Bgroup> groupList = new ArrayList<Bgroup>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria mySort = new SortCriteria("name");
			mySort.setAscending();
			sortCriteria.add(mySort);
	
	        groupList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getGroupList", vargs, e, bsession);
		}
		finally
		{
			// A close failure is rethrown as a CatalogException. Because it is thrown from
			// finally, it replaces any exception already propagating from the try block.
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{};
		            throw new CatalogException("admin.facade", "admin.facade.error.getGroupList", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return groupList;
	}

	/**
	 * All capabilities, with no filter, ordered by name ascending.
	 */
	public List<Bcapability> getCapabilityList(Bsession bsession) throws CatalogException {
		List<Bcapability> capabilityList = new ArrayList<Bcapability>();
		CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
		try
		{
		    chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria mySort = new SortCriteria("name");
			mySort.setAscending();
			sortCriteria.add(mySort);
	
			capabilityList = DataAccessHelper.executeQuery(bsession, session, new Bcapability(), searchCriteria, sortCriteria);
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{};
		            throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return capabilityList;
	}

	/**
	 * get full list of all languages from database, and DO NOT cache it in memory
	 */
	public List<Blanguage> getAllLanguageListFromDB(Bsession bsession) throws CatalogException {
		// Default order is sequenceNum ascending.
		return getAllLanguageListFromDB("sequenceNum", true, bsession);
	}

	/**
	 * Runs with the system user session, so the result does not depend on any caller. No session
	 * is attached to the error.
	 */
	public List<Blanguage> getAllLanguageListFromDB() throws CatalogException {
		// gets list from database, but does not put in memory
        getLogger().log(Level.FINE, "Enter");
		try
		{
	        Bsession systemSession = DataAccessHelper.getSystemUserSession();
	        getLogger().log(Level.INFO, "Exit");
	        return this.getAllLanguageListFromDB("sequenceNum", true, systemSession);
	     }
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getLanguageList", vargs, e, null);
		}
	}

	/**
	 * Builds a map from localized display name to object type name. The TreeMap sorts entries by
	 * display name in the session's locale, regardless of the HashMap iteration order. Types not
	 * listed below are skipped. If two types resolve to the same display name, the later one
	 * overwrites the earlier.
	 */
	public TreeMap<String,String> getObjNamesForMultiLangExport(Bsession bsession) throws CatalogException {
		TreeMap<String,String> nameHash = new TreeMap<String,String>();
		
		HashMap<String, LinkedHashMap<String,String>> objLangHash = EPIMConstants.getObjLanguageTranslatedAttrMap();
		Iterator<String> iter = objLangHash.keySet().iterator();
		while (iter.hasNext()) {
			String ObjType = iter.next();
			
			if (ObjType.equals("BattrGroup")) {
				String objectDisplayName = env.getMessageByLocale("BattrGroup.entityGroupDisplayName",bsession,"Attribute Groups");
				nameHash.put(objectDisplayName,"BattrGroup");
			} else if (ObjType.equals("BattrTab")) {
				String objectDisplayName = env.getMessageByLocale("BattrTab.entityGroupDisplayName",bsession,"Attribute Tabs");
				nameHash.put(objectDisplayName,"BattrTab");
			} else if (ObjType.equals("BcodeSet")) {
				String objectDisplayName = env.getMessageByLocale("BcodeSet.entityGroupDisplayName",bsession,"Code Sets");
				nameHash.put(objectDisplayName,"BcodeSet");
			} else if (ObjType.equals("BcodeSetDetail")) {
				String objectDisplayName = env.getMessageByLocale("BcodeSetDetail.entityGroupDisplayName",bsession,"Code Set Details");
				nameHash.put(objectDisplayName,"BcodeSetDetail");
			} else if (ObjType.equals("BcodeSetType")) {
				String objectDisplayName = env.getMessageByLocale("BcodeSetType.entityGroupDisplayName",bsession,"Code Set Folders");
				nameHash.put(objectDisplayName,"BcodeSetType");			
			} else if (ObjType.equals("BfileDefinition")) {
				String objectDisplayName = env.getMessageByLocale("BfileDefinition.entityGroupDisplayName",bsession,"File Definitions");
				nameHash.put(objectDisplayName,"BfileDefinition");
			} else if (ObjType.equals("BformatAttr")) {
				String objectDisplayName = env.getMessageByLocale("BformatAttr.entityDisplayName",bsession,"Attributes");
				nameHash.put(objectDisplayName,"BformatAttr");
			} else if (ObjType.equals("Bgroup")) {
				String objectDisplayName = env.getMessageByLocale("Bgroup.entityGroupDisplayName",bsession,"Groups");
				nameHash.put(objectDisplayName,"Bgroup");
			} else if (ObjType.equals("BimportConfig")) {
				String objectDisplayName = env.getMessageByLocale("BimportConfig.entityDisplayName",bsession,"Import Template Folders");
				nameHash.put(objectDisplayName,"BimportConfig");
			} else if (ObjType.equals("Blanguage")) {
				String objectDisplayName = env.getMessageByLocale("Blanguage.entityDisplayName",bsession,"Languages");
				nameHash.put(objectDisplayName,"Blanguage");
			} else if (ObjType.equals("BmasterRepository")) {
				String objectDisplayName = env.getMessageByLocale("Repository.entityGroupDisplayName",bsession,"Repositories");
				nameHash.put(objectDisplayName,"BmasterRepository");
			} else if (ObjType.equals("Bprofile")) {
				String objectDisplayName = env.getMessageByLocale("Bprofile.entityGroupDisplayName",bsession,"Profiles");
				nameHash.put(objectDisplayName,"Bprofile");
			} else if (ObjType.equals("BpubContext")) {
				String objectDisplayName = env.getMessageByLocale("BpubContext.entityGroupDisplayName",bsession,"Templates");
				nameHash.put(objectDisplayName,"BpubContext");
			} else if (ObjType.equals("BpubContextGroup")) {
				String objectDisplayName = env.getMessageByLocale("BpubContextGroup.entityGroupDisplayName",bsession,"Template Folders");
				nameHash.put(objectDisplayName,"BpubContextGroup");
			} else if (ObjType.equals("BrepositoryGroup")) {
				String objectDisplayName = env.getMessageByLocale("BrepositoryGroup.entityGroupDisplayName",bsession,"Repository Folders");
				nameHash.put(objectDisplayName,"BrepositoryGroup");
			} else if (ObjType.equals("BrmtDsn")) {
				String objectDisplayName = env.getMessageByLocale("BrmtDsn.entityGroupDisplayName",bsession,"Data Sources");
				nameHash.put(objectDisplayName,"BrmtDsn");
			} else if (ObjType.equals("BuserPreference")) {
				String objectDisplayName = env.getMessageByLocale("BuserPreference.entityDisplayName",bsession,"User Preferences");
				nameHash.put(objectDisplayName,"BuserPreference");
			} else if (ObjType.equals("Messages")) {
				String objectDisplayName = env.getMessageByLocale("label.multiLanguage.eMessages",bsession,"Messages");
				nameHash.put(objectDisplayName,"Messages");
			}
		}
		return nameHash;
	}

	/**
	 * Always queries through Hibernate and never reads or writes DataCacheManager. sortBy is
	 * handed to SortCriteria unchanged as a property name, unlike loadLanguageList, which maps it
	 * to a column.
	 */
	public List<Blanguage> getAllLanguageListFromDB(String sortBy, boolean asc, Bsession bsession) throws CatalogException {
		List<Blanguage> langList = new ArrayList<Blanguage>();
		CustomHibernateSession chSession = null;
		
		getLogger().log(Level.FINE, "Enter");
		try
		{
		    chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (langList == null || langList.size()==0) // check if langList updated already
			{
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				SortCriteria mySort = new SortCriteria(sortBy);	// col name
				mySort.setAscendingOrder(asc);
				sortCriteria.add(mySort);
		
				langList = DataAccessHelper.executeQuery(bsession, session, new Blanguage(), searchCriteria, sortCriteria);
			}
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getLanguageList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{};
		            throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return langList;
	}

	public List<Blanguage> getLanguageList(Bsession bsession) throws CatalogException {
		// "sequenceNum" is not "name" or "extension", so a load triggered from here orders by
		// sequence_num.
		return getLanguageList(bsession, "sequenceNum");
	}

	/**
	 * @param sortBy if unknown column name, it defaults to SEQNO
	 */
	public List<Blanguage> getLanguageList(Bsession bsession, String sortBy) throws CatalogException {
		List<Blanguage> langList = new ArrayList<Blanguage>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try
		{
		    chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			
			// When the cache already holds languages, sortBy is ignored and the cached order is
			// returned.
			langList = DataCacheManager.getLanguageList();
			if (langList == null || langList.size()==0) // check if langList updated already
				langList = loadLanguageList(sortBy);
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getLanguageList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{};
		            throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return langList;
	}

	/**
	 * @param sortBy if unknown column name, it defaults to SEQNO
	 */
	public List<Blanguage> loadLanguageList(String sortBy) {
		return loadLanguageList(sortBy,false);
	}

	/**
	 * With reload true, the database is queried and both caches are replaced even when the list is
	 * already cached.
	 */
	public List<Blanguage> loadLanguageList(String sortBy, boolean reload) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		List<Blanguage> langList = DataCacheManager.getLanguageList();
		
		HashMap<String,Blanguage> extMap = null;
		
		// The lock is static, so language loads are serialized across every AdminFacade instance.
		// The emptiness check below tests the list read from the cache before the lock was taken.
		synchronized(lockLanguages)
		{
			try
			{
				// Without reload, a non-empty cached list is returned as is, whatever sortBy asks
				// for. The order of the cached list is the order used by the load that filled it.
				if ((langList!=null) && (langList.size()>0) && (reload==false))
				{
					return langList;
				}
				// A fresh list is built so the cached list is never mutated while a reload is in
				// progress.
				langList = new ArrayList<Blanguage>();
				extMap = new HashMap<String,Blanguage>();
				// Any sortBy other than "name" or "extension" (case-insensitive), including null,
				// orders by sequence_num. So only one of these three fixed column names is ever
				// appended to the SQL. For example, "sequenceNum" becomes sequence_num.
				String orderCol = "sequence_num";
				if (sortBy!=null)
				{
					if (sortBy.equalsIgnoreCase("name"))
						orderCol = "name";
					else if (sortBy.equalsIgnoreCase("extension"))
						orderCol = "extension";
				}
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				String sql = "select language_id, name, description, extension, default_ind, active_ind, type_ind, sequence_num, all_languages, uuid from B_LANGUAGE order by " + orderCol;
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();
				while (rs.next()) {
					long id = rs.getLong(1);
					String name = rs.getString(2);
					String desc = rs.getString(3);
					String ext  = rs.getString(4);
					long defInd = rs.getLong(5);
					long actInd = rs.getLong(6);
					long typInd = rs.getLong(7);
					long seqNum = rs.getLong(8);
					String allLanguages  = rs.getString(9);
					String uuid = rs.getString(10);
					Blanguage lang = new Blanguage();
					lang.setName(name);
					lang.setLanguageId(id);
					lang.setDescription(desc);
					lang.setExtension(ext);
					// ResultSet.getLong returns 0 for SQL NULL, so a null indicator or sequence
					// number is stored as 0.
					lang.setDefaultInd(new Long(defInd));
					lang.setActiveInd(new Long(actInd));
					lang.setTypeInd(new Long(typInd));
					lang.setSequenceNum(new Long(seqNum));
					lang.setAllLanguages(allLanguages);
					lang.setUuid(uuid);
					langList.add(lang);
					// Keyed by extension. If two rows share an extension, the row that comes later
					// in the chosen order replaces the earlier one. A null extension is kept under
					// the null key.
					extMap.put(ext, lang); 
				}
				if (rs!=null)
					rs.close();
				// Both caches are replaced only after every row has been read. The list is stored
				// before the extension map.
				DataCacheManager.putLanguageList(langList);
				DataCacheManager.putLanguageExtHash(extMap); 
			}
			catch (Exception e)
			{
				// on failure the list read so far is returned and the cache is left unchanged
			}
			finally
			{
				try {
					if (stmt!=null)
						stmt.close();
				} catch (Exception e) {}
				if (customConnection != null)
				{
					try	{
						customConnection.closeIfLocal();
					} catch (Exception e)	{}
				}
			}
		}
		return langList;
	}

	/* If the cached language hash is empty, the language list is loaded from the DB into memory first
	 */
	public Blanguage getLanguage(Long langId, Bsession bsession) throws CatalogException {
		LinkedHashMap<Long,Blanguage> langHash = null;
		Blanguage language = null;
		// A null id returns null without opening a session or touching the cache.
		if (langId==null)
			return null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try
		{
		    chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			
			langHash = DataCacheManager.getLanguageHash();
			if (langHash == null || langHash.size()==0) // check if langHash updated already
			{
				// This call is made only for its side effect of loading the language caches. Its
				// return value is not needed.
				getLanguageList(bsession); // if langHash not updated, then update it
			}
			// The hash is read again after the load. If it is still null or lacks langId, null is
			// returned.
			langHash = DataCacheManager.getLanguageHash();
			if (langHash!=null)
				language = langHash.get(langId);
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[]{};
            throw new CatalogException("admin.facade", "admin.facade.error.getLanguageList", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{};
		            throw new CatalogException("admin.facade", "admin.facade.error.getLanguageList", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return language;
	}

    /**
     * to get a group as system user.
     */
     public Bgroup getGroupAsSystemUser(Long groupId, boolean fullyQualified, Bsession bsession) throws CatalogException {
           try {
               return getGroup(groupId, fullyQualified, DataAccessHelper.getSystemUserSession());
           } catch (Exception e) {
               Object[] vargs = new Object[]{groupId};
               throw new CatalogException("admin.facade", "admin.facade.error.getGroupAsSystemUser", vargs, e, bsession);
           }
     }

	/**
	 * Returns null unless exactly one group matches. When fullyQualified is set, the group's users
	 * are attached. Otherwise the user set is empty, so bgroupUsers is never null on a returned
	 * group.
	 */
	public Bgroup getGroup(Long groupId, boolean fullyQualified, Bsession bsession) throws CatalogException {
		Bgroup bGroup = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try 
		{
		    chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	
	
			getLogger().log(Level.INFO, "Enter - groupId: " + groupId + " fullyQualified: " + fullyQualified);
	
			// build search criteria
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("groupId", "=", groupId);
			searchCriteria.add(mySearchCriteria);
			// sort criteria
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			// execute the query
			List<Bgroup> groupList = DataAccessHelper.executeQuery(bsession, session,new Bgroup(),searchCriteria,sortCriteria);
			// if 1 and only 1 piece of data came back, we have found the group
			if (groupList.size()==1)
			{
				bGroup = groupList.get(0);
				// if fully qualified we want to get the user lists
				if (fullyQualified)
				{
					// add search crit to group User
					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
					searchCriteria.add(mySearchCriteria);
					List<BgroupUser> groupUserList = DataAccessHelper.executeQuery(bsession, session,new BgroupUser(),searchCriteria,sortCriteria);
					// for each piece of group mapping data, we have to go get the user
					Iterator<BgroupUser> groupUserIterator = groupUserList.iterator();
					while (groupUserIterator.hasNext())
					{
						BgroupUser groupUser = groupUserIterator.next();
						searchCriteria = new ArrayList<SearchCriteria>();
						// Each mapping row must have a Buser. A null one fails here and surfaces
						// as a CatalogException.
						mySearchCriteria = new SearchCriteria("userId", "=", groupUser.getBuser().getUserId());
						searchCriteria.add(mySearchCriteria);
						List<Buser> userList = DataAccessHelper.executeQuery(bsession, session,new Buser(),searchCriteria,sortCriteria);
						// should only get 1
						if (userList.size()==1)
							groupUser.setBuser(userList.get(0));
					}
					// bind the users to the group
					Set<BgroupUser> groupUserSet = new HashSet<BgroupUser>();
					groupUserSet.addAll(groupUserList);
					bGroup.setBgroupUsers(groupUserSet);
				}
				else
				{
					bGroup.setBgroupUsers(new HashSet<BgroupUser>());
				}
			}
		}
		catch (Exception e)
		{
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[]{groupId};
            throw new CatalogException("admin.facade", "admin.facade.error.getGroup", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
					chSession.closeIfLocal();
				}
				catch (Exception e)
				{
		            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		            Object[] vargs = new Object[]{groupId};
		            throw new CatalogException("admin.facade", "admin.facade.error.getGroup", vargs, e, bsession);
				}
		}
        getLogger().log(Level.INFO, "Exit");
		return bGroup;
	}

    /**
     * Locates a group by its name property within the given uuid scope.
     */
    public Bgroup getGroup(String attrName, String uuid, Bsession bsession) throws Exception
    {
        HashMap<String, CustomValueObject> searchMap;
        Bgroup bg = null;
        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.FINE, "Enter");

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + attrName);
            searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("name", new CustomValueObject(attrName));
            bg = (Bgroup) DataAccessHelper.locateObject(new Bgroup(), searchMap,
                    uuid, bsession, session);

        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { attrName };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getGroup", vargs, e, bsession);
        } finally
        {
            // An exception thrown from this finally block replaces any CatalogException already
            // thrown by the catch above. The same holds for every finally block in this class.
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { attrName };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getGroup", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return bg;

    }

    /**
     * Users are matched on their login, not on a name property.
     */
    public Buser getUser(String attrName, String uuid, Bsession bsession) throws Exception
    {
        HashMap<String, CustomValueObject> searchMap;
        CustomHibernateSession chSession = null;
        Buser bu = null;
        this.getLogger().log(Level.FINE, "Enter");

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + attrName);
            searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("login", new CustomValueObject(attrName));
            bu = (Buser) DataAccessHelper.locateObject(new Buser(), searchMap,
                    uuid, bsession, session);

        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { attrName };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getUser", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { attrName };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getUser", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return bu;
    }

    /**
     * Unlike getGroup and getUser, this takes the uuid first and the name second.
     */
    public Bcapability getCapability(String uuid, String name, Bsession bsession) throws Exception
    {
        HashMap<String, CustomValueObject> searchMap;
        Bcapability bc = null;
        CustomHibernateSession chSession = null;

        this.getLogger().log(Level.FINE, "Enter");

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + name);
            searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("name", new CustomValueObject(name));
            bc = (Bcapability) DataAccessHelper.locateObject(
                    new Bcapability(), searchMap, uuid, bsession, session);

        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { name };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getCapability", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { name };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getCapability", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return bc;
    }

    /**
     * Looks a language up by name with a null uuid, unlike the three-argument overload below.
     */
    public Blanguage getLanguage(String name, Bsession bsession) throws Exception
    {
        HashMap<String, CustomValueObject> searchMap;
        Blanguage lang = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + name);
            searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("name", new CustomValueObject(name));
            lang = (Blanguage) DataAccessHelper.locateObject(new Blanguage(),
                    searchMap, null, bsession, session);
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { name };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getLanguage", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { name };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getLanguage", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return lang;

    }

    /**
     * Same lookup as the two-argument overload, but scoped by the given uuid.
     */
    public Blanguage getLanguage(String name, String uuid, Bsession bsession) throws Exception
    {
        HashMap<String, CustomValueObject> searchMap;
        Blanguage returnObj = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + name);
            searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("name", new CustomValueObject(name));
            returnObj = (Blanguage) DataAccessHelper.locateObject(
                    new Blanguage(), searchMap, uuid, bsession, session);
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { name };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getLanguage", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { name };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getLanguage", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return returnObj;

    }

    /**
     * Resolves a language from the extension map. The result is null when the map is null or the
     * extension has no entry.
     */
    public Blanguage getLanguageByExtension(String ext, Bsession bsession) throws Exception
    {

        HashMap<String, Blanguage> langExtHash;
        Blanguage lang = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - " + ext);

            langExtHash = getLanguageExtMap();
            if (langExtHash != null)
            {
                lang = langExtHash.get(ext);
            }
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { ext };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getLanguage", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { ext };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getLanguage", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return lang;

    }

    /**
     * Returns the group-language links for one language id, sorted by language name. The list
     * starts empty and is replaced by the query result. Failures are reported under the
     * getLanguage message key.
     */
    public List<BgroupLanguage> getGroupLanguageListForLanguage(Long languageId, Bsession bsession) throws CatalogException
    {
        List<BgroupLanguage> groupLanguageList = new ArrayList<BgroupLanguage>();

        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter - languageId: " + languageId);

            // Create the simple Search Criteria array here
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;

            // First create an entry for the "where blanguage.languageId = ?" clause
            mySearchCriteria = new SearchCriteria("blanguage.languageId", "=",
                    languageId);
            searchCriteria.add(mySearchCriteria);

            // Create any Sort Criteria (if any sorting are needed)
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            SortCriteria sc = new SortCriteria("blanguage.name");
            sortCriteria.add(sc);

            // Get the matching list using the criteria
            groupLanguageList = DataAccessHelper.executeQuery(bsession, session,
                    new BgroupLanguage(), searchCriteria, sortCriteria);

        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { languageId };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getLanguage", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { languageId };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getLanguage", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");

        return groupLanguageList;
    }

    /**
     * Returns the first transfer row, or null when none exist.
     */
    public BcdcTransfer getCdcTransfer(Bsession bsession) throws CatalogException
    {
        BcdcTransfer cdcTransfer = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO, "Enter ");

            // Create the simple Search Criteria array here
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;

            // First create an entry for the "where cdcTransferId >= 0" clause
            mySearchCriteria = new SearchCriteria("cdcTransferId", ">=", new Long(
                    0));
            searchCriteria.add(mySearchCriteria);

            // Create any Sort Criteria (if any sorting are needed)
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // Get the matching list using the criteria
            List<BcdcTransfer> cList = DataAccessHelper.executeQuery(bsession,
                    session, new BcdcTransfer(), searchCriteria, sortCriteria,
                    true, false);

            // Only the first row is taken. With no sort criteria, which row comes first depends on
            // the query's natural order. Null is returned when the table is empty.
            if (cList.size() >= 1)
            {
                cdcTransfer = cList.get(0);
            }
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { "" };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getGroup", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { "" };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getGroup", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return cdcTransfer;

    }

    /**
     * Finds a user whose only group membership is groupName. Never throws: returns null on any
     * failure.
     */
    public Buser getAUserWithSingleGroupMembership(String groupName, Bsession bsession) throws
            CatalogException
    {
        Buser user = null;
        ResultSet rs = null;
        PreparedStatement st = null;
        CustomDbConnection customConnection = null;
        try
        {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // Picks users in the named group who belong to no group with a different name. Both
            // parameters are bound to the same groupName. If several users qualify, only the first
            // row returned is used.
            String sql = "select gu.user_id from b_group_user gu join b_group g on g.group_id=gu.group_id where g.name=? and not exists (select 1 from b_group_user gu2 join b_group g on g.group_id=gu2.group_id where g.name<>? and gu.user_id=gu2.user_id)";
            st = conn.prepareStatement(sql);
            st.setString(1, groupName);
            st.setString(2, groupName);
            rs = st.executeQuery();
            if (rs.next())
            {
                long userId = rs.getLong(1);
                // The id is read as a primitive long and boxed before the lookup.
                user = this.getUser(new Long(userId), false, bsession);
            }
            rs.close();
            st.close();
            conn.commit();
        } catch (Exception ee)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + ee.getMessage());
        } finally
        {
            // Each close is wrapped separately so that a failure on the result set or statement
            // still lets the connection reach closeIfLocal.
            try
            {
                if (rs != null)
                    rs.close();
            } catch (Exception eee)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            } catch (Exception eee)
            {
            }
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception eee)
            {
            }
        }
        return user;
    }

    /**
     * Get the group based on the group name, loading the translations
     */
    public Bgroup getGroup(String groupName, Bsession bsession) throws CatalogException
    {
        boolean getLanguageTranslations = true;
        return getGroup(groupName, bsession, getLanguageTranslations);
    }

    /**
     * Get the group based on the group name, and whether or not to load the
     * translations
     */
    public Bgroup getGroup(String groupName, Bsession bsession,
            boolean getLanguageTranslations) throws CatalogException
    {
        Bgroup bGroup = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO,
                    "Enter - groupName: " + groupName);

            // Create the simple Search Criteria array here
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;

            // First create an entry for the "where name = ?" clause
            mySearchCriteria = new SearchCriteria("name", "=", groupName);
            searchCriteria.add(mySearchCriteria);

            // Create any Sort Criteria (if any sorting are needed)
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // Get the matching list using the criteria
            List<Bgroup> groupList = DataAccessHelper.executeQuery(bsession,
                    session, new Bgroup(), searchCriteria, sortCriteria, true,
                    getLanguageTranslations);

            // A group is returned only when exactly one row matches. No match and several matches
            // both give null.
            if (groupList.size() == 1)
            {
                bGroup = groupList.get(0);
            }
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { groupName };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getGroup", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { groupName };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getGroup", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return bGroup;
    }

    /**
     * Get the BgroupCapability, that connects the group to the capability
     */
    public BgroupCapability getGroupCapability(Bgroup group, Bcapability cap,
            Bsession bsession) throws CatalogException
    {
        BgroupCapability groupCap = null;
        CustomHibernateSession chSession = null;

        try
        {
            chSession = new CustomHibernateSession(this.factory);
            org.hibernate.Session session = chSession.getSession();

            this.getLogger().log(Level.INFO,
                    "Enter - groupName: " + group.getName() + ", capability: "
                            + cap.getName());

            // Create the simple Search Criteria array here
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;

            // First create an entry for the "where bgroup.name = ?" clause
            mySearchCriteria = new SearchCriteria("bgroup.name", "=",
                    group.getName());
            searchCriteria.add(mySearchCriteria);

            // Create any Sort Criteria (if any sorting are needed)
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // Add the capability name to the criteria
            SearchCriteria mySearchCriteria2 = new SearchCriteria(
                    "bcapability.name", "=", cap.getName());
            searchCriteria.add(mySearchCriteria2);

            // Get the matching list using the criteria
            List<BgroupCapability> groupCapList = DataAccessHelper.executeQuery(
                    bsession, session, new BgroupCapability(), searchCriteria,
                    sortCriteria);

            // Only a single match counts. Zero or several links give null.
            if (groupCapList.size() == 1)
            {
                groupCap = groupCapList.get(0);
            }
        } catch (Exception e)
        {
            this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { group.getName() };
            throw new CatalogException("admin.facade",
                    "admin.facade.error.getGroupCapability", vargs, e, bsession);
        } finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();

            } catch (Exception e)
            {
                this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { group.getName() };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.getGroupCapability", vargs, e, bsession);
            }
        }

        this.getLogger().log(Level.INFO, "Exit");
        return groupCap;
    }

    /*
     * Stores the capability in the database
     */
    public Bcapability storeCapability(Bcapability cap, Bsession bsession) throws CatalogException
    {
        // A null capability, a null name or an empty name is rejected before any session is
        // opened. A name of only spaces passes this check.
        if (cap == null || cap.getName() == null || cap.getName().equals(""))
        {
            this.getLogger().severe(" capability is null or no name.");
            Object[] vargs = {};
            throw new CatalogException("admin.facade",
                    "admin.facade.error.storeCapability", vargs, bsession);
        } else
        {
            Transaction trx = null;
            CustomHibernateSession chSession = null;

            try
            {
                chSession = new CustomHibernateSession(this.factory);
                org.hibernate.Session session = chSession.getSession();

                this.getLogger().finest(
                        "Enter - capability: " + cap.getName());
                String attrName;
                Long curCapId;
                SearchCriteria parentWhereClause = null;

                // Start a transaction
                trx = session.beginTransaction();

                attrName = cap.getName();

                curCapId = cap.getCapabilityId();

                // Check for duplicate name
                StringBuffer errorMsg = new StringBuffer();
                // No parent clause is given, so the name check is not narrowed to any parent. The
                // current id is passed along with the name.
                if (DataAccessHelper.doCheckObjectDuplicateName(attrName,
                        curCapId, cap, parentWhereClause, bsession, errorMsg))
                {
                    // Duplicate capability exists
                    Object[] vargs = { attrName };
                    // This is thrown inside the try, so the catch below still runs
                    // handleSessionException on the open transaction before rethrowing.
                    throw new CatalogException("admin.facade",
                            "admin.facade.error.storeCapability.duplicate",
                            vargs, bsession);
                }

                // cap is replaced by the object the helper returns. Callers should use the
                // returned value, not the instance they passed in.
                cap = (Bcapability) DataAccessHelper.saveOrUpdateUUID(cap,
                        bsession, session);
                DataAccessHelper.commitHibernateTrx(trx);

            } catch (Exception e)
            {
                this.getLogger().severe(
                        "EXCEPTION:  " + e.getMessage());
                this.getLogger().severe(e);

                // A failure while handling the transaction is only logged, so the original
                // exception is the one reported to the caller.
                try
                {
                    DataAccessHelper.handleSessionException(trx);
                } catch (Exception ee)
                {
                    this.getLogger().severe(
                            "Session EXCEPTION:  " + ee.getMessage());
                }

                // A CatalogException, such as the duplicate-name one thrown above, is passed on
                // unchanged so its specific message key is kept. Other exceptions are wrapped
                // under the generic storeCapability key.
                if (e instanceof CatalogException)
                    throw (CatalogException) e;

                // If the save itself threw, cap still refers to the caller's object here. If only
                // the commit failed, it refers to the saved one.
                Object[] vargs = { cap.getName() };
                throw new CatalogException("admin.facade",
                        "admin.facade.error.storeCapability", vargs, e, bsession);
            } finally
            {

                try
                {
                    if (chSession != null)
                        chSession.closeIfLocal();
                } catch (Exception e)
                {
                    this.getLogger().severe(
                            "EXCEPTION:-- " + e.getMessage());
                    this.getLogger().severe(e);
                    Object[] vargs = { cap.getName() };
                    throw new CatalogException("admin.facade",
                            "admin.facade.error.storeCapability", vargs, e, bsession);
                }
            }
            this.getLogger().finest("Exit");

        }

        return cap;
    }

    /**
     * Delegates with a new, empty group list, so the overload receives no groups for this
     * language.
     */
    public Blanguage storeLanguage(Blanguage lang, Bsession bsession) throws CatalogException
    {
        List<Bgroup> groupList;
        groupList = new ArrayList<Bgroup>();
        return storeLanguage(lang, groupList, bsession);

    }

	public Blanguage storeLanguage(Blanguage lang, List<Bgroup> groupList, Bsession bsession) throws CatalogException {
		// A null language or a null or empty name is rejected before any session is opened.
		if (lang != null && lang.getName() != null && !lang.getName().equals("")) {
			// create hibernate session.
			Transaction trx = null;
			CustomHibernateSession chSession = null;
			try {
				//open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				getLogger().finest("Enter - language: " + lang.getName());
				trx = session.beginTransaction();

				String attrName = lang.getName();
				Long curLangId = lang.getLanguageId();
				// Whether the language is new is decided before saving, because saveOrUpdateUUID
				// can give the object an id. The decision picks the "new" or "update" message
				// published later.
				boolean isNewLang = false;
				// on new record
				if (curLangId == null || curLangId <= 0) {
					isNewLang = true;
				}
				// check for duplicate name.
				SearchCriteria parentWhereClause = null;
				StringBuffer errorMsg = new StringBuffer();
				if (DataAccessHelper.doCheckObjectDuplicateName(attrName, curLangId, lang, parentWhereClause, bsession, errorMsg)) {
					Object[] vargs = { attrName, errorMsg.toString() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeLanguage.duplicate", vargs, bsession);
				}

				// Clearing drops any entities already attached to this session, so saving the
				// passed-in instance does not clash with another copy of the same row.
				session.clear();
				// The returned object is used from here on. The group links below are keyed by its
				// language id.
				lang = (Blanguage) DataAccessHelper.saveOrUpdateUUID(lang, bsession, session);

				// replace groups.
				if (groupList != null && groupList.size() > 0) {
					// delete all group languages
					DataAccessHelper.sessionDelete(session, "from BgroupLanguage gu where gu.blanguage.languageId", "id",
							lang.getLanguageId());

					// A group that appears twice in the list is saved twice. The set only
					// de-duplicates by BgroupLanguage equality.
					Set<BgroupLanguage> groupLanguageSet = new HashSet<BgroupLanguage>();
					Iterator<Bgroup> groupIterator = groupList.iterator();
					while (groupIterator.hasNext()) {
						Bgroup bgroup = groupIterator.next();
						// save each group for this language
						BgroupLanguage groupLanguage = new BgroupLanguage(lang, bgroup);
						session.save(groupLanguage);
						groupLanguageSet.add(groupLanguage);
					}
					lang.setBgroupLanguages(groupLanguageSet);
					// empty list: delete all groups
				} else if (groupList != null && groupList.size() == 0) {
					DataAccessHelper.sessionDelete(session, "from BgroupLanguage gu where gu.blanguage.languageId", "id",
							lang.getLanguageId());

					Set<BgroupLanguage> groupLanguageSet = new HashSet<BgroupLanguage>();
					lang.setBgroupLanguages(groupLanguageSet);
				}

				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

				// refresh language caches.
				this.refreshLangInfoCache(bsession);

				// The cache refresh and this message happen only after the commit, so readers and
				// subscribers see the stored state.
				if (isNewLang) {
					AMQPClientHelper.getInstance().publishMetadataObjTopicMessage(lang, "new");
				} else {
					AMQPClientHelper.getInstance().publishMetadataObjTopicMessage(lang, "update");
				}
			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					// lang is known to be non-null here because of the guard at the top.
					Object[] vargs = { lang.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeLanguage", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					// An exception thrown from finally replaces any exception already leaving the
					// try block.
					Object[] vargs = { lang.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeLanguage", vargs, e, bsession);
				}
			}

			getLogger().finest("Exit");
		} else {
			getLogger().severe(" Blanguage is null or no name.");

			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeLanguage", vargs, bsession);
		}

		return lang;
	}

	/**
	 * Links a group to a capability. Both the group and the capability must be set.
	 */
	public BgroupCapability storeGroupCapability(BgroupCapability groupCap, Bsession bsession) throws CatalogException {
		if (groupCap != null && groupCap.getBgroup() != null && groupCap.getBcapability() != null) {
			Transaction trx = null;
			CustomHibernateSession chSession = null;
			try {
				// open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				getLogger().finest("Enter - group: " + groupCap.getBgroup().getName() + ", capability: "
						+ groupCap.getBcapability().getName());
				trx = session.beginTransaction();

				// check if need to add.
				// first fetch existing entries for this group and capability.
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				// Existing links are looked up by group name and capability name, not by id.
				SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.name", "=", groupCap.getBgroup().getName());
				searchCriteria.add(mySearchCriteria);
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

				mySearchCriteria = new SearchCriteria("bcapability.name", "=", groupCap.getBcapability().getName());
				searchCriteria.add(mySearchCriteria);
				@SuppressWarnings("unchecked")
				List<BgroupCapability> groupCapList = DataAccessHelper.executeQuery(bsession, session,
						new BgroupCapability(), searchCriteria, sortCriteria);

				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

				// A new link is saved only when none exists. Otherwise the passed-in object is
				// returned without being saved.
				if (groupCapList == null || groupCapList.size() == 0) {
					groupCap = (BgroupCapability) DataAccessHelper.saveOrUpdateUUID(groupCap, bsession, session);
				}

				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);
			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					Object[] vargs = { groupCap.getBgroup().getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroupCapability", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					Object[] vargs = { groupCap.getBgroup().getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroupCapability", vargs, e, bsession);
				}
			}

			getLogger().finest("Exit");
		} else {
			getLogger().severe(" group or capability is null.");
			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeGroupCapability", vargs, bsession);
		}

		return groupCap;
	}

	/**
	 * Updates an existing group only. Groups cannot be created here.
	 */
	public Bgroup storeSimpleGroup(Bgroup group, Bsession bsession) throws CatalogException {
		if (group != null && group.getName() != null && !group.getName().equals("")) {
			// create hibernate session.
			Transaction trx = null;
			CustomHibernateSession chSession = null;
			try {
				//open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				getLogger().finest("Enter - group: " + group.getName());
				trx = session.beginTransaction();

				String attrName = group.getName();
				Long curAttrId = group.getGroupId();
				// check for duplicate name.
				SearchCriteria parentWhereClause = null;
				StringBuffer errorMsg = new StringBuffer();
				// The duplicate-name check runs before the id check. A new group with a name
				// already in use therefore gets the duplicate error rather than the "cannot
				// create" error.
				if (DataAccessHelper.doCheckObjectDuplicateName(attrName, curAttrId, group, parentWhereClause, bsession, errorMsg)) {
					Object[] vargs = { attrName, errorMsg.toString() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicate", vargs, bsession);
				}

				// not allowed to create new ones with this method. only edit
				// existing ones.
				if (curAttrId == null || (curAttrId != null && curAttrId < 0)) {
					getLogger().severe(" cannot create new group objects with this method.");

					Object[] vargs = {};
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, bsession);
				} else {
					// bsession must carry a user, whose id is recorded as the last updater.
					group.setLastUpdateBy(bsession.getBuser().getUserId());
					group.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
					group = (Bgroup) DataAccessHelper.saveOrUpdateUUID(group, bsession, session);
				}
				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					Object[] vargs = { group.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					Object[] vargs = { group.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			}

			getLogger().finest("Exit");
		} else {
			getLogger().severe(" group is null or no name.");

			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, bsession);
		}

		return group;
	}

	/**
	 * Updates an existing user, keyed on a non-empty login. Users cannot be created here.
	 */
	public Buser storeSimpleUser(Buser user, Bsession bsession) throws CatalogException {
		if (user != null && user.getLogin() != null && !user.getLogin().equals("")) {
			// create hibernate session.
			Transaction trx = null;
			CustomHibernateSession chSession = null;
			try {
				//open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				getLogger().finest("Enter - user: " + user.getName());
				trx = session.beginTransaction();

				String attrName = user.getLogin();
				Long curAttrId = user.getUserId();
				// An id of null, 0 or below marks the user as new for the published message. Only
				// null or a negative id is refused below, so an id of 0 is saved and announced as
				// "new".
				boolean isNewUser = false;
				// on new record
				if (curAttrId == null || curAttrId <= 0) {
					isNewUser = true;
				}
				// check for duplicate login.
				SearchCriteria parentWhereClause = null;
				StringBuffer errorMsg = new StringBuffer();
				// Duplicates are checked on the login column, not the display name.
				if (DataAccessHelper.doCheckObjectDuplicateName(attrName, "login", curAttrId, user, parentWhereClause,
						bsession, errorMsg)) {
					Object[] vargs = { attrName };
					throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicate", vargs, bsession);
				}

				// not allowed to create new ones with this method. only edit
				// existing ones.
				if (curAttrId == null || (curAttrId != null && curAttrId < 0)) {
					getLogger().severe(" cannot create new user objects with this method.");

					Object[] vargs = {};
					throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, bsession);
				} else {

					user.setLastUpdateBy(bsession.getBuser().getUserId());
					user.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

					user = (Buser) DataAccessHelper.saveOrUpdateUUID(user, bsession, session);
				}
				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

				// refresh user caches.
				DataCacheManager.removeUser(user.getUserId());
				DataCacheManager.removeUserGroups(user.getUserId());
				DataCacheManager.removeUserLogin(user.getUserId());

				if (isNewUser) {
					AMQPClientHelper.getInstance().publishUserTopicMessage(user, "new");
				} else {
					AMQPClientHelper.getInstance().publishUserTopicMessage(user, "update");
				}
			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					Object[] vargs = { user.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					Object[] vargs = { user.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
				}
			}

			getLogger().finest("Exit");
		} else {
			getLogger().severe(" user is null or no login.");

			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, bsession);
		}

		return user;
	}

	/**
	 * Stores a transfer record as given. Only null is rejected, and there is no name or duplicate
	 * check.
	 */
	public BcdcTransfer storeCdcTransfer(BcdcTransfer cdc, Bsession bsession) throws CatalogException {
		if (cdc == null) {
			getLogger().severe(" cdc is null.");

			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, bsession);
		} else {
			Transaction trx = null;
			CustomHibernateSession chSession = null;

			try {
				//open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();

				getLogger().finest("Enter ");
				trx = session.beginTransaction();

				// Plain saveOrUpdate is used here, not the UUID helper used for the other objects.
				session.saveOrUpdate(cdc);
				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					// There is no name to put in the message, so an empty argument fills its slot.
					Object[] vargs = { "" };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					Object[] vargs = { "" };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			}
			getLogger().finest("Exit");
		}
		return cdc;
	}

	/**
	 * Same flow as storeCdcTransfer, applied to the history record.
	 */
	public BcdcTransferHistory storeCdcTransferHistory(BcdcTransferHistory cdc, Bsession bsession) throws CatalogException {
		if (cdc == null) {
			getLogger().severe(" cdc is null.");

			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, bsession);
		} else {
			Transaction trx = null;
			CustomHibernateSession chSession = null;

			try {
				//open hibernate transaction
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();

				getLogger().finest("Enter ");
				trx = session.beginTransaction();

				session.saveOrUpdate(cdc);
				// commit changes
				DataAccessHelper.commitHibernateTrx(trx);

			} catch (Exception e) {
				getLogger().severe("EXCEPTION:  " + e.getMessage());
				getLogger().severe(e);
				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				if (e instanceof CatalogException) {
					throw ((CatalogException) e);
				} else {
					Object[] vargs = { "" };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			} finally {
				try {
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					getLogger().severe("EXCEPTION:-- " + e.getMessage());
					getLogger().severe(e);
					Object[] vargs = { "" };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
				}
			}
			getLogger().finest("Exit");
		}
		return cdc;
	}

	/**
	 * Creates a new group as a copy of an existing group, including its users,
	 * capabilities, hidden tabs, languages, home configurations and security.
	 * 
	 * @param groupId id of the group to copy
	 * @param newGroupName name of the new group
	 * @param bsession
	 * @return the new group
	 * @throws CatalogException
	 */
	public Bgroup copyGroup(Long groupId, String newGroupName, Bsession bsession) throws CatalogException {
		// Returned even when the source group has no users, capabilities or security; each copied
		// section is attached only when the source has rows for it.
		Bgroup newGroup = new Bgroup();
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {

			/* Create data access object with joined session */
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - bgroup: " + newGroupName);
			
			Bgroup existingGroup = getGroup(groupId, true, bsession);
			if (existingGroup == null) {
				Object vargs[] = { groupId };
				throw new CatalogException("admin.facade", "admin.facade.error.getGroup", vargs, bsession);
			}
			// Check if group name is duplicate.
			StringBuffer errorMsg = new StringBuffer();
			// Runs before any field of newGroup is set, with id 0, so the name is checked against
			// every stored group.
			if (DataAccessHelper.doCheckObjectDuplicateName(newGroupName, new Long(0), newGroup, null, bsession, errorMsg)) {
				Object[] vargs = { newGroupName, errorMsg.toString() };
				throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicate", vargs, bsession);
			}
			// Check if group/user name is duplicate
			String allowIdenticalNames = env.getConfigProperty("users.groups.allowIdenticalNames").trim();
			if (!allowIdenticalNames.equalsIgnoreCase("true")) { // if group/user names are NOT allowed to be the same, check for duplication.
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				// The new group's name is compared exactly against user logins, so a group may not
				// share a user's name.
				SearchCriteria mySearchCriteria = new SearchCriteria("login", "=", newGroupName);
				searchCriteria.add(mySearchCriteria);
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				List<Buser> buserList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria,
						sortCriteria);
				if (buserList.size() != 0) {
					Object[] vargs = { newGroupName };
					throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicateUserName", vargs, bsession);
				}
			}
			// Check to see if user can create group
			boolean canCreate = SecurityFacade.getInstance().canCreateObject("Bgroup", bsession);
			if (!canCreate) {
				String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
				Object[] vargs = { msg, newGroupName };
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
			}
			
			
			
			// The group row is committed on its own first so every later row can reference its
			// saved id.
			trx = session.beginTransaction();
			newGroup.setUuid(DataAccessHelper.generateUUID());
			newGroup.setName(newGroupName);
			newGroup.setDefaultEpxRole(existingGroup.getDefaultEpxRole());
			newGroup.setOverrideUserSecCtxInd(existingGroup.getOverrideUserSecCtxInd());
			newGroup.setCreatedBy(bsession.getBuser().getUserId());
			// Two separate clock reads, so creation and last-update times can differ by a
			// millisecond.
			newGroup.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
			newGroup.setLastUpdateBy(bsession.getBuser().getUserId());
			newGroup.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

			session.saveOrUpdate(newGroup);
			
			
			
			DataAccessHelper.commitHibernateTrx(trx);

			
			
			// Add Users to group
			if (existingGroup.getBgroupUsers() != null) {
				trx = session.beginTransaction();
				Set<BgroupUser> groupUserSet = new HashSet<BgroupUser>();
				Iterator<BgroupUser> iter = existingGroup.getBgroupUsers().iterator();
				while (iter.hasNext()) {
					BgroupUser gu = iter.next();
					BgroupUser groupUser = new BgroupUser(newGroup, gu.getBuser(), null);
					// The copy keeps its default sequence number when the source membership has
					// none.
					if (gu.getSequenceNum() != null) {
						groupUser.setSequenceNum(gu.getSequenceNum());
					}

					session.save(groupUser);
					groupUserSet.add(groupUser);
				}
				DataAccessHelper.commitHibernateTrx(trx);
			}

			
			
			
			// Add Capabilities
			List<BgroupCapability> capabilityList = getGroupCapabilityList(groupId, bsession);

			if (capabilityList != null && capabilityList.size() > 0) {
				trx = session.beginTransaction();
				Set<BgroupCapability> groupCapabilitySet = new HashSet<BgroupCapability>();

				Iterator<BgroupCapability> capIterator = capabilityList.iterator();
				while (capIterator.hasNext()) {
					BgroupCapability gcap = capIterator.next();

					BgroupCapability newCapability = new BgroupCapability(newGroup, gcap.getBcapability());
					session.save(newCapability);
					groupCapabilitySet.add(newCapability);
				}
				DataAccessHelper.commitHibernateTrx(trx);
				newGroup.setBgroupCapabilities(groupCapabilitySet);
			}

			// Add hidden objects (tabs)
			List<BhiddenObject> hiddenObjList = getGroupHiddenObjectList(groupId, bsession);
			if (hiddenObjList != null && hiddenObjList.size() > 0) {
				trx = session.beginTransaction();
				Set<BhiddenObject> groupHiddenObjSet = new HashSet<BhiddenObject>();
				Iterator<BhiddenObject> objIterator = hiddenObjList.iterator();
				while (objIterator.hasNext()) {
					BhiddenObject obj = objIterator.next();
					// Copied hidden objects are always stored with type "BattrTab", whatever the
					// source row holds.
					BhiddenObject newHiddenObject = new BhiddenObject(newGroup, "BattrTab", obj.getObjId());
					session.save(newHiddenObject);
					groupHiddenObjSet.add(newHiddenObject);
				}
				DataAccessHelper.commitHibernateTrx(trx);
				newGroup.setBhiddenObjects(groupHiddenObjSet);
			}

			List<BgroupLanguage> languageList = getGroupLanguageList(groupId, bsession);
			if (languageList != null && languageList.size() > 0) {
				trx = session.beginTransaction();
				Set<BgroupLanguage> groupLanguageSet = new HashSet<BgroupLanguage>();
				Iterator<BgroupLanguage> langIterator = languageList.iterator();
				while (langIterator.hasNext()) {
					BgroupLanguage bl = langIterator.next();
					BgroupLanguage groupLanguage = new BgroupLanguage(bl.getBlanguage(), newGroup);
					session.save(groupLanguage);
					groupLanguageSet.add(groupLanguage);
				}
				DataAccessHelper.commitHibernateTrx(trx);
				newGroup.setBgroupLanguages(groupLanguageSet);
			}

			// Each home configuration is committed before its widgets so the widgets can reference
			// it. Widget properties are saved in the same transaction as their widget.
			List<BhomeConfig> hcList = getAllHomeConfig(null, existingGroup, bsession);
			if (hcList != null) {
				// Save home config and widgets
				for(BhomeConfig hc : hcList) {
					trx = session.beginTransaction();
					Set<BhomeConfig> homeConfigSet = new HashSet<BhomeConfig>();
					BhomeConfig homeConfig = new BhomeConfig();
					homeConfig.setUiVersion(hc.getUiVersion());
					homeConfig.setBgroup(newGroup);
					homeConfigSet.add(homeConfig);
					session.save(homeConfig);
					DataAccessHelper.commitHibernateTrx(trx);
					
					if(hc.getBhomeWidgets() != null) {
						trx = session.beginTransaction();
						Set<BhomeWidget> homeWidgetSet = new HashSet<BhomeWidget>();
						Iterator<BhomeWidget> hwIter = hc.getBhomeWidgets().iterator();
						while (hwIter.hasNext()) {
							BhomeWidget hw = hwIter.next();
							BhomeWidget newHw = new BhomeWidget();
							newHw.setBhomeConfig(homeConfig);
							newHw.setName(hw.getName());
							newHw.setTitle(hw.getTitle());
							newHw.setColor(hw.getColor());
							newHw.setSequenceNum(hw.getSequenceNum());
							newHw.setColPos(hw.getColPos());
							newHw.setUrlStr(hw.getUrlStr());
							newHw.setWidth(hw.getWidth());
							newHw.setHeight(hw.getHeight());
							newHw.setType(hw.getType());
							newHw.setTopPosition(hw.getTopPosition());
							newHw.setLeftPosition(hw.getLeftPosition());
							session.save(newHw);
							homeWidgetSet.add(newHw);
				
							if(hw.getBhomeWidgetProperties() != null) {
								Set<BhomeWidgetProperty> homeWidgetPropSet = new HashSet<BhomeWidgetProperty>();
								Iterator<BhomeWidgetProperty> hwpIter = hw.getBhomeWidgetProperties().iterator();
								while(hwpIter.hasNext()) {
									BhomeWidgetProperty hwp = hwpIter.next();
									BhomeWidgetProperty newHwp = new BhomeWidgetProperty();
									newHwp.setBhomeWidget(newHw);
									newHwp.setPropKey(hwp.getPropKey());
									newHwp.setPropValue(hwp.getPropValue());
									newHwp.setType(hwp.getType());
									session.save(newHwp);
									homeWidgetPropSet.add(newHwp);
								}
								newHw.setBhomeWidgetProperties(homeWidgetPropSet);
							}
						}
						DataAccessHelper.commitHibernateTrx(trx);
						homeConfig.setBhomeWidgets(homeWidgetSet);
					}
					newGroup.setBhomeConfigs(homeConfigSet);
				} // End for each hc
			}

			
			
			
			
			// Replicate Item level security
			List<BitemSecurity> existingItemSecurityList = SecurityFacade.getInstance().getItemSecurityList(groupId, 1,
					bsession);
			// The new rows reuse the source's repository, user and filter objects; filters are
			// shared, not duplicated.
			HashSet<BitemSecurity> bItemSecSet = new HashSet<BitemSecurity>(); // Use new hashSet, so we don't remove them
			// from old group.
			HashMap<String, BitemSecurity> bItemMap = new HashMap<String, BitemSecurity>();
			if (existingItemSecurityList != null && existingItemSecurityList.size() != 0) {
				// create new item securities
				// reusing the filter of each existing item security
				trx = session.beginTransaction();

				Iterator<BitemSecurity> itemSecIter = existingItemSecurityList.iterator();
				while (itemSecIter.hasNext()) {
					BitemSecurity oldItemSec = itemSecIter.next();

					BitemSecurity newItemSec = new BitemSecurity();
					newItemSec.setBmasterRepository(oldItemSec.getBmasterRepository());
					newItemSec.setBuser(oldItemSec.getBuser());
					newItemSec.setBgroup(newGroup);
					newItemSec.setBitemSecurityFilter(oldItemSec.getBitemSecurityFilter());

					session.save(newItemSec);
					bItemSecSet.add(newItemSec);

					bItemMap.put(oldItemSec.getBmasterRepository().getName(), newItemSec);

				}
				DataAccessHelper.commitHibernateTrx(trx);
				newGroup.setBitemSecurities(bItemSecSet);
			}

		
			
			
			
			
			// Replicate Attribute level security
			List<BattrSecurity> attrSecurityList = SecurityFacade.getInstance().getAttrSecurityList(groupId, 1, bsession);
			HashSet<BattrSecurity> battrSecSet = new HashSet<BattrSecurity>(); // Use new hashSet, so we don't remove them
			// from old group.
			HashMap<String, BattrSecurity> baatrMap = new HashMap<String, BattrSecurity>();
			if (attrSecurityList != null && attrSecurityList.size() != 0) { // create new attribute securities
				trx = session.beginTransaction();

				Iterator<BattrSecurity> attrSecIter = attrSecurityList.iterator();
				while (attrSecIter.hasNext()) {
					BattrSecurity oldAttrSec = attrSecIter.next();

					BattrSecurity newAttrSec = new BattrSecurity();
					newAttrSec.setBmasterRepository(oldAttrSec.getBmasterRepository());
					newAttrSec.setBuser(oldAttrSec.getBuser());
					newAttrSec.setBgroup(newGroup);
					newAttrSec.setBattrSecurityFilter(oldAttrSec.getBattrSecurityFilter());
					session.save(newAttrSec);
					battrSecSet.add(newAttrSec);
					baatrMap.put(oldAttrSec.getBmasterRepository().getName(), newAttrSec);
				}
				// battrSecSet is not attached here; rows for the default filter are added in the
				// object-security loop and the set is attached to the group there.
				DataAccessHelper.commitHibernateTrx(trx);
			}
			
			
			
			
			
			// Get all object security defined for the Group
			List<BobjSecurity> objSecurity = SecurityFacade.getNewInstance().getObjectSecurityForUserOrGroup(
					groupId.intValue(), 1, bsession);
			HashSet<BobjSecurity> objSecDetails = new HashSet<BobjSecurity>();
			if (objSecurity != null && objSecurity.size() != 0) {
				trx = session.beginTransaction();
				Iterator<BobjSecurity> osIter = objSecurity.iterator();
				while(osIter.hasNext()) {
					BobjSecurity os = osIter.next();
					// Add all existing object security to the new group
					BobjSecurity newOs = new BobjSecurity();
					newOs.setBgroup(newGroup);
					newOs.setObjName(os.getObjName());
					newOs.setObjId(os.getObjId());
					newOs.setPermissionBitmask(os.getPermissionBitmask());
					newOs.setObjDisplayName(os.getObjDisplayName());
					objSecDetails.add(newOs);
					session.save(newOs);
					
					
					// Repositories the group may access but that have no attribute security yet get the default filter
					if(os.getObjName()!=null && os.getPermissionBitmask()!=null){
						if(os.getObjName().equals("BmasterRepository") && os.getPermissionBitmask().intValue() >= 1){
							// The lookup uses the display name of the object security against keys
							// built from repository names, so a default is added only where those
							// names differ or no attribute security exists.
							BattrSecurity tempOs = baatrMap.get(os.getObjDisplayName());
							if(tempOs == null){
								BattrSecurity battrSec = new BattrSecurity();
								// The repository and filter are new objects carrying only ids;
								// saving battrSec stores references to rows that already exist.
								BmasterRepository bmr = new BmasterRepository();
								bmr.setMasterRepositoryId(os.getObjId());
								battrSec.setBmasterRepository(bmr);
								battrSec.setBuser(os.getBuser());
								battrSec.setBgroup(newGroup);
								
								Long defaultID = SecurityFacade.getInstance().getDefaultAttrSecurityFilterId(bmr.getMasterRepositoryId(), bsession);
								BattrSecurityFilter bsf = new BattrSecurityFilter();
								bsf.setAttrSecurityFilterId(defaultID);
								battrSec.setBattrSecurityFilter(bsf);
								session.save(battrSec);
								battrSecSet.add(battrSec);
							}
						}
					}
				}// end while
				
				DataAccessHelper.commitHibernateTrx(trx);
				
				// set object security details
				newGroup.setBobjSecurities(objSecDetails);
				// Attribute security is attached to the returned group only when the source has
				// object security.
				newGroup.setBattrSecurities(battrSecSet);
			} // end set object security


		
		} // end try
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// CatalogExceptions from the checks pass through unchanged; anything else is wrapped
			// with the new group name.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object vargs[] = { newGroupName };
				throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
			}
		} finally {
			// An exception thrown here replaces any exception already propagating from the try or
			// catch.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = { newGroupName };
				throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return newGroup;
	}

	/**
	 * Delegates with null capabilities, hidden-tab map and languages; how nulls are handled is
	 * left to the full overload.
	 */
	public Bgroup storeGroup(Bgroup bgroup, List<Buser> userList, Bsession bsession) throws CatalogException {
		List<Bcapability> capabilityList = null;
		List<Blanguage> languageList = null;
        HashMap<String, String> hiddenAttrTabIdToObjTypeNameMap = null;

		return storeGroup(bgroup, userList, capabilityList, hiddenAttrTabIdToObjTypeNameMap, languageList, bsession);
	}

  /**
   * Saves the group and replaces its link rows inside one transaction, then returns the same
   * bgroup with its in-memory link sets updated. A null userList removes every member. A null
   * capability, hidden-tab or language argument leaves those links alone, while an empty one
   * removes them.
   */
  public Bgroup storeGroup(Bgroup bgroup,
                           List<Buser> userList, List<Bcapability> capabilityList, HashMap<String, String> hiddenAttrTabIdToObjTypeNameMap, List<Blanguage> languageList,
                           Bsession bsession)
                           throws CatalogException
  {
    Transaction trx = null;
    CustomHibernateSession chSession = null;

    try
    {
      chSession = new CustomHibernateSession (this.factory);
      Session session = chSession.getSession ();

      this.getLogger().log(Level.INFO, "Enter - bgroup: " + bgroup.getName());

      trx = session.beginTransaction();

      //
      // Make sure no other object already has this name
      //
      StringBuffer errorMsg = new StringBuffer();
      // The helper appends details to errorMsg, which are then passed into the duplicate-name
      // message.
      if (DataAccessHelper.doCheckObjectDuplicateName(bgroup.getName(), bgroup.getGroupId(), bgroup, null, bsession, errorMsg))
        throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicate", new Object[]
                                        {bgroup.getName(), errorMsg.toString()}, bsession);


      // Let's try to prevent a user and group from having the same name unless properties says otherwise
      String allowIdenticalNames = env.getConfigProperty("users.groups.allowIdenticalNames").trim();

      // Only the value "true", in any case, allows a group to share a name with a user login. Any
      // other value rejects the save when a login matches.
      if (!allowIdenticalNames.equalsIgnoreCase("true"))
      {
          // select * from buser where login = 'bgroup.getName()'
          ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
          SearchCriteria mySearchCriteria = new SearchCriteria("login", "=", bgroup.getName());
          searchCriteria.add (mySearchCriteria);

          ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

          List<Buser> buserList = DataAccessHelper.executeQuery (bsession, session, new Buser (), searchCriteria, sortCriteria);

          if (buserList.size() != 0)
              throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicateUserName", new Object[]
                                      {bgroup.getName()}, bsession);
      }

      //
      // Operacja Create?
      //
      if (bgroup.getGroupId() == null)
      {
        //
        // Sprawdzimy uprawnienia
        //

        boolean canCreate = SecurityFacade.getInstance().canCreateObject("Bgroup", bsession);

        if (!canCreate) // Uzytkownik nie ma uprawnien by to zrobic
        {
          String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
          throw new CatalogException("admin.facade", "facade.privilege.error", new Object[]
                                        {msg, bgroup.getName()}, bsession);
        }

        //
        // Setup in-memory attributes
        //
        bgroup.setUuid (DataAccessHelper.generateUUID ());

        // Creator and creation time are set only on the create path. An update keeps the stored
        // values.
        bgroup.setCreatedBy (bsession.getBuser ().getUserId ());
        bgroup.setCreationDatetime (new java.sql.Timestamp (System.currentTimeMillis ()));
      }
      else
      {
        //
        // Operacja Update
        //
        //
        // Sprawdzimy uprawnienia
        //
        if (!bgroup.canEdit())
        {
          String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
          throw new CatalogException("admin.facade", "facade.privilege.error", new Object[]
                                        {msg, bgroup.getName()}, bsession);
        }

        Bgroup duplicate = this.getGroup(bgroup.getName(), bsession, false);

        // Another group already holds this name. The group's own record is excluded by comparing
        // ids.
        if (duplicate != null && duplicate.getGroupId().intValue() != bgroup.getGroupId().intValue())
           throw new CatalogException("admin.facade", "admin.facade.error.storeGroup.duplicate", new Object[]
                                        {bgroup.getName()}, bsession);
            
        if(bgroup.getGroupId() != null)
        {
            // An id that has no row in the table is cleared, so saveOrUpdate below inserts a new
            // row instead of updating a missing one.
            if(!DataAccessHelper.objectExists (bgroup, "groupId", bgroup.getGroupId(), bsession, session))
            {
                // convert to create
                bgroup.setGroupId(null);
            }
        }
      }

      //
      // Setup in-memory attributes
      //
      bgroup.setLastUpdateBy (bsession.getBuser ().getUserId ());
      // Last-update fields are set on both the create and update paths.
      bgroup.setLastUpdateDatetime (new java.sql.Timestamp (System.currentTimeMillis ()));

      //
      // Store in table
      //
      session.saveOrUpdate(bgroup);
      
      // Store existing seq numbers before deleting them
      HashMap<Long, Long> groupUserSeqNumMap = new HashMap<Long, Long>();
      // The sequence numbers must be read from the in-memory members before the delete below
      // removes those rows. Otherwise every member would lose its order.
      if (bgroup.getBgroupUsers() != null)
      {
          Iterator< BgroupUser > iter = bgroup.getBgroupUsers().iterator();
          while (iter.hasNext())
          {
              BgroupUser gu = iter.next();
              groupUserSeqNumMap.put(gu.getBuser().getUserId(), gu.getSequenceNum());
          }
      }

      //
      // Usunmy wszystkich uczestinkow tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupUser gu where gu.bgroup.groupId", "id", bgroup.getGroupId ());

      // The delete above always runs, so a null userList leaves the group with no members.
      if (userList != null)
      {
        Set<BgroupUser> groupUserSet = new HashSet<BgroupUser>();

        //
        // Przypiszemy uzytkownikow do grupy
        //
        Iterator< Buser > userIterator = userList.iterator ();
        while (userIterator.hasNext ())
        {
          Buser buser = userIterator.next ();

          // Users who were not members before keep the null sequence number. Returning members get
          // their old value back, looked up by user id.
          BgroupUser groupUser = new BgroupUser (bgroup, buser, null);
          // restore existing seq number
          Long oldGroupUserSeqNum = groupUserSeqNumMap.get(buser.getUserId());
          if (oldGroupUserSeqNum != null)
              groupUser.setSequenceNum(oldGroupUserSeqNum);
          session.save (groupUser);

          groupUserSet.add (groupUser);
        }

        // Aktualizujemy w pamieci
        bgroup.setBgroupUsers (groupUserSet);
	  }
      else
      {
        bgroup.setBgroupUsers (new HashSet<BgroupUser>());
      }
      
      //
      // If capability list is passed then attach all
      // capabilities to the group
      //
      if (capabilityList != null && capabilityList.size() > 0)
      {
          // Delete all of the existing GroupCapabilities
          // only if they are not system-capabilities!
          DataAccessHelper.sessionDelete (session, "from BgroupCapability gu where gu.bcapability.capabilityId in (select capabilityId from Bcapability where typeInd < 4) and gu.bgroup.groupId", "id", bgroup.getGroupId ());

          // Only links to capabilities with typeInd below 4 are deleted above, so links with
          // higher typeInd stay in the table. They are not in this in-memory set, however, which
          // holds only the capabilities passed in.
          Set< BgroupCapability > groupCapabilitySet = new HashSet< BgroupCapability >();
          //
          // Przypiszemy capabilities do Bgroup
          //	Iterate through the capability list and attach them to bgroup
          Iterator< Bcapability > capIterator = capabilityList.iterator ();
          while (capIterator.hasNext ())
          {
            Bcapability bcapability = capIterator.next ();

            BgroupCapability groupCapability = new BgroupCapability (bgroup, bcapability );

             session.save (groupCapability);

             groupCapabilitySet.add (groupCapability);
          }
          // update the groupCapabilites in memory
          bgroup.setBgroupCapabilities (groupCapabilitySet);
      }
      else if(capabilityList != null && capabilityList.size() == 0) // an empty list means all capabilities were removed, so delete everything!
        DataAccessHelper.sessionDelete (session, "from BgroupCapability gu where gu.bcapability.capabilityId in (select capabilityId from Bcapability where typeInd < 4) and gu.bgroup.groupId", "id", bgroup.getGroupId ());

      // Only the map keys are read. Each key must parse as a Long tab id; otherwise the
      // NumberFormatException rolls the whole save back and is reported as a storeGroup error.
      if (hiddenAttrTabIdToObjTypeNameMap != null && hiddenAttrTabIdToObjTypeNameMap.size() > 0)
      {
          // Delete all of the existing hidden tabs
          DataAccessHelper.sessionDelete (session, "from BhiddenObject ho where ho.bgroup.groupId", "id", bgroup.getGroupId ());

          Set< BhiddenObject > groupHidenTabSet = new HashSet< BhiddenObject >();
          //
          //	Iterate through the hidden attribute tab ids and attach them to bgroup
          Iterator<String> objIdIterator = hiddenAttrTabIdToObjTypeNameMap.keySet().iterator();
          String objId = "";
          while (objIdIterator.hasNext ())
          {
            objId = objIdIterator.next ();

            // Every hidden object created here is stored with the type "BattrTab".
            BhiddenObject hiddenObject = new BhiddenObject(bgroup, "BattrTab", new Long(objId));

             session.save (hiddenObject);

             groupHidenTabSet.add (hiddenObject);
          }
          // update the hidden objects in memory
          bgroup.setBhiddenObjects (groupHidenTabSet);
      }
      else if(hiddenAttrTabIdToObjTypeNameMap != null && hiddenAttrTabIdToObjTypeNameMap.size() == 0) // an empty map means all hidden tabs were removed, so delete everything!
        DataAccessHelper.sessionDelete (session, "from BhiddenObject ho where ho.bgroup.groupId", "id", bgroup.getGroupId ());

      if (languageList != null && languageList.size() > 0)
      {
          // Delete all of the existing languages
          // for this group
          DataAccessHelper.sessionDelete (session, "from BgroupLanguage gu where gu.bgroup.groupId", "id", bgroup.getGroupId ());

          Set< BgroupLanguage > groupLanguageSet = new HashSet< BgroupLanguage >();
          //
          // Przypiszemy languages to Bgroup
          //	Iterate through the language list and attach them to bgroup
          Iterator< Blanguage > langIterator = languageList.iterator ();
          while (langIterator.hasNext ())
          {
            Blanguage blanguage = langIterator.next ();

            BgroupLanguage groupLanguage = new BgroupLanguage (blanguage, bgroup);

             session.save (groupLanguage);

             groupLanguageSet.add (groupLanguage);
          }
          // update the groupLanguages in memory
          bgroup.setBgroupLanguages (groupLanguageSet);
      }
      else if(languageList != null && languageList.size() == 0) // this means that the user just removed all languages, so delete everything!
        DataAccessHelper.sessionDelete (session, "from BgroupLanguage gu where gu.bgroup.groupId", "id", bgroup.getGroupId ());

      // Nothing is written until this commit. Any earlier exception rolls back the group row and
      // all link changes together.
      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch (Exception e)
    {
      this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());

      try
      {
        DataAccessHelper.handleSessionException (trx);
      }
      catch (Exception ee)
      {
        this.getLogger().severe ("Session EXCEPTION:  " + ee.getMessage ());
      }

      // CatalogExceptions pass through unchanged, so duplicate and privilege messages reach the
      // caller as thrown. Other exceptions are wrapped as a generic storeGroup error.
      if (e instanceof CatalogException)
      {
        throw (CatalogException) e;
      }
      throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", new Object[]
                                                                                              {bgroup.getName ()}, e, bsession);
    }
    finally
    {
      // If closing fails, the CatalogException thrown here replaces any exception already leaving
      // the catch block.
      try
      {
        if (chSession != null) chSession.closeIfLocal();
      }
      catch (Exception e)
      {
        this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());
        throw new CatalogException("admin.facade", "admin.facade.error.storeGroup", new Object[]
                                                                                                {bgroup.getName ()}, e, bsession);
      }
    }

    this.getLogger().log(Level.INFO, "Exit");

    return bgroup;
  }

  /**
   * Removes the group's security grants and links, then its home config, then the group row.
   * Returns true or throws.
   */
  public boolean deleteGroup(Bgroup bgroup, Bsession bsession) throws CatalogException
  {
    boolean returnValue = true;

    Transaction trx = null;
    CustomHibernateSession chSession = null;

    try
    {
      chSession = new CustomHibernateSession (this.factory);
      Session session = chSession.getSession ();

      this.getLogger().log(Level.INFO, "Enter - bgroup: " + bgroup.getName());

      trx = session.beginTransaction();

      //
      // Sprawdzimy uprawnienia
      //

      if (!bgroup.canDelete ())
      {
        String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
        throw new CatalogException("admin.facade", "facade.privilege.error", new Object[]
                                        {msg, bgroup.getName()}, bsession);
      }

      //
      // The Administrator group (id 1) cannot be deleted
      //
      if (bgroup.getGroupId ().intValue () == 1)
      {
        throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup.Administrator", new Object[]
                                        {bgroup.getName()}, bsession);
      }

      //
      // Usun nadawanie uprawnien do obiektow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BobjSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun nadawanie uprawnien do atrybutow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BattrSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun nadawanie uprawnien do wpisow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BitemSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun mapowanie dla uzytkownikow przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupUser gu where gu.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun mapowanie dla capabilities przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupCapability gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun ukryte obiekty przypisane do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BhiddenObject gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun mapowanie dla languages przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupLanguage gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      // The first transaction commits the link and security deletes before deleteHomeConfig runs.
      // If the later delete of the group row fails, the rows removed here stay deleted.
      DataAccessHelper.commitHibernateTrx(trx);

    deleteHomeConfig(null, bgroup, bsession);
      
    // A second transaction on the same session removes the group row itself. This happens only
    // after the home config is gone.
    trx = session.beginTransaction();

      //
      // Usun obiekt typu Bgroup
      //
      DataAccessHelper.sessionDelete (session, "from Bgroup g where g.groupId", "id", bgroup.getGroupId ());

      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch (Exception e)
    {
      this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());

      try
      {
        DataAccessHelper.handleSessionException (trx);
      }
      catch (Exception ee)
      {
        this.getLogger().severe ("Session EXCEPTION:  " + ee.getMessage ());
      }

      throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup", new Object[]
                                                                                              {bgroup.getName ()}, e, bsession);
    }
    finally
    {
      try
      {
        if (chSession != null) chSession.closeIfLocal();
      }
      catch (Exception e)
      {
        this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());
        throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup", new Object[]
                                                                                        {}, e, bsession);
      }
    }

    this.getLogger().log(Level.INFO, "Exit");

    return returnValue;
  }

  /**
   * Same steps as deleteGroup(Bgroup), but the group is first loaded by id. Returns true or
   * throws.
   */
  public boolean deleteGroup(Long groupId, Bsession bsession) throws CatalogException
  {
    boolean returnValue = true;

    Transaction trx = null;
    CustomHibernateSession chSession = null;

    try
    {
      chSession = new CustomHibernateSession (this.factory);
      Session session = chSession.getSession ();

      this.getLogger().log(Level.INFO, "Enter - groupId: " + groupId);

      trx = session.beginTransaction();

      // Let's get the bgroup with the groupId from the db
      // select * from bgroup where groupId = groupId
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria = new SearchCriteria("groupId", "=", groupId);
      searchCriteria.add (mySearchCriteria);

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

      Bgroup bgroup = null;

      List<Bgroup> groupList = DataAccessHelper.executeQuery (bsession, session, new Bgroup(), searchCriteria, sortCriteria);

      // A group is used only when exactly one row matches. Otherwise bgroup stays null and the
      // privilege error below is thrown, with an empty name.
      if (groupList.size() == 1) bgroup = groupList.get(0);
      
      //
      // Sprawdzimy uprawnienia
      //

      if (bgroup == null || !bgroup.canDelete ())
      {
        String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
        throw new CatalogException("admin.facade", "facade.privilege.error", new Object[]
                                        {msg, bgroup == null ? "" : bgroup.getName()}, bsession);
      }
      
      // The loaded group is detached and pending changes are flushed. After this, the session no
      // longer tracks the instance whose rows are removed by the HQL deletes below.
      session.evict(bgroup);
      
      session.flush();
      
      //
      // The Administrator group (id 1) cannot be deleted
      //
      if (groupId.intValue() == 1)
      {
        throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup.Administrator", new Object[]
                                        {groupId}, bsession);
      }

      //
      // Usun nadawanie uprawnien do obiektow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BobjSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun nadawanie uprawnien do atrybutow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BattrSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun nadawanie uprawnien do wpisow dla tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BitemSecurity os where os.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun mapowanie dla uzytkownikow przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupUser gu where gu.bgroup.groupId", "id", groupId);

      //
      // Usun mapowanie dla capabilities przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupCapability gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun ukryte obiekty przypisane do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BhiddenObject gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      //
      // Usun mapowanie dla languages przypisanych do tej grupy
      //
      DataAccessHelper.sessionDelete (session, "from BgroupLanguage gc where gc.bgroup.groupId", "id", bgroup.getGroupId ());

      // The link deletes are committed here, in their own transaction, before the home config is
      // removed. A failure after this point does not restore them.
      DataAccessHelper.commitHibernateTrx(trx);

    deleteHomeConfig(null, bgroup, bsession);

    trx = session.beginTransaction();

      //
      // Usun obiekt typu Bgroup
      //
      DataAccessHelper.sessionDelete (session, "from Bgroup g where g.groupId", "id", groupId);

      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch (Exception e)
    {
      this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());

      try
      {
        DataAccessHelper.handleSessionException (trx);
      }
      catch (Exception ee)
      {
        this.getLogger().severe ("Session EXCEPTION:  " + ee.getMessage ());
      }

      // Every exception is wrapped here, including the privilege and Administrator
      // CatalogExceptions, so the caller sees a generic deleteGroup error that carries the
      // original as its cause.
      throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup", new Object[]
                                                                                             {groupId}, e, bsession);
    }
    finally
    {
      try
      {
        if (chSession != null) chSession.closeIfLocal();
      }
      catch (Exception e)
      {
        this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage ());
        throw new CatalogException("admin.facade", "admin.facade.error.deleteGroup", new Object[]
                                                                                             {}, e, bsession);
      }
    }

    this.getLogger().log(Level.INFO, "Exit");

    return returnValue;
  }

	/**
	 ******************************************************************************************** 
	 * FUNCTION NAME: deleteLanguage
	 *
	 * 	Delete a language.
	 * 
	 *	@param languageId
	 * 	@param session - passed in session
	 * 	@return boolean - true if successful
	 * 
	 * 
	 * @throws CatalogException
	 ********************************************************************************************
	 */	
	public boolean deleteLanguage(Long languageId, Bsession session) throws CatalogException {
		// Never becomes false; the method either returns true or throws.
		boolean returnValue = true;
		CustomHibernateSession chSession = null;
		/*
		 *  Initialize the ORM Transaction object that we will use for this database access.
		 */
		Transaction trx = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			getLogger().log( Level.INFO, "Enter - languageId: " + languageId );
			
	        /*
	         *  Start the hibernate transaction.
	         */
			trx = hSession.beginTransaction ( );
			
			/*
			 *  Using an ArrayList object add a search criteria to identify the language id.
			 */
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>( );
			//Add language id to search criteria
			SearchCriteria mySearchCriteria = 
					new SearchCriteria("languageId", "=", languageId );
			searchCriteria.add( mySearchCriteria );

			/*
			 *  Initialize the ArrayList object that will contain the sort criteria.
			 */
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>( );
			List<Blanguage> languageList;
			Blanguage blanguage = null;  

			/*
			 *  Call the generic query method using the session object, Blanguage object to indicate
			 *  the table, the search and the sort criteria.
			 */
			languageList = DataAccessHelper.executeQuery( session, hSession, 
					                                      new Blanguage( ), searchCriteria, sortCriteria );	
			
			/*
			 *  Commit the hibernate transaction.
			 */
			DataAccessHelper.commitHibernateTrx( trx );
		
			
			/* There should only be one object found with the 
			 * specified language id ...the size must be 1. 
			 */
			if ( languageList.size() == 1 ) {
				// The lookup must match exactly one row. Zero or several matches leave blanguage
				// null, which is reported below as the privilege error.
				blanguage = languageList.get( 0 );
			}
			/*
			 * If this object cannot be deleted then throw an exception. 
			 */ 
			if ( blanguage == null || !blanguage.canDelete() ) { 
				
				// This exception is thrown inside the outer try. The catch below rethrows it
				// wrapped in the deleteLanguage error, with this one as the cause.
				String msg = getEnvironmentMgr().getMessageByLocale( "facade.privilege.action.delete", session);
				Object vargs[] = new Object[2];
				vargs[0] = msg;
				// An empty name is passed when no language was found, so the message still gets
				// its second argument.
				vargs[1] = (blanguage ==  null ? "" : blanguage.getName());
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, session);
			}
			
			// Detaches the language from the session cache. The detached object is what gets
			// published at the end, after its row has been deleted.
			hSession.evict( blanguage );
			hSession.flush();
			
			// Clears references to this language in the user preference and text search tables
			// before the language row itself is deleted below. A failure anywhere in this block is
			// only logged, and the delete still goes ahead.
			PreparedStatement st = null;
			CustomDbConnection customConnection = null;
			String sql = null;
			try {
				// These updates run on their own JDBC connection, not on the Hibernate session.
				customConnection = new CustomDbConnection( );
				Connection conn = customConnection.getConnection();
					
				sql = "UPDATE B_User_Pref_Display_Attr SET language_Id = null WHERE language_Id = " +
  			          languageId.intValue();
				st = conn.prepareStatement(sql);
	            st.executeUpdate();
	            st.close();

				// Each update is committed on its own. A failure in a later update leaves the
				// earlier ones committed.
				conn.commit();

				sql = "UPDATE B_User_Pref_Sort_Attr SET language_Id = null WHERE language_Id = " +
		                  languageId.intValue();
				st = conn.prepareStatement(sql);
				st.executeUpdate();
				st.close();

				conn.commit();

				sql = "UPDATE B_Text_Search_Config_Attr SET language_Id = null WHERE language_Id = " +
		                  languageId.intValue();
				st = conn.prepareStatement(sql);
				st.executeUpdate();
				st.close();

				conn.commit();
			}
	        catch (Exception ee)  {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + ee.getMessage() );
			}   
	        finally {
	            try {
	               	if (st != null) {
	               		st.close();
	               	}
	            } catch (Exception ignore) { }
	            
	            try {
	            	if (customConnection != null) {
	            		customConnection.closeIfLocal();
	            	}
	            } catch (Exception ignore) { }	              
	        }

	        /*
	         *  Start the hibernate transaction.
	         */
			trx = hSession.beginTransaction ( );
			
	        /*
			 *  Use a secondary method to delete references from dependent tables.
			 */
			DataAccessHelper.sessionDelete( hSession, "from BgroupLanguage g where g.blanguage.languageId", "id", languageId );
			
			/*
			 *  Use a secondary method to delete the data from the specified table.
			 */
			DataAccessHelper.sessionDelete( hSession, "from Blanguage g where g.languageId", "id", languageId );
			
			/*
			 *  Commit the hibernate transaction.
			 */
			DataAccessHelper.commitHibernateTrx( trx );
			
			// refresh the language cache
			refreshLangInfoCache( session );
			
			// Publishing runs only after both the delete commit and the cache refresh have
			// succeeded.
			AMQPClientHelper.getInstance().publishMetadataObjTopicMessage(blanguage, "delete");
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			/*
			 *  Handle the session exception.
			 */
			try {
		       // Any failure while handling the session is only logged, so the original error is
		       // still the one rethrown below.
		       DataAccessHelper.handleSessionException( trx );
			} catch ( Exception ee ) {
			   getLogger().severe( "Session EXCEPTION:  " + ee.getMessage( ) );
			}
			
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = languageId;
			throw new CatalogException( "admin.facade", "admin.facade.error.deleteLanguage", vargs, e, session );						
		} finally {
			// An exception thrown from this finally block replaces both a normal return and any
			// exception already in flight. Here it carries no message arguments.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 0 ];
				throw new CatalogException( "admin.facade", "admin.facade.error.deleteLanguage", vargs, e, session );						
			}
		}		
		getLogger().log( Level.INFO, "Exit" );
		return returnValue;
	}

	/**
	 * 
	 * FUNCTION NAME: getGroupUserList
	 *
	 * 	Get the user list of a group.
	 * @param groupId
	 * @param session
	 * @return List<Buser>
	 * @throws CatalogException
	 */
	public List<Buser> getGroupUserList( Long groupId, Bsession session ) throws CatalogException {
		
		List<Buser> userList = new ArrayList<Buser>();
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			getLogger().log( Level.INFO, "Enter - groupId: " + groupId );
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>( );
			//Add group param to search criteria
			SearchCriteria mySearchCriteria = 
					new SearchCriteria("bgroup.groupId", "=", groupId );
			searchCriteria.add( mySearchCriteria );
			/*
			 *  Initialize the ArrayList object that will contain the sort criteria.
			 */
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>( ); 
			
			long startTime = System.currentTimeMillis();
            // Only the user ids of the group's BgroupUser rows are selected here. The users
            // themselves are resolved from a second query.
            StringBuffer sqlBuf = new StringBuffer(" select obj.buser.userId ");
			
			List<Long> groupUserIdList = DataAccessHelper.executeQueryWithSelect( session, hSession, 
	                                                        new BgroupUser( ), sqlBuf, searchCriteria,
	                                                        sortCriteria );
			
			if (groupUserIdList != null) {
				getLogger().info(" - groupUserIdList PTime = "+(System.currentTimeMillis() - startTime) +" size = "+ groupUserIdList.size());
			} else {
				getLogger().info(" - groupUserIdList PTime = "+(System.currentTimeMillis() - startTime) +" empty list");
			}
			
			startTime = System.currentTimeMillis();
			// A null or empty id list skips the lookup, so the caller gets an empty list, never
			// null.
			if (groupUserIdList != null && groupUserIdList.size() > 0) {
				HashMap<Long, Buser> usersMap = new HashMap<Long, Buser>();
				
				searchCriteria = new ArrayList<SearchCriteria>( );
				sortCriteria = new ArrayList<SortCriteria>( ); 
				// With no criteria, this query returns every user. The map then resolves each
				// member id with a single lookup.
				List<Buser> tmpUserList = DataAccessHelper.executeQuery( session, 
						             hSession, new Buser(), searchCriteria, sortCriteria );						

				Buser tmpUser = null;
				if (tmpUserList != null && tmpUserList.size() > 0) {
					Iterator<Buser> userIterator = tmpUserList.iterator();
					while (userIterator.hasNext()) {
						tmpUser = userIterator.next();
						usersMap.put(tmpUser.getUserId(), tmpUser);
					}
				}
				
				Buser userObj = null;
				Long userId = null;
				// The result keeps the order of the id list. Ids with no matching user are
				// dropped, and a repeated id adds the same user twice.
				Iterator<Long> groupUserIdIterator = groupUserIdList.iterator();
				while (groupUserIdIterator.hasNext()) {
					userId = groupUserIdIterator.next();
					userObj = usersMap.get(userId);
					
					if (userObj != null) {
						userList.add(userObj);
					}
				}
				
				usersMap.clear();
				usersMap = null;				
			}
			
			// userList is never null here, so only the first branch runs.
			if (userList != null) {
				getLogger().info("- userList PTime = "+(System.currentTimeMillis() - startTime) +" size = "+ userList.size());
			} else {
				getLogger().info("- userList PTime = "+(System.currentTimeMillis() - startTime) +" empty list");
			}
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );	
			// Logs the exception object itself, in addition to the message logged above.
			getLogger().severe( e );
			/*
			 *  Create a new catalog exception using the exception that was created and attach the 
			 *  session object.
			 */
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = groupId;
			throw new CatalogException( "admin.facade", "admin.facade.error.getGroupUserList", vargs, e, session );
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 1 ];
				vargs[ 0 ] = groupId;
				throw new CatalogException( "admin.facade", "admin.facade.error.getGroupUserList", vargs, e, session );
			}
		}				
		getLogger().log( Level.INFO, "Exit" );
		return userList;
	}

	/**
	 * 
	 * FUNCTION NAME: getGroupCapabilityList
	 *
	 * 	Get the capability list of a group.
	 * 
	 * @param groupId
	 * @param session
	 * @return List<BgroupCapability>
	 * @throws CatalogException
	 */
	public List<BgroupCapability> getGroupCapabilityList( Long groupId, Bsession session ) throws CatalogException {
		
		List<BgroupCapability> groupCapabilityList = new ArrayList<BgroupCapability>();
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			getLogger().log( Level.INFO, "Enter - groupId: " + groupId );
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>( );
			//Add group param to search criteria
			SearchCriteria mySearchCriteria = 
					new SearchCriteria("bgroup.groupId", "=", groupId );
			searchCriteria.add( mySearchCriteria );
			/*
			 *  Initialize the ArrayList object that will contain the sort criteria.
			 */
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>( ); 
			
			// The result of the query replaces the empty list created above. No sort is requested,
			// so the order is whatever the query returns.
			groupCapabilityList = DataAccessHelper.executeQuery( session, hSession, 
					                                      new BgroupCapability( ), searchCriteria,
					                                      sortCriteria );	
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			/*
			 *  Create a new catalog exception using the exception that was created and attach the 
			 *  session object.
			 */
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = groupId;
			throw new CatalogException( "admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, session );
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 1 ];
				vargs[ 0 ] = groupId;
				throw new CatalogException( "admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, session );
			}
		}				
		getLogger().log( Level.INFO, "Exit" );
		return groupCapabilityList;
	}	

	/**
	 * 
	 * FUNCTION NAME: getGroupLanguageList
	 *
	 * 	Get the language list of a group.
	 * 
	 * @param groupId
	 * @param session
	 * @return List<BgroupLanguage>
	 * @throws CatalogException
	 */
	public List<BgroupLanguage> getGroupLanguageList( Long groupId, Bsession session ) throws CatalogException {
		
		List<BgroupLanguage> groupLanguageList = new ArrayList<BgroupLanguage>();
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			getLogger().log( Level.INFO, "Enter - groupId: " + groupId );
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>( );
			//Add group param to search criteria
			SearchCriteria mySearchCriteria = 
					new SearchCriteria("bgroup.groupId", "=", groupId);
			searchCriteria.add(mySearchCriteria);
			/*
			 *  Initialize the ArrayList object that will contain the sort criteria.
			 */
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>( );
			// Languages come back ordered by language name.
			SortCriteria sc = new SortCriteria("blanguage.name");
			sortCriteria.add(sc);
			
			groupLanguageList = DataAccessHelper.executeQuery( session, hSession, 
					                                      new BgroupLanguage( ), searchCriteria,
					                                      sortCriteria );	
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			/*
			 *  Create a new catalog exception using the exception that was created and attach the 
			 *  session object.
			 */
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = groupId;
			throw new CatalogException( "admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, session );
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 1 ];
				vargs[ 0 ] = groupId;
				throw new CatalogException( "admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, session );
			}
		}				
		getLogger().log( Level.INFO, "Exit" );
		return groupLanguageList;
	}	

	/**
	 * 
	 * FUNCTION NAME: getGroupHiddenObjectList
	 *
	 * 	Get the hidden object list of a group.
	 * 
	 * @param groupId
	 * @param session
	 * @return List<BhiddenObject>
	 * @throws CatalogException
	 */
	public List<BhiddenObject> getGroupHiddenObjectList( Long groupId, Bsession session) throws CatalogException {
		
		List<BhiddenObject> groupHiddenObjectList = new ArrayList<BhiddenObject>( );
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			getLogger().log( Level.INFO, "Enter - groupId: " + groupId );
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>( );
			//Add group param to search criteria
			SearchCriteria mySearchCriteria = 
					new SearchCriteria("bgroup.groupId", "=", groupId );
			searchCriteria.add( mySearchCriteria );
			/*
			 *  Initialize the ArrayList object that will contain the sort criteria.
			 */
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>( ); 
			
			// Every hidden object of the group is returned, whatever its type. Filtering by
			// objName is left to the caller.
			groupHiddenObjectList = DataAccessHelper.executeQuery( session, hSession, 
					                                               new BhiddenObject( ), 
					                                               searchCriteria,
					                                               sortCriteria );	
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			/*
			 *  Create a new catalog exception using the exception that was created and attach the 
			 *  session object.
			 */
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = groupId;
			throw new CatalogException( "admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, session );
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 1 ];
				vargs[ 0 ] = groupId;
				throw new CatalogException( "admin.facade", "admin.facade.error.getGroupHiddenObjectList", vargs, e, session );
			}
		}				
		getLogger().log( Level.INFO, "Exit" );
		return groupHiddenObjectList;
	}	

	/**
	 * 
	 * FUNCTION NAME: getUserActiveTabList
	 *
	 * 	Get the active tab list of a user.
	 * 
	 * @param profileId
	 * @param session
	 * @return ArrayList<BattrTab>
	 * @throws CatalogException
	 */
	public ArrayList<BattrTab> getUserActiveTabList( Long profileId, Bsession session ) throws CatalogException {
		
		ArrayList<BattrTab> userActiveTabList = new ArrayList<BattrTab>( );
		
		CustomHibernateSession chSession = null;
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session hSession = chSession.getSession();
			
			// The session must carry a user; the user's login is read here and the user id below.
			getLogger().log( Level.INFO, "Enter - session user: " + session.getBuser().getLogin() );

			boolean isSystemUser = SecurityFacade.getInstance()
					.isSystemUser(session);
			// Tabs come back in sequenceNum order. The cast requires the returned list to be an
			// ArrayList at run time; otherwise the ClassCastException is wrapped like any other
			// failure.
			ArrayList<BattrTab> attrTabList = (ArrayList<BattrTab>) ProfileFacade
					.getInstance().getAttrTabList(profileId, "sequenceNum",
							session);

			if (attrTabList != null && attrTabList.size() > 0) {

				// System users should be able to see the hidden
				// attribute tabs.
				if (isSystemUser) {
					// System users get the full list, hidden tabs included, returned as received
					// without a copy. The finally block still closes the session.
					userActiveTabList = attrTabList;
					return userActiveTabList;
				} else {

					// The map is used only as a set of hidden tab ids; the stored name is never
					// read. Ids collect across all of the user's groups, so a tab hidden by any
					// one group is hidden for the user.
					HashMap<Long, String> hiddenTabMap = new HashMap<Long, String>();

					List<Bgroup> userGroupList = getUserGroupList(session
							.getBuser().getUserId(), session);
					// a user without groups gets an empty tab list
					if (userGroupList != null && userGroupList.size() > 0) {
						for (Iterator<Bgroup> iter = userGroupList.iterator(); iter
								.hasNext();) {
							Bgroup group = iter.next();

							ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
							// Add group param to search criteria
							SearchCriteria mySearchCriteria = new SearchCriteria(
									"bgroup.groupId", "=", group.getGroupId());
							searchCriteria.add(mySearchCriteria);
							/*
							 * Initialize the ArrayList object that will contain
							 * the sort criteria.
							 */
							ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

							List<BhiddenObject> hiddenObjList = DataAccessHelper
									.executeQuery(session, hSession,
											new BhiddenObject(),
											searchCriteria, sortCriteria);
							if (hiddenObjList != null) {
								Iterator<BhiddenObject> hoIter = hiddenObjList
										.iterator();
								while (hoIter.hasNext()) {
									BhiddenObject hiddenObj = hoIter.next();
									// Only hidden objects of type "BattrTab" count. A null objName
									// throws here and is wrapped as a CatalogException.
									if (hiddenObj.getObjName().equals(
											"BattrTab")) {
										hiddenTabMap.put(hiddenObj.getObjId(),
												hiddenObj.getObjName());
									}
								}
							}
						}
						if (hiddenTabMap.size() > 0) {
							Iterator<BattrTab> iterator = attrTabList.iterator();
							BattrTab attrTab = null;
							while (iterator.hasNext()) {
								attrTab = iterator.next();
								// in active tab add all those tabs that do not
								// exist in hidden tab map.
								if (hiddenTabMap.get(attrTab.getAttrTabId()) == null) {
									userActiveTabList.add(attrTab);
								}
							}
						} else {
							// if no hidden tab was found, return the default full
							// list.
							userActiveTabList = attrTabList;
							// With no hidden tabs, the profile's list is returned unfiltered and
							// uncopied.
							return userActiveTabList;
						}
					}
				}
			} else {
				// A profile with no tabs yields an empty list, even for system users.
				return userActiveTabList;
			}
		} catch ( Exception e ) {
			/*
			 *  Report the exception.
			 */
			getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			/*
			 *  Create a new catalog exception using the exception that was created and attach the 
			 *  session object.
			 */
			Object vargs[] = new Object[ 1 ];
			vargs[ 0 ] = profileId;
			throw new CatalogException( "admin.facade", "admin.facade.error.getUserHiddenTabList", vargs, e, session );
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch ( Exception e ) {
				getLogger().log( Level.SEVERE, "EXCEPTION: " + e.getMessage() );
				Object vargs[] = new Object[ 1 ];
				vargs[ 0 ] = profileId;
				throw new CatalogException( "admin.facade", "admin.facade.error.getUserHiddenTabList", vargs, e, session );
			}
		}				
		// Reached only by non-system users who have tabs: either some tabs were hidden, or the
		// user has no groups and the list is empty.
		getLogger().log( Level.INFO, "Exit" );
		return userActiveTabList;
	}

  /**
   * Returns the tabs of the given profile that any of the session user's groups hides. The result
   * keeps the order of the profile's tab list (sorted by name). It is empty, never null, for the
   * system user, a profile with no tabs, or a user with no groups.
   */
  public ArrayList<BattrTab> getUserHiddenTabList(Long profileId, Bsession bsession) throws CatalogException
  {
    ArrayList<BattrTab> userHiddenTabList = new ArrayList<BattrTab>();
    CustomHibernateSession chSession = null;
    try
    {
      chSession = new CustomHibernateSession(this.factory);
      org.hibernate.Session session = chSession.getSession();
      getLogger().log(Level.INFO, "Enter - session user: " + bsession.getBuser().getLogin());

      // the system user has no hidden tabs
      boolean isSystemUser = SecurityFacade.getInstance().isSystemUser(bsession);
      if (isSystemUser)
        return userHiddenTabList;

      // The tab list is read first, so the per-group hidden-object queries only run when there is
      // something to match against.
      List<BattrTab> attrTabList = ProfileFacade.getInstance().getAttrTabList(profileId, "name", bsession);
      if (attrTabList != null && attrTabList.size() > 0)
      {
        // Keyed by tab id, so a tab hidden by several groups is counted once. Only the presence of
        // a key matters; the stored name is not read.
        HashMap<Long, String> hiddenTabMap = new HashMap<Long, String>();

        List<Bgroup> userGroupList = getUserGroupList(bsession.getBuser().getUserId(), bsession);
        // A user with no groups skips this block and returns the empty list at the end.
        if (userGroupList != null && userGroupList.size() > 0)
        {
          Iterator<Bgroup> iter = userGroupList.iterator();
          while (iter.hasNext())
          {
            Bgroup group = iter.next();
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria=new SearchCriteria("bgroup.groupId", "=", group.getGroupId());
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            // One query per group, each filtered on that group's id with no sort order.
            List<BhiddenObject> hiddenObjList = DataAccessHelper.executeQuery(bsession, session, new BhiddenObject(), searchCriteria,  sortCriteria);
            if (hiddenObjList != null)
            {
              Iterator<BhiddenObject> hoIter = hiddenObjList.iterator();
              while (hoIter.hasNext())
              {
                BhiddenObject hiddenObj = hoIter.next();
                // Hidden objects of other types are ignored; only "BattrTab" entries hide tabs.
                if (hiddenObj.getObjName().equals("BattrTab"))
                  hiddenTabMap.put(hiddenObj.getObjId(), hiddenObj.getObjName());
              }
            }
          }

          // No group hides any tab, so the scan of the profile's tabs is skipped.
          if (hiddenTabMap.size() <= 0)
            return userHiddenTabList;

          Iterator<BattrTab> iterator = attrTabList.iterator();
          BattrTab attrTab = null;
          while  (iterator.hasNext())
          {
            attrTab = iterator.next();
            if (hiddenTabMap.get(attrTab.getAttrTabId()) != null)
            {
              userHiddenTabList.add(attrTab);
            }
          }
        }
      }
      else
      {
        return userHiddenTabList;
      }
    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = { profileId };
      throw new CatalogException("admin.facade", "admin.facade.error.getUserHiddenTabList", vargs, e, bsession);
    } finally {
      try {
        if (chSession != null)
          chSession.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {profileId};
        throw new CatalogException("admin.facade", "admin.facade.error.getUserHiddenTabList", vargs, e, bsession);
      }
    }
    // Early returns above skip this log line, but the finally block still closes the session.
    getLogger().log(Level.INFO, "Exit");
    return userHiddenTabList;
  }

  /**
   * Returns the capabilities of a group, read under the system user's session whatever the caller
   * is. The result is null, not empty, when the group-capability query returns null.
   */
  public List<Bcapability> loadGroupCapabilityList(Long groupId) throws Exception
  {
    List<Bcapability> capabilityList = null;
    CustomHibernateSession chSession = null;
    // Both the queries and any CatalogException use this system session, not a caller session.
    Bsession bsession = DataAccessHelper.getSystemUserSession();
    try
    {
      chSession = new CustomHibernateSession(this.factory);
      Session session = chSession.getSession();
      getLogger().log(Level.INFO, "Enter ");


      ArrayList<SearchCriteria> sCriterias = new ArrayList<SearchCriteria>();
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      // group 1 gets every capability
      if (groupId != null && groupId.longValue() == 1)
      {
        capabilityList = DataAccessHelper.executeQuery(bsession, session, new Bcapability(), sCriterias, sortCriteria);
      }
      else
      {
        SearchCriteria mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
        sCriterias.add(mySearchCriteria);


        List<BgroupCapability> gCapabilityList = DataAccessHelper.executeQuery(bsession, session, new BgroupCapability(), sCriterias, sortCriteria);
        // A group with no capability rows yields an empty list here.
        if (gCapabilityList != null)
        {
          capabilityList = new ArrayList<Bcapability>();
          Iterator<BgroupCapability> gcIter = gCapabilityList.iterator();
          while (gcIter.hasNext())
          {
            BgroupCapability groupCap = gcIter.next();
            // Order follows the group-capability query, which has no sort criteria.
            capabilityList.add(groupCap.getBcapability());
          }
        }
      }
    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = {""};
      throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
    }
    finally
    {
      try
      {
        if (chSession != null)
          chSession.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {""};
        throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return capabilityList;
  }

  /**
   * Returns the capability names the session user holds through any group. Key and value are both
   * the name, so callers use the map as a set; a name granted by several groups appears once.
   */
  public HashMap<String, String> getCapabilityHashMap(Bsession bsession) throws CatalogException
  {
    HashMap<String, String> groupCapabilityMap = new HashMap<String, String>();
    CustomHibernateSession chSession = null;
    try
    {
      chSession = new CustomHibernateSession(this.factory);
      getLogger().log(Level.INFO, "Enter - session user: " + bsession.getBuser().getLogin());

      boolean isSystemUser = SecurityFacade.getInstance().isSystemUser(bsession);
      if (isSystemUser)
      {
        // The system user is checked against group 1, the id that loadGroupCapabilityList treats
        // as holding every capability.
        List<Bcapability> capabilityList = DataCacheManager.getGroupCapabilityList(new Long(1L));
        if (capabilityList != null)
        {
          Iterator<Bcapability> gcIter = capabilityList.iterator();
          while (gcIter.hasNext())
          {
            Bcapability capability = gcIter.next();
            groupCapabilityMap.put(capability.getName(), capability.getName());
          }
        }
      }
      else
      {
        List<Bgroup> userGroupList = getUserGroupList(bsession.getBuser().getUserId(), bsession);
        if (userGroupList != null && userGroupList.size() > 0)
        {
          Iterator<Bgroup> iter = userGroupList.iterator();
          while (iter.hasNext())
          {
            Bgroup group = iter.next();
            // Capability lists come from DataCacheManager, so no query runs here per group.
            List<Bcapability> capabilityList = DataCacheManager.getGroupCapabilityList(group.getGroupId());
            if (capabilityList != null)
            {
              Iterator<Bcapability> cIter = capabilityList.iterator();
              while (cIter.hasNext())
              {
                Bcapability cap = cIter.next();
                groupCapabilityMap.put(cap.getName(), cap.getName());
              }
            }
          }
        }
      }

    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = {""};
      throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
    }
    finally {
      try {
        if (chSession != null)
          chSession.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {""};
        throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return groupCapabilityMap;
  }

  /**
   * Returns the languages available to the given user. The system user gets every language from
   * getLanguageList; other users get only active languages linked to one of their groups, ordered
   * by sequence_num.
   */
  public List<Blanguage> getUserLanguageList(Buser user, Bsession bsession) throws CatalogException
  {
    List<Blanguage> languageList = new ArrayList<Blanguage>();
    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    try
    {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      getLogger().log(Level.INFO, "Enter - session user: " + bsession.getBuser().getLogin());


      List<Blanguage> allLanguageList = getLanguageList(bsession);


      // The system-user test uses the user argument, while the log line above names the session
      // user; the two may differ.
      boolean isSystemUser = DataAccessHelper.isSystemUser(user, bsession);
      if (!isSystemUser)
      {
        // The user id is the only bound parameter. The language is matched through the user's
        // group memberships in B_GROUP_USER.
        String sql = "select l.language_id from B_LANGUAGE l, B_GROUP_LANGUAGE gl where l.active_ind=1 and l.language_id=gl.language_id and gl.group_id in (select group_id from B_GROUP_USER where user_id = ?) order by l.sequence_num";
        st = conn.prepareStatement(sql);
        st.setLong(1, user.getUserId().longValue());
        rs = st.executeQuery();
        while (rs.next())
        {
          int langId = rs.getInt(1);
          // Ids are resolved against the list already loaded above instead of reading each
          // language row.
          languageList.add(getLanguageFromList(allLanguageList, langId));
        }
        rs.close();
        st.close();
      }
      else
      {
        languageList.addAll(allLanguageList);
      }
    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = {""};
      throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
    }
    finally
    {
      // The result set and statement may already be closed by the normal path; closing a closed
      // JDBC object again has no effect.
      if (rs != null)
        try { rs.close(); } catch (Exception e) {}
      if (st != null)
        try { st.close(); } catch (Exception e) {}
      try
      {
        if (customConnection != null)
          customConnection.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {""};
        throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return languageList;
  }

  /**
   * Linear search for the first language whose id equals langId. Returns null when the list is
   * null, empty, or has no match.
   */
  private static Blanguage getLanguageFromList(List<Blanguage> allLanguageList, int langId) throws Exception
  {
    Blanguage retLang = null;

    boolean found = false;

    if (allLanguageList != null && allLanguageList.size() > 0)
    {
      Iterator<Blanguage> iter = allLanguageList.iterator();
      while (iter.hasNext() && (!found))
      {
        Blanguage thisLang = iter.next();
        if (thisLang.getLanguageId().intValue() == langId)
        {
          found = true;
          retLang = thisLang;
        }
      }
    }

    return retLang;
  }

  /**
   * Returns the users who belong to the named group. Order follows the membership query, which has
   * no sort criteria. The list is empty, not null, when the group has no members.
   */
  public List<Buser> getGroupUserList(String groupName, Bsession bsession)  throws CatalogException
  {
    List<Buser> userList = new ArrayList<Buser>();
    CustomHibernateSession chSession = null;
    try
    {
      chSession = new CustomHibernateSession(this.factory);
      Session session = chSession.getSession();
      getLogger().log(Level.INFO, "Enter - groupName: " + groupName);


      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria=new SearchCriteria("bgroup.name", "=", groupName);
      searchCriteria.add(mySearchCriteria);
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      long startTime = System.currentTimeMillis();
      // Only the member user ids are selected, not whole membership rows.
      StringBuffer sqlBuf = new StringBuffer(" select obj.buser.userId ");
      List<Long> groupUserIdList = (List<Long>) DataAccessHelper.executeQueryWithSelect(bsession, session, new BgroupUser(), sqlBuf,  searchCriteria, sortCriteria);
      if (groupUserIdList != null) {
        getLogger().info("groupUserIdList PTime = " + (System.currentTimeMillis() - startTime) + " size = " + groupUserIdList.size());
      } else {
        getLogger().info("groupUserIdList PTime = " + (System.currentTimeMillis() - startTime) + " empty list");
      }

      startTime = System.currentTimeMillis();
      if (groupUserIdList != null && groupUserIdList.size() > 0)
      {

        HashMap<Long, Buser> usersMap = new HashMap<Long, Buser>();
        searchCriteria = new ArrayList<SearchCriteria>();
        sortCriteria = new ArrayList<SortCriteria>();
        // Every user is loaded once with no criteria and indexed by id. Each member lookup is then
        // a map read instead of a query per member.
        List<Buser> tmpUserList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);

        Buser tmpUser = null;
        if (tmpUserList != null && tmpUserList.size() > 0)
        {
          Iterator<Buser> userIterator = tmpUserList.iterator();
          while (userIterator.hasNext())
          {
            tmpUser = userIterator.next();
            usersMap.put(tmpUser.getUserId(), tmpUser);
          }
        }

        Buser userObj = null;
        Long userId = null;
        Iterator<Long> groupUserIdIterator = groupUserIdList.iterator();
        while (groupUserIdIterator.hasNext())
        {
          userId = groupUserIdIterator.next();
          // A member id with no matching user row is skipped.
          userObj = usersMap.get(userId);
          if (userObj != null)
            userList.add(userObj);
        }
        usersMap.clear();
        usersMap = null;
        getLogger().info("userList PTime = " + (System.currentTimeMillis() - startTime) + " size = " + userList.size());
      }


    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = {groupName};
      throw new CatalogException("admin.facade", "admin.facade.error.getGroupUserList", vargs, e, bsession);
    }
    finally
    {
      try {
        if (chSession != null)
          chSession.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {groupName};
        throw new CatalogException("admin.facade", "admin.facade.error.getGroupUserList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return userList;
  }

  /**
   * Delegates with no session to use.
   */
  public List<Bgroup> getUserGroupList(Long userId, Bsession bsession) throws CatalogException
  {
    return getUserGroupList(userId, bsession, null);
  }

  /**
   * Returns the groups the user belongs to, in the order of the membership query. The result is
   * empty, not null, when the user has none.
   */
  public List<Bgroup> getUserGroupList(Long userId, Bsession bsession, Session sessionToUse) throws CatalogException
  {
    List<Bgroup> groupList = new ArrayList<Bgroup>();
    CustomHibernateSession chSession = null;
    try
    {
      chSession = new CustomHibernateSession(this.factory);
      Session session = chSession.getSession();
      getLogger().log(Level.INFO, "Enter - userId: " + userId);

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      SearchCriteria mySearchCriteria=new SearchCriteria("buser.userId", "=", userId);
      searchCriteria.add(mySearchCriteria);
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      List<BgroupUser> userGroupList = DataAccessHelper.executeQuery(bsession, session, new BgroupUser(), searchCriteria, sortCriteria);
      Iterator<BgroupUser> userGroupIterator = userGroupList.iterator();
      while (userGroupIterator.hasNext())
      {
        BgroupUser userGroup = userGroupIterator.next();

        searchCriteria = new ArrayList<SearchCriteria>();
        mySearchCriteria=new SearchCriteria("groupId", "=", userGroup.getBgroup().getGroupId());
        searchCriteria.add(mySearchCriteria);
        // One group query per membership row, reusing the empty sort list.
        List<Bgroup> groupForUserList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
        // A group is added only when its id matches exactly one row; zero or several matches drop
        // it silently.
        if (groupForUserList.size() == 1)
          groupList.add(groupForUserList.get(0));
      }
    }
    catch (Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = {userId};
      throw new CatalogException("admin.facade", "admin.facade.error.getUserGroupList", vargs, e, bsession);
    }
    finally {
      try {
        if (chSession != null)
          chSession.closeIfLocal();

      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = {userId};
        throw new CatalogException("admin.facade", "admin.facade.error.getUserGroupList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return groupList;
  }

  public List<Bgroup> getUserGroupList(String login, Bsession bsession) throws CatalogException
  {
    return getUserGroupList(login, bsession, null);
  }

    public List<Bgroup> getUserGroupList(String login, Bsession bsession, Session sessionToUse) throws CatalogException {
        List<Bgroup> groupList = new ArrayList<Bgroup>();
        CustomHibernateSession chSession = null;
        try {
        	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, new StringBuilder().append("Enter - userId: ").append(login).toString());
            // get the user's group memberships
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("buser.login","=",login);
            searchCriteria.add(mySearchCriteria);
            
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<BgroupUser> userGroupList = DataAccessHelper.executeQuery(bsession, session, new BgroupUser(), searchCriteria, sortCriteria);
            Iterator<BgroupUser> userGroupIterator = userGroupList.iterator();
            while (userGroupIterator.hasNext()) {
            	BgroupUser userGroup = userGroupIterator.next();
                // get the group by its id
                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("groupId","=",userGroup.getBgroup().getGroupId());
                searchCriteria.add(mySearchCriteria);
                List<Bgroup> groupForUserList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria, sortCriteria);
            	if (groupForUserList.size() == 1) {
            		groupList.add(groupForUserList.get(0));
            	}
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = { login };
            throw new CatalogException("admin.facade", "admin.facade.error.getUserGroupList", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = { login };
                throw new CatalogException("admin.facade", "admin.facade.error.getUserGroupList", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return groupList;
    }

    public Buser changeUserPassword(Buser buser, String newPassword, Bsession bsession) throws CatalogException {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        try {
        	chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, new StringBuilder().append("Enter - buser: ").append(buser.getLogin()).toString());
            trx = session.beginTransaction();
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("login","=",buser.getLogin());
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<Buser> buserList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);
            if (buserList.size() == 0) {
            	Object[] vargs = { buser.getLogin() };
            	throw new CatalogException("admin.facade", "admin.facade.error.changeUserPassword.nonExistentUser", vargs, bsession);
            }
            Buser dbUser = buserList.get(0);
            // the supplied current password has to match the stored one
            if (!dbUser.getPswd().equals(buser.getPswd())) {
            	Object[] vargs = { buser.getLogin() };
            	throw new CatalogException("admin.facade", "admin.facade.error.changeUserPassword.incorrectPassword", vargs, bsession);
            }
            String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(newPassword);
            dbUser.setPswd(encryptedPassword);
            dbUser.setLastUpdateBy(bsession.getBuser().getUserId());
            session.saveOrUpdate(dbUser);
            DataAccessHelper.commitHibernateTrx(trx);
            buser.setPswd(encryptedPassword);
            buser.setLastUpdateBy(dbUser.getLastUpdateBy());
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
            try {
            	DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
            	getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = { buser.getLogin() };
				throw new CatalogException("admin.facade", "admin.facade.error.changeUserPassword", vargs, e, bsession);
			}
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = { buser.getLogin() };
                throw new CatalogException("admin.facade", "admin.facade.error.changeUserPassword", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return buser;
    }

	/**
     * Not implemented yet; does nothing.
     * @throws CatalogException
     */
    public void resetSearchableFmtAttrs() throws CatalogException {
    	
    }

    public BserverProperty getServerProperty(String propertyKey, Bsession bsession) throws CatalogException {
	
        BserverProperty bServerProperty = null;
		try {
			HashMap<String, BserverProperty> objHash = DataCacheManager.getServerPropertyKeyHash();
			if (objHash == null) {
				this.loadServerProperties(bsession, false);
				objHash = DataCacheManager.getServerPropertyKeyHash();
			}
			if (objHash != null) {
				bServerProperty = objHash.get(propertyKey);
			}
			
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs =  { propertyKey };
            throw new CatalogException ("admin.facade", "subscription.facade.error.getServerProperty", vargs, e, bsession);
		}
		getLogger().log(Level.INFO, "Exit");
		return bServerProperty;
	}	

    public List<BserverProperty> getServerPropertyListByTypes (List<String> propertyTypeList, Bsession bsession) throws CatalogException {
    	
    	List<BserverProperty> serverPropertyList  = new ArrayList<BserverProperty> ();
    	String propertyType = null;
    	for (Iterator<String> it = propertyTypeList.iterator(); it.hasNext();) {
    		propertyType = it.next();
    		serverPropertyList.addAll(this.getServerPropertyList(propertyType, bsession, false));
    	}
    	return serverPropertyList;
    }

    public List<BserverProperty> getServerPropertyList(String propertyType, Bsession bsession) throws CatalogException {
    	return this.getServerPropertyList(propertyType, bsession, false);
    }

    public List<BserverProperty> getServerPropertyList(String propertyType, Bsession bsession, boolean reloadCache) throws CatalogException {
	

        List<BserverProperty> serverPropertyList  = null;
		try {
			HashMap<String, HashMap<String, BserverProperty>> objHash = DataCacheManager.getServerPropertyTypeHash();
			if (reloadCache || ( objHash == null || objHash.size() <= 0 ) ) {
				// reload the cache when asked to or when it is still empty
			   loadServerProperties(bsession, true);
			   objHash = DataCacheManager.getServerPropertyTypeHash();
			}
			if (objHash != null && objHash.size() > 0) {
				HashMap<String, BserverProperty> serverPropertyMap = objHash.get(propertyType);
				// an unknown property type gives an empty list, not null
				serverPropertyList = new ArrayList<BserverProperty> ();
				if (serverPropertyMap != null) { // ensures some properties exist of this type if otherwise just return empty list
					serverPropertyList = new ArrayList<BserverProperty> (serverPropertyMap.values());
				} else {
					getLogger().info("No server properties found for propertyType: " + propertyType);
				}
			} else {
				getLogger().info("No server properties found ");
			}
		} catch (Exception e) {
			e.printStackTrace();
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			Object[] vargs =  { propertyType };
            throw new CatalogException ("admin.facade", "subscription.facade.error.getServerPropertyList", vargs, e, bsession);
		}
		return serverPropertyList;
	}	

	private synchronized void loadServerProperties(Bsession bsession, boolean reload) throws CatalogException {
	

		CustomHibernateSession chSession = null;
		if (DataCacheManager.getServerPropertyTypeHash() != null && ! reload) { // do not need to reload
			return;
		}
		
		try {
			Bsession systemSession = DataAccessHelper.getSystemUserSession();
			chSession = new CustomHibernateSession (factory);
			Session session = chSession.getSession();

	        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria> ();
	        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria> ();
	        List<BserverProperty> serverPropertyList = DataAccessHelper.executeQuery(systemSession, session,  new BserverProperty(), searchCriteria, sortCriteria );
	        HashMap<String, BserverProperty> keyHash = new HashMap<String, BserverProperty> ();
	        HashMap<String, HashMap<String, BserverProperty>> typeHash = new HashMap<String, HashMap<String, BserverProperty>> (); 
	        if (serverPropertyList != null) {
		        // ok now create the hash objects
	        	HashMap<String, BserverProperty> propHash = null;
	        	BserverProperty prop;
		        Iterator<BserverProperty> propItr = serverPropertyList.iterator();
		        while (propItr.hasNext()){
		        	prop = propItr.next();
		        	keyHash.put(prop.getPropertyKey(), prop);
		        	propHash = typeHash.get(prop.getPropertyType());
		        	if (propHash == null) {
		        		propHash = new HashMap<String, BserverProperty>();
			        	typeHash.put(prop.getPropertyType(), propHash);

		        	}
	        		propHash.put(prop.getPropertyKey(), prop);		        	
		        }
		        
	        }
        	DataCacheManager.putServerPropertyKeyHash(keyHash);
	        DataCacheManager.putServerPropertyTypeHash(typeHash);
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
     		e.printStackTrace();
			Object[] vargs =  { "all types" };
            throw new CatalogException ("admin.facade", "subscription.facade.error.getServerPropertyList", vargs, e, bsession);
		} finally {
            try {
            	if (chSession != null) {
            		chSession.closeIfLocal();
            	}
	        } catch (Exception e) {
	            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs =  { "all types" };
	            throw new CatalogException ("admin.facade", "subscription.facade.error.getServerPropertyList", vargs, e, bsession);
	        }
		}
		getLogger().log(Level.INFO, "Exit");
	}	

    public ArrayList<BserverProperty> storeServerPropertyList(ArrayList<BserverProperty> serverPropertyList, Bsession bsession) throws CatalogException {
		boolean relaodAfterSave = false;
    	return this.storeServerPropertyList(serverPropertyList, relaodAfterSave, bsession);
    }

    public ArrayList<BserverProperty> storeServerPropertyList(ArrayList<BserverProperty> serverPropertyList, boolean relaodAfterSave, Bsession bsession) throws CatalogException {
		

        Transaction trx = null;
        CustomHibernateSession chSession = null;
		try {

			chSession = new CustomHibernateSession (factory);
			Session session = chSession.getSession();

	        getLogger().log(Level.INFO, "Enter");
	        Iterator<BserverProperty> serverPropertyIterator = serverPropertyList.iterator();
	        while (serverPropertyIterator.hasNext()) {

	        	
	        	BserverProperty serverProperty = serverPropertyIterator.next();
		        if (serverProperty.getServerPropertyId() == null &&
			        DataAccessHelper.objectExists(serverProperty, "propertyKey", serverProperty.getPropertyKey(), bsession, session) ) {
			        getLogger().severe(new StringBuilder().append(" duplicate: serverProperty.getPropertyKey() = ").append(serverProperty.getPropertyKey()).toString());
			        Object[] vargs = { serverProperty.getPropertyKey() };
			        throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList.duplicate", vargs, bsession);
		        }
		        if (serverProperty.getServerPropertyId() != null) {

		        	BserverProperty duplicate = this.getServerProperty(serverProperty.getPropertyKey(), bsession);
		        	if (duplicate == null || duplicate.getServerPropertyId().intValue() == serverProperty.getServerPropertyId().intValue()) {
		        		// ok not a duplicate
		        	} else {
			        	getLogger().severe(
			        			new StringBuilder().append(" duplicate.PropertyKey=").append(duplicate.getPropertyKey()).append(" duplicate.PropertyType=").append(duplicate.getPropertyType()).append(" serverProperty.PropertyType =").append(serverProperty.getPropertyType()).toString());
			        	Object[] vargs = { serverProperty.getPropertyKey() };
				        throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList.duplicate", vargs, bsession);

		        	}		        	
		        	
			        if (serverProperty.getServerPropertyId() != null && ! DataAccessHelper.objectExists(serverProperty, "serverPropertyId", serverProperty.getServerPropertyId(), bsession, session) ) {
			        	// clear the identifier if no stored property has it
			        	serverProperty.setServerPropertyId(null);
			        }
		        }

		        
		        trx = session.beginTransaction();
 	            session.saveOrUpdate(serverProperty);
	            DataAccessHelper.commitHibernateTrx(trx);
	        }    
	        this.loadServerProperties(bsession, relaodAfterSave);
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
            try {
            	DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
            	getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = { };
				throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList", vargs, e, bsession);
			}
		} finally {
            try {
            	if (chSession != null) {
            		chSession.closeIfLocal();
            	}
	        } catch (Exception e) {
	            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {  };
	            throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList", vargs, e, bsession);
	        }
		}
		getLogger().log(Level.INFO, "Exit");
		return serverPropertyList;
	}

	public ArrayList<BserverProperty> storeServerPropertyList(ArrayList<BserverProperty> serverPropertyList, ArrayList<BserverProperty> removedPropertyList, Bsession bsession) throws CatalogException {
        serverPropertyList = this.storeServerPropertyList(serverPropertyList, bsession); // store them first
        if (removedPropertyList == null || removedPropertyList.size() <= 0) {
        	return serverPropertyList; // no delete list thus we are complete
        }
        // delete the removed properties
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
	        chSession = new CustomHibernateSession (factory);
            Session session = chSession.getSession();
            // delete entities
        	trx = session.beginTransaction();
            Iterator<BserverProperty> serverPropertyIterator = removedPropertyList.iterator();
            while (serverPropertyIterator.hasNext()) {
                BserverProperty serverProperty = serverPropertyIterator.next();
                session.delete(serverProperty);
                DataAccessHelper.commitHibernateTrx(trx);
            }
            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
            try {
            	DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
            	getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = {  };
				throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList", vargs, e, bsession);
			}
        } finally {
            try {
            	if (chSession != null) {
            		chSession.closeIfLocal();
            	}
	        } catch (Exception e) {
	            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = {  };
	            throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerPropertyList", vargs, e, bsession);
	        }            
        }
        getLogger().log(Level.INFO, "Exit");
        return serverPropertyList;
    }

    /**
     * Stores the property without returning it and without updating the cache.
     * @param serverProperty
     * @param bsession
     * @throws CatalogException
     */
    public void storeServerProperty(BserverProperty serverProperty, Bsession bsession) throws CatalogException {
    	this.storeServerProperty(serverProperty, bsession, false);
    }

    public BserverProperty storeServerProperty(BserverProperty serverProperty, Bsession bsession, boolean updateCache) throws CatalogException {
	

        Transaction trx = null;
        CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession (factory);
			Session session = chSession.getSession();
	        getLogger().log(Level.INFO, new StringBuilder().append("Enter serverProperty: ").append(serverProperty.getPropertyKey()).toString());
	        trx = session.beginTransaction();
	        if (serverProperty.getServerPropertyId() == null && 
		        DataAccessHelper.objectExists(serverProperty, "propertyKey", serverProperty.getPropertyKey(), bsession, session) ) {
	        	Object[] vargs =  { serverProperty.getName() };
	            throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerProperty.duplicate", vargs, bsession);
	        }
	        if (serverProperty.getServerPropertyId() != null) {
	        	
	        	BserverProperty duplicate = this.getServerProperty(serverProperty.getPropertyKey(), bsession);
	        	if (duplicate == null || duplicate.getServerPropertyId().intValue() == serverProperty.getServerPropertyId().intValue()) {
	        		// ok not a duplicate
	        	} else {
		        	Object[] vargs = { serverProperty.getPropertyKey() };
			        throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerProperty.duplicate", vargs, bsession);

	        	}		        	
		        if (serverProperty.getServerPropertyId() != null && ! DataAccessHelper.objectExists(serverProperty, "serverPropertyId", serverProperty.getServerPropertyId(), bsession, session) ) {
		        	// clear the identifier if no stored property has it
		        	serverProperty.setServerPropertyId(null);
		        }
	        }
	        
	        session.saveOrUpdate(serverProperty);
            DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
            try {
            	DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
            	getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());
            }
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = { serverProperty.getPropertyKey() };
				throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerProperty", vargs, e, bsession);
			}
		} finally {
            try {
            	if (chSession != null) {
            		chSession.closeIfLocal();
            	}
	        } catch (Exception e) {
	            getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { serverProperty.getPropertyKey() };
	            throw new CatalogException ("admin.facade", "subscription.facade.error.storeServerProperty", vargs, e, bsession);
	        }            
		}
		if (updateCache) {
			this.updateServerPropertyCache(serverProperty);
		}
		getLogger().log(Level.INFO, "Exit");
		return serverProperty;
	}

	public String getUserLogin(Long userId, java.sql.Connection conn) throws Exception {
		String login = "NOT AVAILABLE";
		String cachedLogin = DataCacheManager.getUserLogin(userId);
		if (cachedLogin == null) {
			java.sql.PreparedStatement st = conn.prepareStatement("select login from B_USER where user_Id = ?");
			st.setLong(1, userId.longValue());
			java.sql.ResultSet rs = st.executeQuery();
			while (rs.next()) {
				login = rs.getString(1);
				
			}
			if (rs != null) {
				rs.close();
			}
			st.close();
			
			DataCacheManager.putUserLogin(userId, login);
			
			return login;			
		} else {
			return cachedLogin;
		}
	}

	public long getUserSecurityContextValue(Long userId, java.sql.Connection conn) throws Exception {
		long scv = 0;
		Long cachedScv = DataCacheManager.getUserSecurityContextValue(userId);
		if (cachedScv == null) {
			java.sql.PreparedStatement st = conn.prepareStatement("select security_context_value from B_USER where user_Id = ?");
			st.setLong(1, userId.longValue());
			java.sql.ResultSet rs = st.executeQuery();
			while (rs.next()) {
				scv = rs.getLong(1);
				
			}
			if (rs != null) {
				rs.close();
			}
			st.close();
			
			DataCacheManager.putUserSecurityContextValue(userId, scv);
			
			return scv;			
		} else {
			return cachedScv;
		}		
	}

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
						Buser userObj = dsnMap.get(userid);
						if(userObj!=null) {
							//retrieve the createdBy and lastUpdateBy logins
							if(userObj.getCreatedByLogin()==null && userObj.getCreatedBy()!=null){
								userObj.setCreatedByLogin(getInstance().getUserLogin(userObj.getCreatedBy(), conn));
							}
							if(userObj.getLastUpdateByLogin()==null && userObj.getLastUpdateBy()!=null){
								userObj.setLastUpdateByLogin(getInstance().getUserLogin(userObj.getLastUpdateBy(), conn));
							}
						
							userList.add(dsnMap.get(userid));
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
							Bgroup groupObj = groupMap.get(groupid);
							if(groupObj!=null) {
								//retrieve the createdBy and lastUpdateBy logins
								if(groupObj.getCreatedByLogin()==null && groupObj.getCreatedBy()!=null){
									groupObj.setCreatedByLogin(getInstance().getUserLogin(groupObj.getCreatedBy(), conn));
								}
								if(groupObj.getLastUpdateByLogin()==null && groupObj.getLastUpdateBy()!=null){
									groupObj.setLastUpdateByLogin(getInstance().getUserLogin(groupObj.getLastUpdateBy(), conn));
								}
								groupList.add(groupMap.get(groupid));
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

	/**
	 * Returns the groups that both contain the session user and have a home config, in sequence
	 * order, for any UI version. Throws when the session or its user is null. Returns an empty
	 * list when there are no matches.
	 */
	public ArrayList<Bgroup> getHomeConfigGroupsAll(Bsession bsession)
			throws Exception {

		// check parms
		ArrayList<Bgroup> groupList = new ArrayList<Bgroup>();
		Buser user = null;

		if (bsession != null) {
			user = bsession.getBuser();
			if (user == null) {
				getLogger().log(Level.SEVERE, "EXCEPTION: no session user");
				Object vargs[] = {};
				throw new CatalogException("admin.facade",
						"admin.facade.error.getHomeConfigGroups", vargs, bsession);
			}

			PreparedStatement st = null;
			ResultSet rs = null;
			CustomDbConnection customConnection = null;
			try {
				getLogger().log(Level.FINE, "Enter");
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
			
				getLogger().log(Level.INFO, "Enter");

				String query = "SELECT h.GROUP_ID, g.NAME FROM B_HOME_CONFIG AS h INNER JOIN B_GROUP_USER AS gu ON h.GROUP_ID = gu.GROUP_ID "
						+ " INNER JOIN B_GROUP as g ON gu.GROUP_ID=g.GROUP_ID WHERE (gu.USER_ID = ?) ";
				// order guaranteed for first use

				query += "ORDER BY COALESCE(gu.SEQUENCE_NUM, 99999)";

				getLogger().log(Level.INFO, "query=" + query);

				int parameterIndex = 1;
				st = conn.prepareStatement(query);
				// A user with a null id fails here, and the failure is wrapped by the catch block
				// below.
				st.setLong(parameterIndex++, user.getUserId().longValue());

				rs = st.executeQuery();
				if (rs != null) {
					while (rs.next()) {

						long longVal = rs.getLong(1);
						// getLong returns 0 for SQL NULL, so wasNull keeps such rows from
						// appearing as group id 0.
						if (!rs.wasNull()) {
							Bgroup g = new Bgroup();
							g.setGroupId(new Long(longVal));
							g.setName(rs.getString(2));
							groupList.add(g);
						}
					}
					rs.close();
				}

				st.close();
				// Ends the transaction opened by the read before the connection is released in the
				// finally block.
				conn.commit();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						"EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("admin.facade",
						"admin.facade.error.getHomeConfigGroups", vargs, e, bsession);
			} finally {
				if (null != rs) {
					try {
						rs.close();
					} catch (Exception ex) {
					}
				}
				if (null != st) {
					try {
						st.close();
					} catch (Exception ex) {
					}
				}
				try {
					if (null != customConnection)
						customConnection.closeIfLocal();
				} catch (Exception ex) {
				}
			}

		} else {
			getLogger().log(Level.SEVERE, "EXCEPTION: no session");
			Object vargs[] = {};
			throw new CatalogException("admin.facade",
					"admin.facade.error.getHomeConfigGroups", vargs, bsession);
		}

		getLogger().log(Level.INFO, "Exit");
		return groupList;
	}

	/**
	 * Same as getHomeConfigGroupsAll, but only groups whose home config matches the given UI
	 * version; null means unversioned.
	 */
	public ArrayList<Bgroup> getHomeConfigGroups(Bsession bsession,
			String uiVersion) throws Exception {

		// check parms
		ArrayList<Bgroup> groupList = new ArrayList<Bgroup>();
		Buser user = null;

		if (bsession != null) {
			user = bsession.getBuser();
			if (user == null) {
				getLogger().log(Level.SEVERE, "EXCEPTION: no session user");
				Object vargs[] = {};
				throw new CatalogException("admin.facade",
						"admin.facade.error.getHomeConfigGroups", vargs, bsession);
			}

			PreparedStatement st = null;
			ResultSet rs = null;
			CustomDbConnection customConnection = null;
			try {
				getLogger().log(Level.FINE, "Enter");
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				getLogger().log(Level.INFO, "Enter");

				String query = "SELECT h.GROUP_ID, g.NAME FROM B_HOME_CONFIG AS h INNER JOIN B_GROUP_USER AS gu ON h.GROUP_ID = gu.GROUP_ID "
						+ " INNER JOIN B_GROUP as g ON gu.GROUP_ID=g.GROUP_ID WHERE (gu.USER_ID = ?) ";
				// get uiVersion rows if necessary
				if (uiVersion == null) {
					query += " AND (h.UI_VERSION IS NULL) ";
				} else {
					query += " AND (h.UI_VERSION = ?) ";
				}
				// order guaranteed for first use

				query += "ORDER BY COALESCE(gu.SEQUENCE_NUM, 99999)";

				getLogger().log(Level.INFO, "query=" + query);

				int parameterIndex = 1;
				st = conn.prepareStatement(query);
				st.setLong(parameterIndex++, user.getUserId().longValue());
				// Bind order follows placeholder order: the user id is always index 1, and
				// uiVersion is index 2.
				if (uiVersion != null)
					st.setString(parameterIndex++, uiVersion);

				rs = st.executeQuery();
				if (rs != null) {
					while (rs.next()) {

						long longVal = rs.getLong(1);
						if (!rs.wasNull()) {
							Bgroup g = new Bgroup();
							g.setGroupId(new Long(longVal));
							g.setName(rs.getString(2));
							groupList.add(g);
						}
					}
					rs.close();
				}

				st.close();
				conn.commit();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						"EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("admin.facade",
						"admin.facade.error.getHomeConfigGroups", vargs, e, bsession);
			} finally {
				if (null != rs) {
					try {
						rs.close();
					} catch (Exception ex) {
					}
				}
				if (null != st) {
					try {
						st.close();
					} catch (Exception ex) {
					}
				}
				try {
					if (null != customConnection)
						customConnection.closeIfLocal();
				} catch (Exception ex) {
				}
			}

		} else {
			getLogger().log(Level.SEVERE, "EXCEPTION: no session");
			Object vargs[] = {};
			throw new CatalogException("admin.facade",
					"admin.facade.error.getHomeConfigGroups", vargs, bsession);
		}

		getLogger().log(Level.INFO, "Exit");
		return groupList;
	}

	/**
	 * Returns every home configuration for a group or user, each with its widget tree filled in.
	 * Returns null when both user and group are null. A non-null group takes precedence and the
	 * user is then ignored.
	 */
	public List<BhomeConfig> getAllHomeConfig(Buser user, Bgroup group,
			Bsession bsession) throws CatalogException  {
		
		if (user == null && group == null) {
			// With neither a user nor a group there is nothing to search on, so no session is
			// opened.
			return null;
		}
		
		List<BhomeConfig> homeConfigList = null;

		Long userId = null;
		Long groupId = null;

		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			if (user != null) {
				userId = user.getUserId();
			}
			
			if(group != null) {
				groupId = group.getGroupId();
			}

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = null;
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
							
			if (groupId != null) {
				searchCriteria = new ArrayList<SearchCriteria>();
				mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
				searchCriteria.add(mySearchCriteria);
				
				sortCriteria = new ArrayList<SortCriteria>();
				
				homeConfigList = DataAccessHelper.executeQuery(bsession,
						session, new BhomeConfig(), searchCriteria, sortCriteria);
				
				if (homeConfigList != null) {
					getLogger().fine("find a homeConfig for the given group");
				}
			}
			else {
				searchCriteria = new ArrayList<SearchCriteria>();
				
				// First check for a user specific one
				mySearchCriteria = new SearchCriteria("buser.userId",
						"=", userId);
				searchCriteria.add(mySearchCriteria);
											
				sortCriteria = new ArrayList<SortCriteria>();
				
				homeConfigList = DataAccessHelper.executeQuery(bsession,
						session, new BhomeConfig(), searchCriteria, sortCriteria);
				
				// Only a null result starts the group fallback. An empty list is returned as it
				// is.
				if(homeConfigList == null) {
					// there is no specific configuration for the user.
					// check for a group configuration

						
					ArrayList<Bgroup> groupUserList = getHomeConfigGroupsAll(bsession);

					if (groupUserList != null && groupUserList.size() > 0) {
						Bgroup groupObj = groupUserList.get(0);
						groupId = groupObj.getGroupId();
					}				
	
					// Group 1 is the default only for system users. Other users with no user or
					// group config get null.
					if (groupId == null && user != null) {
						if (DataAccessHelper.isSystemUser(user, bsession))
							// default system group if is a system user
							groupId = new Long(1);
					}
	
					if (groupId != null) {

						searchCriteria = new ArrayList<SearchCriteria>();
						mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
						searchCriteria.add(mySearchCriteria);
						
						sortCriteria = new ArrayList<SortCriteria>();
												
						homeConfigList = DataAccessHelper.executeQuery(bsession,
								session, new BhomeConfig(), searchCriteria, sortCriteria);						
					}		
					
				}
			}


			// Fill up the widget tree if possible
			if (homeConfigList != null) {

				for (BhomeConfig homeConfig : homeConfigList) {

					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("bhomeConfig.homeConfigId",
							"=", homeConfig.getHomeConfigId());
					searchCriteria.add(mySearchCriteria);
					
					sortCriteria = new ArrayList<SortCriteria>();
					
					List<BhomeWidget> homeWidgetList = DataAccessHelper.executeQuery(bsession,
							session, new BhomeWidget(), searchCriteria, sortCriteria);					
				
				
					if (homeWidgetList != null && homeWidgetList.size() > 0) {
	
						searchCriteria = new ArrayList<SearchCriteria>();
						mySearchCriteria = new SearchCriteria("bhomeWidget.bhomeConfig.homeConfigId",
								"=", homeConfig.getHomeConfigId());
						searchCriteria.add(mySearchCriteria);
						
						sortCriteria = new ArrayList<SortCriteria>();
						
						List<BhomeWidgetProperty> homeWidgetPropsList = DataAccessHelper.executeQuery(
								bsession, session, new BhomeWidgetProperty(),
								searchCriteria, sortCriteria);
	
						// Properties for all widgets of the config are loaded in one query and
						// grouped here by widget id. This avoids one property query per widget.
						HashMap<Long, ArrayList<BhomeWidgetProperty>> widgetIdTopropListMap = new HashMap<Long, ArrayList<BhomeWidgetProperty>>();
						ArrayList<BhomeWidgetProperty> widgetPropList = null;
	
						if (homeWidgetPropsList != null
								&& homeWidgetPropsList.size() > 0) {
	
							Iterator<BhomeWidgetProperty> propIiterator = homeWidgetPropsList.iterator();
							BhomeWidgetProperty propObj = null;
							Long widgetId = null;
							while (propIiterator.hasNext()) {
								propObj = propIiterator.next();
								widgetId = propObj.getBhomeWidget()
										.getHomeWidgetId();
	
								widgetPropList = widgetIdTopropListMap
										.get(widgetId);
								if (widgetPropList == null) {
	
									widgetPropList = new ArrayList<BhomeWidgetProperty>();
									widgetIdTopropListMap.put(widgetId,
											widgetPropList);
								}
								widgetPropList.add(propObj);
							}
						}
						BhomeWidget widget = null;
						HashSet<BhomeWidgetProperty> propSet = null;
						for (int i = 0; i < homeWidgetList.size(); i++) {
							widget = homeWidgetList.get(i);
							widgetPropList = widgetIdTopropListMap.get(widget
									.getHomeWidgetId());
							// Every widget gets a non-null property set, empty when it has no
							// properties. Consumers can iterate without a null check.
							if (widgetPropList != null
									&& widgetPropList.size() > 0) {
								propSet = new HashSet<BhomeWidgetProperty>();
								propSet.addAll(widgetPropList);
								widget.setBhomeWidgetProperties(propSet);
							} else
								widget.setBhomeWidgetProperties(new HashSet<BhomeWidgetProperty>());
						}
						// Copying into a HashSet drops the query order, and entries equal under
						// equals/hashCode collapse into one.
						HashSet<BhomeWidget> homeWidgetSet = new HashSet<BhomeWidget>();
						homeWidgetSet.addAll(homeWidgetList);
						homeConfig.setBhomeWidgets(homeWidgetSet);
					} else
						homeConfig.setBhomeWidgets(new HashSet<BhomeWidget>());
				}
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage());
			Object vargs[] = { userId };
			throw new CatalogException("admin.facade",
					"admin.facade.error.getGroup", vargs, e, bsession);
		} finally {
			// A close failure is reported as a CatalogException. Thrown here, it replaces any
			// exception already leaving the try block, and it fails an otherwise successful call.
			try {
				if (null != chSession)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						"EXCEPTION: " + e.getMessage());
				Object vargs[] = { userId };
				throw new CatalogException("admin.facade",
						"admin.facade.error.getGroup", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return homeConfigList;
	}

	/**
	 * Returns one home configuration for the given UI version, with its widget tree filled in.
	 * Resolution order: the group's config if a group is given; otherwise the user's own config,
	 * then the session user's first ordered home-config group, then group 1 for a system user.
	 * When several rows match at a step, the first returned is used.
	 */
	public BhomeConfig getHomeConfig(Buser user, Bgroup group, Bsession bsession,
			String uiVersion) throws CatalogException  {
		
		if (user == null && group == null) {
			return null;
		}
		
		BhomeConfig homeConfig = null;

		Long userId = null;
		Long groupId = null;

		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			if (user != null) {
				userId = user.getUserId();
			}
			
			if(group != null) {
				groupId = group.getGroupId();
			}

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = null;
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<BhomeConfig> homeConfigList = null;
							
			if (groupId != null) {
				searchCriteria = new ArrayList<SearchCriteria>();
				mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
				searchCriteria.add(mySearchCriteria);
				// Add uiVersion criterion if necessary
					
				if (uiVersion == null) {
					mySearchCriteria = new SearchCriteria("uiVersion",
							" IS NULL OR EMPTY", uiVersion);
					searchCriteria.add(mySearchCriteria);
				} else {
					mySearchCriteria = new SearchCriteria("uiVersion",
							"=", uiVersion);
					searchCriteria.add(mySearchCriteria);	
				}
				
				sortCriteria = new ArrayList<SortCriteria>();
				
				homeConfigList = DataAccessHelper.executeQuery(bsession,
						session, new BhomeConfig(), searchCriteria, sortCriteria);
				
				// Only the first matching row is used when several configs share a group and
				// version.
				if (homeConfigList.size() >= 1) {
					// skip if record is not available
					homeConfig = homeConfigList.get(0);
				}
				
				if (homeConfig != null) {
					getLogger().fine("find a homeConfig for the given group");
				}
			}
			else {
				searchCriteria = new ArrayList<SearchCriteria>();
				
				// First check for a user specific one
				mySearchCriteria = new SearchCriteria("buser.userId",
						"=", userId);
				searchCriteria.add(mySearchCriteria);
				// Add uiVersion criterion if necessary
				if (uiVersion == null) {
					mySearchCriteria = new SearchCriteria("uiVersion",
							" IS NULL OR EMPTY", uiVersion);
					searchCriteria.add(mySearchCriteria);
				} else {
					mySearchCriteria = new SearchCriteria("uiVersion",
							"=", uiVersion);
					searchCriteria.add(mySearchCriteria);	
				}
				
				sortCriteria = new ArrayList<SortCriteria>();
				
				homeConfigList = DataAccessHelper.executeQuery(bsession,
						session, new BhomeConfig(), searchCriteria, sortCriteria);
				
				if (homeConfigList.size() >= 1) {
					// skip if record is not available
					homeConfig = homeConfigList.get(0);
					if (homeConfig != null) {
						getLogger().fine(
								"find a homeConfig for the userId "
										+ userId);
					}
				}
	
				if (homeConfig == null) {
	
					// there is no specific configuration for the user.
					// check for a group configuration
	
					ArrayList<Bgroup> groupUserList = getHomeConfigGroups(bsession, uiVersion);
	
					if (groupUserList != null && groupUserList.size() > 0) {
						Bgroup groupObj = groupUserList.get(0);
						groupId = groupObj.getGroupId();
					}				
	
					if (groupId == null && user != null) {
						if (DataAccessHelper.isSystemUser(user, bsession))
							// default system group if is a system user
							groupId = new Long(1);
					}
	
					if (groupId != null) {
						searchCriteria = new ArrayList<SearchCriteria>();
						mySearchCriteria = new SearchCriteria("bgroup.groupId", "=", groupId);
						searchCriteria.add(mySearchCriteria);
						// Add uiVersion criterion if necessary
						if (uiVersion == null) {
							mySearchCriteria = new SearchCriteria("uiVersion",
									" IS NULL OR EMPTY", uiVersion);
							searchCriteria.add(mySearchCriteria);
						} else {
							mySearchCriteria = new SearchCriteria("uiVersion",
									"=", uiVersion);
							searchCriteria.add(mySearchCriteria);	
						}
						
						sortCriteria = new ArrayList<SortCriteria>();
						
						homeConfigList = DataAccessHelper.executeQuery(bsession,
								session, new BhomeConfig(), searchCriteria, sortCriteria);
						
						if (homeConfigList.size() >= 1) {
							// skip if record is not available
							homeConfig = homeConfigList.get(0);
						}
						
						if (homeConfig != null) {
							getLogger().fine(
									"find a homeConfig for the group "
											+ groupId);
						}
					}
				}
			}


			// Fill up the widget tree if possible
			if (homeConfig != null) {

				searchCriteria = new ArrayList<SearchCriteria>();
				mySearchCriteria = new SearchCriteria("bhomeConfig.homeConfigId",
						"=", homeConfig.getHomeConfigId());
				searchCriteria.add(mySearchCriteria);
				
				sortCriteria = new ArrayList<SortCriteria>();
				
				List<BhomeWidget> homeWidgetList = DataAccessHelper.executeQuery(bsession,
						session, new BhomeWidget(), searchCriteria, sortCriteria);
			
			
				if (homeWidgetList != null && homeWidgetList.size() > 0) {

					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("bhomeWidget.bhomeConfig.homeConfigId",
							"=", homeConfig.getHomeConfigId());
					searchCriteria.add(mySearchCriteria);
					
					sortCriteria = new ArrayList<SortCriteria>();
					
					List<BhomeWidgetProperty> homeWidgetPropsList = DataAccessHelper.executeQuery(
							bsession, session, new BhomeWidgetProperty(),
							searchCriteria, sortCriteria);

					HashMap<Long, ArrayList<BhomeWidgetProperty>> widgetIdTopropListMap = new HashMap<Long, ArrayList<BhomeWidgetProperty>>();
					ArrayList<BhomeWidgetProperty> widgetPropList = null;

					if (homeWidgetPropsList != null
							&& homeWidgetPropsList.size() > 0) {

						Iterator<BhomeWidgetProperty> propIiterator = homeWidgetPropsList.iterator();
						BhomeWidgetProperty propObj = null;
						Long widgetId = null;
						while (propIiterator.hasNext()) {
							propObj = propIiterator.next();
							widgetId = propObj.getBhomeWidget()
									.getHomeWidgetId();

							widgetPropList = widgetIdTopropListMap
									.get(widgetId);
							if (widgetPropList == null) {

								widgetPropList = new ArrayList<BhomeWidgetProperty>();
								widgetIdTopropListMap.put(widgetId,
										widgetPropList);
							}
							widgetPropList.add(propObj);
						}
					}
					BhomeWidget widget = null;
					HashSet<BhomeWidgetProperty> propSet = null;
					for (int i = 0; i < homeWidgetList.size(); i++) {
						widget = homeWidgetList.get(i);
						widgetPropList = widgetIdTopropListMap.get(widget
								.getHomeWidgetId());
						if (widgetPropList != null
								&& widgetPropList.size() > 0) {
							propSet = new HashSet<BhomeWidgetProperty>();
							propSet.addAll(widgetPropList);
							widget.setBhomeWidgetProperties(propSet);
						} else
							widget.setBhomeWidgetProperties(new HashSet<BhomeWidgetProperty>());
					}
					HashSet<BhomeWidget> homeWidgetSet = new HashSet<BhomeWidget>();
					homeWidgetSet.addAll(homeWidgetList);
					homeConfig.setBhomeWidgets(homeWidgetSet);
				} else
					homeConfig.setBhomeWidgets(new HashSet<BhomeWidget>());
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object vargs[] = { userId };
			throw new CatalogException("admin.facade",
					"admin.facade.error.getGroup", vargs, e, bsession);
		} finally {
			try {
				if (null != chSession)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						"EXCEPTION: " + e.getMessage());
				Object vargs[] = { userId };
				throw new CatalogException("admin.facade",
						"admin.facade.error.getGroup", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return homeConfig;
	}

	/**
	 * Returns every home configuration unfiltered. Unlike the other getters, the widget trees are
	 * not loaded here.
	 */
	public List<BhomeConfig> getHomeConfigList(Bsession bsession)
			throws CatalogException  {
		
		List<BhomeConfig> hcList = null;

		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();

			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			
			hcList = DataAccessHelper.executeQuery(bsession,
					session, new BhomeConfig(), searchCriteria, sortCriteria);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,
					"EXCEPTION: " + e.getMessage());
			Object vargs[] = { "" };
			throw new CatalogException("admin.facade",
					"admin.facade.error.getGroup", vargs, e, bsession);
		} finally {
			try {
				if (null != chSession)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,
						"EXCEPTION: " + e.getMessage());
				Object vargs[] = { "" };
				throw new CatalogException("admin.facade",
						"admin.facade.error.getGroup", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return hcList;
	}

    public BhomeConfig getHomeConfig(Long homeConfigId,
                                    Bsession bsession) throws CatalogException {

        // A null id returns null straight away, before any session is opened.
        if (homeConfigId == null) {
            return null;
        }

        BhomeConfig homeConfig = null;
        Long userId = null;

        CustomHibernateSession chSession = null;

        getLogger().log(java.util.logging.Level.FINE, "Enter");

        try {

            // Create a new session local to the method
            //
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = null;
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            searchCriteria = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("homeConfigId", "=", homeConfigId);
            searchCriteria.add(mySearchCriteria);

            // No sorting is applied to the query results.
            sortCriteria = new ArrayList<SortCriteria>();

            List<BhomeConfig> homeConfigList = DataAccessHelper.executeQuery(bsession, session, new BhomeConfig(),
                                                                            searchCriteria, sortCriteria);
            // Only an exact single match is accepted. Zero rows or several rows leave homeConfig
            // null, so no widgets are loaded and null is returned.
            if (homeConfigList.size() == 1) {
                homeConfig = homeConfigList.get(0);
            }

            if (homeConfig != null) {
                getLogger().fine("find a homeConfig for the given id");
            }

            if (homeConfig != null) {

                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("bhomeConfig" + "." + "homeConfigId", "=", homeConfig.getHomeConfigId());
                searchCriteria.add(mySearchCriteria);

                // No sorting is applied to the query results.
                sortCriteria = new ArrayList<SortCriteria>();

                List<BhomeWidget> homeWidgetList = DataAccessHelper.executeQuery(bsession, session, new BhomeWidget(),
                                                                                searchCriteria, sortCriteria);


                if (homeWidgetList != null && homeWidgetList.size() > 0) {

                    // All properties of all widgets of this config come back in one query and are
                    // grouped by widget id below. Example: properties for widgets 5, 5 and 9 give
                    // the map 5 → two entries, 9 → one entry.
                    searchCriteria = new ArrayList<SearchCriteria>();
                    mySearchCriteria = new SearchCriteria("bhomeWidget" + "." + "bhomeConfig" + "." + "homeConfigId", "=", homeConfig.getHomeConfigId());
                    searchCriteria.add(mySearchCriteria);

                    sortCriteria = new ArrayList<SortCriteria>();

                    List<BhomeWidgetProperty> homeWidgetPropsList = DataAccessHelper.executeQuery(bsession, session, new BhomeWidgetProperty(),
                                                                                searchCriteria, sortCriteria);

                    HashMap<Long, ArrayList<BhomeWidgetProperty>> widgetIdTopropListMap = new HashMap<Long, ArrayList<BhomeWidgetProperty>>();

                    ArrayList<BhomeWidgetProperty> widgetPropList = null;
                    if (homeWidgetPropsList != null && homeWidgetPropsList.size() > 0) {
                        Iterator<BhomeWidgetProperty> propIiterator = homeWidgetPropsList.iterator();
                        BhomeWidgetProperty propObj = null;
                        Long widgetId = null;

                        while (propIiterator.hasNext()) {
                            propObj = propIiterator.next();
                            // Every property here was found through its widget's config, so
                            // getBhomeWidget() is set for each one.
                            widgetId = propObj.getBhomeWidget().getHomeWidgetId();
                            widgetPropList = widgetIdTopropListMap.get(widgetId);

                            if (widgetPropList == null) {
                                widgetPropList = new ArrayList<BhomeWidgetProperty>();
                                widgetIdTopropListMap.put(widgetId, widgetPropList);
                            }

                            widgetPropList.add(propObj);
                        }

                    }

                    BhomeWidget widget = null;
                    HashSet<BhomeWidgetProperty> propSet = null;

                    for (int i = 0; i < homeWidgetList.size(); i++) {
                        widget = homeWidgetList.get(i);

                        widgetPropList = widgetIdTopropListMap.get(widget.getHomeWidgetId());

                        // Every widget ends up with a non-null property set. Widgets without
                        // properties get an empty set.
                        if (widgetPropList != null && widgetPropList.size() > 0) {
                            propSet = new HashSet<BhomeWidgetProperty>();
                            propSet.addAll(widgetPropList);
                            widget.setBhomeWidgetProperties(propSet);
                        } else {
                            widget.setBhomeWidgetProperties(new HashSet<BhomeWidgetProperty>());
                        }
                    }

                    HashSet<BhomeWidget> homeWidgetSet = new HashSet<BhomeWidget>();

                    homeWidgetSet.addAll(homeWidgetList);
                    homeConfig.setBhomeWidgets(homeWidgetSet);
                } else {
                    // A config without widgets gets an empty set rather than null, so the returned
                    // config's widget set is never null.
                    homeConfig.setBhomeWidgets(new HashSet<BhomeWidget>());
                }
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.SEVERE,"EXCEPTION: " + e.getMessage());
            Object [] vargs = {userId};
            throw (new CatalogException("admin.facade", "admin.facade.error.getGroup", vargs, e, bsession));
        } finally {
            // A failure while closing throws from finally and replaces any exception already
            // leaving the try block.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.SEVERE,"EXCEPTION: " + e.getMessage());
                Object [] vargs = {userId};
                throw (new CatalogException("admin.facade", "admin.facade.error.getGroup", vargs, e, bsession));
            }
        }

        getLogger().log(java.util.logging.Level.INFO, "Exit");

        return homeConfig;
    }

    /**
     * This method will delete the home config data for a group/user
     */
    public boolean deleteHomeConfig(Buser user, Bgroup group,
                                    Bsession bsession) throws CatalogException {
        // The method either returns true or throws. The catch sets false but always rethrows, so
        // false never reaches the caller.
        boolean retFlag = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        getLogger().log(java.util.logging.Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session session = chSession.getSession();

            // Start a hibernate transaction.
            trx = session.beginTransaction();

            // Group and user are independent. When both are given, both blocks run in the same
            // transaction. When neither is, nothing is deleted, the empty transaction is still
            // committed and true is returned.
            Long userId = null;
            if (user != null && user.getUserId() != null) {
                userId = user.getUserId();
            }

            Long groupId = null;
            if (group != null && group.getGroupId() != null) {
                groupId = group.getGroupId();
            }

            //first property
            if (groupId != null) {
                // Children go first: properties point at widgets and widgets point at configs, so
                // each level is removed before the rows it refers to. With no version filter,
                // every config of the group is removed, whatever its uiVersion.
                DataAccessHelper.sessionDelete(session, "from BhomeWidgetProperty hwp where hwp.homeWidgetPropertyId in " +
                                               "(select hwp2.homeWidgetPropertyId from BhomeWidgetProperty hwp2 where hwp2.bhomeWidget.bhomeConfig.bgroup.groupId = " + groupId + ")");


                //then  widget
                DataAccessHelper.sessionDelete(session, "from BhomeWidget hw where hw.homeWidgetId in " +
                                               "(select hw2.homeWidgetId from BhomeWidget hw2 where hw2.bhomeConfig.bgroup.groupId = " + groupId + ")");
                //finally home config
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.bgroup.groupId", "id", groupId);
            }


            if (userId != null) {

                //first property for user
                DataAccessHelper.sessionDelete(session, "from BhomeWidgetProperty hwp where hwp.homeWidgetPropertyId in " +
                                               "(select hwp2.homeWidgetPropertyId from BhomeWidgetProperty hwp2 where hwp2.bhomeWidget.bhomeConfig.buser.userId = " + userId + ")");

                //then  widget for user
                DataAccessHelper.sessionDelete(session, "from BhomeWidget hw where hw.homeWidgetId in " +
                                               "(select hw2.homeWidgetId from BhomeWidget hw2 where hw2.bhomeConfig.buser.userId = " + userId + ")");

                //finally home config for user
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.buser.userId", "id", userId);

            }

            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            retFlag = false;
            getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());

            // Get the current HibernateSession and rollback our transaction on it (if needed)
            try {
                // A failure during rollback is only logged, so the original exception is the one
                // rethrown.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            // A CatalogException passes through unchanged. Any other exception is wrapped with the
            // storeHomeConfig message key.
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig",
                                            vargs, e, bsession));
            }
        } finally {

            try {
                // Close the hibernate session if we started it.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig", vargs, e, bsession
                       ));
            }
        }

        getLogger().log(java.util.logging.Level.INFO, "Exit");

        return retFlag;
    }

    /**
     * This method will delete the home config data for a group/user based on ui version
     */
    public boolean deleteHomeConfig(Buser user, Bgroup group,
                                    Bsession bsession,
                                    String uiVersion) throws CatalogException {
        boolean retFlag = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        getLogger().log(java.util.logging.Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session session = chSession.getSession();

            trx = session.beginTransaction();

            Long userId = null;
            if (user != null && user.getUserId() != null) {
                userId = user.getUserId();
            }

            Long groupId = null;
            if (group != null && group.getGroupId() != null) {
                groupId = group.getGroupId();
            }

            // Quotes are doubled so the version stays inside the HQL string literal
            String uiVersionSQL = "='" + String.valueOf(uiVersion).replace("'", "''") + "'";
            
            // A null version is handled the same way. Example: a version a'b becomes ='a''b', and
            // null becomes is null.
            if (uiVersion == null) {
                uiVersionSQL = " is null ";
            }
            //first property
            if (groupId != null) {
                // Same child-first order as the overload without a version, but only rows whose
                // config has this uiVersion, or a null version when uiVersion is null, are
                // removed.
                DataAccessHelper.sessionDelete(session, "from BhomeWidgetProperty hwp where hwp.homeWidgetPropertyId in " +
                                               "(select hwp2.homeWidgetPropertyId from BhomeWidgetProperty hwp2 where hwp2.bhomeWidget.bhomeConfig.bgroup.groupId = " + groupId + " AND hwp2."+"bhomeWidget"+"."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");


                //then  widget
                DataAccessHelper.sessionDelete(session, "from BhomeWidget hw where hw.homeWidgetId in " +
                                               "(select hw2.homeWidgetId from BhomeWidget hw2 where hw2.bhomeConfig.bgroup.groupId = " + groupId + " AND hw2."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");
                //finally home config
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.bgroup.groupId = " + groupId + " AND hc."+"uiVersion" + uiVersionSQL);
            }


            if (userId != null) {

                //first property for user
                DataAccessHelper.sessionDelete(session, "from BhomeWidgetProperty hwp where hwp.homeWidgetPropertyId in " +
                                               "(select hwp2.homeWidgetPropertyId from BhomeWidgetProperty hwp2 where hwp2.bhomeWidget.bhomeConfig.buser.userId = " + userId + " AND hwp2."+"bhomeWidget"+"."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");

                //then  widget for user
                DataAccessHelper.sessionDelete(session, "from BhomeWidget hw where hw.homeWidgetId in " +
                                               "(select hw2.homeWidgetId from BhomeWidget hw2 where hw2.bhomeConfig.buser.userId = " + userId + " AND hw2."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");

                //finally home config for user
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.buser.userId = " + userId + " AND hc."+"uiVersion" + uiVersionSQL);

            }

            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            retFlag = false;
            getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());

            // Get the current HibernateSession and rollback our transaction on it (if needed)
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig",
                                            vargs, e, bsession));
            }
        } finally {

            try {
                // Close the hibernate session if we started it.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig", vargs, e, bsession
                       ));
            }
        }

        getLogger().log(java.util.logging.Level.INFO, "Exit");

        return retFlag;
    }

    /**
     * This method will store all the things for a bhome config
     * param BhomeConfig homeconfig
     * param ArrayList<BhomeWidget> homeWidgetToPropertyList
     * param bsession
     */
    public BhomeConfig storeHomeConfig(BhomeConfig homeConfig,
                                       ArrayList<BhomeWidget> homeWidgetToPropertyList,
                                       Bsession bsession) throws CatalogException {

        Transaction trx = null;
        CustomHibernateSession chSession = null;

        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        getLogger().log(java.util.logging.Level.FINE, "Enter");

        try {

            // This JDBC connection is separate from the Hibernate session opened next. Only the
            // property delete uses it.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();


            // Create a new Custom session
            //
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session session = chSession.getSession();

            // Start a hibernate transaction.
            trx = session.beginTransaction();

            // homeConfig must not be null, because getBuser would throw and the error would come
            // back wrapped in a CatalogException. Any existing config for the same group or user
            // with the same uiVersion is deleted first, so the new one replaces it.
            Long userId = null;
            if (homeConfig.getBuser() != null && homeConfig.getBuser().getUserId() != null) {
                userId = homeConfig.getBuser().getUserId();
            }

            Long groupId = null;
            if (homeConfig.getBgroup() != null && homeConfig.getBgroup().getGroupId() != null) {
                groupId = homeConfig.getBgroup().getGroupId();
            }

            // Quotes are doubled so the version stays inside the HQL string literal
            String uiVersionSQL = "='" + String.valueOf(homeConfig.getUiVersion()).replace("'", "''") + "'";
            // String.valueOf turns a null version into the text "null", so the comparison is
            // swapped for "is null". A "= 'null'" test would match only that literal word, and "=
            // NULL" never matches in SQL.
            if (homeConfig.getUiVersion() == null) {
                uiVersionSQL = " is null ";
            }
            //first property
            if (groupId != null) {
                
                // The group wins. When the config has a group id, only the group's old config is
                // replaced and the user branch is skipped.
                String sql = null;
                
                // A bound parameter cannot express IS NULL, so a null version gets its own
                // statement with one parameter instead of two.
                if(homeConfig.getUiVersion() == null) {
                    sql = "Delete from B_HOME_WIDGET_PROPERTY where HOME_WIDGET_ID in (select HOME_WIDGET_ID from B_HOME_WIDGET where HOME_CONFIG_ID in (select HOME_CONFIG_ID from B_HOME_CONFIG where UI_VERSION is null AND GROUP_ID = ?))";
                    st = conn.prepareStatement(sql);
                    st.setLong(1, groupId);
                    
                } else {
                    sql = "Delete from B_HOME_WIDGET_PROPERTY where HOME_WIDGET_ID in (select HOME_WIDGET_ID from B_HOME_WIDGET where HOME_CONFIG_ID in (select HOME_CONFIG_ID from B_HOME_CONFIG where UI_VERSION = ? AND GROUP_ID = ?))";
                    st = conn.prepareStatement(sql);
                    st.setString(1, homeConfig.getUiVersion());
                    st.setLong(2, groupId);
                }
            
                st.executeUpdate();
                // The property rows are deleted with a plain JDBC statement on their own
                // connection and committed right here, before the Hibernate deletes of widgets and
                // configs below and before the Hibernate transaction is committed at the end of
                // the method.
                conn.commit();
                //then  widget
                DataAccessHelper.sessionDelete(session, "from BhomeWidget s where s.homeWidgetId in " +
                                               "(select s2.homeWidgetId from BhomeWidget s2 where s2.bhomeConfig.bgroup.groupId = " + groupId + " AND s2."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");
                //finally home config
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.bgroup.groupId = " + groupId + " AND hc."+"uiVersion" + uiVersionSQL);
                // Close failures are ignored. st is closed again in finally, and closing an
                // already closed statement has no effect.
                try {
                
                    if (st != null) {
                        st.close();
                    }
                    
                } catch (Exception e) {
                
                }
            } else if (userId != null) {
            
                // This branch is reached only with no group id and a user id. With neither,
                // nothing is deleted and the config is just inserted.
                String sql = null;
                
                if(homeConfig.getUiVersion() == null) {
                    sql = "Delete from B_HOME_WIDGET_PROPERTY where HOME_WIDGET_ID in (select HOME_WIDGET_ID from B_HOME_WIDGET where HOME_CONFIG_ID in (select HOME_CONFIG_ID from B_HOME_CONFIG where UI_VERSION is null AND USER_ID = ?))";
                    st = conn.prepareStatement(sql);
                    st.setLong(1, userId);
                    
                } else {
                    sql = "Delete from B_HOME_WIDGET_PROPERTY where HOME_WIDGET_ID in (select HOME_WIDGET_ID from B_HOME_WIDGET where HOME_CONFIG_ID in (select HOME_CONFIG_ID from B_HOME_CONFIG where UI_VERSION = ? AND USER_ID = ?))";
                    st = conn.prepareStatement(sql);
                    st.setString(1, homeConfig.getUiVersion());
                    st.setLong(2, userId);
                }
            
                st.executeUpdate();
                conn.commit();

                //then  widget for user
                DataAccessHelper.sessionDelete(session, "from BhomeWidget s where s.homeWidgetId in " +
                                               "(select s2.homeWidgetId from BhomeWidget s2 where s2.bhomeConfig.buser.userId = " + userId + " AND s2."+"bhomeConfig"+"."+"uiVersion" + uiVersionSQL +")");

                //finally home config for user
                DataAccessHelper.sessionDelete(session, "from BhomeConfig hc where hc.buser.userId = " + userId + " AND hc."+"uiVersion" + uiVersionSQL);

            }

            // The widgets are detached and the id is cleared, so saveOrUpdate inserts the config
            // as a new row. The matching old rows were removed above. The widgets are saved one by
            // one below, once the config has its new id.
            homeConfig.setBhomeWidgets(null);
            homeConfig.setHomeConfigId(null);
            session.saveOrUpdate(homeConfig);
        

            // A null or empty list leaves the returned config's widget set null, whereas
            // getHomeConfig always sets a set.
            if (homeWidgetToPropertyList != null && homeWidgetToPropertyList.size() > 0) {


                Iterator<BhomeWidget> iterator = homeWidgetToPropertyList.iterator();
                BhomeWidget homeWidget = null;
                ArrayList<BhomeWidget> homeWidgetList = new ArrayList<BhomeWidget>();
                Set<BhomeWidgetProperty> hwPropSet = null;

                ArrayList<BhomeWidgetProperty> hwPropList = null;
                while (iterator.hasNext()) {
                    homeWidget = iterator.next();

                    // The properties are taken before the widget is detached from them, so they
                    // can be saved after the widget has an id.
                    hwPropSet = homeWidget.getBhomeWidgetProperties();

                    //reset the id of home widget, because it is new object
                    homeWidget.setHomeWidgetId(null);
                    homeWidget.setBhomeConfig(homeConfig);
                    // The widget is saved without its properties. Each property is then saved
                    // explicitly below with this widget as its owner.
                    homeWidget.setBhomeWidgetProperties(null);
                    
                    session.save(homeWidget);

                    homeWidgetList.add(homeWidget);

                    if (hwPropSet != null && hwPropSet.size() > 0) {
                        
                        hwPropList = new ArrayList<BhomeWidgetProperty>();
                        Iterator<BhomeWidgetProperty> propIterator = hwPropSet.iterator();
                        BhomeWidgetProperty prop = null;
                        
                        while (propIterator.hasNext()) {
                            prop = propIterator.next();

                            prop.setBhomeWidget(homeWidget);
                            // Clearing the id makes every property a new row, even when it came
                            // from a loaded config.
                            prop.setHomeWidgetPropertyId(null);
                            session.save(prop);

                            hwPropList.add(prop);
                        }

                        // The widget gets a fresh set holding the saved properties, so the
                        // returned config carries them.
                        HashSet<BhomeWidgetProperty> propSet = new HashSet<BhomeWidgetProperty>();
                        propSet.addAll(hwPropList);
                        homeWidget.setBhomeWidgetProperties(propSet);
                    }


                }

                Set<BhomeWidget> homeWidgetSet = new HashSet<BhomeWidget>();
                homeWidgetSet.addAll(homeWidgetList);
                homeConfig.setBhomeWidgets(homeWidgetSet);


            }

            // The Hibernate deletes and all inserts are committed together here.
            DataAccessHelper.commitHibernateTrx(trx);

        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());

            // Get the current HibernateSession and rollback our transaction on it (if needed)
            try {
                // A failure during rollback is only logged, so the original exception is the one
                // rethrown.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            // A CatalogException passes through unchanged. Any other exception is wrapped with the
            // storeHomeConfig message key.
            if (e instanceof CatalogException) {
                throw (CatalogException)e;
            } else {
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig", vargs, e, bsession));
            }
        } finally {

            //close the connection
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {}
            // Statement and connection close failures are ignored so that the session below is
            // still closed.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {}

            // An exception thrown from this finally replaces any exception already leaving the try
            // block.
            try {

                // Close the hibernate session if we started it.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }

            } catch (Exception e) {
                getLogger().log(java.util.logging.Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object [] vargs = {};
                throw (new CatalogException("admin.facade", "admin.facade.error.storeHomeConfig", vargs, e, bsession));
            }
        }

        getLogger().log(java.util.logging.Level.INFO, "Exit");

        return homeConfig;
    }

    public void saveLanguageSequence(ArrayList<Blanguage> seqList, Bsession bsession) throws CatalogException {
        PreparedStatement st = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO, "Enter");
            if (seqList != null && seqList.size() > 0) {
                String sql = "UPDATE B_LANGUAGE SET SEQUENCE_NUM = ? WHERE  LANGUAGE_ID = ?";
                getLogger().log(Level.FINE, "codeSet stmt: " + sql);
                st = conn.prepareStatement(sql);
                
                long seq = 1;
                for (Blanguage lang: seqList) {
                    lang.setSequenceNum(new Long(seq++));
                    st.setLong(1,lang.getSequenceNum().longValue());
                    st.setLong(2,lang.getLanguageId().longValue());
                    
                    st.executeUpdate();
            }
                st.close();
                conn.commit();
                refreshLangInfoCache(bsession);
            }
        } catch(Exception e) {
            getLogger().log(Level.FINE, "\nsaveSequence: " + e.getMessage());
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception e2) {
            }
            try {
                if (customConnection != null) customConnection.closeIfLocal();
            } catch (Exception e2) {
            }
        }
        
        getLogger().log(Level.INFO, "Exit");
    }

    public void saveLanguagesActiveInd(ArrayList<Blanguage> langList, Bsession bsession) throws CatalogException {
        PreparedStatement st = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO, "Enter");
            if (langList != null && langList.size() > 0) {
                String sql = "UPDATE B_LANGUAGE SET ACTIVE_IND = ? WHERE  LANGUAGE_ID = ?";
                getLogger().log(Level.FINE, "saveLanguageActiveInd stmt: " + sql);
                st = conn.prepareStatement(sql);
                
                long seq = 1;
                for (Blanguage lang: langList) {
                    lang.setSequenceNum(new Long(seq++));
                    if (lang.getActiveInd() == null) {
                        lang.setActiveInd(new Long(0));
                    }
                    st.setLong(1,lang.getActiveInd().longValue());
                    st.setLong(2,lang.getLanguageId().longValue());
                    st.executeUpdate();
                }
                st.close();
                conn.commit();
                refreshLangInfoCache(bsession);
            }
        } catch(Exception e) {
            getLogger().log(Level.FINE, "saveLanguageActiveInd: " + e.getMessage());
            getLogger().severe(e);
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception e2) {
            }
            try {
                if (customConnection != null) customConnection.closeIfLocal();
            } catch (Exception e2) {
            }
        }
        
        getLogger().log(Level.INFO, "Exit");
    }

  public ArrayList<BserverProperty> storeJobSysConfigProperties(ArrayList<BserverProperty> jobConfigServerPropertyList, Bsession bsession) throws CatalogException {
    
    Transaction trx = null;
    CustomHibernateSession chSession = null;
    getLogger().log(Level.FINE,"Enter");
    try {
      chSession = new CustomHibernateSession(this.factory);
      Session session = chSession.getSession();
      
      trx = session.beginTransaction();
      BserverProperty serverProperty = null;
      
      Iterator<BserverProperty> serverPropertyIterator = jobConfigServerPropertyList.iterator();
      while (serverPropertyIterator.hasNext()) {
        serverProperty = serverPropertyIterator.next();   
        if (serverProperty.getServerPropertyId() == null || serverProperty.getServerPropertyId() < 0) {
          serverProperty.setServerPropertyId(null);
        }
        session.saveOrUpdate(serverProperty);
        DataAccessHelper.commitHibernateTrx(trx);
      }
      DataAccessHelper.commitHibernateTrx(trx);
    } catch (Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      try {
          DataAccessHelper.handleSessionException(trx);
      } catch (Exception ee) {
          getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
      }
      Object[] vargs = { "JobTypeProperties" };
      throw new CatalogException("admin.facade", "subscription.facade.error.getServerPropertyList", vargs, e, bsession);
    } finally {
      try {
        if (chSession != null) {
          chSession.closeIfLocal();
        }
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = { "JobTypeProperties" };
        throw new CatalogException("admin.facade", "subscription.facade.error.getServerPropertyList", vargs, e, bsession);
      }
    }
    getLogger().log(Level.INFO, "Exit");
    return jobConfigServerPropertyList;
  }

  public ArrayList<ArrayList<Object>> getGenericQueryResultWithParams(String query, ArrayList<HashMap<String,String>> paramInfoList,
      Bsession bsession) throws Exception {
    
    ArrayList<ArrayList<Object>> result = new ArrayList<ArrayList<Object>>();
    
    if (query != null && query.length() > 0)
    {    
      PreparedStatement st = null;
      ResultSet rs = null;
      CustomDbConnection customConnection = null;
      try {
        getLogger().log(Level.FINE,"Enter");
        customConnection = new CustomDbConnection();
        Connection conn = customConnection.getConnection();
        getLogger().log(Level.INFO, "query=" + query);
        st = conn.prepareStatement(query);
        
        if (paramInfoList != null && paramInfoList.size() > 0) {
          Iterator<HashMap<String,String>> iterator = paramInfoList.iterator();
          HashMap<String,String> paramTypeValMap = null;
          String dataType = "";
          String val = "";
          int parameterIndex = 0;
          
          while (iterator.hasNext()) {              
                paramTypeValMap = iterator.next();
                dataType = paramTypeValMap.keySet().iterator().next();
                val = paramTypeValMap.get(dataType);
            parameterIndex++;
              getLogger().log(Level.INFO, "query param parameterIndex = " + parameterIndex + " val="+ val + " type = " + dataType);
            if (dataType.equalsIgnoreCase("VARCHAR")) {
              if (val == null) {
                st.setNull(parameterIndex, java.sql.Types.VARCHAR);
              } else {
                st.setString(parameterIndex, val);
              }
            } else if (dataType.equalsIgnoreCase("INTEGER")) {
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.INTEGER);
              } else {
                try {
                  st.setInt(parameterIndex, Integer.parseInt(val));
                } catch (Exception ex) {
                  getLogger().log(Level.SEVERE, "Invalid parameter value - dataType: " + dataType 
                      + " , parameterIndex: " + parameterIndex 
                      + ", value" + val
                      + " EXCEPTION : " + ex.getMessage());                
                  throw new Exception("Invalid sql parameter value: " + val + " index: " + parameterIndex + "dataType: " + dataType);
                }
              }
            } else if (dataType.equalsIgnoreCase("DATE")) {
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.DATE);
              } else {
                try {
                  java.text.Format formatter = new java.text.SimpleDateFormat("MM/dd/yyyy");
                  java.util.Date date = (java.util.Date) formatter.parseObject(val);
                  java.sql.Date sqlDate = new java.sql.Date(date.getTime());
                  st.setDate(parameterIndex, sqlDate);
                } catch (Exception e) {
                  getLogger().log(Level.SEVERE, "Invalid parameter value - dataType: " + dataType 
                      + " , parameterIndex: " + parameterIndex 
                      + ", value" + val
                      + " EXCEPTION : " + e.getMessage());
                  throw new Exception("Invalid sql parameter value: " + val + " index: " + parameterIndex + "dataType: " + dataType);
                }
              }
            } else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.TIMESTAMP);
              } else {
                try {
                  java.text.Format formatter = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                  java.util.Date date = (java.util.Date) formatter.parseObject(val);
                  java.sql.Timestamp sqlDate = new java.sql.Timestamp(date.getTime());
                  st.setTimestamp(parameterIndex, sqlDate);
                } catch (Exception e) {
                  getLogger().log(Level.SEVERE, "Invalid parameter value - dataType: " + dataType 
                      + " , parameterIndex: " + parameterIndex 
                      + ", value" + val
                      + " EXCEPTION : " + e.getMessage());
                  throw new Exception("Invalid sql parameter value: " + val + " index: " + parameterIndex + "dataType: " + dataType);
                }
              }
            } else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {            
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.DOUBLE);
              } else {
                try {
                  st.setDouble(parameterIndex, Double.parseDouble(val));
                } catch (Exception ex) {
                  getLogger().log(Level.SEVERE, "Invalid parameter value - dataType: " + dataType 
                      + " , parameterIndex: " + parameterIndex 
                      + ", value" + val
                      + " EXCEPTION : " + ex.getMessage());                
                  throw new Exception("Invalid sql parameter value: " + val + " index: " + parameterIndex + "dataType: " + dataType);
                }
              }             
            } else if (dataType.equalsIgnoreCase("BIGINT")) {
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.INTEGER);
              } else {
                try {
                  st.setLong(parameterIndex, Long.parseLong(val));
                } catch (Exception ex) {
                  getLogger().log(Level.SEVERE, "Invalid parameter value - dataType: " + dataType 
                      + " , parameterIndex: " + parameterIndex 
                      + ", value" + val
                      + " EXCEPTION : " + ex.getMessage());                
                  throw new Exception("Invalid sql parameter value: " + val + " index: " + parameterIndex + "dataType: " + dataType);
                }
              }                    
            } else if (dataType.equalsIgnoreCase("BOOLEAN")) {
              if (val == null || val.equals("")) {
                st.setNull(parameterIndex, java.sql.Types.INTEGER);
              } else if (val.equals("1") || val.startsWith("y") || val.startsWith("Y") || val.startsWith("t") || val.startsWith("T")) {
                  st.setInt(parameterIndex, 1);
              } else {
                  st.setInt(parameterIndex, 0);
              }                          
            } else {
              // Default to string...
              if (val == null) {
                st.setNull(parameterIndex, java.sql.Types.VARCHAR);
              } else {
                st.setString(parameterIndex, val);
              }
            }
          }
        }
        
        rs = st.executeQuery();
        
        if (rs != null) {
          ResultSetMetaData rsmd = rs.getMetaData();
          int cols = rsmd.getColumnCount();
          while (rs.next()) {
            ArrayList<Object> colList = new ArrayList<Object>();
            for (int i = 1; i <= cols; i++) {
              Object object = rs.getObject(i);
              if (rs.wasNull()) object = null;
              colList.add(object);
            }
            result.add(colList);
          }
          rs.close();
        }
        st.close();
        conn.commit();
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        getLogger().severe(e);
        Object[] vargs = { };
        throw new CatalogException("admin.facade", "admin.facade.error.getGenericQueryResultWithParams", vargs, e, bsession);
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch (Exception e2) {
          }
        }
        if (st != null) {
          try {
            st.close();
          } catch (Exception e2) {
          }
        }
        try {
          if (customConnection != null) customConnection.closeIfLocal();
        } catch (Exception e2) {
        }
      }
    }
    
    getLogger().log(Level.INFO,"Exit");
    
    return result;
  }

    public ArrayList<ArrayList<Object>> getGenericQueryResult(String query, Bsession bsession) throws Exception {
        
        ArrayList<ArrayList<Object>> result = new ArrayList<ArrayList<Object>>();
        
        if (query != null && query.length() > 0) {
            PreparedStatement st = null;
            ResultSet rs = null;
            CustomDbConnection customConnection = null;
            try {
                getLogger().log(Level.FINE,"Enter");
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();
                getLogger().log(Level.INFO, "query=" + query);
                st = conn.prepareStatement(query);
                
                rs = st.executeQuery();
                
                if (rs != null) {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int cols = rsmd.getColumnCount();
                    while (rs.next()) {
                        ArrayList<Object> colList = new ArrayList<Object>();
                        for (int i = 1; i <= cols; i++) {
                            Object object = rs.getObject(i);
                            if (rs.wasNull()) object = null;
                            colList.add(object);
                        }
                        result.add(colList);
                    }
                    rs.close();
                }
                st.close();
                conn.commit();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { };
                throw new CatalogException("admin.facade", "admin.facade.error.getGroupList", vargs, e, bsession);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e2) {
                    }
                }
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception e2) {
                    }
                }
                try {
                    if (customConnection != null) customConnection.closeIfLocal();
                } catch (Exception e2) {
                }
            }
        }
        
        getLogger().log(Level.INFO,"Exit");
        
        return result;
    }

	/**
	 * Gets the paged result from a generic query of the following format
	 * 
	 * SELECT obj.CODE, obj.DESCRIPTION FROM (main query) obj WHERE obj.CODE LIKE ? AND obj.DESCRIPTION LIKE ?
	 * 
	 * Example main query: select name as Code, description as Description from [USERLIST]
	 *
	 * @param currentPage the current page
	 * @param rowsPerPage the max rows to return per page
	 * @param mainQuery the main query containing the codes and descriptions. Format: code, description
	 * @param sqlParamInfoList not used
	 * @param codeFilter the filter value for the Code column
	 * @param descFilter the filter value for the Description column 
	 * @param sortBy the alias name for the sorting column
	 * @param sortAsc true to sort in ascending order; otherwise false.
	 * @param paramInfoList the values for the place holders (?) of the main query, in order, as [("dataType":"value"), ...] i.e : [("VARCHAR":"food"), ("INTEGER":"10"), ("TIMESTAMP":"05/20/2016 15:05:05")]
	 * @param bsession the object containing all the caller information
	 * @return PagedArrayList of ArrayList containing the code and description with paged info
	 * @throws Exception the processing failed
	 */
	public PagedArrayList<ArrayList<String>> getGenericQueryPagedResultWithParamVals(Long currentPage, Long rowsPerPage, String mainQuery, ArrayList<HashMap<String, String>> sqlParamInfoList, String codeFilter, String descFilter,
			String sortBy, boolean sortAsc, ArrayList<HashMap<String, String>> paramInfoList, Bsession bsession) throws Exception {

		PagedArrayList<ArrayList<String>> resultList = new PagedArrayList<ArrayList<String>>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// always run a count query to get the number of rows.
			long count = 0;
			// construct a count query.
			String countQuery = new StringBuilder("SELECT COUNT(*) AS cnt FROM ( ").append(mainQuery).append(") obj").toString();
			boolean useWhere = false;
			if (codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {

				if (codeFilter.endsWith("%") || codeFilter.endsWith("*")) {
					codeFilter = codeFilter.substring(0, codeFilter.length() - 1);
				}

				codeFilter += '%';
				useWhere = true;
				countQuery += new StringBuilder(" WHERE obj.CODE ").append(DataAccessHelper.getLikeSQL(bsession)).append(" ?").toString();
			}

			if (descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
				if (useWhere) {
					countQuery += new StringBuilder(" AND").toString();
				} else {
					// no Code filter yet..
					countQuery += new StringBuilder(" WHERE").toString();
					useWhere = true;
				}

				if (descFilter.endsWith("%") || descFilter.endsWith("*")) {
					descFilter = descFilter.substring(0, descFilter.length() - 1);
				}

				descFilter += '%';
				countQuery += new StringBuilder("  obj.DESCRIPTION ").append(DataAccessHelper.getLikeSQL(bsession)).append(" ?").toString();
			}

			getLogger().log(Level.INFO, new StringBuilder("countQuery=").append(countQuery).toString());
			int parameterIndex = 1;
			int curParameterIndex = 1;
			st = conn.prepareStatement(countQuery);

			// Set the user defined query param values and types
			if (paramInfoList != null && paramInfoList.size() > 0) {

				Iterator<HashMap<String, String>> iterator = paramInfoList.iterator();
				HashMap<String, String> paramTypeValMap = null;
				String dataType = "";
				String val = "";

				while (iterator.hasNext()) {
					paramTypeValMap = iterator.next();
					dataType = paramTypeValMap.keySet().iterator().next();
					val = paramTypeValMap.get(dataType);

					getLogger().log(Level.INFO,
							new StringBuilder("query param parameterIndex = ").append(parameterIndex).append(" val=").append(val).append(" type = ").append(dataType).toString());

					if (dataType.equalsIgnoreCase("VARCHAR")) {

						if (val == null) {
							st.setNull(parameterIndex++, Types.VARCHAR);
						} else {
							st.setString(parameterIndex++, val);
						}

					} else if (dataType.equalsIgnoreCase("INTEGER")) {

						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.INTEGER);
						} else {

							curParameterIndex = parameterIndex;
							try {
								st.setInt(parameterIndex++, Integer.parseInt(val));
							} catch (Exception ex) {
								getLogger().log(Level.SEVERE,
										new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
												.append(" EXCEPTION : ").append(ex.getMessage()).toString());
								throw new Exception(new StringBuilder("Invalid sql INTEGER parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
										.append(dataType).toString());
							}
						}
					} else if (dataType.equalsIgnoreCase("DATE")) {
						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.DATE);
						} else { // java.sql.Date of date - format MM/dd/yyyy
							curParameterIndex = parameterIndex;
							try {
								Format formatter = new SimpleDateFormat("MM/dd/yyyy");
								Date date = (Date) formatter.parseObject(val);
								java.sql.Date sqlDate = new java.sql.Date(date.getTime());
								st.setDate(parameterIndex++, sqlDate);
							} catch (Exception e) {

								getLogger().log(Level.SEVERE,
										new StringBuilder("Invalid parameter value -dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
												.append(" EXCEPTION : ").append(e.getMessage()).toString());

								throw new Exception(new StringBuilder("Invalid sql DATE parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
										.append(dataType).toString());
							}
						}
					} else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
						// java.sql.Timestamp of date - format MM/dd/yyyy HH:mm:ss
						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.TIMESTAMP);
						} else {
							curParameterIndex = parameterIndex;
							try {
								Format formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
								Date date = (Date) formatter.parseObject(val);
								Timestamp sqlDate = new Timestamp(date.getTime());
								st.setTimestamp(parameterIndex++, sqlDate);
							} catch (Exception e) {

								getLogger().log(Level.SEVERE,
										new StringBuilder("Invalid parameter value -dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
												.append(" EXCEPTION : ").append(e.getMessage()).toString());

								throw new Exception(new StringBuilder("Invalid sql TIMESTAMP parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
										.append(dataType).toString());
							}
						}
					} else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {

						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.DOUBLE);
						} else {
							curParameterIndex = parameterIndex;
							try {

								st.setDouble(parameterIndex++, Double.parseDouble(val));
							} catch (Exception ex) {
								getLogger().log(Level.SEVERE,
										new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
												.append(" EXCEPTION : ").append(ex.getMessage()).toString());
								throw new Exception(new StringBuilder("Invalid sql parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
										.append(dataType).toString());
							}
						}

					} else if (dataType.equalsIgnoreCase("BIGINT")) {

						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.INTEGER);
						} else {
							curParameterIndex = parameterIndex;
							try {
								st.setLong(parameterIndex++, Long.parseLong(val));
							} catch (Exception ex) {
								getLogger().log(Level.SEVERE,
										new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
												.append(" EXCEPTION : ").append(ex.getMessage()).toString());
								throw new Exception(new StringBuilder("Invalid sql parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
										.append(dataType).toString());
							}
						}
					} else if (dataType.equalsIgnoreCase("BOOLEAN")) {
						if (val == null || val.equals("")) {
							st.setNull(parameterIndex++, Types.INTEGER);
						} else {
							if (val.equals("1") || val.startsWith("y") || val.startsWith("Y") || val.startsWith("t") || val.startsWith("T")) {
								st.setInt(parameterIndex++, 1);
							} else {
								st.setInt(parameterIndex++, 0);
							}
						}
					} else {
						if (val == null) {
							st.setNull(parameterIndex++, Types.VARCHAR);
						} else {
							st.setString(parameterIndex++, val);
						}
					}
				}
			}

			// for filtered get the value to use in like compare
			if (codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
				st.setString(parameterIndex++, codeFilter);
			}
			// for filtered get the value to use in like compare
			if (descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
				st.setString(parameterIndex++, descFilter);
			}

			rs = st.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					count = rs.getLong(1);
					if (rs.wasNull()) {
						count = 0;
					}
				}

				rs.close();
			}

			st.close();
			conn.commit();

			// set the paged info - 0 rows is ok we will deal with it
			resultList.setPages(count, currentPage == null ? 1L : currentPage.longValue(), rowsPerPage == null ? 0 : rowsPerPage.longValue());

			// only run the main query if we have some rows to return
			if (count > 0) {
				// construct the query with the criteria for filtered get like. Need to add the filter to the nested sql object
				String query = "with PagedResult as ( SELECT obj.CODE, obj.DESCRIPTION, row_number() over (order by ";

				if (sortBy != null && sortBy.trim().length() > 0) {
					String sortColumn = sortBy.trim();
					if (!isColumnAlias(sortColumn)) {
						throw new Exception(new StringBuilder("Invalid sort column: ").append(sortColumn).toString());
					}
					query += "obj." + sortColumn;
					if (sortAsc) {
						query += " ASC";
					} else {
						query += " DESC";
					}
				} else {
					query += new StringBuilder("obj.CODE ASC").toString();
				}
				query += " ) as RowNumber FROM (" + mainQuery + ") obj";

				useWhere = false;
				if (codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
					useWhere = true;
					query += new StringBuilder(" WHERE obj.CODE ").append(DataAccessHelper.getLikeSQL(bsession)).append(" ?").toString();
				}

				if (descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
					if (useWhere) {
						query += new StringBuilder(" AND").toString();
					} else {
						// no Code filter yet..
						query += new StringBuilder(" WHERE").toString();
						useWhere = true;
					}
					query += new StringBuilder("  obj.DESCRIPTION ").append(DataAccessHelper.getLikeSQL(bsession)).append(" ?").toString();
				}

				query += new StringBuilder(") select * from PagedResult where ").toString();
				query += new StringBuilder("RowNumber between ? and ? ").toString();

				getLogger().log(Level.INFO, new StringBuilder("query=").append(query).toString());

				parameterIndex = 1;
				st = conn.prepareStatement(query);

				// Set the user defined query param values and types
				if (paramInfoList != null && paramInfoList.size() > 0) {

					Iterator<HashMap<String, String>> iterator = paramInfoList.iterator();
					HashMap<String, String> paramTypeValMap = null;
					String dataType = "";
					String val = "";

					while (iterator.hasNext()) {
						paramTypeValMap = iterator.next();
						dataType = paramTypeValMap.keySet().iterator().next();
						val = paramTypeValMap.get(dataType);

						getLogger().log(Level.INFO,
								new StringBuilder("query param parameterIndex = ").append(parameterIndex).append(" val=").append(val).append(" type = ").append(dataType).toString());

						if (dataType.equalsIgnoreCase("VARCHAR")) {

							if (val == null) {
								st.setNull(parameterIndex++, Types.VARCHAR);
							} else {
								st.setString(parameterIndex++, val);
							}

						} else if (dataType.equalsIgnoreCase("INTEGER")) {

							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.INTEGER);
							} else {
								curParameterIndex = parameterIndex;
								try {
									st.setInt(parameterIndex++, Integer.parseInt(val));
								} catch (Exception ex) {
									getLogger().log(Level.SEVERE,
											new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value")
													.append(val).append(" EXCEPTION : ").append(ex.getMessage()).toString());
									throw new Exception(new StringBuilder("Invalid sql INTEGER parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
											.append(dataType).toString());
								}
							}
						} else if (dataType.equalsIgnoreCase("DATE")) {

							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.DATE);
							} else {// java.sql.Date of date - format MM/dd/yyyy
								curParameterIndex = parameterIndex;
								try {
									Format formatter = new SimpleDateFormat("MM/dd/yyyy");
									Date date = (Date) formatter.parseObject(val);
									java.sql.Date sqlDate = new java.sql.Date(date.getTime());
									st.setDate(parameterIndex++, sqlDate);
								} catch (Exception e) {

									getLogger().log(Level.SEVERE,
											new StringBuilder("Invalid parameter value -dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value")
													.append(val).append(" EXCEPTION : ").append(e.getMessage()).toString());

									throw new Exception(new StringBuilder("Invalid sql DATE parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
											.append(dataType).toString());
								}
							}
						} else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
							// java.sql.Timestamp of date - format MM/dd/yyyy HH:mm:ss
							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.TIMESTAMP);
							} else {
								curParameterIndex = parameterIndex;
								try {
									Format formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
									Date date = (Date) formatter.parseObject(val);
									Timestamp sqlDate = new Timestamp(date.getTime());
									st.setTimestamp(parameterIndex++, sqlDate);
								} catch (Exception e) {

									getLogger().log(Level.SEVERE,
											new StringBuilder("Invalid parameter value -dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value")
													.append(val).append(" EXCEPTION : ").append(e.getMessage()).toString());

									throw new Exception(new StringBuilder("Invalid sql TIMESTAMP parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
											.append(dataType).toString());
								}
							}
						} else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {

							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.DOUBLE);
							} else {
								curParameterIndex = parameterIndex;
								try {

									st.setDouble(parameterIndex++, Double.parseDouble(val));
								} catch (Exception ex) {
									getLogger().log(Level.SEVERE,
											new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value").append(val)
													.append(" EXCEPTION : ").append(ex.getMessage()).toString());
									throw new Exception(new StringBuilder("Invalid sql parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
											.append(dataType).toString());
								}
							}

						} else if (dataType.equalsIgnoreCase("BIGINT")) {

							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.INTEGER);
							} else {
								curParameterIndex = parameterIndex;
								try {
									st.setLong(parameterIndex++, Long.parseLong(val));
								} catch (Exception ex) {
									getLogger().log(Level.SEVERE,
											new StringBuilder("Invalid parameter value - dataType: ").append(dataType).append(" , parameterIndex: ").append(curParameterIndex).append(", value")
													.append(val).append(" EXCEPTION : ").append(ex.getMessage()).toString());
									throw new Exception(new StringBuilder("Invalid sql parameter value: ").append(val).append(" index: ").append(curParameterIndex).append("dataType: ")
											.append(dataType).toString());
								}
							}
						} else if (dataType.equalsIgnoreCase("BOOLEAN")) {
							if (val == null || val.equals("")) {
								st.setNull(parameterIndex++, Types.INTEGER);
							} else {
								if (val.equals("1") || val.startsWith("y") || val.startsWith("Y") || val.startsWith("t") || val.startsWith("T")) {
									st.setInt(parameterIndex++, 1);
								} else {
									st.setInt(parameterIndex++, 0);
								}
							}
						} else {
							if (val == null) {
								st.setNull(parameterIndex++, Types.VARCHAR);
							} else {
								st.setString(parameterIndex++, val);
							}
						}
					}
				}

				// for filtered get the value to use in like compare
				if (codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
					st.setString(parameterIndex++, codeFilter);
				}
				// for filtered get the value to use in like compare
				if (descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
					st.setString(parameterIndex++, descFilter);
				}

				// add the start and end rows to the prepared statement
				st.setLong(parameterIndex++, resultList.getStartRow());
				st.setLong(parameterIndex++, resultList.getEndRow());
				rs = st.executeQuery();

				if (rs != null) {
					
					while (rs.next()) {
						ArrayList<String> objRow = new ArrayList<String>();

						objRow = new ArrayList<String>();
						// add code first value
						String code = rs.getString(1);
						if (rs.wasNull()) {
							code = "";
						}
						objRow.add(code);
						// add description second value
						String desc = rs.getString(2);
						if (rs.wasNull()) {
							desc = "";
						}
						objRow.add(desc);
						resultList.add(objRow);
					}

					rs.close();
				}
				st.close();
				conn.commit();
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			Object[] vargs = new Object[0];
			throw new CatalogException("admin.facade", "admin.facade.error.getGenericQueryPagedResultWithParamVals", vargs, e, bsession);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// Ignore
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					// Ignore
				}
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				// ignore this - nothing we can do now
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return resultList;
	}

	private static boolean isColumnAlias(String name) {
		return name.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

  /**
   * Runs the given query as a subquery returning CODE and DESCRIPTION columns,
   * optionally filtered by code and description prefixes, and returns one page of rows.
   */
  public PagedArrayList<ArrayList<String>> getGenericQueryPagedResult(Long currentPage, Long rowsPerPage, String mainQuery, String codeFilter, 
      String descFilter, String sortBy, boolean sortAsc, Bsession bsession) throws Exception {
    
    PagedArrayList<ArrayList<String>> resultList = new PagedArrayList<ArrayList<String>>();
    PreparedStatement st = null;
    ResultSet rs = null;
    CustomDbConnection customConnection = null;
    
    try {
      getLogger().log(Level.FINE, "Enter");

      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      long count = 0L;
      int parameterIndex = 1;
      
      // Create count query
      String countQuery = "SELECT COUNT(*) AS cnt FROM ( " + mainQuery + ") obj";
      boolean useWhere = false;
      if(codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
        // Replace a trailing wildcard with a '%' for the LIKE comparison
        if (codeFilter.endsWith("%") || codeFilter.endsWith("*")) {
          codeFilter = codeFilter.substring(0, codeFilter.length() - 1);
        } 
        
        codeFilter += "%";
        useWhere = true;
        countQuery += " WHERE obj.CODE " + DataAccessHelper.getLikeSQL(bsession)+ " ?";
      }
      if(descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
        if(useWhere)
          countQuery += " AND";
        else{
          countQuery += " WHERE";
          useWhere = true;
        }
        // Replace a trailing wildcard with a '%' for the LIKE comparison
        if (descFilter.endsWith("%") || descFilter.endsWith("*")) {
          descFilter = descFilter.substring(0, descFilter.length() - 1);
        } 

        descFilter += "%";
        countQuery += "  obj.DESCRIPTION " + DataAccessHelper.getLikeSQL(bsession)+ " ?";
      }
      
      getLogger().log(Level.INFO, "countQuery=" + countQuery);
      
      // Get count
      parameterIndex = 1;
      st = conn.prepareStatement(countQuery);
      if(codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
        st.setString(parameterIndex++, codeFilter);
      }
      if(descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
        st.setString(parameterIndex++, descFilter);
      }
      
      rs = st.executeQuery();
      // If select succeeded
      if(rs != null) {
        while(rs.next()) {
          count = rs.getLong(1);
          if (rs.wasNull()){
            count = 0L;
          }
        }
        rs.close();
      }
      st.close();
      conn.commit();

      resultList.setPages(count, currentPage == null ? 1 : currentPage, rowsPerPage == null ? 0 : rowsPerPage);
      if (count > 0) {
        // Create query (using subquery and row_number)
        String query = "with PagedResult as ( SELECT obj.CODE, obj.DESCRIPTION, row_number() over (order by ";
        // Only a plain column name may be used as the sort column
        if(sortBy != null && sortBy.trim().length() > 0 && sortBy.trim().matches("[A-Za-z_][A-Za-z0-9_]*")) {
          query += "obj." + sortBy;
          if(sortAsc) query += " ASC";
          else query += " DESC";
        }
        else {
          query += "obj.CODE ASC";
        }
        query += " ) as RowNumber FROM (" + mainQuery + ") obj";
        
        // Add filters
        useWhere = false;
        if(codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
          useWhere = true;
          query += " WHERE obj.CODE "+ DataAccessHelper.getLikeSQL(bsession)+ " ?";
        }
        if(descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
          if(useWhere)
            query += " AND";
          else{
            query += " WHERE";
            useWhere = true;
          }
          query += "  obj.DESCRIPTION " + DataAccessHelper.getLikeSQL(bsession)+ " ?";
        }
        query += ") select * from PagedResult where ";
        query += "RowNumber between ? and ? ";
        
        getLogger().log(Level.INFO, "query=" + query);
        
        // Get values
        parameterIndex = 1;
        st = conn.prepareStatement(query);
        if(codeFilter != null && codeFilter.trim().length() > 0 && !codeFilter.trim().equals(" ")) {
          st.setString(parameterIndex++, codeFilter);
        }
        if(descFilter != null && descFilter.trim().length() > 0 && !descFilter.trim().equals(" ")) {
          st.setString(parameterIndex++, descFilter);
        }
        st.setLong(parameterIndex++, resultList.getStartRow());
        st.setLong(parameterIndex++, resultList.getEndRow());
        rs = st.executeQuery();
        // If select succeeded
        if(rs != null) {
          while(rs.next()) {
            ArrayList<String> objRow = new ArrayList<String>();
            objRow = new ArrayList<String>();
            String code = rs.getString(1);
            if (rs.wasNull()){
              code = "";
            }
            objRow.add(code);
            String desc = rs.getString(2);
            if (rs.wasNull()){
              desc = "";
            }
            objRow.add(desc);
            resultList.add(objRow);
          }
          rs.close();
        }
        st.close();
        conn.commit();
      }
    } catch (Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      Object[] vargs = new Object[] {};
      throw new CatalogException("admin.facade", "admin.facade.error.getGroupList", vargs, e, bsession);
    } finally {
      if(rs != null) {
        try { rs.close(); } catch (Exception e) {}
      }
      if (st != null) {
        try { st.close(); } catch (Exception e) {}
      }
      try {
        if( (customConnection != null) )
          customConnection.closeIfLocal();
      } catch (Exception e) {}
    }
    
    getLogger().log(Level.INFO, "Exit");
    return resultList;
  }

  public void updateWebDataCacheClearTimestamp(Bsession bsession) throws CatalogException {
    updateDataCacheClearTimestamp(bsession, "WebServerDataCacheCleanTimestamp");
  }

  public void updateAppDataCacheClearTimestamp(Bsession bsession) throws CatalogException {
    updateDataCacheClearTimestamp(bsession, "AppServerDataCacheCleanTimestamp");
  }

  /**
   * This method can be used to update the cache clear timestamp for web or app caches. 
   * WebServerDataCacheCleanTimestamp and AppServerDataCacheCleanTimestamp are the valid 
   * propertyKey options that can be set by the caller
   * 
   * @param bsession
   * @param propertyKey
   * @throws CatalogException
   */
  public void updateDataCacheClearTimestamp(Bsession bsession, 
      String propertyKey) throws CatalogException {

    BserverProperty sp = null;
    org.hibernate.Transaction trx = null;
    CustomHibernateSession chSession = null;
    boolean isLocalUser = false;

    try {
      if (bsession == null) {
        bsession = EPIMUtility.loginAsSystem();
        isLocalUser = true;
        getLogger().log(Level.INFO, "Enter - system");
      }
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();
      getLogger().log(Level.INFO, "Enter - propertyKey: " + propertyKey);

      trx = session.beginTransaction();

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      SearchCriteria mySearchCriteria = new SearchCriteria("propertyKey", "=",
          propertyKey);
      searchCriteria.add(mySearchCriteria);

      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      
      List<BserverProperty> serverPropertyList = 
        DataAccessHelper.executeQuery(bsession, session, 
            new BserverProperty(), // entity
            searchCriteria, // WHERE clause
            sortCriteria); // ORDER BY clause
    
      if (serverPropertyList.size() == 1) {
        sp = serverPropertyList.get(0);
        java.util.Date date = new java.util.Date();
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStamp=myFormat.format(new java.sql.Timestamp(date.getTime()));
        sp.setPropertyValue(timeStamp);
        session.saveOrUpdate(sp);
      }
      
      DataAccessHelper.commitHibernateTrx(trx);

    } catch(Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      try {
        DataAccessHelper.handleSessionException(trx);
      } catch (Exception ee) {
        getLogger().severe("Session EXCEPTION: " + " " + ee.getMessage());
      }
      Object[] vargs = new Object[] { propertyKey };
      throw new CatalogException("admin.facade", "subscription.facade.error.getServerProperty", vargs, e, bsession);
    } finally {
      try {
        if (( isLocalUser) && bsession != null) {
          SecurityFacade.getInstance().logout( bsession );
        }
      } catch (Exception e) {}

      try {
        if (( chSession != null)) {
          chSession.closeIfLocal();
        }
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = new Object[] { propertyKey };
        throw new CatalogException("admin.facade", "subscription.facade.error.getServerProperty", vargs, e, bsession);
      }
    }

    getLogger().log(Level.INFO, "Exit");
    return;
  }

  public String getDataCacheClearTimestamps(Bsession bsession) throws CatalogException {

    String retStr = null;
    String rootTag = "DataCache_Clear_Timestamps";
    String webCmTag = "WebServer";
    String appCmTag = "AppServer";
    CustomHibernateSession chSession = null;

    getLogger().log(Level.FINE, "Enter");

    try {
      
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      
      List<BserverProperty> propertyList = new ArrayList<BserverProperty>();
      
      retStr = "<" + rootTag + ">";
      String webCmStr = "<" + webCmTag + ">";
      String appCmStr = "<" + appCmTag + ">";

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(); 
    
      SearchCriteria sc = new SearchCriteria("propertyKey", " = ", "WebServerDataCacheCleanTimestamp");
      searchCriteria.add(sc);
      ArrayList<SortCriteria> sortCriteria = null;
      propertyList = DataAccessHelper.executeQuery(bsession, session,
          new BserverProperty(), searchCriteria, sortCriteria);
      if (propertyList != null) {
        String timeStr;
        Iterator<BserverProperty> iter = propertyList.iterator();
        while (iter.hasNext()) {
          BserverProperty sp = iter.next();
          timeStr = sp.getPropertyValue();
          if (sp.getPropertyKey().equals("WebServerDataCacheCleanTimestamp"))
            webCmStr += timeStr ;
        }
      }
     
      searchCriteria = new ArrayList<SearchCriteria>(); 
      sc = new SearchCriteria("propertyKey", " = ", "AppServerDataCacheCleanTimestamp");
      searchCriteria.add(sc);
      propertyList = DataAccessHelper.executeQuery(bsession, session,
          new BserverProperty(), searchCriteria, sortCriteria);
      if (propertyList != null) {
        String timeStr;
        Iterator<BserverProperty> iter = propertyList.iterator();
        while (iter.hasNext()) {
          BserverProperty sp = iter.next();
          timeStr = sp.getPropertyValue();
          if (sp.getPropertyKey().equals("AppServerDataCacheCleanTimestamp"))
            appCmStr += timeStr;
        }
      }
      
      webCmStr += "</" + webCmTag + ">";
      appCmStr += "</" + appCmTag + ">";

      retStr += webCmStr + appCmStr;
      retStr += "</" + rootTag + ">";
    } catch (Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = new Object[] {};
      throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
    } finally {
      try {
        if( (chSession != null) )
          chSession.closeIfLocal();
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        Object[] vargs = new Object[] {};
        throw new CatalogException("admin.facade", "admin.facade.error.getCapabilityList", vargs, e, bsession);
      }
    }

    getLogger().log(Level.INFO, "Exit");
    return retStr;
  }

  /**
   * Web method to translate incoming URL to objects based on the query params
   * @param urlString
   * @return
   * @throws Exception
   */ 
  public LinkedHashMap<String, Map.Entry<Class<?>,String>> extractObjectsFromURL(String urlString) throws Exception {
    
    LinkedHashMap<String, Map.Entry<Class<?>,String>> map = new LinkedHashMap<String, Map.Entry<Class<?>,String>>();    
    
    URL url = null;
    try {
      url = new URL("http:/" + urlString);
    } catch (Exception e) {
      throw e;
    }
    
    String query = url.getQuery();
    
    if (query != null) {
      String[] pairs = query.split("&");
      for (String pair : pairs) {
        int idx = pair.indexOf("=");
        String name = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
        String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
        
        Map.Entry<Class<?>,String> entry  = null;
        if (name != null && !name.equals("")) {
          if (name.equals("repositoryId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BmasterRepository.class, value);
            
          } else if (name.equals("preferenceId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BuserPreference.class, value);
             
          } else if (name.equals("savedSetId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BsavedSet.class, value);
             
          } else if (name.equals("searchId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BtextSearchConfig.class, value);
            
          } else if (name.equals("textSearchId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BtextSearchConfig.class, value);
            
          } else if (name.equals("reportAttr")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BformatAttr.class, value);
             
          } else if (name.equals("countAttr")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BformatAttr.class, value);
            
          } else if (name.equals("repositoryImageLinkId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BlinkRelationship.class, value);
            
          } else if (name.equals("repositoryLinkId")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(BlinkRelationship.class, value);
            
          } else if (name.equals("selWho")) {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(Buser.class, value);
            
          } else {
            entry = new AbstractMap.SimpleEntry<Class<?>,String>(String.class, value);
          }
        } else {
          // IMPORTANT: set the default value for the query param to be string
          entry = new AbstractMap.SimpleEntry<Class<?>,String>(String.class, value);
        }
        
        // put it into the LinkedHashMap<key , entry object>
        map.put(name, entry);
      }
    }
    return map;
  }

  /**
   * Web method to assemble the objects in the object map into query params in the URI passed in
   * @param urlString
   * @param objectMap
   * @return
   * @throws Exception
   */
  public String setObjectsToURL( String urlString, LinkedHashMap<String, Map.Entry<Class<?>,String>> objectMap ) throws Exception 
  {
    String newUrl = urlString;
    if (urlString == null || urlString.length() == 0 || urlString.startsWith("http")) // if its already encoded then return as is
      return newUrl;
    
    URL url = new URL("http:/" + urlString);
    
    newUrl = url.getPath();
    
    StringBuilder sb = new StringBuilder();

    for (Map.Entry<String, Map.Entry<Class<?>,String>> e : objectMap.entrySet()) {
      String name = e.getKey();
      String value = e.getValue().getValue();
      if (sb.length() > 0) {
        sb.append("&");
      }
      sb.append(String.format("%s=%s", URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(value, "UTF-8")));
    }
    if (sb.length() > 0){
      newUrl += "?" + sb.toString();
    }

    // Prefix the path with the web application context
    if( newUrl != null && newUrl.length() > 0 ) {
      newUrl = "/webcm" + newUrl;
    }

    return newUrl;
  }

  public List<BobjLanguage> getAllObjLanguagesForObj( Bsession bsession, BaseValueObject bvo ) throws CatalogException {
    List<BobjLanguage> retList = null;;
    CustomHibernateSession chSession = null;
      
      try {
        chSession = new CustomHibernateSession(factory);
        Session session = chSession.getSession();

        getLogger().finest( "Enter ");

        String sql = " FROM BobjLanguage olang WHERE (olang.objName = :objName AND olang.objId = :objId )";
        Query query = session.createQuery(sql);

        query.setString("objName", bvo.getEntityName());
        query.setLong("objId", bvo.getPrimaryKeyValue());

        @SuppressWarnings("unchecked")
        List<BobjLanguage> results = query.list();
        if (results != null){
          retList = new ArrayList<BobjLanguage>();
          Iterator<BobjLanguage> resultIter = results.iterator();
          while(resultIter.hasNext()){
              retList.add(resultIter.next() );
          }
        }
        
      } catch (Exception e) {
        getLogger().severe("EXCEPTION:  " + e.getMessage());
        getLogger().severe(e);
        if(  e instanceof CatalogException ) {
          throw (CatalogException)e;
        }
        Object[] vargs = new Object[] { bvo.getEntityName() };
        throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
      } finally {
        try {
          if( chSession != null )
            chSession.closeIfLocal();
        } catch (Exception e) {
          getLogger().severe("EXCEPTION:-- " + e.getMessage());
          getLogger().severe(e);
          Object[] vargs = new Object[] { bvo.getEntityName() };
          throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
        }
      }
      
      getLogger().finest("Exit");
      return retList;
  }

  public List<BobjLanguage> getAllObjLanguagesForCodeSet(Bsession bsession, BcodeSet codeSet ) throws CatalogException {
    List<BobjLanguage> retList = null;;
    CustomHibernateSession chSession = null;
      
      try {
        chSession = new CustomHibernateSession(factory);
        Session session = chSession.getSession();

        getLogger().finest( "Enter ");

        String sql = " FROM BobjLanguage olang WHERE " +
        		"(olang.objName = :objName AND olang.objId in (select codeSetDetailId from BcodeSetDetail csd where csd.bcodeSet.codeSetId = :csId ))";
        Query query = session.createQuery(sql);

        query.setString("objName", "BcodeSetDetail");
        query.setLong("csId", codeSet.getCodeSetId());

        @SuppressWarnings("unchecked")
        List<BobjLanguage> results = query.list();
        if (results != null){
          retList = new ArrayList<BobjLanguage>();
          Iterator<BobjLanguage> resultIter = results.iterator();
          while(resultIter.hasNext()){
              retList.add(resultIter.next() );
          }
        }
        
      } catch (Exception e) {
        getLogger().severe("EXCEPTION:  " + e.getMessage());
        getLogger().severe(e);
        if(  e instanceof CatalogException ) {
          throw (CatalogException)e;
        }
        Object[] vargs = new Object[] { codeSet.getName() };
        throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
      } finally {
        try {
          if( chSession != null )
            chSession.closeIfLocal();
        } catch (Exception e) {
          getLogger().severe("EXCEPTION:-- " + e.getMessage());
          getLogger().severe(e);
          Object[] vargs = new Object[] { codeSet.getName() };
          throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
        }
      }
      
      getLogger().finest("Exit");
      return retList;
  }

	/**
	 * Returns the language rows stored for the migration object's type and id, or null when the
	 * query returns null. Any failure other than a CatalogException is wrapped in one with the
	 * resolved object name.
	 */
	public List<BobjLanguage> getAllObjLanguagesForMigObj(Bsession bsession, BmigrationObj migObj) throws CatalogException {
		String objectName = "";
		List<BobjLanguage> retList = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().finest("Enter ");	
			
			objectName = migObj.getObjectType();
			
			// taxonomies and hierarchies store their languages under the code set
			if (objectName.equalsIgnoreCase("Taxonomy")|| objectName.equalsIgnoreCase("Hierarchy") ){
				objectName = "BcodeSet";
			}
			String sql =" FROM BobjLanguage olang WHERE (olang.objName = :objName AND olang.objId = :objId " 
			+ ")";
			Query query = session.createQuery(sql);
			query.setString("objName",objectName);
			query.setLong("objId", migObj.getObjectId());		
			List<BobjLanguage> results = query.list();
			
			
			if (results != null)
	    	{
				// The rows are copied into a new list so callers never get the query's own result
				// list.
				retList = new ArrayList<BobjLanguage>();
	    		Iterator<BobjLanguage> resultIter = results.iterator();	    		
	        	while(resultIter.hasNext())
	        	{
	        		retList.add(resultIter.next() );
	        	}
	    	}
			
			
		}
		catch (Exception e) 
		{
			
			getLogger().severe("EXCEPTION:  " + e.getMessage());
			getLogger().severe(e);
			// A CatalogException raised inside the try is passed through as is, so its message key
			// is kept.
			if(e instanceof CatalogException)
				throw(CatalogException)e;
			
			Object vargs[] = {objectName};
			throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
		}  		
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				
				getLogger().severe("EXCEPTION:-- " + e.getMessage());
				getLogger().severe(e);
				Object vargs[] = {objectName};
				throw new CatalogException("admin.facade", "admin.facade.error.storeObjLanguage", vargs, e, bsession);
			}
		}
		
	
		getLogger().finest("Exit");
		return retList;
		
		
	}

	/** This method is added to refresh the lang cache for both local and remote (cluster - for Wildfly only)
	 * 
	 * @param bsession
	 */
	public void refreshLangInfoCache(Bsession bsession) {
		/** if it is jboss server, refresh their own cache..*/
		if(EnvironmentManager.getInstance().isJboss()) {
			// On JBoss only the local cache is refreshed; the remote bean and slaves are skipped.
			EnvironmentManager.getInstance().refreshLangInfoCache();
			return;
		}
		try {
			
			/** refresh their own cache .. useful for local*/
			EnvironmentManager.getInstance().refreshLangInfoCache();
			AdminSSBRemote remote = (AdminSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote");
			
			// If the remote call fails, the outer catch ends the method and no slave is refreshed.
			remote.refreshLangInfoCache(bsession);	
			
			/** refresh all the slave servers*/
			int jobControllerType = EPIMUtility.getJobContollerType();
			LinkedHashSet<String>  jobControllerSlaveList = EPIMUtility.getJobContollerSlaveList(bsession);
			// Slaves are refreshed only when the controller type is 1 and the slave list is
			// non-empty. A null list counts as empty.
			if (jobControllerType == 1 && (jobControllerSlaveList != null && jobControllerSlaveList.size() >0)){
				Iterator<String> itr = jobControllerSlaveList.iterator(); 
				while (itr.hasNext()){
					String url = itr.next();
					// A failing slave is logged with its url, and the loop moves on to the next
					// one.
					try {
						AdminSSBRemote slaveRemote = (AdminSSBRemote) ServiceLocator.getInstance().getSlaveEJBRemote(url, "ejb:epimServer/AdminSB/AdminSSB!com.mitevan.epim.ejb.stateless.AdminSSBRemote", bsession);
						slaveRemote.refreshLangInfoCache(bsession);
					}catch(Exception e) {
						getLogger().severe(e);
						getLogger().severe(env.getMessageByLocale("ssb.admin.error.clear.cache", null)+url);
					} 
				}
			
			}
	
		}catch(Exception e) {
			getLogger().severe(e.getMessage());
			getLogger().severe(e);
		}
	}

	/**
	 * This method returns a List of all roles, sorted by name.
	 * 
	 * @param bsession
	 * @return List<Brole>
	 * @throws CatalogException
	 */
	public List<Brole> getRoleList(Bsession bsession) throws CatalogException 
	{
		List<Brole> roleList = new ArrayList<Brole>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			// The search criteria stay empty, so every role is returned, ordered by name
			// ascending.
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();		
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SortCriteria mySort = new SortCriteria("name");
			mySort.setAscending();
			sortCriteria.add(mySort);
			roleList = (List<Brole>) DataAccessHelper.executeQuery(bsession,session,new Brole(), searchCriteria, sortCriteria);
		} 
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			
			Object vargs[] = {};
			throw new CatalogException("admin.facade", "admin.facade.error.getRoleList", vargs, e, bsession);
		}  
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("admin.facade", "admin.facade.error.getRoleList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return roleList;
	}

	/**
	 * This method get the roles object on roleId
	 * 
	 * @param roleId
	 * @param fullyQualified - if true then return fully qualified object else basic object
	 * @return instance of Broles
	 * @throws CatalogException
	 */
	public Brole getRole(Long roleId, boolean fullyQualified, Bsession bsession) throws CatalogException 
	{
		Brole bRole = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - roleId: "+roleId);
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("roleId", "=", roleId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<Brole> roleList = (List<Brole>) DataAccessHelper.executeQuery(bsession,session,new Brole(), searchCriteria, sortCriteria);
			// Zero or several matches both leave bRole null. Callers get null rather than an
			// exception for a missing id.
			if (roleList.size() == 1)
			{
				bRole = roleList.get(0);
				// Group links are loaded by the role id and replace whatever set the role carried.
				// An empty result gives an empty set, not null.
				if (fullyQualified)
				{
					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("brole.roleId", "=", roleId);
					searchCriteria.add(mySearchCriteria);
					List<BroleGroup> roleGroupList = (List<BroleGroup>) DataAccessHelper.executeQuery(bsession,session,new BroleGroup(), searchCriteria, sortCriteria);
					Set<BroleGroup> bRoleGroupSet = new HashSet<BroleGroup>();
					if (bRoleGroupSet != null)
						bRoleGroupSet.addAll(roleGroupList);
					bRole.setBroleGroups(bRoleGroupSet);
				}
			}
		}
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = {roleId};
			throw new CatalogException("admin.facade", "admin.facade.error.getRole", vargs, e, bsession);
		}  
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {roleId};
				throw new CatalogException("admin.facade", "admin.facade.error.getRole", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bRole;
	}

	/**
	 * This method get the roles object on name
	 * 
	 * @param name
	 * @param fullyQualified - if true then return fully qualified object else basic object
	 * @return instance of Broles
	 * @throws CatalogException
	 */
	public Brole getRole(String name, boolean fullyQualified, Bsession bsession) throws CatalogException 
	{
		Brole bRole = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - name: "+name);
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", name);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			List<Brole> roleList = (List<Brole>) DataAccessHelper.executeQuery(bsession,session,new Brole(), searchCriteria, sortCriteria);
			// As with the id lookup, a role is returned only when exactly one row has this name.
			if (roleList.size() == 1)
			{
				bRole = roleList.get(0);
				if (fullyQualified)
				{
					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("brole.roleId", "=", bRole.getRoleId());
					searchCriteria.add(mySearchCriteria);
					List<BroleGroup> roleGroupList = (List<BroleGroup>) DataAccessHelper.executeQuery(bsession, session, new BroleGroup(), searchCriteria, sortCriteria);
					Set<BroleGroup> bRoleGroupSet = new HashSet<BroleGroup>();
					if (bRoleGroupSet != null)
						bRoleGroupSet.addAll(roleGroupList);
					bRole.setBroleGroups(bRoleGroupSet);
				}
			}
		}
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = {name};
			throw new CatalogException("admin.facade", "admin.facade.error.getRole", vargs, e, bsession);
		}  
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {name};
				throw new CatalogException("admin.facade", "admin.facade.error.getRole", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bRole;
	}

	/**
	 * This method will store or update the Brole object and replace its group assignments.
	 * 
	 * @param bRole
	 * @param groupList
	 * @param bsession
	 * @return the stored Brole
	 * @throws CatalogException
	 */
	public Brole storeRole(Brole bRole, List<Bgroup> groupList, Bsession bsession) throws CatalogException 
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - bRole: "+bRole.getName());
			// The transaction starts before the checks, so a rejected store is rolled back by
			// handleSessionException in the catch.
			trx = session.beginTransaction();
			StringBuffer errorMsg = new StringBuffer();	
			if( DataAccessHelper.doCheckObjectDuplicateName (
					   bRole.getName(),
					   bRole.getRoleId(),
					   bRole,
					   null,
					   bsession,
					   errorMsg)){
				Object vargs[] = { bRole.getName(),
						           errorMsg.toString()};
				throw new CatalogException("admin.facade",
						       "admin.facade.error.storeRole.duplicate",
						       vargs,
						       bsession);
			}

			
			// A null id marks a new role. It needs create privilege and gets a fresh UUID;
			// existing roles need canEdit instead.
			if (bRole.getRoleId() == null)	{
				boolean canCreate = SecurityFacade.getInstance().canCreateObject("Brole", bsession);
				if (!canCreate) {
					String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
					Object vargs[] = { msg, bRole.getName()};
					throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
				}
				bRole.setUuid(DataAccessHelper.generateUUID());
			} else {
				if(!bRole.canEdit()) {
					String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
					Object vargs[] = { msg, bRole.getName()};
					throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);							
				}
				// This second name check goes through getRole. It only fails when the name belongs
				// to a role with a different id.
				Brole duplicate = getRole(bRole.getName(), false, bsession);
				if (duplicate != null && duplicate.getRoleId().intValue() != bRole.getRoleId().intValue())
				{
					Object vargs[] = { bRole.getName() };
					throw new CatalogException("admin.facade", "admin.facade.error.storeRole.duplicate", vargs, bsession);
				}	
				if (bRole.getRoleId() != null)
				{
					// An id with no stored row is cleared so saveOrUpdate inserts the role as new
					// instead of updating a missing row.
					if(!DataAccessHelper.objectExists(bRole,"roleId",bRole.getRoleId(), bsession, session)){
						bRole.setRoleId(null);
					}					
					
				}
			}		
			// The role is saved before its links are touched, so a new role has an id for the
			// delete and the new BroleGroup rows.
			session.saveOrUpdate(bRole);
			
			// Group links are replaced, not merged. All existing links for the role go first, then
			// one link per listed group is saved.
			DataAccessHelper.sessionDelete(session,"from BroleGroup gu where gu.brole." +
					"roleId","id",bRole.getRoleId());
			if (groupList != null)
			{
				Set<BroleGroup> roleGroupSet = new HashSet<BroleGroup>();
				for (Bgroup group : groupList)
				{
					BroleGroup bRoleGroup = new BroleGroup(bRole, group);
					session.save(bRoleGroup);
					roleGroupSet.add(bRoleGroup);
				}
				bRole.setBroleGroups(roleGroupSet);
			}
			else 
				bRole.setBroleGroups(new HashSet<BroleGroup>());
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {				
				DataAccessHelper.handleSessionException(trx);				
			}
			catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			
			// CatalogExceptions from the checks keep their own message key; other failures are
			// wrapped with the role name.
			if(e instanceof CatalogException)
				throw(CatalogException)e;
			Object vargs[] = {bRole.getName()};
			throw new CatalogException("admin.facade", "admin.facade.error.storeRole", vargs, e, bsession);
		} 
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {bRole.getName()};
				throw new CatalogException("admin.facade", "admin.facade.error.storeRole", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return bRole;
	}

	/**
	 * Always returns true; every failure surfaces as a CatalogException instead.
	 */
	public boolean deleteRole(Brole brole, Bsession bsession) throws CatalogException 
	{
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - bgroup: "+ brole.getName());
			trx = session.beginTransaction();

			// The privilege check runs before anything is deleted, and a refusal is rolled back
			// through the catch.
			if (!brole.canDelete()){
				String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
				Object vargs[] = { msg, brole.getName()};
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);							
			
			}
			DataAccessHelper.sessionDelete(session,"from BroleGroup gu where gu.brole." +
					"roleGroupId","id",brole.getRoleId());
			trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session,"from Brole g where g." +"roleId","id",brole.getRoleId());
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {				
				DataAccessHelper.handleSessionException(trx);				
			}
			catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = {brole.getName()};
			throw new CatalogException("admin.facade", "admin.facade.error.deleteRole", vargs, e, bsession);
		}
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteRole", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

	/**
	 * Always returns true. An unknown id is reported as a privilege error with an empty name, the
	 * same as a role that cannot be deleted.
	 */
	public boolean deleteRole(Long roleId, Bsession bsession) throws CatalogException 
	{
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - groupId: "+ roleId);
			trx = session.beginTransaction();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("roleId", "=", roleId);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			Brole brole = null;
			List<Brole> roleList = (List<Brole>) DataAccessHelper.executeQuery(bsession, session, new Brole(), searchCriteria, sortCriteria);
			
			if (roleList.size() == 1){
				brole = roleList.get(0);
			}
			if(brole == null || !brole.canDelete()){
				String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession);
				Object vargs[] = { msg, (brole==null) ? "": brole.getName()};
				throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);							
			
			}
			// The loaded role is evicted and the session flushed, so the rows are removed by the
			// id-based deletes below and not through this object.
			session.evict(brole);
			session.flush();
			
			// the role with id 1 is the Administrator role and cannot be deleted
			if (roleId.intValue() == 1)
			{
				Object vargs[] = { roleId };
				throw new CatalogException("admin.facade", "admin.facade.error.deleteRole.Administrator", vargs, bsession);
			}
			
			// The links are committed in their own transaction before the role row is deleted. If
			// the role delete then fails, the links stay removed.
			DataAccessHelper.sessionDelete(session,"from BroleGroup gu where gu.brole." +
					"roleId","id",roleId);
			DataAccessHelper.commitHibernateTrx(trx);
			// A new transaction is needed because the previous one was committed just above.
			trx = session.beginTransaction();
			DataAccessHelper.sessionDelete(session,"from Brole g where g." +
					"roleId","id",roleId);
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e) 
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {				
				DataAccessHelper.handleSessionException(trx);				
			}
			catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object vargs[] = {roleId};
			throw new CatalogException("admin.facade", "admin.facade.error.deleteRole", vargs, e, bsession);
		}
		finally
		{
			try {
				if(chSession != null)			
					chSession.closeIfLocal();
				
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object vargs[] = {};
				throw new CatalogException("admin.facade", "admin.facade.error.deleteRole", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

	/**
	 * Returns a paged list of <code>Brole</code> objects.
	 * 
	 * @param currentPage
	 * @param rowsPerPage
	 * @param nameFilter
	 * @param exactMatch
	 * @param sortBy
	 * @param sortAsc
	 * @param doCount 0 = list only, 1 = count only, otherwise count and list
	 * @param bsession
	 * @return paged array list
	 * @throws CatalogException
	 * @see com.mitevan.epim.shared.model.Brole
	 * @see com.mitevan.epim.shared.util.PagedArrayList
	 */
	public PagedArrayList<Brole> getPagedRoleList(Long currentPage, Long rowsPerPage, String nameFilter,
			boolean exactMatch, String sortBy, boolean sortAsc, int doCount, Bsession bsession) throws Exception {

		PagedArrayList<Brole> roleList = new PagedArrayList<Brole>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			getLogger().log(Level.FINE, "Enter" );
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			long count = 0L;
			String countQuery = "SELECT COUNT(*) AS cnt FROM B_ROLE obj";
			String nameWhereClause = null;

			if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
				// A single trailing % or * turns the filter into a prefix match even when
				// exactMatch is set ("Adm*" becomes "Adm%").
				if (nameFilter.endsWith("%") || nameFilter.endsWith("*")) {
					nameFilter = nameFilter.substring(0, nameFilter.length() - 1);
					exactMatch = false;
				}
				if (!exactMatch) {
					nameFilter = nameFilter + '%';
				}
				// The same clause is reused in both the count and the page query, and the code
				// binds exactly one string for it each time, so it must carry exactly one
				// placeholder.
				nameWhereClause = DataAccessHelper.constructLanguageSQLWhereClause(nameFilter, bsession.getLanguage());
				countQuery = countQuery + " WHERE " + nameWhereClause;
			}

			getLogger().log(Level.INFO,"countQuery=" + countQuery );
			int parameterIndex = 1;
			boolean hasItem = true;

			if (doCount != 0) {
				st = conn.prepareStatement(countQuery);
				if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
					st.setString(parameterIndex++, nameFilter);
				}
				rs = st.executeQuery();
				if (rs != null) {
					// If several rows come back, the last one wins. A NULL count is taken as 0.
					while (rs.next()) {
						count = rs.getLong(1);
						if (rs.wasNull()) {
							count = 0L;
						}
					}
					rs.close();
				}
				st.close();
				conn.commit();

				// A missing page defaults to 1 and missing rowsPerPage to 0. The start and end
				// rows used below come from this call.
				roleList.setPages(count, currentPage == null ? 1L : currentPage.longValue(),
						rowsPerPage == null ? 0L : rowsPerPage.longValue());
				// A zero count skips the page query entirely.
				if (count == 0L) {
					hasItem = false;
				}
			} else {
				if (currentPage != null && rowsPerPage != null) {
					// Without a count the total is taken as page times rows, so the requested page
					// always fits (page 3 at 20 rows gives 60). The product is formed in int and
					// only then widened to long.
					count = currentPage.intValue() * rowsPerPage.intValue();
				} else {
					count = 0L;
				}
				roleList.setPages(count, currentPage == null ? 1L : currentPage.longValue(),
						rowsPerPage == null ? 0L : rowsPerPage.longValue());
			}

			if (doCount != 1 && hasItem) {
				// Only role IDs are paged here. Each full role is loaded afterwards through
				// getRole.
				String query = "with PagedResult as ( SELECT obj.ROLE_ID, row_number() over (order by ";
				// the sort column is appended to the SQL, so only plain column names are accepted
				if (sortBy != null && sortBy.trim().length() > 0 && sortBy.matches("[A-Za-z0-9_]+")) {
					query = query + "obj." + sortBy;
					if (sortAsc) {
						query = query + " ASC";
					} else {
						query = query + " DESC";
					}
				} else {
					// With no usable sort column, roles sort by name ascending and sortAsc is
					// ignored.
					query = query + "obj.NAME ASC";
				}
				query = query + " ) as RowNumber FROM B_ROLE obj";
				if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
					query = query + " WHERE " + nameWhereClause;
				}
				query = query + ") select * from PagedResult where ";
				// row_number starts at 1 and BETWEEN includes both ends, so the bounds are
				// inclusive 1-based positions.
				query = query + "RowNumber between ? and ? ";

				getLogger().log(Level.INFO,"query=" + query );
				// The new statement numbers its placeholders from 1 again. The filter comes first,
				// then the two row bounds, matching their order in the SQL.
				parameterIndex = 1;
				st = conn.prepareStatement(query);
				if (nameFilter != null && nameFilter.trim().length() > 0 && !nameFilter.trim().equals(" ")) {
					st.setString(parameterIndex++, nameFilter);
				}
				st.setLong(parameterIndex++, roleList.getStartRow());
				st.setLong(parameterIndex++, roleList.getEndRow());

				ArrayList<Long> roleIdList = null;
				rs = st.executeQuery();
				if (rs != null) {
					roleIdList = new ArrayList<Long>();
					while (rs.next()) {
						long longVal = rs.getLong(1);
						if ( ! rs.wasNull()) {
							roleIdList.add(new Long(longVal));
						}
					}
					rs.close();
				}
				st.close();
				conn.commit();

				if (roleIdList != null && roleIdList.size() > 0) {
					for (Long roleId : roleIdList) {
						// Roles that getRole cannot return are dropped, so a page may hold fewer
						// than rowsPerPage entries.
						Brole roleObj = getRole(roleId, false, bsession);
						if (roleObj != null) {
							roleList.add(roleObj);
						}
					}
				}
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage() );
			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.getRoleList", vargs, e, bsession);
		} finally {
			// close the ResultSet resources
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			// Close failures are ignored so that they cannot replace the exception raised in the
			// try block.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} 			 catch (Exception e) {
				// ignore close failure
			}
		}

		getLogger().log(Level.INFO,  "Exit");

		return roleList;
	}

	/**
	 * Use this method to get all the object specific home configuration list by associated user id
	 *
	 * @param userId
	 * @param bsession
	 * @return list of BhomeConfig
	 * @throws CatalogException
	 */
	public ArrayList<BhomeConfig> getHomeConfigListByUserID( Long userId, Bsession bsession) throws  Exception {

		ArrayList<BhomeConfig> retList = new ArrayList<BhomeConfig>();

		// A missing user ID is rejected before any connection is opened.
		if ( userId == null ){
			getLogger().log(Level.SEVERE,"EXCEPTION: no user ID" );
			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.getHomeConfigGroups", vargs, bsession);
		}
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			getLogger().log(Level.FINE, "Enter" );
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			getLogger().log(Level.INFO, "Enter" );

			// Rows with no sequence number sort as 99999, so they come after the numbered groups
			// that fall below that value.
			String query = "SELECT h.GROUP_ID, g.NAME, h.HOME_CONFIG_ID, h.UI_VERSION FROM B_HOME_CONFIG AS h INNER JOIN B_GROUP_USER AS gu ON h.GROUP_ID = gu.GROUP_ID  INNER JOIN B_GROUP as g ON gu.GROUP_ID=g.GROUP_ID WHERE (gu.USER_ID = ?) ORDER BY COALESCE(gu.SEQUENCE_NUM, 99999)";

			getLogger().log(Level.INFO,"query=" + query );
			int parameterIndex = 1;
			st = conn.prepareStatement(query);
			st.setLong(parameterIndex++, userId);

			rs = st.executeQuery();
			if (rs != null) {

				long longVal = 0L;

				while (rs.next()) {
					longVal = rs.getLong(1);
					// Rows with a NULL group ID are skipped.
					if ( ! rs.wasNull()) {
						Bgroup g = new Bgroup();
						g.setGroupId(new Long(longVal));

						String name = rs.getString(2);
						g.setName(name);

						BhomeConfig obj = new BhomeConfig();
						// A NULL home config ID arrives here as 0, because getLong returns 0 for
						// NULL.
						longVal = rs.getLong(3);
						obj.setHomeConfigId(new Long(longVal));

						obj.setBgroup(g);

						String uiVersion = rs.getString(4);
						if (rs.wasNull()) {
							uiVersion = null;
						}
						obj.setUiVersion(uiVersion);

						retList.add(obj);
					}
				}
				rs.close();
			}

			st.close();
			conn.commit();

		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage() );
			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.getHomeConfigGroups", vargs, e, bsession);
		} finally {
			// close the ResultSet resources
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} 			 catch (Exception e) {
				// ignore close failure
			}
		}

		getLogger().log(Level.INFO,  "Exit");

		return retList;
	}

	/**
	 * Returns the attribute tabs of a profile. With a positive preference ID, only tabs holding an
	 * attribute that is displayed by that preference are returned. Otherwise every tab of the
	 * profile with at least one attribute group is returned.
	 */
	public List<BattrTab> getAttrTabListByProfileId(Long profileId,  Long userPreferenceId, Bsession bsession) throws CatalogException{

		List<BattrTab> tabList = new ArrayList<BattrTab>();

		PreparedStatement st = null;
		ResultSet rs = null;

		getLogger().log(Level.INFO,"Enter ");

		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();


			String subSql = null;
			if (userPreferenceId != null && userPreferenceId.intValue() > 0)	{
				subSql = "select distinct at.ATTR_TAB_ID from B_ATTR_TAB at, B_ATTR_GROUP ag, B_FORMAT_ATTR fa,B_USER_PREFERENCE up, B_USER_PREF_DISPLAY_ATTR upda where " +
					"at.ATTR_TAB_ID=ag.ATTR_TAB_ID and ag.ATTR_GROUP_ID=fa.ATTR_GROUP_ID and up.USER_PREFERENCE_ID=upda.USER_PREFERENCE_ID and " +
					"upda.FORMAT_ATTR_ID=fa.FORMAT_ATTR_ID and fa.PROFILE_ID=? and up.USER_PREFERENCE_ID=?";
			} else {
				subSql = "select distinct B_ATTR_TAB.ATTR_TAB_ID from B_ATTR_GROUP, B_ATTR_TAB where B_ATTR_TAB.PROFILE_ID=? and B_ATTR_TAB.ATTR_TAB_ID=B_ATTR_GROUP.ATTR_TAB_ID";
			}
			String sql = "select "+
			" ATTR_TAB_ID, name, DESCRIPTION, SEQUENCE_NUM, TAB_TYPE_CODE, ALL_LANGUAGES "+
			" from B_ATTR_TAB " +
			" where ATTR_TAB_ID in (" +subSql+")";

			st = conn.prepareStatement(sql);
			// A null profileId fails on unboxing and surfaces as a CatalogException.
			st.setLong(1, profileId);

			// This test must stay the same as the one choosing subSql, or the number of bound
			// values will not match the placeholders.
			if (userPreferenceId != null && userPreferenceId.intValue() > 0)	{
				st.setLong(2, userPreferenceId);
			}

			rs = st.executeQuery();

			// No ORDER BY is given, so tabs come back in whatever order the database returns them.
			while (rs.next()) {
				long tabId = rs.getLong(1);
				String name = rs.getString(2);
				String desc = rs.getString(3);
				// getLong returns 0 for a NULL sequence number.
				long seqNum = rs.getLong(4);
				String tabTypeCode = rs.getString(5);
				String allLanguages = rs.getString(6);
				BattrTab tab = new BattrTab();
				tab.setAttrTabId(new Long(tabId));
				tab.setName(name);
				tab.setDescription(desc);
				tab.setSequenceNum(seqNum);
				tab.setTabTypeCode(tabTypeCode);
				tab.setAllLanguages(allLanguages);
				tabList.add(tab);
			}

		} catch (Exception e){

			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {""};
			throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e, bsession);

		} finally {
			// close the ResultSet resources
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			// Unlike the methods above, a close failure here is rethrown, and a throw from finally
			// replaces any exception already in flight.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} 			 catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
				Object[] vargs = {""};
				throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");

		return tabList;
	}

	/**
	 * Returns the extensions of the languages the given user may edit.
	 * A system user gets all cached languages.
	 *
	 * @param user
	 * @param bsession
	 * @return set of language extensions
	 * @throws CatalogException
	 */
	public Set<String> getUserEditLangExtSet(Buser user, Bsession bsession) throws CatalogException {
		Set<String> langExtSet = new HashSet<String>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// The session must carry a user, because its login is logged here.
			getLogger().log(Level.INFO, "Enter - session user: " + bsession.getBuser().getLogin());

			LinkedHashMap<Long,Blanguage> langHash=DataCacheManager.getLanguageHash();

			// System users get every cached language, without the active_ind filter applied below.
			boolean isSystemUser = DataAccessHelper.isSystemUser(user, bsession);

			if (isSystemUser) {
				for (Iterator<Blanguage> iterator = langHash.values().iterator(); iterator.hasNext();) {
					Blanguage lang = iterator.next();
					langExtSet.add(lang.getExtension());
				}
			} else {
				// Only active languages from the user's groups are returned. Languages shared by
				// several groups collapse into one entry, and the HashSet does not keep the
				// sequence_num order.
				String sql = "select l.extension from B_LANGUAGE l, B_GROUP_LANGUAGE gl where " +
							"l.active_ind=1 and l.language_id=gl.language_id and gl.group_id in " +
							"(select group_id from B_GROUP_USER where user_id = ?) order by l.sequence_num";
				st = conn.prepareStatement(sql);
				// In this branch the user and its ID must be non-null.
				st.setLong(1, user.getUserId().longValue());

				rs = st.executeQuery();

				while (rs.next()) {
					String ext = rs.getString(1);
					langExtSet.add(ext);
				}

				rs.close();
				st.close();
			}
		}  catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {""};
			throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
		} finally {
			// close the ResultSet resources
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
					// ignore close failure
				}
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} 			 catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
				Object[] vargs = {""};
				throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapabilityList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");

		return langExtSet;
	}

	/**
	 * This method updates a capabilitList for a Group.
	 *
	 * @param bgroup
	 * @param capabilityList
	 * @param bsession
	 * @return success/fail
	 * @throws CatalogException
	 */
	public boolean storeGroupCapabilityEW2020(Bgroup bgroup, List<Bcapability> capabilityList, Bsession bsession) throws CatalogException
	{

		CustomHibernateSession chSession = null;
		boolean success = true;

		try {
			// start a tranaction that spans these saves.
			Transaction trx = null;
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();

			// A non-empty list replaces the typeInd >= 4 links, an empty list only deletes them,
			// and a null list changes nothing. The transaction is committed in every case.
			if (capabilityList != null && capabilityList.size() > 0) {
				// must remove all entries specific to EW 2020 ONLY.

				DataAccessHelper.sessionDelete(session, "from BgroupCapability gu where gu.bcapability.capabilityId in (select capabilityId from Bcapability where typeInd >= 4) and gu.bgroup.groupId", "id", bgroup.getGroupId());

				Iterator<Bcapability> capIterator = null;
				BgroupCapability groupCapability = null;
				Bcapability bcapability = null;

				Set<BgroupCapability> groupCapabilitySet = new HashSet<BgroupCapability>();

				capIterator = capabilityList.iterator();
				while (capIterator.hasNext()) {
					bcapability = capIterator.next();

					groupCapability = new BgroupCapability(bgroup, bcapability);
					session.save(groupCapability);
					groupCapabilitySet.add(groupCapability);
				}

				// The group's collection now holds only the links saved here. Links with typeInd
				// below 4 stay in the database but are not in this set.
				bgroup.setBgroupCapabilities(groupCapabilitySet);

			} else if (capabilityList != null && capabilityList.size() == 0) {
				DataAccessHelper.sessionDelete(session, "from BgroupCapability gu where gu.bcapability.capabilityId in (select capabilityId from Bcapability where typeInd >= 4) and gu.bgroup.groupId", "id", bgroup.getGroupId());
			}

			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e)	{
			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = {bgroup.getName()};
			throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapability", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} 			 catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
				Object[] vargs = {bgroup.getName()};
				throw new CatalogException("admin.facade", "admin.facade.error.getGroupCapability", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		// This is always true when the method returns. Failure is reported only by the exception.
		return success;
	}

    /**
     * Returns the user with impersonateUserId, with the password blanked, if the primary user may
     * impersonate it. Returns null when impersonateInd is null or 0, when no allowed link exists,
     * or when no such user exists.
     */
    public Buser getImpersonateUser(Long primaryUserId, Long impersonateUserId, Bsession bsession) throws CatalogException {
        CustomHibernateSession chSession = null;
        Session session = null;
        Buser buser = null;
        Buser impersonateUser = null;
        List<Buser> userList = null;
        List<Long> userImpersonateIdList = null;
        ArrayList<SearchCriteria> searchCriteria = null;
        SearchCriteria mySearchCriteria = null;
        SearchCriteria mySearchCriteria2 = null;
        ArrayList<SortCriteria> sortCriteria = null;
        boolean isAdminUser = false;
        long startTime = 0;

        try {
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - primaryUserId: " + primaryUserId + " impersonateUserId: " + impersonateUserId);
            //-----------------------------------------------------------------------------------------
            // find the user details for the User id and verify that the impersonateInd is ON.
            //-----------------------------------------------------------------------------------------

            searchCriteria = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("userId", "=", primaryUserId);
            searchCriteria.add(mySearchCriteria);

            sortCriteria = new ArrayList<SortCriteria>();

            userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria, true, true);

            // Exactly one match is required. Zero or duplicate rows for the id fail the call.
            if (userList.size() != 1) {
                getLogger().severe(" invalid primaryUserId: found count = " + userList.size());
                throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUser.invaidPrimaryUser", new Object[] { primaryUserId }, bsession);
            }

            buser = userList.get(0);
            // The user is detached right after loading, so nothing done to this object later in
            // the method can be flushed back through this session.
            session.evict(buser);

            // Impersonation is allowed only when impersonateInd is non-null and non-zero.
            // Otherwise nothing is looked up and null is returned.
            if (buser.getImpersonateInd() != null && buser.getImpersonateInd().longValue() != 0) {
                isAdminUser = false;

                // User 1 is treated as admin without a group lookup.
                if (primaryUserId.longValue() == 1) {
                    isAdminUser = true;
                } else
                    isAdminUser = AdminFacade.getInstance().checkAdminGroupForUser(primaryUserId, bsession);

                startTime = 0;

                // An admin may impersonate any existing user, with no BuserImpersonate link
                // needed. A non-admin needs a link row from the primary user to the target.
                if (isAdminUser) {
                    // admin user - get the impersonate user with given id - irrespective of the impersonate flag of that user
                    searchCriteria = new ArrayList<SearchCriteria>();
                    sortCriteria = new ArrayList<SortCriteria>();
                    startTime = System.currentTimeMillis();
                    searchCriteria = new ArrayList<SearchCriteria>();
                    mySearchCriteria = new SearchCriteria("userId", "=", impersonateUserId);
                    searchCriteria.add(mySearchCriteria);
                    sortCriteria = new ArrayList<SortCriteria>();

                    List<Buser> tmpUserList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria, true, true);

                    // A missing target user yields null rather than an exception.
                    if (tmpUserList != null && tmpUserList.size() > 0) {
                        impersonateUser = tmpUserList.get(0);
                        // Eviction must come before the password is blanked. Otherwise the empty
                        // password on this managed entity could be flushed to the database.
                        session.evict(impersonateUser);
                        impersonateUser.setPswd("");                               // remove password
                    }
                } else {
                    searchCriteria = new ArrayList<SearchCriteria>();

                    mySearchCriteria = new SearchCriteria("buser.userId", "=", primaryUserId);
                    searchCriteria.add(mySearchCriteria);

                    mySearchCriteria2 = new SearchCriteria("impersonateUserId", "=", impersonateUserId);
                    searchCriteria.add(mySearchCriteria2);

                    sortCriteria = new ArrayList<SortCriteria>();

                    startTime = System.currentTimeMillis();

                    StringBuffer sqlBuf = new StringBuffer(" select obj.impersonateUserId ");

                    // Only the impersonateUserId column is selected. The result is used purely to
                    // check that a link exists.
                    userImpersonateIdList = DataAccessHelper.executeQueryWithSelect(bsession, session, new BuserImpersonate(), sqlBuf, searchCriteria, sortCriteria);

                    if (userImpersonateIdList != null && userImpersonateIdList.size() > 0) {
                        getLogger().info(" -- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " userImpersonateList size = " + userImpersonateIdList.size());
                    } else {
                        getLogger().severe(" -- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " userImpersonateList empty list");
                    }

                    startTime = System.currentTimeMillis();

                    if (userImpersonateIdList != null && userImpersonateIdList.size() > 0) {
                        searchCriteria = new ArrayList<SearchCriteria>();
                        sortCriteria = new ArrayList<SortCriteria>();
                        startTime = System.currentTimeMillis();
                        searchCriteria = new ArrayList<SearchCriteria>();
                        mySearchCriteria = new SearchCriteria("userId", "=", impersonateUserId);
                        searchCriteria.add(mySearchCriteria);
                        sortCriteria = new ArrayList<SortCriteria>();

                        List<Buser> tmpUserList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria, true, true);
                        if (tmpUserList != null && tmpUserList.size() > 0) {
                            impersonateUser = tmpUserList.get(0);
                            session.evict(impersonateUser);
                            impersonateUser.setPswd("");                               // remove password
                        }
                    }
                    if (impersonateUser != null ) {
                        getLogger().info(" -- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " found impersonateUser " + impersonateUser.getLogin());
                    } else {
                        getLogger().severe(" -- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " no impersonateUser found for id " + impersonateUserId);
                    }
                }
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUser.failMsg", new Object[] { primaryUserId, impersonateUserId }, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUser.failMsgrOnDB", new Object[] { primaryUserId, impersonateUserId }, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return impersonateUser;
    }

    /**
     * Returns the users the given user may impersonate. Returns an empty list when impersonateInd
     * is null or 0.
     */
    public List<Buser> getImpersonateUserList(Long userId, Bsession bsession) throws CatalogException {
        List<Buser> impersonateUserList = new ArrayList<Buser>();
        CustomHibernateSession chSession = null;
        Session session = null;
        Buser buser = null;
        List<Buser> userList = null;
        Buser tmpUser = null;
        ArrayList<SearchCriteria> searchCriteria = null;
        SearchCriteria mySearchCriteria = null;
        ArrayList<SortCriteria> sortCriteria = null;
        boolean isAdminUser = false;
        long startTime = 0;

        try {
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - userId: " + userId);

            //-----------------------------------------------------------------------------------------
            // find the user details for the User id and verify that the impersonateInd is ON.
            //-----------------------------------------------------------------------------------------

            searchCriteria = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("userId", "=", userId);
            searchCriteria.add(mySearchCriteria);

            sortCriteria = new ArrayList<SortCriteria>();

            userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria, true, true);

            // Exactly one match is required. A missing or duplicated user id fails with a
            // CatalogException.
            if (userList.size() != 1) {
                getLogger().severe(" invalid user: found count = " + userList.size());
                throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUserList", new Object[0], bsession);
            }

            buser = userList.get(0);
            session.evict(buser);

            if (buser.getImpersonateInd() != null && buser.getImpersonateInd().longValue() != 0) {
                isAdminUser = false;

                if (userId.longValue() == 1) {
                    isAdminUser = true;
                } else {
                    isAdminUser = AdminFacade.getInstance().checkAdminGroupForUser(userId, bsession);
                }

                // Admin users get every user except themselves, with no link rows or permission
                // filter applied.
                if (isAdminUser) {
                    // get all users excluding the current user
                	impersonateUserList = getAllUsersExcludeUser(userId, bsession);
                } else {
                    startTime = System.currentTimeMillis();
                    Long currentLoggedInUserId = bsession.getBuser().getUserId();
                    // A non-admin primary user gets the unfiltered link list only when the
                    // logged-in caller is user 1 or in the admin group. Any other caller sees only
                    // linked users the primary user can read.
                    if (currentLoggedInUserId.longValue() == 1 || checkAdminGroupForUser(bsession.getBuser().getUserId(), bsession)) {
                        // current logged in user is either master user or an admin group user:
                        // get the impersonation list for this user
                        impersonateUserList = getImpersonationListByUserId(userId, bsession);
                    } else {
                        // get the impersonate users that are available and
                        // drop all users that do not have READ permission.

                        List<Buser> tmpImpersonateUserList = getImpersonationListByUserId(userId, bsession);

                        if (tmpImpersonateUserList != null && tmpImpersonateUserList.size() > 0) {
                            getLogger().info("--- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " impersonateUserList size = " + impersonateUserList.size());

                            startTime = System.currentTimeMillis();

                            // get the map of all user ids that have read permission for the primary user,
                            // using the system user session
                            HashMap<Long, Long> userIdMapWithReadPermission = getUserIdMapWithReadPermission(userId, DataAccessHelper.getSystemUserSession());

                            // A null map is treated as empty, so every linked user is then dropped
                            // from the result.
                            if (userIdMapWithReadPermission == null) {
                                userIdMapWithReadPermission = new HashMap<Long, Long>();
                            }

                            getLogger().info("PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " getUserIdMapWithReadPermission size = " + userIdMapWithReadPermission.size());

                            tmpUser = null;
                            Iterator<Buser> iter =  tmpImpersonateUserList.iterator();
                            while(iter.hasNext()) {
                            	tmpUser = iter.next();

                                // Add to the new list only if this user has read permission
                                if (userIdMapWithReadPermission.get(tmpUser.getUserId()) != null) {
                                	impersonateUserList.add(tmpUser);
                                }
                            }
                        } else {
                            getLogger().info("--- PerfInfo: pTime = " + (System.currentTimeMillis() - startTime) + " impersonateUserList empty list");
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUserList", new Object[] { userId }, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("admin.facade", "admin.facade.error.getImpersonateUserList", new Object[] { userId }, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return impersonateUserList;
    }

    /**
     * Updates impersonateInd on an existing user and rebuilds that user's impersonation links in
     * one transaction. Only impersonateInd and the last-update fields are copied from the given
     * user.
     */
    public Buser storeUserImpersonateConfig(Buser user, ArrayList<Long> selImpersonateUserIdList, Bsession bsession) throws CatalogException {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        Session session = null;
        Buser updateUser = null;
        List<Buser> userList = null;
        Long curUserId = null;
        ArrayList<SearchCriteria> searchCriteria = null;
        SearchCriteria mySearchCriteria = null;
        ArrayList<SortCriteria> sortCriteria = null;
        List<Bgroup> userGroupList = null;
        boolean isAdminUser = false;
        BuserImpersonate userImpersonate = null;

        // A null user, a null login or an empty login is rejected before any session is opened.
        if (user == null || user.getLogin() == null || user.getLogin().equals("")) {
            getLogger().severe(" user is null or no login.");
            throw new CatalogException("admin.facade", "admin.facade.error.storeUser", new Object[0], bsession);
        } else {
            try {
                chSession = new CustomHibernateSession(factory);
                session = chSession.getSession();
                getLogger().finest("Enter - user: " + user.getName());
                trx = session.beginTransaction();
                curUserId = user.getUserId();
                // Only existing users with a positive id are accepted. A null, zero or negative id
                // fails with storeUserImpersonateConfig.
                if (curUserId != null && curUserId > 0) {
                    // load the stored user and update its impersonate indicator.
                    searchCriteria = new ArrayList<SearchCriteria>();
                    mySearchCriteria = new SearchCriteria("userId", "=", curUserId);
                    searchCriteria.add(mySearchCriteria);

                    sortCriteria = new ArrayList<SortCriteria>();

                    userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria, sortCriteria);

                    if (userList.size() != 1) {
                        getLogger().severe(" invalid user: found count = " + userList.size());
                        throw new CatalogException("admin.facade", "admin.facade.error.storeUserImpersonateConfig", new Object[0], bsession);
                    }
                    updateUser = userList.get(0);
                    // The loaded user is detached before it is changed. The changes reach the
                    // database only through the explicit saveOrUpdateUUID call below, not through
                    // an automatic flush.
                    session.evict(updateUser);
                    updateUser.setImpersonateInd(user.getImpersonateInd());
                    updateUser.setLastUpdateBy(bsession.getBuser().getUserId());
                    updateUser.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

                    // From here on, user refers to the saved result, so cache removal, the
                    // published message and the return value all use it, not the caller's object.
                    user = (Buser) DataAccessHelper.saveOrUpdateUUID(updateUser, bsession, session);

                    // Delete existing impersonate links for the user.
                    DataAccessHelper.sessionDelete(session, "from BuserImpersonate ui where ui.buser.userId", "id", updateUser.getUserId());

                    // check if user is admin user of the system. Admin users are assumed to 
                    // have privileges to impersonate all other users and will not require link to be created.
                    isAdminUser = false;
                    // User 1, or any member of group 1, counts as admin here. Admins never get
                    // link rows, even when ids are selected.
                    if (curUserId.longValue() != 1) {
                        userGroupList = AdminFacade.getInstance().getUserGroupList(curUserId, bsession);
                        Iterator<Bgroup> userGroupIterator = userGroupList.iterator();
                        while(userGroupIterator.hasNext()) {
                        	Bgroup g = userGroupIterator.next();
                            if (g.getGroupId().intValue() == 1) {
                                isAdminUser = true;
                                break;
                            }
                        }
                    } else
                        isAdminUser = true;

                    // add impersonate user id list to be impersonate by the 'user'.
                    if (isAdminUser == false && selImpersonateUserIdList != null && selImpersonateUserIdList.size() > 0) {
                        userImpersonate = null;
                        for (int i=0; i<selImpersonateUserIdList.size(); i++) {
                            userImpersonate = new BuserImpersonate();
                            // A null id makes saveOrUpdate insert a new row for each entry. A
                            // duplicate id in the list is therefore saved once per occurrence.
                            userImpersonate.setUserImpersonateId(null);
                            userImpersonate.setBuser(user);
                            userImpersonate.setImpersonateUserId(selImpersonateUserIdList.get(i));
                            session.saveOrUpdate(userImpersonate);
                        }
                    }
                } else {
                    getLogger().severe(" cannot create new user objects with this method.");
                    throw new CatalogException("admin.facade", "admin.facade.error.storeUserImpersonateConfig", new Object[0], bsession);
                }

                //-----------------------------------------------------------------
                // Commit trx and remove user caches.         
                //-----------------------------------------------------------------

                DataAccessHelper.commitHibernateTrx(trx);

                DataCacheManager.removeUser(user.getUserId());
                DataCacheManager.removeUserGroups(user.getUserId());
                DataCacheManager.removeUserLogin(user.getUserId());

                AMQPClientHelper.getInstance().publishUserTopicMessage(user, "update");
            } catch (Exception e) {
                getLogger().severe("EXCEPTION:  " + e.getMessage());
                getLogger().severe(e);
                try {
                    // A failure while handling the session is only logged, so the original
                    // exception is the one reported.
                    DataAccessHelper.handleSessionException(trx);
                } catch (Exception e2) {
                    getLogger().severe("Session EXCEPTION:  " + e2.getMessage());
                }

                // A CatalogException raised in the try block is rethrown unchanged, keeping its
                // message key. Any other exception is wrapped.
                if (e instanceof CatalogException)
                    throw (CatalogException)e;
                throw new CatalogException("admin.facade", "admin.facade.error.storeUserImpersonateConfig", new Object[] { user.getName() }, e, bsession);
            } finally {
                try {
                    if (chSession != null) {
                        chSession.closeIfLocal();
                    }
                } catch (Exception e) {
                    getLogger().severe("EXCEPTION:-- " + e.getMessage());
                    getLogger().severe(e);
                    throw new CatalogException("admin.facade", "admin.facade.error.storeUserImpersonateConfig", new Object[] { user.getName() }, e, bsession);
                }
            }
        }
        getLogger().finest("Exit");
        return user;
    }

    /**
     * Replaces the group links of the user with the given groups.
     *
     * @param buser
     * @param groupList
     * @param bsession
     * @throws CatalogException
     */
    public Buser storeUserGroup(Buser buser, List<Bgroup> groupList, Bsession bsession) throws CatalogException {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        Session session = null;
        Set<BgroupUser> userGroupSet = null;
        BgroupUser userGroup = null;

        getLogger().log(Level.INFO, "Enter - buser: " + buser.getLogin());

        try {
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            trx = session.beginTransaction();

            // delete old BgroupUser links and update the Buser with the new BgroupUser list.
            DataAccessHelper.sessionDelete(session, "from BgroupUser gu where gu.buser.userId", "id", buser.getUserId());

            //-----------------------------------------------------------------
            // Add Group User link to DB.
            //-----------------------------------------------------------------

            // add to the database and update buser.
            if (groupList != null) {
                userGroupSet = new HashSet<BgroupUser>();
                Iterator<Bgroup> groupIterator = groupList.iterator();
                long seq = 0;
                while(groupIterator.hasNext()) {
                	Bgroup bgroup = groupIterator.next();
                    userGroup = new BgroupUser(bgroup, buser, null);
                    // Sequence numbers follow list order from 0. For example, three groups get 0,
                    // 1 and 2.
                    userGroup.setSequenceNum(new Long(seq++));
                    session.save(userGroup);
                    userGroupSet.add(userGroup);
                }
                // The returned buser carries the new link set, matching what was saved in this
                // transaction.
                buser.setBgroupUsers(userGroupSet);
            } else {
                buser.setBgroupUsers(new HashSet<BgroupUser>());
            }

            //-----------------------------------------------------------------
            // Commit trx and remove user caches.         
            //-----------------------------------------------------------------

            DataAccessHelper.commitHibernateTrx(trx);

            // The user, group and login caches are all cleared for this id, so the next read
            // reloads the changed membership.
            DataCacheManager.removeUser(buser.getUserId());
            DataCacheManager.removeUserGroups(buser.getUserId());
            DataCacheManager.removeUserLogin(buser.getUserId());

            AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "update");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception e2) {
                getLogger().severe("Session EXCEPTION:  " + e2.getMessage());
            }

            if (e instanceof CatalogException)
                throw (CatalogException)e;
            throw new CatalogException("admin.facade", "admin.facade.error.storeUser", new Object[] { buser.getLogin() }, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("admin.facade", "admin.facade.error.storeUser", new Object[] { buser.getLogin() }, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return buser;
    }

	/**
	 * Returns true when at least one B_GROUP_USER row links the user to group 1. Several matching
	 * rows still give true.
	 */
	public boolean checkAdminGroupForUser( Long userId,  Bsession bsession ) throws CatalogException
	{
		PreparedStatement  st = null;
		ResultSet		   rs = null;
		boolean isUserInAdminGroup = false;


		getLogger().log(Level.INFO, "Enter " );

		 CustomDbConnection  customConnection=null;

		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// A null userId becomes the text "null", and "user_id = null" never matches in SQL, so
			// the result is false and no error is raised.
			String sql="select GROUP_USER_ID from B_GROUP_USER where user_id = "+String.valueOf(userId)+" and group_id = 1";
			if(DataAccessHelper.isPostgreSQL) {
				sql=sql.replace("DATEADD(day, -1, GETDATE())", "timestamp 'yesterday'");
			}
			st=conn.prepareStatement(sql);
			rs = st.executeQuery();

			// Only whether a row exists matters; its column value is never read.
			if (rs.next())
			{
				isUserInAdminGroup = true;
			}
			rs.close();
			st.close();
		}
		catch (Exception e )
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			Object[] vargs={""};
			throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e ,bsession);
		}
		finally
		{
			// Closing again is a no-op for objects closed at the end of the try. It matters only
			// when the try block exited early.
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{                  }
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (Exception ex)
				{                  }
			}
			// An exception thrown here replaces any CatalogException already raised in the try
			// block, so the original cause is then lost.
			try
			{
				if(customConnection!=null) {
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e1 )
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage() );
				Object[] vargs={""};
				throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e1 ,bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit") ;
		return isUserInAdminGroup;
	}

	/**
	 * Returns every user except bUserId, ordered by first name. A null bUserId makes "user_id <>
	 * null", which matches no rows, so the list is empty.
	 */
	public List<Buser> getAllUsersExcludeUser( Long bUserId,  Bsession bsession ) throws CatalogException
	{
		List<Buser> userList  = new ArrayList<Buser>();
		PreparedStatement  st = null;
		ResultSet		   rs = null;

		getLogger().log(Level.INFO, "Enter " );
		 CustomDbConnection  customConnection=null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String sql="select USER_ID, LOGIN, FIRST_NAME, LAST_NAME, LOGGED_IN_IND, SECURITY_CONTEXT_USER_IND, SECURITY_CONTEXT_VALUE, SECURITY_CONTEXT_MANAGER_IND, IMPERSONATE_IND from B_User where user_id <> "+String.valueOf(bUserId)+" order by first_name";
			if(DataAccessHelper.isPostgreSQL) {
				sql=sql.replace("DATEADD(day, -1, GETDATE())", "timestamp 'yesterday'");
			}
			st=conn.prepareStatement(sql);
			rs = st.executeQuery();

			while (rs.next())
			{
				long userId = rs.getLong(1);
				String login = rs.getString(2);
				String fname = rs.getString(3);
				String lname = rs.getString(4);
				// getLong returns 0 for SQL NULL, so a NULL indicator column arrives as 0L, never
				// as null.
				Long loggedInInd = rs.getLong(5);
            	Long securityContextInd = rs.getLong(6);
            	Long securityContextVal = rs.getLong(7);
            	Long securityContextMangInd = rs.getLong(8);
            	Long impersonateInd = rs.getLong(9);

				Buser aUser = new Buser();
				aUser.setUserId(new Long(userId));
				aUser.setLogin(login);
				aUser.setFirstName(fname);
				aUser.setLastName(lname);
				aUser.setLoggedInInd(loggedInInd);
            	aUser.setSecurityContextUserInd(securityContextInd);
            	aUser.setSecurityContextValue(securityContextVal);
            	aUser.setSecurityContextManagerInd(securityContextMangInd);
            	aUser.setImpersonateInd(impersonateInd);


				userList.add(aUser);
			}
			rs.close();
			st.close();
		}
		catch (Exception e )
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			Object[] vargs={""};
			throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e ,bsession);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{                  }
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (Exception ex)
				{                  }
			}
			try
			{
				if(customConnection!=null) {
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e1 )
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage() );
				Object[] vargs={""};
				throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e1 ,bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit") ;
		return userList;
	}

	/***
	 * Fetches the information of the users which are configured for impersonation
	 * based on the user id
	 * @param bUserId user id
	 * @param bsession session
	 * @return the list of users
	 * @throws CatalogException
	 */
	private List<Buser> getImpersonationListByUserId( Long bUserId,  Bsession bsession ) throws CatalogException
	{
		// Each user is listed once even if it appears several times in B_USER_IMPERSONATE for the
		// same user, because the filter uses IN rather than a join.
		List<Buser> userList  = new ArrayList<Buser>();
		PreparedStatement  st = null;
		ResultSet		   rs = null;

		getLogger().log(Level.INFO, "Enter " );
		 CustomDbConnection  customConnection=null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String sql="select USER_ID, LOGIN, FIRST_NAME, LAST_NAME, LOGGED_IN_IND, SECURITY_CONTEXT_USER_IND, SECURITY_CONTEXT_VALUE, SECURITY_CONTEXT_MANAGER_IND, " +
					"IMPERSONATE_IND from B_User where user_id in(select IMPERSONATE_USER_ID from B_USER_IMPERSONATE where user_id = "+String.valueOf(bUserId)+") " +
					" order by first_name";
			if(DataAccessHelper.isPostgreSQL) {
				sql=sql.replace("DATEADD(day, -1, GETDATE())", "timestamp 'yesterday'");
			}
			st=conn.prepareStatement(sql);
			rs = st.executeQuery();

			while (rs.next())
			{
				long userId = rs.getLong(1);
				String login = rs.getString(2);
				String fname = rs.getString(3);
				String lname = rs.getString(4);
				Long loggedInInd = rs.getLong(5);
            	Long securityContextInd = rs.getLong(6);
            	Long securityContextVal = rs.getLong(7);
            	Long securityContextMangInd = rs.getLong(8);
            	Long impersonateInd = rs.getLong(9);

				Buser aUser = new Buser();
				aUser.setUserId(new Long(userId));
				aUser.setLogin(login);
				aUser.setFirstName(fname);
				aUser.setLastName(lname);
				aUser.setLoggedInInd(loggedInInd);
            	aUser.setSecurityContextUserInd(securityContextInd);
            	aUser.setSecurityContextValue(securityContextVal);
            	aUser.setSecurityContextManagerInd(securityContextMangInd);
            	aUser.setImpersonateInd(impersonateInd);


				userList.add(aUser);
			}
			rs.close();
			st.close();
		}
		catch (Exception e )
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			Object[] vargs={""};
			throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e ,bsession);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{                  }
			}
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (Exception ex)
				{                  }
			}
			try
			{
				if(customConnection!=null) {
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e1 )
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage() );
				Object[] vargs={""};
				throw new CatalogException("admin.facade", "admin.facade.error.getLoggedInUserList", vargs, e1 ,bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit") ;
		return userList;
	}

	/**
	 * Updates Server Property Cache
	 *
	 * @param bserverProp
	 */
	private void updateServerPropertyCache(BserverProperty bserverProp) {
		getLogger().log(Level.INFO, "updateServerPropertyCache: Enter");

		// Both caches are read, changed and written back under one lock. Without it, two
		// concurrent updates could each write back a copy that lacks the other's entry.
		synchronized(lockServerProp) {
			HashMap<String, BserverProperty> serverPropertyKeyCache = DataCacheManager.getServerPropertyKeyHash();
			// An existing entry with the same key is replaced. The key map and the type map are
			// updated together so they stay consistent.
			serverPropertyKeyCache.put(bserverProp.getPropertyKey(), bserverProp);
			DataCacheManager.putServerPropertyKeyHash(serverPropertyKeyCache);

			HashMap<String, HashMap<String, BserverProperty>> serverPropertyTypeCache = DataCacheManager.getServerPropertyTypeHash();
			HashMap<String, BserverProperty> serverPropSpecificTypeCache = serverPropertyTypeCache.get(bserverProp.getPropertyType());
			// a property type not cached yet gets its own map
			if (serverPropSpecificTypeCache == null) {
				serverPropSpecificTypeCache = new HashMap<String, BserverProperty>();
			}
			serverPropSpecificTypeCache.put(bserverProp.getPropertyKey(), bserverProp);
			// Put back unconditionally so that a newly created type map is registered.
			serverPropertyTypeCache.put(bserverProp.getPropertyType(), serverPropSpecificTypeCache);

			DataCacheManager.putServerPropertyTypeHash(serverPropertyTypeCache);
		}

		getLogger().log(Level.INFO, "updateServerPropertyCache: Exit");
	}

	/**
	 *returns server property list from DB
	 *
	 * @param bSession
	 * @return
	 * @throws CatalogException
	 */
	public List<BserverProperty> getAllSharedConfigListFromDB(String sortBy, boolean asc, Bsession bSession, Long propertyId) 
			throws CatalogException {
		List<BserverProperty> sharedConfigList = new ArrayList<BserverProperty>();		
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

		    ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();			
			// propertyId must not be null, since unboxing it would fail. Zero or a negative value
			// means no id filter, so all properties are returned.
			if (propertyId > 0L) {
			  SearchCriteria search = new SearchCriteria("serverPropertyId", "=", propertyId);
			  searchCriteria.add(search);
			}
			
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			// sortBy names a mapped property; asc chooses the direction.
			SortCriteria sortCriteria = new SortCriteria(sortBy);
			sortCriteria.setAscendingOrder(asc);
			sortCriteriaList.add(sortCriteria);
			
			sharedConfigList = DataAccessHelper.executeQuery(bSession, session, new BserverProperty(), searchCriteria,
					sortCriteriaList);
			
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = {};
			throw new CatalogException("admin.facade", "admin.facade.error.getSharedConfigList", vargs, e, bSession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("admin.facade", "admin.facade.error.getSharedConfigList", vargs, e, bSession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return sharedConfigList;	
	}	

	public List<ServerPropertyDTO> getPagedSharedConfigList(Bsession bsession, List<String> propertyTypeLst, 
			String searchTerm, Long pageNo, Long pageSize) {
	  // Never throws. On any failure, including a null pageNo or pageSize, it logs and returns an
	  // empty list.
	  getLogger().log(Level.FINE, "getPagedSharedConfigList: Enter");		
	  List<ServerPropertyDTO> returnList = new ArrayList<ServerPropertyDTO>();
	  try	  {	  
		 CustomHibernateSession chSession = new CustomHibernateSession(factory);
		 Session session = chSession.getSession();		

		 Map<String,Object> namedParam = new HashMap<String, Object>();
		
		  StringBuffer query = new StringBuffer("Select new com.mitevan.epim.restservice.model.ServerPropertyDTO(serverProp.serverPropertyId,serverProp.propertyKey,serverProp.propertyValue,")
		  .append("serverProp.propertyType,serverProp.description) from ")
		  .append(BserverProperty.class.getName()).append(" serverProp where serverProp.propertyType in (:serverPropTypes) ");
		  
		  // searchTerm is only upper-cased. Any % or _ wildcard must already be in it, otherwise
		  // the LIKE acts as an exact match on the upper-cased key. For example, "mail%" becomes
		  // "MAIL%" and matches keys starting with MAIL in any case.
		  if (searchTerm != null) {
			  query.append(" and upper(serverProp.propertyKey) like (:searchTerm) ");
			  namedParam.put("searchTerm", searchTerm.toUpperCase());
		  }
		  query.append(" order by serverProp.propertyKey");
		  
		  // propertyTypeLst feeds the IN clause, so it should hold at least one type.
		  namedParam.put("serverPropTypes", propertyTypeLst);
		
		  returnList = DataAccessHelper.executeQuery(bsession, session, query.toString(), namedParam,pageNo.intValue(),pageSize.intValue());
		}
		catch(Exception e) {
			getLogger().log(Level.SEVERE, "getPagedSharedConfigList: Error while retrieving data");			
		} 		
		
		getLogger().log(Level.FINE, "getPagedSharedConfigList: Exit");	
		
		return returnList;	
	}

	public Long getSharedConfigListTotalCount(Bsession bsession, List<String> propertyTypeLst, String configName) {
		// Returns 0L both when nothing matches and when the query fails. Callers cannot tell these
		// two cases apart.
		getLogger().log(Level.FINE, "getSharedConfigListTotalCount: Enter");		
		
		try	{			
		 CustomHibernateSession chSession = new CustomHibernateSession(factory);
		 Session session = chSession.getSession();
		
         Map<String,Object> namedParam = new HashMap<String, Object>();
	    
		  StringBuffer query = new StringBuffer("select count(*) from ")
		  .append(BserverProperty.class.getName()).append(" serverProp where serverProp.propertyType in (:serverPropTypes) ");
		  
		  // Uses the same filter as getPagedSharedConfigList, so the total matches the paged rows
		  // for the same arguments.
		  if (configName != null) {
			  query.append(" and upper(serverProp.propertyKey) like (:searchTerm) ");
			  namedParam.put("searchTerm", configName.toUpperCase());
		  }		  
		  
		  namedParam.put("serverPropTypes", propertyTypeLst);		  
		
		  List<Long> returnList = DataAccessHelper.executeQuery(bsession, session, query.toString(), namedParam);
		  
		  if (returnList != null && !returnList.isEmpty())	{
			  // count(*) yields a single row, so only the first element is used.
			  return returnList.get(0);
		  }		
		}
		catch(Exception e) {
			getLogger().log(Level.SEVERE, "getSharedConfigListTotalCount: Error while retrieving data");			
		} 		
		getLogger().log(Level.FINE, "getSharedConfigListTotalCount: Exit");			
		
		return 0L;
	}	

    /**
     * Store the buser.<br>
     *
     * @param buser
     */
    public Buser storeUser(Buser buser, Bsession bsession) throws CatalogException {

        Transaction trx = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.INFO, "Enter - buser: " + buser.getLogin());

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // Determine if this is a new user
            boolean isNewUser = false;
            if (buser.getUserId() == null || buser.getUserId() <= 0) {
                isNewUser = true;
            }

            if (buser.getUserId() == null) {
                if (DataAccessHelper.objectExists(buser, "login", buser.getLogin(), bsession, session)) {
                    // HOW CAN WE ASSOCIATE this exception WITH A LOGIN FIELD
                    Object[] vargs =
                    { buser.getLogin() };
                    throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicate", vargs, bsession);
                }
            }

            // unless set to true, users may not have the same name as a group (role)
            String allowIdenticalNames = env.getConfigProperty("users.groups.allowIdenticalNames");

            allowIdenticalNames = allowIdenticalNames.trim();

            if (!(allowIdenticalNames.equalsIgnoreCase("true"))) {

                // check group table to make sure that this user name is not
                // already being used by a group
                ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", buser.getLogin());
                searchCriteria.add(mySearchCriteria);
                ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                List<Bgroup> bgroupList = DataAccessHelper.executeQuery(bsession, session, new Bgroup(), searchCriteria,
                        sortCriteria);
                if (bgroupList.size() != 0) {
                    // HOW CAN WE ASSOCIATE this exception WITH A LOGIN FIELD
                    Object[] vargs =
                    { buser.getLogin() };
                    throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicateGroupName", vargs, bsession);

                }
            }

            boolean isCreatingFromldap = false;

            if (buser.getUserId() == null) {
                // first validate if actor has permissions to do the operation
                //
                boolean canCreate = false;

                if (buser.getLdapInd() != null && buser.getLdapInd() == 1) {
                    // creating an ldap user is always permitted
                    canCreate = true;

                    // reset the password
                    buser.setPswd("password");

                    // no session user to check privilege against
                    if (bsession == null || bsession.getBuser() == null || bsession.getBuser().getUserId() == null) {
                        isCreatingFromldap = true;
                    }
                } else {
                    canCreate = SecurityFacade.getInstance().canCreateObject("Buser", bsession);
                }

                if (!canCreate) {

                    // get create string from propertyProperties using bsession
                    String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
                    Object[] vargs =
                    { msg, buser.getLogin() };

                    throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
                }

                // generate UUID...
                buser.setUuid(DataAccessHelper.generateUUID());

                // record some creation data
                if (isCreatingFromldap) {
                    buser.setCreatedBy(new Long(1));
                } else if (bsession != null) {
                    buser.setCreatedBy(bsession.getBuser().getUserId());
                } else {
                    buser.setCreatedBy(new Long(1));
                }

                buser.setCreationDatetime(new Timestamp(System.currentTimeMillis()));

                // encrypt password
                String encryptedPassword = null;
                if (buser.getPswd() != null) {
                    encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());
                }

                buser.setPswd(encryptedPassword);
            } else {
                // check if trying to update system

                // if the actor is indeed the system then allow the operation, but only make sure he/she can change the
                // password
                if (buser.getUserId().intValue() == 1 && DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {

                    // only the system login itself may be edited here
                    if (buser.getLogin().equalsIgnoreCase("system")) {

                        // retrieve existing user
                        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(); // should never be null
                        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>(); // may be null
                        SearchCriteria mySearchCriteria = new SearchCriteria("login", "=", buser.getLogin());
                        searchCriteria.add(mySearchCriteria);

                        List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria,
                                sortCriteria);
                        if (userList.size() == 1) {
                            Buser oldUser = userList.get(0);
                            // Encrypt password  only if the new password is different from the old one
                            if (!buser.getPswd().trim().equals(oldUser.getPswd().trim())) {

                                String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());

                                buser.setPswd(encryptedPassword);

                            }

                            trx = session.beginTransaction();
                            session.evict(oldUser);

                            buser.setLastUpdateBy(bsession.getBuser().getUserId());

                            // generate UUID...
                            if (buser.getUuid() == null || buser.getUuid().length() == 0) {
                                buser.setUuid(DataAccessHelper.generateUUID());
                            }

                            session.saveOrUpdate(buser);

                            DataAccessHelper.commitHibernateTrx(trx);

                        }
                    } else {
                        String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
                        Object[] vargs =
                        { msg, buser.getLogin() };

                        throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
                    }
                } else {
                    // check if can make change
                    if (!buser.canEdit() || buser.getUserId().intValue() == 1) {
                        // get edit string from propertyProperties using bsession
                        String msg = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
                        Object[] vargs =
                        { msg, buser.getLogin() };

                        throw new CatalogException("admin.facade", "facade.privilege.error", vargs, bsession);
                    }

                    // check if yet there is another user with the same name
                    Buser duplicate = getUser(buser.getLogin(), bsession);

                    if (duplicate != null && duplicate.getUserId().intValue() != buser.getUserId().intValue()) {
                        Object[] vargs =
                        { buser.getName() };
                        throw new CatalogException("admin.facade", "admin.facade.error.storeUser.duplicate", vargs, bsession);
                    }

                    if (buser.getUserId() != null) {
                        boolean objExists = DataAccessHelper.objectExists(buser, "userId", buser.getUserId(), bsession, session);
                        // check if the user being used exists in the db
                        if (!objExists) {
                            buser.setUserId(null);//if not, this user is added as new user.
                        }
                    }

                    // retrieve existing user
                    ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>(); // should never be null
                    ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>(); // may be null
                    SearchCriteria mySearchCriteria = new SearchCriteria("userId", "=", buser.getUserId());
                    searchCriteria.add(mySearchCriteria);

                    List<Buser> userList = DataAccessHelper.executeQuery(bsession, session, new Buser(), searchCriteria,
                            sortCriteria);
                    if (userList.size() == 1) {
                        Buser oldUser = userList.get(0);

                        String oldEncryptedPassword = "";
                        if (oldUser.getPswd() != null) {
                            oldEncryptedPassword = oldUser.getPswd().trim();
                        }

                        // encrypt password only if the new password is different from the old one
                        if (!buser.getPswd().trim().equals(oldEncryptedPassword)) {
                            String encryptedPassword = CryptoHelper.getInstance().encodeUsingSecretKey(buser.getPswd());

                            buser.setPswd(encryptedPassword);
                        }

                        // Must evict the buser record in the current session
                        session.evict(oldUser);
                    }
                }
            }

            // Audit info
            if (isCreatingFromldap) {
                buser.setLastUpdateBy(new Long(1));
            } else {
                Long uId = buser.getUserId();
                if (bsession != null) {
                    uId = ((bsession.getBuser()).getUserId());
                }
                buser.setCreatedBy(uId);
                buser.setLastUpdateBy(uId);
            }

            buser.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

            // generate UUID...
            if (buser.getUuid() == null || buser.getUuid().length() == 0) {
                buser.setUuid(DataAccessHelper.generateUUID());
            }

            // save or update
            trx = session.beginTransaction();
            session.saveOrUpdate(buser);
            DataAccessHelper.commitHibernateTrx(trx);
            if (isNewUser) {
                AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "new");
            } else {
                AMQPClientHelper.getInstance().publishUserTopicMessage(buser, "update");
            }
        } catch (Exception e) {

            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException)
                throw ((CatalogException) e);
            else {
                Object[] vargs =
                { buser.getLogin() };
                throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
            }

        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

                Object[] vargs =
                { buser.getLogin() };
                throw new CatalogException("admin.facade", "admin.facade.error.storeUser", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return buser;
    }

    public Map<String, BserverProperty> loadServerConfigPropertyMap() {

        Map<String, BserverProperty> returnMap = new HashMap<String, BserverProperty>();
        BserverProperty serverProp;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        CustomDbConnection customConnection = null;
        try {

            // Get the connection
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            StringBuffer sql = new StringBuffer(
                    "select server_property_id, property_key, description, property_value, property_type from B_SERVER_PROPERTY")
                    .append(" where property_type='").append("SharedConfiguration").append("'");
            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            while (rs.next()) {
                serverProp = new BserverProperty();
                serverProp.setServerPropertyId(rs.getLong(1));
                serverProp.setPropertyKey(rs.getString(2));
                serverProp.setDescription(rs.getString(3));
                serverProp.setPropertyValue(rs.getString(4));
                serverProp.setPropertyType(rs.getString(5));
                returnMap.put(rs.getString(2), serverProp);
            }
            rs.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e1) {
            }
        }

        return returnMap;
    }

    private HashMap<Long, Long> getUserIdMapWithReadPermission(final Long userId, Bsession bsession) throws CatalogException {

        final HashMap<Long, Long> userIdMap = new HashMap<Long, Long>();

        PreparedStatement st = null;
        ResultSet rs = null;

        getLogger().log(Level.INFO, "Enter ");

        CustomDbConnection customConnection = null;

        try {

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            String sql = "select distinct OBJ_ID " + " FROM B_OBJ_SECURITY" + " where OBJ_NAME = '" + "Buser"
                    + "'" + " and PERMISSION_BITMASK > 0 and (USER_ID  = " + userId.toString() + " OR"
                    + " GROUP_ID in ( select GROUP_ID from B_GROUP_USER where USER_ID = " + userId.toString() + " ) )";

            long tmpUserId = 0;
            st = conn.prepareStatement(sql);

            rs = st.executeQuery();

            while (rs.next()) {
                tmpUserId = rs.getLong(1);
                userIdMap.put(tmpUserId, tmpUserId);
            }

            rs.close();

            st.close();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs =
            { "" };
            throw new CatalogException("admin.facade", "admin.facade.error.getUserIdListWithReadPermission", vargs, e, bsession);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ignoreException) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ignoreException) {
                }
            }

            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs =
                { "" };
                throw new CatalogException("admin.facade", "admin.facade.error.getUserIdListWithReadPermission", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return userIdMap;
    }
}
