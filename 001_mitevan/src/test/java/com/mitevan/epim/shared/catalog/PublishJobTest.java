package com.mitevan.epim.shared.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.service.JobMessageDispatcher;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A publish job (type 37) of an XML publication context (type 1) over a repository of two items,
 * through the job, batch and finalize phases as the queue consumers run them, on the database epim.
 * The DAM repositories the publisher needs are created first and removed afterwards.
 */
public class PublishJobTest {

    private Bsession bsession;
    private final List<Long> itemIds = new ArrayList<Long>();
    private Long pubContextId;
    private Long jobId;

    @Before
    public void setUp() throws Exception {
        bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        removeTestData();
        Long contextCodeSetId = codeSet("PUB_ImageContext");
        JobTestData.repo("PUB_DamLink", "DAM_LINK", new String[] {"MasterId", "RepoName", "RepoId", "Context", "Pk1", "Pk2", "Pk3", "Pk4", "Pk5", "Priority", "Caption"},
                new long[] {50, 42, 53, 48, 43, 44, 45, 46, 47, 49, 52}, contextCodeSetId, bsession);
        JobTestData.repo("PUB_DamMaster", "DAM_MASTER", new String[] {"LinkId", "FilePath", "MediaType"}, new long[] {51, 41, 83}, null, bsession);
        JobTestData.repo("PUB_DamConfig", "DAM_CONFIG", new String[] {"ConfigKey", "ConfigValue"}, new long[] {32, 33}, null, bsession);
        JobTestData.repo("PUB_DamVariants", "DAM_VARIANTS", new String[] {"Variant", "VName", "ImageType", "OutPath", "ZipPath"}, new long[] {36, 5, 40, 37, 38}, null, bsession);
        JobTestData.repo("PUB_DamVariantSize", "DAM_VARIANTS_SIZE", new String[] {"VariantName"}, new long[] {0}, null, bsession);
        DAMInfoFacade.getInstance().getDamInfo(true);

        BmasterRepository itemRepo = JobTestData.repo("PUB_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
        List<BformatAttr> attrs = new ArrayList<BformatAttr>(FmtAttrManager.getInstance().getFormatAttrList(itemRepo.getBprofile().getProfileId()));
        for (int i = 1; i <= 2; i++) {
            HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
            for (BformatAttr fa : attrs) {
                String f = "F_" + fa.getFormatAttrId();
                itemMap.put(f, new CustomFormatAttrValue(f, (fa.getName().equals("SKU") ? "PUB-SKU-" : "PUB Item ") + i));
            }
            BmasterRepositoryItem bmri = new BmasterRepositoryItem();
            bmri.setRepositoryId(itemRepo.getMasterRepositoryId());
            bmri.setSyncAction(0L); bmri.setRecordState(1L); bmri.setProductionState(0L); bmri.setWorkflowState(0L);
            bmri.setLastUpdateBy(bsession.getBuser().getUserId());
            CustomRepositoryItem item = new CustomRepositoryItem(bmri);
            item.setProfileId(itemRepo.getBprofile().getProfileId());
            item.setItemMap(itemMap);
            itemIds.add(RepositoryItemFacade.getInstance().storeItem(item, false, bsession).getItemId());
        }

        BpubContext ctx = new BpubContext();
        ctx.setPubContextId(-1L);
        ctx.setName("PUB_XmlContext");
        ctx.setTypeCode(1L);
        BpubContextMapRep mapRep = new BpubContextMapRep();
        mapRep.setBmasterRepository(itemRepo);
        mapRep.setShortName("Item");
        for (BformatAttr fa : attrs) {
            // each attribute of the items is an XML attribute of the publication
            BpubXmlAttr xa = new BpubXmlAttr();
            xa.setPubXmlAttrId(-fa.getSequenceNum());
            xa.setBformatAttr(fa);
            xa.setBpubContextMapRep(mapRep);
            xa.setColumnPosition(fa.getSequenceNum());
            mapRep.getBpubXmlAttrs().add(xa);
        }
        HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> reps = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
        reps.put(mapRep, new ArrayList<BpubCmRepLinkrel>());
        pubContextId = PubFacade.getInstance().storePubContext(ctx, reps, null, bsession);

        String spec = "<publicationSpecification><publicationContext publicationContextId=\"" + pubContextId + "\"/>"
                + "<allItemsInd>yes</allItemsInd><output><toFile>yes</toFile></output></publicationSpecification>";
        jobId = storePublishJob("<Item><publicationName>PUB_Xml</publicationName><publicationSpec>"
                + spec.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</publicationSpec></Item>");
    }

    /** a publish job (type 37) as it is stored for the job queue, with the given job parameters */
    private Long storePublishJob(String additionalXmlData) throws Exception {
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        Bjob job = new Bjob();
        job.setNextExecutionTime(ts); job.setJobTypeCode("37"); job.setStatus(0L); job.setAutoExecuteInd(0L);
        job.setUserId(bsession.getBuser().getUserId()); job.setBatchInd(0L); job.setStartTime(ts);
        job.setAdditionalXmlData(additionalXmlData);
        BjobHistory h = new BjobHistory();
        h.setJobDate(ts); h.setUserLogin(bsession.getBuser().getLogin()); h.setUserId(bsession.getBuser().getUserId());
        h.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_QUEUE); h.setLogfile(" "); h.setProcessingCount(0L); h.setTotalItems(0L);
        h.setNumItemErrors(0L); h.setJobTypeCode("37");
        JobsFacade.getInstance().storeJobAndJobHistory(job, h, bsession);
        return job.getJobId();
    }

    @After
    public void tearDown() throws Exception {
        removeTestData();
    }

    private List<Long> ids(String sql) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, "PUB\\_%");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) ids.add(rs.getLong(1));
        }
        return ids;
    }

    /** removes every PUB_ object of this test, also those a broken earlier run left behind */
    private void removeTestData() throws Exception {
        JobsFacade jf = JobsFacade.getInstance();
        if (jobId != null) {
            try { jf.deleteBatchJob(jobId, bsession); } catch (Exception e) { e.printStackTrace(); }
            try { jf.deleteJob(jf.getJob(jobId, bsession), bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        for (Long id : ids("select pub_context_id from b_pub_context where name like ?")) {
            try { PubFacade.getInstance().deletePubContext(id, bsession); } catch (Exception e) { e.printStackTrace(); }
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
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("delete from b_code_set where name like ?")) {
            ps.setString(1, "PUB\\_%");
            ps.executeUpdate();
        }
        DAMInfoFacade.getInstance().getDamInfo(true);
    }

    private static Connection db() throws Exception {
        return DriverManager.getConnection(EnvironmentManager.getInstance().getConfig("epim.connection.url"), "postgres", "");
    }

    private Long codeSet(String name) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "insert into b_code_set (name, description) values (?, 'publish test') returning code_set_id")) {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void publishJobWritesTheXmlOfBothItems() throws Exception {
        assertTrue(DAMInfoFacade.getInstance().getDamInfo(false).getErrMsg(), DAMInfoFacade.getInstance().getDamInfo(false).isValid());

        // job phase: the publisher pages the items and sends the batch (no JMS here: the message is dropped)
        HashMap<String, Object> msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(1, msgHash));
        assertEquals(1, JobsFacade.getInstance().getNumOfBatchNotDone(jobId));

        // batch phase with the page the job phase sent
        msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        msgHash.put("JobTypeCode", new Integer(37));
        msgHash.put("BatchObjectID", new Long(1));
        msgHash.put("ItemIdList", new ArrayList<Long>(itemIds));
        JobMessageDispatcher.getInstance().onBatchMessage(JobTestData.message(11, msgHash));
        assertEquals(0, JobsFacade.getInstance().getNumOfBatchNotDone(jobId));

        // status check: all batches done, so the finalize phase ends the job
        msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(12, msgHash));

        BjobHistory history = HistoryFacade.getNewInstance().getJobHistory(jobId, bsession);
        assertEquals(EPIMConstants.PUBLISH_OUTPUT_JOB_COMPLETED, history.getStatus());
        // the engine zips its output folder into publish.output.path/<job file>.zip
        File zip = new File(EnvironmentManager.getInstance().getConfig("publish.output.path"), history.getFilename());
        String xml = null;
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                if (e.getName().endsWith(".xml")) {
                    xml = new String(readAll(zf.getInputStream(e)), StandardCharsets.UTF_8);
                }
            }
        }
        System.out.println(zip + ":\n" + xml);
        assertTrue(xml.contains("<repo name=\"PUB_Items\""));
        assertEquals(2, xml.split("<Item repo=\"PUB_Items\"", -1).length - 1);
        assertTrue(xml.contains("<Item repo=\"PUB_Items\"><SKU_Item>PUB-SKU-1</SKU_Item><NAME_Item>PUB Item 1</NAME_Item></Item>"));
        assertTrue(xml.contains("<Item repo=\"PUB_Items\"><SKU_Item>PUB-SKU-2</SKU_Item><NAME_Item>PUB Item 2</NAME_Item></Item>"));
        assertTrue(xml.endsWith("</Root>"));
    }

    @Test
    public void aPublishJobWithoutSpecificationEndsInError() throws Exception {
        Long noSpecJobId = storePublishJob("<Item><publicationName>PUB_NoSpec</publicationName></Item>");
        try {
            HashMap<String, Object> msgHash = new HashMap<String, Object>();
            msgHash.put("JobObjectID", noSpecJobId);
            JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(1, msgHash));

            assertEquals(EPIMConstants.PUBLISH_OUTPUT_JOB_ERROR, HistoryFacade.getNewInstance().getJobHistory(noSpecJobId, bsession).getStatus());
            Bjob job = JobsFacade.getInstance().getJob(noSpecJobId, bsession);
            assertEquals(1, job.getStatus().intValue());
            assertEquals(0, JobsFacade.getInstance().getNumOfBatchStarted(noSpecJobId));
        } finally {
            JobsFacade.getInstance().deleteJob(JobsFacade.getInstance().getJob(noSpecJobId, bsession), bsession);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
