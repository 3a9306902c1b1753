/*
 * Runs the publisher end to end, and some of its helpers on their own, against a live database.
 * setUp logs in as the system user, clears leftovers under the PUB prefix, creates a two-item
 * repository and stores a publish job; tearDown removes the prefix's data and that job. The job
 * tests give JobMessageDispatcher a message with the job id, then run batch and finalize through
 * JobTestData and read the result from the job history and the written file. The other tests call
 * PubUtil and XlsxFileChangeHelper directly on in-memory workbooks or hand-built nodes, relying on
 * the fields setUp fills.
 */
package com.mitevan.epim.shared.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomPubXmlAttr;
import com.mitevan.epim.shared.service.JobMessageDispatcher;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XlsxFileChangeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A publish job (type 37) of an XML publication context (type 1) over a repository of two items,
 * through the job, batch and finalize phases as the queue consumers run them, on the database epim.
 * The DAM repositories the publisher needs are created first and removed afterwards.
 */
public class PublishJobTest {

    /**
     * Session of the system user, passed to every facade call and kept for tearDown.
     */
    private Bsession bsession;
    /**
     * Ids of the two items in creation order; the first test sends them as the batch page.
     */
    private final List<Long> itemIds = new ArrayList<Long>();
    /**
     * Job stored by setUp; tearDown removes it along with the prefix's data.
     */
    private Long jobId;
    /**
     * Holds both items and is also the root node's repository in the accessory-link test.
     */
    private BmasterRepository itemRepo;

    @Before
    public void setUp() throws Exception {
        bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        // Clears rows left by an earlier run under the prefix, so names such as PUB_Items can be
        // created again.
        JobTestData.remove("PUB", bsession);
        // The long array gives each attribute's special function; 0 for both here, while the
        // accessory test uses 1 to mark a sequence attribute.
        itemRepo = JobTestData.repo("PUB_Items", "EPIM", new String[] {"SKU", "NAME"}, new long[] {0, 0}, null, bsession);
        // Each string array is one item's values in attribute order, SKU then NAME.
        itemIds.addAll(JobTestData.items(itemRepo, bsession, new String[] {"PUB-SKU-1", "PUB Item 1"}, new String[] {"PUB-SKU-2", "PUB Item 2"}));

        // Stored with job type "37" and no repository; the XML comes from JobTestData.publishXml
        // for the prefix.
        jobId = JobTestData.storeJob("37", null, JobTestData.publishXml("PUB", "PUB", itemRepo, bsession), bsession);
    }

    @After
    public void tearDown() throws Exception {
        JobTestData.remove("PUB", bsession, jobId);
    }

    @Test
    public void publishJobWritesTheXmlOfBothItems() throws Exception {
        // The DAM info must be valid before publishing; its error message becomes the failure
        // text.
        assertTrue(DAMInfoFacade.getInstance().getDamInfo(false).getErrMsg(), DAMInfoFacade.getInstance().getDamInfo(false).isValid());

        // job phase: the publisher pages the items and sends the batch (no JMS here: the message is dropped)
        HashMap<String, Object> msgHash = new HashMap<String, Object>();
        // The dispatcher finds the job through this key.
        msgHash.put("JobObjectID", jobId);
        JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(1, msgHash));
        // The assertion relies on the job phase having finished when onJobsMessage returns; one
        // open batch means both items went into a single page.
        assertEquals(1, JobsFacade.getInstance().getNumOfBatchNotDone(jobId));

        // batch phase with the page the job phase sent
        JobTestData.runBatchAndFinalize(jobId, 37, itemIds);

        // The history row gives both the final status and the name of the output file.
        BjobHistory history = HistoryFacade.getNewInstance().getJobHistory(jobId, bsession);
        assertEquals(EPIMConstants.PUBLISH_OUTPUT_JOB_COMPLETED, history.getStatus());
        String xml = JobTestData.publishedXml(history.getFilename());
        // Printed so that a failing run shows the whole document.
        System.out.println(xml);
        assertTrue(xml.contains("<repo name=\"PUB_Items\""));
        // With limit -1 the split keeps trailing empty pieces, so pieces minus one counts the
        // occurrences exactly: two Item elements give three pieces, and 3 - 1 = 2.
        assertEquals(2, xml.split("<Item repo=\"PUB_Items\"", -1).length - 1);
        // Child tags are the attribute name plus _Item, in attribute order.
        assertTrue(xml.contains("<Item repo=\"PUB_Items\"><SKU_Item>PUB-SKU-1</SKU_Item><NAME_Item>PUB Item 1</NAME_Item></Item>"));
        assertTrue(xml.contains("<Item repo=\"PUB_Items\"><SKU_Item>PUB-SKU-2</SKU_Item><NAME_Item>PUB Item 2</NAME_Item></Item>"));
        // endsWith checks that the finalize phase closed the root element.
        assertTrue(xml.endsWith("</Root>"));
    }

    @Test
    public void aSyndicationPublishOfAnInputFileUsesTheMappingOfTheItemsNode() throws Exception {
        // the context becomes a syndication one (group type 2) with a mapping of the node Shirts; the file names item 1 in Shirts
        File input = new File(EnvironmentManager.getInstance().getConfig("publish.input.path"), "PUB_synd.csv");
        // A header row naming the key and taxonomy columns, then one data row.
        Files.write(input.toPath(), "PKey_1_Value,Taxonomy\nPUB-SKU-1,Shirts\n".getBytes("UTF-8"));
        // The property row is read only after initServerConfigProperties reloads the configuration
        // on the next line.
        JobTestData.update("insert into b_server_property (property_key, property_value, property_type)"
                + " values ('enable.input.file.header.taxonomy.node.value', 'Taxonomy', 'SharedConfiguration')");
        EnvironmentManager.getInstance().initServerConfigProperties();
        // The context that setUp's publish XML created.
        long contextId = JobTestData.number("select pub_context_id from b_pub_context where name = 'PUB_XmlContext'");
        JobTestData.update("insert into b_pub_context_group (name, group_type) values ('PUB_Synd', 2)");
        JobTestData.update("update b_pub_context set pub_context_group_id = (select pub_context_group_id from b_pub_context_group"
                + " where name = 'PUB_Synd') where pub_context_id = ?", contextId);
        JobTestData.update("insert into b_pub_context_mapping (pub_context_id, code_set_node_value) values (?, 'Shirts')", contextId);
        // Copies the stored job's XML and puts the input file path first inside Item, so the new
        // job publishes the same publication from that file.
        Long syndJobId = JobTestData.storeJob("37", null, JobsFacade.getInstance().getJob(jobId, bsession).getAdditionalXmlData()
                .replace("<Item>", "<Item><publicationInputFQName>" + input.getPath() + "</publicationInputFQName>"), bsession);
        // The finally block restores the shared tables even when an assertion fails.
        try {
            HashMap<String, Object> msgHash = new HashMap<String, Object>();
            msgHash.put("JobObjectID", syndJobId);
            JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(1, msgHash));

            // Here onJobsMessage alone must bring the job to completed; no batch is run.
            assertEquals(EPIMConstants.PUBLISH_OUTPUT_JOB_COMPLETED, HistoryFacade.getNewInstance().getJobHistory(syndJobId, bsession).getStatus());
            String log = JobTestData.jobLog("publish.log.path", syndJobId);
            // The whole log is the failure message.
            assertFalse(log, log.contains("has error"));
        } finally {
            // Deleting the property and reloading brings back the earlier configuration for later
            // tests.
            JobTestData.update("delete from b_server_property where property_key = 'enable.input.file.header.taxonomy.node.value'");
            EnvironmentManager.getInstance().initServerConfigProperties();
            JobTestData.remove("PUB", bsession, syndJobId);
            JobTestData.update("delete from b_pub_context_group where name = 'PUB_Synd'");
            input.delete();
        }
    }

    @Test
    public void aPublishJobWithoutSpecificationEndsInError() throws Exception {
        // The XML names only a publication and no specification.
        Long noSpecJobId = JobTestData.storeJob("37", null, "<Item><publicationName>PUB_NoSpec</publicationName></Item>", bsession);
        try {
            HashMap<String, Object> msgHash = new HashMap<String, Object>();
            msgHash.put("JobObjectID", noSpecJobId);
            JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(1, msgHash));

            assertEquals(EPIMConstants.PUBLISH_OUTPUT_JOB_ERROR, HistoryFacade.getNewInstance().getJobHistory(noSpecJobId, bsession).getStatus());
            Bjob job = JobsFacade.getInstance().getJob(noSpecJobId, bsession);
            // The job row ends with status code 1 and no batch was started, so the failure stops
            // in the job phase.
            assertEquals(1, job.getStatus().intValue());
            assertEquals(0, JobsFacade.getInstance().getNumOfBatchStarted(noSpecJobId));
        } finally {
            // tearDown does not cover this job, so it is deleted here even when an assertion
            // fails.
            JobsFacade.getInstance().deleteJob(JobsFacade.getInstance().getJob(noSpecJobId, bsession), bsession);
        }
    }

    @Test
    public void anXlsxIntegerColumnAcceptsAValueAboveTheSmallintRange() throws Exception {
        // one INTEGER attribute column under a header row; its validation must allow 40000
        SXSSFWorkbook wb = new SXSSFWorkbook();
        // SXSSFWorkbook is the streaming POI workbook; dispose at the end deletes the temporary
        // files it writes.
        SXSSFSheet sheet = wb.createSheet("Data");
        sheet.createRow(0).createCell(0).setCellValue("QTY");
        // 40000 is above 32767, the largest smallint value.
        sheet.createRow(1).createCell(0).setCellValue(40000);
        // A static INTEGER attribute with id 1, built only in memory.
        BformatAttr qty = new BformatAttr();
        qty.setFormatAttrId(1L);
        qty.setDataType("INTEGER");
        qty.setStaticInd(1L);
        BpubXmlAttr pubXmlAttr = new BpubXmlAttr();
        pubXmlAttr.setBformatAttr(qty);
        ArrayList<CustomPubXmlAttr> attrs = new ArrayList<CustomPubXmlAttr>();
        // Wraps the attribute under the column name QTY, the same text as the header cell.
        attrs.add(new CustomPubXmlAttr(pubXmlAttr, null, "QTY"));

        // The Codes sheet is the code set sheet; the other arguments are null.
        new PubUtil().doPublicationExcel2007CodeSetAndFormula(null, wb, sheet, wb.createSheet("Codes"), attrs, null, null, null, bsession);

        // formula2 is the upper bound of the sheet's first data validation; 2147483647 is
        // Integer.MAX_VALUE, so the limit follows int and not smallint.
        assertEquals("2147483647", sheet.getDataValidations().get(0).getValidationConstraint().getFormula2());
        wb.dispose();
    }

    @Test
    public void insertingAnXlsxColumnShiftsTheReferencesOfAFormulaButNotItsFunctionName() throws Exception {
        // a column inserted before C: C and D move right, B stays, COUNT keeps its name
        assertEquals("COUNT(B1:E3)", XlsxFileChangeHelper.updateFormula("COUNT(B1:D3)", 2));
    }

    @Test
    public void aHorizontalXlsxFillFromAnUnreadableDeltaFileFails() throws Exception {
        // the target workbook is fine; the xlsx delta file does not exist
        File src = File.createTempFile("PUB_target", ".xlsx");
        // Output file of the helper, deleted in finally.
        File out = File.createTempFile("PUB_out", ".xlsx");
        // A real workbook with one header cell is written to src so that the target opens.
        XSSFWorkbook target = new XSSFWorkbook();
        target.createSheet("Data").createRow(0).createCell(0).setCellValue("SKU");
        try (FileOutputStream os = new FileOutputStream(src)) {
            target.write(os);
        }
        XlsxFileChangeHelper helper = new XlsxFileChangeHelper(src.getPath(), out.getPath(), null);
        // open must come before the update call.
        helper.open();
        try {
            // The range A1 to C1 filled horizontally; a false return, not an exception, reports
            // the missing delta file.
            assertFalse(helper.updateTargetTableCellsWithDeltaDataFile("xlsx", new File(src.getParent(), "PUB_missing.xlsx").getPath(), null, null,
                    0, "A1", "C1", XlsxFileChangeHelper.RECORD_FILL_DIRECTION_TYPE_HORIZONTAL, new StringBuffer()));
        } finally {
            // clean runs before the temporary files are deleted.
            helper.clean();
            src.delete();
            out.delete();
        }
    }

    @Test
    public void anAccessoryLinkNodeGetsTheSequenceAttributeOfItsRepository() throws Exception {
        // a standard CSV context (type 3): the root node of the items has an accessory node whose repository has a sequence attribute (special function 1)
        BmasterRepository accRepo = JobTestData.repo("PUB_Acc", "EPIM", new String[] {"SKU", "SEQ"}, new long[] {0, 1}, null, bsession);
        // Root node over the items repository, whose detail comes from getMasterDetail.
        PubRepLinkrelNode root = new PubRepLinkrelNode();
        root.setPubCmRepLinkrel(new BpubCmRepLinkrel("Items"));
        root.setLinkedRepo(RepositoryFacade.getInstance().getMasterDetail(itemRepo.getMasterRepositoryId(), bsession));
        PubRepLinkrelNode acc = new PubRepLinkrelNode();
        acc.setPubCmRepLinkrel(new BpubCmRepLinkrel("Acc"));
        acc.setLinkedRepo(RepositoryFacade.getInstance().getMasterDetail(accRepo.getMasterRepositoryId(), bsession));
        // Attached as an accessory of the root, not as a child.
        root.getAccessoryLinkNodeList().add(acc);
        BpubContext context = new BpubContext();
        context.setTypeCode(3L);

        // The call is expected to fill in the sequence attribute of the accessory node from its
        // repository.
        new PubUtil().setRepLinkrelInfoObj(root, null, context, null, new HashMap<String, PubRepLinkrelInfoObj>(), false, bsession, null);

        // The null check turns a missing sequence attribute into a failed assertion instead of a
        // NullPointerException.
        assertEquals("SEQ", acc.getSequenceFormatAttr() == null ? null : acc.getSequenceFormatAttr().getName());
    }
}
