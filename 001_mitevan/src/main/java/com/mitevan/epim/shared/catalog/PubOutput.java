/*
 * Carries the state of one publish run between the code that opens the output and the code that
 * writes to it. It holds a writer for each format, an optional string buffer, queue routing
 * settings, file and table naming, column headers, row and sheet counters, and Excel 2007 format
 * rules. The JSON writer reads dataWriter first and then outputBuf, and it checks toQueue,
 * queueName and correlationId to decide whether items are published instead of written. Setters
 * store references without copying.
 */
package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PubExcel2007FormatRulesObj;
import com.mitevan.epim.shared.model.extensions.CustomPubXmlAttr;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jxl.write.WritableWorkbook;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class PubOutput {
	private CsvWriter csvWriter = null;
	private Writer dataWriter = null;
	private Writer metaDataWriter = null;
	private WritableWorkbook xlsWriter = null;
	private SXSSFWorkbook xlsxWriter = null;
	private StringBuffer outputBuf = null;
	/**
	 * When this is true, item JSON is published to AMQP instead of being written to a file or
	 * buffer.
	 */
	private boolean toQueue = false;
	private String queueName = null;
	private String correlationId = null;

	private String fileNameFullPath = null;
	private String publishFileName = null;
	/**
	 * Used as a raw prefix for output file paths, so it is expected to end with a separator.
	 */
	private String fullPathDirToZip;			

	private String tableName = null;
	private String fileName = null;
	private List<String> outputColumnHeaderList = null;
	/**
	 * This field has package visibility and starts at 0; getNextSheetNum increments it before
	 * returning, so the first sheet number is 1.
	 */
	int sheetNum = 0;
	
	/**
	 * Format rules keyed by a dynamic attribute value, read through getPubExcel2007FormatRulesObj.
	 */
	private Hashtable<String, PubExcel2007FormatRulesObj> dynamicPubExcel2007FormatRulesObjMap = new Hashtable<String, PubExcel2007FormatRulesObj>();
	private PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj = null;
	private ArrayList<CustomPubXmlAttr> customOutputColumnOrder = null;

	/**
	 * A 0-based counter that getNextRow advances before returning it.
	 */
	private int row = 0;
	
	private List<Long> itemIdList = null;
	
	public boolean isToQueue() {
		return toQueue;
	}


	public void setToQueue(boolean toQueue) {
		this.toQueue = toQueue;
	}


	public List<Long> getItemIdList() {
		return itemIdList;
	}


	public void setItemIdList(List<Long> itemIdList) {
		this.itemIdList = itemIdList;
	}


	public String getQueueName() {
		return queueName;
	}


	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}


	public String getCorrelationId() {
		return correlationId;
	}


	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}


	public Writer getDataWriter() {
		return dataWriter;
	}


	public void setDataWriter(Writer dataWriter) {
		this.dataWriter = dataWriter;
	}


	public Writer getMetaDataWriter() {
		return metaDataWriter;
	}


	public void setMetaDataWriter(Writer metaDataWriter) {
		this.metaDataWriter = metaDataWriter;
	}


	/**
	 * The counter is incremented before it is returned, so the first call after construction or
	 * resestRow returns 1 and the next returns 2.
	 */
	public int getNextRow() {
		row++;
		return row;
	}
	
	/**
	 * Sets the counter back to 0 and returns 0, so the following getNextRow returns 1 again.
	 */
	public int resestRow() {
		row = 0;
		return row;
	}

	public int getNextSheetNum() {
		sheetNum++;
		return sheetNum;
	}
	
	public int getSheetNum() {
		return sheetNum;
	}
	
	public String getPublishFileName() {
		return publishFileName;
	}

	public void setPublishFileName(String publishFileName) {
		this.publishFileName = publishFileName;
	}

	public String getFullPathDirToZip() {
		return fullPathDirToZip;
	}

	public void setFullPathDirToZip(String fullPathDirToZip) {
		this.fullPathDirToZip = fullPathDirToZip;
	}

	public CsvWriter getCsvWriter() {
		return csvWriter;
	}

	public void setCsvWriter(CsvWriter csvWriter) {
		this.csvWriter = csvWriter;
	}

	public WritableWorkbook getXlsWriter() {
		return xlsWriter;
	}

	public void setXlsWriter(WritableWorkbook xlsWriter) {
		this.xlsWriter = xlsWriter;
	}
	
	public SXSSFWorkbook getXlsxWriter() {
		return xlsxWriter;
	}
	
	public void setXlsxWriter(SXSSFWorkbook xlsxWriter) {
		this.xlsxWriter = xlsxWriter;
	}


	public String getFileNameFullPath() {
		return fileNameFullPath;
	}


	public void setFileNameFullPath(String fileNameFullPath) {
		this.fileNameFullPath = fileNameFullPath;
	}


	public String getTableName() {
		return tableName;
	}


	public void setTableName(String tableName) {
		this.tableName = tableName;
	}


	public String getFileName() {
		return fileName;
	}


	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	public List<String> getOutputColumnHeaderList() {
		return outputColumnHeaderList;
	}


	public void setOutputColumnHeaderList(List<String> outputColumnHeaderList) {
		this.outputColumnHeaderList = outputColumnHeaderList;
	}


	public StringBuffer getOutputBuf() {
		return outputBuf;
	}


	public void setOutputBuf(StringBuffer outputBuf) {
		this.outputBuf = outputBuf;
	}
	
	
	public void setPubExcel2007FormatRulesObj(
			PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj) {
		this.pubExcel2007FormatRulesObj = pubExcel2007FormatRulesObj;
	}
	/**
	 * A non-empty value uses only the dynamic map and returns null when there is no entry, with no
	 * fallback. A null or "" value returns the single object set through the setter.
	 */
	public PubExcel2007FormatRulesObj getPubExcel2007FormatRulesObj(String dynamicAttrVal) {
		if (dynamicAttrVal != null && !dynamicAttrVal.equals("")) {
			return dynamicPubExcel2007FormatRulesObjMap.get(dynamicAttrVal);
		}
		else {
			return pubExcel2007FormatRulesObj;
		}
	}

	public ArrayList<CustomPubXmlAttr> getCustomOutputColumnOrder() {
		return customOutputColumnOrder;
	}

	public void setCustomOutputColumnOrder(
			ArrayList<CustomPubXmlAttr> customOutputColumnOrder) {
		this.customOutputColumnOrder = customOutputColumnOrder;
	}
	
	

}
