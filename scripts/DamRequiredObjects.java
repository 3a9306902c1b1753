/*
 * Stores the image-store objects through the facades under a system session, records each stored
 * object's type, name and assigned id in OBJECTS, then exports that list in one migrateOut call
 * and copies the resulting zip to args[0]. The stores must run in dependency order: the code set
 * type before the code set, and the trading partner and repository group before the repositories
 * that point to them. repository() stores a profile in two passes and then its repository. The
 * sequence reset between DAMLink and DAMMaster is what gives DAMMaster the id 10001. Any failed
 * object stops the run before the copy.
 */
import com.mitevan.epim.migration.MigrationEngine;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.facade.TradingPartnerFacade;
import com.mitevan.epim.shared.model.Battr;
import com.mitevan.epim.shared.model.BattrGroup;
import com.mitevan.epim.shared.model.BattrTab;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BcodeSetType;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MigrationConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Makes DAMRequiredObjects.zip (run by scripts/dam-required-objects.sh): stores the image-store
 * objects on the new database of sharedConfig.properties through the facades and migrates them out
 * with MigrationEngine, then copies the zip to the path of the argument. The objects: the code set
 * DAMImageContext (of the code set type DAM), the sequence and repository folder DAM, and one
 * profile and repository of each image-store profile type, their attributes with the special
 * functions DAMInfoFacade reads, all searchable. DAMMaster is made as repository 10001, the id the
 * media jobs of MediaUtil name.
 */
public class DamRequiredObjects {

    /**
     * Filled in the order the objects are stored, and handed to migrateOut in that order; entries
     * are never removed.
     */
    private static final ArrayList<BmigrationObj> OBJECTS = new ArrayList<BmigrationObj>();

    /**
     * Only queues the object for export; the id must be the one the store call returned, so this
     * is always called after the store.
     */
    private static void migrate(String type, String name, Long id) {
        BmigrationObj obj = new BmigrationObj();
        obj.setObjectType(type);
        obj.setObjectName(name);
        obj.setObjectId(id);
        obj.setIncludeFlag(1L);
        OBJECTS.add(obj);
    }

    /** a profile of the type with one attribute per name and special function, and its repository */
    private static void repository(String repoName, String profileName, String typeCode, String[] names, long[] special, BcodeSet contexts,
            BrepositoryGroup group, BtradingPartner tp, Bsession bs) throws Exception {
        // Stores a profile and its repository in one tab and group, with one VARCHAR(255)
        // attribute per name. names and special are indexed together, so special must be at least
        // as long as names or the loop throws ArrayIndexOutOfBoundsException.
        ProfileFacade pf = ProfileFacade.getInstance();
        Bprofile p = new Bprofile();
        p.setName(profileName);
        p.setFormatTypeCode(typeCode);
        p.setProfileId(-1L);
        // The first store has no attributes; the code reads p.getProfileId() right after it, so
        // the tab, the group and the second store depend on this call filling in p's id.
        pf.storeDetailedProfile(p, null, null, null, null, null, null, null, null, true, bs);
        BattrTab tab = new BattrTab(); tab.setAttrTabId(-1L); tab.setName("Main"); tab.setSequenceNum(1L); tab.setProfileId(p.getProfileId());
        // The stored tab is reassigned and then linked to the group, so the group refers to the
        // stored object and not to the local one.
        tab = pf.storeAttrTab(tab, bs, true);
        BattrGroup grp = new BattrGroup(); grp.setAttrGroupId(-1L); grp.setName("General"); grp.setSequenceNum(1L); grp.setProfileId(p.getProfileId());
        grp.setBattrTab(tab);
        grp = pf.storeAttrGroup(grp, bs, true);
        List<BformatAttr> attrs = new ArrayList<BformatAttr>();
        for (int i = 0; i < names.length; i++) {
            // The attribute name is prefixed with the repository name (DAMLink_MasterId, for
            // example), while the format attribute keeps the bare name.
            Battr at = new Battr(); at.setAttrId(-1L - i); at.setName(repoName + "_" + names[i]); at.setDataType("VARCHAR"); at.setAttributeSize(255L);
            BformatAttr fa = new BformatAttr(); fa.setFormatAttrId(-10L - i); fa.setBattr(at); fa.setName(names[i]); fa.setDataType("VARCHAR");
            fa.setBattrGroup(grp); fa.setAttributeSize(255L); fa.setSequenceNum((long) i + 1);
            // A special value of 0 leaves the special function unset, as for VariantName in
            // DAMVariantsSize.
            if (special[i] != 0) fa.setSpecialFunctionInd(special[i]);
            // Only special function 48 binds the code set; Context in DAMLink has it and gets
            // DAMImageContext, while every other call passes null contexts.
            if (special[i] == 48) fa.setBcodeSet(contexts);
            // The first name becomes key sequence 1: MasterId, LinkId, Variant, ConfigKey and
            // VariantName.
            if (i == 0) fa.setPkeySeqNum(1L);
            attrs.add(fa);
        }
        // The second pass stores the same profile together with its attributes.
        pf.storeDetailedProfile(p, attrs, null, null, null, null, null, null, null, true, bs);
        BmasterRepository r = new BmasterRepository();
        // The profile is read back from the facade after the attributes are stored, rather than
        // using the local p.
        r.setName(repoName); r.setTabName(repoName); r.setValidInd(1L); r.setBprofile(pf.getProfile(p.getProfileId(), bs)); r.setBrepositoryGroup(group);
        r.setTrackItemHistoryInd(0L); r.setAutoPublishInd(0L); r.setAutoSyncInd(0L); r.setDamUseInd(0L); r.setStagingProductionInd(0L); r.setAutoGtinInd(0L);
        r.setSequenceNum(1L);
        r.setBtradingPartnerByOwnerTradingPartnerId(tp); r.setBtradingPartnerByTargetTradingPartnerId(tp);
        List<BrepositoryFmtAttrMapping> maps = new ArrayList<BrepositoryFmtAttrMapping>();
        // Every attribute is mapped as searchable.
        for (BformatAttr fa : attrs) { BrepositoryFmtAttrMapping m = new BrepositoryFmtAttrMapping(); m.setBformatAttr(fa); m.setSearchableInd(1L); maps.add(m); }
        // Reassigned so that getMasterRepositoryId below returns the stored id.
        r = RepositoryFacade.getInstance().storeMasterRepository(r, maps, bs);
        migrate("Bprofile", profileName, p.getProfileId());
        migrate("BmasterRepository", repoName, r.getMasterRepositoryId());
    }

    public static void main(String[] args) throws Exception {
        EnvironmentManager env = EnvironmentManager.getInstance();
        // Every store below uses this one session, and so does migrateOut.
        Bsession bs = SecurityFacade.getInstance().login("system", "system", true, false);
        ProfileFacade pf = ProfileFacade.getInstance();
        BcodeSetType type = new BcodeSetType();
        type.setName("DAM"); type.setDescription("Image store"); type.setHierarchyInd(0L); type.setSequenceNum(1L);
        type = pf.storeCodeSetType(type, bs);
        migrate("BcodeSetType", type.getName(), type.getCodeSetTypeId());
        BcodeSet contexts = new BcodeSet();
        contexts.setName("DAMImageContext"); contexts.setDescription("Image contexts"); contexts.setBcodeSetType(type); contexts.setPathCode(0L);
        // Stored with empty maps, so the code set has no values.
        contexts = pf.storeCodeSet(contexts, new HashMap<BcodeSetDetail, ArrayList<ArrayList<?>>>(), new HashMap<String, String>(), bs);
        migrate("BcodeSet", contexts.getName(), contexts.getCodeSetId());
        BtradingPartner tp = new BtradingPartner();
        tp.setName("DAM");
        tp = TradingPartnerFacade.getInstance().storeTradingPartner(tp, bs);
        migrate("BtradingPartner", tp.getName(), tp.getTradingPartnerId());
        BrepositoryGroup group = new BrepositoryGroup();
        group.setName("DAM");
        group = RepositoryFacade.getInstance().storeRepositoryGroup(group, bs);
        migrate("BrepositoryGroup", group.getName(), group.getRepositoryGroupId());

        // Stored before the sequence reset, so DAMLink takes the next ordinary repository id. Both
        // arrays hold 11 entries.
        repository("DAMLink", "DAMLink", "DAM_LINK", new String[] { "MasterId", "RepoName", "RepoId", "Context", "Pk1", "Pk2", "Pk3", "Pk4", "Pk5",
                "Priority", "Caption" }, new long[] { 50, 42, 53, 48, 43, 44, 45, 46, 47, 49, 52 }, contexts, group, tp, bs);
        // The connection uses epim.connection.url and username with an empty password; it is
        // closed by try-with-resources.
        try (Connection c = DriverManager.getConnection(env.getConfig("epim.connection.url"), env.getConfig("epim.connection.username"), "")) {
            // After setval to 10000, PostgreSQL's next nextval on b_master_repository_seq returns
            // 10001.
            c.createStatement().execute("select setval('b_master_repository_seq', 10000)");
        }
        repository("DAMMaster", "DAMMaster", "DAM_MASTER", new String[] { "LinkId", "FilePath", "MediaType" }, new long[] { 51, 41, 83 }, null,
                group, tp, bs);
        // The profile name DamVariants differs in case from the repository name DAMVariants, and
        // the migration entry for the profile carries DamVariants.
        repository("DAMVariants", "DamVariants", "DAM_VARIANTS", new String[] { "Variant", "VariantName", "ImageType", "OutputPath", "ZipPath" },
                new long[] { 36, 5, 40, 37, 38 }, null, group, tp, bs);
        repository("DAMConfig", "DAMConfig", "DAM_CONFIG", new String[] { "ConfigKey", "ConfigValue" }, new long[] { 32, 33 }, null, group, tp, bs);
        repository("DAMVariantsSize", "DAMVariantsSize", "DAM_VARIANTS_SIZE", new String[] { "VariantName" }, new long[] { 0 }, null, group, tp, bs);

        // migrateOut below is given only the file name; the copy expects the zip under the
        // migration path key's directory.
        String zip = EnvironmentManager.getInstance().getConfig(MigrationConstants.MIGRATION_PATH_KEY) + File.separator
                + "DAMRequiredObjects.zip";
        // The return value is the number of objects that failed; anything but 0 ends the run with
        // the log name in the exception.
        int errors = new MigrationEngine().migrateOut(bs, OBJECTS, "DAMRequiredObjects.zip", null, false, "DAMRequiredObjects_out.log", 0L);
        if (errors != 0)
            throw new IllegalStateException(errors + " objects failed, see DAMRequiredObjects_out.log in migration.out.output.path");
        // args[0] is read only here, so a missing argument throws after everything has been stored
        // and exported; REPLACE_EXISTING overwrites an older zip at that path.
        Files.copy(new File(zip).toPath(), new File(args[0]).toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("written " + args[0]);
        System.exit(0);
    }
}
