package com.mitevan.epim.migration;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.core.BaseValueObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MigrationConstants;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Moves configuration objects (users, groups, profiles, code sets, ...) between servers. An
 * object goes out as one XML entry "objectType/objectName.xml" of a zip file in the migration
 * folder (config epim.migration.path): its own values, and each object it refers to reduced to
 * its id. The migration specification file (msf) beside it lists the objects written. Coming in,
 * an object replaces a stored object of the same name only when overwriting is asked for; a new
 * one is inserted. Each run writes its log to logfileName under the migration output folder of
 * its direction and returns the number of objects that failed.
 */
public class MigrationEngine
{
    private static final String MODEL_PACKAGE = "com.mitevan.epim.shared.model.";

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
        CustomHibernateSession chSession = new CustomHibernateSession(DataAccessManager.getFactory());
        ArrayList<BmigrationObj> written = new ArrayList<BmigrationObj>();
        File zipFile = migrationFile(zipFilename);
        if (zipFile.getParentFile() != null)
            zipFile.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)))
        {
            Session session = chSession.getSession();
            log.println(new Date() + " migrate out job " + jobId + " to " + zipFilename);
            for (BmigrationObj obj : objList)
            {
                if (!includeAll && !isIncluded(obj))
                    continue;
                try
                {
                    BaseValueObject entity = find(session, obj.getObjectType(), obj.getObjectId(), obj.getObjectName());
                    if (entity == null)
                        throw new MigrationException("migration.error.objectNotFound", new Object[] { obj.getObjectType(), obj.getObjectName() }, null);
                    zip.putNextEntry(new ZipEntry(entryName(obj.getObjectType(), obj.getObjectName())));
                    zip.write(ObjectXmlConvertor.toXml(flatCopy(entity)).getBytes("UTF-8"));
                    zip.closeEntry();
                    written.add(listCopy(obj));
                    log.println("Migrated out " + obj.getObjectType() + " " + obj.getObjectName());
                }
                catch (Exception e)
                {
                    errors++;
                    log.println("ERROR migrating out " + obj.getObjectType() + " " + obj.getObjectName() + ": " + e.getMessage());
                }
            }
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

    /** Reads the included objects of objList from zipFilename and stores them. */
    public int migrateIn(Bsession bsession, String zipFilename, String msfFilename, ArrayList<BmigrationObj> objList, boolean includeAll,
            String logfileName, Long jobId) throws Exception
    {
        int errors = 0;
        PrintWriter log = openLog("migration.in.output.path", logfileName);
        try (ZipFile zip = new ZipFile(migrationFile(zipFilename)))
        {
            log.println(new Date() + " migrate in job " + jobId + " from " + zipFilename + " (" + msfFilename + ")");
            for (BmigrationObj obj : objList)
            {
                if (!includeAll && !isIncluded(obj))
                    continue;
                ZipEntry entry = zip.getEntry(entryName(obj.getObjectType(), obj.getObjectName()));
                boolean overwrite = obj.getConflictResFlag() != null && obj.getConflictResFlag().longValue() == 1;
                if (!importEntry(zip, entry, obj.getObjectType(), overwrite, bsession, log))
                    errors++;
            }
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
        File zipFile = (zipFileServer != null && zipFileServer.trim().length() > 0) ? new File(zipFileServer, zipFilename) : migrationFile(zipFilename);
        try (ZipFile zip = new ZipFile(zipFile))
        {
            log.println(new Date() + " migrate in users job " + jobId + " from " + zipFile + " (" + msfFilename + ")");
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().startsWith("Buser/") && !importEntry(zip, entry, "Buser", overwrite, bsession, log))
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

    private boolean importEntry(ZipFile zip, ZipEntry entry, String objectType, boolean overwrite, Bsession bsession, PrintWriter log)
    {
        if (entry == null)
        {
            log.println("ERROR migrating in " + objectType + ": not in the zip file");
            return false;
        }
        CustomHibernateSession chSession = null;
        Transaction trx = null;
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(entry))
            {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0;)
                    buf.write(b, 0, n);
            }
            BaseValueObject obj = (BaseValueObject) ObjectXmlConvertor.toObject(buf.toString("UTF-8"));
            chSession = new CustomHibernateSession(DataAccessManager.getFactory());
            Session session = chSession.getSession();
            String nameProperty = "Buser".equals(obj.getEntityName()) ? "login" : "name";
            Object name = property(obj, nameProperty);
            BaseValueObject existing = find(session, obj.getEntityName(), null, name == null ? null : name.toString());
            PropertyDescriptor idProp = descriptor(obj.getClass(), obj.getPrimaryKeyName());
            if (existing != null && !overwrite)
            {
                log.println("Skipped " + entry.getName() + ": it exists already");
                return true;
            }
            idProp.getWriteMethod().invoke(obj, existing == null ? null : property(existing, obj.getPrimaryKeyName()));
            if (existing != null)
                session.evict(existing);
            trx = session.beginTransaction();
            if (existing == null)
                session.save(obj);
            else
                session.merge(obj);
            DataAccessHelper.commitHibernateTrx(trx);
            log.println("Migrated in " + entry.getName());
            return true;
        }
        catch (Exception e)
        {
            try
            {
                DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ignore)
            {
            }
            log.println("ERROR migrating in " + entry.getName() + ": " + e.getMessage());
            return false;
        }
        finally
        {
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception ignore)
            {
            }
        }
    }

    private static boolean isIncluded(BmigrationObj obj)
    {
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
        return entityName(objectType) + "/" + String.valueOf(objectName).replaceAll("[\\\\/:*?\"<>|]", "_") + ".xml";
    }

    private File migrationFile(String fileName)
    {
        String dir = env.getConfig(MigrationConstants.MIGRATION_PATH_KEY);
        return (dir == null || dir.length() == 0) ? new File(fileName) : new File(dir, fileName);
    }

    private PrintWriter openLog(String pathKey, String logfileName) throws Exception
    {
        String dir = env.getConfig(pathKey);
        File file = (dir == null || dir.length() == 0 || new File(logfileName).isAbsolute()) ? new File(logfileName) : new File(dir, logfileName);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        return new PrintWriter(new FileWriter(file, true), true);
    }

    /** The stored object by id, or by name (login for users) when there is no id. */
    private static BaseValueObject find(Session session, String objectType, Long id, String name) throws Exception
    {
        Class<?> cls = Class.forName(MODEL_PACKAGE + entityName(objectType));
        if (id != null)
            return (BaseValueObject) session.get(cls, id);
        Query q = session.createQuery("from " + cls.getSimpleName() + " o where o." + ("Buser".equals(cls.getSimpleName()) ? "login" : "name") + " = :name");
        q.setParameter("name", name);
        List<?> list = q.list();
        return list.isEmpty() ? null : (BaseValueObject) list.get(0);
    }

    /**
     * A copy holding the object's own values; an object it refers to is replaced by a copy that
     * holds only its id, and collections are left out.
     */
    private static BaseValueObject flatCopy(BaseValueObject src) throws Exception
    {
        Class<?> cls = Class.forName(MODEL_PACKAGE + src.getEntityName());
        BaseValueObject copy = (BaseValueObject) cls.newInstance();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(cls).getPropertyDescriptors())
        {
            if (pd.getReadMethod() == null || pd.getWriteMethod() == null)
                continue;
            Class<?> type = pd.getPropertyType();
            Object value = pd.getReadMethod().invoke(src);
            if (value == null)
                continue;
            if (type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)
                    || type == Boolean.class || type == byte[].class)
                pd.getWriteMethod().invoke(copy, value);
            else if (BaseValueObject.class.isAssignableFrom(type))
            {
                BaseValueObject ref = (BaseValueObject) value;
                BaseValueObject refCopy = (BaseValueObject) Class.forName(MODEL_PACKAGE + ref.getEntityName()).newInstance();
                descriptor(refCopy.getClass(), ref.getPrimaryKeyName()).getWriteMethod().invoke(refCopy, property(ref, ref.getPrimaryKeyName()));
                pd.getWriteMethod().invoke(copy, refCopy);
            }
        }
        return copy;
    }

    private static BmigrationObj listCopy(BmigrationObj obj)
    {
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
        throw new MigrationException("migration.error.noProperty", new Object[] { cls.getSimpleName(), name }, null);
    }

    private static Object property(Object obj, String name) throws Exception
    {
        return descriptor(obj.getClass(), name).getReadMethod().invoke(obj);
    }
}
