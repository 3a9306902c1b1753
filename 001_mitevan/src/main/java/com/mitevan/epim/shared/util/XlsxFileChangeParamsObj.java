/*
 * Holds the settings for one change run on an xlsx workbook: a source path, a target path, an
 * encoding, and a list of string maps with one map per data file, each keyed by the DATA_*
 * constants. The object is built from fields, from a JSONObject that uses the same key constants,
 * or empty and then filled by setters. toJSONObject writes the same shape back, so the JSON
 * constructor and toJSONObject round-trip. Every JSON read goes through getJsonValByKey, and the
 * conversion helpers catch and print exceptions instead of throwing them.
 */
package com.mitevan.epim.shared.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class XlsxFileChangeParamsObj {
	
	/**
	 * The string values, not the constant names, are the JSON keys that the JSON constructor reads
	 * and toJSONObject writes.
	 */
	public static final String XLSX_SRC_FILE_PATH="originalStaticTemplatePath";
	public static final String XLSX_TARGET_FILE_PATH="targetPostProcesseFilePath";
	public static final String XLSX_FILE_ENCODING="xlsxFileEncoding";
	
	/**
	 * These keys serve both each per-data-file map and each JSON object in the
	 * DATA_FILE_DELTA_INFO_MAP_LIST array, so a map converts to JSON key for key.
	 */
	public static final String DATA_FILE_TYPE="dataFileType";
	public static final String DATA_FILE_PATH="dataFilePath";
	public static final String DATA_FILE_ENCODING="dataFileEncoding";
	public static final String DATA_FILE_DELIM="dataFileDelim";
	public static final String DATA_APPLY_SHEET_NUM="targetTableAreaSheetNum";
	public static final String DATA_APPLY_DIRECTION="recordFillDirection";
	public static final String DATA_APPLY_START_CELL_REF="targetTableAreaStartCellRef";
	public static final String DATA_APPLY_END_CELL_REF="targetTableAreaEndCellRef";
	
	public static final String DATA_FILE_DELTA_INFO_MAP_LIST="dataFileDeltaInfoMapList";
	
	
	private String xlsxSrcFilePath	= "";
	private String xlsxTargetFilePath = "";
	private String xlsxFileEncoding	= "";
	
	/**
	 * Starts empty, so an object built with the no-argument constructor serialises to an empty
	 * array.
	 */
	private ArrayList<HashMap<String,String>> dataFileDeltaInfoMapList=new ArrayList<HashMap<String,String>>(); 
		
	public XlsxFileChangeParamsObj() {
		
	}
	
	/**
	 * Stores the given list itself rather than a copy, so later changes by the caller show up here
	 * and in toJSONObject.
	 */
	public XlsxFileChangeParamsObj(String my_xlsxSrcFilePath, String my_xlsxTargetFilePath,
			String my_xlsxFileEncoding,
			ArrayList<HashMap<String,String>> my_dataFileDeltaInfoMapList) {
		super();
		this.xlsxSrcFilePath = my_xlsxSrcFilePath;
		this.xlsxTargetFilePath = my_xlsxTargetFilePath;
		this.xlsxFileEncoding = my_xlsxFileEncoding;
		
		this.dataFileDeltaInfoMapList = my_dataFileDeltaInfoMapList;
		
	}
	
	/**
	 * Missing top-level values become empty strings, and a missing or empty array gives an empty
	 * list. A null jsonObj does not throw: the helpers catch the exception and leave every field
	 * empty.
	 */
	public XlsxFileChangeParamsObj(JSONObject jsonObj) {
		this.xlsxSrcFilePath = getJsonValByKey(jsonObj, XLSX_SRC_FILE_PATH);
		this.xlsxTargetFilePath = getJsonValByKey(jsonObj, XLSX_TARGET_FILE_PATH);
		this.xlsxFileEncoding = getJsonValByKey(jsonObj, XLSX_FILE_ENCODING);
		
		this.dataFileDeltaInfoMapList = convertDataFileDeltaInfoMapListFromJsonObj(jsonObj);
		
	}
	
	/**
	 * Returns the value's toString, so a number 3 gives "3" and a nested object gives its JSON
	 * text. A missing key or any exception gives an empty string, and a JSON null gives "null"
	 * because org.json stores it as JSONObject.NULL.
	 */
	public static String getJsonValByKey(JSONObject jsonObj, String key) {
		String val="";
		try {
			if(jsonObj.has(key)) {
				Object obj = jsonObj.get(key);
				if(obj!=null ) {
					val = obj.toString();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return val;
	}
	
	/**
	 * Values are stored as given, so a null argument becomes a null entry, which
	 * convertDataFileDeltaInfoMapToJsonObj leaves out of the JSON.
	 */
	public static HashMap<String,String>  createDataFileDeltaInfoMap(
			String my_dataFileType, String my_dataFilePath, String my_dataFileEncoding,
			String my_dataFileDelim, String my_dataApplySheetNum, String my_dataApplyDerection,
			String my_dataApplyStartCellRef, String my_dataApplyEndCellRef){
		
		HashMap<String,String> newDataFileDeltaInfoMap = new HashMap<String,String>();
		newDataFileDeltaInfoMap.put(DATA_FILE_TYPE, my_dataFileType);
		newDataFileDeltaInfoMap.put(DATA_FILE_PATH, my_dataFilePath);
		newDataFileDeltaInfoMap.put(DATA_FILE_ENCODING, my_dataFileEncoding);
		newDataFileDeltaInfoMap.put(DATA_FILE_DELIM, my_dataFileDelim);
		newDataFileDeltaInfoMap.put(DATA_APPLY_SHEET_NUM, my_dataApplySheetNum);
		newDataFileDeltaInfoMap.put(DATA_APPLY_DIRECTION, my_dataApplyDerection);
		newDataFileDeltaInfoMap.put(DATA_APPLY_START_CELL_REF, my_dataApplyStartCellRef);
		newDataFileDeltaInfoMap.put(DATA_APPLY_END_CELL_REF, my_dataApplyEndCellRef);		
		return newDataFileDeltaInfoMap;
	}
	
	
	/**
	 * All eight keys are always put, with an empty string when a key is absent, so the result is
	 * never empty and the size check in the list reader always passes.
	 */
	private static HashMap<String,String> convertDataFileDeltaInfoMapFromJsonObj(JSONObject jsonObj){
		HashMap<String, String> curDataFileDeltaInfoMap = new HashMap<String, String>();
		try {
			
			curDataFileDeltaInfoMap.put(DATA_FILE_TYPE, getJsonValByKey(jsonObj,DATA_FILE_TYPE));
			curDataFileDeltaInfoMap.put(DATA_FILE_PATH, getJsonValByKey(jsonObj,DATA_FILE_PATH));
			curDataFileDeltaInfoMap.put(DATA_FILE_ENCODING, getJsonValByKey(jsonObj,DATA_FILE_ENCODING));
			curDataFileDeltaInfoMap.put(DATA_FILE_DELIM, getJsonValByKey(jsonObj,DATA_FILE_DELIM));
			curDataFileDeltaInfoMap.put(DATA_APPLY_SHEET_NUM, getJsonValByKey(jsonObj,DATA_APPLY_SHEET_NUM));
			curDataFileDeltaInfoMap.put(DATA_APPLY_DIRECTION, getJsonValByKey(jsonObj,DATA_APPLY_DIRECTION));
			curDataFileDeltaInfoMap.put(DATA_APPLY_START_CELL_REF, getJsonValByKey(jsonObj,DATA_APPLY_START_CELL_REF));
			curDataFileDeltaInfoMap.put(DATA_APPLY_END_CELL_REF, getJsonValByKey(jsonObj,DATA_APPLY_END_CELL_REF));
			curDataFileDeltaInfoMap.put(DATA_FILE_TYPE, getJsonValByKey(jsonObj,DATA_FILE_TYPE));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return curDataFileDeltaInfoMap;
	}
	
	
	/**
	 * A key that is missing from the map or mapped to null is left out of the JSON, since org.json
	 * removes a key when put is given null. Reading that JSON back yields an empty string for that
	 * key.
	 */
	private static JSONObject convertDataFileDeltaInfoMapToJsonObj(HashMap<String,String> curDataFileDeltaInfoMap) { 
		
		JSONObject jobj = new JSONObject();
		try {
			
			jobj.put(DATA_FILE_TYPE,curDataFileDeltaInfoMap.get(DATA_FILE_TYPE));
			jobj.put(DATA_FILE_PATH,curDataFileDeltaInfoMap.get(DATA_FILE_PATH));
			jobj.put(DATA_FILE_ENCODING,curDataFileDeltaInfoMap.get(DATA_FILE_ENCODING));
			jobj.put(DATA_FILE_DELIM,curDataFileDeltaInfoMap.get(DATA_FILE_DELIM));
			jobj.put(DATA_APPLY_SHEET_NUM,curDataFileDeltaInfoMap.get(DATA_APPLY_SHEET_NUM));
			jobj.put(DATA_APPLY_DIRECTION,curDataFileDeltaInfoMap.get(DATA_APPLY_DIRECTION));
			jobj.put(DATA_APPLY_START_CELL_REF,curDataFileDeltaInfoMap.get(DATA_APPLY_START_CELL_REF));
			jobj.put(DATA_APPLY_END_CELL_REF,curDataFileDeltaInfoMap.get(DATA_APPLY_END_CELL_REF));
			jobj.put(DATA_FILE_TYPE,curDataFileDeltaInfoMap.get(DATA_FILE_TYPE));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jobj;
		
	}
	
	/**
	 * Null or empty maps are skipped, so the array can be shorter than the list.
	 */
	private static JSONArray  convertDataFileDeltaInfoMapListToJsonObj(ArrayList<HashMap<String, String>> curDataFileDeltaInfoMapList) {
		JSONArray jsonArray = new JSONArray();
		try {
			if(curDataFileDeltaInfoMapList==null || curDataFileDeltaInfoMapList.size()<=0 ) {
				return jsonArray;
			}else {
				HashMap<String, String> curMap = null;
				JSONObject eachInfoJson = null;
				for(int i=0; i<curDataFileDeltaInfoMapList.size(); i++) {
					curMap = curDataFileDeltaInfoMapList.get(i);
					if(curMap!=null && curMap.size()>0) {
						eachInfoJson = convertDataFileDeltaInfoMapToJsonObj(curMap);
						jsonArray.put(eachInfoJson);
					}
				}
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonArray;
	}
	
	/**
	 * If the value is not an array, or an element is not an object, org.json throws. The catch
	 * then returns the maps collected before that element, so a bad element ends the read instead
	 * of being skipped.
	 */
	private static ArrayList<HashMap<String, String>> convertDataFileDeltaInfoMapListFromJsonObj(JSONObject jsonObj) {
		
		ArrayList<HashMap<String, String>> curDataFileDeltaInfoMapList = new ArrayList<HashMap<String, String>>();
		JSONObject jobj = null;
		try {
			
			if(jsonObj.has(DATA_FILE_DELTA_INFO_MAP_LIST)) {
				JSONArray jsonArray = jsonObj.getJSONArray(DATA_FILE_DELTA_INFO_MAP_LIST);
				if(jsonArray==null || jsonArray.length()<=0) {
					return curDataFileDeltaInfoMapList;
				}else {
					HashMap<String, String> curMap = null;
					for(int i=0; i<jsonArray.length(); i++) {
						jobj  = jsonArray.getJSONObject(i);
						if(jobj!=null) {
							curMap = convertDataFileDeltaInfoMapFromJsonObj(jobj);
							if(curMap!=null && curMap.size()>0) {
								curDataFileDeltaInfoMapList.add(curMap);
							}
						}
					}
				}
								
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return curDataFileDeltaInfoMapList;
	}
	
	/**
	 * Returns null only if building the object throws. Null path or encoding fields are dropped by
	 * org.json and come back as empty strings through the JSON constructor.
	 */
	public JSONObject toJSONObject() {
		try {
			JSONObject jObj = new JSONObject();
			jObj.put(XLSX_SRC_FILE_PATH, this.xlsxSrcFilePath);
			jObj.put(XLSX_TARGET_FILE_PATH, this.xlsxTargetFilePath);
			jObj.put(XLSX_FILE_ENCODING, this.xlsxFileEncoding);
			JSONArray jsonArray = convertDataFileDeltaInfoMapListToJsonObj(this.dataFileDeltaInfoMapList);
			jObj.put(DATA_FILE_DELTA_INFO_MAP_LIST,jsonArray);
			
			return jObj;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public String getXlsxSrcFilePath() {
		return xlsxSrcFilePath;
	}
	public void setXlsxSrcFilePath(String xlsxSrcFilePath) {
		this.xlsxSrcFilePath = xlsxSrcFilePath;
	}
	public String getXlsxTargetFilePath() {
		return xlsxTargetFilePath;
	}
	public void setXlsxTargetFilePath(String xlsxTargetFilePath) {
		this.xlsxTargetFilePath = xlsxTargetFilePath;
	}
	public String getXlsxFileEncoding() {
		return xlsxFileEncoding;
	}
	public void setXlsxFileEncoding(String xlsxFileEncoding) {
		this.xlsxFileEncoding = xlsxFileEncoding;
	}
	/**
	 * Returns the live list, so a caller that adds to it changes what toJSONObject writes.
	 */
	public ArrayList<HashMap<String,String>> getDataFileDeltaInfoMapList() {
		return dataFileDeltaInfoMapList;
	}
	public void setDataFileDeltaInfoMapList(ArrayList<HashMap<String,String>> dataFileDeltaInfoMapList) {
		this.dataFileDeltaInfoMapList = dataFileDeltaInfoMapList;
	}
	
	
	
}
