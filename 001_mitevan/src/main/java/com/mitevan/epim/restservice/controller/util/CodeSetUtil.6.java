package com.mitevan.epim.restservice.controller.util;
import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.exception.ObjRequiredException;
import com.mitevan.epim.restservice.model.CodeSetDetailDTO;
import com.mitevan.epim.restservice.model.CodeSetTypeDTO;
import com.mitevan.epim.restservice.model.PropertyDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CodeSetUtil extends BaseUtil {

	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private PropertyFacade propf_ = PropertyFacade.getInstance();

	/**
	 * Sets property values on a code set detail by property name. Names in propMap that are not
	 * properties of the detail's code set are ignored. If the code set has no properties, nothing
	 * is stored.
	 */
	public void updateCodeSetDetailPropertyValue(Long codeSetDetailId, HashMap<String,String> propMap, Bsession bs) throws Exception {
		
		BcodeSetDetail bObj = pf_.getCodeSetDetail(codeSetDetailId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset detail", codeSetDetailId);

		BcodeSet bcsObj = pf_.getCodeSet(bObj.getBcodeSet().getCodeSetId(), bs);
		// This runs before getBproperties() is read below.
		this.getCodeSetProperties(bcsObj, bs);

		boolean clearCache = true;
		ArrayList<BpropertyValue> propValues = null;
		ArrayList<BpropertyValue> replaceValues = new ArrayList<BpropertyValue>();
		HashMap<Long,Bproperty> idPropMap = new HashMap <Long, Bproperty>();
		//need to match the properties for this codeset with the ones specified by name in the propMap.
		//then replace the values
		if ((bcsObj.getBproperties() == null) || (bcsObj.getBproperties().isEmpty()))
			return;

		// Keyed by property id. For example, propMap {"Color": "Red"} with a code set property
		// Color of id 7 gives {7: "Red"}.
		HashMap<Long,String> propNameValueMap = new HashMap<Long,String>();
		for (Bproperty curBproperty : bcsObj.getBproperties()) {
			if (propMap.containsKey(curBproperty.getPropertyName())){
				propNameValueMap.put(curBproperty.getPropertyId(), propMap.get(curBproperty.getPropertyName()));
				idPropMap.put(curBproperty.getPropertyId(), curBproperty);
			}
				
		}

		propValues = (ArrayList<BpropertyValue>) propf_.getPropertyValueList("BcodeSetDetail", bObj.getCodeSetDetailId(), bs);
		for (BpropertyValue bpropertyValue : propValues) {
			if (propNameValueMap.containsKey(bpropertyValue.getBproperty().getPropertyId())) {
	            BpropertyValue temp = new BpropertyValue();
	            // The existing propertyValueId is carried over, so the store replaces this value
	            // instead of adding another one.
	            temp.setPropertyValueId(bpropertyValue.getPropertyValueId());
	            temp.setBproperty(bpropertyValue.getBproperty());
	            temp.setObjectType(bpropertyValue.getObjectType());
	            temp.setObjectId(bpropertyValue.getObjectId());
                temp.setPropertyValue(propNameValueMap.get(bpropertyValue.getBproperty().getPropertyId()));
				temp.setPropertyValueId(bpropertyValue.getPropertyValueId());
				replaceValues.add(temp);
				// Removing the id means a second existing value for the same property is left
				// unchanged, and only ids with no existing value reach the loop below.
				propNameValueMap.remove(bpropertyValue.getBproperty().getPropertyId());
			} 
		}

		//for the remaining props not previously set, set this now.
		if (!propNameValueMap.isEmpty()) {
			// A null propertyValueId marks each of these values as new, tied to this detail
			// through its object type and id.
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

		// Only the replaced and new values are passed; values for properties not named in propMap
		// are not in the list.
		pf_.storeCodeSetDetail(bObj,replaceValues ,null , bs, clearCache);
	}	
	
	/**
	 * The existence check first turns a missing id into ObjNotFoundException before any delete is
	 * attempted.
	 */
	public void deleteCodeSet(Long codeSetId, Bsession bs) throws Exception{
		
		BcodeSet bObj = pf_.getCodeSet(codeSetId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset", codeSetId);
		
		pf_.deleteCodeSet(codeSetId, bs);
	}

	
	/**
	 * The existence check first turns a missing id into ObjNotFoundException before the dependency
	 * lookup.
	 */
	public List<String> getCodeSetDependencyList(Long codeSetId, Bsession bs) throws Exception{

		BcodeSet bObj = pf_.getCodeSet(codeSetId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset", codeSetId);

		List<String> objList = pf_.getCodeSetDependencyList(codeSetId, bs);

		return objList;
	}

	
	/**
	 * Maps property name to value for one detail. It returns an empty map when the detail has no
	 * values. If two values share a property name, the later one wins.
	 */
	public HashMap<String,String> getCodeSetDetailPropertyValueHash(Long codeSetDetailId, Bsession bs) throws Exception{

		HashMap<String,String> rtnObj = new HashMap<String,String>();

		BcodeSetDetail bObj = pf_.getCodeSetDetail(codeSetDetailId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset detail", codeSetDetailId);
		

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
		
		BcodeSet bObj = pf_.getCodeSet(codeSetId, bs);
		if (bObj == null)
			throw new ObjNotFoundException("Codeset", codeSetId);
		
		List<PropertyDTO> objList = new ArrayList();
		
		this.getCodeSetProperties(bObj, bs);
		
		// Only null is checked here; an empty property set also yields an empty list through the
		// loop.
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

	/**
	 * The type code must be one of the code set types in EPIMConstants; any other value is
	 * rejected before the lookup.
	 */
	public List<CodeSetTypeDTO> getCodeSetTypeList(Integer typeCode, Bsession bs) throws Exception{
		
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
	

	/**
	 * The code must be present and non-empty. A missing active indicator defaults to 1. The DTO is
	 * modified in place.
	 */
	public void createCodeSetDetail(Long codeSetId, CodeSetDetailDTO newCodeSetDetail, Bsession bs) throws Exception{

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
		//Builds values from the property defaults; they are not added to propValues.
		if (bObj.getBproperties() != null && bObj.getBproperties().size() > 0) {
			
			propValues = new ArrayList<BpropertyValue>();
			
			Iterator<Bproperty> iter = bObj.getBproperties().iterator();
			while(iter.hasNext()) {
				Bproperty aProp = iter.next();
				BpropertyValue aPropValue = new BpropertyValue();
				aPropValue.setBproperty(aProp);
				aPropValue.setPropertyValue(aProp.getDefaultValue());
			}

		}

		// propValues is null when the code set has no properties; otherwise it is an empty list.
		pf_.storeCodeSetDetail(bObj,propValues, repoIdList, bs, clearCache);
		// Replaces the temporary negative id on the DTO with the id held by bObj after storing.
		newCodeSetDetail.setCodeSetDetailId(bObj.getCodeSetDetailId());
	}
	
	/**
	 * The type is matched case-insensitively against the allowed list. The list's own spelling is
	 * passed on, so "xlsx" and "XLSX" select the same entry. A type in the list but not XLS, XLSX
	 * or CSV is rejected in exportCodeSetToFile.
	 */
	public String exportCodeSet(Long codeSetId, String exportType, Bsession bs) throws Exception{
		
		String fileName = "";
		if (exportType == null || exportType.equals(""))
			throw new Exception("exportType is not specified.");
		
		String curExportType = "";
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
	

	/**
	 * The type is matched case-insensitively, and the list's spelling is passed on.
	 */
	public String reportHierCodeSet(Long codeSetId, String reportFileType, Bsession bs) throws Exception{
		
		String fileName = "";
		if (reportFileType == null || reportFileType.equals(""))
			throw new Exception("exportType is not specified.");
		
		String curReportType = "";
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

		// This method and reportHierCodesCodeSetToFile differ only in this value: 1 here, 2 there.
		int exportSpecialType = 1;
		// Every type other than XLSX keeps format 1.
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

}
