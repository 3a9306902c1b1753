/*
 * Tests the import side against a live database: a CSV import job run through its phases, JSON
 * stream imports through ImportUtil and CatalogSyncInEngine, a view import with a linked child
 * view, item validation against rules and conditions, and a job over a two-repository import
 * config. setUp creates SYNC_Items, an import config over it and a two-row CSV in the import
 * output directory, then stores a job of type "1" pointing at them; tearDown removes the prefix's
 * data and the file. Rules, links, views and tables that a test adds through SQL are deleted in
 * its finally block, so a failure leaves none of them for later tests.
 */
package com.mitevan.epim.shared.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportTemplateCacheObject;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.service.JobMessageDispatcher;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An import (sync-in) job (type 1) of a two-row CSV file through an import config of one repository,
 * through the job, batch and finalize phases as the queue consumers run them, on the database of the settings.
 */
public class SyncInJobTest {

    /**
     * Session of the system user, used by all facade calls and by cleanup.
     */
    private Bsession bsession;
    /**
     * Repository of setUp; most tests store into it or link from it.
     */
    private BmasterRepository repo;
    /**
     * Job of setUp, removed with the prefix's data in tearDown.
     */
    private Long jobId;
    /**
     * Import config over repo alone; the JSON and exchange tests change its detail rows.
     */
    private Long importConfigId;
    /**
     * CSV written by setUp; null if setUp failed before creating it, which tearDown checks.
     */
    private File csv;

    @Before
    public void setUp() throws Exception {
        bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        // Clears data left under the prefix by an earlier run, so SYNC_Items can be created again.
        JobTestData.remove("SYNC", bsession);
        repo = JobTestData.repo("SYNC_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
        importConfigId = JobTestData.importConfig("SYNC", repo, bsession);
        // The file goes to the directory configured as syncIn.output.path.
        csv = new File(EnvironmentManager.getInstance().getConfig("syncIn.output.path"), "SYNC_items.csv");
        // Header SKU,NAME and two rows, matching the repository's attributes.
        Files.write(csv.toPath(), "SKU,NAME\nSYNC-SKU-1,SYNC Item 1\nSYNC-SKU-2,SYNC Item 2\n".getBytes(StandardCharsets.UTF_8));
        // The job XML holds the config id and the absolute path of the CSV.
        jobId = JobTestData.storeJob("1", repo, JobTestData.syncInXml(importConfigId, csv.getAbsolutePath()), bsession);
    }

    @After
    public void tearDown() throws Exception {
        JobTestData.remove("SYNC", bsession, jobId);
        if (csv != null) csv.delete();
    }

    /**
     * Reads the repository's item ids straight from the table, sorted ascending, so counts do not
     * depend on any cache.
     */
    private List<Long> itemIds() throws Exception {
        List<Long> ids = new ArrayList<Long>();
        // Closing the statement also closes its ResultSet, and try-with-resources closes both
        // statement and connection.
        try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement(
                "select item_id from b_master_repository_item where repository_id = ? order by item_id")) {
            ps.setLong(1, repo.getMasterRepositoryId());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) ids.add(rs.getLong(1));
        }
        return ids;
    }

    /** imports the JSON stream through the import config as the import-stream API does (its template built as JobsFacade.importStream builds it) */
    private String importJson(Long configId, String json, ImportOptionsObj options) throws Exception {
        // Loads the config from the database, so detail rows a test has just changed are seen.
        BimportConfig ic = ImportConfigFacade.getInstance().getImportConfig(configId, true, bsession);
        ImportUtil iUtil = new ImportUtil();
        // The Hibernate session is released in finally through closeIfLocal.
        CustomHibernateSession chSession = new CustomHibernateSession(DataAccessManager.getFactory());
        try (Connection c = JobTestData.db()) {
            HashMap<String, ICDNodeObj> lrICDNodeMap = new HashMap<String, ICDNodeObj>();
            // Returns the details keyed by id in import order and fills lrICDNodeMap as a side
            // effect.
            HashMap<Long, ICDNodeObj> icdOrderMap = iUtil.syncImportConfigConstructOrderMap(ic, lrICDNodeMap, chSession.getSession(), bsession);
            HashMap<Long, BimportConfigDetail> icdIdIcdMap = new HashMap<Long, BimportConfigDetail>();
            HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();
            HashMap<Long, TableColumnInfo> updatesTableMap = new HashMap<Long, TableColumnInfo>();
            // Each detail gets its own data batch table, stored both by detail id and by the valid
            // tag name of its link relationship name.
            for (BimportConfigDetail icd : ic.getBimportConfigDetails()) {
                icdIdIcdMap.put(icd.getImportConfigDetailId(), icd);
                // Points the detail back at this loaded config before its table is built.
                icd.setBimportConfig(ic);
                TableColumnInfo tci = iUtil.createDataBatchTable(icd, 0L, options, ic, icdOrderMap, c, bsession, chSession.getSession(), true, false);
                updatesTableMap.put(icd.getImportConfigDetailId(), tci);
                linkRelTableMap.put(XMLUtils.getValidTagName(iUtil.getLinkRelName(icd, chSession.getSession(), bsession)), tci);
            }
            // Bundles the maps into the template the engine uses; the first argument is null and
            // the fifth map is empty.
            ImportTemplateCacheObject itco = new ImportTemplateCacheObject(null, ic, lrICDNodeMap, icdOrderMap, iUtil.getAutoGenColNameMap(ic, bsession),
                    updatesTableMap, linkRelTableMap, new HashMap<String, String>(), icdIdIcdMap);
            // Returns the engine's status as a JSON string, which the tests parse.
            return new CatalogSyncInEngine(bsession).syncInJsonStream(ic, bsession, json, options, itco);
        } finally {
            // Runs even when the import throws, so a failing test still releases the session.
            chSession.closeIfLocal();
        }
    }

    /** a record of the JSON stream: its SKU and NAME (when not null) and the links of its child records */
    private static String jsonRecord(String sku, String name, String links) {
        // Values are put in without escaping, so they must hold no quote or backslash;
        // jsonRecord("A", null, null) gives {"d":[{"n":"SKU","en":"A"}]}, and a links string is
        // placed after ,"l":[{"n":" to finish the link array.
        return "{\"d\":[{\"n\":\"SKU\",\"en\":\"" + sku + "\"}" + (name == null ? "" : ",{\"n\":\"NAME\",\"en\":\"" + name + "\"}") + "]"
                + (links == null ? "" : ",\"l\":[{\"n\":\"" + links) + "}";
    }

    /** the link of a record to its child records of the node */
    private static String jsonLink(String node, String... records) {
        // jsonLink("L", r) gives L","r":[r]}], which is valid JSON only after the prefix
        // jsonRecord puts before it.
        return node + "\",\"r\":[" + String.join(",", records) + "]}]";
    }

    @Test
    public void jsonStreamOfTwoRootRecordsPutsBothItemsInTheSavedSet() throws Exception {
        // The stream's root node name is the repository name, so the detail's short name is set to
        // the same value.
        JobTestData.update("update b_import_config_detail set short_name = ? where import_config_id = ?", repo.getName(), importConfigId);
        // An empty saved set that the import should fill.
        Long savedSetId = SavedSetFacade.getInstance().createSavedSetAndAddItems(repo, new ArrayList<Long>(), false, bsession).getSavedSetId();
        try {
            ImportOptionsObj options = new ImportOptionsObj();
            options.setSavedSetId(savedSetId);
            // One root node holding two records with different SKUs.
            String status = importJson(importConfigId, "{\"n\":\"" + repo.getName() + "\",\"r\":[" + jsonRecord("SYNC-J-1", "SYNC Json 1", null) + ","
                    + jsonRecord("SYNC-J-2", "SYNC Json 2", null) + "]}", options);
            // a status for each record, and each item stored and in the saved set
            assertEquals(status, 2, new JSONObject(status).getJSONArray(repo.getName()).length());
            assertEquals(2, itemIds().size());
            assertEquals(2, JobTestData.number("select count(*) from b_saved_set_item where saved_set_id = ?", savedSetId));
        } finally {
            // Deleted even when an assertion fails.
            SavedSetFacade.getInstance().deleteSavedSet(savedSetId, bsession);
        }
    }

    @Test
    public void jsonStreamOfTheSameRootRecordTwiceListsBoth() throws Exception {
        JobTestData.update("update b_import_config_detail set short_name = ? where import_config_id = ?", repo.getName(), importConfigId);
        // Both records carry the SKU SYNC-J-1.
        String status = importJson(importConfigId, "{\"n\":\"" + repo.getName() + "\",\"r\":[" + jsonRecord("SYNC-J-1", "SYNC Json 1", null) + ","
                + jsonRecord("SYNC-J-1", "SYNC Json 1", null) + "]}", new ImportOptionsObj());
        // the second is merged into the first: one item, a status for each record
        assertEquals(status, 2, new JSONObject(status).getJSONArray(repo.getName()).length());
        // Merging on the key leaves a single item.
        assertEquals(1, itemIds().size());
    }

    @Test
    public void jsonStreamWhoseKeyCannotBeLookedUpFails() throws Exception {
        JobTestData.update("update b_import_config_detail set short_name = ? where import_config_id = ?", repo.getName(), importConfigId);
        // a numeric key given a text value: the lookup of the record's item fails
        JobTestData.update("update b_format_attr set data_type = 'BIGINT' where profile_id = ? and name = 'SKU'", repo.getBprofile().getProfileId());
        // The attribute cache is reloaded so the import sees BIGINT.
        FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
        try {
            // SYNC-J-1 cannot be read as a number for the BIGINT key.
            importJson(importConfigId, "{\"n\":\"" + repo.getName() + "\",\"r\":[" + jsonRecord("SYNC-J-1", "SYNC Json 1", null) + "]}", new ImportOptionsObj());
            // Reached only when no exception was thrown.
            fail("the import reported the record as processed");
        } catch (CatalogException e) {
            // The failed lookup must not leave an item behind.
            assertEquals(0, itemIds().size());
        } finally {
            // VARCHAR is restored and the cache reloaded, so tearDown and later tests see the
            // original type.
            JobTestData.update("update b_format_attr set data_type = 'VARCHAR' where profile_id = ? and name = 'SKU'", repo.getBprofile().getProfileId());
            FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
        }
    }

    @Test
    public void jsonStreamGivesTheChildOfARepeatedParentTheJoinValueOfTheParent() throws Exception {
        // items -> mid -> leaf, each child's NAME joined to its parent's SKU
        BmasterRepository mid = JobTestData.repo("SYNC_Mid", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
        BmasterRepository leaf = JobTestData.repo("SYNC_Leaf", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
        // The chain by index: 0 is the items, 1 the mid and 2 the leaf repository.
        BmasterRepository[] repos = {repo, mid, leaf};
        // Entries stay 0 if the loop stops early, and finally still runs its deletes with them.
        long[] linkIds = new long[2];
        // Stays null until the config is stored; finally deletes it only when set.
        Long configId = null;
        try {
            for (int i = 0; i < 2; i++) {
                // For i = 0 and 1 this creates link i + 1 from repos[i]; the returning clause
                // yields the new id.
                linkIds[i] = JobTestData.number("insert into b_link_relationship (parent_repository_id, name, link_type_code, sub_type_code) values (?, ?, '1', '1')"
                        + " returning link_relationship_id", repos[i].getMasterRepositoryId(), "SYNC_Link" + (i + 1));
                JobTestData.update("insert into b_link_child_repository (child_repository_id, link_relationship_id) values (?, ?)", repos[i + 1].getMasterRepositoryId(), linkIds[i]);
                // The join links the parent's SKU to the child's NAME, so a child's NAME takes its
                // parent's key.
                JobTestData.update("insert into b_link_join_condition (parent_format_attr_id, child_format_attr_id, link_relationship_id) values (?, ?, ?)",
                        attrId(repos[i], "SKU"), attrId(repos[i + 1], "NAME"), linkIds[i]);
            }
            // The config is built in memory and stored in one call below.
            BimportConfig ic = new BimportConfig();
            ic.setName("SYNC_Json"); ic.setImportValidationInd(0L); ic.setRepositoryReplacementInd(0L); ic.setAliasFormatInd(0L);
            for (int i = 0; i < 3; i++) {
                BimportConfigDetail icd = new BimportConfigDetail();
                // Temporary ids -1, -2 and -3 for i = 0, 1, 2 let a link name its parent detail
                // before anything is stored.
                icd.setImportConfigDetailId(-1L - i);
                // Only the first detail starts the import; order numbers run 1, 2, 3.
                icd.setBmasterRepository(repos[i]); icd.setStartRepositoryInd(i == 0 ? 1L : 0L); icd.setImportOrderNum(i + 1L);
                // Short names SYNC_Items, SYNC_Link1 and SYNC_Link2 match the node names the
                // stream uses.
                icd.setShortName(i == 0 ? repo.getName() : "SYNC_Link" + i);
                icd.setBimportConfig(ic);
                // Column positions start at 1 and go up for each detail.
                long pos = 1;
                for (BformatAttr fa : FmtAttrManager.getInstance().getFormatAttrList(repos[i].getBprofile().getProfileId())) {
                    BimportConfigColumn col = new BimportConfigColumn();
                    // Columns get temporary ids -1, -2, ... by position, and SKU is the alternate
                    // key.
                    col.setImportConfigColumnId(-pos); col.setBformatAttr(fa); col.setSourceColumnName(fa.getName()); col.setAlternatePkeyInd(fa.getName().equals("SKU") ? 1L : 0L);
                    col.setColumnPosition(pos++); col.setBimportConfigDetail(icd);
                    icd.getBimportConfigColumns().add(col);
                }
                // Only the mid and leaf details get a link to a parent.
                if (i > 0) {
                    BimportConfigLink link = new BimportConfigLink();
                    BlinkRelationship lr = new BlinkRelationship();
                    lr.setLinkRelationshipId(linkIds[i - 1]);
                    // The parent id -(long) i is -1 for i = 1, the items detail, and -2 for i = 2,
                    // the mid detail.
                    link.setBlinkRelationship(lr); link.setParentIcdId(-(long) i); link.setBimportConfigDetail(icd);
                    icd.getBimportConfigLinks().add(link);
                }
                ic.getBimportConfigDetails().add(icd);
            }
            // The stored config carries the real id that importJson and cleanup use.
            configId = ImportConfigFacade.getInstance().storeImportConfig(ic, bsession).getImportConfigId();
            // one item record with the same mid record twice, each with its own leaf record
            String status = importJson(configId, "{\"n\":\"" + repo.getName() + "\",\"r\":[" + jsonRecord("SYNC-J-1", "SYNC Json 1",
                    jsonLink("SYNC_Link1", jsonRecord("SYNC-M-1", null, jsonLink("SYNC_Link2", jsonRecord("SYNC-L-1", null, null))),
                            jsonRecord("SYNC-M-1", null, jsonLink("SYNC_Link2", jsonRecord("SYNC-L-2", null, null))))) + "]}", new ImportOptionsObj());
            // The leaf repository's items as XML.
            List<String> xmls = JobTestData.itemXmls(leaf.getMasterRepositoryId());
            // Two leaf items, one per SYNC-L record, although their mid record appears twice.
            assertEquals(status + xmls, 2, xmls.size());
            // Each leaf item must hold its own SKU and, in its joined NAME, the mid SKU SYNC-M-1.
            for (int i = 1; i <= 2; i++) assertTrue(status + xmls, xmls.get(i - 1).contains(">SYNC-L-" + i + "<") && xmls.get(i - 1).contains(">SYNC-M-1<"));
        } finally {
            // The config goes before the link rows it refers to.
            if (configId != null) ImportConfigFacade.getInstance().deleteImportConfig(configId, bsession);
            // Join conditions and child rows are deleted before the relationship they belong to.
            for (long linkId : linkIds) {
                JobTestData.update("delete from b_link_join_condition where link_relationship_id = ?", linkId);
                JobTestData.update("delete from b_link_child_repository where link_relationship_id = ?", linkId);
                JobTestData.update("delete from b_link_relationship where link_relationship_id = ?", linkId);
            }
        }
    }

    /**
     * Scans the profile's attributes by name; returns null if none matches.
     */
    private static Long attrId(BmasterRepository repo, String name) throws Exception {
        for (BformatAttr fa : FmtAttrManager.getInstance().getFormatAttrList(repo.getBprofile().getProfileId())) if (fa.getName().equals(name)) return fa.getFormatAttrId();
        return null;
    }

    @Test
    public void importJobCreatesTheItemsOfTheCsv() throws Exception {
        // job phase: the CSV is loaded into the job's tables and the batch is sent (no JMS here: the message is dropped)
        HashMap<String, Object> msgHash = new HashMap<String, Object>();
        // The dispatcher looks the job up by this key.
        msgHash.put("JobObjectID", jobId);
        JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(1, msgHash));
        // One open batch means the job phase loaded both CSV rows into a single page.
        assertEquals(1, JobsFacade.getInstance().getNumOfBatchNotDone(jobId));

        // batch phase with the page the job phase sent: the item_ids of the updates table of the (only) detail
        List<Long> rowIds = new ArrayList<Long>();
        // The table name is built from the job id; for job 500 this reads UPDATES_500_1.
        try (Connection c = JobTestData.db(); ResultSet rs = c.createStatement().executeQuery(
                "select item_id from UPDATES_" + jobId + "_1 order by item_id")) {
            while (rs.next()) rowIds.add(rs.getLong(1));
        }
        // One row per CSV data row.
        assertEquals(2, rowIds.size());
        // These ids are the page for the batch phase of a job of type 1.
        JobTestData.runBatchAndFinalize(jobId, 1, rowIds);

        // Completed only after the finalize phase ran.
        assertEquals(EPIMConstants.SYNC_JOB_COMPLETED, HistoryFacade.getNewInstance().getJobHistory(jobId, bsession).getStatus());
        // Two new items and no others in the repository.
        assertEquals(2, itemIds().size());
        // each item holds both values of its CSV row
        List<String> xmls = JobTestData.itemXmls(repo.getMasterRepositoryId());
        for (int i = 1; i <= 2; i++) {
            assertTrue(xmls.get(i - 1), xmls.get(i - 1).contains(">SYNC-SKU-" + i + "<") && xmls.get(i - 1).contains(">SYNC Item " + i + "<"));
        }
    }

    @Test
    public void viewImportSyncsTheLinkedViewRowOfEachRowIntoTheChildRepository() throws Exception {
        // a view import of two rows into the items, with a regular link to a child repository synced through a view of the child
        BmasterRepository child = JobTestData.repo("SYNC_Child", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
        // Maps each attribute name to the column name F_<id>, with the child's names prefixed by
        // child; an id of 42 gives F_42, and substring(2) turns it back into 42.
        HashMap<String, String> f = new HashMap<String, String>();
        for (BformatAttr a : FmtAttrManager.getInstance().getFormatAttrList(child.getBprofile().getProfileId())) f.put("child" + a.getName(), "F_" + a.getFormatAttrId());
        for (BformatAttr a : FmtAttrManager.getInstance().getFormatAttrList(repo.getBprofile().getProfileId())) f.put(a.getName(), "F_" + a.getFormatAttrId());
        // A regular link from the items to the child; the returning clause gives its id.
        long linkId = JobTestData.number("insert into b_link_relationship (parent_repository_id, name, link_type_code, sub_type_code) values (?, 'SYNC_Link', '1', '1')"
                + " returning link_relationship_id", repo.getMasterRepositoryId());
        // The main view reads table sync_plt and may add and update items but not delete them.
        long viewId = JobTestData.number("insert into b_view (master_repository_id, fqname, name, valid_ind, add_items_ind, update_items_ind, delete_items_ind)"
                + " values (?, 'sync_plt', 'SYNC_View', 1, 1, 1, 0) returning view_id", repo.getMasterRepositoryId());
        // The child's view reads table sync_link_rows.
        long linkViewId = JobTestData.number("insert into b_view (master_repository_id, fqname, name, valid_ind) values (?, 'sync_link_rows', 'SYNC_LinkView', 1) returning view_id",
                child.getMasterRepositoryId());
        try {
            // the job of the view import: no import config
            JobTestData.update("update b_job set additional_xml_data = ? where job_id = ?", JobTestData.jobXml(null, null), jobId);
            JobTestData.update("insert into b_link_child_repository (child_repository_id, link_relationship_id) values (?, ?)", child.getMasterRepositoryId(), linkId);
            // The parent's SKU joins to the child's NAME.
            JobTestData.update("insert into b_link_join_condition (parent_format_attr_id, child_format_attr_id, link_relationship_id) values (?, ?, ?)",
                    Long.valueOf(f.get("SKU").substring(2)), Long.valueOf(f.get("childNAME").substring(2)), linkId);
            // The link view has the child's SKU column and PLT_ITEM_ID, the column that ties a
            // link row to its main row.
            JobTestData.update("insert into b_view_column (view_id, format_attr_id, name) values (?, ?, ?)", linkViewId, Long.valueOf(f.get("childSKU").substring(2)), f.get("childSKU"));
            JobTestData.update("insert into b_view_column (view_id, name) values (?, 'PLT_ITEM_ID')", linkViewId);
            // Column names come from f, so they match the F_<id> names the views and options use.
            JobTestData.update("create table sync_plt (id int8, " + f.get("SKU") + " text, " + f.get("NAME") + " text)");
            JobTestData.update("create table sync_link_rows (id int8, plt_item_id int8, " + f.get("childSKU") + " text)");
            // For i = 1 and 2, main row i has SKU SYNC-SKU-i, and link row i points to it through
            // plt_item_id i with child SKU SYNC-CHILD-i.
            for (long i = 1; i <= 2; i++) {
                JobTestData.update("insert into sync_plt values (?, ?, ?)", i, "SYNC-SKU-" + i, "SYNC Item " + i);
                JobTestData.update("insert into sync_link_rows values (?, ?, ?)", i, i, "SYNC-CHILD-" + i);
            }
            ImportOptionsObj options = new ImportOptionsObj();
            // Names the main table and maps each F_ column to the main-table column of the same
            // name.
            options.setViewPltTableName("sync_plt");
            HashMap<String, String> pltCols = new HashMap<String, String>();
            pltCols.put(f.get("SKU"), f.get("SKU"));
            pltCols.put(f.get("NAME"), f.get("NAME"));
            options.setFNameToPltColNameMap(pltCols);
            HashMap<Long, Long> linkRelSync = new HashMap<Long, Long>();
            // Syncs the link through the child's view.
            linkRelSync.put(linkId, linkViewId);
            options.setLinkRelSync(linkRelSync);
            SyncInViewInfo sivi = new SyncInViewInfo();
            HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
            // The key at position 1 is the SKU column; NAME is the only non-key column.
            priKeyNames.put(1L, f.get("SKU"));
            sivi.setPriKeyNames(priKeyNames);
            sivi.setNonPriKeyList(new ArrayList<String>(Arrays.asList(f.get("NAME"))));
            // the job phase of a view import that is not the first one, then the batch of both rows
            JobsFacade.getInstance().secondTimeSyncIn(repo, RepositoryFacade.getInstance().getView(viewId, bsession), JobsFacade.getInstance().getJob(jobId, bsession),
                    bsession, new File(EnvironmentManager.getInstance().getConfig("syncIn.output.path"), "SYNC_view.log").getAbsolutePath(),
                    HistoryFacade.getNewInstance().getJobHistory(jobId, bsession), 0, null, options, null, null, sivi);
            // The job phase must leave exactly one batch for the two rows.
            assertEquals(1, JobsFacade.getInstance().getNumOfBatchNotDone(jobId));
            // as the job's caller (JobsFacade.syncIn) marks it once its batch is sent
            JobTestData.update("update b_job set status = ? where job_id = ?", EPIMConstants.JOB_STATUS_PROCESSING, jobId);
            // Ids 1 and 2 are the id column of sync_plt.
            JobTestData.runBatchAndFinalize(jobId, 1, Arrays.asList(1L, 2L));
            assertEquals(EPIMConstants.SYNC_JOB_COMPLETED, HistoryFacade.getNewInstance().getJobHistory(jobId, bsession).getStatus());

            // one child item per row, with the key of its view row
            List<String> xmls = JobTestData.itemXmls(child.getMasterRepositoryId());
            // One child item per link row.
            assertEquals(xmls.toString(), 2, xmls.size());
            for (int i = 1; i <= 2; i++) assertTrue(xmls.get(i - 1), xmls.get(i - 1).contains(">SYNC-CHILD-" + i + "<"));
        } finally {
            // if exists keeps cleanup from failing when a table was never created.
            JobTestData.update("drop table if exists sync_plt");
            JobTestData.update("drop table if exists sync_link_rows");
            // View columns go before their view, and join and child rows before the relationship.
            JobTestData.update("delete from b_view_column where view_id = ?", linkViewId);
            JobTestData.update("delete from b_view where view_id in (?, ?)", viewId, linkViewId);
            JobTestData.update("delete from b_link_join_condition where link_relationship_id = ?", linkId);
            JobTestData.update("delete from b_link_child_repository where link_relationship_id = ?", linkId);
            JobTestData.update("delete from b_link_relationship where link_relationship_id = ?", linkId);
        }
    }

    @Test
    public void dateRulesOfManyItemsTakeEachItemsOwnAttributeValue() throws Exception {
        // All three attributes start with special function 0; START and END become DATE below.
        BmasterRepository dates = JobTestData.repo("SYNC_Dates", "EPIM", new String[] {"SKU", "START", "END"}, new long[] {0, 0, 0}, null, bsession);
        JobTestData.update("update b_format_attr set data_type = 'DATE' where profile_id = ? and name in ('START', 'END')", dates.getBprofile().getProfileId());
        // Reloaded so the validator sees the DATE type.
        FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
        // START between 01/01/2020 and the item's END; SKU must be empty when START is after the item's END
        JobTestData.update("insert into b_rule (name, rule_type_code, valid_ind, operator, value1, value2_object_type, value2_object_id)"
                + " values ('SYNC_Between', '1', 1, 'BETWEEN', '01/01/2020', 'BformatAttr', ?)", attrId(dates, "END"));
        // The SYNC_Cond rule has no value; IS NULL checks the attribute it is mapped to.
        JobTestData.update("insert into b_rule (name, rule_type_code, valid_ind, operator) values ('SYNC_Cond', '1', 1, 'IS NULL')");
        // Ids are looked up by the unique test names.
        long betweenId = JobTestData.number("select rule_id from b_rule where name = 'SYNC_Between'");
        long condId = JobTestData.number("select rule_id from b_rule where name = 'SYNC_Cond'");
        // The condition of SYNC_Cond compares START with the same item's END.
        JobTestData.update("insert into b_condition (rule_id, object_type, operator, object_id, value1_object_type, value1_object_id, valid_ind)"
                + " values (?, 'BformatAttr', '>', ?, 'BformatAttr', ?, 1)", condId, attrId(dates, "START"), attrId(dates, "END"));
        try {
            // Both rules are mapped to the repository, in sequence 1 and 2.
            JobTestData.update("insert into b_rule_mapping (rule_id, object_type, object_id, sequence_num) values (?, 'BmasterRepository', ?, 1), (?, 'BmasterRepository', ?, 2)",
                    betweenId, dates.getMasterRepositoryId(), condId, dates.getMasterRepositoryId());
            // SYNC_Between checks START and SYNC_Cond checks SKU.
            JobTestData.update("insert into b_rule_mapping (rule_id, object_type, object_id, sequence_num) values (?, 'BformatAttr', ?, 1), (?, 'BformatAttr', ?, 1)",
                    betweenId, attrId(dates, "START"), condId, attrId(dates, "SKU"));
            // Item 1 has START 06/01/2020 and END 12/31/2020; item 2 has 06/01/2021 and
            // 12/31/2021, so each START falls between 01/01/2020 and its own END, and START > END
            // holds for neither.
            List<Long> ids = JobTestData.items(dates, bsession, new String[] {"SYNC-D-1", "06/01/2020", "12/31/2020"},
                    new String[] {"SYNC-D-2", "06/01/2021", "12/31/2021"});
            MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(dates.getMasterRepositoryId(), bsession);
            // The validator of the EPIM catalog for this repository.
            BaseCatalogValidator validator = CatalogFactory.getInstance().getCatalog("EPIM", bsession).getValidator(mdo, bsession);
            // the second item is valid by its own END, though its START is after the first item's END
            for (Long id : ids) {
                // validateItemData returns the number of failed rules; 0 means none.
                assertEquals("item " + id, 0, validator.validateItemData(RepositoryDataFacade.getInstance().getItem(id, mdo, bsession), null, false));
            }
        } finally {
            // Conditions go first, then mappings, then the rules they refer to.
            JobTestData.update("delete from b_condition where rule_id = ?", condId);
            JobTestData.update("delete from b_rule_mapping where rule_id in (?, ?)", betweenId, condId);
            JobTestData.update("delete from b_rule where rule_id in (?, ?)", betweenId, condId);
        }
    }

    @Test
    public void repeatableIntegerAndDateValuesAreCheckedAgainstTheirRulesAndConditions() throws Exception {
        // Every attribute starts with special function 0 and is changed below.
        BmasterRepository multi = JobTestData.repo("SYNC_Multi", "EPIM", new String[] {"SKU", "NUMS", "DAYS"}, new long[] {0, 0, 0}, null, bsession);
        JobTestData.update("update b_format_attr set data_type = 'INTEGER', repeatable_ind = 1 where profile_id = ? and name = 'NUMS'", multi.getBprofile().getProfileId());
        JobTestData.update("update b_format_attr set data_type = 'DATE', repeatable_ind = 1 where profile_id = ? and name = 'DAYS'", multi.getBprofile().getProfileId());
        // Reloaded so the validator sees the INTEGER and DATE types and the repeatable flags.
        FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
        // NUMS in 1, 2, 3; DAYS in 06/01/2020, 07/01/2020 and after 01/01/2020; SKU filled when NUMS is in 1, 2, 3 and when DAYS is after 01/01/2020
        String[][] rules = {{"SYNC_InNums", "IN", "1,2,3", "NUMS"}, {"SYNC_InDays", "IN", "06/01/2020,07/01/2020", "DAYS"}, {"SYNC_AfterDays", ">", "01/01/2020", "DAYS"},
                {"SYNC_SkuIfNums", "IS NOT NULL", null, "SKU"}, {"SYNC_SkuIfDays", "IS NOT NULL", null, "SKU"}};
        // Ids are kept in the order of rules, so index 3 is SYNC_SkuIfNums and index 4 is
        // SYNC_SkuIfDays.
        List<Long> ruleIds = new ArrayList<Long>();
        try {
            for (String[] r : rules) {
                // value1 is null for the two IS NOT NULL rules.
                long ruleId = JobTestData.number("insert into b_rule (name, rule_type_code, valid_ind, operator, value1) values (?, '1', 1, ?, ?) returning rule_id", r[0], r[1], r[2]);
                ruleIds.add(ruleId);
                // sequence_num is the rule's position, 1 through 5, in both mappings.
                JobTestData.update("insert into b_rule_mapping (rule_id, object_type, object_id, sequence_num) values (?, 'BmasterRepository', ?, ?)", ruleId, multi.getMasterRepositoryId(), ruleIds.size());
                JobTestData.update("insert into b_rule_mapping (rule_id, object_type, object_id, sequence_num) values (?, 'BformatAttr', ?, ?)", ruleId, attrId(multi, r[3]), ruleIds.size());
            }
            // The condition of SYNC_SkuIfNums: NUMS in 1, 2, 3.
            JobTestData.update("insert into b_condition (rule_id, object_type, operator, object_id, value1, valid_ind) values (?, 'BformatAttr', 'IN', ?, '1,2,3', 1)", ruleIds.get(3), attrId(multi, "NUMS"));
            // The condition of SYNC_SkuIfDays: DAYS after 01/01/2020.
            JobTestData.update("insert into b_condition (rule_id, object_type, operator, object_id, value1, valid_ind) values (?, 'BformatAttr', '>', ?, '01/01/2020', 1)", ruleIds.get(4), attrId(multi, "DAYS"));
            // Item 1 holds NUMS 1 and 2 and DAYS 06/01/2020; item 2 holds NUMS 7 and DAYS
            // 01/01/2019, which fails NUMS IN, DAYS IN and DAYS > 01/01/2020.
            List<Long> ids = JobTestData.items(multi, bsession, new String[] {"SYNC-M-1", "1,2", "06/01/2020"}, new String[] {"SYNC-M-2", "7", "01/01/2019"});
            MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(multi.getMasterRepositoryId(), bsession);
            BaseCatalogValidator validator = CatalogFactory.getInstance().getCatalog("EPIM", bsession).getValidator(mdo, bsession);
            // the first item passes every rule; the second fails the three rules of its values, and its conditions hold not
            assertEquals(0, validator.validateItemData(RepositoryDataFacade.getInstance().getItem(ids.get(0), mdo, bsession), null, false));
            // Exactly 3, so the two SKU rules are not counted for item 2.
            assertEquals(3, validator.validateItemData(RepositoryDataFacade.getInstance().getItem(ids.get(1), mdo, bsession), null, false));
        } finally {
            // Each rule's conditions and mappings go before the rule.
            for (Long ruleId : ruleIds) {
                JobTestData.update("delete from b_condition where rule_id = ?", ruleId);
                JobTestData.update("delete from b_rule_mapping where rule_id = ?", ruleId);
                JobTestData.update("delete from b_rule where rule_id = ?", ruleId);
            }
        }
    }

    @Test
    public void itemValidationThatFailsMarksTheItemInError() throws Exception {
        // One attribute, SKU, with special function 0.
        BmasterRepository odd = JobTestData.repo("SYNC_Odd", "EPIM", new String[] {"SKU"}, new long[] {0}, null, bsession);
        // a rule of the repository on an attribute of another repository's profile
        long ruleId = JobTestData.number("insert into b_rule (name, rule_type_code, valid_ind, operator) values ('SYNC_Foreign', '1', 1, 'IS NOT NULL') returning rule_id");
        try {
            JobTestData.update("insert into b_rule_mapping (rule_id, object_type, object_id, sequence_num) values (?, 'BmasterRepository', ?, 1)", ruleId, odd.getMasterRepositoryId());
            // The first attribute of SYNC_Items' profile, which SYNC_Odd's items do not have.
            JobTestData.update("insert into b_rule_mapping (rule_id, object_type, object_id, sequence_num) values (?, 'BformatAttr', ?, 1)",
                    ruleId, FmtAttrManager.getInstance().getFormatAttrList(repo.getBprofile().getProfileId()).get(0).getFormatAttrId());
            // One item holding only its SKU.
            List<Long> ids = JobTestData.items(odd, bsession, new String[] {"SYNC-O-1"});
            MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(odd.getMasterRepositoryId(), bsession);
            BaseCatalogValidator validator = CatalogFactory.getInstance().getCatalog("EPIM", bsession).getValidator(mdo, bsession);
            CustomRepositoryItem item = RepositoryDataFacade.getInstance().getItem(ids.get(0), mdo, bsession);
            // the validation that cannot be carried through counts as an error of level 5, severity 3
            assertEquals(1, validator.validateItemData(item, null, false));
            // The item object itself carries the error indicator after validation.
            assertEquals(Long.valueOf(3), item.getHasErrorInd5());
        } finally {
            // The mappings go before the rule.
            JobTestData.update("delete from b_rule_mapping where rule_id = ?", ruleId);
            JobTestData.update("delete from b_rule where rule_id = ?", ruleId);
        }
    }

    @Test
    public void exchangeTemplateValidationRunsTheBulkRuleOnlyOnItsOwnRepository() throws Exception {
        // a second repository in the import config; the bulk rule belongs to the first one only
        BmasterRepository other = JobTestData.repo("SYNC_Other", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
        // A second detail, import order 2 and not a start repository, with the short name Other.
        JobTestData.update("insert into b_import_config_detail (master_repository_id, import_config_id, start_repository_ind, import_order_num, short_name)"
                + " values (?, ?, 0, 2, 'Other')", other.getMasterRepositoryId(), importConfigId);
        // A rule of type code 11 whose SQL selects no rows (where 1 = 0); the doubled quotes are
        // SQL escapes for the text none.
        JobTestData.update("insert into b_rule (name, rule_type_code, valid_ind, bulk_rule_text, bulk_rule_msg) values ('SYNC_Bulk', '11', 1,"
                + " 'select item_id as InternalRecordId, ''none'' as ErrorMessage from b_master_repository_item where 1 = 0', 'none')");
        long ruleId = JobTestData.number("select rule_id from b_rule where name = 'SYNC_Bulk'");
        // Mapped only to the first repository, so the second detail must not run it.
        JobTestData.update("insert into b_rule_mapping (rule_id, object_type, object_id, sequence_num) values (?, 'BmasterRepository', ?, 1)",
                ruleId, repo.getMasterRepositoryId());
        JobTestData.update("insert into b_rule_mapping (rule_id, object_type, object_id, sequence_num) values (?, 'BformatAttr', ?, 1)",
                ruleId, FmtAttrManager.getInstance().getFormatAttrList(repo.getBprofile().getProfileId()).get(0).getFormatAttrId());
        // Stored with job type "54" and no CSV path.
        Long exchangeJobId = JobTestData.storeJob("54", repo, JobTestData.syncInXml(importConfigId, null), bsession);
        try {
            HashMap<String, Object> msgHash = new HashMap<String, Object>();
            msgHash.put("JobObjectID", exchangeJobId);
            JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(1, msgHash));

            // The log written under validation.output.path.
            String log = JobTestData.jobLog("validation.output.path", exchangeJobId);
            // Mentioning SYNC_Other shows the second repository was processed.
            assertTrue(log, log.contains("SYNC_Other"));
            // Counted with split and limit -1: the rule must run once, for its own repository
            // only.
            assertEquals(log, 1, log.split("Processing bulk rule: SYNC_Bulk", -1).length - 1);
        } finally {
            JobTestData.update("delete from b_rule_mapping where rule_id = ?", ruleId);
            JobTestData.update("delete from b_rule where rule_id = ?", ruleId);
            // Removes the job together with the prefix's data; tearDown removes setUp's job.
            JobTestData.remove("SYNC", bsession, exchangeJobId);
        }
    }
}
