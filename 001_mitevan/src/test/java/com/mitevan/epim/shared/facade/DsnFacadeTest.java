package com.mitevan.epim.shared.facade;

import static org.junit.Assert.assertEquals;

import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPltRmtTable;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

/** Loading the local (PLT) table of a file data source, on the database of the settings. */
public class DsnFacadeTest {

    private static Connection db() throws Exception {
        EnvironmentManager env = EnvironmentManager.getInstance();
        return DriverManager.getConnection(env.getConfig("epim.connection.url"), env.getConfig("epim.connection.username"), "");
    }

    private static long id(String sql, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    @After
    public void tearDown() throws Exception {
        try (Connection c = db()) {
            ResultSet rs = c.createStatement().executeQuery("select plt_rmt_table_id from b_plt_rmt_table where fqname = 'DSNT_T'");
            while (rs.next()) c.createStatement().execute("drop table if exists PLT_" + rs.getLong(1));
            for (String sql : new String[] {
                    "delete from b_projection_source where view_id in (select view_id from b_view where name like 'DSNT\\_%')",
                    "delete from b_view_column where view_id in (select view_id from b_view where name like 'DSNT\\_%')",
                    "delete from b_view where name like 'DSNT\\_%'",
                    "delete from b_plt_rmt_table_column where fqname like 'DSNT\\_%'",
                    "delete from b_plt_rmt_table where fqname = 'DSNT_T'",
                    "delete from b_rmt_dsn where name = 'DSNT_Dsn'",
                    "delete from b_file_layout_mapping where name like 'DSNT\\_%'",
                    "delete from b_file_definition where name = 'DSNT_File'",
                    "delete from b_attr where name like 'DSNT\\_%'" }) {
                c.createStatement().execute(sql);
            }
        }
    }

    /** Two columns of the file are gone and one view uses one of them: that view is named and marked invalid, no other. */
    @Test
    public void loadingATableWithGoneColumnsInvalidatesOnlyTheViewsUsingThem() throws Exception {
        tearDown();
        Bsession bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        long attrId = id("insert into b_attr (name, data_type) values ('DSNT_SKU', 'VARCHAR') returning attr_id");
        long fileDefId = id("insert into b_file_definition (name, format_type_code) values ('DSNT_File', 'Delimited') returning file_definition_id");
        id("insert into b_file_layout_mapping (file_definition_id, attr_id, column_position, name) values (?, ?, 1, 'DSNT_SKU') returning 1", fileDefId, attrId);
        long dsnId = id("insert into b_rmt_dsn (name, dsn_type_code, file_definition_id, valid_ind) values ('DSNT_Dsn', 'File', ?, 1) returning rmt_dsn_id", fileDefId);
        long tabId = id("insert into b_plt_rmt_table (rmt_dsn_id, fqname, name, valid_ind) values (?, 'DSNT_T', 'DSNT_T', 1) returning plt_rmt_table_id", dsnId);
        id("update b_plt_rmt_table set physical_name = 'PLT_' || plt_rmt_table_id where plt_rmt_table_id = ? returning 1", tabId);
        try (Connection c = db()) {
            c.createStatement().execute("create table PLT_" + tabId + " (ID bigint, SKU varchar, NAME varchar, DESCR varchar)");
        }
        long seq = 1;
        for (String col : new String[] {"DSNT_SKU", "DSNT_NAME", "DSNT_DESCR"}) {
            id("insert into b_plt_rmt_table_column (plt_rmt_table_id, fqname, name, data_type, sequence_num, physical_name) values (?, ?, ?, 'VARCHAR', ?, ?) returning 1",
                    tabId, "DSNT_T." + col, col, seq++, col.substring(5));
        }
        long usingView = id("insert into b_view (name, valid_ind) values ('DSNT_Using', 1) returning view_id");
        long otherView = id("insert into b_view (name, valid_ind) values ('DSNT_Other', 1) returning view_id");
        id("insert into b_view_column (view_id, name, expression_string) values (?, 'N', 'DSNT_T.DSNT_NAME') returning 1", usingView);
        id("insert into b_view_column (view_id, name, expression_string) values (?, 'O', 'DSNT_Elsewhere.X') returning 1", otherView);
        id("insert into b_projection_source (source_table_id, view_id, version_num) values (?, ?, 1) returning 1", tabId, usingView);

        BpltRmtTable tab = new BpltRmtTable();
        tab.setFqname("DSNT_T");
        tab.setName("DSNT_T");
        tab.setPltRmtTableId(-1L); // as getDsnSourceListLite gives it
        BrmtDsn dsn = new BrmtDsn();
        dsn.setRmtDsnId(dsnId);
        tab.setBrmtDsn(dsn);
        ArrayList<BpltRmtTable> tabs = new ArrayList<BpltRmtTable>();
        tabs.add(tab);
        ArrayList<CustomPltRmtTable> result = DsnFacade.getInstance().loadDsnTables(false, tabs, bsession);

        assertEquals(1, result.size());
        assertEquals(result.get(0).getDescription(), 1, result.get(0).getStatus());
        assertEquals(result.get(0).getDescription(), 0, id("select valid_ind from b_view where view_id = ?", usingView));
        assertEquals(1, id("select valid_ind from b_view where view_id = ?", otherView));
    }
}
