package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.EventFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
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
import javax.ejb.Stateless;

/**
 * Stateless bean ServerSSB of the EJB module ServerSB (epimServer), reached by the SOAP service and the facades
 * through ServerSSBRemote: sessions (login, logout, password), users, groups, languages, stored procedures and custom actions and jobs. Each operation checks the web services session and hands on to the
 * facades; an operation this server does not carry out ends with a fault that names it.
 */
@Stateless
public class ServerSSB implements ServerSSBRemote {

    @Override
    public boolean abortJob(Session session, long jobId) throws Exception {
        throw SSBHelper.notAvailable("abortJob");
    }

    @Override
    public void changeUserPassword(Session session, String oldPassword, String newPassword) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        if (!SecurityFacade.getInstance().isValidUser(bs.getBuser().getLogin(), oldPassword)) {
            throw new Exception("The old password is not valid for user " + bs.getBuser().getLogin());
        }
        AdminFacade.getInstance().changeUserPassword(bs.getBuser(), newPassword, bs);
    }

    @Override
    public void createCodeSetDetail(Session session, long codeSetId, CodeSetDetail codeDetail) throws Exception {
        throw SSBHelper.notAvailable("createCodeSetDetail");
    }

    @Override
    public Media createMedia(Session session, Media media, String url) throws Exception {
        throw SSBHelper.notAvailable("createMedia");
    }

    @Override
    public Media createMedia(Session session, Media media, byte[] byteArray) throws Exception {
        throw SSBHelper.notAvailable("createMedia");
    }

    @Override
    public void createPubContext(Session session, PubContext pubContext) throws Exception {
        throw SSBHelper.notAvailable("createPubContext");
    }

    @Override
    public void createStyleMap(Session session, StyleMap styleMap) throws Exception {
        throw SSBHelper.notAvailable("createStyleMap");
    }

    @Override
    public Long createSubscription(Session session, Subscription subscriptionVO) throws Exception {
        throw SSBHelper.notAvailable("createSubscription");
    }

    @Override
    public void deleteCodeSetDetail(Session session, long codeSetId, String code) throws Exception {
        throw SSBHelper.notAvailable("deleteCodeSetDetail");
    }

    @Override
    public void deleteMedia(Session session, long mediaId) throws Exception {
        throw SSBHelper.notAvailable("deleteMedia");
    }

    @Override
    public void deletePubContext(Session session, long pubContextId) throws Exception {
        throw SSBHelper.notAvailable("deletePubContext");
    }

    @Override
    public void deleteStyleMap(Session session, long styleMapId) throws Exception {
        throw SSBHelper.notAvailable("deleteStyleMap");
    }

    @Override
    public void deleteSubscription(Session session, long subscriptionId) throws Exception {
        throw SSBHelper.notAvailable("deleteSubscription");
    }

    @Override
    public String doCustomAction(Session session, String customActionClasspath, String customActionParametersJSON) throws Exception {
        return EventFacade.getInstance().doCustomAction(customActionClasspath, customActionParametersJSON, SSBHelper.bsession(session));
    }

    @Override
    public String executeStoredProcedure(Session session, String spName, String spReturnType, long resultSetFlag, Parameter[] spParameters, String[] tagNames) throws Exception {
        return RepositoryDataFacade.getInstance().executeStoredProcedure(spName, spReturnType, resultSetFlag, spParameters,
                tagNames, SSBHelper.bsession(session));
    }

    @Override
    public KeyValuePair[] getAttributeSpecialFunctionIndicators(Session session) throws Exception {
        throw SSBHelper.notAvailable("getAttributeSpecialFunctionIndicators");
    }

    @Override
    public CodeSet getCodeSet(Session session, long codeSetId) throws Exception {
        throw SSBHelper.notAvailable("getCodeSet");
    }

    @Override
    public CodeSetDetail[] getCodeSetDetail(Session session, String sCodeSetName) throws Exception {
        throw SSBHelper.notAvailable("getCodeSetDetail");
    }

    @Override
    public CodeSetDetail[] getCodeSetDetail(Session session, long codeSetId) throws Exception {
        throw SSBHelper.notAvailable("getCodeSetDetail");
    }

    @Override
    public CodeSetDetail[] getCodeSetDetail(Session session, long codeSetId, boolean getProperties) throws Exception {
        throw SSBHelper.notAvailable("getCodeSetDetail");
    }

    @Override
    public CodeSetDetail getCodeSetDetailByCode(Session session, long codeSetId, String code) throws Exception {
        throw SSBHelper.notAvailable("getCodeSetDetailByCode");
    }

    @Override
    public CodeSet[] getCodeSetList(Session session) throws Exception {
        throw SSBHelper.notAvailable("getCodeSetList");
    }

    @Override
    public TradingPartner[] getCustomerList(Session session) throws Exception {
        throw SSBHelper.notAvailable("getCustomerList");
    }

    @Override
    public TradingPartner[] getCustomerListBySupplierGLN(Session session, String supplierGLN) throws Exception {
        throw SSBHelper.notAvailable("getCustomerListBySupplierGLN");
    }

    @Override
    public KeyValuePair[] getEnableAttributeSettings(Session session, long repositoryId) throws Exception {
        throw SSBHelper.notAvailable("getEnableAttributeSettings");
    }

    @Override
    public EnableTreeNode[] getEnableTree(Session session, EnableTreeNode tree) throws Exception {
        throw SSBHelper.notAvailable("getEnableTree");
    }

    @Override
    public EnableTreeNode[] getEnableTreeSegment(Session session, Repository repository, String taxonomyName, String nodeValue, long uncategorizedInd, long activeInd, long start, long end) throws Exception {
        throw SSBHelper.notAvailable("getEnableTreeSegment");
    }

    @Override
    public EnableTreeNode[] getEnableTreeSegment(Session session, Repository repository, String taxonomyName, long nodeId, long uncategorizedInd, long activeInd, long start, long end) throws Exception {
        throw SSBHelper.notAvailable("getEnableTreeSegment");
    }

    @Override
    public Group[] getGroupList(Session session) throws Exception {
        return groups(AdminFacade.getInstance().getGroupList(SSBHelper.bsession(session)));
    }

    @Override
    public Group[] getGroupsByUser(Session session, String login) throws Exception {
        return groups(AdminFacade.getInstance().getUserGroupList(login, SSBHelper.bsession(session)));
    }

    @Override
    public CodeSetDetail[] getHierarchySegment(Session session, String taxonomyName, long nodeId) throws Exception {
        throw SSBHelper.notAvailable("getHierarchySegment");
    }

    @Override
    public String getJobStatus(Session session, long jobId) throws Exception {
        throw SSBHelper.notAvailable("getJobStatus");
    }

    @Override
    public Language[] getLanguageList(Session session) throws Exception {
        List<Blanguage> list = AdminFacade.getInstance().getLanguageList(SSBHelper.bsession(session));
        Language[] languages = new Language[list == null ? 0 : list.size()];
        for (int i = 0; i < languages.length; i++) {
            Blanguage l = list.get(i);
            languages[i] = new Language(l.getLanguageId().longValue(), l.getExtension(), l.getName());
        }
        return languages;
    }

    @Override
    public CodeSetDetail[] getLowerLevelCodeSetDetail(Session session, String parentCodeSetName, String parentCodeValue) throws Exception {
        throw SSBHelper.notAvailable("getLowerLevelCodeSetDetail");
    }

    @Override
    public CodeSetDetail[] getLowerLevelCodeSetDetail(Session session, long codeSetId, String parentCodeValue) throws Exception {
        throw SSBHelper.notAvailable("getLowerLevelCodeSetDetail");
    }

    @Override
    public byte[] getMediaContent(Session session, long mediaId) throws Exception {
        throw SSBHelper.notAvailable("getMediaContent");
    }

    @Override
    public MediaGroup[] getMediaGroupList(Session session) throws Exception {
        throw SSBHelper.notAvailable("getMediaGroupList");
    }

    @Override
    public MediaReference[] getMediaReferenceList(Session session, long mediaId) throws Exception {
        throw SSBHelper.notAvailable("getMediaReferenceList");
    }

    @Override
    public List<BmigrationObj> getMigrationDetailList(String msfName, String zipName) throws Exception {
        throw SSBHelper.notAvailable("getMigrationDetailList");
    }

    @Override
    public KeyValuePair[] getProductTaxonomyNodes(Session session, Repository repository, long[] itemIdArray, String taxonomyName) throws Exception {
        throw SSBHelper.notAvailable("getProductTaxonomyNodes");
    }

    @Override
    public PubContext[] getPubContextList(Session session, long pubContextGroupId, long getDetailInd) throws Exception {
        throw SSBHelper.notAvailable("getPubContextList");
    }

    @Override
    public CodeSetDetail getSingleCodeSetCodeDetail(Session session, long codeSetId, String codeValue, boolean getProperties) throws Exception {
        throw SSBHelper.notAvailable("getSingleCodeSetCodeDetail");
    }

    @Override
    public StyleMap[] getStyleMapList(Session session, long getDetailInd) throws Exception {
        throw SSBHelper.notAvailable("getStyleMapList");
    }

    @Override
    public Subscription[] getSubscriptionList(Session session) throws Exception {
        throw SSBHelper.notAvailable("getSubscriptionList");
    }

    @Override
    public TradingPartner[] getSupplierList(Session session) throws Exception {
        throw SSBHelper.notAvailable("getSupplierList");
    }

    @Override
    public User[] getUserList(Session session) throws Exception {
        return users(AdminFacade.getInstance().getUserList(SSBHelper.bsession(session)));
    }

    @Override
    public User[] getUsersByGroup(Session session, String groupName) throws Exception {
        return users(AdminFacade.getInstance().getGroupUserList(groupName, SSBHelper.bsession(session)));
    }

    @Override
    public List<String> listLinkFiles() throws Exception {
        throw SSBHelper.notAvailable("listLinkFiles");
    }

    @Override
    public List<String> listMediaDirectories() throws Exception {
        throw SSBHelper.notAvailable("listMediaDirectories");
    }

    @Override
    public List<String> listMediaFiles() throws Exception {
        throw SSBHelper.notAvailable("listMediaFiles");
    }

    @Override
    public List<String> listMigrationFiles() throws Exception {
        throw SSBHelper.notAvailable("listMigrationFiles");
    }

    @Override
    public List<String> listMigrationSpecificationFiles() throws Exception {
        throw SSBHelper.notAvailable("listMigrationSpecificationFiles");
    }

    @Override
    public Session loginByGIDWithExternalSessionInfo(String userName, String gid, String sourceApplication, boolean allowExpireIndicator, String language, String externalSessionInfo) throws Exception {
        throw SSBHelper.notAvailable("loginByGIDWithExternalSessionInfo");
    }

    @Override
    public Session loginWithExternalSessionInfo(String username, String password, boolean allowexpire, String language, String externalSessionInfo) throws Exception {
        Bsession bs = SecurityFacade.getInstance().login(username, password, language, allowexpire, externalSessionInfo, false);
        return SSBHelper.toSession(bs);
    }

    @Override
    public void logout(Session session) throws Exception {
        SecurityFacade.getInstance().logout(SSBHelper.bsession(session));
    }

    @Override
    public long makeCustomJob(Session session, String customJobSubType, String customjobClasspath, int blockingLevel, String customJobParametersJSON, String masterRepositoryName, String userNameOfSubmitter) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        BmasterRepository repository = masterRepositoryName == null ? null
                : RepositoryFacade.getInstance().getMasterRepository(masterRepositoryName, bs);
        return JobsFacade.getInstance().makeCustomJob(customJobSubType, customjobClasspath, blockingLevel,
                customJobParametersJSON, repository, userNameOfSubmitter, bs).longValue();
    }

    @Override
    public CodeSetDetail[] searchCodeSetDetail(Session session, long codeSetId, String searchValue, String searchMethod) throws Exception {
        throw SSBHelper.notAvailable("searchCodeSetDetail");
    }

    @Override
    public Media[] searchMedia(Session session, String criteria) throws Exception {
        throw SSBHelper.notAvailable("searchMedia");
    }

    @Override
    public void subscribeSubscription(Session session, long subscriptionId) throws Exception {
        throw SSBHelper.notAvailable("subscribeSubscription");
    }

    @Override
    public void unsubscribeSubscription(Session session, long subscriptionId) throws Exception {
        throw SSBHelper.notAvailable("unsubscribeSubscription");
    }

    @Override
    public void updateCodeSetDetail(Session session, long codeSetId, String code, CodeSetDetail codeDetail) throws Exception {
        throw SSBHelper.notAvailable("updateCodeSetDetail");
    }

    @Override
    public Media updateMedia(Session session, Media media, String url) throws Exception {
        throw SSBHelper.notAvailable("updateMedia");
    }

    @Override
    public Media updateMedia(Session session, Media media, byte[] byteArray) throws Exception {
        throw SSBHelper.notAvailable("updateMedia");
    }

    @Override
    public Media updateMediaContent(Session session, long mediaId, String url) throws Exception {
        throw SSBHelper.notAvailable("updateMediaContent");
    }

    @Override
    public Media updateMediaContent(Session session, long mediaId, byte[] byteArray) throws Exception {
        throw SSBHelper.notAvailable("updateMediaContent");
    }

    @Override
    public Media updateMediaMetaData(Session session, Media media) throws Exception {
        throw SSBHelper.notAvailable("updateMediaMetaData");
    }

    @Override
    public void updatePubContext(Session session, PubContext pubContext) throws Exception {
        throw SSBHelper.notAvailable("updatePubContext");
    }

    @Override
    public void updateStyleMap(Session session, StyleMap styleMap) throws Exception {
        throw SSBHelper.notAvailable("updateStyleMap");
    }

    @Override
    public void updateSubscription(Session session, Subscription subscriptionVO) throws Exception {
        throw SSBHelper.notAvailable("updateSubscription");
    }

    @Override
    public void updateSubscriptionState(Session session, long subscriptionId, int status, String errorMessage) throws Exception {
        throw SSBHelper.notAvailable("updateSubscriptionState");
    }

    private static User[] users(List<Buser> list) {
        User[] users = new User[list == null ? 0 : list.size()];
        for (int i = 0; i < users.length; i++) {
            Buser u = list.get(i);
            users[i] = new User(u.getUserId().longValue(), u.getLogin(), u.getFirstName(), u.getLastName(), u.getEmail());
        }
        return users;
    }

    private static Group[] groups(List<Bgroup> list) {
        Group[] groups = new Group[list == null ? 0 : list.size()];
        for (int i = 0; i < groups.length; i++) {
            Bgroup g = list.get(i);
            groups[i] = new Group(g.getGroupId().longValue(), g.getName(), g.getDescription());
        }
        return groups;
    }
}
