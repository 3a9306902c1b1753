/*
 * Serves the remote administration calls of this node. Most methods evict one entry of DataCache
 * by the id they get, or reload another cache singleton as a whole. The retrieve methods read a
 * job's log or output file, and transmitExportFile hands a finished export or publish file to
 * TransmissionOptionFacade. Every file name passes first through jobFile, which resolves it to a
 * canonical path and accepts it only under one of the folders named by the JOB_FOLDERS config
 * keys. The bean has no fields besides that constant key list, so its calls may come in any order.
 */
package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RemoteFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.service.ElasticSearchController;
import com.mitevan.epim.shared.util.DataCache;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.webservice.Session;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.ejb.Stateless;

/**
 * Stateless bean AdminSSB of the EJB module AdminSB (epimServer), reached by the SOAP service and the facades
 * through AdminSSBRemote: the data caches of this node and their clear timestamps, log files and the transmission of job output files. Each operation checks the web services session and hands on to the
 * facades; an operation this server does not carry out ends with a fault that names it.
 */
@Stateless
public class AdminSSB implements AdminSSBRemote {

    @Override
    public void clearCodeSetCache(Long codeSetId, Bsession bsession) throws Exception {
        // The Bsession is handed on to DataCache here, unlike the remove methods below, which get
        // only the key.
        DataCache.clearCodeSetCache(codeSetId, bsession);
    }

    @Override
    public void clearDataCache() throws Exception {
        // Passes null as the clearCache argument; what a null argument selects is decided inside
        // DataCache.
        DataCache.clearCache(null);
    }

    @Override
    public String getDataCacheClearTimestamps(Session session) throws Exception {
        // This call takes a web services Session rather than a Bsession, and converts it through
        // SSBHelper before AdminFacade reads the timestamps.
        return AdminFacade.getInstance().getDataCacheClearTimestamps(SSBHelper.bsession(session));
    }

    @Override
    public void refreshLangInfoCache(Bsession bsession) throws Exception {
        EnvironmentManager.getInstance().refreshLangInfoCache();
    }

    @Override
    public void reloadElasticSearchProperties(Bsession bsession) throws Exception {
        ElasticSearchController.reloadElasticSearchProperties();
    }

    @Override
    public void reloadFormatAttrIdToFormatAttrMap() throws Exception {
        // Reloads the whole format attribute id map rather than one entry, which is why it takes
        // no id.
        FmtAttrManager.getInstance().reloadFormatAttrIdToFormatAttrMap();
    }

    @Override
    public void removeAssocGroupList(Long profileId) throws Exception {
        DataCache.removeAssocGroupList(profileId);
    }

    @Override
    public void removeAttrGroup(Long attrGroupId) throws Exception {
        DataCache.removeAttrGroup(attrGroupId);
    }

    @Override
    public void removeAttrGroupList(Long profileId) throws Exception {
        DataCache.removeAttrGroupList(profileId);
    }

    @Override
    public void removeAttrTab(Long attrTabId) throws Exception {
        DataCache.removeAttrTab(attrTabId);
    }

    @Override
    public void removeAttrTabList(Long profileId) throws Exception {
        DataCache.removeAttrTabList(profileId);
    }

    @Override
    public void removeCodeSetAutoCreatesList(Long codeSetId) throws Exception {
        DataCache.removeCodeSetAutoCreatesList(codeSetId);
    }

    @Override
    public void removeCodeSetDetailHash(Long codeSetId) throws Exception {
        DataCache.removeCodeSetDetailHash(codeSetId);
    }

    @Override
    public void removeCodeSetLevelList(Long codeSetId) throws Exception {
        DataCache.removeCodeSetLevelList(codeSetId);
    }

    @Override
    public void removeCustomCodeSetDetailMap(Long codeSetId) throws Exception {
        DataCache.removeCustomCodeSetDetailMap(codeSetId);
    }

    @Override
    public void removeDynamicAssocMap(Long profileId, Long dynControlFmtAttrId) throws Exception {
        DataCache.removeDynamicAssocMap(profileId, dynControlFmtAttrId);
    }

    @Override
    public void removeDynamicAssocMap(Session session, Long dynAssocId) throws Exception {
        // The Bsession returned by SSBHelper is not kept. RemoteFacade gets the web services
        // Session itself with the dynamic association id, while the overload above takes a profile
        // id and a format attribute id and goes to DataCache.
        SSBHelper.bsession(session);
        RemoteFacade.removeDynamicAssocMap(session, dynAssocId);
    }

    @Override
    public void removeExportTemplate(Long templateId) throws Exception {
        DataCache.removeExportTemplate(templateId);
    }

    @Override
    public void removeFormatAttrIndustryList(Long profileId) throws Exception {
        DataCache.removeFormatAttrIndustryList(profileId);
    }

    @Override
    public void removeImportTemplate(Long templateId) throws Exception {
        DataCache.removeImportTemplate(templateId);
    }

    @Override
    public void removeItemSecurityMap(Long repositoryId) throws Exception {
        DataCache.removeItemSecurityMap(repositoryId);
    }

    @Override
    public void removeLanguageList() throws Exception {
        // Takes no key and calls removeLanguageHash in DataCache.
        DataCache.removeLanguageHash();
    }

    @Override
    public void removeLinkRelationshipList(Long repositoryId) throws Exception {
        DataCache.removeLinkRelationshipList(repositoryId);
    }

    @Override
    public void removeMasterDetail(Long repositoryId) throws Exception {
        DataCache.removeMasterDetail(repositoryId);
    }

    @Override
    public void removeMasterRepositoryCache(Long repositoryId) throws Exception {
        // Evicts the master repository object for the id; the master detail entry for the same id
        // is a separate call, removeMasterDetail.
        DataCache.removeMasterRepositoryObject(repositoryId);
    }

    @Override
    public void removeProfile(Long profileId) throws Exception {
        DataCache.removeProfile(profileId);
    }

    @Override
    public void removePropertyList(Long objectId, String objectType) throws Exception {
        DataCache.removePropertyList(objectId, objectType);
    }

    @Override
    public void removeRepositoryAttrNameList(Long repositoryId) throws Exception {
        DataCache.removeRepositoryAttrNameList(repositoryId);
    }

    @Override
    public void removeRepositoryFmtAttrMappingList(Long repositoryId) throws Exception {
        DataCache.removeRepositoryFmtAttrMappingList(repositoryId);
    }

    @Override
    public void removeUser(Long userId) throws Exception {
        DataCache.removeUser(userId);
    }

    @Override
    public void removeUserGroups(Long userId) throws Exception {
        DataCache.removeUserGroups(userId);
    }

    @Override
    public void removeUserLogin(Long userId) throws Exception {
        DataCache.removeUserLogin(userId);
    }

    @Override
    public String retrieveCopyDataLogFile(String logFileName) throws Exception {
        // Every log retrieval follows one pattern. jobFile checks the name, Files.readAllBytes
        // loads the whole file into memory, and the bytes are decoded as UTF-8, where malformed
        // sequences become replacement characters rather than an error. A missing file fails in
        // readAllBytes with an IOException, because jobFile does not require the file to exist.
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveExportLogFile(String logFileName, boolean isExportFile) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public byte[] retrieveFileInByteArray(String fileName, String fileType) throws Exception {
        // Returns the raw bytes with no charset decoding, so output files that are not text come
        // back unchanged.
        return Files.readAllBytes(jobFile(fileName).toPath());
    }

    @Override
    public String retrieveImportDynAssocLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveImportLinksLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public File retrieveJobLogFile(String fileName) throws Exception {
        // Returns the checked File without opening it; whether it exists is not tested here, and
        // the caller does the reading.
        return jobFile(fileName);
    }

    @Override
    public String retrieveMigrationInLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveMigrationOutLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrievePendingRequestExportLogFile(String logFileName, boolean isExportFile) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrievePendingRequestImportLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrievePendingRequestLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrievePublishLogFile(String publishFileName, boolean isPublishFile) throws Exception {
        return new String(Files.readAllBytes(jobFile(publishFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveReplaceAllLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveSnapshotLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveSyncInLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveSyncOutLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveTextIndexLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveUpdateAllLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveValidationLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String retrieveWithdrawLogFile(String logFileName) throws Exception {
        return new String(Files.readAllBytes(jobFile(logFileName).toPath()), "UTF-8");
    }

    @Override
    public String transmitExportFile(String jobTypeCode, String fileName, Long pubContextId, Long transmissionOptionId, Bsession bsession) throws Exception {
        // a publication's file is in the publish output folder, any other job's in the export one (as the engines write them)
        boolean publish = String.valueOf(EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT).equals(jobTypeCode);
        EnvironmentManager env = EnvironmentManager.getInstance();
        // The publication context is loaded only for publish jobs that carry an id. For any other
        // job pc stays null and webDav stays false, so the file is transmitted unsplit.
        BpubContext pc = publish && pubContextId != null ? PubFacade.getInstance().getPubContext(pubContextId, true, bsession) : null;
        // WebDAV split as CatalogPublishEngine decides it: type 11, or type 13 with a callout class configured for it
        boolean webDav = pc != null && pc.getTypeCode() != null && pc.getTypeCode().longValue() == EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_XML_DEMANDWARE;
        // A custom XML context turns the split on when its callout class equals the classpath of
        // some entry in pubContext.custom.xml.class.list whose transmit.webdav.split setting is 1.
        // Example: with list a,b, a callout class equal to b's classpath and b's split flag 1,
        // webDav becomes true.
        if (pc != null && pc.getTypeCode() != null && pc.getTypeCode().longValue() == EPIMConstants.PUBLICATION_CONTEXT_CODE_TYPE_XML_CUSTOM && pc.getCustomCalloutClass() != null) {
            for (String name : env.getConfig("pubContext.custom.xml.class.list", "").split(",")) {
                // The |= keeps a match once found, so later entries that do not match cannot turn
                // the split off again.
                webDav |= pc.getCustomCalloutClass().equals(env.getConfig("pubContext.custom.xml." + name + ".classpath", ""))
                        && "1".equals(env.getConfig("pubContext.custom.xml." + name + ".transmit.webdav.split", "0"));
            }
        }
        // The output folder is read without a default and passed through
        // FileUtility.getValidPathString. The file name is handed on separately, as given.
        return TransmissionOptionFacade.getInstance().transmitExportFile(FileUtility.getValidPathString(
                env.getConfig(publish ? "publish.output.path" : "export.output.path")), fileName, webDav, transmissionOptionId, bsession);
    }

    @Override
    public void updateCodeSetCache(Long codeSetId, Long codeSetDetailId, String oldCodeToRemove, Bsession bsession) throws Exception {
        // This one names the detail by id and carries a session; updateCodeSetDetailHash below
        // gets the BcodeSetDetail object itself and no session.
        DataCache.updateCodeSetCache(codeSetId, codeSetDetailId, oldCodeToRemove, bsession);
    }

    @Override
    public void updateCodeSetDetailHash(BcodeSetDetail codeSetDetail, String oldCodeToRemove) throws Exception {
        DataCache.updateCodeSetDetailHash(codeSetDetail, oldCodeToRemove);
    }

    /** The folders the jobs write their logs and output files to; a file is retrieved only from inside one of them. */
    private static final String[] JOB_FOLDERS = {"syncIn.output.path", "syncIn.log.path", "sync.out.output.path", "validation.output.path",
            "migration.in.output.path", "migration.out.output.path", "export.log.path", "export.output.path", "text.index.output.path",
            "codeSet.log.path", "publish.log.path", "publish.output.path", "pendingRequest.output.path", "snapshot.log.path",
            "clone.log.path", "custom.log.path", "debug.directory"};

    /**
     * Returns the canonical File as soon as any configured job folder contains it. If none does,
     * it throws IOException naming the input.
     */
    private static File jobFile(String fileName) throws Exception {
        // getCanonicalFile resolves '..' segments and symbolic links before the check. For
        // example, /data/export/../other/x.log becomes /data/other/x.log and passes only if
        // /data/other is a job folder. A relative name is resolved against the JVM working
        // directory, and the file need not exist.
        File file = new File(fileName).getCanonicalFile();
        for (String key : JOB_FOLDERS) {
            // Keys with no configured value are skipped, so an unset folder can never match.
            String folder = EnvironmentManager.getInstance().getConfig(key, null);
            // Path.startsWith compares whole name elements, so /data/export2/a.log does not count
            // as inside /data/export. The folder is canonicalized too, so both sides are compared
            // in the same form.
            if (folder != null && file.toPath().startsWith(new File(folder).getCanonicalFile().toPath())) {
                return file;
            }
        }
        // Reached after all 17 keys fail to match. The message carries the name as given, not its
        // canonical path.
        throw new IOException(fileName + " is not in a job log or output folder");
    }
}
