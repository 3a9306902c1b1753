package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

/**
 * Reads pages of repository items for a user and updates an item's error flags.
 */
public class RepositoryDataFacade extends BaseFacade
{
	private SessionFactory factory = null;
	
	/**
	 * Builds one item from the row rs is currently positioned on. Status columns are read by name;
	 * every column starting with "F_" is an attribute value, kept only if the attribute is in
	 * curProfileFmtAttrIdHashMap and, for non-system users, has an entry in attrSecurityMap.
	 */
	private CustomRepositoryItem constructCustomRepositoryItem(BaseCatalog baseCatalog, Long profileId, HashMap<Long,String> curProfileFmtAttrIdHashMap, ResultSet rs, Bsession bsession, boolean isMasterItem, HashMap<Long,AttrSecurityObject> attrSecurityMap, Long customerRepId) throws Exception
	{
		getLogger().log(Level.FINE, "Enter - profileId: "+profileId);
		CustomRepositoryItem returnItem = null;
        BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
        ResultSetMetaData md = rs.getMetaData();
        // rs.getInt returns 0 for SQL NULL, so NULL status columns become 0L rather than null.
        Long itemId = new Long(rs.getLong("ITEM_ID"));
        mRepItem.setItemId(itemId);
        mRepItem.setRepositoryId(new Long(rs.getInt("REPOSITORY_ID")));
        mRepItem.setHasErrorInd(new Long(rs.getInt("HAS_ERROR_IND")));
        mRepItem.setValidationLevelInd(new Long(rs.getInt("VALIDATION_LEVEL_IND")));
        mRepItem.setOverallErrorInd(new Long(rs.getInt("OVERALL_ERROR_IND")));
        mRepItem.setHasErrorInd1(new Long(rs.getInt("HAS_ERROR_IND_1")));
        mRepItem.setHasErrorInd2(new Long(rs.getInt("HAS_ERROR_IND_2")));
        mRepItem.setHasErrorInd3(new Long(rs.getInt("HAS_ERROR_IND_3")));
        mRepItem.setHasErrorInd4(new Long(rs.getInt("HAS_ERROR_IND_4")));
        mRepItem.setHasErrorInd5(new Long(rs.getInt("HAS_ERROR_IND_5")));
        mRepItem.setSyncAction(new Long(rs.getInt("SYNC_ACTION")));
        mRepItem.setRecordState(new Long(rs.getInt("RECORD_STATE")));
        mRepItem.setProductionState(new Long(rs.getInt("PRODUCTION_STATE")));
        mRepItem.setWorkflowState(new Long(rs.getInt("WORKFLOW_STATE")));
        String msgId = rs.getString("MESSAGE_ID");
        if(msgId!=null)
            mRepItem.setMessageId(new String(msgId));
        String transId = rs.getString("TRANSACTION_ID");
        if(transId!=null)
            mRepItem.setTransactionId(new String(transId));
        String modifyAction = rs.getString("MODIFY_ACTION");
        if(modifyAction!=null)
            mRepItem.setModifyAction(new String(modifyAction));
        mRepItem.setSyncAction(new Long(rs.getInt("SYNC_ACTION")));
        mRepItem.setSyncActionDelete(new Long(rs.getInt("SYNC_ACTION_DELETE")));
        mRepItem.setIsDuplicate(new Long(rs.getInt("IS_DUPLICATE")));
        mRepItem.setStateUpdateMsg(rs.getString("STATE_UPDATE_MSG"));
        mRepItem.setStateUpdateTime(rs.getTimestamp("STATE_UPDATE_TIME"));
        getLogger().log(Level.FINEST, "...after status values...");
        returnItem = new CustomRepositoryItem( mRepItem );
        returnItem.setIsMasterRepItem(isMasterItem);
        // Called after the wrapper is built so the status strings use the values set above.
        baseCatalog.setStatusStrings( returnItem, bsession );
        HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();
        ArrayList<Long> foundAttrsList = new ArrayList<Long>();
        int index = 1;
        int numAttrs = md.getColumnCount();
        String colPrefix = "F_";
        boolean isSystemUser = DataAccessHelper.isSystemUser( bsession.getBuser(), null );
        getLogger().log(Level.FINEST, "...before attr values...");
        // JDBC columns are 1-based, so the loop starts at 1 and includes numAttrs.
        while( index <= numAttrs )
        {
          String attrName = md.getColumnName( index );
          if( attrName.startsWith( colPrefix ) )
          {
            String val = rs.getString( index );
            String value = null;
            if( val != null )
              value = new String( val );
            // Escaping happens before date formatting, so formatDateValue receives the escaped
            // text.
            value = XMLUtils.substituteXmlSpecialChars( value );
            Long formatAttrId = getFormatAttrIdByFname( attrName );
            // The id is recorded even when the column is NULL or hidden from this user, so a
            // column present in the row never gets its default filled in by the loop further down.
            foundAttrsList.add( formatAttrId );
            String attrDataType = getAttrDataType( formatAttrId, mRepItem.getRepositoryId() );
            if( attrDataType.equals( "DATE" ) )
              value = formatDateValue( value ); //format the date value
            if( ( curProfileFmtAttrIdHashMap != null ) && ( curProfileFmtAttrIdHashMap.get( formatAttrId ) != null ) )
            {
              // attrSecurityMap is read without a null check, so it must be non-null whenever the
              // profile map holds the column's attribute.
              AttrSecurityObject attrSecurityObj = (AttrSecurityObject)attrSecurityMap.get( formatAttrId );
              // System users see every profile attribute; other users only those with a security
              // entry.
              if( isSystemUser || ( ( attrSecurityObj != null ) ) )
              {
                CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue( attrName, value );
                // A system user's attribute with no security entry keeps the default editability
                // of CustomFormatAttrValue.
                if( attrSecurityObj != null )
                  formatAttrValue.setIsEditable(attrSecurityObj.getCanWrite());
                // Primary key attributes are never editable; this must come after the security
                // check so it overrides canWrite.
                if( getPrimaryKeySeqNum( attrName ) > 0 )
                  formatAttrValue.setIsEditable( false );
                itemMap.put( attrName, formatAttrValue );
              }
            } //end if( ( curProfileFmtAttrIdHashMap != null ) && ( curProfileFmtAttrIdHashMap.get( formatAttrId ) != null )
          } //end if( attrName.startsWith( colPrefix ) )
          index++;
        } //end while( index <= numAttrs )
        getLogger().log(Level.FINEST, "...after attr values...");
        //add the profile attributes that had no column in the row, using their default values
        if( curProfileFmtAttrIdHashMap != null )
        {
          // Adds profile attributes that had no column in the row. Example: profile attrs 10, 11,
          // 12 with only F_10 and F_11 in the row; attr 12 with default "N" is added as F_12 =
          // "N". Null or empty defaults add nothing.
          Iterator<Long> allAttrsIter = curProfileFmtAttrIdHashMap.keySet().iterator();
          while( allAttrsIter.hasNext() )
          {
            Long profileFmtAttrId = (Long)allAttrsIter.next();
            String attrDefaultValue = getAttrDefaultValue( profileFmtAttrId );
            if( ( !foundAttrsList.contains( profileFmtAttrId ) ) && ( attrDefaultValue != null ) && ( attrDefaultValue.length() > 0 ) )
            {
              // Built with the same "F_" prefix as the columns so both loops share keys in
              // itemMap.
              String attrName = "F_"+profileFmtAttrId.toString();
              CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue( attrName, attrDefaultValue );
              AttrSecurityObject attrSecurityObj = (AttrSecurityObject)attrSecurityMap.get( profileFmtAttrId );
              if( attrSecurityObj != null )
                formatAttrValue.setIsEditable( attrSecurityObj.getCanWrite() );
              if( getPrimaryKeySeqNum( attrName ) > 0 )
                formatAttrValue.setIsEditable( false );
              itemMap.put( attrName, formatAttrValue );
            }
          }
        }
        getLogger().log(Level.FINEST, "...after NULL attr values...");
        returnItem.setItemMap(itemMap);
        // Summary fields and overall state are derived from the finished map, so they must follow
        // all attribute values.
        returnItem.setSummaryFieldsMap(itemMap, bsession);
        returnItem.setProfileId(profileId);
        returnItem.setOverallState( baseCatalog.determineOverallState( returnItem, null ) );
		getLogger().log(Level.FINE, "Exit");
        return returnItem;
	}
	
	/**
	 * Same as the full form with no state search config and fromRestApi false.
	 */
	public CustomRepositoryItemList getItemList( MasterRepositoryObject repository, BuserPreference userPreference, BsavedSet savedSet,
      BtextSearchConfig textSearchConfig, boolean doTextMarkUp, SearchCriteria singleFilter, SortCriteria singleSort,
      boolean getTotalInd, int startRow, int endRow, Bsession bsession ) throws CatalogException
  {
    return getItemList( repository, userPreference, savedSet, textSearchConfig, null, doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession );
  }
	
  /**
   * Same as the full form with fromRestApi false.
   */
  public CustomRepositoryItemList getItemList( MasterRepositoryObject repository, BuserPreference userPreference, BsavedSet savedSet,
      BtextSearchConfig textSearchConfig, BtextSearchConfig stateSearchConfig, boolean doTextMarkUp,
      SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession ) throws CatalogException
  {
    return getItemList( repository, userPreference, savedSet, textSearchConfig, stateSearchConfig, doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, bsession, false );
  }
	
  /**
   * getTotalInd is passed on as 1 or 0.
   */
  public CustomRepositoryItemList getItemList( MasterRepositoryObject repository, BuserPreference userPreference, BsavedSet savedSet,
      BtextSearchConfig textSearchConfig, BtextSearchConfig stateSearchConfig, boolean doTextMarkUp,
      SearchCriteria singleFilter, SortCriteria singleSort, boolean getTotalInd, int startRow, int endRow, Bsession bsession, boolean fromRestApi ) throws CatalogException
  {
    CustomRepositoryItemList result = new CustomRepositoryItemList();
    CustomHibernateSession chSession = null;
    try
    {
      getLogger().log(Level.FINE, "Enter");
      // The session is created before any lookup so the finally block can release it on every
      // path.
      chSession = new CustomHibernateSession( factory );
      chSession.getSession();
      Bprofile bProfile = repository.getMasterRepository().getBprofile();
      BaseCatalog baseCatalog = null;
      // A profile without a format type code has it looked up by profile id before the catalog is
      // chosen.
      if (bProfile.getFormatTypeCode()==null) {
		String formatTypeCode =
			getProfileFormatTypeCode(
				repository.getMasterRepository().getBprofile().getProfileId(),
				bsession);
		baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
      }
      else {
      	baseCatalog = CatalogFactory.getInstance().getCatalog( bProfile.getFormatTypeCode(), bsession );
      }	
      HashMap<Long,AttrSecurityObject> attrSecurityMap = null;
      // Attribute security is loaded only for non-system users; system users pass a null map.
      boolean isSystemUser = DataAccessHelper.isSystemUser( bsession.getBuser() );
      if( !isSystemUser )
      {
        SecurityFacade securityFacade = SecurityFacade.getInstance();
        attrSecurityMap = securityFacade.getAttrSecurityMap(repository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
      }
      List<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();
      // A null text search config becomes an empty list, not a null list.
      if(textSearchConfig!=null)
        tscList.add(textSearchConfig);
      List pendingRequestList = null;
      result = getUserItemList( repository, baseCatalog, bProfile.getProfileId(), userPreference, false, savedSet, pendingRequestList,
                                tscList, null, stateSearchConfig, doTextMarkUp, singleFilter, singleSort, ( getTotalInd ? 1 : 0 ), startRow, endRow, attrSecurityMap, bsession, fromRestApi );
    }
    catch(Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
      getLogger().severe(e);
      Object vargs[] = new Object[1];
      vargs[0] = repository.getMasterRepository().getName()+", "+e.getMessage();
      throw new CatalogException( "repositoryData.facade", "repository.data.facade.error.getItemList",vargs, e, bsession );
    }
    finally
    {
      // An exception thrown here replaces any exception already thrown from the try block.
      try
      {
        if( chSession != null )
          chSession.closeIfLocal(); //Do this to cleanup the hibernate session
      }
      catch(Exception e)
      {
        getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
        Object vargs[] = new Object[1];
        vargs[0] = repository.getMasterRepository().getName();
        throw new CatalogException( "repositoryData.facade", "repository.data.facade.error.getItemList",vargs, e, bsession );
      }
     }
    getLogger().log(Level.FINE, "Exit");
    return result;
  }
		  
  /**
   * A single saved set is wrapped in a list; a null saved set gives a null list. No search option
   * is passed.
   */
  public CustomRepositoryItemList getItemList( MasterRepositoryObject repository, BuserPreference userPreference, BsavedSet savedSet,
      List<BtextSearchConfig> textSearchConfigList, BtextSearchConfig stateSearchConfig, List<BpendingRequest> pendingRequestList, boolean doTextMarkUp, SearchCriteria singleFilter,
      SortCriteria singleSort, int getTotalInd, int startRow, int endRow, Bsession bsession, boolean fromRestApi ) throws CatalogException
  {
    List<BsavedSet> savedSetList = null;
    if(savedSet!=null)
    {
      savedSetList = new ArrayList<BsavedSet>();
      savedSetList.add(savedSet);
    }
    return getItemList(repository, userPreference, savedSetList, textSearchConfigList, stateSearchConfig, pendingRequestList,
                       doTextMarkUp, singleFilter, singleSort, getTotalInd, startRow, endRow, null, bsession, fromRestApi);
  }
		  
  /**
   * List form of the item query; attribute security is resolved the same way as the single-config
   * form.
   */
  public CustomRepositoryItemList getItemList( MasterRepositoryObject repository, BuserPreference userPreference, List<BsavedSet> savedSetList,
      List<BtextSearchConfig> textSearchConfigList, BtextSearchConfig stateSearchConfig, List<BpendingRequest> pendingRequestList, boolean doTextMarkUp, SearchCriteria singleFilter,
      SortCriteria singleSort, int getTotalInd, int startRow, int endRow, SearchOption searchOption, Bsession bsession, boolean fromRestApi ) throws CatalogException
  {
    CustomRepositoryItemList result = new CustomRepositoryItemList();
    CustomHibernateSession chSession = null;
    try
    {
      getLogger().log(Level.FINE, "Enter");
      chSession = new CustomHibernateSession( factory );
      chSession.getSession();
      Bprofile bProfile = repository.getMasterRepository().getBprofile();
      BaseCatalog baseCatalog = null;
      if (bProfile.getFormatTypeCode()==null) {
		String formatTypeCode =
			getProfileFormatTypeCode(
				repository.getMasterRepository().getBprofile().getProfileId(),
				bsession);
		baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
      }
      else {
      	baseCatalog = CatalogFactory.getInstance().getCatalog( bProfile.getFormatTypeCode(), bsession );
      }
      HashMap<Long,AttrSecurityObject> attrSecurityMap = null;
      boolean isSystemUser = DataAccessHelper.isSystemUser( bsession.getBuser() );
      if( !isSystemUser )
      {
        SecurityFacade securityFacade = SecurityFacade.getInstance();
        attrSecurityMap = securityFacade.getAttrSecurityMap(repository.getMasterRepository().getMasterRepositoryId(), 0, bsession);
      }
      result = getUserItemList( repository, baseCatalog, bProfile.getProfileId(), userPreference, false,
                                savedSetList, pendingRequestList, textSearchConfigList, null, stateSearchConfig, doTextMarkUp, singleFilter,
                                singleSort, getTotalInd, startRow, endRow, attrSecurityMap, searchOption, bsession, fromRestApi );
    }
    catch(Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
      getLogger().severe(e);
      Object vargs[] = new Object[1];
      vargs[0] = repository.getMasterRepository().getName()+", "+e.getMessage();
      throw new CatalogException( "repositoryData.facade", "repository.data.facade.error.getItemList",vargs, e, bsession );
    }
    finally
    {
      try
      {
        if( chSession != null )
          chSession.closeIfLocal(); //Do this to cleanup the hibernate session
      }
      catch(Exception e)
      {
        getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
        Object vargs[] = new Object[1];
        vargs[0] = repository.getMasterRepository().getName();
        throw new CatalogException( "repositoryData.facade", "repository.data.facade.error.getItemList",vargs, e, bsession );
      }
     }
    getLogger().log(Level.FINE, "Exit");
    return result;
  }

  /**
   * Writes the item's error and duplicate flags to its master repository row. Failures are logged
   * and rolled back but never rethrown, so the caller always gets the same item back whether or
   * not the row changed.
   */
  public CustomRepositoryItem updateItemErrorInd( CustomRepositoryItem item, Bsession bsession ) throws CatalogException
  {
    CustomDbConnection customConnection = null;
    Connection conn = null;
    try
    {
      getLogger().log(Level.FINE, "Enter");
      customConnection = new CustomDbConnection();
      conn = customConnection.getConnection();
      String qry;
      int isDuplicate = 0;
      // Only an explicit 1 is written as 1; null or any other value is written as 0.
      if( ( item.getIsDuplicate() != null ) && ( item.getIsDuplicate() == 1 ) )
        isDuplicate = 1;
      getLogger().fine("update error status for master repository item:"+item.getItemId());
      // Null indicators are concatenated as the text null and so are stored as SQL NULL. Example:
      // hasError 1, overall null, duplicate 1, id 42 gives "update B_MASTER_REPOSITORY_ITEM set
      // HAS_ERROR_IND = 1,OVERALL_ERROR_IND = null,IS_DUPLICATE = 1 where ITEM_ID=42".
      qry = "update B_MASTER_REPOSITORY_ITEM set "+
            "HAS_ERROR_IND = "+( ( item.getHasErrorInd() == null ) ? null : item.getHasErrorInd() )+","+
            "OVERALL_ERROR_IND"+" = "+( ( item.getOverallErrorInd() == null ) ? null : item.getOverallErrorInd() )+","+
            "IS_DUPLICATE"+" = "+isDuplicate+
            " where "+"ITEM_ID"+"="+item.getItemId().intValue();
      PreparedStatement statement = conn.prepareStatement(qry);
      statement.execute();
      statement.close();
      // The update is committed here; the catch block rolls it back if any step before this fails.
      conn.commit();
    }
    catch(Exception e)
    {
      getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
      try
      {
        if( conn != null )
          conn.rollback();
      }
      catch(Exception ex)
      {
        getLogger().log(Level.SEVERE, "EXCEPTION: "+ex.getMessage());
      }
    }
    finally
    {
      try
      {
        // Errors while closing the connection are swallowed so they cannot hide the result.
        if( customConnection != null )
          customConnection.closeIfLocal();
      }
      catch(Exception e)
      {
      }
    }
    getLogger().log(Level.FINE, "Exit");
    return item;
  }

}
