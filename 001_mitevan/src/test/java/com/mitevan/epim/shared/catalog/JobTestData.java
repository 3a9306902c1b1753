/*
 * Builds and removes the database objects the job tests run against, and reads back what the jobs
 * left behind. repo stores a profile with its tab, attribute group and attributes, then a
 * repository group, a trading partner and the repository. importConfig, publishXml, syncInXml and
 * jobXml build on such a repository to produce the XML parameters that storeJob puts on a job.
 * Tests then drive the job with runBatchAndFinalize or wait on it with waitForEnd, and check the
 * results through direct JDBC queries, zip readers and log readers. Every object a test makes is
 * named with its prefix and an underscore, and remove uses that pattern to find and delete them,
 * dependents first.
 */
package com.mitevan.epim.shared.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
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
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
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
import com.mitevan.epim.shared.model.BtransmissionOption;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.service.JobMessageDispatcher;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.Server;
import com.mitevan.epim.webservice.Session;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test data, jobs and messages shared by the job tests of this package (and JobsIT). */
public final class JobTestData {

    /** a profile of the given type with one attribute per name (special function when non-zero) and its repository */
    public static BmasterRepository repo(String name, String typeCode, String[] names, long[] special, Long codeSetId, Bsession bsession) throws Exception {
        // The profile is stored twice: first with no attributes so it gets the id that the tab and
        // group point to, then again below with the attribute list.
        ProfileFacade pf = ProfileFacade.getInstance();
        Bprofile p = new Bprofile();
        p.setName(name + "_profile");
        p.setFormatTypeCode(typeCode);
        // The negative id marks a new profile; the lines after the store read p.getProfileId() as
        // the id it was given.
        p.setProfileId(-1L);
        pf.storeDetailedProfile(p, null, null, null, null, null, null, null, null, true, bsession);
        BattrTab tab = new BattrTab(); tab.setAttrTabId(-1L); tab.setName("Main"); tab.setSequenceNum(1L); tab.setProfileId(p.getProfileId());
        tab = pf.storeAttrTab(tab, bsession, true);
        BattrGroup grp = new BattrGroup(); grp.setAttrGroupId(-1L); grp.setName("General"); grp.setSequenceNum(1L); grp.setProfileId(p.getProfileId()); grp.setBattrTab(tab);
        grp = pf.storeAttrGroup(grp, bsession, true);
        List<BformatAttr> attrs = new ArrayList<BformatAttr>();
        // names and special are paired by index, so special must be at least as long as names.
        // Attribute i gets the temporary ids -1-i and -10-i (i=2 gives -3 and -12), which keeps
        // them distinct within one call. Its sequence number i+1 is the order items() later sorts
        // on.
        for (int i = 0; i < names.length; i++) {
            Battr at = new Battr(); at.setAttrId(-1L - i); at.setName(name + "_" + names[i]); at.setDataType("VARCHAR"); at.setAttributeSize(100L);
            BformatAttr fa = new BformatAttr(); fa.setFormatAttrId(-10L - i); fa.setBattr(at); fa.setName(names[i]); fa.setDataType("VARCHAR"); fa.setBattrGroup(grp);
            fa.setAttributeSize(100L); fa.setSequenceNum((long) i + 1); fa.setStaticInd(1L);
            // A zero leaves the special function unset. Only 48 also loads the code set from
            // codeSetId, and damRepos passes an id only to the call that has such an attribute.
            if (special[i] != 0) fa.setSpecialFunctionInd(special[i]);
            if (special[i] == 48) fa.setBcodeSet(pf.getCodeSet(codeSetId, bsession));
            // Only the first name becomes the primary key.
            if (i == 0) fa.setPkeySeqNum(1L);
            attrs.add(fa);
        }
        pf.storeDetailedProfile(p, attrs, null, null, null, null, null, null, null, true, bsession);
        // An existing group of this name is reused, so repeated calls with one name share a group,
        // while the trading partner below is made anew on every call.
        BrepositoryGroup g = RepositoryFacade.getInstance().getRepositoryGroup(name + "_group", null, bsession);
        if (g == null) {
            g = new BrepositoryGroup(); g.setName(name + "_group");
            g = RepositoryFacade.getInstance().storeRepositoryGroup(g, bsession);
        }
        BmasterRepository r = new BmasterRepository();
        r.setName(name); r.setTabName(name); r.setValidInd(1L); r.setBprofile(pf.getProfile(p.getProfileId(), bsession)); r.setBrepositoryGroup(g);
        r.setTrackItemHistoryInd(0L); r.setAutoPublishInd(0L); r.setAutoSyncInd(0L); r.setDamUseInd(0L); r.setStagingProductionInd(0L); r.setAutoGtinInd(0L);
        r.setSequenceNum(1L);
        BtradingPartner tp = new BtradingPartner(); tp.setName(name + "_tp");
        tp = TradingPartnerFacade.getInstance().storeTradingPartner(tp, bsession);
        // The one new partner is both owner and target of the repository.
        r.setBtradingPartnerByOwnerTradingPartnerId(tp); r.setBtradingPartnerByTargetTradingPartnerId(tp);
        List<BrepositoryFmtAttrMapping> maps = new ArrayList<BrepositoryFmtAttrMapping>();
        // Every attribute gets a searchable mapping, in the same order as the attribute list.
        for (BformatAttr fa : attrs) { BrepositoryFmtAttrMapping m = new BrepositoryFmtAttrMapping(); m.setBformatAttr(fa); m.setSearchableInd(1L); maps.add(m); }
        r = RepositoryFacade.getInstance().storeMasterRepository(r, maps, bsession);
        return r;
    }

    /** a delimited file definition (header row, comma) and an import config into the repository, SKU the alternate key */
    static Long importConfig(String prefix, BmasterRepository repo, Bsession bsession) throws Exception {
        BfileDefinition fd = new BfileDefinition();
        // Start row 2 skips the header row that the first-row-header flag announces.
        fd.setName(prefix + "_Csv"); fd.setFormatTypeCode("Delimited"); fd.setFieldDelimiter(","); fd.setTextQualifier("\"");
        fd.setStartRow(2L); fd.setFirstRowHeaderInd(1L); fd.setIgnoreWhiteSpaceInd(0L); fd.setDeleteAfterSyncInd(0L);
        fd = DsnFacade.getInstance().storeFileDefinitionSimple(fd, bsession);
        BimportConfig ic = new BimportConfig();
        ic.setName(prefix + "_Config"); ic.setBfileDefinition(fd); ic.setImportValidationInd(0L); ic.setRepositoryReplacementInd(0L);
        ic.setAliasFormatInd(0L);
        BimportConfigDetail icd = new BimportConfigDetail();
        icd.setBmasterRepository(repo); icd.setStartRepositoryInd(1L); icd.setImportOrderNum(1L); icd.setShortName("Items");
        icd.setBimportConfig(ic);
        // pos numbers the columns from 1 in the order getFormatAttrList returns the attributes, so
        // CSV column n feeds the nth attribute. Each column's temporary id is -pos, giving -1, -2
        // and so on.
        long pos = 1;
        for (BformatAttr fa : FmtAttrManager.getInstance().getFormatAttrList(repo.getBprofile().getProfileId())) {
            BimportConfigColumn col = new BimportConfigColumn();
            // Only an attribute named exactly SKU is the alternate key; a profile without one gets
            // no alternate-key column.
            col.setImportConfigColumnId(-pos); col.setBformatAttr(fa); col.setSourceColumnName(fa.getName()); col.setAlternatePkeyInd(fa.getName().equals("SKU") ? 1L : 0L); col.setColumnPosition(pos++); col.setBimportConfigDetail(icd);
            icd.getBimportConfigColumns().add(col);
        }
        ic.getBimportConfigDetails().add(icd);
        // The detail and its columns reach the store only through ic's detail list; the stored
        // config's id is returned.
        return ImportConfigFacade.getInstance().storeImportConfig(ic, bsession).getImportConfigId();
    }

    /** the job parameters of an import (sync-in) job of the file through the import config */
    static String syncInXml(Long importConfigId, String fileName) throws Exception {
        // Sets only the import config and file name; jobXml builds the same object and adds a data
        // hash.
        JobXmlObj jx = new JobXmlObj();
        jx.setImportConfigId(importConfigId);
        jx.setFileName(fileName);
        return ObjectXmlConvertor.toXml(jx);
    }

    /**
     * Makes the five image-store repositories named prefix_Dam..., plus a code set named
     * prefix_ImageContext, so that remove(prefix) deletes them all.
     */
    private static void damRepos(String prefix, Bsession bsession) throws Exception {
        Long contextCodeSetId;
        // The code set is inserted with RETURNING so its generated id can go straight to the
        // DamLink attribute whose special function is 48.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "insert into b_code_set (name, description) values (?, 'publish test') returning code_set_id")) {
            ps.setString(1, prefix + "_ImageContext");
            ResultSet rs = ps.executeQuery();
            rs.next();
            contextCodeSetId = rs.getLong(1);
        }
        // Names and special functions pair by position, so Context is the attribute given 48 and
        // the code set.
        repo(prefix + "_DamLink", "DAM_LINK", new String[] {"MasterId", "RepoName", "RepoId", "Context", "Pk1", "Pk2", "Pk3", "Pk4", "Pk5", "Priority", "Caption"},
                new long[] {50, 42, 53, 48, 43, 44, 45, 46, 47, 49, 52}, contextCodeSetId, bsession);
        repo(prefix + "_DamMaster", "DAM_MASTER", new String[] {"LinkId", "FilePath", "MediaType"}, new long[] {51, 41, 83}, null, bsession);
        repo(prefix + "_DamConfig", "DAM_CONFIG", new String[] {"ConfigKey", "ConfigValue"}, new long[] {32, 33}, null, bsession);
        repo(prefix + "_DamVariants", "DAM_VARIANTS", new String[] {"Variant", "VName", "ImageType", "OutPath", "ZipPath"}, new long[] {36, 5, 40, 37, 38}, null, bsession);
        // The single attribute has special function 0, so it gets no special function.
        repo(prefix + "_DamVariantSize", "DAM_VARIANTS_SIZE", new String[] {"VariantName"}, new long[] {0}, null, bsession);
    }

    /**
     * the five image-store repositories the publisher needs, named damPrefix_..., unless there are some, and an XML
     * publication context (type 1) with each attribute of the repository; returns the parameters of a publish job
     * (type 37) of all its items to a file
     */
    static String publishXml(String prefix, String damPrefix, BmasterRepository itemRepo, Bsession bsession) throws Exception {
        // Looks for any DAM_LINK repository at all, not only damPrefix ones. Once one exists, from
        // this run or an earlier one, no new image-store repositories are made.
        List<BmasterRepository> damLinks = RepositoryFacade.getInstance().getRepositoryListByProfileType("DAM_LINK", bsession);
        if (damLinks == null || damLinks.isEmpty()) {
            damRepos(damPrefix, bsession);
        }
        // Called with true after the repositories may have changed, as remove also does after
        // deleting them.
        DAMInfoFacade.getInstance().getDamInfo(true);

        BpubContext ctx = new BpubContext();
        ctx.setPubContextId(-1L);
        ctx.setName(prefix + "_XmlContext");
        ctx.setTypeCode(1L);
        BpubContextMapRep mapRep = new BpubContextMapRep();
        mapRep.setBmasterRepository(itemRepo);
        mapRep.setShortName("Item");
        for (BformatAttr fa : FmtAttrManager.getInstance().getFormatAttrList(itemRepo.getBprofile().getProfileId())) {
            // each attribute of the items is an XML attribute of the publication
            BpubXmlAttr xa = new BpubXmlAttr();
            // Id and column come from the attribute's sequence number: sequence 3 gives id -3 and
            // column position 3.
            xa.setPubXmlAttrId(-fa.getSequenceNum());
            xa.setBformatAttr(fa);
            xa.setBpubContextMapRep(mapRep);
            xa.setColumnPosition(fa.getSequenceNum());
            mapRep.getBpubXmlAttrs().add(xa);
        }
        // The one mapped repository has no link relations.
        HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>> reps = new HashMap<BpubContextMapRep, ArrayList<BpubCmRepLinkrel>>();
        reps.put(mapRep, new ArrayList<BpubCmRepLinkrel>());
        Long pubContextId = PubFacade.getInstance().storePubContext(ctx, reps, null, bsession);
        // The specification names the stored context, selects all items and sends the output to a
        // file.
        String spec = "<publicationSpecification><publicationContext publicationContextId=\"" + pubContextId + "\"/>"
                + "<allItemsInd>yes</allItemsInd><output><toFile>yes</toFile></output></publicationSpecification>";
        // The specification is escaped and embedded as the text of publicationSpec; "<a>" becomes
        // "&lt;a&gt;". The & replace must come first, or it would escape the & of the entities the
        // later replaces create.
        return "<Item><publicationName>" + prefix + "_Xml</publicationName><publicationSpec>"
                + spec.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</publicationSpec></Item>";
    }

    /** the XML file of a publish job: the engine zips its output folder into publish.output.path/<history file name> */
    static String publishedXml(String fileName) throws Exception {
        // Reads the whole text of the first .xml entry in the zip's order; the \A delimiter makes
        // the stream one token. An empty entry makes next() throw NoSuchElementException, and null
        // means no entry ended in .xml.
        try (ZipFile zf = new ZipFile(new File(EnvironmentManager.getInstance().getConfig("publish.output.path"), fileName))) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                if (e.getName().endsWith(".xml")) return new Scanner(zf.getInputStream(e), "UTF-8").useDelimiter("\\A").next();
            }
        }
        return null;
    }

    /** a manual job of the type as it is stored for the job queue, with its queued history */
    public static Long storeJob(String typeCode, BmasterRepository repo, String additionalXmlData, Bsession bsession) throws Exception {
        // One timestamp is used for next execution, start and history date, so the job is due at
        // once. Status 0, auto-execute 0 and batch 0 make it a queued manual job.
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        Bjob job = new Bjob();
        job.setNextExecutionTime(ts); job.setJobTypeCode(typeCode); job.setStatus(0L); job.setAutoExecuteInd(0L);
        job.setUserId(bsession.getBuser().getUserId()); job.setBatchInd(0L); job.setStartTime(ts);
        // The repository may be null, which storeEndedJob relies on by never setting one.
        job.setBmasterRepository(repo);
        job.setAdditionalXmlData(additionalXmlData);
        BjobHistory h = new BjobHistory();
        h.setJobDate(ts); h.setUserLogin(bsession.getBuser().getLogin()); h.setUserId(bsession.getBuser().getUserId());
        // queued: 0 for every job type
        h.setStatus(0L); h.setLogfile(" "); h.setProcessingCount(0L); h.setTotalItems(0L);
        h.setNumItemErrors(0L); h.setJobTypeCode(typeCode); h.setBmasterRepository(repo);
        JobsFacade.getInstance().storeJobAndJobHistory(job, h, bsession);
        // The id is read back from job, so the facade sets it on the passed object.
        return job.getJobId();
    }

    /** the database of the settings (epim.connection.*) */
    public static Connection db() throws Exception {
        // Every call opens a new connection from the settings, and every helper here closes it
        // through try-with-resources.
        EnvironmentManager env = EnvironmentManager.getInstance();
        return DriverManager.getConnection(env.getConfig("epim.connection.url"), env.getConfig("epim.connection.username"), "");
    }

    /** the stored attribute XML of each item of a repository, in item id order */
    static List<String> itemXmls(Long repositoryId) throws Exception {
        List<String> xmls = new ArrayList<String>();
        // One attr_data string per item, in item_id order; an empty list if the repository has no
        // items.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "select attr_data from b_master_repository_item where repository_id = ? order by item_id")) {
            ps.setLong(1, repositoryId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) xmls.add(rs.getString(1));
        }
        return xmls;
    }

    /**
     * Runs a query with one LIKE parameter and collects the first column of every row as longs.
     */
    private static List<Long> ids(String sql, String prefix) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            // The backslash escapes the underscore, which LIKE would otherwise match against any
            // single character. Prefix T1 then matches T1_Config but not T10_Config.
            ps.setString(1, prefix + "\\_%");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) ids.add(rs.getLong(1));
        }
        return ids;
    }

    /**
     * Deletes by name with plain SQL, bypassing the facades. The table name is concatenated into
     * the statement, so callers pass only fixed table names.
     */
    private static void delete(String table, String prefix) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("delete from " + table + " where name like ?")) {
            ps.setString(1, prefix + "\\_%");
            ps.executeUpdate();
        }
    }

    /** removes the jobs and every object named prefix_..., also those a broken earlier run left behind */
    public static void remove(String prefix, Bsession bsession, Long... jobIds) throws Exception {
        JobsFacade jf = JobsFacade.getInstance();
        // Null ids are skipped, so a test can pass ids it never got. Each delete has its own try,
        // so a job already gone only prints a stack trace and the rest still runs.
        for (Long jobId : jobIds) {
            if (jobId == null) continue;
            try { jf.deleteBatchJob(jobId, bsession); } catch (Exception e) { e.printStackTrace(); }
            try { jf.deleteJob(jf.getJob(jobId, bsession), bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        // Publication contexts and import configs go first, then the file definitions configs use,
        // then items before their repositories, and then the profiles, groups and partners that
        // repositories point to.
        for (Long id : ids("select pub_context_id from b_pub_context where name like ?", prefix)) {
            try { PubFacade.getInstance().deletePubContext(id, bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        for (Long id : ids("select import_config_id from b_import_config where name like ?", prefix)) {
            try { ImportConfigFacade.getInstance().deleteImportConfig(id, bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        delete("b_file_definition", prefix);
        for (Long id : ids("select master_repository_id from b_master_repository where name like ?", prefix)) {
            try {
                // Items are deleted before their repository; if either step throws, the stack
                // trace is printed and the loop goes on with the next id.
                RepositoryItemFacade.getInstance().deleteMasterRepositoryItems(id, bsession);
                RepositoryFacade.getInstance().deleteMasterRepository(id, bsession);
            } catch (Exception e) { e.printStackTrace(); }
        }
        for (Long id : ids("select profile_id from b_profile where name like ?", prefix)) {
            try { ProfileFacade.getInstance().deleteProfile(id, bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        for (Long id : ids("select repository_group_id from b_repository_group where name like ?", prefix)) {
            try { RepositoryFacade.getInstance().deleteRepositoryGroup(id, bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        for (Long id : ids("select trading_partner_id from b_trading_partner where name like ?", prefix)) {
            try { TradingPartnerFacade.getInstance().deleteTradingPartner(TradingPartnerFacade.getInstance().getTradingPartner(id, bsession), bsession); } catch (Exception e) { e.printStackTrace(); }
        }
        // the facade refuses group id 1, which a test's group gets on a fresh database
        delete("b_repository_group", prefix);
        // The code set made by damRepos is named prefix_ImageContext, so the same pattern removes
        // it.
        delete("b_code_set", prefix);
        // Reloads the image-store info so cached state no longer includes the deleted
        // repositories.
        DAMInfoFacade.getInstance().getDamInfo(true);
    }

    /**
     * Wraps a message type and its key/value hash in the notification object the dispatcher
     * methods take.
     */
    static NotificationMessageObj message(int type, HashMap<String, Object> msgHash) {
        NotificationMessageObj msg = new NotificationMessageObj(type);
        msg.setMsgInfoHashMap(msgHash);
        return msg;
    }

    /** the batch phase with the page the job phase sent (no batch is left open), then the status check: all batches done, so the finalize phase ends the job */
    static void runBatchAndFinalize(Long jobId, int jobTypeCode, List<Long> ids) throws Exception {
        // The keys are the ones the dispatcher reads. The batch id is fixed at 1, and the ids are
        // copied into a new ArrayList so the dispatcher never gets the caller's list.
        HashMap<String, Object> msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        msgHash.put("JobTypeCode", new Integer(jobTypeCode));
        msgHash.put("BatchObjectID", new Long(1));
        msgHash.put("ItemIdList", new ArrayList<Long>(ids));
        // Type 11 goes to the batch handler; the assert then requires that no batch of the job is
        // left not done before the finalize message is sent.
        JobMessageDispatcher.getInstance().onBatchMessage(message(11, msgHash));
        assertEquals(0, JobsFacade.getInstance().getNumOfBatchNotDone(jobId));
        msgHash = new HashMap<String, Object>();
        msgHash.put("JobObjectID", jobId);
        // The finalize message, type 12, carries only the job id.
        JobMessageDispatcher.getInstance().onJobsMessage(message(12, msgHash));
    }

    /** a transmission option (not stored): server (FTP, SFTP, WEBDAV) or folder (Copy), user, password, remote folder, properties (JSON) */
    static BtransmissionOption transmissionOption(String type, String server, String port, String user, String password, String dir, String propData) {
        // For Copy the server argument becomes the local directory; every other type has no local
        // directory. Mode and passive flag are fixed. The option has no name, so
        // removeTransmissionOptions finds it only if the caller names it prefix_....
        BtransmissionOption o = new BtransmissionOption();
        o.setTransTypeCode(type); o.setFtpServerName(server); o.setFtpPort(port); o.setFtpUsername(user); o.setFtpPassword(password);
        o.setFtpDirectory(dir); o.setFtpMode("binary"); o.setFtpPassiveInd(1L); o.setLocalDirectory(type.equals("Copy") ? server : null);
        o.setPropData(propData);
        return o;
    }

    /** removes the transmission options named prefix_... */
    static void removeTransmissionOptions(String prefix, Bsession bsession) throws Exception {
        // Each delete has its own try, so one failure does not stop the others.
        for (Long id : ids("select transmission_option_id from b_transmission_option where name like ?", prefix)) {
            try { TransmissionOptionFacade.getInstance().deleteTransmissionOption(id, bsession); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /** the text of the one file in an export zip */
    static String zippedText(File zip) throws Exception {
        // Returns the whole text of the first non-directory entry, or null if the zip holds only
        // directories.
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                if (!e.isDirectory()) return new Scanner(zf.getInputStream(e), "UTF-8").useDelimiter("\\A").next();
            }
        }
        return null;
    }

    /** the log of a job (export.log.path/<history log file>) */
    static String exportLog(Long jobId) throws Exception {
        // Uses the first history row returned for the job, in no set order. rs.next() isn't
        // checked, so a job with no history makes getString throw.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("select logfile from b_job_history where job_id = ?")) {
            ps.setLong(1, jobId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            // The stored log file name is appended to the normalised folder path as it is, without
            // trimming, unlike historyLog.
            File log = new File(FileUtility.getValidPathString(EnvironmentManager.getInstance().getConfig("export.log.path")) + rs.getString(1));
            return new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8");
        }
    }
    /** the log file of a job's history (its engine writes it under export.log.path) */
    static String historyLog(Long jobId) throws Exception {
        // Trims the stored name before joining it to the folder; storeJob stores a single space as
        // the log file.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("select logfile from b_job_history where job_id = ?")) {
            ps.setLong(1, jobId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return new String(java.nio.file.Files.readAllBytes(new File(EnvironmentManager.getInstance().getConfig("export.log.path"), rs.getString(1).trim()).toPath()), "UTF-8");
        }
    }

    /** the repository's attribute takes its values from the code set (as the profile pages set it) */
    static void useCodeSet(BmasterRepository repo, String attrName, Long codeSetId) throws Exception {
        // Updates the attribute by profile id and attribute name; an attribute name not in the
        // profile updates nothing.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("update b_format_attr set code_set_id = ? where profile_id = ? and name = ?")) {
            ps.setLong(1, codeSetId);
            ps.setLong(2, repo.getBprofile().getProfileId());
            ps.setString(3, attrName);
            ps.executeUpdate();
        }
        // Reloads the in-process attribute map so later FmtAttrManager lookups in this JVM see the
        // code set.
        FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
    }

    /** an item of the repository with the values of the named attributes, as ItemSSB.createItem stores it */
    static Long storeItem(BmasterRepository repo, String[] names, String[] values, Bsession bsession) throws Exception {
        // The item is new and in record state 1, with sync, production and workflow states all 0.
        BmasterRepositoryItem bmri = new BmasterRepositoryItem();
        bmri.setRepositoryId(repo.getMasterRepositoryId());
        bmri.setSyncAction(0L); bmri.setRecordState(1L); bmri.setProductionState(0L); bmri.setWorkflowState(0L);
        CustomRepositoryItem item = new CustomRepositoryItem(bmri);
        item.setProfileId(repo.getBprofile().getProfileId());
        HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
        // Values are keyed "F_" plus the format attribute id; attribute id 57 gives "F_57". Names
        // pair with values by index, names not in the profile are ignored, and a repeated name
        // keeps its last value.
        for (BformatAttr fa : FmtAttrManager.getInstance().getFormatAttrList(repo.getBprofile().getProfileId())) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(fa.getName())) itemMap.put("F_" + fa.getFormatAttrId(), new CustomFormatAttrValue("F_" + fa.getFormatAttrId(), values[i]));
            }
        }
        item.setItemMap(itemMap);
        return RepositoryItemFacade.getInstance().storeItem(item, false, false, null, null, false, bsession, false).getItemId();
    }

    /** the job of the type that the server stored for the repository */
    static Long jobOf(BmasterRepository repo, String typeCode) throws Exception {
        // max picks the highest job id of the type for the repository. A null max, meaning no such
        // job, returns null rather than 0.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("select max(job_id) from b_job where master_repository_id = ? and job_type_code = ?")) {
            ps.setLong(1, repo.getMasterRepositoryId());
            ps.setString(2, typeCode);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getObject(1) == null ? null : rs.getLong(1);
        }
    }
    /** a manual job that the server ended with its file, as its history keeps it (file name, server of jboss.context.url) */
    static Long storeEndedJob(String typeCode, String fileName, Bsession bsession) throws Exception {
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        Bjob job = new Bjob();
        // Job status 1 is what waitForEnd treats as ended; the history gets status 2, the file
        // name and the application server setting.
        job.setJobTypeCode(typeCode); job.setStatus(1L); job.setAutoExecuteInd(0L);
        job.setUserId(bsession.getBuser().getUserId()); job.setBatchInd(0L); job.setStartTime(ts);
        BjobHistory h = new BjobHistory();
        h.setJobDate(ts); h.setUserLogin(bsession.getBuser().getLogin()); h.setUserId(bsession.getBuser().getUserId());
        h.setStatus(2L); h.setLogfile(" "); h.setFilename(fileName); h.setAppserverJndi(EnvironmentManager.getInstance().getConfig("jboss.context.url"));
        h.setProcessingCount(0L); h.setTotalItems(0L); h.setNumItemErrors(0L); h.setJobTypeCode(typeCode);
        JobsFacade.getInstance().storeJobAndJobHistory(job, h, bsession);
        return job.getJobId();
    }

    /** the server's client, logged in as system, after the server reloaded its caches (objects made here) */
    static Session soapSession(Server server) throws Exception {
        // Logs in as system and clears the ALL_ON_CLIENT cache so the server sees rows written
        // straight to the database. The caller owns the session, which isn't logged out here.
        Session session = server.login("system", "system", true, "en_US");
        server.clearDataCache(session, "ALL_ON_CLIENT", 0);
        return session;
    }

    /** items made through the server, one per SKU, each with the price; their ids */
    static ArrayList<Long> soapItems(Server server, Session session, Repository rep, String price, String... skus) throws Exception {
        HashMap<String, String> names = new HashMap<String, String>();
        // createItem takes system names, so display names are mapped first. The repository needs
        // attributes named SKU and PRICE, or the lookup gives null.
        for (Attribute a : server.getRepositoryAttributeList(session, rep)) names.put(a.getName(), a.getSystemName());
        ArrayList<Long> ids = new ArrayList<Long>();
        // Every SKU gets the same price, and the ids come back in SKU order.
        for (String sku : skus) {
            ids.add(server.createItem(session, rep, new KeyValuePair[] { new KeyValuePair(names.get("SKU"), sku), new KeyValuePair(names.get("PRICE"), price) }));
        }
        return ids;
    }

    /** the synchronous workflow of the repository on: the process, its starting point Start, the work item name and user system */
    static void workflowSettings(BmasterRepository repo, String processName) throws Exception {
        // The settings JSON is written straight into workflow_settings, with empty objects for
        // update and submission attributes.
        String json = new JSONObject().put("workflowEnabled", true).put("sync", true).put("processName", processName)
                .put("startingPoint", "Start").put("workItemName", processName + " items").put("epxSubmittingUser", "system")
                .put("allowMultiSelect", true).put("conditionClass", "").put("lockControl", false).put("validationInd", false)
                .put("updateAttributes", new JSONObject()).put("submissionAttributes", new JSONObject()).toString();
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "update b_master_repository set workflow_settings = ? where master_repository_id = ?")) {
            ps.setString(1, json);
            ps.setLong(2, repo.getMasterRepositoryId());
            ps.executeUpdate();
        }
    }

    /** the job parameters: import config, file name and the data hash of the key/value pairs */
    static String jobXml(Long importConfigId, String fileName, String... keyValues) throws Exception {
        JobXmlObj jx = new JobXmlObj();
        jx.setImportConfigId(importConfigId);
        jx.setFileName(fileName);
        HashMap<String, Object> dataHash = new HashMap<String, Object>();
        // Arguments are read as key/value pairs: ("a","1","b") gives {a=1}, because an odd
        // trailing key is dropped. A repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            dataHash.put(keyValues[i], keyValues[i + 1]);
        }
        jx.setDataHash(dataHash);
        return ObjectXmlConvertor.toXml(jx);
    }

    /** the requests the deduplication service at deduplication.host (stubs/dedup-service) has been sent */
    static JSONArray dedupRequests() throws Exception {
        // GETs the endpoint on the configured host and parses the whole body as one JSON array; an
        // empty body makes next() throw.
        URL url = new URL("http://" + EnvironmentManager.getInstance().getConfig("deduplication.host") + "/api/v1/executeJob");
        try (InputStream in = url.openStream()) {
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** one item per row in the repository, the values in the order of the profile's attributes; returns the item ids */
    static List<Long> items(BmasterRepository repo, Bsession bsession, String[]... rows) throws Exception {
        // The attribute list is copied before sorting so the manager's list keeps its order.
        // Sorting by sequence number, which repo() sets to i+1, puts row value i on the ith
        // attribute named in repo().
        List<BformatAttr> attrs = new ArrayList<BformatAttr>(FmtAttrManager.getInstance().getFormatAttrList(repo.getBprofile().getProfileId()));
        attrs.sort((a, b) -> a.getSequenceNum().compareTo(b.getSequenceNum()));
        List<Long> ids = new ArrayList<Long>();
        for (String[] row : rows) {
            HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
            // A row longer than the attribute list throws IndexOutOfBoundsException; a shorter one
            // leaves the last attributes without values.
            for (int i = 0; i < row.length; i++) {
                String f = "F_" + attrs.get(i).getFormatAttrId();
                itemMap.put(f, new CustomFormatAttrValue(f, row[i]));
            }
            BmasterRepositoryItem bmri = new BmasterRepositoryItem();
            bmri.setRepositoryId(repo.getMasterRepositoryId());
            bmri.setSyncAction(0L); bmri.setRecordState(1L); bmri.setProductionState(0L); bmri.setWorkflowState(0L);
            bmri.setLastUpdateBy(bsession.getBuser().getUserId());
            CustomRepositoryItem item = new CustomRepositoryItem(bmri);
            item.setProfileId(repo.getBprofile().getProfileId());
            item.setItemMap(itemMap);
            // Unlike storeItem, sets the last updating user and uses the shorter storeItem
            // overload.
            ids.add(RepositoryItemFacade.getInstance().storeItem(item, false, bsession).getItemId());
        }
        return ids;
    }

    /** the five image-store repositories, named prefix_..., the image-store master getting id 10001 as MediaUtil's jobs take it */
    static void mediaRepos(String prefix, Bsession bsession) throws Exception {
        // setval to 9999 makes the sequence's next value 10000, but only while no repository id is
        // 10000 or higher. damRepos makes DamLink first and DamMaster second, so the master gets
        // 10001 when each repository takes one value.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "select setval('b_master_repository_seq', 9999) where not exists (select 1 from b_master_repository where master_repository_id >= 10000)")) {
            ps.executeQuery();
        }
        damRepos(prefix, bsession);
    }

    /** history status and file name, once the server has ended the job (status 1) */
    public static String[] waitForEnd(Long jobId, long until) throws Exception {
        // Polls every two seconds on a new connection each time. until is an absolute time in
        // milliseconds, such as now plus 60000; at least one poll runs even if it has passed.
        while (true) {
            try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                    "select j.status, h.status, h.filename from b_job j join b_job_history h on h.job_id = j.job_id where j.job_id = ?")) {
                ps.setLong(1, jobId);
                ResultSet rs = ps.executeQuery();
                // Fails if the job has no history row joined to it. With several history rows, the
                // first row returned is used.
                assertTrue("job " + jobId, rs.next());
                // Status 1 ends the wait and returns the history status and file name, in that
                // order.
                if (rs.getLong(1) == 1) {
                    return new String[] {rs.getString(2), rs.getString(3)};
                }
                assertTrue("job " + jobId + " still in status " + rs.getLong(1) + ", history status " + rs.getLong(2),
                        System.currentTimeMillis() < until);
            }
            Thread.sleep(2000);
        }
    }

    /** the first column of the first row of a query with the parameters */
    public static long number(String sql, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            // Parameters bind in order from index 1. No row gives 0, as does a null value through
            // getLong, so both look like a real 0.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /** runs an update with the parameters */
    static void update(String sql, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
            // Binds like number; the count of updated rows is discarded.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    /** the server drops its caches (attributes, languages, server properties, image-store repositories) to see what a test stored */
    static void clearServerCache() throws Exception {
        // Builds a client at the REST base URL plus /services/server, clears the ALL_ON_CLIENT
        // cache, and logs out, unlike soapSession, which keeps its session.
        com.mitevan.epim.webservice.Server server = new com.mitevan.epim.webservice.ServerServiceLocator().getserver(new java.net.URL(com.mitevan.epim.restservice.RestApiClient.BASE + "/services/server"));
        com.mitevan.epim.webservice.Session session = server.login("system", "system", true, "en_US");
        server.clearDataCache(session, "ALL_ON_CLIENT", 0);
        server.logout(session);
    }

    /** the log file of a job, in the folder of the setting */
    static String jobLog(String pathSetting, Long jobId) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("select logfile from b_job_history where job_id = ?")) {
            ps.setLong(1, jobId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            // The folder comes from the named setting and the log file name is used untrimmed;
            // "export.log.path" joins like historyLog without its trim.
            return new String(java.nio.file.Files.readAllBytes(new File(EnvironmentManager.getInstance().getConfig(pathSetting), rs.getString(1)).toPath()), "UTF-8");
        }
    }
}
