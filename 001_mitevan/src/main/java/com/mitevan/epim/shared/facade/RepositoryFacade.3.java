package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BprojectionSource;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Builds and caches the MasterDetailObject for a master repository, using the Hibernate session
 * factory held in factory.
 */
public class RepositoryFacade extends BaseFacade {
  private SessionFactory factory;
  private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

  /**
   * Loads a repository with its profile, attribute mappings, view data, keys, defaults and
   * workflow settings, and caches the result per user. Throws CatalogException when the repository
   * cannot be loaded for this session.
   */
  public MasterDetailObject getMasterRepositoryFromDB(Long masterRepositoryId, Bsession bsession) throws CatalogException {
    MasterDetailObject mdo = null;

    CustomHibernateSession chSession = null;
    CustomDbConnection customConnection = null;

    getLogger().log(Level.INFO, "Enter - masterRepositoryId: " + masterRepositoryId);

    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();

      // sTime is reset after each FINEST timing entry, so each entry reports the time of that step
      // only.
      long sTime = System.currentTimeMillis();
      // obtain a hibernate session
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList = null;
      // This method always reads from the database. The warning is logged on every call, and the
      // snapshot table is ensured before any query runs.
      getLogger().log(Level.WARNING, "masterRepository: " + masterRepositoryId + " NOT CACHED!");
        // make sure this table exists.
        ensureValidationSnapshotTableExists(masterRepositoryId, conn);

        // retrieve from database
        // master repository object
        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
        // This lookup runs under the caller's bsession. The fallback after the main block repeats
        // it with the system user session.
        SearchCriteria mySearchCriteria = new SearchCriteria("masterRepositoryId", "=", masterRepositoryId);
        searchCriteria.add( mySearchCriteria );

        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
        List<BmasterRepository> masterRepositoryList = DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchCriteria, sortCriteria);

        // Exactly one row is required. Zero rows, or more than one, leave mdo null and lead to the
        // permission error below.
        if ( masterRepositoryList.size() == 1 ) {
          BmasterRepository thisRepo = masterRepositoryList.get(0);
          // The bare repository is cached per user id before the detail object is built.
          DataCacheManager.putMasterRepository(bsession.getBuser().getUserId(), thisRepo);
          mdo = new MasterDetailObject(thisRepo);
          // tabName
          setTabName(mdo);
          
          if ( getLogger().isLoggable(Level.FINEST) ) {
            getLogger().finest(" getMasterRepository pTime = " + (System.currentTimeMillis() - sTime) + "(ms)");
            sTime = System.currentTimeMillis();
          }   


          // profile 
          if ( thisRepo.getBprofile().getFormatTypeCode() == null ) {
            getLogger().log(Level.FINE, "Getting complete profile for " + thisRepo.getBprofile().getProfileId());
            Bprofile bProfile = ProfileFacade.getInstance().getProfile(thisRepo.getBprofile().getProfileId(), bsession);
            thisRepo.setBprofile(bProfile);
          }
          mdo.setBProfile(thisRepo.getBprofile());        
          
          if ( getLogger().isLoggable(Level.FINEST) ) {
            getLogger().finest(" setBProfile pTime = " + (System.currentTimeMillis() - sTime) + "(ms)");
            sTime = System.currentTimeMillis();
          }   
 
          // The security filters for this repository limit which format attribute mappings the
          // cache returns for this user.
          List<BattrSecurityFilter> asfList = SecurityFacade.getInstance().getRepoAttrSecurityFilterList(masterRepositoryId, bsession);

          // 	get the format attr mapping list for master repository
          repositoryFmtAttrMappingList = DataCacheManager.getRepositoryFmtAttrMappingList(asfList, masterRepositoryId); 
          
          // A null or empty cached mapping list counts as a cache miss and is reloaded from the
          // database.
          if (repositoryFmtAttrMappingList == null || repositoryFmtAttrMappingList.size() == 0) {
            repositoryFmtAttrMappingList = getRepositoryFormatAttrMappingListFromDB(thisRepo, bsession);
          }
          
          if ( getLogger().isLoggable(Level.FINEST) ) {
            getLogger().finest(" setRepositoryFmtAttrMappingList pTime = " + (System.currentTimeMillis() - sTime) + "(ms)");
            sTime = System.currentTimeMillis();
          }
      
          // The sequence attribute is looked up only when the auto GTIN indicator is exactly 1. If
          // several attributes of the profile have SEQ_GEN_IND = 1, only the first row returned is
          // used.
          if (thisRepo.getAutoGtinInd() != null && thisRepo.getAutoGtinInd().intValue() == 1) {
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
                    int repoId = thisRepo.getMasterRepositoryId().intValue();

                    String withNoLock = "";
					// The NOLOCK table hint is added only on SQL Server. Other databases get an
					// empty string. The surrounding spaces keep the SQL valid either way.
					if(DataAccessHelper.isSQLServer){
						withNoLock = " WITH (NOLOCK) ";
					}
                    String sql = "select format_attr_id from b_format_attr " + withNoLock + " where SEQ_GEN_IND = 1 and profile_id = " 
                      + "(select profile_id from b_master_repository " + withNoLock + " where master_repository_id = " + repoId + ")";
                    
                    st = conn.prepareStatement(sql);
                    
                    rs = st.executeQuery();
                    
                    if (rs.next()) {
                      int id = rs.getInt(1);
                      BformatAttr sequenceFa = fmtAttrManager.getFormatAttrObj(new Long(id));
                      mdo.setSequenceFmtAttr(sequenceFa);
                    } 
                  } catch (Exception e) {
                  } finally {
                    try {
                      if (rs != null) rs.close();
                    } catch (Exception e) {
                    }
                    
                    try {
                      if (st != null) st.close();
                    } catch (Exception e) {
                    }
                  }
          }
        
		// 	set the format attr mapping list for master repository
          if (repositoryFmtAttrMappingList.size() > 0) {
          	mdo.setRepositoryFmtAttrMappingList(repositoryFmtAttrMappingList);
            // Set the attributes that can generate a Validation Report Snapshot.
            mdo.setSnapshotFmtAttrMappingMap(mdo.getSnapshotFmtAttrMappingMap());
          }

		// The snapshot key-value column is used only when the repository indicator is 1 and the
		// server property is "true", compared without regard to case. The column is ensured before
		// the flag is set.
		if (thisRepo.getIncludeSnapshotKvInd() != null && thisRepo.getIncludeSnapshotKvInd().longValue() == 1) {
          BserverProperty keyValueColumnUsageProp = AdminFacade.getInstance().getServerProperty("KEY_VALUE_PAIRS_AS_JSON_COLUMN", bsession);
          String keyValueColumnUsage = keyValueColumnUsageProp.getPropertyValue();
          if (keyValueColumnUsage != null && keyValueColumnUsage.equalsIgnoreCase("true")) {
		  // make sure this column exists
		  ensureSnapshotKeyValueColumnExists(thisRepo.getMasterRepositoryId(), conn);
		  // set flag for this to be used
		  mdo.setUseSnapshotKeyValueColumn(true);
		  }
          }

          // 	get the summary attr list for master repository
          List<BsummaryAttr> summaryAttrList = DataCacheManager.getRepositorySummaryAttrList(masterRepositoryId, bsession);
          if ( getLogger().isLoggable(Level.FINEST) ) {
            getLogger().finest(" summaryAttr list pTime = " + (System.currentTimeMillis() - sTime) + "(ms)");
            sTime = System.currentTimeMillis();
          }
          // A HashSet drops duplicate summary attributes and does not keep list order. A null list
          // gives an empty set.
          HashSet<BsummaryAttr> ts = new HashSet<BsummaryAttr>();
          if ( summaryAttrList != null) {
            ts.addAll(summaryAttrList);
          }
          mdo.getMasterRepository().setBsummaryAttrs(ts);
          
          searchCriteria = new ArrayList<SearchCriteria>();
          mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
          searchCriteria.add( mySearchCriteria );
          sortCriteria = new ArrayList<SortCriteria>();
  
          List<Bview> viewList = 
            DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteria, sortCriteria);
            
          // View data is loaded only when the repository has exactly one view. Otherwise the view,
          // view columns, sync options and remote tables are left as mdo holds them.
          if ( viewList.size() == 1 ) {
            Bview view = viewList.get(0);
            mdo.setView(view);
            
            searchCriteria = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("bview.viewId", "=", view.getViewId());
            searchCriteria.add( mySearchCriteria );
    
            List<BviewColumn> viewColumnList = 
              DataAccessHelper.executeQuery(bsession, session, new BviewColumn(), searchCriteria, sortCriteria);
            
            if ( viewColumnList.size() > 0 ) {
              mdo.setViewColumnList( viewColumnList );
            }
            
            searchCriteria = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("bview.viewId", "=", view.getViewId());
            searchCriteria.add( mySearchCriteria );
    
            List<BsyncOptionAttr> syncOptionAttrList = 
              DataAccessHelper.executeQuery(bsession, session, new BsyncOptionAttr(), searchCriteria, sortCriteria);
            
            if ( syncOptionAttrList.size() > 0 ) {
              mdo.setSyncOptionAttrList(syncOptionAttrList);
            }
            
            searchCriteria = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("bview.viewId", "=", view.getViewId());
            searchCriteria.add( mySearchCriteria );
            
            List<BprojectionSource> projectionSourceList = 
              DataAccessHelper.executeQuery(bsession, session, new BprojectionSource(), searchCriteria, sortCriteria);
    
            Iterator<BprojectionSource> psIterator = projectionSourceList.iterator();
            while ( psIterator.hasNext() ) {
              BprojectionSource projectionSource = psIterator.next();
              
              // find corresponding pltRmtTable
              searchCriteria = new ArrayList<SearchCriteria>();
              // Each projection source is resolved to its remote table by id. Only a single match
              // is appended to mdo's list.
              mySearchCriteria = new SearchCriteria("pltRmtTableId", "=", projectionSource.getBpltRmtTable().getPltRmtTableId());
              searchCriteria.add( mySearchCriteria );
              List<BpltRmtTable> pltRmtTableList = 
                DataAccessHelper.executeQuery(bsession, session, new BpltRmtTable(), searchCriteria, sortCriteria);
              
              if ( pltRmtTableList.size() == 1 ) {
                BpltRmtTable pltRmtTable = pltRmtTableList.get(0);
                List<BpltRmtTable> bpltRmtTableList = mdo.getPltRmtTableList();
                bpltRmtTableList.add(pltRmtTable);
                mdo.setPltRmtTableList(bpltRmtTableList);
              }
            }
    
            if ( getLogger().isLoggable(Level.FINEST) ) {
              getLogger().finest(" view list pTime = " + (System.currentTimeMillis() - sTime) + "(ms)");
              sTime = System.currentTimeMillis();
            }   
          }
        }
          
        // A null mdo here means the lookup under the caller's session did not return exactly one
        // repository. The query is run again with the system user session only to get a readable
        // repository name for the permission error. If that finds nothing, the numeric id stays as
        // the name.
        if (mdo == null) {
          String thisName = "";
          
          if ( masterRepositoryId != null ) {
            thisName = "" + masterRepositoryId.intValue();
            
            // master repository object
            ArrayList<SearchCriteria> sCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySCriteria = new SearchCriteria("masterRepositoryId", "=", masterRepositoryId);
            sCriteria.add( mySCriteria );
    
            Bsession systemSession = DataAccessHelper.getSystemUserSession();
    
            List<BmasterRepository> masterRepoList = DataAccessHelper.executeQuery(systemSession, session, new BmasterRepository(), sCriteria, sortCriteria);
            
            if ( masterRepoList.size() == 1 ) {
              BmasterRepository thisRepo = (BmasterRepository) masterRepoList.get(0);
              thisName = thisRepo.getName();
            }
          }
          else {
            thisName = "repositoryId is null";
          }
          
          thisName = thisName + "; user: " + bsession.getBuser().getLogin();
          
          Object[] vargs = { thisName, bsession.getBuser().getLogin() }; 
          throw new com.mitevan.epim.shared.util.CatalogException("repository.facade", "ssb.repository.permission", vargs, null);
        }
          
        // The map is keyed by pkey_seq_num, so it holds the key position of each primary key
        // attribute. Attributes with pkey_seq_num of 0 or less are left out by the query. If two
        // attributes share a sequence number, the later row wins.
        HashMap<Long, BformatAttr> pkFormatAttrMap = new HashMap<Long, BformatAttr>();
        PreparedStatement st = null;
        ResultSet rs = null;

        try {
          String withNoLock = "";
			if(DataAccessHelper.isSQLServer){
			withNoLock = "WITH (NOLOCK)";
			}

          String sql = "select format_attr_id, pkey_seq_num from b_format_attr " + withNoLock + " where pkey_seq_num > 0 and profile_id = " 
            + "(select profile_id from b_master_repository " + withNoLock + " where master_repository_id = " + mdo.getMasterRepository().getMasterRepositoryId().longValue() + ")";
                    
          st = conn.prepareStatement(sql);
                    
          rs = st.executeQuery();
                    
          while (rs.next()) {
            long id = rs.getLong(1);
            BformatAttr pkeyFa = FmtAttrManager.getInstance().getFormatAttrObj(new Long(id));
            pkFormatAttrMap.put(pkeyFa.getPkeySeqNum(), pkeyFa);
          }
                    
          if ( getLogger().isLoggable(Level.FINEST) ) {
            getLogger().finest(" priKey list pTime = " + (System.currentTimeMillis() - sTime) + "(ms)");
            sTime = System.currentTimeMillis();
          }   
        } catch (Exception e) {
        } finally {
          try {
            if (rs != null) rs.close();
          } catch (Exception e) {
          }
                    
          try {
            if (st != null) st.close();
          } catch (Exception e) {
          }
        }

        HashMap<String, String> attrDefaultMap = DataCacheManager.getRepositoryAttrDefaultMap(masterRepositoryId);
        if ( getLogger().isLoggable(Level.FINEST) ) {
          getLogger().finest(" attrDefault list pTime = " + (System.currentTimeMillis() - sTime) + "(ms)");
          sTime = System.currentTimeMillis();
        }   

        mdo.setPkFormatAttrMap(pkFormatAttrMap);
        mdo.setAttrDefaultMap(attrDefaultMap);
        
        // populate postgre search atts if needed
        if (DataAccessHelper.isPostgreSQL) {
          ArrayList<Long> aList = new ArrayList<Long>();
          Iterator<BrepositoryFmtAttrMapping> mIter = ((List<BrepositoryFmtAttrMapping>)mdo.getRepositoryFmtAttrMappingList()).iterator();
          while (mIter.hasNext()) {
            BrepositoryFmtAttrMapping rfam = mIter.next();
            if ((rfam.getCreateIndexInd() != null) && (rfam.getCreateIndexInd().intValue() == 2)) {
              aList.add(rfam.getBformatAttr().getFormatAttrId());
            }
          }
          mdo.setPostgresCaseInsensitiveIndexAttrList(aList);
        }
        
        // The object is put into the per-user caches by id and by name at this point. The fields
        // set below (assoc groups, attribute maps, primary keys, workflow settings) are assigned
        // afterwards.
        DataCacheManager.putMasterRepositoryObject(bsession.getBuser().getUserId(), mdo);
        DataCacheManager.putMasterRepositoryObjectByName(bsession.getBuser().getUserId(), mdo);
          
        // set in the MasterDetailObject
        mdo.setRepositoryFmtAttrMappingList(repositoryFmtAttrMappingList);
          
        getLogger().log(Level.FINE, "Getting assocGroup list");
        Long profileId = mdo.getMasterRepository().getBprofile().getProfileId();
        mdo.setAssocGroupList(ProfileFacade.getInstance().getAssocGroupList(profileId, masterRepositoryId, bsession));

        // set in the MasterDetailObject
        getLogger().log(Level.FINE, "Getting attr group list");
        // Attribute groups are loaded only if mdo does not already hold a non-empty list.
        if (mdo.getAttrGroupList() == null || mdo.getAttrGroupList().size() == 0) {
          mdo.setAttrGroupList(ProfileFacade.getInstance().getAttrGroupList(profileId, masterRepositoryId, bsession));
        }

        checkForDynamicAttrControl(mdo, bsession, session);

          // set attr's security filters in the MasterDetailObject
          List<BattrSecurityFilter> asfList = 
            SecurityFacade.getInstance().getRepoAttrSecurityFilterList(masterRepositoryId, bsession);

          HashMap<Long, BformatAttr> mdMap = DataCacheManager.getRepositoryFmtAttrMap(asfList, masterRepositoryId);
        mdo.setFormatAttrMap(DataCacheManager.getRepositoryFmtAttrMap(asfList, masterRepositoryId));
        mdo.setAttrMap(DataCacheManager.getRepositoryAttrIdFmtAttrIdMap(asfList, masterRepositoryId));

          mdo.setBformatAttrListInAssocGroup(DataCacheManager.getAssocGroupAttrMapList(asfList, profileId));
          mdo.setRepeatFormatAttrMap(fmtAttrManager.getRepeatFormatAttrMap(profileId));
          mdo.setCalculatedFormatAttrMap(DataCacheManager.getRepositoryCalculatedFmtAttrMap(asfList, masterRepositoryId));
          mdo.setAttrTabIdToObjMap(DataCacheManager.getRepositoryAttrTabIdToObjMap(asfList, masterRepositoryId));
          mdo.setAttrTabIdToAttrMappingListMap(DataCacheManager.getRepositoryAttrTabIdToAttrMappingListMap(asfList, masterRepositoryId));

          mdo.setAttrNameToSysIdMap(fmtAttrManager.getFaNameToFnameMap(profileId));
          // Only primary key attributes that also appear in the security-filtered format attr map
          // are set on mdo. The attribute object stored is the one from the filtered map, not the
          // one from the profile map.
          HashMap<Integer, BformatAttr> profilePriKeyMap = fmtAttrManager.getProfilePriKeyMap(profileId);
          Iterator<Integer> pkeyIter = profilePriKeyMap.keySet().iterator();
          mdMap = mdo.getFormatAttrMap();
          while (pkeyIter.hasNext()) {
          Integer key = (Integer)pkeyIter.next();
          BformatAttr fa = (BformatAttr)profilePriKeyMap.get(key);
          BformatAttr mdMapFa = (BformatAttr)mdMap.get(fa.getFormatAttrId());
          if (mdMapFa != null) {
          mdo.setPrimaryKey(key, mdMapFa);
          }
          }

          if ( getLogger().isLoggable(Level.FINEST) ) {
            getLogger().finest(" primaryKeyMap  pTime = " + (System.currentTimeMillis() - sTime) + "(ms)");
            sTime = System.currentTimeMillis();
          }
          
          // The code set attribute list keeps only attributes visible in the filtered format attr
          // map. It stores the profile's own attribute object.
          ArrayList<BformatAttr> profileCodeSetAttrList = fmtAttrManager.getProfileCodeSetAttrList(profileId);
          ArrayList<BformatAttr> thisCodeSetAttrList = new ArrayList<BformatAttr>();
          Iterator<BformatAttr> csIter = profileCodeSetAttrList.iterator();
          ArrayList<String> codeSetNameList = new ArrayList<String>();
          while (csIter.hasNext()) {
            BformatAttr thisFa = csIter.next();
            codeSetNameList.add(thisFa.getBcodeSet().getName());
            BformatAttr mdMapFa = (BformatAttr)mdMap.get(thisFa.getFormatAttrId());
            if (mdMapFa != null) {
              thisCodeSetAttrList.add(thisFa);
            }
          }
          mdo.setListOfAttrsWithCodeSet(thisCodeSetAttrList);
          
          if ( getLogger().isLoggable(Level.FINEST) ) {
            getLogger().finest(" attrsWithCodeSet list pTime = " + (System.currentTimeMillis() - sTime) + "(ms)");
            sTime = System.currentTimeMillis();
          }


          HashMap<Long, BformatAttr> profileCustomWidgetTypeMap = fmtAttrManager.getCustomWidgetTypeMap(profileId);
          // Keys are turned from Long into the decimal string of the format attr id, e.g. 1234
          // becomes "1234".
          HashMap<String, BformatAttr> thisCustomWidgetTypeMap = new HashMap<String, BformatAttr>();
          Iterator<Long> cuIter = profileCustomWidgetTypeMap.keySet().iterator();
          while (cuIter.hasNext()) {
            Long key = cuIter.next();
            BformatAttr thisFa = profileCustomWidgetTypeMap.get(key);
            BformatAttr mdMapFa = (BformatAttr)mdMap.get(thisFa.getFormatAttrId());
            if (mdMapFa != null) {
              thisCustomWidgetTypeMap.put(thisFa.getFormatAttrId().toString(), thisFa);
            }
          }
          mdo.setMapOfAttrsWithCustomWidgetType(thisCustomWidgetTypeMap);

          
          // REPO WORKFLOW
          try {
          WorkFlowSettingsConfigObj repoWorkFlowSettingsConfigObj 
          = WorkFlowFacade.getInstance().getWorkFlowSettingsConfigObj(mdo, bsession);
          mdo.setRepoWorkFlowSettingsConfigObj(repoWorkFlowSettingsConfigObj);
          }
          catch (Exception e) {
          }


          // 	cache the master repository Object
          DataCacheManager.putMasterDetail(bsession.getBuser().getUserId(), mdo);

          if (mdo.getOwnerFmtAttr() != null) {
            setupOwnerEditInfo(mdo, bsession);
          } 
          
          HashMap<String, CustomFormatAttrValue> defaultOverrideMap  = new HashMap<String, CustomFormatAttrValue>();
          if ( mdo.getRepositoryFmtAttrMappingList() != null ) {
            Iterator<BrepositoryFmtAttrMapping> rfamIter = mdo.getRepositoryFmtAttrMappingList().iterator();
            while ( rfamIter.hasNext() ) {
              BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) rfamIter.next();
              // The key takes the form "F_" plus the format attr id, e.g. id 1234 gives "F_1234".
              // An override is recorded only when a default exists and its override indicator is
              // 1.
              String key = "F_" + rfam.getBformatAttr().getFormatAttrId();
              if ( rfam.getAttrDefault() != null && rfam.getDefaultOverrideInd() != null && rfam.getDefaultOverrideInd().intValue() == 1 ) {
                CustomFormatAttrValue cfav = new CustomFormatAttrValue(key, rfam.getAttrDefault());
                defaultOverrideMap.put(key, cfav);
              }
            }
            // When the mapping list is non-null, a map is always set, and it may be empty. When
            // the list is null, nothing is set.
            mdo.setDefaultOverrideMap(defaultOverrideMap);
          }
      } catch (Exception e) {
        getLogger().severe("EXCEPTION: " + e.getMessage());
        getLogger().severe(e);
        
        Object[] vargs = { masterRepositoryId }; 
        throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", vargs, e, bsession);
      } finally {
        // A failure closing the Hibernate session throws a CatalogException. A failure closing the
        // connection is ignored.
        try {
          if (chSession != null) {
            chSession.closeIfLocal();
          }
        } catch (Exception e) {
          getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
          
          Object[] vargs = { masterRepositoryId }; 
          throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", vargs, e, bsession);
        }
        try {
        if (customConnection != null) {
          customConnection.closeIfLocal();
        }
        } catch (Exception e) {
        }
      }
      
      
      getLogger().log(Level.INFO, "Exit");

    return mdo;
  }

}
