package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for storing master repositories, their attribute mappings, variant child mappings and
 * view settings. It pairs a Hibernate session with a plain JDBC connection for work done through
 * database procedures and SQL.
 */
public class RepositoryFacade extends BaseFacade {

  private SessionFactory factory;
  /**
   * Loaded on first need and then kept for the life of this instance, so later saves reuse the
   * same group object without another lookup.
   */
  private BrepositoryGroup defaultRepositoryGroup = null;

    /**
     * Saves the repository and replaces its whole set of format attribute mappings with the given
     * list. It then builds the snapshot table and the no-preference view and records the system
     * view name. The list must not be null; an empty list leaves the repository with no mappings.
     */
    public BmasterRepository storeMasterRepository(BmasterRepository bmasterRepository,
                                                   List<BrepositoryFmtAttrMapping> brepositoryFmtAttrMappingList,
                                                   Bsession bsession)throws CatalogException {

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();
        getLogger().log(Level.FINE, "Enter");

            // Check for duplicate named object
            StringBuffer errorMsg = new StringBuffer();
            // This name check runs for both new and existing repositories, before any privilege
            // check.
            if (DataAccessHelper.doCheckObjectDuplicateName(bmasterRepository.getName(), bmasterRepository.getMasterRepositoryId(),
                    bmasterRepository, null, bsession, errorMsg)) {
                Object[] vargs = {bmasterRepository.getName(), errorMsg.toString()};
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.duplicate", vargs, bsession);
            }
            // Only a null id marks a repository as new. Only new repositories get the create
            // privilege check, creation stamps and rule repository mappings.
            boolean isNewRepository = false;
            if (bmasterRepository.getMasterRepositoryId() == null) {
                isNewRepository = true;
                // Check privilege
                boolean canCreate = SecurityFacade.getInstance().canCreateObject("BmasterRepository", bsession);
                if (!canCreate) {
                    Object[] vargs = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession), bmasterRepository.getName()};
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }
                bmasterRepository.setCreatedBy(bsession.getBuser().getUserId());
                bmasterRepository.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
                // Check privilege
                if (!bmasterRepository.canEdit()) {
                    Object[] vargs = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession), bmasterRepository.getName()};
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }
                BmasterRepository duplicate = getMasterRepository(bmasterRepository.getName(), bsession);
                if (duplicate != null) {
                    if (bmasterRepository.getMasterRepositoryId() == null || (duplicate.getMasterRepositoryId().intValue() != bmasterRepository.getMasterRepositoryId().intValue())) {
                        Object[] vargs = {bmasterRepository.getName()};
                        throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.duplicate", vargs, bsession);
                    }
                }
                if (bmasterRepository.getMasterRepositoryId() != null) {
                    if (!DataAccessHelper.objectExists(bmasterRepository, "masterRepositoryId", 
                            bmasterRepository.getMasterRepositoryId(), bsession, session)) {
                        // Save as new object starting with new id
                        bmasterRepository.setMasterRepositoryId(null);
                        isNewRepository = true;
                    }
                }
            }
            // A repository saved without a sequence number gets 9999.
            if (bmasterRepository.getSequenceNum() == null) {
                bmasterRepository.setSequenceNum(new Long(9999));
            }
            // Group id 1 is used whenever no group was set on the repository.
            if (bmasterRepository.getBrepositoryGroup() == null) {
                // Fall back to the default repository group
                if (defaultRepositoryGroup == null) {
                    defaultRepositoryGroup = getRepositoryGroupById(new Long(1), bsession);
                }
                bmasterRepository.setBrepositoryGroup(defaultRepositoryGroup); 
            }
            bmasterRepository.setLastUpdateBy(bsession.getBuser().getUserId());
            bmasterRepository.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
            
            // The tab name is set before the save so that it is stored with this update.
            setTabName(bmasterRepository);
            
            // For a new repository this save assigns the generated id, which every later step
            // uses.
            session.saveOrUpdate(bmasterRepository);
            
            // Collects the format attributes of mappings flagged searchable (indicator exactly 1).
            // A null indicator or any other value is left out of the snapshot table.
            ArrayList<BformatAttr> relationColumnFormatAttrList = new ArrayList<BformatAttr>();

            if (isNewRepository) {
                doAddRuleRepositoryMappings(bmasterRepository.getMasterRepositoryId(), 
                        true, bmasterRepository.getBprofile().getProfileId(), session);    
            }
            
            // Remove old mappings
            DataAccessHelper.sessionDelete(session, "from BrepositoryFmtAttrMapping rfam " +
                     "where rfam.bmasterRepository.masterRepositoryId", "id", bmasterRepository.getMasterRepositoryId());
                    
            // Store the new mappings
            Iterator<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingIterator = brepositoryFmtAttrMappingList.iterator();
            while (repositoryFmtAttrMappingIterator.hasNext()) {
                BrepositoryFmtAttrMapping repositoryFmtAttrMapping = repositoryFmtAttrMappingIterator.next();
                // Each mapping is bound to this repository before saving, whatever repository it
                // carried before.
                repositoryFmtAttrMapping.setBmasterRepository(bmasterRepository);
                session.saveOrUpdate(repositoryFmtAttrMapping);
                if (repositoryFmtAttrMapping.getSearchableInd() != null &&
                        repositoryFmtAttrMapping.getSearchableInd().longValue() == 1L) {
                    // set up the snapshot table
                    relationColumnFormatAttrList.add(repositoryFmtAttrMapping.getBformatAttr()); 
                }
            }
            
            // The repository and its mappings are committed here. A failure in the snapshot, view
            // or column-limit steps below does not take back what this commit stored.
            DataAccessHelper.commitHibernateTrx(trx);
            
            storeSnapshotTable(bsession, bmasterRepository, relationColumnFormatAttrList);
 
            // Check that the number of attributes selected for this repository does not
            // exceed the maximum number of columns allowed in a view.
            if (brepositoryFmtAttrMappingList.size() > DataAccessHelper.getMaxViewColumns()) {
                Object[] vargs = {bmasterRepository.getName()};
                    throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.tooManyAttributes", vargs, null);
            }
            
            // Call PL/SQL procedure to create current "no preference" view
                CallableStatement st = conn.prepareCall("{call epim_create_no_pref_view(?,?)}");
                st.setInt(1, bmasterRepository.getMasterRepositoryId().intValue());            
                st.setInt(2, 1);
                st.execute(); 
                conn.commit();
            
            // Example: repository id 42 gives the view name "EPIM_REP_V42".
            String systemViewName = new StringBuilder("EPIM_REP_V")
                    .append(bmasterRepository.getMasterRepositoryId().toString()).toString();
            // A fresh transaction is needed because the first one was committed above.
            trx = session.beginTransaction();            
            bmasterRepository.setSystemViewName(systemViewName);
            session.saveOrUpdate(bmasterRepository);
            
            DataAccessHelper.commitHibernateTrx(trx);
            
            // Flush master repository cache
            DataCacheManager.removeMasterRepositoryObject(bmasterRepository.getMasterRepositoryId(), bsession);
            DataCacheManager.removeItemSecurityMap(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeMasterDetail(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeLinkRelationshipList(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeRepositoryAttrNameList(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeRepositoryFmtAttrMappingList(bmasterRepository.getMasterRepositoryId());
            
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: "+e.getMessage());
            getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch(Exception ee) {
                getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
            }
            // A CatalogException passes through unchanged. Any other exception is wrapped with the
            // repository name.
            if(e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = {bmasterRepository.getName()};
            throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", vargs, e, 
                    bsession);
        } finally {
            // An exception thrown from this finally block replaces any exception already on its
            // way out of the method.
            try { 
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) { 
                getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
                Object[] vargs = {bmasterRepository.getName()};
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", vargs, e, bsession);
            }
            try {
                // A failure while closing the JDBC connection is dropped without logging.
                if (customConnection != null){
                    customConnection.closeIfLocal();
                }
            } catch(Exception e){
            }
        }
        // Reached only when no exception was thrown.
        getLogger().log(Level.INFO, "Exit");
        return bmasterRepository;
    }

    /**
     * Reads the variant child attribute mappings of one repository. No sort criteria are given, so
     * the order is whatever the query returns.
     */
    public ArrayList<BvariantsChildAttrMapping> getVariantsChildAttrMappingList(Long masterRepositoryId, Bsession bsession) throws CatalogException {
        ArrayList<BvariantsChildAttrMapping> variantsChildAttrMappingList = new ArrayList<BvariantsChildAttrMapping>();
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            variantsChildAttrMappingList = (ArrayList<BvariantsChildAttrMapping>) DataAccessHelper.executeQuery(bsession, session, new BvariantsChildAttrMapping(), searchCriteria, sortCriteria);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: "+e.getMessage());
            getLogger().severe(e);
            if(e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = {""};
            throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepositoryProperties", vargs, e,
                    bsession);
        } finally {
            try { 
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) { 
                getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
                Object[] vargs = {""};
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepositoryProperties", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return variantsChildAttrMappingList;
    }

    /**
     * Replaces all variant child attribute mappings of the repository with the given list. A null
     * list only deletes them. The method returns true whenever it does not throw.
     */
    public boolean storeVariantsChildAttrMappingList(Long masterRepositoryId, ArrayList<BvariantsChildAttrMapping> variantsChildAttrMappingList,
                                                     Bsession bsession) throws CatalogException {
        boolean ret = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();
            // Remove old mappings
            DataAccessHelper.sessionDelete(session, "from BvariantsChildAttrMapping vcam " +
                        "where vcam.bmasterRepository.masterRepositoryId", "id", masterRepositoryId);
            // The flush sends the deletes to the database before the new rows are inserted in the
            // same transaction.
            session.flush();
            if (variantsChildAttrMappingList != null) {
                Iterator<BvariantsChildAttrMapping> iterator = variantsChildAttrMappingList.iterator();
                BvariantsChildAttrMapping mapping = null;
                while (iterator.hasNext()) {
                    mapping = iterator.next();
                    // Set key to null so that they are always unique
                    mapping.setVariantsChildAttrMappingId(null);
                    session.saveOrUpdate(mapping);
                }
            }
            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: "+e.getMessage());
            getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch(Exception ee) {
                getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
            }
            if(e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = {""};
            throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepositoryProperties", vargs, e,
                    bsession);
        } finally {
            try { 
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) { 
                getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
                Object[] vargs = {""};
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepositoryProperties", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return ret;
    }

    /**
     * Saves repository properties, renames the friendly view when the tab name changed, and keeps
     * snapshot key-value storage in step with the repository flag. It also marks the default view
     * as the only primary view.
     */
    public BmasterRepository storeMasterRepositoryProperties(BmasterRepository bmasterRepository, Bsession bsession) throws CatalogException {

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        try {
            getLogger().log(Level.FINE, "Enter");
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();
            
            // A new repository, with a null id, gets creation stamps only. The edit privilege and
            // duplicate name checks apply only to existing ids.
            if (bmasterRepository.getMasterRepositoryId() == null) {
                bmasterRepository.setCreatedBy(bsession.getBuser().getUserId());
                bmasterRepository.setCreationDatetime(new Timestamp(System.currentTimeMillis()));                
            } else {
                // Check privilege
                if (!bmasterRepository.canEdit()) {
                    Object[] vargs = {getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession), bmasterRepository.getName()};
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }
                // Check for duplicate named object
                StringBuffer errorMsg = new StringBuffer();
                if (DataAccessHelper.doCheckObjectDuplicateName(bmasterRepository.getName(), bmasterRepository.getMasterRepositoryId(),
                        bmasterRepository, null, bsession, errorMsg)) {
                    Object[] vargs = {bmasterRepository.getName(), errorMsg.toString()};
                    throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.duplicate", vargs, bsession);
                }

                // An id that no longer exists in the database is cleared, so the save below
                // inserts a new row.
                if (bmasterRepository.getMasterRepositoryId() != null) {
                    if (!DataAccessHelper.objectExists(bmasterRepository, "masterRepositoryId", 
                            bmasterRepository.getMasterRepositoryId(), bsession, session)) {
                        // Save as new object starting with new id
                        bmasterRepository.setMasterRepositoryId(null);
                    } else {
                        // See if the tab name changed and is different from what is in the DB
                        String oldTabName = "";
                        PreparedStatement stmt = null;
                        ResultSet rs = null;
                        try {
                            // The stored tab name is looked up by repository name, not by id. No
                            // matching row leaves oldTabName empty, and the view is then not
                            // recreated.
                            stmt = conn.prepareStatement("select tab_name from b_master_repository where name = ?");
                            stmt.setString(1, bmasterRepository.getName());
                            rs = stmt.executeQuery();
                            if (rs.next()) {
                                oldTabName = rs.getString(1);
                            }
                            if (oldTabName.length() > 0) {
                                // Tab names that differ only in letter case count as unchanged.
                                if (!oldTabName.equalsIgnoreCase(bmasterRepository.getTabName())) {
                                    recreateFriendlyView(oldTabName, bmasterRepository, bsession, conn);
                                    // Clearing the session evicts everything it holds and drops
                                    // unflushed changes. The saveOrUpdate below attaches
                                    // bmasterRepository again.
                                    session.clear();
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while checking or renaming is reported as a tab name
                            // error that carries only the message text.
                            Object[] vargs = {e.getMessage()};
                            throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.tabname", 
                                    vargs, bsession);
                        } finally {
                            try {
                                if (rs != null) {
                                    rs.close();
                                }
                            } catch (Exception e) { }
                            try {
                                if (stmt != null) {
                                    stmt.close();
                                }
                            } catch (Exception e) { }
                        }
                    }
                }
            }

            bmasterRepository.setLastUpdateBy(bsession.getBuser().getUserId());
            bmasterRepository.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
            session.saveOrUpdate(bmasterRepository);

            // Add the snapshot table
            if (bmasterRepository.getIncludeSnapshotKvInd() != null &&
                    bmasterRepository.getIncludeSnapshotKvInd().intValue() == 1) {
                // Need to determine if we use key value columns or key value table
                BserverProperty keyValueColumnUsageProp = AdminFacade.getInstance().getServerProperty(
                        "KEY_VALUE_PAIRS_AS_JSON_COLUMN", bsession);
                String keyValueColumnUsage = keyValueColumnUsageProp.getPropertyValue();
                // Only the property value "true", in any letter case, selects the JSON column. A
                // null value or anything else uses the separate key-value table.
                if (keyValueColumnUsage != null && keyValueColumnUsage.equalsIgnoreCase("true")) {
                    ensureSnapshotKeyValueColumnExists(bmasterRepository.getMasterRepositoryId(), conn);
                } else {
                    // Make sure a key value table actually exists
                    boolean kvExists = doesSnapshotKeyValueTableExist(bmasterRepository.getMasterRepositoryId(), conn);
                    // The table is created only when it is missing, so repeated saves do not
                    // recreate it.
                    if (!kvExists) {
                        createSnapshotKVTable(bmasterRepository, bsession, conn);
                    }
                }
            } else {
                // Clear the snapshot key value data
                clearSnapshotKVTable(bmasterRepository, bsession, conn);
            }
            // The chosen default view becomes the only primary view of this repository. Every
            // other view of the repository is switched off.
            if (bmasterRepository.getDefaultViewId() != null) {
                Bview vw = getView(bmasterRepository.getDefaultViewId(), bsession);
                if (vw != null) {
                    vw.setPrimaryViewInd(new Long(1));
                    session.saveOrUpdate(vw);
                    // Set the primary view indicator off for all other views
                    List<Bview> repList = null;
                    ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                    SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", 
                            "=", bmasterRepository.getMasterRepositoryId());
                    searchCriteria.add(mySearchCriteria);
                    ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
                    repList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteria, sortCriteria);
                    if ((repList != null) && (repList.size() > 0)) {
                        Iterator<Bview> it = repList.iterator();
                        while (it.hasNext()) {
                            Bview anotherView = (Bview)it.next();
                            // Views are compared by int value of their ids.
                            if (anotherView.getViewId().intValue() != bmasterRepository.getDefaultViewId().intValue()) {
                                anotherView.setPrimaryViewInd(new Long(0));
                                session.saveOrUpdate(anotherView);
                            }
                        }
                    }
                } else {
                    // A default view id that no longer resolves to a view is cleared on the
                    // repository.
                    bmasterRepository.setDefaultViewId(null);
                }
            }


            DataAccessHelper.commitHibernateTrx(trx);
            // Only the cached repository object is removed here. The other repository caches are
            // left as they are.
            DataCacheManager.removeMasterRepositoryObject(bmasterRepository.getMasterRepositoryId(), bsession);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: "+e.getMessage());
            getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch(Exception ee) {
                getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
            }
            if(e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = {bmasterRepository.getName()};
            throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepositoryProperties", vargs, e,
                    bsession);
        } finally {
            try { 
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
                // The connection is closed inside the same try as the session. If closing the
                // session throws, this close does not run.
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) { 
                getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
                Object[] vargs = {bmasterRepository.getName()};
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepositoryProperties", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return bmasterRepository;
    }

    /**
     * Writes only the validation status column through plain JDBC, without loading the entity. A
     * null id changes nothing. A non-null id requires a non-null validation status.
     */
    public BmasterRepository storeMasterRepositoryValidationStatus(BmasterRepository rep, Bsession bsession) throws CatalogException {

        Transaction trx = null;
        getLogger().log(Level.FINE, "Enter");
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            if (rep.getMasterRepositoryId() != null) {
                // Both values are ints written straight into the SQL text. Example: status 2 and
                // id 15 give "UPDATE B_MASTER_REPOSITORY SET VALIDATION_STATUS = 2 WHERE
                // MASTER_REPOSITORY_ID = 15".
                String sql = new StringBuilder("UPDATE B_MASTER_REPOSITORY SET VALIDATION_STATUS = ")
                        .append(rep.getValidationStatus().intValue())
                        .append(" WHERE MASTER_REPOSITORY_ID = ")
                        .append(rep.getMasterRepositoryId().intValue()).toString();
                PreparedStatement st = conn.prepareStatement(sql);
                st.execute(); st.close();
            }
            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: "+e.getMessage());
            getLogger().severe(e);
            if(e instanceof CatalogException) {
                throw (CatalogException)e;
            }
            Object[] vargs = {rep.getName()};
            throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepositoryProperties", vargs, e,
                    bsession);
        } finally {
            try { 
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) { 
                getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
                Object[] vargs = {rep.getName()};
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepositoryProperties", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return rep;
    }

    /**
     * Convenience overload that always requests the snapshot job.
     */
    public Long updateRepositoryFmtAttrMappingAttrDefault(Long masterRepositoryId, HashMap<Long, BrepositoryFmtAttrMapping> repoFmtAttrMappingAttrDefaultHashMap, Bsession bsession) throws CatalogException {
        boolean doSnapshotJob = true;
        return updateRepositoryFmtAttrMappingAttrDefault(masterRepositoryId, repoFmtAttrMappingAttrDefaultHashMap, doSnapshotJob, bsession);
    }


}
