package com.mitevan.epim.shared.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.service.JobMessageDispatcher;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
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
    private Long importConfigId;
    private Long jobId;
    private File csv;

    @Before
    public void setUp() throws Exception {
        bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        removeTestData();
        repo = JobTestData.repo("SYNC_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);

        BfileDefinition fd = new BfileDefinition();
        fd.setName("SYNC_Csv"); fd.setFormatTypeCode("Delimited"); fd.setFieldDelimiter(","); fd.setTextQualifier("\"");
        fd.setStartRow(2L); fd.setFirstRowHeaderInd(1L); fd.setIgnoreWhiteSpaceInd(0L); fd.setDeleteAfterSyncInd(0L);
        fd = DsnFacade.getInstance().storeFileDefinitionSimple(fd, bsession);

        BimportConfig ic = new BimportConfig();
        ic.setName("SYNC_Config"); ic.setBfileDefinition(fd); ic.setImportValidationInd(0L); ic.setRepositoryReplacementInd(0L);
        ic.setAliasFormatInd(0L);
        BimportConfigDetail icd = new BimportConfigDetail();
        icd.setBmasterRepository(repo); icd.setStartRepositoryInd(1L); icd.setImportOrderNum(1L); icd.setShortName("Items");
        icd.setBimportConfig(ic);
        long pos = 1;
        for (BformatAttr fa : FmtAttrManager.getInstance().getFormatAttrList(repo.getBprofile().getProfileId())) {
            BimportConfigColumn col = new BimportConfigColumn();
            col.setImportConfigColumnId(-pos); col.setBformatAttr(fa); col.setSourceColumnName(fa.getName()); col.setAlternatePkeyInd(fa.getName().equals("SKU") ? 1L : 0L); col.setColumnPosition(pos++); col.setBimportConfigDetail(icd);
            icd.getBimportConfigColumns().add(col);
        }
        ic.getBimportConfigDetails().add(icd);
        importConfigId = ImportConfigFacade.getInstance().storeImportConfig(ic, bsession).getImportConfigId();

        csv = new File(EnvironmentManager.getInstance().getConfig("syncIn.output.path"), "SYNC_items.csv");
        Files.write(csv.toPath(), "SKU,NAME\nSYNC-SKU-1,SYNC Item 1\nSYNC-SKU-2,SYNC Item 2\n".getBytes(StandardCharsets.UTF_8));

        JobXmlObj jx = new JobXmlObj();
        jx.setImportConfigId(importConfigId);
        jx.setFileName(csv.getAbsolutePath());
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        Bjob job = new Bjob();
        job.setNextExecutionTime(ts); job.setJobTypeCode("1"); job.setStatus(0L); job.setAutoExecuteInd(0L);
        job.setUserId(bsession.getBuser().getUserId()); job.setBatchInd(0L); job.setStartTime(ts);
        job.setBmasterRepository(repo);
        job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jx));
        BjobHistory h = new BjobHistory();
        h.setJobDate(ts); h.setUserLogin(bsession.getBuser().getLogin()); h.setUserId(bsession.getBuser().getUserId());
        h.setStatus(EPIMConstants.SYNC_JOB_QUEUE); h.setLogfile(" "); h.setProcessingCount(0L); h.setTotalItems(0L);
        h.setNumItemErrors(0L); h.setJobTypeCode("1"); h.setBmasterRepository(repo);
        JobsFacade.getInstance().storeJobAndJobHistory(job, h, bsession);
        jobId = job.getJobId();
    }

    @After
    public void tearDown() throws Exception {
        removeTestData();
        if (csv != null) csv.delete();
    }

    private List<Long> ids(String sql) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, "SYNC\\_%");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) ids.add(rs.getLong(1));
        }
        return ids;
    }

    /** removes every SYNC_ object of this test, also those a broken earlier run left behind */
    private void removeTestData() throws Exception {
        JobsFacade jf = JobsFacade.getInstance();
        if (jobId != null) {
            try { jf.deleteBatchJob(jobId, bsession); } catch (Exception e) { e.printStackTrace(); }
            try { jf.deleteJob(jf.getJob(jobId, bsession), bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        for (Long id : ids("select import_config_id from b_import_config where name like ?")) {
            try { ImportConfigFacade.getInstance().deleteImportConfig(id, bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("delete from b_file_definition where name like ?")) {
            ps.setString(1, "SYNC\\_%");
            ps.executeUpdate();
        }
        for (Long id : ids("select master_repository_id from b_master_repository where name like ?")) {
            try {
                RepositoryItemFacade.getInstance().deleteMasterRepositoryItems(id, bsession);
                RepositoryFacade.getInstance().deleteMasterRepository(id, bsession);
            } catch (Exception e) { e.printStackTrace(); }
        }
        for (Long id : ids("select profile_id from b_profile where name like ?")) {
            try { ProfileFacade.getInstance().deleteProfile(id, bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        for (Long id : ids("select repository_group_id from b_repository_group where name like ?")) {
            try { RepositoryFacade.getInstance().deleteRepositoryGroup(id, bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        for (Long id : ids("select trading_partner_id from b_trading_partner where name like ?")) {
            try { TradingPartnerFacade.getInstance().deleteTradingPartner(TradingPartnerFacade.getInstance().getTradingPartner(id, bsession), bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        // the facade refuses group id 1, which this test's group gets on a fresh database
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("delete from b_repository_group where name like ?")) {
            ps.setString(1, "SYNC\\_%");
            ps.executeUpdate();
        }
    }

    /** the database of the settings (epim.connection.*) */
    private static Connection db() throws Exception {
        EnvironmentManager env = EnvironmentManager.getInstance();
        return DriverManager.getConnection(env.getConfig("epim.connection.url"), env.getConfig("epim.connection.username"), "");
    }

    private List<Long> itemIds() throws Exception {
        List<Long> ids = new ArrayList<Long>();
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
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
        try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(
                "select item_id from UPDATES_" + jobId + "_1 order by item_id")) {
            while (rs.next()) rowIds.add(rs.getLong(1));
        }
        assertEquals(2, rowIds.size());
        msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        msgHash.put("JobTypeCode", new Integer(1));
        msgHash.put("BatchObjectID", new Long(1));
        msgHash.put("ItemIdList", new ArrayList<Long>(rowIds));
        JobMessageDispatcher.getInstance().onBatchMessage(JobTestData.message(11, msgHash));
        assertEquals(0, JobsFacade.getInstance().getNumOfBatchNotDone(jobId));

        // status check: all batches done, so the finalize phase ends the job
        msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(12, msgHash));

        assertEquals(EPIMConstants.SYNC_JOB_COMPLETED, HistoryFacade.getNewInstance().getJobHistory(jobId, bsession).getStatus());
        assertEquals(2, itemIds().size());
        // each item holds both values of its CSV row
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "select attr_data from b_master_repository_item where repository_id = ? order by item_id")) {
            ps.setLong(1, repo.getMasterRepositoryId());
            ResultSet rs = ps.executeQuery();
            for (int i = 1; i <= 2; i++) {
                assertTrue(rs.next());
                String xml = rs.getString(1);
                assertTrue(xml, xml.contains(">SYNC-SKU-" + i + "<") && xml.contains(">SYNC Item " + i + "<"));
            }
        }
    }
}
