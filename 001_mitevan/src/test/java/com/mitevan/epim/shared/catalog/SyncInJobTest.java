/*
 * Checks an import job of type "1" end to end. setUp clears leftovers named "SYNC", builds a
 * repository with SKU and NAME columns and an import config for it, and writes a CSV with a header
 * and two rows into the directory set by syncIn.output.path. The test sends the job message, reads
 * the row ids the job phase put in its updates table, runs the batch and finalize phases with
 * them, and then checks the history status and the items now stored in the repository.
 */
package com.mitevan.epim.shared.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.service.JobMessageDispatcher;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An import (sync-in) job (type 1) of a two-row CSV file through an import config of one repository,
 * through the job, batch and finalize phases as the queue consumers run them, on the database of the settings.
 */
public class SyncInJobTest {

    private Bsession bsession;
    private BmasterRepository repo;
    private Long jobId;
    private File csv;

    @Before
    public void setUp() throws Exception {
        bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        JobTestData.remove("SYNC", bsession);
        repo = JobTestData.repo("SYNC_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
        Long importConfigId = JobTestData.importConfig("SYNC", repo, bsession);
        csv = new File(EnvironmentManager.getInstance().getConfig("syncIn.output.path"), "SYNC_items.csv");
        // Header names match the repository columns SKU and NAME.
        Files.write(csv.toPath(), "SKU,NAME\nSYNC-SKU-1,SYNC Item 1\nSYNC-SKU-2,SYNC Item 2\n".getBytes(StandardCharsets.UTF_8));
        // The import job, unlike the publish job, is tied to the repository.
        jobId = JobTestData.storeJob("1", repo, JobTestData.syncInXml(importConfigId, csv.getAbsolutePath()), bsession);
    }

    @After
    public void tearDown() throws Exception {
        JobTestData.remove("SYNC", bsession, jobId);
        if (csv != null) csv.delete();
    }

    /**
     * Reads the repository's item ids straight from the database, in ascending order; empty when
     * the import added nothing.
     */
    private List<Long> itemIds() throws Exception {
        List<Long> ids = new ArrayList<Long>();
        try (Connection c = JobTestData.db(); PreparedStatement ps = c.prepareStatement(
                "select item_id from b_master_repository_item where repository_id = ? order by item_id")) {
            ps.setLong(1, repo.getMasterRepositoryId());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) ids.add(rs.getLong(1));
        }
        return ids;
    }

    @Test
    public void importJobCreatesTheItemsOfTheCsv() throws Exception {
        // job phase: the CSV is loaded into the job's tables and the batch is sent (no JMS here: the message is dropped)
        HashMap<String, Object> msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(1, msgHash));
        assertEquals(1, JobsFacade.getInstance().getNumOfBatchNotDone(jobId));

        // batch phase with the page the job phase sent: the item_ids of the updates table of the (only) detail
        List<Long> rowIds = new ArrayList<Long>();
        // A table name cannot be a bind parameter, so jobId is concatenated into the query.
        try (Connection c = JobTestData.db(); ResultSet rs = c.createStatement().executeQuery(
                "select item_id from UPDATES_" + jobId + "_1 order by item_id")) {
            while (rs.next()) rowIds.add(rs.getLong(1));
        }
        // One updates row per CSV data row: two rows give two ids.
        assertEquals(2, rowIds.size());
        // The batch page for an import is the updates-table ids, not repository item ids.
        JobTestData.runBatchAndFinalize(jobId, 1, rowIds);

        assertEquals(EPIMConstants.SYNC_JOB_COMPLETED, HistoryFacade.getNewInstance().getJobHistory(jobId, bsession).getStatus());
        // Exactly two catches duplicate items as well as missing ones.
        assertEquals(2, itemIds().size());
        // each item holds both values of its CSV row
        List<String> xmls = JobTestData.itemXmls(repo.getMasterRepositoryId());
        for (int i = 1; i <= 2; i++) {
            // Item i is expected at index i-1; for i=1 the XML must hold ">SYNC-SKU-1<" and ">SYNC
            // Item 1<", the brackets matching whole element values.
            assertTrue(xmls.get(i - 1), xmls.get(i - 1).contains(">SYNC-SKU-" + i + "<") && xmls.get(i - 1).contains(">SYNC Item " + i + "<"));
        }
    }
}
