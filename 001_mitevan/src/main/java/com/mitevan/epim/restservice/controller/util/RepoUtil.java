/*
 * Serves the REST controllers' repository work. It reads repositories, attributes, links,
 * templates, search settings and user preferences through the shared facades. It turns the model
 * objects it gets back into DTOs with ObjCopyUtil, and copies incoming DTOs into fresh or loaded
 * model objects with DtoCopyUtil before storing them. The facade handles and the useNativeType
 * flag are fields, so every method called on one instance shares them. Most public methods first
 * load the repository and throw ObjNotFoundException or InvalidParamException before touching
 * anything else. Item editor tabs are built by getItemAttrTab through getGroupList and
 * addAttrToGroup, and staging-to-production sync runs syncRepoToProduction followed by the
 * per-link helpers, which pass temporary negative ids from call to call.
 */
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
import com.mitevan.epim.restservice.model.HierarchyValueDTO;
import com.mitevan.epim.restservice.model.ReportParamDTO;
import com.mitevan.epim.restservice.model.RepositoryGroupDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.util.Set;
import com.mitevan.epim.restservice.model.ItemListPermissionDTO;
import com.mitevan.epim.restservice.model.LinkRelationshipDTO;
import com.mitevan.epim.restservice.model.MainTableHeaderDTO;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefSortAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchConfigAttrObject;
import com.mitevan.epim.shared.model.extensions.MainTableHeader;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.util.LinkedHashMap;
import org.apache.struts.util.LabelValueBean;
import com.mitevan.epim.restservice.model.AttrGroupDTO;
import com.mitevan.epim.restservice.model.AttrInfoDTO;
import com.mitevan.epim.restservice.model.AttrTabDTO;
import com.mitevan.epim.restservice.model.SecurityBasicObj;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webapps.webcm.repository.editor.delegate.UIFormatAttr;
import com.mitevan.epim.webapps.webcm.repository.editor.delegate.UIGroup;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import java.util.logging.Level;
import com.mitevan.epim.restservice.model.VariantsChildAttrMappingDTO;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BvariantsChildAttrMapping;
import com.mitevan.epim.webapps.webcm.repository.delegate.RepositoryMetaDataObj;
import com.mitevan.epim.restservice.model.RuleDTO;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkOperation;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.restservice.model.RepositoryAttrMappingDTO;
import com.mitevan.epim.restservice.model.SavedSetDTO;
import com.mitevan.epim.restservice.model.SearchConfigDTO;
import com.mitevan.epim.restservice.model.UserPreferenceDTO;
import com.mitevan.epim.shared.model.BrepositoryFilter;
import com.mitevan.epim.restservice.model.LabelValueSimpleDTO;
import com.mitevan.epim.restservice.model.RepositorySequenceDTO;
import com.mitevan.epim.restservice.model.RuleMappingDTO;
import com.mitevan.epim.restservice.model.SummaryAttrDTO;
import com.mitevan.epim.restservice.model.WorkFlowSettingDTO;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.WorkFlowSettingsConfigObj;
import java.util.Map;
import com.mitevan.epim.restservice.model.ExportTemplateNodeDTO;
import com.mitevan.epim.restservice.model.PromotionPropertiesConfigDto;
import com.mitevan.epim.restservice.model.TriggerPropertiesConfigDTO;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JsonPropertiesReader;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import com.mitevan.epim.shared.util.TriggerSettingsConfigObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.CustomLinkrelObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.LinkrelNode;
import java.io.File;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Inherits envMgr and getLogger from BaseUtil. Instances hold mutable state in useNativeType, so a
 * caller that switches it affects every later repository and group DTO copy made through the same
 * instance.
 */
public class RepoUtil extends BaseUtil {
	private RestServiceUtil restUtil = new RestServiceUtil();
	private ControllerUtil controllerUtil = new ControllerUtil();
	/**
	 * Facade handles are fetched once per RepoUtil instance. Some come from getInstance and others
	 * from getNewInstance. AdminFacade is held twice, as adf_ from getInstance and af_ from
	 * getNewInstance, and the methods below use both of them.
	 */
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
    /**
     * Static, so one FmtAttrManager is shared by every RepoUtil instance. It resolves a format
     * attribute id to its BformatAttr in getCustomSnapshotValueList,
     * getItemSearchOpListForAttribute and getAttrExistingValueList.
     */
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    
    private TemplateUtil templateUtil = new TemplateUtil();
    /**
     * Permission string that getRepoAttrList gives an attribute when the user is not an admin and
     * either has no security map or has no entry for that attribute.
     */
    private static final String nonePermission_ = "------";
    /**
     * Passed as the last argument of every ObjCopyUtil.copyObj call that builds a RepositoryDTO or
     * RepositoryGroupDTO. Defaults to false until setUseNativeType changes it.
     */
    private boolean useNativeType = false;
	/**
	 * getItemAttrTab builds keys as this prefix, then the code set id, "_", and the format
	 * attribute id. Code set 12 and attribute 345 give "DynAttr_CodeSetId_12_345". The key ties a
	 * dynamic attribute to the subset of its code set that the current control values allow.
	 */
	public static String DYN_ATTR_SUBSET_CODESET_ID_PREFIX = "DynAttr_CodeSetId_";
	public static String CODESET_ID_PREFIX = "CodeSetId-";
	private ArrayList<LabelValueDTO> itemSearchByLinkOpList = null;
	/**
	 * Read once when the class loads, with "5000" used when the configuration has no such key.
	 */
	private static String VALUES_FILTER_MAX = EnvironmentManager.getInstance().getConfig("filter.distinct.search.value.limit", "5000");
	// How the searchable (snapshot) flag is synced to production
	private static int SYNC_SNAPSHOT_ATTR_CODE_NONE = 0;
	/**
	 * Chosen in syncRepoToProduction when snapShotInd is true. Every production mapping that has a
	 * staging counterpart then takes the staging searchable flag, whether that raises or lowers
	 * it.
	 */
	private static int SYNC_SNAPSHOT_ATTR_CODE_USER_CHECKED = 1;
	/**
	 * Chosen when link ids are given but snapShotInd is false. Only flags that are 1 in staging
	 * and not 1 in production are raised; no flag is lowered, so the links' join columns become
	 * searchable without undoing other production settings.
	 */
	private static int SYNC_SNAPSHOT_ATTR_CODE_FOR_LINK = 2;
	/**
	 * A production link is named after its staging link plus this suffix, so "Item Links" becomes
	 * "Item Links Production". getProdLink finds production links only by that name, so renaming
	 * either link breaks the pairing.
	 */
	private String PRODUCTION_LINK_NAME_SUFFIX = " Production";
	private String CUSTOM_JSP_PATH = "format.attribute.calculation.custom.jsp.path";

	// orders entries by label
	static final Comparator<LabelValueDTO> ALPHA_ORDER = new Comparator<LabelValueDTO>() {
		@Override
		public int compare(LabelValueDTO e1, LabelValueDTO e2) {
			// Uses String.compareTo, so ordering is case-sensitive with uppercase letters before
			// lowercase ones, and a null label on either side throws NullPointerException.
			return e1.getLabel().compareTo(e2.getLabel());
		}
	};

	/**
	 * These values match the keys getSearchOperatorList uses in its map, so a caller can fetch the
	 * operator list for a type with one of these constants. Types 10 and 11 differ only in whether
	 * "between" is offered.
	 */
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

	/**
	 * Builds one RepoAttributeDTO per attribute mapping, with a permission string and the
	 * profile's property values for that attribute. relationalInd picks the snapshot mappings
	 * instead of the full mapping hash. filterInd forces relationalInd and then keeps only
	 * mappings whose drill-down indicator is 1. The result order follows the iteration order of
	 * the chosen collection, which is unordered once the filter set is used.
	 */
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
			// Non-relational: every attribute mapping of the repository, whether or not it is a
			// snapshot column.
			mappingSet = mro.getBrepositoryFmtAttrMappingHash().values();
		} else {
			// Relational: only the mappings that are columns of the repository's snapshot table.
			mappingSet = mro.getSnapshotFmtAttrMappingMap().values();
			if (filterInd) {
				// Collected in a HashSet, so the filtered list has no defined order and equal
				// mappings appear once.
				Collection<BrepositoryFmtAttrMapping> filterSet = new HashSet<BrepositoryFmtAttrMapping>();
				for (BrepositoryFmtAttrMapping mapping : mappingSet) {
					// A null drill-down indicator counts as off, because
					// Long.valueOf(1).equals(null) is false.
					if (Long.valueOf(1).equals(mapping.getDrillDownInd())) {
						filterSet.add(mapping);
					}
				}
				mappingSet = filterSet;
			}
		}
		
		if (mappingSet != null) {
			// Admin privilege skips the per-attribute security lookup entirely, and no security
			// map is built for admins.
			boolean hasAllPermission = DataAccessHelper.doesUserHaveAdminPrivilege(bs.getBuser().getUserId().longValue());

			HashMap<Long, AttrSecurityObject> securityMap = null;
			if (!hasAllPermission) {
				// Computed only for non-admin users. The 0 is passed to SecurityFacade as given;
				// the map is keyed by format attribute id.
				securityMap = sf_.calculateAttrSecurityMap(repositoryId, 0, bs);
			}

			for (BrepositoryFmtAttrMapping mappping : mappingSet) {
				BformatAttr bfa = mappping.getBformatAttr();
				RepoAttributeDTO attr = ObjCopyUtil.copyObjToAttr(mappping);

				if (hasAllPermission) {	
					// Admins always get bitmask 3, which convertPermission turns into "rw---", not
					// the full five-letter string used for repositories.
					attr.setPermissions(convertPermission(new Integer(3)));
				} else if (securityMap != null) {
					AttrSecurityObject aso = securityMap.get(bfa.getFormatAttrId());
					if (aso != null) {
						// An attribute found in the security map gets the five-character string
						// for its bit mask; for example mask 1 gives "r----".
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
		if (objList.size() > 0) {
			// Outer key is the format attribute id and inner key the property id, so a second
			// value for the same attribute and property replaces the first.
			HashMap<Long, HashMap<Long, BpropertyValue>> formatAttrPropertyValuesMap = new HashMap<Long, HashMap<Long, BpropertyValue>>();
			
			// Properties are defined on the repository's profile. Their values are then narrowed
			// to those attached to objects of type BformatAttr, which makes each value's object id
			// a format attribute id.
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
	    		// Attributes with no stored property values are left untouched by this loop, so
	    		// their property map is whatever the DTO copy produced.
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
		// Only "FilterReport", matched without regard to case, is handled. Any other type returns
		// null, and a null reportType throws NullPointerException.
		if (reportType.equalsIgnoreCase("FilterReport")) {
			return getFilterReportAttrList(repositoryId, bs);
		}
		return null;
	}

	/**
	 * Returns the repository's publication contexts as export template DTOs. With no typeCode
	 * every context is listed. A typeCode must be a key of EPIMConstants.getPubContextTypeHash();
	 * only 101 and 23 then fetch anything, and any other valid code returns an empty list. detail
	 * is passed negated to the facade.
	 */
	public List<ExportTemplateDTO> getPubContextList(Long repositoryId, String sortBy, Long typeCode, boolean detail, Bsession bs) throws Exception {
		List<ExportTemplateDTO> objList = new ArrayList<ExportTemplateDTO>();
		BmasterRepository repo = rf_.getMasterRepositoryLite(repositoryId, bs); 
		if (repo == null) {
			// A missing repository is reported before any type code checks, so a bad id always
			// wins over a bad type.
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		
		List<BpubContext> bObjList = null;
		if (typeCode != null) {
			if (!EPIMConstants.getPubContextTypeHash().keySet().contains(typeCode)) {
				throw new InvalidParamException("Invalid type code " + typeCode);
			}
			bObjList = new ArrayList<BpubContext>();
			if (101 == typeCode.intValue()) {
				// For type 101 the facade returns one context, wrapped here in a one-element list.
				BpubContext bpubContext = pubf_.getPubContextByTypeCodeAndRepoId(typeCode, repositoryId, bs, null);
				bObjList.add(bpubContext);
			} else if (23 == typeCode.intValue()) {
				// For type 23 the facade lists that type's contexts of the repository, with sortBy
				// passed through.
				bObjList = pubf_.getPubContextListByRepoId(repositoryId, typeCode, sortBy, !detail, bs);
			}
		} else {
			// Without a type code all contexts of the repository are requested, again with sortBy
			// passed through.
			bObjList = pubf_.getPubContextListByRepoId(repositoryId, sortBy, !detail, bs);
		}

		// An empty or null facade result gives an empty list, never null.
		if ((bObjList == null) || (bObjList.size() == 0)) {
			return objList;
		}
		
		for (BpubContext bObj : bObjList) {
			ExportTemplateDTO obj = ObjCopyUtil.copyObj(bObj);
			objList.add(obj);
		}
		
		return objList;
	}
	/**
	 * Lists the repository's import configurations, optionally adds its type-23 publication
	 * contexts as exchange templates, and returns everything sorted by name.
	 */
	public List<ImportTemplateDTO> getImportTemplateList(Long repositoryId, boolean includeExchangeTemplate, Bsession bs) throws Exception {
		List<ImportTemplateDTO> objList = new ArrayList<ImportTemplateDTO>();
		List<BimportConfig> bObjList = impf_.getImportConfigListForRepostory(repositoryId, bs);
		if ((bObjList != null) && (bObjList.size() != 0)) {
			for (BimportConfig bObj : bObjList) {
				ImportTemplateDTO obj = ObjCopyUtil.copyObj(bObj, false);	
				// Each import configuration DTO is stamped with the requested repository id.
				obj.setRepositoryId(repositoryId);
				objList.add(obj);
			}
		}
		if (includeExchangeTemplate) {
			// Exchange templates are the repository's type-23 publication contexts. Unlike the
			// import configurations, these DTOs are not given the repository id here.
			List<BpubContext> expObjList = pubf_.getPubContextListByRepoId(repositoryId, Long.valueOf(23L), null, true, bs);
			if (expObjList != null) {
				for(BpubContext pubContext : expObjList) {
					ImportTemplateDTO obj = ObjCopyUtil.copyObj(pubContext, false);	
					objList.add(obj);
				}
			}
		}
		if (objList != null) {
			// Sorting goes through a TreeMap keyed by name. Templates sharing a name collapse to
			// the one put last, and a null name throws NullPointerException.
			TreeMap<String, ImportTemplateDTO> sortedMap = new TreeMap<String, ImportTemplateDTO>();
			for (ImportTemplateDTO obj : objList) {
				sortedMap.put(obj.getName(), obj);
			}
			objList = new ArrayList<ImportTemplateDTO>();
			objList.addAll(sortedMap.values());
		}
		return objList;
	}
	
	/**
	 * Builds the attribute choices for a filter report. First come the repository's own snapshot
	 * attributes sorted by label, then, for each child link ordered by link name, the linked
	 * repository's snapshot attributes with a tab-name prefix. Each block is sorted on its own, so
	 * the repository's attributes always stay ahead of linked ones.
	 */
	public List<LabelValueDTO> getFilterReportAttrList(Long repositoryId, Bsession bs) throws Exception {
		ArrayList<LabelValueDTO> retList = new ArrayList<LabelValueDTO>();
		if (repositoryId == null) {
			// A null id is rejected before any facade call.
			throw new InvalidParamException("Repository id is null.");
		}
		
		MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
		if (mro.getSnapshotFmtAttrMappingMap() != null) {
			for (BrepositoryFmtAttrMapping mapping : mro.getSnapshotFmtAttrMappingMap().values()) {
				LabelValueDTO obj = new LabelValueDTO();
				// id1 carries the format attribute id; id2 stays unset for the repository's own
				// attributes, which lets callers tell them apart from linked ones.
				obj.setId1(mapping.getBformatAttr().getFormatAttrId());
				obj.setLabel(mapping.getBformatAttr().getName(bs.getLanguage()));
				retList.add(obj);
			}
		}
		
		// sort by label
		Collections.sort(retList, ALPHA_ORDER);
		
		List<BlinkRelationship> lrList = rf_.getChildLinkRelationshipList(repositoryId, bs);
		// With no child links the repository's own list is the whole answer.
		if ((lrList == null) || (lrList.size() <= 0)) {
			return retList;
		}
		
		// Links are keyed by name, so two links with the same name keep only the one put last.
		TreeMap<String, BlinkRelationship> linkMap = new TreeMap<String, BlinkRelationship>();
		for (BlinkRelationship lr : lrList) {
			linkMap.put(lr.getName(), lr);
		}

		for (BlinkRelationship lr : linkMap.values()) {
			// Builds a prefix such as "Products: " from the linked repository's tab name in the
			// session language, giving labels like "Products: Color".
			String lrName = lr.getBmasterRepository().getTabName(bs.getLanguage()) + ": ";
			mro = rf_.getMasterRepository(lr.getBmasterRepository().getMasterRepositoryId(), bs);
			mro.getSnapshotFmtAttrMappingMap();
			if (mro.getSnapshotFmtAttrMappingMap() != null) {
				ArrayList<LabelValueDTO> thisList = new ArrayList<LabelValueDTO>();
				for (BrepositoryFmtAttrMapping mapping : mro.getSnapshotFmtAttrMappingMap().values()) {
					LabelValueDTO obj = new LabelValueDTO();
					obj.setId1(mapping.getBformatAttr().getFormatAttrId());
					// id2 carries the link id, so a caller can tell which link an attribute came
					// through.
					obj.setId2(lr.getLinkRelationshipId());
					obj.setLabel(lrName + mapping.getBformatAttr().getName(bs.getLanguage()));
					thisList.add(obj);
				}
				Collections.sort(thisList, ALPHA_ORDER);
				retList.addAll(thisList);
			}
		}
		
		return retList;	
	}

	/**
	 * repositoryId is only checked for null; the list itself comes from the item state attributes
	 * for the session and does not depend on the repository. Results go through a TreeMap keyed by
	 * name, so they come back sorted and duplicate names keep the last one.
	 */
	public List<AttributeDTO> getRepoStateAttrList(Bsession bs, Long repositoryId) throws Exception {
		List<AttributeDTO> objList = new ArrayList<AttributeDTO>();
		if (repositoryId == null) {
			throw new InvalidParamException("Repository id is null.");
		}

		ArrayList<BformatAttr> fmtAttrList = rdf_.getItemStateFormatAttrListWithoutSuffix(bs);
		TreeMap<String, AttributeDTO> fmtAttrHash = new TreeMap<String, AttributeDTO>();	//sorted map
		for (BformatAttr bfa : fmtAttrList) {
			AttributeDTO attr = ObjCopyUtil.copyObj(bfa);
			fmtAttrHash.put(attr.getName(), attr);
		}
		
		objList.addAll(fmtAttrHash.values());
		return objList;
	}
	
	/**
	 * Same shape as the overload above, but draws the export-template variant of the item state
	 * attributes and takes no repository id.
	 */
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
	
	/**
	 * Import-template variant of the item state attributes, sorted and deduplicated by name in the
	 * same way.
	 */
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
	 * Turns the five low bits of the mask into a five-character string, one position per bit: 1
	 * gives r, 2 w, 4 c, 8 d, 16 i, and a clear bit gives "-". Higher bits are ignored. For
	 * example 5 (binary 00101) gives "r-c--", and 31743, whose low five bits are all set, gives
	 * "rwcdi". A null bitmask throws NullPointerException on unboxing.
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
	
	/**
	 * Lists the repositories of a group as DTOs with permission strings. It throws when the group
	 * is missing and returns null, not an empty list, when the group has no repositories. Null
	 * entries are skipped, and with checkViewFlag set so are repositories the user cannot view.
	 */
	public List<RepositoryDTO> getRepositoryList(Long repositoryGroupId, boolean checkViewFlag, Bsession bs) throws Exception {
		BrepositoryGroup brg = rf_.getRepositoryGroupById(repositoryGroupId, bs);
		if (brg == null) {
			throw new ObjNotFoundException("Repository Group", repositoryGroupId);
		}
		
		// Uses the shared RepositoryFacade instance instead of rf_; the order of the returned list
		// is the order of the DTOs.
		List<BmasterRepository> bRepoList = RepositoryFacade.getInstance().getRepositoryListByRepoGroupId(repositoryGroupId, bs, "sequenceNum");
		List<RepositoryDTO> objList = new ArrayList<RepositoryDTO> ();

		boolean hasAllPermission = false;
		
		if ((bRepoList == null) || (bRepoList.size() == 0)) {
			return null;
		} else {			
			// the user has all permissions if it is the admin user or belongs to the master group

			if (bs.getBuser().getUserId().longValue() == 1L) {
				hasAllPermission = true;
			} else {
				// Any other user has all permissions only through membership in group 1; the loop
				// stops at the first match.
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
					if (bmr == null || 
						(checkViewFlag && !bmr.canView())) {
						// A repository filtered out here is simply absent from the result; no
						// placeholder DTO is added.
						continue;
					}

					String permissions = null;
					if (hasAllPermission) {		
						// Full-permission users get the string for 31743, which is "rwcdi"; others
						// get their permitted-operation mask on this repository.
						permissions = convertPermission(new Integer(31743));
					}else {
						permissions = convertPermission(bmr.getPermittedOperation());
					}

					// The DTO copy receives the all-permission flag, the string and useNativeType,
					// so the same repository can yield different DTOs for different users.
					RepositoryDTO rep = ObjCopyUtil.copyObj(bmr, hasAllPermission, permissions, useNativeType);

					objList.add(rep);
				} // end of for
				return objList;
			} else {
				return objList;
			}
		}
	}


	  /**
	   * Returns the master repositories of the given profile type, the one with the given name,
	   * or all of them, as DTOs with their permission strings.
	   * @param name Repository name
	   * @param profileType  Repository profile type
	   * @param bs   Instance of Bsession
	   * @return     List of RepositoryDTO objects, or null if no repository was found
	   * @throws Exception
	   */
	  public List<RepositoryDTO> getRepositoryList(String name, String profileType, Bsession bs) throws Exception{
		  List<BmasterRepository> bRepoList = null;
		  RepositoryDTO rep = null;		  
		  // profileType takes precedence over name; with neither, every master repository is
		  // listed. A name that matches no repository leaves an empty list, which then returns
		  // null.
		  if(profileType!=null&&profileType.length()!=0){
			  bRepoList = rf_.getRepositoryListByProfileType(profileType, bs);
		  } else if(name!=null&&name.length()!=0){
			  bRepoList = new ArrayList<BmasterRepository>();
			  BmasterRepository bmr = rf_.getMasterRepository(name, bs);
			  if(bmr!=null)
				  bRepoList.add(bmr);
		  }else
			  bRepoList = rf_.getMasterRepositoryList(bs);
		  List<RepositoryDTO> objList = new ArrayList<RepositoryDTO>();
		  boolean hasAllPermission = false;
		  //check for all permission using user id and all permission id
		  if(bRepoList==null||bRepoList.size()==0)
			  return null;
		  // Same all-permission rule as the group overload: user 1, or membership in group 1.
		  if(bs.getBuser().getUserId().longValue() == 1)
			  hasAllPermission = true;
		  else{
			 List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);
			 if(groups!=null&&groups.size()>0){
				 Iterator<Bgroup> iter = groups.iterator();
				 while(iter.hasNext()&&!hasAllPermission){
					 Bgroup group = iter.next();
					 if(group.getGroupId().longValue() == 1)
						 hasAllPermission = true;
				 }			  
			 }
		  }
		  if(bRepoList!=null&&bRepoList.size()>0){
			  for(BmasterRepository bmr:bRepoList){
				  if(bmr == null)
					  continue;
				  String permissions = null;
				  if(hasAllPermission)
					  permissions = convertPermission(new Integer(31743));
				  else
					  permissions = convertPermission(bmr.getPermittedOperation());
				  // Every non-null repository is copied; no view check is applied in this
				  // overload.
				  rep = ObjCopyUtil.copyObj(bmr, hasAllPermission,permissions, useNativeType);
				  objList.add(rep);
			  }
			  return objList;
		  }else return objList;
	  }

	  /**List of repository group, do combine with dto object
	   * 
	   * @param bRepoGroupList
	   * @param bs
	   * @return
	   * @throws Exception
	   */
	  public List<RepositoryGroupDTO> getRepositoryGroupList(List<BrepositoryGroup> bRepoGroupList, Bsession bs) throws Exception{
		  RepositoryGroupDTO rep = null;
		  // Returns null for a null or empty input. Otherwise each non-null group becomes a DTO
		  // with "rwcdi" for full-permission users and the group's own mask for everyone else.
		  List<RepositoryGroupDTO> objList = new ArrayList<RepositoryGroupDTO>();
		  boolean hasAllPermission = false;
		  //check for all permission using user id and all permission id
		  if(bRepoGroupList==null||bRepoGroupList.size()==0)
			  return null;
		  // User 1 or membership in group 1 grants all permissions, as for repositories.
		  if(bs.getBuser().getUserId().longValue() == 1)
			  hasAllPermission = true;
		  else{
			 List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);
			 if(groups!=null&&groups.size()>0){
				 Iterator<Bgroup> iter = groups.iterator();
				 while(iter.hasNext()&&!hasAllPermission){
					 Bgroup group = iter.next();
					 if(group.getGroupId().longValue() == 1)
						 hasAllPermission = true;
				 }			  
			 }
		  }
		  if(bRepoGroupList!=null&&bRepoGroupList.size()>0){
			  for(BrepositoryGroup brg:bRepoGroupList){
				  if(brg == null)
					  continue;
				  String permissions = null;
				  if(hasAllPermission)
                     permissions = convertPermission(new Integer(31743));
                  else
                     permissions = convertPermission(brg.getPermittedOperation());
				  // Groups are copied with useNativeType just like repositories.
				  rep = ObjCopyUtil.copyObj(brg, permissions, useNativeType);
				  objList.add(rep);
			  }
			  return objList;
		  }else return objList;
	  }  

	  /**Get applicable hierarchy list by passing repository Id
	   * @param repositoryId
	   * @param bs
	   * @return
	   */
	  public ArrayList<HierarchyValueDTO> getHierarchListByRepoId(Long repositoryId, Bsession bs){
		    // Builds the hierarchy choices for a repository. First come format attributes whose
		    // code set is one of the profile's classification code sets and that have a special
		    // function indicator; then one entry per code set listed in the profile's repository
		    // taxonomy ids. Any exception is logged and the entries collected so far are returned,
		    // while a missing repository returns null.
		    Set<String> repTaxIdSet = new HashSet<String>();
		    List<String> profileTaxIdList = new ArrayList<String>() ;
			ArrayList<HierarchyValueDTO> objList = new ArrayList<HierarchyValueDTO>();
			Iterator<BformatAttr> iterator;
			try{
				MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
				if(repoObj == null)
					return null;
				Bprofile p = pf_.getProfile(repoObj.getMasterRepository().getBprofile().getProfileId(), bs);
				String taxIds = pf_.getProfileClassificationList(p, bs);
				if(taxIds!=null){
					// Classification ids arrive comma-separated, e.g. "12,15" becomes {"12","15"};
					// they are compared as strings with the code set id's toString.
					String [] ta = taxIds.split(",");
					for(String t:ta)
						repTaxIdSet.add(t);
				}
				// profile taxonomy id list
				taxIds = p.getRepositoryTaxonomyIdList();
				if(taxIds!=null){
					String [] ta = taxIds.split(",");
					for(String t:ta)
						profileTaxIdList.add(t);
				}				
				BformatAttr formatAttr = null;
				for (iterator = repoObj.getFormatAttrMap().values().iterator(); iterator.hasNext();){
				   formatAttr =  iterator.next();
				   //add codeset check
				   if(formatAttr.getBcodeSet()==null||formatAttr.getSpecialFunctionInd()==null||!repTaxIdSet.contains(formatAttr.getBcodeSet().getCodeSetId().toString()))
					   continue;
				   HierarchyValueDTO obj = new HierarchyValueDTO();
				   // This is checked in Code higherarchy
				   if(formatAttr.getBdynAssoc()!=null){
					   // For attributes with a dynamic association the code set is reloaded, and
					   // its permitted operation is copied onto the attribute's own code set
					   // object.
					   BcodeSet codeSet = pf_.getCodeSet(formatAttr.getBcodeSet().getCodeSetId(), bs, true, false);
					   formatAttr.getBcodeSet().setPermittedOperation(codeSet.getPermittedOperation());
				   }
				   
				   // Defaults to the restricted-hierarchy label with type 0; special function 25
				   // switches to the taxonomy label and type 2.
				   Long hierInd = 0L;
				   String hiearchyLabel = envMgr.getMessageByLocale("recordlisting.hierarchy.type.restricted.hierarchy", bs, "Restricted Hierarchy");
				   obj.setType(hierInd);
				   if(formatAttr.getBcodeSet().getBcodeSetType().getHierarchyInd()!=null)
					   hierInd = formatAttr.getBcodeSet().getBcodeSetType().getHierarchyInd();
				   // Only special functions 25 and 31 carry a dynamic association id into the DTO.
				   if(formatAttr!=null&&formatAttr.getSpecialFunctionInd()!=null&&(formatAttr.getSpecialFunctionInd().longValue()==25L ||formatAttr.getSpecialFunctionInd().longValue()==31L)){
					   // check taxonomy or restricted hierarchy
					   if(formatAttr.getSpecialFunctionInd().longValue()==25L ){
						   hiearchyLabel = envMgr.getMessageByLocale("recordlisting.hierarchy.type.taxonomy", bs, "Taxonomy");
						   obj.setType(new Long(2));
					   }
					   if(formatAttr.getBdynAssoc()!=null&&formatAttr.getBdynAssoc().getDynAssocId()!=null){
						   obj.setDynAssocId(formatAttr.getBdynAssoc().getDynAssocId());
						   if(formatAttr.getBcodeSet().canEdit())
							   ;
					   }
				   }
				   // Label shape is "<attribute> - <code set> (<hierarchy label>)", e.g. "Category
				   // - Product Codes (Taxonomy)", using the session language for both names.
				   String lable = new StringBuilder(String.valueOf(formatAttr.getName(bs.getLanguage()))).append(" - ").append(formatAttr.getBcodeSet().getName(bs.getLanguage())).append(" (").append(hiearchyLabel).append(")").toString();							
				   obj.setName(lable );
				   obj.setCodeSetId(formatAttr.getBcodeSet().getCodeSetId());
				   obj.setAttributeId(formatAttr.getFormatAttrId());
				   objList.add(obj);
				}
				// profile taxonomy
				String hierStr =  envMgr.getMessageByLocale("recordlisting.hierarchy.type.hierarchy", bs, "Hierarchy");
				// Profile taxonomy entries always get type 1 and carry no attribute id.
				if(profileTaxIdList.size()>0){
					BcodeSet cs = null;
					for (String id:profileTaxIdList) {
						// Blank ids are skipped. A non-numeric id makes Long.valueOf throw, which
						// the outer catch logs, ending the collection at that point.
						if (id == null || id.trim().length() <= 0)
							continue;
						cs = pf_.getCodeSet(Long.valueOf(id), bs);
						if (cs != null) {
							// Label shape is "<code set> (<hierarchy label>)", e.g. "Product Codes
							// (Hierarchy)".
							String lable = new StringBuilder(String.valueOf(cs.getName(bs.getLanguage()))).append(" (").append(hierStr).append(")").toString();
							HierarchyValueDTO obj = new HierarchyValueDTO();
							obj.setName(lable);
							obj.setCodeSetId(cs.getCodeSetId());
							obj.setType(new Long(1));
							objList.add(obj);
						}					
					}
				}
			}catch(Exception ex){
				getLogger().severe(ex);
			}
			return objList;
	  }  

	  /**Get custom snapshot list for report
	   * 
	   * @param repositoryId
	   * @param reportParamDTO
	   * @param bs
	   * @return
	   * @throws Exception
	   */
	  public SimpleListDTO<SimpleListDTO<String>> getCustomSnapshotValueList(Long repositoryId, ReportParamDTO reportParamDTO, Bsession bs) throws Exception{
		  // Returns one page of snapshot values for an attribute, optionally narrowed by an
		  // advanced search configuration and a saved set, in the language requested by the report
		  // parameters.
		  MasterRepositoryObject repo = rf_.getMasterRepository(repositoryId, bs);
		  if(repo==null)
			  throw new ObjNotFoundException("Repository", repositoryId);
		  BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(reportParamDTO.getAttibuteId());
		  if(formatAttr==null)
			  throw new ObjNotFoundException("Attribute", reportParamDTO.getAttibuteId());
		  BtextSearchConfig advSearchTsc = null;
		  // A search configuration id of null or 0 means no advanced search narrowing.
		  if (reportParamDTO.getSearchConfigId() != null && reportParamDTO.getSearchConfigId().intValue() != 0) {
			  advSearchTsc = rf_.getTextSearchConfigById(reportParamDTO.getSearchConfigId(), bs);
		  }		  
		  Blanguage language = af_.getLanguage(reportParamDTO.getLanguageId(), bs);
		  // Page bounds come from EPIMUtility, computed from the report's page number and page
		  // size.
		  int startRow = EPIMUtility.getPagingStartRow(reportParamDTO.getPage(), reportParamDTO.getPageSize());
		  int endRow = EPIMUtility.getPagingEndRow(reportParamDTO.getPage(), reportParamDTO.getPageSize());
		  CustomSnapshotValueList bObj = rdf_.getSnapshotValueList(repo.getMasterRepository(), formatAttr,
		    startRow,endRow, advSearchTsc, reportParamDTO.getSavedSetId(), bs, true, language);
		  // The copy's result is cast unchecked to a list of string lists.
		  return (SimpleListDTO<SimpleListDTO<String>>)ObjCopyUtil.copyObj(bObj);
	  }	  

    /**
     * getTableHeaderList
     * @param userPreferenceId
     * @param repositoryId
     * @param bs
     * @param codeSetDetail 
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public List<MainTableHeaderDTO> getTableHeaderList(Long userPreferenceId, Long repositoryId, Bsession bs, String codeSetDetail) throws Exception {
        // Builds the item list column headers. With a user preference, columns are its display
        // attributes ordered by display sequence, and sort direction and sort order come from its
        // sort attributes. Without one, columns are the repository's static attributes ordered by
        // tab, group and attribute sequence. When codeSetDetail is a value of the dynamic control
        // attribute, headers for the attributes associated with that value are appended.
        List<MainTableHeaderDTO> objList = new ArrayList<MainTableHeaderDTO>();
        MasterDetailObject repoObj = null;

        BuserPreference pref = null;
        Long linkAttrDispOrder = null;

        // A positive preference id wins over repositoryId; the repository is then the one the
        // preference belongs to, and repositoryId is ignored.
        if (userPreferenceId != null && userPreferenceId > 0) {
            pref 		= upf_.getUserPreference(userPreferenceId, bs);
            if (pref == null) {
                throw new ObjNotFoundException("User preference", userPreferenceId);
            }
            repoObj = rf_.getMasterDetail(pref.getBmasterRepository().getRepositoryId(), bs);
            // Only set when a preference is used; passed to every header DTO copy.
            linkAttrDispOrder = pref.getLinkedAttrDisplayInd();
        }
        else {
            repoObj = rf_.getMasterDetail(repositoryId, bs);
            if (repoObj == null) {
                throw new ObjNotFoundException("Repository", repositoryId);
            }
        }

        if (repoObj == null) {
            return null;
        }

        HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
        // System users keep an empty map, which leaves every header editable; others get
        // per-attribute security for this repository.
        if (!DataAccessHelper.isSystemUser(bs.getBuser(), bs)) {
            attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
                    repoObj.getMasterRepository().getRepositoryId(), 0, bs);
        }

        List<BrepositoryFmtAttrMapping> formatAttrMappingList = repoObj.getRepositoryFmtAttrMappingList();
        MainTableHeader tableHeader = null;
        BrepositoryFmtAttrMapping attrMapping = null;
        AttrSecurityObject aso = null;
        // canEdit keeps its last value between columns and is only recomputed when the security
        // map is non-empty.
        boolean canEdit = true;

        boolean appendDesc = false;
        List<MainTableHeader> tableHeaderList = null;
        if (pref == null)  {
            tableHeaderList = new ArrayList(formatAttrMappingList.size());
            for (int i = 0; i < formatAttrMappingList.size(); i++) {
                attrMapping = formatAttrMappingList.get(i);
                tableHeader = new MainTableHeader(attrMapping, bs);
                if (attrSecurityMap != null && attrSecurityMap.size() > 0) {
                    aso = attrSecurityMap.get(attrMapping.getBformatAttr().getFormatAttrId());
                    // An attribute missing from a non-empty security map is read-only.
                    canEdit = aso == null ? false : aso.getCanWrite();
                }
                tableHeader.setCanEdit(canEdit);
                // only static attributes are listed
                if (attrMapping.getBformatAttr() != null && Long.valueOf("1").equals(
                        attrMapping.getBformatAttr().getStaticInd())) {
                    tableHeaderList.add(tableHeader);
                }
            }

            // Missing tab, group or sequence numbers (any exception while reading them) count as
            // 99999, so such headers sort after numbered ones. For example tab 1 with group 2
            // comes before tab 1 with no group.
            Collections.sort(tableHeaderList, new Comparator<MainTableHeader>() {
                public int compare(MainTableHeader o1, MainTableHeader o2) {
                    int g1 = 99999, g2 = 99999, t1 = 99999, t2 = 99999, s1 = 99999, s2 = 99999;
                    try { t1 = o1.getBformatAttr().getBattrGroup().getBattrTab().getSequenceNum().intValue(); } catch (Exception e) {}
                    try { t2 = o2.getBformatAttr().getBattrGroup().getBattrTab().getSequenceNum().intValue(); } catch (Exception e) {}
                    try { g1 = o1.getBformatAttr().getBattrGroup().getSequenceNum().intValue(); } catch (Exception e) {}
                    try { g2 = o2.getBformatAttr().getBattrGroup().getSequenceNum().intValue(); } catch (Exception e) {}
                    // The attribute sequence is parsed from its string form; a null sequence
                    // becomes "null", fails to parse and falls back to 99999.
                    try { s1 = Integer.parseInt(String.valueOf(o1.getBformatAttr().getSequenceNum())); } catch (Exception e) {}
                    try { s2 = Integer.parseInt(String.valueOf(o2.getBformatAttr().getSequenceNum())); } catch (Exception e) {}

                    if (t1 < t2) return -1;
                    if (t1 > t2) return 1;
                    else if (t1 == t2) {
                        if (g1 < g2) return -1;
                        if (g1 > g2) return 1;
                        else if (g1 == g2) {
                            if (s1 < s2) return -1;
                            if (s1 > s2) return 1;
                            else if (s1 == s2) return 0;
                            else return 1;
                        }
                        else return 1;
                    }
                    else return 1;
                }
            });
        }
        else {
            // Code set descriptions are added to header DTOs only when the preference's indicator
            // is 1.
            if (pref.getCodesetDescriptionInd() != null && pref.getCodesetDescriptionInd().longValue() == 1) {
                appendDesc = true;
            }
            tableHeaderList = new ArrayList(pref.getBuserPrefDisplayAttrs().size());
            BuserPrefDisplayAttr displayAttr = null;
            MasterRepositoryObject linkedRepoObj = null;
            Iterator<BuserPrefDisplayAttr> iterator = pref.getBuserPrefDisplayAttrs().iterator();
            while (iterator.hasNext()) {
                displayAttr = iterator.next();
                Long idDisplay = displayAttr.getBformatAttr().getFormatAttrId();

                linkedRepoObj = null;

                // Positive ids are real format attributes; negative ids are non-attribute columns
                // handled in the next branch.
                if (idDisplay != null && idDisplay.intValue() > 0) { // attribute
                    attrMapping = null;

                    // Without a link the mapping comes from this repository; with one, from the
                    // linked repository's mappings.
                    if (displayAttr.getBlinkRelationship() == null) {
                        HashMap<Long, BrepositoryFmtAttrMapping> formatAttrMappingMap = repoObj.getBrepositoryFmtAttrMappingHash();
                        attrMapping = formatAttrMappingMap.get(idDisplay);
                    }
                    else {	//Get the mapped attr.
                        linkedRepoObj = rdf_.getLinkedRepositoryObj(displayAttr.getBlinkRelationship(), repoObj, bs);
                        HashMap<Long, BrepositoryFmtAttrMapping> formatAttrMappingMap = linkedRepoObj.getBrepositoryFmtAttrMappingHash();
                        attrMapping = formatAttrMappingMap.get(idDisplay);
                    }

                    tableHeader = new MainTableHeader(attrMapping, displayAttr, linkedRepoObj, bs);

                    tableHeader.setDisplaySeqNum(displayAttr.getSeqNum());
                    tableHeader.setDisplayWidth(displayAttr.getDisplayWidth());
                    tableHeader.setUserPrefDisplayAttrId(displayAttr.getUserPrefDisplayAttrId());

                    // Recomputed only when the security map is non-empty and a mapping was found;
                    // otherwise canEdit keeps its current value.
                    if (attrSecurityMap != null && attrSecurityMap.size() > 0 && attrMapping != null) {
                        aso = attrSecurityMap.get(attrMapping.getBformatAttr().getFormatAttrId());
                        canEdit = aso == null ? false : aso.getCanWrite();
                    }

                    tableHeader.setCanEdit(canEdit);

                    //
                    // if this is one of the sort columns:
                    //
                    Iterator<BuserPrefSortAttr> j = pref.getBuserPrefSortAttrs().iterator();
                    while (j.hasNext()) {
                        BuserPrefSortAttr sort = j.next();
                        Long idSort = null;
                        // Sort entries without a format attribute refer to an item state column,
                        // whose id is compared against the display id.
                        if (sort.getBformatAttr() != null) {
                            idSort = sort.getBformatAttr().getFormatAttrId();
                        } else {

                            idSort = sort.getItemStateColumn();
                        }
                        if (idSort.equals(idDisplay)) {

                            // The first matching sort entry supplies the direction, sort sequence
                            // and its own id.
                            tableHeader.setSortDir(sort.getAscDescCode());
                            tableHeader.setSortSeqNum(sort.getSeqNum());
                            tableHeader.setUserPrefSortAttrId(sort.getUserPrefSortAttrId());
                            break;
                        }
                    }

                    if (attrMapping != null) {
                        // Sortable follows the mapping's searchable indicator; a header without a
                        // mapping keeps the MainTableHeader default.
                        tableHeader.setSortableInd(attrMapping.getSearchableInd());
                    }

                    tableHeaderList.add(tableHeader);
                }
                // non-attribute column (negative id)
                else if (idDisplay != null && idDisplay.intValue() < 0)
                {
                    // Non-attribute columns always resolve through the display attribute's link.
                    linkedRepoObj = rdf_.getLinkedRepositoryObj(displayAttr.getBlinkRelationship(), repoObj, bs);

                    tableHeader = new MainTableHeader(displayAttr, linkedRepoObj, bs);


                    Iterator<BuserPrefSortAttr> k = pref.getBuserPrefSortAttrs().iterator();
                    while (k.hasNext()) {
                        BuserPrefSortAttr sort = k.next();
                        Long idSort = null;
                        if (sort.getBformatAttr() != null) {
                            idSort = sort.getBformatAttr().getFormatAttrId();
                        } else {
                            idSort = sort.getItemStateColumn();
                        }
                        if (idSort.equals(idDisplay)) {
                            tableHeader.setSortDir(sort.getAscDescCode());
                            tableHeader.setSortSeqNum(sort.getSeqNum());
                            // A non-attribute column that is also a sort column is marked sortable
                            // outright.
                            tableHeader.setSortableInd(new Long(1));

                            break;
                        }
                    }

                    tableHeaderList.add(tableHeader);
                }
            }

            Collections.sort(tableHeaderList, new Comparator<MainTableHeader>() {
                public int compare(MainTableHeader o1, MainTableHeader o2) {
                    Long seq1 = o1.getDisplaySeqNum();
                    Long seq2 = o2.getDisplaySeqNum();
                    // Ordered by display sequence through int subtraction; a null sequence number
                    // throws NullPointerException.
                    return seq1.intValue() - seq2.intValue();
                }
            });
        }

        for (MainTableHeader header : tableHeaderList) {
            // Each header is copied with the linked-attribute display indicator and the
            // description flag.
            MainTableHeaderDTO obj = ObjCopyUtil.copyObj(header, linkAttrDispOrder, appendDesc);
            objList.add(obj);
        }

        //Code set dynamic attributes
        if(codeSetDetail != null && !codeSetDetail.equalsIgnoreCase("") ) {
            long newSeqNum = 1;

            ArrayList<String> dynAttrSysIdList = null;
            String dynAttrSysId = null;

            HashMap<String, String> dynAttrIdMap = new HashMap<String, String>();

            // The cache maps each control code to the list of dynamic attribute system ids
            // associated with it.
            HashMap<String, ArrayList<String>> dynamicAssocMap 	=
                    DataCacheManager.getDynamicAssocMap ( repoObj.getMasterRepository().getBprofile().getProfileId(),
                            repoObj.getDynamicControlAttr(), bs );
            if (dynamicAssocMap != null) {

                dynAttrSysIdList = dynamicAssocMap.get(codeSetDetail);


                if(dynAttrSysIdList != null && dynAttrSysIdList.size()>0)
                {
                    Iterator<String> dynAttrSysIdIter = dynAttrSysIdList.iterator();
                    //Add the list of associated attributes to the hash map
                    while (dynAttrSysIdIter.hasNext()) {
                        dynAttrSysId = dynAttrSysIdIter.next();
                        // The first two characters of each system id are dropped, so "F_123"
                        // becomes "123".
                        dynAttrIdMap.put(dynAttrSysId.substring(2), "1");
                    }
                }
            }

            // Only search for the existence of attributes to draw if there were any ...
            if(dynAttrIdMap.size() > 0){
                dynAttrSysId = "";

                ArrayList<BuserPrefDisplayAttr> displayAttrList = new ArrayList<BuserPrefDisplayAttr>();

                Iterator<String> dynAttrSysIdIter = dynAttrSysIdList.iterator();
                BuserPrefDisplayAttr newDynDisplayAttr = null;

                // newSeqNum starts at 2 for the first added column and then counts up by one.
                newSeqNum += 1;

                long newId = -System.currentTimeMillis(); // negative ids for the generated display attributes
                String dynAttrId = "";
                int i = 0;
                while (dynAttrSysIdIter.hasNext()) {
                    dynAttrSysId = dynAttrSysIdIter.next();
                    dynAttrId = dynAttrSysId.substring(2);
                    if(dynAttrIdMap.get(dynAttrId)!=null)
                    {
                        newDynDisplayAttr = new BuserPrefDisplayAttr();
                        newDynDisplayAttr.setUserPrefDisplayAttrId(new Long(newId));
                        newId--;
                        newDynDisplayAttr.setBuserPreference(pref);
                        // The attribute comes from the repository; when none is returned, the
                        // column is skipped at the null check below.
                        newDynDisplayAttr.setBformatAttr(repoObj.getBformatAttr(Long.parseLong(dynAttrId)));
                        newDynDisplayAttr.setSeqNum(new Long(newSeqNum));
                        newSeqNum += 1;
                        // Dynamic columns get a fixed display width of 40.
                        newDynDisplayAttr.setDisplayWidth(new Long(40));
                        displayAttrList.add(newDynDisplayAttr);


                        MainTableHeaderDTO mth  = new MainTableHeaderDTO();

                        // i follows displayAttrList's additions, so get(i) is the display
                        // attribute just added.
                        BformatAttr fmtAttr = displayAttrList.get(i).getBformatAttr();

                        if(fmtAttr == null)
                        {
                            i++;
                            continue;
                        }
                            
                            mth.setDisplayName(fmtAttr.getName());

                            mth.setAttrId((displayAttrList.get(i).getBformatAttr() == null) ? 0 : displayAttrList.get(i).getBformatAttr().getFormatAttrId()
                                    .longValue());

                            // attrKey uses the "F_<id>" form used for item values, e.g. "F_345".
                            mth.setAttrKey("F_" + displayAttrList.get(i).getBformatAttr().getFormatAttrId());
                            mth.setLinkId((displayAttrList.get(i).getBlinkRelationship() == null) ? 0 : displayAttrList.get(i).getBlinkRelationship()

                                    .getLinkRelationshipId().longValue());
                            i++;

                            // Skipped when an equal header DTO is already present, as judged by
                            // MainTableHeaderDTO.equals.
                            if(!objList.contains(mth))
                                objList.add(mth);
                    }
                }
                return objList;
            }
        }

        return objList;
    }

    /**
     * getItemListPermission
     * @param repositoryId
     * @param userPreferenceId
     * @param bs
     * @throws Exception
     */
    public ItemListPermissionDTO getItemListPermission(Long repositoryId, Long userPreferenceId, Bsession bs) throws Exception {
        // Collects the flags the item list needs: edit and delete permission on the repository,
        // system user status, a DAM link code, workflow switches, and image display settings.
        ItemListPermissionDTO obj = new ItemListPermissionDTO();
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);

        if(repoObj == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }

        //  Get the edit item permission
        if(repoObj.getMasterRepository() != null && repoObj.getMasterRepository().canEditItems()){
            obj.setEditItemInd(Boolean.TRUE);
        }else{
            obj.setEditItemInd(Boolean.FALSE);
        }

        //  Get the delete item permission
        if(repoObj.getMasterRepository() != null && repoObj.getMasterRepository().canDeleteItems() ){
            obj.setDeleteItemInd(Boolean.TRUE);
        }else{
            obj.setDeleteItemInd(Boolean.FALSE);
        }

        //  Get the system user permission
        boolean value = false;
        // A failure while checking system-user status is logged and treated as not a system user.
        try {
            value = DataAccessHelper.isSystemUser( bs.getBuser(), bs );
        } catch ( Exception ex ) {
            this.getLogger().severe( ex );
        }
        obj.setSystemUserInd(value);

        //  Get the DAM linked enabled permission
        int result = 0;
        // DAM code is 1 when the repository itself uses DAM. Otherwise it is 2 if this is the
        // Publisher DAM master repository and 3 if it is the DAM link repository, else 0. A
        // repository matching both gets 3, since that check runs last.
        if (repoObj.getMasterRepository().getDamUseInd() != null && repoObj.getMasterRepository().getDamUseInd().intValue() == 1)
        {
            result = 1;
        }
        if (result == 0)
        {
            // check if this is the Publisher DAM master or link repository
            PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo( false );

            if (damInfo.getMasterRepo() != null && damInfo.getMasterRepo().getMasterRepository() != null &&
                    damInfo.getMasterRepo().getMasterRepository().getRepositoryId() != null &&
                    damInfo.getMasterRepo().getMasterRepository().getRepositoryId().equals(repoObj.getMasterRepository().getMasterRepositoryId()))
            {
                result = 2;
            }

            if (damInfo.getLinkRepo() != null && damInfo.getLinkRepo().getMasterRepository() != null &&
                    damInfo.getLinkRepo().getMasterRepository().getRepositoryId() != null &&
                    damInfo.getLinkRepo().getMasterRepository().getRepositoryId().equals(repoObj.getMasterRepository().getMasterRepositoryId()))
            {
                result = 3;
            }
        }
        obj.setDAMLinkEnabledInd(result);

        // Check if this repository has workflow work enabled.
        if (repoObj.getRepoWorkFlowSettingsConfigObj() != null && repoObj.getRepoWorkFlowSettingsConfigObj().isWorkflowEnabled())
        {
            obj.setWorkflowRegularEnabledInd(Boolean.TRUE);
            obj.setWorkflowBulkEnabledIndInd(Boolean.TRUE);
            obj.setWorkflowEnabledInd(Boolean.TRUE);
            // The multiple-send limit comes from configuration, defaulting to 200; a value that is
            // not a number, such as "abc", also gives 200.
            String max = envMgr.getConfig("recordlisting.sendtoworkflowlimit", "200");
            int workflowMultipleMax = 200;
            try {workflowMultipleMax = Integer.parseInt(max);} catch (NumberFormatException e) {workflowMultipleMax = 200;}
            obj.setWorkflowMultipleMax(workflowMultipleMax);
        } else {
            obj.setWorkflowRegularEnabledInd(Boolean.FALSE);
            obj.setWorkflowBulkEnabledIndInd(Boolean.FALSE);
            obj.setWorkflowEnabledInd(Boolean.FALSE);
        }

        boolean displayImage = false;
        // check image properties if DAM stuff enabled ...
        if (obj.getDAMLinkEnabledInd().intValue() > 0 )
        {
            BuserPreference userPref = null;
            if (userPreferenceId!=null)
            {
                userPref = upf_.getUserPreference(userPreferenceId, bs);
            }
            // With no preference, images and word wrap are on and the size is 0; with one, images
            // need its display indicator to be 1.
            if( (userPref == null) || ( (userPref.getDisplayImageInd() != null) && Long.valueOf("1").equals(userPref.getDisplayImageInd()) ) )
            {
                displayImage = true;
            }

            if (displayImage)
            {
                obj.setDisplayImageEnabledInd(Boolean.TRUE);

                Boolean wordWrap = Boolean.FALSE;
                if ( (userPref == null) || Long.valueOf("1").equals(userPref.getWordWrapInd()) )
                    wordWrap = Boolean.TRUE;
                obj.setWordWrapEnabledInd(wordWrap);

                int imageSize = 0;
                if (userPref != null && userPref.getImageSize() != null)
                    imageSize = userPref.getImageSize().intValue();
                // A preference without an image size gives size 0.
                obj.setDisplayImageSize(imageSize);
            }else{
                obj.setDisplayImageEnabledInd(Boolean.FALSE);
                obj.setWordWrapEnabledInd(Boolean.FALSE);
                obj.setDisplayImageSize(0);
            }
        }

        return obj;
    }

    /**
     * Get the list of available search types for the given text search attribute id
     * @param searchConfigAttrId
     * @param bs
     * @return map of search type label to value
     * @throws Exception
     */
    public LinkedHashMap<String, String> getAttrSearchTypeList(Long searchConfigAttrId, Bsession bs) throws Exception {
        LinkedHashMap<String, String> objList = new LinkedHashMap<String, String>();

        if (searchConfigAttrId == null) {
            // Rejected before the facade is called.
            throw new InvalidParamException("Search Config Attribute id is null.");
        }

        BtextSearchConfigAttr textSearchConfigAttr = tsf_.getTextSearchConfigAttrById(searchConfigAttrId, bs);

        CustomTextSearchConfigAttrObject textSearchConfigAttrObj = new CustomTextSearchConfigAttrObject(textSearchConfigAttr, bs);

        List<LabelValueBean> searchOpList = textSearchConfigAttrObj.getTextSearchOpList();

        // LinkedHashMap keeps operator order; a repeated label keeps its first position but its
        // last value.
        for (LabelValueBean lableValue : searchOpList ) {
            objList.put(lableValue.getLabel(), lableValue.getValue());
        }

        return objList;
    }

    /**
     * getRepositoryLinkRelationshipList
     * @param repositoryId
     * @param linkedRepo
     * @param bs
     * @throws Exception
     */
    public List<LinkRelationshipDTO> getRepositoryLinkRelationshipList(Long repositoryId, boolean linkedRepo, Bsession bs) throws Exception {
        // Lists parent links first, then child links, each copied to a DTO. With linkedRepo set,
        // each DTO also gets the repository on the other side of the link. A copy failure is
        // logged with user, link and repository and then rethrown, so one bad link fails the whole
        // call.
        List<LinkRelationshipDTO> objList	= new ArrayList<LinkRelationshipDTO>();

        List<BlinkRelationship> bObjList = rlf_.getParentLinkRelationshipList(repositoryId, true, bs);
        List<BlinkRelationship> childObjList = rlf_.getChildLinkRelationshipList(repositoryId, true, bs);
        // Child links are appended to the list the facade returned, which is modified in place.
        bObjList.addAll(childObjList);

        if (bObjList == null || bObjList.size() == 0) {
            return objList;
        }

        BmasterRepository linkedRepository = null;

        for (BlinkRelationship bObj : bObjList) {
            linkedRepository = null;
            if (linkedRepo) {
                // The repository is reloaded for every link when linkedRepo is true.
                MasterRepositoryObject repo 			= rf_.getMasterRepository(repositoryId, bs);
                MasterRepositoryObject linkedRepoObj 	= rdf_.getLinkedRepositoryObj(bObj, repo, bs);
                if(linkedRepoObj != null ) {
                    linkedRepository = linkedRepoObj.getMasterRepository();
                }
            }
            try {
                LinkRelationshipDTO obj = ObjCopyUtil.copyObj(bObj, linkedRepository, true);
                objList.add(obj);
            } catch (Exception ex) {
                this.getLogger().severe("getRepositoryLinkRelationshipList EXCEPTION: user=" + bs.getBuser().getLogin() + " userId="
                        + bs.getBuser().getUserId() + " link=" + bObj.getName() + " linkId=" + bObj.getLinkRelationshipId() + " repoId="
                        + repositoryId + " " + EPIMUtility.getStackTrace(ex));
                throw ex;
            }
        }

        return objList;
    }

	public List<LinkRelationshipDTO> getRepositoryLinkRelationshipList(Long repositoryId, boolean linkedRepo,
			String linkTypeCode, Bsession bs) throws Exception {
		List<LinkRelationshipDTO> objList = new ArrayList<LinkRelationshipDTO>();
		// Same as the overload above except that parent links are filtered by linkTypeCode; child
		// links are not filtered.
		List<BlinkRelationship> bObjList = rlf_.getParentLinkRelationshipList(repositoryId, linkTypeCode, true, bs);
		List<BlinkRelationship> childObjList = rlf_.getChildLinkRelationshipList(repositoryId, true, bs);

		bObjList.addAll(childObjList);
		if (bObjList != null && bObjList.size() != 0) {
			for (BlinkRelationship bObj : bObjList) {
				BmasterRepository linkedRepository = null;
				if (linkedRepo) {
					MasterRepositoryObject repo = rf_.getMasterRepository(repositoryId, bs);

					MasterRepositoryObject linkedRepoObj = rdf_.getLinkedRepositoryObj(bObj, repo, bs);
					if (linkedRepoObj != null) {
						linkedRepository = linkedRepoObj.getMasterRepository();
					}
				}
				try {
					LinkRelationshipDTO obj = ObjCopyUtil.copyObj(bObj, linkedRepository, true);
					objList.add(obj);
				} catch (Exception ex) {
					getLogger().severe(new StringBuilder("getRepositoryLinkRelationshipList EXCEPTION: user=")
							.append(bs.getBuser().getLogin()).append(" userId=").append(bs.getBuser().getUserId())
							.append(" link=").append(bObj.getName()).append(" linkId=")
							.append(bObj.getLinkRelationshipId()).append(" repoId=").append(repositoryId).append(" ")
							.append(EPIMUtility.getStackTrace(ex)).toString());
					throw ex;
				}

			}

		} else {
			return objList;
		}
		return objList;
	}

	/**
	 * Builds the editor view of one attribute tab for an item, or for unsaved values when itemId
	 * is not positive. First it works out from the control attributes' values which dynamic
	 * attributes are active and which code set values each may offer. Then it builds UI groups
	 * with getGroupList, keeps the tab's groups that have something to show, and marks dynamic
	 * attributes that use a subset code set. Last it copies groups to DTOs with edit flags and,
	 * for non-system users, code set security. Returns null when the tab has no groups.
	 */
	public AttrTabDTO getItemAttrTab(Long repoId, Long attrTabId, Long itemId, HashMap<String, String> itemValueHash,
			Long userPreferenceId, boolean isMultiItems, Bsession bs) throws Exception {
		// Keyed by DYN_ATTR_SUBSET_CODESET_ID_PREFIX, code set id, "_" and format attribute id;
		// the value is the ordered map of code set details the dynamic attribute may offer.
		HashMap<String, OrderedHashMap<String, BcodeSetDetail>> dynAttrSubsetCodeSetValsMap = new HashMap<String, OrderedHashMap<String, BcodeSetDetail>>();
		boolean isPendingRequest = false;
		MasterDetailObject repoObj = rf_.getMasterDetail(repoId, bs);
		if (repoObj == null) {
			throw new ObjNotFoundException("Repository", repoId);
		}

		BattrTab tab = pf_.getAttrTab(attrTabId, bs);
		if (tab == null) {
			throw new ObjNotFoundException("Attr tab", attrTabId);
		}
		List<BattrGroup> attrGroupList = pf_.getAttrGroupListByTab(attrTabId, bs);
		if (attrGroupList != null && attrGroupList.size() != 0) {

			// The tab object is taken from the first group so that its group set can be replaced
			// with the full group list before copying.
			BattrTab attrTab = (attrGroupList.get(0)).getBattrTab();
			// Holds dynamic attributes switched on by the current control values, keyed by format
			// attribute id string.
			HashMap<String, BformatAttr> curDynAttrMap = new HashMap<String, BformatAttr>();
			// Marks subset keys whose attribute offers its whole code set because its mapping has
			// no subset entries.
			HashMap<String, String> curDynAttrUseWholeCodeSetValsMap = new HashMap<String, String>();

			UIFormatAttr uiFmtAttr = null;
			String val = "";
			Long dynAssocId = null;
			Long codeSetId = null;
			Long formatAttrId = null;

			String subsetCodeSetUniqStr = "";

			HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynAttrMapCodeSetSubsetMap = null;
			BformatAttr dynFmtAttr = null;
			HashMap<String, BformatAttr> definedDynFmtAttrMap = rf_.getRepoDynFmtAttrHash(repoId);
			HashMap<String, BformatAttr> definedCtrlFmtAttrMap = rf_.getRepoDynCtrlAttrHash(repoId);
			List<BformatAttr> nonTaxonomyCtrlAttrList = repoObj.getNonTaxonomyDynamicControlAttrList();
			boolean isSystemUser = DataAccessHelper.isSystemUser(bs.getBuser());
			HashMap itemMap = null;
			CustomRepositoryItem item = null;
			// Existing items supply their stored values; otherwise the caller's itemValueHash,
			// keyed "F_<id>", is wrapped into CustomFormatAttrValue objects.
			if (itemId != null && itemId.intValue() > 0) {
				item = rdf_.getItem(itemId, repoObj, false, bs, true);
				if (item == null) {
					throw new ObjNotFoundException("Item", itemId);
				}
				itemMap = item.getItemMap();
			} else {
				itemMap = new HashMap<String, CustomFormatAttrValue>();
				if (itemValueHash != null) {
					for (String key : itemValueHash.keySet()) {

						CustomFormatAttrValue cfv = new CustomFormatAttrValue(key, itemValueHash.get(key));
						itemMap.put(key, cfv);
					}
				}

			}
			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			// Security is looked up only for non-system users; system users keep a null map.
			if (!isSystemUser && repoId != null) {
				attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(repoId, 0, bs);
			}

			ArrayList<BformatAttr> totalCtrlAttrList = new ArrayList<BformatAttr>();
			// Control attributes come from the repository's dynamic control hash plus its
			// non-taxonomy control list; an attribute present in both is processed twice.
			if (definedCtrlFmtAttrMap != null && definedCtrlFmtAttrMap.size() > 0) {
				totalCtrlAttrList.addAll(definedCtrlFmtAttrMap.values());
			}
			if (nonTaxonomyCtrlAttrList != null && nonTaxonomyCtrlAttrList.size() > 0) {
				totalCtrlAttrList.addAll(nonTaxonomyCtrlAttrList);
			}
			if (totalCtrlAttrList != null && totalCtrlAttrList.size() > 0) {
				for (BformatAttr fmtAttr : totalCtrlAttrList) {
					dynAssocId = null;
					codeSetId = null;
					if (fmtAttr == null) {
						continue;
					}
					try {
						// Attributes without a dynamic association or code set throw here; the
						// exception is logged and the null ids make the attribute skip the block
						// below.
						dynAssocId = fmtAttr.getBdynAssoc().getDynAssocId();
						codeSetId = fmtAttr.getBcodeSet().getCodeSetId();
					} catch (Exception ex) {
						getLogger().severe(ex);
					}

					if (dynAssocId != null && codeSetId != null) {
						val = "";
						if (!isPendingRequest) {
							// The control value is read under "F_<id>"; a control attribute
							// without a value is skipped.
							Object customVal = itemMap.get(
									new StringBuilder("F_").append(fmtAttr.getFormatAttrId().toString()).toString());
							if (customVal == null) {
								continue;
							}
							if (customVal instanceof CustomFormatAttrValue) {
								val = ((CustomFormatAttrValue) customVal).getValue();
							} else {
								val = ((String) customVal);
							}
						} else {
							BpendingRequestAttr bprAttrValue = null;
							if (bprAttrValue != null) {
								val = bprAttrValue.getPendingValue();
								if (val == null || val.equals("")) {
									CustomFormatAttrValue customVal = (CustomFormatAttrValue) itemMap.get(new StringBuilder("F_")
											.append(fmtAttr.getFormatAttrId().toString()).toString());
									if (customVal == null) {
										continue;
									}
									val = customVal.getValue();
								}
							}

						}

						if (val != null && !val.equals("")) {
							try {
								BdynAssocAttrMap dynAssocAttrMap = null;

								// For this control value, maps each dynamic association mapping to
								// the subset entries it allows.
								dynAttrMapCodeSetSubsetMap = pf_.getDynCodeSetSubset(dynAssocId, val, bs);
								if (dynAttrMapCodeSetSubsetMap == null) {
									dynAttrMapCodeSetSubsetMap = new HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>();
								}
								//handle inherit flag
								if (fmtAttr.getBdynAssoc().getInheritInd() != null
										&& fmtAttr.getBdynAssoc().getInheritInd().longValue() == 1L) {
									try {
										BcodeSetDetail parentDetail = null;
										ArrayList<BcodeSetDetail> codeSetDetailParentList = (ArrayList) pf_
												.getCodeSetDetailParentList(codeSetId, val, bs);
										if (codeSetDetailParentList != null && codeSetDetailParentList.size() > 0) {
											for (int p = 0; p < codeSetDetailParentList.size(); p++) {
												parentDetail = codeSetDetailParentList.get(p);
												HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> curSubsetMap = pf_
														.getDynCodeSetSubset(dynAssocId, parentDetail.getCode(), bs);
												if (curSubsetMap != null && curSubsetMap.size() > 0) {
													Iterator<BdynAssocAttrMap> curSubsetMapIterator = curSubsetMap.keySet()
															.iterator();
													while (curSubsetMapIterator.hasNext()) {
														dynAssocAttrMap = curSubsetMapIterator
																.next();
														dynAttrMapCodeSetSubsetMap.put(dynAssocAttrMap,
																curSubsetMap.get(dynAssocAttrMap));

													}

												}
											}
										}
									} catch (Exception ex) {
										getLogger().severe(ex);
									}

								}
								if (dynAttrMapCodeSetSubsetMap != null && dynAttrMapCodeSetSubsetMap.size() > 0) {

									BdynCodeSetSubset dynCodeSetSubsetObj = null;
									OrderedHashMap<String, BcodeSetDetail> fullCodeSetDetails = null;
									ArrayList<BdynCodeSetSubset> dynCodeSetSubsetList = null;
									String codeSetDetailCode = null;

									Iterator<BdynAssocAttrMap> dynAttrMapIterator = dynAttrMapCodeSetSubsetMap.keySet()
											.iterator();
									OrderedHashMap<String, BcodeSetDetail> curDynCodesetSubsetMap = null;
									BcodeSetDetail codeSetDetail = null;
									BcodeSet subsetCodeSet = null;
									boolean isRepeatedDynAttrFlag = false;
									getLogger()
											.fine(new StringBuilder("dynAttrMapCodeSetSubsetMap size = ")
													.append(dynAttrMapCodeSetSubsetMap.size()).toString());
									// Only mappings whose attribute is a dynamic attribute of this
									// repository count. The first sighting of an attribute starts
									// a new subset; later sightings add to the existing one.
									while (dynAttrMapIterator.hasNext()) {

										dynAssocAttrMap = dynAttrMapIterator.next();
										formatAttrId = dynAssocAttrMap.getBformatAttr().getFormatAttrId();

										dynFmtAttr = definedDynFmtAttrMap.get(formatAttrId.toString());
										if (dynFmtAttr == null) {
											continue;
										}
										isRepeatedDynAttrFlag = true;
										if (curDynAttrMap
												.get(dynFmtAttr.getFormatAttrId().toString()) == null) {

											isRepeatedDynAttrFlag = false;
											curDynAttrMap.put(dynFmtAttr.getFormatAttrId().toString(), dynFmtAttr);
										}
										subsetCodeSet = dynAssocAttrMap.getBformatAttr().getBcodeSet();
										// hierarchical code sets (indicator 1 or 3) are not subset
										if (subsetCodeSet != null
												&& (subsetCodeSet.getBcodeSetType().getHierarchyInd() == null
														|| (subsetCodeSet.getBcodeSetType().getHierarchyInd()
																.intValue() != 1
																&& subsetCodeSet.getBcodeSetType()
																		.getHierarchyInd().intValue() != 3))) {
											// Example key for code set 12 and attribute 345:
											// "DynAttr_CodeSetId_12_345".
											subsetCodeSetUniqStr = new StringBuilder(
													String.valueOf(DYN_ATTR_SUBSET_CODESET_ID_PREFIX))
															.append(subsetCodeSet.getCodeSetId().toString()).append("_")
															.append(formatAttrId.toString()).toString();
											dynCodeSetSubsetList = (ArrayList) dynAttrMapCodeSetSubsetMap
													.get(dynAssocAttrMap);
											if (dynCodeSetSubsetList != null && dynCodeSetSubsetList.size() > 0) {
												Object details = null;
												if (details instanceof OrderedHashMap) {
													fullCodeSetDetails = null;
												} else {
													// The full code set is fetched so each subset code
													// resolves to its detail; codes not in the code set
													// are dropped.
													fullCodeSetDetails = pf_.getCodeSetDetailMap(
															subsetCodeSet.getCodeSetId(), false, bs);
												}
												if (fullCodeSetDetails != null && fullCodeSetDetails.size() > 0) {
													if (!isRepeatedDynAttrFlag) {
														curDynCodesetSubsetMap = new OrderedHashMap<String, BcodeSetDetail>();
													} else {
														// For a repeated attribute the earlier subset for
														// the same key is extended, so subsets from several
														// control values are combined.
														curDynCodesetSubsetMap = dynAttrSubsetCodeSetValsMap
																.get(subsetCodeSetUniqStr);
													}
													Iterator<BdynCodeSetSubset> dynCodeSetSubsetIterator = dynCodeSetSubsetList
															.iterator();
													while (dynCodeSetSubsetIterator.hasNext()) {

														dynCodeSetSubsetObj = dynCodeSetSubsetIterator
																.next();

														codeSetDetailCode = dynCodeSetSubsetObj.getCodeSetDetailCode();

														codeSetDetail = fullCodeSetDetails
																.get(codeSetDetailCode);
														if (codeSetDetail != null && curDynCodesetSubsetMap != null) {
															curDynCodesetSubsetMap.put(codeSetDetailCode,
																	codeSetDetail);
														}
													}
													dynAttrSubsetCodeSetValsMap.put(subsetCodeSetUniqStr,
															curDynCodesetSubsetMap);
												}

											} else {
												// A mapping with no subset entries means the
												// attribute offers its whole code set.
												curDynAttrUseWholeCodeSetValsMap.put(subsetCodeSetUniqStr, "true");
											}
										}
									}
								}
							} catch (Exception ex) {
								getLogger().severe(ex);
							}
						}
					}
				}
			}
			getLogger()
					.fine(new StringBuilder("after curDynAttrMap size = ").append(curDynAttrMap.size()).toString());
			List<UIFormatAttr> groupDefinedDynAttrList = null;
			List<UIFormatAttr> curGroupDynAttrList = null;

			// A missing preference leaves the filter map null in getGroupList, so no attribute is
			// hidden by the filter.
			BuserPreference userPref = upf_.getUserPreference(userPreferenceId, bs);
			HashMap<Long, UIGroup> groupList = getGroupList(attrTabId, isSystemUser, repoObj, item, itemMap,
					attrSecurityMap, userPref, isMultiItems, bs);

			if (groupList != null && groupList.size() != 0) {
				List<UIGroup> uiGroupList = new ArrayList<UIGroup>();
				for (UIGroup group : groupList.values()) {
					// Only groups belonging to the requested tab are kept.
					if (group != null && group.getAttrTabId() != null
							&& group.getAttrTabId().intValue() == attrTabId.intValue()) {

						group.initDynCtrlAttrList(curDynAttrMap);

						// Status, link relationship, linked-repository and extended attribute
						// groups are always kept; other groups only when they have enabled
						// attributes to display.
						if (group.isStatusGroup() || "LinkRelationship".equals(group.getGroupTypeCode())) {
							uiGroupList.add(group);
						} else if (group.isLinkedRepoChildGroup() || group.isLinkedRepoParentGroup()
								|| group.isExtAttrGroup()) {
							uiGroupList.add(group);

						} else {
							curGroupDynAttrList = new ArrayList<UIFormatAttr>();
							curGroupDynAttrList = group.getCurEnabledAttrList();
							groupDefinedDynAttrList = group.getDefinedDynAttrList();
							Iterator<UIFormatAttr> groupDefinedDynAttrIterator = groupDefinedDynAttrList.iterator();

							while (groupDefinedDynAttrIterator.hasNext()) {
								uiFmtAttr = groupDefinedDynAttrIterator.next();
								dynFmtAttr = uiFmtAttr.getBformatAttr();

								// A dynamic attribute switched on by the current values uses the
								// subset code set when a subset was built and its whole-code-set
								// flag is not set.
								if (curDynAttrMap.get(dynFmtAttr.getFormatAttrId().toString()) != null) {

									uiFmtAttr.isHasError();

									uiFmtAttr.setUseDynSubsetCodeSetInd(false);
									if (dynFmtAttr.getBcodeSet() != null
											&& dynFmtAttr.getBcodeSet().getCodeSetId() != null) {
										subsetCodeSetUniqStr = new StringBuilder(
												String.valueOf(DYN_ATTR_SUBSET_CODESET_ID_PREFIX))
														.append(dynFmtAttr.getBcodeSet().getCodeSetId().toString())
														.append("_").append(dynFmtAttr.getFormatAttrId().toString())
														.toString();
										if (curDynAttrUseWholeCodeSetValsMap.get(subsetCodeSetUniqStr) == null
												&& dynAttrSubsetCodeSetValsMap.get(subsetCodeSetUniqStr) != null) {
											uiFmtAttr.setUseDynSubsetCodeSetInd(true);
										}

									}

								}

							}
							if (curGroupDynAttrList != null && curGroupDynAttrList.size() > 0) {
								group.setCurDisplayAttrList(curGroupDynAttrList);
								uiGroupList.add(group);
							}
						}
					}
				}

				// The tab's group set is replaced with the groups fetched for this tab before it
				// is copied.
				attrTab.setBattrGroups(new HashSet(attrGroupList));
				AttrTabDTO obj = ObjCopyUtil.copyObj(attrTab, true);
				HashMap<String, AttrInfoDTO> attrInfoMap = new HashMap<String, AttrInfoDTO>();
				ArrayList<AttrGroupDTO> groupDtoList = new ArrayList<AttrGroupDTO>();
				if (isSystemUser) {
					for (UIGroup bObj : uiGroupList) {

						AttrGroupDTO group = ObjCopyUtil.copyObj(bObj, repoObj);

						groupDtoList.add(group);

						if (bObj.getAttrList() == null || bObj.getAttrList().size() == 0) {

						} else {

							// System users get only the editable flag per attribute, keyed
							// "F_<id>"; no code set security is collected for them.
							for (UIFormatAttr attr : bObj.getCurDisplayAttrList()) {
								AttrInfoDTO attrInfo = new AttrInfoDTO();

								String attrName = new StringBuilder("F_").append(attr.getBformatAttr().getFormatAttrId())
										.toString();

								if (attr.getCanEdit() != 0) {
									attrInfo.setEditable(true);
								}
								attrInfoMap.put(attrName, attrInfo);

							}

						}
					}
				} else {
					HashMap<String, SecurityBasicObj> securityBasicObjMap = new HashMap<String, SecurityBasicObj>();

					SecurityBasicObj securityBasicObj = new SecurityBasicObj();
					for (UIGroup bObj : uiGroupList) {

						AttrGroupDTO group = ObjCopyUtil.copyObj(bObj, repoObj);

						groupDtoList.add(group);

						if (bObj.getAttrList() == null || bObj.getAttrList().size() == 0) {

						} else {
							List<UIFormatAttr> curDisplayAttrList = bObj.getCurDisplayAttrList();
							for (int idx = 0; idx < curDisplayAttrList.size(); idx++) {
								UIFormatAttr attr = curDisplayAttrList.get(idx);

								AttrInfoDTO attrInfo = new AttrInfoDTO();

								String attrName = new StringBuilder("F_").append(attr.getBformatAttr().getFormatAttrId())
										.toString();

								if (attr.getCanEdit() != 0) {
									attrInfo.setEditable(true);
								}

								if (attr.getBformatAttr().getBcodeSet() != null) {
									BcodeSet bcs = attr.getBformatAttr().getBcodeSet();
									// Code set security is looked up per attribute and stored
									// under keys like "cs_12"; a fresh SecurityBasicObj follows
									// each store so entries do not share one object.
									Integer permittedOperation = sf_.getObjectSecurity(bcs, bs);
									if (permittedOperation != null) {
										securityBasicObj.setSecurityFlags("BcodeSet", permittedOperation);
										securityBasicObjMap.put(new StringBuilder("cs_").append(bcs.getCodeSetId())
												.toString(), securityBasicObj);
										securityBasicObj = new SecurityBasicObj();
									}

								}
								attrInfoMap.put(attrName, attrInfo);

							}

						}
					}
					obj.setSecurityBasicObjMap(securityBasicObjMap);
				}

				obj.setAttrGroupList(groupDtoList);
				obj.setAttrInfoMap(attrInfoMap);
				return obj;
			}
			return null;
		}
		return null;
	}

	/* 
	 * item --> current item , this can be null if it is a new item
	 */
	private HashMap<Long, UIGroup> getGroupList
	(
			Long tablId,
			boolean 					isSystemUser,
			MasterDetailObject 			repoObj, 
			CustomRepositoryItem 		item,
			HashMap<String,CustomFormatAttrValue> 			itemMap,
			HashMap<Long, AttrSecurityObject> 	attrSecurityMap, 
			BuserPreference				userPref,
			boolean 					isMultiItems,
			Bsession bs

			) throws Exception {

		// Walks every attribute mapping of the repository and keeps those on the requested tab,
		// with attributes lacking a tab assigned to the state tab. Each is wrapped in a
		// UIFormatAttr by addAttrToGroup and given calculation and widget settings. Empty groups
		// for the tab's link relationships and a status group under key 0 are then added. When
		// itemMap is empty, each attribute also gets an empty value under "F_<id>".
		HashMap<Long,UIGroup> groupHash = new HashMap<Long,UIGroup>();

		List<BrepositoryFmtAttrMapping> columns = repoObj.getRepositoryFmtAttrMappingList();
		BformatAttr battr;
		String id;
		Long attrTabId;
		ArrayList<BattrTab> activeAttrTabList = null;
		HashMap<String, BformatAttr> definedCtrlFmtAttrMap = RepositoryFacade.getNewInstance()
				.getRepoDynCtrlAttrHash(repoObj.getMasterRepository().getRepositoryId());

		String curLangExt = "";

		// In multi-language mode curLangExt is the session language, cleared to "" when it equals
		// the default language's extension.
		if(envMgr.getMultiLangInd().equals("1")) {
			curLangExt = bs.getLanguage();
			if(envMgr.getDefLanguageObj()!=null) {
				if(envMgr.getDefLanguageObj().getExtension().equals(curLangExt))
					curLangExt = ""; //set it to default language
			}
			if(curLangExt==null) {
				//cannot find language, set to default
				curLangExt = "";
			}

		}

		// Null when there is no preference, which addAttrToGroup reads as "hide nothing".
		LinkedHashMap<Long, Long> selectedUserPrefFAMap = getSelectedUserPrefFAMap(userPref);

		//first try to check whether the current user is user's group
		boolean 		curItemTaxOwnerMatchUserIdFlag = false;
		BformatAttr		ownerFmtAttr = repoObj.getOwnerFmtAttr();

		// Owner matching is only computed for a single item in a repository with an owner
		// attribute; the result lets owner-writable attributes become editable.
		if(!isMultiItems && ownerFmtAttr!=null) {
			CustomFormatAttrValue taxAttrValueObj = itemMap.get("F_"+ownerFmtAttr.getFormatAttrId().toString());
			String taxAttrVal = null;
			if(taxAttrValueObj!=null 
					&& taxAttrValueObj.getValue()!=null
					&& !taxAttrValueObj.getValue().equals("")
					)
				taxAttrVal = taxAttrValueObj.getValue();

			OrderedHashMap <String, BcodeSetDetail> ownerFmtAttrCodeSetMap = pf_.getCodeSetDetailMap(ownerFmtAttr.getBcodeSet().getCodeSetId(), false, bs);

			// Maps the user's group names to ids; system users leave it empty.
			HashMap<String, Long> curUserGroupNameToIdMap = new HashMap();
			if(!isSystemUser) {
				List<Bgroup> userGroupList = AdminFacade.getInstance().getUserGroupList(bs.getBuser().getUserId(), bs);
				if(userGroupList!=null && userGroupList.size()>0)  {
					Iterator<Bgroup> iterator = userGroupList.iterator();
					Bgroup group = null;
					while(iterator.hasNext()) {
						group = iterator.next();
						curUserGroupNameToIdMap.put(group.getName(), group.getGroupId());
					}
				}
			}
			curItemTaxOwnerMatchUserIdFlag = rif_.isCurItemTaxOwnerMatchUserId(taxAttrVal, ownerFmtAttrCodeSetMap, curUserGroupNameToIdMap,bs);

		}

		System.currentTimeMillis();

		for (int j = 0; j < columns.size(); j++) {
			BrepositoryFmtAttrMapping attrMapping = columns.get(j);
			battr = attrMapping.getBformatAttr();

			id = battr.getFormatAttrId().toString();
			attrTabId = null;
			if (
					(battr.getBattrGroup().getBattrTab() != null) 
					&& (battr.getBattrGroup().getBattrTab().getAttrTabId() != null)
					)
				attrTabId = battr.getBattrGroup().getBattrTab().getAttrTabId();

			// Attributes without a tab end up on the state tab; attributes on another tab are
			// skipped.
			if (attrTabId == null) {

				activeAttrTabList = adf_.getUserActiveTabList
						(
								repoObj.getMasterRepository().getBprofile().getProfileId(), 
								bs
								);

				if(activeAttrTabList!=null && activeAttrTabList.size()>0) {
					BattrTab attrTab = activeAttrTabList.get(0);
					attrTabId = attrTab.getAttrTabId();
				}

				attrTabId = EPIMConstants.ATTR_TAB_ID_STATE;

			} else if (attrTabId.intValue() != tablId.intValue())
				continue;

			// The item map key, e.g. "F_345".
			String formatAttrSysId ="F_"+id;

			//check whether this column is support multi-lang
			boolean isAttrMultiLangflag = false;
			HashMap<String, String> multiLangSupportAttrIdToNameMap = new HashMap<String, String>();
			if(multiLangSupportAttrIdToNameMap.get(id)!=null && (!curLangExt.equals("") ))
				isAttrMultiLangflag = true;


			if (itemMap != null && itemMap.size() > 0) {
				Object customVal = null;
				if(!isAttrMultiLangflag)
					customVal = itemMap.get(formatAttrSysId);
				else
				{
					customVal = itemMap.get(formatAttrSysId+"_"+curLangExt);
				}
				if (customVal instanceof CustomFormatAttrValue) { // Year/Fiscal Year/Date
					// have CustomFormatAttrValue type
					(((CustomFormatAttrValue) customVal)).getValue();
					;
				} else
					customVal = (String) customVal;
			}
			else if (id != null) {
				try {
					// Static flag rule: a null indicator counts as static, 0 as not static, any
					// other value as static.
					CustomFormatAttrValue values = new CustomFormatAttrValue(id, "");
					values.setIsStatic((battr.getStaticInd() == null) ? true : ((battr.getStaticInd() == 0) ? false : true));
					itemMap.put(formatAttrSysId, values);
					if(isAttrMultiLangflag)
					{
						values = new CustomFormatAttrValue(id+"_"+curLangExt,"");
						values.setIsStatic((battr.getStaticInd() == null) ? true : ((battr.getStaticInd() == 0) ? false : true));
						itemMap.put(formatAttrSysId+"_"+curLangExt,values);
					}

				} catch (Exception e) {
					getLogger().severe(e);
					getLogger().log(Level.SEVERE, e.getMessage());
				}
			}

			HashSet<Long> showAttrTabs = new HashSet<Long>();
			HashSet<BattrGroup> showAttrGroups = new HashSet<BattrGroup>();
			HashSet<Long> hiddenFmtAttrIds = new HashSet<Long>();

			if (selectedUserPrefFAMap != null) {
				if (selectedUserPrefFAMap.containsKey(battr.getFormatAttrId())) {
					showAttrTabs.add(attrTabId);
					showAttrGroups.add(battr.getBattrGroup());
				}
			}
			else {
				showAttrTabs.add(attrTabId);
				showAttrGroups.add(battr.getBattrGroup());
			}

			boolean isInit = true;
			if (
					(tablId == null) ||
					(attrTabId == null) ||
					(
							tablId.equals(attrTabId.toString()) ||
							isInit
							)
					){
				if(
						(battr.getBassocGroup() != null) 
						&& (battr.getBassocGroup().getAssocGroupId() != null)
						)
					battr.getBassocGroup();

				BpendingRequestAttr bprAttrValue = null;

				// addAttrToGroup creates the UI attribute, resolves its read and edit rights and
				// adds it to its group in groupHash.
				UIFormatAttr uiFormatAttr = addAttrToGroup
						(
								attrMapping.getBformatAttr(), 
								groupHash,
								attrTabId, 
								bprAttrValue, 
								repoObj.getMasterRepository().getBprofile().getProfileId(),
								selectedUserPrefFAMap,
								definedCtrlFmtAttrMap,
								isSystemUser,
								repoObj,
								item,
								itemMap,
								attrSecurityMap,
								ownerFmtAttr,
								curItemTaxOwnerMatchUserIdFlag,
								bs
								);

				uiFormatAttr.setCalculationInd(attrMapping.getCalculationInd());
				uiFormatAttr.setCalculationJsp(attrMapping.getCalculationJsp());
				// Label defaults to "Define"; attributes with a calculation JSP use the mapping's
				// button label, or the localized "button.calculate" message when that is blank.
				uiFormatAttr.setCalculationLabel("Define"); //set it to default lablel
				if(uiFormatAttr.getCalculationJsp()!=null && !uiFormatAttr.getCalculationJsp().equals("")) {
					//calculated field /
					uiFormatAttr.setCalculationLabel(attrMapping.getCalculationButtonLabel());
					if(uiFormatAttr.getCalculationLabel()==null || uiFormatAttr.getCalculationLabel().equals(""))
						uiFormatAttr.setCalculationLabel(envMgr.getMessageByLocale("button.calculate", bs, "Define"));
				}

				if(attrMapping.getCalculationInd()!=null 
						&& attrMapping.getCalculationInd()==1  
						&& uiFormatAttr.getValue()!=null
						) {
					// Calculation indicator 1 makes the value read-only.
					uiFormatAttr.getValue().setIsEditable(false);
				}

				BcodeSet codeSet = battr.getBcodeSet();
				if (codeSet != null) {
					uiFormatAttr.setDisableViewPropertiesButton("true");
				}

				// Custom widgets above 100 disable the properties button, taxonomy and search;
				// widget 251 turns search back on.
				if ((battr.getCustomWidgetInd() != null && battr.getCustomWidgetInd() > 100)) {
					uiFormatAttr.setDisableViewPropertiesButton("true");
					uiFormatAttr.setUseTaxonomy(false);
					uiFormatAttr.setUseSearch(false);

					switch(battr.getCustomWidgetInd().intValue()) {
					case 251: {
						uiFormatAttr.setUseSearch(true);
						break;
					}
					default : {

					}
					}
				}
			}
		}

		//Add all linked Group (group is hide by default)
		List<BlinkRelationship> linkList = rlf_.getLinkRelationshipByAttrTabId(tablId, bs);

		// Each link relationship on this tab gets an empty group unless its group is already
		// present, keyed by group id.
		for(BlinkRelationship link : linkList) {
			if(
					!(groupHash.containsKey(link.getBattrGroup().getAttrGroupId()))
					) {
				UIGroup uiGroup = new UIGroup(link.getBattrGroup(),link.getBattrGroup().getBattrTab().getAttrTabId(),bs);
				groupHash.put(uiGroup.getId(), uiGroup);
			}
		}

		//Create special status group
		UIGroup statusGroup = new UIGroup(true,EPIMConstants.ATTR_TAB_ID_STATE,false,bs);

		// The status group sits under key 0, replacing anything stored there.
		groupHash.put(new Long(0), statusGroup);

		return groupHash;
	}

	private UIFormatAttr addAttrToGroup
	(
			BformatAttr battr, 
			HashMap<Long,UIGroup> groupHash, 
			Long tabId, //attr tab id
			BpendingRequestAttr pra, 
			Long profileId, 
			LinkedHashMap<Long,Long> selectedUserPrefFAMap,
			HashMap<String, BformatAttr> definedCtrlFmtAttrMap,
			boolean	isSystemUser,
			MasterDetailObject	repoObj,
			CustomRepositoryItem item, 
			HashMap<String,CustomFormatAttrValue> itemMap,
			HashMap<Long,AttrSecurityObject> attrSecurityMap,
			BformatAttr ownerFmtAttr,
			boolean curItemTaxOwnerMatchUserIdFlag,
			Bsession bs
			)
					throws Exception {

		// Creates the UI attribute with defaults (readable, editable, visible), then applies the
		// preference filter, control-attribute flag, group error state and security, and appends
		// it to its group, creating the group on first use.
		BattrGroup bgroup = battr.getBattrGroup();
		String id = battr.getFormatAttrId().toString();

		UIFormatAttr uiFormatAttr = new UIFormatAttr(battr,bs);

		uiFormatAttr.setAssocGroup(null);
		uiFormatAttr.setCanEdit(1);
		uiFormatAttr.setCanRead(true);
		uiFormatAttr.setFirstInGroup(false);
		uiFormatAttr.setHidden(false);
		uiFormatAttr.setLinkedItemList(null);
		uiFormatAttr.setUseDynSubsetCodeSetInd(false);
		uiFormatAttr.setUseLinkRepoEditor(false);

		// An attribute absent from a non-null preference map is hidden by the filter; a null map
		// hides nothing.
		if ((selectedUserPrefFAMap != null) && (selectedUserPrefFAMap.get(battr.getFormatAttrId()) == null)){
			uiFormatAttr.setHiddenByFilter(true);
		}else{
			uiFormatAttr.setHiddenByFilter(false);
		}

		if(
				(definedCtrlFmtAttrMap!=null) 
				&&
				(definedCtrlFmtAttrMap.get(id)!=null)
				)
			uiFormatAttr.setDynControlAttrInd(true);
		else
			uiFormatAttr.setDynControlAttrInd(false);

		// Groups are keyed by attribute group id; the group is put back into groupHash at the end
		// so a new one gets registered.
		UIGroup uiGroup = groupHash.get(bgroup.getAttrGroupId());
		if (uiGroup == null) {
			uiGroup = new UIGroup(bgroup, tabId,bs);
		}

		//now build error list
		if (uiFormatAttr.isHasError()) {
			if (!uiGroup.isHasError()) {
				uiGroup.setHasError(true);
			}
			uiGroup.getAttrTabId();

			uiGroup.updateErrorStatus(uiFormatAttr);
		}

		boolean canRead = false;
		boolean canEdit = false;

		// Non-system users use the security entry when present, else the attribute's own flags. An
		// owner-writable entry can grant edit when the item's owner matches the user's groups. A
		// non-editable item removes edit in every case.
		if(isSystemUser) {
			canRead = true;
			canEdit = true;
		}
		else {
			AttrSecurityObject	aso = null;
			if(attrSecurityMap!=null)
				aso = attrSecurityMap.get(battr.getFormatAttrId());
			if(aso!=null) {
				canRead = aso.getCanRead();
				canEdit = aso.getCanWrite();
				if(!canEdit) {
					if(ownerFmtAttr!=null && aso.getCanOwnerWrite()) {
						uiFormatAttr.setCanOwnerEdit(true);
						if(curItemTaxOwnerMatchUserIdFlag)
							canEdit = true;
					}
				}
			}
			else {
				canRead = battr.canRead();
				canEdit = battr.canEdit();
			}

			if(item!=null) {
				if(!item.getIsEditable())
					canEdit = false;
			}
		}

		uiFormatAttr.setCanRead(canRead);
		// Stored as 1 or 0.
		uiFormatAttr.setCanEdit((canEdit)?1:0);

		uiGroup.getAttrList().add(uiFormatAttr);

		groupHash.put(uiGroup.getId(), uiGroup);
		return uiFormatAttr;
	}

	/**
	 * Creates a map of all the format attributes that this user wants to display
	 */
	private LinkedHashMap<Long,Long> getSelectedUserPrefFAMap(BuserPreference selectedUserPref){
		LinkedHashMap<Long,Long> selectedUserPrefFAMap = new LinkedHashMap<Long,Long>();

		// Returns null for no preference; an empty map would instead hide every attribute in
		// addAttrToGroup.
		if (selectedUserPref == null)
			return null;

		Iterator<BuserPrefDisplayAttr> it = selectedUserPref.getBuserPrefDisplayAttrs().iterator();

		BuserPrefDisplayAttr display;
		Long idDisplay;

		while (it.hasNext()){
			display = it.next();
			idDisplay = display.getBformatAttr().getFormatAttrId();
			// Keys and values are the same id, in the iteration order of the preference's display
			// attribute set.
			selectedUserPrefFAMap.put(idDisplay, idDisplay);
		}

		return selectedUserPrefFAMap;
	}

	/**
	 * Fetches a list of the attribute tabs for the given repository to proide menus for the repository in the item selection list
	 *     
	 *     The status attr tab is added at the end of the list.
	 * @param repositoryId
	 *     Id of the repository
	 * @return
	 *     null if the repository is not found otherwise an array list of BAttrtab DTO objects.
	 * @throws Exception
	 */
	public ArrayList<AttrTabDTO> getRepoAttrTabList(Long repositoryId, Long userPreferenceId, Bsession bs) throws Exception {
		ArrayList<AttrTabDTO> objList = new ArrayList<AttrTabDTO>();

		BmasterRepository bmr = rf_.getMasterRepositoryLite(repositoryId, bs);

		// Returns null for a null or zero id or a missing repository.
		if (repositoryId == null || repositoryId.intValue() == 0 || bmr == null) {
			return null;
		}

		TreeMap<Long, BattrTab> attrTabHash = new TreeMap<Long, BattrTab>();

		List<BattrTab> activeAttrTabList = adf_.getAttrTabListByProfileId(bmr.getBprofile().getProfileId(), userPreferenceId, bs);

		// Tabs sharing a sequence number overwrite each other in the TreeMap, so only the last one
		// is listed.
		if (activeAttrTabList != null){
			for (BattrTab attrTab : activeAttrTabList){
				// the map is sorted by attr tab sequence number
				attrTabHash.put(attrTab.getSequenceNum(), attrTab);
			}
		}

		for (BattrTab bObj : attrTabHash.values()) {
			AttrTabDTO obj = ObjCopyUtil.copyObj(bObj, false);
			objList.add(obj);
		}

		//now get the state tab
		BattrTab stateTab = pf_.getAttrTab(EPIMConstants.ATTR_TAB_ID_STATE, bs);
		if (stateTab != null) {
			AttrTabDTO obj = ObjCopyUtil.copyObj(stateTab, false);
			objList.add(obj);
		}

		return objList;
	}

	/**
	 * From the parent-link list, links whose editor-display-parent indicator is 1 add their
	 * group's tab. From the child-link list, links whose editor-display-child indicator is 1 add
	 * the tab of their first child repository's group. The same tab can appear more than once.
	 */
	private ArrayList<BattrTab> getAttrTabForLinkedAttr(Long repositoryId, Bsession bs) throws Exception {
		ArrayList<BattrTab> attrTabList = new ArrayList<BattrTab>();
		//get relationship for child repository
		List<BlinkRelationship>  lrcList = rlf_.getParentLinkRelationshipList(repositoryId, true, bs);

		//get relationship for parent repository
		List<BlinkRelationship>  lrpList = rlf_.getChildLinkRelationshipList(repositoryId, bs);

		//get the attr tab for the child item
		if (lrcList != null && lrcList.size() > 0){
			for (BlinkRelationship lr : lrcList){
				if ((lr.getEditorDisplayParentInd() != null) && (lr.getEditorDisplayParentInd().equals(new Long("1"))) && (lr.getBattrGroup() != null) &&
						(lr.getBattrGroup().getBattrTab() != null) && (lr.getBattrGroup().getBattrTab().getAttrTabId() != null)){
					attrTabList.add(lr.getBattrGroup().getBattrTab());
				}
			}
		}

		if (lrpList != null && lrpList.size() > 0){
			BlinkChildRepository lcr = null;
			for (BlinkRelationship lr : lrpList){
				if (
						(lr.getEditorDisplayChildInd() != null) && 
						(lr.getEditorDisplayChildInd().equals(new Long("1"))) &&
						(lr.getBlinkChildRepositories().iterator().hasNext())
						){
					lcr = lr.getBlinkChildRepositories().iterator().next();
					if (
							(lcr.getBattrGroup() != null) &&
							(lcr.getBattrGroup().getBattrTab() != null) && 
							(lcr.getBattrGroup().getBattrTab().getAttrTabId() != null)
							){
						attrTabList.add(lcr.getBattrGroup().getBattrTab());
					}
				}
			}
		}

		return attrTabList;
	}

	@SuppressWarnings("unchecked")
	public TreeMap getSearchTypeList(Long repoId, Long linkId,  Bsession bs) throws Exception{
		// Search type choices keyed "0" attribute, "1" state, "2" owner and "3" link; the TreeMap
		// keeps them in key order.
		TreeMap serchTypeMap = new TreeMap();

		String label = "";
		label = envMgr.getMessageByLocale("textSearchConfigAttrSelect.search.type.attr", bs);
		serchTypeMap.put(String.valueOf(0), label);

		label = envMgr.getMessageByLocale("textSearchConfigAttrSelect.search.type.state", bs);
		serchTypeMap.put(String.valueOf(1), label);

		boolean addCatOwner = false;

		if (!addCatOwner){
			ArrayList<LabelValueBean> ownerFmtAttrList = new ArrayList<LabelValueBean>();

			BtextSearchConfigAttr tscAttrObj = new BtextSearchConfigAttr();
			//TODO how to get default language
			String defLangId="";
			// Owner search is offered only if this owner-only scan finds at least one attribute
			// with an owner-enabled code set.
			getAvailableFmtAttrList(repoId, linkId, "0:0", "", ownerFmtAttrList, true, tscAttrObj, defLangId, bs);

			if (ownerFmtAttrList != null && ownerFmtAttrList.size() != 0){
				addCatOwner = true;
			}
		}

		if (addCatOwner) {
			label = envMgr.getMessageByLocale("textSearchConfigAttrSelect.search.type.owner", bs);
			serchTypeMap.put(String.valueOf(2), label);
		}

		// Link search needs a non-zero linkId.
		if (linkId != null && linkId.intValue() != 0){
			label = envMgr.getMessageByLocale("textSearchConfigAttrSelect.search.type.link", bs);
			serchTypeMap.put(String.valueOf(3), label);

		}

		return serchTypeMap;
	}

  /**
   * Appends one LabelValueBean per selectable attribute, its value a colon chain of settings, and
   * returns "dynAssocId:codeSetId" of the first attribute with a dynamic association, or "0:0".
   * With a linkId, attributes come from the linked repository's relational columns; otherwise from
   * this repository, with "Any" first unless owner-only.
   */
  private String getAvailableFmtAttrList(Long repoId, Long linkId, String catlogDynIdCodeSetId, String fmtAttrFirstChoice, ArrayList<LabelValueBean> fmtAttrList, boolean isOwnerOnly, BtextSearchConfigAttr tscAttr, String defaultLangId, Bsession session)
    throws Exception
  {
    String fmtAttrCatlogDynIdCodeSetId = null;
    if (repoId == null)
      return null;
    MasterDetailObject mdo = this.rf_.getMasterDetail(repoId, session);
    if (mdo == null) {
      throw new ObjNotFoundException("Repository", repoId);
    }
    List<BrepositoryFmtAttrMapping> rfamList = null;
    if ((linkId != null) && (!linkId.equals("")))
    {
      BlinkRelationship link = this.rlf_.getLinkRelationship(linkId, session);
      if (link == null) {
        throw new ObjNotFoundException("Link", linkId);
      }
      MasterRepositoryObject linkedMro = this.rdf_.getLinkedRepositoryObj(link, mdo, session);
      if (linkedMro == null) {
        throw new ObjNotFoundException("Lined repository", "Link", linkId);
      }
      rfamList = this.rf_.getMasterRepoRelationalColumnList(linkedMro.getMasterRepository().getRepositoryId(), session);
    } else {
      rfamList = mdo.getRepositoryFmtAttrMappingList();
      if (!isOwnerOnly)
      {
        // "Any" carries the chain "-1:0:0:0:0:0:<langId>:0", e.g. "-1:0:0:0:0:0::0" for an empty
        // language id.
        String str = new StringBuilder().append("").append(String.valueOf(-1)).append(":0:0:0:0:0:").append(defaultLangId).append(":0").toString();
        fmtAttrList.add(0, new LabelValueBean(this.envMgr.getMessageByLocale("textSearchConfigAttrSelect.anyFormatAttr.name", session, "Any"), str));
      }
    }
    boolean _genericAttrInd = false;
    BformatAttr fmtAttr = null;
    if ((rfamList != null) && (rfamList.size() > 0))
    {
      Iterator<BrepositoryFmtAttrMapping> rfamIt = rfamList.iterator();
      HashMap<String, String> rfamMap = null;
      BrepositoryFmtAttrMapping rfam = null;

      while (rfamIt.hasNext()) {
        rfam = rfamIt.next();
        fmtAttr = rfam.getBformatAttr();

        // Stops at the first attribute with a dynamic association, in list order.
        if (fmtAttr.getBdynAssoc() != null) {
          fmtAttrCatlogDynIdCodeSetId = new StringBuilder().append("").append(fmtAttr.getBdynAssoc().getDynAssocId().toString()).append(":").append(fmtAttr.getBcodeSet().getCodeSetId().toString()).toString();

          break;
        }
      }

      if (fmtAttrCatlogDynIdCodeSetId == null) {
        fmtAttrCatlogDynIdCodeSetId = "0:0";
      }

      if (!fmtAttrCatlogDynIdCodeSetId.equals(catlogDynIdCodeSetId)) {
        fmtAttrFirstChoice = "";
      }

      rfamIt = rfamList.iterator();
      rfamMap = null;

      String fmtAttrDataLangType = "";
      // Value chain: attrId:codeSetId:hierarchy:repeatable:dataType:langId:multiLang:searchable
      String fmtAttrConfigChain = new StringBuilder().append("0:0:0:0:0:").append(defaultLangId).append(":0").toString();

      while (rfamIt.hasNext()) {
        rfam = rfamIt.next();
        fmtAttr = rfam.getBformatAttr();

        // The language slot uses the search configuration's language only for a multi-language
        // attribute that is the configuration's own attribute.
        fmtAttrDataLangType = defaultLangId;
        if ((fmtAttr.getMultiLangSupportInd() != null) && (fmtAttr.getMultiLangSupportInd().longValue() == 1L) && (tscAttr != null) && (tscAttr.getBformatAttr() != null) && (tscAttr.getBformatAttr().getFormatAttrId().longValue() == fmtAttr.getFormatAttrId().longValue()) && (tscAttr.getBlanguage() != null))
        {
          fmtAttrDataLangType = tscAttr.getBlanguage().getLanguageId().toString();
        }

        if (!_genericAttrInd)
        {
          // Only static attributes, or the attribute already chosen in the configuration, are
          // listed.
          if (((fmtAttr.getStaticInd() == null) || (fmtAttr.getStaticInd().longValue() != 1L)) && ((tscAttr == null) || (tscAttr.getBformatAttr() == null) || (tscAttr.getBformatAttr().getFormatAttrId().longValue() != fmtAttr.getFormatAttrId().longValue())))
          {
            continue;
          }

          fmtAttrConfigChain = fmtAttr.getFormatAttrId().toString();

          if (fmtAttr.getBcodeSet() != null)
          {
            // In owner-only mode attributes whose code set has no owner-use indicator are dropped,
            // as are attributes without a code set.
            if ((isOwnerOnly) && ((fmtAttr.getBcodeSet().getOwnerUseInd() == null) || (fmtAttr.getBcodeSet().getOwnerUseInd().intValue() == 0)))
            {
              continue;
            }

            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttr.getBcodeSet().getCodeSetId().toString()).toString();

            Long hierarchyInd = fmtAttr.getBcodeSet().getBcodeSetType().getHierarchyInd();
            if (hierarchyInd == null)
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
            else {
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(hierarchyInd.toString()).toString();
            }
          }
          else {
            if (isOwnerOnly) {
              continue;
            }

            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0:0").toString();
          }

          if ((fmtAttr.getRepeatableInd() != null) && (fmtAttr.getRepeatableInd().longValue() == 1L))
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
          else {
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
          }

          String dataType = fmtAttr.getDataType();
          // Data type codes: DECIMAL 6, DATETIME and TIMESTAMP 2, DATE 1, INTEGER 7, MEDIA 8,
          // BOOLEAN 4, BIGINT 3, CURRENCY 5, VARCHAR and anything else 0; a null type throws
          // NullPointerException in the switch.
          switch (dataType) {
          case "DECIMAL":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":6").toString();
            break;
          case "DATETIME":
          case "TIMESTAMP":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":2").toString();
            break;
          case "DATE":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
            break;
          case "INTEGER":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":7").toString();
            break;
          case "MEDIA":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":8").toString();
            break;
          case "BOOLEAN":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":4").toString();
            break;
          case "VARCHAR":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
            break;
          case "CURRENCY":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":5").toString();
            break;
          case "BIGINT":
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":3").toString();
            break;
          default:
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
          }

          if ((fmtAttr.getMultiLangSupportInd() != null) && (fmtAttr.getMultiLangSupportInd().longValue() == 1L))
          {
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttrDataLangType).append(":1").toString();
          } else {
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttrDataLangType).append(":0").toString();
          }

          if ((rfam.getSearchableInd() != null) && (rfam.getSearchableInd().longValue() == 1L))
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
          else {
            fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
          }

          // Attribute 42 with code set 7, no hierarchy indicator, not repeatable, DATE, not
          // multi-language, language "" and searchable gives "42:7:0:0:1::0:1".
          fmtAttrList.add(new LabelValueBean(fmtAttr.getName(session.getLanguage()), fmtAttrConfigChain));
        }
        else
        {
          if (((rfamMap != null) && (rfamMap.get(fmtAttr.getFormatAttrId().toString()) != null)) || ((tscAttr != null) && (tscAttr.getBformatAttr() != null) && (tscAttr.getBformatAttr().getFormatAttrId().longValue() == fmtAttr.getFormatAttrId().longValue())))
          {
            fmtAttrConfigChain = fmtAttr.getFormatAttrId().toString();

            if (fmtAttr.getBcodeSet() != null)
            {
              if ((isOwnerOnly) && ((fmtAttr.getBcodeSet().getOwnerUseInd() == null) || (fmtAttr.getBcodeSet().getOwnerUseInd().intValue() == 0)))
              {
                continue;
              }

              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttr.getBcodeSet().getCodeSetId().toString()).toString();

              Long hierarchyInd = fmtAttr.getBcodeSet().getBcodeSetType().getHierarchyInd();
              if (hierarchyInd == null)
                fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
              else {
                fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(hierarchyInd.toString()).toString();
              }
            }
            else {
              if (isOwnerOnly) {
                continue;
              }

              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0:0").toString();
            }

            if ((fmtAttr.getRepeatableInd() != null) && (fmtAttr.getRepeatableInd().longValue() == 1L))
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
            else {
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
            }

            String dataType = fmtAttr.getDataType();
            switch (dataType) {
            case "DECIMAL":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":6").toString();
              break;
            case "DATETIME":
            case "TIMESTAMP":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":2").toString();
              break;
            case "DATE":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
              break;
            case "INTEGER":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":7").toString();
              break;
            case "MEDIA":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":8").toString();
              break;
            case "BOOLEAN":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":4").toString();
              break;
            case "VARCHAR":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
              break;
            case "CURRENCY":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":5").toString();
              break;
            case "BIGINT":
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":3").toString();
              break;
            default:
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
            }

            if ((fmtAttr.getMultiLangSupportInd() != null) && (fmtAttr.getMultiLangSupportInd().longValue() == 1L))
            {
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttrDataLangType).append(":1").toString();
            } else {
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":").append(fmtAttrDataLangType).append(":0").toString();
            }

            if ((rfam.getSearchableInd() != null) && (rfam.getSearchableInd().longValue() == 1L))
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":1").toString();
            else {
              fmtAttrConfigChain = new StringBuilder().append(fmtAttrConfigChain).append(":0").toString();
            }

            fmtAttrList.add(new LabelValueBean(fmtAttr.getName(), fmtAttrConfigChain));
          }
        }
      }
    }
    return fmtAttrCatlogDynIdCodeSetId;
  }

  /**
   * Maps each SEARCH_CONFIG_OPERATOR_TYPE_* value to its operator list; type 10 omits "between"
   * and type 11 includes it. Lists are built anew on every call.
   */
  public HashMap getSearchOperatorList(Bsession bsParam)
  {
    HashMap allOpMap = new HashMap();
    allOpMap.put(Long.valueOf(1L), getItemNumberSearchOpList());
    allOpMap.put(Long.valueOf(2L), getItemBooleanSearchOpList());
    allOpMap.put(Long.valueOf(3L), getItemStringSearchOpList());

    allOpMap.put(Long.valueOf(4L), getItemTaxonomySearchOpList());

    allOpMap.put(Long.valueOf(5L), getIsEmptySearchOpList());
    allOpMap.put(Long.valueOf(6L), getItemCodeSetSearchOpList());
    allOpMap.put(Long.valueOf(10L), getItemSearchOpListForDateState(false, bsParam));
    allOpMap.put(Long.valueOf(11L), getItemSearchOpListForDateState(true, bsParam));
    return allOpMap;
  }

  /**
   * Comparison ids 10 to 15, then 22 for between and 20 for IN; only the between label is
   * localized.
   */
  private ArrayList<LabelValueDTO> getItemNumberSearchOpList()
  {
    ArrayList<LabelValueDTO> textSearchOpList = new ArrayList();
    LabelValueDTO searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(10L));
    searchOp.setLabel("=");

    textSearchOpList.add(searchOp);
    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(11L));
    searchOp.setLabel("<>");

    textSearchOpList.add(searchOp);
    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(12L));
    searchOp.setLabel(">");

    textSearchOpList.add(searchOp);
    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(13L));
    searchOp.setLabel(">=");

    textSearchOpList.add(searchOp);
    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(14L));
    searchOp.setLabel("<");

    textSearchOpList.add(searchOp);
    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(15L));
    searchOp.setLabel("<=");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(22L));
    searchOp.setLabel(this.envMgr.getMessageByLocale("textSearchConfig.searchType.option.between", null, "between"));

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(20L));
    searchOp.setLabel("IN");

    textSearchOpList.add(searchOp);

    return textSearchOpList;
  }

  /**
   * Ids 23 and 24, labels from the message bundle.
   */
  private ArrayList<LabelValueDTO> getItemBooleanSearchOpList()
  {
    ArrayList<LabelValueDTO> textSearchOpList = new ArrayList();
    LabelValueDTO searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(23L));
    searchOp.setLabel(this.envMgr.getMessageByLocale("boolean.text.is.true", null, "Is True"));
    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(24L));
    searchOp.setLabel(this.envMgr.getMessageByLocale("boolean.text.is.false", null, "Is False"));
    textSearchOpList.add(searchOp);

    return textSearchOpList;
  }

  /**
   * Ids 10, 11, 25, 26, 16 and 20, with fixed English labels.
   */
  private ArrayList<LabelValueDTO> getItemStringSearchOpList()
  {
    ArrayList<LabelValueDTO> textSearchOpList = new ArrayList();
    LabelValueDTO searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(10L));
    searchOp.setLabel("=");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(11L));
    searchOp.setLabel("<>");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(25L));
    searchOp.setLabel("Begin With");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(26L));
    searchOp.setLabel("End With");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(16L));
    searchOp.setLabel("Contains");

    textSearchOpList.add(searchOp);

    searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(20L));
    searchOp.setLabel("IN");

    textSearchOpList.add(searchOp);

    return textSearchOpList;
  }

  /**
   * A single invalid-code operator with id -810.
   */
  private ArrayList<LabelValueDTO> getItemTaxonomySearchOpList()
  {
    ArrayList<LabelValueDTO> textSearchOpList = new ArrayList();
    LabelValueDTO searchOp = new LabelValueDTO();
    searchOp.setId1(Long.valueOf(-810L));
    searchOp.setLabel(this.envMgr.getMessageByLocale("textSearchConfig.searchType.option.invalidCode", null, "Invalid Code"));

    textSearchOpList.add(searchOp);

    return textSearchOpList;
  }

    /**
     * Ids 18 and 19.
     */
    private ArrayList<LabelValueDTO> getIsEmptySearchOpList() {

        ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
        LabelValueDTO searchOp = null;

        searchOp = new LabelValueDTO();
        searchOp.setId1(18L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.isEmpty", null, "Is Empty"));
        textSearchOpList.add(searchOp);

        searchOp = new LabelValueDTO();
        searchOp.setId1(19L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.isNotEmpty", null,
                "Is Not Empty"));
        textSearchOpList.add(searchOp);

        return textSearchOpList;
    }

    /**
     * A single include-children operator with id 3.
     */
    private ArrayList<LabelValueDTO> getItemCodeSetSearchOpList() {

        ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
        LabelValueDTO searchOp = null;

        searchOp = new LabelValueDTO();
        searchOp.setId1(3L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.includeChildren", null,
                "Include Children"));
        textSearchOpList.add(searchOp);

        return textSearchOpList;
    }

    /**
     * Lists search targets: the root first, then child-link and parent-link repositories sorted by
     * label ignoring case. A trailing " ^" marks links whose general display mask lacks the search
     * bit or that have no mask. Child links of type "2" are left out, and a null or zero id gives
     * an empty list.
     */
    public ArrayList<LabelValueDTO> getSearchConfigRepositorList(Long repositoryId, Bsession bs) throws Exception {
        ArrayList<LabelValueDTO> retList = new ArrayList<LabelValueDTO>();

        if (repositoryId == null || repositoryId.intValue() == 0)
            return retList;

        BmasterRepository rootRepo = rf_.getMasterRepositoryLite(repositoryId, bs);
        // The root is labeled "<tab name> (Root)" and carries no link id.
        String repoLinkDisplayName = rootRepo.getTabName() + " (Root)";
        LabelValueDTO rootValue = new LabelValueDTO(repoLinkDisplayName, rootRepo.getRepositoryId(), null);

        List<BlinkRelationship> linkList = rlf_.getChildLinkRelationshipList(repositoryId, bs);
        for (BlinkRelationship link : linkList) {

            // Skip links of type code "2"
            if ("2".equals(link.getLinkTypeCode()))
                continue;
            BmasterRepository linkRepo = link.getBmasterRepository();
            // Label shape is "<tab name> (<link name>)", e.g. "Products (Item Links)" or "Products
            // (Item Links) ^".
            repoLinkDisplayName = linkRepo.getTabName() + " (" + link.getName() + ")";
            // A null or 0 indicator is treated the same as a mask without the search bit.
            if (link.getGeneralDisplayInd() != null && link.getGeneralDisplayInd() != 0L) {
                int gdiBitMask = link.getGeneralDisplayInd().intValue();
                if ((gdiBitMask & EPIMConstants.LINK_GENERAL_DISPLAY_FOR_SEARCH) == 0) {
                    repoLinkDisplayName = repoLinkDisplayName + " ^";
                }
            } else {
                repoLinkDisplayName = repoLinkDisplayName + " ^";
            }
            LabelValueDTO value = new LabelValueDTO(repoLinkDisplayName, linkRepo.getRepositoryId(),
                    link.getLinkRelationshipId());
            retList.add(value);

        }

        linkList = rlf_.getParentLinkRelationshipList(repositoryId, true, bs);
        for (BlinkRelationship link : linkList) {

            Set<BlinkChildRepository> lcSet = link.getBlinkChildRepositories();
            // Parent links add one entry per child repository.
            for (BlinkChildRepository lc : lcSet) {
                BmasterRepository linkRepo = lc.getBmasterRepository();
                repoLinkDisplayName = linkRepo.getTabName() + " (" + link.getName() + ")";
                if (link.getGeneralDisplayInd() != null && link.getGeneralDisplayInd() != 0L) {
                    int gdiBitMask = link.getGeneralDisplayInd().intValue();
                    if ((gdiBitMask & EPIMConstants.LINK_GENERAL_DISPLAY_FOR_SEARCH) == 0) {
                        repoLinkDisplayName = repoLinkDisplayName + " ^";
                    }
                } else {
                    repoLinkDisplayName = repoLinkDisplayName + " ^";
                }
                LabelValueDTO value = new LabelValueDTO(repoLinkDisplayName, linkRepo.getRepositoryId(),
                        link.getLinkRelationshipId());
                retList.add(value);

            }
        }

        Collections.sort(retList, new Comparator<LabelValueDTO>() {

            @Override
            public int compare(LabelValueDTO o1, LabelValueDTO o2) {
                // A null label on either side compares as equal.
                if (o1.getLabel() == null)
                    return 0;

                if (o2.getLabel() == null)
                    return 0;

                return o1.getLabel().toLowerCase().compareTo(o2.getLabel().toLowerCase());
            }
        });

        // The root is inserted after sorting so it stays first.
        retList.add(0, rootValue);

        return retList;
    }

    public ArrayList<VariantsChildAttrMappingDTO> getRepoVariantsChildAttrMappingList(Long repositoryId, Bsession bs)
            throws Exception {
        ArrayList<VariantsChildAttrMappingDTO> objList = new ArrayList<VariantsChildAttrMappingDTO>();

        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

        RepositoryMetaDataObj repositoryMetaDataObj = new RepositoryMetaDataObj(repoObj, false, bs);
        // The load call comes before the getter, which then returns the loaded mappings.
        repositoryMetaDataObj.loadVariantsChildAttrMappingList(bs);
        ArrayList<BvariantsChildAttrMapping> bObjList = repositoryMetaDataObj.getVariantsChildAttrMappingList();
        for (BvariantsChildAttrMapping bObj : bObjList) {
            VariantsChildAttrMappingDTO obj = ObjCopyUtil.copyObj(bObj);
            objList.add(obj);
        }

        return objList;
    }

    public ArrayList<LabelValueBean> getRepoVariantsTypeCodeList(Long repositoryId, Bsession bs) throws Exception {
        ArrayList<LabelValueBean> objList = new ArrayList<LabelValueBean>();

        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

        RepositoryMetaDataObj repositoryMetaDataObj = new RepositoryMetaDataObj(repoObj, false, bs);
        // The metadata object's list is returned as is.
        objList = repositoryMetaDataObj.getVariantsTypeCodeList(bs);

        return objList;
    }

    public ArrayList<LinkRelationshipDTO> getRepoVariantsRelationshipList(Long repositoryId, Bsession bs)
            throws Exception {
        ArrayList<LinkRelationshipDTO> objList = new ArrayList<LinkRelationshipDTO>();

        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

        RepositoryMetaDataObj repositoryMetaDataObj = new RepositoryMetaDataObj(repoObj, true, bs);
        ArrayList<BlinkRelationship> bObjList = repositoryMetaDataObj.getVariantsRelationshipList();
        if (bObjList == null || bObjList.size() == 0)
            return objList;

        for (BlinkRelationship bObj : bObjList) {
            // Variant links are copied without a linked repository.
            LinkRelationshipDTO obj = ObjCopyUtil.copyObj(bObj, null, true);
            objList.add(obj);
        }

        return objList;
    }

    public ArrayList<LabelValueBean> getVariantsChildAttrList(Long repositoryId, Bsession bs) throws Exception {
        ArrayList<LabelValueBean> objList = new ArrayList<LabelValueBean>();

        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

        RepositoryMetaDataObj repositoryMetaDataObj = new RepositoryMetaDataObj(repoObj, true, bs);
        ArrayList<BformatAttr> bObjList = repositoryMetaDataObj.getVariantsChildAttrList();
        if (bObjList == null || bObjList.size() == 0)
            return objList;

        for (BformatAttr bObj : bObjList) {
            // Label is the attribute name, value its id as a string.
            objList.add(new LabelValueBean(bObj.getName(), bObj.getFormatAttrId().toString()));
        }

        return objList;
    }

    public ArrayList<LabelValueBean> getVariantsParentAttrList(Long repositoryId, String typeCode,
            String codeSetDetail, Bsession bs) throws Exception {
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repositoryId);

        RepositoryMetaDataObj repositoryMetaDataObj = new RepositoryMetaDataObj(repoObj, true, bs);
        return repositoryMetaDataObj.getVariantsParentAttrList(typeCode, codeSetDetail, bs);
    }

    public void deleteUserPreferenceById(Long userPreferenceId, Bsession bs) throws Exception {
        // Looking up first turns a missing id into ObjNotFoundException before any delete is
        // attempted.
        BuserPreference bObj = upf_.getUserPreference(userPreferenceId, bs);
        if (bObj == null)
            throw new ObjNotFoundException("User preference", userPreferenceId);

        upf_.deleteUserPreference(bObj, bs);
    }

    public void deleteSavedSet(Long savedSetId, Bsession bs) throws Exception {
        BsavedSet bObj = saf_.getSavedSet(savedSetId, false, bs);
        if (bObj == null)
            throw new ObjNotFoundException("SavedSet", savedSetId);

        saf_.deleteSavedSet(bObj, bs);
    }

    public void deleteSearchConfig(Long searchConfigId, Bsession bs) throws Exception {
        BtextSearchConfig bObj = tsf_.getTextSearchConfigById(searchConfigId, false, bs);
        if (bObj == null)
            throw new ObjNotFoundException("Search Config", searchConfigId);

        // The facade deletes by id, after the lookup confirms the configuration exists.
        tsf_.deleteTextSearchConfig(searchConfigId, bs);
    }

    public ArrayList<LabelValueDTO> getSearchOpList(Long searchType, Long repoId, Long attrId, Long langId, Bsession bs)
            throws Exception {
        // Search type 3 is linked item, 2 owner, 1 item state (attrId is then the state column)
        // and 0 attribute; anything else throws InvalidParamException, and null throws
        // NullPointerException.
        if (searchType.intValue() == 3)
            return getItemSearchOpListForLinkedItem(bs);
        if (searchType.intValue() == 2)
            return getItemSearchOpListForOwner(bs);
        if (searchType.intValue() == 1)
            return getItemSearchOpListForItemState(attrId, bs);
        if (searchType.intValue() == 0)
            return getItemSearchOpListForAttribute(repoId, attrId, langId, bs);

        throw new InvalidParamException("Invalid search type " + searchType);
    }

    /**
     * The list starts with an "Any" placeholder whose id is -1, followed by static attributes in
     * mapping order, all copied to DTOs.
     */
    public List<AttributeDTO> getSearchAttrList(Long repoId, Bsession bs) throws Exception {
        List<BformatAttr> fmtAttrList = new ArrayList<BformatAttr>();
        boolean withOwnerOnly = false;
        String catlogDynIdCodeSetId = null;
        String curCatlogDynIdCodeSetId = null;
        String nodeVal = null;
        BtextSearchConfigAttr tscAttrObj = null;
        List<BrepositoryFmtAttrMapping> repoFmtMappingAttrList = null;

        MasterDetailObject repoObj = rf_.getMasterDetail(repoId, bs);
        if (repoObj == null)
            throw new ObjNotFoundException("Repository", repoId);
        repoFmtMappingAttrList = repoObj.getRepositoryFmtAttrMappingList();

        if (!withOwnerOnly) {
            BformatAttr formatAttr = new BformatAttr();
            formatAttr.setFormatAttrId(-1L);
            formatAttr.setName(envMgr.getMessageByLocale("textSearchConfigAttrSelect.anyFormatAttr.name", bs, "Any"));
            fmtAttrList.add(formatAttr);
        }

        boolean filterDynAttrFlag = false;
        BformatAttr ctrlCatlogAttr = null;
        if (repoFmtMappingAttrList != null && repoFmtMappingAttrList.size() > 0) {
            {

                BrepositoryFmtAttrMapping mapping = null;
                BformatAttr fmtAttr = null;
                for (Iterator<BrepositoryFmtAttrMapping> iterator = repoFmtMappingAttrList.iterator(); iterator
                        .hasNext();) {
                    mapping = iterator.next();
                    fmtAttr = mapping.getBformatAttr();
                    // The control attribute is the first with a dynamic association and special
                    // function 25.
                    if (fmtAttr.getBdynAssoc() != null
                            && fmtAttr.getSpecialFunctionInd() != null
                            && fmtAttr.getSpecialFunctionInd().longValue() == 25L) {
                        ctrlCatlogAttr = fmtAttr;
                        break;
                    }
                }

                if (catlogDynIdCodeSetId == null)
                    catlogDynIdCodeSetId = "0:0";

                if (!catlogDynIdCodeSetId.equals(curCatlogDynIdCodeSetId)) {
                    nodeVal = "";
                }

                HashMap<String, String> dynAssocAttrIdToNameMap = null;
                if (catlogDynIdCodeSetId != null && !catlogDynIdCodeSetId.equals("")
                        && !catlogDynIdCodeSetId.equals("0:0") && nodeVal != null && !nodeVal.equals("")) {
                    // The attributes tied to the control value are looked up, and only they, plus
                    // the configured attribute, pass the filter.
                    dynAssocAttrIdToNameMap = getDynAssocAttrIdToNameMap(ctrlCatlogAttr, nodeVal, bs);
                    filterDynAttrFlag = true;
                    if (dynAssocAttrIdToNameMap == null)
                        dynAssocAttrIdToNameMap = new HashMap<String, String>();
                }
                for (Iterator<BrepositoryFmtAttrMapping> iterator = repoFmtMappingAttrList.iterator(); iterator
                        .hasNext();) {
                    mapping = iterator.next();
                    fmtAttr = mapping.getBformatAttr();

                    if (filterDynAttrFlag) {
                        //If the filter is dynamic attrs, allow it if the mapping exists or if the FAID is the same as this mapping. 
                        if ((dynAssocAttrIdToNameMap != null && dynAssocAttrIdToNameMap.get(fmtAttr.getFormatAttrId()
                                .toString()) != null)
                                || (tscAttrObj != null && tscAttrObj.getBformatAttr() != null && tscAttrObj
                                        .getBformatAttr().getFormatAttrId().longValue() == fmtAttr.getFormatAttrId()
                                        .longValue())) {
                            {
                                if (fmtAttr.getBcodeSet() != null) {
                                    if (!withOwnerOnly
                                            || (fmtAttr.getBcodeSet().getOwnerUseInd() != null && fmtAttr.getBcodeSet()
                                                    .getOwnerUseInd().intValue() != 0))
                                        fmtAttrList.add(fmtAttr);
                                } else {
                                    if (!withOwnerOnly)
                                        fmtAttrList.add(fmtAttr);
                                }
                            }
                        }
                    } else {
                        if ((fmtAttr.getStaticInd() != null && fmtAttr.getStaticInd().longValue() == 1L)
                                || (tscAttrObj != null && tscAttrObj.getBformatAttr() != null && tscAttrObj
                                        .getBformatAttr().getFormatAttrId().longValue() == fmtAttr.getFormatAttrId()
                                        .longValue())) {
                            if (fmtAttr.getBcodeSet() != null) {
                                if (!withOwnerOnly
                                        || (fmtAttr.getBcodeSet().getOwnerUseInd() != null && fmtAttr.getBcodeSet()
                                                .getOwnerUseInd().intValue() != 0))
                                    fmtAttrList.add(fmtAttr);
                            } else {
                                if (!withOwnerOnly)
                                    fmtAttrList.add(fmtAttr);
                            }
                        }
                    }
                }
            }
        }

        List<AttributeDTO> objList = new ArrayList<AttributeDTO>();

        // Now convert to DTO
        for (BformatAttr bObj : fmtAttrList) {
            AttributeDTO obj = ObjCopyUtil.copyObj(bObj);
            objList.add(obj);
        }

        return objList;
    }

    private ArrayList<LabelValueDTO> getItemSearchOpListForLinkedItem(Bsession bs) {

        ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
        LabelValueDTO searchOp = null;

        searchOp = new LabelValueDTO();
        // Ids -700 linked and -701 not linked.
        searchOp.setId1(-700L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.linked", bs, "Linked"));
        textSearchOpList.add(searchOp);

        searchOp = new LabelValueDTO();
        searchOp.setId1(-701L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.not.linked", bs, "Not Linked"));
        textSearchOpList.add(searchOp);

        return textSearchOpList;
    }

    private ArrayList<LabelValueDTO> getItemSearchOpListForOwner(Bsession bs) {

        ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
        LabelValueDTO searchOp = null;

        searchOp = new LabelValueDTO();
        // Ids -800, -801 and -802.
        searchOp.setId1(-800L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.ownerLogin", bs, "Owner Login"));
        textSearchOpList.add(searchOp);

        searchOp = new LabelValueDTO();
        searchOp.setId1(-801L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.ownerGroup", bs, "Owner Group"));
        textSearchOpList.add(searchOp);

        searchOp = new LabelValueDTO();
        searchOp.setId1(-802L);
        searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.owner", bs, "Owner"));
        textSearchOpList.add(searchOp);

        return textSearchOpList;
    }

   /**
    * Picks operators by state column: -1 keyword; -107, -116, -108 equals only; severity columns
    * list severities; -111 production states; -101, -119 true or false; -104, -105, -115
    * comparisons with between; others comparisons without it. A null id throws
    * InvalidParamException.
    */
   private ArrayList<LabelValueDTO> getItemSearchOpListForItemState(Long itemStateColumn, Bsession bs) throws Exception
   {
      ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
      if (itemStateColumn == null)
      {
         throw new InvalidParamException("Attribute id is null.");
      }

      if (itemStateColumn != null && itemStateColumn == -1)
      {

         LabelValueDTO searchOp = new LabelValueDTO();
         searchOp.setId1(0l);
         searchOp.setLabel(envMgr.getMessageByLocale("textSearchConfig.searchType.option.keyword", bs,
               "Keyword"));
         textSearchOpList.add(searchOp);

         return textSearchOpList;
      }

      if (itemStateColumn == -107 || itemStateColumn == -116 || itemStateColumn == -108)
      {
         LabelValueDTO searchOp = new LabelValueDTO();
         searchOp.setId1(10l);
         searchOp.setLabel("=");
         textSearchOpList.add(searchOp);

         return textSearchOpList;
      }

      // Rule severity options
      if (itemStateColumn == -100 || itemStateColumn == -141 || itemStateColumn == -142
            || itemStateColumn == -143 || itemStateColumn == -144 || itemStateColumn == -145
            || itemStateColumn == -117)
      {
         // Severity ids in order: 0, 2, 1, 3, 101, 102.
         LabelValueDTO searchOp = new LabelValueDTO();
         searchOp.setId1(0l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("rule.severity.no.error", bs,
               "No Error"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(2l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("rule.severity.unknown", bs,
               "Not validated"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(1l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("rule.severity.warning", bs,
               "Warning"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(3l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("rule.severity.severe", bs,
               "Severe"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(101l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "rule.severity.anyErrors", bs, "Any Errors (Including Unknown)"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(102l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "rule.severity.anyErrorsWarningSevere", bs, "Warning or Severe Errors"));
         textSearchOpList.add(searchOp);
      }
      else if (itemStateColumn == -111)
      {
         // Production state ids in order: 50, 53, 51, 52.
         LabelValueDTO searchOp = new LabelValueDTO();
         searchOp.setId1(50l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "textSearchConfig.recordStateType.option.notInProduction", null, "Not In Production"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(53l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "textSearchConfig.recordStateType.option.new", null, "New and Not In Production"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(51l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "textSearchConfig.recordStateType.option.inSync", null, "In Sync with Production"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(52l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "textSearchConfig.recordStateType.option.changed", null, "Changed From Production"));
         textSearchOpList.add(searchOp);
      }
      else if (itemStateColumn == -101 || itemStateColumn == -119)
      {
         LabelValueDTO searchOp = new LabelValueDTO();
         searchOp.setId1(23l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("boolean.text.is.true", null,
               "Is True"));
         textSearchOpList.add(searchOp);

         searchOp = new LabelValueDTO();
         searchOp.setId1(24l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale("boolean.text.is.false", null,
               "Is False"));
         textSearchOpList.add(searchOp);
      }
      else if (itemStateColumn == -104 || itemStateColumn == -105 || itemStateColumn == -115)
      {
         // These columns also offer "Between"
         textSearchOpList = getItemSearchOpListForDateState(true, bs);
      }
      else
      {
         textSearchOpList = getItemSearchOpListForDateState(false, bs);
      }

      return textSearchOpList;
   }

   public ArrayList<LabelValueDTO> getItemSearchOpListForTextSearch(Bsession bs)
   {
      ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();

      //Keyword
      LabelValueDTO searchOp = new LabelValueDTO();
      // Ids 0 keyword and 1 exact match.
      searchOp.setId1(0l);
      searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
            "textSearchConfig.searchType.option.keyword", bs, "Keyword"));
      textSearchOpList.add(searchOp);

      //Exact Match
      searchOp = new LabelValueDTO();
      searchOp.setId1(1l);
      searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
            "textSearchConfig.searchType.option.exactMatch", bs, "Exact Match"));
      textSearchOpList.add(searchOp);

      return textSearchOpList;
   }

   private ArrayList<LabelValueDTO> getItemSearchOpListForDateState(boolean isDate, Bsession bs)
   {
      ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();

      // Comparisons 10 to 15, then between (22) only when isDate, then is empty (18) and is not
      // empty (19).
      LabelValueDTO searchOp = new LabelValueDTO();
      searchOp.setId1(10l);
      searchOp.setLabel("=");
      textSearchOpList.add(searchOp);

      searchOp = new LabelValueDTO();
      searchOp.setId1(11l);
      searchOp.setLabel("<>");
      textSearchOpList.add(searchOp);

      searchOp = new LabelValueDTO();
      searchOp.setId1(12l);
      searchOp.setLabel(">");
      textSearchOpList.add(searchOp);

      searchOp = new LabelValueDTO();
      searchOp.setId1(13l);
      searchOp.setLabel(">=");
      textSearchOpList.add(searchOp);

      searchOp = new LabelValueDTO();
      searchOp.setId1(14l);
      searchOp.setLabel("<");
      textSearchOpList.add(searchOp);

      searchOp = new LabelValueDTO();
      searchOp.setId1(15l);
      searchOp.setLabel("<=");
      textSearchOpList.add(searchOp);

      if (isDate)
      {
         searchOp = new LabelValueDTO();
         searchOp.setId1(22l);
         searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
               "textSearchConfig.searchType.option.between", null, "Between"));
         textSearchOpList.add(searchOp);
      }

      searchOp = new LabelValueDTO();
      searchOp.setId1(18l);
      searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
            "textSearchConfig.searchType.option.isEmpty", null, "Is Empty"));
      textSearchOpList.add(searchOp);

      //Is Not Empty
      searchOp = new LabelValueDTO();
      searchOp.setId1(19l);
      searchOp.setLabel(EnvironmentManager.getInstance().getMessageByLocale(
            "textSearchConfig.searchType.option.isNotEmpty", null, "Is Not Empty"));
      textSearchOpList.add(searchOp);

      return textSearchOpList;
   }

   /**
    * An attribute is relational when its mapping is searchable, but a non-default language turns
    * that off unless the repository snapshots languages. Code set attributes get string plus
    * invalid-code operators when relational, else include-children for hierarchies plus keyword
    * and exact match. Plain attributes get operators by data type when relational, else keyword
    * and exact match. Every list ends with is empty and is not empty.
    */
   private ArrayList<LabelValueDTO> getItemSearchOpListForAttribute(Long repoId, Long attrId, Long langId,
      Bsession bs) throws Exception
   {
      ArrayList<LabelValueDTO> textSearchOpList = new ArrayList<LabelValueDTO>();
      boolean isRelational = false;
      if (repoId == null)
      {
         throw new InvalidParamException("Repository id is null.");
      }

      if (attrId == null)
      {
         throw new InvalidParamException("Attribute id is null.");
      }

      BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);

      MasterRepositoryObject masterRepoObj = rf_.getMasterRepository(repoId, bs);
      BrepositoryFmtAttrMapping mapping = masterRepoObj
            .getBrepositoryFmtAttrMappingHash().get(attrId);

      if (mapping == null)
      {
         // Attributes not mapped in this repository are rejected.
         throw new ObjNotFoundException("Repository mapping", "attribute", attrId);
      }

      if (mapping.getSearchableInd() != null && mapping.getSearchableInd() == 1l)
      {
         isRelational = true;
      }

      if (isRelational)
      {
         // Without a langId the relational choice stands.
         if (langId != null)
         {
            Blanguage bObj = af_.getLanguage(langId, bs);
            if (bObj == null)
            {
               throw new ObjNotFoundException("Language", langId);
            }
            if (bObj.getDefaultInd() == null || bObj.getDefaultInd() == 0l)
            {
               Long snapShotLangInd = masterRepoObj.getMasterRepository().getSnapshotLangInd();
               if (snapShotLangInd == null || snapShotLangInd == 0l)
               {
                  isRelational = false;
               }
            }
         }
      }

      if (formatAttr.getBcodeSet() != null)
      {
         if (isRelational)
         {
            textSearchOpList.addAll(getItemStringSearchOpList());

            //Taxonomy code set
            textSearchOpList.addAll(getItemTaxonomySearchOpList());
         }
         else
         {
            BcodeSet cs = formatAttr.getBcodeSet();
            if (cs.getBcodeSetType() != null
                  && cs.getBcodeSetType().getHierarchyInd() != null
                  && (cs.getBcodeSetType().getHierarchyInd() == 1l || cs.getBcodeSetType()
                        .getHierarchyInd() == 3l))
            {
               // Hierarchy indicator 1 or 3 adds the include-children operator.
               textSearchOpList.addAll(getItemCodeSetSearchOpList());
            }

            textSearchOpList.addAll(getItemSearchOpListForTextSearch(bs));
         }

         textSearchOpList.addAll(getIsEmptySearchOpList());
      }
      else
      {
         if (isRelational)
         {
            // Relational VARCHAR gets string operators, BOOLEAN boolean ones, number and date
            // types the number list; any other type only the empty checks.
            if (formatAttr.getDataType().equalsIgnoreCase("VARCHAR"))
            {
               //String
               textSearchOpList.addAll(getItemStringSearchOpList());
            }
            else if (formatAttr.getDataType().equalsIgnoreCase("BOOLEAN"))
            {
               //Boolean
               textSearchOpList.addAll(getItemBooleanSearchOpList());
            }
            else if (isNumberType(formatAttr.getDataType()))
            {
               //Number
               textSearchOpList.addAll(getItemNumberSearchOpList());
            }
         }
         else
         {
            textSearchOpList = getItemSearchOpListForTextSearch(bs);
         }

         textSearchOpList.addAll(getIsEmptySearchOpList());
      }
      return textSearchOpList;
   }

   private static boolean isNumberType(String attrDataType)
   {
      if (attrDataType != null && !attrDataType.equals(""))
      {
         if (attrDataType.equalsIgnoreCase("INTEGER") || attrDataType.equalsIgnoreCase("DECIMAL")
               || attrDataType.equalsIgnoreCase("DATE") || attrDataType.equalsIgnoreCase("DATETIME")
               || attrDataType.equalsIgnoreCase("TIMESTAMP") || attrDataType.equalsIgnoreCase("BIGINT")
               || attrDataType.equalsIgnoreCase("CURRENCY"))
         {
            // Dates count as numbers, so they get comparison and between operators.
            return true;
         }
      }
      return false;
   }

   public LinkRelationshipDTO getLinkRelationshipById(Long linkId, boolean detail, Bsession bs)
      throws Exception
   {
      // Loads the link, attaches its properties, copies it, and adds its property rules as
      // RuleDTOs.
      BlinkRelationship bObj = rlf_.getLinkRelationship(linkId, detail, bs);
      if (bObj == null)
      {
         throw new ObjNotFoundException("Link", linkId);
      }

      List<Bproperty> propList = propf_.getPropertyList("BlinkRelationship", linkId, bs);
      List<CustomPropertyRuleObject> ruleList = propf_.getCustomPropertyRuleObjectList("BlinkRelationship", linkId,
            true, true, bs);
      // Properties are attached before copying so the DTO includes them.
      bObj.setBproperties(new HashSet<Bproperty>(propList));

      LinkRelationshipDTO obj = ObjCopyUtil.copyObj(bObj, null, detail);

      ArrayList<RuleDTO> ruleDtoList = new ArrayList<RuleDTO>();
      if (ruleList != null)
      {
         for (CustomPropertyRuleObject customeRule : ruleList)
         {
            Brule rule = customeRule.getRule();
            // Each rule is given the mappings held in its custom rule object before being copied.
            rule.setBruleMappings(new HashSet<BruleMapping>(customeRule.getPropertyRuleMappingMap().values()));
            RuleDTO ruleDto = ObjCopyUtil.copyObj(rule, true);
            ruleDtoList.add(ruleDto);
         }

         obj.setPropertyRuleList(ruleDtoList);

         return obj;
      }
      return obj;
   }

   /**
    * Validates the DTO, copies it into a new BlinkRelationship, splits its collections into the
    * lists storeLinkRelationship takes, converts property rules, stores, and writes the new id
    * back into the DTO.
    */
   public void createLinkRelationship(LinkRelationshipDTO newObj, Bsession bs)
      throws Exception
   {
      if (newObj == null || newObj.getName() == null || newObj.getName().length() == 0)
      {
         throw new InvalidParamException("Attribute group name is null");
      }

      Long repoId = newObj.getRepositoryId();

      MasterRepositoryObject mro = rf_.getMasterDetail(repoId, bs);

      if (mro == null)
      {
         throw new ObjNotFoundException("Repository", repoId);
      }

      if (newObj.getLinkJoinConditionList() == null || newObj.getLinkJoinConditionList().size() == 0)
      {
         throw new InvalidParamException("Link join condition required");
      }

      if (newObj.getLinkChildRepo() == null)
      {
         throw new InvalidParamException("LinkChildRepo required");
      }

      BlinkRelationship bObj = new BlinkRelationship();
      DtoCopyUtil.copyObj(newObj, bObj, true, bs);
      // Cleared so the store creates a new link even when the DTO carried an id.
      bObj.setLinkRelationshipId(null);
      if (bObj.getLinkTypeCode() == null)
      {
         // Link type defaults to "0".
         bObj.setLinkTypeCode("0");
      }

      if (bObj.getBlinkChildRepositories() == null || bObj.getBlinkChildRepositories().size() == 0)
      {
         throw new InvalidParamException("LinkChildRepo is null.");
      }

      List<BlinkChildRepository> blinkChildRepositoryList = null;
      blinkChildRepositoryList = new ArrayList<BlinkChildRepository>(bObj.getBlinkChildRepositories());
      List<BlinkJoinCondition> blinkJoinConditionList = null;

      if (bObj.getBlinkJoinConditions() != null)
      {
         blinkJoinConditionList = new ArrayList<BlinkJoinCondition>(bObj.getBlinkJoinConditions());
      }

      List<BlinkDisplayAttr> blinkDisplayAttrList = new ArrayList<BlinkDisplayAttr>();
      if (bObj.getBlinkDisplayAttrsForLinkRelationshipId() != null)
      {
         blinkDisplayAttrList.addAll(bObj.getBlinkDisplayAttrsForLinkRelationshipId());
      }

      // Only the first child repository, in the set's iteration order, contributes its display
      // attributes and operations.
      BlinkChildRepository linkChild = blinkChildRepositoryList.get(0);

      if (linkChild.getBlinkDisplayAttrs() != null)
      {
         blinkDisplayAttrList.addAll(linkChild.getBlinkDisplayAttrs());
      }

      List<BlinkOperation> blinkOperationList = new ArrayList<BlinkOperation>();
      if (bObj.getBlinkOperations() != null)
      {
         blinkOperationList.addAll(bObj.getBlinkOperations());
      }
      if (linkChild.getBlinkOperations() != null)
      {
         blinkOperationList.addAll(linkChild.getBlinkOperations());
      }

      List<Bproperty> propertyList = null;
      if (bObj.getBproperties() != null)
      {
         propertyList = new ArrayList<Bproperty>(bObj.getBproperties());
      }

      List<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();
      if (newObj.getPropertyRuleList() != null)
      {
         for (RuleDTO rule : newObj.getPropertyRuleList())
         {
            CustomPropertyRuleObject customRuleObj = new CustomPropertyRuleObject();
            Brule bRuleObj = new Brule();
            DtoCopyUtil.copyObj(rule, bRuleObj, "BlinkRelationship");
            bRuleObj.setMappingType("Bproperty");
            customRuleObj.setRule(bRuleObj);
            if (bRuleObj.getBconditions() != null)
            {
               customRuleObj.setRuleConditionList(new ArrayList<Bcondition>(bRuleObj.getBconditions()));

               for (Bcondition condition : customRuleObj.getRuleConditionList())
               {
                  // Every condition and mapping of a rule copied here gets id -1 before storing.
                  condition.setConditionId(-1l);
               }
            }
            if (bRuleObj.getBruleMappings() != null)
            {
               customRuleObj
                     .setPropertyRuleMappingList(new ArrayList<BruleMapping>(bRuleObj.getBruleMappings()));
               for (BruleMapping mapping : customRuleObj.getPropertyRuleMappingList())
               {
                  mapping.setRuleMappingId(-1l);
               }
            }

            customPropertyRuleObjectList.add(customRuleObj);
         }
      }

      // Null is passed as the deleted-property list, since a new link has none.
      bObj = rf_.storeLinkRelationship(bObj, blinkChildRepositoryList, blinkJoinConditionList,
            blinkDisplayAttrList, blinkOperationList, propertyList, null, customPropertyRuleObjectList, bs);

      newObj.setLinkRelationshipId(bObj.getLinkRelationshipId());
   }

    /**
     * Validates, rejects any change of repository, copies the DTO onto a fresh BlinkRelationship,
     * works out which old properties are gone by name, and stores. Returns newObj with its id
     * refreshed; a null newObj returns null.
     */
    public LinkRelationshipDTO updateLinkRelationship(BlinkRelationship oldObj, LinkRelationshipDTO newObj, Bsession bs) throws Exception {
        if (newObj == null) {
            return null;
        }
        if (newObj.getName() == null || newObj.getName().equals("")) {
            throw new InvalidParamException("Link relationship name required");
        }
        Long repoId = newObj.getRepositoryId();
        MasterRepositoryObject mro = rf_.getMasterDetail(repoId, bs);
        if (mro == null) {
            throw new ObjNotFoundException("Repository", repoId);
        }

        // Repository ids are compared as int values.
        if (repoId.intValue() != oldObj.getBmasterRepository().getRepositoryId().intValue()) {
            throw new InvalidParamException("Repository in the link cannot be changed");
        }

        if (newObj.getLinkJoinConditionList() == null || newObj.getLinkJoinConditionList().size() == 0) {
            throw new InvalidParamException("Link join condition required");
        }

        if (newObj.getLinkChildRepo() == null) {
            throw new InvalidParamException("LinkChildRepo required");
        }

        // copy
        BlinkRelationship bObj = new BlinkRelationship();
        DtoCopyUtil.copyObj(newObj, bObj, false, bs);

        if (bObj.getLinkTypeCode() == null) {
            bObj.setLinkTypeCode("0");
        }
        List<BlinkChildRepository> blinkChildRepositoryList = null;
        blinkChildRepositoryList = new ArrayList<BlinkChildRepository>(bObj.getBlinkChildRepositories());
        List<BlinkJoinCondition> blinkJoinConditionList = null;
        if (bObj.getBlinkJoinConditions() != null) {
            blinkJoinConditionList = new ArrayList<BlinkJoinCondition>(bObj.getBlinkJoinConditions());
        }
        List<BlinkDisplayAttr> blinkDisplayAttrList = new ArrayList<BlinkDisplayAttr>();
        if (bObj.getBlinkDisplayAttrsForLinkRelationshipId() != null) {
            blinkDisplayAttrList.addAll(bObj.getBlinkDisplayAttrsForLinkRelationshipId());
        }
        BlinkChildRepository linkChild = blinkChildRepositoryList.get(0);
        if (linkChild.getBlinkDisplayAttrs() != null) {
            blinkDisplayAttrList.addAll(linkChild.getBlinkDisplayAttrs());
        }
        List<BlinkOperation> blinkOperationList = new ArrayList<BlinkOperation>();
        if (bObj.getBlinkOperations() != null) {
            blinkOperationList.addAll(bObj.getBlinkOperations());

        }
        blinkOperationList.addAll(linkChild.getBlinkOperations());
        List<Bproperty> propertyList = null;
        HashSet<String> newPropNameSet = new HashSet<String>();

        if (bObj.getBproperties() != null) {
            propertyList = new ArrayList<Bproperty>(bObj.getBproperties());
            for (Bproperty prop : bObj.getBproperties()) {
                newPropNameSet.add(prop.getName());
            }
        }
        List<Bproperty> deletedPropertyList = null;
        // Old properties whose names are absent from the new ones are deleted; with no new
        // properties, every old one is deleted. Old {A,B} and new {B,C} delete A.
        List<Bproperty> oldPropertyList = propf_.getPropertyList("BlinkRelationship", oldObj.getLinkRelationshipId(), bs);
        if (oldPropertyList != null) {
            if (propertyList != null) {
                for (Bproperty oldProp : oldPropertyList) {
                    if (!newPropNameSet.contains(oldProp.getName())) {
                        if (deletedPropertyList == null) {
                            deletedPropertyList = new ArrayList<Bproperty>();
                        }
                        deletedPropertyList.add(oldProp);
                    }
                }
            } else {
                deletedPropertyList = oldPropertyList;
            }
        }
        List<CustomPropertyRuleObject> customPropertyRuleObjectList = new ArrayList<CustomPropertyRuleObject>();
        if (newObj.getPropertyRuleList() != null) {
            for (RuleDTO rule : newObj.getPropertyRuleList()) {
                CustomPropertyRuleObject customRuleObj = new CustomPropertyRuleObject();

                Brule bRuleObj = new Brule();
                DtoCopyUtil.copyObj(rule, bRuleObj, "BlinkRelationship");
                bRuleObj.setMappingType("Bproperty");
                customRuleObj.setRule(bRuleObj);

                if (bRuleObj.getBconditions() != null) {
                    // Condition and mapping ids are kept as copied from the DTO, unlike in
                    // createLinkRelationship.
                    customRuleObj.setRuleConditionList(new ArrayList<>(bRuleObj.getBconditions()));
                }
                if (bRuleObj.getBruleMappings() != null) {
                    customRuleObj.setPropertyRuleMappingList(new ArrayList<>(bRuleObj.getBruleMappings()));
                }
                customPropertyRuleObjectList.add(customRuleObj);
            }
        }
        // store
        bObj = rf_.storeLinkRelationship(bObj, blinkChildRepositoryList, blinkJoinConditionList, blinkDisplayAttrList, blinkOperationList, propertyList,
                deletedPropertyList, customPropertyRuleObjectList, bs);
        newObj.setLinkRelationshipId(bObj.getLinkRelationshipId());
        // the relationship dto is the same as newObj
        return newObj;
    }

    public Long createSnapShotJob(Long repositoryId, Long snapshotJobType, boolean dropSnapshotTableInd, Bsession bs) throws Exception {
        Long jobId;
        BmasterRepository repo = rf_.getMasterRepositoryLite(repositoryId, bs);
        if (repo == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        // The type goes to the facade as a string and the drop flag as 1 or 0.
        jobId = rf_.makeSnapshotJob(repositoryId, snapshotJobType.toString(), dropSnapshotTableInd ? 1 : 0, bs);
        return jobId;
    }

    public void createUserPreference(Long repositoryId, UserPreferenceDTO newObj, Bsession bs) throws Exception {
        if (newObj == null || newObj.getName() == null || newObj.getName().length() == 0) {
            throw new InvalidParamException("User preference name is null");
        }
        // check repository exists
        BmasterRepository repo = rf_.getMasterRepositoryLite(repositoryId, bs);
        if (repo == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        BuserPreference bObj = new BuserPreference();
        // A temporary negative id based on the current time is set before copying; the stored id
        // replaces it afterwards.
        newObj.setUserPreferenceId(-System.currentTimeMillis());
        DtoCopyUtil.copyObj(newObj, bObj, repositoryId, bs);
        // Each new preference gets a fresh UUID.
        bObj.setUuid(DataAccessHelper.generateUUID());
        // attention: we don't have filters and linked groups for now
        ArrayList<BrepositoryFilter> repositoryFilterList = new ArrayList<BrepositoryFilter>();
        ArrayList<BattrGroup> linkedGroupList = new ArrayList<BattrGroup>();

        bObj = upf_.storeUserPreference(bObj, bObj.getBuserPrefDisplayAttrs(), bObj.getBuserPrefSortAttrs(), repositoryFilterList, linkedGroupList, bs);
        newObj.setUserPreferenceId(bObj.getUserPreferenceId());
    }

    public void deleteLInkRelationship(Long linkId, Bsession bs) throws Exception {
        BlinkRelationship bObj = rlf_.getLinkRelationship(linkId, false, bs);
        if (bObj == null) {
            throw new ObjNotFoundException("Link", linkId);
        }
        rlf_.deleteLinkRelationship(linkId, bs);
    }

    public void deleteRepository(Long repositoryId, Bsession bs) throws Exception {
        BmasterRepository bObj = rf_.getMasterRepositoryLite(repositoryId, bs);
        if (bObj == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        rf_.deleteMasterRepository(repositoryId, bs);
    }

    public void createSavedSet(SavedSetDTO newObj, Bsession bs) throws Exception {
        if (newObj == null || newObj.getName() == null || newObj.getName().length() == 0) {
            throw new InvalidParamException("SaveSet name is null");
        }
        // copy
        BsavedSet bObj = new BsavedSet();
        DtoCopyUtil.copyObj(newObj, bObj, bs);
        // The id is cleared so a new saved set is stored, and the session user becomes its owner.
        bObj.setSavedSetId(null);
        bObj.setBuser(bs.getBuser());
        if (newObj.getRepoIdList() != null) {
            // validate
            for (Long repoId : newObj.getRepoIdList()) {
                MasterRepositoryObject mro = rf_.getMasterDetail(repoId, bs);
                if (mro == null) {
                    throw new ObjNotFoundException("Repository", repoId);
                }
            }
        }
        // save
        bObj = saf_.storeSavedSet(bObj, newObj.getRepoIdList(), true, false, bs);
        // Id and name are copied back from the stored object.
        newObj.setSavedSetId(bObj.getSavedSetId());
        newObj.setName(bObj.getName());
    }

    public void createSearchConfig(Long repositoryId, SearchConfigDTO newObj, Bsession bs) throws Exception {
        if (newObj == null || newObj.getName() == null || newObj.getName().length() == 0) {
            throw new InvalidParamException("SaveSet name is null");
        }
        // Get master detail
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        // Temporary negative id from the current time, replaced by the stored id afterwards.
        newObj.setTextSearchConfigId(-System.currentTimeMillis());
        BtextSearchConfig bObj = new BtextSearchConfig();
        DtoCopyUtil.copyObj(newObj, bObj, repoObj, true, bs);
        bObj.setBmasterRepository(repoObj.getMasterRepository());
        bObj.setUuid(DataAccessHelper.generateUUID());
        bObj = rf_.storeTextSearchConfig(bObj, bs);
        newObj.setTextSearchConfigId(bObj.getTextSearchConfigId());
    }

    /**
     * Copies the repository with permissions and adds owner-edit and workflow flags. Users without
     * all permissions who lack access to any code set of the profile get canAddItem and canEdit
     * cleared, and a localized message plus details appended to errorStr.
     */
    public RepositoryDTO getRepositoryById(Long repositoryId, boolean detail, StringBuffer errorStr, Bsession bs) throws Exception {
        if (repositoryId == null) {
            throw new InvalidParamException("Repository id is null.");
        }
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        boolean hasAllPermission = false;
        if (bs.getBuser().getUserId() == 1) {
            //super administrator
            hasAllPermission = true;
        } else {
            //check all permission
            List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);
            if (groups != null && groups.size() > 0) {
                Iterator<Bgroup> iter = groups.iterator();
                while (iter.hasNext() && !hasAllPermission) {
                    Bgroup group = iter.next();
                    if (group.getGroupId() == 1) {
                        //administrator
                        hasAllPermission = true;
                    }
                }
            }
        }

        String permissions = null;
        if (hasAllPermission) {
            permissions = convertPermission(31743);
        } else {
            permissions = convertPermission(repoObj.getMasterRepository().getPermittedOperation());
        }

        RepositoryDTO obj = ObjCopyUtil.copyObj(repoObj.getMasterRepository(), hasAllPermission,
                permissions, useNativeType);
        if (repoObj.getNeedToCheckOwnerEdit()) {
            // Owner edit indicator is 1 or 0.
            obj.setOwnerEditInd((long) 1);
        } else {
            obj.setOwnerEditInd((long) 0);
        }
        if (repoObj.getRepoWorkFlowSettingsConfigObj() != null && repoObj.getRepoWorkFlowSettingsConfigObj().isWorkflowEnabled()) {
            obj.setWorkflowEnabled(true);
        } else {
            obj.setWorkflowEnabled(false);
        }

        // code set access is only checked for users without all permissions
        if (!hasAllPermission) {
            // without access to all code sets of the profile the user can't add or edit items
            Long profileId = repoObj.getMasterRepository().getBprofile().getProfileId();
            StringBuffer tempErrorStr = new StringBuffer();
            boolean hasAccessToAllCodeS = sf_.hasAccessToAllCodeSetsInProfile(profileId, tempErrorStr, bs);
            if (!hasAccessToAllCodeS) {
                errorStr.append(EnvironmentManager.getInstance().getMessageByLocale("repository.facade.error.codeSets.access.noPermission", bs)).append(tempErrorStr);
                obj.setCanAddItem(false);
                obj.setCanEdit(false);
            }
        }
        return obj;
    }

    /**
     * Requires name, profile, tab name, sequence and group; sets valid to 1 and every null
     * indicator to 0; maps each attribute of the profile into the repository as searchable.
     */
    public RepositoryDTO createRepository(RepositoryDTO newObj, Bsession bs) throws Exception {
        if (newObj == null) {
            throw new InvalidParamException("RepositoryDTO required");
        }
        if (newObj.getName() == null || newObj.getName().equals("")) {
            throw new InvalidParamException("Repository name required");
        }
        if (newObj.getProfileId() == null) {
            throw new InvalidParamException("Profile ID required");
        }
        if (newObj.getTabName() == null || newObj.getTabName().equals("")) {
            throw new InvalidParamException("Tab name required");
        }
        if (newObj.getSequenceId() == null) {
            throw new InvalidParamException("Sequence ID required");
        }
        if (newObj.getRepositoryGroupId() == null) {
            throw new InvalidParamException("RepositoryGroupId ID required");
        }
        newObj.setValidInd(1L);
        if (newObj.getTrackItemHistoryInd() == null) {
            newObj.setTrackItemHistoryInd(0L);
        }
        if (newObj.getAutoPublishInd() == null) {
            newObj.setAutoPublishInd(0L);
        }
        if (newObj.getAutoSyncInd() == null) {
            newObj.setAutoSyncInd(0L);
        }
        if (newObj.getDamUseInd() == null) {
            newObj.setDamUseInd(0L);
        }
        if (newObj.getStagingProductionInd() == null) {
            newObj.setStagingProductionInd(0L);
        }
        if (newObj.getAutoGtinInd() == null) {
            newObj.setAutoGtinInd(0L);
        }
        BmasterRepository bObj = new BmasterRepository();
        // copy data to B obj
        DtoCopyUtil.copyObj(newObj, bObj, bs);
        // attention: we set all the format attributes in the profile to the attribute set
        List<BrepositoryFmtAttrMapping> attrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();
        // get format attribute id list
        Set<Long> fmtAttrIdSet = new HashSet<Long>();
        Set<Long> profileFmtAttrIdSet = new HashSet<Long>();
        for (BformatAttr fmtAttr : bObj.getBprofile().getBformatAttrs()) {
            if (!fmtAttrIdSet.contains(fmtAttr.getFormatAttrId())) {
                BrepositoryFmtAttrMapping bMapping = new BrepositoryFmtAttrMapping();
                bMapping.setBformatAttr(fmtAttr);
                // searchable: a column of the repository's snapshot table (searches, sorts, link joins)
                bMapping.setSearchableInd(1L);
                attrMappingList.add(bMapping);
            }
            profileFmtAttrIdSet.add(fmtAttr.getFormatAttrId());
        }

        // validate
        for (Long attrId : fmtAttrIdSet) {
            if (!profileFmtAttrIdSet.contains(attrId)) {
                throw new ObjNotFoundException("Attribute", attrId, "Profile", bObj.getBprofile().getProfileId());
            }
        }

        // A profile without attributes cannot create a repository.
        if (attrMappingList == null || attrMappingList.size() == 0) {
            throw new InvalidParamException("Attribute mapping list is empty");
        }

        // cleared before storing the new repository
        bObj.setMasterRepositoryId(null);
        // store
        bObj = rf_.storeMasterRepository(bObj, attrMappingList, bs);
        newObj.setRepositoryId(bObj.getMasterRepositoryId());
        return newObj;
    }

    /**
     * Same required fields and defaults as create, except that profile may be omitted (then taken
     * from the stored repository) but may not differ from it. Stores properties, refreshes the
     * automatic job entries, and copies audit fields back into the DTO.
     */
    public RepositoryDTO updateRepository(Long repositoryId, RepositoryDTO newObj, Bsession bs) throws Exception {
        if (newObj == null) {
            throw new InvalidParamException("RepositoryDTO required");
        }
        if (newObj.getName() == null || newObj.getName().equals("")) {
            throw new InvalidParamException("Repository name required");
        }
        if (newObj.getTabName() == null || newObj.getTabName().equals("")) {
            throw new InvalidParamException("Tab name required");
        }
        if (newObj.getSequenceId() == null) {
            throw new InvalidParamException("Sequence ID required");
        }
        if (newObj.getRepositoryGroupId() == null) {
            throw new InvalidParamException("RepositoryGroupId ID required");
        }
        newObj.setValidInd(1L);
        if (newObj.getTrackItemHistoryInd() == null) {
            newObj.setTrackItemHistoryInd(0L);
        }
        if (newObj.getAutoPublishInd() == null) {
            newObj.setAutoPublishInd(0L);
        }
        if (newObj.getAutoSyncInd() == null) {
            newObj.setAutoSyncInd(0L);
        }
        if (newObj.getDamUseInd() == null) {
            newObj.setDamUseInd(0L);
        }
        if (newObj.getStagingProductionInd() == null) {
            newObj.setStagingProductionInd(0L);
        }
        if (newObj.getAutoGtinInd() == null) {
            newObj.setAutoGtinInd(0L);
        }
        MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
        if (mro == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        BmasterRepository bObj = mro.getMasterRepository();
        // set profile id if required
        if (newObj.getProfileId() == null) {
            newObj.setProfileId(bObj.getBprofile().getProfileId());
        } else {
            if (newObj.getProfileId().longValue() != bObj.getBprofile().getProfileId().longValue()) {
                throw new InvalidParamException("Profile ID cannot be changed");
            }
        }

        newObj.setRepositoryId(repositoryId);
        DtoCopyUtil.copyObj(newObj, bObj, bs);
        bObj = rf_.storeMasterRepositoryProperties(bObj, bs);
        jf_.updateAutoJobEntryForMasterRepos(bObj, bs);
        newObj.setLastUpdateBy(bObj.getLastUpdateBy());
        if (bObj.getLastUpdateDatetime() != null) {
            // Timestamps are converted to LocalDateTime for the DTO.
            newObj.setLastUpdateDatetime(bObj.getLastUpdateDatetime().toLocalDateTime());
        }
        newObj.setCreatedBy(bObj.getCreatedBy());
        if (bObj.getCreationDatetime() != null) {
            newObj.setCreationDatetime(bObj.getCreationDatetime().toLocalDateTime());
        }
        return newObj;
    }

    public ArrayList<RepositoryAttrMappingDTO> getRepositoryAttrMappingList(Long repositoryId, Bsession bs) throws Exception {
        ArrayList<RepositoryAttrMappingDTO> objList = new ArrayList<RepositoryAttrMappingDTO>();
        // get the mapping list
        MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
        if (repoObj == null) {
            throw new ObjNotFoundException("Repository", repositoryId);
        }
        List<BrepositoryFmtAttrMapping> bObjList = repoObj.getRepositoryFmtAttrMappingList();
        if (bObjList == null || bObjList.size() == 0) {
            return objList;
        }
        // convert
        for (BrepositoryFmtAttrMapping bObj : bObjList) {
            RepositoryAttrMappingDTO obj = ObjCopyUtil.copyObj(bObj);
            objList.add(obj);
        }
        return objList;
    }

	public Long updateRepositoryAttrMapping(Long repositoryId, ArrayList<RepositoryAttrMappingDTO> mappingList, Bsession bs) throws Exception
	{
		MasterRepositoryObject mro =  rf_.getMasterRepository(repositoryId, bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", repositoryId);
			
		// An empty list returns null without storing anything.
		if (mappingList == null || mappingList.size() == 0)
			return null;
		
		HashMap<Long, BrepositoryFmtAttrMapping> repoFmtAttrMappingHashMap = new HashMap<Long, BrepositoryFmtAttrMapping>();			
		for (RepositoryAttrMappingDTO mapping: mappingList)
		{
			BrepositoryFmtAttrMapping bMapping = new BrepositoryFmtAttrMapping();
			
			DtoCopyUtil.copyObj(mapping, bMapping);	
			
			// Keyed by attribute id, so two entries for one attribute keep the last.
			repoFmtAttrMappingHashMap.put(bMapping.getBformatAttr().getFormatAttrId(), bMapping);
		}

		return rf_.updateRepositoryFmtAttrMappingAttrDefault(repositoryId, repoFmtAttrMappingHashMap, bs);
	}

	public ArrayList<RuleMappingDTO> getRepositoryRuleMappingList(Long repositoryId, Bsession bs) throws Exception
	{
		ArrayList<RuleMappingDTO> objList = new ArrayList<RuleMappingDTO>();
				
		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		if (repoObj == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		
		// Only rule mappings of type 0 are listed.
		List<BruleMapping> bObjList = ruf_.getRuleMappingListByRepoIdAndType(repositoryId, 0, bs);
		if (bObjList == null || bObjList.size() == 0)
			return objList;
		
		for (BruleMapping bObj: bObjList)
		{
			RuleMappingDTO obj = ObjCopyUtil.copyObj(bObj);
			
			objList.add(obj);
		}
		return objList;		
	}

	public void updateRepositoryRuleMapping(Long repositoryId, ArrayList<RuleMappingDTO> mappingList, Bsession bs) throws Exception
	{
		MasterRepositoryObject mro =  rf_.getMasterRepository(repositoryId, bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		
			
		Collection<BruleMapping> ruleMappingList = new ArrayList<BruleMapping>();
		if (mappingList != null)
		{
			// A mapping's rule must be one of the profile's rules; a mapping without a rule id is
			// stored with a null rule, and a null list stores an empty collection.
			List<Brule> ruleList = pf_.getProfileRuleList(mro.getMasterRepository().getBprofile().getProfileId(), bs);
			HashMap<Long, Brule> ruleHash = new HashMap<Long, Brule>();
			if (ruleList != null)
				for (Brule rule: ruleList)
					ruleHash.put(rule.getRuleId(), rule);
				
			for (RuleMappingDTO mapping: mappingList)
			{
				Brule rule = null;
				if (mapping.getRuleId() != null)
				{
					rule = ruleHash.get(mapping.getRuleId());
					if (rule == null)
						throw new ObjNotFoundException("Rule", mapping.getRuleId());
				}
					
				BruleMapping bMapping = new BruleMapping();
				
				DtoCopyUtil.copyObj(mapping, bMapping);
								
				bMapping.setObjectType("BmasterRepository");		
				bMapping.setBrule(rule);
		
				ruleMappingList.add(bMapping);
			}
		}
		ruf_.storeRuleMappingList(ruleMappingList, mro.getMasterRepository(), bs);
	}

	public ArrayList<SummaryAttrDTO> getRepositorySummaryAttrList(Long repositoryId, Bsession bs) throws Exception
	{
		ArrayList<SummaryAttrDTO> objList = new ArrayList<SummaryAttrDTO>();
				
		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		if (repoObj == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		
		List<BsummaryAttr> bObjList = rf_.getMasterRepoSummaryAttrList(repositoryId, bs);
		if (bObjList == null || bObjList.size() == 0)
			return objList;
		
		for (BsummaryAttr bObj: bObjList)
		{
			SummaryAttrDTO obj = ObjCopyUtil.copyObj(bObj);
			
			objList.add(obj);
		}
		return objList;
	}

	public void updateRepositorySummaryAttrList(Long repositoryId, ArrayList<SummaryAttrDTO> summaryAttrList, Bsession bs) throws Exception
	{
		MasterRepositoryObject mro =  rf_.getMasterRepository(repositoryId, bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", repositoryId);
			
		List<BsummaryAttr> summaryList = new ArrayList<BsummaryAttr>();
		if (summaryAttrList != null)
		{
			for (SummaryAttrDTO mapping: summaryAttrList)
			{
				BsummaryAttr summary = new BsummaryAttr();
				
				DtoCopyUtil.copyObj(mapping, summary, bs);
								
				// Every summary attribute is tied to this repository before storing.
				summary.setBmasterRepository(mro.getMasterRepository());
		
				summaryList.add(summary);
			}
		}
		rf_.storeMasterRepoSummaryAttrs(mro.getMasterRepository(), summaryList, bs);
	}

	public WorkFlowSettingDTO getRepositoryWorkflowSetting(Long repositoryId, Bsession bs) throws Exception
	{
		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		if (repoObj == null)
			throw new ObjNotFoundException("Repository", repositoryId);
	
		// Settings are parsed from the repository's stored workflow string.
		WorkFlowSettingsConfigObj bObj = new WorkFlowSettingsConfigObj(repoObj.getMasterRepository().getWorkflowSettings());
		return ObjCopyUtil.copyObj(bObj);
	}

	public void updateRepositoryWorkflowSetting(Long repositoryId, WorkFlowSettingDTO newObj, Bsession bs) throws Exception
	{
		MasterRepositoryObject mro =  rf_.getMasterRepository(repositoryId, bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		
		WorkFlowSettingsConfigObj bObj = new WorkFlowSettingsConfigObj();
		DtoCopyUtil.copyObj(newObj, bObj, bs);	
									
		// The settings object is serialized to JSON and stored on the repository.
		mro.getMasterRepository().setWorkflowSettings(bObj.toJSONString());

		rf_.storeMasterRepositoryProperties(mro.getMasterRepository(), bs);
	}

	public void createRepositoryGorup(RepositoryGroupDTO newObj, Bsession bs) throws Exception{
		BrepositoryGroup storeObj = new BrepositoryGroup();
		DtoCopyUtil.copyObj(newObj, storeObj, bs);	
		
		if (storeObj.getName() == null || storeObj.getName().equals("")) 
		throw new InvalidParamException("Error in creation repository group");
	
		// Id cleared so the store creates a new group; a stored group without an id is an error.
		storeObj.setRepositoryGroupId(null);
		
		BrepositoryGroup successObj = rf_.storeRepositoryGroup(storeObj, bs);
		if (successObj.getRepositoryGroupId() == null)
			throw new InvalidParamException("Error in creation repository group");
	}

	public boolean deleteRepositoryGorup(long repoGroupId, Bsession bs) throws Exception{
		BrepositoryGroup storeObj = new BrepositoryGroup();
		
		// A false result from the facade becomes InvalidParamException.
		boolean isDeleted = rf_.deleteRepositoryGroup(repoGroupId, bs);	
		
		if (!isDeleted)
			throw new InvalidParamException("Error in deleting repository group");
		
		return isDeleted;
	}

	public void updateRepositoryGorup(RepositoryGroupDTO newObj, long repoGroupId, Bsession bs) throws Exception{
		BrepositoryGroup storeObj = rf_.getRepositoryGroupById(repoGroupId, bs);
		if (storeObj == null){
			throw new InvalidParamException("Error in updating repository group");		
		}
		
		// The DTO is copied onto the loaded group, so omitted fields depend on DtoCopyUtil.
		DtoCopyUtil.copyObj(newObj, storeObj, bs);
		
		BrepositoryGroup successObj = rf_.storeRepositoryGroup(storeObj, bs);
		if (successObj == null)
			throw new InvalidParamException("Error in creation repository group");	
		
	}

	public List<RepositorySequenceDTO> getRepositorySequenceList(Bsession bs) throws Exception{
		List<BtradingPartner> tpList = tpf_.getTradingPartnerList(bs);
		ArrayList<RepositorySequenceDTO> rtnObjList = new ArrayList<RepositorySequenceDTO>();
		
		// An empty sequence list is reported as an error, not returned.
		if (tpList == null || tpList.isEmpty())
			throw new InvalidParamException("Error in retrieving sequence list");
		
		for(BtradingPartner btradingPartner : tpList){
			rtnObjList.add(ObjCopyUtil.copyObj(btradingPartner));
		}
		
		if (rtnObjList == null || rtnObjList.isEmpty())
			throw new InvalidParamException("Error in converting obj to dto sequence list");
		
		return rtnObjList;		
	}

	public void createRepositorySequence(RepositorySequenceDTO newObj, Bsession bs) throws Exception{
		// Id cleared so a new sequence is created; the starting number must not be negative.
		newObj.setTradingPartnerId(null);		
		
		if (newObj.getName() == null || newObj.getName().equals(""))
			throw new InvalidParamException("Repository sequence obj should have name filled out");
		
		if (newObj.getStartingSeqNum() == null || newObj.getStartingSeqNum() < 0){
			throw new InvalidParamException("Starting sequence number should be filled out and greater than 0");
		}
		
		BtradingPartner storeObj = new BtradingPartner();
		DtoCopyUtil.copyObj(newObj, storeObj, bs);
		
		BtradingPartner successObj = tpf_.storeTradingPartner(storeObj, bs);
		if (successObj == null || successObj.getTradingPartnerId() == null)
			throw new InvalidParamException("Error storing obj through tradingPartnerFacade");
	}

	public boolean deleteRepositorySequenceById(long deleteSeqId,Bsession bs) throws Exception{
		BtradingPartner deleteObj = tpf_.getTradingPartner(deleteSeqId, bs);
		if (deleteObj == null)
			throw new InvalidParamException("Error in retrieving sequence with id of " + deleteSeqId);
		
		return tpf_.deleteTradingPartner(deleteObj, bs);
	}

	public void updateRepositorySequence(RepositorySequenceDTO newObj, Bsession bs) throws Exception{
		// The id must be present and not negative, and must match a stored sequence.
		if (newObj.getTradingPartnerId() == null || newObj.getTradingPartnerId() < 0)
			throw new InvalidParamException("Repository sequence id should have been filled out");
		
		if (newObj.getName() == null || newObj.getName().equals(""))
			throw new InvalidParamException("Repository sequence obj should have name filled out");
		
		if (newObj.getStartingSeqNum() == null || newObj.getStartingSeqNum() < 0){
			throw new InvalidParamException("Starting sequence number should be filled out and greater than 0");
		}
		
		BtradingPartner storeObj = tpf_.getTradingPartner(newObj.getTradingPartnerId(), bs);
		if (storeObj == null)
			throw new InvalidParamException("Could not retrieve sequence with id of " + newObj.getTradingPartnerId());
		
		DtoCopyUtil.copyObj(newObj, storeObj, bs);
		
		BtradingPartner successObj = tpf_.storeTradingPartner(storeObj, bs);
		if (successObj == null || successObj.getTradingPartnerId() == null)
			throw new InvalidParamException("Error storing obj through tradingPartnerFacade");
		
	}

	public HashMap<String, Long> getRepositoryProperty(Bsession bs) { //get RepoType
		HashMap<String, Long> rtnObj=new HashMap<String, Long>();
		// An empty label mapped to null gives a blank choice ahead of the localized type labels.
		rtnObj.put("",null);		
		
		rtnObj.put(this.envMgr.getMessageByLocale("epim.master.repo.type.taxonomy.product.repository.view", bs, "Taxonomy Product Repository View"), 4L);
		rtnObj.put(this.envMgr.getMessageByLocale("epim.master.repo.type.web.product.root", bs, "Web Product Root"), 10L);
		rtnObj.put(this.envMgr.getMessageByLocale("epim.master.repo.type.web.product", bs, "Web Product"), 11L);
		rtnObj.put(this.envMgr.getMessageByLocale("epim.master.repo.type.option.type", bs, "Option Type"), 12L);
		rtnObj.put(this.envMgr.getMessageByLocale("epim.master.repo.type.option", bs, "Option"), 13L);
		
		return rtnObj;
	}

	/**
	 * rootRepoIdCheck may be "<repoId>_<suffix>"; only the part before the first underscore is
	 * used. Returns the root's dynamic associations and a one-entry label map "<name> (Root)"
	 * keyed "<repoId>_0", both empty when the root has none.
	 */
	public HashMap<String, HashMap<String, String>> loadPubSplitFileControlPagebyRepoId(String rootRepoIdCheck, Bsession bs) throws Exception
	{
			//-- this will be on the page
			HashMap<String, String> curRepoDynAssocList = new HashMap<String, String>();
			HashMap<String, String> splitFileRepoLinkList = new HashMap<String, String>();
			
			HashMap<String, HashMap<String, String>> splitFileRepoLinkIdToDynAssocListMap = new HashMap<String, HashMap<String,String>>();
			ArrayList<String> linkedRepoIdList = new ArrayList<String>();
			
			String rootRepoId = rootRepoIdCheck;
			if (rootRepoId.indexOf("_") != -1)
				rootRepoId = rootRepoId.substring(0, rootRepoId.indexOf("_"));
			
			HashMap<String, String> parentStringMap = new HashMap<String, String>();
			// -- assemble root repo Id
			long masterRepoId = Long.valueOf(rootRepoId).longValue();
			// Without an underscore rf_ loads the repository; otherwise, or if that returns null,
			// the shared facade instance does.
			BmasterRepository rootRepo = rootRepoIdCheck.equals(rootRepoId) ? rf_.getMasterRepositoryLite(new Long(masterRepoId), bs) : null;
			if (rootRepo == null) // -- then this is the linked repo
				rootRepo = RepositoryFacade.getInstance().getMasterRepositoryLite(new Long(rootRepoId), bs);
			String curRepoLinkId = "";
			//--- retrieve dynamic association list for the root repo to display
			HashMap<String, String> rootRepoDynAssocList = this.getDynAssocList(rootRepoId, bs);
			if (rootRepoDynAssocList != null && rootRepoDynAssocList.size() > 0)
			{
				curRepoLinkId = rootRepoId +"_"+ 0;
				splitFileRepoLinkList.put(rootRepo.getName(bs.getLanguage()) + " (Root)", curRepoLinkId);
				splitFileRepoLinkIdToDynAssocListMap.put(curRepoLinkId, rootRepoDynAssocList);
			}
			if (splitFileRepoLinkList.size() > 0){	
				curRepoDynAssocList = splitFileRepoLinkIdToDynAssocListMap.get(curRepoLinkId);
			}	
		HashMap<String, HashMap<String, String>> rtnObj = new HashMap<String, HashMap<String, String>>();
		rtnObj.put("curRepoDynAssocList", curRepoDynAssocList);
		rtnObj.put("splitFileRepoLinkList", splitFileRepoLinkList);
		return rtnObj;
	}

	/**
	 * Maps "<code set name> - <association name>" to the association id for every mapping with
	 * both; errors are logged and the partial map returned, while a missing repository returns
	 * null.
	 */
	public HashMap<String, String> getDynAssocList(String curRepoId, Bsession bs)
	{
		HashMap<String, String> retList = new HashMap<String, String>();
		if (curRepoId == null || curRepoId.length() == 0)
			return retList;
		
		try
		{
			Long masterRepositoryId = new Long(curRepoId);
			MasterRepositoryObject masterRepositoryObj = rf_.getMasterRepository(masterRepositoryId, bs);
			if (masterRepositoryObj == null || masterRepositoryObj.getRepositoryFmtAttrMappingList() == null)
				return null;
				
			Iterator<BrepositoryFmtAttrMapping> iter = masterRepositoryObj.getRepositoryFmtAttrMappingList().iterator();
			BrepositoryFmtAttrMapping mapping = null;
			BformatAttr battr = null;
			BcodeSet codeSet = null;
			while (iter.hasNext())
			{
				mapping = iter.next();
				battr = mapping.getBformatAttr();
				codeSet = battr.getBcodeSet();
				if (codeSet != null && battr.getBdynAssoc() != null && battr.getBdynAssoc().getDynAssocId() != null)
				{
					retList.put(codeSet.getName() + " - " + battr.getBdynAssoc().getName(), battr.getBdynAssoc().getDynAssocId().toString());
				}
			}
		}
		catch (Exception ex)
		{
			if (ex instanceof CatalogException)
				getLogger().severe(((CatalogException)ex).getNestedMessages());
			else
				getLogger().severe(ex.getMessage());
		}
		return retList;
	}

	/**
	 * Pages through existing snapshot values of an attribute, optionally via a link to the linked
	 * repository; the attribute must belong to that repository's profile.
	 */
	public List<LabelValueSimpleDTO> getAttrExistingValueList(Long repoId, Long attrId, Long linkId, Long page, Long pageSize, Bsession bs) throws Exception
	{
		List<LabelValueSimpleDTO> objList = new ArrayList<LabelValueSimpleDTO>();
		
		MasterRepositoryObject mro = rf_.getMasterDetail(repoId, bs);
		if (mro == null)
			throw new ObjNotFoundException("Repository", repoId);
				
		if (linkId != null)
		{
			BlinkRelationship link = rlf_.getLinkRelationship(linkId, false, bs);
			if (link == null)
				throw new ObjNotFoundException("Link", linkId);
			
			mro = rdf_.getLinkedRepositoryObj(link, mro, bs);
		}
		
		BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(attrId);
		if (formatAttr == null)
			throw new ObjNotFoundException("Attribute", attrId);
		
		if (formatAttr.getBprofile() == null || formatAttr.getBprofile().getProfileId().longValue() != mro.getMasterRepository().getBprofile().getProfileId().longValue())
			throw new ObjNotFoundException("Attribute", attrId, "Repository", mro.getMasterRepository().getRepositoryId());

		CustomSnapshotValueList valList = null;
		int startRow = EPIMUtility.getPagingStartRow(page, pageSize);
		int endRow = EPIMUtility.getPagingEndRow(page, pageSize);
		Blanguage selectedLanguage = null;
		
		// No search configuration, saved set or language narrowing is applied.
		valList = rdf_.getSnapshotValueList(mro.getMasterRepository(), formatAttr, startRow, endRow, null, null, bs, false, selectedLanguage);
		if (valList == null || valList.getAttributeValues() == null || valList.getTotalCount() <= 0 || valList.getAttributeValues().size() <= 0)
			return objList;
		
		for (Map.Entry<String, Long> entry: valList.getAttributeValues().entrySet())
		{ 
			String key = entry.getKey();
			Long value = entry.getValue();					
			LabelValueSimpleDTO obj = new LabelValueSimpleDTO(key, value);
				
			objList.add(obj);
		}
		return objList;
	}

	/**
	 * Copies mapping settings from a staging repository to its production partner and recreates
	 * the chosen parent links as "<name> Production" links there. The repository must be staging,
	 * have a partner, and be the parent of every requested link. Links whose display attributes
	 * refer to nested links not yet synced are retried once after the first pass.
	 */
	public void syncRepoToProduction(Long repositoryId, boolean snapShotInd, boolean indexInd, boolean attrDefaultInd,
			boolean calloutInd, boolean summaryInd, List<Long> linkIdList, Bsession bs)
            throws Exception {
		MasterRepositoryObject repo = rf_.getMasterRepository(repositoryId, bs);
		if(repo == null)
			throw new ObjNotFoundException("Repository", repositoryId);
		if(repo.getMasterRepository().getStagingProductionInd() == null 
				|| repo.getMasterRepository().getStagingProductionInd().longValue()!= EPIMConstants.REPOSITORY_STAGING)
			throw new InvalidParamException("Repository '" + repo.getMasterRepository().getName() +"' is not a staging repository.");
		if(repo.getMasterRepository().getStagingProdPartnerRepoId() == null)
			throw new InvalidParamException("Production repository not set for staging repository '" + repo.getMasterRepository().getName() + "'");

		MasterRepositoryObject prodRepoObj = RepositoryFacade.getInstance().getMasterRepository(repo.getMasterRepository().getStagingProdPartnerRepoId(), bs);
		if(prodRepoObj == null)
			throw new ObjNotFoundException("Production Repository", repo.getMasterRepository().getStagingProdPartnerRepoId());
		
		if(linkIdList != null && linkIdList.size() != 0) {
			List<BlinkRelationship> linkList = RepositoryLinkFacade.getInstance().getParentLinkRelationshipList(new Long(repositoryId), 0, true, true, bs);
			HashSet<Long> linkIdSet = new HashSet<Long>();
			if(linkList != null && linkList.size() > 0) {
				for(BlinkRelationship link : linkList) {
					linkIdSet.add(link.getLinkRelationshipId());
				}
			}
			for(Long linkRelationshipId : linkIdList) {
				if(linkIdSet.contains(linkRelationshipId) == false)
					throw new InvalidParamException("Repository '" + repo.getMasterRepository().getName() +"' is not a parent repsitory in Link " + linkRelationshipId);
			}
		}
		// snapShotInd true gives 1 regardless of links; false with links gives 2; false without
		// links gives 0.
		int syncSnapshotAttrCode = SYNC_SNAPSHOT_ATTR_CODE_NONE;
		if(snapShotInd)
			syncSnapshotAttrCode = SYNC_SNAPSHOT_ATTR_CODE_USER_CHECKED;
		if(linkIdList != null && linkIdList.size() > 0 && snapShotInd == false)
			syncSnapshotAttrCode = SYNC_SNAPSHOT_ATTR_CODE_FOR_LINK;

		// Collects ids of production repositories whose searchable flags changed.
		HashMap<Long, String> snapJobRepoIdMap = new HashMap<Long, String>();
		prodRepoObj = doSyncRepoMapingInfoToProductionRepo(repo, prodRepoObj, true, syncSnapshotAttrCode, indexInd, summaryInd, attrDefaultInd, calloutInd, snapJobRepoIdMap, bs);
		if (prodRepoObj == null)
			throw new Exception("Failed to sync mapping info to the production repository of '" + repo.getMasterRepository().getName() + "'");


		HashMap<Long, HashMap<Long, String>> redoDispalyAttrLinkIdToNestedLinkIdMapMap = new HashMap<Long, HashMap<Long, String>>();
		HashMap<Long, BlinkRelationship> stagingLinkIdToProdLinkObjMap = new HashMap<Long, BlinkRelationship>();
		// Temporary ids count down from minus the current time and are threaded through each sync
		// call so no two new objects share one.
		long newId = -System.currentTimeMillis();
		if (linkIdList != null && linkIdList.size() > 0) {
			for (Long currentStagingLinkId : linkIdList) {
				newId = syncStagingLinkToProduction(syncSnapshotAttrCode, 
						currentStagingLinkId, newId, stagingLinkIdToProdLinkObjMap,
						redoDispalyAttrLinkIdToNestedLinkIdMapMap, snapJobRepoIdMap, bs);
			}
			if (redoDispalyAttrLinkIdToNestedLinkIdMapMap.size() > 0) {
				HashMap<Long, String> nestedLinkIdToNameMap = null;
				HashMap<Long, Long> resolvedNestedLinkIdMap = null;
				Iterator<Long> nextedLinkIdIterator = null;
				Iterator<Long> stagLinkIdIterator = redoDispalyAttrLinkIdToNestedLinkIdMapMap.keySet().iterator();
				Long stagLinkId = null;
				Long nextedStagLinkId = null;
				BlinkRelationship nestedProdLinkObj = null;
				BlinkRelationship prodLinkObj = null;
				boolean resolvedFlag;
				while (stagLinkIdIterator.hasNext()) {
					stagLinkId = stagLinkIdIterator.next();
					nestedLinkIdToNameMap = redoDispalyAttrLinkIdToNestedLinkIdMapMap.get(stagLinkId);
					if (nestedLinkIdToNameMap != null && nestedLinkIdToNameMap.size() > 0) {
						resolvedFlag = true;
						resolvedNestedLinkIdMap = new HashMap<Long, Long>();
						nextedLinkIdIterator = nestedLinkIdToNameMap.keySet().iterator();
						prodLinkObj = null;
						while (nextedLinkIdIterator.hasNext()) {
							nextedStagLinkId = nextedLinkIdIterator.next();
							nestedProdLinkObj = stagingLinkIdToProdLinkObjMap.get(nextedStagLinkId);
							if (nestedProdLinkObj == null) {
								resolvedFlag = false;
							} else {
								if (nestedProdLinkObj != null)
									resolvedNestedLinkIdMap.put(nextedStagLinkId, nestedProdLinkObj.getLinkRelationshipId());
							}
						}
						// A staging link is redone only when every nested link it recorded now has
						// a production copy.
						if (resolvedFlag) {
							prodLinkObj = stagingLinkIdToProdLinkObjMap.get(stagLinkId);
							newId = syncStagingLinkToProduction(syncSnapshotAttrCode, 
									stagLinkId, newId, stagingLinkIdToProdLinkObjMap,
									redoDispalyAttrLinkIdToNestedLinkIdMapMap, snapJobRepoIdMap, bs);
						}
					}

				}
			}
		}
	}

	/**
	 * Walks the production mappings, finds the staging mapping for the same attribute, and copies
	 * searchable, index, summary, default and calculation settings as requested. Any exception is
	 * printed and null returned.
	 */
	private MasterRepositoryObject doSyncRepoMapingInfoToProductionRepo(MasterRepositoryObject stagingRepoObj, MasterRepositoryObject productionRepoObj
			, boolean isParentRepo, int syncSnapshotAttrCode, boolean syncCreateIndex, boolean syncSummaryInfo, boolean syncAttrDefault, boolean syncCalculation, HashMap<Long, String> snapJobRepoIdMap, Bsession bs) {
		try {
			boolean needSnapshotJob = false;
			if(productionRepoObj == null)
				productionRepoObj = RepositoryFacade.getInstance().getMasterRepository(stagingRepoObj.getMasterRepository().getStagingProdPartnerRepoId(), bs);
			HashMap<Long, BrepositoryFmtAttrMapping> stagingAttrIdToMappingObjMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
			List<BrepositoryFmtAttrMapping> stagingMappingList = stagingRepoObj.getRepositoryFmtAttrMappingList();
			Iterator<BrepositoryFmtAttrMapping> stagingMappingIterator = stagingMappingList.iterator();
			BrepositoryFmtAttrMapping stagingMapping = null;
			while(stagingMappingIterator.hasNext()) {
				stagingMapping = stagingMappingIterator.next();
				stagingAttrIdToMappingObjMap.put(stagingMapping.getBformatAttr().getFormatAttrId(), stagingMapping);
			}
			
			List<BrepositoryFmtAttrMapping> prodMappingList = productionRepoObj.getRepositoryFmtAttrMappingList();
			HashMap<Long, BrepositoryFmtAttrMapping> prodMappingMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
			Iterator<BrepositoryFmtAttrMapping> prodMappingIterator = prodMappingList.iterator();
			BrepositoryFmtAttrMapping prodMapping = null;

			while(prodMappingIterator.hasNext()) {
				prodMapping = prodMappingIterator.next();
				stagingMapping = stagingAttrIdToMappingObjMap.get(prodMapping.getBformatAttr().getFormatAttrId());
				// In user-checked mode the first differing searchable flag marks a snapshot job,
				// and every matched mapping takes the staging flag.
				if(syncSnapshotAttrCode == SYNC_SNAPSHOT_ATTR_CODE_USER_CHECKED) {
					if(needSnapshotJob == false) {
						if(stagingMapping != null && isSameInd(stagingMapping.getSearchableInd(), prodMapping.getSearchableInd()) == false) {
							needSnapshotJob = true;
							snapJobRepoIdMap.put(productionRepoObj.getMasterRepository().getRepositoryId(), "1");
						}
					}
					
					if(stagingMapping != null && stagingMapping.getSearchableInd() != null && stagingMapping.getSearchableInd().longValue() == 1){
						getLogger().fine("s Name = " + stagingMapping.getBformatAttr().getName() + " : " +  stagingMapping.getBformatAttr().getFormatAttrId().toString()
								+ " p - Name = " + prodMapping.getBformatAttr().getName() + " : " +  prodMapping.getBformatAttr().getFormatAttrId().toString());
					}

					if(stagingMapping != null)
						prodMapping.setSearchableInd(stagingMapping.getSearchableInd());
				} else if(syncSnapshotAttrCode == SYNC_SNAPSHOT_ATTR_CODE_FOR_LINK) {
					if(stagingMapping != null && stagingMapping.getSearchableInd() != null && stagingMapping.getSearchableInd().longValue() == 1){
						if(prodMapping.getSearchableInd() == null || prodMapping.getSearchableInd().longValue() != 1) {
							if(needSnapshotJob == false) {
								needSnapshotJob = true;
								snapJobRepoIdMap.put(productionRepoObj.getMasterRepository().getRepositoryId(), "1");
							}
							prodMapping.setSearchableInd(stagingMapping.getSearchableInd());
						}
					}
				}
				if(syncCreateIndex == true) {
					// Without a staging mapping for the attribute, each requested setting is
					// cleared to null.
					prodMapping.setCreateIndexInd(stagingMapping == null ? null : stagingMapping.getCreateIndexInd());
				}
				if(syncSummaryInfo == true) {
					prodMapping.setSummaryInfoInd(stagingMapping == null ? null : stagingMapping.getSummaryInfoInd());
				}
				if(syncAttrDefault == true) {
			prodMapping.setAttrDefault(stagingMapping == null ? null : stagingMapping.getAttrDefault());
				}
				if(syncCalculation == true) {
					prodMapping.setCalculationInd(stagingMapping == null ? null : stagingMapping.getCalculationInd());
					prodMapping.setCalculationJsp(stagingMapping == null ? null : stagingMapping.getCalculationJsp());
				}
				prodMappingMap.put(prodMapping.getBformatAttr().getFormatAttrId(), prodMapping);
			}
			// Parent repositories are always stored; child repositories only when a snapshot job
			// is needed.
			if(isParentRepo == true || needSnapshotJob == true) {
				RepositoryFacade.getInstance().updateRepositoryFmtAttrMappingAttrDefault(productionRepoObj.getMasterRepository().getRepositoryId(), prodMappingMap, needSnapshotJob, bs);
			}
			return productionRepoObj;
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private BlinkRelationship getProdLink(BlinkRelationship stagingLinkRelationship, Bsession bs) {
		BlinkRelationship prodLinkRelationship = null;
		// Looks up the production link by the staging name plus " Production"; a failed lookup is
		// printed and null returned.
		if (stagingLinkRelationship != null) {
			String stagingLinkName = stagingLinkRelationship.getName();
			String prodLinkName = stagingLinkName + PRODUCTION_LINK_NAME_SUFFIX;
			try {
				prodLinkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(prodLinkName, bs);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return prodLinkRelationship;
	}

	// New production objects get temporary negative ids taken from newId, which counts down.
	private long syncStagingLinkToProduction(int syncSnapshotAttrCode, Long stagingLinkId, long curNewId,
			HashMap<Long, BlinkRelationship> stagingLinkIdToProdLinkObjMap, HashMap<Long, HashMap<Long, String>> redoDispalyAttrLinkIdToNestedLinkIdMapMap, 
			HashMap<Long, String> snapJobRepoIdMap, 
			Bsession bs) throws Exception {
		// Parent becomes the staging parent's partner. A staging child first syncs its mappings
		// and uses its partner; a child with null or standalone indicator is used as is; others
		// abort with a log. Join conditions, operations, properties and display attributes are
		// copied with negative ids, an existing production link id is reused, and the stored
		// result is recorded.
		long newId = curNewId;
		try {
			final BlinkRelationship stagingLinkObj = RepositoryLinkFacade.getInstance().getLinkRelationship(new Long(stagingLinkId), true, bs);
			
			// A staging parent without a partner is logged and skipped.
			if (stagingLinkObj.getBmasterRepository().getStagingProductionInd() != null 
					&& stagingLinkObj.getBmasterRepository().getStagingProductionInd() == EPIMConstants.REPOSITORY_STAGING
					&& stagingLinkObj.getBmasterRepository().getStagingProdPartnerRepoId() == null) {
				getLogger().severe("The parent repository [" + stagingLinkObj.getBmasterRepository().getName() + "] of the linkrelationship [" + stagingLinkObj.getName() + "] does not have its production repository specified. ");
				return newId;
			}
			BmasterRepository prodParentRepository = RepositoryFacade.getInstance().getMasterRepositoryLite(stagingLinkObj.getBmasterRepository().getStagingProdPartnerRepoId(), bs);
			
			BmasterRepository prodChildRepository = null;
			BlinkChildRepository staingLinkChildRepository = getLinkChildRepository(stagingLinkObj);
			final ArrayList<BlinkChildRepository> linkChildRepositoryList = new ArrayList<BlinkChildRepository>();
			if (staingLinkChildRepository.getBmasterRepository().getStagingProductionInd() != null 
					&& staingLinkChildRepository.getBmasterRepository().getStagingProductionInd() == EPIMConstants.REPOSITORY_STAGING) {
				if (staingLinkChildRepository.getBmasterRepository().getStagingProdPartnerRepoId() == null) {
					getLogger().severe("The child repository [" + stagingLinkObj.getBmasterRepository().getName() + "] of the linkrelationship [" + stagingLinkObj.getName() + "] does not have its production repository specified. ");
					return newId;
				}
				
				// Child sync copies only the searchable setting; the other copies stay off.
				boolean syncCreateIndex = false;
				boolean syncSummaryInfo = false;
				boolean syncAttrDefault = false;
				boolean syncCalculation = false;
				MasterRepositoryObject stagChildRepoObj = RepositoryFacade.getInstance().getMasterRepository(staingLinkChildRepository.getBmasterRepository().getRepositoryId(), bs);
				MasterRepositoryObject prodChildRepoObj = doSyncRepoMapingInfoToProductionRepo(stagChildRepoObj, null, false, syncSnapshotAttrCode, syncCreateIndex, syncSummaryInfo, syncAttrDefault, syncCalculation, snapJobRepoIdMap, bs);
				if (prodChildRepoObj != null) {
					prodChildRepository = prodChildRepoObj.getMasterRepository();
				} else {
					getLogger().severe("Fail to get the child production repository of the linkrelationship [" + stagingLinkObj.getBmasterRepository().getName() + "] of the linkrelationship [" + stagingLinkObj.getName() + "] does not have its production repository specified. ");
					return newId;
				}
			} else if (staingLinkChildRepository.getBmasterRepository().getStagingProductionInd() != null 
					&& staingLinkChildRepository.getBmasterRepository().getStagingProductionInd() != EPIMConstants.REPOSITORY_STANDALONE) {
				getLogger().severe("The parent repository [" + stagingLinkObj.getBmasterRepository().getName() + "] of the linkrelationship [" + stagingLinkObj.getName() + "] is a production repository ");
				return newId;
			} else {
				prodChildRepository = staingLinkChildRepository.getBmasterRepository();
			}
			
			BlinkRelationship prodLinkObj = getProdLink(stagingLinkObj, bs);
			Long prodLinkId = null;
			if (prodLinkObj != null) {
				prodLinkId = prodLinkObj.getLinkRelationshipId();
			} else { 
				// A new production link takes the next negative id.
				prodLinkId = new Long(newId--);
			}
			
			prodLinkObj = new BlinkRelationship();
			prodLinkObj.setLinkRelationshipId(prodLinkId);
			prodLinkObj.setName(stagingLinkObj.getName() + PRODUCTION_LINK_NAME_SUFFIX);
			prodLinkObj.setBmasterRepository(prodParentRepository);
			prodLinkObj.setLinkTypeCode(stagingLinkObj.getLinkTypeCode());
			prodLinkObj.setGeneralDisplayInd(stagingLinkObj.getGeneralDisplayInd());
			prodLinkObj.setSubTypeCode(stagingLinkObj.getSubTypeCode());
			prodLinkObj.setBattrGroup(stagingLinkObj.getBattrGroup());
			
			if (stagingLinkObj.getFinalLinkRelId() != null) {
				BlinkRelationship stagingFinalLinkObj = RepositoryLinkFacade.getInstance().getLinkRelationship(stagingLinkObj.getFinalLinkRelId(), true, bs);
				final BlinkRelationship prodFinalLinkObj = getProdLink(stagingFinalLinkObj, bs);
				if (prodFinalLinkObj != null) {
					prodLinkObj.setFinalLinkRelId(prodFinalLinkObj.getLinkRelationshipId());
				} else {
					getLogger().severe("The final Link: " + stagingLinkObj.getName() + PRODUCTION_LINK_NAME_SUFFIX + " does not exist.");
				}
			}
			
			final BlinkChildRepository prodLinkChildRepository = new BlinkChildRepository(null, null, prodChildRepository, null, null, prodLinkObj, null, null);
			prodLinkChildRepository.setBattrGroup(staingLinkChildRepository.getBattrGroup());
			prodLinkChildRepository.setBcodeSet(staingLinkChildRepository.getBcodeSet());
			prodLinkChildRepository.setBformatAttrBySortFormatAttrId(staingLinkChildRepository.getBformatAttrBySortFormatAttrId());
			prodLinkChildRepository.setBformatAttrByTaxonomyFmtAttrId(staingLinkChildRepository.getBformatAttrByTaxonomyFmtAttrId());
			linkChildRepositoryList.add(prodLinkChildRepository);

			final ArrayList<CustomPropertyRuleObject> customPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
			 
			final ArrayList<BlinkJoinCondition> linkJoinConditionList = new ArrayList<BlinkJoinCondition>();
			BlinkJoinCondition stagingLinkJoinCond = null;
			Iterator<BlinkJoinCondition> linkJoinCondIterator = stagingLinkObj.getBlinkJoinConditions().iterator();
			while (linkJoinCondIterator.hasNext()) {
				stagingLinkJoinCond = linkJoinCondIterator.next();
				BlinkJoinCondition joinCondition = new BlinkJoinCondition();
				joinCondition.setLinkJoinConditionId(newId--);
				joinCondition.setBlinkRelationship(prodLinkObj);
				joinCondition.setBformatAttrByParentFormatAttrId(stagingLinkJoinCond.getBformatAttrByParentFormatAttrId());
				joinCondition.setBformatAttrByChildFormatAttrId(stagingLinkJoinCond.getBformatAttrByChildFormatAttrId());
				joinCondition.setJoinValue(stagingLinkJoinCond.getJoinValue());
				linkJoinConditionList.add(joinCondition);
			}
			
			final ArrayList<BlinkOperation> linkOperationList = new ArrayList<BlinkOperation>();
			BlinkOperation stagingLinkOperation = null;
			Iterator<BlinkOperation> linkOperationIterator = stagingLinkObj.getBlinkOperations().iterator();
			while (linkOperationIterator.hasNext()) {
				stagingLinkOperation = linkOperationIterator.next();
				BlinkOperation prodLinkOperation = new BlinkOperation();
				prodLinkOperation.setLinkOperationId(new Long(newId--));
				if (stagingLinkOperation.getBlinkChildRepository() != null) {
					prodLinkOperation.setBlinkChildRepository(prodLinkChildRepository);
				}
				if (stagingLinkOperation.getBlinkRelationship() != null) {
					prodLinkOperation.setBlinkRelationship(prodLinkObj);
				}
				prodLinkOperation.setOperationName(stagingLinkOperation.getOperationName());
				prodLinkOperation.setOperationInd(stagingLinkOperation.getOperationInd());
				linkOperationList.add(prodLinkOperation);
			}
			if (staingLinkChildRepository.getBlinkOperations() != null) {
				linkOperationIterator = staingLinkChildRepository.getBlinkOperations().iterator();
				while (linkOperationIterator.hasNext()) {
					stagingLinkOperation = linkOperationIterator.next();
					BlinkOperation prodLinkOperation = new BlinkOperation();
					prodLinkOperation.setLinkOperationId(new Long(newId--));
					if (stagingLinkOperation.getBlinkChildRepository() != null) {
						prodLinkOperation.setBlinkChildRepository(prodLinkChildRepository);
					}
					if (stagingLinkOperation.getBlinkRelationship() != null) {
						prodLinkOperation.setBlinkRelationship(prodLinkObj);
					}
					prodLinkOperation.setOperationName(stagingLinkOperation.getOperationName());
					prodLinkOperation.setOperationInd(stagingLinkOperation.getOperationInd());
					linkOperationList.add(prodLinkOperation);
				}
			}
			
			// Maps staging property ids to their production copies so display attributes point at
			// the right property.
			final HashMap<Long, Bproperty> stagingToProdLinkPropertyIdToObjMap = new HashMap<Long, Bproperty>();
			List<Bproperty> stagingLinkPropertyList = PropertyFacade.getInstance().getPropertyList(BlinkRelationship.class.getSimpleName(), stagingLinkObj.getLinkRelationshipId(), bs);
			final ArrayList<Bproperty> prodLinkPropertyList = new ArrayList<Bproperty>();
			if (null != stagingLinkPropertyList &&  stagingLinkPropertyList.size() > 0) {
				Iterator<Bproperty> iterator = stagingLinkPropertyList.iterator();
				Bproperty stagingLinkProperty = null;
				while(iterator.hasNext()) {
					stagingLinkProperty = iterator.next();
					Bproperty prodLinkproperty = new Bproperty();
					prodLinkproperty.setPropertyId(new Long(newId--));
					prodLinkproperty.setObjectType(BlinkRelationship.class.getSimpleName());
					prodLinkproperty.setObjectId(prodLinkObj.getLinkRelationshipId());
					prodLinkproperty.setName(stagingLinkProperty.getName());
					prodLinkproperty.setSequenceNum(stagingLinkProperty.getSequenceNum());
					prodLinkPropertyList.add(prodLinkproperty);
					
					stagingToProdLinkPropertyIdToObjMap.put(stagingLinkProperty.getPropertyId(), prodLinkproperty);
				}
			}
			
			// remove all the other properties that are not in this list
			ArrayList<Bproperty> removedPropertyList = new ArrayList<Bproperty>();
			// For an existing production link its current properties are passed as the removed
			// list.
			if (prodLinkObj.getLinkRelationshipId() > 0) {
				removedPropertyList = (ArrayList<Bproperty>)PropertyFacade.getInstance().getPropertyList(BlinkRelationship.class.getSimpleName(), prodLinkObj.getLinkRelationshipId(), bs);
			}
			
			ArrayList<BlinkDisplayAttr> combinedDisplayAttrList = new ArrayList<BlinkDisplayAttr>();
			// Child-side display attributes are appended first, then parent-side ones.
			List<BlinkDisplayAttr> inChildRepoDisplayAttrList = RepositoryFacade.getInstance().getLinkRelationshipDispayAttrList(stagingLinkObj.getLinkRelationshipId(), true, bs);
			newId = syncLinkDisplayAttrList(stagingLinkObj, prodLinkObj, prodLinkChildRepository, inChildRepoDisplayAttrList, newId, stagingToProdLinkPropertyIdToObjMap, combinedDisplayAttrList, redoDispalyAttrLinkIdToNestedLinkIdMapMap, bs);
			
			List<BlinkDisplayAttr> inParentRepoDisplayAttrList = RepositoryFacade.getInstance().getLinkRelationshipDispayAttrList(stagingLinkObj.getLinkRelationshipId(), false, bs);
			newId = syncLinkDisplayAttrList(stagingLinkObj, prodLinkObj, prodLinkChildRepository, inParentRepoDisplayAttrList, newId, stagingToProdLinkPropertyIdToObjMap, combinedDisplayAttrList, redoDispalyAttrLinkIdToNestedLinkIdMapMap, bs);
			
			prodLinkObj = RepositoryFacade.getInstance().storeLinkRelationship(
					prodLinkObj, 
					linkChildRepositoryList, 
					linkJoinConditionList, 
					combinedDisplayAttrList, 
					linkOperationList, 
					prodLinkPropertyList, 
					removedPropertyList, 
					customPropertyRuleList, 
					bs);
			
			stagingLinkIdToProdLinkObjMap.put(stagingLinkId, prodLinkObj);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		
		return newId;
	}

	// Display attributes whose nested link has no production link yet are skipped and recorded for a later pass.
	private long syncLinkDisplayAttrList(BlinkRelationship stagingLinkObj, BlinkRelationship prodLinkObj, BlinkChildRepository prodLinkChildRepository, 
			List<BlinkDisplayAttr> stagingDisplayAttrList, 
			long curNewId, 
			HashMap<Long, Bproperty> stagingToProdLinkPropertyIdToObjMap, 
			ArrayList<BlinkDisplayAttr> combinedDisplayAttrList, 
			HashMap<Long, HashMap<Long, String>> redoDispalyAttrLinkIdToNestedLinkIdMapMap, 
			Bsession bs) {
		BlinkDisplayAttr linkDisplayAttr = null;
		BlinkDisplayAttr prodLinkDisplayAttr = null;
		long newId = curNewId;
		boolean nestedLinkResolved1 = true;
		boolean nestedLinkResolved2 = true;
		// Each display attribute consumes a new id even when it is skipped.
		for (Iterator<BlinkDisplayAttr> it = stagingDisplayAttrList.iterator(); it.hasNext();) {
			nestedLinkResolved1 = true;
			nestedLinkResolved2 = true;
			linkDisplayAttr = it.next();
			prodLinkDisplayAttr = new BlinkDisplayAttr();
			prodLinkDisplayAttr.setLinkDisplayAttrId(new Long(newId--));
			
			if (linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId() != null) {
				BlinkRelationship nestedProdLink = getProdLink(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId(), bs);
				if (nestedProdLink != null) {
					prodLinkDisplayAttr.setBlinkRelationshipByNestedChildLinkRelId(nestedProdLink);
				} else {
					nestedLinkResolved1 = false;
					// Unresolved nested links are recorded under the staging link id for the retry
					// pass.
					HashMap<Long, String> nestedLinkIdToNameMap = redoDispalyAttrLinkIdToNestedLinkIdMapMap.get(stagingLinkObj.getLinkRelationshipId());
					if (nestedLinkIdToNameMap == null) {
						nestedLinkIdToNameMap = new HashMap<Long, String>();
						redoDispalyAttrLinkIdToNestedLinkIdMapMap.put(stagingLinkObj.getLinkRelationshipId(), nestedLinkIdToNameMap);
					}						
					nestedLinkIdToNameMap.put(linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId().getLinkRelationshipId(),
							linkDisplayAttr.getBlinkRelationshipByNestedChildLinkRelId().getName());
				}
			}
			
			if (linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId() != null) {
				BlinkRelationship nestedProdLink = getProdLink(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId(), bs);
				if (nestedProdLink != null) {
					prodLinkDisplayAttr.setBlinkRelationshipByNestedParentLinkRelId(nestedProdLink);
				} else {
					nestedLinkResolved2 = false;
					HashMap<Long, String> nestedLinkIdToNameMap = redoDispalyAttrLinkIdToNestedLinkIdMapMap.get(stagingLinkObj.getLinkRelationshipId());
					if (nestedLinkIdToNameMap == null) {
						nestedLinkIdToNameMap = new HashMap<Long, String>();
						redoDispalyAttrLinkIdToNestedLinkIdMapMap.put(stagingLinkObj.getLinkRelationshipId(), nestedLinkIdToNameMap);
					}						
					if (nestedLinkIdToNameMap != null) {
						nestedLinkIdToNameMap.put(linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getLinkRelationshipId(), 
								linkDisplayAttr.getBlinkRelationshipByNestedParentLinkRelId().getName());
					}
				}
			}
			
			if (nestedLinkResolved1 && nestedLinkResolved2) {
				if (linkDisplayAttr.getBlinkRelationshipByLinkRelationshipId() != null) {
					prodLinkDisplayAttr.setBlinkRelationshipByLinkRelationshipId(prodLinkObj);
				}
				if (linkDisplayAttr.getBlinkChildRepository() != null) {
					prodLinkDisplayAttr.setBlinkChildRepository(prodLinkChildRepository);
				}
				if (linkDisplayAttr.getBproperty() != null) {
					// The property is mapped through the staging-to-production map; a property not
					// in that map becomes null.
					prodLinkDisplayAttr.setBproperty(stagingToProdLinkPropertyIdToObjMap.get(linkDisplayAttr.getBproperty().getPropertyId()));
				}
				prodLinkDisplayAttr.setBformatAttr(linkDisplayAttr.getBformatAttr());
				prodLinkDisplayAttr.setSeqNum(linkDisplayAttr.getSeqNum());
				prodLinkDisplayAttr.setDisplayWidth(linkDisplayAttr.getDisplayWidth());
				prodLinkDisplayAttr.setItemStateColumn(linkDisplayAttr.getItemStateColumn());
				
				combinedDisplayAttrList.add(prodLinkDisplayAttr);
			}
		}
		
		return newId;
	}

	private static BlinkChildRepository getLinkChildRepository(BlinkRelationship link) {
		// Returns the first child in the set's iteration order; an empty set throws
		// NoSuchElementException.
		Iterator<BlinkChildRepository> linkChildIterator = link.getBlinkChildRepositories().iterator();
		return linkChildIterator .next();
	}

	private static boolean isSameInd(Long ind1, Long ind2) {
		// Null-safe comparison: two nulls are equal, null and a value are not; (1,1) is true and
		// (null,0) false.
		if (ind1 == null) {
			if (ind2 == null) {
				return true;
			} else {
				return false;
			}
		} 
		if (ind2 == null) {
			return false;
		}
		if (ind1.longValue() == ind2.longValue()) {
			return true;
		} 
		return false;
	}

	public List<LabelValueSimpleDTO> getLinksForSyncRepoToProduction(Long repositoryId, Bsession bs) throws Exception {
		List<LabelValueSimpleDTO> objList = new ArrayList<>();
		
		MasterRepositoryObject repo =  rf_.getMasterRepository(repositoryId, bs);
		
		if (repo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		
		if (repo.getMasterRepository().getStagingProductionInd()==null || repo.getMasterRepository().getStagingProductionInd() != EPIMConstants.REPOSITORY_STAGING){
			throw new InvalidParamException("Repository '" + repo.getMasterRepository().getName() + "' is not a staging repository.");
		}
		
		if (repo.getMasterRepository().getStagingProdPartnerRepoId() == null){
			throw new InvalidParamException("Production repository not set for staging repository '" + repo.getMasterRepository().getName() + "'");
		}
		
		MasterRepositoryObject prodRepoObj =  RepositoryFacade.getInstance().getMasterRepository(repo.getMasterRepository().getStagingProdPartnerRepoId(), bs);
		if (prodRepoObj == null){
			throw new ObjNotFoundException("Production Repository", repo.getMasterRepository().getStagingProdPartnerRepoId());
		}
	  // Lists parent links as name and id after the same staging checks as syncRepoToProduction.
	  List<BlinkRelationship> bObjList =  RepositoryLinkFacade.getInstance().getParentLinkRelationshipList(new Long(repositoryId), 0, true, true, bs);
	  if (bObjList != null && bObjList.size()!= 0){
		  for (BlinkRelationship bObj: bObjList){
			  LabelValueSimpleDTO obj = new LabelValueSimpleDTO(bObj.getName(), bObj.getLinkRelationshipId());
			  objList.add(obj);
		  }
	  }
		return objList;
	}

	public SavedSetDTO promoteSavedSet(Long savedSetId, Long repositoryId, Bsession bs) throws Exception {
		 
		MasterDetailObject masterRepo = rf_.getMasterDetail(repositoryId, bs);
		if (masterRepo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		
		// Repositories with no staging indicator or the archive indicator take the pre-staging
		// path; others must be staging with a production partner.
		if ( masterRepo.getMasterRepository().getStagingProductionInd()==null || masterRepo.getMasterRepository().getStagingProductionInd() == EPIMConstants.REPOSITORY_ARCHIVE){
		  
			return promoteSavedSetFromPreStagingToStaging(masterRepo, savedSetId, repositoryId, bs);
		}
		
		if ( masterRepo.getMasterRepository().getStagingProductionInd()!=null && masterRepo.getMasterRepository().getStagingProductionInd() != EPIMConstants.REPOSITORY_STAGING){
			throw new InvalidParamException("Repository " + repositoryId + " is not a staging repository");
		}
		
		if (masterRepo.getMasterRepository().getStagingProdPartnerRepoId() == null){
			throw new InvalidParamException("Repository " + repositoryId + " does not a production repository");
		}
		BsavedSet savedSet = saf_.getSavedSet(savedSetId, bs);
		if (savedSet == null) {
			throw new ObjNotFoundException("SavedSet", savedSetId);
		}

		boolean found = false;
		if (savedSet.getBsavedSetRepos()!=null) {
			// The saved set must list this repository.
			for (BsavedSetRepo savedSetRepo: savedSet.getBsavedSetRepos()) {
				if (savedSetRepo.getBmasterRepository().getRepositoryId().longValue() == repositoryId.longValue()) {
					found = true;
					break;
				}
			}
		}
		
		if ( found == false ) {
			throw new InvalidParamException("SavedSet " + savedSetId + " doesn't belong to repositor " + repositoryId);
		}

		BsavedSet bObj = SavedSetFacade.getInstance().moveRefreshSavedSetToProd(savedSetId, masterRepo.getMasterRepository(), bs);
	
		
		if (bObj == null){
			throw new Exception ("Error promoting saved Set id " + savedSetId);
		}
		return ObjCopyUtil.copyObj(bObj, false);
	}

	public SavedSetDTO promoteSavedSetFromPreStagingToStaging(MasterDetailObject masterRepo, Long savedSetId, Long repositoryId, Bsession bs) throws Exception {

		// Same membership check and move as promoteSavedSet, without the staging-type check.
		if (masterRepo.getMasterRepository().getStagingProdPartnerRepoId() == null){
			throw new InvalidParamException("Repository " + repositoryId + " does not a staging repository");
		}
		BsavedSet savedSet = saf_.getSavedSet(savedSetId, bs);
		if (savedSet == null) {
			throw new ObjNotFoundException("SavedSet", savedSetId);
		}

		boolean found = false;
		if (savedSet.getBsavedSetRepos()!=null) {
			for (BsavedSetRepo savedSetRepo: savedSet.getBsavedSetRepos()) {
				if (savedSetRepo.getBmasterRepository().getRepositoryId().longValue() == repositoryId.longValue()) {
					found = true;
					break;
				}
			}
		}
		
		if ( found == false ) {
			throw new InvalidParamException("SavedSet " + savedSetId + " doesn't belong to repositor " + repositoryId);
		}

		BsavedSet bObj = SavedSetFacade.getInstance().moveRefreshSavedSetToProd(savedSetId, masterRepo.getMasterRepository(), bs);
	
		
		if (bObj == null){
			throw new Exception ("Error promoting saved Set id " + savedSetId);
		}
		return ObjCopyUtil.copyObj(bObj, false);
	}

	public List<ExportTemplateDTO> getRepoValidationModelList(Long repositoryId, Bsession bs) throws Exception {
		List<ExportTemplateDTO> objList = new ArrayList<>();
		
		BmasterRepository repo =  rf_.getMasterRepositoryLite(repositoryId, bs);
		
		if (repo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		 
	  // A single-element list holding the type-101 context.
	  BpubContext bObj =  pubf_.getPubContextByTypeCodeAndRepoId(new Long(101), repositoryId, bs, null);
	  ExportTemplateDTO obj = ObjCopyUtil.copyObj(bObj);
	  objList.add(obj);
		return objList;
	}

	public ExportTemplateNodeDTO getRepoValidationModelNodeTree(Long repositoryId, Bsession bs) throws Exception {
		
		BmasterRepository repo =  rf_.getMasterRepositoryLite(repositoryId, bs);
		
		if (repo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		 
	  BpubContext bObj =  pubf_.getPubContextByTypeCodeAndRepoId(new Long(101), repositoryId, bs, null);
	  HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash = new HashMap<String, HashMap<Long, List<BlinkRelationship>>>();
	  CustomLinkrelObj rootLinkrelObj = new CustomLinkrelObj(bs, repo, null, true, false, bObj, null, repoLinkHash);
	 
	 //set the parent pubContext root to be always selected...
	 rootLinkrelObj.setSelected(true);
	  
	 templateUtil.markExportTemplateNodeTree(rootLinkrelObj, bs);
	  
	 //copy the marked tree....
	 return ObjCopyUtil.copyObj(rootLinkrelObj, true, null, bs);
	}

	public void deleteRepoValidationModel(Long repositoryId, Bsession bs) throws Exception  {
			
	  // Nothing happens when no model exists.
	  BpubContext pc =  pubf_.getPubContextByTypeCodeAndRepoId(new Long(101), repositoryId, bs, null);
	  if (pc == null) {
		  return;
	  }
	  
	  pubf_.deletePubContext(pc.getPubContextId(), bs);
	  return;
	}

	/**
	 * Rebuilds the repository's validation model from a node tree. Marks the root first from the
	 * stored model, then from newObj, collects selected nodes, and stores the model with its
	 * single repository mapping. Without a model, a new type-101 context is created in a
	 * publication group named after the repository group, with a time-based name.
	 */
	public void updateRepoValidationModelNodeTree(Long repositoryId, ExportTemplateNodeDTO newObj, Bsession bs) throws Exception {
		
		BmasterRepository repo =  rf_.getMasterRepositoryLite(repositoryId, bs);
		
		if (repo == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		 
	  BpubContext bObj =  pubf_.getPubContextByTypeCodeAndRepoId(new Long(101), repositoryId, bs, null);
	  HashMap<String, HashMap<Long, List<BlinkRelationship>>> repoLinkHash = new HashMap<String, HashMap<Long, List<BlinkRelationship>>>();
	  CustomLinkrelObj rootLinkrelObj = new CustomLinkrelObj(bs, repo, null, true, false, bObj, null, repoLinkHash);
	 
	 
	 rootLinkrelObj.setSelected(true);
	  
	 LinkrelNode pubConextLinkRelRoot = templateUtil.buildExportNodeTree(rootLinkrelObj.getPubContext(), bs); //tree previously formed
	  
	  //set the root to always selected...
	 if ( rootLinkrelObj != null)
		 rootLinkrelObj.setSelected(true);
	
	  
	 templateUtil.markExportTemplateNode(pubConextLinkRelRoot, rootLinkrelObj, false, false, false, true, bs);
	 
	  
	 LinkrelNode linkRelRoot = templateUtil.buildExportNodeTree(newObj, bs);
	  
	 templateUtil.markExportTemplateNode(linkRelRoot, rootLinkrelObj, true, false, false, false, bs);
	 
	  
	 BpubContextMapRep mapRep = null;
	 // An existing mapping row is reused only when the context has exactly one.
	 if ( bObj != null && bObj.getBpubContextMapReps() != null && bObj.getBpubContextMapReps().size() == 1){
		 mapRep = bObj.getBpubContextMapReps().iterator().next();
		  
	 }
		  
	 ArrayList<BpubCmRepLinkrel> selectedNodeList = new ArrayList<BpubCmRepLinkrel>();
	 templateUtil.getNodeListFromTree(rootLinkrelObj, selectedNodeList, mapRep);
	
		  
	 if ( mapRep == null){
		  mapRep = new BpubContextMapRep();
		  mapRep.setBmasterRepository(repo);
		  
	 }
	 DtoCopyUtil.copyObj(newObj, mapRep, repo, false, bs);
	 
	 HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> pubContextRepToLinkRelationsMap = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
	 pubContextRepToLinkRelationsMap.put(mapRep, selectedNodeList);
		  
	 HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>> pubCmLinkRelToXmlAttrMap =   new HashMap<BpubCmRepLinkrel, List<BpubXmlAttr>>();
	 
		  
	 if ( selectedNodeList != null){
		 // Nodes without a short name get "-1", "-2", ... in list order.
		 int i = -1;
		for (BpubCmRepLinkrel linkRel: selectedNodeList){
			//give nodes without a short name a negative placeholder one
			if (linkRel.getShortName() == null) {
				linkRel.setShortName(String.valueOf(i--));
			}
			List<BpubXmlAttr> xmlAttrList = null;
			if (linkRel.getBpubXmlAttrs()!=null) {
				xmlAttrList = new ArrayList<BpubXmlAttr>(linkRel.getBpubXmlAttrs());
			}
			pubCmLinkRelToXmlAttrMap.put(linkRel, xmlAttrList);
		}
		
	 }
	 
		  
		  if (bObj == null) {
		  	bObj = new BpubContext();
		  	BpubContextGroup pg = null;
		  	boolean needCreate = false;

		  	pg = pubf_.getPubContextGroup(repo.getBrepositoryGroup().getName(), bs) ;
		  	// A same-named group is reused only if its type is 3; otherwise it is renamed with "
		  	// (Orig)" and a new type-3 group created.
		  	if ( pg == null) {
		  		needCreate = true;
		  	} else if ( !Long.valueOf(3).equals(pg.getGroupType())) {
					//rename the existing non-validation group and create a new one
		  		needCreate = true;
		  		pg.setName(pg.getName() + " (Orig)");
		  		pubf_.storePubContextGroup(pg, bs);
		  	}
				
		  	if ( needCreate ) {
		  		pg = new BpubContextGroup();
		  		pg.setName(repo.getBrepositoryGroup().getName());
		  		pg.setDescription("PubContext Group for validation purpose only");
					pg.setGroupType(3L);
		  		pg = pubf_.storePubContextGroup(pg, bs);
		  	}
				
		  	
		  	//append a uniq suffix at end of the name
		  	String validationModelName = "";
		  	long randId = System.currentTimeMillis();
		  	// Name shape is "<repository>_VALIDATION_MODEL_<millis>".
		  	validationModelName = repo.getName() + "_VALIDATION_MODEL_" + String.valueOf(System.currentTimeMillis());
		  	
		  	bObj.setName(validationModelName);
		  	
		  	bObj.setTypeCode(101L);
		  	bObj.setAliasFormatInd(new Long(1));
		  	bObj.setBpubContextGroup(pg);
		  	
		  	
		  	//create the mapping row here manually...
		  	repo.getMasterRepositoryId();
		  	String uuid = DataAccessHelper.generateUUID();
		  	
		  	BpubContextMapRep pcmr  = new BpubContextMapRep(repo,  null, bObj, null, null, null,
						null, null, uuid, null, new Long(0), null, null);
		  	pcmr.setPubContextMapRepId(new Long(randId++));
		  	
		  	Set<BpubContextMapRep> pcmrs = new HashSet<BpubContextMapRep>();
		  	pcmrs.add(pcmr);
		  	
		  	bObj.setBpubContextMapReps(pcmrs);
		  	
		  	HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> contextRepToLinkMap = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
		  	contextRepToLinkMap.put(pcmr, new ArrayList<BpubCmRepLinkrel>());
		  }
		  
		  pubf_.storePubContext(bObj, pubContextRepToLinkRelationsMap,
					pubCmLinkRelToXmlAttrMap, null, false, bs);
	 
	}

	/**
	 * Recursively lists files under the configured calculation JSP directory, or under subDirStr,
	 * turning backslashes into slashes and removing the configured prefix. Results go into
	 * customJspFileNameList, which is also returned; errors are printed and the list so far
	 * returned.
	 */
	public ArrayList<String> getCalculationJspList(ArrayList<String> customJspFileNameList, String subDirStr) {
		
		try {
			File[] files;
			File path;
			String pathStr = "";
			
			if (subDirStr == null || subDirStr.length() ==0) {
				pathStr = envMgr.getConfig("format.attribute.calculation.custom.jsp.path");
				path = new File(pathStr);
			} else {
				path = new File(subDirStr);
			}
			
			
			if (path.exists()) 
			{
				files = path.listFiles();
				for (File file : files) 
				{
					if (file.isFile()) 
					{
						String fileName = file.getAbsolutePath();
						fileName = StringUtils.replace(fileName, "\\", "/");
				 		String prefix = envMgr.getConfig("format.attribute.calculation.custom.jsp.path");
						prefix = FileUtility.getValidPathString(prefix);
						fileName = StringUtils.replace(fileName, prefix, "");
						customJspFileNameList.add(fileName);	
					} else {
						/**
						 * We need to scan all the custom jsp file beneath sub dir too..
						 */
						getCalculationJspList(customJspFileNameList, file.getAbsolutePath());
					}
				}
				return customJspFileNameList;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return customJspFileNameList;
	}

	public PromotionPropertiesConfigDto getPromomtionConfigProperties(Long repositoryId, Bsession bs) throws Exception {
		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		if (repoObj == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		// Parsed from the repository's JSON properties.
		PromotionConfigObj bObj = new PromotionConfigObj(repoObj.getMasterRepository().getJsonProperties());
		return ObjCopyUtil.copyObj(bObj);
	}

	public void updateRepositoryJsonProperties(Long repositoryId, PromotionPropertiesConfigDto newObj, Bsession bs) throws Exception {
		MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
		if (mro == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		PromotionConfigObj bObj = new PromotionConfigObj();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
		// Promotion settings are merged into the existing JSON before storing.
		JSONObject promoObj = JsonPropertiesReader.updatePromotionPropInJson(mro.getMasterRepository().getJsonProperties(), bObj);
		mro.getMasterRepository().setJsonProperties(promoObj.toString());
		rf_.storeMasterRepositoryProperties(mro.getMasterRepository(),bs);
		return;
	}

	public TriggerPropertiesConfigDTO getTriggerConfigProperties(Long repositoryId, Bsession bs) throws ObjNotFoundException, CatalogException {
		MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
		if (repoObj == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		TriggerSettingsConfigObj bObj = new TriggerSettingsConfigObj(repoObj.getMasterRepository().getJsonProperties());
		return ObjCopyUtil.copyObj(bObj);
	}

	/**
	 * Returns an error message instead of throwing for an invalid handler class name; an empty
	 * string means success.
	 */
	public String updateRepositoryJsonTriggerProperties(Long repositoryId, TriggerPropertiesConfigDTO newObj, Bsession bs) throws CatalogException, ObjNotFoundException  {
		MasterRepositoryObject mro = rf_.getMasterRepository(repositoryId, bs);
		String msg = "";
		if (mro == null) {
			throw new ObjNotFoundException("Repository", repositoryId);
		}
		TriggerSettingsConfigObj bObj = new TriggerSettingsConfigObj();
		DtoCopyUtil.copyObj(newObj, bObj, bs);
			
		boolean externalClassNameCheck = isClass(bObj.getExternalHandlerClassName());

		if ( !externalClassNameCheck ) {
			return "Invalid External Handler Class Name.";
		}
		if ( (!StringUtils.equals(String.valueOf(bObj.isTriggerEnabled()), "True")) && (StringUtils.equals(String.valueOf(bObj.isTriggerEnabled()), "False")) ) {
			return "Invalid Trigger Enabled Value.";
		}
		JSONObject triggerObj = JsonPropertiesReader.updateTriggerPropInJson(mro.getMasterRepository().getJsonProperties(), bObj);
		if (triggerObj !=null) {
			mro.getMasterRepository().setJsonProperties(triggerObj.toString());
		}
		rf_.storeMasterRepositoryProperties(mro.getMasterRepository(),bs);
		return msg;
	}

	/**
	 * Blank names, or names with anything but letters and dots, fail before any class loading;
	 * otherwise true only if Class.forName finds the class, which also initializes it.
	 */
	public static boolean isClass(String className) {
	    try {
				if( !StringUtils.isNotBlank(className) ) {
					return false;
				}
				boolean alphaNumericCheck = alphaNumeric(className);
				if ( !alphaNumericCheck ) {
					return false;
				}
	        Class.forName(className);
	        return true;
	    } catch (ClassNotFoundException e) {
	        return false;
	    }
	}

	public static boolean alphaNumeric(String className){
    // Accepts only ASCII letters and dots, so "com.x.Handler" passes and "Handler2" fails; an
    // empty string matches.
    if ( className == null || !className.matches("^[a-zA-Z.]*$")) {
			return false;
		}
		return true;
	}

	public List<RepositoryDTO> getRepositoryList(long profileId, Bsession bs) throws Exception{
		
		List<BmasterRepository> bRepoList = null;
		// profileId 0 means all repositories; returns null when none exist.
		if (profileId != 0) {
			bRepoList = rf_.getRepositoryListByProfileId(profileId, bs);
		} else {
			bRepoList = rf_.getMasterRepositoryList(bs);
		}
		
		List<RepositoryDTO> objList = new ArrayList<RepositoryDTO> ();
		boolean hasAllPermission = false;
		if (bRepoList != null && bRepoList.size()!= 0){
			if( bs.getBuser().getUserId() == 1) {
				hasAllPermission = true;
			} else {
				List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);
				if (groups != null && groups.size() > 0){
					Iterator<Bgroup> iter = groups.iterator();
					while(iter.hasNext() && !hasAllPermission){
						Bgroup group = iter.next();
						if (group.getGroupId() == 1){
							hasAllPermission = true;
						}
					}
				}
			}
			
			if(bRepoList != null && bRepoList.size() > 0) {
				
				for (BmasterRepository bmr : bRepoList) {
					if(bmr == null){
						continue;
					}
					String permissions = null;
					if(hasAllPermission) {
						permissions = convertPermission(new Integer(31743));
					} else {
						permissions = convertPermission(bmr.getPermittedOperation());
					}
					RepositoryDTO rep = ObjCopyUtil.copyObj(bmr, hasAllPermission, permissions, useNativeType);
					objList.add(rep);
				}
			} else {
				return objList;
			}
		} else {
			return null;
		}
		return objList;
	}

	private HashMap<String,String> getDynAssocAttrIdToNameMap(BformatAttr ctrlFmtAttr, String ctrlAttrNodeVal, Bsession bs) throws Exception{
		
		HashMap<String,String> dynAttrIdToNameMap = new HashMap<String,String>();
		// Returns the attributes the control value maps to, keyed by id string; with inheritance
		// on, ancestor codes are queried too. Errors are logged and the partial map returned.
		if (ctrlFmtAttr == null || ctrlAttrNodeVal == null || ctrlAttrNodeVal.equals("")){
			return dynAttrIdToNameMap;
		}
		String code = "";
		try {
			ArrayList<String> cdDetailCodeList = new ArrayList<String>();
			if (ctrlFmtAttr.getBdynAssoc().getInheritInd() != null && ctrlFmtAttr.getBdynAssoc().getInheritInd() == 1) {
				List<BcodeSetDetail> parentList = ProfileFacade.getInstance().getCodeSetDetailParentList(ctrlFmtAttr.getBcodeSet().getCodeSetId(), ctrlAttrNodeVal, bs);
				if (parentList != null && parentList.size() > 0) {
					//When dynamic association inheritInd is ON, we take values for the controlling attribute along with values for its hierarchy 
					Iterator<BcodeSetDetail> pIterator = parentList.iterator();
					BcodeSetDetail cdDetail = null;
					while (pIterator.hasNext()) {
						cdDetail = pIterator.next();
						cdDetailCodeList.add(cdDetail.getCode());
					}
				}
			} 
			cdDetailCodeList.add(ctrlAttrNodeVal);
			//Find out the attributes associated with each value.
			
			BdynAssocAttrMap dynAssocAttrMapObj = null;
			
			for(int i=0;i<cdDetailCodeList.size();i++){
				code = cdDetailCodeList.get(i);
				List<BdynAssocAttrMap> dynAssocAttrMapLiteObjList = ProfileFacade.getInstance().getDynAssocAttrMapLiteObjList(ctrlFmtAttr.getBdynAssoc().getDynAssocId(), code, bs);
				if (dynAssocAttrMapLiteObjList != null && dynAssocAttrMapLiteObjList.size() > 0) {
					Iterator<BdynAssocAttrMap> iterator = dynAssocAttrMapLiteObjList.iterator();
				    while (iterator.hasNext()) {
						dynAssocAttrMapObj = iterator.next(); 
						dynAttrIdToNameMap.put(dynAssocAttrMapObj.getBformatAttr().getFormatAttrId().toString(),dynAssocAttrMapObj.getBformatAttr().getName());
					}
				}		
			}
		} catch(Exception ex){
			getLogger().severe(ex);
		}
		
		return dynAttrIdToNameMap;
	}

	public void updateSearchConfig(SearchConfigDTO newObj, Long searchConfigId, Bsession bs) throws Exception {

		BtextSearchConfig bObj = rf_.getTextSearchConfigById(searchConfigId, true, bs);
		if (bObj == null){
			throw new Exception("Advanced search not found for id " + newObj.getTextSearchConfigId());
		}
		
		if ( bObj.getBmasterRepository() != null) {
			// The DTO's repository id is replaced by the stored configuration's repository.
			newObj.setRepositoryId(bObj.getBmasterRepository().getRepositoryId());
		}
		
		MasterDetailObject modObj = rf_.getMasterDetail(bObj.getBmasterRepository().getMasterRepositoryId(), bs);
		if( modObj == null){
			throw new ObjNotFoundException("Repository", bObj.getBmasterRepository().getMasterRepositoryId());
		}
		DtoCopyUtil.copyObj(newObj, bObj, modObj, true, bs);
		bObj.setTextSearchConfigId(searchConfigId);
		// Each update stores a fresh UUID.
		bObj.setUuid(DataAccessHelper.generateUUID());
		bObj = rf_.storeTextSearchConfig(bObj, bs);
		newObj.setTextSearchConfigId(bObj.getTextSearchConfigId());
	}
}
