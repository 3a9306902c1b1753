package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomExtendedDataObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

/**
 * Facade that reads repository item data straight from the snapshot tables over JDBC or a
 * Hibernate session. Every public method either returns a result or throws CatalogException,
 * except getItem, which returns null on any failure.
 */
public class RepositoryDataFacade extends BaseFacade
{
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

    /**
     * Returns, for each parent item id in itemIdList, a map from extended attribute name to value,
     * read through the link relationship lr. If asOfDate is given, each value is replaced by the
     * pending or revert value of any request dated on or before it. requestSearchConfig must then
     * be non-null. Parent items with no extended rows get no entry.
     */
    public HashMap<Long, HashMap<String, String>> getExtendedAttrData( MasterRepositoryObject childMro, HashMap<?, ?> attrMap, BlinkRelationship lr,
        String itemIdList, String asOfDate,
        BtextSearchConfig requestSearchConfig, Bsession bsession )
        throws CatalogException
    {
        ResultSet rs = null;
        PreparedStatement pst = null;
        HashMap<Long, HashMap<String, String>> extendedAttrData = new HashMap<Long, HashMap<String, String>>();
        CustomDbConnection customConnection = null;

        RepositoryLinkFacade rlf = RepositoryLinkFacade.getInstance();

        try
        {
            getLogger().log( Level.FINE, "Enter" );

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            // lr is looked up again by its id, so the caller's object only needs its link
            // relationship id filled in.
            lr = rlf.getLinkRelationship( lr.getLinkRelationshipId(), bsession );
            MasterRepositoryObject lrMro = null;
            Long mrId = getChildLinkRepId( lr, bsession );
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            lrMro = repositoryFacade.getMasterRepository( mrId, bsession );

            //Find the ext repos attr format attr record that has
            //the special function indicator set as AttrName
            String extAttrName = null;
            BformatAttr bfa = findSpecialFunctionFmtAttr( lrMro, 13L );
            if ( bfa == null )
            {
                String str = "No attribute has been defined as the AttrName attribute for Repository: " + lrMro.getMasterRepository().getName();
                getLogger().log( Level.SEVERE, str );
                Object[] vargs =
                {
                    str
                };
                throw new CatalogException( "repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession );
            }
            else
            {
                // The column name is built from the format attr id. For example, id 57 gives
                // "F_57". intValue() keeps only the low 32 bits, so ids are expected to fit in an
                // int.
                extAttrName = new StringBuilder("F_").append(bfa.getFormatAttrId().intValue()).toString();
            }

            //Find the ext repos attr format attr record that has
            //the special function indicator set as AttrValue
            String extAttrValue = null;
            Long extAttrValueFmtAttrId = null;
            bfa = findSpecialFunctionFmtAttr( lrMro, 14L );
            if ( bfa == null )
            {
                String str = "No attribute has been defined as the AttrValue attribute for Repository: " + lrMro.getMasterRepository().getName();
                getLogger().log( Level.SEVERE, str );
                Object[] vargs =
                {
                    str
                };
                throw new CatalogException( "repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession );
            }
            extAttrValue = new StringBuilder("F_").append(bfa.getFormatAttrId().intValue()).toString();
            // The id is kept so that pending-request attributes for the value column can be
            // matched later.
            extAttrValueFmtAttrId = bfa.getFormatAttrId();


            //Find the extended repos attr format attr record that has
            //the special function indicator set as ID
            bfa = findSpecialFunctionFmtAttr( lrMro, 6L );
            // Only the presence of an ID attribute is checked here. The query joins through
            // getJoinConditionClause rather than this column.
            if ( bfa == null )
            {
                String str = "No attribute has been defined as the ID attribute for Repository: " + lrMro.getMasterRepository().getName();
                getLogger().log( Level.SEVERE, str );
                Object[] vargs =
                {
                    str
                };
                throw new CatalogException( "repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession );
            }

            //Find the parent repos attr format attr record that has
            //the special function indicator set as ID
            MasterRepositoryObject parentMro = repositoryFacade.getMasterRepository( lr.getBmasterRepository().getMasterRepositoryId(), bsession );
            bfa = findSpecialFunctionFmtAttr( parentMro, 6L );
            // The parent repository must also define an ID attribute, or the call fails before any
            // query runs.
            if ( bfa == null )
            {
                String str = "No attribute has been defined as the ID attribute for Repository: " + parentMro.getMasterRepository().getName();
                getLogger().log( Level.SEVERE, str );
                Object[] vargs =
                {
                    str
                };
                throw new CatalogException( "repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession );
            }

            // The snapshot table names come from the repository ids. For example, repository 12
            // gives B_SNAPSHOT_12.
            String extSnapshotName = new StringBuilder("B_SNAPSHOT_").append(lrMro.getMasterRepository().getRepositoryId().intValue()).toString();
            String parentSnapshotName = new StringBuilder("B_SNAPSHOT_").append(parentMro.getMasterRepository().getRepositoryId().intValue()).toString();

            // Example: "10, 20,30" gives ids {10, 20, 30} and placeholders "?, ?, ?". An empty or
            // non-numeric token throws NumberFormatException, which the catch below rewraps as
            // CatalogException.
            String[] itemIdTokens = itemIdList.split( "," );
            long[] itemIds = new long[itemIdTokens.length];
            StringBuilder itemIdPlaceholders = new StringBuilder();
            for ( int i = 0; i < itemIdTokens.length; i++ )
            {
                itemIds[i] = Long.parseLong( itemIdTokens[i].trim() );
                if ( i > 0 )
                    itemIdPlaceholders.append( ", " );
                itemIdPlaceholders.append( "?" );
            }

            String joinConditionClause = getJoinConditionClause( lr, bsession );
            String query = new StringBuilder("select ").append(parentSnapshotName).append(".ITEM_ID, ").append(extSnapshotName).append(".item_id, ").toString();
            query = new StringBuilder(query).append(extAttrName).append(", ").append(extAttrValue).append(" from ").append(extSnapshotName).append(", ").append(parentSnapshotName).toString();
            query = new StringBuilder(query).append(" where ").append(joinConditionClause).append(" and ").append(parentSnapshotName).append(".ITEM_ID in (").append(itemIdPlaceholders).append(")").toString();

            // The grouping loop below needs this ordering. Rows of one parent must be adjacent, or
            // a later run for the same parent would replace the map stored for its earlier run.
            query = new StringBuilder(query).append(" order by ").append(parentSnapshotName).append(".ITEM_ID").toString();


            getLogger().log( Level.FINE, new StringBuilder("query: ").append(query).toString() );
            pst = conn.prepareStatement( query );
            for ( int i = 0; i < itemIds.length; i++ )
                pst.setLong( i + 1, itemIds[i] );
            rs = pst.executeQuery();

            HashMap<String, String> dataMap = new HashMap<String, String>();
            HashMap<Long, CustomExtendedDataObject> customExtItemMap = new HashMap<Long, CustomExtendedDataObject>();
            // 0 means "no parent seen yet", so parent item ids are expected to be positive.
            long lastItemId = 0;
            while ( rs.next() )
            {

                long itemId = rs.getLong( 1 );
                long extItemId = rs.getLong( 2 );
                String name = rs.getString( 3 );
                String value = rs.getString( 4 );

                CustomExtendedDataObject cedo = new CustomExtendedDataObject( new Long( extItemId ), new Long( itemId ), name );
                // Each extended item is mapped to its parent and attribute name, so pending
                // request details, which carry only the extended item id, can be traced back to
                // the right parent map and key.
                customExtItemMap.put( new Long( extItemId ), cedo );

                // Once the parent id changes, the finished map for the previous parent is stored
                // and a fresh one is started.
                if ( itemId != lastItemId && lastItemId != 0 )
                {
                    extendedAttrData.put( new Long( lastItemId ), dataMap );
                    dataMap = new HashMap<String, String>();
                }

                // If the same attribute name appears twice for one parent, the later row wins.
                dataMap.put( name, value );
                lastItemId = itemId;

            }

            // The last parent's map is stored here because the loop only stores a map when the
            // next parent begins. With no rows at all, nothing is stored.
            if ( lastItemId > 0 )
                extendedAttrData.put( new Long( lastItemId ), dataMap );

            // Check the pending requests to see if we should use the pending value of the data or the revert value.
            if ( asOfDate != null )
            {
                PendingRequestFacade prFacade = PendingRequestFacade.getNewInstance();
                List<Long> idList = new ArrayList<Long>();
                // Pending requests are looked up by extended item id, not by parent id.
                idList.addAll( customExtItemMap.keySet() );
                // This mutates the caller's search config so that the lookup is scoped to the
                // extended repository.
                requestSearchConfig.setBmasterRepository( lrMro.getMasterRepository() );

                Date itemAsOfDate = DateUtility.getDateTimeDataForQuery( asOfDate );

                List<BpendingRequest> pendingList = prFacade.getPendingRequestListByItemIdList( idList, requestSearchConfig, itemAsOfDate, 0, true, bsession );
                TreeMap<Timestamp, TreeMap<Long, BpendingRequest>> pendingHash = prFacade.retrievePendingDateHash( pendingList, itemAsOfDate );

                // The TreeMap keys are visited in ascending date order, so for the same attribute
                // a later action date overwrites an earlier one.
                Iterator<Timestamp> iter = pendingHash.keySet().iterator();
                while ( iter.hasNext() )
                {
                    Timestamp actionDate = iter.next();
                    TreeMap<Long, BpendingRequest> reqMap = pendingHash.get( actionDate );

                    Iterator<BpendingRequest> reqIter = reqMap.values().iterator();
                    while ( reqIter.hasNext() )
                    {
                        BpendingRequest request = reqIter.next();
                        if ( request.getBpendingRequestDetails() != null )
                        {
                            Iterator<BpendingRequestDetail> detailIter = request.getBpendingRequestDetails().iterator();
                            while ( detailIter.hasNext() )
                            {
                                BpendingRequestDetail detail = detailIter.next();
                                Long extendedItemId = detail.getItemId();
                                CustomExtendedDataObject cedo = customExtItemMap.get( extendedItemId );
                                Long parentItemId = cedo.getParentItemId();
                                String extendedAttrName = cedo.getExtAttrName();
                                HashMap<String, String> parentItemDataMap = extendedAttrData.get( parentItemId );
                                // A detail for a parent with no row in the result is skipped.
                                if ( parentItemDataMap == null )
                                    continue;
                                BpendingRequestAttr pra = prFacade.getPendingRequestAttrForAttr( extAttrValueFmtAttrId, detail );
                                if ( pra == null )
                                    continue;
                                // A request applied on its own effective date contributes its
                                // pending value. On any other action date, it contributes its
                                // revert value.
                                if ( actionDate.equals( request.getEffectiveDate() ) )
                                    parentItemDataMap.put( extendedAttrName, pra.getPendingValue() );
                                else
                                    parentItemDataMap.put( extendedAttrName, pra.getRevertValue() );
                            }
                        }
                    }
                }
            }

            rs.close();
            pst.close();

        }
        catch ( Exception e )
        {
            // The CatalogExceptions thrown above for missing attributes are also caught here. They
            // are rewrapped with an empty argument, so their text survives only in this log line.
            getLogger().log( Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString() );
            Object[] vargs =
            {
                ""
            };
            throw new CatalogException( "repositoryData.facade", "repository.data.facade.error.getItem", vargs, e, bsession );
        }
        finally
        {
            try
            {
                if ( rs != null )
                    rs.close();
            }
            catch ( Exception ex )
            {
                getLogger().log( Level.SEVERE, new StringBuilder("EXCEPTION: ").append(ex.getMessage()).toString() );
            }
            try
            {
                if ( pst != null )
                    pst.close();
            }
            catch ( Exception ex )
            {
                getLogger().log( Level.SEVERE, new StringBuilder("EXCEPTION: ").append(ex.getMessage()).toString() );
            }
            try
            {
                // The connection is closed only if this call opened it. A failure to close is
                // ignored so that it cannot hide the result or the original exception.
                if ( customConnection != null )
                    customConnection.closeIfLocal();
            }
            catch ( Exception e )
            {
            }// Dont worry about the connection not closing
        }

        getLogger().log( Level.FINE, "Exit" );
        return ( extendedAttrData );
    }


    /** Used to get a page of the ids of the items that are in the withdrawn state and match the given search config,
     * together with the total count of such items.
     * @throws CatalogException
     */
    public CustomRepositoryItemList getWithdrawnItemIdList(MasterRepositoryObject masterRepositoryObj, BtextSearchConfig textSearchConfig, int startRow, int endRow, Bsession bsession)
                throws CatalogException
        {
            // The name is read before the try so that the error message can include it. A null
            // masterRepositoryObj therefore fails here without being wrapped.
            String repositoryName = null;
            CustomRepositoryItemList result = new CustomRepositoryItemList();
            repositoryName = masterRepositoryObj.getMasterRepository().getName();
            CustomDbConnection customConnection = null;

            try {
                getLogger().log(Level.FINE, "Enter");
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();

        // Create search config for state, such that state is = withdrawn
        BtextSearchConfig stateSearchConfig = new BtextSearchConfig();
        Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet<BtextSearchConfigAttr>();
        BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
        // item state column, "equal" comparator, withdrawn state
        searchConfigAttr.setItemStateColumn(new Long(-111L));
        searchConfigAttr.setSearchTypeCode(new Long (11L));
        searchConfigAttr.setDefaultValue(String.valueOf (3));
        searchConfigAttrSet.add(searchConfigAttr);
        // The withdrawn-state filter is passed separately from the caller's textSearchConfig, so
        // both apply to the same where clause.
        stateSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);

                //Get the where clause based on any user preference criteria etc.
        String whereClause = getUserWhereClause(masterRepositoryObj, null, null, null, textSearchConfig, null, stateSearchConfig, null, null, null,null, bsession);

                        //Get the snapshot table name.
                        String snapShotTableName = getSnapShotTableName(masterRepositoryObj );

                        //Currently there is no sorting
                        String sortClause = null;
                        int count = 0;

                        // startRow and endRow select the page of ids. The count below ignores them
                        // and gives the total number of matches, so callers can page.
                        ArrayList<Long> itemIdList = retrieveItemIdList( snapShotTableName, masterRepositoryObj.getMasterRepository().getRepositoryId(), startRow, endRow, whereClause, sortClause, conn,  bsession);
                        count = getRecordCount( conn, snapShotTableName, masterRepositoryObj, whereClause, bsession );
                        result.setItems(itemIdList);
            result.setTotalRows(new Long(count));
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                getLogger().severe(e);
                Object[] vargs = {repositoryName};
                throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItemList", vargs, e, bsession);
                        }
                        finally
            {
                try
                {
                    if ( customConnection != null ) {
                        customConnection.closeIfLocal();
                    }
                }
                catch( Exception e ) {} // Dont worry about the connection not closing

            }
                        getLogger().log(Level.FINE, "Exit");
                        return result;
        }




    /**
     * @desc This method is used when only handling itemizable repositories which have their data separate from Bbase_Item
     * No special processing needs to happen when there are no children of item records. This is used in the case with
     * itemizable repositories.
     *
     * @param masterRepositoryObj
     * @param userPreference The userPreference can be null.
     * @param textSearchConfig The textSearchConfig can be null.
     * @param savedSet The savedSet can be null.
     * @param pendingRequest The pendingRequest can be null
     * @param bsession
     * @return CustomRepositoryItemList.
     * @throws CatalogException
     * @throws Exception
     */
    public CustomRepositoryItemList getItemIdList (MasterRepositoryObject masterRepositoryObj, BuserPreference userPreference,
                                                    BtextSearchConfig textSearchConfig, BsavedSet savedSet,
                                                    BpendingRequest pendingRequest, Bsession bsession)
        throws CatalogException, Exception
    {
        // Each single object is wrapped in a one-element list, and a null stays null, so the list
        // overload treats it as absent. No sort is applied.
        ArrayList<BsavedSet> savedSetList = null;
        if ( savedSet != null )
        {
            savedSetList = new ArrayList<BsavedSet>();
            savedSetList.add( savedSet );
        }
        ArrayList<BpendingRequest> pendingRequestList = null;
        if ( pendingRequest != null )
        {
            pendingRequestList = new ArrayList<BpendingRequest>();
            pendingRequestList.add( pendingRequest );
        }
        ArrayList<BtextSearchConfig> textSearchConfigList = null;
        if ( textSearchConfig != null )
        {
            textSearchConfigList = new ArrayList<BtextSearchConfig>();
            textSearchConfigList.add( textSearchConfig );
        }

        return ( getItemIdList( masterRepositoryObj, userPreference, textSearchConfigList, null, savedSetList, pendingRequestList, bsession ) );
    }
    
    /**
     * @desc This method is used when only handling itemizable repositories which have their data separate from Bbase_Item
     * No special processing needs to happen when there are no children of item records. This is used in the case with
     * itemized repositories. Failed fetches are retried up to the configured retry limit.
     *
     * @param masterRepositoryObj
     * @param userPreference The userPreference can be null.
     * @param textSearchConfigList The textSearchConfigList can be null.
     * @param singleSort The singleSort can be null.
     * @param savedSetList
     * @param pendingRequestList The pendingRequestList can be null
     * @param bsession
     * @return CustomRepositoryItemList.
     * @throws CatalogException
     * @throws Exception
     */
    public CustomRepositoryItemList getItemIdList (MasterRepositoryObject masterRepositoryObj, BuserPreference userPreference,
                                                    List<BtextSearchConfig> textSearchConfigList, SortCriteria singleSort, 
                                                    ArrayList<BsavedSet> savedSetList,
                                                    ArrayList<BpendingRequest> pendingRequestList, Bsession bsession)
        throws CatalogException, Exception
    {

        // Builds one where clause per text search config and fetches the matching item ids.
        // totalRows is left null, so no count is computed.
        getLogger().log(Level.FINE, "Enter");

        CustomHibernateSession chSession = null;

            chSession = new CustomHibernateSession( factory );
            chSession.getSession();
        
            HashMap<String, String> textMarkupExactSearchHash = new HashMap<String, String>();
            StringBuffer markupSearchStrBuf = null;

            // This is computed once and reused for every search config.
            boolean isSnapshotFetch = isSnapshotUserPreference ( masterRepositoryObj, userPreference, false, null );

            //Get the where clause based on any user preference criteria etc.
            //The method handles searches on children too.
            List<List<String>> whereClauseList = new ArrayList<List<String>>();

           // Each search config produces its own clause list. Only the inner-join fragments are
           // collected. A config that yields none adds no entry.
           if ( textSearchConfigList != null && textSearchConfigList.size() != 0 )
           {
               Iterator<BtextSearchConfig> iter = textSearchConfigList.iterator();
               while ( iter.hasNext() )
               {
                   BtextSearchConfig textSearchConfig = iter.next();
                   List<String> innerJoinWhereClause = new ArrayList<String>();
                   List<String> outerJoinWhereClause = new ArrayList<String>();
                   getQueryStringWithLinkRelationship( innerJoinWhereClause, outerJoinWhereClause, masterRepositoryObj, userPreference, null, savedSetList, pendingRequestList, textSearchConfig, null, null, true, null, null, textMarkupExactSearchHash, markupSearchStrBuf, isSnapshotFetch, null, bsession );
                   if ( innerJoinWhereClause != null && innerJoinWhereClause.size() != 0 )
                       whereClauseList.add(innerJoinWhereClause);
               }
           }
           else
           {
               // With no search configs, one pass runs without a config, so user preference, saved
               // set and pending request filters still apply.
               List<String> innerJoinWhereClause = new ArrayList<String>();
               List<String> outerJoinWhereClause = new ArrayList<String>();
               getQueryStringWithLinkRelationship( innerJoinWhereClause, outerJoinWhereClause, masterRepositoryObj, userPreference, null, savedSetList, pendingRequestList, null, null, null, true, null, null, textMarkupExactSearchHash, markupSearchStrBuf, isSnapshotFetch, null, bsession );
               if ( innerJoinWhereClause != null && innerJoinWhereClause.size() != 0 )
                   whereClauseList.add(innerJoinWhereClause);
           }


            String snapShotTableName = getSnapShotTableName( masterRepositoryObj );

            CustomRepositoryItemList itemList = new CustomRepositoryItemList();
            ArrayList<Long> itemIdList = null;
            Long reposId = masterRepositoryObj.getMasterRepository ().getMasterRepositoryId();

            // A missing or non-numeric setting leaves the default of 3. new Long(null) throws, and
            // that throw is swallowed.
            String retryLimitConfig = envMgr.getConfig( "data.fetch.retry.limit" );
            int retryLimit = 3;
            try
            {
                retryLimit = new Long( retryLimitConfig ).intValue();
            }
            catch( Exception e ) {}

            String sortClause = null;
            String sortColumnStr = null;
            if( singleSort != null )
            {
                sortClause = getSortClause(userPreference, singleSort, masterRepositoryObj, null,false, bsession);
                sortColumnStr = singleSort.getSortKey();
            }

            boolean done = false;
            int retryCount = 0;
            // Attempts run back to back with no delay. A limit of 3 allows 4 attempts in total,
            // and a negative limit allows 1. After the last attempt, its exception is rethrown.
            while ( !done )
            {

                try
                {
                    List<String> whereClauseStrList = new ArrayList<String>();
                    if ( whereClauseList != null )
                    {
                        Iterator<List<String>> iter = whereClauseList.iterator();

                        while ( iter.hasNext() )
                        {
                            List<String> queryList = iter.next();
                            String whereClauseStr = null;
                            Iterator<String> iter1 = queryList.iterator();

                            while ( iter1.hasNext() )
                            {
                                String tempWhereStr = iter1.next();
                                // Null and empty fragments are skipped. The others are joined with
                                // a single space.
                                if ( tempWhereStr == null || tempWhereStr.length() == 0 )
                                {}
                                else
                                {
                                    if ( whereClauseStr == null )
                                        whereClauseStr = tempWhereStr;
                                    else
                                        whereClauseStr = new StringBuilder(whereClauseStr).append(" ").append(tempWhereStr).toString();
                                }
                            }

                            // If every fragment in a list was empty, a null entry is added.
                            whereClauseStrList.add( whereClauseStr );
                        }
                    }


                    itemIdList = retrieveItemIdList( snapShotTableName, reposId, whereClauseStrList, sortClause, sortColumnStr );
                    itemList.setItems( itemIdList );
                    itemList.setTotalRows( null );
                    done = true;
                }
                catch ( Exception ex )
                {
                    if ( retryCount < retryLimit )
                    {
                        retryCount++;
                        continue;
                    }
                    else
                        throw ex;
                }
                finally
                {
                    // This runs after every attempt, including the ones that will be retried.
                    if ( chSession != null )
                        chSession.closeIfLocal();
                }
            }


            getLogger().log(Level.FINE, "Exit");
            return itemList;
    }





    /**
     *@desc This method constructs a search criteria array list from a primary keys hash map.
     *@param priKeysMap the hashmap including the primary keys
     */
    private static ArrayList<SearchCriteria> constructSearchCriteriaListFromPriKeysMap( HashMap<Long, String> priKeysMap )
        throws Exception
    {
        // Maps keys 1 to 5 onto pkCol1 to pkCol5 with "=" criteria. HashMap iteration order is not
        // key order, so the criteria follow the map's order.
        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();

        String priKeys = "";

        Set<Long> keys = priKeysMap.keySet();
        Iterator<Long> keyIter = keys.iterator();
        while ( keyIter.hasNext() )
        {
            int key = keyIter.next().intValue();
            SearchCriteria sCri = null;
            switch ( key )
            {
                case 1:
                    sCri = new SearchCriteria( "pkCol1", "=", priKeysMap.get( new Long( key ) ) );
                    priKeys = priKeysMap.get( new Long( key ) );
                    break;
                case 2:
                    sCri = new SearchCriteria( "pkCol2", "=", priKeysMap.get( new Long( key ) ) );
                    priKeys = new StringBuilder(String.valueOf(priKeys)).append(", ").append(priKeysMap.get(new Long(key))).toString();
                    break;
                case 3:
                    sCri = new SearchCriteria( "pkCol3", "=", priKeysMap.get( new Long( key ) ) );
                    priKeys = new StringBuilder(String.valueOf(priKeys)).append(", ").append(priKeysMap.get(new Long(key))).toString();
                    break;
                case 4:
                    sCri = new SearchCriteria( "pkCol4", "=", priKeysMap.get( new Long( key ) ) );
                    priKeys = new StringBuilder(String.valueOf(priKeys)).append(", ").append(priKeysMap.get(new Long(key))).toString();
                    break;
                case 5:
                    sCri = new SearchCriteria( "pkCol5", "=", priKeysMap.get( new Long( key ) ) );
                    priKeys = new StringBuilder(String.valueOf(priKeys)).append(", ").append(priKeysMap.get(new Long(key))).toString();
                    break;
            }
            // A key outside 1 to 5 leaves sCri null, and the null entry is still added.
            searchCriteria.add( sCri );
        }

        return searchCriteria;
    }


    /**
     * Fetches a CustomRepositoryItem record for the given priKey.
     *
     * @param priKeysMap the priKeysMap
     * @param repository
     * @param bsession the bsession
     * @return CustomRepositoryItem the object Retrieved
     */
    public CustomRepositoryItem getItem( HashMap<Long, String> priKeysMap, MasterRepositoryObject repository, Bsession bsession )
        throws CatalogException
    {
        // Returns null when no item matches the primary keys within this repository, as well as on
        // error.
        CustomRepositoryItem returnItem = null;

        try
        {
            getLogger().log(Level.FINE, "Enter");
                        //Construct a hashmap of search criteria from the primary key parameters
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            searchCriteria = constructSearchCriteriaListFromPriKeysMap( priKeysMap );

                        //Add the repository id constraint to the search criteria
                        SearchCriteria sCri = new SearchCriteria( "repositoryId", "=", repository.getMasterRepository().getMasterRepositoryId() );
            // This limits the primary key match to this repository.
            searchCriteria.add( sCri );
                        //Get the item and construct the return object

                        BmasterRepositoryItem item = BmasterRepositoryItem.getItem( bsession, searchCriteria, true );

                        if ( item != null )
            {
                SecurityFacade securityFacade = SecurityFacade.getInstance();
                HashMap<Long, AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(
                        repository.getMasterRepository().getMasterRepositoryId(),
                        0, bsession);
                HashMap<String, CustomFormatAttrValue> itemMap = constructItemDataHashMap( repository, item, bsession, attrSecurityMap );

                returnItem = new CustomRepositoryItem ( item );
                returnItem.setItemMap( itemMap );
                returnItem.setSummaryFieldsMap( itemMap, bsession);
                returnItem.setIsMasterRepItem( true );
                // The flags are only cleared here, never set. When the repository allows editing
                // or deleting, they keep whatever the CustomRepositoryItem constructor set.
                if(!repository.getMasterRepository().canEdit()){
                    returnItem.setIsEditable(false);
                    returnItem.setStateEditable(false);
                    returnItem.setStateTransitionEditable(false);
                }
                if(!repository.getMasterRepository().canDeleteItems()){
                    returnItem.setDeletable(false);
                    returnItem.setDelistable(false);
                }
            }
        }
        catch ( Exception e )
        {
            getLogger().log( Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString() );
                //Errors are only logged; null is returned.
        }

        getLogger().log(Level.FINE, "Exit");
        return ( returnItem );
    }
}
