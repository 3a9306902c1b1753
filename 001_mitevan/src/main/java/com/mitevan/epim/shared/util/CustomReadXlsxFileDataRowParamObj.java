/*
 * Holds the mutable state shared while the rows of one import file are read: the JDBC connection
 * and prepared statements, the Hibernate session, the row counters and the column lookup maps.
 * setParamObjForSimpleImport and setParamObjForImportConfig each fill the fields for one import
 * mode and set isImportConfig to match. An initDataSetup overload then builds the per-table lookup
 * structures through DsnFacade.fillDataSetup. The two-map overload reads colNamePositionMap and
 * columnMap, which only setParamObjForImportConfig assigns, so that setter has to run before it.
 * Every field is public and unsynchronized, so one instance serves one reading pass at a time.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.catalog.util.ColumnData;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;

import org.hibernate.Session;

/**
 * Parameter object holding the state shared while reading data rows of an import file.
 */
public class CustomReadXlsxFileDataRowParamObj {
	
	/**
	 * True only after setParamObjForImportConfig; setParamObjForSimpleImport sets it back to
	 * false.
	 */
	public boolean isImportConfig = false;
	public Session session = null;

    public BfileDefinition fileDef = null;
    public ArrayList<BpltRmtTableColumn> cols = null;
    public HashMap<String, BformatAttr> formatAttrMap = null;
    public PrintWriter logFileWriter = null;
    public Long jobId = null;
    public PreparedStatement st = null;
    public Connection conn = null;
    public ImportOptionsObj options = null;
    public HashMap<String, Long> fileLayoutMappingMap = null;
    public HashMap<String, String> fileLayoutMappingDataTypeMap = null;
    public boolean useDataTypeInsert = false;
    public PreparedStatement siroStmt = null;
    public Bsession bsession = null;
    public PreparedStatement st3 = null;
    public PreparedStatement errorSiroStmt = null;
    /**
     * Neither setter assigns siroRowsInserted, so it keeps its value when the object is set up
     * again.
     */
    public long rowsProcessed = 0;
    public long rowsInserted = 0;
    public long siroRowsInserted = 0;
    public long accumulatedProcessedSize = 0;
    public int numRowsPerCommit = 0;
    public int numColumnsInHeader = 0;
    public long totalRowsInserted = 0;
    public boolean doAnyDataChecking = false;
    /**
     * Starts as an empty map, but both setters replace it with the caller's map, and the
     * single-table initDataSetup replaces it with the map from the options.
     */
    public HashMap<Long,String> colPositionNameMap = new HashMap<Long,String>();
    public boolean doInit = false;
    public EPIMInternalCatalogValidator validator = null;
    public boolean done = false;
    // maximum number of entries kept in the primary key cache
    private static long PK_CACHE_SIZE = 5000000;
    
    /**
     * The fields from here to colNamePositionMap are assigned only by setParamObjForImportConfig.
     * A simple-import setup leaves any values from an earlier import-config setup in place.
     */
    public BimportConfig importConfig = null;
    public OrderedHashMap<String, String> attrNamesMap = null;
    public ImportOptionsObj importOptions = null;
    public HashMap<String, ArrayList<String>> priKeyMap = null;
    public HashMap<String, ArrayList<String>> nonPriKeyMap = null;
    public HashMap<String, String> autoSequenceMap = null;
    public HashMap<String, BformatAttr> columnMap = null;
    public HashMap<String, Long> colNamePositionMap = null;
    public HashMap<Long,String> previousRowValues = null;
    /**
     * Built only by the two-map initDataSetup. The single-table overload leaves it unchanged, so
     * it stays null unless that overload has run.
     */
    public Cache<String, String> pkCache = null;

    /**
     * The count of entries in icdOrderMap, or 1 for single-table setup. It gives the length of
     * icdNodeObjArray and tciArray.
     */
    public int numIcds = 0;
    public HashMap<Long, ICDNodeObj> icdOrderMap = null;
    public ICDNodeObj[] icdNodeObjArray = null;
    public TableColumnInfo[] tciArray = null;
    /**
     * This list and columnDataMapList start empty in each initDataSetup call and are filled in
     * place by DsnFacade.fillDataSetup.
     */
    public ArrayList<HashMap<Long, Long>> priKeySourceColMapList = null;
    public ArrayList<HashMap<String, ColumnData>> columnDataMapList = null;
    public HashMap<Long,TableColumnInfo> importConfigUpdatesTableMap = null;

    /**
     * Sets the object up for a simple import. Each argument is stored by reference, so the maps
     * and statements are shared with the caller and are not copied.
     */
    public void setParamObjForSimpleImport(BfileDefinition fileDef, 
    									   ArrayList<BpltRmtTableColumn> cols, 
    									   HashMap<String, BformatAttr> formatAttrMap, 
    									   PrintWriter logFileWriter, 
    									   Long jobId, 
    									   PreparedStatement st, 
    									   Connection conn, 
    									   ImportOptionsObj options, 
    									   HashMap<String, Long> fileLayoutMappingMap, 
    									   HashMap<String, String> fileLayoutMappingDataTypeMap, 
    									   boolean useDataTypeInsert, 
    									   PreparedStatement siroStmt, 
    									   Bsession bsession, 
    									   Session session,
    									   PreparedStatement st3,
    									   PreparedStatement errorSiroStmt,
    									   long rowsProcessed, 
    									   long rowsInserted, 
    									   long accumulatedProcessedSize, 
    									   int numRowsPerCommit, 
    									   int numColumnsInHeader, 
    									   long totalRowsInserted, 
    									   boolean doAnyDataChecking, 
    									   HashMap<Long,String> colPositionNameMap, 
    									   boolean doInit, 
    									   EPIMInternalCatalogValidator validator, 
    									   boolean done) {
    	
    	// Marks the simple-import mode before any other field is set.
    	this.isImportConfig = false;
    	this.previousRowValues = null; //re-initialize
    	
    	this.fileDef = fileDef;
    	this.cols = cols;
    	this.formatAttrMap = formatAttrMap;
    	this.logFileWriter = logFileWriter;
    	this.jobId = jobId;
    	this.st = st;
    	this.conn = conn;
    	this.options = options;
    	this.fileLayoutMappingMap = fileLayoutMappingMap;
    	this.fileLayoutMappingDataTypeMap = fileLayoutMappingDataTypeMap;
    	this.useDataTypeInsert = useDataTypeInsert;
    	this.siroStmt = siroStmt;
    	this.bsession = bsession; 
    	this.session = session;
    	this.st3 = st3;
    	this.errorSiroStmt = errorSiroStmt;
    	this.rowsProcessed = rowsProcessed;
    	this.rowsInserted = rowsInserted;
    	this.accumulatedProcessedSize = accumulatedProcessedSize;
    	this.numRowsPerCommit = numRowsPerCommit;
    	this.numColumnsInHeader = numColumnsInHeader;
    	this.totalRowsInserted = totalRowsInserted;
    	this.doAnyDataChecking = doAnyDataChecking;
    	// Replaces the map made at declaration with the caller's map, so later writes go to the
    	// caller's map.
    	this.colPositionNameMap = colPositionNameMap;
    	this.doInit = doInit;
    	this.validator = validator;
    	this.done = done;
    }
    
    /**
     * Sets up the primary key cache and the per-ICD lookup structures.
     * @param importConfigUpdatesTableMap
     * @param icdOrderMap
     * @throws Exception
     */
    public void initDataSetup(HashMap<Long,TableColumnInfo> importConfigUpdatesTableMap, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {
    	
        // Builds a new cache on every call, so keys cached in an earlier pass are dropped.
        // Caffeine evicts entries once the count goes past PK_CACHE_SIZE (5000000), and it starts
        // sized for 1000 entries.
        pkCache = Caffeine.newBuilder().maximumSize(PK_CACHE_SIZE).initialCapacity(1000).build();
    	
    	this.importConfigUpdatesTableMap = importConfigUpdatesTableMap;
    	this.icdOrderMap = icdOrderMap;
        // The arrays are sized from this count. For example, an icdOrderMap with 3 entries gives
        // two arrays of length 3, which fillDataSetup fills by position.
        numIcds = this.icdOrderMap.size();
        icdNodeObjArray = new ICDNodeObj[numIcds];
        tciArray = new TableColumnInfo[numIcds];
        priKeySourceColMapList = new ArrayList<HashMap<Long, Long>>();
        columnDataMapList = new ArrayList<HashMap<String, ColumnData>>();
        // Passes this.colNamePositionMap and this.columnMap as they stand, so
        // setParamObjForImportConfig must already have set them.
        DsnFacade.getInstance().fillDataSetup(this.icdOrderMap, importConfigUpdatesTableMap, this.colNamePositionMap, icdNodeObjArray, tciArray, priKeySourceColMapList, columnDataMapList, this.columnMap);
    	
    }
    
    /**
     * Sets up the lookup structures for a single table.
     * @param tci
     * @param options
     * @throws Exception
     */
    public void initDataSetup(TableColumnInfo tci, ImportOptionsObj options) throws Exception {
    	
    	// Both column maps come from the options and overwrite whatever a setter stored before.
    	this.colNamePositionMap = options.getColFNameToPositionMap();
    	this.colPositionNameMap = options.getColPositionToFNameMap();
    	// Only tciArray is reallocated. icdNodeObjArray and pkCache keep any values from an
    	// earlier two-map setup.
    	this.numIcds = 1;
        tciArray = new TableColumnInfo[1];
        priKeySourceColMapList = new ArrayList<HashMap<Long, Long>>();
        columnDataMapList = new ArrayList<HashMap<String, ColumnData>>();
        // Passes this.columnMap as it stands, so it sees the map last stored by
        // setParamObjForImportConfig.
        DsnFacade.getInstance().fillDataSetup(tci, colNamePositionMap, tciArray, priKeySourceColMapList, columnDataMapList, this.columnMap, options);
    	
    }
    
    /**
     * Sets the object up for an import driven by an import configuration. Fields used only by
     * simple import, such as cols, formatAttrMap, the file-layout maps, validator and
     * errorSiroStmt, are not touched and keep their earlier values.
     */
    public void setParamObjForImportConfig(BfileDefinition fileDef, 
    									   PrintWriter logFileWriter, 
    									   Long jobId, 
    									   PreparedStatement st, 
    									   Connection conn, 
    									   Bsession bsession, 
    									   Session session,
    									   PreparedStatement st3,
    									   PreparedStatement siroStmt, 
    									   long rowsProcessed, 
    									   long rowsInserted, 
    									   long accumulatedProcessedSize, 
    									   int numRowsPerCommit, 
    									   int numColumnsInHeader, 
    									   long totalRowsInserted, 
    									   boolean doAnyDataChecking, 
    									   HashMap<Long,String> colPositionNameMap, 
    									   boolean doInit, 
    									   boolean done, 
    									   BimportConfig importConfig, 
    									   OrderedHashMap<String, String> attrNamesMap, 
    									   ImportOptionsObj importOptions, 
    									   HashMap<String, ArrayList<String>> priKeyMap, 
    									   HashMap<String, ArrayList<String>> nonPriKeyMap, 
    									   HashMap<String, String> autoSequenceMap, 
    									   HashMap<String, BformatAttr> columnMap,
    									   HashMap<String, Long> colNamePositionMap) {
    	
    	this.isImportConfig = true;
    	this.previousRowValues = null; //re-initialize
    	
    	this.fileDef = fileDef;
    	this.logFileWriter = logFileWriter;
    	this.jobId = jobId;
    	this.st = st;
    	this.conn = conn;
    	this.bsession = bsession;
    	this.session = session;
    	this.st3 = st3;
    	this.siroStmt = siroStmt;
    	this.rowsProcessed = rowsProcessed;
    	this.rowsInserted = rowsInserted;
    	this.accumulatedProcessedSize = accumulatedProcessedSize;
    	this.numRowsPerCommit = numRowsPerCommit;
    	this.numColumnsInHeader = numColumnsInHeader;
    	this.totalRowsInserted = totalRowsInserted;
    	this.doAnyDataChecking = doAnyDataChecking;
    	this.colPositionNameMap = colPositionNameMap;
    	this.doInit = doInit;
    	this.done = done;
    	this.importConfig = importConfig;
    	this.attrNamesMap = attrNamesMap;
    	this.importOptions = importOptions;
    	// Points options at the same object as importOptions, so code that reads options works in
    	// both modes.
    	this.options = importOptions;
    	this.priKeyMap = priKeyMap;
    	this.nonPriKeyMap = nonPriKeyMap;
    	this.autoSequenceMap = autoSequenceMap;
    	this.columnMap = columnMap;
    	this.colNamePositionMap = colNamePositionMap;
    }
}
