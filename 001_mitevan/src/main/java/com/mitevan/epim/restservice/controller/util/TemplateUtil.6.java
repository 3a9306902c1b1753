package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.ExportTemplateDTO;
import com.mitevan.epim.restservice.model.ExportTemplateWithSecurityDTO;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.streaming.SheetDataWriter;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * Export template helper: builds delimited header rows and sample template files, lists
 * publication contexts as export template DTOs, and deletes them. The delimiter settings below are
 * read once, when the instance is created.
 */
public class TemplateUtil extends BaseUtil {
	
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	
	private PubFacade pubf_ = PubFacade.getNewInstance();

	/**
	 * A configured value of "/t", "/n", "/r" or "/r/n" in any case becomes the real control
	 * character, so the properties file can hold escapes as plain text.
	 */
	private final String fieldSeparator = getSpecialChar(envMgr.getConfig("export.fieldSeparator", ","));

	private final String textQualifier = getSpecialChar(envMgr.getConfig("export.textQualifier", "\""));

	private final String rowDelimeter = getSpecialChar(envMgr.getConfig("export.rowDelimeter", CRLF));

	private final String rowDelimeterReplace = getSpecialChar(envMgr.getConfig("export.rowDelimeter.replace", " "));

	/**
	 * These two settings have no default. If one is unset, string concatenation writes the word
	 * "null" into the media header.
	 */
	private final String mediaUniqueIdenditifierHeader = envMgr.getConfig("export.mediaHeader.uniqueIdentifier");

	private final String mediaMetaDataHeader = envMgr.getConfig("export.mediaHeader.metaData");

	/**
	 * Fills ctrlDynAttrsCodeSetDetailMap, keyed by format attribute id as a string. The control
	 * attribute gets the subtree of every selected taxonomy node. Each dependent attribute with a
	 * codeset gets the codes allowed by its subsets, merged across all selected nodes. Nothing is
	 * added when ctrlAttr is null or no nodes are selected.
	 */
	private void getCtrlDynAttrsCodeSetDetailMap(BformatAttr ctrlAttr, List<String> selTaxonomyNodes, ArrayList<BformatAttr> dynAttrList, HashMap<String,OrderedHashMap<String,BcodeSetDetail>> ctrlDynAttrsCodeSetDetailMap, Bsession bs) throws Exception {
		if (ctrlAttr == null || selTaxonomyNodes == null || selTaxonomyNodes.size() <= 0) {
			return;
		}
		Long dynAssocId = null;
		BcodeSet taxonomy = ctrlAttr.getBcodeSet();
		dynAssocId = ctrlAttr.getBdynAssoc().getDynAssocId();

		// get all taxonomy details map
		OrderedHashMap<String,BcodeSetDetail> taxonomyDetailMap = null;
		try {
			taxonomyDetailMap = ProfileFacade.getInstance().getCodeSetDetailMap(taxonomy.getCodeSetId(), false, bs);
		} catch (CatalogException e) {
			e.printStackTrace();
		}

		// get sub tree by selected taxonomy nodes
		OrderedHashMap<String,BcodeSetDetail> taxonomySubTreeMap = new OrderedHashMap<String,BcodeSetDetail>();
		// Registered before the loop, so each node's subtree is added into the same map object
		// already stored under the control attribute.
		ctrlDynAttrsCodeSetDetailMap.put(ctrlAttr.getFormatAttrId().toString(), taxonomySubTreeMap);
		BdynAssocAttrMap dynAssocAttrMapObj = null;
		BdynCodeSetSubset dynCodeSetSubset = null;
		String formatAttrId = "";
		OrderedHashMap<String, BcodeSetDetail> validCodes = null;
		for (String taxonomyCodeStr : selTaxonomyNodes) {
			getCodesetSubTreeMap(taxonomyCodeStr, taxonomyDetailMap, taxonomySubTreeMap);

			// get valid codes for each dependent attributes of ctrl dyn attribute
			HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> dynCodeSetSubsetMap = pf_.getDynCodeSetSubset(dynAssocId, taxonomyCodeStr, bs);
			if (dynCodeSetSubsetMap != null && dynCodeSetSubsetMap.size() > 0) {
				for (Iterator<BdynAssocAttrMap> iterator = dynCodeSetSubsetMap.keySet().iterator(); iterator.hasNext(); ) {
					dynAssocAttrMapObj = (BdynAssocAttrMap) iterator.next();
					formatAttrId = dynAssocAttrMapObj.getBformatAttr().getFormatAttrId().toString();
					validCodes = (OrderedHashMap<String, BcodeSetDetail>) ctrlDynAttrsCodeSetDetailMap.get(formatAttrId);

					// process if the attribute has a codeset
					BcodeSet codeSet = dynAssocAttrMapObj.getBformatAttr().getBcodeSet();
					if (codeSet != null) {
						OrderedHashMap<String, BcodeSetDetail> allCodes = pf_.getCodeSetDetailMap(codeSet.getCodeSetId(), false, bs);
						List<BdynCodeSetSubset> subCodeList = dynCodeSetSubsetMap.get(dynAssocAttrMapObj);
						if (subCodeList != null && subCodeList.size() > 0) {
							// get all valid codes
							if (validCodes == null) {
								// Created on first use and stored at once, so codes allowed under
								// later taxonomy nodes are added to the same map. A code repeated
								// across nodes keeps one entry.
								validCodes = new OrderedHashMap<String, BcodeSetDetail>();
								ctrlDynAttrsCodeSetDetailMap.put(formatAttrId, validCodes);
							}
							for (Iterator<BdynCodeSetSubset> subCodeListIterator = subCodeList.iterator(); subCodeListIterator.hasNext(); ) {
								dynCodeSetSubset = (BdynCodeSetSubset) subCodeListIterator.next();
								// A subset code missing from the full codeset is still stored,
								// with a null detail.
								validCodes.put(dynCodeSetSubset.getCodeSetDetailCode(), allCodes.get(dynCodeSetSubset.getCodeSetDetailCode()));
							}
						} else {
							// get all codes
							validCodes = allCodes;
						}
					}
				}
			}
		}
	}

	private BformatAttr getDynCtrlAttr(BmasterRepository repo, Bsession bs) throws Exception {
		MasterRepositoryObject repoObj = RepositoryFacade.getInstance().getMasterRepository(repo.getRepositoryId(), bs);

		// get attributes
		List<BrepositoryFmtAttrMapping> mappingList = repoObj.getRepositoryFmtAttrMappingList();
		BrepositoryFmtAttrMapping mapping = null;
		BformatAttr fmtAttr = null;
		for (Iterator<BrepositoryFmtAttrMapping> iterator = mappingList.iterator(); iterator.hasNext(); ) {
			mapping = (BrepositoryFmtAttrMapping) iterator.next();
			fmtAttr = mapping.getBformatAttr();
			// Only an attribute with a dynamic association and special function indicator 25
			// qualifies. The first match in mapping order is returned, and null when none matches.
			if (fmtAttr.getBdynAssoc() != null && fmtAttr.getSpecialFunctionInd() != null && fmtAttr.getSpecialFunctionInd().longValue() == 25L) {
				return fmtAttr;
			}
		}
		return null;
	}

	/**
	 * Depth-first walk that adds the selected code, then each child subtree in comparator order.
	 * An unknown code adds nothing. Parent codes must form a tree, or the recursion never ends.
	 */
	private void getCodesetSubTreeMap(String selectedCodeSetDetailCode, OrderedHashMap<String,BcodeSetDetail> curCodeSetDetailMap, OrderedHashMap<String,BcodeSetDetail> codeSetSubTreeMap) {
		BcodeSetDetail detail = (BcodeSetDetail) curCodeSetDetailMap.get(selectedCodeSetDetailCode);

		if (detail == null) {
			return;
		}

		codeSetSubTreeMap.put(selectedCodeSetDetailCode, detail);

		ArrayList<BcodeSetDetail> childList = getCodeSetDetailListByParentCode(curCodeSetDetailMap, selectedCodeSetDetailCode);

		if (childList == null || childList.size() <= 0)
			return;

		int i = 0;
		for (i = 0; i < childList.size(); i++) {
			detail = (BcodeSetDetail) childList.get(i);
			getCodesetSubTreeMap(detail.getCode(), curCodeSetDetailMap, codeSetSubTreeMap);
		}
	}

	/**
	 * Returns the children of a code, sorted. "!EMPTY!" yields no children. "NULL" in any case, or
	 * "", selects root entries, whose parent code is null or empty. A null or empty map yields an
	 * empty list, never null.
	 */
	public ArrayList<BcodeSetDetail> getCodeSetDetailListByParentCode(OrderedHashMap<String,BcodeSetDetail> curCodeSetDetailMap, String codeSetDetailLevelParentCode) {
		ArrayList<BcodeSetDetail> codeSetDetailListByParentCode = new ArrayList<BcodeSetDetail>();
		String parentCode = codeSetDetailLevelParentCode;

		if (parentCode != null && parentCode.equals("!EMPTY!"))
			return codeSetDetailListByParentCode;

		if (parentCode != null && (parentCode.equalsIgnoreCase("NULL") || parentCode.equals(""))) {
			parentCode = null;
		}

		if (curCodeSetDetailMap == null || curCodeSetDetailMap.size() <= 0) {
			return codeSetDetailListByParentCode;
		}

		BcodeSetDetail codeSetDetail = null;
		String curParentCode = null;

		for (Iterator<BcodeSetDetail> iterator = curCodeSetDetailMap.getOrderedValueList().iterator(); iterator.hasNext();) {
			codeSetDetail = (BcodeSetDetail) iterator.next();
			if (codeSetDetail == null)
				continue;
			curParentCode = codeSetDetail.getParentCode();
			if (parentCode == null) {
				if (curParentCode == null || curParentCode.equals(""))
					codeSetDetailListByParentCode.add(codeSetDetail);
			} else {
				if (curParentCode != null && curParentCode.equals(parentCode))
					codeSetDetailListByParentCode.add(codeSetDetail);
			}
		}

		Collections.sort(codeSetDetailListByParentCode, new CodeSetDetailListSqlComparator(true));
		return codeSetDetailListByParentCode;
	}

	/**
	 * With a null encoding the writer uses the platform default charset.
	 */
	private static OutputStreamWriter createOSW(FileOutputStream out, String encoding) throws UnsupportedEncodingException {
		if (encoding != null)
			return new OutputStreamWriter(out, encoding);
		return new OutputStreamWriter(out);
	}

	/**
	 * Appends one header column per display attribute id found in repoAttrMap. Unknown ids add no
	 * column. A separator goes only between written columns, so there is no leading or trailing
	 * separator. A MEDIA attribute takes two columns. For example, "Image" with headers "Id" and
	 * "Meta" gives Image Id,Image Meta.
	 */
	private StringBuffer addAttrsToHeader(boolean isPrefFlag, StringBuffer sb, ArrayList<String> diaplayAttrIdList, HashMap<String,BformatAttr> repoAttrMap) {
		BformatAttr fmtAttr = null;
		String fmtAttrIdStr = "";
		boolean isFirstOneInd = true;
		for (Iterator<String> iterator = diaplayAttrIdList.iterator(); iterator.hasNext(); ) {
			fmtAttrIdStr = (String) iterator.next();
			fmtAttr = (BformatAttr) repoAttrMap.get(fmtAttrIdStr); 
			if (fmtAttr == null) {
				continue;
			}
			if (isFirstOneInd) {
				isFirstOneInd = false;
			} else {
				sb.append(fieldSeparator);
			}

			if (!fmtAttr.getDataType().equalsIgnoreCase("MEDIA"))
				sb.append(format(fmtAttr.getName()));
			else {
				sb.append(format(fmtAttr.getName() + " " + mediaUniqueIdenditifierHeader));
				sb.append(fieldSeparator);
				sb.append(format(fmtAttr.getName() + " " + mediaMetaDataHeader));
			}
		}
		return sb;
	}

	private static String getSpecialChar(String str) {
		String returnStr = "";
		if (str != null) {
			returnStr = str;
			if (str.equalsIgnoreCase("/r/n"))
				return "\r\n";
			if (str.equalsIgnoreCase("/n"))
				return "\n";
			if (str.equalsIgnoreCase("/r"))
				return "\r";
			if (str.equalsIgnoreCase("/t"))
				return "\t";
		}
		return returnStr;
	}

	/**
	 * Removes the temp files that SXSSF sheets write to disk. It reads the library's private
	 * "_writer" and "_fd" fields, so a rename of those fields in POI makes this throw
	 * NoSuchFieldException. A failed delete is ignored.
	 */
	private void deleteSXSSFTempFiles(SXSSFWorkbook workbook) throws NoSuchFieldException, IllegalAccessException {
		int numberOfSheets = workbook.getNumberOfSheets();
		for (int i = 0; i < numberOfSheets; i++) {
			Sheet sheetAt = workbook.getSheetAt(i);
			if (sheetAt instanceof SXSSFSheet) {
				SheetDataWriter sdw = (SheetDataWriter) getPrivateAttribute(sheetAt, "_writer");
				File f = (File) getPrivateAttribute(sdw, "_fd");
				try {
					f.delete();
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, not at its superclasses.
	 */
	private Object getPrivateAttribute(Object containingClass, String fieldToGet) throws NoSuchFieldException, IllegalAccessException {
		Field declaredField = containingClass.getClass().getDeclaredField(fieldToGet);
		declaredField.setAccessible(true);
		Object get = declaredField.get(containingClass);
		return get;
	}

	/**
	 * Null or empty gives "". Row delimiters are replaced first so a value cannot break a row. The
	 * value is quoted only if it contains the separator or the qualifier, and inner qualifiers are
	 * doubled. With the defaults, a,"b" becomes "a,""b""". replaceAll reads its first argument as
	 * a regular expression.
	 */
	private String format(Object obj) {
		String returnText = "";
		if (obj != null && obj.toString().length() > 0) {
			returnText = obj.toString().replaceAll(rowDelimeter,rowDelimeterReplace);
			int fsIndex = returnText.indexOf(fieldSeparator);
			int tqIndex = returnText.indexOf(textQualifier);
			if (fsIndex >= 0 || tqIndex >= 0) {
				returnText = textQualifier + returnText.replaceAll(textQualifier,textQualifier + textQualifier) + textQualifier;
			}
		}
		return returnText;
	}

	private BformatAttr checkForDynamicAttributes(Long repositoryId, Bsession bs) throws Exception {
		BformatAttr dynamicAttr = null;
		MasterDetailObject mdo = rf_.getMasterDetail(repositoryId, bs);
		Long formatAttrId;
		BformatAttr battr;
		for (Iterator<Long> iter = mdo.getFormatAttrMap().getKeyList().iterator(); iter.hasNext();) {
			formatAttrId = (Long) iter.next();
			battr = (BformatAttr) mdo.getFormatAttrMap().get(formatAttrId);
			// Uses the same rule as getDynCtrlAttr, but over the master detail's format attribute
			// map, in key order.
			if (battr.getBdynAssoc() != null && battr.getSpecialFunctionInd() != null && battr.getSpecialFunctionInd().longValue() == 25L) {
				dynamicAttr = battr;
				break;
			}
		}

		return dynamicAttr;
	}

	//Generate sample xml file
	public InputStreamResource generateSampleFileFromPubContext(Long pubContextId, HttpHeaders headers, Bsession bs) throws Exception{
		List<String> diaplayAttrIdList = new ArrayList<String>();
		ArrayList<String> itemIdListFromTxtFile = new ArrayList<String>();
		HashMap<String,String> displayAttributeNameMap = new HashMap<String, String>();
		HashMap<String,BformatAttr> repoAttrMap = new HashMap<String,BformatAttr>();
		HashMap<String,BformatAttr> displayAttributeFormatAttrMap = new HashMap<String,BformatAttr>();

		// The id must be non-null and positive. Otherwise the else branch rejects the request.
		if(pubContextId != null && pubContextId.intValue() > 0){
			BpubContext pubContext = pubf_.getPubContext(pubContextId, false, bs);

			if (pubContext == null) {
				throw new InvalidParamException("Pub Context not found for Id " + pubContextId);
			}
			
			String fileExt = null;

			// Only type code 23 is supported, and it is written as xml. Every other type is
			// rejected below.
			int typeCode = pubContext.getTypeCode().intValue();
			switch (typeCode) {
				case 23:
					fileExt = "xml";
					break;
				default:
					break;
			}
			if (fileExt == null) {
				throw new InvalidParamException("File format for pubContext " + pubContext.getName() +" is not supported");
			}
			
			String startFileName = "Template_" + pubContext.getName();
			String encoding = null;
			if (encoding == null || encoding.length() == 0 || encoding.equalsIgnoreCase("DEFAULT")) {
				encoding = envMgr.getConfig("default.encoding", "WINDOWS-1251");
			}else if(!(	  		 encoding.equalsIgnoreCase("UTF-8") 
						||  	 encoding.equalsIgnoreCase("UTF-16")
			  			|| 		 encoding.equalsIgnoreCase("UTF-16BE")
						|| 		 encoding.equalsIgnoreCase("UTF-16LE")
						|| 		 encoding.equalsIgnoreCase("US-ASCII")
						|| 		 encoding.equalsIgnoreCase("WINDOWS-1251")
						|| 		 encoding.equalsIgnoreCase("ISO-8859-1")
						|| 		 encoding.equalsIgnoreCase("MacRoman")
				)) {
				throw new InvalidParamException("Encoding " + encoding +" is not supported");
			}
			
			startFileName = FileUtility.getValidFileName(startFileName);
			String exportOutputPath = this.envMgr.getConfig("export.output.path") + "/temp"; 
			File outputDir = new File(exportOutputPath);
			// The directory is created before a unique file name is chosen inside it.
			outputDir.mkdirs();
			File outFile = FileUtility.generateUniqueFile(exportOutputPath, startFileName, fileExt);
			
			String originalFileName = outFile.getName();		
		
			PubSpecObj pubSpecObj = new PubSpecObj(); 
		    pubSpecObj.setPublicationContextId(pubContextId);
		    pubSpecObj.setOutputTemplate(true);
		    pubSpecObj.setOutputNullAttrValue(true);	    
		    StringBuffer outputBuf = new StringBuffer();
			CatalogPublishEngine publishEngine = new CatalogPublishEngine(bs);
			// The publish runs with no item id, with the template and null-value flags set on the
			// spec. The result is collected in outputBuf, not written straight to the file.
			publishEngine.publishItem((String) null, pubSpecObj, outputBuf, bs);
			
			BufferedWriter outWriter = new BufferedWriter (new FileWriter(outFile));
			outWriter.write(outputBuf.toString()); 
			outWriter.flush();
			outWriter.close();

			headers.setContentType(MediaType.APPLICATION_XML);
			headers.set("Content-Disposition","attachment; filename=\"" + originalFileName + "\"");
			headers.set("charset", "utf-8");
			// Read after the writer is closed, so the length matches the bytes on disk.
			headers.setContentLength(outFile.length());
			
			// The stream is left open for the resource consumer to read and close.
			InputStreamResource resource = new InputStreamResource(new FileInputStream(outFile));
			
			return resource;				
		} else {
			throw new InvalidParamException("Pub Context ID must be specified.");
		}
		
	}

    /*
	* Get existing export template with object liteload
	*
	**/
    public ExportTemplateDTO getExportTemplateById(Long templateId, Bsession bs) throws Exception{
        //get export template by id,
        BpubContext bObj = pubf_.getPubContext(templateId, true, bs);
        if(bObj == null){
            throw new ObjNotFoundException("Export Template", templateId);
        }
        //get object dto
        ExportTemplateDTO obj = ObjCopyUtil.copyObj(bObj);
        // Falls back to the base name when the session language has no entry. Appending "" turns
        // the stored value into a String.
        obj.setName(obj.getNameMlang().get(bs.getLanguage()) == null? bObj.getName() : obj.getNameMlang().get(bs.getLanguage()) + "");
        obj.setDescription(obj.getDescMlang().get(bs.getLanguage()) == null? bObj.getDescription() : obj.getDescMlang().get(bs.getLanguage()) + "");
        return obj;
    }

	/*
	* Get existing export template
	*
	**/
	public List<ExportTemplateDTO> getExportTemplateList(String name, Long typeCode, boolean detail, Bsession bs) throws Exception{
		//get export template list by name or typecode
		List<BpubContext> bObjList = null;
		List<ExportTemplateDTO> objList = null;
		// With an empty name, all contexts are listed, filtered by typeCode. Otherwise there is a
		// single lookup by name. The negated detail flag is passed on.
		if(name == null || name.length() == 0){
			//get template list if no name is given
			bObjList = pubf_.getPubContextList(null, typeCode, "name", !detail, bs);
		} else {
			//get one template by name
			BpubContext bObj = pubf_.getPubContext(name, !detail, bs);
			if(bObj!= null){
				bObjList = new ArrayList<BpubContext>();
				bObjList.add(bObj);
			}
		}
		// Returns null, not an empty list, when nothing is found. Callers must handle null.
		if(bObjList == null || bObjList.size() == 0){
			return objList;
		}		
		//get obj dto list
		objList = new ArrayList<ExportTemplateDTO>();
		for(BpubContext bObj : bObjList){
			// Contexts whose group type is null or 3 are never returned.
			if(bObj.getBpubContextGroup().getGroupType() == null
					|| bObj.getBpubContextGroup().getGroupType().longValue() == 3L){
				continue;
			}
			// The type filter also applies to a context found by name.
			if(typeCode != null && typeCode.intValue() != bObj.getTypeCode().intValue()){
				continue;
			}
			ExportTemplateDTO obj = ObjCopyUtil.copyObj(bObj);
			objList.add(obj);
		}
		
		return objList;
	}
	/*
	* Get existing export templates the current user has rights on to create jobs
	* @param name
	* @param detail
	* @param bs
	* @return list of ExportTemplateWithSecurityDTO with edit accessibility
	**/
	public List<ExportTemplateWithSecurityDTO> getExportTemplateListWithSecurityLogin(String name, boolean detail, Bsession bs) throws Exception{
		//get export template list by name for current user.
		List<BpubContext> bObjList = null;
		List<ExportTemplateWithSecurityDTO> objList = null;
		boolean isSystemUser = SecurityFacade.getInstance().isSystemUser(bs);
		// Only "true", in any case, turns custom XML on. Any other value, or an unset property,
		// leaves it off.
		String isXMLCustomEnabled = envMgr.getConfig("publish.custom.xml.enabled", "false");
		boolean enableCustomXML = Boolean.parseBoolean(isXMLCustomEnabled);
		
        if(name == null || name.length() == 0){
			//get template list for a user, should not include context group of system type.
			bObjList = pubf_.getPubContextList(null, !detail, bs);
		} else {
			//get one template by name
			BpubContext bObj = pubf_.getPubContext(name, !detail, bs);
			if(bObj!= null){
				bObjList = new ArrayList<BpubContext>();
				bObjList.add(bObj);
			}
		}
		if(bObjList == null || bObjList.size() == 0){
			return objList;
		}		
		//get obj dto list
		objList = new ArrayList<ExportTemplateWithSecurityDTO>();
		BpubContext bObj;
		for (Iterator<BpubContext> iter = bObjList.iterator(); iter.hasNext();) {
			bObj = (BpubContext) iter.next();
			// A null type code counts as 0, which no type filter below excludes.
			int typeCode = bObj.getTypeCode() == null  ? 0 : bObj.getTypeCode().intValue();
			if(bObj.getBpubContextGroup().getGroupType() == null
					|| bObj.getBpubContextGroup().getGroupType().longValue() == 3L
					|| (typeCode == 11
					|| typeCode == 12
					|| typeCode == 21)
					|| (typeCode == 13 && !enableCustomXML)){
				continue;
			}
			//skip type codes 11, 12 and 21, and 13 unless custom XML is enabled
			ExportTemplateWithSecurityDTO obj = ObjCopyUtil.copyObjWithSecurity(bObj, isSystemUser);
			objList.add(obj);
		}
		
		return objList;
	}
	//Delete Export template.
	public void DeleteExportTemplateById(Long templateId, Bsession bs) throws Exception{
		//Check if template id exists or not.
		boolean existFlag = pubf_.isExistPubContext(templateId, bs);
		// Existence is checked first so a missing id raises ObjNotFoundException before any delete
		// is attempted.
		if(!existFlag){
			throw new ObjNotFoundException("Export Template", templateId);
		}
		pubf_.deletePubContext(templateId, bs);
	}
}
