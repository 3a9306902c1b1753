package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade for deleting a master repository with everything that hangs off it, and for reading a
 * repository's format attributes and format attribute mappings.
 */
public class RepositoryFacade extends BaseFacade {

    private SessionFactory factory;

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

    /**
     * One link facade instance is shared by every RepositoryFacade and used for the link deletes
     * in deleteMasterRepository.
     */
    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();




    /**
     * deleteMasterRepository deletes the master repository
     * @param masterRepositoryId
     * @param bsession
     * @return boolean
     * @throws CatalogException
     */
    public boolean deleteMasterRepository(Long masterRepositoryId, Bsession bsession)
    throws CatalogException {
        boolean returnValue = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;

        // Only PostgreSQL gets IF EXISTS. On other databases, dropping a missing view throws, and
        // the catch blocks around each DROP VIEW absorb that.
        String ifExistsStr = "";
        if (DataAccessHelper.isPostgreSQL)
            ifExistsStr = " IF EXISTS ";

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - masterRepositoryId: " +  masterRepositoryId);

            // The cached repository object is dropped before any work starts. It is removed again
            // with the other caches once the final commit succeeds.
            DataCacheManager.removeMasterRepositoryObject(masterRepositoryId, bsession);

            ArrayList searchCriteria = new ArrayList();
            SearchCriteria mySearchCriteria =
                new SearchCriteria("masterRepositoryId", "=", masterRepositoryId);
            searchCriteria.add(mySearchCriteria);
            ArrayList sortCriteria = new ArrayList();

            BmasterRepository bmasterRepository = null;
            List masterList =
                DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(),
                                              searchCriteria, sortCriteria);
            // Only an exact single match is accepted. Zero or several rows leave the repository
            // null, which is reported as a privilege error.
            if (masterList.size() == 1)
                bmasterRepository = (BmasterRepository)masterList.get(0);

            // privilege
            if (bmasterRepository == null || bmasterRepository.canDelete() == false) {
                // With no repository found, the repository name in the message is an empty string.
                Object[] vargs = {
                                 getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete",
                                                                        bsession),
                                 (bmasterRepository == null ? "" : bmasterRepository.getName())};
                throw new CatalogException("repository.facade", "facade.privilege.error", vargs,
                                           bsession);
            }
            // Detaches the loaded repository so the session no longer tracks it while its row and
            // dependents are removed by queries later on.
            session.evict(bmasterRepository);
            session.flush();
            // make sure you delete any link relationships where this repository is either the parent or child
            List<BlinkRelationship> relationshipListForParent =
                getParentLinkRelationshipList(masterRepositoryId, bsession);
            List<BlinkRelationship> relationshipListForChild =
                getChildLinkRelationshipList(masterRepositoryId, bsession);
            // Keyed by link relationship id. A relationship where this repository is both parent
            // and child appears in both lists but is deleted only once.
            HashMap delMap = new HashMap();
            Iterator relIterator = relationshipListForParent.iterator();

            while (relIterator.hasNext()) {
                BlinkRelationship linkRelationship = (BlinkRelationship)relIterator.next();
                if (!delMap.containsKey(linkRelationship.getLinkRelationshipId())) {
                    delMap.put(linkRelationship.getLinkRelationshipId(), "deleted");
                    rlf_.deleteLinkRelationship(linkRelationship.getLinkRelationshipId(),
                                                bsession);
                }
            }

            relIterator = relationshipListForChild.iterator();
            while (relIterator.hasNext()) {
                BlinkRelationship linkRelationship = (BlinkRelationship)relIterator.next();
                if (!delMap.containsKey(linkRelationship.getLinkRelationshipId())) {
                    delMap.put(linkRelationship.getLinkRelationshipId(), "deleted");
                    rlf_.deleteLinkRelationship(linkRelationship.getLinkRelationshipId(),
                                                bsession);
                }
            }
            // start the 1st transaction to delete data rows from transactional tables
            trx = session.beginTransaction();

            // The first transaction covers job data only. Every statement below selects through
            // Bjob, so these run before the Bjob rows themselves are deleted.
            DataAccessHelper.sessionDelete(session,
                                           "from BjobHistory eh where eh.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);


            // delete data rows from the batch tables
            DataAccessHelper.sessionDelete(session,
                                           "from BbatchItemState h where h.jobId in ( select j.jobId from Bjob j where j.bmasterRepository.masterRepositoryId = " +
                                           masterRepositoryId + ")");
            // Batch item states and batch states are found through their job ids, so they must go
            // while the jobs still exist.
            DataAccessHelper.sessionDelete(session,
                                           "from BbatchState h where h.jobId in ( select j.jobId from Bjob j where j.bmasterRepository.masterRepositoryId = " +
                                           masterRepositoryId + ")");
            // delete data rows associated with migration

            DataAccessHelper.sessionDelete(session,
                                           "from BmigrationObj h where h.bjob.jobId in ( select j.jobId from Bjob j where j.bmasterRepository.masterRepositoryId = " +
                                           masterRepositoryId + ")");
            // delete jobObject set data rows
            DataAccessHelper.sessionDelete(session,
                                           "from BjobObjectSetEntry h where h.bjobObjectSet.jobObjectSetId in ( select j.jobObjectSetId from BjobObjectSet j where j.bjob.jobId in ( select k.jobId from Bjob k where k.bmasterRepository.masterRepositoryId = " +
                                           masterRepositoryId + "))");
            // Object sets are removed after their entries (previous statement) and before Bjob,
            // because both locate rows through Bjob.
            DataAccessHelper.sessionDelete(session,
                                           "from BjobObjectSet h where h.bjob.jobId in ( select j.jobId from Bjob j where j.bmasterRepository.masterRepositoryId = " +
                                           masterRepositoryId + ")");
            // delete jobs
            DataAccessHelper.sessionDelete(session,
                                           "from Bjob j where j.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);


            DataAccessHelper.sessionDelete(session,
                                           "from BjobAbort ja where ja.jobAbortId in ( select j.bjobAbort.jobAbortId from Bjob j where j.bmasterRepository.masterRepositoryId = " +
                                           masterRepositoryId + ")");
            // The job deletes are committed before the saved sets are handed to SavedSetFacade one
            // by one.
            DataAccessHelper.commitHibernateTrx(trx);
            // now i can delete any saved sets
            SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
            List savedSetList =
                savedSetFacade.getSavedSetList(null, masterRepositoryId, bsession);
            Iterator savedSetIterator = savedSetList.iterator();
            while (savedSetIterator.hasNext()) {
                BsavedSet savedSet = (BsavedSet)savedSetIterator.next();
                savedSetFacade.deleteSavedSet(savedSet, bsession);
            }
            // start the 2nd transaction to delete data rows from transactional tables
            trx = session.beginTransaction();
            // Bulk delete of any BsavedSet rows for this repository that are still present after
            // the per-set deletes above.
            DataAccessHelper.sessionDelete(session,
                                           "from BsavedSet j where j.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);
            DataAccessHelper.commitHibernateTrx(trx);

            PubFacade pubFacade = PubFacade.getNewInstance();
            // Only a single publication context is looked up for this repository and type code.
            // Null means there is nothing to delete.
            BpubContext pc =
                pubFacade.getPubContextByTypeCodeAndRepoId(new Long(101L),
                                                           masterRepositoryId, bsession, null);
            if (pc != null)
                pubFacade.deletePubContext(pc.getPubContextId(), bsession);

            UserPreferenceFacade userPreferenceFacade = UserPreferenceFacade.getInstance();
            List<BuserPreference> upList =
                userPreferenceFacade.getUserPreferenceList(null, null, masterRepositoryId,
                                                           bsession);
            // A null list and null entries are both tolerated.
            if (upList != null) {
                Iterator<BuserPreference> upIterator = upList.iterator();
                while (upIterator.hasNext()) {
                    BuserPreference userPref = upIterator.next();
                    if (userPref != null)
                        userPreferenceFacade.deleteUserPreference(userPref, bsession);
                }
            }

            trx = session.beginTransaction();
            // Rule mappings are matched on objectId plus an objectType of "BmasterRepository". The
            // same delete is repeated in a later transaction.
            DataAccessHelper.sessionDelete(session,
                                           "from BruleMapping rrm where rrm.objectId = " +
                                           masterRepositoryId + " AND rrm." + "objectType",
                                           "id", "BmasterRepository");
						// now i can delete the views
            DataAccessHelper.sessionDelete(session,
                                           "from BsyncOptionAttr soa where soa.bview.viewId in (select v.viewId from Bview v where v.bmasterRepository.masterRepositoryId = " +
                                           masterRepositoryId + ")");
            // View columns and projection sources are removed here, but the Bview rows are kept
            // until the DROP VIEW loop below has read their names.
            DataAccessHelper.sessionDelete(session,
                                           "from BviewColumn vc where vc.bview.viewId in (select v.viewId from Bview v where v.bmasterRepository.masterRepositoryId = " +
                                           masterRepositoryId + ")");
            DataAccessHelper.sessionDelete(session,
                                           "from BprojectionSource ps where ps.bview.viewId in (select v.viewId from Bview v where v.bmasterRepository.masterRepositoryId = " +
                                           masterRepositoryId + ")");
						// now i can delete the text search configs
            DataAccessHelper.sessionDelete(session,
                                           "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId in (select v.textSearchConfigId from BtextSearchConfig v where v.bmasterRepository.masterRepositoryId = " +
                                           masterRepositoryId + ")");
            // The text search config goes after its attributes (previous statement), which select
            // through it.
            DataAccessHelper.sessionDelete(session,
                                           "from BtextSearchConfig tsc where tsc.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);
            DataAccessHelper.commitHibernateTrx(trx);
            // delete the import config objects of this repository if they exist
            // find the import config if it exists
            ArrayList searchList = new ArrayList();
            SearchCriteria searchCrit =
                new SearchCriteria("bmasterRepository.masterRepositoryId", "=",
                                   masterRepositoryId);
            searchList.add(searchCrit);
            ArrayList sortList = new ArrayList();
            // Import configs are found through their detail rows, and each one is deleted by the
            // owning import config's id.
            List icdList =
                DataAccessHelper.executeQuery(bsession, session, new BimportConfigDetail(),
                                              searchList, sortList);
            Iterator iter = icdList.iterator();
            ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
            while (iter.hasNext()) {
                BimportConfigDetail obj = (BimportConfigDetail)iter.next();
                icFacade.deleteImportConfig(obj.getBimportConfig().getImportConfigId(), bsession);
            }
            // delete snapshot table if necessary
            deleteSnapshotTable(masterRepositoryId);

            // now i can delete the views -- WE NEED TO DROP ALL VIEWS THAT START WITH THE VIEW NAME
            searchCriteria = new ArrayList();
            mySearchCriteria =
                    new SearchCriteria("bmasterRepository.masterRepositoryId", "=",
                                       masterRepositoryId);
            searchCriteria.add(mySearchCriteria);
            sortCriteria = new ArrayList();
            // This relies on the Bview rows still existing; they are deleted only after this loop.
            List viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(),
                                                              searchCriteria, sortCriteria);
            Iterator viewIterator = viewList.iterator();
            while (viewIterator.hasNext()) {
                Bview bview = (Bview)viewIterator.next();
                PreparedStatement ps = null;

                try {
                    // Prefix match on view name. A Bview named ITEMS drops ITEMS, ITEMS_A, ITEMS2
                    // and any other database view whose name starts with ITEMS.
                    PreparedStatement pSql =
                        conn.prepareStatement("select " + DataAccessHelper.getViewNameSelectString() +
                                              " like ?");
                    pSql.setString(1, bview.getName() + "%");
                    ResultSet rs = pSql.executeQuery();
                    while (rs.next()) {
                        String vName = rs.getString(1);
                        ps =
                                conn.prepareStatement("DROP VIEW " + ifExistsStr + vName);
                        ps.execute();
                        ps.close();
                    }
                    if (rs != null)
                        rs.close();
                    pSql.close();
                    // also remove the repository view
                    ps =
                            conn.prepareStatement("DROP VIEW " + ifExistsStr + "EPIM_REP_V" +
                                                  masterRepositoryId.intValue());
                    ps.execute();
                    ps.close();
                    // also remove the reference search view
                    ps =
                            conn.prepareStatement("DROP VIEW " + ifExistsStr + "EPIM_REP_SV" +
                                                  masterRepositoryId.intValue());
                    ps.execute();
                    ps.close();
                } catch (Exception e) {
                    //VIEW DOES NOT EXIST
                }
                // Closing a statement that is already closed has no effect in JDBC, so this second
                // close is reached without error on the normal path.
                if (ps != null)
                    ps.close();


            }
            // again, to be sure, just always remove the view for the repository
            try {
                // Runs whether or not any Bview rows exist, and even if every loop pass failed
                // early. This means the repository view drop is always attempted.
                PreparedStatement ps =
                    conn.prepareStatement("DROP VIEW " + ifExistsStr + "EPIM_REP_V" +
                                          masterRepositoryId.intValue());
                ps.execute();
                ps.close();
            } catch (Exception e) {
                //VIEW DOES NOT EXIST
            }
            // also remove the reference search view
            try {
                // Separate try so that failing to drop EPIM_REP_V<id> does not prevent dropping
                // EPIM_REP_SV<id>.
                PreparedStatement ps =
                    conn.prepareStatement("DROP VIEW " + ifExistsStr + "EPIM_REP_SV" +
                                          masterRepositoryId.intValue());
                ps.execute();
                ps.close();
            } catch (Exception e) {
                //VIEW DOES NOT EXIST
            }


            // The DROP VIEW statements ran on the JDBC connection rather than the Hibernate
            // session, so they are committed here on their own.
            conn.commit();

            // next transaction
            trx = session.beginTransaction();

            // The Bview rows can go now that their names have been used to drop the database
            // views.
            DataAccessHelper.sessionDelete(session,
                                           "from Bview v where v.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);

            DataAccessHelper.sessionDelete(session,
                                           "from BrepositoryFmtAttrMapping rfam where rfam.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);
            DataAccessHelper.commitHibernateTrx(trx);
            // delete items
            RepositoryItemFacade.getInstance().deleteMasterRepositoryItems(masterRepositoryId,
                                                                           bsession);

            // goto the delete session again
            trx = session.beginTransaction();
            // Attribute and item security rows are removed only after the items themselves have
            // been deleted.
            DataAccessHelper.sessionDelete(session,
                                           "from BattrSecurity bas where bas.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);
            DataAccessHelper.sessionDelete(session,
                                           "from BitemSecurity bas where bas.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);

            DataAccessHelper.sessionDelete(session,
                                           "from Bproperty brp where brp.objectId = " +
                                           masterRepositoryId + " AND brp." + "objectType" + " = '" +
                                           "BmasterRepository" +
                                           "'");


            DataAccessHelper.sessionDelete(session,
                                           "from BruleMapping rrm where rrm.objectId = " +
                                           masterRepositoryId + " AND rrm." + "objectType" + " = '" +
                                           "BmasterRepository" +
                                           "'");


            DataAccessHelper.sessionDelete(session,
                                           "from BruleMapping rrm where rrm.objectId = " +
                                           masterRepositoryId + " AND rrm." + "objectType" + " = '" +
                                           "BmasterRepository" +
                                           "'");

            DataAccessHelper.sessionDelete(session,
                                           "from BsummaryAttr rrm where rrm.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);
            DataAccessHelper.sessionDelete(session,
                                           "from BcodeSetAutoCreate rrm where rrm.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);
            DataAccessHelper.sessionDelete(session,
                                           "from BvariantsChildAttrMapping rrm where rrm.bmasterRepository.masterRepositoryId",
                                           "id", masterRepositoryId);

            DataAccessHelper.commitHibernateTrx(trx);

            // delete pending requests associated with repository
            PendingRequestFacade.getInstance().deletePendingRequestByRepositoryId(masterRepositoryId,
                                                                                  bsession);
            // The repository row is deleted last, after every dependent row and the pending
            // requests, in its own transaction.
            trx = session.beginTransaction();
            DataAccessHelper.sessionDelete(session,
                                           "from BmasterRepository mr where mr.masterRepositoryId",
                                           "id", masterRepositoryId);
            DataAccessHelper.commitHibernateTrx(trx);
            // remove any caches
            DataCacheManager.removeMasterRepositoryObject(masterRepositoryId, bsession);
            // These caches are cleared only after the repository row is committed as deleted. On
            // failure they are left as they were, apart from the repository object removed at the
            // start.
            DataCacheManager.removeItemSecurityMap(masterRepositoryId);
            DataCacheManager.removeMasterDetail(masterRepositoryId);
            DataCacheManager.removeLinkRelationshipList(masterRepositoryId);
            DataCacheManager.removeRepositoryAttrNameList(masterRepositoryId);
            DataCacheManager.removeRepositoryFmtAttrMappingList(masterRepositoryId);

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object[] vargs = { masterRepositoryId };
            throw new CatalogException("repository.facade",
                                       "repository.facade.error.deleteMasterRepository", vargs, e,
                                       bsession);
        } finally {
            // A failure while closing the session throws from the finally block. That exception
            // replaces any CatalogException already thrown by the catch block.
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                // throw the exception
                Object[] vargs = { };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.deleteMasterRepository", vargs, e,
                                           bsession);
            }
            try {
                // Errors while closing the connection are ignored.
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e) {
            }
        }

        getLogger().log(Level.INFO, "Exit");
        // Always true when reached. Failures are reported only through CatalogException.
        return returnValue;
    }

    /**
     * getCachedRepositoryFormatAttrList retrieves the repository format attrs for a repository
     * @param repositoryId
     * @param bsession
     * @return List<BformatAttr>
     * @throws CatalogException
     */
    public List<BformatAttr> getCachedRepositoryFormatAttrList(Long repositoryId, Bsession bsession)
    throws CatalogException {
        // An empty list is returned when the repository has no profile id row.
        List<BformatAttr> formatAttrList = new ArrayList();
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        getLogger().log(Level.FINE, "Enter");

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            Long profileId = null;
            trx = session.beginTransaction();
            // The NOLOCK table hint is added only on SQL Server. On other databases the FROM
            // clause is left without a hint.
            String withNoLock = "";
            if (DataAccessHelper.isSQLServer)
              withNoLock = "WITH (NOLOCK)";
            String qry =
                "select profile_id from B_MASTER_REPOSITORY " + withNoLock + " where master_repository_id = " + repositoryId.intValue();
            PreparedStatement stmt = conn.prepareStatement(qry);
            ResultSet rs = stmt.executeQuery();
            // The profile id is read from B_MASTER_REPOSITORY on every call; only the format
            // attribute map comes from FmtAttrManager. If several rows match, the last one wins.
            // JDBC getInt returns 0 for SQL NULL, so a NULL profile_id yields profile id 0, not
            // null.
            while (rs.next()) {
                profileId = new Long(rs.getInt(1));
            }
            rs.close();
            stmt.close();
            if (profileId != null) {
                FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
                HashMap fmtAttrMap = fmtAttrManager.getFormatAttrIdMap(profileId, bsession);
                Iterator iter = fmtAttrMap.keySet().iterator();
                while (iter.hasNext()) {
                    BformatAttr fa = (BformatAttr)fmtAttrMap.get(iter.next());
                    formatAttrList.add(fa);
                }
                // The sort is by lower-cased name, so "beta" and "Alpha" come out as Alpha, beta.
                // Lower-casing uses the default locale. A null name throws, and the exception is
                // rethrown as CatalogException.
                Collections.sort(formatAttrList, new Comparator<BformatAttr>() {
                    public int compare(BformatAttr fa1, BformatAttr fa2) {
                        return fa1.getName().toLowerCase().compareTo(fa2.getName().toLowerCase());
                    }
                });
            }
            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object[] vargs = { repositoryId };
            throw new CatalogException("repository.facade",
                                       "repository.facade.error.getRepositoryFormatAttrList", vargs,
                                       e, bsession);
        } finally {
            // close the session if it was a locally created session
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } catch (Exception e) {
            }
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e) {
            }
        }

        // Logs exit at INFO, while entry is logged at FINE.
        getLogger().log(Level.INFO, "Exit");
        return formatAttrList;

    }

    /**
     * getRepositoryFormatAttrMappingList gets the list of repository format attribute mappings
     * @param repositoryId
     * @param bsession
     * @return List<BrepositoryFmtAttrMapping>
     * @throws CatalogException
     */
    public List<BrepositoryFmtAttrMapping> getRepositoryFormatAttrMappingList(Long repositoryId,
                                                                              Bsession bsession)
    throws CatalogException {
      // This overload always passes false for retrieveFromDB.
      boolean retrieveFromDB = false;
      return getRepositoryFormatAttrMappingList(repositoryId,retrieveFromDB,bsession);
    }
    public List<BrepositoryFmtAttrMapping> getRepositoryFormatAttrMappingList(Long repositoryId,
                                                                              boolean retrieveFromDB,
                                                                              Bsession bsession)
    throws CatalogException {
        getLogger().log(Level.FINE, "Enter");
        // read the value from the cache
        List<BrepositoryFmtAttrMapping> retList = null;

        // The value comes only from the master detail cache, keyed by the session user's id and
        // the repository id. bsession and its user must be non-null, otherwise the call throws
        // before reaching the CatalogException below.
        MasterDetailObject mdo =
            DataCacheManager.getMasterDetail(bsession.getBuser().getUserId(), repositoryId, bsession);
        if (mdo != null) {
            // The list is returned as the cache entry holds it and may be null.
            retList = mdo.getRepositoryFmtAttrMappingList();
            getLogger().log(Level.FINE, "Exit");
            return retList;
        }


        // A missing master detail entry is reported as a CatalogException with no cause, never as
        // an empty list.
        Object[] vargs = { repositoryId };
        throw new CatalogException("repository.facade",
                                   "repository.facade.error.getMasterDetail", vargs, null,
                                   bsession);
    }



}
