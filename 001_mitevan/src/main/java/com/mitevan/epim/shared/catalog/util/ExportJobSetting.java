package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.catalog.CatalogExportEngine;
import com.mitevan.epim.shared.catalog.PubUtil;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BbatchItemState;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.BaseExternalExportFunction;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.ValidationStopException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PatternFormatting;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class ExportJobSetting {

	/**
	 * Component name passed to every CatalogException raised by the database helpers in this
	 * class, so their errors are reported under the export component.
	 */
	protected static final String CATALOG_EXPORT_COMPONENT = "catalog.export";
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger =  logManager.getLogger("com.mitevan.epim.io");
	
	/**
	 * Single shared instance. The job cache is static, so every caller sees the same job entries
	 * whichever instance it holds, and the synchronized methods all lock this one object.
	 */
	private static ExportJobSetting currentInstance = new ExportJobSetting();
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	/**
	 * Maps a job id to that job's settings object. Each call to setExportJobSetting replaces the
	 * whole entry, and every per-job method below resolves its job through this table.
	 */
	private static Hashtable<Long, ExportJobSettingObj> exportJobCache = new Hashtable<>();
	/**
	 * Read once when the class loads, defaulting to "None". The row writers exportItemData and
	 * exportExcel2007ItemData use this copy. The header writers get the value as a parameter, and
	 * their callers in this class read the configuration again. "All" adds the thirteen item-state
	 * columns, and "ItemId" adds ITEM_ID alone when the state field flag is off.
	 */
	protected static final String exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");
	
	/**
	 * Returns the one shared instance, which all static helpers in this class also go through to
	 * reach the job cache.
	 */
	public static ExportJobSetting getInstance() {
		return currentInstance;
	}
	
	/**
	 * Registers a job by building a new settings object from the arguments and storing it under
	 * jobId. An entry already stored for that id is replaced, so its row and worksheet counters,
	 * abort flag, first-written flag and cached dynamic workbooks start over. Call this before any
	 * other per-job method; until then the getters return null or their defaults and the setters
	 * do nothing.
	 */
	public synchronized void setExportJobSetting(Long jobId, 
												 BjobHistory exportHistoryVO,
												 MasterDetailObject masterDetailObject,
												 BuserPreference bUserPreference,
												 String[] projectionList,
												 Long projectionFlag,
												 ArrayList<CustomFormatAttrLanguage> attributeList,
												 HashMap<Long, AttrSecurityObject> attributeSecurityMap,
												 boolean exportItemStateField,												
												 HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap,
												 PrintWriter exportFileWriter, 
												 PrintWriter logFileWriter,
												 String attachmentInd,
												 int exportFileFormat,
												 WritableWorkbook exportExcelFileWriter,
						                         SXSSFWorkbook exportExcel2007FileWriter,
												 String pendingRequestAsOfDate,
												 BlinkRelationship extendedLinkRel,
												 String taxonomyNodeValue,
												 String includeExtendedAttrsInd,
												 HashMap<Long, String> extendedAttrColumns,
												 HashMap<String, PrintWriter> taxNodeExportFileMap,
												 ArrayList<String> additionalColumns,
												 String dbOutputTableName,
												 BformatAttr dynamicAttr,
												 Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap) {
		// The constructor also creates the default .xlsx cell styles inside
		// exportExcel2007FileWriter when that workbook is not null, so the styles exist before the
		// first header or row is written.
		ExportJobSettingObj exportJobSettingObj = 
		new ExportJobSettingObj(exportHistoryVO,
								masterDetailObject,
								bUserPreference,
								projectionList,
								projectionFlag,
								attributeList,
								attributeSecurityMap,
								exportItemStateField,								
								exportLinksFileWriterMap,	
								exportFileWriter, 
								logFileWriter,
								attachmentInd,
								exportFileFormat,
								exportExcelFileWriter,
				                exportExcel2007FileWriter,
								pendingRequestAsOfDate,								
								extendedLinkRel,
								taxonomyNodeValue,
								includeExtendedAttrsInd,
								extendedAttrColumns,
								taxNodeExportFileMap,
								additionalColumns,
								dbOutputTableName,
								dynamicAttr,
 							    dynamicControlValueMap);
		exportJobCache.put(jobId, exportJobSettingObj);
	}
	
	/**
	 * After removal the getters return their defaults and isAborted returns null, which both
	 * export loops treat the same as an abort.
	 */
	public synchronized void removeExportJobSetting(Long jobId) {
		exportJobCache.remove(jobId);
	}
	
	/**
	 * Drops the settings of every job at once, including any dynamic workbooks and style objects
	 * the entries still refer to.
	 */
	public synchronized void clear(){
		exportJobCache.clear();
	}
	
	/**
	 * Like most getters below, returns null when jobId has no cache entry instead of throwing, so
	 * callers must handle a job that was never registered or has already been removed.
	 */
	public MasterDetailObject getMasterDetailObject(Long jobId) {
		MasterDetailObject masterDetailObject = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			masterDetailObject = exportJobSettingObj.getMasterDetailObject();
		}
		
		return masterDetailObject;
	}	
	
	public BuserPreference getBUserPreference(Long jobId) {
		BuserPreference userPreference = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			userPreference = exportJobSettingObj.getBUserPreference();
		}
		
		return userPreference; 	
	}
	public String[] getProjectionList(Long jobId) {
		String[] projectionList = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			projectionList = exportJobSettingObj.getProjectionList();
		}
		
		return projectionList;
	}
	
	public String getEncoding(Long jobId) {
		String value = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			value = exportJobSettingObj.getEncoding();
		}
		
		return value;
	}
	
	/**
	 * Like the other per-job setters, silently ignores a job id that is not in the cache.
	 */
	public void setEncoding(Long jobId,String value) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setEncoding(value);
		}
	}
	
		
	/**
	 * Defaults to true for an unknown job, the same as the initial value held in a new settings
	 * object.
	 */
	public boolean getCreateZipFileFlag(Long jobId) {
		boolean value = true;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			value = exportJobSettingObj.getCreateZipFileFlag();
		}
		
		return value;
	}
	
	public void setCreateZipFileFlag(Long jobId,boolean createZipFileFlag) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setCreateZipFileFlag(createZipFileFlag);
		}
	}
	
	/**
	 * Returns the job object set id stored through setJobObjectSetId, or null when none was set or
	 * the job is unknown.
	 */
	public Long getJobObjectSetId(Long jobId) {
		Long value = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			value = exportJobSettingObj.getJobObjectSetId();
		}
		
		return value;
	}
	
	public void setJobObjectSetId(Long jobId,Long value) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setJobObjectSetId(value);
		}
	}
	
	
	public String getSelectedLanguageExt(Long jobId) {
		String value = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			value = exportJobSettingObj.getSelectedLanguageExt();
		}
		
		return value;
	}
	
	public void setSelectedLanguageExt(Long jobId,String value) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setSelectedLanguageExt(value);
		}
	}
	
	/**
	 * Returns the language object stored through setSelectedLanguage; nothing in this class sets
	 * it during construction, so it stays null until a caller sets it.
	 */
	public Blanguage getSelectedLanguage(Long jobId) {
		Blanguage value = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			value = exportJobSettingObj.getSelectedLanguage();
		}
		
		return value;
	}
	
	public void setSelectedLanguage(Long jobId,Blanguage value) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setSelectedLanguage(value);
		}
	}
	/**
	 * Returns 0 for an unknown job, which is also the initial value of the field in a new settings
	 * object.
	 */
	public int getDataFormatInd(Long jobId) {
 
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			return exportJobSettingObj.getDataFormatInd();
		}
		
		return 0;
	}
	
	public void setDataFormatInd(Long jobId,int dataFormatInd) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setDataFormatInd(dataFormatInd);
		}
	}
	
	/**
	 * Returns the projection flag given at registration, or null when the job is unknown.
	 */
	public Long getProjectionFlag(Long jobId) {
		Long getProjectionFlag = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			getProjectionFlag = exportJobSettingObj.getProjectionFlag();
		}
		
		return getProjectionFlag;
	}	
	/**
	 * Returns the main-file item counter, or 0 for an unknown job; the counter changes only
	 * through the increment and decrement methods below.
	 */
	public int getItemCountInMainFile(Long jobId) {
		int value = 0;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			value = exportJobSettingObj.getItemCountInMainFile();
		}
		
		return value;
	}	
	/**
	 * Raises the job's main-file item counter by one; the counter has no upper or lower bound and
	 * is not otherwise checked.
	 */
	public void incrementItemCountInMainFile(Long jobId) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.incrementItemCountInMainFile();
		}
	}	
	/**
	 * Lowers the job's main-file item counter by one, with no check against zero.
	 */
	public void decrementItemCountInMainFile(Long jobId) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.decrementItemCountInMainFile();
		}
	}	
	/**
	 * Defaults to true when the job is unknown, unlike the other getters, which default to null, 0
	 * or false.
	 */
	public boolean getExportItemStateField(Long jobId) {
		boolean exportItemStateField = true;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportItemStateField = exportJobSettingObj.isExportItemStateField();
		}
		
		return exportItemStateField;
	}		
	public String getDbOutputTableName(Long jobId) {
		String value = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			value = exportJobSettingObj.getDbOutputTableName();
		}
		return value;

	}
	public String getIncludeExtendedAttrsInd(Long jobId) {
			String value = null;
			ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
			if (exportJobSettingObj != null) {
				value = exportJobSettingObj.getIncludeExtendedAttrsInd();
			}

			return value;
	}

	/**
	 * Returns the same list object that was registered, so changes a caller makes to it are seen
	 * by the header and row writers, which read it through here.
	 */
	public ArrayList<CustomFormatAttrLanguage> getAttributeList(Long jobId) {
			ArrayList<CustomFormatAttrLanguage> attributeList = null;
			ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
			if (exportJobSettingObj != null) {
				attributeList = exportJobSettingObj.getAttributeList();
			}
			
			return attributeList;
	}
	public HashMap<Long, AttrSecurityObject> getAttributeSecurityMap(Long jobId) {
		HashMap<Long, AttrSecurityObject> attributeSecurityMap = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			attributeSecurityMap = exportJobSettingObj.getAttributeSecurityMap();
		}
		
		return attributeSecurityMap;
	}	
	
	public BlinkRelationship getExtendedLinkRel(Long jobId) {
		BlinkRelationship extendedLinkRel = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			extendedLinkRel = exportJobSettingObj.getExtendedLinkRel();
		}

		return extendedLinkRel;
	}
	
	public HashMap<Long, String> getExtendedAttrColumns(Long jobId) {
		HashMap<Long, String> extendedAttrColumns = null;
			ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
			if (exportJobSettingObj != null) {
				extendedAttrColumns = exportJobSettingObj.getExtendedAttrColumns();
			}

			return extendedAttrColumns;
	}
	
	
	/**
	 * Returns the map held by the job entry itself, so entries added by a caller are visible to
	 * every later caller for the same job.
	 */
	public HashMap<String, PrintWriter> getTaxNodeExportFileMap(Long jobId) {
		HashMap<String, PrintWriter> map = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			map = exportJobSettingObj.getTaxNodeExportFileMap();
		}

		return map;
	}
	
	public void setTaxNodeExportFileMap(Long jobId, HashMap<String, PrintWriter> taxFileMap) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setTaxNodeExportFileMap(taxFileMap);
		}
	}
	
	
	public ArrayList<String> getAdditionalColumns(Long jobId) {
			ArrayList<String> list = null;
			ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
			if (exportJobSettingObj != null) {
				list = exportJobSettingObj.getAdditionalColumns();
			}

			return list;
	}


	/**
	 * The history object returned here is the one whose processing and error counts are updated in
	 * place by the update methods below, and whose file name getDynamicFileWriter uses to name its
	 * output folder.
	 */
	public BjobHistory getExportHistoryVO(Long jobId) {

			BjobHistory exportHistoryVO = null;
			ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
			if (exportJobSettingObj != null) {
				exportHistoryVO = exportJobSettingObj.getExportHistoryVO();
 			}
			return exportHistoryVO;
	}
	
	
	public PrintWriter getLogFileWriter(Long jobId) {
		PrintWriter logFileWriter = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			logFileWriter = exportJobSettingObj.getLogFileWriter();
		}
		
		return logFileWriter;
	}
	
	public PrintWriter getExportFileWriter(Long jobId) {
		PrintWriter exportFileWriter = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportFileWriter = exportJobSettingObj.getExportFileWriter();
		}
		
		return exportFileWriter;
	}	
	
	
	public HashMap<BlinkRelationship, PrintWriter>getExportLinksFileWriterMap(Long jobId) {
		HashMap<BlinkRelationship, PrintWriter> exportFileWriterMap = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportFileWriterMap = exportJobSettingObj.getExportLinksFileWriterMap();
		}
		
		return exportFileWriterMap;
	}	
	
	/**
	 * Adds the newly processed count to the history record's processing count, treating a null
	 * stored count as 0; for example a stored 40 plus 10 gives 50. The job must be registered,
	 * because this method does not check for a missing entry.
	 */
	public synchronized void updateExportHistoryCount(Long jobId, long proccesedItems)
	{
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);

		exportJobSettingObj.updateExportHistoryCount(proccesedItems);
	}
	
	/**
	 * Adds errorItems to the history record's item error count in the same way, with null counted
	 * as 0; the job must be registered.
	 */
	public synchronized void updateExportHistoryErrorCount(Long jobId, long errorItems)
	{
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);

		exportJobSettingObj.updateExportHistoryErrorCount(errorItems);
	}
	
	/**
	 * Returns null for an unknown job, and otherwise a wrapped copy of the abort flag. The export
	 * loops stop on null as well as on true.
	 */
	public synchronized Boolean isAborted(Long jobId)
	{
		Boolean aborted = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			aborted = new Boolean(exportJobSettingObj.isAborted());
		}
		
		return aborted;
	}
	
	/**
	 * Sets the job's abort flag; each export loop reads it before every item and then stops with
	 * ValidationStopException.
	 */
	public synchronized void abort(Long jobId)
	{
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.abort();
		}
	}
	
	/**
	 * Reports whether setcheckIfUsedFirst has already been called for this job; the job must be
	 * registered.
	 */
	public synchronized boolean checkIfUsedFirst(Long jobId) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		
		 return exportJobSettingObj.isFirstWrittten();
	}
	
	/**
	 * Sets the first-written flag and returns true only on the call that changes it from false,
	 * and false on every later call. Because the method is synchronized, only one caller per job
	 * receives true.
	 */
	public synchronized boolean setcheckIfUsedFirst(Long jobId) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
 
		 return exportJobSettingObj.setFirstWrittten();
	}
	
    /**
     * Defaults to the string "0" when the job is unknown.
     */
    public String getAttachmentInd(Long jobId)
	{
		String attachmentIndicator = "0";
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			attachmentIndicator =  exportJobSettingObj.getAttachmentInd();
		}
		
		return attachmentIndicator;
	}
    
    /**
     * Defaults to 0 when the job is unknown, while a registered job holds whatever format the
     * caller passed in.
     */
    public int getExportFileFormat(Long jobId)
	{
    	int exportFileFormat = 0;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportFileFormat =  exportJobSettingObj.getExportFileFormat();
		}
		
		return exportFileFormat;
	}
    
    public String getPendingRequestAsOfDate(Long jobId) {
    	String pendingRequestAsOfDate = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			pendingRequestAsOfDate =  exportJobSettingObj.getPendingRequestAsOfDate();
		}
		
		return pendingRequestAsOfDate;
    }
    
    public WritableWorkbook getExportExcelFileWriter(Long jobId) {
    	WritableWorkbook exportExcelFileWriter = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportExcelFileWriter =  exportJobSettingObj.getExportExcelFileWriter();
		}
		
		return exportExcelFileWriter;
    }  
    
    public SXSSFWorkbook getExportExcel2007FileWriter(Long jobId) {
    	SXSSFWorkbook exportExcel2007FileWriter = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportExcel2007FileWriter =  exportJobSettingObj.getExportExcel2007FileWriter();
		}
		
		return exportExcel2007FileWriter;
    }

    /**
     * The job holds a single map with a wildcard value type. This getter and the two after it cast
     * that map to PrintWriter, WritableWorkbook or SXSSFWorkbook values without checking, so a
     * caller must ask for the type the export actually stored; a wrong choice fails only when an
     * element is used.
     */
    public Hashtable<String,PrintWriter> getFileWriterMap(Long jobId) {
    	Hashtable<String,PrintWriter> map = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			map =  (Hashtable<String,PrintWriter>)exportJobSettingObj.getFileWriterMap();
		}
		
		return map;
    }
    
    public Hashtable<String,WritableWorkbook> getFileWritableWorkbookMap(Long jobId) {
    	Hashtable<String,WritableWorkbook> map = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			map =  (Hashtable<String,WritableWorkbook>)exportJobSettingObj.getFileWriterMap();
		}
		
		return map;
    }
    public Hashtable<String,SXSSFWorkbook> getFileSXSSFWorkbookMap(Long jobId) {
    	Hashtable<String,SXSSFWorkbook> map = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			map =  (Hashtable<String,SXSSFWorkbook>)exportJobSettingObj.getFileWriterMap();
		}
		
		return map;
    }
    
    /**
     * Returns the job's map from dynamic control value to the style set built for that value's
     * .xlsx workbook, or null when the job is unknown.
     */
    public Hashtable<String,Excel2007FormatRulesObj> getDynamicExcel2007FormatRulesObjMap(Long jobId) {
 
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			return exportJobSettingObj.getDynamicExcel2007FormatRulesObjMap();
		}
		
		return null;
    }
       
    /**
     * Replaces the job's writer map; the dynamic workbook helpers call this after adding a new
     * workbook, so the map they created themselves is kept.
     */
    public void setFileWriterMap(Long jobId, Hashtable<String,?> map) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setFileWriterMap(map);
		}
    }
    
    /**
     * Logs at INFO level on entry and exit, so it adds two log lines for every item exported while
     * a dynamic attribute is configured.
     */
    public BformatAttr getDynamicAttr(Long jobId) {
    	BformatAttr fa = null;
    	logger.log(Level.INFO,"nter");
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			fa = exportJobSettingObj.getDynamicAttr();
			
		}
		logger.log(Level.INFO,"Exit");
		return fa;	
    }

	public  Hashtable<String, ArrayList<BformatAttr>> getDynamicControlValueMap(Long jobId) {
		Hashtable<String,ArrayList<BformatAttr>> map = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			map =   exportJobSettingObj.getDynamicControlValueMap();
		}
		
		return map;
	}

	/**
	 * Replaces the job's map from control value to dynamic columns; retrieveDynamicAttrs calls
	 * this after each database lookup.
	 */
	public void setDynamicControlValueMap(Long jobId, Hashtable<String,ArrayList<BformatAttr>> map) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setDynamicControlValueMap(map);
		}
	}
    
	public Long getSavedSetId(Long jobId) {
    	Long value = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			value =   exportJobSettingObj.getSavedSetId();
		}
		
		return value;
    }
    
	public void setSavedSetId(Long jobId, Long value) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setSavedSetId(value);
		}
    }

	/**
	 * Defaults to false when the job is unknown or the value was never set.
	 */
	public boolean getAllSnapshotCols(Long jobId) {
		boolean value = false;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			value =   exportJobSettingObj.getAllSnapshotCols();
		}
		
		return value;
    }
    
	public void setAllSnapshotCols(Long jobId, boolean value) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			exportJobSettingObj.setAllSnapshotCols(value);
		}
    }
    
	/**
	 * Advances the job's shared row counter and returns the new value. The counter starts at 0, so
	 * the first call returns 1 and row 0 stays free for the header; an unknown job gets 1 without
	 * any counter changing.
	 */
	public synchronized int getNextRow(Long jobId)
	{
		int row = 1;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
		    row = exportJobSettingObj.getNextRow();
		}
		return row;
	}
	
	/**
	 * Here dynamicAttr is a control value, not an attribute. null selects the shared counter of
	 * the main workbook, and any other string selects that value's own counter, so every per-value
	 * workbook numbers its rows independently.
	 */
	public synchronized int getNextRow(Long jobId, String dynamicAttr)
	{
		int row = 1;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			if (dynamicAttr == null) {
				row = exportJobSettingObj.getNextRow();
			} else {
				row = exportJobSettingObj.getNextDynamicExcelRow(dynamicAttr);
			}
		}
		return row;
	}
	
	/**
	 * Moves the shared counter to the next worksheet and resets the row counter to 0, so the next
	 * getNextRow returns 1 again.
	 */
	public synchronized int getNextWorksheet(Long jobId)
	{
		int worksheet = 0;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			worksheet = exportJobSettingObj.getNextWorksheet();
		}
		return worksheet;
	}

	

	/**
	 * With a null control value this advances the main workbook's sheet counter; otherwise it
	 * advances that value's sheet counter and resets that value's row counter.
	 */
	public synchronized int getNextWorksheet(Long jobId, String dynamicAttr)
	{
		int worksheet = 0;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			if (dynamicAttr == null) {
				worksheet = exportJobSettingObj.getNextWorksheet();
			} else {
				worksheet = exportJobSettingObj.getNextDynamicExcelWorksheet(dynamicAttr);
			}
		}
		return worksheet;
	}
    
	/**
	 * Reads the worksheet index without changing it; the method is not synchronized, unlike the
	 * methods that move the counters.
	 */
	public int getCurrentWorksheet(Long jobId)
	{
		int worksheet = 0;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			worksheet = exportJobSettingObj.getCurrentWorksheet();
		}
		return worksheet;
	}
    
	/**
	 * Always reads the per-value counter, and a value seen for the first time is recorded at sheet
	 * 0.
	 */
	public int getCurrentWorksheet(Long jobId, String dynamicAttr)
	{
		int worksheet = 0;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);
		if (exportJobSettingObj != null) {
			worksheet = exportJobSettingObj.getCurrentDynamicExcelWorksheet(dynamicAttr);
		}
		return worksheet;
	}
     
	/**
	 * Appends the language extension to a column name when a language is given; for example
	 * "COLOR" with extension "fr" becomes "COLOR_fr", and a null language leaves the name as it
	 * is.
	 */
	private static String constructAttrName (String name, Blanguage lang) {
		String retVal = name;
		if (lang != null) {
			retVal += "_" + lang.getExtension();
		}
		return retVal;
	}
	
	
	/**
	 * Writes the header row of sheet 0 in a jxl workbook and returns the number of columns
	 * written. getDynamicFileWriter uses that count as the first column for the dynamic attribute
	 * headers. The column order here must stay the same as the order exportItemData uses for each
	 * data row.
	 */
	public int exportHeader(WritableWorkbook exportFileWriter, 
				boolean exportItemStateField, String exportItemStateFieldsToInclude,
				ArrayList<CustomFormatAttrLanguage> exportAttributeList,
				ArrayList<String> additionalColumns,
				HashMap<Long, String> extendedAttrColumns,
				BformatAttr dynamicAttr) throws WriteException, IOException {
		// The workbook must already contain sheet 0; getDynamicFileWriter creates it just before
		// calling this method.
		WritableSheet sheet = exportFileWriter.getSheet(0);
		
		int row = 0;
		int col = 0;
		WritableFont arial10ptBold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		WritableCellFormat arial10BoldFormat = new WritableCellFormat(arial10ptBold);
		// The first thirteen columns are the item-state fields, the same count
		// doExportExcel2007CodeSetAndFormula uses as its column offset.
		if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
			sheet.addCell(new Label(col++, row, "ITEM_ID", arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "REPOSITORY_ID",arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "HAS_ERROR_IND",arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "OVERALL_ERROR_IND",arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "VALIDATION_LEVEL_IND" ,arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "HAS_ERROR_IND_1",arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "HAS_ERROR_IND_2" ,arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "HAS_ERROR_IND_3",arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "HAS_ERROR_IND_4" ,arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "HAS_ERROR_IND_5",arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "IS_DUPLICATE",arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "ITEM_ACTION_STATUS" ,arial10BoldFormat));
			sheet.addCell(new Label(col++, 0, "PUBLICATION_STATUS",arial10BoldFormat));
		} else if (!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")) {
			sheet.addCell(new Label(col++, row, "ITEM_ID", arial10BoldFormat));
		}
		
		if (exportAttributeList != null) {
			Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
			while(iter.hasNext()) {
				CustomFormatAttrLanguage cfal = iter.next();
				BformatAttr attr = cfal.getFormatAttr();
				
				// Format attribute ids above zero are real attributes. Ids of zero or less stand
				// for item-state values whose header text comes from getItemStateData in mode 0.
				if (attr.getFormatAttrId().intValue() > 0) {
					
					// When a dynamic control attribute is set, non-static attributes are left out
					// here because they appear later among the per-value dynamic columns.
					if(okToInclude(dynamicAttr, attr)) {
						//check if it is a media field
						if (!(attr.getDataType()).equalsIgnoreCase("MEDIA")) {
							// MEDIA attributes get no column; exportItemData skips them too, so
							// the header and the data stay aligned.
							sheet.addCell(new Label(col++, 0, constructAttrName(attr.getName(), cfal.getLanguage()), arial10BoldFormat));
						}
					}
				} else {
					String itemStateName = CatalogExportEngine.getItemStateData(attr.getFormatAttrId(), 0, null, null);
					// An item-state id with no name returned gets no header column.
					if (itemStateName != null) {
						sheet.addCell(new Label(col++, 0, itemStateName, arial10BoldFormat));
					}
				}
				
			}
		}
		// Names from the external hook are added as plain header columns after the attribute
		// columns.
		if (additionalColumns != null) {
			Iterator<String> iterator = additionalColumns.iterator();
			while (iterator.hasNext()) {
				String attrName = iterator.next();
	
				sheet.addCell(new Label(col++, 0, attrName, arial10BoldFormat));
			}
		}
		
		// Extended attribute headers follow in the key order of the HashMap. The row writers walk
		// the same map's key set, so headers and values line up as long as the map is not changed
		// between the two.
		if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {
			Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
			while (iter.hasNext()) {
				Long key = iter.next();
				String value = extendedAttrColumns.get(key);
				sheet.addCell(new Label(col++, 0, CatalogExportEngine.format(value), arial10BoldFormat));
			}
		}
		
		// col now equals the count of header cells written; for example 13 state columns plus 5
		// attributes gives 18, so the next free column index is 18.
		return col;
	}
	
	/**
	 * .xlsx version of exportHeader with the same column order. It also styles each header cell
	 * with the style set of the chosen workbook: a null control value uses the job's default set,
	 * and a value uses the set getDynamicFileWriterForExcel2007 stored before calling here.
	 * Required attributes, those with null indicator 1, get the required header style.
	 */
	public int exportHeaderExcel2007 (Long jobId,
			SXSSFWorkbook exportFileWriter, 
			boolean exportItemStateField, String exportItemStateFieldsToInclude,
			ArrayList<CustomFormatAttrLanguage> exportAttributeList,
			ArrayList<String> additionalColumns,
			HashMap<Long, String> extendedAttrColumns,
			BformatAttr dynamicAttr,
			String dynamicControlValue) throws WriteException, IOException {
		
		
		int col = 0;
		// Returns null when no style set exists for this control value, and then the first
		// setCellStyle call fails, so the style set must be created before this runs.
		Excel2007FormatRulesObj excel2007FormatRulesObj = this.getExcel2007FormatRulesObj(jobId,dynamicControlValue);
 
		
		Sheet curSheet = exportFileWriter.getSheetAt(0);
		// Row 0 is the header row; data rows start at 1 because the row counters begin their
		// numbering at 1.
		Row curRow = curSheet.createRow(0); 
		Cell curCell = null;
		
		if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
			curCell = curRow.createCell(col++); curCell.setCellValue("ITEM_ID"); curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("REPOSITORY_ID");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("HAS_ERROR_IND");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("OVERALL_ERROR_IND");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("VALIDATION_LEVEL_IND");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("HAS_ERROR_IND_1");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("HAS_ERROR_IND_2");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("HAS_ERROR_IND_3");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("HAS_ERROR_IND_4");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("HAS_ERROR_IND_5");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("IS_DUPLICATE");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("ITEM_ACTION_STATUS");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			curCell = curRow.createCell(col++); curCell.setCellValue("PUBLICATION_STATUS");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
		} else if (!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")) {
			curCell = curRow.createCell(col++); curCell.setCellValue("ITEM_ID");curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
		}
		
		if (exportAttributeList != null) {
			Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
			while(iter.hasNext()) {
				CustomFormatAttrLanguage cfal = iter.next();
				BformatAttr attr = cfal.getFormatAttr();
				
				if (attr.getFormatAttrId().intValue() > 0) {
					
					if(okToInclude(dynamicAttr, attr)) {
						//check if it is a media field
						if (!(attr.getDataType()).equalsIgnoreCase("MEDIA")) {
							curCell = curRow.createCell(col++); 
							curCell.setCellValue(constructAttrName(attr.getName(), cfal.getLanguage())); 
							// A null indicator of 1 marks the attribute as required, and the same
							// test picks the required data styles in exportExcel2007ItemData.
							if (attr.getNullInd() != null && attr.getNullInd().longValue() == 1) {
								curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormatRequired);
							} else {
								curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
							}
						}
					}
				} else {
					String itemStateName = CatalogExportEngine.getItemStateData(attr.getFormatAttrId(), 0, null, null);
					if (itemStateName != null) {
						curCell = curRow.createCell(col++); 
						curCell.setCellValue(itemStateName);
						curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
					}
				}
				
			}
		}
		if (additionalColumns != null) {
			Iterator<String> iterator = additionalColumns.iterator();
			while (iterator.hasNext()) {
				String attrName = iterator.next();
	 
				curCell = curRow.createCell(col++); 
				curCell.setCellValue(attrName);
				curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);	
			}
		}
		
		if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {
			Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
			while (iter.hasNext()) {
				Long key = iter.next();
				String value = extendedAttrColumns.get(key);
				curCell = curRow.createCell(col++); 
				curCell.setCellValue(CatalogExportEngine.format(value));
				curCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			}
		}
		
		logger.fine(" header col = " + col);
		return col;
	}
	
	/**
	 * Writes one batch of items into a jxl workbook and returns the running count increased by one
	 * for every item attempted, even if its row failed to write. Synchronized on the shared
	 * instance, so batches of all jobs are written one at a time. Aborts end the batch with
	 * ValidationStopException part way through.
	 */
	public synchronized long exportExcel(Long jobId, Long batchId, WritableWorkbook exportExcelFileWriter, 
			CustomRepositoryItemList repoList, long batchProcessed, 
			String exportFileName, String mediaFolderName,
			EPIMLogger logger1,
			boolean abortFlag,
			BjobHistory exportHistoryVO, JobsFacade jobsFacade,
			boolean exportItemStateField,
			ArrayList<CustomFormatAttrLanguage> exportAttributeList,
			BaseExternalExportFunction ehp, String repoName, String userPrefName,
			HashMap<Long, String> extendedAttrColumns,
			HashMap<Long, HashMap<String, String>> extendedAttrData,
			boolean useMultipleOutputFiles,
			Bsession bsession, Connection conn) throws WriteException, Exception, ValidationStopException {
		WritableWorkbook curWriter = exportExcelFileWriter;
		// A missing or non-numeric setting makes the conversion throw, and the exception is
		// ignored so the default of 40000 data rows per sheet stays in effect.
		String rowsPerSheetConfig = env.getConfig("sync.in.excel.rows.per.sheet");
		int ROWS_PER_SHEET = 40000;
		try {
			ROWS_PER_SHEET = new Long(rowsPerSheetConfig).intValue();
		} catch (Exception e) {
			
		}
		
		MasterDetailObject mdo = ExportJobSetting.getInstance().getMasterDetailObject(jobId);
 
 
		// A null list or list of items returns the incoming count unchanged without touching the
		// workbook.
		if (repoList != null && repoList.getItems() != null) {
			int worksheetNum = ExportJobSetting.getInstance().getCurrentWorksheet(jobId);
			logger1.log(Level.INFO, "Loop thorugh items batchId=" + batchId);
			Iterator<CustomRepositoryItem> iter = repoList.getItemsCustomRepostoryItemList().iterator();
			while(iter.hasNext()) {
				// The writer is reset for every item, so an item written to a dynamic workbook
				// does not send the next item there too.
				curWriter = exportExcelFileWriter;
				CustomRepositoryItem itemData = iter.next();
				itemData.setCurSession(bsession);
				// The abortFlag argument aborts the whole job, found through the history record's
				// job id, so other batches of that job also stop at their next item.
				if (abortFlag) {
					ExportJobSetting.getInstance().abort(exportHistoryVO.getBjob().getJobId());
					throw new ValidationStopException();
				}
				// A null result means the job is no longer registered; that stops the batch the
				// same way an abort does.
				Boolean hasAborted = ExportJobSetting.getInstance().isAborted(jobId);
				if (hasAborted == null || hasAborted.booleanValue()) {
					throw new ValidationStopException();
				}
				// The count rises before the row is written, so it includes items whose row write
				// later fails.
				batchProcessed++;
				logger1.log(Level.FINEST, "\twrite out export of item " + itemData.getItemId() + " in  batchId " + batchId + " row # " + batchProcessed);
				ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumnsData = null;
				// Failures of the external extra-data hook are ignored, and additionalColumnsData
				// then stays null.
				if (ehp != null) {
					try {
						additionalColumnsData = ehp.doExtraData(repoName, userPrefName, itemData);
					} catch (Exception e) {
						
					}
				}
				
				// The map is read again for every item because getDynamicFileWriter, through
				// retrieveDynamicAttrs, may have added a new control value to it.
				Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap = ExportJobSetting.getInstance().getDynamicControlValueMap(jobId);
				BformatAttr dynamicAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId);
				String dynamicAttrVal = null;
				worksheetNum = ExportJobSetting.getInstance().getCurrentWorksheet(jobId);
				// An item with a non-empty value of the dynamic attribute goes to that value's own
				// workbook and counters; an item with a null or empty value stays in the main
				// workbook and uses the shared counters.
				if (dynamicAttr != null) {
					Hashtable<String,WritableWorkbook> fileWriterMap = ExportJobSetting.getInstance().getFileWritableWorkbookMap(jobId);
					Object attrVal = CatalogExportEngine.getItemDataVal(dynamicAttr.getFormatAttrId(), itemData, null);
					if (attrVal != null && (attrVal.toString()).length() > 0) {
						dynamicAttrVal = attrVal.toString();
						worksheetNum = ExportJobSetting.getInstance().getCurrentWorksheet(jobId, dynamicAttrVal);
						curWriter = getDynamicFileWriter(jobId, dynamicAttrVal, fileWriterMap, dynamicAttr, dynamicControlValueMap, mdo, bsession);
					}
				}
				
				// Sheet rollover: with 40000 rows per sheet, the item that receives row 40001
				// moves the counter to sheet 1, the row counter restarts, and the item is written
				// to row 1 of a new sheet named "Sheet2". Row 0 of the new sheet stays empty,
				// because no header is written there.
				int row = ExportJobSetting.getInstance().getNextRow(jobId, dynamicAttrVal);
				if (row > ROWS_PER_SHEET) {
					worksheetNum = ExportJobSetting.getInstance().getNextWorksheet(jobId, dynamicAttrVal);
					row = ExportJobSetting.getInstance().getNextRow(jobId, dynamicAttrVal);
					// jxl sheet names are numbered from 1 while the index is numbered from 0, so
					// index 1 gets the name "Sheet2".
					curWriter.createSheet("Sheet" + (worksheetNum + 1), worksheetNum);
				}
				// A failure while writing a row is printed and not rethrown, so the item is still
				// counted and still recorded in the batch item state table below.
				try {
					exportItemData(jobId, mdo, itemData, curWriter, row, worksheetNum, dynamicAttr, dynamicControlValueMap,
								   exportItemStateField, exportAttributeList, additionalColumnsData,
								   extendedAttrColumns, extendedAttrData, conn);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				
				try {
					logger1.log(Level.FINEST, "\tadd item to batch item state table batchId=" + batchId);
					// Every item reached here is stored with status 1 for this job and batch; a
					// CatalogException from storing it is logged only at FINEST level.
					BbatchItemState batchItemState = new BbatchItemState();
					batchItemState.setJobId(jobId);
					batchItemState.setBatchId(batchId);
					batchItemState.setItemId(itemData.getItemId());
					batchItemState.setStatus(new Long(1));
					jobsFacade.storeBatchItemState(batchItemState, bsession);
				} catch (CatalogException ex) {
					logger1.log(Level.FINEST, "\terror add item to batch item state table batchId=" + batchId, ex);
				}
			}


			return batchProcessed;
		
 		} else {
			return batchProcessed;
		}
	}
	
	/**
	 * .xlsx version of exportExcel with the same abort checks, counters, rollover rule and batch
	 * item state records. It differs in reading the dynamic attribute once before the loop, in
	 * picking a style set for every item, and in naming new sheets "Sheet_" followed by the sheet
	 * index.
	 */
	public synchronized long exportExcel2007(Long jobId, Long batchId, SXSSFWorkbook exportExcel2007FileWriter, 
			CustomRepositoryItemList repoList, long batchProcessed, 
			String exportFileName, String mediaFolderName,
			EPIMLogger logger1,
			boolean abortFlag,
			BjobHistory exportHistoryVO, JobsFacade jobsFacade,
			boolean exportItemStateField,
			ArrayList<CustomFormatAttrLanguage> exportAttributeList,
			BaseExternalExportFunction ehp, String repoName, String userPrefName,
			HashMap<Long, String> extendedAttrColumns,
			HashMap<Long, HashMap<String, String>> extendedAttrData,
			boolean useMultipleOutputFiles,
			Bsession bsession, Connection conn) throws WriteException, Exception, ValidationStopException {
		SXSSFWorkbook curWriter = exportExcel2007FileWriter;
	
		String rowsPerSheetConfig = env.getConfig("sync.in.excel.rows.per.sheet");
		int ROWS_PER_SHEET = 40000;
		try {
			ROWS_PER_SHEET = new Long(rowsPerSheetConfig).intValue();
		} catch (Exception e) {
			
		}
		
		MasterDetailObject mdo = ExportJobSetting.getInstance().getMasterDetailObject(jobId);
		// Default style set of the job; it is fetched again for every item below because an
		// earlier item may have switched to a per-value style set.
		Excel2007FormatRulesObj excel2007FormatRulesObj = this.getExcel2007FormatRulesObj(jobId, null);
 
		if (repoList != null && repoList.getItems() != null) {
			int worksheetNum = ExportJobSetting.getInstance().getCurrentWorksheet(jobId);
			BformatAttr dynamicAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId);
			logger1.log(Level.INFO, "Loop thorugh items batchId=" + batchId);
			Iterator<CustomRepositoryItem> iter = repoList.getItemsCustomRepostoryItemList().iterator();
			while(iter.hasNext()) {
				curWriter = exportExcel2007FileWriter;
	   			CustomRepositoryItem itemData = iter.next();
				itemData.setCurSession(bsession);
				// Same abort handling as exportExcel: the flag argument marks the whole job
				// aborted, and a null or true abort state stops the batch.
				if (abortFlag) {
					ExportJobSetting.getInstance().abort(exportHistoryVO.getBjob().getJobId());
					throw new ValidationStopException();
				}
				Boolean hasAborted = ExportJobSetting.getInstance().isAborted(jobId);
				if (hasAborted == null || hasAborted.booleanValue()) {
					throw new ValidationStopException();
				}
				batchProcessed++;
				logger1.log(Level.FINEST, "\twrite out export of item " + itemData.getItemId() + " in  batchId " + batchId + " row # " + batchProcessed);
				ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumnsData = null;
				if (ehp != null) {
					try {
						additionalColumnsData = ehp.doExtraData(repoName, userPrefName, itemData);
					} catch (Exception e) {
						
					}
				}
				
				Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap = ExportJobSetting.getInstance().getDynamicControlValueMap(jobId);
  
				String dynamicAttrVal = null;
				worksheetNum = ExportJobSetting.getInstance().getCurrentWorksheet(jobId);
				excel2007FormatRulesObj = this.getExcel2007FormatRulesObj(jobId, null);
				if (dynamicAttr != null) {
					Hashtable<String,SXSSFWorkbook> fileWriterMap = ExportJobSetting.getInstance().getFileSXSSFWorkbookMap(jobId);
					Object attrVal = CatalogExportEngine.getItemDataVal(dynamicAttr.getFormatAttrId(), itemData, null);
					// A per-value workbook is created together with its own style set, because
					// cell styles belong to one workbook and cannot be shared with another.
					if (attrVal != null && (attrVal.toString()).length() > 0) {
						dynamicAttrVal = attrVal.toString();
						worksheetNum = ExportJobSetting.getInstance().getCurrentWorksheet(jobId, dynamicAttrVal);
						curWriter = getDynamicFileWriterForExcel2007(jobId, dynamicAttrVal, fileWriterMap, dynamicAttr, dynamicControlValueMap, mdo, bsession);
						excel2007FormatRulesObj = this.getExcel2007FormatRulesObj(jobId,dynamicAttrVal);
					}
				}
				
				int row = ExportJobSetting.getInstance().getNextRow(jobId, dynamicAttrVal);
				// Same rollover rule as exportExcel, but the new sheet is appended under the name
				// "Sheet_" followed by its index, for example "Sheet_1", and again gets no header
				// row.
				if (row > ROWS_PER_SHEET) {
					worksheetNum = ExportJobSetting.getInstance().getNextWorksheet(jobId, dynamicAttrVal);
					row = ExportJobSetting.getInstance().getNextRow(jobId, dynamicAttrVal);
					curWriter.createSheet("Sheet_" + worksheetNum);
				}
				try {
					// Row errors are printed and swallowed here as well, so the item is still
					// counted and recorded.
					exportExcel2007ItemData(jobId,mdo, itemData, curWriter, excel2007FormatRulesObj, row, worksheetNum, dynamicAttr, dynamicControlValueMap,
												   exportItemStateField, exportAttributeList, additionalColumnsData,
												   extendedAttrColumns,
												   extendedAttrData,
												   conn);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				
				try {
					logger1.log(Level.FINEST, "\tadd item to batch item state table batchId=" + batchId);
					BbatchItemState batchItemState = new BbatchItemState();
					batchItemState.setJobId(jobId);
					batchItemState.setBatchId(batchId);
					batchItemState.setItemId(itemData.getItemId());
					batchItemState.setStatus(new Long(1));
					jobsFacade.storeBatchItemState(batchItemState, bsession);
				} catch (CatalogException ex) {
					logger1.log(Level.FINEST, "\terror add item to batch item state table batchId=" + batchId, ex);
				}
			}


			return batchProcessed;
		
 		} else {
			return batchProcessed;
		}
	}
	
	/**
	 * Run after the data rows are written, because every range below goes from row 1 to the
	 * sheet's last row. It rebuilds the column-to-attribute order that the row writers used, adds
	 * whole-number or decimal validation to numeric columns, writes each code set's values to a
	 * list sheet and ties the matching column to that list with a dropdown validation. It then
	 * adds conditional formatting that colours dynamic columns according to whether the row's
	 * taxonomy code lists that column in the CatalogAttrs sheet.
	 */
	public void doExportExcel2007CodeSetAndFormula(Long jobId,
			SXSSFWorkbook wb,  SXSSFSheet dataSheet, SXSSFSheet codeSetListSheet, 
			ArrayList<CustomFormatAttrLanguage> exportAttributeList,
			BformatAttr dynCtrlAttr, String dynCtrlAttrVal,
			ExportJobSetting.Excel2007FormatRulesObj excel2007FormatRulesObj, boolean exportItemStateField, Bsession curSession) {
		// Caches each code set's range formula, so a code set used by several columns is written
		// to a list sheet only once.
		HashMap<Long, String> codeSetToFormulaMap = new HashMap<>();
		SXSSFSheet curCodeSetListSheet = codeSetListSheet;
		
		// The configuration is read again here, and this local value is used instead of the
		// class-level copy.
		String exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");
		
		// The offset of 13, 1 or 0 columns matches the state columns the header writers put before
		// the attribute columns.
		int itemStateFieldCount = 0;
		if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
			itemStateFieldCount = 13;
		} else if (!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")) {
			itemStateFieldCount = 1;
		}
 
		
		// A last row of 0 or less means the sheet holds at most the header row, so there are no
		// data rows to validate or format.
		int lastRowNum = dataSheet.getLastRowNum();
		if (lastRowNum <= 0) {
			return;
		}
		
		// Next free column on the shared list sheet; only code sets written there move it forward.
		int maxCSCol = 0;
		long codeListSheetUniqNum = 0;
		boolean isNewSheet = false;
		String newSheetName = "";
		
		//added for conditional formatting
	
		Long taxonomyColumn = null;
		HashMap<Long, BformatAttr> dynColumnMap = new HashMap<Long, BformatAttr>();
		
		// Stays -1 unless dynamic columns exist for the control value, and the second formatting
		// block below needs a value other than -1.
		int dynAttrColStartPos = -1;
		ArrayList<BformatAttr> colAttrList = new ArrayList<BformatAttr>();
		
		// Without a dynamic control attribute, every attribute in the list takes the next column
		// position, item-state pseudo-columns included.
		if (dynCtrlAttr == null) {
			int colPos = -1;
			for (int i=0; i<exportAttributeList.size(); i++) {
				CustomFormatAttrLanguage cfal = exportAttributeList.get(i);
				BformatAttr fmtAttr = cfal.getFormatAttr();
				
				if (fmtAttr.getFormatAttrId().intValue() > 0) {
					colPos++;
					colAttrList.add(fmtAttr);
					// An attribute with a dynamic association and special function indicator 25 is
					// taken as the taxonomy column. Its sheet column includes the state offset;
					// for example position 2 with 13 state columns gives column 15, letter "P".
					if (fmtAttr.getBdynAssoc() != null
							&& (fmtAttr.getSpecialFunctionInd() != null)
							&& (fmtAttr.getSpecialFunctionInd().longValue() == 25)) {
						taxonomyColumn = new Long(colPos + itemStateFieldCount);
					}
					// Attributes with a null or 0 static indicator are recorded by sheet column,
					// and the first formatting block colours only those columns.
					if (fmtAttr.getStaticInd() == null || fmtAttr.getStaticInd().longValue() == 0) {
 						dynColumnMap.put(new Long(colPos + itemStateFieldCount), fmtAttr);
					}
				} else {
					colPos++;
					colAttrList.add(fmtAttr);
				}
			
			}
		} else {
			// With a dynamic control attribute, only attributes whose static indicator is exactly
			// 1 take a position, followed by the item-state pseudo-columns in list order.
			int colPos = -1;
			
			for (int i=0; i<exportAttributeList.size(); i++) {
				CustomFormatAttrLanguage cfal = exportAttributeList.get(i);
				BformatAttr fmtAttr = cfal.getFormatAttr();
				if (fmtAttr.getFormatAttrId().intValue() > 0) {
					if (fmtAttr.getStaticInd() != null
					&&  fmtAttr.getStaticInd().longValue() == 1) {
						colPos++;
						colAttrList.add(fmtAttr);
						if (fmtAttr.getBdynAssoc() != null
								&& (fmtAttr.getSpecialFunctionInd() != null)
								&& (fmtAttr.getSpecialFunctionInd().longValue() == 25)) {
							taxonomyColumn = new Long(colPos + itemStateFieldCount);
						}
					}
				} else {
					// handle item status column
					colPos++;
					colAttrList.add(fmtAttr);
				}
			
			}
			//set up dynamic column map
			Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap = ExportJobSetting.getInstance().getDynamicControlValueMap(jobId);
			// The dynamic columns for this control value come after the static ones, which matches
			// the order the .xlsx dynamic workbook header and rows use.
			if (dynamicControlValueMap != null && dynCtrlAttrVal != null) {
				ArrayList<BformatAttr> dynamicColumns = dynamicControlValueMap.get(dynCtrlAttrVal);
				if (dynamicColumns != null && dynamicColumns.size() > 0) {
					// starting position of dynamic attribute in the columns
					dynAttrColStartPos = colPos + 1;
 
					Iterator<BformatAttr> iterator = dynamicColumns.iterator();
					while (iterator.hasNext()) {      
						BformatAttr attr = iterator.next();
						colPos++;
						colAttrList.add(attr);
 
					} // EOL iterator - dynamicColumns
					
				}
			}
		}

		// i is the position in colAttrList, and i plus the state column count is the column on the
		// sheet.
		for (int i=0; i<colAttrList.size(); i++) {
			
			BformatAttr fmtAttr = colAttrList.get(i);
			// Item-state pseudo-columns, with ids of zero or less, get no validation.
			if (fmtAttr.getFormatAttrId().longValue() <= 0) {
				continue;
			}
			
			// The bounds below are the literal strings passed to the numeric constraint: SMALLINT
			// allows -32768 to 32767, INTEGER the 32-bit and BIGINT the 64-bit range, and DECIMAL
			// allows -2147483648 to 2147483647.
			if (fmtAttr.getDataType().equalsIgnoreCase("INTEGER") || fmtAttr.getDataType().equalsIgnoreCase("BIGINT") || fmtAttr.getDataType().equalsIgnoreCase("SMALLINT")) {
				
				String[] bounds = PubUtil.wholeNumberBounds(fmtAttr.getDataType());
				XSSFDataValidationConstraint numericConstraint = (XSSFDataValidationConstraint) dataSheet.getDataValidationHelper().createNumericConstraint(DataValidationConstraint.ValidationType.INTEGER, DataValidationConstraint.OperatorType.BETWEEN, bounds[0], bounds[1]);
				// Covers data rows 1 to the last row in this column only, leaving the header in
				// row 0 unchecked; empty cells are allowed.
				CellRangeAddressList numericCellAddressList = new CellRangeAddressList(1, lastRowNum, i + itemStateFieldCount, i +itemStateFieldCount);
				XSSFDataValidation numericValidation = (XSSFDataValidation) dataSheet.getDataValidationHelper().createValidation(numericConstraint, numericCellAddressList);
				numericValidation.setSuppressDropDownArrow(true);
				numericValidation.setShowErrorBox(true);
				numericValidation.setEmptyCellAllowed(true);
				numericValidation.createErrorBox("Invalid input.", " Please enter an integer number. ");
	
	 
				dataSheet.addValidationData(numericValidation);
			}
			
			if (fmtAttr.getDataType().equalsIgnoreCase("DECIMAL")) {
				
				// Decimal columns get a decimal constraint that shows an error box when a value is
				// not a decimal within the bounds.
				XSSFDataValidationConstraint numericConstraint = (XSSFDataValidationConstraint) dataSheet.getDataValidationHelper().createNumericConstraint(DataValidationConstraint.ValidationType.DECIMAL, DataValidationConstraint.OperatorType.BETWEEN, "-2147483648", "2147483647");
				CellRangeAddressList numericCellAddressList = new CellRangeAddressList(1, lastRowNum, i + itemStateFieldCount, i +itemStateFieldCount);
				XSSFDataValidation numericValidation = (XSSFDataValidation) dataSheet.getDataValidationHelper().createValidation(numericConstraint, numericCellAddressList);
				numericValidation.setSuppressDropDownArrow(true);
				numericValidation.setShowErrorBox(true);
				numericValidation.setEmptyCellAllowed(true);
				numericValidation.createErrorBox("Invalid input.", " Please enter a decimal number. ");
	
	 
				dataSheet.addValidationData(numericValidation);
			}
			
			// Columns linked to a code set get a dropdown list taken from a range on a list sheet.
			if (fmtAttr.getBcodeSet() != null && fmtAttr.getBcodeSet().getCodeSetId() != null) {
				isNewSheet = false;
				String formula = null;
				if (codeSetToFormulaMap.containsKey(fmtAttr.getBcodeSet().getCodeSetId())) {
					formula = codeSetToFormulaMap.get(fmtAttr.getBcodeSet().getCodeSetId());
				} else {
					OrderedHashMap<String, BcodeSetDetail> validCodes = null;
					try {
						// A failed lookup is ignored and leaves validCodes null, so the column
						// then gets no dropdown.
						validCodes = ProfileFacade.getInstance().getCodeSetDetailMap(fmtAttr.getBcodeSet().getCodeSetId(), false, curSession);
					} catch (CatalogException e) {
					
					}
					
					// A code set with no entries gets no list column and no validation.
					if (validCodes != null && validCodes.size() > 0) {
						int s2RowNum = 0;
						// write out code set list
						int s2Col = maxCSCol;
						curCodeSetListSheet = codeSetListSheet;
						// A set with 100 or more codes goes to a sheet named from the column
						// position, for example "List_POS_4" for position 4. The position is
						// unique within one call, so the names do not repeat within one call.
						if (validCodes.size() >= 100) {
							// large code sets get a sheet of their own
							s2Col = 0;
							isNewSheet = true;
							codeListSheetUniqNum = i;
							newSheetName = "List_POS_" + String.valueOf(codeListSheetUniqNum);
							curCodeSetListSheet = wb.createSheet(newSheetName);
						}
						String s2ColLetter = CellReference.convertNumToColString(s2Col);
						// Rows of the shared list sheet may already exist because earlier code
						// sets were written to other columns of the same rows.
						Row s2CurRow = curCodeSetListSheet.getRow(s2RowNum);
						if (s2CurRow == null) {
							s2CurRow = curCodeSetListSheet.createRow(s2RowNum);
						}
						// Row 0 of the list column holds the attribute name, so the codes start
						// one row below it.
						Cell s2CurCell = s2CurRow.createCell(s2Col);
						s2CurCell.setCellValue(fmtAttr.getName());
						s2CurCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
						ArrayList<BcodeSetDetail> detailCodeList = validCodes.getOrderedValueList();
						Iterator<BcodeSetDetail> codeIterator = detailCodeList.iterator();
						BcodeSetDetail detail = null;
						while(codeIterator.hasNext()) {
							detail = codeIterator.next();
							// Codes that are null or empty are skipped and take no row in the
							// list.
							if (detail != null && detail.getCode() != null && !detail.getCode().equals("")) {
								// skip navigation element
								if (fmtAttr.getBdynAssoc() != null 
									&& detail.getNavigationElementInd() != null
									&& detail.getNavigationElementInd().longValue() == 1
									) {
									continue;
								}
								s2RowNum++;
							
								s2CurRow = curCodeSetListSheet.getRow(s2RowNum);
								if (s2CurRow == null) {
									s2CurRow = curCodeSetListSheet.createRow(s2RowNum);
								}
								s2CurCell = s2CurRow.createCell(s2Col);
								s2CurCell.setCellValue(CatalogExportEngine.formatExcel(detail.getCode()));
								s2CurCell.setCellStyle(excel2007FormatRulesObj.arial10NormalFormat);
							}
						}
						
						// Range of the codes just written: in column C with 5 codes written the
						// range is $C$2:$C$6, since the first 1-based row holds the name.
						if (isNewSheet) {
							formula = "'" + newSheetName + "'!$" + s2ColLetter + "$2:$" + s2ColLetter + "$" + (s2RowNum + 1);
							codeSetToFormulaMap.put(fmtAttr.getBcodeSet().getCodeSetId(), formula);
						} else {
							// The formula names the sheet 'Lists', so the codeSetListSheet passed
							// in must have that name for the dropdown to resolve.
							formula = "'Lists'!$" + s2ColLetter + "$2:$" + s2ColLetter + "$" + (s2RowNum + 1);
							codeSetToFormulaMap.put(fmtAttr.getBcodeSet().getCodeSetId(), formula);
							// Only code sets written to the shared sheet move the column on; a
							// code set on its own sheet always uses column A there.
							maxCSCol++;
						}
					}
				}
				
				// A reused formula from the cache skips the list writing above and only adds the
				// validation for this column.
				if (formula != null && formula.length() > 0 && lastRowNum >= 1) {
					// set data validation
					try {
						XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dataSheet.getDataValidationHelper().createFormulaListConstraint(formula);
						CellRangeAddressList addressList = new CellRangeAddressList(1, lastRowNum, i + itemStateFieldCount, i +itemStateFieldCount);
						XSSFDataValidation dataValidation = (XSSFDataValidation) dataSheet.getDataValidationHelper().createValidation(dvConstraint, addressList);
						dataValidation.setEmptyCellAllowed(true);
						dataValidation.setShowPromptBox(true);
						dataValidation.setSuppressDropDownArrow(true);
						dataValidation.createErrorBox("Invalid input !!", " Must match valid code set list ");	
						dataSheet.addValidationData(dataValidation);
					} catch (Exception ex) {
						System.err.println(" fmtAttr name = " + fmtAttr.getName()
								+ " i = " + i);
						ex.printStackTrace();
					}
				}
			} // EOF - code set
			
		}
		//adding conditional formatting
		//dynColumnMap maps the column index of each non-static attribute to that attribute
		if (dynCtrlAttr == null && taxonomyColumn != null && taxonomyColumn.intValue() >= 0 && dynColumnMap.size() > 0) {
			//conditional formatting 
			SheetConditionalFormatting cf = dataSheet.getSheetConditionalFormatting();  
			int minDynCol = 500000;
			int maxDynCol = -1;
		 
			//look up the taxonomy code and the column header in the CatalogAttrs sheet
			String taxonomyColLetter = CellReference.convertNumToColString(taxonomyColumn.intValue());
		 
			for(Map.Entry<Long,BformatAttr> de : dynColumnMap.entrySet()) {
				String dAttrColLetter = CellReference.convertNumToColString(de.getKey().intValue());
				// The lookup key is the row's taxonomy cell, a "_" and the column's header in row
				// 1. For example, taxonomy column P with header "Weight" in Q gives P5&"_"&Q$1 in
				// row 5, such as "SHOES_Weight", which is searched for in column A of the
				// CatalogAttrs sheet that doExportExcel2007TaxonomyInfo writes.
				String cformula = "IF(ISERROR(VLOOKUP($" + 
				taxonomyColLetter +
				"1&\"_\"&$" +
				dAttrColLetter +
				"$1,CatalogAttrs!$A:$C,3,FALSE)),FALSE,TRUE)";
				ConditionalFormattingRule cfrole = cf.createConditionalFormattingRule(cformula); 
				PatternFormatting fill_pattern = cfrole.createPatternFormatting(); 
	 
				// When the key is found, required attributes, those with null indicator 1, are
				// filled orange and other attributes light orange.
				if (de.getValue().getNullInd() != null && de.getValue().getNullInd().intValue() == 1) {
					fill_pattern.setFillBackgroundColor(IndexedColors.ORANGE.index);  
				} else {
					fill_pattern.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.index); 
				}
				//second rule
				String cformula2 = "ISERROR(VLOOKUP($" + 
					taxonomyColLetter +
					"1&\"_\"&$" +
					dAttrColLetter +
					 "$1,CatalogAttrs!$A:$C,3,FALSE))";
			    ConditionalFormattingRule cfrole2 = cf.createConditionalFormattingRule(cformula2); 
				PatternFormatting fill_pattern2 = cfrole2.createPatternFormatting(); 
 				fill_pattern2.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index); 
				
				// The range runs from the header row through the last data row; for example a last
				// row index of 100 gives Q1:Q101 in 1-based cell terms.
				CellRangeAddress[] my_data_range = {CellRangeAddress.valueOf(dAttrColLetter + "1:" + dAttrColLetter + String.valueOf(lastRowNum + 1))};

				cf.addConditionalFormatting(my_data_range, cfrole, cfrole2);
	
				
				if (de.getKey().intValue() < minDynCol) {
					minDynCol = de.getKey().intValue();
				}
				if (de.getKey().intValue() > maxDynCol) {
					maxDynCol = de.getKey().intValue();
				}
				
			}
	 		
		}
		
		// The dynamic-workbook variant needs a non-empty control value, a taxonomy column among
		// the static columns and at least one dynamic column for that value.
		if (dynCtrlAttr != null && dynCtrlAttrVal != null && dynCtrlAttrVal.equals("") == false && taxonomyColumn != null && dynAttrColStartPos != -1) {
			
			SheetConditionalFormatting cf = dataSheet.getSheetConditionalFormatting();  
			BformatAttr dynAttt = null;
			String taxonomyColLetter = CellReference.convertNumToColString(taxonomyColumn.intValue());
		 
			// Only the dynamic columns get the two lookup rules here, each with the same key and
			// colours as in the block above.
			for (int i=dynAttrColStartPos; i<colAttrList.size(); i++) {
				dynAttt = colAttrList.get(i);
				
				String dAttrColLetter = CellReference.convertNumToColString(i + itemStateFieldCount);
				String cformula = "IF(ISERROR(VLOOKUP($" + 
				taxonomyColLetter +
				"1&\"_\"&$" +
				dAttrColLetter +
				"$1,CatalogAttrs!$A:$C,3,FALSE)),FALSE,TRUE)";
				ConditionalFormattingRule cfrole = cf.createConditionalFormattingRule(cformula); 
				PatternFormatting fill_pattern = cfrole.createPatternFormatting(); 
			 
				if (dynAttt.getNullInd() != null && dynAttt.getNullInd().intValue() == 1) {
					fill_pattern.setFillBackgroundColor(IndexedColors.ORANGE.index);  
				} else {
					fill_pattern.setFillBackgroundColor(IndexedColors.LIGHT_ORANGE.index); 
				}
				//second rule
				String cformula2 = "ISERROR(VLOOKUP($" + 
					taxonomyColLetter +
					"1&\"_\"&$" +
					dAttrColLetter +
					 "$1,CatalogAttrs!$A:$C,3,FALSE))";
			    ConditionalFormattingRule cfrole2 = cf.createConditionalFormattingRule(cformula2); 
				PatternFormatting fill_pattern2 = cfrole2.createPatternFormatting(); 
				
				fill_pattern2.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index); 
				
				CellRangeAddress[] my_data_range = {CellRangeAddress.valueOf(dAttrColLetter + "1:" + dAttrColLetter + String.valueOf(lastRowNum + 1))};

 				cf.addConditionalFormatting(my_data_range, cfrole, cfrole2);
	
			}
			
			//grey out the dynamic columns while the taxonomy column is blank
			String minDynColLetter = CellReference.convertNumToColString(dynAttrColStartPos + itemStateFieldCount);
			// For example, with 1 state column, 5 static positions (0 to 4) and 3 dynamic
			// positions (5 to 7), the range runs from column G to column I.
			String maxDynColLetter = CellReference.convertNumToColString(colAttrList.size() -1 + itemStateFieldCount);
			
			// The taxonomy reference has its column fixed and its row relative, so each row tests
			// its own taxonomy cell.
			String cformula = "COUNTBLANK($" + 
				taxonomyColLetter +
				"1)=1";
 
			ConditionalFormattingRule cfrole = cf.createConditionalFormattingRule(cformula); 
			PatternFormatting fill_pattern = cfrole.createPatternFormatting(); 
			fill_pattern.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.index); 
			
			CellRangeAddress[] my_data_range = {CellRangeAddress.valueOf(minDynColLetter + "1:" + maxDynColLetter + String.valueOf(lastRowNum + 1))};
			cf.addConditionalFormatting(my_data_range, cfrole);

		}
		
	}
	
	/**
	 * Writes the lookup sheet used by the conditional formatting formulas. Row 0 holds the
	 * headers, and each later row holds one pair of taxonomy code and dynamic attribute, with the
	 * key "code_attributeName" in column A, the code in column B and the attribute name in column
	 * C, so that VLOOKUP on columns A to C finds a match. Any exception is printed and the method
	 * returns normally.
	 */
	public void doExportExcel2007TaxonomyInfo(SXSSFSheet catlogAttrsSheet, BformatAttr fmtAttr, 
					OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap,
					ExportJobSetting.Excel2007FormatRulesObj excel2007FormatRulesObj, Bsession curSession) {
 
		try {
			int s3Row = 0;
			int s3ComdCol = 0;
			int s3TaxCodeCol = 1;
			int s3DynAttrCol = 2;
			Row s3row = catlogAttrsSheet.getRow(s3Row);
			if (s3row == null) {
				s3row = catlogAttrsSheet.createRow(s3Row);
			}
			Cell s3ComdColCell = s3row.createCell(s3ComdCol);
			s3ComdColCell.setCellValue("Comd");
			s3ComdColCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			
			Cell s3TaxCodeColCell = s3row.createCell(s3TaxCodeCol);
			// The header of column B is the taxonomy attribute's own name rather than a fixed
			// label.
			s3TaxCodeColCell.setCellValue(fmtAttr.getName());
			s3TaxCodeColCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			
			Cell s3DynAttrcolCell = s3row.createCell(s3DynAttrCol);
			s3DynAttrcolCell.setCellValue("Catlog Attrs");
			s3DynAttrcolCell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
			
			
			
			String taxonomyCode = "";
			ArrayList<BformatAttr> dynAttrList = null;
			BformatAttr dynFmtAttr = null;
			
			String comdColStr = "";
 
			
			// Codes are visited in the key order of the ordered map, and each code's attributes
			// follow in list order.
			if (taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0) {
				Iterator<String> iterator = taxonomyNodeToDynAttrListMap.getKeyList().iterator();
				while (iterator.hasNext()) {
					taxonomyCode = iterator.next();
					dynAttrList = taxonomyNodeToDynAttrListMap.get(taxonomyCode);
					
					if (dynAttrList != null && dynAttrList.size() > 0) {
						
						for (int j=0; j<dynAttrList.size(); j++) {
							dynFmtAttr = dynAttrList.get(j);
							// For example, code "SHOES" with dynamic attribute "Weight" gives the
							// key "SHOES_Weight", the same string the formatting formula builds
							// from a row's cells.
							comdColStr = taxonomyCode + "_"+ dynFmtAttr.getName();
							s3Row++;
							s3row = catlogAttrsSheet.getRow(s3Row);
							if (s3row == null) {
								s3row = catlogAttrsSheet.createRow(s3Row);
							}
							s3ComdColCell = s3row.createCell(s3ComdCol);
							s3ComdColCell.setCellValue(comdColStr);
							s3ComdColCell.setCellStyle(excel2007FormatRulesObj.arial10NormalFormat);
							
							s3TaxCodeColCell = s3row.createCell(s3TaxCodeCol);
							s3TaxCodeColCell.setCellValue(taxonomyCode);
							s3TaxCodeColCell.setCellStyle(excel2007FormatRulesObj.arial10NormalFormat);
							
							s3DynAttrcolCell = s3row.createCell(s3DynAttrCol);
							s3DynAttrcolCell.setCellValue(dynFmtAttr.getName());
							s3DynAttrcolCell.setCellStyle(excel2007FormatRulesObj.arial10NormalFormat);
							
						}
					}
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes one item as one row of a jxl workbook sheet. The columns are the state fields, then
	 * the attribute values, then the extended attributes, then the dynamic columns for the item's
	 * control value, in the same order as the header that exportHeader and getDynamicFileWriter
	 * wrote.
	 */
	private static void exportItemData(Long jobId, MasterDetailObject mdo, CustomRepositoryItem itemData, 
			WritableWorkbook exportFileWriter, int row, int worksheetNum,
			BformatAttr dynamicAttr,
			Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap,
			boolean exportItemStateField,
			ArrayList<CustomFormatAttrLanguage> exportAttributeList,
			ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumnsData,
			HashMap<Long, String> extendedAttrColumns,
			HashMap<Long, HashMap<String, String>> extendedAttrData,			
			Connection conn) throws WriteException, Exception {
		
		int col = 0;
		// The sheet at worksheetNum must exist; exportExcel creates each new sheet at rollover
		// before calling this method.
		WritableSheet sheet = exportFileWriter.getSheet(worksheetNum);
		
 
		Object attrVal = null;
		
	
		logger.log(Level.INFO, "Enter");
		// Uses the class-level setting read at load, and compares "itemId" without regard to case,
		// so it matches the header writers' "ItemId".
		if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getItemId())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getRepositoryId())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getHasErrorInd())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getOverallErrorInd())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getValidationLevelInd())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getHasErrorInd1())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getHasErrorInd2())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getHasErrorInd3())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getHasErrorInd4())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getHasErrorInd5())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getIsDuplicate())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getRecordState())));
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getProductionState())));
		} else if (!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("itemId")) {
			sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(itemData.getItemId())));
		}
		
		if (exportAttributeList != null) {
			Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
			while (iter.hasNext()) {
				CustomFormatAttrLanguage cfal = iter.next();
				BformatAttr attr = cfal.getFormatAttr();
				// use this to  get language ext
				String languageExt = CatalogExportEngine.getLanguageExt(cfal.getLanguage());
				
				if (attr.getFormatAttrId().intValue() > 0) {
					if(okToInclude(dynamicAttr, attr)) {
						// The value is read in the column's language through the extension, so the
						// same attribute can fill several columns, one for each language.
						attrVal = CatalogExportEngine.getItemDataVal(attr.getFormatAttrId(), itemData, null, null, languageExt);
						//check if it is a media field
						if (!(attr.getDataType()).equalsIgnoreCase("MEDIA")) {
							sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(attrVal)));
						}
					}
				} else {
					// Mode 1 with the connection returns the item's state value, while the header
					// writers use mode 0 to get the column name.
					String itemStateVal = CatalogExportEngine.getItemStateData(attr.getFormatAttrId(), 1, itemData, conn);
					sheet.addCell(new Label(col++, row, itemStateVal));
				}
				
			}
		}
		
		// Extended values are looked up by item id and then by column name; an item with no entry
		// gets no extended cells in its row.
		if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {
			HashMap<String, String> dataMap = extendedAttrData.get(itemData.getItemId());
			if (dataMap != null) {
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while(iter.hasNext()) {
					Long colNum = iter.next();
					String colName = extendedAttrColumns.get(colNum);
					String value = dataMap.get(colName);
					sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(value)));
				}
			}
		}
 
		// The dynamic columns come from the list cached for this control value;
		// getDynamicFileWriter filled it through retrieveDynamicAttrs when the value's workbook
		// was created.
		if (dynamicAttr != null) {
			attrVal = CatalogExportEngine.getItemDataVal(dynamicAttr.getFormatAttrId(), itemData);
			if (attrVal != null) {
				
				// The value's toString form must equal the key exportExcel used when it chose the
				// workbook, since both sides use toString.
				Object dynamicAttrAssignment = dynamicControlValueMap.get(attrVal.toString());
				if (dynamicAttrAssignment != null && dynamicAttrAssignment instanceof ArrayList) {
					
					ArrayList<BformatAttr> dynamicAttrList = dynamicControlValueMap.get(attrVal.toString());
					if (dynamicAttrList != null) {
						Iterator<BformatAttr> it = dynamicAttrList.iterator();
						while (it.hasNext()) {
							BformatAttr fa = it.next();
							Object dynAttrVal = CatalogExportEngine.getItemDataVal(fa.getFormatAttrId(), itemData, null);
							//check if it is a media field
							if (!(fa.getDataType()).equalsIgnoreCase("MEDIA")) {
								sheet.addCell(new Label(col++, row, CatalogExportEngine.formatExcel(dynAttrVal)));
							}
						}
					}
				}
			}
		}

		logger.log(Level.INFO, "Exit");
	}
	
	/**
	 * Records each non-empty taxonomy code with itself as key and value, so the map acts as the
	 * set of codes seen; a null map or an empty code is ignored, and any exception is only
	 * printed.
	 */
	private static void updateTaxonamyNodeMap(String selCode, 		HashMap<String, String> taxonomyNodeMap) {
		try {
			if (taxonomyNodeMap == null) {
				return;
			}
			
			if (selCode == null || selCode.equals("")) {
				return;
			}
			taxonomyNodeMap.put(selCode, selCode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * .xlsx version of exportItemData with the same column order. It also styles each cell by
	 * whether the attribute is required and whether it is DATE, TIMESTAMP or anything else, and it
	 * collects every taxonomy code written into the job's taxonomy node map.
	 */
	private static void exportExcel2007ItemData(Long jobId, MasterDetailObject mdo, CustomRepositoryItem itemData, 
			SXSSFWorkbook exportFileExcel2007Writer, Excel2007FormatRulesObj excel2007FormatRulesObj, 
			int row, int worksheetNum,
			BformatAttr dynamicAttr,
			Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap,
			boolean exportItemStateField,
			ArrayList<CustomFormatAttrLanguage> exportAttributeList,
			ArrayList<OrderedHashMap<Long, ArrayList<String>>> additionalColumnsData,
			HashMap<Long, String> extendedAttrColumns,
			HashMap<Long, HashMap<String, String>> extendedAttrData,			
			Connection conn) throws WriteException, Exception {
		
		int col = 0;
		logger.fine("exportExcel2007ItemData worksheetNum = " + worksheetNum);
		// A missing sheet at that index is created under the same "Sheet_" name that
		// exportExcel2007 uses at rollover.
		Sheet sheet = exportFileExcel2007Writer.getSheetAt(worksheetNum);
		if (sheet == null) {
			logger.fine("new sheet - exportExcel2007ItemData worksheetNum = " + worksheetNum);
			sheet = exportFileExcel2007Writer.createSheet("Sheet_" + worksheetNum);
		}

		// Rows arrive in rising order from the row counters, which SXSSF's streaming window
		// expects when rows are created.
		Row curRow = sheet.createRow(row);
		
 
		Object attrVal = null;
		
		logger.log(Level.INFO, "Enter row = " + row);
		
		Cell cell = null;
		if (exportItemStateField || exportItemStateFieldsToInclude.equalsIgnoreCase("All")) {
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getItemId()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getRepositoryId()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getHasErrorInd()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getOverallErrorInd()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getValidationLevelInd()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getHasErrorInd1()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getHasErrorInd2()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getHasErrorInd3()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getHasErrorInd4()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getHasErrorInd5()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getIsDuplicate()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getRecordState()));
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getProductionState()));
		} else if (!exportItemStateField && exportItemStateFieldsToInclude.equalsIgnoreCase("itemId")) {
			curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(itemData.getItemId()));
		}
		
		if (exportAttributeList != null) {
			Iterator<CustomFormatAttrLanguage> iter = exportAttributeList.iterator();
			while (iter.hasNext()) {
				CustomFormatAttrLanguage cfal = iter.next();
				BformatAttr attr = cfal.getFormatAttr();
				// use this to  get language ext
				String languageExt = CatalogExportEngine.getLanguageExt(cfal.getLanguage());
				
				if (attr.getFormatAttrId().intValue() > 0) {
					if(okToInclude(dynamicAttr, attr)) {
						attrVal = CatalogExportEngine.getItemDataVal(attr.getFormatAttrId(), itemData, null, "", languageExt);
						//check if it is a media field
						if (!(attr.getDataType()).equalsIgnoreCase("MEDIA")) {
							cell = curRow.createCell(col++); 
							cell.setCellValue(CatalogExportEngine.formatExcel2007(attrVal));
							
							// The taxonomy column is recognised by the same dynamic-association
							// and indicator-25 test that doExportExcel2007CodeSetAndFormula uses.
							if (attr.getBdynAssoc() != null
									&& (attr.getSpecialFunctionInd() != null)
									&& (attr.getSpecialFunctionInd().longValue() == 25)) {
								HashMap<String, String> taxonomyNodeMap = getInstance().getTaxonomyNodeMap(jobId);
								updateTaxonamyNodeMap(CatalogExportEngine.formatExcel(attrVal), taxonomyNodeMap);
							}
							
							// Six styles are possible: required or not, times DATE, TIMESTAMP or
							// other. The date styles carry the configured date or timestamp
							// format.
							if (attr.getNullInd() != null && attr.getNullInd().longValue() == 1) {
								if((attr.getDataType()).equalsIgnoreCase("DATE")) {
									cell.setCellStyle(excel2007FormatRulesObj.dateCellNormalRequiredStyle);
								} else if((attr.getDataType()).equalsIgnoreCase("TIMESTAMP")) {
									cell.setCellStyle(excel2007FormatRulesObj.timestampCellNormalRequiredStyle);
								} else {
									cell.setCellStyle(excel2007FormatRulesObj.arial10NormalFormatRequired);
								}
							} else {
								if((attr.getDataType()).equalsIgnoreCase("DATE")) {
									cell.setCellStyle(excel2007FormatRulesObj.dateCellNormalStyle);
								} else if((attr.getDataType()).equalsIgnoreCase("TIMESTAMP")) {
									cell.setCellStyle(excel2007FormatRulesObj.timestampCellNormalStyle);
								} else {
									cell.setCellStyle(excel2007FormatRulesObj.arial10NormalFormat);
								}
							}
						}
					}
				} else {
					// Item-state pseudo-columns are written with the bold style in data rows too.
					cell = curRow.createCell(col++); 
					cell.setCellValue(CatalogExportEngine.getItemStateData(attr.getFormatAttrId(), 1, itemData, conn));
					cell.setCellStyle(excel2007FormatRulesObj.arial10BoldFormat);
				}
				
			}
		}
		
		if (extendedAttrColumns != null && extendedAttrColumns.size() > 0) {
			HashMap<String, String> dataMap = extendedAttrData.get(itemData.getItemId());
			if (dataMap != null) {
				Iterator<Long> iter = extendedAttrColumns.keySet().iterator();
				while(iter.hasNext()) {
					Long colNum = iter.next();
					String colName = extendedAttrColumns.get(colNum);
					String value = dataMap.get(colName);
					// Extended attribute cells get no style, unlike the attribute cells.
					curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(value));
				}
			}
		}
 
		if (dynamicAttr != null) {
			attrVal = CatalogExportEngine.getItemDataVal(dynamicAttr.getFormatAttrId(), itemData);
			if (attrVal != null) {
				
				Object dynamicAttrAssignment = dynamicControlValueMap.get(attrVal.toString());
				if (dynamicAttrAssignment != null && dynamicAttrAssignment instanceof ArrayList) {
					
					ArrayList<BformatAttr> dynamicAttrList = dynamicControlValueMap.get(attrVal.toString());
					if (dynamicAttrList != null) {
						Iterator<BformatAttr> it = dynamicAttrList.iterator();
						while (it.hasNext()) {
							BformatAttr fa = it.next();
							Object dynAttrVal = CatalogExportEngine.getItemDataVal(fa.getFormatAttrId(), itemData, null);
							//check if it is a media field
							if (!(fa.getDataType()).equalsIgnoreCase("MEDIA")) {
								// Dynamic column values use formatExcel rather than
								// formatExcel2007, but take the same style choice as the static
								// attribute columns.
								cell = curRow.createCell(col++);
								cell.setCellValue(CatalogExportEngine.formatExcel(dynAttrVal));
								if (fa.getNullInd() != null && fa.getNullInd().longValue() == 1) {
									if((fa.getDataType()).equalsIgnoreCase("DATE")) {
										cell.setCellStyle(excel2007FormatRulesObj.dateCellNormalRequiredStyle);
									} else if((fa.getDataType()).equalsIgnoreCase("TIMESTAMP")) {
										cell.setCellStyle(excel2007FormatRulesObj.timestampCellNormalRequiredStyle);
									} else {
										cell.setCellStyle(excel2007FormatRulesObj.arial10NormalFormatRequired);
									}
								} else {
									if((fa.getDataType()).equalsIgnoreCase("DATE")) {
										cell.setCellStyle(excel2007FormatRulesObj.dateCellNormalStyle);
									} else if((fa.getDataType()).equalsIgnoreCase("TIMESTAMP")) {
										cell.setCellStyle(excel2007FormatRulesObj.timestampCellNormalStyle);
									} else {
										cell.setCellStyle(excel2007FormatRulesObj.arial10NormalFormat);
									}
								}
							}
						}
					}
				}
			}
		}

		logger.fine("data col = " + col);
		logger.log(Level.INFO, "Exit");
	}
	
	/**
	 * Returns the jxl workbook for a control value, creating it on the first request for that
	 * value. The new file goes to the configured output path, inside a folder named after the
	 * job's history file name minus its last four characters (for example "items.xls" gives
	 * "items"), and is named after the control value. The header row, with the static columns plus
	 * that value's dynamic columns, is written immediately.
	 */
	private synchronized WritableWorkbook getDynamicFileWriter (Long jobId, String dynamicControlValue, Hashtable<String,WritableWorkbook> fileWriterMap,
			BformatAttr dynamicAttr, Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap, MasterDetailObject mdo, Bsession bsession) throws Exception {
		WritableWorkbook returnWriter = null;
		logger.log(Level.INFO, "Enter");
		// If the job has no writer map yet, a new one is created here and saved in the job entry
		// further down.
		if (fileWriterMap == null) {
			fileWriterMap = new Hashtable<String,WritableWorkbook>();
		}
		
		returnWriter = fileWriterMap.get(dynamicControlValue);
		if (returnWriter == null) {
			String filename = ExportJobSetting.getInstance().getExportHistoryVO(jobId).getFilename();
			
			// The history file name must be at least four characters long, otherwise substring
			// throws.
			String dir = filename.substring(0, filename.length() - 4);
			String exportFileFullPath = FileUtility.getValidPathString(env.getConfig("export.output.path"))
			+ FileUtility.getValidPathString(dir) + FileUtility.getValidFileName(dynamicControlValue) + "." + EPIMConstants.FILE_TYPE_XLS;	
			// An IOException from creating the file is rethrown unchanged to the caller.
			try {
				WorkbookSettings ws = new WorkbookSettings();
				ws.setLocale(new Locale("en", "EN"));
				returnWriter = Workbook.createWorkbook(new File(exportFileFullPath), ws);
				// Index 0 holds the header row and the first data sheet of this value's workbook.
				returnWriter.createSheet("Sheet1", 0);
			} catch (java.io.IOException ioe) {
				throw ioe;
			}
			
			// The workbook is stored before the header is written, so any later item with this
			// value gets the same workbook.
			fileWriterMap.put(dynamicControlValue, returnWriter);
			ExportJobSetting.getInstance().setFileWriterMap(jobId, fileWriterMap);
			
			String exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");
			
			int col = exportHeader(returnWriter,  ExportJobSetting.getInstance().getExportItemStateField(jobId), exportItemStateFieldsToInclude,
																   ExportJobSetting.getInstance().getAttributeList(jobId),
																   ExportJobSetting.getInstance().getAdditionalColumns(jobId),
																   ExportJobSetting.getInstance().getExtendedAttrColumns(jobId), dynamicAttr); 
			
			// Returns the cached map at once when this value already has a column list; otherwise
			// it reads the list from the database and saves it in the job entry.
			dynamicControlValueMap = retrieveDynamicAttrs(jobId, mdo, dynamicAttr, dynamicControlValueMap, dynamicControlValue, bsession);
			
			//add dynamic Columns
			ArrayList<BformatAttr> dynamicColumns = dynamicControlValueMap.get(dynamicControlValue);
			// The dynamic headers start where exportHeader stopped and are written without a cell
			// format.
			if (dynamicColumns != null) {
				WritableSheet sheet = returnWriter.getSheet(0);
				Iterator<BformatAttr> iterator = dynamicColumns.iterator();
				while(iterator.hasNext()) {
					BformatAttr attr = iterator.next();
					String attrName = attr.getName();
					sheet.addCell(new Label(col++, 0, CatalogExportEngine.formatExcel(attrName)));
				}
			}
		}

		
		
		logger.log(Level.INFO, "Exit");
		return returnWriter;
	}
	
	
	/**
	 * .xlsx version of getDynamicFileWriter. It creates the workbook in memory rather than under a
	 * file path, builds a style set inside it, and stores that set under the control value before
	 * exportHeaderExcel2007 looks it up. The job must be registered, because the style map is
	 * taken from the job entry.
	 */
	private synchronized SXSSFWorkbook getDynamicFileWriterForExcel2007 (Long jobId, String dynamicControlValue, Hashtable<String,SXSSFWorkbook> fileWriterMap,
			BformatAttr dynamicAttr, Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap, MasterDetailObject mdo, Bsession bsession) throws Exception {

		SXSSFWorkbook returnWriter = null;
		logger.log(Level.INFO, "Enter");
		if (fileWriterMap == null) {
			fileWriterMap = new Hashtable<String,SXSSFWorkbook>();
		}
		
		returnWriter = fileWriterMap.get(dynamicControlValue);
		if (returnWriter == null) {
			returnWriter = new SXSSFWorkbook();
			returnWriter.createSheet("Sheet1");
			
			Hashtable<String, Excel2007FormatRulesObj> dynExcel2007FormatRulesObjMap = this.getDynamicExcel2007FormatRulesObjMap(jobId);
			Excel2007FormatRulesObj dynExcel2007FormatRulesObj = new Excel2007FormatRulesObj();
			// Styles are built inside the new workbook because POI cell styles belong to the
			// workbook that created them.
			initExcel2007FormatRulesObj(returnWriter, dynExcel2007FormatRulesObj);
			dynExcel2007FormatRulesObjMap.put(dynamicControlValue, dynExcel2007FormatRulesObj);
			
			fileWriterMap.put(dynamicControlValue, returnWriter);
			ExportJobSetting.getInstance().setFileWriterMap(jobId, fileWriterMap);
			
			String exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");
			
			int col = exportHeaderExcel2007(jobId, returnWriter,  ExportJobSetting.getInstance().getExportItemStateField(jobId), exportItemStateFieldsToInclude,
																   ExportJobSetting.getInstance().getAttributeList(jobId),
																   ExportJobSetting.getInstance().getAdditionalColumns(jobId),
																   ExportJobSetting.getInstance().getExtendedAttrColumns(jobId), dynamicAttr, dynamicControlValue); 
			
			dynamicControlValueMap = retrieveDynamicAttrs(jobId, mdo, dynamicAttr, dynamicControlValueMap, dynamicControlValue, bsession);
			
			//add dynamic Columns
			ArrayList<BformatAttr> dynamicColumns = dynamicControlValueMap.get(dynamicControlValue);
			if (dynamicColumns != null) {
				Sheet sheet = returnWriter.getSheetAt(0);
				// Row 0 was created by exportHeaderExcel2007, so the dynamic headers are added to
				// it, starting at the column count it returned.
				Row curRow = sheet.getRow(0);
				Iterator<BformatAttr> iterator = dynamicColumns.iterator();
				while(iterator.hasNext()) {
					BformatAttr attr = iterator.next();
					String attrName = attr.getName();
					curRow.createCell(col++).setCellValue(CatalogExportEngine.formatExcel(attrName));
				}
			}
		}

		
		
		logger.log(Level.INFO, "Exit");
		return returnWriter;
	}
	
	/**
	 * Returns the parent code of a code in a code set; no matching row, or a parent that is blank
	 * after trimming, gives null. The code is bound as a parameter, while the code set id is
	 * written into the SQL as an integer. Any failure is wrapped in a CatalogException.
	 */
	private static String getCodeSetDetailParent(Connection conn, String code, Long codeSetId, Bsession bsession) throws Exception {
		String parentCode = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT parent_code" +
			" FROM b_code_set_detail" +
			" WHERE code_set_id = " + codeSetId.intValue() + " AND code = ?";
			
			st = conn.prepareStatement(sql);
			st.setString(1, code);
			rs = st.executeQuery();
			if (rs.next()) {
				parentCode = rs.getString(1);
				if (parentCode != null && parentCode.trim().length() < 1) {
					parentCode = null;
				}
			}
		} catch (Exception e) {
			Object[] vargs = new Object[] {};
			throw new CatalogException(ExportJobSetting.CATALOG_EXPORT_COMPONENT, "catalog.error.setLogFile", vargs, e, bsession);
		} finally {
			try {
				if ( rs != null ) rs.close();
			}catch (Exception e) {}
			try {
				if ( st != null ) st.close();
			}catch (Exception e) {}
		}
		
		return parentCode;
	}	
	
	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, for example
	 * "it's" becomes "it''s"; null or empty input is returned as it is.
	 */
	private static String getEscapedStringValue(String value) throws Exception {
		String returnValue = value;
		if (value == null || value.length() <= 0) {
			return returnValue;
		}
		
		returnValue = value.replaceAll("'", "''");
		
		return returnValue;
	}
	
	/**
	 * Builds the quoted, comma-separated list used in the IN clause of retrieveDynamicAttrs.
	 * Without inheritance it holds only the control value; with inheritance it adds each ancestor
	 * found by following parent codes, for example "'SHOES', 'APPAREL'" when SHOES has parent
	 * APPAREL and APPAREL has none.
	 */
	private static String getCodeSetDetailList(Connection conn, String controlValue, BformatAttr dynamicAttr, boolean inherit, Bsession bsession) throws Exception {
		String detailList = "'" + getEscapedStringValue(controlValue) + "'";
		String parentCode = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			if (inherit == true) {
				// walk up the parent codes and add each one to the list
				Long codeSetId = dynamicAttr.getBcodeSet().getCodeSetId();
				parentCode = getCodeSetDetailParent(conn, controlValue, codeSetId, bsession);
				while (parentCode != null) {
					
					detailList += ", '" + getEscapedStringValue(parentCode) + "'";
					parentCode = getCodeSetDetailParent(conn, parentCode, codeSetId, bsession);
				}
			} 
		} catch (Exception e) {
			Object[] vargs = new Object[] {};
			throw new CatalogException(ExportJobSetting.CATALOG_EXPORT_COMPONENT, "catalog.error.setLogFile", vargs, e, bsession);
		} finally {
			try {
				if ( rs != null ) rs.close();
			}catch (Exception e) {}
			try {
				if ( st != null ) st.close();
			}catch (Exception e) {}
		}

		return detailList;
	}
	
	/**
	 * Gives the dynamic columns for one control value. If the map already holds a list for the
	 * value, even an empty one, it is returned at once. Otherwise the method queries the
	 * attribute-map table for the value, plus its ancestors when the association inherits,
	 * resolves each id to a format attribute, and stores the list under the value both in the map
	 * passed in and in the job entry.
	 */
	public Hashtable<String, ArrayList<BformatAttr>> retrieveDynamicAttrs(Long jobId, 
			MasterDetailObject masterDetailObject, BformatAttr dynamicAttr, Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap, String controlValue, Bsession bsession)
	throws Exception {
		PreparedStatement st = null;
		ResultSet rs = null;
		String attrIdKey = "FORMAT_ATTR_ID";
		
		ArrayList<BformatAttr> dynamicAttrList = new ArrayList<BformatAttr>();
		CustomDbConnection customConnection = null;
		try {
			// Uses its own connection rather than the conn the export loops receive; the finally
			// block closes it only when closeIfLocal decides to.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			Object dynamicAttrAssignment = dynamicControlValueMap.get(controlValue);
			if (dynamicAttrAssignment instanceof ArrayList) {
				return dynamicControlValueMap;
			}
			
			boolean inherit = false;
			// Inheritance is on only when the association's inherit indicator is exactly 1.
			if (dynamicAttr.getBdynAssoc().getInheritInd() != null && dynamicAttr.getBdynAssoc().getInheritInd().intValue() == 1) {
				inherit = true;
			}
			
			String detailList = getCodeSetDetailList(conn, controlValue, dynamicAttr, inherit, bsession);

			
			String fromClause = " FROM B_DYN_ASSOC_ATTR_MAP where CODE_SET_DETAIL_CODE in (" + detailList + ")"
			+ " and DYN_ASSOC_ID = " + dynamicAttr.getBdynAssoc().getDynAssocId().intValue();
			String sql = "SELECT " + attrIdKey + fromClause;
			
			st = conn.prepareStatement(sql);
			// If the first query fails, it is rebuilt against the ATTR_ID column, and the key name
			// then decides how getDynamicFmtAttrId matches the returned ids.
			try {
				rs = st.executeQuery();
			} catch (Exception e) {
				// older schemas keep the attribute id in ATTR_ID
				attrIdKey = "ATTR_ID";
				sql = "SELECT " + attrIdKey + fromClause;
				st = conn.prepareStatement(sql);
				rs = st.executeQuery();
			}
			
			BformatAttr fmtAttr = null;
					
			while (rs.next()) {
				int attrId = rs.getInt(1);
				// Ids with no matching attribute in the master-detail object are dropped, so the
				// list may be shorter than the number of rows found.
				fmtAttr = getDynamicFmtAttrId(masterDetailObject, attrId, attrIdKey);
				if (fmtAttr != null) {
					dynamicAttrList.add(fmtAttr);
				}
			}

			rs.close();
			st.close();			
			
			conn.commit();	
			
			
			// An empty list is stored as well, and since it is still an ArrayList the check above
			// finds it next time, so the query runs once per value.
			dynamicControlValueMap.put(controlValue, dynamicAttrList);
			ExportJobSetting.getInstance().setDynamicControlValueMap(jobId, dynamicControlValueMap);			
 
			
			return dynamicControlValueMap;
		} catch (Exception e) {
			// Every failure, including the fallback query's, is wrapped in a CatalogException, and
			// the finally block still closes the statement and the connection.
			Object[] vargs = new Object[] {};
			throw new CatalogException(ExportJobSetting.CATALOG_EXPORT_COMPONENT, "catalog.error.setLogFile", vargs, e, bsession);
		} finally {
			try {
				if ( rs != null ) rs.close();
			} catch (Exception e) {}
			try {
				if ( st != null ) st.close();
			} catch (Exception e) {}
			
			try {
				if(customConnection !=null){
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Scans the master-detail object's format attributes in key order and returns the first one
	 * whose format attribute id (for key names starting with "FORMAT_") or underlying attribute id
	 * (otherwise) equals attrId. Entries without an underlying attribute never match, and no match
	 * returns null.
	 */
	private static BformatAttr getDynamicFmtAttrId (MasterDetailObject masterDetailObject, int attrId, String attrIdKey) {
		BformatAttr result = null;
		BformatAttr battr = null;
		
		Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList().iterator();
		while(iter.hasNext()) {
			Long formatAttrId = iter.next();
			battr = masterDetailObject.getFormatAttrMap().get(formatAttrId);
			if (attrIdKey.startsWith("FORMAT_")) {
				if (battr.getBattr() != null && battr.getFormatAttrId().intValue() == attrId) {
					result = battr;
					break;	
				}
			} else {
				if (battr.getBattr() != null && battr.getBattr().getAttrId().intValue() == attrId) {
					result = battr;
					break;	
				}				
			}
		}
		
		return result;
	}

	/**
	 * Holds one workbook's set of fonts and cell styles, filled by initExcel2007FormatRulesObj. It
	 * is an inner class, so instances are created through an ExportJobSetting instance, and one
	 * set exists for the job's main .xlsx workbook and one for each dynamic workbook.
	 */
	public class Excel2007FormatRulesObj {
		public XSSFFont arial10Bold = null;
		public XSSFFont arial10BoldRequired = null;
		public XSSFFont arial10Normal = null;
		public XSSFFont arial10NormalRequired = null;
		public XSSFCellStyle arial10BoldFormat = null;
		public XSSFCellStyle arial10BoldFormatRequired = null;
		public XSSFCellStyle arial10NormalFormat = null;
		public XSSFCellStyle arial10NormalFormatRequired = null;
		public XSSFCellStyle dateCellNormalStyle = null;
		public XSSFCellStyle  dateCellNormalRequiredStyle = null;
		public XSSFCellStyle  timestampCellNormalStyle = null;
		public XSSFCellStyle  timestampCellNormalRequiredStyle = null;
	}
	/**
	 * A null or empty control value selects the job's default style set; any other value selects
	 * the set stored for that value, and null is returned when none exists yet.
	 */
	public Excel2007FormatRulesObj getExcel2007FormatRulesObj(Long jobId, String dynamicControlValue) {
		Excel2007FormatRulesObj excel2007FormatRulesObj = null;
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);		
		if (exportJobSettingObj != null) {
			excel2007FormatRulesObj = exportJobSettingObj.getExcel2007FormatRulesObj(dynamicControlValue);
		}
		
		return excel2007FormatRulesObj;
	}
	/**
	 * Returns the live set of taxonomy codes collected by exportExcel2007ItemData, or null when
	 * the job is unknown.
	 */
	public HashMap<String, String> getTaxonomyNodeMap(Long jobId) {
		ExportJobSettingObj exportJobSettingObj = exportJobCache.get(jobId);		
		if (exportJobSettingObj != null) {
			return exportJobSettingObj.getTaxonomyNodeMap();
		}
		
		return null;
	}
	
	//non-static attributes are left out when a dynamic attribute drives the export
	private static boolean okToInclude(BformatAttr dynamicAttr, BformatAttr attr) {
		// Without a dynamic attribute every attribute is included; with one, only attributes whose
		// static indicator is exactly 0 are dropped, and a null or any other value is kept.
		boolean result = true;
		if (dynamicAttr != null) {
			if (attr.getStaticInd() != null && attr.getStaticInd().intValue() == 0) {
				return false;
			}
		}
		return result;
	}
	
	/**
	 * Creates four fonts, four text styles and four date or timestamp styles inside the given
	 * workbook and stores them in the target object. The required variants add a fill pattern and
	 * a fill colour that the plain variants lack, and every style sets the same border widths and
	 * border colours.
	 */
	public void initExcel2007FormatRulesObj (SXSSFWorkbook wb, Excel2007FormatRulesObj excelFormatRulesObj) {
		// The fonts are set only to a 10 point height and a weight; no font name is set on them
		// here.
		excelFormatRulesObj.arial10Bold = (XSSFFont) wb.createFont();
		excelFormatRulesObj.arial10BoldRequired = (XSSFFont) wb.createFont();
		excelFormatRulesObj.arial10Normal = (XSSFFont) wb.createFont();
		excelFormatRulesObj.arial10NormalRequired = (XSSFFont) wb.createFont();
		excelFormatRulesObj.arial10Bold.setFontHeightInPoints((short) 10);
		excelFormatRulesObj.arial10Bold.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
		excelFormatRulesObj.arial10BoldRequired.setFontHeightInPoints((short) 10);
		excelFormatRulesObj.arial10BoldRequired.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
		excelFormatRulesObj.arial10Normal.setFontHeightInPoints((short) 10);
		excelFormatRulesObj.arial10Normal.setBoldweight(XSSFFont.BOLDWEIGHT_NORMAL);
		excelFormatRulesObj.arial10NormalRequired.setFontHeightInPoints((short) 10);
		excelFormatRulesObj.arial10NormalRequired.setBoldweight(XSSFFont.BOLDWEIGHT_NORMAL);
		
		excelFormatRulesObj.arial10BoldFormat = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.arial10BoldFormatRequired = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.arial10NormalFormat = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.arial10NormalFormatRequired = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.arial10BoldFormat.setFont(excelFormatRulesObj.arial10Bold);
		excelFormatRulesObj.arial10BoldFormat.setVerticalAlignment((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setAlignment((short) 2);
		excelFormatRulesObj.arial10BoldFormat.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormat.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormat.setBorderRight((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormat.setBorderTop((short) 1);
		excelFormatRulesObj.arial10BoldFormat.setTopBorderColor((short) 55);
		
		excelFormatRulesObj.arial10BoldFormatRequired.setFont(excelFormatRulesObj.arial10BoldRequired);
		excelFormatRulesObj.arial10BoldFormatRequired.setFillPattern((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setFillForegroundColor((short) 45); 
		
		excelFormatRulesObj.arial10BoldFormatRequired.setVerticalAlignment((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setAlignment((short) 2);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderRight((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10BoldFormatRequired.setBorderTop((short) 1);
		excelFormatRulesObj.arial10BoldFormatRequired.setTopBorderColor((short) 55);
		
		excelFormatRulesObj.arial10NormalFormat.setFont(excelFormatRulesObj.arial10Normal);
		excelFormatRulesObj.arial10NormalFormat.setVerticalAlignment((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setAlignment((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormat.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormat.setBorderRight((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormat.setBorderTop((short) 1);
		excelFormatRulesObj.arial10NormalFormat.setTopBorderColor((short) 55);
		
		excelFormatRulesObj.arial10NormalFormatRequired.setFont(excelFormatRulesObj.arial10NormalRequired);
		excelFormatRulesObj.arial10NormalFormatRequired.setFillPattern((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setFillForegroundColor((short) 45); 
		excelFormatRulesObj.arial10NormalFormatRequired.setVerticalAlignment((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setAlignment((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderBottom((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setBottomBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderLeft((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setLeftBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderRight((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setRightBorderColor((short) 55);
		excelFormatRulesObj.arial10NormalFormatRequired.setBorderTop((short) 1);
		excelFormatRulesObj.arial10NormalFormatRequired.setTopBorderColor((short) 55);
		
		// Date and timestamp patterns come from the configuration, with defaults "MM/dd/yyyy" and
		// "MM/dd/yyyy HH:mm:ss"; getFormat registers each pattern in the workbook and returns the
		// index shared by both styles of that kind.
		String dateFormatStr = env.getConfig("epim.external.date.format", "MM/dd/yyyy");
		String timestampFormatStr = env.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
		
		XSSFDataFormat dataFormat = (XSSFDataFormat)wb.createDataFormat();
		short dateFormatShort = dataFormat.getFormat(dateFormatStr);
		short timestampFormatShort = dataFormat.getFormat(timestampFormatStr);
		
		excelFormatRulesObj.dateCellNormalStyle = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.dateCellNormalStyle.setDataFormat(dateFormatShort);
		excelFormatRulesObj.dateCellNormalStyle.setFont(excelFormatRulesObj.arial10Normal);
		excelFormatRulesObj.dateCellNormalStyle.setVerticalAlignment((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setAlignment((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalStyle.setBorderRight((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalStyle.setBorderTop((short) 1);
		excelFormatRulesObj.dateCellNormalStyle.setTopBorderColor((short) 55);
		
		excelFormatRulesObj.dateCellNormalRequiredStyle = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.dateCellNormalRequiredStyle.setDataFormat(dateFormatShort);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setFont(excelFormatRulesObj.arial10NormalRequired);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setFillPattern((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setFillForegroundColor((short) 45); 
		excelFormatRulesObj.dateCellNormalRequiredStyle.setVerticalAlignment((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setAlignment((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderRight((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setBorderTop((short) 1);
		excelFormatRulesObj.dateCellNormalRequiredStyle.setTopBorderColor((short) 55);
		
		excelFormatRulesObj.timestampCellNormalStyle = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.timestampCellNormalStyle.setDataFormat(timestampFormatShort);
		excelFormatRulesObj.timestampCellNormalStyle.setFont(excelFormatRulesObj.arial10Normal);
		excelFormatRulesObj.timestampCellNormalStyle.setVerticalAlignment((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setAlignment((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalStyle.setBorderRight((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalStyle.setBorderTop((short) 1);
		excelFormatRulesObj.timestampCellNormalStyle.setTopBorderColor((short) 55);
		
		excelFormatRulesObj.timestampCellNormalRequiredStyle = (XSSFCellStyle) wb.createCellStyle();
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setDataFormat(timestampFormatShort);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setFont(excelFormatRulesObj.arial10NormalRequired);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setFillPattern((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setFillForegroundColor((short) 45); 
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setVerticalAlignment((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setAlignment((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderBottom((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBottomBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderLeft((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setLeftBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderRight((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setRightBorderColor((short) 55);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setBorderTop((short) 1);
		excelFormatRulesObj.timestampCellNormalRequiredStyle.setTopBorderColor((short) 55);
	
	}
	
	/**
	 * Per-job state stored in the job cache. It holds what the caller registered, plus the mutable
	 * export progress: the abort and first-written flags, the row and worksheet counters of the
	 * main workbook, the per-value counter maps of the dynamic workbooks, the dynamic workbook and
	 * style maps, and the taxonomy codes seen. It is an inner class so its constructor can call
	 * initExcel2007FormatRulesObj.
	 */
	private class ExportJobSettingObj {
		private BjobHistory exportHistoryVO;
		private MasterDetailObject masterDetailObject;
		private BuserPreference bUserPreference = null;
		private String[] projectionList;
		private Long projectionFlag;
		private ArrayList<CustomFormatAttrLanguage> attributeList;
		private boolean exportItemStateField ;
		private HashMap<Long, AttrSecurityObject> attributeSecurityMap;
		private PrintWriter exportFileWriter;
		private HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap;
		private PrintWriter logFileWriter;
		private String attachmentInd;
		private boolean aborted = false;
		/**
		 * Always overwritten by the constructor; the getter of the outer class returns 0, not this
		 * value, for an unknown job.
		 */
		private int exportFileFormat = 1;
		private WritableWorkbook exportExcelFileWriter;
		private SXSSFWorkbook exportExcel2007FileWriter;
		private String pendingRequestAsOfDate;
		/**
		 * Starts at 0, so the first getNextRow returns 1 and row 0 is left for the header.
		 */
		private int row = 0;
		private int worksheet = 0;
		private BlinkRelationship extendedLinkRel = null;
		private String taxonomyNodeValue = null;
		private String includeExtendedAttrsInd = null;
		private HashMap<Long, String> extendedAttrColumns = null;
		private String dbOutputTableName = null;
		HashMap<String, PrintWriter> taxNodeExportFileMap = null;
		ArrayList<String> additionalColumns = null;
		int itemCountInMainFile = 0;
		Hashtable<String, ?> fileWriterMap = null;
		BformatAttr dynamicAttr = null;
		Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap = null;
		/**
		 * Both per-value counter maps are created lazily, the first time a dynamic row or sheet is
		 * requested.
		 */
		HashMap<String, Long> excelRowMap = null;
		HashMap<String, Long> excelWorksheetMap = null;
		Long savedSetId = null;
		String encoding=null;
		boolean allSnapshotCols = false;
		String selectedLanguageExt=null;
		Blanguage selectedLanguage=null;
		int dataFormatInd = 0;
		private boolean isFirstWrittten = false;
		/**
		 * Created with the object and filled by getDynamicFileWriterForExcel2007, once for each
		 * new control value.
		 */
		Hashtable<String, Excel2007FormatRulesObj> dynamicExcel2007FormatRulesObjMap = new Hashtable<String, ExportJobSetting.Excel2007FormatRulesObj>();
		Excel2007FormatRulesObj excel2007FormatRulesObj = null;
		HashMap<String, String> taxonomyNodeMap = new HashMap<String, String>();
		boolean createZipFileFlag = true;
		Long jobObjectSetId = null;
		public ExportJobSettingObj(BjobHistory exportHistoryVO,
				MasterDetailObject masterDetailObject,
				BuserPreference bUserPreference,
				String[] projectionList,
				Long projectionFlag,				
				ArrayList<CustomFormatAttrLanguage> attributeList,
				HashMap<Long, AttrSecurityObject> attributeSecurityMap,
				boolean exportItemStateField,
				HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap,
				PrintWriter exportFileWriter, 
				PrintWriter logFileWriter,
				String attachmentInd,
				int exportFileFormat,
				WritableWorkbook exportExcelFileWriter,
				SXSSFWorkbook exportExcel2007FileWriter,
				String pendingRequestAsOfDate,
				BlinkRelationship extendedLinkRel,
				String taxonomyNodeValue,
				String includeExtendedAttrsInd,
				HashMap<Long, String> extendedAttrColumns,
				HashMap<String, PrintWriter> taxNodeExportFileMap,
				ArrayList<String> additionalColumns,
				String dbOutputTableName,
				BformatAttr dynamicAttr,
				Hashtable<String, ArrayList<BformatAttr>> dynamicControlValueMap) {
			this.exportHistoryVO = exportHistoryVO;
			this.masterDetailObject = masterDetailObject;
			this.bUserPreference = bUserPreference;
			this.projectionList = projectionList;
			this.projectionFlag = projectionFlag;
			this.attributeList = attributeList;
			this.attributeSecurityMap = attributeSecurityMap;
			this.exportItemStateField = exportItemStateField;
			this.exportFileWriter = exportFileWriter;
			this.exportLinksFileWriterMap = exportLinksFileWriterMap;
			this.logFileWriter = logFileWriter;
			this.attachmentInd = attachmentInd;
			this.exportFileFormat = exportFileFormat;
			this.exportExcelFileWriter = exportExcelFileWriter;
			this.exportExcel2007FileWriter = exportExcel2007FileWriter;
			this.pendingRequestAsOfDate = pendingRequestAsOfDate;
			this.extendedLinkRel = extendedLinkRel;
			this.taxonomyNodeValue = taxonomyNodeValue;
			this.includeExtendedAttrsInd = includeExtendedAttrsInd;
			this.extendedAttrColumns = extendedAttrColumns;
			this.taxNodeExportFileMap = taxNodeExportFileMap;
			this.additionalColumns = additionalColumns;
			this.dbOutputTableName = dbOutputTableName;
			this.dynamicAttr = dynamicAttr;
			this.dynamicControlValueMap = dynamicControlValueMap;
			// The default style set exists only when a main .xlsx workbook was given; otherwise
			// requesting the default set returns null.
			if (this.exportExcel2007FileWriter != null) {
				excel2007FormatRulesObj = new Excel2007FormatRulesObj();
				initExcel2007FormatRulesObj(this.exportExcel2007FileWriter, excel2007FormatRulesObj);
			}
		}
		public String getEncoding() {
			return encoding;
		}
		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}
		public String getSelectedLanguageExt() {
			return selectedLanguageExt;
		}
		public void setSelectedLanguageExt(String value) {
			this.selectedLanguageExt = value;
		}
		public Blanguage getSelectedLanguage() {
			return selectedLanguage;
		}
		public void setSelectedLanguage(Blanguage value) {
			this.selectedLanguage = value;
		}
		public void setDataFormatInd(int dataFormatInd){
			this.dataFormatInd = dataFormatInd;
		}
		public int getDataFormatInd(){
			return this.dataFormatInd;
		}
		/**
		 * Per-value row counter: the first request for a value returns 1, and each later request
		 * returns one more. After a sheet rollover the stored 0 makes the next request return 1
		 * again.
		 */
		public int getNextDynamicExcelRow(String dynamicAttr) {
			if (excelRowMap == null) {
				excelRowMap = new HashMap<String, Long>();
			}
			
			//0 is the headers  row
			Long nextRowNum = excelRowMap.get(dynamicAttr);
			if (nextRowNum != null) {
				int nextRow = nextRowNum.intValue();
				nextRow++;
				excelRowMap.put(dynamicAttr, new Long(nextRow));
				return nextRow;
			} else {
				excelRowMap.put(dynamicAttr, new Long(1));
				return 1;
			}
		}
		/**
		 * Moves a value to its next sheet and resets its row counter to 0. It relies on
		 * excelRowMap already existing, which the export loops ensure by always asking for a row
		 * before they ask for a new sheet.
		 */
		public int getNextDynamicExcelWorksheet(String dynamicAttr) {
			if (excelWorksheetMap == null) {
				excelWorksheetMap = new HashMap<String, Long>();
			}
			
			excelRowMap.put(dynamicAttr, new Long(0));
			Long nextWksheetNum = excelWorksheetMap.get(dynamicAttr);
			if (nextWksheetNum != null) {
				int nextWk = nextWksheetNum.intValue();
				nextWk++;
				excelWorksheetMap.put(dynamicAttr, new Long(nextWk));
				return nextWk;
			} else {
				excelWorksheetMap.put(dynamicAttr, new Long(1));
				return 1;
			}
		}
		/**
		 * A value not seen before is recorded at sheet 0 and reported as sheet 0.
		 */
		public int getCurrentDynamicExcelWorksheet(String dynamicAttr) {
			if (excelWorksheetMap == null) {
				excelWorksheetMap = new HashMap<String, Long>();
			}

			Long nextWksheetNum = excelWorksheetMap.get(dynamicAttr);
			if (nextWksheetNum != null) {
				return nextWksheetNum.intValue();
			} else {
				excelWorksheetMap.put(dynamicAttr, new Long(0));
				return 0;
			}
		}
		
		public BformatAttr getDynamicAttr() {
			return dynamicAttr;
		}
		public Long getSavedSetId() {
			return savedSetId;
		}
		public void setSavedSetId(Long val) {
			savedSetId = val;
		}
		
		public boolean getAllSnapshotCols() {
			return allSnapshotCols;
		}
		public void setAllSnapshotCols(boolean val) {
			allSnapshotCols = val;
		}
		
		public Hashtable<String, ArrayList<BformatAttr>> getDynamicControlValueMap() {
			return dynamicControlValueMap;
		}
		public void setDynamicControlValueMap(Hashtable<String, ArrayList<BformatAttr>> map) {
			this.dynamicControlValueMap = map;
		}
		public Hashtable<String, ?> getFileWriterMap() {
			return fileWriterMap;
		}
		public void setFileWriterMap(Hashtable<String, ?> map) {
			fileWriterMap = map;
		}
		public ArrayList<String> getAdditionalColumns() {
			return additionalColumns;
		}
		public HashMap<Long, String> getExtendedAttrColumns() {
			return extendedAttrColumns;
		}
		public HashMap<String, PrintWriter> getTaxNodeExportFileMap() {
			return taxNodeExportFileMap;
		}
		public void setTaxNodeExportFileMap(HashMap<String, PrintWriter> value) {
			taxNodeExportFileMap = value;
		}
		public BlinkRelationship getExtendedLinkRel() {
			return extendedLinkRel;
		}
		
		public PrintWriter getLogFileWriter() {
			return logFileWriter;
		}
		
		public PrintWriter getExportFileWriter() {
			return exportFileWriter;
		}		
		
		public HashMap<BlinkRelationship, PrintWriter> getExportLinksFileWriterMap() {
			return exportLinksFileWriterMap;
		}

		public MasterDetailObject getMasterDetailObject() {
			return masterDetailObject;
		}

		public BjobHistory getExportHistoryVO() {
			return exportHistoryVO;
		}
		
		public void incrementItemCountInMainFile() {
			itemCountInMainFile++;
		}
		
		public void decrementItemCountInMainFile() {
			itemCountInMainFile--;
		}
		
		public int getItemCountInMainFile() {
			return itemCountInMainFile;
		}
		
		/**
		 * Adds to the count stored in the history record and writes the new total back, with null
		 * counted as 0; for example a stored 40 plus 10 gives 50.
		 */
		public void updateExportHistoryCount(long proccesedItems) {
			proccesedItems = proccesedItems + (exportHistoryVO.getProcessingCount()!=null?exportHistoryVO.getProcessingCount().longValue():0);
			exportHistoryVO.setProcessingCount(new Long(proccesedItems));
		}
		
		/**
		 * Same as the processing count, applied to the item error count of the history record.
		 */
		public void updateExportHistoryErrorCount(long errorItems) {
			errorItems = errorItems + (exportHistoryVO.getNumItemErrors()!=null?exportHistoryVO.getNumItemErrors().longValue():0);
			exportHistoryVO.setNumItemErrors(new Long(errorItems));
		}

		public BuserPreference getBUserPreference() {
			return bUserPreference;
		}		
		
		public Long getProjectionFlag() {
			return projectionFlag;
		}
		
		public String[] getProjectionList() {
			return projectionList;
		}
		
		public ArrayList<CustomFormatAttrLanguage> getAttributeList() {
			return attributeList;
		}

		public boolean isExportItemStateField() {
			return exportItemStateField;
		}
		public HashMap<Long, AttrSecurityObject> getAttributeSecurityMap() {
			return attributeSecurityMap;
		}
		public String getDbOutputTableName() {
			return dbOutputTableName;
		}
		public String getAttachmentInd() {
			return attachmentInd;
		}
		public String getIncludeExtendedAttrsInd() {
			return includeExtendedAttrsInd;
		}
		public String getPendingRequestAsOfDate() {
			return pendingRequestAsOfDate;
		}
		public boolean isAborted() {
			return aborted;
		}
		public void abort() {
			aborted = true;
		}
		public int getExportFileFormat() {
			return exportFileFormat;
		}
		public WritableWorkbook getExportExcelFileWriter() {
			return exportExcelFileWriter;
		}
		public SXSSFWorkbook getExportExcel2007FileWriter() {
			return exportExcel2007FileWriter;
		}
		
		
		/**
		 * Not synchronized itself; the outer methods that call it are synchronized on the shared
		 * instance.
		 */
		public int getNextRow() {
			row++;
			return row;
		}
		
		/**
		 * Resetting the row to 0 here means the following getNextRow returns 1 on the new sheet.
		 */
		public int getNextWorksheet() {
			worksheet++;
			row = 0;
			return worksheet;
		}
		
		public int getCurrentWorksheet() {
			return worksheet;
		}
		
		public HashMap<String, String> getTaxonomyNodeMap() {
			return taxonomyNodeMap;
		}
		
		/**
		 * An empty string is treated like null, so both select the job's default style set.
		 */
		public Excel2007FormatRulesObj getExcel2007FormatRulesObj(String dynamicAttrVal) {
			if (dynamicAttrVal == null || dynamicAttrVal.equals("")) {
				return this.excel2007FormatRulesObj;
			} else {
				return dynamicExcel2007FormatRulesObjMap.get(dynamicAttrVal);
			}
		}
		
		public Hashtable<String, Excel2007FormatRulesObj> getDynamicExcel2007FormatRulesObjMap() {
			return this.dynamicExcel2007FormatRulesObjMap;
		}
		
		
		public boolean isFirstWrittten() {
			return isFirstWrittten;
		}
		/**
		 * Returns true only when the flag goes from false to true, and false on every later call;
		 * the flag is never cleared in this class.
		 */
		public boolean setFirstWrittten() {
			boolean ischanging = false;
			if(isFirstWrittten) {
				ischanging = false;
			} else {
				ischanging = true;
			}
			isFirstWrittten=true;
			return ischanging;
		}
		public boolean getCreateZipFileFlag() {
			return createZipFileFlag;
		}
		public void setCreateZipFileFlag(boolean createZipFileFlag) {
			this.createZipFileFlag = createZipFileFlag;
		}
		public Long getJobObjectSetId() {
			return jobObjectSetId;
		}
		public void setJobObjectSetId(Long value) {
			this.jobObjectSetId = value;
		}
	}	
}
