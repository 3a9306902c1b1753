package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.XMLUtils;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import org.hibernate.Session;

public class RepositoryItemFacade extends BaseFacade {
    /**
     * Inserts or updates this item's row in each non-default language snapshot table. It does
     * nothing unless the map is non-empty and the repository's snapshot language indicator is 1.
     */
    private void performSnapshotLanguageUpdate(Long itemId, BmasterRepository repository, Bsession bsession, Session session,
                                             HashMap<String,String> languageColDataMap, Connection conn) throws Exception {
        boolean first = true;
        PreparedStatement query = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            getLogger().log(Level.FINE, "Enter");

            Long masterRepoId = repository.getMasterRepositoryId();
            if (languageColDataMap != null && languageColDataMap.size() > 0 && repository.getSnapshotLangInd() != null && repository.getSnapshotLangInd() == 1) {
                AdminFacade adminFacade = AdminFacade.getNewInstance();
                List<Blanguage> langList = adminFacade.getLanguageList(bsession);
                if (langList != null) {
                    boolean partialSqlConstructed = false;
                    boolean partialInsertSqlConstructed = false;
                    String partialSql = " set ";
                    String partialInsertSql = "(";
                    String valuesSql = "";
                    HashMap<String,Long> langColOrderMap = new HashMap<String,Long>();
                    HashMap<String,Long> langInsertColOrderMap = new HashMap<String,Long>();
                    Iterator<Blanguage> langIter = langList.iterator();
                    while (langIter.hasNext()) {
                        Blanguage lang = langIter.next();
                        // The default language is skipped. A null indicator counts as non-default
                        // here.
                        if (lang.getDefaultInd() != null && lang.getDefaultInd() != 0) continue;
                        
                        // The SET clause and langColOrderMap are built once, from the first
                        // non-default language's keys, and then reused for every later language.
                        // Later languages therefore bind by the same column names and positions.
                        if (!partialSqlConstructed) {
                            Iterator<String> iter = languageColDataMap.keySet().iterator();
                            int colNum = 1;
                            while (iter.hasNext()) {
                                String attrName = (String)iter.next();
                                String langExt = EPIMUtility.getLanguageNameFromFName(attrName);
                                // Only keys whose language suffix matches this language (ignoring
                                // case) become columns. They are numbered from 1 in the map's
                                // iteration order, and the update binds by that same numbering
                                // through langColOrderMap.
                                if (langExt.equalsIgnoreCase(lang.getExtension())) {
                                    String fname = EPIMUtility.trimLanguageExtFromFName(attrName);
                                    langColOrderMap.put(fname, new Long(colNum++));
                                    if (first) first = false;
                                    else partialSql += ", ";
                                    String nonLangAttrName = EPIMUtility.trimLanguageExtFromFName(attrName);
                                    partialSql += nonLangAttrName + " = ?";
                                }
                            }
                            partialSql += " WHERE " + "ITEM_ID" + " = ?";
                            partialSqlConstructed = true;
                        }

                        // The language table is created first so that the existence SELECT below
                        // can run against it.
                        makeSureSnapshotLanguageTableExists(repository, lang, languageColDataMap, bsession, conn);

                        boolean found = false;
                        // Hyphens in the extension become underscores in the table name. For
                        // example, repository 12 with extension "fr-CA" gives B_SNAPSHOT_12_fr_CA.
                        String sql = "SELECT ITEM_ID from B_SNAPSHOT_"+masterRepoId.intValue()+"_"+lang.getExtension().replace("-", "_")+" where ";
                        sql += "ITEM_ID" + " = ?";
                        query = conn.prepareStatement(sql);
                        query.setLong(1, itemId);
                        rs = query.executeQuery();
                        if (rs.next()) found = true;
                        rs.close();
                        query.close();
                        if (found) {
                            performSnapshotLanguageUpdate(itemId, repository, bsession, session, languageColDataMap, partialSql, langColOrderMap, lang, conn);
                        } else {
                            if (!partialInsertSqlConstructed) {
                                partialInsertSql += "ITEM_ID";
                                Iterator<String> iter = languageColDataMap.keySet().iterator();
                                int colNumInsert = 1;
                                while (iter.hasNext()) {
                                    String attrName = (String)iter.next();
                                    String langExt = EPIMUtility.getLanguageNameFromFName(attrName);
                                    if (langExt.equalsIgnoreCase(lang.getExtension())) {
                                        String nonLangAttrName = EPIMUtility.trimLanguageExtFromFName(attrName);
                                        langInsertColOrderMap.put(nonLangAttrName, new Long(colNumInsert++));
                                        partialInsertSql += ", " + nonLangAttrName;
                                        valuesSql += ", ?";
                                    }
                                }
                                // The item id goes into VALUES as a literal, so the language
                                // columns take placeholders 1..n. For example, two columns give
                                // "(ITEM_ID, A, B) VALUES (7, ?, ?)".
                                partialInsertSql += ") VALUES (" + itemId + valuesSql + ")";
                                partialInsertSqlConstructed = true;
                            }                  
                            performSnapshotLanguageInsert(itemId, repository, bsession, session, languageColDataMap, 
                                                          lang, partialInsertSql, langInsertColOrderMap, conn);
                        }
                    }
                }
            }
            // A single commit covers the updates and inserts for all languages. On an exception it
            // is not reached, and there is no rollback in this method.
            conn.commit();
            if (rs != null) rs.close();
            if (query != null) query.close();            
        } catch (Exception e) {
            throw e;            
        } finally {
            if (rs != null) rs.close();
            if (query != null) query.close();
            if (st != null) st.close();
        }
        getLogger().log(Level.FINE, "Exit");
    }


    /**
     * Binds each value of this language at its column number from langColOrderMap. The format
     * attribute id in the field name supplies the data type.
     */
    private void performSnapshotLanguageUpdate(Long itemId, BmasterRepository repository, Bsession bsession, Session session,
                                             HashMap<String,String> languageColDataMap, String partialSql, 
                                             HashMap<String,Long> langColOrderMap, Blanguage lang, Connection conn) throws Exception {
        PreparedStatement query = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            getLogger().log(Level.FINE, "Enter");

            String sql = "UPDATE B_SNAPSHOT_"+repository.getMasterRepositoryId().intValue()+"_"+
                         lang.getExtension().replace("-", "_")+partialSql;
            getLogger().log(Level.FINE, "update sql: "+sql);
            st = conn.prepareStatement(sql);

            Iterator<String> iter = languageColDataMap.keySet().iterator();
            int colNum = 1;
            while (iter.hasNext()) {
                String langFname = (String)iter.next();
                String fname = EPIMUtility.trimLanguageExtFromFName(langFname);
                String langExt = EPIMUtility.getLanguageNameFromFName(langFname);
                if (langExt.equalsIgnoreCase(lang.getExtension())) {
                    Object hashMapValue = languageColDataMap.get(langFname);
                    Long attrId = EPIMUtility.getFormatAttrIdFromFName(langFname);
                    BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
                    String objDataType = fmtAttr.getDataType(); 
                    String repeatSeparator = fmtAttr.getRepeatSeparator();
                    Long thisColNum = (Long)langColOrderMap.get(fname);
                    if (thisColNum != null) colNum = thisColNum.intValue();
                    // This five-argument overload takes its last argument as colFName, so the
                    // repeat separator read from the format attribute arrives there, and the
                    // joining separator falls back to ",".
                    setStatementParam(st, hashMapValue, objDataType, colNum, repeatSeparator);
                }
            }
            // ITEM_ID is always the last placeholder, after every SET column. For example, three
            // language columns put ITEM_ID at index 4.
            colNum = langColOrderMap.size() + 1;
            st.setLong(colNum, itemId);

            st.execute();
            st.close();
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) rs.close();
            if (query != null) query.close();
            if (st != null) st.close();
        }
        getLogger().log(Level.FINE, "Exit");
    }


    /**
     * Joins the elements with the separator. A null element adds nothing, but its separator is
     * still written, so ["a", null, "b"] with "|" gives "a||b". A null vector, an empty vector, or
     * a result of length 0 all return null.
     */
    private static String concatenateVector(Vector<?> obj, String repeatSeparator) throws Exception {
        String returnVal = "";
        boolean first = true;
        if (obj != null) {
            Iterator<?> iter = obj.iterator();
            while (iter.hasNext()) {
                Object element = iter.next();
                if (first) first = false;
                else returnVal += repeatSeparator;
                if (element != null) returnVal += element.toString();
            }
        }
        if (returnVal.length() < 1) returnVal = null;
        return returnVal;
    }


    /**
     * The repeat separator defaults to ",".
     */
    public void setStatementParam(PreparedStatement st, Object obj, String dataType, int colNum, String colFName) throws Exception {
       String repeatSeparator = ",";
       setStatementParam(st, obj, dataType, colNum, repeatSeparator, colFName);
    }

    public void setStatementParam(PreparedStatement st, Object obj, String dataType, int colNum, String repeatSeparator, String colFName) throws Exception {
        getLogger().log(Level.FINE, "dataType: " + dataType + " , colNum: " + colNum);
        // With no declared type, the type is inferred from the Java class. Any class not listed
        // falls back to VARCHAR.
        if (dataType == null) {
            if (obj instanceof String) {
                dataType = "VARCHAR";
            } else if (obj instanceof Integer || obj instanceof BigInteger) {
                dataType = "INTEGER";
            } else if (obj instanceof Boolean) {
                dataType = "BOOLEAN";
            } else if (obj instanceof Date || obj instanceof Timestamp) {
                dataType = "DATE";
            } else if (obj instanceof Double) {
                dataType = "DECIMAL";
            } else {
                dataType = "VARCHAR";
            }
        }
        boolean isObjNull = false;
        if (obj == null) {
            isObjNull = true;
        }
        // Multi-valued values are checked before the type dispatch, so a Vector is always bound as
        // a joined string, whatever the column type.
        if (!isObjNull && obj instanceof java.util.Vector) {
            String joined = concatenateVector((java.util.Vector)obj, repeatSeparator);
            if(dataType != null){
            	if(dataType.equalsIgnoreCase("decimal") || dataType.equalsIgnoreCase("numeric") || dataType.equalsIgnoreCase("currency") || dataType.equalsIgnoreCase("float")){
            		joined = formatDecimalValue(colFName, joined);
            	}
            }            
            st.setString(colNum, XMLUtils.substituteXmlSpecialChars(joined));
        }
        else if (dataType.equalsIgnoreCase("VARCHAR")) {
            if (obj == null) st.setNull(colNum, Types.VARCHAR);
            else {
            	String text = (String) obj;
            	// An empty string is stored as SQL NULL, the same as a missing value.
            	if(text.length() == 0) st.setNull(colNum, Types.VARCHAR);            	
            	else	st.setString(colNum, XMLUtils.substituteXmlSpecialChars((String) obj));
            }
        }
        else if (dataType.equalsIgnoreCase("INTEGER")) {
            if (obj == null) st.setNull(colNum, Types.INTEGER);
            else st.setInt(colNum, ((Integer) obj).intValue());
        }
        else if (dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
            if (obj == null) st.setNull(colNum, Types.DATE);
            else {
                // A value that cannot be cast to Date is logged as SEVERE and stored as NULL
                // instead of failing the whole statement.
                try {
                    Date objDate = (Date)obj;
                    java.sql.Timestamp sqlDate = new java.sql.Timestamp(objDate.getTime());
                    st.setTimestamp(colNum, sqlDate);
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "NULL VALUE STORED IN SNAPSHOT column!  dataType: " + dataType + " , colNum: " + colNum + ", value" + obj + " EXCEPTION : " + e.getMessage());
                    st.setNull(colNum, Types.DATE);
                }
            }
        }
        else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {
            if (obj == null) st.setNull(colNum, Types.DOUBLE);
            else st.setDouble(colNum, ((Double)obj).doubleValue());
        }
        else if (dataType.equalsIgnoreCase("BIGINT")) {
            if (obj == null) st.setNull(colNum, Types.INTEGER);
            else st.setLong(colNum, ((java.math.BigInteger) obj).longValue());
        }
        else if (dataType.equalsIgnoreCase("BOOLEAN")) {
            if (obj == null) st.setNull(colNum, Types.INTEGER);
            else st.setInt(colNum, ((Boolean) obj).booleanValue() ? 1 : 0);
        }
        else {
            if (obj == null) st.setNull(colNum, Types.VARCHAR);
            else st.setString(colNum, (String) obj);
        }
    }


    /**
     * Everything is skipped when the main snapshot table is absent. Each delete is committed on
     * its own, so a failure in a later step leaves the earlier deletes committed.
     */
    private void performSnapshotDelete(Long itemId, BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {
        Long masterRepoId = repository.getMasterRepositoryId();
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        boolean exists = repositoryFacade.doesSnapshotTableExist(masterRepoId, conn);
        if (exists) {
            String sql = "DELETE FROM B_SNAPSHOT_"+masterRepoId.intValue()+" WHERE "+"ITEM_ID" + " = " + itemId;
            PreparedStatement st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            conn.commit();

            boolean kvExists = repositoryFacade.doesSnapshotKeyValueTableExist(masterRepoId, conn);
            if (kvExists) {
                performSnapshotKeyValueDelete(itemId, repository, bsession, conn);
            }

            // Delete language snapshots
            performSnapshotLanguagesDelete(itemId, repository, bsession, conn);
        }
    }


    /**
     * Runs only when the snapshot language indicator is 1, and skips only languages whose
     * indicator is exactly 1. Errors are logged and not rethrown.
     */
    private void performSnapshotLanguagesDelete(Long itemId, BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {
        PreparedStatement st = null;
        try {            
            List<Blanguage> langList = null;
            boolean languagesUsed = false;
            if (repository.getSnapshotLangInd() != null && repository.getSnapshotLangInd() == 1) {
                languagesUsed = true;
            }
            if (languagesUsed) {
                Long masterRepoId = repository.getMasterRepositoryId();
                AdminFacade adminFacade = AdminFacade.getNewInstance();
                langList = adminFacade.getLanguageList(bsession);
                // A null language list raises an exception that the catch below only logs.
                Iterator<Blanguage> iter = langList.iterator();
                RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
                while (iter.hasNext()) {
                    Blanguage lang = (Blanguage)iter.next();
                    boolean isDefault = false;
                    if (lang.getDefaultInd() != null && lang.getDefaultInd() == 1) isDefault = true;
                    if (!isDefault) {
                        boolean exists = repositoryFacade.doesSnapshotTableExist(masterRepoId, "_"+lang.getExtension(), conn);
                        if (exists) {
                            String sql = "DELETE FROM B_SNAPSHOT_"+masterRepoId.intValue()+"_"+lang.getExtension().replace("-", "_")+" WHERE "+"ITEM_ID" + " = " + itemId;
                            st = conn.prepareStatement(sql);
                            try {
                                st.execute();
                                st.close();
                            } catch (Exception delEx) {
                                st.close();
                            }
                            conn.commit();
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception ignore) {;}
        }
    }



    /**
     * Empties the repository's main snapshot table. The table itself is kept.
     */
    private static void performSnapshotDelete(Long masterRepoId, Connection conn) throws Exception {
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        boolean exists = repositoryFacade.doesSnapshotTableExist(masterRepoId, conn);
        if (exists) {
            String sql = "DELETE FROM B_SNAPSHOT_"+masterRepoId.intValue();
            PreparedStatement st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            conn.commit();
        }
    }

    /**
     * Loads the repository by id to read its language flag, then empties every non-default
     * language snapshot table.
     */
    private void performSnapshotLanguagesDelete(Long masterRepoId, Bsession bsession, Connection conn) throws Exception {
        PreparedStatement st = null;

        try {            
            List<Blanguage> langList = null;
            boolean languagesUsed = false;
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            BmasterRepository repository = (BmasterRepository)repositoryFacade.getMasterRepositoryLite(masterRepoId, bsession);
            if (repository.getSnapshotLangInd() != null && repository.getSnapshotLangInd() == 1) {
                languagesUsed = true;
            }
            if (languagesUsed) {
                AdminFacade adminFacade = AdminFacade.getNewInstance();
                langList = adminFacade.getLanguageList(bsession);
                Iterator<Blanguage> iter = langList.iterator();
                while (iter.hasNext()) {
                    Blanguage lang = (Blanguage)iter.next();
                    boolean isDefault = false;
                    if (lang.getDefaultInd() != null && lang.getDefaultInd() == 1) isDefault = true;
                    if (!isDefault) {
                        boolean exists = repositoryFacade.doesSnapshotTableExist(masterRepoId, "_"+lang.getExtension(), conn);
                        if (exists) {
                            String sql = "DELETE FROM B_SNAPSHOT_"+masterRepoId.intValue()+"_"+lang.getExtension().replace("-", "_");
                            st = conn.prepareStatement(sql);
                            try {
                                st.execute();
                                st.close();
                            } catch (Exception delEx) {
                                st.close();
                            }
                            conn.commit();
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception ignore) {;}
        }
    }


    /**
     * Only B_REPOSITORY_LINK rows are removed: first the links where this repository is the child,
     * then the links under relationships it parents. B_LINK_RELATIONSHIP rows stay, and each
     * delete is committed separately.
     */
    private static void deleteRepositoryLinksAndPropertiesForRepository(Long masterRepoId, Connection conn) throws Exception {
       // Delete the links in which this repository is the child...
       String sql = "DELETE FROM B_REPOSITORY_LINK where child_repository_id = "+masterRepoId.intValue();
       PreparedStatement st = conn.prepareStatement(sql);
       st.execute();
       st.close();
       conn.commit();
      
       // Delete the links of relationships whose parent is this repository...
       sql = "DELETE FROM B_REPOSITORY_LINK where link_relationship_id in (select link_relationship_id from B_LINK_RELATIONSHIP where parent_repository_id = "+masterRepoId.intValue()+")";
       st = conn.prepareStatement(sql);
       st.execute();
       st.close();
       conn.commit();
    }

    /**
     * Event triggers are enabled by default.
     */
    public CustomRepositoryItem deleteItem(CustomRepositoryItem item, Bsession bsession) throws CatalogException {
        boolean allowEventTrigger = true;
        return deleteItem(item, allowEventTrigger, bsession);
    }


    /**
     * These instances are created once and shared by every instance of the facade.
     */
    private static AdminFacade adminFacade = AdminFacade.getNewInstance();

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

}
