/*
 * Holds the metadata and working state for writing rows into one database table. That covers its
 * column names, two-way maps between field names, column names and column positions, primary-key
 * names and values, and the prepared insert and key statements. Callers fill it through setters
 * and put methods, then read the same live collections back while inserting. It also counts
 * inserted rows and remembers the last new-record line number. Both constructors run initMaps, so
 * the name and position maps and the size-bounded cache are never null after construction. Other
 * TableColumnInfo objects can be attached as an overflow list.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;

public class TableColumnInfo
{
    //don't hold on to too much...   
	private int CACHE_SIZE = 10000;
	
    private String tableName = "";
    private long lastNewRecordLineNum = 0;
    private Long parentIcd = null;
    private long rowsInserted = 0L;        
	private Long profileId = null;
    private Long repositoryId = null; 
    
    private ArrayList<String> columnNameList = new ArrayList<String>();
    private ArrayList<String> nonPriKeyNamesList = new ArrayList<String>();
    
    private HashMap<Long,String> priKeyNames = new HashMap<Long,String>();
    private HashMap<String,String> priKeyValues = new HashMap<String,String>();
    private PreparedStatement insertSt = null;  
    private PreparedStatement insertStSparseCols = null;  
    private PreparedStatement priKeySt = null;  
    private HashMap<String,String> columnFnameNameMap = new HashMap<String,String>(); 
    private HashMap<String,String> columnNameFnameMap = new HashMap<String,String>(); 
    private HashMap<Long,String> columnPositionNameMap = new HashMap<Long,String>();
    private HashMap<String,String> repeatableColNames = new HashMap<String,String>();
    /**
     * Left null here on purpose; initMaps creates it, so it is non-null after either constructor.
     */
    private HashMap<String,Long> columnNamePositionMap = null;
    /**
     * formatAttrMap and dataTypeMap stay null until their setters are called, unlike the maps that
     * initMaps creates.
     */
    private HashMap<String,BformatAttr> formatAttrMap = null;
    private HashMap<String,String> dataTypeMap = null;
    private boolean hasDynamicAttrs = false;
    private ArrayList<String> priKeyJoinToAutoGenList = new ArrayList<String>();
    private ArrayList<String> priKeyJoinColList = new ArrayList<String>();
    
    /**
     * Created lazily by addToOverflowTciList, so getOverflowTciList returns null until the first
     * add or set.
     */
    private ArrayList<TableColumnInfo> overflowTciList = null;     
    private Cache<String,String> colFnameSourceNameMap = null;
    
    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up here.
     */
    public TableColumnInfo(String tableName,ArrayList<String> columnNameList){
        super();
        this.tableName = tableName;
        this.columnNameList = columnNameList;
        
        initMaps();
    }
    
    /**
     * Replaces the four maps built by the field initializers with new empty ones and builds the
     * cache. The cache evicts entries once it holds more than CACHE_SIZE of them, and
     * initialCapacity only presizes it. The two-argument constructor calls this after setting
     * columnNameList, which this method does not touch.
     */
    private void initMaps(){
    	colFnameSourceNameMap = Caffeine.newBuilder()
    			.maximumSize(CACHE_SIZE)
    			.initialCapacity(1000)
    			.build();
    	columnNamePositionMap = new HashMap<String,Long>();
        columnPositionNameMap = new HashMap<Long,String>();
        columnFnameNameMap = new HashMap<String,String>(); 
        columnNameFnameMap = new HashMap<String,String>(); 
    }
    
    /**
     * Leaves tableName as the empty string and columnNameList empty until the setters are used.
     */
    public TableColumnInfo(){
        super();
        initMaps();
    }

    public void addToOverflowTciList(TableColumnInfo tci){
    	if(overflowTciList == null){
    		overflowTciList = new ArrayList<TableColumnInfo>();
    	}
    	overflowTciList.add(tci);
    }
    
    public boolean getHasDynamicAttrs(){
    	return hasDynamicAttrs;
    }
    
    public void setHasDynamicAttrs(boolean value){
    	hasDynamicAttrs = value;
    }
    
    public HashMap<String,String> getDataTypeMap(){
    	return dataTypeMap;
    }
    
    public void setDataTypeMap(HashMap<String,String> value){
    	dataTypeMap = value;
    }
    
    public HashMap<String,BformatAttr> getFormatAttrMap(){
    	return formatAttrMap;
    }
    
    public void setFormatAttrMap(HashMap<String,BformatAttr> value){
    	formatAttrMap = value;
    }
    
    public long getLastNewRecordLineNum() {
        return lastNewRecordLineNum;
    }

    public void setLastNewRecordLineNum(long value) {
        this.lastNewRecordLineNum = value;
    }
    
    public Long getRepositoryId(){
		return repositoryId;
	}

	public void setRepositoryId(Long value){
		repositoryId = value;
	}
	
    public Long getProfileId(){
		return profileId;
	}

	public void setProfileId(Long value){
		profileId = value;
	}
	
    public long getRowsInserted() {
        return rowsInserted;
    }
    
    /**
     * setRowsInserted can reset the count that this method advances one row at a time.
     */
    public void incrementRowsInserted() {
        rowsInserted += 1;
    }
    
    public void setRowsInserted(long value) {
        this.rowsInserted = value;
    }
    
	public Long getParentIcd(){
		return parentIcd;
	}

	public void setParentIcd(Long value){
		parentIcd = value;
	}
	
	public ArrayList<TableColumnInfo> getOverflowTciList(){
		return overflowTciList;
	}

	public void setOverflowTciList(ArrayList<TableColumnInfo> value){
		overflowTciList = value;
	}
	
	/**
	 * Like the other collection getters here, this returns the live object, so changes made by the
	 * caller alter this instance's state.
	 */
	public ArrayList<String> getColumnNameList(){
		return columnNameList;
	}
	
	public ArrayList<String> getNonPriKeyNamesList(){
		return nonPriKeyNamesList;
	}

	public void setNonPriKeyNamesList(ArrayList<String> value){
		nonPriKeyNamesList = value;
	}
	
	public HashMap<String,String> getRepeatableColNames(){
		return repeatableColNames;
	}

	public void setRepeatableColNames(HashMap<String,String> value){
		repeatableColNames = value;
	}
	
	public HashMap<String,String> getColumnFnameNameMap(){
		return columnFnameNameMap;
	}
	
	public void putToColumnFnameNameMap(String key, String value){
		columnFnameNameMap.put(key, value);
	}

	public void setColumnFnameNameMap(HashMap<String,String> map){
		columnFnameNameMap = map;
	}
	
	public HashMap<String,String> getColumnNameFnameMap(){
		return columnNameFnameMap;
	}
	
	public void putToColumnNameFnameMap(String key, String value){
		columnNameFnameMap.put(key, value);
	}

	public void setColumnNameFnameMap(HashMap<String,String> map){
		columnNameFnameMap = map;
	}
	
	/**
	 * A key put earlier may already have been evicted once the cache passed its size bound, so
	 * readers must handle a missing value.
	 */
	public Cache<String,String> getColFnameSourceNameMap(){
		return colFnameSourceNameMap;
	}
	
	public void putToColFnameSourceNameMap(String key, String value){
		colFnameSourceNameMap.put(key, value);
	}

	public HashMap<Long,String> getColumnPositionNameMap(){
		return columnPositionNameMap;
	}
	
	public void putToColumnPositionNameMap(Long key, String value){
		columnPositionNameMap.put(key, value);
	}

	public void setColumnPositionNameMap(HashMap<Long,String> map){
		columnPositionNameMap = map;
	}
	
	public HashMap<String,Long> getColumnNamePositionMap(){
		return columnNamePositionMap;
	}
	
	public void putToColumnNamePositionMap(String key, Long value){
		columnNamePositionMap.put(key, value);
	}

	public void setColumnNamePositionMap(HashMap<String,Long> map){
		columnNamePositionMap = map;
	}
	
    public String getTableName(){
        return tableName;
    }  
    
    public void setTableName(String value){
        this.tableName = value;
    } 
    
    public PreparedStatement getInsertStatement(){
        return insertSt;
    }
    
    public void setInsertStatement(PreparedStatement st){
        this.insertSt = st;
    } 
    
    public PreparedStatement getInsertStatementSparseCols(){
        return insertStSparseCols;
    }
    
    public void setInsertStatementSparseCols(PreparedStatement st){
        insertStSparseCols = st;
    } 
    
    /**
     * Any exception from close is ignored, and insertSt keeps pointing at the closed statement.
     * This method does not touch insertStSparseCols.
     */
    public void closeInsertStatement(){
        if (insertSt != null){
            try{
                insertSt.close();
            }catch (Exception e){
            }
        }
    }
    
    public PreparedStatement getPriKeyStatement(){
        return priKeySt;
    }
    
    public void setPriKeyStatement(PreparedStatement st){
        this.priKeySt = st;
    }
    
    /**
     * Ignores close failures in the same way, and leaves priKeySt set to the closed statement.
     */
    public void closePriKeyStatement(){
        if (priKeySt != null){
            try{
                priKeySt.close();
            }catch (Exception e){
            }
        }
    }
    
    public HashMap<Long,String> getPriKeyNames (){
        return priKeyNames;
    }
    
    public void setPriKeyNames(HashMap<Long,String> value){
        priKeyNames = value;
    }
    
    public HashMap<String, String> getPriKeyValues(){
        return priKeyValues;
    }  
    
    public void setPriKeyValues(HashMap<String,String> value){
        this.priKeyValues = value;
    } 

    /**
     * Needed because setPriKeyValues can store null; in that case this method does nothing.
     */
    public void clearPriKeyValues(){
        if (priKeyValues != null)
        	priKeyValues.clear();
    }

	public void setColumnNameList(ArrayList<String> value) {
		this.columnNameList = value;
	}
	
    /**
     * This list and priKeyJoinColList are created with the object and have no setter, so the add
     * methods always find a list.
     */
    public ArrayList<String> getPriKeyJoinToAutoGenList(){
        return priKeyJoinToAutoGenList;
    }  
    
    public void addToPriKeyJoinToAutoGenList(String value){
        priKeyJoinToAutoGenList.add(value);
    } 
    
    public ArrayList<String> getPriKeyJoinColList(){
        return priKeyJoinColList;
    }  
    
    public void addToPriKeyJoinColList(String value){
    	priKeyJoinColList.add(value);
    } 
    
}
