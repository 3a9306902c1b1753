package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class PendingRequestFacade
    extends BaseFacade
{
    private SessionFactory factory;

    private static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    private static SecurityFacade securityFacade = SecurityFacade.getNewInstance();
    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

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


}
