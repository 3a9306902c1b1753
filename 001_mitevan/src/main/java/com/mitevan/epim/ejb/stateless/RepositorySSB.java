/*
 * Serves repository-level requests by turning web services values into the server's B-prefixed
 * model objects, calling the facades, and turning their results back into web services arrays.
 * Each public method first converts the Session with SSBHelper.bsession and usually resolves the
 * Repository with SSBHelper.repository before any facade call. Long work (export, sync-in,
 * sync-out, snapshot, link and pending-request import, publication, promotion, validation) is only
 * queued: a Bjob built by job or syncInJob is paired with the entry from queuedHistory, stored
 * through JobsFacade or EpimCustomHelper, and just the new job id is returned. Creating and
 * updating saved sets and pending requests share storeSavedSet and storePendingRequest. The bean
 * has no fields and all helpers are static, so calls share no state beyond what the facades
 * persist.
 */
package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextGroup;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EpimCustomHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.webservice.AttrCodeSetMapping;
import com.mitevan.epim.webservice.Attribute;
import com.mitevan.epim.webservice.Domain;
import com.mitevan.epim.webservice.DomainView;
import com.mitevan.epim.webservice.ExportHelper;
import com.mitevan.epim.webservice.GenRetailProdsHelper;
import com.mitevan.epim.webservice.ImportConfig;
import com.mitevan.epim.webservice.ItemHistory;
import com.mitevan.epim.webservice.ItemHistoryDiff;
import com.mitevan.epim.webservice.KeyValuePair;
import com.mitevan.epim.webservice.PendRequest;
import com.mitevan.epim.webservice.PendRequestValidationResult;
import com.mitevan.epim.webservice.PromotionHelper;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.PubContextGroup;
import com.mitevan.epim.webservice.RelationMetaData;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.RepositoryGroup;
import com.mitevan.epim.webservice.RepositoryLink;
import com.mitevan.epim.webservice.RepositoryViewMapping;
import com.mitevan.epim.webservice.SavedSet;
import com.mitevan.epim.webservice.SearchCondition;
import com.mitevan.epim.webservice.SortCondition;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.SyncInHelper;
import com.mitevan.epim.webservice.UserPreference;
import com.mitevan.epim.webservice.ValidateHelper;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import javax.ejb.Stateless;
import org.jdom2.Element;

/**
 * Stateless bean RepositorySSB of the EJB module RepositorySB (epimServer), reached by the SOAP service and the facades
 * through RepositorySSBRemote: repositories and their attributes, relation metadata, saved sets and pending requests. Each operation checks the web services session and hands on to the
 * facades; an operation this server does not carry out ends with a fault that names it.
 */
@Stateless
public class RepositorySSB implements RepositorySSBRemote {

    @Override
    public void addItemsToSavedSet(Session session, SavedSet savedSet, long[] itemIdList) throws Exception {
        // Only the id of the SavedSet is read; a null savedSet throws NullPointerException before
        // the facade is reached. The item ids go through SSBHelper.ids first.
        SavedSetFacade.getInstance().addItemsToSavedSet(SSBHelper.ids(itemIdList), new Long(savedSet.getSavedSetId()), SSBHelper.bsession(session));
    }

    @Override
    public String createCSVFromTable(Session session, String tableName) throws Exception {
        // Always throws the fault built by SSBHelper.notAvailable, whatever the arguments.
        throw SSBHelper.notAvailable("createCSVFromTable");
    }

    @Override
    public PendRequestValidationResult createPendingRequest(Session session, PendRequest pendingRequest) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // a new request (named as the temporary saved sets of copyItems are), as ItemUtil.createNamedEvent builds one
        BpendingRequest pr = new BpendingRequest();
        // The generated name is PendRequest_ followed by the current time in milliseconds; the
        // caller cannot choose it.
        pr.setName("PendRequest_" + System.currentTimeMillis());
        pr.setRepositoryId(new Long(pendingRequest.getRepositoryId()));
        // merge is false, so storePendingRequest writes both dates even when they are blank (as
        // null) and stores a fresh request instead of merging.
        return storePendingRequest(pr, pendingRequest, false, bs);
    }

    @Override
    public long createSavedSet(Session session, SavedSet saveset) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // A new saved set is owned by the session's user and marked non-temporary (0); name,
        // description, sharing and repository are then copied in by storeSavedSet.
        BsavedSet bss = new BsavedSet();
        bss.setBuser(bs.getBuser());
        bss.setTemporaryInd(new Long(0L));
        // Returns the id the facade assigned when storing, not the id inside the given SavedSet.
        return storeSavedSet(bss, saveset, bs).getSavedSetId().longValue();
    }

    @Override
    public void deletePendingRequest(Session session, PendRequest pendRequest) throws Exception {
        // Only the pending request id of the given PendRequest is read.
        PendingRequestFacade.getInstance().deletePendingRequest(new Long(pendRequest.getPendRequestId()), SSBHelper.bsession(session));
    }

    @Override
    public String deletePublication(Session session, long jobId) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        Bjob job = JobsFacade.getInstance().getJob(new Long(jobId), bs);
        // A job that exists but carries another type code is reported as "Publication not found",
        // just like a missing job, so this path deletes only publish-output jobs. Type codes are
        // compared as strings because job() stores them with String.valueOf.
        if (job == null || !String.valueOf(EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT).equals(job.getJobTypeCode())) {
            throw new Exception("Publication not found: " + jobId);
        }
        // The facade's result is returned in its String form.
        return String.valueOf(JobsFacade.getInstance().deleteJob(job, bs));
    }

    @Override
    public void deleteSavedSet(Session session, SavedSet saveset) throws Exception {
        SavedSetFacade.getInstance().deleteSavedSet(new Long(saveset.getSavedSetId()), SSBHelper.bsession(session));
    }

    @Override
    public boolean doesSavedSetExist(Session session, String savedSetName, String repName) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // A null repName means the saved set is looked up with a null repository id.
        BmasterRepository bmr = repName == null ? null : RepositoryFacade.getInstance().getMasterRepository(repName, bs);
        // A repository name that matches nothing throws instead of answering false; only a missing
        // saved set gives false.
        if (repName != null && bmr == null) {
            throw new Exception("Repository not found: " + repName);
        }
        Long repId = bmr == null ? null : bmr.getMasterRepositoryId();
        return SavedSetFacade.getInstance().getSavedSet(savedSetName, repId, bs) != null;
    }

    @Override
    public long export(Session session, String parmString) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        ExportHelper h = new ExportHelper(parmString, bs);
        // A helper with no saved set passes 0, which exportJob reads as "no saved set" because it
        // only records ids above 0.
        return exportJob(bs, h.getRepository(), h.getUserPreferenceId(), h.getSearchConditions(), h.getIsANDIndicator(),
                h.getProjections(), h.getProjectionFlag(), h.getSavedSet() == null ? 0 : h.getSavedSet().getSavedSetId(),
                h.getOutputFormat(), h.getEncodingOption(), h.getLanguageExt(), h.getTransmissionId(), h.getSplitFileOption());
    }

    @Override
    public long exportPendingRequest(Session session, Repository rep, String effectiveDateFrom, String effectiveDateTo, String expirationDateFrom, String expirationDateTo, long createdBy, String appliedStatusCode) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("EFFECTIVE_DATE_FROM", effectiveDateFrom);
        params.put("EFFECTIVE_DATE_TO", effectiveDateTo);
        params.put("EXPIRATION_DATE_FROM", expirationDateFrom);
        params.put("EXPIRATION_DATE_TO", expirationDateTo);
        // A creator id of 0 or less is stored as a null value; the date and status strings go in
        // exactly as given, blank or not.
        params.put("CREATED_BY", createdBy > 0 ? String.valueOf(createdBy) : null);
        params.put("APPLIED_STATUS_CODE", appliedStatusCode);
        // The map becomes the job's additional XML through
        // StringUtils.constructAdditionalXmlDataFromStrings.
        Bjob job = job(bs, SSBHelper.repository(rep, bs).getMasterRepository(), EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_EXPORT,
                StringUtils.constructAdditionalXmlDataFromStrings(params));
        // job() does not set the batch indicator, so batch jobs set it to 1 afterwards, as
        // exportJob and publish also do.
        job.setBatchInd(new Long(1L));
        return JobsFacade.getInstance().storeJobAndJobHistory(job, queuedHistory(bs, job), bs).getJobId().longValue();
    }

    @Override
    public long exportRepository(Session session, Repository rep, UserPreference userPref, SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag) throws Exception {
        // Overload chain: each shorter form fills the missing trailing arguments with 0, so this
        // one exports with no saved set, format 0 (which exportJob writes as "csv") and split
        // option 0.
        return exportRepository(session, rep, userPref, searchConds, isAnd, projs, projectionFlag, 0L, 0L);
    }

    @Override
    public long exportRepository(Session session, Repository rep, UserPreference userPref, SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag, long savedSetId) throws Exception {
        return exportRepository(session, rep, userPref, searchConds, isAnd, projs, projectionFlag, savedSetId, 0L);
    }

    @Override
    public long exportRepository(Session session, Repository rep, UserPreference userPref, SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag, long savedSetId, long outputFormatId) throws Exception {
        return exportRepositorySplitFileOption(session, rep, userPref, searchConds, isAnd, projs, projectionFlag, savedSetId, outputFormatId, 0L);
    }

    @Override
    public long exportRepositorySplitFileOption(Session session, Repository rep, UserPreference userPref, SearchCondition[] searchConds, boolean isAnd, String[] projs, long projectionFlag, long savedSetId, long outputFormatId, long splitFileOption) throws Exception {
        // A null user preference becomes id 0, which exportJob skips; encoding and language are
        // null and transmission id is 0, so the job gets encoding index 0, no language id and a
        // null transmit indicator.
        return exportJob(SSBHelper.bsession(session), rep, userPref == null ? 0 : userPref.getUserPreferenceId(), searchConds, isAnd,
                projs, projectionFlag, savedSetId, outputFormatId, null, null, 0L, splitFileOption);
    }

    @Override
    public long genRetailProds(Session session, String parmString) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        GenRetailProdsHelper h = new GenRetailProdsHelper(parmString, bs);
        Long repId = SSBHelper.repository(h.getRepository(), bs).getMasterRepository().getMasterRepositoryId();
        StringBuffer errBuf = new StringBuffer();
        // The action type is compared case-insensitively with WEB_PRODUCT_ACTION_SPLIT; any other
        // value, null included, takes the clone path with the helper's clone count. For a split,
        // an update flag of 1 becomes true.
        Long jobId = EPIMConstants.WEB_PRODUCT_ACTION_SPLIT.equalsIgnoreCase(h.getActionTypeCode())
                ? RepositoryDataFacade.getInstance().genRetailProductsBySplitRecord(repId, new Long(h.getItemId()), h.getSelAttrNameList(),
                        h.getUpdateFalg() == 1, errBuf, bs)
                : RepositoryDataFacade.getInstance().genRetailProductsByCloneRecord(repId, new Long(h.getItemId()), h.getCloneCount(), errBuf, bs);
        // A null job id means the facade made no job; errBuf then holds whatever text the facade
        // appended, and it goes into the exception message.
        if (jobId == null) {
            throw new Exception("No retail product job was made: " + errBuf);
        }
        return jobId.longValue();
    }

    @Override
    public ImportConfig[] getAllImportConfigList(Session session) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // A null list from the facade gives an empty array rather than an exception.
        List<BimportConfig> list = ImportConfigFacade.getInstance().getImportConfigList(false, true, bs);
        ImportConfig[] configs = new ImportConfig[list == null ? 0 : list.size()];
        for (int i = 0; i < configs.length; i++) {
            // Each configuration's start repository is looked up separately; a configuration
            // without one reports repository id 0.
            BmasterRepository start = ImportConfigFacade.getInstance().getStartRepository(list.get(i));
            configs[i] = new ImportConfig(list.get(i).getImportConfigId().longValue(), list.get(i).getName(),
                    start == null ? 0 : start.getMasterRepositoryId().longValue());
        }
        return configs;
    }

    @Override
    public AttrCodeSetMapping[] getAttrCodeSetMapping(Session session, String repositoryName, long typeCode) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        BmasterRepository bmr = RepositoryFacade.getInstance().getMasterRepository(repositoryName, bs);
        if (bmr == null) {
            throw new Exception("Repository not found: " + repositoryName);
        }
        // the attributes of the repository with a code set (the one kind of mapping this server keeps)
        List<BformatAttr> list = RepositoryFacade.getInstance().getMasterDetail(bmr.getMasterRepositoryId(), bs).getListOfAttrsWithCodeSet();
        AttrCodeSetMapping[] mappings = new AttrCodeSetMapping[list == null ? 0 : list.size()];
        for (int i = 0; i < mappings.length; i++) {
            BformatAttr fa = list.get(i);
            // getBcodeSet() is dereferenced without a check, relying on getListOfAttrsWithCodeSet
            // to list only attributes that have a code set.
            mappings[i] = new AttrCodeSetMapping(fa.getName(), fa.getBcodeSet().getCodeSetId().longValue(), fa.getBcodeSet().getName());
        }
        return mappings;
    }

    @Override
    public RepositoryLink[] getChildRepositoryLinkList(Session session, Repository rep) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(rep, bs);
        // Child links of the repository; the parent side in getParentRepositoryLinkList uses a
        // different facade call with an extra true argument.
        return links(RepositoryFacade.getInstance().getChildLinkRelationshipList(mro.getMasterRepository().getMasterRepositoryId(), bs), bs);
    }

    @Override
    public Repository[] getDamUseRepositoryList(Session session) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // repositories() drops any repository that convertRepoObj turns into null, so the array
        // can be shorter than the facade's list.
        return repositories(RepositoryFacade.getInstance().getDamUseMasterRepositoryList(bs), bs);
    }

    @Override
    public Domain[] getDomainList(Session session) throws Exception {
        // Always throws, as do getDomainView and getDomainViewList below.
        throw SSBHelper.notAvailable("getDomainList");
    }

    @Override
    public DomainView getDomainView(Session session, long domainId) throws Exception {
        throw SSBHelper.notAvailable("getDomainView");
    }

    @Override
    public DomainView[] getDomainViewList(Session session, long domainId) throws Exception {
        throw SSBHelper.notAvailable("getDomainViewList");
    }

    @Override
    public ItemHistory getItemHistory(Session session, Repository rep, long itemHistoryId) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        Long repId = SSBHelper.repository(rep, bs).getMasterRepository().getMasterRepositoryId();
        // The item id is passed as null, so the record is searched for among all history records
        // of the repository.
        return itemHistory(history(repId, null, itemHistoryId, bs), repId);
    }

    @Override
    public ItemHistoryDiff[] getItemHistoryAttrDiffList(Session session, ItemHistory firstItem, ItemHistory secondItem, boolean modifiedAttrsOnly) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Both records are looked up in the first record's repository; the second ItemHistory's
        // repository id is never read. Each record is matched under its own item id, and a missing
        // one throws from history.
        Long repId = new Long(firstItem.getRepositoryId());
        return diffs(history(repId, new Long(firstItem.getItemId()), firstItem.getItemHistoryId(), bs),
                history(repId, new Long(secondItem.getItemId()), secondItem.getItemHistoryId(), bs), modifiedAttrsOnly, bs);
    }

    @Override
    public ItemHistory[] getItemHistoryList(Session session, Repository rep, long itemId, String beginDateRange, String endDateRange, long lastUpdateBy, long formatAttrId) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        Long repId = SSBHelper.repository(rep, bs).getMasterRepository().getMasterRepositoryId();
        ArrayList<Long> fmtAttrIds = null;
        // A format attribute id of 0 or less leaves the attribute filter null; a positive one
        // becomes a one-element list.
        if (formatAttrId > 0) {
            fmtAttrIds = new ArrayList<Long>();
            fmtAttrIds.add(new Long(formatAttrId));
        }
        // Every filter follows the same rule: item id and last-update user of 0 or less become
        // null, and blank dates become null through date().
        List<BrepositoryItemHistory> list = RepositoryItemFacade.getInstance().getRepositoryItemHistoryList(repId, 0,
                itemId > 0 ? new Long(itemId) : null, date(beginDateRange), date(endDateRange),
                lastUpdateBy > 0 ? new Long(lastUpdateBy) : null, fmtAttrIds, bs).getItems();
        ItemHistory[] histories = new ItemHistory[list == null ? 0 : list.size()];
        for (int i = 0; i < histories.length; i++) {
            histories[i] = itemHistory(list.get(i), repId);
        }
        return histories;
    }

    @Override
    public long[] getItemIdsBySavedSetId(long savedSetId, Session session) throws Exception {
        List<Long> ids = SavedSetFacade.getInstance().getItemIdsBySavedSetId(new Long(savedSetId), SSBHelper.bsession(session));
        // SSBHelper.idArray turns the facade's List<Long> into the long[] the interface returns.
        return SSBHelper.idArray(ids);
    }

    @Override
    public long[] getItemIdsBySavedSetName(String savedSetName, long repositoryId, Session session) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // A repository id of 0 or less is passed as null to the facade.
        BsavedSet bss = SavedSetFacade.getInstance().getSavedSet(savedSetName, repositoryId > 0 ? new Long(repositoryId) : null, bs);
        if (bss == null) {
            throw new Exception("Saved set not found: " + savedSetName);
        }
        // Goes through the id-based method, which converts the session a second time.
        return getItemIdsBySavedSetId(bss.getSavedSetId().longValue(), session);
    }

    @Override
    public PendRequest[] getItemPendingRequestList(Session session, long itemId, String effectiveDateFrom, String effectiveDateTo, String expirationDateFrom, String expirationDateTo, long createdBy, String appliedStatusCode) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        List<PendRequest> requests = new ArrayList<PendRequest>();
        // requestSearch is built with a null repository, since the requests are already narrowed
        // to one item.
        for (BpendingRequest pr : PendingRequestFacade.getInstance().getPendingRequestListByItemId(new Long(itemId), requestSearch(null,
                effectiveDateFrom, effectiveDateTo, expirationDateFrom, expirationDateTo, createdBy, appliedStatusCode), 0, true, bs)) {
            // One PendRequest is emitted per request detail, so a request with two details yields
            // two entries that share the same request id and dates.
            for (BpendingRequestDetail d : pr.getBpendingRequestDetails()) {
                List<KeyValuePair> attrs = new ArrayList<KeyValuePair>();
                for (BpendingRequestAttr a : d.getBpendingRequestAttrs()) {
                    // Attribute keys use the same F_<format attribute id> form as
                    // getRepositoryAttributeList, so attribute 42 becomes F_42.
                    attrs.add(new KeyValuePair("F_" + a.getBformatAttr().getFormatAttrId(), a.getPendingValue()));
                }
                // A null repository id or creator becomes 0 and a null expiration stays null; the
                // effective date and the type and status codes are sent as String.valueOf of the
                // stored values, so a null becomes the text "null".
                requests.add(new PendRequest(pr.getPendingRequestId().longValue(), pr.getRepositoryId() == null ? 0 : pr.getRepositoryId().longValue(),
                        d.getItemId().longValue(), String.valueOf(pr.getRequestType()), String.valueOf(d.getAppliedStatusCode()),
                        String.valueOf(pr.getEffectiveDate()), pr.getExpirationDate() == null ? null : String.valueOf(pr.getExpirationDate()),
                        pr.getCreatedBy() == null ? 0 : pr.getCreatedBy().longValue(), attrs.toArray(new KeyValuePair[attrs.size()])));
            }
        }
        return requests.toArray(new PendRequest[requests.size()]);
    }

    @Override
    public ItemHistoryDiff[] getMostRecentItemHistoryAttrDiffList(Session session, long itemId, boolean modifiedAttrsOnly) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The repository is found from the item id alone, so the caller passes no Repository.
        Long repId = RepositoryDataFacade.getInstance().getRepoIdFromItemId(new Long(itemId));
        // newest first
        List<BrepositoryItemHistory> list = RepositoryItemFacade.getInstance().getRepositoryItemHistoryList(repId, 0, new Long(itemId),
                null, null, null, null, bs).getItems();
        // With fewer than two history records there is nothing to compare, and an empty array is
        // returned instead of an exception.
        if (list == null || list.size() < 2) {
            return new ItemHistoryDiff[0];
        }
        // Compares the newest record with the one just before it: for records h3, h2, h1 (newest
        // first) it diffs h3 against h2.
        return diffs(list.get(0), list.get(1), modifiedAttrsOnly, bs);
    }

    @Override
    public RepositoryLink[] getParentRepositoryLinkList(Session session, Repository rep) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(rep, bs);
        return links(RepositoryFacade.getInstance().getParentLinkRelationshipList(mro.getMasterRepository().getMasterRepositoryId(), true, bs), bs);
    }

    @Override
    public PubContext getPubContextByName(Session session, String pTaxonomyName) throws Exception {
        // Lists every publication context (false argument) and returns the first whose name equals
        // pTaxonomyName exactly, case-sensitively.
        for (PubContext pc : SSBHelper.pubContexts(PubFacade.getInstance().getPubContextList(false, SSBHelper.bsession(session)))) {
            if (pc.getName().equals(pTaxonomyName)) {
                return pc;
            }
        }
        // Reached only when no name matched, including when the list is empty.
        throw new Exception("Publication context not found: " + pTaxonomyName);
    }

    @Override
    public PubContextGroup[] getPubContextGroupList(Session session) throws Exception {
        List<BpubContextGroup> list = PubFacade.getInstance().getPubContextGroupList(SSBHelper.bsession(session));
        PubContextGroup[] groups = new PubContextGroup[list == null ? 0 : list.size()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new PubContextGroup(list.get(i).getPubContextGroupId().longValue(), list.get(i).getName());
        }
        return groups;
    }

    @Override
    public PubContext[] getPubContextListForRepository(Session session, long repoId) throws Exception {
        return SSBHelper.pubContexts(PubFacade.getInstance().getPubContextListByRepositoryId(new Long(repoId), true, SSBHelper.bsession(session)));
    }

    @Override
    public PubContext[] getPublicationContextList(Session session, long codeSetId, long repositoryId) throws Exception {
        return SSBHelper.pubContexts(PubFacade.getInstance().getPubContextList(new Long(codeSetId), new Long(repositoryId), SSBHelper.bsession(session)));
    }

    @Override
    public RelationMetaData[] getRelationMetaDataList(Session session, String pRepositoryName, String cRepositoryName) throws Exception {
        // The facade already returns the web services type, so no conversion is done here; note
        // that the session comes first in the facade's argument order.
        return RepositoryFacade.getInstance().getRelationMetaDataList(SSBHelper.bsession(session), pRepositoryName, cRepositoryName);
    }

    @Override
    public Attribute[] getRepositoryAttributeList(Session session, Repository rep) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(rep, bs);
        List<Attribute> attrs = new ArrayList<Attribute>();
        // A null mapping list yields an empty array.
        List<BrepositoryFmtAttrMapping> mappings = mro.getRepositoryFmtAttrMappingList();
        if (mappings != null) {
            for (BrepositoryFmtAttrMapping m : mappings) {
                BformatAttr fa = m.getBformatAttr();
                // The key is "F_" plus the format attribute id (attribute 42 gives F_42), and a
                // null attribute size is reported as 0.
                attrs.add(new Attribute(fa.getFormatAttrId().longValue(), fa.getName(), "F_" + fa.getFormatAttrId(),
                        fa.getDataType(), fa.getAttributeSize() == null ? 0 : fa.getAttributeSize().longValue()));
            }
        }
        return attrs.toArray(new Attribute[attrs.size()]);
    }

    @Override
    public Repository getRepositoryById(Session session, long repositoryId) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Uses the lite repository lookup, then converts it as the list methods do.
        BmasterRepository bmr = RepositoryFacade.getInstance().getMasterRepositoryLite(new Long(repositoryId), bs);
        if (bmr == null) {
            throw new Exception("Repository not found: " + repositoryId);
        }
        return EpimCustomHelper.convertRepoObj(bmr, bs);
    }

    @Override
    public Repository getRepositoryByName(Session session, String repositoryName, boolean isMasterIndicator) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Only master repositories are kept by this server.
        BmasterRepository bmr = isMasterIndicator ? RepositoryFacade.getInstance().getMasterRepository(repositoryName, bs) : null;
        if (bmr == null) {
            throw new Exception("Repository not found: " + repositoryName);
        }
        return EpimCustomHelper.convertRepoObj(bmr, bs);
    }

    @Override
    public RepositoryGroup[] getRepositoryGroupList(Session session) throws Exception {
        List<BrepositoryGroup> list = RepositoryFacade.getInstance().getRepositoryGroupList(SSBHelper.bsession(session));
        RepositoryGroup[] groups = new RepositoryGroup[list == null ? 0 : list.size()];
        for (int i = 0; i < groups.length; i++) {
            BrepositoryGroup g = list.get(i);
            groups[i] = new RepositoryGroup(g.getRepositoryGroupId().longValue(), g.getName(), g.getDescription());
        }
        return groups;
    }

    @Override
    public Repository[] getRepositoryList(Session session) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        List<BmasterRepository> list = RepositoryFacade.getInstance().getMasterRepositoryList(bs);
        List<Repository> reps = new ArrayList<Repository>();
        if (list != null) {
            for (BmasterRepository bmr : list) {
                Repository rep = EpimCustomHelper.convertRepoObj(bmr, bs);
                // Repositories that convertRepoObj turns into null are left out, as in
                // repositories().
                if (rep != null) {
                    reps.add(rep);
                }
            }
        }
        return reps.toArray(new Repository[reps.size()]);
    }

    @Override
    public Repository[] getRepositoryListByGroupName(Session session, String repositoryGroupName) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        BrepositoryGroup group = RepositoryFacade.getInstance().getRepositoryGroupByName(repositoryGroupName, bs);
        if (group == null) {
            throw new Exception("Repository group not found: " + repositoryGroupName);
        }
        // The group's repositories are copied into a list, so their order is the iteration order
        // of the group's collection.
        return repositories(new ArrayList<BmasterRepository>(group.getBmasterRepositories()), bs);
    }

    @Override
    public long[] getRepositoryPendingRequestItemsList(Session session, Repository rep, String effectiveDateFrom, String effectiveDateTo, String expirationDateFrom, String expirationDateTo, long createdBy, String appliedStatusCode) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        BmasterRepository bmr = SSBHelper.repository(rep, bs).getMasterRepository();
        List<Long> ids = new ArrayList<Long>();
        // the facade lists the ids of the matching request details
        for (Long detailId : PendingRequestFacade.getInstance().getPendingDetailItemListForRepository(bmr.getMasterRepositoryId(), requestSearch(bmr,
                effectiveDateFrom, effectiveDateTo, expirationDateFrom, expirationDateTo, createdBy, appliedStatusCode), bs, null)) {
            Long itemId = PendingRequestFacade.getInstance().getPendingRequestDetailById(detailId, false, bs).getItemId();
            // Duplicates are dropped and first-seen order kept: details for items 7, 9, 7 give [7,
            // 9].
            if (!ids.contains(itemId)) {
                ids.add(itemId);
            }
        }
        return SSBHelper.idArray(ids);
    }

    @Override
    public SavedSet getSavedSet(Session session, long savedSetId) throws Exception {
        BsavedSet ss = SavedSetFacade.getInstance().getSavedSet(new Long(savedSetId), SSBHelper.bsession(session));
        if (ss == null) {
            throw new Exception("Saved set not found: " + savedSetId);
        }
        // savedSet() maps a missing repository or sharing value to 0.
        return savedSet(ss);
    }

    @Override
    public SavedSet[] getSavedSetList(Session session, Repository repsotiory) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(repsotiory, bs);
        List<BsavedSet> list = SavedSetFacade.getInstance().getSavedSetList(mro.getMasterRepository().getMasterRepositoryId(), bs);
        SavedSet[] sets = new SavedSet[list == null ? 0 : list.size()];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = savedSet(list.get(i));
        }
        return sets;
    }

    @Override
    public SavedSet[] getSavedSetList(Session session, int sharedInd) throws Exception {
        // sharedInd is passed on unchanged as an int.
        List<BsavedSet> list = SavedSetFacade.getInstance().getSavedSetList(sharedInd, SSBHelper.bsession(session));
        SavedSet[] sets = new SavedSet[list == null ? 0 : list.size()];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = savedSet(list.get(i));
        }
        return sets;
    }

    @Override
    public Attribute[] getUserPreferenceAttributeList(Session session, UserPreference userPref) throws Exception {
        // The true argument is passed to the facade, which returns a preference whose display
        // attributes are read below.
        BuserPreference up = UserPreferenceFacade.getInstance().getUserPreference(new Long(userPref.getUserPreferenceId()), true,
                SSBHelper.bsession(session));
        if (up == null) {
            throw new Exception("User preference not found: " + userPref.getUserPreferenceId());
        }
        // The display attributes are copied into a new list, so the sort does not reorder the
        // preference's own collection.
        List<BuserPrefDisplayAttr> list = new ArrayList<BuserPrefDisplayAttr>(up.getBuserPrefDisplayAttrs());
        Collections.sort(list, new Comparator<BuserPrefDisplayAttr>() {
            public int compare(BuserPrefDisplayAttr a, BuserPrefDisplayAttr b) {
                // Orders by sequence number, with a null sequence counted as 0; for sequences 3,
                // null, 1 the order is null, 1, 3. Collections.sort is stable, so equal sequences
                // keep their collection order.
                return Long.compare(a.getSeqNum() == null ? 0 : a.getSeqNum(), b.getSeqNum() == null ? 0 : b.getSeqNum());
            }
        });
        Attribute[] attrs = new Attribute[list.size()];
        for (int i = 0; i < attrs.length; i++) {
            BformatAttr fa = list.get(i).getBformatAttr();
            // Built exactly like getRepositoryAttributeList: key F_<id>, null size reported as 0.
            attrs[i] = new Attribute(fa.getFormatAttrId().longValue(), fa.getName(), "F_" + fa.getFormatAttrId(),
                    fa.getDataType(), fa.getAttributeSize() == null ? 0 : fa.getAttributeSize().longValue());
        }
        return attrs;
    }

    @Override
    public UserPreference getUserPreferenceByName(Session session, Repository rep, String userPreferenceName) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        Long repId = SSBHelper.repository(rep, bs).getMasterRepository().getMasterRepositoryId();
        // The name is looked up within this repository's id, with 0 as the third argument.
        BuserPreference up = UserPreferenceFacade.getInstance().getUserPreference(userPreferenceName, repId, 0, bs);
        if (up == null) {
            throw new Exception("User preference not found: " + userPreferenceName);
        }
        // The returned preference carries the repository id resolved here, not one read from the
        // stored preference.
        return new UserPreference(up.getUserPreferenceId().longValue(), up.getName(), repId.longValue());
    }

    @Override
    public UserPreference[] getUserPreferenceList(Session session, Repository rep) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(rep, bs);
        // The null second argument is passed as is; every preference in the result is tagged with
        // this repository's id.
        List<BuserPreference> list = UserPreferenceFacade.getInstance().getRepoUserPrefList(mro.getMasterRepository().getMasterRepositoryId(), null, bs);
        UserPreference[] prefs = new UserPreference[list == null ? 0 : list.size()];
        for (int i = 0; i < prefs.length; i++) {
            prefs[i] = new UserPreference(list.get(i).getUserPreferenceId().longValue(), list.get(i).getName(),
                    mro.getMasterRepository().getMasterRepositoryId().longValue());
        }
        return prefs;
    }

    @Override
    public RepositoryViewMapping[] getViewMappingList(Session session, Repository rep, boolean validOnlyIndicator) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        Long repId = SSBHelper.repository(rep, bs).getMasterRepository().getMasterRepositoryId();
        List<Bview> list = RepositoryFacade.getInstance().getRepositoryViewMappingList(repId, 0, validOnlyIndicator, bs);
        RepositoryViewMapping[] views = new RepositoryViewMapping[list == null ? 0 : list.size()];
        for (int i = 0; i < views.length; i++) {
            Bview v = list.get(i);
            views[i] = new RepositoryViewMapping(v.getViewId().longValue(), v.getName(), repId.longValue(),
                    v.getValidInd() != null && v.getValidInd().longValue() == 1);
        }
        return views;
    }

    @Override
    public Attribute[] getViewMetaData(Session session, String viewName) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // view() throws "View not found" before any columns are read.
        List<BviewColumn> columns = RepositoryFacade.getInstance().getViewColumns(view(viewName, bs).getViewId(), bs);
        Attribute[] attrs = new Attribute[columns == null ? 0 : columns.size()];
        for (int i = 0; i < attrs.length; i++) {
            BviewColumn c = columns.get(i);
            BformatAttr fa = c.getBformatAttr();
            // A column with no format attribute uses its own column id as id and its name as both
            // name and key, with a null data type and size 0; other columns take the F_<id> key of
            // their attribute under the column's name.
            attrs[i] = fa == null ? new Attribute(c.getViewColumnId().longValue(), c.getName(), c.getName(), null, 0)
                    : new Attribute(fa.getFormatAttrId().longValue(), c.getName(), "F_" + fa.getFormatAttrId(), fa.getDataType(),
                            fa.getAttributeSize() == null ? 0 : fa.getAttributeSize().longValue());
        }
        return attrs;
    }

    @Override
    public long importLink(Session session, Repository repositoryRepParent, Repository repositoryRepChild, String fileName, String fileDelimiter, String fileTextQualifier, long fileStartRow, long fileStopRow, long linkId, String parentFlds, String childFlds) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The job belongs to the parent repository.
        BmasterRepository parent = SSBHelper.repository(repositoryRepParent, bs).getMasterRepository();
        // The child repository is resolved only for whatever SSBHelper.repository does; its result
        // is not kept.
        SSBHelper.repository(repositoryRepChild, bs);
        // the file definition the link-import job reads the file (of dsn.file.base.directory.upload) with, removed after the job
        BfileDefinition fileDef = new BfileDefinition();
        fileDef.setName("importLink_" + System.currentTimeMillis());
        fileDef.setFormatTypeCode("Delimited");
        fileDef.setFieldDelimiter(fileDelimiter);
        fileDef.setTextQualifier(fileTextQualifier);
        // Start and stop rows of 0 or less are stored as null rather than as 0.
        fileDef.setStartRow(fileStartRow > 0 ? new Long(fileStartRow) : null);
        fileDef.setStopRow(fileStopRow > 0 ? new Long(fileStopRow) : null);
        fileDef.setDeleteAfterSyncInd(new Long(1L));
        // The file definition must be stored before the job so that its generated id can be
        // written into the job's data.
        fileDef = DsnFacade.getInstance().storeFileDefinitionSimple(fileDef, bs);
        HashMap<String, Object> dataHash = new HashMap<String, Object>();
        // The id is written as a string, next to the parent and child column lists passed through
        // unchanged.
        dataHash.put("LINK_IMPORT_FILEDEF_ID", String.valueOf(fileDef.getFileDefinitionId()));
        dataHash.put("LINK_IMPORT_PARENT_COLS", parentFlds);
        dataHash.put("LINK_IMPORT_CHILD_COLS", childFlds);
        JobXmlObj jobXmlObj = new JobXmlObj();
        jobXmlObj.setLinkRelationshipId(new Long(linkId));
        jobXmlObj.setFileName(fileName);
        jobXmlObj.setDataHash(dataHash);
        // The link relationship id and file name sit in typed fields of JobXmlObj, and the rest in
        // its data hash; the whole object is serialised to XML for the job.
        Bjob job = job(bs, parent, EPIMConstants.JOB_TYPE_CODE_LINK_IMPORT, ObjectXmlConvertor.toXml(jobXmlObj));
        return JobsFacade.getInstance().storeJobAndJobHistory(job, queuedHistory(bs, job), bs).getJobId().longValue();
    }

    @Override
    public long importPendingRequest(Session session, Repository rep, String fileName, String transactionTypeCode) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The server's default time zone supplies both the raw offset in milliseconds (the
        // standard offset, without daylight saving) and the zone id for the import job.
        TimeZone tz = TimeZone.getDefault();
        return JobsFacade.getInstance().storeImportPendingRequestJob(SSBHelper.repository(rep, bs).getMasterRepository().getMasterRepositoryId(),
                fileName, transactionTypeCode, null, tz.getRawOffset(), tz.getID(), bs);
    }

    @Override
    public void pendingRequestWorkflowSend(Session session, Repository rep, long taskId, KeyValuePair[] workflowDataGlobal, String[] processTokenList) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The repository is resolved but its result is not used; the pending request is found by
        // taskId alone.
        SSBHelper.repository(rep, bs);
        // the task is the pending request; the workflow data go with it as workflow properties
        BpendingRequest pr = PendingRequestFacade.getInstance().getPendingRequestById(new Long(taskId), false, false, bs);
        if (pr == null) {
            throw new Exception("Pending request not found: " + taskId);
        }
        // A false result from callWorkFlow is turned into an exception, so a normal return means
        // the workflow was started.
        if (!PendingRequestFacade.getInstance().callWorkFlow(0, pr, bs, SSBHelper.map(workflowDataGlobal))) {
            throw new Exception("The workflow of pending request " + taskId + " was not started");
        }
    }

    @Override
    public KeyValuePair[] promoteFromSavedSet(Session session, String parmString) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        PromotionHelper h = new PromotionHelper(parmString, bs);
        // the promote configuration, the staging repository and its saved set
        Long jobId = JobsFacade.getInstance().defineRepoAndLinkedRepoPromoteJobs(h.getPromoteConfigName(), h.getStagingRepositoryName(),
                h.getSavedSetName(), String.valueOf(h.getValidationTypeInd()), String.valueOf(h.getValidationJobOptionInd()),
                h.getDoLogFileWrite(), 1, bs);
        // The job id goes back as a single "jobId" pair; a null id would appear as the text "null"
        // through String.valueOf.
        return new KeyValuePair[] { new KeyValuePair("jobId", String.valueOf(jobId)) };
    }

    @Override
    public long promoteToProduction(Session session, String parmString) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        PromotionHelper h = new PromotionHelper(parmString, bs);
        // the promote configuration names the staging and production repositories
        return JobsFacade.getInstance().defineRepoAndLinkedReposPromoteJobs(h.getPromoteConfigName(), h.getSavedSetName(),
                String.valueOf(h.getValidationTypeInd()), String.valueOf(h.getValidationJobOptionInd()), h.getDoLogFileWrite(), 1, bs).longValue();
    }

    @Override
    public long promotionRollbackFromSavedSet(Session session, String parmString) throws Exception {
        // Always throws.
        throw SSBHelper.notAvailable("promotionRollbackFromSavedSet");
    }

    @Override
    public String publish(Session session, String publishName, String publishInputFQName, String publishSpec, String publishSchedule) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The context id is read from the publicationContextId attribute of the publicationContext
        // child of the spec's root element; a missing element leaves pc null and leads to the
        // exception below.
        Element context = new ItemData(publishSpec).getDoc().getRootElement().getChild("publicationContext");
        BpubContext pc = context == null ? null
                : PubFacade.getInstance().getPubContext(new Long(context.getAttributeValue("publicationContextId")), false, bs);
        if (pc == null || pc.getBpubContextMapReps() == null || pc.getBpubContextMapReps().isEmpty()) {
            throw new Exception("Publication context or its repository not found in the publication specification");
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("publicationName", publishName);
        params.put("publicationInputFQName", publishInputFQName);
        params.put("publicationSpec", publishSpec);
        // The job is attached to the first repository mapped to the context, in the iteration
        // order of its mapping set.
        Bjob job = job(bs, pc.getBpubContextMapReps().iterator().next().getBmasterRepository(),
                EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT, StringUtils.constructAdditionalXmlDataFromStrings(params));
        job.setBatchInd(new Long(1L));
        // Unlike the other job methods, the job id is returned as a String.
        return String.valueOf(JobsFacade.getInstance().storeJobAndJobHistory(job, queuedHistory(bs, job), bs).getJobId());
    }

    @Override
    public void removeItemsFromSavedSet(Session session, SavedSet savedSet, long[] itemIdList) throws Exception {
        // Mirrors addItemsToSavedSet: only the saved set id is read and the ids go through
        // SSBHelper.ids.
        SavedSetFacade.getInstance().removeItemsFromSavedSet(SSBHelper.ids(itemIdList), new Long(savedSet.getSavedSetId()), SSBHelper.bsession(session));
    }

    @Override
    public void savedSetWorkflowSend(Session session, Repository rep, long taskId, KeyValuePair[] workflowDataGlobal, String[] processTokenList) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(rep, bs);
        // the task is the saved set; the workflow data go with it as workflow properties
        BsavedSet bss = SavedSetFacade.getInstance().getSavedSet(new Long(taskId), bs);
        if (bss == null) {
            throw new Exception("Saved set not found: " + taskId);
        }
        // The repository id is passed along with the saved set and a first argument of 1; a false
        // result becomes an exception.
        if (!SavedSetFacade.getInstance().sendSavedSetToWorkFlow(1, bss, mro.getMasterRepository().getMasterRepositoryId(), bs,
                SSBHelper.map(workflowDataGlobal))) {
            throw new Exception("The workflow of saved set " + taskId + " was not started");
        }
    }

    @Override
    public String searchViewData(Session session, String viewName, SearchCondition[] searchConds, boolean isAnd, String[] projections, long start, long end) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        Bview view = view(viewName, bs);
        // the view's rows carry no item ids: its items are those of the view's repository (snapshot) with the primary keys of its rows
        MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(view.getBmasterRepository().getMasterRepositoryId(), bs);
        String keys = "";
        // Primary key attributes are numbered from 1 and collected until findPkFmtAttr returns
        // null; attributes 5 and 9 give the key list "F_5, F_9".
        for (int i = 1; RepositoryDataFacade.findPkFmtAttr(mro, i) != null; i++) {
            keys += (i == 1 ? "F_" : ", F_") + RepositoryDataFacade.findPkFmtAttr(mro, i).getFormatAttrId();
        }
        ArrayList<Long> ids;
        CustomDbConnection connection = new CustomDbConnection();
        try {
            // Item ids come from the repository's snapshot table, B_SNAPSHOT_ plus the repository
            // id, where the key tuple appears in the view: for repository 12 that is B_SNAPSHOT_12
            // with where (F_5, F_9) in (select F_5, F_9 from <view fqname>).
            ids = RepositoryDataFacade.getInstance().retrieveItemIdList("B_SNAPSHOT_" + mro.getMasterRepository().getMasterRepositoryId(),
                    "where (" + keys + ") in (select " + keys + " from " + view.getFqname() + ")", null, connection.getConnection());
        } finally {
            // The connection is released in the finally block even when the query fails.
            connection.closeIfLocal();
        }
        // a temporary saved set of the view's repository holds the view's items (as ItemSSB.copyItems does); they are searched as a saved set
        BmasterRepository bmr = view.getBmasterRepository();
        BsavedSet bss = SSBHelper.temporarySavedSet(bmr, "Temp_View_Data_", bs);
        try {
            SavedSetFacade.getInstance().addItemsToSavedSet(ids, bss.getSavedSetId(), bs);
            // No sort conditions are passed, so results come back in the saved-set search's own
            // order.
            return new ItemSSB().searchItem(session, savedSet(bss), searchConds, new SortCondition[0], isAnd, projections, start, end);
        } finally {
            // The temporary saved set is deleted whether the search succeeds or throws, so it
            // never outlives the call.
            SavedSetFacade.getInstance().deleteSavedSet(bss, bs);
        }
    }

    @Override
    public long snapshotSavedSet(Session session, Long repositoryId, String savedSetName) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        BmasterRepository bmr = RepositoryFacade.getInstance().getMasterRepositoryLite(repositoryId, bs);
        // A missing repository skips the saved set lookup, so it also ends in "Saved set not
        // found".
        BsavedSet bss = bmr == null ? null : SavedSetFacade.getInstance().getSavedSet(savedSetName, repositoryId, bs);
        if (bss == null) {
            throw new Exception("Saved set not found: " + savedSetName);
        }
        HashMap<String, String> params = new HashMap<String, String>();
        // The snapshot is populated from the saved set whose id is written next to the population
        // type.
        params.put("SNAPSHOT_POPULATION_TYPE", "3");
        params.put("SNAPSHOT_POPULATION_SAVED_SET_ID", String.valueOf(bss.getSavedSetId()));
        Bjob job = job(bs, bmr, EPIMConstants.JOB_TYPE_CODE_SNAPSHOT, StringUtils.constructAdditionalXmlDataFromStrings(params));
        // Stored with a snapshot-population history rather than the sync-in or export history the
        // other jobs use.
        return JobsFacade.getInstance().storeJobAndSnapshotPopulationHistory(job, queuedHistory(bs, job), bs).getJobId().longValue();
    }

    @Override
    public long syncIn(Session session, String parmString) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        SyncInHelper h = new SyncInHelper(parmString, bs);
        HashMap<String, Object> dataHash = new HashMap<String, Object>();
        dataHash.put("SYNC_CUSTOM_FILE_NAME", h.getFilename());
        dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String.valueOf(h.getAllowExternalTriggers()));
        // Boolean options are written as "1" or "0" through flag(); SYNC_ALLOW_CUSTOM_TRIGGERS and
        // IMPORT_CONFIG_PROCEED_OPTION instead use String.valueOf of the helper's value.
        dataHash.put("SYNC_CREATE_ONLY", flag(h.getShouldCreateOnly()));
        dataHash.put("SYNC_UPDATE_ONLY", flag(h.getShouldUpdateOnly()));
        dataHash.put("SYNC_DISALLOW_NULL_PK", flag(h.getShouldDisallowNullPK()));
        dataHash.put("SYNC_PERFORM_DUPLICATE_FOR_NULL_PK", flag(h.getPerformDuplicateCheckIfNullPrimaryKeyValue()));
        dataHash.put("SYNC_ENCODING", h.getEncodingOption());
        dataHash.put("SYNC_IN_KEEP_DATA_IND", flag(h.getKeepRepoValues()));
        dataHash.put("RECREATE_PLT_TABLES", flag(h.getRecreatePLT()));
        dataHash.put("SYNC_IN_PERFORM_SEQUENCE_GEN_IND", flag(h.getPerformSequenceGen()));
        dataHash.put("SYNC_IN_PERFORM_PK_COL_UPDATE_IND", flag(h.getPerformPKColUpdate()));
        dataHash.put("SYNC_IN_IGNORE_WHITE_SPACE", flag(h.getShouldIgnoreWhiteSpace()));
        dataHash.put("SYNC_UPD_CHK_FOR_CHANGE", flag(h.getCheckForChangedDataBeforeUpdate()));
        dataHash.put("SYNC_FORMAT_DATE", flag(h.getShouldFormatDate()));
        dataHash.put("SYNC_SCAN_HTML", flag(h.getShouldScanHtml()));
        dataHash.put("SYNC_SCAN_XML", flag(h.getShouldScanXml()));
        dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY", flag(h.getValidateImportFileColumnCount()));
        dataHash.put("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY", flag(h.getValidateImportFileRequiredAttr()));
        dataHash.put("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY", flag(h.getValidateImportFileNonPKData()));
        dataHash.put("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY", flag(h.getValidateBusinessKeysData()));
        dataHash.put("IMPORT_CONFIG_PROCEED_OPTION", String.valueOf(h.getShouldProceedOption()));
        dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", flag(h.getShouldProduceExportOfErrors()));
        dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME", h.getErrorFileName());
        dataHash.put("CREATE_SS_OF_DEL_ITEMS", flag(h.getShouldProduceSavedSetOfRemovedItems()));
        dataHash.put("SS_OF_DEL_ITEMS_NAME", h.getRemovedItemsSavedSetName());
        // The optional keys follow different rules: the JDBC where clause is added whenever it is
        // non-null, the language only when non-empty, and the four saved-set keys only when
        // saveAsSet is true.
        if (h.getJdbcDataSourceWhereClause() != null) {
            dataHash.put("SYNC_JDBC_WHERE_CLAUSE", h.getJdbcDataSourceWhereClause());
        }
        if (h.getSyncToLanguage() != null && h.getSyncToLanguage().length() > 0) {
            dataHash.put("SYNC_TO_LANGUAGE", h.getSyncToLanguage());
        }
        if (h.getSaveAsSet()) {
            dataHash.put("SAVE_AS_SET", "1");
            dataHash.put("SAVED_SET_NAME", h.getSavedSetName());
            dataHash.put("SAVED_SET_DESC", h.getSavedSetDescription());
            dataHash.put("SYNC_ADD_ITEM_TO_SAVED_SET", flag(h.getAddItemToSavedSet()));
        }
        JobXmlObj jobXmlObj = new JobXmlObj();
        jobXmlObj.setValidateAfterSyncInd(new Long(h.getValidateAfterSyncInd() ? 1L : 0L));
        jobXmlObj.setWorksheet(new Integer(h.getWorksheet()));
        jobXmlObj.setFileName(h.getFilename());
        // Import configuration and exchange publication context ids of 0 or less are left unset on
        // the job object.
        if (h.getImportConfigId() > 0) {
            jobXmlObj.setImportConfigId(new Long(h.getImportConfigId()));
        }
        if (h.getExchangePubContextId() > 0) {
            jobXmlObj.setPubContextId(new Long(h.getExchangePubContextId()));
        }
        jobXmlObj.setDataHash(dataHash);
        // syncInJob resolves the helper's view id and throws when a positive id names no view.
        Bjob job = syncInJob(bs, SSBHelper.repository(h.getRepository(), bs).getMasterRepository(), h.getViewId(), jobXmlObj);
        // The dependent-job JSON string is attached only when it is non-empty.
        if (h.getDependentJobJsonStr() != null && h.getDependentJobJsonStr().length() > 0) {
            job.setDependentJobs(h.getDependentJobJsonStr());
        }
        return JobsFacade.getInstance().storeJobAndSyncInHistory(job, queuedHistory(bs, job), bs).getJobId().longValue();
    }

    @Override
    public long syncInRepository(Session session, Long viewId, Repository rep) throws Exception {
        // Same as the saved-set variant with no saved set name.
        return syncInWithSavedSetRepository(session, viewId, rep, null);
    }

    @Override
    public long syncInWithSavedSetRepository(Session session, Long viewId, Repository rep, String savedSetName) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        HashMap<String, Object> dataHash = new HashMap<String, Object>();
        // Custom triggers are always off here and validation after sync is 0; a null or empty
        // saved set name adds no saved-set keys, and no description is ever written.
        dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", "0");
        if (savedSetName != null && savedSetName.length() > 0) {
            dataHash.put("SAVE_AS_SET", "1");
            dataHash.put("SAVED_SET_NAME", savedSetName);
            dataHash.put("SYNC_ADD_ITEM_TO_SAVED_SET", "1");
        }
        JobXmlObj jobXmlObj = new JobXmlObj();
        jobXmlObj.setValidateAfterSyncInd(new Long(0L));
        jobXmlObj.setDataHash(dataHash);
        Bjob job = syncInJob(bs, SSBHelper.repository(rep, bs).getMasterRepository(),
                viewId == null ? 0 : viewId.longValue(), jobXmlObj);
        return JobsFacade.getInstance().storeJobAndSyncInHistory(job, queuedHistory(bs, job), bs).getJobId().longValue();
    }

    @Override
    public long syncOutRepository(Session session, Repository rep, boolean transmitIndicator) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // A sync-out job carries no parameter XML; only the transmit indicator (1 or 0) is set on
        // it.
        Bjob job = job(bs, SSBHelper.repository(rep, bs).getMasterRepository(), EPIMConstants.JOB_TYPE_CODE_SYNC_OUT, null);
        job.setTransmitFileInd(new Long(transmitIndicator ? 1L : 0L));
        return JobsFacade.getInstance().storeJobAndSyncOutHistory(job, queuedHistory(bs, job), bs).getJobId().longValue();
    }

    @Override
    public PendRequestValidationResult updatePendingRequest(Session session, PendRequest pendingRequest) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        BpendingRequest pr = PendingRequestFacade.getInstance().getPendingRequestById(new Long(pendingRequest.getPendRequestId()), false, false, bs);
        if (pr == null) {
            throw new Exception("Pending request not found: " + pendingRequest.getPendRequestId());
        }
        // merge is true: blank dates keep the request's stored dates and the values go to
        // storePendingRequestWithMerge.
        return storePendingRequest(pr, pendingRequest, true, bs);
    }

    @Override
    public void updateSavedSet(Session session, SavedSet saveset) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        BsavedSet bss = SavedSetFacade.getInstance().getSavedSet(new Long(saveset.getSavedSetId()), bs);
        if (bss == null) {
            throw new Exception("Saved set not found: " + saveset.getSavedSetId());
        }
        // The stored saved set is changed in place: name, description and sharing are always
        // overwritten, the repository only when the given id is above 0.
        storeSavedSet(bss, saveset, bs);
    }

    @Override
    public long validate(Session session, String params) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        ValidateHelper h = new ValidateHelper(params, bs);
        MasterRepositoryObject mro = SSBHelper.repository(h.getRepository(), bs);
        // A saved set switches the validation call to mode "5" with its id; without one, mode "4"
        // with a null id. Boolean options go through flag().
        String savedSetId = h.getSavedSet() == null ? null : String.valueOf(h.getSavedSet().getSavedSetId());
        return EpimCustomHelper.makeValidationJob(bs, mro.getMasterRepository().getMasterRepositoryId(),
                String.valueOf(h.getOptionCode()), savedSetId == null ? "4" : "5", "0", savedSetId,
                flag(h.getDoDynamicAttrCheck()), flag(h.getBuildCorrectionFile()), String.valueOf(h.getBuildCorrectionFileTypeCode()),
                String.valueOf(h.getReportValidationLevel()), null).getJobId().longValue();
    }

    @Override
    public long validateRepository(Session session, Repository rep) throws Exception {
        // Validates with action 0.
        return validateRepositoryOption(session, rep, 0L);
    }

    @Override
    public long validateRepositoryOption(Session session, Repository rep, long action) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        MasterRepositoryObject mro = SSBHelper.repository(rep, bs);
        // The whole repository is validated: mode "4", no saved set and fixed string options next
        // to the given action.
        return EpimCustomHelper.makeValidationJob(bs, mro.getMasterRepository().getMasterRepositoryId(), String.valueOf(action),
                "4", "0", null, "1", "0", "0", "1", null).getJobId().longValue();
    }

    private static Repository[] repositories(List<BmasterRepository> list, Bsession bs) {
        List<Repository> reps = new ArrayList<Repository>();
        // A null list gives an empty array; null conversions are skipped.
        for (int i = 0; list != null && i < list.size(); i++) {
            Repository rep = EpimCustomHelper.convertRepoObj(list.get(i), bs);
            if (rep != null) {
                reps.add(rep);
            }
        }
        return reps.toArray(new Repository[reps.size()]);
    }

    private static RepositoryLink[] links(List<BlinkRelationship> list, Bsession bs) throws Exception {
        RepositoryLink[] links = new RepositoryLink[list == null ? 0 : list.size()];
        for (int i = 0; i < links.length; i++) {
            BlinkRelationship lr = list.get(i);
            // The child repository comes from the link facade, while the parent is the
            // relationship's own repository; either may be reported as a null name.
            BmasterRepository child = RepositoryLinkFacade.getInstance().getChildLinkRep(lr, bs);
            links[i] = new RepositoryLink(lr.getLinkRelationshipId().longValue(), lr.getName(), lr.getLinkTypeCode(),
                    lr.getBmasterRepository() == null ? null : lr.getBmasterRepository().getName(), child == null ? null : child.getName());
        }
        return links;
    }

    private static Date date(String value) throws Exception {
        // A null or blank string gives null; anything else is trimmed and parsed by
        // DateUtility.getDateTimeDataForQuery, which may throw on text it cannot read.
        return value == null || value.trim().length() == 0 ? null : DateUtility.getDateTimeDataForQuery(value.trim());
    }

    private static ItemHistory itemHistory(BrepositoryItemHistory h, Long repId) {
        // The repository id is passed in, not read from the history record; a null modifier is
        // reported as 0, and the date is sent as its String.valueOf text.
        return new ItemHistory(h.getRepositoryItemHistoryId().longValue(), h.getItemId().longValue(), repId.longValue(),
                String.valueOf(h.getModificationDatetime()), h.getModifiedBy() == null ? 0 : h.getModifiedBy().longValue());
    }

    /** A history record of a repository (of one item when given); throws when there is none with this id. */
    private static BrepositoryItemHistory history(Long repId, Long itemId, long itemHistoryId, Bsession bs) throws Exception {
        // Loads the full history of the repository (or of the one item) and scans it linearly, so
        // the cost grows with the number of records.
        List<BrepositoryItemHistory> list = RepositoryItemFacade.getInstance().getRepositoryItemHistoryList(repId, 0, itemId,
                null, null, null, null, bs).getItems();
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).getRepositoryItemHistoryId().longValue() == itemHistoryId) {
                return list.get(i);
            }
        }
        throw new Exception("Item history not found: " + itemHistoryId);
    }

    private static ItemHistoryDiff[] diffs(BrepositoryItemHistory first, BrepositoryItemHistory second, boolean modifiedOnly,
            Bsession bs) throws Exception {
        List<ItemHistoryDiff> diffs = new ArrayList<ItemHistoryDiff>();
        // The facade compares the two records; first is reported as the new value and second as
        // the old one.
        for (RepositoryItemDiff d : RepositoryItemFacade.getInstance().getRepositoryItemHistoryDiffList(first, second, bs)) {
            // With modifiedOnly true only changed attributes are kept; with false every compared
            // attribute is returned.
            if (!modifiedOnly || d.getHasChanged()) {
                diffs.add(new ItemHistoryDiff(d.getName(), d.getNewValue(), d.getOldValue()));
            }
        }
        return diffs.toArray(new ItemHistoryDiff[diffs.size()]);
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    /** A queued sync-in job (type 1) of a repository through a view (when one is given). */
    private static Bjob syncInJob(Bsession bs, BmasterRepository bmr, long viewId, JobXmlObj jobXmlObj) throws Exception {
        Bjob job = job(bs, bmr, EPIMConstants.JOB_TYPE_CODE_SYNC_IN, ObjectXmlConvertor.toXml(jobXmlObj));
        // A view id of 0 or less leaves the job without a view.
        if (viewId > 0) {
            Bview view = RepositoryFacade.getInstance().getView(new Long(viewId), bs);
            if (view == null) {
                throw new Exception("View not found: " + viewId);
            }
            job.setBview(view);
        }
        return job;
    }

    /** A queued job of a type on a repository with its parameter XML. */
    private static Bjob job(Bsession bs, BmasterRepository bmr, int typeCode, String xml) {
        Bjob job = new Bjob();
        // One timestamp is used for both the next execution time and the start time, so the job is
        // due at once; queuedHistory copies the same start time as the job date.
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        job.setBmasterRepository(bmr);
        job.setNextExecutionTime(ts);
        job.setJobTypeCode(String.valueOf(typeCode));
        job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
        // Auto-execute is 0 and the batch indicator is not set here; callers that need batch set
        // it after the call.
        job.setAutoExecuteInd(new Long(0L));
        job.setUserId(bs.getBuser().getUserId());
        job.setStartTime(ts);
        job.setAdditionalXmlData(xml);
        return job;
    }

    /**
     * A queued export job (type 12), with the parameters batchExportRepository reads: search conditions as a text
     * search config, user preference or projection flag, projections, saved set, file format (the codes of
     * EPIMConstants.getFileFormatByName), encoding (index of its name), language and split-file option.
     */
    private static long exportJob(Bsession bs, Repository rep, long userPrefId, SearchCondition[] conds, boolean isAnd,
            String[] projs, long projectionFlag, long savedSetId, long format, String encoding, String languageExt,
            long transmissionId, long splitFileOption) throws Exception {
        MasterRepositoryObject mro = SSBHelper.repository(rep, bs);
        JobXmlObj jobXmlObj = new JobXmlObj();
        HashMap<String, Object> dataHash = new HashMap<String, Object>();
        // The search conditions become one text search configuration for the repository; when
        // there is none, no search keys are written.
        BtextSearchConfig tsc = EPIMUtility.convertSearchConditionsToTextSearchConfig(conds, isAnd, mro, bs);
        if (tsc != null) {
            // The converted search is written under the suffix _1 with configuration id 0, its
            // and-or indicator and its attribute values.
            dataHash.put("_TSC_ID_1", new Long(0L));
            dataHash.put("_AND_IND_1", tsc.getAndOrInd());
            dataHash.put("_TSC_ATTR_VALUES_1", EPIMUtility.constructAttrValuesStrArray(tsc));
        }
        if (userPrefId > 0) {
            jobXmlObj.setUserPreferenceId(new Long(userPrefId));
        }
        // The projection flag is always written; the projection list only when there is at least
        // one projection.
        dataHash.put("_PROJECTION_FLAG", new Long(projectionFlag));
        if (projs != null && projs.length > 0) {
            dataHash.put("_PROJECTION_LIST", projs);
        }
        if (savedSetId > 0) {
            jobXmlObj.setSavedSetId(new Long(savedSetId));
        }
        String[] formats = {"csv", "xls", "xml", "db", "xlsx"};
        // The JSON and XLS-2007 constants are checked first; otherwise 1 to 4 index the array (3
        // gives "db") and any other value, 0 included, gives "csv".
        dataHash.put("_FILE_FORMAT", format == EPIMConstants.EXPORT_OUTPUT_FORMAT_JSON ? "json" : format == EPIMConstants.EXPORT_OUTPUT_FORMAT_XLS_2007_WITH_FORMAT ? "xlsx" : format > 0 && format < 5 ? formats[(int) format] : "csv");
        // Only the JSON and XLS-2007 formats also get the data format indicator.
        if (format == EPIMConstants.EXPORT_OUTPUT_FORMAT_XLS_2007_WITH_FORMAT || format == EPIMConstants.EXPORT_OUTPUT_FORMAT_JSON) {
            dataHash.put("_DATA_FORMAT_IND", "1");
        }
        int enc = 0;
        // The encoding name is matched case-insensitively against the ordered name list and its
        // index written; no match or a null name leaves 0, the same as the first name, and if a
        // name appeared twice the last index would win.
        for (int i = 0; encoding != null && i < EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID.length; i++) {
            if (encoding.equalsIgnoreCase(EPIMConstants.EXPORT_OUTPUT_ENCODING_NAME_LIST_ORDERED_BY_ID[i])) {
                enc = i;
            }
        }
        dataHash.put("_ENCODING", String.valueOf(enc));
        dataHash.put("_SPLIT_FILE_OPTION", String.valueOf(splitFileOption));
        // A blank language or the literal text "null" means no language; any other name must exist
        // or the export fails before the job is stored.
        if (languageExt != null && languageExt.length() > 0 && !"null".equals(languageExt)) {
            Blanguage lang = AdminFacade.getInstance().getLanguage(languageExt, bs);
            if (lang == null) {
                throw new Exception("Language not found: " + languageExt);
            }
            dataHash.put("_LANGUAGE_ID", String.valueOf(lang.getLanguageId()));
        }
        jobXmlObj.setDataHash(dataHash);
        Bjob job = job(bs, mro.getMasterRepository(), EPIMConstants.JOB_TYPE_CODE_EXPORT, ObjectXmlConvertor.toXml(jobXmlObj));
        job.setBatchInd(new Long(1L));
        // The transmission id is written into the transmit indicator, null when it is 0 or less.
        job.setTransmitFileInd(transmissionId > 0 ? new Long(transmissionId) : null);
        return JobsFacade.getInstance().storeJobAndExportHistory(job, queuedHistory(bs, job), bs).getJobId().longValue();
    }

    /** The pending-request search of these values (empty ones left out), with the columns and search types batchPendingRequestExport uses. */
    private static BtextSearchConfig requestSearch(BmasterRepository bmr, String effectiveFrom, String effectiveTo, String expirationFrom,
            String expirationTo, long createdBy, String appliedStatusCode) {
        // The three arrays line up by position: each from/to date pair shares one column and
        // differs only in its search type code.
        String[] values = {effectiveFrom, effectiveTo, expirationFrom, expirationTo, createdBy > 0 ? String.valueOf(createdBy) : null, appliedStatusCode};
        long[] columns = {-201, -201, -202, -202, -203, -210};
        long[] types = {13, 15, 13, 15, 10, 10};
        BtextSearchConfig tsc = new BtextSearchConfig();
        tsc.setBmasterRepository(bmr);
        // The conditions are joined with and-or indicator 0; bmr may be null, as it is for
        // getItemPendingRequestList.
        tsc.setAndOrInd(new Long(0L));
        tsc.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
        for (int i = 0; i < values.length; i++) {
            // Null or empty values are skipped, so the configuration can end up with no attributes
            // at all.
            if (values[i] != null && values[i].length() > 0) {
                BtextSearchConfigAttr attr = new BtextSearchConfigAttr();
                // Each attribute gets the negative id -1 minus its position, so positions keep
                // distinct ids: only an effective-from date and a status give ids -1 and -6.
                attr.setTextSearchConfigAttrId(new Long(-1 - i));
                attr.setItemStateColumn(new Long(columns[i]));
                attr.setSearchTypeCode(new Long(types[i]));
                attr.setDefaultValue(values[i]);
                tsc.getBtextSearchConfigAttrs().add(attr);
            }
        }
        return tsc;
    }

    /** The queued history entry of a job. */
    private static BjobHistory queuedHistory(Bsession bs, Bjob job) {
        BjobHistory history = new BjobHistory();
        history.setBmasterRepository(job.getBmasterRepository());
        history.setJobDate(job.getStartTime());
        history.setUserLogin(bs.getBuser().getLogin());
        history.setUserId(bs.getBuser().getUserId());
        // A new history starts in the queued state with every counter at 0.
        history.setStatus(EPIMConstants.SYNC_JOB_QUEUE);
        history.setNumInserts(new Long(0L));
        history.setNumUpdates(new Long(0L));
        history.setNumDeletes(new Long(0L));
        history.setNumErrors(new Long(0L));
        history.setProcessingCount(new Long(0L));
        history.setTotalItems(new Long(0L));
        // The log file is a single space rather than empty.
        history.setLogfile(" ");
        history.setJobTypeCode(job.getJobTypeCode());
        return history;
    }

    /** Copies name, description, sharing and repository of a web services saved set and stores it. */
    private static BsavedSet storeSavedSet(BsavedSet bss, SavedSet savedSet, Bsession bs) throws Exception {
        bss.setName(savedSet.getName());
        bss.setDescription(savedSet.getDescription());
        bss.setSharedInd(new Long(savedSet.getSharedInd()));
        ArrayList<Long> repoIds = new ArrayList<Long>();
        // Only a repository id above 0 sets the repository and goes into the id list; otherwise an
        // empty list is passed and the saved set keeps its current repository.
        if (savedSet.getRepositoryId() > 0) {
            repoIds.add(new Long(savedSet.getRepositoryId()));
            bss.setBmasterRepository(RepositoryFacade.getInstance().getMasterRepositoryLite(new Long(savedSet.getRepositoryId()), bs));
        }
        return SavedSetFacade.getInstance().storeSavedSet(bss, repoIds, bs);
    }

    /** The view of a name; throws when there is none. */
    private static Bview view(String viewName, Bsession bs) throws Exception {
        Bview view = RepositoryFacade.getInstance().getView(viewName, null, bs);
        if (view == null) {
            throw new Exception("View not found: " + viewName);
        }
        return view;
    }

    /**
     * Stages a web services pending request on its item: dates and transaction type (0 when not given) on the
     * request, the attribute values (F_<id>) as pending values with the item's values to revert to; merged with
     * the values already staged when updating.
     */
    private static PendRequestValidationResult storePendingRequest(BpendingRequest pr, PendRequest given, boolean merge, Bsession bs)
            throws Exception {
        Date effective = date(given.getEffectiveDate());
        Date expiration = date(given.getExpirationDate());
        // When creating, both dates are always written, null if blank; when merging, a blank date
        // keeps the stored one, so an update that gives only an expiration leaves the effective
        // date as it was.
        if (effective != null || !merge) {
            pr.setEffectiveDate(effective == null ? null : new Timestamp(effective.getTime()));
        }
        if (expiration != null || !merge) {
            pr.setExpirationDate(expiration == null ? null : new Timestamp(expiration.getTime()));
        }
        // A given type code is parsed with new Long, which throws NumberFormatException on
        // non-numeric text; a blank one keeps the stored type, or 0 when there is none.
        if (given.getTransactionTypeCode() != null && given.getTransactionTypeCode().length() > 0) {
            pr.setRequestType(new Long(given.getTransactionTypeCode()));
        } else if (pr.getRequestType() == null) {
            pr.setRequestType(new Long(0L));
        }
        // The item is read from the request's own repository; a missing repository or item both
        // end in "Item not found".
        MasterRepositoryObject mro = RepositoryFacade.getInstance().getMasterRepository(pr.getRepositoryId(), bs);
        CustomRepositoryItem item = mro == null ? null : RepositoryDataFacade.getInstance().getItem(new Long(given.getItemId()), mro, bs);
        if (item == null) {
            throw new Exception("Item not found: " + given.getItemId());
        }
        HashMap<BformatAttr, String> changeTo = new HashMap<BformatAttr, String>();
        HashMap<BformatAttr, String> changeBack = new HashMap<BformatAttr, String>();
        for (int i = 0; given.getAttributeList() != null && i < given.getAttributeList().length; i++) {
            KeyValuePair kvp = given.getAttributeList()[i];
            BformatAttr fa = null;
            // Every mapping is checked and the last match wins; keys match case-insensitively, so
            // "f_42" finds attribute 42. A key that matches nothing stops the whole request.
            for (BrepositoryFmtAttrMapping m : mro.getRepositoryFmtAttrMappingList()) {
                fa = ("F_" + m.getBformatAttr().getFormatAttrId()).equalsIgnoreCase(kvp.getKey()) ? m.getBformatAttr() : fa;
            }
            if (fa == null) {
                throw new Exception("Attribute not found: " + kvp.getKey());
            }
            // The item's current value is kept as the value to revert to, null when the item has
            // none for that attribute.
            CustomFormatAttrValue current = item.getItemMap().get("F_" + fa.getFormatAttrId());
            changeTo.put(fa, kvp.getValue());
            changeBack.put(fa, current == null ? null : current.getValue());
        }
        // The single item is wrapped in a mutable list for the facade.
        List<CustomRepositoryItem> items = new ArrayList<CustomRepositoryItem>(Collections.singletonList(item));
        pr = merge ? PendingRequestFacade.getInstance().storePendingRequestWithMerge(pr, items, changeTo, changeBack, null, bs)
                : PendingRequestFacade.getInstance().storePendingRequest(pr, items, changeTo, changeBack, null, bs);
        // Always reports the request as valid with no messages, using the id of the request the
        // facade stored.
        return new PendRequestValidationResult(pr.getPendingRequestId().longValue(), true, new String[0]);
    }

    private static SavedSet savedSet(BsavedSet ss) {
        // A saved set without a repository reports repository id 0, and a null sharing indicator
        // reports 0.
        return new SavedSet(ss.getSavedSetId().longValue(), ss.getName(), ss.getDescription(),
                ss.getBmasterRepository() == null ? 0 : ss.getBmasterRepository().getMasterRepositoryId().longValue(),
                ss.getSharedInd() == null ? 0 : ss.getSharedInd().longValue());
    }
}
