/*
 * Wraps a JDBC PreparedStatement with a record of its parameters, in which each position maps to a
 * one-entry map from type name to value, so values can be bound by type and bound again on a new
 * statement. Parameters are declared with addToParameterMap or createParameterMap, filled with
 * setParameterValue, and bound by setStmtParams or prepareStmt. In batch mode addBatch also
 * snapshots the current parameters as a row, prepareStmt replays every recorded row onto a freshly
 * prepared statement, and clearBatch drops the recording.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.util.XMLUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

public class DBStmt {
	private PreparedStatement stmt = null;
	/**
	 * Maps each position to {type name: value}. Readers take the first key of each inner map, so a
	 * position should carry only one type, and positions should run from 1 without gaps.
	 */
	private HashMap<Long, HashMap<String, Object>> parameterMap = null;
	
	// batch stuff
	private HashMap<Long, HashMap<Long, HashMap<String, Object>>> batchParameterMap = null;
	private String sql = null;
	private boolean isBatch = false;
	
	public DBStmt() throws Exception {
		
	}
	
	public DBStmt(PreparedStatement st, String sql) throws Exception {
		this.stmt = st;
		this.sql = sql;
	}
	
	public DBStmt(String sql) throws Exception {
		this.sql = sql;
	}
	
	public DBStmt(String sql, boolean isBatch) throws Exception {
		this.sql = sql;
		this.isBatch = isBatch;
	}
	
	public void closeStmt() {
		if (this.stmt != null) {
			try {
				stmt.close();
			}
			catch (Exception e) {}
		}
	}

	public void setParameterMap(HashMap<Long, HashMap<String, Object>> map) {
		this.parameterMap = map;
	}
		
	public HashMap<Long, HashMap<String, Object>> getParameterMap() {
		return this.parameterMap;
	}
		
	/**
	 * A null dataType adds nothing. Adding another type at a position that already has one adds a
	 * second key rather than replacing the first.
	 */
	public void addToParameterMap(int position, String dataType, Object value) {
		if (this.parameterMap == null) {
			this.parameterMap = new HashMap<Long, HashMap<String, Object>>();
		}
		
		if (dataType != null) {
			HashMap<String, Object> params = parameterMap.get(new Long(position));
			
			if (params == null)
				params = new HashMap<String, Object>();
			
			params.put(dataType, value);
			this.parameterMap.put(new Long(position), params);
		}
	}
	
	/**
	 * Declares placeholders without values: a BIGINT id at 1, an optional BIGINT parent id at 2,
	 * then one VARCHAR for each colMap entry. With three entries and a parent id, positions 1-2
	 * are BIGINT and 3-5 are VARCHAR; a null or empty colMap declares nothing.
	 */
	public void createParameterMap(HashMap<Long, String> colMap, boolean hasParentId) {
		int col = 1;
		if ((colMap != null) && (colMap.size() > 0)) {
			// leading BIGINT id column
			addToParameterMap(col++, "BIGINT", null);
			
			// optional parent id column
			if (hasParentId) {
				addToParameterMap(col++, "BIGINT", null);
			}
			
			for (int i = col; i <= colMap.size() + (col - 1); i++) {
				addToParameterMap(i, "VARCHAR", null);
			}
		}
	}
	
	// set parameter value
	public void setParameterValue(int position, Object value) throws Exception {
		// Only positions already declared are set; others are ignored. The value is stored and
		// bound at once, so stmt must already be prepared.
		if (this.parameterMap != null) {
			HashMap<String, Object> params = parameterMap.get(new Long(position));
			if (params != null) {
				String dataType = params.keySet().iterator().next();
				params.put(dataType, value);
				setStmtValue(position, dataType, value);
			}
		}
	}
	
	// set value in statement
	private void setStmtValue(int colNum, String dataType, Object value) throws Exception {
		// Each type expects a matching Java class, such as Integer for INTEGER, Long for BIGINT
		// and Double for DECIMAL or CURRENCY. A mismatched value throws ClassCastException, except
		// in the date branch, which binds null instead.
		if (dataType.equalsIgnoreCase("VARCHAR")) {
			if (value == null)
				stmt.setNull(colNum, java.sql.Types.VARCHAR);
			else {
				// Only the VARCHAR branch passes text through XMLUtils.substituteXmlSpecialChars;
				// unrecognised types bind the string unchanged.
				String str = (String) value;
				str = XMLUtils.substituteXmlSpecialChars(str);
				stmt.setString(colNum, str);
			}
		}
		else if (dataType.equalsIgnoreCase("INTEGER")) {
			if (value == null)
				stmt.setNull(colNum, java.sql.Types.INTEGER);
			else
				stmt.setInt(colNum, (Integer) value);
		}
		else if (dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
			if (value == null)
				stmt.setNull(colNum, java.sql.Types.DATE);
			else {
				try {
					Date objDate = (Date) value;
					Timestamp sqlDate = new Timestamp(objDate.getTime());
					stmt.setTimestamp(colNum, sqlDate);
				}
				catch (Exception e) { 
					stmt.setNull(colNum, java.sql.Types.DATE); 
				}
			}
		}
		else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {
			if (value == null)
				stmt.setNull(colNum, java.sql.Types.DOUBLE);
			else
				stmt.setDouble(colNum, (Double) value);
		}
		else if (dataType.equalsIgnoreCase("BIGINT")) {
			if (value == null)
				stmt.setNull(colNum, java.sql.Types.INTEGER);
			else
				stmt.setLong(colNum, (Long) value);
		}
		else if (dataType.equalsIgnoreCase("BOOLEAN")) {
			if (value == null)
				stmt.setNull(colNum, java.sql.Types.INTEGER);
			else
				stmt.setInt(colNum, ((Boolean) value) ? 1 : 0);
		}
		else {
			if (value == null)
				stmt.setNull(colNum, java.sql.Types.VARCHAR);
			else 
				stmt.setString(colNum, (String) value);
		}
	}
	
	// set parameter values in statement from parameterMap
	public void setStmtParams() throws Exception {
		if (this.parameterMap != null) {
			// Walks positions 1 up to the map's size, so with {1, 2, 4} declared only 1 and 2 are
			// bound.
			for (int colNum = 1; colNum <= parameterMap.size(); colNum++) {
				HashMap<String, Object> paramMap = parameterMap.get(new Long(colNum));
				if (paramMap != null) {
					String dataType = paramMap.keySet().iterator().next();
					Object value = paramMap.get(dataType);
					setStmtValue(colNum, dataType, value);
				}
			}
		}
	}
	
	public void setStmt(PreparedStatement value) {
		this.stmt = value;
	}

	public PreparedStatement getStmt() {
		return this.stmt;
	}
	
	public void setSql(String value) {
		this.sql = value;
	}

	public String getSql() {
		return this.sql;
	}
		
	// clear out the batch values
	public void clearBatch() {
		if (this.isBatch)
			this.batchParameterMap = null;
	}
	
	// prepare stmt and bind parameters, or re-add the recorded batches
	public void prepareStmt(Connection conn) throws Exception {
		// Always prepares a new statement from sql, replacing any earlier statement held here.
		stmt = conn.prepareStatement(sql);
		if (!isBatch)
			setStmtParams();
		else if (batchParameterMap != null) {
			// Replays the recorded rows in order through setParameterValue. That call needs the
			// same positions declared in parameterMap, and it leaves parameterMap holding the last
			// row's values.
			for (int bNum = 1; bNum <= batchParameterMap.size(); bNum++) {
				HashMap<Long, HashMap<String, Object>> bParameterMap = batchParameterMap.get(new Long(bNum));
				for (int colNum = 1; colNum <= bParameterMap.size(); colNum++) {
					HashMap<String, Object> paramMap = bParameterMap.get(new Long(colNum));
					if (paramMap != null && !paramMap.isEmpty()) {
						String dataType = paramMap.keySet().iterator().next();
						Object value = paramMap.get(dataType);
						setParameterValue(colNum, value);
					}
				}
				
				stmt.addBatch();
			}
		}
	}
	
	/**
	 * Adds the currently bound values to stmt's batch, then records a snapshot of parameterMap as
	 * the next row so that prepareStmt can rebuild the batch later.
	 */
	public void addBatch() throws Exception {
		stmt.addBatch();
		setBatchParameterValues();
	}
	
	private void setBatchParameterValues() {
		if (this.parameterMap != null) {
			int batchPosition = 1;
			HashMap<Long, HashMap<String, Object>> clonedParameterMap = new HashMap<Long, HashMap<String, Object>>();
			
			if (this.batchParameterMap == null) {
				this.batchParameterMap = new HashMap<Long, HashMap<Long, HashMap<String, Object>>>();
			}
			else
				batchPosition = this.batchParameterMap.size() + 1;
			
			for (int colNum = 1; colNum <= parameterMap.size(); colNum++) {
				HashMap<String, Object> paramMap = parameterMap.get(new Long(colNum));
				// Each row gets new inner maps, so later setParameterValue calls on parameterMap
				// leave recorded rows unchanged.
				HashMap<String, Object> clonedParamMap = new HashMap<String, Object>();
				if (paramMap != null) {
					String dataType = paramMap.keySet().iterator().next();
					Object value = paramMap.get(dataType);
					Object clonedValue = null;
					if (value instanceof Integer)
						clonedValue = new Integer(value.toString());
					else if (value instanceof Long)
						clonedValue = new Long(value.toString());
					else if (value instanceof String)
						clonedValue = value.toString();
					
					clonedParamMap.put(dataType, clonedValue);
				}
				
				clonedParameterMap.put(new Long(colNum), clonedParamMap);
			}
			
			this.batchParameterMap.put(new Long(batchPosition), clonedParameterMap);
		}
	}
}
