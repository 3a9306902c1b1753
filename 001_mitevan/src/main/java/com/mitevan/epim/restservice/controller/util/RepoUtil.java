package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.AttributeDTO;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.ImportTemplateDTO;
import com.mitevan.epim.restservice.model.LabelValueDTO;
import com.mitevan.epim.restservice.model.RepoAttributeDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TextSearchFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * This class converts repository, attribute and template objects into REST DTOs, applying the
 * current session user's permissions where shown.
 */
public class RepoUtil extends BaseUtil {
	private RestServiceUtil restUtil = new RestServiceUtil();
	private ControllerUtil controllerUtil = new ControllerUtil();
	private SecurityFacade sf_ = SecurityFacade.getInstance();
    private AdminFacade adf_ = AdminFacade.getInstance();
    private ProfileFacade pf_ = ProfileFacade.getInstance();
    private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
    private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
    private RepositoryItemFacade rif_ = RepositoryItemFacade.getNewInstance();
    private RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getNewInstance();
    private AdminFacade af_ = AdminFacade.getNewInstance();
    private JobsFacade jf_ =JobsFacade.getNewInstance();
    private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();
    private UserPreferenceFacade upf_ = UserPreferenceFacade.getNewInstance();
    private TextSearchFacade tsf_ = TextSearchFacade.getNewInstance();
    private PropertyFacade propf_=PropertyFacade.getNewInstance();
    private PubFacade pubf_ = PubFacade.getNewInstance();
    private RuleFacade ruf_ =  RuleFacade.getInstance();
    private TradingPartnerFacade tpf_ = TradingPartnerFacade.getInstance();
    private ImportConfigFacade impf_ = ImportConfigFacade.getInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    
    private TemplateUtil templateUtil = new TemplateUtil();
    /**
     * Used as the permission string when a user has no access to an attribute.
     */
    private static final String nonePermission_ = "------";
	/**
	 * Passed through when repositories are copied to DTOs in getRepositoryList.
	 */
	private boolean useNativeType = false;
	public static String DYN_ATTR_SUBSET_CODESET_ID_PREFIX = "DynAttr_CodeSetId_";
	public static String CODESET_ID_PREFIX = "CodeSetId-";
	private ArrayList<LabelValueDTO> itemSearchByLinkOpList = null;
	/**
	 * Read once when the class loads, with a default of "5000", and kept as a String.
	 */
	private static String VALUES_FILTER_MAX = EnvironmentManager.getInstance().getConfig("filter.distinct.search.value.limit", "5000");
	private static int SYNC_SNAPSHOT_ATTR_CODE_NONE = 0;
	private static int SYNC_SNAPSHOT_ATTR_CODE_USER_CHECKED = 1;
	private static int SYNC_SNAPSHOT_ATTR_CODE_FOR_LINK = 2;
	private String PRODUCTION_LINK_NAME_SUFFIX = " Production";
	private String CUSTOM_JSP_PATH = "format.attribute.calculation.custom.jsp.path";

	// orders entries by label
	static final Comparator<LabelValueDTO> ALPHA_ORDER = new Comparator<LabelValueDTO>() {
		@Override
		public int compare(LabelValueDTO e1, LabelValueDTO e2) {
			return e1.getLabel().compareTo(e2.getLabel());
		}
	};

	public static final int SEARCH_CONFIG_OPERATOR_TYPE_NUMBER = 1;
	public static final int SEARCH_CONFIG_OPERATOR_TYPE_BOOLEAN = 2;
	public static final int SEARCH_CONFIG_OPERATOR_TYPE_STRING = 3;
	public static final int SEARCH_CONFIG_OPERATOR_TYPE_TAXONOMY = 4;
	public static final int SEARCH_CONFIG_OPERATOR_TYPE_IS_EMPTY = 5;
	public static final int SEARCH_CONFIG_OPERATOR_TYPE_CODE_SET = 6;
	public static final int SEARCH_CONFIG_OPERATOR_TYPE_ITEM_STATE = 10;
	public static final int SEARCH_CONFIG_OPERATOR_TYPE_ITEM_STATE_DATE = 11;
    
	public boolean isUseNativeType() {
		return useNativeType;
	}

	public void setUseNativeType(boolean useNativeType) {
		this.useNativeType = useNativeType;
	}

	public List<RepoAttributeDTO> getRepoAttrList(Bsession bs, Long repositoryId, boolean relationalInd, boolean filterInd) throws Exception {
		List<RepoAttributeDTO> objList = new ArrayList<RepoAttributeDTO>();
		
		if (repositoryId == null) {
			throw new InvalidParamException("Repository id is null.");
		}
		MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
		Collection<BrepositoryFmtAttrMapping> mappingSet = null;
		if (filterInd) {
			//filtering applies to relational attributes only
			relationalInd = true;
		}
		
		if (!relationalInd) {
			mappingSet = mro.getBrepositoryFmtAttrMappingHash().values();
		} else {
			mappingSet = mro.getSnapshotFmtAttrMappingMap().values();
			if (filterInd) {
				Collection<BrepositoryFmtAttrMapping> filterSet = new HashSet<BrepositoryFmtAttrMapping>();
				for (BrepositoryFmtAttrMapping mapping : mappingSet) {
					// Only mappings whose drill-down flag is exactly 1 pass the filter. Comparing
					// from the constant side means a null flag is excluded instead of throwing.
					if (Long.valueOf(1).equals(mapping.getDrillDownInd())) {
						filterSet.add(mapping);
					}
				}
				mappingSet = filterSet;
			}
		}
		
		if (mappingSet != null) {
			// Admins skip the security map entirely. Everyone else gets "------" for any attribute
			// missing from the map.
			boolean hasAllPermission = DataAccessHelper.doesUserHaveAdminPrivilege(bs.getBuser().getUserId().longValue());

			HashMap<Long, AttrSecurityObject> securityMap = null;
			if (!hasAllPermission) {
				securityMap = sf_.calculateAttrSecurityMap(repositoryId, 0, bs);
			}

			for (BrepositoryFmtAttrMapping mappping : mappingSet) {
				BformatAttr bfa = mappping.getBformatAttr();
				RepoAttributeDTO attr = ObjCopyUtil.copyObjToAttr(mappping);

				if (hasAllPermission) {	
					// Admins get bitmask 3, which converts to "rw---" (read and write only), not
					// the full set used for repositories.
					attr.setPermissions(convertPermission(new Integer(3)));
				} else if (securityMap != null) {
					AttrSecurityObject aso = securityMap.get(bfa.getFormatAttrId());
					if (aso != null) {
						attr.setPermissions(convertPermission(new Integer(aso.getBitMask())));
					} else {
						attr.setPermissions(nonePermission_);
					}
				} else {
					attr.setPermissions(nonePermission_);
				}
				objList.add(attr);
			}
		}
		// Property values are grouped by format attribute id and then by property id. A later
		// value for the same property id overwrites an earlier one. Attributes with no values keep
		// no property map.
		if (objList.size() > 0) {
			HashMap<Long, HashMap<Long, BpropertyValue>> formatAttrPropertyValuesMap = new HashMap<Long, HashMap<Long, BpropertyValue>>();
			
			// Properties are looked up through the repository's profile, so attributes share the
			// set defined for that profile.
			List<Bproperty> propList = propf_.getPropertyList("Bprofile", mro.getMasterRepository().getBprofile().getProfileId(), bs);
			List<BpropertyValue> formatAttrPropertyValueList = PropertyFacade.getInstance().getPropertyValueList(propList, BformatAttr.class.getSimpleName(), bs);
			if ((formatAttrPropertyValueList != null) && (formatAttrPropertyValueList.size() > 0)) {
				for(BpropertyValue propVal : formatAttrPropertyValueList) {
					Long formatAttrId = propVal.getObjectId();
					HashMap<Long, BpropertyValue> propValMap = formatAttrPropertyValuesMap.get(formatAttrId);
					if (propValMap == null) {
						propValMap = new HashMap<Long, BpropertyValue>();
						formatAttrPropertyValuesMap.put(formatAttrId, propValMap);
					}
					propValMap.put(propVal.getBproperty().getPropertyId(),propVal);
				}
			}
	    	for (AttributeDTO attr : objList) {
	    		HashMap<Long, BpropertyValue> valueHash = formatAttrPropertyValuesMap.get(attr.getAttributeId());
	    		if (valueHash != null) {
					HashMap<String, String> valueMap = ObjCopyUtil.copyObj(valueHash.values());
					attr.setPropertyMap(valueMap);
	    		}
	    	}

			return objList;
		} else {
			return objList;
		}

	}

	public List<LabelValueDTO> getReportAttrList(Long repositoryId, String reportType, Bsession bs) throws Exception {
		// Only "FilterReport" is recognised, ignoring case. Any other type returns null, and a
		// null type throws.
		if (reportType.equalsIgnoreCase("FilterReport")) {
			return getFilterReportAttrList(repositoryId, bs);
		}
		return null;
	}

	public List<ExportTemplateDTO> getPubContextList(Long repositoryId, String sortBy, Long typeCode, boolean detail, Bsession bs) throws Exception {
		List<ExportTemplateDTO> objList = new ArrayList<ExportTemplateDTO>();
		BmasterRepository repo = rf_.getMasterRepositoryLite(repositoryId, bs); 
		if (repo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		
		List<BpubContext> bObjList = null;
		if (typeCode != null) {
			if (!EPIMConstants.getPubContextTypeHash().keySet().contains(typeCode)) {
				throw new InvalidParamException("Invalid type code " + typeCode);
			}
			bObjList = new ArrayList<BpubContext>();
			// A valid type code other than 101 or 23 leaves the list empty, so the result is empty
			// rather than an error.
			if (101 == typeCode.intValue()) {
				BpubContext bpubContext = pubf_.getPubContextByTypeCodeAndRepoId(typeCode, repositoryId, bs, null);
				// The single lookup result is added as is, so the loop below copies whatever it
				// returns, including null.
				bObjList.add(bpubContext);
			} else if (23 == typeCode.intValue()) {
				// The facade takes a "lite" flag, so detail is inverted when passed in.
				bObjList = pubf_.getPubContextListByRepoId(repositoryId, typeCode, sortBy, !detail, bs);
			}
		} else {
			bObjList = pubf_.getPubContextListByRepoId(repositoryId, sortBy, !detail, bs);
		}

		if ((bObjList == null) || (bObjList.size() == 0)) {
			return objList;
		}
		
		for (BpubContext bObj : bObjList) {
			ExportTemplateDTO obj = ObjCopyUtil.copyObj(bObj);
			objList.add(obj);
		}
		
		return objList;
	}
	public List<ImportTemplateDTO> getImportTemplateList(Long repositoryId, boolean includeExchangeTemplate, Bsession bs) throws Exception {
		List<ImportTemplateDTO> objList = new ArrayList<ImportTemplateDTO>();
		List<BimportConfig> bObjList = impf_.getImportConfigListForRepostory(repositoryId, bs);
		if ((bObjList != null) && (bObjList.size() != 0)) {
			for (BimportConfig bObj : bObjList) {
				ImportTemplateDTO obj = ObjCopyUtil.copyObj(bObj, false);	
				obj.setRepositoryId(repositoryId);
				objList.add(obj);
			}
		}
		// Exchange templates are export contexts of type 23. They are not given the repository id
		// the way import configs are.
		if (includeExchangeTemplate) {
			List<BpubContext> expObjList = pubf_.getPubContextListByRepoId(repositoryId, Long.valueOf(23L), null, true, bs);
			if (expObjList != null) {
				for(BpubContext pubContext : expObjList) {
					ImportTemplateDTO obj = ObjCopyUtil.copyObj(pubContext, false);	
					objList.add(obj);
				}
			}
		}
		// Sorting goes through a TreeMap keyed by name, so templates with the same name collapse
		// to one. Exchange templates are added last, so they replace an import template of the
		// same name. A null name throws.
		if (objList != null) {
			TreeMap<String, ImportTemplateDTO> sortedMap = new TreeMap<String, ImportTemplateDTO>();
			for (ImportTemplateDTO obj : objList) {
				sortedMap.put(obj.getName(), obj);
			}
			objList = new ArrayList<ImportTemplateDTO>();
			objList.addAll(sortedMap.values());
		}
		return objList;
	}
	
	public List<LabelValueDTO> getFilterReportAttrList(Long repositoryId, Bsession bs) throws Exception {
		ArrayList<LabelValueDTO> retList = new ArrayList<LabelValueDTO>();
		if (repositoryId == null) {
			throw new InvalidParamException("Repository id is null.");
		}
		
		MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
		if (mro.getSnapshotFmtAttrMappingMap() != null) {
			for (BrepositoryFmtAttrMapping mapping : mro.getSnapshotFmtAttrMappingMap().values()) {
				LabelValueDTO obj = new LabelValueDTO();
				obj.setId1(mapping.getBformatAttr().getFormatAttrId());
				obj.setLabel(mapping.getBformatAttr().getName(bs.getLanguage()));
				retList.add(obj);
			}
		}
		
		// sort by label
		Collections.sort(retList, ALPHA_ORDER);
		
		List<BlinkRelationship> lrList = rf_.getChildLinkRelationshipList(repositoryId, bs);
		if ((lrList == null) || (lrList.size() <= 0)) {
			return retList;
		}
		
		// Link relationships are ordered by name. Two links with the same name collapse to the one
		// listed last.
		TreeMap<String, BlinkRelationship> linkMap = new TreeMap<String, BlinkRelationship>();
		for (BlinkRelationship lr : lrList) {
			linkMap.put(lr.getName(), lr);
		}

		for (BlinkRelationship lr : linkMap.values()) {
			// Labels of linked attributes carry the linked repository's tab name and ": " as a
			// prefix, and Id2 holds the link relationship id. Own-repository entries leave Id2
			// unset, which lets callers tell the two apart.
			String lrName = lr.getBmasterRepository().getTabName(bs.getLanguage()) + ": ";
			mro = rf_.getMasterRepository(lr.getBmasterRepository().getMasterRepositoryId(), bs);
			mro.getSnapshotFmtAttrMappingMap();
			if (mro.getSnapshotFmtAttrMappingMap() != null) {
				ArrayList<LabelValueDTO> thisList = new ArrayList<LabelValueDTO>();
				for (BrepositoryFmtAttrMapping mapping : mro.getSnapshotFmtAttrMappingMap().values()) {
					LabelValueDTO obj = new LabelValueDTO();
					obj.setId1(mapping.getBformatAttr().getFormatAttrId());
					obj.setId2(lr.getLinkRelationshipId());
					obj.setLabel(lrName + mapping.getBformatAttr().getName(bs.getLanguage()));
					thisList.add(obj);
				}
				// Each linked group is sorted on its own and appended after the own-repository
				// block. The whole list is never sorted as one.
				Collections.sort(thisList, ALPHA_ORDER);
				retList.addAll(thisList);
			}
		}
		
		return retList;	
	}

	public List<AttributeDTO> getRepoStateAttrList(Bsession bs, Long repositoryId) throws Exception {
		List<AttributeDTO> objList = new ArrayList<AttributeDTO>();
		if (repositoryId == null) {
			throw new InvalidParamException("Repository id is null.");
		}

		ArrayList<BformatAttr> fmtAttrList = rdf_.getItemStateFormatAttrListWithoutSuffix(bs);
		// The TreeMap orders attributes by name, so state attributes with the same name collapse
		// to the last one read.
		TreeMap<String, AttributeDTO> fmtAttrHash = new TreeMap<String, AttributeDTO>();	//sorted map
		for (BformatAttr bfa : fmtAttrList) {
			AttributeDTO attr = ObjCopyUtil.copyObj(bfa);
			fmtAttrHash.put(attr.getName(), attr);
		}
		
		objList.addAll(fmtAttrHash.values());
		return objList;
	}
	
	public List<AttributeDTO> getRepoStateAttrList(Bsession bs) throws Exception {
		List<AttributeDTO> objList = new ArrayList<AttributeDTO>();

		ArrayList<BformatAttr> fmtAttrList = rdf_.getItemStateFormatAttrListWithoutSuffixForExportTemplate(bs);
		TreeMap<String, AttributeDTO> fmtAttrHash = new TreeMap<String, AttributeDTO>();	//sorted map
		for (BformatAttr bfa : fmtAttrList) {
			AttributeDTO attr = ObjCopyUtil.copyObj(bfa);
			fmtAttrHash.put(attr.getName(), attr);
		}
		
		objList.addAll(fmtAttrHash.values());
		return objList;
	}
	
	public List<AttributeDTO> getRepoStateAttrListForImportTemplate(Bsession bs) throws Exception {
		List<AttributeDTO> objList = new ArrayList<AttributeDTO>();

		ArrayList<BformatAttr> fmtAttrList = rdf_.getItemStateFormatAttrListWithoutSuffixForImportTemplate(bs);
		TreeMap<String, AttributeDTO> fmtAttrHash = new TreeMap<String, AttributeDTO>();	//sorted map
		for (BformatAttr bfa : fmtAttrList) {
			AttributeDTO attr = ObjCopyUtil.copyObj(bfa);
			fmtAttrHash.put(attr.getName(), attr);
		}
		
		objList.addAll(fmtAttrHash.values());
		return objList;
	}
	
	/**
	 * Each of the five low bits maps to one letter in the fixed order r, w, c, d, i, and a clear
	 * bit gives "-". For example, 3 gives "rw---" and 21 gives "r-c-i". Bits above 16 are ignored,
	 * and a null bitmask throws.
	 */
	public String convertPermission(Integer bitmask) {
		String permission = null;
		if ((bitmask.intValue() & 1) == 1) {
			permission = "r";
		} else {
			permission = "-";
		}
		if ((bitmask.intValue() & 2) == 2) {
			permission = permission + "w";
		} else {
			permission = permission + "-";
		}
		if ((bitmask.intValue() & 4) == 4) {
			permission = permission + "c";
		} else {
			permission = permission + "-";
		}
		if ((bitmask.intValue() & 8) == 8) {
			permission = permission + "d";
		} else {
			permission = permission + "-";
		}
		if ((bitmask.intValue() & 16) == 16) {
			permission = permission + "i";
		} else {
			permission = permission + "-"; 
		}
		return permission;
	}
	
	public List<RepositoryDTO> getRepositoryList(Long repositoryGroupId, boolean checkViewFlag, Bsession bs) throws Exception {
		BrepositoryGroup brg = rf_.getRepositoryGroupById(repositoryGroupId, bs);
		if (brg == null) {
			throw new ObjNotFoundException("Repository Group", repositoryGroupId);
		}
		
		List<BmasterRepository> bRepoList = RepositoryFacade.getInstance().getRepositoryListByRepoGroupId(repositoryGroupId, bs, "sequenceNum");
		List<RepositoryDTO> objList = new ArrayList<RepositoryDTO> ();

		boolean hasAllPermission = false;
		
		// An empty or missing repository list returns null, not an empty list, so callers must
		// check for null. Once repositories exist, the result is a list even if every entry is
		// skipped.
		if ((bRepoList == null) || (bRepoList.size() == 0)) {
			return null;
		} else {			
			// the user has all permissions if it is the admin user or belongs to the master group

			if (bs.getBuser().getUserId().longValue() == 1L) {
				hasAllPermission = true;
			} else {
				List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);

				if (groups != null && groups.size()>0) {
					Iterator<Bgroup> iter = groups.iterator();
					while (iter.hasNext() && hasAllPermission == false) {
						Bgroup group = iter.next();
						if (group.getGroupId().longValue() == 1L) {
							hasAllPermission = true;
						}
					}
				}
			}

			
			if (bRepoList != null && bRepoList.size()>0) {
				for (BmasterRepository bmr : bRepoList) {
					// Null entries are always skipped. Repositories the user cannot view are
					// skipped only when checkViewFlag is set.
					if (bmr == null || 
						(checkViewFlag && !bmr.canView())) {
						continue;
					}

					String permissions = null;
					if (hasAllPermission) {		
						// 31743 has all five low bits set (31743 & 31 = 31), so full-permission
						// users get "rwcdi".
						permissions = convertPermission(new Integer(31743));
					}else {
						permissions = convertPermission(bmr.getPermittedOperation());
					}

					RepositoryDTO rep = ObjCopyUtil.copyObj(bmr, hasAllPermission, permissions, useNativeType);

					objList.add(rep);
				} // end of for
				return objList;
			} else {
				return objList;
			}
		}
	}

}
