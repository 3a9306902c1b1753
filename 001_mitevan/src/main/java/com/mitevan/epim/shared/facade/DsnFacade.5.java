package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Query;
import org.hibernate.Session;

public class DsnFacade extends BaseFacade
{
    private static String SQL_FOR_VIEW_NAMES = "select distinct v.name from Bview v, BviewColumn vc where v.viewId = vc.bview.viewId AND vc.expressionString like ";
    private static String RMT_ID_COLNAME = "__ID";
    
    /*
     * Build a comma separated list of the logical name and physical name of all non-deleted columns in the 
     * plt-rmt-table.
     */
    private String getColNames(String colType, ArrayList<BpltRmtTableColumn> cols, boolean fixUpRmtId) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - colType: " + colType);

        String colNames = "ID";
        BpltRmtTableColumn column;
        Iterator colIter = cols.iterator();
        while (colIter.hasNext())
        {
            column = (BpltRmtTableColumn) colIter.next();

            // Skip deleted (invalid) columns...
            if ((column.getDataType() != null) && !(column.getDataType().equals("")))
            {
                if (colType.equalsIgnoreCase("LOCAL"))
                {
                    if (fixUpRmtId)
                        colNames += (", " + fixUpRmtIDName(column.getPhysicalName()));
                    else
                        colNames += (", " + column.getPhysicalName());
                }
                else
                {
                    // Need to quote the name since it might match a key word in the database...
                    colNames += (", " + fixUpRmtIDName(addQuotes(column.getName())));
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");

        return colNames;
    }

    /*
     * If the name is __ID return ID instead.
     */
    private String fixUpRmtIDName(String name)
    {
        getLogger().log(Level.FINE, "Enter - name: " + name);

        String retVal = name;
        if (name.equalsIgnoreCase(RMT_ID_COLNAME) || name.equalsIgnoreCase("\"" + RMT_ID_COLNAME + "\""))
        {
            retVal = "ID";
        }

        return retVal;
    }

    /*
     * Retrieve the names of all views whose column expressions reference one of
     * the altered columns, and mark those views invalid.
     */
    private String getInvalidViewNames(Session session, Connection conn, ArrayList<String> alteredCols)
            throws Exception
    {
        getLogger().log(Level.FINE, "Enter");

        String hql = SQL_FOR_VIEW_NAMES;
        String colName = "expressionString";
        ArrayList<String> patterns = new ArrayList<String>();

        boolean firstCol = true;
        Iterator colIter = alteredCols.iterator();
        while (colIter.hasNext())
        {
            if (firstCol)
            {
                hql += ":col0";
                firstCol = false;
            }
            else
                hql += (" OR " + colName + " like :col" + patterns.size());
            patterns.add("%" + (String) colIter.next() + "%");
        }
        if (patterns.isEmpty())
        {
            hql += ":col0";
            patterns.add("%%");
        }

        Query qry = session.createQuery(hql);
        for (int i = 0; i < patterns.size(); i++)
        {
            qry.setString("col" + i, patterns.get(i));
        }
        List views = qry.list();

        String vName;
        String viewNames = "";
        boolean firstName = true;
        Iterator viewIter = views.iterator();
        while (viewIter.hasNext())
        {
            vName = (String) viewIter.next();
            if (firstName)
            {
                viewNames = vName;
                firstName = false;
            }
            else
            {
                viewNames += (", " + vName);
            }

            // Mark view invalid...
            PreparedStatement st = conn.prepareStatement("UPDATE B_VIEW set VALID_IND = 0 WHERE NAME = ?");
            st.setString(1, vName);
            st.execute();
            st.close();
        }
        // Commit changes marking the view as invalid...
        conn.commit();

        getLogger().log(Level.FINE, "Exit");
        return viewNames;
    }

    /**
     * Update the B_PlT_RMT_TABLE_COLUMN physical name column for the
     * specified column. This is done to keep the model in sync with
     * the actual physical structure in the db.
     */
    private static void updatePltRmtTableColumnPhysicalName(BpltRmtTableColumn col, String physicalName,
            Connection conn) throws Exception
    {
        PreparedStatement st = null;
        try
        {
            col.setPhysicalName(physicalName);

            st = conn.prepareStatement(
                    "UPDATE B_PLT_RMT_TABLE_COLUMN set PHYSICAL_NAME = ? WHERE PLT_RMT_TABLE_COLUMN_ID = "
                            + col.getPltRmtTableColumnId().intValue());
            st.setString(1, physicalName);

            st.execute();
            conn.commit();
        }
        catch (Exception e)
        {
            // At least we tried..
        }
        finally
        {
            if (st != null)
                st.close();
        }
    }

    /**
     * We need to ensure that the physical column names
     * on the plt-rmt-table are unique. Note that names with no
     * duplicates will be returned using the physical names
     * as designed. Names with duplicates however will be
     * renamed with an appended counter (for example "Name_N"
     * where N is a unique integer. This method returns a map
     * of name columns that map the plt-rmt-table-column-id
     * to the unique column name that should be used. If the
     * actual unique name differs from the existing physical 
     * name of the column on the plt-rmt-table, then the 
     * column phyisical name will be updated in the model.
     */
    private static HashMap<Long, String> constructUniqueColNamesMap(List<BpltRmtTableColumn> cols, Connection conn)
            throws Exception
    {
        HashMap<Long, String> uniqueColNames = new HashMap<Long, String>();
        HashMap<String, String> existingNamesMap = new HashMap<String, String>();

        BpltRmtTableColumn col;
        Iterator colIter = cols.iterator();
        int count = 0;
        while (colIter.hasNext())
        {
            col = (BpltRmtTableColumn) colIter.next();
            Long colId = col.getPltRmtTableColumnId();
            String uniqueName = col.getPhysicalName();

            String existingNameCount = existingNamesMap.get(uniqueName);
            if (existingNameCount == null)
            {
                uniqueColNames.put(colId, uniqueName);
                existingNamesMap.put(uniqueName, "1");
            }
            else
            {
                count = (new Long(existingNameCount)).intValue() + 1;
                existingNamesMap.put(uniqueName, count + "");

                String uniqueTemp = uniqueName.substring(0, uniqueName.length() - 1);
                uniqueName = uniqueTemp + "_" + count + "\"";

                // Update the model to reflect the new unique name...
                updatePltRmtTableColumnPhysicalName(col, uniqueName, conn);

                uniqueColNames.put(colId, uniqueName);
            }
        }

        return uniqueColNames;
    }

    private static boolean idColAlreadyDefined(List<BpltRmtTableColumn> cols) throws Exception
    {
        boolean found = false;
        if ((cols != null) && (cols.size() > 0))
        {
            Iterator<BpltRmtTableColumn> iter = cols.iterator();
            while (iter.hasNext() && !found)
            {
                BpltRmtTableColumn col = (BpltRmtTableColumn) iter.next();
                if (col.getName().equalsIgnoreCase("ID") && col.getPhysicalName().equalsIgnoreCase("ID"))
                {
                    found = true;
                }
            }
        }

        return found;
    }

    /*
     * Construct a create table statement for the code set table described by
     * the specified import options, using the column names and data types
     * they hold.
     */
    public String constructCreateCodeSetTableSQL(ImportCodeSetOptionsObj importOptions, Connection conn, Long jobId) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - codeSet: " + importOptions.getCodeSetId());

        String identityId = "";

        if (DataAccessHelper.isSQLServer)
        {
            identityId = "ID BIGINT IDENTITY(1,1)";
        }
        else
        {
            identityId = "ID NUMBER(38) ";
        }

        String sql = "CREATE TABLE " + importOptions.getDbTableName() + " (" + identityId;

        getLogger().log(Level.FINE, "\nColumn Mapping:");

        HashMap<Long, String> tableColNameMap = importOptions.getTableColNameMap();
        HashMap<Long, String> tableColDataTypeMap = importOptions.getTableColDataTypeMap();
        for (int i=1; i<=tableColNameMap.size(); i++)
        {
            String colName = (String)tableColNameMap.get(new Long(i));
            String dataType = (String)tableColDataTypeMap.get(new Long(i));
            sql += ", " + addBrackets(colName) + " " + dataType;
        }

        sql += ", PRIMARY KEY (ID)";
        sql += ")";

        getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
        getLogger().log(Level.FINE, "Exit");
        return sql;
    }

    /*
     * Construct a create table statement for the specified importConfig object.
     * Note that all of the columns are NVARCHAR(MAX).
     */
    public String constructCreateTableSQL(BimportConfig importConfig, HashMap<String, String> attrNamesMap,
            Connection conn, Long jobId) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - importConfig: " + importConfig.getName());

        String identityId = "";

        if (DataAccessHelper.isSQLServer)
        {
            identityId = "ID BIGINT not null, ";
        }
        else
        {
            identityId = "ID NUMBER(38) not null,";
        }

        String tableName = "PLT_CONFIG_" + importConfig.getImportConfigId() + "_" + jobId;

        dropSyncInBatchTables(tableName, conn);

        conn.commit();

        String sql = "CREATE TABLE " + tableName + " (" + identityId;

        boolean firstCol = true;
        String col;
        String dataType;

        getLogger().log(Level.FINE, "\nColumn Mapping:");

        Iterator colIter = attrNamesMap.keySet().iterator();
        while (colIter.hasNext())
        {
            col = (String) colIter.next();
            dataType = "NVARCHAR";

            if (firstCol)
            {
                sql += col + " " + dataType;
                firstCol = false;
            }
            else
            {
                sql += (", " + col + " " + dataType);
            }

            sql += "(MAX)";
        }
        sql += ")";

        getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
        getLogger().log(Level.FINE, "Exit");
        return sql;
    }

    public String constructCreateTableIndexSQL(BimportConfig importConfig, Long jobId) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - importConfig: " + importConfig.getName());

        String sql = "CREATE INDEX idx_";

        String pltTableName = "PLT_CONFIG_" + importConfig.getImportConfigId() + "_" + jobId;

        if (importConfig != null && importConfig.getBimportConfigDetails() != null)
        {

            sql = sql + pltTableName + "_ID ON " + pltTableName + "(ID) ";

            if (importConfig.getRepositoryReplacementInd() != null
                    && importConfig.getRepositoryReplacementInd().intValue() == 1)
            {

                Iterator<BimportConfigDetail> detailIter = importConfig.getBimportConfigDetails().iterator();
                while (detailIter.hasNext())
                {
                    BimportConfigDetail icd = (BimportConfigDetail) detailIter.next();
                    if (icd.getBimportConfigColumns() != null)
                    {
                        String pkSql = "";
                        boolean first = true;
                        Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
                        while (colIter.hasNext())
                        {
                            BimportConfigColumn col = (BimportConfigColumn) colIter.next();
                            BformatAttr fa = col.getBformatAttr();
                            if (fa != null && fa.getPkeySeqNum() != null && fa.getPkeySeqNum().intValue() > 0)
                            {
                                if (first)
                                    first = false;
                                else
                                    pkSql += ",";

                                pkSql += " R0_" + "F_" + fa.getFormatAttrId().intValue();
                            }
                        }

                        if (pkSql.length() > 0)
                        {
                            // Example SQL..
                            // CREATE INDEX idx_PLT_CONFIG_117_9_ID ON PLT_CONFIG_117_9(ID) INCLUDE (R0_F_6269)

                            String covering = " INCLUDE (" + pkSql + ")";

                            sql += covering;
                        }

                        getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
                    }

                }
            }
        }
        getLogger().log(Level.FINE, "Exit");

        return sql;
    }

    /*
     * Construct a create table statement for the specified pltRmtTables object,
     * using each non-deleted column's data type.
     */
    public String constructCreateTableSQL(BpltRmtTable tab, List<BpltRmtTableColumn> cols, Connection conn)
            throws Exception
    {
        getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

        String identityId = "";

        // If the specified list of columns already contains the ID column then
        // there is no need to add it to the def'n...
        if (!idColAlreadyDefined(cols))
        {
            if (DataAccessHelper.isSQLServer || DataAccessHelper.isPostgreSQL)
            {
                identityId = "ID BIGINT, ";
            }
            else
            {
                identityId = "ID NUMBER(38),";
            }
        }

        // Drop the table if it already exists...
        String tableName = "PLT_" + tab.getPltRmtTableId();

        // Just in case one hasn't been dropped before.
        dropSyncInBatchTables(tableName, conn);
        dropSyncInBatchTables(tableName + "_TMP", conn);

        conn.commit();

        // Now build the creation statement.
        String sql = "CREATE TABLE " + tableName + " (" + identityId;

        BpltRmtTableColumn col;
        Iterator colIter = cols.iterator();

        boolean firstCol = true;
        String dataType;

        getLogger().log(Level.FINE, "\nColumn Mapping:");

        // Construct a list of unique column names as some of the physical names
        // may not be unique which the db will bomb on.
        HashMap<Long, String> uniqueColNames = constructUniqueColNamesMap(cols, conn);

        while (colIter.hasNext())
        {
            col = (BpltRmtTableColumn) colIter.next();
            dataType = col.getDataType();

            // Skip deleted (invalid) columns...
            if ((dataType != null) && !(dataType.equals("")))
            {
                String nameToUse = uniqueColNames.get(col.getPltRmtTableColumnId());

                // Use NVARCHAR instead of VARCHAR on SQL Server.
                if (dataType.toUpperCase().equals("VARCHAR") && (DataAccessHelper.isSQLServer))
                    dataType = "NVARCHAR";

                if (firstCol)
                {
                    sql += nameToUse + " " + dataType;
                    firstCol = false;
                }
                else
                {
                    sql += (", " + nameToUse + " " + dataType);
                }

                if (DataAccessHelper.isSQLServer && dataType != null && dataType.toUpperCase().indexOf("CHAR") >= 0)
                {
                    String colLengthStr = "MAX";
                    sql += ("(" + colLengthStr + ")");
                }
                else if (dataType != null
                        && (dataType.equalsIgnoreCase("decimal") || dataType.equalsIgnoreCase("numeric")))
                {
                    Long colScale = col.getColScale();
                    Long colPrecision = col.getColPrecision();
                    if (colPrecision > 0)
                    {
                        // Default a zero scale to 2.
                        if (colScale == 0)
                        {
                            colScale = new Long(2);
                        }
                        sql += ("(" + colPrecision.intValue() + "," + colScale.intValue() + ")");
                    }
                }
                getLogger().log(Level.FINE,
                        col.getName() + " - JdbcType: " + col.getJdbcType() + " - DataType: " + dataType);
            }
            else
            {
                getLogger().log(Level.FINE,
                        "// Skipping " + col.getName() + " - JdbcType: " + col.getJdbcType() + " - DataType: "
                                + dataType);
            }
        }
        sql += ")";

        getLogger().log(Level.FINE, "\nSQL Statement: " + sql);
        getLogger().log(Level.FINE, "Exit");
        return sql;
    }

    private String constructAlterAddTableSQL(BpltRmtTable tab, BpltRmtTableColumn col) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

        String dataType = col.getDataType();
        String sql = "";

        // Skip deleted (invalid) columns...
        if ((dataType != null) && !(dataType.equals("")))
        {
            sql = "ALTER TABLE " + "PLT_" + tab.getPltRmtTableId() + " ADD " + col.getPhysicalName() + " "
                    + dataType;

            if (dataType.toUpperCase().indexOf("CHAR") >= 0)
            {
                Long colLength = col.getColLength();
                if (colLength > 4000)
                    colLength = new Long(4000);
                sql += ("(" + colLength + ")");
            }
            else if (dataType.equalsIgnoreCase("decimal") || dataType.equalsIgnoreCase("numeric"))
            {
                Long colScale = col.getColScale();
                Long colPrecision = col.getColPrecision();
                sql += ("(" + colPrecision + "," + colScale + ")");
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return sql;
    }

    private String constructAlterDeleteTableSQL(BpltRmtTable tab, BpltRmtTableColumn col) throws Exception
    {
        getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

        String sql = "ALTER TABLE " + "PLT_" + tab.getPltRmtTableId() + " DROP COLUMN " + col.getPhysicalName();

        getLogger().log(Level.FINE, "Exit");
        return sql;
    }

    private void createTable(Session session, Connection conn, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols)
            throws Exception
    {
        getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

        try
        {
            // Build the SQL statement to create the table and execute it.
            String createSQL = constructCreateTableSQL(tab, cols, conn);
            PreparedStatement st2 = conn.prepareStatement(createSQL);
            st2.execute();
            st2.close();
            conn.commit();

            // Create the same table with a _TMP suffix.
            String createTmpSQL = createSQL.replaceFirst(tab.getPhysicalName(), tab.getPhysicalName() + "_TMP");
            st2 = conn.prepareStatement(createTmpSQL);
            st2.execute();
            st2.close();
            conn.commit();

            getLogger().log(Level.FINE, "Exit");
        }
        catch (SQLException e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new Exception(e.getMessage());
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            throw new Exception(e.getMessage());
        }
    }

    private void addTableCols(Session session, Connection conn, BpltRmtTable tab, ArrayList<BpltRmtTableColumn> cols)
            throws Exception
    {
        getLogger().log(Level.FINE, "Enter - tab: " + tab.getName());

        BpltRmtTableColumn col;
        Iterator colIter = cols.iterator();
        while (colIter.hasNext())
        {
            col = (BpltRmtTableColumn) colIter.next();
            String sql = constructAlterAddTableSQL(tab, col);

            PreparedStatement st2 = conn.prepareStatement(sql);
            st2.execute();

            // Also add the column to the corresponding _TMP table...
            String tmpSql = sql.replaceFirst(tab.getPltRmtTableId().toString(), tab.getPltRmtTableId().toString()
                    + "_TMP");
            st2 = conn.prepareStatement(tmpSql);
            st2.execute();
            st2.close();

            //check to see if there is a version table for this projection source that also needs to be updated. 
            String versionSql = "select version_num from b_projection_source where source_table_id = "
                    + tab.getPltRmtTableId().intValue() + " and version_num is not null";
            PreparedStatement versionSt = conn.prepareStatement(versionSql);
            ResultSet versionRs = versionSt.executeQuery();
            while (versionRs.next())
            {
                int versionNum = versionRs.getInt(1);
                String Vsql = sql.replaceFirst(tab.getPltRmtTableId().toString(), tab.getPltRmtTableId().toString()
                        + "_" + versionNum);
                st2 = conn.prepareStatement(Vsql);
                st2.execute();
                st2.close();

                tmpSql = Vsql.replaceFirst(tab.getPltRmtTableId().toString() + "_" + versionNum, tab
                        .getPltRmtTableId().toString()
                        + "_" + versionNum + "_TMP");
                st2 = conn.prepareStatement(tmpSql);
                st2.execute();
            }

            st2.close();
            versionSt.close();
        }
        conn.commit();

        getLogger().log(Level.FINE, "Exit");
    }

}
