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

public class PendingRequestFacade extends BaseFacade {

    private SessionFactory factory;
    private static final String AUDIT_COMPONENT = "pendingRequest.facade";
    /**
     * Eager shared instance. getNewInstance instead builds a separate one, which looks up the
     * factory again.
     */
    private static PendingRequestFacade instance_ = new PendingRequestFacade();

    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    private static RepositoryFacade repositoryFacade = RepositoryFacade
            .getNewInstance();
    private static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade
            .getNewInstance();
    private static SecurityFacade securityFacade = SecurityFacade
            .getNewInstance();

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    /**
     * Evaluated once per instance, when it is constructed.
     */
    private boolean isSQLServer = DataAccessHelper.isSQLServer();

    private static String PENDING_REQ_QUERY_1 = "select pr.PENDING_REQUEST_ID,pr.EFFECTIVE_DATE,pr.EXPIRATION_DATE,prr.PENDING_REQUEST_REPO_ID,prr.MASTER_REPOSITORY_ID,prd.ITEM_ID,prd.APPLIED_STATUS_CODE,prd.HAS_ERROR_IND,prd.PENDING_REQUEST_DETAIL_ID,pra.PENDING_REQUEST_ATTR_ID,pra.REVERT_VALUE,pra.PENDING_VALUE,pra.PENDING_VALUE_ALL_LANGUAGES,pra.REVERT_VALUE_ALL_LANGUAGES,pra.FORMAT_ATTR_ID,pra.calculaton as CALCULATON,pra.TYPE_CODE from B_PENDING_REQUEST as pr  inner join B_PENDING_REQUEST_DETAIL as prd on pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID inner join B_PENDING_REQUEST_REPO as prr on pr.PENDING_REQUEST_ID = prr.PENDING_REQUEST_ID inner join B_PENDING_REQUEST_ATTR as pra on prd.PENDING_REQUEST_DETAIL_ID = pra.PENDING_REQUEST_DETAIL_ID Where ";
    private static String PENDING_REQ_REPO_SUB = "PENDING_REQUEST_ID in (select PENDING_REQUEST_ID from B_PENDING_REQUEST_REPO where MASTER_REPOSITORY_ID=";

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


}
