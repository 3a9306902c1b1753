/*
 * Drives the repository bean's job submissions and its user-preference and pending-request reads
 * directly, each test on objects named with a fresh SSB_ stamp. The repository() helper builds the
 * repository and also sets the shared facade session bs, so it must run before any facade call. In
 * the first test every submission hands its job id to assertJob, which records it in jobIds and
 * then checks the job's type, repository, status and parameter text; the finally block deletes
 * every recorded job. The second test stores a preference, an item and a pending request, reads
 * them back through the bean, and then removes the request and preference.
 */
package com.mitevan.epim.ejb.stateless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.mitevan.epim.shared.catalog.JobTestData;

import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.ExportHelper;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.PendRequest;
import com.mitevan.epim.webservice.PromotionHelper;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.UserPreference;
import com.mitevan.epim.webservice.ValidateHelper;

/**
 * RepositorySSB called directly (outside the container) against the database of sharedConfig.properties. Each job
 * submission must leave a queued job of its type on the repository with the parameters its engine reads; the jobs are
 * deleted again so that no server later started on this database runs them. Test objects are named SSB_ with a stamp.
 */
public class RepositorySSBTest {

    /**
     * Ids of every job passed to assertJob, in call order; the finally block deletes exactly
     * these, so a submission that throws before reaching assertJob leaves its job behind.
     */
    private final List<Long> jobIds = new ArrayList<Long>();
    /**
     * Facade session set by the latest repository() call; it is null until then, which is why both
     * tests call repository() before they use any facade.
     */
    private Bsession bs;

    @Test
    public void jobSubmissionsStoreQueuedJobs() throws Exception {
        // Bean session for the web-service-style calls, kept apart from bs, which the facades
        // take.
        Session session = new ServerSSB().loginWithExternalSessionInfo("system", "system", true, null, "");
        // The nanoTime stamp keeps names unique, so objects left by an earlier run never clash
        // with this one.
        String name = "SSB_" + System.nanoTime();
        BmasterRepository bmr = repository(name);
        Long repId = bmr.getMasterRepositoryId();
        // staging repository of itself, for the promotion
        try (Connection c = JobTestData.db()) {
            // The json_properties reset and the staging partner id both go on the one row of this
            // repository.
            c.createStatement().executeUpdate("update b_master_repository set json_properties = '{}', staging_prod_partner_repo_id = "
                    + repId + " where master_repository_id = " + repId);
        }
        // Drops the cached copy of the repository so that later bean calls read the row just
        // updated by plain SQL.
        new AdminSSB().removeMasterRepositoryCache(repId);
        // The bean finds the repository by name alone; no id is set on it.
        Repository rep = new Repository();
        rep.setName(name);
        RepositorySSB ssb = new RepositorySSB();
        // Saved set named like the repository; exportRepository uses it as its last saved-set
        // argument and snapshotSavedSet finds it by name, and both jobs must carry its id.
        long ssId = ssb.createSavedSet(session, new SavedSet(0, name, name, repId, 0));
        BpubContext ctx = new BpubContext();
        ctx.setPubContextId(-1L);
        ctx.setName(name);
        ctx.setTypeCode(1L);
        // The context maps this repository under the short name Item with an empty
        // link-relationship list; publish later refers to it by the id that storePubContext
        // returns.
        BpubContextMapRep mapRep = new BpubContextMapRep();
        mapRep.setBmasterRepository(bmr);
        mapRep.setShortName("Item");
        HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> reps = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
        reps.put(mapRep, new ArrayList<BpubCmRepLinkrel>());
        Long pubContextId = PubFacade.getInstance().storePubContext(ctx, reps, null, bs);
        try {
            // One condition matching the test's own name, used as the export filter; the job must
            // carry that name in its parameters.
            SearchCondition[] any = {new SearchCondition("any", "=", name, "VARCHAR", false)};
            // Each assertJob checks a returned job id against a type code, the repository id and
            // fragments of the job's XML parameters; for example, with saved set 42 this export
            // must store type 12 and contain '>42<'.
            assertJob(ssb.exportRepository(session, rep, null, any, true, new String[] {"SKU"}, 2, ssId, 4), "12", repId,
                    "xlsx", "_TSC_ATTR_VALUES_1", name, "_PROJECTION_LIST", ">" + ssId + "<");
            // export takes the XML of an ExportHelper instead of separate arguments; the job must
            // still be type 12 and name the xml format and an encoding.
            assertJob(ssb.export(session, new ExportHelper(rep, null, null, true, null, 0, 3, 2, "UTF-8", 0, 0, null).toXml()),
                    "12", repId, ">xml<", "_ENCODING");
            // The date string goes unchanged into EFFECTIVE_DATE_FROM and the last argument goes
            // into APPLIED_STATUS_CODE.
            assertJob(ssb.exportPendingRequest(session, rep, "01/01/2020", null, null, null, 0, "2"), "25", repId,
                    "<EFFECTIVE_DATE_FROM>01/01/2020<", "<APPLIED_STATUS_CODE>2<");
            // Only the file name is checked; no such file is made, since the job is deleted before
            // it could run.
            assertJob(ssb.importPendingRequest(session, rep, name + ".csv", "1"), "26", repId, "<FILENAME>" + name + ".csv<");
            // assertJob returns the stored job so that fields beyond the parameters can be
            // checked: syncOutRepository with true must set the transmit-file indicator to 1.
            assertEquals(Long.valueOf(1), assertJob(ssb.syncOutRepository(session, rep, true), "2", repId).getTransmitFileInd());
            assertJob(ssb.snapshotSavedSet(session, repId, name), "18", repId, "<SNAPSHOT_POPULATION_SAVED_SET_ID>" + ssId + "<");
            // Minimal specification naming only the stored context; publish returns the job id as
            // text, hence the parseLong.
            String spec = "<publicationSpecification><publicationContext publicationContextId=\"" + pubContextId
                    + "\"/></publicationSpecification>";
            assertJob(Long.parseLong(ssb.publish(session, name, null, spec, null)), "37", repId, "publicationSpec", "publicationContextId");
            // Promotion reads the saved set by name and must record it together with item type 1.
            assertJob(ssb.promoteToProduction(session, new PromotionHelper(name, name, 1, 0).toXml()), "38", repId,
                    "<repoPromoteStagingSavedSetName>" + name + "<", "<repoPromoteItemType>1<");
            ValidateHelper validate = new ValidateHelper(rep, 0, null);
            validate.setReportValidationLevel(2);
            // The report level set on the helper must reach the job as VALIDATIONJOBREPORTLEVEL.
            assertJob(ssb.validate(session, validate.toXml()), "3", repId, "<VALIDATIONJOBREPORTLEVEL>2<");
        } finally {
            // Deleting each recorded job keeps a server started later on this database from
            // running them; the context and saved set are removed afterwards.
            for (Long id : jobIds) {
                JobsFacade.getInstance().deleteJob(JobsFacade.getInstance().getJob(id, bs), bs);
            }
            PubFacade.getInstance().deletePubContext(pubContextId, bs);
            ssb.deleteSavedSet(session, new SavedSet(ssId, name, name, repId, 0));
        }
    }

    @Test
    public void readsUserPreferenceAttributesAndPendingRequests() throws Exception {
        Session session = new ServerSSB().loginWithExternalSessionInfo("system", "system", true, null, "");
        String name = "SSB_" + System.nanoTime();
        BmasterRepository bmr = repository(name);
        Repository rep = new Repository();
        rep.setName(name);
        RepositorySSB ssb = new RepositorySSB();
        // Attributes of the new repository; with SKU and Desc from repository() there are two,
        // which the indexes 0 and 1 below rely on.
        Attribute[] attrs = ssb.getRepositoryAttributeList(session, rep);
        BuserPreference up = new BuserPreference();
        up.setName(name);
        up.setBmasterRepository(bmr);
        up.setBuser(bs.getBuser());
        List<BuserPrefDisplayAttr> shown = new ArrayList<BuserPrefDisplayAttr>();
        for (int i = 0; i < attrs.length; i++) {
            BuserPrefDisplayAttr da = new BuserPrefDisplayAttr();
            da.setBformatAttr(ProfileFacade.getInstance().getFormatAttr(attrs[i].getAttributeId(), bs));
            // Sequence numbers count down from the list length, so with two attributes attrs[0]
            // gets 2 and attrs[1] gets 1; the preference therefore lists them in reverse.
            da.setSeqNum((long) attrs.length - i);
            da.setBuserPreference(up);
            shown.add(da);
        }
        // Reassigned so that the stored preference's generated id is available below.
        up = UserPreferenceFacade.getInstance().storeUserPreference(up, shown, null, null, bs);
        // Reloads the bean-side map of format attributes after the preference was stored, before
        // the item is created.
        new AdminSSB().reloadFormatAttrIdToFormatAttrMap();
        // Item with the first attribute set to the test name; its id is what the pending-request
        // queries must return.
        long itemId = new ItemSSB().createItem(session, rep, new KeyValuePair[] {new KeyValuePair(attrs[0].getSystemName(), name)});
        BpendingRequest pr = new BpendingRequest();
        pr.setName(name);
        pr.setRequestType(0L);
        pr.setRepositoryId(bmr.getMasterRepositoryId());
        // Effective one day (86400000 ms) after now, so the request carries a future date.
        pr.setEffectiveDate(new Timestamp(System.currentTimeMillis() + 86400000L));
        // Stored first without items; the later storePendingRequest attaches the item and its
        // change.
        pr = PendingRequestFacade.getInstance().storePendingRequest(pr, null, true, bs);
        try {
            Attribute[] prefAttrs = ssb.getUserPreferenceAttributeList(session, new UserPreference(up.getUserPreferenceId(), name, 0));
            // Concatenating the names checks order and content in one assertion: attrs[1] must
            // come first, as the descending sequence numbers demand.
            assertEquals(attrs[1].getName() + attrs[0].getName(), prefAttrs[0].getName() + prefAttrs[1].getName());
            HashMap<BformatAttr, String> changeTo = new HashMap<BformatAttr, String>();
            changeTo.put(ProfileFacade.getInstance().getFormatAttr(attrs[1].getAttributeId(), bs), "later");
            // Changes the second attribute to "later" on the single item; the empty map and list
            // fill the other change sets this overload takes.
            PendingRequestFacade.getInstance().storePendingRequest(pr, Collections.singletonList(RepositoryDataFacade.getInstance().getItem(
                    itemId, (MasterRepositoryObject) null, bs)), changeTo, new HashMap<BformatAttr, String>(), new ArrayList<Long>(), bs);
            PendRequest[] requests = ssb.getItemPendingRequestList(session, itemId, null, null, null, null, 0, null);
            // The item's first pending request must be this one, showing the attribute's system
            // name and the new value.
            assertEquals(pr.getPendingRequestId() + " " + attrs[1].getSystemName() + "=later", requests[0].getPendRequestId() + " "
                    + requests[0].getAttributeList()[0].getKey() + "=" + requests[0].getAttributeList()[0].getValue());
            // With no filters the repository's pending-request items are exactly this one item.
            assertEquals("[" + itemId + "]", Arrays.toString(ssb.getRepositoryPendingRequestItemsList(session, rep, null, null, null, null, 0, null)));
            // The same query with "7" as its last argument returns no item, so that argument
            // narrows the list.
            assertEquals(0, ssb.getRepositoryPendingRequestItemsList(session, rep, null, null, null, null, 0, "7").length);
        } finally {
            // The request is deleted through the bean by id alone, in a PendRequest whose other
            // fields stay empty.
            ssb.deletePendingRequest(session, new PendRequest(pr.getPendingRequestId(), 0, 0, null, null, null, null, 0, null));
            UserPreferenceFacade.getInstance().deleteUserPreference(up.getUserPreferenceId(), bs);
        }
    }

    /** A repository (of JobTestData, the set-up of the job tests) with the attributes SKU and Desc. */
    private BmasterRepository repository(String name) throws Exception {
        // Side effect: logs the shared bs in again, so callers get both the repository and a
        // usable facade session.
        bs = SecurityFacade.getInstance().login("system", "system", true, false);
        // Attributes SKU and Desc, both with 0 in the parallel long array; "EPIM" is passed
        // through unchanged.
        return JobTestData.repo(name, "EPIM", new String[] {"SKU", "Desc"}, new long[] {0, 0}, null, bs);
    }

    /** The stored job: queued, of the type, on the repository, with parameters that hold each of the parts. */
    private Bjob assertJob(long jobId, String typeCode, Long repId, String... parts) throws Exception {
        // Recorded before any assertion, so a job that fails its checks is still deleted by the
        // caller.
        jobIds.add(jobId);
        Bjob job = JobsFacade.getInstance().getJob(jobId, bs);
        // Type, repository id and status are compared as one string, so a failure shows all three;
        // status 0 is the queued state the class comment requires.
        assertEquals(typeCode + " " + repId + " 0", job.getJobTypeCode() + " " + job.getBmasterRepository().getMasterRepositoryId()
                + " " + job.getStatus());
        for (String part : parts) {
            // Plain substring match on the raw XML parameters; the message shows the whole XML on
            // failure.
            assertTrue(part + " in " + job.getAdditionalXmlData(), job.getAdditionalXmlData().contains(part));
        }
        return job;
    }
}
