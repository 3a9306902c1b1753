package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.CustomReadXlsxFileHeaderRow;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import jxl.Sheet;
import jxl.Workbook;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class DsnFacade extends BaseFacade{
    private SessionFactory factory;
    private static String DUMMY_COLUMN = "__DUMMY_COLUMN__";

    /**
     * The table is named PLT_CODESET_<codeSetId>_<jobId>. Any table of that name is dropped first
     * so the create cannot collide, and each DDL step is committed separately.
     */
    private void importCodeSetCreateTable(Connection conn, ImportCodeSetOptionsObj importOptions, Long jobId)
        throws Exception {
        getLogger().log(Level.FINE, "Enter - codeSet: " + importOptions.getCodeSetId());
       
        PreparedStatement st2 = null;
       
        importOptions.setDbTableName("PLT_CODESET_" + importOptions.getCodeSetId() + "_" + jobId.intValue());
       
        try {
            try {
                // drop table if it exists
                String ifExistsStr = "";
                // On PostgreSQL a failed statement aborts the open transaction, so IF EXISTS keeps
                // the drop from failing. On other databases the drop error is swallowed below.
                if (DataAccessHelper.isPostgreSQL) 
                    ifExistsStr = " IF EXISTS ";
                String sql = "DROP TABLE " + ifExistsStr + importOptions.getDbTableName();
                st2 = conn.prepareStatement(sql);
                st2.execute();
                // The finally block closes the statement again; closing an already closed JDBC
                // statement has no effect.
                st2.close();
                conn.commit();
            }
            catch (Exception e) {
                // the table may not exist, so ignore any exceptions from this
            }
            finally {
                try {
                    if (st2 != null) {
                        st2.close();
                    }
                }
                catch (Exception e) {  
                }
            }
           
            String createSQL = constructCreateCodeSetTableSQL(importOptions, conn, jobId);
            
            st2 = conn.prepareStatement(createSQL);
            st2.execute();
            
            st2.close();
            conn.commit();
            
            // The index on the code column is named <table>_IF1.
            String indexSQL = "create index " + importOptions.getDbTableName() + "_IF1 on " + importOptions.getDbTableName() + "( code )";
            
            st2 = conn.prepareStatement(indexSQL);
            st2.execute();
            
            st2.close();
            conn.commit();
            
            getLogger().log(Level.FINE, "Exit");
        }
        catch (SQLException e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // Callers receive only the message text, not the original exception.
            throw new Exception(e.getMessage());
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new Exception(e.getMessage());
        }
        finally {
            try {
                if (st2 != null) {
                    st2.close();
                }
            }
            catch (Exception e) {  
            }
        }
    }
    
    /**
     * Returns "F_<formatAttrId>" for the repository's sequence attribute. Returns null when repoId
     * is null or the repository has none.
     */
    private String getAutoGenColName(Long repoId, Bsession bsession)throws Exception {
        String colName = null;
        getLogger().log(Level.INFO, "Enter - repoId " + repoId);
        
        if (repoId != null) {
            MasterRepositoryObject mro = DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(),
                repoId, bsession);
            BformatAttr autoGenBfa = mro.getSequenceFmtAttr();
            if (autoGenBfa != null) {
                colName = "F_" +  autoGenBfa.getFormatAttrId().longValue();
            }
        }
        
        getLogger().log(Level.INFO, "Exit - repoId " + repoId);

        return colName;
    }
    
    /**
     * Returns prefixed keys such as "R0_F_123" for attributes with a primary key sequence number
     * above 0. The order follows the map's key order, not the key sequence. The list is empty when
     * icd is null or no mapping is cached.
     */
    private ArrayList<String> getPriKeyList(BimportConfigDetail icd, String colPrefix, Bsession bsession) throws Exception {
        ArrayList<String> retList = new ArrayList<String>();
         
        getLogger().log(Level.FINE, "Enter");

        if (icd != null) {
            BmasterRepository mr = icd.getBmasterRepository();
            HashMap<Long, BrepositoryFmtAttrMapping> rfamMap = DataCacheManager.getRepoFAMMap(mr.getMasterRepositoryId());
            if (rfamMap != null) {
                Iterator<Long> colIter = rfamMap.keySet().iterator();
                while (colIter.hasNext()) {
                    Long key = colIter.next();
                    BrepositoryFmtAttrMapping rfam = rfamMap.get(key);
                    if (rfam.getBformatAttr().getPkeySeqNum() != null && rfam.getBformatAttr().getPkeySeqNum().intValue() > 0) {
                        retList.add(colPrefix + "F_" + rfam.getBformatAttr().getFormatAttrId());
                    }
                }
            }
        }
        
        return retList;
    }
    
    /**
     * Builds an ordered map from target column keys to source header names. Keys are
     * "R<order>_F_<formatAttrId>" for mapped columns and "R<order>_EXT_<n>" for extended columns.
     * The map is empty when importConfig is null or no header values are parsed. A
     * CatalogException is thrown when the config has no details or no file definition.
     */
    private OrderedHashMap<String,String> syncInConstructAttrNamesMap(BimportConfig importConfig, String importFileName,
                                                                      PrintWriter logFileWriter, Bsession bsession,
                                                                      ImportOptionsObj importOptions, String importFileType)
        throws Exception {
        
        getLogger().log(Level.FINE, "Enter");
        ArrayList<String> priKeyList = new ArrayList<String>();
        OrderedHashMap<String,String> attrNamesMap = new OrderedHashMap<String,String>();
        
        if (importConfig != null) {
            if (importConfig.getBimportConfigDetails() == null || importConfig.getBimportConfigDetails().size() == 0) {
                getLogger().log(Level.SEVERE, "importConfigDetails for BimportConfig is null");
                Object[] vargs = new Object[0];
                throw new CatalogException("dsn.facade", "importConfigDetails for BimportConfig is null", vargs, bsession);
            }
            
            if (importConfig.getBfileDefinition() == null) {
                getLogger().log(Level.SEVERE, "fileDefinition for BimportConfig is null");
                Object[] vargs = new Object[0];
                throw new CatalogException("dsn.facade", "fileDefinition for BimportConfig is null", vargs, bsession);
            }
            
            String sInputLine = "";
            if (importFileType.equalsIgnoreCase("Delimited")) {

                // Only the first line is read, as the header row.
                BufferedReader bufferedReader = new BufferedReader(FileUtility.fileToReader(new File(importFileName), importOptions.getEncodingOption()));
                sInputLine = bufferedReader.readLine();
                bufferedReader.close();
            }
            else if (importFileType.equalsIgnoreCase("EXCEL")) {
                Workbook w = Workbook.getWorkbook(new File(importFileName));
                Sheet s = w.getSheet(importOptions.getWorksheet());
                // Row 0 of the chosen worksheet is taken as the header.
                sInputLine = constructString(s.getRow(0));
                w.close();
            } else if (importFileType.equalsIgnoreCase("EXCEL2007")) {
				
				long headerRowNum = 1;
    			ArrayList<String> headerRowNameList = new ArrayList<String>();
    			HashMap<String, Long> columnNameToPosMap = new HashMap<String, Long>();
    			CustomReadXlsxFileHeaderRow customReadXlsxFileHeaderRow = new CustomReadXlsxFileHeaderRow();
    			customReadXlsxFileHeaderRow.getHeaderRowList(importFileName, headerRowNum, headerRowNameList, 
    					columnNameToPosMap);
				sInputLine = constructExcel2007StringFromRowList(headerRowNameList);
			}
			
            HashMap<Long, String> rowValues = getFileRowValues(sInputLine, importConfig.getBfileDefinition(), importOptions.getShouldIgnoreWhiteSpace(), -1);
            
            if (rowValues != null) {
                Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();
                int orderNum = -1;
                while (iter.hasNext()) {
                    BimportConfigDetail icd = iter.next();
                    String sequenceAttrFname = getAutoGenColName(icd.getBmasterRepository().getMasterRepositoryId(),bsession); 
                    boolean sequenceAttrFound = false;
                    // A repository without a sequence attribute counts as found, so no placeholder
                    // column is added for it.
                    if (sequenceAttrFname == null || sequenceAttrFname.length() == 0) {
                        sequenceAttrFound = true;
                    }
                    
                    // Uses the detail's import order number when it differs from the previous
                    // value; otherwise it is the previous value plus one. Starting from -1,
                    // details with order numbers null, null, 5 get 0, 1, 5, and a detail repeating
                    // the previous number 2 gets 3.
                    orderNum = DsnFacade.syncInConfigOrderNum(orderNum, icd);
                    String colPrefix = "R" + orderNum + "_";
                    // Without the disallow-null-PK option, priKeyList stays empty and no key check
                    // runs.
                    if (importOptions.getShouldDisallowNullPK()) {
                        priKeyList = getPriKeyList(icd, colPrefix,bsession);
                    }
                    if (icd.getBimportConfigColumns() != null) {  
                        Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
                        while (colIter.hasNext()) {
                            BimportConfigColumn icc = colIter.next();
                            // Columns lacking a format attribute or a source column name are left
                            // out of the map.
                            if (icc.getBformatAttr() == null || 
                                icc.getSourceColumnName() == null ||
                                icc.getSourceColumnName().length() == 0) {
                            }
                            else {  
                                String colFname = "F_" + icc.getBformatAttr().getFormatAttrId();
                                String name = colPrefix + colFname;
                                attrNamesMap.put(name, icc.getSourceColumnName());
                                if (colFname.equals(sequenceAttrFname)) {
                                    sequenceAttrFound = true;  
                                }
                            }
                        }
                       
                        if (sequenceAttrFound == false) {
                            attrNamesMap.put(colPrefix + sequenceAttrFname, DUMMY_COLUMN);
                        }
                    }
                    
                    // Extended columns are numbered from 1: EXT_1, EXT_2, and so on.
                    int extAttrColNum = 1;
                    String extAttrColName = icd.getExtendedAttrStartColName();
                    if (extAttrColName != null) {
                        boolean inclusiveCols = DsnFacade.getExtendedInclusiveCols(icd);
                        boolean done = false;
                        // Returns 0 when the start column header is not found, so scanning then
                        // begins from position 0.
                        int colPosition = DsnFacade.syncInConfigGetAttrColPosReversed(rowValues, extAttrColName);
                        // Exclusive mode (type codes 3 or 4) begins with the column after the
                        // start column, so the start column itself is never mapped.
                        if (inclusiveCols == false) {
                            colPosition++;
                            extAttrColName = rowValues.get((long)colPosition);
                        }
                        attrNamesMap.put(colPrefix + "EXT_" + extAttrColNum, extAttrColName);
                        
                        // Walks the following header positions until one has no header or the end
                        // column is reached. Inclusive mode maps the end column too; exclusive
                        // mode stops before it. With headers A,B,C,D at positions 1 to 4, start B
                        // and end D give EXT_1=B, EXT_2=C, EXT_3=D inclusive, and only EXT_1=C
                        // exclusive. With no end column name, the scan runs to the last header.
                        while (!done) {
                            extAttrColNum++;
                            colPosition++;
                            extAttrColName = rowValues.get((long)colPosition);
                            if (extAttrColName != null &&
                                (inclusiveCols || (inclusiveCols == false && 
                                                   !DsnFacade.reachedEndColumn(icd.getExtendedAttrEndColName(), extAttrColName)))) {
                                
                                attrNamesMap.put(colPrefix + "EXT_" + extAttrColNum, extAttrColName);
                            }
                            
                            if (extAttrColName == null || 
                                DsnFacade.reachedEndColumn(icd.getExtendedAttrEndColName(), extAttrColName)) {
                                
                                done = true;
                            }
                        }
                    }
                    
                    // Every primary key column of this detail must already be mapped, or the whole
                    // import is rejected with the attribute's name.
                    Iterator<String> pkeyIter = priKeyList.iterator();
                    while (pkeyIter.hasNext()) {
                        String key = pkeyIter.next();
                        
                        if (!attrNamesMap.containsKey(key)) {
                            // Recovers the format attribute id from the key, e.g. "R0_F_123" gives
                            // "123". This relies on the key having been built with the same
                            // colPrefix in getPriKeyList.
                            String faIdStr = key.substring(colPrefix.length() +"F_".length());
                            BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(new Long(faIdStr));
                            String faName = faIdStr;
                            if (fa != null) {
                                faName = fa.getName();
                            }
                            writeLog(logFileWriter, "ERROR: missing primary key in source file: " + faName);
                            getLogger().log(Level.SEVERE,"ERROR: missing primary key in source file: " + faName);
                            Object[] vargs = new Object[]{faName};
                            throw new CatalogException("dsn.facade", "dsn.facade.error.getAttrNames.missingPriKey", vargs, null, bsession);
                        }
                    }
                }
            }
        }
        
       
       
        getLogger().log(Level.FINE,"Exit");
        
        return attrNamesMap;
    
    }
    
    /**
     * A null end name never matches. thisColName must be non-null; both callers check it first.
     */
    private static boolean reachedEndColumn(String endColName, String thisColName) throws Exception {
        boolean retVal = false;
        
        if (endColName != null && thisColName.equals(endColName)) {
            retVal = true;
        }
        
        return retVal;
    }
    
    /**
     * Codes 3 and 4 mean exclusive columns. A null or non-numeric code leaves the columns
     * inclusive, because the parse failure is ignored.
     */
    private static boolean getExtendedInclusiveCols(BimportConfigDetail icd) throws Exception {
        boolean inclusiveCols = true;
        String extendedTypeCode = icd.getExtendedImportTypeCode();
        if (extendedTypeCode != null) {
            try {
                Long etc = new Long(extendedTypeCode);
                if (etc.intValue() == 3 || etc.intValue() == 4) {
                    inclusiveCols = false;
                }
            }
            catch (Exception e) {
            }     
        }
        return inclusiveCols;
    }
    
    /**
     * The name is upper-cased before lookup, so map keys must be upper case. A missing name gives
     * position 0.
     */
    private static Long syncInConfigGetAttrColPos(HashMap<String, Long> colNamePositionMap, String colName) throws Exception {
        Long colPos = new Long(0);
        if (colNamePositionMap != null) {
            Long position = colNamePositionMap.get(colName.toUpperCase());
            if (position != null) {
                colPos = position;
            }
        }
        
        return colPos;
    }
    
    /**
     * Reverse lookup by linear scan; returns 0 when the name is absent or the map is null. If
     * header names repeat, which position is returned follows HashMap iteration order.
     */
    private static int syncInConfigGetAttrColPosReversed(HashMap<Long, String> colNamePositionMap, String colName) throws Exception {
        int colPos = 0;
        boolean done = false;
        if (colNamePositionMap != null) {
            Iterator<Long> iter = colNamePositionMap.keySet().iterator();
            while (iter.hasNext() && !done) {
                Long key = iter.next();
                String val = colNamePositionMap.get(key);
                if (val != null && val.equals(colName)) {
                    colPos = key.intValue();
                    done = true;
                }
            }
            
        }
        
        return colPos;
    }
    
    /**
     * Worked numbers are given at the call site in syncInConstructAttrNamesMap.
     */
    private static int syncInConfigOrderNum(int orderNum, BimportConfigDetail icd) throws Exception {
        int returnVal = orderNum;
        if (icd.getImportOrderNum() != null && (icd.getImportOrderNum().intValue() != orderNum)) {
            returnVal = icd.getImportOrderNum().intValue();
        } else {
            returnVal = returnVal + 1;
        }
        
        return returnVal;
    }
    
    
    /**
     * Lists names of data sources and import templates that reference the file definition. Each
     * name carries a localized type label, e.g. "Orders (Data Source)".
     */
    public ArrayList<String> getFileDefinitionDependencyList(Long fileDefinitionId, Bsession bsession)
        throws CatalogException {

        ArrayList<String> dependencyList = new ArrayList<String>();
           
        CustomHibernateSession chSession = null;

        try {
               
            getLogger().log(Level.FINE, "Enter - fileDefinitionId: " + fileDefinitionId);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
                  
            
            BfileDefinition f = getFileDefinition(fileDefinitionId, bsession);
            
            //  data sources that depend on this file definition
            
            ArrayList<SearchCriteria> searchList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bfileDefinition.fileDefinitionId","=",fileDefinitionId);
            searchList.add(searchCriteria);
            
            ArrayList<SortCriteria> sortList = new ArrayList<SortCriteria>();
            SortCriteria sortCriteria = new SortCriteria("name");
            sortCriteria.setAscending();
            sortList.add(sortCriteria);

            List<BrmtDsn> dsnList = DataAccessHelper.executeQuery(
                bsession, 
                session,
                new BrmtDsn(), 
                searchList, 
                sortList);
                
            Iterator<BrmtDsn> iter = dsnList.iterator();
            String objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.dsn",bsession,"Data Source");
            while (iter.hasNext()) {
                BrmtDsn obj = iter.next();
                dependencyList.add(obj.getName()+" ("+objType+")");
            }
            
            //  import configs that depend on this file definition
            
            ArrayList<SearchCriteria> searchList2 = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria2 = new SearchCriteria("bfileDefinition.fileDefinitionId","=",fileDefinitionId);
            searchList2.add(searchCriteria2);
            
            ArrayList<SortCriteria> sortList2 = new ArrayList<SortCriteria>();
            SortCriteria sortCriteria2 = new SortCriteria("name");
            sortCriteria2.setAscending();
            sortList2.add(sortCriteria);

            List<BimportConfig> icList = DataAccessHelper.executeQuery(
                bsession, 
                session,
                new BimportConfig(), 
                searchList, 
                sortList);
                
            Iterator<BimportConfig> iter2 = icList.iterator();
            objType = getEnvironmentMgr().getMessageByLocale("obj.dependency.importConfig",bsession,"Import Template");
            while (iter2.hasNext()) {
                BimportConfig obj = iter2.next();
                
                // Import templates are listed only when the file definition exists and its
                // delete-after-sync indicator is not 1.
                if (f != null && 
                    (f.getDeleteAfterSyncInd() == null || f.getDeleteAfterSyncInd().longValue() != 1)) {
                    
                    dependencyList.add(obj.getName()+" ("+objType+")");
                }
            }
            
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[]{fileDefinitionId};
            throw new CatalogException("dsn.facade", "dsn.facade.error.getFileDefinitionDepedency", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {  
            }
        }
            
            
        getLogger().log(Level.FINE, "Exit");

        return dependencyList;
    }
    
    public ArrayList<String> getDsnDependencyList(Long dsnId, Bsession bsession)
        throws CatalogException {

        ArrayList<String> dependencyList = new ArrayList<String>();
           
        CustomHibernateSession chSession = null;

        try {
               
            getLogger().log(Level.FINE, "Enter - dsnId: " + dsnId);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession(); 
            
            StringBuffer sql = new StringBuffer();

            sql.append("from ");
            sql.append("BmasterRepository as m ");
            sql.append("WHERE m.masterRepositoryId IN ");
            // Selects master repositories that have a view whose projection source reads a remote
            // table belonging to this DSN.
            sql.append("((select v.bmasterRepository");
            sql.append(".masterRepositoryId FROM ");
            sql.append("Bview v,BprojectionSource p,");
            sql.append("BpltRmtTable rt WHERE v.");
            sql.append("viewId=p.");
            sql.append("bview.");
            sql.append("viewId and p.");
            sql.append("bpltRmtTable.");
            sql.append("pltRmtTableId=rt.");
            sql.append("pltRmtTableId and rt.");
            sql.append("brmtDsn.");
            sql.append("rmtDsnId");
            sql.append(" = :dsn_Id))");
            getLogger().log(Level.FINE,"Sql = "+sql.toString());
            Query query = session.createQuery(sql.toString());
            
            // The DSN id is bound as a named parameter rather than concatenated into the query.
            query.setParameter("dsn_Id",dsnId);

            Iterator<BmasterRepository> iter = query.list().iterator();
            String objType = getEnvironmentMgr().getMessageByLocale(
                "obj.dependency.master.repos", 
                bsession, 
                "Master Repository");
            while (iter.hasNext()) {
                BmasterRepository obj = iter.next();
                dependencyList.add(obj.getName() + " (" + objType + ")");
            }
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[]{dsnId};
            throw new CatalogException("dsn.facade", "dsn.facade.error.getDsnDepedency", vargs, e, bsession);
        }
        finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            }
            catch (Exception e) {  
            }
        }
            
            
        getLogger().log(Level.FINE, "Exit");

        return dependencyList;
    }
    
    /**
     * A null writer means no log file, and the message is dropped.
     */
    protected void writeLog(PrintWriter logFileWriter, String msg) {
        if (logFileWriter != null) {
            logFileWriter.println(msg);
        }
    }
    
    /**
     * The definition is invalid when the start row is not before the stop row (start 5, stop 5
     * fails) or the begin and end markers are equal. The marker check runs whenever the row check
     * does not already flag it. fileDef must not be null.
     */
    public boolean fileDefHasInvalidStartRowStopRow(BfileDefinition fileDef) throws Exception {
        boolean returnVal = false;
        
        if (fileDef.getStartRow() != null &&
            fileDef.getStopRow() != null &&
            fileDef.getStartRow().intValue() >= fileDef.getStopRow().intValue()) {
            
            returnVal = true;
        }
        else if (fileDef.getBeginRowMarker() != null &&
                 fileDef.getEndRowMarker() != null &&
                 fileDef.getBeginRowMarker().equals(fileDef.getEndRowMarker())) {
            
            returnVal = true;
        }
        
        return returnVal;
    }
}
