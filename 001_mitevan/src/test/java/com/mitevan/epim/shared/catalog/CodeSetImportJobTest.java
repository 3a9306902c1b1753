/*
 * Runs one code-set import job end to end without a message broker. setUp logs in, creates the
 * target code set by SQL, writes a CSV into the syncIn output folder and creates the job; the test
 * then calls the dispatcher for the job phase and JobTestData for the batch and finalize phases,
 * reading the staging table between them. The ids and the file are kept in fields so that tearDown
 * can remove the batch, the job, every code set named SYNC_ and the file even after a failed test.
 * All direct SQL goes through db().
 */
package com.mitevan.epim.shared.catalog;

import static org.junit.Assert.assertEquals;

import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.service.JobMessageDispatcher;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A code-set import job (type 48) of a two-row CSV file, through the job, batch and finalize phases
 * as the queue consumers run them, on the database of the settings.
 */
public class CodeSetImportJobTest {

    private Bsession bsession;
    private Long codeSetId;
    private Long jobId;
    private File csv;

    @Before
    public void setUp() throws Exception {
        bsession = SecurityFacade.getInstance().login("system", "system", true, false);
        // Removes code sets left by an earlier run before the insert, so exactly one SYNC_CodeSet
        // exists.
        removeCodeSets();
        // The returning clause makes the insert produce a result set, so executeQuery yields the
        // new code_set_id.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "insert into b_code_set (name, description) values (?, 'code set import test') returning code_set_id")) {
            ps.setString(1, "SYNC_CodeSet");
            ResultSet rs = ps.executeQuery();
            rs.next();
            codeSetId = rs.getLong(1);
        }
        csv = new File(EnvironmentManager.getInstance().getConfig("syncIn.output.path"), "SYNC_codes.csv");
        // A header line and two data rows; the two staged rows the test expects show that the
        // header is not imported.
        Files.write(csv.toPath(), "Code,Description\nA,Alpha\nB,Beta\n".getBytes(StandardCharsets.UTF_8));
        jobId = JobsFacade.getInstance().createCodeSetImportJob(ProfileFacade.getNewInstance().getCodeSet(codeSetId, bsession),
                csv.getAbsolutePath(), "UTF-8", ",", true, true, false, bsession);
    }

    @After
    public void tearDown() throws Exception {
        JobsFacade jf = JobsFacade.getInstance();
        if (jobId != null) {
            // Each delete has its own try, so one failing still lets the other steps run, and its
            // error is only printed, so it does not hide the test's own failure.
            try { jf.deleteBatchJob(jobId, bsession); } catch (Exception e) { e.printStackTrace(); }
            try { jf.deleteJob(jf.getJob(jobId, bsession), bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        removeCodeSets();
        if (csv != null) csv.delete();
    }

    private void removeCodeSets() throws Exception {
        try (Connection c = db()) {
            for (String sql : new String[] {
                    "delete from b_code_set_detail where code_set_id in (select code_set_id from b_code_set where name like ?)",
                    "delete from b_code_set where name like ?"}) {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    // In the LIKE pattern the backslash escapes the underscore, so only names
                    // beginning with the literal "SYNC_" match; detail rows are deleted first so
                    // none is left pointing at a removed code set.
                    ps.setString(1, "SYNC\\_%");
                    ps.executeUpdate();
                }
            }
        }
    }

    /** the database of the settings (epim.connection.*) */
    private static Connection db() throws Exception {
        EnvironmentManager env = EnvironmentManager.getInstance();
        // Uses the configured URL and user with an empty password.
        return DriverManager.getConnection(env.getConfig("epim.connection.url"), env.getConfig("epim.connection.username"), "");
    }

    @Test
    public void codeSetImportJobCreatesTheCodesOfTheCsv() throws Exception {
        // job phase: the CSV is loaded into PLT_CODESET_<code set>_<job> and the batch is sent (no JMS here)
        HashMap<String, Object> msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        // The job phase is started by a message map whose JobObjectID entry is the job id.
        JobMessageDispatcher.getInstance().onJobsMessage(JobTestData.message(1, msgHash));
        // Exactly one unfinished batch shows that the job phase sent a single page.
        assertEquals(1, JobsFacade.getInstance().getNumOfBatchNotDone(jobId));

        // batch phase with the page the job phase sent: the ids of the loaded rows
        List<Long> rowIds = new ArrayList<Long>();
        // The staging table name joins the code set id and the job id, e.g. code set 7 and job 15
        // give PLT_CODESET_7_15.
        try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery(
                "select id from PLT_CODESET_" + codeSetId + "_" + jobId + " order by id")) {
            while (rs.next()) rowIds.add(rs.getLong(1));
        }
        assertEquals(2, rowIds.size());
        // The loaded row ids serve as the batch page for job type 48, and finalize follows in the
        // same call.
        JobTestData.runBatchAndFinalize(jobId, 48, rowIds);

        assertEquals(EPIMConstants.CODE_SET_IMPORT_JOB_COMPLETED, HistoryFacade.getNewInstance().getJobHistory(jobId, bsession).getStatus());
        StringBuilder codes = new StringBuilder();
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "select code, description from b_code_set_detail where code_set_id = ? order by code")) {
            ps.setLong(1, codeSetId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) codes.append(rs.getString(1)).append('=').append(rs.getString(2)).append(';');
        }
        // Rows are sorted by code and each appended as code=description;, so the two CSV rows must
        // read exactly "A=Alpha;B=Beta;".
        assertEquals("A=Alpha;B=Beta;", codes.toString());
    }
}
