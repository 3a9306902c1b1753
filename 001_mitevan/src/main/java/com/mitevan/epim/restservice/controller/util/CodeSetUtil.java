package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.RestServiceUtil;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.CodeSetDetailDTO;
import com.mitevan.epim.restservice.model.DynAssocAttrMapDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdaamSequence;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomLangObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.webapps.webcm.config.delegate.CustomCatAttrMgrUIObj;
import com.mitevan.epim.webapps.webcm.config.delegate.CustomDynAssocAttrMapObj;
import com.mitevan.epim.webapps.webcm.layoutmgr.delegate.PageStatus;
import com.mitevan.epim.webapps.webcm.util.WebAppHelperUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CodeSetUtil extends BaseUtil {
	private static final String CODESET_CSV_FILE_HEADER_CODE = "Code";
	private static final String CODESET_CSV_FILE_HEADER_DESC = "Description";
	private static final String CODESET_CSV_FILE_HEADER_PARENT_CODE = "Parent Code";
	private static final String CODESET_CSV_FILE_HEADER_NAV_IND = "Is_Nav Ind";
	private static final String CODESET_CSV_FILE_HEADER_ALLOW_ASSIGNMENT_IND = "Allow Assignmnet";
	private static final String CODESET_CSV_FILE_HEADER_CODE_OWNER = "Code Owner";
	private static final String CODESET_CSV_FILE_HEADER_USER_GROUP_IND = "User Group IND";
	private static final String CODESET_CSV_FILE_HEADER_SEQ = "Sequence";
	private static final String CODESET_CSV_FILE_HEADER_CODE_P_NAME = "Property Name";
	private static final String CODESET_CSV_FILE_HEADER_CODE_P_TYPE = "Data Type";
	private static final String CODESET_CSV_FILE_HEADER_CODE_P_SIZE = "Data Size";
	private static final String CODESET_CSV_FILE_HEADER_CODE_P_VALUE = "Property Value";
	private static final String CODESET_CSV_FILE_HEADER_CODE_P_CS_NAME = "Property CodeSet Name";
	private static final String CODESET_CSV_FILE_HEADER_CODE_P_DISPLAY_ORDER = "Display Order";
	private static final String CODESET_CSV_FILE_HEADER_ACTIVE = "Is Active";
	private static final String CODESET_CSV_FILE_HEADER_ALL_LANGUAGES = "ALL Languages";
	private static final String CODESET_CSV_FILE_HEADER_CODE_ID = "Code Id";
	private RestServiceUtil restUtil = new RestServiceUtil();
	private SecurityFacade sf_ = SecurityFacade.getInstance();
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private PropertyFacade propf_ = PropertyFacade.getInstance(); 
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private AdminFacade af_ = AdminFacade.getNewInstance();
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private RepoUtil repoUtil = new RepoUtil();
    private Random random = new Random();

    /**
     * This holds the editing state of one code set: the active detail and its property values, a
     * snapshot of both for change detection, and maps of changed, deleted, original, tree and
     * search-result details.
     */
    private class CodeSetChangeObject
	{
		private BcodeSet codeSet = null; //active code set
		public Collection<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();

		private PageStatus ps = null;
		private PageStatus psHistory = null;
		private BcodeSetDetail activeCodeSetDetail = null; //active bcodesetdetail object
		private OrderedHashMap<Long, BpropertyValue> activePropMap = null;
		
		private BcodeSetDetail savedCodeSetDetail = null; //bcodesetdetail object
		HashMap<Long, String> savedPropMap = null;
		//List of repositories that is using this codeset/codesetdetail and the associated permissions
		private OrderedHashMap<Long, String> usedByRepos = new OrderedHashMap<Long, String>();
		
		OrderedHashMap<Long, BcodeSetDetail> deletedHierIdToDetailMap = new OrderedHashMap<Long, BcodeSetDetail>();
		OrderedHashMap<Long, BcodeSetDetail> changedHierIdToDetailMap = new OrderedHashMap<Long, BcodeSetDetail>();
		OrderedHashMap<String, BcodeSetDetail> hierTreeDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
		OrderedHashMap<String, BcodeSetDetail> searchResultDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
		OrderedHashMap<Long, BcodeSetDetail> origHierIdToDetailMap = new OrderedHashMap<Long, BcodeSetDetail>();

		HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
		
		/**
		 * Parameterised constructor for <code>CodeSetChangeObject</code>.
		 * @param codeSet
		 */
		public CodeSetChangeObject(BcodeSet codeSet) {
			this.codeSet = codeSet;
		}

		public BcodeSet getCodeSet() {
			return codeSet;
		}

		
		public Collection<Bproperty> getCodeSetPropertyList() {
			return codeSetPropertyList;
		}

		public void setCodeSetPropertyList(Collection<Bproperty> codeSetPropertyList) {
			this.codeSetPropertyList = codeSetPropertyList;
		}

		public PageStatus getPageStatus() {
			return ps;
		}

		public void setPageStatus(PageStatus ps) {
			this.ps = ps;
		}

		public BcodeSetDetail getActiveCodeSetDetail() {
			return activeCodeSetDetail;
		}

		public void setActiveCodeSetDetail(BcodeSetDetail activeCodeSetDetail) {
			this.activeCodeSetDetail = activeCodeSetDetail;
		}

		public OrderedHashMap<Long, BpropertyValue> getActivePropMap() {
			return activePropMap;
		}
		
		public void clearActivePropMap() {
			activePropMap = null;
		}

		public void setActivePropMap(
				OrderedHashMap<Long, BpropertyValue> activePropMap) {
			this.activePropMap = activePropMap;
		}
		public void setActivePropMap(ArrayList<BpropertyValue> propValList) {
			// The map is always rebuilt. Every code set property is first put with a null value,
			// so keys follow the property list order and properties without a value still appear;
			// the values then overwrite their slots. With no properties the map stays empty and
			// propValList is ignored. Otherwise propValList must be non-null.
			activePropMap = new OrderedHashMap<Long, BpropertyValue>();
			if ((codeSetPropertyList == null) || (codeSetPropertyList.size() <= 0))
				return;
			for (Bproperty bproperty : codeSetPropertyList) {
				activePropMap.put(bproperty.getPropertyId(), null);
			}
			for (BpropertyValue propVal : propValList) {
				activePropMap.put(propVal.getBproperty().getPropertyId(), propVal);
			}		
		}

			
		public void setSavedCodeSetDetail(BcodeSetDetail codeSetDetail) {
			// The snapshot is a new object holding copies of these fields only, so later edits to
			// the active detail leave it unchanged. Ids and other fields are not carried over.
			savedCodeSetDetail = new BcodeSetDetail();
			savedCodeSetDetail.setCode(codeSetDetail.getCode());
			savedCodeSetDetail.setDescription(codeSetDetail.getDescription());
			savedCodeSetDetail.setParentCode(codeSetDetail.getParentCode());
			savedCodeSetDetail.setNavigationElementInd(codeSetDetail.getNavigationElementInd());
			savedCodeSetDetail.setSequenceNum(codeSetDetail.getSequenceNum());
			savedCodeSetDetail.setIsActiveInd(codeSetDetail.getIsActiveInd());
			savedCodeSetDetail.setOwner(codeSetDetail.getOwner());
			savedCodeSetDetail.setUserGroupInd(codeSetDetail.getUserGroupInd());
		}

		
		public void setSavedPropMap(OrderedHashMap<Long, BpropertyValue> activePropMap) {

			// Only the text of each value is kept, so comparison is by value string. Properties
			// with no value keep their key mapped to null.
			savedPropMap = new HashMap<Long, String>();
			for (Map.Entry<Long, BpropertyValue> val : activePropMap.entrySet()) {
				BpropertyValue propVal = val.getValue();
				savedPropMap.put(val.getKey(), (propVal == null) ? null : propVal.getPropertyValue());
			}
		}
		
		/**
		 * returns true if the active code set detail and its property values match the saved ones.
		 * 
		 * @return boolean
		 */
		public boolean compareActiveToSavedCodeSetDetail(ArrayList<CustomLangObj> customLangObjList) {
			// Null strings compare as "" and null numbers as the sentinel below, so null and empty
			// text count as equal. The first difference returns false, and any exception, such as
			// a snapshot never set, also yields false rather than propagating.
			boolean isSame = true;
			String val1, val2;
			Long val1Long, val2Long;
			try {
				val1 = (savedCodeSetDetail.getCode() == null) ? "" : savedCodeSetDetail.getCode();
				val2 = (activeCodeSetDetail.getCode() == null) ? "" : activeCodeSetDetail.getCode();
				isSame = val1.equals(val2);
				if (isSame == false)
					return false;
				val1 = (savedCodeSetDetail.getDescription() == null) ? "" : savedCodeSetDetail.getDescription();
				val2 = (activeCodeSetDetail.getDescription() == null) ? "" : activeCodeSetDetail.getDescription();
				isSame = val1.equals(val2);
				if (isSame == false)
					return false;
				// Get the langs
				String savedLangInfo = WebAppHelperUtil.convertMultiLangObj2JSON(customLangObjList, savedCodeSetDetail, "description");
				val1 = (savedLangInfo == null) ? "" : savedLangInfo;
				isSame = val1.equals((savedCodeSetDetail == null) ? "" : savedCodeSetDetail);
				if (isSame == false)
					return false;
	
				val1 = (savedCodeSetDetail.getParentCode() == null) ? "" : savedCodeSetDetail.getParentCode();
				val2 = (activeCodeSetDetail.getParentCode() == null) ? "" : activeCodeSetDetail.getParentCode();
				isSame = val1.equals(val2);
				if (isSame == false)
					return false;
					
				// Null indicators are replaced by -9999999 before comparing, so two nulls match; a
				// stored value of exactly -9999999 also matches a null.
				val1Long = (savedCodeSetDetail.getNavigationElementInd() == null) ? new Long(-9999999) : savedCodeSetDetail.getNavigationElementInd();
				val2Long = (activeCodeSetDetail.getNavigationElementInd() == null) ? new Long(-9999999) : activeCodeSetDetail.getNavigationElementInd();
				isSame = val1Long.equals(val2Long);
				if (isSame == false)
					return false;
					
				val1Long = (savedCodeSetDetail.getSequenceNum() == null) ? new Long(-9999999) : savedCodeSetDetail.getSequenceNum();
				val2Long = (activeCodeSetDetail.getSequenceNum() == null) ? new Long(-9999999) : activeCodeSetDetail.getSequenceNum();
				isSame = val1Long.equals(val2Long);
				if (isSame == false)
					return false;
					
				val1Long = (savedCodeSetDetail.getIsActiveInd() == null) ? new Long(-9999999) : savedCodeSetDetail.getIsActiveInd();
				val2Long = (activeCodeSetDetail.getIsActiveInd() == null) ? new Long(-9999999) : activeCodeSetDetail.getIsActiveInd();
				isSame = val1Long.equals(val2Long);
				if (isSame == false)
					return false;
					
				val1Long = (savedCodeSetDetail.getUserGroupInd() == null) ? new Long(-9999999) : savedCodeSetDetail.getUserGroupInd();
				val2Long = (activeCodeSetDetail.getUserGroupInd() == null) ? new Long(-9999999) : activeCodeSetDetail.getUserGroupInd();
				isSame = val1Long.equals(val2Long);
				if (isSame == false)
					return false;
					
				val1 = (savedCodeSetDetail.getOwner() == null) ? "" : savedCodeSetDetail.getOwner();
				val2 = (activeCodeSetDetail.getOwner() == null) ? "" : activeCodeSetDetail.getOwner();
				isSame = val1.equals(val2);
				if (isSame == false)
					return false;
	
				// With no code set properties the result rests on the field checks alone.
				if ((codeSetPropertyList == null) || (codeSetPropertyList.size() <= 0))
					return isSame;
				// A property missing from either map and one whose value is null or "" are treated
				// the same. Properties outside codeSetPropertyList are never compared.
				for (Bproperty bproperty : codeSetPropertyList) {
					BpropertyValue propVal = activePropMap.get(bproperty.getPropertyId());	
					val2 = savedPropMap.get(bproperty.getPropertyId());
					if (propVal == null)
						val1 = "";
					else
						val1 = (propVal.getPropertyValue() == null) ? "" : propVal.getPropertyValue();
					if (val2 == null)	
						val2 = "";
					isSame = val1.equals(val2);
					if (isSame == false)
						return false;
				}
			} catch (Exception e) {
				return false;
			}
			return isSame;		
		}

		public OrderedHashMap<Long, String> getUsedByRepos() {
			return usedByRepos;
		}

		public void setUsedByRepos(OrderedHashMap<Long, String> usedByRepos) {
			this.usedByRepos = usedByRepos;
		}

		public PageStatus getPsHistory() {
			return psHistory;
		}

		public void setPsHistory(PageStatus psHistory) {
			this.psHistory = psHistory;
		}
		
		public BcodeSetDetail getSavedCodeSetDetail() {
			return savedCodeSetDetail;
		}

		public OrderedHashMap<Long, BcodeSetDetail> getDeletedHierIdToDetailMap() {
			return deletedHierIdToDetailMap;
		}
		
		public OrderedHashMap<Long, BcodeSetDetail> getChangedHierIdToDetailMap() {
			return changedHierIdToDetailMap;
		}
		
		public OrderedHashMap<String, BcodeSetDetail> getHierTreeDetailMap() {
			return hierTreeDetailMap;
		}

		public void setHierTreeDetailMap(
				OrderedHashMap<String, BcodeSetDetail> hierTreeDetailMap) {
			this.hierTreeDetailMap = hierTreeDetailMap;
		}

		public OrderedHashMap<String, BcodeSetDetail> getSearchResultDetailMap() {
			return searchResultDetailMap;
		}

		public void setSearchResultDetailMap(
				OrderedHashMap<String, BcodeSetDetail> searchResultDetailMap) {
			this.searchResultDetailMap = searchResultDetailMap;
		}

		public HashMap<String, ArrayList<BpropertyValue>> getDetailCodeIdToCodeSetPropertyValueListMap() {
			return detailCodeIdToCodeSetPropertyValueListMap;
		}

		public void setDetailCodeIdToCodeSetPropertyValueListMap(
				HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap) {
			this.detailCodeIdToCodeSetPropertyValueListMap = detailCodeIdToCodeSetPropertyValueListMap;
		}

		public OrderedHashMap<Long, BcodeSetDetail> getOrigHierIdToDetailMap() {
			return origHierIdToDetailMap;
		}

		public void setOrigHierIdToDetailMap(
				OrderedHashMap<Long, BcodeSetDetail> origHierIdToDetailMap) {
			this.origHierIdToDetailMap = origHierIdToDetailMap;
		}	}
	
	/**
	 * Get Code set details for the specified code set id and the parent code.
	 *
	 * @param Long - codeSetId
	 * @param String - parentCode
	 * @param boolean - getChildCount
	 * @param Long - fetchTypeCode
	 * @param Bsession - bs
	 * @return List<CodeSetDetailDTO>, or null when there are no details
	 * @throws Exception
	 */
	public List<CodeSetDetailDTO> getCodeSetDetailList(Long codeSetId, String parentCode,
			boolean getChildCount, Long fetchTypeCode, Bsession bs) throws Exception {
		// The not-found check runs outside the try, so ObjNotFoundException reaches the caller
		// unchanged. Only CatalogException is rewrapped, as a plain Exception carrying its last
		// message.
		List<CodeSetDetailDTO> objList = new ArrayList<CodeSetDetailDTO>();
		//First check whether codeset exist.  If not, return not found error.
		BcodeSet codeSet = pf_.getCodeSet(codeSetId, bs);
		if (codeSet == null)
			throw new ObjNotFoundException("Codeset", codeSetId);		
		try {				
	        List<BcodeSetDetail> bObjList = null;
	        // A fetchTypeCode of 1 selects the overload that takes two extra null arguments; null
	        // or any other value uses the three-argument call.
	        if (fetchTypeCode != null && fetchTypeCode.intValue() == 1) {
	        	bObjList = pf_.getCodeSetDetailList(codeSetId, parentCode, null, null, bs);
	        } else {
	        	bObjList = pf_.getCodeSetDetailList(codeSetId, parentCode, bs);
	         }

			// No details gives null, not an empty list, so callers must check for null.
			if ((bObjList == null) || (bObjList.size() == 0))
				return null;
			/* Map detail code set id and property Values */
			HashMap<Long, ArrayList<BpropertyValue>> csdIdMapToPropValue = new HashMap<Long, ArrayList<BpropertyValue>>();
			
			// Properties are read once for the code set and all their values in one call, then
			// grouped by object id. This avoids a lookup per detail. Each group is matched to a
			// detail through its code set detail id.
			List<Bproperty> propertyList = propf_.getPropertyList("BcodeSet", codeSetId, bs);
			if  (propertyList != null && propertyList.size() > 0) {
				List<BpropertyValue> propValueList = propf_.getPropertyValueList(propertyList, "BcodeSetDetail", bs);
				if ((propValueList != null) && (propValueList.size() >0)) {
					Iterator<BpropertyValue> iter = propValueList.iterator();
					while (iter.hasNext()) {
						BpropertyValue pv = iter.next();
						ArrayList<BpropertyValue> thisPvList = csdIdMapToPropValue.get(pv.getObjectId());
						if (thisPvList == null)
							thisPvList = new ArrayList<BpropertyValue>();
						thisPvList.add(pv);
						csdIdMapToPropValue.put(pv.getObjectId(), thisPvList);
					}
				}
			}
			
			for (BcodeSetDetail bObj : bObjList) {
				if (propertyList != null) {
					// Each detail gets its own set, so no two details share one mutable
					// collection.
					HashSet<Bproperty> aSet = new HashSet<Bproperty>();
					aSet.addAll(propertyList);
					bObj.setBproperties(aSet);
				}
				// This is null for a detail with no property values.
				ArrayList<BpropertyValue> propValueList = csdIdMapToPropValue.get(bObj.getCodeSetDetailId());
				CodeSetDetailDTO obj = ObjCopyUtil.copyObj(bObj, propValueList);
				
				if (getChildCount) {
					// This makes one extra call per detail, and only when child counts are
					// requested.
					int childCount = pf_.getCodeSetDetailChildCount(codeSetId, obj.getCode(), bs);
					obj.setChildCount((long)childCount);
				}
				objList.add(obj);
			}

		} catch (CatalogException e) {
	  		throw new Exception(e.getLastMessage());
		}  

        return objList;        
	}
	
	/**
	 * Get repositories and the allowed operations for the specified codeset.
	 *
	 * @param Long - codeSetId
	 * @param Bsession - bs
	 * @return List<RepositoryDTO>
	 * @throws Exception
	 */
	public List<RepositoryDTO> getCodeSetRepoList(Long codeSetId, Bsession bs) throws Exception {
		// This always returns a list, empty when no repository uses the code set. bs must carry a
		// user.
		List<RepositoryDTO> objList = new ArrayList<RepositoryDTO>();
		BcodeSet bObj = pf_.getCodeSet(codeSetId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset", codeSetId);
			
        HashMap<Long, BmasterRepository> repoMap = rf_.getRepositoryListByAssociatedCodeSet(codeSetId, bs);
		// Check to see if the user is super user
		boolean hasAllPermission = false;
		if (bs.getBuser().getUserId().longValue() == 1) {
			// Super user == all permission
			hasAllPermission = true;
		} else {
			List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);
			if ((groups != null) && (groups.size() > 0)) {
				Iterator<Bgroup> iter = groups.iterator();
				// The scan stops at the first group with id 1.
				while (iter.hasNext() && (hasAllPermission == false)) {
					Bgroup group = iter.next();
					if (group.getGroupId().longValue() == 1)
						hasAllPermission = true;
				}
			}	
		}
		if ((repoMap != null) && (repoMap.size() > 0)) {
			Iterator<BmasterRepository> iter = repoMap.values().iterator();
			while (iter.hasNext()) {
				BmasterRepository bmr = iter.next();
				// Null entries in the repository map are skipped.
				if (bmr == null)
					continue;
				String permissions = null;
				if (hasAllPermission == true)
					permissions = repoUtil.convertPermission(new Integer(31743));
				else
					permissions = repoUtil.convertPermission(bmr.getPermittedOperation());
				RepositoryDTO rep = ObjCopyUtil.copyObj(bmr, hasAllPermission, permissions, repoUtil.isUseNativeType());		
				objList.add(rep);
			}
			
			return objList;
		}
			
		return objList;
	}

	/**
	 * Set the properties of the specified code set on the code set object.
	 *
	 * @param BcodeSet - bObj
	 * @param Bsession - bs
	 * @return void
	 * @throws Exception
	 */
	public void getCodeSetProperties(BcodeSet bObj, Bsession bs) throws Exception {
		HashSet<Bproperty> aSet = null;
		// When the code set has no properties, the field is set to null rather than an empty set.
		List<Bproperty> propertyList = propf_.getPropertyList("BcodeSet", bObj.getCodeSetId(), bs);
		if  (propertyList != null && propertyList.size() > 0) {
			aSet = new HashSet<Bproperty>();
			aSet.addAll(propertyList);
			bObj.setBproperties(aSet);
		} else {
			bObj.setBproperties(null);
		}
		
	}
	/**
	 * Remove the specified detail code for the given code set from the specified repositories.
	 * Every specified repository must exist.
	 *
	 * @param Long - codeSetDetailId
	 * @param ArrayList<Long> - repoIdList
	 * @param boolean - clearCache
	 * @param Bsession - bs
	 * @return void
	 * @throws Exception
	 */
	public void deleteCodeSetDetail(Long codeSetDetailId, ArrayList<Long>repoIdList, boolean clearCache, Bsession bs) throws Exception {
		// Every repository id is checked before the delete call, so one unknown id throws
		// ObjNotFoundException and nothing is deleted. A null list skips the check and is passed
		// on as null.
		BcodeSetDetail codeSetDetail = pf_.getCodeSetDetail(codeSetDetailId, bs);
		if (codeSetDetail == null)
			throw new ObjNotFoundException("Code set detail", codeSetDetailId);
      	if (repoIdList != null) {
      		Iterator<Long> iter = repoIdList.iterator();
      		while (iter.hasNext() == true) {
	      		Long id = iter.next();
	      		MasterRepositoryObject repo = rf_.getMasterRepository(id, bs);
	      		if (repo == null)
					throw new ObjNotFoundException("Repository", id);     			
      		}
      	}
      	pf_.deleteCodeSetDetail(codeSetDetail, repoIdList, bs, clearCache);		
	}
	/**
	 * Get dynamic attribute mapping list for the specified detail code for the given code
	 * set.
	 *
	 * @param Long - dynAssocId
	 * @param String - codeSetDetail
	 * @param Bsession - bs
	 * @return ArrayList<DynAssocAttrMapDTO> daamDTO List
	 * @throws Exception
	 */
	public ArrayList<DynAssocAttrMapDTO> getDynAssocAttrMapList(Long dynAssocId, String codeSetDetail, Bsession bs) throws Exception {
	    ArrayList<DynAssocAttrMapDTO> objList = new ArrayList<DynAssocAttrMapDTO>();
		
       // dynAssocId must be non-null, since it is turned into a string here.
       CustomCatAttrMgrUIObj customCatAttrMgrUIObj = new CustomCatAttrMgrUIObj(dynAssocId.toString(), codeSetDetail, bs);
       /* Get the dynamic attribute mappings for the specified code set detail */
       Collection<CustomDynAssocAttrMapObj> attrMapObjList = getDynAssocAttrMapListForCodeSetDetail(codeSetDetail, customCatAttrMgrUIObj, bs);	   
       if (attrMapObjList != null) {
		    for (CustomDynAssocAttrMapObj srcObj : attrMapObjList) {
		    	DynAssocAttrMapDTO obj = ObjCopyUtil.copyObj(srcObj);
		    	objList.add(obj);
		    }
       }
       /* Get the inherited dynamic attribute mappings, keyed by the detail code they come from */
       HashMap<String, Collection<CustomDynAssocAttrMapObj>>  attrMapObjHash = getInheritedDynAssocAttrMapHashMap(codeSetDetail, customCatAttrMgrUIObj, bs);
	   if (attrMapObjHash != null) {
		   // HashMap key order is not fixed, so inherited entries arrive in any order;
		   // orderMappingList below is applied afterwards. An inherited code with no mappings
		   // still adds a placeholder holding only dynAssocId and the code, so its source still
		   // shows in the result.
		   for  (String detailCode : attrMapObjHash.keySet()) {
			   attrMapObjList = attrMapObjHash.get(detailCode);
			   if ((attrMapObjList == null) || (attrMapObjList.size() == 0)) {
				    DynAssocAttrMapDTO obj = new DynAssocAttrMapDTO();
				    obj.setDynAssocId(dynAssocId);
					obj.setInheritedFromCode(detailCode);
					obj.setInherited(true);
					objList.add(obj);
			   } else {
				   for (CustomDynAssocAttrMapObj srcObj : attrMapObjList) {
				    	DynAssocAttrMapDTO obj = ObjCopyUtil.copyObj(srcObj);
						obj.setInheritedFromCode(detailCode);
						obj.setInherited(true);
						objList.add(obj);
				    }
			   }
		   }
	   }
	   
	   /* Order the list */
	   List<BdaamSequence> daamSeqList = customCatAttrMgrUIObj.getDaamSeqList(codeSetDetail);
	   orderMappingList(daamSeqList, objList);
	    return objList;
	}
	
}
