package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade {
	


	private static String COMMA = ",";
	private static String QUOTE = "\"";
	
	/**
	 * fileDef may be null, which means a comma delimiter and a double-quote qualifier.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Long, String> getFileRowValues(String sInputLine, BfileDefinition fileDef, boolean ignoreWhiteSpace, int numHeaderCols) throws Exception {
		getLogger().log(Level.FINE, "Enter - sInputLine: " + sInputLine);
		if (fileDef != null)
			getLogger().log(Level.FINE,"    fileDef: " + fileDef.getName());
		HashMap<Long, String> rowValues = new HashMap<Long, String>();
		int col = 1;
		String delimiter = "Comma";
		if (fileDef != null)
			delimiter = fileDef.getFieldDelimiter();
		String token = "";
		String lastToken = "";
		boolean validToken = true;
		if (delimiter == null || delimiter.equals("") || delimiter.equals("Comma"))
			delimiter = COMMA;
		String escapeTextQualifier = QUOTE;
		if (fileDef != null)
			escapeTextQualifier = fileDef.getTextQualifier();
		if (escapeTextQualifier == null || escapeTextQualifier.equals(""))
			escapeTextQualifier = "\"";
		// Each character of the delimiter string is a delimiter and is returned as its own token.
		// Only "Comma", empty or null become a comma.
		StringTokenizer st = new StringTokenizer(sInputLine, delimiter, true);
		while (st.hasMoreTokens()) {
			String value = "";
			lastToken = token;
			token = st.nextToken();
			validToken = true;
			// A delimiter at the start of the line or after another delimiter is an empty field
			// stored as null. After a value it only separates. ",a,,b" gives null, a, null, b, and
			// a trailing delimiter adds no field.
			if (token.equals(delimiter)) {
				if ((lastToken.equals("")) || (lastToken.equals(delimiter))) {
					value = null;
				} else
					validToken = false;
			} else {
				if (token.trim().indexOf(escapeTextQualifier) >= 0)
					value = removeEscapeChars(token, escapeTextQualifier, delimiter, st);
				else
					value = token;
			}
			if (validToken) {
				if (ignoreWhiteSpace && value!=null)
					value = value.trim();
				rowValues.put(Long.valueOf(col), value);
				col++;
			}
		}
		
		//if the line being parsed doesn't have all the columns that are defined for the header, add blank fields.
		if (numHeaderCols > rowValues.size()){
			for (int j = rowValues.size(); j < numHeaderCols; j++){
				rowValues.put(Long.valueOf(j + 1), "");
			}
		}
		
		getLogger().log(Level.FINE, "Exit");
		return rowValues;
	}

	/**
	 * With duplicate values the surviving key depends on HashMap order. A null map gives an empty
	 * map.
	 */
	private HashMap<String, Long> getFileRowValuesReversed(HashMap<Long, String> map) throws Exception {
		HashMap<String, Long> retMap = new HashMap<String, Long>();
		if (map != null) {
			Iterator<Long> iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Long key = iter.next();
				String val = map.get(key);
				retMap.put(val, key);
			}
			return retMap;
		} else {
			return retMap;
		}
	}
	/**
	 * Maps upper-cased names to 1-based positions, and fileDef must be non-null. Empty fields use
	 * a position but are not stored, so "Id,,Name" gives ID=1 and NAME=3.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HashMap<String, Long> getFileRowValuesReversed(String sInputLine, BfileDefinition fileDef, boolean ignoreWhiteSpace) throws Exception {
		getLogger().log(Level.FINE,"Enter - sInputLine: " + sInputLine + " fileDef: " + fileDef.getName());
		HashMap<String, Long> rowValues = new HashMap<String, Long>();
		int col = 1;
		String delimiter = fileDef.getFieldDelimiter();
		String token = "";
		String lastToken = "";
		boolean validToken = true;
		if (delimiter == null || delimiter.equals("") || delimiter.equals("Comma"))
			delimiter = COMMA;
		String escapeTextQualifier = fileDef.getTextQualifier();
		if (escapeTextQualifier == null || escapeTextQualifier.equals(""))
			escapeTextQualifier = "\"";
		StringTokenizer st = new StringTokenizer(sInputLine, delimiter, true);
		while (st.hasMoreTokens()) {
			String value = "";
			lastToken = token;
			token = st.nextToken();
			validToken = true;
			if (token.equals(delimiter)) {
				if ((lastToken.equals("")) || (lastToken.equals(delimiter))) {
					value = null;
				} else
					validToken = false;
			} else {
				if (token.trim().indexOf(escapeTextQualifier) >= 0)
					value = removeEscapeChars(token, escapeTextQualifier, delimiter, st);
				else
					value = token;
			}
			if (validToken) {
				if (ignoreWhiteSpace && value!=null)
					value = value.trim();
				if(value!=null)
					rowValues.put(value.toUpperCase(), Long.valueOf(col));
				col++;
			}
		}
		getLogger().log(Level.FINE,"Exit");
		return rowValues;
	}
	private String removeEscapeChars(String token, String escapeTextQualifier, String delimiter, StringTokenizer st) throws Exception {
		String retString = token;
		boolean moreTokens = false;
		getLogger().log(Level.FINE,"Enter - token: " + token + " escapeTextQualifier: " + escapeTextQualifier + " delimiter: " + delimiter + " st: " + st);
		int numBeginningEscapes = numberOfBeginningEscapeTxtQuals(token.trim(), escapeTextQualifier);
		int numEndingEscapes = numberOfEndingEscapeTxtQuals(token.trim(), escapeTextQualifier);
		if ((token.trim().length() > 1)&&(token.trim().endsWith(escapeTextQualifier))) {
			// Two trailing qualifiers after an opening one are an escaped qualifier, not a close.
			// The opener is dropped and reading continues.
			if ((numBeginningEscapes == 1 || numBeginningEscapes == 3) && numEndingEscapes == 2) {
				retString = token.substring(1, token.length());
				moreTokens = true;
			} else {
				moreTokens = false;
			}
		} else {
			// An odd leading run opens a field that contains the delimiter. Zero, two, or more
			// than three leading qualifiers leave the token whole.
			if (numBeginningEscapes == 0 || numBeginningEscapes == 2) {
				retString = token.substring(0, token.length());
				moreTokens = false;
			} else if (numBeginningEscapes == 1 || numBeginningEscapes == 3) {
				retString = token.substring((token.indexOf(escapeTextQualifier) + 1), token.length());
				moreTokens = true;
			}
		}
		// Reads further tokens, delimiters included, until one ends in a qualifier run other than
		// two. A run of two is an escaped qualifier, so only its last character is dropped and
		// reading continues. For 1,"a,b",2 this yields a,b.
		while (st.hasMoreTokens() && moreTokens) {
			token = st.nextToken();
			int numEndEscapes = numberOfEndingEscapeTxtQuals(token.trim(), escapeTextQualifier);
			if (token.trim().endsWith(escapeTextQualifier)) {
				if (numEndEscapes != 2) {
					moreTokens = false;
					retString += token.substring(0, token.lastIndexOf(escapeTextQualifier));
				} else {
					retString += token.substring(0, token.lastIndexOf(escapeTextQualifier));
				}
			} else {
				retString += token;
			}
		}
		String escString = removeEscapedTextQualifiers(retString, escapeTextQualifier);
		getLogger().log(Level.FINE,"Exit: returnString = " + escString);
		return escString;
	}

	/**
	 * Strips one enclosing pair, then collapses doubled qualifiers, so "say ""hi""" becomes say
	 * "hi".
	 */
	private static String removeEscapedTextQualifiers(String token, String escapeTextQualifier) throws Exception {
		char chr;
		Character c;
		if (token.length() > 1) {
			Character firstChar = new Character(token.charAt(0));
			Character lastChar = new Character(token.charAt(token.length() - 1));
			if (firstChar.toString().equals(escapeTextQualifier) && lastChar.toString().equals(escapeTextQualifier)) {
				token = token.substring(1, token.length() - 1);
			}
		}
		boolean escapeAlreadyFound = false;
		String escString = "";
		for (int index = 0; index < token.length(); index++) {
			chr = token.charAt(index);
			c = new Character(chr);
			if (c.toString().equals(escapeTextQualifier)) {
				if (escapeAlreadyFound) {
					escapeAlreadyFound = false;
				} else {
					escString += c.toString();
					escapeAlreadyFound = true;
				}
			} else {
				escString += c.toString();
				escapeAlreadyFound = false;
			}
		}
		return escString;
	}

	/**
	 * The first character is never counted, so a"" gives 2 and "" gives 1. Only a one-character
	 * qualifier can match here.
	 */
	private static int numberOfEndingEscapeTxtQuals(String token, String escapeTextQualifier) throws Exception {
		char chr;
		Character c;
		int index = token.length() - 1;
		boolean done = false;
		int quoteCount = 0;
		while (index > 0 && !done) {
			chr = token.charAt(index);
			c = new Character(chr);
			if (c.toString().equals(escapeTextQualifier)) {
				quoteCount++;
			} else {
				done = true;
			}
			index--;
		}
		return quoteCount;
	}

	private static int numberOfBeginningEscapeTxtQuals(String token, String escapeTextQualifier) throws Exception {
		char chr;
		Character c;
		boolean done = false;
		int quoteCount = 0;
		int index = 0;
		while (index < token.length() && !done) {
			chr = token.charAt(index);
			c = new Character(chr);
			if (c.toString().equals(escapeTextQualifier)) {
				quoteCount++;
			} else {
				done = true;
			}
			index++;
		}
		return quoteCount;
	}

	private void fillTable(Bsession bsession, Connection con, Session session, BrmtDsn dsn, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols, Long jobId, boolean itemSyncRequired,
			int versionNum, int numberOfItems, PrintWriter logFileWriter, String importFileName, ImportOptionsObj importOptions, Bview view, SyncInViewInfo sivi) throws Exception {
		getLogger().log(Level.FINE, "Enter - dsn: " + dsn.getName() + " tab: " + tab.getName());
		// Only non-file DSNs clear the temp table first, when DeleteAfterSyncInd is 1, and on that
		// path view must be non-null.
		if ("File".equals(dsn.getDsnTypeCode()) ) 
			fillTableFromFileNew(bsession, dsn, session, tab, cols, jobId, itemSyncRequired, versionNum, numberOfItems, logFileWriter, importFileName, importOptions, view, sivi);
		else { 		
			if(view.getDeleteAfterSyncInd()!=null && view.getDeleteAfterSyncInd().intValue()==1)
				cleanPltTmpTable(tab, versionNum);
			fillTableFromDBTable(con, session, tab, cols, jobId, itemSyncRequired, versionNum, numberOfItems, logFileWriter, view.getWhereClause(), importOptions, dsn); 
		}//else
		getLogger().log(Level.FINE,"Exit");
	}


	@SuppressWarnings("unused")
	private static boolean damMasterSourceDSN(BrmtDsn dsn) throws Exception  {
		if (dsn != null && dsn.getName() != null && dsn.getName().equalsIgnoreCase("DAM_MASTER"))
			return true;
		else
			return false;
	}
	private void doChunks(int blockSize, long csId, long startIdVal, PreparedStatement updateSt, PreparedStatement repeatSt, Connection conn) throws Exception {
		ResultSet rs = null;
		long idVal = startIdVal;
		try {
			boolean done = false;
			rs = null;
			// Each pass updates ids in [idVal, idVal + blockSize) and commits, then jumps to the
			// next existing id, so gaps cost no empty passes. A failure leaves earlier chunks
			// committed.
			while (done == false) {
				updateSt.setLong(1, csId);
				updateSt.setLong(2, idVal);
				updateSt.setLong(3, idVal + blockSize);
				updateSt.execute();
				conn.commit();
				repeatSt.setLong(1, csId);
				repeatSt.setLong(2, idVal + blockSize);
				rs = repeatSt.executeQuery();
				if (rs.next()) {
					idVal = rs.getLong(1);
					// MIN over no rows is NULL, which getLong reads as 0 and which ends the loop.
					// A real id of 0 would end it too.
					if (idVal == 0) {
						done = true;
					}
					rs.close();
				} else
					done = true;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
				}
			}
		}
	}

	
	
	private void updateCodeSetTableWithExistingCSDs(Bsession bsession, Connection conn, Long jobId, PrintWriter logFileWriter, ImportCodeSetOptionsObj options) throws Exception {
		getLogger().log(Level.FINE, "Enter - codeSet: " + options.getCodeSetId());
		PreparedStatement updateSt = null;
		PreparedStatement repeatSt = null;
		ResultSet rs = null;
		int blockSize=10000;
		try {
			String withNoLock="";
			if(DataAccessHelper.isSQLServer){
				withNoLock = "WITH (NOLOCK)";
			}
			String sql = "UPDATE " + options.getDbTableName() + " SET Existing_CSD_Id = csd.code_set_detail_id " + "FROM B_CODE_SET_DETAIL csd WHERE csd.CODE = " + options.getDbTableName()
					+ ".CODE and csd.CODE_SET_ID = ? " + " and (csd.code_set_detail_id>=? and csd.code_set_detail_id<?) ";
			String beginSql = "Select MIN(code_set_detail_id) FROM B_CODE_SET_DETAIL " +withNoLock+ " WHERE code_set_id = ?";
			String repeatSql = "Select MIN(code_set_detail_id) FROM B_CODE_SET_DETAIL " +withNoLock+ " WHERE code_set_id = ? and code_set_detail_id >= ?";
			repeatSt = conn.prepareStatement(beginSql);
			repeatSt.setLong(1, options.getCodeSetId());
			rs = repeatSt.executeQuery();
			// MIN always returns a row. With no details, startId is 0 and one empty update runs
			// before the loop ends.
			rs.next();
			long startId = rs.getLong(1);
			rs.close();
			repeatSt.close();
			repeatSt = conn.prepareStatement(repeatSql);
			updateSt = conn.prepareStatement(sql);
			doChunks(blockSize, options.getCodeSetId(), startId, updateSt, repeatSt, conn);
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
				}
			}
			if (updateSt != null) {
				try {
					updateSt.close();
				} catch (Exception e1) {
				}
			}
			if (repeatSt != null) {
				try {
					repeatSt.close();
				} catch (Exception e1) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
	}

	private void updateCodeSetTableWithDeletedCSDs(Bsession bsession, Connection conn, Long jobId, PrintWriter logFileWriter, ImportCodeSetOptionsObj options) throws Exception {
		getLogger().log(Level.FINE, "Enter - codeSet: " + options.getCodeSetId());
		PreparedStatement updateSt = null;
		PreparedStatement repeatSt = null;
		ResultSet rs = null;
		try {
			// Adds each detail whose CODE is absent from the import table, flagged for deletion. A
			// NULL CODE in the import table makes NOT IN match nothing.
			String sql = "INSERT into " + options.getDbTableName() + " (code,[parent code], Existing_CSD_Id, Delete_This_Flag) " + "SELECT code,parent_code,code_set_detail_id, 1 FROM B_CODE_SET_DETAIL WHERE CODE_SET_ID=? and CODE not in ( "
					+ "SELECT CODE from " + options.getDbTableName() + " ) ";

			updateSt = conn.prepareStatement(sql);
			updateSt.setLong(1, options.getCodeSetId());
			updateSt.execute();
			conn.commit();
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
				}
			}
			if (updateSt != null) {
				try {
					updateSt.close();
				} catch (Exception e1) {
				}
			}
			if (repeatSt != null) {
				try {
					repeatSt.close();
				} catch (Exception e1) {
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
	}
	
}
