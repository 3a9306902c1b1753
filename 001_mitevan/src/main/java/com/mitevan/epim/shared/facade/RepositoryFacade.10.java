package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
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
import org.hibernate.Transaction;

public class RepositoryFacade extends BaseFacade {
	
	private SessionFactory factory;
	/**
	 * One link facade instance is shared by all instances of this class.
	 */
	private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
	
	/**
	 * deleteMasterRepository
	 * 
	 * @param bMasterRepository - MasterRepository instance
	 * @param bsession - Session instance
	 * @return success
	 * @throws CatalogException
	 */
	public boolean deleteMasterRepository(BmasterRepository bMasterRepository, Bsession bsession) throws CatalogException {
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		getLogger().log(Level.INFO, new StringBuilder().append("Enter - bMasterRepository: ").append(bMasterRepository.getName()).toString());
		// Delete repository and dependencies
		try {
			customConnection = new CustomDbConnection();
			Connection conn =customConnection.getConnection();
			chSession = new CustomHibernateSession(factory); // open a connection to DB
			Session session = chSession.getSession();
			
			// The cache entry is removed before any database work, so it is gone even if a later
			// step throws.
			DataCacheManager.removeMasterRepositoryObject(bMasterRepository.getMasterRepositoryId(), bsession);			

			trx = session.beginTransaction();
			String ifExistsStr  = "";
			if (DataAccessHelper.isPostgreSQL) {
				ifExistsStr  = " IF EXISTS ";
			}
			
			// This check runs after the cache entry is removed and the transaction is opened. The
			// refusal is caught below, rolled back and rethrown wrapped as the general delete
			// error.
			if(!bMasterRepository.canDelete()){
				Object[] vargs=new Object[]{getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession),bMasterRepository.getName()};
				throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
			}
			
						
			// Delete Link Relationships
			List<BlinkRelationship> relationshipListForParent = getParentLinkRelationshipList(bMasterRepository.getMasterRepositoryId(), false, false, bsession);
			List<BlinkRelationship> relationshipListForChild = getChildLinkRelationshipList(bMasterRepository.getMasterRepositoryId(), false, bsession);
			// Keys are link relationship ids, so a relationship in both the parent and the child
			// list is deleted once. The "deleted" value is only a marker.
			HashMap<Long, String> delMap = new HashMap<Long, String>();
			Iterator<BlinkRelationship> relationshipIterator = relationshipListForParent.iterator();
			while (relationshipIterator.hasNext()) {
				BlinkRelationship linkRelationship = relationshipIterator.next();
				if (!delMap.containsKey(linkRelationship.getLinkRelationshipId())) {
					delMap.put(linkRelationship.getLinkRelationshipId(), "deleted");
					rlf_.deleteLinkRelationship(linkRelationship.getLinkRelationshipId(), bsession);
				}
			}
			relationshipIterator = relationshipListForChild.iterator();
			while (relationshipIterator.hasNext()) {
				BlinkRelationship linkRelationship = relationshipIterator.next();
				if (!delMap.containsKey(linkRelationship.getLinkRelationshipId())) {
					delMap.put(linkRelationship.getLinkRelationshipId(), "deleted");
					rlf_.deleteLinkRelationship(linkRelationship.getLinkRelationshipId(), bsession);
				}
			}
			// delete jobHistory
			DataAccessHelper.sessionDelete(session, "from BjobHistory jh where jh.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());

			
			
			// delete DataTask History the following order
			// BjobObjectSetEntry
			// BjobObjectSet
			// Bjob
			// BjobAbort
			DataAccessHelper.sessionDelete(session, "from BbatchItemState h where h.jobId in ( select j.jobId from Bjob j where j.bmasterRepository.masterRepositoryId = " + bMasterRepository.getMasterRepositoryId() + ")");
			DataAccessHelper.sessionDelete(session, "from BbatchState h where h.jobId in ( select j.jobId from Bjob j where j.bmasterRepository.masterRepositoryId = " + bMasterRepository.getMasterRepositoryId() + ")");
			DataAccessHelper.sessionDelete(session, "from BmigrationObj h where h.bjob.jobId in ( select j.jobId from Bjob j where j.bmasterRepository.masterRepositoryId = " + bMasterRepository.getMasterRepositoryId() + ")");
			DataAccessHelper.sessionDelete(session, "from BjobObjectSetEntry h where h.bjobObjectSet.jobObjectSetId in ( select j.jobObjectSetId from BjobObjectSet j where j.bjob.jobId in ( select k.jobId from Bjob k where k.bmasterRepository.masterRepositoryId = " + bMasterRepository.getMasterRepositoryId() + "))");
			DataAccessHelper.sessionDelete(session, "from BjobObjectSet h where h.bjob.jobId in ( select j.jobId from Bjob j where j.bmasterRepository.masterRepositoryId = " + bMasterRepository.getMasterRepositoryId() + ")");
			DataAccessHelper.sessionDelete(session, "from Bjob j where j.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());
			DataAccessHelper.sessionDelete(session, "from BjobAbort ja where ja.jobAbortId in ( select j.bjobAbort.jobAbortId from Bjob j where j.bmasterRepository.masterRepositoryId = " + bMasterRepository.getMasterRepositoryId() + ")");
			
					
			
			// Delete saved set
			SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
			List<BsavedSet> savedSetList = savedSetFacade.getSavedSetList(null, bMasterRepository.getMasterRepositoryId(), bsession);
			
			Iterator<BsavedSet> savedSetIterator = savedSetList.iterator();
			while (savedSetIterator.hasNext()) {
				BsavedSet savedSet = savedSetIterator.next();
				savedSetFacade.deleteSavedSet(savedSet, bsession);
			}			
			// This bulk delete removes any saved-set rows for the repository that the per-set
			// facade deletes above left behind.
			DataAccessHelper.sessionDelete(session, "from BsavedSet j where j.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());
			
			// delete repository from user preferences
			UserPreferenceFacade userPreferenceFacade = UserPreferenceFacade.getInstance();
			List<BuserPreference> userPreferenceList = userPreferenceFacade.getUserPreferenceList(null, null, bMasterRepository.getMasterRepositoryId(), bsession);
			// A null list and null entries are skipped rather than failing the whole delete.
			if (userPreferenceList != null) {
				Iterator<BuserPreference> userPreferenceIterator = userPreferenceList.iterator();
				while (userPreferenceIterator.hasNext()) {
					BuserPreference userPreference = userPreferenceIterator.next();
					if (userPreference != null) {
						userPreferenceFacade.deleteUserPreference(userPreference, bsession);
					}
				}
			}

 			// Delete repository Item mapping
			DataAccessHelper.sessionDelete(session, "from BruleMapping rrm where rrm.objectId = " + bMasterRepository.getMasterRepositoryId() + " AND rrm.objectType", "id", "BmasterRepository");
			DataAccessHelper.sessionDelete(session, "from BsyncOptionAttr soa where soa.bview.viewId in (select v.viewId from Bview v where v.bmasterRepository.masterRepositoryId = " + bMasterRepository.getMasterRepositoryId() + ")");
			DataAccessHelper.sessionDelete(session, "from BviewColumn vc where vc.bview.viewId in (select v.viewId from Bview v where v.bmasterRepository.masterRepositoryId = " + bMasterRepository.getMasterRepositoryId() + ")");
			DataAccessHelper.sessionDelete(session, "from BprojectionSource ps where ps.bview.viewId in (select v.viewId from Bview v where v.bmasterRepository.masterRepositoryId = " + bMasterRepository.getMasterRepositoryId() + ")");
			DataAccessHelper.sessionDelete(session, "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId in (select v.textSearchConfigId from BtextSearchConfig v where v.bmasterRepository.masterRepositoryId = " + bMasterRepository.getMasterRepositoryId() + ")");
			DataAccessHelper.sessionDelete(session, "from BtextSearchConfig tsc where tsc.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());

			
			//Delete importConfig along with map objects
 			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCrit = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", bMasterRepository.getMasterRepositoryId());
			searchList.add(searchCrit);

			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();	
			List<BimportConfigDetail> icdList = DataAccessHelper.executeQuery(bsession, session, new BimportConfigDetail(), searchList, sortList);
			Iterator<BimportConfigDetail> iter = icdList.iterator();
			ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
			while(iter.hasNext()){
				BimportConfigDetail obj = iter.next();
				// Each import config is deleted through its facade by id, so that facade does its
				// own cleanup of the map objects.
				icFacade.deleteImportConfig(obj.getBimportConfig().getImportConfigId(),bsession);
			}
			
			//Delete snapshot table if exists
			deleteSnapshotTable(bMasterRepository.getMasterRepositoryId());
			
			//Delete views along with map objects
 			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", bMasterRepository.getMasterRepositoryId());
			searchCriteria.add(mySearchCriteria);

			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			
			// The views are loaded while their rows still exist. Their names drive the DROP VIEW
			// statements below, and the Bview rows are deleted only afterwards.
			List<Bview> viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteria, sortCriteria);
			Iterator<Bview> viewIterator = viewList.iterator();
			
			// The first commit lands the cascade deletes before any view is dropped over the
			// separate JDBC connection, which works outside this Hibernate transaction. The same
			// transaction object is committed again once the Bview rows and the repository row are
			// removed.
			DataAccessHelper.commitHibernateTrx(trx);
			while (viewIterator.hasNext()) {
				 Bview bview = viewIterator.next();
				 PreparedStatement ps = null;
				 try {
					 // Every database view whose name starts with the Bview name is dropped. For
					 // example, the name "Sales" matches "Sales", "Sales_1" and "SalesOld". An
					 // exception stops the drops for this view only, is swallowed, and the loop
					 // moves on to the next view.
					 PreparedStatement pSql = conn.prepareStatement("select  "+DataAccessHelper.getViewNameSelectString()+" like ?");
					 pSql.setString(1, bview.getName()+"%");
					 ResultSet rs = pSql.executeQuery();
					  while(rs.next()) {
						  String vName =  rs.getString(1);
						  ps = conn.prepareStatement("DROP VIEW "+vName);
						  ps.execute();
						  ps.close();
					  }
					  if (rs != null) {
							rs.close();
						}
					pSql.close();
				 } catch (Exception e){
					
				}				
				if(ps!=null){
					ps.close();
				}
			 }
			
			try {
				// On PostgreSQL this runs "DROP VIEW  IF EXISTS EPIM_REP_V42" for repository id
				// 42, and elsewhere "DROP VIEW EPIM_REP_V42". A missing view is absorbed either by
				// IF EXISTS or by the empty catch.
				PreparedStatement ps = conn.prepareStatement("DROP VIEW "+ifExistsStr+"EPIM_REP_V"+bMasterRepository.getMasterRepositoryId().intValue());
				ps.execute();
				ps.close();
			}catch(Exception ee){}
			try {
				 PreparedStatement ps = conn.prepareStatement("DROP VIEW "+ifExistsStr+"EPIM_REP_SV"+bMasterRepository.getMasterRepositoryId().intValue());
				 ps.execute();
				 ps.close();
			}catch(Exception ee){}
			
			DataAccessHelper.sessionDelete(session, "from Bview v where v.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());
			DataAccessHelper.sessionDelete(session, "from BrepositoryFmtAttrMapping rfam where rfam.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());
			
			// Delete the attribute and item security entries of this repository
			DataAccessHelper.sessionDelete(session, "from BattrSecurity bas where bas.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());
			DataAccessHelper.sessionDelete(session, "from BitemSecurity bas where bas.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());
			DataAccessHelper.sessionDelete(session, "from BsummaryAttr rrm where rrm.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());
			// Delete the codeSetAutoCreate information 
			DataAccessHelper.sessionDelete(session, "from BcodeSetAutoCreate rrm where rrm.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());
			
			// Delete the repositoryItems information associated with this repository
			RepositoryItemFacade.getInstance().deleteMasterRepositoryItems(bMasterRepository.getMasterRepositoryId(), bsession);
						
			DataAccessHelper.sessionDelete(session, "from BvariantsChildAttrMapping rrm where rrm.bmasterRepository.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());			
			
			// Delete repository itself
			DataAccessHelper.sessionDelete(session, "from BmasterRepository mr where mr.masterRepositoryId", "id", bMasterRepository.getMasterRepositoryId());

			DataAccessHelper.commitHibernateTrx(trx);
			
			// Remove the repository's entries from the cache
			DataCacheManager.removeItemSecurityMap(bMasterRepository.getMasterRepositoryId());
			DataCacheManager.removeMasterDetail(bMasterRepository.getMasterRepositoryId());
			DataCacheManager.removeLinkRelationshipList(bMasterRepository.getMasterRepositoryId());
			DataCacheManager.removeRepositoryAttrNameList(bMasterRepository.getMasterRepositoryId());
			DataCacheManager.removeRepositoryFmtAttrMappingList(bMasterRepository.getMasterRepositoryId());

		} catch(Exception e) {
			getLogger().severe(new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			try {
				// A failure during rollback is logged and suppressed, so the original exception is
				// the one wrapped and rethrown.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe(new StringBuilder().append("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}
			Object[] vargs = new Object[] {bMasterRepository.getName()};
			throw new CatalogException("repository.facade", "repository.facade.error.deleteMasterRepository", vargs, e, bsession);
		} finally {
			// An exception thrown from this finally block replaces any exception already leaving
			// the try or catch. In that case the connection close below is not reached.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				} 
			} catch (Exception e) {
					getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
					Object[] vargs = new Object[] {};
					throw new CatalogException("repository.facade", "repository.facade.error.deleteMasterRepository", vargs, e, bsession);			
			}
				try {
					// Errors while closing the JDBC connection are ignored.
					if (customConnection != null) {
						customConnection.closeIfLocal();
					}
				} catch (Exception e) {
					
				}
		}
		
		getLogger().log(Level.INFO, "Exit");
		
		// This is always true here. Every failure leaves the method as a CatalogException instead.
		return returnValue;
	}	
}
