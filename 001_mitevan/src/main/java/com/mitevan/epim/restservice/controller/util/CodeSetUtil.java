/*
 * Handles code set operations for the REST controllers: reading, creating, updating and deleting
 * code sets, detail codes, properties and their values, listing dynamic attribute mappings, and
 * exporting or importing code sets as CSV, XLS or XLSX files. DTOs are converted with DtoCopyUtil
 * and ObjCopyUtil, and persistence is left to ProfileFacade and PropertyFacade. updateCodeSet
 * replays move, copy, delete, add and edit actions on an in-memory CodeSetChangeObject, which
 * storeCodeSetObj then stores together with a map of renamed and deleted codes. Exports walk
 * details in tree order and write a header row, then data rows; imports read the uploaded file
 * into a map of details by code and store the code set in one facade call.
 */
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
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.CodeSetDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.shared.model.BcodeSetLevel;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.extensions.CustomPropertyRuleObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import com.mitevan.epim.restservice.model.CodeSetDetailUpdateDTO;
import com.mitevan.epim.restservice.model.CodeSetUpdateDTO;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.util.regex.Pattern;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.restservice.model.CodeSetTypeDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.StringUtils;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.File;
import java.util.Locale;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.CellFormat;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.web.multipart.MultipartFile;
import com.csvreader.CsvReader;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.CellValue;
import com.mitevan.epim.restservice.model.CodeSetTypeUpdateDTO;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.stream.Collectors;

/**
 * Each public method loads what it needs through the facades held in the fields below.
 * updateCodeSet keeps its working state in a fresh CodeSetChangeObject per call, and the export
 * and import methods keep theirs in local maps, so no code set data stays on the instance between
 * calls.
 */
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
    /**
     * Static and shared by every instance. The methods below read these settings from it: the
     * export output path, the import/export encoding, the multi-language flag, the upload
     * directory and the upload size limit.
     */
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private RepoUtil repoUtil = new RepoUtil();
    /**
     * Feeds getNextId, which turns its values into negative temporary ids for details copied
     * during updateCodeSet; every call on this instance draws from the same sequence.
     */
    private Random random = new Random();

    /**
     * Working copy of one code set while updateCodeSet replays its actions. It holds the code set,
     * its property definitions, the detail tree keyed by code, and maps of changed and deleted
     * details keyed by id. Actions change these maps in order, so each action sees the effect of
     * the earlier ones. storeCodeSetObj then reads the changed, deleted and original maps to store
     * the result and to work out which codes were renamed.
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
		
		/**
		 * Details removed by delete actions, keyed by detail id. calDeleteChildren adds their
		 * descendants here. The whole map goes to the facade on each delete and is read again by
		 * getModifiedCodes at store time.
		 */
		OrderedHashMap<Long, BcodeSetDetail> deletedHierIdToDetailMap = new OrderedHashMap<Long, BcodeSetDetail>();
		/**
		 * Details that must be stored, keyed by detail id. Moves, copies, adds, edits, child
		 * renames and sibling renumbering all put their detail here, and storeCodeSetObj stores
		 * exactly these values.
		 */
		OrderedHashMap<Long, BcodeSetDetail> changedHierIdToDetailMap = new OrderedHashMap<Long, BcodeSetDetail>();
		/**
		 * Current tree keyed by code. Every rename removes the old key and puts the new one, so
		 * later actions in the same request see earlier actions in their lookups by code,
		 * duplicate checks and sibling searches.
		 */
		OrderedHashMap<String, BcodeSetDetail> hierTreeDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
		OrderedHashMap<String, BcodeSetDetail> searchResultDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
		/**
		 * Details as loaded before any action, keyed by id. getModifiedCodes compares against the
		 * codes here to find renames.
		 */
		OrderedHashMap<Long, BcodeSetDetail> origHierIdToDetailMap = new OrderedHashMap<Long, BcodeSetDetail>();

		/**
		 * Property values to store, keyed by the detail id as text (for example "-5" for a newly
		 * added detail), not by detail code.
		 */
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
		/**
		 * Builds a fresh map keyed by property id with one entry per code set property. All
		 * entries start as null and are then filled from the given values, so a property without a
		 * stored value still appears, with a null value. Example: properties 4 and 7 with a value
		 * only for 7 give {4=null, 7=value}. With no code set properties the map stays empty.
		 * Values for property ids outside the code set list are still added, after the null
		 * entries.
		 */
		public void setActivePropMap(ArrayList<BpropertyValue> propValList) {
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

			
		/**
		 * Takes a snapshot into a new object instead of keeping the reference, so later changes to
		 * the active detail cannot alter the saved copy. Only the fields that
		 * compareActiveToSavedCodeSetDetail checks are copied: code, description, parent code,
		 * navigation indicator, sequence, active indicator, owner and user/group indicator.
		 */
		public void setSavedCodeSetDetail(BcodeSetDetail codeSetDetail) {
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

		
		/**
		 * Keeps only each value's text keyed by property id, not the BpropertyValue objects, so
		 * edits to those objects after the snapshot do not show up in it. A property mapped to
		 * null keeps a null text.
		 */
		public void setSavedPropMap(OrderedHashMap<Long, BpropertyValue> activePropMap) {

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
			// Compares field by field and returns false at the first difference. Null strings
			// count as "" and null numbers as a fixed placeholder number on both sides, so a field
			// that is null in both objects matches. Any exception, for example when no snapshot
			// was taken and savedCodeSetDetail is null, makes the result false.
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
	
				// With no code set properties, the detail fields alone decide. Otherwise each
				// property is compared by value text. A missing active value, a null value and a
				// missing saved text all count as "", so a property cleared to empty matches one
				// that was never set.
				if ((codeSetPropertyList == null) || (codeSetPropertyList.size() <= 0))
					return isSame;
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
		// The result is built in three steps: load the details under parentCode, load all detail
		// values of the code set's properties in one bulk call and group them by detail id, then
		// copy each detail with its values into a DTO. The code set check runs before the try
		// block, so a missing code set surfaces as ObjNotFoundException and not through the
		// CatalogException conversion below.
		List<CodeSetDetailDTO> objList = new ArrayList<CodeSetDetailDTO>();
		//First check whether codeset exist.  If not, return not found error.
		BcodeSet codeSet = pf_.getCodeSet(codeSetId, bs);
		if (codeSet == null)
			throw new ObjNotFoundException("Codeset", codeSetId);		
		try {				
	        List<BcodeSetDetail> bObjList = null;
	        // fetchTypeCode 1 selects the five-argument facade lookup with two null arguments;
	        // null or any other value uses the three-argument lookup.
	        if (fetchTypeCode != null && fetchTypeCode.intValue() == 1) {
	        	bObjList = pf_.getCodeSetDetailList(codeSetId, parentCode, null, null, bs);
	        } else {
	        	bObjList = pf_.getCodeSetDetailList(codeSetId, parentCode, bs);
	         }

			// No details yields null, not an empty list, so callers must check for null.
			if ((bObjList == null) || (bObjList.size() == 0))
				return null;
			/* Map detail code set id and property Values */
			HashMap<Long, ArrayList<BpropertyValue>> csdIdMapToPropValue = new HashMap<Long, ArrayList<BpropertyValue>>();
			
			List<Bproperty> propertyList = propf_.getPropertyList("BcodeSet", codeSetId, bs);
			if  (propertyList != null && propertyList.size() > 0) {
				List<BpropertyValue> propValueList = propf_.getPropertyValueList(propertyList, "BcodeSetDetail", bs);
				if ((propValueList != null) && (propValueList.size() >0)) {
					Iterator<BpropertyValue> iter = propValueList.iterator();
					while (iter.hasNext()) {
						BpropertyValue pv = iter.next();
						// Groups the bulk result by the detail id held in objectId: values with
						// objectId 5, 5 and 7 become {5=[v1, v2], 7=[v3]}. A detail with no entry
						// gets a null list in the copy below.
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
					// Each detail gets its own set holding the code set's property definitions, so
					// no two details share one set instance.
					HashSet<Bproperty> aSet = new HashSet<Bproperty>();
					aSet.addAll(propertyList);
					bObj.setBproperties(aSet);
				}
				ArrayList<BpropertyValue> propValueList = csdIdMapToPropValue.get(bObj.getCodeSetDetailId());
				CodeSetDetailDTO obj = ObjCopyUtil.copyObj(bObj, propValueList);
				
				// Child counts cost one facade call per detail, so they are fetched only when
				// getChildCount is true; otherwise childCount stays unset in the DTO.
				if (getChildCount) {
					int childCount = pf_.getCodeSetDetailChildCount(codeSetId, obj.getCode(), bs);
					obj.setChildCount((long)childCount);
				}
				objList.add(obj);
			}

		} catch (CatalogException e) {
	  		// CatalogException from the facades becomes a plain Exception carrying only its last
	  		// message; other exceptions pass through unchanged.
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
		List<RepositoryDTO> objList = new ArrayList<RepositoryDTO>();
		BcodeSet bObj = pf_.getCodeSet(codeSetId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset", codeSetId);
			
        HashMap<Long, BmasterRepository> repoMap = rf_.getRepositoryListByAssociatedCodeSet(codeSetId, bs);
		// Check to see if the user is super user
		boolean hasAllPermission = false;
		// User id 1, or membership in group id 1, gives full permission, and the group loop stops
		// at the first match. With full permission, every repository's own permitted operations
		// are replaced by one fixed permission mask.
		if (bs.getBuser().getUserId().longValue() == 1) {
			// Super user == all permission
			hasAllPermission = true;
		} else {
			List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);
			if ((groups != null) && (groups.size() > 0)) {
				Iterator<Bgroup> iter = groups.iterator();
				while (iter.hasNext() && (hasAllPermission == false)) {
					Bgroup group = iter.next();
					if (group.getGroupId().longValue() == 1)
						hasAllPermission = true;
				}
			}	
		}
		// Null entries in the repository map are skipped. With no repositories the method returns
		// the empty list, the same way the loop branch does when it finishes.
		if ((repoMap != null) && (repoMap.size() > 0)) {
			Iterator<BmasterRepository> iter = repoMap.values().iterator();
			while (iter.hasNext()) {
				BmasterRepository bmr = iter.next();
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
		// Sets the code set's property set to null, not to an empty set, when it has no
		// properties, so callers such as getCodeSetPropertyList and
		// updateCodeSetDetailPropertyValue test for null.
		HashSet<Bproperty> aSet = null;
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
		// Checks the detail and then every listed repository before the facade delete, so one
		// unknown repository id aborts the call before anything is removed. A null list skips the
		// repository check and is passed to the facade as is.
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
	    // The list is built from the detail's own mappings, then from each ancestor's inherited
	    // mappings, then reordered by the stored sequence. customCatAttrMgrUIObj is shared by all
	    // three steps, so they read the same association and detail context.
	    ArrayList<DynAssocAttrMapDTO> objList = new ArrayList<DynAssocAttrMapDTO>();
		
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
	   // Inherited entries are tagged with the ancestor code they come from. An ancestor with no
	   // mappings still yields one placeholder DTO holding only the association id, the ancestor
	   // code and the inherited flag, so the caller can show that ancestor. Ancestors come in
	   // HashMap iteration order, not tree order.
	   if (attrMapObjHash != null) {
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
	   // The reordered list replaces objList only when a stored sequence exists. With no sequence,
	   // the original order is returned: own mappings first, then inherited ones.
	   ArrayList<DynAssocAttrMapDTO> orderedList = orderMappingList(daamSeqList, objList);
	   if (orderedList != null && daamSeqList != null && daamSeqList.size() > 0)
		   objList = orderedList;
	    return objList;
	}
	

	public void createCodeSet(CodeSetDTO newCodeSet, Bsession bs)
			throws Exception {
		// Creation runs in this order: validate the name, copy the DTO onto a new BcodeSet, check
		// type, path code, delimiter and levels, build property values per detail, store
		// everything in one storeTaxonomySubSet call, and copy the new id back to the DTO.
		BcodeSet bObj = null;

		if (newCodeSet == null || newCodeSet.getName() == null
				|| newCodeSet.getName().length() == 0) {
			throw new ObjRequiredException("CodeSet name");
		} else {
			boolean isNew = false;
			// Ids on the code set, its properties and its details are cleared, so ids sent by the
			// client are never used.
			newCodeSet.setCodeSetId(null);
			bObj = new BcodeSet();
			isNew = true;
			// also need to reset property and codeSetDetail's id to null in case
			// the client does not.
			if (newCodeSet.getPropertyList() != null) {
				for (PropertyDTO obj : newCodeSet.getPropertyList())
					obj.setPropertyId(null);
			}

			if (newCodeSet.getCodeSetDetailList() != null) {
				for (CodeSetDetailDTO obj : newCodeSet.getCodeSetDetailList())
					obj.setCodeSetDetailId(null);
			}

			DtoCopyUtil.copyObj(newCodeSet, bObj, bs);

			BcodeSetType codeSetType = null;

			// A null or zero type id is rejected, and a non-zero id must name an existing type.
			if (newCodeSet.getCodeSetTypeId() == null
					|| newCodeSet.getCodeSetTypeId().intValue() == 0) {
				throw new ObjRequiredException("Codeset type");
			} else {
				codeSetType = pf_.getCodeSetType(newCodeSet.getCodeSetTypeId(),
						bs);
				if (codeSetType == null)
					throw new ObjNotFoundException("Codeset type",
							newCodeSet.getCodeSetTypeId());
				bObj.setBcodeSetType(codeSetType);
				// A missing pathCode defaults to 2 and must be in
				// EPIMConstants.getCodeSetPathCodeSet(). pathCode 2 also requires a delimiter.
				if (bObj.getPathCode() == null)
					bObj.setPathCode(2L);
				if (!EPIMConstants.getCodeSetPathCodeSet().contains(
						bObj.getPathCode()))
					throw new InvalidParamException("pathCode '"
							+ bObj.getPathCode() + "' is not valid");

				if (bObj.getPathCode().intValue() == 2
						&& bObj.getDelimiter() == null)
					throw new ObjRequiredException("Delimiter");
				// If the DTO carries no levels but a non-zero numLevels, levels are generated. If
				// it carries levels, numLevels is overwritten with their count, so explicit levels
				// win over numLevels.
				if (bObj.getBcodeSetLevels() == null
						|| bObj.getBcodeSetLevels().size() == 0) {
					if (newCodeSet.getNumLevels() != null
							&& newCodeSet.getNumLevels().intValue() != 0) {
						Set<BcodeSetLevel> codeSetLevelSet = new HashSet<BcodeSetLevel>();
						bObj.setBcodeSetLevels(codeSetLevelSet);
						// Generated levels get ids 0, -1, -2 … and level numbers from 1: numLevels
						// 3 gives ids 0, -1, -2, numbers 1, 2, 3 and names L1, L2, L3.
						for (int i = 0; i < newCodeSet.getNumLevels().intValue(); i++) {
							BcodeSetLevel level = new BcodeSetLevel();
							level.setCodeSetLevelId((0l - i));
							level.setLevelNum((long) i + 1);
							level.setLevelName("L"
									+ level.getLevelNum().toString());
							codeSetLevelSet.add(level);
						}
					}
				} else {
					bObj.setNumLevels((long) bObj.getBcodeSetLevels().size());
				}

				// A type whose hierarchy indicator is non-zero needs a level count. For example, a
				// hierarchy type with numLevels missing and no levels in the DTO is rejected here.
				if (bObj.getBcodeSetType().getHierarchyInd().intValue() != 0
						&& (bObj.getNumLevels() == null || bObj.getNumLevels().intValue() == 0)) {
					throw new InvalidParamException(
							"Number of code set level need to be specified for Hierarchy type code set.");
				}
				ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = null;
				// isNew is set to true above, so on this path the code set rule list starts empty.
				if (isNew)
					codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
				else
					propf_.getCustomPropertyRuleObjectList("BcodeSet",
							newCodeSet.getCodeSetId(), true, true, bs);

				// Build detailCodeIdToCodeSetPropertyValueListMap
				HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
				if (newCodeSet.getCodeSetDetailList() == null) {
					// No property value in code set detail.
				} else {
					HashMap<String, Bproperty> propKeyIdHash = new HashMap<String, Bproperty>();
					if (bObj.getBproperties() != null) {
						for (Bproperty prop : bObj.getBproperties()) {
							propKeyIdHash.put(prop.getPropertyName(), prop);
						}
					}
					// Property values are built only when the code set defines properties. Each
					// entry in a detail's propertyMap names a property. The value is attached to a
					// stub Bproperty that holds just that property's id, and a name the code set
					// does not define raises ObjNotFoundException.
					if (propKeyIdHash.size() > 0) {
						for (CodeSetDetailDTO detail : newCodeSet
								.getCodeSetDetailList()) {
							if (detail.getPropertyMap() != null
									&& detail.getPropertyMap().size() > 0) {
								ArrayList<BpropertyValue> valueList = new ArrayList<BpropertyValue>();
								detailCodeIdToCodeSetPropertyValueListMap.put(
										detail.getCodeSetDetailId().toString(),
										valueList);
								// Create BpropertyValue for each PropertyValue
								// objects
								for (Map.Entry<String, String> keyValue : detail
										.getPropertyMap().entrySet()) {
									BpropertyValue propValue = new BpropertyValue();
									propValue.setPropertyValue(keyValue
											.getValue());
									propValue.setObjectType("BcodeSetDetail");
									propValue.setObjectId(detail
											.getCodeSetDetailId());
									Bproperty prop = propKeyIdHash
											.get(keyValue.getKey());
									if (prop == null) {
										throw new ObjNotFoundException(
												"Property", "key",
												keyValue.getKey());
									}
									// Reference the property by its id only.
									Bproperty newProp = new Bproperty();
									newProp.setPropertyId(prop.getPropertyId());
									propValue.setBproperty(newProp);
									valueList.add(propValue);
								}
							}
						}
					}
				}

				// Build detailCodeToDetailPropAndRuleInfoListMap
				HashMap<String, BcodeSetDetail> detailCodeToDetailObjMap = new HashMap<String, BcodeSetDetail>();
				ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
				detailCodePropAndRuleInfoList
						.add(new ArrayList<CustomPropertyRuleObject>());
				HashMap<String, ArrayList<ArrayList<?>>> detailCodeToDetailPropAndRuleInfoListMap = new HashMap<String, ArrayList<ArrayList<?>>>();
				Long csdId = null;
				// For a new code set, each detail is registered by code, and the else branch adds
				// only placeholder rule lists. The property and rule lookups in the other branch
				// run only for an existing code set with detail ids.
				for (BcodeSetDetail bcsd : bObj.getBcodeSetDetails()) {
					csdId = bcsd.getCodeSetDetailId();
					detailCodeToDetailObjMap.put(bcsd.getCode(), bcsd);
					ArrayList<Bproperty> curPropList = new ArrayList<Bproperty>();
					ArrayList<CustomPropertyRuleObject> curRuleList = null;
					if (!isNew && csdId != null) {
						List<Bproperty> propertyObjList = propf_
								.getPropertyList("BcodeSetDetail", csdId, bs);
						if (propertyObjList != null
								&& propertyObjList.size() > 0) {
							List<BpropertyValue> propertyValObjList = propf_
									.getPropertyValueList(propertyObjList,
											"BcodeSetDetail", bs);
							ArrayList<BpropertyValue> tmpPropValList = null;
							for (Bproperty bp : propertyObjList) {
								tmpPropValList = new ArrayList<BpropertyValue>();
								if (propertyValObjList != null
										&& propertyValObjList.size() > 0) {
									for (BpropertyValue bpv : propertyValObjList) {
										if (bpv.getBproperty().getPropertyId()
												.longValue() == bp
												.getPropertyId().longValue()) {
											tmpPropValList.add(bpv);
										}
									}
								}
								bp.setBpropertyValues(new HashSet<BpropertyValue>(
										tmpPropValList));
								curPropList.add(bp);
							}
						}
						curRuleList = PropertyFacade
								.getInstance()
								.getCustomPropertyRuleObjectList(
										"BcodeSetDetail", csdId, true, true, bs);
						if (curRuleList != null && curRuleList.size() > 0)
							detailCodePropAndRuleInfoList.add(curRuleList);
						else
							detailCodePropAndRuleInfoList
									.add(new ArrayList<CustomPropertyRuleObject>());
					} else {
						// new code set detail.
						curPropList = new ArrayList<Bproperty>();
						detailCodePropAndRuleInfoList.add(curRuleList);
						curRuleList = new ArrayList<CustomPropertyRuleObject>();
						detailCodePropAndRuleInfoList.add(curRuleList);
					}
					detailCodeToDetailPropAndRuleInfoListMap.put(bcsd.getCode(),
							detailCodePropAndRuleInfoList);
				}

				// Code set, levels, property definitions, rules, property values and details go to
				// the facade together; the returned object carries the id assigned by the store.
				bObj = pf_.storeTaxonomySubSet(bObj, bObj.getBcodeSetLevels(),
						bObj.getBproperties(), codeSetCustomPropertyRuleList,
						detailCodeIdToCodeSetPropertyValueListMap,
						detailCodeToDetailObjMap,
						detailCodeToDetailPropAndRuleInfoListMap, bs);

				newCodeSet.setCodeSetId(bObj.getCodeSetId());
			}
		}
	}

	private static ArrayList<BcodeSetLevel> getUpdatedLevelList(
			ArrayList<BcodeSetLevel> oldLevelList, int maxLevelNum) {
		// Fits a level list to maxLevelNum. Equal counts return the input list itself, a larger
		// target appends levels numbered after the last existing one, and a smaller target keeps
		// the first maxLevelNum entries. Example: levels 1 and 2 with target 4 gain levels 3 and
		// 4, named "3" and "4". A null input with target 0 returns null; storeCodeSetObj always
		// passes a list.
		ArrayList<BcodeSetLevel> retVal = new ArrayList<BcodeSetLevel>();
		int oldLevelNum = oldLevelList == null ? 0 : oldLevelList.size();
		BcodeSetLevel lastLevel = oldLevelList == null
				|| oldLevelList.size() == 0 ? null : oldLevelList
				.get(oldLevelList.size() - 1);
		if (maxLevelNum == oldLevelNum) {
			retVal = oldLevelList;
		} else if (maxLevelNum > oldLevelNum) {
			if (oldLevelNum > 0)
				retVal.addAll(oldLevelList);
			for (int i = oldLevelNum; i < maxLevelNum; i++) {
				// Create new levels
				BcodeSetLevel newLevel = new BcodeSetLevel();
				// New levels get a negative id taken from the clock, like the other unsaved
				// objects in this class.
				newLevel.setCodeSetLevelId(-(System.currentTimeMillis()));
				long levelNum = lastLevel == null ? 1 : (lastLevel
						.getLevelNum() + 1);
				newLevel.setLevelName((new Long(levelNum)).toString());
				newLevel.setLevelNum(levelNum);
				retVal.add(newLevel);
				lastLevel = newLevel;
			}
		} else if (oldLevelList != null) {
			for (int i = 0; i < maxLevelNum; i++) {
				retVal.add(oldLevelList.get(i));
			}

		}
		return retVal;
	}

	private Collection<CustomDynAssocAttrMapObj> getDynAssocAttrMapListForCodeSetDetail(
			String detailCode, CustomCatAttrMgrUIObj customCatAttrMgrUIObj,
			Bsession bs) throws Exception {
		// A missing, empty or "-1" detail code has no mappings, and an empty list is returned, not
		// null.
		if (detailCode == null || detailCode.equals("")
				|| detailCode.equals("-1")) {
			return new ArrayList<CustomDynAssocAttrMapObj>();
		}
		HashMap<String, CustomDynAssocAttrMapObj> mappingMap = null;
		// Mappings for the detail, keyed by format attribute id text, as the lookup further down
		// shows.
		mappingMap = customCatAttrMgrUIObj.getMappingMap(detailCode);
		customCatAttrMgrUIObj.getDaamSeqList(detailCode);
		if (mappingMap == null || mappingMap.size() <= 0) {
			return new ArrayList<CustomDynAssocAttrMapObj>();
		} else {
			CustomDynAssocAttrMapObj customDynAssocAttrMapObj = null;
			Iterator<CustomDynAssocAttrMapObj> iterator = mappingMap.values()
					.iterator();
			Long dynAssocAttrMapId = null;
			HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynCodeSetSubsetMap = null;
			boolean loadSubsetFlag = false;
			// Looks for the first saved mapping (id above zero) whose subset code set values are
			// not loaded yet; new mappings are skipped. One such mapping is enough, because the
			// load below fetches subsets for the whole association and detail at once.
			while (iterator.hasNext()) {
				customDynAssocAttrMapObj = iterator.next();
				dynAssocAttrMapId = customDynAssocAttrMapObj
						.getDynAssocAttrMapObj().getDynAssocAttrMapId();
				if (dynAssocAttrMapId == null || dynAssocAttrMapId <= 0) {
					// This is a new mapped attribute.
					continue;
				}
				if (customDynAssocAttrMapObj.getSubsetCodeSetObj() != null
						&& !customDynAssocAttrMapObj.getSubsetCodeSetValsLoadedFlag()) {
					loadSubsetFlag = true;
					break;
				}
			}

			// customDynAssocAttrMapObj still points at the mapping that ended the scan, and it
			// supplies the association id. Each returned subset list then goes to the mapping for
			// the same format attribute, unless that mapping already has its values loaded.
			if (loadSubsetFlag && customDynAssocAttrMapObj != null) {
				dynCodeSetSubsetMap = pf_.getDynCodeSetSubset(
						(customDynAssocAttrMapObj)
								.getDynAssocAttrMapObj().getBdynAssoc()
								.getDynAssocId(), detailCode, bs);

				BdynAssocAttrMap dynAssocAttrMapObj = null;
				if (dynCodeSetSubsetMap == null || dynCodeSetSubsetMap.size() <= 0) {
					// No dynamic code set subsets available for given code set
					// detail and target attribute
				} else {
					Iterator<BdynAssocAttrMap> dynAssocAttrMapIterator = dynCodeSetSubsetMap
							.keySet().iterator();
					ArrayList<BdynCodeSetSubset> dynCodeSetSubsetList = null;
					while (dynAssocAttrMapIterator.hasNext()) {
						dynAssocAttrMapObj = dynAssocAttrMapIterator.next();
						customDynAssocAttrMapObj = mappingMap
								.get(dynAssocAttrMapObj.getBformatAttr()
										.getFormatAttrId().toString());

						if (customDynAssocAttrMapObj != null && !customDynAssocAttrMapObj.getSubsetCodeSetValsLoadedFlag()) {
							dynCodeSetSubsetList = (ArrayList) dynCodeSetSubsetMap
									.get(dynAssocAttrMapObj);
							customDynAssocAttrMapObj
									.initSubsetCodeSetValsHashMap(dynCodeSetSubsetList);
						}
					}
				}
			}
			// Returns the live values view of the mapping map, so the subsets loaded above are
			// included.
			return mappingMap.values();
		}
	}

	private HashMap<String, Collection<CustomDynAssocAttrMapObj>> getInheritedDynAssocAttrMapHashMap(
			String detailCode, CustomCatAttrMgrUIObj customCatAttrMgrUIObj,
			Bsession bs) throws Exception {
		List<BcodeSetDetail> parentDetailCodeList = null;

		// An association with inherit indicator 0 contributes no inherited mappings.
		if (customCatAttrMgrUIObj.getDynAssocObj().getInheritInd().intValue() == 0) {
			// Nothing to inherit.
			return new HashMap<String, Collection<CustomDynAssocAttrMapObj>>();
		} else {
			parentDetailCodeList = customCatAttrMgrUIObj.getCurCodeSetDetailParentList();
			// The parent list ends with the selected detail itself, so a single entry means there
			// are no ancestors. With [A, A.B, A.B.C] for selected A.B.C, mappings are collected
			// for A and A.B, keyed by those codes.
			if (parentDetailCodeList == null || parentDetailCodeList.size() <= 1) {
				// Nothing to inherit
				return new HashMap<String, Collection<CustomDynAssocAttrMapObj>>();
			} else {
				Collection<CustomDynAssocAttrMapObj> mappingList = null;
				ArrayList<String> parentCodeList = new ArrayList<String>();
				HashMap<String, Collection<CustomDynAssocAttrMapObj>> inheritedMappingMap = new HashMap<String, Collection<CustomDynAssocAttrMapObj>>();
				BcodeSetDetail detail = null;
				// The last one is the requested/selected one in the parent list
				for (int i = 0; i < parentDetailCodeList.size() - 1; i++)
				{
					detail = parentDetailCodeList.get(i);
					parentCodeList.add(detail.getCode());
					mappingList = getDynAssocAttrMapListForCodeSetDetail(
							detail.getCode(),
							customCatAttrMgrUIObj, bs);
					if (mappingList == null) {
						mappingList = new ArrayList<CustomDynAssocAttrMapObj>();
					}
					inheritedMappingMap.put(detail.getCode(), mappingList);
				}

				HashMap<String, Object> inheritedDynAssocMap = new HashMap<String, Object>();
				inheritedDynAssocMap.put("parentCodeList", parentCodeList);
				inheritedDynAssocMap.put("inheritedDynAssocAttrMapHashMap",
						inheritedMappingMap);

				return inheritedMappingMap;
			}
		}
	}

	private ArrayList<DynAssocAttrMapDTO> orderMappingList(
			List<BdaamSequence> daamSeqList,
			ArrayList<DynAssocAttrMapDTO> dynAssocAttrMapList) {
		ArrayList<DynAssocAttrMapDTO> mappingList = new ArrayList<DynAssocAttrMapDTO>();
		// Returns null for a null or empty input; getDynAssocAttrMapList then keeps its own list.
		if (dynAssocAttrMapList == null || dynAssocAttrMapList.size() == 0) {
			return null;
		}
		if (daamSeqList == null || daamSeqList.size() <= 0) {
			mappingList.addAll(dynAssocAttrMapList);
			Collections.sort(mappingList,
					new CustomDynAssocAttrMapNameComparator(true));
		} else {
			// DTOs are keyed by attribute id. When several DTOs share one attribute id, for
			// example the same attribute inherited from two ancestors, only the last one survives
			// in the ordered list.
			HashMap<Long, DynAssocAttrMapDTO> dynAssocAttrMapHash = new HashMap<Long, DynAssocAttrMapDTO>();
			for (DynAssocAttrMapDTO dynAssocAttrMap : dynAssocAttrMapList) {
				dynAssocAttrMapHash.put(dynAssocAttrMap.getAttributeId(),
						dynAssocAttrMap);
			}
			BdaamSequence daamSeq = null;
			Long fmtAttrId = null;
			DynAssocAttrMapDTO dynAssocAttrMap = null;
			// Check the daamSeqList, if there are matching entries in dynAssocAttrMapHash, add them to mappingList
			// in the same order, and remember them in foundDynAttrSet.
			HashSet<Long> foundDynAttrSet = new HashSet<Long>();
			// Sequence entries are matched through their mapping's format attribute id. Example:
			// DTOs for attributes 10, 20 and 30 with sequence [30, 10] give [30, 10], and the step
			// below appends 20.
			for (int i = 0; i < daamSeqList.size(); i++) {
				daamSeq = daamSeqList.get(i);
				fmtAttrId = daamSeq.getBdynAssocAttrMap().getBformatAttr()
						.getFormatAttrId();
				dynAssocAttrMap = dynAssocAttrMapHash.get(fmtAttrId);
				if (dynAssocAttrMap != null) {
					mappingList.add(dynAssocAttrMap);
					foundDynAttrSet.add(fmtAttrId);
				}
			}
			// DTOs with no sequence entry are appended after the ordered ones, in HashMap key
			// order.
			if (mappingList.size() == dynAssocAttrMapHash.size()) // All attributes have order
			{
			} else { // may have new entries. Add them to end of the list
				Iterator<Long> fmtAttrIdIterator = dynAssocAttrMapHash.keySet()
						.iterator();
				while (fmtAttrIdIterator.hasNext()) {
					fmtAttrId = fmtAttrIdIterator.next();
					if (!foundDynAttrSet.contains(fmtAttrId)) {
						// This is a new attribute.
						dynAssocAttrMap = dynAssocAttrMapHash.get(fmtAttrId);
						mappingList.add(dynAssocAttrMap);
					}
				}
			}
		}
		return mappingList;
	}

	private class CustomDynAssocAttrMapNameComparator implements
			Comparator<Object> {
		private boolean isSortOrderAscending = true;

		public CustomDynAssocAttrMapNameComparator(boolean isAscending) {
			this.isSortOrderAscending = isAscending;
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			// Orders mappings by name, ignoring case. Any exception, such as a null name or an
			// object of another type, yields 1. A descending comparator negates the result.
			int retValue = 1;
			try {
				CustomDynAssocAttrMapObj customDynAssocAttrMapObj1 = ((CustomDynAssocAttrMapObj) obj1);
				CustomDynAssocAttrMapObj customDynAssocAttrMapObj2 = ((CustomDynAssocAttrMapObj) obj2);

				retValue = customDynAssocAttrMapObj1.getDynAssocAttrMapObj()
						.getName()
						.compareToIgnoreCase(
								customDynAssocAttrMapObj2
										.getDynAssocAttrMapObj().getName());
			} catch (Exception e) {
				retValue = 1;
			}

			if (!isSortOrderAscending)
				retValue = -retValue;

			return retValue;
		}
	}

	/**
	 * Updates the code set detail with the provided info.
	 * 
	 * @param codeSetDetailId
	 * @param newCodeSetDetail
	 * @param repoIdList
	 * @param bs
	 * @throws Exception
	 */
	public void updateCodeSetDetail(Long codeSetDetailId, CodeSetDetailDTO newCodeSetDetail, 
			ArrayList<Long> repoIdList, Bsession bs) throws Exception {
		// The stored detail is not loaded first. A new BcodeSetDetail is filled from the DTO and
		// given the path id, and that object is what storeCodeSetDetail receives. Repository ids
		// are checked up front, so an unknown one aborts before any change.
		BcodeSetDetail bObj = new BcodeSetDetail();
		//check if value to be copied is null
		if(newCodeSetDetail == null){
			throw new InvalidParamException("Call update codeset detail with null value");
		}
		//make sure repository exists. otherwise throw exception
		if(repoIdList != null){
			for(Long id : repoIdList){
				MasterRepositoryObject repo = rf_.getMasterRepository(id, bs);
				if(repo == null){
					throw new ObjNotFoundException("Repository", id);
				}
			}
		}
		//copy the basic fields into the code set detail
		DtoCopyUtil.copyObj(newCodeSetDetail, bObj, newCodeSetDetail.getCodeSetId(), bs);
		bObj.setCodeSetDetailId(codeSetDetailId);
		boolean clearCache = true;
		ArrayList<BpropertyValue> propValues = null;
		ArrayList<BpropertyValue> replaceValues = new ArrayList<BpropertyValue>();
		HashMap<Long, Bproperty> idPropMap = new HashMap<Long, Bproperty>();
		//modify property value table if codesetdetail has property values set up
		if(bObj.getBproperties() != null && bObj.getBproperties().isEmpty() == false){
			//collect the given values of the known properties
			HashMap<Long, String> propNameValueMap = new HashMap<Long, String>();
			// Only properties named in the DTO's propertyMap go into replaceValues; properties it
			// leaves out are not sent to the store.
			for(Bproperty curBproperty : bObj.getBproperties()){
				if(newCodeSetDetail.getPropertyMap().containsKey(curBproperty.getPropertyName())){
					propNameValueMap.put(curBproperty.getPropertyId(), 
							newCodeSetDetail.getPropertyMap().get(curBproperty.getPropertyName()));
					idPropMap.put(curBproperty.getPropertyId(), curBproperty);
				}
			}
			//get already set property values for this code set detail
			propValues = 
					(ArrayList<BpropertyValue>) propf_.getPropertyValueList("BcodeSetDetail", bObj.getCodeSetDetailId(), bs);
			//mark repeated properties to be replaced
			for(BpropertyValue bpropertyValue : propValues){
				// A property that already has a value gets a replacement carrying the old value
				// id, and is then removed from the pending map so it is not also created as new.
				// Example: properties color(1) and size(2), DTO map {color=red, size=L}, stored
				// value only for 1. Property 1 is replaced here with its id kept, and property 2
				// becomes a new value below.
				if(propNameValueMap.containsKey(bpropertyValue.getBproperty().getPropertyId())){
					//corresponding property already existed
					BpropertyValue temp = new BpropertyValue();
					temp.setPropertyValueId(bpropertyValue.getPropertyValueId());
					temp.setBproperty(bpropertyValue.getBproperty());
					temp.setObjectType(bpropertyValue.getObjectType());
					temp.setObjectId(bpropertyValue.getObjectId());
					temp.setPropertyValue(propNameValueMap.get(bpropertyValue.getBproperty().getPropertyId()));
					temp.setPropertyValueId(bpropertyValue.getPropertyValueId());
					replaceValues.add(temp);
					//remove the duplicates from the name value map
					propNameValueMap.remove(bpropertyValue.getBproperty().getPropertyId());
				}
			}
			//process left over objects in property name value map as new objects
			if(propNameValueMap.isEmpty() == false){
				// Values left in the map have no stored row. They are created with a null value
				// id, the given detail id and the property definition from idPropMap.
				for(Long currentKey : propNameValueMap.keySet()){
					String s = propNameValueMap.get(currentKey);
					BpropertyValue setProp = new BpropertyValue();
					setProp.setPropertyValue(s);
					setProp.setObjectType("BcodeSetDetail");
					setProp.setObjectId(codeSetDetailId);
					setProp.setBproperty(idPropMap.get(currentKey) );
					setProp.setPropertyValueId(null);
					replaceValues.add(setProp);
				}
			}
		}
		pf_.storeCodeSetDetail(bObj, replaceValues, null, bs, clearCache);
		newCodeSetDetail.setCodeSetDetailId(codeSetDetailId);
	}

	public void updateCodeSet(final Long codeSetId,
			final CodeSetUpdateDTO codeSetUpdate, final Bsession bs)
			throws Exception {
		// An update needs either a code set part or at least one detail action; a request with
		// neither is rejected. All repository ids are checked before anything is loaded or
		// changed.
		if (codeSetUpdate == null) {
			throw new ObjRequiredException("CodeSetUpdateDTO");
		}
		if (codeSetUpdate.getCodeSet() == null
				&& (codeSetUpdate.getCodeSetDetailUpdateList() == null || codeSetUpdate
						.getCodeSetDetailUpdateList().size() == 0)) {
			throw new InvalidParamException("Call update codeset with null value");
		}

		// validate repoId in the list
		if (codeSetUpdate.getRepoIdList() != null) {
			for (Long id : codeSetUpdate.getRepoIdList()) {
				MasterRepositoryObject repo = rf_.getMasterRepository(id, bs);
				if (repo == null) {
					throw new ObjNotFoundException("Repository", id);
				}
			}
		}
		HashMap<String, BcodeSetDetail> destCSDCodeToSrcCSDObjMap = new HashMap<>();
		// A code set without a delimiter is given ".", so the code splitting and joining below
		// always have one.
		final BcodeSet bcs = pf_.getCodeSet(codeSetId, bs, true, false);
		if (bcs == null) {
			throw new ObjNotFoundException("Codeset", codeSetId);
		}
		if (bcs.getDelimiter() == null) {
			bcs.setDelimiter(".");
		}

		CodeSetChangeObject cso = new CodeSetChangeObject(bcs);
		// The stored property list is indexed by name, so properties sent with the DTO can reuse
		// existing ids further down.
		List<Bproperty> propertyList = pf_.getCodeSetProperties(codeSetId, bs);
		cso.setCodeSetPropertyList(propertyList);
		HashMap<String, Bproperty> oldPropHash = null;
		if (propertyList != null) {
			oldPropHash = new HashMap<String, Bproperty>();
			for (Bproperty prop : propertyList) {
				oldPropHash.put(prop.getPropertyName(), prop);
			}
		}
		if (codeSetUpdate.getCodeSet() != null) {
			if (codeSetUpdate.getCodeSet().getCodeSetTypeId() == null
					|| codeSetUpdate.getCodeSet().getCodeSetTypeId().intValue() == 0) {
				throw new ObjRequiredException("Codeset type");
			}
			BcodeSetType newCodeSetType = null;
			// A type change is allowed only to an existing type with the same hierarchy indicator;
			// an unchanged type id skips the lookup.
			if (codeSetUpdate.getCodeSet().getCodeSetTypeId()
					.intValue() != bcs.getBcodeSetType().getCodeSetTypeId()
							.intValue()) {
				newCodeSetType = pf_.getCodeSetType(
						codeSetUpdate.getCodeSet().getCodeSetTypeId(), bs);
				if (newCodeSetType == null) {
					throw new ObjNotFoundException("CodeSetType",
							codeSetUpdate.getCodeSet().getCodeSetTypeId());
				}
				if (newCodeSetType.getHierarchyInd().intValue() != bcs
						.getBcodeSetType().getHierarchyInd().intValue()) {
					throw new InvalidParamException(
							"CodeSetType can't be changed to "
									+ codeSetUpdate.getCodeSet()
											.getCodeSetTypeId()
									+ " since it has differnt hierarchyInd.");
				}
			}
			// pathCode cannot change. A null in the DTO passes only when the stored value is also
			// null, and a non-null value must equal the stored one. Example: stored 2 with DTO 1
			// is rejected, and stored 2 with DTO null is rejected as well.
			if (codeSetUpdate.getCodeSet().getPathCode() == null) {
				if (bcs.getPathCode() != null) {
					throw new InvalidParamException("pathCode '"
							+ bcs.getPathCode() + "' can't be changed");
				}
			} else {
				if (bcs.getPathCode() == null
						|| bcs.getPathCode()
								.intValue() != codeSetUpdate.getCodeSet()
										.getPathCode().intValue()) {
					throw new InvalidParamException("pathCode '"
							+ bcs.getPathCode() + "' can't be changed");
				}
			}

			// The DTO is copied over the loaded code set. The id is then forced back to the path
			// id, and the working property list becomes the one the DTO carried.
			DtoCopyUtil.copyObj(codeSetUpdate.getCodeSet(), bcs, bs);
			bcs.setCodeSetId(codeSetId);
			cso.setCodeSetPropertyList(bcs.getBproperties());
		}

		if (oldPropHash != null && cso.getCodeSetPropertyList() != null
				&& !oldPropHash.isEmpty() && !propertyList.isEmpty()) {
			// populate the propId
			for (Bproperty prop : cso.getCodeSetPropertyList()) {
				// Properties sent by name get the id of the stored property with the same name, so
				// they update it instead of creating a duplicate. Unknown names keep whatever id
				// the copy gave them.
				Bproperty oldProp = oldPropHash.get(prop.getPropertyName());
				if (oldProp != null) {
					// populate the id
					prop.setPropertyId(oldProp.getPropertyId());
				}
			}
		}

		// map the code set properties by name
		HashMap<String, Bproperty> propKeyIdHash = new HashMap<>();
		// Name-to-property index used to attach detail property values in the copy, add and edit
		// actions; an unknown name there raises ObjNotFoundException.
		if (cso.getCodeSetPropertyList() != null && !propertyList.isEmpty()) {
			for (Bproperty prop : cso.getCodeSetPropertyList()) {
				propKeyIdHash.put(prop.getPropertyName(), prop);
			}
		}
		// Listed repositories are recorded for storeCodeSetObj; an empty or missing list leaves
		// the change object's own empty map in place.
		if (codeSetUpdate.getRepoIdList() != null
				&& codeSetUpdate.getRepoIdList().size() != 0) {
			OrderedHashMap<Long, String> toBeUpdatedRepoList = new OrderedHashMap<>();

			for (Long repoId : codeSetUpdate.getRepoIdList()) {
				toBeUpdatedRepoList.put(repoId, null);
			}
			cso.setUsedByRepos(toBeUpdatedRepoList);
		}
		// Tree of the stored details, keyed by code; every action below reads and rewrites this
		// map.
		OrderedHashMap<String, BcodeSetDetail> csdMap = pf_
				.getCodeSetDetailMap(codeSetId, false, bs);
		cso.setHierTreeDetailMap(csdMap);
		// Index by id over the same detail objects, not copies, so a setCode on one of these
		// objects also changes what this map and getModifiedCodes see. Moves and copies work on a
		// detail fetched again from the facade, and edits work on a clone. populateToChildren
		// renames the objects in the tree map itself.
		OrderedHashMap<Long, BcodeSetDetail> csdMapCopy = new OrderedHashMap<>();
		for (BcodeSetDetail csd : csdMap.values()) {
			csdMapCopy.put(csd.getCodeSetDetailId(), csd);
		}
		cso.setOrigHierIdToDetailMap(csdMapCopy);
		// New details get a negative id built from the clock once per request, decremented for
		// each add. The delete branch skips ids of zero or less.
		long autoId = -System.currentTimeMillis();
		if (codeSetUpdate.getCodeSetDetailUpdateList() != null) {
			for (CodeSetDetailUpdateDTO updateObj : codeSetUpdate
					.getCodeSetDetailUpdateList()) {
				// Every action needs a detail DTO. A source code set other than the target is
				// allowed only for copy.
				if (updateObj.getCodeSetDetail() == null) {
					throw new InvalidParamException("Code set detail is null in CodeSetDetailUpdateDTO.");
				}
				String op = updateObj.getAction();
				if (updateObj.getSourceCodeSetId() != null
						&& updateObj.getSourceCodeSetId()
								.intValue() != codeSetId.intValue()) {
					if (!"copy".equalsIgnoreCase(op)) {
						throw new InvalidParamException(
								"Node can only be copied from a different codeset. Change action to 'copy'.");
					}
				}

				Long codeSetDetailId = updateObj.getCodeSetDetail()
						.getCodeSetDetailId();
				CodeSetDetailDTO detailDto = updateObj.getCodeSetDetail();
				// Stored detail with the DTO's id, or null for an unknown or new id. code and
				// parentCode below are read from it, not from the DTO.
				BcodeSetDetail bcsd = cso.getOrigHierIdToDetailMap()
						.get(codeSetDetailId);
				String code = null;
				String parentCode = null;
				if (bcsd != null) {
					code = bcsd.getCode();
					parentCode = bcsd.getParentCode();
				}
				String hitMode = updateObj.getMode();
				// Move: the detail must exist, and a non-empty destination must be an existing
				// code. An empty or missing destination means the top level.
				if ("move".equalsIgnoreCase(op)) {
					if (bcsd == null) {
						throw new ObjNotFoundException("Codeset detail",
								codeSetDetailId);
					}
					String destinationCode = updateObj.getDestinationCode();
					if (destinationCode == null) {
						destinationCode = "";
					}
					if (destinationCode.length() != 0
							&& !cso.getHierTreeDetailMap()
									.containsKey(destinationCode)) {
						throw new InvalidParamException(
								"Destination node is invalid: "
										+ destinationCode);
					}
					bcsd = pf_.getCodeSetDetail(codeSetDetailId, true, bs);
					String destParentCode = null;
					String newCurCode = null;
					// Mode Over, or no mode, drops the node under the destination by appending the
					// last code segment to the destination. With delimiter ".", moving A.B.C onto
					// X gives X.C and onto the top level gives C, and the children are renamed to
					// match.
					if (hitMode == null || hitMode.length() == 0
							|| "Over".equalsIgnoreCase(hitMode)) {
						// Pattern.LITERAL makes a delimiter such as "." match only itself, not any
						// character.
						Pattern p = Pattern.compile(bcs.getDelimiter(),
								Pattern.LITERAL);
						String[] ka = p.split(code);
						String ckey = ka[ka.length - 1];
						destParentCode = destinationCode;
						if (destParentCode.length() == 0) {
							newCurCode = ckey;
						} else {
							newCurCode = destParentCode + bcs.getDelimiter()
									+ ckey;
						}
						// populate change to all children
						populateToChildren(code, newCurCode, cso,
								destCSDCodeToSrcCSDObjMap);
					} else if ("Before".equalsIgnoreCase(hitMode)
							|| "After".equalsIgnoreCase(hitMode)) {
						// Before or After places the node next to the destination, so its new
						// parent is the destination's parent, found by cutting off the
						// destination's last segment and delimiter. Example: destination X.Y.Z
						// gives parent X.Y, and A.B.C becomes X.Y.C. A top-level destination Z
						// gives parent "" and new code C.
						Pattern p = Pattern.compile(bcs.getDelimiter(),
								Pattern.LITERAL);
						String[] ka = p.split(destinationCode);
						String ckey = ka[ka.length - 1];
						destParentCode = (destinationCode.equals(ckey)
								? ""
								: destinationCode.substring(0,
										destinationCode.length() - ckey.length()
												- bcs.getDelimiter().length()));
						ka = p.split(code);
						ckey = ka[ka.length - 1];
						newCurCode = ("".equals(destParentCode)
								? ckey
								: destParentCode + bcs.getDelimiter() + ckey);
						// Children are renamed only when the parent changes; reordering among the
						// same siblings keeps every code.
						if (!destParentCode.equals(parentCode)) {
							// populate change to all children
							populateToChildren(code, newCurCode, cso,
									destCSDCodeToSrcCSDObjMap);
						}
					} else {
						throw new InvalidParamException("Unknow mode " + hitMode);
					}
					// Applies the new place: the tree map is rekeyed and the detail recorded as
					// changed, so later actions and the store see the new code.
					bcsd.setParentCode(destParentCode);
					bcsd.setCode(newCurCode);
					cso.getHierTreeDetailMap().remove(code);
					cso.getHierTreeDetailMap().put(newCurCode, bcsd);
					cso.getChangedHierIdToDetailMap().put(codeSetDetailId,
							bcsd);
					// move the key in destCSDCodeToSrcCSDObjMap
					if (destCSDCodeToSrcCSDObjMap.get(code) != null) { // src is found
						// If this node was itself created by an earlier copy in the same request,
						// its source entry follows it to the new code.
						BcodeSetDetail srcObj = destCSDCodeToSrcCSDObjMap
								.remove(code);
						destCSDCodeToSrcCSDObjMap.put(newCurCode, srcObj);
					}
					// Sequence numbers are adjusted last, once the node sits under its new code in
					// the tree map, because reorderAmongSiblings finds it by that code.
					reorderAmongSiblings(destParentCode, newCurCode,
							destinationCode, hitMode, cso);

				} else if ("copy".equalsIgnoreCase(op)) {
					// no need to delete anything, just add exist one to the
					// destination
					String destinationCode = updateObj.getDestinationCode();
					if (destinationCode == null) {
						destinationCode = "";
					}

					if (destinationCode.length() != 0
							&& !cso.getHierTreeDetailMap()
									.containsKey(destinationCode)) {
						throw new InvalidParamException(
								"Destination node is invalid: "
										+ destinationCode);
					}
					// Copy: the detail is fetched with the true flag. Its code and parent code
					// replace the values read from the target's id map, since the source may
					// belong to another code set.
					bcsd = pf_.getCodeSetDetail(codeSetDetailId, true, bs);
					if (bcsd == null) {
						throw new ObjNotFoundException("Codeset detail",
								codeSetDetailId);
					}
					code = bcsd.getCode();
					parentCode = bcsd.getParentCode();
					String destParentCode = null;
					CodeSetChangeObject srcCSDObj = cso;
					// For a different source code set, a separate change object holds only the
					// source tree, which duplicateChildNodes reads to find the children to copy.
					// For the same code set, the target change object also serves as the source.
					if (updateObj.getSourceCodeSetId() != null
							&& updateObj.getSourceCodeSetId()
									.intValue() != codeSetId.intValue()) {
						BcodeSet srcCodeSet = pf_.getCodeSet(
								updateObj.getSourceCodeSetId(), bs, true,
								false);
						if (srcCodeSet == null) {
							throw new ObjNotFoundException("Source Codeset",
									updateObj.getSourceCodeSetId());
						}
						srcCSDObj = new CodeSetChangeObject(srcCodeSet);
						OrderedHashMap<String, BcodeSetDetail> srcCsdMap = pf_
								.getCodeSetDetailMap(
										updateObj.getSourceCodeSetId(), false,
										bs);
						srcCSDObj.setHierTreeDetailMap(srcCsdMap);
					}
					String newCurCode = null;
					BcodeSetDetail newbcsd = new BcodeSetDetail();
					newbcsd.setBcodeSet(bcsd.getBcodeSet());
					// The copy gets a random negative id; with a null set, getNextId does no
					// collision check.
					int newParentDetailCodeId = this.getNextId(null);
					newbcsd.setCodeSetDetailId((long) newParentDetailCodeId);
					newbcsd.setDescription(bcsd.getDescription());
					newbcsd.setAllLanguages(bcsd.getAllLanguages());
					newbcsd.setIsActiveInd(bcsd.getIsActiveInd());
					newbcsd.setNavigationElementInd(
							bcsd.getNavigationElementInd());
					newbcsd.setOwner(bcsd.getOwner());
					newbcsd.setUserGroupInd(bcsd.getUserGroupInd());
					newbcsd.setSequenceNum(bcsd.getSequenceNum());

					if (hitMode == null || hitMode.length() == 0
							|| "Over".equalsIgnoreCase(hitMode)) {
						Pattern p = Pattern.compile(bcs.getDelimiter(),
								Pattern.LITERAL);
						String[] ka = p.split(code);
						String ckey = ka[ka.length - 1];
						destParentCode = destinationCode;
						if (destParentCode.length() == 0) {
							newCurCode = ckey;
						} else {
							newCurCode = destParentCode + bcs.getDelimiter() + ckey;
						}
						// A copy may not land on a code that already exists in the target tree.
						if (cso.getHierTreeDetailMap()
								.containsKey(newCurCode)) {
							throw new InvalidParamException(
									"Code set detail node " + newCurCode
											+ " already exist");
						}
						duplicateChildNodes(code, newCurCode, cso, srcCSDObj,
								destCSDCodeToSrcCSDObjMap);
					} else if ("Before".equalsIgnoreCase(hitMode)
							|| "After".equalsIgnoreCase(hitMode)) {
						Pattern p = Pattern.compile(bcs.getDelimiter(),
								Pattern.LITERAL);
						String[] ka = p.split(destinationCode);
						String ckey = ka[ka.length - 1];
						destParentCode = (destinationCode.equals(ckey)
								? ""
								: destinationCode.substring(0,
										destinationCode.length() - ckey.length()
												- bcs.getDelimiter().length()));
						ka = p.split(code);
						ckey = ka[ka.length - 1];
						newCurCode = ("".equals(destParentCode)
								? ckey
								: destParentCode + bcs.getDelimiter() + ckey);
						if (cso.getHierTreeDetailMap()
								.containsKey(newCurCode)) {
							throw new InvalidParamException(
									"Code set detail node " + newCurCode
											+ " already exist");
						}
						duplicateChildNodes(code, newCurCode, cso, srcCSDObj,
								destCSDCodeToSrcCSDObjMap);
					} else {
						throw new InvalidParamException("Unknow mode " + hitMode);
					}
					newbcsd.setCode(newCurCode);
					newbcsd.setParentCode(destParentCode);
					cso.getHierTreeDetailMap().remove(code);
					cso.getHierTreeDetailMap().put(newCurCode, newbcsd);
					cso.getChangedHierIdToDetailMap().put(
							newbcsd.getCodeSetDetailId(), newbcsd);
					// Records which source detail each new code came from. Move, edit and delete
					// actions later in the request keep this map in step with code changes.
					destCSDCodeToSrcCSDObjMap.put(newCurCode, bcsd);
					// Property values are copied only when the target code set has properties and
					// the source detail carries some. For each source property, only its first
					// value is copied and attached to the target property of the same name; a name
					// the target does not define raises ObjNotFoundException.
					if (propKeyIdHash.size() > 0 && bcsd.getBproperties() != null
							&& bcsd.getBproperties().size() > 0) {
						ArrayList<BpropertyValue> valueList = new ArrayList<BpropertyValue>();
						cso.getDetailCodeIdToCodeSetPropertyValueListMap().put(
								newbcsd.getCodeSetDetailId().toString(),
								valueList);
						for (Bproperty srcProp : bcsd.getBproperties()) {
							if (srcProp.getBpropertyValues() != null
									&& srcProp.getBpropertyValues()
											.size() != 0) {
								BpropertyValue srcValue = srcProp
										.getBpropertyValues().iterator().next();
								BpropertyValue propValue = new BpropertyValue();
								propValue.setPropertyValue(
										srcValue.getPropertyValue());
								propValue.setObjectType("BcodeSetDetail");
								propValue.setObjectId(
										newbcsd.getCodeSetDetailId());
								Bproperty prop = propKeyIdHash
										.get(srcProp.getPropertyName());
								if (prop == null) {
									throw new ObjNotFoundException("Property",
											"key", srcProp.getPropertyName());
								}
								propValue.setBproperty(prop);
								valueList.add(propValue);
							}
						}
					}
					reorderAmongSiblings(destParentCode, newCurCode,
							destinationCode, hitMode, cso);

				} else if ("delete".equalsIgnoreCase(op)) {
					// delete the children
					if (codeSetDetailId == null || codeSetDetailId.intValue() <= 0) {
						// ignore
					} else {
						// Reached only for a positive id, which must name a stored detail. Null,
						// zero and negative ids are skipped, so a detail added earlier in this
						// request cannot be deleted here.
						if (bcsd == null) {
							throw new ObjNotFoundException("Codeset detail",
									codeSetDetailId);
						}
						// Descendants go into the deleted map first, depth first, and then the
						// node itself.
						calDeleteChildren(code, cso,
								destCSDCodeToSrcCSDObjMap);
						cso.getHierTreeDetailMap().remove(code);
						cso.getDeletedHierIdToDetailMap().put(
								bcsd.getCodeSetDetailId(), bcsd);
						// The facade delete runs at once with everything in the deleted map so
						// far, which includes details deleted by earlier actions of the same
						// request.
						pf_.deleteCodeSetDetails(bcs,
								new ArrayList<BcodeSetDetail>(cso
										.getDeletedHierIdToDetailMap()
										.values()),
								bs);
						destCSDCodeToSrcCSDObjMap.remove(code);
					}
				} else if ("add".equalsIgnoreCase(op)
						|| "edit".equalsIgnoreCase(op)) {
					// Add and edit take the code from the DTO, not from the stored detail.
					code = detailDto.getCode();
					String multiLangInd = envMgr.getMultiLangInd();
					String multiLangDescJSONString = null;
					boolean isMLI = "1".equals(multiLangInd);
					BcodeSetDetail csd = null;
					if ("add".equals(op)) {
						if (cso == null || cso.getCodeSet() == null) {
							// skip
						} else {
							// Add rejects a code that already exists in the current tree,
							// including codes created by earlier actions.
							if (cso.getHierTreeDetailMap().get(code) != null) {
								throw new Exception("Duplicated code " + code);
							}

							csd = new BcodeSetDetail();
							DtoCopyUtil.copyObj(detailDto, csd,
									cso.getCodeSet().getCodeSetId(), bs);
							csd.setBcodeSet(bcs);
							// A null, zero or positive id is replaced by the next temporary
							// negative id; a negative id from the client is kept as given.
							if (codeSetDetailId == null || codeSetDetailId >= 0) {
								codeSetDetailId = autoId--;
							}
							csd.setCodeSetDetailId(codeSetDetailId);
							if ((multiLangDescJSONString == null)
									|| multiLangDescJSONString.equals("")) {
								HashMap<Long, Blanguage> langHash = DataCacheManager
										.getUserLangHash(bs);
								ArrayList<Blanguage> langList = null;
								if (langHash != null) {
									langList = new ArrayList<Blanguage>(
											langHash.values());
								}
								multiLangDescJSONString = EpimRestUtil
										.convertMultiLangObj2JSON(langList, csd,
												"description");
							}
							// The new detail goes after the last sibling: siblings with sequences
							// 0, 1 and 4 give 5, and no siblings or a null last sequence give 0.
							// parentCode here was read from the stored detail with the DTO's id.
							// It is null when that id is new, and the siblings searched are then
							// the top-level details.
							ArrayList<BcodeSetDetail> sibList = this
									.getCodeSetDetailListByParentCode(
											cso.getHierTreeDetailMap(),
											parentCode);
							long sn = 0;
							if (sibList != null && sibList.size() > 0) {
								Long lastsn = sibList.get(sibList.size() - 1)
										.getSequenceNum();
								if (lastsn != null) {
									sn = lastsn + 1;
								}
							}
							csd.setSequenceNum(sn);
							cso.setActiveCodeSetDetail(csd);
							cso.clearActivePropMap();

							cso.getHierTreeDetailMap().put(code, csd);
							cso.getChangedHierIdToDetailMap().put(
									codeSetDetailId, csd);
						}

					} else if ("edit".equals(op)) {
						// Edit needs the stored detail with the DTO's id.
						if (bcsd == null) {
							throw new ObjNotFoundException("Codeset detail",
									codeSetDetailId);
						}
						if (cso == null || cso.getCodeSet() == null) {
							// skip
						} else {
							// the loaded detail keeps its code, for getModifiedCodes
							csd = (BcodeSetDetail) BeanUtils.cloneBean(bcsd);
							DtoCopyUtil.copyObj(detailDto, csd,
									cso.getCodeSet().getCodeSetId(), bs);
							OrderedHashMap<Long, BpropertyValue> csdPropValMap = cso
									.getActivePropMap();
							// A changed code is pushed down to descendants only when the code
							// set's pathCode is 2. For other path codes, the children keep their
							// codes and parent codes.
							if (!bcsd.getCode().equals(code)) {
								// populate the change
								if (Long.valueOf(2L).equals(bcs.getPathCode())) {
									populateToChildren(bcsd.getCode(), code,
											cso, destCSDCodeToSrcCSDObjMap);
								}
							}
							String oldCode = bcsd.getCode();
							cso.setActiveCodeSetDetail(csd);
							cso.setActivePropMap(csdPropValMap);
							// The old code is removed and the clone is stored under the new one;
							// the clone is also recorded as changed under its id.
							cso.getHierTreeDetailMap().remove(oldCode);
							cso.getHierTreeDetailMap().put(code, csd);
							cso.getChangedHierIdToDetailMap().put(
									codeSetDetailId, csd);
							// Source tracking follows the rename, as it does for moves.
							BcodeSetDetail foundSrcBcsd = destCSDCodeToSrcCSDObjMap
									.remove(oldCode);

							if (foundSrcBcsd != null) {
								destCSDCodeToSrcCSDObjMap.put(code,
										foundSrcBcsd);
							}

						}
					}
					// For add and edit, each propertyMap entry becomes a value for the detail's
					// id. This replaces any list built earlier for the same id in this request. A
					// name the code set does not define raises ObjNotFoundException.
					if (propKeyIdHash.size() > 0 && detailDto.getPropertyMap() != null
							&& detailDto.getPropertyMap().size() > 0) {
						ArrayList<BpropertyValue> valueList = new ArrayList<BpropertyValue>();
						cso.getDetailCodeIdToCodeSetPropertyValueListMap().put(
								csd.getCodeSetDetailId().toString(), valueList);
						for (Map.Entry<String, String> keyValue : detailDto
								.getPropertyMap().entrySet()) {
							BpropertyValue propValue = new BpropertyValue();
							propValue.setPropertyValue(keyValue.getValue());
							propValue.setObjectType("BcodeSetDetail");
							propValue.setObjectId(csd.getCodeSetDetailId());
							Bproperty prop = propKeyIdHash
									.get(keyValue.getKey());
							if (prop == null) {
								throw new ObjNotFoundException("Property", "key",
										keyValue.getKey());
							}
							propValue.setBproperty(prop);
							valueList.add(propValue);
						}
					}
				} else {
					// Any other action stops the whole update; by then only the facade deletions
					// from earlier delete actions have run.
					throw new InvalidParamException("Invalide op" + op);
				}
			}
		}
		// All collected changes are stored together after the last action.
		storeCodeSetObj(cso, bs);
	}

	private void populateToChildren(String oldParentCode, String newParentCode, CodeSetChangeObject cso, HashMap<String, BcodeSetDetail> destCSDCodeToSrcCSDObjMap) {
		// Renames the whole subtree under oldParentCode so it sits under newParentCode. Each
		// descendant's code and parent code are rewritten in the tree map and the descendant is
		// recorded as changed. Equal codes mean there is nothing to do.
		if (oldParentCode.equals(newParentCode)) return;
		BcodeSet bcs = cso.getCodeSet();

		ArrayList<BcodeSetDetail> childList = getCodeSetDetailListByParentCode(cso.getHierTreeDetailMap(), oldParentCode);
		for (BcodeSetDetail bcsd : childList){
			String oldCurCode = bcsd.getCode();
			Pattern p = Pattern.compile(bcs.getDelimiter(), Pattern.LITERAL);
			String[] ka = p.split(oldCurCode);
			String ckey = ka[ka.length - 1];
			// Each child keeps its last segment. With delimiter ".", renaming A.B to X.B turns
			// child A.B.C into X.B.C and grandchild A.B.C.D into X.B.C.D.
			String newCurCode = newParentCode + bcs.getDelimiter() + ckey;

			// The recursion passes the child's old code, which the child's own children still
			// carry as their parent code, so they are found by the parent-code search.
			populateToChildren(oldCurCode, newCurCode, cso, destCSDCodeToSrcCSDObjMap);

			bcsd.setCode(newCurCode);
			bcsd.setParentCode(newParentCode);
			cso.getHierTreeDetailMap().remove(oldCurCode);
			cso.getHierTreeDetailMap().put(newCurCode, bcsd);
			// Recorded as changed so storeCodeSetObj stores it. If the child came from a copy, its
			// source entry follows the rename.
			cso.getChangedHierIdToDetailMap().put(bcsd.getCodeSetDetailId(), bcsd);

			BcodeSetDetail foundBcsd = destCSDCodeToSrcCSDObjMap.remove(oldCurCode);
			if (foundBcsd != null)
				destCSDCodeToSrcCSDObjMap.put(newCurCode, foundBcsd);
		}
	}

	public ArrayList<BcodeSetDetail> getCodeSetDetailListByParentCode(OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap, String codeSetDetailLevelParentCode) {
		ArrayList<BcodeSetDetail> retList = new ArrayList<BcodeSetDetail>();
		// Returns a new list that callers may change freely. A parent code of null, "" or "NULL"
		// in any case selects the top-level details, those whose parent code is null or empty.
		String parentCode = codeSetDetailLevelParentCode;
		//An empty or "NULL" parent code means the top level details are requested
		if (parentCode != null && (parentCode.equalsIgnoreCase("NULL") || parentCode.equals("")))
			parentCode = null;
		if (curCodeSetDetailMap == null || curCodeSetDetailMap.size() <= 0) return retList;

		//Get all of the code set details with the given parent id from the given map
		String curParentCode = null;
		// Scans every detail in the map on each call, and the recursive callers call it once per
		// node.
		for (BcodeSetDetail bcsd : curCodeSetDetailMap.getOrderedValueList()){
			if (bcsd == null) continue;
			curParentCode = bcsd.getParentCode();
			if (parentCode == null) {
				if (curParentCode == null || curParentCode.equals(""))
					retList.add(bcsd);
			}
			else if (curParentCode != null && curParentCode.equals(parentCode)) {
				retList.add(bcsd);
			}
		}

		//Make sure the list is ordered properly
		Collections.sort(retList, new Comparator<BcodeSetDetail>() {
			private boolean isSortOrderAscending = true;
			@Override
			public int compare(BcodeSetDetail o1, BcodeSetDetail o2) {
				// Sorts by sequence number ascending, with null sequences last. Two equal numbers
				// compare as 0, so the stable sort keeps their order from the map.
				int retValue = 1;
				try {
					if (o1.getSequenceNum() != null && o2.getSequenceNum() != null) {
						if (o1.getSequenceNum().longValue() == o2.getSequenceNum().longValue())
							retValue = 0;
						else if (o1.getSequenceNum() < o2.getSequenceNum())
							retValue = -1;
					}
					else if (o2.getSequenceNum() == null)
						retValue = -1;
				}
				catch (Exception e) { }
				if (!isSortOrderAscending) retValue = -retValue;
				return retValue;
			}
		});

		return retList;
	}

	private void reorderAmongSiblings(String destParentCode, String newCurCode, String destinationCode, String hitMode, CodeSetChangeObject cso) {
		//Get the code set detail specified by the drag code and the map with the information
		BcodeSetDetail curcsd = cso.getHierTreeDetailMap().get(newCurCode);

		//Get the parent and the sibling list
		ArrayList<BcodeSetDetail> sibList = getCodeSetDetailListByParentCode(cso.getHierTreeDetailMap(), destParentCode);
		// The moved node is taken out of its sibling list, so only the other siblings are
		// renumbered around it.
		sibList.remove(curcsd);

		//Make sure the specified nodes exist
		if (curcsd == null) return;

		//Set the new Sequence number and set the master detail map
		if ("Over".equalsIgnoreCase(hitMode)) {
			// Over puts the node last, one past the last sibling's sequence. A null last sequence
			// counts as 1, so the node then gets 2, and with no siblings it gets 0. The other
			// siblings keep their numbers.
			if (sibList.size() > 0) {
				BcodeSetDetail lastSib = sibList.get(sibList.size()-1);
				long seq = (lastSib.getSequenceNum() == null) ? 1 : lastSib.getSequenceNum();
				curcsd.setSequenceNum(seq + 1);
			}
			else
				curcsd.setSequenceNum((long) 0);
		}
		else {
			//Make sure the destination node is really in the map
			BcodeSetDetail destSib = cso.getHierTreeDetailMap().get(destinationCode);
			// A null or empty mode also lands here, not in the Over branch. The destination is
			// then the new parent, not a sibling, so it is not in the sibling list and no number
			// changes.
			if (destSib != null) {
				//Then create the sequence numbers for the other siblings
				boolean found = false;
				long seq = -1;
				int i = 0;
				for (BcodeSetDetail bcsd: sibList){
					i++;
					if (found){
						bcsd.setSequenceNum(seq++);
						cso.getHierTreeDetailMap().put(bcsd.getCode(), bcsd);
						cso.getChangedHierIdToDetailMap().put(bcsd.getCodeSetDetailId(), bcsd);
					}
					else{
						if (bcsd.getCode().equals(destinationCode)) {
							found = true;
							seq = (bcsd.getSequenceNum() == null) ? -1 : bcsd.getSequenceNum();
							// A destination with no sequence, or with -1, uses its 1-based
							// position in the sibling list instead.
							if (seq == -1) seq = i;
							// After: with siblings A(0), B(1), C(2) and destination B, the node
							// gets 2 and C gets 3, while B keeps 1. Before: the node gets 1, B
							// becomes 2 and C becomes 3. Siblings ahead of the destination keep
							// their numbers in both modes.
							if ("After".equalsIgnoreCase(hitMode)) {
								curcsd.setSequenceNum(seq + 1);
								seq = seq + 2;
							}
							else {
								curcsd.setSequenceNum(seq++);
								bcsd.setSequenceNum(seq++);
								cso.getHierTreeDetailMap().put(bcsd.getCode(), bcsd);
								cso.getChangedHierIdToDetailMap().put(bcsd.getCodeSetDetailId(), bcsd);
							}
							cso.getHierTreeDetailMap().put(curcsd.getCode(), curcsd);
							cso.getChangedHierIdToDetailMap().put(curcsd.getCodeSetDetailId(), curcsd);
						}

					}
				}
			}
		}
	}

	private void calDeleteChildren(String parentCode, CodeSetChangeObject cso, HashMap<String, BcodeSetDetail> destCSDCodeToSrcCSDObjMap) {
		// Works depth first, so every descendant of parentCode is removed from the tree and put
		// into the deleted map before its parent. The parent itself is left to the caller.
		ArrayList<BcodeSetDetail> childList = getCodeSetDetailListByParentCode(cso.getHierTreeDetailMap(), parentCode);
		for (BcodeSetDetail bcsd : childList){
			String curCode = bcsd.getCode();
			calDeleteChildren(curCode, cso, destCSDCodeToSrcCSDObjMap);

			cso.getHierTreeDetailMap().remove(curCode);
			cso.getDeletedHierIdToDetailMap().put(bcsd.getCodeSetDetailId(), bcsd);
			destCSDCodeToSrcCSDObjMap.remove(curCode);
		}
	}

	private void storeCodeSetObj(CodeSetChangeObject cso, Bsession bs) throws Exception{
		boolean isNew = false;
		// Does nothing without a code set. A code set with no id, or an id of zero or less, counts
		// as new, and only then is the level count recalculated from the depth of the tree.
		if (cso == null || cso.getCodeSet() == null) return;
		BcodeSet bcs = cso.getCodeSet();
		if (bcs.getCodeSetId() == null || bcs.getCodeSetId() <= 0) isNew = true;

		//Calculate the maximum depth in the hierarchy
		if (isNew) {
			Long maxLevelNum = new Long((getMaxLevelNum(cso.getHierTreeDetailMap())));
			bcs.setNumLevels(maxLevelNum);
		}

		//Get the levels
		ArrayList<BcodeSetLevel> codeSetLevelList = CodeSetUtil.getUpdatedLevelList(
				new ArrayList<BcodeSetLevel>(bcs.getBcodeSetLevels() != null ? bcs.getBcodeSetLevels() : new ArrayList<BcodeSetLevel>()), bcs.getNumLevels().intValue());

		// getUpdatedLevelList works on a copy of the stored levels, and the result replaces them
		// through setBcodeSetLevels.
		bcs.setBcodeSetLevels(new HashSet<BcodeSetLevel>(codeSetLevelList));

		Collection<Bproperty> codeSetPropertyList = cso.getCodeSetPropertyList();
		// A new code set starts with no rules; an existing one passes on the rules just loaded for
		// it.
		ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = (isNew) ?
				new ArrayList<CustomPropertyRuleObject>() :
					propf_.getCustomPropertyRuleObjectList("BcodeSet", bcs.getCodeSetId(), true, true, bs);

		HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = cso.getDetailCodeIdToCodeSetPropertyValueListMap();
		HashMap<String, BcodeSetDetail> detailCodeToDetailObjMap = new HashMap<String, BcodeSetDetail>();
		ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
		detailCodePropAndRuleInfoList.add(new ArrayList<BpropertyValue>());
		HashMap<String, ArrayList<ArrayList<?>>> detailCodeToDetailPropAndRuleInfoListMap = new HashMap<String, ArrayList<ArrayList<?>>>();
		Long csdId = null;

		// Only details in the changed map are stored, each keyed by its current code. Deleted
		// details appear here only if they were also changed.
		for (BcodeSetDetail bcsd : cso.getChangedHierIdToDetailMap().values()) {
			csdId = bcsd.getCodeSetDetailId();
			detailCodeToDetailObjMap.put(bcsd.getCode(), bcsd);

			//Get the properties and property values for the detail
			ArrayList<Bproperty> curPropList = new ArrayList<Bproperty>();
			ArrayList<CustomPropertyRuleObject> curRuleList = null;
			// For an existing code set, each changed detail with an id, temporary negative ids
			// included, has its stored properties, their values grouped per property, and its
			// rules loaded.
			if (!isNew && csdId != null) {
				List<Bproperty> propertyObjList = propf_.getPropertyList("BcodeSetDetail", csdId, bs);
				if (propertyObjList!=null && propertyObjList.size() > 0) {
					List<BpropertyValue> propertyValObjList = propf_.getPropertyValueList(propertyObjList, "BcodeSetDetail", bs);
					ArrayList<BpropertyValue> tmpPropValList = null;
					for (Bproperty bp : propertyObjList) {
						tmpPropValList = new ArrayList<BpropertyValue>();
						if (propertyValObjList != null && propertyValObjList.size() > 0) {
							for (BpropertyValue bpv : propertyValObjList) {
								if (bpv.getBproperty().getPropertyId().longValue() == bp.getPropertyId().longValue()){
									tmpPropValList.add(bpv);
								}
							}
						}
						bp.setBpropertyValues(new HashSet<BpropertyValue>(tmpPropValList));
						curPropList.add(bp);
					}
				}
				curRuleList = PropertyFacade.getInstance().getCustomPropertyRuleObjectList("BcodeSetDetail", csdId, true, true, bs);
				if (curRuleList != null && curRuleList.size() > 0)
					detailCodePropAndRuleInfoList.add(curRuleList);
				else
					detailCodePropAndRuleInfoList.add(new ArrayList<CustomPropertyRuleObject>());
			}
			else {
				curPropList = new ArrayList<Bproperty>();
				detailCodePropAndRuleInfoList.add(curRuleList);
				curRuleList = new ArrayList<CustomPropertyRuleObject>();
				detailCodePropAndRuleInfoList.add(curRuleList);
			}
			detailCodeToDetailPropAndRuleInfoListMap.put(bcsd.getCode(), detailCodePropAndRuleInfoList);
		}

		// Everything goes to the facade in one call; for a new code set, the returned object
		// carries the new id.
		bcs = pf_.storeTaxonomySubSet(bcs, codeSetLevelList, codeSetPropertyList,
				codeSetCustomPropertyRuleList,detailCodeIdToCodeSetPropertyValueListMap,
				detailCodeToDetailObjMap, detailCodeToDetailPropAndRuleInfoListMap, bs);

		//If this is a new code set and it is in use then update the repository with the new code set id
		if (isNew) {
			// A new code set is appended to each listed repository's profile id list: "12,15"
			// becomes "12,15,40" for new id 40, and an empty or missing list becomes "40".
			if (cso.getUsedByRepos() != null && cso.getUsedByRepos().size() != 0) {
				for (Long repoId : cso.getUsedByRepos().keySet()) {
					MasterRepositoryObject repoObj = rf_.getMasterRepository(repoId, bs);
					Bprofile p = pf_.getProfile(repoObj.getMasterRepository().getBprofile().getProfileId(), bs);
					String csIds = p.getRepositoryTaxonomyIdList();
					if (csIds != null && !"".equals(csIds))
						csIds += "," + bcs.getCodeSetId();
					else
						csIds = ""+bcs.getCodeSetId();
					p.setRepositoryTaxonomyIdList(csIds);
					pf_.storeSimpleProfile(p, bs);
				}
			}
		}
		else {
			ArrayList<BmasterRepository> rl = null;
			if (cso.getUsedByRepos() != null && cso.getUsedByRepos().size() != 0) {
				rl = new ArrayList<BmasterRepository>();
				for (Long repoId : cso.getUsedByRepos().keySet()) {
					MasterRepositoryObject repoObj = rf_.getMasterRepository(repoId, bs);
					rl.add(repoObj.getMasterRepository());
				}
			}
			// An existing code set starts the follow-up updates with the map of renamed and
			// deleted codes and the listed repositories, or with null when none were listed.
			bcs = pf_.startUpdatesForModifiedCodes(bcs, getModifiedCodes(cso), rl, bs);
		}
	}

	private int getMaxLevelNum(OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap) {
		// Returns the deepest level recorded by calChildrenLevels, or 0 for an empty tree.
		// Top-level details are recorded at level 2 there, so a tree A, A.B, A.B.C yields 4.
		int retVal = 0;

		HashMap<String, Long> detailToLevelMap = new HashMap<String, Long>();
		calChildrenLevels("", (long) 1, detailToLevelMap, curCodeSetDetailMap);

		if (detailToLevelMap != null && detailToLevelMap.values() != null && detailToLevelMap.values().size() > 0) {
			List<Long> levels = new ArrayList<Long>(detailToLevelMap.values());
			Collections.sort(levels, new Comparator<Long>() {
				@Override
				public int compare(Long o1, Long o2) {
					return -1 * o1.compareTo(o2);
				}
			});
			// Sorted descending, so the first entry is the largest level.
			retVal = levels.get(0).intValue();
		}
		return retVal;
	}

	private void calChildrenLevels(String parentCode, Long parentLevelNum, HashMap<String, Long> detailToLevelMap, OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap) {
		ArrayList<BcodeSetDetail> childList = getCodeSetDetailListByParentCode(curCodeSetDetailMap, parentCode);
		for (BcodeSetDetail bcsd : childList){
			// A child sits one level below its parent, and a null parent level makes the child
			// level 1. Each child's subtree is finished before the child itself is recorded.
			calChildrenLevels(bcsd.getCode(), (parentLevelNum == null) ? 1 : parentLevelNum+1, detailToLevelMap, curCodeSetDetailMap);
			detailToLevelMap.put(bcsd.getCode(), (parentLevelNum == null) ? 1 : parentLevelNum+1);
		}
	}

	private HashMap<String, String> getModifiedCodes(CodeSetChangeObject cso) {
		// Builds the map of old code to new code that storeCodeSetObj hands to the facade for an
		// existing code set. Deleted codes map to the fixed deletion marker "|D|E|L|" instead of a
		// new code.
		HashMap<String, String> returnMap = new HashMap<String, String>();
		OrderedHashMap<Long, BcodeSetDetail> delMap = cso.getDeletedHierIdToDetailMap();
		OrderedHashMap<Long, BcodeSetDetail> mm = cso.getChangedHierIdToDetailMap();
		OrderedHashMap<Long, BcodeSetDetail> modMap = new OrderedHashMap<Long, BcodeSetDetail>();
		// Works on a copy of the changed map, so deletions can be taken out of it without altering
		// the change object.
		modMap.putAll(mm);
		OrderedHashMap<Long, BcodeSetDetail> origMap = cso.getOrigHierIdToDetailMap();
		BcodeSetDetail changedCode = null;

		// A detail that was changed and then deleted is reported once, as deleted, under its
		// latest code; the deleted object takes that code.
		for (BcodeSetDetail detail : delMap.values()) {
			changedCode = modMap.remove(detail.getCodeSetDetailId());

			if (changedCode != null)
				detail.setCode(changedCode.getCode());

			//Indication that this code was deleted
			returnMap.put(detail.getCode(), "|D|E|L|");
		}

		// A remaining change is reported only when the detail existed at load time with a
		// non-empty code that differs now: id 7 loaded as A.B and now X.B gives {A.B=X.B}. New
		// details have no original and are left out.
		for (Long csdId : modMap.keySet()) {
			changedCode = modMap.get(csdId);
			//Go to the original and see if the code has been changed
			BcodeSetDetail codeDetail = origMap.get(csdId);
			String origCode = null;
			if (codeDetail != null)
				origCode = codeDetail.getCode();
			//If the code is not null and the original code doesn't equal the new code, then add to the list
			if (origCode != null && !"".equals(origCode)) {
				String newVal = changedCode.getCode();
				if (!origCode.equals(newVal))
					returnMap.put(origCode, newVal);
			}
		}
		return returnMap;
	}

	private void duplicateChildNodes(String oldParentCode, String newParentCode, CodeSetChangeObject cso, CodeSetChangeObject srcCSO, HashMap<String, BcodeSetDetail> destCSDCodeToSrcCSDObjMap) {
		// Copies the subtree below oldParentCode in the source tree into the target tree under
		// newParentCode, depth first, one new detail per node. The caller copies the node at
		// oldParentCode itself.
		BcodeSet bcs = cso.getCodeSet();

		ArrayList<BcodeSetDetail> childList = getCodeSetDetailListByParentCode(srcCSO.getHierTreeDetailMap(), oldParentCode);
		for (BcodeSetDetail bcsd : childList){
			String oldCurCode = bcsd.getCode();
			// Codes are split and joined with the target code set's delimiter. With ".", source
			// child P.Q copied under X becomes X.Q.
			Pattern p = Pattern.compile(bcs.getDelimiter(), Pattern.LITERAL);
			String[] ka = p.split(oldCurCode);
			String ckey = ka[ka.length - 1];
			String newCurCode = newParentCode + bcs.getDelimiter() + ckey;

			BcodeSetDetail newbcsd = new BcodeSetDetail();
			newbcsd.setBcodeSet(bcsd.getBcodeSet());
			newbcsd.setCode(newCurCode);
			// The new id is random and negative and avoids the ids already in the changed map, so
			// copies within one request do not collide.
			int newParentDetailCodeId = getNextId(cso.getChangedHierIdToDetailMap().keySet());

			newbcsd.setCodeSetDetailId((long) newParentDetailCodeId);
			newbcsd.setDescription(bcsd.getDescription());
			newbcsd.setAllLanguages(bcsd.getAllLanguages());
			newbcsd.setIsActiveInd(bcsd.getIsActiveInd());
			newbcsd.setNavigationElementInd(bcsd.getNavigationElementInd());
			newbcsd.setOwner(bcsd.getOwner());
			newbcsd.setParentCode(newParentCode);
			newbcsd.setUserGroupInd(bcsd.getUserGroupInd());
			newbcsd.setSequenceNum(bcsd.getSequenceNum());

			cso.getHierTreeDetailMap().put(newCurCode, newbcsd);
			cso.getChangedHierIdToDetailMap().put(newbcsd.getCodeSetDetailId(), newbcsd);
			// Each new code maps back to its source detail. The copy then recurses with the source
			// child's code and the new code, so grandchildren land under the new child.
			destCSDCodeToSrcCSDObjMap.put(newCurCode, bcsd);
			duplicateChildNodes(oldCurCode, newCurCode, cso, srcCSO, destCSDCodeToSrcCSDObjMap);
		}
	}

	private int getNextId(Set oldIdSet) {
		// Returns a random int made non-positive: positive draws are negated, negative ones kept,
		// and 0 stays 0. A value already in oldIdSet (compared as a Long) triggers another draw; a
		// null set skips the check.
		int newId = random.nextInt(); 
		if (newId > 0) newId = newId * -1;
		if (oldIdSet != null && oldIdSet.contains((long) newId))
			return getNextId(oldIdSet);
		else
			return newId;
	}

	public void updateCodeSetPropertyList(long codesetId, List<PropertyDTO> propertyList,
			Bsession bs) throws Exception {
		//Get the code set object by bcodeSetId
		BcodeSet bObj = pf_.getCodeSet(codesetId, bs);
		// Replaces the code set's property definitions with the given list. Each DTO becomes a
		// Bproperty. One whose name matches a stored property takes that property's id, and the
		// others get a null id. A null or empty list sends an empty list to the facade.
		if (bObj == null){
			throw new ObjNotFoundException("Codeset",codesetId);
		}
		
		List<Bproperty> bpropList = new ArrayList<Bproperty>();
		
		//Get list of bproperty from the PropertyDTO
		if (propertyList != null && !propertyList.isEmpty()) {
			for (PropertyDTO curPropDTO : propertyList) {
				Bproperty bProp = new Bproperty();
				DtoCopyUtil.copyObj(curPropDTO, bProp, "BcodeSet", bs);
				bpropList.add(bProp);
			}			
		}
		
		//Check if the properties already exists in DB by property names
		HashMap<String, Bproperty> oldPropHash = new HashMap<String, Bproperty>();
		List<Bproperty> oldPropList = propf_.getPropertyList("BcodeSet", bObj.getCodeSetId(), bs);
		if (oldPropList != null && oldPropList.size() > 0) {
			for (Bproperty prop : oldPropList) {
				oldPropHash.put(prop.getPropertyName(), prop);
			}
		}
		for (Bproperty prop : bpropList) {
			Bproperty oldProp = oldPropHash.get(prop.getPropertyName());
			if (oldProp != null)
				prop.setPropertyId(oldProp.getPropertyId());
			else
				prop.setPropertyId(null);
		}
		
		//From ProfileFacade insert bcodeset property
		pf_.updateCodeSetProperties(false, bObj, bpropList, bs);
	}

	public void updateCodeSetDetailPropertyValue(Long codeSetDetailId, HashMap<String,String> propMap, Bsession bs) throws Exception {
		
		// Changes only the property values of an existing detail, leaving its other fields as
		// stored. Values are matched by name against the property definitions of the detail's code
		// set. Names the code set does not define are ignored, and a code set without properties
		// returns without storing anything.
		BcodeSetDetail bObj = pf_.getCodeSetDetail(codeSetDetailId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset detail", codeSetDetailId);

		BcodeSet bcsObj = pf_.getCodeSet(bObj.getBcodeSet().getCodeSetId(), bs);
		this.getCodeSetProperties(bcsObj, bs);

		boolean clearCache = true;
		ArrayList<BpropertyValue> propValues = null;
		ArrayList<BpropertyValue> replaceValues = new ArrayList<BpropertyValue>();
		HashMap<Long,Bproperty> idPropMap = new HashMap <Long, Bproperty>();
		//need to match the properties for this codeset with the ones specified by name in the propMap.
		//then replace the values
		if ((bcsObj.getBproperties() == null) || (bcsObj.getBproperties().isEmpty()))
			return;

		HashMap<Long,String> propNameValueMap = new HashMap<Long,String>();
		for (Bproperty curBproperty : bcsObj.getBproperties()) {
			if (propMap.containsKey(curBproperty.getPropertyName())){
				propNameValueMap.put(curBproperty.getPropertyId(), propMap.get(curBproperty.getPropertyName()));
				idPropMap.put(curBproperty.getPropertyId(), curBproperty);
			}
				
		}

		// Among the stored values, a named property that has a value is replaced and keeps its
		// value id. The remaining names from propMap are created as new values below.
		propValues = (ArrayList<BpropertyValue>) propf_.getPropertyValueList("BcodeSetDetail", bObj.getCodeSetDetailId(), bs);
		for (BpropertyValue bpropertyValue : propValues) {
			if (propNameValueMap.containsKey(bpropertyValue.getBproperty().getPropertyId())) {
	            BpropertyValue temp = new BpropertyValue();
	            temp.setPropertyValueId(bpropertyValue.getPropertyValueId());
	            temp.setBproperty(bpropertyValue.getBproperty());
	            temp.setObjectType(bpropertyValue.getObjectType());
	            temp.setObjectId(bpropertyValue.getObjectId());
                temp.setPropertyValue(propNameValueMap.get(bpropertyValue.getBproperty().getPropertyId()));
				temp.setPropertyValueId(bpropertyValue.getPropertyValueId());
				replaceValues.add(temp);
				propNameValueMap.remove(bpropertyValue.getBproperty().getPropertyId());
			} 
		}

		//for the remaining props not previously set, set this now.
		if (!propNameValueMap.isEmpty()) {
			for (Long currentKey : propNameValueMap.keySet()) {
				String s = propNameValueMap.get(currentKey);
				BpropertyValue setProp = new BpropertyValue();
				setProp.setPropertyValue(s);
				setProp.setObjectType("BcodeSetDetail");
				setProp.setObjectId(codeSetDetailId);
				setProp.setBproperty(idPropMap.get(currentKey));
				setProp.setPropertyValueId(null);
				replaceValues.add(setProp);
			}

		}

		// Stores the loaded detail object itself, with the replacement values and cache clearing
		// on.
		pf_.storeCodeSetDetail(bObj,replaceValues ,null , bs, clearCache);
	}	

	public void deleteCodeSet(Long codeSetId, Bsession bs) throws Exception{
		
		// Only checks that the code set exists; everything else is left to the facade's
		// deleteCodeSet.
		BcodeSet bObj = pf_.getCodeSet(codeSetId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset", codeSetId);
		
		pf_.deleteCodeSet(codeSetId, bs);
	}

	public List<String> getCodeSetDependencyList(Long codeSetId, Bsession bs) throws Exception{

		BcodeSet bObj = pf_.getCodeSet(codeSetId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset", codeSetId);

		return pf_.getCodeSetDependencyList(codeSetId, bs);
	}

	public HashMap<String,String> getCodeSetDetailPropertyValueHash(Long codeSetDetailId, Bsession bs) throws Exception{

		HashMap<String,String> rtnObj = new HashMap<String,String>();

		BcodeSetDetail bObj = pf_.getCodeSetDetail(codeSetDetailId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset detail", codeSetDetailId);
		

		// Properties come back sorted by propertyName. The result maps property name to stored
		// value text, and a property without a stored value is absent, not mapped to null.
		ArrayList<Bproperty> bPropList = (ArrayList<Bproperty>) propf_.getPropertyList("BcodeSet", bObj.getBcodeSet().getCodeSetId(), "propertyName", true, false, bs);

		ArrayList<BpropertyValue> bpropValueList = (ArrayList<BpropertyValue>) propf_.getPropertyValueList(bPropList, "BcodeSetDetail", codeSetDetailId, bs, null);
		if (bpropValueList == null || bpropValueList.isEmpty())
			return rtnObj;

		for (BpropertyValue curProp : bpropValueList) {
			rtnObj.put(curProp.getBproperty().getPropertyName(), curProp.getPropertyValue());
			
		}
		
		return rtnObj;
		
	}

	public List<PropertyDTO> getCodeSetPropertyList(Long codeSetId, Bsession bs) throws Exception{
		
		// Returns an empty list, not null, when the code set has no properties.
		BcodeSet bObj = pf_.getCodeSet(codeSetId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset", codeSetId);
		
		List<PropertyDTO> objList = new ArrayList();
		
		this.getCodeSetProperties(bObj, bs);
		
		if (bObj.getBproperties() == null) {
			return objList;
		}

		PropertyDTO newPropDTO = null;
		for (Bproperty curBprop : bObj.getBproperties()) {
			newPropDTO = ObjCopyUtil.copyObj(curBprop);
			objList.add(newPropDTO);
		}
		return objList;
	}

	public List<CodeSetTypeDTO> getCodeSetTypeList(Integer typeCode, Bsession bs) throws Exception{
		
		// typeCode must be in EPIMConstants.getCodeSetTypeHashSet(); otherwise the call fails
		// before any lookup.
		if (!EPIMConstants.getCodeSetTypeHashSet().contains(typeCode))
			throw new InvalidParamException("Typecode '" + typeCode + "' is not valid");

		ArrayList<BcodeSetType> bObjList = (ArrayList<BcodeSetType>) pf_.getCodeSetTypeList(typeCode.intValue(), bs, 0);

		
		List<CodeSetTypeDTO> objList = new ArrayList<CodeSetTypeDTO>();
		
		CodeSetTypeDTO temp = null;
		for (BcodeSetType bObj : bObjList) {
			temp = new CodeSetTypeDTO();
			temp = ObjCopyUtil.copyObj(bObj);
			objList.add(temp);
			
		}
		return objList;
		
	}

	public void createCodeSetDetail(Long codeSetId, CodeSetDetailDTO newCodeSetDetail, Bsession bs) throws Exception{

		// A code is required. The detail gets active indicator 1 when none is given, a temporary
		// negative id from the clock and a new UUID. Each property on the copied detail that has
		// an id gets its default value.
		if (newCodeSetDetail == null || newCodeSetDetail.getCode() == null || newCodeSetDetail.getCode().length() == 0)
			throw new ObjRequiredException("CodeSetDetail code");

		BcodeSet codeSet = pf_.getCodeSet(codeSetId, bs);
		if (codeSet == null)
			throw new ObjNotFoundException("Codeset", codeSetId);

		if (newCodeSetDetail.getIsActiveInd() == null)
			newCodeSetDetail.setIsActiveInd(1L);
		
		BcodeSetDetail bObj = new BcodeSetDetail();

		//temporary negative id until the detail is stored
		newCodeSetDetail.setCodeSetDetailId(new Long(-1 * System.currentTimeMillis()));

		
		DtoCopyUtil.copyObj(newCodeSetDetail, bObj, codeSetId, bs);
		bObj.setUuid(DataAccessHelper.generateUUID());
		
		boolean clearCache = true;
		ArrayList<Long> repoIdList = null;
		ArrayList<BpropertyValue> propValues = null;
		//Builds one value per property from the property defaults.
		if (bObj.getBproperties() != null && bObj.getBproperties().size() > 0) {
			
			propValues = new ArrayList<BpropertyValue>();
			
			Iterator<Bproperty> iter = bObj.getBproperties().iterator();
			while(iter.hasNext()) {
				Bproperty aProp = iter.next();
				BpropertyValue aPropValue = new BpropertyValue();
				aPropValue.setBproperty(aProp);
				aPropValue.setPropertyValue(aProp.getDefaultValue());
				if (aProp.getPropertyId() != null)
					propValues.add(aPropValue);
			}

		}

		// propValues is null when the code set has no properties; otherwise it holds the defaults.
		pf_.storeCodeSetDetail(bObj,propValues, repoIdList, bs, clearCache);
		// The id assigned by the store replaces the temporary one in the DTO.
		newCodeSetDetail.setCodeSetDetailId(bObj.getCodeSetDetailId());
	}

	public String exportCodeSet(Long codeSetId, String exportType, Bsession bs) throws Exception{
		
		String fileName = "";
		if (exportType == null || exportType.equals(""))
			throw new Exception("exportType is not specified.");
		
		String curExportType = "";
		// The requested type is matched against CODE_SET_EXPORT_FILE_TYPE_LIST ignoring case, and
		// the list's own spelling is passed on.
		for (int i = 0; i < EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST.length; i++) {
			if (EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST[i].equalsIgnoreCase(exportType)) {
				curExportType = EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST[i];
				break;
			}
		}		
		if (curExportType == null || curExportType.equals(""))
			throw new Exception("exportType " + exportType + " is invalid.");
		
		fileName = this.exportCodeSetToFile(codeSetId, curExportType, bs);
		return fileName;
	}

	public String reportHierCodeSet(Long codeSetId, String reportFileType, Bsession bs) throws Exception{
		
		String fileName = "";
		if (reportFileType == null || reportFileType.equals(""))
			throw new Exception("exportType is not specified.");
		
		String curReportType = "";
		// Same case-insensitive lookup as exportCodeSet, against the hierarchy report type list.
		for (int i = 0; i < EPIMConstants.CODE_SET_HIER_REPORT_FILE_TYPE_LIST.length; i++) {
			if (EPIMConstants.CODE_SET_HIER_REPORT_FILE_TYPE_LIST[i].equalsIgnoreCase(reportFileType)) {
				curReportType = EPIMConstants.CODE_SET_HIER_REPORT_FILE_TYPE_LIST[i];
				break;
			}
		}		
		if (curReportType == null || curReportType.equals(""))
			throw new Exception("reportFileType " + reportFileType + " is invalid.");
		
		fileName = this.reportHierCodeSetToFile(codeSetId, curReportType, bs);
		return fileName;
	}

	public String reportHierCodesCodeSet(Long codeSetId, String reportFileType, Bsession bs) throws Exception{

		String fileName = "";
		if (reportFileType == null || reportFileType.equals(""))
			throw new Exception("reportFileType is not specified.");

		String curReportType = "";
		// Same lookup against the hierarchy-with-codes report type list.
		for (int i = 0; i < EPIMConstants.CODE_SET_HIER_CODES_REPORT_FILE_TYPE_LIST.length; i++) {
			if (EPIMConstants.CODE_SET_HIER_CODES_REPORT_FILE_TYPE_LIST[i].equalsIgnoreCase(reportFileType)) {
				curReportType = EPIMConstants.CODE_SET_HIER_CODES_REPORT_FILE_TYPE_LIST[i];
				break;
			}
		}
		if (curReportType == null || curReportType.equals(""))
			throw new Exception("reportFileType " + reportFileType + " is invalid.");

		fileName = this.reportHierCodesCodeSetToFile(codeSetId, curReportType, bs);
		return fileName;
	}

	private String reportHierCodeSetToFile(Long codeSetId, String reportType, Bsession bs) throws Exception {

		String reportFileName = "";

		if (codeSetId == null)
			throw new ObjRequiredException("CodeSetId");

		// Special type 1 selects the names-only layout of doExportSpecial.
		int exportSpecialType = 1;
		int exportFormat = 1;
		//format 2 selects XLSX output
		if (EPIMConstants.FILE_TYPE_XLSX.equals(reportType))
			exportFormat = 2;

		reportFileName = this
				.doExportSpecial(codeSetId, exportSpecialType, exportFormat, bs);

		return reportFileName;
	}

	private String reportHierCodesCodeSetToFile(Long codeSetId, String reportType, Bsession bs) throws Exception {

		String reportFileName = "";

		if (codeSetId == null)
			throw new ObjRequiredException("CodeSetId");

		// Special type 2 selects the codes-and-names layout of doExportSpecial.
		int exportSpecialType = 2;
		int exportFormat = 1;
		//format 2 selects XLSX output
		if (EPIMConstants.FILE_TYPE_XLSX.equals(reportType))
			exportFormat = 2;

		reportFileName = this
				.doExportSpecial(codeSetId, exportSpecialType, exportFormat, bs);

		return reportFileName;
	}

	private String exportCodeSetToFile(Long codeSetId, String exportType, Bsession bs) throws Exception {

		String exportFileName = "";

		if (codeSetId == null)
			throw new ObjRequiredException("CodeSetId");

		StringBuffer sbExportFileName = new StringBuffer();

		// Type names are compared ignoring case; anything other than the XLS, XLSX and CSV
		// constants is rejected.
		if (exportType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLS))
			exportFileName = this.doExportFileExcel(codeSetId, bs);
		else if (exportType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLSX))
			exportFileName = this.doExportFileExcelXLSX(codeSetId, bs);
		else if (exportType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV))
			exportFileName = this.doExportFileCsv(codeSetId, bs);
		else
			throw new Exception("CodeSet exportType " + exportType
					+ " is invlaid.");

		return exportFileName;
	}			

	private String doExportFileCsv(Long codeSetId, Bsession curSession) throws Exception {
		// Writes the CSV export into the configured export directory and returns only the file
		// name. The file has one header line, then lines in tree order. There is one line per
		// detail, or one per detail property value when details have their own properties.
		String fileName = null;
		PrintWriter exportFileWriter = null;
		HashMap<Long, String> languagesMap = new HashMap<Long, String>();
		if (codeSetId == null)
			return null;
		try {
			BcodeSet codeSet = pf_.getCodeSet(codeSetId, curSession);
			if (codeSet == null) {
				getLogger().severe("CodeSet " + codeSetId + " not found.");
				throw new ObjRequiredException("CodeSet " + codeSetId + " not found.");
			}
			String defaultEncoding = envMgr.getConfig("profile.importExport.encoding", "UTF-8");
			String filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
			String codeSetName = codeSet.getName();
			// The file name is the code set name with '/' replaced by '_', followed by the time in
			// milliseconds, so "A/B" gives A_B_<millis>.csv and repeated exports do not overwrite
			// each other.
			fileName = codeSetName.replace('/', '_') + "_" + System.currentTimeMillis() + ".csv";
			filePath += FileUtility.getValidPathString(fileName);
			try {
				FileOutputStream out = new FileOutputStream(filePath);
				// Auto-flush is on, and the finally block closes the writer on every path,
				// including the early null return.
				exportFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, defaultEncoding)), true);
			} catch (IOException ioe) {
				Object vargs[] = new Object[1];
				vargs[0] = filePath;
				throw new CatalogException("codeSetUtil", "catalog.error.initializingExportFile", vargs, ioe, curSession);
			}
			// Every field goes through StringUtils.formatString with comma and double quote, and
			// every column after the first is preceded by the delimiter.
			String delimeter = ",";
			String textQualifier = "\"";
			StringBuffer line = new StringBuffer();
			line.append(StringUtils.formatString("Code", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("Description", delimeter, textQualifier));
			// The Parent Code and Allow Assignmnet columns appear only for hierarchy indicator 1
			// or 3. getExportLine applies the same test, so header and rows have the same columns.
			if (codeSet.getBcodeSetType().getHierarchyInd() != null
				&& (codeSet.getBcodeSetType().getHierarchyInd() == 1 || codeSet.getBcodeSetType().getHierarchyInd() == 3)) {
				line.append(delimeter + StringUtils.formatString("Parent Code", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Allow Assignmnet", delimeter, textQualifier));
			}
			line.append(delimeter + StringUtils.formatString("Code Owner", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("User Group IND", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("Sequence", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("Is Active", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("ALL Languages", delimeter, textQualifier));
			line.append(delimeter + StringUtils.formatString("Code Id", delimeter, textQualifier));

			// Create codeSet Property list and map to each detail obj
			List<BcodeSetDetail> codeSetDetailList = pf_.getCodeSetDetailList(codeSetId, curSession);
			// No details returns null after the header line has already been written to the file.
			if (codeSetDetailList == null || codeSetDetailList.size() == 0)
				return null;
			boolean hasCodeSetLevelPropertyFlag = true;
			boolean fromCacheFlag = true;

			ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();
			HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
			ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>(); // not used for codeset export
			// Code-set-level properties come ordered by sequence number, one header column each.
			// Their values per detail come back in codeSetPropertyDetailCodeValuesMap.
			loadcodeSetPropertyAndRuleList(codeSet.getCodeSetId().toString(), fromCacheFlag, codeSetPropertyList,
				codeSetPropertyDetailCodeValuesMap, codeSetCustomPropertyRuleList, curSession);
			if (codeSetPropertyList != null && codeSetPropertyList.size() > 0) {
				Bproperty propObj = null;
				for (int i = 0; i < codeSetPropertyList.size(); i++) {
					propObj = codeSetPropertyList.get(i);
					line.append(delimeter + StringUtils.formatString(propObj.getPropertyName(), delimeter, textQualifier));
				}
			} else
				hasCodeSetLevelPropertyFlag = false;
			
			// check if any codeSet detail has property column name objs
			boolean hasCodeSetDetailPropertyFlag = PropertyFacade.getInstance()
				.containsCodeSetDetailProperty(codeSetId, curSession);
			// Six more columns are added only when containsCodeSetDetailProperty reports
			// detail-level properties for this code set.
			if (hasCodeSetDetailPropertyFlag) {
				line.append(delimeter + StringUtils.formatString("Property Name", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Data Type", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Data Size", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Property Value", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Property CodeSet Name", delimeter, textQualifier));
				line.append(delimeter + StringUtils.formatString("Display Order", delimeter, textQualifier));
			}
			exportFileWriter.println(line);

			OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
			ArrayList<BcodeSetDetail> CodesetDetailTreeViewList = new ArrayList<BcodeSetDetail>();
			// Check for empty ones right away
			Iterator<BcodeSetDetail> curIter = codeSetDetailList.iterator();
			while (curIter.hasNext()) {
				BcodeSetDetail codeSetDetail = curIter.next();
				// check if the code is EMPTY, if so then it put !EMPTY! instead and
				// not null
				if (codeSetDetail != null) {
					// Details with an empty code are written as "!EMPTY!" with no parent, so they
					// are listed at the top level. Details sharing a code overwrite each other in
					// the map, and only the last one is exported.
					if (codeSetDetail.getCode() == null || codeSetDetail.getCode().equals("")) {
						codeSetDetail.setCode("!EMPTY!");
						// if code is empty, parentcode should be empty too
						codeSetDetail.setParentCode(null);
					}
					curCodeSetDetailMap.put(codeSetDetail.getCode(), codeSetDetail);
				}
			}
			long startTime = System.currentTimeMillis();
			// Details are reordered into tree order before writing: each parent before its
			// children, and siblings by sequence.
			CodesetDetailTreeViewList = getCodesetDetailTreeViewList2(curCodeSetDetailMap);
			getLogger().fine(
				" CodesetDetailTreeViewList size = " + CodesetDetailTreeViewList.size() + " Ptime = "
					+ (System.currentTimeMillis() - startTime));

			// ** main export loop
			startTime = System.currentTimeMillis();
			int displaySeqeunce = 0;
			Iterator<BcodeSetDetail> iter = CodesetDetailTreeViewList.iterator();
			while (iter.hasNext()) {
				BcodeSetDetail codeSetDetail = iter.next();
				// The Sequence column gets this running position in tree order, 1 for the first
				// detail, not the stored sequence number. All lines of one detail share it.
				displaySeqeunce += 1;
				StringBuffer csPropBuf = new StringBuffer();
				if (hasCodeSetLevelPropertyFlag == true) {
					HashMap<String, BpropertyValue> curCodeSetPropertyValueMap = codeSetPropertyDetailCodeValuesMap
						.get(codeSetDetail.getCodeSetDetailId().toString());
					if (curCodeSetPropertyValueMap == null)
						curCodeSetPropertyValueMap = new HashMap<String, BpropertyValue>();
					if (codeSetPropertyList != null && codeSetPropertyList.size() > 0) {
						Bproperty csPpropObj = null;
						BpropertyValue csPropValObj = null;
						for (int i = 0; i < codeSetPropertyList.size(); i++) {
							csPpropObj = codeSetPropertyList.get(i);
							// Values are looked up by detail id text, then by property id text. A
							// missing value writes an empty quoted field, so the columns stay
							// aligned.
							csPropValObj = curCodeSetPropertyValueMap.get(csPpropObj.getPropertyId().toString());
							if (csPropValObj != null && csPropValObj.getPropertyValue() != null)
								csPropBuf.append(delimeter + StringUtils.formatString(csPropValObj.getPropertyValue(), delimeter, textQualifier));
							else
								csPropBuf.append(delimeter + StringUtils.formatString("", delimeter, textQualifier));
						}
					}
				}
				// With detail-level properties, each stored value that belongs to a property gives
				// one line. When the detail has no values at all, each property gives one line
				// without a value. A detail with no properties gives one plain line. A property
				// with no matching value, while other properties have values, gets no line.
				if (hasCodeSetDetailPropertyFlag == true) {
					// load and populate property
					ArrayList<Bproperty> propertyObjList = (ArrayList) PropertyFacade.getInstance().getPropertyList("BcodeSetDetail",	codeSetDetail.getCodeSetDetailId(), curSession);
					if (propertyObjList != null && propertyObjList.size() > 0) {
						List<BpropertyValue> propertyValObjList = PropertyFacade.getInstance().getPropertyValueList(propertyObjList,
								"BcodeSetDetail", curSession);
						Bproperty propObj = null;
						ArrayList<BpropertyValue> propValList = new ArrayList<BpropertyValue>();
						for (int i = 0; i < propertyObjList.size(); i++) {
							propObj = propertyObjList.get(i);
							if (propertyValObjList != null && propertyValObjList.size() > 0) {
								for (int j = 0; j < propertyValObjList.size(); j++) {
									BpropertyValue propValObj = propertyValObjList.get(j);
									if (propValObj.getBproperty().getPropertyId().longValue() == propObj.getPropertyId().longValue()) {
										propValList.add(propValObj);
										line = getExportLine(codeSet, codeSetDetail, csPropBuf, propObj, propValObj, delimeter, textQualifier, displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap);
										exportFileWriter.println(line);
									}
								}
							} else {
								line = getExportLine(codeSet, codeSetDetail, csPropBuf, propObj, null, delimeter, textQualifier, displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap);
								exportFileWriter.println(line);
							}
						}
					} else {
						line = getExportLine(codeSet, codeSetDetail, csPropBuf, null, null, delimeter, textQualifier, displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap);
						exportFileWriter.println(line);
					}
				} else {
					line = getExportLine(codeSet, codeSetDetail, csPropBuf, null, null, delimeter, textQualifier, displaySeqeunce,	hasCodeSetDetailPropertyFlag, languagesMap);
					exportFileWriter.println(line);
				}
			}
			getLogger().fine(" exportFile  Ptime = " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (exportFileWriter != null)
				exportFileWriter.close();
		}
		return fileName;
	}

	private void loadcodeSetPropertyAndRuleList(String codeSetId, boolean fromCacheFlag, ArrayList<Bproperty> codeSetPropertyList, HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap, ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList, Bsession curSession) {
		try {
			// Failures in either load are printed and swallowed, leaving the caller's lists as
			// they were; callers then carry on without properties or rules.
			ArrayList<Bproperty> loadedPropertyList = (ArrayList) PropertyFacade.getInstance().getPropertyList(
					"BcodeSet", new Long(codeSetId),
					"sequenceNum", true, fromCacheFlag, curSession);
			// fill the caller's lists so the loaded values reach it
			if (codeSetPropertyList == null) {
				codeSetPropertyList = loadedPropertyList;
			} else if (loadedPropertyList != null) {
				codeSetPropertyList.clear();
				codeSetPropertyList.addAll(loadedPropertyList);
			}
			ArrayList<CustomPropertyRuleObject> loadedRuleList = PropertyFacade.getInstance().getCustomPropertyRuleObjectList("BcodeSet", new Long(codeSetId),
					true, true, curSession);
			if (codeSetCustomPropertyRuleList == null) {
				codeSetCustomPropertyRuleList = loadedRuleList;
			} else if (loadedRuleList != null) {
				codeSetCustomPropertyRuleList.clear();
				codeSetCustomPropertyRuleList.addAll(loadedRuleList);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (codeSetPropertyList == null)
			codeSetPropertyList = new ArrayList<Bproperty>();
		if (codeSetCustomPropertyRuleList == null) {
			codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
		}

		if (codeSetPropertyList.size() > 0) {
			HashMap<String, BpropertyValue> propValMap = null;
			try {
				List<BpropertyValue> codeSetDetailPropertyValueList = PropertyFacade.getInstance().getPropertyValueList(
						codeSetPropertyList, "BcodeSetDetail", curSession);
				if (codeSetDetailPropertyValueList != null && codeSetDetailPropertyValueList.size() > 0) {
					Iterator<BpropertyValue> iterator = codeSetDetailPropertyValueList.iterator();
					BpropertyValue propVal = null;
					String codeSetDetailId = "";
					while (iterator.hasNext()) {
						propVal = iterator.next();
						// Values are grouped by detail id text, then keyed by property id text. A
						// value of property 3 on detail 42 ends up at map["42"]["3"], which is how
						// the exporters and importers look values up.
						codeSetDetailId = propVal.getObjectId().toString();
						propValMap = codeSetPropertyDetailCodeValuesMap.get(codeSetDetailId);
						if (propValMap == null) {
							propValMap = new HashMap<String, BpropertyValue>();
							codeSetPropertyDetailCodeValuesMap.put(codeSetDetailId, propValMap);
						}
						propValMap.put(propVal.getBproperty().getPropertyId().toString(), propVal);
					}
				}
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
	}

	private ArrayList<BcodeSetDetail> getCodesetDetailTreeViewList2(OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap) {
		// Produces a flat list in tree order. Details are sorted by parent code and sequence,
		// grouped into child lists by parent code, and then walked depth first from the top-level
		// details.
		ArrayList<BcodeSetDetail> treeList = new ArrayList<BcodeSetDetail>();
		HashMap<String, ArrayList<BcodeSetDetail>> codeToChildListMap = new HashMap<String, ArrayList<BcodeSetDetail>>();

		ArrayList<BcodeSetDetail> codeList = new ArrayList();
		long startTime0 = System.currentTimeMillis();
		if (curCodeSetDetailMap != null && curCodeSetDetailMap.size() > 0)
			codeList.addAll(curCodeSetDetailMap.values());

		// Sorting first means each child list is built already in sequence order, so the walk
		// needs no further sorting.
		Collections.sort(codeList, new CodeSetDetailListParentCodeAndCodeSeqComparator(true));

		getLogger().fine("codeList sort pTime = " + (System.currentTimeMillis() - startTime0));
		startTime0 = System.currentTimeMillis();

		String pCode = "";
		BcodeSetDetail detail = null;
		ArrayList<BcodeSetDetail> cList = null;
		ArrayList<BcodeSetDetail> topChildList = new ArrayList<BcodeSetDetail>();
		// Details with a null or empty parent code are roots. The others are filed under their
		// exact parent code, so a detail whose parent code matches no detail is never reached by
		// the walk.
		for (Iterator<BcodeSetDetail> iterator = codeList.iterator(); iterator.hasNext();) {
			detail = iterator.next();
			pCode = detail.getParentCode();
			if (pCode == null || pCode.equals("")) {
				topChildList.add(detail);
			} else {
				cList = codeToChildListMap.get(pCode);
				if (cList == null) {
					cList = new ArrayList<BcodeSetDetail>();
					codeToChildListMap.put(pCode, cList);
				}
				cList.add(detail);
			}
		}
		getLogger().fine(
				"codeToChildListMap topChildList size = " + topChildList.size() + " sort pTime = "
						+ (System.currentTimeMillis() - startTime0));
		startTime0 = System.currentTimeMillis();

		// The nested loops visit ten levels depth first. At the eleventh level children are
		// appended without their own children, so details below that depth are not listed.
		// Example: roots A (sequence 0) and B (sequence 1) with child A.1 give A, A.1, B.
		ArrayList<BcodeSetDetail> childList = topChildList;
		if (childList != null && childList.size() > 0) {
			for (int i = 0; i < childList.size(); i++) {
				detail = childList.get(i);
				if (detail == null)
					continue;

				pCode = detail.getCode();
				if (pCode == null || pCode.equals(""))
					continue;

				treeList.add(detail);
				ArrayList<BcodeSetDetail> childList1 = codeToChildListMap.get(pCode);

				if (childList1 != null && childList1.size() > 0) {
					for (int i1 = 0; i1 < childList1.size(); i1++) {
						detail = childList1.get(i1);
						if (detail == null)
							continue;

						pCode = detail.getCode();
						if (pCode == null || pCode.equals(""))
							continue;

						treeList.add(detail);
						ArrayList<BcodeSetDetail> childList2 = codeToChildListMap.get(pCode);

						if (childList2 != null && childList2.size() > 0) {
							for (int i2 = 0; i2 < childList2.size(); i2++) {
								detail = childList2.get(i2);
								if (detail == null)
									continue;

								pCode = detail.getCode();
								if (pCode == null || pCode.equals(""))
									continue;

								treeList.add(detail);
								ArrayList<BcodeSetDetail> childList3 = codeToChildListMap.get(pCode);
								if (childList3 != null && childList3.size() > 0) {
									for (int i3 = 0; i3 < childList3.size(); i3++) {
										detail = childList3.get(i3);
										if (detail == null)
											continue;

										pCode = detail.getCode();
										if (pCode == null || pCode.equals(""))
											continue;

										treeList.add(detail);
										ArrayList<BcodeSetDetail> childList4 = codeToChildListMap.get(pCode);
										if (childList4 != null && childList4.size() > 0) {
											for (int i4 = 0; i4 < childList4.size(); i4++) {
												detail = childList4.get(i4);
												if (detail == null)
													continue;

												pCode = detail.getCode();
												if (pCode == null || pCode.equals(""))
													continue;

												treeList.add(detail);
												ArrayList<BcodeSetDetail> childList5 = codeToChildListMap.get(pCode);
												if (childList5 != null && childList5.size() > 0) {
													for (int i5 = 0; i5 < childList5.size(); i5++) {
														detail = childList5.get(i5);
														if (detail == null)
															continue;

														pCode = detail.getCode();
														if (pCode == null || pCode.equals(""))
															continue;

														treeList.add(detail);
														ArrayList<BcodeSetDetail> childList6 = codeToChildListMap
																.get(pCode);
														if (childList6 != null && childList6.size() > 0) {
															for (int i6 = 0; i6 < childList6.size(); i6++) {
																detail = childList6.get(i6);
																if (detail == null)
																	continue;

																pCode = detail.getCode();
																if (pCode == null || pCode.equals(""))
																	continue;

																treeList.add(detail);
																ArrayList<BcodeSetDetail> childList7 = codeToChildListMap
																		.get(pCode);
																if (childList7 != null && childList7.size() > 0) {
																	for (int i7 = 0; i7 < childList7.size(); i7++) {
																		detail = childList7.get(i7);
																		if (detail == null)
																			continue;

																		pCode = detail.getCode();
																		if (pCode == null || pCode.equals(""))
																			continue;

																		treeList.add(detail);
																		ArrayList<BcodeSetDetail> childList8 = codeToChildListMap
																				.get(pCode);
																		if (childList8 != null && childList8.size() > 0) {
																			for (int i8 = 0; i8 < childList8.size(); i8++) {
																				detail = childList8.get(i8);
																				if (detail == null)
																					continue;

																				pCode = detail.getCode();
																				if (pCode == null || pCode.equals(""))
																					continue;

																				treeList.add(detail);
																				ArrayList<BcodeSetDetail> childList9 = codeToChildListMap
																						.get(pCode);
																				if (childList9 != null
																						&& childList9.size() > 0) {
																					for (int i9 = 0; i9 < childList9
																							.size(); i9++) {
																						detail = childList9.get(i9);
																						if (detail == null)
																							continue;

																						pCode = detail.getCode();
																						if (pCode == null
																								|| pCode.equals(""))
																							continue;

																						treeList.add(detail);
																						ArrayList<BcodeSetDetail> childList10 = codeToChildListMap
																								.get(pCode);
																						if (childList10 != null
																								&& childList10.size() > 0) {
																							treeList.addAll(childList10);
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			getLogger().fine(
					"#### curCodeSetDetailMap size = "
							+ ((curCodeSetDetailMap == null) ? 0 : curCodeSetDetailMap.size()) + " treeList size = "
							+ treeList.size());
			return treeList;
		}
		return treeList;
	}

	private class CodeSetDetailListParentCodeAndCodeSeqComparator implements
			Comparator<Object> {
		// Default Comparator is set to ascending order
		private boolean isSortOrderAscending = true;

		public CodeSetDetailListParentCodeAndCodeSeqComparator(
				boolean isAscending) {
			isSortOrderAscending = isAscending;
		}

		/**
		 * Method to compare 2 BcodeSetDetail objects giving precedence to
		 * Parent Code. In addition it also includes the sequence number of the
		 * CodeSetDetail objects in the comparison in case the Parent Code
		 * comparison results in an equality.
		 */
		@Override
		public int compare(Object obj1, Object obj2) {
			// Parent codes are compared ignoring case, so top-level details, whose parent is
			// empty, come first. Within one parent, the first detail goes first only when its
			// sequence is smaller. Equal sequences, or a null first sequence, put it second.
			int retValue = 1;
			try {
				BcodeSetDetail codeSetDetail1 = (BcodeSetDetail) obj1;
				BcodeSetDetail codeSetDetail2 = (BcodeSetDetail) obj2;

				// Check the parent To be Ascending
				String pCode1 = codeSetDetail1.getParentCode();
				if (pCode1 == null) {
					pCode1 = "";
				}
				String pCode2 = codeSetDetail2.getParentCode();
				if (pCode2 == null) {
					pCode2 = "";
				}
				retValue = pCode1.compareToIgnoreCase(pCode2);
				if (retValue == 0) {
					// Same parent code is assumed to mean the same node; the
					// order then follows the sequence number. If that
					// assumption does not hold, the result is unpredictable.
					retValue = -1;
					if (codeSetDetail1.getSequenceNum() != null
							&& codeSetDetail2.getSequenceNum() != null) {
						if (codeSetDetail1.getSequenceNum() >= codeSetDetail2
								.getSequenceNum()) {
							retValue = 1;
						}
					} else if (codeSetDetail1.getSequenceNum() == null) {
						retValue = 1;
					}
				}
			} catch (Exception e) {
			}
			if (!isSortOrderAscending) {
				retValue = -retValue;
			}

			return retValue;

		}
	}

	private static StringBuffer getExportLine(BcodeSet codeSet,
			BcodeSetDetail codeSetDetail,
			StringBuffer codeSetPropBuf, Bproperty propObj,
			BpropertyValue propValObj, String delimeter, String textQualifier,
			int displaySeqeunce, boolean hasCodeSetDetailPropertyFlag,
			HashMap<Long, String> languagesMap) {
		// Builds one CSV line whose columns match the header written by doExportFileCsv. The line
		// holds the detail columns, then the code-set-level property values already formatted in
		// codeSetPropBuf, then the six detail-property columns when that flag is set.
		StringBuffer line = new StringBuffer();

		if (codeSetDetail != null) {
			line.append(StringUtils.formatString(codeSetDetail.getCode(),
					delimeter, textQualifier));
			line.append(delimeter
					+ StringUtils.formatString(codeSetDetail.getDescription(),
							delimeter, textQualifier));
			if (codeSet.getBcodeSetType().getHierarchyInd() != null
					&& (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet
							.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
				line.append(delimeter
						+ StringUtils.formatString(
								codeSetDetail.getParentCode(), delimeter,
								textQualifier));
				if (codeSetDetail.getNavigationElementInd() != null
						&& codeSetDetail.getNavigationElementInd().equals("1")) {
					line.append(delimeter
							+ StringUtils.formatString("0", delimeter,
									textQualifier));
				} else {
					line.append(delimeter
							+ StringUtils.formatString("1", delimeter,
									textQualifier));
				}
			}
			line.append(delimeter
					+ StringUtils.formatString(codeSetDetail.getOwner(),
							delimeter, textQualifier));
			line.append(delimeter
					+ StringUtils.formatString(
							codeSetDetail.getUserGroupInd(), delimeter,
							textQualifier));

			line.append(delimeter
					+ StringUtils.formatString(displaySeqeunce, delimeter,
							textQualifier));
			// Active indicator 2 reads Pending, null or 1 reads Active, and any other value reads
			// Inactive.
			String actyiveIndStr = "Active";
			if (codeSetDetail.getIsActiveInd() != null
					&& codeSetDetail.getIsActiveInd().intValue() == 2) {
				actyiveIndStr = "Pending";
			} else if (codeSetDetail.getIsActiveInd() != null
					&& codeSetDetail.getIsActiveInd().intValue() != 1) {
				actyiveIndStr = "Inactive";
			}
			line.append(delimeter
					+ StringUtils.formatString(actyiveIndStr, delimeter,
							textQualifier));
			String allLanguages = codeSetDetail.getAllLanguages();
			if (allLanguages == null) {
				allLanguages = "";
			}
			line.append(delimeter
					+ StringUtils.formatString(allLanguages, delimeter,
							textQualifier));

			line.append(delimeter
					+ StringUtils.formatString(
							codeSetDetail.getCodeSetDetailId(), delimeter,
							textQualifier));
		} else {
			// No code set detail: emit empty columns
			line.append("");
			line.append(delimeter);

			if (codeSet.getBcodeSetType().getHierarchyInd() != null
					&& (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet
							.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
				line.append(delimeter);
				line.append(delimeter);

			}
			line.append(delimeter);
			line.append(delimeter);
			line.append(delimeter);
			line.append(delimeter);
			line.append(delimeter);
			line.append(delimeter);

		}

		if (codeSetPropBuf != null) {
			line.append(codeSetPropBuf.toString());
		}

		// With no property or no value, the detail-property fields stay empty but their delimiters
		// are still written, so every line has the same column count.
		if (hasCodeSetDetailPropertyFlag) {

			if (propObj != null) {
				line.append(delimeter
						+ StringUtils.formatString(propObj.getPropertyName(),
								delimeter, textQualifier));
				line.append(delimeter
						+ StringUtils.formatString(propObj.getDataType(),
								delimeter, textQualifier));
				line.append(delimeter
						+ StringUtils.formatString(propObj.getPropertySize(),
								delimeter, textQualifier));
			} else {
				line.append(delimeter);
				line.append(delimeter);
				line.append(delimeter);
			}
			if (propValObj != null) {
				line.append(delimeter
						+ StringUtils.formatString(
								propValObj.getPropertyValue(), delimeter,
								textQualifier));
			} else {
				line.append(delimeter);
			}
			if (propObj != null) {
				if (propObj.getBcodeSet() != null) {
					line.append(delimeter
							+ StringUtils.formatString(propObj.getBcodeSet()
									.getName(), delimeter, textQualifier));
				} else {
					line.append(delimeter);
				}

				line.append(delimeter
						+ StringUtils.formatString(
								propObj.getSequenceNum(), delimeter,
								textQualifier));
			} else {
				line.append(delimeter);
				line.append(delimeter);
			}
		}
		return line;
	}

	private String doExportFileExcel(Long codeSetId, Bsession curSession)
			throws Exception {

		// XLS version of doExportFileCsv, written with jxl. It has the same header columns, in
		// bold, and the same tree-order rows, with descriptions in the session language. Returns
		// the file name, or null when the code set has no details.
		String fileName = null;
		WritableWorkbook excelExportWriter = null;
		WritableSheet sheet = null;

		HashMap<Long, String> languagesMap = new HashMap<Long, String>();

		if (codeSetId == null) {
			return null;
		}
		try {
			BcodeSet codeSet = pf_.getCodeSet(codeSetId, curSession);
			if (codeSet == null) {
				getLogger().severe(
						"CodeSet " + codeSetId + " not found.");
				throw new ObjRequiredException("CodeSet " + codeSetId
						+ " not found.");
			}

			String defaultEncoding = envMgr.getConfig(
					"profile.importExport.encoding", "UTF-8");
			String filePath = FileUtility.getValidPathString(envMgr
					.getConfig("export.output.path"));
			String codeSetName = codeSet.getName();
			fileName = codeSetName.replace('/', '_') + "_"
					+ System.currentTimeMillis() + ".xls";
			filePath = filePath + FileUtility.getValidPathString(fileName);

			try {
				// The workbook settings fix the locale and use the configured import/export
				// encoding.
				WorkbookSettings settings = new WorkbookSettings();
				settings.setLocale(new Locale("en", "EN"));
				settings.setEncoding(defaultEncoding);
				excelExportWriter = Workbook.createWorkbook(new File(filePath),
						settings);
				sheet = excelExportWriter.createSheet("Sheet1", 0);
			} catch (IOException ioe) {
				Object[] messageArgs = { filePath };
				throw new CatalogException("codeSet.delegate",
						"catalog.error.initializingExportFile", messageArgs,
						ioe, curSession);
			}

			if (excelExportWriter == null || sheet == null) {
				Object[] messageArgs = { filePath };
				throw new CatalogException("codeSet.delegate",
						"catalog.error.initializingExportFile", messageArgs,
						curSession);
			}
			// Create a bold font
			WritableFont bold = new WritableFont(WritableFont.ARIAL, 10,
					WritableFont.BOLD);
			CellFormat cf = new WritableCellFormat(bold);

			int row = 0;
			int col = 0;

			col = 0;
			sheet.addCell(new Label(col, row, StringUtils.formatString("Code")));
			// row is still 0 for every header cell, so each one gets the bold format.
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}
			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("Description")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}

			// check for the heirarchy and set the data.
			if (codeSet.getBcodeSetType().getHierarchyInd() != null
					&& (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet
							.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Parent Code")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}

				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Allow Assignmnet")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}
			}
			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("Code Owner")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}

			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("User Group IND")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}

			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("Sequence")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}
			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("Is Active")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}

			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("ALL Languages")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}
			col++;
			sheet.addCell(new Label(col, row, StringUtils
					.formatString("Code Id")));
			if (row == 0) {
				WritableCell cell = sheet.getWritableCell(col, row);
				cell.setCellFormat(cf);
			}

			// Get all the code set detail for this code set
			List<BcodeSetDetail> codeSetDetailList = pf_.getCodeSetDetailList(
					codeSetId, curSession);

			// No details returns null; the finally block closes the workbook without writing it.
			if (codeSetDetailList == null || codeSetDetailList.size() == 0) {
				return null;

			}

			// Flag to check for the presence of a code set level property.
			boolean hasCodeSetLevelPropertyFlag = true;

			// Get all the code set level properties for this instance.
			boolean fromCacheFlag = true;
			ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();
			HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
			ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
			loadcodeSetPropertyAndRuleList(codeSet.getCodeSetId().toString(),
					fromCacheFlag, codeSetPropertyList,
					codeSetPropertyDetailCodeValuesMap,
					codeSetCustomPropertyRuleList, curSession);
			if (codeSetPropertyList != null && codeSetPropertyList.size() > 0) {

				Bproperty propObj = null;
				for (int i = 0; i < codeSetPropertyList.size(); i++) {

					propObj = codeSetPropertyList.get(i);

					col++;
					sheet.addCell(new Label(col, row, StringUtils
							.formatString(propObj.getPropertyName())));
					if (row == 0) {
						WritableCell cell = sheet.getWritableCell(col, row);
						cell.setCellFormat(cf);
					}
				}
			} else {
				hasCodeSetLevelPropertyFlag = false;
			}
			// Detail-property columns follow the code-set-level property columns, under the same
			// condition as in the CSV export.
			boolean hasCodeSetDetailPropertyFlag = PropertyFacade.getInstance()
					.containsCodeSetDetailProperty(codeSetId, curSession);

			if (hasCodeSetDetailPropertyFlag) {
				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Property Name")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}

				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Data Type")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}

				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Data Size")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}

				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Property Value")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}
				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Property CodeSet Name")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}
				col++;
				sheet.addCell(new Label(col, row, StringUtils
						.formatString("Display Order")));
				if (row == 0) {
					WritableCell cell = sheet.getWritableCell(col, row);
					cell.setCellFormat(cf);
				}
			}

			// Data starts on the second row.
			row++;

			// Make the code set Detail list tree
			OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
			ArrayList<BcodeSetDetail> CodesetDetailTreeViewList = new ArrayList<BcodeSetDetail>();
			Iterator<BcodeSetDetail> curIter = codeSetDetailList.iterator();
			while (curIter.hasNext()) {
				BcodeSetDetail codeSetDetail = curIter.next();
				if (codeSetDetail != null) {
					if (codeSetDetail.getCode() == null
							|| codeSetDetail.getCode().equals("")) {
						codeSetDetail.setCode("!EMPTY!");
						codeSetDetail.setParentCode(null);
					}
					curCodeSetDetailMap.put(codeSetDetail.getCode(),
							codeSetDetail);
				}
			}

			long startTime = System.currentTimeMillis();
			CodesetDetailTreeViewList = getCodesetDetailTreeViewList2(curCodeSetDetailMap);
			getLogger().fine(
					" CodesetDetailTreeViewList size = "
							+ CodesetDetailTreeViewList.size() + " Ptime = "
							+ (System.currentTimeMillis() - startTime));

			startTime = System.currentTimeMillis();

			int displaySeqeunce = 0;
			// Display the CodeSet Detail Tree list.
			// Note that code CodeSet Detail objects are not returned from Facade
			// in the order of the Code Set Tree but since it is added to
			// the Tree List in that order, iterating the Code Set Tree List
			// gets the data in the appropriate order for display.
			Iterator<BcodeSetDetail> iter = CodesetDetailTreeViewList.iterator();
			while (iter.hasNext()) {
				BcodeSetDetail codeSetDetail = iter.next();
				displaySeqeunce++;
				// check the code set property and set the value.
				ArrayList<String> csPropBuf = new ArrayList<String>();
				if (hasCodeSetLevelPropertyFlag) {
					HashMap<String, BpropertyValue> curCodeSetPropertyValueMap = codeSetPropertyDetailCodeValuesMap
							.get(codeSetDetail.getCodeSetDetailId().toString());

					if (curCodeSetPropertyValueMap == null) {
						curCodeSetPropertyValueMap = new HashMap<String, BpropertyValue>();
					}
					if (codeSetPropertyList != null
							&& codeSetPropertyList.size() > 0) {
						Bproperty csPpropObj = null;
						BpropertyValue csPropValObj = null;

						for (int i = 0; i < codeSetPropertyList.size(); i++) {
							csPpropObj = codeSetPropertyList.get(i);
							csPropValObj = curCodeSetPropertyValueMap
									.get(csPpropObj.getPropertyId().toString());
							// An empty entry keeps the column when there is no value
							if (csPropValObj != null
									&& csPropValObj.getPropertyValue() != null) {
								csPropBuf.add(StringUtils.formatString(csPropValObj
										.getPropertyValue()));
							} else {
								csPropBuf.add("");
							}
						}
					}
				}

				if (hasCodeSetDetailPropertyFlag) {
					ArrayList<Bproperty> propertyObjList = (ArrayList<Bproperty>) PropertyFacade
							.getInstance().getPropertyList("BcodeSetDetail",
									codeSetDetail.getCodeSetDetailId(),
									curSession);
					if (propertyObjList != null && propertyObjList.size() > 0) {

						List<BpropertyValue> propertyValObjList = PropertyFacade
								.getInstance().getPropertyValueList(
										propertyObjList, "BcodeSetDetail",
										curSession);
						Bproperty propObj = null;

						ArrayList<BpropertyValue> propValList = new ArrayList<BpropertyValue>();
						for (int i = 0; i < propertyObjList.size(); i++) {
							propObj = propertyObjList.get(i);
							if (propertyValObjList != null
									&& propertyValObjList.size() > 0) {

								for (int j = 0; j < propertyValObjList.size(); j++) {
									BpropertyValue propValObj = propertyValObjList
											.get(j);
									if (propValObj.getBproperty()
											.getPropertyId().longValue() == propObj
											.getPropertyId().longValue()) {
										propValList.add(propValObj);

										// Each call receives row++, so the next line goes one row
										// lower; all lines of one detail share displaySeqeunce.
										getExportLineExcel(codeSet, 
												codeSetDetail, csPropBuf,
												propObj, propValObj, row++,
												displaySeqeunce,
												hasCodeSetDetailPropertyFlag,
												languagesMap, sheet, curSession.getLanguage());
									}
								}
							} else {
								getExportLineExcel(codeSet, codeSetDetail,
										csPropBuf, propObj, null, row++,
										displaySeqeunce,
										hasCodeSetDetailPropertyFlag,
										languagesMap, sheet,curSession.getLanguage());
							}

						}
					} else {
						getExportLineExcel(codeSet, codeSetDetail, csPropBuf, null,
								null, row++, displaySeqeunce,
								hasCodeSetDetailPropertyFlag, languagesMap, sheet,curSession.getLanguage());
					}
				} else {
					getExportLineExcel(codeSet, codeSetDetail, csPropBuf, null, null,
							row++, displaySeqeunce,
							hasCodeSetDetailPropertyFlag, languagesMap, sheet,curSession.getLanguage());
				}
			}

			// Write the workbook; it is closed in the finally block
			if (excelExportWriter != null) {
				// The workbook is written only after all rows are added, and the finally block
				// closes it even when an exception is rethrown.
				excelExportWriter.write();
			}
			getLogger().fine(
					" exportFile  Ptime = "
							+ (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (excelExportWriter != null) {
				excelExportWriter.close();
			}
		}

		return fileName;

	}

    private static void getExportLineExcel(BcodeSet codeSet, BcodeSetDetail codeSetDetail, ArrayList<String> codeSetPropBuf, Bproperty propObj, BpropertyValue propValObj, int row, int displaySeqeunce, boolean hasCodeSetDetailPropertyFlag, HashMap<Long, String> languagesMap, WritableSheet s1, String langExt) throws RowsExceededException, WriteException
    {
        // Writes one XLS row from column 0 in the same column order as the header of
        // doExportFileExcel. The description is taken in the session's language extension.
        int col = 0;

        if (codeSetDetail != null) {
            s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getCode())));

            s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getDescription(langExt))));

            if ((codeSet.getBcodeSetType().getHierarchyInd() != null) && ((codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) || (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3))) {
                s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getParentCode())));

                if ((codeSetDetail.getNavigationElementInd() != null) && codeSetDetail.getNavigationElementInd().equals("1")) {
                    s1.addCell(new Label(col++, row, StringUtils.formatString("0")));
                } else {
                    s1.addCell(new Label(col++, row, StringUtils.formatString("1")));
                }
            }

            s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getOwner())));
            s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getUserGroupInd())));
            s1.addCell(new Label(col++, row, StringUtils.formatString(displaySeqeunce)));

            String actyiveIndStr = "Active";
            if ((codeSetDetail.getIsActiveInd() != null) && (codeSetDetail.getIsActiveInd().intValue() == 2)) {
                actyiveIndStr = "Pending";
            } else if ((codeSetDetail.getIsActiveInd() != null) && (codeSetDetail.getIsActiveInd().intValue() != 1)) {
                actyiveIndStr = "Inactive";
            }

            s1.addCell(new Label(col++, row, StringUtils.formatString(actyiveIndStr)));

            String allLanguages = codeSetDetail.getAllLanguages();

            if (null == allLanguages) {
                allLanguages = "";
            }

            s1.addCell(new Label(col++, row, StringUtils.formatString(allLanguages)));

            s1.addCell(new Label(col++, row, StringUtils.formatString(codeSetDetail.getCodeSetDetailId())));
        } else {
            s1.addCell(new Label(col++, row, ""));

            if ((codeSet.getBcodeSetType().getHierarchyInd() != null) && ((codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) || (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3))) {
                s1.addCell(new Label(col++, row, ""));

                s1.addCell(new Label(col++, row, ""));
            }

            s1.addCell(new Label(col++, row, ""));
            s1.addCell(new Label(col++, row, ""));
            s1.addCell(new Label(col++, row, ""));
            s1.addCell(new Label(col++, row, ""));
            s1.addCell(new Label(col++, row, ""));
            s1.addCell(new Label(col++, row, ""));
        }

        // Code-set-level property values were formatted by the caller and take one cell each,
        // empty strings included, so the columns line up with the header.
        if (codeSetPropBuf != null) {
            for (String str : codeSetPropBuf) {
                s1.addCell(new Label(col++, row, str));
            }
        }

        if (hasCodeSetDetailPropertyFlag) {
            if (propObj != null) {
                s1.addCell(new Label(col++, row, StringUtils.formatString(propObj.getPropertyName())));

                s1.addCell(new Label(col++, row, StringUtils.formatString(propObj.getDataType())));

                s1.addCell(new Label(col++, row, StringUtils.formatString(propObj.getPropertySize())));
            } else {
                s1.addCell(new Label(col++, row, ""));

                s1.addCell(new Label(col++, row, ""));

                s1.addCell(new Label(col++, row, ""));
            }

            if (propValObj != null) {
                s1.addCell(new Label(col++, row, StringUtils.formatString(propValObj.getPropertyValue())));
            } else {
                s1.addCell(new Label(col++, row, ""));
            }

            if (propObj != null) {
                if (propObj.getBcodeSet() != null) {
                    s1.addCell(new Label(col++, row, StringUtils.formatString(propObj.getBcodeSet().getName())));
                } else {
                    s1.addCell(new Label(col++, row, ""));
                }

                s1.addCell(new Label(col++, row, StringUtils.formatString(propObj.getSequenceNum())));
            } else {
                s1.addCell(new Label(col++, row, ""));
                s1.addCell(new Label(col++, row, ""));
            }
        }
    }

    private String doExportFileExcelXLSX(Long codeSetId, Bsession curSession) throws Exception {
        // XLSX export with a streaming POI workbook whose only sheet is named after the code set.
        // Columns and row order match the CSV and XLS exports.
        String fileName = null;
        SXSSFWorkbook excel2007ExportWriter = null;
        Sheet excel2007Sheet = null;
        Row excel2007Row = null;
        CellStyle excel2007BoldStyle = null;
        HashMap<Long, String> languagesMap = new HashMap<Long, String>();

        // A null id is rejected here, although exportCodeSetToFile has already thrown before
        // reaching this for a null id.
        if (codeSetId == null) {
            getLogger().severe("CodeSet " + codeSetId + " is null.");
            throw new ObjRequiredException("CodeSet id is null");
        }

        try {
            BcodeSet codeSet = pf_.getCodeSet(codeSetId, curSession);

            if (codeSet == null) {
                getLogger().severe("CodeSet " + codeSetId + " not found.");
                throw new ObjRequiredException("CodeSet " + codeSetId + " not found.");
            }

            String exportEncoding = envMgr.getConfig("profile.importExport.encoding", "UTF-8");
            String filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));

            String codeSetName = codeSet.getName();
            fileName = codeSetName.replace('/', '_') + "_" + System.currentTimeMillis() + ".xlsx";

            filePath = filePath + FileUtility.getValidPathString(fileName);

            File f = new File(filePath);

            // Errors while creating the workbook are printed, and the null check below then
            // reports them as a CatalogException.
            try {
                excel2007ExportWriter = new SXSSFWorkbook();
                excel2007ExportWriter.createSheet(codeSetName);

                excel2007Sheet = excel2007ExportWriter.getSheetAt(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if ((excel2007ExportWriter == null) || (excel2007Sheet == null)) {
                Object[] vargs = {
                    filePath
                };
                throw new CatalogException("codeSet.delegate", "catalog.error.initializingExportFile", vargs, curSession);
            } else {
                excel2007BoldStyle = excel2007ExportWriter.createCellStyle();

                Font headerFont = excel2007ExportWriter.createFont();
                headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
                excel2007BoldStyle.setFont(headerFont);

                int row = 0;

                excel2007Row = excel2007Sheet.createRow(row++);

                int col = 0;

                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Code")); //code
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Description")); //Description
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);

                if ((codeSet.getBcodeSetType().getHierarchyInd() != null)
                        && ((codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1) || (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3))) {
                    col++;
                    excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Parent Code")); //Parent Code
                    excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                    col++;
                    excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Allow Assignmnet")); //Allow Assignment
                    excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                }

                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Code Owner")); //Owner
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("User Group IND")); //User Group IND
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Sequence")); //Display Order
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);

                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Is Active")); //Is Active
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);

                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("ALL Languages")); //ALL Languages
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);

                col++;
                excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Code Id")); // Code Primary Id
                excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);

                List<BcodeSetDetail> codeSetDetailList = pf_.getCodeSetDetailList(codeSetId, curSession);

                // No details returns null, and the finally block still closes the workbook.
                if ((codeSetDetailList == null) || (codeSetDetailList.size() == 0)) {
                    return null;
                } else {
                    boolean hasCodeSetLevelPropertyFlag = true;
                    boolean fromCacheFlag = true;
                    ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();
                    HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
                    ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();

                    loadcodeSetPropertyAndRuleList(codeSet.getCodeSetId().toString(), fromCacheFlag, codeSetPropertyList, codeSetPropertyDetailCodeValuesMap, codeSetCustomPropertyRuleList, curSession);

                    if ((codeSetPropertyList != null) && (codeSetPropertyList.size() > 0)) {
                        Bproperty propObj = null;
                        for (int i = 0; i < codeSetPropertyList.size(); i++) {
                            propObj = codeSetPropertyList.get(i);

                            col++;
                            excel2007Row.createCell(col).setCellValue(StringUtils.formatString(propObj.getPropertyName())); //codeset property Name
                            excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        }
                    } else {
                        hasCodeSetLevelPropertyFlag = false;
                    }

                    boolean hasCodeSetDetailPropertyFlag = PropertyFacade.getInstance().containsCodeSetDetailProperty(codeSetId, curSession);

                    if (hasCodeSetDetailPropertyFlag) {
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Property Name"));//Property Name
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Data Type"));//Data Type
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Data Size"));//Data Size
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Property Value"));//Property Value
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Property CodeSet Name"));//Property CodeSet Name
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                        col++;
                        excel2007Row.createCell(col).setCellValue(StringUtils.formatString("Display Order"));//Display Order
                        excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
                    }

                    OrderedHashMap<String, BcodeSetDetail> curCodeSetDetailMap = new OrderedHashMap<String, BcodeSetDetail>();
                    ArrayList<BcodeSetDetail> CodesetDetailTreeViewList = new ArrayList<BcodeSetDetail>();
                    Iterator<BcodeSetDetail> curIter = codeSetDetailList.iterator();

                    while (curIter.hasNext()) {
                        BcodeSetDetail codeSetDetail = curIter.next();
                        if (codeSetDetail != null) {
                            if ((codeSetDetail.getCode() == null) || codeSetDetail.getCode().equals("")) {
                                codeSetDetail.setCode("!EMPTY!");
                                codeSetDetail.setParentCode(null);
                            }

                            curCodeSetDetailMap.put(codeSetDetail.getCode(), codeSetDetail);
                        }
                    }

                    long startTime = System.currentTimeMillis();
                    CodesetDetailTreeViewList = getCodesetDetailTreeViewList2(curCodeSetDetailMap);
                    getLogger().fine(" CodesetDetailTreeViewList size = " + CodesetDetailTreeViewList.size() + " Ptime = " + (System.currentTimeMillis() - startTime));

                    startTime = System.currentTimeMillis();
                    int displaySeqeunce = 0;
                    Iterator<BcodeSetDetail> iter = CodesetDetailTreeViewList.iterator();

                    while (iter.hasNext()) {
                        BcodeSetDetail codeSetDetail = iter.next();

                        displaySeqeunce++;

                        ArrayList<String> csPropBuf = new ArrayList<String>();

                        if (hasCodeSetLevelPropertyFlag) {
                            HashMap<String, BpropertyValue> curCodeSetPropertyValueMap = codeSetPropertyDetailCodeValuesMap.get(codeSetDetail.getCodeSetDetailId().toString());

                            if (curCodeSetPropertyValueMap == null) {
                                curCodeSetPropertyValueMap = new HashMap<String, BpropertyValue>();
                            }

                            if ((codeSetPropertyList != null) && (codeSetPropertyList.size() > 0)) {
                                Bproperty csPpropObj = null;
                                BpropertyValue csPropValObj = null;

                                for (int i = 0; i < codeSetPropertyList.size(); i++) {
                                    csPpropObj = codeSetPropertyList.get(i);

                                    csPropValObj = curCodeSetPropertyValueMap.get(csPpropObj.getPropertyId().toString());

                                    if ((csPropValObj != null) && (csPropValObj.getPropertyValue() != null)) {
                                        csPropBuf.add(StringUtils.formatString(csPropValObj.getPropertyValue()));
                                    } else {
                                        csPropBuf.add("");
                                    }
                                }
                            }
                        }

                        if (hasCodeSetDetailPropertyFlag) {
                            ArrayList<Bproperty> propertyObjList = (ArrayList<Bproperty>) PropertyFacade.getInstance().getPropertyList("BcodeSetDetail", codeSetDetail.getCodeSetDetailId(), curSession);

                            if ((propertyObjList != null) && (propertyObjList.size() > 0)) {
                                List<BpropertyValue> propertyValObjList = PropertyFacade.getInstance().getPropertyValueList(propertyObjList, "BcodeSetDetail", curSession);

                                Bproperty propObj = null;
                                BpropertyValue propValObj = null;
                                ArrayList<BpropertyValue> propValList = new ArrayList<BpropertyValue>();

                                for (int i = 0; i < propertyObjList.size(); i++) {
                                    propObj = propertyObjList.get(i);

                                    if ((propertyValObjList != null) && (propertyValObjList.size() > 0)) {
                                        for (int j = 0; j < propertyValObjList.size(); j++) {
                                            propValObj = propertyValObjList.get(j);

                                            if (propValObj.getBproperty().getPropertyId().longValue() == propObj.getPropertyId().longValue()) {
                                                propValList.add(propValObj);
                                                getExportLineExcelXLSX(codeSet, codeSetDetail, csPropBuf, propObj, propValObj, excel2007Sheet.createRow(row++), displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap, curSession.getLanguage());
                                            }
                                        }
                                    } else {
                                        getExportLineExcelXLSX(codeSet, codeSetDetail, csPropBuf, propObj, null, excel2007Sheet.createRow(row++), displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap, curSession.getLanguage());
                                    }
                                }
                            } else {
                                getExportLineExcelXLSX(codeSet, codeSetDetail, csPropBuf, null, null, excel2007Sheet.createRow(row++), displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap, curSession.getLanguage());
                            }
                        } else {
                            getExportLineExcelXLSX(codeSet, codeSetDetail, csPropBuf, null, null, excel2007Sheet.createRow(row++), displaySeqeunce, hasCodeSetDetailPropertyFlag, languagesMap, curSession.getLanguage());
                        }
                    }

                    // The workbook is written to the file in one go. An exception while writing is
                    // caught and dropped, and the method still returns the file name; the stream
                    // is closed in the finally block.
                    if (excel2007ExportWriter != null) {
                        FileOutputStream out = null;

                        try {
                            out = new FileOutputStream(f);
                            excel2007ExportWriter.write(out);
                            out.close();
                        } catch (Exception ex) {
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }

                        // Clearing the reference makes the outer finally skip its close call for
                        // this workbook.
                        excel2007ExportWriter = null;
                    }

                    getLogger().fine(" exportFile  Ptime = " + (System.currentTimeMillis() - startTime));

                    return fileName;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            throw ex;
        } finally {
            if (excel2007ExportWriter != null) {
                try {
                    excel2007ExportWriter.close();
                } catch (Exception ec) {
                }

            }
        }
    }

	/*
	 * Write one code set detail line into the given xlsx row
	 */
	private static void getExportLineExcelXLSX(BcodeSet codeSet,BcodeSetDetail codeSetDetail, ArrayList<String> codeSetPropBuf,Bproperty propObj, BpropertyValue propValObj,Row excel2007Row,int displaySeqeunce, boolean hasCodeSetDetailPropertyFlag, HashMap<Long, String> languagesMap, String langExt)
		throws RowsExceededException, WriteException {

		// Writes one XLSX row from column 0 in the header's column order. The caller creates the
		// row, so each call fills a fresh one.
		int col=0;
		
		if (codeSetDetail != null) {
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getCode()));
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getDescription(langExt)));
			
			if (codeSet.getBcodeSetType().getHierarchyInd() != null && (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getParentCode()));	
				if (codeSetDetail.getNavigationElementInd() != null && codeSetDetail.getNavigationElementInd().equals("1")){
					excel2007Row.createCell(col++).setCellValue(StringUtils.formatString("0"));
				} else {
					excel2007Row.createCell(col++).setCellValue(StringUtils.formatString("1"));
				}
			}
			
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getOwner()));
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getUserGroupInd()));
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(displaySeqeunce));
			
			String actyiveIndStr = "Active";
			if (codeSetDetail.getIsActiveInd() != null && codeSetDetail.getIsActiveInd().intValue() == 2) {
				actyiveIndStr = "Pending";
			} else if (codeSetDetail.getIsActiveInd() != null && codeSetDetail.getIsActiveInd().intValue() != 1) {
				actyiveIndStr = "Inactive";
			}
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(actyiveIndStr));
			String allLanguages = codeSetDetail.getAllLanguages();
			if (allLanguages == null) {
				allLanguages = "";
			}
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(allLanguages));
			excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(codeSetDetail.getCodeSetDetailId()));
		} else {
			// Complete empty row
			excel2007Row.createCell(col++).setCellValue("");
			if (codeSet.getBcodeSetType().getHierarchyInd() != null && (codeSet.getBcodeSetType().getHierarchyInd().intValue() == 1 || codeSet.getBcodeSetType().getHierarchyInd().intValue() == 3)) {
				excel2007Row.createCell(col++).setCellValue("");
				excel2007Row.createCell(col++).setCellValue("");
			}
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
			excel2007Row.createCell(col++).setCellValue("");
		}

		// Output code set prop buff if exists
		if (codeSetPropBuf != null) {
			// Code-set-level property values take one cell each and were already formatted by the
			// caller.
			for(String str : codeSetPropBuf) {
				excel2007Row.createCell(col++).setCellValue(str);
			}
		}


		
		// Detail-property cells are written only when the export has those header columns; blank
		// cells keep the alignment.
		if(hasCodeSetDetailPropertyFlag) {
			// Output code set detail property if exists
			if (propObj != null) {
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propObj.getPropertyName()));
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propObj.getDataType()));
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propObj.getPropertySize()));
			} else {
				// output blanks
				excel2007Row.createCell(col++).setCellValue("");
				excel2007Row.createCell(col++).setCellValue("");
				excel2007Row.createCell(col++).setCellValue("");
				
			}
			
			if (propValObj != null) {
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propValObj.getPropertyValue()));
			} else {
				excel2007Row.createCell(col++).setCellValue("");
			}
			
			if (propObj != null) {
				if (propObj.getBcodeSet() != null) {
					excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propObj.getBcodeSet().getName()));
				} else {
					excel2007Row.createCell(col++).setCellValue("");
				}
				excel2007Row.createCell(col++).setCellValue(StringUtils.formatString(propObj.getSequenceNum()));
			} else {

				excel2007Row.createCell(col++).setCellValue("");
				excel2007Row.createCell(col++).setCellValue("");
			}
		}
		

	}

	public ArrayList<String> getCodeSetExportFileTypeList(Bsession bs) throws Exception {
		// Returns a new copy of the export type constants on each call, so callers may change it;
		// the session argument is not used.
		ArrayList<String> codeSetExportFileTypeList = new ArrayList<String>();
		for (int i = 0; i < EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST.length; i ++){
			codeSetExportFileTypeList.add(EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST[i]);
		}

		return codeSetExportFileTypeList;
	}

	public ArrayList<String> getCodeSetHierReportFileTypeList(Bsession bs) throws Exception {
		// New copy of the hierarchy report type constants; the session argument is not used.
		ArrayList<String> CodeSetHierReportFileTypeList = new ArrayList<String>();
		for (int i = 0; i < EPIMConstants.CODE_SET_HIER_REPORT_FILE_TYPE_LIST.length; i ++){
			CodeSetHierReportFileTypeList.add(EPIMConstants.CODE_SET_HIER_REPORT_FILE_TYPE_LIST[i]);
		}

		return CodeSetHierReportFileTypeList;
	}

	public ArrayList<String> getCodeSetHierCodesReportFileTypeList(Bsession bs) throws Exception {
		// New copy of the hierarchy-with-codes report type constants; the session argument is not
		// used.
		ArrayList<String> CodeSetHierCodesReportFileTypeList = new ArrayList<String>();
		for (int i = 0; i < EPIMConstants.CODE_SET_HIER_CODES_REPORT_FILE_TYPE_LIST.length; i ++){
			CodeSetHierCodesReportFileTypeList.add(EPIMConstants.CODE_SET_HIER_CODES_REPORT_FILE_TYPE_LIST[i]);
		}

		return CodeSetHierCodesReportFileTypeList;
	}

	/**
	 * exportSpecialType 1 writes only the name columns, any other value writes codes and names.
	 * Return the name of the file created if no error
	 */
	private String doExportSpecial(Long codeSetId, int exportSpecialType, int exportFormat, final Bsession curSession) throws Exception {
		// Writes the hierarchy report from getCodeSetListSpecialFormat into an XLS file (format 1)
		// or XLSX file (format 2) and returns its name. Each result row is one path of the
		// hierarchy, spread over groups of three columns per level. Only the deepest path of each
		// run of rows that share a start is written.
		String fileName  = null;
		WritableWorkbook excelExportWriter = null;
		WritableSheet s1 = null;
		WritableFont bold = null;
		CellFormat cf = null;

		SXSSFWorkbook  excel2007ExportWriter = null;
		Sheet  excel2007Sheet = null;
		Row excel2007Row = null;
		CellStyle  excel2007BoldStyle = null;

		if (codeSetId == null) {
			throw new Exception ("No CodeSetId specified.");
		}

		try {
			BcodeSet codeSet = pf_.getCodeSet(codeSetId, curSession, false, false);
			if (codeSet == null) {
				throw new Exception("Code set "+ codeSetId + "not found");
			}
			// Only code sets whose type has a non-zero hierarchy indicator have a report; a flat
			// code set is rejected.
			if (codeSet.getBcodeSetType().getHierarchyInd() == null || codeSet.getBcodeSetType().getHierarchyInd() == 0) {
				throw new Exception("The hierarchical report is only available for the hierarchy or taxonamy codeset.");
			}

			String codeSetName = codeSet.getName();
			boolean isDelimted = false;
			String codeDelim = "";
			
			// Path codes 1 and 2 mark codes as delimited by the code set's delimiter; only then
			// are code columns cut down to their last segment below.
			if (codeSet.getPathCode() != null && (codeSet.getPathCode() == 1 || codeSet.getPathCode() == 2)) {
				isDelimted = true;
				codeDelim = codeSet.getDelimiter();
			}
			
			// The facade is queried by code set name, not by id.
			ArrayList<ArrayList<String>> codeSetResultList = pf_.getCodeSetListSpecialFormat(codeSetName, curSession);

			if (codeSetResultList == null || codeSetResultList.size() == 0) {
				throw new Exception("CodeSetListSpecialFormat for codeSetId " + codeSetId + " not found");
			}

			/*
			 * Setup writer and sheet
			 */

			String filePath = FileUtility.getValidPathString(envMgr.getConfig("export.output.path"));
			// The file name is the code set name with '/' replaced by '_', then the time in
			// milliseconds and "_report", then .xlsx or .xls.
			fileName = codeSetName.replace('/', '_') + "_" + System.currentTimeMillis() +"_report" + ((exportFormat == 2)? ".xlsx" : ".xls");
			filePath = filePath + FileUtility.getValidPathString(fileName);
			File f = new File(filePath); 

			if (exportFormat == 2) {
				try {
					excel2007ExportWriter = new SXSSFWorkbook();
					excel2007ExportWriter.createSheet(codeSetName);
					excel2007Sheet = (Sheet) excel2007ExportWriter.getSheetAt(0);
				} catch(Exception e1) {
					e1.printStackTrace();
				}

				if (excel2007ExportWriter == null || excel2007Sheet == null ) {
					throw new Exception("codeSet Report"
						+ " fail to initialize xlsx Writer or Sheet for path: " + filePath);
				}
				excel2007BoldStyle= excel2007ExportWriter.createCellStyle();
				Font headerFont = excel2007ExportWriter.createFont();
				headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
				excel2007BoldStyle.setFont(headerFont);
			} else {
				try {
					String defaultEncoding = envMgr.getConfig("profile.importExport.encoding", "UTF-8");
					WorkbookSettings ws = new WorkbookSettings();
					ws.setLocale(new Locale("en", "EN"));
					ws.setEncoding(defaultEncoding);
					excelExportWriter = Workbook.createWorkbook(new File(filePath), ws);
					s1 = excelExportWriter.createSheet("Sheet1", 0);
				} catch(IOException ioe) {
					ioe.printStackTrace();
					throw new Exception("codeSet Report"
						+ " fail to initialize xls Writer or Sheet for path: " + filePath + " the error: " + ioe.getMessage());
				}

				if (excelExportWriter == null || s1 == null ) {
					throw new Exception("codeSet Report"
						+ " fail to initialize xls Writer or Sheet for path: " + filePath);
				}

				bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
				cf =  new WritableCellFormat (bold);
			}


			// For XLSX a POI row object is created ahead of the next write; for XLS, cells are
			// addressed by column and row number instead.
			int row = 0;
			if (excel2007Sheet != null) {
				excel2007Row = excel2007Sheet.createRow(row);
			}

			// Write out results
			ArrayList<String> prevColList = null;
			int prevLevelDefined = 0;
			// Rows are written one behind. A row is held in prevColList and written only when the
			// next row shows it is not a prefix of that row, so a path followed by a longer path
			// with the same start is dropped.
			for(ArrayList<String> colList: codeSetResultList) {
				/*
				 * Starting with 0 as the first level, loop through until not defined. 
				 * find the level and number of column for the set
				 */
				
				boolean doPrintPrev = false;
				
				int levelDefined = 0;
				
				// levelDefined is the index just before the first null, or size - 2 when the row
				// has no null: [a, b, c, null, null] gives 2.
				for (int i = 0; i < colList.size(); i++) {
					levelDefined = i - 1;
					if (colList.get(i) == null) {
						break;
					}
				}
				
				// The previous row is written when the sizes differ, when its levelDefined is 0 or
				// less, or when any of its positions 0 to levelDefined differ from this row, nulls
				// included. Example: [1, A, x, null, null, null] followed by [1, A, x, 2, B, y]
				// matches up to position 2, so the first row is dropped.
				if (prevColList != null) {
					if (colList.size() != prevColList.size() || prevLevelDefined <= 0) {
						doPrintPrev = true;
					} else {
						int i = 0;
						boolean isRowSame = true;
						for (i = 0; i <= prevLevelDefined; i ++) {
							if (colList.get(i) != null){
								if (prevColList.get(i) == null) {
									isRowSame = false;
									break;
								} else if (!colList.get(i).equals(prevColList.get(i))) {
									isRowSame = false;
									break;
								}
							} else {
								if (prevColList.get(i) != null){
									isRowSame = false;
									break;
								}
							}
						}
						if (isRowSame) {
							doPrintPrev = false;
						} else {
							doPrintPrev = true;
						}
					}
				}

				if (doPrintPrev && prevColList != null) {

					// Write it out after figuring row is different than prev row
					int col = 0;
					int dataCol = 0;
					for(String colVal: prevColList){
						dataCol++;
						/*
						 * Pick the columns to print
						 */
						boolean doColPrint = false;
						boolean isCode = false;
						// Columns are counted from 1 in groups of three per level. Positions 2, 5,
						// 8 … 29 are names and are written in both layouts. Positions 1, 4, 7 … 28
						// are codes and are written only in the codes-and-names layout. The third
						// position of each group, and anything past 29, is never written.
						if (exportSpecialType == 1) {
							// Names only
							if (dataCol == 2 || dataCol == 5 || dataCol == 8 || 
								dataCol == 11 || dataCol == 14 || dataCol == 17 || 
								dataCol == 20 || dataCol == 23 || dataCol == 26 || dataCol == 29
								) {
								doColPrint = true;
							}
						}  else {
							// name with code
							if (dataCol == 2 || dataCol == 5 || dataCol == 8 || 
								dataCol == 11 || dataCol == 14 || dataCol == 17 || 
								dataCol == 20 || dataCol == 23 || dataCol == 26 || dataCol == 29
								) {
								doColPrint = true;
							}
							if (dataCol == 1 || dataCol == 4 || dataCol == 7 || 
								dataCol == 10 || dataCol == 13 || dataCol == 16 || 
								dataCol == 19 || dataCol == 22 || dataCol == 25 || dataCol == 28
								) {
								doColPrint = true;
								isCode = true;
							}
						}
						
						if (doColPrint) {
							// Output
							if (colVal == null){
								colVal = "";
							} 

							// Keep only the part of a delimited code after the last delimiter
							if (isCode && isDelimted) {
								// Delimited codes keep only the part after the last delimiter:
								// with ".", "10.20.30" becomes "30". A code ending in the
								// delimiter becomes "", and a code whose only delimiter is its
								// first character is left as it is.
								int li = colVal.lastIndexOf(codeDelim);
								if (li > 0) {
									if ((li+1) == colVal.length()){
										colVal = "";
									} else {
										colVal = colVal.substring(li+1);
									}
								}
							}

							// Row 0 gets the bold format, so the first written row is bold in
							// either format.
							if (s1 != null){
								s1.addCell(new Label(col, row, colVal));
								if (row == 0){
									// set bold
									WritableCell cell = s1.getWritableCell(col, row);
									cell.setCellFormat(cf );
								} 
							}


							// This is the poi code if the format is xlsx
							if (excel2007Sheet != null && excel2007Row != null) {
								excel2007Row.createCell(col).setCellValue(colVal);
								if (row == 0) {
									excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
								}
							}

							col++;

						}
					}
					// The output row advances only after a row is written, so dropped rows leave
					// no gaps.
					row++;

					if (excel2007Sheet != null) {
						excel2007Row = excel2007Sheet.createRow(row);
					}

				} // done printing previous
				prevColList = colList;
				prevLevelDefined = levelDefined;
			}

			// The last held row has no following row to compare with, so it is always written.
			if (prevColList != null){
					// Print final row
				int col = 0;
				int dataCol = 0;

				for(String colVal: prevColList){
					dataCol++;
					/*
					 * Pick the columns to print
					 */
					boolean doColPrint = false;

					if (exportSpecialType == 1) {
						// Names only
						if (dataCol == 2 || dataCol == 5 || dataCol == 8 || 
							dataCol == 11 || dataCol == 14 || dataCol == 17 || 
							dataCol == 20 || dataCol == 23 || dataCol == 26 || dataCol == 29
							) {
							doColPrint = true;
						}
					}  else {
						// Write codes/name
						if (dataCol == 1 || dataCol == 4 || dataCol == 7 || 
							dataCol == 10 || dataCol == 13 || dataCol == 16 || 
							dataCol == 19 || dataCol == 22 || dataCol == 25 || dataCol == 28 || 
							dataCol == 2 || dataCol == 5 || dataCol == 8 || 
							dataCol == 11 || dataCol == 14 || dataCol == 17 || 
							dataCol == 20 || dataCol == 23 || dataCol == 26 || dataCol == 29
							) {
							doColPrint = true;
						}
					}
					
					if (doColPrint) {
						// Output
						if (colVal == null){
							colVal = "";
						} 
						if (s1 != null){
							s1.addCell(new Label(col, row, colVal));
							if (row == 0){
								// set bold
								WritableCell cell = s1.getWritableCell(col, row);
								cell.setCellFormat(cf );
							} 
						}


						// This is the poi code if the format is xlsx
						if (excel2007Sheet != null && excel2007Row != null) {
							excel2007Row.createCell(col).setCellValue(colVal);
							if (row == 0) {
								excel2007Row.getCell(col).setCellStyle(excel2007BoldStyle);
							}
						}

						col++;

					}
				}
				row++;
			}


			if (excelExportWriter != null) {
				excelExportWriter.write();
			}

			// Flush the excel2007ExportWriter
			if (excel2007ExportWriter != null) {
				// The XLSX workbook is written in one go at the end. Write errors are dropped, and
				// the file name is still returned.
				FileOutputStream out = null;
				try {

					out = new FileOutputStream(f);
					excel2007ExportWriter.write(out);

					out.close();
				} catch(Exception e) {
					// Write errors are ignored
				} finally {
					if (out != null) {
						out.close();
					}
				}
				excel2007ExportWriter = null;
			}


		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both writers are closed here on every path.
			if (excelExportWriter != null) {
				excelExportWriter.close();
			}
			if (excel2007ExportWriter != null) {
				try {
					excel2007ExportWriter.close();
				} catch(Exception e) {}
			}
		}

		return fileName;
	}

	public BcodeSet importCodeSetFromFile(Long codeSetId, String importType, String fileFormat, String fieldDelimiter
		, String fileEncoding, boolean addCodes, boolean updateCodes
		, boolean deleteCodes
		, MultipartFile multipartFile
		, Bsession bs) throws Exception {
		// Picks the importer from the import type. The PIM load type reads the flat column layout.
		// The two hierarchy types read one column per level, and layout "3" adds a code column
		// before each description.
		if (importType == null || importType.equals("")) {
			throw new Exception ("Import type is not specified.");
		}
		BcodeSet codeSet = null;

		/*
		 * Need to figure out the import method based on the import type
		 */
		if (importType.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_TYPE_PIM_LOAD)) {
			// Regular code set load
			codeSet = saveObjFromImport(codeSetId, fileFormat, fieldDelimiter, fileEncoding
				, addCodes, updateCodes, deleteCodes, multipartFile, bs);

		} else if ( importType.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_TYPE_PIM_HIER) 
			||  importType.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_TYPE_PIM_HIER_WITH_CODES) ) {
			// Hierarchical format with full set of columns for level or only codes
			String fileLayout = "2";
			if (importType.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_TYPE_PIM_HIER_WITH_CODES)) {
				fileLayout = "3";
			}
			codeSet = saveObjFromImportHierarchyFormat(codeSetId, fileLayout, fileFormat, fieldDelimiter, fileEncoding, addCodes, updateCodes
				, deleteCodes, multipartFile, bs);

		} else {
			throw new Exception ("Invalid import type: " + importType);
		}

		return codeSet;
	}

	private BcodeSet saveObjFromImport(Long codeSetId, String importFileFormatStr, String fieldDelimiter, String fileEncoding, boolean addCodes, boolean updateCodes,
			boolean deleteCodes, MultipartFile multipartFile, Bsession curSession) throws Exception {
		
		// Flat-layout import: each file row describes one detail through its columns, matched by
		// header text. Rows are merged into the stored details by code. The method then decides
		// whether codes missing from the file are deleted or locked, and stores the whole code set
		// in one storeCodeSet call.
		BcodeSet codeSetObject = pf_.getCodeSet(codeSetId, curSession, false, false);

		
		if (codeSetObject==null) {
			throw new Exception("Code set "+codeSetId+ "not found");
		}
		
		
		String defaultEncoding = envMgr.getConfig("profile.importExport.encoding", "UTF-8");
		long startTime = System.currentTimeMillis();
		
		// The upload is first saved to a file by EpimRestUtil.uploadFile; a null path stops the
		// import.
		String filepath = EpimRestUtil.uploadFile(multipartFile);
				
		getLogger().fine("saveObjFromImport uploadFile - PTime = "+(System.currentTimeMillis()-startTime));
		startTime = System.currentTimeMillis();
		
		if(filepath==null){
			throw new Exception("File name is null");
		}
		boolean isHierarchy = false;
		// Hierarchy indicator 1 or 3 makes the Code, Parent Code and Description columns
		// mandatory.
		if(codeSetObject.getBcodeSetType().getHierarchyInd()!=null&&(codeSetObject.getBcodeSetType().getHierarchyInd().intValue()==1||codeSetObject.getBcodeSetType().getHierarchyInd().intValue()==3))
			isHierarchy = true;
		
		boolean fromCacheFlag = true;
		ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();
		HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
		// Stored properties and their values per detail are loaded, so file values can be merged
		// over them and values for properties the file leaves out survive.
		loadcodeSetPropertyAndRuleList(codeSetId.toString(), fromCacheFlag, codeSetPropertyList, codeSetPropertyDetailCodeValuesMap,
				codeSetCustomPropertyRuleList, curSession);
		
		ArrayList<Bproperty> propList=codeSetPropertyList;
		
		HashMap<String, BcodeSetDetail>  updatedDetailMap = new HashMap<String, BcodeSetDetail>();
		HashMap<String, BcodeSetDetail>  removedDetailMap = new HashMap<String, BcodeSetDetail>();
		
		HashMap<String, HashMap<String, BpropertyValue>>  propDetailMap = new HashMap<String, HashMap<String, BpropertyValue>> ();
		HashMap<String, String>  allLanguagesMap = new HashMap<String, String>();
		String ext="";
		//get active language list
		List<Blanguage> languageList = AdminFacade.getNewInstance().getUserLanguageList(curSession.getBuser(), curSession);
		if(languageList!=null&&languageList.size()>0){
			Iterator<Blanguage> langIter = languageList.iterator();
			while(langIter.hasNext()){
				Blanguage lang=langIter.next();
				if(lang.getActiveInd()!=null&&lang.getActiveInd().intValue()==1&&(lang.getDefaultInd()==null||lang.getDefaultInd().intValue()==0)){
					ext = lang.getExtension();
					allLanguagesMap.put(ext, ext);
				}
				
			}
		}
		
		//code set details
		OrderedHashMap<String, BcodeSetDetail> existDetailMap=pf_.getCodeSetDetailMap(codeSetId, false, curSession);
		
		FileInputStream fis =null;
		try {
			
			//file format
			int fileFormat = 0;
			
			String delimeter = fieldDelimiter;
			
			// A blank delimiter means comma, and the tab constant means a tab character. Any other
			// value is used as given, and CsvReader takes it only when it is one character long.
			if(fieldDelimiter!=null&&!fieldDelimiter.equals("")){
				if(fieldDelimiter.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_CSV_FILE_DELIMITER_TAB)){
					delimeter = "\t";
				}
			} else {
				delimeter=",";
			}
			
			String textQualifier="";
			// Format names: blank or CSV reads CSV, XLS and XLSX read workbooks, and anything else
			// is rejected. A double-quote text qualifier is used only for comma-separated CSV.
			if(importFileFormatStr==null||importFileFormatStr.equals("") || importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV))
			{
				fileFormat= 0;
				importFileFormatStr = EPIMConstants.FILE_TYPE_CSV;
				if(delimeter.equals(",")){
					textQualifier="\"";
				}
			}
			else if(importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLS)){
				fileFormat=1;	
			} else if(importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLSX)){
				fileFormat=4;	
			} else {
				throw new Exception("Invlaid file format: "+importFileFormatStr);
			}
			
			
			String encodingName  =  fileEncoding;
			boolean found = false;
			// The encoding must be in EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID, matched
			// ignoring case; otherwise the configured default is used. A name Java does not know
			// falls back to ISO-8859-1 below.
			for(int i=0; i<EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++){
				if(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i].equalsIgnoreCase(encodingName)){
					found = true;
					encodingName  =  EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i];
					break;
				}
			}
			
			if(!found){
				encodingName =  defaultEncoding;
			}
			
			// row counts the rows actually used and serves as the default sequence number; rows
			// holds the physical row count of a workbook sheet.
			int rows = 0;
			int row=0;
			if(fileFormat==0){
				CsvReader csvreader=null;
				
				Charset charset ;
				try{
					charset=Charset.forName(encodingName);
				} catch (Exception e) {
					charset=Charset.forName("ISO-8859-1") ;
				}
				
				fis = new FileInputStream(filepath);
				csvreader = new CsvReader(fis,charset);
				if(delimeter!=null&&delimeter.length()==1){
					csvreader.setDelimiter(delimeter.charAt(0));
				}
				if(textQualifier!=null&&textQualifier.length()==1){
					csvreader.setTextQualifier(textQualifier.charAt(0));
				}
				
				
				csvreader.readHeaders();
				String inputHeaders[] = csvreader.getHeaders();
				
				HashMap<String, Integer> headerRowMap = new HashMap<String, Integer>();
						
				// Headers are matched ignoring case, first to the fixed column names and then to a
				// property name, which is stored under the property's exact spelling. Unknown
				// headers are ignored, and a later duplicate header replaces the earlier column.
				for(int i=0; i<inputHeaders.length; i++){
					
					if(inputHeaders[i]==null){
						continue;
					}
							
					if(inputHeaders[i].equalsIgnoreCase("Code")){
						headerRowMap.put("Code", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Description")){
						headerRowMap.put("Description", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Parent Code")){
						headerRowMap.put("Parent Code", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Is_Nav Ind")){
						headerRowMap.put("Is_Nav Ind", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Allow Assignmnet")){
						headerRowMap.put("Allow Assignmnet", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Code Owner")){
						headerRowMap.put("Code Owner", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("User Group IND")){
						headerRowMap.put("User Group IND", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Is Active")){
						headerRowMap.put("Is Active", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("ALL Languages")){
						headerRowMap.put("ALL Languages", new Integer(i));
					} else if(inputHeaders[i].equalsIgnoreCase("Sequence")){
						headerRowMap.put("Sequence", new Integer(i));
					} else if(propList!=null){
							for(Bproperty bproperty : propList){
								if(inputHeaders[i].equalsIgnoreCase(bproperty.getPropertyName())){
									headerRowMap.put(bproperty.getPropertyName(), new Integer(i));
									break;
								}
							}	
					}
					
				}
				
				if(isHierarchy){ //hierarchy
					boolean isFormatValid = false;
					if(headerRowMap.containsKey("Code")&&headerRowMap.containsKey("Parent Code")&& headerRowMap.containsKey("Description")){
						isFormatValid = true;
					} 
					
					if(!isFormatValid){
						throw new Exception("File format is not valid, need at least code, description and parent code");
					}
				} else if(!headerRowMap.containsKey("Code")){
					//no code column: take the first column as code
					headerRowMap.put("Code", new Integer(0));
				}
				
				boolean isValidRow = true;
				// New details get ids counting down from the negative current time: with time T
				// the first is -T-1 and the next -T-2.
				long newId =-System.currentTimeMillis(); 
				while (csvreader.readRecord()){
				
					isValidRow = true;
					
					String code = csvreader.get(headerRowMap.get("Code").intValue());
					String description = null;
					if(headerRowMap.containsKey("Description")){
						description = csvreader.get(headerRowMap.get("Description").intValue());
					}				
					
					// A row with neither code nor description is skipped and does not advance the
					// row counter.
					if(((code==null||code.length()==0)&&(description==null||description.length()==0))){
						isValidRow = false;
					}
					
					if(isValidRow){
					
						row++;
						
						// Codes are matched exactly against the stored codes. An unknown code
						// becomes a new detail only when addCodes is set. A known code is updated
						// only when updateCodes is set; otherwise it is marked with reclock 1 and
						// left as stored, but kept in updatedDetailMap so a delete run does not
						// remove it.
						BcodeSetDetail detail =existDetailMap.get(code);
						if(detail==null){
							if(addCodes){
								isValidRow=true;
								detail = new BcodeSetDetail();
								detail.setCodeSetDetailId(--newId);

								detail.setCode(code);
								updatedDetailMap.put(detail.getCode(), detail);
							} else {
								isValidRow=false;
							}
							
						} else {
							if(updateCodes){
								isValidRow=true;
								detail.setReclock(null);
							} else {
								isValidRow=false;
								detail.setReclock(new Long(1));
							}

							updatedDetailMap.put(detail.getCode(), detail);
						}
						
						if(isValidRow&&detail!=null){
							// An empty description falls back to the code.
							if(description!=null&&description.length()>0){
								detail.setDescription(description);
							} else {
								detail.setDescription(code);
							}
							
							// Without a Parent Code column the detail becomes top level; in CSV an
							// empty cell is kept as an empty string.
							if(headerRowMap.containsKey("Parent Code")){
								detail.setParentCode(csvreader.get(headerRowMap.get("Parent Code").intValue()));
							} else {
								detail.setParentCode(null);
							}
							
							// Is_Nav Ind: 1, true, yes, t or y give 1, and any other non-blank
							// text gives 0. A blank cell keeps the stored value, which is 0 when
							// none is stored.
							Long navInd = detail.getNavigationElementInd()==null?new Long(0):detail.getNavigationElementInd();

							if(headerRowMap.containsKey("Is_Nav Ind")){
								String nav =csvreader.get(headerRowMap.get("Is_Nav Ind").intValue());
								if(nav!=null&&nav.trim().length()>0){
									if(nav.equalsIgnoreCase("1")||nav.equalsIgnoreCase("true")||nav.equalsIgnoreCase("yes")||nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")){
										navInd = new Long(1);
									} else if(nav.equalsIgnoreCase("0")||nav.equalsIgnoreCase("false")||nav.equalsIgnoreCase("no")||nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")){
										navInd = new Long(0);
									} else {
										navInd = new Long(0);
									}
								}
							}
							
							// Allow Assignmnet works the other way round: a true-like value gives
							// 0, a false-like value gives 1, and other non-blank text gives 0. It
							// is read after Is_Nav Ind, so it wins when both columns are present.
							if(headerRowMap.containsKey("Allow Assignmnet")){
								String nav =csvreader.get(headerRowMap.get("Allow Assignmnet").intValue());
								if(nav!=null&&nav.trim().length()>0){
									if(nav.equals("1")||nav.equalsIgnoreCase("true")||nav.equalsIgnoreCase("yes")||nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")){
										navInd = new Long(0);
									} else if(nav.equalsIgnoreCase("0")||nav.equalsIgnoreCase("false")||nav.equalsIgnoreCase("no")||nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")){
										navInd = new Long(1);
									} else {
										navInd = new Long(0);
									}
								}
							}
							
							detail.setNavigationElementInd(navInd);
							
							// With a Code Owner column, a blank cell clears the owner; without the
							// column, the stored owner stays.
							String owner = detail.getOwner();
							if(headerRowMap.containsKey("Code Owner")){
								owner =csvreader.get(headerRowMap.get("Code Owner").intValue());
								if(owner!=null&&owner.trim().length()>0){
									detail.setOwner(owner);
								} else {
									detail.setOwner(null);
								}
							} else {
								detail.setOwner(owner);
							}
							
							// User Group IND: user or 0 gives 0, group or 1 gives 1, and other
							// non-blank text gives 0; a blank cell keeps the stored value. An
							// owner with no indicator gets 0.
							Long userOrGroup = detail.getUserGroupInd();
							if(headerRowMap.containsKey("User Group IND")){
								String gn =csvreader.get(headerRowMap.get("User Group IND").intValue());
								if(gn!=null&&gn.trim().length()>0){
									if(gn.equalsIgnoreCase("user")||gn.equalsIgnoreCase("0")){
										userOrGroup = new Long(0);
									} else if(gn.equalsIgnoreCase("group")||gn.equalsIgnoreCase("1")){
										userOrGroup = new Long(1);
									} else {
										userOrGroup = new Long(0);
									}
								}
							}
							
							if(detail.getOwner()!=null){
								detail.setUserGroupInd(userOrGroup==null?new Long(0):userOrGroup);
							}else{
								detail.setUserGroupInd(userOrGroup);
							}
		
							// Is Active: a true-like value or active gives 1, a false-like value
							// or inactive gives 0, 2 or pending gives 2, and other non-blank text
							// gives 1. A blank cell keeps the stored value, which is 1 when none
							// is stored.
							Long isActive = detail.getIsActiveInd()==null?new Long(1):detail.getIsActiveInd();
							
							if(headerRowMap.containsKey("Is Active")){
								String act =csvreader.get(headerRowMap.get("Is Active").intValue());
								if(act!=null&&act.trim().length()>0){
									if(act.equalsIgnoreCase("1")||act.equalsIgnoreCase("true")||act.equalsIgnoreCase("yes")||act.equalsIgnoreCase("t")||act.equalsIgnoreCase("y")||act.equalsIgnoreCase("active")){
										isActive = new Long(1);
									} else if(act.equalsIgnoreCase("0")||act.equalsIgnoreCase("false")||act.equalsIgnoreCase("no")||act.equalsIgnoreCase("f")||act.equalsIgnoreCase("n")||act.equalsIgnoreCase("inactive")){
										isActive = new Long(0);
									} else if(act.equalsIgnoreCase("2")||act.equalsIgnoreCase("pending")){
										isActive = new Long(2);
									} else {
										isActive = new Long(1);
									}
								}
							}
							detail.setIsActiveInd(isActive);
							
							String allLanguages = null;
							
							if(headerRowMap.containsKey("ALL Languages")){
								allLanguages =csvreader.get(headerRowMap.get("ALL Languages").intValue());
							}
							
							// In CSV an empty ALL Languages cell leaves the stored value
							// unchanged.
							if(allLanguages!=null&&!allLanguages.equals("")){
								detail.setAllLanguages(	allLanguages);
							}
							
							// A Sequence cell that does not parse as a number, an empty one
							// included, falls back to the row counter: the third used row with
							// "abc" gets 3.
							Long seqNum = new Long(row);
							if(headerRowMap.containsKey("Sequence")){
								try{
									seqNum=new Long(csvreader.get(headerRowMap.get("Sequence").intValue()));
								} catch (NumberFormatException e) {
									seqNum = new Long(row);
								}
							}
							detail.setSequenceNum(seqNum);
							
							
							// Property values per code are seeded once from the stored values,
							// under keys "PROP_" + property id, so a later row with the same code
							// builds on the same map. A file column then overwrites or creates the
							// value for its property: Color with id 9 and cell red sets key
							// "PROP_9".
							HashMap<String, BpropertyValue>  propValMap = propDetailMap.get(code);
							if(propValMap==null){
								propValMap = new HashMap<String, BpropertyValue>();
								HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(detail.getCodeSetDetailId().toString());
								if(propIdValMap!=null){
									for(Map.Entry<String, BpropertyValue> e:propIdValMap.entrySet()){
										propValMap.put("PROP_"+e.getKey(), e.getValue());
									}
								}
								
								propDetailMap.put(code, propValMap);
							}
							if(propList!=null){
								for(Bproperty bproperty : propList){
									if(headerRowMap.containsKey(bproperty.getPropertyName())){
										String propVal =csvreader.get(headerRowMap.get(bproperty.getPropertyName()).intValue());
										BpropertyValue propValObj = propValMap.get("PROP_"+bproperty.getPropertyId());
										if(propValObj==null){
											 propValObj = new BpropertyValue(bproperty, "BcodeSetDetail", detail.getCodeSetDetailId(), propVal);
										}
										
										propValObj.setPropertyValue(propVal);
										propValMap.put("PROP_"+bproperty.getPropertyId(), propValObj);
									}
								}	
							}
							
							updatedDetailMap.put(detail.getCode(), detail);
						}
					}
				}
			} else {
				// Workbook path: only the first sheet is read, and cell text comes from
				// getCellValueExcel, which evaluates formulas.
				Row headerRow;
				Cell cell;
				HSSFWorkbook hwb =null;
				HSSFSheet hsheet =null;
				XSSFWorkbook xwb =null;
				XSSFSheet xsheet =null;
				FormulaEvaluator excelEvaluator=null;

				
				if(fileFormat==1){
					//xls
					fis = new FileInputStream(filepath);
					hwb = new HSSFWorkbook(fis);
					hsheet = hwb.getSheetAt(0);
					excelEvaluator = hwb.getCreationHelper().createFormulaEvaluator();
					rows = hsheet.getPhysicalNumberOfRows();
				} else {
					//xlsx
					fis = new FileInputStream(filepath);
					xwb = new XSSFWorkbook(fis);
					xsheet = xwb.getSheetAt(0);
					excelEvaluator = xwb.getCreationHelper().createFormulaEvaluator();
					rows = xsheet.getPhysicalNumberOfRows();
				}
				 // A sheet needs a header row and at least one more physical row; otherwise the
				 // import fails with "file has no data".
				 if (rows > 1) {
					headerRow=null;
					if(fileFormat==1){
						if(hsheet!=null){
							headerRow= hsheet.getRow(0);
						}
					} else {
						if(xsheet!=null){
							headerRow= xsheet.getRow(0);
						}
					}
					
					
					if(headerRow==null){
						throw new Exception("header row not found");
					}
					
					HashMap<String, Integer> headerRowMap = new HashMap<String, Integer>();
					
					int cells = headerRow.getPhysicalNumberOfCells();
						
					for(int c=0;c<cells;c++){
						cell = headerRow.getCell(c);
						String value = getCellValueExcel(excelEvaluator, cell);
						
						if (value ==null||value.trim().length()==0){
							continue;
						}
								
						if(value.equalsIgnoreCase("Code")){
							headerRowMap.put("Code", new Integer(c));
						} else if(value.equalsIgnoreCase("Description")){
							headerRowMap.put("Description", new Integer(c));
						} else if(value.equalsIgnoreCase("Parent Code")){
							headerRowMap.put("Parent Code", new Integer(c));
						} else if(value.equalsIgnoreCase("Is_Nav Ind")){
							headerRowMap.put("Is_Nav Ind", new Integer(c));
						} else if(value.equalsIgnoreCase("Allow Assignmnet")){
							headerRowMap.put("Allow Assignmnet", new Integer(c));
						} else if(value.equalsIgnoreCase("Code Owner")){
							headerRowMap.put("Code Owner", new Integer(c));
						} else if(value.equalsIgnoreCase("User Group IND")){
							headerRowMap.put("User Group IND", new Integer(c));
						} else if(value.equalsIgnoreCase("Is Active")){
							headerRowMap.put("Is Active", new Integer(c));
						} else if(value.equalsIgnoreCase("ALL Languages")){
							headerRowMap.put("ALL Languages", new Integer(c));
						} else if(value.equalsIgnoreCase("Sequence")){
							headerRowMap.put("Sequence", new Integer(c));
						} else if(propList!=null){
								for(Bproperty bproperty : propList){
									if(value.equalsIgnoreCase(bproperty.getPropertyName())){
										headerRowMap.put(bproperty.getPropertyName(), new Integer(c));
										break;
									}
								}	
						}
					}
					headerRow = null;
					
					if(isHierarchy){ //hierarchy
						boolean isFormatValid = false;
						if(headerRowMap.containsKey("Code")&&headerRowMap.containsKey("Parent Code")&& headerRowMap.containsKey("Description")){
							isFormatValid = true;
						} 
						if(!isFormatValid){
							throw new Exception("File format is not valid, need at least code, description and parent code");
						}
					} else if(!headerRowMap.containsKey("Code")){
						//no code column: take the first column as code
						headerRowMap.put("Code",new Integer(0));
					}
					
					boolean isValidRow = true;
					long newId =-System.currentTimeMillis();
					
					// Data rows are read by index from 1 up to the physical row count, and missing
					// rows are skipped.
					for(int r=1;r<rows;r++){

						headerRow=null;
						if(fileFormat==1){
							if(hsheet!=null){
								headerRow= hsheet.getRow(r);
							}
						} else {
							if(xsheet!=null){
								headerRow= xsheet.getRow(r);
							}
						}
						
						
						if(headerRow==null){							
							continue;
						}
						
						isValidRow = true;
						
						String code = getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Code").intValue()));
						String description = null;
						if(headerRowMap.containsKey("Description")){
							description = getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Description").intValue()));
						}				
						
						if(((code==null||code.length()==0)&&(description==null||description.length()==0))){
							isValidRow = false;
						}
						
						if(!isValidRow){
							continue;
						}
						
						row++;
						
						BcodeSetDetail detail =existDetailMap.get(code);
						if(detail==null){
							if(addCodes){
								isValidRow=true;
								detail = new BcodeSetDetail();
								detail.setCodeSetDetailId(--newId);

								detail.setCode(code);
								updatedDetailMap.put(detail.getCode(), detail);
							} else {
								isValidRow=false;
							}
							
						} else {
							if(updateCodes){
								isValidRow=true;
								detail.setReclock(null);
							} else {
								isValidRow=false;
								detail.setReclock(new Long(1));
							}

							updatedDetailMap.put(detail.getCode(), detail);
						}
						
						if(isValidRow&&detail!=null){
							if(description!=null&&description.length()>0){
								detail.setDescription(description);
							} else {
								detail.setDescription(code);
							}
							
							if(headerRowMap.containsKey("Parent Code")){
								String parentCode = getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Parent Code").intValue()));
								// In a workbook, an empty parent cell makes the detail top level
								// (null).
								if(parentCode!=null&&parentCode.length()>0){
									detail.setParentCode(parentCode);
								} else {
									detail.setParentCode(null);
								}
							} else {
								detail.setParentCode(null);
							}
							
							Long navInd = detail.getNavigationElementInd()==null?new Long(0):detail.getNavigationElementInd();

							if(headerRowMap.containsKey("Is_Nav Ind")){
								String nav = getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Is_Nav Ind").intValue()));
										
								if(nav!=null&&nav.trim().length()>0){
									if(nav.equalsIgnoreCase("1")||nav.equalsIgnoreCase("true")||nav.equalsIgnoreCase("yes")||nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")){
										navInd = new Long(1);
									} else if(nav.equalsIgnoreCase("0")||nav.equalsIgnoreCase("false")||nav.equalsIgnoreCase("no")||nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")){
										navInd = new Long(0);
									} else {
										navInd = new Long(0);
									}
								}
							}
							
							if(headerRowMap.containsKey("Allow Assignmnet")){
								String nav =getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Allow Assignmnet").intValue()));
										
								if(nav!=null&&nav.trim().length()>0){
									if(nav.equals("1")||nav.equalsIgnoreCase("true")||nav.equalsIgnoreCase("yes")||nav.equalsIgnoreCase("t")||nav.equalsIgnoreCase("y")){
										navInd = new Long(0);
									} else if(nav.equalsIgnoreCase("0")||nav.equalsIgnoreCase("false")||nav.equalsIgnoreCase("no")||nav.equalsIgnoreCase("f")||nav.equalsIgnoreCase("n")){
										navInd = new Long(1);
									} else {
										navInd = new Long(0);
									}
								}
							}
							
							detail.setNavigationElementInd(navInd);
							
							String owner = detail.getOwner();
							if(headerRowMap.containsKey("Code Owner")){
								owner =getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Code Owner").intValue()));
								if(owner!=null&&owner.trim().length()>0){
									detail.setOwner(owner);
								} else {
									detail.setOwner(null);
								}
							} else {
								detail.setOwner(owner);
							}
							
							Long userOrGroup = detail.getUserGroupInd();
							if(headerRowMap.containsKey("User Group IND")){
								String gn =getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("User Group IND").intValue()));
								if(gn!=null&&gn.trim().length()>0){
									if(gn.equalsIgnoreCase("user")||gn.equalsIgnoreCase("0")){
										userOrGroup = new Long(0);
									} else if(gn.equalsIgnoreCase("group")||gn.equalsIgnoreCase("1")){
										userOrGroup = new Long(1);
									} else {
										userOrGroup = new Long(0);
									}
								}
							}
							
							if(detail.getOwner()!=null){
								detail.setUserGroupInd(userOrGroup==null?new Long(0):userOrGroup);
							}else{
								detail.setUserGroupInd(userOrGroup);
							}
	
							Long isActive = detail.getIsActiveInd()==null?new Long(1):detail.getIsActiveInd();
							
							if(headerRowMap.containsKey("Is Active")){
								String act = getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Is Active").intValue()));
										
								if(act!=null&&act.trim().length()>0){
									if(act.equalsIgnoreCase("1")||act.equalsIgnoreCase("true")||act.equalsIgnoreCase("yes")||act.equalsIgnoreCase("t")||act.equalsIgnoreCase("y")||act.equalsIgnoreCase("active")){
										isActive = new Long(1);
									} else if(act.equalsIgnoreCase("0")||act.equalsIgnoreCase("false")||act.equalsIgnoreCase("no")||act.equalsIgnoreCase("f")||act.equalsIgnoreCase("n")||act.equalsIgnoreCase("inactive")){
										isActive = new Long(0);
									} else if(act.equalsIgnoreCase("2")||act.equalsIgnoreCase("pending")){
										isActive = new Long(2);
									} else {
										isActive = new Long(1);
									}
								}
							}
							detail.setIsActiveInd(isActive);
							
							// In a workbook the ALL Languages value is always set. It is an empty
							// string when the cell is missing, or when the column is absent and no
							// value is stored.
							String allLanguages = detail.getAllLanguages();
							if(headerRowMap.containsKey("ALL Languages")){
								allLanguages =getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("ALL Languages").intValue()));
							}
							if(allLanguages==null){
								allLanguages="";
							}
							detail.setAllLanguages(	allLanguages);
							
							Long seqNum = new Long(row);
							if(headerRowMap.containsKey("Sequence")){
								try{
									seqNum=new Long(getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get("Sequence").intValue())));
								} catch (NumberFormatException e) {
									seqNum = new Long(row);
								}
							}
							detail.setSequenceNum(seqNum);
							
							
							HashMap<String, BpropertyValue>  propValMap = propDetailMap.get(code);
							if(propValMap==null){
								propValMap = new HashMap<String, BpropertyValue>();
								HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(detail.getCodeSetDetailId().toString());
								if(propIdValMap!=null){
									for(Map.Entry<String, BpropertyValue> e:propIdValMap.entrySet()){
										propValMap.put("PROP_"+e.getKey(), e.getValue());
									}
								}

								propDetailMap.put(code, propValMap);
							}
							if(propList!=null){
								for(Bproperty bproperty : propList){
									if(headerRowMap.containsKey(bproperty.getPropertyName())){
										String propVal =getCellValueExcel(excelEvaluator, headerRow.getCell( headerRowMap.get(bproperty.getPropertyName()).intValue()));
										BpropertyValue propValObj = propValMap.get("PROP_"+bproperty.getPropertyId());
										if(propValObj==null){
											 propValObj = new BpropertyValue(bproperty, "BcodeSetDetail", detail.getCodeSetDetailId(), propVal);
										}
										
										propValObj.setPropertyValue(propVal);
										propValMap.put("PROP_"+bproperty.getPropertyId(), propValObj);
									}
								}	
							}
							
							updatedDetailMap.put(detail.getCode(), detail);
						}
					
					}
				} else {
					throw new Exception("file has no data");
				}
			}

			HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>  detailMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
			HashMap<String, BcodeSetDetail> tobeSavedDetailCodeToObjMap = new HashMap<String, BcodeSetDetail>();
			HashMap<String, String> modCodes=new HashMap<String, String>();
			String code="";
			BcodeSetDetail csd=null;
			// With deleteCodes, every stored code absent from updatedDetailMap is marked for
			// removal through the deletion marker in modCodes. Without it, those codes are marked
			// with reclock 1 and stored as they are, together with their existing property values.
			if(deleteCodes){
				for (Iterator<String> iterator = existDetailMap.keySet().iterator(); iterator.hasNext();) {
					code=iterator.next();
					csd=existDetailMap.get(code);
					if(!updatedDetailMap.containsKey(code)){
						removedDetailMap.put(code, csd);
						modCodes.put(code, "|D|E|L|");
					}
				}
			} else {
				ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = null;
	
				for (Iterator<String> iterator = existDetailMap.keySet().iterator(); iterator.hasNext();) {
					code=iterator.next();
					csd=existDetailMap.get(code);
					if(!updatedDetailMap.containsKey(code)){
						csd.setReclock(new Long(1));
						detailCodePropAndRuleInfoList= new ArrayList<ArrayList<?>>();
						detailMap.put(csd, detailCodePropAndRuleInfoList);
	
						tobeSavedDetailCodeToObjMap.put(code, csd);
						HashMap<String, BpropertyValue>  propValMap = propDetailMap.get(code);
						if(propValMap==null){
							propValMap = new HashMap<String, BpropertyValue>();
							HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(csd.getCodeSetDetailId().toString());
							if(propIdValMap!=null){
								for(Map.Entry<String, BpropertyValue> e:propIdValMap.entrySet()){
									propValMap.put("PROP_"+e.getKey(), e.getValue());
								}
								propDetailMap.put(code, propValMap);
	
							}
						}
					}
				}
			}
			// Every detail touched by the file is stored unless it is marked for removal.
			for (Map.Entry<String, BcodeSetDetail> e : updatedDetailMap.entrySet()){
				if(e.getValue()==null){
					continue;
				}
				ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
				//check if will be removed
				if(removedDetailMap.containsKey(e.getValue().getCode())){
					continue;
				}
				detailMap.put(e.getValue(), detailCodePropAndRuleInfoList);
				tobeSavedDetailCodeToObjMap.put(e.getValue().getCode(), e.getValue());
			}
			
			HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
			
			// Value lists are keyed by detail id text and sent only for details being saved.
			for (Map.Entry<String, HashMap<String, BpropertyValue>> e : propDetailMap.entrySet()){
				csd = tobeSavedDetailCodeToObjMap.get(e.getKey());
				if(csd!=null){
					ArrayList<BpropertyValue> propvalList = new ArrayList<BpropertyValue>();
					if(e.getValue()!=null){
						for (Map.Entry<String, BpropertyValue> e1 : e.getValue().entrySet()){
							propvalList.add(e1.getValue());
						}
					}
					detailCodeIdToCodeSetPropertyValueListMap.put(csd.getCodeSetDetailId().toString(), propvalList);
				}
			}
			
			// Levels are passed sorted by level number.
			ArrayList<BcodeSetLevel> codeSetLevelList = loadCodeSetLevelList(codeSetObject);
			
			
			boolean skipCodeSetPropertyInfoUpdateFlag=false;
			// One facade call stores the code set, its levels and properties, the details with
			// their values, and the removals in modCodes.
			codeSetObject=pf_.storeCodeSet(codeSetObject, codeSetLevelList,
					skipCodeSetPropertyInfoUpdateFlag, propList, null, detailCodeIdToCodeSetPropertyValueListMap, detailMap, modCodes, curSession);
			
			getLogger().fine("saveFromImport save data - PTime = "+(System.currentTimeMillis()-startTime));
			startTime = System.currentTimeMillis();
		} catch (Exception e) {
			// Any failure, including the validation failures above, is rethrown wrapped in a plain
			// Exception; the input stream is closed in the finally block.
			throw new Exception(e);
		}finally  {
			if(fis!= null){
				fis.close();
				fis=null;
			}
		}

	
		return codeSetObject;
	}

	private ArrayList<BcodeSetLevel> loadCodeSetLevelList(BcodeSet codeSet) {
		// Copies the code set's levels into a list sorted by level number. A lone level without a
		// number is first given 1; with several levels, those without numbers sort last.
		ArrayList<BcodeSetLevel> codeSetLevelList = new ArrayList<BcodeSetLevel>();
		if (codeSet != null) {
			if (codeSet.getBcodeSetLevels() != null) {
				if (codeSet.getBcodeSetLevels().size() > 0) {
					codeSetLevelList.addAll(codeSet.getBcodeSetLevels());
				}
			}
		}
		if (codeSetLevelList.size() == 1) {
			// a single level without a number becomes level 1
			BcodeSetLevel curcodeSetLevel = codeSetLevelList.get(0);
			if (curcodeSetLevel.getLevelNum() == null) {
				curcodeSetLevel.setLevelNum(1L);
			}
		}
		Collections.sort(codeSetLevelList,new CodeSetLevelListLevelNumComparator(true));
		return codeSetLevelList;
	}

	private class CodeSetLevelListLevelNumComparator implements Comparator<Object> { 
		  private boolean isSortOrderAscending = true;
		  public CodeSetLevelListLevelNumComparator(boolean isAscending) { 
			  this.isSortOrderAscending = isAscending;
		  }
		  @Override
		  public int compare(Object obj1, Object obj2) {
			    // Equal level numbers give 0 and a smaller first number gives -1. When a number is
			    // missing, a missing second one gives -1, and a missing first one alone gives 1.
			    int retValue = 1;
			    try { 
			    	BcodeSetLevel codeSetLevel1 = (BcodeSetLevel)obj1;
			    	BcodeSetLevel codeSetLevel2 = (BcodeSetLevel)obj2;
			    	// check for null values
			    	if (codeSetLevel1.getLevelNum() != null && codeSetLevel2.getLevelNum() != null) { 
			    		// lets compare
				    	if (codeSetLevel1.getLevelNum().longValue() == codeSetLevel2.getLevelNum().longValue()) {
				    		retValue = 0;
				    	} else if (codeSetLevel1.getLevelNum() < codeSetLevel2.getLevelNum()) {
				    		retValue = -1;
				    	}
			    	} else { // if 2 is null then -1 
			    		if (codeSetLevel2.getLevelNum() == null) {
			    			retValue = -1;
			    		}
			    	}	
			    } catch (Exception e) {
			    }		      
			    if (!isSortOrderAscending) {
			      retValue = -retValue;
			    }
			    return retValue;
		  }
	}	

	private static String getCellValueExcel(FormulaEvaluator evaluator, Cell cell) {
		// Reads any cell as text. A null cell gives null, booleans give "true" or "false", blank
		// and error cells give "", and string cells give their text. Numeric cells, including
		// numeric formula results, are switched to string type in place and read back as text,
		// which changes that cell in the loaded workbook.
		String value = null;
		if (cell == null) { return value; }
		switch (cell.getCellType()) {
			case Cell.CELL_TYPE_BOOLEAN:
				value = String.valueOf(cell.getBooleanCellValue());
				break;
			case Cell.CELL_TYPE_BLANK:
				value = "";
				break;
			case Cell.CELL_TYPE_ERROR:
				value = "";
				break;
			case Cell.CELL_TYPE_FORMULA:
				// Formulas are evaluated first. A string result gives its text, and a result that
				// is itself a formula, blank or error gives "".
				CellValue cellValue = evaluator.evaluate(cell);
				switch (cellValue.getCellType()) {
					case Cell.CELL_TYPE_BOOLEAN:
						value = String.valueOf(cellValue.getBooleanValue());
						break;
					case Cell.CELL_TYPE_ERROR:
						value = "";
						break;
					case Cell.CELL_TYPE_NUMERIC:
						cell.setCellType(Cell.CELL_TYPE_STRING);
						value = cell.getStringCellValue();
						break;
					case Cell.CELL_TYPE_STRING:
						
						value = String.valueOf(cellValue.getStringValue());
						
						break;
					case Cell.CELL_TYPE_FORMULA:
						value = "";
						break;
					case Cell.CELL_TYPE_BLANK:
						value = "";
						break;
					default:
						break;
				}
	            break;
			case Cell.CELL_TYPE_NUMERIC:
				cell.setCellType(Cell.CELL_TYPE_STRING);
				value = cell.getStringCellValue();
				break;
			case Cell.CELL_TYPE_STRING:
				value = cell.getStringCellValue();
				break;
			default:
				break;
		}
		return value;
	}

	private BcodeSet saveObjFromImportHierarchyFormat(Long codeSetId, String fileLayout, String importFileFormatStr, String fieldDelimiter, String fileEncoding, boolean addCodes, boolean updateCodes, boolean deleteCodes, MultipartFile multipartFile, Bsession curSession) throws Exception {
		// Hierarchy-layout import: each row is one path from the top level down, with one
		// description column per level and, in layout "3", a code column before each description.
		// Each level on a row creates or updates one detail whose parent is the level above.
		// Storing works as in saveObjFromImport.
		BcodeSet codeSetObject = pf_.getCodeSet(codeSetId, curSession, false, false);
		if (codeSetObject == null) {
			throw new Exception("Code set " + codeSetId + "not found");
		}
		ArrayList<BcodeSetLevel> codeSetLevelList = loadCodeSetLevelList(codeSetObject);
		String defaultEncoding = envMgr.getConfig("profile.importExport.encoding", "UTF-8");
		long startTime = System.currentTimeMillis();
		String filepath = EpimRestUtil.uploadFile(multipartFile);
		getLogger().fine("saveObjFromImportHierarchyFormat uploadFile - PTime = " + (System.currentTimeMillis() - startTime));
		startTime = System.currentTimeMillis();
		if (filepath == null) {
			throw new Exception("File name is null");
		}
		boolean hasCodes = false;
		//set flag only if code import file type
		if (fileLayout.equals("3")) { //set 3 for code and description to code prop set
			hasCodes = true;
		}
		// Only code sets with hierarchy indicator 1 or 3 accept this layout.
		boolean isHierarchy = false;
		//only handle hierarchical imports
		if (codeSetObject.getBcodeSetType().getHierarchyInd() != null) {
			 if (codeSetObject.getBcodeSetType().getHierarchyInd().intValue() == 1 ||
					 codeSetObject.getBcodeSetType().getHierarchyInd().intValue() == 3) {
				 isHierarchy = true;
			 }
		}
		if (!isHierarchy) {
			throw new Exception("Hierarchcial file type format not supported for code sets imports!");
		}
        boolean fromCacheFlag = true;
		ArrayList<Bproperty> codeSetPropertyList = new ArrayList<Bproperty>();
		HashMap<String, HashMap<String, BpropertyValue>> codeSetPropertyDetailCodeValuesMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		ArrayList<CustomPropertyRuleObject> codeSetCustomPropertyRuleList = new ArrayList<CustomPropertyRuleObject>();
		loadcodeSetPropertyAndRuleList(codeSetId.toString(), fromCacheFlag, codeSetPropertyList, codeSetPropertyDetailCodeValuesMap, codeSetCustomPropertyRuleList, curSession);
		ArrayList<Bproperty> propList = codeSetPropertyList;
		HashMap<String, BcodeSetDetail> updatedDetailMap = new HashMap<String,BcodeSetDetail>();
		HashMap<String, BcodeSetDetail> removedDetailMap = new HashMap<String,BcodeSetDetail>();
		HashMap<String, HashMap<String, BpropertyValue>> propDetailMap = new HashMap<String, HashMap<String, BpropertyValue>>();
		//collect extensions of active non-default languages
		HashMap<String, String> allLanguagesMap = new HashMap<String, String>();
		List<Blanguage> languageList = AdminFacade.getNewInstance().getUserLanguageList(curSession.getBuser(), curSession);
		if (languageList != null && languageList.size() > 0) {
			Iterator<Blanguage> langIter = languageList.iterator();
			while (langIter.hasNext()) {
				Blanguage lang = langIter.next();
				if (lang.getActiveInd() != null && lang.getActiveInd().intValue() == 1 &&
						(lang.getDefaultInd() == null || lang.getDefaultInd().intValue() == 0)) {
					String ext = lang.getExtension();
					allLanguagesMap.put(ext, ext);
				}
			}
		}
		//get existing code set detail map
		OrderedHashMap<String, BcodeSetDetail> existDetailMap = pf_.getCodeSetDetailMap(codeSetId, false, curSession);
		FileInputStream fis = null;
		try {
			int fileFormat = 0;
			String delimeter = fieldDelimiter;
			// Delimiter, format and encoding are chosen as in saveObjFromImport.
			if (fieldDelimiter == null || fieldDelimiter.equals("")) {
				delimeter = ",";
			} else if (fieldDelimiter.equalsIgnoreCase(EPIMConstants.CODE_SET_IMPORT_CSV_FILE_DELIMITER_TAB)) {
				delimeter = "\t";
			}
			String textQualifier = "";
			if (importFileFormatStr == null || importFileFormatStr.equals("") || importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV)) {
				fileFormat = 0;
				importFileFormatStr = "csv";
				if (delimeter.equals(",")) {
					textQualifier = "\"";
				}
			} else if (importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLS)) {
				fileFormat = 1;
			} else if (importFileFormatStr.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XLSX)) {
				fileFormat = 4;
			} else  {
				throw new Exception("Invlaid file format: " + importFileFormatStr);
			}
			String encodingName = fileEncoding;
			//set encoding to default if not in list
	    	boolean found = false;
	    	for (int i=0; i < EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
	    		if (EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i].equalsIgnoreCase(encodingName)) {
	    			found = true;
	    			encodingName = EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i];
	    			break;
	    		}
	    	}
	    	if (!found) {
    			encodingName = defaultEncoding;
	    	}
	    	//now read in file and process data
			int curLevel = 1;
			// Header columns are assigned to levels in order, counting only non-empty headers.
			// Layout "3" alternates code then description: headers in columns 0 to 3 give codes
			// {1=0, 2=2} and descriptions {1=1, 2=3}. Layout "2" makes each header a description
			// column, so three headers give levels 1, 2 and 3.
			int myCol = 0;
			//map of levelnum and column number in file for description
			//map of levelnum and column number in file for code, if applicable
			HashMap<Integer, Integer> headerLevelDescMap = new HashMap<Integer, Integer>();
			HashMap<Integer, Integer> headerLevelCodeMap = new HashMap<Integer, Integer>();
			if (fileFormat == 1 || fileFormat == 4) {
				HSSFWorkbook hwb = null;
				HSSFSheet hsheet = null;
				XSSFWorkbook xwb = null;
				XSSFSheet xsheet = null;
				FormulaEvaluator evaluator = null;
				int rows = 0;
				if (fileFormat == 1) {
					fis = new FileInputStream(filepath);
					hwb = new HSSFWorkbook(fis);
					hsheet = hwb.getSheetAt(0);
					evaluator = hwb.getCreationHelper().createFormulaEvaluator();
					rows = hsheet.getPhysicalNumberOfRows();
				} else {
					fis = new FileInputStream(filepath);
					xwb = new XSSFWorkbook(fis);
					xsheet = xwb.getSheetAt(0);
					evaluator = xwb.getCreationHelper().createFormulaEvaluator();
					rows = xsheet.getPhysicalNumberOfRows();
				}
				if (rows > 1) {
					int headerRowNum = 0;
					Row headerRow = null;
					if (fileFormat == 1) {
						if (hsheet != null) {
							headerRow = hsheet.getRow(headerRowNum);
						}
					} else {
						if (xsheet != null) {
							headerRow = xsheet.getRow(headerRowNum);
						}
					}
					if (headerRow == null) {
						throw new Exception("header row not found");
					}
					//get cells
					int cells = headerRow.getPhysicalNumberOfCells();
					for (int c = 0; c < cells; c++) {
						Cell cell = headerRow.getCell(c);
						String value = getCellValueExcel(evaluator, cell);
						if (value != null && value.length() > 0) {
							//has codes found pattern on even columns is code, pattern on odd is description
							if (hasCodes) {
								if (myCol % 2 == 0) {
									headerLevelCodeMap.put(new Integer(curLevel), new Integer(c));
								} else {
									headerLevelDescMap.put(new Integer(curLevel), new Integer(c));
									curLevel = curLevel + 1;
								}
							} else {
								headerLevelDescMap.put(new Integer(curLevel), new Integer(c));
								curLevel = curLevel + 1;
							}
							myCol = myCol + 1;
						}
					}
					if (isHierarchy) {
						boolean isFormatValid = false;
						if (hasCodes) {
							// The header must define exactly as many levels as the code set has,
							// and in layout "3" as many code columns as description columns.
							if (headerLevelCodeMap.size() > 0 && headerLevelCodeMap.size() == headerLevelDescMap.size() && headerLevelCodeMap.size() == codeSetLevelList.size()) { //format is valid
								isFormatValid = true;
							} else { //invalid
								isFormatValid = false;
								if (headerLevelCodeMap.size() != codeSetLevelList.size()) {
									throw new Exception("The file must have " + codeSetLevelList.size() + " levels defined");
								} else if (headerLevelCodeMap.size() > 0 && headerLevelCodeMap.size() != headerLevelDescMap.size()) {
									throw new Exception("The file must have matching code and description for each level.");
								}
							}
						} else {
							if (headerLevelDescMap.size() == codeSetLevelList.size()) { //format is valid
								isFormatValid = true;
							} else { //invalid
								throw new Exception("The file must have " + codeSetLevelList.size() + " levels defined");
							}
						}
						if (isFormatValid == false) {
							throw new Exception("File format is not valid.");
						}
					}
					//now read data
					HashSet<String> procecessed = new HashSet<String>();
					// Sequence numbers run across the whole file, starting at 1, in the order
					// nodes are first applied.
					long sequenceCnt = 1;
					long newId = -System.currentTimeMillis();
					for (int r = 1; r < rows; r++) {
						Row dataRow = null;
						if (fileFormat == 1) {
							if (hsheet != null) {
								dataRow = hsheet.getRow(r);
							}
						} else {
							if (xsheet != null) {
								dataRow = xsheet.getRow(r);
							}
						}
						if (dataRow != null) {
							boolean isValidRow = true;
							ArrayList<String> rowLevelDescMap = new ArrayList<String>();
							ArrayList<String> rowLevelCodeMap = new ArrayList<String>();
							// A row is read level by level and stops at the first empty
							// description, so a shorter row describes a path that ends higher up.
							for (int level = 1; level <= codeSetLevelList.size(); level++) {
								Integer colIdx = headerLevelDescMap.get(level);
								String description = getCellValueExcel(evaluator, dataRow.getCell(colIdx));
								//if description is null, no need to look for anything else in rest of row as invalid hierarchy
								if (description == null || description.equals("")) {
									break;
								}
								rowLevelDescMap.add(description);
								// Without code columns, the description also serves as the code.
								String code = description;
								if (hasCodes) {
									colIdx = headerLevelCodeMap.get(level);
									code = getCellValueExcel(evaluator, dataRow.getCell(colIdx));
								}
								//if path code is 1, it is hierarchical code dot notation
								if (codeSetObject.getPathCode().longValue() != 0) {
									// Path code 1 builds dotted fixed-depth codes. With three
									// levels and level codes 1, 2 and 3: level 1 is "1"; level 2
									// appends ".2" and pads ".0", giving "1.2.0"; level 3 cuts the
									// two padding characters and appends, giving "1.2.3".
									if (codeSetObject.getPathCode().longValue() == 1) {
										if (level != 1) {
											String prevCode = rowLevelCodeMap.get(level - 2);
											if (prevCode != null) {
												prevCode = prevCode.substring(0, prevCode.length() - (2 * (level == 2 ? 0 : codeSetLevelList.size() - level + 1)));
												//append code
												code = prevCode+"."+code;
												//now append 0
												for (int i = level; i < codeSetLevelList.size(); i++) {
													code = code + ".0";
												}
											}
										}
									} else if (codeSetObject.getPathCode().longValue() == 2 && level != 1) { //non hierarchical code
										// Path code 2 joins the parent code and this level's code
										// with "."; path code 0 keeps the code as read.
										String prevCode = rowLevelCodeMap.get(level - 2);
										if (prevCode != null) {
											code = prevCode + "."+code; 
										}
									}
								}
								rowLevelCodeMap.add(code);
							}
							// A row without even one level is invalid.
							if (rowLevelDescMap.size() == 0 || rowLevelDescMap.size() != rowLevelCodeMap.size()) {
								isValidRow = false;
							}
							if (isValidRow) {
								for (int i = 0; i < rowLevelCodeMap.size(); i++) {
									String code = rowLevelCodeMap.get(i);
									String description = rowLevelDescMap.get(i);
									String parentCode = null;
									if (i != 0) {
										parentCode = rowLevelCodeMap.get(i-1);
									}
									BcodeSetDetail detail = null;
									// Each code is applied only the first time it appears in the
									// file. Later rows that repeat it, for example as an ancestor,
									// leave its fields alone.
									if (!procecessed.contains(code)) {
										detail = existDetailMap.get(code);
										if (detail == null) {
											if (addCodes) {
												isValidRow = true;
												detail = new BcodeSetDetail();
												newId = newId - 1;
												detail.setCodeSetDetailId(new Long(newId));
												detail.setCode(code);
												// New nodes start with navigation indicator 0 and
												// active indicator 1.
												detail.setNavigationElementInd(new Long(0));
												detail.setIsActiveInd(new Long(1));
												updatedDetailMap.put(detail.getCode(), detail);
											} else {
												isValidRow = false;
											}
										} else {
											if (updateCodes) {
												isValidRow = true;
												detail.setReclock(null);
											} else {
												isValidRow = false;
												detail.setReclock(new Long(1));
											}
											updatedDetailMap.put(detail.getCode(), detail);
										}
										procecessed.add(code);
									}
									//no longer need to account for language import so save only base info
									if (isValidRow && detail != null) {
										if (description != null && description.length() > 0) {
											detail.setDescription(description);
										} else {
											detail.setDescription(code);
										}
										if (parentCode != null && parentCode.length() > 0) {
											detail.setParentCode(parentCode);
										} else {
											detail.setParentCode(null);
										}
										// The parent is the previous level's code on the same row,
										// so the first row naming a node fixes its parent.
										detail.setSequenceNum(sequenceCnt++);
										//save properties
										HashMap<String, BpropertyValue> propValMap = propDetailMap.get(code);
										if (propValMap == null) {
											propValMap = new HashMap<String, BpropertyValue>();
											HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(detail.getCodeSetDetailId().toString());
											if (propIdValMap != null) {
												Iterator<Map.Entry<String, BpropertyValue>> keyIter = propIdValMap.entrySet().iterator();
												while (keyIter.hasNext()) { 
													Map.Entry<String, BpropertyValue> e = keyIter.next();
													propValMap.put("PROP_" + e.getKey(), e.getValue());
												}
											}
											propDetailMap.put(code, propValMap);
										}
										BpropertyValue propValObj = null;
										// Only stored values are carried over: this layout has no
										// property columns, so values are put back under the keys
										// they already have.
										if (propList != null) {
											Iterator<Bproperty> i1 = propList.iterator();
											//prepare current objects props
											while (i1.hasNext()) {
												Bproperty listProp = i1.next();
												BpropertyValue existingPropVal = propValMap.get("PROP_" + listProp.getPropertyId());
												if (existingPropVal != null) {
													propValObj = existingPropVal;
												} else {
													propValObj = null;
												}
												if (propValObj != null) {
													//set updated ones here from cached object
													propValMap.put("PROP_" + listProp.getPropertyId(), propValObj);
												}
											}
										}
										updatedDetailMap.put(detail.getCode(), detail);
									}
								}
							}
						}
					}
				} else {
					//no data
					throw new Exception("file has no data");
				}
			} else {
				CsvReader csvreader = null;
		    	Charset charset;
		    	
		    	try {
		    		charset = Charset.forName(encodingName);
		    	} catch (Exception e) {
		    		charset = Charset.forName("ISO-8859-1");
		    	}
		    	
				fis = new FileInputStream(filepath);
		    	csvreader = new CsvReader(fis, charset);
		    	if (delimeter != null && delimeter.length() == 1) {
		    		csvreader.setDelimiter(delimeter.charAt(0));
		    	}
		    	if (textQualifier != null && textQualifier.length() == 1) {
		    		csvreader.setTextQualifier(textQualifier.charAt(0));
		    	}
		    	
		    	// establish CVS header
		    	csvreader.readHeaders();
		    	//get headers
		    	String[] inputHeaders = csvreader.getHeaders();

				// CSV headers are assigned to levels the same way as workbook headers.
				for (int c = 0; c < inputHeaders.length; c++) {
					String value = inputHeaders[c];
					if (value != null && value.length() > 0) {
						//has codes found pattern on even columns is code, pattern on odd is description
						if (hasCodes) {
							if (myCol % 2 == 0) {
								headerLevelCodeMap.put(new Integer(curLevel), new Integer(c));
							} else {
								headerLevelDescMap.put(new Integer(curLevel), new Integer(c));
								curLevel = curLevel + 1;
							}
						} else {
							headerLevelDescMap.put(new Integer(curLevel), new Integer(c));
							curLevel = curLevel + 1;
						}
						myCol = myCol + 1;
					}
				}
				if (isHierarchy) {
					boolean isFormatValid = false;
					if (hasCodes) {
						if (headerLevelCodeMap.size() > 0 && headerLevelCodeMap.size() == headerLevelDescMap.size() && headerLevelCodeMap.size() == codeSetLevelList.size()) { //format is valid
							isFormatValid = true;
						} else { //invalid
							isFormatValid = false;
							if (headerLevelCodeMap.size() != codeSetLevelList.size()) {
								throw new Exception("The file must have " + codeSetLevelList.size() + " levels defined");
							} else if (headerLevelCodeMap.size() > 0 && headerLevelCodeMap.size() != headerLevelDescMap.size()) {
								throw new Exception("The file must have matching code and description for each level.");
							}
						}
					} else {
						if (headerLevelDescMap.size() == codeSetLevelList.size()) { //format is valid
							isFormatValid = true;
						} else { //invalid
							throw new Exception("The file must have " + codeSetLevelList.size() + " levels defined");
						}
					}
					if (isFormatValid == false) {
						throw new Exception("File format is not valid.");
					}
				}
				long newId = -System.currentTimeMillis();
				HashSet<String> procecessed = new HashSet<String>();
				long sequenceCnt = 1;
				while (csvreader.readRecord()) {
					boolean isValidRow = true;
					//get the values for path 
					ArrayList<String> rowLevelDescMap = new ArrayList<String>();
					ArrayList<String> rowLevelCodeMap = new ArrayList<String>();
					for (int level = 1; level <= codeSetLevelList.size(); level++) {
						//get value in cell using header map
						//get description for level
						Integer colIdx = headerLevelDescMap.get(level);
						String description = null;
						// A level whose description column is missing reads as empty and ends the
						// row there; in layout "3", a missing code column gives a null code.
						if (colIdx != null) {
							description = csvreader.get(colIdx.intValue());
						}
						//if description is null, no need to look for anything else in rest of row as invalid hierarchy
						if (description == null || description.equals("")) {
							break;
						}
						rowLevelDescMap.add(description);
						String code = description;
						if (hasCodes) {
							//get code for level
							colIdx = headerLevelCodeMap.get(level);
							if (colIdx != null) {
								code = csvreader.get(colIdx.intValue());
							} else {
								code = null;
							}
						}
						//if path code is 1, it is hierarchical code dot notation
						if (codeSetObject.getPathCode().longValue() != 0) {
							if (codeSetObject.getPathCode().longValue() == 1) {
								if (level != 1) {
									String prevCode = rowLevelCodeMap.get(level - 2);
									if (prevCode != null) {
										prevCode = prevCode.substring(0, prevCode.length() - (2 * (level == 2 ? 0 : codeSetLevelList.size() - level + 1)));
										//append code
										code = prevCode+"."+code;
										//now append 0
										for (int i = level; i < codeSetLevelList.size(); i++) {
											code = code + ".0";
										}
									}
								}
							} else if (codeSetObject.getPathCode().longValue() == 2 && level != 1) { //non hierarchical code
								String prevCode = rowLevelCodeMap.get(level - 2);
								if (prevCode != null) {
									code = prevCode + "."+code; 
								}
							}
						}
						rowLevelCodeMap.add(code);
					}
					if (rowLevelDescMap.size() == 0 || rowLevelDescMap.size() != rowLevelCodeMap.size()) {
						isValidRow = false;
					}
					if (isValidRow) {
						//now save info up tree
						for (int i = 0; i < rowLevelCodeMap.size(); i++) {
							String code = rowLevelCodeMap.get(i);
							String description = rowLevelDescMap.get(i);
							String parentCode = null;
							if (i != 0) {
								parentCode = rowLevelCodeMap.get(i-1);
							}
							BcodeSetDetail detail = null;
							if (!procecessed.contains(code)) {
								detail = existDetailMap.get(code);
								if (detail == null) {
									if (addCodes) {
										isValidRow = true;
										detail = new BcodeSetDetail();
										newId = newId - 1;
										detail.setCodeSetDetailId(new Long(newId));
										detail.setCode(code);
										detail.setNavigationElementInd(new Long(0));
										detail.setIsActiveInd(new Long(1));
										updatedDetailMap.put(detail.getCode(), detail);
									} else {
										isValidRow = false;
									}
								} else {
									if (updateCodes) {
										isValidRow = true;
										detail.setReclock(null);
									} else {
										isValidRow = false;
										detail.setReclock(new Long(1));
									}
									updatedDetailMap.put(detail.getCode(), detail);
								}
								procecessed.add(code);
							}
							//no longer need to account for language import so save only base info
							if (isValidRow && detail != null) {
								if (description != null && description.length() > 0) {
									detail.setDescription(description);
								} else {
									detail.setDescription(code);
								}
								if (parentCode != null && parentCode.length() > 0) {
									detail.setParentCode(parentCode);
								} else {
									detail.setParentCode(null);
								}
								detail.setSequenceNum(sequenceCnt++);
								//save properties
								HashMap<String, BpropertyValue> propValMap = propDetailMap.get(code);
								if (propValMap == null) {
									propValMap = new HashMap<String, BpropertyValue>();
									HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(detail.getCodeSetDetailId().toString());
									if (propIdValMap != null) {
										Iterator<Map.Entry<String, BpropertyValue>> keyIter = propIdValMap.entrySet().iterator();
										while (keyIter.hasNext()) { 
											Map.Entry<String, BpropertyValue> e = keyIter.next();
											propValMap.put("PROP_" + e.getKey(), e.getValue());
										}
									}
									propDetailMap.put(code, propValMap);
								}
								BpropertyValue propValObj = null;
								if (propList != null) {
									Iterator<Bproperty> i1 = propList.iterator();
									//prepare current objects props
									while (i1.hasNext()) {
										Bproperty listProp = i1.next();
										BpropertyValue existingPropVal = propValMap.get("PROP_" + listProp.getPropertyId());
										if (existingPropVal != null) {
											propValObj = existingPropVal;
										} else {
											propValObj = null;
										}
										if (propValObj != null) {
											//set updated ones here from cached object
											propValMap.put("PROP_" + listProp.getPropertyId(), propValObj);
										}
									}
								}
								updatedDetailMap.put(detail.getCode(), detail);
							}
						}
					} 
				}
			}
			//now save updated data
			HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>> detailMap = new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>();
			HashMap<String, BcodeSetDetail> tobeSavedDetailCodeToObjMap = new HashMap<String, BcodeSetDetail>();
			HashMap<String, String> modCodes = new HashMap<String, String>();
			String code = "";
			BcodeSetDetail csd = null;
			// Removal and locking of codes missing from the file work as in saveObjFromImport.
			if (deleteCodes) {
				Iterator<String> iterator = existDetailMap.keySet().iterator();  
				while (iterator.hasNext()) {  
					code = iterator.next();
					csd = existDetailMap.get(code);
					if (!updatedDetailMap.containsKey(code)) {
						//data to be removed
						removedDetailMap.put(code, csd);
						modCodes.put(code, "|D|E|L|");
					}
				}
			} else {
				ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = null;
				Iterator<String> iterator = existDetailMap.keySet().iterator();  
				while (iterator.hasNext()) {  
					code = iterator.next();
					csd = existDetailMap.get(code);
					if (!updatedDetailMap.containsKey(code)) {
						//make sure unchanged detail gets locked
						csd.setReclock(new Long(1));
						//information to be persited
						detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
						//add to map for persisting
						detailMap.put(csd, detailCodePropAndRuleInfoList);
						//add to map for prop value import to map
						tobeSavedDetailCodeToObjMap.put(code, csd);
						//update detail properties info
						HashMap<String, BpropertyValue> propValMap = propDetailMap.get(code);
						if (propValMap == null) {
							propValMap = new HashMap<String, BpropertyValue>();
							//prepare current objects props
							HashMap<String, BpropertyValue> propIdValMap = codeSetPropertyDetailCodeValuesMap.get(csd.getCodeSetDetailId().toString());
							if (propIdValMap != null) {
								Iterator<Map.Entry<String, BpropertyValue>> keyIter = propIdValMap.entrySet().iterator();
								while (keyIter.hasNext()) { 
									Map.Entry<String, BpropertyValue> e = keyIter.next();
									propValMap.put("PROP_" + e.getKey(), e.getValue());
								}
								propDetailMap.put(code, propValMap);
							}
						}
					}
				}
			}
			Iterator<Map.Entry<String, BcodeSetDetail>> detailskeyIter = updatedDetailMap.entrySet().iterator();
			while (detailskeyIter.hasNext()) { 
				Map.Entry<String, BcodeSetDetail> e = detailskeyIter.next();
				if (e.getValue() != null) {
					ArrayList<ArrayList<?>> detailCodePropAndRuleInfoList = new ArrayList<ArrayList<?>>();
					//add to map for persisting updates
					if (!removedDetailMap.containsKey(e.getValue().getCode())) {
						detailMap.put(e.getValue(), detailCodePropAndRuleInfoList);
						//add to map for prop value import to map
						tobeSavedDetailCodeToObjMap.put(e.getValue().getCode(), e.getValue());
					}
				}
			}
			//now prepare code set property values by detail id for persisting
			HashMap<String, ArrayList<BpropertyValue>> detailCodeIdToCodeSetPropertyValueListMap = new HashMap<String, ArrayList<BpropertyValue>>();
			ArrayList<BpropertyValue> propvalList = null;
			Iterator<Map.Entry<String, HashMap<String, BpropertyValue>>> keyIter = propDetailMap.entrySet().iterator(); 
			while (keyIter.hasNext()) { 
				Map.Entry<String, HashMap<String, BpropertyValue>> e = keyIter.next();
				//get detail by code
				csd = tobeSavedDetailCodeToObjMap.get(e.getKey());
				if (csd != null) {
					propvalList = new ArrayList<BpropertyValue>();
					if (e.getValue() != null) {
						Iterator<Map.Entry<String, BpropertyValue>> keyIter1 = e.getValue().entrySet().iterator(); 
						while (keyIter1.hasNext()) { 
							Map.Entry<String, BpropertyValue> e1 = keyIter1.next();
							propvalList.add(e1.getValue());
						}
					}
					detailCodeIdToCodeSetPropertyValueListMap.put(csd.getCodeSetDetailId().toString(), propvalList);
				}
			}
			boolean skipCodeSetPropertyInfoUpdateFlag = false;
			// Levels, properties, details, values and removals are stored in one call.
			codeSetObject = pf_.storeCodeSet(codeSetObject, codeSetLevelList, skipCodeSetPropertyInfoUpdateFlag, propList, null, detailCodeIdToCodeSetPropertyValueListMap, detailMap, modCodes, curSession);
			getLogger().fine("saveFromImport save data - PTime = " + (System.currentTimeMillis() - startTime));
			startTime = System.currentTimeMillis();
			loadCodeSetLevelList(codeSetObject);
			getLogger().fine("saveObjFromImportHierarchyFormat updateCodeSetCacheInEJB - PTime = " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			// Failures are rethrown wrapped in a plain Exception; the finally block closes the
			// input stream first.
			throw new Exception(e);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		//return code set
		return codeSetObject;
	}

    public ArrayList<String> getImportTypeList(Bsession bs) {
        // This and the three getters below return a fresh copy of a constant array, and none of
        // them uses the session argument.
        ArrayList<String> importTypeList = new ArrayList<String>();
        for (int i = 0; i < EPIMConstants.CODE_SET_IMPORT_TYPE_LIST.length; i++) {
            importTypeList.add(EPIMConstants.CODE_SET_IMPORT_TYPE_LIST[i]);
        }
        return importTypeList;
    }

    public ArrayList<String> getImportFileFormatList(Bsession bs) {
        ArrayList<String> importFileFormatList = new ArrayList<String>();
        for (int i = 0; i < EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST.length; i++) {
            importFileFormatList.add(EPIMConstants.CODE_SET_EXPORT_FILE_TYPE_LIST[i]);
        }
        return importFileFormatList;
    }

    public ArrayList<String> getImportFileEncodingList(Bsession bs) {
        ArrayList<String> importFileEncodingList = new ArrayList<String>();
        for (int i = 0; i < EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
            importFileEncodingList.add(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i]);
        }
        return importFileEncodingList;
    }

    public ArrayList<String> getImportFieldDelimiterList(Bsession bs) {
        ArrayList<String> importFieldDelimiterList = new ArrayList<String>();
        for (int i = 0; i < EPIMConstants.CODE_SET_IMPORT_CSV_FILE_DELIMITER_LIST.length; i++) {
            importFieldDelimiterList.add(EPIMConstants.CODE_SET_IMPORT_CSV_FILE_DELIMITER_LIST[i]);
        }
        return importFieldDelimiterList;
    }

    public Long importDynAssoc(String dynAssocName, String description, Long codeSetId, Long profileId, boolean inheritInd,
            String fileLayout, String sourceFileName, MultipartFile uploadfile, Bsession curSession) throws Exception {
        // Imports nothing itself. It queues a job of the dynamic association import type, due now
        // and not auto-executed, and returns the job id. Any exception, including one from the
        // upload, is printed and swallowed, and null is returned.
        Long jobId = null;
        if ((sourceFileName == null || sourceFileName.equals("")) && uploadfile == null) {
            throw new Exception("No sourceFileName or  uploadfile specified.");
        }
        try {
            Bjob job = new Bjob();
            BjobHistory bjHistory = new BjobHistory();
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            job.setNextExecutionTime(ts);
            job.setJobTypeCode(String.valueOf(EPIMConstants.JOB_TYPE_CODE_IMPORT_DYNASSOC));
            job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
            job.setAutoExecuteInd(new Long(0L));
            job.setUserId(curSession.getBuser().getUserId());
            job.setStartTime(ts);
            HashMap<String, String> addHash = new HashMap<String, String>();
            // A given sourceFileName is used as is. Otherwise the upload is saved under
            // codeSet.input.path with the prefix DYN_ASSOC_, so an upload named a.csv is recorded
            // as DYN_ASSOC_a.csv.
            if (sourceFileName == null || sourceFileName.equals("")) {
                if (uploadfile != null) {
                    String importFileName = "DYN_ASSOC_" + uploadfile.getOriginalFilename();
                    String importFileDir = envMgr.getConfig("codeSet.input.path");
                    uploadDynAssocImportFile(uploadfile, importFileDir, importFileName, curSession);
                    addHash.put("FILENAME", importFileName);
                }
            } else {
                addHash.put("FILENAME", sourceFileName);
            }
            addHash.put("NAME", dynAssocName);
            addHash.put("DESCRIPTION", description);
            addHash.put("CODE_SET_ID", codeSetId.toString());
            addHash.put("PROFILE_ID", profileId.toString());
            if (inheritInd) {
                addHash.put("INHERIT_IND", "1");
            } else {
                addHash.put("INHERIT_IND", "0");
            }
            addHash.put("FILE_LAYOUT", fileLayout);
            // Job parameters travel as additional XML built from the name/value map, with the
            // inherit flag written as "1" or "0".
            String addXML = StringUtils.constructAdditionalXmlDataFromStrings(addHash);
            job.setAdditionalXmlData(addXML);
            bjHistory.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
            bjHistory.setJobDate(ts);
            bjHistory.setUserLogin(curSession.getBuser().getLogin());
            bjHistory.setStatus(EPIMConstants.PUBLISH_JOB_QUEUE);
            bjHistory.setTotalTransactionsRequired(Long.valueOf("0"));
            bjHistory.setTotalTransactionsGenerated(Long.valueOf("0"));
            bjHistory.setNumErrors(Long.valueOf("0"));
            // The history entry starts queued, with zero counts and the fixed job type code 17,
            // and is tied to the code set by id only.
            bjHistory.setJobTypeCode(Integer.toString(17));
            bjHistory.setBcodeSet(new BcodeSet());
            bjHistory.getBcodeSet().setCodeSetId(codeSetId);
            // Job and history are stored together; a null job leaves the id null.
            job = JobsFacade.getInstance().storeJobAndImportDynAssocHistory(job, bjHistory, curSession);
            if (job != null) {
                jobId = job.getJobId();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jobId;
    }

    private String uploadDynAssocImportFile(MultipartFile uploadfile, String fileDir, String fileName, Bsession curSession)
            throws Exception {
        // A limit above zero rejects larger uploads with a localized message naming the file and
        // the limit.
        int sizeLimit = getFileUploadSizeLimit();
        if (sizeLimit > 0 && uploadfile.getSize() > sizeLimit) {
            String errMsg = envMgr.getMessageByLocale("error.dsn.file.too.big", curSession,
                    "the size of file {0} is greater than the upload size limit of {1}");
            errMsg = MessageHelper.formatMessage(errMsg, fileName, String.valueOf(sizeLimit));
            throw new Exception(errMsg);
        }
        String outFileName = fileDir;
        // The target path joins directory and name with "/" unless the directory already ends with
        // one: "/data/in" and "x.csv" give "/data/in/x.csv".
        if ((outFileName != null) && (outFileName.charAt(outFileName.length() - 1) != '/')) {
            outFileName = outFileName + "/" + fileName;
        } else {
            outFileName = outFileName + fileName;
        }
        getLogger().fine("outFileName = " + outFileName);
        File outputDir = new File(fileDir);
        File outputFile = new File(outFileName).getCanonicalFile();
        // The canonical target must lie inside the canonical directory. A name that resolves
        // elsewhere, such as one starting with "../", is rejected before any file is written.
        if (!outputFile.toPath().startsWith(outputDir.getCanonicalFile().toPath())) {
            throw new Exception("Invalid upload file name: " + fileName);
        }
        outputDir.mkdirs();
        String contentType = uploadfile.getContentType();
        getLogger().fine("contentType = " + contentType);
        String size = uploadfile.getSize() + " bytes";
        getLogger().fine("size = " + size);
        InputStream stream = uploadfile.getInputStream();
        OutputStream bos = new FileOutputStream(outFileName);
        int bytesRead = 0;
        // Copies the upload in 8 KB chunks.
        byte[] buffer = new byte[8192];
        while ((bytesRead = stream.read(buffer, 0, 8192)) != -1) {
            bos.write(buffer, 0, bytesRead);
        }
        bos.close();
        stream.close();
        return outFileName;
    }

    // The configured limit is given in megabytes; an unparsable value disables the check.
    private int getFileUploadSizeLimit() {
        // An unset value gives a fixed limit of 10000 bytes. "5" gives 5 × 1024 × 1024 = 5242880
        // bytes, and "0" also turns the check off because the caller tests for a limit above zero.
        Integer fileUploadSizeLimit = null;
        try {
            String sizeLimitStr = envMgr.getConfig("max.file.download.size");
            if (sizeLimitStr != null) {
                int sizeLimitInMB = Integer.valueOf(sizeLimitStr.trim()).intValue();
                fileUploadSizeLimit = new Integer(sizeLimitInMB * 1024 * 1024);
            }
        } catch (Exception e) {
            fileUploadSizeLimit = new Integer(0);
        }
        return fileUploadSizeLimit == null ? 10000 : fileUploadSizeLimit.intValue();
    }

    public ArrayList<String> getDynAssocImportServeSideFileNameList(Bsession curSession) {
        // Failures are logged and give an empty list instead of an exception.
        ArrayList<String> dynAssocImportFileNameList = new ArrayList<String>();
        try {
            ArrayList<String> fileNameList = ProfileFacade.getInstance().listCodeSetDynAssocImportFilesOnServer(curSession);
            if (fileNameList != null && fileNameList.size() > 0) {
                Iterator<String> iterator = fileNameList.iterator();
                String name = "";
                while (iterator.hasNext()) {
                    name = iterator.next();
                    dynAssocImportFileNameList.add(name);
                }
            }
            return dynAssocImportFileNameList;
        } catch (Exception e) {
            dynAssocImportFileNameList = new ArrayList<String>();
            getLogger().severe(e.getMessage());
            getLogger().severe(e);
        }
        return dynAssocImportFileNameList;
    }

    // Taxonomy **********************************************************
    public List<CodeSetTypeUpdateDTO> getAllCodeSetTaxonomyHierarchy(Long type, Bsession bs) throws CatalogException {
        // Only the type value 99 returns a list. It combines the code sets of types 0, 3 and 1,
        // labelled Code Set, Taxonomy and Hierarchy, in that order; any other value returns null.
        if (type.longValue() == 99L) {

            List<CodeSetTypeUpdateDTO> codeSetTypeUpdateDTOList = new ArrayList<>();

            List<CodeSetTypeUpdateDTO> list = getCodeSetListByType(0, "Code Set", bs);
            if (list != null && !list.isEmpty()) {
                codeSetTypeUpdateDTOList.addAll(list);
            }

            list = getCodeSetListByType(3, "Taxonomy", bs);
            if (list != null && !list.isEmpty()) {
                codeSetTypeUpdateDTOList.addAll(list);
            }

            list = getCodeSetListByType(1, "Hierarchy", bs);
            if (list != null && !list.isEmpty()) {
                codeSetTypeUpdateDTOList.addAll(list);
            }

            return (codeSetTypeUpdateDTOList);
        }

        return null;
    }

    private List<CodeSetTypeUpdateDTO> getCodeSetListByType(int type, String typename, Bsession bs) throws CatalogException {
        // Returns null, not an empty list, when no code set of the type exists; the caller above
        // skips null.
        List<BcodeSet> list = ProfileFacade.getInstance().getCodeSetList(type, bs);
        if (list != null && !list.isEmpty()) {
            return list.stream().map(bcode -> {

                CodeSetTypeUpdateDTO codeTaxoHierDTO = new CodeSetTypeUpdateDTO();
                codeTaxoHierDTO.setName(bcode.getName());
                codeTaxoHierDTO.setCodeSetId(bcode.getCodeSetId());
                codeTaxoHierDTO.setCodeSetTypeId(bcode.getBcodeSetType().getCodeSetTypeId());
                // The label repeats the name together with the type label, for example "Colors --
                // [Colors - Code Set]".
                codeTaxoHierDTO.setLabel(bcode.getName() + " -- [" + bcode.getName() + " - " + typename + "]");
                return codeTaxoHierDTO;

            }).collect(Collectors.toList());
        }

        return null;
    }
}
