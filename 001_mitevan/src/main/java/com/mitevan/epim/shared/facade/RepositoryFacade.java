package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryFacade
  extends BaseFacade
{
  private SessionFactory factory;
  private final static String AUDIT_COMPONENT = "repository.facade";
  
  /**
   * The shared instance is built at class load. getNewInstance returns a separate object with its
   * own per-instance fields.
   */
  private static RepositoryFacade instance_       = new RepositoryFacade();

  
  ProfileFacade           profileFacade           = ProfileFacade.getInstance();
  
  DsnFacade               dsnFacade               = DsnFacade.getInstance();
  
  private static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
  
  private static FmtAttrManager fmtAttrManager   = FmtAttrManager.getInstance();
  
  private static RepositoryLinkFacade rlf_                         = RepositoryLinkFacade.getNewInstance();
  
  private Hashtable<String, String> expressionMap   = null;

  private BrepositoryGroup defaultRepositoryGroup = null;


  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  
  private ArrayList<String> extendedAttrList = new ArrayList<String>();
  private Hashtable<Long, Long> extendedViewColSequenceMap = new Hashtable<Long, Long>();
  private String extendedValueKey = null;
  
  /*
   *  Constructor
   */
  private RepositoryFacade()
  {
    // Any failure to obtain the factory is dropped, so construction never throws. The factory then
    // stays null, and each method passes that null on to CustomHibernateSession.
    try {
      factory = DataAccessManager.getFactory();
    } catch (Exception e) {}
  }
  
  /*
   *  Returns the shared instance of this class
   */
  public static RepositoryFacade getInstance()
  {
    return instance_;
  }
  
  /*
   *  Returns a new instance of this class
   */
  public static RepositoryFacade getNewInstance()
  {
    return new RepositoryFacade();
  }
  
  /*
   *  Returns all master repositories, sorted by name.
   */
  public List<BmasterRepository> getMasterRepositoryList(Bsession bsession)
    throws CatalogException
  {
    List<BmasterRepository> masterRepositoryList = new ArrayList<BmasterRepository>();
    CustomHibernateSession chSession = null;
    
    getLogger().log(Level.FINE    ,"Enter");

    try {
      
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

      // No filters are used, so every repository is returned, in ascending name order.
      SortCriteria mySort = new SortCriteria("name");
      mySort.setAscending();
      sortCriteria.add(mySort);

      masterRepositoryList = DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchCriteria, sortCriteria);
    } catch (Exception e) {
      getLogger().severe("EXCEPTION: " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = {};
      throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getMasterRepositoryList", vargs, e, bsession);
    } finally {      
      // A CatalogException thrown here replaces any exception already leaving the try block, so
      // the original error is only in the log.
      try {
        if (chSession != null)
          chSession.closeIfLocal();
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
        Object[] vargs = {};
        throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getMasterRepositoryList", vargs, e, bsession);
      }      
    }

    getLogger().log(Level.INFO,"Exit");
    return masterRepositoryList;
  }
  
  /*
   *  Returns all repositories with the DAM use indicator set, sorted by name.
   */
  public List<BmasterRepository> getDamUseMasterRepositoryList(Bsession bsession)
    throws CatalogException
  {
    List<BmasterRepository> masterRepositoryList = new ArrayList<BmasterRepository>();
    CustomHibernateSession chSession = null;
    
    getLogger().log(Level.FINE    ,"Enter");

    try {
      
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      // Only repositories whose damUseInd equals 1 are returned.
      SearchCriteria mySearchCriteria = new SearchCriteria("damUseInd", "=", new Long(1));
      searchCriteria.add(mySearchCriteria);
      
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      
      SortCriteria mySort = new SortCriteria("name");
      mySort.setAscending();
      sortCriteria.add(mySort);

      masterRepositoryList = DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchCriteria, sortCriteria);
    } catch (Exception e) {
      getLogger().severe("EXCEPTION: " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = {};
      throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getMasterRepositoryList", vargs, e, bsession);
    } finally {      
      try {
        if (chSession != null)
          chSession.closeIfLocal();
      } catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
        Object[] vargs = {};
        throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getMasterRepositoryList", vargs, e, bsession);
      }      
    }

    getLogger().log(Level.INFO,"Exit");
    return masterRepositoryList;
  }
  
  /*
   *  Returns the repository type indicator for the named DAM repository, if it exists.
   */
  public Long getRepositoryTypeInd(String repoName, Bsession bsession) throws CatalogException
  {
		Long returnValue = null;
		try {
			getLogger().log(Level.INFO, "Enter ");

			List<BserverProperty> propertyList = AdminFacade.getInstance().getServerPropertyList("DamProperties", bsession);
			if (propertyList != null && propertyList.size() > 0) {
				String key = "";
				String val = "";
				BserverProperty prop = null;
				boolean done = false;
				
				Iterator<BserverProperty> iterator = propertyList.iterator();
				// Scans until the first property whose value equals repoName ignoring case and
				// whose key is one of the two recognised names. A matching value under any other
				// key is skipped and the scan continues. With no match the result is null.
				while (iterator.hasNext() && !done) {
					prop = (BserverProperty) iterator.next();
					key = prop.getPropertyKey();
					val = prop.getPropertyValue();
					if (repoName.equalsIgnoreCase(val)) {
						if (key.equalsIgnoreCase("DamMasterRepoName")) {
							returnValue = new Long(6);
							done = true;
						} else if (key.equalsIgnoreCase("DamLinkRepoName")) {
							returnValue = new Long(7);
							done = true;
						}
					}
				}
			}
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { "repositoryName " + repoName };
			throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getMasterRepository", vargs, e, bsession);
		}
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
   }

  public BmasterRepository getDAMMasterRepository(Bsession bsession) throws CatalogException
  {
    BmasterRepository returnValue = null;
    CustomHibernateSession chSession = null;
    
    getLogger().log(Level.FINE    ,"Enter");

    try {
      
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

      SearchCriteria mySearchCriteria = new SearchCriteria("bprofile.formatTypeCode", "=", "DAM_MASTER");
      searchCriteria.add(mySearchCriteria);
      
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      
      List<BmasterRepository> masterRepositoryList = DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchCriteria, sortCriteria);
      // Exactly one DAM_MASTER repository is required. Zero or several are only logged, and null
      // is returned in both cases. No sort order is applied.
      if (masterRepositoryList != null && masterRepositoryList.size() == 1) {
        returnValue = (BmasterRepository) masterRepositoryList.get(0);
      } else if (masterRepositoryList == null || masterRepositoryList.size() == 0) {
        getLogger().severe("No DAM Master Repository found.");
      } else {
        getLogger().severe( masterRepositoryList.size()+" DAM Master Repositories found.");      
      }
      
    } catch (Exception e) {
      getLogger().severe("EXCEPTION: " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = {" "};
      throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getMasterRepository", vargs, e, bsession);
    } finally {      
      try {
        if (chSession != null)
          chSession.closeIfLocal();
      } catch (Exception e) {
        // Unlike the list methods, a close failure here is only logged and the lookup result is
        // still returned.
        getLogger().severe("EXCEPTION: " + e.getMessage());
        getLogger().severe(e);
      }      
    }

    getLogger().log(Level.INFO,"Exit");
    return returnValue;
  }
  
 
  /* Returns the cached dynamic attributes of the specified repository.
   * The returned HashMap contains <key=String, value=BformatAttr> entries.
   * The key is the attribute ID.
   */
  public HashMap<String, BformatAttr> getRepoDynFmtAttrHash(Long repoId)
    throws CatalogException 
  {
    // Reads the cache only. The map is filled by loadRepoDynAttrHashMaps and holds only attributes
    // whose static indicator is 0 or whose dynamic indicator is 1.
    return DataCacheManager.getRepoDynFmtAttrHash(repoId);
  }
  
  public HashMap<String, BformatAttr> getRepoDynCtrlAttrHash(Long repoId)
    throws CatalogException 
  {
    // The map holds attributes with a dynamic association and special function indicator 25, keyed
    // by attribute id as a String.
    return DataCacheManager.getRepoDynCtrlAttrHash(repoId);
  }
  
  public HashMap<Long, BrepositoryFmtAttrMapping> getRepoFAMMap(Long repoId)
    throws CatalogException 
  {
    // The map is keyed by the Long attribute id.
    return DataCacheManager.getRepoFAMMap(repoId);
  }
  
  public HashMap<String, BformatAttr> getRepoFaNameBFAMap(Long repoId)
    throws CatalogException 
  {
    // The map is keyed by attribute name.
    return DataCacheManager.getRepoFaNameBFAMap(repoId);
  }
  
  public HashMap<String, String> getAttrNameToSysIdMap(Long repoId)
    throws CatalogException 
  {
    // The map links attribute names to "F_" plus the attribute id.
    return DataCacheManager.getAttrNameToSysIdMap(repoId);
  }
  
  public void loadProfileVariantFnameBFAMap(Long profileId)
    throws CatalogException 
  {
    HashMap<String, BformatAttr> faNameBFAMap = new HashMap<String, BformatAttr>();
    Bsession systemSession = null;
    
    try {
      systemSession = (Bsession) DataAccessHelper.getSystemUserSession();

      ProfileFacade profileFacade1 = ProfileFacade.getInstance();
      Bprofile profile = profileFacade1.getProfile(profileId, systemSession);      
      
      Iterator<BformatAttr> iter = profile.getBformatAttrs().iterator();
      while (iter.hasNext()) {
        BformatAttr battr = (BformatAttr) iter.next();
        // Only attributes whose group type code ends with "Variant" (case-sensitive) are kept.
        // They are keyed as "F_" plus the attribute id, so id 7 becomes "F_7".
        if (battr.getBattrGroup().getGroupTypeCode() != null && battr.getBattrGroup().getGroupTypeCode().endsWith("Variant")) {
          String id = battr.getFormatAttrId().toString();
          String fname = "F_"+id;
          faNameBFAMap.put(fname, battr);
        }        
      }
      
      // As above, an empty result leaves any earlier cached map for the profile untouched.
      if (faNameBFAMap.size() > 0) {
        DataCacheManager.putProfileVariantFnameBFAMap(profileId, faNameBFAMap);
      }
    } catch (Exception ex) {
      getLogger().log(Level.SEVERE, "EXCEPTION: "+ex.getMessage());
      Object[] vargs = {};
      throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getCustomerRepositoryList.All", vargs, ex, systemSession);
    }
  }
  
  public void loadRepoDynAttrHashMaps(Long repoId)
    throws CatalogException 
  {
    HashMap<String, BformatAttr> fmtMap = new HashMap<String, BformatAttr>();
    HashMap<String, BformatAttr> ctrlMap = new HashMap<String, BformatAttr>();
    HashMap<String, String> faToSysIdMap = new HashMap<String, String>();
    HashMap<Long, BrepositoryFmtAttrMapping> famMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
    HashMap<String, BformatAttr> faNameBFAMap = new HashMap<String, BformatAttr>();    
    Bsession systemSession = null;
    
    try {
      systemSession = (Bsession) DataAccessHelper.getSystemUserSession();

      MasterDetailObject repoObj = getMasterDetail(repoId, systemSession);      
      
      List<BrepositoryFmtAttrMapping> columns = repoObj.getRepositoryFmtAttrMappingList();
      
      for (int j=0; j < columns.size(); ++j) {
        
        BrepositoryFmtAttrMapping attrMapping = (BrepositoryFmtAttrMapping) columns.get(j);
        BformatAttr battr = attrMapping.getBformatAttr();
        String id = battr.getFormatAttrId().toString();
        
        // Maps the attribute name to its system column name, so name "Color" with id 42 maps to
        // "F_42". Columns with a duplicate name overwrite earlier entries in this map and in
        // faNameBFAMap.
        faToSysIdMap.put(battr.getName(), "F_"+id);
        // This map is keyed by the Long attribute id, while fmtMap and ctrlMap use the id as a
        // String.
        famMap.put(battr.getFormatAttrId(), attrMapping);
        faNameBFAMap.put(battr.getName(), battr);

        // A non-null static indicator of 0, or a dynamic indicator of 1, puts the attribute in the
        // format map. A null static indicator always falls to the else branch.
        if (battr.getStaticInd() != null && (battr.getStaticInd().longValue() == 0 || 
            (battr.getDynAttrInd() != null && battr.getDynAttrInd().longValue() == 1L))) {
          fmtMap.put(id, battr);
          // The control map test is the same in both branches: a dynamic association id is set and
          // the special function indicator is 25. Control map membership therefore does not depend
          // on the static indicator.
          if (battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null) {
             if (battr.getSpecialFunctionInd() != null && battr.getSpecialFunctionInd().intValue() == 25L) {
               ctrlMap.put(id, battr);
             }
          }          
        } else {
          if (battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null) {
             if (battr.getSpecialFunctionInd() != null && battr.getSpecialFunctionInd().intValue() == 25L) {
               ctrlMap.put(id, battr);
             }
          }
        }          
      }
      
      // An empty map is never stored. Whatever the cache already held for this repository under
      // that map is left in place.
      if (fmtMap.size() > 0) {
        DataCacheManager.putRepoDynFmtAttrHash(repoId, fmtMap);
      }
      if (ctrlMap.size() > 0) {
        DataCacheManager.putRepoDynCtrlAttrHash(repoId, ctrlMap);
      }      
      if (faToSysIdMap.size() > 0) {
        DataCacheManager.putAttrNameToSysIdMap(repoId, faToSysIdMap);
      }      
      if (famMap.size() > 0) {
        DataCacheManager.putRepoFAMMap(repoId, famMap);
      }      
      if (faNameBFAMap.size() > 0) {
         DataCacheManager.putRepoFaNameBFAMap(repoId, faNameBFAMap);
      }
    } catch (Exception ex) {
      getLogger().log(Level.SEVERE, "EXCEPTION: "+ex.getMessage());
      Object[] vargs = {};
      throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getCustomerRepositoryList.All", vargs, ex, systemSession);
    }

  }

  public MasterRepositoryObject getMasterRepository(Long masterRepositoryId, Bsession bsession)
   throws CatalogException
  {
    try {
    	// The cache lookup is per user, so bsession must carry a user. Any failure is wrapped with
    	// an empty argument.
    	return DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(), masterRepositoryId, bsession);
    } catch (Exception e) {
      Object[] vargs = {""};
      throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getMasterRepository", vargs,e, bsession);
    }
    
  }
  
  /**
   * The tab name falls back to the publication user when it is null or empty.
   */
  private static void setTabName(MasterDetailObject mro) {
    if (mro.getMasterRepository().getTabName() == null
        || mro.getMasterRepository().getTabName().length() == 0) {
      mro.getMasterRepository().setTabName(
          mro.getMasterRepository().getPublicationUser());
    }
  }

  private static void setTabName(BmasterRepository mro) {
    if (mro.getTabName() == null
        || mro.getTabName().length() == 0) {
      mro.setTabName(
          mro.getPublicationUser());
    }
  }
    
  private ArrayList<String> getAllChildNodeValues(String nodeValue, Long damHierarchyId, Connection conn, Bsession bsession)
  throws Exception
  {
    ArrayList<String> returnList = new ArrayList<String>();
    PreparedStatement st = null;
    ResultSet rs = null;
    
    try {
      getLogger().log(Level.INFO,"Enter - nodeValue: "+nodeValue);
            
      // The result is depth-first, with each child followed at once by all of its descendants. For
      // example, A with children B and C, where B has child D, gives [B, D, C]. Each level of the
      // recursion opens its own statement on the same connection while the parent's result set is
      // still open.
      String sql = "SELECT code_set_detail_id, code, parent_code from B_CODE_SET_DETAIL where code_set_id = "+damHierarchyId.intValue()+" AND parent_code = ?";
      st = conn.prepareStatement(sql);
      st.setString(1, nodeValue);
      
      rs = st.executeQuery();
      
      while (rs.next()) {
        String code = rs.getString(2);
        returnList.add(code);
        // Recursion ends only when a node has no rows whose parent_code equals it.
        ArrayList<String> grandChildList = getAllChildNodeValues(code, damHierarchyId, conn, bsession);
        if (grandChildList != null && grandChildList.size() > 0) {
          returnList.addAll(grandChildList);
        }
      }
      
    } catch (Exception e) {
      getLogger().severe("EXCEPTION: " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = {damHierarchyId};
      throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getMasterRepository", vargs, e, bsession);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {}
      }
      if (st != null) {
        try {
          st.close();
        } catch (Exception e) {}
      }   
    }
    getLogger().log(Level.INFO,"Exit - nodeValue: "+nodeValue);
    return returnList;
  }
  
  private Long getDamHierarchyId(Long damMasterRepoId, Connection conn, Bsession bsession)
  throws Exception
  {
    Long damHierarchyId = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    
    try {
      getLogger().log(Level.INFO,"Enter - damMasterRepoId: " + damMasterRepoId);
      
      /* Read without locks on SQL Server */
      String withNoLock = "";
      if (DataAccessHelper.isSQLServer) {
          withNoLock = "WITH (NOLOCK)";
      }
      // Only the first matching row is read, and no row leaves the result null. JDBC getInt
      // returns 0 for a SQL NULL, so a null code_set_id comes back as 0.
      String sql = "SELECT code_set_id from B_FORMAT_ATTR  "+withNoLock+" where profile_id = "+
           "(select profile_id from b_master_repository "+withNoLock+" where master_repository_id="+damMasterRepoId.intValue()+
           ") AND special_function_ind = "+31L;
      st = conn.prepareStatement(sql);
      
      rs = st.executeQuery();
      
      if (rs.next()) {
        int value = rs.getInt(1);
        damHierarchyId = new Long(value);
      }
      
    } catch (Exception e) {
      getLogger().severe("EXCEPTION: " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = {damMasterRepoId};
      throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getMasterRepository", vargs, e, bsession);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {}
      }
      if (st != null) {
        try {
          st.close();
        } catch (Exception e) {}
      }   
    }
    
    getLogger().log(Level.INFO,"Exit - damMasterRepoId: " + damMasterRepoId);
    return damHierarchyId;
  }
 
  public HashMap<String, ArrayList<BmasterRepository>> getDamMasterDamLinkMapFromDB(Long damMasterRepoId, Bsession bsession) throws Exception 
  {
    HashMap<String, ArrayList<BmasterRepository>> returnMap = new HashMap<String, ArrayList<BmasterRepository>>();
    Long damHierarchyId = null;
    CustomHibernateSession chSession = null;
    CustomDbConnection customConnection = null;
    
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      
      getLogger().log(Level.INFO,"Enter - damMasterRepoId: " + damMasterRepoId);
      
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      
      ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
      // Both damUseInd and damLinkTriggerInd must equal 1 for a repository to be included.
      SearchCriteria mySearchCriteria = new SearchCriteria("damUseInd", "=", new Long(1));
      searchCriteria.add(mySearchCriteria);
      SearchCriteria mySearchCriteria2 = new SearchCriteria("damLinkTriggerInd", "=", new Long(1));
      searchCriteria.add(mySearchCriteria2);
      
      ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
      
      List<BmasterRepository> masterRepositoryList = DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchCriteria, sortCriteria);
      
      // An empty query result returns an empty map.
      if (masterRepositoryList.size() >= 1) {
        Iterator<BmasterRepository> iter = masterRepositoryList.iterator();

        while (iter.hasNext()) {
          BmasterRepository aRepo = (BmasterRepository) iter.next();
          String nodeValue = aRepo.getDamHierarchyNodeValue();
          
          // A null node value is filed under the empty-string key. Repositories with a null or an
          // empty node value therefore share one list.
          ArrayList<BmasterRepository> nodeRepoList = (ArrayList<BmasterRepository>) returnMap.get(nodeValue==null ? "" : nodeValue);
          if (nodeRepoList == null) {
            nodeRepoList = new ArrayList<BmasterRepository>();
          }
          nodeRepoList.add(aRepo);
          returnMap.put((nodeValue == null ? "" : nodeValue), nodeRepoList);
          // Only a non-empty node value with the include-children indicator equal to 1 is expanded
          // to its descendant nodes.
          if (nodeValue != null && nodeValue.length() > 0) {
            if (aRepo.getDamLinkIncludeChildrenInd() != null && aRepo.getDamLinkIncludeChildrenInd().intValue() == 1) {
               // The hierarchy id is looked up once, on first need, and reused for every later
               // repository in the loop.
               if (damHierarchyId == null) {
                 damHierarchyId = getDamHierarchyId(damMasterRepoId, conn, bsession);
               }
               ArrayList<String> childNodeList = getAllChildNodeValues(nodeValue, damHierarchyId, conn, bsession);
               if (childNodeList != null && childNodeList.size() > 0) {
                  Iterator<String> cnIter = (Iterator<String>) childNodeList.iterator();
                  while (cnIter.hasNext()) {
                    String node = (String) cnIter.next();
                    // The repository is appended to the list of every descendant node as well as
                    // its own. A node can therefore collect repositories that were configured on
                    // its ancestors.
                    nodeRepoList = (ArrayList<BmasterRepository>) returnMap.get(node);
                    if (nodeRepoList == null) {
                      nodeRepoList = new ArrayList<BmasterRepository>();
                    }
                    nodeRepoList.add(aRepo);
                    returnMap.put(node, nodeRepoList); 
                  }
                  
               }
              }
            }
        }
      }
      
    } catch (Exception e) {
      getLogger().severe("EXCEPTION: " + e.getMessage());
      getLogger().severe(e);
      Object[] vargs = {damMasterRepoId};
      throw new CatalogException(AUDIT_COMPONENT, "repository.facade.error.getMasterRepository", vargs, e, bsession);
    } finally {      
      try {
        if (chSession != null)
          chSession.closeIfLocal();
      } catch (Exception e) { }
      
      try {
        // The session and the connection are closed separately, and errors while closing either
        // are ignored so that neither blocks the other.
        if (customConnection != null)
          customConnection.closeIfLocal();
      } catch (Exception e) { }
    }

    getLogger().log(Level.INFO,"Exit");
    return returnMap;
  }
    
}
