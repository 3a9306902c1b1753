/*
 * Flattens one stored import detail for XML. Scalar settings are copied, the repository is
 * replaced by its name, and each link and column becomes its own XML object through that object's
 * loadObject. ImportCfgXmlObj.loadObject builds one of these per detail. The lists are returned
 * live, so changes made by a caller show up here.
 */
package com.mitevan.epim.webapps.webcm.importcfg.delegate;

import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;

import java.util.ArrayList;

/**
 * One detail (target repository) of an import configuration in its XML form: the repository by
 * name, the detail's settings, its links and its columns.
 */
public class ImportCfgDetailXmlObj {

	/**
	 * Null when the detail has no repository.
	 */
	private String masterRepositoryName;
	private Long startRepositoryInd;
	private Long importOrderNum;
	private String extendedImportTypeCode;
	private String extendedAttrStartColName;
	private String extendedAttrEndColName;
	private String oldContentsViewName;
	private String newContentsViewName;
	private String changeNotifyValue;
	private String inactiveStatusValue;

	/**
	 * Both lists start empty, so the getters never return null, even before loadObject runs.
	 */
	private ArrayList<ImportCfgLinkXmlObj> importCfgLinkXmlObjList = new ArrayList<ImportCfgLinkXmlObj>();
	private ArrayList<ImportCfgColumnXmlObj> importCfgColumnXmlObjList = new ArrayList<ImportCfgColumnXmlObj>();

	/**
	 * Fills this object from a stored import configuration detail, its links and its columns.
	 */
	public void loadObject(BimportConfigDetail bObj) {
		if (bObj.getBmasterRepository() != null) {
			masterRepositoryName = bObj.getBmasterRepository().getName();
		}
		startRepositoryInd = bObj.getStartRepositoryInd();
		importOrderNum = bObj.getImportOrderNum();
		extendedImportTypeCode = bObj.getExtendedImportTypeCode();
		extendedAttrStartColName = bObj.getExtendedAttrStartColName();
		extendedAttrEndColName = bObj.getExtendedAttrEndColName();
		oldContentsViewName = bObj.getOldContentsViewName();
		newContentsViewName = bObj.getNewContentsViewName();
		changeNotifyValue = bObj.getChangeNotifyValue();
		inactiveStatusValue = bObj.getInactiveStatusValue();

		// The lists are replaced rather than appended to, so calling loadObject a second time does
		// not duplicate links or columns.
		importCfgLinkXmlObjList = new ArrayList<ImportCfgLinkXmlObj>();
		if (bObj.getBimportConfigLinks() != null) {
			// The order follows the iteration order of the stored link collection. A null
			// collection leaves the list empty.
			for (BimportConfigLink link : bObj.getBimportConfigLinks()) {
				ImportCfgLinkXmlObj linkXmlObj = new ImportCfgLinkXmlObj();
				linkXmlObj.loadObject(link);
				importCfgLinkXmlObjList.add(linkXmlObj);
			}
		}
		importCfgColumnXmlObjList = new ArrayList<ImportCfgColumnXmlObj>();
		if (bObj.getBimportConfigColumns() != null) {
			// Each column is converted by ImportCfgColumnXmlObj.loadObject, which keeps only the
			// attribute's name.
			for (BimportConfigColumn column : bObj.getBimportConfigColumns()) {
				ImportCfgColumnXmlObj columnXmlObj = new ImportCfgColumnXmlObj();
				columnXmlObj.loadObject(column);
				importCfgColumnXmlObjList.add(columnXmlObj);
			}
		}
	}

	public String getMasterRepositoryName() {
		return masterRepositoryName;
	}
	public Long getStartRepositoryInd() {
		return startRepositoryInd;
	}
	public Long getImportOrderNum() {
		return importOrderNum;
	}
	public String getExtendedImportTypeCode() {
		return extendedImportTypeCode;
	}
	public String getExtendedAttrStartColName() {
		return extendedAttrStartColName;
	}
	public String getExtendedAttrEndColName() {
		return extendedAttrEndColName;
	}
	public String getOldContentsViewName() {
		return oldContentsViewName;
	}
	public String getNewContentsViewName() {
		return newContentsViewName;
	}
	public String getChangeNotifyValue() {
		return changeNotifyValue;
	}
	public String getInactiveStatusValue() {
		return inactiveStatusValue;
	}
	public ArrayList<ImportCfgLinkXmlObj> getImportCfgLinkXmlObjList() {
		return importCfgLinkXmlObjList;
	}
	public ArrayList<ImportCfgColumnXmlObj> getImportCfgColumnXmlObjList() {
		return importCfgColumnXmlObjList;
	}
}
