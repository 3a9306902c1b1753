package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.PubUtil;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BserverProperty;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Facade for the per-repository snapshot tables (B_SNAPSHOT_<repoId>, its key/value storage and
 * indexes) and the views built on them.
 */
public class RepositoryFacade extends BaseFacade {
    ProfileFacade profileFacade = ProfileFacade.getInstance();

    /**
     * Creates the key/value table on the caller's connection and commits it before building the
     * friendly view, since the view reads from that table.
     */
    public void createSnapshotKVTable(BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {
        PreparedStatement stmt = null;

        try {
            Long repoId         = repository.getMasterRepositoryId();
            String sql          = constructCreateTableKeyValueSQL(repoId);

            stmt = conn.prepareStatement(sql);            
            stmt.execute();              
            stmt.close();
            
            conn.commit();
            
            createFriendlyKVView(repository, bsession, conn);
        } catch (Exception e) {
            throw e;	
        } finally {
            try {
                if (stmt != null)
                    stmt.close();	
            } catch (Exception ee) {
            }
        }	 

        getLogger().log(Level.FINE, "Exit");
    }

    /**
     * Rebuilds the <Root_node>Main and <Table_node>Table preview views for a publication context
     * on a connection obtained here. A null pubContext does nothing beyond logging.
     */
    public void createPreviewViews(BpubContext pubContext, Bsession bsession) throws Exception	{
        String pubContextName = "";
        PreparedStatement stmt = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            if (pubContext != null)
                pubContextName = pubContext.getName();

            getLogger().log(Level.INFO, "Enter - pubContext: " + pubContextName);

            if (pubContext != null) {
                PubUtil pubUtil = new PubUtil();
                HashMap<String, String> reportHashMap = pubUtil.getCreateReportViewSql(pubContext, bsession);
                String headerSql = reportHashMap.get("Root_sql");
                String rootRepoName = reportHashMap.get("Root_node");	
                String viewName = rootRepoName + "Main";
                String sql = "if exists(SELECT name from sysobjects where name='" + viewName + "' and type = 'V') drop view dbo.[" + viewName + "];  ";

                // Each view is dropped before it is created because the SQL Server CREATE VIEW
                // fails if the view already exists.
                if (DataAccessHelper.isPostgreSQL) 
                    sql = "drop view if exists " + viewName + ";  ";
                else
                    sql = "if exists(SELECT name from sysobjects where name='" + viewName + "' and type = 'V') drop view dbo.[" + viewName + "];  ";

                stmt = conn.prepareStatement(sql);            
                stmt.execute();
                stmt.close();

                if (DataAccessHelper.isPostgreSQL)	
                    sql = "CREATE OR REPLACE VIEW [" + viewName + "] as " + headerSql;
                else	
                    sql = "CREATE VIEW [" + viewName + "] as " + headerSql;

                getLogger().log(Level.FINE, "\nHeader SQL Statement: " + sql);
                stmt 		= conn.prepareStatement(sql);            
                stmt.execute();    
                stmt.close();
                // The header view is committed on its own, so it stays in place if building the
                // table view fails.
                conn.commit();

                String tableRepoName 	= reportHashMap.get("Table_node");
                String tableSql 		= reportHashMap.get("Table_sql");
                viewName = tableRepoName + "Table";

                if (DataAccessHelper.isPostgreSQL)
                    sql = "drop view if exists " + viewName + ";  ";
                else
                    sql = "if exists(SELECT name from sysobjects where name='" + viewName + "' and type = 'V') drop view dbo.[" + viewName + "];  ";

                stmt = conn.prepareStatement(sql);            
                stmt.execute();
                stmt.close();

                if (DataAccessHelper.isPostgreSQL)
                    sql = "CREATE OR REPLACE VIEW " +  viewName + " as " + tableSql;
                else
                    sql = "CREATE VIEW [" + viewName + "] as " + tableSql;

                getLogger().log(Level.FINE,  "\nTable SQL Statement: " + sql);
                stmt = conn.prepareStatement(sql);            
                stmt.execute();    
                stmt.close();

                conn.commit();
            }

        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);

            // CatalogException passes through unchanged. Any other exception is wrapped with the
            // context name as its message argument.
            if (e instanceof CatalogException)
                throw (CatalogException)e;

            Object[] vargs = new Object[1];
            vargs[0] = pubContextName;	
            throw new CatalogException("repository.facade", "repository.facade.error.storeView", vargs, e, bsession);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();					
            }
            catch (Exception ee) {
            }	

            // An exception thrown while closing replaces any exception already propagating from
            // the try block.
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[1];
                vargs[0] = pubContextName;	
                throw new CatalogException("repository.facade", "repository.facade.error.storeView", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
    }

    /**
     * Truncates B_SNAPSHOT_<repoId>_KV on the caller's connection. If that table does not exist,
     * nothing is done.
     */
    public void clearSnapshotKVTable(BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {
        PreparedStatement stmt = null;

        try {
            Long repoId         = repository.getMasterRepositoryId();
            boolean kvExists    = doesSnapshotKeyValueTableExist(repoId, conn);

            if (kvExists) {
                String sql          = "TRUNCATE TABLE B_SNAPSHOT_" + repoId + "_KV";

                stmt = conn.prepareStatement(sql);            
                stmt.execute();    
                stmt.close();
                
                conn.commit();
            }
        } catch (Exception e) {
            throw e;	
        } finally {
            try {
                if (stmt != null)
                    stmt.close();	
            } catch (Exception ee) {
            }
        }	 

        getLogger().log(Level.FINE, "Exit");
    }

    /**
     * The map is used as a set of format attribute ids that have create_index_ind = 1; key and
     * value are the same id. Returns an empty map when none are flagged. A null repoId throws
     * before any query runs.
     */
    private HashMap<Long, Long> getIndexedFAmap(Long repoId, Connection conn) throws Exception {
        PreparedStatement stmt  = null;
        ResultSet rs            = null;
        HashMap<Long, Long> retMap 	= new HashMap<Long, Long>();

        try {
            getLogger().log(Level.FINE, "Enter");

            String sql = "Select format_attr_id, create_index_ind from B_REPOSITORY_FMT_ATTR_MAPPING" 
                + " where master_repository_id = " + repoId.intValue()
                + " and create_index_ind = 1";

            getLogger().log(Level.FINE, "Sql = " + sql);

            stmt = conn.prepareStatement(sql);            
            rs = stmt.executeQuery();

            while (rs.next()) {
                int formatAttrId    = rs.getInt(1);
                Long thisFaId       = new Long(formatAttrId);

                retMap.put((Long)thisFaId, (Long)thisFaId);
            }
        } catch (Exception e) {
            throw e;	
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (Exception ee) {
            }

            try {
                if (stmt != null)
                    stmt.close();
            } catch (Exception ee) {
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return retMap;
    }

    /**
     * Defaults: dropSnapshotTableInd 0 and no job already underway.
     */
    public Long storeSnapshotTable(Bsession bsession, BmasterRepository repository, ArrayList<?> snapshotColumns, String snapshotJobType, HashMap<Long, ?> currentRepeatableColumnMap) throws Exception {
        long dropSnapshotTableInd   = 0;
        boolean jobUnderway         = false;

        return storeSnapshotTable(bsession, repository, snapshotColumns, snapshotJobType, dropSnapshotTableInd, currentRepeatableColumnMap, jobUnderway);
    }

    /**
     * Creates or reconciles B_SNAPSHOT_<repoId> with snapshotColumns, then may start a population
     * job. Returns that job's id, or null when no job is started.
     */
    public Long storeSnapshotTable(Bsession bsession, BmasterRepository repository, ArrayList<?> snapshotColumns, String snapshotJobType, long dropSnapshotTableInd, HashMap<Long, ?> currentRepeatableColumnMap, boolean jobUnderway) throws Exception	{	
        getLogger().log(Level.FINE, "Enter - repository ID: " + repository.getMasterRepositoryId());
        Long jobId = null;
        ArrayList<String> processedSnapshotColumns = new ArrayList<String>();
        PreparedStatement stmt = null;
        boolean languagesUsed = false;
        CustomDbConnection customConnection = null;

        try	{
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // The validation snapshot table is ensured on every call, whether the main snapshot
            // table exists or not.
            ensureValidationSnapshotTableExists(repository.getMasterRepositoryId(), conn);

            boolean exists = doesSnapshotTableExist(repository.getMasterRepositoryId(), conn);

            List<Blanguage> langList = null;

            // A null language indicator counts as off. Only the value 1 enables per-language
            // handling.
            if ((repository.getSnapshotLangInd() != null) && (repository.getSnapshotLangInd().intValue() == 1)) 
                languagesUsed = true;

            if (languagesUsed == false) {
                // Do nothing
            } else {
                AdminFacade adminFacade = AdminFacade.getNewInstance();
                langList = adminFacade.getLanguageList(bsession);
            }

            HashMap<Long, Long> indexedFAmap    = getIndexedFAmap(repository.getMasterRepositoryId(), conn);

            String sql = "";

            if (exists == false) {
                sql = constructCreateTableSQL(repository.getMasterRepositoryId(), snapshotColumns, bsession);	

                stmt = conn.prepareStatement(sql);            
                stmt.execute();                 
                stmt.close();
                
                conn.commit();

                constructSnapshotIndexes(repository.getMasterRepositoryId(), snapshotColumns, conn);

                // SQL Server only. A failure here is ignored because the table is already created
                // and committed.
                try	{
                    if (DataAccessHelper.isSQLServer)
                    {
                        String sq = "sp_tableoption 'B_SNAPSHOT_" + repository.getMasterRepositoryId().intValue() + "', 'large value types out of row','ON'";

                        stmt = conn.prepareStatement(sq);	
                        stmt.execute();    
                        stmt.close();
                        
                        conn.commit();
                    }
                } catch (Exception e) {}

                // Key/value data goes either into a column on the snapshot table or into a
                // separate _KV table. Only the server property value "true" (any case) selects the
                // column.
                if (repository.getIncludeSnapshotKvInd() != null && repository.getIncludeSnapshotKvInd().intValue() == 1)
                {
                    BserverProperty keyValueColumnUsageProp = AdminFacade.getInstance().getServerProperty("KEY_VALUE_PAIRS_AS_JSON_COLUMN", bsession);
                    String keyValueColumnUsage              = keyValueColumnUsageProp.getPropertyValue();
                    
                    if (keyValueColumnUsage != null && keyValueColumnUsage.equalsIgnoreCase("true"))
                    {                        
                        ensureSnapshotKeyValueColumnExists(repository.getMasterRepositoryId(), conn);
                    } else {
                        boolean kvExists = doesSnapshotKeyValueTableExist(repository.getMasterRepositoryId(), conn);
                        
                        if (kvExists == false)
                            createSnapshotKVTable(repository, bsession, conn);
                    }
                }

                if (languagesUsed)
                    storeSnapshotTableHandleMultiLanguages(bsession, repository, langList, snapshotColumns, currentRepeatableColumnMap, indexedFAmap, conn);

                // A population job for a new table starts only when the caller has none underway
                // and the repository has items. Otherwise jobId stays null.
                if (jobUnderway == false && repositoryHasItems(repository.getMasterRepositoryId(), conn))
                    jobId = startSnapshotPopulationJob(repository, snapshotColumns, snapshotJobType, dropSnapshotTableInd, bsession);

                dropDependentViews(repository, bsession);
                callFriendlyView(repository, languagesUsed, langList, bsession, conn);
            } else if (exists) {
                // In this path views are dropped before any column changes and rebuilt by
                // callFriendlyView afterwards. The catch below also rebuilds them before
                // rethrowing, so a failed alter still leaves a view.
                dropDependentViews(repository, bsession);	
                ArrayList<BformatAttr> newOrModifiedSnapshotColumns = new ArrayList<BformatAttr>();

                try	{								
                    ArrayList<BformatAttr> foundFaList = new ArrayList<BformatAttr>();

                    // 1=0 returns no rows, so this query is used only to read the current column
                    // metadata.
                    sql = "SELECT * FROM B_SNAPSHOT_" + repository.getMasterRepositoryId() + " where 1=0";
                    stmt = conn.prepareStatement(sql);	

                    ResultSet rs = stmt.executeQuery();

                    ResultSetMetaData rsMetadata = rs.getMetaData();
                    int numColumns               = rsMetadata.getColumnCount();

                    for (int i = 1; i < numColumns + 1; i++) {
                        String columnName = rsMetadata.getColumnName(i);

                        // These columns are maintained apart from the format attributes and are
                        // never dropped or altered here.
                        if (columnName.equalsIgnoreCase("ITEM_ID")) {
                            // Do nothing
                        } else if (columnName.equalsIgnoreCase("DATA_LAST_UPDATE_DATETIME")) {
                            // Do nothing
                        } else if (columnName.equalsIgnoreCase("KEY_VALUE_JSON")) {
                            // Do nothing
                        } else {
                            BformatAttr foundFa = findSnapshotColumn(snapshotColumns, columnName);

                            // A table column with no matching configured attribute is removed,
                            // index first and then column. Its name is recorded so the index
                            // rebuild pass below skips it.
                            if (foundFa == null) {
                                processedSnapshotColumns.add(columnName);
                                dropSnapshotIndex(repository.getMasterRepositoryId(), columnName, conn, bsession);
                                dropSnapshotColumn(repository.getMasterRepositoryId(), columnName, conn);
                            } else {
                                foundFaList.add(foundFa);
                                String columnTypeName    	= rsMetadata.getColumnTypeName(i);
                                int columnPrecision         = rsMetadata.getPrecision(i);
                                int columnScale         	= rsMetadata.getScale(i);                            	
                                boolean isCurrentlyRepeatable = determineIfRepeatable(foundFa.getFormatAttrId(), currentRepeatableColumnMap);

                                // The column's index is dropped before the column is modified and
                                // added back only after the ALTER runs. If the ALTER SQL is null
                                // or too short, the column is left without that index until a
                                // later rebuild.
                                if (shouldAlterSnapshotColumn(rsMetadata, i, foundFa, columnTypeName, columnPrecision, columnScale, isCurrentlyRepeatable, indexedFAmap, bsession)) {
                                    processedSnapshotColumns.add(columnName);
                                    dropSnapshotIndex(repository.getMasterRepositoryId(), columnName, conn, bsession);

                                    sql = constructAlterModifyTableSQL(repository.getMasterRepositoryId(), foundFa, columnTypeName, columnPrecision, conn, bsession);

                                    if (sql != null) {
                                        // Only non-null SQL longer than one character is executed.
                                        // Anything else means no change for this column.
                                        if (sql.length() > 1) {
                                            PreparedStatement stmt2 =  conn.prepareStatement(sql);
                                            stmt2.execute();                               
                                            stmt2.close();

                                            newOrModifiedSnapshotColumns.add(foundFa);

                                            // new or modified columns let's add those to the respective indexes                                            
                                            addSnapshotIndex(repository.getMasterRepositoryId(), foundFa, conn);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    rs.close();
                    stmt.close();

                    if (snapshotColumns != null) {
                        if (snapshotColumns.size() > 0) {
                            Iterator<?> iter = snapshotColumns.iterator();

                            while (iter.hasNext()) {
                                Object iterObj = iter.next();
                                BformatAttr col = null;

                                // Elements may be BformatAttr or BrepositoryFmtAttrMapping. Any
                                // other element type throws ClassCastException.
                                if (iterObj instanceof BformatAttr)
                                    col = (BformatAttr)iterObj;
                                else {
                                    BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping)iterObj;
                                    col = rfam.getBformatAttr();
                                }

                                // Snapshot columns are named F_<formatAttrId>, e.g. attribute 42
                                // is column F_42. A configured attribute with no such column
                                // already in the table is added.
                                String colFName = "F_" + col.getFormatAttrId();

                                BformatAttr foundFa = findSnapshotColumn(foundFaList, colFName);

                                if (foundFa == null) {
                                    sql = constructAlterAddTableSQL(repository.getMasterRepositoryId(), col, conn, bsession);

                                    if (sql != null) {
                                        if (sql.length() > 0) {
                                            PreparedStatement stmt2 =  conn.prepareStatement(sql);
                                            stmt2.execute();            
                                            stmt2.close();            

                                            newOrModifiedSnapshotColumns.add(col);
                                            processedSnapshotColumns.add(colFName);

                                            // Index the newly added column
                                            addSnapshotIndex(repository.getMasterRepositoryId(), col, conn);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    /*** Rebuild the indexes of the columns that were not added, altered or dropped above ***/
                    if ((snapshotColumns != null) && (snapshotColumns.size() > 0))
                    {
                        // The rebuild is skipped when the processed list is at least as long as
                        // snapshotColumns. This is a count comparison, not a name match.
                        if (processedSnapshotColumns.size() < snapshotColumns.size()) {                            
                            Iterator<?> iter = snapshotColumns.iterator();

                            while (iter.hasNext()) {
                                Object iterObj = iter.next();
                                BformatAttr col = null;

                                if (iterObj instanceof BformatAttr)
                                    col = (BformatAttr)iterObj;
                                else {
                                    BrepositoryFmtAttrMapping rfam = (BrepositoryFmtAttrMapping)iterObj;
                                    col = rfam.getBformatAttr();
                                }

                                String colFName = "F_" + col.getFormatAttrId();

                                profileFacade.isFormatAttrRepoRelationalIndexColumn(repository.getMasterRepositoryId(), col.getFormatAttrId());

                                if (DataAccessHelper.isPostgreSQL)
                                    profileFacade.isFormatAttrRepoPostgresCIRelationalIndexColumn(repository.getMasterRepositoryId(), col.getFormatAttrId());

                                profileFacade.isFormatAttrLinkRelJoinColumn(col.getFormatAttrId());

                                // Columns left untouched above get their index dropped and
                                // re-created, so every configured column ends up with current
                                // indexes.
                                if (processedSnapshotColumns.contains(colFName) == false) 
                                {
                                    dropSnapshotIndex(repository.getMasterRepositoryId(), colFName, conn, bsession);
                                    addSnapshotIndex(repository.getMasterRepositoryId(), col, conn);
                                }
                            }
                        }
                    }

                    // All column drops, adds, alters and index rebuilds on this path are committed
                    // together here.
                    conn.commit();	
                } catch (Exception ee) {
                    // Need to ensure new view is created
                    callFriendlyView(repository, languagesUsed, langList, bsession, conn);
                    throw ee;
                }

                // Language columns are handled only after the base column changes are committed.
                if (languagesUsed)
                    storeSnapshotTableHandleMultiLanguages(bsession, repository, langList, snapshotColumns, currentRepeatableColumnMap, indexedFAmap, conn);

                callFriendlyView(repository, languagesUsed, langList, bsession, conn);

                // snapshotJobType must be a numeric string; a null or non-numeric value throws
                // here after the table changes are already committed. Types 0 and 1 repopulate
                // every column whether or not the repository has items. Other types repopulate
                // only the columns added or modified above, and only when the repository has
                // items.
                int snapshotJobTypeInt = (new Long(snapshotJobType)).intValue();

                if ((snapshotJobTypeInt == 0) || (snapshotJobTypeInt == 1)) {
                    jobId = startSnapshotPopulationJob(repository, snapshotColumns, snapshotJobType, dropSnapshotTableInd, bsession);
                } else {
                    // Populate only the new or modified columns
                    if (newOrModifiedSnapshotColumns.size() > 0) {
                        if (repositoryHasItems(repository.getMasterRepositoryId(), conn))
                            jobId = startSnapshotPopulationJob(repository, newOrModifiedSnapshotColumns, snapshotJobType, dropSnapshotTableInd, bsession);
                    }
                }
            }
        } catch (Exception e) {
            throw e;	
        } finally {
            try {
                if (stmt != null)
                    stmt.close();	
            } catch (Exception ee) {}

            // The connection is closed only if CustomDbConnection opened it locally.
            if (customConnection != null)
                customConnection.closeIfLocal();
        }

        getLogger().log(Level.FINE, "Exit");
        return jobId;
    }}
