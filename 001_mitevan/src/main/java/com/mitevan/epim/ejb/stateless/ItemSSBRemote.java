/*
 * Remote contract for item work in a repository: creating, reading, updating, deleting and
 * searching items, ordering items and link-relationship children, and recording item and data-pool
 * states. Every operation takes the caller's web services Session first and declares Exception, so
 * a remote client sees any failure as a thrown exception. Items are named by long ids within a
 * Repository, or are picked by SearchCondition arrays, a SavedSet or a single parameter string.
 * updateProduct is the one operation whose return type is a status object, ApiReturnStatus. The
 * SavedSet overload of searchItem is the one RepositorySSB.searchViewData calls on ItemSSB after
 * it fills a temporary saved set.
 */
package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.webservice.ApiReturnStatus;
import com.mitevan.epim.webservice.EnableTreeNode;
import com.mitevan.epim.webservice.ItemState;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.SortCondition;
import com.mitevan.epim.webservice.TextSearchConfig;
import com.mitevan.epim.webservice.TransactionStatus;
import com.mitevan.epim.webservice.UserPreference;
import javax.ejb.Remote;

/**
 * Remote business interface of the stateless bean ItemSSB (EJB module ItemSB of epimServer): items: create, read, update, delete, search, link relationships, sorting, item state and data-pool status.
 */
@Remote
public interface ItemSSBRemote {

    /**
     * The boolean isParent sets which side of the named link relationship itemId stands on, and
     * the KeyValuePair array carries the sequence data; the outcome comes back as a String, as
     * with the other link-relationship and sort operations.
     */
    public String addManualLinkRelationshipItems(Session session, Repository repository, long itemId, String linkRelationshipName, boolean isParent, KeyValuePair[] itemSequenceDataArray) throws Exception;
    /**
     * Unlike most operations, both repositories are named by plain strings rather than Repository
     * objects, and the attribute and status details for source and target travel as separate XML
     * strings.
     */
    public void copyItems(Session session, String sourceRepositoryName, String otherSourceAttrsToUpdateXml, String otherSourceStatusToUpdateXml, long[] itemIdList, String targetRepositoryName, String targetAttrsToPreserveXml, String otherTargetAttrsToUpdateXml, String otherTargetStatusToUpdateXml) throws Exception;
    public long createItem(Session session, Repository repository, KeyValuePair[] attributesToUpdate) throws Exception;
    /**
     * Differs from createItem only by the extra checkForDuplicates argument, which is a long
     * rather than a boolean; both return a long.
     */
    public long createItemDuplicateCheck(Session session, Repository rep, KeyValuePair[] attributesToUpdate, long checkForDuplicates) throws Exception;
    public void deleteAllRepositoryData(Session session, Repository repository) throws Exception;
    public void deleteItem(Session session, Repository repository, long itemId) throws Exception;
    /**
     * Items are picked by a saved set together with conditions joined by isAnd, and the result
     * comes back as a long rather than void.
     */
    public long deleteItemsBySavedSet(Session session, Repository repository, SavedSet savedSet, SearchCondition[] conds, boolean isAnd, boolean triggerExternalFunction) throws Exception;
    public void delistItem(Session session, Repository repository, long itemId) throws Exception;
    public KeyValuePair[] getItem(Session session, Repository rep, long itemId) throws Exception;
    public ItemState getItemState(Session session, Repository rep, long itemId, boolean doValidation) throws Exception;
    public String getItemVariant(Session session, Repository productRepo, String linkRelationshipName, long parentItemId, KeyValuePair[] variantValues, KeyValuePair[] additionalAttributePairs) throws Exception;
    public TextSearchConfig[] getTextSearchConfigList(Session session, Repository repository) throws Exception;
    public boolean isValidParent(Session session, long parentItemId, long linkRelationshipId) throws Exception;
    public String removeLinkRelationshipItems(Session session, Repository repository, long itemId, String linkRelationshipName, String[] itemIdArray) throws Exception;
    public String removeManualLinkRelationshipItems(Session session, Repository repository, long itemId, String linkRelationshipName, boolean isParent, KeyValuePair[] keyValuePairXML) throws Exception;
    /**
     * First of three searchItem overloads: this one searches a Repository, with projections and a
     * start and end bound; the result is a String.
     */
    public String searchItem(Session session, Repository repository, SearchCondition[] searchConds, SortCondition[] orderStruct, boolean isAnd, String[] projs, long start, long end) throws Exception;
    /**
     * Same shape as the Repository overload, but the items come from a SavedSet;
     * RepositorySSB.searchViewData calls this overload with an empty SortCondition array.
     */
    public String searchItem(Session session, SavedSet savedSet, SearchCondition[] searchConds, SortCondition[] orderStruct, boolean isAnd, String[] projs, long start, long end) throws Exception;
    /**
     * Takes every search parameter packed into one string, as storeItem does.
     */
    public String searchItem(Session session, String parmString) throws Exception;
    /**
     * The four searchItemBy operations return bare item ids as long[] rather than a String, and
     * take no paging bounds.
     */
    public long[] searchItemByConfig(Session session, Repository repository, UserPreference userPreference, TextSearchConfig textSearchConfig) throws Exception;
    public long[] searchItemByKeyword(Session session, Repository repository, UserPreference userPreference, String textQuery) throws Exception;
    public long[] searchItemByRepository(Session session, Repository repository, SearchCondition[] searchConds, boolean isAnd) throws Exception;
    public long[] searchItemByUserPreference(Session session, UserPreference userPreference, SearchCondition[] searchConds, boolean isAnd) throws Exception;
    public String searchItemWithLinkRelationship(Session session, Repository repository, SearchCondition[] searchConditions, SortCondition[] sortConditions, boolean isANDIndicator, String[] projections, long start, long end) throws Exception;
    /**
     * Same as searchItemWithLinkRelationship except that it takes no projection array.
     */
    public String searchItemWithLinkRelationshipPub(Session session, Repository repository, SearchCondition[] searchConds, SortCondition[] orderStruct, boolean isAnd, long start, long end) throws Exception;
    public void setDataPoolResponseStatus(Session session, String dataPoolMessageId, long ackCode, String ackMessage) throws Exception;
    /**
     * Identifies the data-pool messages by a from and to GLN pair and a list of primary keys,
     * where the overload above uses one message id.
     */
    public void setDataPoolResponseStatus(Session session, String fromGLN, String toGLN, String[] primaryKeysList, long ackCode, String ackMessage) throws Exception;
    public void setDataPoolResponseStatusByFile(Session session, String responseFileName, long ackCode, String ackMessage) throws Exception;
    public void setDataPoolResponseStatusByTransaction(Session session, String dataPoolMessageId, TransactionStatus[] requestList, String fromGLN) throws Exception;
    public void setDataPoolSyncOutStatus(Session session, String messageId, long errorCode, String errorDescription) throws Exception;
    public void setDataPoolSyncOutStatusByFile(Session session, String fileName, long errorCode, String errorDescription) throws Exception;
    /**
     * Four state codes, each followed by its own boolean ignore flag, so a caller passes a value
     * and a flag for each code.
     */
    public void setItemState(Session session, Repository rep, long itemId, long actionStatusCode, boolean ignoreActionStatusCodeValue, long publicationStatusCode, boolean ignorePublicationStatusCodeValue, long recipientStateCode, boolean ignoreRecipientStateCodeValue, long subscriberStateCode, boolean ignoreSubscriberStateCodeValue) throws Exception;
    public String sortItems(Session session, Repository repository, KeyValuePair[] itemSequenceDataArray) throws Exception;
    public String sortLinkRelationshipItems(Session session, Repository repository, long itemId, String linkRelationshipName, boolean isParent, KeyValuePair[] itemSequenceDataArray) throws Exception;
    /**
     * Two overloads name the taxonomy node either by a path string or by a numeric id; the same
     * pairing holds for storeProductTaxonomySequence below.
     */
    public String sortProductTaxonomyItems(Session session, Repository rep, String taxonomyId, String nodePathVal, EnableTreeNode[] productSequenceNodes) throws Exception;
    public String sortProductTaxonomyItems(Session session, Repository rep, String taxonomyId, long nodePathId, EnableTreeNode[] productSequenceNodes) throws Exception;
    public long storeItem(Session session, String parmString) throws Exception;
    /**
     * Up to five primary key values name the node, and operationIndicator is a plain long code.
     */
    public void storeProductTaxonomySequence(Session session, Repository repository, String taxonomyId, String currentNode, String nodePrimaryKeyAttrValue1, String nodePrimaryKeyAttrValue2, String nodePrimaryKeyAttrValue3, String nodePrimaryKeyAttrValue4, String nodePrimaryKeyAttrValue5, long sequenceNumber, String oldNode, long operationIndicator) throws Exception;
    public void storeProductTaxonomySequence(Session session, Repository repository, String taxonomyId, long currentNodeId, String nodePrimaryKeyAttrValue1, String nodePrimaryKeyAttrValue2, String nodePrimaryKeyAttrValue3, String nodePrimaryKeyAttrValue4, String nodePrimaryKeyAttrValue5, long sequenceNumber, long oldNodeId, long operationIndicator) throws Exception;
    public void updateItem(Session session, Repository rep, long itemId, KeyValuePair[] attributeList, boolean triggerExternalFunction) throws Exception;
    /**
     * Two updateItems overloads: this one picks items by conditions alone, the next by a saved set
     * plus conditions; both return a long.
     */
    public long updateItems(Session session, Repository repository, KeyValuePair[] attributesToUpdate, SearchCondition[] updateCondsXML, boolean isAnd, boolean triggerExternalFunction) throws Exception;
    public long updateItems(Session session, Repository repository, SavedSet savedSet, KeyValuePair[] updateData, SearchCondition[] conds, boolean isAnd, boolean triggerCustomExtension) throws Exception;
    public long updateItemsByKeywordSearch(Session session, Repository repository, KeyValuePair[] attributesToUpdate, String searchString) throws Exception;
    public ApiReturnStatus updateProduct(Session session, String params) throws Exception;
}
