/*
 * Declares the remote operations of a product-information web service as a java.rmi.Remote
 * interface, so each method declares RemoteException for transport failures. The four login
 * methods are the only ones here that return a Session, and every other method takes a Session as
 * a parameter. Most calls name their target with a Repository object. Item and attribute data
 * travel as KeyValuePair arrays. Search and query results come back either as long arrays of item
 * ids or as a String page sized by a page size and a page number or start offset. Media content is
 * passed as a javax.activation DataHandler attachment or as a content URL string.
 */
package com.mitevan.epim.webservice;

import com.mitevan.epim.webservice.holders.MediaHolder;

import javax.activation.DataHandler;

/**
 * ServerServiceLocator returns a ServerSoapBindingStub as this type, so each call made through
 * that stub goes to the endpoint address the locator held when the stub was built.
 */
public interface Server extends java.rmi.Remote {
	/**
	 * Takes a user id and password, a flag allowing more than one login for the same user, and a
	 * user domain id, and returns the Session that the other calls here take.
	 */
	public Session login(java.lang.String userId, java.lang.String pwd, boolean allowMultiLoginUser, java.lang.String userDomainId) throws java.rmi.RemoteException;
	/**
	 * Same inputs as login plus an externalSessionInformation string carried with the new session.
	 */
	public Session loginWithExternalSessionInfo(java.lang.String userId, java.lang.String pwd, boolean allowMultiLoginUser, java.lang.String userDomainId, java.lang.String externalSessionInformation) throws java.rmi.RemoteException;
	/**
	 * Logs in by gid instead of user id and adds a connectorId; otherwise it matches login, and
	 * the next method adds externalSessionInformation in the same way.
	 */
	public Session loginByGID(java.lang.String gid, java.lang.String pwd, java.lang.String connectorId, boolean allowMultiLoginUser, java.lang.String userDomainId) throws java.rmi.RemoteException;
	public Session loginByGIDWithExternalSessionInfo(java.lang.String gid, java.lang.String pwd, java.lang.String connectorId, boolean allowMultiLoginUser, java.lang.String userDomainId, java.lang.String externalSessionInformation) throws java.rmi.RemoteException;
	/**
	 * Takes the Session from one of the login methods; nothing else in this interface produces a
	 * Session.
	 */
	public void logout(Session session) throws java.rmi.RemoteException;
    /**
     * Both the old and the new password are passed, so the change is made against the given
     * session's user.
     */
    public void changeUserPassword(Session session, java.lang.String oldPwd, java.lang.String newPwd) throws java.rmi.RemoteException;
    /**
     * The two booleans select separately whether the format-id lookup and the attribute-id lookup
     * are reloaded.
     */
    public void reloadFormatAttrMap(Session session, boolean reloadFmtIdLookup, boolean reloadAttrIdLookup) throws java.rmi.RemoteException;
    /**
     * Cache names arrive as one String rather than an array, together with a long sync timestamp;
     * getDataCacheClearTimestamps returns its answer as a single String too.
     */
    public void clearDataCache(Session session, java.lang.String dataCacheNames, long cacheSyncTimeStamp) throws java.rmi.RemoteException;
	public java.lang.String getDataCacheClearTimestamps(Session session) throws java.rmi.RemoteException;
	/**
	 * Runs a named procedure in a named schema with a Parameter array; resultType is a long code
	 * and outputSeq lists the output names, and the result comes back as a String.
	 */
	public java.lang.String executeStoredProcedure(Session session, java.lang.String procName, java.lang.String schemaName, long resultType, Parameter[] params, java.lang.String[] outputSeq) throws java.rmi.RemoteException;
    /**
     * includeOutput is a boolean switch on the mapping list for the given repository.
     */
    public RepositoryViewMapping[] getViewMappingList(Session session, Repository repository, boolean includeOutput) throws java.rmi.RemoteException;
	/**
	 * The parent and child link lists take the repository from opposite sides of the link;
	 * getRelationMetaDataList pairs a parent and a child configuration by name.
	 */
	public RepositoryLink[] getParentRepositoryLinkList(Session session, Repository parentRepository) throws java.rmi.RemoteException;
	public RepositoryLink[] getChildRepositoryLinkList(Session session, Repository childRepository) throws java.rmi.RemoteException;
	public RelationMetaData[] getRelationMetaDataList(Session session, java.lang.String parentConfigName, java.lang.String childConfigName) throws java.rmi.RemoteException;	
	/**
	 * Returns one page as a String, chosen by pageSize and pgNum; the Pub variant on the next line
	 * has no outputSeq parameter.
	 */
	public java.lang.String searchItemWithLinkRelationship(Session session, Repository rep, SearchCondition[] searchCondition, SortCondition[] sortCondition, boolean versionSearchType, java.lang.String[] outputSeq, long pageSize, long pgNum) throws java.rmi.RemoteException;
	public java.lang.String searchItemWithLinkRelationshipPub(Session session, Repository rep, SearchCondition[] searchCondition, SortCondition[] sortCondition, boolean versionSearchType, long pageSize, long pgNum) throws java.rmi.RemoteException;
	/**
	 * Adds or removes children under parentId for the named child configuration, with item ids
	 * passed as KeyValuePair entries; removeLinkRelationshipItems identifies its targets by
	 * sequence-number strings instead.
	 */
	public java.lang.String addManualLinkRelationshipItems(Session session, Repository rep, long parentId, java.lang.String childConfigName, boolean userOnlyFlag, KeyValuePair[] itemIds) throws java.rmi.RemoteException;
	public java.lang.String removeManualLinkRelationshipItems(Session session, Repository rep, long parentId, java.lang.String childConfigName, boolean userOnlyFlag, KeyValuePair[] itemIds) throws java.rmi.RemoteException;
	public java.lang.String removeLinkRelationshipItems(Session session, Repository rep, long parentId, java.lang.String childConfigName, java.lang.String[] seqNums) throws java.rmi.RemoteException;
	/**
	 * Takes item ids as KeyValuePair entries like the add and remove calls, while sortItems takes
	 * a keyword array for a whole repository.
	 */
	public java.lang.String sortLinkRelationshipItems(Session session, Repository rep, long parentId, java.lang.String childConfigName, boolean userOnlyFlag, KeyValuePair[] itemIds) throws java.rmi.RemoteException;
	public java.lang.String sortItems(Session session, Repository rep, KeyValuePair[] keyword) throws java.rmi.RemoteException;
	/**
	 * Each sync-in and generation call returns a long; the saved-set form adds a table name to the
	 * table id and repository.
	 */
	public long syncInRepository(Session session, long tableId, Repository repository) throws java.rmi.RemoteException;
	public long syncInWithSavedSetRepository(Session session, long tableId, Repository repository, java.lang.String tableName) throws java.rmi.RemoteException;
	public long syncIn(Session session, java.lang.String importConfigName) throws java.rmi.RemoteException;
	public long genRetailProds(Session session, java.lang.String importConfigName) throws java.rmi.RemoteException;
	/**
	 * Links a parent and a child repository under linkName, using two condition strings and the id
	 * range firstId to lastId. resetLinkFlag is a long rather than a boolean, and the third-party
	 * name and extended property are free strings.
	 */
	public long importLink(Session session, Repository parentRep, Repository childRep, java.lang.String linkName, java.lang.String cond1, java.lang.String cond2, long firstId, long lastId, long resetLinkFlag, java.lang.String thirdPartyName, java.lang.String extendedProperty) throws java.rmi.RemoteException;
	/**
	 * The async flag is a parameter of the call, and a long is returned in either case.
	 */
	public long syncOutRepository(Session session, Repository rep, boolean async) throws java.rmi.RemoteException;
	public long validateRepository(Session session, Repository rep) throws java.rmi.RemoteException;
	public long validateRepositoryOption(Session session, Repository rep, long valId) throws java.rmi.RemoteException;
	/**
	 * validate and export take a configuration name rather than a Repository and return a long.
	 */
	public long validate(Session session, java.lang.String valConfigName) throws java.rmi.RemoteException;
	public long export(Session session, java.lang.String exportConfigName) throws java.rmi.RemoteException;
	/**
	 * Each following export variant keeps these parameters and adds more: pid, then a split-file
	 * option and split count, or an extra id for output options.
	 */
	public long exportRepository(Session session, Repository repository, UserPreference userPreference, SearchCondition[] searchCondition, boolean includeCkOut, java.lang.String[] outputSeq, long tableId) throws java.rmi.RemoteException;
	public long exportRepositoryBySavedSet(Session session, Repository repository, UserPreference userPreference, SearchCondition[] searchCondition, boolean includeCkOut, java.lang.String[] outputSeq, long pid, long tableId) throws java.rmi.RemoteException;
	public long exportRepositoryBySavedSetSplitFileOption(Session session, Repository repository, UserPreference userPreference, SearchCondition[] searchCondition, boolean includeCkOut, java.lang.String[] outputSeq, long pid, long tableId, long splitFileOption, long splitCount) throws java.rmi.RemoteException;
	public long exportRepositoryOutputOptions(Session session, Repository repository, UserPreference userPreference, SearchCondition[] searchCondition, boolean includeCkOut, java.lang.String[] outputSeq, long pid, long tableId, long id) throws java.rmi.RemoteException;
	/**
	 * Both pending-request transfers name their file by string; export also takes a from and to
	 * date as strings and a table id.
	 */
	public long exportPendingRequest(Session session, Repository repository, java.lang.String exportParameters, java.lang.String parameterMustBeBlank, java.lang.String exportFromDate, java.lang.String exportToDate, long tableId, java.lang.String exportFileName) throws java.rmi.RemoteException;
	public long importPendingRequest(Session session, Repository repository, java.lang.String importFileName, java.lang.String parameterMustBeBlank) throws java.rmi.RemoteException;
	/**
	 * Both take a long jobId; status comes back as a String and abortJob reports its outcome as a
	 * boolean.
	 */
	public java.lang.String getJobStatus(Session session, long jobId) throws java.rmi.RemoteException;
	public boolean abortJob(Session session, long jobId) throws java.rmi.RemoteException;
	/**
	 * Supplier and customer lists take only the session; the GLN variant adds a GLN code string as
	 * its filter argument.
	 */
	public TradingPartner[] getSupplierList(Session session) throws java.rmi.RemoteException;
	public TradingPartner[] getCustomerList(Session session) throws java.rmi.RemoteException;
	public TradingPartner[] getCustomerListBySupplierGLN(Session session, java.lang.String glnCode) throws java.rmi.RemoteException;
	/**
	 * getGroupsByUser looks groups up by user name string, not by a User object.
	 */
	public Group[] getGroupList(Session session) throws java.rmi.RemoteException;
	public Group[] getGroupsByUser(Session session, java.lang.String userName) throws java.rmi.RemoteException;
	public RepositoryGroup[] getRepositoryGroupList(Session session) throws java.rmi.RemoteException;
	public Domain[] getDomainList(Session session) throws java.rmi.RemoteException;
	/**
	 * Views are listed per domain by domainId, while getDomainView fetches one view by its own
	 * domainViewId.
	 */
	public DomainView[] getDomainViewList(Session session, long domainId) throws java.rmi.RemoteException;
	public DomainView getDomainView(Session session, long domainViewId) throws java.rmi.RemoteException;
	public PubContextGroup[] getPubContextGroupList(Session session) throws java.rmi.RemoteException;
	public Language[] getLanguageList(Session session) throws java.rmi.RemoteException;
	public Repository[] getRepositoryList(Session session) throws java.rmi.RemoteException;
	public Repository[] getDamUseRepositoryList(Session session) throws java.rmi.RemoteException;
	public ImportConfig[] getAllImportConfigList(Session session) throws java.rmi.RemoteException;
	/**
	 * Saved sets are listed per Repository, or across all repositories by an int type id, and
	 * single ones are fetched by long id.
	 */
	public SavedSet[] getSavedSetList(Session session, Repository repository) throws java.rmi.RemoteException;
	public SavedSet[] getAllSavedSetList(Session session, int savedSetTypeId) throws java.rmi.RemoteException;
	public SavedSet getSavedSet(Session session, long savedSetId) throws java.rmi.RemoteException;
	/**
	 * Unlike most calls, the repository here is a plain String, paired with the saved set name,
	 * and the result is a boolean.
	 */
	public boolean doesSavedSetExist(Session session, java.lang.String rep, java.lang.String savedSetName) throws java.rmi.RemoteException;
	public void updateSavedSet(Session session, SavedSet selectedSavedSet) throws java.rmi.RemoteException;
	/**
	 * createSavedSet returns a long for the new set, while update and delete take the SavedSet
	 * object itself.
	 */
	public long createSavedSet(Session session, SavedSet newSavedSet) throws java.rmi.RemoteException;
	public void deleteSavedSet(Session session, SavedSet selectedSavedSet) throws java.rmi.RemoteException;
	/**
	 * Item membership changes take a long array of item ids for the selected set.
	 */
	public void addItemsToSavedSet(Session session, SavedSet selectedSavedSet, long[] itemIdList) throws java.rmi.RemoteException;
	public void removeItemsFromSavedSet(Session session, SavedSet selectedSavedSet, long[] itemIdList) throws java.rmi.RemoteException;
	/**
	 * Sends a saved set through workflow to recipients given as KeyValuePair entries with the
	 * message body as a String array.
	 */
	public void savedSetWorkflowSend(Session session, Repository rep, long savedSetId, KeyValuePair[] user, java.lang.String[] msgBody) throws java.rmi.RemoteException;
	/**
	 * These two take the Session last, unlike the rest; the by-name form gives the repository as a
	 * long rather than a Repository object.
	 */
	public long[] getItemIdsBySavedSetId(long savedSetId, Session session) throws java.rmi.RemoteException;
	public long[] getItemIdsBySavedSetName(java.lang.String savedSetName, long repository, Session session) throws java.rmi.RemoteException;
	/**
	 * The per-item form returns PendRequest objects, while the repository form on the next line
	 * returns a long array of item ids for the same export filters.
	 */
	public PendRequest[] getItemPendingRequestList(Session session, long itemId, java.lang.String exportParameters, java.lang.String parameterMustBeBlank, java.lang.String exportFromDate, java.lang.String exportToDate, long tableId, java.lang.String exportFileName) throws java.rmi.RemoteException;
	public long[] getRepositoryPendingRequestItemsList(Session session, Repository rep, java.lang.String exportParameters, java.lang.String parameterMustBeBlank, java.lang.String exportFromDate, java.lang.String exportToDate, long tableId, java.lang.String exportFileName) throws java.rmi.RemoteException;
	/**
	 * Create and update return a PendRequestValidationResult, while delete returns nothing.
	 */
	public PendRequestValidationResult updatePendingRequest(Session session, PendRequest pendingRequest) throws java.rmi.RemoteException;
	public PendRequestValidationResult createPendRequest(Session session, PendRequest pendingRequest) throws java.rmi.RemoteException;
	public void deletePendingRequest(Session session, PendRequest pendingRequest) throws java.rmi.RemoteException;
	/**
	 * Takes a long pendSetId with the same recipient and message-body shape as
	 * savedSetWorkflowSend.
	 */
	public void pendingRequestWorkflowSend(Session session, Repository rep, long pendSetId, KeyValuePair[] user, java.lang.String[] msgBody) throws java.rmi.RemoteException;
	public Repository[] getRepositoryListByGroupName(Session session, java.lang.String groupName) throws java.rmi.RemoteException;
    /**
     * The by-name lookup takes an includeInactive flag; the by-id lookup on the next line has
     * none.
     */
    public Repository getRepositoryByName(Session session, java.lang.String repositoryName, boolean includeInactive) throws java.rmi.RemoteException;
    public Repository getRepositoryById(Session session, long repositoryId) throws java.rmi.RemoteException;
	public Attribute[] getRepositoryAttributeList(Session session, Repository repository) throws java.rmi.RemoteException;
	public User[] getUserList(Session session) throws java.rmi.RemoteException;
	public User[] getUsersByGroup(Session session, java.lang.String groupName) throws java.rmi.RemoteException;
	/**
	 * getUserPreferenceList lists the preferences of one repository, and getUserPreferenceByName
	 * picks one preference by name within that repository.
	 */
	public UserPreference[] getUserPreferenceList(Session session, Repository repository) throws java.rmi.RemoteException;
	public UserPreference getUserPreferenceByName(Session session, Repository repository, java.lang.String userPrefName) throws java.rmi.RemoteException;
	public Attribute[] getUserPreferenceAttributeList(Session session, UserPreference userPref) throws java.rmi.RemoteException;
    public CodeSet getCodeSet(Session session, long codeSetId) throws java.rmi.RemoteException;
    public CodeSet[] getCodeSetList(Session session) throws java.rmi.RemoteException;
    /**
     * getCodeSetDetail has no includeInactive flag, while the Option forms that follow take it
     * explicitly.
     */
    public CodeSetDetail[] getCodeSetDetail(Session session, long codeSetId) throws java.rmi.RemoteException;
    public CodeSetDetail[] getCodeSetDetailOption(Session session, long codeSetId, boolean includeInactive) throws java.rmi.RemoteException;
    /**
     * Single-detail lookups are keyed by the string primary key within the code set given by
     * codeSetId.
     */
    public CodeSetDetail getSingleCodeSetDetailOption(Session session, long codeSetId, java.lang.String codeSetDetailPrimKey, boolean includeInactive) throws java.rmi.RemoteException;
    public CodeSetDetail getCodeSetDetailByCode(Session session, long codeSetId, java.lang.String codeSetDetailPrimKey) throws java.rmi.RemoteException;
    /**
     * Searches the details of one code set for searchText within the field named by fieldName.
     */
    public CodeSetDetail[] searchCodeSetDetail(Session session, long codeSetId, java.lang.String searchText, java.lang.String fieldName) throws java.rmi.RemoteException;    
    public CodeSetDetail[] getCodeSetDetailByName(Session session, java.lang.String codeSetName) throws java.rmi.RemoteException;
    /**
     * Lower-level details are found under a parent primary key, by code set id here or by code set
     * name on the next line.
     */
    public CodeSetDetail[] getLowerLevelCodeSetDetail(Session session, long codeSetId, java.lang.String codeSetDetailPrimKey) throws java.rmi.RemoteException;
    public CodeSetDetail[] getLowerLevelCodeSetDetailByName(Session session, java.lang.String codeSetName, java.lang.String codeSetDetailPrimKey) throws java.rmi.RemoteException;
    public void createCodeSetDetail(Session session, long codeSetId, CodeSetDetail newCodeSetDetail) throws java.rmi.RemoteException;
    /**
     * Takes the original primary key alongside the new detail object, so the old key is passed
     * separately from whatever newCodeSetDetail holds.
     */
    public void updateCodeSetDetail(Session session, long codeSetId, java.lang.String originalPrimKey, CodeSetDetail newCodeSetDetail) throws java.rmi.RemoteException;
    public void deleteCodeSetDetail(Session session, long codeSetId, java.lang.String codeSetDetailPrimKey) throws java.rmi.RemoteException;
    /**
     * The mapping is queried by repository name string and code set id.
     */
    public AttrCodeSetMapping[] getAttrCodeSetMapping(Session session, java.lang.String repositoryName, long codeSetId) throws java.rmi.RemoteException;
	/**
	 * Style maps are created and updated from the object but deleted by a long id, and listed per
	 * schemaId.
	 */
	public void createStyleMap(Session session, StyleMap styleMap) throws java.rmi.RemoteException;
	public void updateStyleMap(Session session, StyleMap styleMap) throws java.rmi.RemoteException;
	public void deleteStyleMap(Session session, long styleMapId) throws java.rmi.RemoteException;
	public StyleMap[] getStyleMapList(Session session, long schemaId) throws java.rmi.RemoteException;
	/**
	 * Publication contexts follow the same pattern; delete takes a pubSchemaId and the list takes
	 * a store id and a version id.
	 */
	public void createPubContext(Session session, PubContext pubContext) throws java.rmi.RemoteException;
	public void updatePubContext(Session session, PubContext pubContext) throws java.rmi.RemoteException;
	public void deletePubContext(Session session, long pubSchemaId) throws java.rmi.RemoteException;
	public PubContext[] getPubContextList(Session session, long storeId, long versionId) throws java.rmi.RemoteException;
	/**
	 * Snapshots one saved set under a name and returns a long; the promotion calls that follow are
	 * each driven by a name string.
	 */
	public long snapshotSavedSet(Session session, long savedSetId, java.lang.String snapshotName) throws java.rmi.RemoteException;
	public KeyValuePair[] promoteFromSavedSet(Session session, java.lang.String promotionName) throws java.rmi.RemoteException;
	public long promoteToProduction(Session session, java.lang.String promotionName) throws java.rmi.RemoteException;
    public long promotionRollbackFromSavedSet(Session session, java.lang.String rollbackName) throws java.rmi.RemoteException;
	/**
	 * Takes four positional strings named param1 to param4 and returns a String.
	 */
	public java.lang.String publish(Session session, java.lang.String param1, java.lang.String param2, java.lang.String param3, java.lang.String param4) throws java.rmi.RemoteException;
	/**
	 * Same store and version arguments as getPubContextList; getPubContextListForRepository takes
	 * only the version id, and getPubContextByName takes only a name.
	 */
	public PubContext[] getPublicationContextList(Session session, long storeId, long versionId) throws java.rmi.RemoteException;
	public PubContext[] getPubContextListForRepository(Session session, long versionId) throws java.rmi.RemoteException;
	public PubContext getPubContextByName(Session session, java.lang.String pubContextName) throws java.rmi.RemoteException;
	public java.lang.String deletePublication(Session session, long pubId) throws java.rmi.RemoteException;
	/**
	 * Takes only a table name and returns its result as a String.
	 */
	public java.lang.String createCSVFromTable(Session session, java.lang.String tableName) throws java.rmi.RemoteException;
    /**
     * An item's attribute values come back as KeyValuePair entries, and createItem takes the same
     * shape and returns a long.
     */
    public KeyValuePair[] getItem(Session session, Repository repository, long itemId) throws java.rmi.RemoteException;
    public long createItem(Session session, Repository repository, KeyValuePair[] itemData) throws java.rmi.RemoteException;
    /**
     * Adds a long duplicateItemId to the createItem inputs.
     */
    public long createItemDuplicateCheck(Session session, Repository repository, KeyValuePair[] itemData, long duplicateItemId) throws java.rmi.RemoteException;
    /**
     * storeItem and updateProduct take only a configuration name; updateProduct returns an
     * ApiReturnStatus rather than a long.
     */
    public long storeItem(Session session, java.lang.String storeConfigName) throws java.rmi.RemoteException;
    public ApiReturnStatus updateProduct(Session session, java.lang.String updateConfigName) throws java.rmi.RemoteException;
    /**
     * Updates one item by id; the TriggerOption variant adds a boolean triggerOption.
     */
    public void updateItem(Session session, Repository repository, long itemId, KeyValuePair[] itemData) throws java.rmi.RemoteException;
    public void updateItemTriggerOption(Session session, Repository repository, long itemId, KeyValuePair[] itemData, boolean triggerOption) throws java.rmi.RemoteException;    
    /**
     * Bulk updates apply the same KeyValuePair data to the items matched by the search conditions
     * and return a long; includeProduct and triggerOption are further switches.
     */
    public long updateItems(Session session, Repository repository, KeyValuePair[] itemData, SearchCondition[] searchCondition, boolean includeProduct) throws java.rmi.RemoteException;
    public long updateItemsTriggerOption(Session session, Repository repository, KeyValuePair[] itemData, SearchCondition[] searchCondition, boolean includeProduct, boolean triggerOption) throws java.rmi.RemoteException;    
    /**
     * Scopes the bulk update to a saved set, with searchCurrentView and triggerOption flags; the
     * keyword form uses a single keyword string instead of conditions.
     */
    public long updateItemsBySavedSet(Session session, Repository repository, SavedSet selectedSavedSet, KeyValuePair[] itemData, SearchCondition[] searchCondition, boolean searchCurrentView, boolean triggerOption) throws java.rmi.RemoteException;
    public long updateItemsByKeywordSearch(Session session, Repository repository, KeyValuePair[] itemData, java.lang.String keyword) throws java.rmi.RemoteException;
	/**
	 * delistItem and deleteItem take a single item id; deleteItems works on a saved set plus
	 * conditions and returns a long.
	 */
	public void delistItem(Session session, Repository repository, long itemId) throws java.rmi.RemoteException;
	public void deleteItem(Session session, Repository repository, long itemId) throws java.rmi.RemoteException;
	public long deleteItems(Session session, Repository repository, SavedSet selectedSavedSet, SearchCondition[] searchCondition, boolean searchCurrentView, boolean triggerOption) throws java.rmi.RemoteException;
	public void deleteAllRepositoryData(Session session, Repository repository) throws java.rmi.RemoteException;
    /**
     * includeRequestHistory decides whether request history is part of the returned ItemState.
     */
    public ItemState getItemState(Session session, Repository repository, long itemId, boolean includeRequestHistory) throws java.rmi.RemoteException;
    /**
     * Each of status, substatus, status reason and supplier id is paired with its own notify flag.
     */
    public void setItemState(Session session, Repository repository,  long itemId, long itemStatus, boolean itemStatusNotifyFlag, long substatus, boolean substatusNotifyFlag, long statusReason, boolean statusReasonNotifyFlag, long supplierId, boolean supplierNotifyFlag) throws java.rmi.RemoteException;
    /**
     * Returns matching item ids as a long array, unlike the paged String results of
     * searchItemBySavedSet and searchItem.
     */
    public long[] searchItemByRepository(Session session, Repository repository, SearchCondition[] searchCondition, boolean includeProduct) throws java.rmi.RemoteException;
    public java.lang.String searchItemBySavedSet(Session session, SavedSet savedSet, SearchCondition[] searchCondition, SortCondition[] sortField, boolean includeProduct, java.lang.String[] outputSeq, long pageSize, long pgNum) throws java.rmi.RemoteException;
    public long[] searchItemByUserPreference(Session session, UserPreference userPref, SearchCondition[] searchCondition, boolean includeProduct) throws java.rmi.RemoteException;
    /**
     * Both take a UserPreference; the config search adds a TextSearchConfig, and the keyword
     * search passes its preference under the name searchAttrSequence.
     */
    public long[] searchItemByConfig(Session session, Repository repository, UserPreference userPref, TextSearchConfig searchAttrSequence) throws java.rmi.RemoteException;
    public long[] searchItemByKeyword(Session session, Repository repository, UserPreference searchAttrSequence, java.lang.String keyword) throws java.rmi.RemoteException;
    /**
     * Pages by pageSize and startFrom rather than pgNum; searchByItemId is a boolean switch.
     */
    public java.lang.String searchItem(Session session, Repository repository, SearchCondition[] searchCondition, SortCondition[] sortCondition, boolean searchByItemId, java.lang.String[] outputSeq, long pageSize, long startFrom) throws java.rmi.RemoteException;
    /**
     * Takes a variant name, an item id and two KeyValuePair arrays named param1 and param2, and
     * returns a String.
     */
    public java.lang.String getItemVariant(Session session, Repository repository, java.lang.String name, long itemId, KeyValuePair[] param1, KeyValuePair[] param2) throws java.rmi.RemoteException;
    public java.lang.String search(Session session, java.lang.String searchText) throws java.rmi.RemoteException;
    public Attribute[] getViewMetaData(Session session, java.lang.String viewName) throws java.rmi.RemoteException;
    /**
     * returnKeyOnly selects whether only keys are returned, paged by pageSize and startFrom like
     * searchItem.
     */
    public java.lang.String searchViewData(Session session, java.lang.String viewName, SearchCondition[] searchCondition, boolean returnKeyOnly, java.lang.String[] outputSeq, long pageSize, long startFrom) throws java.rmi.RemoteException;
    public TextSearchConfig[] getTextSearchConfigList(Session session, Repository repository) throws java.rmi.RemoteException;
    public boolean isValidParent(Session session, long childId, long parentId) throws java.rmi.RemoteException;
	/**
	 * History entries are bounded by start and end date strings and by the startFrom and endAt
	 * positions.
	 */
	public ItemHistory[] getItemHistoryList(Session session, Repository repository, long itemId, java.lang.String startDate, java.lang.String endDate, long startFrom, long endAt) throws java.rmi.RemoteException;
    public ItemHistory getItemHistory(Session session, Repository repository, long historyId) throws java.rmi.RemoteException;
    /**
     * Compares two ItemHistory objects; attrOnly is a boolean switch, and the most-recent form
     * takes only an item id.
     */
    public ItemHistoryDiff[] getItemHistoryAttrDiffList(Session session, ItemHistory before, ItemHistory after, boolean attrOnly) throws java.rmi.RemoteException;
    public ItemHistoryDiff[] getMostRecentItemHistoryAttrDiffList(Session session, long itemId, boolean attrOnly) throws java.rmi.RemoteException;
	/**
	 * Takes positional parameters param1 to param8, with param4 as a long array.
	 */
	public void copyItems(Session session, java.lang.String param1, java.lang.String param2, java.lang.String param3, long[] param4, java.lang.String param5, java.lang.String param6, java.lang.String param7, java.lang.String param8) throws java.rmi.RemoteException;
    /**
     * Sets a data pool status string for one transaction id; the variants below address it by
     * TransactionStatus array, by request id, or by primary-key attribute and values.
     */
    public void setDataPoolResponseStatus(Session session, java.lang.String dataPool, long tranId, java.lang.String status) throws java.rmi.RemoteException;
    public void setDataPoolResponseStatusByTransaction(Session session, java.lang.String dataPool, TransactionStatus[] arrTransStatus, java.lang.String status) throws java.rmi.RemoteException;
    public void setDataPoolResponseStatusByFile(Session session, java.lang.String dataPool, long requestId, java.lang.String status) throws java.rmi.RemoteException;
    public void setDataPoolSyncOutStatus(Session session, java.lang.String dataPool, long tranId, java.lang.String status) throws java.rmi.RemoteException;
    public void setDataPoolSyncOutStatusByFile(Session session, java.lang.String dataPool, long requestId, java.lang.String status) throws java.rmi.RemoteException;
    public void setDataPoolResponseStatusByPrimKey(Session session, java.lang.String dataPool, java.lang.String primKeyAttr, java.lang.String[] arrPrimKeyValue, long tranId, java.lang.String status) throws java.rmi.RemoteException;
    /**
     * Media calls begin here; media is looked up by group list, keyword or the item that
     * references it.
     */
    public MediaGroup[] getMediaGroupList(Session session) throws  java.rmi.RemoteException;
    public Media[] searchMedia(Session session, java.lang.String searchKeyword) throws  java.rmi.RemoteException;
    public MediaReference[] getMediaReferenceList(Session session, long itemId) throws  java.rmi.RemoteException;
    /**
     * Content is sent as a DataHandler attachment; the ByURL forms pass a content URL string
     * instead of the bytes.
     */
    public void createMedia(Session session, MediaHolder mediaHolder, DataHandler attachment) throws  java.rmi.RemoteException;
    public void createMediaByURL(Session session, MediaHolder mediaHolder, java.lang.String contentUrl) throws  java.rmi.RemoteException;
    public void deleteMedia(Session session, long mediaId) throws  java.rmi.RemoteException;
    public void updateMedia(Session session, MediaHolder mediaHolder, DataHandler attachment) throws  java.rmi.RemoteException;
    public void updateMediaByURL(Session session, MediaHolder mediaHolder, java.lang.String contentUrl) throws  java.rmi.RemoteException;
    /**
     * The content-only updates return the resulting Media, while updateMediaMetaData takes no
     * content at all.
     */
    public Media updateMediaContent(Session session, long mediaId, DataHandler attachment) throws  java.rmi.RemoteException;
    public Media updateMediaContentByURL(Session session, long mediaId, java.lang.String contentUrl) throws  java.rmi.RemoteException;
    public void updateMediaMetaData(Session session, MediaHolder mediaHolder) throws  java.rmi.RemoteException;
	/**
	 * Returns the stored content as a DataHandler keyed by media id.
	 */
	public DataHandler getMediaContent(Session session, long mediaId) throws java.rmi.RemoteException;
	public Subscription[] getSubscriptionList(Session session) throws java.rmi.RemoteException;
	/**
	 * createSubscription returns a long; the delete, state and subscribe calls take a long
	 * subscriptionId.
	 */
	public long createSubscription(Session session, Subscription newSubscription) throws java.rmi.RemoteException;
	public void deleteSubscription(Session session, long subscriptionId) throws java.rmi.RemoteException;
	/**
	 * The state is an int and is passed together with a content string.
	 */
	public void updateSubscriptionState(Session session, long subscriptionId, int state, java.lang.String content) throws java.rmi.RemoteException;
	public void updateSubscription(Session session, Subscription subscriptionWithNewPayload) throws java.rmi.RemoteException;
	public void subscribeSubscription(Session session, long subscriptionId) throws java.rmi.RemoteException;
	public void unsubscribeSubscription(Session session, long subscriptionId) throws java.rmi.RemoteException;
	/**
	 * Takes an EnableTreeNode and returns an array of nodes.
	 */
	public EnableTreeNode[] getEnableTree(Session session,  EnableTreeNode node) throws java.rmi.RemoteException;
	/**
	 * The segment is addressed by node name and sequence table here, and by node id in the next
	 * method; both take the start number, recursion level, tab id and version id.
	 */
	public EnableTreeNode[] getEnableTreeSegment(Session session, Repository rep, java.lang.String sequenceTableName, java.lang.String recurNodeName, long startNum, long recurLevelNum, long enableTreeTabId, long versionId) throws java.rmi.RemoteException;
	public EnableTreeNode[] getEnableTreeSegmentByNodeId(Session session, Repository rep, java.lang.String sequenceTableName, long recurNodeId, long startNum, long recurLevelNum, long enableTreeTabId, long versionId) throws java.rmi.RemoteException;
    /**
     * Takes a code set name and a long detail id, and returns CodeSetDetail entries.
     */
    public CodeSetDetail[] getHierarchySegment(Session session, java.lang.String codeSetName, long codeSetDetailId) throws java.rmi.RemoteException;
	/**
	 * Takes a long array named param1 and a string named param2.
	 */
	public KeyValuePair[] getProductTaxonomyNodes(Session session, Repository rep, long[] param1, java.lang.String param2) throws java.rmi.RemoteException;
	public KeyValuePair[] getEnableAttributeSettings(Session session, long versionId) throws java.rmi.RemoteException;
	public KeyValuePair[] getAttributeSpecialFunctionIndicators(Session session) throws java.rmi.RemoteException;
	/**
	 * Flags such as addToPubFlag and markForDelete are passed as strings; the ByNodeId form names
	 * the node by id, adds previousParentId and drops extendedProperty and origNodeName.
	 */
	public void storeProductTaxonomySequence(Session session, Repository rep, java.lang.String sequenceTableName, java.lang.String newNodeName, java.lang.String sequenceValue, java.lang.String extendedProperty, java.lang.String addToPubFlag, java.lang.String modificationStatus, java.lang.String markForDelete, long autoSeq, java.lang.String origNodeName, long enabletreeTabId) throws java.rmi.RemoteException;
	public void storeProductTaxonomySequenceByNodeId(Session session, Repository rep, java.lang.String sequenceTableName, long modifiedNodeId, java.lang.String newNodeName, java.lang.String sequenceValue, java.lang.String addToPubFlag, java.lang.String modificationStatus, java.lang.String markedForDelete, long previousParentId, long autoSequence, long enabletreeTabId) throws java.rmi.RemoteException;
	/**
	 * The by-node form replaces the sequence table name with a long param1.
	 */
	public java.lang.String sortProductTaxonomyItems(Session session, Repository rep, java.lang.String sortBy, java.lang.String sequenceTableName, EnableTreeNode[] productTaxonomyItems) throws java.rmi.RemoteException;
	public java.lang.String sortProductTaxonomyItemsByNodeId(Session session, Repository rep, java.lang.String sortBy, long param1, EnableTreeNode[] productTaxonomyItems) throws java.rmi.RemoteException;
    /**
     * Both custom calls carry a free-form customData string; makeCustomJob returns a long.
     */
    public java.lang.String doCustomAction(Session session, java.lang.String name, java.lang.String customData) throws java.rmi.RemoteException;
	public long makeCustomJob(Session session, java.lang.String param1, java.lang.String param2, int param3, java.lang.String param4, java.lang.String param5, java.lang.String customData) throws java.rmi.RemoteException;
}
