package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.util.PendingRequestExportObj;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.BpendingRequestRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import org.json.JSONObject;
import org.json.XML;

public class PendingRequestFacade extends BaseFacade {

    private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();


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

            // set to read uncommitted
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
}
