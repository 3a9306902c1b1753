/*
 * Declares the operations a remote client calls on the stateless server bean. Nearly every
 * operation takes a Session, the type that the two login methods return and that logout takes
 * back. The migration detail lookup and the five file listings take no Session. Every method
 * declares Exception, so any failure on the server reaches the caller as a checked exception it
 * must handle.
 */
package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.webservice.CodeSet;
import com.mitevan.epim.webservice.CodeSetDetail;
import com.mitevan.epim.webservice.EnableTreeNode;
import com.mitevan.epim.webservice.Group;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Language;
import com.mitevan.epim.webservice.Media;
import com.mitevan.epim.webservice.MediaGroup;
import com.mitevan.epim.webservice.MediaReference;
import com.mitevan.epim.webservice.Parameter;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.StyleMap;
import com.mitevan.epim.webservice.Subscription;
import com.mitevan.epim.webservice.TradingPartner;
import com.mitevan.epim.webservice.User;
import java.util.List;
import javax.ejb.Remote;

/**
 * Remote business interface of the stateless bean ServerSSB (EJB module ServerSB of epimServer): sessions, users and groups, trading partners, languages, code sets, jobs, media, subscriptions, taxonomy trees,
 * style maps and publication contexts, custom actions and the listing of migration, link and media files.
 */
@Remote
public interface ServerSSBRemote {

    /**
     * Reports its outcome only as a boolean, while getJobStatus reports a job's state as a String.
     */
    public boolean abortJob(Session session, long jobId) throws Exception;
    public void changeUserPassword(Session session, String oldPassword, String newPassword) throws Exception;
    public void createCodeSetDetail(Session session, long codeSetId, CodeSetDetail codeDetail) throws Exception;
    /**
     * The two createMedia overloads differ only in how the content arrives: as a url string here
     * and as raw bytes in the next. updateMedia and updateMediaContent follow the same pair, and
     * updateMediaMetaData takes no content at all.
     */
    public Media createMedia(Session session, Media media, String url) throws Exception;
    public Media createMedia(Session session, Media media, byte[] byteArray) throws Exception;
    public void createPubContext(Session session, PubContext pubContext) throws Exception;
    public void createStyleMap(Session session, StyleMap styleMap) throws Exception;
    /**
     * Unlike the other create operations, which return nothing or the created Media, this one
     * returns a Long.
     */
    public Long createSubscription(Session session, Subscription subscriptionVO) throws Exception;
    public void deleteCodeSetDetail(Session session, long codeSetId, String code) throws Exception;
    public void deleteMedia(Session session, long mediaId) throws Exception;
    public void deletePubContext(Session session, long pubContextId) throws Exception;
    public void deleteStyleMap(Session session, long styleMapId) throws Exception;
    public void deleteSubscription(Session session, long subscriptionId) throws Exception;
    /**
     * The action's parameters travel as one JSON text, as makeCustomJob's do, and the result comes
     * back as a single String.
     */
    public String doCustomAction(Session session, String customActionClasspath, String customActionParametersJSON) throws Exception;
    /**
     * The procedure's parameters come as a Parameter array, with tagNames as a separate String
     * array and resultSetFlag as a long. The whole result comes back as one String.
     */
    public String executeStoredProcedure(Session session, String spName, String spReturnType, long resultSetFlag, Parameter[] spParameters, String[] tagNames) throws Exception;
    public KeyValuePair[] getAttributeSpecialFunctionIndicators(Session session) throws Exception;
    public CodeSet getCodeSet(Session session, long codeSetId) throws Exception;
    /**
     * getCodeSetDetail is overloaded: a code set is named by its name here and by its id in the
     * next two, and the last of them adds the getProperties flag that the others lack.
     */
    public CodeSetDetail[] getCodeSetDetail(Session session, String sCodeSetName) throws Exception;
    public CodeSetDetail[] getCodeSetDetail(Session session, long codeSetId) throws Exception;
    public CodeSetDetail[] getCodeSetDetail(Session session, long codeSetId, boolean getProperties) throws Exception;
    public CodeSetDetail getCodeSetDetailByCode(Session session, long codeSetId, String code) throws Exception;
    public CodeSet[] getCodeSetList(Session session) throws Exception;
    public TradingPartner[] getCustomerList(Session session) throws Exception;
    public TradingPartner[] getCustomerListBySupplierGLN(Session session, String supplierGLN) throws Exception;
    public KeyValuePair[] getEnableAttributeSettings(Session session, long repositoryId) throws Exception;
    public EnableTreeNode[] getEnableTree(Session session, EnableTreeNode tree) throws Exception;
    /**
     * The two getEnableTreeSegment overloads differ only in how they name the node: by value here
     * and by id in the next. start, end and the two indicators go as longs in both.
     */
    public EnableTreeNode[] getEnableTreeSegment(Session session, Repository repository, String taxonomyName, String nodeValue, long uncategorizedInd, long activeInd, long start, long end) throws Exception;
    public EnableTreeNode[] getEnableTreeSegment(Session session, Repository repository, String taxonomyName, long nodeId, long uncategorizedInd, long activeInd, long start, long end) throws Exception;
    public Group[] getGroupList(Session session) throws Exception;
    public Group[] getGroupsByUser(Session session, String login) throws Exception;
    public CodeSetDetail[] getHierarchySegment(Session session, String taxonomyName, long nodeId) throws Exception;
    public String getJobStatus(Session session, long jobId) throws Exception;
    public Language[] getLanguageList(Session session) throws Exception;
    /**
     * As with getCodeSetDetail, the parent code set is given by name here and by id in the next
     * overload.
     */
    public CodeSetDetail[] getLowerLevelCodeSetDetail(Session session, String parentCodeSetName, String parentCodeValue) throws Exception;
    public CodeSetDetail[] getLowerLevelCodeSetDetail(Session session, long codeSetId, String parentCodeValue) throws Exception;
    public byte[] getMediaContent(Session session, long mediaId) throws Exception;
    public MediaGroup[] getMediaGroupList(Session session) throws Exception;
    public MediaReference[] getMediaReferenceList(Session session, long mediaId) throws Exception;
    /**
     * Takes no Session, only the names of a migration specification file and a zip file. Returns
     * the BmigrationObj list type that MigrationEngine reads and writes.
     */
    public List<BmigrationObj> getMigrationDetailList(String msfName, String zipName) throws Exception;
    public KeyValuePair[] getProductTaxonomyNodes(Session session, Repository repository, long[] itemIdArray, String taxonomyName) throws Exception;
    public PubContext[] getPubContextList(Session session, long pubContextGroupId, long getDetailInd) throws Exception;
    public CodeSetDetail getSingleCodeSetCodeDetail(Session session, long codeSetId, String codeValue, boolean getProperties) throws Exception;
    public StyleMap[] getStyleMapList(Session session, long getDetailInd) throws Exception;
    public Subscription[] getSubscriptionList(Session session) throws Exception;
    public TradingPartner[] getSupplierList(Session session) throws Exception;
    public User[] getUserList(Session session) throws Exception;
    public User[] getUsersByGroup(Session session, String groupName) throws Exception;
    /**
     * The five listing methods take no Session and return plain names as Strings.
     */
    public List<String> listLinkFiles() throws Exception;
    public List<String> listMediaDirectories() throws Exception;
    public List<String> listMediaFiles() throws Exception;
    public List<String> listMigrationFiles() throws Exception;
    public List<String> listMigrationSpecificationFiles() throws Exception;
    /**
     * Both logins return the Session that the other operations take. This one identifies the user
     * by a GID and a source application instead of a password, and both logins carry a language
     * and external session information.
     */
    public Session loginByGIDWithExternalSessionInfo(String userName, String gid, String sourceApplication, boolean allowExpireIndicator, String language, String externalSessionInfo) throws Exception;
    public Session loginWithExternalSessionInfo(String username, String password, boolean allowexpire, String language, String externalSessionInfo) throws Exception;
    public void logout(Session session) throws Exception;
    /**
     * Returns a long, the type that abortJob and getJobStatus take as jobId. blockingLevel is an
     * int, and the job's parameters travel as one JSON text.
     */
    public long makeCustomJob(Session session, String customJobSubType, String customjobClasspath, int blockingLevel, String customJobParametersJSON, String masterRepositoryName, String userNameOfSubmitter) throws Exception;
    public CodeSetDetail[] searchCodeSetDetail(Session session, long codeSetId, String searchValue, String searchMethod) throws Exception;
    public Media[] searchMedia(Session session, String criteria) throws Exception;
    public void subscribeSubscription(Session session, long subscriptionId) throws Exception;
    public void unsubscribeSubscription(Session session, long subscriptionId) throws Exception;
    public void updateCodeSetDetail(Session session, long codeSetId, String code, CodeSetDetail codeDetail) throws Exception;
    public Media updateMedia(Session session, Media media, String url) throws Exception;
    public Media updateMedia(Session session, Media media, byte[] byteArray) throws Exception;
    public Media updateMediaContent(Session session, long mediaId, String url) throws Exception;
    public Media updateMediaContent(Session session, long mediaId, byte[] byteArray) throws Exception;
    public Media updateMediaMetaData(Session session, Media media) throws Exception;
    public void updatePubContext(Session session, PubContext pubContext) throws Exception;
    public void updateStyleMap(Session session, StyleMap styleMap) throws Exception;
    public void updateSubscription(Session session, Subscription subscriptionVO) throws Exception;
    /**
     * Sends only a status as an int with an error message, where updateSubscription sends the
     * whole Subscription object.
     */
    public void updateSubscriptionState(Session session, long subscriptionId, int status, String errorMessage) throws Exception;
}
