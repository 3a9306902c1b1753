/*
 * Remote business interface that clients use to reach AdminSSB, which implements its operations
 * one for one. Because it is marked Remote, arguments and results cross the call by value. A
 * returned String or byte array carries the file's contents, while a returned File carries only a
 * path on the server. A Bsession or BcodeSetDetail argument arrives as a copy, so changes made to
 * it on the server do not reach the caller.
 */
package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.webservice.Session;
import java.io.File;
import javax.ejb.Remote;

/**
 * Remote business interface of the stateless bean AdminSSB (EJB module AdminSB of epimServer): cache eviction on this node and retrieval of job log and output files.
 */
@Remote
public interface AdminSSBRemote {

    /**
     * Cache methods take a Bsession, a web services Session or no session at all; that choice is
     * fixed here, so adding a session argument changes the remote contract that all clients
     * compile against.
     */
    public void clearCodeSetCache(Long codeSetId, Bsession bsession) throws Exception;
    public void clearDataCache() throws Exception;
    public String getDataCacheClearTimestamps(Session session) throws Exception;
    public void refreshLangInfoCache(Bsession bsession) throws Exception;
    public void reloadElasticSearchProperties(Bsession bsession) throws Exception;
    public void reloadFormatAttrIdToFormatAttrMap() throws Exception;
    public void removeAssocGroupList(Long profileId) throws Exception;
    public void removeAttrGroup(Long attrGroupId) throws Exception;
    public void removeAttrGroupList(Long profileId) throws Exception;
    public void removeAttrTab(Long attrTabId) throws Exception;
    public void removeAttrTabList(Long profileId) throws Exception;
    public void removeCodeSetAutoCreatesList(Long codeSetId) throws Exception;
    public void removeCodeSetDetailHash(Long codeSetId) throws Exception;
    public void removeCodeSetLevelList(Long codeSetId) throws Exception;
    public void removeCustomCodeSetDetailMap(Long codeSetId) throws Exception;
    /**
     * The two overloads differ by the type of their first argument: a Long profile id selects the
     * DataCache eviction, and a Session selects the RemoteFacade path. A call that passes a
     * literal null as the first argument is ambiguous at compile time.
     */
    public void removeDynamicAssocMap(Long profileId, Long dynControlFmtAttrId) throws Exception;
    public void removeDynamicAssocMap(Session session, Long dynAssocId) throws Exception;
    public void removeExportTemplate(Long templateId) throws Exception;
    public void removeFormatAttrIndustryList(Long profileId) throws Exception;
    public void removeImportTemplate(Long templateId) throws Exception;
    public void removeItemSecurityMap(Long repositoryId) throws Exception;
    public void removeLanguageList() throws Exception;
    public void removeLinkRelationshipList(Long repositoryId) throws Exception;
    public void removeMasterDetail(Long repositoryId) throws Exception;
    public void removeMasterRepositoryCache(Long repositoryId) throws Exception;
    public void removeProfile(Long profileId) throws Exception;
    public void removePropertyList(Long objectId, String objectType) throws Exception;
    public void removeRepositoryAttrNameList(Long repositoryId) throws Exception;
    public void removeRepositoryFmtAttrMappingList(Long repositoryId) throws Exception;
    public void removeUser(Long userId) throws Exception;
    public void removeUserGroups(Long userId) throws Exception;
    public void removeUserLogin(Long userId) throws Exception;
    /**
     * Each log retrieval method takes a full file path and returns the whole file as a UTF-8
     * string; there is no size limit, so the entire log travels in one reply.
     */
    public String retrieveCopyDataLogFile(String logFileName) throws Exception;
    public String retrieveExportLogFile(String logFileName, boolean isExportFile) throws Exception;
    public byte[] retrieveFileInByteArray(String fileName, String fileType) throws Exception;
    public String retrieveImportDynAssocLogFile(String logFileName) throws Exception;
    public String retrieveImportLinksLogFile(String logFileName) throws Exception;
    /**
     * File is Serializable, so the client gets an object naming a path on the server, not the
     * file's contents.
     */
    public File retrieveJobLogFile(String fileName) throws Exception;
    public String retrieveMigrationInLogFile(String logFileName) throws Exception;
    public String retrieveMigrationOutLogFile(String logFileName) throws Exception;
    public String retrievePendingRequestExportLogFile(String logFileName, boolean isExportFile) throws Exception;
    public String retrievePendingRequestImportLogFile(String logFileName) throws Exception;
    public String retrievePendingRequestLogFile(String logFileName) throws Exception;
    public String retrievePublishLogFile(String publishFileName, boolean isPublishFile) throws Exception;
    public String retrieveReplaceAllLogFile(String logFileName) throws Exception;
    public String retrieveSnapshotLogFile(String logFileName) throws Exception;
    public String retrieveSyncInLogFile(String logFileName) throws Exception;
    public String retrieveSyncOutLogFile(String logFileName) throws Exception;
    public String retrieveTextIndexLogFile(String logFileName) throws Exception;
    public String retrieveUpdateAllLogFile(String logFileName) throws Exception;
    public String retrieveValidationLogFile(String logFileName) throws Exception;
    public String retrieveWithdrawLogFile(String logFileName) throws Exception;
    /**
     * jobTypeCode is a string compared with the publish job type code, and any other value is
     * handled as an export.
     */
    public String transmitExportFile(String jobTypeCode, String fileName, Long pubContextId, Long transmissionOptionId, Bsession bsession) throws Exception;
    public void updateCodeSetCache(Long codeSetId, Long codeSetDetailId, String oldCodeToRemove, Bsession bsession) throws Exception;
    public void updateCodeSetDetailHash(BcodeSetDetail codeSetDetail, String oldCodeToRemove) throws Exception;
}
