/*
 * Flattens a stored import configuration into fields for XML. It copies the configuration's own
 * settings and the file definition's settings into this one object. It keeps the remote source and
 * table by name. It adds one ImportCfgDetailXmlObj per detail, and each of those converts its own
 * links and columns. Only loadObject fills the object and there are no setters, so the getters
 * return what the last load read.
 */
package com.mitevan.epim.webapps.webcm.importcfg.delegate;

import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;

import java.util.ArrayList;

/**
 * An import configuration as it is written to and read from an XML file (through
 * ObjectXmlConvertor): the configuration, its file definition and remote source by name, and its
 * details. Repositories, links and attributes are kept by name so the file can be loaded on
 * another server.
 */
public class ImportCfgXmlObj {

	/**
	 * The configuration's own settings, copied as stored.
	 */
	private String name;
	private String description;
	private Long typeCode;
	private Long importValidationInd;
	private String customValidationClasspath;
	private String importCalloutClasspath;
	private Long repositoryReplacementInd;

	/**
	 * File definition settings, flattened into this object. They are all null when the
	 * configuration has no file definition.
	 */
	private String fileDefinitionName;
	private String formatTypeCode;
	private String fieldDelimiter;
	private String recordDelimiter;
	private String textQualifier;
	private String beginRowMarker;
	private Long startRow;
	private Long stopRow;
	private String endRowMarker;
	private Long ignoreWhiteSpaceInd;
	private Long seededInd;
	private Long firstRowHeaderInd;
	private Long deleteAfterSyncInd;

	/**
	 * The remote source by name and the remote table by fully qualified name. Each is null when
	 * absent.
	 */
	private String rmtDsnName;
	private String pltRmtTableFqName;

	/**
	 * Starts empty, so getImportCfgDetailList is never null.
	 */
	private ArrayList<ImportCfgDetailXmlObj> importCfgDetailList = new ArrayList<ImportCfgDetailXmlObj>();

	/**
	 * Fills this object from a stored import configuration, with one detail object per detail.
	 */
	public void loadObject(BimportConfig bObj) {
		name = bObj.getName();
		description = bObj.getDescription();
		typeCode = bObj.getTypeCode();
		importValidationInd = bObj.getImportValidationInd();
		customValidationClasspath = bObj.getCustomValidationClasspath();
		importCalloutClasspath = bObj.getImportCalloutClasspath();
		repositoryReplacementInd = bObj.getRepositoryReplacementInd();

		// The file definition fields are set only inside this branch. Without a file definition
		// they keep their earlier values, which are null on a new object.
		BfileDefinition fd = bObj.getBfileDefinition();
		if (fd != null) {
			fileDefinitionName = fd.getName();
			formatTypeCode = fd.getFormatTypeCode();
			fieldDelimiter = fd.getFieldDelimiter();
			recordDelimiter = fd.getRecordDelimiter();
			textQualifier = fd.getTextQualifier();
			beginRowMarker = fd.getBeginRowMarker();
			startRow = fd.getStartRow();
			stopRow = fd.getStopRow();
			endRowMarker = fd.getEndRowMarker();
			ignoreWhiteSpaceInd = fd.getIgnoreWhiteSpaceInd();
			seededInd = fd.getSeededInd();
			firstRowHeaderInd = fd.getFirstRowHeaderInd();
			deleteAfterSyncInd = fd.getDeleteAfterSyncInd();
		}
		if (bObj.getBrmtDsn() != null) {
			rmtDsnName = bObj.getBrmtDsn().getName();
		}
		// The table is kept by its fully qualified name, not by its short name.
		if (bObj.getBpltRmtTable() != null) {
			pltRmtTableFqName = bObj.getBpltRmtTable().getFqname();
		}

		// Replaced rather than appended to, so a second load does not duplicate details.
		importCfgDetailList = new ArrayList<ImportCfgDetailXmlObj>();
		if (bObj.getBimportConfigDetails() != null) {
			// Details keep the iteration order of the stored collection. Each one converts its own
			// links and columns.
			for (BimportConfigDetail detail : bObj.getBimportConfigDetails()) {
				ImportCfgDetailXmlObj detailXmlObj = new ImportCfgDetailXmlObj();
				detailXmlObj.loadObject(detail);
				importCfgDetailList.add(detailXmlObj);
			}
		}
	}

	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public Long getTypeCode() {
		return typeCode;
	}
	public Long getImportValidationInd() {
		return importValidationInd;
	}
	public String getCustomValidationClasspath() {
		return customValidationClasspath;
	}
	public String getImportCalloutClasspath() {
		return importCalloutClasspath;
	}
	public Long getRepositoryReplacementInd() {
		return repositoryReplacementInd;
	}
	public String getFileDefinitionName() {
		return fileDefinitionName;
	}
	public String getFormatTypeCode() {
		return formatTypeCode;
	}
	public String getFieldDelimiter() {
		return fieldDelimiter;
	}
	public String getRecordDelimiter() {
		return recordDelimiter;
	}
	public String getTextQualifier() {
		return textQualifier;
	}
	public String getBeginRowMarker() {
		return beginRowMarker;
	}
	public Long getStartRow() {
		return startRow;
	}
	public Long getStopRow() {
		return stopRow;
	}
	public String getEndRowMarker() {
		return endRowMarker;
	}
	public Long getIgnoreWhiteSpaceInd() {
		return ignoreWhiteSpaceInd;
	}
	public Long getSeededInd() {
		return seededInd;
	}
	public Long getFirstRowHeaderInd() {
		return firstRowHeaderInd;
	}
	public Long getDeleteAfterSyncInd() {
		return deleteAfterSyncInd;
	}
	public String getRmtDsnName() {
		return rmtDsnName;
	}
	public String getPltRmtTableFqName() {
		return pltRmtTableFqName;
	}
	public ArrayList<ImportCfgDetailXmlObj> getImportCfgDetailList() {
		return importCfgDetailList;
	}
}
