/*
 * Runs DsnFacade against the settings' database through JobTestData, with every test row named
 * with a DSNT_ prefix or keyed by JOB. tearDown runs after each test, and most tests also call it
 * first so they start without such rows. loadDelimited reaches a private reader by reflection and
 * captures what it inserts in a temporary table that is rolled back afterwards. The JDBC tests
 * register a data source that points back at this same database under the application name
 * dsnt_remote. remoteConnections can then count that source's open connections in
 * pg_stat_activity.
 */
package com.mitevan.epim.shared.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitevan.epim.shared.catalog.JobTestData;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BpltRmtTableColumn;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomPltRmtTable;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Test;

/** Loading the local (PLT) table of a file data source, on the database of the settings. */
public class DsnFacadeTest {

    /**
     * Drops the physical tables first and then deletes catalog rows, child rows before the rows
     * they point to: projection sources and view columns before views, table columns before
     * tables, and data sources before the file definition they name.
     */
    @After
    public void tearDown() throws Exception {
        try (Connection c = JobTestData.db()) {
            // This has to run before b_plt_rmt_table is cleared below, because the PLT_<id> table
            // names are built only from these ids.
            ResultSet rs = c.createStatement().executeQuery("select plt_rmt_table_id from b_plt_rmt_table where fqname = 'DSNT_T'");
            while (rs.next()) c.createStatement().execute("drop table if exists PLT_" + rs.getLong(1));
            // "DSNT_T" in quotes is the table the JDBC tests create in this database to act as the
            // remote table.
            c.createStatement().execute("drop table if exists \"DSNT_T\"");
            // In the Java text 'DSNT\\_%' becomes DSNT\_% in SQL, so LIKE matches a literal
            // underscore rather than any character. 'dsnt_dam' is lower case to match the fqname
            // of the DAM test row.
            for (String sql : new String[] {
                    "delete from b_projection_source where view_id in (select view_id from b_view where name like 'DSNT\\_%')",
                    "delete from b_view_column where view_id in (select view_id from b_view where name like 'DSNT\\_%')",
                    "delete from b_view where name like 'DSNT\\_%'",
                    "delete from b_plt_rmt_table_column where fqname like 'DSNT\\_%'",
                    "delete from b_plt_rmt_table where fqname in ('DSNT_T', 'dsnt_dam')",
                    "delete from b_sync_in_result where job_id = " + JOB,
                    "delete from b_rmt_dsn where name = 'DSNT_Dsn'",
                    "delete from b_file_layout_mapping where name like 'DSNT\\_%'",
                    "delete from b_file_definition where name = 'DSNT_File'",
                    "delete from b_attr where name like 'DSNT\\_%'" }) {
                c.createStatement().execute(sql);
            }
        }
    }

    /**
     * The job id passed to the delimited reader and to syncViewData, and used to clear
     * b_sync_in_result.
     */
    private static final long JOB = -4359L;

    /** Reads the lines as a delimited file through the saved-set import's reader on c and gives the first column of the rows it inserts. */
    private static List<String> loadDelimited(Connection c, BfileDefinition fileDef, String... lines) throws Exception {
        // Each line becomes one line of a temporary CSV file, which is removed when the JVM exits.
        File file = File.createTempFile("dsnt", ".csv");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines));
        // One file column F_1, taken from position 1 of each line as VARCHAR, is the only column
        // read.
        BpltRmtTableColumn col = new BpltRmtTableColumn();
        col.setDataType("VARCHAR");
        col.setPhysicalName("\"F_1\"");
        HashMap<String, Long> positions = new HashMap<String, Long>();
        positions.put("F_1", 1L);
        HashMap<String, String> dataTypes = new HashMap<String, String>();
        dataTypes.put("F_1", "VARCHAR");
        // getDeclaredMethod matches parameter types exactly, so the declared ArrayList, HashMap
        // and primitive boolean types must appear here, not List, Map or Boolean.
        Method fill = DsnFacade.class.getDeclaredMethod("fillTableFromFileDelimited", String.class, BfileDefinition.class, ArrayList.class, HashMap.class,
                PrintWriter.class, Long.class, PreparedStatement.class, Connection.class, HashMap.class, HashMap.class, ImportOptionsObj.class, boolean.class,
                PreparedStatement.class, Bsession.class, Session.class);
        fill.setAccessible(true);
        // With autocommit off, the rollback below undoes both the temporary table and its rows, so
        // the next call can create dsnt_rows again on the same connection.
        c.setAutoCommit(false);
        c.createStatement().execute("create temp table dsnt_rows (line bigint, sku varchar)");
        // The reader's insert statement writes into dsnt_rows, two parameters per row: the line
        // and the first column. The last three arguments, the second PreparedStatement, the
        // Bsession and the Session, are null.
        fill.invoke(DsnFacade.getInstance(), file.getPath(), fileDef, new ArrayList<BpltRmtTableColumn>(Arrays.asList(col)), new HashMap<String, BformatAttr>(),
                new PrintWriter(new StringWriter()), JOB, c.prepareStatement("insert into dsnt_rows values (?, ?)"), c, positions,
                dataTypes, new ImportOptionsObj(), false, null, null, null);
        List<String> skus = new ArrayList<String>();
        // Ordering by the line column gives the rows back in file order.
        ResultSet rs = c.createStatement().executeQuery("select sku from dsnt_rows order by line");
        while (rs.next()) skus.add(rs.getString(1));
        c.rollback();
        return skus;
    }

    /** The row right after the begin marker is the first one loaded. */
    @Test
    public void savedSetDelimitedLoadStartsRightAfterTheBeginMarker() throws Exception {
        BfileDefinition fileDef = new BfileDefinition();
        fileDef.setBeginRowMarker("BEGIN");
        try (Connection c = JobTestData.db()) {
            // Of SKU, BEGIN, A1, A2, the header line and the marker itself are skipped, leaving A1
            // and A2.
            assertEquals(Arrays.asList("A1", "A2"), loadDelimited(c, fileDef, "SKU", "BEGIN", "A1", "A2"));
        }
    }

    /** An end marker before the start row ends the load with nothing loaded (a load that never ends has its connection closed). */
    @Test
    public void savedSetDelimitedLoadStopsAtAnEndMarkerBeforeTheStartRow() throws Exception {
        BfileDefinition fileDef = new BfileDefinition();
        // Start row 5 falls after the END on the third line, so the marker comes first and no row
        // may be loaded.
        fileDef.setStartRow(5L);
        fileDef.setEndRowMarker("END");
        try (Connection c = JobTestData.db()) {
            // The load runs on its own thread so that get can time out after 60 s and fail the
            // test instead of blocking. A daemon thread does not keep the JVM alive if it never
            // returns.
            FutureTask<List<String>> load = new FutureTask<List<String>>(() -> loadDelimited(c, fileDef, "SKU", "A1", "END", "A2", "A3", "A4"));
            Thread loader = new Thread(load);
            loader.setDaemon(true);
            loader.start();
            assertEquals(new ArrayList<String>(), load.get(60, TimeUnit.SECONDS));
        }
    }

    /** An attribute named with a space matches the DAM master source column that has "_" in its place. */
    @Test
    public void damMasterSourceColumnsMatchAttributeNamesWithSpaces() throws Exception {
        // Clears leftover DSNT rows before inserting, so the catalog lookups below see only this
        // test's rows.
        tearDown();
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        // "returning 1" gives JobTestData.number a single value to read from an insert or update,
        // here and below.
        JobTestData.number("insert into b_plt_rmt_table (fqname, name, valid_ind) values ('dsnt_dam', 'B_DAM_MASTER_SOURCE', 1) returning 1");
        BformatAttr attr = new BformatAttr();
        attr.setFormatAttrId(1L);
        attr.setName("size width");
        // One repository attribute mapping, named "size width" with a space, is the only attribute
        // checked.
        BrepositoryFmtAttrMapping mapping = new BrepositoryFmtAttrMapping();
        mapping.setBformatAttr(attr);
        BmasterRepository master = new BmasterRepository();
        master.setName("DSNT_Repo");
        MasterRepositoryObject repo = new MasterRepositoryObject(master);
        repo.setRepositoryFmtAttrMappingList(new ArrayList<BrepositoryFmtAttrMapping>(Arrays.asList(mapping)));
        CustomHibernateSession chSession = new CustomHibernateSession(DataAccessManager.getFactory());
        try (Connection c = JobTestData.db()) {
            // A temporary table is visible only in the session that made it, so the same
            // connection c must be passed to areDAMMasterSourceColsCurrent. Its column size_width
            // stands for "size width".
            c.createStatement().execute("create temp table dsnt_dam (size_width varchar)");
            assertTrue(DsnFacade.getInstance().areDAMMasterSourceColsCurrent(repo, bsession, chSession.getSession(), c));
        } finally {
            // The Hibernate session is closed even if the assertion fails.
            chSession.closeIfLocal();
        }
    }

    /** Two columns of the file are gone and one view uses one of them: that view is named and marked invalid, no other. */
    @Test
    public void loadingATableWithGoneColumnsInvalidatesOnlyTheViewsUsingThem() throws Exception {
        tearDown();
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        long attrId = JobTestData.number("insert into b_attr (name, data_type) values ('DSNT_SKU', 'VARCHAR') returning attr_id");
        long fileDefId = JobTestData.number("insert into b_file_definition (name, format_type_code) values ('DSNT_File', 'Delimited') returning file_definition_id");
        // The file layout maps only DSNT_SKU, at position 1, so NAME and DESCR of the stored table
        // are the two gone columns.
        JobTestData.number("insert into b_file_layout_mapping (file_definition_id, attr_id, column_position, name) values (?, ?, 1, 'DSNT_SKU') returning 1", fileDefId, attrId);
        long dsnId = JobTestData.number("insert into b_rmt_dsn (name, dsn_type_code, file_definition_id, valid_ind) values ('DSNT_Dsn', 'File', ?, 1) returning rmt_dsn_id", fileDefId);
        long tabId = JobTestData.number("insert into b_plt_rmt_table (rmt_dsn_id, fqname, name, valid_ind) values (?, 'DSNT_T', 'DSNT_T', 1) returning plt_rmt_table_id", dsnId);
        JobTestData.number("update b_plt_rmt_table set physical_name = 'PLT_' || plt_rmt_table_id where plt_rmt_table_id = ? returning 1", tabId);
        try (Connection c = JobTestData.db()) {
            c.createStatement().execute("create table PLT_" + tabId + " (ID bigint, SKU varchar, NAME varchar, DESCR varchar)");
        }
        long seq = 1;
        for (String col : new String[] {"DSNT_SKU", "DSNT_NAME", "DSNT_DESCR"}) {
            // substring(5) strips "DSNT_", so the physical names are SKU, NAME and DESCR, matching
            // the PLT table made above, with sequence numbers 1 to 3.
            JobTestData.number("insert into b_plt_rmt_table_column (plt_rmt_table_id, fqname, name, data_type, sequence_num, physical_name) values (?, ?, ?, 'VARCHAR', ?, ?) returning 1",
                    tabId, "DSNT_T." + col, col, seq++, col.substring(5));
        }
        long usingView = JobTestData.number("insert into b_view (name, valid_ind) values ('DSNT_Using', 1) returning view_id");
        long otherView = JobTestData.number("insert into b_view (name, valid_ind) values ('DSNT_Other', 1) returning view_id");
        // Only DSNT_Using refers to a gone column (DSNT_T.DSNT_NAME). DSNT_Other refers to another
        // table and has no projection source on DSNT_T.
        JobTestData.number("insert into b_view_column (view_id, name, expression_string) values (?, 'N', 'DSNT_T.DSNT_NAME') returning 1", usingView);
        JobTestData.number("insert into b_view_column (view_id, name, expression_string) values (?, 'O', 'DSNT_Elsewhere.X') returning 1", otherView);
        JobTestData.number("insert into b_projection_source (source_table_id, view_id, version_num) values (?, ?, 1) returning 1", tabId, usingView);

        BpltRmtTable tab = new BpltRmtTable();
        tab.setFqname("DSNT_T");
        tab.setName("DSNT_T");
        tab.setPltRmtTableId(-1L); // as getDsnSourceListLite gives it
        BrmtDsn dsn = new BrmtDsn();
        dsn.setRmtDsnId(dsnId);
        tab.setBrmtDsn(dsn);
        ArrayList<BpltRmtTable> tabs = new ArrayList<BpltRmtTable>();
        tabs.add(tab);
        // The table is passed with just its names and data source id, so loadDsnTables has to find
        // the stored table itself.
        ArrayList<CustomPltRmtTable> result = DsnFacade.getInstance().loadDsnTables(false, tabs, bsession);

        assertEquals(1, result.size());
        // The description is the assertion message, so a failing run shows why the status was not
        // 1.
        assertEquals(result.get(0).getDescription(), 1, result.get(0).getStatus());
        // valid_ind is read back from the database after the load; the using view must now be 0
        // and the other view must stay 1.
        assertEquals(result.get(0).getDescription(), 0, JobTestData.number("select valid_ind from b_view where view_id = ?", usingView));
        assertEquals(1, JobTestData.number("select valid_ind from b_view where view_id = ?", otherView));
    }

    /** A JDBC data source on the database of the settings whose connections are named dsnt_remote; gives its id. */
    private static long jdbcDsn() throws Exception {
        EnvironmentManager env = EnvironmentManager.getInstance();
        // The password is left empty. ApplicationName is a PostgreSQL JDBC URL parameter that sets
        // application_name in pg_stat_activity. Appending it with "?" assumes the configured URL
        // has no query string yet.
        return JobTestData.number("insert into b_rmt_dsn (name, dsn_type_code, jdbc_driver, connection_url, rmt_user, rmt_password, valid_ind)"
                + " values ('DSNT_Dsn', 'JDBC', ?, ?, ?, '', 1) returning rmt_dsn_id", env.getConfig("epim.connection.driver_class"),
                env.getConfig("epim.connection.url") + "?ApplicationName=dsnt_remote", env.getConfig("epim.connection.username"));
    }

    /** A view whose projection source is the table DSNT_T of the data source of jdbcDsn; gives the view id. */
    private static long jdbcView(String whereClause) throws Exception {
        // The stored table DSNT_T has one column, SKU, whose local physical name is F_SKU. The PLT
        // table is created with that column plus ID.
        long tabId = JobTestData.number("insert into b_plt_rmt_table (rmt_dsn_id, fqname, name, valid_ind) values (?, 'DSNT_T', 'DSNT_T', 1) returning plt_rmt_table_id", jdbcDsn());
        JobTestData.number("update b_plt_rmt_table set physical_name = 'PLT_' || plt_rmt_table_id where plt_rmt_table_id = ? returning 1", tabId);
        JobTestData.number("insert into b_plt_rmt_table_column (plt_rmt_table_id, fqname, name, data_type, rmt_data_type, sequence_num, physical_name)"
                + " values (?, 'DSNT_T.SKU', 'SKU', 'VARCHAR', 'varchar', 1, 'F_SKU') returning 1", tabId);
        try (Connection c = JobTestData.db()) {
            c.createStatement().execute("create table PLT_" + tabId + " (ID bigint, F_SKU varchar)");
        }
        long viewId = JobTestData.number("insert into b_view (name, valid_ind) values ('DSNT_View', 1) returning view_id");
        // where_clause is set only when one is given, so jdbcView(null) leaves the view without a
        // filter.
        if (whereClause != null) JobTestData.number("update b_view set where_clause = ? where view_id = ? returning 1", whereClause, viewId);
        JobTestData.number("insert into b_projection_source (source_table_id, view_id, version_num) values (?, ?, 0) returning 1", tabId, viewId);
        return viewId;
    }

    private static void syncView(long viewId) throws Exception {
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        // The view is loaded by id through RepositoryFacade and synced under the system session,
        // with its output and options discarded.
        DsnFacade.getInstance().syncViewData(RepositoryFacade.getInstance().getView(viewId, bsession), bsession, JOB, 0,
                new PrintWriter(new StringWriter()), null, new ImportOptionsObj(), new SyncInViewInfo());
    }

    /** the number of open connections of the JDBC data source of jdbcDsn, once closed ones have gone (10 s at most) */
    private static long remoteConnections() throws Exception {
        // Polls every 200 ms until no dsnt_remote connection is left or 10 s pass. The count is
        // checked first, so a count of 0 returns at once. After a timeout, the last nonzero count
        // is returned and the caller's assertion fails.
        long until = System.currentTimeMillis() + 10000;
        long n;
        while ((n = JobTestData.number("select count(*) from pg_stat_activity where application_name = 'dsnt_remote'")) > 0 && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        return n;
    }

    /** A view synced from a JDBC data source gets the rows of the remote table, and the sync closes its connection to that source. */
    @Test
    public void jdbcViewSyncLoadsTheRemoteRowsAndClosesTheRemoteConnection() throws Exception {
        tearDown();
        long viewId = jdbcView(null);
        try (Connection c = JobTestData.db()) {
            // The quoted upper-case names match the fqname DSNT_T and column SKU stored for the
            // data source, so the remote query finds them.
            c.createStatement().execute("create table \"DSNT_T\" (\"SKU\" varchar)");
            c.createStatement().execute("insert into \"DSNT_T\" values ('A1'), ('A2')");
        }
        syncView(viewId);
        List<String> skus = new ArrayList<String>();
        try (Connection c = JobTestData.db()) {
            // jdbcView does not return the table id, so it is looked up by fqname. Ordering by ID
            // gives the insert order, A1 then A2.
            ResultSet rs = c.createStatement().executeQuery("select F_SKU from PLT_" + JobTestData.number("select plt_rmt_table_id from b_plt_rmt_table where fqname = 'DSNT_T'") + " order by ID");
            while (rs.next()) skus.add(rs.getString(1));
        }
        assertEquals(Arrays.asList("A1", "A2"), skus);
        assertEquals(0, remoteConnections());
    }

    /** A view filter the remote table cannot run fails the sync, and its remote connection is closed all the same. */
    @Test
    public void jdbcViewSyncWhoseRemoteQueryFailsFails() throws Exception {
        tearDown();
        // The filter names a column DSNT_T lacks, so the remote query the sync runs fails on the
        // database.
        long viewId = jdbcView("NO_SUCH_COLUMN = 1");
        try (Connection c = JobTestData.db()) {
            c.createStatement().execute("create table \"DSNT_T\" (\"SKU\" varchar)");
        }
        try {
            // fail throws AssertionError, which the CatalogException catch does not stop, so a
            // sync that reports success still fails the test.
            syncView(viewId);
            fail("the sync reported success");
        } catch (CatalogException e) {
        }
        // The connection count is checked after the failure too.
        assertEquals(0, remoteConnections());
    }

    /** Loading a table that the JDBC data source no longer has reports the load error and closes the connection to that source. */
    @Test
    public void loadingAGoneJdbcTableClosesTheRemoteConnection() throws Exception {
        tearDown();
        // tearDown has just dropped "DSNT_T", so the JDBC data source made below has no such table
        // to load.
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        BpltRmtTable tab = new BpltRmtTable();
        tab.setFqname("DSNT_T");
        tab.setName("DSNT_T");
        tab.setPltRmtTableId(-1L);
        BrmtDsn dsn = new BrmtDsn();
        dsn.setRmtDsnId(jdbcDsn());
        tab.setBrmtDsn(dsn);
        ArrayList<CustomPltRmtTable> result = DsnFacade.getInstance().loadDsnTables(false, new ArrayList<BpltRmtTable>(Arrays.asList(tab)), bsession);
        assertEquals(1, result.size());
        // As in the file case, a failed load is reported as status 1 with its description, not
        // thrown.
        assertEquals(result.get(0).getDescription(), 1, result.get(0).getStatus());
        assertEquals(0, remoteConnections());
    }
}
