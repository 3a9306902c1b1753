/*
 * Declares the remote contract through which clients reach repository operations. Every method
 * takes the caller's Session first except getItemIdsBySavedSetId and getItemIdsBySavedSetName, and
 * every method declares a plain Exception, so a caller cannot tell kinds of failure apart by type.
 * Because this is a @Remote interface, arguments and results cross the boundary by value, so
 * changes the server makes to a passed SavedSet, PendRequest or Repository never reach the
 * caller's own object. Several operations come as overloads that add trailing parameters. Several
 * others take one parameter string instead of typed arguments.
 */
package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.webservice.AttrCodeSetMapping;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.Domain;
import com.mitevan.epim.webservice.DomainView;
import com.mitevan.epim.webservice.ImportConfig;
import com.mitevan.epim.webservice.ItemHistory;
import com.mitevan.epim.webservice.ItemHistoryDiff;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.PendRequest;
import com.mitevan.epim.webservice.PendRequestValidationResult;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.PubContextGroup;
import com.mitevan.epim.webservice.RelationMetaData;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.RepositoryGroup;
import com.mitevan.epim.webservice.RepositoryLink;
import com.mitevan.epim.webservice.RepositoryViewMapping;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.UserPreference;
import javax.ejb.Remote;

/**
 * Remote business interface of the stateless bean RepositorySSB (EJB module RepositorySB of epimServer): repositories and their metadata, saved sets, pending requests, item history and the background jobs
 * (sync-in, export, validation, promotion, publication).
 */
@Remote
public interface RepositorySSBRemote {

    /**
     * Items are given by id only and the call returns nothing. A caller that needs the membership
     * afterwards must query it again, for example through getItemIdsBySavedSetId;
     * removeItemsFromSavedSet works the same way.
     */
    public void addItemsToSavedSet(Session session, SavedSet savedSet, long[] itemIdList) throws Exception;
    public String createCSVFromTable(Session session, String tableName) throws Exception;
    /**
     * Both this method and updatePendingRequest answer with a PendRequestValidationResult. A
     * caller must inspect that returned result as well as handle a thrown Exception.
     */
    public PendRequestValidationResult createPendingRequest(Session session, PendRequest pendingRequest) throws Exception;
    /**
     * Returns a long, and getSavedSet and getItemIdsBySavedSetId take a saved set by a long id.
     * The set passed in is not updated on the caller's side, because remote arguments are copies.
     */
    public long createSavedSet(Session session, SavedSet saveset) throws Exception;
    public void deletePendingRequest(Session session, PendRequest pendRequest) throws Exception;
    /**
     * Takes the job by its numeric id and answers with a String. The same holds for publish, which
     * instead starts from names, a spec and a schedule.
     */
    public String deletePublication(Session session, long jobId) throws Exception;
    public void deleteSavedSet(Session session, SavedSet saveset) throws Exception;
    /**
     * Takes the saved set by name together with a repository name, while getItemIdsBySavedSetName
     * takes the repository by numeric id.
     */
    public boolean doesSavedSetExist(Session session, String savedSetName, String repName) throws Exception;
    public long export(Session session, String parmString) throws Exception;
    public long exportPendingRequest(Session session, Repository rep, String effectiveDateFrom, String effectiveDateTo, String expirationDateFrom, String expirationDateTo, long createdBy, String appliedStatusCode) throws Exception;
    /**
     * The three exportRepository overloads grow by trailing parameters: the second adds a saved
     * set id and the third an output format id. exportRepositorySplitFileOption extends the third
     * by one more long under a new name, so a call that needs the split option must use that name.
     */
    public long exportRepository(Session session, Repository rep, UserPreference userPref, SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag) throws Exception;
    public long exportRepository(Session session, Repository rep, UserPreference userPref, SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag, long savedSetId) throws Exception;
    public long exportRepository(Session session, Repository rep, UserPreference userPref, SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag, long savedSetId, long outputFormatId) throws Exception;
    public long exportRepositorySplitFileOption(Session session, Repository rep, UserPreference userPref, SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag, long savedSetId, long outputFormatId, long splitFileOption) throws Exception;
    public long genRetailProds(Session session, String parmString) throws Exception;
    public ImportConfig[] getAllImportConfigList(Session session) throws Exception;
    public AttrCodeSetMapping[] getAttrCodeSetMapping(Session session, String repositoryName, long typeCode) throws Exception;
    public RepositoryLink[] getChildRepositoryLinkList(Session session, Repository rep) throws Exception;
    public Repository[] getDamUseRepositoryList(Session session) throws Exception;
    public Domain[] getDomainList(Session session) throws Exception;
    public DomainView getDomainView(Session session, long domainId) throws Exception;
    public DomainView[] getDomainViewList(Session session, long domainId) throws Exception;
    /**
     * getItemHistoryList returns entries of the same ItemHistory type that this method returns one
     * at a time, and getItemHistoryAttrDiffList compares two of them.
     */
    public ItemHistory getItemHistory(Session session, Repository rep, long itemHistoryId) throws Exception;
    public ItemHistoryDiff[] getItemHistoryAttrDiffList(Session session, ItemHistory firstItem, ItemHistory secondItem, boolean modifiedAttrsOnly) throws Exception;
    public ItemHistory[] getItemHistoryList(Session session, Repository rep, long itemId, String beginDateRange, String endDateRange, long lastUpdateBy, long formatAttrId) throws Exception;
    /**
     * This method and getItemIdsBySavedSetName take the Session as their last parameter, unlike
     * the rest of the interface. Calls written by analogy with the other methods will not compile.
     */
    public long[] getItemIdsBySavedSetId(long savedSetId, Session session) throws Exception;
    public long[] getItemIdsBySavedSetName(String savedSetName, long repositoryId, Session session) throws Exception;
    public PendRequest[] getItemPendingRequestList(Session session, long itemId, String effectiveDateFrom, String effectiveDateTo, String expirationDateFrom, String expirationDateTo, long createdBy, String appliedStatusCode) throws Exception;
    public ItemHistoryDiff[] getMostRecentItemHistoryAttrDiffList(Session session, long itemId, boolean modifiedAttrsOnly) throws Exception;
    public RepositoryLink[] getParentRepositoryLinkList(Session session, Repository rep) throws Exception;
    public PubContext getPubContextByName(Session session, String pTaxonomyName) throws Exception;
    public PubContextGroup[] getPubContextGroupList(Session session) throws Exception;
    public PubContext[] getPubContextListForRepository(Session session, long repoId) throws Exception;
    public PubContext[] getPublicationContextList(Session session, long codeSetId, long repositoryId) throws Exception;
    public RelationMetaData[] getRelationMetaDataList(Session session, String pRepositoryName, String cRepositoryName) throws Exception;
    public Attribute[] getRepositoryAttributeList(Session session, Repository rep) throws Exception;
    public Repository getRepositoryById(Session session, long repositoryId) throws Exception;
    /**
     * Besides the name, a boolean master indicator must be passed, whereas getRepositoryById needs
     * only the id.
     */
    public Repository getRepositoryByName(Session session, String repositoryName, boolean isMasterIndicator) throws Exception;
    public RepositoryGroup[] getRepositoryGroupList(Session session) throws Exception;
    public Repository[] getRepositoryList(Session session) throws Exception;
    public Repository[] getRepositoryListByGroupName(Session session, String repositoryGroupName) throws Exception;
    public long[] getRepositoryPendingRequestItemsList(Session session, Repository rep, String effectiveDateFrom, String effectiveDateTo, String expirationDateFrom, String expirationDateTo, long createdBy, String appliedStatusCode) throws Exception;
    public SavedSet getSavedSet(Session session, long savedSetId) throws Exception;
    /**
     * getSavedSetList is overloaded on its second argument. A literal number or an int variable
     * reaches the sharedInd overload, and a literal null reaches this Repository overload, since
     * null cannot be an int.
     */
    public SavedSet[] getSavedSetList(Session session, Repository repsotiory) throws Exception;
    public SavedSet[] getSavedSetList(Session session, int sharedInd) throws Exception;
    public Attribute[] getUserPreferenceAttributeList(Session session, UserPreference userPref) throws Exception;
    public UserPreference getUserPreferenceByName(Session session, Repository rep, String userPreferenceName) throws Exception;
    public UserPreference[] getUserPreferenceList(Session session, Repository rep) throws Exception;
    public RepositoryViewMapping[] getViewMappingList(Session session, Repository rep, boolean validOnlyIndicator) throws Exception;
    public Attribute[] getViewMetaData(Session session, String viewName) throws Exception;
    /**
     * Parent and child repositories are passed as separate Repository objects, ahead of the file
     * settings. parentFlds and childFlds are plain strings whose format this signature does not
     * fix.
     */
    public long importLink(Session session, Repository repositoryRepParent, Repository repositoryRepChild, String fileName, String fileDelimiter, String fileTextQualifier, long fileStartRow, long fileStopRow, long linkId, String parentFlds, String childFlds) throws Exception;
    public long importPendingRequest(Session session, Repository rep, String fileName, String transactionTypeCode) throws Exception;
    public void pendingRequestWorkflowSend(Session session, Repository rep, long taskId, KeyValuePair[] workflowDataGlobal, String[] processTokenList) throws Exception;
    public KeyValuePair[] promoteFromSavedSet(Session session, String parmString) throws Exception;
    public long promoteToProduction(Session session, String parmString) throws Exception;
    public long promotionRollbackFromSavedSet(Session session, String parmString) throws Exception;
    public String publish(Session session, String publishName, String publishInputFQName, String publishSpec, String publishSchedule) throws Exception;
    public void removeItemsFromSavedSet(Session session, SavedSet savedSet, long[] itemIdList) throws Exception;
    public void savedSetWorkflowSend(Session session, Repository rep, long taskId, KeyValuePair[] workflowDataGlobal, String[] processTokenList) throws Exception;
    /**
     * Answers with one String rather than the arrays of web service types that the other lookups
     * return, so the caller must parse the result.
     */
    public String searchViewData(Session session, String viewName, SearchCondition[] searchConds, boolean isAnd, String[] projections, long start, long end) throws Exception;
    /**
     * repositoryId is a boxed Long here, as are the view ids of syncInRepository and
     * syncInWithSavedSetRepository. Callers can therefore pass null where other methods require a
     * primitive long.
     */
    public long snapshotSavedSet(Session session, Long repositoryId, String savedSetName) throws Exception;
    public long syncIn(Session session, String parmString) throws Exception;
    public long syncInRepository(Session session, Long viewId, Repository rep) throws Exception;
    public long syncInWithSavedSetRepository(Session session, Long viewId, Repository rep, String savedSetName) throws Exception;
    public long syncOutRepository(Session session, Repository rep, boolean transmitIndicator) throws Exception;
    public PendRequestValidationResult updatePendingRequest(Session session, PendRequest pendingRequest) throws Exception;
    public void updateSavedSet(Session session, SavedSet saveset) throws Exception;
    /**
     * validate, validateRepository and validateRepositoryOption all return a long.
     * validateRepositoryOption adds a numeric action to the repository form.
     */
    public long validate(Session session, String params) throws Exception;
    public long validateRepository(Session session, Repository rep) throws Exception;
    public long validateRepositoryOption(Session session, Repository rep, long action) throws Exception;
}
