/*
 * Exposes the remote server operations as a stateless bean: each public method turns the web
 * services Session into a Bsession through SSBHelper, passes it with the call's arguments to one
 * of the facade singletons, and converts the returned model objects (BcodeSet, Buser, Bgroup,
 * BtradingPartner and so on) into web services value objects. Private helpers at the end of the
 * class share these conversions and lookups. The lookup helpers throw an Exception naming the
 * missing name or id rather than return null. The bean keeps no state of its own between calls.
 * The migration and link file listings read folders named by EnvironmentManager settings.
 */
package com.mitevan.epim.ejb.stateless;

import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.EventFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.migration.MigrationEngine;
import com.mitevan.epim.shared.model.BmigrationObj;
import com.mitevan.epim.shared.model.Bproperty;
import com.mitevan.epim.shared.model.BpropertyValue;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MigrationConstants;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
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
import com.mitevan.epim.webservice.Property;
import com.mitevan.epim.webservice.PubContext;
import com.mitevan.epim.webservice.Repository;
import com.mitevan.epim.webservice.Session;
import com.mitevan.epim.webservice.StyleMap;
import com.mitevan.epim.webservice.Subscription;
import com.mitevan.epim.webservice.TradingPartner;
import com.mitevan.epim.webservice.User;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.TreeMap;
import javax.ejb.Stateless;

/**
 * Stateless bean ServerSSB of the EJB module ServerSB (epimServer), reached by the SOAP service and the facades
 * through ServerSSBRemote: sessions (login, logout, password), users, groups, trading partners, languages, style maps, publication contexts, stored procedures and custom actions and jobs. Each operation checks the web services session and hands on to the
 * facades; an operation this server does not carry out ends with a fault that names it.
 */
@Stateless
public class ServerSSB implements ServerSSBRemote {

    @Override
    public boolean abortJob(Session session, long jobId) throws Exception {
        // Returns whatever the jobs facade reports for the cancellation; the primitive id is boxed
        // because the facade takes a Long.
        return JobsFacade.getInstance().cancelJob(new Long(jobId), SSBHelper.bsession(session));
    }

    @Override
    public void changeUserPassword(Session session, String oldPassword, String newPassword) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The old password is checked for the session's own login before anything changes. So a
        // caller can only change the password of the user it is logged in as, and a wrong old
        // password ends the call before the admin facade is reached.
        if (!SecurityFacade.getInstance().isValidUser(bs.getBuser().getLogin(), oldPassword)) {
            throw new Exception("The old password is not valid for user " + bs.getBuser().getLogin());
        }
        AdminFacade.getInstance().changeUserPassword(bs.getBuser(), newPassword, bs);
    }

    @Override
    public void createCodeSetDetail(Session session, long codeSetId, CodeSetDetail codeDetail) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Loaded without its details, since only the code set itself is needed as the owner of the
        // new detail.
        BcodeSet cs = ProfileFacade.getInstance().getCodeSetNoDetails(new Long(codeSetId), bs);
        if (cs == null) {
            throw new Exception("Code set not found: " + codeSetId);
        }
        BcodeSetDetail detail = new BcodeSetDetail();
        // Must be set before storeDetail, which reads the code set id from the detail to fetch the
        // properties that the request's values are matched against.
        detail.setBcodeSet(cs);
        storeDetail(detail, codeDetail, bs);
    }

    @Override
    public Media createMedia(Session session, Media media, String url) throws Exception {
        // SSBHelper.notAvailable returns the fault and this method throws it. The other media,
        // subscription and GID login operations below end the same way.
        throw SSBHelper.notAvailable("createMedia");
    }

    @Override
    public Media createMedia(Session session, Media media, byte[] byteArray) throws Exception {
        throw SSBHelper.notAvailable("createMedia");
    }

    @Override
    public void createPubContext(Session session, PubContext pubContext) throws Exception {
        // A new, empty BpubContext is filled from the request and stored, so creating and updating
        // share storePubContext.
        storePubContext(new BpubContext(), pubContext, SSBHelper.bsession(session));
    }

    @Override
    public void createStyleMap(Session session, StyleMap styleMap) throws Exception {
        BstyleMap sm = new BstyleMap();
        sm.setName(styleMap.getName());
        sm.setDescription(styleMap.getDescription());
        // A null design element list is passed because a new style map has no design elements yet.
        PubFacade.getInstance().storeStyleMap(sm, null, SSBHelper.bsession(session));
    }

    @Override
    public Long createSubscription(Session session, Subscription subscriptionVO) throws Exception {
        throw SSBHelper.notAvailable("createSubscription");
    }

    @Override
    public void deleteCodeSetDetail(Session session, long codeSetId, String code) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // detail throws when the code is absent, so an unknown code fails before the facade is
        // reached.
        ProfileFacade.getInstance().deleteCodeSetDetail(detail(codeSetId, code, bs), null, bs, false);
    }

    @Override
    public void deleteMedia(Session session, long mediaId) throws Exception {
        throw SSBHelper.notAvailable("deleteMedia");
    }

    @Override
    public void deletePubContext(Session session, long pubContextId) throws Exception {
        PubFacade.getInstance().deletePubContext(new Long(pubContextId), SSBHelper.bsession(session));
    }

    @Override
    public void deleteStyleMap(Session session, long styleMapId) throws Exception {
        // The facade returns what still uses the style map. A non-empty list becomes an exception
        // that names those users, so the caller sees the refusal as a fault rather than a silent
        // no-op.
        List<String> usedBy = PubFacade.getInstance().deleteStyleMap(new Long(styleMapId), SSBHelper.bsession(session));
        if (usedBy != null && !usedBy.isEmpty()) {
            throw new Exception("Style map " + styleMapId + " is used by " + usedBy);
        }
    }

    @Override
    public void deleteSubscription(Session session, long subscriptionId) throws Exception {
        throw SSBHelper.notAvailable("deleteSubscription");
    }

    @Override
    public String doCustomAction(Session session, String customActionClasspath, String customActionParametersJSON) throws Exception {
        // The class path and JSON parameters go to the event facade as given, and its result
        // string is passed back unchanged.
        return EventFacade.getInstance().doCustomAction(customActionClasspath, customActionParametersJSON, SSBHelper.bsession(session));
    }

    @Override
    public String executeStoredProcedure(Session session, String spName, String spReturnType, long resultSetFlag, Parameter[] spParameters, String[] tagNames) throws Exception {
        return RepositoryDataFacade.getInstance().executeStoredProcedure(spName, spReturnType, resultSetFlag, spParameters,
                tagNames, SSBHelper.bsession(session));
    }

    @Override
    public KeyValuePair[] getAttributeSpecialFunctionIndicators(Session session) throws Exception {
        // Called only for its effect; the resulting Bsession is not needed because the answer
        // comes from a constant table.
        SSBHelper.bsession(session);
        String[][] list = EPIMConstants.FORMAT_ATTR_SPECIAL_FUNCTION_CODE_TO_LABEL_LIST;
        KeyValuePair[] pairs = new KeyValuePair[list.length];
        // One pair per row of the constant table, in table order, taking column 0 as the key and
        // column 1 as the label.
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = new KeyValuePair(list[i][0], list[i][1]);
        }
        return pairs;
    }

    @Override
    public CodeSet getCodeSet(Session session, long codeSetId) throws Exception {
        // An unknown id becomes an exception rather than a null result.
        BcodeSet cs = ProfileFacade.getInstance().getCodeSetNoDetails(new Long(codeSetId), SSBHelper.bsession(session));
        if (cs == null) {
            throw new Exception("Code set not found: " + codeSetId);
        }
        return new CodeSet(cs.getCodeSetId().longValue(), cs.getName(), cs.getDescription());
    }

    @Override
    public CodeSetDetail[] getCodeSetDetail(Session session, String sCodeSetName) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The name is resolved to a code set first, and codeSet throws when it is unknown. Then
        // all of that set's details are converted without property values.
        return details(ProfileFacade.getInstance().getCodeSetDetailList(codeSet(sCodeSetName, bs).getCodeSetId(), bs), false, bs);
    }

    @Override
    public CodeSetDetail[] getCodeSetDetail(Session session, long codeSetId) throws Exception {
        // Delegates with getProperties false, so no property values are loaded.
        return getCodeSetDetail(session, codeSetId, false);
    }

    @Override
    public CodeSetDetail[] getCodeSetDetail(Session session, long codeSetId, boolean getProperties) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        return details(ProfileFacade.getInstance().getCodeSetDetailList(new Long(codeSetId), bs), getProperties, bs);
    }

    @Override
    public CodeSetDetail getCodeSetDetailByCode(Session session, long codeSetId, String code) throws Exception {
        return getSingleCodeSetCodeDetail(session, codeSetId, code, false);
    }

    @Override
    public CodeSet[] getCodeSetList(Session session) throws Exception {
        List<BcodeSet> list = ProfileFacade.getInstance().getCodeSetList(SSBHelper.bsession(session));
        // A null list from the facade yields an empty array, as in the other list conversions of
        // this class.
        CodeSet[] codeSets = new CodeSet[list == null ? 0 : list.size()];
        for (int i = 0; i < codeSets.length; i++) {
            BcodeSet cs = list.get(i);
            codeSets[i] = new CodeSet(cs.getCodeSetId().longValue(), cs.getName(), cs.getDescription());
        }
        return codeSets;
    }

    @Override
    public TradingPartner[] getCustomerList(Session session) throws Exception {
        // Customers of every master repository, with no GLN filter.
        return partners(session, false, null);
    }

    @Override
    public TradingPartner[] getCustomerListBySupplierGLN(Session session, String supplierGLN) throws Exception {
        // Only the customers of repositories whose owner has this identification are returned.
        return partners(session, false, supplierGLN);
    }

    @Override
    public KeyValuePair[] getEnableAttributeSettings(Session session, long repositoryId) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        Repository rep = new Repository();
        rep.setRepositoryId(repositoryId);
        // The bare Repository carries only the id; SSBHelper.repository resolves it to the master
        // repository whose profile gives the format type code.
        MasterRepositoryObject mro = SSBHelper.repository(rep, bs);
        // the special functions of the profile's format, each with the repository attribute that has it (F_<id>)
        List<KeyValuePair> pairs = new ArrayList<KeyValuePair>();
        // The TreeMap sorts the special function codes as strings, so a code "10" comes before
        // "2". Each code must parse as a long, or Long.parseLong throws NumberFormatException.
        for (String code : new TreeMap<String, String>(EPIMConstants.getSpecialAttrCodeToLabelMap(
                mro.getMasterRepository().getBprofile().getFormatTypeCode())).keySet()) {
            BformatAttr fa = RepositoryDataFacade.getInstance().findSpecialFunctionFmtAttr(mro, Long.parseLong(code));
            // Special functions that no attribute of the repository carries are left out, so the
            // result can be shorter than the code list.
            if (fa != null) {
                pairs.add(new KeyValuePair(code, "F_" + fa.getFormatAttrId()));
            }
        }
        return pairs.toArray(new KeyValuePair[pairs.size()]);
    }

    @Override
    public EnableTreeNode[] getEnableTree(Session session, EnableTreeNode tree) throws Exception {
        // the node's item (objectId) first, then the items with the same value of the node's attribute (name, F_<id>)
        List<CustomRepositoryItem> items = RepositoryDataFacade.getInstance().getEnableTreeItemList(tree.getObjectId(), tree.getName(),
                SSBHelper.bsession(session));
        // A null item list gives an empty node array.
        EnableTreeNode[] nodes = new EnableTreeNode[items == null ? 0 : items.size()];
        for (int i = 0; i < nodes.length; i++) {
            CustomRepositoryItem cri = items.get(i);
            // The attribute value is looked up by the node's name; an item without that attribute
            // gets a null value.
            CustomFormatAttrValue value = cri.getItemMap().get(tree.getName());
            nodes[i] = new EnableTreeNode();
            nodes[i].setObjectId(cri.getItemId());
            nodes[i].setObjectType(1L);
            // The epimID is the item id as text; for example, item 305 gives "305".
            nodes[i].setEpimID(String.valueOf(cri.getItemId()));
            nodes[i].setName(tree.getName());
            nodes[i].setValue(value == null ? null : value.getValue());
        }
        return nodes;
    }

    @Override
    public EnableTreeNode[] getEnableTreeSegment(Session session, Repository repository, String taxonomyName, String nodeValue, long uncategorizedInd, long activeInd, long start, long end) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // The taxonomy name must name an existing code set, or codeSet throws. The boolean
        // argument is fixed to false for this call.
        List<EnableTreeNode> nodes = RepositoryDataFacade.getInstance().getEnableTreeSegment(SSBHelper.repository(repository, bs),
                codeSet(taxonomyName, bs), nodeValue, uncategorizedInd, activeInd, start, end, false, bs);
        return nodes == null ? new EnableTreeNode[0] : nodes.toArray(new EnableTreeNode[nodes.size()]);
    }

    @Override
    public EnableTreeNode[] getEnableTreeSegment(Session session, Repository repository, String taxonomyName, long nodeId, long uncategorizedInd, long activeInd, long start, long end) throws Exception {
        // The node id is turned into its code value through SSBHelper.nodeCode, and then the value
        // overload does the work. The session is therefore converted once here and again inside
        // that overload.
        return getEnableTreeSegment(session, repository, taxonomyName, SSBHelper.nodeCode(nodeId, SSBHelper.bsession(session)),
                uncategorizedInd, activeInd, start, end);
    }

    @Override
    public Group[] getGroupList(Session session) throws Exception {
        return groups(AdminFacade.getInstance().getGroupList(SSBHelper.bsession(session)));
    }

    @Override
    public Group[] getGroupsByUser(Session session, String login) throws Exception {
        // Groups of the given login, converted in the facade's order.
        return groups(AdminFacade.getInstance().getUserGroupList(login, SSBHelper.bsession(session)));
    }

    @Override
    public CodeSetDetail[] getHierarchySegment(Session session, String taxonomyName, long nodeId) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // A nodeId of zero or less skips the lookup and passes a null parent code. Otherwise the
        // node's code becomes the parent code whose child details are listed.
        BcodeSetDetail node = nodeId > 0 ? ProfileFacade.getInstance().getCodeSetDetail(new Long(nodeId), bs) : null;
        return details(ProfileFacade.getInstance().getCodeSetDetailList(codeSet(taxonomyName, bs).getCodeSetId(),
                node == null ? null : node.getCode(), bs), false, bs);
    }

    @Override
    public String getJobStatus(Session session, long jobId) throws Exception {
        Bjob job = JobsFacade.getInstance().getJob(new Long(jobId), SSBHelper.bsession(session));
        // An unknown job id is an exception, not an empty status.
        if (job == null) {
            throw new Exception("Job not found: " + jobId);
        }
        // The status is returned as its text, so a status of 3 comes back as "3".
        return String.valueOf(job.getStatus());
    }

    @Override
    public Language[] getLanguageList(Session session) throws Exception {
        List<Blanguage> list = AdminFacade.getInstance().getLanguageList(SSBHelper.bsession(session));
        Language[] languages = new Language[list == null ? 0 : list.size()];
        for (int i = 0; i < languages.length; i++) {
            Blanguage l = list.get(i);
            // Each language keeps its id, extension and name, in the facade's order.
            languages[i] = new Language(l.getLanguageId().longValue(), l.getExtension(), l.getName());
        }
        return languages;
    }

    @Override
    public CodeSetDetail[] getLowerLevelCodeSetDetail(Session session, String parentCodeSetName, String parentCodeValue) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // Lists the details under parentCodeValue in the code set of that name, without property
        // values; an unknown name throws in codeSet.
        return details(ProfileFacade.getInstance().getCodeSetDetailList(codeSet(parentCodeSetName, bs).getCodeSetId(), parentCodeValue, bs), false, bs);
    }

    @Override
    public CodeSetDetail[] getLowerLevelCodeSetDetail(Session session, long codeSetId, String parentCodeValue) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        return details(ProfileFacade.getInstance().getCodeSetDetailList(new Long(codeSetId), parentCodeValue, bs), false, bs);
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
    @SuppressWarnings("unchecked")
    public List<BmigrationObj> getMigrationDetailList(String msfName, String zipName) throws Exception {
        // The migration folder comes from the configuration and serves both branches below.
        String dir = EnvironmentManager.getInstance().getConfig(MigrationConstants.MIGRATION_PATH_KEY);
        // A null or blank specification name means the object list is read from inside the zip
        // file; otherwise the specification file is read directly.
        if (msfName == null || msfName.trim().length() == 0) {
            // the list of the zip file's objects
            try (ZipFile zip = new ZipFile(migrationFile(dir, zipName))) {
                ZipEntry entry = zip.getEntry(MigrationConstants.MIGRATION_CONTENTS_FILENAME);
                if (entry == null) {
                    throw new FileNotFoundException(zipName + " holds no " + MigrationConstants.MIGRATION_CONTENTS_FILENAME);
                }
                // The \A delimiter makes the whole entry a single token, so next() returns its
                // full text. An empty entry would make next() throw NoSuchElementException.
                Scanner in = new Scanner(zip.getInputStream(entry), "UTF-8").useDelimiter("\\A");
                // The contents XML converts to a map whose "contents" entry holds the object list.
                // The cast is unchecked, so a wrong element type only shows when the list is used.
                return (List<BmigrationObj>) ((Map<?, ?>) ObjectXmlConvertor.toObject(in.next())).get("contents");
            }
        }
        File msf = migrationFile(dir, msfName);
        // A specification file is read whole as UTF-8 and converted straight to the object list;
        // its name is checked by migrationFile first.
        return (List<BmigrationObj>) ObjectXmlConvertor.toObject(new String(Files.readAllBytes(msf.toPath()), "UTF-8"));
    }

    @Override
    public KeyValuePair[] getProductTaxonomyNodes(Session session, Repository repository, long[] itemIdArray, String taxonomyName) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        List<KeyValuePair> nodes = RepositoryDataFacade.getInstance().getProductTaxonomyNodes(SSBHelper.repository(repository, bs),
                itemIdArray, taxonomyName, bs);
        // A null node list becomes an empty array.
        return nodes == null ? new KeyValuePair[0] : nodes.toArray(new KeyValuePair[nodes.size()]);
    }

    @Override
    public PubContext[] getPubContextList(Session session, long pubContextGroupId, long getDetailInd) throws Exception {
        // A group id of zero or less passes a null group. The facade flag is true exactly when
        // getDetailInd is 0; any other value, negative ones included, gives false.
        return SSBHelper.pubContexts(PubFacade.getInstance().getPubContextList(pubContextGroupId > 0 ? new Long(pubContextGroupId) : null,
                getDetailInd == 0, SSBHelper.bsession(session)));
    }

    @Override
    public CodeSetDetail getSingleCodeSetCodeDetail(Session session, long codeSetId, String codeValue, boolean getProperties) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // detail throws for a missing code, so the singleton list always has one element and index
        // 0 always exists.
        return details(Collections.singletonList(detail(codeSetId, codeValue, bs)), getProperties, bs)[0];
    }

    @Override
    public StyleMap[] getStyleMapList(Session session, long getDetailInd) throws Exception {
        // As with publication contexts, the facade flag is true only when getDetailInd is 0.
        List<BstyleMap> list = PubFacade.getInstance().getStyleMapList(getDetailInd == 0, SSBHelper.bsession(session));
        StyleMap[] maps = new StyleMap[list == null ? 0 : list.size()];
        for (int i = 0; i < maps.length; i++) {
            maps[i] = new StyleMap(list.get(i).getStyleMapId().longValue(), list.get(i).getName(), list.get(i).getDescription());
        }
        return maps;
    }

    @Override
    public Subscription[] getSubscriptionList(Session session) throws Exception {
        throw SSBHelper.notAvailable("getSubscriptionList");
    }

    @Override
    public TradingPartner[] getSupplierList(Session session) throws Exception {
        return partners(session, true, null);
    }

    @Override
    public User[] getUserList(Session session) throws Exception {
        return users(AdminFacade.getInstance().getUserList(SSBHelper.bsession(session)));
    }

    @Override
    public User[] getUsersByGroup(Session session, String groupName) throws Exception {
        // Users of the named group, converted in the facade's order.
        return users(AdminFacade.getInstance().getGroupUserList(groupName, SSBHelper.bsession(session)));
    }

    /**
     * fileNames with a null filter keeps every plain file, zip or not.
     */
    @Override
    public List<String> listLinkFiles() throws Exception {
        // the folder JobsFacade.linkImport reads the link files from
        return fileNames("dsn.file.base.directory.upload", null);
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
        // true keeps only the files ending in .zip, the case ignored.
        return fileNames(MigrationConstants.MIGRATION_PATH_KEY, true);
    }

    @Override
    public List<String> listMigrationSpecificationFiles() throws Exception {
        // false keeps the other files of the same folder, so this listing and the zip listing
        // never overlap.
        return fileNames(MigrationConstants.MIGRATION_PATH_KEY, false);
    }

    @Override
    public Session loginByGIDWithExternalSessionInfo(String userName, String gid, String sourceApplication, boolean allowExpireIndicator, String language, String externalSessionInfo) throws Exception {
        throw SSBHelper.notAvailable("loginByGIDWithExternalSessionInfo");
    }

    @Override
    public Session loginWithExternalSessionInfo(String username, String password, boolean allowexpire, String language, String externalSessionInfo) throws Exception {
        // The security facade's login builds the Bsession, which is converted into the web
        // services Session that the other operations of this bean take as their first argument.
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
        // A null repository name submits the job without a repository; otherwise the repository is
        // looked up by name and whatever the facade returns is passed on.
        BmasterRepository repository = masterRepositoryName == null ? null
                : RepositoryFacade.getInstance().getMasterRepository(masterRepositoryName, bs);
        // The new job id comes back boxed and is unboxed for the caller.
        return JobsFacade.getInstance().makeCustomJob(customJobSubType, customjobClasspath, blockingLevel,
                customJobParametersJSON, repository, userNameOfSubmitter, bs).longValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public CodeSetDetail[] searchCodeSetDetail(Session session, long codeSetId, String searchValue, String searchMethod) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        // parseSearchString builds an HQL condition on cd.code from the search value and method.
        // An empty result means no filter is added, and every detail of the code set is returned.
        String byCode = DataAccessHelper.parseSearchString(searchValue, "cd.code", searchMethod, false);
        // A Hibernate session of its own is opened for the query and released in the finally
        // block.
        CustomHibernateSession chSession = new CustomHibernateSession(DataAccessManager.getFactory());
        try {
            // the details whose code or description match the words of the search value, joined by the search method
            List<BcodeSetDetail> list = chSession.getSession().createQuery("from BcodeSetDetail cd where cd.bcodeSet.codeSetId = :csId"
                    + (byCode.length() == 0 ? "" : " and ((" + byCode + ") or ("
                            + DataAccessHelper.parseSearchString(searchValue, "cd.description", searchMethod, false) + "))")
                    + " order by cd.sequenceNum, cd.code").setParameter("csId", new Long(codeSetId)).list();
            // The details are converted while the session is still open, because the finally block
            // closes it; property values are not loaded.
            return details(list, false, bs);
        } finally {
            // closeIfLocal runs even when the query or the conversion throws.
            chSession.closeIfLocal();
        }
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
        Bsession bs = SSBHelper.bsession(session);
        // The detail is found by its current code, and then storeDetail overwrites the code and
        // every other field from the request, so an update can rename the code.
        storeDetail(detail(codeSetId, code, bs), codeDetail, bs);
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
        Bsession bs = SSBHelper.bsession(session);
        // The existing context is loaded with the flag true and then overwritten field by field in
        // storePubContext; only pubContextId selects the record.
        storePubContext(PubFacade.getInstance().getPubContext(new Long(pubContext.getPubContextId()), true, bs), pubContext, bs);
    }

    @Override
    public void updateStyleMap(Session session, StyleMap styleMap) throws Exception {
        Bsession bs = SSBHelper.bsession(session);
        BstyleMap sm = PubFacade.getInstance().getStyleMap(new Long(styleMap.getStyleMapId()), bs);
        // An unknown id is an exception before anything is stored.
        if (sm == null) {
            throw new Exception("Style map not found: " + styleMap.getStyleMapId());
        }
        sm.setName(styleMap.getName());
        sm.setDescription(styleMap.getDescription());
        // the design elements go back unchanged: the facade deletes those left out of the list
        PubFacade.getInstance().storeStyleMap(sm, new ArrayList<BdesignElement>(sm.getBdesignElements()), bs);
    }

    @Override
    public void updateSubscription(Session session, Subscription subscriptionVO) throws Exception {
        throw SSBHelper.notAvailable("updateSubscription");
    }

    @Override
    public void updateSubscriptionState(Session session, long subscriptionId, int status, String errorMessage) throws Exception {
        throw SSBHelper.notAvailable("updateSubscriptionState");
    }

    /** A file of the migration folder, named by its plain file name; throws for any other name. */
    private static File migrationFile(String dir, String name) throws FileNotFoundException {
        MigrationEngine.checkMigrationFileName(name);
        return new File(dir, name);
    }

    /** The code set of a name; throws when there is none. */
    private static BcodeSet codeSet(String name, Bsession bs) throws Exception {
        BcodeSet cs = ProfileFacade.getInstance().getCodeSet(name, bs);
        if (cs == null) {
            throw new Exception("Code set not found: " + name);
        }
        return cs;
    }

    /** The detail of a code in a code set; throws when there is none. */
    private static BcodeSetDetail detail(long codeSetId, String code, Bsession bs) throws Exception {
        BcodeSetDetail detail = ProfileFacade.getInstance().getCodeSetDetail(new Long(codeSetId), code, bs);
        if (detail == null) {
            throw new Exception("Code not found in code set " + codeSetId + ": " + code);
        }
        return detail;
    }

    /** The web services details of code set details, with their property values when asked for. */
    private static CodeSetDetail[] details(List<BcodeSetDetail> list, boolean getProperties, Bsession bs) throws Exception {
        CodeSetDetail[] details = new CodeSetDetail[list == null ? 0 : list.size()];
        for (int i = 0; i < details.length; i++) {
            // With getProperties, each detail is re-read by id with the flag true, one facade call
            // per detail, and its properties come from that copy. Otherwise the listed object is
            // used as it is and the property array stays null.
            BcodeSetDetail d = getProperties ? ProfileFacade.getInstance().getCodeSetDetail(list.get(i).getCodeSetDetailId(), true, bs) : list.get(i);
            details[i] = new CodeSetDetail(d.getCodeSetDetailId(), d.getCode(), d.getDescription(), d.getParentCode(),
                    d.getNavigationElementInd(), d.getSequenceNum(), getProperties ? properties(d) : null);
        }
        return details;
    }

    /**
     * Builds one Property per property of the detail, in the iteration order of its property set.
     * Each one carries the detail id, the type name "BcodeSetDetail" and the owning code set id.
     */
    private static Property[] properties(BcodeSetDetail d) {
        List<Property> props = new ArrayList<Property>();
        if (d.getBproperties() != null) {
            for (Bproperty p : d.getBproperties()) {
                String value = null;
                if (p.getBpropertyValues() != null && !p.getBpropertyValues().isEmpty()) {
                    // Only the first value that the collection's iterator returns is used, and any
                    // further values are ignored; with no values the property value is null.
                    value = p.getBpropertyValues().iterator().next().getPropertyValue();
                }
                props.add(new Property(p.getPropertyId(), p.getPropertyName(), value, p.getDataType(), d.getCodeSetDetailId(),
                        "BcodeSetDetail", d.getBcodeSet().getCodeSetId(), p.getPropertyPrecision(), p.getPropertyScale(),
                        p.getPropertySize(), p.getSequenceNum(), null));
            }
        }
        return props.toArray(new Property[props.size()]);
    }

    /** Copies a web services detail (and its property values, matched by id or name) into a code set detail and stores it. */
    private static void storeDetail(BcodeSetDetail detail, CodeSetDetail codeDetail, Bsession bs) throws Exception {
        detail.setCode(codeDetail.getCode());
        detail.setDescription(codeDetail.getDescription());
        detail.setParentCode(codeDetail.getParentCode());
        detail.setNavigationElementInd(codeDetail.getNavElementInd());
        detail.setSequenceNum(codeDetail.getSequenceNum());
        // The values collected here travel with the detail to storeCodeSetDetail. A null property
        // list in the request sends an empty list.
        ArrayList<BpropertyValue> values = new ArrayList<BpropertyValue>();
        if (codeDetail.getPropertyList() != null) {
            // The properties defined for the detail's code set are fetched once, so the detail
            // must already be linked to its code set.
            List<Bproperty> props = ProfileFacade.getInstance().getCodeSetProperties(detail.getBcodeSet().getCodeSetId(), bs);
            for (Property given : codeDetail.getPropertyList()) {
                for (Bproperty p : props) {
                    // A request property matches by id or by name, and every code set property it
                    // matches adds a value. So a request property whose id matches one property
                    // and whose name matches another adds two values, and one that matches neither
                    // is dropped.
                    if (p.getPropertyId().equals(given.getPropertyId()) || p.getPropertyName().equals(given.getPropertyName())) {
                        BpropertyValue value = new BpropertyValue();
                        value.setBproperty(p);
                        value.setPropertyValue(given.getPropertyValue());
                        values.add(value);
                    }
                }
            }
        }
        // The detail and the matched values are stored in a single facade call after all the
        // fields are set.
        ProfileFacade.getInstance().storeCodeSetDetail(detail, values, null, bs, false);
    }

    /** Copies a web services publication context into a publication context and stores it. */
    private static void storePubContext(BpubContext pc, PubContext given, Bsession bs) throws Exception {
        pc.setName(given.getName());
        pc.setDescription(given.getDescription());
        // A null or empty type code stores null. Otherwise it must be a number, since Long.valueOf
        // throws NumberFormatException for text such as "abc".
        pc.setTypeCode(given.getTypeCode() == null || given.getTypeCode().isEmpty() ? null : Long.valueOf(given.getTypeCode()));
        // Group and taxonomy code set ids of zero or less store null links; positive ids are
        // loaded through the facades.
        pc.setBpubContextGroup(given.getPubContextGroupId() > 0
                ? PubFacade.getInstance().getPubContextGroup(new Long(given.getPubContextGroupId()), bs) : null);
        pc.setBcodeSetByTaxonomyCodeSetId(given.getCodeSetId() > 0
                ? ProfileFacade.getInstance().getCodeSetNoDetails(new Long(given.getCodeSetId()), bs) : null);
        PubFacade.getInstance().storeSimplePubContext(pc, bs);
    }

    /**
     * The trading partners that own the master repositories (suppliers) or that they are meant for (customers),
     * each once; with a supplier GLN, only the customers of repositories owned by the partner of that GLN.
     */
    private static TradingPartner[] partners(Session session, boolean suppliers, String supplierGLN) throws Exception {
        // Keyed by trading partner id so that each partner appears once. LinkedHashMap keeps the
        // position of a partner's first repository, while put replaces the value for later ones.
        Map<Long, TradingPartner> partners = new LinkedHashMap<Long, TradingPartner>();
        for (BmasterRepository r : RepositoryFacade.getInstance().getMasterRepositoryList(SSBHelper.bsession(session))) {
            BtradingPartner owner = r.getBtradingPartnerByOwnerTradingPartnerId();
            BtradingPartner tp = suppliers ? owner : r.getBtradingPartnerByTargetTradingPartnerId();
            // With repositories R1 (owner A, target B) and R2 (owner A, target C), suppliers give
            // [A] and customers give [B, C]. With A's GLN, customers are again B and C, and a
            // repository without an owner never matches a GLN.
            if (tp != null && (supplierGLN == null || owner != null && supplierGLN.equals(owner.getIdentification()))) {
                partners.put(tp.getTradingPartnerId(), new TradingPartner(tp.getTradingPartnerId().longValue(), tp.getName(), tp.getIdentification()));
            }
        }
        return partners.values().toArray(new TradingPartner[partners.size()]);
    }

    /** The names of the files in the folder a setting names: the zip files, the other files, or (null) all. */
    private static List<String> fileNames(String pathKey, Boolean zipFiles) {
        List<String> names = new ArrayList<String>();
        // listFiles returns null when the setting does not name a readable folder; the loop guard
        // then yields an empty list.
        File[] files = new File(EnvironmentManager.getInstance().getConfig(pathKey)).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Only plain files count, not subfolders. The name is lower-cased before the check, so
            // "Data.ZIP" counts as a zip file, and the comparison unboxes zipFiles.
            if (files[i].isFile() && (zipFiles == null || files[i].getName().toLowerCase().endsWith(".zip") == zipFiles)) {
                names.add(files[i].getName());
            }
        }
        // The names are sorted in case-sensitive String order, so "B.zip" comes before "a.zip".
        Collections.sort(names);
        return names;
    }

    /**
     * A null list gives an empty array; each user keeps id, login, first and last name and email,
     * in list order.
     */
    private static User[] users(List<Buser> list) {
        User[] users = new User[list == null ? 0 : list.size()];
        for (int i = 0; i < users.length; i++) {
            Buser u = list.get(i);
            users[i] = new User(u.getUserId().longValue(), u.getLogin(), u.getFirstName(), u.getLastName(), u.getEmail());
        }
        return users;
    }

    /**
     * A null list gives an empty array; each group keeps id, name and description, in list order.
     */
    private static Group[] groups(List<Bgroup> list) {
        Group[] groups = new Group[list == null ? 0 : list.size()];
        for (int i = 0; i < groups.length; i++) {
            Bgroup g = list.get(i);
            groups[i] = new Group(g.getGroupId().longValue(), g.getName(), g.getDescription());
        }
        return groups;
    }
}
