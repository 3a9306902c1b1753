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
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BprojectionSource;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;
import java.util.HashSet;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomValueObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.model.extensions.ExtendedDefinitionRepoInfo;
import org.hibernate.Transaction;
import java.sql.CallableStatement;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import java.sql.Timestamp;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.util.StringMaxLengthComparator;
import com.mitevan.epim.shared.util.StringUtils;
import java.util.Set;
import java.util.TreeSet;
import org.hibernate.collection.internal.PersistentSet;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.BpubContext;
import java.util.Collections;
import java.util.Comparator;
import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.license.EPIMEncryptedCustomizationContent;
import com.mitevan.epim.shared.license.ProductKey;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bserver;
import java.io.ByteArrayInputStream;
import java.sql.Types;
import org.hibernate.Query;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchConfigObject;
import java.util.Collection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import com.mitevan.epim.shared.model.Blanguage;
import java.sql.Savepoint;
import com.mitevan.epim.shared.catalog.PubUtil;
import java.sql.ResultSetMetaData;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.ejb.stateless.ServerSSBRemote;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.service.ServiceLocator;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Property;
import com.mitevan.epim.webservice.RelationMetaData;
import javax.sql.DataSource;
import com.mitevan.epim.shared.model.extensions.CustomBusinessKey;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.util.StringTokenizer;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcompositeIndex;
import com.mitevan.epim.shared.model.BcompositeIndexAttr;

public class RepositoryFacade
  extends BaseFacade
{
	private SessionFactory factory = null;
  private final static String AUDIT_COMPONENT = "repository.facade";
  
  /**
   * The shared instance is built at class load. getNewInstance returns a separate object with its
   * own per-instance fields.
   */
  private static RepositoryFacade instance_       = new RepositoryFacade();

  
  ProfileFacade           profileFacade           = ProfileFacade.getInstance();
  
  DsnFacade               dsnFacade               = DsnFacade.getInstance();
  
  private static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
  
	/**
	 * A shared FmtAttrManager singleton, used for format attribute lookups in every method.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
  
    /**
     * One link facade instance is shared by every RepositoryFacade and used for the link deletes
     * in deleteMasterRepository.
     */
    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
  
    //
    private Hashtable<String, String> expressionMap = null;

  /**
   * Loaded on first need and then kept for the life of this instance, so later saves reuse the
   * same group object without another lookup.
   */
  private BrepositoryGroup defaultRepositoryGroup = null;


  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

  
  private ArrayList<String> extendedAttrList = new ArrayList<String>();
    /**
     * Maps a viewColId to the sequence parsed from its extended value.
     */
    private Hashtable<Long, Long> extendedViewColSequenceMap = new Hashtable<Long, Long>();
    /**
     * The last logical key that appeared more than once while the map was built.
     */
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
					prop = iterator.next();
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
        returnValue = masterRepositoryList.get(0);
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
      systemSession = DataAccessHelper.getSystemUserSession();

      ProfileFacade profileFacade1 = ProfileFacade.getInstance();
      Bprofile profile = profileFacade1.getProfile(profileId, systemSession);      
      
      Iterator<BformatAttr> iter = profile.getBformatAttrs().iterator();
      while (iter.hasNext()) {
        BformatAttr battr = iter.next();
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
      systemSession = DataAccessHelper.getSystemUserSession();

      MasterDetailObject repoObj = getMasterDetail(repoId, systemSession);      
      
      List<BrepositoryFmtAttrMapping> columns = repoObj.getRepositoryFmtAttrMappingList();
      
      for (int j=0; j < columns.size(); ++j) {
        
        BrepositoryFmtAttrMapping attrMapping = columns.get(j);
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
          BmasterRepository aRepo = iter.next();
          String nodeValue = aRepo.getDamHierarchyNodeValue();
          
          // A null node value is filed under the empty-string key. Repositories with a null or an
          // empty node value therefore share one list.
          ArrayList<BmasterRepository> nodeRepoList = returnMap.get(nodeValue==null ? "" : nodeValue);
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
                  Iterator<String> cnIter = childNodeList.iterator();
                  while (cnIter.hasNext()) {
                    String node = cnIter.next();
                    // The repository is appended to the list of every descendant node as well as
                    // its own. A node can therefore collect repositories that were configured on
                    // its ancestors.
                    nodeRepoList = returnMap.get(node);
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
    

	/**
	 * Returns the summary attributes of one master repository, sorted by seqNum ascending. An
	 * exception while loading is swallowed and yields an empty list, so callers cannot tell
	 * failure from no rows.
	 */
	public ArrayList<BsummaryAttr> loadRepositorySummaryAttrList(Long repositoryId, Bsession bsession) throws Exception {
		ArrayList<BsummaryAttr> returnList = new ArrayList<BsummaryAttr>();
		CustomHibernateSession chSession = null;
		try {
			getLogger().log(Level.INFO,"Enter - repositoryId: " + repositoryId);
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
			searchCriteria.add(mySearchCriteria);
			SortCriteria sc = new SortCriteria("seqNum");
			sc.setAscendingOrder(true);
			sortCriteria.add(sc);
			List<BsummaryAttr> summaryAttrList= DataAccessHelper.executeQuery(bsession, session, new BsummaryAttr(), searchCriteria, sortCriteria);
			// A null or empty result leaves returnList empty, never null.
			if((summaryAttrList != null) && (summaryAttrList.size() > 0)) {
				returnList.addAll(summaryAttrList);
			}
		} catch(Exception e) {
			// on failure, return whatever has been collected so far
			return returnList;
		} finally {
			// chSession stays null if the CustomHibernateSession constructor throws; without this
			// guard a NullPointerException would escape despite the catch.
			if(chSession != null) {
				chSession.closeIfLocal();
			}
		}
		return returnList;
	}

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
              BmasterRepository thisRepo = masterRepoList.get(0);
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
          Iterator<BrepositoryFmtAttrMapping> mIter = mdo.getRepositoryFmtAttrMappingList().iterator();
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
          Integer key = pkeyIter.next();
          BformatAttr fa = profilePriKeyMap.get(key);
          BformatAttr mdMapFa = mdMap.get(fa.getFormatAttrId());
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
            BformatAttr mdMapFa = mdMap.get(thisFa.getFormatAttrId());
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
            BformatAttr mdMapFa = mdMap.get(thisFa.getFormatAttrId());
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
              BrepositoryFmtAttrMapping rfam = rfamIter.next();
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

	static {
		// Created once when the class loads and shared by all RepositoryFacade instances.
		repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
	}

	/**
	 * Returns the attribute mappings the session's user may read, each marked with its permitted operations.
	 * System users get all mappings unchanged.
	 */
	private static ArrayList<BrepositoryFmtAttrMapping> getRepFmtAttrMappingListByAccess(Long masterRepositoryId, int repositoryType,
			Bsession bsession, List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList) throws Exception {
		try {
			ArrayList<BrepositoryFmtAttrMapping> culledRepFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();
			// Non-system users keep only mappings that have a security entry granting read.
			// Mappings with no entry in the map are dropped.
			if (!DataAccessHelper.isSystemUser(bsession.getBuser())) {
				SecurityFacade securityFacade = SecurityFacade.getInstance();
				HashMap<Long, AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(masterRepositoryId,
						repositoryType, bsession);

				Iterator<BrepositoryFmtAttrMapping> iter = repositoryFmtAttrMappingList.iterator();
				while (iter.hasNext()) {
					BrepositoryFmtAttrMapping rfam = iter.next();
					// Every mapping must have a BformatAttr; a null one throws here.
					Long formatAttrId = rfam.getBformatAttr().getFormatAttrId();
					AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
					if (attrSecurityObj != null && attrSecurityObj.getCanRead()) {
						// This sets the mask on the caller's own mapping object, not on a copy, so
						// the input list's elements change too.
						rfam.setPermittedOperation(new Integer(attrSecurityObj.getBitMask()));
						culledRepFmtAttrMappingList.add(rfam);
					}
				}
				return culledRepFmtAttrMappingList;
			}
			// System users get every mapping. It goes into a new list, so changes to the returned
			// list do not alter the input list, although the elements are shared.
			culledRepFmtAttrMappingList.addAll(repositoryFmtAttrMappingList);
			return culledRepFmtAttrMappingList;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * This method checks if the profile has any dynamic and non taxonomy control attr. If the control attribute exist for a profile it is loaded into masterDetailObject.
	 * 
	 * @param mdo - The masterDetailObject that has information about Taxonomy and Profile.
	 * @param bsession - Information about user session and user object.
	 * @param session - The hibernate session.
	 * @exception Exception - Cause of the exception.
	 **/
	public void checkForDynamicAttrControl(MasterDetailObject mdo, Bsession bsession, Session session) throws Exception {

		getLogger().log(Level.INFO, "Enter - ");
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {

		    customConnection = new CustomDbConnection();
	        Connection conn = customConnection.getConnection();
	        
	        // Runs at most once per MasterDetailObject. Both retrieved flags are set before their
	        // data is loaded, so if a query fails after that the flags stay true and later calls
	        // do not retry.
	        if (!mdo.getDynamicControlAttrRetrieved()){
	        	ProfileFacade profileFacade =  ProfileFacade.getInstance();
	        	BformatAttr dynAssocAttr = profileFacade.getDynAssocAssignedToProfile(mdo.getBProfile().getProfileId(),bsession);
	        	mdo.setDynamicControlAttrRetrieved(true);
	        	
	        	if(dynAssocAttr!=null){
	        		mdo.setDynamicControlAttr(dynAssocAttr);
	    	        
	    	        HashSet<BdynAssocAttrMap> dynAssocAttrMapSet = new HashSet<BdynAssocAttrMap>();
	    	        List<BdynAssocAttrMap> dynAssocAttrMapList = new ArrayList<BdynAssocAttrMap>();
	    	        BdynAssoc dynAssoc = dynAssocAttr.getBdynAssoc();
	    	        Long dynAssocId = dynAssoc.getDynAssocId();
	    	        
	    	        String sql = "select dyn_assoc_attr_map_id, format_attr_id, code_set_detail_code from b_dyn_assoc_attr_map where dyn_assoc_id=?";
	    			st = conn.prepareStatement(sql);
	    			st.setLong(1, dynAssocId);
	    			rs = st.executeQuery();						
	    			while (rs.next()) {
	    				// The column index follows the select list order (map id, format attr id,
	    				// code). Reorder the select and these reads together.
	    				int colNum = 1;
	    				BdynAssocAttrMap daam= new BdynAssocAttrMap();
	    				
	    				daam.setDynAssocAttrMapId(rs.getLong(colNum++));
	    				daam.setBdynAssoc(dynAssoc);
	    				
	    				long fmtAttrId = rs.getLong(colNum++);
						// Each row's format attribute is resolved through FmtAttrManager from its
						// id.
						BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(new Long(fmtAttrId));
						daam.setBformatAttr(fmtAttr);				
	    				
	    				daam.setCodeSetDetailCode(rs.getString(colNum++));
	    				
	    				dynAssocAttrMapList.add(daam);
	                }

	    			// These must be closed here because st and rs are reassigned for each control
	    			// attribute below. The finally block closes only the last pair.
	    			rs.close();
	    			st.close();
	    			
	    			// The rows pass through a HashSet, so rows that are equal under
	    			// BdynAssocAttrMap's equals collapse into one entry.
	    			dynAssocAttrMapSet.addAll(dynAssocAttrMapList);
	    			dynAssocAttr.getBdynAssoc().setBdynAssocAttrMaps(dynAssocAttrMapSet);
	        	}
	        	
	        	// Loaded even when the profile has no dynamic control attribute.
	        	List<BformatAttr> dynAssocAttrList = profileFacade.getNonTaxonomyDynAssocListAssignedToProfile(mdo.getBProfile().getProfileId(), bsession);
	
	        	mdo.setNonTaxonomyDynamicControlAttrListRetrieved(true);
	        	
	        	// A null or empty result leaves the list on mdo unset, but it is already marked as
	        	// retrieved.
	        	if(dynAssocAttrList!=null && dynAssocAttrList.size()>0){
	        		mdo.setNonTaxonomyDynamicControlAttrList(dynAssocAttrList);
	        		
	        		Iterator<BformatAttr> iter = dynAssocAttrList.iterator();
	        		while(iter.hasNext()){
	        			BformatAttr thisControlAttr = iter.next();
	        			
		    	        HashSet<BdynAssocAttrMap> dynAssocAttrMapSet = new HashSet<BdynAssocAttrMap>();
		    	        List<BdynAssocAttrMap> dynAssocAttrMapList = new ArrayList<BdynAssocAttrMap>();
		    	        BdynAssoc dynAssoc = thisControlAttr.getBdynAssoc();
		    	        Long dynAssocId = dynAssoc.getDynAssocId();
		    	        
		    	        String sql = "select dyn_assoc_attr_map_id, format_attr_id, code_set_detail_code from b_dyn_assoc_attr_map where dyn_assoc_id=?";
		    			st = conn.prepareStatement(sql);
		    			st.setLong(1, dynAssocId);
		    			rs = st.executeQuery();						
		    			while (rs.next()) {
		    				int colNum = 1;
		    				BdynAssocAttrMap daam= new BdynAssocAttrMap();
		    				
		    				daam.setDynAssocAttrMapId(rs.getLong(colNum++));
		    				daam.setBdynAssoc(dynAssoc);
		    				
		    				long fmtAttrId = rs.getLong(colNum++);
							BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(new Long(fmtAttrId));
							daam.setBformatAttr(fmtAttr);				
		    				
		    				daam.setCodeSetDetailCode(rs.getString(colNum++));
		    				
		    				dynAssocAttrMapList.add(daam);
		                }

		    			// Closes this iteration's statement before the next iteration reassigns st
		    			// and rs.
		    			rs.close();
		    			st.close();
		    			
		    			dynAssocAttrMapSet.addAll(dynAssocAttrMapList);
		    			thisControlAttr.getBdynAssoc().setBdynAssocAttrMaps(dynAssocAttrMapSet);
	        			
	        		}
	        		
	        	}
	        	
	        }
	        	        
		} catch (Exception ex) {
			// Every failure is only logged and never rethrown, so the caller cannot tell success
			// from failure and mdo may be left partly filled.
			getLogger().severe(ex.getMessage());
		} finally {
		    // Each close has its own try, so one failing close does not skip the others.
		    try {
		        if(rs != null)
		            rs.close();
		    } catch(Exception ex){}

		    try {
		        if(st != null)
		            st.close();
		    } catch(Exception ex){}
		    
            try {
                if(customConnection != null)
                	customConnection.closeIfLocal();
            } catch (Exception e) {}
            
		}

		getLogger().log(Level.INFO, "Exit - ");

	}

	/**
	 * Check that the repositories, profile, and link relationships are properly
	 * configured for a split or clone of a Product to a WebProduct.
	 *
	 * @param productRepo BmasterRepository of a Product.
	 * @param webProductRepo BmasterRepository of a WebProduct.
	 * @param strBuf This will be set to the concatenated list of Strings that
	 * describe the determination made by this method.
	 * @param onlyErrors If set to true, only methods failures or errors will be
	 * put into the passed in strBuf.
	 * @param bsession Information about user session and user object.
	 * @return boolean true if none of the checks reported an error.
	 * @throws java.lang.Exception
	 *   Wraps exceptions in a CatalogException.
	 */
	public boolean checkWebProductSplitCloneConfiguration(BmasterRepository productRepo, BmasterRepository webProductRepo, StringBuffer strBuf, boolean onlyErrors, Bsession bsession) throws Exception {
		boolean setupOK = true;
		Session session = null;

		try {
			getLogger().log(Level.INFO, "Enter - ");

			// This session is used only by the parent link lookups below and is closed in finally.
			session = DataAccessHelper.getDBSession(factory);
			ArrayList<String> setupCheckList = new ArrayList<String>();

			HashMap<String,String> specialAttrCodeToLabelMap = new HashMap<String,String>();
			// Builds a code-to-label map from the two-column constant table. The keys are Strings,
			// so the lookups below convert the long first, for example 71L becomes "71". A code
			// missing from the table yields a null label, which the message prints as "null".
			for (int i = 0; i < EPIMConstants.FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST.length; i++) {
				specialAttrCodeToLabelMap.put (EPIMConstants.FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST[i][0], EPIMConstants.FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST[i][1]);
			}

			// Check the Product BmasterRepository
			if (productRepo == null) {
				setupCheckList.add("Error: Product Repository is null.");
			} else {
				// Check that the repository type is properly set
				long repoType = 10L;
				setupCheckList.add(checkRepositoryType(productRepo, repoType, "Master Product"));

				// Get the Profile Id for the Product (this will be used to get
				// the special function attributes)
				Long profileId = productRepo.getBprofile().getProfileId();

				// Check for the required special function attribute
				long specialFunctionInd = 71L;
				setupCheckList.add(checkSpecialFunctionInd(productRepo.getName(), specialFunctionInd, specialAttrCodeToLabelMap.get(""+specialFunctionInd), profileId));

				// Check for a link from Product to WebProduct
				BlinkRelationship webProductLR = getLinkRel(productRepo.getMasterRepositoryId(), "5", true, bsession, session);
				setupCheckList.add(checkLinkRelationship(webProductLR, "Product->WebProduct", "Web Product"));
			}

			// Check the WebProduct BmasterRepository
			if (webProductRepo == null) {
				setupCheckList.add("Error: WebProduct Repository is null.");
			} else {
				// Check that the BmasterRepository type is properly set
				long repoType = 11L;
				setupCheckList.add(checkRepositoryType(webProductRepo, repoType, "Web Product"));

				// Get the Profile Id for the WebProduct (this will be used to get the special function attributes)
				Long profileId = webProductRepo.getBprofile().getProfileId();

				// Check for the required special function attributes
				long specialFunctionInd = 68L;
				setupCheckList.add(checkSpecialFunctionInd(webProductRepo.getName(), specialFunctionInd, specialAttrCodeToLabelMap.get(""+specialFunctionInd), profileId));

				specialFunctionInd = 69L;
				setupCheckList.add(checkSpecialFunctionInd(webProductRepo.getName(), specialFunctionInd, specialAttrCodeToLabelMap.get(""+specialFunctionInd), profileId));

				specialFunctionInd = 72L;
				setupCheckList.add(checkSpecialFunctionInd(webProductRepo.getName(), specialFunctionInd, specialAttrCodeToLabelMap.get(""+specialFunctionInd), profileId));

				// Check for a link from WebProduct to WebProductSKU
				BlinkRelationship webProductSKULR = getLinkRel(webProductRepo.getMasterRepositoryId(), "6", true, bsession, session);
				setupCheckList.add(checkLinkRelationship(webProductSKULR, "WebProduct->WebProductSKU", "Web Product SKU"));
			}

			// setupOK is false if any collected check starts with "Error". It is true if strBuf is
			// null.
			setupOK = constructConfigStrBuf(strBuf, setupCheckList, onlyErrors);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			// The error message gets an empty-string argument rather than a repository name.
			Object[] vargs = {""};
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", vargs, e, bsession);
		} finally {
			try {
				if (session != null)
					session.close(); // return connection back to the pool.
			} catch (Exception e) {
			}
		}
		getLogger().log(Level.INFO, "Exit");

		return setupOK;
	}

	/**
	 * Returns the first link whose sub type code matches subTypeCode ignoring case, or null if
	 * none matches or the list is null or empty. The child branch does not use the passed session.
	 */
	private BlinkRelationship getLinkRel(Long repoId, String subTypeCode, boolean getParent, Bsession bsession, Session session) throws Exception {
		BlinkRelationship retVal = null;

		boolean getDetails = true;
		boolean found = false;

		List<BlinkRelationship> linkRelList = null;
		if (getParent) {
			linkRelList = repositoryLinkFacade.getParentLinkRelationshipList(repoId, 0, getDetails, false, bsession, session);
		} else {
			linkRelList = repositoryLinkFacade.getChildLinkRelationshipList(repoId, false, bsession);
		}

		if (linkRelList != null && linkRelList.size() > 0) {
			Iterator<BlinkRelationship> iter = linkRelList.iterator();
			while (iter.hasNext() && !found) {
				BlinkRelationship linkRel = iter.next();
				if (linkRel.getSubTypeCode() != null && linkRel.getSubTypeCode().equalsIgnoreCase(subTypeCode)) {
					found = true;
					retVal = linkRel;
				}
			}
		}

		return retVal;
	}

	private boolean constructConfigStrBuf(StringBuffer strBuf, ArrayList<String> setupCheckList, boolean onlyErrors) throws Exception {
		boolean result = true;

		// With a null strBuf or list, this reports success without looking at any check. The
		// caller then returns true even if checks failed.
		if (strBuf == null || setupCheckList == null) return result;

		Iterator<String> iter = setupCheckList.iterator();
		while (iter.hasNext()) {
			String value = iter.next();
			// An entry is an error only if it starts with "Error", so the check helpers must keep
			// that prefix. Each kept entry is appended as a newline, the text and a trailing
			// period, for example "\nOK: link between Product->WebProduct exists with SubType =
			// Web Product."
			if (value.startsWith("Error"))
				result = false;

			boolean addString = true;
			if (onlyErrors && !value.startsWith("Error"))
				addString = false;

			if (addString)
				strBuf.append("\n" + value + ".");
		}

		return result;
	}

	private String checkLinkRelationship(BlinkRelationship lr, String linkRelLabel, String linkRelSubType) throws Exception {
		String retValue = "";

		if (lr == null) {
			retValue = "Error: Missing link between " + linkRelLabel;
			// The sub type suffix is omitted when linkRelSubType is null.
			if (linkRelSubType != null)
				retValue += " with SubType = " + linkRelSubType;
		} else {
			retValue = "OK: link between " + linkRelLabel + " exists";
			if (linkRelSubType != null)
				retValue += " with SubType = " + linkRelSubType;
		}

		return retValue;
	}

	private String checkSpecialFunctionInd(String repoName, long specialFunction, String specialFunctionLabel, Long profileId) throws Exception {
		String retValue = "";

		// This is an error if the profile has no attribute carrying this special function.
		BformatAttr aFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(specialFunction, profileId);
		if (aFA == null) {
			retValue = "Error: Missing " + repoName + " attribute with SpecialFunctionInd = " + specialFunctionLabel;
		} else {
			retValue = "OK: " + repoName + " attribute with SpecialFunctionInd = " + specialFunctionLabel;
		}

		return retValue;
	}

	private String checkRepositoryType(BmasterRepository repo, long repoType, String repoTypeLabel) throws Exception {
		String retValue = "";

		// A null repository type counts as a mismatch and is reported as an error.
		if (repo.getRepositoryType() == null || repo.getRepositoryType().longValue() != repoType) {
			retValue = "Error: " + repo.getName() + " repository type MUST be set to " + repoTypeLabel;
		} else {
			retValue = "OK: " + repo.getName() + " repository type is set to " + repoTypeLabel;
		}

		return retValue;
	}

	/**
	 * Gets a MasterDetailObject from the EPIM Cache. This contains all the metadata for a repository (list of attributes, links, security, serial template, format set, taxonomy, profile, etc).
	 * @param masterRepositoryId long - The id of the required repository metadata.
	 * @param bsession
	 * @return MasterDetailObject
	 * @exception CatalogException - Bundles any errors in a standard fashion.
	 */
	public MasterDetailObject getMasterDetail(Long masterRepositoryId,Bsession bsession) throws CatalogException {
		MasterDetailObject masterDetailObject = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			// The session is opened before the cache lookup and released by closeIfLocal in
			// finally; the returned Session is not used here.
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			getLogger().log(Level.INFO, "Enter - masterRepositoryId: " + masterRepositoryId);
			// The cache lookup uses the session user's id together with the repository id.
			masterDetailObject = DataCacheManager.getMasterDetail(bsession.getBuser().getUserId(), masterRepositoryId, bsession);
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = {masterRepositoryId};
			throw new CatalogException("repository.facade","repository.facade.error.getMasterDetail",vargs,e,bsession);
                } finally {
                    try {
                        if (chSession != null)
                            chSession.closeIfLocal();  // return connection back to the pool.
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                        Object[] vargs = {masterRepositoryId};
                        throw new CatalogException("repository.facade", "repository.facade.error.getMasterDetail", vargs, e, bsession);
                    }
                }
		getLogger().log(Level.INFO, "Exit");
		return masterDetailObject;
	}

	/**
	 * Gets a limited form of the BmasterRepository object.
	 * @param masterRepositoryId long - The id the required lite repository object.
	 * @param bsession
	 * @return BmasterRepository
	 * @exception CatalogException - Bundles any errors in a standard fashion.
	 */
	public BmasterRepository getMasterRepositoryLite(Long masterRepositoryId, Bsession bsession) throws CatalogException {
		// This returns null when no MasterRepositoryObject is returned for the id.
		MasterRepositoryObject masterRepositoryObject = getMasterRepository(masterRepositoryId, bsession);
		BmasterRepository masterRepo = null;
		if (masterRepositoryObject != null)
			masterRepo = masterRepositoryObject.getMasterRepository();
		return masterRepo;
	}

	/**
	 * Gets the MasterRepositoryObject of the repository with the given name.
	 * @param repoName String - The name of the repository.
	 * @param curSession
	 * @return MasterRepositoryObject - Null if the repository is not found or the lookup fails.
	 */
	public MasterRepositoryObject getMasterRepositoryObjectByName(String repoName, Bsession curSession) {
		MasterRepositoryObject masterRepositoryObj = null;
		try {
			// This is a name lookup followed by an id lookup. Any exception from either is logged
			// and null is returned instead of being thrown.
			BmasterRepository masterRepo = getMasterRepository(repoName, curSession);
			if (masterRepo != null)
				masterRepositoryObj = getMasterRepository(masterRepo.getMasterRepositoryId(), curSession);
		} catch (Exception ex) {
			getLogger().severe(" Fail to get MasterRepositoryObject object for the given name " + repoName);
			getLogger().severe(ex);
		}
		return masterRepositoryObj;
	}

	/**
	 * Gets a FormatAttr fname based on the label or attribute name.
	 *
	 * @param mro
	 *   The repository object where the attribute is located.
	 *
	 * @param name
	 *   A label or attribute name
	 *
	 * @return String
	 *   the fname for the matching attribute.
	 *
	 * @throws Exception
	 */
	public String getFmtAttrFNameByName(MasterRepositoryObject mro, String name) throws Exception {

		// A null repository or a null or empty name returns null without searching.
		if (mro == null || name == null || name.length() == 0)
			return null;

		if (mro.getRepositoryFmtAttrMappingList() != null && mro.getRepositoryFmtAttrMappingList().size() > 0) {
			Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
				BformatAttr bfa = fmtAttrMapping.getBformatAttr();
				// Only the attribute name is compared, exactly and case-sensitively; the first
				// match wins. For example, id 1234 gives "F_1234". intValue wraps ids above
				// Integer.MAX_VALUE.
				if (bfa.getName() != null && bfa.getName().equals(name)) {
					return "F_" + bfa.getFormatAttrId().intValue();
				}
			}
		}

		return null;

	}

	/**
	 * Retrieve an existing master repository by searching for an exact match of name.
	 * @param attrName String - The name of the required master repository.
	 * @param uuid
	 * @param bsession
	 * @return BmasterRepository  - Null if the object is not found.
	 * @exception CatalogException - Bundles any errors in a standard fashion.
	 */
	public BmasterRepository getMasterRepository(String attrName, String uuid,
			Bsession bsession) throws Exception {
		BmasterRepository bmr = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
			searchMap.put("name", new CustomValueObject(attrName));
			// This is an exact match on the "name" property, scoped by uuid. It returns null when
			// nothing matches.
			bmr = (BmasterRepository) DataAccessHelper.locateObject(new BmasterRepository(), searchMap, uuid, bsession, session);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {attrName};
			throw new CatalogException("repository.facade","repository.facade.error.getMasterRepository",vargs,e,bsession);
                } finally {
                    // Throwing here replaces any exception already raised in the try block, so the
                    // caller sees only the close failure.
                    try {
                        if (chSession != null)
                            chSession.closeIfLocal();  // return connection back to the pool.
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                        Object[] vargs = {attrName};
                        throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", vargs, e, bsession);
                    }
                }

		getLogger().log(Level.INFO, "Exit");
		return bmr;
	}

	/**
	 * Retrieve an existing link relationship by searching for an exact match of name.
	 * @param attrName String - The name of the required link relationship.
	 * @param uuid
	 * @param bsession
	 * @return BlinkRelationship  - Null if the object is not found.
	 * @exception CatalogException - Bundles any errors in a standard fashion.
	 */
	public BlinkRelationship getLinkRelationship(String attrName, String uuid,
			Bsession bsession) throws Exception {
		BlinkRelationship blr = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
			searchMap.put("name", new CustomValueObject(attrName));
			blr = (BlinkRelationship) DataAccessHelper.locateObject(new BlinkRelationship(), searchMap, uuid, bsession, session);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {attrName};
			throw new CatalogException("repository.facade","repository.facade.error.getLinkRelationship",vargs,e,bsession);
                } finally {
                    // As above, a close failure thrown here replaces any pending lookup exception.
                    try {
                        if (chSession != null)
                            chSession.closeIfLocal();  // return connection back to the pool.
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                        Object[] vargs = {attrName};
                        throw new CatalogException("repository.facade", "repository.facade.error.getLinkRelationship", vargs, e, bsession);
                    }
                }
		getLogger().log(Level.INFO, "Exit");
		return blr;
	}

	/**
	 * Looks the repository up first in the per-user cache, by user id and name, and only queries
	 * the database by exact name on a miss.
	 */
	public BmasterRepository getMasterRepository(String masterRepositoryName, Bsession bsession) throws CatalogException {
		BmasterRepository rep = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {			
			chSession = new CustomHibernateSession(factory);			
			Session session = chSession.getSession();			

			// short circuit check - is in cache?
			MasterRepositoryObject mro = DataCacheManager.getMasterRepositoryObjectByName(bsession.getBuser().getUserId(), masterRepositoryName);
			// A return inside the try still runs the finally block, so the session opened above is
			// closed on a cache hit too. The "Exit" log is skipped on that path.
			if(mro!=null) return mro.getMasterRepository();
			
			// else hit db
			getLogger().log(Level.WARNING, "masterRepository: "+masterRepositoryName+" NOT CACHED!");			

			ArrayList<SearchCriteria>searchCriteria = new ArrayList<SearchCriteria>();			
			// where name = masterRepoName
			SearchCriteria mySearchCriteria = new SearchCriteria("name","=",masterRepositoryName);
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria>sortCriteria = new ArrayList<SortCriteria>();
			List<BmasterRepository> masterRepositoryList = DataAccessHelper.executeQuery(bsession,session,new BmasterRepository(),searchCriteria,sortCriteria);
			// If no row matches, or more than one does, rep stays null, and the caller gets null
			// rather than an exception.
			if(masterRepositoryList.size()==1) rep = masterRepositoryList.get(0);

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: "+e.getMessage());
			getLogger().severe(e);
			Object[] messageArgs = new Object[] { masterRepositoryName };
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", messageArgs, e, bsession);
		}
		finally
		{
			try
			{
				// Because this throws from the finally block, a failure while closing replaces any
				// CatalogException already on its way out of the catch above.
				if(chSession!=null) chSession.closeIfLocal();
			}
			catch(Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
				Object[] messageArgs = new Object[] { masterRepositoryName };
				throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", messageArgs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return rep;
	}

	/**
	 * No session is opened here. Any failure is reported under the getMasterRepository message key
	 * with a fixed label instead of a name.
	 */
	public MasterRepositoryObject getExtendedAttributeDefinitionRepository(Bsession bsession) throws CatalogException {
		
		MasterRepositoryObject mro = null;
		try {
			getLogger().log(Level.INFO, "Enter ");
			
			
			ExtendedDefinitionRepoInfo extendedDefinitionRepoInfo = new ExtendedDefinitionRepoInfo(bsession);
			mro = extendedDefinitionRepoInfo.getRepoObj();

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: "+e.getMessage());
			getLogger().severe(e);
			Object[] messageArgs = new Object[] {"Extended Attribute Definition"};
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepository", messageArgs, e, bsession);
		}
		
		getLogger().log(Level.INFO, "Exit");
		return mro;
	}

	/**
	 * Updates an existing repository after checking that its name is unique. It cannot be used to
	 * create a new repository.
	 */
	public BmasterRepository storeSimpleRepository(BmasterRepository rep, Bsession bsession) throws CatalogException {
		// Validation happens before any session is opened, so a missing or empty name never
		// creates a session or transaction.
		if(rep==null || rep.getName()==null || rep.getName().equals("")) {
			getLogger().severe(" repository is null or no name.");
			Object[] messageArgs = new Object[] { };
			throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", messageArgs, bsession);
		}
		Transaction trx = null;
		CustomHibernateSession chSession = null;		
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();			
			trx = session.beginTransaction();
			String attrName = rep.getName();
			Long curAttrId = rep.getMasterRepositoryId();			

			// Check Uniqueness
			SearchCriteria parentWhereClause = null;
			StringBuffer errorMsg = new StringBuffer();
			// The duplicate-name check runs before the id check, so a new object whose name
			// clashes gets the duplicate error, not the "cannot create" one.
			if (DataAccessHelper.doCheckObjectDuplicateName(attrName, curAttrId, rep, parentWhereClause, bsession, errorMsg)) {
				Object[] messageArgs = new Object[] { attrName };
				throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.duplicate", messageArgs, bsession);
			}
						
			// only existing repositories can be updated here; new ones are rejected
			if(curAttrId==null ||  (curAttrId!=null && curAttrId<0) ) {
				getLogger().severe(" cannot create new repository objects with this method.");
				Object[] messageArgs = new Object[] { };
				throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", messageArgs, bsession);
			}			
			session.saveOrUpdate(rep);
			DataAccessHelper.commitHibernateTrx(trx);
		} // end try
		catch (Exception e) {
			getLogger().severe("EXCEPTION:  "+e.getMessage());
			getLogger().severe(e);	
			try {
				// A failure while handling the transaction is only logged, so the original
				// exception is still the one rethrown. trx is null here if the failure came before
				// beginTransaction.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
			}
			
			// Validation errors pass through unchanged to keep their specific message keys, such
			// as the duplicate one. Any other exception is wrapped with the object's name.
			if(e instanceof CatalogException) throw(CatalogException)e;
			else {
				Object[] messageArgs = new Object[] { rep.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", messageArgs, e, bsession);			
			}
		} finally {
			try {
				// Only reached with a non-null rep, because the null check above throws before the
				// try.
				if(chSession!=null) chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().severe("EXCEPTION:-- "+e.getMessage());
				getLogger().severe(e);	
				Object[] messageArgs = new Object[] { rep.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", messageArgs, e, bsession);			
			}
		}
		getLogger().finest("Exit");
		return rep;
	}	

	/**
	 * Same rules as storeSimpleRepository: unique name required, only existing ids updated, and
	 * the same order of checks.
	 */
	public BlinkRelationship storeSimpleLinkRelationship(BlinkRelationship lr, Bsession bsession) throws CatalogException {
		if(lr==null || lr.getName()==null || lr.getName().equals("")) {
			getLogger().severe(" linkRelationship is null or no name.");
			Object[] messageArgs = new Object[] { };
			throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", messageArgs, bsession);
		}
		Transaction trx = null;
		CustomHibernateSession chSession = null;		
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();			
			trx = session.beginTransaction();
			String attrName = lr.getName();
			Long curAttrId = lr.getLinkRelationshipId();			

			// Check Uniqueness 
			SearchCriteria parentWhereClause = null;
			StringBuffer errorMsg = new StringBuffer();
			if (DataAccessHelper.doCheckObjectDuplicateName(attrName, curAttrId, lr, parentWhereClause, bsession, errorMsg)) {
				Object[] messageArgs = new Object[] { attrName };
				throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship.duplicate", messageArgs, bsession);
			}
						
			// only existing link relationships can be updated here; new ones are rejected
			if(curAttrId==null ||  (curAttrId!=null && curAttrId<0) ) {
				getLogger().severe(" cannot create new LinkRelationship objects with this method.");
				Object[] messageArgs = new Object[] { };
				throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", messageArgs, bsession);
			}			
			session.saveOrUpdate(lr);
			DataAccessHelper.commitHibernateTrx(trx);
		} // end try
		catch (Exception e) {
			getLogger().severe("EXCEPTION:  "+e.getMessage());
			getLogger().severe(e);	
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
			}
			
			if(e instanceof CatalogException) throw(CatalogException)e;
			else {
				Object[] messageArgs = new Object[] { lr.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", messageArgs, e, bsession);			
			}
		} finally {
			try {
				if(chSession!=null) chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().severe("EXCEPTION:-- "+e.getMessage());
				getLogger().severe(e);	
				Object[] messageArgs = new Object[] { lr.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", messageArgs, e, bsession);			
			}
		}
		getLogger().finest("Exit");
		return lr;
	}	

    public BmasterRepository storeMasterRepository(BmasterRepository bmasterRepository, Bview bview,
            List<BpltRmtTable> bpltRmtTableList, List<BviewColumn> bviewColumnList, List<BsyncOptionAttr> bsyncOptionAttrList,
            List<BrepositoryFmtAttrMapping> brepositoryFmtAttrMappingList, Bsession bsession) throws CatalogException
    {
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        getLogger().log(Level.FINE, "Enter");

        try
        {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            // check for duplicate name
            StringBuffer errorMsg = new StringBuffer();
            if (DataAccessHelper.doCheckObjectDuplicateName(bmasterRepository.getName(), bmasterRepository
                    .getMasterRepositoryId(), bmasterRepository, null, bsession, errorMsg))
            {
                Object[] vargs =
                {
                        bmasterRepository.getName(), errorMsg.toString()
                };
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.duplicate", vargs, bsession);
            }

            if (bview != null && bview.getViewId() == null && bview.getBmasterRepository() != null)
            {
                // check for duplicate view name
                if (RepositoryFacade.objectExists(bview, "name", bview.getName(), bview.getBmasterRepository(), bsession, session))
                {
                    Object[] vargs =
                    {
                            bmasterRepository.getName(), bview.getName()
                    };
                    throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.view.duplicate", vargs,
                            bsession);
                }
            }

            if (expressionMap != null)
            {
                expressionMap.clear();
                extendedAttrList.clear();
                extendedViewColSequenceMap.clear();
            }
            expressionMap = null;

            // keep track of columns part of the relational model
            // so we can start a snapshot table
            ArrayList<BformatAttr> relationalColumnFormatAttrList = new ArrayList<BformatAttr>();

            boolean isNewRepository = false;
            if (bmasterRepository.getMasterRepositoryId() == null)
            {
                isNewRepository = true;
                boolean canCreate = SecurityFacade.getInstance().canCreateObject("BmasterRepository", bsession);
                if (!canCreate)
                {
                    Object[] vargs =
                    {
                            getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession), bmasterRepository.getName()
                    };
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }
                bmasterRepository.setCreatedBy(bsession.getBuser().getUserId());
                bmasterRepository.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
                bmasterRepository.setUuid(DataAccessHelper.generateUUID());
                if (isLicenseLimitExceeded(0, bsession))
                {
                    Object[] vargs =
                    {
                            bmasterRepository.getName()
                    };
                    throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.limit", vargs, bsession);
                }
            }
            else
            {
                if (!bmasterRepository.canEdit())
                {
                    Object[] vargs =
                    {
                            getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession), bmasterRepository.getName()
                    };
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }

                BmasterRepository duplicate = getMasterRepository(bmasterRepository.getName(), bsession);
                if (duplicate != null && duplicate.getMasterRepositoryId().intValue() != bmasterRepository.getMasterRepositoryId().intValue())
                {
                    // the name exists already!
                    Object[] vargs =
                    {
                            bmasterRepository.getName()
                    };
                    throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.duplicate", vargs, bsession);
                }

                // check we didn't lose master repository
                if (bmasterRepository.getMasterRepositoryId() != null
                        && !DataAccessHelper.objectExists(bmasterRepository, "masterRepositoryId", bmasterRepository.getMasterRepositoryId(),
                                bsession, session))
                {
                    // reset the id so we create a new object
                    bmasterRepository.setMasterRepositoryId(null);
                    isNewRepository = true;
                }
            }

            if (bmasterRepository.getSequenceNum() == null)
                bmasterRepository.setSequenceNum(new Long(9999));

            if (bmasterRepository.getBrepositoryGroup() == null)
            {
                // set default value
                if (defaultRepositoryGroup == null)
                    defaultRepositoryGroup = getRepositoryGroupById(new Long(1), bsession);
                bmasterRepository.setBrepositoryGroup(defaultRepositoryGroup);
            }

            bmasterRepository.setLastUpdateBy(bsession.getBuser().getUserId());
            bmasterRepository.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));

            session.saveOrUpdate(bmasterRepository);
            if (isNewRepository)
                doAddRuleRepositoryMappings(bmasterRepository.getMasterRepositoryId(), true, bmasterRepository.getBprofile().getProfileId(),
                        session);

            // resave attribute id to mappings
            DataAccessHelper.sessionDelete(session, "from BrepositoryFmtAttrMapping rfam where rfam.bmasterRepository.masterRepositoryId",
                    "id", bmasterRepository.getMasterRepositoryId());

            CallableStatement st = null;
            Iterator<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingIterator = brepositoryFmtAttrMappingList.iterator();
            while (repositoryFmtAttrMappingIterator.hasNext())
            {
                BrepositoryFmtAttrMapping repositoryFmtAttrMapping = repositoryFmtAttrMappingIterator.next();

                repositoryFmtAttrMapping.setRepositoryFmtAttrMapping(null);
                repositoryFmtAttrMapping.setBmasterRepository(bmasterRepository);
                session.saveOrUpdate(repositoryFmtAttrMapping);

                // if the attribute is searchable
                // include it in the relational view for quick parent/child joins
                if (repositoryFmtAttrMapping.getSearchableInd() != null
                        && repositoryFmtAttrMapping.getSearchableInd().longValue() == 1l)
                {
                    relationalColumnFormatAttrList.add(repositoryFmtAttrMapping.getBformatAttr());
                }

            }

            //////////
            // create a snapshot_table of the relational view
            //

            storeSnapshotTable(bsession, bmasterRepository, relationalColumnFormatAttrList);

            // process the view
            if (bview != null)
            {
                if (bview.getViewId() == null)
                {
                    bview.setCreatedBy(bsession.getBuser().getUserId());
                    bview.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
                }
                bview.setLastUpdateBy(bsession.getBuser().getUserId());
                bview.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
                bview.setBmasterRepository(bmasterRepository);

                session.saveOrUpdate(bview);
                bview.setFqname(RepositoryFacade.constructViewFqname(bview));

                // VIEW HAS BEEN SAVED - SET BMASTER REPOSITORY DEFAULT VIEW
                bmasterRepository.setDefaultViewId(bview.getViewId());
                session.saveOrUpdate(bmasterRepository);

                // delete previous sync option attr mappings
                DataAccessHelper.sessionDelete(session, "from BsyncOptionAttr soa where soa.bview.viewId", "id", bview.getViewId());

                // Store them for the given view
                Iterator<BsyncOptionAttr> syncOptionAttrIterator = bsyncOptionAttrList.iterator();
                while (syncOptionAttrIterator.hasNext())
                {
                    BsyncOptionAttr syncOptionAttr = syncOptionAttrIterator.next();
                    syncOptionAttr.setSyncOptionAttrId(null); // we delete them above
                    syncOptionAttr.setBview(bview);
                    session.saveOrUpdate(syncOptionAttr);
                }

                // retrieve the version numbers
                // used in the view sql as table_version
                ArrayList<Long> versionNumList = RepositoryFacade.retrieveVersionNumList(bview, bpltRmtTableList, conn, bsession);

                DataAccessHelper.sessionDelete(session, "from BprojectionSource ps where ps.bview.viewId", "id", bview.getViewId());

                HashMap<String, String> tableVersionsMap = new HashMap<String, String>();
                StringBuffer fromClause = new StringBuffer(" from ");
                int tableCount = 0;
                Iterator<BpltRmtTable> pltRmtTableIterator = bpltRmtTableList.iterator();
                while (pltRmtTableIterator.hasNext())
                {
                    BpltRmtTable pltRmtTable = pltRmtTableIterator.next();
                    BprojectionSource projectionSource = new BprojectionSource(pltRmtTable, bview, null, null);
                    projectionSource.setVersionNum(versionNumList.get(tableCount));
                    session.saveOrUpdate(projectionSource);

                    if (tableCount > 0)
                        fromClause.append(", ");
                    tableCount++;

                    fromClause.append(pltRmtTable.getPhysicalName());

                    if (projectionSource.getVersionNum() != null && projectionSource.getVersionNum().intValue() > 0)
                    {
                        fromClause.append("_" + projectionSource.getVersionNum().intValue());

                        // keep all of the table_version for the where clause
                        tableVersionsMap.put(pltRmtTable.getPhysicalName(), pltRmtTable.getPhysicalName() + "_"
                                + projectionSource.getVersionNum().intValue());
                    }
                }

                // apply translation to expressionString
                // --------------------------------------------------------------------------------
                // test where clause to see if it works
                // --------------------------------------------------------------------------------
                String whereClause = "";
                if (bview.getWhereClause() != null && !bview.getWhereClause().trim().equals(""))
                {
                    whereClause = translateExpression(bpltRmtTableList, bview.getWhereClause(), false, null, bsession);
                    Iterator<String> it = tableVersionsMap.keySet().iterator();
                    while (it.hasNext())
                    {
                        String tableKeyName = it.next();
                        String tableVersionName = tableVersionsMap.get(tableKeyName);
                        whereClause = whereClause.replaceAll(tableKeyName, tableVersionName);
                    }

                    String qry = "select 1 from (select * " + fromClause.toString() + " where " + whereClause + ")";
                    PreparedStatement ps = conn.prepareStatement(qry);
                    try
                    {
                        ps.execute();
                        ps.close();
                    }
                    catch (Exception e)
                    {
                        // not a valid where clause
                        bview.setViewId(null);
                        bview.setBmasterRepository(null);
                        bmasterRepository.setDefaultViewId(null);
                        Object[] vargs =
                        {
                                bmasterRepository.getName(), bview.getWhereClause()
                        };
                        throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.invalidWhereClause", vargs,
                                bsession);
                    }

                }

                // delete previous viewColumns which consist of format attributes
                DataAccessHelper.sessionDelete(session, "from BviewColumn vc where vc.bview.viewId", "id", bview.getViewId());

                // preheat the FormatAttr List
                ProfileFacade profileFacade = ProfileFacade.getInstance();
                List<BformatAttr> fmtAttrList = profileFacade.getFormatAttrList(bmasterRepository.getBprofile().getProfileId(), bsession);

                StringBuffer viewSqlString = new StringBuffer(DataAccessHelper.constructCreateViewPrefix(bview.getFqname(), conn));

                boolean firstColumn = false;
                viewSqlString.append("ID");

                Iterator<BviewColumn> viewColumnIterator = bviewColumnList.iterator();
                while (viewColumnIterator.hasNext())
                {
                    // translate the expression_string of each view column
                    // attribute's format_attr_id must be part of view column name

                    // store each one of the views columns
                    BviewColumn viewColumn = viewColumnIterator.next();
                    viewColumn.setViewColumnId(null);
                    viewColumn.setName("F_" + viewColumn.getBformatAttr().getFormatAttrId());
                    viewColumn.setFqname(bview.getFqname() + "." + viewColumn.getName());
                    viewColumn.setBview(bview);
                    session.saveOrUpdate(viewColumn);

                    ///////////
                    // for view
                    //
                    boolean isExtendedRepoAttrValue = isExtendedRepoAttrValue(viewColumn.getBformatAttr());
                    String expressionString = translateExpression(bpltRmtTableList, viewColumn.getExpressionString(),
                            isExtendedRepoAttrValue, viewColumn.getViewColumnId(), bsession);

                    if (!expressionString.equals("NULL"))
                    {
                        if (expressionString.indexOf(".\"F_") < 0)
                        {
                            // the format attribute does not match the inherited attribute
                            String attrName = getDifferentFmtAttrName(viewColumn.getBformatAttr().getFormatAttrId(), fmtAttrList, bsession);
                            if (attrName != null)
                            {
                                String oldExpStr = viewColumn.getExpressionString();
                                String newValue = oldExpStr.substring(0, oldExpStr.lastIndexOf(".") + 1) + attrName;
                                viewColumn.setExpressionString(newValue);
                                isExtendedRepoAttrValue = isExtendedRepoAttrValue(viewColumn.getBformatAttr());
                                expressionString = translateExpression(bpltRmtTableList, viewColumn.getExpressionString(),
                                        isExtendedRepoAttrValue, viewColumn.getViewColumnId(), bsession);
                            }
                        }

                        if (!firstColumn)
                            viewSqlString.append(", ");
                        else
                            firstColumn = false;

                        // add table version
                        Iterator<String> it = tableVersionsMap.keySet().iterator();
                        while (it.hasNext())
                        {
                            String tableKeyName = it.next();
                            String tableVersionName = tableVersionsMap.get(tableKeyName);
                            expressionString = expressionString.replaceAll(tableKeyName, tableVersionName);
                        }
                        viewSqlString.append(expressionString);
                        viewSqlString.append(" as " + viewColumn.getName());
                    }
                }

                viewSqlString.append(fromClause.toString());

                // add where clause piece
                if (bview.getWhereClause() != null && !bview.getWhereClause().trim().equals(""))
                {
                    viewSqlString.append(" WHERE ");
                    viewSqlString.append(whereClause); // this was translated and found valid previously
                }

                getLogger().log(Level.FINE, "\n*** viewSqlString: " + viewSqlString.toString());

                //update regular view in the REPOSITORY table
                bview.setSqlString(viewSqlString.toString());
                session.saveOrUpdate(bview);
                session.flush(); //otherwise the view could be created with old data

                // drop the view, ignoring any error
                try
                {
                    String ifExistsStr = "";
                    if (DataAccessHelper.isPostgreSQL)
                        ifExistsStr = " IF EXISTS ";
                    PreparedStatement ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + bview.getFqname());
                    ps.execute();
                    ps.close();
                }
                catch (Exception e)
                {
                }

                // create the new view
                if (bview.getValidInd().intValue() == 1)
                {
                    PreparedStatement ps = conn.prepareStatement(viewSqlString.toString());

                    ps.execute();

                    // create the TMP view
                    String tmpViewSql = DataAccessHelper.constructCreateTmpViewSql(viewSqlString.toString(), bview.getFqname(), conn);

                    // substitute all tablename with tablename_TMP
                    Iterator<BpltRmtTable> pltIterator = bpltRmtTableList.iterator();
                    while (pltIterator.hasNext())
                    {
                        BpltRmtTable pltRmtTable = pltIterator.next();
                        String tabName = tableVersionsMap.get(pltRmtTable.getPhysicalName());
                        if (tabName == null)
                            tabName = pltRmtTable.getPhysicalName();
                        tmpViewSql = tmpViewSql.replaceAll(tabName, tabName + "_TMP");
                    }

                    ps = conn.prepareStatement(tmpViewSql);
                    getLogger().log(Level.FINE, "tmpView: " + tmpViewSql);
                    ps.execute();
                    ps.close();
                }

                // commit the view changes
                DataAccessHelper.commitHibernateTrx(trx);

                // create a no preference access for accessing all attributes for a given master repository
                if (bview.getValidInd().intValue() == 1)
                {
                    if (brepositoryFmtAttrMappingList.size() > DataAccessHelper.getMaxViewColumns())
                    {
                        Object[] vargs =
                        {
                            bmasterRepository.getName()
                        };
                        throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository.tooManyAttributes", vargs,
                                null);
                    }

                    // call the stored procedure to create a general read access repository view
                    st = conn.prepareCall("{call epim_create_no_pref_view(?,?)}");
                    st.setInt(1, bmasterRepository.getMasterRepositoryId().intValue());
                    st.setInt(2, 1);
                    st.execute();
                    st.close();
                    String systemViewName = "EPIM_REP_V" + bmasterRepository.getMasterRepositoryId().toString();
                    bmasterRepository.setSystemViewName(systemViewName);
                    session.saveOrUpdate(bmasterRepository);
                }

            }

            DataAccessHelper.commitHibernateTrx(trx);

            expressionMap = null; // clear the master lookup hash table

            // remove object related to repository
            DataCacheManager.removeMasterRepositoryObject(bmasterRepository.getMasterRepositoryId(), bsession);
            DataCacheManager.removeItemSecurityMap(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeMasterDetail(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeLinkRelationshipList(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeRepositoryAttrNameList(bmasterRepository.getMasterRepositoryId());
            DataCacheManager.removeRepositoryFmtAttrMappingList(bmasterRepository.getMasterRepositoryId());
        }
        catch (Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            if (e instanceof CatalogException)
                throw (CatalogException) e;
            else
            {
                Object[] vargs =
                {
                    bmasterRepository.getName()
                };
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", vargs, e, bsession);
            }
        }

        // close the session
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
                Object[] vargs =
                {
                    bmasterRepository.getName()
                };
                throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", vargs, e, bsession);
            }

            // this closes the jdbc connection
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            }
            catch (Exception e)
            {
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return bmasterRepository;
    }

    protected String getDifferentFmtAttrName(Long faID, List<BformatAttr> fmtAttrList, Bsession bsession) throws Exception
    {
        String attrName = null;
        boolean done = false;

        Iterator<BformatAttr> iter = fmtAttrList.iterator();
        while (iter.hasNext() && !done)
        {
            BformatAttr fmtAttr = iter.next();
            if ((fmtAttr.getFormatAttrId().intValue() == faID.intValue())
                    && (!fmtAttr.getBattr().getName().equals(fmtAttr.getName())))
            {
                attrName = fmtAttr.getName();
                done = true;
            }
        }

        return attrName;
    }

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
            // A null id marks a repository as new: it gets the create privilege check and creation
            // stamps. An id no longer stored also makes it new, below. New repositories get rule
            // repository mappings.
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
            }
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
                            Bview anotherView = it.next();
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

    /**
     * update attr default and other values for RepoFmtAttrMappings
     * 
     * @param masterRepositoryId
     *            id of the repository whose RepositoryFmtAttrMappings are to be updated
     * @param repoFmtAttrMappingAttrDefaultHashMap
     *            list of BrepositoryFmtAttrMapping objects with attr default set
     * @return jobId
     * @throws CatalogException
     */
    public Long updateRepositoryFmtAttrMappingAttrDefault(Long masterRepositoryId, HashMap<Long, BrepositoryFmtAttrMapping> repoFmtAttrMappingAttrDefaultHashMap, boolean doSnapshotJob, Bsession bsession) throws CatalogException {
        // The map is keyed by formatAttrId, not by mapping id. Mappings of this repository with no
        // entry in it are left untouched. Returns null unless a snapshot job is submitted.
        getLogger().finest("Enter - masterRepository: id = " + masterRepositoryId);
        Long jobId = null;
        // An empty or null map returns null before the repository id is even checked.
        if (repoFmtAttrMappingAttrDefaultHashMap == null || repoFmtAttrMappingAttrDefaultHashMap.size() <= 0) {
            getLogger().finest("No update due to repoFmtAttrMappingAttrDefaultHashMap is empty ");
            return jobId;
        }
        // Zero is accepted. Only null and negative ids are rejected here.
        if (masterRepositoryId == null || masterRepositoryId < 0) {
            throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.invalidRepoId", new Object[] {}, bsession);
        }

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        getLogger().log(Level.FINE, "Enter");

        try {
            // connection
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            st = conn.prepareStatement("select attr_id from b_format_attr where format_attr_id=?");
            // Begin transaction
            //
            trx = session.beginTransaction();

            // Get BmasterRepository w/ with only masterRepositoryId set
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("masterRepositoryId", "=", masterRepositoryId);
            searchCriteriaList.add(mySearchCriteria);
            // Only the id is selected. The query serves just to confirm that exactly one
            // repository matches.
            List<BmasterRepository> repoList = DataAccessHelper.executeQueryWithSelect(bsession, session, new BmasterRepository(), new StringBuffer("select obj.masterRepositoryId "), searchCriteriaList, new ArrayList<>());

            // Verify that we only have one result
            //
            if (repoList == null || repoList.size() <= 0) {
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.foundNoRepo", new Object[] { masterRepositoryId }, bsession);
            }
            if (repoList.size() > 1) {
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.foundMoreThanOneRepo", new Object[] { masterRepositoryId.toString() }, bsession);
            }

            // Put back masterRepositoryId and includeSnapshotKvInd
            //
            BmasterRepository masterRepository = new BmasterRepository();
            // This detached instance carries only the id and the two snapshot indicators. It is
            // used for the permission check, as the parent of every updated mapping, and by the
            // snapshot job.
            masterRepository.setMasterRepositoryId(masterRepositoryId);
            Long includeSnapshotKvInd = null;
            MasterRepositoryObject mro = getMasterRepository(masterRepositoryId, bsession);
            includeSnapshotKvInd = mro.getMasterRepository().getIncludeSnapshotKvInd();
            Long snapshotLangInd = null;
            snapshotLangInd = mro.getMasterRepository().getSnapshotLangInd();
            masterRepository.setIncludeSnapshotKvInd(includeSnapshotKvInd);
            masterRepository.setSnapshotLangInd(snapshotLangInd);

            // The permission check runs before any mapping is touched. Without edit rights a
            // CatalogException is thrown and the transaction is rolled back.
            Integer permission = DataAccessHelper.operationForUser(session, bsession.getBuser(), masterRepository);
            masterRepository.setPermittedOperation(permission);
            if (masterRepository.canEdit() == false) {
                throw new CatalogException("repository.facade", "facade.privilege.error", new Object[] { getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession) }, bsession);
            }

            // Get RepositoryFmtAttrMapping
            searchCriteriaList = new ArrayList<SearchCriteria>();
            mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
            searchCriteriaList.add(mySearchCriteria);
            StringBuffer selectSqlBuf = new StringBuffer("select ");
            selectSqlBuf.append("obj.").append("repositoryFmtAttrMapping");
            selectSqlBuf.append(", ");
            selectSqlBuf.append("obj.").append("bformatAttr").append(".").append("formatAttrId");
            selectSqlBuf.append(", ");
            selectSqlBuf.append("obj.").append("searchableInd").append(" ");
            List<?> repoFmtAttrMappingInfoList = DataAccessHelper.executeQueryWithSelect(bsession, session, new BrepositoryFmtAttrMapping(), selectSqlBuf, searchCriteriaList, new ArrayList<>());

            if (repoFmtAttrMappingInfoList == null || repoFmtAttrMappingInfoList.size() < 0) {
                return jobId; // there's no need to process if there's no
                // mappings from the search results
            }
            // Use clear() to reduce caching to memory
            
            session.clear();
            
            Object[] objs = null;
            Iterator<?> iterator = repoFmtAttrMappingInfoList.iterator();
            BrepositoryFmtAttrMapping repositoryFmtAttrMapping = null;
            BrepositoryFmtAttrMapping mapping = null;
            Long mappingId = null;
            Long fmtAttrId = null;

            ArrayList<BformatAttr> relationColumnFormatAttrList = new ArrayList<BformatAttr>();

            // Re-Map the RepositoryFmtAttrMapping based on the searchable
            // indicator
            //
            while (iterator.hasNext()) {
                // Each row holds mapping id, formatAttrId and searchableInd, in the order of the
                // select built above.
                objs = (Object[]) iterator.next();
                mappingId = (Long) objs[0];
                fmtAttrId = (Long) objs[1];

                // Get the updated mapping from the passed-in map
                mapping = repoFmtAttrMappingAttrDefaultHashMap.get(fmtAttrId);
                if (mapping == null) {
                    // this mapping is not in the passed-in map, skip the current
                    // loop
                    continue;
                }

                // Fresh instances are updated by id. The earlier session.clear() keeps them from
                // clashing with an instance of the same id already held by the session, which
                // Hibernate rejects.
                repositoryFmtAttrMapping = new BrepositoryFmtAttrMapping();
                repositoryFmtAttrMapping.setRepositoryFmtAttrMapping(mappingId);
                repositoryFmtAttrMapping.setBmasterRepository(masterRepository);

                repositoryFmtAttrMapping.setBformatAttr(new BformatAttr());
                repositoryFmtAttrMapping.getBformatAttr().setFormatAttrId(fmtAttrId);
                // The attr id is looked up per mapping through JDBC. When no row is found, the
                // BformatAttr is left without a Battr.
                st.setLong(1, fmtAttrId);

                rs = st.executeQuery();
                if (rs.next()) {
                    long attrIdValue = rs.getLong(1);
                    Battr ba = new Battr();
                    ba.setAttrId(new Long(attrIdValue));
                    repositoryFmtAttrMapping.getBformatAttr().setBattr(ba);
                    rs.close();
                }

                // The caller's BformatAttr objects for searchable mappings become the relation
                // columns of the snapshot.
                if (mapping.getSearchableInd() != null && mapping.getSearchableInd() == 1) {
                    relationColumnFormatAttrList.add(mapping.getBformatAttr());
                }

                // Every field below is overwritten from the caller's mapping, nulls included.
                repositoryFmtAttrMapping.setSearchableInd(mapping.getSearchableInd());
                repositoryFmtAttrMapping.setCreateIndexInd(mapping.getCreateIndexInd());
                repositoryFmtAttrMapping.setDrillDownInd(mapping.getDrillDownInd());
                repositoryFmtAttrMapping.setAttrDefault(mapping.getAttrDefault());
                repositoryFmtAttrMapping.setDefaultOverrideInd(mapping.getDefaultOverrideInd());
                repositoryFmtAttrMapping.setSummaryInfoInd(mapping.getSummaryInfoInd());
                repositoryFmtAttrMapping.setCalculationInd(mapping.getCalculationInd());
                repositoryFmtAttrMapping.setCalculationJsp(mapping.getCalculationJsp());
                repositoryFmtAttrMapping.setCalculationButtonLabel(mapping.getCalculationButtonLabel());
                session.update(repositoryFmtAttrMapping);
            }
            if (doSnapshotJob) {
                // submit storeSnapshotTable job
                //
                DataAccessHelper.commitHibernateTrx(trx);
                relationColumnFormatAttrList = ensureAllSnapshotCols(masterRepositoryId, relationColumnFormatAttrList, bsession);
                jobId = storeSnapshotTable(bsession, masterRepository, relationColumnFormatAttrList);
            }
            // Commit Transaction
            //
            DataAccessHelper.commitHibernateTrx(trx);

            // Remove object from cache
            //
            DataCacheManager.removeMasterRepositoryObject(masterRepositoryId, bsession);
            DataCacheManager.removeRepositoryFmtAttrMappingList(masterRepositoryId);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try {
                // A rollback failure is only logged, so the original exception is the one that
                // reaches the caller.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // A CatalogException passes through unchanged. Any other exception is wrapped as
            // updateError.
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            } else {
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.updateError", new Object[] {}, e, bsession);
            }
        } finally {
            // Each close is guarded on its own, so one failure does not skip the rest.
            try {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ee) {
                    }
                }
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception ee) {
                    }
                }
                if (customConnection != null) {
                    try {
                        customConnection.closeIfLocal();
                    } catch (Exception ee) {
                    }
                }
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.updateError", new Object[] {}, e, bsession);
            }
        }
        getLogger().finest("Exit");
        return jobId;
    }

    /**
     * ensures that all attributes marked as searchable are in the
     * relationColumnFormatAttrList passed in or else we have
     * an incorrect snapshot
     * 
     * @param repoId
     *            repoId
     * @param relationColumnFormatAttrList
     *            List<BformatAttr>
     * @param bsession
     *            bsession
     * @return relationColumnFormatAttrList
     *         List<BformatAttr>
     * @throws Exception
     *             exception
     */
    private ArrayList<BformatAttr> ensureAllSnapshotCols(Long repoId, ArrayList<BformatAttr> relationColumnFormatAttrList, Bsession bsession) throws Exception {
        // The caller's list is extended in place and returned, not copied. Searchable mappings of
        // the repository whose formatAttrId is not already in it are appended through
        // fmtAttrManager.
        ArrayList<BformatAttr> retList = relationColumnFormatAttrList;
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            HashMap<Long, BformatAttr> faMap = new HashMap<Long, BformatAttr>();
            Iterator<BformatAttr> iter = relationColumnFormatAttrList.iterator();
            while (iter.hasNext()) {
                BformatAttr fa = iter.next();
                faMap.put(fa.getFormatAttrId(), fa);
            }
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            st = conn.prepareStatement("select format_attr_id from b_repository_fmt_attr_mapping where master_repository_id=? and searchable_ind=1");
            st.setLong(1, repoId);
            rs = st.executeQuery();
            while (rs.next()) {
                Long fmtAttrId = rs.getLong(1);
                // Ids already present keep the caller's BformatAttr objects.
                if (!faMap.containsKey(fmtAttrId)) {
                    BformatAttr fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
                    retList.add(fa);
                }
            }
            rs.close();
            st.close();
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            } else {
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.updateError", new Object[] {}, e, bsession);
            }
        } finally {
            try {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ee) {
                    }
                }
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception ee) {
                    }
                }
                if (customConnection != null) {
                    try {
                        customConnection.closeIfLocal();
                    } catch (Exception ee) {
                    }
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("repository.facade", "repository.facade.error.updateRepoFmtAttrMapping.updateError", new Object[] {}, e, bsession);
            }
        }
        getLogger().finest("Exit");
        return retList;
    }

    /**
     * Translates expressions with physical table and column names
     * 
     * @param bpltRmtTableList
     *            list of bpltRmtTable objects
     * @param expressionString
     *            expression string to be replaced
     * @return translated expression string
     * @throws Exception
     *             the exception
     */
    private String translateExpression(List<BpltRmtTable> bpltRmtTableList, String expressionString, boolean isExtendedRepoAttrValue, Long viewColId, Bsession bsession) throws Exception {
        getLogger().log(Level.INFO, "Enter - expressionString: " + expressionString);

        // The map is built only on the first call and then kept on this instance. Later calls
        // reuse it and ignore the table list they are given.
        if (expressionMap == null) {
            expressionMap = new Hashtable<String, String>();
            String firstValue = null;
            Iterator<BpltRmtTable> pltRmtTableIterator = bpltRmtTableList.iterator();
            while (pltRmtTableIterator.hasNext()) {
                BpltRmtTable pltRmtTable = pltRmtTableIterator.next();
                Iterator<BpltRmtTableColumn> pltRmtTableColummIterator = null;
                // An uninitialized Hibernate collection is not iterated. The columns are loaded
                // through dsnFacade instead, so no lazy load is triggered.
                if (pltRmtTable.getBpltRmtTableColumns() instanceof PersistentSet && !((PersistentSet) pltRmtTable.getBpltRmtTableColumns()).wasInitialized()) {

                    List<BpltRmtTableColumn> pltRmtTableColumnList = dsnFacade.getDsnSourceColumnList(pltRmtTable.getPltRmtTableId(), bsession);
                    if (pltRmtTableColumnList != null) {
                        pltRmtTableColummIterator = pltRmtTableColumnList.iterator();
                    }
                } else {
                    Set<BpltRmtTableColumn> pltRmtTableColumnSet = pltRmtTable.getBpltRmtTableColumns();
                    if (pltRmtTableColumnSet != null) {
                        pltRmtTableColummIterator = pltRmtTableColumnSet.iterator();
                    }
                }

                // A table without columns contributes no keys.
                if (pltRmtTableColummIterator == null) {
                    continue;
                }
                while (pltRmtTableColummIterator.hasNext()) {
                    BpltRmtTableColumn pltRmtTableColumn = pltRmtTableColummIterator.next();

                    // Keys are logical names (fqname.column) and values are the physical
                    // table.column.
                    String key = pltRmtTable.getFqname() + "." + pltRmtTableColumn.getName();
                    String value = pltRmtTable.getPhysicalName() + "." + pltRmtTableColumn.getPhysicalName();
                    String existingValue = expressionMap.get(key);
                    if (existingValue == null) {
                        expressionMap.put(key, value);
                    } else {
                        // A logical name seen again keeps its first physical value in the map, and
                        // each later value is queued in extendedAttrList. Only the last repeated
                        // key is remembered. Example: "T.C" with physical values A, B and C gives
                        // the map entry T.C to A and the list [B, C]. After the first value is
                        // appended below, the list is [B, C, A].
                        this.extendedValueKey = key;
                        firstValue = expressionMap.get(key);
                        extendedAttrList.add(value);
                    }
                }
            }

            // Add NO_MAPPING default
            expressionMap.put("NO_MAPPING", "NULL");

            // On the first call with isExtendedRepoAttrValue set, the repeated key is removed from
            // the map, so the general pass cannot replace it with the first value.
            if (extendedAttrList != null && extendedAttrList.size() > 0) {
                if (isExtendedRepoAttrValue) {
                    expressionMap.remove(this.extendedValueKey);
                }
                extendedAttrList.add(firstValue);
            }
        }

        // Translate expression
        if (expressionString != null) {
            // if this expression is for the extended value and there is a value
            // in
            // the extention key, just replace the value
            boolean done = false;
            // Each extended call consumes the head of the queue, so successive calls get B, then
            // C, then A. Once the queue is empty, the general map translation is used.
            if (isExtendedRepoAttrValue && extendedAttrList != null && extendedAttrList.size() > 0) {
                done = true;
                String extendedAttrValue = extendedAttrList.get(0);
                expressionString = StringUtils.replace(expressionString, this.extendedValueKey, extendedAttrValue);
                extendedAttrList.remove(0);
                // The sequence is recorded per view column. Nothing is stored when none can be
                // parsed.
                Long extendedAttrSeq = getSequenceFromExtendedAttr(extendedAttrValue);
                if (extendedAttrSeq != null) {
                    extendedViewColSequenceMap.put(viewColId, extendedAttrSeq);
                }
            }
            if (!done) {
                // Order Key Map by Key value length and replace backwards
                // This is mostly for expressions with FormatAttrs, so we don't
                // accidently let KEY1 get replaced before KEY11 or KEYN
                //
                Set<String> orderedKeySet = new TreeSet<String>(new StringMaxLengthComparator());
                Set<String> keySet = expressionMap.keySet();
                orderedKeySet.addAll(keySet);
                Iterator<String> keyIterator = orderedKeySet.iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    expressionString = StringUtils.replace(expressionString, key, expressionMap.get(key));
                }
            }

        } else {
            // A null expression becomes "NULL", the same text NO_MAPPING maps to.
            expressionString = "NULL";
        }
        getLogger().log(Level.INFO, "Exit");
        return expressionString;
    }

    /**
     * Example: "t.c_a_b_12)" has three underscores and yields 12, while "t.c_a_12)" has only two
     * and yields null. A null value or a non-numeric slice also yields null, because parse errors
     * are swallowed.
     */
    private static Long getSequenceFromExtendedAttr(String value) {
        Long returnValue = null;
        try {
            // the sequence lies between the last underscore and the final character
            int count = countUnderscores(value);
            if (count > 2) {
                int lastUnderscorePos = value.lastIndexOf("_");
                int valueEnd = value.length() - 1;
                String num = value.substring(lastUnderscorePos + 1, valueEnd);
                returnValue = new Long(num);
            }
        } catch (Exception e) {

        }
        return returnValue;
    }

    /**
     * A null or empty value counts as zero underscores.
     */
    private static int countUnderscores(String value) {
        int num = 0;
        if (value == null || value.length() == 0) {
            return num;
        }
        for (int index = 0; index < value.length(); index++) {
            char chr = value.charAt(index);
            Character c = new Character(chr);
            if (c.toString().equals("_")) {
                num++;
            }
        }
        return num;
    }

	/**
	 * Loads one view and fills its column, sync option and projection source sets with separate
	 * queries in one session. For each source it goes down through the remote table, its data
	 * source and that source's file definition.
	 */
	public Bview getRepositoryViewMapping(Long viewId, Bsession bsession) throws CatalogException {
        Bview view = null;

        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("viewId", "=", viewId);
            searchCriteria.add(mySearchCriteria);
            // This empty sort list is reused by every query below and is never filled, so none of
            // them asks for an ordering.
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            List<Bview> viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteria, sortCriteria);
            // If no view or several views match, view stays null, so an unknown or ambiguous id
            // returns null rather than throwing.
            if (viewList.size() == 1) {
                view = viewList.get(0);

                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("bview.viewId", "=", view.getViewId());
                searchCriteria.add(mySearchCriteria);
                List<BviewColumn> viewColumnList = DataAccessHelper.executeQuery(bsession, session, new BviewColumn(), searchCriteria, sortCriteria);
                // The setter always gets a new set, empty when no rows match, so the association
                // is always replaced. Rows that are equal by equals and hashCode collapse into one
                // entry.
                Set<BviewColumn> viewColumnSet = new HashSet<BviewColumn>();
                if (viewColumnList.size() > 0) {
                    viewColumnSet.addAll(viewColumnList);
                }
                view.setBviewColumns(viewColumnSet);

                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("bview.viewId", "=", view.getViewId());
                searchCriteria.add(mySearchCriteria);
                List<BsyncOptionAttr> syncOptionAttrList = DataAccessHelper.executeQuery(bsession, session, new BsyncOptionAttr(), searchCriteria, sortCriteria);
                Set<BsyncOptionAttr> syncOptionAttrSet = new HashSet<BsyncOptionAttr>();
                if (syncOptionAttrList.size() > 0) {
                    syncOptionAttrSet.addAll(syncOptionAttrList);
                }
                view.setBsyncOptionAttrs(syncOptionAttrSet);

                searchCriteria = new ArrayList<SearchCriteria>();
                mySearchCriteria = new SearchCriteria("bview.viewId", "=", view.getViewId());
                searchCriteria.add(mySearchCriteria);
                List<BprojectionSource> projectionSourceList = DataAccessHelper.executeQuery(bsession, session, new BprojectionSource(), searchCriteria, sortCriteria);
                Set<BprojectionSource> projectionSourceSet = new HashSet<BprojectionSource>();
                Iterator<BprojectionSource> projectionSourceIterator = projectionSourceList.iterator();
                while (projectionSourceIterator.hasNext()) {
                    BprojectionSource projectionSource = projectionSourceIterator.next();

                    searchCriteria = new ArrayList<SearchCriteria>();
                    // Every projection source must reference a remote table. A null reference
                    // throws here and ends the whole load through the catch block as a
                    // CatalogException.
                    mySearchCriteria = new SearchCriteria("pltRmtTableId", "=", projectionSource.getBpltRmtTable().getPltRmtTableId());
                    searchCriteria.add(mySearchCriteria);
                    List<BpltRmtTable> pltRmtTableList = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTable(), searchCriteria, sortCriteria);
                    // When the table lookup does not return exactly one row, the projection source
                    // keeps its existing table reference and is still added to the result set
                    // below.
                    if (pltRmtTableList.size() == 1) {
                        BpltRmtTable pltRmtTable = pltRmtTableList.get(0);

                        searchCriteria = new ArrayList<SearchCriteria>();
                        mySearchCriteria = new SearchCriteria("bpltRmtTable.pltRmtTableId", "=", pltRmtTable.getPltRmtTableId());
                        searchCriteria.add(mySearchCriteria);
                        List<BpltRmtTableColumn> pltRmtTableColumnList = DataAccessHelper.executeQuery(bsession, session, new BpltRmtTableColumn(), searchCriteria, sortCriteria);
                        Set<BpltRmtTableColumn> pltRmtTableColumnSet = new HashSet<BpltRmtTableColumn>();
                        if (pltRmtTableColumnList.size() > 0) {
                            pltRmtTableColumnSet.addAll(pltRmtTableColumnList);
                        }
                        pltRmtTable.setBpltRmtTableColumns(pltRmtTableColumnSet);

                        searchCriteria = new ArrayList<SearchCriteria>();
                        // As with the table, the data source reference must be non-null. When this
                        // lookup is not unique, the table keeps its existing data source
                        // reference.
                        mySearchCriteria = new SearchCriteria("rmtDsnId", "=", pltRmtTable.getBrmtDsn().getRmtDsnId());
                        searchCriteria.add(mySearchCriteria);
                        List<BrmtDsn> dsnList = DataAccessHelper.executeQuery(bsession, session, new BrmtDsn(), searchCriteria, sortCriteria);
                        if (dsnList.size() == 1) {
                            BrmtDsn dsn = dsnList.get(0);

                            // A data source may have no file definition, and then no layout
                            // mappings are loaded for it.
                            if (dsn.getBfileDefinition() != null) {
                                searchCriteria = new ArrayList<SearchCriteria>();
                                mySearchCriteria = new SearchCriteria("fileDefinitionId", "=", dsn.getBfileDefinition().getFileDefinitionId());
                                searchCriteria.add(mySearchCriteria);
                                List<BfileDefinition> fileDefList = DataAccessHelper.executeQuery(bsession, session, new BfileDefinition(), searchCriteria, sortCriteria);
                                if (fileDefList.size() == 1) {
                                    BfileDefinition fileDef = fileDefList.get(0);

                                    searchCriteria = new ArrayList<SearchCriteria>();
                                    mySearchCriteria = new SearchCriteria("bfileDefinition.fileDefinitionId", "=", fileDef.getFileDefinitionId());
                                    searchCriteria.add(mySearchCriteria);
                                    List<BfileLayoutMapping> fileLayoutMappingList = DataAccessHelper.executeQuery(bsession, session, new BfileLayoutMapping(), searchCriteria, sortCriteria);
                                    Set<BfileLayoutMapping> fileLayoutMappingSet = new HashSet<BfileLayoutMapping>();
                                    if (fileLayoutMappingList.size() > 0) {
                                        fileLayoutMappingSet.addAll(fileLayoutMappingList);
                                    }
                                    fileDef.setBfileLayoutMappings(fileLayoutMappingSet);

                                    dsn.setBfileDefinition(fileDef);
                                }
                            }

                            pltRmtTable.setBrmtDsn(dsn);
                        }

                        projectionSource.setBpltRmtTable(pltRmtTable);
                    }

                    projectionSourceSet.add(projectionSource);
                }
                view.setBprojectionSources(projectionSourceSet);
            }
        } catch (Exception e){
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {viewId};
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMapping", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

                Object[] vargs = {viewId};
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMapping", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return view;
    }

    /**
     * Returns the views of one master repository without filling their column, sync option or
     * projection source sets. repositoryType does not change the query; it only chooses the master
     * or customer error message key.
     */
    public List<Bview> getRepositoryViewMappingList(Long repositoryId, int repositoryType, boolean validOnly, Bsession bsession)
            throws CatalogException {
        List<Bview> viewList = new ArrayList<Bview>();

        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
            searchCriteria.add(mySearchCriteria);
            // With validOnly, only views whose validInd equals 1 are returned. Otherwise valid and
            // invalid views are both returned.
            if (validOnly) {
                SearchCriteria mySearchCriteria1 = new SearchCriteria("validInd", "=", new Long(1));
                searchCriteria.add(mySearchCriteria1);
            }
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteria, sortCriteria);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            Object[] vargs = {repositoryId};
            // repository type 0 is the master repository
            if (repositoryType == 0) {
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
            } else {
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession);
            }
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

                Object[] vargs = {repositoryId};
                if (repositoryType == 0) {
                    throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
                } else {
                    throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession);
                }
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return viewList;
    }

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

	private List<BrepositoryFmtAttrMapping> getRepositoryFormatAttrMappingListFromDB(BmasterRepository thisRepo, Bsession bsession) throws CatalogException {
		List<BrepositoryFmtAttrMapping> formatAttrMappingList = new ArrayList<>();
		CustomDbConnection customConnection = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		getLogger().log(Level.FINE, "Enter");

		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			Long repositoryId = thisRepo.getMasterRepositoryId();
			List<BattrSecurityFilter> asfList = SecurityFacade.getInstance().getRepoAttrSecurityFilterList(repositoryId, bsession);
			Long profileId = null;
			HashMap<Long,Long> attrIdMap = new HashMap<>();
			HashMap<String,String> attrDefaultMap = new HashMap<>();

			OrderedHashMap<Long, BformatAttr> mdMap = new OrderedHashMap<>();
			HashMap<String, BformatAttr> calculatedMap = new HashMap<>();
			HashMap<String, String> cachedAttrDefaultMap = DataCacheManager.getRepositoryAttrDefaultMap(repositoryId);
			HashMap<Long, BattrTab> attrTabIdToObjMap = new HashMap<>();
			HashMap<Long, ArrayList<BrepositoryFmtAttrMapping>> attrTabIdToAttrMappingListMap = new HashMap<>();
			BformatAttr fa = null;
			formatAttrMappingList = new ArrayList<>();

			String asfmCte = constructAsfmCte(asfList);
			StringBuffer sqlBuf = new StringBuffer(" select obj.repository_fmt_attr_mapping, obj.format_attr_id, ");
			sqlBuf.append("obj.searchable_ind, obj.attr_default, obj.calculation_ind, obj.calculation_jsp, ");
			sqlBuf.append("obj.summary_info_ind, obj.create_index_ind, obj.drill_down_ind, obj.default_override_ind, ");
			sqlBuf.append("obj.calculation_button_label ");
			sqlBuf.append(" from b_repository_fmt_attr_mapping obj ");
			if (asfmCte != null && asfmCte.length() > 0) {
				// The WITH clause must come before the SELECT, so the CTE is inserted at the front
				// of the buffer. The aCte join keeps only format attributes mapped to the
				// session's security filters.
				sqlBuf.insert(0, asfmCte);
				sqlBuf.append(" join aCte on aCte.format_attr_id = obj.format_attr_id ");
			}

			// These are inner joins, so a mapping whose format attribute has no group, or whose
			// group has no tab, is dropped from every result.
			sqlBuf.append(" join b_format_attr fa on fa.format_attr_id = obj.format_attr_id ");
			sqlBuf.append(" join b_attr_group ag on ag.attr_group_id = fa.attr_group_id ");
			sqlBuf.append(" join b_attr_tab at on ag.ATTR_TAB_ID = at.ATTR_TAB_ID ");
			sqlBuf.append(" where obj.master_repository_id = ? order by fa.name");

			st = conn.prepareStatement(sqlBuf.toString());
			st.setLong(1, repositoryId);
			rs = st.executeQuery();
			BrepositoryFmtAttrMapping rfam = null;
			ArrayList<BrepositoryFmtAttrMapping> curMappingList = null;

			if (rs != null) {
				// profileId is taken from the repository's profile here and is reused by both
				// group queries below.
				profileId = thisRepo.getBprofile().getProfileId();
				while (rs.next()) {
					int pos = 1;
					rfam = new BrepositoryFmtAttrMapping();
					// Columns are read by position, so pos must follow the select list order
					// exactly.
					rfam.setRepositoryFmtAttrMapping(new Long(rs.getLong(pos++)));
					rfam.setBmasterRepository(thisRepo);
					Long fmtAttrId = new Long(rs.getLong(pos++));
					fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
					rfam.setBformatAttr(fa);
					rfam.setSearchableInd(new Long(rs.getLong(pos++)));
					String attrDefault = rs.getString(pos++);
					rfam.setAttrDefault(attrDefault);
					rfam.setCalculationInd(new Long(rs.getLong(pos++)));
					rfam.setCalculationJsp(rs.getString(pos++));
					rfam.setSummaryInfoInd(new Long(rs.getLong(pos++)));
					rfam.setCreateIndexInd(new Long(rs.getLong(pos++)));
					rfam.setDrillDownInd(new Long(rs.getLong(pos++)));
					rfam.setDefaultOverrideInd(new Long(rs.getLong(pos++)));
					rfam.setCalculationButtonLabel(rs.getString(pos++));
					formatAttrMappingList.add(rfam);

					mdMap.put(fmtAttrId, fa);
					// When several rows share one attribute id, the last row's format attribute id
					// wins.
					attrIdMap.put(fa.getBattr().getAttrId(), fmtAttrId);

					if ( (attrDefault != null) && (attrDefault.trim()).length() > 0) {
						// Keys take the form "F_" plus the format attribute id, for example
						// "F_42". Blank and whitespace-only defaults are skipped.
						attrDefaultMap.put("F_" + fmtAttrId.longValue(), attrDefault);
					}
					if (rfam.getCalculationInd() != null) {
						int calcInd = rfam.getCalculationInd().intValue();
						// Only indicators 1, 4, 5, 6 and 7 put an attribute in the calculated map.
						if (calcInd == 1 || calcInd == 4 || calcInd == 5
								|| calcInd == 6 || calcInd == 7) {
							calculatedMap.put("F_" + fa.getFormatAttrId().toString(), fa);
						}
					}

					if (fa.getBattrGroup() != null && fa.getBattrGroup().getBattrTab() != null) {
						Long thisAttrTabId = fa.getBattrGroup().getBattrTab().getAttrTabId();
						// The first tab object seen for a tab id is kept for that id.
						if (attrTabIdToObjMap.get(thisAttrTabId) == null) {
							attrTabIdToObjMap.put(thisAttrTabId, fa.getBattrGroup().getBattrTab());
						}
						curMappingList = attrTabIdToAttrMappingListMap.get(thisAttrTabId);
						if (curMappingList == null) {
							curMappingList = new ArrayList<>();
							attrTabIdToAttrMappingListMap.put(thisAttrTabId, curMappingList);
						}
						curMappingList.add(rfam);
					}
				}
				rs.close();
				st.close();

				//
				//  Update the cache
				//
				DataCacheManager.putRepositoryFmtAttrMappingList(asfList, repositoryId, formatAttrMappingList);
				DataCacheManager.putRepositoryFmtAttrMap(asfList, repositoryId, mdMap);
				DataCacheManager.putRepositoryCalculatedFmtAttrMap(asfList, repositoryId, calculatedMap);
				DataCacheManager.putRepositoryAttrIdFmtAttrIdMap(asfList, repositoryId, attrIdMap);
				DataCacheManager.putRepositoryAttrTabIdObjMap(asfList, repositoryId, attrTabIdToObjMap);
				DataCacheManager.putRepositoryAttrTabIdToAttrMappingListMap(asfList, repositoryId, attrTabIdToAttrMappingListMap);

				// With no filter, this query saw every mapping, so its defaults are cached
				// directly. A filtered run leaves this to the separate query below. Both paths
				// write only when the cached map is empty, so an existing entry is never replaced.
				if ( ((asfmCte == null) || (asfmCte.length() == 0))
						&& (cachedAttrDefaultMap == null || cachedAttrDefaultMap.size() == 0) ) {
					DataCacheManager.putRepositoryAttrDefaultMap(repositoryId, attrDefaultMap);
				}
			}

			//  Separate query for attribute defaults, only when a security filter applies
			//  and the cached default map is empty
			if ( (cachedAttrDefaultMap == null || cachedAttrDefaultMap.size() == 0) && (asfmCte != null && asfmCte.length() > 0) ) {
				// This query has no aCte join, so the cached defaults cover every mapped attribute
				// of the repository whatever the filter. It excludes only exact '' values, while
				// the unfiltered path above trims before testing.
				String sql = "select obj.format_attr_id, obj.attr_default from b_repository_fmt_attr_mapping obj "
						+ "where (obj.attr_default is not null and obj.attr_default <> '') "
						+ "and obj.master_repository_id = ?";
				st = conn.prepareStatement(sql);
				st.setLong(1, repositoryId);
				rs = st.executeQuery();
				while (rs.next()) {
					int pos = 1;
					long fId = new Long(rs.getLong(pos++));
					String dvalue = rs.getString(pos++);
					attrDefaultMap.put("F_" + fId, dvalue);
				}
				rs.close();
				st.close();

				DataCacheManager.putRepositoryAttrDefaultMap(repositoryId, attrDefaultMap);
			}

			ArrayList<BassocGroup> agList = new ArrayList<>();
			HashMap<Long, ArrayList<BformatAttr>> agFaSet = new HashMap<>();
			ArrayList<BformatAttr> faTreeSet = null;
			sqlBuf = new StringBuffer("select ag.assoc_group_id, ag.name, ag.description, ag.seeded_ind, fa.format_attr_id ");
			sqlBuf.append("from b_assoc_group ag join B_FORMAT_ATTR fa on ag.ASSOC_GROUP_ID = fa.ASSOC_GROUP_ID ");
			if (asfmCte != null && asfmCte.length() > 0) {
				sqlBuf.insert(0, asfmCte);
				sqlBuf.append(" join aCte on aCte.format_attr_id = fa.FORMAT_ATTR_ID ");
			}

			sqlBuf.append(" where fa.profile_id = ?");

			st = conn.prepareStatement(sqlBuf.toString());
			st.setLong(1, profileId);
			rs = st.executeQuery();
			long prevAgId = 0;
			while (rs.next()) {
				int pos = 1;
				long agId = new Long(rs.getLong(pos++));
				String name = rs.getString(pos++);
				String desc = rs.getString(pos++);
				long sInd = new Long(rs.getLong(pos++));
				faTreeSet =agFaSet.get(agId);
				// The map lookup catches a repeated group id even when its rows are not adjacent.
				// Each group is therefore added to agList once, and every row appends its format
				// attribute to that group's list.
				if (prevAgId != agId && faTreeSet == null) {
					BassocGroup anAg = new BassocGroup();
					anAg.setAssocGroupId(new Long(agId));
					anAg.setName(name);
					anAg.setDescription(desc);
					anAg.setSeededInd(new Long(sInd));
					agList.add(anAg);
					faTreeSet = new ArrayList<>();
					agFaSet.put(anAg.getAssocGroupId(), faTreeSet);
				}
				long faId = new Long(rs.getLong(pos++));
				fa = fmtAttrManager.getFormatAttrObj(Long.valueOf(faId));
				faTreeSet.add(fa);
				prevAgId = agId;
			}
			rs.close();
			st.close();
			DataCacheManager.putAssocGroupList(asfList, profileId, agList);
			DataCacheManager.putAssocGroupAttrMapList(asfList, profileId, agFaSet);

			ArrayList<BattrGroup> agList2 = new ArrayList<>();
			sqlBuf = new StringBuffer("select ag.attr_group_id, ag.name, ag.attr_tab_id,");
			sqlBuf.append("at.name, at.description, at.sequence_num, at.seeded_ind, at.tab_type_code,at.uuid, at.all_languages,");
			sqlBuf.append("ag.description, ag.sequence_num, ag.group_type_code, ag.seeded_ind, ag.collapsed_ind, ag.uuid,");
			sqlBuf.append("ag.all_languages from b_attr_group ag ");
			sqlBuf.append("join B_FORMAT_ATTR fa on ag.ATTR_GROUP_ID = fa.ATTR_GROUP_ID ");
			sqlBuf.append("join B_ATTR_TAB at on ag.ATTR_TAB_ID = at.ATTR_TAB_ID ");
			if (asfmCte != null && asfmCte.length() > 0) {
				sqlBuf.insert(0, asfmCte);
				sqlBuf.append(" join aCte on aCte.format_attr_id = fa.FORMAT_ATTR_ID ");
			}

			sqlBuf.append(" where fa.profile_id = ?");

			st = conn.prepareStatement(sqlBuf.toString());
			st.setLong(1, profileId);
			rs = st.executeQuery();
			// Each joined format attribute row creates its own BattrGroup, so a group with n
			// attributes is added n times.
			while (rs.next()) {
				int pos = 1;
				long agId = rs.getLong(pos++);
				String name = rs.getString(pos++);
				long atId = rs.getLong(pos++);
				String atName = rs.getString(pos++);
				String atDesc = rs.getString(pos++);
				long atSeq = rs.getLong(pos++);
				long atSeed = rs.getLong(pos++);
				String atTtcode = rs.getString(pos++);
				String atUuid = rs.getString(pos++);
				String atLang = rs.getString(pos++);
				String desc = rs.getString(pos++);
				long seq = rs.getLong(pos++);
				String ttcode = rs.getString(pos++);
				long sInd = rs.getLong(pos++);
				long cInd = rs.getLong(pos++);
				String uuid = rs.getString(pos++);
				String lang = rs.getString(pos++);

				BattrGroup anAg = new BattrGroup();
				anAg.setAttrGroupId(new Long(agId));
				anAg.setProfileId(profileId);
				anAg.setName(name);
				anAg.setDescription(desc);
				anAg.setSequenceNum(new Long(seq));
				anAg.setGroupTypeCode(ttcode);
				anAg.setSeededInd(new Long(sInd));
				anAg.setCollapsedInd(new Long(cInd));
				anAg.setUuid(uuid);
				anAg.setAllLanguages(lang);
				// getLong returns 0 for SQL NULL, so a tab is attached only when a positive tab id
				// was read.
				if (atId > 0) {
					BattrTab anAt = new BattrTab();
					anAt.setAttrTabId(new Long(atId));
					anAt.setProfileId(profileId);
					anAt.setName(atName);
					anAt.setDescription(atDesc);
					anAt.setSequenceNum(new Long(atSeq));
					anAt.setSeededInd(new Long(atSeed));
					anAt.setTabTypeCode(atTtcode);
					anAt.setUuid(atUuid);
					anAt.setAllLanguages(atLang);
					anAg.setBattrTab(anAt);
				}
				agList2.add(anAg);
			}
			rs.close();
			st.close();
			DataCacheManager.putAttrGroupList(asfList, profileId, agList2);

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Long repositoryId = new Long(0);
			if (thisRepo != null) {
				repositoryId = thisRepo.getMasterRepositoryId();
			}
			Object[] vargs = { repositoryId };
			throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryFormatAttrList", vargs, e, bsession);
		} finally {
			// Only the last statement and result set can still be open here. Errors while closing
			// are swallowed so they do not replace an exception already being thrown.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignore) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (Exception ignore) {
				}
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception ignore) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return (formatAttrMappingList);
	}

	/**
	 * Builds a CTE of the distinct format attribute ids covered by the given filters. For example,
	 * filter ids 3 and 7 give "WITH aCte as (select distinct ... in (3,7))". A null or empty list
	 * gives an empty string, so callers test the length before inserting it.
	 */
	private String constructAsfmCte(List<BattrSecurityFilter> asfList) {
		String returnVal = "";
		if (asfList != null && asfList.size() > 0) {
			// use B_ATTR_SECURITY_FILTER_MAPPING
			returnVal = "WITH aCte as "
					+ "( select distinct asfm.format_attr_id from B_ATTR_SECURITY_FILTER_MAPPING asfm "
					+ "join B_ATTR_SECURITY_FILTER asf on asfm.ATTR_SECURITY_FILTER_ID = asf.ATTR_SECURITY_FILTER_ID "
					+ "where asf.ATTR_SECURITY_FILTER_ID in (";
			String asfIds = "";
			Iterator<BattrSecurityFilter> iter = asfList.iterator();
			BattrSecurityFilter asf = null;
			int i = 0;
			while (iter.hasNext()) {
				asf = iter.next();
				if (i > 0) {
					asfIds += ",";
				}
				asfIds += asf.getAttrSecurityFilterId();
				i++;
			}
			returnVal += asfIds + "))" ;
			return returnVal;
		}
		return returnVal;
	}

	//  External Methods
	public List<BformatAttr> getRepositoryFormatAttrList(Long repositoryId, Bsession bsession) throws Exception {
		List<BformatAttr> formatAttrList = new ArrayList<>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList;
			List<BrepositoryFmtAttrMapping> tmpRepositoryFmtAttrMappingList;
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<>();
			SearchCriteria mySearchCriteria = null;
			
			// Retrieve the records
			mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
			searchCriteria.add(mySearchCriteria);
			tmpRepositoryFmtAttrMappingList = DataAccessHelper.executeQuery(bsession, session, new BrepositoryFmtAttrMapping(), searchCriteria, sortCriteria);

			if (DataAccessHelper.isSystemUser(bsession.getBuser())) {
				repositoryFmtAttrMappingList = tmpRepositoryFmtAttrMappingList;
			}
			else {
				repositoryFmtAttrMappingList = getRepFmtAttrMappingListByAccess(repositoryId, 0, bsession, tmpRepositoryFmtAttrMappingList);
			}

			Iterator<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingIterator = repositoryFmtAttrMappingList.iterator();
			while (repositoryFmtAttrMappingIterator.hasNext()) {
				BrepositoryFmtAttrMapping repositoryFmtAttrMapping = repositoryFmtAttrMappingIterator.next();
				searchCriteria = new ArrayList<>();
				mySearchCriteria = new SearchCriteria("formatAttrId", "=", repositoryFmtAttrMapping.getBformatAttr().getFormatAttrId());
				searchCriteria.add(mySearchCriteria);
				// This runs one query per mapping, and an attribute is added only when exactly one
				// row matches.
				List<BformatAttr> attrList = DataAccessHelper.executeQuery(bsession, session, new BformatAttr(), searchCriteria, sortCriteria);
				if (attrList.size() == 1) {
					formatAttrList.add((attrList.get(0)));
				}
			}

			Collections.sort(formatAttrList, new Comparator<BformatAttr>() {

				@Override
				public int compare(BformatAttr fa1, BformatAttr fa2) {
					return (fa1.getName().toLowerCase().compareTo(fa2.getName().toLowerCase()));
				}
			});

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { repositoryId };
			throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryFormatAttrList", vargs, e, bsession);
		} finally {
			// A CatalogException thrown here replaces any exception already propagating from the
			// try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { repositoryId };
				throw new CatalogException("repository.facade",
						"repository.facade.error.getRepositoryFormatAttrList", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return formatAttrList;
	}

	/**
	 * For example, view id 15 gives "EPIMV_15".
	 */
	private static String constructViewFqname(Bview bview) throws Exception{
		String fqname = null;
		fqname = "EPIMV_" + bview.getViewId().intValue();
		return fqname;
	}

	// Supporting Methods
	private static boolean objectExists(BaseValueObject vo, String attribute, String objName, BmasterRepository masterRepository, Bsession bsession, Session session) throws Exception {
		boolean retValue = false;
		ArrayList<SearchCriteria> searchCriteria = new ArrayList<>();
		ArrayList<SortCriteria> sortCriteria = new ArrayList<>();
		SearchCriteria mySearchCriteria1 = new SearchCriteria(attribute, "=", objName);
		searchCriteria.add(mySearchCriteria1);

		if (masterRepository != null) {
			mySearchCriteria1 = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepository.getMasterRepositoryId());
			searchCriteria.add(mySearchCriteria1);
		}
		List<?> objList = DataAccessHelper.executeQuery(bsession, session, vo, searchCriteria, sortCriteria);
		if (objList.size() != 0) {
			retValue = true;
			// Only the first match is evicted from the Hibernate session. Any other matches stay
			// attached.
			session.evict(objList.get(0));
		}

		return retValue;
	}

	public Bview storeView(Bview bview, List<BpltRmtTable> bpltRmtTableList, List<BviewColumn> bviewColumnList, List<BsyncOptionAttr> bsyncOptionAttrList, Bsession bsession) throws CatalogException {

		Transaction trx = null;

		CustomHibernateSession chSession = null;
		
		CustomDbConnection customConnection = null;

		getLogger().log(Level.FINE, "Enter");
		
		String ifExistsStr = "";
		
		if (DataAccessHelper.isPostgreSQL) {
			ifExistsStr = " IF EXISTS ";
		}

		try {
			customConnection = new CustomDbConnection();			
			Connection conn = customConnection.getConnection();
			
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();

			if (bview.getViewId() == null && objectExists(bview, "name", bview.getName(), bview.getBmasterRepository(), bsession, session)) {
				Object[] vargs = { bview.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeView.duplicate", vargs, bsession);
			}

			if (bview.getViewId() == null) {
				bview.setCreatedBy(bsession.getBuser().getUserId());
				bview.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
			} else {
				Bview duplicate = getView(bview.getName(), bview.getBmasterRepository(), bsession);
				if (duplicate != null && duplicate.getViewId().intValue() != bview.getViewId().intValue()) {
					Object[] vargs = { bview.getName() };
					throw new CatalogException("repository.facade", "repository.facade.error.storeView.duplicate", vargs, bsession);
				}

				if (duplicate != null) {
					session.evict(duplicate);
				}

				if (bview.getViewId() != null && !DataAccessHelper.objectExists(bview, "viewId", bview.getViewId(), bsession, session)) {
					bview.setViewId(null);
				}
				session.flush();
			}

			bview.setLastUpdateBy(bsession.getBuser().getUserId());
			bview.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
			
			if (bview.getPrimaryViewInd() == null) {
				bview.setPrimaryViewInd(new Long(1));
			}
			
			session.saveOrUpdate(bview);
						
			bview.setFqname(constructViewFqname(bview));	
			
			if (expressionMap != null) {
				expressionMap.clear();
				extendedAttrList.clear();
				extendedViewColSequenceMap.clear();
			}
			
			expressionMap = null;

			// replace the view's sync option attributes
			DataAccessHelper.sessionDelete(session, "from BsyncOptionAttr soa where soa.bview.viewId", "id", bview.getViewId());

			Iterator<BsyncOptionAttr> syncOptionAttrIterator = bsyncOptionAttrList.iterator();
			while (syncOptionAttrIterator.hasNext()) {
				BsyncOptionAttr syncOptionAttr = syncOptionAttrIterator.next();
				syncOptionAttr.setSyncOptionAttrId(null);
				syncOptionAttr.setBview(bview);
				session.saveOrUpdate(syncOptionAttr);
			}
			
			ArrayList<Long> versionNumList = retrieveVersionNumList(bview, bpltRmtTableList, conn, bsession);

			int tableCount = 0;

			DataAccessHelper.sessionDelete(session, "from BprojectionSource ps where ps.bview.viewId", "id", bview.getViewId());

			HashMap<String, String> tableVersionsMap = new HashMap<String, String>();
			
			StringBuffer fromClause = new StringBuffer(" from ");

			Iterator<BpltRmtTable> pltRmtTableIterator = bpltRmtTableList.iterator();
			while (pltRmtTableIterator.hasNext()) {
				BpltRmtTable pltRmtTable = pltRmtTableIterator.next();

				// store projection sources
				BprojectionSource projectionSource = new BprojectionSource(pltRmtTable, bview, null, null);
				projectionSource.setVersionNum(versionNumList.get(tableCount));
				session.saveOrUpdate(projectionSource);

				if (tableCount > 0) {
					fromClause.append(", ");
				}
				tableCount++;
				fromClause.append(pltRmtTable.getPhysicalName());
				
				if (projectionSource.getVersionNum() != null && projectionSource.getVersionNum().intValue() > 0) {
					fromClause.append("_" + projectionSource.getVersionNum().intValue());
					tableVersionsMap.put(pltRmtTable.getPhysicalName(), pltRmtTable.getPhysicalName() + "_" + projectionSource.getVersionNum().intValue());
				}
			}

			DataAccessHelper.sessionDelete(session, "from BviewColumn vc where vc.bview.viewId", "id", bview.getViewId());

			StringBuffer viewSqlString = new StringBuffer(DataAccessHelper.constructCreateViewPrefix(bview.getFqname(), conn));

			boolean firstColumn = false;

			viewSqlString.append("ID");

			Iterator<BviewColumn> viewColumnIterator = bviewColumnList.iterator();
			while (viewColumnIterator.hasNext()) {
				BviewColumn viewColumn = viewColumnIterator.next();
				viewColumn.setViewColumnId(null);
				viewColumn.setName("F_" + viewColumn.getBformatAttr().getFormatAttrId());
				viewColumn.setFqname(bview.getFqname() + "." + viewColumn.getName());
				viewColumn.setBview(bview);
	
				session.saveOrUpdate(viewColumn);
				boolean isExtendedRepoAttrValue = isExtendedRepoAttrValue(viewColumn.getBformatAttr());
				String expressionString = this.translateExpression(bpltRmtTableList, viewColumn.getExpressionString(), isExtendedRepoAttrValue, viewColumn.getViewColumnId(), bsession);
				if (!expressionString.equals("NULL")) {
					if (!firstColumn) {
						viewSqlString.append(", ");
					} else {
						firstColumn = false;
					}
					
					Iterator<String> it = tableVersionsMap.keySet().iterator();
					while (it.hasNext()) {
						String tableKeyName = it.next();
						String tableVersionName = tableVersionsMap.get(tableKeyName);
						expressionString = expressionString.replaceAll(tableKeyName, tableVersionName);
					}
					
					viewSqlString.append(expressionString);
					String viewColAsName = getViewColAsName(viewColumn);
					viewSqlString.append(" as " + viewColAsName);
				}
			}
	
			viewSqlString.append(fromClause.toString());
	
			if (bview.getWhereClause() != null && !bview.getWhereClause().trim().equals("")) {
				viewSqlString.append(" WHERE ");
				String whereClause = this.translateExpression(bpltRmtTableList, bview.getWhereClause(), false, null, bsession);
				Iterator<String> it = tableVersionsMap.keySet().iterator();
				while (it.hasNext()) {
					String tableKeyName = it.next();
					String tableVersionName = tableVersionsMap.get(tableKeyName);
					whereClause = whereClause.replaceAll(tableKeyName, tableVersionName);
				}				
								
				viewSqlString.append(whereClause);
			}
			
			bview.setItemSyncRequiredInd(new Long(0));
			
			bview.getBmasterRepository().getMasterRepositoryId();
			
			getLogger().log(Level.FINE, "\n*** viewSqlString: " + viewSqlString.toString());
			
			bview.setSqlString(viewSqlString.toString());
			session.saveOrUpdate(bview);

			session.flush();			
						
			try {
				PreparedStatement ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + bview.getFqname());						
				ps.execute();
				ps.close();
					
			} catch (Exception e) {}
			
			try {
				PreparedStatement ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + bview.getFqname() + "_TMP");						
				ps.execute();
				ps.close();	

			} catch (Exception e) {}			
			
			if (bview.getValidInd().intValue()==1) {
				PreparedStatement ps = conn.prepareStatement(viewSqlString.toString());						
				ps.execute();
				ps.close();					
				
				String tmpViewSql = viewSqlString.toString().replaceFirst(bview.getFqname(), bview.getFqname() +"_TMP");
							
				Iterator<BpltRmtTable> pltIterator = bpltRmtTableList.iterator();
				while (pltIterator.hasNext()) {
					BpltRmtTable pltRmtTable = pltIterator.next();
					String tabName = tableVersionsMap.get(pltRmtTable.getPhysicalName());
					if (tabName == null) {
						tabName = pltRmtTable.getPhysicalName();
					}
				
					tmpViewSql = tmpViewSql.replaceAll(tabName, tabName  + "_TMP");
				}
			
				ps = conn.prepareStatement(tmpViewSql);	
				
				getLogger().log(Level.FINE, "tmpView: " + tmpViewSql);
				ps.execute();
				ps.close();		
			}
			
			conn.commit();

			DataAccessHelper.commitHibernateTrx(trx);
			expressionMap = null;		
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);

			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}

			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			} else {
				Object[] vargs = { bview.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeView", vargs, e, bsession);
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { bview.getName() };
				throw new CatalogException("repository.facade", "repository.facade.error.storeView", vargs, e, bsession);
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}					
			} catch (Exception e) {

			}
		}

		getLogger().log(Level.INFO, "Exit");

		return bview;
	}

	private String getViewColAsName(BviewColumn viewColumn) throws Exception {
		String viewColAsName = viewColumn.getName();
		if (extendedViewColSequenceMap != null) {
			Long seqNum = extendedViewColSequenceMap.get(viewColumn.getViewColumnId());
			if (seqNum != null) {
				viewColAsName = viewColAsName + "_" + seqNum.intValue();
			}
		}
		
		return viewColAsName;
	}

	private static boolean isExtendedRepoAttrValue(BformatAttr formatAttr) throws Exception {
		boolean isExtendedRepoAttrValue = false;
		if (formatAttr.getSpecialFunctionInd()!=null && formatAttr.getSpecialFunctionInd().intValue() == 14L) {
			isExtendedRepoAttrValue = true;
		}

		return isExtendedRepoAttrValue;
	}

	private static ArrayList<Long> retrieveVersionNumList(Bview bview, List<BpltRmtTable> bpltRmtTableList, Connection conn, Bsession bsession) throws Exception {
		ArrayList<Long> returnList = new ArrayList<Long>();
		
		int versionNum = 0;
		
		PreparedStatement st = conn.prepareStatement("select version_num from B_PROJECTION_SOURCE where view_id = " +bview.getViewId().intValue()+ " AND source_table_id = ?");
		PreparedStatement st2 = conn.prepareStatement("select max(version_num) from B_PROJECTION_SOURCE where source_table_id = ?");
		
		Iterator<BpltRmtTable> pltRmtTableIterator = bpltRmtTableList.iterator();
		DsnFacade  dsnFacade = DsnFacade.getInstance();
		
		while (pltRmtTableIterator.hasNext()) {
			versionNum = 0;
			BpltRmtTable pltRmtTable = pltRmtTableIterator.next();
			st.setLong(1, pltRmtTable.getPltRmtTableId());
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				versionNum = rs.getInt(1);
				rs.close();
			} else {
				st2.setLong(1, pltRmtTable.getPltRmtTableId());
				ResultSet rs2 = st2.executeQuery();
				if (rs2.next()) {
					int maxVersionNum = rs2.getInt(1);
					versionNum = maxVersionNum;
					
					String countSql = "select count(*) from " + pltRmtTable.getPhysicalName();
					if (maxVersionNum > 0) {
						countSql += "_" + maxVersionNum;
					}
					
					PreparedStatement countSt = conn.prepareStatement(countSql);
					ResultSet countRs = countSt.executeQuery();
					countRs.next();
					int count = countRs.getInt(1);
					countSt.close();
					
					if (count > 0) {
						versionNum = maxVersionNum + 1;
						rs2.close();
						
						if (versionNum > 0) {
							String fqName = pltRmtTable.getPhysicalName() + "_" +versionNum;
							String existsSQL = "select "+DataAccessHelper.getTableNameSelectString()+" = ?";
							PreparedStatement existsSt = conn.prepareStatement(existsSQL);
							existsSt.setString(1, fqName.toUpperCase());
							ResultSet existsRs = existsSt.executeQuery();
							
							if (!existsRs.next()) {
							
								List<BpltRmtTableColumn> cols = dsnFacade.getDsnSourceColumnList(pltRmtTable.getPltRmtTableId(), bsession);						
									
								String createSQL = dsnFacade.constructCreateTableSQL(pltRmtTable, cols, conn);
									
								createSQL = createSQL.replaceFirst(pltRmtTable.getPhysicalName(), fqName);
																	
								PreparedStatement st3 = conn.prepareStatement(createSQL);
								st3.execute();
								st3.close();
								conn.commit();
									
								String createTmpSQL = createSQL.replaceFirst(fqName, fqName + "_TMP");								
								st3 = conn.prepareStatement(createTmpSQL);
								st3.execute();
								st3.close();
								conn.commit();																	
								 
							}
							existsSt.close();							
						}
					}
				}
			}
			returnList.add(new Long(versionNum));
		}
		
		st.close();
		st2.close();
		
		return returnList;
	}

	private ArrayList<String> getRepoImportConfigDependencyList(Long repoId, Bsession bsession) throws Exception {
		ArrayList<String> thisList = new ArrayList<String>();
		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repoId);
			searchList.add(searchCriteria);

			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

			sortList = new ArrayList<SortCriteria>();
			List<BimportConfigDetail> icdList = DataAccessHelper.executeQuery(bsession, session, new BimportConfigDetail(), searchList, sortList);
			
			Iterator<BimportConfigDetail> iterICD = icdList.iterator();
			
			String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.importConfig", bsession, "Multi-Repo Import Config");
			
			while (iterICD.hasNext()) {
				
				BimportConfigDetail obj = iterICD.next();
				
				// skip Repo Clone Config
				if (!obj.getBimportConfig().getName().startsWith("RepoClone")) {
					if (obj.getBimportConfig().getTypeCode() == null || obj.getBimportConfig().getTypeCode().intValue() != 1) {
						thisList.add(obj.getBimportConfig().getName()+ " (" +objType+ ")");
					}
				}
			}

		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);

			Object[] vargs = { repoId };
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { repoId };
				throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");

		return thisList;
	}

	private ArrayList<String> getRepoPubContextDependencyList(Long repoId, Bsession bsession) throws Exception {
		ArrayList<String> thisList = new ArrayList<String>();
		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			searchList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repoId);
			searchList.add(searchCriteria);

			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

			sortList = new ArrayList<SortCriteria>();
			List<BpubContextMapRep> pcmrList = DataAccessHelper.executeQuery(bsession, session, new BpubContextMapRep(), searchList, sortList);
			
			Iterator<BpubContextMapRep> iterPcmr = pcmrList.iterator();
			
			String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.pub.context", bsession, "Publication Layout Mapping");
			
			while (iterPcmr.hasNext()) {
				
				BpubContextMapRep obj = iterPcmr.next();
				
				if (obj.getBpubContext().getTypeCode() != null && obj.getBpubContext().getTypeCode().intValue() != 101) {
					thisList.add(obj.getBpubContext().getName()+ " (" +objType+ ")");
				}				
			}
			
			PubFacade pubFacade = PubFacade.getNewInstance();
			
			List<BlinkRelationship> relListForParent = this.getParentLinkRelationshipList(repoId, bsession);
			List<BlinkRelationship> relListForChild = this.getChildLinkRelationshipList(repoId, bsession);
	
			Iterator<BlinkRelationship> relIterator = relListForParent.iterator();
			while (relIterator.hasNext()) {
				BlinkRelationship lr = relIterator.next();					
				List<BpubContext> pcList = pubFacade.getPubContextListByLinkRelationshipId(lr.getLinkRelationshipId(), bsession, true);	
				if (pcList != null && pcList.size() > 0) {
					Iterator<BpubContext> pcIter = pcList.iterator();
					while (pcIter.hasNext()) {
						BpubContext pc = pcIter.next();
						String dMsg = pc.getName()+ " (" +objType+ ")" ;
						if (!thisList.contains(dMsg)) {
							thisList.add(dMsg);
						}
					}
				}
			}
					
			relIterator = relListForChild.iterator();					
			while (relIterator.hasNext()) {
				BlinkRelationship lr = relIterator.next();					
				List<BpubContext> pcList = pubFacade.getPubContextListByLinkRelationshipId(lr.getLinkRelationshipId(), bsession, true);	
				if (pcList != null && pcList.size() > 0) {
					Iterator<BpubContext> pcIter = pcList.iterator();
					while (pcIter.hasNext()) {
						BpubContext pc = pcIter.next();
						String dMsg = pc.getName()+ " (" +objType+ ")" ;
						if (!thisList.contains(dMsg)) {
							thisList.add(dMsg);
						}
					}
				}					
			}	
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);

			Object[] vargs = { repoId };
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { repoId };
				throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");

		return thisList;
	}		

	/**
	 * Lists the objects that depend on a master repository, as "name (type)" strings. Data sources
	 * come first, sorted by name, then import configs, then publication contexts. Example: "Feed A
	 * (Data Source)" when the localized label falls back to "Data Source". An empty list means
	 * nothing depends on it.
	 */
	public ArrayList<String> getMasterReposDependencyList(Long masterRepositoryId, Bsession bsession) throws CatalogException {
		
		ArrayList<String> dependencyList = new ArrayList<String>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			
			//** Search for DSNs that is attached to this master repository id
			ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
			
			SearchCriteria searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepositoryId);
			searchList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
	
			//** set the sort order
			SortCriteria sortCriteria = new SortCriteria("name");
			sortCriteria.setAscending();
			sortList.add(sortCriteria);
			
			List<BrmtDsn> dsnList = DataAccessHelper.executeQuery(bsession, session, new BrmtDsn(), searchList, sortList);
			
			Iterator<BrmtDsn> iterDsn = dsnList.iterator();
			String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.dsn", bsession, "Data Source");
	
			while (iterDsn.hasNext()) {
				BrmtDsn obj = iterDsn.next();
				dependencyList.add(obj.getName() + " (" + objType + ")");
			}
			
			//** Check if repository is being used in Import Config
			ArrayList<String> icDependencyList = getRepoImportConfigDependencyList(masterRepositoryId, bsession);
			// Null or empty results from the helper lookups add nothing.
			if (icDependencyList != null && icDependencyList.size() > 0) {
				dependencyList.addAll(icDependencyList);
			}

			//** Check if repository is being used in a Publication Context
			ArrayList<String> pcDependencyList = getRepoPubContextDependencyList(masterRepositoryId, bsession);
			if (pcDependencyList != null && pcDependencyList.size() > 0) {
				dependencyList.addAll(pcDependencyList);
			}
			

		}
		catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { masterRepositoryId };
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
		}
		finally {
			// A close failure is also thrown as a CatalogException. Thrown from finally, it
			// replaces any exception already leaving the try block.
			try {
				if (chSession != null) { chSession.closeIfLocal(); }			
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { masterRepositoryId };
				throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return dependencyList;
	}

	/**
	 * Get the names of the link relationships that use the given link relationship as nested parent or child.
	 * 
	 * @param linkRelId
	 * @return
	 * @throws CatalogException
	 */
	public ArrayList<String> getLinkRelationshipDependencyList(Long linkRelId, Bsession bsession) throws CatalogException {
		
		// Returns the link relationships whose display attributes use linkRelId as nested parent
		// or child, each as "name (Link Relationship)". A null linkRelId fails at intValue() and
		// surfaces as a CatalogException.
		ArrayList<String> dependencyList = new ArrayList<String>();
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			getLogger().log(Level.INFO, "Enter - linkRelId: " + linkRelId);
			
			String sql = "select name from b_link_relationship where link_relationship_id in (select link_relationship_id from b_link_display_attr where nested_parent_link_rel_id = "
					+ linkRelId.intValue() + " OR nested_child_link_rel_id = " + linkRelId.intValue() + ")";
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			
			while (rs.next()) {
				String name = rs.getString(1);
				dependencyList.add(name + " (Link Relationship)");
			}
		}
		catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { linkRelId };
			throw new CatalogException("repository.facade", "repository.facade.error.getMasterReposDepedency", vargs, e, bsession);
		}
		finally {
			// Each close has its own try so one failing close does not skip the rest. Close errors
			// are discarded.
			try {
				if (rs != null) rs.close();
			}
			catch (Exception e) {}
			try {
				if (st != null) st.close();
			}
			catch (Exception e) {}
			try {
				if (customConnection != null) customConnection.closeIfLocal();
			}
			catch (Exception e) {}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return dependencyList;
	}

	/**
	 * Check if the master or customer repository can be added, based on the license limit.
	 * 
	 * @param repositoryType
	 * @return
	 * @throws CatalogException
	 */
	public boolean isLicenseLimitExceeded(int repositoryType, Bsession bsession) throws CatalogException  {
		// Returns true when the current repository count is already at or above the product-key
		// limit, meaning one more cannot be added. Example: masterLimit 5 with 5 master
		// repositories gives true, with 4 gives false. If no server is found, it returns false
		// without counting.
		boolean licenseLimitExceeded = false;
		
		//** declare session variables
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		
		try {
			SecurityFacade securityFacade = SecurityFacade.getInstance();
			Bserver server = securityFacade.getServer(bsession);
			
			if (server != null) {
				EPIMEncryptedCustomizationContent ck = null;
				if (server.getLicenseKey() == null) {
						// This exception is caught by the catch below and rewrapped under the
						// isLicenseLimitExceeded message key.
						Object[] vargs = new Object[0];
						throw new CatalogException("repository.facade", "error.license.key.invalid", vargs, bsession);				
				}
				
				ByteArrayInputStream inputStream = new ByteArrayInputStream(server.getLicenseKey());
				ck = EPIMEncryptedCustomizationContent.getInstance(inputStream);
	
				ProductKey pk = ck.getProductKey();
				int customerLimit = pk.getCustomerCatalogLimit();
				int masterLimit = pk.getMasterCatalogLimit();
				
				chSession = new CustomHibernateSession(factory);
				org.hibernate.Session session = chSession.getSession();
				trx = session.beginTransaction();
				
				// repository type 0 is master, 1 is customer
				String sql = "";
				if (repositoryType == 0) {
					sql = "select count(*) from BmasterRepository";
				}
				else if (repositoryType == 1) {
					sql = "select count(*) from BcustomerRepository";
				}
				Query query = session.createQuery(sql);
				List<?> countList = query.list();
	
				// count(*) yields a single row, which is read as an Integer.
				Integer count = (Integer) countList.get(0);
	
				DataAccessHelper.commitHibernateTrx(trx);
				
				// The test is >=, so reaching the limit already counts as exceeded.
				if (repositoryType == 0) {
					if (count.intValue() >= masterLimit) {
						licenseLimitExceeded = true;
					}
				}
				else if (repositoryType == 1) {
					if (count.intValue() >= customerLimit) {
						licenseLimitExceeded = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException("repository.facade", "repository.facade.error.isLicenseLimitExceeded", vargs, e, bsession);
		}
		finally {
			try {
				if (chSession != null) { chSession.closeIfLocal(); }			
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException("repository.facade", "repository.facade.error.isLicenseLimitExceeded", vargs, e, bsession);
			}
		}
				
		return licenseLimitExceeded;
	}

	/**
	 * Returns null unless exactly one view has this id.
	 */
	public Bview getView(Long viewId, Bsession bsession) throws CatalogException {
		Bview bView = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("viewId", "=", viewId);
			searchCriteriaList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();	// leave it empty
			
			List<Bview> viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteriaList, sortCriteria);

			// Both zero matches and more than one match leave the result null.
			if (viewList.size() == 1) {
				bView = viewList.get(0);
			}

			
		}
		catch (Exception e)
		{
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { viewId };
			throw new CatalogException("repository.facade", "repository.facade.error.getView", vargs, e, bsession);
		}
		finally {
			try {
				if (chSession != null) { chSession.closeIfLocal(); }			
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { viewId };
				throw new CatalogException("repository.facade", "repository.facade.error.getView", vargs, e, bsession);
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return bView;
	}

	/** 
	 * get a list of BviewColumn with Bview loaded
	 * @param viewId
	 * @return
	 * @throws CatalogException
	 */
	public List<BviewColumn> getViewColumns(Long viewId, Bsession bsession) throws CatalogException
	{
		// Returns the columns of the view with no sort order requested. The list may be empty but
		// is not replaced by null here.
		List<BviewColumn> viewList = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("bview.viewId", "=", viewId);
			searchCriteriaList.add(searchCriteria);
			
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();	// leave it empty
			
			viewList = DataAccessHelper.executeQuery(bsession, session, new BviewColumn(), searchCriteriaList, sortCriteria);

			
		}
		catch (Exception e)
		{
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { viewId };
			throw new CatalogException("repository.facade", "repository.facade.error.getViewColumns", vargs, e, bsession);
		}
		finally {
			try {
				if (chSession != null) { chSession.closeIfLocal(); }
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { viewId };
				throw new CatalogException("repository.facade", "repository.facade.error.getViewColumns", vargs, e, bsession);
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return viewList;
	}

	/**
	 * With a null masterRepository the name is matched across all repositories. If two views share
	 * the name, the result is null.
	 */
	public Bview getView(String viewName, BmasterRepository masterRepository, Bsession bsession) throws CatalogException {
		Bview bView = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		
		try {
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
			
			SearchCriteria searchCriteria = new SearchCriteria("name", "=", viewName);
			searchCriteriaList.add(searchCriteria);
			
			if (masterRepository != null) {
				searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", masterRepository.getMasterRepositoryId());
				searchCriteriaList.add(searchCriteria);
			}
			
			List<Bview> viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteriaList, sortCriteria);

			if (viewList.size() == 1) {
				bView = viewList.get(0);
			}

			
		}
		catch (Exception e)
		{
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = { viewName };
			throw new CatalogException("repository.facade", "repository.facade.error.getView", vargs, e, bsession);
		}
		finally {
			try {
				if (chSession != null) { chSession.closeIfLocal(); }			
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { viewName };
				throw new CatalogException("repository.facade", "repository.facade.error.getView", vargs, e, bsession);
			}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return bView;
	}

	/**
	 * Remove the view and associated mapping that use it.
	 * 
	 * @param viewId
	 * @return
	 * @throws CatalogException
	 */
	public boolean deleteView(Long viewId, Bsession bsession) throws CatalogException {
	
		// Deletes a view. Rows that point at the view are removed or cleared first and the Bview
		// row last. It returns true when it finishes, and any failure is thrown instead of
		// returned as false.
		boolean returnValue = true;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		getLogger().log(Level.FINE, "Enter");
		
		String ifExistsStr = "";
		
		// Adding IF EXISTS to DROP VIEW on PostgreSQL
		if (DataAccessHelper.isPostgreSQL) {
			// The padding spaces keep the words apart, giving "DROP VIEW  IF EXISTS name".
			ifExistsStr = " IF EXISTS "; 
		}
		
		try {
			customConnection = new CustomDbConnection();
			java.sql.Connection conn = customConnection.getConnection(); 
			
			chSession = new CustomHibernateSession(factory);
			org.hibernate.Session session = chSession.getSession();
			trx = session.beginTransaction();
			
			//** Remove all BsyncOptionAttr that use this view
			DataAccessHelper.sessionDelete(session, "from BsyncOptionAttr soa where soa.bview.viewId", "id", viewId);

			//** Remove all BviewColumn in this view
			DataAccessHelper.sessionDelete(session, "from BviewColumn vc where vc.bview.viewId", "id", viewId);

			//** Remove all BprojectionSource that use this view
			DataAccessHelper.sessionDelete(session, "from BprojectionSource ps where ps.bview.viewId", "id", viewId);

			//** get the view just for check purposes whether the following DROP VIEW should be stopped.
			Bview bview = null;
			// The view is read after its dependents are deleted but before its own row, because
			// getFqname is needed for the DROP VIEW statements below.
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("viewId", "=", viewId);
			searchCriteria.add(mySearchCriteria);
			
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

			List<Bview> viewList = DataAccessHelper.executeQuery(bsession, session, new Bview(), searchCriteria, sortCriteria);
			if (viewList.size() == 1) {
				bview = viewList.get(0);
			}	
						
			//** Drop the view and temp view (if it exists)
			if (bview != null) {
				// Errors from DROP VIEW are ignored, so a database view that is already gone does
				// not stop the catalog delete. On PostgreSQL the IF EXISTS clause avoids the error
				// altogether.
				try {
					PreparedStatement ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + bview.getFqname());
					ps.execute();
					ps.close();
				}
				catch (Exception e) {}

				try {
					// The temporary view uses the same name with "_TMP" appended, e.g. "S.V"
					// becomes "S.V_TMP".
					PreparedStatement ps = conn.prepareStatement("DROP VIEW " + ifExistsStr + bview.getFqname() + "_TMP");
					ps.execute();
					ps.close();
				}
				catch (Exception e) {}
			}
			
			PreparedStatement st = null;

			//** Remove view_id from b_job.view_id that is assigned to the view.
			st = conn.prepareStatement("update B_JOB set view_id = null where view_id = " + viewId.intValue());
			st.execute();
			st.close();

			//** Update the master repository default view ID to null.
			searchCriteria = new ArrayList<SearchCriteria>();
			mySearchCriteria = new SearchCriteria("defaultViewId", "=", viewId);
			searchCriteria.add(mySearchCriteria);

			// sortCriteria is reused here and is still empty.
			List<BmasterRepository> masterList = DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchCriteria, sortCriteria);
			Iterator<BmasterRepository> masterIterator = masterList.iterator();
			while (masterIterator.hasNext()) {
				BmasterRepository master = masterIterator.next();
				// Master repositories that had this view as default end up with no default view.
				master.setDefaultViewId(null);
				session.save(master);
			}

			
			//** Finally, remove this view from the catalog
			DataAccessHelper.sessionDelete(session, "from Bview v where v.viewId", "id", viewId);

			// JDBC work (the drops and the B_JOB update) is committed here, before the Hibernate
			// transaction commits.
			conn.commit();

			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			try {
				// A failed rollback is only logged, so the exception wrapped below is still the
				// original one.
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = { viewId };
			throw new CatalogException("repository.facade", "repository.facade.error.deleteView", vargs, e, bsession);
		}
		finally {
			try {
				if (chSession != null) { chSession.closeIfLocal(); }			
			}	
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[0];
				throw new CatalogException("repository.facade", "repository.facade.error.deleteView", vargs, e, bsession);
			}
			try {
				if (customConnection != null) customConnection.closeIfLocal();
			}
			catch (Exception ex) {}
		}
	
		getLogger().log(Level.INFO, "Exit");
		return returnValue;
	}

	/**
	 * Creates one BruleMapping per rule attached to the profile, with sequence numbers starting at
	 * 1 in list order, e.g. three rules get 1, 2 and 3. Nothing is committed here, since the
	 * caller owns the session and its transaction.
	 */
	private void doAddRuleRepositoryMappings(Long repositoryId, 
			boolean isMasterRepository, 
			Long profileId, 
			org.hibernate.Session session) throws Exception {
		
		// Only null or negative ids stop the method, and zero is accepted. Bad ids are logged and
		// skipped, never thrown.
		if (profileId == null || profileId < 0) {
			getLogger().severe("profile id is null or negative number. ");
			return;
		}
		
		if (repositoryId == null || repositoryId < 0) {
			if (isMasterRepository) {
				getLogger().severe("The master repository id is null or negative number. ");
			}
			else {
				getLogger().severe("The customer repository id is null or negative number. ");
			}
			return;
		}
		
		//** lookup the rule id from profile id
		List<Brule> ruleIdList = DataAccessHelper.getRuleListForObject(
				"Bprofile",
				profileId,
				"BformatAttr",
				DataAccessHelper.getSystemUserSession(),
				session);
		
		// A profile without rules is normal and creates no mappings.
		if (ruleIdList == null || ruleIdList.size() <= 0){
			getLogger().finest("profile id = " + profileId + " has no rule. ");
			return; 
		}
		
		// There can be more than 1 rule id. Need to step thru the iterator to create
		// new entry in b_rule_mapping.
		Iterator<Brule> iterator = ruleIdList.iterator();
		long seqNum = 0;
		while(iterator.hasNext()){
			Brule rule = (iterator.next());
			seqNum++;
			//** Create new BruleMapping
			BruleMapping ruleRepositoryMapping = new BruleMapping();
			ruleRepositoryMapping.setBrule(rule);
			ruleRepositoryMapping.setObjectId(repositoryId);	
			ruleRepositoryMapping.setObjectType("BmasterRepository");
			ruleRepositoryMapping.setSequenceNum(new Long(seqNum));
			session.saveOrUpdate(ruleRepositoryMapping);
		}// end while
	}

	/**
	 * update the repository validation status. A null value will reset its numeric value.
	 * 
	 * @throws CatalogException
	 */
	public void updateMasterRepositoryValidationStatus(Long repositoryId, Long validationStatus, Bsession bsession) throws CatalogException {
		
		PreparedStatement prepSt = null;
		
		getLogger().log(Level.INFO, "Enter - repositoryId: " + repositoryId + ", validationStatus: " + validationStatus);		
		// A null repositoryId is ignored without touching the database.
		if (repositoryId == null) {
			return;
		}
		
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			
			//** Get a direct JDBC connection object
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection(); ;
			
			prepSt = conn.prepareStatement("UPDATE B_MASTER_REPOSITORY SET VALIDATION_STATUS = ? WHERE MASTER_REPOSITORY_ID = ?");
			
			if (validationStatus != null) {
				prepSt.setLong(1, validationStatus.longValue());
			}
			else {
				// A null status is stored as SQL NULL, clearing the column.
				prepSt.setNull(1, Types.NUMERIC);
			}

			prepSt.setLong(2, repositoryId.longValue());

			prepSt.execute();

			// The commit comes before the cache eviction, so a reload of the cached object reads
			// the new status.
			conn.commit();
			
			// The cached repository is dropped so later reads do not return the old validation
			// status.
			DataCacheManager.removeMasterRepositoryObject(repositoryId, bsession);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = { repositoryId };
			throw new CatalogException("repository.facade", "repository.facade.error.storeMasterRepository", vargs, e, bsession);
		}
		finally {
			if (prepSt != null) {
				try { prepSt.close(); } catch (Exception ee) {}
			}

			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			}
			catch (Exception ee) {}
		}
		
		getLogger().log(Level.INFO, "Exit");
		return;
	}

    /**
     * Saves or updates the repositoryGroup to the database.
     * 
     * @param bRepositoryGroup to store in database
     * @throws CatalogException in case of an error.
     */
    public BrepositoryGroup storeRepositoryGroup(BrepositoryGroup bRepositoryGroup, Bsession bsession) throws CatalogException {

        // trx stays null if the session cannot be opened, so handleSessionException may be handed
        // null.
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // The transaction starts before the privilege and duplicate checks, so a rejected
            // store goes through the same rollback path in the catch block as a failed save.
            trx = session.beginTransaction();

            // For new Objects . . .
            if (bRepositoryGroup.getRepositoryGroupId() == null) {
                // Verify that this User can create Repository Objects
                boolean canCreate = SecurityFacade.getInstance().canCreateObject("BrepositoryGroup", bsession);

                // New groups need the type-level create privilege from SecurityFacade; existing
                // groups are checked per object with canEdit instead.
                if (!canCreate) {
                    Object[] vargs = new Object[2];
                    vargs[0] = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.create", bsession);
                    vargs[1] = bRepositoryGroup.getName();
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }

                StringBuffer errorMsg = new StringBuffer();
                // The helper fills errorMsg, which becomes the second message argument of the
                // duplicate error.
                if (DataAccessHelper.doCheckObjectDuplicateName(bRepositoryGroup.getName(), bRepositoryGroup.getRepositoryGroupId(), bRepositoryGroup, null, bsession, errorMsg)) {
                    Object[] vargs = { bRepositoryGroup.getName(), errorMsg.toString() };
                    throw new CatalogException("repository.facade", "repository.facade.error.storeRepositoryGroup.duplicate", vargs, bsession);
                }

                // Else: set audit information and generate a UUID . . .
                bRepositoryGroup.setCreatedBy(bsession.getBuser().getUserId());
                // Creator, creation time and UUID are set only when the id is null, so an update
                // keeps the values stored at creation.
                bRepositoryGroup.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
                bRepositoryGroup.setUuid(DataAccessHelper.generateUUID());
            } else {
                // For existing Objects, make sure that the user has edit
                // privileges on the Repository
                if (!bRepositoryGroup.canEdit()) {
                    Object[] vargs = new Object[2];
                    vargs[0] = getEnvironmentMgr().getMessageByLocale("facade.privilege.action.edit", bsession);
                    vargs[1] = bRepositoryGroup.getName();
                    throw new CatalogException("repository.facade", "facade.privilege.error", vargs, bsession);
                }

                StringBuffer errorMsg = new StringBuffer();
                // The duplicate-name check runs on updates too, so renaming a group onto a name
                // already in use is rejected.
                if (DataAccessHelper.doCheckObjectDuplicateName(bRepositoryGroup.getName(), bRepositoryGroup.getRepositoryGroupId(), bRepositoryGroup, null, bsession, errorMsg)) {
                    Object[] vargs = { bRepositoryGroup.getName(), errorMsg.toString() };
                    throw new CatalogException("repository.facade", "repository.facade.error.storeRepositoryGroup.duplicate", vargs, bsession);
                }
            }

            // Finally, set the lastUpdate information and save the
            // Repository . . .
            bRepositoryGroup.setLastUpdateBy(bsession.getBuser().getUserId());
            // The last-update fields are set on every store, so a new group gets them as well as
            // the creation fields, from a separate clock read.
            bRepositoryGroup.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
            // The same instance passed in is modified and returned, so the caller sees the audit
            // fields and any id assigned by the save.
            session.saveOrUpdate(bRepositoryGroup);

            // commit changes
            DataAccessHelper.commitHibernateTrx(trx);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // A failure during rollback is only logged, so the caller still sees the exception
            // that caused the rollback.
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }

            // CatalogExceptions from the privilege and duplicate checks are rethrown unchanged so
            // their specific message keys reach the caller; anything else is wrapped under the
            // generic store key.
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            } else {
                Object[] vargs = { bRepositoryGroup.getName() };
                throw new CatalogException("repository.facade", "repository.facade.error.storeRepositoryGroup", vargs, e, bsession);
            }
        } finally {
            // close hibernate session.
            try {
                // chSession is null if its constructor threw, so there is nothing to close.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                // An exception thrown from this finally block replaces any exception already
                // leaving the try or catch block.
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { bRepositoryGroup.getName() };
                throw new CatalogException("repository.facade", "repository.facade.error.storeRepositoryGroup", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return bRepositoryGroup;
    }

    /**
     * Returns a BrepositoryGroup by specifying the name of the object.
     * Utilizes a hibernate query by executing hibernate secure code.
     * 
     * @param repositoryGroupName is unique name of a repository in the Business Catalog.
     * @param bsession object that is currently in use.
     * @return the BrepositoryGroup connected to the repositoryGroupName, if not found null.
     * @throws CatalogException in case of an error.
     */
    public BrepositoryGroup getRepositoryGroupByName(String repositoryGroupName, Bsession bsession) throws CatalogException {
        // Privileges are checked by default; only the three-argument overload can turn the check
        // off.
        return getRepositoryGroupByName(repositoryGroupName, bsession, true);
    }

    /**
     * Returns a BrepositoryGroup by specifying the name of the object.
     * Utilizes a hibernate query by executing hibernate secure code.
     * 
     * @param repositoryGroupName is unique name of a repository in the Business Catalog.
     * @param bsession object that is currently in use.
     * @param checkPriv indicates whether security needs to be checked
     * @return the BrepositoryGroup connected to the repositoryGroupName, if not found null.
     * @throws CatalogException in case of an error.
     */
    public BrepositoryGroup getRepositoryGroupByName(String repositoryGroupName, Bsession bsession, boolean checkPriv) throws CatalogException {
        BrepositoryGroup bRepositoryGroup = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("name", "=", repositoryGroupName);
            searchList.add(searchCriteria);

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            List<BrepositoryGroup> groupList = DataAccessHelper.<BrepositoryGroup> executeQuery(bsession, session, new BrepositoryGroup(), searchList, sortList, checkPriv);

            // Only an exact single match is returned; no match or several matches both give null.
            if (groupList.size() == 1) {
                bRepositoryGroup = groupList.get(0);
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { repositoryGroupName };
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupByName", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repositoryGroupName };
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupByName", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return bRepositoryGroup;
    }

    /**
     * Returns a BrepositoryGroup located by its name and uuid.
     * Uses DataAccessHelper locateObject to locate the object.
     * 
     * @param name name of the BrepositoryGroup that is searched for.
     * @param uuid id that is connected to the object.
     * @param bsession object that is currently in use.
     * @return the located BrepositoryGroup, if not found null.
     * @throws Exception in case of an error.
     */
    public BrepositoryGroup getRepositoryGroup(String name, String uuid, Bsession bsession) throws Exception {
        BrepositoryGroup returnObj = null;
        CustomHibernateSession chSession = null;

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - " + name);

            HashMap<String, CustomValueObject> searchMap = new HashMap<String, CustomValueObject>();
            searchMap.put("name", new CustomValueObject(name));

            // The name goes in the search map and the uuid is passed separately; the helper
            // decides how the two are combined.
            returnObj = (BrepositoryGroup) DataAccessHelper.locateObject(new BrepositoryGroup(), searchMap, uuid, bsession, session);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { name };
            // Errors here are reported under the by-name message key with the name as the
            // argument.
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupByName", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { name };
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupByName", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return returnObj;
    }

    /**
     * Returns a BrepositoryGroup by specifying the primary key.
     * Utilizes a hibernate query by executing hibernate secure code.
     * 
     * @param repositoryGroupId primary key of a BrepositoryGroup in the Business Catalog.
     * @param bsession object that is currently in use.
     * @return the BrepositoryGroup that is located if not found null.
     * @throws CatalogException in case of an error.
     */
    public BrepositoryGroup getRepositoryGroupById(Long repositoryGroupId, Bsession bsession) throws CatalogException {
        BrepositoryGroup bRepositoryGroup = null;
        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("repositoryGroupId", "=", repositoryGroupId);
            searchList.add(searchCriteria);

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            // This call does not pass a checkPriv flag, so the helper's own default applies.
            List<BrepositoryGroup> groupList = DataAccessHelper.<BrepositoryGroup> executeQuery(bsession, session, new BrepositoryGroup(), searchList, sortList);

            // As in the by-name lookup, anything other than exactly one row gives null.
            if (groupList.size() == 1) {
                bRepositoryGroup = groupList.get(0);
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { repositoryGroupId };
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupById", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repositoryGroupId };
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupById", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return bRepositoryGroup;
    }

    /**
     * Returns a list of BrepositoryGroup sorted by name. Utilizes hibernate query through the
     * executeQuery method in DataAccessHelper class.
     * 
     * @param bsession object that is currently in use.
     * @return list of BrepositoryGroup.
     * @throws CatalogException in case of an error.
     */
    public List<BrepositoryGroup> getRepositoryGroupList(Bsession bsession) throws CatalogException {
        // A null sortBy makes the overload fall back to ascending by name.
        return getRepositoryGroupList(bsession, null);
    }

    /**
     * Returns a list of BrepositoryGroup. Utilizes hibernate query through the
     * executeQuery method in DataAccessHelper class.
     * 
     * @param bsession object that is currently in use.
     * @param sortBy sort criteria, defaults to name
     * @return list of BrepositoryGroup.
     * @throws CatalogException in case of an error.
     */
    public List<BrepositoryGroup> getRepositoryGroupList(Bsession bsession, String sortBy) throws CatalogException {
        List<BrepositoryGroup> repositoryGroupList = new ArrayList<BrepositoryGroup>();

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            // Create a Hibernate session and spawn our query
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            // if sortBy is null or empty default
            if (sortBy == null || sortBy.length() == 0) {
                sortBy = "name";
            }
            SortCriteria sortCriteria = new SortCriteria(sortBy);
            sortCriteria.setAscending();
            sortList.add(sortCriteria);

            repositoryGroupList = DataAccessHelper.<BrepositoryGroup> executeQuery(bsession, session, new BrepositoryGroup(), searchList, sortList);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // No input to report, so the message gets an empty argument array.
            Object[] vargs = {};
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupList", vargs, e, bsession);
        } finally {
            // close hibernates session.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupList", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return repositoryGroupList;
    }

    /**
     * Returns a list of BmasterRepository of the specified repository group, sorted by sequence number.
     * Utilizes hibernate query through the executeQuery method in DataAccessHelper class.
     * 
     * @param repoGroupId that specifies which list of BmasterRepository.
     * @param bsession that is currently in use.
     * @return list of BmasterRepository received from specified repositoryGroupId.
     * @throws CatalogException in case of an error.
     */
    public List<BmasterRepository> getRepositoryListByRepoGroupId(Long repoGroupId, Bsession bsession) throws CatalogException {
        // A null sortBy makes the overload fall back to ascending sequenceNum.
        return getRepositoryListByRepoGroupId(repoGroupId, bsession, null);
    }

    /**
     * Returns a list of BmasterRepository of the specified repository group.
     * Utilizes hibernate query through the executeQuery method in DataAccessHelper class.
     * 
     * @param repoGroupId that specifies which list of BmasterRepository.
     * @param bsession that is currently in use.
     * @param sortBy sort criteria, defaults to sequenceNum
     * @return list of BmasterRepository received from specified repositoryGroupId.
     * @throws CatalogException in case of an error.
     */
    public List<BmasterRepository> getRepositoryListByRepoGroupId(Long repoGroupId, Bsession bsession, String sortBy) throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            // Create a Hibernate session and spawn our query
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("brepositoryGroup.repositoryGroupId", "=", repoGroupId);
            searchList.add(searchCriteria);

            // Special Case: group 1 also covers repositories without a group
            if (repoGroupId.intValue() == 1) {
                // The IS NULL criterion is only added for group 1; how it combines with the
                // equality criterion is left to executeQuery.
                searchCriteria = new SearchCriteria("brepositoryGroup.repositoryGroupId", " IS NULL", repoGroupId);
                searchList.add(searchCriteria);
            }

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            // if sortBy is null or empty default
            if (sortBy == null || sortBy.length() == 0) {
                sortBy = "sequenceNum";
            }
            SortCriteria sortCriteria = new SortCriteria(sortBy);
            sortCriteria.setAscending();
            sortList.add(sortCriteria);

            repositoryList = DataAccessHelper.<BmasterRepository> executeQuery(bsession, session, new BmasterRepository(), searchList, sortList);
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = { repoGroupId };
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryListByRepoGroupId", vargs, e, bsession);
        } finally {
            // close hibernates session.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repoGroupId };
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryListByRepoGroupId", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return repositoryList;
    }

    /**
     * Returns a list of BmasterRepository of the received profileId, sorted by name.
     * Utilizes hibernate query through the executeQuery method in DataAccessHelper class.
     * 
     * @param profileId is used to find connected BmasterRepository
     * @param bsession is current object in use.
     * @return list of BmasterRepository that was found using the profileId.
     * @throws CatalogException in case of an error.
     */
    public List<BmasterRepository> getMasterRepositoryListByProfileId(Long profileId, Bsession bsession) throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            // Create a Hibernate session and spawn our query
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
            searchList.add(searchCriteria);

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();

            // Sort order is fixed to ascending name; this method takes no sortBy.
            SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteria.setAscending();
            sortList.add(sortCriteria);

            repositoryList = DataAccessHelper.<BmasterRepository> executeQuery(bsession, session, new BmasterRepository(), searchList, sortList);

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = { profileId };
            throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepositoryListByProfileId", vargs, e, bsession);
        } finally {
            // close hibernates session.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { profileId };
                throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepositoryListByProfileId", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");

        return repositoryList;
    }

    /**
     * Returns a list of BmasterRepository whose format attributes use the received code set.
     * Runs an HQL query on the hibernate session.
     * 
     * @param codeSetId that a user selected and by what this method finds specified list of BmasterRepository.
     * @param bsession that is currently in use.
     * @return list of BmasterRepository using the specified codeSetId. 
     * @throws CatalogException in case of an error.
     */
    public List<BmasterRepository> getRepositoryListByCodeSetId(Long codeSetId, Bsession bsession) throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");

        try {
            // Create a Hibernate session and spawn our query
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // The id is built into the HQL text, so a null codeSetId fails here and surfaces as a
            // CatalogException. The distinct subquery under IN returns each repository once even
            // when several of its format attributes use the code set.
            String sql = "from BmasterRepository mr where mr.masterRepositoryId IN (" + "select distinct rfam.bmasterRepository.masterRepositoryId from "
                    + "BrepositoryFmtAttrMapping rfam, BformatAttr fa where rfam.bformatAttr.formatAttrId = fa.formatAttrId " + "and fa.bcodeSet.codeSetId = " + codeSetId.intValue() + ") ";

            getLogger().log(Level.FINE, "codeSet Query: " + sql);

            Query query = session.createQuery(sql);
            List<BmasterRepository> reps = query.list();

            // Copying into the prepared list means the method returns an empty list, not null,
            // when the query yields nothing.
            if (reps != null) {
                repositoryList.addAll(reps);
            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = { codeSetId };
            throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryListByRepoGroupId", vargs, e, bsession);
        } finally {
            // close hibernates session.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { codeSetId };
                throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryListByRepoGroupId", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");

        return repositoryList;
    }

    /**
     * Returns a HashMap containing BmasterRepository. On the received codeSetId, opens a connection
     * using CustomDbConnection and collects the repositories whose profile uses the code set, plus
     * the child repositories linked from repositories whose taxonomy list contains the code set.
     * Errors are logged and the map collected so far is returned.
     * 
     * @param codeSetId is used to locate BmasterRepositories connected to codeSet.
     * @param bsession is the object that is currently in use.
     * @return new HashMap containing connected BmasterRepositories to be found.
     * @throws CatalogException in case of an error.
     */
    public HashMap<Long, BmasterRepository> getRepositoryListByAssociatedCodeSet(Long codeSetId, Bsession bsession) throws CatalogException {
        // The map is keyed by master repository id so a repository reached by both queries appears
        // once.
        HashMap<Long, BmasterRepository> repositoryMap = new HashMap<Long, BmasterRepository>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        CustomDbConnection customConnection = null;
        try {
            // The connection is opened before the null check, so a null codeSetId still opens and
            // closes a connection and returns an empty map.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO, "Enter");
            if (codeSetId != null) {
                // Two parts to this lookup that has to be appended
                String sql = "SELECT B_MASTER_REPOSITORY.MASTER_REPOSITORY_ID FROM B_CODE_SET "
                        + "INNER JOIN B_FORMAT_ATTR ON B_CODE_SET.CODE_SET_ID = B_FORMAT_ATTR.CODE_SET_ID "
                        + "INNER JOIN B_PROFILE ON B_FORMAT_ATTR.PROFILE_ID = B_PROFILE.PROFILE_ID "
                        + "INNER JOIN B_MASTER_REPOSITORY ON B_PROFILE.PROFILE_ID = B_MASTER_REPOSITORY.PROFILE_ID " + "WHERE  (B_CODE_SET.CODE_SET_ID = " + codeSetId.intValue() + ")";

                getLogger().log(Level.FINE, "codeSet Query: " + sql);

                // First part: repositories whose profile has a format attribute using this code
                // set.
                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();

                while (rs.next()) {
                    Long repoId = new Long(rs.getLong(1));
                    // Each row triggers a separate getMasterRepository call; a repository listed
                    // on several rows is loaded again and its entry overwritten with the same key.
                    MasterRepositoryObject mro = this.getMasterRepository(repoId, bsession);
                    repositoryMap.put(repoId, mro.getMasterRepository());
                }
                // The first result set and statement are closed here because the variables are
                // reassigned below and the finally block only sees the last ones.
                rs.close();
                stmt.close();

                // Second part: child repositories linked from parents whose profile taxonomy list
                // mentions the code set id.
                sql = "SELECT lcr.CHILD_REPOSITORY_ID FROM B_MASTER_REPOSITORY AS bmr "
                        + "INNER JOIN B_PROFILE AS p ON bmr.PROFILE_ID = p.PROFILE_ID "
                        + "INNER JOIN B_LINK_RELATIONSHIP AS lr ON bmr.MASTER_REPOSITORY_ID = lr.PARENT_REPOSITORY_ID "
                        + "INNER JOIN B_LINK_CHILD_REPOSITORY AS lcr ON lr.LINK_RELATIONSHIP_ID = lcr.LINK_RELATIONSHIP_ID "
                        + " WHERE (p.REPOSITORY_TAXONOMY_ID_LIST LIKE ?) AND (lr.SUB_TYPE_CODE = ?)";

                getLogger().log(Level.FINE, "TAXONOMY_ID_LIST Query: " + sql);

                stmt = conn.prepareStatement(sql);
                // LIKE with the id wrapped in % matches the digits anywhere in the stored list
                // text, so code set 12 also matches a list holding 112 or 123.
                stmt.setString(1, "%" + codeSetId.intValue() + "%");
                stmt.setString(2, "1");
                rs = stmt.executeQuery();

                while (rs.next()) {
                    Long repoId = new Long(rs.getLong(1));
                    // A repository already found by the profile query is skipped here, so it is
                    // not loaded a second time and its first entry stays.
                    if (!repositoryMap.containsKey(repoId)) {
                        MasterRepositoryObject mro = this.getMasterRepository(repoId, bsession);
                        repositoryMap.put(repoId, mro.getMasterRepository());

                    }
                }
                rs.close();
                stmt.close();

            }
        } catch (Exception e) {
            // Every failure, including one from getMasterRepository, is logged only at FINE and
            // the map collected so far is returned, so a caller cannot tell an error from a short
            // or empty result.
            getLogger().log(Level.FINE, "\ngetRepositoryListByAssociatedCodeSet: " + e.getMessage());
        } finally {
            // Each close sits in its own try so a failure in one does not stop the rest; the
            // result set and statement may already be closed at this point.
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception e) {
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
            }
            try {
                // closeIfLocal is called even when the work failed, so the connection is released
                // on every path.
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e) {
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return repositoryMap;
    }

    /**
     * delete BrepositoryGroup from database
     *
     * @param repositoryGroupId
     * @param bsession
     * @return boolean
     * @throws CatalogException
     */
    public boolean deleteRepositoryGroup(final Long repositoryGroupId,
                                         final Bsession bsession)
        throws CatalogException
    {
        // Never changed; the method returns true whenever it returns at all, and every failure
        // surfaces as a CatalogException.
        boolean returnValue = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        // Every exception raised in this block, including the CatalogExceptions thrown above, is
        // caught below and wrapped in the generic deleteGroup error, with the specific error kept
        // as the cause.
        try
        {
            chSession = new CustomHibernateSession(factory);
            final Session session = chSession.getSession();
            // load the repository group to check the delete privilege
            final ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            final SearchCriteria searchCriteria = new SearchCriteria(
                                                                     "repositoryGroupId",
                                                                     "=",
                                                                     repositoryGroupId);
            searchList.add(searchCriteria);
            final ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
            BrepositoryGroup repoGroup = null;
            final List<BrepositoryGroup> groupList = DataAccessHelper.executeQuery(bsession,
                                                                                   session,
                                                                                   new BrepositoryGroup(),
                                                                                   searchList,
                                                                                   sortList);
            // Only an exact single match is used. Zero or several rows leave repoGroup null, which
            // is reported as a privilege error with an empty name.
            if (groupList.size() == 1)
            {
                repoGroup = groupList.get(0);
            }
            if (repoGroup == null || !repoGroup.canDelete())
            {
                final Object[] vargs = { getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete",
                                                                                bsession),
                                        repoGroup == null ? "" : repoGroup.getName() };
                throw new CatalogException("repository.facade",
                                           "facade.privilege.error",
                                           vargs,
                                           bsession);
            }
            // The group loaded for the privilege check is detached before the delete runs, so the
            // session no longer tracks that instance. Pending session work is then flushed.
            session.evict(repoGroup);
            session.flush();
            // Group id 1 is refused even when the caller holds the delete privilege. The privilege
            // check runs first, so a caller without the privilege sees the privilege error rather
            // than this one.
            if (repositoryGroupId.intValue() == 1)
            {
                final Object[] vargs = { repoGroup.getName() };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.deleteRepositoryGroup.default",
                                           vargs,
                                           bsession);
            }
            // The transaction starts only after all checks pass, so a refused delete never opens
            // one.
            trx = session.beginTransaction();
            DataAccessHelper.sessionDelete(session,
                                           "from BrepositoryGroup g where g.repositoryGroupId",
                                           "id",
                                           repositoryGroupId);
            DataAccessHelper.commitHibernateTrx(trx);
        }
        catch (final Exception e)
        {
            getLogger().log(Level.SEVERE,
                            "EXCEPTION: " + e.getMessage());
            // trx is still null when the failure happened before the transaction began. Errors
            // from this rollback handling are only logged, and the original error is still wrapped
            // and thrown.
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (final Exception ee)
            {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            final Object[] vargs = { repositoryGroupId };
            throw new CatalogException("repository.facade",
                                       "admin.facade.error.deleteGroup",
                                       vargs,
                                       e,
                                       bsession);
        }
        finally
        {
            // An exception thrown from this finally block replaces any exception already
            // propagating, and it also turns an otherwise successful call into a failure.
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (final Exception e)
            {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                Object[] vargs = {};
                throw new CatalogException("repository.facade",
                                           "admin.facade.error.deleteGroup",
                                           vargs,
                                           e,
                                           bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return returnValue;
    }

    /**
     * get objects depend on target BrepositoryGroup
     *
     * @param repositoryGroupId
     * @param bsession
     * @return ArrayList<String>
     * @throws CatalogException
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getRepositoryGroupDependencyList(final Long repositoryGroupId,
                                                              final Bsession bsession)
        throws CatalogException
    {
        final ArrayList<String> dependencyList = new ArrayList<String>();
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try
        {
            chSession = new CustomHibernateSession(factory);
            final Session session = chSession.getSession();
            final ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            final SearchCriteria searchCriteria = new SearchCriteria(
                                                                     "brepositoryGroup.repositoryGroupId",
                                                                     "=",
                                                                     repositoryGroupId);
            searchList.add(searchCriteria);
            final ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
            final SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteria.setAscending();
            sortList.add(sortCriteria);
            final List<BmasterRepository> repositoryList = DataAccessHelper.executeQuery(bsession,
                                                                                         session,
                                                                                         new BmasterRepository(),
                                                                                         searchList,
                                                                                         sortList);
            final Iterator<BmasterRepository> iter = repositoryList.iterator();
            final String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.master.repos",
                                                                          bsession,
                                                                          "Master Repository");
            while (iter.hasNext())
            {
                final BmasterRepository obj = iter.next();
                dependencyList.add(obj.getName() + " (" + objType + ")");
            }
        }
        catch (final Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            final Object[] vargs = { repositoryGroupId };
            throw new CatalogException("repository.facade",
                                       "repository.facade.error.getRepositoryGroupDependencyList",
                                       vargs,
                                       e,
                                       bsession);
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (final Exception e)
            {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                final Object[] vargs = { repositoryGroupId };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getRepositoryGroupDependencyList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return dependencyList;
    }

    // repositoryType is not used; attributes are always loaded
    public List<BtextSearchConfig> getTextSearchConfigList(final Long repositoryId,
                                                           final Long repositoryType,
                                                           final Bsession bsession)
        throws CatalogException
    {
        return (getTextSearchConfigList(repositoryId, true, bsession));
    }

    /**
     * get BtextSearchConfig object list
     * 
     * @param repositoryId
     * @param includeDetail
     * @param bsession
     * @return List<BtextSearchConfig>
     * @throws CatalogException
     */
    @SuppressWarnings("unchecked")
    public List<BtextSearchConfig> getTextSearchConfigList(final Long repositoryId,
                                                           final boolean includeDetail,
                                                           final Bsession bsession)
        throws CatalogException
    {
        List<BtextSearchConfig> textSearchConfigList = null;
        CustomHibernateSession chSession = null;
        try
        {
            chSession = new CustomHibernateSession(factory);
            final Session session = chSession.getSession();
            getLogger().finest("Enter - repositoryId = " + repositoryId);
            final long curUserId = bsession.getBuser().getUserId();
            // check to see the repository can be accessed by the current user
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria curSearchCriteria = new SearchCriteria(
                                                                  "masterRepositoryId",
                                                                  "=",
                                                                  repositoryId);
            searchCriteriaList.add(curSearchCriteria);
            BaseValueObject bvo = null;
            bvo = new BmasterRepository();
            final List<?> curRepoList = DataAccessHelper.executeQuery(bsession,
                                                                      session,
                                                                      bvo,
                                                                      searchCriteriaList,
                                                                      new ArrayList<SortCriteria>());
            // The repository id must match exactly one row; zero or several matches fail with
            // invalidRepo before any config is read.
            if (curRepoList == null || curRepoList.size() != 1)
            {
                final Object[] vargs = { repositoryId }; // single error
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList.invalidRepo",
                                           vargs,
                                           bsession);
            }
            // User id 1 skips the repository read check; every other user needs read access or the
            // call fails.
            if (curUserId != 1)
            {
                // check if user can read the repository
                bvo = (BaseValueObject) curRepoList.get(0);
                if (!bvo.canRead())
                {
                    final Object[] vargs = { repositoryId }; // single error
                    throw new CatalogException("repository.facade",
                                               "repository.facade.error.getTextSearchConfigList.noReadOnRepository",
                                               vargs,
                                               bsession);
                }
            }
            searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria(
                                                               "bmasterRepository.masterRepositoryId",
                                                               "=",
                                                               repositoryId);
            searchCriteriaList.add(searchCriteria);
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            final SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteriaList.add(sortCriteria);
            textSearchConfigList = DataAccessHelper.executeQuery(bsession,
                                                                 session,
                                                                 new BtextSearchConfig(),
                                                                 searchCriteriaList,
                                                                 sortCriteriaList);
            if (includeDetail && textSearchConfigList != null && textSearchConfigList.size() > 0)
            {
                final Iterator<BtextSearchConfig> textSearchConfigIterator = textSearchConfigList.iterator();
                BtextSearchConfig textSearchConfig = null;
                List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
                // Attributes are fetched unsorted; they go into a HashSet, which keeps no order
                // anyway.
                sortCriteriaList = new ArrayList<SortCriteria>();
                HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = null;
                while (textSearchConfigIterator.hasNext())
                {
                    textSearchConfig = textSearchConfigIterator.next();
                    // The attribute set is reset to empty before the query, so a config with no
                    // attributes ends with an empty set instead of whatever it held before.
                    textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId",
                                                        "=",
                                                        textSearchConfig.getTextSearchConfigId());
                    searchCriteriaList.add(searchCriteria);
                    textSearchConfigAttrList = DataAccessHelper.executeQuery(bsession,
                                                                             session,
                                                                             new BtextSearchConfigAttr(),
                                                                             searchCriteriaList,
                                                                             sortCriteriaList);
                    if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0)
                    {
                        textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
                        textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
                        textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
                    }
                } // eof textSearchConfigList
            } // eof if includeDetail

        }
        catch (final Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // CatalogExceptions raised by the checks above pass through unchanged, so callers see
            // invalidRepo or noReadOnRepository. Other failures are wrapped with the repository
            // id.
            if (e instanceof CatalogException)
            {
                throw (CatalogException) e;
            }
            else
            {
                final Object[] vargs = { repositoryId, null };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (final Exception e)
            {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                final Object[] vargs = { repositoryId, null };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }

        getLogger().finest("Exit");
        return textSearchConfigList;

    }

    /**
     * get textSearchConfigList by profileId. If user has the profile and
     * masterRepositories.
     * 
     * @param profileId
     * @param bsession
     * @return List<BtextSearchConfig>
     * @throws CatalogException
     */
    @SuppressWarnings("unchecked")
    public List<BtextSearchConfig> getTextSearchConfigListForProfileAndRepositories(Long profileId,
                                                                                    final Bsession bsession)
        throws CatalogException
    {
        List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
        CustomHibernateSession chSession = null;
        try
        {
            chSession = new CustomHibernateSession(factory);
            final Session session = chSession.getSession();
            getLogger().finest("Enter - profileId = " + profileId);
            // sTime is reset after each phase so every log line shows that phase alone; totalTime
            // stays at the start for the overall figure.
            long sTime = System.currentTimeMillis();
            final long totalTime = sTime;
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            final SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteriaList.add(sortCriteria);
            ArrayList<SearchCriteria> searchCriteriaList = null;
            List<Bprofile> curList = null;
            final long curUserId = bsession.getBuser().getUserId();
            boolean hasProfilePermission = true;
            // check to see target profile can be accessed by the current user
            // passing in the profileId.
            searchCriteriaList = new ArrayList<SearchCriteria>();
            final SearchCriteria pSearchCriteria = new SearchCriteria(
                                                                      "profileId",
                                                                      "=",
                                                                      profileId);
            searchCriteriaList.add(pSearchCriteria);
            curList = DataAccessHelper.executeQuery(bsession,
                                                    session,
                                                    new Bprofile(),
                                                    searchCriteriaList,
                                                    sortCriteriaList);
            // The profile id must match exactly one row; otherwise the call fails with
            // invalidProfile, whatever repositories exist.
            if (curList == null || curList.size() != 1)
            {
                getLogger().severe("Invalid profile, id = " + profileId);
                final Object[] vargs = { profileId }; // single error
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList.invalidProfile",
                                           vargs,
                                           bsession);
            }
            if (curUserId != 1)
            {
                // check if user can read the given profile
                final Bprofile profile = curList.get(0);
                // Unlike the profile-only lookup, an unreadable profile does not fail here. It
                // only drops the profile clause, and the caller may still get configs through the
                // repositories it can read.
                if (!profile.canRead())
                {
                    hasProfilePermission = false;
                    getLogger().warning("No read on the profile, id = " + profileId);
                }
            }
            getLogger().fine(" load/check profile: PTime = " + (System.currentTimeMillis() - sTime));
            sTime = System.currentTimeMillis();
            List<BmasterRepository> masterRepoList = null;
            StringBuffer masterRepoIdBuf = null;
            // get masterRepositories for the given profile.
            searchCriteriaList = new ArrayList<SearchCriteria>();
            final SearchCriteria mSearchCriteria = new SearchCriteria(
                                                                      "bprofile.profileId",
                                                                      "=",
                                                                      profileId);
            searchCriteriaList.add(mSearchCriteria);
            // Reuses the name sort from the profile lookup, so the repository ids are joined in
            // name order.
            masterRepoList = DataAccessHelper.executeQuery(bsession,
                                                           session,
                                                           new BmasterRepository(),
                                                           searchCriteriaList,
                                                           sortCriteriaList);
            if (masterRepoList != null && masterRepoList.size() > 0)
            {
                final Iterator<BmasterRepository> masterRepoIterator = masterRepoList.iterator();

                BmasterRepository masterRepository = null;
                while (masterRepoIterator.hasNext())
                {
                    masterRepository = masterRepoIterator.next();
                    // Null entries in the result are skipped, so they never add a stray comma to
                    // the id list.
                    if (masterRepository != null)
                    {
                        // User id 1 takes every repository of the profile without a read check;
                        // any other user keeps only those it can read. Kept ids are joined with
                        // commas, so ids 3 and 7 become "3,7".
                        if (curUserId == 1 || masterRepository.canRead())
                        {
                            if (masterRepoIdBuf == null)
                            {
                                masterRepoIdBuf = new StringBuffer();
                            }
                            else
                            {
                                masterRepoIdBuf.append(",");
                            }
                            masterRepoIdBuf.append(masterRepository.getMasterRepositoryId().toString());
                        } // eof canRead
                    } // eof != null masterRepository
                } // eof masterRepoIterator
            }
            getLogger().fine(" load/check MasterRepo for the given profile: PTime = " + (System.currentTimeMillis() - sTime));
            sTime = System.currentTimeMillis();
            // proceed if user has profile privilege or masterRepoIdBuf exists
            if (hasProfilePermission || masterRepoIdBuf != null)
            {
                // get text search config list for masterRepo and profile
                final StringBuffer sqlStrBuf = new StringBuffer("from BtextSearchConfig as obj where ");
                // With both access paths open the query reads "from BtextSearchConfig as obj where
                // obj.bprofile.profileId = :obj_profileId OR
                // obj.bmasterRepository.masterRepositoryId in (3,7) order by name". A config
                // therefore appears if it belongs to the profile or to any readable repository of
                // that profile.
                if (hasProfilePermission)
                {
                    sqlStrBuf.append(" obj.bprofile.profileId = :obj_profileId ");
                    if (masterRepoIdBuf != null)
                    {
                        sqlStrBuf.append(" OR ");
                    }
                }
                if (masterRepoIdBuf != null)
                {
                    sqlStrBuf.append(" obj.bmasterRepository.masterRepositoryId");
                    sqlStrBuf.append(" in (");
                    sqlStrBuf.append(masterRepoIdBuf.toString());
                    sqlStrBuf.append(") ");
                }
                sqlStrBuf.append(" order by name");
                Query query = session.createQuery(sqlStrBuf.toString());
                // The named parameter is bound only when the profile clause was appended.
                // Hibernate rejects a named parameter that the query text does not contain, so
                // this condition must stay in step with the one that builds the clause.
                if (hasProfilePermission)
                {
                    query.setParameter("obj_profileId",
                                       profileId);
                }
                textSearchConfigList = query.list();
                getLogger().fine(" load TextSearchConfig objs PTime = " + (System.currentTimeMillis() - sTime));
                sTime = System.currentTimeMillis();
                if (textSearchConfigList != null && textSearchConfigList.size() > 0)
                {
                    final Iterator<BtextSearchConfig> textSearchConfigIterator = textSearchConfigList.iterator();
                    BtextSearchConfig textSearchConfig = null;
                    List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
                    // A fresh, empty sort list replaces the name sort, so attributes are fetched
                    // without ordering.
                    sortCriteriaList = new ArrayList<SortCriteria>();
                    HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = null;
                    SearchCriteria tSearchCriteria = null;
                    while (textSearchConfigIterator.hasNext())
                    {
                        textSearchConfig = textSearchConfigIterator.next();
                        // Cleared first so that configs without attributes end with an empty set.
                        textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                        searchCriteriaList = new ArrayList<SearchCriteria>();
                        tSearchCriteria = new SearchCriteria(
                                                             "btextSearchConfig.textSearchConfigId",
                                                             "=",
                                                             textSearchConfig.getTextSearchConfigId());
                        searchCriteriaList.add(tSearchCriteria);
                        textSearchConfigAttrList = DataAccessHelper.executeQuery(bsession,
                                                                                 session,
                                                                                 new BtextSearchConfigAttr(),
                                                                                 searchCriteriaList,
                                                                                 sortCriteriaList);
                        if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0)
                        {
                            textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
                            textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
                            textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
                        }
                    } // eof textSearchConfigList
                } // eof if TextSearchConfig list
                getLogger().fine(" load TextSearchConfigAttr objs: PTime = " + (System.currentTimeMillis() - sTime));
                sTime = System.currentTimeMillis();
            }

            getLogger().fine("Total  PTime = " + (System.currentTimeMillis() - totalTime));
        }
        catch (final Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // CatalogExceptions raised above, such as invalidProfile, are rethrown as they are;
            // other failures are wrapped with the profile id.
            if (e instanceof CatalogException)
            {
                throw (CatalogException) e;
            }
            else
            {
                final Object[] vargs = { profileId };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (final Exception e)
            {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                final Object[] vargs = { profileId };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }

        getLogger().finest("Exit");
        return textSearchConfigList;
    }

    /**
     * get textSearchConfigList by profileId. Note. This method will get
     * textSearchConfig by profile only!
     * 
     * @param profileId
     * @param bsession
     * @return List<BtextSearchConfig>
     * @throws CatalogException
     */
    @SuppressWarnings("unchecked")
    public List<BtextSearchConfig> getTextSearchConfigList(final Long profileId,
                                                           final Bsession bsession)
        throws CatalogException
    {
        List<BtextSearchConfig> textSearchConfigList = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try
        {
            chSession = new CustomHibernateSession(factory);
            final Session session = chSession.getSession();
            getLogger().finest("Enter - profileId = " + profileId);
            // Unboxing needs a non-null user id. A null id raises an exception that is wrapped in
            // the generic getTextSearchConfigList error.
            final int curUserId = bsession.getBuser().getUserId().intValue();
            // check to see target profile can be accessed by the current user
            // passing in the profileId.
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            final SearchCriteria pSearchCriteria = new SearchCriteria(
                                                                      "profileId",
                                                                      "=",
                                                                      profileId);
            searchCriteriaList.add(pSearchCriteria);
            final List<Bprofile> curList = DataAccessHelper.executeQuery(bsession,
                                                                         session,
                                                                         new Bprofile(),
                                                                         searchCriteriaList,
                                                                         new ArrayList<SortCriteria>());
            // Exactly one profile must match; zero or several rows give invalidProfile.
            if (curList == null || curList.size() != 1)
            {
                final Object[] vargs = { profileId }; // single error
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList.invalidProfile",
                                           vargs,
                                           bsession);
            }
            // User id 1 skips the read check; any other user without read access gets
            // noReadOnProfile.
            if (curUserId != 1)
            {
                // check if user can read the given profile
                final Bprofile profile = curList.get(0);
                if (!profile.canRead())
                {
                    final Object[] vargs = { profileId }; // single error
                    throw new CatalogException("repository.facade",
                                               "repository.facade.error.getTextSearchConfigList.noReadOnProfile",
                                               vargs,
                                               bsession);
                }
            }
            // get text search config objects which for the given profile.
            searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria(
                                                               "bprofile.profileId",
                                                               "=",
                                                               profileId);
            searchCriteriaList.add(searchCriteria);
            ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
            final SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteriaList.add(sortCriteria);
            // The result may be returned as null if the query yields null, since this method
            // starts from null rather than an empty list.
            textSearchConfigList = DataAccessHelper.executeQuery(bsession,
                                                                 session,
                                                                 new BtextSearchConfig(),
                                                                 searchCriteriaList,
                                                                 sortCriteriaList);
            if (textSearchConfigList != null && textSearchConfigList.size() > 0)
            {
                final Iterator<BtextSearchConfig> textSearchConfigIterator = textSearchConfigList.iterator();
                BtextSearchConfig textSearchConfig = null;
                List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
                sortCriteriaList = new ArrayList<SortCriteria>();
                HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = null;
                while (textSearchConfigIterator.hasNext())
                {
                    textSearchConfig = textSearchConfigIterator.next();
                    // Reset before the attribute query so a config with no attributes ends with an
                    // empty set.
                    textSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
                    searchCriteriaList = new ArrayList<SearchCriteria>();
                    searchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId",
                                                        "=",
                                                        textSearchConfig.getTextSearchConfigId());
                    searchCriteriaList.add(searchCriteria);
                    textSearchConfigAttrList = DataAccessHelper.executeQuery(bsession,
                                                                             session,
                                                                             new BtextSearchConfigAttr(),
                                                                             searchCriteriaList,
                                                                             sortCriteriaList);
                    if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0)
                    {
                        textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
                        textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
                        textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
                    }
                } // eof textSearchConfigList
            } // eof if TextSearchConfig list
        }
        catch (final Exception e)
        {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // Only non-catalog failures are wrapped, so the invalidProfile and noReadOnProfile
            // errors reach the caller intact.
            if (e instanceof CatalogException)
            {
                throw (CatalogException) e;
            }
            else
            {
                final Object[] vargs = { profileId };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }
        finally
        {
            try
            {
                if (chSession != null)
                {
                    chSession.closeIfLocal();
                }
            }
            catch (final Exception e)
            {
                getLogger().log(Level.SEVERE,
                                "EXCEPTION: " + e.getMessage());
                final Object[] vargs = { profileId };
                throw new CatalogException("repository.facade",
                                           "repository.facade.error.getTextSearchConfigList",
                                           vargs,
                                           e,
                                           bsession);
            }
        }

        getLogger().finest("Exit");
        return textSearchConfigList;
    }

	public List<BtextSearchConfig> getTextSearchConfigListForRepoAndProfile(Long masterRepositoryId,
		Long profileId,
		Bsession bsession)
		throws CatalogException
	{
		List<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session =  chSession.getSession();
			
			getLogger().finest(new StringBuilder("Enter - profileId = ").append(profileId).toString());
			
			// totalTime keeps the start time for the final log line, while sTime is reset before
			// each phase to time that phase alone.
			long sTime = System.currentTimeMillis();
			long totalTime = sTime;

			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			SortCriteria sortCriteria = new SortCriteria("name");
			sortCriteriaList.add(sortCriteria);
			ArrayList<SearchCriteria> searchCriteriaList = null;

			// Get and check the profile
			List<Bprofile> curList = null;
			long curUserId = bsession.getBuser().getUserId();
			boolean hasProfilePermission = true;
			boolean hasMasterRepoPermission = true;
			searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria pSearchCriteria =
				new SearchCriteria("profileId", "=", profileId);
			searchCriteriaList.add(pSearchCriteria);
			curList = DataAccessHelper.executeQuery(bsession, session, new Bprofile(), searchCriteriaList,
				sortCriteriaList);
			// Exactly one profile must match. Both zero and several rows are rejected, and this
			// happens before the repository is looked up, so an invalid profile is reported first.
			if (curList == null || curList.size() != 1) {
				Object[] vargs = { profileId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigList.invalidProfile",
					vargs, bsession);
			}

			// The read check is skipped when the user id equals 1, so for that user both
			// permission flags stay true and both filters are always applied.
			if (curUserId != 1) {
				Bprofile profile = curList.get(0);
				if (!profile.canRead()) {
					hasProfilePermission = false;
					getLogger().warning(new StringBuilder("No read on the profile, id = ").append(profileId).toString());
				}
			}
			getLogger().fine(new StringBuilder(" load/check profile: PTime = ").append((System.currentTimeMillis() - sTime)).toString());
			
			// Get and check the MasterRepo given Master Repo Id
			sTime = System.currentTimeMillis();
			searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria mSearchCriteria =
				new SearchCriteria("masterRepositoryId", "=", masterRepositoryId);
			searchCriteriaList.add(mSearchCriteria);
			List<BmasterRepository> curListMR = DataAccessHelper.executeQuery(bsession, session, new BmasterRepository(), searchCriteriaList,
				sortCriteriaList);
			BmasterRepository masterRepository = null;
			// The repository must also match exactly one row, even when its read permission is
			// later left unchecked.
			if (curListMR == null || curListMR.size() != 1) {
				Object[] vargs = { masterRepositoryId };
				getLogger().severe(new StringBuilder("Invalid master repository, id = ").append(masterRepositoryId).toString());
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigList.invalidRepo",
					vargs, bsession);
			}
			if (curUserId != 1) {
				masterRepository = curListMR.get(0);
				
				if (!masterRepository.canRead()) {
					hasMasterRepoPermission = false;
					getLogger().warning(new StringBuilder("No read on the master repository, id = ").append(masterRepositoryId).toString());
				}
			}
			getLogger().fine(new StringBuilder(" load/check MasterRepo for the given master repo id : PTime = ").append((System.currentTimeMillis() - sTime)).toString());

			sTime = System.currentTimeMillis();
			// With no read on either the profile or the repository, no query runs and the method
			// returns the empty list created at the start rather than failing.
			if (hasProfilePermission || hasMasterRepoPermission) {
				// The where clause is never empty here because at least one flag is true. With
				// only profile read the text is "where obj.bprofile.profileId = :obj_profileId
				// order by name"; with both flags the two conditions are joined by OR, so configs
				// from either owner come back.
				StringBuffer sqlStrBuf = new StringBuffer("from BtextSearchConfig as obj where ");
				if (hasProfilePermission) {
					sqlStrBuf.append(" obj.bprofile.profileId = :obj_profileId ");
					if (hasMasterRepoPermission) {
						sqlStrBuf.append(" OR ");
					}
				}
				
				if (hasMasterRepoPermission) {
					sqlStrBuf.append(" obj.bmasterRepository.masterRepositoryId = :obj_masterRepositoryId ");
				}
				sqlStrBuf.append(" order by name");
				Query query = session.createQuery( sqlStrBuf.toString() );

				// Each parameter is bound only when its condition was appended, because binding a
				// name that is absent from the query string fails. Keep these branches matching
				// the ones that build the text.
				if (hasProfilePermission) {
					query.setParameter("obj_profileId", profileId);
				}
				
				if (hasMasterRepoPermission) {
					query.setParameter("obj_masterRepositoryId", masterRepositoryId);
				}

				textSearchConfigList = query.list();
				getLogger().fine(new StringBuilder(" load TextSearchConfig objs PTime = ").append((System.currentTimeMillis() - sTime)).toString());
				sTime = System.currentTimeMillis();
				
				if (textSearchConfigList != null && textSearchConfigList.size() > 0) {
					Iterator<BtextSearchConfig> textSearchConfigIterator = textSearchConfigList.iterator();
					BtextSearchConfig textSearchConfig = null;
					List<BtextSearchConfigAttr> textSearchConfigAttrList = null;
					// The attribute lookups run with no sort, since the "name" sort is dropped
					// here; order would be lost anyway once the rows go into a HashSet.
					sortCriteriaList = new ArrayList<SortCriteria>();
					HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = null;
					SearchCriteria tSearchCriteria = null;
					while (textSearchConfigIterator.hasNext()) {
						textSearchConfig = textSearchConfigIterator.next();
						
						// Every returned config ends up with a non-null set, replacing whatever
						// collection it carried, so a config with no attribute rows gets an empty
						// set.
						textSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
						searchCriteriaList = new ArrayList<SearchCriteria>();
						tSearchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId", "=", textSearchConfig.getTextSearchConfigId());
						searchCriteriaList.add(tSearchCriteria);
						textSearchConfigAttrList = DataAccessHelper.executeQuery( bsession, session, new BtextSearchConfigAttr(), searchCriteriaList,
							sortCriteriaList);
						if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0) {
							textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
							// The HashSet drops attributes that are equal under their own equals
							// and hashCode, so the set can be smaller than the query result.
							textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
							textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
						}
					}
				}
				getLogger().fine(new StringBuilder(" load TextSearchConfigAttr objs: PTime = ").append((System.currentTimeMillis() - sTime)).toString());
				sTime = System.currentTimeMillis();
			}
			getLogger().fine(new StringBuilder("Total  PTime = ").append( (System.currentTimeMillis() - totalTime)).toString());

		} catch (Exception e) {
			getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			// Message-keyed CatalogExceptions pass through unchanged; anything else is wrapped
			// under the generic key with the profile id as the argument.
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs = { profileId };
			throw new CatalogException("repository.facade",
				"repository.facade.error.getTextSearchConfigList",
				vargs, e, bsession);
		} finally {
			// An exception thrown while closing replaces any exception already leaving the try
			// block, so the caller then sees the close failure.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { profileId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigList",
					vargs, e, bsession);
			}
		}
		getLogger().finest("Exit");
		return textSearchConfigList;
	}

	public BtextSearchConfig getTextSearchConfigById(Long textSearchConfigId,
		Bsession bsession) 
		throws CatalogException
	{
		return getTextSearchConfigById(textSearchConfigId, false, bsession);
	}

	public BtextSearchConfig getTextSearchConfigById(Long textSearchConfigId,
		boolean evictObj, Bsession bsession)
		throws CatalogException
	{
		BtextSearchConfig textSearchConfig = null;
		CustomHibernateSession chSession = null;
		// A null id returns null before any session is opened.
		if (textSearchConfigId == null) {
			return null;
		}
		
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session =  chSession.getSession();

			getLogger().finest(new StringBuilder("Enter - textSearchConfigId = ").append(textSearchConfigId).toString());
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria idSearchCriteria =
				new SearchCriteria("textSearchConfigId", "=", textSearchConfigId);
			searchCriteriaList.add(idSearchCriteria);
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			
			// Get the text search configuration
			List<BtextSearchConfig> textSearchConfigList =
				DataAccessHelper.executeQuery(bsession, session, new BtextSearchConfig(), searchCriteriaList,
					sortCriteriaList);

			// Zero matches as well as several reach the else branch and raise the same message
			// key.
			if (textSearchConfigList != null && textSearchConfigList.size() == 1) {
				textSearchConfig = textSearchConfigList.get(0);
				textSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
				
				// Get the attributes of the text search configuration
				searchCriteriaList = new ArrayList<SearchCriteria>();
				idSearchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId", "=", textSearchConfigId);
				searchCriteriaList.add(idSearchCriteria);
				List<BtextSearchConfigAttr> textSearchConfigAttrList =
					DataAccessHelper.executeQuery( bsession, session, new BtextSearchConfigAttr(), searchCriteriaList,
						sortCriteriaList);
				if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0) {
					HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
					textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
					textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
				}
				// Eviction happens after the attributes are attached. It detaches the config from
				// the session, so later changes to the returned object are not tracked there.
				if ( evictObj ) {
					session.evict( textSearchConfig );
				}
			} else {
				Object[] vargs = { textSearchConfigId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigById.foundMoreThanOne",
					vargs, bsession);
			}
		} catch (Exception e) {
			getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs = { textSearchConfigId };
			throw new CatalogException("repository.facade",
				"repository.facade.error.getTextSearchConfigById",
				vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { textSearchConfigId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigById",
					vargs, e, bsession);
			}
		}
		getLogger().finest("Exit");
		return textSearchConfig;

	}

	/**
	 * Unlike the entity lookup, this has no null check on the id. The attribute list goes into the
	 * wrapper exactly as returned, which may be empty or null.
	 */
	public CustomTextSearchConfigObject getCustomTextSearchConfigById(Long textSearchConfigId,
		Bsession bsession)
		throws CatalogException
	{
		CustomTextSearchConfigObject customTextSearchConfigObject = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session =  chSession.getSession();

			getLogger().finest(new StringBuilder("Enter - textSearchConfigId = ").append(textSearchConfigId).toString());
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria idSearchCriteria =
				new SearchCriteria("textSearchConfigId", "=", textSearchConfigId);
			searchCriteriaList.add(idSearchCriteria);
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			
			// Get the text search configuration
			List<BtextSearchConfig> textSearchConfigList =
				DataAccessHelper.executeQuery(bsession, session, new BtextSearchConfig(), searchCriteriaList,
						sortCriteriaList);

			if (textSearchConfigList != null && textSearchConfigList.size() == 1) {
				BtextSearchConfig textSearchConfig = textSearchConfigList.get(0);
				textSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
				
				// Get the attributes of the text search configuration
				searchCriteriaList = new ArrayList<SearchCriteria>();
				idSearchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId", "=", textSearchConfigId);
				searchCriteriaList.add(idSearchCriteria);
				List<BtextSearchConfigAttr> textSearchConfigAttrList = DataAccessHelper.executeQuery(bsession, session, new BtextSearchConfigAttr() , searchCriteriaList,
					sortCriteriaList);
				customTextSearchConfigObject = new CustomTextSearchConfigObject(textSearchConfig, textSearchConfigAttrList);
			} else {
				Object[] vargs = { textSearchConfigId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigById.foundMoreThanOne",
					vargs, bsession);
			}
		} catch (Exception e) {
			getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object[] vargs = { textSearchConfigId };
			throw new CatalogException("repository.facade",
				"repository.facade.error.getTextSearchConfigById",
				vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { textSearchConfigId };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigById",
					vargs, e, bsession);
			}
		}
		getLogger().finest("Exit");
		return customTextSearchConfigObject;

	}

	/**
	 * customerRepositoryId is ignored, and attributes are always loaded.
	 */
	public BtextSearchConfig getTextSearchConfigByName(String textSearchConfigName, Long profileId,
		Long masterRepositoryId, Long customerRepositoryId, Bsession bsession) throws
		CatalogException
	{
		return getTextSearchConfigByName(textSearchConfigName, profileId, masterRepositoryId, true, bsession);
	}

	public BtextSearchConfig getTextSearchConfigByName( final String textSearchConfigName, final Long profileId,
		final Long masterRepositoryId, final boolean includeDetail, Bsession bsession) throws
		CatalogException
	{
		BtextSearchConfig textSearchConfig = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(this.factory);
			Session session =  chSession.getSession();

			getLogger().finest(new StringBuilder("Enter - textSearchConfigName = ").append(textSearchConfigName).toString());
			
			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria idSearchCriteria =
				new SearchCriteria("name", "=", textSearchConfigName);
			searchCriteriaList.add(idSearchCriteria);
			
			// profileId takes precedence. masterRepositoryId filters only when profileId is null,
			// and with both null the match is by name alone.
			if (profileId != null) {
				idSearchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
				searchCriteriaList.add(idSearchCriteria);
			} else if (masterRepositoryId != null) {
				idSearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=",
					masterRepositoryId);
				searchCriteriaList.add(idSearchCriteria);
			}
			
			ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();
			
			// Get the text search configuration
			List<BtextSearchConfig> textSearchConfigList =
				DataAccessHelper.executeQuery(bsession, session, new BtextSearchConfig(), searchCriteriaList,
						sortCriteriaList);

			// No match returns null without an exception; only more than one match is an error.
			if (textSearchConfigList != null && textSearchConfigList.size() == 1) {
				textSearchConfig = textSearchConfigList.get(0);
				// With includeDetail false, the attribute collection is left exactly as the entity
				// was loaded.
				if (includeDetail) {
					Long textSearchConfigId = textSearchConfig.getTextSearchConfigId();
					textSearchConfig.setBtextSearchConfigAttrs( new HashSet<BtextSearchConfigAttr>() );
				
					// Get the attributes of the text search configuration
					searchCriteriaList = new ArrayList<SearchCriteria>();
					idSearchCriteria = new SearchCriteria("btextSearchConfig.textSearchConfigId", "=", textSearchConfigId);
					searchCriteriaList.add(idSearchCriteria);
					List<BtextSearchConfigAttr> textSearchConfigAttrList =
						DataAccessHelper.executeQuery( bsession, session, new BtextSearchConfigAttr() , searchCriteriaList,
							sortCriteriaList);
					if (textSearchConfigAttrList != null && textSearchConfigAttrList.size() > 0) {
						HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
						textSearchConfigAttrsHashSet.addAll(textSearchConfigAttrList);
						textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
					}
				}
			} else if (textSearchConfigList != null && textSearchConfigList.size() > 1) {
				Object[] vargs = { textSearchConfigName };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigByName.foundMoreThanOne",
					vargs, bsession);
			}
		} catch (Exception e) {
			getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object[] vargs = { textSearchConfigName };
			throw new CatalogException("repository.facade",
				"repository.facade.error.getTextSearchConfigByName",
				vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				Object[] vargs = { textSearchConfigName };
				throw new CatalogException("repository.facade",
					"repository.facade.error.getTextSearchConfigByName",
					vargs, e, bsession);
			}
		}
		getLogger().finest("Exit");
		return textSearchConfig;
	}

    /**
     * Create or update a textSearchConfig object.
     *
     * @param textSearchConfig whose attribute values will be used
     * to create or update an textSearchConfig in the database.
     * @param bsession containing information about the caller
     * @return object created or updated with full attributes.
     */
    public BtextSearchConfig storeTextSearchConfig (BtextSearchConfig textSearchConfig,
    		Bsession bsession) throws CatalogException {


        if (textSearchConfig == null) {
            getLogger().severe("The object is null.");
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig.emptyObj", new Object[] {}, bsession);
        }

        // 0. Check name
        String name = textSearchConfig.getName();
        if(name == null || name.equals("")){
            getLogger().severe("No name.");
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig.noName", new Object[] {}, bsession);
        }

        Long textSearchConfigId = textSearchConfig.getTextSearchConfigId();
        // 0-1. Check permission
        if(textSearchConfigId != null && textSearchConfigId > 0L){
            long curUserId = bsession.getBuser().getUserId();
    		boolean isSystemUser = false;
    		try {
    			isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser(), bsession);
    		} catch (Exception eIsSystemUser) {
    			getLogger().warning(eIsSystemUser.getMessage());
    		}
            // User id 1 and system users may update any config; anyone else must be its creator.
            // If isSystemUser throws, the warning is logged and the caller is treated as a
            // non-system user.
            if(curUserId != 1 && !isSystemUser){
                BtextSearchConfig storedTextSearchConfig = getTextSearchConfigById(textSearchConfigId, bsession);
                if(curUserId != storedTextSearchConfig.getCreatedBy()){
                    getLogger().severe("No save permission for the textSearchConfig object, its id is " + textSearchConfigId);
                    throw new CatalogException("repository.facade",
                        "repository.facade.error.storeTextSearchConfig.noSavePermission", new Object[] {}, bsession);
                }
            }
        }
 
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        try {
            getLogger().finest("Enter - ");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            // The duplicate check, the save, the attribute delete and the attribute inserts all
            // run in this one transaction and are committed together.
            trx = session.beginTransaction();

            // 1. Check if it is dupliated.
            if (checkDuplicateTextSearchName(textSearchConfig, session)) {
                throw new CatalogException("repository.facade",
                    "repository.facade.error.storeTextSearchConfig.duplicateName", new Object[]{name}, bsession);
            }

            // 2. Get the attributes, which are saved individually
            Set<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = textSearchConfig.getBtextSearchConfigAttrs();
            // 3. Detach the attributes from the config
            textSearchConfig.setBtextSearchConfigAttrs(null);

            // Some fields needed to be initialized
            Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());

            textSearchConfig.setLastUpdateBy(bsession.getBuser().getUserId());
            textSearchConfig.setLastUpdateDatetime(curTimestamp);
            // A null or negative id means create. The id is cleared so Hibernate assigns one, and
            // the creator fields are set only here. An id of 0 takes neither this branch nor the
            // update-only steps, so its createdBy is left as given and no old attributes are
            // deleted.
            if (textSearchConfigId == null
                || textSearchConfigId < 0L) {
                // this is create, so set the ID to null
                textSearchConfig.setTextSearchConfigId(null);
                textSearchConfig.setCreatedBy(bsession.getBuser().getUserId());
                textSearchConfig.setCreationDatetime(curTimestamp);
            }

            // 4. Save search configuration criteria condition only(w/o attributes)
            session.saveOrUpdate(textSearchConfig);

            // 5. Delete old tsca for updating
            if (textSearchConfigId != null
                    && textSearchConfigId > 0L) {
                DataAccessHelper.sessionDelete(session,
    	            "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId",
        	        "id", textSearchConfig.getTextSearchConfigId());
            }

            // 6. Flush previous operations before saving the new tsca.
            session.flush();

            // 7. Save new tsca for updating
            // --- Set texSearch relationship and save them ---->
            if(textSearchConfigAttrsHashSet != null && textSearchConfigAttrsHashSet.size() > 0){
                Iterator<BtextSearchConfigAttr> textSearchConfigAttrsIterator = textSearchConfigAttrsHashSet.iterator();
                BtextSearchConfigAttr textSearchConfigAttr = null;
                // Initialize currentfkTextSearchConfig, set to create, therefore not to get persistent object from db
                BtextSearchConfig curFKTextSearchConfig = new BtextSearchConfig();
                curFKTextSearchConfig.setTextSearchConfigId(textSearchConfig.getTextSearchConfigId());
                while(textSearchConfigAttrsIterator.hasNext()){
                    textSearchConfigAttr = textSearchConfigAttrsIterator.next();

                    // 5-1. Set text search attribute id to null for saving.
                    textSearchConfigAttr.setTextSearchConfigAttrId(null);

                    // 5-2. Link the attribute to its text search config.
                    textSearchConfigAttr.setBtextSearchConfig(curFKTextSearchConfig);
                    // A null synonym indicator or search type code defaults to 0.
                    if(textSearchConfigAttr.getSynonymInd() == null) textSearchConfigAttr.setSynonymInd(new Long(0));
                    if(textSearchConfigAttr.getSearchTypeCode() == null) textSearchConfigAttr.setSearchTypeCode(new Long(0));
                    
                    // 5-3. save child tsca object one by one
                   session.saveOrUpdate(textSearchConfigAttr);
                }
                // The set is restored only when it was non-empty. Otherwise the returned config
                // keeps a null attribute set.
                textSearchConfig.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
            }
            // <---- Set texSearch relationship and save them ---

            DataAccessHelper.commitHibernateTrx(trx);
        } catch(Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
                        getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch(Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // check if the exception is CatalogException already
            if (e instanceof CatalogException) throw (CatalogException)e;
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig", new Object[] {e.getMessage()}, e, bsession);
        } finally {
            try {
                if(chSession != null)
                    chSession.closeIfLocal();
            } catch(Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                // An exception thrown here replaces any exception already leaving the try or catch
                // block.
                throw new CatalogException("repository.facade",
                    "repository.facade.error.storeTextSearchConfig", new Object[] {e.getMessage()}, e, bsession);
            }
        }
        getLogger().finest("Exit");
        return textSearchConfig;
    }

    /**
     * Create or updates a CustomTextSearchConfigObject object.
     *
     * @param customTextSearchConfigObj whose attribute values will be used
     * to create or update the CustomTextSearchConfigObject in the database.
     * @param bsession user info
     * @return object created or updated with full attributes.
     */
    public CustomTextSearchConfigObject storeCustomTextSearchConfig
                (CustomTextSearchConfigObject customTextSearchConfigObj, 
            		 Bsession bsession)
        throws CatalogException {

        if (customTextSearchConfigObj == null 
        		|| customTextSearchConfigObj.getTextSearchConfig() == null) {
            getLogger().severe("empty object");
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig.emptyObj", new Object[] {}, bsession);
        }

        BtextSearchConfig textSearchConfig = customTextSearchConfigObj.getTextSearchConfig();
        // 0. Check name
        String name = textSearchConfig.getName();
        if(name == null || name.equals("")){
            getLogger().severe("No name.");
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig.noName", new Object[] {}, bsession);
        }

        Long textSearchConfigId = textSearchConfig.getTextSearchConfigId();
        // 0-1. Check permission
        if(textSearchConfigId != null && textSearchConfigId > 0L){
            long curUserId = bsession.getBuser().getUserId();
            // Unlike storeTextSearchConfig, only user id 1 skips the creator check here. System
            // users get no exemption.
            if(curUserId != 1){
                BtextSearchConfig storedTextSearchConfig = getTextSearchConfigById(textSearchConfigId, bsession);
                if(curUserId != storedTextSearchConfig.getCreatedBy()){
                    getLogger().severe("No save permission for the textSearchConfig object, its id is " + textSearchConfigId);
                    throw new CatalogException("repository.facade",
                        "repository.facade.error.storeTextSearchConfig.noSavePermission", new Object[] {}, bsession);
                }
            }
        }
 
        Transaction trx = null;
        CustomHibernateSession chSession = null;

        try {
            getLogger().finest("Enter - ");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            // 1. Check if it is dupliated.
            if (checkDuplicateTextSearchName(textSearchConfig, session)) {
                throw new CatalogException("repository.facade",
                    "repository.facade.error.storeTextSearchConfig.duplicateName", new Object[]{name}, bsession);
            }
            
            // 2. Try to check whether the textsearch by advanced SQL str could be saved or not 
            if (EnvironmentManager.getInstance()
	        		.getConfig("advancedItemSearchCondition.enabled", "false").equals("true")
	        		&& textSearchConfig.getAdvancedInd() != null
	        		&& textSearchConfig.getAdvancedInd() == 1L) {
            	if (textSearchConfig.getAdvancedSql() == null
            			|| textSearchConfig.getAdvancedSql().equals("")) {
            		throw new CatalogException("repository.facade",
            	            "repository.facade.error.storeTextSearchConfig.noAdvancedSqlStr", new Object[] {name}, bsession);
            	}
            } else {
            	// In every other case advancedInd is forced to 0, so a request for advanced mode
            	// with the setting off is stored as a normal search. A normal search must have at
            	// least one ordered attribute.
            	textSearchConfig.setAdvancedInd(new Long(0));
            	
            	if ((customTextSearchConfigObj.getOrderedTextSearchConfigAttrs() == null)
                		||(customTextSearchConfigObj.getOrderedTextSearchConfigAttrs().size() == 0)) {
                		throw new CatalogException("repository.facade",
                	            "repository.facade.error.storeTextSearchConfig.noAttrs", new Object[] {name}, bsession);
                	}
            }
            
            // 3. Detach the attributes from the config
            textSearchConfig.setBtextSearchConfigAttrs(null);

            // Some fields needed to be initialized
            Timestamp curTimestamp = new Timestamp(System.currentTimeMillis());

            textSearchConfig.setLastUpdateBy(bsession.getBuser().getUserId());
            textSearchConfig.setLastUpdateDatetime(curTimestamp);
            if (textSearchConfigId == null
                || textSearchConfigId < 0L) {
                // this is create, so set the ID to null
                textSearchConfig.setTextSearchConfigId(null);
                textSearchConfig.setCreatedBy(bsession.getBuser().getUserId());
                textSearchConfig.setCreationDatetime(curTimestamp);
            }

            // 4. Save search configuration criteria condition only(w/o attributes)
            session.saveOrUpdate(textSearchConfig);
            
            // 5. Delete old tsca for updating
            if (textSearchConfigId != null
                    && textSearchConfigId > 0L) {
                DataAccessHelper.sessionDelete(session,
    	            "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId",
        	        "id", textSearchConfig.getTextSearchConfigId());
            }

            // 6. Flush previous operations before saving the new tsca.
            session.flush();

            // 7. Save new tsca for updating
            // --- Set texSearch relationship and save them ---->
            
            
            Collection<BtextSearchConfigAttr> textSearchConfigAttrs = customTextSearchConfigObj.getOrderedTextSearchConfigAttrs();
            if(textSearchConfigAttrs != null && textSearchConfigAttrs.size() > 0){
                Iterator<BtextSearchConfigAttr> textSearchConfigAttrsIterator = textSearchConfigAttrs.iterator();
                BtextSearchConfigAttr textSearchConfigAttr = null;
                // Initialize currentfkTextSearchConfig, set to create, therefore not to get persistent object from db
                BtextSearchConfig curFKTextSearchConfig = new BtextSearchConfig();
                curFKTextSearchConfig.setTextSearchConfigId(textSearchConfig.getTextSearchConfigId());
                while(textSearchConfigAttrsIterator.hasNext()){
                    textSearchConfigAttr = textSearchConfigAttrsIterator.next();

                    // 5-1. Set text search attribute id to null for saving.
                    textSearchConfigAttr.setTextSearchConfigAttrId(null);

                    // 5-2. Link the attribute to its text search config.
                    textSearchConfigAttr.setBtextSearchConfig(curFKTextSearchConfig);
                    if(textSearchConfigAttr.getSynonymInd() == null) textSearchConfigAttr.setSynonymInd(new Long(0));
                    if(textSearchConfigAttr.getSearchTypeCode() == null) textSearchConfigAttr.setSearchTypeCode(new Long(0));
                    
                    // 5-3. save child tsca object one by one
                   session.saveOrUpdate(textSearchConfigAttr);
                }
            }

            // <---- Set texSearch relationship and save them ---

            DataAccessHelper.commitHibernateTrx(trx);
        } catch(Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
                        getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch(Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // check if the exception is CatalogException already
            if (e instanceof CatalogException) throw (CatalogException)e;
            throw new CatalogException("repository.facade",
                "repository.facade.error.storeTextSearchConfig", new Object[] {e.getMessage()}, e, bsession);
        } finally {
            try {
                if(chSession != null)
                    chSession.closeIfLocal();
            } catch(Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("repository.facade",
                    "repository.facade.error.storeTextSearchConfig", new Object[] {e.getMessage()}, e, bsession);
            }
        }
        getLogger().finest("Exit");
        // Returns the wrapper. Its config's attribute set was cleared in step 3 and stays null.
        return customTextSearchConfigObj;
    }

    /**
     * Deletes single textSearchConfig using a given id.
     * @param textSearchConfigId
     * @param bsession containing information about the caller
     * @throws CatalogException
     * @return succeed or not
     */
    public boolean deleteTextSearchConfig (Long textSearchConfigId, Bsession bsession) 
        throws CatalogException {

        // null or invalid ID check
        if (textSearchConfigId == null) {
            throw new CatalogException ("repository.facade", "repository.facade.error.deleteTextSearchConfig.emptyId", new Object[] {}, bsession);
        }
        else if (textSearchConfigId < 0) {
            throw new CatalogException ("repository.facade", "repository.facade.error.deleteTextSearchConfig.invalidId", new Object[] {textSearchConfigId.toString()}, bsession);
        }

        // Proceed further only if the caller is a superuser or the creator of the object.
        long curUserId = bsession.getBuser().getUserId();
        // The rule matches the update path: only user id 1 or the creator may delete. The lookup
        // runs before the transaction opens.
        if(curUserId != 1){
            BtextSearchConfig textSearchConfig = getTextSearchConfigById(textSearchConfigId, bsession);
            if(curUserId != textSearchConfig.getCreatedBy()){
                getLogger().severe("No delete permission for the textSearchConfig object, its id is " + textSearchConfigId);
                throw new CatalogException("repository.facade",
                    "repository.facade.error.deleteTextSearchConfig.noPermission", 
                    new Object[] {textSearchConfigId}, bsession);
            }
        }

        Transaction trx = null;
        CustomHibernateSession chSession = null;

        try {
            getLogger().finest("Enter - ");
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            // Attributes are deleted before the config so no attribute row is left pointing at a
            // removed config.
            DataAccessHelper.sessionDelete(session, "from BtextSearchConfigAttr tsca where tsca.btextSearchConfig.textSearchConfigId", 
             "id", textSearchConfigId);
            DataAccessHelper.sessionDelete(session, "from BtextSearchConfig tsc where tsc.textSearchConfigId", 
             "id", textSearchConfigId);
            
            DataAccessHelper.commitHibernateTrx(trx);
        } catch(Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
                        getLogger().severe(e);
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch(Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // check if the exception is CatalogException already
            if (e instanceof CatalogException) throw (CatalogException)e;
            throw new CatalogException("repository.facade",
                "repository.facade.error.deleteTextSearchConfig", new Object[] {textSearchConfigId, e.getMessage()}, e, bsession);
        } finally {
            try {
                if(chSession != null)
                    chSession.closeIfLocal();
            } catch(Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                throw new CatalogException("repository.facade",
                    "repository.facade.error.deleteTextSearchConfig", new Object[] {textSearchConfigId, e.getMessage()}, e, bsession);
            }
        }
        getLogger().finest("Exit");
        return true;
    }

	/**
	 * Returns true when another config in the same profile or master-repository scope already has
	 * this name. It runs inside the caller's session and transaction, so it sees that
	 * transaction's state.
	 */
	private static boolean checkDuplicateTextSearchName(BtextSearchConfig textSearchConfig, Session session) throws Exception {
		Long masterId = null;
		Long profileId = null;
		Long curId = textSearchConfig.getTextSearchConfigId();

		StringBuffer sqlBuf = new StringBuffer(" select obj.");
		sqlBuf.append(textSearchConfig.getPrimaryKeyName());
		sqlBuf.append(" from ");
		sqlBuf.append(textSearchConfig.getEntityName());
		sqlBuf.append(" as obj where obj.name = :obj_name and ( ");

		// A profile-level config clashes with a same-named config on that profile or on any master
		// repository under that profile.
		if (textSearchConfig.getBprofile() != null) {
			profileId = textSearchConfig.getBprofile()
					.getProfileId();
			sqlBuf.append(" obj.bprofile");
			sqlBuf.append(".profileId = :obj_profileId ");
			// Also based on the profile level search, need to search master
			// level
			sqlBuf.append(" or obj.bmasterRepository");
			sqlBuf.append(".masterRepositoryId");
			sqlBuf.append(" in ( select mast.masterRepositoryId");
			sqlBuf.append(" from BmasterRepository mast where mast.");
			sqlBuf.append("bprofile.");
			sqlBuf.append("profileId = :mast_profileId ))) ");
		} else if (textSearchConfig.getBmasterRepository() != null) {
			profileId = textSearchConfig.getBmasterRepository().getBprofile().getProfileId();
			masterId = textSearchConfig.getBmasterRepository()
					.getMasterRepositoryId();
			sqlBuf.append(" obj.bmasterRepository");
			sqlBuf.append(".masterRepositoryId = :obj_masterId");
			sqlBuf.append(" or obj.bprofile");
			sqlBuf.append(".profileId = :obj_profileId )");
		}

		Query query = session.createQuery(sqlBuf.toString());

		query.setParameter("obj_name", textSearchConfig.getName());
		// Parameters are bound under the same branch that built the query text, so each named
		// parameter in the string gets a value. obj_profileId and mast_profileId both take the
		// same profile id.
		if (textSearchConfig.getBprofile() != null) {
			query.setParameter("obj_profileId", profileId);
			query.setParameter("mast_profileId", profileId);
		} else if (textSearchConfig.getBmasterRepository() != null) {
			query.setParameter("obj_masterId", masterId);
			query.setParameter("obj_profileId", profileId);
		}
		List<Long> duplicateList = query.list();

		int duplicateListSize = 0;
		if (duplicateList != null) {
			duplicateListSize = duplicateList.size();
		}
		if (duplicateListSize > 0) {
            // A config without a positive id is being created, so any row that already uses the
            // name is a duplicate.
            if(curId == null || curId < 0)
                return true;
            else {
                // An existing config is only a duplicate of another config, not of itself
                Long id = null;
                if (duplicateList != null) {
                    Iterator<Long> duplicateIterator = duplicateList.iterator();
                    while (duplicateIterator.hasNext()) {
                        id = duplicateIterator.next();
                        // duplicateList holds Long values and curId.longValue() is a primitive, so
                        // id is unboxed and compared by value, not by reference. Any match other
                        // than the config's own id counts as a duplicate. With curId 42, [42] is
                        // not a duplicate but [42, 57] is.
                        if (id != curId.longValue())
                            return true;
                    }
                }
            }
		}
		return false;
	}

	/**
	 * Builds a map from master repository id to its display name in the session's language.
	 * @param masterRepositoryIdList
	 * @param bsession
	 * @return
	 * @throws CatalogException
	 */
	public HashMap<Long, String> getRepositoryMasterIdToNameMap(ArrayList<Long> masterRepositoryIdList, Bsession bsession) throws CatalogException
	{
		HashMap<Long, String> repositoryMasterIdToNameMap = new HashMap<Long, String>();
		
		// A null or empty id list returns an empty map without opening a session. This also keeps
		// the query from ending up with an empty "IN ()" list.
		if (masterRepositoryIdList != null && masterRepositoryIdList.size() > 0)
		{
			StringBuffer masterRepositoryIdBuf = new StringBuffer();
			
			// Ids are joined with commas, a comma only once the buffer holds text. For example,
			// [3, 17] becomes "3,17". A null element throws NullPointerException here, before the
			// try block, so it is not wrapped in CatalogException.
			for (Long masterRepositoryId : masterRepositoryIdList)
			{
				if (masterRepositoryIdBuf == null)
				{
					masterRepositoryIdBuf = new StringBuffer();
				}
				else if (masterRepositoryIdBuf.length() > 0)
				{
					masterRepositoryIdBuf.append(",");
				}
				masterRepositoryIdBuf.append(masterRepositoryId.toString());
			}
			
			CustomHibernateSession chSession = null;
			
			try
			{
				final String METHOD_NAME = "Enter - ";
				getLogger().finest(METHOD_NAME);
				
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				
				StringBuffer sqlStrBuf = new StringBuffer("from BmasterRepository as obj where ");
				sqlStrBuf.append(" obj.masterRepositoryId IN (");
				// The ids are Long values, so only their numeric text goes into the query.
				sqlStrBuf.append(masterRepositoryIdBuf.toString());
				sqlStrBuf.append(") ");
				sqlStrBuf.append(" order by name");
				
	            Query query = session.createQuery(sqlStrBuf.toString());
	               
	            List<BmasterRepository> masterRepositoryList = query.list();
	            if (masterRepositoryList != null && masterRepositoryList.size() > 0)
	            {
	            	Iterator<BmasterRepository> masterRepositoryIterator = masterRepositoryList.iterator();
	            	BmasterRepository masterRepository = null;
	            	// The session language is read once and used for every name, so bsession must
	            	// be non-null whenever rows come back.
	            	String curLangExt = bsession.getLanguage();
	            	while (masterRepositoryIterator.hasNext())
	            	{
	            		masterRepository = masterRepositoryIterator.next();
	            		String name = masterRepository.getName(curLangExt);
	            		// Without a tab name, the plain name is used. With a tab name, a grouped
	            		// repository shows "Group - Tab", and " (Name)" is added when tab and name
	            		// differ ignoring case. For example, group "Parts", tab "Bolts" and name
	            		// "Fasteners" give "Parts - Bolts (Fasteners)".
	            		if (masterRepository.getTabName(curLangExt) == null)
	            		{
	            			name = masterRepository.getName(curLangExt);
	            		}
	            		else
	            		{
	            			name = masterRepository.getTabName(curLangExt);
	            			if (masterRepository.getBrepositoryGroup() != null)
	            			{
	            				name = masterRepository.getBrepositoryGroup().getName(curLangExt) + " - " + masterRepository.getTabName(curLangExt);
	            			}

	            			if (!masterRepository.getTabName(curLangExt).equalsIgnoreCase(masterRepository.getName(curLangExt)))
	            			{
	            				name = name + " (" + masterRepository.getName(curLangExt) +")";
	            			}
	            		}
	            		// Ids with no matching row get no entry. The map is a HashMap, so the
	            		// "order by name" of the query is not kept.
	            		repositoryMasterIdToNameMap.put(masterRepository.getMasterRepositoryId(), name);
	            	}//end while iterator.hasnext
	            }//end if list size >0
			}
			catch(Exception e)
			{
				getLogger().severe("EXCEPTION: " + e.getMessage());
				getLogger().severe(e);
				// CatalogException passes through unchanged. Any other exception is wrapped with
				// its message as the only argument.
				if (e instanceof CatalogException)
				{
					throw (CatalogException)e;
				}
				else
				{
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryMasterIdToGroupMap", vargs, e, bsession);
				}
			}
			finally
			{
				try
				{
					if (chSession != null)
					{
						// This runs on every path. A failure while closing is thrown as
						// CatalogException, which replaces any exception already leaving the try
						// block.
						chSession.closeIfLocal();
					}
				}
				catch(Exception e)
				{
					getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryMasterIdToGroupMap", vargs, e, bsession);
				}
			}
		}
		
		return repositoryMasterIdToNameMap;
	}

	/**
	 * Maps each master repository id to its group. Repositories without a group, and ids with no
	 * matching row, get no entry. A null or empty list returns an empty map.
	 */
	public HashMap<Long, BrepositoryGroup> getRepositoryMasterIdToGroupMap(ArrayList<Long> masterRepositoryIdList, Bsession bsession) throws CatalogException
	{
		HashMap<Long, BrepositoryGroup> repositoryMasterIdToGroupMap = new HashMap<Long, BrepositoryGroup>();
		
		if (masterRepositoryIdList != null && masterRepositoryIdList.size() > 0)
		{
			StringBuffer masterRepositoryIdBuf = new StringBuffer();
			
			for (Long masterRepositoryId : masterRepositoryIdList)
			{
				if (masterRepositoryIdBuf == null)
				{
					masterRepositoryIdBuf = new StringBuffer();
				}
				else if (masterRepositoryIdBuf.length() > 0)
				{
					masterRepositoryIdBuf.append(",");
				}
				masterRepositoryIdBuf.append(masterRepositoryId.toString());
			}
			
			CustomHibernateSession chSession = null;
			
			try
			{
				final String METHOD_NAME = "Enter - ";
				getLogger().finest(METHOD_NAME);
				
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				
				StringBuffer sqlStrBuf = new StringBuffer("from BmasterRepository as obj where ");
				sqlStrBuf.append(" obj.masterRepositoryId IN (");
				sqlStrBuf.append(masterRepositoryIdBuf.toString());
				sqlStrBuf.append(") ");
				sqlStrBuf.append(" order by name");
				
	            Query query = session.createQuery(sqlStrBuf.toString());
	               
	            List<?> masterRepositoryList = query.list();
	            if (masterRepositoryList != null && masterRepositoryList.size() > 0)
	            {
	            	Iterator<?> masterRepositoryIterator = masterRepositoryList.iterator();
	            	BmasterRepository masterRepository = null;
	            	while (masterRepositoryIterator.hasNext())
	            	{
	            		masterRepository = (BmasterRepository)masterRepositoryIterator.next();
	            		
	            		if (masterRepository.getBrepositoryGroup() != null)
	            		{
	            			repositoryMasterIdToGroupMap.put(masterRepository.getMasterRepositoryId(), masterRepository.getBrepositoryGroup());
	            		}
	            	}//end while iterator.hasnext
	            }//end if list size >0
			}
			catch(Exception e)
			{
				getLogger().severe("EXCEPTION: " + e.getMessage());
				getLogger().severe(e);
				if (e instanceof CatalogException)
				{
					throw (CatalogException)e;
				}
				else
				{
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryMasterIdToGroupMap", vargs, e, bsession);
				}
			}
			finally
			{
				try
				{
					if (chSession != null)
					{
						chSession.closeIfLocal();
					}
				}
				catch(Exception e)
				{
					getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryMasterIdToGroupMap", vargs, e, bsession);
				}
			}
		}
		
		return repositoryMasterIdToGroupMap;
	}

	/**
	 * Maps each group id to its master repositories, in the name order the query returns. Group
	 * ids with no repositories get no entry.
	 */
	public HashMap<Long, ArrayList<BmasterRepository>> getRepositoryGroupIdToMastersMap(ArrayList<Long> repositoryGroupIdList, Bsession bsession) throws CatalogException
	{
		HashMap<Long, ArrayList<BmasterRepository>> repositoryGroupIdToMastersMap = new HashMap<Long, ArrayList<BmasterRepository>>();
				
		if (repositoryGroupIdList != null && repositoryGroupIdList.size() > 0)
		{
			StringBuffer groupIdBuf = new StringBuffer();
			
			for (Long groupId : repositoryGroupIdList)
			{
				if (groupIdBuf == null)
				{
					groupIdBuf = new StringBuffer();
				}
				else if (groupIdBuf.length() > 0)
				{
					groupIdBuf.append(",");
				}
				groupIdBuf.append(groupId.toString());
			}
			
			CustomHibernateSession chSession = null;
			
			try
			{
				final String METHOD_NAME = "Enter - ";
				getLogger().finest(METHOD_NAME);
				
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				
				StringBuffer sqlStrBuf = new StringBuffer("from BmasterRepository as obj where ");
				// The filter is on the group id reached through the brepositoryGroup association,
				// not on the master repository id.
				sqlStrBuf.append(" obj.brepositoryGroup.repositoryGroupId IN (");
				sqlStrBuf.append(groupIdBuf.toString());
				sqlStrBuf.append(") ");
				sqlStrBuf.append(" order by name");
				
	            Query query = session.createQuery(sqlStrBuf.toString());
	               
	            List<?> masterRepositoryList = query.list();
	            ArrayList<BmasterRepository> curMasterRepoList = null;
	            if (masterRepositoryList != null && masterRepositoryList.size() > 0)
	            {
	            	Iterator<?> masterRepositoryIterator = masterRepositoryList.iterator();
	            	BmasterRepository masterRepository = null;
	            	
					Long groupId = null;
	            	while (masterRepositoryIterator.hasNext())
	            	{
	            		masterRepository = (BmasterRepository)masterRepositoryIterator.next();
	            		groupId = null;
	            		if (masterRepository.getBrepositoryGroup() != null) { groupId = masterRepository.getBrepositoryGroup().getRepositoryGroupId(); }
	            		
	            		if (groupId != null)
	            		{
		            		// The list for a group is created and stored on its first member, then
		            		// appended to.
		            		curMasterRepoList = repositoryGroupIdToMastersMap.get(groupId);
		            		if (curMasterRepoList == null)
		            		{
		            			curMasterRepoList = new ArrayList<BmasterRepository>();
		            			repositoryGroupIdToMastersMap.put(groupId, curMasterRepoList);
		            		}
		            		curMasterRepoList.add(masterRepository);
	            		}
	            	}//end while iterator.hasnext
	            }//end if list size >0
			}
			catch(Exception e)
			{
				getLogger().severe("EXCEPTION: " + e.getMessage());
				getLogger().severe(e);
				if (e instanceof CatalogException)
				{
					throw (CatalogException)e;
				}
				else
				{
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupIdToMastersMap", vargs, e, bsession);
				}
			}
			finally
			{
				try
				{
					if (chSession != null)
					{
						chSession.closeIfLocal();
					}
				}
				catch(Exception e)
				{
					getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					Object[] vargs = new Object[1];
					vargs[0] = e.getMessage();
					throw new CatalogException("repository.facade", "repository.facade.error.getRepositoryGroupIdToMastersMap", vargs, e, bsession);
				}
			}
		}
		
		return repositoryGroupIdToMastersMap;
	}

	/**
	 * "ID" in any case becomes "ID_ATTR". Spaces become underscores and slashes are dropped, so
	 * "Part No/Rev" gives "Part_NoRev". A null name throws NullPointerException.
	 */
	private static String makeFriendlyName(String name)
	{
		if (name.equalsIgnoreCase("ID"))
		{
			name = "ID_ATTR";
		}
		String retName = name.replaceAll(" ", "_");
		retName = retName.replaceAll("/", "");
		return retName;
	}

	public String constructColumnSql(BformatAttr col, int maxCharSize, Bsession bsession) throws Exception
	{
		// Columns are named by attribute id here, for example "F_42".
		return constructColumnSql(col, maxCharSize, false, bsession);
	}

	/**
	 * This method is used to construct the String for an individual column.  If this is an SQL Server database, then
	 * repeatable attributes (columns) are created as VARCHAR(MAX).
	 *  
	 * @param col A format attribute
	 * @param maxCharSize Max size for a CHAR field
	 * @param useFriendlyName Whether to name the column after the format attribute name instead of the attribute Id
	 * @param bsession The user's session
	 * @return The string containing the column definition
	 * @throws Exception
	 */
	public String constructColumnSql(BformatAttr col, int maxCharSize, boolean useFriendlyName, Bsession bsession) throws Exception
	{
		String sql = "";
		String dataType = col.getDataType();
		String name = "F_" + col.getFormatAttrId(); 
		if (useFriendlyName) { name = RepositoryFacade.makeFriendlyName(col.getName()); }
		
		// An attribute with no data type is reloaded through ProfileFacade. From here on, the
		// size, scale and repeatable flag come from the reloaded object, but the name was built
		// from the one passed in.
		if (dataType == null)
		{
			ProfileFacade profileFacade = ProfileFacade.getInstance();
			col = profileFacade.getFormatAttr(col.getFormatAttrId(), bsession);
			dataType = col.getDataType();		
		}
		
		//Repeatable attributes are always stored as varchar
		if (col.getRepeatableInd() != null && col.getRepeatableInd().intValue() == 1)
		{
			// A repeatable attribute becomes VARCHAR whatever its declared type, and returns
			// early. On SQL Server it is MAX, otherwise maxCharSize, so 4000 gives a length of
			// (4000).
			dataType = DataAccessHelper.convertColumnDataType("VARCHAR");
			sql += name + " " + dataType;
			if (DataAccessHelper.isSQLServer)
			{
				sql += "(MAX)";
			}
			else
			{
				sql += "(" + maxCharSize + ")";
			}
			
			getLogger().log(Level.FINE, col.getName() + " - DataType: " + col.getDataType() + " - DataType: " + dataType);			
			return sql;
		}
		
		//Time and date types are mapped to the database's timestamp and datetime types
		if (dataType.toUpperCase().indexOf("TIME") >= 0)
		{
			dataType = DataAccessHelper.getTimestampType();
		}
		else if (dataType.toUpperCase().indexOf("DATE") >= 0)
		{
			dataType = DataAccessHelper.getDatetimeType();
		}
		else
		{
			//Other types are mapped to the database's column type
			dataType = DataAccessHelper.convertColumnDataType(dataType);
		}
		
		//if the datatype is null or empty the dataset doesn't need this column 
		if (dataType != null && !dataType.equals(""))
		{
			sql += name + " ";
			sql += dataType;
	
			// This substring match covers every type containing CHAR, such as VARCHAR or NCHAR.
			if (dataType.toUpperCase().indexOf("CHAR") >= 0)
			{
				Long colLength = col.getAttributeSize();
				// getAttributeSize() must be non-null here, since it is unboxed in the
				// comparisons.
				if (DataAccessHelper.isSQLServer)
				{
					// With maxCharSize 255, a size of 100 gives (100), while a size of 0 or 255
					// and above gives (MAX).
					if (colLength < maxCharSize && colLength != 0)
					{
						sql += "(" + colLength + ")";
					}
					else
					{
						sql += "(MAX)";
					}
				}
				else
				{
					// Other databases clamp the size to maxCharSize, so 500 with a maximum of 255
					// gives (255). A size of 0 is written as (0).
					if (colLength > maxCharSize) { colLength = new Long(maxCharSize); }
					
					sql += "(" + colLength + ")";
				}
			}
			// add precision and scale for decimal and numeric columns 
			//so that there are no overflow errors when numbers are inserted into these columns
			else if (dataType.equalsIgnoreCase("decimal") 
					|| dataType.equalsIgnoreCase("numeric") 
					|| dataType.equalsIgnoreCase("currency") 
					|| dataType.equalsIgnoreCase("float"))
			{
				Long colScale = col.getAttributeScale();
				Long colPrecision = col.getAttributePrecision();
				// Null or zero counts as unset. Precision defaults to 38, and scale to 2 for
				// currency or 4 otherwise, for example "(38,4)". Because of this, an explicit
				// scale of 0 cannot be produced.
				if (colPrecision == null || colPrecision.intValue() == 0)
				{
					colPrecision = new Long(38);
				}
				
				if (colScale == null || colScale.intValue() == 0)
				{
					if (dataType.equalsIgnoreCase("currency"))
					{
						colScale = new Long(2);
					}
					else
					{
						colScale = new Long(4);
					}
				}
				
				sql += "(" + colPrecision.intValue() + "," + colScale.intValue() + ")";
			}
			
			getLogger().log(Level.FINE, col.getName() + " - DataType: " + col.getDataType() + " - DataType: " + dataType);
		}
		else
		{
			getLogger().log(Level.FINE,"// Skipping " + col.getName() + " - DataType: " + col.getDataType() + " - DataType: " + dataType);			
		}

		return sql;
	}

	/**
	 * Creates the snapshot table indexes for the columns flagged as relational index columns,
	 * then the composite indexes of the repository.
	 *  
	 * @param repositoryId The repository ID
	 * @param cols An Array list of mapping objects or format attributes
	 * @param conn The connection to the data source
	 */
	@SuppressWarnings("resource")
	private void constructSnapshotIndexes(Long repositoryId, ArrayList<?> cols, Connection conn) throws Exception
	{
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);

		ProfileFacade profileFacade = ProfileFacade.getInstance();
		
        String sql = "";
        // cols may mix BrepositoryFmtAttrMapping and BformatAttr entries. Null entries are
        // skipped.
        Iterator<?> colIter = cols.iterator();
        while (colIter.hasNext())
        {
        	Object obj = colIter.next();
        	if (obj != null)
        	{
		        BformatAttr col = null;
        		if (obj instanceof BrepositoryFmtAttrMapping)
        		{
        			col = ((BrepositoryFmtAttrMapping)obj).getBformatAttr();
        		}
        		else
        		{
        			col = (BformatAttr) obj;
        		}
        		
        		boolean isIndex = false;
        		boolean isCaseInsensitiveIndex = false;
        		isIndex = profileFacade.isFormatAttrRepoRelationalIndexColumn(repositoryId, col.getFormatAttrId());
        		if (DataAccessHelper.isPostgreSQL)
        		{
        			// The case-insensitive flag is only consulted on PostgreSQL, so elsewhere only
        			// the plain index flag counts.
        			isCaseInsensitiveIndex = profileFacade.isFormatAttrRepoPostgresCIRelationalIndexColumn(repositoryId, col.getFormatAttrId());
        		}
        		
        		if (isIndex || isCaseInsensitiveIndex)
        		{
		            // Repository 7 and attribute 42 give index SNAP_7_F_42 on table B_SNAPSHOT_7,
		            // column F_42. Both database branches skip an index that already exists, so
		            // this can run again.
		            String name = "SNAP_" + repositoryId + "_" + "F_" + col.getFormatAttrId().intValue();
		            String tableName = "B_SNAPSHOT_" + repositoryId;
		            String fName = "F_" + col.getFormatAttrId().intValue();
		            if (DataAccessHelper.isSQLServer)
		            {
		            	sql = "IF NOT EXISTS (SELECT name FROM sysindexes where name = '" + name + "') CREATE INDEX " + name + " ON " + tableName + " ( " + fName + " )";
		            }
		            else if (DataAccessHelper.isPostgreSQL)
		            {
		            	sql = "CREATE INDEX IF NOT EXISTS " + name + " ON " + tableName;
		            	// When both flags are set, the lower() expression index is the one built,
		            	// under the same index name.
		            	if (isCaseInsensitiveIndex)
		            	{
		            		sql += " using btree(lower(" + fName + "))";
		            	}
		            	else
		            	{
		            		sql += " ( "+ fName + " )";
		            	}
		            }
		            
		            getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
		            PreparedStatement stmt = conn.prepareStatement(sql);
					stmt.execute();
					stmt.close();
        		}// end if index or case insensitive index is flagged
        	}
        }

        // Composite indexes are built after the single-column ones, and run even when no column
        // was flagged. The connection belongs to the caller and is not closed here.
        constructSnapshotCompositeIndexes(repositoryId, conn);
                
        getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * Quotes only when needed: a simple identifier such as ORDER_IDX comes back unchanged, while
	 * my idx comes back as "my idx". A name that cannot be quoted raises SQLException. This is the
	 * rule of Statement.enquoteIdentifier(name, false), which the Java 8 API lacks.
	 */
	private static String sqlIdentifier( Connection conn, String name ) throws SQLException {
		if (name.length() < 1 || name.length() > 128)
			throw new SQLException("Invalid name");
		if (name.matches("[\\p{Alpha}][\\p{Alnum}_]*"))
			return name;
		String bare = name.matches("^\".+\"$") ? name.substring(1, name.length() - 1) : name;
		if (!bare.matches("[^\u0000\"]+"))
			throw new SQLException("Invalid name");
		return "\"" + bare + "\"";
	}

	/**
	 * called to generate composite indexes for a snapshot
	 * 
	 * @param masterRepositoryId
	 * @param conn
	 * @throws Exception
	 */
	private void constructSnapshotCompositeIndexes( Long masterRepositoryId,  Connection conn 
	) throws Exception {
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		PreparedStatement st3 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String sql = "" ; 

		getLogger().log(Level.FINE, "Enter" );

		try {
			long ciId;
			String ciName;
			long fId;
			int colNum;
			String createSql;
			String dropSql;

			// drop and recreate every composite index defined for the repository
			sql = "SELECT COMPOSITE_INDEX_ID, NAME from B_COMPOSITE_INDEX where MASTER_REPOSITORY_ID = " + masterRepositoryId;
			st = conn.prepareStatement( sql );
			rs = st.executeQuery( );
			// Each composite index is dropped, rebuilt and committed on its own, so an exception
			// part way through leaves the earlier indexes already committed.
			while (rs.next( )) {
				ciId = rs.getLong( 1 );
				ciName = rs.getString( 2 );

				// The existence check lets an index that was never built be skipped without an
				// error.
				dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " + "B_SNAPSHOT_" + masterRepositoryId + "." + sqlIdentifier( conn, ciName );
				st3 = conn.prepareStatement( dropSql );
				st3.setString( 1, ciName );
				st3.execute( );
				st3.close( );

				createSql = "CREATE INDEX " + sqlIdentifier( conn, ciName ) + " ON " + "B_SNAPSHOT_" + masterRepositoryId + " ( ";
				sql = "SELECT FORMAT_ATTR_ID from B_COMPOSITE_INDEX_ATTR where COMPOSITE_INDEX_ID = " + ciId
					+ " ORDER BY SEQUENCE_NUM";
				// SEQUENCE_NUM fixes the column order of the index. For example, attributes 12
				// then 7 on repository 5 give "CREATE INDEX X ON B_SNAPSHOT_5 ( F_12, F_7)".
				st2 = conn.prepareStatement( sql );
				rs2 = st2.executeQuery( );
				colNum = 0;
				while (rs2.next( )) {
					fId = rs2.getLong( 1 );
					if (colNum > 0) {
						createSql += ", ";
					}
					createSql += "F_" + fId;
					colNum++;
				}
				rs2.close( );
				st2.close( );
				createSql += ")";
				getLogger().log(Level.FINE, "\nSQL Statement: " + createSql );
				// With no attributes the index is still dropped and the commit still runs, but
				// nothing is created.
				if (colNum > 0) {
					st2 = conn.prepareStatement( createSql );
					st2.execute( );
					st2.close( );
				}
				conn.commit( );
			}
			rs.close( );
			st.close( );
		} catch (Exception e) {
			// Logged and rethrown, so the caller sees the failure after the finally block has
			// closed everything.
			getLogger().log(Level.SEVERE, "Exception: " + e.getMessage( ) );
			throw e;
		} finally {
			// Each close has its own try, so one failing close does not stop the others.
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st) {
					st.close( );
					st = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != rs2) {
					rs2.close( );
					rs2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st2) {
					st2.close( );
					st2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st3) {
					st3.close( );
					st3 = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	private void dropSnapshotIndex( Long masterRepositoryId, String columnName, Connection conn, Bsession bsession ) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		PreparedStatement stmt = null, stmt2 = null;
		String sql = "";
		ResultSet rs = null;
		try {
			// Each database needs its own catalog query to find the indexes that cover the column.
			if (DataAccessHelper.isSQLServer) {
				sql = "select ind.name from sys.indexes ind"
					+ " inner join sys.index_columns ic on ind.object_id = ic.object_id and ind.index_id = ic.index_id "
					+ "    inner join sys.columns col on ic.object_id = col.object_id and ic.column_id = col.column_id "
					+ "inner join sys.tables t on ind.object_id = t.object_id where t.name=" + "'" + "B_SNAPSHOT_" + masterRepositoryId
					+ "'" + " and col.name=?";
				stmt = conn.prepareStatement( sql );
				stmt.setString( 1, columnName );
				rs = stmt.executeQuery( );
				while (rs.next( )) {
					String indx_name = rs.getString( 1 );
					// On SQL Server an index is dropped as table.index.
					String indx_sql = "drop index " + "B_SNAPSHOT_" + masterRepositoryId + "." + indx_name;
					stmt2 = conn.prepareStatement( indx_sql );
					stmt2.execute( );
					stmt2.close( );
				}
				stmt.close( );
			}
			else if( DataAccessHelper.isPostgreSQL)
			{
				String tabName = "B_SNAPSHOT_" + masterRepositoryId;

				// Unquoted table names are stored in lower case here, so both sides are compared
				// in lower case.
				sql = "select tablename, indexname, indexdef from pg_indexes where lower(tablename) = '" + tabName.toLowerCase() + "';";

				getLogger().log(Level.FINE, "\nSQL Statement: " + sql );

				stmt = conn.prepareStatement( sql );
				rs = stmt.executeQuery( );
				while (rs.next( )) {
					rs.getString( 1 );
					String index_name = rs.getString( 2 );
					// Indexes are matched by name, not by column: any index whose name contains
					// the lower-cased column name is dropped.
					if( index_name.contains(columnName.toLowerCase()) )
					{
						String indx_sql = "drop index " + index_name;
						stmt2 = conn.prepareStatement( indx_sql );
						stmt2.execute( );
						stmt2.close( );
					}
				}

				stmt.close( );
			}
			else {
				// and oracle
				sql = "select index_name from dba_ind_columns where table_name=" + "'" + "B_SNAPSHOT_" + masterRepositoryId + "'"
					+ " and column_name = ?";
				getLogger().log(Level.FINE, "\nSQL Statement: " + sql );

				stmt = conn.prepareStatement( sql );
				stmt.setString( 1, columnName );
				rs = stmt.executeQuery( );
				while (rs.next( )) {
					String indx_name = rs.getString( 1 );
					String indx_sql = "drop index " + indx_name;
					stmt2 = conn.prepareStatement( indx_sql );
					stmt2.execute( );
					stmt2.close( );
				}
				stmt.close( );
			}
		} catch (Exception e) {
			// Failures are logged at FINE and not rethrown, so the caller carries on.
			getLogger().log(Level.FINE, "\nSQL Statement: " + e.getMessage() );
		}
		finally {
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
				if (null != stmt) {
					stmt.close( );
					stmt = null;
				}
				if (null != stmt2) {
					stmt2.close( );
					stmt2 = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	/**
	 * Drops an individual attribute in the Snapshot table
	 * 
	 * @param masterRepositoryId
	 * @param colName
	 * @throws Exception
	 */
	public void dropSnapshotColumn(Long masterRepositoryId, String colName ) throws Exception {

		CustomDbConnection customConnection = null ; 

		// Uses its own connection and commits only after the drop returns. Any failure ends the
		// call without a commit, and no exception reaches the caller.
		try {
			customConnection = new CustomDbConnection();

			Connection conn = customConnection.getConnection() ; 

			dropSnapshotColumn(masterRepositoryId, colName, conn) ; 

			conn.commit( ) ; 

		} catch (Exception e ) { 
		}
		finally{ 
			try { 
				if( null != customConnection ) 
					customConnection.closeIfLocal() ; 

			}  catch (Exception e) {
			}
		} 
	}

	private void dropSnapshotColumn(Long masterRepositoryId, String colName, Connection conn ) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		PreparedStatement stmt = null;
		String sql = "";
		ResultSet rs = null;
		try {
			// The table name is built only from the numeric id, so only the column name goes
			// through quoting.
			sql = "ALTER TABLE " + "B_SNAPSHOT_" + masterRepositoryId + " DROP COLUMN " + sqlIdentifier( conn, colName ) ;
			stmt = conn.prepareStatement( sql );
			stmt.execute( ) ; 
			stmt.close( );
		} catch (Exception e) {
		}
		finally {
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
				if (null != stmt) {
					stmt.close( );
					stmt = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	/**
	 * Drops an individual attribute in the Snapshot Language tables
	 * 
	 * @param masterRepositoryId
	 * @param colName
	 * @throws Exception
	 */
	private void dropSnapshotLanguageColumn( Long masterRepositoryId, String colName, Connection conn, String langExt, Bsession bsession ) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		PreparedStatement stmt = null;
		String sql = "";
		ResultSet rs = null;
		try {
			// Hyphens in the language suffix become underscores. For example, repository 5 with
			// "en-US" gives B_SNAPSHOT_5_en_US, which stays unquoted because it is a simple
			// identifier.
			sql = "ALTER TABLE " + sqlIdentifier( conn, "B_SNAPSHOT_" + masterRepositoryId + "_" + langExt.replace("-", "_") ) + " DROP COLUMN " + sqlIdentifier( conn, colName ) ;
			stmt = conn.prepareStatement( sql );
			// A failed drop, for example when the language table lacks the column, is discarded so
			// the call returns normally.
			try {
				stmt.execute( ) ; 
				stmt.close( );
			}
			catch( Exception er ) {}

		} catch (Exception e) {
		}
		finally {
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
				if (null != stmt) {
					stmt.close( );
					stmt = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	private void addSnapshotIndex(Long masterRepositoryId, BformatAttr fmtAttr,  Connection conn ) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		ProfileFacade localProfileFacade = ProfileFacade.getInstance();  

		String fName = "F_" + fmtAttr.getFormatAttrId( ).longValue( );
		// if the column is a relational index column index it, otherwise let's not index it
		if( localProfileFacade.isFormatAttrRepoRelationalIndexColumn( masterRepositoryId, fmtAttr.getFormatAttrId())) {

			String sql = "CREATE INDEX SNAP_" +  masterRepositoryId + "_" + fName + " ON " + "B_SNAPSHOT_" + masterRepositoryId;

			if (DataAccessHelper.isSQLServer) {
				sql += " ( " + fName + " )";
			}
			else 
				if( DataAccessHelper.isPostgreSQL)
				{
					boolean isCaseInsensitiveIndex = profileFacade.isFormatAttrRepoPostgresCIRelationalIndexColumn(masterRepositoryId, fmtAttr.getFormatAttrId() ); 

					// Indexing lower(column) lets lower-cased lookups use the index on PostgreSQL.
					if( isCaseInsensitiveIndex ) { 
						sql += " using btree(lower(" + fName + "))"; 
					}
					else { 
						sql += " ( " + fName + " )";
					}

				}


			getLogger().log(Level.FINE, "\nSQL Statement: " + sql );

			PreparedStatement stmt = conn.prepareStatement( sql );
			stmt.execute( );
			stmt.close( );
		}
		getLogger().log(  Level.FINE, "Exit" ); 
	}

	private void createSnapshotIndex( Long snapshotId, String indexName, List<BformatAttr> indexAttrList, List<String> messageList, Bsession session, Connection conn ) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + snapshotId );

		indexName = "SNAP_" + snapshotId +"_" + indexName ; 

		String sql;
		PreparedStatement stmt = null;

		// A null or empty list does nothing and does not commit.
		if( indexAttrList != null && indexAttrList.size() != 0 ) { 
			String colStr = null;

			MasterRepositoryObject repoObj = getMasterRepository(snapshotId, session );

			HashMap<Long, BrepositoryFmtAttrMapping> snapshotHash = repoObj.getSnapshotFmtAttrMappingMap() ; 

			Iterator<BformatAttr> iter = indexAttrList.iterator();
			while (iter.hasNext()) {
				BformatAttr fmtAttr = iter.next();

				// Attributes missing from the snapshot mapping, or not indexable, are left out of
				// the column list.
				if( !snapshotHash.keySet().contains(fmtAttr.getFormatAttrId()))
					continue ; 

				if (!isFmtAttrIndexable(fmtAttr))
					continue ; 

				if (colStr == null) {
					colStr = "F_" + fmtAttr.getFormatAttrId().intValue();
					continue;
				}

				colStr += "," + "F_" + fmtAttr.getFormatAttrId().intValue();
			}

			// If every attribute was skipped, no index is created.
			if ( colStr == null )
				return;

			// The name is double-quoted, so its case is kept as given. For example, id 5 with name
			// Idx and attributes 12, 7 gives CREATE index "SNAP_5_Idx" ON B_SNAPSHOT_5 (F_12,F_7).
			sql = "CREATE index \"" + indexName +  "\" ON "
				+ "B_SNAPSHOT_" + snapshotId + " (" + colStr+")";

			getLogger().log(Level.FINE, "\nSQL Statement: " + sql );

			stmt = conn.prepareStatement( sql );

			stmt.execute();

			// add the statement warning, if there is one, to the message list
			SQLWarning connectionWarning = stmt.getWarnings() ; 
			if( connectionWarning != null ) { 
				String warningMessage = connectionWarning.getMessage() ; 

				if( messageList != null ) { 
					messageList.add( warningMessage ) ; 
				}
			}


			stmt.close( );

			conn.commit( );

			getLogger().log(  Level.FINE, "Exit" ); 

			return ; 
		}
	}

	/**
	 * Drops and recreates the snapshot composite indexes that contain a particular attribute.
	 * 
	 * @param masterRepositoryId
	 * @param fmtAttr
	 * @param conn
	 * 
	 * @throws Exception
	 */
	private void addAnySnapshotCompositeIndexes_( Long masterRepositoryId, BformatAttr fmtAttr,  Connection conn 
	) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		PreparedStatement st = null;
		PreparedStatement st2 = null;
		PreparedStatement st3 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String sql = "" ; 

		getLogger().log(  Level.FINE, "Enter" ); 

		try {
			long ciId;
			String ciName;
			long fId;
			int colNum;
			String createSql;
			String dropSql;

			// composite indexes of the repository that refer to this attribute
			sql = "SELECT COMPOSITE_INDEX_ID, NAME from B_COMPOSITE_INDEX " +
				"where MASTER_REPOSITORY_ID = " + masterRepositoryId + 
				" and COMPOSITE_INDEX_ID in (select COMPOSITE_INDEX_ID from B_COMPOSITE_INDEX_ATTR where " +
				"FORMAT_ATTR_ID = " + fmtAttr.getFormatAttrId().longValue() + ")" ; 

			st = conn.prepareStatement( sql );
			rs = st.executeQuery( );
			// Only composite indexes that include this attribute are rebuilt; the others are left
			// alone.
			while (rs.next( )) {
				ciId = rs.getLong( 1 );
				ciName = rs.getString( 2 );

				// The drop uses the stored name, while the create below uses the name returned by
				// getCompositeIndexName.
				dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " + 
					"B_SNAPSHOT_" + masterRepositoryId + "." + sqlIdentifier( conn, ciName );

				st3 = conn.prepareStatement( dropSql );
				st3.setString( 1, ciName );
				st3.execute( );
				st3.close( );

				// create the newly generated name
				ciName = getCompositeIndexName( masterRepositoryId, ciName) ; 

				createSql = "CREATE INDEX " + sqlIdentifier( conn, ciName ) + " ON " + "B_SNAPSHOT_" + masterRepositoryId + " ( ";

				sql = "SELECT FORMAT_ATTR_ID from B_COMPOSITE_INDEX_ATTR where COMPOSITE_INDEX_ID = " + ciId
					+ " ORDER BY SEQUENCE_NUM";
				st2 = conn.prepareStatement( sql );
				rs2 = st2.executeQuery( );
				colNum = 0;
				while (rs2.next( )) {
					fId = rs2.getLong( 1 );
					if (colNum > 0) {
						createSql += ", ";
					}
					createSql += "F_" + fId;
					colNum++;
				}
				rs2.close( );
				st2.close( );
				createSql += ")";
				getLogger().log(Level.FINE, "\nSQL Statement: " + createSql );
				if (colNum > 0) {
					st2 = conn.prepareStatement( createSql );
					st2.execute( );
					st2.close( );
				}
				conn.commit( );
			}
			rs.close( );
			st.close( );
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "Exception: " + e.getMessage( ) );
			throw e;
		} finally {
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st) {
					st.close( );
					st = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != rs2) {
					rs2.close( );
					rs2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st2) {
					st2.close( );
					st2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st3) {
					st3.close( );
					st3 = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	/**
	 * Drops the snapshot composite indexes that contain a particular attribute.
	 * 
	 * @param masterRepositoryId
	 * @param fmtAttr
	 * @param conn
	 * 
	 * @throws Exception
	 */
	private void dropAnySnapshotCompositeIndexes_( Long masterRepositoryId, BformatAttr fmtAttr,  Connection conn 
	) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + masterRepositoryId );

		PreparedStatement st = null;
		PreparedStatement st2 = null;
		PreparedStatement st3 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String sql = "" ; 

		getLogger().log(  Level.FINE, "Enter" ); 

		try {
			String ciName;
			String dropSql;

			// composite indexes of the repository that refer to this attribute
			sql = "SELECT COMPOSITE_INDEX_ID, NAME from B_COMPOSITE_INDEX " +
				"where MASTER_REPOSITORY_ID = " + masterRepositoryId + 
				" and COMPOSITE_INDEX_ID in (select COMPOSITE_INDEX_ID from B_COMPOSITE_INDEX_ATTR where " +
				"FORMAT_ATTR_ID = " + fmtAttr.getFormatAttrId().longValue() + ")" ; 

			st = conn.prepareStatement( sql );
			rs = st.executeQuery( );
			// Indexes are only dropped here, with no rebuild, and each drop is committed on its
			// own.
			while (rs.next( )) {
				ciName = rs.getString( 2 );

				dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " + 
					"B_SNAPSHOT_" + masterRepositoryId + "." + sqlIdentifier( conn, ciName );

				st3 = conn.prepareStatement( dropSql );
				st3.setString( 1, ciName );
				st3.execute( );
				st3.close( );
				
				conn.commit( );
			}
			rs.close( );
			st.close( );
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "Exception: " + e.getMessage( ) );
			throw e;
		} finally {
			try {
				if (null != rs) {
					rs.close( );
					rs = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st) {
					st.close( );
					st = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != rs2) {
					rs2.close( );
					rs2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st2) {
					st2.close( );
					st2 = null;
				}
			} catch (Exception e) {
			}
			try {
				if (null != st3) {
					st3.close( );
					st3 = null;
				}
			} catch (Exception e) {
			}
		}

		getLogger().log(  Level.FINE, "Exit" ); 
	}

	/**
	 * Builds the column definition of the snapshot's data last update date time.
	 * 
	 * @return
	 * @throws Exception
	 */
	private String constructSnapshotDataLastUpdateSql() throws Exception {

		// A leading space lets this fragment be appended straight after a preceding column
		// definition. DataAccessHelper maps DATETIME to the column type for the current database.
		String retVal =  " DATA_LAST_UPDATE_DATETIME " + DataAccessHelper.convertColumnDataType( "DATETIME" ) + 
		" NULL "
		; 

		return retVal ; 
	}

	public String constructCreateTableSQL(Long repositoryId, ArrayList<?> cols, Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		String sql = "CREATE TABLE B_SNAPSHOT_" + repositoryId + " (";
		// Whatever constructSnapshotDataLastUpdateSql returns follows "NOT NULL," directly. It
		// must be one column definition with no trailing comma, because every later part starts
		// with ", ".
		sql += "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL," + constructSnapshotDataLastUpdateSql();
		if (cols != null && cols.size() > 0) {
			Iterator<?> colIter = cols.iterator();
			int maxCharSize = DataAccessHelper.getMaxVarcharLength();
			getLogger().log(Level.FINE, "\nNEW Columns:");
			while (colIter.hasNext()) {
				Object obj = colIter.next();
				if (obj != null) {
					BformatAttr col = null;
					// The list may mix repository mappings and plain attributes; null entries are
					// skipped.
					if (obj instanceof BrepositoryFmtAttrMapping) {
						col = ((BrepositoryFmtAttrMapping) obj).getBformatAttr();
					} else {
						col = (BformatAttr) obj;
					}
					String colSql = constructColumnSql(col, maxCharSize, bsession);
					// Column SQL that is null or a single character adds no column.
					if (colSql != null && colSql.length() > 1) {
						sql += ", " + colSql;
					}
				}
			}
		}
		sql += ", PRIMARY KEY (" + "ITEM_ID" + "))";
		getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
		getLogger().log(Level.FINE, "Exit");
		return sql;
	}

	public String constructCreateTableSQLLanguage(Long repositoryId, ArrayList<?> cols, Blanguage lang, Bsession bsession) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		String sql = "";
		if (lang != null && lang.getExtension() != null) {
			// Hyphens are not allowed in unquoted table names, so repository 5 and extension
			// "en-US" give B_SNAPSHOT_5_en_US.
			sql += "CREATE TABLE B_SNAPSHOT_" + repositoryId + "_" + lang.getExtension().replace("-", "_") + " (";
			sql += "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL";
			if (cols != null && cols.size() > 0) {
				Iterator<?> colIter = cols.iterator();
				int maxCharSize = DataAccessHelper.getMaxVarcharLength();
				getLogger().log(Level.FINE, "\nNEW Columns:");
				while (colIter.hasNext()) {
					Object iterObj = colIter.next();
					BformatAttr col = null;
					if (iterObj instanceof BformatAttr) {
						col = (BformatAttr) iterObj;
					} else {
						BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iterObj;
						col = rfam.getBformatAttr();
					}
					// Only attributes whose multi-language indicator is 1 get a column in the
					// language table.
					if (col.getMultiLangSupportInd() != null && col.getMultiLangSupportInd().intValue() == 1) {
						String colSql = constructColumnSql(col, maxCharSize, bsession);
						if (colSql != null && colSql.length() > 1) {
							sql += ", " + colSql;
						}
					}
				}
			}
			sql += ", PRIMARY KEY (" + "ITEM_ID" + "))";
			getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
			getLogger().log(Level.FINE, "Exit");
		}
		// Returns an empty string when lang or its extension is null.
		return sql;
	}

	public String constructCreateTableKeyValueSQL(Long repositoryId) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		String sql = "CREATE TABLE B_SNAPSHOT_" + repositoryId + "_KV" + " (";
		sql += "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL";
		sql += ", " + "KeyName" + " " + DataAccessHelper.convertColumnDataType("VARCHAR") + "(255) NOT NULL";
		sql += ", " + "KeyRestrictedName" + " " + DataAccessHelper.convertColumnDataType("VARCHAR") + "(255) NULL";
		sql += ", " + "KeyValue" + " " + DataAccessHelper.convertColumnDataType("VARCHAR");
		// SQL Server needs an explicit (MAX) for an unbounded VARCHAR; the other dialects use the
		// converted type without a size.
		if (DataAccessHelper.isSQLServer) {
			sql += "(MAX)";
		}
		sql += " NULL";
		sql += ", " + "KeySequence" + " " + DataAccessHelper.convertColumnDataType("INTEGER") + " NULL";
		// Each item holds at most one value per key name.
		sql += ", PRIMARY KEY (" + "ITEM_ID" + ", " + "KeyName" + "))";
		getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
		getLogger().log(Level.FINE, "Exit");
		return sql;
	}

	public String constructAlterAddTableSQL(Long repositoryId, BformatAttr col, Connection conn, Bsession bsession) throws Exception {
		return constructAlterAddTableSQL(repositoryId, col, conn, bsession, "");
	}

	public String constructAlterAddTableSQL(Long repositoryId, BformatAttr col, Connection conn, Bsession bsession, String ext) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		String sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId;
		// ext is appended as is, so callers include the separator: repository 5 with "_en-US"
		// gives B_SNAPSHOT_5_en_US. An empty ext targets the base table.
		if (ext != null && ext.trim().length() > 0) {
			sql += ext.replace("-", "_");
		}
		sql += " ADD ";
		int maxCharSize = DataAccessHelper.getMaxVarcharLength();
		String colSql = constructColumnSql(col, maxCharSize, bsession);
		if (colSql != null && colSql.length() > 1) {
			sql += colSql;
		} else {
			// An empty string means there is nothing to execute.
			sql = "";
		}
		getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
		getLogger().log(Level.FINE, "Exit");
		return sql;
	}

	public String constructAlterModifyTableSQL(Long repositoryId, BformatAttr col, String columnTypeName, int columnPrecision, Connection conn, Bsession bsession) throws Exception {
		return constructAlterModifyTableSQL(repositoryId, col, columnTypeName, columnPrecision, conn, bsession, "");
	}

	public String constructAlterModifyTableSQL(Long repositoryId, BformatAttr col, String columnTypeName, int columnPrecision, Connection conn, Bsession bsession, String ext)
			throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		String sql = "";
		boolean canModify = false;
		String dataType = col.getDataType();
		// Only widening within the same type is done in place: the stored type must match the
		// attribute's converted type and the current precision must be below the new size. Any
		// other change drops the column and adds it again, so its data is lost.
		if (columnTypeName.equalsIgnoreCase(DataAccessHelper.convertColumnDataType(dataType)) && columnPrecision < col.getAttributeSize().intValue()) {
			canModify = true;
		}
		if (canModify) {
			sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId;
			if (ext != null && ext.trim().length() > 0) {
				sql += ext.replace("-", "_");
			}
			// SQL Server and PostgreSQL use ALTER COLUMN; other databases use MODIFY.
			if (DataAccessHelper.isSQLServer || DataAccessHelper.isPostgreSQL) {
				sql += " ALTER COLUMN ";
			} else {
				sql += " MODIFY ";
			}
			int maxCharSize = DataAccessHelper.getMaxVarcharLength();
			String colSql = constructColumnSql(col, maxCharSize, bsession);
			if (colSql != null && colSql.length() > 1) {
				sql += colSql;
			} else {
				sql = "";
			}
			if (DataAccessHelper.isPostgreSQL) {
				String fName = "F_" + col.getFormatAttrId().longValue();
				// PostgreSQL needs TYPE between the column name and its type in ALTER COLUMN, so
				// it is inserted after F_<formatAttrId>, e.g. "F_42 VARCHAR(80)" becomes "F_42
				// TYPE  VARCHAR(80)".
				sql = sql.replace(fName, fName + " TYPE ");
			}
		} else {
			sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId;
			if (ext != null && ext.trim().length() > 0) {
				sql += ext.replace("-", "_");
			}
			sql += " DROP COLUMN " + "F_" + col.getFormatAttrId();
			// The DROP runs here on the caller's connection and any failure is ignored, so a
			// missing column still proceeds to the ADD. Only the ADD statement is returned for the
			// caller to execute.
			PreparedStatement stmt = null;
			try {
				stmt = conn.prepareStatement(sql);
				stmt.execute();
				stmt.close();
			} catch (Exception e) {
				if (stmt != null) {
					stmt.close();
				}
			}
			sql = constructAlterAddTableSQL(repositoryId, col, conn, bsession, ext);
		}
		getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
		getLogger().log(Level.FINE, "Exit");
		return sql;
	}

	public boolean doesValidationSnapshotTableExist(Long repositoryId, Connection conn) throws Exception {
		boolean exists = false;
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A failed probe is rolled back only to this savepoint, so work done earlier in the same
		// transaction is kept.
		Savepoint savepoint = conn.setSavepoint();
		try {
			// "where 1=0" returns no rows; the query only shows that the table can be read.
			String sql = "SELECT * FROM B_SNAP_VALIDATION_" + repositoryId + " where 1=0";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			exists = true;
		} catch (Exception e) {
			if (conn != null && savepoint != null) {
				conn.rollback(savepoint);
			}
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		return exists;
	}

	public boolean doesSnapshotTableExist(Long repositoryId, Connection conn) throws Exception {
		return doesSnapshotTableExist(repositoryId, "", conn);
	}

	public boolean doesSnapshotTableExist(Long repositoryId, String ext, Connection conn) throws Exception {
		boolean exists = false;
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String tableName = "B_SNAPSHOT_" + repositoryId;
			String sql = "SELECT * FROM " + tableName + ext.replace("-", "_") + " where 1=0";
			if (DataAccessHelper.isPostgreSQL) {
				// On PostgreSQL existence is read from pg_tables rather than by letting a query
				// fail. ilike matches case-insensitively, because unquoted table names are stored
				// in lower case.
				sql = "select tablename from pg_tables where tablename ilike '" + tableName + ext.replace("-", "_") + "'";
			}
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			exists = true;
			if (DataAccessHelper.isPostgreSQL) {
				// The catalogue query always succeeds, so only a returned row means the table
				// exists.
				if (rs.next()) {
					rs.getString(1);
					if (rs.wasNull()) {
						exists = false;
					}
				} else {
					exists = false;
				}
			}
		} catch (Exception e) {
			// A failing query is taken to mean the table does not exist.
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		return exists;
	}

	public boolean doesSnapshotKeyValueTableExist(Long repositoryId, Connection conn) throws Exception {
		boolean exists = false;
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String tableName = "B_SNAPSHOT_" + repositoryId + "_KV";
			String sql = "SELECT * FROM " + tableName + " where 1=0";
			if (DataAccessHelper.isPostgreSQL) {
				sql = "select tablename from pg_tables where tablename ilike '" + tableName + "'";
			}
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			exists = true;
			if (DataAccessHelper.isPostgreSQL) {
				if (rs.next()) {
					rs.getString(1);
					if (rs.wasNull()) {
						exists = false;
					}
				} else {
					exists = false;
				}
			}
			rs.close();
			stmt.close();
			// An existing key-value table may lack KeySequence; it is added in place rather than
			// recreating the table.
			if (exists && DataAccessHelper.isPostgreSQL) {
				// Add the sequence column if necessary.
				sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId + "_KV" + " ADD COLUMN IF NOT EXISTS " + "KeySequence" + " BIGINT NULL";
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();
				rs.close();
				stmt.close();				
			}
			else if (exists && DataAccessHelper.isSQLServer) {
				// Add the sequence column if necessary.
				boolean sequenceExists = true;
				// SQL Server has no IF NOT EXISTS for ADD column, so the column is probed with a
				// zero-row select and added only when the probe fails.
				try {
					sql = "SELECT " + "KeySequence" + " FROM B_SNAPSHOT_" + repositoryId + "_KV" + " where 1=0";
					stmt = conn.prepareStatement(sql);
					rs = stmt.executeQuery();
					rs.close();
					stmt.close();
				} catch (Exception e) {
					sequenceExists = false;
					if (rs != null) {
						rs.close();
					}
					if (stmt != null) {
						stmt.close();
					}
				}
				if (!sequenceExists) {
					sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId + "_KV" + " ADD "  + "KeySequence" + " BIGINT NULL";			
					stmt = conn.prepareStatement(sql);
					stmt.execute();
					stmt.close();
				}
			}			
		} catch (Exception e) {
			// Errors are ignored; exists keeps the value reached so far.
		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		return exists;
	}

	/**
	 * Returns false on every path; the effect that matters is that KEY_VALUE_JSON exists on the
	 * snapshot table afterwards.
	 */
	public boolean ensureSnapshotKeyValueColumnExists(Long repositoryId, Connection conn) throws Exception {
		boolean exists = false;
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		if (DataAccessHelper.isPostgreSQL) {
			String sql;
			sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId + " ADD COLUMN IF NOT EXISTS " + "KEY_VALUE_JSON" + " text NULL";
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
		} else {
			try {
				String sql = "SELECT " + "KEY_VALUE_JSON" + " FROM B_SNAPSHOT_" + repositoryId + " where 1=0";
				stmt = conn.prepareStatement(sql);
				rs = stmt.executeQuery();
				rs.close();
				stmt.close();
			} catch (Exception e) {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				// Every non-PostgreSQL database takes this branch with SQL Server type syntax. It
				// commits, while the PostgreSQL branch leaves the commit to the caller.
				String sql = "ALTER TABLE B_SNAPSHOT_" + repositoryId + " ADD " + "KEY_VALUE_JSON" + " NVARCHAR(max) NULL";
				stmt = conn.prepareStatement(sql);
				stmt.execute();
				conn.commit();
				stmt.close();
			}

		}
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		return exists;
	}

	/**
	 * Matches the column name F_<formatAttrId> without regard to case and returns the first match,
	 * or null when none matches or the list is null or empty.
	 */
	private static BformatAttr findSnapshotColumn(ArrayList<?> snapshotColumns, String columnName) throws Exception {
		boolean found = false;
		BformatAttr returnFa = null;
		if (snapshotColumns != null && snapshotColumns.size() > 0) {
			Iterator<?> iter = snapshotColumns.iterator();
			while (iter.hasNext() && !found) {
				Object iterObj = iter.next();
				BformatAttr fa = null;
				if (iterObj instanceof BformatAttr) {
					fa = (BformatAttr) iterObj;
				} else {
					BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iterObj;
					fa = rfam.getBformatAttr();
				}
				String faName = "F_" + fa.getFormatAttrId();
				if (faName.equalsIgnoreCase(columnName)) {
					found = true;
					returnFa = fa;
				}
			}
		}
		return returnFa;
	}

	/**
	 * Crude method of checking for at least 1 record.
	 */
	private static boolean repositoryHasItems(Long repositoryId, Connection conn) throws Exception {
		boolean hasItems = false;
		int num = 0;

		// Dialects differ: rownum for the default, TOP 1 for SQL Server, limit 1 for PostgreSQL.
		// SQL Server reads ROW_NUMBER, which is 1 for the first row; the others read ITEM_ID, so
		// an item with ID 0 or less counts as no items.
		String sql = "SELECT ITEM_ID FROM " + "B_MASTER_REPOSITORY_ITEM" + " where REPOSITORY_ID = " + repositoryId + " and rownum < 2";
		if (DataAccessHelper.isSQLServer) {
			sql = "SELECT TOP 1 ROW_NUMBER() OVER (ORDER BY ITEM_ID) AS ROW FROM";
			sql += " " + "B_MASTER_REPOSITORY_ITEM" + " where REPOSITORY_ID = " + repositoryId;
		}
		if (DataAccessHelper.isPostgreSQL) {
			sql = "select item_id from " + "B_MASTER_REPOSITORY_ITEM" + " where REPOSITORY_ID = " + repositoryId + " limit 1";
		}
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		if (rs.next()) {
			num = rs.getInt(1);
		}
		if (rs != null) {
			rs.close();
		}
		stmt.close();
		if (num > 0) {
			hasItems = true;
		}
		return hasItems;
	}

	public void ensureValidationSnapshotTableExists(Long repositoryId, Connection conn) throws Exception {
		getLogger().log(Level.FINE, "Enter - repository ID: " + repositoryId);
		PreparedStatement stmt = null;
		try {
			boolean vExists = doesValidationSnapshotTableExist(repositoryId, conn);
			if (!vExists) {
				long repoId = repositoryId.longValue();
				String vSql = "CREATE TABLE B_SNAP_VALIDATION_" + repoId + " (";
				vSql += "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("BIGINT") + " NOT NULL, ";
				// The trailing ", " here is what separates the last column from PRIMARY KEY.
				vSql += "Message" + " " + DataAccessHelper.convertColumnDataType("TEXT") + ", " + "ValidationDate" + " " + DataAccessHelper.convertColumnDataType("DATETIME") + ", ";
				vSql += " PRIMARY KEY (" + "ITEM_ID" + "))";
				getLogger().log(Level.FINE, "sql: " + vSql);
				stmt = conn.prepareStatement(vSql);
				stmt.execute();
				stmt.close();
				// The CREATE is committed at once, so later checks on this connection see the
				// table.
				conn.commit();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * Creates the snapshot table for the repository using its relational columns.
	 * @param bsession
	 * @param repository
	 * @return
	 * @throws Exception
	 */
	public Long storeSnapshotTable(Bsession bsession, BmasterRepository repository) throws Exception {
		List<BrepositoryFmtAttrMapping> snapshotColumns = getMasterRepoRelationalColumns(repository.getMasterRepositoryId(), bsession);
		// The cast requires the returned list to be an ArrayList; any other List type throws
		// ClassCastException.
		return storeSnapshotTable(bsession, repository, (ArrayList<?>) snapshotColumns);
	}

	public Long storeSnapshotTable(Bsession bsession, BmasterRepository repository, ArrayList<?> snapshotColumns) throws Exception {

		HashMap<Long, ?> currentRepeatableColumnMap = null;
		// Both shorter overloads pass "2" as the fourth argument.
		return storeSnapshotTable(bsession, repository, snapshotColumns, Integer.toString(2), currentRepeatableColumnMap);
	}

	public Long storeSnapshotTable(Bsession bsession, BmasterRepository repository, ArrayList<BformatAttr> snapshotColumns, HashMap<Long, ?> currentRepeatableColumnMap)
			throws Exception {
		return storeSnapshotTable(bsession, repository, snapshotColumns, Integer.toString(2), currentRepeatableColumnMap);
	}

	public void createSnapshotLanguageExtTable(Long repoId, ArrayList<?> snapshotColumns, Blanguage lang, Bsession bsession, Connection conn) throws Exception {
		PreparedStatement stmt = null;
		try {
			String sql = constructCreateTableSQLLanguage(repoId, snapshotColumns, lang, bsession);
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			stmt.close();
			// Committed right after creation so the table exists before any rows are written.
			conn.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				// Do nothing
			}
		}
		getLogger().log(Level.FINE, "Exit");
	}

    /**
     * Creates the key/value table on the caller's connection and commits it before building the
     * friendly view, since the view reads from that table.
     */
    public void createSnapshotKVTable(BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {
        PreparedStatement stmt = null;

        try {
            Long repoId         = repository.getMasterRepositoryId();
            String sql          = constructCreateTableKeyValueSQL(repoId);

            stmt = conn.prepareStatement(sql);            
            stmt.execute();              
            stmt.close();
            
            conn.commit();
            
            createFriendlyKVView(repository, bsession, conn);
        } catch (Exception e) {
            throw e;	
        } finally {
            try {
                if (stmt != null)
                    stmt.close();	
            } catch (Exception ee) {
            }
        }	 

        getLogger().log(Level.FINE, "Exit");
    }

    /**
     * Rebuilds the <Root_node>Main and <Table_node>Table preview views for a publication context
     * on a connection obtained here. A null pubContext does nothing beyond logging.
     */
    public void createPreviewViews(BpubContext pubContext, Bsession bsession) throws Exception	{
        String pubContextName = "";
        PreparedStatement stmt = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            if (pubContext != null)
                pubContextName = pubContext.getName();

            getLogger().log(Level.INFO, "Enter - pubContext: " + pubContextName);

            if (pubContext != null) {
                PubUtil pubUtil = new PubUtil();
                HashMap<String, String> reportHashMap = pubUtil.getCreateReportViewSql(pubContext, bsession);
                String headerSql = reportHashMap.get("Root_sql");
                String rootRepoName = reportHashMap.get("Root_node");	
                String viewName = rootRepoName + "Main";
                String sql = "if exists(SELECT name from sysobjects where name='" + viewName + "' and type = 'V') drop view dbo.[" + viewName + "];  ";

                // Each view is dropped before it is created because the SQL Server CREATE VIEW
                // fails if the view already exists.
                if (DataAccessHelper.isPostgreSQL) 
                    sql = "drop view if exists " + viewName + ";  ";
                else
                    sql = "if exists(SELECT name from sysobjects where name='" + viewName + "' and type = 'V') drop view dbo.[" + viewName + "];  ";

                stmt = conn.prepareStatement(sql);            
                stmt.execute();
                stmt.close();

                if (DataAccessHelper.isPostgreSQL)	
                    sql = "CREATE OR REPLACE VIEW " + viewName + " as " + headerSql;
                else	
                    sql = "CREATE VIEW [" + viewName + "] as " + headerSql;

                getLogger().log(Level.FINE, "\nHeader SQL Statement: " + sql);
                stmt 		= conn.prepareStatement(sql);            
                stmt.execute();    
                stmt.close();
                // The header view is committed on its own, so it stays in place if building the
                // table view fails.
                conn.commit();

                String tableRepoName 	= reportHashMap.get("Table_node");
                String tableSql 		= reportHashMap.get("Table_sql");
                viewName = tableRepoName + "Table";

                if (DataAccessHelper.isPostgreSQL)
                    sql = "drop view if exists " + viewName + ";  ";
                else
                    sql = "if exists(SELECT name from sysobjects where name='" + viewName + "' and type = 'V') drop view dbo.[" + viewName + "];  ";

                stmt = conn.prepareStatement(sql);            
                stmt.execute();
                stmt.close();

                if (DataAccessHelper.isPostgreSQL)
                    sql = "CREATE OR REPLACE VIEW " +  viewName + " as " + tableSql;
                else
                    sql = "CREATE VIEW [" + viewName + "] as " + tableSql;

                getLogger().log(Level.FINE,  "\nTable SQL Statement: " + sql);
                stmt = conn.prepareStatement(sql);            
                stmt.execute();    
                stmt.close();

                conn.commit();
            }

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            // CatalogException passes through unchanged. Any other exception is wrapped with the
            // context name as its message argument.
            if (e instanceof CatalogException)
                throw (CatalogException)e;

            Object[] vargs = new Object[1];
            vargs[0] = pubContextName;	
            throw new CatalogException("repository.facade", "repository.facade.error.storeView", vargs, e, bsession);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();					
            }
            catch (Exception ee) {
            }	

            // An exception thrown while closing replaces any exception already propagating from
            // the try block.
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[1];
                vargs[0] = pubContextName;	
                throw new CatalogException("repository.facade", "repository.facade.error.storeView", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
    }

    /**
     * Truncates B_SNAPSHOT_<repoId>_KV on the caller's connection. If that table does not exist,
     * nothing is done.
     */
    public void clearSnapshotKVTable(BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {
        PreparedStatement stmt = null;

        try {
            Long repoId         = repository.getMasterRepositoryId();
            boolean kvExists    = doesSnapshotKeyValueTableExist(repoId, conn);

            if (kvExists) {
                String sql          = "TRUNCATE TABLE B_SNAPSHOT_" + repoId + "_KV";

                stmt = conn.prepareStatement(sql);            
                stmt.execute();    
                stmt.close();
                
                conn.commit();
            }
        } catch (Exception e) {
            throw e;	
        } finally {
            try {
                if (stmt != null)
                    stmt.close();	
            } catch (Exception ee) {
            }
        }	 

        getLogger().log(Level.FINE, "Exit");
    }

    /**
     * The map is used as a set of format attribute ids that have create_index_ind = 1; key and
     * value are the same id. Returns an empty map when none are flagged. A null repoId throws
     * before any query runs.
     */
    private HashMap<Long, Long> getIndexedFAmap(Long repoId, Connection conn) throws Exception {
        PreparedStatement stmt  = null;
        ResultSet rs            = null;
        HashMap<Long, Long> retMap 	= new HashMap<Long, Long>();

        try {
            getLogger().log(Level.FINE, "Enter");

            String sql = "Select format_attr_id, create_index_ind from B_REPOSITORY_FMT_ATTR_MAPPING" 
                + " where master_repository_id = " + repoId.intValue()
                + " and create_index_ind = 1";

            getLogger().log(Level.FINE, "Sql = " + sql);

            stmt = conn.prepareStatement(sql);            
            rs = stmt.executeQuery();

            while (rs.next()) {
                int formatAttrId    = rs.getInt(1);
                Long thisFaId       = new Long(formatAttrId);

                retMap.put(thisFaId, thisFaId);
            }
        } catch (Exception e) {
            throw e;	
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception ee) {
            }

            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception ee) {
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return retMap;
    }

    /**
     * Defaults: dropSnapshotTableInd 0 and no job already underway.
     */
    public Long storeSnapshotTable(Bsession bsession, BmasterRepository repository, ArrayList<?> snapshotColumns, String snapshotJobType, HashMap<Long, ?> currentRepeatableColumnMap) throws Exception {
        long dropSnapshotTableInd   = 0;
        boolean jobUnderway         = false;

        return storeSnapshotTable(bsession, repository, snapshotColumns, snapshotJobType, dropSnapshotTableInd, currentRepeatableColumnMap, jobUnderway);
    }

    /**
     * Creates or reconciles B_SNAPSHOT_<repoId> with snapshotColumns, then may start a population
     * job. Returns that job's id, or null when no job is started.
     */
    public Long storeSnapshotTable(Bsession bsession, BmasterRepository repository, ArrayList<?> snapshotColumns, String snapshotJobType, long dropSnapshotTableInd, HashMap<Long, ?> currentRepeatableColumnMap, boolean jobUnderway) throws Exception	{	
        getLogger().log(Level.FINE, "Enter - repository ID: " + repository.getMasterRepositoryId());
        Long jobId = null;
        ArrayList<String> processedSnapshotColumns = new ArrayList<String>();
        PreparedStatement stmt = null;
        boolean languagesUsed = false;
        CustomDbConnection customConnection = null;

        try	{
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // The validation snapshot table is ensured on every call, whether the main snapshot
            // table exists or not.
            ensureValidationSnapshotTableExists(repository.getMasterRepositoryId(), conn);

            boolean exists = doesSnapshotTableExist(repository.getMasterRepositoryId(), conn);

            List<Blanguage> langList = null;

            // A null language indicator counts as off. Only the value 1 enables per-language
            // handling.
            if ((repository.getSnapshotLangInd() != null) && (repository.getSnapshotLangInd().intValue() == 1)) 
                languagesUsed = true;

            if (languagesUsed == false) {
                // Do nothing
            } else {
                AdminFacade adminFacade = AdminFacade.getNewInstance();
                langList = adminFacade.getLanguageList(bsession);
            }

            HashMap<Long, Long> indexedFAmap    = getIndexedFAmap(repository.getMasterRepositoryId(), conn);

            String sql = "";

            if (exists == false) {
                sql = constructCreateTableSQL(repository.getMasterRepositoryId(), snapshotColumns, bsession);	

                stmt = conn.prepareStatement(sql);            
                stmt.execute();                 
                stmt.close();
                
                conn.commit();

                constructSnapshotIndexes(repository.getMasterRepositoryId(), snapshotColumns, conn);

                // SQL Server only. A failure here is ignored because the table is already created
                // and committed.
                try	{
                    if (DataAccessHelper.isSQLServer)
                    {
                        String sq = "sp_tableoption 'B_SNAPSHOT_" + repository.getMasterRepositoryId().intValue() + "', 'large value types out of row','ON'";

                        stmt = conn.prepareStatement(sq);	
                        stmt.execute();    
                        stmt.close();
                        
                        conn.commit();
                    }
                } catch (Exception e) {}

                // Key/value data goes either into a column on the snapshot table or into a
                // separate _KV table. Only the server property value "true" (any case) selects the
                // column.
                if (repository.getIncludeSnapshotKvInd() != null && repository.getIncludeSnapshotKvInd().intValue() == 1)
                {
                    BserverProperty keyValueColumnUsageProp = AdminFacade.getInstance().getServerProperty("KEY_VALUE_PAIRS_AS_JSON_COLUMN", bsession);
                    String keyValueColumnUsage              = keyValueColumnUsageProp.getPropertyValue();
                    
                    if (keyValueColumnUsage != null && keyValueColumnUsage.equalsIgnoreCase("true"))
                    {                        
                        ensureSnapshotKeyValueColumnExists(repository.getMasterRepositoryId(), conn);
                    } else {
                        boolean kvExists = doesSnapshotKeyValueTableExist(repository.getMasterRepositoryId(), conn);
                        
                        if (kvExists == false)
                            createSnapshotKVTable(repository, bsession, conn);
                    }
                }

                if (languagesUsed)
                    storeSnapshotTableHandleMultiLanguages(bsession, repository, langList, snapshotColumns, currentRepeatableColumnMap, indexedFAmap, conn);

                // A population job for a new table starts only when the caller has none underway
                // and the repository has items. Otherwise jobId stays null.
                if (jobUnderway == false && repositoryHasItems(repository.getMasterRepositoryId(), conn))
                    jobId = startSnapshotPopulationJob(repository, snapshotColumns, snapshotJobType, dropSnapshotTableInd, bsession);

                dropDependentViews(repository, bsession);
                callFriendlyView(repository, languagesUsed, langList, bsession, conn);
            } else if (exists) {
                // In this path views are dropped before any column changes and rebuilt by
                // callFriendlyView afterwards. The catch below also rebuilds them before
                // rethrowing, so a failed alter still leaves a view.
                dropDependentViews(repository, bsession);	
                ArrayList<BformatAttr> newOrModifiedSnapshotColumns = new ArrayList<BformatAttr>();

                try	{								
                    ArrayList<BformatAttr> foundFaList = new ArrayList<BformatAttr>();

                    // 1=0 returns no rows, so this query is used only to read the current column
                    // metadata.
                    sql = "SELECT * FROM B_SNAPSHOT_" + repository.getMasterRepositoryId() + " where 1=0";
                    stmt = conn.prepareStatement(sql);	

                    ResultSet rs = stmt.executeQuery();

                    ResultSetMetaData rsMetadata = rs.getMetaData();
                    int numColumns               = rsMetadata.getColumnCount();

                    for (int i = 1; i < numColumns + 1; i++) {
                        String columnName = rsMetadata.getColumnName(i);

                        // These columns are maintained apart from the format attributes and are
                        // never dropped or altered here.
                        if (columnName.equalsIgnoreCase("ITEM_ID")) {
                            // Do nothing
                        } else if (columnName.equalsIgnoreCase("DATA_LAST_UPDATE_DATETIME")) {
                            // Do nothing
                        } else if (columnName.equalsIgnoreCase("KEY_VALUE_JSON")) {
                            // Do nothing
                        } else {
                            BformatAttr foundFa = findSnapshotColumn(snapshotColumns, columnName);

                            // A table column with no matching configured attribute is removed,
                            // index first and then column. Its name is recorded so the index
                            // rebuild pass below skips it.
                            if (foundFa == null) {
                                processedSnapshotColumns.add(columnName);
                                dropSnapshotIndex(repository.getMasterRepositoryId(), columnName, conn, bsession);
                                dropSnapshotColumn(repository.getMasterRepositoryId(), columnName, conn);
                            } else {
                                foundFaList.add(foundFa);
                                String columnTypeName    	= rsMetadata.getColumnTypeName(i);
                                int columnPrecision         = rsMetadata.getPrecision(i);
                                int columnScale         	= rsMetadata.getScale(i);                            	
                                boolean isCurrentlyRepeatable = determineIfRepeatable(foundFa.getFormatAttrId(), currentRepeatableColumnMap);

                                // The column's index is dropped before the column is modified and
                                // added back only after the ALTER runs. If the ALTER SQL is null
                                // or too short, the column is left without that index until a
                                // later rebuild.
                                if (shouldAlterSnapshotColumn(rsMetadata, i, foundFa, columnTypeName, columnPrecision, columnScale, isCurrentlyRepeatable, indexedFAmap, bsession)) {
                                    processedSnapshotColumns.add(columnName);
                                    dropSnapshotIndex(repository.getMasterRepositoryId(), columnName, conn, bsession);

                                    sql = constructAlterModifyTableSQL(repository.getMasterRepositoryId(), foundFa, columnTypeName, columnPrecision, conn, bsession);

                                    if (sql != null) {
                                        // Only non-null SQL longer than one character is executed.
                                        // Anything else means no change for this column.
                                        if (sql.length() > 1) {
                                            PreparedStatement stmt2 =  conn.prepareStatement(sql);
                                            stmt2.execute();                               
                                            stmt2.close();

                                            newOrModifiedSnapshotColumns.add(foundFa);

                                            // new or modified columns let's add those to the respective indexes                                            
                                            addSnapshotIndex(repository.getMasterRepositoryId(), foundFa, conn);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    rs.close();
                    stmt.close();

                    if (snapshotColumns != null) {
                        if (snapshotColumns.size() > 0) {
                            Iterator<?> iter = snapshotColumns.iterator();

                            while (iter.hasNext()) {
                                Object iterObj = iter.next();
                                BformatAttr col = null;

                                // Elements may be BformatAttr or BrepositoryFmtAttrMapping. Any
                                // other element type throws ClassCastException.
                                if (iterObj instanceof BformatAttr)
                                    col = (BformatAttr)iterObj;
                                else {
                                    BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping)iterObj;
                                    col = rfam.getBformatAttr();
                                }

                                // Snapshot columns are named F_<formatAttrId>, e.g. attribute 42
                                // is column F_42. A configured attribute with no such column
                                // already in the table is added.
                                String colFName = "F_" + col.getFormatAttrId();

                                BformatAttr foundFa = findSnapshotColumn(foundFaList, colFName);

                                if (foundFa == null) {
                                    sql = constructAlterAddTableSQL(repository.getMasterRepositoryId(), col, conn, bsession);

                                    if (sql != null) {
                                        if (sql.length() > 0) {
                                            PreparedStatement stmt2 =  conn.prepareStatement(sql);
                                            stmt2.execute();            
                                            stmt2.close();            

                                            newOrModifiedSnapshotColumns.add(col);
                                            processedSnapshotColumns.add(colFName);

                                            // Index the newly added column
                                            addSnapshotIndex(repository.getMasterRepositoryId(), col, conn);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    /*** Rebuild the indexes of the columns that were not added, altered or dropped above ***/
                    if ((snapshotColumns != null) && (snapshotColumns.size() > 0))
                    {
                        // The rebuild is skipped when the processed list is at least as long as
                        // snapshotColumns. This is a count comparison, not a name match.
                        if (processedSnapshotColumns.size() < snapshotColumns.size()) {                            
                            Iterator<?> iter = snapshotColumns.iterator();

                            while (iter.hasNext()) {
                                Object iterObj = iter.next();
                                BformatAttr col = null;

                                if (iterObj instanceof BformatAttr)
                                    col = (BformatAttr)iterObj;
                                else {
                                    BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping)iterObj;
                                    col = rfam.getBformatAttr();
                                }

                                String colFName = "F_" + col.getFormatAttrId();

                                profileFacade.isFormatAttrRepoRelationalIndexColumn(repository.getMasterRepositoryId(), col.getFormatAttrId());

                                if (DataAccessHelper.isPostgreSQL)
                                    profileFacade.isFormatAttrRepoPostgresCIRelationalIndexColumn(repository.getMasterRepositoryId(), col.getFormatAttrId());

                                profileFacade.isFormatAttrLinkRelJoinColumn(col.getFormatAttrId());

                                // Columns left untouched above get their index dropped and
                                // re-created, so every configured column ends up with current
                                // indexes.
                                if (processedSnapshotColumns.contains(colFName) == false) 
                                {
                                    dropSnapshotIndex(repository.getMasterRepositoryId(), colFName, conn, bsession);
                                    addSnapshotIndex(repository.getMasterRepositoryId(), col, conn);
                                }
                            }
                        }
                    }

                    // All column drops, adds, alters and index rebuilds on this path are committed
                    // together here.
                    conn.commit();	
                } catch (Exception ee) {
                    // Need to ensure new view is created
                    callFriendlyView(repository, languagesUsed, langList, bsession, conn);
                    throw ee;
                }

                // Language columns are handled only after the base column changes are committed.
                if (languagesUsed)
                    storeSnapshotTableHandleMultiLanguages(bsession, repository, langList, snapshotColumns, currentRepeatableColumnMap, indexedFAmap, conn);

                callFriendlyView(repository, languagesUsed, langList, bsession, conn);

                // snapshotJobType must be a numeric string; a null or non-numeric value throws
                // here after the table changes are already committed. Types 0 and 1 repopulate
                // every column whether or not the repository has items. Other types repopulate
                // only the columns added or modified above, and only when the repository has
                // items.
                int snapshotJobTypeInt = (new Long(snapshotJobType)).intValue();

                if ((snapshotJobTypeInt == 0) || (snapshotJobTypeInt == 1)) {
                    jobId = startSnapshotPopulationJob(repository, snapshotColumns, snapshotJobType, dropSnapshotTableInd, bsession);
                } else {
                    // Populate only the new or modified columns
                    if (newOrModifiedSnapshotColumns.size() > 0) {
                        if (repositoryHasItems(repository.getMasterRepositoryId(), conn))
                            jobId = startSnapshotPopulationJob(repository, newOrModifiedSnapshotColumns, snapshotJobType, dropSnapshotTableInd, bsession);
                    }
                }
            }
        } catch (Exception e) {
            throw e;	
        } finally {
            try {
                if (stmt != null)
                    stmt.close();	
            } catch (Exception ee) {}

            // The connection is closed only if CustomDbConnection opened it locally.
            if (customConnection != null)
                customConnection.closeIfLocal();
        }

        getLogger().log(Level.FINE, "Exit");
        return jobId;
    }

	/**
	 * Creates or reconciles one language table per non-default language. snapshotColumns may hold
	 * BformatAttr or BrepositoryFmtAttrMapping elements. A single commit at the end covers the
	 * work for every language.
	 */
	private void storeSnapshotTableHandleMultiLanguages (
			Bsession bsession, BmasterRepository repository, List<Blanguage> langList, 
			ArrayList <?> snapshotColumns, 
			HashMap<Long,?> currentRepeatableColumnMap,
			HashMap<Long,Long> indexedFAmap,
			Connection conn
			) throws Exception {

		ArrayList <String> processedSnapshotColumns =  new ArrayList <String> (); 
		PreparedStatement stmt = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String sql = null;

		try {
			Long repositoryId = repository.getMasterRepositoryId();

			Iterator<Blanguage> iter = langList.iterator();
			while (iter.hasNext()) {
				Blanguage lang = iter.next();
				boolean isDefaultLanguage = false;
				// The default language is skipped, so it never gets a language extension table.
				if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
					isDefaultLanguage  = true;
				}
				if (isDefaultLanguage) {
					continue;
				}

				boolean exists = doesSnapshotTableExist(repositoryId, "_" + lang.getExtension(), conn);
				if (!exists) {

					// create the table using columns from repositoryFormatAttributeMapping...
					// with translatable columns (B_FORMAT_ATTR.MULTI_LANG_SUPPORT_IND)
					createSnapshotLanguageExtTable (repositoryId, snapshotColumns, lang, bsession, conn);

				} else {
					// check the current table columns with the list of snapshot columns...
					// first check for extra columns that need to be removed...
					// check for columns whose format changed
					// check for MULTI_LANG_SUPPORT_IND columns that don't exist

					ArrayList <BformatAttr> foundFaList = new ArrayList <BformatAttr> ();

					// "where 1=0" returns no rows, only the column metadata. Hyphens in the
					// extension become underscores: repository 12 with extension "en-US" reads
					// B_SNAPSHOT_12_en_US.
					sql = "SELECT * FROM B_SNAPSHOT_" + repository.getMasterRepositoryId() + "_" + lang.getExtension().replace("-", "_") + " where 1=0";
					st = conn.prepareStatement (sql);
					rs = st.executeQuery();
					ResultSetMetaData rsMetadata = rs.getMetaData();
					int numColumns = rsMetadata.getColumnCount();

					for (int i = 1; i < numColumns + 1; i++) {
						String columnName = rsMetadata.getColumnName(i);
						// ITEM_ID is not a format attribute column, so it is never dropped or
						// altered.
						if (columnName.equalsIgnoreCase("ITEM_ID")) {
							continue;
						}
						BformatAttr foundFa = findSnapshotColumn (snapshotColumns, columnName);
						// A column with no matching snapshot attribute is dropped from the
						// language table.
						if (foundFa == null) {
							processedSnapshotColumns.add(columnName);
							dropSnapshotLanguageColumn (repository.getMasterRepositoryId(), columnName, conn, lang.getExtension(), bsession);
						} else {
							// Records attributes that already have a column, so the add pass below
							// only adds the missing ones.
							foundFaList.add(foundFa);

							String columnTypeName = rsMetadata.getColumnTypeName(i);
							int columnPrecision = rsMetadata.getPrecision(i);
							int columnScale = rsMetadata.getScale(i);

							boolean isCurrentlyRepeatable = determineIfRepeatable (foundFa.getFormatAttrId(), currentRepeatableColumnMap);
							boolean shouldAlter = shouldAlterSnapshotColumn (rsMetadata, i, foundFa, columnTypeName, columnPrecision, columnScale, isCurrentlyRepeatable, indexedFAmap, bsession);
							if (shouldAlter) {
								processedSnapshotColumns.add(columnName);								
								sql = constructAlterModifyTableSQL (repositoryId, foundFa, columnTypeName, columnPrecision, conn, bsession, "_" + lang.getExtension());

								if (sql != null && sql.length() >  0) {
									stmt = conn.prepareStatement (sql);
									stmt.execute();
									stmt.close();
								}
							}

						}
					}

					// new translatable columns, add them...
					if (snapshotColumns != null && snapshotColumns.size() > 0) {
						Iterator<?> iter2 = snapshotColumns.iterator();
						while (iter2.hasNext()) {

							Object iterObj = (Object) iter2.next();

							BformatAttr col = null;

							if (iterObj instanceof BformatAttr) {
								col = (BformatAttr) iterObj;
							} else {	
								BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iterObj;
								col = rfam.getBformatAttr();
							}

							// Only attributes with MULTI_LANG_SUPPORT_IND = 1 get a column in a
							// language table.
							if (col.getMultiLangSupportInd() != null && col.getMultiLangSupportInd().intValue() == 1) {

								// Snapshot columns are named F_<formatAttrId>. For example,
								// attribute 42 maps to F_42.
								String colFName = "F_" + col.getFormatAttrId();
								BformatAttr foundFa = findSnapshotColumn (foundFaList, colFName);
								if (foundFa == null) {

									sql = constructAlterAddTableSQL(repositoryId, col, conn, bsession, "_" + lang.getExtension());
									if (sql != null && sql.length() >  0) {
										stmt = conn.prepareStatement (sql);
										stmt.execute();
										stmt.close();
									}

								}

							}
						}
					}
				}
			}

			if (st != null) {
				st.close();
			}
			conn.commit ();
		} catch (Exception ee) {

			throw ee;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ig) {

			}

			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ig) {

			}

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ig) {

			}

		}

	}

	/**
	 * Doubles single quotes for use inside a '...' SQL literal, so a'b becomes a''b. Null passes
	 * through as null.
	 */
	private static String quoteLiteral (String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Doubles ']' for use inside a [ ] identifier, so x]y becomes x]]y.
	 */
	private static String bracketName (String value) {
		return value == null ? null : value.replace("]", "]]");
	}

	/**
	 * Doubles '"' for use inside a PostgreSQL double-quoted identifier.
	 */
	private static String quoteName (String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * A null or empty map gives false. Keys are compared by intValue, not by Long equality.
	 * formatAttrId must be non-null whenever the map has entries.
	 */
	private static boolean determineIfRepeatable (Long formatAttrId, HashMap<Long,?> currentRepeatableColumnMap) {
		boolean found  = false;
		if (currentRepeatableColumnMap != null && currentRepeatableColumnMap.size() > 0) {
			Iterator<Long> iter = currentRepeatableColumnMap.keySet().iterator() ;
			while (!found && iter.hasNext()) {
				Long fId = iter.next ();
				if (formatAttrId.intValue() == fId.intValue()) {
					found = true;
				}
			}
		} 
		return found;
	}	

	/**
	 * Builds the main friendly view, then the key-value view, then one view per non-default
	 * language when languagesUsed is true. The view is named after the tab name, or after the
	 * repository name when snapshot.view.use.repo.name is "1".
	 */
	private void callFriendlyView (BmasterRepository repository, boolean languagesUsed, List <Blanguage> langList, Bsession bsession, Connection conn) throws Exception {

		String cmd = null;

		CallableStatement st = null;
		PreparedStatement prepSt = null;

		try {

			MasterRepositoryObject mro = getMasterRepository (repository.getMasterRepositoryId(), bsession);
			String viewName = mro.getMasterRepository().getTabName();
			String viewType = envMgr.getConfig ("snapshot.view.use.repo.name", "0");
			if (viewType != null && viewType.equals ("1")) { // use repo name instead of tabname
				viewName = mro.getMasterRepository().getName();
			}

			String useRestrictedNameStr = envMgr.getConfig ("snapshot.view.use.restricted.name", "0");
			int useRestrictedName = 0;
			// Only "1" (after trimming) enables restricted names. Any other value, including null,
			// leaves 0.
			if (useRestrictedNameStr != null && useRestrictedNameStr.trim().equals ("1")) {
				useRestrictedName = 1;
			}


			// The non-PostgreSQL procedure takes a third argument, the restricted-name flag. The
			// PostgreSQL one takes two.
			if (!DataAccessHelper.isPostgreSQL) {
				cmd = "{call epim_create_friendly_view(?,?,?)}";
				st = conn.prepareCall (cmd);
				st.setString(1, viewName);
				st.setString(2, mro.getMasterRepository().getName());
				st.setInt(3, useRestrictedName);

				st.execute();

				ResultSet rs = st.getResultSet ();
				rs.next ();
				// Drains any further result sets from the procedure before the commit.
				while (st.getMoreResults ()) {
					System.out.println ("rs");
				}
				conn.commit();
				st.close();
			} else {
				cmd = "{call epim_create_friendly_view(?,?)}";
				st = conn.prepareCall (cmd);
				st.setString(1, viewName);
				st.setString(2, mro.getMasterRepository().getName());

				st.execute();
				conn.commit();
				st.close ();				
			}

			createFriendlyKVView (repository, bsession, conn);
			if (languagesUsed) {

				cmd = "{call epim_create_friendly_lang_view(?,?,?,?)}";
				// One callable statement is reused for all languages. Its parameters are
				// overwritten on each pass.
				st = conn.prepareCall (cmd);

				Iterator <Blanguage> iter	 = langList.iterator();
				while (iter.hasNext()) {

					Blanguage lang = iter.next();
					boolean isDefaultLanguage = false;
					if (lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
						isDefaultLanguage  = true;
					}
					if (isDefaultLanguage) {
						continue;
					}


					// Produces language views such as MyView_en_US. The same hyphen-to-underscore
					// rule applies to the suffix argument.
					String langViewName = viewName + "_" + lang.getExtension().replace("-", "_");
					st.setString(1, langViewName);
					st.setString(2, "_" + lang.getExtension().replace("-", "_"));
					st.setString(3, mro.getMasterRepository().getName());
					st.setInt(4, useRestrictedName);

					st.execute();
					conn.commit();

				}
				st.close();						
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ig) {

			}

			try {
				if (prepSt != null) {
					prepSt.close();
				}
			} catch (Exception ig) {

			}

		}
	}

	/**
	 * Runs only when the repository does not use the snapshot key-value column and
	 * IncludeSnapshotKvInd is 1. It creates B_SNAPSHOT_<id>_KV if it is absent, then drops and
	 * recreates the <viewName>_KV view over it.
	 */
	private void createFriendlyKVView (BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {

		PreparedStatement prepSt = null;

		try {

			MasterRepositoryObject mro = getMasterRepository (repository.getMasterRepositoryId(), bsession);
			if (!mro.getUseSnapshotKeyValueColumn()) {

				if (repository.getIncludeSnapshotKvInd() != null && repository.getIncludeSnapshotKvInd().intValue() == 1) {
					boolean kvExists = doesSnapshotKeyValueTableExist (repository.getMasterRepositoryId(), conn);
					if (!kvExists) {
						createSnapshotKVTable (repository, bsession, conn);
					}

					String viewName = mro.getMasterRepository().getTabName();
					String viewType = envMgr.getConfig ("snapshot.view.use.repo.name", "0");
					if (viewType != null && viewType.equals ("1")) { // use repo name instead of tabname
						viewName = mro.getMasterRepository().getName();
					}

					String snapKVTableName = "B_SNAPSHOT_" + repository.getMasterRepositoryId().intValue() + "_KV";
					String kvName = viewName + "_KV";

					// The view is dropped first so that CREATE VIEW does not fail on an existing
					// view. The name is escaped as a literal for the lookup and as a bracketed
					// identifier for the drop.
					String sql = "if exists(SELECT name from sysobjects where name='" + quoteLiteral (kvName) + "' and type = 'V') drop view dbo.[" + bracketName (kvName) + "];  ";				
					if (DataAccessHelper.isPostgreSQL) {
						sql = "drop view if exists \"" + quoteName (kvName) + "\";  ";
					}
					prepSt = conn.prepareStatement (sql);
					prepSt.execute();
					prepSt.close();


					sql = "CREATE VIEW dbo.[" + bracketName (kvName) + "] AS SELECT ITEM_ID as InternalRecordId, "
							+ "KeyName" + ", "
							+ "KeyRestrictedName" + ", "
							+ "KeyValue" + ", "
							+ "KeySequence"
							+ " FROM " + snapKVTableName;
					if (DataAccessHelper.isPostgreSQL) {
						sql = "CREATE OR REPLACE VIEW \"" + quoteName (kvName) + "\" AS SELECT ITEM_ID as InternalRecordId, "
								+ "KeyName" + ", "
								+ "KeyRestrictedName" + ", "
								+ "KeyValue" + ", "
								+ "KeySequence"
								+ " FROM " + snapKVTableName;
					}
					prepSt = conn.prepareStatement (sql);
					prepSt.execute();
					conn.commit ();

					prepSt.close();			
				}


			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (prepSt != null) {
					prepSt.close();
				}
			} catch (Exception ig) {

			}

		}
	}

	/**
	 * Drops views under both the old tab name and the repository name, committing each drop, then
	 * rebuilds them through callFriendlyView.
	 */
	private void recreateFriendlyView (String oldTabName, BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {

		String cmd = null;

		PreparedStatement st = null;

		try {
			cmd = "if exists (select name from sysobjects where name = '" + quoteLiteral (oldTabName) + "' and type = 'V') ";
			cmd += "drop view dbo.[" + bracketName (oldTabName) + "]";
			if (DataAccessHelper.isPostgreSQL) {
				cmd = "drop view if exists \"" + quoteName (oldTabName) + "\"";
			}

			st = conn.prepareStatement (cmd);
			st.execute();
			conn.commit();
			st.close();

			cmd = "if exists (select name from sysobjects where name = '" + quoteLiteral (repository.getName()) + "' and type = 'V') ";
			cmd += "drop view dbo.[" + bracketName (repository.getName()) + "]";
			if (DataAccessHelper.isPostgreSQL) {
				cmd = "drop view if exists \"" + quoteName (repository.getName()) + "\"";
			}

			st = conn.prepareStatement (cmd);
			st.execute();
			conn.commit();

			List <Blanguage> langList = null;
			boolean languagesUsed = false;
			// Languages are loaded only when SnapshotLangInd is 1. Otherwise langList stays null
			// and is not read.
			if ((repository.getSnapshotLangInd () != null) &&
					(repository.getSnapshotLangInd().intValue() == 1)) {
				languagesUsed = true;
			}

			if (languagesUsed) {
				AdminFacade adminFacade = AdminFacade.getNewInstance();
				langList = adminFacade.getLanguageList(bsession); 
			}

			callFriendlyView (repository, languagesUsed, langList, bsession, conn);

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception ig) {

			}

		}
	}

	/**
	 * Opens its own connection and drops every view that depends on B_SNAPSHOT_<id>. PostgreSQL
	 * finds these views through the pg_depend and pg_rewrite catalogs. Other databases use
	 * sp_depends.
	 */
	public static void dropDependentViews (BmasterRepository repository, Bsession bsession) throws Exception {
		

		CallableStatement cmd = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection ();
			Connection conn = customConnection.getConnection();


			if (DataAccessHelper.isPostgreSQL) {
				String cmdSql = "SELECT distinct dependent_view.relname as dependent_view "
						+ "FROM pg_depend "
						+ "JOIN pg_rewrite ON pg_depend.objid = pg_rewrite.oid "
						+ "JOIN pg_class as dependent_view ON pg_rewrite.ev_class = dependent_view.oid "
						+ "JOIN pg_class as source_table ON pg_depend.refobjid = source_table.oid "
						+ "JOIN pg_attribute ON pg_depend.refobjid = pg_attribute.attrelid "
						+ "    AND pg_depend.refobjsubid = pg_attribute.attnum "
						+ "JOIN pg_namespace dependent_ns ON dependent_ns.oid = dependent_view.relnamespace "
						+ "JOIN pg_namespace source_ns ON source_ns.oid = source_table.relnamespace "
						+ "WHERE source_table.relname ilike ? "
						+ "AND pg_attribute.attnum > 0 ";
				cmd = conn.prepareCall (cmdSql);
				cmd.setString(1, "B_SNAPSHOT_" + repository.getMasterRepositoryId().intValue());

				boolean hasResultSet = cmd.execute();
				if (hasResultSet) {
					rs = cmd.getResultSet();
					while (rs.next()) {
						String name = rs.getString(1);
						
						String sql = "drop view if exists \"" + quoteName (name) + "\"";
						st = conn.prepareStatement (sql);
						st.execute();
						conn.commit();
					}		
				}
			} else {

				String cmdSql = "{? = call dbo.sp_depends(?)}";
				cmd = conn.prepareCall (cmdSql);
				cmd.registerOutParameter(1, java.sql.Types.INTEGER);
				cmd.setString(2, "B_SNAPSHOT_" + repository.getMasterRepositoryId().intValue());

				boolean hasResultSet = cmd.execute();
				if (hasResultSet) {
					rs = cmd.getResultSet();
					while (rs.next()) {
						String name = rs.getString(1);
						String type = rs.getString(2);

						// sp_depends lists every kind of dependent object. Only rows typed "view"
						// are dropped.
						if (type.equalsIgnoreCase ("view")) {

							String sql = "";
							try {
								int dotPos = name.indexOf(".");
								// Only the part after the first dot is bracketed: dbo.my]view
								// becomes dbo.[my]]view].
								if (dotPos > 0) {
									String first = name.substring(0, dotPos);
									name = first + ".[" + bracketName (name.substring(dotPos + 1)) + "]"; 
								}

								sql = "drop view " + name;
								st = conn.prepareStatement (sql);
								st.execute();
								conn.commit();
							} catch (Exception e) {

								// A failed drop is printed and skipped, so the remaining views are
								// still attempted.
								System.out.println ("error attempting to drop view: " + sql);

							}
						}
					}		
				}

			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ig) {

			}

			try {
				if (cmd != null) {
					cmd.close();
				}
			} catch (Exception ig) {

			}

			try {
				if (st != null) {
					st.close ();
				}
			} catch (Exception ig) {

			}

			try {
				if (customConnection != null) {
					customConnection.closeIfLocal ();
				}
			} catch (Exception ig) {
				// Unlike the other close failures, a failure to release the connection is
				// rethrown.
				throw ig;
			}			
		}


	}

	/**
	 * The first matching rule decides, in this order: a type mismatch; an attribute becoming
	 * repeatable while the column precision is under 100000; a column that was repeatable and no
	 * longer is, with precision over 100000; a VARCHAR size mismatch; a DECIMAL precision or scale
	 * mismatch.
	 */
	private static boolean shouldAlterSnapshotColumn(ResultSetMetaData rsMetadata, int i, BformatAttr foundFa, String columnTypeName,
			int columnPrecision, int columnScale, 
			boolean isCurrentlyRepeatable,
			HashMap<Long,Long> indexedFAmap,
			Bsession bsession) throws Exception {

		boolean different = false;

		String varcharLeaveAloneSizeStr = envMgr.getConfig ("snapshot.varchar.leave.alone.max", "250");
		String snapshotProfileSyncStr = envMgr.getConfig ("snapshot.profile.sync", "true");
		
		boolean snapshotProfileSync = true;
		if (snapshotProfileSyncStr.trim().equalsIgnoreCase ("false")) {
			snapshotProfileSync = false;
		}

		
		// A non-numeric snapshot.varchar.leave.alone.max throws NumberFormatException.
		int varcharLeaveAloneSize = (new Long (varcharLeaveAloneSizeStr)).intValue();
		
		boolean changingToRepeatable = false;
		if (foundFa.getRepeatableInd() != null && foundFa.getRepeatableInd().intValue() == 1) {
			changingToRepeatable = true;
		}
		boolean isIndexed = false;
		if (indexedFAmap.containsKey (foundFa.getFormatAttrId())) {
			isIndexed = true;
		}
		
		int columnType = rsMetadata.getColumnType(i);
		
		String faColType = foundFa.getDataType();
		// If the data type is missing, the attribute is reloaded. The size, precision and scale
		// checks below then read from the reloaded object.
		if (faColType == null) {
			ProfileFacade profileFacade = ProfileFacade.getInstance();
			foundFa = profileFacade.getFormatAttr (foundFa.getFormatAttrId(), bsession);
			faColType = foundFa.getDataType();			
		}

		// Maps the JDBC column type into the profile's type names so it can be compared with
		// faColType.
		String dbColType = DataAccessHelper.convertColumnDataType(columnType, faColType);
		
		if (!dbColType.equalsIgnoreCase(faColType)) {
			different = true;
		} else if (changingToRepeatable && columnPrecision < 100000) {
			different = true;
		} else if (isCurrentlyRepeatable && (! changingToRepeatable) && columnPrecision > 100000) {
			different = true;
		} else if (dbColType.equals ("VARCHAR") && columnPrecision != foundFa.getAttributeSize().intValue()) {
			if (snapshotProfileSync) { // always force the column to the profile size
	  			different = true;
			} else if (foundFa.getAttributeSize().intValue() < varcharLeaveAloneSize) {
	  			different = true;
			} else if (isIndexed) {
	  			different = true;
			} else if (
					(columnPrecision < varcharLeaveAloneSize) && 
					(foundFa.getAttributeSize().intValue() >= DataAccessHelper.getMaxVarcharLength())
					) {
	  			different = true;
			}
		} else if (dbColType.equals ("DECIMAL")) {
			// A null precision or scale counts as 0. DECIMAL(10,0) therefore matches an attribute
			// with neither value set only if the column precision is 0.
			int faPrecision = 0;
			int faScale = 0;
			if (foundFa.getAttributePrecision() != null) {
				faPrecision = foundFa.getAttributePrecision().intValue();	
			}
			if (foundFa.getAttributeScale() != null) {
				faScale = foundFa.getAttributeScale().intValue();
			}
			if (columnPrecision != faPrecision ||
					columnScale != faScale) {
				different = true;
			}
		}

		return different;
	}

	public void deleteSnapshotTable (Long repositoryId) throws Exception {
		
		getLogger().log (Level.FINE, "Enter - repository ID: " + repositoryId);
		CustomDbConnection customConnection = null;
		try {
			getLogger().log (Level.FINE, "Enter");
			customConnection = new CustomDbConnection ();			
			Connection conn = customConnection.getConnection();

			String ifExistsStr = "";
			String cascadeStr = "";
			// On PostgreSQL, IF EXISTS tolerates tables that are already gone, and CASCADE also
			// drops dependent views.
			if (DataAccessHelper.isPostgreSQL) {
				ifExistsStr = " IF EXISTS ";
				cascadeStr = " CASCADE";
			}
			
			// Drops the key-value table first, then the main table, then the validation table.
			String sql = "DROP TABLE " + ifExistsStr + "B_SNAPSHOT_" + repositoryId + "_KV" + cascadeStr;
			PreparedStatement stmt = conn.prepareStatement (sql);
			try {
				stmt.execute();
			} catch (Exception e) {
				// Not every repository has a key-value table; its absence does not stop the other drops.
			}
			stmt.close ();

			sql = "DROP TABLE " + ifExistsStr + "B_SNAPSHOT_" + repositoryId + cascadeStr;
			stmt = conn.prepareStatement (sql);
			stmt.execute();
			conn.commit ();
			stmt.close ();

			sql = "DROP TABLE " + ifExistsStr + "B_SNAP_VALIDATION_" + repositoryId + cascadeStr;
			stmt = conn.prepareStatement (sql);
			stmt.execute();
			stmt.close ();
		}catch (Exception e) {
			
		} finally {
			if (customConnection != null) {
				customConnection.closeIfLocal ();			
			}
		}

		getLogger().log (Level.FINE, "Exit");
	}	

private static Long startSnapshotPopulationJob(BmasterRepository repository, ArrayList snapshotColumns, String snapshotJobType, long dropSnapshotTableInd, Bsession bsession) throws Exception {
        Long jobId = null;
        try { 
            Bjob job = new Bjob();
            BjobHistory bjHistory = new BjobHistory();
            // One timestamp is shared by next execution time, start time and history date so the
            // job and its history agree.
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            job.setNextExecutionTime(ts);
            // The job and its history row both carry type code 18; keep the two in step.
            job.setJobTypeCode(String.valueOf(18));
            job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
            job.setAutoExecuteInd(new Long(0));
            job.setUserId(bsession.getBuser().getUserId());
            job.setStartTime(ts);
            job.setBmasterRepository(repository);
            HashMap<String, String> addHash = new HashMap<String, String>();
            String faIdList ="";
            boolean first = true;
            if(snapshotColumns != null) {
                Iterator iter = snapshotColumns.iterator();
                while(iter.hasNext()) {
                    BformatAttr fa = null;
                    Object iterObj = iter.next();
                    if(iterObj instanceof BformatAttr) {
                        fa = (BformatAttr) iterObj;
                    }
                    else {
                        // Elements are either format attributes or repository mappings of them;
                        // any other element type fails here with a ClassCastException.
                        BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping) iterObj;
                        fa = rfam.getBformatAttr();
                    }                
                    if(first) {
                        first= false;
                    }
                    else {
                        faIdList += ",";                    
                    }
                    // Ids are joined in list order with commas, e.g. attributes 12, 7 and 30 give
                    // "12,7,30"; an empty list gives an empty string, but the keys below are still
                    // written.
                    faIdList +=  fa.getFormatAttrId().toString();
                }    
                // These keys are written only when snapshotColumns is non-null; with null the job
                // carries no additional XML at all, not even the population type.
                addHash.put("formatAttrId", faIdList);
                addHash.put("SNAPSHOT_POPULATION_TYPE", snapshotJobType);
                // Only the value 1 sets the drop flag; any other value leaves the key out.
                if(dropSnapshotTableInd == 1) {
                    addHash.put("_SNAPSHOT_DROP_TABLE", "1");
                }        
                String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);
                job.setAdditionalXmlData(addXML);
            }
            // The history row records the application server context taken from configuration.
            bjHistory.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
            bjHistory.setJobDate(ts);
            bjHistory.setUserLogin(bsession.getBuser().getLogin());
            bjHistory.setStatus(EPIMConstants.SNAPSHOT_JOB_QUEUE);
            bjHistory.setTotalTransactionsRequired(Long.valueOf("0"));
            bjHistory.setTotalTransactionsGenerated(Long.valueOf("0"));
            bjHistory.setNumErrors(Long.valueOf("0"));
            bjHistory.setJobTypeCode(Integer.toString(18));
            bjHistory.setBmasterRepository(repository);
            JobsFacade jobsFacade = JobsFacade.getNewInstance();
            if (jobsFacade == null){
                jobsFacade = JobsFacade.getNewInstance();
            }
            job = jobsFacade.storeJobAndSnapshotPopulationHistory(job, bjHistory, bsession, null);
            // jobId stays null when the store returns no job.
            if(job != null) {
                jobId = job.getJobId();
            }
            
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return jobId;
    }

    public List<BlinkRelationship> getParentLinkRelationshipList(Long parentRepositoryId, Bsession bsession) throws CatalogException {
        return getParentLinkRelationshipList(parentRepositoryId, false, bsession);

    }

    public List<BlinkRelationship> getParentLinkRelationshipList(Long parentRepositoryId, boolean getDetails, Bsession bsession) throws CatalogException {
        return getParentLinkRelationshipList(parentRepositoryId, getDetails, true, bsession);
    }

    private List<BlinkRelationship> getParentLinkRelationshipList(Long parentRepositoryId, boolean getDetails, boolean checkSecurity, Bsession bsession) throws CatalogException {

        List<BlinkRelationship> parentLinkRelationshipList = new ArrayList<BlinkRelationship>();

        CustomHibernateSession chSession = null;
        boolean sessionSupplied = false;
        try {
            getLogger().log(Level.INFO, "Enter - parentRepositoryId: " + parentRepositoryId);
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // A null parent gives an empty list rather than an error; the finally block still
            // closes the session.
            BmasterRepository parent = getMasterRepositoryLite(parentRepositoryId, bsession);
            if (parent == null) {
                return parentLinkRelationshipList;
            }

            // Get the link relationships for the parent
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // Only relationships whose owning repository is the given parent are read.
            SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", parentRepositoryId);
            searchCriteria.add(mySearchCriteria);

            mySearchCriteria = new SearchCriteria("subTypeCode", "<>", "99");

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            // Results are ordered by link name ascending and that order is kept in the returned
            // list.
            SortCriteria mySort = new SortCriteria("name");
            mySort.setAscending();
            sortCriteria.add(mySort);

            List<BlinkRelationship> tempLinkRelList = DataAccessHelper.executeQuery(bsession, session, new BlinkRelationship(), searchCriteria, sortCriteria);
            // Skip sub type 99 links and links to child repositories the user cannot see
            Iterator<BlinkRelationship> tempLinkRelIterator = tempLinkRelList.iterator();
            while (tempLinkRelIterator.hasNext()) {
                BlinkRelationship linkRel = tempLinkRelIterator.next();
                // Sub type 99 links are dropped here, after the query, before any security check.
                if (linkRel.getSubTypeCode() != null && linkRel.getSubTypeCode().equals("99")) {
                    continue;
                }
                boolean childrenVisible = true;
                // One invisible child repository hides the whole link, because showing it would
                // expose data from that child.
                if (checkSecurity) {
                    Set<BlinkChildRepository> linkChildRepositorySet = linkRel.getBlinkChildRepositories();
                    Iterator<BlinkChildRepository> linkChildIterator = linkChildRepositorySet.iterator();
                    while (linkChildIterator.hasNext()) {
                        BlinkChildRepository linkChildRepository = linkChildIterator.next();

                        BmasterRepository child = getMasterRepositoryLite(linkChildRepository.getBmasterRepository().getMasterRepositoryId(), bsession);

                        if (child == null) {
                            childrenVisible = false; // user doesn't have security to see a child.  Don't allow link to show because that would allow user to see data to which they don't have access
                        }
                       
                    }
                }
                if (childrenVisible) {
                    parentLinkRelationshipList.add(linkRel);
                }
            }
            // Touch the join conditions, operations, child repository and display attributes so they are loaded
            Iterator<BlinkRelationship> linkIter = parentLinkRelationshipList.iterator();
            while (linkIter.hasNext()) {
                BlinkRelationship blinkRelationship = linkIter.next();
                Iterator iter = blinkRelationship.getBlinkJoinConditions().iterator();
                while (iter.hasNext()) {
                    iter.next();
                }

                iter = blinkRelationship.getBlinkOperations().iterator();
                while (iter.hasNext()) {
                    iter.next();
                }

                // Only the first child repository's display attributes are loaded; any further
                // child entries are left as they are.
                iter = blinkRelationship.getBlinkChildRepositories().iterator();
                if (iter.hasNext()) {
                    BlinkChildRepository linkChildRepository = (BlinkChildRepository) iter.next();
                    Iterator childIterator = linkChildRepository.getBlinkDisplayAttrs().iterator();
                    while (childIterator.hasNext()) {
                        childIterator.next();
                    }
                }

                // The repository links collection is replaced with an empty set so it is never
                // lazily loaded once the session is closed; callers always see it empty.
                blinkRelationship.setBrepositoryLinks(new HashSet<>());

                if (blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId() != null) {
                    iter = blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId().iterator();
                    // Reading one element is enough to initialize the whole lazy set.
                    if (iter.hasNext()) {
                        iter.next();
                    }
                }
            }
        } catch (Exception e) {
            // Failures are wrapped with the parent repository id as the message argument.
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {parentRepositoryId};
            throw new CatalogException("repository.facade", "repository.facade.error.getParentLinkRelationshipList", vargs, e, bsession);
        } finally {
            try {
                // Closes the Hibernate session on every path, including the early empty-list
                // return; a failure to close is rethrown as a CatalogException.
                if (!sessionSupplied && chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {parentRepositoryId};
                throw new CatalogException("repository.facade", "repository.facade.error.getParentLinkRelationshipList", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return parentLinkRelationshipList;
    }

    public List<BlinkRelationship> getChildLinkRelationshipList(Long childRepositoryId, Bsession bsession) throws CatalogException {
        return getChildLinkRelationshipList(childRepositoryId, true, bsession);
    }

    private List<BlinkRelationship> getChildLinkRelationshipList(Long childRepositoryId, boolean checkSecurity, Bsession bsession) throws CatalogException {
        List<BlinkRelationship> childLinkRelationshipList = new ArrayList<BlinkRelationship>();
        CustomHibernateSession chSession = null;
        // Details are always loaded for child links.
        boolean getDetails = true;
        try {
            getLogger().log(Level.INFO, "Enter - childRepositoryId: " + childRepositoryId);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            BmasterRepository child = getMasterRepositoryLite(childRepositoryId, bsession);
            if (child == null) {
                return childLinkRelationshipList;
            }

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // Selects link child rows that point at the given repository, so each one leads to a
            // relationship where this repository is a child.
            SearchCriteria mySearchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", childRepositoryId);
            searchCriteria.add(mySearchCriteria);

            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
            // Child link rows are read in ascending linkChildRepositoryId order, which sets the
            // order of the returned relationships.
            SortCriteria mySort = new SortCriteria("linkChildRepositoryId");
            mySort.setAscending();
            sortCriteria.add(mySort);

            List<BlinkChildRepository> linkChildRepositoryList = DataAccessHelper.executeQuery(bsession, session, new BlinkChildRepository(), searchCriteria, sortCriteria);
            
            Iterator<BlinkChildRepository> linkChildRepositoryIterator;
            if (linkChildRepositoryList != null && linkChildRepositoryList.size() > 0) {
                linkChildRepositoryIterator = linkChildRepositoryList.iterator();
                while (linkChildRepositoryIterator.hasNext()) {
                    BlinkChildRepository linkChildRepository = linkChildRepositoryIterator.next();
                    BlinkRelationship linkRelationship = linkChildRepository.getBlinkRelationship();
                    // && binds tighter than ||, so a link is skipped when its parent is this same
                    // repository (a self-link) or when its sub type is 99, whatever the parent.
                    if (linkRelationship.getBmasterRepository() != null && linkRelationship.getBmasterRepository().getMasterRepositoryId().intValue() == childRepositoryId.intValue() || "99".equals(linkRelationship.getSubTypeCode())) {// skip links to itself and sub type 99 links
                        continue;
                    }
                    // With security checks on, a relationship is kept only when its parent
                    // repository comes back non-null for this session.
                    if (checkSecurity) {
                        BmasterRepository parent = getMasterRepositoryLite(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession);
                        if (parent != null) {
                            childLinkRelationshipList.add(linkRelationship);
                        }
                    } else {
                        childLinkRelationshipList.add(linkRelationship);
                    }
                }

                if (getDetails) {
                    if (childLinkRelationshipList != null && childLinkRelationshipList.size() > 0) {
                        Iterator<BlinkRelationship> linkIter = childLinkRelationshipList.iterator();
                        while (linkIter.hasNext()) {
                            BlinkRelationship blinkRelationship = linkIter.next();
                            Iterator iter = blinkRelationship.getBlinkJoinConditions().iterator();
                            // Only the first join condition is read, which is enough to initialize
                            // the set.
                            if (iter.hasNext()) {
                                iter.next();
                            }

                            if (blinkRelationship.getBlinkChildRepositories() != null && blinkRelationship.getBlinkChildRepositories().size() > 0) {
                                iter = blinkRelationship.getBlinkChildRepositories().iterator();
                                if (iter.hasNext()) {
                                    BlinkChildRepository linkChildRepository = (BlinkChildRepository) iter.next();
                                    // An uninitialized lazy display attribute set is replaced by a
                                    // set loaded by link relationship id, so the caller gets a
                                    // plain populated HashSet instead of a proxy that would need
                                    // the closed session.
                                    if ((linkChildRepository.getBlinkDisplayAttrs() instanceof PersistentSet) && (!(((PersistentSet) linkChildRepository.getBlinkDisplayAttrs()).wasInitialized()))) {
                                        // The second argument is passed as true.
                                        List<BlinkDisplayAttr> daList = getLinkRelationshipDispayAttrList(blinkRelationship.getLinkRelationshipId(), true, bsession);
                                        Set<BlinkDisplayAttr> set = new HashSet<BlinkDisplayAttr>();
                                        set.addAll(daList);
                                        linkChildRepository.setBlinkDisplayAttrs(set);
                                    }
                                    if (linkChildRepository.getBlinkDisplayAttrs() != null && linkChildRepository.getBlinkDisplayAttrs().size() > 0) {
                                        Iterator childIterator = linkChildRepository.getBlinkDisplayAttrs().iterator();
                                        while (childIterator.hasNext()) {
                                            childIterator.next();
                                        }
                                    }
                                }
                            }

                            // Emptied for the same reason as in the parent list: the collection
                            // must not be touched after the session closes.
                            blinkRelationship.setBrepositoryLinks(new HashSet<>());

                            if (blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId() != null) {
                                iter = blinkRelationship.getBlinkDisplayAttrsForLinkRelationshipId().iterator();
                                if (iter.hasNext()) {
                                    iter.next();
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {childRepositoryId};
            throw new CatalogException("repository.facade", "repository.facade.error.getChildLinkRelationshipList", vargs, e, bsession);
        } finally {
            try {
                // Runs on every path, including the early return when the child repository is
                // null.
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {childRepositoryId};
                throw new CatalogException("repository.facade", "repository.facade.error.getChildLinkRelationshipList", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return childLinkRelationshipList;
    }

    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, Bsession bsession) throws CatalogException{
        return getLinkRelationship(linkRelationshipId, false, bsession);
    }

    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, boolean getDetails, Bsession bsession) throws CatalogException{
        return getLinkRelationship(linkRelationshipId, getDetails, false, bsession);    // forceReload defaults to false
    }

    public BlinkRelationship getLinkRelationship(Long linkRelationshipId, boolean getDetails, boolean forceReload, Bsession bsession) throws CatalogException {
        // All id-based lookups go to the shared static link facade.
        return rlf_.getLinkRelationship(linkRelationshipId, getDetails, forceReload, bsession);
    }

    // return the parent repository ids of links whose child repository is of type 4.
    public ArrayList<Long> getRepoIdListWithLinkedToHierarchyRepo(Bsession bsession) throws Exception {
        ArrayList<Long> retList = new ArrayList<Long>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            // There is no DISTINCT, so a parent id appears once per matching child link row and
            // may repeat; with no ORDER BY the order is whatever the database returns.
            String sql = "select lr.parent_repository_id from B_LINK_CHILD_REPOSITORY lcr, b_link_relationship lr, b_master_repository mr" + 
                            " where lcr.LINK_RELATIONSHIP_ID = lr.link_relationship_id " + 
                            " and mr.master_repository_id = lcr.child_repository_id"+
                            " and mr.repository_type = 4";
                                    
            stmt = conn.prepareStatement(sql);        
            rs = stmt.executeQuery();
            if(rs != null) {
                while(rs.next()) {
                    // The id is read as an int and widened to Long.
                    retList.add(Long.valueOf(rs.getInt(1)));
                }
                rs.close();
            }
            // The statement is closed again in finally; closing an already closed JDBC statement
            // has no effect.
            stmt.close();
        }
        catch(Exception ex) {
            String str = "Problem in getRepoIdListWithLinkedHierarchySetup: " + ex.getMessage();
            getLogger().log(Level.SEVERE, str);
            Object[] vargs = { str };
            throw new CatalogException(
                    "repository.facade",
                    "getRepoIdListWithLinkedHierarchySetup",
                    vargs, bsession);
        }      
        finally {
            // Close failures are ignored so they cannot replace the list already built or the
            // exception already thrown.
            try {
                if(stmt != null) {
                    stmt.close();
                }
            }
            catch(Exception e) {
                
            }
            try {
                if(customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch(Exception e) {
                
            }
        }
        return retList;
    }

    public BlinkRelationship getLinkRelationship(String linkRelationshipName, Bsession bsession) throws CatalogException {
        BlinkRelationship blinkRelationship = null;
        CustomHibernateSession chSession = null;
        try {
            getLogger().log(Level.INFO, "Enter - linkRelationshipName: " + linkRelationshipName);
            
            
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // Names are matched with "=", so the lookup is exact.
            SearchCriteria mySearchCriteria = new SearchCriteria("name", "=", linkRelationshipName);
            searchCriteria.add(mySearchCriteria);

            // No sort is applied; with exactly one row accepted, order does not matter.
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            List<BlinkRelationship> linkRelationshipList = DataAccessHelper.executeQuery(bsession, session, new BlinkRelationship(), searchCriteria, sortCriteria);
            // Only an exact single match is returned; no match or several links with the same name
            // both give null.
            if (linkRelationshipList.size() == 1) {
                blinkRelationship = linkRelationshipList.get(0);


            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {linkRelationshipName};
            throw new CatalogException("repository.facade", "repository.facade.error.getLinkRelationship", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();

                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {linkRelationshipName};
                throw new CatalogException("repository.facade", "repository.facade.error.getLinkRelationship", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return blinkRelationship;
    }

    /**
   * This method returns a comma separated name list for the given publishing contexts. Publishing contexts
   * with type code 101 are deleted and left out of the list.
   * @param pcList List<BpubContext> A list of publishing contexts.
   * @param session Session The hibernate session holding the publishing contexts.
   * @param bsession Bsession User identifying information. 
   * @return String of comma separated publishing context names. 
   */
    public String constructPcNameList(List<BpubContext> pcList, Session session, Bsession bsession) throws Exception
      {
        // A null or empty list returns an empty string.
        String val = "";
        boolean first = true;
   
        if (pcList != null && pcList.size() > 0) 
          {
             Iterator<BpubContext> iter = pcList.iterator();
             PubFacade pubFacade = PubFacade.getNewInstance(); 
             
             while (iter.hasNext())
               {
                  BpubContext pubContext = iter.next();
                  
                  // if publishing contexts are orphaned, delete them and not include the name in the
                  // list.
                  boolean isOrphanPcDeleted = false;
                  
                  // Contexts with type code 101 are deleted and left out of the list. Example:
                  // names A, B (type 101) and C give "A, C".
                  if (pubContext.getTypeCode() != null && pubContext.getTypeCode().intValue() == 101)  
                    {
                       // orphaned and delete publishing context.
                       Long pcId = pubContext.getPubContextId();
                                                
                       // Remove pubContext instance.
                       session.evict(pubContext);
                       // The context is evicted first so this session no longer tracks it, and the
                       // flush writes pending changes before deletePubContext removes the row and
                       // its associations.
                       session.flush();
                                        
                       // Delete Publishing Context and its associations.
                       pubFacade.deletePubContext(pcId, bsession);
                       isOrphanPcDeleted = true;
                    }
                                                                                                                             
                  if (!isOrphanPcDeleted) 
                    {
                       // The separator is added only between names that are kept, so a deleted
                       // first context does not produce a leading ", ".
                       if (first) 
                         {
                            first = false;
                         }
                       else     
                         {
                            val += ", ";
                         }                                     
                        val += pubContext.getName();
                    }
               }         
           } 
        return val;
      }

    /**
     * Delete a Link Relationship.
     *
     * @param linkRelationshipId - id of link relationship to delete.
     * @param bsession name, password, locale etc
     * @throws CatalogException
     * @return returnValue The return value is true if the link relationship was deleted.
     */
    public boolean deleteLinkRelationship(Long linkRelationshipId, Bsession bsession)
        throws CatalogException
    {

    	// The delete is passed on to the shared RepositoryLinkFacade.
    	return rlf_.deleteLinkRelationship(linkRelationshipId, bsession);  
    }

    /**
     * Delete the components of a Link Relationship (including its branches).
     *
     * @param linkRelationship - link rel whose components are deleted.
     * @param bsession name, password, locale etc
     * @throws CatalogException
     * @return returnValue The return value is true if the components were deleted.
     */
    public boolean deleteLinkRelationshipComponents(BlinkRelationship linkRelationship, Bsession bsession)
      throws CatalogException
    {
      // innocent until proven otherwise
      boolean returnValue = true;
      Transaction trx = null;

      CustomHibernateSession chSession = null;
      CustomDbConnection customConnection = null;
	
	  try
	  {
	    this.getLogger().log(Level.INFO, "Enter " + linkRelationship);
	    
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      		       	
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();

      trx = session.beginTransaction();
		  
      Long linkRelationshipId = linkRelationship.getLinkRelationshipId();

      // Delete associated Link Display Attributes
      String deleteClause = "from BlinkDisplayAttr lda where lda.blinkRelationshipByLinkRelationshipId.linkRelationshipId";
      String keyName = "id";
      Long id = linkRelationshipId;
      // Branch display attributes and operations are found through their child repository's
      // relationship, so child repositories are deleted last; deleting them earlier would leave
      // those branch rows unmatched.
      DataAccessHelper.sessionDelete(session, deleteClause, keyName, id);
	    
      // Also delete link display attributes for ALL branches.
      deleteClause =
		   	  "from BlinkDisplayAttr lda where lda.linkDisplayAttrId in " +
		   	    "(select lda2.linkDisplayAttrId from BlinkDisplayAttr lda2 " +
		  	 	     "where lda2.blinkChildRepository.blinkRelationship.linkRelationshipId = " + linkRelationshipId + ")";
      DataAccessHelper.sessionDelete(session,deleteClause);
		  
		  // Delete link operations for the parent repository.
		  deleteClause = "from BlinkOperation lo where lo.blinkRelationship.linkRelationshipId";
		  keyName = "id";
		  id = linkRelationshipId;
		  DataAccessHelper.sessionDelete(session, deleteClause, keyName, id);
		  
		  // Delete link operations for ALL branches.
		  deleteClause = 
		  	  "from BlinkOperation lo where lo.linkOperationId in " +
		  	    "(select lda2.linkOperationId from BlinkOperation lda2 " +
		  	 	 "where lda2.blinkChildRepository.blinkRelationship.linkRelationshipId = " + linkRelationshipId + ")";
		  DataAccessHelper.sessionDelete(session,deleteClause);
		  
		  // For link type "0" the associated snapshot table indexes are dropped.
		  if (linkRelationship.getLinkTypeCode() != null && linkRelationship.getLinkTypeCode().equalsIgnoreCase("0")) {
	        Long parentRepoId = linkRelationship.getBmasterRepository().getMasterRepositoryId();
	        // The child repository list is read here, before the child repository rows are deleted
	        // further down in the same method.
	        List<BlinkChildRepository> childRepoList = rlf_.getLinkChildRepositoryList(linkRelationshipId, bsession);
	        Long childRepoId = getChildLinkRepId(childRepoList);
	        dropSnapshotIndexes(linkRelationshipId, parentRepoId, childRepoId, conn);
		  }
		  
		  // Join Conditions.
		  deleteClause = "from BlinkJoinCondition lo where lo.blinkRelationship.linkRelationshipId";
		  keyName = "id";
		  id = linkRelationshipId;
		  DataAccessHelper.sessionDelete(session, deleteClause, keyName, id);
		  
		  // Repository links.
		  deleteClause = "from BrepositoryLink lo where lo.blinkRelationship.linkRelationshipId";
		  keyName = "id";
		  id = linkRelationshipId;
		  DataAccessHelper.sessionDelete(session, deleteClause, keyName, id);
		  
		  // Now Link child repositories.
		  deleteClause = "from BlinkChildRepository lo where lo.blinkRelationship.linkRelationshipId";
		  keyName = "id";
		  id = linkRelationshipId;
		  DataAccessHelper.sessionDelete(session, deleteClause, keyName, id);
		  
      // Commit operations.
	    trx.commit();
	  }
	  catch (Exception e)
	  {
		  // Any failure is rolled back through handleSessionException and rethrown as a
		  // CatalogException carrying the relationship. A failure while closing the session in the
		  // finally block throws its own CatalogException, which replaces one already in flight.
		  this.getLogger().severe("EXCEPTION: " + e.getMessage());
		  this.getLogger().severe(e);
		  try
    	{
	      DataAccessHelper.handleSessionException(trx);
    	}
	    catch (Exception ee)
	    {
	      this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
	    }
		  
		  Object vargs[] = {linkRelationship};
		  throw new CatalogException("repository.facade", "repository.facade.error.deleteLinkRelationship", vargs, e, bsession);
	  }
	  finally
      {
		  try
    	{
          if (chSession != null)
		    {
            chSession.closeIfLocal();
		    }
    	}
	    catch (Exception e)
	    {
          this.getLogger().log(Level.SEVERE,"EXCEPTION: " +  e.getMessage());		   
          Object vargs[] = {};
          throw new CatalogException("repository.facade", "repository.facade.error.deleteLinkRelationship", vargs, e, bsession);
	    }
		  
      try
      {
          if (customConnection != null)
      		{
                // Errors while closing the connection are ignored, so they never replace the
                // method's result or an exception already thrown.
                customConnection.closeIfLocal();
      		}
      }
      catch (Exception e)
      {
         
      }
      }

    this.getLogger().log(Level.INFO, "Exit");
    // The method returns true on every normal exit, because each failure leaves through a
    // CatalogException.
    return returnValue;
  }

    private static String constructDependencies(List<String> dependencyList) throws Exception{
    	String result = "";
    	// Joins the entries with ", ", for example ["a", "b"] gives "a, b"; a null or empty list
    	// gives "".
    	if (dependencyList != null && dependencyList.size() > 0){
    		result = dependencyList.get(0);
    		for (int i = 1; i < dependencyList.size(); i++){
	            result += ", " + dependencyList.get(i);
    		}
    		return result;
    	}
    	else
    		return result;
    }

    /** This method deletes the link Definition.
     * 
     * @param linkRelationshipId - the link relationship id.
     * @param bsession name, password, locale etc
     * @return true if the link relationship was deleted.
     * @throws CatalogException
     */
    public boolean deleteLinkRelationshipShell(Long linkRelationshipId, Bsession bsession) throws CatalogException
    {
    	// innocent until proven otherwise
        boolean returnValue = true;
   
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        
   	    this.getLogger().log(Level.INFO, "Enter - linkRelationshipId: " + linkRelationshipId);

   	    try
   	    {
   	    	chSession = new CustomHibernateSession(factory);
   	    	org.hibernate.Session session = chSession.getSession();
    	
   	    	trx = session.beginTransaction();

   	        // Delete the Link Relationship.
   	        DataAccessHelper.sessionDelete(session,"from BlinkRelationship lr where lr.linkRelationshipId", "id",linkRelationshipId);

   	        DataAccessHelper.commitHibernateTrx(trx);
    	}
    	catch (Exception e)
    	{
    		this.getLogger().severe("EXCEPTION: " + e.getMessage());
    		this.getLogger().severe(e);
    		try
    		{
    			DataAccessHelper.handleSessionException(trx);
    		}
    		catch (Exception ee)
    		{
    			this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
    		}

    		Object vargs[] = {linkRelationshipId};
    		throw new CatalogException("repository.facade", "repository.facade.error.deleteLinkRelationship", vargs, e, bsession);
    	}
    	finally
    	{
    		try
    		{
    			if (chSession != null)
    			{
    				chSession.closeIfLocal();
    			}
    		}
    		catch (Exception e)
    		{
    			this.getLogger().log(Level.SEVERE,"EXCEPTION: " +  e.getMessage());		   
    			Object vargs[] = {};
    			throw new CatalogException("repository.facade", "repository.facade.error.deleteLinkRelationship", vargs, e, bsession);
    		}
    	}
  
    	this.getLogger().log(Level.INFO, "Exit");
   	    return returnValue;
    }

    private static Long getChildLinkRepId(List<BlinkChildRepository> childRepoList) throws Exception{
    	Long returnValue = null;
    	if (childRepoList != null){
    		Iterator<BlinkChildRepository> childIter = childRepoList.iterator();
    		while (childIter.hasNext()){
	            BlinkChildRepository childRepLink = childIter.next();
	            BmasterRepository childRep = childRepLink.getBmasterRepository();
	            // Each pass overwrites the result, so with several children only the last one's
	            // master repository id is returned. A null or empty list gives null.
	            returnValue = childRep.getMasterRepositoryId();
    		}
    		return returnValue;
    	}
    	else
    		return returnValue;    	
    }

    private static boolean isChildRepoSortAttrPriKey(List<BlinkChildRepository> blinkChildRepositoryList)
    throws Exception{    
    	boolean retValue = false;
    	BformatAttr sortAttr = null;
    	
    	// Only the first child repository is checked. The result is true only when its sort
    	// attribute, reloaded through FmtAttrManager, has a primary key sequence number above
    	// zero; a null or empty list, a missing attribute or a null sequence gives false.
    	if (blinkChildRepositoryList != null && blinkChildRepositoryList.size() > 0){
    		Iterator<BlinkChildRepository> iter = blinkChildRepositoryList.iterator();
    		BlinkChildRepository child = iter.next();

    		sortAttr = child.getBformatAttrBySortFormatAttrId();
    		if (sortAttr != null){
		        BformatAttr thisSortAttr = FmtAttrManager.getInstance().getFormatAttrObj(sortAttr.getFormatAttrId());
		        if (thisSortAttr != null){
			        Long priKeySeq = thisSortAttr.getPkeySeqNum();
			        if (priKeySeq != null) {
			          int priKeySeqInt = priKeySeq.intValue();
			          if (priKeySeqInt > 0){
				        retValue = true;
			          }
			        }
		        }
    		}
    	}
	
    	return retValue;
    }

    /**
     * This method stores the Link Relationship top level data.
     * @param blinkRelationship
     * @param bsession name, password, locale etc
     * @return the stored link relationship.
     * @throws CatalogException 
     */
  public BlinkRelationship storeLinkRelationshipMainEntry(BlinkRelationship blinkRelationship, Bsession bsession) throws CatalogException
	{

    Transaction trx = null;
    CustomHibernateSession chSession = null;
		
		// Store main metadata entry.
      try 
        {
          this.getLogger().log(Level.INFO, "Enter - blinkRelationship: " + blinkRelationship.getName());

          chSession = new CustomHibernateSession(factory);
          org.hibernate.Session session = chSession.getSession();

          trx = session.beginTransaction();
          
          // A negative id marks a new entry.
          if(blinkRelationship.getLinkRelationshipId()!=null && blinkRelationship.getLinkRelationshipId().intValue()<0)
          {
        	  // Clearing a negative id lets saveOrUpdate treat the entry as new and insert it. The
        	  // returned object is the same instance that was passed in.
        	  blinkRelationship.setLinkRelationshipId(null);        	  
          }
          
          // Main metadata entry.
          session.saveOrUpdate(blinkRelationship);
          
          trx.commit();
        }
      catch (Exception e)
        {
          this.getLogger().severe("EXCEPTION: " + e.getMessage());
          this.getLogger().severe(e);
          try
	        {
       	    DataAccessHelper.handleSessionException(trx);
	        }
	      catch (Exception ee)
	        {
	          this.getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
	        }
          
          // CatalogExceptions pass through unchanged; any other exception is wrapped with the
          // relationship name.
          if( e instanceof CatalogException )
        	  throw (CatalogException) e;
          
          Object vargs[] = {blinkRelationship.getName()};
          throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
        }
      finally
	      {
      	  try
	        {
            if (chSession != null)
              {
                chSession.closeIfLocal();
              }
          }
      	catch (Exception e)
        { 
            this.getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());		   
            Object vargs[] = {blinkRelationship.getName()};
            throw new CatalogException("repository.facade", "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
            
        }
	      }
		
  this.getLogger().log(Level.INFO, "Exit");
		return blinkRelationship;
	}

    /**
     * Validates and saves a link relationship, then replaces all of its dependent rows: links,
     * join conditions, child repositories, display attributes, operations, properties and property
     * rules. Validation errors throw CatalogException before the relationship is saved. Negative
     * ids mark objects created on the client.
     */
    public BlinkRelationship storeLinkRelationship(
            BlinkRelationship blinkRelationship,
            List<BlinkChildRepository> blinkChildRepositoryList,
            List<BlinkJoinCondition> blinkJoinConditionList,
            List<BlinkDisplayAttr> blinkDisplayAttrList,
            List<BlinkOperation> blinkOperationList,
            List<Bproperty> newOrUpdatedPropertyList,
            List<Bproperty> deletedPropertyIdList,
            List<CustomPropertyRuleObject> customPropertyRuleObjectList, Bsession bsession)
            throws CatalogException {

        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        getLogger().log(Level.INFO,
                "Enter - blinkRelationship: " + blinkRelationship.getName());
        boolean clearTheCache = false;
        
        try {    
            
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
        
            
            // Maps the temporary negative ids of new properties to the ids assigned on save, so
            // conditions, rule mappings and display attributes that point at a new property can be
            // rewired. For example, a client property -3 saved as 1042 gives the entry -3 -> 1042.
            HashMap<Long, Long> propertyIdMap = new HashMap<Long, Long>();
            trx = session.beginTransaction();

            // Clean up new blinkRelationships:
            if (blinkRelationship.getLinkRelationshipId() != null
                    && blinkRelationship.getLinkRelationshipId().intValue() < 0) {
                // A negative id marks an object created on the client. Null makes saveOrUpdate
                // insert it.
                blinkRelationship.setLinkRelationshipId(null);
            }else{
                // Evicting the session copy lets the passed detached object be reattached without
                // two representations of the same row.
                session.evict(blinkRelationship);
            }
            boolean isNewLinkRelationship = false;

            // PERMISSIONS
            if (!blinkRelationship.getBmasterRepository().canEdit()) {
                // The edit permission is checked before any write.
                Object[] vargs = {
                        getEnvironmentMgr().getMessageByLocale(
                                "facade.privilege.action.edit", bsession),
                        blinkRelationship.getName() };
                throw new CatalogException("repository.facade",
                        "facade.privilege.error", vargs, bsession);
            }
            // -----
            // CHECK for exact duplicates in the repo
            // -----
            // new link repository
            if (blinkRelationship.getLinkRelationshipId() == null) {
                // New relationships must have a unique name.
                if (DataAccessHelper.objectExists(blinkRelationship, "name",
                        blinkRelationship.getName(), bsession, session)) {
                    Object[] vargs = { blinkRelationship.getName() };
                    throw new CatalogException("repository.facade",
                            "repository.facade.error.storeLinkRelationship.duplicate",
                            vargs, bsession);
                }
            }
            // existing link repositories
            if (blinkRelationship.getLinkRelationshipId() != null) {
                // For an existing relationship, a stored row with the same name counts as a
                // duplicate only if its id differs, which covers renaming onto another
                // relationship's name.
                BlinkRelationship duplicate = getLinkRelationship(
                        blinkRelationship.getName(), bsession);
                if (duplicate != null
                        && duplicate.getLinkRelationshipId().intValue() != blinkRelationship
                                .getLinkRelationshipId().intValue()) {
                    Object[] vargs = { blinkRelationship.getName() };
                    throw new CatalogException("repository.facade",
                            "repository.facade.error.storeLinkRelationship.duplicate",
                            vargs, bsession);
                }

                // if we are trying to edit an existing LR, but the object's
                // gone, make a new one.
                if (blinkRelationship.getLinkRelationshipId() != null) {
                    if (!DataAccessHelper.objectExists(blinkRelationship,
                            "linkRelationshipId",
                            blinkRelationship.getLinkRelationshipId(), bsession, session)) {
                        // The id was given but the row no longer exists, so the relationship is
                        // stored as new. isNewLinkRelationship then makes property ids reset and
                        // skips property deletion.
                        blinkRelationship.setLinkRelationshipId(null);
                        isNewLinkRelationship = true;
                    }

                }
                // Keep the autolink sub type of the stored relationship
                if (duplicate != null && "99".equals(duplicate.getSubTypeCode())) {
                    // duplicate can only be this relationship's own stored row here, since a
                    // different id threw above.
                    blinkRelationship.setSubTypeCode("99");
                }
            } else {
                // guid just for new repositories now
                blinkRelationship.setUuid(DataAccessHelper.generateUUID());
            }

            // Check "self-links"
            Long parentRepoId = blinkRelationship.getBmasterRepository()
                    .getMasterRepositoryId();
            // Going to assume a single child repository for the link.
            Long childRepoId = getChildLinkRepId(blinkChildRepositoryList);

            // The self-link tab check applies only when both parent and child are shown in the
            // editor (indicator 1) and the parent and child repository are the same. Only the
            // first child of the relationship's own child set is compared.
            if (blinkRelationship.getEditorDisplayParentInd() != null
                    && blinkRelationship.getEditorDisplayParentInd().intValue() == 1
                    && blinkRelationship.getEditorDisplayChildInd() != null
                    && blinkRelationship.getEditorDisplayChildInd().intValue() == 1) {
                // Same repo used in parent and child
                if (parentRepoId != null && childRepoId != null
                        && parentRepoId.intValue() == childRepoId.intValue()) {
                    BattrTab parentTab = blinkRelationship.getBattrGroup()
                            .getBattrTab();
                    Iterator<BlinkChildRepository> childIter = blinkRelationship
                            .getBlinkChildRepositories().iterator();
                    if (childIter != null && childIter.hasNext()) {
                        BlinkChildRepository childRepLink = childIter
                                .next();
                        BattrTab childTab = childRepLink.getBattrGroup()
                                .getBattrTab();
                        if (parentTab != null && childTab != null
                                && parentTab.getAttrTabId().intValue() == childTab.getAttrTabId()
                                        .intValue()) {
                            // Error - Duplicate Tabs
                            throw new CatalogException("repository.facade",
                                    "repository.facade.error.storeLinkRelationship.selfLink.tab",
                                    null, bsession);
                        }
                    }
                }

            }

            // ---------------------------------------------------------------------------------
            // User can't have the same sort attr as the PK for the child
            // repository we are linking to.
            boolean isChildSortAttrPriKey = isChildRepoSortAttrPriKey(blinkChildRepositoryList);
            // The error message uses the sort attribute's name, looked up through FmtAttrManager.
            // Only the first child in the list is reported.
            if (isChildSortAttrPriKey) {
                Iterator<BlinkChildRepository> iter = blinkChildRepositoryList.iterator();
                BlinkChildRepository child = iter.next();
                BformatAttr sortAttr = child.getBformatAttrBySortFormatAttrId();
                BformatAttr thisSortAttr = FmtAttrManager.getInstance().getFormatAttrObj(sortAttr.getFormatAttrId());
                Object[] vargs = { blinkRelationship.getName(),
                        thisSortAttr.getName() };
                throw new CatalogException("repository.facade",
                        "repository.facade.error.storeLinkRelationship.sortAttrPriKey",
                        vargs, bsession);
            }

            // ---------------------------------------------------------------------------------

            // ============================================ Validate the join
            String linkTypeCode = blinkRelationship.getLinkTypeCode();

            // Join data types are checked only for link type "0" and a subtype other than "3". A
            // condition missing either side is skipped.
            if (linkTypeCode.equalsIgnoreCase("0")) {
                if (blinkJoinConditionList != null) {
                    if (blinkRelationship.getSubTypeCode() == null
                            || (blinkRelationship.getSubTypeCode() != null && !blinkRelationship
                                    .getSubTypeCode().equalsIgnoreCase("3"))) {
                        for (Iterator<BlinkJoinCondition> ljIterator = blinkJoinConditionList
                                .iterator(); ljIterator.hasNext();) {
                            BlinkJoinCondition linkJoinCondition = ljIterator
                                    .next();
                            BformatAttr parentAttr = linkJoinCondition
                                    .getBformatAttrByParentFormatAttrId();
                            BformatAttr childAttr = linkJoinCondition
                                    .getBformatAttrByChildFormatAttrId();
                            if (parentAttr != null && childAttr != null) {
                                String parentDataType = parentAttr.getDataType();
                                String childDataType = childAttr.getDataType();
                                if (!DataAccessHelper.compatibleDataTypes(parentDataType,
                                        childDataType)) {
                                    Object[] vargs = {
                                            blinkRelationship.getName(),
                                            parentAttr.getName(), parentDataType,
                                            childAttr.getName(), childDataType };
                                    throw new CatalogException("repository.facade",
                                            "repository.facade.error.storeLinkRelationship.incompatibleJoinDataTypes",
                                            vargs, bsession);
                                }
                            }
                        }
                    }
                }
            }

            // ===========================================================
            // Save the linkRepository in db
            // ===========================================================
            EPIMLogger.getLogger("SubType : " + blinkRelationship.getSubTypeCode());
            session.saveOrUpdate(blinkRelationship);
            // From here on the relationship cache entries are evicted both now and again after
            // commit, so nothing cached from the state before the commit survives it.
            clearTheCache = true;
            DataCacheManager.removeLinkRelationship(blinkRelationship);
            DataCacheManager.removePropertyList(
                    blinkRelationship.getLinkRelationshipId(),
                    "BlinkRelationship");
            // Pushes the relationship insert or update to the database before the HQL deletes and
            // index work below use its id.
            session.flush();

            // Link type "0" is join based. Its indexes are dropped, the old type "1" links and all
            // join conditions are deleted, the conditions are reinserted, and the indexes are
            // rebuilt on the columns they use.
            if (linkTypeCode.equalsIgnoreCase("0")) {
                
                // -----
                // DROP the indexes for the link on the parent and child
                // -----
                dropSnapshotIndexes(
                        blinkRelationship.getLinkRelationshipId(), parentRepoId, childRepoId, conn);
                // -----
                // cleanup
                // -----
                DataAccessHelper
                        .sessionDelete(
                                session,
                                "from BrepositoryLink rp where rp.blinkRelationship.linkRelationshipId = "
                                        + blinkRelationship.getLinkRelationshipId() + " and rp."
                                        + "linkTypeCode", "id", "1");
                
                DataAccessHelper.sessionDelete(session,
                        "from BlinkJoinCondition ljc where ljc.blinkRelationship.linkRelationshipId",
                        "id", blinkRelationship.getLinkRelationshipId());

                // Only non-null sides of a condition contribute index columns, for the parent and
                // child separately.
                ArrayList<BformatAttr> parentJoinCols = new ArrayList<BformatAttr>();
                ArrayList<BformatAttr> childJoinCols = new ArrayList<BformatAttr>();

                for (Iterator<BlinkJoinCondition> linkJoinConditionIterator = blinkJoinConditionList
                        .iterator(); linkJoinConditionIterator.hasNext();) {
                    BlinkJoinCondition linkJoinCondition = linkJoinConditionIterator
                            .next();
                    // Clearing the id makes every condition a fresh insert after the delete above.
                    // Child repositories, display attributes, operations, rules, conditions,
                    // mappings and callout properties follow the same pattern.
                    linkJoinCondition.setLinkJoinConditionId(null);
                    linkJoinCondition.setBlinkRelationship(blinkRelationship);
                    session.saveOrUpdate(linkJoinCondition);
                    // collect the columns used
                    if (linkJoinCondition.getBformatAttrByParentFormatAttrId() != null)
                        
                        parentJoinCols.add(linkJoinCondition.getBformatAttrByParentFormatAttrId());
                    if (linkJoinCondition.getBformatAttrByChildFormatAttrId() != null)
                        childJoinCols.add(linkJoinCondition.getBformatAttrByChildFormatAttrId());
                }

                // -----
                // CONSTRUCT the indexes for the link on the parent and child
                // -----
                constructSnapshotIndexes(
                        blinkRelationship.getLinkRelationshipId(), parentRepoId, parentJoinCols, conn);
                constructSnapshotIndexes(
                        blinkRelationship.getLinkRelationshipId(), childRepoId, childJoinCols, conn);
                
                // Commits the JDBC connection used for the index work. This commit happens before
                // the Hibernate commit at the end, so a later failure rolls back the Hibernate
                // transaction but not what was committed here.
                conn.commit();
                
            }
            else if (linkTypeCode.equalsIgnoreCase("1")) {

                // delete alternate link conditions
                DataAccessHelper
                        .sessionDelete(
                                session,
                                "from BrepositoryLink rp where rp.blinkRelationship.linkRelationshipId = "
                                        + blinkRelationship.getLinkRelationshipId() + " and rp."
                                        + "linkTypeCode", "id", "0");
                // Link type "1" uses no joins, so the type "0" links and any join conditions are
                // removed and no indexes are built.
                DataAccessHelper.sessionDelete(session,
                        "from BlinkJoinCondition ljc where ljc.blinkRelationship.linkRelationshipId",
                        "id", blinkRelationship.getLinkRelationshipId());
            }

            // Display attributes and operations are deleted both directly and through the child
            // repositories before the child repositories themselves, because they reference them.
            // Keep this order.
            DataAccessHelper.sessionDelete(session,
                    "from BlinkDisplayAttr lda where lda.blinkRelationshipByLinkRelationshipId.linkRelationshipId",
                    "id", blinkRelationship.getLinkRelationshipId());
            DataAccessHelper.sessionDelete(
                    session,
                    "from BlinkDisplayAttr lda where lda.linkDisplayAttrId in "
                            + "(select lda2.linkDisplayAttrId from BlinkDisplayAttr lda2 where lda2.blinkChildRepository.blinkRelationship.linkRelationshipId = "
                            + blinkRelationship.getLinkRelationshipId() + ")");
            DataAccessHelper
                    .sessionDelete(session,
                            "from BlinkOperation lda where lda.blinkRelationship.linkRelationshipId",
                            "id", blinkRelationship.getLinkRelationshipId());
            DataAccessHelper.sessionDelete(session,
                    "from BlinkOperation lda where lda.linkOperationId in "
                            + "(select lda2.linkOperationId from BlinkOperation lda2 where lda2.blinkChildRepository.blinkRelationship.linkRelationshipId = "
                            + blinkRelationship.getLinkRelationshipId() + ")");
            DataAccessHelper
                    .sessionDelete(session,
                            "from BlinkChildRepository lcr where lcr.blinkRelationship.linkRelationshipId",
                            "id", blinkRelationship.getLinkRelationshipId());

            // Holds the master repository ids of the children, not the link child ids.
            List<Long> linkChildRepositoryIdList = new ArrayList<Long>();

            // Declared outside the loop on purpose: after the loop it holds the last saved child,
            // and every display attribute and operation bound to a child below is attached to that
            // one child. With an empty child list it stays null.
            BlinkChildRepository linkChildRepository = null;
            for (Iterator<BlinkChildRepository> linkChildRepositoryIterator = blinkChildRepositoryList
                    .iterator(); linkChildRepositoryIterator.hasNext();) {
                linkChildRepository = linkChildRepositoryIterator
                        .next();
                linkChildRepository.setLinkChildRepositoryId(null);
                linkChildRepository.setBlinkRelationship(blinkRelationship);
                session.saveOrUpdate(linkChildRepository);
                linkChildRepositoryIdList.add(linkChildRepository
                        .getBmasterRepository().getMasterRepositoryId());
            }

            doRemoveRepositoryLinks(
                    blinkRelationship.getLinkRelationshipId(),
                    linkChildRepositoryIdList, session);

            if (newOrUpdatedPropertyList != null) {
                Iterator<Bproperty> propIt = newOrUpdatedPropertyList
                        .iterator();
                while (propIt.hasNext()) {
                    Bproperty prop = propIt.next();
                    Long oldPropId = prop.getPropertyId();
                    prop.setObjectId(blinkRelationship.getLinkRelationshipId());
                    // For an existing relationship, a property with a non-negative id is updated.
                    // Any copy already in the session is evicted first. A negative id, or any id
                    // on a new relationship, is cleared so the property is inserted.
                    if (!isNewLinkRelationship
                            && (prop.getPropertyId() == null ||
                            prop.getPropertyId() >= 0)) {
                        Bproperty sessionProp = (Bproperty) session.get(
                                Bproperty.class, prop.getPropertyId());
                        if (sessionProp != null) {
                            // eviction makes old session object disassociated, so we can reattach the passed object
                            // no more issues with multiple representations of the same repository
                            session.evict(sessionProp);
                        }
                    } else {
                        prop.setPropertyId(null);
                    }
                    session.saveOrUpdate(prop);
                    // save mapping for updating rule objects
                    if (oldPropId < 0) {
                        Long newPropId = prop.getPropertyId();
                        propertyIdMap.put(oldPropId, newPropId);
                    }
                }
            }

            // delete removed properties and their values
            if (deletedPropertyIdList != null) {
                Iterator<Bproperty> delPropIt = deletedPropertyIdList.iterator();
                // The loop condition skips all deletions when the relationship was recreated as
                // new. Property values are deleted before the property that owns them.
                while (!isNewLinkRelationship && delPropIt.hasNext()) {
                    Bproperty delProp = delPropIt.next();
                    DataAccessHelper.sessionDelete(session,
                            " from BpropertyValue pv where pv.bproperty.propertyId",
                            "id", delProp.getPropertyId());
                    Bproperty sessionProp = (Bproperty) session.get(Bproperty.class, delProp.getPropertyId());
                    if (sessionProp != null) {
                         session.evict(sessionProp);
                    }
                                        
                    session.delete(delProp);

                }
            }

            // delete the current mapping instances.
            doDeletePropertyRuleData(
                    blinkRelationship.getLinkRelationshipId(), session);

            // save the list of CustomPropertyRuleObjects
            if (customPropertyRuleObjectList != null
                    && customPropertyRuleObjectList.size() > 0) {
                CustomPropertyRuleObject cPropertyRuleObj = null;
                Iterator<CustomPropertyRuleObject> ruleIt = customPropertyRuleObjectList
                        .iterator();

                Brule ruleObj = null;
                Bcondition cond = null;
                List<Bcondition> condList = null;
                List<BruleMapping> ruleMappingList = null;
                BruleMapping lrPropertyRuleMappingObj = null;
                BruleMapping curRuleMappingObj = null;

                while (ruleIt.hasNext()) {
                    cPropertyRuleObj = ruleIt.next();
                    ruleObj = cPropertyRuleObj.getRule();
                    // The rule is inserted fresh with its collections cleared. Its conditions and
                    // mappings are saved separately below.
                    ruleObj.setRuleId(null);
                    ruleObj.setBconditions(null);
                    ruleObj.setBproperties(null);
                    ruleObj.setBruleMappings(null);
                    ruleObj.setBruleTemplateMappings(null);
                    ruleObj.setMappingType("Bproperty");
                    session.saveOrUpdate(ruleObj);

                    // now save the condtions
                    condList = cPropertyRuleObj.getRuleConditionList();
                    if (condList != null && condList.size() > 0) {
                        Iterator<Bcondition> condListIterator = condList
                                .iterator();
                        while (condListIterator.hasNext()) {
                            cond = condListIterator.next();
                            // check to see if the ObjectId from the conditions
                            // have a negative property ID and if so then asign
                            // it to the property Id from propertyIdMap
                            if (cond.getObjectType().equals("Bproperty")
                                    && cond.getObjectId() < 0) {
                                Long newPropertyId = propertyIdMap.get(cond
                                        .getObjectId());
                                cond.setObjectId(newPropertyId);
                            }

                            cond.setConditionId(null);
                            // A new Brule carrying only the saved rule id serves as the reference,
                            // rather than the rule object itself.
                            cond.setBrule(new Brule());
                            cond.getBrule().setRuleId(ruleObj.getRuleId());
                            session.saveOrUpdate(cond);
                        }
                    }

                    // first save mapping between rule & the link repository
                    // object
                    lrPropertyRuleMappingObj = new BruleMapping();
                    // Ties the rule to this link relationship.
                    lrPropertyRuleMappingObj.setBrule(new Brule());
                    lrPropertyRuleMappingObj.getBrule().setRuleId(
                            ruleObj.getRuleId());
                    lrPropertyRuleMappingObj
                            .setObjectType("BlinkRelationship");
                    lrPropertyRuleMappingObj.setObjectId(blinkRelationship.getLinkRelationshipId());
                    session.saveOrUpdate(lrPropertyRuleMappingObj);
                    // now save any mappings between rule & properties
                    ruleMappingList = cPropertyRuleObj.getPropertyRuleMappingList();
                    if (ruleMappingList != null && ruleMappingList.size() > 0) {
                        Iterator<BruleMapping> ruleMappingIterator = ruleMappingList.iterator();

                        while (ruleMappingIterator.hasNext()) {
                            curRuleMappingObj = ruleMappingIterator.next();
                            // check that the objectId of the mapping obj has
                            // have a negative property ID and if so then asign
                            // it to the property Id from propertyIdMap
                            if (curRuleMappingObj.getObjectType().equals("Bproperty")
                                    && curRuleMappingObj.getObjectId() < 0) {
                                Long newPropertyId = propertyIdMap.get(curRuleMappingObj
                                        .getObjectId());
                                curRuleMappingObj.setObjectId(newPropertyId);
                            }

                            curRuleMappingObj.setRuleMappingId(null);
                            curRuleMappingObj.setBrule(new Brule());
                            curRuleMappingObj.getBrule().setRuleId(
                                    ruleObj.getRuleId());
                            // The object type is set to "Bproperty" on every property mapping,
                            // whatever it was.
                            curRuleMappingObj.setObjectType("Bproperty");
                            session.saveOrUpdate(curRuleMappingObj);
                        }
                    }

                    // now reset the Rule Id of any properties that are being
                    // connected to the output of a rule mapping

                    Bproperty propObj = null;
                    // Properties fed by a rule's output are reattached to the rule (objectId =
                    // rule id, type "Brule") and inserted as new rows.
                    Collection<Bproperty> calloutPropertyCollection = cPropertyRuleObj
                            .getCalloutRuleProperyMap().getOrderedValueList();
                    if (calloutPropertyCollection != null
                            && calloutPropertyCollection.size() > 0) {
                        Iterator<Bproperty> calloutPropertyIterator = calloutPropertyCollection
                                .iterator();

                        while (calloutPropertyIterator.hasNext()) {
                            propObj = calloutPropertyIterator.next();
                            propObj.setObjectId(ruleObj.getRuleId());
                            propObj.setObjectType("Brule");
                            propObj.setPropertyId(null);
                            propObj.setBpropertyValues(null);
                            propObj.setBrules(null);
                            session.saveOrUpdate(propObj);
                        }
                    }
                }
            }

            for (Iterator<BlinkDisplayAttr> linkDisplayAttrIterator = blinkDisplayAttrList
                    .iterator(); linkDisplayAttrIterator.hasNext();) {
                BlinkDisplayAttr linkDisplayAttr = linkDisplayAttrIterator
                        .next();
                linkDisplayAttr.setLinkDisplayAttrId(null);
                // An attribute that names any child repository is rebound to the last saved child.
                // Otherwise it belongs to the relationship itself.
                if (linkDisplayAttr.getBlinkChildRepository() != null) {
                    linkDisplayAttr.setBlinkRelationshipByLinkRelationshipId(null);
                    linkDisplayAttr.setBlinkChildRepository(linkChildRepository);
                } else {
                    linkDisplayAttr
                            .setBlinkRelationshipByLinkRelationshipId(blinkRelationship);
                    linkDisplayAttr.setBlinkChildRepository(null);
                }

                // Set property Id's in Link Display Attribute appropriately
                if (linkDisplayAttr.getBproperty() != null) {
                    // Replaces a negative client property id with the id the property was saved
                    // with.
                    if (linkDisplayAttr.getBproperty().getPropertyId() < 0) {
                        Long newPropId = propertyIdMap.get(linkDisplayAttr
                                .getBproperty().getPropertyId());
                        linkDisplayAttr.getBproperty().setPropertyId(newPropId);
                    }
                }

                // Negative format attr ids refer to item state columns
                if (linkDisplayAttr.getBformatAttr() != null) { 
                    if (linkDisplayAttr.getBformatAttr().getFormatAttrId() < 0) {
                        // Only the column number is kept, and the format attribute reference is
                        // cleared.
                        linkDisplayAttr.setItemStateColumn(linkDisplayAttr.getBformatAttr().getFormatAttrId()); 
                        linkDisplayAttr.setBformatAttr(null);
                    }                     
                }
                session.saveOrUpdate(linkDisplayAttr);
            }
            for (Iterator<BlinkOperation> linkOperationIterator = blinkOperationList
                    .iterator(); linkOperationIterator.hasNext();) {
                BlinkOperation linkOperation = linkOperationIterator.next();
                linkOperation.setLinkOperationId(null);
                // An operation that names any relationship is rebound to this one. Otherwise it
                // goes to the last saved child.
                if (linkOperation.getBlinkRelationship() != null) {
                    linkOperation.setBlinkRelationship(blinkRelationship);
                    linkOperation.setBlinkChildRepository(null);
                } else {
                    linkOperation.setBlinkRelationship(null);
                    linkOperation
                            .setBlinkChildRepository(linkChildRepository);
                }

                session.saveOrUpdate(linkOperation);
            }

            // All Hibernate work above is committed together here.
            DataAccessHelper.commitHibernateTrx(trx);
            
            if (clearTheCache) {
                DataCacheManager.removeLinkRelationship(blinkRelationship);
                DataCacheManager.removePropertyList(
                        blinkRelationship.getLinkRelationshipId(),
                        "BlinkRelationship");
            }
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());  
            getLogger().severe(e);
            // A failure while rolling back is only logged, so the original exception is the one
            // that propagates.
            try { // cleanly handle session after an exception
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            // A CatalogException is rethrown unchanged to keep its message key. Any other
            // exception is wrapped.
            if (e instanceof CatalogException) {
                throw (CatalogException) e;
            }
            Object vargs[] = { blinkRelationship.getName() };
            throw new CatalogException("repository.facade",
                    "repository.facade.error.storeLinkRelationship", vargs, e, bsession);

        } finally {
            try {
                // close the session - avoid any possible leaks
                if (chSession != null) {
                    // A failure here throws from finally and replaces any exception raised in the
                    // try block.
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE,
                        "EXCEPTION: " + e.getMessage());
                Object vargs[] = { blinkRelationship.getName() };
                throw new CatalogException("repository.facade",
                        "repository.facade.error.storeLinkRelationship", vargs, e, bsession);
            }
            try {
                if (customConnection != null) {
                    // Failures while closing the connection are ignored.
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return blinkRelationship;
    }

	/**
	 * Builds indexes on B_SNAPSHOT_<repositoryId> for the join columns of a link relationship.
	 * With several columns, one composite index is named after the link relationship. For example,
	 * repositoryId 12, linkRelId 5 and columns 101, 102 give CREATE INDEX SNAP_12_LR_5 ON
	 * B_SNAPSHOT_12 ( F_101, F_102 ). A null cols does nothing.
	 */
	private void constructSnapshotIndexes(Long linkRelId, Long repositoryId, ArrayList<BformatAttr> cols, Connection conn)
			throws Exception {
		getLogger().log(Level.FINE, new StringBuilder().append("Enter - repository ID: ").append(repositoryId).toString());

		String sql = "";
		String existsStr = "";

		// Each repeated call must not fail on an index that already exists. PostgreSQL gets IF NOT
		// EXISTS inside CREATE INDEX, SQL Server gets a sysindexes guard placed in front, and any
		// other database queries user_indexes first and creates the index only when no row comes
		// back.
		if (DataAccessHelper.isPostgreSQL) {
			existsStr = " if not exists ";
		}

		// If we have more than one join column, we must construct an index on all
		// parent columns
		if (cols != null && cols.size() > 1) {
			String multiColStr = "";
			int index = 0;

			for (Iterator<BformatAttr> colIter = cols.iterator(); colIter.hasNext();) {
				if (index > 0) {
					multiColStr += ", ";
				}
				BformatAttr col = colIter.next();
				multiColStr += "F_" + col.getFormatAttrId().intValue();
				index++;
			}

			String name = "SNAP_" + repositoryId + "_LR_" + linkRelId.intValue();
			String createSql = " CREATE INDEX " + existsStr + name + " ON " + "B_SNAPSHOT_" + repositoryId + " ( " + multiColStr
					+ " )";

			if (DataAccessHelper.isSQLServer || DataAccessHelper.isPostgreSQL) {
				if (DataAccessHelper.isSQLServer) {
					sql = "IF NOT EXISTS (SELECT name FROM sysindexes where name = '" + name + "')";
				}

				sql += createSql;

				getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());
				PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.execute();
				stmt.close();
			} else {
				// The index names are built in upper case, which matches how the dictionary stores
				// unquoted names, so the lookup by exact name finds them.
				sql = "select index_name from user_indexes where index_name='" + name + "'";

				getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());
				PreparedStatement stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery();
				if (!rs.next()) {
					PreparedStatement stmt2 = conn.prepareStatement(createSql);
					stmt2.execute();
					stmt2.close();
				}
				rs.close();
				stmt.close();
			}
		} // else only one column in the join condition.
		else if (cols != null) {
			ProfileFacade profileFacade = ProfileFacade.getInstance();
			for (Iterator<BformatAttr> colIter = cols.iterator(); colIter.hasNext();) {
				BformatAttr col = colIter.next();
				if (!profileFacade.isFormatAttrRepoRelationalIndexColumn(repositoryId, col.getFormatAttrId())) {
					String name = "SNAP_" + repositoryId + "_" + "F_" + col.getFormatAttrId().intValue();
					String tableName = "B_SNAPSHOT_" + repositoryId;
					String fName = "F_" + col.getFormatAttrId().intValue();
					String createSql = " CREATE INDEX " + existsStr + name + " ON " + tableName + " ( " + fName + " )";

					if (DataAccessHelper.isSQLServer || DataAccessHelper.isPostgreSQL) {
						if (DataAccessHelper.isSQLServer) {
							sql = "IF NOT EXISTS (SELECT name FROM sysindexes where name = '" + name + "') ";
						}
						sql += createSql;

						getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());
						PreparedStatement stmt = conn.prepareStatement(sql);
						stmt.execute();
						stmt.close();
					} else {
						sql = "select index_name from user_indexes where index_name='" + name + "'";

						getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());
						PreparedStatement stmt = conn.prepareStatement(sql);
						ResultSet rs = stmt.executeQuery();
						if (!rs.next()) {
							PreparedStatement stmt2 = conn.prepareStatement(createSql);
							stmt2.execute();
							stmt2.close();
						}
						rs.close();
						stmt.close();
					}
				}
			}
		}

		getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * Drop the snapshot indexes built on the join columns of the given link
	 * relationship for both the parent and the child repository. Errors are
	 * ignored.
	 */
	public void dropSnapshotIndexes(Long linkRelId, Long parentRepoId, Long childRepoId, Connection conn) throws Exception {
		getLogger().log(Level.FINE, new StringBuilder().append("Enter - linkRelId: ").append(linkRelId).toString());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList<Long> parentCols = new ArrayList<Long>();
			ArrayList<Long> childCols = new ArrayList<Long>();

			String sql = "select parent_format_attr_id, child_format_attr_id from B_LINK_JOIN_CONDITION where link_relationship_id = "
					+ linkRelId.intValue();

			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();

			// Parent and child ids are added in pairs, so position i in both lists comes from the
			// same join condition row.
			while (rs.next()) {
				int parentFAId = rs.getInt(1);
				int childFAId = rs.getInt(2);

				parentCols.add(new Long(parentFAId));
				childCols.add(new Long(childFAId));
			}

			rs.close();

			// The composite index names depend only on the repository id and linkRelId, for
			// example SNAP_12_LR_5 and SNAP_30_LR_5. They must stay in step with the names built
			// in constructSnapshotIndexes.
			if (parentCols != null && parentCols.size() > 1) {
				String multiColStr = "";
				int index = 0;

				for (Iterator colIter = parentCols.iterator(); colIter.hasNext();) {
					if (index > 0) {
						multiColStr += ", ";
					}
					Long colId = (Long) colIter.next();
					multiColStr += "F_" + colId.intValue();
					index++;
				}

				String indexName = "SNAP_" + parentRepoId + "_LR_" + linkRelId.intValue();
				dropIndex(indexName, parentRepoId, stmt, conn, rs);

				multiColStr = "";
				for (Iterator colIter = childCols.iterator(); colIter.hasNext();) {
					if (index > 0) {
						multiColStr += ", ";
					}
					Long colId = (Long) colIter.next();
					multiColStr += "F_" + colId.intValue();
					index++;
				}

				indexName = "SNAP_" + childRepoId + "_LR_" + linkRelId.intValue();
				dropIndex(indexName, childRepoId, stmt, conn, rs);

			}

			// This branch runs only when there is exactly one join condition. Each side's index is
			// dropped unless that column is a relational index column of its repository, which is
			// the same test constructSnapshotIndexes uses to skip creating it. For example,
			// parentRepoId 12 with faId 101 drops SNAP_12_F_101. With no join conditions, nothing
			// is dropped.
			if (parentCols != null && parentCols.size() == 1) {
				ProfileFacade profileFacade = ProfileFacade.getInstance();
				String indexName;
				Long faId;
				faId = parentCols.get(0);
				if (!profileFacade.isFormatAttrRepoRelationalIndexColumn(parentRepoId, faId)) {
					indexName = "SNAP_" + parentRepoId + "_" + "F_" + faId.intValue();
					dropIndex(indexName, parentRepoId, stmt, conn, rs);
				}
				faId = childCols.get(0);
				if (!profileFacade.isFormatAttrRepoRelationalIndexColumn(childRepoId, faId)) {
					indexName = "SNAP_" + childRepoId + "_" + "F_" + faId.intValue();
					dropIndex(indexName, childRepoId, stmt, conn, rs);
				}
			}

		} catch (Exception e) {
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
		}

		getLogger().log(Level.FINE, "Exit");
	}

	/**
	 * SQL Server needs the table.index form of DROP INDEX. PostgreSQL takes IF EXISTS, and other
	 * databases look the name up in user_indexes first.
	 */
	private void dropIndex(String indexName, Long repoId, PreparedStatement stmt, Connection conn, ResultSet rs)
			throws Exception {
		String sql;
		sql = "";
		if (DataAccessHelper.isSQLServer) {
			sql = "IF EXISTS (SELECT name FROM sysindexes where name = '" + indexName + "') DROP INDEX " + "B_SNAPSHOT_"
					+ repoId + "." + indexName;
			getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());
			stmt = conn.prepareStatement(sql);
			stmt.execute();
		} else if (DataAccessHelper.isPostgreSQL) {
			sql = "drop index if exists " + indexName;
			stmt = conn.prepareStatement(sql);
			stmt.execute();
		} else {
			sql = "select index_name from user_indexes where index_name='" + indexName + "'";
			getLogger().log(Level.FINE, new StringBuilder().append("\nSQL Statement: ").append(sql).toString());

			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			// The statement is replaced by DROP INDEX only when the dictionary lists the index.
			if (rs.next()) {
				sql = "drop index " + indexName;
			}
			stmt = conn.prepareStatement(sql);
			stmt.execute();
		}
	}

	/**
	 * Remove the repository links of a Link Relationship Id whose master
	 * repository is not in the given List of IDs.
	 *
	 * @param linkRelationshipId Link Relationship Id of the repository links being
	 *                           deleted
	 * @param idList             List of master repository ids whose repository
	 *                           links are kept.
	 *
	 * @return number of removed objects
	 *
	 * @exception Exception
	 */
	private static int doRemoveRepositoryLinks(Long linkRelationshipId, List<Long> idList, Session session) throws Exception {

		// A null or empty idList returns 0 without querying, because an empty NOT IN list is not
		// valid. Ids are joined as "3, 7, 9" and placed into the HQL as, for example, ...
		// linkRelationshipId = 5 AND obj.bmasterRepository.masterRepositoryId not in (3, 7, 9).
		if (idList != null && idList.size() > 0) {
			StringBuffer idBuf = new StringBuffer();
			Iterator<Long> idIterator = idList.iterator();
			Long id = null;
			while (idIterator.hasNext()) {
				id = idIterator.next();
				if (idBuf == null) {
					idBuf = new StringBuffer();
				} else if (idBuf.length() > 0) {
					idBuf.append(", ");
				}
				idBuf.append(id.toString());
			}

			StringBuffer sqlBuf = new StringBuffer(" select obj.");
			sqlBuf.append("repositoryLinkId");
			sqlBuf.append(" from ");
			sqlBuf.append("BrepositoryLink");
			sqlBuf.append(" as obj where obj.");
			sqlBuf.append("blinkRelationship");
			sqlBuf.append(".linkRelationshipId");
			sqlBuf.append(" = " + linkRelationshipId);
			sqlBuf.append(" AND obj.");
			sqlBuf.append("bmasterRepository");
			sqlBuf.append(".masterRepositoryId");
			sqlBuf.append(" not in (" + idBuf.toString() + ")");

			Query query = session.createQuery(sqlBuf.toString());
			List<?> objList = query.list();

			// The count returned is the number of ids the query found, or 0 when the list is null.
			int objListSize = 0;
			if (objList != null) {
				objListSize = objList.size();
			}

			if (objList != null && objListSize > 0) {
				Iterator<?> iterator = objList.iterator();
				Long objId = null;
				BaseValueObject delObj = null;

				while (iterator.hasNext()) {
					objId = (Long) iterator.next();
					delObj = new BrepositoryLink();
					((BrepositoryLink) delObj).setRepositoryLinkId(objId);
					session.delete(delObj);
				}

				return objListSize;
			} else {
				return objListSize;
			}
		}

		return 0;
	}

	/**
	 * Get detail for all Repository link child repositories for a given
	 * linkRelationshipId
	 *
	 * @exception CatalogException
	 */
	public List<BlinkChildRepository> getLinkChildRepositoryList(Long linkRelationshipId, Bsession bsession)
			throws CatalogException {
		// All calls share the one static RepositoryLinkFacade created when this class is loaded.
		return rlf_.getLinkChildRepositoryList(linkRelationshipId, bsession);
	}

	/**
	 * Get the display attributes of a link relationship, ordered by sequence
	 * number
	 *
	 * @param linkRelationshipId        - Id of the link relationship to display
	 *                                  attributes for
	 * @param isDisplayAttrsInChildRepo - Is this display info for the child on the link
	 * @return List of BlinkDisplayAttr objects
	 * @exception CatalogException
	 */
	public List<BlinkDisplayAttr> getLinkRelationshipDispayAttrList(Long linkRelationshipId, boolean isDisplayAttrsInChildRepo,
			Bsession bsession) throws CatalogException {

		getLogger().info(new StringBuilder().append("Enter - getLinkRelationshipDispayAttrList, linkRelatinoshipId = ")
				.append(linkRelationshipId).append(", DisplayAttrsInChildRepo = ").append(isDisplayAttrsInChildRepo).toString());

		List<BlinkDisplayAttr> retList = new ArrayList<BlinkDisplayAttr>();
		ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
		ArrayList<SortCriteria> sortCriteriaList = new ArrayList<SortCriteria>();

		// The two branches differ only in the property path used to reach the link relationship.
		// The child side goes through blinkChildRepository, the parent side through
		// blinkRelationshipByLinkRelationshipId, and both sort by seqNum ascending.
		CustomHibernateSession chSession = null;
		try {
			// initialize persistance mechanism.
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// Display attributes of the child repository are reached via blinkChildRepository
			if (isDisplayAttrsInChildRepo) {
				//Set up the search criteria

				SearchCriteria sc = new SearchCriteria("blinkChildRepository.blinkRelationship.linkRelationshipId", "=",
						linkRelationshipId);
				searchCriteriaList.add(sc);

				//Sort by sequence number
				SortCriteria sortc = new SortCriteria("seqNum");
				sortc.setAscending();
				sortCriteriaList.add(sortc);

				//Execute the Query to retrieve the display attributes.
				retList = DataAccessHelper.executeQuery(bsession, session, new BlinkDisplayAttr(), searchCriteriaList,
						sortCriteriaList);
			} else {
				//Set up the search criteria

				SearchCriteria sc = new SearchCriteria("blinkRelationshipByLinkRelationshipId.linkRelationshipId", "=",
						linkRelationshipId);
				searchCriteriaList.add(sc);

				//Sort by sequence number
				SortCriteria sortc = new SortCriteria("seqNum");
				sortc.setAscending();
				sortCriteriaList.add(sortc);

				//Execute the Query to retrieve the display attributes.
				retList = DataAccessHelper.executeQuery(bsession, session, new BlinkDisplayAttr(), searchCriteriaList,
						sortCriteriaList);

			}
		} catch (Exception e) {
			// Every failure is wrapped in a CatalogException. The session is still closed by the
			// finally block, and a failure there is only logged.
			getLogger().severe(new StringBuilder().append("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			Object[] vargs = {};
			throw new CatalogException("repository.facade", "repository.facade.error.getCustomerRepositoryList.All", vargs, e,
					bsession);
		} finally {
			// Close the hibernate Session
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, new StringBuilder().append("EXCEPTION: ").append(ex.getMessage()).toString());
			}
		}

		getLogger().info("Exit");
		return retList;
	}

	/**
	 * Get the list of repository format attributes that will require saving off to
	 * indexed relational columns in that snapshot table. These are the searchable
	 * format attribute mappings of the repository.
	 *
	 * @param masterRepoId
	 *            Id of the master repo to get list of format attributes for.
	 * @param bsession
	 *            a valid user session
	 *
	 * @exception Exception
	 */
	public List<BrepositoryFmtAttrMapping> getMasterRepoRelationalColumns(Long masterRepoId, Bsession bsession)
			throws Exception {

		// A mapping is kept only when searchableInd is exactly 1, and a null indicator counts as
		// not searchable. The result may mix mappings from the user's view with one taken from the
		// system user's view.
		getLogger().info("Enter - ");

		List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList;

		MasterRepositoryObject mro = getMasterRepository(masterRepoId, bsession);

		// Get a list of all the Fmt Attr mappings for this repo
		List<BrepositoryFmtAttrMapping> allFmtAttrMappingList = mro.getRepositoryFmtAttrMappingList();

		// snapshot relational columns list;
		snapshotFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();

		if (allFmtAttrMappingList != null) {
			Iterator<BrepositoryFmtAttrMapping> iter = allFmtAttrMappingList.iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping rfam = iter.next();
				if (rfam.getSearchableInd() != null && rfam.getSearchableInd().intValue() == 1) {
					snapshotFmtAttrMappingList.add(rfam);
				}
			}
		}

		// For a non-system user, make sure the sequence column is in the list even
		// if the user's view of the repository does not map it
		if (!DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
			// Check for some sort of sequence column
			if (mro.getSequenceFmtAttr() != null) {
				// Check whether the sequence column is already in the list
				Iterator<BrepositoryFmtAttrMapping> iter = snapshotFmtAttrMappingList.iterator();
				boolean found = false;
				int seqFmtAttrId = mro.getSequenceFmtAttr().getFormatAttrId().intValue();
				// The search stops at the first match.
				while (iter.hasNext() && found == false) {
					BrepositoryFmtAttrMapping rfam = iter.next();
					// Mappings are matched by format attribute id, not by mapping object. Every
					// mapping must carry a format attribute, or this throws a
					// NullPointerException.
					if (rfam.getBformatAttr().getFormatAttrId().intValue() == seqFmtAttrId) {
						found = true;
					}
				}

				// If did not find a match we should get this sequence column from
				// the system user's view of the repository
				if (!found) {
					// Get from system user
					MasterRepositoryObject systemMro = this.getMasterDetail(masterRepoId, DataAccessHelper.getSystemUserSession());
					iter = systemMro.getRepositoryFmtAttrMappingList().iterator();

					while (iter.hasNext() && found == false) {
						BrepositoryFmtAttrMapping rfam = iter.next();
						if (rfam.getBformatAttr().getFormatAttrId().intValue() == seqFmtAttrId) {
							found = true;
							// Only add it if it is searchable
							if (rfam.getSearchableInd() != null && rfam.getSearchableInd().intValue() == 1) {
								snapshotFmtAttrMappingList.add(rfam);
							}
						}
					}
				}
			}
		}

		getLogger().info("Exit");
		return snapshotFmtAttrMappingList;
	}

	/**
	 * Get the list of repository format attributes that are of data type MEDIA
	 *
	 * @param masterRepoId
	 *            Id of the master repo to get list of format attributes for.
	 * @param bsession
	 *            a valid user session
	 *
	 * @exception Exception
	 */
	public List<BrepositoryFmtAttrMapping> getMasterRepoMediaColumns(Long masterRepoId, Bsession bsession) throws Exception {

		getLogger().info("Enter - ");

		List<BrepositoryFmtAttrMapping> mediaFmtAttrMappingList;

		MasterRepositoryObject mro = getMasterRepository(masterRepoId, bsession);

		// Get a list of all the Fmt Attr mappings for this repo
		List<BrepositoryFmtAttrMapping> allFmtAttrMappingList = mro.getRepositoryFmtAttrMappingList();

		// MEDIA columns list;
		mediaFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();

		if (allFmtAttrMappingList != null) {
			Iterator<BrepositoryFmtAttrMapping> iter = allFmtAttrMappingList.iterator();
			while (iter.hasNext()) {
				BrepositoryFmtAttrMapping rfam = iter.next();
				// The data type is compared to MEDIA without regard to case, and a null data type
				// is skipped. A mapping without a format attribute throws here.
				if (rfam.getBformatAttr().getDataType() != null
						&& rfam.getBformatAttr().getDataType().equalsIgnoreCase("MEDIA")) {
					mediaFmtAttrMappingList.add(rfam);
				}
			}
		}

		getLogger().info("Exit");
		return mediaFmtAttrMappingList;
	}

	/**
	 * For a given repository return a map of the searchable Fmt Attributes mapped
	 * to that repo and a flag to indicate if the attribute is used in a link join
	 * condition
	 *
	 * @param masterRepoId
	 *            Id of the master repo to get list of format attributes for.
	 * @param bsession
	 *            a valid user session
	 * @return Map of the format attributes. Hashed by format ID, value is a flag if column is part of
	 * 	relationship (join column)
	 * @exception CatalogException
	 */
	public HashMap<Long, Long> getMasterRepoRelationalColLinkJoinCondIndMap(Long masterRepoId, Bsession bsession)
			throws CatalogException {
		// Every searchable format attribute id of the repository maps to 1 when it is used in a
		// link join condition and to 0 otherwise. Non-searchable attributes are absent from the
		// map, and an empty map means none were found.
		HashMap<Long, Long> masterRepoRelationalColLinkJoinCondIndMap = new HashMap<Long, Long>();
		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			BrepositoryFmtAttrMapping vo = new BrepositoryFmtAttrMapping();
			StringBuffer sqlBuf = new StringBuffer(" select obj.bformatAttr.formatAttrId ");
			sqlBuf.append(" from ");
			sqlBuf.append(vo.getEntityName());
			sqlBuf.append(" as obj where obj.bmasterRepository.masterRepositoryId = :obj_masterRepoId ");
			sqlBuf.append(" AND obj.searchableInd = :obj_searchableInd ");

			Query query = session.createQuery(sqlBuf.toString());
			query.setParameter("obj_masterRepoId", masterRepoId);
			query.setParameter("obj_searchableInd", new Long(1)); // Looking for Searchable columns only

			List<?> fmtAttrIdList = query.list();

			Long fmtAttrId = null;

			if (fmtAttrIdList != null && fmtAttrIdList.size() > 0) {
				Iterator<?> iterator = fmtAttrIdList.iterator();

				while (iterator.hasNext()) {
					fmtAttrId = (Long) iterator.next();
					// One lookup runs per attribute, sharing this session.
					if (isFormatAttrUsedInLinkJoinCondition(fmtAttrId, masterRepoId, session)) {
						masterRepoRelationalColLinkJoinCondIndMap.put(fmtAttrId, new Long(1));
					} else {
						masterRepoRelationalColLinkJoinCondIndMap.put(fmtAttrId, new Long(0));
					}
				}
			}

		} catch (Exception e) {
			getLogger().severe(new StringBuilder().append("EXCEPTION - : ").append(e.getMessage()).toString());
			getLogger().severe(e);
			// A CatalogException is rethrown as is, and anything else is wrapped under the
			// getMasterRepoRelationalColLinkJoinCondIndMap key.
			if (e instanceof CatalogException)
				throw (CatalogException) e;
			else {
				Object[] vargs = { "" };
				throw new CatalogException("repository.facade", "repository.facade.error.getMasterRepoRelationalColLinkJoinCondIndMap", vargs,
						e, bsession);
			}
		} finally {
			// Close the hibernate Session
			try {
				// closeIfLocal runs on both success and failure, and an error while closing is
				// only logged, so it never replaces the result or the original exception.
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().severe(new StringBuilder().append("EXCEPTION --- : ").append(e.getMessage()).toString());
				getLogger().severe(e);
			}
		}

		getLogger().info("Exit");
		return masterRepoRelationalColLinkJoinCondIndMap;
	}

    /**
     * Returns true when at least one BlinkJoinCondition uses the format attribute as its parent or
     * child attribute, and its link relationship belongs to masterRepoId as parent repository or
     * through a BlinkChildRepository entry. Any failure is logged and reported as false, so a
     * failed query reads as "not used".
     */
    private boolean isFormatAttrUsedInLinkJoinCondition(Long formatAttrId, Long masterRepoId, Session session)
    {
        boolean res = false;
        List objList = null;
        Query query          = null;
        try {
            BlinkJoinCondition vo = new BlinkJoinCondition();

            // The instance only supplies the entity and primary-key names for the query text.
            StringBuffer sqlBuf = new StringBuffer(" select obj.");
            sqlBuf.append(vo.getPrimaryKeyName());
            sqlBuf.append(" from ");
            sqlBuf.append(vo.getEntityName());
            sqlBuf.append(" as obj where ( obj.");
            sqlBuf.append("bformatAttrByParentFormatAttrId.");
            sqlBuf.append("formatAttrId = :obj_parentFormatAttrId ");
            sqlBuf.append(" OR obj.");
            sqlBuf.append("bformatAttrByChildFormatAttrId.");
            sqlBuf.append("formatAttrId = :obj_childFormatAttrId )");
            sqlBuf.append(" AND ( obj.blinkRelationship.");
            sqlBuf.append("linkRelationshipId");
            sqlBuf.append(" IN (SELECT lr.linkRelationshipId");
            sqlBuf.append(" FROM BlinkRelationship AS lr where (lr.");
            sqlBuf.append("bmasterRepository.");
            sqlBuf.append("masterRepositoryId = :lr_parentRepId ");
            // The child-repository test sits inside the parent subquery's WHERE and refers back to
            // obj. The four closing parentheses at the end balance the AND group, both subqueries
            // and this OR group.
            sqlBuf.append(") OR ( obj.blinkRelationship.");
            sqlBuf.append("linkRelationshipId");
            sqlBuf.append(" IN (SELECT lcr.blinkRelationship");
            sqlBuf.append(".linkRelationshipId");
            sqlBuf.append(" FROM BlinkChildRepository AS lcr where lcr.");
            sqlBuf.append("bmasterRepository.");
            sqlBuf.append("masterRepositoryId = :lr_childRepId ");
            sqlBuf.append(") ) ) )");

            query = session.createQuery(sqlBuf.toString());
            // The parent and child placeholders get the same attribute id, and both repository
            // placeholders get the same repository id.
            query.setParameter("obj_parentFormatAttrId", formatAttrId);
            query.setParameter("obj_childFormatAttrId", formatAttrId);
            query.setParameter("lr_parentRepId", masterRepoId);
            query.setParameter("lr_childRepId", masterRepoId);
            
            objList = query.list();
            // Existence is all that matters here; the returned ids are not used.
            if (objList != null && objList.size() > 0)	{
                res = true;
            }
        } catch (Exception ex) {
            getLogger().severe("EXCEPTION --- : " + ex.getMessage());
            getLogger().severe(ex);
        }
        return res;
    }

    /*************************************************
    //returns BrepositoryFmtAttrMapping List
    **************************************************/
    public ArrayList<BrepositoryFmtAttrMapping> getMasterRepoRelationalColumnList(Long masterRepositoryId, Bsession bsession) throws Exception {
        ArrayList<BrepositoryFmtAttrMapping> resultList = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.INFO, "Enter - masterRepositoryId: " + masterRepositoryId);

        try {
            chSession = new CustomHibernateSession(factory);
            chSession.getSession();

            MasterRepositoryObject mro = getMasterRepository(masterRepositoryId, bsession);
            List<BrepositoryFmtAttrMapping> allFmtAttrMappingList = mro.getRepositoryFmtAttrMappingList();
            List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();
            if (allFmtAttrMappingList != null) {
                Iterator<BrepositoryFmtAttrMapping> iter = allFmtAttrMappingList.iterator();
                while (iter.hasNext()) {
                    BrepositoryFmtAttrMapping rfam = iter.next();
                    // Checked for null first, because comparing the wrapper with 1 unboxes it.
                    if (rfam.getSearchableInd() != null && rfam.getSearchableInd() == 1) {
                        snapshotFmtAttrMappingList.add(rfam);
                    }
                }
            }
            resultList = new ArrayList<BrepositoryFmtAttrMapping>();
            resultList.addAll(snapshotFmtAttrMappingList);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {masterRepositoryId};
            throw new CatalogException("repository.facade", "repository.facade.error.getMasterDetail", vargs, e, bsession);
        }
        finally {
            try {
                if(chSession!=null){
                    // An exception here replaces one already thrown from the try block, and it
                    // fails the call even when the lookup succeeded.
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {masterRepositoryId};
                throw new CatalogException("repository.facade", "repository.facade.error.getMasterDetail", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return resultList;
    }

    /********************************************************
    //deletes the property and corresponding values
    ********************************************************/
    private static boolean deletePropertyAndValueAndRuleData(Long linkRelationshipId, Session session) throws Exception {
        List objList = null;
        Query query = null;
        StringBuffer sqlBuf = null;
        Bproperty delPropObj = null;
        Long propertyId = null;
        Brule delRuleObj = null;
        Iterator iterator = null;
        Long tmpRuleId = null;

        if (linkRelationshipId == null	|| linkRelationshipId < 0) {
            return false;
        }
        // Rules are found through BruleMapping rows with objectType "BlinkRelationship" and rule
        // mappingType "Bproperty".
        List<Long> propertyRuleIdList = getPropertyRuleIdList("BlinkRelationship", linkRelationshipId, "Bproperty", session);
        if (propertyRuleIdList != null && propertyRuleIdList.size() > 0) {
            Iterator<Long> propertyRuleIdIterator = propertyRuleIdList.iterator();
            while (propertyRuleIdIterator.hasNext()) {
                tmpRuleId = propertyRuleIdIterator.next();
                //delete the property objects
                doRemovePropertyObjects("Brule", tmpRuleId, session);

                //delete conditions
                doRemoveRuleCondition(tmpRuleId, session);

                //delete rule mappings
                doRemoveRuleMapping(tmpRuleId, session);

                //brule table
                delRuleObj = new Brule();
                // Deletion goes through a new instance that carries only the id.
                delRuleObj.setRuleId(tmpRuleId);
                session.delete(delRuleObj);
            }
        }
        //delete properties and values
        //1. drop the BproperyValue entries
        sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("propertyId");
        sqlBuf.append(" from ");
        sqlBuf.append("Bproperty");
        sqlBuf.append(" as obj where obj.objectType = 'BlinkRelationship'");
        // The id is written into the query text as a number rather than bound as a parameter.
        sqlBuf.append(" AND obj.objectId = " + linkRelationshipId);
        query = session.createQuery(sqlBuf.toString());
        objList = query.list();
        int objListSize = 0;
        if (objList != null) {
            objListSize = objList.size();
        }
        if (objList != null && objListSize > 0) {
            iterator = objList.iterator();
            propertyId = null;
            delPropObj = null;
            while (iterator.hasNext())    {
                propertyId = (Long)iterator.next();

                doRemovePropertyValueObjects(propertyId, session);
                //now delete the Bproperty object

                delPropObj = new Bproperty();
                delPropObj.setPropertyId(propertyId);
                // If an instance with this id is already attached to the session, deleting the
                // separate id-only instance would clash with it in Hibernate. Evicting the
                // attached copy first avoids that.
                Bproperty prop = (Bproperty)session.get(Bproperty.class, propertyId);
                if (prop != null) {
                    session.evict(prop);
                }
                session.delete(delPropObj);
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Returns null for a null or negative objectId, so callers must check for null as well as for
     * an empty list. Only objectId is inlined; the type strings are bound.
     */
    private static List<Long> getPropertyRuleIdList(String objectType, Long objectId, String mappingType, Session session) throws Exception {
        Query query = null;
        StringBuffer sqlBuf = null;

        if (objectId == null	|| objectId < 0) {
            return null;
        }

        sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("brule");
        sqlBuf.append(".ruleId");
        sqlBuf.append(" from ");
        sqlBuf.append("BruleMapping");
        sqlBuf.append(" as obj where obj." + "objectType");
        sqlBuf.append(" = :objectType");
        sqlBuf.append(" AND obj." + "objectId");
        sqlBuf.append(" = " + objectId);
        sqlBuf.append(" AND obj." + "brule");
        sqlBuf.append(".mappingType = :mappingType");

        query = session.createQuery(sqlBuf.toString());
        query.setParameter("objectType", objectType);
        query.setParameter("mappingType", mappingType);
        return query.list();
    }

    /********************************************************
    //Deletes the condition data mapped to rule object
    ********************************************************/
    private static int doRemoveRuleCondition(Long ruleId, Session session) throws Exception {
        if (ruleId == null || ruleId < 0) {
            return 0;
        }
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("conditionId");
        sqlBuf.append(" from ");
        sqlBuf.append("Bcondition");
        sqlBuf.append(" as obj where obj." + "brule");
        sqlBuf.append(".ruleId = " + ruleId);

        Query query = session.createQuery(sqlBuf.toString());
        List<?> ruleConditionIdList = query.list();
        int ruleConditionIdListSize = 0;
        if (ruleConditionIdList != null && ruleConditionIdList.size() > 0) {
            ruleConditionIdListSize = ruleConditionIdList.size();
            if (ruleConditionIdListSize > 0) {
                Iterator iterator = ruleConditionIdList.iterator();
                Long objId = null;
                Bcondition delObj = null;
                while (iterator.hasNext())    {
                    objId = (Long)iterator.next();
                    delObj = new Bcondition();
                    delObj.setConditionId(objId);
                    delObj.setOperator("");
                    session.delete(delObj);
                }
            } else {
                return ruleConditionIdListSize;
            }
        } else {
            return ruleConditionIdListSize;
        }
        return ruleConditionIdListSize;
    }

    /********************************************************
    //Deletes the property objects mapped to object referenced by objectType & objectId
    ********************************************************/
    private static int doRemovePropertyObjects(String objectType, Long objectId, Session session) throws Exception {
        if (objectId == null || objectId < 0) {
            return 0;
        }
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("propertyId");
        sqlBuf.append(" from ");
        sqlBuf.append("Bproperty");
        sqlBuf.append(" as obj where obj." + "objectType");
        sqlBuf.append(" = :objectType");
        sqlBuf.append(" AND obj." + "objectId");
        sqlBuf.append(" = " + objectId);

        Query query = session.createQuery(sqlBuf.toString());
        query.setParameter("objectType", objectType);
        List<?> objList = query.list();
        int objListSize = 0;
        if (objList != null) {
            objListSize = objList.size();
        }
        if (objList != null && objListSize > 0) {
            Iterator iterator = objList.iterator();
            Long objId = null;
            BaseValueObject delObj = null;
            while (iterator.hasNext())    {
                objId = (Long)iterator.next();
                doRemovePropertyValueObjects(objId, session);
                //now delete the Bproperty object
                delObj = new Bproperty();
                ((Bproperty)delObj).setPropertyId(objId);
                session.delete(delObj);
            }
        } else {
            return objListSize;
        }
        return objListSize;
    }

    /********************************************************
    //Deletes the rule mapping data mapped to rule object
    ********************************************************/
    private static int doRemoveRuleMapping(Long ruleId, Session session) throws Exception {
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("ruleMappingId");
        sqlBuf.append(" from ");
        sqlBuf.append("BruleMapping");
        sqlBuf.append(" as obj where obj." + "brule");
        sqlBuf.append(".ruleId = " + ruleId);

        Query query = session.createQuery(sqlBuf.toString());
        List<?> objList = query.list();
        int objListSize = 0;
        if (objList != null) {
            objListSize = objList.size();
        }
        if (objList != null && objListSize > 0) {
            Iterator iterator = objList.iterator();
            Long objId = null;
            BruleMapping delObj = null;
            while (iterator.hasNext())    {
                objId = (Long)iterator.next();
                delObj = new BruleMapping();
                delObj.setRuleMappingId(objId);
                session.delete(delObj);
            }
        } else {
            return objListSize;
        }
        return objListSize;
    }

    /********************************************************
    //Deletes the property value mapped to property object
    ********************************************************/
    private static int doRemovePropertyValueObjects(Long propertyId, Session session) throws Exception {
        StringBuffer sqlBuf = new StringBuffer(" select obj.");
        sqlBuf.append("propertyValueId");
        sqlBuf.append(", obj.");
        sqlBuf.append("objectType");
        sqlBuf.append(", obj.");
        sqlBuf.append("objectId");
        sqlBuf.append(", obj.");
        sqlBuf.append("propertyValue");
        sqlBuf.append(" from ");
        sqlBuf.append("BpropertyValue");
        sqlBuf.append(" as obj where obj." + "bproperty");
        sqlBuf.append(".propertyId = " + propertyId);

        Query query = session.createQuery(sqlBuf.toString());
        List<?> objList = query.list();
        int objListSize = 0;
        if (objList != null) {
            objListSize = objList.size();
        }
        if (objList != null && objListSize > 0) {
            Iterator iterator = objList.iterator();
            Object[] obj = null;
            BpropertyValue delObj = null;
            while (iterator.hasNext())    {
                // The indexes follow the select order: id, objectType, objectId, propertyValue.
                // Reordering the select breaks these casts.
                obj = (Object[])iterator.next();
                delObj = new BpropertyValue();
                delObj.setPropertyValueId((Long)obj[0]);
                delObj.setObjectType((String)obj[1]);
                delObj.setObjectId((Long)obj[2]);
                delObj.setPropertyValue((String)obj[3]);
                session.delete(delObj);
            }
        } else {
            return objListSize;
        }
        return objListSize;
    }

    /********************************************************
    //Deletes the property rules of a link relationship and their related data
    ********************************************************/
    private static boolean doDeletePropertyRuleData(Long linkRelationshipId, Session session) throws Exception {
        Brule delRuleObj = null;
        Long tmpRuleId = null;

        if (linkRelationshipId == null	|| linkRelationshipId < 0) {
            return false;
        }
        List<Long> propertyRuleIdList = getPropertyRuleIdList("BlinkRelationship", linkRelationshipId, "Bproperty", session);
        if (propertyRuleIdList != null && propertyRuleIdList.size() > 0) {
            Iterator<Long> propertyRuleIdIterator = propertyRuleIdList.iterator();
            while (propertyRuleIdIterator.hasNext()) {
                tmpRuleId = propertyRuleIdIterator.next();
                //delete the property objects
                doRemovePropertyObjects("Brule", tmpRuleId, session);

                //delete conditions
                doRemoveRuleCondition(tmpRuleId, session);

                //delete rule mappings
                doRemoveRuleMapping(tmpRuleId, session);

                //brule table
                delRuleObj = new Brule();
                delRuleObj.setRuleId(tmpRuleId);
                session.delete(delRuleObj);
            }
        }
        return true;
    }

	public RelationMetaData[] getRelationMetaDataList(Bsession bsession, String parentRepoName, String childRepoName) throws Exception 
	{
		PreparedStatement pst = null;
		ResultSet rs = null;
		ArrayList<RelationMetaData> array = new ArrayList<RelationMetaData>();
		
		CustomDbConnection customConnection = null;
		try
		{
			getLogger().log(Level.FINE,"Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			// The names are bound as LIKE patterns, so wildcards in either argument can match
			// several repositories. Because of the inner join on lcr.child_repository_id, a
			// relationship with no child repository row never appears in the result.
			String query = new StringBuilder("select lrel.link_relationship_id, lrel.name, lrel.description,lrel.link_type_code,lrel.sub_type_code, ")
					.append(" m1.name as parent_repo_name, ljc.parent_format_attr_id as parent_attr, ")
					.append(" m2.name as child_repo_name, ljc.child_format_attr_id as child_attr  from b_link_relationship lrel")
					.append(" left outer join b_link_join_condition ljc on lrel.link_relationship_id=ljc.link_relationship_id")
					.append(" left outer join b_link_child_repository lcr on lrel.link_relationship_id=lcr.link_relationship_id")
					.append(" inner join b_master_repository m1 on lrel.parent_repository_id=m1.master_repository_id")
					.append(" inner join b_master_repository m2 on lcr.child_repository_id=m2.master_repository_id")					
					.append(" where m1.name like ?")					
					.append("       and m2.name like ?")
					.append(" order by lrel.link_relationship_id")					
					.toString();
			pst = conn.prepareStatement(query);
			// repository names are bound as parameters
			pst.setString(1, parentRepoName);
			pst.setString(2, childRepoName);
			rs = pst.executeQuery();
			long prevLinkRelId = -1;
			RelationMetaData rmd = new RelationMetaData();

			PropertyFacade propertyFacade = PropertyFacade.getInstance();

			while (rs.next())
			{
				long linkRelId = rs.getLong("link_relationship_id");
				// Rows with a null relationship id are skipped. They neither start nor extend a
				// group, and prevLinkRelId is not updated.
				if (rs.wasNull())
				{
					continue;
				}
				// Rows come ordered by link_relationship_id, and one relationship can span several
				// consecutive rows, one per join condition. A new RelationMetaData is started only
				// when the id changes. Later rows of the same id add to the object already in the
				// array, so this grouping depends on the ORDER BY in the query.
				if(prevLinkRelId != linkRelId)
				{
					rmd = new RelationMetaData();
				}
				rmd.setLinkId(new Long(linkRelId));
				rmd.setName(rs.getString("name"));
				rmd.setDescription(rs.getString("description"));
				String typeCode = rs.getString("link_type_code");
				String subTypeCode = rs.getString("sub_type_code");
				rmd.setSubTypeCode(subTypeCode);
				boolean isManual = false;
				// A link_type_code of "0" means JOIN, and any other non-null code means MANUAL.
				// When the code is null, no type is set and the row is treated as a join.
				if(typeCode != null)
				{
					if(typeCode.equalsIgnoreCase("0"))
					{
						rmd.setTypeCode("JOIN");
					}
					else
					{
						rmd.setTypeCode("MANUAL");
						isManual = true;
					}
				}
				// A sub type of "0" records the repository id of the extended attribute definition
				// repository for this session.
				if(subTypeCode != null && subTypeCode.equalsIgnoreCase("0"))
				{

					ExtendedDefinitionRepoInfo extendedDefinitionRepoInfo = new ExtendedDefinitionRepoInfo(bsession);
					MasterRepositoryObject mro = extendedDefinitionRepoInfo.getRepoObj();
					rmd.setExtendedAttrDefRepoId(mro.getMasterRepository().getRepositoryId());
				}
				rmd.setParentRepositoryName(rs.getString("parent_repo_name"));
				// Manual relationships always get the single key ITEM_ID on both sides, replacing
				// anything from earlier rows. Join relationships use the "F_" prefix plus the
				// format attribute id.
				if(isManual)
				{
					KeyValuePair attr = new KeyValuePair("ITEM_ID","ITEM_ID");
					ArrayList<KeyValuePair> keyList = new ArrayList<KeyValuePair>();
					keyList.add(attr);
					KeyValuePair[] attrs = keyList.toArray(new KeyValuePair[keyList.size()]);
					rmd.setParentAttribute(attrs);
				}
				else
				{
					// This is a continuation row of the same relationship. Its parent attribute is
					// appended to the keys collected so far. For example, two rows for link 7 with
					// parent_attr 12 and 15 give parent keys F_12 and F_15.
					if(prevLinkRelId == linkRelId)
					{
						KeyValuePair[] attrs = rmd.getParentAttribute();
						ArrayList<KeyValuePair> arrList = new ArrayList<KeyValuePair>();
						for(int i=0; i<attrs.length; i++)
						{
							arrList.add(attrs[i]);
						}
						String key = new StringBuilder("F_").append(rs.getString("parent_attr")).toString();
						arrList.add(new KeyValuePair(key,key));
						rmd.setParentAttribute(arrList.toArray(new KeyValuePair[arrList.size()]));
					}
					else
					{
						String key = new StringBuilder("F_").append(rs.getString("parent_attr")).toString();
						KeyValuePair attr = new KeyValuePair(key,key);
						ArrayList<KeyValuePair> keyList = new ArrayList<KeyValuePair>();
						keyList.add(attr);
						rmd.setParentAttribute(keyList.toArray(new KeyValuePair[keyList.size()]));
					}
				}
				rmd.setChildRepositoryName(rs.getString("child_repo_name"));
				if(isManual)
				{
					KeyValuePair attr = new KeyValuePair("ITEM_ID","ITEM_ID");
					ArrayList<KeyValuePair> keyList = new ArrayList<KeyValuePair>();
					keyList.add(attr);
					rmd.setChildAttribute(keyList.toArray(new KeyValuePair[keyList.size()]));
				}
				else
				{
					// The child attributes grow the same way as the parent attributes, so the
					// parent and child key arrays stay aligned by position.
					if(prevLinkRelId == linkRelId)
					{
						KeyValuePair[] attrs = rmd.getChildAttribute();
						ArrayList<KeyValuePair> arrList = new ArrayList<KeyValuePair>();
						for(int i=0; i<attrs.length; i++)
						{
							arrList.add(attrs[i]);
						}
						String key = new StringBuilder("F_").append(rs.getString("child_attr")).toString();
						arrList.add(new KeyValuePair(key,key));
						rmd.setChildAttribute(arrList.toArray(new KeyValuePair[arrList.size()]));
					}
					else
					{
						String key = new StringBuilder("F_").append(rs.getString("child_attr")).toString();
						ArrayList<KeyValuePair> keyList = new ArrayList<KeyValuePair>();
						keyList.add(new KeyValuePair(key,key));
						rmd.setChildAttribute(keyList.toArray(new KeyValuePair[keyList.size()]));
					}
				}
				// Properties are fetched only once per relationship, on its first row. This avoids
				// one property query per join-condition row.
				if (rmd.getPropertyList() == null && prevLinkRelId != linkRelId) {
					Property[] propArray = null;
					List<Bproperty> linkRelationshipPropertyList = propertyFacade
							.getPropertyList("BlinkRelationship",
									rmd.getLinkId(), null);
					if (linkRelationshipPropertyList != null
							&& linkRelationshipPropertyList.size() > 0) {
						propArray = new Property[linkRelationshipPropertyList
								.size()];
						int i = 0;
						// convert Properties to Web services Properties
						for (Iterator<Bproperty> lrpIter = linkRelationshipPropertyList
								.iterator(); lrpIter.hasNext();) {
							Bproperty bprop = lrpIter.next();
							Property prop = assignPropertyElements(bprop);
							propArray[i] = prop;
							i++;
						}
					}
					rmd.setPropertyList(propArray);
				}
				// The object goes into the result only on its first row. Later rows change it in
				// place.
				if(prevLinkRelId != linkRelId)
				{
					array.add(rmd);
				}
				prevLinkRelId = linkRelId;
				
			}
			// When nothing matches, the method returns null rather than an empty array.
			if(array.size() > 0)
			{
				return array.toArray(new RelationMetaData[array.size()]);
			}
		} 
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception e)
				{
				}
			}
			if (pst != null)
			{
				try
				{
					pst.close();
				}
				catch (Exception e)
				{
				}
			}

			try
			{
				// Closing the connection wrapper is allowed to fail loudly. Close errors on the
				// result set and statement above are ignored.
				if (customConnection != null)
					customConnection.closeIfLocal();
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		return null;
	}

	/**
	 * Copies a Bproperty into a web service Property. Null code set, object id, precision, scale,
	 * size and sequence number become 0. The error array is cleared, and the default value becomes
	 * the property value.
	 */
	private static Property assignPropertyElements(Bproperty bprop) throws Exception
	{
		Property prop = new Property();
		prop.setPropertyId(bprop.getPropertyId()); // propertyId
		if (bprop.getBcodeSet() != null)
			prop.setCodeSetId(bprop.getBcodeSet().getCodeSetId()); // codeSetId
		else
			prop.setCodeSetId(new Long(0));

		prop.setDataType(bprop.getDataType()); // data type
		prop.setErrorArray(null); // error array
		if (bprop.getObjectId() != null)
			prop.setObjectId(bprop.getObjectId()); // object id
		else
			prop.setObjectId(new Long(0));
		prop.setObjectType(bprop.getObjectType()); // object type
		prop.setPropertyName(bprop.getPropertyName());
		if (bprop.getPropertyPrecision() != null)
			prop.setPropertyPrecision(bprop.getPropertyPrecision());
		else
			prop.setPropertyPrecision(new Long(0));
		if (bprop.getPropertyScale() != null)
			prop.setPropertyScale(bprop.getPropertyScale());
		else
			prop.setPropertyScale(new Long(0));
		if (bprop.getPropertySize() != null)
			prop.setPropertySize(bprop.getPropertySize());
		else
			prop.setPropertySize(new Long(0));
		prop.setPropertyValue(bprop.getDefaultValue());

		if (bprop.getSequenceNum() != null)
			prop.setSequenceNum(bprop.getSequenceNum());
		else
			prop.setSequenceNum(new Long(0));
		return prop;
	}

	/**
	 * Uses a drop-snapshot-table indicator of 0 and otherwise delegates to the full overload.
	 */
	public Long makeSnapshotJob(Long repositoryId, String snapshotJobType, Bsession bsession)
			throws CatalogException {
		long dropSnapshotTableInd = 0;
		return makeSnapshotJob(repositoryId, snapshotJobType,
				dropSnapshotTableInd, bsession);
	}

	/**
	 * This method will create snapshot table for specified repository Id
	 * 
	 * @param repositoryId
	 * @param snapshotJobType
	 * @param dropSnapshotTableInd
	 * @param bsession
	 * @return Snapshot Table job tracker Id
	 * @throws CatalogException
	 */
	public Long makeSnapshotJob(Long repositoryId, String snapshotJobType,
			long dropSnapshotTableInd, Bsession bsession) throws CatalogException {
		Long jobId = null;
		CustomHibernateSession chSession = null;
		getLogger().log(Level.INFO,"Enter - repositoryId: "+repositoryId+" snapshotJobType: "+snapshotJobType);
		try {
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			boolean jobUnderway = false;
			BmasterRepository bmasterRepository = getMasterRepositoryLite(repositoryId, bsession);
			ArrayList<BrepositoryFmtAttrMapping> relationalColumnFormatAttrList = getMasterRepoRelationalColumnList(repositoryId,
					bsession);
			
			// Check to see if column privs need to be checked
			if(!DataAccessHelper.isSystemUser(bsession.getBuser(), bsession))
			{
				Buser sysUser = new Buser();
				sysUser.setUserId(new Long(1));
				sysUser.setLogin("system");
				Bsession sysSession = new Bsession();
				sysSession.setBuser(sysUser);
				ArrayList<BrepositoryFmtAttrMapping> sysRelationalColumnFormatAttrList =
							getMasterRepoRelationalColumnList(repositoryId, sysSession);
				int sysRelationalSize = 0;
				int userRelationalSize = 0;
				if(sysRelationalColumnFormatAttrList != null)
					sysRelationalSize = sysRelationalColumnFormatAttrList.size();
				if(relationalColumnFormatAttrList != null)
					userRelationalSize = relationalColumnFormatAttrList.size();
				if(sysRelationalSize > userRelationalSize)
				{
					Object[] vargs =
					{ bmasterRepository.getName() };
					throw new CatalogException("repository.facade",
							"repository.facade.error.makeSnapshotJob.userPrivs" , vargs, null);
				}
			}
			jobId = storeSnapshotTable( bsession, bmasterRepository,
					relationalColumnFormatAttrList, snapshotJobType,
					dropSnapshotTableInd, null, jobUnderway);
		} catch (Exception e) {
			getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			// A CatalogException, such as the privilege error above, is passed on unchanged. Any
			// other exception is wrapped with the repository id.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object[] vargs =
			{ repositoryId };
			throw new CatalogException("repository.facade",
					"repository.facade.error.makeSnapshotJob", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs =
				{ repositoryId };
				throw new CatalogException("repository.facade",
						"repository.facade.error.makeSnapshotJob", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO,"Exit");
		return jobId;
	}

	/**
	 * This method will get the list of the media files on the server.
	 * 
	 * @param bsession
	 * @return list of media files, or null if there are none
	 * @throws CatalogException
	 */
	public ArrayList<String> listMediaFilesOnServer(Bsession bsession) throws CatalogException {
		ArrayList<String> list = null;
		try {
			ServerSSBRemote remote = (ServerSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
			List<String> resultList = remote.listMediaFiles();
			// These methods return null rather than an empty list when the server reports no
			// entries. The remote result is copied into an ArrayList to match the return type.
			if (resultList != null && resultList.size() > 0) {
				list = new ArrayList<String>();
				list.addAll(resultList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
			Object[] vargs =
			{};
			throw new CatalogException("repository.facade",
					"repository.facade.error.listMediaFilesOnServer", vargs, e, bsession);
		}

		return list;
	}

	/**
	 * This method will get the list of the media directories on the server.
	 * 
	 * @param bsession
	 * @return list of media directories, or null if there are none
	 * @throws CatalogException
	 */
	public ArrayList<String> listMediaDirectoriesOnServer(Bsession bsession) throws CatalogException {
		ArrayList<String> list = null;
		try {
			ServerSSBRemote remote = (ServerSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
			List<String> resultList = remote.listMediaDirectories();
			// Same contract as the media file listing: null when there are no entries.
			if (resultList != null && resultList.size() > 0) {
				list = new ArrayList<String>();
				list.addAll(resultList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
			Object[] vargs =
			{};
			throw new CatalogException("repository.facade",
					"repository.facade.error.listMediaDirectoriesOnServer", vargs, e, bsession);
		}

		return list;
	}

	/**
	 * This method will get the list of link files on the server.
	 * 
	 * @param bsession
	 * @return list of link files, or null if there are none
	 * @throws CatalogException
	 */
	public ArrayList<String> listLinkFilesOnServer(Bsession bsession) throws CatalogException {
		ArrayList<String> list = null;
		try {
			ServerSSBRemote remote = (ServerSSBRemote) ServiceLocator.getInstance().getRemoteStatelessBean("ejb:epimServer/ServerSB/ServerSSB!com.mitevan.epim.ejb.stateless.ServerSSBRemote");
			List<String> resultList = remote.listLinkFiles();
			// Same contract as the media file listing: null when there are no entries.
			if (resultList != null && resultList.size() > 0) {
				list = new ArrayList<String>();
				list.addAll(resultList);
			}
		} catch (Exception e) {
			getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
			Object[] vargs =
			{};
			throw new CatalogException("repository.facade",
					"repository.facade.error.listLinkFilesOnServer", vargs, e, bsession);
		}

		return list;
	}

	/**
	 * This method returns list of Summary attributes for a given repository 
	 * @param repositoryId
	 * @param bsession
	 * @return list of summary attributes sorted by sequence number
	 * @throws Exception
	 */
	public List<BsummaryAttr> getMasterRepoSummaryAttrList(Long repositoryId, Bsession bsession) throws Exception
	{
		List<BsummaryAttr> retList = new ArrayList<BsummaryAttr>();
		// A null repository id returns an empty list without querying.
		if(repositoryId == null) return retList;
		
		CustomHibernateSession chSession = null ;
		try {
			getLogger().finest(new StringBuilder(
				"Enter getMasterRepoSummaryAttrList() - objectId: ").append(repositoryId).toString());
			chSession = new CustomHibernateSession(factory) ;
			Session session = chSession.getSession() ;

			ArrayList<SearchCriteria> scList = new ArrayList<SearchCriteria>();
			ArrayList<SortCriteria> soList = new ArrayList<SortCriteria>();
			SearchCriteria sc = new SearchCriteria( "bmasterRepository.masterRepositoryId", "=", repositoryId);
			scList.add(sc);
			// Results come back in ascending seqNum order.
			SortCriteria so = new SortCriteria("seqNum");
			so.setAscendingOrder(true);
			soList.add(so);
			retList = DataAccessHelper.executeQuery(bsession, session, new BsummaryAttr(), 
														scList, soList);
			
		} catch (Exception ex) {	
			getLogger().log(Level.SEVERE,"EXCEPTION: "+ex.getMessage());
			Object[] vargs = {repositoryId};
			throw new CatalogException("repository.facade",
											"repository.facade.error.getMasterRepoSummaryAttrList", 
											vargs, ex,bsession) ;
		} finally {
			try {
				if(chSession != null)
		        	chSession.closeIfLocal() ;
			}catch (Exception e) {
				getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {repositoryId};
				throw new CatalogException("repository.facade",
						"repository.facade.error.getMasterRepoSummaryAttrList", vargs, e,bsession) ;
			}
		}
		getLogger().log(Level.INFO,"Exit");
		return retList;
	}

	/**
	 * This method will set the summary attributes for this repository.
	 * @param repository - repository bean
	 * @param summaryAttrList - List of Attributes to be summary
	 * @return List<BsummaryAttr> - of existent summary attributes for this repository
	 * @throws Exception
	 */
	public List<BsummaryAttr> storeMasterRepoSummaryAttrs(BmasterRepository repository, List<BsummaryAttr> summaryAttrList, Bsession bsession)
																 throws Exception
	{
		// The returned list holds the attributes that existed before this call, which this call
		// has just deleted. A null repository returns an empty list without opening a session.
		List<BsummaryAttr> retList = new ArrayList<BsummaryAttr>();
		if(repository == null) return retList;
		
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		getLogger().finest(new StringBuilder(
				"Enter getMasterRepoSummaryAttrList() - objectId: ").append(repository.getRepositoryId()).toString());
		try
		{
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			trx = session.beginTransaction();
			BsummaryAttr sa = null;
			retList = getMasterRepoSummaryAttrList(repository.getMasterRepositoryId(), bsession);
			if(retList != null && retList.size() >0 )
			{
				Iterator<BsummaryAttr> it = retList.iterator();
				while(it.hasNext())
				{
					sa = it.next();
					session.delete(sa);
				}
				// The deletes are flushed before the new rows are saved. This way the old rows are
				// gone from the database before the inserts in the same transaction.
				session.flush();
			}
			// A null list removes every existing summary attribute and adds none.
			if(summaryAttrList != null)
			{
				Iterator<BsummaryAttr> it = summaryAttrList.iterator();
				while(it.hasNext())
				{
					sa = it.next();
					// Clearing the id makes saveOrUpdate treat each entry as a new row rather than
					// an update of an existing one. The caller's objects are modified by this.
					sa.setSummaryAttrId(null);
					session.saveOrUpdate(sa);
				}
			}
			DataAccessHelper.commitHibernateTrx(trx);
		} 
		catch (Exception ex)
		{
			getLogger().log(Level.SEVERE,"EXCEPTION: "+ex.getMessage());
			// A failure while handling the transaction is only logged. This way the original
			// exception is the one wrapped and thrown.
			try{DataAccessHelper.handleSessionException(trx);}
			catch(Exception ee){
				getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}
			Object[] vargs = {repository.getMasterRepositoryId()};
			throw new CatalogException("repository.facade",
											"repository.facade.error.getMasterRepoSummaryAttrList", 
											vargs, ex,bsession);
		} 
		finally
		{
			try
			{
				if(chSession != null)
		        	chSession.closeIfLocal() ;
			} 
			catch (Exception e){
				getLogger().log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {repository.getMasterRepositoryId()};
				throw new CatalogException("repository.facade",
						"repository.facade.error.getMasterRepoSummaryAttrList", vargs, e,bsession) ;
			}
		}
		getLogger().log(Level.INFO,"Exit");
		return retList;
	}

    /**
     * Returns null when repo is null or when none of its format attributes has a positive
     * business-key sequence number. Otherwise it returns a key built from every such attribute.
     */
    public CustomBusinessKey getCustomBusinessKey(BmasterRepository repo, Bsession bsession)
            throws Exception {
        CustomBusinessKey retValue = null;
        if (repo == null)
            return null;

        CustomBusinessKey cbk = new CustomBusinessKey(repo.getName());

        List<BrepositoryFmtAttrMapping> fmtAttrMappingList = getRepositoryFormatAttrMappingList(repo
                .getMasterRepositoryId(), bsession);
        Iterator<BrepositoryFmtAttrMapping> iter = fmtAttrMappingList.iterator();
        while (iter.hasNext()) {
            BrepositoryFmtAttrMapping rfam = iter.next();
            BformatAttr fa = rfam.getBformatAttr();
            // A null, zero or negative sequence number means the attribute is not part of the
            // business key.
            if ((fa.getBusKeySeqNum() != null) && (fa.getBusKeySeqNum().intValue() > 0)) {
                // retValue is set only once an attribute qualifies, so a repository with no key
                // attributes yields null rather than an empty key.
                retValue = cbk;
                Long thisAttrSeq = fa.getBusKeySeqNum();
                Long thisAttrHnd = fa.getBusKeyDupsInd();

                // Attributes in a key group are combined under the group name. Attributes without
                // a group each count as their own key.
                if (fa.getBbusKeyGroup() != null) {
                    cbk.addToCombinedKeysMap(fa.getBbusKeyGroup().getName(), fa, thisAttrSeq,
                            thisAttrHnd);
                }
                else {
                    cbk.addToIndependentKeysMap(fa, thisAttrSeq, thisAttrHnd);
                }
            }
        }
        return retValue;
    }

    /**
     * A null code returns null, not an empty list. Query failures are rethrown as CatalogException
     * with the code as the message argument.
     */
    public List<BmasterRepository> getRepositoryListByProfileType(String profileTypeCode, Bsession bsession)
            throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        if (profileTypeCode == null) {
            return null;
        }

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");
        try {

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bprofile.formatTypeCode", "=",
                    profileTypeCode);
            searchList.add(searchCriteria);

            // Create a new ConcreteClass Instance
            repositoryList = DataAccessHelper.executeQuery(bsession, session,
                    new BmasterRepository(), searchList, null);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[] { profileTypeCode };
            throw new CatalogException("repository.facade",
                    "repository.facade.error.getRepositoryListByProfileType", vargs, e, bsession);
        }
        finally {
            // An exception thrown from this finally block replaces any exception already leaving
            // the try or catch block.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] { profileTypeCode };

                throw new CatalogException("repository.facade",
                        "repository.facade.error.getRepositoryListByProfileType", vargs, e,
                        bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return repositoryList;
    }

    /**
     * A null, zero or negative id returns null without querying.
     */
    public List<BmasterRepository> getRepositoryListByProfileId(Long profileId, Bsession bsession)
            throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        if ((profileId == null) || (profileId <= 0L)) {
            return null;
        }

        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "Enter");
        try {

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bprofile.profileId", "=", profileId);
            searchList.add(searchCriteria);

            // Create a new ConcreteClass Instance
            repositoryList = DataAccessHelper.executeQuery(bsession, session,
                    new BmasterRepository(), searchList, null);
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = new Object[] { profileId };
            throw new CatalogException("repository.facade",
                    "repository.facade.error.getRepositoryListByProfileId", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] { profileId };
                throw new CatalogException("repository.facade",
                        "repository.facade.error.getRepositoryListByProfileId", vargs, e, bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return repositoryList;
    }

    /**
     * Plain JDBC fetches only the ids of repositories whose profile format type is
     * CODE_SET_METADATA. Each repository is then loaded through getMasterRepositoryLite.
     */
    public List<BmasterRepository> getRepositoryListByAvailableCodeSetMetaDataType(Bsession bsession)
            throws CatalogException {
        List<BmasterRepository> repositoryList = new ArrayList<BmasterRepository>();

        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter");
            String sql = "select mr.master_repository_id from b_master_Repository mr, B_PROFILE p "
                    + "where mr.profile_id = p.profile_id and p.FORMAT_TYPE_CODE='CODE_SET_METADATA'";
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            while (rs.next()) {
                int repoId = rs.getInt(1);

                Long repositoryId = new Long(repoId);
                try {
                    BmasterRepository mr = getMasterRepositoryLite(repositoryId, bsession);
                    repositoryList.add(mr);
                }
                catch (Exception ee) {
                    getLogger().severe("EXCEPTION: " + ee.getMessage());
                }
            }
            // Closing here and again in finally is harmless, because JDBC treats closing an
            // already closed ResultSet or statement as a no-op.
            rs.close();
            st.close();
        }
        catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            // Errors are reported under the getRepositoryListByProfileType message key with an
            // empty argument.
            Object[] vargs = new Object[] { "" };
            throw new CatalogException("repository.facade",
                    "repository.facade.error.getRepositoryListByProfileType", vargs, e, bsession);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                }
                catch (Exception e) {
                }
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch (Exception e) {
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return repositoryList;
    }

    /**
     * Builds one page of repository groups in three steps: count the visible rows, select the ids
     * for the requested row range, then load the objects. Both SQL statements use the same
     * permission clause, so the page numbers and row numbers describe the same set of rows.
     */
    public PagedArrayList<BrepositoryGroup> getPagedRepositoryGroupList(Long currentPage,
            Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession)
            throws Exception {
        PagedArrayList<BrepositoryGroup> listObject = new PagedArrayList<BrepositoryGroup>();

        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            getLogger().log(Level.INFO, "Enter");

            long count = 0L;

            // STEP 1: LOAD THE NUM OF PAGES USING COUNT query
            String countQuery = "SELECT COUNT(*) AS cnt FROM B_REPOSITORY_GROUP obj";
            String permissionClause = DataAccessHelper.getSQLPermissionClause(
                    new BrepositoryGroup(), "obj", "REPOSITORY_GROUP_ID", true, bsession);

            if ((permissionClause != null) && (permissionClause.length() > 0)) {
                countQuery = countQuery + " WHERE " + permissionClause;
            }
            getLogger().log(Level.INFO, "countQuery=" + countQuery);

            int parameterIndex = 1;
            st = conn.prepareStatement(countQuery);

            // get count
            rs = st.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    // COUNT(*) returns one row, and a null count is treated as 0.
                    count = rs.getLong(1);
                    if (rs.wasNull()) {
                        count = 0L;
                    }
                }
                rs.close();
            }
            st.close();
            conn.commit();

            // A null currentPage means page 1 and a null rowsPerPage means 0. The start and end
            // rows bound in step 2 are derived from these values.
            listObject.setPages(count, currentPage == null ? 1L : currentPage.longValue(),
                    rowsPerPage == null ? 0L : rowsPerPage.longValue());

            // With a count of 0 no id query runs, and the returned list is empty apart from its
            // page settings.
            if (count > 0L) {
                // STEP 2: PREPARE THE ID QUERY
                String query = "with PagedResult as ( SELECT obj.REPOSITORY_GROUP_ID, row_number() over (order by ";

                // only a plain column name is put into the SQL; anything else sorts by name
                if ((sortBy != null) && (sortBy.trim().length() > 0) && sortBy.trim().matches("\\w+")) {
                    // In the fallback branch sortAsc is ignored and the order is always NAME
                    // ascending.
                    query = query + "obj." + sortBy;
                    if (sortAsc) {
                        query = query + " ASC";
                    }
                    else {
                        query = query + " DESC";
                    }
                }
                else {
                    query = query + "obj.NAME ASC";
                }

                // The permission clause sits inside the CTE, so row_number counts only permitted
                // rows, as the count query does.
                query = query + " ) as RowNumber FROM B_REPOSITORY_GROUP obj";

                if ((permissionClause != null) && (permissionClause.length() > 0)) {
                    query = query + " WHERE " + permissionClause;
                }

                query = query + ") select * from PagedResult where ";
                // BETWEEN includes both ends, and row_number starts at 1.
                query = query + "RowNumber between ? and ? ";

                getLogger().log(Level.INFO, "query=" + query);

                parameterIndex = 1;

                st = conn.prepareStatement(query);
                st.setLong(parameterIndex++, listObject.getStartRow());
                st.setLong(parameterIndex++, listObject.getEndRow());

                // get the row from the resultset
                ArrayList<Long> idList = null;
                rs = st.executeQuery();
                if (rs != null) {
                    idList = new ArrayList<Long>();
                    while (rs.next()) {
                        long longVal = rs.getLong(1);
                        // Null ids are skipped rather than added as 0.
                        if (!rs.wasNull()) {
                            idList.add(new Long(longVal));
                        }
                    }
                    rs.close();
                }
                st.close();
                conn.commit();

                // STEP 3: LOAD THE ACTUAL RepositoryGroup objects
                if ((idList != null) && (idList.size() > 0)) {
                    HashMap<Long, BrepositoryGroup> objMap = getRepositoryGroupListLite(bsession,
                            idList);
                    for (Long id : idList) {
                        BrepositoryGroup obj = objMap.get(id);
                        if (obj != null) {
                            // Login names are looked up only when not already set and the user id
                            // is known. The lookup runs on this method's connection.
                            if ((obj.getCreatedByLogin() == null) && (obj.getCreatedBy() != null)) {
                                obj
                                        .setCreatedByLogin(AdminFacade.getInstance().getUserLogin(
                                                obj.getCreatedBy(), conn));
                            }
                            if ((obj.getLastUpdateByLogin() == null)
                                    && (obj.getLastUpdateBy() != null)) {
                                obj.setLastUpdateByLogin(AdminFacade.getInstance().
                                        getUserLogin(obj.getLastUpdateBy(), conn));
                            }
                            listObject.add(objMap.get(id));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[0];
            throw new CatalogException("repository.facade",
                    "repositoryGroup.facade.error.getRepositoryGroup", vargs, e, bsession);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                }
            }
            if (st != null) {
                try {
                    st.close();
                }
                catch (Exception e) {
                }
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch (Exception e) {
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return listObject;
    }

    /**
     * Returns a map from group id to group. Query failures are only logged, which leaves the map
     * empty. Only a failure to close the session is thrown.
     */
    public HashMap<Long, BrepositoryGroup> getRepositoryGroupListLite(Bsession bsession,
            ArrayList<Long> listOfIds)
            throws CatalogException {
        HashMap<Long, BrepositoryGroup> returnMap = new HashMap<Long, BrepositoryGroup>();
        List<BrepositoryGroup> objList = new ArrayList<BrepositoryGroup>();
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            // Get a new hibernate session.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            // Create search criteria list.
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // The operator string " IN " is passed with its surrounding spaces.
            SearchCriteria mySearchCriteria = new SearchCriteria("repositoryGroupId", " IN ",
                    listOfIds);
            searchCriteria.add(mySearchCriteria);

            // Create sort criteria list.
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            // Create a new ConcreteClass Instance
            objList = DataAccessHelper.executeQuery(bsession, session,
                    new BrepositoryGroup(), searchCriteria, sortCriteria);
            // If two rows share an id, the later one replaces the earlier in the map.
            if ((objList != null) && (objList.size() > 0)) {
                for (BrepositoryGroup obj : objList) {
                    returnMap.put(obj.getRepositoryGroupId(), obj);
                }
            }

        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException("repository.facade",
                        "repositoryGroup.facade.error.getRepositoryGroup", vargs, e, bsession);
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return returnMap;
    }

    public ArrayList<BrepositoryFmtAttrMapping> getNonSnapshotFmtAttrMappingList(MasterDetailObject mdo)
            throws Exception {
        ArrayList<BrepositoryFmtAttrMapping> kvAttrList = new ArrayList<BrepositoryFmtAttrMapping>();

        getLogger().log(Level.FINE, "exit: ");
        return kvAttrList;
    }

    /**
     * Loads a map of repository name to repository id from B_MASTER_REPOSITORY and
     * puts it into the data cache.
     *
     * @return the map of repository names to ids
     */
    public synchronized HashMap<String, Long> loadRepoNameRepoIdMap()
    {

        CustomDbConnection customConnection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap<String, Long> repoNameRepoIdMap = new HashMap<String, Long>();
        getLogger().log(Level.FINE, "Enter");
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            String sql = "SELECT name, master_repository_id from B_MASTER_REPOSITORY";
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();

            while (rs.next()) {
                String repoName = rs.getString(1);
                long repoId = rs.getLong(2);
                // When names repeat, the last row read wins.
                repoNameRepoIdMap.put(repoName, new Long(repoId));
            }
            // The cache is updated only after every row has been read. If reading fails part way,
            // the cache keeps its old map while the partial map is still returned.
            DataCacheManager.putRepoNameRepoIdMap(repoNameRepoIdMap);
        }
        catch (Exception e) {
            // Errors are logged and not rethrown, so callers get whatever was read before the
            // failure.
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch (Exception e) {
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return repoNameRepoIdMap;
    }

    /**
     * Joins the names into one comma-separated entry under the "Administrator" key and delegates
     * to the map form. A null list returns true without doing anything. Names containing a comma
     * are split into separate names later.
     */
    public synchronized boolean loadRepoListToCache(ArrayList<String> repoCacheList) {
        if (repoCacheList != null) {
            HashMap<String, String> repoCacheMap = new HashMap<String, String>();
            String repoList = "";
            Iterator<String> iter = repoCacheList.iterator();
            int i = 0;
            while (iter.hasNext()) {
                String aRepo = iter.next();
                if (i > 0) {
                    repoList = repoList + ",";
                }
                repoList = repoList + aRepo;
                i++;
            }
            repoCacheMap.put("Administrator", repoList);
            return loadRepoListToCache(repoCacheMap);
        }
        return true;
    }

    /**
     * Always returns true, because every exception inside is swallowed. Map keys are group names
     * and values are comma-separated repository names.
     */
    public synchronized boolean loadRepoListToCache(HashMap<String, String> repoCacheList) {
        Bsession bSession = null;
        if (repoCacheList == null) {
            return true;
        }
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            AdminFacade adminFacade = AdminFacade.getNewInstance();

            // Get a new hibernate session.
            chSession = new CustomHibernateSession(factory);
            // The session is opened before the lookups and closed only after them, even though its
            // value is not used here.
            chSession.getSession();
            // bSession is always null at this point, so a system login always happens.
            if (bSession == null) {
                bSession = EPIMUtility.loginAsSystem();
            }

            Iterator<String> iter = repoCacheList.keySet().iterator();

            while (iter.hasNext()) {
                String groupName = iter.next();

                // The group name is matched ignoring case, and these repositories are looked up
                // with the system session.
                if (groupName.equalsIgnoreCase("Administrator")) {
                    String repoNameList = repoCacheList.get(groupName);
                    // StringTokenizer skips empty tokens, so doubled or trailing commas add
                    // nothing. Tokens are not trimmed.
                    StringTokenizer st = new StringTokenizer(repoNameList, ",");
                    while (st.hasMoreTokens()) {
                        String repoName = st.nextToken();
                        MasterRepositoryObject masterRepositoryObj = null;
                        masterRepositoryObj = getNewInstance().getMasterRepositoryObjectByName(
                                repoName, bSession);
                        getLogger().log(Level.FINE,
                                "loadRepoListToCache: " + repoName);
                        // The lookup result is only logged. This method keeps nothing from it.
                        if ((masterRepositoryObj != null)
                                && (masterRepositoryObj.getMasterRepository() != null)) {
                            getLogger().log(
                                    Level.FINEST,
                                    "loadRepoListToCache: " + masterRepositoryObj
                                            .getMasterRepository().getName());
                        }
                    }

                }
                else {
                    String repoNameList = repoCacheList.get(groupName);
                    // A list whose trimmed length is 0 or 1 is skipped.
                    if ((repoNameList != null) && (repoNameList.trim().length() > 1)) {
                        // we need to get a user from this user group so that we can do admin level stuff
                        Buser aUser = adminFacade.getAUserWithSingleGroupMembership(groupName,
                                bSession);
                        // Groups with no user of single-group membership are skipped silently.
                        if (aUser != null) {
                            // The session carries only that user, so these lookups run with the
                            // group's permissions rather than the system login.
                            Bsession grpSession = new Bsession();
                            grpSession.setBuser(aUser);

                            StringTokenizer st = new StringTokenizer(repoNameList, ",");
                            while (st.hasMoreTokens()) {
                                String repoName = st.nextToken();
                                MasterRepositoryObject masterRepositoryObj = null;
                                masterRepositoryObj = getNewInstance()
                                        .getMasterRepositoryObjectByName(repoName, grpSession);
                                getLogger().log(
                                        Level.FINE,
                                        "loadRepoListToCache: " + repoName);
                                if ((masterRepositoryObj != null)
                                        && (masterRepositoryObj.getMasterRepository() != null)) {
                                    getLogger().log(
                                            Level.SEVERE,
                                            "loadRepoListToCache: " + repoName
                                                    + " loaded for group: " + groupName);
                                }
                                else {
                                    getLogger().log(
                                            Level.SEVERE,
                                            "loadRepoListToCache: " + repoName
                                                    + " NOT loaded for group: " + groupName);
                                }
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e) {
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {
            }
        }

        return true;
    }

	///////////////////////
	public BcompositeIndex storeCompositeIndex(BcompositeIndex compIndex, List<BcompositeIndexAttr> indexList, List<String> msgList, Bsession bsession) throws Exception 
    {
		if (compIndex == null)
			return null;
		
        Transaction trx = null;
        CustomDbConnection customConnection = null;
        CustomHibernateSession chSession = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        getLogger().finest(new StringBuilder("Enter storeCompositeIndex - objectId: ").append(compIndex.getBmasterRepository().getRepositoryId()).toString());
        
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();
            
            // A positive id means the index already exists, so its attribute rows and its database
            // index are rebuilt; any other id takes the insert path below.
            if (compIndex.getCompositeIndexId() != null && compIndex.getCompositeIndexId() > 0){
                // first get rid of all the children nodes
                if (compIndex.getBcompositeIndexAttrs() != null) {
                	for (Iterator<BcompositeIndexAttr> it = compIndex.getBcompositeIndexAttrs().iterator(); it.hasNext();) {
                		BcompositeIndexAttr indexAttr = it.next();
                        session.delete(indexAttr);
                    } //end for
                    // Flush so the deletes of the old attribute rows are sent before the new rows
                    // are saved later in this transaction.
                    session.flush();
                    // Drop the reference to the deleted attribute entities so saving the index
                    // does not touch them again.
                    compIndex.setBcompositeIndexAttrs(null);
                }
                // now drop the existing database index
                String sql = "SELECT name from B_COMPOSITE_INDEX where composite_index_id = ?";
                stmt = conn.prepareStatement(sql);
                stmt.setLong(1, compIndex.getCompositeIndexId().longValue());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    String indexName = rs.getString(1);

                    indexName = getCompositeIndexName(compIndex);
                    // The table name is built from the numeric repository id, so only digits go in
                    // unquoted. The index name is bracket-quoted for the DROP, and its raw value
                    // is bound as a parameter for the existence check.
                    String dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " +
                    				"B_SNAPSHOT_" + compIndex.getBmasterRepository().getRepositoryId() + "." + quoteIndexName(indexName);
                    
                    stmt.close();
                    stmt = conn.prepareStatement(dropSql);
                    stmt.setString(1, indexName);
                    stmt.execute();
                    stmt.close();
                    // The drop runs on the JDBC connection and is committed there, apart from the
                    // Hibernate transaction, so a later rollback of trx does not bring the old
                    // index back.
                    conn.commit();
                } 
                
            } else {
                // Ids of zero or below are cleared too, so saveOrUpdate inserts a new row instead
                // of updating row 0.
                compIndex.setCompositeIndexId(null);	// set to null to insert a new row
                
                // check for duplicate index name
                String sql = "SELECT name from B_COMPOSITE_INDEX where name = ? and master_repository_id=?";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, compIndex.getName());
                stmt.setLong(2, compIndex.getBmasterRepository().getRepositoryId().longValue());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    String oldIndexName = rs.getString(1);
                    // This is caught by the outer catch and rethrown as a CatalogException with
                    // the storeCompositeIndex key, with this message as the cause.
                    throw new Exception (envMgr.getMessageByLocale("repository.facade.error.storeCompositeIndex.duplicate", bsession) + " :" + oldIndexName);
                } //end if 
            }
            
            List<BformatAttr> attrList = new ArrayList<BformatAttr>();
            if (indexList != null) {
	            for (Iterator<BcompositeIndexAttr> it = indexList.iterator(); it.hasNext();) {
	        		BcompositeIndexAttr indexAttr = it.next();
	        		attrList.add(indexAttr.getBformatAttr());
	            } //end for
            } //end if

            // The database index is created before the metadata rows are saved. If saving fails,
            // the inner catch drops it again, so the index and its rows stay in step.
            createSnapshotIndex(compIndex.getBmasterRepository().getRepositoryId(), compIndex.getName(), attrList, msgList, bsession, conn);            

            try {
	            // create the composite index
	            session.saveOrUpdate(compIndex);
	            session.flush();
	            //this now has an id      
	            
	            // now create the child rows of the index
	            if (indexList != null) {
		            for (Iterator<BcompositeIndexAttr> it = indexList.iterator(); it.hasNext();) {
		        		BcompositeIndexAttr indexAttr = it.next();
		                // Clearing the id makes each attribute a fresh insert. On update the old
		                // rows were already deleted above.
		                indexAttr.setCompositeIndexAttrId(null);
		                indexAttr.setBcompositeIndex(compIndex);
		                session.saveOrUpdate(indexAttr);
		            } //end for
	            } //end if
	
	            DataAccessHelper.commitHibernateTrx(trx);
	
            } catch (Exception ex) {
                // Undo the index created above, then rethrow so the outer catch rolls back the
                // Hibernate transaction.
                String indexName = getCompositeIndexName(compIndex);
                String dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " + 
	        		"B_SNAPSHOT_" + compIndex.getBmasterRepository().getRepositoryId() + "." + quoteIndexName(indexName);
                stmt = conn.prepareStatement(dropSql);
                stmt.setString(1, indexName);
                stmt.execute();
                stmt.close();
                conn.commit();
                throw ex;
            } //end try
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
	        try {
	    		// Rolls back only the Hibernate work. DDL already committed on conn is not undone
	    		// here.
	    		DataAccessHelper.handleSessionException(trx);
	    	} catch (Exception ee) {
	        	getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
	    	}
	        Object vargs[] = { compIndex.getName() };
            throw new CatalogException("repository.facade", "repository.facade.error.storeCompositeIndex", vargs, e, bsession);
        } finally {
            try {
                // Each close has its own try so a failure on one still lets the others run.
                if (rs != null)
                    rs.close();
            } catch (Exception ee1) {
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception ee1) {
            }
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception ee1) {
            }
	        // An exception thrown from here replaces any exception already leaving the try block.
	        try {
	    		if (chSession != null)
	    			chSession.closeIfLocal();
	    	} catch (Exception ee) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(ee.getMessage()).toString());
                Object vargs[] = { compIndex.getName() };
                throw new CatalogException("repository.facade", "repository.facade.error.storeCompositeIndex", vargs, ee, bsession);
	    	}
        } //end try
        getLogger().log(Level.INFO, "Exit");
        return compIndex;
    }

    /**
     * Returns null when indexId is null or when the query does not return exactly one row.
     */
    public BcompositeIndex getCompositeIndex(Long indexId, Bsession bsession) throws Exception {
        BcompositeIndex compositeIndex = null;
        if (indexId == null) {
        	return null;
        }
        CustomHibernateSession chSession = null;
        try {
    		chSession = new CustomHibernateSession(factory);
    		Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            SearchCriteria mySearchCriteria = new SearchCriteria("compositeIndexId", "=", indexId);
            searchCriteria.add(mySearchCriteria);
            ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();

            List<BcompositeIndex> compositeIndexList = DataAccessHelper.executeQuery(bsession, session, new BcompositeIndex(), searchCriteria, sortCriteria);
            if (compositeIndexList.size() == 1) {
                compositeIndex = compositeIndexList.get(0);
                // touch each attribute so the collection is loaded before the session closes
                for (Iterator<?> iter = compositeIndex.getBcompositeIndexAttrs().iterator(); iter.hasNext();) {
                	iter.next();
                }
            } //end if
        } catch (Exception e){
            getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object vargs[] = { indexId };
            throw new CatalogException("repository.facade", "repository.facade.error.getCompsiteIndex", vargs, e, bsession);
        } finally {
            try {
	    		if (chSession != null) {
	    			chSession.closeIfLocal();
	    		}
	    	} catch (Exception ee) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(ee.getMessage()).toString());
                Object vargs[] = { indexId };
                throw new CatalogException("repository.facade", "repository.facade.error.getCompsiteIndex", vargs, ee, bsession);
	    	}
        } //end try
        getLogger().log(Level.INFO, "Exit");
        return compositeIndex;
    }

    /**
     * The result is sorted by index name, ascending.
     */
    public List<BcompositeIndex> getCompositeIndexListByRepoId(Long repoId, Bsession bsession) throws CatalogException {
        List<BcompositeIndex> compositeIndexList = new ArrayList<BcompositeIndex>();
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repoId);
            searchList.add(searchCriteria);

            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
            SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteria.setAscending();
            sortList.add(sortCriteria);

            compositeIndexList = DataAccessHelper.executeQuery(bsession, session, new BcompositeIndex(), searchList, sortList);
        } catch (Exception e) {
        	getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
        	getLogger().severe(e);
            Object vargs[] = { repoId };
            throw new CatalogException("repository.facade", "repository.facade.error.getBcompositeIndexListByRepoId", vargs, e, bsession);
        } finally {
            try {
	    		if (chSession != null)
	    			chSession.closeIfLocal();
	    	} catch (Exception ee) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(ee.getMessage()).toString());
                Object vargs[] = { repoId };
                throw new CatalogException("repository.facade", "repository.facade.error.getBcompositeIndexListByRepoId", vargs, ee, bsession);
	    	}
        } //end try
        getLogger().log(Level.INFO, "Exit");
        return compositeIndexList;
    }

    /**
     * Returns true on success; every failure is thrown as a CatalogException instead.
     */
    public boolean deleteCompositeIndex(Long indexId, Bsession bsession) throws CatalogException {
        boolean returnValue = true;
        Transaction trx = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement stmt = null;



        getLogger().log(Level.INFO, new StringBuilder("Enter - indexId: ").append(indexId).toString());

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

        	trx = session.beginTransaction();
        	// Load the index before its rows are deleted, because the repository id and name are
        	// still needed to build the index name for the drop.
        	BcompositeIndex compIndex = getCompositeIndex(indexId, bsession);

        	// delete index attributes, then the index row
            DataAccessHelper.sessionDelete(session, 
                    "from BcompositeIndexAttr cia where cia.bcompositeIndex.compositeIndexId", "id", indexId);
            DataAccessHelper.sessionDelete(session, "from BcompositeIndex ci where ci.compositeIndexId", "id", indexId);
            
            // The metadata rows are committed first, and the database index is dropped afterwards
            // on the separate JDBC connection.
            DataAccessHelper.commitHibernateTrx(trx);
            
            // drop the database index
            String indexName = getCompositeIndexName(compIndex);
            String dropSql = "IF EXISTS (SELECT name FROM sysindexes where name = ?) DROP INDEX " + "B_SNAPSHOT_" 
            	+ compIndex.getBmasterRepository().getRepositoryId() + "." + quoteIndexName(indexName);
            stmt = conn.prepareStatement(dropSql);
            stmt.setString(1, indexName);
            stmt.execute();
            stmt.close();
            conn.commit();
            
        } catch (Exception e) {
        	getLogger().severe(new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
        	getLogger().severe(e);
	        try {
	    		DataAccessHelper.handleSessionException(trx);
	    	} catch (Exception ee) {
	        	getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
	    	}
            Object vargs[] = { indexId };
            throw new CatalogException("repository.facade", "repository.facade.error.deleteCompositeIndex", vargs, e, bsession);
        } finally {
            try {
	    		if (chSession != null)
	    			chSession.closeIfLocal();
	    	} catch (Exception ee) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(ee.getMessage()).toString());
                Object vargs[] = { indexId };
                throw new CatalogException("repository.facade", "repository.facade.error.deleteCompositeIndex", vargs, ee, bsession);
	    	}
	        try {
	            if (stmt != null)
	                stmt.close();
	        } catch (Exception ee1) {
	        }
	        try {
	            if (customConnection != null)
	                customConnection.closeIfLocal();
	        } catch (Exception ee1) {
	        }
        } //end try
        getLogger().log(Level.INFO, "Exit");
        return returnValue;
    }

    // with some exceptions
	public boolean isFmtAttrIndexable(BformatAttr fmtAttr) throws Exception {
		// Repeatable attributes are never indexable.
		if (fmtAttr.getRepeatableInd() != null && fmtAttr.getRepeatableInd().intValue() == 1) {
			return false;	// formatAttr is repeatable, dont allow it to be indexable
		}
		// check if char/varchar is larger than max allowed by DBMS type
		int maxCharSize = DataAccessHelper.getMaxVarcharLength();
		// Matches any type containing CHAR in any case, such as VARCHAR, NCHAR or char.
		if (fmtAttr.getDataType().toUpperCase().indexOf("CHAR") >= 0) {
			Long colLength = fmtAttr.getAttributeSize();
			// on SQL Server, columns at or above the max varchar length, or with no length, are not indexable
			if (DataAccessHelper.isSQLServer && ((colLength.longValue() >= maxCharSize || colLength == 0))) {
				return false;
			}
		}
		return true;		
	}

	// get composite index name 
    public String getCompositeIndexName(BcompositeIndex compIndex) {
    	if (compIndex == null)
    		return null;
    	return getCompositeIndexName(compIndex.getBmasterRepository().getRepositoryId(), compIndex.getName()); 
    }

    // get composite index name 
    private static String getCompositeIndexName(Long repoId, String indexName) {
    	if (repoId == null || indexName == null)
    		return null;
    	// For example, repository 12 and index "ByColor" give "SNAP_12_ByColor".
    	return new StringBuilder("SNAP_").append(repoId).append("_").append(indexName).toString();  
    }

    // delimit an index name as a bracketed identifier
    private static String quoteIndexName(String indexName) {
    	// Doubling "]" keeps the name one identifier, for example "a]b" becomes "[a]]b]". A null
    	// name becomes "[null]".
    	return "[" + String.valueOf(indexName).replace("]", "]]") + "]";
    }

	public PagedArrayList<BrepositoryGroup> getRepositoryFolderList(Bsession bs) throws CatalogException {
		
		 PagedArrayList<BrepositoryGroup> listObject = new PagedArrayList<BrepositoryGroup>();
		 PreparedStatement  st = null;
		 ResultSet rs = null;
		 CustomDbConnection customConnection = null;

		try {
			
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			getLogger().log(Level.INFO, "Enter");

	        long count = 0;
	        
	        // Count first. When nothing is visible the paged query is skipped and an empty list is
	        // returned.
	        String countQuery = "SELECT COUNT(*) AS cnt FROM B_REPOSITORY_GROUP obj";
	        // The same permission clause filters both the count and the row query, so the row
	        // range below matches what the count saw.
	        String permissionClause = DataAccessHelper.getSQLPermissionClause(new BrepositoryGroup(), "obj", "REPOSITORY_GROUP_ID", true, bs);
	        if (permissionClause != null && permissionClause.length() > 0) {
	        	countQuery += " WHERE " + permissionClause;
	        }
	        getLogger().log(Level.INFO, new StringBuilder("countQuery=").append(countQuery).toString());
	        st = conn.prepareStatement(countQuery);
	        rs = st.executeQuery();
	        if (rs != null) {
	            while (rs.next()) {
	                count = rs.getLong(1);
	                // A NULL count is treated as zero.
	                if (rs.wasNull()) {
	                	count = 0;
	                }
	            } //end while
	            rs.close();
	        } //end if
	        st.close();
	        conn.commit();
		
	        if (count > 0) {
				// Rows are numbered by SEQUENCE_NUM, so the id list comes back in sequence order.
				String query = "with PagedResult as ( SELECT obj.REPOSITORY_GROUP_ID, row_number() over (order by obj.SEQUENCE_NUM ASC";
				query += " ) as RowNumber FROM B_REPOSITORY_GROUP obj";
		        if (permissionClause != null && permissionClause.length() > 0) {
		        	query += " WHERE " + permissionClause;
		        }
				query += ") select * from PagedResult where ";
				// The range runs from 1 to the full count, so every visible group is fetched in a
				// single page.
				query += "RowNumber between 1 and " + count;
		        getLogger().log(Level.INFO, new StringBuilder("query=").append(query).toString());
				st = conn.prepareStatement(query);
				ArrayList<Long> idList = null;
				rs = st.executeQuery();
				if (rs != null) {                                    
					idList = new ArrayList<Long>();
				    while (rs.next()) {
				    	long longVal = rs.getLong(1);
						if (!rs.wasNull()) {
				    		idList.add(new Long(longVal));
				    	}
				    } //end rs.next()
				    rs.close();
				} //end if
				st.close();
				conn.commit();

				if (idList != null && idList.size() > 0) {
					HashMap<Long, BrepositoryGroup> objMap = getRepositoryGroupListLite(bs, idList);
					// Walking idList rather than the HashMap keeps the sequence order, because a
					// HashMap has no order.
					for (Long id : idList) {
						BrepositoryGroup obj = objMap.get(id);
						// Ids that did not come back in the map are skipped.
						if (obj != null) {
					        // Login names are looked up only when missing, reusing this
					        // connection.
					        if (obj.getCreatedByLogin() == null && obj.getCreatedBy() != null) {
					        	obj.setCreatedByLogin(AdminFacade.getInstance().getUserLogin(obj.getCreatedBy(), conn));
					        }
					        if (obj.getLastUpdateByLogin() == null && obj.getLastUpdateBy() != null) {
					        	obj.setLastUpdateByLogin(AdminFacade.getInstance().getUserLogin(obj.getLastUpdateBy(), conn));
					        }
							listObject.add(objMap.get(id));
						} //end if
					} //end for
				} //end if
	        } // if (count > 0
		} catch (Exception e) {
			 getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
		     Object vargs[] = { };
		     throw new CatalogException("repository.facade", "repositoryGroup.facade.error.getRepositoryGroup", vargs, e, bs);
		} finally {
		    if(rs != null) { try { rs.close(); } catch (Exception e) {} }
		    if (st!= null) { try { st.close();} catch (Exception e) {}}
		    try {
			    if (customConnection != null)
			    	customConnection.closeIfLocal();
			} catch (Exception ee){}
		}		

		getLogger().log(Level.INFO, "Exit");
		return listObject;
	}

    /**
     * Only when an owner-edit check is needed does this attach the check flag, the user group
     * name-to-id map and the owner attribute's code set details to masterRep. Otherwise masterRep
     * is left unchanged.
     */
    private void setupOwnerEditInfo(MasterRepositoryObject masterRep, Bsession bsession) throws Exception {
        
    	RepositoryItemFacade rif = RepositoryItemFacade.getInstance();
        boolean needToCheck = rif.needCheckOwnerEditPermision(masterRep, bsession);
        
        if (needToCheck) 
        {
            BformatAttr ownerFa = masterRep.getOwnerFmtAttr();
            
            HashMap<String, Long> userGroupNameToIdMap = new HashMap<String, Long>();
            OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = new OrderedHashMap<String, BcodeSetDetail>();
            
        	userGroupNameToIdMap = rif.getUserGroupNameToIdMap(bsession); 
	        ownerFmtAttrCodeSetMap = ProfileFacade.getInstance().getCodeSetDetailMap (ownerFa.getBcodeSet().getCodeSetId(), false, bsession );

            masterRep.setNeedToCheckOwnerEdit(needToCheck);
            masterRep.setOwnerFmtAttrCodeSetMap(ownerFmtAttrCodeSetMap);
            masterRep.setUserGroupNameToIdMap(userGroupNameToIdMap);
        }
    }
}
