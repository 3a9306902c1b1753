package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.BpendingRequestRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.util.Collection;
import java.util.Set;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import org.hibernate.Query;
import org.hibernate.Transaction;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.extensions.CustomPendingRequestAttrList;
import java.sql.SQLException;
import java.sql.Statement;
import com.mitevan.epim.shared.util.StringUtils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.PendingRequestItemCompare;
import com.mitevan.epim.shared.model.extensions.PendingRequestItemCompareValue;
import java.util.Map;
import com.mitevan.epim.shared.catalog.util.PendingRequestExportObj;
import org.json.JSONObject;
import org.json.XML;
import java.util.TreeMap;
import com.mitevan.epim.shared.model.extensions.PendingRequestRepositoryObject;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.PagedArrayList;
import com.mitevan.epim.shared.model.extensions.CustomPendingRequestPreSaveObj;
import com.mitevan.epim.shared.util.BaseExternalPreSavePROFunction;

public class PendingRequestFacade extends BaseFacade {

	private SessionFactory factory = null;
    private static final String AUDIT_COMPONENT = "pendingRequest.facade";
    /**
     * Eager shared instance. getNewInstance instead builds a separate one, which looks up the
     * factory again.
     */
    private static PendingRequestFacade instance_ = new PendingRequestFacade();

    //singleton
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	/**
	 * One instance, shared by every facade instance because the field is static.
	 */
	private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    private static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade
            .getNewInstance();
    private static SecurityFacade securityFacade = SecurityFacade
            .getNewInstance();

	/**
	 * The manager is fetched once when the class loads and shared by all instances.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    /**
     * Fixed per instance. Anything other than SQL Server gets Oracle syntax: to_date, rownum and
     * alter session.
     */
    private boolean isSQLServer = DataAccessHelper.isSQLServer();

    private static String PENDING_REQ_QUERY_1 = "select pr.PENDING_REQUEST_ID,pr.EFFECTIVE_DATE,pr.EXPIRATION_DATE,prr.PENDING_REQUEST_REPO_ID,prr.MASTER_REPOSITORY_ID,prd.ITEM_ID,prd.APPLIED_STATUS_CODE,prd.HAS_ERROR_IND,prd.PENDING_REQUEST_DETAIL_ID,pra.PENDING_REQUEST_ATTR_ID,pra.REVERT_VALUE,pra.PENDING_VALUE,pra.PENDING_VALUE_ALL_LANGUAGES,pra.REVERT_VALUE_ALL_LANGUAGES,pra.FORMAT_ATTR_ID,pra.calculaton as CALCULATON,pra.TYPE_CODE from B_PENDING_REQUEST as pr  inner join B_PENDING_REQUEST_DETAIL as prd on pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID inner join B_PENDING_REQUEST_REPO as prr on pr.PENDING_REQUEST_ID = prr.PENDING_REQUEST_ID inner join B_PENDING_REQUEST_ATTR as pra on prd.PENDING_REQUEST_DETAIL_ID = pra.PENDING_REQUEST_DETAIL_ID Where ";
    /**
     * The fragment ends at "=" and leaves the inner subselect open. Callers append the repository
     * value or a "?" and then close both this subselect and any enclosing parenthesis.
     */
    private static String PENDING_REQ_REPO_SUB = "PENDING_REQUEST_ID in (select PENDING_REQUEST_ID from "
            + "B_PENDING_REQUEST_REPO" + " where "
            + "MASTER_REPOSITORY_ID" + "=";

    /**
     * If the factory lookup throws, factory stays null. Later methods then fail when they open a
     * CustomHibernateSession.
     */
    private PendingRequestFacade() {
        try {
            factory = DataAccessManager.getFactory();
        } catch (Exception ex) {
        }
    }

    public static PendingRequestFacade getInstance() {
        return instance_;
    }

    public static PendingRequestFacade getNewInstance() {
        return new PendingRequestFacade();
    }

    /**
     * Same as the overload below with no item filter.
     */
    public BpendingRequest getPendingRequestById(
            Long requestId,
            boolean getRequestDetail,
            boolean getRequestAttr,
            Bsession bsession) throws CatalogException {
        return getPendingRequestById(requestId, getRequestDetail, getRequestAttr,
                null, bsession);
    }

    /**
     * Loads one request by id, optionally with details and attributes. Only details for prdItemId
     * are loaded when it is given.
     */
    public BpendingRequest getPendingRequestById(
            Long requestId,
            boolean getRequestDetail,
            boolean getRequestAttr,
            Long prdItemId,
            Bsession bsession) throws CatalogException {

        BpendingRequest pendingRequest = null;
        List requestList = null;
        List requestRepoList = null;

        // A null id returns null without opening a connection or session.
        if (requestId == null) {
            return pendingRequest;
        }

        CustomHibernateSession chSession = null;
        Session session = null;
        CustomDbConnection customConnection = null;
        Connection conn = null;

        try {

            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - requestId: " + requestId + " getDetail: " + getRequestDetail);

            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<>();
            SearchCriteria searchCriteria = new SearchCriteria("pendingRequestId", "=", requestId);
            searchCriteriaList.add(searchCriteria);

            requestList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequest(), searchCriteriaList, null);

            // The timing covers only the detail and attribute load, and is logged at FINE level.
            long startTime = System.currentTimeMillis();
            HashMap<Long, Long> itemIdMap = null;
            // A single item filter is stored as a map with the same id as key and value. The map
            // stays null when no item is given, so details are not restricted by item.
            if (prdItemId != null) {
                itemIdMap = new HashMap<>();
                itemIdMap.put(prdItemId, prdItemId);
            }

            if (getRequestDetail) {
                // The JDBC connection opened above is used only by this detail loader. The
                // Hibernate session serves the entity queries.
                getPendingRequestDetailAndAttr(itemIdMap, requestList, 0, getRequestAttr, null, bsession, session, conn);
            }

            getLogger().fine("PTime = " + (System.currentTimeMillis() - startTime));

            // Repositories are attached only when exactly one request matches. With zero or
            // several matches the method returns null, even though details were already loaded for
            // the whole list.
            if (requestList.size() == 1) {
                pendingRequest = (BpendingRequest) requestList.get(0);
                searchCriteriaList = new ArrayList<>();
                searchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", requestId);
                searchCriteriaList.add(searchCriteria);
                requestRepoList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequestRepo(), searchCriteriaList, null);

                // The repo rows are copied into a new HashSet before being set on the request.
                // Rows equal under BpendingRequestRepo equality collapse into one.
                HashSet<BpendingRequestRepo> pendingRequestRepos = new HashSet<>();
                pendingRequestRepos.addAll(requestRepoList);
                pendingRequest.setBpendingRequestRepos(pendingRequestRepos);
            }

        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
            // The id goes into the message arguments of the exception, so the failing request can
            // be identified.
            Object vargs[] = {requestId};
            throw new CatalogException(AUDIT_COMPONENT,
                    "pendingRequest.facade.error.getPendingRequest", vargs, ex, bsession);
        } finally {
            // This close failure is rethrown from finally. In Java that replaces any exception
            // already thrown by the try block, so the caller then sees the close error and not the
            // query error.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = {requestId};
                throw new CatalogException(AUDIT_COMPONENT,
                        "pendingRequest.facade.error.getPendingRequest", vargs, ex, bsession);
            }

            // A failure closing the JDBC connection is ignored here, unlike a failure closing the
            // Hibernate session above.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }

        }

        getLogger().log(Level.INFO, "Exit");
        return pendingRequest;

    }

    /**
     * Same as the overload below with no repository filter.
     */
    public List<Long> getItemIdListForPendingRequest(
            Long pendingRequestId,
            Bsession bsession) throws CatalogException {
        return getItemIdListForPendingRequest(pendingRequestId,
                null, bsession);
    }

    /**
     * Returns the distinct item ids in a request's details. When repoId is given, only items that
     * are in that repository are returned.
     */
    public List<Long> getItemIdListForPendingRequest(
            Long pendingRequestId,
            Long repoId,
            Bsession bsession) throws CatalogException {

        List<Long> retList = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        // A null id returns null without opening a connection.
        if (pendingRequestId == null) {
            return null;
        }

        CustomDbConnection customConnection = null;
        Connection conn = null;

        try {

            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter - requestId: " + pendingRequestId);
            // The join must come before the where clause, so the repoId test is made twice.
            // Example: request 42 and repo 7 give "... join B_MASTER_REPOSITORY_ITEM mri on
            // prd.ITEM_ID=mri.ITEM_ID where PENDING_REQUEST_ID = 42 and mri.repository_ID = 7".
            String sql = "select distinct (prd.ITEM_ID) from B_PENDING_REQUEST_DETAIL prd ";
            if (repoId != null) {
                sql = sql + "join B_MASTER_REPOSITORY_ITEM mri on prd.ITEM_ID=mri.ITEM_ID ";
            }
            sql = sql + "where PENDING_REQUEST_ID = " + pendingRequestId;
            if (repoId != null) {
                sql = sql + " and mri.repository_ID = " + repoId;
            }
            pst = conn.prepareStatement(sql);

            rs = pst.executeQuery();

            // retList is created on the first row only. With no rows, null is returned rather than
            // an empty list.
            while (rs.next()) {
                long id = rs.getLong(1);
                if (retList == null) {
                    retList = new ArrayList<>();
                }
                retList.add(new Long(id));
            }
            // These close calls happen on success only. The finally block closes them again, and
            // under JDBC a second close of a closed ResultSet or statement has no effect.
            rs.close();
            pst.close();

        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
            Object vargs[] = {pendingRequestId};
            throw new CatalogException(AUDIT_COMPONENT,
                    "pendingRequest.facade.error.getItemIdListForPendingRequest", vargs, ex, bsession);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (pst != null) {
                    pst.close();
                }
            } catch (Exception e) {
            }
            // Unlike the result set and statement, a failure closing the connection is rethrown.
            // It replaces any exception from the try block.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = {pendingRequestId};
                throw new CatalogException(AUDIT_COMPONENT,
                        "pendingRequest.facade.error.getItemIdListForPendingRequest", vargs, ex, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return retList;
    }

    /**
     * Looks up a request by exact name. Details, attributes and repositories are loaded as in
     * getPendingRequestById.
     */
    public BpendingRequest getPendingRequestByName(
            String name,
            boolean getRequestDetail,
            boolean getRequestAttr,
            Bsession bsession) throws CatalogException {

        BpendingRequest pendingRequest = null;
        List requestList = null;
        List requestRepoList = null;

        if (name == null) {
            return pendingRequest;
        }

        CustomHibernateSession chSession = null;
        Session session = null;
        CustomDbConnection customConnection = null;
        Connection conn = null;

        try {

            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - requestId: " + name + " getDetail: " + getRequestDetail);

            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<>();
            SearchCriteria searchCriteria = new SearchCriteria("name", "=", name);
            searchCriteriaList.add(searchCriteria);

            requestList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequest(), searchCriteriaList, null);

            if (requestList != null && requestList.size() > 0) {
                Iterator iter = requestList.iterator();
                while (iter.hasNext()) {
                    BpendingRequest request = (BpendingRequest) iter.next();
                }
            }

            // This overload is called whether or not getRequestDetail is set; the flag is passed
            // on to it.
            getPendingRequestDetailAndAttr(requestList, getRequestDetail, getRequestAttr, bsession, session, conn);

            // A name shared by several requests yields null, just as no match does.
            if (requestList.size() == 1) {
                pendingRequest = (BpendingRequest) requestList.get(0);
                searchCriteriaList = new ArrayList<>();
                searchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
                searchCriteriaList.add(searchCriteria);
                requestRepoList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequestRepo(), searchCriteriaList, null);

                HashSet<BpendingRequestRepo> pendingRequestRepos = new HashSet<>();
                pendingRequestRepos.addAll(requestRepoList);
                pendingRequest.setBpendingRequestRepos(pendingRequestRepos);
            }

        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
            Object vargs[] = {name};
            throw new CatalogException(AUDIT_COMPONENT,
                    "pendingRequest.facade.error.getPendingRequest", vargs, ex, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = {name};
                throw new CatalogException(AUDIT_COMPONENT,
                        "pendingRequest.facade.error.getPendingRequest", vargs, ex, bsession);
            }

            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return pendingRequest;

    }

    /**
     * Same as the overload below without date filtering.
     */
    public List<BpendingRequest> getPendingRequestByNameFilter(String name,
            Long repositoryId,
            boolean getRequestDetail,
            boolean getRequestAttr,
            Bsession bsession) throws CatalogException {

        boolean getValidOnly = false;
        return getPendingRequestByNameFilter(name, repositoryId,
                getRequestDetail, getRequestAttr, getValidOnly, bsession);
    }

    /**
     * Lists requests through their repository links, optionally limited to one repository and a
     * name pattern. getValidOnly drops expired requests.
     */
    public List<BpendingRequest> getPendingRequestByNameFilter(String name,
            Long repositoryId,
            boolean getRequestDetail,
            boolean getRequestAttr,
            boolean getValidOnly,
            Bsession bsession) throws CatalogException {

        List<BpendingRequest> retList = null;

        List requestRepoList = null;

        CustomHibernateSession chSession = null;
        Session session = null;

        try {
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - requestId: " + name + " getDetail: " + getRequestDetail);

            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<>();
            SearchCriteria searchCriteria = null;
            // With no repositoryId and no name the criteria list is empty, and every request repo
            // row is read.
            if (repositoryId != null) {
                searchCriteria = new SearchCriteria("bmasterRepository.masterRepositoryId", "=", repositoryId);
                searchCriteriaList.add(searchCriteria);
            }
            // A null or empty name adds no name criterion. The name goes to LIKE unchanged, so any
            // wildcard must be in the argument.
            if (name != null && name.length() != 0) {
                searchCriteria = new SearchCriteria("bpendingRequest.name", " LIKE ", name);
                searchCriteriaList.add(searchCriteria);
            }

            requestRepoList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequestRepo(), searchCriteriaList, null);

            HashMap prMap = null;
            // Without matching rows retList stays null. If rows match but all fail the date check,
            // an empty list is returned instead, so callers must handle both.
            if (requestRepoList != null && requestRepoList.size() != 0) {
                retList = new ArrayList<>();
                prMap = new HashMap<>();
                // One request can be linked to several repositories and then appears in several
                // repo rows. The name check below makes sure it is returned once.
                for (Iterator iter = requestRepoList.iterator(); iter.hasNext();) {
                    BpendingRequestRepo requestRepo = (BpendingRequestRepo) iter.next();
                    boolean addToList = true;
                    BpendingRequest request = requestRepo.getBpendingRequest();
                    if (getValidOnly) {
                        // The current time is taken again for each row. A null expiration date
                        // never excludes a request here.
                        Date rightNow = new Date();
                        if (request.getExpirationDate() != null
                                && request.getExpirationDate().before(rightNow)) {
                            addToList = false;
                        }
                        else if (request.getEffectiveDate() != null
                                && request.getEffectiveDate().before(rightNow)) {
                            addToList = false;
                        }
                    }
                    if (addToList) {
                        // The map only serves as a set of names already seen, so each name is kept
                        // once, from the first row that passes the date check, in query order. A
                        // null name maps to a null value, so get keeps returning null and every
                        // request with a null name is added.
                        String thisName = (String) prMap.get(request.getName());
                        if (thisName == null) {
                            prMap.put(request.getName(), request.getName());
                            retList.add(request);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
            Object vargs[] = {name};
            throw new CatalogException(AUDIT_COMPONENT,
                    "pendingRequest.facade.error.getPendingRequest", vargs, ex, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = {name};
                throw new CatalogException(AUDIT_COMPONENT,
                        "pendingRequest.facade.error.getPendingRequest", vargs, ex, bsession);
            }

        }

        getLogger().log(Level.INFO, "Exit");
        return retList;
    }

    public List<BpendingRequest> getPendingRequestByNameFilter(String name,
            boolean getRequestDetail,
            boolean getRequestAttr,
            boolean getValidOnly,
            Bsession bsession) throws CatalogException {

        List<BpendingRequest> retList = null;

        List requestList = null;

        CustomHibernateSession chSession = null;
        Session session = null;

        try {
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - requestId: " + name + " getDetail: " + getRequestDetail);

            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<>();
            SearchCriteria searchCriteria = null;
            // This overload filters requests directly, without going through repositories. A null
            // or empty name returns all requests, one per distinct name.
            if (name != null && name.length() != 0) {
                searchCriteria = new SearchCriteria("name", " LIKE ", name);
                searchCriteriaList.add(searchCriteria);
            }

            requestList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequest(), searchCriteriaList, null);

            HashMap prMap = null;
            if (requestList != null && requestList.size() != 0) {
                retList = new ArrayList<>();
                prMap = new HashMap<>();
                for (Iterator iter = requestList.iterator(); iter.hasNext();) {
                    BpendingRequest request = (BpendingRequest) iter.next();
                    boolean addToList = true;
                    if (getValidOnly) {
                        Date rightNow = new Date();
                        if (request.getExpirationDate() != null
                                && request.getExpirationDate().before(rightNow)) {
                            addToList = false;
                        }
                        else if (request.getEffectiveDate() != null
                                && request.getEffectiveDate().before(rightNow)) {
                            addToList = false;
                        }
                    }
                    if (addToList) {
                        String thisName = (String) prMap.get(request.getName());
                        if (thisName == null) {
                            prMap.put(request.getName(), request.getName());
                            retList.add(request);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
            Object vargs[] = {name};
            throw new CatalogException(AUDIT_COMPONENT,
                    "pendingRequest.facade.error.getPendingRequest", vargs, ex, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = {name};
                throw new CatalogException(AUDIT_COMPONENT,
                        "pendingRequest.facade.error.getPendingRequest", vargs, ex, bsession);
            }

        }

        getLogger().log(Level.INFO, "Exit");
        return retList;

    }

    /**
     * Loads a single detail by primary key. Its attributes are loaded only on request.
     */
    public BpendingRequestDetail getPendingRequestDetailById(
            Long pendingRequestDetailId,
            boolean getRequestAttr,
            Bsession bsession) throws CatalogException {

        BpendingRequestDetail pendingRequestDetail = null;
        Iterator<?> requestAttrIter = null;

        if (pendingRequestDetailId == null) {
            return pendingRequestDetail;
        }

        CustomHibernateSession chSession = null;
        Session session = null;

        try {
            chSession = new CustomHibernateSession(factory);
            session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - pendingRequestDetailId: " + pendingRequestDetailId + " getRequestAttr: " + getRequestAttr);

            // session.get returns null when no detail has that id. The null is returned as is when
            // getRequestAttr is false. When it is true, the attribute access fails and surfaces as
            // a CatalogException.
            pendingRequestDetail = (BpendingRequestDetail) session.get(BpendingRequestDetail.class, pendingRequestDetailId);
            if (getRequestAttr) {
                // walk the attributes so they are loaded before the session closes
                requestAttrIter = pendingRequestDetail.getBpendingRequestAttrs().iterator();
                while (requestAttrIter.hasNext()) {
                    requestAttrIter.next();
                }
            }

        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
            Object vargs[] = {pendingRequestDetailId};
            throw new CatalogException(AUDIT_COMPONENT,
                    "pendingRequest.facade.error.getPendingRequestDetailById", vargs, ex, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                Object vargs[] = {pendingRequestDetailId};
                throw new CatalogException(AUDIT_COMPONENT,
                        "pendingRequest.facade.error.getPendingRequestDetailById", vargs, ex, bsession);
            }

        }

        getLogger().log(Level.INFO, "Exit");
        return pendingRequestDetail;

    }



    /**
     * Loads the pending requests linked to one repository through B_PENDING_REQUEST_REPO,
     * optionally with their details and attributes. A null repositoryId returns null, not an empty
     * list.
     */
    public List<BpendingRequest> getPendingRequestListByRepositoryId( Long repositoryId,
                                                      Collection<SearchCriteria> searchCriteriaList,
                                                      boolean getRequestDetail,
                                                      boolean getRequestAttr,
                                                      Bsession bsession )
        throws CatalogException
    {
        List<BpendingRequest> requestList = null;
        getLogger().log(Level.INFO, 
                        new StringBuilder("Enter - repositoryId: ").append(repositoryId).
                            append(" getDetail: ").append(getRequestDetail).toString());

        if ( repositoryId == null )
        {
            return null;
        }

        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try
        {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            chSession = new CustomHibernateSession( factory );
            Session session = chSession.getSession();

            // The inner join to B_PENDING_REQUEST_DETAIL means a request with no detail rows is
            // never returned. DISTINCT collapses the one row per detail back to one row per
            // request.
            String sqlStr = "select distinct pr.* from B_PENDING_REQUEST as pr" +
                (" inner join B_PENDING_REQUEST_DETAIL as prd on pr.PENDING_REQUEST_ID = prd" +
                 ".PENDING_REQUEST_ID") + " Where (pr.PENDING_REQUEST_ID" + 
                (" in (select PENDING_REQUEST_ID from B_PENDING_REQUEST_REPO Where " + 
                "master_repository_id = ?)") + ") ";

            // add search criteria
            ArrayList<Object> parameterList = new ArrayList<Object>();
            // Placeholders in the extra clause follow the repository id placeholder, so their
            // values bind from index 2 in list order.
            String reqWhereClause = getSQLWhereClauseFromSearchCritiria( searchCriteriaList, 
                                                                         parameterList, "pr", 
                                                                         "prd" );
            if ( reqWhereClause != null &&
                reqWhereClause.length() != 0 )
            {
                sqlStr += " AND (" + reqWhereClause + ")";
            }

            st = conn.prepareStatement(sqlStr);

            // set repository id
            st.setLong( 1, repositoryId.longValue() );

            // search criteria
            for ( int i = 0; i < parameterList.size(); i++ )
            {
                // Every non-Date criteria value is cast to Long here, so criteria values must be
                // Long or Date. Date values are written into the SQL text and add no parameter, so
                // they are skipped in this loop. Any other type throws and is rethrown as a
                // CatalogException.
                st.setLong( 2 + i, ((Long)parameterList.get( i )).longValue() );
            }

            requestList = new ArrayList<BpendingRequest>();
            rs = st.executeQuery();

            while( rs.next() )
            {
                BpendingRequest pr = new BpendingRequest();
                pr.setPendingRequestId( new Long( rs.getLong( "PENDING_REQUEST_ID" ) ) );
                pr.setName( rs.getString( "NAME" ) );
                pr.setDescription( rs.getString( "DESCRIPTION" ) );
                pr.setEffectiveDate( rs.getTimestamp( "EFFECTIVE_DATE" ) );
                pr.setExpirationDate( rs.getTimestamp( "EXPIRATION_DATE" ) );
                pr.setRequestType( new Long( rs.getLong( "REQUEST_TYPE" ) ) );
                pr.setCreatedBy( new Long( rs.getLong( "CREATED_BY" ) ) );
                pr.setCreationDatetime( rs.getTimestamp( "CREATION_DATETIME" ) );
                pr.setLastUpdateBy( new Long( rs.getLong( "LAST_UPDATE_BY" ) ) );
                pr.setLastUpdateDatetime( rs.getTimestamp( "LAST_UPDATE_DATETIME" ) );
                pr.setApprovalRequiredInd( new Long( rs.getLong( "APPROVAL_REQUIRED_IND" ) ) );
                pr.setExternalSessionInfo( rs.getString( "EXTERNAL_SESSION_INFO" ) );
                pr.setRequestStatus( new Long( rs.getLong( "REQUEST_STATUS" ) ) );
                // The selected columns do not hold a repository id, so the argument is stored. The
                // detail loader reads it back to look up the repository object for each request.
                pr.setRepositoryId( repositoryId );
                
                requestList.add( pr );
            }

            // Passing repositoryId limits the loaded details to items that belong to this
            // repository.
            getPendingRequestDetailAndAttr( requestList, getRequestDetail, getRequestAttr, 
                                            repositoryId, bsession, session, conn );
        }
        catch (Exception e)
        {
            getLogger().log(Level.SEVERE,  
                            new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
            Object[] vargs = {repositoryId};
            throw new CatalogException(
                "pendingRequest.facade",
                "pendingRequest.facade.error.getPendingRequestByRepositoryId", vargs, e, bsession);
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception ex)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            }
            catch (Exception ex)
            {
            }
            // If this close fails, the CatalogException thrown from finally replaces any exception
            // already propagating from the try block.
            try
            {
                if (chSession != null)
                    chSession.closeIfLocal();
            }
            catch (Exception e)
            {
                getLogger().log(Level.SEVERE, 
                                new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs1 = {repositoryId};
                throw new CatalogException(
                    "pendingRequest.facade",
                    "pendingRequest.facade.error.getPendingRequestByRepositoryId", vargs1, e, 
                    bsession);
            }
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            }
            catch (Exception ex)
            {
            }
        }
        getLogger().log(Level.INFO,  "Exit");
        return requestList;
    }

    /**
     * Builds an AND-joined clause with named placeholders ":para_N". N is the parameter list size
     * before the value is added, so the first non-Date value is :para_0 and the next is :para_1.
     * Date values are written into the text and add no parameter. Returns null for a null or empty
     * criteria list.
     */
    private String getWhereClauseFromSearchCritiria( Collection<SearchCriteria> searchCriteriaList, 
                                                     Collection<Object> parameterList, 
                                                     String requestTableAlias, String requestDetailTableAlias )
    {
        String reqWhereClause = null;
        if ( searchCriteriaList != null && searchCriteriaList.size() != 0 )
        {
            Iterator<SearchCriteria> iter = searchCriteriaList.iterator();
            while ( iter.hasNext() )
            {
                SearchCriteria searchCriteria = iter.next();
                if ( reqWhereClause != null ) // not the first item
                {
                    reqWhereClause += " AND ";
                }
                else
                {
                    reqWhereClause = "";
                }

                String searchKey = getPendingRequestSearchKey( searchCriteria.getKey(), 
                                                              requestTableAlias, 
                                                              requestDetailTableAlias );
                Object searchValue = searchCriteria.getValue();
                if ( searchValue instanceof Date )
                {
                    searchValue = getSQLDateTimeDataForQuery( (Date)searchValue );

                    reqWhereClause += searchKey + searchCriteria.getOperator() + searchValue;
                }
                else
                {
                    reqWhereClause += searchKey + searchCriteria.getOperator() + ":para_" + 
                        parameterList.size();
                    parameterList.add( searchValue );
                }
            }

            return reqWhereClause;
        }
        return null;
    }

    /**
     * Same as the named variant, but uses positional "?" placeholders. Values are appended in
     * clause order, and the caller must bind them in that order.
     */
    private String getSQLWhereClauseFromSearchCritiria( Collection<SearchCriteria> searchCriteriaList, 
                                                        Collection<Object> parameterList, 
                                                        String requestTableAlias, String requestDetailTableAlias )
    {
        String reqWhereClause = null;
        if ( searchCriteriaList != null && searchCriteriaList.size() != 0 )
        {
            Iterator<SearchCriteria> iter = searchCriteriaList.iterator();
            while ( iter.hasNext() )
            {
                SearchCriteria searchCriteria = iter.next();
                if ( reqWhereClause != null ) // not the first item
                {
                    reqWhereClause += " AND ";
                }
                else
                {
                    reqWhereClause = "";
                }
                
                String searchKey = getPendingRequestSQLSearchKey( searchCriteria.getKey(), 
                                                                  requestTableAlias, 
                                                                  requestDetailTableAlias );
                Object searchValue = searchCriteria.getValue();
                if ( searchValue instanceof Date )
                {
                    searchValue = getSQLDateTimeDataForQuery( (Date)searchValue );
                    
                    reqWhereClause += searchKey + searchCriteria.getOperator() + searchValue;
                }
                else
                {
                    reqWhereClause += searchKey + searchCriteria.getOperator() + "?";
                    
                    parameterList.add( searchValue );
                }
            }
            
            return reqWhereClause;
        }
        return null;
    }

    /**
     * Builds a clause from the text search config. Attributes without a search type code or item
     * state column are skipped, as are those whose column cannot be resolved. Returns null when
     * there is no config, there are no attributes, or none of them qualify.
     */
    private String getWhereClauseFromTextSearchConfig( BtextSearchConfig requestSearchConfig, 
                                                       Collection<Object> parameterList, 
                                                       String requestTableAlias, String requestDetailTableAlias, 
                                                       String requestAttrTableAlias, Bsession bsession ) throws Exception
    {
        String reqWhereClause = null;
        if ( requestSearchConfig == null )
        {
            return null;
        }

        if ( requestSearchConfig.getBtextSearchConfigAttrs() == null || 
             requestSearchConfig.getBtextSearchConfigAttrs().size() == 0 )
        {
            return null;
        }
        // A null or 0 indicator joins the conditions with AND; any other value joins them with OR.
        boolean isStateAndCondition = (requestSearchConfig.getAndOrInd() == null) || (requestSearchConfig.getAndOrInd().longValue() == 0L);

        Iterator<BtextSearchConfigAttr> stateIter = requestSearchConfig.getBtextSearchConfigAttrs().iterator();
        while ( stateIter.hasNext() )
        {
            BtextSearchConfigAttr searchConfigAttr = stateIter.next();
            if ( searchConfigAttr.getSearchTypeCode() != null &&
                searchConfigAttr.getItemStateColumn() != null )
            {
                int itemStateCol = searchConfigAttr.getItemStateColumn().intValue();
                String sqlColumn = getPendingRequestColumn( itemStateCol, requestTableAlias, 
                                                        requestDetailTableAlias, requestAttrTableAlias );
                if ( sqlColumn != null )
                {
                    if ( reqWhereClause != null ) // not the first item
                    {
                        if ( isStateAndCondition )
                        {
                            reqWhereClause += " AND ";
                        }
                        else
                        {
                            reqWhereClause += " OR ";
                        }
                    }
                    else
                    {
                        reqWhereClause = "";
                    }

                    // columns -201 and -202 hold dates and are compared as inline SQL date values
                    if ( itemStateCol == -201 ||
                        itemStateCol == -202 )
                    {
                        // The default value is parsed as a date and written into the SQL text, so
                        // no parameter is added for these columns.
                        Date searchDate = DateUtility.getDateTimeDataForQuery( searchConfigAttr.getDefaultValue() );
                        String searchValue = getSQLDateTimeDataForQuery( searchDate );

                        reqWhereClause += sqlColumn + EPIMConstants.getSearchOperator( searchConfigAttr.getSearchTypeCode().intValue() ) + searchValue;
                    }
                    else
                    {
                        // The placeholder index is the list size before the matching add below,
                        // which keeps ":para_N" aligned with position N.
                        reqWhereClause += sqlColumn + EPIMConstants.getSearchOperator( searchConfigAttr.getSearchTypeCode().intValue() ) + ":para_" + parameterList.size();
                        // column -203 holds a user name that is resolved to its user id
                        if ( itemStateCol == -203 )
                        {
                            // The returned user is dereferenced, so the name in the default value
                            // must resolve to an existing user.
                            Buser user = AdminFacade.getInstance().getUser( searchConfigAttr.getDefaultValue(), bsession );
                            parameterList.add( user.getUserId() );
                        }
                        else
                        {
                            parameterList.add( searchConfigAttr.getDefaultValue() );
                        }
                    }
                }
            }
        }

        return reqWhereClause;
    }

    /**
     * Detail loading runs only when getRequestDetail is true; otherwise the requests are left as
     * they are. Passes no repository id, so details are not filtered by repository.
     */
    private void getPendingRequestDetailAndAttr( List<BpendingRequest> requestList, 
                                                 boolean getRequestDetail, boolean getRequestAttr, 
                                                 Bsession bsession, Session session, Connection conn ) 
        throws Exception
    {
        if ( getRequestDetail )
        {
            HashMap<Long, Long> itemIdMap = null;
            getPendingRequestDetailAndAttr( itemIdMap, requestList, 0, 
                                            getRequestAttr, null, bsession, session, conn );
        }
    }

    /**
     * Same as the overload above, but repoId restricts the details to items in that repository.
     */
    private void getPendingRequestDetailAndAttr( List<BpendingRequest> requestList, 
                                                 boolean getRequestDetail, boolean getRequestAttr, Long repoId,
                                                 Bsession bsession, Session session, Connection conn ) 
        throws Exception
    {
        if ( getRequestDetail )
        {
            HashMap<Long, Long> itemIdMap = null;
            getPendingRequestDetailAndAttr( itemIdMap, requestList, 0, getRequestAttr, 
                                            repoId, bsession, session, conn );
        }
    }

    /**
     * Mode 0 keeps every detail row. Mode 1 still records the detail for an item missing from
     * itemIdMap, but skips the security check and attribute loading for it.
     */
    private void getPendingRequestDetailAndAttr( HashMap<Long, Long> itemIdMap, 
                                                 List<BpendingRequest> requestList, int getRequestDetail, 
                                                 boolean getRequestAttr, Long repoId, Bsession bsession, 
                                                 Session session, Connection conn ) throws Exception
    {
        // bsession must be non-null even for an empty request list, because it is read before that
        // check.
        final boolean isSystemUser = DataAccessHelper.isSystemUser( bsession.getBuser() );
        
        ResultSet rs = null;
        PreparedStatement pst = null;

        HashMap<Long, HashMap<Long, AttrSecurityObject>> repoAttrSecurityMap = new HashMap<Long, HashMap<Long, AttrSecurityObject>>();
        HashMap<Long, MasterRepositoryObject> repoMROMap = new HashMap<Long, MasterRepositoryObject>();
        
        getLogger().log(Level.INFO,  "Exit");
        if ( requestList == null || requestList.size() == 0 )
        {
            return;
        }

        String requestIdStr = null;
        Iterator<BpendingRequest> iter = requestList.iterator();
        while ( iter.hasNext() )
        {
            BpendingRequest pendingRequest = iter.next();
            
            // get MRO for security check
            Long thisRepoId = pendingRequest.getRepositoryId();
            // The repository object is keyed by pending request id, not by repository id, so that
            // each result row below can find it by its PENDING_REQUEST_ID.
            MasterRepositoryObject masterRepositoryObj = repositoryFacade.getMasterRepository( thisRepoId, bsession );
            
            repoMROMap.put( pendingRequest.getPendingRequestId(), masterRepositoryObj );


            // Builds the literal IN list, for example ids 5, 9 and 12 give "5,9,12". The list is
            // never empty here because of the early return above.
            if ( requestIdStr == null )
            {
                requestIdStr = pendingRequest.getPendingRequestId().toString();
            }
            else
            {
                requestIdStr += "," + pendingRequest.getPendingRequestId().toString();
            }
        }

        HashMap<Long, Boolean> itemSecHash = new HashMap<Long, Boolean>();
        HashMap<Long, BpendingRequest> requestHash = new HashMap<Long, BpendingRequest>();
        HashMap<Long, HashMap<Long, BpendingRequestDetail>> reqDetailHash = new HashMap<Long, HashMap<Long, BpendingRequestDetail>>();
        HashMap<Long, Set<BpendingRequestAttr>> reqAttrHash = new HashMap<Long, Set<BpendingRequestAttr>>();

        try
        {
            String sqlStr = "select prd.ITEM_ID,prd.PENDING_REQUEST_ID,prd.APPLIED_STATUS_CODE,prd.APPROVAL_IND,prd.PENDING_REQUEST_DETAIL_ID,pra.PENDING_REQUEST_ATTR_ID,pra.REVERT_VALUE,pra.PENDING_VALUE,pra.REVERT_VALUE_ALL_LANGUAGES,pra.PENDING_VALUE_ALL_LANGUAGES,pra.FORMAT_ATTR_ID,pra.calculaton as CALCULATON,pra.TYPE_CODE from B_PENDING_REQUEST_DETAIL as prd" +
                " left outer join B_PENDING_REQUEST_ATTR as pra on prd.PENDING_REQUEST_DETAIL_ID=pra" +
                ".PENDING_REQUEST_DETAIL_ID";
            if ( repoId != null )
            {
                // The implicit join through B_MASTER_REPOSITORY_ITEM only applies together with
                // the repository condition added below.
                sqlStr += ", B_MASTER_REPOSITORY_ITEM mri ";
            }
            sqlStr += " Where prd." + "PENDING_REQUEST_ID" + " in (" +
                requestIdStr + ") ";

            if ( repoId != null )
            {
                sqlStr += " and prd.item_id=mri.item_id and mri.repository_id=" + repoId.longValue();
            }
            // Only the keys of itemIdMap are placed in the IN list; its values are only checked
            // for null in mode 1.
            if ( itemIdMap != null && itemIdMap.size() > 0 )
            {
                sqlStr += " and prd." + "ITEM_ID" + " in (";
                boolean first = true;
                Iterator<Long> itemIdIter = itemIdMap.keySet().iterator();
                while ( itemIdIter.hasNext() )
                {
                    Long iId = itemIdIter.next();
                    if ( first )
                    {
                        first = false;
                    }
                    else
                    {
                        sqlStr += ",";
                    }
                    sqlStr += iId;

                }
                sqlStr += ")";
            }

            pst = conn.prepareStatement( sqlStr );
            rs = pst.executeQuery();
            while( rs.next() )
            {
                Long reqId = new Long( rs.getLong( "PENDING_REQUEST_ID" ) );
                BpendingRequest pending = requestHash.get( reqId );
                if ( pending == null )
                {
                    pending = new BpendingRequest();
                    requestHash.put( reqId, pending );
                }

                MasterRepositoryObject masterRepositoryObj = repoMROMap.get( reqId );
                
                HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get( reqId );
                if ( detailHash == null )
                {
                    detailHash = new HashMap<Long, BpendingRequestDetail>();
                    reqDetailHash.put( reqId, detailHash );
                }

                // The left outer join returns one row per attribute, so the same detail id
                // repeats. The map keeps a single detail object, and its fields are rewritten with
                // the same values on each row.
                Long reqDetailId = new Long( rs.getLong( "PENDING_REQUEST_DETAIL_ID" ) );
                Long reqAppliedStatus = new Long( rs.getLong( "APPLIED_STATUS_CODE" ) );
                Long reqApprovalInd = new Long( rs.getLong( "APPROVAL_IND" ) );

                BpendingRequestDetail pendingDetail = detailHash.get( reqDetailId );
                if ( pendingDetail == null )
                {
                    pendingDetail = new BpendingRequestDetail();
                    detailHash.put( reqDetailId, pendingDetail );
                }

                pendingDetail.setPendingRequestDetailId( reqDetailId );
                pendingDetail.setAppliedStatusCode( reqAppliedStatus );
                pendingDetail.setApprovalInd( reqApprovalInd );

                pendingDetail.setItemId( new Long( rs.getLong( "ITEM_ID" ) ) );

                if ( getRequestDetail == 1 &&
                    ( itemIdMap == null ||
                    itemIdMap.get( pendingDetail.getItemId() ) == null ) )
                {
                    continue;
                }

                // Access is cached by item id alone. The first row for an item decides access for
                // every later request that contains the same item.
                Boolean hasAccess = itemSecHash.get( pendingDetail.getItemId() );
                if ( hasAccess == null )
                {
                    // check user security to the item
                    if ( hasAccessToItem( masterRepositoryObj, pendingDetail.getItemId(), bsession, session, conn ) )
                    {
                        hasAccess = Boolean.TRUE;
                    }
                    else
                    {
                        hasAccess = Boolean.FALSE;
                    }

                    itemSecHash.put( pendingDetail.getItemId(), hasAccess );
                }

                // Items without access, or calls with getRequestAttr false, get no attribute set.
                // Such details receive null attributes below, while an accessible detail whose
                // attributes are all filtered out gets an empty set.
                if ( hasAccess.booleanValue() && getRequestAttr )
                {
                    Set<BpendingRequestAttr> reqAttrSet = reqAttrHash.get( reqDetailId );
                    if ( reqAttrSet == null )
                    {
                        reqAttrSet = new HashSet<BpendingRequestAttr>();
                        reqAttrHash.put( reqDetailId, reqAttrSet );
                    }

                    HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
                    // System users get no attribute security map, so every attribute is kept for
                    // them.
                    if ( getRequestAttr && !isSystemUser )
                    {
                        Long arepoId = masterRepositoryObj.getMasterRepository().
                            getMasterRepositoryId();
                        // The map is cached per repository id, so the security facade is called at
                        // most once per repository in each call.
                        attrSecurityMap = repoAttrSecurityMap.get( arepoId );
                        if ( attrSecurityMap == null )
                        {
                            attrSecurityMap = securityFacade.getAttrSecurityMap( arepoId, 
                                                                                 0, 
                                                                                 bsession, 
                                                                                 session );
                            repoAttrSecurityMap.put( arepoId, attrSecurityMap );
                        }
                    }

                    BpendingRequestAttr pendingAttr = new BpendingRequestAttr();
                    pendingAttr.setPendingRequestAttrId( new Long( rs.getLong( "PENDING_REQUEST_ATTR_ID" ) ) );
                    pendingAttr.setRevertValue( rs.getString( "REVERT_VALUE" ) );
                    pendingAttr.setPendingValue( rs.getString( "PENDING_VALUE" ) );
                    pendingAttr.setRevertValueAllLanguages( rs.getString( "REVERT_VALUE_ALL_LANGUAGES" ) );
                    pendingAttr.setPendingValueAllLanguages( rs.getString( "PENDING_VALUE_ALL_LANGUAGES" ) );
                    pendingAttr.setCalculaton( rs.getString( "CALCULATON" ) );
                    pendingAttr.setTypeCode( new Long( rs.getLong( "TYPE_CODE" ) ) );

                    // getLong returns 0 for SQL NULL, so this reads 0 when the outer join found no
                    // attribute row for the detail.
                    Long formatAttrId = new Long( rs.getLong( "FORMAT_ATTR_ID" ) );
                    pendingAttr.setBformatAttr( fmtAttrManager.getFormatAttrObj( formatAttrId ) );

                    // For non-system users, an attribute is kept only when its format attribute id
                    // is a key in the repository's security map.
                    if ( attrSecurityMap == null || attrSecurityMap.containsKey( formatAttrId ) )
                    {
                        reqAttrSet.add( pendingAttr );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            throw e;
        }
        finally
        {
            try
            {
                if ( rs != null )
                {
                    rs.close();
                }
            }
            catch ( Exception ee )
            {
            }

            try
            {
                if ( pst != null )
                {
                    pst.close();
                }
            }
            catch ( Exception ee )
            {
            }
        }

        Iterator<BpendingRequest> requestIter = requestList.iterator();
        while ( requestIter.hasNext() )
        {
            BpendingRequest pendingRequest = requestIter.next();
            HashMap<Long, BpendingRequestDetail> detailHash = 
                reqDetailHash.get( pendingRequest.getPendingRequestId() );
            if ( detailHash != null )
            {
                // The details are copied into a new set, replacing any set the request already
                // had.
                pendingRequest.setBpendingRequestDetails( new HashSet<BpendingRequestDetail>( detailHash.values() ) );

                Iterator<Long> detailIter = detailHash.keySet().iterator();
                while ( detailIter.hasNext() )
                {
                    Long reqDetailId = detailIter.next();
                    BpendingRequestDetail detail = detailHash.get( reqDetailId );
                    if ( detail != null )
                    {
                        detail.setBpendingRequest( pendingRequest );
                        // A detail with no entry in reqAttrHash gets null attributes.
                        detail.setBpendingRequestAttrs( reqAttrHash.get( reqDetailId ) );
                    }
                }
            }
            else
            {
                // Requests with no matching detail rows, including those whose items were all
                // filtered out by repository or item id, end up with null details.
                pendingRequest.setBpendingRequestDetails( null );
            }
        }
        getLogger().log(Level.INFO,  "Exit");
    }

	private static void doDeleteRedingRequestAttrs(Long pendingRequestDetailId, 
			HashMap<Long, String> existingItemChangeToHash, 
			HashMap<Long, String> existingItemChangeBackHash,
			HashMap<Long, String> existingItemChangeToAllLangHash, 
			HashMap<Long, String> existingItemChangeBackAllLangHash,
			Session session) throws Exception {
		// Column positions in this select are read back by index below; keep the order 0 to 5 in
		// step with the casts.
		final StringBuffer sqlBuf = new StringBuffer(" select obj.pendingRequestAttrId, obj.bformatAttr.formatAttrId, " // 0, 1
				+ "obj.pendingValue, obj.revertValue, obj.pendingValueAllLanguages, obj.revertValueAllLanguages " // 2, 3, 4, 5
				+ "from BpendingRequestAttr as obj ");

		sqlBuf.append(" where obj.bpendingRequestDetail.pendingRequestDetailId = :obj_pendingRequestDetailId ");

		final Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_pendingRequestDetailId", pendingRequestDetailId);

		final List<?> prAttrInfoList = query.list();
		if (prAttrInfoList != null && prAttrInfoList.size() > 0) {
			final Iterator<?> iter = prAttrInfoList.iterator();

			Long prAttrId = null;
			BpendingRequestAttr prAttr = null;
			// Deletion needs only the primary key, so each row is deleted through a new object
			// carrying its id plus one shared detail and one shared format attribute.
			final BpendingRequestDetail prDetailObj = new BpendingRequestDetail();
			prDetailObj.setPendingRequestDetailId(pendingRequestDetailId);
			final BformatAttr tmpAttr = new BformatAttr();
			Long formatAttrId = null;
			tmpAttr.setFormatAttrId(new Long(1L));
			Object[] objs = null;
			String pendingValue = "";
			String revertValue = "";
			String pendingValueAllLanguages = "";
			String revertValueAllLanguages = "";

			while (iter.hasNext()) {
				objs = (Object[]) iter.next();

				prAttrId = (Long) objs[0];
				formatAttrId = (Long) objs[1];
				pendingValue = (String) objs[2];
				revertValue = (String) objs[3];
				pendingValueAllLanguages = (String) objs[4];
				revertValueAllLanguages = (String) objs[5];

				prAttr = new BpendingRequestAttr();
				prAttr.setPendingRequestAttrId(prAttrId);
				prAttr.setBpendingRequestDetail(prDetailObj);
				prAttr.setBformatAttr(tmpAttr);

				session.delete(prAttr);
				// Only the first map is null-checked; a caller passing it must pass all four.
				// Keyed by format attribute id, so if two rows share one, the later row's values
				// win.
				if (existingItemChangeToHash != null) {
					existingItemChangeToHash.put(formatAttrId, pendingValue);
					existingItemChangeBackHash.put(formatAttrId, revertValue);
					existingItemChangeToAllLangHash.put(formatAttrId, pendingValueAllLanguages);
					existingItemChangeBackAllLangHash.put(formatAttrId, revertValueAllLanguages);
				}
			}
		}
	}

	/**
	 * Defaults delEmptyPendingRequest to true, so the request itself goes once it has no details
	 * left.
	 */
	public boolean deletePendingRequestDetailsByItemIds(Long pendingRequestId, ArrayList<Long> itemIdList, Bsession bsession) throws Exception {
		final boolean delEmptyPendingRequest = true;
		return deletePendingRequestDetailsByItemIds(pendingRequestId, itemIdList, delEmptyPendingRequest, bsession);
	}

	/**
	 * A null or empty itemIdList removes every detail of the request. Returns false for a null or
	 * negative id or an unknown request, true once the transaction commits.
	 */
	public boolean deletePendingRequestDetailsByItemIds(Long pendingRequestId, ArrayList<Long> itemIdList, boolean delEmptyPendingRequest, Bsession bsession)
			throws Exception {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		PreparedStatement st = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			
			chSession = new CustomHibernateSession(factory);
			final Session session = chSession.getSession();

			getLogger().log(Level.INFO, new StringBuilder("Enter - pendingRequestId: ").append(pendingRequestId).toString());

			// Checked before any transaction is begun, so this early return has nothing to roll
			// back.
			if (pendingRequestId == null || pendingRequestId < 0) {
				getLogger().log(Level.INFO, "Invalid pendingRequestId.");
				return (false);
			}

			trx = session.beginTransaction();

			final BpendingRequest request = getPendingRequestById(pendingRequestId, true, false, null, bsession);

			if (request == null) {
				getLogger().log(Level.INFO, new StringBuilder("No pending request found foe the specified pendingRequestId: ").append(pendingRequestId).toString());
				return (false);
			}

			boolean deletePendingRequestFlag = false;

			if (request.getBpendingRequestDetails() != null && request.getBpendingRequestDetails().size() > 0) {
				final HashSet<Long> itemIdSet = new HashSet<Long>();
				boolean deleteAllPendingRequestDetailFlag = false;
				if (itemIdList != null && itemIdList.size() > 0) {
					Long itemId = null;
					final Iterator<Long> itemIdListIterator = itemIdList.iterator();
					while (itemIdListIterator.hasNext()) {
						itemId = itemIdListIterator.next();
						itemIdSet.add(itemId);
					}
				} else {
					deleteAllPendingRequestDetailFlag = true;
				}

				BpendingRequestDetail prDetail = null;
				final Iterator<BpendingRequestDetail> prDetailIterator = request.getBpendingRequestDetails().iterator();

				int deleteCount = 0;
				while (prDetailIterator.hasNext()) {
					prDetail = prDetailIterator.next();
					final Long itemId = prDetail.getItemId();

					if (deleteAllPendingRequestDetailFlag || itemIdSet.contains(itemId)) {
						deleteCount++;

						// These attribute rows are removed over the separate JDBC connection and
						// committed at once, apart from the Hibernate transaction. A later
						// rollback in the catch block does not bring them back.
						String sql = "DELETE from B_PENDING_REQUEST_ATTR WHERE PENDING_REQUEST_DETAIL_ID = ?";
						st = conn.prepareStatement(sql);
						st.setLong(1, prDetail.getPendingRequestDetailId());
						st.execute();
						conn.commit();
						
						// The detail is deleted only after its attribute rows, since those rows
						// point at it by PENDING_REQUEST_DETAIL_ID.
						session.delete(prDetail);
					}
				}
				// Equal counts mean every loaded detail was deleted, so the request is now empty.
				// A request that had no details counts as empty as well.
				if (deleteCount == request.getBpendingRequestDetails().size()) {
					deletePendingRequestFlag = true;
				}
			} else {
				deletePendingRequestFlag = true;
			}

			if (deletePendingRequestFlag && delEmptyPendingRequest) {
				// Repository rows refer to the request, so they are deleted before it. If the
				// collection is null, the rows are removed by query instead.
				Set<BpendingRequestRepo> reqRepos = request.getBpendingRequestRepos();
				if (reqRepos != null) {
					final Iterator<BpendingRequestRepo> reqRepoIter = reqRepos.iterator();
					while (reqRepoIter.hasNext()) {
						BpendingRequestRepo pendingRequestRepo = reqRepoIter.next();
						session.delete(pendingRequestRepo);
					}
				} else {
					DataAccessHelper.sessionDelete(session, "from BpendingRequestRepo pa where pa.bpendingRequest.pendingRequestId", "id", request.getPendingRequestId());
				}
				session.delete(request);

			}

			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			// The cause is logged, the transaction is handed to handleSessionException, and the
			// failure is rethrown as a CatalogException carrying the request id.
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}

			final Object[] vargs = { pendingRequestId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.deletePendingRequest", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				getLogger().severe(e);
				final Object[] vargs = {};
				throw new CatalogException("pendingRequest.facade", "admin.facade.error.deletePendingRequest", vargs, e, bsession);
			}
			try {
				if (st != null){
					st.close();
				}
			} catch (Exception ee){	}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception ee) {
			}
		}

		return (true);
	}

	/**
	 * Same as the item-id variant but matches on detail id, and always deletes the request once it
	 * has no details. A null or empty detailIdList removes all details.
	 */
	public boolean deletePendingRequestDetailsBydetailIds(Long pendingRequestId, ArrayList<Long> detailIdList, Bsession bsession) throws Exception {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			final Session session = chSession.getSession();

			getLogger().log(Level.INFO, new StringBuilder("Enter - pendingRequestId: ").append(pendingRequestId).toString());

			if (pendingRequestId == null || pendingRequestId < 0) {
				getLogger().log(Level.INFO, "Invalid pendingRequestId.");
				return (false);
			}

			trx = session.beginTransaction();

			final BpendingRequest request = getPendingRequestById(pendingRequestId, true, false, null, bsession);

			if (request == null) {
				getLogger().log(Level.INFO, new StringBuilder("No pending request found for the specified pendingRequestId: ").append(pendingRequestId).toString());
				return (false);
			}

			boolean deletePendingRequestFlag = false;

			if (request.getBpendingRequestDetails() != null && request.getBpendingRequestDetails().size() > 0) {
				final HashSet<Long> detailIdSet = new HashSet<Long>();
				boolean deleteAllPendingRequestDetailFlag = false;
				if (detailIdList != null && detailIdList.size() > 0) {
					Long detailId = null;
					final Iterator<Long> detailIdListIterator = detailIdList.iterator();
					while (detailIdListIterator.hasNext()) {
						detailId = detailIdListIterator.next();
						detailIdSet.add(detailId);
					}
				} else {
					deleteAllPendingRequestDetailFlag = true;
				}

				BpendingRequestDetail prDetail = null;
				final Iterator<BpendingRequestDetail> prDetailIterator = request.getBpendingRequestDetails().iterator();

				// The size is taken before any deletes so the later comparison uses the original
				// number of details.
				final int requestDetailCount = request.getBpendingRequestDetails().size();
				int deleteCount = 0;
				while (prDetailIterator.hasNext()) {
					prDetail = prDetailIterator.next();
					final Long detailId = prDetail.getPendingRequestDetailId();

					if (deleteAllPendingRequestDetailFlag || detailIdSet.contains(detailId)) {
						deleteCount++;

						// Here attributes go through the Hibernate session in the same transaction
						// as the detail, so a rollback covers them too.
						Set<BpendingRequestAttr> reqAttrs = prDetail.getBpendingRequestAttrs();
						if (reqAttrs != null) {
							final Iterator<BpendingRequestAttr> reqAttrIter = reqAttrs.iterator();
							while (reqAttrIter.hasNext()) {
								BpendingRequestAttr pendingRequestAttr = reqAttrIter.next();
								session.delete(pendingRequestAttr);
							}
						} else {
							DataAccessHelper.sessionDelete(session, "from BpendingRequestAttr pa where pa.bpendingRequestDetail.pendingRequestDetailId", "id", prDetail.getPendingRequestDetailId());
						}
						DataAccessHelper.sessionDelete(session, "from BpendingRequestDetail pd where pd.pendingRequestDetailId", "id", prDetail.getPendingRequestDetailId());
					}
				}
				if (deleteCount == requestDetailCount) {
					deletePendingRequestFlag = true;
				}
			} else {
				deletePendingRequestFlag = true;
			}

			if (deletePendingRequestFlag) {
				Set<BpendingRequestRepo> reqRepos = request.getBpendingRequestRepos();
				if (reqRepos != null) {
					final Iterator<BpendingRequestRepo> reqRepoIter = reqRepos.iterator();
					while (reqRepoIter.hasNext()) {
						BpendingRequestRepo pendingRequestRepo = reqRepoIter.next();
						session.delete(pendingRequestRepo);
					}
				} else {
					DataAccessHelper.sessionDelete(session, "from BpendingRequestRepo pa where pa.bpendingRequest.pendingRequestId", "id", request.getPendingRequestId());
				}
				session.delete(request);
			}

			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
			getLogger().severe(e);
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}

			final Object[] vargs = { pendingRequestId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.deletePendingRequest", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
				getLogger().severe(e);
				final Object[] vargs = {};
				throw new CatalogException("pendingRequest.facade", "admin.facade.error.deletePendingRequest", vargs, e, bsession);
			}
		}

		return (true);
	}

	/**
	 * Passing null maps means the removed attribute values are not kept anywhere.
	 */
	private static void doDeleteRedingRequestDetailAndAttrs(Long pendingRequestId, Long itemId, Session session) throws Exception {
		final HashMap<Long, String> existingItemChangeToHash = null;
		final HashMap<Long, String> existingItemChangeBackHash = null;
		final HashMap<Long, String> existingItemChangeToAllLangHash = null;
		final HashMap<Long, String> existingItemChangeBackAllLangHash = null;

		doDeleteRedingRequestDetailAndAttrs(pendingRequestId, itemId, existingItemChangeToHash, existingItemChangeBackHash, existingItemChangeToAllLangHash,
				existingItemChangeBackAllLangHash, session);
	}

	/**
	 * Deletes every detail of the request for this item, each after its attribute rows. When the
	 * maps are given, they collect the old pending and revert values keyed by format attribute id.
	 */
	private static void doDeleteRedingRequestDetailAndAttrs(Long pendingRequestId, Long itemId, 
			HashMap<Long, String> existingItemChangeToHash, HashMap<Long, String> existingItemChangeBackHash,
			HashMap<Long, String> existingItemChangeToAllLangHash, HashMap<Long, String> existingItemChangeBackAllLangHash, Session session) throws Exception {
		final StringBuffer sqlBuf = new StringBuffer(" select obj.pendingRequestDetailId from BpendingRequestDetail as obj ");

		sqlBuf.append(" where obj.bpendingRequest.pendingRequestId = :obj_pendingRequestId ");
		sqlBuf.append(" and obj.itemId = :obj_itemId ");

		final Query query = session.createQuery(sqlBuf.toString());
		query.setParameter("obj_pendingRequestId", pendingRequestId);
		query.setParameter("obj_itemId", itemId);

		final List<?> prDetailIdList = query.list();
		if (prDetailIdList != null && prDetailIdList.size() > 0) {
			final Iterator<?> iter = prDetailIdList.iterator();

			Long prDetailId = null;
			BpendingRequestDetail prDetail = null;
			final BpendingRequest prObj = new BpendingRequest();
			prObj.setPendingRequestId(pendingRequestId);
			while (iter.hasNext()) {
				prDetailId = (Long) iter.next();

				// Attributes first, because they reference the detail being deleted.
				doDeleteRedingRequestAttrs(prDetailId, existingItemChangeToHash, existingItemChangeBackHash, existingItemChangeToAllLangHash,
						existingItemChangeBackAllLangHash, session);

				prDetail = new BpendingRequestDetail();
				prDetail.setPendingRequestDetailId(prDetailId);
				prDetail.setBpendingRequest(prObj);
				prDetail.setItemId(itemId);

				session.delete(prDetail);
			}
		}
	}

	/**
	 * Bulk-deletes the request's repository rows, then returns what was linked before so the links
	 * can be recreated. The loaded collection wins. Without one, a repositoryId on the request
	 * yields a single-entry list. Returns null when neither exists.
	 */
	private List<BpendingRequestRepo> deleteExistingPendingRequestRepos(BpendingRequest pendingRequest, Session session, Bsession bsession) throws Exception {
		DataAccessHelper.sessionDelete(session, "from BpendingRequestRepo prr where prr.bpendingRequest.pendingRequestId", "id", pendingRequest.getPendingRequestId());

		List<BpendingRequestRepo> pendingRequestRepoList = null;
		if (pendingRequest != null) {
			if (pendingRequest.getBpendingRequestRepos() != null && pendingRequest.getBpendingRequestRepos().size() > 0) {
				pendingRequestRepoList = new ArrayList<BpendingRequestRepo>();
				final Iterator<BpendingRequestRepo> iter = pendingRequest.getBpendingRequestRepos().iterator();
				while (iter.hasNext()) {
					pendingRequestRepoList.add(iter.next());
				}
			} else if (pendingRequest.getRepositoryId() != null) {
				pendingRequestRepoList = new ArrayList<BpendingRequestRepo>();
				final BpendingRequestRepo prr = new BpendingRequestRepo();
				final BmasterRepository mr = repositoryFacade.getMasterRepositoryLite(pendingRequest.getRepositoryId(), bsession);
				prr.setBmasterRepository(mr);
				pendingRequestRepoList.add(prr);
			}
		}

		// Clears the in-memory collection to match the rows just deleted.
		pendingRequest.setBpendingRequestRepos(new HashSet<BpendingRequestRepo>());
		return (pendingRequestRepoList);
	}

	/**
	 * Recreates rows for the repositories returned by deleteExistingPendingRequestRepos, then adds
	 * rows for ids in repoList that are not already present. repoList must not be null. Entries
	 * lacking a master repository id are dropped.
	 */
	private void addExistingPendingRequestRepos(List<BpendingRequestRepo> pendingRequestRepoList, BpendingRequest pendingRequest, ArrayList<Long> repoList, Session session)
			throws Exception {
		final List<BpendingRequestRepo> resultList = new ArrayList<BpendingRequestRepo>();

		// Used only as a set of repository ids already re-added. For example, old repositories {3,
		// 5} and repoList [5, 7] give rows for 3, 5 and 7.
		final HashMap<Long, Long> existingRepoIdMap = new HashMap<Long, Long>();
		if (pendingRequestRepoList != null) {
			final Iterator<BpendingRequestRepo> iter = pendingRequestRepoList.iterator();
			while (iter.hasNext()) {
				// New objects are built rather than reusing the old ones, because the old rows
				// were already deleted in this session.
				final BpendingRequestRepo prr = new BpendingRequestRepo();
				final BpendingRequestRepo oldprr = iter.next();

				if (oldprr != null && oldprr.getBmasterRepository() != null && oldprr.getBmasterRepository().getMasterRepositoryId() != null) {
					final Long oldprrRepoId = oldprr.getBmasterRepository().getRepositoryId();

					existingRepoIdMap.put(oldprrRepoId, oldprrRepoId);

					prr.setBpendingRequest(new BpendingRequest());
					prr.getBpendingRequest().setPendingRequestId(pendingRequest.getPendingRequestId());
					prr.setBmasterRepository(new BmasterRepository());
					prr.getBmasterRepository().setMasterRepositoryId(oldprrRepoId);

					session.saveOrUpdate(prr);
					resultList.add(prr);
				}
			}
		}

		final Iterator<Long> repoIter = repoList.iterator();
		while (repoIter.hasNext()) {
			final Long repoId = repoIter.next();
			final Long existingRepoId = existingRepoIdMap.get(repoId);

			if (existingRepoId == null) {
				final BpendingRequestRepo prr = new BpendingRequestRepo();
				prr.setBpendingRequest(new BpendingRequest());
				prr.getBpendingRequest().setPendingRequestId(pendingRequest.getPendingRequestId());
				prr.setBmasterRepository(new BmasterRepository());
				prr.getBmasterRepository().setMasterRepositoryId(repoId);

				existingRepoIdMap.put(repoId, repoId);
				resultList.add(prr);
				session.saveOrUpdate(prr);
			}
		}

		// The request's collection is replaced by exactly the rows saved above.
		final Set<BpendingRequestRepo> pendingRequestRepoSet = new HashSet<BpendingRequestRepo>();
		pendingRequestRepoSet.addAll(resultList);
		pendingRequest.setBpendingRequestRepos(pendingRequestRepoSet);
	}

	/**
	 * save the pending value to staging area.
	 * 
	 * @throws CatalogException
	 */
	public BpendingRequest storePendingRequest(BpendingRequest pendingRequest, List<CustomRepositoryItem> itemList, HashMap<BformatAttr, String> changeToHash, HashMap<BformatAttr, String> changeBackHash, List<Long> retPendingRequestDetailIdList, Bsession bsession) throws CatalogException
	{
		// The item list must be non-empty and every item editable; a null request yields null, and
		// any failure rolls back everything saved in this call.
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		try
		{
			// The connection and session are opened before the null check, so the early return
			// still goes through the finally block that closes them.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (pendingRequest == null)
			{
				return null;
			}
			getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());
			// The transaction starts only after the null check, so the early return never leaves
			// one open.
			trx = session.beginTransaction();
			boolean wfEnabled = false;
			boolean newRequest = true;
			if (itemList == null || itemList.size() == 0)
			{
				Object[] vargs = new Object[1];
				vargs[0] = pendingRequest.getName();
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange.needValue", vargs, bsession);
			}
			String qryItemUpdate = "UPDATE B_MASTER_REPOSITORY_ITEM SET RECORD_STATE = 2  WHERE ITEM_ID=?";
			PreparedStatement recordStateUpdateStmt = conn.prepareStatement(qryItemUpdate);
			// Every item is checked before anything is written, so one non-editable item rejects
			// the whole call.
			for (Iterator<CustomRepositoryItem> iter = itemList.iterator(); iter.hasNext();)
			{
				CustomRepositoryItem item = iter.next();
				if (!item.getIsEditable())
				{
					// throw catalog exception
					Object[] vargs = new Object[0];
					throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange.item.notEditable", vargs, bsession);
				}
			}
			// A null or negative id means a new request; a negative id such as -1 is reset to null
			// so saveOrUpdate inserts a row.
			if (pendingRequest.getPendingRequestId() != null && pendingRequest.getPendingRequestId() >= 0)
			{ // re-stage
				pendingRequest.setLastUpdateBy(bsession.getBuser().getUserId());
				pendingRequest.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
				newRequest = false;
			}
			else
			{ // new
				pendingRequest.setCreatedBy(bsession.getBuser().getUserId());
				pendingRequest.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				pendingRequest.setPendingRequestId(null);
			}
			pendingRequest.setExternalSessionInfo(bsession.getExternalSessionInfo());
			BmasterRepository bmr = repositoryFacade.getMasterRepositoryLite(pendingRequest.getRepositoryId(), bsession);
			if (bmr != null)
			{
				// The approval flag is raised here for both new and re-staged requests, but reset
				// to 0 only for new ones, so a re-staged request keeps its earlier value when
				// workflow is off.
				wfEnabled = WorkFlowFacade.getInstance().isWorkFlowActive(bmr.getRepositoryId(), bsession);
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					pendingRequest.setApprovalRequiredInd(new Long(1));
				}
			}
			if (newRequest)
			{
				// Duplicate names are checked only for new requests; a re-staged request is not
				// checked again.
				BpendingRequest oldRequest = this.getPendingRequestByName(pendingRequest.getName(), false, false, bsession);
				if (oldRequest != null)
				{
					// throw catalog exception
					Object[] vargs = new Object[1];
					vargs[0] = pendingRequest.getName();
					throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePending.duplicate.name", vargs, bsession);
				}
				// Status is 0 by default and 1 when the workflow approval path applies.
				pendingRequest.setRequestStatus(new Long(0));
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					pendingRequest.setRequestStatus(new Long(1));
				}
				else
				{
					pendingRequest.setApprovalRequiredInd(new Long(0));
				}
			}
			// Repo links are removed before the request is saved and re-added after it from the
			// current items' repository ids.
			List<BpendingRequestRepo> pendingRequestRepoList = deleteExistingPendingRequestRepos(pendingRequest, session, bsession);
			if (newRequest)
			{
				// The pre-save function runs only for new requests and always before the request
				// is first saved.
				invokePendingRequestPreSaveFunction(pendingRequest, itemList, null, bsession);
			}
			session.saveOrUpdate(pendingRequest);
			ArrayList<Long> repoList = getRepoIdList(itemList);
			addExistingPendingRequestRepos(pendingRequestRepoList, pendingRequest, repoList, session); // re-add the repos to the request
			for (Iterator<CustomRepositoryItem> iter = itemList.iterator(); iter.hasNext();)
			{
				CustomRepositoryItem item = iter.next();
				if (!newRequest)
				{
					// This runs before the new detail is saved, so what it clears for this request
					// and item never includes the detail created below.
					doDeleteRedingRequestDetailAndAttrs(pendingRequest.getPendingRequestId(), item.getItemId(), session);
				}
				BpendingRequestDetail requestDetail = new BpendingRequestDetail();
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					requestDetail.setAppliedStatusCode(new Long(1));
				}
				else
				{
					requestDetail.setAppliedStatusCode(new Long(0));
				}
				requestDetail.setBpendingRequest(pendingRequest);
				requestDetail.setItemId(item.getItemId());
				requestDetail.setApprovalInd(new Long(0));
				requestDetail.setHasErrorInd(new Long(0));
				// The detail id read below is available only after this save.
				session.save(requestDetail);
				if (retPendingRequestDetailIdList != null)
				{
					retPendingRequestDetailIdList.add(requestDetail.getPendingRequestDetailId());
				}
				// With no change map the item still gets a detail row, just no attr rows; every
				// item gets the same pending and revert values, while the all-language values are
				// fetched per item.
				if (changeToHash != null)
				{
					for (Iterator<BformatAttr> formatAttrIter = changeToHash.keySet().iterator(); formatAttrIter.hasNext();)
					{
						BformatAttr formatAttr = formatAttrIter.next();
						BpendingRequestAttr requestAttr = new BpendingRequestAttr();
						requestAttr.setBpendingRequestDetail(requestDetail);
						requestAttr.setBformatAttr(formatAttr);
						requestAttr.setPendingValue(changeToHash.get(formatAttr));
						// A key missing from changeBackHash gives a null revert value.
						requestAttr.setRevertValue(changeBackHash.get(formatAttr));
						requestAttr.setPendingValueAllLanguages(getValueAllLanguages(formatAttr, pendingRequest,item.getItemId(),true));
						requestAttr.setRevertValueAllLanguages(getValueAllLanguages(formatAttr, pendingRequest,item.getItemId(),false));
						session.save(requestAttr);
					}
				}
				// Only items whose state is null or 0 move to 2; items in any other state keep it.
				if (item.getRecordState() == null || item.getRecordState().longValue() == 0L)
				{ // 0 is default, existing - modified, set it to pending 
					item.setRecordState(new Long(2L));
					try
					{
						recordStateUpdateStmt.setLong(1, item.getItemId().longValue());
						recordStateUpdateStmt.execute();
					}
					catch (Exception e)
					{
					}
				}											
			}
			if (recordStateUpdateStmt != null)
			{
				try
				{
					recordStateUpdateStmt.close();
				}
				catch (Exception e)
				{
				}
			}
			// The commit comes after every item is processed, so a failure on any item undoes the
			// whole request.
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// Catalog errors pass through unchanged; any other exception is wrapped with the
			// request name.
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs = new Object[1];
			// The request is never null here, because a null request returns before anything can
			// throw.
			vargs[0] = pendingRequest.getName();
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					// An exception thrown from this finally block replaces any exception already
					// propagating, and the method then returns nothing.
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[1];
				// The finally block also runs after the null early return, hence the null guard.
				vargs[0] = pendingRequest == null ? "" : pendingRequest.getName();
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return pendingRequest;
	}

	/**
	 * Stage pending values, keeping the attribute values already staged for the items
	 * that are not changed again.
	 * 
	 * @throws CatalogException
	 */
	public BpendingRequest storePendingRequestWithMerge(BpendingRequest pendingRequest, List<CustomRepositoryItem> itemList, HashMap<BformatAttr, String> changeToHash, HashMap<BformatAttr, String> changeBackHash, List<Long> retPendingRequestDetailIdList, Bsession bsession) throws CatalogException
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (pendingRequest == null)
			{
				return null;
			}
			getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());
			trx = session.beginTransaction();
			boolean wfEnabled = false;
			boolean newRequest = true;
			if (itemList == null || itemList.size() == 0)
			{
				// throw catalog exception
				Object[] vargs = new Object[1];
				vargs[0] = pendingRequest.getName();
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange.needValue", vargs, bsession);
			}
			String qryItemUpdate = "UPDATE B_MASTER_REPOSITORY_ITEM SET RECORD_STATE = 2  WHERE ITEM_ID=?";
			PreparedStatement recordStateUpdateStmt = conn.prepareStatement(qryItemUpdate);
			for (Iterator<CustomRepositoryItem> iter = itemList.iterator(); iter.hasNext();)
			{
				CustomRepositoryItem item = iter.next();
				if (!item.getIsEditable())
				{
					// throw catalog exception
					Object[] vargs = new Object[0];
					throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange.item.notEditable", vargs, bsession);
				}
			}
			if (pendingRequest.getPendingRequestId() != null && pendingRequest.getPendingRequestId() >= 0)
			{ // re-stage
				pendingRequest.setLastUpdateBy(bsession.getBuser().getUserId());
				pendingRequest.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
				newRequest = false;
			}
			else
			{ // new
				pendingRequest.setCreatedBy(bsession.getBuser().getUserId());
				pendingRequest.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				pendingRequest.setPendingRequestId(null);
			}
			pendingRequest.setExternalSessionInfo(bsession.getExternalSessionInfo());
			BmasterRepository bmr = repositoryFacade.getMasterRepositoryLite(pendingRequest.getRepositoryId(), bsession);
			if (bmr != null)
			{
				wfEnabled = WorkFlowFacade.getInstance().isWorkFlowActive(bmr.getRepositoryId(), bsession);
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					pendingRequest.setApprovalRequiredInd(new Long(1));
				}
			}
			if (newRequest)
			{
				// check if any duplicate request name exists
				BpendingRequest oldRequest = this.getPendingRequestByName(pendingRequest.getName(), false, false, bsession);
				if (oldRequest != null)
				{
					// throw catalog exception
					Object[] vargs = new Object[1];
					vargs[0] = pendingRequest.getName();
					throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePending.duplicate.name", vargs, bsession);
				}
				pendingRequest.setRequestStatus(new Long(0));
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					pendingRequest.setRequestStatus(new Long(1));
				}
				else
				{
					pendingRequest.setApprovalRequiredInd(new Long(0));
				}
			}
			List<BpendingRequestRepo> pendingRequestRepoList = deleteExistingPendingRequestRepos(pendingRequest, session, bsession);
			// Unlike storePendingRequest, no pre-save function is called here.
			session.saveOrUpdate(pendingRequest);
			ArrayList<Long> repoList = getRepoIdList(itemList);
			addExistingPendingRequestRepos(pendingRequestRepoList, pendingRequest, repoList, session); // re-add the repos to the request
			for (Iterator<CustomRepositoryItem> iter = itemList.iterator(); iter.hasNext();)
			{
				CustomRepositoryItem item = iter.next();
				// On re-stage, the delete call fills these maps with the values previously staged
				// for this item, keyed by format attr id.
				HashMap<Long, String> existingItemChangeToHash = new HashMap<Long, String>();
				HashMap<Long, String> existingItemChangeBackHash = new HashMap<Long, String>();
				HashMap<Long, String> existingItemChangeToAllLangHash = new HashMap<Long, String>();
				HashMap<Long, String> existingItemChangeBackAllLangHash = new HashMap<Long, String>();
				if (!newRequest)
				{
					doDeleteRedingRequestDetailAndAttrs(pendingRequest.getPendingRequestId(), item.getItemId(), existingItemChangeToHash, existingItemChangeBackHash,existingItemChangeToAllLangHash,existingItemChangeBackAllLangHash, session);
				}
				BpendingRequestDetail requestDetail = new BpendingRequestDetail();
				if (wfEnabled && com.mitevan.epim.shared.util.EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd())
				{
					requestDetail.setAppliedStatusCode(new Long(1));
				}
				else
				{
					requestDetail.setAppliedStatusCode(new Long(0));
				}
				requestDetail.setBpendingRequest(pendingRequest);
				requestDetail.setItemId(item.getItemId());
				requestDetail.setApprovalInd(new Long(0));
				requestDetail.setHasErrorInd(new Long(0));
				session.save(requestDetail);
				if (retPendingRequestDetailIdList != null)
				{
					retPendingRequestDetailIdList.add(requestDetail.getPendingRequestDetailId());
				}
				// changeToHash is read without a null check here, so callers must pass a map.
				for (Iterator<BformatAttr> formatAttrIter = changeToHash.keySet().iterator(); formatAttrIter.hasNext();)
				{
					BformatAttr formatAttr = formatAttrIter.next();
					BpendingRequestAttr requestAttr = new BpendingRequestAttr();
					requestAttr.setBpendingRequestDetail(requestDetail);
					requestAttr.setBformatAttr(formatAttr);
					requestAttr.setPendingValue(changeToHash.get(formatAttr));
					requestAttr.setRevertValue(changeBackHash.get(formatAttr));
					// Value all languages
					requestAttr.setPendingValueAllLanguages(getValueAllLanguages(formatAttr, pendingRequest,item.getItemId(),true));
					requestAttr.setRevertValueAllLanguages(getValueAllLanguages(formatAttr, pendingRequest,item.getItemId(),false));					
					session.save(requestAttr);
					if (existingItemChangeToHash != null)
					{
						// A newly changed attribute drops its older staged value so it is not
						// saved twice.
						existingItemChangeToHash.remove(formatAttr.getFormatAttrId());
						existingItemChangeBackHash.remove(formatAttr.getFormatAttrId());
					}
				}
				// Older staged values for attributes not changed again are saved under the new
				// detail. For example, if 10 and 11 were staged and 11 and 12 are changed now, 11
				// and 12 get the new values and 10 keeps its old one.
				if (existingItemChangeToHash != null && existingItemChangeToHash.size() > 0)
				{
					Iterator<Long> fmtAttrIdIter = existingItemChangeToHash.keySet().iterator();
					Long fmtAttrId = null;
					while (fmtAttrIdIter.hasNext())
					{
						fmtAttrId = fmtAttrIdIter.next();
						BpendingRequestAttr requestAttr = new BpendingRequestAttr();
						requestAttr.setBpendingRequestDetail(requestDetail);
						// The format attr carries only its id, which is enough to link the row.
						requestAttr.setBformatAttr(new BformatAttr());
						requestAttr.getBformatAttr().setFormatAttrId(fmtAttrId);
						requestAttr.setPendingValue(existingItemChangeToHash.get(fmtAttrId));
						requestAttr.setRevertValue(existingItemChangeBackHash.get(fmtAttrId));
						// Value all languages
						requestAttr.setPendingValueAllLanguages(existingItemChangeToAllLangHash.get(fmtAttrId));
						requestAttr.setRevertValueAllLanguages(existingItemChangeBackAllLangHash.get(fmtAttrId));	
						session.save(requestAttr);
					}
				}
				if (item.getRecordState() == null || item.getRecordState().longValue() == 0L)
				{ // 0 is default, existing - modified, set it to pending 
					item.setRecordState(new Long(2L));
					try
					{
						recordStateUpdateStmt.setLong(1, item.getItemId().longValue());
						recordStateUpdateStmt.execute();
					}
					catch (Exception e)
					{
					}
				}											
			}
			if (recordStateUpdateStmt != null)
			{
				try
				{
					recordStateUpdateStmt.close();
				}
				catch (Exception e)
				{
				}
			}
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try
			{
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee)
			{
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException)
			{
				throw (CatalogException) e;
			}
			Object[] vargs = new Object[1];
			vargs[0] = pendingRequest.getName();
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[1];
				vargs[0] = pendingRequest == null ? "" : pendingRequest.getName();
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return pendingRequest;
	}	

	/**
	 * The result has one entry per item in item order, duplicates kept; for example, three items
	 * from repository 5 give [5, 5, 5]. A null or empty list gives an empty list.
	 */
	private ArrayList<Long> getRepoIdList(List<CustomRepositoryItem> itemList) throws Exception
	{
		ArrayList<Long> retList = new ArrayList<Long>();
		if (itemList != null && itemList.size() > 0)
		{
			Iterator<CustomRepositoryItem> iter = itemList.iterator();
			while (iter.hasNext())
			{
				CustomRepositoryItem cri = iter.next();
				Long repoId = cri.getRepositoryId();
				retList.add(repoId);
			}
			return retList;
		}
		return retList;
	}

	/**
	 * The result has distinct repository ids for the detail map's item ids, with no guaranteed
	 * order; an empty or null map gives an empty list and runs no query.
	 */
	private ArrayList<Long> getRepoIdList(HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash) throws Exception
	{
		ArrayList<Long> retList = new ArrayList<Long>();
		CustomDbConnection customConnection = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			if (requestDetailHash != null && requestDetailHash.size() > 0)
			{
				String itemIds = "";
				Iterator<BpendingRequestDetail> iter = requestDetailHash.keySet().iterator();
				while (iter.hasNext())
				{
					BpendingRequestDetail prd = iter.next();
					if (itemIds.length() > 0)
					{
						itemIds += ",";
					}
					// Only long values and commas go into the list, for example items 7 and 9 give
					// "7,9".
					itemIds += prd.getItemId().longValue();
				}
				// run query
				String sql = "select distinct(repository_id) from b_master_repository_item where item_id in (" + itemIds + ")";
				st = conn.prepareStatement(sql);
				rs = st.executeQuery();
				while (rs.next())
				{
					long repoId = rs.getLong(1);
					retList.add(Long.valueOf(repoId));
				}
				// These are closed again in finally; closing an already closed JDBC object has no
				// effect.
				rs.close();
				st.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			// The error is rethrown after logging; the finally block still releases the
			// connection.
			throw e;
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (st != null)
				{
					st.close();
				}
			}
			catch (Exception e)
			{
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e)
			{
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return retList;
	}

	/**
	 * Returns the detail of pr whose item id equals itemId, or null when pr is null or has no
	 * detail for that item. The first match wins, and itemId must not be null because it is
	 * unboxed for the comparison.
	 */
	private BpendingRequestDetail getPendingRequestDetailFromPR(BpendingRequest pr, Long itemId) {
		BpendingRequestDetail prd = null;

		if (pr != null) {
			boolean found = false;
			Iterator<BpendingRequestDetail> iter = pr.getBpendingRequestDetails().iterator();
			while (!found && iter.hasNext()) {
				prd = iter.next();
				if (prd.getItemId().longValue() == itemId.longValue()) {
					found = true;
				}
			}
			// no detail for this item
			if (!found) {
				// Without this reset, prd would still hold the last detail visited rather than
				// null.
				prd = null;
			}
		}
		return prd;
	}

	/**
	 * Returns the pending value (pendingValue true) or the revert value of the item's attribute
	 * whose format attr id matches fa. The result stays "" when fa, pr or its details are null, or
	 * when no detail or attribute matches.
	 */
	private String getValueAllLanguages(BformatAttr fa, BpendingRequest pr, Long itemId, boolean pendingValue)
			throws Exception {
		BpendingRequestAttr pra;
		String retValue = "";

		if (fa != null && pr != null && pr.getBpendingRequestDetails() != null) {
			BpendingRequestDetail prd = getPendingRequestDetailFromPR(pr, itemId);

			if (prd != null && prd.getBpendingRequestAttrs() != null) {
				Iterator<BpendingRequestAttr> iter = prd.getBpendingRequestAttrs().iterator();
				boolean found = false;
				while (!found && iter.hasNext()) {
					pra = iter.next();
					// Attributes without a format attr are skipped instead of being dereferenced.
					if (pra.getBformatAttr() != null
							&& pra.getBformatAttr().getFormatAttrId().longValue() == fa.getFormatAttrId().longValue()) {
						found = true;
						if (pendingValue) {
							retValue = pra.getPendingValueAllLanguages();
						} else {
							retValue = pra.getRevertValueAllLanguages();
						}
					}
				}
			}
		}

		return retValue;
	}

	/**
	 * Saves the request and its details in one transaction. For an existing request, only the
	 * details of items present in requestDetailHash are replaced, and other details stay. Unlike
	 * storePendingRequest, no pre-save function runs and the repository set is not reset.
	 */
	public BpendingRequest updatePendingRequest(BpendingRequest pendingRequest,
			HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash, Bsession bsession)
			throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			if (pendingRequest == null) {
				// nothing to store
				return null;
			}

			getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());

			trx = session.beginTransaction();

			boolean newRequest = true, wfEnabled = false;

			// An id of zero or more marks an existing request. A null or negative id means a new
			// one, and the id is cleared so that saveOrUpdate inserts.
			if (pendingRequest.getPendingRequestId() != null && pendingRequest.getPendingRequestId().intValue() >= 0) {
				pendingRequest.setLastUpdateBy(bsession.getBuser().getUserId());
				pendingRequest.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
				newRequest = false;
			} else {
				// Important, we need to keep the user that created the request
				if (pendingRequest.getCreatedBy() == null) {
					pendingRequest.setCreatedBy(bsession.getBuser().getUserId());
				}
				pendingRequest.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				pendingRequest.setPendingRequestId(null);
			}

			pendingRequest.setExternalSessionInfo(bsession.getExternalSessionInfo());
			//
			// check if the approval required indicator must
			// be turned on when a new pending request is being created in this
			// particular catalog/repository
			//
			BmasterRepository bmr = repositoryFacade.getMasterRepositoryLite(pendingRequest.getRepositoryId(), bsession);
			if (bmr != null) {
				wfEnabled = WorkFlowFacade.getInstance().isWorkFlowActive(bmr.getRepositoryId(), bsession);
				// Approval is only ever raised here; for an existing request a 1 already stored is
				// not lowered.
				if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
					pendingRequest.setApprovalRequiredInd(new Long(1));
				}
			}

			// The duplicate-name check runs only for new requests. A new request gets status 0, or
			// 1 with approval on when the workflow check applies; otherwise approval is forced to
			// 0.
			if (newRequest) {
				BpendingRequest oldRequest = getPendingRequestByName(pendingRequest.getName(), false, false, bsession);
				if (oldRequest != null) {
					Object[] vargs = { pendingRequest.getName() };
					throw new CatalogException("pendingRequest.facade",
							"pendingRequest.facade.error.storePending.duplicate.name", vargs, bsession);
				}
				pendingRequest.setRequestStatus(new Long(0));
				//
				// if applicable, we should turn the approval on
				// if a workflow is enabled
				//
				if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
					pendingRequest.setRequestStatus(new Long(1));
				} else {
					// other than the PGA case, always turn the indicator off
					pendingRequest.setApprovalRequiredInd(new Long(0));
				}
			}

			// Preserve any existing pending request repositories
			List<BpendingRequestRepo> pendingRequestRepoList = deleteExistingPendingRequestRepos(pendingRequest,
					session, bsession);

			// Save the pending request record to the database.
			session.saveOrUpdate(pendingRequest);

			// Re-add any pending request repositories, includes additional assign
			// repositories.
			ArrayList<Long> repoList = getRepoIdList(requestDetailHash);
			// This runs after saveOrUpdate, so the request is already in the session when its
			// repositories are re-linked.
			addExistingPendingRequestRepos(pendingRequestRepoList, pendingRequest, repoList, session);

			// A null or empty map stores the request header and repositories only.
			if ((requestDetailHash != null) && requestDetailHash.size() != 0) {

				Iterator<BpendingRequestDetail> iter = requestDetailHash.keySet().iterator();

				while (iter.hasNext()) {
					BpendingRequestDetail requestDetail = iter.next();
					//
					// if applicable, set the status code to
					// Awaiting approval when dealing with PGA
					//
					if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
						requestDetail.setAppliedStatusCode(new Long(1));
					}
					List<BpendingRequestAttr> requestDetailList = requestDetailHash.get(requestDetail);

					// For an existing request, the stored detail and attrs of this item are
					// removed before the new detail is saved.
					if (!newRequest) {
						doDeleteRedingRequestDetailAndAttrs(pendingRequest.getPendingRequestId(),
								requestDetail.getItemId(), session);
					}
					requestDetail.setBpendingRequest(pendingRequest);

					session.save(requestDetail);

					// A detail with a null or empty attr list is still saved, just without attrs.
					if (requestDetailList == null || requestDetailList.size() == 0) {
						continue;
					}
					Iterator<BpendingRequestAttr> formatAttrIter = requestDetailList.iterator();
					while (formatAttrIter.hasNext()) {
						BpendingRequestAttr requestAttr = formatAttrIter.next();
						requestAttr.setBpendingRequestDetail(requestDetail);

						// The message is built whatever the log level, so a detail with a null
						// item id fails here.
						getLogger().log(Level.FINE,
								"pendingRequestDetail ItemID: " + requestDetail.getItemId().intValue()
										+ ", Attr.FormatAttrId: " + requestAttr.getBformatAttr()
										+ ", Attr.pendingValue: " + requestAttr.getPendingValue());

						session.save(requestAttr);
					}
				}
			}
			// Commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			// The transaction is handed to handleSessionException before rethrowing. A failure
			// there is only logged, so the original error is the one reported.
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// CatalogException, such as the duplicate-name error, passes through unchanged. Any
			// other exception is wrapped with the update message key.
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			Object[] vargs = { pendingRequest.getName() };
			throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingChange", vargs, e, bsession);
		} finally {
			// An exception thrown from this finally block replaces any exception or return value
			// already under way.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { pendingRequest == null ? "" : pendingRequest.getName() };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.updatePendingChange", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return pendingRequest;
	}

	/**
	 * Delegates with storeTopObjOnly false, so details and attrs are replaced as well.
	 */
	public BpendingRequest storePendingRequest(BpendingRequest pendingRequest,
			HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash, Bsession bsession)
			throws CatalogException {
		boolean storeTopObjOnly = false;

		return storePendingRequest(pendingRequest, requestDetailHash, storeTopObjOnly, bsession);
	}

	/**
	 * With storeTopObjOnly true, only the request header and its repositories are saved, and the
	 * stored details and attrs are left as they are. Otherwise an existing request loses all its
	 * details and gets exactly those in requestDetailHash.
	 */
	public BpendingRequest storePendingRequest(BpendingRequest pendingRequest,
			HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash, boolean storeTopObjOnly,
			Bsession bsession) throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;

		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			if (pendingRequest == null) {
				// nothing to store
				return null;
			}

			getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());

			trx = session.beginTransaction();

			boolean newRequest = true, wfEnabled = false;

			if (pendingRequest.getPendingRequestId() != null && pendingRequest.getPendingRequestId().intValue() >= 0) {
				pendingRequest.setLastUpdateBy(bsession.getBuser().getUserId());
				pendingRequest.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
				newRequest = false;
			} else {
				// Important, we need to keep the user that created the request
				if (pendingRequest.getCreatedBy() == null) {
					pendingRequest.setCreatedBy(bsession.getBuser().getUserId());
				}
				pendingRequest.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
				pendingRequest.setPendingRequestId(null);
			}

			pendingRequest.setExternalSessionInfo(bsession.getExternalSessionInfo());
			//
			// check if the approval required indicator must
			// be turned on when a new pending request is being created in this
			// particular catalog/repository
			//
			BmasterRepository bmr = repositoryFacade.getMasterRepositoryLite(pendingRequest.getRepositoryId(), bsession);
			if (bmr != null) {
				wfEnabled = WorkFlowFacade.getInstance().isWorkFlowActive(bmr.getRepositoryId(), bsession);
				if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
					pendingRequest.setApprovalRequiredInd(new Long(1));
				}
			}

			if (newRequest) {
				BpendingRequest oldRequest = getPendingRequestByName(pendingRequest.getName(), false, false, bsession);
				if (oldRequest != null) {
					Object[] vargs = { pendingRequest.getName() };
					throw new CatalogException("pendingRequest.facade",
							"pendingRequest.facade.error.storePending.duplicate.name", vargs, bsession);
				}
				pendingRequest.setRequestStatus(new Long(0));
				//
				// if applicable, we should turn the approval on
				// if a workflow is enabled
				//
				if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
					pendingRequest.setRequestStatus(new Long(1));
				} else {
					// other than the PGA case, always turn the indicator off
					pendingRequest.setApprovalRequiredInd(new Long(0));
				}
			}

			// Preserve any existing pending request repositories
			List<BpendingRequestRepo> pendingRequestRepoList = deleteExistingPendingRequestRepos(pendingRequest,
					session, bsession);

			// start from an empty repository set; repositories are re-added after the save
			pendingRequest.setBpendingRequestRepos(new HashSet<BpendingRequestRepo>());
			// The pre-save function runs only for new requests, before the first save, so anything
			// it sets on the request is inserted with it.
			if (newRequest) {
				invokePendingRequestPreSaveFunction(pendingRequest, null, requestDetailHash, bsession);
			}

			// Save the pending request record to the database.
			session.saveOrUpdate(pendingRequest);

			// Re-add any pending request repositories, includes additional assign
			// repositories.
			ArrayList<Long> repoList = getRepoIdList(requestDetailHash);
			addExistingPendingRequestRepos(pendingRequestRepoList, pendingRequest, repoList, session);

			if (!storeTopObjOnly) {
				// let's clear the pending request details here before processing
				if (!newRequest) {
					// Attrs are deleted before details because they reference them. The flush
					// pushes pending changes to the database before the replacement rows are
					// saved.
					DataAccessHelper.sessionDelete(session,
							"from BpendingRequestAttr pra where pra.bpendingRequestDetail.bpendingRequest.pendingRequestId",
							"id", pendingRequest.getPendingRequestId());
					DataAccessHelper.sessionDelete(session,
							"from BpendingRequestDetail prd where prd.bpendingRequest.pendingRequestId", "id",
							pendingRequest.getPendingRequestId());
					session.flush();
				}

				if ((requestDetailHash != null) && requestDetailHash.size() != 0) {

					Iterator<BpendingRequestDetail> iter = requestDetailHash.keySet().iterator();

					while (iter.hasNext()) {
						BpendingRequestDetail requestDetail = iter.next();
						//
						// if applicable, set the status code to
						// Awaiting approval when dealing with PGA
						//
						if (wfEnabled && EPIMUtility.needToCheckWorkflowForPGAapprovalRequiredInd()) {
							requestDetail.setAppliedStatusCode(new Long(1));
						}
						List<BpendingRequestAttr> requestDetailList = requestDetailHash.get(requestDetail);

						requestDetail.setBpendingRequest(pendingRequest);

						session.save(requestDetail);

						if (requestDetailList == null || requestDetailList.size() == 0) {
							continue;
						}
						Iterator<BpendingRequestAttr> formatAttrIter = requestDetailList.iterator();
						while (formatAttrIter.hasNext()) {
							BpendingRequestAttr requestAttr = formatAttrIter.next();
							requestAttr.setBpendingRequestDetail(requestDetail);

							getLogger().log(Level.FINE,
									"pendingRequestDetail ItemID: " + requestDetail.getItemId().intValue()
											+ ", Attr.FormatAttrId: " + requestAttr.getBformatAttr()
											+ ", Attr.pendingValue: " + requestAttr.getPendingValue());

							session.save(requestAttr);
						}
					}
				}
			}
			// Commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			// Other exceptions are wrapped with the store message key; CatalogException is
			// rethrown above without wrapping.
			Object[] vargs = { pendingRequest.getName() };
			throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { pendingRequest == null ? "" : pendingRequest.getName() };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.storePendingChange", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO, "Exit");
		return pendingRequest;
	}

	/**
	 * Deletes a pending request and its details in the database.
	 * 
	 * @param requestId
	 *            The unique ID of the pending request.
	 * 
	 * @param bsession
	 *            The security context.
	 */
	public void deletePendingRequest(Long requestId, Bsession bsession) throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;

		try {
			customConnection = new CustomDbConnection();
			// The JDBC connection is used only by the privilege check in canDeletePendingRequest.
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - requestId: " + requestId);

			trx = session.beginTransaction();

			BpendingRequest request = getPendingRequestById(requestId, true, false, bsession);

			// An unknown id is an error, not a no-op.
			if (request == null) {
				Object[] vargs = { requestId };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.deletePendingRequest.invalid", vargs, bsession);
			}
			if (!canDeletePendingRequest(request, bsession, session, conn)) {
				Object[] vargs = { getEnvironmentMgr().getMessageByLocale("facade.privilege.action.delete", bsession),
						request.getName() };
				throw new CatalogException("pendingRequest.facade", "facade.privilege.error", vargs, bsession);
			}
			//
			// Delete the pending request attribute represented by the pending
			// request
			DataAccessHelper.sessionDelete(session,
					"from BpendingRequestAttr pra where pra.bpendingRequestDetail.pendingRequestDetailId in (select v.pendingRequestDetailId from BpendingRequestDetail v where v.bpendingRequest.pendingRequestId = "
							+ request.getPendingRequestId() + ")");
			//
			// Delete the pending request detail record represented by the
			// pending
			// request
			DataAccessHelper.sessionDelete(session,
					"from BpendingRequestDetail prd where prd.bpendingRequest.pendingRequestId", "id",
					request.getPendingRequestId());
			//
			// Delete the pending request repository record represented by the
			// pending
			// request
			DataAccessHelper.sessionDelete(session,
					"from BpendingRequestRepo prr where prr.bpendingRequest.pendingRequestId", "id",
					request.getPendingRequestId());
			//
			// Delete the pending request record
			DataAccessHelper.sessionDelete(session, "from BpendingRequest pr where pr.pendingRequestId", "id",
					request.getPendingRequestId());

			// commit the transaction
			DataAccessHelper.commitHibernateTrx(trx);
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			// Every failure, including the invalid-id and privilege errors raised above, is
			// wrapped with the delete message key.
			Object[] vargs = { requestId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.deletePendingRequest",
					vargs, e, bsession);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				throw new CatalogException("pendingRequest.facade", "admin.facade.error.deleteUser", vargs, e, bsession);
			}
			// Failures while closing the connection are ignored, so they cannot hide the result of
			// the delete.
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ee) {
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}

	/**
	 * Returns true when the request can be deleted. Failures are rethrown to the caller. Only the
	 * result set and statement are closed here; conn stays open for the caller.
	 */
	private static boolean canDeletePendingRequest(final BpendingRequest request, final Bsession bsession, final Session session, final Connection conn) throws Exception {
		// A request with no details has no items to check, so it may always be deleted.
		if (request.getBpendingRequestDetails() == null || request.getBpendingRequestDetails().size() == 0) {
			return true;
		}
		
		//Check whether all items of the pending request are still visible in the repo under the item security criteria
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// Builds a comma list for the IN clause, for example "5,9" for items 5 and 9.
			String itemIdStr = null;
			Iterator<BpendingRequestDetail> iter = request.getBpendingRequestDetails().iterator();
			Long itemId = null;
			while(iter.hasNext()) {
				BpendingRequestDetail requestDetail = iter.next();
				itemId = requestDetail.getItemId();
				if(itemIdStr == null)
					itemIdStr = itemId.toString();
				else
					itemIdStr +=","+itemId;
			}
			
			MasterRepositoryObject masterRepositoryObj = repositoryFacade.getMasterRepository(request.getRepositoryId(), bsession);
			final String itemSecurityTextSearchStr = repositoryDataFacade.getWhereClauseForItemSecurity(masterRepositoryObj, bsession);
			String textSearchStr = "mr.ITEM_ID in ("+itemIdStr+")";
			
			final String sql = "select mr.ITEM_ID from B_MASTER_REPOSITORY_ITEM mr where " + textSearchStr;
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			// If none of the request's items exist in the repository any more, nothing is left to
			// check against security, so deletion is allowed.
			if(rs == null || !rs.next()) {
				return true;
			}
			
			// the trailing parenthesis closes the item_id subquery opened in whereClause
			if ((itemSecurityTextSearchStr != null) && (itemSecurityTextSearchStr.length() > 0)) {
				textSearchStr = itemSecurityTextSearchStr + " AND (" + textSearchStr + "))";
			} else {
				textSearchStr = textSearchStr + ")";
			}
			
			final long repoId = request.getRepositoryId();
  		  	
  		  	String snapJoinStr="";
  		  	// Opens the item_id subquery that the extra ")" on textSearchStr closes. With repoId
  		  	// 12 and items 5,9 but no security clause it ends "... where mr.REPOSITORY_ID = 12
  		  	// and (mr.ITEM_ID in (5,9)))".
  		  	String whereClause = " where item_id in (select mr.ITEM_ID from B_MASTER_REPOSITORY_ITEM mr ";
  		  	if ((itemSecurityTextSearchStr != null) && (itemSecurityTextSearchStr.length() > 0)) {
  		  		// The snapshot table, its s<repoId> alias and the join on item_id are added only
  		  		// when a security clause exists, because only that clause refers to them.
  		  		whereClause += (", " + "B_SNAPSHOT_" + repoId + " s" + repoId + addItemSecLinkRelTables(masterRepositoryObj, bsession));
  		  		snapJoinStr=(" s" + repoId+".item_id=mr.item_id and ");
  		  	}

  		  	whereClause += " where mr." + "REPOSITORY_ID" + 
					" = " + repoId + "  and "+ snapJoinStr +"(" + textSearchStr + ")";
  		  	
  		  	final String viewName = "EPIM_REP_SV" + repoId;
  		  	final ArrayList<Long> retrievedItemIdList = repositoryDataFacade.retrieveItemIdList(viewName, whereClause, null, conn);
  		  	// The request may be deleted only when every detail's item is still returned under the
  		  	// item security clause. A smaller count means at least one item is now hidden from
  		  	// this session.
  		  	if(retrievedItemIdList!=null && retrievedItemIdList.size()==request.getBpendingRequestDetails().size()) {
  		  		return true;
  		  	} else {
  		  		return false;
  		  	}
			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs!=null)
					rs.close();
			} catch (Exception ee) {}
			try {
				if(st!=null)
					st.close();
			} catch (Exception ee) {}
		}
	}

	private static String addItemSecLinkRelTables (MasterRepositoryObject mro, Bsession bsession){
		// Returns "" when there are no link tables, so appending it to the FROM list adds nothing.
		String retVal="";
			if(mro.getItemSecurityRepoStr(bsession)!=null && mro.getItemSecurityRepoStr(bsession).length()>0 ){
				retVal=mro.getItemSecurityRepoStr(bsession);
			
		}
		return retVal;
	}

	 /**
	  * This method will get the master repository list for the pending request list 
	  */
    private void assignPendingRequestRepos(final List<BpendingRequest> requestList, final Connection conn, final Bsession bsession) {
		PreparedStatement st = null;
		ResultSet rs = null;
    	try {
    		// Each request gets its own query and a new repository set that replaces any set it
    		// already had. A null or empty list does nothing.
    		if(requestList != null && requestList.size() > 0) {
				final String sql = "SELECT * from B_PENDING_REQUEST_REPO WHERE " +
						"PENDING_REQUEST_ID" + " = ?";
				
				Iterator<BpendingRequest> iter = requestList.iterator();
				while(iter.hasNext()) {
					final BpendingRequest pr = iter.next();
					final ArrayList<BpendingRequestRepo> repoList = new ArrayList<BpendingRequestRepo>();
					st = conn.prepareStatement(sql);
					st.setLong(1, pr.getPendingRequestId());
					rs = st.executeQuery();
					while (rs.next()) {
						final BpendingRequestRepo prr = new BpendingRequestRepo();
						prr.setPendingRequestRepoId(rs.getLong("PENDING_REQUEST_REPO_ID"));
						final Long mrId = rs.getLong("MASTER_REPOSITORY_ID");
						final BmasterRepository mr = repositoryFacade.getMasterRepositoryLite(mrId, bsession);
						prr.setBmasterRepository(mr);
						prr.setBpendingRequest(pr);
						repoList.add(prr);
					}
					final HashSet<BpendingRequestRepo> pendingRequestRepos = new HashSet<BpendingRequestRepo>();
					pendingRequestRepos.addAll(repoList);
					pr.setBpendingRequestRepos(pendingRequestRepos);
				}
    		}
    	} catch (Exception e) {
    		// Errors are logged and not rethrown. Requests handled before the failure keep their
    		// new sets, and the rest keep whatever they had.
    		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
		} finally {
			try {
				if(rs!=null)
					rs.close();
			} catch (Exception ee) {}
			try {
				if(st!=null)
					st.close();
			} catch (Exception ee) {}
    	}
		getLogger().log(Level.INFO, "Exit");
    }

    /**
     * Gets Item's pending Request List for an Item based on search critiria
     */
    public List<BpendingRequest> getPendingRequestListByItemId(final Long itemId, final Collection<SearchCriteria> searchCriteriaList, final int getRequestDetail, final boolean getRequestAttr, final Bsession bsession) throws CatalogException {
		List<BpendingRequest> requestList = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		try { 
			customConnection = new CustomDbConnection();
			final Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			final Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - itemId: " + itemId);
			// A null item id returns null. The finally block still releases the session and
			// connection opened above.
			if(itemId == null) {
				return null;
			}
			
			String sqlStr = "select pr from BpendingRequest as pr join pr.bpendingRequestDetails as prd Where prd.itemId=:item_id";
			final ArrayList<Object> parameterList = new ArrayList<Object>();
			final String reqWhereClause = getWhereClauseFromSearchCritiria(searchCriteriaList, parameterList, "pr", "prd");
			
			if(reqWhereClause != null && reqWhereClause.length() != 0) {
				// The parentheses keep an OR inside the generated clause from escaping the item_id
				// condition.
				sqlStr += " AND (" + reqWhereClause + ")";
			}
			
			final Query query = session.createQuery(sqlStr);
			query.setParameter("item_id", itemId);
			// Placeholders are named para_0, para_1, ... in the order the clause builder added
			// values to parameterList, so the list order must match the clause.
			for(int i = 0; i < parameterList.size(); i++) {
				query.setParameter("para_" + i, parameterList.get(i));
			}
			
			requestList = (List<BpendingRequest>)query.list();
			
			// retrieve pending request details and attributes
			if(getRequestDetail != -1) {
				final HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
				itemIdMap.put(itemId, itemId);
				
				getPendingRequestDetailAndAttr(itemIdMap, requestList, getRequestDetail, getRequestAttr, null, bsession, session, conn);
			}
			
			assignPendingRequestRepos(requestList, conn, bsession);
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			final Object[] vargs = new Object[] { itemId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingChangeListByItemId", vargs, e, bsession);
		} finally {
			try { if(chSession!=null) chSession.closeIfLocal();} catch (Exception ee) { getLogger().log(Level.SEVERE, "EXCEPTION: " + ee.getMessage());
			final Object[] vargs = new Object[] { itemId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingChangeListByItemId", vargs, ee, bsession);}
			try { if(rs!=null) rs.close();} catch (Exception ee) {}
			try { if(st!=null) st.close();} catch (Exception ee) {}
			try { if(chSession!=null) chSession.closeIfLocal();} catch (Exception ee) {}
			try { if(customConnection!=null) customConnection.closeIfLocal();} catch (Exception ee) {}
		}
		getLogger().log(Level.INFO, "Exit");
		return requestList;
	}

    /**
     * Gets Item's pending Request List for an Item based on text search config
     */
    public List<BpendingRequest> getPendingRequestListByItemId(final Long itemId, final BtextSearchConfig requestSearchConfig, final int getRequestDetail, final boolean getRequestAttr, final Bsession bsession) throws CatalogException {
		List<BpendingRequest> requestList = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		
		try { 
			customConnection = new CustomDbConnection();
			final Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			final Session session = chSession.getSession();
			getLogger().log(Level.INFO, "Enter - itemId: " + itemId);
			if(itemId == null) {
				return null;
			}
			
			String sqlStr = "select pr from BpendingRequest as pr join pr.bpendingRequestDetails as prd Where prd.itemId=:item_id";
			final ArrayList<Object> parameterList = new ArrayList<Object>();
			// This overload also passes the "pra" alias, so the generated clause may refer to
			// request attributes.
			final String reqWhereClause = getWhereClauseFromTextSearchConfig(requestSearchConfig, parameterList, "pr", "prd", "pra", bsession);
			
			if(reqWhereClause != null && reqWhereClause.length() != 0) {
				sqlStr += " AND (" + reqWhereClause + ")";
			}
			
			final Query query = session.createQuery(sqlStr);
			query.setParameter("item_id", itemId);
			for(int i = 0; i < parameterList.size(); i++) {
				query.setParameter("para_" + i, parameterList.get(i));
			}
			
			requestList = (List<BpendingRequest>)query.list();
			// retrieve pending request details and attributes
			if(getRequestDetail != -1) {
				final HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
				itemIdMap.put(itemId, itemId);
				
				getPendingRequestDetailAndAttr(itemIdMap, requestList, getRequestDetail, getRequestAttr, null, bsession, session, conn);
			}
			
			assignPendingRequestRepos(requestList, conn, bsession);
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			final Object[] vargs = new Object[] { itemId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingChangeListByItemId", vargs, e, bsession);
		} finally {
			try { if(chSession!=null) chSession.closeIfLocal();} catch (Exception ee) { getLogger().log(Level.SEVERE, "EXCEPTION: " + ee.getMessage());
			final Object[] vargs = new Object[] { itemId };
			throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingChangeListByItemId", vargs, ee, bsession);}
			try { if(customConnection!=null) customConnection.closeIfLocal();} catch (Exception ee) {}
		}
		getLogger().log(Level.INFO, "Exit");
		return requestList;
	}

    /**
     * Gets pending Request Detail & Attribute for item list based on an asof date for a system user
     */
	private static List<BpendingRequest> getPendingRequestListByItemIdListForSystemUser(final List<Long> itemIdList, final BtextSearchConfig requestSearchConfig, final Date itemAsOfDate, final int getRequestDetail, final boolean getRequestAttr, final Bsession bsession) throws Exception{
		CustomDbConnection customConnection = null;
		List<BpendingRequest> requestList = null;
		PreparedStatement pst = null;
        ResultSet rs = null;
        
		// A null or empty item list returns null, not an empty list, and opens no connection.
		if(itemIdList==null || itemIdList.size()==0) {
			return null;
		}
		String itemIdStr = null;
		final HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
		Iterator<Long> iter = itemIdList.iterator();
		while(iter.hasNext()) {
			final Long itemId = iter.next();
			itemIdMap.put(itemId, itemId);
			if(itemIdStr == null) {
				itemIdStr = itemId.toString();
			} else {
				itemIdStr += "," + itemId.toString();
			}
		}
		try {
			customConnection = new CustomDbConnection();
			final Connection conn = customConnection.getConnection();
			
			String sqlStr = "select " +
			"pr.PENDING_REQUEST_ID," +
			"pr.EFFECTIVE_DATE," +
			"pr.EXPIRATION_DATE," +
			"prd.ITEM_ID," +
			"pra.PENDING_REQUEST_DETAIL_ID," +
			"pra.PENDING_REQUEST_ATTR_ID," +
			"pra.REVERT_VALUE," +
			"pra.PENDING_VALUE," +
			"pra.REVERT_VALUE_ALL_LANGUAGES," +
			"pra.PENDING_VALUE_ALL_LANGUAGES," +
			"pra.FORMAT_ATTR_ID," +
			"pra.calculaton as CALCULATON," +
			"pra.TYPE_CODE" +
			" from B_PENDING_REQUEST as pr, B_PENDING_REQUEST_DETAIL as prd, B_PENDING_REQUEST_ATTR as pra " +
			" Where pr.PENDING_REQUEST_ID=prd.PENDING_REQUEST_ID" +
			" and prd.PENDING_REQUEST_DETAIL_ID=pra.PENDING_REQUEST_DETAIL_ID" +
            " and pr.request_status != 7" +
            " and pr.request_status != 3" +
			" and (pr.EFFECTIVE_DATE<=? or pr.EXPIRATION_DATE<?) and prd.ITEM_ID" +
				" in (" + itemIdStr + ")";
			
			// Sorting by effective then expiration date fixes the order of the returned list,
			// because reqHash is a LinkedHashMap.
			sqlStr += " order by pr." + "EFFECTIVE_DATE" + ", pr." + "EXPIRATION_DATE";
			pst = conn.prepareStatement(sqlStr);
			// itemAsOfDate must not be null. The same timestamp fills both placeholders.
			final Timestamp itemAsOfTime = new Timestamp(itemAsOfDate.getTime());
			pst.setTimestamp(1,itemAsOfTime);
			pst.setTimestamp(2, itemAsOfTime);
			
			rs = pst.executeQuery();
			final LinkedHashMap<Long, BpendingRequest> reqHash = new LinkedHashMap<Long, BpendingRequest>();
			final HashMap<Long, HashMap<Long, BpendingRequestDetail>> reqDetailHash = new HashMap<Long, HashMap<Long, BpendingRequestDetail>>();
			final HashMap<Long, HashSet<BpendingRequestAttr>> reqAttrHash = new HashMap<Long, HashSet<BpendingRequestAttr>>();
			
			// Each row is one attribute, so requests and details repeat across rows and are kept
			// once each by id. Because the joins are inner, a request or detail with no attribute
			// rows is never returned.
			while (rs.next()) {
				final Long reqId = new Long(rs.getLong("PENDING_REQUEST_ID")); 
				BpendingRequest pendingReq = reqHash.get(reqId);
				if(pendingReq == null) {
					pendingReq = new BpendingRequest();
					reqHash.put(reqId, pendingReq);
					pendingReq.setEffectiveDate(rs.getTimestamp("EFFECTIVE_DATE"));
					pendingReq.setExpirationDate(rs.getTimestamp("EXPIRATION_DATE"));
					pendingReq.setPendingRequestId(reqId);
				}
				
				HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get(reqId);
				if(detailHash == null) {
					detailHash = new HashMap<Long, BpendingRequestDetail>();
					reqDetailHash.put(reqId, detailHash);
				}
				
				final Long reqDetailId = new Long(rs.getLong("PENDING_REQUEST_DETAIL_ID"));
				BpendingRequestDetail pendingDetail = detailHash.get(reqDetailId);
				if(pendingDetail == null) {
					pendingDetail = new BpendingRequestDetail();
					detailHash.put(reqDetailId, pendingDetail);
				}
				pendingDetail.setPendingRequestDetailId(reqDetailId);
				// rs.getLong yields 0 for a SQL NULL, so a missing ITEM_ID, TYPE_CODE or
				// FORMAT_ATTR_ID becomes 0 and not null.
				pendingDetail.setItemId(new Long(rs.getLong("ITEM_ID")));
				
				// Attribute sets are keyed by detail id alone, across all requests.
				HashSet<BpendingRequestAttr> reqAttrSet = reqAttrHash.get(reqDetailId);
				if(reqAttrSet == null) {
					reqAttrSet = new HashSet<BpendingRequestAttr>();
					reqAttrHash.put(reqDetailId, reqAttrSet);
				}
				
				final BpendingRequestAttr pendingAttr = new BpendingRequestAttr(); 

				pendingAttr.setPendingRequestAttrId(new Long(rs.getLong("PENDING_REQUEST_ATTR_ID")));
				pendingAttr.setRevertValue(rs.getString("REVERT_VALUE"));
				pendingAttr.setPendingValue(rs.getString("PENDING_VALUE"));
				pendingAttr.setRevertValueAllLanguages(rs.getString("REVERT_VALUE_ALL_LANGUAGES"));
				pendingAttr.setPendingValueAllLanguages(rs.getString("PENDING_VALUE_ALL_LANGUAGES"));
				pendingAttr.setCalculaton(rs.getString("CALCULATON"));
				pendingAttr.setTypeCode(new Long(rs.getLong("TYPE_CODE")));
				
				final Long formatAttrId = new Long(rs.getLong("FORMAT_ATTR_ID"));
				pendingAttr.setBformatAttr(fmtAttrManager.getFormatAttrObj(formatAttrId));
				reqAttrSet.add(pendingAttr);
			}
			
			// The second pass attaches the collected details to each request and the attributes to
			// each detail, once all rows have been read.
			iter = reqHash.keySet().iterator();
			while(iter.hasNext()) {
				final Long reqId = iter.next();
				final BpendingRequest req = reqHash.get(reqId);
				final HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get(reqId);
				if(detailHash != null) {
					req.setBpendingRequestDetails(new HashSet<BpendingRequestDetail>(detailHash.values()));
					Iterator<Long> detailIter = detailHash.keySet().iterator();
					while(detailIter.hasNext()) {
						Long reqDetailId = detailIter.next();
						BpendingRequestDetail detail = detailHash.get(reqDetailId);
						if(detail != null) {
							detail.setBpendingRequestAttrs(reqAttrHash.get(reqDetailId));
						}
					}
				}
			}
			
			requestList = new ArrayList<BpendingRequest>(reqHash.values());
			
		} catch (Exception e) {
			// Exceptions propagate unchanged. The finally block still closes the result set,
			// statement and connection.
			throw e;
		} finally {
			if(rs != null) {
				rs.close();
			}
			if(pst != null) {
				pst.close();
			}
			try { if(customConnection!=null) customConnection.closeIfLocal();} catch (Exception ee) {}
		}
		
		return requestList;
	}

    private static List<BpendingRequest> getPendingRequestListByItemIdListForSystemUser(List<Long> itemIdList,
            Long jobObjectSetId,
            int getRequestDetail,
            boolean getRequestAttr,
            Bsession bsession)
            throws Exception {
        CustomDbConnection customConnection=null;
        List<BpendingRequest> requestList = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        // Null or empty input returns null before any connection is opened.
        if (itemIdList == null || itemIdList.size() == 0) {
            return null;        
        }
        String itemIdStr = null;
        HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
        Iterator<Long> iter = itemIdList.iterator();
        while (iter.hasNext()) {
            Long itemId = iter.next();
            itemIdMap.put(itemId, itemId);
            // Builds the IN list, e.g. ids 5, 9, 12 give "5,9,12"; duplicate ids are kept in the
            // string.
            if (itemIdStr == null)
                itemIdStr = itemId.toString();
            else
                itemIdStr += ("," + itemId.toString());
        }


        try {
            
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            

            // Requests with status 7 or 3 are left out, and only requests listed in the given job
            // object set are kept, so jobObjectSetId must not be null here.
            String sqlStr = "select pr.PENDING_REQUEST_ID,pr.EFFECTIVE_DATE,pr.EXPIRATION_DATE"
            +",prd.ITEM_ID,pra.PENDING_REQUEST_DETAIL_ID,pra.PENDING_REQUEST_ATTR_ID"
            +",pra.REVERT_VALUE,pra.PENDING_VALUE,pra.REVERT_VALUE_ALL_LANGUAGES"
            +",pra.PENDING_VALUE_ALL_LANGUAGES,pra.FORMAT_ATTR_ID,pra.calculaton as CALCULATON"
            +",pra.TYPE_CODE"
            +" from B_PENDING_REQUEST as pr, B_PENDING_REQUEST_DETAIL"
            +" as prd, B_PENDING_REQUEST_ATTR as pra  Where pr.PENDING_REQUEST_ID=prd.PENDING_REQUEST_ID"
            +" and prd.PENDING_REQUEST_DETAIL_ID=pra."
            +"PENDING_REQUEST_DETAIL_ID and pr.request_status"
            +" != 7"
            +" and pr.request_status != 3"
            +" and (pr.PENDING_REQUEST_ID in (select OBJECT_ID from B_JOB_OBJECT_SET_ENTRY where JOB_OBJECT_SET_ID = "
            +jobObjectSetId.longValue()
            +"))";

            sqlStr += " and prd.";
            sqlStr += "ITEM_ID";
            sqlStr += " in (";
            sqlStr += itemIdStr;
            sqlStr += ")";

            sqlStr += (" order by pr." + "EFFECTIVE_DATE" 
                    + ", pr." + "EXPIRATION_DATE"
                    );

            
            pst = conn.prepareStatement(sqlStr);
            rs = pst.executeQuery();
            
        
            // Insertion order keeps requests in the order of their first row, which follows the
            // ORDER BY on effective then expiration date, so the returned list keeps that order.
            LinkedHashMap<Long, BpendingRequest> reqHash = new LinkedHashMap<Long, BpendingRequest>();
            HashMap<Long, HashMap<Long, BpendingRequestDetail>> reqDetailHash = new HashMap<Long, HashMap<Long, BpendingRequestDetail>>();
            // Attribute sets are keyed by detail id alone, not by request and detail, so each
            // detail id maps to one shared set.
            HashMap<Long, HashSet<BpendingRequestAttr>> reqAttrHash = new HashMap<Long, HashSet<BpendingRequestAttr>>();
            // Each row is one attribute of one detail of one request, so a request or detail
            // repeats across rows and is created only the first time its id is seen.
            while (rs.next()) {
                // getLong yields 0 for a SQL NULL, and the same holds for TYPE_CODE and
                // FORMAT_ATTR_ID below.
                Long reqId = new Long(rs.getLong("PENDING_REQUEST_ID"));
                BpendingRequest pendingReq = reqHash.get(reqId);
                if (pendingReq == null) {
                    pendingReq = new BpendingRequest();
                    reqHash.put(reqId, pendingReq);
                    pendingReq.setEffectiveDate(rs.getTimestamp("EFFECTIVE_DATE"));
                    pendingReq.setExpirationDate(rs.getTimestamp("EXPIRATION_DATE"));
                    pendingReq.setPendingRequestId(reqId);
                }
                HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get(reqId);
                if (detailHash == null) {
                    detailHash = new HashMap<Long, BpendingRequestDetail>();
                    reqDetailHash.put(reqId, detailHash);
                }
                
                Long reqDetailId = new Long(rs.getLong("PENDING_REQUEST_DETAIL_ID"));

                BpendingRequestDetail pendingDetail = detailHash.get(reqDetailId);
                if (pendingDetail == null) {
                    pendingDetail = new BpendingRequestDetail();
                    detailHash.put(reqDetailId, pendingDetail);
                    
                }
                // These are set on every row; repeated rows for a detail write the same values
                // again.
                pendingDetail.setPendingRequestDetailId(reqDetailId);
                pendingDetail.setItemId(new Long(rs.getLong("ITEM_ID")));
                
                HashSet<BpendingRequestAttr> reqAttrSet = reqAttrHash.get(reqDetailId);
                if (reqAttrSet == null) {
                    reqAttrSet = new HashSet<BpendingRequestAttr>();
                    reqAttrHash.put(reqDetailId, reqAttrSet);
                }
                // A new attribute object is made for every row, even when the detail has been seen
                // before.
                BpendingRequestAttr pendingAttr = new BpendingRequestAttr();
                pendingAttr.setPendingRequestAttrId(new Long((rs.getLong("PENDING_REQUEST_ATTR_ID"))));
                pendingAttr.setRevertValue(rs.getString("REVERT_VALUE"));
                pendingAttr.setPendingValue(rs.getString("PENDING_VALUE"));
                pendingAttr.setRevertValueAllLanguages(rs.getString("REVERT_VALUE_ALL_LANGUAGES"));
                pendingAttr.setPendingValueAllLanguages(rs.getString("PENDING_VALUE_ALL_LANGUAGES"));
                pendingAttr.setCalculaton(rs.getString("CALCULATON"));
                pendingAttr.setTypeCode(new Long(rs.getLong("TYPE_CODE")));
                Long formatAttrId = new Long((rs.getLong("FORMAT_ATTR_ID")));
                // The format attribute is looked up through the shared manager once per row.
                pendingAttr.setBformatAttr(fmtAttrManager.getFormatAttrObj(formatAttrId));
                reqAttrSet.add(pendingAttr);
            }
            
            iter = reqHash.keySet().iterator();
            while (iter.hasNext()) {
                Long reqId = iter.next();
                BpendingRequest req = reqHash.get(reqId);

                HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get(reqId);
                if (detailHash != null) {
                    // The new set holds the same detail objects as detailHash, so attributes
                    // attached to them below still show through the request.
                    req.setBpendingRequestDetails(new HashSet<BpendingRequestDetail>(detailHash.values()));
                    Iterator<Long> detailIter = detailHash.keySet().iterator();
                    while (detailIter.hasNext()) {
                        Long reqDetailId = detailIter.next();
                        BpendingRequestDetail detail = detailHash.get(reqDetailId);
                        if (detail != null) {
                            detail.setBpendingRequestAttrs(reqAttrHash.get(reqDetailId));
                        
                        }
                    }
                }
            }
            // A query with no rows gives an empty list; null comes back only for null or empty
            // input.
            requestList = new ArrayList<BpendingRequest>(reqHash.values());
        }catch(Exception e) {
            throw e;
        }finally {
            if (rs != null)
                rs.close();
            if (pst != null)
                pst.close();
            try {
                   if(customConnection!=null)
                       customConnection.closeIfLocal();
            }catch(Exception sessClosEx) {
                
            }
               
         }
            
        
        return requestList;
    }

    public List<BpendingRequest> getPendingRequestListByItemIdList(List<Long> itemIdList,
            BtextSearchConfig requestSearchConfig,
            Date itemAsOfDate,
            int getRequestDetail,
            boolean getRequestAttr,
            Bsession bsession)
            throws CatalogException {
        List<BpendingRequest> requestList = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection=null;
        try {


            // The connection and session are opened before the empty-input check, so an early
            // return still passes through the finally block below.
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();          
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - : ");
            if (itemIdList == null || itemIdList.size() == 0) {
                return null;        
            }
            String itemIdStr = null;
            // Duplicate ids collapse to one key here while still appearing in the IN string.
            HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
            Iterator<Long> iter = itemIdList.iterator();
            while (iter.hasNext()) {
                Long itemId = iter.next();
                itemIdMap.put(itemId, itemId);
                if (itemIdStr == null)
                    itemIdStr = itemId.toString();
                else
                    itemIdStr += ("," + itemId.toString());
            }
            
            String sqlStr = "select pr from BpendingRequest as pr join pr.bpendingRequestDetails as prd Where pr." 
              + "requestStatus" + " != " + "7"
              + " and pr."+ "requestStatus" + " != " + "3"
              + " and prd." + "itemId" + " in (" + itemIdStr + ")";

            ArrayList<Object> parameterList = new ArrayList<Object>();
            

            // The where-clause builder adds values to parameterList, and its placeholders are
            // named para_0, para_1 and so on by list position, so the binding loop below depends
            // on that order.
            String reqWhereClause = getWhereClauseFromTextSearchConfig(requestSearchConfig,  parameterList, "pr", "prd", "pra",  bsession);


            if (reqWhereClause != null && reqWhereClause.length() != 0) {
                sqlStr += (" AND (" + reqWhereClause + ")");
            }
            sqlStr += (" order by pr." + "effectiveDate" 
                    + ", pr." + "expirationDate"
                   );

            Query query = session.createQuery(sqlStr);
            for (int i=0; i<parameterList.size(); i++) {
                query.setParameter("para_" + i, parameterList.get(i));
            }

            requestList = query.list();



            // -1 means no details or attributes are loaded; any other value passes the item ids on
            // with the open session and connection.
            if (getRequestDetail != -1) {
                getPendingRequestDetailAndAttr(itemIdMap, requestList, getRequestDetail, getRequestAttr, null, bsession, session, conn);
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestListByItemIdList", vargs, e, bsession);
        }
        finally {
           // A failure closing the session is logged and rethrown as a CatalogException, which
           // takes the place of any exception already leaving the try, and then the connection
           // block below is not run.
           try {
               if(chSession!=null)
                   chSession.closeIfLocal();
           }catch(Exception sessClosEx) {
            //session closing error
            getLogger().log(Level.SEVERE, "EXCEPTION: " + sessClosEx.getMessage());
            Object[] vargs = {};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestListByItemIdList", vargs, sessClosEx, bsession);

           }
           try {
                   if(customConnection!=null)
                       customConnection.closeIfLocal();
           }catch(Exception sessClosEx) {
                
           }
            
        }
        getLogger().log(Level.INFO, "Exit");
        return requestList;
    }

    /**
     * Get a list of pending requests for a list of item IDs, limited to the given
     * job object set when one is given.
     */
    public List<BpendingRequest> getPendingRequestListByItemIdList(List<Long> itemIdList,
            Long jobObjectSetId,
            int getRequestDetail,
            boolean getRequestAttr,
            Bsession bsession) 
            throws CatalogException {
        List<BpendingRequest> requestList = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection=null;
        try {


            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.INFO, "Enter - : ");
            if (itemIdList == null || itemIdList.size() == 0) {
                return null;        
            }
            String itemIdStr = null;
            HashMap<Long, Long> itemIdMap = new HashMap<Long, Long>();
            Iterator<Long> iter = itemIdList.iterator();
            while (iter.hasNext()) {
                Long itemId = iter.next();
                itemIdMap.put(itemId, itemId);
                if (itemIdStr == null)
                    itemIdStr = itemId.toString();
                else
                    itemIdStr += ("," + itemId.toString());
            }
            
            String sqlStr = "select pr from BpendingRequest as pr join pr.bpendingRequestDetails as prd Where pr."
              + "requestStatus" + " != " + "7"
              + " and pr." + "requestStatus"
              + " != " + "3"
              + " and prd." + "itemId"
              + " in (" + itemIdStr + ")";

            ArrayList<Object> parameterList = new ArrayList<Object>();
            // A null job object set id applies no job-set restriction; parameterList stays empty
            // in this overload, so the binding loop binds nothing.
            if (jobObjectSetId != null) {
                sqlStr += " AND (pr.pendingRequestId in (select objectId from BjobObjectSetEntry where BjobObjectSet.jobObjectSetId = " + jobObjectSetId + "))";
            }
                        
            sqlStr += (" order by pr." + "effectiveDate" 
                    + ", pr." + "expirationDate"
                   );

            Query query = session.createQuery(sqlStr);
            for (int i=0; i<parameterList.size(); i++) {
                query.setParameter("para_" + i, parameterList.get(i));
            }

            requestList = query.list();



            // -1 skips loading details and attributes, as in the overload above.
            if (getRequestDetail != -1) {
                getPendingRequestDetailAndAttr(itemIdMap, requestList, getRequestDetail, getRequestAttr, null, bsession, session, conn);
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestListByItemIdList", vargs, e, bsession);
        }
        finally {
           // As above, a throw while closing the session skips the connection close that follows.
           try {
               if(chSession!=null)
                   chSession.closeIfLocal();
           }catch(Exception sessClosEx) {
            //session closing error
            getLogger().log(Level.SEVERE, "EXCEPTION: " + sessClosEx.getMessage());
            Object[] vargs = {};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestListByItemIdList", vargs, sessClosEx, bsession);

           }
           try {
                   if(customConnection!=null)
                       customConnection.closeIfLocal();
           }catch(Exception sessClosEx) {
                
           }
            
        }
        getLogger().log(Level.INFO, "Exit");
        return requestList;
    }

    /**	
     * Fix up a search key (ie column name) for an HQL query. A key without a class prefix gets the
	 * request alias; a 'BpendingRequest' or 'BpendingRequestDetail' prefix is replaced by the
	 * matching alias. Any other prefix gives null.
	 * 
	 * @param key - Column name (ie 'BpendingRequest.createdBy')
	 * @param requestTableAlias - Alias/name to use for BpendingRequest objects
	 * @param requestDetailTableAlias - Alias/name to use for BpendingRequestDetail objects
	 * @return - Transformed alias (ie 'r.createdBy')
	 */
	private static String getPendingRequestSearchKey(String key, String requestTableAlias, String requestDetailTableAlias) {
		String returnKey = null;
		if (key == null || key.trim().length() == 0)
			return null;
		// Only the first dot splits the prefix, and the prefix comparison ignores case.
		int dotIndex = key.indexOf(".");
		if (dotIndex == -1) {
			// For example key "createdBy" with alias "pr" gives "pr.createdBy".
			returnKey = requestTableAlias + "." + key;
		} else {
			String tableName = key.substring(0, dotIndex);
			if (tableName.equalsIgnoreCase("BpendingRequest")) {
				// The substring keeps the dot, so "BpendingRequest.createdBy" with alias "pr"
				// gives "pr.createdBy" without another dot being added.
				returnKey = requestTableAlias + key.substring(dotIndex);
			} else if (tableName.equalsIgnoreCase("BpendingRequestDetail")) {
				// For example "BpendingRequestDetail.itemId" with alias "prd" gives "prd.itemId";
				// any other prefix leaves returnKey null.
				returnKey = requestDetailTableAlias + key.substring(dotIndex);
			} 
		}
		return returnKey;
	}

	/**	
	 * Fix up a column name for running native sql, ie not HQL.
	 * Maps a known JavaBean property name to its aliased database column name; unknown keys give null.
	 * 
	 * @param key - Property name (ie 'createdBy')
	 * @param requestTableAlias - Alias/name to use for the pending request table
	 * @param requestDetailTableAlias - Alias/name to use for the pending request detail table
	 * @return - Transformed column (ie 'r.CREATED_BY')
	 */
	private static String getPendingRequestSQLSearchKey(String key, String requestTableAlias, String requestDetailTableAlias) {
		String returnKey = null;
		if (key == null || key.trim().length() == 0)
			return null;
		// Matching ignores case, so "EffectiveDate" with alias "r" gives "r.EFFECTIVE_DATE"; the
		// detail column is matched only with its class prefix.
		if (key.equalsIgnoreCase("createdBy")) {
			returnKey = requestTableAlias + "." + "CREATED_BY";
		} else if (key.equalsIgnoreCase("effectiveDate")) {
			returnKey = requestTableAlias + "." + "EFFECTIVE_DATE";
		} else if (key.equalsIgnoreCase("expirationDate")) {
			returnKey = requestTableAlias + "." + "EXPIRATION_DATE";
		} else if (key.equalsIgnoreCase("BpendingRequestDetail.appliedStatusCode")) {
			returnKey = requestDetailTableAlias + "." + "APPLIED_STATUS_CODE";
		}
		return returnKey;
	}

    public ArrayList<Long> getPendingDetailItemListForRepository(Long repositoryId, BtextSearchConfig requestSearchConfig, Bsession bsession, Long savedSetId) throws CatalogException {
        ArrayList<Long> requestDetailItemList = new ArrayList<Long>();

        PreparedStatement pst = null;
        ResultSet rs = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.FINE, "Enter");

            MasterRepositoryObject repository = repositoryFacade.getMasterRepository(repositoryId, bsession);

            if (DataAccessHelper.isSQLServer)
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            boolean usesAttrSearch = false;
            if (requestSearchConfig != null) {
                if (requestSearchConfig.getBtextSearchConfigAttrs() != null && requestSearchConfig.getBtextSearchConfigAttrs().size() > 0) {
                    Iterator<BtextSearchConfigAttr> iterator = requestSearchConfig.getBtextSearchConfigAttrs().iterator();
                    while (iterator.hasNext()) {
                        BtextSearchConfigAttr tsca = iterator.next();
                        if (tsca.getItemStateColumn() != null) {
                            switch (tsca.getItemStateColumn().intValue()) {
                                case -219:
                                case -218:
                                    usesAttrSearch = true;
                                    break;
                            }
                        }
                    }
                }
            }
            // build where clause on item
            String itemWhereClause = getWhereClauseOnItem(repository, bsession, session);
            String requestWhereClause = getSQLWhereClauseOnPendingRequest(requestSearchConfig, "pr", "prd", "pra");

            String snapShotTableName = repositoryDataFacade.getSnapShotTableName(repository);

            if (!isSQLServer) {
                String oracleOptimizer = envMgr.getConfig("oracle.optimizer");
                if (oracleOptimizer != null && oracleOptimizer.length() != 0) {
                    Statement st = null;
                    try {
                        st = conn.createStatement();
                        st.executeQuery("alter session set optimizer_features_enable='" + oracleOptimizer + "'");
                    } catch (Exception e) {
                        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                        getLogger().severe(e);
                    } finally {
                        try {
                            if (st != null) {
                                st.close();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            String t = "s" + repositoryId.longValue();
            String query = "select prd.pending_request_detail_id, q.item_id from b_pending_request pr, b_pending_request_detail prd, ";
            if (usesAttrSearch) {
                query = "select distinct prd.pending_request_detail_id, q.item_id from b_pending_request pr, b_pending_request_detail prd, b_pending_request_attr pra,";
            }
            if (savedSetId != null) {
                query += "(select snap.item_id from ";
            }
            query += "(select item_id from " + snapShotTableName;
            if (itemWhereClause != null && itemWhereClause.length() != 0) {
                query += " " + itemWhereClause;
            }
            query += ")";



            if (savedSetId != null) {
                query += " snap, b_saved_set_item ssi WHERE snap.item_id=ssi.item_id AND ssi.saved_set_id = " + savedSetId + ") ";
            }
            query += " q where q.item_id = prd.item_id and pr.pending_request_id=prd.pending_request_id ";
            if (usesAttrSearch) {
                query += "and prd.pending_request_detail_id=pra.pending_request_detail_id ";
            }
            query += "and (" + "pr." + PENDING_REQ_REPO_SUB + "?))";

            if (requestWhereClause != null && requestWhereClause.length() != 0) {
                query += " and  " + requestWhereClause + "";
            }
            query += " ORDER BY prd.pending_request_detail_id ASC";
            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);
            pst.setLong(1, repositoryId);

            rs = pst.executeQuery();
            while (rs.next()) {
                Long prdId = new Long(rs.getLong(1));
                requestDetailItemList.add(prdId);
            }
            rs.close();
            pst.close();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {repositoryId + ", " + e.getMessage()};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingItemListForRepository", vargs, e, bsession);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (pst != null) {
                    pst.close();
                }
            } catch (SQLException e) {
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }

            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {repositoryId};
                throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingItemListForRepository", vargs, e, bsession);
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return requestDetailItemList;
    }

    public CustomPendingRequestAttrList getPendingRequestAttrListForItem(Long repositoryId, Long itemId, Long formatAttrId, BtextSearchConfig requestSearchConfig, SortCriteria singleSort, int startRow, int endRow, Bsession bsession) throws CatalogException {
        CustomPendingRequestAttrList requestAttrList = null;

        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.FINE, "Enter");

            MasterRepositoryObject repository = repositoryFacade.getMasterRepository(repositoryId, bsession);

            HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
            boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
            if (!isSystemUser) {
                attrSecurityMap = securityFacade.getAttrSecurityMap(
                        repository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
            }

            // retrieve pending  request attrs by itemId
            if (!hasAccessToItem(repository, itemId, bsession, session, conn)) {
                return null;
            }
            ArrayList<Long> itemIdList = new ArrayList<Long>();
            if (hasAccessToItem(repository, itemId, bsession, session, conn)) {
                itemIdList.add(itemId);
            }

            // build where clause on pending request
            String requestWhereClause = getSQLWhereClauseOnPendingRequest(requestSearchConfig, "pr", "prd", "pra");
            List<Long> pendingRequestAttrIdList = retrievePendingRequestAttrIdListByItemId(itemId, formatAttrId, requestWhereClause, singleSort, startRow, endRow, bsession, conn);
            requestAttrList = loadRequestAttrList(pendingRequestAttrIdList, attrSecurityMap, bsession);
            if (requestAttrList != null) {
                int count = getTotalCountOnRequestForItem(itemId, formatAttrId, requestWhereClause, bsession, session, conn);
                requestAttrList.setTotalRows(new Long(count));
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            Object[] vargs = {itemId, repositoryId + ", " + e.getMessage()};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrListForItem", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {itemId, repositoryId};
                throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrListForItem", vargs, e, bsession);
            }

            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }

        }

        getLogger().log(Level.FINE, "Exit");
        return requestAttrList;
    }

    private CustomPendingRequestAttrList loadRequestAttrList(List<Long> pendingRequestAttrIdList, HashMap<Long, AttrSecurityObject> attrSecurityMap, Bsession bsession) throws Exception {
        CustomPendingRequestAttrList requestAttrList = new CustomPendingRequestAttrList();

        String noAccess = envMgr.getMessageByLocale("access.no", bsession);

        if (pendingRequestAttrIdList == null || pendingRequestAttrIdList.size() == 0) {
            return requestAttrList;
        }

        ArrayList<BpendingRequestAttr> requestAttrs = new ArrayList<BpendingRequestAttr>();
        BpendingRequestAttr requestAttr = null;
        Long requestAttrId = null;
        Iterator<Long> iter = pendingRequestAttrIdList.iterator();
        while (iter.hasNext()) {
            requestAttrId = iter.next();
            requestAttr = getPendingRequestAttrById(requestAttrId, bsession);
            // mask the values if the user does not have access to the attribute
            if (attrSecurityMap != null && !attrSecurityMap.containsKey(requestAttr.getBformatAttr().getFormatAttrId())) {
                requestAttr.setPendingValue(noAccess);
                requestAttr.setRevertValue(noAccess);
            }
            requestAttrs.add(requestAttr);
        }
        requestAttrList.setRequestAttrs(requestAttrs);
        return requestAttrList;
    }

    private BpendingRequestAttr getPendingRequestAttrById(Long pendingRequestAttrId, Bsession bsession) throws CatalogException {
        BpendingRequestAttr pendingRequestAttr = null;
        if (pendingRequestAttrId == null) {
            return null;
        }
        CustomHibernateSession chSession = null;

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - pendingRequestAttrId: " + pendingRequestAttrId);
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("pendingRequestAttrId", "=", pendingRequestAttrId);
            searchCriteriaList.add(searchCriteria);
            List<BpendingRequestAttr> requestList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequestAttr(), searchCriteriaList, null);
            if (requestList.size() == 1) {
                pendingRequestAttr = requestList.get(0);
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {pendingRequestAttrId};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {pendingRequestAttrId};
                throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return pendingRequestAttr;
    }

    private ArrayList<BpendingRequestAttr> getPendingRequestAttrListByDetailId(Long pendingRequestDetailId, Bsession bsession) throws CatalogException {
        ArrayList<BpendingRequestAttr> prAttrList = null;
        if (pendingRequestDetailId == null) {
            return null;
        }
        CustomHibernateSession chSession = null;

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger().log(Level.INFO, "Enter - pendingRequestAttrId: " + pendingRequestDetailId);
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
            SearchCriteria searchCriteria = new SearchCriteria("bpendingRequestDetail.pendingRequestDetailId", "=", pendingRequestDetailId);
            searchCriteriaList.add(searchCriteria);
            List<BpendingRequestAttr> requestList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequestAttr(), searchCriteriaList, null);
            if (requestList.size() >= 1) {
                prAttrList = new ArrayList<BpendingRequestAttr>();
                prAttrList.addAll(requestList);
            }

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {pendingRequestDetailId};
            throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
        } finally {
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {pendingRequestDetailId};
                throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
            }
        }

        getLogger().log(Level.INFO, "Exit");
        return prAttrList;
    }

    public int getTotalCountOnRequestForItem(Long itemId, Long formatAttrId, String requestWhereClause,
            Bsession bsession, Session session, Connection conn) throws Exception {
        PreparedStatement pst = null;
        String query = "select count(*) from ";
        query += "b_pending_request pr, b_pending_request_detail prd, b_pending_request_attr pra ";
        query += "where prd.item_id=? and ";
        query += "pr.pending_request_id=prd.pending_request_id and ";
        query += "prd.pending_request_detail_id=pra.pending_request_detail_id";
        if (formatAttrId != null) {
            query += " and pra.format_attr_id=?";
        }
        if (requestWhereClause != null && requestWhereClause.length() != 0) {
            query += " and " + requestWhereClause + "";
        }
        getLogger().log(Level.FINE, "query: " + query);
        pst = conn.prepareStatement(query);
        pst.setLong(1, itemId);
        if (formatAttrId != null) {
            pst.setLong(2, formatAttrId);
        }
        ResultSet countRs = pst.executeQuery();
        countRs.next();
        int count = countRs.getInt(1);
        countRs.close();
        pst.close();
        return count;
    }

    private ArrayList<Long> retrievePendingRequestAttrIdListByItemId(Long itemId, Long formatAttrId,
            String requestWhereClause, SortCriteria singleSort, int startRow, int endRow,
            Bsession bsession, Connection conn) throws Exception {
        PreparedStatement pst = null;
        ResultSet rs = null;

        String requestSortStr = null;
        if (singleSort != null) {
            String ascOrDescStr = "";
            if (singleSort.getAscendingOrder()) {
                ascOrDescStr = " ASC";
            } else {
                ascOrDescStr = " DESC";
            }
            String sortColumn = getSortColumnSQLName(singleSort.getSortKey(), "pr", "prd", "pra");
            if (sortColumn != null && sortColumn.length() != 0) {
                requestSortStr = " ORDER BY " + sortColumn + ascOrDescStr;
            }
        }

        String query = null;
        if (!isSQLServer) {
            query = "select a.pending_request_attr_id from "
                    + "(select pra.pending_request_attr_id, prd.pending_request_detail_id, rownum r "
                    + "from b_pending_request pr, b_pending_request_detail prd, b_pending_request_attr pra "
                    + "where pr.pending_request_id=prd.pending_request_id and "
                    + "prd.pending_request_detail_id=pra.pending_request_detail_id and "
                    + "prd.item_id=?";
            if (formatAttrId != null) {
                query += " and pra.format_attr_id=?";
            }
            if (requestWhereClause != null && requestWhereClause.length() != 0) {
                query += " and  " + requestWhereClause + "";
            }
            if (requestSortStr != null && requestSortStr.length() != 0) {
                query += " " + requestSortStr;
            }
            query += ") a where a.r<=? and a.r>=?";
            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);
            pst.setLong(1, itemId);
            if (formatAttrId == null) {
                pst.setInt(2, endRow);
                pst.setInt(3, startRow);
            } else {
                pst.setLong(2, formatAttrId);
                pst.setInt(3, endRow);
                pst.setInt(4, startRow);
            }
        } else {
            query = "SELECT pending_request_attr_id FROM ( SELECT TOP " + endRow
                    + " ROW_NUMBER() OVER (ORDER BY item_id ) AS Row,"
                    + "pra.pending_request_attr_id, prd.pending_request_detail_id FROM "
                    + "b_pending_request pr, b_pending_request_detail prd, b_pending_request_attr pra"
                    + " where pr.pending_request_id=prd.pending_request_id and "
                    + "prd.pending_request_detail_id=pra.pending_request_detail_id and "
                    + "prd.item_id=?";
            if (formatAttrId != null) {
                query += " and pra.format_attr_id=?";
            }
            if (requestWhereClause != null && requestWhereClause.length() != 0) {
                query += " and  " + requestWhereClause + "";
            }
            if (requestSortStr != null && requestSortStr.length() != 0) {
                query += " " + requestSortStr;
            }
            query += ") as tempTable WHERE  Row >= ?";
            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);
            pst.setLong(1, itemId);
            if (formatAttrId == null) {
                pst.setInt(2, startRow);
            } else {
                pst.setLong(2, formatAttrId);
                pst.setInt(3, startRow);
            }

        }
        rs = pst.executeQuery();
        ArrayList<Long> requestAttrIdList = new ArrayList<Long>();
        while (rs.next()) {
            Long requestAttrId = new Long(rs.getLong(1));
            requestAttrIdList.add(requestAttrId);
        }
        rs.close();
        pst.close();

        return requestAttrIdList;
    }

    static {
        // One RepositoryDataFacade is shared by all instances and by the static methods.
        repositoryDataFacade = RepositoryDataFacade.getNewInstance();
    }

    /**
     * Returns null when there is no config or it has no attributes. Null prefixes become empty
     * strings. An attribute is skipped when it lacks a search type or column code, or when it
     * yields no clause. If nothing qualifies, the result is null.
     */
    private String getSQLWhereClauseOnPendingRequest(BtextSearchConfig requestSearchConfig,
            String requestPrefix, String requestDetailPrefix, String requestAttrPrefix) throws Exception {
        String searchStr = null;
        String stateQueryStr = null;
        Iterator<BtextSearchConfigAttr> stateIter = null;
        BtextSearchConfigAttr searchConfigAttr = null;
        String sqlColumn = null;
        int itemStateCol;
        boolean isStateAndCondition = false;

        if (requestSearchConfig == null) {
            return null;
        }

        if ((requestSearchConfig.getBtextSearchConfigAttrs() == null)
                || (requestSearchConfig.getBtextSearchConfigAttrs().size() == 0)) {
            return null;
        }

        if (requestPrefix == null) {
            requestPrefix = "";
        }

        if (requestDetailPrefix == null) {
            requestDetailPrefix = "";
        }

        if (requestAttrPrefix == null) {
            requestAttrPrefix = "";
        }

        // a missing or zero indicator combines the conditions with AND
        isStateAndCondition = (requestSearchConfig.getAndOrInd() == null)
                || (requestSearchConfig.getAndOrInd().longValue() == 0L);

        stateIter = requestSearchConfig.getBtextSearchConfigAttrs().iterator();

        while (stateIter.hasNext()) {
            searchConfigAttr = stateIter.next();

            if ((searchConfigAttr.getSearchTypeCode() == null) || (searchConfigAttr.getItemStateColumn() == null)) {
                continue;
            }
            itemStateCol = searchConfigAttr.getItemStateColumn().intValue();
            sqlColumn = getPendingRequestSqlColumn(itemStateCol, requestPrefix, requestDetailPrefix,
                    requestAttrPrefix);
            stateQueryStr = this.getSQLWhereClauseForPendingRequestColumn(searchConfigAttr, sqlColumn);
            if (stateQueryStr == null) {
                continue;
            }
            if (searchStr != null) {
                if (isStateAndCondition) {
                    searchStr += (" AND " + stateQueryStr);
                } else {
                    searchStr += (" OR " + stateQueryStr);
                }
            } else {
                searchStr = stateQueryStr;
            }

        }

        return searchStr;

    }

    /**
     * Both dialects format the date as MM/dd/yyyy HH:mm:ss. Oracle wraps it in to_date with
     * DateUtility's input format plus HH24:MI:SS. SQL Server wraps it in convert with
     * DateUtility's timestamp style code.
     */
    private String getSQLDateTimeDataForQuery(Date date) {
        String dateFormat = null;
        SimpleDateFormat formatter;
        String datetimeStr;
        String queryStr = null;
        if (!isSQLServer) {
            formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            datetimeStr = formatter.format(date);
            queryStr = "to_date('" + datetimeStr + "','" + DateUtility.getInputDateFormat() + " HH24:MI:SS')";
        } else {
            dateFormat = DateUtility.getInputTimestampFormatCode();
            formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            datetimeStr = formatter.format(date);
            queryStr = "convert(datetime,'" + datetimeStr + "'," + dateFormat + ")";
        }
        return queryStr;

    }

    /**
     * Returns null when there is no repository or item security yields no clause. Otherwise the
     * result restricts ITEM_ID to this repository's items that pass item security, joining the
     * snapshot table. For repoId 42 this adds "B_SNAPSHOT_42 s42" and "s42.item_id=mr.item_id
     * and".
     */
    private static String getWhereClauseOnItem(MasterRepositoryObject repository, Bsession bsession, Session session)
            throws Exception {
        String itemwhereClause = null;
        if (repository == null) {
            return null;
        }

        final String itemSecurityTextSearchStr = repositoryDataFacade.getWhereClauseForItemSecurity(repository, bsession);
        if (itemSecurityTextSearchStr == null || itemSecurityTextSearchStr.length() == 0) {
            return itemwhereClause;
        }
        
        final long repoId = repository.getMasterRepository().getMasterRepositoryId();
        
        String snapJoinStr = "";
        
        itemwhereClause = " where ITEM_ID in (select mr.ITEM_ID from " + "B_MASTER_REPOSITORY_ITEM" + " mr ";
        if ((itemSecurityTextSearchStr != null) && (itemSecurityTextSearchStr.length() > 0)) {
            itemwhereClause += ", " + "B_SNAPSHOT_" + repoId + " s" + repoId + addItemSecLinkRelTables(repository, bsession);
            snapJoinStr = " s" + repoId + ".item_id=mr.item_id and ";
        }
        itemwhereClause += " where mr." + "REPOSITORY_ID" + " = " + repoId + 
                        " and " + snapJoinStr + " (" + itemSecurityTextSearchStr + "))";

        return itemwhereClause;
    }

    /**
     * Returns a map from item id to its pending request detail ids, in result order, or null when
     * the repository is null. Each item id seen for the first time is also appended to itemIdList,
     * which therefore must not be null and ends up holding the item ids in first-seen order.
     */
    private HashMap<Long, ArrayList<Long>> retrieveItemIdAndReqDetailIdHashForPendingRequest(
            MasterRepositoryObject masterRepositoryObj, String itemWhereClause, String requestWhereClause,
            SortCriteria singleSort, int startRow, int endRow, Bsession bsession, Session session, Connection conn,
            ArrayList<Long> itemIdList, Long savedSetId) throws Exception {

        Statement st = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        HashMap<Long, ArrayList<Long>> itemIdReqDetailIdListHash = new HashMap<Long, ArrayList<Long>>();
        String query = null;

        if (masterRepositoryObj == null) {
            return null;
        }

        Long repositoryId = masterRepositoryObj.getMasterRepository().getRepositoryId();
        String snapShotTableName = repositoryDataFacade.getSnapShotTableName(masterRepositoryObj);

        // For Oracle only, when oracle.optimizer is configured, this alters the session on the
        // caller's connection. The setting stays on that connection after this method returns. A
        // failure is logged, and the query still runs.
        if (!isSQLServer) {
            String oracleOptimizer = envMgr.getConfig("oracle.optimizer");

            if ((oracleOptimizer != null) && (oracleOptimizer.length() != 0)) {
                try {
                    st = conn.createStatement();
                    st.executeQuery("alter session set optimizer_features_enable='" + oracleOptimizer + "'");
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                    getLogger().severe(e);
                } finally {
                    try {
                        if (st != null) {
                            st.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        String itemSortStr = null;
        String requestSortStr = null;
        String ascOrDescStr = null;

        if (singleSort != null) {
            ascOrDescStr = "";

            if (singleSort.getAscendingOrder()) {
                ascOrDescStr = " ASC";
            } else {
                ascOrDescStr = " DESC";
            }

            // Keys starting with F_ name snapshot columns and are concatenated straight into ORDER
            // BY. They must match F_\w+ or an IllegalArgumentException is thrown. Any other key is
            // mapped through getSortColumnSQLName, and a key it cannot map adds no request sort.
            if (singleSort.getSortKey().startsWith("F_")) {
                // item sort
                if (!singleSort.getSortKey().matches("F_\\w+")) {
                    throw new IllegalArgumentException("Invalid sort column: " + singleSort.getSortKey());
                }
                itemSortStr = " ORDER BY " + singleSort.getSortKey() + ascOrDescStr;
            } else {
                // pending request sort
                String sortColumn = this.getSortColumnSQLName(singleSort.getSortKey(), "pr", "prd", "pra");
                if (sortColumn != null && sortColumn.length() != 0) {
                    requestSortStr = " ORDER BY " + sortColumn + ascOrDescStr;
                }
            }
        }

        if (!isSQLServer) {
            query = "select item_id, pending_request_detail_id from (" +
                    "select q.item_id, prd.pending_request_detail_id, rownum r from b_pending_request pr, " +
                                "b_pending_request_detail prd, ";
            // saved sets modifications
            if (savedSetId != null) {
                query += "(select snap.item_id from ";
            }
            query += "(select item_id from " + snapShotTableName;
            if (itemWhereClause != null && itemWhereClause.length() != 0) {
                query += " " + itemWhereClause;
            }
            if (itemSortStr != null && itemSortStr.length() != 0) {
                // item_id is added after the requested sort so rows with equal sort values still
                // come back in a fixed order.
                query += itemSortStr + ",item_id)";
            } else {
                query += ")";
            }
            // saved sets modifications
            if (savedSetId != null) {
                query += " snap, " + "b_saved_set_item" + " ssi "
                        + "WHERE snap." + "item_id" + "=ssi." +
                        "item_id" + " AND " +
                        "ssi." + "saved_set_id" + " = " + savedSetId + ") )";
            }

            query += " q where q.item_id = prd.item_id and " + "pr.pending_request_id=prd.pending_request_id and ("
                    + "pr." + PENDING_REQ_REPO_SUB + "?))";

            if (requestWhereClause != null && requestWhereClause.length() != 0) {
                query += " and  " + requestWhereClause;
            }
            if (requestSortStr != null && requestSortStr.length() != 0) {
                query += " " + requestSortStr;
            } else if (itemSortStr == null || itemSortStr.length() == 0) {
                query += " order by item_id";
            }
            // The placeholders bind in the order they appear: 1 is the repository id inside
            // PENDING_REQ_REPO_SUB, 2 is endRow for a.r, 3 is startRow for rownum. Moving a
            // placeholder means renumbering these setters.
            query += ") a where a.r<=? and rownum>=?";

            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);

            pst.setLong(1, repositoryId);
            pst.setInt(2, endRow);
            pst.setInt(3, startRow);

        } else {
            // ROW_NUMBER is always ordered by prd.item_id, whichever sort was requested, so Row
            // counts rows in item order.
            query = "SELECT item_id, pending_request_detail_id FROM ( SELECT TOP " + endRow + " "
                    + "ROW_NUMBER() OVER (ORDER BY prd.item_id ) AS Row, " +
                    "prd.item_id, pending_request_detail_id FROM " +
                    "b_pending_request pr, b_pending_request_detail prd, ";
            // saved sets modifications
            if (savedSetId != null) {
                query += "(select snap.item_id from ";
            }
            query += "(select item_id from " + snapShotTableName;
            if (itemWhereClause != null && itemWhereClause.length() != 0) {
                query += " " + itemWhereClause;
            }
            if (itemSortStr != null && itemSortStr.length() != 0) {
                query += itemSortStr + ",item_id)";
            } else {
                query += ")";
            }
            // saved sets modifications
            if (savedSetId != null) {
                query += " snap, " + "b_saved_set_item" + " ssi "
                        + "WHERE snap." + "item_id" + "=ssi." +
                        "item_id" + " AND " +
                        "ssi." + "saved_set_id" + " = " + savedSetId + ") ";
            }

            query += " q where q.item_id = prd.item_id and " + "pr.pending_request_id=prd.pending_request_id and ("
                    + "pr." + PENDING_REQ_REPO_SUB + "?))";

            if (requestWhereClause != null && requestWhereClause.length() != 0) {
                query += " and  " + requestWhereClause;
            }
            if (requestSortStr != null && requestSortStr.length() != 0) {
                query += " " + requestSortStr;
            } else if (itemSortStr == null || itemSortStr.length() == 0) {
                query += " order by item_id";
            }
            // This dialect has only two placeholders: 1 is the repository id and 2 is startRow.
            // endRow is concatenated into TOP as an int.
            query += ") as tempTable WHERE  Row >= ?";
            getLogger().log(Level.FINE, "query: " + query);
            pst = conn.prepareStatement(query);

            pst.setLong(1, repositoryId);
            pst.setInt(2, startRow);

        }
        rs = pst.executeQuery();

        while (rs.next()) {
            Long itemId = new Long(rs.getLong(1));

            ArrayList<Long> requestDetailIdList = itemIdReqDetailIdListHash.get(itemId);

            // The list is created only on the first row for an item, so one call never appends the
            // same item id twice.
            if (requestDetailIdList == null) {
                requestDetailIdList = new ArrayList<Long>();
                itemIdReqDetailIdListHash.put(itemId, requestDetailIdList);
                itemIdList.add(itemId);
            }
            requestDetailIdList.add(new Long(rs.getLong(2)));
        }

        rs.close();
        pst.close();

        return itemIdReqDetailIdListHash;
    }

    /**
     * Aliases are trimmed and given a trailing dot, and blank aliases become empty. A numeric key
     * is resolved through getPendingRequestSqlColumn. Any other key, or a numeric one that
     * resolves to null, is matched by name. Example: "BpendingRequestDetail.appliedStatusCode"
     * with alias "prd" gives "prd.APPLIED_STATUS_CODE".
     */
    private static String getSortColumnSQLName(String sortKey, String requestTableAlias, String requestDetailTableAlias,
            String requestAttrTableAlias) {
        String sortName = null;

        if (sortKey == null || sortKey.length() == 0) {
            return null;
        }

        Integer sortCol = null;
        int dotIndex;

        try {
            // A key that is not an integer leaves sortCol null and goes to the name lookup.
            sortCol = Integer.valueOf(sortKey);
        } catch (Exception e) {
        }

        if (sortCol != null) {
            sortName = getPendingRequestSqlColumn(sortCol, requestTableAlias,
                    requestDetailTableAlias, requestAttrTableAlias);
        }

        if (requestTableAlias == null || requestTableAlias.trim().length() == 0) {
            requestTableAlias = "";
        } else {
            requestTableAlias = requestTableAlias.trim() + ".";
        }

        if (requestDetailTableAlias == null || requestDetailTableAlias.trim().length() == 0) {
            requestDetailTableAlias = "";
        } else {
            requestDetailTableAlias = requestDetailTableAlias.trim() + ".";
        }

        String tableName;
        String colName = null;

        if (sortName == null) {

            dotIndex = sortKey.indexOf(".");
            if (dotIndex == -1) {
                colName = sortKey;
            } else {
                tableName = sortKey.substring(0, dotIndex);
                // Only these two prefixes are accepted. Any other prefix leaves colName null, and
                // the result is null.
                if (tableName.equalsIgnoreCase("BpendingRequest")) {
                    colName = sortKey.substring(dotIndex + 1);
                } else if (tableName.equalsIgnoreCase("BpendingRequestDetail")) {
                    colName = sortKey.substring(dotIndex + 1);
                }
            }
            if (colName != null) {
                if (colName.equalsIgnoreCase("effectiveDate")) {
                    sortName = requestTableAlias + "EFFECTIVE_DATE";
                } else if (colName.equalsIgnoreCase("expirationDate")) {
                    sortName = requestTableAlias + "EXPIRATION_DATE";
                } else if (colName.equalsIgnoreCase("createdBy")) {
                    sortName = requestTableAlias + "CREATED_BY";
                } else if (colName.equalsIgnoreCase("appliedStatusCode")) {
                    sortName = requestDetailTableAlias + "APPLIED_STATUS_CODE";
                }
            }

        }

        return sortName;
    }

    /**
     * Returns null for a blank column, a missing column code or an unlisted code. The caller then
     * leaves that attribute out of the clause.
     */
    private String getSQLWhereClauseForPendingRequestColumn(BtextSearchConfigAttr searchConfigAttr, String sqlColumn)
            throws Exception {
        int itemStateCol;
        String stateQueryStr = null;

        if ((sqlColumn == null) || (sqlColumn.length() == 0)) {
            return null;
        }

        if (searchConfigAttr.getItemStateColumn() == null) {
            return null;
        }

        itemStateCol = searchConfigAttr.getItemStateColumn().intValue();

        // the column code decides whether the value is compared as number, date or string
        switch (itemStateCol) {
        case -218:
        case -217:
        case -216:
        case -210:
        case -203:
            stateQueryStr = this.getWhereClauseForNumberRequest(searchConfigAttr, sqlColumn);
            break;
        case -215:
        case -211:
        case -202:
        case -201:
            stateQueryStr = this.getWhereClauseForDateRequest(searchConfigAttr, sqlColumn);
            break;
        case -219:
            stateQueryStr = this.getWhereClauseForStringRequest(searchConfigAttr, sqlColumn);
            break;
        default:
            stateQueryStr = null;
            break;
        }

        return stateQueryStr;

    }

    /**
     * The value has its quotes doubled first, then it is parsed into a date and rendered in the
     * dialect's date syntax. Types 18 and 19 use no value. Any other type with an empty value
     * returns null.
     */
    private String getWhereClauseForDateRequest(BtextSearchConfigAttr searchConfigAttr, String stateFieldName)
            throws Exception {
        String searchValue;
        String stateQueryStr;
        int searchType;

        stateQueryStr = null;
        searchValue = getSearchValueForColumnSearch(searchConfigAttr.getDefaultValue());

        if (searchConfigAttr.getSearchTypeCode() == null) {
            return null;
        }

        searchType = searchConfigAttr.getSearchTypeCode().intValue();

        // search types 18 and 19 take no value
        if (searchType == 18
                || searchType == 19) {
            searchValue = null;
        } else {
            if ((searchConfigAttr.getDefaultValue() == null) || (searchConfigAttr.getDefaultValue().length() == 0)) {
                return null;
            }
        }

        stateQueryStr = EPIMConstants.getSearchOperator(searchType);
        if (stateQueryStr != null) {
            stateQueryStr = stateFieldName + stateQueryStr;
            if (searchValue != null) {
                stateQueryStr += this.getSQLDateTimeDataForQuery(DateUtility.getDateTimeDataForQuery(searchValue));
            }
        }

        return stateQueryStr;
    }

    /**
     * Search types 18 and 19 add only the operator. Every other type needs a non-empty value,
     * otherwise null is returned. A null operator also yields null.
     */
    private static String getWhereClauseForNumberRequest(BtextSearchConfigAttr searchConfigAttr, String stateFieldName)
            throws Exception {
        String searchValue;
        String stateQueryStr;
        int searchType;

        stateQueryStr = null;
        searchValue = searchConfigAttr.getDefaultValue();

        if (searchConfigAttr.getSearchTypeCode() == null) {
            return null;
        }

        searchType = searchConfigAttr.getSearchTypeCode().intValue();

        if (searchType == 18
                || searchType == 19) {
            searchValue = null;
        } else {
            if ((searchConfigAttr.getDefaultValue() == null) || (searchConfigAttr.getDefaultValue().length() == 0)) {
                return null;
            }
        }

        stateQueryStr = EPIMConstants.getSearchOperator(searchType);
        if (stateQueryStr != null) {

            stateQueryStr = stateFieldName + stateQueryStr;
            if (searchValue != null) {
                stateQueryStr += toSqlNumber(searchConfigAttr.getDefaultValue());
            }
        }

        return stateQueryStr;
    }

    /**
     * Only text that BigDecimal accepts reaches the SQL. Other text throws NumberFormatException.
     * Examples: " 1e3 " becomes "1000", and "0.50" stays "0.50".
     */
    private static String toSqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Types 16 and 17 put % on both sides of the value, type 25 appends %, and type 26 prepends %.
     * A % that is already present is not doubled. With "abc", type 16 gives '%abc%' and type 25
     * gives 'abc%'. The value is quoted after its single quotes pass through replaceSingleQuote.
     */
    private static String getWhereClauseForStringRequest(BtextSearchConfigAttr searchConfigAttr, String stateFieldName)
            throws Exception {
        String searchValue;
        String stateQueryStr;
        int searchType;

        stateQueryStr = null;
        searchValue = searchConfigAttr.getDefaultValue();

        if (searchConfigAttr.getSearchTypeCode() == null) {
            return null;
        }

        searchType = searchConfigAttr.getSearchTypeCode().intValue();

        if (searchType == 18
                || searchType == 19) {
            searchValue = null;
        } else {
            if ((searchConfigAttr.getDefaultValue() == null) || (searchConfigAttr.getDefaultValue().length() == 0)) {
                return null;
            }
        }

        stateQueryStr = EPIMConstants.getSearchOperator(searchType);

        // wrap the value in wildcards for the matching search types
        if ((searchType == 17)
                || (searchType == 16)) {
            if ((searchValue != null) && !searchValue.endsWith("%")) {
                searchValue += "%";
            }

            if ((searchValue != null) && !searchValue.startsWith("%")) {
                searchValue = "%" + searchValue;
            }
        }

        if ((searchType == 25)
                && (searchValue != null)
                && !searchValue.endsWith("%")) {
            searchValue += "%";
        }

        if ((searchType == 26)
                && (searchValue != null)
                && !searchValue.startsWith("%")) {
            searchValue = "%" + searchValue;
        }
        if (stateQueryStr != null) {
            stateQueryStr = stateFieldName + stateQueryStr;
            if (searchValue != null) {
                stateQueryStr += "'" + DataAccessHelper.replaceSingleQuote(searchValue) + "'";
            }
        }

        return stateQueryStr;
    }

    /**
     * Null or empty input is returned unchanged. Single quotes are doubled, so it's becomes it''s.
     */
    private static String getSearchValueForColumnSearch(String inputSearchStr) {
        String searchValue;

        if ((inputSearchStr == null) || (inputSearchStr.length() == 0)) {
            return inputSearchStr;
        }

        searchValue = StringUtils.replace(inputSearchStr, "'", "''");

        return searchValue;
    }

	/*
	 * This method maps from standard pending request column number to the actual SQL column
	 */
	private static String getPendingRequestSqlColumn(int pendingRequestCol, String requestPrefix,
			String requestDetailPrefix, String requestAttrPrefix) {
		String sqlCol = "";
		requestPrefix = ((requestPrefix == null) || (requestPrefix.length() == 0) ? "" : requestPrefix + ".");
		requestDetailPrefix = ((requestDetailPrefix == null) || (requestDetailPrefix.length() == 0) ? ""
				: requestDetailPrefix + ".");
		requestAttrPrefix = ((requestAttrPrefix == null) || (requestAttrPrefix.length() == 0) ? "" : requestAttrPrefix
				+ ".");

		switch (pendingRequestCol) {
		case -219:
			sqlCol = requestAttrPrefix + "PENDING_VALUE";
			break;
		case -218:
			sqlCol = requestAttrPrefix + "FORMAT_ATTR_ID";
			break;
		case -217:
			sqlCol = requestDetailPrefix + "ITEM_ID";
			break;
		case -216:
			sqlCol = requestDetailPrefix + "HAS_ERROR_IND";
			break;
		case -215:
			sqlCol = requestPrefix + "LAST_UPDATE_DATETIME";
			break;
		case -211:
			sqlCol = requestPrefix + "CREATION_DATETIME";
			break;
		case -210:
			sqlCol = requestDetailPrefix + "APPLIED_STATUS_CODE";
			break;
		case -203:
			sqlCol = requestPrefix + "CREATED_BY";
			break;
		case -202:
			sqlCol = requestPrefix + "EXPIRATION_DATE";
			break;
		case -201:
			sqlCol = requestPrefix + "EFFECTIVE_DATE";
			break;
		}
		return sqlCol;
	}

	/*
	 * This method maps from standard pending request column number to the actual
	 * mapped property path, qualified by the given alias.
	 */
	private static String getPendingRequestColumn(int pendingRequestCol, String requestTableAlias, String requestDetailTableAlias,
			String requestAttrTableAlias) {
		String sqlCol = "";

		switch (pendingRequestCol) {
		case -219:
			sqlCol = requestAttrTableAlias + "." + "pendingValue";
			break;
		case -218:
			sqlCol = requestAttrTableAlias + "." + "bformatAttr" + "." + "formatAttrId";
			break;
		case -217:
			sqlCol = requestDetailTableAlias + "." + "itemId";
			break;
		case -216:
			sqlCol = requestDetailTableAlias + "." + "hasErrorInd";
			break;
		case -215:
			sqlCol = requestTableAlias + "." + "lastUpdateDatetime";
			break;
		case -211:
			sqlCol = requestTableAlias + "." + "creationDatetime";
			break;
		case -210:
			sqlCol = requestDetailTableAlias + "." + "appliedStatusCode";
			break;
		case -203:
			sqlCol = requestTableAlias + "." + "createdBy";
			break;
		case -202:
			sqlCol = requestTableAlias + "." + "expirationDate";
			break;
		case -201:
			sqlCol = requestTableAlias + "." + "effectiveDate";
			break;
		}
		return sqlCol;
	}

	/*
	 * This method computes the count of the query based on the WHERE clause.
	 *
	 * @param masterRepositoryObj: master repository object of a repository.
	 *
	 * @param itemWhereClause: where clause applied to the snapshot table
	 *
	 * @param bsession: current bsession
	 */
	public int getTotalCount(MasterRepositoryObject masterRepositoryObj, String itemWhereClause, String requestWhereClause,
			Bsession bsession, org.hibernate.Session session, Connection conn, Long savedSetId) throws Exception {
		PreparedStatement pst = null;
		if (masterRepositoryObj == null) {
			return 0;
		}
		Long repositoryId = masterRepositoryObj.getMasterRepository().getRepositoryId();
		String snapShotTableName = repositoryDataFacade.getSnapShotTableName(masterRepositoryObj);
		String query = null;

		query = "select count(*) from ";
		query += "b_pending_request pr, b_pending_request_detail prd, ";
		if (savedSetId != null) {
			query += "(select snap.item_id from ";
		}
		query += "(select item_id from " + snapShotTableName;
		if ((itemWhereClause != null) && (itemWhereClause.length() != 0)) {
			query += " " + itemWhereClause;
		}
		if (savedSetId != null) {
			query += ") snap, b_saved_set_item ssi "
					+ "WHERE snap.item_id=ssi.item_id AND "
					+ "ssi.saved_set_id = " + savedSetId + " ";
		}

		query += ") q where q.item_id = prd.item_id and " +
				"pr.pending_request_id=prd.pending_request_id and (pr." +
				PENDING_REQ_REPO_SUB + "?))";
		if ((requestWhereClause != null) && (requestWhereClause.length() != 0)) {
			query += " and " + requestWhereClause;
		}
		getLogger().log(Level.FINE, "query: " + query);
		pst = conn.prepareStatement(query);
		pst.setLong(1, repositoryId);
		ResultSet countRs = pst.executeQuery();
		countRs.next();
		int count = countRs.getInt(1);
		countRs.close();
		pst.close();
		return count;
	}

	private static boolean hasAccessToItem(MasterRepositoryObject masterRepositoryObj, Long itemId, Bsession bsession,
			org.hibernate.Session session, Connection conn) throws Exception {
		boolean hasAccess = false;

		if ((masterRepositoryObj == null) || (masterRepositoryObj.getMasterRepository() == null) || (itemId == null)) {
			return false;
		}

		if (DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
			return true;
		}
		String itemSecurityTextSearchStr = repositoryDataFacade.getWhereClauseForItemSecurity(masterRepositoryObj, bsession);
		if ((itemSecurityTextSearchStr == null) || (itemSecurityTextSearchStr.trim().length() == 0)) {
			return true;
		}
		long repoId = masterRepositoryObj.getMasterRepository().getRepositoryId();
		String query = "select mr.ITEM_ID " + "from B_MASTER_REPOSITORY_ITEM mr ";
		String snapJoinStr = "";
		if (itemSecurityTextSearchStr != null && itemSecurityTextSearchStr.length() > 0) {
			query += ", "
					+ "B_SNAPSHOT_" + repoId
					+ " s" + repoId
					+ addItemSecLinkRelTables(masterRepositoryObj, bsession);
			snapJoinStr = " s" + repoId + ".item_id=mr.item_id and ";
		}

		query += " where mr." + "REPOSITORY_ID" + " = ? " // 1
				+ "and mr." + "ITEM_ID" + "=? and "
				+ snapJoinStr
				+ "(" + itemSecurityTextSearchStr + ")";
		PreparedStatement pst = conn.prepareStatement(query);
		ResultSet rs = null;
		try {
			pst.setLong(1, repoId);
			pst.setLong(2, itemId);
			rs = pst.executeQuery();
			if (rs.next()) {
				hasAccess = true;
			}
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
			try {
				pst.close();
			} catch (Exception e) {
			}
		}
		return hasAccess;
	}

	/**
	 * This method validate the pendingItem and return the high lighted error
	 * item list
	 *
	 * @param: bpendingRequest: pendingRequestObject containing detail object
	 *
	 * @param: bsession: current user session
	 *
	 * @returns a list of item ready to display including error information
	 */
	public Collection<CustomRepositoryItem> validatePendingItem(BpendingRequest pendingRequest,
			Bsession bsession, org.hibernate.Session session) throws CatalogException {
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();

		if ((pendingRequest == null) || (pendingRequest.getBpendingRequestDetails() == null)
				|| (pendingRequest.getBpendingRequestDetails().size() == 0)) {
			return null;
		}

		// setup common environment variables
		boolean validateRevertData = false;
		if (pendingRequest.getExpirationDate() != null) {
			validateRevertData = true;
		}

		// look up the repository and its catalog
		MasterDetailObject masterDetailObj = repositoryFacade.getMasterDetail(
				pendingRequest.getRepositoryId(), bsession);
		BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(
				masterDetailObj.getMasterRepository().getBprofile(), bsession);

		// validate each pending request detail
		Iterator<BpendingRequestDetail> detailIter = pendingRequest.getBpendingRequestDetails().iterator();
		while (detailIter.hasNext()) {
			BpendingRequestDetail requestDetail = detailIter.next();
			CustomRepositoryItem item = validatePendingDetail(requestDetail, validateRevertData, baseCatalog, bsession, session);

			// add the item to the list
			itemList.add(item);
		}
		return itemList;

	}

	/**
	 * This method validate the pendingItem and return the high lighted error
	 * item list
	 *
	 * @param: requestDetail: detail object need to be validated
	 * @param: validateRevertData: true if need to validate the revert data, otherwise false
	 *
	 * @param: bsession: current user session
	 *
	 * @returns a CustomRepositoryItem object ready to display including error information
	 */
	private static CustomRepositoryItem validatePendingDetail(BpendingRequestDetail requestDetail,
			boolean validateRevertData, BaseCatalog baseCatalog, Bsession bsession, org.hibernate.Session session)
			throws CatalogException {
		// First get the item back
		if ((requestDetail == null) || (requestDetail.getItemId() == null)) {
			return null;
		}
		Long repositoryId = null;
		CustomRepositoryItem item = repositoryDataFacade.getItem(requestDetail.getItemId(),
				repositoryId, bsession);
		if (item == null) {
			return null;
		}

		// look up the repository of the item
		MasterDetailObject masterDetailObj = repositoryFacade.getMasterDetail(
				item.getRepositoryId(), bsession);

		// now apply the pending request detail information
		HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
		HashMap<String, String> origValueHash = new HashMap<String, String>();
		HashMap<String, ArrayList<String>> errorHash = null;

		// first validate revert data
		if (validateRevertData) {
			// now create another validation for revert field values
			if (requestDetail.getBpendingRequestAttrs() != null) {
				Iterator<BpendingRequestAttr> iter = requestDetail.getBpendingRequestAttrs().iterator();
				while (iter.hasNext()) {
					BpendingRequestAttr requestAttr = iter.next();
					String key = "F_"
							+ requestAttr.getBformatAttr().getFormatAttrId().toString();
					CustomFormatAttrValue formatAttrValue = itemMap.get(key);
					if (formatAttrValue != null) {
						// remember original value
						origValueHash.put(key, formatAttrValue.getValue());
						formatAttrValue.setValue(requestAttr.getRevertValue());
					}
				}
			}

			// validate this item with revert data
			item.setPendingItem(true);
			baseCatalog.validateItem(item, masterDetailObj, bsession, session);

			// now save the error information
			errorHash = getErrorHash(itemMap);
		}

		// now restore those value
		if (origValueHash.size() != 0) {
			Iterator<String> iter = origValueHash.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				CustomFormatAttrValue formatAttrValue = itemMap.get(key);
				formatAttrValue.setValue(origValueHash.get(key));
			}
		}

		// then validate the item against the pending values
		if (requestDetail.getBpendingRequestAttrs() != null) {
			Iterator<BpendingRequestAttr> iter = requestDetail.getBpendingRequestAttrs().iterator();
			while (iter.hasNext()) {
				BpendingRequestAttr requestAttr = iter.next();
				String key = "F_"
						+ requestAttr.getBformatAttr().getFormatAttrId().toString();
				CustomFormatAttrValue formatAttrValue = itemMap.get(key);
				if (formatAttrValue != null) {
					// remember original value
					origValueHash.put(key, formatAttrValue.getValue());
					formatAttrValue.setValue(requestAttr.getPendingValue());
				}
			}
		}

		// validate this item with regular data
		baseCatalog.validateItem(item, masterDetailObj, bsession, session);

		// now append error and warning to the item before return
		appendErrorToItem(itemMap, errorHash);

		// return the modified item
		return item;
	}

	/**
	 * This method return an error hash based on the item map
	 *
	 * @param: itemMap the item map containing all of the field values and errors
	 *
	 * @returns a HashMap based on error information from item map
	 */
	private static HashMap<String, ArrayList<String>> getErrorHash(HashMap<String, CustomFormatAttrValue> itemMap) {
		HashMap<String, ArrayList<String>> errorHash = new HashMap<String, ArrayList<String>>();

		if (itemMap == null) {
			return errorHash;
		}

		Iterator<String> iter = itemMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			CustomFormatAttrValue obj = itemMap.get(key);
			if (obj != null) {
				ArrayList<String> errorList = new ArrayList<String>();
				Iterator<String> errIter = obj.getErrorList().iterator();
				while (errIter.hasNext()) {
					errorList.add(errIter.next());
				}
				errorHash.put(key, errorList);
			}
		}
		return errorHash;
	}

	/**
	 * This method merge the error information back into the item map
	 *
	 * @param: itemMap the item map containing all of the field values and errors
	 * @param: errorHash the hash contain all error and warning information
	 */
	private static void appendErrorToItem(HashMap<String, CustomFormatAttrValue> itemMap, HashMap<String, ArrayList<String>> errorHash) {
		if ((itemMap == null) || (itemMap.size() == 0) || (errorHash == null) || (errorHash.size() == 0)) {
			return;
		}

		Iterator<String> iter = itemMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			CustomFormatAttrValue obj = itemMap.get(key);
			if (obj != null) {
				ArrayList<String> errorList = errorHash.get(key);
				Iterator<String> errIter = errorList.iterator();
				while (errIter.hasNext()) {
					obj.setErrorMsg(errIter.next());
				}
			}
		}
	}

	/**
	 * <p>This method will update to related pendingRequestDetail based on the pendingRequest input
	 * In addition, it will also update to the pendingRequest
	 *
	 * @param pendingRequest the pending request to be updated
	 * @param approvalInd      the value to be updated
	 * @param appliedStatusCode the value to be updated
	 * @param bsession           the current user session
	 * @return if successful, a pendingRequest object for further processing; null otherwise
	 * @throws CatalogException    - rethrows any exceptions that occur
	 */
	public BpendingRequest updatePendingRequestDetailStatus(BpendingRequest pendingRequest,
			Long approvalInd, Long appliedStatusCode,
			Bsession bsession) throws CatalogException {
		Session session;
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			if (pendingRequest == null) {

				return null;
			}
			if ((approvalInd == null) && (appliedStatusCode == null)) {
				return null;
			}

			getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());

			// Now begin the transaction
			trx = session.beginTransaction();
			// update every pending request detail record if any
			Set<BpendingRequestDetail> requestDetailSet = pendingRequest.getBpendingRequestDetails();
			if ((requestDetailSet != null) && (requestDetailSet.size() != 0)) {
				Iterator<BpendingRequestDetail> iter = requestDetailSet.iterator();
				while (iter.hasNext()) {
					BpendingRequestDetail requestDetail = iter.next();
					requestDetail.setApprovalInd(approvalInd);
					requestDetail.setAppliedStatusCode(appliedStatusCode);
					session.update(requestDetail);
				}

			}
			pendingRequest.setRequestStatus(appliedStatusCode);
			session.update(pendingRequest);
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			}
			catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			if (e instanceof CatalogException) {
				throw (CatalogException) e;
			}
			else {
				String pendingReqName = "";

				if (pendingRequest != null) {
					pendingReqName = pendingRequest.getName();
				}
				Object vargs[] = new Object[] { pendingReqName };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.updatePendingRequestStatus",
						vargs, e, bsession);
			}
		}
		finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			catch (Exception e1) {
				(getLogger()).log(Level.SEVERE, "EXCEPTION: "
						+ e1.getMessage());
				String pendingReqName = "";

				if (pendingRequest != null) {
					pendingReqName = pendingRequest.getName();
				}
				Object vargs[] = new Object[] { pendingReqName };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.updatePendingRequestStatus",
						vargs, e1, bsession);
			}

		}
		getLogger().log(Level.INFO, "Exit");

		return pendingRequest;
	}

	/**
	 * Sets status values on a request and on its selected details in one Hibernate transaction,
	 * and returns the request, or null when nothing was done.
	 */
	public BpendingRequest updatePendingRequestAndDetailStatus(
		BpendingRequest pendingRequest, HashMap<Long,?> detailIds,
		Long requestStaus, Long approvalRequired, Long approvalInd,
		Long appliedStatusCode, Bsession bsession) throws CatalogException
	{
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try
		{
			chSession = new CustomHibernateSession(this.factory);
			Session session = chSession.getSession();
			// A null return means nothing was updated: either no request was given or every value
			// to set is null.
			if (pendingRequest == null)
			{
				return(null);
			}
			// Only proceed when at least one value is to be set
			boolean doWork = false;
			if(requestStaus != null)
			{
				doWork = true;
			}
			if(approvalRequired != null)
			{
				doWork = true;
			}
			if(approvalInd != null)
			{
				doWork = true;
			}
			if(appliedStatusCode != null)
			{
				doWork = true;
			}
			if(doWork == false)
			{
				return(null);
			}

			getLogger().log(Level.INFO,
				"Enter - pendingRequest: "+pendingRequest.getName());
			trx = session.beginTransaction();

			// Do the request detail level updates
			if(approvalInd != null || appliedStatusCode != null)
			{
				Set<BpendingRequestDetail> requestDetailSet = pendingRequest.getBpendingRequestDetails();
				// A null or empty detail set skips the detail updates, but the request itself is
				// still updated below.
				if(requestDetailSet != null && requestDetailSet.size() != 0)
				{
					Iterator<BpendingRequestDetail> iter = requestDetailSet.iterator();
					while(iter.hasNext())
					{
						BpendingRequestDetail requestDetail = iter.next();
						Long prdId = (requestDetail!=null)?requestDetail.getPendingRequestDetailId():null;
						// A null detailIds map means every detail is updated; otherwise only
						// details whose id is a key in it, and the map values are never read.
						if(requestDetail != null && prdId != null && (detailIds == null || detailIds.containsKey(prdId)))
						{
							if(approvalInd != null)
							{
								requestDetail.setApprovalInd(approvalInd);
							}
							if(appliedStatusCode != null)
							{
								requestDetail.setAppliedStatusCode(appliedStatusCode);
							}
							// The back reference to the request is set before each detail is
							// saved.
							requestDetail.setBpendingRequest(pendingRequest);
							session.update(requestDetail);
						}
					}
				}
			}

			// Do the request level updates ....
			if(approvalRequired != null)
			{
				pendingRequest.setApprovalRequiredInd(approvalRequired);
			}
			if(requestStaus != null)
			{
				pendingRequest.setRequestStatus(requestStaus);
			}
			// The request is saved even when only detail-level values were given.
			session.update(pendingRequest);
			DataAccessHelper.commitHibernateTrx(trx);
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
			try
            {
	            DataAccessHelper.handleSessionException(trx);
            }
            catch (Exception ee)
            {
	        	getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
			// CatalogException passes through unchanged; anything else is wrapped with the request
			// name as its message argument.
			if(e instanceof CatalogException)
			{
				throw (CatalogException)e;
			}
			else
			{
				Object[] messageArgs = new Object[1];
				messageArgs[0] = (pendingRequest==null)?"":pendingRequest.getName();
				throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingRequestStatus",
					messageArgs, e, bsession);
			}
		}
		finally
		{
			try
			{
				if (chSession != null)
				{
					chSession.closeIfLocal();
				}
			}
			catch (Exception e1)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: "+e1.getMessage());
				Object[] messageArgs = new Object[1];
				messageArgs[0] = (pendingRequest==null)?"":pendingRequest.getName();
				// A throw here replaces any exception already propagating from the try or catch.
				throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingRequestStatus",
					messageArgs, e1, bsession);
			}
		}

		getLogger().log(Level.INFO, "Exit");
		return(pendingRequest);
	}

	/**
	 * Sets status values by SQL for each detail id in the list, at the detail level, at the parent
	 * request level, or both.
	 */
	public void updatePendingRequestAndDetailStatus(
		ArrayList<Long> prDetailList,
		Long requestStaus, Long approvalRequired, Long approvalInd,
		Long appliedStatusCode, Bsession bsession) throws Exception
	{
		CustomDbConnection customConnection = null;
		PreparedStatement st1 = null;	// For request detail level
		PreparedStatement st2 = null;	// For request level
		try
		{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// A null or empty list returns without doing anything.
			if (prDetailList == null || prDetailList.size() == 0)
			{
				return;
			}

			boolean detailLevel = false, requestLevel = false;

			// Build the SQLs
			String sqlPrd = "UPDATE B_PENDING_REQUEST_DETAIL SET ";
			String sqlPr = "UPDATE B_PENDING_REQUEST SET ";

			// Build the request level SQL
			if(requestStaus != null)
			{
				sqlPr += "REQUEST_STATUS=? ";
				requestLevel = true;
			}
			if(approvalRequired != null)
			{
				if(requestLevel == true)
				{
					sqlPr += ", ";
				}
				sqlPr += "APPROVAL_REQUIRED_IND=? ";
				requestLevel = true;
			}
			// The request update is keyed by detail id through the join, so each detail id updates
			// its parent request; several ids under one request repeat that update.
			sqlPr += "FROM B_PENDING_REQUEST_DETAIL AS prd "
				+ "INNER JOIN B_PENDING_REQUEST as pr "
				+ "ON prd.PENDING_REQUEST_ID = pr.PENDING_REQUEST_ID "
				+ "WHERE (prd.PENDING_REQUEST_DETAIL_ID = ?)";

			// Build the detail level SQL
			if(approvalInd != null)
			{
				sqlPrd += "APPROVAL_IND=? ";
				detailLevel = true;
			}
			if(appliedStatusCode != null)
			{
				if(detailLevel == true)
				{
					sqlPrd += ", ";
				}
				sqlPrd += "APPLIED_STATUS_CODE=? ";
				detailLevel = true;
			}
			sqlPrd += "WHERE PENDING_REQUEST_DETAIL_ID=?";

			// Short circuit it if nothing to do ....
			if(!detailLevel && !requestLevel)
			{
				return;
			}

			// Prepare the Statement objects
			if(detailLevel == true)
			{
				getLogger().log(Level.INFO, "prdSQL="+sqlPrd);
				st1 = conn.prepareStatement(sqlPrd);
			}
			if(requestLevel == true)
			{
				getLogger().log(Level.INFO, "prSQL="+sqlPr);
				st2 = conn.prepareStatement(sqlPr);
			}

			Iterator iterator = prDetailList.iterator();
			while(iterator.hasNext())
			{
				// Elements must be Long, since the raw iterator is cast.
				Long prdId = (Long)iterator.next();
				if(detailLevel == true && st1 != null)
				{
					// Parameter indexes must follow the order of the SET columns. Example: with
					// both values set they take 1 and 2 and the detail id takes 3; with only the
					// applied status code set, that takes 1 and the id takes 2.
					int parameterIndex1 = 1;
					if(approvalInd != null)
					{
						st1.setLong(parameterIndex1++, approvalInd.longValue());
					}
					if(appliedStatusCode != null)
					{
						st1.setLong(parameterIndex1++, appliedStatusCode.longValue());
					}
					st1.setLong(parameterIndex1++, prdId.longValue());
					st1.executeUpdate();
				}
				if(requestLevel == true && st2 != null)
				{
					// Same ordering rule for the request statement: status, then approval
					// required, then the detail id.
					int parameterIndex2 = 1;
					if(requestStaus != null)
					{
						st2.setLong(parameterIndex2++, requestStaus.longValue());
					}
					if(approvalRequired != null)
					{
						st2.setLong(parameterIndex2++, approvalRequired.longValue());
					}
					st2.setLong(parameterIndex2++, prdId.longValue());
					st2.executeUpdate();
				}
			}

			// Closed here on success; the finally block closes them again, which has no effect on
			// a statement already closed.
			if(detailLevel == true && st1 != null)
			{
				st1.close();
			}
			if(requestLevel == true && st2 != null)
			{
				st2.close();
			}

			// One commit after all rows, so the updates for the whole list go in together.
			conn.commit();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
			if(e instanceof CatalogException)
			{
				throw (CatalogException)e;
			}
			else
			{
				Object[] messageArgs = new Object[1];
				messageArgs[0] = (prDetailList==null)?"":prDetailList.toString();
				throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingRequestStatus",
					messageArgs, e, bsession);
			}
		}
		finally
		{
			if(st1 != null)
			{
				try
				{
					st1.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st2 != null)
			{
				try
				{
					st2.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch(Exception e)
			{
				// ignore exceptions at this point
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}

	/**
	 * Deletes the attributes, details and repository links tied to a repository, then every linked
	 * request left without details.
	 */
	public void deletePendingRequestByRepositoryId(
		Long repoId, Bsession bsession) throws Exception
	{
		CustomDbConnection customConnection = null;
		PreparedStatement st1 = null;	// Prepared Request Detail Attr
		PreparedStatement st2 = null;	// Prepared Request Detail
		PreparedStatement st2a = null;	// Prepared Request Repo
		PreparedStatement st3 = null;	// Prepared Request
		ResultSet rs = null;
		try
		{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if (repoId == null)
			{
				return;
			}

			String sqlPra = "DELETE FROM pra "
				+ "FROM B_PENDING_REQUEST_DETAIL AS prd "
				+ "INNER JOIN B_PENDING_REQUEST_ATTR AS pra "
				+ "ON prd.PENDING_REQUEST_DETAIL_ID = pra.PENDING_REQUEST_DETAIL_ID "
				+ "WHERE prd.PENDING_REQUEST_DETAIL_ID in (select prd.PENDING_REQUEST_DETAIL_ID "
				+ "from B_PENDING_REQUEST_DETAIL prd, B_MASTER_REPOSITORY_ITEM mri "
				+ "where prd.item_id = mri.item_id "
				+ "and mri.repository_id = ?)";

			// PostgreSQL has no DELETE ... FROM join form, so the join is written with USING
			// instead; the bound parameter stays at index 1.
			if(DataAccessHelper.isPostgreSQL)
			{
				sqlPra = "DELETE FROM B_PENDING_REQUEST_ATTR AS pra "
				+ "USING B_PENDING_REQUEST_DETAIL AS prd "
				+ "WHERE prd.PENDING_REQUEST_DETAIL_ID = pra.PENDING_REQUEST_DETAIL_ID "
				+ "AND prd.PENDING_REQUEST_DETAIL_ID in (select prd.PENDING_REQUEST_DETAIL_ID "
				+ "from B_PENDING_REQUEST_DETAIL prd, B_MASTER_REPOSITORY_ITEM mri "
				+ "where prd.item_id = mri.item_id "
				+ "and mri.repository_id = ?)";
			}

			// Removes every detail of any request that has at least one detail on an item in this
			// repository, not only the details for this repository's items.
			String sqlPrd = "DELETE FROM B_PENDING_REQUEST_DETAIL "
				+ "WHERE pending_request_id in (select prd.pending_request_id "
				+ "from b_pending_request_detail prd, b_master_repository_item mri "
				+ "where prd.item_id = mri.item_id "
				+ "and mri.repository_id=?)";

			String sqlPrr1 = "SELECT pending_request_id "
		    		+ "FROM B_PENDING_REQUEST_REPO "
		    		+ "WHERE master_repository_id=?";

			String sqlPrr2 = "DELETE FROM B_PENDING_REQUEST_REPO "
				+ "WHERE master_repository_id=?";

			// Request ids are read before the repository links are deleted, since those link rows
			// are the only source of the ids used by the last step.
			st2a = conn.prepareStatement(sqlPrr1);
			st2a.setLong(1, repoId.longValue());
			rs = st2a.executeQuery();
			long prId = 0;
			ArrayList<Long> prList = new ArrayList<Long>();
			while(rs.next())
			{
				prId = rs.getLong(1);
				prList.add(new Long(prId));
			}
			rs.close();
			st2a.close();

			// Attributes go before details because this delete finds its rows through the detail
			// table; with the details gone it would match nothing.
			st1 = conn.prepareStatement(sqlPra);
			st2 = conn.prepareStatement(sqlPrd);

			st1.setLong(1, repoId.longValue());
			st2.setLong(1, repoId.longValue());

			st1.executeUpdate();
			st2.executeUpdate();

			st1.close();
			st2.close();

			st2a = conn.prepareStatement(sqlPrr2);
			st2a.setLong(1, repoId.longValue());
			st2a.executeUpdate();
			st2a.close();

			// A request is removed only once none of its details remain; its id is bound to both
			// placeholders.
			String sqlPr = "DELETE FROM B_PENDING_REQUEST "
				+ "WHERE PENDING_REQUEST_ID = ? AND NOT EXISTS "
				+ "(SELECT 1 FROM B_PENDING_REQUEST_DETAIL where PENDING_REQUEST_ID = ?) ";

			st3 = conn.prepareStatement(sqlPr);
			Iterator<Long> iter = prList.iterator();
			while(iter.hasNext())
			{
				Long prId2 = iter.next();
				st3.setLong(1, prId2.longValue());
				st3.setLong(2, prId2.longValue());
				st3.executeUpdate();
			}
			st3.close();

			conn.commit();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
			if(e instanceof CatalogException)
			{
				throw (CatalogException)e;
			}
			else
			{
				Object[] messageArgs = new Object[1];
				messageArgs[0] = (repoId==null)?"":repoId.toString();
				throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingRequestStatus",
					messageArgs, e, bsession);
			}
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st1 != null)
			{
				try
				{
					st1.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st2 != null)
			{
				try
				{
					st2.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st2a != null)
			{
				try
				{
					st2a.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st3 != null)
			{
				try
				{
					st3.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch(Exception e)
			{
				// ignore exceptions at this point
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}

	/**
	 * Defaults to also removing requests left without details.
	 */
	public void deletePendingRequestByDetailIdList(ArrayList<Long> prDetailList, Bsession bsession) throws Exception
	{
		this.deletePendingRequestByDetailIdList(prDetailList, true, bsession);
	}

	/**
	 * Deletes the listed details and their attributes, then the repository links and, optionally,
	 * the requests they leave unused.
	 */
	public void deletePendingRequestByDetailIdList(
		ArrayList<Long> prDetailList, boolean deletePendingRequest,
		Bsession bsession) throws Exception
	{
		CustomDbConnection customConnection = null;
		PreparedStatement st1 = null;	// Prepared Request Detail Attr
		PreparedStatement st2 = null;	// Prepared Request Detail
		PreparedStatement st2a = null;	// Prepared Request Repo
		PreparedStatement st3 = null;	// Prepared Request
		ResultSet rs = null;
		try
		{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if (prDetailList == null || prDetailList.size() == 0)
			{
				return;
			}

			String sqlPra = "DELETE FROM B_PENDING_REQUEST_ATTR "
				+ "WHERE PENDING_REQUEST_DETAIL_ID = ?";

			String sqlPrr1 = "SELECT prd.pending_request_id, mri.repository_id "
	    		+ "FROM B_PENDING_REQUEST_DETAIL prd, B_MASTER_REPOSITORY_ITEM mri "
	    		+ "WHERE prd.pending_request_detail_id = ? "
	    		+ "AND prd.item_id = mri.item_id";

			String sqlPrd = "DELETE FROM B_PENDING_REQUEST_DETAIL "
				+ "WHERE (PENDING_REQUEST_DETAIL_ID = ?) ";

			st1 = conn.prepareStatement(sqlPra);
			st2 = conn.prepareStatement(sqlPrd);
			st2a = conn.prepareStatement(sqlPrr1);

			HashMap<String,HashMap<String,String>> pendingRequestToRepoIdMap = new HashMap<String,HashMap<String,String>>();
			Iterator<Long> iter = prDetailList.iterator();
			while(iter.hasNext())
			{
				Long prdId = iter.next();
				st1.setLong(1, prdId.longValue());
				st1.executeUpdate();
				// The parent request and repository are read before the detail row is deleted,
				// because the lookup needs that row.
				st2a.setLong(1, prdId.longValue());
				rs = st2a.executeQuery();
				long prId = 0;
				long mrId = 0;
				// If several rows match, the last one wins; if none match, both ids stay 0 and the
				// pair 0/0 is still recorded.
				while(rs.next())
				{
					prId = rs.getLong(1);
					mrId = rs.getLong(2);
				}
				rs.close();
				boolean addToMap = false;
				// Deduplicates request/repository pairs by their string form. Example: details 11
				// and 12, both in request 5 on repository 3, leave one entry "5" -> {"3"}.
				HashMap<String,String> repoIdMap = pendingRequestToRepoIdMap.get(prId+"");
				if(repoIdMap == null)
				{
					repoIdMap = new HashMap<String,String>();
					addToMap = true;
				}
				else
				{
					if(!repoIdMap.containsKey(mrId+""))
					{
						addToMap = true;
					}
				}
				if(addToMap)
				{
					repoIdMap.put(mrId+"", mrId+"");
					pendingRequestToRepoIdMap.put(prId+"", repoIdMap);
				}
				st2.setLong(1, prdId.longValue());
				st2.executeUpdate();
			}
			st1.close();
			st2.close();
			st2a.close();

			// A repository link is removed only when no remaining detail of that request has an
			// item in that repository.
			String sqlPrr = "DELETE FROM B_PENDING_REQUEST_REPO "
				+ "WHERE (PENDING_REQUEST_ID = ? AND MASTER_REPOSITORY_ID = ?) "
				+ "and not exists (select 1 from B_PENDING_REQUEST_DETAIL prd, B_MASTER_REPOSITORY_ITEM mri "
				+ "where prd.pending_request_id=? and prd.item_id=mri.item_id "
				+ "and mri.repository_id=?)";

			String sqlPr = "DELETE FROM B_PENDING_REQUEST "
				+ "WHERE PENDING_REQUEST_ID = ? AND NOT EXISTS "
				+ "(SELECT 1 FROM B_PENDING_REQUEST_DETAIL where PENDING_REQUEST_ID = ?) ";

			try
			{
				st2a = conn.prepareStatement(sqlPrr);
				// When false, requests stay even if they have no details left; repository links
				// are still removed.
				if(deletePendingRequest)
				{
					st3 = conn.prepareStatement(sqlPr);
				}
				Iterator<String> it1 = pendingRequestToRepoIdMap.keySet().iterator();
				while(it1.hasNext())
				{
					String prId = it1.next();
					Long prIdLong = new Long(prId);
					HashMap<String,String> repoIdMap = pendingRequestToRepoIdMap.get(prId);
					Iterator<String> it2 = repoIdMap.keySet().iterator();
					while(it2.hasNext())
					{
						String mrId = it2.next();
						Long mrIdLong = new Long(mrId);
						st2a.setLong(1, prIdLong.longValue());
						st2a.setLong(2, mrIdLong.longValue());
						st2a.setLong(3, prIdLong.longValue());
						st2a.setLong(4, mrIdLong.longValue());
						st2a.executeUpdate();
					}
					if(deletePendingRequest)
					{
						st3.setLong(1, prIdLong.longValue());
						st3.setLong(2, prIdLong.longValue());
						st3.executeUpdate();
					}
				}
				st2a.close();
				if(st3 != null)
				{
					st3.close();
				}
			}
			catch(Exception e)
			{
				// Failures while removing repo links and requests are ignored
			}
			// This commit also runs when the cleanup block above failed, so the attribute and
			// detail deletes are kept.
			conn.commit();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
			if(e instanceof CatalogException)
			{
				throw (CatalogException)e;
			}
			else
			{
				Object[] messageArgs = new Object[1];
				messageArgs[0] = (prDetailList==null)?"":prDetailList.toString();
				throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.updatePendingRequestStatus",
					messageArgs, e, bsession);
			}
		}
		finally
		{
			if(rs != null)
			{
			try
				{
					rs.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st1 != null)
			{
				try
				{
					st1.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st2 != null)
			{
				try
				{
					st2.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st2a != null)
			{
				try
				{
					st2a.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			if(st3 != null)
			{
				try
				{
					st3.close();
				}
				catch(Exception e)
				{
					// ignore exceptions at this point
				}
			}
			try
			{
				if (customConnection != null)
				{
					customConnection.closeIfLocal();
				}
			}
			catch(Exception e)
			{
				// ignore exceptions at this point
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}

	/**
	 * pendingRequest must be non-null, since its name is logged before the try body does anything
	 * else. Returns the repositories linked by pendingRequestId in no set order, or an empty list
	 * if there are none.
	 */
	public List<BpendingRequestRepo> getPendingRequestRepoList(BpendingRequest pendingRequest,
			Bsession bsession) throws CatalogException {
		
		List<BpendingRequestRepo> pendingRequestRepoList = new ArrayList<BpendingRequestRepo>();
		CustomHibernateSession chSession = null;
		try {
			this.getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
			SearchCriteria mySearchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
			searchCriteria.add(mySearchCriteria);
			ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();	
			
			List<BpendingRequestRepo> prrList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequestRepo(), searchCriteria, sortCriteria);
			// Copied into a fresh list, so the caller never holds the helper's own result.
			pendingRequestRepoList.addAll(prrList);

		} catch (Exception e) {
			this.getLogger().severe("EXCEPTION: " + e.getMessage());
			this.getLogger().severe(e);
			Object[] vargs = {pendingRequest.getName()};
			throw new CatalogException("pendingRequest.facade", "repository.facade.error.getPendingRequestRepoList", vargs, e, bsession);			
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {pendingRequest.getName()};
				throw new CatalogException("pendingRequest.facade", "repository.facade.error.getPendingRequestRepoList", vargs, e, bsession);
			}
		}
		this.getLogger().log(Level.INFO, "Exit");
		return pendingRequestRepoList;
	}	

	/**
	 * Once currentJobId is non-null, the request no longer matches the effective-date query in
	 * getReadyPendingRequestList, so a job id here keeps it from being picked up twice.
	 */
	public BpendingRequest updatePendingRequestStatus(BpendingRequest pendingRequest, Long requestStatus, 
			Long jobId, Bsession bsession) throws CatalogException {
		Transaction trx = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	        
			if (pendingRequest == null) {
				return null;
			}				
			this.getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequest.getName());

			//Arrange for a transaction
			trx = session.beginTransaction();
			pendingRequest.setRequestStatus(requestStatus);
			pendingRequest.setCurrentJobId(jobId);

			session.update(pendingRequest);
			 // Commit and close the session	
			DataAccessHelper.commitHibernateTrx(trx);			
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			//If an exception occurred anywhere during the "unit of work", rollback the changes
			 try {
				 DataAccessHelper.handleSessionException (trx);
			 }
			 catch (Exception ee) {
				 this.getLogger().severe("Session EXCEPTION:  "+ ee.getMessage());
			 }
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = {pendingRequest.getName()};
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.updatePendingRequestStatus", vargs, e, bsession);		
			}
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				// pendingRequest can be null here, because the early null return still runs this
				// finally block.
				Object[] vargs = {pendingRequest == null ? "" : pendingRequest.getName()};
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.updatePendingRequestStatus", vargs, e, bsession);
			}
		}
		
		this.getLogger().log(Level.INFO, "Exit");
		return pendingRequest;
	}

	/**
	 * Returns null when either the detail or the item is null. The transaction is committed at the
	 * end and rolled back through handleSessionException on failure.
	 */
	public PendingRequestItemCompare comparePendingRequestItem(BpendingRequestDetail pendingRequestDetail, 
			CustomRepositoryItem item, 
			Bsession bsession) throws CatalogException {
		Transaction trx = null;
		PendingRequestItemCompare priCompare = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
	        
			if (pendingRequestDetail == null) {
				return priCompare;
			}				
			if (item == null) {
				return priCompare;
			}				
			this.getLogger().log(Level.INFO, "Enter - pendingRequest: " + pendingRequestDetail.getPendingRequestDetailId());

			//Arrange for a transaction
			trx = session.beginTransaction();
			// A missing parent request leaves the date null instead of failing the whole
			// comparison.
			Timestamp effectiveDate = null;
			try {
				effectiveDate = pendingRequestDetail.getBpendingRequest().getEffectiveDate();
			} catch (Exception ex) {
				//continue on
			}
			Timestamp expiteDate = null;
			try {
				expiteDate = pendingRequestDetail.getBpendingRequest().getExpirationDate();
			} catch (Exception ex) {
				//continue on
			}
			priCompare = new PendingRequestItemCompare(item, pendingRequestDetail);
			ArrayList<PendingRequestItemCompareValue> compareValueList = new ArrayList<PendingRequestItemCompareValue>();
			priCompare.setAppliedStatusCode(pendingRequestDetail.getAppliedStatusCode());
			Set<BpendingRequestAttr> requestDetailAttrSet = pendingRequestDetail.getBpendingRequestAttrs();
			// A null or empty attribute set still yields an empty compare list, never a null one.
			if (requestDetailAttrSet != null && requestDetailAttrSet.size() > 0) {
				String systemName = "";
				BpendingRequestAttr requestAttr = null;
				Iterator<BpendingRequestAttr> attrIter = requestDetailAttrSet.iterator();
				while (attrIter.hasNext()) {
					requestAttr = attrIter.next();
					BformatAttr formatAttr = requestAttr.getBformatAttr();
					// The item map is keyed by "F_" plus the format attribute id, so id 42 gives
					// "F_42".
					systemName = "F_"+formatAttr.getFormatAttrId().intValue();
					CustomFormatAttrValue cfav = item.getItemMap().get(systemName);
					// An attribute absent from the item compares as an empty string, not null.
					String currentValue = "";
					if (cfav != null) {
						currentValue = cfav.getValue();
					}
					PendingRequestItemCompareValue priCompareValue = new PendingRequestItemCompareValue();
					priCompareValue.setAttrDisplayName(formatAttr.getName());
					priCompareValue.setAttrSystemName(systemName);
					priCompareValue.setCurrentValue(currentValue);
					priCompareValue.setPendingValue(requestAttr.getPendingValue());
					priCompareValue.setPendingValueDate(effectiveDate);
					priCompareValue.setRevertValue(requestAttr.getRevertValue());
					priCompareValue.setRevertValueDate(expiteDate);
					compareValueList.add(priCompareValue);
				}
			}
			priCompare.setCompareValueList(compareValueList);
			 // Commit and close the session	
			DataAccessHelper.commitHibernateTrx(trx);			
		} catch (Exception e) {
			this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			//If an exception occurred anywhere during the "unit of work", rollback the changes
			 try {
				 DataAccessHelper.handleSessionException (trx);
			 }
			 catch (Exception ee) {
				 this.getLogger().severe("Session EXCEPTION:  "+ ee.getMessage());
			 }
			// A CatalogException is rethrown as is, so its own message key is kept. Any other
			// exception is wrapped under the compare key.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object[] vargs = {pendingRequestDetail == null ? "" : pendingRequestDetail.getName()};
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.comparePendingRequestItem", vargs, e, bsession);		
			}
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				this.getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {pendingRequestDetail == null ? "" : pendingRequestDetail.getName()};
				throw new CatalogException("pendingRequest.facade", "pendingRequest.facade.error.comparePendingRequestItem", vargs, e, bsession);
			}
		}
		
		this.getLogger().log(Level.INFO, "Exit");
		return priCompare;
	}

	/**
	 * Never throws. Any failure is logged and reported as false.
	 */
	public boolean callWorkFlow (int action, BpendingRequest pendingRequest, Bsession bsession,
			Map<String, String> workflowPropMap){
		HashMap<String, String> propertyMap = new HashMap<String, String>();
		try
	    {
	      MasterDetailObject repositoryMDO = RepositoryFacade.getInstance().getMasterDetail(pendingRequest.getRepositoryId(), bsession);
	      
	      propertyMap.put("pendingRequestId", pendingRequest.getPendingRequestId().toString());
	      propertyMap.put("pendingRequestName", pendingRequest.getName());
	      // A null indicator is sent to the workflow as an empty string.
	      if (pendingRequest.getApprovalRequiredInd() == null)
	    	  propertyMap.put("approvalRequiredInd", "");
	      else
	    	  propertyMap.put("approvalRequiredInd", pendingRequest.getApprovalRequiredInd().toString());
	      
			// Caller entries are copied after the built-in keys, so a caller key such as
			// pendingRequestId overrides the value set above.
			Iterator<Map.Entry<String, String>> wfPropIter = workflowPropMap.entrySet().iterator();
			Map.Entry<String, String> e = null;
			while (wfPropIter.hasNext()) {
				e = wfPropIter.next();
				propertyMap.put(e.getKey(), e.getValue());
			}
	      
	      return WorkFlowFacade.getInstance().initiateRepositoryWorkFlowForItemPendingChange(repositoryMDO, action, propertyMap, bsession);
	    }
	    catch (Exception ex)
	    {	      
	    	this.getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
	    	this.getLogger().log(Level.SEVERE, " - EXCEPTION: " + ex.getMessage(), ex);
	    }
		return false;
	}	

	public List<BpendingRequest> getReadyPendingRequestList(Bsession bsession, boolean getPending) throws CatalogException {
		if (bsession != null)
			getLogger().fine("Enter with: session" + bsession.getSessionId());
		
		List<BpendingRequest> retList = null;
		CustomHibernateSession chSession = null;
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			

			ArrayList<SearchCriteria> searchCriteriaList = null;
			SearchCriteria searchCriteria = null; 				
									
			// True selects requests due to take effect: no current job, effective date reached, no
			// approval needed, and a detail with appliedStatusCode 0 that has at least one
			// attribute, because the inner join on attrs drops details without them. False selects
			// expired requests with a detail at appliedStatusCode 2 and does not test
			// currentJobId.
			if (getPending){
				// The joins return one row per detail and attribute, so distinct is needed to get
				// each request only once.
				StringBuffer sql = new StringBuffer("select distinct pr from ");
				sql.append("BpendingRequest pr join pr.bpendingRequestDetails prd ");
				sql.append("join prd.bpendingRequestAttrs pra ");
				sql.append("WHERE pr.currentJobId is null and pr.effectiveDate <= :myDate AND ");
				sql.append("(pr.approvalRequiredInd is null OR pr.approvalRequiredInd = 0) AND ");
				sql.append("prd.appliedStatusCode = 0");
				sql.append(" order by pr.effectiveDate");

				getLogger().fine(" effective sql = "+sql);
				Query query = session.createQuery(sql.toString());
				// The cutoff is the current time at query execution, so a date equal to now counts
				// as reached.
				query.setParameter("myDate", new Date());
				getLogger().fine(" effective -  current date = "+new Date());
				retList = query.list();
			}
			else{
				StringBuffer sql = new StringBuffer("select distinct pr from ");
				sql.append("BpendingRequest pr join pr.bpendingRequestDetails prd ");
				sql.append("WHERE pr.expirationDate <= :myDate AND ");
				sql.append("(pr.approvalRequiredInd is null OR pr.approvalRequiredInd = 0) AND ");
				sql.append("prd.appliedStatusCode = 2");
				sql.append(" order by pr.effectiveDate");

				getLogger().fine(" expiration sql = "+sql);
				Query query = session.createQuery(sql.toString());
				query.setParameter("myDate", new Date());
				getLogger().fine(" expiration -  current date = "+new Date());
				retList = query.list();
			}
			if (retList != null && retList.size() > 0) {				
				getLogger().fine(" retList size = "+retList.size());
				Iterator<BpendingRequest> iterator = null;
				List<BpendingRequest> readyPendingRequestList = new ArrayList<BpendingRequest>();
				BpendingRequest pendingRequest = null;
				iterator = retList.iterator();
				// The approval indicator is checked again in memory. A request is returned only if
				// queries by its id find at least one detail and at least one repository.
				while(iterator.hasNext()){
					pendingRequest = iterator.next();
					//pendingRequest must not have ApprovalRequiredInd set or set to 0 to be ready for effective pr job
					if (pendingRequest.getApprovalRequiredInd() == null || 
						pendingRequest.getApprovalRequiredInd().longValue() == 0L){						
						getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " ApprovalRequiredInd is null or 0 ");
						// need to know if the pendingRequest has requestDetails
						searchCriteriaList = new ArrayList<SearchCriteria>();
						searchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
						searchCriteriaList.add(searchCriteria);				
						List<BpendingRequestDetail> requestDetailList = DataAccessHelper.executeQuery(bsession, session, 
								new BpendingRequestDetail(), searchCriteriaList, null);
						if (requestDetailList != null && requestDetailList.size() > 0) {
							getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " requestDetailList size = "+requestDetailList.size());
							//need to know if the pendingRequest has requestRepos
							searchCriteriaList = new ArrayList<SearchCriteria>();
							searchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
							searchCriteriaList.add(searchCriteria);				
							List<BpendingRequestRepo> requestRepoList = DataAccessHelper.executeQuery(bsession, session, 
									new BpendingRequestRepo(), searchCriteriaList, null);
							if (requestRepoList != null && requestRepoList.size() > 0) {
								getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " requestRepoList size = "+requestRepoList.size());
								//need to add the requestRepoList to the pendingRequest
								Set<BpendingRequestRepo> pendingRequestRepos = new HashSet<BpendingRequestRepo>();
								pendingRequestRepos.addAll(requestRepoList);
								// Replaces the request's repository collection with the query
								// result, as a new set.
								pendingRequest.setBpendingRequestRepos(pendingRequestRepos);
								readyPendingRequestList.add(pendingRequest);
								if (getPending)
									getLogger().fine("pendingRequest name "+pendingRequest.getName()+" ready for effective PR job");
								else
									getLogger().fine("pendingRequest name "+pendingRequest.getName()+" ready for revert PR job");
							}
							else{
								getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " requestRepoList size is 0 ");
							}
						}
						else{
							getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " requestDetailList is empty");
							if (getPending)
								getLogger().fine("pendingRequest name "+pendingRequest.getName()+" not valid for effective PR job");
							else
								getLogger().fine("pendingRequest name "+pendingRequest.getName()+" not valid for revert PR job");
						}
					}
					else{
						getLogger().fine(" pendingRequest name=" + pendingRequest.getName() + " ApprovalRequiredInd = "+pendingRequest.getApprovalRequiredInd().longValue());
					}
				}
				return readyPendingRequestList;
			}
			else{
				getLogger().fine(" retList size is 0");
			}
				
		} catch (Exception e) {
			this.getLogger().severe(e);
		} finally {
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				Object[] vargs = {};
				throw new CatalogException("pendingRequest.facade", "jobs.facade.error.getJobList", vargs, e, bsession);
			}
		}		
		// Reached both when no rows match and after a logged exception.
		return new ArrayList<BpendingRequest>();
	}	

    /**
     * Loads the pending requests of a job that are due to be applied (or expired) now.
     *
     * @param bsession   the session
     * @param getPending true to load requests to make effective, false to load requests to expire
     * @param jobId      the job id
     * @return the requests with their details and attributes
     */
    public List<BpendingRequest> getPendingRequestJobToApplyList(Bsession bsession, boolean getPending, Long jobId) throws CatalogException {

        if (bsession != null) {
            getLogger().fine(new StringBuilder("Enter with: session").append(bsession.getSessionId()).toString());
        }

        java.sql.PreparedStatement pst = null;
        ResultSet rs = null;

        List<BpendingRequest> requestList = null;

        CustomDbConnection customConnection = null;

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // The appended text starts with a bare condition, so the base query must end where a
            // condition can follow.
            String sqlStr = PENDING_REQ_QUERY_1;

            // Only the date comparison uses a placeholder. The status and, below, the job id are
            // written into the SQL text, so parameter 1 is always the current time.
            if (getPending) {
                sqlStr += " pr.request_status" + " = " + 4
                        + " and pr." + "EFFECTIVE_DATE" + "<=?";
            } else {
                sqlStr += " pr.request_status" + " = " + 5
                        + " and pr." + "EXPIRATION_DATE" + "<=?";
            }
            // A null and a 0 approval indicator are both treated as "no approval needed". A null
            // jobId fails here and is rethrown as CatalogException.
            sqlStr += " and  ("
                    + "pr." + "APPROVAL_REQUIRED_IND" + " is  null "
                    + " or "
                    + " pr." + "APPROVAL_REQUIRED_IND" + " = 0) and pr.current_job_id = " + jobId.longValue();

            // Rows come back oldest due date first. The LinkedHashMap below keeps that order in
            // the returned list.
            if (getPending) {
                sqlStr += " order by pr." + "EFFECTIVE_DATE";
            } else {
                sqlStr += " order by pr." + "EXPIRATION_DATE";
            }

            pst = conn.prepareStatement(sqlStr);
            Timestamp itemAsOfTime = DateUtility.dateToTimestamp(DateUtility.getNow());
            pst.setTimestamp(1, itemAsOfTime);
            rs = pst.executeQuery(); // execute query

            LinkedHashMap<Long, BpendingRequest> reqHash = new LinkedHashMap<Long, BpendingRequest>();
            HashMap<Long, HashMap<Long, BpendingRequestRepo>> reqRepoHash = new HashMap<Long, HashMap<Long, BpendingRequestRepo>>();
            HashMap<Long, HashMap<Long, BpendingRequestDetail>> reqDetailHash = new HashMap<Long, HashMap<Long, BpendingRequestDetail>>();
            // Attribute sets are keyed by detail id, not request id. Detail ids must therefore be
            // unique across all requests in the result.
            HashMap<Long, HashSet<BpendingRequestAttr>> reqAttrHash = new HashMap<Long, HashSet<BpendingRequestAttr>>();


            // there can be more than one row returned for a single pending request
            while (rs.next()) {  // process results one row at a time

                // create or get request
                Long reqId = new Long(rs.getLong("PENDING_REQUEST_ID"));
                BpendingRequest pendingReq = reqHash.get(reqId);
                if (pendingReq == null) {
                    pendingReq = new BpendingRequest();
                    reqHash.put(reqId, pendingReq);
                    pendingReq.setPendingRequestId(reqId);
                    pendingReq.setRepositoryId(new Long(rs.getLong("MASTER_REPOSITORY_ID")));
                    pendingReq.setEffectiveDate(rs.getTimestamp("EFFECTIVE_DATE"));
                    pendingReq.setExpirationDate(rs.getTimestamp("EXPIRATION_DATE"));
                }

                // create or get request repository
                HashMap<Long, BpendingRequestRepo> repoHash = reqRepoHash.get(reqId);
                if (repoHash == null) {
                    repoHash = new HashMap<Long, BpendingRequestRepo>();
                    reqRepoHash.put(reqId, repoHash);
                }
                Long reqRepoId = new Long(rs.getLong("PENDING_REQUEST_REPO_ID"));
                BpendingRequestRepo pendingRepo = repoHash.get(reqRepoId);
                if (pendingRepo == null) {
                    pendingRepo = new BpendingRequestRepo();
                    repoHash.put(reqRepoId, pendingRepo);
                }
                // These fields are reassigned on every row of the same repo entry, and the master
                // repository is fetched again each time.
                pendingRepo.setPendingRequestRepoId(reqRepoId);
                Long thisRepoId = new Long (rs.getLong("MASTER_REPOSITORY_ID"));
                BmasterRepository mr = repositoryFacade.getMasterRepositoryLite(thisRepoId, bsession);
                pendingRepo.setBmasterRepository(mr);
                pendingRepo.setBpendingRequest(pendingReq);

                // create or get request detail
                HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get(reqId);
                if (detailHash == null) {
                    detailHash = new HashMap<Long, BpendingRequestDetail>();
                    reqDetailHash.put(reqId, detailHash);
                }
                Long reqDetailId = new Long(rs.getLong("PENDING_REQUEST_DETAIL_ID"));
                BpendingRequestDetail pendingDetail = detailHash.get(reqDetailId);
                if (pendingDetail == null) {
                    pendingDetail = new BpendingRequestDetail();
                    detailHash.put(reqDetailId, pendingDetail);
                }
                // Detail fields are rewritten on every attribute row of the detail; all rows of
                // one detail carry the same values.
                pendingDetail.setPendingRequestDetailId(reqDetailId);
                pendingDetail.setItemId(new Long(rs.getLong("ITEM_ID")));
                pendingDetail.setAppliedStatusCode(new Long(rs.getLong("APPLIED_STATUS_CODE")));
                pendingDetail.setHasErrorInd(new Long(rs.getLong("HAS_ERROR_IND")));

                // create request attrs
                HashSet<BpendingRequestAttr> reqAttrSet = reqAttrHash.get(reqDetailId);
                if (reqAttrSet == null) {
                    reqAttrSet = new HashSet<BpendingRequestAttr>();
                    reqAttrHash.put(reqDetailId, reqAttrSet);
                }

                // A new attribute object is made for every row, one per joined attribute.
                BpendingRequestAttr pendingAttr = new BpendingRequestAttr();
                pendingAttr.setPendingRequestAttrId(new Long(rs.getLong("PENDING_REQUEST_ATTR_ID")));
                pendingAttr.setRevertValue(rs.getString("REVERT_VALUE"));
                pendingAttr.setPendingValue(rs.getString("PENDING_VALUE"));
                pendingAttr.setRevertValueAllLanguages(rs.getString("REVERT_VALUE_ALL_LANGUAGES"));
                pendingAttr.setPendingValueAllLanguages(rs.getString("PENDING_VALUE_ALL_LANGUAGES"));
                pendingAttr.setCalculaton(rs.getString("CALCULATON"));
                pendingAttr.setTypeCode(new Long(rs.getLong("TYPE_CODE")));
                pendingAttr.setBpendingRequestDetail(pendingDetail);

                Long formatAttrId = new Long(rs.getLong("FORMAT_ATTR_ID"));
                pendingAttr.setBformatAttr(fmtAttrManager.getFormatAttrObj(formatAttrId));

                reqAttrSet.add(pendingAttr);
                reqAttrHash.put(reqDetailId, reqAttrSet);
            }

            // associate details and attributes
            Iterator<Long> iter = reqHash.keySet().iterator();
            while (iter.hasNext()) {
                // each key is a pending request
                Long reqId = iter.next();

                // get pending request
                BpendingRequest req = reqHash.get(reqId);

                // get details for this request
                HashMap<Long, BpendingRequestDetail> detailHash = reqDetailHash.get(reqId);
                if (detailHash != null) {
                    req.setBpendingRequestDetails(new HashSet<BpendingRequestDetail>(detailHash.values()));
                    Iterator<Long> detailIter = detailHash.keySet().iterator();
                    while (detailIter.hasNext()) {
                        // each key is a pending request Detail
                        Long reqDetailId = detailIter.next();

                        BpendingRequestDetail detail = detailHash.get(reqDetailId);
                        if (detail != null) {
                            detail.setBpendingRequest(req);
                            // Every detail came from a row that also carried an attribute, so each
                            // has a set here.
                            detail.setBpendingRequestAttrs(reqAttrHash.get(reqDetailId));
                        }
                    }
                }
            }

            requestList = new ArrayList<BpendingRequest>(reqHash.values());

            return requestList;
        } catch (Exception e) {
            getLogger().severe(e);
            Object vargs[] = new Object[0];
            throw new CatalogException("pendingRequest.facade", "jobs.facade.error.getJobList", vargs, e, bsession);
        } finally {
            //Close statement
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }

            try {
                if (pst != null) {
                    pst.close();
                }
            } catch (Exception e) {
            }

            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }
    }

    public ArrayList<PendingRequestExportObj> getPendingRequestCompleteListByRequestDetailId(Bsession bsession, Long repositoryId, ArrayList<Long> requestDetailIdList, HashMap<Long, BformatAttr> pkeyMap) throws CatalogException {

        if (bsession != null) {
            getLogger().fine(new StringBuilder("Enter with: session").append(bsession.getSessionId()).toString());
        }

        java.sql.PreparedStatement pst = null;
        ResultSet rs = null;

        ArrayList<PendingRequestExportObj> requestList = null;

        CustomDbConnection customConnection = null;

        // An empty or null id list returns null, not an empty list, so callers must check for
        // null. Without this guard the IN clause below would be "IN ()".
        if (requestDetailIdList == null || requestDetailIdList.size() == 0) {
            return null;
        }

        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // set to read uncommitted (SQL Server)
            if (DataAccessHelper.isSQLServer)
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

            String sqlStr = "select pr.PENDING_REQUEST_ID,pr.REPOSITORY_ID,pr.NAME,pr.CREATED_BY,u.LOGIN,pr.EFFECTIVE_DATE,pr.EXPIRATION_DATE,pr.REQUEST_TYPE,pr.APPROVAL_REQUIRED_IND,pr.REQUEST_STATUS,prd.PENDING_REQUEST_DETAIL_ID,prd.ITEM_ID";


            // Each key of pkeyMap becomes the alias suffix of one snapshot column. For example, {1
            // -> attr 12, 2 -> attr 40} adds ",s.F_12 as pkey1,s.F_40 as pkey2". The reads below
            // always take pkey1 and take pkey2..pkey5 only by pkeyMap.size(), so keys must run
            // 1..n with a non-null attribute at 1. Keys above 5 are selected but never read.
            Iterator<Long> iterator = pkeyMap.keySet().iterator();
            while (iterator.hasNext()) {
                Long pkeySeq = iterator.next();
                BformatAttr formatAttr = pkeyMap.get(pkeySeq);
                if (formatAttr != null) {
                    sqlStr += ",s.F_" + formatAttr.getFormatAttrId() + " as pkey" + pkeySeq;
                }
            }

            sqlStr += ",prd.APPROVAL_IND,prd.APPLIED_STATUS_CODE,prd.HAS_ERROR_IND,pra.PENDING_REQUEST_ATTR_ID,pra.FORMAT_ATTR_ID,fa.NAME AS attrName,pra.PENDING_VALUE,pra.REVERT_VALUE,pra.calculaton as CALCULATON,pra.TYPE_CODE,pra.REVERT_VALUE_ALL_LANGUAGES,pra.PENDING_VALUE_ALL_LANGUAGES";

            // The snapshot table name is built from the repository id, e.g. 7 gives B_SNAPSHOT_7.
            // The inner join drops details whose item has no snapshot row. The outer join to
            // B_USER keeps requests whose creator has no user row, leaving LOGIN null.
            sqlStr += " FROM B_PENDING_REQUEST AS pr INNER JOIN B_PENDING_REQUEST_DETAIL AS prd  ON pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID INNER JOIN B_PENDING_REQUEST_ATTR AS pra ON prd.PENDING_REQUEST_DETAIL_ID = pra.PENDING_REQUEST_DETAIL_ID INNER JOIN B_SNAPSHOT_"
                    + repositoryId
                    + " AS s ON prd.ITEM_ID = s.ITEM_ID INNER JOIN B_FORMAT_ATTR AS fa ON "
                    + "pra.FORMAT_ATTR_ID = fa.FORMAT_ATTR_ID LEFT OUTER JOIN  B_USER AS u ON pr.CREATED_BY = u.USER_ID";

            // One placeholder per id, e.g. three ids give "IN (?,?,?)". They are bound in list
            // order below, starting at index 1.
            sqlStr += " WHERE prd.PENDING_REQUEST_DETAIL_ID IN (";
            for (int i = 0; i < requestDetailIdList.size(); i++) {
                if (i > 0) {
                    sqlStr += ",";
                }
                sqlStr += "?";
            }
            // Rows of one detail are adjacent, with its attributes sorted by name.
            sqlStr += ") ORDER BY prd.PENDING_REQUEST_DETAIL_ID, attrName";

            getLogger().log(Level.FINE, "query: " + sqlStr);

            pst = conn.prepareStatement(sqlStr);
            Iterator<Long> it = requestDetailIdList.iterator();
            for (int i = 0; i < requestDetailIdList.size(); i++) {
                if (it.hasNext()) {
                    Long id = it.next();
                    pst.setLong((i + 1), id);
                }
            }
            rs = pst.executeQuery(); // execute query

            if (rs != null) {

                requestList = new ArrayList<PendingRequestExportObj>();
                long longVal;
                Timestamp timestampVal;
                String stringVal;

                // there can be more than one row returned for a single pending request
                while (rs.next()) {  // process results one row at a time

                    // One export object per row, i.e. per attribute. Request and detail fields
                    // repeat on every row of the same detail and are not grouped.
                    PendingRequestExportObj obj = new PendingRequestExportObj();

                    // getLong and similar return 0 or null for SQL NULL, so wasNull decides
                    // whether to set the field. A NULL column leaves the field at its default.
                    longVal = rs.getLong("PENDING_REQUEST_ID");
                    if (!rs.wasNull()) {
                        obj.setPendingRequestId(new Long(longVal));
                    }
                    stringVal = rs.getString("NAME");
                    if (!rs.wasNull()) {
                        obj.setRequestName(stringVal);
                    }
                    longVal = rs.getLong("CREATED_BY");
                    if (!rs.wasNull()) {
                        obj.setCreatedBy(new Long(longVal));
                    }
                    stringVal = rs.getString("LOGIN");
                    if (!rs.wasNull()) {
                        obj.setCreatedByStr(stringVal);
                    }
                    timestampVal = rs.getTimestamp("EFFECTIVE_DATE");
                    if (!rs.wasNull()) {
                        obj.setEffectiveDate(timestampVal);
                    }
                    timestampVal = rs.getTimestamp("EXPIRATION_DATE");
                    if (!rs.wasNull()) {
                        obj.setExpireDate(timestampVal);
                    }
                    longVal = rs.getLong("REQUEST_TYPE");
                    if (!rs.wasNull()) {
                        obj.setRequestType(new Long(longVal));
                    }
                    longVal = rs.getLong("APPROVAL_REQUIRED_IND");
                    if (!rs.wasNull()) {
                        obj.setApprovalRequiredInd(new Long(longVal));
                    }
                    longVal = rs.getLong("REQUEST_STATUS");
                    if (!rs.wasNull()) {
                        obj.setRequestStatus(new Long(longVal));
                    }


                    longVal = rs.getLong("PENDING_REQUEST_DETAIL_ID");
                    if (!rs.wasNull()) {
                        obj.setPendingRequestDetailId(new Long(longVal));
                    }
                    longVal = rs.getLong("ITEM_ID");
                    if (!rs.wasNull()) {
                        obj.setItemId(new Long(longVal));
                    }
                    stringVal = rs.getString("pkey1");
                    if (!rs.wasNull()) {
                        obj.setPkey1(stringVal);
                    }
                    if (pkeyMap.size() >= 2) {
                        stringVal = rs.getString("pkey2");
                        if (!rs.wasNull()) {
                            obj.setPkey2(stringVal);
                        }
                    }
                    if (pkeyMap.size() >= 3) {
                        stringVal = rs.getString("pkey3");
                        if (!rs.wasNull()) {
                            obj.setPkey3(stringVal);
                        }
                    }
                    if (pkeyMap.size() >= 4) {
                        stringVal = rs.getString("pkey4");
                        if (!rs.wasNull()) {
                            obj.setPkey4(stringVal);
                        }
                    }
                    if (pkeyMap.size() >= 5) {
                        stringVal = rs.getString("pkey5");
                        if (!rs.wasNull()) {
                            obj.setPkey5(stringVal);
                        }
                    }
                    longVal = rs.getLong("APPROVAL_IND");
                    if (!rs.wasNull()) {
                        obj.setApprovalInd(new Long(longVal));
                    }
                    longVal = rs.getLong("APPLIED_STATUS_CODE");
                    if (!rs.wasNull()) {
                        obj.setAppliedStatusCode(new Long(longVal));
                    }
                    longVal = rs.getLong("HAS_ERROR_IND");
                    if (!rs.wasNull()) {
                        obj.setHasErrorInd(new Long(longVal));
                    }

                    longVal = rs.getLong("PENDING_REQUEST_ATTR_ID");
                    if (!rs.wasNull()) {
                        obj.setPendingRequestAttrId(new Long(longVal));
                    }
                    longVal = rs.getLong("FORMAT_ATTR_ID");
                    if (!rs.wasNull()) {
                        obj.setFormatAttrId(new Long(longVal));
                    }
                    stringVal = rs.getString("attrName");
                    if (!rs.wasNull()) {
                        obj.setAttrName(stringVal);
                    }
                    stringVal = rs.getString("PENDING_VALUE");
                    if (!rs.wasNull()) {
                        obj.setPendingValue(stringVal);
                    }
                    stringVal = rs.getString("REVERT_VALUE");
                    if (!rs.wasNull()) {
                        obj.setRevertValue(stringVal);
                    }
                    stringVal = rs.getString("PENDING_VALUE_ALL_LANGUAGES");
                    if (!rs.wasNull()) {
                        obj.setPendingValueAllLanguages(stringVal);
                    }
                    stringVal = rs.getString("REVERT_VALUE_ALL_LANGUAGES");
                    if (!rs.wasNull()) {
                        obj.setRevertValueAllLanguages(stringVal);
                    }
                    stringVal = rs.getString("CALCULATON");
                    if (!rs.wasNull()) {
                        obj.setCalculation(stringVal);
                    }
                    longVal = rs.getLong("TYPE_CODE");
                    if (!rs.wasNull()) {
                        obj.setTypeCode(new Long(longVal));
                    }

                    requestList.add(obj);
                }
            }
            return requestList;
        } catch (Exception e) {
            getLogger().severe(e);
            // The repository id is passed as the message argument, unlike the other load method.
            Object vargs[] = new Object[1];
            vargs[0] = repositoryId;
            throw new CatalogException("pendingRequest.facade", "jobs.facade.error.getJobList", vargs, e, bsession);
        } finally {
            //Close statement
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }

            try {
                if (pst != null) {
                    pst.close();
                }
            } catch (Exception e) {
            }

            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Finds the attribute of a detail that targets the given format attribute. Attributes without
     * a format attribute are skipped. If several match, the last one iterated wins. Null inputs or
     * no match give null.
     */
    public BpendingRequestAttr getPendingRequestAttrForAttr(Long fmtAttrId, BpendingRequestDetail prd) throws Exception {
        BpendingRequestAttr returnVal = null;
        if (fmtAttrId != null && prd != null && prd.getBpendingRequestAttrs() != null) {
            Iterator<BpendingRequestAttr> attrIter = prd.getBpendingRequestAttrs().iterator();
            while (attrIter.hasNext()) {
                BpendingRequestAttr pra = attrIter.next();
                BformatAttr fa = pra.getBformatAttr();
                if (fa == null) {
                    continue;
                }
                if (fa.getFormatAttrId().intValue() == fmtAttrId.intValue()) {
                    returnVal = pra;
                }
            }
            return returnVal;
        } else {
            return null;
        }
    }

    /**
     * Copies the values of a detail's attributes into the item map. An effective change uses
     * pending values; an expiration uses revert values. Null inputs leave the item untouched.
     */
    public void updateItemWithPendingRequest(CustomRepositoryItem cri, BpendingRequestDetail prd, boolean isEffectiveChange) throws Exception {
        if (cri != null && prd != null && prd.getBpendingRequestAttrs() != null) {
            HashMap<String, CustomFormatAttrValue> itemMap = cri.getItemMap();
            Iterator<BpendingRequestAttr> attrIter = prd.getBpendingRequestAttrs().iterator();
            while (attrIter.hasNext()) {
                BpendingRequestAttr pra = attrIter.next();
                BformatAttr fa = pra.getBformatAttr();
                if (fa == null) {
                    continue;
                }
                // The item map key is "F_" plus the format attribute id, e.g. id 42 gives "F_42".
                String faSystemName = "F_" + fa.getFormatAttrId().intValue();
                CustomFormatAttrValue cfav = itemMap.get(faSystemName);
                if (cfav == null) {
                    // A missing entry is created with an empty value so the new value can be set
                    // on it.
                    cfav = new CustomFormatAttrValue(faSystemName, "");
                    itemMap.put(faSystemName, cfav);
                }
                if (isEffectiveChange) {
                    // effective change, so use pending value
                    cfav.setValue(pra.getPendingValue());
                    if (pra.getPendingValueAllLanguages() != null && pra.getPendingValueAllLanguages().length() > 0) {
                        updateItemMapWithMultiLanguageValues(faSystemName, itemMap, pra.getPendingValueAllLanguages());
                    }
                } else {
                    // expire, so use prior value
                    cfav.setValue(pra.getRevertValue());
                    if (pra.getRevertValueAllLanguages() != null && pra.getRevertValueAllLanguages().length() > 0) {
                        updateItemMapWithMultiLanguageValues(faSystemName, itemMap, pra.getRevertValueAllLanguages());
                    }
                }
            }
        } else {
            return;
        }
    }

    /**
     * The XML is turned into JSON, and each top-level key becomes a language suffix, e.g. "F_42"
     * and "fr" give "F_42_fr". A parse or read error propagates after earlier entries, including
     * those of earlier attributes, have already been written.
     */
    private void updateItemMapWithMultiLanguageValues(String faSystemName, HashMap<String, CustomFormatAttrValue> itemMap, String mlValues) throws Exception {
        JSONObject allLangJSON = XML.toJSONObject(mlValues);
        Iterator<String> iter = allLangJSON.keys();
        while (iter.hasNext()) {
            String key = iter.next().toString();
            String value = allLangJSON.getString(key);
            String valueStr = value.toString();
            // faSystemName is already in the form F_999, so append "_" and the key
            String mlFaSystemName = faSystemName + "_" + key;
            CustomFormatAttrValue mlCfav = itemMap.get(mlFaSystemName);
            if (mlCfav == null) {
                mlCfav = new CustomFormatAttrValue(mlFaSystemName, "");
                itemMap.put(mlFaSystemName, mlCfav);
            }
            // and overwrite the value
            mlCfav.setValue(valueStr);
        }
    }

	/**
	 * Retrieves a pending date hash ({@literal <Timestamp, TreeMap<Long, BpendingRequest>>}) for a list of pending requests and an item as of date .
	 *
	 * This hash is built for pending requests for a multiple items
	 * and to be applied based on an item as of date
	 * The objective of the hash is to sort pending requests by either effective date or expiration date
	 * and if they are duplicated (more than one pending requst having the same effective date)
	 * then sort based on the pending request IDs.
	 *
	 * @param pendingList the pending requests that has been retrieve for a list of items and repositories and an item as of date.
	 * @param itemAsOfDate The as of date to apply on the effective and expiration dates of the pending date.
	 *
	 * @return pendingHash the pending date hash ({@literal <Timestamp, TreeMap<Long, BpendingRequest>>}) which is the effective or expiration date and set of pending requests mapped with that date.
	 */
	public TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> retrievePendingDateHash(List<BpendingRequest> pendingList, Date itemAsOfDate) throws Exception {
		// Outer keys are action dates in ascending order, and inner maps order requests sharing a
		// date by ascending ID. Null or empty input gives an empty map, never null.
		TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> pendingHash = new TreeMap<Timestamp, TreeMap<Long, BpendingRequest>>();
        if (pendingList == null || pendingList.size() == 0) {
        	return pendingHash;
        }

        // The current time is read once, so every request in the list is compared against the same
        // instant.
        Date rightNow = new Date();
        Iterator<BpendingRequest> iter = pendingList.iterator();
        while (iter.hasNext()) {
        	BpendingRequest request = iter.next();

			Timestamp actDate = null;

			// Expiration takes priority over effective date, so each request is filed under at
			// most one date. Both dates must lie after the current time. Expiration must be
			// strictly before itemAsOfDate, while effective may equal it. Example: with now at day
			// 0 and as-of at day 30, effective day 10 and expiration day 20 file under day 20.
			// With expiration at day 30 the strict test fails, so the request files under day 10.
			// itemAsOfDate must not be null once any request has a future date, because compareTo
			// would throw.
			if ((request.getExpirationDate() != null) && (request.getExpirationDate().after(rightNow)) &&
					(request.getExpirationDate().compareTo(itemAsOfDate) < 0)) {
				actDate = request.getExpirationDate();
			} else if ((request.getEffectiveDate() != null) && (request.getEffectiveDate().after(rightNow)) &&
					(request.getEffectiveDate().compareTo(itemAsOfDate) <= 0)) {
				actDate = request.getEffectiveDate();
			}

			if (actDate != null) {
				TreeMap<Long, BpendingRequest> reqMap = pendingHash.get(actDate);
				if (reqMap == null) {
					reqMap = new TreeMap<Long, BpendingRequest>();
					pendingHash.put(actDate, reqMap);
				}
				// A second request with the same ID under the same date replaces the first.
				reqMap.put(request.getPendingRequestId(), request);
			}
        }
        return pendingHash;
	}

	/**
	 * Retrieves a pending date hash for a list of pending requests
	 *
	 * @param pendingList the pending requests that has been retrieve for a list of items and repositories.
	 *
	 * @return pending date hash which is the effective or expiration date and set of pending requests mapped with that date
	 */
	public TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> retrievePendingDateHash(List<BpendingRequest> pendingList) throws Exception {
		TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> pendingHash = new TreeMap<Timestamp, TreeMap<Long, BpendingRequest>>();
        if (pendingList == null || pendingList.size() == 0) {
        	return pendingHash;
        }

        Date rightNow = new Date();
        Iterator<BpendingRequest> iter = pendingList.iterator();
        while (iter.hasNext()) {
        	BpendingRequest request = iter.next();

			Timestamp actDate = null;

			// Same priority as the dated overload but with no as-of bound. Any future expiration
			// date is used, otherwise any future effective date. Requests with neither are left
			// out.
			if ((request.getExpirationDate() != null) && (request.getExpirationDate().after(rightNow))) {
				actDate = request.getExpirationDate();
			} else if ((request.getEffectiveDate() != null) && (request.getEffectiveDate().after(rightNow))) {
				actDate = request.getEffectiveDate();
			}

			if (actDate != null) {
				TreeMap<Long, BpendingRequest> reqMap = pendingHash.get(actDate);
				if (reqMap == null) {
					reqMap = new TreeMap<Long, BpendingRequest>();
					pendingHash.put(actDate, reqMap);
				}
				reqMap.put(request.getPendingRequestId(), request);
			}
        }
        return pendingHash;
	}

	/**
	 * Apply the pending value to a list of items based on the criteria from the input TextSearchConfig.
	 *
	 *
	 * @param itemList the list of items that is being applied to pending status.
	 * @param textSearchConfig for the custom search filter criteria to select of pending requests.
	 * @param bsession the session
	 *
	 * @throwsException
	 * 		 <ul>
	 *      <li>if there is an error when retrieving the pending details based on the criteria and list of item IDs.</li>
	 *      <li>if there is an error in applying the pending details to the request items.</li>
	 *      <li>if there is an exception <code>getPendingRequestListByItemIdListForSystemUser/getPendingRequestListByItemIdList</code> call.</li>
	 *      <li>if there is an exception <code>retrievePendingDateHash</code> call.</li>
	 *      <li>if there is an exception <code>updateItemWithPendingRequest</code> call.</li>
	 *      </ul>
	 */
	public void applyPendingValueToItemList(ArrayList<CustomRepositoryItem> itemList, BtextSearchConfig textSearchConfig, Bsession bsession) throws Exception {
		if ((itemList == null) || (itemList.size() == 0) || (textSearchConfig == null) || (textSearchConfig.getBtextSearchConfigAttrs() == null)) {
			return;
		}

		Set<BtextSearchConfigAttr> requestSearchAttrSet = new HashSet<BtextSearchConfigAttr>();
		Iterator<BtextSearchConfigAttr> iter = textSearchConfig.getBtextSearchConfigAttrs().iterator();
		Date itemAsOfDate = null;
		while (iter.hasNext()) {
			BtextSearchConfigAttr searchConfigAttr = iter.next();
			int searchType = 0;
			if (searchConfigAttr.getSearchTypeCode() != null) {
				searchType = searchConfigAttr.getSearchTypeCode().intValue();
			}
			// A null search type code is read as 0 and ignored. Codes -201 to -203 are passed on
			// as pending request criteria. Code -200 supplies the as-of date, and if several
			// attributes carry it, whichever is read last wins.
			switch (searchType) {
				// pending request search criteria
				case -203:
				case -202:
				case -201:
					requestSearchAttrSet.add(searchConfigAttr);
				break;
				// item as of date
				case -200:
					itemAsOfDate = DateUtility.getDateTimeDataForQuery(searchConfigAttr.getDefaultValue());
					break;
				default:
			}
		}
		// Without an as-of date nothing is applied. This also keeps null out of the date
		// comparisons in retrievePendingDateHash.
		if (itemAsOfDate == null) {
			return;
		}

		BtextSearchConfig requestSearchConfig = new BtextSearchConfig();
		requestSearchConfig.setBtextSearchConfigAttrs(requestSearchAttrSet);

		List<Long> itemIdList = new ArrayList<Long>();
		HashMap<Long, CustomRepositoryItem> itemHash = new HashMap<Long, CustomRepositoryItem>();
		Iterator<CustomRepositoryItem> iterItem = itemList.iterator();
		while (iterItem.hasNext()) {
			CustomRepositoryItem customItem = iterItem.next();
			itemIdList.add(customItem.getItemId());
			// If two items share an ID, only the later one in itemList is reachable through the
			// map and gets updated.
			itemHash.put(customItem.getItemId(), customItem);
		}

		List<BpendingRequest> pendingList = null;
		// bsession must not be null here. System users read pending requests through a separate
		// query method.
		if (DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
		    pendingList = getPendingRequestListByItemIdListForSystemUser(itemIdList, requestSearchConfig, itemAsOfDate, 0, true, bsession);
		} else {
		    pendingList = getPendingRequestListByItemIdList(itemIdList, requestSearchConfig, itemAsOfDate, 0, true, bsession);
		}
		if ((pendingList == null) || (pendingList.size() == 0)) {
			return;
		}

		TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> pendingHash = retrievePendingDateHash(pendingList, itemAsOfDate);

		// TreeMap iteration gives ascending action date, then ascending pending request ID within
		// one date, so updates reach the items in that order.
		Iterator<Timestamp> iterPH = pendingHash.keySet().iterator();
		while (iterPH.hasNext()) {
			Timestamp actionDate = iterPH.next();
			TreeMap<Long, BpendingRequest> reqMap = pendingHash.get(actionDate);
			Iterator<BpendingRequest> reqIter = reqMap.values().iterator();
			while (reqIter.hasNext()) {
				BpendingRequest request = reqIter.next();
				if (request.getBpendingRequestDetails() != null) {
					Iterator<BpendingRequestDetail> detailIter = request.getBpendingRequestDetails().iterator();
					while (detailIter.hasNext()) {
						BpendingRequestDetail detail = detailIter.next();
						CustomRepositoryItem item = itemHash.get(detail.getItemId());
						// Details for items outside itemList are skipped.
						if (item == null) {
							continue;
						}
						// The key equals the effective date only when the request was filed by it,
						// or when both dates coincide. A request with equal effective and
						// expiration dates is therefore applied as an effective change.
						if (actionDate.equals(request.getEffectiveDate())) {
							updateItemWithPendingRequest(item, detail, true);
						} else {
							updateItemWithPendingRequest(item, detail, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Apply the pending value to a list of items based on the criteria from the job's object set.
	 *
	 * @param itemList the list of items that is being applied to pending status.
	 * @param jobObjectSetId the ID for the job object set to populate a list of repository and item ID pairs.
	 * @param bsession the session
	 *
	 * @throwsException
	 * 		 <ul>
	 *       <li>if there is an exception <code>getPendingRequestListByItemIdListForSystemUser/getPendingRequestListByItemIdList</code> call.</li>
	 *       <li>if there is an exception <code>retrievePendingDateHash</code> call.</li>
	 *       <li>if there is an exception <code>updateItemWithPendingRequest</code> call.</li>
	 *       </ul>
	 */
	public void applyPendingValueToItemList(ArrayList<CustomRepositoryItem> itemList, Long jobObjectSetId, Bsession bsession) throws Exception {
		if ((itemList == null) || (itemList.size() == 0) || (jobObjectSetId == null)) {
			return;
		}

		List<Long> itemIdList = new ArrayList<Long>();
		HashMap<Long, CustomRepositoryItem> itemHash = new HashMap<Long, CustomRepositoryItem>();
		Iterator<CustomRepositoryItem> iterItem = itemList.iterator();
		while (iterItem.hasNext()) {
			CustomRepositoryItem customItem = iterItem.next();
			itemIdList.add(customItem.getItemId());
			itemHash.put(customItem.getItemId(), customItem);
		}

		List<BpendingRequest> pendingList = null;
		if (DataAccessHelper.isSystemUser(bsession.getBuser(), bsession)) {
		    pendingList = getPendingRequestListByItemIdListForSystemUser(itemIdList, jobObjectSetId, 0, true, bsession);
		} else {
		    pendingList = getPendingRequestListByItemIdList(itemIdList, jobObjectSetId, 0, true, bsession);
		}
		if ((pendingList == null) || (pendingList.size() == 0)) {
			return;
		}

		// Unlike the search-config overload, no as-of date limits which future requests are
		// applied.
		TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> pendingHash = retrievePendingDateHash(pendingList);

		Iterator<Timestamp> iterPH = pendingHash.keySet().iterator();
		while (iterPH.hasNext()) {
			Timestamp actionDate = iterPH.next();
			TreeMap<Long, BpendingRequest> reqMap = pendingHash.get(actionDate);
			Iterator<BpendingRequest> reqIter = reqMap.values().iterator();
			while (reqIter.hasNext()) {
				BpendingRequest request = reqIter.next();
				if (request.getBpendingRequestDetails() != null) {
					Iterator<BpendingRequestDetail> detailIter = request.getBpendingRequestDetails().iterator();
					while (detailIter.hasNext()) {
						BpendingRequestDetail detail = detailIter.next();
						CustomRepositoryItem item = itemHash.get(detail.getItemId());
						if (item == null) {
							continue;
						}
						if (actionDate.equals(request.getEffectiveDate())) {
							updateItemWithPendingRequest(item, detail, true); // effective change
						} else {
							updateItemWithPendingRequest(item, detail, false); // expiration change
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the Import Pending Request Temp Table, dropping it first if it exists.
	 *
	 * @param prTempTableName the name of the temp table
	 *
	 * @throws CatalogException
	 * 		 <ul>
	 *       <li>if there is an exception creating Temp PR table.</li>
	 *       </ul>
	 */
	public boolean createTempPendingImportTable(String prTempTableName, Bsession bsession) throws CatalogException
	{
	    CustomDbConnection customConnection = null;
	    Connection conn = null;

		try {
		    customConnection = new CustomDbConnection();
		    conn = customConnection.getConnection();

	        // The name is checked after the connection is opened. The finally block still releases
	        // the connection, and a null name returns false without logging Exit.
	        if (prTempTableName == null) {
	        	return false;
	        }
			getLogger().log(Level.INFO, "Enter - prTempTableName: " + prTempTableName);

			String ifExistsStr = "";
			// IF EXISTS is only added on PostgreSQL. On other databases, dropping a missing table
			// throws, and the empty catch below absorbs that so creation can proceed.
			if (DataAccessHelper.isPostgreSQL) {
			    ifExistsStr = " IF EXISTS ";
			}

			String maxStr = "";
			// Value columns are VARCHAR(MAX) on SQL Server and VARCHAR without a length elsewhere.
			// Every other VARCHAR column is capped at 255.
			if (DataAccessHelper.isSQLServer) {
			    maxStr = "(MAX)";
			}

			// drop the temp table if it exists
			String sql = "DROP TABLE "+ifExistsStr+prTempTableName;
			try {
				getLogger().log(Level.FINE, "\nDrop SQL Statement: " + sql);
	            PreparedStatement stmt = conn.prepareStatement(sql);
	            stmt.execute();
			} catch (Exception e) {}

			// create the temp table
			sql = "CREATE TABLE " + prTempTableName + " (";
			sql += "ID "+DataAccessHelper.convertColumnDataType("BIGINT")+" NOT NULL";
			sql += ",REPOSITORY_NAME "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",CHANGE_REQUEST_NAME "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",CREATED_BY_LOGIN "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",EFFECTIVE_DATE "+DataAccessHelper.convertColumnDataType("DATETIME")+" NULL";
			sql += ",ATTR_NAME "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",EXPIRATION_DATE "+DataAccessHelper.convertColumnDataType("DATETIME")+" NULL";
			sql += ",PKEY1 "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",PKEY2 "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",PKEY3 "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",PKEY4 "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",PKEY5 "+DataAccessHelper.convertColumnDataType("VARCHAR")+"(255) NULL";
			sql += ",ATTR_VALUE "+DataAccessHelper.convertColumnDataType("VARCHAR")+maxStr+" NULL";
			sql += ",ATTR_REVERT_VALUE "+DataAccessHelper.convertColumnDataType("VARCHAR")+maxStr+" NULL";
			sql += ",APPLIED_STATUS "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",ITEM_ID "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",FORMAT_ATTR_ID "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",REPOSITORY_ID "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",CREATED_BY "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",ERROR_IND "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",RequestId "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",RequestDetailId "+DataAccessHelper.convertColumnDataType("BIGINT")+" NULL";
			sql += ",USER_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",REPO_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",ATTR_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",ITEM_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",REQUEST_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",DETAIL_ERROR "+DataAccessHelper.convertColumnDataType("INTEGER")+" NULL";
			sql += ",PRIMARY KEY (ID))";
			getLogger().log(Level.FINE, "\nSQL Statement: " + sql);

			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.execute();

			// The drop and create are committed together here. On failure the catch block rolls
			// back instead.
			conn.commit();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				if (conn != null) {
				    conn.rollback();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}

			// CatalogException passes through unchanged. Anything else is wrapped, with the table
			// name as the message argument.
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object [] vargs = { prTempTableName };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.createandTempPendingImportTable", vargs, e, bsession);
			}
		} finally {
			// Closing errors are ignored so they cannot replace the result or the exception
			// already being thrown.
			try {
			    if (customConnection != null) {
			        customConnection.closeIfLocal();
			    }
			} catch (Exception e) {
				// Ignored
			}
		}
		getLogger().log(Level.INFO,"Exit");
		return true;
	}

	/**
	 * Delete the Import Pending Request Temp Table.
	 *
	 * @param prTempTableName the name of the temp table
	 *
	 * @throws CatalogException
	 * 		 <ul>
	 *       <li>if there is an exception deleting Temp PR table.</li>
	 *       </ul>
	 */
	public boolean deleteTempPendingImportTable(String prTempTableName, Bsession bsession) throws CatalogException
	{
	    CustomDbConnection customConnection = null;
		try {
		    customConnection = new CustomDbConnection();
		    java.sql.Connection conn = customConnection.getConnection();
	        if (prTempTableName == null) {
	        	return false;
	        }
			getLogger().log(Level.INFO, "Enter - prTempTableName: " + prTempTableName);

			String ifExistsStr = "";
			if (DataAccessHelper.isPostgreSQL) {
			    ifExistsStr = " IF EXISTS ";
			}
			// drop the temp table if it exists
			String sql = "DROP TABLE "+ifExistsStr+prTempTableName;
			// As in createTempPendingImportTable, a failed drop is swallowed, so this returns true
			// even when no table existed.
			try {
				getLogger().log(Level.FINE, "\nDrop SQL Statement: " + sql);
	            PreparedStatement stmt = conn.prepareStatement(sql);
	            stmt.execute();
			} catch (Exception e) {}

			conn.commit();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			if (e instanceof CatalogException) {
				throw (CatalogException)e;
			} else {
				Object [] vargs = { prTempTableName };
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.createandTempPendingImportTable", vargs, e, bsession);
			}
		} finally {
			try {
			    if (customConnection != null) {
			        customConnection.closeIfLocal();
			    }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}
		}
		getLogger().log(Level.INFO,"Exit");
		return true;
	}

	/**
	 * Retrieves a pending request by pending request ID
	 * and update the pending request with a matched pending request detail by item ID.
	 *
	 * @param pendingRequestId ID of the pending request to be retrieved.
	 * @param itemId ID of the item selected for the pending request to update.
	 *
	 * @return pending request object (BpendingRequest) for the pending request based on pending request ID, or null if not found.
	 *
	 * @throws CatalogException if the pending request cannot be retrieved
	 */
	public BpendingRequest getPendingRequestAndMatchedDetailByReqIdAndItemId(Long pendingRequestId, Long itemId, Bsession bsession) throws Exception
	{
	    BpendingRequest pendingRequest = null;
		if (pendingRequestId == null) {
			return null;
		}
		CustomHibernateSession chSession = null;

		try {
		    chSession = new CustomHibernateSession(factory);
		    Session session = chSession.getSession();

			getLogger().log(Level.INFO, "Enter - pendingRequestId: " + pendingRequestId);

			ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
			SearchCriteria searchCriteria = new SearchCriteria("pendingRequestId", "=", pendingRequestId);
			searchCriteriaList.add(searchCriteria);

			List<BpendingRequest> requestList = DataAccessHelper.executeQuery(bsession, session, new BpendingRequest(), searchCriteriaList, null);

			// Only an exact single match is loaded. Zero or several matches return null.
			if (requestList.size() == 1) {
				pendingRequest = requestList.get(0);
				long timeStart = System.currentTimeMillis();
				loadPendingRequestMatchedDetailAttr(pendingRequest, itemId, bsession, session);
				getLogger().fine("loadPendingRequestMatchedDetailAttr time = "+(System.currentTimeMillis() - timeStart));
			}

		} catch (Exception e) {
			// Every exception is rewrapped under the getPendingRequestAttrById key,
			// CatalogException included.
			getLogger().severe(e);
			Object [] vargs = { pendingRequestId };
			throw new CatalogException("pendingRequest.facade",
					"pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
		} finally {
			try {
			    if (chSession != null) {
			        chSession.closeIfLocal();
			    }
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object [] vargs = { pendingRequestId };
				// A close failure throws here, and an exception thrown from finally replaces one
				// already leaving the try block.
				throw new CatalogException("pendingRequest.facade",
						"pendingRequest.facade.error.getPendingRequestAttrById", vargs, e, bsession);
			}
		}
		getLogger().log(Level.INFO,"Exit");

		return pendingRequest;
	}

	/**
	 * Fills pendingRequest with the details for one item, with their attributes filtered by the
	 * caller's rights, plus its repo links. It does nothing when pendingRequest or itemId is null.
	 * Exceptions are logged and not rethrown, so callers see a partly filled or unchanged request.
	 */
	private void loadPendingRequestMatchedDetailAttr(BpendingRequest pendingRequest, Long itemId,	Bsession bsession, org.hibernate.Session session) 
	{
		Transaction trx = null;
		CustomDbConnection customConnection = null;
		
		try
		{
			if (pendingRequest == null)
				return;
			
			if (itemId != null)
			{
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				trx = session.beginTransaction();
				
				List<BpendingRequestDetail> requestDetailList;
				List<BpendingRequestAttr> requestAttrList;
				ArrayList<SearchCriteria> searchCriteriaList;
				SearchCriteria searchCriteria;
								
				searchCriteriaList = new ArrayList<SearchCriteria>();
				searchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
				searchCriteriaList.add(searchCriteria);
				if (itemId != null)
				{
					SearchCriteria searchCriteriaItemId = new SearchCriteria("itemId", "=", itemId);
					searchCriteriaList.add(searchCriteriaItemId);
				}				
				requestDetailList = DataAccessHelper.executeQuery(bsession,	session, new BpendingRequestDetail(), searchCriteriaList, null);
				
				if (requestDetailList != null && requestDetailList.size() > 0)
				{
					// System users skip both the item check and the attribute filter and get every
					// attribute.
					boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
					boolean hasAccessToItemFlag = true;
					MasterRepositoryObject masterRepositoryObj;
					// Stays null for system users and for users without access to the item.
					HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
					
					if (!isSystemUser)
					{
						masterRepositoryObj = repositoryFacade.getMasterRepository(pendingRequest.getRepositoryId(), bsession);
						hasAccessToItemFlag = hasAccessToItem(masterRepositoryObj, itemId, bsession, session, conn);
						
						if (hasAccessToItemFlag)
						{
							attrSecurityMap = securityFacade.getAttrSecurityMap(pendingRequest.getRepositoryId(), 0, bsession, session);
						}						
					}
					
					BpendingRequestDetail detail;
					getLogger().fine("requestDetailList.size() = " + requestDetailList.size() + 
							" itemId = " + itemId);
					
					// Each detail's attribute set is always replaced. A non-system user without
					// item access gets an empty set rather than the stored attributes.
					for (int i = 0; i < requestDetailList.size(); i ++)
					{
						detail = requestDetailList.get(i);
						
						searchCriteriaList = new ArrayList<SearchCriteria>();
						searchCriteria = new SearchCriteria("bpendingRequestDetail.pendingRequestDetailId", "=", detail.getPendingRequestDetailId());
						searchCriteriaList.add(searchCriteria);
						requestAttrList = DataAccessHelper.executeQuery(bsession,	session, new BpendingRequestAttr(), searchCriteriaList, null);

						if (requestAttrList != null && requestAttrList.size() > 0)
						{
							HashSet<BpendingRequestAttr> pendingRequestAttrs = new HashSet<BpendingRequestAttr>();
							if (isSystemUser)
							{
								pendingRequestAttrs.addAll(requestAttrList);
							}
							else if (hasAccessToItemFlag)
							{
								// keep only attributes the user may see
								for (BpendingRequestAttr pdAttr: requestAttrList)
								{
									// A null security map keeps every attribute. Otherwise only
									// attributes whose format attribute id is a key in the map are
									// kept.
									if (attrSecurityMap != null && !attrSecurityMap.containsKey(pdAttr.getBformatAttr().getFormatAttrId()))
									{
										continue;
									}
									pendingRequestAttrs.add(pdAttr);
								}
							}
							
							detail.setBpendingRequestAttrs(pendingRequestAttrs);
						}
						else
						{
							detail.setBpendingRequestAttrs(new HashSet<BpendingRequestAttr>());
						}
					}									
				
					// Collecting into a HashSet drops details that compare equal.
					HashSet<BpendingRequestDetail> pendingRequestDetails = new HashSet<BpendingRequestDetail>();
					pendingRequestDetails.addAll(requestDetailList);			
					pendingRequest.setBpendingRequestDetails(pendingRequestDetails);
					
					// Repo links are loaded only when details exist. In the empty branch below,
					// the request's repos are left as they were.
					searchCriteriaList = new ArrayList<SearchCriteria>();
					searchCriteria = new SearchCriteria("bpendingRequest.pendingRequestId", "=", pendingRequest.getPendingRequestId());
					searchCriteriaList.add(searchCriteria);
					List<BpendingRequestRepo> requestRepoList = DataAccessHelper.executeQuery(bsession,	session, new BpendingRequestRepo(), searchCriteriaList, null);
					HashSet<BpendingRequestRepo> pendingRequestRepos = new HashSet<BpendingRequestRepo>();
					pendingRequestRepos.addAll(requestRepoList);
					pendingRequest.setBpendingRequestRepos(pendingRequestRepos);					
				}
				else
				{
					pendingRequest.setBpendingRequestDetails(new HashSet<BpendingRequestDetail>());
				}
				
				// Commit comes after every query so that all reads share one transaction. A
				// failure before this point goes to handleSessionException instead.
				DataAccessHelper.commitHibernateTrx(trx);
			}			
		}
		catch (Exception e)
		{
			getLogger().severe(e);
			try
			{
				DataAccessHelper.handleSessionException(trx);			
			}
			catch (Exception ee)
			{
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
		}	
		finally
		{
			try
			{
				// customConnection is still null if itemId was null or its constructor failed.
				if (customConnection != null)
				{
					customConnection.closeIfLocal();				
				}
			}
			catch (Exception e)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			}	
		}
	}	

	/**
	 * Same as the full overload with no name filter.
	 */
	public PagedArrayList<PendingRequestRepositoryObject> getPagedPendingRequestRepositoryList(Long repoId, OrderedHashMap<Long, BformatAttr> hm,
			Long status, Long hasError, Date effectiveFromDate, Date effectiveToDate, Date expirationFromDate, Date expirationToDate, Long who,
			Date lastUpdatedFromDate, Date lastUpdatedToDate, Long itemId,  Long formatAttrId, Long savedSetId, Long searchAttrId, 
			Long operator, String searchValue, Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession) throws Exception
	{
		String nameFilter = null;
		return getPagedPendingRequestRepositoryList(repoId, hm, status, hasError, effectiveFromDate, effectiveToDate, expirationFromDate, expirationToDate, 
				who, lastUpdatedFromDate, lastUpdatedToDate, itemId,  formatAttrId, savedSetId, searchAttrId, 
				operator, searchValue, currentPage, rowsPerPage, 
				sortBy, sortAsc, nameFilter, bsession);
	}

    public PagedArrayList<PendingRequestRepositoryObject> getPagedPendingRequestRepositoryList(Long repoId, OrderedHashMap<Long, BformatAttr> hm, Long status, Long hasError, Date effectiveFromDate, Date effectiveToDate, Date expirationFromDate, Date expirationToDate, Long who, Date lastUpdatedFromDate, Date lastUpdatedToDate, Long itemId, Long formatAttrId, Long savedSetId, Long searchAttrId, Long operator, String searchValue, Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, String nameFilter, Bsession bsession)
        throws Exception
        {
        PagedArrayList<PendingRequestRepositoryObject> returnList = new PagedArrayList<PendingRequestRepositoryObject>();
        PreparedStatement st = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        try
            {
            getLogger().log(Level.FINE, "Enter");

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.INFO, "Enter");
            long count = 0;
            String countQuery="";
            String fromQuery="";
            String whereFilterQuery = "";
            if(formatAttrId != null)
                {
                countQuery = "SELECT COUNT (*) ";
                }
            else
                {
                countQuery = "SELECT COUNT (DISTINCT prd.PENDING_REQUEST_DETAIL_ID) ";
                }
            fromQuery  = "FROM B_PENDING_REQUEST AS pr " +
                         "INNER JOIN B_PENDING_REQUEST_DETAIL AS prd ON pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID ";
            if (hm != null && hm.size() > 0)
                {
                fromQuery += "INNER JOIN B_SNAPSHOT_" + repoId + " AS s ON prd.ITEM_ID = s.ITEM_ID ";
                }
            if (savedSetId != null)
                {
                fromQuery += "INNER JOIN B_SAVED_SET_ITEM AS ssi ON prd.ITEM_ID = ssi.ITEM_ID ";
                }
            if(searchAttrId != null || formatAttrId != null)
                {
                fromQuery += "INNER JOIN B_PENDING_REQUEST_ATTR AS pra ON prd.PENDING_REQUEST_DETAIL_ID = pra.PENDING_REQUEST_DETAIL_ID ";
                }
            whereFilterQuery += "WHERE (pr.PENDING_REQUEST_ID in (select PENDING_REQUEST_ID from B_PENDING_REQUEST_REPO where MASTER_REPOSITORY_ID = ?)) ";
            if (nameFilter != null && nameFilter.length() > 0)
                {
                whereFilterQuery += "AND pr.NAME like ? ";
                }
            if (status != null)
                {
                whereFilterQuery += "AND prd.APPLIED_STATUS_CODE = ? ";
                }
            if (hasError != null)
                {
                whereFilterQuery += "AND prd.HAS_ERROR_IND = ? ";
                }
            if (effectiveFromDate != null)
                {
                whereFilterQuery += "AND pr.EFFECTIVE_DATE >= ? ";
                }
            if (effectiveToDate != null)
                {
                whereFilterQuery += "AND pr.EFFECTIVE_DATE <= ? ";
                }
            if (expirationFromDate != null)
                {
                whereFilterQuery += "AND pr.EXPIRATION_DATE >= ? ";
                }
            if (expirationToDate != null)
                {
                whereFilterQuery += "AND pr.EXPIRATION_DATE <= ? ";
                }
            if (who != null)
                {
                whereFilterQuery += "AND ((pr.LAST_UPDATE_BY = ?) OR " +
                    " (pr.LAST_UPDATE_BY IS NULL AND pr.CREATED_BY = ?))";
                }
            if (lastUpdatedFromDate != null)
                {
                whereFilterQuery += "AND ((pr.LAST_UPDATE_DATETIME >= ?) OR " +
                    " (pr.LAST_UPDATE_DATETIME IS NULL AND pr.CREATION_DATETIME >= ?))";
                }
            if (lastUpdatedToDate != null)
                {
                whereFilterQuery += "AND ((pr.LAST_UPDATE_DATETIME <= ?) OR " +
                    " (pr.LAST_UPDATE_DATETIME IS NULL AND pr.CREATION_DATETIME <= ?))";
                }
            if (savedSetId != null)
                {
                whereFilterQuery += "AND ssi.SAVED_SET_ID = ? ";
                }
            if (formatAttrId != null)
                {
                whereFilterQuery += "AND pra.FORMAT_ATTR_ID = ? ";
                }
            if (itemId != null)
                {
                whereFilterQuery += "AND prd.ITEM_ID = ? ";
                }
            if(searchAttrId != null)
                {
                if(searchAttrId.intValue() == -106)
                    {
                    whereFilterQuery += "AND prd.ITEM_ID = ? ";
                    }
                else if(operator != null && operator == 16)
                    {
                    whereFilterQuery += "AND pra.FORMAT_ATTR_ID = " + searchAttrId + " AND pra.PENDING_VALUE LIKE ? ";
                    if(searchValue.endsWith("%") || searchValue.endsWith("*"))
                        {
                        searchValue = searchValue.substring(0, searchValue.length()-1);
                        }
                    if(searchValue.startsWith("%") || searchValue.startsWith("*"))
                        {
                        searchValue = searchValue.substring(1, searchValue.length());
                        }
                    searchValue = '%' + searchValue + '%';
                    }
                else if(operator != null && operator == 26)
                    {
                    whereFilterQuery += "AND pra.FORMAT_ATTR_ID = " + searchAttrId + " AND pra.PENDING_VALUE LIKE ? ";
                    if(searchValue.endsWith("%") || searchValue.endsWith("*"))
                        {
                        searchValue = searchValue.substring(0, searchValue.length()-1);
                        }
                    if(searchValue.startsWith("%") || searchValue.startsWith("*"))
                        {
                        searchValue = searchValue.substring(1, searchValue.length());
                        }
                    searchValue = '%' + searchValue;
                    }
                else if(operator != null && operator == 25)
                    {
                    whereFilterQuery += "AND pra.FORMAT_ATTR_ID = " + searchAttrId + " AND pra.PENDING_VALUE LIKE ? ";
                    if(searchValue.endsWith("%") || searchValue.endsWith("*"))
                        {
                        searchValue = searchValue.substring(0, searchValue.length()-1);
                        }
                    if(searchValue.startsWith("%") || searchValue.startsWith("*"))
                        {
                        searchValue = searchValue.substring(1, searchValue.length());
                        }
                    searchValue += '%';
                    }
                else
                    {
                    whereFilterQuery += "AND pra.FORMAT_ATTR_ID = " + searchAttrId + " AND pra.PENDING_VALUE = ? ";
                    }
                }
            countQuery += (fromQuery + whereFilterQuery) ;

            getLogger().log(Level.INFO,"countQuery=" + countQuery);
            int parameterIndex = 1;
            st = conn.prepareStatement(countQuery);
            st.setLong(parameterIndex++, repoId);
            if (nameFilter != null && nameFilter.length() > 0)
                {
                String nFilter = nameFilter.replace('*', '%');
                if (!nFilter.endsWith("%"))
                    {
                    nFilter += "%";
                    }
                st.setString(parameterIndex++, nFilter);
                }
            if (status != null)
                {
                st.setLong(parameterIndex++, status.longValue());
                }
            if (hasError != null)
                {
                st.setLong(parameterIndex++, hasError.longValue());
                }
            if (effectiveFromDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(effectiveFromDate.getTime()));
                }
            if (effectiveToDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(effectiveToDate.getTime()));
                }
            if (expirationFromDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(expirationFromDate.getTime()));
                }
            if (expirationToDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(expirationToDate.getTime()));
                }
            if (who != null)
                {
                st.setLong(parameterIndex++, who.longValue());
                st.setLong(parameterIndex++, who.longValue());
                }
            if (lastUpdatedFromDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedFromDate.getTime()));
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedFromDate.getTime()));
                }
            if (lastUpdatedToDate != null)
                {
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedToDate.getTime()));
                st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedToDate.getTime()));
                }
            if (savedSetId != null)
                {
                st.setLong(parameterIndex++, savedSetId.longValue());
                }
            if (formatAttrId != null)
                {
                st.setLong(parameterIndex++, formatAttrId.longValue());
                }
            if (itemId != null)
                {
                st.setLong(parameterIndex++, itemId.longValue());
                }
            if(searchAttrId != null)
                {
                if(searchAttrId.intValue() == -106)
                    {
                    st.setLong(parameterIndex++, Long.parseLong(searchValue));
                    }
                else
                    {
                    st.setString(parameterIndex++, searchValue);
                    }
                }

            rs = st.executeQuery();
            if (rs != null)
                {
                while (rs.next())
                    {
                    count = rs.getLong(1);
                    if (rs.wasNull())
                        count = 0;
                    }
                rs.close();
                }
            st.close();
            conn.commit();

            returnList.setPages(count, currentPage == null ? 1 : currentPage.longValue(), rowsPerPage == null ? 0 : rowsPerPage.longValue());
            if (count > 0)
                {
                String query = "" +
                    "with PagedResult as ( " +
                    "SELECT prd.PENDING_REQUEST_DETAIL_ID, pr.PENDING_REQUEST_ID, prd.HAS_ERROR_IND, prd.APPLIED_STATUS_CODE, prd.APPROVAL_IND, " +
                    "pr.EFFECTIVE_DATE, pr.EXPIRATION_DATE, pr.REQUEST_STATUS, pr.APPROVAL_REQUIRED_IND, " +
                    "pr.REQUEST_TYPE, pr.NAME, pr.LAST_UPDATE_BY, pr.LAST_UPDATE_DATETIME, pr.CREATED_BY, pr.CREATION_DATETIME, pr.EXTERNAL_SESSION_INFO, " +
                    "prd.ITEM_ID, ";

                if(formatAttrId != null)
                    {
                    query += "pra.FORMAT_ATTR_ID, pra.PENDING_VALUE, pra.REVERT_VALUE, ";
                    }

                if (hm != null && hm.size() > 0)
                    {
                    Long attrId;
                    Iterator<Long> iterator = hm.getKeyList().iterator();
                    while (iterator.hasNext())
                        {
                        attrId = iterator.next();
                        query += "s.F_" + attrId + ", ";
                        }
                    }
                query += " row_number() over (order by ";
                if (sortBy != null && sortBy.trim().length() > 0)
                    {
                    if(sortBy.equals("ITEM_ID"))
                        {
                        sortBy = "prd.ITEM_ID";
                        }
                    if(sortBy.equals("PENDING_REQUEST_ID"))
                        {
                        sortBy = "pr.PENDING_REQUEST_ID";
                        }
                    if (!sortBy.trim().matches("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)?"))
                        {
                        throw new IllegalArgumentException("Invalid sort column: " + sortBy);
                        }
                    query += sortBy;
                    if (sortAsc)
                        query += " ASC ";
                    else
                        query += " DESC ";
                    }
                else
                    {
                    query += "prd.PENDING_REQUEST_DETAIL_ID ASC";
                    }

                query += ") as RowNumber ";

                query += fromQuery;
                query += whereFilterQuery;
                query += ")  select *  from PagedResult  where ";
                query += "RowNumber between ? and ? ";

                getLogger().log(Level.INFO,"query=" + query);
                parameterIndex = 1;
                st = conn.prepareStatement(query);
                st.setLong(parameterIndex++, repoId);
                if (nameFilter != null && nameFilter.length() > 0)
                    {
                    String nFilter = nameFilter.replace('*', '%');
                    if (!nFilter.endsWith("%"))
                        {
                        nFilter += "%";
                        }
                    st.setString(parameterIndex++, nFilter);
                    }
                if (status != null)
                    {
                    st.setLong(parameterIndex++, status.longValue());
                    }
                if (hasError != null)
                    {
                    st.setLong(parameterIndex++, hasError.longValue());
                    }
                if (effectiveFromDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(effectiveFromDate.getTime()));
                    }
                if (effectiveToDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(effectiveToDate.getTime()));
                    }
                if (expirationFromDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(expirationFromDate.getTime()));
                    }
                if (expirationToDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(expirationToDate.getTime()));
                    }
                if (who != null)
                    {
                    st.setLong(parameterIndex++, who.longValue());
                    st.setLong(parameterIndex++, who.longValue());
                    }
                if (lastUpdatedFromDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedFromDate.getTime()));
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedFromDate.getTime()));
                    }
                if (lastUpdatedToDate != null)
                    {
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedToDate.getTime()));
                    st.setTimestamp(parameterIndex++, new java.sql.Timestamp(lastUpdatedToDate.getTime()));
                    }
                if (savedSetId != null)
                    {
                    st.setLong(parameterIndex++, savedSetId.longValue());
                    }
                if (formatAttrId != null)
                    {
                    st.setLong(parameterIndex++, formatAttrId.longValue());
                    }
                if (itemId != null)
                    {
                    st.setLong(parameterIndex++, itemId.longValue());
                    }
                if(searchAttrId != null)
                    {
                    if(searchAttrId.intValue() == -106)
                        {
                        st.setLong(parameterIndex++, Long.parseLong(searchValue));
                        }
                    else
                        {
                        st.setString(parameterIndex++, searchValue);
                        }
                    }

                st.setLong(parameterIndex++, returnList.getStartRow());
                st.setLong(parameterIndex++, returnList.getEndRow());

                rs = st.executeQuery();
                if (rs != null)
                    {
                    while (rs.next())
                        {
                        parameterIndex = 1;

                        long longVal = rs.getLong(parameterIndex++);
                        String strVal = null;
                        Timestamp tsVal = null;
                        if (!rs.wasNull())
                            {
                            PendingRequestRepositoryObject prro = new PendingRequestRepositoryObject();
                            prro.setPendingRequestDetailId(new Long(longVal));
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setPendingRequestId(new Long(longVal));
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setHasErrorInd(new Long(longVal));
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setAppliedStatusCode(new Long(longVal));
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setApprovalInd(new Long(longVal));
                                }
                            tsVal = rs.getTimestamp(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setEffectiveDate(tsVal);
                                }
                            tsVal = rs.getTimestamp(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setExpirationDate(tsVal);
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setRequestStatus(new Long(longVal));
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setApprovalRequiredInd(new Long(longVal));
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setRequestType(new Long(longVal));
                                }
                            strVal = rs.getString(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setName(strVal);
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setLastUpdatedBy(new Long(longVal));
                                }
                            tsVal = rs.getTimestamp(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setLastUpdatedDateTime(tsVal);
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setCreatedBy(new Long(longVal));
                                }
                            tsVal = rs.getTimestamp(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setCreationDateTime(tsVal);
                                }
                            strVal = rs.getString(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setExternalSessionInfo(strVal);
                                }
                            longVal = rs.getLong(parameterIndex++);
                            if (!rs.wasNull())
                                {
                                prro.setItemId(new Long(longVal));
                                }

                            if(formatAttrId != null)
                                {
                                String val, revertVal;
                                Long faId = null;
                                longVal = rs.getLong(parameterIndex++);
                                if(!rs.wasNull())
                                    faId = new Long(longVal);
                                val = rs.getString(parameterIndex++);
                                if(rs.wasNull())
                                    val = null;
                                revertVal = rs.getString(parameterIndex++);
                                if(rs.wasNull())
                                    revertVal = null;
                                prro.setValMap(faId, val);
                                prro.setRevertMap(faId, revertVal);
                                }

                            if (hm != null && hm.size() > 0)
                                {
                                prro.setAttrMap(hm);
                                Long attrId;
                                BformatAttr bfa;
                                String datateype;
                                Iterator<Long> iterator = hm.getKeyList().iterator();
                                while (iterator.hasNext())
                                    {
                                    attrId = iterator.next();
                                    bfa = hm.get(attrId);
                                    datateype = bfa.getDataType();
                                    String val = null;
                                    if ( datateype == null || datateype.length() == 0 )
                                        datateype = "VARCHAR";
                                    try
                                        {
                                        if ( datateype.equals("INTEGER"))
                                            {
                                            int intVal = rs.getInt(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(intVal);
                                                }
                                            }
                                        else if ( datateype.equals("DECIMAL"))
                                            {
                                            BigDecimal bgdVal = rs.getBigDecimal(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(bgdVal);
                                                }
                                            }
                                        else if ( datateype.equals("DATE"))
                                            {
                                            java.sql.Date dVal = rs.getDate(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = dVal.toString();
                                                }
                                            }
                                        else if ( datateype.equals("DATETIME"))
                                            {
                                            tsVal = rs.getTimestamp(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = tsVal.toString();
                                                }
                                            }
                                        else if ( datateype.equals("TIMESTAMP"))
                                            {
                                            tsVal = rs.getTimestamp(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = tsVal.toString();
                                                }
                                            }
                                        else if ( datateype.equals("BIGINT"))
                                            {
                                            longVal = rs.getLong(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(longVal);
                                                }
                                            }
                                        else if ( datateype.equals("SMALLINT"))
                                            {
                                            short shortVal = rs.getShort(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(shortVal);
                                                }
                                            }
                                        else if ( datateype.equals("BOOLEAN"))
                                            {
                                            boolean bval = rs.getBoolean(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(bval);
                                                }
                                            }
                                        else if ( datateype.equals("CURRENCY"))
                                            {
                                            BigDecimal bgdVal = rs.getBigDecimal(parameterIndex);
                                            if ( !rs.wasNull() )
                                                {
                                                val = String.valueOf(bgdVal);
                                                }
                                            }
                                        else
                                            {
                                            val = rs.getString(parameterIndex);
                                            if ( rs.wasNull() )
                                                {
                                                val = null;
                                                }
                                            }
                                        }
                                    catch (Exception e)
                                        {
                                        val = null;
                                        }
                                    parameterIndex++;
                                    prro.setValMap(attrId, val);
                                    }
                                }
                            returnList.add(prro);
                            }
                        }
                    rs.close();
                    }
                st.close();
                conn.commit();
                }
            }
        catch (Exception e)
            {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] messageArgs = new Object[]{};
            throw new CatalogException("pendingRequest.facade", "jobs.facade.error.getCurrentJobList", messageArgs, e, bsession);
            }
        finally {
            if (rs != null)
                {
                try {
                    rs.close();
                    } catch (Exception e) {}
                }
            if (st != null)
                {
                try {
                    st.close();
                    } catch (Exception e) {}
                }
            try {
                if (customConnection != null)
                    {
                    customConnection.closeIfLocal();
                    }
                } catch (Exception e) {}
            }
        getLogger().log(Level.INFO, "Exit");
        return returnList;
        }

           /**
     * Get a list BpendingRequestDetail based on the  conditions
     * 
     * @param requestId
     * @param itemId
     * @param getDetail  retrieve detail level info
     * @param bsession
     * @return the matching details, or null
     * @exception CatalogException
     */
    public List<BpendingRequestDetail> getPendingRequestDetailByNameEventIdAndItemId(
            Long requestId, Long itemId, boolean getDetail, Bsession bsession)
            throws CatalogException {
        List<BpendingRequestDetail> retList = null;

        // A null request id returns null before any connection or session is opened.
        if (requestId == null) {
            return null;
        }

        // Provide user caching for hibernate
        CustomDbConnection customConnection = null;
        CustomHibernateSession chSession = null;

        try {
            // do the db connection stuff here
            customConnection = new CustomDbConnection();
            customConnection.getConnection();

            chSession = new CustomHibernateSession(factory);

            Session session = chSession.getSession();
            
            getLogger().log(
                    Level.INFO,
                    new StringBuilder(
                            "Enter - requestId: ").append(requestId).append(" itemId: ").append(
                            itemId).toString());
            ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();

            SearchCriteria searchCriteria = new SearchCriteria(
                    "bpendingRequest.pendingRequestId", "=", requestId);
            searchCriteriaList.add(searchCriteria);

            // Without an item id, every detail of the request is returned.
            if (itemId != null) {
                searchCriteria = new SearchCriteria("itemId", "=", itemId);
                searchCriteriaList.add(searchCriteria);
            }

           retList = DataAccessHelper.executeQuery(bsession, session,
                    new BpendingRequestDetail(), searchCriteriaList, null);

           if (retList == null) {
                return null;
            }

            if (getDetail) {

                // If the attribute collection is lazily mapped, iterating it here, while the
                // Hibernate session is still open, loads it before the finally block closes the
                // session. Removing the loop would leave it unloaded for callers.
                for (BpendingRequestDetail detail : retList) {

                    // walks each detail's attributes; nothing is done with them
                    for (BpendingRequestAttr attr : detail.getBpendingRequestAttrs()) {
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    new StringBuilder("EXCEPTION: ").append(
                    e.getMessage()).toString());
            Object[] vargs = {requestId, itemId};
            // Every failure in the query is wrapped with the request id and item id as message
            // arguments.
            throw new CatalogException("pendingRequest.facade",
                    "pendingRequest.facade.error.getPendingRequestDetailByPendingRequestIdAndItemId",
                    vargs, e, bsession);
        } finally {
            // The session is closed before the connection. A failure closing the session is
            // rethrown as a CatalogException, while a failure closing the connection is ignored.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(
                        Level.SEVERE,
                        new StringBuilder("EXCEPTION: ").append(
                        e.getMessage()).toString());
                Object[] vargs = {requestId, itemId};
                throw new CatalogException("pendingRequest.facade",
                        "pendingRequest.facade.error.getPendingRequestDetailByPendingRequestIdAndItemId",
                        vargs, e, bsession);
            }
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }

        // Logged only on the normal path; the two early null returns skip it.
        getLogger().log(Level.INFO, "Exit");
        return retList;
    }

    /**
     * Get PendingRequest detail based on the parameter condition
     *
     * @param pendingRequestId
     * @param bsession
     * @return the matching details, or null
     * @throws Exception
     */
      public List<BpendingRequestDetail> getPendingRequestDetail(Long pendingRequestId, Bsession bsession) 
            throws Exception {

        CustomHibernateSession chSession = null;

        // A null id returns null without querying.
        if (pendingRequestId == null) {
            return null;
        }

         getLogger().log(Level.FINE, "Enter");

        // Provide user caching for hibernate
         chSession = new CustomHibernateSession(factory);

        try {
        Session session = chSession.getSession();

         getLogger().log(Level.INFO, new StringBuilder("Enter - pendingRequestId: ").append(pendingRequestId).toString());

        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

        SearchCriteria mySearchCriteria = new SearchCriteria(
                "bpendingRequest.pendingRequestId", "=", pendingRequestId);

        searchCriteria.add(mySearchCriteria);

        // An empty sort list is passed, so no ordering is requested.
        ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
         List<BpendingRequestDetail> list = DataAccessHelper.executeQuery(bsession, session,
                new BpendingRequestDetail(), searchCriteria, sortCriteria);

        getLogger().log(Level.INFO, "Exit");

        return list;
        } finally {
            try {
                chSession.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            }
        }
    }

    /**
     * Runs the configured custom pre-save class on the pending request and the items of allowed
     * repositories. Returns true only when that class reports a change. Any exception is logged
     * and yields false.
     */
    private boolean invokePendingRequestPreSaveFunction(BpendingRequest pendingRequest,
            List<CustomRepositoryItem> itemList,
            HashMap<BpendingRequestDetail, List<BpendingRequestAttr>> requestDetailHash,
            Bsession bsession) {
        Long iscustomPRPreSaveClassEnabledInd = null;
        String customPRPreSaveClassName = null;
        ArrayList<CustomRepositoryItem> crItemList = null;
        CustomRepositoryItem crItem = null;
        MasterRepositoryObject curRepo = null;
        Iterator<BpendingRequestDetail> iter = null;
        HashMap<Long, String> repoIdToNameMap = null;
        HashMap<Long, Long> repoIdToProfileIdMap = null;
        MasterRepositoryObject repoObj = null;

        try {
            iscustomPRPreSaveClassEnabledInd = EPIMConstants.getEventCustomPreSaveFuncEnabled();
            // A null or zero indicator means the hook is disabled.
            if (iscustomPRPreSaveClassEnabledInd == null || iscustomPRPreSaveClassEnabledInd == 0) { //Not enabled
                return false;
            }

            customPRPreSaveClassName = EPIMConstants.getEventCustomPreSaveFuncClass();
            if (customPRPreSaveClassName == null || customPRPreSaveClassName.equals("")) {
                return false;
            }

            // When not every repository is allowed and the allow map is empty, no item could pass
            // the per-repository check, so return before loading any item.
            if (EPIMConstants.getEventCustomPreSaveFuncAllowAllRepoFalg() == false &&
                    (EPIMConstants.getEventCustomPreSaveFuncAllowRepoMap() == null ||
                    EPIMConstants.getEventCustomPreSaveFuncAllowRepoMap().size() <= 0)) {
                return false; //allow-all-repos-flag is false but related-repo list is empty
            }

            // Add only allowed repos that could be loaded to the list for the event preSave method.
            // Check if to allow All repos is false and the profileAware repository is not in the list of repos allowed then do not process further.
            //Also create map of loaded repoIds to profileId.
            crItemList = new ArrayList<CustomRepositoryItem>();
            repoIdToNameMap = new HashMap<Long, String>();
            repoIdToProfileIdMap = new HashMap<Long, Long>();
            repoObj = null;
            // The detail map wins when it is non-empty; the item list is used only otherwise. Only
            // the map's keys are read, never the attribute lists.
            if (requestDetailHash != null && requestDetailHash.size() > 0) {
                // get items from the details collection
                iter = requestDetailHash.keySet().iterator();
                
                while (iter.hasNext()) {
                    BpendingRequestDetail requestDetail = iter.next();
                    
                    if (requestDetail.getItemId() == null) {
                        continue;
                    }

                    // A failure on one detail is logged and the loop moves on. Details whose item
                    // or repository id is null are skipped without a log.
                    try {
                        crItem = repositoryDataFacade.getItem(requestDetail.getItemId(), repoObj, bsession);
                        if (crItem == null) {
                            continue;
                        } else if (crItem != null && crItem.getRepositoryId() != null) {
                            // The name map doubles as a per-call cache, so each allowed repository
                            // is fetched once. Missing or disallowed repositories are never put in
                            // it, so they are fetched again for every item that points at them.
                            if (repoIdToNameMap.get(crItem.getRepositoryId()) == null) {
                                curRepo = repositoryFacade.getMasterRepository(crItem.getRepositoryId(), bsession);
                                
                                if (curRepo == null) {
                                }
                                else if (EPIMConstants.getEventCustomPreSaveFuncAllowAllRepoFalg() == false && 
                                        EPIMConstants.getEventCustomPreSaveFuncAllowRepoMap().get(curRepo.getMasterRepository().getName()) == null) {
                                    getLogger().info(new StringBuilder("Repo not allowed for custom event preSave func, repo name: ")
                                        .append(curRepo.getMasterRepository().getName()).toString());
                                }
                                else {
                                    repoIdToNameMap.put(curRepo.getMasterRepository().getRepositoryId(), curRepo.getMasterRepository().getName());
                                    repoIdToProfileIdMap.put(curRepo.getMasterRepository().getRepositoryId(), curRepo.getMasterRepository().
                                        getBprofile().getProfileId());
                                }
                            }
                            
                            // An item is kept only when its repository is in the map, which means
                            // it loaded and is allowed. This message is also logged for
                            // repositories that were rejected above.
                            if (repoIdToNameMap.get(crItem.getRepositoryId()) == null) {
                                getLogger().severe(new StringBuilder("Fail to load repoId: ").append(crItem.getRepositoryId()).toString());
                            }
                            else {
                                crItemList.add(crItem);
                            }
                        }
                    } catch (Exception ex) {
                        getLogger().severe(ex);
                    }
                }
            }
            else if (itemList != null && itemList.size() > 0) {
                // otherwise use the given item list
                for (Iterator<CustomRepositoryItem> iterator = itemList.iterator(); iterator.hasNext();) {
                    crItem =  iterator.next();
                    if (repoIdToNameMap.get(crItem.getRepositoryId()) == null) {
                        curRepo = repositoryFacade.getMasterRepository(crItem.getRepositoryId(), bsession);

                        if (curRepo == null) {
                        }
                        else if (EPIMConstants.getEventCustomPreSaveFuncAllowAllRepoFalg() == false && 
                                EPIMConstants.getEventCustomPreSaveFuncAllowRepoMap().get(curRepo.getMasterRepository().getName()) == null) {
                            getLogger().info(new StringBuilder("Repo not allowed for custom event preSave func, repo name: ")
                                .append(curRepo.getMasterRepository().getName()).toString());
                        }
                        else {
                            repoIdToNameMap.put(curRepo.getMasterRepository().getRepositoryId(), curRepo.getMasterRepository().getName());
                            repoIdToProfileIdMap.put(curRepo.getMasterRepository().getRepositoryId(), curRepo.getMasterRepository().
                                getBprofile().getProfileId());
                        }

                    }
                    
                    if (repoIdToNameMap.get(crItem.getRepositoryId()) == null) {
                        getLogger().severe(new StringBuilder("Fail to load repoId: ").append(crItem.getRepositoryId()).toString());
                    }
                    else {
                        crItemList.add(crItem);
                    }
                }
            }

            // An empty list is only logged; the custom function is still called with it.
            if (crItemList == null || crItemList.size() <= 0) {
                // Nothing to be sent to the custom preSave function
                getLogger().info(" crItemList is empty for the allowed repos");
            }

            CustomPendingRequestPreSaveObj pendingRequestPreSaveObj =
                    new CustomPendingRequestPreSaveObj(pendingRequest, crItemList,
                    repoIdToNameMap, repoIdToProfileIdMap, bsession);
            
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The class is resolved through the thread's context class loader. It needs a no-arg
            // constructor usable by newInstance and must be a BaseExternalPreSavePROFunction.
            // Otherwise the cast or the load throws, the outer catch logs it, and the method
            // returns false.
            Class externalClassObj = cl.loadClass(customPRPreSaveClassName);

            Object externalClass = externalClassObj.newInstance();
            boolean changedFlag = false;
            getLogger().info(new StringBuilder("Before doPendingRequestPreSave for customPRPreSaveClassName = ").append(customPRPreSaveClassName).toString());
            changedFlag = ((BaseExternalPreSavePROFunction) externalClass).doPendingRequestPreSave(pendingRequestPreSaveObj);
            getLogger().info(new StringBuilder("After doPendingRequestPreSave for customPRPreSaveClassName = ").append(customPRPreSaveClassName).toString());
            
            // Only the effective date, expiration date and external session info are copied back
            // to the caller's request. Other changes made by the custom function are not applied
            // here.
            if (changedFlag) {
                getLogger().info("EffectiveDate changed by the custom preSave funstion...");
                pendingRequest.setEffectiveDate(pendingRequestPreSaveObj.getPendingRequest().getEffectiveDate());
                pendingRequest.setExpirationDate(pendingRequestPreSaveObj.getPendingRequest().getExpirationDate());
                pendingRequest.setExternalSessionInfo(pendingRequestPreSaveObj.getPendingRequest().getExternalSessionInfo());
                return true;
            } else {
                getLogger().info("EffectiveDate not changed by the custom preSave funstion...");
                return false;
            }
        } catch (Exception ex) {
            getLogger().severe(ex);
        }
        return false;
    }
}
