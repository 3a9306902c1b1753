/*
 * Going out, migrateOut loads each listed object through one Hibernate session, copies it and its
 * HELD objects with copy, and writes them through ObjectXmlConvertor as one zip entry. Coming in,
 * migrateIn sorts the list by rank, and importEntry reads each entry back, matches it with match
 * and matchHeld, and saves or merges it in its own transaction. A map of what the run stored,
 * keyed by key, is shared across entries, so resolve points later references at objects stored
 * earlier. A failed entry is rolled back and counted while the run goes on. Repositories go
 * through storeRepository instead.
 */
package com.mitevan.epim.migration;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MigrationConstants;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;

import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.util.DataCache;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;

/**
 * Moves configuration objects (users, groups, profiles, code sets, repositories, ...) between
 * servers. An object goes out as one XML entry "prefix_objectName.xml" of a zip file in the
 * migration folder (config epim.migration.path), the prefix of its type from MigrationConstants:
 * the object with the objects it holds (a profile its tabs, groups, attributes; a code set its
 * levels and details; a repository its attribute mappings). An object it refers to otherwise is
 * written as its uuid and name. The entry MigrationContents.xml lists the objects of the zip, and
 * the migration specification file (msf) beside it, when named, too. Coming in, an object matches
 * the stored object of the same uuid, or else of the same name (login for users, key for server
 * properties); it replaces it only when overwriting is asked for, else a new one is inserted.
 * References are found the same way. Each run writes its log to logfileName under the migration
 * output folder of its direction and returns the number of objects that failed.
 */
public class MigrationEngine
{
    /**
     * Entity classes are loaded by simple name with Class.forName from this package, so every
     * object type, once passed through entityName, must be a simple class name here.
     */
    private static final String MODEL_PACKAGE = "com.mitevan.epim.shared.model.";

    /** The objects an object of the type holds (HQL, :id its id), written after it in this order. */
    private static final HashMap<String, String[]> HELD = new HashMap<String, String[]>();

    /** The entry prefix of each object type. */
    private static final HashMap<String, String> PREFIX = new HashMap<String, String>();

    /** The types that come in first, in this order: an object comes after those it refers to. */
    private static final List<String> ORDER = Arrays.asList("BcodeSetType", "BcodeSet", "Bgroup", "Buser", "BtradingPartner",
            "BtransmissionOption", "BrepositoryGroup", "BassocGroup", "BattrTab", "BattrGroup", "Bprofile", "BmasterRepository");

    /**
     * Fills both maps once when the class loads. The same HELD queries serve copying out and,
     * coming in, finding which held object an incoming one replaces.
     */
    static
    {
        // A profile's tabs and groups come first, then the distinct battr objects its format
        // attributes refer to, then the format attributes. Coming in, each format attribute
        // therefore finds those objects already in the run's stored map when resolve runs on it.
        HELD.put("Bprofile", new String[] { "from BattrTab o where o.profileId = :id", "from BattrGroup o where o.profileId = :id",
                "select distinct o.battr from BformatAttr o where o.bprofile.profileId = :id", "from BformatAttr o where o.bprofile.profileId = :id" });
        // Levels are written before details. Both name the code set through bcodeSet, whose stub
        // resolve points at the root stored just before them.
        HELD.put("BcodeSet", new String[] { "from BcodeSetLevel o where o.bcodeSet.codeSetId = :id", "from BcodeSetDetail o where o.bcodeSet.codeSetId = :id" });
        // A repository holds only its attribute mappings, which storeRepository hands to
        // RepositoryFacade rather than saving them itself.
        HELD.put("BmasterRepository", new String[] { "from BrepositoryFmtAttrMapping o where o.bmasterRepository.masterRepositoryId = :id" });
        String[][] prefixes = { { "Buser", MigrationConstants.USER_PREFIX }, { "Bgroup", MigrationConstants.GROUP_PREFIX },
                { "BrmtDsn", MigrationConstants.REMOTEDSN_PREFIX }, { "BtradingPartner", MigrationConstants.TRADING_PARTNER_PREFIX },
                { "Bprofile", MigrationConstants.PROFILE_PREFIX }, { "BassocGroup", MigrationConstants.ASSOC_GROUP_PREFIX },
                { "BattrTab", MigrationConstants.ATTR_TAB_PREFIX }, { "BattrGroup", MigrationConstants.ATTR_GROUP_PREFIX },
                { "BformatAttr", MigrationConstants.ATTR_PREFIX }, { "Brule", MigrationConstants.RULE_PREFIX },
                { "BformatAttrIndustry", MigrationConstants.FMT_ATTR_INDUSTRY_PREFIX }, { "BcodeSetType", MigrationConstants.CODESETTYPE_PREFIX },
                { "BcodeSet", MigrationConstants.CODESET_PREFIX }, { "TaxonomyType", MigrationConstants.TAXONOMYTYPE_PREFIX },
                { "Taxonomy", MigrationConstants.TAXONOMY_PREFIX }, { "HierarchyType", MigrationConstants.HIERARCHYTYPE_PREFIX },
                { "Hierarchy", MigrationConstants.HIERARCHY_PREFIX }, { "BtransmissionOption", MigrationConstants.TRANSMISSION_OPTION_PREFIX },
                { "BattrSecurityFilter", MigrationConstants.ATTR_SECURITY_FILTER_PREFIX },
                { "BitemSecurityFilter", MigrationConstants.ITEM_SECURITY_FILTER_PREFIX },
                { "BfileDefinition", MigrationConstants.FILE_DEFINITION_PREFIX }, { "BrepositoryGroup", MigrationConstants.REPOSITORY_GROUP_PREFIX },
                { "BmasterRepository", MigrationConstants.MASTER_REPOSITORY_PREFIX }, { "BlinkRelationship", MigrationConstants.LINKRELATIONSHIP_PREFIX },
                { "BpubContextGroup", MigrationConstants.PUB_CONTEXT_GROUP_PREFIX }, { "BpubContext", MigrationConstants.PUB_CONTEXT_PREFIX },
                { "BstyleMapGroup", MigrationConstants.STYLE_MAP_GROUP_PREFIX }, { "BstyleMap", MigrationConstants.STYLE_MAP_PREFIX },
                { "BhomeConfig", MigrationConstants.HOME_CONFIG_PREFIX }, { "BimportConfig", MigrationConstants.IMPORT_CONFIG_PREFIX },
                { "BserverProperty", MigrationConstants.SERVER_PROPERTY_PREFIX } };
        // A type without an entry here is written under its own type name as prefix, as entryName
        // shows.
        for (String[] prefix : prefixes)
            PREFIX.put(prefix[0], prefix[1]);
    }

    /**
     * Supplies the migration folder and the in and out log folders from configuration.
     */
    private final EnvironmentManager env = EnvironmentManager.getInstance();

    public MigrationEngine()
    {
    }

    /** Writes the included objects of objList to zipFilename, and the list to msfFilename when given. */
    public int migrateOut(Bsession bsession, ArrayList<BmigrationObj> objList, String zipFilename, String msfFilename, boolean includeAll,
            String logfileName, Long jobId) throws Exception
    {
        int errors = 0;
        PrintWriter log = openLog("migration.out.output.path", logfileName);
        // One Hibernate session serves every object of the run and is only read from. closeIfLocal
        // releases it in the finally block.
        CustomHibernateSession chSession = new CustomHibernateSession(DataAccessManager.getFactory());
        ArrayList<BmigrationObj> written = new ArrayList<BmigrationObj>();
        // The zip goes to the migration folder, and its folders are created when missing.
        File zipFile = migrationFile(zipFilename);
        if (zipFile.getParentFile() != null)
            zipFile.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)))
        {
            Session session = chSession.getSession();
            log.println(new Date() + " migrate out job " + jobId + " to " + zipFilename);
            for (BmigrationObj obj : objList)
            {
                // With includeAll every listed object goes out. Otherwise only those whose include
                // flag is exactly 1 do.
                if (!includeAll && !isIncluded(obj))
                    continue;
                try
                {
                    // An object id, when the list gives one, wins over its name.
                    BaseValueObject entity = find(session, obj.getObjectType(), obj.getObjectId(), obj.getObjectName());
                    if (entity == null)
                        throw new MigrationException("migration.error.objectNotFound", new Object[] { obj.getObjectType(), obj.getObjectName() }, null);
                    ArrayList<BaseValueObject> objects = new ArrayList<BaseValueObject>();
                    // The root is added first, so importEntry can take element 0 as the object and
                    // the rest as what it holds.
                    objects.add(copy(session, entity));
                    String[] held = HELD.get(entity.getEntityName());
                    for (int i = 0; held != null && i < held.length; i++)
                    {
                        // Each HELD query binds :id to the root's primary key. The key is read
                        // through its bean getter, as Hibernate metadata property names leave out
                        // the identifier.
                        for (Object child : session.createQuery(held[i]).setParameter("id", property(entity, entity.getPrimaryKeyName())).list())
                            objects.add(copy(session, (BaseValueObject) child));
                    }
                    // The entry is named from the list's type and name, not from the loaded
                    // object. Coming in, the same type and name must therefore be listed to find
                    // it again.
                    zip.putNextEntry(new ZipEntry(entryName(obj.getObjectType(), obj.getObjectName())));
                    zip.write(ObjectXmlConvertor.toXml(contents("objects", objects)).getBytes("UTF-8"));
                    zip.closeEntry();
                    // Only objects written without error go into the contents list and the spec
                    // file. A failed one is logged, counted and skipped, and the run goes on.
                    written.add(listCopy(obj));
                    // The count leaves out the root: a code set with 2 levels and 5 details logs
                    // 7.
                    log.println("Migrated out " + obj.getObjectType() + " " + obj.getObjectName() + " with " + (objects.size() - 1) + " objects it holds");
                }
                catch (Exception e)
                {
                    errors++;
                    log.println("ERROR migrating out " + obj.getObjectType() + " " + obj.getObjectName() + ": " + e.getMessage());
                }
            }
            // The contents entry is written even when every object failed, and it lists only those
            // that were written.
            zip.putNextEntry(new ZipEntry(MigrationConstants.MIGRATION_CONTENTS_FILENAME));
            zip.write(ObjectXmlConvertor.toXml(contents("contents", written)).getBytes("UTF-8"));
            zip.closeEntry();
            // The spec file holds the bare list without the version wrapper, which is the form
            // specFlags reads back.
            if (msfFilename != null && msfFilename.trim().length() > 0)
            {
                try (FileOutputStream msf = new FileOutputStream(migrationFile(msfFilename)))
                {
                    msf.write(ObjectXmlConvertor.toXml(written).getBytes("UTF-8"));
                }
            }
            log.println(new Date() + " migrate out done, errors: " + errors);
        }
        finally
        {
            log.close();
            chSession.closeIfLocal();
        }
        return errors;
    }

    /**
     * Reads the included objects of objList from zipFilename and stores them. The spec file, when
     * named, gives the include and overwrite flags of the objects objList leaves without, and its
     * objects are the list when objList is empty.
     */
    public int migrateIn(Bsession bsession, String zipFilename, String msfFilename, ArrayList<BmigrationObj> objList, boolean includeAll,
            String logfileName, Long jobId) throws Exception
    {
        int errors = 0;
        // Only the zip name is checked to be a plain file name of the migration folder. A name
        // with a folder part throws before the log is opened.
        checkMigrationFileName(zipFilename);
        PrintWriter log = openLog("migration.in.output.path", logfileName);
        try (ZipFile zip = new ZipFile(migrationFile(zipFilename)))
        {
            log.println(new Date() + " migrate in job " + jobId + " from " + zipFilename + " (" + msfFilename + ")");
            // objList is changed in place: flags come from the spec file, or the spec's objects
            // fill an empty list.
            specFlags(objList, msfFilename);
            // Sorting by rank stores the types an object can refer to before the object itself.
            // The sort is stable, so objects of one rank keep the list's order, and types not in
            // ORDER come last.
            Collections.sort(objList, new Comparator<BmigrationObj>()
            {
                public int compare(BmigrationObj a, BmigrationObj b)
                {
                    return rank(a.getObjectType()) - rank(b.getObjectType());
                }
            });
            // Shared by all entries of the run. Each stored or already existing object is put
            // here, under its type and uuid or name, for the references of later entries.
            HashMap<String, BaseValueObject> stored = new HashMap<String, BaseValueObject>();
            for (BmigrationObj obj : objList)
            {
                if (!includeAll && !isIncluded(obj))
                    continue;
                // A listed object missing from the zip gives a null entry, which importEntry logs
                // and counts as an error.
                ZipEntry entry = zip.getEntry(entryName(obj.getObjectType(), obj.getObjectName()));
                // Overwrite only for a conflict flag of 1 or more; a null flag keeps the stored
                // object.
                boolean overwrite = obj.getConflictResFlag() != null && obj.getConflictResFlag().longValue() >= 1;
                if (!importEntry(zip, entry, obj.getObjectType(), overwrite, stored, bsession, log))
                    errors++;
            }
            // The cache is cleared when any entry was stored or was skipped because it existed,
            // since both cases put into stored.
            if (!stored.isEmpty())
                DataCache.clearCache(bsession);
            log.println(new Date() + " migrate in done, errors: " + errors);
        }
        finally
        {
            log.close();
        }
        return errors;
    }

    /** Reads every user of the zip file (in the folder zipFileServer when given) and stores them. */
    public int migrateInUsers(Bsession bsession, String zipFileServer, String zipFilename, String msfFilename, boolean overwrite,
            String logfileName, Long jobId) throws Exception
    {
        int errors = 0;
        PrintWriter log = openLog("migration.in.output.path", logfileName);
        // With zipFileServer given, the zip is read from that folder rather than from the
        // migration folder.
        File zipFile = (zipFileServer != null && zipFileServer.trim().length() > 0) ? new File(zipFileServer, zipFilename) : migrationFile(zipFilename);
        try (ZipFile zip = new ZipFile(zipFile))
        {
            log.println(new Date() + " migrate in users job " + jobId + " from " + zipFile + " (" + msfFilename + ")");
            HashMap<String, BaseValueObject> stored = new HashMap<String, BaseValueObject>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                // Every entry named with the user prefix and an underscore is imported with the
                // one overwrite flag; msfFilename is only written to the log.
                if (entry.getName().startsWith(MigrationConstants.USER_PREFIX + "_") && !importEntry(zip, entry, "Buser", overwrite, stored, bsession, log))
                    errors++;
            }
            log.println(new Date() + " migrate in users done, errors: " + errors);
        }
        finally
        {
            log.close();
        }
        return errors;
    }

    /**
     * Stores the objects of one entry: the object, matched by uuid or name, then the objects it
     * holds, matched by uuid or else among those the stored object holds. stored collects what
     * this run stored, by type and uuid, for the references of later objects.
     */
    private boolean importEntry(ZipFile zip, ZipEntry entry, String objectType, boolean overwrite, HashMap<String, BaseValueObject> stored,
            Bsession bsession, PrintWriter log)
    {
        if (entry == null)
        {
            log.println("ERROR migrating in " + objectType + ": not in the zip file");
            return false;
        }
        CustomHibernateSession chSession = null;
        Transaction trx = null;
        // Taken before anything of the entry is stored, for the catch block below.
        HashMap<String, BaseValueObject> storedBefore = new HashMap<String, BaseValueObject>(stored);
        try
        {
            // The entry is read whole before parsing; the loop ends when read returns 0 or -1.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(entry))
            {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0;)
                    buf.write(b, 0, n);
            }
            @SuppressWarnings("unchecked")
            List<BaseValueObject> objects = (List<BaseValueObject>) ((Map<?, ?>) ObjectXmlConvertor.toObject(buf.toString("UTF-8"))).get("objects");
            // Element 0 is the object. An empty list throws here and is counted as an error.
            BaseValueObject obj = objects.get(0);
            chSession = new CustomHibernateSession(DataAccessManager.getFactory());
            Session session = chSession.getSession();
            BaseValueObject existing = match(session, obj, true);
            // An existing object without overwrite is not an error. It is put in stored under the
            // incoming key, so later references resolve to it.
            if (existing != null && !overwrite)
            {
                log.println("Skipped " + entry.getName() + ": it exists already");
                stored.put(key(obj), existing);
                return true;
            }
            // The stored row's id, read through its getter, or null when the object is new.
            Object existingId = existing == null ? null : property(existing, existing.getPrimaryKeyName());
            // A repository leaves here before any transaction is opened in this method, and
            // storeRepository does its storing.
            if (obj instanceof BmasterRepository)
            {
                storeRepository(session, (BmasterRepository) obj, (Long) existingId, objects.subList(1, objects.size()), stored, bsession, log);
                log.println("Migrated in " + entry.getName());
                return true;
            }
            // One transaction covers the object and everything it holds, so the entry is stored
            // whole or not at all.
            trx = session.beginTransaction();
            // The root type's HELD queries, which matchHeld reuses to look among the objects the
            // existing row holds.
            String[] held = HELD.get(obj.getEntityName());
            BaseValueObject root = null;
            for (BaseValueObject o : objects)
            {
                // References are pointed at stored objects before saving. A held object's
                // reference to the root finds the root already in stored.
                resolve(session, o, stored, log);
                // The root replaces the existing row found above; a held object looks for its own
                // row below.
                BaseValueObject found = existing;
                // root is the first object, already saved or merged, so its id is known here.
                // has() is true only where a held object keeps the root's id in a plain mapped
                // property of that name, since metadata lists no identifier.
                if (root != null)
                {
                    // a held object names the object it belongs to by its id or refers to it
                    if (has(metadata(session, o), root.getPrimaryKeyName()))
                        metadata(session, o).setPropertyValue(o, root.getPrimaryKeyName(), property(root, root.getPrimaryKeyName()));
                    // Matched by uuid alone, or among the existing row's held objects when the
                    // root existed. With a new root, only a uuid match can make a held object an
                    // update.
                    found = matchHeld(session, o, held, existingId);
                }
                // The key comes from the incoming uuid or name before o may be replaced by what
                // merge returns.
                String key = key(o);
                // The id is set through the bean setter because metadata cannot reach identifiers.
                // It becomes the matched row's id, so merge updates that row, or null, so the
                // source server's id is not kept and save inserts a new row.
                descriptor(o.getClass(), o.getPrimaryKeyName()).getWriteMethod().invoke(o, found == null ? null : property(found, o.getPrimaryKeyName()));
                if (found != null)
                {
                    // found is detached first, so the session holds only the instance merge
                    // returns. o then becomes that managed instance, with the row's id.
                    session.evict(found);
                    o = (BaseValueObject) session.merge(o);
                }
                else
                    session.save(o);
                stored.put(key, o);
                if (root == null)
                    root = o;
            }
            // Nothing of the entry is committed before this line; a failure above is rolled back
            // in the catch block.
            DataAccessHelper.commitHibernateTrx(trx);
            // the facades read attributes from FmtAttrManager's maps
            if (held != null)
                FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
            log.println("Migrated in " + entry.getName() + " with " + (objects.size() - 1) + " objects it holds");
            return true;
        }
        catch (Exception e)
        {
            try
            {
                // Errors from the rollback are dropped, so the entry's own error is the one that
                // gets logged.
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ignore)
            {
            }
            // stored goes back to its state before the entry, so objects rolled back here are
            // never used by later references.
            stored.clear();
            stored.putAll(storedBefore);
            log.println("ERROR migrating in " + entry.getName() + ": " + e.getMessage());
            return false;
        }
        finally
        {
            try
            {
                // closeIfLocal runs for skipped, stored and failed entries alike, and its errors
                // are dropped.
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception ignore)
            {
            }
        }
    }

    /**
     * A repository is stored by RepositoryFacade, which also builds its snapshot table and view.
     * A new DAMMaster keeps the id it had where it came from when no repository here has that id:
     * the media jobs of MediaUtil name the image-store repository by its id (10001 in the
     * DAMRequiredObjects.zip migration file).
     */
    private void storeRepository(Session session, BmasterRepository repo, Long existingId, List<BaseValueObject> mappings,
            HashMap<String, BaseValueObject> stored, Bsession bsession, PrintWriter log) throws Exception
    {
        // The key is taken before the repository is touched. The repository is put in stored under
        // it before its mappings are resolved.
        String key = key(repo);
        resolve(session, repo, stored, log);
        // The default view id and system view name are not carried over; the repository reaches
        // the facade with both null.
        repo.setDefaultViewId(null);
        repo.setSystemViewName(null);
        // Only a new repository named DAM_MASTER_REPO_NAME that brings an id unused here takes
        // this path. For example, an incoming DAMMaster with id 10001 and no row 10001 is inserted
        // with that id.
        if (existingId == null && EPIMConstants.DAM_MASTER_REPO_NAME.equals(repo.getName()) && repo.getMasterRepositoryId() != null
                && session.get(BmasterRepository.class, repo.getMasterRepositoryId()) == null)
        {
            Transaction trx = session.beginTransaction();
            // replicate inserts the row under its own id, and ReplicationMode.EXCEPTION throws if
            // a row with that id is already there.
            session.replicate(repo, ReplicationMode.EXCEPTION);
            DataAccessHelper.commitHibernateTrx(trx);
            session.evict(repo);
        }
        else
            repo.setMasterRepositoryId(existingId);
        // Put in stored before the mappings are resolved. Each mapping's bmasterRepository stub,
        // holding this repository's uuid and name, then resolves to repo.
        stored.put(key, repo);
        List<BrepositoryFmtAttrMapping> mappingList = new ArrayList<BrepositoryFmtAttrMapping>();
        for (BaseValueObject o : mappings)
        {
            resolve(session, o, stored, log);
            ((BrepositoryFmtAttrMapping) o).setRepositoryFmtAttrMapping(null);
            mappingList.add((BrepositoryFmtAttrMapping) o);
        }
        // Everything the lookups above loaded is detached before the facade stores the repository
        // and its mappings.
        session.clear();
        RepositoryFacade.getInstance().storeMasterRepository(repo, mappingList, bsession);
    }

    /** Gives objects of objList the flags the spec file names for them; its objects when objList is empty. */
    private void specFlags(ArrayList<BmigrationObj> objList, String msfFilename) throws Exception
    {
        // Without a spec file the list keeps its flags.
        if (msfFilename == null || msfFilename.trim().length() == 0)
            return;
        @SuppressWarnings("unchecked")
        List<BmigrationObj> spec = (List<BmigrationObj>) ObjectXmlConvertor.toObject(
                new String(Files.readAllBytes(migrationFile(msfFilename).toPath()), "UTF-8"));
        // An empty list takes the spec's objects themselves, each with its own include and
        // conflict flags.
        if (objList.isEmpty())
        {
            objList.addAll(spec);
            return;
        }
        for (BmigrationObj obj : objList)
        {
            for (BmigrationObj s : spec)
            {
                if (s.getObjectType().equals(obj.getObjectType()) && String.valueOf(s.getObjectName()).equals(obj.getObjectName()))
                {
                    // Flags the list already sets win, and only null ones are filled. When two
                    // spec objects match, the first one's flags are kept.
                    if (obj.getIncludeFlag() == null)
                        obj.setIncludeFlag(s.getIncludeFlag());
                    if (obj.getConflictResFlag() == null)
                        obj.setConflictResFlag(s.getConflictResFlag());
                }
            }
        }
    }

    private static boolean isIncluded(BmigrationObj obj)
    {
        // Only an include flag of exactly 1 counts; null, 0 or 2 leave the object out.
        return obj.getIncludeFlag() != null && obj.getIncludeFlag().longValue() == 1;
    }

    /** Taxonomies and hierarchies are code sets, their types code set types. */
    private static String entityName(String objectType)
    {
        if ("Taxonomy".equals(objectType) || "Hierarchy".equals(objectType))
            return "BcodeSet";
        if ("TaxonomyType".equals(objectType) || "HierarchyType".equals(objectType))
            return "BcodeSetType";
        return objectType;
    }

    private static String entryName(String objectType, String objectName)
    {
        String prefix = PREFIX.get(objectType);
        // The characters \ / : * ? " < > | in the name become underscores, and a null name becomes
        // the text null. For example, the name a/b gives the prefix, then _a_b, then the XML
        // extension.
        return (prefix == null ? objectType : prefix) + "_" + String.valueOf(objectName).replaceAll("[\\\\/:*?\"<>|]", "_")
                + MigrationConstants.XML_EXTENSION;
    }

    private static int rank(String objectType)
    {
        // Taxonomy and Hierarchy rank as BcodeSet, which is 1. A type not in ORDER, such as Brule,
        // gets 12, the size of ORDER, and so comes after BmasterRepository at 11.
        int rank = ORDER.indexOf(entityName(objectType));
        return rank < 0 ? ORDER.size() : rank;
    }

    /** A zip entry's content: the XML version and the value. */
    private static LinkedHashMap<String, Object> contents(String name, Object value)
    {
        // A LinkedHashMap keeps version before the value in the XML. importEntry looks the value
        // up under objects.
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("version", MigrationConstants.XML_VERSION);
        map.put(name, value);
        return map;
    }

    /** Throws unless name is a plain file name, one of the migration folder. */
    public static void checkMigrationFileName(String name) throws FileNotFoundException
    {
        // File.getName drops any folder part, so sub/x.zip or ../x.zip gives x.zip, differs from
        // the name and throws. The names . and .. are refused directly.
        if (name == null || name.equals(".") || name.equals("..") || !new File(name).getName().equals(name))
            throw new FileNotFoundException("Not a file of the migration folder: " + name);
    }

    private File migrationFile(String fileName)
    {
        String dir = env.getConfig(MigrationConstants.MIGRATION_PATH_KEY);
        // Without a configured folder, the name is taken relative to the working directory.
        return (dir == null || dir.length() == 0) ? new File(fileName) : new File(dir, fileName);
    }

    private PrintWriter openLog(String pathKey, String logfileName) throws Exception
    {
        String dir = env.getConfig(pathKey);
        // An absolute logfileName, or no configured folder, uses the name as it is. Otherwise the
        // log goes under the folder configured by pathKey.
        File file = (dir == null || dir.length() == 0 || new File(logfileName).isAbsolute()) ? new File(logfileName) : new File(dir, logfileName);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        // Appends to an existing log and flushes on every println, so a run's lines reach the file
        // as they are written.
        return new PrintWriter(new FileWriter(file, true), true);
    }

    /** The property naming a stored object of the type: login for users, key for server properties. */
    private static String nameProperty(String entityName)
    {
        // Every other type is matched by its name property.
        return "Buser".equals(entityName) ? "login" : "BserverProperty".equals(entityName) ? "propertyKey" : "name";
    }

    /** The stored object by id, or by name when there is no id. */
    private static BaseValueObject find(Session session, String objectType, Long id, String name) throws Exception
    {
        Class<?> cls = Class.forName(MODEL_PACKAGE + entityName(objectType));
        // An id wins over the name, and session.get returns null for a missing id.
        if (id != null)
            return (BaseValueObject) session.get(cls, id);
        Query q = session.createQuery("from " + cls.getSimpleName() + " o where o." + nameProperty(cls.getSimpleName()) + " = :name");
        q.setParameter("name", name);
        List<?> list = q.list();
        // Of several objects with the name, the first in query order is taken.
        return list.isEmpty() ? null : (BaseValueObject) list.get(0);
    }

    private static boolean has(ClassMetadata meta, String property)
    {
        // Hibernate metadata names the mapped properties but not the identifier, so this is false
        // for an id property.
        return Arrays.asList(meta.getPropertyNames()).contains(property);
    }

    private static ClassMetadata metadata(Session session, Object obj)
    {
        return session.getSessionFactory().getClassMetadata(obj.getClass());
    }

    private static String uuid(BaseValueObject obj)
    {
        String uuid = obj.getUUIDValue();
        // A blank uuid counts as none, so the object is then matched and keyed by name.
        return uuid == null || uuid.trim().length() == 0 ? null : uuid;
    }

    /** The key of an object in the map of stored objects: its type and uuid, or else its name. */
    private static String key(BaseValueObject obj) throws Exception
    {
        // For example, a user without a uuid and with login admin keys as Buser:admin; a null name
        // gives the text null.
        return obj.getEntityName() + ":" + (uuid(obj) != null ? uuid(obj) : String.valueOf(property(obj, nameProperty(obj.getEntityName()))));
    }

    /**
     * The stored object of the same uuid; with byName, when the model has none or no object has
     * it, the stored object of the same name.
     */
    private static BaseValueObject match(Session session, BaseValueObject obj, boolean byName) throws Exception
    {
        ClassMetadata meta = metadata(session, obj);
        String cls = obj.getEntityName();
        // The uuid query runs only where the model maps uuid and the object has one; several hits
        // give the first.
        if (has(meta, "uuid") && uuid(obj) != null)
        {
            List<?> list = session.createQuery("from " + cls + " o where o.uuid = :uuid").setParameter("uuid", uuid(obj)).list();
            if (!list.isEmpty())
                return (BaseValueObject) list.get(0);
        }
        Object name = has(meta, nameProperty(cls)) ? meta.getPropertyValue(obj, nameProperty(cls)) : null;
        // With byName false, a uuid miss ends here. So does a type with no mapped name property,
        // or a null name.
        if (!byName || name == null)
            return null;
        List<?> list = session.createQuery("from " + cls + " o where o." + nameProperty(cls) + " = :name").setParameter("name", name).list();
        return list.isEmpty() ? null : (BaseValueObject) list.get(0);
    }

    /**
     * The stored object a held object replaces: the one of its uuid, or else, of the objects the
     * stored object existingId holds, the one of the same code (code set details) or name (level
     * number for code set levels).
     */
    private static BaseValueObject matchHeld(Session session, BaseValueObject obj, String[] held, Object existingId) throws Exception
    {
        ClassMetadata meta = metadata(session, obj);
        // Only a uuid match here, because match's name fallback would search all rows of the type
        // rather than only those the existing root holds.
        BaseValueObject found = has(meta, "uuid") ? match(session, obj, false) : null;
        // code wins over name, and name over levelNum.
        String keyProperty = has(meta, "code") ? "code" : has(meta, "name") ? "name" : has(meta, "levelNum") ? "levelNum" : null;
        // A uuid hit, a new root or a type with none of these properties ends the search.
        if (found != null || existingId == null || keyProperty == null)
            return found;
        // Every HELD query of the root runs against existingId. Only objects of the incoming
        // object's own class with an equal, non-null key count.
        for (String hql : held)
        {
            for (Object o : session.createQuery(hql).setParameter("id", existingId).list())
            {
                if (o.getClass() == obj.getClass() && meta.getPropertyValue(o, keyProperty) != null
                        && meta.getPropertyValue(o, keyProperty).equals(meta.getPropertyValue(obj, keyProperty)))
                    return (BaseValueObject) o;
            }
        }
        return null;
    }

    /** Replaces each object obj refers to by the one stored in this run or here, matched by uuid or name. */
    private static void resolve(Session session, BaseValueObject obj, HashMap<String, BaseValueObject> stored, PrintWriter log) throws Exception
    {
        ClassMetadata meta = metadata(session, obj);
        Type[] types = meta.getPropertyTypes();
        String[] names = meta.getPropertyNames();
        for (int i = 0; i < names.length; i++)
        {
            // Only single references are resolved. Collections, plain values and null references
            // are passed over.
            if (!types[i].isEntityType() || meta.getPropertyValue(obj, names[i]) == null)
                continue;
            BaseValueObject ref = (BaseValueObject) meta.getPropertyValue(obj, names[i]);
            // Objects stored earlier in this run come first, so a reference to something just
            // migrated uses that object.
            BaseValueObject found = stored.get(key(ref));
            if (found == null)
                found = match(session, ref, !"BformatAttr".equals(ref.getEntityName()));
            // An unresolved reference is logged as a warning and set to null, not counted as an
            // error.
            if (found == null)
                log.println("WARNING " + obj.getEntityName() + " " + property(obj, nameProperty(obj.getEntityName())) + ": " + names[i] + " "
                        + property(ref, nameProperty(ref.getEntityName())) + " (" + uuid(ref) + ") is not stored here");
            meta.setPropertyValue(obj, names[i], found);
        }
    }

    /**
     * A copy holding the object's mapped values and its id; an object it refers to is replaced by
     * a copy that holds only its uuid and name, and collections are left out.
     */
    private static BaseValueObject copy(Session session, BaseValueObject src) throws Exception
    {
        ClassMetadata meta = session.getSessionFactory().getClassMetadata(Class.forName(MODEL_PACKAGE + src.getEntityName()));
        // A fresh instance of the mapped class, so nothing of the loaded object is carried beyond
        // what follows.
        BaseValueObject copy = (BaseValueObject) meta.getMappedClass().newInstance();
        // The id is copied through the bean setter, since metadata lists no identifier;
        // importEntry and storeRepository later replace it.
        descriptor(copy.getClass(), src.getPrimaryKeyName()).getWriteMethod().invoke(copy, property(src, src.getPrimaryKeyName()));
        Type[] types = meta.getPropertyTypes();
        String[] names = meta.getPropertyNames();
        for (int i = 0; i < names.length; i++)
        {
            Object value = meta.getPropertyValue(src, names[i]);
            // Null values stay unset and collections are never copied; held objects travel through
            // the HELD queries instead.
            if (value == null || types[i].isCollectionType())
                continue;
            if (types[i].isEntityType())
            {
                BaseValueObject ref = (BaseValueObject) value;
                ClassMetadata refMeta = session.getSessionFactory().getClassMetadata(Class.forName(MODEL_PACKAGE + ref.getEntityName()));
                BaseValueObject refCopy = (BaseValueObject) refMeta.getMappedClass().newInstance();
                // The stub keeps only the uuid and the name property, the two values that key and
                // match use to find the referenced object on the receiving server.
                for (String name : new String[] { "uuid", nameProperty(ref.getEntityName()) })
                {
                    if (has(refMeta, name))
                        refMeta.setPropertyValue(refCopy, name, refMeta.getPropertyValue(ref, name));
                }
                value = refCopy;
            }
            meta.setPropertyValue(copy, names[i], value);
        }
        return copy;
    }

    private static BmigrationObj listCopy(BmigrationObj obj)
    {
        // Only these fields go into the list written to the contents entry and the spec file.
        BmigrationObj copy = new BmigrationObj();
        copy.setObjectType(obj.getObjectType());
        copy.setObjectName(obj.getObjectName());
        copy.setObjectId(obj.getObjectId());
        copy.setParentObjName(obj.getParentObjName());
        copy.setIncludeFlag(obj.getIncludeFlag());
        copy.setIncludeType(obj.getIncludeType());
        copy.setConflictResFlag(obj.getConflictResFlag());
        copy.setDisabledFlag(obj.getDisabledFlag());
        return copy;
    }

    private static PropertyDescriptor descriptor(Class<?> cls, String name) throws Exception
    {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(cls).getPropertyDescriptors())
            if (pd.getName().equals(name))
                return pd;
        // A missing bean property throws MigrationException naming the class and the property.
        throw new MigrationException("migration.error.noProperty", new Object[] { cls.getSimpleName(), name }, null);
    }

    private static Object property(Object obj, String name) throws Exception
    {
        return descriptor(obj.getClass(), name).getReadMethod().invoke(obj);
    }
}
