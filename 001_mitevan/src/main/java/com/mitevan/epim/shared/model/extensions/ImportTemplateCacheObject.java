/*
 * Bundles one import configuration with the lookup maps built for it under a publication context,
 * so they can be held and passed as one cache entry. The empty constructor leaves every field
 * null; the nine-argument one stores each reference as given, without copying. Getters return
 * those same map instances, so changes made through any holder are seen by all users of this
 * object.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;

import java.util.HashMap;

public class ImportTemplateCacheObject {
	/**
	 * Member Variables
	 */
	private Long pubContextId = null;
	/**
	 * Null until supplied by the nine-argument constructor or setImportConfig.
	 */
	private BimportConfig importConfig = null;
	/**
	 * Keyed by String, while icdOrderMap below is keyed by Long; callers must use the matching key
	 * type for each map.
	 */
	private HashMap<String, ICDNodeObj> lrICDNodeMap = null;
	private HashMap<Long, ICDNodeObj> icdOrderMap = null;
	private HashMap<Long, String> autoGenColNameMap = null;
	private HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = null;
	private HashMap<String, TableColumnInfo> linkRelTableMap = null;
	private HashMap<String, String> autoSequenceMap = null;
	private HashMap<Long, BimportConfigDetail> icdIdIcdMap = null;
	
	/**
	 * Constructor
	 */
	public ImportTemplateCacheObject() {
		
	}
	
	/**
	 * Parameterized Constructor
	 * @param pubContextId
	 * @param importConfig
	 * @param lrICDNodeMap
	 * @param icdOrderMap
	 * @param autoGenColNameMap
	 * @param importConfigUpdatesTableMap
	 * @param linkRelTableMap
	 * @param autoSequenceMap
	 * @param icdIdIcdMap
	 */
	public ImportTemplateCacheObject(Long pubContextId, BimportConfig importConfig,
			HashMap<String, ICDNodeObj> lrICDNodeMap, HashMap<Long, ICDNodeObj> icdOrderMap,
			HashMap<Long, String> autoGenColNameMap,
			HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap,
			HashMap<String, TableColumnInfo> linkRelTableMap,
			HashMap<String, String> autoSequenceMap,
			HashMap<Long, BimportConfigDetail> icdIdIcdMap) {
		// Each parameter goes to the field of the same name; the assignment order has no effect
		// because none of them depends on another.
		this.icdIdIcdMap = icdIdIcdMap;
		this.icdOrderMap = icdOrderMap;
		this.pubContextId = pubContextId;
		this.importConfig = importConfig;
		this.lrICDNodeMap = lrICDNodeMap;
		this.linkRelTableMap = linkRelTableMap;
		this.autoSequenceMap = autoSequenceMap;
		this.autoGenColNameMap = autoGenColNameMap;
		this.importConfigUpdatesTableMap = importConfigUpdatesTableMap;
	}
	
	/**
	 * Member accessor methods
	 * @return Long - publication context id
	 */
	public Long getPubContextId() {
		return pubContextId;
	}
	public void setPubContextId(Long pubContextId) {
		this.pubContextId = pubContextId;
	}
	/**
	 * Returns the stored configuration reference, or null for an object built with the empty
	 * constructor.
	 */
	public BimportConfig getImportConfig() {
		return importConfig;
	}
	public void setImportConfig(BimportConfig importConfig) {
		this.importConfig = importConfig;
	}
	public HashMap<String, ICDNodeObj> getLrICDNodeMap() {
		return lrICDNodeMap;
	}
	public void setLrICDNodeMap(HashMap<String, ICDNodeObj> lrICDNodeMap) {
		this.lrICDNodeMap = lrICDNodeMap;
	}
	public HashMap<Long, ICDNodeObj> getIcdOrderMap() {
		return icdOrderMap;
	}
	public void setIcdOrderMap(HashMap<Long, ICDNodeObj> icdOrderMap) {
		this.icdOrderMap = icdOrderMap;
	}
	public HashMap<Long, String> getAutoGenColNameMap() {
		return autoGenColNameMap;
	}
	public void setAutoGenColNameMap(HashMap<Long, String> autoGenColNameMap) {
		this.autoGenColNameMap = autoGenColNameMap;
	}
	public HashMap<Long, TableColumnInfo> getImportConfigUpdatesTableMap() {
		return importConfigUpdatesTableMap;
	}
	public void setImportConfigUpdatesTableMap(
			HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap) {
		this.importConfigUpdatesTableMap = importConfigUpdatesTableMap;
	}
	public HashMap<String, TableColumnInfo> getLinkRelTableMap() {
		return linkRelTableMap;
	}
	public void setLinkRelTableMap(HashMap<String, TableColumnInfo> linkRelTableMap) {
		this.linkRelTableMap = linkRelTableMap;
	}
	public HashMap<String, String> getAutoSequenceMap() {
		return autoSequenceMap;
	}
	public void setAutoSequenceMap(HashMap<String, String> autoSequenceMap) {
		this.autoSequenceMap = autoSequenceMap;
	}
	/**
	 * Returns the map stored at construction or by the setter, or null if neither supplied one.
	 */
	public HashMap<Long, BimportConfigDetail> getIcdIdIcdMap() {
		return icdIdIcdMap;
	}
	public void setIcdIdIcdMap(HashMap<Long, BimportConfigDetail> icdIdIcdMap) {
		this.icdIdIcdMap = icdIdIcdMap;
	}

}
