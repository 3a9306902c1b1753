package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;

// Business facade methods for repository items.
public class RepositoryItemFacade extends BaseFacade {



	private static AdminFacade adminFacade = AdminFacade.getNewInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

  private void performSnapshotInsert(Long itemId, MasterRepositoryObject mro, Bsession bsession, HashMap<Long,Object> snapshotColumnDataMap, HashMap<String,String> keyValueColumnDataMap, HashMap<String,String> keyValueRestrictedNameMap,HashMap<String,Long> keyValueColumnSeqMap, HashMap<String,String> languageColDataMap, Connection conn, Session session) throws Exception {
	 PreparedStatement st = null;
	 try {
		getLogger().log(Level.FINE,"Enter");
		BmasterRepository repository = mro.getMasterRepository();
		String sql = composeSnapshotInsertSQL(mro,snapshotColumnDataMap,itemId);		
	    st = conn.prepareStatement(sql);
	    setSnapshotInsertStatementValues(st,snapshotColumnDataMap,mro,keyValueColumnDataMap,keyValueColumnSeqMap);
	    st.execute();
	    st.close();
	    // The main row is committed before the language and KV writes, so a failure in those
	    // leaves it in place.
	    conn.commit();
	    performSnapshotLanguageInsert(itemId,repository,bsession,session,languageColDataMap,conn);
	    // When the repository stores key-values in the KEY_VALUE_JSON column, they were bound into
	    // the main row and the separate KV table is not written.
	    if ((!mro.getUseSnapshotKeyValueColumn()) && (keyValueColumnDataMap != null && (keyValueColumnDataMap.size() > 0))) {
	  	  performSnapshotKeyValueInsert(itemId,repository,bsession,session,keyValueColumnDataMap,keyValueRestrictedNameMap,keyValueColumnSeqMap,conn);   
	    }
	 } catch (Exception e) {
		 	throw e;
	 } finally {
		 	if ( st != null ) {st.close(); st = null;}
	 }
	 getLogger().log(Level.FINE,"Exit");
  }

	/**
	 * Builds the column list and VALUES clause for a language snapshot insert and records
	 * the parameter position of each column in langColOrderMap.
	 */
	public String constructSnapshotLanguagePartialSql(HashMap<String,String> languageColDataMap,HashMap<String,Long> langColOrderMap, Blanguage lang, Long itemId) throws Exception {
		String partialSql = "(";
		String valuesSql = "";
		
		partialSql += "ITEM_ID";
		Iterator<String> iter = languageColDataMap.keySet().iterator();
		int colNum = 1;
		while (iter.hasNext()) {
			String attrName = iter.next();
			String langExt = EPIMUtility.getLanguageNameFromFName(attrName);
			// The map holds data for all languages. Only keys whose language extension matches
			// lang, ignoring case, become columns.
			if (langExt.equalsIgnoreCase(lang.getExtension())) {
				String nonLangAttrName = EPIMUtility.trimLanguageExtFromFName(attrName);
				langColOrderMap.put(nonLangAttrName, new Long(colNum++));
				partialSql += ", " + nonLangAttrName;
				valuesSql += ", ?";
			}
		}
		partialSql +=  ") VALUES (";
		// A non-null itemId is written into the SQL as a literal, so column placeholders start at
		// 1. Two matching columns A and B with itemId 42 give "(ITEM_ID, A, B) VALUES (42, ?, ?)",
		// with A at 1 and B at 2.
		if (itemId != null) {
			partialSql +=  itemId.longValue() + valuesSql + ")";			
		}else {
			partialSql +=  "?" + valuesSql + ")";
		}
		return partialSql;
	}
	public void performSnapshotLanguageInsert(Long itemId, BmasterRepository repository, Bsession bsession, Session session, HashMap<String,String> languageColDataMap, Connection conn) throws Exception {
		 PreparedStatement st = null;

		 try {
			 getLogger().log(Level.FINE,"Enter");
			 // Language tables are written only when the repository's SnapshotLangInd is 1 and
			 // there is language data. A null language list writes nothing.
			 if ((repository.getSnapshotLangInd() != null) && (repository.getSnapshotLangInd().intValue() == 1) && (languageColDataMap != null && (languageColDataMap.size() > 0))) {
				 AdminFacade adminFacade = AdminFacade.getNewInstance();
				 List<Blanguage> langList = adminFacade.getLanguageList(bsession);
				 if (langList != null) {
					 Iterator<Blanguage> langIter = langList.iterator();
					 while (langIter.hasNext()) {
						 Blanguage lang = langIter.next();
						 // The default language is kept in the main snapshot table
						 if ((lang.getDefaultInd() == null) || (lang.getDefaultInd().intValue() == 0)) {
							 // Each language gets a fresh order map because column positions
							 // restart at 1 in each language's statement.
							 HashMap<String,Long> langColOrderMap = new HashMap<String,Long>();
							 String partialSql = constructSnapshotLanguagePartialSql(languageColDataMap,langColOrderMap,lang,itemId);
							 performSnapshotLanguageInsert(itemId,repository,bsession,session,languageColDataMap,lang,partialSql,langColOrderMap,conn);				
						 }
					 }
				 }
			 }
		 } catch (Exception e) {
			 	throw e;
		 } finally {
			 	if ( st != null ) {st.close(); st = null;}
		 }
		 getLogger().log(Level.FINE,"Exit");
	}

	  private static ArrayList<BformatAttr> constructSnapshotColsFromLanguageCols(HashMap<String,String> languageColDataMap) throws Exception{
		    ArrayList<BformatAttr> retList = new ArrayList<BformatAttr>();
			if (languageColDataMap != null && (languageColDataMap.size() > 0)) {
				Iterator<String> iter = languageColDataMap.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					Long faId = EPIMUtility.getFormatAttrIdFromFName(key);
					BformatAttr fa = fmtAttrManager.getFormatAttrObj(faId);
					// Several language-specific keys can share one format attribute. contains,
					// judged by equals, keeps each attribute only once among the new table's
					// columns.
					if (!retList.contains(fa)) {
						retList.add(fa);
					}
				}
				return retList;
			}
			return retList;
	}

	private static void makeSureSnapshotLanguageTableExists(BmasterRepository repository, Blanguage lang, HashMap<String,String> languageColDataMap, Bsession bsession, Connection conn) throws Exception {
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		boolean exists = repositoryFacade.doesSnapshotTableExist(repository.getMasterRepositoryId(), "_" + lang.getExtension(),conn);
		if (!exists) {
			ArrayList<BformatAttr> snapshotColumns = constructSnapshotColsFromLanguageCols(languageColDataMap);
			repositoryFacade.createSnapshotLanguageExtTable(repository.getMasterRepositoryId(),snapshotColumns, lang,bsession,conn);
		}
	}

	private void performSnapshotLanguageInsert(Long itemId, BmasterRepository repository, Bsession bsession, Session session, HashMap<String,String> languageColDataMap, Blanguage lang, String partialSql, HashMap<String,Long> langInsertColOrderMap, Connection conn) throws Exception {
		 PreparedStatement st = null;
		 try {
			getLogger().log(Level.FINE,"Enter");
			makeSureSnapshotLanguageTableExists(repository,lang,languageColDataMap,bsession,conn);
			Long masterRepoId = repository.getMasterRepositoryId();
			// Hyphens in the extension become underscores in the table name, so "en-US" on
			// repository 7 targets B_SNAPSHOT_7_en_US. Existing rows for the item are deleted
			// first so the insert replaces them.
			String delSql = "DELETE FROM B_SNAPSHOT_" + masterRepoId.intValue() + "_" + lang.getExtension().replace("-", "_") + " WHERE " + "ITEM_ID" + " = " + itemId.longValue();
		    st = conn.prepareStatement(delSql);
		    st.execute();
		    st.close();	    
			String sql = "INSERT INTO B_SNAPSHOT_" + masterRepoId.intValue() + "_" + lang.getExtension().replace("-", "_") + partialSql;
		    st = conn.prepareStatement(sql);
		    setSnapshotLanguageStatementValues(st,languageColDataMap,langInsertColOrderMap,lang);
		    st.execute();
		    st.close();
		    // Each language commits on its own, so a failure on a later language leaves the
		    // earlier ones written.
		    conn.commit();
		    
		 } catch (Exception e) {
			 	throw e;
		 } finally {
			 	if ( st != null ) {st.close(); st = null;}
		 }
		 getLogger().log(Level.FINE,"Exit");
	}
	public void setSnapshotLanguageStatementValues(PreparedStatement st, HashMap<String,String> languageColDataMap,HashMap<String,Long> langColOrderMap, Blanguage lang) throws Exception {
		Iterator<String> iter = languageColDataMap.keySet().iterator();
		int colNum = 1;
		while (iter.hasNext()) {
			String langFname = iter.next();
			String fname = EPIMUtility.trimLanguageExtFromFName(langFname);
            String langExt = EPIMUtility.getLanguageNameFromFName(langFname);
            if (langExt.equalsIgnoreCase(lang.getExtension())) {
				Object hashMapValue = languageColDataMap.get(langFname);
				Long attrId = EPIMUtility.getFormatAttrIdFromFName(langFname);
				BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
				String objDataType = fmtAttr.getDataType();
				String repeatSeparator = fmtAttr.getRepeatSeparator();
				// Positions come from langColOrderMap, which constructSnapshotLanguagePartialSql
				// fills using the same extension filter. It is keyed by the name without its
				// language extension.
				Long thisColNum = langColOrderMap.get(fname);
				if (thisColNum != null) {
					colNum = thisColNum.intValue();
				}
				setStatementParam(st,hashMapValue,objDataType,colNum,repeatSeparator);				
			}
		}
	}


	/**
	 * @param keyValueColumnDataMap
	 * @return
	 */
	public String composeKeyValueJson(HashMap<String,String> keyValueColumnDataMap,HashMap<String,Long> keyValueColumnSeqMap) throws Exception{
		String jsonStr = "";
		// A null or empty map yields an empty string. Otherwise the shape is
		// [{"Key-Value":{"key":"k","value":"v","sequence":3}}]. org.json drops a field whose value
		// is null, so an entry with no sequence omits "sequence".
		if (keyValueColumnDataMap != null && keyValueColumnDataMap.size() > 0) {
            JSONArray kvpList = new JSONArray();
            Iterator<String> dataIter = keyValueColumnDataMap.keySet().iterator();
			while (dataIter.hasNext()) {
					JSONObject kvp = new JSONObject();
					String key = dataIter.next();
					String val = keyValueColumnDataMap.get(key);
					Long seq = keyValueColumnSeqMap.get(key);
					kvp.put("key",key);
					kvp.put("value",val);
					kvp.put("sequence",seq);
					JSONObject kvpObj = new JSONObject();
					kvpObj.put("Key-Value",kvp);
					kvpList.put(kvpObj);
			}
			jsonStr = kvpList.toString();			
			return jsonStr;
		}
		return jsonStr;
	}

	/**
	 * @param session
	 * @param keyValueColumnDataMap
	 * @throws Exception
	 */
	public void performSnapshotKeyValueInsert(Long itemId, BmasterRepository repository, Bsession bsession, Session session, HashMap<String,String> keyValueColumnDataMap, HashMap<String,String> keyValueRestrictedNameMap, HashMap<String,Long> keyValueColumnSeqMap,Connection conn) throws Exception {
		 PreparedStatement st = null;
		 try {
			getLogger().log(Level.FINE,"Enter");
			if (keyValueColumnDataMap != null && (keyValueColumnDataMap.size() > 0)) {
				Long masterRepoId = repository.getMasterRepositoryId();
				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				boolean kvExists = repositoryFacade.doesSnapshotKeyValueTableExist(masterRepoId,conn);
				if (!kvExists) {
					repositoryFacade.createSnapshotKVTable(repository,bsession,conn);
				}
				// The item's previous KV rows are removed so the insert replaces them rather than
				// adding to them.
				String delSql = "DELETE FROM B_SNAPSHOT_" + masterRepoId.longValue() + "_KV WHERE ITEM_ID = " + itemId.longValue();
			    st = conn.prepareStatement(delSql);
			    st.execute();
			    st.close();
				String sql = "INSERT INTO B_SNAPSHOT_" + masterRepoId.longValue() + "_KV (ITEM_ID,KeyName,KeyRestrictedName,KeyValue,KeySequence)" + " VALUES ";
				// This builds one multi-row INSERT with five placeholders per entry. Three entries
				// give 15 parameters, with entry i using 5i+1 to 5i+5. The map must not change
				// between this loop and the binding loop.
				for (int i = 0; i < keyValueColumnDataMap.size(); i++) {
					if (i > 0) {
						sql += ",";
					}
					sql += "(?,?,?,?,?)"; 
				}
				st = conn.prepareStatement(sql);
				Iterator<String> iter = keyValueColumnDataMap.keySet().iterator();
				int index = 1;
				while(iter.hasNext()) {
					String key = iter.next();
					String keyRestricted = keyValueRestrictedNameMap.get(key);
					String value = keyValueColumnDataMap.get(key);
					Long seqNum = keyValueColumnSeqMap.get(key);
					st.setLong(index++, itemId);
					st.setString(index++, key);
					// A missing restricted name, value or sequence is bound as a typed NULL rather
					// than skipped, which keeps the five-per-row positions aligned.
					if (keyRestricted != null) {st.setString(index++, keyRestricted);}
					else {st.setNull(index++, Types.VARCHAR);}					
					if (value != null) {st.setString(index++, value);}
					else {st.setNull(index++, Types.VARCHAR);}					
					if (seqNum != null) {st.setLong(index++, seqNum);}
					else {st.setNull(index++, Types.BIGINT);}					
				}
				st.execute();
			}
		    // st is non-null only if the insert ran, so a null or empty map skips the commit.
		    if (st !=null ) {
		    	conn.commit();
		    	st.close();
		    }
		    
		 } catch (Exception e) {
			 	throw e;
		 } finally {
			 	if ( st != null ) {st.close(); st = null;}
		 }
		 getLogger().log(Level.FINE,"Exit");
	}



	private void performSnapshotKeyValueDelete(Long itemId, BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {
		 PreparedStatement st = null;
		 try {
			getLogger().log(Level.FINE,"Enter");
			Long masterRepoId = repository.getMasterRepositoryId();
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			boolean kvExists = repositoryFacade.doesSnapshotKeyValueTableExist(masterRepoId,conn);
			// A table that had to be created holds no rows for the item, so the delete is skipped.
			if (!kvExists) {
				repositoryFacade.createSnapshotKVTable(repository,bsession,conn);
			}else {
				String sql = "DELETE FROM B_SNAPSHOT_" + masterRepoId.intValue() + "_KV" + " WHERE ITEM_ID = " + itemId.longValue();    
			    st = conn.prepareStatement(sql);
			    st.execute();
			    conn.commit();
			    st.close();
			}
		    
		 } catch (Exception e) {
			 	throw e;
		 } finally {
			 	if ( st != null ) {st.close(); st = null;}
		 }
		 getLogger().log(Level.FINE,"Exit");
	}

	  /**
	   * Binds the item id and message to the prepared validation statement and executes it.
	   * The SQL Server form repeats the parameters for its UPDATE and INSERT branches;
	   * the PostgreSQL form repeats the item id for its conflict condition.
	   */
	  public void performSnapshotValidationExecute(long itemIdLong, String message, PreparedStatement st) throws Exception {
		  CustomDbConnection customConnection = null;
		   try {
			    getLogger().log(Level.FINE,"Enter");
			    customConnection = new CustomDbConnection();
			    Connection conn = customConnection.getConnection();
			    st.setLong(1, itemIdLong);
			    st.setString(2, message);
			    if (DataAccessHelper.isSQLServer) {
			    	st.setLong(3, itemIdLong);
			    	st.setLong(4, itemIdLong);
			    	st.setString(5, message);
			    } else if (DataAccessHelper.isPostgreSQL) {
			    	st.setLong(3, itemIdLong);
			    }
			    st.execute();
			    conn.commit();
		   }catch (Exception e) {
			   throw e;
		   }finally {
				// Errors while closing are ignored, so they cannot replace an exception thrown by
				// execute or commit.
				try {
					if (customConnection != null ) {
						 customConnection.closeIfLocal();
						 customConnection = null;					
					}
				}catch (Exception e) {}
		   }
		   getLogger().log(Level.FINE,"Exit");
	  }

	  /**
	   * @param itemId
	   * @param repositoryId
	   * @param message
	   * @throws Exception
	   */
	  public void performSnapshotValidationAdd(Long itemId, Long repositoryId, String message) throws Exception  {
		  PreparedStatement st = null;
		  CustomDbConnection customConnection = null;
		  
		   try {
			    getLogger().log(Level.FINE,"Enter");
			    if (itemId != null) {
			    	customConnection = new CustomDbConnection();
					Connection conn = customConnection.getConnection();			    	
					// repositoryId is unboxed, so it must be non-null whenever itemId is set. A
					// null itemId makes the method do nothing.
					long repoId = repositoryId;
					long itemIdLong = itemId;
					// The SQL Server form takes five parameters: the item id for the existence
					// check, the message and item id for the UPDATE, then the item id and message
					// for the INSERT.
					String vSql = "IF exists(select * from B_SNAP_VALIDATION_" + repoId + " where " + "ITEM_ID" + "=?) UPDATE " + "B_SNAP_VALIDATION_" + repoId + " SET Message = ?, ValidationDate=getDate() WHERE ITEM_ID=? " +
					              "ELSE INSERT into " + "B_SNAP_VALIDATION_" + repoId + " (ITEM_ID,Message,ValidationDate) values (?,?,getDate())";	
					//For Postgres
					if (DataAccessHelper.isPostgreSQL) {
						// The PostgreSQL form takes three parameters: the item id and message for
						// the insert, then the item id again in the DO UPDATE condition. ON
						// CONFLICT needs a unique constraint on ITEM_ID.
						vSql = "INSERT into B_SNAP_VALIDATION_" + repoId + " (ITEM_ID,Message,ValidationDate) values (?,?,now()) ON CONFLICT (ITEM_ID) " +
					           "DO UPDATE  SET Message = EXCLUDED.Message, ValidationDate=now() WHERE " + "B_SNAP_VALIDATION_" + repoId + ".ITEM_ID=?";			
					}
					st = conn.prepareStatement(vSql);
					performSnapshotValidationExecute(itemIdLong, message, st);
					st.close();    	
			    }
		   }catch (Exception e) {
			   throw e;
		   }finally {
			   if (st != null) {
				   st.close();
				   st = null;
			   }
				try {
					if (customConnection != null ) {
						 customConnection.closeIfLocal();
						 customConnection = null;					
					}
				}catch (Exception e) {}
		   }
		   getLogger().log(Level.FINE,"Exit");
	  }

	public String constructSnapshotUpdateSql(MasterRepositoryObject mro,HashMap<Long,Object> snapshotColumnDataMap) throws Exception {
    	Long masterRepoId = mro.getMasterRepository().getMasterRepositoryId();
    	// DATA_LAST_UPDATE_DATETIME is written as a literal date expression, so it takes no
    	// parameter.
    	String sql = "UPDATE B_SNAPSHOT_" + masterRepoId.intValue() + " set " + "DATA_LAST_UPDATE_DATETIME" + " = " + DataAccessHelper.getCurrentDateString();	   
	    Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
	    while (iter.hasNext()) {
	    	sql += ", ";
	    	Long attrId = iter.next();
	    	String attrName = "F_" + attrId.toString();
	    	sql += attrName + " = ?";
	    	
	    }
	    if (mro.getUseSnapshotKeyValueColumn()) {
	    	sql += ", " + "KEY_VALUE_JSON" + " = ?";
	    }
	    sql += " WHERE " + "ITEM_ID" + " = ?";
	    return sql;		
	}

	public void setSnapshotUpdateStatementValues(PreparedStatement st,HashMap<Long,Object> snapshotColumnDataMap, Long itemId, MasterRepositoryObject mro, HashMap<String,String> keyValueColumnDataMap,HashMap<String,Long> keyValueColumnSeqMap ) throws Exception {
	    // This must walk the same unmodified map as constructSnapshotUpdateSql so each value lands
	    // on its own F_ column. Parameters count from 1 in that order.
	    Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
	    int colNum = 1;
	    while (iter.hasNext()) {
	    	Long attrId = iter.next();
	    	Object hashMapValue = snapshotColumnDataMap.get(attrId);
			BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
			String objDataType = fmtAttr.getDataType();
			String repeatSeparator = fmtAttr.getRepeatSeparator();
			String colFName = "F_" + attrId.intValue();
			setStatementParam(st,hashMapValue,objDataType,colNum,repeatSeparator,colFName);
	    	colNum++;
	    }
	    if (mro.getUseSnapshotKeyValueColumn()) {
	    	String jsonStr = composeKeyValueJson(keyValueColumnDataMap,keyValueColumnSeqMap);
	    	setStatementParam(st,jsonStr,"VARCHAR",colNum,null,"KEY_VALUE_JSON");
	    	colNum++;
	    }
	    // ITEM_ID is the last placeholder, after every F_ column and the optional KEY_VALUE_JSON.
	    // With two attributes and the JSON column it is parameter 4.
	    st.setLong(colNum, itemId);
	}

	private void performSnapshotUpdate(Long itemId, MasterRepositoryObject mro, Bsession bsession, HashMap<Long,Object> snapshotColumnDataMap, HashMap<String,String> keyValueColumnDataMap, HashMap<String,String> keyValueRestrictedNameMap, HashMap<String,Long> keyValueColumnSeqMap, HashMap<String,String> languageColDataMap, Connection conn, Session session) throws Exception{
		 PreparedStatement query = null;
		 PreparedStatement st = null;
	     ResultSet rs = null;
		 try {
			 getLogger().log(Level.FINE,"Enter");
			 BmasterRepository repository = mro.getMasterRepository();
			 Long masterRepoId = repository.getMasterRepositoryId();
			 boolean found = false;
			 String sql = "SELECT ITEM_ID from B_SNAPSHOT_" + masterRepoId.intValue() + " where ";
			 sql += "ITEM_ID" + " = ?";
		     query = conn.prepareStatement(sql);
		     query.setLong(1, itemId);
		     rs = query.executeQuery();
		     if (rs.next()) {
					found = true;
		     }
			// There are three outcomes. An existing row with attribute data is updated. A missing
			// row is inserted even when the data map is empty. An existing row with no attribute
			// data is left as is, and so are its language tables.
			if (found && (snapshotColumnDataMap != null && (snapshotColumnDataMap.size() > 0))) {
				sql = constructSnapshotUpdateSql(mro,snapshotColumnDataMap);
				getLogger().log(Level.FINE,"update sql: " + sql);
			    st = conn.prepareStatement(sql);
			    setSnapshotUpdateStatementValues(st,snapshotColumnDataMap,itemId,mro,keyValueColumnDataMap,keyValueColumnSeqMap);
			    st.execute();
			    st.close();
			    performSnapshotLanguageUpdate(itemId,repository,bsession,session,languageColDataMap,conn);
			} else if (!found) {
				performSnapshotInsert(itemId,mro,bsession, snapshotColumnDataMap, keyValueColumnDataMap,keyValueRestrictedNameMap,keyValueColumnSeqMap, languageColDataMap, conn, session);
			}
			conn.commit();
			if (rs != null) {rs.close();rs = null;}
			if (query != null) {query.close();query = null;}
			// This runs after either branch. performSnapshotKeyValueInsert deletes the item's KV
			// rows before inserting, so running it after performSnapshotInsert has already written
			// them still leaves one set.
			if ((!mro.getUseSnapshotKeyValueColumn()) && (keyValueColumnDataMap != null && keyValueColumnDataMap.size() > 0)) {
				  performSnapshotKeyValueDelete(itemId,repository,bsession,conn);
				  performSnapshotKeyValueInsert(itemId,repository,bsession,session,keyValueColumnDataMap,keyValueRestrictedNameMap,keyValueColumnSeqMap,conn);
			}
		 } catch (Exception e) {
			 throw e;
		 } finally {
			 if (rs != null) {rs.close();rs = null;}
			 if (query != null) {query.close();query = null;}
			 if ( st != null ) {st.close(); st = null;}
		 }
		 getLogger().log(Level.FINE,"Exit");
	}

}
