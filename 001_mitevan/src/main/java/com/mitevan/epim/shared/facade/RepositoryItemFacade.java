package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.ItemSnapshotObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BitemSecFilterAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.hibernate.Session;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Timestamp;
import java.util.Collection;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.extensions.AutoGtinData;
import com.mitevan.epim.shared.util.StoredProcException;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.DamLinkEventHandler;
import com.mitevan.epim.shared.util.BaseCustomUpdateAllFunction;
import java.sql.DriverManager;
import java.util.StringTokenizer;
import java.io.PrintWriter;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.LoggerUtility;
import java.sql.Statement;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BrepositoryFilter;
import com.mitevan.epim.shared.model.BuserPreference;
import java.util.HashSet;
import java.util.Set;
import org.hibernate.Transaction;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.util.MessageHelper;
import java.sql.Types;
import org.json.JSONArray;
import org.json.JSONObject;
import java.math.BigInteger;
import java.util.Vector;
import com.mitevan.epim.shared.util.JsonPropertiesReader;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import java.sql.CallableStatement;
import java.util.Calendar;
import com.mitevan.epim.shared.model.BrepositoryItemHistory;
import com.mitevan.epim.shared.model.extensions.AuditObject;
import com.mitevan.epim.shared.model.extensions.CustomAuditObject;
import com.mitevan.epim.shared.model.extensions.AuditObjectList;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemHistoryList;
import java.util.Map;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.extensions.CustomEventHistoryObject;
import com.mitevan.epim.shared.util.AMQPHelper;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.epim.shared.util.EventHandlerProfile;
import com.mitevan.epim.shared.util.JMSClientHelper;
import org.apache.commons.beanutils.BeanUtils;
import java.util.Collections;
import java.util.Comparator;
import com.mitevan.epim.shared.model.extensions.CustomItemHistoryList;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.PagedArrayList;
import java.util.TimeZone;
import com.mitevan.epim.shared.model.extensions.AttributeRollbackObject;
import com.mitevan.epim.shared.model.extensions.CustomAuditHistoryList;
import com.mitevan.epim.shared.model.extensions.RepositoryItemCountsObject;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.extensions.RepositoryItemRollback;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomProductSequenceObject;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.webservice.EnableTreeNode;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BpltRmtTable;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.BsyncOptionAttr;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.RecordMsgDetailObj;
import com.mitevan.epim.shared.util.RecordMsgTopObj;
import com.google.gson.Gson;
import java.text.DateFormat;

public class RepositoryItemFacade extends BaseFacade
{

    private SessionFactory factory = null;
	
	private static final String AUDIT_COMPONENT = "repositoryData.facade";

	/**
	 * Shared instance. getNewInstance returns a separate object with its own attribute lists and
	 * maps.
	 */
	private static RepositoryItemFacade instance_ = new RepositoryItemFacade();

    /**
     * One shared data facade for all instances and threads, created when the class loads.
     */
    private static RepositoryDataFacade rdf = RepositoryDataFacade
            .getNewInstance();
	 /**
	  * Shared by all instances of this facade.
	  */
	 private static RepositoryLinkFacade rlf = RepositoryLinkFacade.getNewInstance();
    /**
     * These instances are created once and shared by every instance of the facade.
     */
    private static AdminFacade adminFacade = AdminFacade.getNewInstance();
	/**
	 * This single instance is shared by all facades of this class.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	/**
	 * One shared manager serves every instance of this facade.
	 */
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private static final String SQL_DELETE_LINK_PROPERTY_VALUE = "DELETE FROM B_PROPERTY_VALUE WHERE OBJECT_TYPE = ? AND OBJECT_ID = ?";
	private static final String SQL_DELETE_REPOSITORY_LINK = "DELETE FROM B_REPOSITORY_LINK WHERE PARENT_ITEM_ID = ? OR CHILD_ITEM_ID = ?";
	private static final String SQL_DELETE_SAVED_SET_MASTER = "DELETE FROM B_SAVED_SET_ITEM WHERE ITEM_ID = ? ";
	private static final String SQL_DELETE_MEDIA_MAPPING_MASTER = "DELETE FROM B_MEDIA_MAPPING WHERE ITEM_ID = ? and MASTER_REPOSITORY_ID = ?";
	/**
	 * Child rows are deleted before their parents: request attributes, then details, then
	 * requests.
	 */
	private static final String SQL_DELETE_PENDING_REQUEST_ATTR ="delete from B_PENDING_REQUEST_ATTR where PENDING_REQUEST_DETAIL_ID in (select PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and prd.ITEM_ID=? and pr.REPOSITORY_ID =?)";
	private static final String SQL_DELETE_PENDING_REQUEST_DETAIL ="delete from B_PENDING_REQUEST_DETAIL where PENDING_REQUEST_DETAIL_ID in (select prd.PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and prd.ITEM_ID=? and pr.REPOSITORY_ID=?)";
	/**
	 * Removes every request of the repository that has no detail rows left, not only those of the
	 * deleted item.
	 */
	private static final String SQL_DELETE_PENDING_REQUEST = "delete from B_PENDING_REQUEST where PENDING_REQUEST_ID not in (select prd.PENDING_REQUEST_ID from B_PENDING_REQUEST_DETAIL prd) and REPOSITORY_ID=?";
	/**
	 * The two halves are joined around a table-name part, giving B_SNAPSHOT_<x>_KV.
	 */
	private static final String SQL_SNAPSHOT_KV_INSERT_1 = "INSERT INTO B_SNAPSHOT_";
	private static final String SQL_SNAPSHOT_KV_INSERT_2 = "_KV (ITEM_ID,KeyName,KeyRestrictedName,KeyValue,KeySequence) VALUES ";
	private static final String SQL_SNAPSHOT_KV_DELETE_1 = "DELETE FROM B_SNAPSHOT_";
	private static final String SQL_SNAPSHOT_KV_DELETE_2 = "_KV WHERE ITEM_ID = ";
  /**
   * Per-instance cache for getRepositoryAttrNameList(Long, boolean, Connection). This file only
   * adds entries and never removes them.
   */
  private java.util.Hashtable<java.lang.Long,java.util.ArrayList<String>> repositoryAttrNameMap = new java.util.Hashtable<Long, ArrayList<String>>();
	
	/**
	 * This list starts out null. getPrimaryKeyViewColNameList and getPrimaryKeyNameList iterate it
	 * without a null check, so it must be filled before either one runs.
	 */
	private ArrayList<BformatAttr> primaryKeyFormatAttrList = null;
	
	private RepositoryItemFacade()
	{
		try
		{
			factory = DataAccessManager.getFactory();
			primaryKeyFormatAttrList = new ArrayList<BformatAttr>();

		}catch(Exception e)
		{

		}

	}

	
	public static RepositoryItemFacade getInstance()
	{
		return instance_;
	}
	
	public static RepositoryItemFacade getNewInstance()
	{
		return new RepositoryItemFacade();
	}
	// Returns the repository attribute mappings of the dynamic attributes that belong to the
	// given control attribute value.
	public ArrayList<BrepositoryFmtAttrMapping> getItemDynamicFmtAttrMappingList( MasterDetailObject mdo, Long itemId, CustomFormatAttrValue ctrlAttrValObj, Bsession bsession ) throws Exception 
	{
		// Stays empty when the repository has no dynamic control attribute or KV indexing is not
		// set to 1.
		ArrayList<BrepositoryFmtAttrMapping> kvAttrList = new ArrayList<BrepositoryFmtAttrMapping>();

		try
		{
			this.getLogger().log( Level.FINE, "enter, itemId: " + itemId );

			//
			// This function should ONLY ever be used when KV Attribute Indexing is enabled.
			//
			if( (mdo.getDynamicControlAttr() != null) && (mdo.getMasterRepository().getIncludeSnapshotKvInd() != null) && (mdo.getMasterRepository().getIncludeSnapshotKvInd() == 1) )
			{
				BformatAttr dynControlAttr = mdo.getDynamicControlAttr();
				ProfileFacade profileFacade = ProfileFacade.getNewInstance();
				HashMap<String, BformatAttr> dynFmtAttrMap = profileFacade.getDynFmtAttrForCtrlAttrValue( dynControlAttr, ctrlAttrValObj, dynControlAttr.getBdynAssoc(), bsession );

				if( (dynFmtAttrMap != null) && (dynFmtAttrMap.size() > 0) )
				{	
					Iterator<String> dynIter = dynFmtAttrMap.keySet().iterator();

					while( dynIter.hasNext() == true )
					{
						boolean found = false;
						String thisDynFmtAttr = dynIter.next();

						Iterator<BrepositoryFmtAttrMapping> iter = mdo.getRepositoryFmtAttrMappingList().iterator();

						while( iter.hasNext() == true && !found )
						{
							BrepositoryFmtAttrMapping fam = iter.next();

							BformatAttr thisFa = fam.getBformatAttr();

							// For example, format attribute id 42 gives "F_42", the key form used
							// by the dynamic attribute map.
							String thisFName = "F_" + thisFa.getFormatAttrId().intValue();

							// Names match case-insensitively, and only the first matching mapping
							// is added per dynamic attribute.
							if( thisFName.equalsIgnoreCase( thisDynFmtAttr ) )
							{
								found = true;
								kvAttrList.add( fam );
							}
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			throw e;
		}

		this.getLogger().log( Level.FINE, "retrieve item attrData, itemId: " + itemId );

		return kvAttrList;
	}

	
	/**
	 * Group type matching ignores case, so "VARIANT" also counts. A null group type code yields
	 * false, but the attribute group itself must be non-null.
	 */
	private static boolean isVariant(BformatAttr fa) throws Exception
	{
		boolean retValue = false;
		
		// An attribute is a variant when its attribute group is of type "Variant".
		if ( fa.getBattrGroup().getGroupTypeCode() != null && fa.getBattrGroup().getGroupTypeCode().equalsIgnoreCase("Variant"))
			retValue = true;
	
		return retValue;
	}
	
	
	/**
	 * Builds a map from "F_<formatAttrId>" to default value for non-variant attributes. Sources
	 * are applied in order (dynamic mapping defaults, then profile column defaults, then
	 * repository mapping defaults), and a later put replaces an earlier one, so a repository
	 * default beats a profile default for the same attribute.
	 */
	public HashMap<String, String> getItemNonVariantDefaultsFmtAttrMappingList( MasterDetailObject mdo, Long itemId, CustomFormatAttrValue ctrlAttrValObj, Bsession bsession ) throws Exception 
	{
		HashMap<String, String> retMap = new HashMap<String, String>();

		PreparedStatement st = null;
		ResultSet rs = null;
		CustomHibernateSession chSession = null;
		
		this.getLogger().log( Level.FINE, "enter, itemId: " + itemId );

		CustomDbConnection customConnection = null;
		
		try
		{
			customConnection = new CustomDbConnection();

			Connection conn = customConnection.getConnection();

			chSession = new CustomHibernateSession(factory);

			chSession.getSession();

			if( ctrlAttrValObj != null && mdo.getDynamicControlAttr() != null )
			{
				BformatAttr dynControlAttr = mdo.getDynamicControlAttr();
				
				ProfileFacade profileFacade = ProfileFacade.getNewInstance();

				HashMap<String, BformatAttr> dynFmtAttrMap = profileFacade.getDynFmtAttrForCtrlAttrValue( dynControlAttr, ctrlAttrValObj, dynControlAttr.getBdynAssoc(), bsession );

				if( (dynFmtAttrMap != null) && (dynFmtAttrMap.size() > 0) )
				{	
					Iterator<String> dynIter = dynFmtAttrMap.keySet().iterator();

					while( dynIter.hasNext() == true )
					{
						boolean found = false;
						String thisDynFmtAttr = dynIter.next();

						Iterator<BrepositoryFmtAttrMapping> iter = mdo.getRepositoryFmtAttrMappingList().iterator();

						while (iter.hasNext() == true && !found )
						{
							BrepositoryFmtAttrMapping fam = iter.next();

							BformatAttr thisFa = fam.getBformatAttr();

							String thisFName = "F_" + thisFa.getFormatAttrId().intValue();
							
							if( thisFName.equalsIgnoreCase( thisDynFmtAttr ) )
							{
								found = true;	
								
								if (!isVariant(thisFa))
								{
									// Null, empty and whitespace-only defaults are skipped, so
									// those attributes get no entry from this source.
									if( fam.getAttrDefault() != null && fam.getAttrDefault().trim().length()>0 )
									{
										retMap.put(thisDynFmtAttr, fam.getAttrDefault());
									}
								}
							}
						}
					}
				}
			}
			
			int parentProfileId = mdo.getBProfile().getProfileId().intValue();
			int parentRepoId = mdo.getMasterRepository().getMasterRepositoryId().intValue();
			
			// Non-PostgreSQL branches use len(). PostgreSQL has no len(), so length() on a varchar
			// cast is used, with COALESCE keeping the result numeric.
			String colDefaultLenFuncString = "len(column_default)";
			if (DataAccessHelper.isPostgreSQL)
				colDefaultLenFuncString = "COALESCE(length(column_default::varchar),0)";
			

			String sql = "SELECT format_attr_id, column_default from B_FORMAT_ATTR WHERE PROFILE_ID = "+parentProfileId+" AND column_default is not null AND "+colDefaultLenFuncString+" > 0  and static_ind = 1"+
							" AND attr_group_id not in (select attr_group_id from b_attr_group where group_type_code = '"+"Variant"+"' AND profile_id = "+parentProfileId+")";
			
			this.getLogger().log(Level.FINE, "static non variant attrs query: "+sql);
			st = conn.prepareStatement(sql);   
			rs = st.executeQuery();
			
			int fmtAttrId = 0;

			while( rs.next() )
			{
				fmtAttrId = rs.getInt(1);
				// Only defaults read by these queries pass through parseDefaultValue. Dynamic
				// defaults added above are stored as written.
				String attrDefault = EPIMUtility.parseDefaultValue(rs.getString(2),bsession);
				retMap.put("F_" + fmtAttrId, attrDefault);
			}
			
			// The first statement is closed here because st is reassigned below. The finally block
			// only sees the last statement.
			if(rs!=null)
				rs.close();
			st.close();

			
			String withNoLock = "";
			String attrDefaultLenFuncString = "len(attr_default)";
			
			// NOLOCK is a SQL Server hint that reads without taking shared locks. On other
			// databases the hint string stays empty.
			if (DataAccessHelper.isSQLServer)
			{
				withNoLock = "WITH (NOLOCK)";
				attrDefaultLenFuncString = "len(attr_default)";
			} else if (DataAccessHelper.isPostgreSQL)
			{
				attrDefaultLenFuncString = "COALESCE(length(attr_default::varchar),0)";
			}
			
			
			// Results of this query overwrite any profile column default already stored under the
			// same "F_" key.
			sql = "SELECT format_attr_id, attr_default from B_REPOSITORY_FMT_ATTR_MAPPING "+withNoLock+" WHERE MASTER_REPOSITORY_ID = "+parentRepoId+" AND attr_default is not null and "+attrDefaultLenFuncString+" > 0 AND format_attr_id in "+
			"(select format_attr_id from B_FORMAT_ATTR "+withNoLock+" where profile_id = "+parentProfileId+" and static_ind = 1 AND attr_group_id not in (select attr_group_id from b_attr_group "+withNoLock+" where group_type_code = '"+"Variant"+"' AND profile_id = "+parentProfileId+"))";
			
			this.getLogger().log(Level.FINE, "static non variant attrs query: "+sql);
			st = conn.prepareStatement(sql);   
			rs = st.executeQuery();
			
			fmtAttrId = 0;

			while( rs.next() )
			{
				fmtAttrId = rs.getInt(1);
				String attrDefault = EPIMUtility.parseDefaultValue(rs.getString(2),bsession);
				retMap.put("F_" + fmtAttrId, attrDefault);
			}
			
			if(rs!=null)
				rs.close();
			st.close();

		} 
		catch (Exception e) 
		{
			throw e;
		}
		finally
		{
			try
			{
				if(rs!=null)
					rs.close();
			}catch(Exception eIgnore){}
			
			try
			{
				if(st!=null)
					st.close();
			}catch(Exception eIgnore){}
			
			try
			{
				if(chSession != null)
					chSession.closeIfLocal();
			}catch(Exception eIgnore){}
			
			// Unlike the cleanup steps above, a failure closing the connection propagates. Thrown
			// from finally, it replaces any exception from the try block.
			try
			{
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch(Exception e)
			{
				throw e;
			}
		}

		this.getLogger().log( Level.FINE, "retrieve item attrData, itemId: " + itemId );

		return retMap;
	}

	
/**
 * Builds a map from "F_<formatAttrId>" to default value for variant attributes. Unlike the
 * non-variant method, dynamic defaults are stored even when null or blank, and every mapped
 * variant row from the query is added.
 */
public HashMap<String, String> getItemVariantFmtAttrMappingList( MasterDetailObject mdo, Long itemId, CustomFormatAttrValue ctrlAttrValObj, Bsession bsession ) throws Exception 
	{
		HashMap<String, String> retMap = new HashMap<String, String>();

		PreparedStatement st = null;
		ResultSet rs = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		
		this.getLogger().log( Level.FINE, "enter, itemId: " + itemId );

		try
		{
			customConnection = new CustomDbConnection();

			Connection conn = customConnection.getConnection();

			chSession = new CustomHibernateSession(factory);

			chSession.getSession();


			//Getting default values of variant attributes from control attribute
			if( mdo.getDynamicControlAttr() != null && ctrlAttrValObj != null )
			{
				BformatAttr dynControlAttr = mdo.getDynamicControlAttr();
				
				ProfileFacade profileFacade = ProfileFacade.getNewInstance();

				HashMap<String, BformatAttr> dynFmtAttrMap = profileFacade.getDynFmtAttrForCtrlAttrValue( dynControlAttr, ctrlAttrValObj, dynControlAttr.getBdynAssoc(), bsession );

				if( (dynFmtAttrMap != null) && (dynFmtAttrMap.size() > 0) )
				{	
					Iterator<String> dynIter = dynFmtAttrMap.keySet().iterator();

					while( dynIter.hasNext() == true )
					{
						boolean found = false;
						String thisDynFmtAttr = dynIter.next();

						Iterator<BrepositoryFmtAttrMapping> iter = mdo.getRepositoryFmtAttrMappingList().iterator();

						while (iter.hasNext() == true && !found )
						{
							BrepositoryFmtAttrMapping fam = iter.next();

							BformatAttr thisFa = fam.getBformatAttr();

							String thisFName = "F_" + thisFa.getFormatAttrId().intValue();
							
							if( thisFName.equalsIgnoreCase( thisDynFmtAttr ) )
							{
								found = true;
								
								if (isVariant(thisFa))
									retMap.put(thisDynFmtAttr, fam.getAttrDefault());
							}
						}
					}
				}
			}
			
			int parentProfileId = mdo.getBProfile().getProfileId().intValue();
			int parentRepoId = mdo.getMasterRepository().getMasterRepositoryId().intValue();
			
			String sql = "SELECT format_attr_id, attr_default from B_REPOSITORY_FMT_ATTR_MAPPING WHERE MASTER_REPOSITORY_ID = "+parentRepoId+" AND format_attr_id in "+
							"(select format_attr_id from B_FORMAT_ATTR where profile_id = "+parentProfileId+
								" AND attr_group_id in (select attr_group_id from b_attr_group where group_type_code = '"+"Variant"+"' AND profile_id = "+parentProfileId+" and static_ind = 1))";
			
			this.getLogger().log(Level.FINE, "static variant attrs query: "+sql);
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			int fmtAttrId = 0;

			while( rs.next() )
			{
				fmtAttrId = rs.getInt(1);
				String attrDefault = EPIMUtility.parseDefaultValue(rs.getString(2),bsession);
				retMap.put("F_" + fmtAttrId, attrDefault);
			}
			
			if(rs!=null)
				rs.close();
			st.close();

		} 
		catch (Exception e) 
		{
			throw e;
		}
		finally
		{
			try
			{
				if(chSession != null)
					chSession.closeIfLocal();
			}catch(Exception eIgnore){}
			
			try
			{
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch(Exception e)
			{
				throw e;
			}
		}

		this.getLogger().log( Level.FINE, "retrieve item attrData, itemId: " + itemId );

		return retMap;
	}
	
	
	/**
	 * Fills the caller's output maps from the item's attribute XML. Snapshot values are keyed by
	 * "F_<formatAttrId>". Key-value maps are keyed by attribute name. All values pass through
	 * substituteXmlSpecialChars.
	 */
	public void setupSnapshotDataMaps(String attrData, Long itemId, Long masterRepoId, List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList, RepositoryFacade rf,
			 HashMap<String, String> snapColumnDataMap, 
			 HashMap<String, String> languageColDataMap, 
			 List<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList, HashMap<String, String> keyValueColumnDataMap, HashMap<String, String> keyValueRestrictedNameMap, HashMap<String, Long> keyValueColumnSeqMap,
			 MasterRepositoryObject mro,
			 Connection conn, Bsession bsession) throws Exception
	{

		this.getLogger().log(Level.FINE, "put the attrData into a BmasterRepositoryItem so we can convert it into ItemData, itemId: "+itemId);

		BmasterRepositoryItem bmi = new BmasterRepositoryItem();
		bmi.setAttrData(attrData);
		ItemData itemData = new ItemData(bmi);

		this.getLogger().log(Level.FINE, "attrData put into a BmasterRepositoryItem: "+itemId);

		MasterDetailObject mdo = rf.getMasterDetail(masterRepoId, bsession);
		
		Document doc = itemData.getDoc();

		@SuppressWarnings("unchecked")
		List<Content> itemChildren = doc.getContent();

		for( Content itemElement : itemChildren )
		{
			if( itemElement instanceof Element )
			{
				Element elem = (Element)itemElement;

				@SuppressWarnings("unchecked")
				List<Element> itemAttrs = elem.getChildren();

				// First fill the snapshot column map, then the language data map.

				Iterator<BrepositoryFmtAttrMapping> iter = snapshotFmtAttrMappingList.iterator();

				while (iter.hasNext() == true)
				{
					BrepositoryFmtAttrMapping fam = iter.next();
					
					String fName = "F_" + fam.getBformatAttr().getFormatAttrId().intValue();
					String attrValue = getItemAttrValue( fName, itemAttrs);
					snapColumnDataMap.put(fName, XMLUtils.substituteXmlSpecialChars(attrValue));	
				}

				// Must run after the loop above, because it reads snapColumnDataMap.
				storeSnapshotDataConstructLanguageDataMap( mro, languageColDataMap, snapColumnDataMap, itemAttrs, bsession );


				//
				// Key value maps: value, restricted name and sequence per attribute name.
				//
				CustomFormatAttrValue dynControlCfav = null;
				Long dynAssocId = null;
				// dynAssocId stays null when the repository has no dynamic control attribute, and
				// is passed on as null.
				if (mdo.getDynamicControlAttr() != null)
					dynAssocId = mdo.getDynamicControlAttr().getBdynAssoc().getDynAssocId();
				if (keyValueFmtAttrMappingList != null && keyValueFmtAttrMappingList.size()>0){
					// The control attribute value is read from the raw attrData once per element,
					// not once per attribute.
					if (mdo.getDynamicControlAttr() != null)
						dynControlCfav = getDynamicControlInfo(mdo.getDynamicControlAttr(), attrData);

					iter = keyValueFmtAttrMappingList.iterator();
					while (iter.hasNext() == true)
					{
						BrepositoryFmtAttrMapping fam = iter.next();
						String fName = "F_" + fam.getBformatAttr().getFormatAttrId().intValue();
						String name = fam.getBformatAttr().getName();
						String restrictedName = fam.getBformatAttr().getRestrictedName();
				    
						String attrValue = getItemAttrValue( fName, itemAttrs);
						// Key-value maps are keyed by display name, so two attributes with the
						// same name overwrite each other. The value, restricted name and sequence
						// entries always change together.
						keyValueColumnDataMap.put(name, XMLUtils.substituteXmlSpecialChars(attrValue));
						keyValueRestrictedNameMap.put(name, restrictedName);
						keyValueColumnSeqMap.put(name, getDynSequenceNum(dynAssocId, dynControlCfav, fam.getBformatAttr().getFormatAttrId(), bsession,conn));	
					}
				}
			}
		}
	}

	/**
	 * Validates snapshot values against the mapping data types and returns the validator's value
	 * map. That map is keyed by Long, not by the "F_" names used in snapColumnDataMap.
	 */
	public HashMap<Long, Object> validateSnapshotData(Long itemId,
				Long masterRepoId, HashMap<String, String> snapColumnDataMap,
				List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList,
				Bsession bsession) throws Exception {
			CustomRepositoryItem customItem = new CustomRepositoryItem();
			customItem.setItemId(itemId);
			customItem.setRepositoryId(masterRepoId);
			// The item is validated as a master repository item.
			customItem.setIsMasterRepItem(true);

			// construct the item map
			HashMap<String, CustomFormatAttrValue> 
				itemMap = RepositoryItemFacade.constructItemMap( snapColumnDataMap );
			customItem.setItemMap(itemMap);

				// create validator with bsession 
			EPIMInternalCatalogValidator validator = 
				new EPIMInternalCatalogValidator( bsession );

			// validate item and check data type names
			ItemSnapshotObj itemSnapshotResultObj =
				validator.validateItemDataType(customItem, snapshotFmtAttrMappingList);
			
			// populate the snapshot column data map from the formatted values.
			return itemSnapshotResultObj.getFormatAttrValueMap();
		}


    /**
     * Always returns true; every failure is thrown as a CatalogException. newItem chooses between
     * insert and update.
     */
    public boolean storeSnapshotData(
            Bsession bsession,
            Long itemId,
            Long masterRepoId,
            List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList,
            String attrData,
            boolean newItem,
            List<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList)
        throws CatalogException {
        boolean returnValue = true;
        HashMap<Long,Object> snapshotColumnDataMap = new HashMap<Long,Object>();
        HashMap<String,String> snapColumnDataMap = new HashMap<String,String>();
        HashMap<String,String> keyValueColumnDataMap = new HashMap<String,String>();
        HashMap<String,String> keyValueRestrictedNameMap = new HashMap<String,String>();
        HashMap<String,Long> keyValueColumnSeqMap = new HashMap<String,Long>();
        HashMap<String,String> languageColDataMap = new HashMap<String,String>();
        CustomHibernateSession chSession = null;

        getLogger().log(Level.FINE, "retrieve item attrData, itemId: " + itemId);
        CustomDbConnection customConnection = null;
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            chSession = new CustomHibernateSession(factory);
            Session s = chSession.getSession();
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            MasterRepositoryObject mro =
                repositoryFacade.getMasterRepository(masterRepoId, bsession);

            if ( (snapshotFmtAttrMappingList != null) &&
                 (snapshotFmtAttrMappingList.size() != 0) ) {
                // When the caller passes no attribute data, it is read for this item through the
                // same session and connection.
                if (attrData == null) {
                    ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
                    SearchCriteria sc = new SearchCriteria("itemId", itemId);
                    searchCriteriaList.add(sc);
                    attrData = BmasterRepositoryItem.getItemAttrData(bsession, s, searchCriteriaList, conn);
                }
                setupSnapshotDataMaps(attrData, itemId, masterRepoId,
                                      snapshotFmtAttrMappingList, repositoryFacade,
                                      snapColumnDataMap, languageColDataMap,
                                      keyValueFmtAttrMappingList, keyValueColumnDataMap,
                                      keyValueRestrictedNameMap, keyValueColumnSeqMap, mro, conn, bsession);

                getLogger().log(Level.FINE, "ready to validate: " + itemId);
                // When there are no snapshot mappings, snapshotColumnDataMap stays the empty map
                // made above, so insert and update then get an empty map, not null.
                snapshotColumnDataMap =
                        validateSnapshotData(itemId, masterRepoId, snapColumnDataMap,
                                             snapshotFmtAttrMappingList, bsession );
            } 
            else {
                snapColumnDataMap = null;
            }
            
            if (newItem) {
                try {
                    getLogger().log(Level.FINE, "about to performSnapshotInsert: " + itemId);
                    performSnapshotInsert(itemId, mro, bsession,
                                          snapshotColumnDataMap,
                                          keyValueColumnDataMap, keyValueRestrictedNameMap,
                                          keyValueColumnSeqMap, languageColDataMap, conn, s);
                } 
                catch (Exception e) {
                    // retry the insert without the mapped snapshot column data
                    getLogger().log(Level.FINE, "about to performSnapshotUpdate: " + itemId);
                    // If the first insert throws, it is tried once more with no mapped snapshot
                    // columns, so only the key-value and language data go in. A failure here
                    // reaches the outer catch and becomes a CatalogException.
                    performSnapshotInsert(itemId, mro, bsession,
                                          null, // this is for mapped attrs
                                          keyValueColumnDataMap, keyValueRestrictedNameMap,
                                          keyValueColumnSeqMap, languageColDataMap, conn, s);
                }
            } 
            else {
                getLogger().log(Level.FINE, "about to performSnapshotUpdate: " + itemId);
                performSnapshotUpdate(itemId, mro, bsession, snapshotColumnDataMap,
                                      keyValueColumnDataMap, keyValueRestrictedNameMap,
                                      keyValueColumnSeqMap, languageColDataMap, conn, s);
            }
            // The commit runs only after the insert or update returns. Any exception before this
            // point skips it.
            conn.commit();

        } 
        catch (Exception e) {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { "ITEM_ID = " + itemId +
                               "DATA = " + composeSnapshotColumnDataString(snapshotColumnDataMap) };
            throw new CatalogException("repositoryData.facade",
                                       "repository.data.facade.error.storeSnapshotData",
                                       vargs, e, bsession);
        } 
        finally {
            try {
                // closeIfLocal releases only a session or connection this call opened itself, so
                // one shared from an enclosing call stays open. Errors from closing are dropped so
                // they cannot replace the exception already being thrown.
                if (chSession != null)
                    chSession.closeIfLocal(); //will not close if it is from public Hibernate session
            }
            catch (Exception hex) {}
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            }
            catch (Exception ex) {}                
        }

        return returnValue;
    }

    private void storeSnapshotDataConstructLanguageDataMap(MasterRepositoryObject mro,
                                                           HashMap<String,String> languageColDataMap,
                                                           HashMap<String,String> snapshotColumnDataMap,
                                                           List<Element> itemAttrs, Bsession bsession) throws Exception  {
        try {
            getLogger().log(Level.FINE, "enter ");
            // Language columns are built only when the master repository's snapshot language flag
            // is 1 and there is snapshot column data. Otherwise languageColDataMap is left
            // unchanged.
            if ((mro.getMasterRepository().getSnapshotLangInd() != null) && (mro.getMasterRepository().getSnapshotLangInd().intValue() == 1) &&
                    ((snapshotColumnDataMap!=null) && (snapshotColumnDataMap.size() > 0))) {
                AdminFacade adminFacade = AdminFacade.getNewInstance();
                List<Blanguage> langList = adminFacade.getLanguageList(bsession);

                if (langList != null) {
                    Iterator<Blanguage> langIter = langList.iterator();
                    while (langIter.hasNext()) {
                        Blanguage lang = langIter.next();
                        // Only non-default languages get extra columns; a null default flag counts
                        // as non-default.
                        if ((lang.getDefaultInd() == null) || (lang.getDefaultInd().intValue() == 0)) {
                            Iterator<String> iter = snapshotColumnDataMap.keySet().iterator();
                            while (iter.hasNext()) {
                                String fName = iter.next();
                                Long faId = EPIMUtility.getFormatAttrIdFromFName(fName);
                                BformatAttr fa = fmtAttrManager.getFormatAttrObj(faId);
                                // Only attributes flagged for multi-language support get a column
                                // per language.
                                if ((fa.getMultiLangSupportInd() != null) && (fa.getMultiLangSupportInd().intValue() == 1)) {
                                    // Item attributes are read by id and language extension, e.g.
                                    // id 42 with extension "fr" reads "F_42_fr". The result is
                                    // stored under the snapshot column name plus "_fr".
                                    String fn = "F_"+faId.intValue()+"_"+lang.getExtension();
                                    String attrValue = getItemAttrValue(fn, itemAttrs);
                                    // A value too long for its VARCHAR column is stored as an
                                    // empty string, not cut short.
                                    if (!isLengthOk(fa, attrValue)) {
                                        attrValue = "";
                                    }
                                    languageColDataMap.put(fName + "_" + lang.getExtension(), attrValue);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = { "" };
            throw new CatalogException("repositoryData.facade",
                                       "repository.data.facade.error.storeSnapshotData",
                                       vargs, e, bsession);
        } 
    }

    /**
     * Only VARCHAR attributes are checked, and other types always pass. A null value counts as
     * length 0. With size 10, an 11-character value fails and a 10-character one passes.
     */
    private boolean isLengthOk(BformatAttr fa, String value) throws Exception {
        boolean isOk = true;
        if (fa.getDataType().contentEquals("VARCHAR")) {
            int valueLength=0;
            if (value != null) {
                valueLength = value.length();
            }
            if (valueLength > fa.getAttributeSize() )  {
                isOk = false;
            }
        }
        return isOk;
    }

    /**
     * Returns 0 in any of these cases: there is no control value, no cached map, no entry for the
     * control value or for "F_" plus the attribute id, or the lookup throws. Lookup errors are
     * logged, not rethrown.
     */
    private Long getDynSequenceNum(Long dynAssocId, CustomFormatAttrValue dynControlCfav, Long fId, Bsession bsession, Connection conn) throws Exception {
        Long retVal = new Long(0) ;
        PreparedStatement st = null;
        ResultSet rs=null;
        String dynControlValue ="";
        getLogger().log(Level.FINE,"enter" );
        try {
            if (dynControlCfav != null ) {
                dynControlValue = dynControlCfav.getValue();
                HashMap<String,HashMap<String,Long>> daamSeqMap = DataCacheManager.getDaamSequenceMap(dynAssocId, bsession);
                if (daamSeqMap != null) {
                    HashMap<String,Long> subMap = daamSeqMap.get(dynControlValue);
                    if (subMap!=null) {
                        String fKey = "F_" + fId.longValue();
                        Long seq = subMap.get(fKey);
                        if (seq != null) {
                            retVal = seq;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, "cannot obtain sequence_number for dynamic association of "+dynControlValue +
                                          " for dynAssocId " + dynAssocId.intValue()+" for fmtAttrId "+fId.intValue()+
                                          ".  exception: " + e.getMessage());
        }
        finally {
            if (rs!= null) {
                try {
                    rs.close();
                }
                catch (Exception ex) {}
            }
            if ((st != null)) {
                try {   st.close(); }
                catch (Exception ex) {}
            }
        }
        getLogger().log(Level.FINE,"exit" );
        return retVal;
    }

    /**
     * Returns "" when no row matches; if several rows match, the last one read is kept. The flag
     * chooses between the master and the customer repository table.
     */
    private static String getRepositoryName(Long repositoryId, Connection oracleConn, boolean isMasterRepository) throws Exception {
        String repName = "";
        String query = "select name from ";
        if (isMasterRepository) {
            query = query + "B_MASTER_REPOSITORY where MASTER_REPOSITORY_ID = ?";
        }
        else {
            query = query + "B_CUSTOMER_REPOSITORY where CUSTOMER_REPOSITORY_ID = ?";
        }
        PreparedStatement st = oracleConn.prepareStatement(query);
        st.setLong(1, repositoryId);
        ResultSet rs = st.executeQuery();
        while (rs.next()) {
            repName = rs.getString(1);
        }
        if (rs != null) {
            rs.close();
        }
        st.close();
        return repName;
    }

    /**
     * Each entry keeps its column name as the key and as the attribute name of its value object. A
     * null argument throws.
     */
    private static HashMap<String,CustomFormatAttrValue> constructItemMap(HashMap<String,String> snapshotColumnDataMap) throws Exception{
        HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();
        Iterator<String> iter = snapshotColumnDataMap.keySet().iterator();
        while (iter.hasNext()) {
            String fname = iter.next();
            String value = snapshotColumnDataMap.get(fname);
            CustomFormatAttrValue cfav = new CustomFormatAttrValue(fname, value);
            itemMap.put(fname, cfav);
        }
        return itemMap;
    }

    /**
     * Builds text for error messages only, so it never throws. If something fails partway, the
     * text built so far is returned with an error marker added. Each entry reads "name: value",
     * with names looked up as "F_" plus the id, null values shown as empty and entries separated
     * by ", ".
     */
    private static String composeSnapshotColumnDataString(HashMap<Long,Object> snapshotColumnDataMap){
        String returnStr = "";
        try {
            if ((snapshotColumnDataMap != null) &&
                (snapshotColumnDataMap.size() > 0)) {

                Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
                boolean first = true;
                Long attrId;
                Object attrValue;
                RepositoryDataFacade repositoryDataFacade =
                    RepositoryDataFacade.getNewInstance();
                String attrName;

                while (iter.hasNext()) {
                    attrId = iter.next();
                    attrValue =
                            snapshotColumnDataMap.get(attrId);
                    attrName =
                            repositoryDataFacade.getAttrName("F_" + attrId);
                    if (first) {
                        first = false;
                    }
                    else {
                        returnStr = returnStr + ", ";
                    }
                    returnStr =
                            returnStr + attrName + ": " + (attrValue == null ? "" : attrValue.toString());
                }
            }
            return returnStr;
        } 
        catch (Exception e) {
            returnStr =
                    returnStr + "...ERROR COMPLETING DATA STRING";
        }
        return returnStr;
    }

    /**
     * Defaults are no recreate, no external function, no media zip file and a freshly retrieved
     * item security list.
     */
    public CustomRepositoryItem storeItem(CustomRepositoryItem item,
                                    Bsession bsession)
                             throws CatalogException {
        boolean triggerExternalFunction = false;
        String mediaZipFileName = null;
        boolean isRecreate = false;
        return storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, bsession);
    }

    public CustomRepositoryItem storeItem(CustomRepositoryItem item,
                                          boolean triggerExternalFunction, Bsession bsession)
                             throws CatalogException {
        String mediaZipFileName = null;
        boolean isRecreate = false;
        return storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, bsession);
    }

    public CustomRepositoryItem storeItem(CustomRepositoryItem item,
                                          boolean triggerExternalFunction, Bsession bsession,
                                          boolean isRecreate)
                             throws CatalogException {
        String mediaZipFileName = null;
        return storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, bsession);                                               
    }

    public CustomRepositoryItem storeItem(CustomRepositoryItem item, 
                                          boolean isRecreate, 
                                          boolean triggerExternalFunction,
                                          String mediaZipFileName, Bsession bsession)
                             throws CatalogException {
        List<BitemSecurity> itemSecurityList = null;
        boolean needToRetrieveItemSecurityList = true;
        return storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, itemSecurityList,
                        needToRetrieveItemSecurityList,  bsession);
    }

    /**
     * fromSyncIn is always false on this path. Any exception from the inner call, including a
     * CatalogException, is wrapped again with the item identifier.
     */
    public CustomRepositoryItem storeItem(CustomRepositoryItem item,
                                          boolean isRecreate,
                                          boolean triggerExternalFunction,
                                          String mediaZipFileName,
                                          List<BitemSecurity> itemSecurityList,
                                          boolean needToRetrieveItemSecurityList,
                                          Bsession bsession)
                             throws CatalogException {
        boolean fromSyncIn = false;
        getLogger().log(Level.FINE, "Enter" );
        try {
            return storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, itemSecurityList,
                             needToRetrieveItemSecurityList, bsession, fromSyncIn);
        }
        catch (Exception e) {
            String itemIdStr = constructItemIdentifierString(item);
            Object[] vargs =
            { itemIdStr };
            getLogger().log(Level.SEVERE,
                            "EXCEPTION: " + e.getMessage());
            throw new CatalogException("repositoryData.facade",
                                       "repository.data.facade.error.storeItem",
                                       vargs, e, bsession);
        }
                                          
    }

    /**
     * Blank or null input is returned as is. Input starting with "1", "t" or "y" (either case)
     * becomes "1"; anything else becomes "0". So "Yes" gives "1", while "2" and "no" give "0".
     */
    public static String convertBooleanValue(String inValue) {
        String returnValue = inValue;
        if ((inValue != null) && (inValue.length() > 0)) {
            if (inValue.startsWith("1") ||
                inValue.toLowerCase().startsWith("t") ||
                inValue.toLowerCase().startsWith("y")) {
                returnValue = "1";
            }
            else {
                returnValue = "0";
            }
        }
        return returnValue;
    }

    /**
     * Values whose first non-blank character is a digit are taken as already formatted and
     * returned unchanged. Other values are parsed as month name, day, year and 12-hour time with
     * AM/PM, then rewritten as numeric month/day/year with 24-hour time and seconds. Values that
     * do not parse come back unchanged, and all-whitespace input gives "". Month names are parsed
     * in the default locale.
     */
    private static String formatTimestampValue(String inValue) throws Exception {
        String returnValue = inValue;
        if ((inValue != null) && (inValue.length() > 0)) {
            if (!inValue.trim().equals(" ") && (inValue.trim().length()!=0)) {
                String num = "0123456789";
                if (num.indexOf(inValue.trim().charAt(0)) < 0) {
                    Format formatter = new SimpleDateFormat("MMM dd yyyy hh:mma");
                    try {
                        Date date = (Date) formatter.parseObject(inValue);
                        Format outputFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        returnValue = outputFormat.format(date);
                    } catch (Exception ex) {
                    }
                }
            }
            else {
                returnValue = "";
            }
        }
        return returnValue;
    }

    /**
     * Same rules as the timestamp version, without the time part: month name, day and year become
     * numeric month/day/year.
     */
    private static String formatDateValue(String inValue) throws Exception {
        String returnValue = inValue;
        if ((inValue != null) && (inValue.length() > 0)) {
            if (!inValue.trim().equals(" ") && (inValue.trim().length()!=0)) {
                String num = "0123456789";
                if (num.indexOf(inValue.trim().charAt(0)) < 0) {
                    Format formatter = new SimpleDateFormat("MMM dd yyyy");
                    try {
                        Date date = (Date) formatter.parseObject(inValue);
                        Format outputFormat = new SimpleDateFormat("MM/dd/yyyy");
                        returnValue = outputFormat.format(date);
                    } catch (Exception ex) {
                    }
                }
            }
            else {
                returnValue = "";
            }
        }
        return returnValue;
    }

    /**
     * Keeps the first entry for each format attribute id, in list order, and drops entries with no
     * format attribute. Null or empty input gives an empty list.
     */
    private static ArrayList<BitemSecFilterAttr> getDistinctAttrSecurityDefaultList(List<BitemSecFilterAttr> itemSecFilterAttrList) throws Exception {
        ArrayList<BitemSecFilterAttr> retList = new ArrayList<BitemSecFilterAttr>();
        HashMap<String,String> tempMap = new HashMap<String,String>();
        if (itemSecFilterAttrList != null && itemSecFilterAttrList.size() >0) {
            Iterator<BitemSecFilterAttr> iter = itemSecFilterAttrList.iterator();
            while (iter.hasNext()) {
                BitemSecFilterAttr isfa = iter.next();
                if (isfa.getBformatAttr() != null) {
                    String key = "F_" + isfa.getBformatAttr().getFormatAttrId();
                    String tempMapEntry = tempMap.get(key);
                    if (tempMapEntry == null) {
                        tempMap.put(key, key);
                        retList.add(isfa);
                    }
                }
            }

        }
        return retList;
    }

    /**
     * Keys carry the match type and values hold the raw filter value. Codes 1 and 10 are keyed by
     * the bare value; 0, 25, 26, 11, 20, 18 and 19 get a "!!" marker prefix. Entries with any
     * other code or a null code are skipped. For example, code 25 with value "AB" gives key
     * "!!BEGINSAB" mapped to "AB". The attribute name is matched ignoring case.
     */
    private static HashMap<String,String> getItemSecFilterValidValues(String fAttrName, List<BitemSecFilterAttr> itemSecFilterAttrList) throws Exception {
        HashMap<String,String> retMap = new HashMap<String,String>();
        if (itemSecFilterAttrList != null && itemSecFilterAttrList.size() >0) {
            Iterator<BitemSecFilterAttr> iter = itemSecFilterAttrList.iterator();
            while (iter.hasNext()) {
                BitemSecFilterAttr isfa = iter.next();
                if (isfa.getBformatAttr() != null) {
                    String key = "F_" + isfa.getBformatAttr().getFormatAttrId();
                    if (fAttrName.equalsIgnoreCase(key)) {
                        if ( (isfa.getSearchTypeCode() != null) && ((isfa.getSearchTypeCode().longValue() == 1) || (isfa.getSearchTypeCode().longValue() == 10)) ) {
                            retMap.put(isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 0) ) {
                            retMap.put("!!CONTAINS"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 25) ) {
                            retMap.put("!!BEGINS"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 26) ) {
                            retMap.put("!!ENDS"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 11) ) {
                            retMap.put("!!NOTEQUAL"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 20) ) {
                            retMap.put("!!IN"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 18) ) {
                            retMap.put("!!ISNULL"+isfa.getValue(), isfa.getValue());
                        }
                        else if ( (isfa.getSearchTypeCode() != null) && (isfa.getSearchTypeCode().longValue() == 19) ) {
                            retMap.put("!!ISNOTNULL"+isfa.getValue(), isfa.getValue());
                        }
                    }
                }
            }
        }
        return retMap;
    }

    /**
     * Returns the value of the entry with the lowest sequence number for this attribute, with a
     * null sequence counted as 1. On a tie the earlier entry is kept. Only the first matching
     * entry goes through the dynamic lookup; a later one with a lower sequence replaces it with
     * its stored value as is. Returns "" when nothing matches.
     */
    public static String getItemSecFilterValidValue(String fAttrName, List<BitemSecFilterAttr> itemSecFilterAttrList, Bsession bsession, Session s) throws Exception {
        String retValue = "";
        HashMap<String,Long> tmpMap = new HashMap<String,Long>();
        if (itemSecFilterAttrList != null && itemSecFilterAttrList.size() >0) {
            Iterator<BitemSecFilterAttr> iter = itemSecFilterAttrList.iterator();
            while (iter.hasNext()) {
                BitemSecFilterAttr isfa = iter.next();
                if (isfa.getBformatAttr() != null) {
                    String key = "F_" + isfa.getBformatAttr().getFormatAttrId();
                    Long seqNum = isfa.getSequenceNum();
                    if (seqNum == null) {
                        seqNum = new Long(1);
                    }
                    if (fAttrName.equalsIgnoreCase(key)) {
                        Long tempMapSeqNum = tmpMap.get(key);
                        if (tempMapSeqNum == null) {
                            tmpMap.put(key, seqNum);
                            if (isfa.getDynamicInd() != null && isfa.getDynamicInd().intValue() == 1) {
                                retValue = SecurityFacade.getInstance().getDynamicItemSecurityFilterAttrValue(isfa.getValue(), bsession, s);
                            }
                            else {
                                retValue = isfa.getValue();
                            }
                        }
                        else {
                            if (tempMapSeqNum.intValue() > seqNum.intValue()) {
                                tmpMap.put(key, seqNum);
                                retValue = isfa.getValue();
                            }
                        }
                    }
                }
            }
        }
        return retValue;
    }

	/**
	 * Replaces item values that do not satisfy the item security filters with valid defaults.
	 */
	private static HashMap<String,CustomFormatAttrValue> substituteItemSecurityFilterDefaultValues(HashMap<String,CustomFormatAttrValue> itemMap,
																								   CustomRepositoryItem item,
																								   List<BitemSecurity> itemSecurityList,
																								   Bsession bsession,
																								   Session session)
																								   throws Exception{
		// A null or empty security list returns the map unchanged.
		if(itemSecurityList != null && itemSecurityList.size() > 0){
			ArrayList<BitemSecFilterAttr> attrsNeedingItemSecurityDefault = new ArrayList<BitemSecFilterAttr>();
			Iterator<BitemSecurity> islIter = itemSecurityList.iterator();
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();

			boolean isAnd = true;
			while(islIter.hasNext()){
				BitemSecurity itemSec = islIter.next();

					//Does this item security filter need to have substitute values applied to it?
					List<BitemSecFilterAttr> itemSecFilterAttrList = securityFacade.getItemSecFilterAttrList(itemSec.getBitemSecurityFilter().getItemSecurityFilterId(), bsession, session);
		    		if(itemSecFilterAttrList != null && itemSecFilterAttrList.size() > 0){
		    			//Collect all thje ItemSecFilterAttrs for all the filters for this user/group
		    			//combination.
						attrsNeedingItemSecurityDefault.addAll(itemSecFilterAttrList);
						BitemSecFilterAttr isfa = itemSecFilterAttrList.get(0);
						// Only the first attribute of each filter is read, and one filter with
						// indicator 1 switches the whole pass out of AND mode for every filter in
						// the list.
						if(isfa.getBitemSecurityFilter().getAndOrInd().intValue() == 1) isAnd = false;
		    		}
			}

			if(attrsNeedingItemSecurityDefault != null && attrsNeedingItemSecurityDefault.size() > 0){
					//Note that there can me more than one filter per FormatAttr.
					//We need only to get the distinct filters apply default substions just once per FA
					ArrayList<BitemSecFilterAttr> distinctAttrList = getDistinctAttrSecurityDefaultList(attrsNeedingItemSecurityDefault);
		    		Iterator<BitemSecFilterAttr> distinctIter = distinctAttrList.iterator();

		    		boolean oneMatch  = false;
					HashMap<String,String> replaceValueMap = new HashMap<String,String>();
					while(distinctIter.hasNext()){
		    			BitemSecFilterAttr itemSecFilterAttr = distinctIter.next();
	    				// This is the same "F_" plus id key form the item map uses.
	    				String key = "F_" + itemSecFilterAttr.getBformatAttr().getFormatAttrId();
		    			CustomFormatAttrValue suppliedCfav = itemMap.get(key);
                        //For "Contains" items sec (i.e. Begins With, Contains, Ends With ...
                        //the value hash map has key beginning with "!!"
                           //Check all the valid values for this item security.
			               //If supplied is included in the list of valid SKU then that fine nothing is done here.
			               //If supplied value not valid then change the value to the one in the list.

                           // This itemSecFilter may have common valid values list shared by 1 or more attributes.

                               String validValue = null;
				               if(suppliedCfav != null && suppliedCfav.getValue() != null ){
				                  HashMap<String,String> validValuesMap = getItemSecFilterValidValues(key,attrsNeedingItemSecurityDefault);
				                  validValue   = validValuesMap.get(suppliedCfav.getValue());

				                  //Now is the supplied value contained in any of the rules?
				                  validValue = getValidItemSecFilterContainsValue(suppliedCfav.getValue(),validValuesMap);
				                  // In AND mode the fallback is written below. In OR mode it is
				                  // only recorded in replaceValueMap.
				                  if(validValue == null){
				                     //Supplied value doesn't match any of the ItemSecFilter valid values.
				       			     validValue = getItemSecFilterValidValue(key,attrsNeedingItemSecurityDefault,bsession,session);
				                     if(!isAnd) replaceValueMap.put(key,validValue);
				                  }
				                  else
				                  	oneMatch = true;
				                }
				               else{
				                   //Supplied value was null. get a default.
				       			   validValue = getItemSecFilterValidValue(key,attrsNeedingItemSecurityDefault,bsession,session);
				                }

		           			//If NULL then no default was retrieved. Nothing to supply.
		           			if(isAnd && validValue != null){
			                   	//Create a custom format attr value with an id
			                	CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key,validValue);
			                    itemMap.put(key,formatAttrValue);
			                }
		    		}

				   // In OR mode nothing is written during the loop. Only when no attribute matched
				   // is one recorded replacement applied, and it is the first entry in HashMap
				   // iteration order, which does not follow insertion order.
				   if( ! isAnd && ! oneMatch && replaceValueMap != null && replaceValueMap.size() > 0){
				   	  Iterator<String> iter = replaceValueMap.keySet().iterator();
					  String key = iter.next();
					  String value = replaceValueMap.get(key);
                      CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(key,value);
                      itemMap.put(key,formatAttrValue);
				   }
		    }
	    return itemMap;
		}
		return itemMap;
	}

    /**
     * The "Contains" item security filter ahs key beginning with "!!"
	 * Do we have any of the "!!contains or !!begins" etc. items in the map? */
	private static String getValidItemSecFilterContainsValue(String suppliedValue,
			                                                 HashMap<String,String> validValuesMap)
			                                                 throws Exception{
		String retValue = null;
		// This returns null when the supplied value is null, the map is null or empty, or no key
		// accepts the value. Otherwise it returns the supplied value itself, never a map entry.
		if(suppliedValue != null && validValuesMap != null && validValuesMap.size() > 0){
                boolean done = false;
			    Iterator<String> iter = validValuesMap.keySet().iterator();
                while(iter.hasNext() && ! done){
                   String mapKey = iter.next();
                   // This compares the key, not its mapped value, ignoring case. Setting done ends
                   // the loop after this key's prefix tests.
                   if(mapKey.equalsIgnoreCase(suppliedValue)){
                   	  //Exact match
                      retValue = suppliedValue;
                      done = true;
                   }
                   if(mapKey.startsWith("!!CONTAINS")){
				   	 //Is the supplied value "contained" in the value associated with the BitemSecFilterAttr. Then its a valid value
				   	 String mapValue = validValuesMap.get(mapKey);
				     // CONTAINS compares case-sensitively, while the exact-key match, BEGINS,
				     // ENDS, NOTEQUAL and IN all ignore case.
				     if(suppliedValue.contains(mapValue)){
				     	retValue = suppliedValue;
				     	done = true;
				     }
				   }
				   else
			       if(mapKey.startsWith("!!BEGINS")){
				   	 //Does the supplied value begin with the value associated with the BitemSecFilterAttr. Then its a valid value
				   	 String mapValue = validValuesMap.get(mapKey);
				     if(suppliedValue.toLowerCase().startsWith(mapValue.toLowerCase())){
				     	retValue = suppliedValue;
				     	done = true;
				     }
				   }
				   else
				   if(mapKey.startsWith("!!ENDS")){
				   	 //Does the supplied value end with the value associated with the BitemSecFilterAttr. Then its a valid value
				   	 String mapValue = validValuesMap.get(mapKey);
				     if(suppliedValue.toLowerCase().endsWith(mapValue.toLowerCase())){
				     	retValue = suppliedValue;
				     	done = true;
				     }
				   }
				   else
				   if(mapKey.startsWith("!!NOTEQUAL")){
				   	 //Is the supplied value not equal to the value associated with the BitemSecFilterAttr. Then its a valid value
				   	 String mapValue = validValuesMap.get(mapKey);
				     if(! suppliedValue.equalsIgnoreCase(mapValue)){
				     	retValue = suppliedValue;
				     	done = true;
				     }
				   }
				   else
			       if(mapKey.startsWith("!!IN")){
			       	 String mapValue = validValuesMap.get(mapKey);
			     	 // The IN value is split by the helper, with a double quote as the quote
			     	 // character and a comma as the separator. Each part is compared ignoring
			     	 // case.
			     	 Collection<String> validValuesList = StringUtils.getListFromCSV(mapValue,"\"",",");
			         // Is the supplied value equal to any of the values in that HashMap list.
			         // Then its a valid value
			         if(validValuesList != null){
			            Iterator<String> iterStr = validValuesList.iterator();
			            while(iterStr.hasNext() && ! done){
			                String val = iterStr.next();
			                if(suppliedValue.equalsIgnoreCase(val)){
			       	            retValue = suppliedValue;
			       	            done = true;
			                }
	                    }
			         }
			       }
			       else
			       if(mapKey.startsWith("!!ISNULL")){
			         if(suppliedValue == null){
			       	     retValue = suppliedValue;
			       	     done = true;
			         }
			       }
                   else
                   if(mapKey.startsWith("!!ISNOTNULL")){
            	     // suppliedValue is non-null here because of the guard at the top, so any
            	     // ISNOTNULL key accepts the value.
            	     if(suppliedValue != null){
            	         retValue = suppliedValue;
            	         done = true;
            	     }
                   }
                }
		 }
	     return retValue;
    }

    /**
     * Add sequeence default Id if it is not avaialble but a seq is defined
     */
    private static HashMap<String,CustomFormatAttrValue> addSequenceAttribute( HashMap<String,CustomFormatAttrValue> itemMap,
    		                                                                   MasterRepositoryObject masterRepObj,
    		                                                                   boolean isNewItem,
    		                                                                   Long itemId,
    		                                                                   Connection conn)
                                                                               throws Exception {

		List<BrepositoryFmtAttrMapping> rfamList = masterRepObj.getRepositoryFmtAttrMappingList();

		//Look for seq attribute.
		BformatAttr sequenceFa = masterRepObj.getSequenceFmtAttr();
		// The repository's declared sequence attribute wins. Otherwise the first mapped attribute
		// that needs a generated sequence is used.
		boolean found = false;
		if(sequenceFa != null) found = true;
		else if(rfamList != null && rfamList.size() > 0){
			Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator();
			while(iter.hasNext() && ! found){
				BrepositoryFmtAttrMapping rfam = iter.next();
				BformatAttr bfa = rfam.getBformatAttr();
				// Is seq of a type that need default generator
				if(EPIMUtility.isSeqGenFormatAttr(bfa)){
					found = true;
					sequenceFa = bfa;
				}
			} // while
		} // else
		if(found && sequenceFa != null){
	       	// Does this value exist in the item HashMap?
	       	String faToFind = "F_" + sequenceFa.getFormatAttrId().intValue();
	        // An entry already in the map is never overwritten.
	        if( ! itemMap.containsKey(faToFind)){
	        	CustomFormatAttrValue formatAttrValue = null;
		       	//If its a new item do we have the attribute in the item list. if not add it
	        	if(isNewItem){
	        		// Imples null or -ve value
	        		formatAttrValue = new CustomFormatAttrValue(faToFind, null);
	        	} // if(newItem)
	        	else {
	        		// Existing items reload the stored value. Blank or whitespace-only values are
	        		// not added, so the key stays absent.
	        		String thisValue = BmasterRepositoryItem.getItemAttrValue(conn, itemId, faToFind);
	        		// Values exists
	        		if(thisValue != null && thisValue.trim().length() > 0)
	        			formatAttrValue = new CustomFormatAttrValue(faToFind, thisValue);
	        	} // else
	        	if(formatAttrValue != null)	itemMap.put(faToFind,formatAttrValue);
	        }
		}
		return itemMap;
    }

    /**
     * name: needCheckOwnerEditPermision
     * overview:check if need to check user permission for owner format attribute editing
     * it need to judge following 2 conditions: 1. If owner set is read only or not
     * 2. if current user's owned codes are included in the  owner code set of codeset
     * input:repoObj     current repository object
     *       bsession    session object
     * output:boolean    whether need to check permission
     */
    public boolean needCheckOwnerEditPermision(MasterRepositoryObject repoObj,
    										   Bsession bsession){
      //1st, if it is a system user, do not need check owner edit set
      try{
      	// A failure in the system-user test is only printed. The user is then treated as
      	// non-system and the remaining checks run.
      	if(DataAccessHelper.isSystemUser(bsession.getBuser(),bsession)) return false;
      }catch(Exception ex){
      	ex.printStackTrace();
      }

      BformatAttr ownerFmtAttr = repoObj.getOwnerFmtAttr();
      //if no owner format attribute ,don't need check
      if(ownerFmtAttr == null){
      	return false;
      }

      //second,check current user has owner set or not
      boolean hasOwnerEditSet = false;

    	// If this lookup throws before a match is found, hasOwnerEditSet stays false and the
    	// method returns false below.
    	try{
    		//directly get user or group associated with current repository
	        HashMap<Long,AttrSecurityObject> attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
		    			    				repoObj.getMasterRepository().getRepositoryId(),
		    			    				0, bsession);
	        
	        // With no attribute security entries, nothing can grant owner write.
	        if(attrSecurityMap == null || attrSecurityMap.size() <= 0){
	        	//can't get any attribute security permissions,don't need check owner edit set
	        	return false;
	        } else {
	        	//find owner edit set
	        	AttrSecurityObject aso = null;
	        	for(Iterator<AttrSecurityObject> itera = attrSecurityMap.values().iterator();itera.hasNext();){	        	
                   aso = itera.next();
                   // One entry with owner write is enough.
                   if(aso.getCanOwnerWrite()){
                   	 hasOwnerEditSet = true;
                   	 break;
                   }                                	
	        	}//end of for statement
	        }
      }catch(Exception ex){
      	ex.printStackTrace();
      }

     //don't have owner edit permission
     if(!hasOwnerEditSet) {
     	return false;
     }

      //get current login user name
      String curLogin = bsession.getBuser().getLogin();

     //third,if current user's owned codes are included in the  owner code set of codeset
	  HashMap<String,Long> curUserGroupNameToIdMap = new HashMap<String,Long>();
	  // If the group lookup fails the map stays empty, so every group-owned code counts as not
	  // owned.
	  try{
		    //get user group list that current user belongs to
		    List<Bgroup> userGroupList = AdminFacade.getInstance().getUserGroupList(bsession.getBuser().getUserId(),bsession);
		    
		    if(userGroupList != null && userGroupList.size()>0){
		    
		        //map owned group names to their ids
		    	Bgroup group = null;
			    for(Iterator<Bgroup> iter=userGroupList.iterator();iter.hasNext();){
			    	group = iter.next();
			    	// The map is keyed by group name because code-set details hold the owner as a
			    	// name. Two groups with the same name collapse into one entry.
			    	curUserGroupNameToIdMap.put(group.getName(), group.getGroupId());
			    }
		    }
		    
		}catch(Exception ex){
		    	ex.printStackTrace();
		}

		//get codes that current user owns
	    boolean isCurUserOwnedAllCodeSetCodesFlag = true;	
	    try{
	        //retrieve the code-set-details of the owner attribute's code set
			OrderedHashMap<String,BcodeSetDetail> ownerFmtAttrCodeSetMap = 
							ProfileFacade.getInstance().getCodeSetDetailMap(
							ownerFmtAttr.getBcodeSet().getCodeSetId(),false,bsession);
			//check code one by one
			Iterator<BcodeSetDetail> codeSetIterator = ownerFmtAttrCodeSetMap.values().iterator();
			BcodeSetDetail detail = null;
			String owner = "";
			while(codeSetIterator.hasNext()){
				detail = codeSetIterator.next();
				owner = detail.getOwner();
				//check if current code has valid owner 
				if(owner==null || owner.equals("")){
					//owner is null ,do can't edit
					isCurUserOwnedAllCodeSetCodesFlag = false;
					break;
				}
				// Indicator 1 marks a group owner matched by name. Any other value, including
				// null, is compared with the login case-sensitively.
				if(detail.getUserGroupInd()!=null && detail.getUserGroupInd().intValue()==1){
					//owner  is group then check if in group owned list of current user 
					if(curUserGroupNameToIdMap.get(owner)==null){

						//owned groups do not include owner group 
						isCurUserOwnedAllCodeSetCodesFlag = false;
						break;					
					}
				}else{
					//owner  is user, then compare user name
					if(!curLogin.equals(owner)) {
						isCurUserOwnedAllCodeSetCodesFlag = false;
						break;
					}
				}
			} //end of while statement of check code one by one				    
	}catch(Exception ex){
		// A failure while reading the owner code set leaves the flag false, so the caller is told
		// the check is needed. An empty code set keeps the flag true, so the method returns false.
		isCurUserOwnedAllCodeSetCodesFlag = false;
	    ex.printStackTrace();
	}  

	//current user owns all code set codes
	if(isCurUserOwnedAllCodeSetCodesFlag){
		return false;
	}
	// This is reached only for a non-system user, with an owner attribute, owner write permission,
	// and at least one code that neither the user nor the user's groups own.
	return true;
  }

  /**
   * If currente item has owner,then check if current user is the owner of an item
   * @param taxAttrVal                   current item taxonomy attribute value
   * @param ownerFmtAttrCodeSetMap       code and its detail info map 
   * @param curUserGroupNameToIdMap      current user's group name and id relatioship
   * @param bsession                     current session object
   * @return                             whether current user is the owner of repository Item
   */
  public boolean isCurItemTaxOwnerMatchUserId(String taxAttrVal,
  		                                                       OrderedHashMap<String,BcodeSetDetail> ownerFmtAttrCodeSetMap,
  		                                                       HashMap<String,Long> curUserGroupNameToIdMap,
  		                                                       Bsession bsession){
      
	  // An empty or missing taxonomy value puts no owner restriction on the item.
	  if(taxAttrVal==null || taxAttrVal.equals(""))
	  	 return true;
	  
	  String codeVal = taxAttrVal;
	  // A null map, an unknown code, or a code without an owner all count as not owned.
	  if(ownerFmtAttrCodeSetMap!=null){
		  	BcodeSetDetail codeDetail = ownerFmtAttrCodeSetMap.get(codeVal);
		  	String owner = null;
	        if(codeDetail != null){
	            owner = codeDetail.getOwner();
	            if(owner != null && !owner.equals("")){
	            	//owner value exist
	               	if(codeDetail.getUserGroupInd() != null &&  codeDetail.getUserGroupInd().intValue() == 1){
	               		//the owner is company group, then check if current user is member of group
	               		if( curUserGroupNameToIdMap.get(owner)!=null) {
	               		 	//current user is the owner of group
	               			return  true;
	               		}
	               		else return false; 
	               	
	               	}else{
	               		//the owner is user then check the current user name
	               		if(bsession.getBuser().getLogin().equals(owner))
	               		   return  true;
	               		else return false; 
	               		
	               	}
	            }else{
	            	return false;//no owner value
	            }
	        }else{
	        	return false; // this code is invalid
	        }
		  	
	  }
	  return false;
  }

    /**
     * Inserts a new RepositoryItem or updates an existing one.
     *
     * @param item       The object having the data and formatinfo.
     * @return CustomRepositoryItem    the stored item
     *
     */
    public CustomRepositoryItem storeItem(CustomRepositoryItem item,
								    		 boolean triggerExternalFunction,
								    		 String mediaZipFileName,
								    		 List<BitemSecurity> itemSecurityList,
								    		 boolean needToRetrieveItemSecurityList,
								    		 Bsession bsession,
								    		 boolean fromSyncIn)		throws CatalogException
    {
    	// This delegates with the second argument fixed to false.
    	return storeItem(item,false,triggerExternalFunction,
    			  		 mediaZipFileName,itemSecurityList,
						 needToRetrieveItemSecurityList,bsession,
						 fromSyncIn);
    }

    /**
     * Copies states, audit info and indicators from the item to the master repository item.
     *
     * @return true if the master repository item is new
     */
    private boolean setMRepStates(CustomRepositoryItem item, BmasterRepositoryItem mRepItem,
    		boolean isRecreate, Bsession bsession) throws Exception {
		boolean newMasterItem = false;
		// Defaults are filled only for items without an id: production 0, record 1, workflow 0. A
		// null or zero validation level is replaced by the configured default.
		if(item.getItemId() == null){
					//Default values
					if(item.getProductionState() == null)
							item.setProductionState(new Long(0));
					if(item.getRecordState() == null)
							item.setRecordState(new Long(1));
					if(item.getWorkflowState() == null)
							item.setWorkflowState(new Long(0));
					if(item.getValidationLevelInd() == null || item.getValidationLevelInd().intValue() == 0){
							item.setValidationLevelInd(getDefaultValidationLevelInd());
					} // if item is 0
			} // item id
			// Set the created by if passed in.
			if(item.getCreatedBy() > 0){
					 mRepItem.setCreatedBy(new Long(item.getCreatedBy()));
			} else {
					item.setCreatedBy(bsession.getBuser().getUserId().intValue());
					mRepItem.setCreatedBy(bsession.getBuser().getUserId());
			} // else
			//Security Context Value
			mRepItem.setSecurityContextValue(EPIMUtility.getSecurityContextValue(bsession, item.getSecurityContextValue()));
			// Set the security Context
			item.setSecurityContextValue(mRepItem.getSecurityContextValue());

			Long createdUpdatedByUserId = bsession.getBuser().getUserId();
			String externalSessionStr ="";

			//context User support
			if(bsession.getPrimaryUserId() != null && bsession.getPrimaryUserId() > 0) {
				createdUpdatedByUserId = bsession.getPrimaryUserId();
		        String[] args = {bsession.getBuser().getUserId() + ""};
		        externalSessionStr =  envMgr.getMessageByLocale("repository.data.facade.error.storeItem.userImpersonate",bsession,args);
			}

			// Create versus update is decided by the master item's id, not by the incoming item's
			// id tested at the top.
			if(mRepItem.getItemId()== null){
						newMasterItem = true;
						// Each timestamp comes from its own clock read, so these times can differ
						// by a few milliseconds. The item copies the master item's values, so the
						// two objects stay equal.
						mRepItem.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
						mRepItem.setLastUpdateBy(createdUpdatedByUserId);
						mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
						mRepItem.setAttrLastUpdateBy(createdUpdatedByUserId);
						mRepItem.setAttrLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
						mRepItem.setModifyAction("create");
						item.setCreationDatetime(mRepItem.getCreationDatetime());
						item.setLastUpdateBy(createdUpdatedByUserId.intValue());
						item.setLastUpdateDatetime(mRepItem.getLastUpdateDatetime());
						item.setAttrLastUpdateBy(createdUpdatedByUserId.intValue());
						item.setAttrLastUpdateDatetime(mRepItem.getAttrLastUpdateDatetime());
						item.setModifyAction(mRepItem.getModifyAction());
			} else {
						mRepItem.setLastUpdateBy(createdUpdatedByUserId);
						mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
						mRepItem.setAttrLastUpdateBy(createdUpdatedByUserId);
						mRepItem.setAttrLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
						mRepItem.setModifyAction("update");
						item.setLastUpdateBy(createdUpdatedByUserId.intValue());
						item.setLastUpdateDatetime(mRepItem.getLastUpdateDatetime());
						item.setAttrLastUpdateBy(createdUpdatedByUserId.intValue());
						item.setAttrLastUpdateDatetime(mRepItem.getAttrLastUpdateDatetime());
						item.setModifyAction(mRepItem.getModifyAction());
			} // else
			// This must follow the create/update branch. A recreated item takes the acting user
			// and a fresh creation time even when the master item already had an id, overriding
			// the createdBy set earlier.
			if(isRecreate) {
						mRepItem.setCreatedBy(createdUpdatedByUserId);
						mRepItem.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
						item.setCreatedBy(createdUpdatedByUserId.intValue());
						item.setCreationDatetime(mRepItem.getCreationDatetime());
			} // if(isRecreate)
			//Rep Id
			mRepItem.setRepositoryId(item.getRepositoryId());

			mRepItem.setHasErrorInd(item.getHasErrorInd());
			mRepItem.setValidationLevelInd(item.getValidationLevelInd());

			// This runs after the plain copy above, so any error indicator other than null or -1
			// becomes 2 on the master item and on all five numbered indicators. Only null or -1
			// reaches the master item unchanged.
			if(item.getHasErrorInd() != null && item.getHasErrorInd().intValue() != -1){
				mRepItem.setHasErrorInd(new Long(2));
				mRepItem.setHasErrorInd1(new Long(2));
				mRepItem.setHasErrorInd2(new Long(2));
				mRepItem.setHasErrorInd3(new Long(2));
				mRepItem.setHasErrorInd4(new Long(2));
				mRepItem.setHasErrorInd5(new Long(2));
			} // rep error ind
			mRepItem.setRecordState(item.getRecordState());
			mRepItem.setMessageId(item.getMessageId());
			mRepItem.setProductionState(item.getProductionState());
			mRepItem.setWorkflowState(item.getWorkflowState());
			mRepItem.setStateUpdateMsg(item.getStateUpdateMsg());
			mRepItem.setStateUpdateTime(item.getStateUpdateTime());
			mRepItem.setSyncAction(item.getSyncAction());
			mRepItem.setStagingItemId(item.getStagingItemId());
			//Put the trx id
			mRepItem.setTransactionId(item.getTransactionId());
			mRepItem.setGlobalInd(new Long(item.getGlobalInd()));
			
			mRepItem.setOverallErrorInd(item.getOverallErrorInd());
			mRepItem.setExternalSessionInfo(externalSessionStr);
			
			// PLT item Id, copied only when set.
			if(item.getPltItemId() != null) mRepItem.setPltItemId(item.getPltItemId());
			return newMasterItem;
     }

    /**
     * Marks the master repository item as duplicate or not; a new duplicate item is rejected.
     *
     * @throws Exception
     */
    private void storeItemCheckForDuplicate (CustomRepositoryItem item,
                                             BmasterRepositoryItem mRepItem,
                                             Bsession bsession, Connection conn,
                                             MasterRepositoryObject masterRepObj)
                                             throws Exception {

		boolean isDuplicate = false;
		if(item.getPerformDuplicateItemCheck()) {
			getLogger().log(Level.FINE,"Checking for duplicate.....");
			isDuplicate = mRepItem.isItemDuplicate(bsession,conn,masterRepObj.getPkFormatAttrMap());
		}
		if(isDuplicate) {
			getLogger().log(Level.FINE,"Is duplicate item.....");
			// A duplicate is fatal only for a new item, meaning an id of null or 0. An existing
			// item is stored with the duplicate flag set to 1.
			if(item.getItemId() == null || item.getItemId().intValue() == 0){
						 Object[] vargs = {getPrimaryKeyString(mRepItem)};
						 throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItem.duplicateItem",vargs,null);
			} // if -------------
			else mRepItem.setIsDuplicate(new Long(1));
		} // if(isDuplicate)----------
		else mRepItem.setIsDuplicate(new Long(0));
    }

    /**
     * check whether it is a new item or not; throws if the repository does not permit adding items
     * @return true for a new item
     * @throws Exception
     */
    private boolean isNewItem(CustomRepositoryItem item,
                              RepositoryFacade repositoryFacade,
                              Bsession bsession )throws Exception {

    	boolean retValue = false;
		// Only a null or negative id counts as new and is permission-checked. Zero counts as
		// existing here, whereas the duplicate check treats 0 as new.
		if(item.getItemId() == null || item.getItemId() < 0 ){ //Check for permission
				BmasterRepository repo = repositoryFacade.getMasterRepositoryLite(item.getRepositoryId(),bsession);
				boolean canAddItems = repo.canAddItems();
				if(!canAddItems){

						Long userId 	= null;
						String login 	= null;
						Long   sId 		= null;
						if(bsession != null){
							userId = bsession.getBuser().getUserId();
							login  = bsession.getBuser().getLogin();
							sId = bsession.getSessionId();
						}
					    Object[] vargs = {login,userId,sId,repo.getName(),repo.getPermittedOperation()};
				    	throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItem.notCreatable.msg",vargs,bsession);
				} // if(!canAddItems)
				retValue = true;
		} // if(itemId == null || < 0--------
		return retValue;
    }

  /**
   * Records an action taken while storing, such as dropping an auto-sequence value. Every field
   * starts out false or empty rather than null.
   */
  private class ActionUndertakenObj
  {
    private boolean actionUndertaken = false;
    private String  actionUndertakenMsg = "";
    private String  value = "";
    private String  colName = "";

    public ActionUndertakenObj()
    {
      actionUndertaken = false;
      actionUndertakenMsg = "";
      value = "";
      colName = "";
    }

			  public boolean getActionUndertaken() { return this.actionUndertaken; }

    public void setActionUndertaken(boolean value) {
      this.actionUndertaken = value;
    }

			  public String getActionUndertakenMsg() { return this.actionUndertakenMsg; }

    public void setActionUndertakenMsg(String value) {
      this.actionUndertakenMsg = value;
    }
            
			  public String getValue() { return this.value; }

    public void setValue(String value)
    {
      this.value = value;    
    }

			  public String getColName() { return this.colName; }

    public void setColName(String value) {
      this.colName = value;
    }
  }

  /**
   * Fills every default into itemMap in place, both for absent attributes and for those with a
   * null or empty value. Non-empty values are left untouched. Every default must be non-null,
   * since startsWith is called on it. The same map is returned, so callers may ignore the result.
   */
  private static HashMap<String, CustomFormatAttrValue> setDefaultValues(HashMap<String, CustomFormatAttrValue> itemMap, HashMap<String, String> attrDefaultMap, Bsession bsession) throws Exception
  {
    // assign any defaults to itemMap
    if (attrDefaultMap != null && attrDefaultMap.size() > 0)
    {
      Iterator<String> it = attrDefaultMap.keySet().iterator();
      while (it.hasNext())
      {
        String fName = it.next();
        String defaultValue = attrDefaultMap.get(fName);
        // {TODAY} is converted using the attribute's data type. Other brace values are converted
        // without one, and all other defaults are used as they are.
        if (defaultValue.startsWith("{"))
        {
          // this is a special default value - all of these will be enclosed in { }
          if (defaultValue.equals("{TODAY}"))
          {
            // get the data type for this attr
            String dataTypeStr = fmtAttrManager.getFormatAttrDataType(fName);
            defaultValue = specialAttrDefaultConversion(defaultValue, dataTypeStr, bsession);
          }
          else
          {
            defaultValue = specialAttrDefaultConversion(defaultValue, null, bsession);
          }
        }

        CustomFormatAttrValue itemMapDefaultCfav = itemMap.get(fName);
        if (itemMapDefaultCfav != null)
        {
          String val = itemMapDefaultCfav.getValue();
          if (val == null || val.length() == 0)
          {
            itemMapDefaultCfav.setValue(defaultValue);
          } 
        }
        else
        {
          CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(fName, defaultValue);
          itemMap.put(fName, formatAttrValue);
        } 
      }
      
      return itemMap;
    }

    return itemMap;
  }

  //************************************************************
    public BmasterRepositoryItem storeItemPrepare(CustomRepositoryItem item, boolean isRecreate, List<BitemSecurity> itemSecurityList, boolean needToRetrieveItemSecurityList, Bsession bsession, boolean fromSyncIn, HashMap<String, String> parsedOriginalAttrsMap)
    throws Exception {
    BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
    ItemData mItem = new ItemData();
    boolean emptyPriKeyValue = false;
    boolean isNewItem = false;
    Long myItemId = null;    
    ActionUndertakenObj auObj = new ActionUndertakenObj();
    if (item != null)
    {
      myItemId = item.getItemId();
      getLogger().log(Level.FINE, new StringBuilder("store item - id is:").append(myItemId).toString());
    }
    
    CustomHibernateSession chSession = null;
    CustomDbConnection customConnection = null;
    Connection conn = null;
      
    getLogger().log(Level.FINE,"Enter");
    try 
    {
      customConnection = new CustomDbConnection();
      conn = customConnection.getConnection();          
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();
  
      if (item == null) 
      {
        // Early returns still pass through finally, so the session and connection are released.
        return null;
      }
      if (item.isPendingItem())
      {
        return null;  // pending items are not stored
      }
  
      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      
      isNewItem = isNewItem(item, repositoryFacade, bsession);
  
      // Existing items keep their creation time. A non-editable existing item is rejected unless
      // it is being recreated.
      if(!isNewItem && !isRecreate) 
      {
        mRepItem.setCreationDatetime(item.getCreationDatetime());
        if (!item.getIsEditable()) 
        {
          Object[] vargs = new Object[0];
          throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItem.notEditable", vargs, bsession);
        }
      }
      
      HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
  
      // look up the item security list if asked to
      if (needToRetrieveItemSecurityList)
      {
        SecurityFacade securityFacade = SecurityFacade.getNewInstance();
        itemSecurityList = securityFacade.getItemSecurityForRepositoryUser(item.getRepositoryId(), bsession, session);
      }
      
      PreSave preSave = new PreSave(item.getRepositoryId(), fromSyncIn, bsession);
  
      MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
           
      // for new items - pick up default values from the repository if no value was given
      if (isNewItem && masterRepObj.getAttrDefaultMap() != null && masterRepObj.getAttrDefaultMap().size() > 0)
      {
        Iterator<String> iter = masterRepObj.getAttrDefaultMap().keySet().iterator();
        while (iter.hasNext())
        {
          String key = iter.next(); 
          if (!itemMap.containsKey(key))
          {
            String defaultVal = masterRepObj.getAttrDefaultMap().get(key);
            if (defaultVal.startsWith("{"))
            {
              // this is a special default value - all of these will be enclosed in { }
              if (defaultVal.equals("{TODAY}"))
              {
                // get the data type for this attr
                String dataTypeStr = fmtAttrManager.getFormatAttrDataType(key);
               defaultVal = specialAttrDefaultConversion(defaultVal, dataTypeStr, bsession);
              }
              else
              {
                defaultVal = specialAttrDefaultConversion(defaultVal, null, bsession);
              }
            }
            CustomFormatAttrValue cfa = new CustomFormatAttrValue(key, defaultVal);
            item.getItemMap().put(key, cfa);
            mItem.addElement(key, defaultVal);
          }
        }
      }
    
      // check for items security filter auto-fill attributes
      itemMap = substituteItemSecurityFilterDefaultValues(itemMap, item, itemSecurityList, bsession, session);
    
      // items from SyncIn are only formatted; others are filtered for store
      if (!fromSyncIn)
      {
         itemMap = filterItemMapForStore(item, itemMap, preSave, item.getRepositoryId(), session, bsession);
         
         // for new items - handle special default values from the repository attribute default map
         if (isNewItem)
         {
           HashMap<String, String> attrDefaultMap = DataCacheManager.getRepositoryAttrDefaultMap(item.getRepositoryId());
           setDefaultValues(itemMap,  attrDefaultMap, bsession);
         }
      }
      else
      {
         itemMap = applyFormatting(itemMap, item.getRepositoryId());
      }

      int autoGtinInd = 0;
      String pkgInd = "";
      String gtinPrefix = "";
      int tpId = 0, csId = 0;
      Bprofile bProfile = null;
      if (item.getMasterDetailObject() != null)
      {
        bProfile = item.getMasterDetailObject().getBProfile();
      }
  
      RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();
      
      // The profile comes from the master detail object when available, otherwise from the
      // repository. It is dereferenced right after, so it must be found.
      if (bProfile == null)
      {
        bProfile = repositoryDataFacade.getProfile(item.getRepositoryId(), item.getIsMasterRepItem(), bsession);
      }
      
      boolean isUccnetProfile = true;
  
      AutoGtinData autoGtinData = new AutoGtinData(bProfile.getFormatTypeCode(), item.getRepositoryId().intValue(), itemMap, session, bsession);
      autoGtinInd = autoGtinData.getAutoGtinInd();
      pkgInd = autoGtinData.getPkgInd();
      gtinPrefix = autoGtinData.getGtinPrefix();
      tpId = autoGtinData.getTradingPartnerId();
      csId = autoGtinData.getCodeSetId();
      isUccnetProfile = autoGtinData.getIsUccnetProfile();
  
      // add sequence attribute if applicable
      itemMap = addSequenceAttribute(itemMap, masterRepObj, isNewItem, item.getItemId(), conn);
          
      BformatAttr seqFmtAttr = masterRepObj.getSequenceFmtAttr();
      // The prefix is cleared only when it is non-empty and the sequence attribute is not a
      // VARCHAR.
      if (seqFmtAttr != null && (gtinPrefix != null && gtinPrefix.length() > 0))
      {
        // If there is a seqFAttr that is not a VARCHAR, we set the prefix to "". 
        // If the seqFAttr is a VARCHAR, leave the gtinPrefix candidate alone.
        if (seqFmtAttr == null || !seqFmtAttr.getDataType().startsWith("VARCHAR")) 
        {
          gtinPrefix = "";
        }
      }
  
      mRepItem.setRepositoryId(item.getRepositoryId());
  
      String value = null;
      Iterator<String> itemIter = itemMap.keySet().iterator();
      String colName = null;
      CustomFormatAttrValue formatAttrValue;
      int seqGenInd = 0;
      // With no sequence attribute or no indicator, seqGenInd stays 0.
      if (seqFmtAttr != null && seqFmtAttr.getSeqGenInd() != null)
      {
        seqGenInd = seqFmtAttr.getSeqGenInd().intValue();
      }
    
      // Columns to drop are collected here and removed after the loop, because removing from
      // itemMap while iterating its key set would throw ConcurrentModificationException.
      ArrayList<String> colsToRemoveList = new ArrayList<String>(); // list of F_n cols to remove after processing
      String GTINKey = null;
      String GTINValue = null;
    
      while(itemIter.hasNext()) 
      {
        colName = itemIter.next();
        // Only F_ columns are processed. Other keys stay in itemMap but never reach mItem.
        if(!colName.startsWith("F_"))
        {
           continue;
        }
        formatAttrValue = itemMap.get(colName);
        value = "";
        boolean isMediaField = false;
        if (formatAttrValue != null)
        {
          value = formatAttrValue.getValue();
        }
        boolean addValue = true; // A boolean flag indicating whether or not to add the Key/Value to the final list 
        
        String dataTypeStr = repositoryDataFacade.getAttrDataType(EPIMUtility.getFormatAttrIdFromFName(colName),item.getRepositoryId());
        // A column with no data type is skipped entirely. It is neither added to mItem or preSave
        // nor removed from itemMap.
        if (dataTypeStr != null)
        {  // should be null here only if user doesn't have write permission
          int pkeyNum = 0;
          
          if (item.getIsMasterRepItem())   
          { //handle primary key problem
            if (item.getPerformPKColUpdate() || item.getPerformSequenceGen())
            {
              Long attrId = repositoryDataFacade.getAttrId(colName);
                  
              ArrayList<String> pkeyList = handlePrimaryKeyValue(mRepItem, colName, value, session, autoGtinInd, pkgInd, gtinPrefix, tpId, csId, isUccnetProfile, attrId, isNewItem, seqGenInd, auObj, conn, repositoryDataFacade);
              // Element 0 of the returned list is the primary key number as a string, and 0 means
              // the column is not a key. Element 1 is present only when the value was replaced,
              // for example by sequence generation.
              pkeyNum = Integer.parseInt(pkeyList.get(0));
              if (pkeyList.size() > 1)
              {
                value = pkeyList.get(1); // get modified value (from seq gen, etc.)
              }
                      
              // Key values are assigned only to items without an id, that is, a null or zero id.
              if (pkeyNum > 0 && (item.getItemId() == null || item.getItemId().intValue() == 0))
              {  
                if (isMediaField)
                {
                  Object[] vargs = { colName, mRepItem.getItemId()};
                  throw new StoredProcException("repositoryData.facade","repository.data.facade.error.storeItem.mediaPkey", vargs, bsession);
                }
                        
                value = assignPkeyValue(value, mRepItem, pkeyNum);
                if (value == null || value.equals(""))
                {
                  emptyPriKeyValue = true;
                }
              }
        
              // if this is a GTIN pub value, and auto gtin is in use, 
              // then save value in GTINKey and GTINValue, since it will need to be sent back to the GTIN caller.
              // For an existing item whose auto sequence may not be updated, the given value is
              // not used and an action undertaken is logged instead.
              if (autoGtinInd > 0 && (attrId != null && attrId.intValue() == 1))
              {
                if (!isNewItem)
                {
                  // A seqGenInd of -1 blocks updates to the auto-sequence value of an existing
                  // item. The given value is dropped, the column is queued for removal, and the
                  // details are kept in auObj.
                  if (seqGenInd == -1)
                  {
                    addValue = false;
                    auObj.setActionUndertaken(true);
                    auObj.setActionUndertakenMsg(new StringBuilder("This profile requires that updates to the Auto-Sequence attribute be prevented, so the given value of: ").append(value).append(" will not be used. ").toString());
                    auObj.setValue(value);
                    auObj.setColName(colName);    
                  }
                  else
                  {
                    GTINKey = colName;
                    GTINValue = value;
                  }      
                }
                else
                {
                  // for a new item, we don't care, we're replacing value anyway
                  GTINKey = colName;
                  GTINValue = value;
                }
              }
            }
          }
        
          if (dataTypeStr != null && dataTypeStr.equalsIgnoreCase("boolean"))
          {
            // if this is a boolean field, need to check the value:
            if (dataTypeStr.equalsIgnoreCase("boolean"))
            {
              // convert the value if need be (only if it's not an empty value
              if (value != null && !value.isEmpty())
              {
                // Any value whose first character is 1 or 0 is kept as it is. Every other
                // non-empty value, such as text, is converted.
                if (!value.startsWith("1") && !value.startsWith("0"))
                {
                  // need to convert it from a text value to a boolean value
                  value = convertBooleanValue(value);
                }
              }
            }
          }  
          
          if (dataTypeStr != null && (dataTypeStr.equalsIgnoreCase("decimal") || dataTypeStr.equalsIgnoreCase("numeric") || dataTypeStr.equalsIgnoreCase("currency") ||  dataTypeStr.equalsIgnoreCase("float")))
          {
            //Format the decimal value
            value = formatDecimalValue(colName, value);
          }
        
          if (dataTypeStr != null && dataTypeStr.equalsIgnoreCase("timestamp"))
          {
            value = formatTimestampValue(value);
          }
          else if (dataTypeStr != null && dataTypeStr.equalsIgnoreCase("date"))
          {
            value = formatDateValue(value);
          }
          // Transform all of the entities, tags, control characters, etc 
          else if (!fromSyncIn && (dataTypeStr != null && dataTypeStr.toUpperCase().contains("VARCHAR")))
          {
            value = XMLUtils.parseString(value);
            
            // Only a change beyond letter case is recorded. The caller must supply a non-null map
            // whenever a VARCHAR value is altered by parsing.
            if (value !=null && formatAttrValue!=null && formatAttrValue.getValue()!=null && !value.equalsIgnoreCase(formatAttrValue.getValue()))
            {
              parsedOriginalAttrsMap.put(colName, formatAttrValue.getValue());
            }
          }
          
          if (addValue)
          {
            // A value that cannot be added to the XML is retried once with invalid characters
            // stripped. A second failure propagates.
            try
            {
              mItem.addElement(colName, value);
            }
            catch (Exception e)
            {
              getLogger().log(Level.FINE, myItemId + ": exception adding value to mItem dom: " + e.getMessage());
              HashMap<Long, String> invalidChars = new HashMap<Long, String>();
              
              // strip invalid chars so the value can be added to the XML
              value = EPIMUtility.scanForInvalidChars(value, true, true, invalidChars);
              
              mItem.addElement(colName, value);
            }
            
            CustomFormatAttrValue customFormatAttrValue = new CustomFormatAttrValue(colName, value);
            preSave.addToItemMapToSave(colName, customFormatAttrValue);
          }
          else
          {
            colsToRemoveList.add(colName);     
          }            
        }
      }
      
      // GTINKey is already a key of itemMap, so this replaces the entry's value with the possibly
      // regenerated one after iteration has finished.
      if (GTINKey != null && GTINValue != null)
      {
        itemMap.put(GTINKey, new CustomFormatAttrValue(GTINKey, GTINValue));
      }
    
      if (colsToRemoveList.size() > 0)
      {
        Iterator<String> cIter = colsToRemoveList.iterator();
        while (cIter.hasNext())
        {
          String col = cIter.next();
          itemMap.remove(col);
          preSave.handleItemMapRemove(col);
        }
      }

      item.setItemMap(itemMap);
      // The size is taken before fillInAttrData, so a change in the number of attributes can be
      // detected and force the merge below.
      int itemMapGivenSize = itemMap.size();  
      itemMap = fillInAttrData(item, isRecreate, session, preSave, bsession, conn, needSequence(autoGtinInd, masterRepObj));
      if (!fromSyncIn)
      {
        boolean mustMerge = false; // merge when fillInAttrData changed the number of attributes
        if (itemMapGivenSize != itemMap.size())
        {
          mustMerge = true;
        }
  
        mItem = mergeItemMaps(mItem, itemMap, item.getRepositoryId(), GTINKey, isNewItem, mustMerge, bsession, session);
      }
    
      // set the potentially changed gtin value back into the item
      if (GTINKey != null && GTINValue != null)
      {
        if (item.getItemMap() != null)
        {
          CustomFormatAttrValue gtinCFA = item.getItemMap().get(GTINKey);
          if (gtinCFA != null)
          {
            gtinCFA.setValue(GTINValue);  
          }
          else
          {
            gtinCFA = new CustomFormatAttrValue(GTINKey, GTINValue); 
          }
          item.getItemMap().put(GTINKey, gtinCFA);
        }
      }
  
      // The key column length is checked before the item id is set, and it fails the whole store.
      if (priKeyColLengthProblem(mRepItem)) 
      {
        Object[] vargs = {RepositoryItemFacade.getPrimaryKeyString(mRepItem)};
        throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItem.priKeyColLengthProblem", vargs, null);
      }
  
      mRepItem.setItemId(item.getItemId());
    
      getLogger().log(Level.FINE,"Need presave?........");
      // Pre-save validation runs on the values collected for saving, before anything is committed,
      // and may change them.
      if (preSave.getNeedPreSaveItemMap())
      {
        MasterDetailObject mdo = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
        
        // need to validate here, before we commit data to the DB
        CustomRepositoryItem preSaveItem = setupItemForPreSaveValidate(item, preSave.getItemMapToSave(), mdo);
        
        EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(bsession);
        getLogger().log(Level.FINE, "Calling validateItemPreSave().....");
        HashMap<String, CustomFormatAttrValue> changedAttrMap = validator.validateItemPreSave(preSaveItem, preSave.getPreSaveRuleList(), session, conn);
        // grab values changed and set them into mItem, and do the same for mRepItem if need be 
        if (changedAttrMap != null && changedAttrMap.size() > 0)
        {
          Iterator<String> iter = changedAttrMap.keySet().iterator();
          while (iter.hasNext())
          {
            String key = iter.next();
            CustomFormatAttrValue cfav = changedAttrMap.get(key);
            // Each changed attribute is handled on its own. A failure is swallowed so the
            // remaining attributes are still applied.
            try
            {
              // add or replace value we have in mItem
              mItem.addElement(key, cfav.getValue());
              
              // set key columns if this is a primary key field
              Long pkNum = isPriKeyAttr(masterRepObj.getPkFormatAttrMap(), key);
              // Only key positions 1 to 5 update a primary key column. A key attribute at any
              // other position changes mItem only.
              if (pkNum != null)
              {
                if (pkNum.intValue() == 1)
                {
                  mRepItem.setPkCol1(cfav.getValue());
                }
                else if (pkNum.intValue() == 2)
                {
                  mRepItem.setPkCol2(cfav.getValue());
                }
                else if (pkNum.intValue() == 3)
                {
                  mRepItem.setPkCol3(cfav.getValue());
                }
                else if (pkNum.intValue() == 4)
                {
                  mRepItem.setPkCol4(cfav.getValue());
                }
                else if (pkNum.intValue() == 5)
                {
                  mRepItem.setPkCol5(cfav.getValue());
                }
              }
            }
            catch (Exception e)
            {
              // ignore, assume non-existence
            }
          }
        }
        getLogger().log(Level.FINE, "Done validateItemPreSave().....");        
      }
    }
  
    finally
    {
      // Close failures are ignored so they cannot replace the method's result or its exception.
      try 
      {
        if(chSession != null) 
        {
          chSession.closeIfLocal();
        }
      } 
      catch(Exception e) 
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
    
    // This runs only after the try block completed without an early return and the session and
    // connection were released. If no element was ever added to mItem, for example because every
    // F_ column lacked a data type, there is no document and the store is refused.
    if (mItem.getDoc()==null)
    {
      String errStr = envMgr.getMessageByLocale("repository.data.facade.error.storeItem.invalidAttrsOrPermission", bsession);
      throw new Exception(errStr);
    }
    
    mRepItem.setAttrData(mItem.getItemText());

    return mRepItem;
  }

  /**
   * Returns the map key, meaning the key position, of the first entry whose format attribute id
   * matches the one taken from fName. Returns null when the map is null or there is no match.
   */
  private Long isPriKeyAttr(HashMap<Long, BformatAttr> priKeyAttrMap, String fName) throws Exception
  {
    Long retVal = null;
    if (priKeyAttrMap != null)
    {
      boolean found = false;
      Long inFaId = EPIMUtility.getFormatAttrIdFromFName(fName);
      
      Iterator<Long> iter = priKeyAttrMap.keySet().iterator();
      while (iter.hasNext() && !found)
      {
         Long key = iter.next();
         BformatAttr fa = priKeyAttrMap.get(key);
         if (fa != null)
         {
           Long faId = fa.getFormatAttrId();
           if (faId.longValue()==inFaId.longValue())
           {
              found = true;
              retVal = key;
           }
         }
      } 
    }
    
    return retVal;
  }

  /**
   * The order matters: prepare, duplicate check, state setup, save, then copy the saved state
   * back. Returns null when nothing was stored. Every failure is rolled back where possible and
   * rethrown as a CatalogException.
   */
  public CustomRepositoryItem storeItemForImport(CustomRepositoryItem item, boolean isRecreate, boolean triggerExternalFunction, String mediaZipFileName, List<BitemSecurity> itemSecurityList, boolean needToRetrieveItemSecurityList, Bsession bsession, boolean fromSyncIn)
  throws CatalogException {
    CustomHibernateSession chSession = null;
    CustomDbConnection customConnection = null;
    Connection conn = null;
        
    getLogger().log(Level.FINE, "Enter");
    try {
      // Setup database connections
      customConnection = new CustomDbConnection();
      conn = customConnection.getConnection();          
      chSession = new CustomHibernateSession(factory);
      org.hibernate.Session session = chSession.getSession();

      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

      HashMap<String, String> parsedOriginalAttrsMap = new HashMap<String, String>();

      // prepare item
      BmasterRepositoryItem mRepItem = storeItemPrepare(item, isRecreate, 
          itemSecurityList, needToRetrieveItemSecurityList, bsession, fromSyncIn, parsedOriginalAttrsMap);
      if (mRepItem == null)
      {
        return null;
      }

      MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);

      // check for duplicates
      storeItemCheckForDuplicate(item, mRepItem, bsession, conn, masterRepObj);

      // set item states before saving
      setMRepStates(item, mRepItem, isRecreate, bsession);

      // Things are approved pass along to the save 
      mRepItem.saveOrUpdate(session, conn, bsession, null, isRecreate, item.getJobId(), true);

      // Saving may change the record state, duplicate flag, timestamps and attribute data, so they
      // are copied to the caller's item.
      item.setRecordState(mRepItem.getRecordState());
      item.setIsDuplicate(mRepItem.getIsDuplicate());
      item.setLastUpdateDatetime(mRepItem.getLastUpdateDatetime());
      item.setCreationDatetime(mRepItem.getCreationDatetime());
      item.setAttrData(mRepItem.getAttrData());
    } 
    catch (Exception e) {
      e.printStackTrace();
      // log the exception and throw a CatalogException
      String itemIdStr = constructItemIdentifierString(item);
      Object[] vargs = {itemIdStr};      
      getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
      
      try 
      {
        if (conn != null)
        {
          conn.rollback();
        }
      }
      catch (Exception e1)
      {
      }
      // determine whether this is a text index issue or something else
      if(e instanceof StoredProcException)
      {
        vargs[0] = "EPIMCONTEXTINDEX";
        throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItemTextIndex",vargs, e, bsession);
      }
      else
      {
        throw new CatalogException("repositoryData.facade","repository.data.facade.error.storeItem",vargs, e, bsession);
      }
    }
    finally 
    {
      try 
      {
        if(chSession != null)
        {
          chSession.closeIfLocal();
        }
      } 
      catch(Exception e) 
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
    getLogger().log(Level.FINE, "Exit");

    return item;
  }

  /**
   * API to store a CustomRepositoryItem in the database
   *
   * @param item - the item
   * @param isRecreate - whether or not to use user inputted item id
   * @param triggerExternalFunction - whether or not to call the external function
   * @param mediaZipFileName - the phisical media zip file name used for bulk transfer
   * @param itemSecurityList - the list of item securities if there is any
   * @param needToRetrieveItemSecurityList - whether or not the itemSecurityList needs to be repopulated
   * @param currentSession - the session
   * @param fromSyncIn     - whether invoked as a SyncIn MsgProcessor
   * @return CustomRepositoryItem - the modified item
   */
  public CustomRepositoryItem storeItem(CustomRepositoryItem item, boolean isRecreate,
                                        boolean triggerExternalFunction,
                                        String  mediaZipFileName,
                                        List<BitemSecurity> itemSecurityList,
                                        boolean needToRetrieveItemSecurityList,
                                        Bsession currentSession,
                                        boolean fromSyncIn) throws CatalogException {

    // This overload stores without a pending request and with isEffectiveChange false. Both values
    // are only passed on to the external function call.
    BpendingRequest pendingRequest = null;
    boolean         isEffectiveChange = false;
    return storeItem(item, isRecreate, triggerExternalFunction,
                     mediaZipFileName, itemSecurityList,
                     needToRetrieveItemSecurityList, currentSession,
                     fromSyncIn, pendingRequest, isEffectiveChange);
  }

  public CustomRepositoryItem storeItem(CustomRepositoryItem item, boolean isRecreate,
                                        boolean triggerExternalFunction,
                                        String  mediaZipFileName,
                                        List<BitemSecurity> itemSecurityList,
                                        boolean needToRetrieveItemSecurityList,
                                        Bsession currentSession,
                                        boolean fromSyncIn,
                                        BpendingRequest pendingRequest,
                                        boolean isEffectiveChange) throws CatalogException {

    BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
    HashMap<Long, Object>                 mediaMappingHash = new HashMap<Long, Object>();
    boolean                               isNewItem = false;
    BaseCatalog                           baseCatalog = null;
    CustomItemId                          cid = null;
    Long                                  myItemId = null;
    ActionUndertakenObj                   actionUndertakenObj = new ActionUndertakenObj();

    if (item != null) {
      myItemId = item.getItemId();
      getLogger().log(Level.FINE, new StringBuilder("store item - id is:").append(myItemId).toString());
    }

    CustomHibernateSession chSession = null;
	  CustomDbConnection customConnection = null;
	  Connection conn = null;
    getLogger().log(Level.FINE, "Enter");

    // The connection and Hibernate session are opened before the null and pending checks. The
    // early returns below still pass through the finally block that closes them.
    try {
      customConnection = new CustomDbConnection();
      conn = customConnection.getConnection();
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();

      if (item == null) {
        //nothing to store so just return
        return item;
      }

      // Pending items are returned unchanged, with no id or state assigned.
      if (item.isPendingItem()) {
        //pending items are not written
        return item;
      }
      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      HashMap<String, String> parsedOriginalAttrsMap = new HashMap<String, String>();
      //check for create or update of an item
      isNewItem = isNewItem(item, repositoryFacade, currentSession);

      mRepItem = storeItemPrepare(item, isRecreate, itemSecurityList,
                                  needToRetrieveItemSecurityList,
                                  currentSession, fromSyncIn, parsedOriginalAttrsMap);

      // A null from preparation ends the store with nothing written, and null is returned to the
      // caller.
      if (mRepItem == null) {
          return null;
      }

      MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), currentSession);
      // See if the Item already exists, and if so set a flag on it.
      storeItemCheckForDuplicate(item, mRepItem, currentSession, conn, masterRepObj);

      // The returned flag is kept for the snapshot step, which needs to know whether this save
      // created the master item.
      boolean newMasterItem = setMRepStates(item, mRepItem, isRecreate, currentSession);

      // Saving assigns the item id, history id, record state and timestamps, which are copied back
      // onto the item. Every later step, including the DAM link handling, reads the id from the
      // item, so this must run first.
      cid = mRepItem.saveOrUpdate(session, conn, currentSession, mediaMappingHash, isRecreate, item.getJobId(), fromSyncIn);
      Long itemId = cid.getItemId();
      item.setRecordState(mRepItem.getRecordState());
      item.setItemId(itemId);
      item.setIsDuplicate(mRepItem.getIsDuplicate());
      // Update this item's datetime meta attrs
      item.setLastUpdateDatetime(mRepItem.getLastUpdateDatetime());
      item.setCreationDatetime(mRepItem.getCreationDatetime());

      repositoryFacade.getMasterRepository(item.getRepositoryId(), currentSession).getMasterRepository().getName();

      // Commits unless there is no connection, or the item's own sync-in flag is set and no
      // external function is requested. The item's flag is used here, not the fromSyncIn argument.
      // The same test runs again after the snapshot is stored.
      if (shouldCommit(conn, item.getFromSyncInAction(), triggerExternalFunction)) {
        conn.commit();
      }

      List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(item.getRepositoryId(), currentSession);
      //
      // Get the list of Key-Value mapped FmtAttrs and Append to the normal value list.
      //
      ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = getSnapshotKeyValueList(item.getMasterDetailObject(), item, currentSession, session);
      storeSnapshotData(currentSession, itemId, item.getRepositoryId(), snapshotFmtAttrMappingList, mRepItem.getAttrData(), newMasterItem, keyValueFmtAttrMappingList);

      // get the catalog, set the status strings on items and exit.
      Bprofile bProfile = rdf.getProfile(item.getRepositoryId(), item.getIsMasterRepItem(), currentSession);
      baseCatalog = CatalogFactory.getInstance().getCatalog(bProfile.getFormatTypeCode(),
                                                            currentSession);

      if (shouldCommit(conn, item.getFromSyncInAction(), triggerExternalFunction)) {
        conn.commit();
      }

      handleDAMMasterEvent(item, isNewItem, currentSession, session, conn);

      // 0 = create, 1 = update, 2 = delete
      int createOrUpdate = 1;
      if (isNewItem) {
        createOrUpdate = 0;
      } else {
        int recipState = getRecordState(item.getRecordState());
        // A record state that maps to 3 is reported as a delete (code 2). Any other state on an
        // existing item stays an update (code 1).
        if (recipState == 3) {
             createOrUpdate = 2;
        }
      }

      /*
       * if configured, invokeExternalFunction
       */
      if (triggerExternalFunction) {
        String itemIdStr = "null";
        String historyIdStr = "null";
        if ((cid != null) && (cid.getItemId() != null)) {
            itemIdStr = cid.getItemId().toString();
        }
        if ((cid != null) && (cid.getItemHistoryId() != null)) {
            historyIdStr = cid.getItemHistoryId().toString();
        }
        getLogger().log(Level.INFO,"invokeExternalFunction: ItemId = " +itemIdStr +" HistoryId = "+historyIdStr);
        // Creates and deletes always reach the external function. An update reaches it only when
        // saving produced an item history id, so updates that wrote no history are not reported.
        if ((createOrUpdate != 1) || ((cid != null) && (cid.getItemHistoryId() != null))) {
          boolean syncFunctionCalled = invokeExternalFunction(masterRepObj, cid, createOrUpdate, null, currentSession, pendingRequest, isEffectiveChange);
          getLogger().info(new StringBuilder("The value of syncFunctionCalled in storeItem() is - ").append(syncFunctionCalled).append(" for masterRepObj -").append(masterRepObj.getMasterRepository().getRepositoryId()).toString());
        
          // The external function may rewrite the stored item, so attrData is read again and the
          // item map rebuilt before anything is published or returned.
          if (syncFunctionCalled) {
             // 1. Refresh the attrData as it might have changed
             String attrData = retrieveAttrData(currentSession, session, mRepItem, conn);
	        mRepItem.setAttrData(attrData);
	           
             // 2. MRO as it might have changed for pending SAVE Items
             MasterRepositoryObject mro = repositoryFacade.getMasterRepository(mRepItem.getRepositoryId(), currentSession);
         	 HashMap<String, CustomFormatAttrValue> updatedItemMap = rdf.constructItemDataHashMapLimited(mro, mRepItem);
         	 		
         	 item.setItemMap(updatedItemMap);
         	 item.setAttrData(attrData);
           }
        }
      }
      /*
       * Send a topicMsg on this action if enabled.
       */
      if (envMgr.isAmpqItemTopicMsgEnabled()) {
        // Uses the same create/delete/history test as the external function call, so both
        // notifications fire for the same set of saves. The item takes the saved attrData before
        // it is published.
        if ((createOrUpdate != 1) || ((cid != null) && (cid.getItemHistoryId() != null))) {
          ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
          item.setAttrData(mRepItem.getAttrData());
          itemList.add(item);
          publishItemTopicMsg(masterRepObj, createOrUpdate, itemList, currentSession);
        }
      }

      HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
      if (actionUndertakenObj.getActionUndertaken()) {
        //a change was undertaken on an update of another field
        //if the field that was changed is not equal to cur db value then set flag.
        boolean addAction = false;
        if (isNewItem) {
          addAction = true;
        }

        if (!isNewItem && (item.getItemMap() != null)) {
          if (valueDifferent(actionUndertakenObj.getValue(), itemMap.get(actionUndertakenObj.getColName())) ) {
            addAction = true;
          }
        }

        //if not a new item but the value sent in and cur value are different then add a blurb.
        if (addAction) {
            item.setStoreItemActionUndertaken(true);
            item.setStoreItemActionUndertakenMsg(actionUndertakenObj.getActionUndertakenMsg());
        } else {
           if (!isNewItem &&
               (item.getItemMap() != null)) {
              CustomFormatAttrValue aCfav = itemMap.get(actionUndertakenObj.getColName());
              item.getItemMap().put(actionUndertakenObj.getColName(), aCfav);
           }
        }
      }

      //
      //If formatting was done on any attrData then put back the values the user typed in.
      //EXCEPTION...if this is an autogen field then the user never types it in so always
      //make its value like the value in the DB.
      if (parsedOriginalAttrsMap != null &&
          parsedOriginalAttrsMap.size() > 0) {
         String autoGenFname = null;
         if (masterRepObj.getSequenceFmtAttr() != null) {
            autoGenFname = new StringBuilder("F_").append(masterRepObj.getSequenceFmtAttr().getFormatAttrId().longValue()).toString();
         }

         Iterator<String> iter = parsedOriginalAttrsMap.keySet().iterator();
         while(iter.hasNext()) {
             String key = iter.next();
             if ((autoGenFname != null) && (key.equals(autoGenFname))) {
                 //we do not want to reset the autoGen attr
                 continue;
             }

             CustomFormatAttrValue formattedCfav = item.getItemMap().get(key);

             if (formattedCfav != null) {
                 String originalValue = parsedOriginalAttrsMap.get(key);
                 formattedCfav.setValue(originalValue);
             }
         }
      }

    } catch (Exception e) {
      e.printStackTrace();
      getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
      getLogger().severe(e);
      String itemIdStr = constructItemIdentifierString(item);
      Object[] vargs = {itemIdStr};
      // Rollback errors are ignored so that the original failure is what gets reported. A
      // StoredProcException is reported with the text index message and a fixed argument instead
      // of the item identifier.
      try {
        if (conn != null) conn.rollback();
      } catch (Exception rollbackError) {}
      if (e instanceof StoredProcException) {
        vargs[0] = "EPIMCONTEXTINDEX";
        throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItemTextIndex", vargs, e, currentSession);
      } else {
        throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, currentSession);
      }
    } finally {
        // Each close is guarded on its own, so a failure closing the session still lets the
        // connection close and never replaces the method's result.
        try {
	       if (chSession != null) chSession.closeIfLocal();
        } catch (Exception x) {}
        try {
          if (customConnection != null) customConnection.closeIfLocal();
        } catch (Exception x) {}
    }
    // Runs only when the try block reaches its end. The early returns for null, pending or
    // unprepared items skip the status strings, and so does any exception.
    baseCatalog.setStatusStrings(item, currentSession);
    getLogger().log(Level.FINE, "Exit");
    return item;
  }

  private static  CustomRepositoryItem setupItemForPreSaveValidate(CustomRepositoryItem origItem,
                       HashMap<String, CustomFormatAttrValue> itemMap,
                       MasterDetailObject mdo) throws Exception {
    // The copy carries only the repository, item id, item map, pre-save diff list and master
    // detail object. The mdo argument replaces the original item's master detail object.
    CustomRepositoryItem retItem = new CustomRepositoryItem();
    retItem.setMasterDetailObject(origItem.getMasterDetailObject());
    retItem.setRepositoryId(origItem.getRepositoryId());
    retItem.setItemId(origItem.getItemId());
    retItem.setItemMap(itemMap);
    retItem.setMasterDetailObject(mdo);
    retItem.setPreSaveDiffList(origItem.getPreSaveDiffList());
    return retItem;
 }

  /**
   * Accepts "1" to "5" after trimming, so " 3 " gives 3. Anything else, including "7" or an empty
   * value, gives the default of 1.
   */
  private static Long getDefaultValidationLevelInd() {
    Long retValue = new Long(1);
    String validationLevelStr = envMgr.getConfig("item.default.validationLevelInd", "1");
    if (validationLevelStr == null) validationLevelStr = "1";

    if (validationLevelStr.trim().equalsIgnoreCase("1")) {
        retValue = new Long(1);
    } else if (validationLevelStr.trim().equalsIgnoreCase("2")) {
        retValue = new Long(2);
     } else if (validationLevelStr.trim().equalsIgnoreCase("3")) {
      retValue = new Long(3);
     } else if (validationLevelStr.trim().equalsIgnoreCase("4")) {
      retValue = new Long(4);
     } else if (validationLevelStr.trim().equalsIgnoreCase("5")) {
      retValue = new Long(5);
     }

    return retValue;
  }

  /**
   * Get the list of Key-Value mapped FmtAttrs and Append to the normal value list
   *
   * @param mdo - masterDetailObject
   * @param item - CustomRepositoryItem
   * @param bsession - current session
   * @param localSession - hibernate session
   * @return ArrayList<BrepositoryFmtAttrMapping> - the key-value FmtAttr list for the snapshot
   * @throws Exception
   */
  public ArrayList<BrepositoryFmtAttrMapping> getSnapshotKeyValueList(MasterDetailObject mdo,
                                                                      CustomRepositoryItem item,
                                                                      Bsession bsession,
                                                                      Session localSession) throws Exception {
    RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    // A null mdo is looked up from the item's repository.
    if (mdo == null) {
      mdo = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
    }
    ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = repositoryFacade.getNonSnapshotFmtAttrMappingList(mdo);

    // Check to using a dynamic control value
    CustomFormatAttrValue ctrlAttrValObj = getDynamicControlValue(mdo, item);
    // Dynamic mappings are added only when the control value is non-empty.
    if (ctrlAttrValObj != null) {
    	if (ctrlAttrValObj.getValue() != null  && ctrlAttrValObj.getValue().length() > 0) {
            keyValueFmtAttrMappingList.addAll(getItemDynamicFmtAttrMappingList(mdo, item.getItemId(), ctrlAttrValObj, bsession));
    	}
    }

    return keyValueFmtAttrMappingList;
  }

  /**
   * Add the Key-Value mapped FmtAttrs that belong to this item
   * @param mdo - masterDetailObject
   * @param item - BmasterRepositoryItem
   * @param bsession - current session
   * @return ArrayList<BrepositoryFmtAttrMapping> - the key-value FmtAttr list for the snapshot
   * @throws Exception
   */
  private ArrayList<BrepositoryFmtAttrMapping> getSnapshotKeyValueList(MasterDetailObject mdo,
		                                                               BmasterRepositoryItem item,
		                                                               Bsession bsession) throws Exception {
	RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = repositoryFacade.getNonSnapshotFmtAttrMappingList(mdo);

    // Check to using a dynamic control value
    CustomFormatAttrValue ctrlAttrValObj = getDynamicControlValue(mdo, item);
    // Unlike the public overload, any control value that is found adds its mappings, even an empty
    // one.
    if (ctrlAttrValObj != null) {
       keyValueFmtAttrMappingList.addAll(getItemDynamicFmtAttrMappingList(mdo, item.getItemId(), ctrlAttrValObj, bsession));
    }

	return keyValueFmtAttrMappingList;
  }

  private CustomFormatAttrValue getDynamicControlValue(MasterDetailObject mdo, CustomRepositoryItem item) throws Exception {

	CustomFormatAttrValue ctrlAttrValObj = null;

    getLogger().log(Level.FINE, "Enter");
    if (mdo.getDynamicControlAttr() != null) {
       // The item map is keyed "F_" plus the format attribute id, so the item map must be set
       // before this call.
       String name = new StringBuilder("F_").append(mdo.getDynamicControlAttr().getFormatAttrId().intValue()).toString();
       ctrlAttrValObj = item.getItemMap().get(name);
    }
    getLogger().log(Level.FINE, "Exit");
    return ctrlAttrValObj;
  }

  private CustomFormatAttrValue getDynamicControlValue(MasterDetailObject mdo, BmasterRepositoryItem item) throws Exception {

    CustomFormatAttrValue ctrlAttrValObj = null;

    getLogger().log(Level.FINE, "Enter");
    if (mdo.getDynamicControlAttr() != null) {
      ctrlAttrValObj = getDynamicControlInfo(mdo.getDynamicControlAttr(), item.getAttrData());
    }
    getLogger().log(Level.FINE, "Exit");
    return ctrlAttrValObj;
  }

  /**
   * Get the value of the dynamic control format attribute
   * @param dynControlAttr - dynamic control format attribute
   * @param attrData - item attribute data in XML text format
   * @return CustomFormatAttrValue - the CustomFormatAttrValue of the dynamic control attribute
   * @throws Exception
   */
  public CustomFormatAttrValue getDynamicControlInfo(BformatAttr dynControlAttr, String attrData) throws Exception {

    CustomFormatAttrValue ctrlAttrValObj = null;
    String fName = new StringBuilder("F_").append(dynControlAttr.getFormatAttrId().intValue()).toString();
    String fNameStartTag = new StringBuilder("<").append(fName).append(">").toString();
    String fNameEndTag = new StringBuilder("</").append(fName).append(">").toString();
    // Takes the text between the first start tag and the first end tag, for example
    // "<F_42>red</F_42>" gives "red". A missing start tag returns null. attrData must not be null.
    int fNameStartIndex = attrData.indexOf(fNameStartTag);
    if (fNameStartIndex >= 0) {
      int fNameEndIndex = attrData.indexOf(fNameEndTag);
      String value = attrData.substring((fNameStartIndex+fNameStartTag.length()), fNameEndIndex);
      ctrlAttrValObj = new CustomFormatAttrValue(fName, XMLUtils.substituteXmlSpecialChars(value));
    }
    return ctrlAttrValObj;
  }

  /*
    * For a new item in a DAM_MASTER repository, run the DAM link handling for its hierarchy attribute.
    */
   public void handleDAMMasterEvent(CustomRepositoryItem item,
                                     Boolean isNewItem,
                                     Bsession bsession,
                                     Session localSession,
                                     Connection conn) throws Exception {
      getLogger().log(Level.FINE, "Enter");
      // Only newly created items are handled. The repository profile must be DAM_MASTER, compared
      // ignoring case, and at least one DAM link must be configured for it.
      if (isNewItem != null && isNewItem) {
        Long repoId = item.getRepositoryId();
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repoId, bsession);
        Bprofile profile = mro.getMasterRepository().getBprofile();

        if (profile != null && profile.getFormatTypeCode() != null && profile.getFormatTypeCode().equalsIgnoreCase("DAM_MASTER")) {
          //see if any DAM links are configured for this DAM master
          HashMap<String, ArrayList<BmasterRepository>> damMasterDamLinkMap = DataCacheManager.getDamMasterDamLinkMap(repoId, bsession);
          if (damMasterDamLinkMap != null && damMasterDamLinkMap.size() > 0) {

            RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
            BformatAttr damHierarchyFA = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 31L);
            String damHierarchyFname = new StringBuilder("F_").append(damHierarchyFA.getFormatAttrId().intValue()).toString();
            CustomFormatAttrValue cfav = item.getItemMap().get(damHierarchyFname);
            String nodeVal = null;
            if (cfav != null && cfav.getValue() != null && cfav.getValue().trim().length() > 0) {
              nodeVal = cfav.getValue();
            }
            DamLinkEventHandler damLinkHandler = new DamLinkEventHandler();

            //construct a damHierarchyAttrDiff and bolt it on the arraylist
            ArrayList<RepositoryItemDiff> diffList = new ArrayList<RepositoryItemDiff>();
            // The hierarchy change is described as going from the node value to "". A blank or
            // missing value becomes null.
            RepositoryItemDiff itemDiff = new RepositoryItemDiff("system", "system",
                                                             damHierarchyFA.getName(),
                                                             nodeVal, "", 1, "VARCHAR", 1, 1);
            diffList.add(itemDiff);

            //fill in the FormatAttrHash if the item does not have it set
            if (item.getFormatAttrHash() == null || item.getFormatAttrHash().size() == 0) {
              MasterDetailObject mdo = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
              item.setFormatAttrHash(mdo.getFormatAttrMap());
             }
            String repoName = mro.getMasterRepository().getName();
            // 0 matches the create code used by storeItem.
            int action = 0;
            item.setCurSession(bsession);

            damLinkHandler.doWork(repoName, item.getItemId().longValue(), action, item, diffList, localSession, conn);
          }
        }
      }
      getLogger().log(Level.FINE, "Exit");
    }

  /**
   * A null value counts as empty, and both sides are trimmed and compared ignoring case. So " abc"
   * and "ABC" are not different, and null matches "".
   */
  private static boolean valueDifferent(String submittedValue,
                                        CustomFormatAttrValue cfav) throws Exception {
     boolean retVal = false;
     String userValue = "";
     String storedValue = "";

     if (submittedValue != null) {
        userValue = submittedValue;
     }

     if (cfav != null && cfav.getValue() != null) {
       storedValue = cfav.getValue();
     }

     if (!userValue.trim().equalsIgnoreCase(storedValue.trim()))
       retVal = true;

     return retVal;
  }

	  /**
	   * Figure out whether or not to call connection.commit()
	   *
	   * @param conn A connection
	   * @param fromSyncIn did we enter through the SyncIn entry point?
      * @param triggerExternalFunction should we trigger an External Function?
	   * @return true if we should commit, false otherwise
	   */
	private static boolean shouldCommit(Connection conn,
                                       boolean   fromSyncIn,
                                       boolean   triggerExternalFunction) {
      // Outcomes: no connection gives false, an external function gives true, sync-in alone gives
      // false, and everything else gives true.
      boolean retVal = true;
      if (conn == null) {
		   retVal = false;
      } else if (triggerExternalFunction) {
         retVal = true;
	   } else if (fromSyncIn) {
		   retVal = false;
	   }
	   return retVal;
 	}

	/**
	 * Trims the value and formats it by the attribute's precision, scale and the global decimal
	 * format option; null stays null.
	 */
	public String formatDecimalValue(String colName, String value) throws Exception {
		if (value != null)
			value = value.trim();
		String returnValue = value;

		BformatAttr fAttr = fmtAttrManager.getFormatAttrObj(colName);
		if (fAttr != null) {
			Long paddingInd = fAttr.getDecimalPaddingInd();
			Long precision = fAttr.getAttributePrecision();
			Long scale = fAttr.getAttributeScale();
			Long repeatInd = fAttr.getRepeatableInd();
			String repeatSep = fAttr.getRepeatSeparator();

			String fmtOption = envMgr.getConfig("attribute.decimal.format.option", "None");
			int fmtOptionInt = 0;
			// Formatting needs a positive precision; a scale alone, an unknown option or "None"
			// leaves the trimmed value as it is.
			if (!fmtOption.equalsIgnoreCase("None") && (precision != null || scale != null)) {
				if (precision != null && precision.intValue() > 0) {
					try {
						if (fmtOption.equalsIgnoreCase("ScalePadAttrDefined")) {
							// With ScalePadAttrDefined and no padding indicator, fmtOptionInt
							// stays 0 and the value is not formatted.
							if (paddingInd != null) {
								fmtOptionInt = paddingInd.intValue();
								// if the Padding option for this
								// attribute is not set., use
								// default of NoScalePadGlobal
								if (fmtOptionInt == 0)
									fmtOptionInt = 2;
							}
						} else if (fmtOption.equalsIgnoreCase("NoScalePadGlobal")) {
							fmtOptionInt = 2;
						} else if (fmtOption.equalsIgnoreCase("ScalePadGlobal")) {
							fmtOptionInt = 1;
						}
						if (fmtOptionInt != 0) {
							int repeatIndInt = 0;
							if ((repeatInd != null) && (repeatInd.intValue() > 0))
								repeatIndInt = 1;

							getLogger().log(Level.INFO, envMgr.getMessageByLocale("repository.data.facade.info.storeItemFormatError", null) + " before getFormattedNumber() value= " + value);
							returnValue = com.mitevan.epim.shared.util.EPIMUtility.getFormattedNumber(value, precision, scale, repeatIndInt, repeatSep, fmtOptionInt);
							getLogger().log(Level.INFO, envMgr.getMessageByLocale("repository.data.facade.info.storeItemFormatError", null) + " after getFormattedNumber() value= " + returnValue);
						}
					} catch (Exception e) {
						String attrName = fAttr.getName();
						getLogger().log(Level.WARNING, envMgr.getMessageByLocale("repository.data.facade.info.storeItemFormatError", null) + " Attribute: " + attrName + "; value stored is: " + value);
					}
				}
			}
		}
		return returnValue;
	}

	private ItemData mergeItemMaps(ItemData mItem, HashMap<String, CustomFormatAttrValue> itemMap, Long repositoryId, String autoSeqFname, boolean isNewItem, boolean mustMerge, Bsession bsession,
			Session session) throws Exception {
		ItemData iData = mItem;
		boolean isSystemUser = com.mitevan.epim.shared.da.DataAccessHelper.isSystemUser(bsession.getBuser());
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		AttrSecurityObject attrSecurityObj = null;
		if (itemMap != null) {
			if (!isSystemUser) {
				SecurityFacade securityFacade = SecurityFacade.getNewInstance();
				attrSecurityMap = securityFacade.getAttrSecurityMap(repositoryId, 0, bsession);
			}
			// New items are returned unchanged, with no merge and no security check.
			if (isNewItem) {
				return iData;
			} else if (mustMerge || (attrSecurityMap != null && attrSecurityMap.size() != 0)) {
				String taxAttrVal = null;
				HashMap<String, Long> userGroupNameToIdMap = new HashMap<String, Long>();
				com.mitevan.epim.shared.util.OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = new com.mitevan.epim.shared.util.OrderedHashMap<String, BcodeSetDetail>();
				Iterator<String> iter = itemMap.keySet().iterator();
				while (iter.hasNext()) {
					String itemMapKey = iter.next();

					if (autoSeqFname != null && autoSeqFname.equals(itemMapKey)) {
						continue;
					}

					String iDataKey = iData.getElement(itemMapKey);
					Long formatAttrId = com.mitevan.epim.shared.util.EPIMUtility.getFormatAttrIdFromFName(itemMapKey);
					if (!isSystemUser && attrSecurityMap != null) {
						attrSecurityObj = attrSecurityMap.get(formatAttrId);
					}

					boolean hasAttrWritePriv = true;
					// For owner-writable attributes, write is allowed only when the item's owner
					// attribute value matches one of the user's groups; the group map and the
					// owner value are loaded on first need and then reused for later keys.
					if ((attrSecurityObj != null) && (attrSecurityObj.getCanOwnerWrite())) {
						if (userGroupNameToIdMap.size() == 0) {
							userGroupNameToIdMap = getUserGroupNameToIdMap(bsession);
						}
						if (taxAttrVal == null) {
							MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(repositoryId, bsession);
							BformatAttr fa = mdo.getOwnerFmtAttr();
							CustomFormatAttrValue taxCfv = itemMap.get("F_" + fa.getFormatAttrId().longValue());
							if (taxCfv != null) {
								taxAttrVal = taxCfv.getValue();
								ownerFmtAttrCodeSetMap = ProfileFacade.getInstance().getCodeSetDetailMap(fa.getBcodeSet().getCodeSetId(), false, bsession);
							}
						}

						boolean isOwner = isCurItemTaxOwnerMatchUserId(taxAttrVal, ownerFmtAttrCodeSetMap, userGroupNameToIdMap, bsession);
						if (!isOwner) {
							hasAttrWritePriv = false;
						}
					} else if ((attrSecurityObj != null) && (!attrSecurityObj.getCanWrite())) {
						hasAttrWritePriv = false;
					} else if ((attrSecurityMap != null) && (attrSecurityObj == null)) {
						hasAttrWritePriv = false; // attr with no perm
						// for a user under
						// perspective implies
						// insufficient , so
						// DENY
					}
					// The value from itemMap is written into iData when iData has no element for
					// that key or the user may not write the attribute; otherwise the value
					// already in iData is kept.
					if (iDataKey == null || !hasAttrWritePriv) {
						CustomFormatAttrValue formatAttrValue = itemMap.get(itemMapKey);
						String value = getValueFromFormatAttrValue(formatAttrValue);
						iData.addElement(itemMapKey, value);
					}
				}
				return iData;
			}
		}
		return iData;
	}

	/**
	 * A null formatAttrValue gives an empty string.
	 */
	private String getValueFromFormatAttrValue(CustomFormatAttrValue formatAttrValue) throws Exception {
		String value = "";
		getLogger().log(Level.FINE, "Enter");
		if (formatAttrValue != null) {
			value = com.mitevan.epim.shared.util.XMLUtils.parseString(formatAttrValue.getValue());
		}
		getLogger().log(Level.FINE, "Exit");
		return value;
	}

	public CustomRepositoryItem updateItemLimited(CustomRepositoryItem item, Bsession bsession) throws CatalogException {
		BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
		ItemData mItem = new ItemData();

		Long myItemId = null;
		if (item != null) {
			myItemId = item.getItemId();
			getLogger().log(Level.FINE, "updateItemLimited - id is:" + myItemId);
		}
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		Connection conn = null;
		Connection directConn = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// A null item is returned as null; the connection and session opened above are still
			// closed in finally.
			if (item == null)
				return item;

			if (!DataAccessHelper.isSQLServer) {
				String url = com.mitevan.epim.shared.da.DataAccessManager.getUrl();
				String username = com.mitevan.epim.shared.da.DataAccessManager.getUser();
				String password = com.mitevan.epim.shared.da.DataAccessManager.getPassword();
				// On databases other than SQL Server this replaces the connection taken from
				// customConnection with a fresh DriverManager connection, so the save and the
				// commit below run on that new connection. directConn keeps it so the finally
				// block can close it.
				conn = DriverManager.getConnection(url, username, password);
				directConn = conn;
				conn.setAutoCommit(false); // turn off auto commit
			} else {
				// SQL Server reads at READ UNCOMMITTED, and auto-commit is turned off so the save
				// and the commit below form one transaction.
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				conn.setAutoCommit(false); // turn off auto commit
			}

			HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
			mRepItem.setRepositoryId(item.getRepositoryId());

			Iterator<String> itemIter = itemMap.keySet().iterator();
			getLogger().log(Level.FINE, myItemId + ": item attr size in loop:" + itemMap.size());
			while (itemIter.hasNext()) {
				String colName = itemIter.next();
				CustomFormatAttrValue formatAttrValue = itemMap.get(colName);
				String value = "";
				if (formatAttrValue != null) {
					value = com.mitevan.epim.shared.util.XMLUtils.parseString(formatAttrValue.getValue());
				}

				mItem.addElement(colName, value);
			}

			mRepItem.setItemId(item.getItemId());
			// Only master repository items are saved; for other items the commit below has nothing
			// to write.
			if (item.getIsMasterRepItem()) {
				// A null item id marks a new item, so creation fields are set and the action is
				// "create"; otherwise only the update fields are set.
				if (mRepItem.getItemId() == null) {
					mRepItem.setCreatedBy(bsession.getBuser().getUserId());
					mRepItem.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					mRepItem.setAttrLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setAttrLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					mRepItem.setModifyAction("create");
				} else {
					mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					mRepItem.setAttrLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setAttrLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					mRepItem.setModifyAction("update");

				}
				mRepItem.setSecurityContextValue(com.mitevan.epim.shared.util.EPIMUtility.getSecurityContextValue(bsession, item.getSecurityContextValue()));
				mRepItem.setAttrData(mItem.getItemText());
				mRepItem.setRepositoryId(item.getRepositoryId());
				mRepItem.setHasErrorInd(item.getHasErrorInd());
				mRepItem.setHasErrorInd1(item.getHasErrorInd1());
				mRepItem.setHasErrorInd2(item.getHasErrorInd2());
				mRepItem.setHasErrorInd3(item.getHasErrorInd3());
				mRepItem.setHasErrorInd4(item.getHasErrorInd4());
				mRepItem.setHasErrorInd5(item.getHasErrorInd5());
				mRepItem.setValidationLevelInd(item.getValidationLevelInd());
				mRepItem.setRecordState(item.getRecordState());
				mRepItem.setMessageId(item.getMessageId());
				mRepItem.setProductionState(item.getProductionState());
				mRepItem.setWorkflowState(item.getWorkflowState());
				mRepItem.setStateUpdateMsg(item.getStateUpdateMsg());
				mRepItem.setStateUpdateTime(item.getStateUpdateTime());
				mRepItem.setSyncAction(item.getSyncAction());
				mRepItem.setTransactionId(item.getTransactionId());
				if (item.getPltItemId() != null) {
					mRepItem.setPltItemId(item.getPltItemId());
				}
				mRepItem.saveOrUpdateLimited(session, conn, bsession);
				// Copies the saved timestamp back so the caller sees the stored last-update time.
				item.setLastUpdateDatetime(mRepItem.getLastUpdateDatetime());
			}
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception e1) {
			}
		} finally {
			try {
				if (directConn != null) {
					directConn.close();
				}
			} catch (Exception ign) {
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception ign) {
			}
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception ign) {
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return item;
	}

	/**
	 * A null record state counts as 0.
	 */
	private static int getRecordState(Long recordState) throws Exception {
		int recipState = 0;
		if (recordState != null) {
			recipState = recordState.intValue();
		}
		return recipState;
	}

	/**
	 * Defaults to no external function trigger and no log file writer.
	 */
	public boolean updateAllItems(ArrayList<Long> itemIdList, boolean isMaster, int jobTypeCode, HashMap<String, String> changedValues, Long repositoryId, Bsession bsession) throws CatalogException {
		boolean triggerExternalFunction = false;
		java.io.PrintWriter logFileWriter = null;

		return updateAllItems(itemIdList, isMaster, jobTypeCode, changedValues, repositoryId, triggerExternalFunction, logFileWriter, bsession);
	}

	public boolean updateAllItems(ArrayList<Long> itemIdList, boolean isMaster, int jobTypeCode, HashMap<String, String> changedValues, Long repositoryId, java.io.PrintWriter logFileWriter,
			Bsession bsession) throws CatalogException {
		boolean triggerExternalFunction = false;
		return updateAllItems(itemIdList, isMaster, jobTypeCode, changedValues, repositoryId, triggerExternalFunction, logFileWriter, bsession);
	}

	public void getCustomUpdateAllFunctionInfo(String valueFormula, HashMap<String, Object> customUpdateAllFunctionObjMap, HashMap<String, String> customUpdateAllFunctionTriggerOptionMap, Bsession bsession) {
		String customUpdateAllFunctionClassName = null;
		String classNameSetupStr = null;
		String triggerOptionSetupStr = null;

		// Expects valueFormula as "key=className:key=option", for example
		// "fn=com.acme.MyFn:trigger=true"; only the first two ':' sections are read, and a null
		// valueFormula throws NullPointerException.
		StringTokenizer st = new StringTokenizer(valueFormula, ":");
		boolean hasMore = st.hasMoreTokens();
		if (hasMore) {
			classNameSetupStr = st.nextToken();

			if (classNameSetupStr != null && !classNameSetupStr.equals("")) {
				// StringTokenizer skips empty tokens, so a section such as "=MyFn" yields "MyFn"
				// as the key and no class name.
				StringTokenizer classNameTokenizer = new StringTokenizer(classNameSetupStr, "=");
				boolean hasMore2 = classNameTokenizer.hasMoreTokens();
				if (hasMore2) {
					// skip the key part of "key=className"
					classNameTokenizer.nextToken();
				}

				hasMore2 = classNameTokenizer.hasMoreTokens();
				if (hasMore2) {
					customUpdateAllFunctionClassName = classNameTokenizer.nextToken();
					if (customUpdateAllFunctionClassName != null)
						customUpdateAllFunctionClassName = customUpdateAllFunctionClassName.trim();
					if (customUpdateAllFunctionClassName != null && !customUpdateAllFunctionClassName.equals("")) {
						try {
							ClassLoader cl = Thread.currentThread().getContextClassLoader();
							Class<?> customUpdateAllClass = cl.loadClass(customUpdateAllFunctionClassName);
							// The loaded class needs a public no-arg constructor and must extend
							// BaseCustomUpdateAllFunction, or the cast below fails.
							Object curCustomUpdateAllClassObj = (customUpdateAllClass).newInstance();

							boolean initFinished = ((BaseCustomUpdateAllFunction) curCustomUpdateAllClassObj).doInit(bsession);

							// The instance is cached under the whole valueFormula only when doInit
							// succeeds; load and init failures are logged and never thrown.
							if (initFinished) {
								customUpdateAllFunctionObjMap.put(valueFormula, curCustomUpdateAllClassObj);
							}
						} catch (Exception ex) {
							getLogger().severe("Fail to load class " + customUpdateAllFunctionClassName + " Exception: " + ex.getMessage());
							getLogger().severe(ex);
						}
					} else {
						getLogger().severe("customUpdateAllFunctionClassName is empty where valueFormula = " + valueFormula);
					}
				}
			}
		}

		// The trigger option is read even when the class could not be loaded; any value other than
		// "true", ignoring case, is stored as "false".
		hasMore = st.hasMoreTokens();
		if (hasMore) {

			triggerOptionSetupStr = st.nextToken();
			if (triggerOptionSetupStr != null && !triggerOptionSetupStr.equals("")) {

				StringTokenizer triggerOptionTokenizer = new StringTokenizer(triggerOptionSetupStr, "=");
				boolean hasMore2 = triggerOptionTokenizer.hasMoreTokens();
				if (hasMore2) {
					// skip the key part of "key=option"
					triggerOptionTokenizer.nextToken();
				}

				hasMore2 = triggerOptionTokenizer.hasMoreTokens();
				if (hasMore2) {
					String triggerOption = triggerOptionTokenizer.nextToken();
					if (triggerOption != null)
						triggerOption = triggerOption.trim();
					if (triggerOption != null && triggerOption.equalsIgnoreCase("true")) {
						customUpdateAllFunctionTriggerOptionMap.put(valueFormula, "true");
					} else {
						customUpdateAllFunctionTriggerOptionMap.put(valueFormula, "false");
					}

				}
			}
		}
	}

	private boolean logAnySnapshotProblems(HashMap<String, String> changedValues, HashMap<String, Object> snapshotDataMap, java.io.PrintWriter logFileWriter, MasterRepositoryObject mro) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		boolean retVal = true;
		int numSnapErrors = 0;
		ArrayList<String> changedValuesToRemove = new ArrayList<String>();
		if (changedValues != null && changedValues.size() > 0) {
			Iterator<String> iter = changedValues.keySet().iterator();
			while (iter.hasNext()) {
				String attrName = iter.next();
				String attrValue = changedValues.get(attrName);
				if (attrName.startsWith("F_")) {
					Object snapObj = snapshotDataMap.get(attrName);
					BformatAttr bfa = FmtAttrManager.getInstance().getFormatAttrObj(attrName);
					boolean isSnapAttr = com.mitevan.epim.shared.util.EPIMUtility.isSnapshotAttr(mro, bfa);
					if (isSnapAttr) {
						String fName = bfa.getName();
						// A blank or null new value needs no snapshot, so it is not counted as an
						// error.
						if (snapObj == null && attrValue != null && attrValue.trim().length() > 0) {
							numSnapErrors++;
							changedValuesToRemove.add(attrName);
							// logFileWriter must be non-null whenever a snapshot error is found.
							logFileWriter.println(" .. Error: could not obtain snapshot value for attribute " + fName + ".  There is a validation problem with setting this attribute's value to '"
									+ attrValue + "'.");
						}
					}
				}
			}

			// Returns false only when every changed value failed its snapshot check, for example 3
			// changes with 3 errors; 3 changes with 2 errors still return true.
			if (numSnapErrors == changedValues.size()) {
				retVal = false;
			}
			// Failed entries are removed from the caller's changedValues only after the loop,
			// because removing them while iterating its key set would throw
			// ConcurrentModificationException.
			if (changedValuesToRemove != null && changedValuesToRemove.size() > 0) {
				Iterator<String> iter2 = changedValuesToRemove.iterator();
				while (iter2.hasNext()) {
					String aname = iter2.next();
					changedValues.remove(aname);
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return retVal;
	}

	private static HashMap<String, String> fixChangedValues(HashMap<String, String> changedValues) throws Exception {
		HashMap<String, String> retMap = new HashMap<String, String>();
		if (changedValues != null) {
			String key;
			String val;
			Iterator<String> iter = changedValues.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				val = changedValues.get(key);
				// Maps bean-style property names, ignoring case, to column names; any other key,
				// including F_ attributes, is dropped, and a null input gives an empty map.
				if (key.equalsIgnoreCase("createdBy")) {
					retMap.put("CREATED_BY", val);
				} else if (key.equalsIgnoreCase("recordState")) {
					retMap.put("RECORD_STATE", val);
				} else if (key.equalsIgnoreCase("workflowState")) {
					retMap.put("WORKFLOW_STATE", val);
				} else if (key.equalsIgnoreCase("globalInd")) {
					retMap.put("GLOBAL_IND", val);
				} else if (key.equalsIgnoreCase("validationLevelInd")) {
					retMap.put("VALIDATION_LEVEL_IND", val);
				} else if (key.equalsIgnoreCase("stateUpdateTime")) {
					retMap.put("STATE_UPDATE_TIME", val);
				} else if (key.equalsIgnoreCase("securityContextValue")) {
					retMap.put("SECURITY_CONTEXT_VALUE", val);
				}
			}
			return retMap;
		} else {
			return retMap;
		}
	}

	public boolean updateAllItems(ArrayList<Long> itemIdList, boolean isMaster, int jobTypeCode, HashMap<String, String> changedValues, Long repositoryId, boolean triggerExternalFunction,
			java.io.PrintWriter logFileWriter, Bsession bsession) throws CatalogException {
		// Delegates with operation user id and job id both set to 0.
		Long operationUserId = new Long(0);
		Long operationJobId = new Long(0);
		return updateAllItems(itemIdList, isMaster, jobTypeCode, changedValues, repositoryId, triggerExternalFunction, logFileWriter, bsession, operationUserId, operationJobId);
	}

    // Applies an update all, delist all, manage all or delete all job to every item in itemIdList.
    public boolean updateAllItems(final ArrayList<Long> itemIdList, final boolean isMaster, final int jobTypeCode, HashMap<String, String> changedValues, final Long repositoryId, final boolean triggerExternalFunction, final PrintWriter logFileWriter, final Bsession bsession, Long operationUserId, Long operationJobId) throws CatalogException {
        // The method always returns true; every failure that ends the job is thrown as
        // CatalogException.
        getLogger().log(Level.FINE, "Enter");
        // Ids of the items whose dynamic attributes were changed
        final ArrayList<Long> changedItemIdList = new ArrayList<Long>();
        final HashMap<String, String> changedAttrValues = new HashMap<String, String>();
        // Media attribute values keyed by format attribute id
        final HashMap<Long, Object> mediaMappingHash = new HashMap<Long, Object>();
        CustomItemId cid = null;
        Session session = null;
        Connection conn = null;
        CustomDbConnection customConnection = null;
        String repositoryName = "";
        CustomHibernateSession chSession = null;
        boolean hasCustomUpdateAllFunctionFlag = false;
        Object customUpdateAllClassObj = null;
        boolean customTriggerOption = true;
        // Custom updateAll function objects keyed by the changed value that names them
        final HashMap<String, Object> customUpdateAllFunctionObjMap = new HashMap<String, Object>();
        // This hash map holds the related trigger flag for the previous hash map
        final HashMap<String, String> customUpdateAllFunctionTriggerOptionMap = new HashMap<String, String>();
        HashMap<Long, BformatAttr> formatAttrIdToObjMap = null;
        HashMap<String, BformatAttr> formatAttrNameToObjMap = null;
        // Check whether there is a custom updateAll function
        if (changedValues != null) {
            final Iterator<String> changedValuesIterator = changedValues.values().iterator();
            String curUpdateAllVal = "";
            // Scan all the attr values to see whether one of them contains the name of the custom classname
            while(changedValuesIterator.hasNext()) {
                curUpdateAllVal = changedValuesIterator.next();
                // Only values that begin with "CustomUpdateAllClass=" count. Any such value sends
                // the job, whatever its type, to the per-item path below instead of
                // ItemBulkFacade. The full value is the map key, so a class named by several
                // attributes is set up once.
                if(curUpdateAllVal != null &&
                        curUpdateAllVal.startsWith("CustomUpdateAllClass=")) {
                    hasCustomUpdateAllFunctionFlag = true;
                    customUpdateAllClassObj = customUpdateAllFunctionObjMap.get(curUpdateAllVal);
                    if(customUpdateAllClassObj == null) {
                        // Get the class info
                        getCustomUpdateAllFunctionInfo(curUpdateAllVal, customUpdateAllFunctionObjMap, customUpdateAllFunctionTriggerOptionMap, bsession);
                    }
                }
            }
        }
        // Null ids become 0, so the bulk calls always receive a value.
        if(operationUserId == null) {
            operationUserId = new Long(0L);
        }
        if(operationJobId == null) {
            operationJobId = new Long(0L);
        }
        final RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        // Bulk jobs go through ItemBulkFacade, unless it is a custom update all function
        if (!hasCustomUpdateAllFunctionFlag && (jobTypeCode == EPIMConstants.JOB_TYPE_CODE_DELIST_ALL || jobTypeCode == EPIMConstants.JOB_TYPE_CODE_DELETE_ALL || jobTypeCode == EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL || jobTypeCode == EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL)) {
            if (jobTypeCode == EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL) {
                // update all
                try {
                    getLogger().log(Level.FINE, "Enter");
                    customConnection = new CustomDbConnection();
                    conn = customConnection.getConnection();
                    final ItemBulkFacade ibf = new ItemBulkFacade();
                    repositoryName = getRepositoryName(repositoryId, conn, isMaster);
                    final HashMap<String, Object> snapshotDataMap = ibf.convertToSnapshotObjects(repositoryId, changedValues, bsession);
                    MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repositoryId, bsession);
                    // When logAnySnapshotProblems returns false, nothing is updated, yet the
                    // method still returns true.
                    boolean continueProcessing = logAnySnapshotProblems(changedValues, snapshotDataMap, logFileWriter, mro);
                    if (continueProcessing) {
                        ibf.updateItemsBulk(repositoryId, repositoryName, itemIdList, changedValues, snapshotDataMap, triggerExternalFunction, bsession, operationUserId, operationJobId);
                    }
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "updateAll failed.");
                    getLogger().log(Level.SEVERE, e.getMessage());
                    logFileWriter.println(" .. Error: updateAll failed." + e.getMessage());
                    Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "catalog.updateAll.failed", vargs, e, bsession);
                } finally {
                    try {
                        if (customConnection != null) {
                            customConnection.closeIfLocal();
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (jobTypeCode == EPIMConstants.JOB_TYPE_CODE_DELIST_ALL) {
                // delist all
                try {
                    getLogger().log(Level.FINE, "Enter");
                    customConnection = new CustomDbConnection();
                    conn = customConnection.getConnection();
                    final ItemBulkFacade ibf = new ItemBulkFacade();
                    repositoryName = getRepositoryName(repositoryId, conn, isMaster);
                    // Delist writes RECORD_STATE 3 into the caller's map when one is given, so the
                    // caller sees that entry afterwards. No snapshot data is passed and the
                    // external trigger is not used.
                    if (changedValues == null) {
                        changedValues = new HashMap<String, String>();
                    }
                    changedValues.put("RECORD_STATE", new Integer(3).toString());

                    ibf.updateItemsBulk(repositoryId, repositoryName, itemIdList, changedValues, null, false, bsession, operationUserId, operationJobId);

                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "delistAll failed.");
                    getLogger().log(Level.SEVERE, e.getMessage());
                    logFileWriter.println(" .. Error: delistAll failed." + e.getMessage());
                    Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "catalog.updateAll.failed", vargs, e, bsession);
                } finally {
                    try {
                        if (customConnection != null) {
                            customConnection.closeIfLocal();
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (jobTypeCode == EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL) {
                // manage all
                try {
                    getLogger().log(Level.FINE, "Enter - jobTypeCode is JOB_TYPE_CODE_STATE_MANAGE_ALL");
                    customConnection = new CustomDbConnection();
                    conn = customConnection.getConnection();
                    final ItemBulkFacade ibf = new ItemBulkFacade();
                    repositoryName = getRepositoryName(repositoryId, conn, isMaster);
                    // Manage all passes the map returned by fixChangedValues and never triggers
                    // the external function.
                    final HashMap<String, String> changedValuesToUse = fixChangedValues(changedValues);
                    ibf.updateItemsBulk(repositoryId, repositoryName, itemIdList, changedValuesToUse, null, false, bsession, operationUserId, operationJobId);
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "delistAll failed.");
                    getLogger().log(Level.SEVERE, e.getMessage());
                    logFileWriter.println(" .. Error: delistAll failed." + e.getMessage());
                    Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "catalog.updateAll.failed", vargs, e, bsession);
                } finally {
                    try {
                        if (customConnection != null) {
                            customConnection.closeIfLocal();
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (jobTypeCode == EPIMConstants.JOB_TYPE_CODE_DELETE_ALL) {
                // delete all
                try {
                    getLogger().log(Level.FINE, "Enter");
                    customConnection = new CustomDbConnection();
                    conn = customConnection.getConnection();
                    final ItemBulkFacade ibf = new ItemBulkFacade();
                    repositoryName = getRepositoryName(repositoryId, conn, isMaster);
                    // A null list only skips this log line; it is still passed to deleteItemsBulk.
                    if (itemIdList != null) {
                        logFileWriter.println("UpdateAll job:delete " + itemIdList.size() + " items for repository:" + repositoryName);
                    }
                    ibf.deleteItemsBulk(repositoryId, repositoryName, itemIdList, triggerExternalFunction, bsession, operationUserId, operationJobId);
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "deleteAll failed.");
                    getLogger().log(Level.SEVERE, e.getMessage());
                    logFileWriter.println(" .. Error: deleteAll failed." + e.getMessage());
                    Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "catalog.updateAll.failed", vargs, e, bsession);
                } finally {
                    try {
                        if (customConnection != null) {
                            customConnection.closeIfLocal();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Each bulk branch either reaches this return or throws CatalogException.
            return true;
        } else {
            try {
                getLogger().log(Level.FINE, "Enter");
                chSession = new CustomHibernateSession(this.factory);
                session = chSession.getSession();
                // Outside SQL Server the job opens its own JDBC connection with the
                // DataAccessManager credentials, closed in finally.
                if (DataAccessHelper.isSQLServer == false){
                    final String url = DataAccessManager.getUrl();
                    final String username = DataAccessManager.getUser();
                    final String password = DataAccessManager.getPassword();
                    conn = DriverManager.getConnection(url, username, password);
                } else {
                    customConnection = new CustomDbConnection();
                    conn = customConnection.getConnection();
                }
                // With auto-commit off, all statements for one item take effect together at the
                // commit that ends that item.
                conn.setAutoCommit(false);
                repositoryName = getRepositoryName(repositoryId, conn, isMaster);
                MasterRepositoryObject masterRepositoryObj = null;
                // A custom update all function receives the repository's format attributes keyed
                // both by id and by name. The maps are built once here rather than once per item.
                if(jobTypeCode == EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL && hasCustomUpdateAllFunctionFlag   ) {
                    if(masterRepositoryObj == null) {
                        masterRepositoryObj = RepositoryFacade.getInstance().getMasterRepository(repositoryId, bsession);
                    }
                    formatAttrIdToObjMap = new HashMap<Long, BformatAttr>();
                    formatAttrNameToObjMap = new HashMap<String, BformatAttr>();
                    final List<BrepositoryFmtAttrMapping> mappingList =  masterRepositoryObj.getRepositoryFmtAttrMappingList();
                    Iterator<BrepositoryFmtAttrMapping> iterator = mappingList.iterator();
                    BrepositoryFmtAttrMapping mapping = null;
                    while(iterator.hasNext()) {
                        mapping = iterator.next();
                        formatAttrIdToObjMap.put(mapping.getBformatAttr().getFormatAttrId(), mapping.getBformatAttr());
                        formatAttrNameToObjMap.put(mapping.getBformatAttr().getName(), mapping.getBformatAttr());
                    }
                }
                // The master repository is needed below to read each item before deletion when the
                // external function is triggered.
                if(jobTypeCode == EPIMConstants.JOB_TYPE_CODE_DELETE_ALL && isMaster && triggerExternalFunction && masterRepositoryObj == null) {
                    masterRepositoryObj = RepositoryFacade.getInstance().getMasterRepository(repositoryId, bsession);
                }
                final Iterator<Long> itemIdIter = itemIdList.iterator();
                while (itemIdIter.hasNext()) {
                    final Long itemId = itemIdIter.next();
                    final ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                    final SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
                    searchCriteria.add(sCri1);
                    CustomRepositoryItem currentDeleteItem = null;
                    // In the per-item path, code 7 deletes, code 6 delists and every other code, 9
                    // included, applies changedValues.
                    if (jobTypeCode == EPIMConstants.JOB_TYPE_CODE_DELETE_ALL) {
                        // delete
                        getLogger().log(Level.FINE, "deleting master item " + itemId);
                        final BmasterRepositoryItem masterRepItem = new BmasterRepositoryItem();
                        masterRepItem.setItemId(itemId);
                        masterRepItem.setRepositoryId(repositoryId);
                        // The item is read before deletion so the external function gets its
                        // pre-delete state. If the read fails it is logged, currentDeleteItem
                        // stays null and the delete still goes ahead.
                        if(triggerExternalFunction) {
                            //  Get the current version of the item.
                            try {
                                currentDeleteItem = RepositoryDataFacade.getInstance().getItem(itemId, masterRepositoryObj, false, bsession );
                            } catch (final Exception ex) {
                                getLogger().severe("Fail to get the CustomRepositoryItem obj for the itemId " + itemId + " (to be deleted. Exception : " + ex.getMessage());
                                getLogger().severe(ex);
                            }
                        }
                        // The master row goes first. The snapshot, customer, media, saved set,
                        // pending request and link rows for the item follow in the same
                        // transaction.
                        masterRepItem.delete(conn, bsession);
                        final MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repositoryId, bsession);
                        performSnapshotDelete(itemId, mro.getMasterRepository(), bsession, conn);
                        if (itemId != null) {
                            String qry = "delete from B_CUSTOMER_REPOSITORY_ITEM where MASTER_REP_ITEM_ID = " + itemId.longValue();
                            PreparedStatement statement2 = conn.prepareStatement(qry);
                            statement2.execute();
                            statement2.close();
                            // Delete the media mapping if there are any
                            PreparedStatement st = conn.prepareStatement("DELETE FROM B_MEDIA_MAPPING WHERE ITEM_ID = ? and MASTER_REPOSITORY_ID = ?");
                            st.setLong(1, itemId.longValue());
                            st.setLong(2, repositoryId.longValue());
                            st.execute();
                            st.close();

                            // Saved set entries
                            st = conn.prepareStatement("DELETE FROM B_SAVED_SET_ITEM WHERE ITEM_ID = ? ");
                            st.setLong(1, itemId.longValue());
                            st.execute();
                            st.close();
                            // Remove the pending request attributes, details and emptied requests for the item
                            st = conn.prepareStatement("delete from B_PENDING_REQUEST_ATTR where PENDING_REQUEST_DETAIL_ID in (select PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and prd.ITEM_ID=? and pr.REPOSITORY_ID =?)");
                            st.setLong(1, itemId.longValue());
                            st.setLong(2, repositoryId.longValue());
                            st.execute();
                            st.close();
                            st = conn.prepareStatement("delete from B_PENDING_REQUEST_DETAIL where PENDING_REQUEST_DETAIL_ID in (select prd.PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and prd.ITEM_ID=? and pr.REPOSITORY_ID=?)");
                            st.setLong(1, itemId.longValue());
                            st.setLong(2, repositoryId.longValue());
                            st.execute();
                            st.close();
                            // This removes every request in the repository that has no detail rows
                            // left, not only the ones emptied by this item.
                            st = conn.prepareStatement("delete from B_PENDING_REQUEST where PENDING_REQUEST_ID not in (select prd.PENDING_REQUEST_ID from B_PENDING_REQUEST_DETAIL prd) and REPOSITORY_ID=?");
                            st.setLong(1, repositoryId.longValue());
                            st.execute();
                            st.close();
                            // Remove the repository links and properties of the item
                            deleteRepositoryLinksAndPropertiesForItem(itemId, conn);
                        }
                        // Each deleted item is committed on its own. If a later item fails, the
                        // rollback in the outer catch undoes only that item's uncommitted work,
                        // and earlier deletes remain.
                        conn.commit();
                        // This runs only after the commit, so the item is already removed when the
                        // external function is called with the delete code 3.
                        if(triggerExternalFunction) {
                            final int delete = 3;    // Delete Operation
                            // Invoke the custom function
                            cid = new CustomItemId(itemId, null);
                            invokeExternalFunction(mro, cid, delete, currentDeleteItem, bsession);
                        }
                        // This skips the create-or-update trigger at the end of the loop body.
                        continue;
                    } else {
                        // update
                        BmasterRepositoryItem masterRepItem = null;
                        ItemData itemData = null;
                        // masterRepItem and itemData are loaded only for master repositories.
                        if (isMaster) {
                            getLogger().log(Level.FINE, "getting master item details for " + itemId);
                            masterRepItem = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
                            itemData = new ItemData(masterRepItem);
                        }
                        if (jobTypeCode == EPIMConstants.JOB_TYPE_CODE_DELIST_ALL) {
                            // delist
                            getLogger().log(Level.FINE, "setting to delist for master item " + itemId);
                            // Record state 3 is the same value the bulk delist writes.
                            // changedValues is not applied to a delisted item.
                            masterRepItem.setRecordState(new Long(3L));
                        } else {
                            // update all
                            getLogger().log(Level.FINE, "setting to updated values for master item " + itemId);
                            if (changedValues != null) {
                                final Iterator<String> changedValuesIter = changedValues.keySet().iterator();
                                final RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
                                while (changedValuesIter.hasNext()) {
                                    final String changedKey = changedValuesIter.next();
                                    // Keys starting with "F_" are dynamic attributes kept in the
                                    // item's attribute data. Other keys are matched
                                    // case-insensitively against fixed columns, and keys that
                                    // match none are ignored.
                                    if (changedKey.startsWith("F_")) {
                                        // Dynamic attributes: MEDIA values go to the media mapping,
                                        // all other values update the dynamic item data
                                        boolean isMediaField = false;
                                        try {
                                            final String dataTypeStr = repositoryDataFacade.getAttrDataType(repositoryDataFacade.getFormatAttrIdByFname(changedKey), repositoryId);
                                            if (dataTypeStr != null && dataTypeStr.equals("MEDIA")) {
                                                isMediaField = true;
                                                // Media values are keyed by format attribute id and
                                                // passed to saveOrUpdate. The map lives across items
                                                // and gets the same entries for each one, since
                                                // changedValues does not change.
                                                mediaMappingHash.put(EPIMUtility.getFormatAttrIdFromFName(changedKey), changedValues.get(changedKey));
                                            } else {
                                                final String val = changedValues.get(changedKey);
                                                boolean hasCustomClassFlag = false;
                                                if( val != null && val.startsWith("CustomUpdateAllClass=")) {
                                                    hasCustomClassFlag = true;
                                                }
                                                if(!hasCustomClassFlag) {
                                                    itemData.updateElement(changedKey, val);
                                                } else {
                                                    // The function's returned map takes the place of the
                                                    // single value, and each returned key and value is
                                                    // written to the item. When no function object was
                                                    // loaded for the value, the value is stored as
                                                    // given.
                                                    customUpdateAllClassObj = customUpdateAllFunctionObjMap.get(val);
                                                    final String customTriggerFlagStr = customUpdateAllFunctionTriggerOptionMap.get(val); 
                                                    if(customUpdateAllClassObj != null) {
                                                        final BaseCustomUpdateAllFunction customUpdateAllFunction = (BaseCustomUpdateAllFunction)customUpdateAllClassObj;
                                                        // Invoke the function
                                                        final HashMap<String, String> calculatedAttrValMap = customUpdateAllFunction.doCalculation(masterRepositoryObj, formatAttrIdToObjMap, formatAttrNameToObjMap, itemId, changedKey, changedValues, bsession);
                                                        if(calculatedAttrValMap != null) {
                                                            final Iterator<String> iterator = calculatedAttrValMap.keySet().iterator();
                                                            String curChangedKey = null;
                                                            String curChangedVal = null;
                                                            while(iterator.hasNext()) {
                                                                curChangedKey = iterator.next();
                                                                curChangedVal = calculatedAttrValMap.get(curChangedKey);
                                                                itemData.updateElement(curChangedKey, curChangedVal );
                                                            }
                                                        }
                                                    } else {
                                                        itemData.updateElement(changedKey, val);
                                                    }

                                                    // Once any custom function lacks a trigger option of
                                                    // "true", customTriggerOption stays false for the
                                                    // rest of the job, so no later item fires the create
                                                    // or update external function either.
                                                    if(customTriggerFlagStr == null || !  customTriggerFlagStr.equalsIgnoreCase("true") ) {
                                                        customTriggerOption = false;
                                                    }
                                                }
                                            }
                                        } catch (final Exception e) {
                                            // The attribute lookup failed; store the value under the changed key
                                            itemData.addElement(changedKey, changedValues.get(changedKey));
                                        }
                                        // The item id is appended once per non-media dynamic key,
                                        // so it can repeat in changedItemIdList.
                                        if (!isMediaField) {
                                            changedAttrValues.put(changedKey, changedValues.get(changedKey));
                                            changedItemIdList.add(itemId);
                                        }
                                    } else {
                                        if (changedKey.equalsIgnoreCase("hasErrorInd")) {
                                            // These numeric columns are parsed with new Long. A
                                            // non-numeric value throws outside the per-item save
                                            // try, which rolls back the current item and ends the
                                            // job with CatalogException.
                                            masterRepItem.setHasErrorInd(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("hasErrorInd1")) {
                                            masterRepItem.setHasErrorInd1(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("hasErrorInd2")) {
                                            masterRepItem.setHasErrorInd2(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("hasErrorInd3")) {
                                            masterRepItem.setHasErrorInd3(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("hasErrorInd4")) {
                                            masterRepItem.setHasErrorInd4(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("hasErrorInd5")) {
                                            masterRepItem.setHasErrorInd5(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("validationLevelInd")) {
                                            masterRepItem.setValidationLevelInd(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("recordState")) {
                                            masterRepItem.setRecordState(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("messageId")) {
                                            masterRepItem.setMessageId(changedValues.get(changedKey));
                                        }
                                        if (changedKey.equalsIgnoreCase("productionState")) {
                                            masterRepItem.setProductionState(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("stateUpdateMsg")) {
                                            masterRepItem.setStateUpdateMsg(changedValues.get(changedKey));
                                        }
                                        if (changedKey.equalsIgnoreCase("stateUpdateTime")) {
                                            // The supplied value is ignored and the current time
                                            // is stored instead.
                                            masterRepItem.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
                                        }
                                        if (changedKey.equalsIgnoreCase("workflowState")) {
                                            masterRepItem.setWorkflowState(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("syncAction")) {
                                            masterRepItem.setSyncAction(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("syncActionDelete")) {
                                            masterRepItem.setSyncActionDelete(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("transactionId")) {
                                            masterRepItem.setTransactionId(changedValues.get(changedKey));
                                        }
                                        if (changedKey.equalsIgnoreCase("createdBy")) {
                                            masterRepItem.setCreatedBy(new Long(changedValues.get(changedKey)));
                                        }
                                        if (changedKey.equalsIgnoreCase("securityContextValue")) {
                                            masterRepItem.setSecurityContextValue(new Long(changedValues.get(changedKey)));
                                        }
                                    }
                                }
                            }
                            // Attribute data is written back once, after every key has been
                            // applied.
                            masterRepItem.setAttrData(itemData.getItemText());
                        }
                        // A failure saving one item is written to logFileWriter and the loop goes
                        // on. The item is named by its primary key string for master repositories
                        // and by its raw id otherwise.
                        try {
                            getLogger().log(Level.FINE, "saving master item " + itemId);
                            // Both the item and its attributes are stamped with the session user
                            // and the current time.
                            masterRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
                            masterRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
                            masterRepItem.setAttrLastUpdateBy(bsession.getBuser().getUserId());
                            masterRepItem.setAttrLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

                            masterRepItem.setModifyAction("update");

                            cid = masterRepItem.saveOrUpdate(session, conn, bsession, mediaMappingHash);
                            // Snapshot data is refreshed from the saved attribute data so that it
                            // matches the item.
                            final List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(repositoryId, bsession);
                            final MasterDetailObject mdo = repositoryFacade.getMasterDetail(repositoryId, bsession);
                            final ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = getSnapshotKeyValueList(mdo, masterRepItem, bsession);
                            storeSnapshotData(bsession, itemId, repositoryId, snapshotFmtAttrMappingList, masterRepItem.getAttrData(), false, keyValueFmtAttrMappingList);
                        } catch (final CatalogException ce) {
                            String pkStr = "";
                            if(isMaster) {
                                pkStr = BmasterRepositoryItem.getItemPrimaryKeyString(itemId, conn);
                            } else {
                                pkStr = itemId.toString();
                            }
                            logFileWriter.println(" .. Error: Unable to update Item (" + pkStr + ") due to error: " + ce.getNestedMessages());
                        } catch (final Exception e) {
                            String pkStr = "";
                            if(isMaster) {
                                pkStr = BmasterRepositoryItem.getItemPrimaryKeyString(itemId, conn);
                            } else {
                                pkStr = itemId.toString();
                            }
                            logFileWriter.println(" .. Error: Unable to update Item (" + pkStr + ") due to error: " + e.getMessage());
                        }
                        // This commit runs even when the save above failed and was only logged, so
                        // one bad item does not stop the job.
                        conn.commit();
                    }
                    // The create-or-update function, code 1, fires only when the save produced a
                    // history id, triggering was requested and no custom function turned it off.
                    if (cid != null && cid.getItemHistoryId() != null && triggerExternalFunction && customTriggerOption) {
                        final int createOrUpdate = 1;   // Create Or Update Event
                        invokeExternalFunction(masterRepositoryObj, cid, createOrUpdate, null, bsession);
                    }
                }
                // This is the final commit; each item has already committed inside the loop.
                conn.commit();
            } catch (final Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                try {
                    if (conn != null) {
                        // Only the current item's uncommitted work is rolled back.
                        conn.rollback();
                    }
                } catch (final Exception e1) {
                }
                final Object[] vargs = new Object[0];
                throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsession);
            } finally {
                // A close failure is thrown as a CatalogException, which replaces any exception
                // already leaving the try block.
                try {
                    if (chSession != null) {
                        chSession.closeIfLocal();
                    }
                } catch (final Exception e) {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                    final Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsession);
                }
                try {
                    if (customConnection != null) {
                        customConnection.closeIfLocal();
                    } else if (conn != null) {
                        conn.close();
                    }
                } catch (final Exception e) {
                    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                    final Object[] vargs = new Object[0];
                    throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsession);
                }
            }

            getLogger().log(Level.FINE, "Exit");
            return true;
        }
    }

	/**
	 * Returns the master repository name for the given repository ID.
	 *
	 * @param repositoryId  the repository ID
	 * @param bsession      the user session
	 * @param session       Hibernate session (not used)
	 * @return the repository name, or empty string if not found
	 * @throws Exception if an error occurs
	 */
	private String getMasterRepositoryName(Long repositoryId, Bsession bsession, Session session) throws Exception {

		String returnName = "";

		// A null repositoryId throws here before any lookup.
		getLogger().log(Level.FINE, new StringBuilder("Enter - repositoryId: ").append(repositoryId.intValue()).toString());

		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		// The session argument is not passed on. If no repository is found, the result is an empty
		// string, not null.
		BmasterRepository masterRep = repositoryFacade.getMasterRepositoryLite(repositoryId, bsession);

		if (masterRep != null) {
			returnName = masterRep.getName();
		}

		getLogger().log(Level.FINE, "Exit");

		return returnName;
	}

	/**
	 * Updates the items selected by the given query in a master repository
	 * through bulk updates, storing job history and writing a process log.
	 *
	 * @param updateAllHistoryVO    the job history VO for tracking progress
	 * @param repositoryId          the master repository ID
	 * @param repositoryType        the repository type
	 * @param changedValues         map of attribute names to new values
	 * @param jobId                 the job ID
	 * @param jobTypeCode           the job type code
	 * @param selectQuery           SQL query to select item IDs
	 * @param logFileWriter         writer for the process log
	 * @param triggerExternalFunction whether to trigger external function processing
	 * @param bsession              the user session
	 * @return true if the process was aborted, false otherwise
	 * @throws CatalogException if an error occurs
	 */
	public boolean updateItemsByAPI(BjobHistory updateAllHistoryVO, Long repositoryId, int repositoryType, HashMap<String, String> changedValues, Long jobId, int jobTypeCode, String selectQuery, PrintWriter logFileWriter, boolean triggerExternalFunction, Bsession bsession) throws CatalogException {

		getLogger().log(Level.FINE, "Enter");
		getLogger().log(Level.FINE, new StringBuilder("updateItemsByAPI: started repositoryId=").append(repositoryId).append(" repositoryType=").append(repositoryType).append(" jobId=").append(jobId).append(" jobTypeCode=").append(jobTypeCode).toString());

		boolean abortFlag = false;

		Connection conn1 = null;

		try {

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repositoryId, bsession);

			// The setting must parse as a number; otherwise the outer catch turns the error into a
			// CatalogException. A value of 0 makes the modulo in the loop throw, which also ends
			// the job that way. Only the upper bound is capped.
			int rowsPerCommit = new Long(envMgr.getConfigProperty("dsn.syncData.rows.per.commit")).intValue();

			// Cap bulk operation size at 1000
			if (rowsPerCommit > 1000) {
				rowsPerCommit = 1000;
			}

			conn1 = DataAccessManager.getDataSource().getConnection();
			// This connection is used only to read the item IDs. No commit is issued on it, and it
			// is closed in the finally block.
			conn1.setAutoCommit(false);

			if (DataAccessHelper.isSQLServer) {
				// Under read uncommitted, the item ID query takes no shared locks, so it does not
				// wait on rows locked by other transactions.
				conn1.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}

			// Read item list
			Statement st = conn1.createStatement();
			ResultSet rs = st.executeQuery(selectQuery);

			List<Long> itemIdList = new ArrayList<Long>();

			while (rs.next()) {
				// The first column of selectQuery must be the item ID. A SQL NULL is read as 0.
				long itemId = rs.getLong(1);
				itemIdList.add(new Long(itemId));
			}

			rs.close();
			st.close();

			getLogger().log(Level.FINE, new StringBuilder("item count =").append(itemIdList.size()).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total items to be updated: ").append(itemIdList.size()).toString());

			HistoryFacade historyFacade = HistoryFacade.getNewInstance();
			// The total is stored before any batch runs so progress can be shown against it. The
			// object returned by storeJobHistory replaces the local one, and later stores build on
			// it.
			updateAllHistoryVO.setTotalItems(new Long(itemIdList.size()));
			updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

			ItemBulkFacade ibf = new ItemBulkFacade();
			java.util.HashMap<String, Object> snapshotDataMap = new HashMap<String, Object>();

			// The changed values are converted once and reused for every batch.
			snapshotDataMap = ibf.convertToSnapshotObjects(repositoryId, changedValues, bsession);

			int totalRows = 0;
			int totalErrors = 0;

			ArrayList<Long> itemList = new ArrayList<Long>();
			Iterator<Long> it = itemIdList.iterator();

			// Items are flushed in batches of rowsPerCommit. For 2500 items at 1000, two full
			// batches go out inside the loop and the remaining 500 go out after it. An abort takes
			// effect at the next loop check, so items not yet read are never touched.
			while (it.hasNext() && !abortFlag) {

				Long itemIdNumber = it.next();
				// Add to list of items to complete a bulk item update
				itemList.add(itemIdNumber);
				totalRows++;

				// commit batch and renew item id list
				if (totalRows % rowsPerCommit == 0) {

					try {
						getLogger().log(Level.FINE, "bulk update items");

						ibf.updateItemsBulk(repositoryId, mro.getMasterRepository().getName(), itemList, changedValues, snapshotDataMap, triggerExternalFunction, bsession);

						getLogger().log(Level.FINE, "update job history");
						// The abort request is read only after each full batch. A job smaller than
						// rowsPerCommit is never checked and always runs to the end.
						int status = getUpdateAllStatus(updateAllHistoryVO.getJobHistoryId(), null);

						if (status == EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT.intValue()) {
							abortFlag = true;
						}

						updateAllHistoryVO.setProcessingCount(new Long(totalRows));
						updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

						logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Processed ").append(totalRows).append(" items.").toString());
					} catch (Exception ee) {
						// A failed full batch always holds exactly rowsPerCommit items, so the
						// whole batch is counted as errors. Any exception in this block counts,
						// including one from the history store after the bulk update has run.
						totalErrors += rowsPerCommit;
						getLogger().log(Level.SEVERE, new StringBuilder("bulk update failed for these items:").append(StringUtils.convertListToString(itemList)).toString());
						getLogger().log(Level.SEVERE, ee.getMessage());
					} finally {
						// Clearing in finally keeps a failed batch from being resent with the next
						// one.
						itemList.clear();
					}

				}

			} // end loop rows

			// Last batch of item id list
			if (itemList.isEmpty() == false) {

				if (abortFlag == false) {
					try {
						getLogger().log(Level.FINE, "bulk update items");

						ibf.updateItemsBulk(repositoryId, mro.getMasterRepository().getName(), itemList, changedValues, snapshotDataMap, triggerExternalFunction, bsession);

						getLogger().log(Level.FINE, "update job history");
						// The processing count for this last batch is stored only by the final
						// history update below.
						logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Processed ").append(totalRows).append(" items.").toString());
					} catch (Exception ee) {
						totalErrors += itemList.size();
						getLogger().log(Level.SEVERE, new StringBuilder("bulk update failed for these items:").append(StringUtils.convertListToString(itemList)).toString());
						getLogger().log(Level.SEVERE, ee.getMessage());
					} finally {
						itemList.clear();
					}
				}

			}

			// With 2500 items, 1000 per commit and the second batch failing, this stores 1500
			// updates, 1000 errors and 2500 processed. After an abort, totalRows covers only the
			// items read before the stop, while totalItems keeps the full count.
			updateAllHistoryVO.setNumUpdates(new Long(totalRows - totalErrors));
			updateAllHistoryVO.setProcessingCount(new Long(totalRows));
			updateAllHistoryVO.setNumErrors(new Long(totalErrors));

			updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Updates:").append(totalRows - totalErrors).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Errors:").append(totalErrors).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Records Processed:").append(totalRows).toString());

		} catch (Exception e) {
			// The failure goes to the process log before the rethrow. Counts gathered so far are
			// not stored to job history on this path.
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Process failed:").append(e.getMessage()).toString());
			getLogger().log(Level.SEVERE, e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsession);
		} finally {

			// close the connection
			if (conn1 != null) {
				try {
					// A failure while closing is ignored so it cannot replace the result or the
					// CatalogException already thrown.
					conn1.close();
				} catch (Exception e) {
				}
			}

		}

		getLogger().log(Level.FINE, "Exit");

		return abortFlag;
	}

	/**
	 * Deletes the items selected by the given query from a master repository
	 * through bulk deletes, storing job history and writing a process log.
	 *
	 * @param updateAllHistoryVO    the job history VO for tracking progress
	 * @param repositoryId          the master repository ID
	 * @param jobId                 the job ID
	 * @param selectQuery           SQL query to select item IDs
	 * @param logFileWriter         writer for the process log
	 * @param triggerExternalFunction whether to trigger external function processing
	 * @param bsession              the user session
	 * @return true if the process was aborted, false otherwise
	 * @throws CatalogException if an error occurs
	 */
	public boolean deleteItemsByAPI(BjobHistory updateAllHistoryVO, Long repositoryId, Long jobId, String selectQuery, PrintWriter logFileWriter, boolean triggerExternalFunction, Bsession bsession) throws CatalogException {

		getLogger().log(Level.FINE, "Enter");
		getLogger().log(Level.FINE, new StringBuilder("deleteItemsByAPI: started repositoryId=").append(repositoryId).append(" jobId=").append(jobId).toString());

		boolean abortFlag = false;

		Connection conn1 = null;

		try {

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repositoryId, bsession);

			// Same batch size rule as the update: a non-numeric value fails the job, 0 makes the
			// modulo throw, and values above 1000 are capped.
			int rowsPerCommit = new Long(envMgr.getConfigProperty("dsn.syncData.rows.per.commit")).intValue();

			// Cap bulk operation size at 1000
			if (rowsPerCommit > 1000) {
				rowsPerCommit = 1000;
			}

			conn1 = DataAccessManager.getDataSource().getConnection();
			conn1.setAutoCommit(false);

			if (DataAccessHelper.isSQLServer) {
				conn1.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}

			// Read item list
			Statement st = conn1.createStatement();
			ResultSet rs = st.executeQuery(selectQuery);

			List<Long> itemIdList = new ArrayList<Long>();

			while (rs.next()) {
				long itemId = rs.getLong(1);
				itemIdList.add(new Long(itemId));
			}

			rs.close();
			st.close();

			getLogger().log(Level.FINE, new StringBuilder("item count =").append(itemIdList.size()).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total items to be deleted: ").append(itemIdList.size()).toString());

			HistoryFacade historyFacade = HistoryFacade.getNewInstance();
			updateAllHistoryVO.setTotalItems(new Long(itemIdList.size()));
			updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

			ItemBulkFacade ibf = new ItemBulkFacade();

			int totalRows = 0;
			int totalErrors = 0;

			ArrayList<Long> itemList = new ArrayList<Long>();
			Iterator<Long> it = itemIdList.iterator();

			while (it.hasNext() && !abortFlag) {

				Long itemIdNumber = it.next();
				// Add to list of items to complete a bulk item delete
				itemList.add(itemIdNumber);
				totalRows++;

				// commit batch and renew item id list
				if (totalRows % rowsPerCommit == 0) {

					try {
						getLogger().log(Level.FINE, "bulk delete items");

						// Call EPIM bulk delete API
						ibf.deleteItemsBulk(repositoryId, mro.getMasterRepository().getName(), itemList, triggerExternalFunction, bsession);
						getLogger().log(Level.FINE, "update job history");

						int status = getUpdateAllStatus(updateAllHistoryVO.getJobHistoryId(), null);

						if (status == EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT.intValue()) {
							abortFlag = true;
						}

						updateAllHistoryVO.setProcessingCount(new Long(totalRows));
						updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

						logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Processed ").append(totalRows).append(" items.").toString());
					} catch (Exception ee) {
						// As in the update, a failed full batch counts as rowsPerCommit errors,
						// even if the deletes succeeded and only the history store failed.
						totalErrors += rowsPerCommit;
						getLogger().log(Level.SEVERE, new StringBuilder("bulk delete failed for these items:").append(StringUtils.convertListToString(itemList)).toString());
						getLogger().log(Level.SEVERE, ee.getMessage());
					} finally {
						itemList.clear();
					}
				}

			} // end loop rows

			// Last batch of item id list
			if (itemList.isEmpty() == false) {

				if (abortFlag == false) {
					try {
						getLogger().log(Level.FINE, "bulk delete items");

						// Call EPIM bulk delete API
						ibf.deleteItemsBulk(repositoryId, mro.getMasterRepository().getName(), itemList, triggerExternalFunction, bsession);

						getLogger().log(Level.FINE, "update job history");
						logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Processed ").append(totalRows).append(" items.").toString());
					} catch (Exception ee) {
						totalErrors += itemList.size();
						getLogger().log(Level.SEVERE, new StringBuilder("bulk delete failed for these items:").append(StringUtils.convertListToString(itemList)).toString());
						getLogger().log(Level.SEVERE, ee.getMessage());
					} finally {
						itemList.clear();
					}
				}
			}

			// With 2500 items, 1000 per commit and one failed batch, this stores 1500 deleted,
			// 1000 errors and 2500 processed.
			updateAllHistoryVO.setNumUpdates(new Long(totalRows - totalErrors));
			updateAllHistoryVO.setProcessingCount(new Long(totalRows));
			updateAllHistoryVO.setNumErrors(new Long(totalErrors));

			updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsession);

			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Deleted:").append(totalRows - totalErrors).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Errors:").append(totalErrors).toString());
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Total Number of Records Processed:").append(totalRows).toString());

		} catch (Exception e) {
			logFileWriter.println(new StringBuilder(String.valueOf(LoggerUtility.getCurrentDatetime())).append(" Process failed:").append(e.getMessage()).toString());
			getLogger().log(Level.SEVERE, e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsession);
		} finally {

			// close the connection
			if (conn1 != null) {
				try {
					conn1.close();
				} catch (Exception e) {
				}
			}

		}

		getLogger().log(Level.FINE, "Exit");

		return abortFlag;
	}

	/**
	 * Returns the value of the item attribute with the specified name.
	 *
	 * @param fName     the attribute name to search for
	 * @param itemAttrs list of JDOM item attribute elements
	 * @return the attribute value string, or null if not found
	 * @throws Exception if an error occurs
	 */
	private static String getItemAttrValue(String fName, List<Element> itemAttrs) throws Exception {

		String value = null;
		boolean found = false;
		Iterator<Element> attrIter = itemAttrs.iterator();

		while (attrIter.hasNext() && !found) {

			Element itemAttr = attrIter.next();
			String attrName = itemAttr.getName();

			// Names match without regard to case, and only the first match is used. Null means no
			// element had the name.
			if (attrName.equalsIgnoreCase(fName)) {
				found = true;
				value = itemAttr.getValue();

				// Truncate values to 4000 characters on databases other than SQL Server
				if (!DataAccessHelper.isSQLServer) {

					// Values are cut to the first 4000 characters except on SQL Server. A
					// 5000-character value keeps characters 0 through 3999.
					if (value.length() > 4000) {
						value = value.substring(0, 4000);
					}

				}

			}

		}

		return value;
	}

	/**
	 * Update items with the filter applied.
	 * 
	 * @param updateAllHistoryVO
	 * @param masterRepositoryId
	 * @param masterRepositoryType
	 * @param changedValues
	 * @param jobId			may be null
	 * @return				true if update job was aborted
	 * @throws CatalogException
	 */
    public boolean updateItemsApplyToAll(
    		BjobHistory updateAllHistoryVO,
    		Long masterRepositoryId, int masterRepositoryType,
    		HashMap<String,String> changedValues,
    		Long jobId,
    		Long filterId, 
    		String additionalWhereClause,
    		int jobTypeCode,
            Bsession bsess
    )throws CatalogException {
		getLogger().log(Level.FINE, "updateItemsApplyToAll: started repositoryId=" + masterRepositoryId
				+ " repositoryType=" + masterRepositoryType
				+ " jobId=" + jobId + " jobTypeCode=" + jobTypeCode
				);
        Transaction trx = null;
        getLogger().log(Level.FINE, "Enter");
        String query = "SELECT ITEM_ID, " +
                "RECORD_STATE, " +
                "PRODUCTION_STATE, " +
                "WORKFLOW_STATE, " +
                "ITEM_ACTION_STATUS, " +
                "PUBLICATION_STATUS, " +
                "SUBSCRIBER_STATE, " +
                "RECIPIENT_STATE1, " +
                "RECIPIENT_STATE1, " +
                "DMD_ITEM_ACTION_STATUS, " +
                "DMD_PUBLICATION_STATUS, " +
                "DMD_SUBSCRIBER_STATE, " +
                "DMD_RECIPIENT_STATE1, " +
                "DMD_RECIPIENT_STATE1 " + 
                "FROM ";
		
		boolean abortFlag = false;
		String formatTypeCode = null;	
		BaseCatalog baseCatalog = null;
		
		HashMap<String,String> changedAttrValues = new HashMap<String,String>();
		ArrayList<Long> changedItemIdList = new ArrayList<Long>();
		HashMap<Long, Object> mediaMappingHash = new HashMap<Long, Object>();
		
        CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");
         CustomDbConnection customConnection = null;
		try {
        	customConnection = new CustomDbConnection();
        	Connection conn = customConnection.getConnection();
                chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
            trx = session.beginTransaction();

			BmasterRepository bMasterRepository = null;
	        boolean isMaster = true; 
	        query = query + "B_MASTER_REPOSITORY_ITEM where repository_ID = ";
			getLogger().log(Level.FINE, "getting master repository: repositoryId=" + masterRepositoryId);
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			bMasterRepository = repositoryFacade.getMasterRepositoryLite(masterRepositoryId, bsess);
            isMaster = true;

			query = query + masterRepositoryId.intValue();
            
            getLogger().log(Level.FINE, "getting profile ");
            boolean repoTypeMaster = true;
            if (masterRepositoryType == 1) repoTypeMaster = false;

			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
            Bprofile bProfile = repositoryDataFacade.getProfile(masterRepositoryId, repoTypeMaster, bsess);
            getLogger().log(Level.FINE, "profileId = " + bProfile.getProfileId());
            formatTypeCode = bProfile.getFormatTypeCode();
    		baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsess);            
            BuserPreference userPreference = null;
	            
	        //get filter object from filter Id
	        
			if (filterId != null) {
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				SearchCriteria mySearchCriteria = new SearchCriteria("userPreferenceId", "=", filterId);
				searchCriteria.add(mySearchCriteria);
				ArrayList<SortCriteria> sortCriteria = new ArrayList<SortCriteria>();
				@SuppressWarnings("unchecked")
				List<BuserPreference> userPreferenceList = (List<BuserPreference>) DataAccessHelper.executeQuery(bsess, session, new BuserPreference(), searchCriteria, sortCriteria);
				if (userPreferenceList.size() == 1)	{
					userPreference = userPreferenceList.get(0);
	
					searchCriteria = new ArrayList<SearchCriteria>();
					mySearchCriteria = new SearchCriteria("buserPreference.userPreferenceId", "=", filterId);
					searchCriteria.add(mySearchCriteria);						
		
					// Add the list of repository filters to the user preference within a
					// Hibernate transaction.
					@SuppressWarnings("unchecked")
					List<BrepositoryFilter> repositoryFilterList = (List<BrepositoryFilter>) DataAccessHelper.executeQuery(bsess, session, new BrepositoryFilter(), searchCriteria, sortCriteria);
					if (repositoryFilterList.size() > 0) {
						Set<BrepositoryFilter> repositoryFilterSet = new HashSet<BrepositoryFilter>();
						repositoryFilterSet.addAll(repositoryFilterList);
						userPreference.setBrepositoryFilters(repositoryFilterSet);
					}
				}
			}		            
	            
            String whereClause = repositoryDataFacade.getWhereClauseForUpdateAll(userPreference, bProfile.getProfileId(), additionalWhereClause, new MasterRepositoryObject(bMasterRepository), bsess);

	        if (whereClause != null) {
				query = query + whereClause;
		    }
            
	        PreparedStatement st = null;
	    	ResultSet rs = null;
	        getLogger().log(Level.FINE, "execute query: " + query);
	        st = conn.prepareStatement(query);
	        
			rs = st.executeQuery();
			ArrayList<Long> itemIdList = new ArrayList<Long>();
			while (rs.next()) {
				CustomRepositoryItem item = new CustomRepositoryItem(isMaster);
				item.setItemId(new Long(rs.getLong("ITEM_ID")));
				item.setRecordState(new Long(rs.getLong("RECORD_STATE")));
				item.setProductionState(new Long(rs.getLong("PRODUCTION_STATE")));
				item.setWorkflowState(new Long(rs.getLong("WORKFLOW_STATE")));
				
				// ensure item editable state is accurate
				baseCatalog.setItemEditableState(item, bMasterRepository, fmtAttrManager.getFormatAttrIdMap(bProfile.getProfileId(),
						(Long)null));
				
				boolean addToList = false;
				
				switch (jobTypeCode) {
				case 5:   	addToList = item.getIsEditable(); break;
				case 6:		addToList = item.isDelistable(); break;
				case 7:		addToList = item.isDeletable(); break;
				case 9:	    addToList = item.isStateEditable(); break;
				case 29:	addToList = item.getIsEditable(); break;
				}
				
				if (addToList) {
					getLogger().log(Level.FINE, "adding item to list for update " + item.getItemId());
					itemIdList.add(item.getItemId());
				}
			}
			rs.close();
			st.close();
            
			
			getLogger().log(Level.FINE, "item count =" + itemIdList.size());
			HistoryFacade historyFacade = HistoryFacade.getNewInstance();
			updateAllHistoryVO.setTotalItems(new Long(itemIdList.size()));
			updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsess);
				
			int rowsPerCommit = new Long(envMgr.getConfigProperty("dsn.syncData.rows.per.commit")).intValue();
			
			int totalRows = 0;
			int rowCount = 0;
			
			Iterator<Long> itemIdIter = itemIdList.iterator();
			while (itemIdIter.hasNext() && !abortFlag) {
				rowCount++;
				totalRows++;
				
				Long itemId = itemIdIter.next();
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				SearchCriteria sCri1 = new SearchCriteria(
						   "itemId",
                           "=",
                           itemId
                   );
				searchCriteria.add(sCri1);
				
				
				if (jobTypeCode != EPIMConstants.JOB_TYPE_CODE_DELETE_ALL) {

					BmasterRepositoryItem masterRepItem = null;
					ItemData itemData = null;
			        getLogger().log(Level.FINE, "getting master item details for " + itemId);
					masterRepItem = BmasterRepositoryItem.getItem(bsess, searchCriteria, true);
					itemData = new ItemData(masterRepItem);
					
					if (jobTypeCode == EPIMConstants.JOB_TYPE_CODE_DELIST_ALL) {
				        getLogger().log(Level.FINE, "setting to delist for master item " + itemId);
				        masterRepItem.setRecordState(new Long(3L));
					} else {
				        getLogger().log(Level.FINE, "setting to updated values for master item " + itemId);
						if (changedValues != null) {
							Iterator<String> changedValuesIter = changedValues.keySet().iterator();
							while (changedValuesIter.hasNext()) {
								String changedKey = changedValuesIter.next();
								if (changedKey.startsWith("F_")) {
									
									try {
										String dataTypeStr = repositoryDataFacade.getAttrDataType(repositoryDataFacade.getFormatAttrIdByFname(changedKey), masterRepositoryId);
										if (dataTypeStr != null && dataTypeStr.equals("MEDIA"))
											mediaMappingHash.put(EPIMUtility.getFormatAttrIdFromFName(changedKey), changedValues.get(changedKey));
										else
											itemData.updateElement(changedKey, changedValues.get(changedKey));
									} catch (Exception e)
									{
										itemData.addElement(changedKey, changedValues.get(changedKey));
									}
									changedAttrValues.put(changedKey, changedValues.get(changedKey));
									changedItemIdList.add(itemId);
									continue;
								}
	
								if (changedKey.equalsIgnoreCase("hasErrorInd")) {
									masterRepItem.setHasErrorInd(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("recordState")) {
									masterRepItem.setRecordState(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("messageId")) {
									masterRepItem.setMessageId(changedValues.get(changedKey));
								}
								if (changedKey.equalsIgnoreCase("productionState")) {
									masterRepItem.setProductionState(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("stateUpdateMsg")) {
									masterRepItem.setStateUpdateMsg(changedValues.get(changedKey));
								}
								if (changedKey.equalsIgnoreCase("stateUpdateTime")) {
									masterRepItem.setStateUpdateTime(new java.sql.Timestamp(System.currentTimeMillis()));
								}
								if (changedKey.equalsIgnoreCase("workflowState")) {
									masterRepItem.setWorkflowState(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("syncAction")) {
									masterRepItem.setSyncAction(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("syncActionDelete")) {
									masterRepItem.setSyncActionDelete(new Long(changedValues.get(changedKey)));
								}
								if (changedKey.equalsIgnoreCase("transactionId")) {
									masterRepItem.setTransactionId(changedValues.get(changedKey));
								}
							}
						}
						masterRepItem.setAttrData(itemData.getItemText());
					}

			        if (isMaster) {
			        	//store item
			        	getLogger().log(Level.FINE, "saving master item " + itemId);
			        	masterRepItem.setLastUpdateBy(bsess.getBuser().getUserId());
						masterRepItem.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));						
			        	masterRepItem.saveOrUpdate(session, conn, bsess, mediaMappingHash);	
					}
				} else {
			        getLogger().log(Level.FINE, "deleting master item " + itemId);
			        BmasterRepositoryItem masterRepItem = new BmasterRepositoryItem();
			        masterRepItem.setItemId(itemId);
			        masterRepItem.setRepositoryId(masterRepositoryId);
			        masterRepItem.delete(conn, bsess);
			        
					// Also delete any customerRepositoryItem..
					if (itemId != null) {
						String qry = "delete from B_CUSTOMER_REPOSITORY_ITEM where MASTER_REP_ITEM_ID = " + itemId.longValue();
						PreparedStatement statement2 = conn.prepareStatement(qry);
						statement2.execute();
						statement2.close();
					}
				}

				
				
				if (rowCount == rowsPerCommit) {
					//get status
					getLogger().log(Level.FINE, "update job history");
					int status = getUpdateAllStatus(updateAllHistoryVO.getJobHistoryId(), session);
					if (status == EPIMConstants.UPDATE_ALL_JOB_ABORT_ATTEMPT.intValue()) {
						abortFlag = true;
					}
					
					updateAllHistoryVO.setProcessingCount(new Long(totalRows));
					updateAllHistoryVO = historyFacade.storeJobHistory(updateAllHistoryVO, bsess);
					rowCount = 0;	//reset
					
					trx.commit();
					trx = session.beginTransaction();
				}
			}
			
            updateAllHistoryVO.setNumUpdates(updateAllHistoryVO.getTotalItems());
            trx.commit();

            conn.commit();
        } catch (Exception e) {
		    getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
            		try {
            			DataAccessHelper.handleSessionException(trx);
                    } catch (Exception ee)
                    {
            			getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
                    }
            		if (customConnection.getConnection() != null)
                        customConnection.getConnection().rollback();
            } catch (Exception e1)
            {            	
            }
			Object[] vargs = {};
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsess);
        } finally {
            try {
            	
            	if (chSession != null) chSession.closeIfLocal();
            	
            } catch (Exception e) {
        		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    			Object[] vargs = {};
    			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, e, bsess);
            }
            try {
            	if (customConnection != null) customConnection.closeIfLocal();
            } catch (Exception e) {
            }
        }
        getLogger().log(Level.FINE, "Exit");

 		return abortFlag;
	}

	private static int getUpdateAllStatus(Long updateAllHistoryId, Session session) throws Exception {
			String sql = "";

			sql = "select status from B_JOB_HISTORY where JOB_HISTORY_ID = ?";
			CustomDbConnection customConnection = null;
			try {
	        	customConnection = new CustomDbConnection();
	        	Connection conn = customConnection.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql);
				stmt.setLong(1, updateAllHistoryId);
				ResultSet rs = stmt.executeQuery();
				int status;
				rs.next();
				status = rs.getInt(1);
				rs.close();
				stmt.close();
				return status;
			} catch (Exception e) {
				throw e;
			} finally {
				try {
					if (customConnection != null) customConnection.closeIfLocal();
				} catch (Exception e) {
				}
			}
	}	

	/**
	 * Writes status changes for master repository items only. When fmtAttrChanges is non-null, the
	 * attribute values are also merged into the stored attribute data and saved in full. Otherwise
	 * only the status is updated. For other items nothing is written, but the commit and event
	 * handling still run.
	 */
	public CustomRepositoryItem updateItemStatus(CustomRepositoryItem item, HashMap<Long, String> fmtAttrChanges, Bsession bsession) throws CatalogException {
		BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();

		String formatTypeCode = null;
		HashMap<Long, Object> mediaMappingHash = new HashMap<Long, Object>();
		CustomDbConnection customConnection = null;
		Connection conn = null;
		Connection directConn = null;
		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter");
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			if (item.getProfileId() == null) {
				Bprofile bProfile = repositoryDataFacade.getProfile(item.getRepositoryId(), item.getIsMasterRepItem(), bsession);
				formatTypeCode = bProfile.getFormatTypeCode();
				item.setProfileId(bProfile.getProfileId());
			} else if (formatTypeCode == null) {
				formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(item.getProfileId(), bsession);
			}

			// On databases other than SQL Server a separate DriverManager connection replaces the
			// pooled one for all writes below. directConn keeps it so the finally block can close
			// it, while the pooled connection is still released through closeIfLocal.
			if (!DataAccessHelper.isSQLServer) {
				String url = DataAccessManager.getUrl();
				String username = DataAccessManager.getUser();
				String password = DataAccessManager.getPassword();

				conn = DriverManager.getConnection(url, username, password);
				directConn = conn;
			} else
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

			// Auto-commit is off so the item write and its history commit or roll back together at
			// the single commit below.
			conn.setAutoCommit(false);

			Long itemHistoryId = null;
			CustomItemId cid = null;

			if (item.getIsMasterRepItem()) {
				// Assign the ID fields of the current update item
				mRepItem = RepositoryItemFacade.setMRepItemStatusFields(mRepItem, item, bsession);

				if (fmtAttrChanges != null) {
					String attrData = retrieveAttrData(bsession, session, mRepItem, conn);

					mRepItem.setAttrData(attrData);

					ItemData itemData = new ItemData(mRepItem);

					Iterator<Long> changesIter = fmtAttrChanges.keySet().iterator();
					while (changesIter.hasNext()) {
						Long fmtAttrId = changesIter.next();
						String newValue = fmtAttrChanges.get(fmtAttrId);

						String dataTypeStr = repositoryDataFacade.getAttrDataType(fmtAttrId, item.getRepositoryId());

						//media type attributes should use media id
						if(dataTypeStr!=null && dataTypeStr.equals("MEDIA")){
							// A non-empty MEDIA value must parse as a Long media id. It is moved
							// into mediaMappingHash and the attribute element is stored as null.
							// An empty value is stored unchanged. A non-numeric value throws,
							// which ends in the outer catch and a rollback.
							if (newValue.length()!=0){
								mediaMappingHash.put(fmtAttrId, new Long(newValue));
								newValue = null;
							}
						}

						// updateElement throwing is taken to mean the element does not exist yet,
						// so it is added instead. Element names are "F_" plus the attribute id,
						// e.g. id 42 gives "F_42".
						try {
							itemData.updateElement("F_" + fmtAttrId.intValue(), newValue);
						} catch (Exception e) {
							itemData.addElement("F_" + fmtAttrId.intValue(), newValue);
						}
					}

					mRepItem.setAttrData(itemData.getItemText());

					getLogger().fine("update all for master repository item:" + item.getItemId());

					cid = mRepItem.saveOrUpdate(session, conn, bsession, mediaMappingHash);
				} else {
					getLogger().fine("update status for master repository item:" + item.getItemId());

					itemHistoryId = mRepItem.updateStatus(conn, bsession.getBuser());
				}
			}

			// This commit happens before the external function is invoked. A later failure in the
			// event handling reaches the catch, but the item update is already committed.
			conn.commit();

			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterDetailObject mro = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
			if (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile())) {
				getLogger().info("Case 1 :The value of (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile() in updateItemStatus() is - "+ envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()));
				// cid is still null on the status-only path and for non-master items. In that case
				// it is built from the item id and the history id, which is null for non-master
				// items. Otherwise the history id comes from what saveOrUpdate returned.
				if (cid == null) {
					cid = new CustomItemId(item.getItemId(), itemHistoryId);
				} else {
					itemHistoryId = cid.getItemHistoryId();
				}
					repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession).getMasterRepository().getName();

					getLogger().log(Level.INFO, "invokeExternalFunction: ItemId = " + mRepItem.getItemId() + " HistoryId = " + itemHistoryId);

					MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
					boolean syncFunctionCalled = invokeExternalFunction(masterRepObj, cid, 5, null, bsession);

					getLogger().log(Level.INFO, "invokeExternalFunction: syncFunctionCalled = " + syncFunctionCalled );

			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try{
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
		}finally{
			// Each resource is closed in its own try so a failure closing one does not leave the
			// others open.
			try {
				if (directConn != null)
					directConn.close();
			} catch (Exception ex) {

				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ex) {

				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception ex) {

				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
		}

		// This runs outside the try, so an exception here reaches the caller. formatTypeCode is
		// null if the failure happened before it was resolved.
		BaseCatalog catalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
		catalog.setStatusStrings(item, bsession);

		getLogger().log(Level.FINE, "Exit");
		return item;

	}

	/**
	 * Copies the status and indicator fields from item. It stamps the session user, the current
	 * time and the "status change" action, then returns the same mRepItem it was given.
	 */
	private static BmasterRepositoryItem setMRepItemStatusFields(BmasterRepositoryItem mRepItem, CustomRepositoryItem item, Bsession bsession) {
		mRepItem.setItemId(item.getItemId());
		mRepItem.setSecurityContextValue(item.getSecurityContextValue());
		mRepItem.setCreatedBy(new Long(item.getCreatedBy()));
		mRepItem.setGlobalInd(new Long(item.getGlobalInd()));
		mRepItem.setOverallErrorInd(item.getOverallErrorInd());
		mRepItem.setRepositoryId(item.getRepositoryId());
		mRepItem.setHasErrorInd(item.getHasErrorInd());
		mRepItem.setHasErrorInd1(item.getHasErrorInd1());
		mRepItem.setHasErrorInd2(item.getHasErrorInd2());
		mRepItem.setHasErrorInd3(item.getHasErrorInd3());
		mRepItem.setHasErrorInd4(item.getHasErrorInd4());
		mRepItem.setHasErrorInd5(item.getHasErrorInd5());
		mRepItem.setValidationLevelInd(item.getValidationLevelInd());
		mRepItem.setSecurityContextValue(item.getSecurityContextValue());
		mRepItem.setIsDuplicate(item.getIsDuplicate());
		mRepItem.setRecordState(item.getRecordState());
		mRepItem.setMessageId(item.getMessageId());
		mRepItem.setProductionState(item.getProductionState());
		mRepItem.setWorkflowState(item.getWorkflowState());
		mRepItem.setSyncAction(item.getSyncAction());
		mRepItem.setTransactionId(item.getTransactionId());
		mRepItem.setStateUpdateMsg(item.getStateUpdateMsg());
		mRepItem.setStateUpdateTime(item.getStateUpdateTime());
		mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
		mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
		mRepItem.setModifyAction("status change");

		return mRepItem;
	}

	//***TAKES THE PROFILE AND CATALOG FROM THE CALLER - SAVING THOSE DB CALLS
	public CustomRepositoryItem updateItemStatus(CustomRepositoryItem item, Bprofile profile, BaseCatalog baseCatalog, Bsession bsession)
			throws CatalogException
	{
		BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
		CustomDbConnection customConnection = null;
		Connection conn = null;

		try
		{
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			if (item.getProfileId() == null)
			{
				item.setProfileId(profile.getProfileId());
			}
			getLogger().fine("update status for master repository item:" + item.getItemId());

			//assign the id fields of the current update item
			mRepItem.setItemId(item.getItemId());
			mRepItem.setCreatedBy(new Long(item.getCreatedBy()));
			mRepItem.setRepositoryId(item.getRepositoryId());
			mRepItem.setHasErrorInd(item.getHasErrorInd());
			mRepItem.setHasErrorInd1(item.getHasErrorInd1());
			mRepItem.setHasErrorInd2(item.getHasErrorInd2());
			mRepItem.setHasErrorInd3(item.getHasErrorInd3());
			mRepItem.setHasErrorInd4(item.getHasErrorInd4());
			mRepItem.setHasErrorInd5(item.getHasErrorInd5());
			mRepItem.setValidationLevelInd(item.getValidationLevelInd());
			mRepItem.setSecurityContextValue(item.getSecurityContextValue());
			mRepItem.setIsDuplicate(item.getIsDuplicate());
			mRepItem.setRecordState(item.getRecordState());
			mRepItem.setMessageId(item.getMessageId());
			mRepItem.setProductionState(item.getProductionState());
			mRepItem.setWorkflowState(item.getWorkflowState());
			mRepItem.setSyncAction(item.getSyncAction());
			mRepItem.setTransactionId(item.getTransactionId());
			mRepItem.setStateUpdateMsg(item.getStateUpdateMsg());
			mRepItem.setStateUpdateTime(item.getStateUpdateTime());
			mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
			mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
			mRepItem.setModifyAction("status change");

			mRepItem.setGlobalInd(new Long(item.getGlobalInd()));

			// A null overall error indicator is stored as 0.
			if (item.getOverallErrorInd() != null)
				mRepItem.setOverallErrorInd(item.getOverallErrorInd());
			else
				mRepItem.setOverallErrorInd(new Long(0));

			Long itemHistoryId = mRepItem.updateStatus(conn, bsession.getBuser());
			conn.commit();

			RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
			MasterDetailObject mro = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
			if (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()))
			{
				getLogger().info("Case 2 :The value of (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile() in updateItemStatus() is - "+ envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()));
				CustomItemId cid =new CustomItemId(item.getItemId(), itemHistoryId);

				repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession).getMasterRepository().getName();

				getLogger().log(Level.INFO, "invokeExternalFunction: ItemId = " + mRepItem.getItemId() + " HistoryId = " + itemHistoryId);
				MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
				boolean syncFunctionCalled = invokeExternalFunction(masterRepObj, cid, 5, null, bsession);

				getLogger().log(Level.INFO, "invokeExternalFunction: syncFunctionCalled = " + syncFunctionCalled + " for repository id = " + masterRepObj.getMasterRepository().getRepositoryId());

			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			e.printStackTrace();
			try{
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
		}finally{
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) { }
		}
		// Status strings are set even when the update failed and was rolled back.
		baseCatalog.setStatusStrings(item, bsession);

		getLogger().log(Level.FINE, "Exit");
		return item;
	}

	/**
	 * Sets the record state of every listed item in one transaction. When isMasterRepository is
	 * false, or the list is empty, nothing is written but the commit still runs.
	 */
	public void updateRecordState(List<Long> itemIds, Long actionStatus, boolean isMasterRepository, Bsession bsession) throws CatalogException {
		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter - actionStatus: " + actionStatus);

		CustomDbConnection customConnection = null;
		Connection conn = null;

		try {
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			Long itemId = null;

			Iterator<Long> iter = itemIds.iterator();
			while (iter.hasNext()){
				itemId = iter.next();
				if (isMasterRepository) {
					BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
					mRepItem.setItemId(itemId);
					mRepItem.setRecordState(actionStatus);
					mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
					mRepItem.updateActionStatus(session, conn, bsession.getBuser());
				}
			}
			// One commit covers all ids, so either every listed item gets the new state or a
			// failure rolls them all back.
			conn.commit();
			getLogger().log(Level.FINE, "Exit");

		} catch (Exception e) {
			Object vargs[] = { };
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try{
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
				// The session is closed here only when the rollback itself failed.
				try {
					if (chSession != null)
						chSession.closeIfLocal();

				} catch (Exception ex2) {
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, ex2, bsession);
				}
			}
		} finally {
			// A failure while closing the session or the connection is rethrown as
			// CatalogException. This is the only way this method reports an error to its caller.
			Object vargs[] = { };
			try {
				if (chSession != null)
					chSession.closeIfLocal();
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem", vargs, ex, bsession);
			}
		}
	}

	/**
	 * Sets the same workflow state and updater on each listed item through one connection and
	 * commits once, so a failure rolls back whatever is still uncommitted on that connection.
	 * Items are only updated when isMasterRepository is true; otherwise the loop does nothing and
	 * the commit still runs. Only a failure while closing the session or connection reaches the
	 * caller, as CatalogException.
	 */
	public void updateWorkflowState(List<Long> itemIds, Long workFlowStatus,
			boolean isMasterRepository, Bsession bsession
			) throws CatalogException {
		CustomDbConnection customConnection = null;
		CustomHibernateSession chSession = null;

		Connection conn = null;
		
		getLogger().log(Level.FINE, "Enter - actionStatus: " + workFlowStatus);

		try {
			// Fetch Session
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			
			// Update the workflow state of each item
			Iterator<Long> iter = itemIds.iterator();
			while(iter.hasNext()) {
				Long itemId = iter.next();
				if(isMasterRepository){
					BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
					mRepItem.setItemId(itemId);
					mRepItem.setWorkflowState(workFlowStatus);
					mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
					mRepItem.updateActionStatus(session, conn, bsession.getBuser());
				}
			}
			
			// Commit the changes to database
			conn.commit();
			getLogger().log(Level.FINE, "Exit");
		} catch (Exception e) {
			// The failure is logged and rolled back, not rethrown
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception e1) {
			}
		} finally {
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.storeItem", new Object[] {}, e,
						bsession);
			}
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				throw new CatalogException("repositoryData.facade",
						"repository.data.facade.error.storeItem", new Object[] {}, e,
						bsession);
			}
			
		}
	}

	/**
	 * Deletes the extended child repository's items whose child column equals this item's
	 * parent-attribute value. Returns without change when there is no extended link, no join
	 * condition, or the parent value is missing or empty.
	 */
	private void performExtendedAttrDelete(		
			CustomRepositoryItem item, Connection conn, Bsession bsession
			) throws Exception {

		
		BlinkRelationship linkRel = null;
		PreparedStatement st = null;
		
		try {
	
			linkRel = RepositoryLinkFacade.getInstance().getExtendedLinkRelationship(item.getRepositoryId(), false, bsession);
			if(linkRel == null) {
				return;
			}
			RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
			List<BlinkJoinCondition> joinCondList = repositoryLinkFacade.getLinkJoinConditionList(linkRel.getLinkRelationshipId(), true, bsession);
			HashSet<BlinkJoinCondition> joinSet = new HashSet<BlinkJoinCondition>();
			joinSet.addAll(joinCondList);
			linkRel.setBlinkJoinConditions(joinSet);
			if(joinCondList == null) {
				return;
			}
			
			Iterator<BlinkJoinCondition> iter = joinCondList.iterator();
			if(!iter.hasNext()) {
				return;
			}
			
			// Only the first join condition is used; any further conditions are ignored.
			BlinkJoinCondition ljc = iter.next();
			BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
			if(parentAttr != null) {
				String parentAttrFname = "F_" + parentAttr.getFormatAttrId();
				CustomFormatAttrValue cfav = item.getItemMap().get(parentAttrFname);
				if(cfav == null || cfav.getValue() == null || cfav.getValue().length() <= 0) {
					return;
				}
				String parentAttrValue = cfav.getValue();
				BformatAttr childAttr = ljc.getBformatAttrByChildFormatAttrId();
				String childAttrFname = "F_" + childAttr.getFormatAttrId();
				BlinkChildRepository extRepo = null;
				List<BlinkChildRepository> linkChildRepoList = RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(linkRel, bsession);
				if(linkChildRepoList != null && linkChildRepoList.size() > 0) {
					// TO DO: This only uses the first list entry
					extRepo = linkChildRepoList.get(0);
				}
				if(extRepo != null) {
					Long extRepoId = extRepo.getBmasterRepository().getMasterRepositoryId();
					// Master items are deleted first because their ITEM_IDs are found through the
					// snapshot table; removing the snapshot rows first would leave this subquery
					// empty.
					String sql = "DELETE FROM B_MASTER_REPOSITORY_ITEM WHERE ITEM_ID in (select ITEM_ID from B_SNAPSHOT_" + extRepoId + " where " + childAttrFname + " = ?)";
					st = conn.prepareStatement(sql);
					// Integer child columns get the parent value parsed as a Long, so "42" binds
					// 42, while a value such as "4a" raises an exception with the localized
					// datatype message before the statement runs.
					if(childAttr.getDataType().equalsIgnoreCase("BIGINT")
							|| childAttr.getDataType().equalsIgnoreCase("INTEGER")
							|| childAttr.getDataType().equalsIgnoreCase("SMALLINT")) {
						Long idVal = null;
						try {
							idVal = new Long(parentAttrValue);
						} catch(Exception e) {
							String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.validation.error.datatype.number", bsession), parentAttrValue);
							getLogger().log(Level.SEVERE, msg);
							throw new Exception(msg);
						}
						st.setLong(1, idVal);
					} else {
						st.setString(1, parentAttrValue);
					}
					st.execute();
					st.close();
					// Each delete commits on its own, so a failure in the second delete leaves the
					// first one committed.
					conn.commit();
					
					sql = "DELETE FROM B_SNAPSHOT_" + extRepoId + " where " + childAttrFname + " = ?";
					st = conn.prepareStatement(sql);
					if(childAttr.getDataType().equalsIgnoreCase("BIGINT")
							|| childAttr.getDataType().equalsIgnoreCase("INTEGER")
							|| childAttr.getDataType().equalsIgnoreCase("SMALLINT")) {
						Long idVal = null;
						try {
							idVal = new Long(parentAttrValue);
						} catch(Exception e) {
							String msg = MessageHelper.formatMessage(envMgr.getMessageByLocale("catalog.validation.error.datatype.number", bsession), parentAttrValue);
							getLogger().log(Level.SEVERE, msg);
							throw new Exception(msg);
						}
						st.setLong(1, idVal);
					} else {
						st.setString(1, parentAttrValue);
					}
					st.execute();
					st.close();					
					conn.commit();
				}
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(st != null) {
					st.close();
				}
			} catch(Exception e) {}
		}
	}

	/**
	 * Column order is ITEM_ID, DATA_LAST_UPDATE_DATETIME, one F_<attrId> per map key, then
	 * KEY_VALUE_JSON if enabled. The date is an SQL expression, not a parameter. Placeholder order
	 * follows keySet iteration, so the same unchanged map must be given to
	 * setSnapshotInsertStatementValues.
	 */
	public String composeSnapshotInsertSQL(
			MasterRepositoryObject mro,
			HashMap<Long, Object> snapshotColumnDataMap, 
			Long itemId
			) throws Exception {

		Long masterRepoId = mro.getMasterRepository().getMasterRepositoryId();
		
		String sql = "INSERT INTO B_SNAPSHOT_" + masterRepoId.intValue() + "(";
		String valuesSql = "";
		
		sql += "ITEM_ID";
		
		sql += "," + "DATA_LAST_UPDATE_DATETIME";
		
		if(snapshotColumnDataMap != null && snapshotColumnDataMap.size() > 0) {

			Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
			while(iter.hasNext()) {
				
				Long attrId = iter.next();
				String attrName = "F_" +attrId.toString();
				sql += ", " + attrName;
				valuesSql += ", ?";
			}
		}
		
		if(mro.getUseSnapshotKeyValueColumn()) {
			sql += "," + "KEY_VALUE_JSON";
			valuesSql += ",?";
		}
		
		sql += ") VALUES (";
		// With a null itemId the id becomes parameter 1 and attribute values start at 2, matching
		// the overload that takes itemId; with an id it is written into the SQL and attributes
		// start at 1.
		if(itemId == null) {
			sql += "?";
		} else {
			sql += itemId.longValue();
		}
		
		String dateQry = ", " + DataAccessHelper.getCurrentDateString();
		sql += dateQry + valuesSql + ")";

		return sql;
	}

	/**
	 * Builds an upsert keyed on ITEM_ID: MERGE on SQL Server, INSERT ... ON CONFLICT on
	 * PostgreSQL; any other database gets an empty string. It fills snapColPositionMap with
	 * 1-based position to format attr id in mapping-list order, which
	 * setSnapshotMergeStatementValues reads back to bind in that same order, so pass an empty map
	 * or stale higher positions get bound too.
	 */
	public String composeSnapshotMergeSQL(
			MasterRepositoryObject mro,
			List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList,
			HashMap<Long, Long> snapColPositionMap
			) throws Exception {

		Long masterRepoId = mro.getMasterRepository().getMasterRepositoryId();

		String itemIdStr = "ITEM_ID";
		String sql = "";
		
		if(DataAccessHelper.isSQLServer) {
			
			// Build the insert and values substrings from the mapping list
			String insColsSql = itemIdStr;
			String insValsSql = "source.".concat(itemIdStr);		
			String updateSql = "";
			
			// The source row takes the item id and attribute values as parameters and the date
			// from getDate(), so parameter 1 is the item id.
			sql = "MERGE B_SNAPSHOT_" + masterRepoId.intValue() + " as target using (SELECT ? as " + itemIdStr + ", getDate() as DLUD";
			
			
			if(snapshotFmtAttrMappingList != null && snapshotFmtAttrMappingList.size() > 0) {
	
				int i = 0;
				Iterator<BrepositoryFmtAttrMapping> iter = snapshotFmtAttrMappingList.iterator();
				while(iter.hasNext()) {
					BrepositoryFmtAttrMapping rfam = iter.next();
					Long attrId = rfam.getBformatAttr().getFormatAttrId();
					String attrName = "F_" + attrId.toString();
					sql += ", ? as " + attrName;
					insColsSql += "," + attrName;		
					insValsSql += "," + "source." + attrName;
					updateSql += "," + attrName + " = source." + attrName;
					i++;
					snapColPositionMap.put(new Long(i), attrId);
	
				}
			}
			
			if(mro.getUseSnapshotKeyValueColumn()) {
				sql += ",? as " + "KVJSON";
				insColsSql += "," + "KEY_VALUE_JSON";
				insValsSql += "," + "source." + "KVJSON";
				updateSql += "," + "KEY_VALUE_JSON" + " = source." + "KVJSON";
			}
			
			sql += ") as source on source." + itemIdStr + " = target." + itemIdStr;
	
			sql += " when matched then update set " + "DATA_LAST_UPDATE_DATETIME" + " = source.DLUD";
			sql += updateSql;
			sql += " when not matched then insert (" + insColsSql + "," + "DATA_LAST_UPDATE_DATETIME" + ")";
			// SQL Server requires a MERGE statement to end with a semicolon.
			sql += " values (" + insValsSql + ",getDate());";
		} else if(DataAccessHelper.isPostgreSQL) {

			String valuesSql = "";
			String updValuesStr = "";
			HashMap<Long, Object> snapshotColumnDataMap = new HashMap<Long, Object>();

			sql = "INSERT INTO B_SNAPSHOT_" + masterRepoId.intValue() + " (" + itemIdStr;
			
			sql += "," + "DATA_LAST_UPDATE_DATETIME";
			
			if(snapshotFmtAttrMappingList != null && snapshotFmtAttrMappingList.size() > 0) {

				int i = 0;
				Iterator<BrepositoryFmtAttrMapping> iter = snapshotFmtAttrMappingList.iterator();
				while(iter.hasNext()) {
					BrepositoryFmtAttrMapping rfam = iter.next();
					Long attrId = rfam.getBformatAttr().getFormatAttrId();
					snapshotColumnDataMap.put(attrId, "");
					String fName = "F_" +attrId.toString();
					sql += ", " + fName;
					valuesSql += ", ?";
					updValuesStr += ", " + fName + " = EXCLUDED." + fName;
					i++;
					snapColPositionMap.put(new Long(i), attrId);
				}
			}
			
			if(mro.getUseSnapshotKeyValueColumn()) {
				sql += "," + "KEY_VALUE_JSON";
				valuesSql += ",?";
				updValuesStr += "," + "KEY_VALUE_JSON" + " = EXCLUDED." + "KEY_VALUE_JSON";
			}

			sql += ") VALUES (?";
			
			String dateQry = ", " + DataAccessHelper.getCurrentDateString();
			sql += dateQry + valuesSql + ")";
						
			// ON CONFLICT needs a unique index or constraint on ITEM_ID. EXCLUDED holds the row
			// proposed for insert, so an existing row takes the new values and the time from
			// now().
			sql += " on conflict (" + itemIdStr + ") do update set " + "DATA_LAST_UPDATE_DATETIME" + " = now()" + updValuesStr;
			
		}
		
		return sql;
	}

	/**
	 * Pairs with composeSnapshotInsertSQL given a non-null itemId: attribute values bind from
	 * parameter 1 in the map's keySet order, then the JSON.
	 */
	public void setSnapshotInsertStatementValues(
			PreparedStatement st,
			HashMap<Long, Object> snapshotColumnDataMap, 
			MasterRepositoryObject mro,
			HashMap<String, String> keyValueColumnDataMap,
			HashMap<String, Long> keyValueColumnSeqMap
			) throws Exception {
		
		int colNum = 1;
		if(snapshotColumnDataMap != null && snapshotColumnDataMap.size() > 0) {

			Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
			while(iter.hasNext()) {
				
				Long attrId = iter.next();
				Object hashMapValue = snapshotColumnDataMap.get(attrId);
				BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
				String objDataType = fmtAttr.getDataType();
		        String repeatSeparator = fmtAttr.getRepeatSeparator();
				String colFName = "F_" + attrId.intValue();
				setStatementParam(st, hashMapValue, objDataType, colNum, repeatSeparator, colFName);
				colNum++;
			}
		}
		
		if(mro.getUseSnapshotKeyValueColumn()) {
			// The JSON built from both maps always takes the last parameter slot, bound as
			// VARCHAR.
			String jsonStr = composeKeyValueJson(keyValueColumnDataMap, keyValueColumnSeqMap);
			setStatementParam(st, jsonStr, "VARCHAR", colNum, null, "KEY_VALUE_JSON");
		}

	}

	/**
	 * Pairs with composeSnapshotInsertSQL given a null itemId: the id binds at parameter 1 and
	 * attributes from 2. The id is bound only when the map has entries.
	 */
	public void setSnapshotInsertStatementValues(
			Long itemId,
			PreparedStatement st,
			HashMap<Long, Object> snapshotColumnDataMap, 
			MasterRepositoryObject mro,
			HashMap<String, String> keyValueColumnDataMap,
			HashMap<String, Long> keyValueColumnSeqMap
			) throws Exception {
		
		int colNum = 1;
		
		if(snapshotColumnDataMap != null && snapshotColumnDataMap.size() > 0) {

			st.setLong(colNum++, itemId);
			
			Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
			while(iter.hasNext()) {
				
				Long attrId = iter.next();
				Object hashMapValue = snapshotColumnDataMap.get(attrId);
				BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
				String objDataType = fmtAttr.getDataType();
		        String repeatSeparator = fmtAttr.getRepeatSeparator();
				String colFName = "F_" + attrId.intValue();
				setStatementParam(st, hashMapValue, objDataType, colNum++, repeatSeparator, colFName);
			}
		}
		
		if(mro.getUseSnapshotKeyValueColumn()) {
			String jsonStr = composeKeyValueJson(keyValueColumnDataMap, keyValueColumnSeqMap);
			setStatementParam(st, jsonStr, "VARCHAR", colNum, null, "KEY_VALUE_JSON");
		}
		
	}

	/**
	 * Binds the item id at 1, then position i of snapColPositionMap at parameter i+1, then the
	 * JSON. E.g. mappings for attrs 10 and 20 give {1:10, 2:20}, so F_10 binds at 2, F_20 at 3 and
	 * KEY_VALUE_JSON at 4. An attribute absent from snapshotColumnDataMap is passed to
	 * setStatementParam as null.
	 */
	public void setSnapshotMergeStatementValues(
				Long itemId, 
				PreparedStatement st,
				HashMap<Long, Object> snapshotColumnDataMap, 
				HashMap<Long, Long> snapColPositionMap,
				MasterRepositoryObject mro,
				HashMap<String, String> keyValueColumnDataMap,
				HashMap<String, Long> keyValueColumnSeqMap
				) throws Exception {
		
		int colNum = 1;
		
		st.setLong(colNum++, itemId); // 1
		
		if(snapshotColumnDataMap != null && snapshotColumnDataMap.size() > 0) {
			for(int i = 1; i <= snapColPositionMap.size(); i++) {
				Long attrId = snapColPositionMap.get(new Long(i));
				Object hashMapValue = snapshotColumnDataMap.get(attrId);
				BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
				String objDataType = fmtAttr.getDataType();
				String rptSeparator = fmtAttr.getRepeatSeparator();
				String colFName = "F_" + attrId.intValue();
				setStatementParam(st, hashMapValue, objDataType, colNum++, rptSeparator, colFName);
			}
		}
		
		if(mro.getUseSnapshotKeyValueColumn()) {
			String jsonStr = composeKeyValueJson(keyValueColumnDataMap, keyValueColumnSeqMap);
			setStatementParam(st, jsonStr, "VARCHAR", colNum, null, "KEY_VALUE_JSON");
		}
		
	}

  private void performSnapshotInsert(Long itemId, MasterRepositoryObject mro, Bsession bsession, HashMap<Long,Object> snapshotColumnDataMap, HashMap<String,String> keyValueColumnDataMap, HashMap<String,String> keyValueRestrictedNameMap,HashMap<String,Long> keyValueColumnSeqMap, HashMap<String,String> languageColDataMap, Connection conn, Session session) throws Exception {
	 PreparedStatement st = null;
	 try {
		getLogger().log(Level.FINE,"Enter");
		BmasterRepository repository = mro.getMasterRepository();
		String sql = composeSnapshotInsertSQL(mro,snapshotColumnDataMap,itemId);		
	    st = conn.prepareStatement(sql);
	    setSnapshotInsertStatementValues(st,snapshotColumnDataMap,mro,keyValueColumnDataMap,keyValueColumnSeqMap);
	    st.execute();
	    st.close();
	    // The main row is committed before the language and KV writes, so a failure in those
	    // leaves it in place.
	    conn.commit();
	    performSnapshotLanguageInsert(itemId,repository,bsession,session,languageColDataMap,conn);
	    // When the repository stores key-values in the KEY_VALUE_JSON column, they were bound into
	    // the main row and the separate KV table is not written.
	    if ((!mro.getUseSnapshotKeyValueColumn()) && (keyValueColumnDataMap != null && (keyValueColumnDataMap.size() > 0))) {
	  	  performSnapshotKeyValueInsert(itemId,repository,bsession,session,keyValueColumnDataMap,keyValueRestrictedNameMap,keyValueColumnSeqMap,conn);   
	    }
	 } catch (Exception e) {
		 	throw e;
	 } finally {
		 	if ( st != null ) {st.close(); st = null;}
	 }
	 getLogger().log(Level.FINE,"Exit");
  }

	/**
	 * Builds the column list and VALUES clause for a language snapshot insert and records
	 * the parameter position of each column in langColOrderMap.
	 */
	public String constructSnapshotLanguagePartialSql(HashMap<String,String> languageColDataMap,HashMap<String,Long> langColOrderMap, Blanguage lang, Long itemId) throws Exception {
		String partialSql = "(";
		String valuesSql = "";
		
		partialSql += "ITEM_ID";
		Iterator<String> iter = languageColDataMap.keySet().iterator();
		int colNum = 1;
		while (iter.hasNext()) {
			String attrName = iter.next();
			String langExt = EPIMUtility.getLanguageNameFromFName(attrName);
			// The map holds data for all languages. Only keys whose language extension matches
			// lang, ignoring case, become columns.
			if (langExt.equalsIgnoreCase(lang.getExtension())) {
				String nonLangAttrName = EPIMUtility.trimLanguageExtFromFName(attrName);
				langColOrderMap.put(nonLangAttrName, new Long(colNum++));
				partialSql += ", " + nonLangAttrName;
				valuesSql += ", ?";
			}
		}
		partialSql +=  ") VALUES (";
		// A non-null itemId is written into the SQL as a literal, so column placeholders start at
		// 1. Two matching columns A and B with itemId 42 give "(ITEM_ID, A, B) VALUES (42, ?, ?)",
		// with A at 1 and B at 2.
		if (itemId != null) {
			partialSql +=  itemId.longValue() + valuesSql + ")";			
		}else {
			partialSql +=  "?" + valuesSql + ")";
		}
		return partialSql;
	}

	public void performSnapshotLanguageInsert(Long itemId, BmasterRepository repository, Bsession bsession, Session session, HashMap<String,String> languageColDataMap, Connection conn) throws Exception {
		 PreparedStatement st = null;

		 try {
			 getLogger().log(Level.FINE,"Enter");
			 // Language tables are written only when the repository's SnapshotLangInd is 1 and
			 // there is language data. A null language list writes nothing.
			 if ((repository.getSnapshotLangInd() != null) && (repository.getSnapshotLangInd().intValue() == 1) && (languageColDataMap != null && (languageColDataMap.size() > 0))) {
				 AdminFacade adminFacade = AdminFacade.getNewInstance();
				 List<Blanguage> langList = adminFacade.getLanguageList(bsession);
				 if (langList != null) {
					 Iterator<Blanguage> langIter = langList.iterator();
					 while (langIter.hasNext()) {
						 Blanguage lang = langIter.next();
						 // The default language is kept in the main snapshot table
						 if ((lang.getDefaultInd() == null) || (lang.getDefaultInd().intValue() == 0)) {
							 // Each language gets a fresh order map because column positions
							 // restart at 1 in each language's statement.
							 HashMap<String,Long> langColOrderMap = new HashMap<String,Long>();
							 String partialSql = constructSnapshotLanguagePartialSql(languageColDataMap,langColOrderMap,lang,itemId);
							 performSnapshotLanguageInsert(itemId,repository,bsession,session,languageColDataMap,lang,partialSql,langColOrderMap,conn);				
						 }
					 }
				 }
			 }
		 } catch (Exception e) {
			 	throw e;
		 } finally {
			 	if ( st != null ) {st.close(); st = null;}
		 }
		 getLogger().log(Level.FINE,"Exit");
	}

	  private static ArrayList<BformatAttr> constructSnapshotColsFromLanguageCols(HashMap<String,String> languageColDataMap) throws Exception{
		    ArrayList<BformatAttr> retList = new ArrayList<BformatAttr>();
			if (languageColDataMap != null && (languageColDataMap.size() > 0)) {
				Iterator<String> iter = languageColDataMap.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					Long faId = EPIMUtility.getFormatAttrIdFromFName(key);
					BformatAttr fa = fmtAttrManager.getFormatAttrObj(faId);
					// Several language-specific keys can share one format attribute. contains,
					// judged by equals, keeps each attribute only once among the new table's
					// columns.
					if (!retList.contains(fa)) {
						retList.add(fa);
					}
				}
				return retList;
			}
			return retList;
	}

	private static void makeSureSnapshotLanguageTableExists(BmasterRepository repository, Blanguage lang, HashMap<String,String> languageColDataMap, Bsession bsession, Connection conn) throws Exception {
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		boolean exists = repositoryFacade.doesSnapshotTableExist(repository.getMasterRepositoryId(), "_" + lang.getExtension(),conn);
		if (!exists) {
			ArrayList<BformatAttr> snapshotColumns = constructSnapshotColsFromLanguageCols(languageColDataMap);
			repositoryFacade.createSnapshotLanguageExtTable(repository.getMasterRepositoryId(),snapshotColumns, lang,bsession,conn);
		}
	}

	private void performSnapshotLanguageInsert(Long itemId, BmasterRepository repository, Bsession bsession, Session session, HashMap<String,String> languageColDataMap, Blanguage lang, String partialSql, HashMap<String,Long> langInsertColOrderMap, Connection conn) throws Exception {
		 PreparedStatement st = null;
		 try {
			getLogger().log(Level.FINE,"Enter");
			makeSureSnapshotLanguageTableExists(repository,lang,languageColDataMap,bsession,conn);
			Long masterRepoId = repository.getMasterRepositoryId();
			// Hyphens in the extension become underscores in the table name, so "en-US" on
			// repository 7 targets B_SNAPSHOT_7_en_US. Existing rows for the item are deleted
			// first so the insert replaces them.
			String delSql = "DELETE FROM B_SNAPSHOT_" + masterRepoId.intValue() + "_" + lang.getExtension().replace("-", "_") + " WHERE " + "ITEM_ID" + " = " + itemId.longValue();
		    st = conn.prepareStatement(delSql);
		    st.execute();
		    st.close();	    
			String sql = "INSERT INTO B_SNAPSHOT_" + masterRepoId.intValue() + "_" + lang.getExtension().replace("-", "_") + partialSql;
		    st = conn.prepareStatement(sql);
		    setSnapshotLanguageStatementValues(st,languageColDataMap,langInsertColOrderMap,lang);
		    st.execute();
		    st.close();
		    // Each language commits on its own, so a failure on a later language leaves the
		    // earlier ones written.
		    conn.commit();
		    
		 } catch (Exception e) {
			 	throw e;
		 } finally {
			 	if ( st != null ) {st.close(); st = null;}
		 }
		 getLogger().log(Level.FINE,"Exit");
	}

	public void setSnapshotLanguageStatementValues(PreparedStatement st, HashMap<String,String> languageColDataMap,HashMap<String,Long> langColOrderMap, Blanguage lang) throws Exception {
		Iterator<String> iter = languageColDataMap.keySet().iterator();
		int colNum = 1;
		while (iter.hasNext()) {
			String langFname = iter.next();
			String fname = EPIMUtility.trimLanguageExtFromFName(langFname);
            String langExt = EPIMUtility.getLanguageNameFromFName(langFname);
            if (langExt.equalsIgnoreCase(lang.getExtension())) {
				Object hashMapValue = languageColDataMap.get(langFname);
				Long attrId = EPIMUtility.getFormatAttrIdFromFName(langFname);
				BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
				String objDataType = fmtAttr.getDataType();
				String repeatSeparator = fmtAttr.getRepeatSeparator();
				// Positions come from langColOrderMap, which constructSnapshotLanguagePartialSql
				// fills using the same extension filter. It is keyed by the name without its
				// language extension.
				Long thisColNum = langColOrderMap.get(fname);
				if (thisColNum != null) {
					colNum = thisColNum.intValue();
				}
				setStatementParam(st,hashMapValue,objDataType,colNum,repeatSeparator);				
			}
		}
	}

	/**
	 * @param keyValueColumnDataMap
	 * @return
	 */
	public String composeKeyValueJson(HashMap<String,String> keyValueColumnDataMap,HashMap<String,Long> keyValueColumnSeqMap) throws Exception{
		String jsonStr = "";
		// A null or empty map yields an empty string. Otherwise the shape is
		// [{"Key-Value":{"key":"k","value":"v","sequence":3}}]. org.json drops a field whose value
		// is null, so an entry with no sequence omits "sequence".
		if (keyValueColumnDataMap != null && keyValueColumnDataMap.size() > 0) {
            JSONArray kvpList = new JSONArray();
            Iterator<String> dataIter = keyValueColumnDataMap.keySet().iterator();
			while (dataIter.hasNext()) {
					JSONObject kvp = new JSONObject();
					String key = dataIter.next();
					String val = keyValueColumnDataMap.get(key);
					Long seq = keyValueColumnSeqMap.get(key);
					kvp.put("key",key);
					kvp.put("value",val);
					kvp.put("sequence",seq);
					JSONObject kvpObj = new JSONObject();
					kvpObj.put("Key-Value",kvp);
					kvpList.put(kvpObj);
			}
			jsonStr = kvpList.toString();			
			return jsonStr;
		}
		return jsonStr;
	}

	/**
	 * @param session
	 * @param keyValueColumnDataMap
	 * @throws Exception
	 */
	public void performSnapshotKeyValueInsert(Long itemId, BmasterRepository repository, Bsession bsession, Session session, HashMap<String,String> keyValueColumnDataMap, HashMap<String,String> keyValueRestrictedNameMap, HashMap<String,Long> keyValueColumnSeqMap,Connection conn) throws Exception {
		 PreparedStatement st = null;
		 try {
			getLogger().log(Level.FINE,"Enter");
			if (keyValueColumnDataMap != null && (keyValueColumnDataMap.size() > 0)) {
				Long masterRepoId = repository.getMasterRepositoryId();
				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				boolean kvExists = repositoryFacade.doesSnapshotKeyValueTableExist(masterRepoId,conn);
				if (!kvExists) {
					repositoryFacade.createSnapshotKVTable(repository,bsession,conn);
				}
				// The item's previous KV rows are removed so the insert replaces them rather than
				// adding to them.
				String delSql = "DELETE FROM B_SNAPSHOT_" + masterRepoId.longValue() + "_KV WHERE ITEM_ID = " + itemId.longValue();
			    st = conn.prepareStatement(delSql);
			    st.execute();
			    st.close();
				String sql = "INSERT INTO B_SNAPSHOT_" + masterRepoId.longValue() + "_KV (ITEM_ID,KeyName,KeyRestrictedName,KeyValue,KeySequence)" + " VALUES ";
				// This builds one multi-row INSERT with five placeholders per entry. Three entries
				// give 15 parameters, with entry i using 5i+1 to 5i+5. The map must not change
				// between this loop and the binding loop.
				for (int i = 0; i < keyValueColumnDataMap.size(); i++) {
					if (i > 0) {
						sql += ",";
					}
					sql += "(?,?,?,?,?)"; 
				}
				st = conn.prepareStatement(sql);
				Iterator<String> iter = keyValueColumnDataMap.keySet().iterator();
				int index = 1;
				while(iter.hasNext()) {
					String key = iter.next();
					String keyRestricted = keyValueRestrictedNameMap.get(key);
					String value = keyValueColumnDataMap.get(key);
					Long seqNum = keyValueColumnSeqMap.get(key);
					st.setLong(index++, itemId);
					st.setString(index++, key);
					// A missing restricted name, value or sequence is bound as a typed NULL rather
					// than skipped, which keeps the five-per-row positions aligned.
					if (keyRestricted != null) {st.setString(index++, keyRestricted);}
					else {st.setNull(index++, Types.VARCHAR);}					
					if (value != null) {st.setString(index++, value);}
					else {st.setNull(index++, Types.VARCHAR);}					
					if (seqNum != null) {st.setLong(index++, seqNum);}
					else {st.setNull(index++, Types.BIGINT);}					
				}
				st.execute();
			}
		    // st is non-null only if the insert ran, so a null or empty map skips the commit.
		    if (st !=null ) {
		    	conn.commit();
		    	st.close();
		    }
		    
		 } catch (Exception e) {
			 	throw e;
		 } finally {
			 	if ( st != null ) {st.close(); st = null;}
		 }
		 getLogger().log(Level.FINE,"Exit");
	}

	private void performSnapshotKeyValueDelete(Long itemId, BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {
		 PreparedStatement st = null;
		 try {
			getLogger().log(Level.FINE,"Enter");
			Long masterRepoId = repository.getMasterRepositoryId();
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			boolean kvExists = repositoryFacade.doesSnapshotKeyValueTableExist(masterRepoId,conn);
			// A table that had to be created holds no rows for the item, so the delete is skipped.
			if (!kvExists) {
				repositoryFacade.createSnapshotKVTable(repository,bsession,conn);
			}else {
				String sql = "DELETE FROM B_SNAPSHOT_" + masterRepoId.intValue() + "_KV" + " WHERE ITEM_ID = " + itemId.longValue();    
			    st = conn.prepareStatement(sql);
			    st.execute();
			    conn.commit();
			    st.close();
			}
		    
		 } catch (Exception e) {
			 	throw e;
		 } finally {
			 	if ( st != null ) {st.close(); st = null;}
		 }
		 getLogger().log(Level.FINE,"Exit");
	}

	  /**
	   * Binds the item id and message to the prepared validation statement and executes it.
	   * The SQL Server form repeats the parameters for its UPDATE and INSERT branches;
	   * the PostgreSQL form repeats the item id for its conflict condition.
	   */
	  public void performSnapshotValidationExecute(long itemIdLong, String message, PreparedStatement st) throws Exception {
		  CustomDbConnection customConnection = null;
		   try {
			    getLogger().log(Level.FINE,"Enter");
			    customConnection = new CustomDbConnection();
			    Connection conn = customConnection.getConnection();
			    st.setLong(1, itemIdLong);
			    st.setString(2, message);
			    if (DataAccessHelper.isSQLServer) {
			    	st.setLong(3, itemIdLong);
			    	st.setLong(4, itemIdLong);
			    	st.setString(5, message);
			    } else if (DataAccessHelper.isPostgreSQL) {
			    	st.setLong(3, itemIdLong);
			    }
			    st.execute();
			    conn.commit();
		   }catch (Exception e) {
			   throw e;
		   }finally {
				// Errors while closing are ignored, so they cannot replace an exception thrown by
				// execute or commit.
				try {
					if (customConnection != null ) {
						 customConnection.closeIfLocal();
						 customConnection = null;					
					}
				}catch (Exception e) {}
		   }
		   getLogger().log(Level.FINE,"Exit");
	  }

	  /**
	   * @param itemId
	   * @param repositoryId
	   * @param message
	   * @throws Exception
	   */
	  public void performSnapshotValidationAdd(Long itemId, Long repositoryId, String message) throws Exception  {
		  PreparedStatement st = null;
		  CustomDbConnection customConnection = null;
		  
		   try {
			    getLogger().log(Level.FINE,"Enter");
			    if (itemId != null) {
			    	customConnection = new CustomDbConnection();
					Connection conn = customConnection.getConnection();			    	
					// repositoryId is unboxed, so it must be non-null whenever itemId is set. A
					// null itemId makes the method do nothing.
					long repoId = repositoryId;
					long itemIdLong = itemId;
					// The SQL Server form takes five parameters: the item id for the existence
					// check, the message and item id for the UPDATE, then the item id and message
					// for the INSERT.
					String vSql = "IF exists(select * from B_SNAP_VALIDATION_" + repoId + " where " + "ITEM_ID" + "=?) UPDATE " + "B_SNAP_VALIDATION_" + repoId + " SET Message = ?, ValidationDate=getDate() WHERE ITEM_ID=? " +
					              "ELSE INSERT into " + "B_SNAP_VALIDATION_" + repoId + " (ITEM_ID,Message,ValidationDate) values (?,?,getDate())";	
					//For Postgres
					if (DataAccessHelper.isPostgreSQL) {
						// The PostgreSQL form takes three parameters: the item id and message for
						// the insert, then the item id again in the DO UPDATE condition. ON
						// CONFLICT needs a unique constraint on ITEM_ID.
						vSql = "INSERT into B_SNAP_VALIDATION_" + repoId + " (ITEM_ID,Message,ValidationDate) values (?,?,now()) ON CONFLICT (ITEM_ID) " +
					           "DO UPDATE  SET Message = EXCLUDED.Message, ValidationDate=now() WHERE " + "B_SNAP_VALIDATION_" + repoId + ".ITEM_ID=?";			
					}
					st = conn.prepareStatement(vSql);
					performSnapshotValidationExecute(itemIdLong, message, st);
					st.close();    	
			    }
		   }catch (Exception e) {
			   throw e;
		   }finally {
			   if (st != null) {
				   st.close();
				   st = null;
			   }
				try {
					if (customConnection != null ) {
						 customConnection.closeIfLocal();
						 customConnection = null;					
					}
				}catch (Exception e) {}
		   }
		   getLogger().log(Level.FINE,"Exit");
	  }

	public String constructSnapshotUpdateSql(MasterRepositoryObject mro,HashMap<Long,Object> snapshotColumnDataMap) throws Exception {
    	Long masterRepoId = mro.getMasterRepository().getMasterRepositoryId();
    	// DATA_LAST_UPDATE_DATETIME is written as a literal date expression, so it takes no
    	// parameter.
    	String sql = "UPDATE B_SNAPSHOT_" + masterRepoId.intValue() + " set " + "DATA_LAST_UPDATE_DATETIME" + " = " + DataAccessHelper.getCurrentDateString();	   
	    Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
	    while (iter.hasNext()) {
	    	sql += ", ";
	    	Long attrId = iter.next();
	    	String attrName = "F_" + attrId.toString();
	    	sql += attrName + " = ?";
	    	
	    }
	    if (mro.getUseSnapshotKeyValueColumn()) {
	    	sql += ", " + "KEY_VALUE_JSON" + " = ?";
	    }
	    sql += " WHERE " + "ITEM_ID" + " = ?";
	    return sql;		
	}

	public void setSnapshotUpdateStatementValues(PreparedStatement st,HashMap<Long,Object> snapshotColumnDataMap, Long itemId, MasterRepositoryObject mro, HashMap<String,String> keyValueColumnDataMap,HashMap<String,Long> keyValueColumnSeqMap ) throws Exception {
	    // This must walk the same unmodified map as constructSnapshotUpdateSql so each value lands
	    // on its own F_ column. Parameters count from 1 in that order.
	    Iterator<Long> iter = snapshotColumnDataMap.keySet().iterator();
	    int colNum = 1;
	    while (iter.hasNext()) {
	    	Long attrId = iter.next();
	    	Object hashMapValue = snapshotColumnDataMap.get(attrId);
			BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
			String objDataType = fmtAttr.getDataType();
			String repeatSeparator = fmtAttr.getRepeatSeparator();
			String colFName = "F_" + attrId.intValue();
			setStatementParam(st,hashMapValue,objDataType,colNum,repeatSeparator,colFName);
	    	colNum++;
	    }
	    if (mro.getUseSnapshotKeyValueColumn()) {
	    	String jsonStr = composeKeyValueJson(keyValueColumnDataMap,keyValueColumnSeqMap);
	    	setStatementParam(st,jsonStr,"VARCHAR",colNum,null,"KEY_VALUE_JSON");
	    	colNum++;
	    }
	    // ITEM_ID is the last placeholder, after every F_ column and the optional KEY_VALUE_JSON.
	    // With two attributes and the JSON column it is parameter 4.
	    st.setLong(colNum, itemId);
	}

	private void performSnapshotUpdate(Long itemId, MasterRepositoryObject mro, Bsession bsession, HashMap<Long,Object> snapshotColumnDataMap, HashMap<String,String> keyValueColumnDataMap, HashMap<String,String> keyValueRestrictedNameMap, HashMap<String,Long> keyValueColumnSeqMap, HashMap<String,String> languageColDataMap, Connection conn, Session session) throws Exception{
		 PreparedStatement query = null;
		 PreparedStatement st = null;
	     ResultSet rs = null;
		 try {
			 getLogger().log(Level.FINE,"Enter");
			 BmasterRepository repository = mro.getMasterRepository();
			 Long masterRepoId = repository.getMasterRepositoryId();
			 boolean found = false;
			 String sql = "SELECT ITEM_ID from B_SNAPSHOT_" + masterRepoId.intValue() + " where ";
			 sql += "ITEM_ID" + " = ?";
		     query = conn.prepareStatement(sql);
		     query.setLong(1, itemId);
		     rs = query.executeQuery();
		     if (rs.next()) {
					found = true;
		     }
			// There are three outcomes. An existing row with attribute data is updated. A missing
			// row is inserted even when the data map is empty. An existing row with no attribute
			// data is left as is, and so are its language tables.
			if (found && (snapshotColumnDataMap != null && (snapshotColumnDataMap.size() > 0))) {
				sql = constructSnapshotUpdateSql(mro,snapshotColumnDataMap);
				getLogger().log(Level.FINE,"update sql: " + sql);
			    st = conn.prepareStatement(sql);
			    setSnapshotUpdateStatementValues(st,snapshotColumnDataMap,itemId,mro,keyValueColumnDataMap,keyValueColumnSeqMap);
			    st.execute();
			    st.close();
			    performSnapshotLanguageUpdate(itemId,repository,bsession,session,languageColDataMap,conn);
			} else if (!found) {
				performSnapshotInsert(itemId,mro,bsession, snapshotColumnDataMap, keyValueColumnDataMap,keyValueRestrictedNameMap,keyValueColumnSeqMap, languageColDataMap, conn, session);
			}
			conn.commit();
			if (rs != null) {rs.close();rs = null;}
			if (query != null) {query.close();query = null;}
			// This runs after either branch. performSnapshotKeyValueInsert deletes the item's KV
			// rows before inserting, so running it after performSnapshotInsert has already written
			// them still leaves one set.
			if ((!mro.getUseSnapshotKeyValueColumn()) && (keyValueColumnDataMap != null && keyValueColumnDataMap.size() > 0)) {
				  performSnapshotKeyValueDelete(itemId,repository,bsession,conn);
				  performSnapshotKeyValueInsert(itemId,repository,bsession,session,keyValueColumnDataMap,keyValueRestrictedNameMap,keyValueColumnSeqMap,conn);
			}
		 } catch (Exception e) {
			 throw e;
		 } finally {
			 if (rs != null) {rs.close();rs = null;}
			 if (query != null) {query.close();query = null;}
			 if ( st != null ) {st.close(); st = null;}
		 }
		 getLogger().log(Level.FINE,"Exit");
	}

    /**
     * Inserts or updates this item's row in each non-default language snapshot table. It does
     * nothing unless the map is non-empty and the repository's snapshot language indicator is 1.
     */
    private void performSnapshotLanguageUpdate(Long itemId, BmasterRepository repository, Bsession bsession, Session session,
                                             HashMap<String,String> languageColDataMap, Connection conn) throws Exception {
        boolean first = true;
        PreparedStatement query = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            getLogger().log(Level.FINE, "Enter");

            Long masterRepoId = repository.getMasterRepositoryId();
            if (languageColDataMap != null && languageColDataMap.size() > 0 && repository.getSnapshotLangInd() != null && repository.getSnapshotLangInd() == 1) {
                AdminFacade adminFacade = AdminFacade.getNewInstance();
                List<Blanguage> langList = adminFacade.getLanguageList(bsession);
                if (langList != null) {
                    boolean partialSqlConstructed = false;
                    boolean partialInsertSqlConstructed = false;
                    String partialSql = " set ";
                    String partialInsertSql = "(";
                    String valuesSql = "";
                    HashMap<String,Long> langColOrderMap = new HashMap<String,Long>();
                    HashMap<String,Long> langInsertColOrderMap = new HashMap<String,Long>();
                    Iterator<Blanguage> langIter = langList.iterator();
                    while (langIter.hasNext()) {
                        Blanguage lang = langIter.next();
                        // The default language is skipped. A null indicator counts as non-default
                        // here.
                        if (lang.getDefaultInd() != null && lang.getDefaultInd() != 0) continue;
                        
                        // The SET clause and langColOrderMap are built once, from the first
                        // non-default language's keys, and then reused for every later language.
                        // Later languages therefore bind by the same column names and positions.
                        if (!partialSqlConstructed) {
                            Iterator<String> iter = languageColDataMap.keySet().iterator();
                            int colNum = 1;
                            while (iter.hasNext()) {
                                String attrName = iter.next();
                                String langExt = EPIMUtility.getLanguageNameFromFName(attrName);
                                // Only keys whose language suffix matches this language (ignoring
                                // case) become columns. They are numbered from 1 in the map's
                                // iteration order, and the update binds by that same numbering
                                // through langColOrderMap.
                                if (langExt.equalsIgnoreCase(lang.getExtension())) {
                                    String fname = EPIMUtility.trimLanguageExtFromFName(attrName);
                                    langColOrderMap.put(fname, new Long(colNum++));
                                    if (first) first = false;
                                    else partialSql += ", ";
                                    String nonLangAttrName = EPIMUtility.trimLanguageExtFromFName(attrName);
                                    partialSql += nonLangAttrName + " = ?";
                                }
                            }
                            partialSql += " WHERE " + "ITEM_ID" + " = ?";
                            partialSqlConstructed = true;
                        }

                        // The language table is created first so that the existence SELECT below
                        // can run against it.
                        makeSureSnapshotLanguageTableExists(repository, lang, languageColDataMap, bsession, conn);

                        boolean found = false;
                        // Hyphens in the extension become underscores in the table name. For
                        // example, repository 12 with extension "fr-CA" gives B_SNAPSHOT_12_fr_CA.
                        String sql = "SELECT ITEM_ID from B_SNAPSHOT_"+masterRepoId.intValue()+"_"+lang.getExtension().replace("-", "_")+" where ";
                        sql += "ITEM_ID" + " = ?";
                        query = conn.prepareStatement(sql);
                        query.setLong(1, itemId);
                        rs = query.executeQuery();
                        if (rs.next()) found = true;
                        rs.close();
                        query.close();
                        if (found) {
                            performSnapshotLanguageUpdate(itemId, repository, bsession, session, languageColDataMap, partialSql, langColOrderMap, lang, conn);
                        } else {
                            if (!partialInsertSqlConstructed) {
                                partialInsertSql += "ITEM_ID";
                                Iterator<String> iter = languageColDataMap.keySet().iterator();
                                int colNumInsert = 1;
                                while (iter.hasNext()) {
                                    String attrName = iter.next();
                                    String langExt = EPIMUtility.getLanguageNameFromFName(attrName);
                                    if (langExt.equalsIgnoreCase(lang.getExtension())) {
                                        String nonLangAttrName = EPIMUtility.trimLanguageExtFromFName(attrName);
                                        langInsertColOrderMap.put(nonLangAttrName, new Long(colNumInsert++));
                                        partialInsertSql += ", " + nonLangAttrName;
                                        valuesSql += ", ?";
                                    }
                                }
                                // The item id goes into VALUES as a literal, so the language
                                // columns take placeholders 1..n. For example, two columns give
                                // "(ITEM_ID, A, B) VALUES (7, ?, ?)".
                                partialInsertSql += ") VALUES (" + itemId + valuesSql + ")";
                                partialInsertSqlConstructed = true;
                            }                  
                            performSnapshotLanguageInsert(itemId, repository, bsession, session, languageColDataMap, 
                                                          lang, partialInsertSql, langInsertColOrderMap, conn);
                        }
                    }
                }
            }
            // A single commit covers the updates and inserts for all languages. On an exception it
            // is not reached, and there is no rollback in this method.
            conn.commit();
            if (rs != null) rs.close();
            if (query != null) query.close();            
        } catch (Exception e) {
            throw e;            
        } finally {
            if (rs != null) rs.close();
            if (query != null) query.close();
            if (st != null) st.close();
        }
        getLogger().log(Level.FINE, "Exit");
    }

    /**
     * Binds each value of this language at its column number from langColOrderMap. The format
     * attribute id in the field name supplies the data type.
     */
    private void performSnapshotLanguageUpdate(Long itemId, BmasterRepository repository, Bsession bsession, Session session,
                                             HashMap<String,String> languageColDataMap, String partialSql, 
                                             HashMap<String,Long> langColOrderMap, Blanguage lang, Connection conn) throws Exception {
        PreparedStatement query = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            getLogger().log(Level.FINE, "Enter");

            String sql = "UPDATE B_SNAPSHOT_"+repository.getMasterRepositoryId().intValue()+"_"+
                         lang.getExtension().replace("-", "_")+partialSql;
            getLogger().log(Level.FINE, "update sql: "+sql);
            st = conn.prepareStatement(sql);

            Iterator<String> iter = languageColDataMap.keySet().iterator();
            int colNum = 1;
            while (iter.hasNext()) {
                String langFname = iter.next();
                String fname = EPIMUtility.trimLanguageExtFromFName(langFname);
                String langExt = EPIMUtility.getLanguageNameFromFName(langFname);
                if (langExt.equalsIgnoreCase(lang.getExtension())) {
                    Object hashMapValue = languageColDataMap.get(langFname);
                    Long attrId = EPIMUtility.getFormatAttrIdFromFName(langFname);
                    BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(attrId);
                    String objDataType = fmtAttr.getDataType(); 
                    String repeatSeparator = fmtAttr.getRepeatSeparator();
                    Long thisColNum = langColOrderMap.get(fname);
                    if (thisColNum != null) colNum = thisColNum.intValue();
                    // This five-argument overload takes its last argument as colFName, so the
                    // repeat separator read from the format attribute arrives there, and the
                    // joining separator falls back to ",".
                    setStatementParam(st, hashMapValue, objDataType, colNum, repeatSeparator);
                }
            }
            // ITEM_ID is always the last placeholder, after every SET column. For example, three
            // language columns put ITEM_ID at index 4.
            colNum = langColOrderMap.size() + 1;
            st.setLong(colNum, itemId);

            st.execute();
            st.close();
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) rs.close();
            if (query != null) query.close();
            if (st != null) st.close();
        }
        getLogger().log(Level.FINE, "Exit");
    }

    /**
     * Joins the elements with the separator. A null element adds nothing, but its separator is
     * still written, so ["a", null, "b"] with "|" gives "a||b". A null vector, an empty vector, or
     * a result of length 0 all return null.
     */
    private static String concatenateVector(Vector<?> obj, String repeatSeparator) throws Exception {
        String returnVal = "";
        boolean first = true;
        if (obj != null) {
            Iterator<?> iter = obj.iterator();
            while (iter.hasNext()) {
                Object element = iter.next();
                if (first) first = false;
                else returnVal += repeatSeparator;
                if (element != null) returnVal += element.toString();
            }
        }
        if (returnVal.length() < 1) returnVal = null;
        return returnVal;
    }

    /**
     * The repeat separator defaults to ",".
     */
    public void setStatementParam(PreparedStatement st, Object obj, String dataType, int colNum, String colFName) throws Exception {
       String repeatSeparator = ",";
       setStatementParam(st, obj, dataType, colNum, repeatSeparator, colFName);
    }

    public void setStatementParam(PreparedStatement st, Object obj, String dataType, int colNum, String repeatSeparator, String colFName) throws Exception {
        getLogger().log(Level.FINE, "dataType: " + dataType + " , colNum: " + colNum);
        // With no declared type, the type is inferred from the Java class. Any class not listed
        // falls back to VARCHAR.
        if (dataType == null) {
            if (obj instanceof String) {
                dataType = "VARCHAR";
            } else if (obj instanceof Integer || obj instanceof BigInteger) {
                dataType = "INTEGER";
            } else if (obj instanceof Boolean) {
                dataType = "BOOLEAN";
            } else if (obj instanceof Date || obj instanceof Timestamp) {
                dataType = "DATE";
            } else if (obj instanceof Double) {
                dataType = "DECIMAL";
            } else {
                dataType = "VARCHAR";
            }
        }
        boolean isObjNull = false;
        if (obj == null) {
            isObjNull = true;
        }
        // Multi-valued values are checked before the type dispatch, so a Vector is always bound as
        // a joined string, whatever the column type.
        if (!isObjNull && obj instanceof java.util.Vector) {
            String joined = concatenateVector((java.util.Vector)obj, repeatSeparator);
            if(dataType != null){
            	if(dataType.equalsIgnoreCase("decimal") || dataType.equalsIgnoreCase("numeric") || dataType.equalsIgnoreCase("currency") || dataType.equalsIgnoreCase("float")){
            		joined = formatDecimalValue(colFName, joined);
            	}
            }            
            st.setString(colNum, XMLUtils.substituteXmlSpecialChars(joined));
        }
        else if (dataType.equalsIgnoreCase("VARCHAR")) {
            if (obj == null) st.setNull(colNum, Types.VARCHAR);
            else {
            	String text = (String) obj;
            	// An empty string is stored as SQL NULL, the same as a missing value.
            	if(text.length() == 0) st.setNull(colNum, Types.VARCHAR);            	
            	else	st.setString(colNum, XMLUtils.substituteXmlSpecialChars((String) obj));
            }
        }
        else if (dataType.equalsIgnoreCase("INTEGER")) {
            if (obj == null) st.setNull(colNum, Types.INTEGER);
            else st.setInt(colNum, ((Integer) obj).intValue());
        }
        else if (dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
            if (obj == null) st.setNull(colNum, Types.DATE);
            else {
                // A value that cannot be cast to Date is logged as SEVERE and stored as NULL
                // instead of failing the whole statement.
                try {
                    Date objDate = (Date)obj;
                    java.sql.Timestamp sqlDate = new java.sql.Timestamp(objDate.getTime());
                    st.setTimestamp(colNum, sqlDate);
                } catch (Exception e) {
                    getLogger().log(Level.SEVERE, "NULL VALUE STORED IN SNAPSHOT column!  dataType: " + dataType + " , colNum: " + colNum + ", value" + obj + " EXCEPTION : " + e.getMessage());
                    st.setNull(colNum, Types.DATE);
                }
            }
        }
        else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {
            if (obj == null) st.setNull(colNum, Types.DOUBLE);
            else st.setDouble(colNum, ((Double)obj).doubleValue());
        }
        else if (dataType.equalsIgnoreCase("BIGINT")) {
            if (obj == null) st.setNull(colNum, Types.INTEGER);
            else st.setLong(colNum, ((java.math.BigInteger) obj).longValue());
        }
        else if (dataType.equalsIgnoreCase("BOOLEAN")) {
            if (obj == null) st.setNull(colNum, Types.INTEGER);
            else st.setInt(colNum, ((Boolean) obj).booleanValue() ? 1 : 0);
        }
        else {
            if (obj == null) st.setNull(colNum, Types.VARCHAR);
            else st.setString(colNum, (String) obj);
        }
    }

    /**
     * Everything is skipped when the main snapshot table is absent. Each delete is committed on
     * its own, so a failure in a later step leaves the earlier deletes committed.
     */
    private void performSnapshotDelete(Long itemId, BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {
        Long masterRepoId = repository.getMasterRepositoryId();
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        boolean exists = repositoryFacade.doesSnapshotTableExist(masterRepoId, conn);
        if (exists) {
            String sql = "DELETE FROM B_SNAPSHOT_"+masterRepoId.intValue()+" WHERE "+"ITEM_ID" + " = " + itemId;
            PreparedStatement st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            conn.commit();

            boolean kvExists = repositoryFacade.doesSnapshotKeyValueTableExist(masterRepoId, conn);
            if (kvExists) {
                performSnapshotKeyValueDelete(itemId, repository, bsession, conn);
            }

            // Delete language snapshots
            performSnapshotLanguagesDelete(itemId, repository, bsession, conn);
        }
    }

    /**
     * Runs only when the snapshot language indicator is 1, and skips only languages whose
     * indicator is exactly 1. Errors are logged and not rethrown.
     */
    private void performSnapshotLanguagesDelete(Long itemId, BmasterRepository repository, Bsession bsession, Connection conn) throws Exception {
        PreparedStatement st = null;
        try {            
            List<Blanguage> langList = null;
            boolean languagesUsed = false;
            if (repository.getSnapshotLangInd() != null && repository.getSnapshotLangInd() == 1) {
                languagesUsed = true;
            }
            if (languagesUsed) {
                Long masterRepoId = repository.getMasterRepositoryId();
                AdminFacade adminFacade = AdminFacade.getNewInstance();
                langList = adminFacade.getLanguageList(bsession);
                // A null language list raises an exception that the catch below only logs.
                Iterator<Blanguage> iter = langList.iterator();
                RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
                while (iter.hasNext()) {
                    Blanguage lang = iter.next();
                    boolean isDefault = false;
                    if (lang.getDefaultInd() != null && lang.getDefaultInd() == 1) isDefault = true;
                    if (!isDefault) {
                        boolean exists = repositoryFacade.doesSnapshotTableExist(masterRepoId, "_"+lang.getExtension(), conn);
                        if (exists) {
                            String sql = "DELETE FROM B_SNAPSHOT_"+masterRepoId.intValue()+"_"+lang.getExtension().replace("-", "_")+" WHERE "+"ITEM_ID" + " = " + itemId;
                            st = conn.prepareStatement(sql);
                            try {
                                st.execute();
                                st.close();
                            } catch (Exception delEx) {
                                st.close();
                            }
                            conn.commit();
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception ignore) {;}
        }
    }

    /**
     * Empties the repository's main snapshot table. The table itself is kept.
     */
    private static void performSnapshotDelete(Long masterRepoId, Connection conn) throws Exception {
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        boolean exists = repositoryFacade.doesSnapshotTableExist(masterRepoId, conn);
        if (exists) {
            String sql = "DELETE FROM B_SNAPSHOT_"+masterRepoId.intValue();
            PreparedStatement st = conn.prepareStatement(sql);
            st.execute();
            st.close();
            conn.commit();
        }
    }

    /**
     * Loads the repository by id to read its language flag, then empties every non-default
     * language snapshot table.
     */
    private void performSnapshotLanguagesDelete(Long masterRepoId, Bsession bsession, Connection conn) throws Exception {
        PreparedStatement st = null;

        try {            
            List<Blanguage> langList = null;
            boolean languagesUsed = false;
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            BmasterRepository repository = repositoryFacade.getMasterRepositoryLite(masterRepoId, bsession);
            if (repository.getSnapshotLangInd() != null && repository.getSnapshotLangInd() == 1) {
                languagesUsed = true;
            }
            if (languagesUsed) {
                AdminFacade adminFacade = AdminFacade.getNewInstance();
                langList = adminFacade.getLanguageList(bsession);
                Iterator<Blanguage> iter = langList.iterator();
                while (iter.hasNext()) {
                    Blanguage lang = iter.next();
                    boolean isDefault = false;
                    if (lang.getDefaultInd() != null && lang.getDefaultInd() == 1) isDefault = true;
                    if (!isDefault) {
                        boolean exists = repositoryFacade.doesSnapshotTableExist(masterRepoId, "_"+lang.getExtension(), conn);
                        if (exists) {
                            String sql = "DELETE FROM B_SNAPSHOT_"+masterRepoId.intValue()+"_"+lang.getExtension().replace("-", "_");
                            st = conn.prepareStatement(sql);
                            try {
                                st.execute();
                                st.close();
                            } catch (Exception delEx) {
                                st.close();
                            }
                            conn.commit();
                        }
                    }
                }
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        } finally {
            try {
                if (st != null) st.close();
            } catch (Exception ignore) {;}
        }
    }

    /**
     * Only B_REPOSITORY_LINK rows are removed: first the links where this repository is the child,
     * then the links under relationships it parents. B_LINK_RELATIONSHIP rows stay, and each
     * delete is committed separately.
     */
    private static void deleteRepositoryLinksAndPropertiesForRepository(Long masterRepoId, Connection conn) throws Exception {
       // Delete the links in which this repository is the child...
       String sql = "DELETE FROM B_REPOSITORY_LINK where child_repository_id = "+masterRepoId.intValue();
       PreparedStatement st = conn.prepareStatement(sql);
       st.execute();
       st.close();
       conn.commit();
      
       // Delete the links of relationships whose parent is this repository...
       sql = "DELETE FROM B_REPOSITORY_LINK where link_relationship_id in (select link_relationship_id from B_LINK_RELATIONSHIP where parent_repository_id = "+masterRepoId.intValue()+")";
       st = conn.prepareStatement(sql);
       st.execute();
       st.close();
       conn.commit();
    }

    /**
     * Event triggers are enabled by default.
     */
    public CustomRepositoryItem deleteItem(CustomRepositoryItem item, Bsession bsession) throws CatalogException {
        boolean allowEventTrigger = true;
        return deleteItem(item, allowEventTrigger, bsession);
    }

	//Delete an item from the repository given by item id.
    public CustomRepositoryItem deleteItem(CustomRepositoryItem item, boolean allowEventTrigger, Bsession bsession) throws CatalogException
    {
		CustomDbConnection customConnection = null;
		String repositoryName = "";

    	try
    	{   
    		getLogger().log(Level.FINE, "Enter");
    		customConnection = new CustomDbConnection();
    		Connection conn = customConnection.getConnection();

    		// This check runs before any row is touched. The CatalogException it throws is caught
    		// by the catch below and rethrown as the general deleteItem error, after a rollback
    		// that has nothing to undo.
    		if (!item.isDeletable())
    		{
				Object vargs[] = new Object[0];
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.deleteItem.notDeletable", vargs, bsession);
    		}

    		BmasterRepositoryItem bMRepItem = new BmasterRepositoryItem();
    		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

    		// Get master repository
			repositoryName = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession).getMasterRepository().getName();
    		// The name is read from the repository found by id, then used to load the
    		// BmasterRepository that the snapshot delete needs.
    		BmasterRepository masterRep = repositoryFacade.getMasterRepository(repositoryName, bsession);

    		// Delete the Bmaster Repository Item
    		bMRepItem.setItemId(item.getItemId());
    		bMRepItem.setRepositoryId(item.getRepositoryId());
    		// All deletes below share this connection and are committed together further down, so
    		// a failure before that commit rolls back every one of them.
    		bMRepItem.delete(conn, bsession);

    		PreparedStatement st = conn.prepareStatement("DELETE FROM B_MEDIA_MAPPING WHERE ITEM_ID = ? and MASTER_REPOSITORY_ID = ?");
			st.setLong(1, item.getItemId());
			st.setLong(2, item.getRepositoryId());
			st.execute();
			st.close();

	        // remove extended attributes on items; failures are ignored
	        try { performExtendedAttrDelete(item, conn, bsession); } catch (Exception e) {  }
	        // remove snapshot data for the item
	        performSnapshotDelete(item.getItemId(), masterRep, bsession, conn);    

			// delete referenced pending request attr rows
			st = conn.prepareStatement("delete from B_PENDING_REQUEST_ATTR where PENDING_REQUEST_DETAIL_ID in " + 
					"(select PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr" +
					" where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and prd.ITEM_ID=? and pr.REPOSITORY_ID =?)");
	        // Attr rows are found through B_PENDING_REQUEST_DETAIL, so they must be deleted before
	        // the detail rows below. Once the details are gone, this subquery would match nothing
	        // and the attr rows would stay.
	        st.setLong(1, item.getItemId().intValue()); 
			st.setLong(2, item.getRepositoryId().intValue());
			st.execute();
			st.close();
			
			// delete referenced pending request detail rows
			st = conn.prepareStatement("delete from B_PENDING_REQUEST_DETAIL where PENDING_REQUEST_DETAIL_ID in "+ 
				"(select prd.PENDING_REQUEST_DETAIL_ID from B_PENDING_REQUEST_DETAIL prd, B_PENDING_REQUEST pr"+ 
				" where pr.PENDING_REQUEST_ID = prd.PENDING_REQUEST_ID and prd.ITEM_ID=? and pr.REPOSITORY_ID=?)");
	        st.setLong(1, item.getItemId().intValue());
	        st.setLong(2, item.getRepositoryId().intValue());	        
	        st.execute();
			st.close();	        

			//delete if the item is part of any saved set
			PreparedStatement st2 = conn.prepareStatement("DELETE FROM B_SAVED_SET_ITEM WHERE ITEM_ID = ? ");
	        // This matches on ITEM_ID alone, so the item leaves every saved set, whatever its
	        // repository.
	        st2.setLong(1, item.getItemId());	       
	        st2.execute();
			st2.close();

			// delete the item's repository links and their properties
			deleteRepositoryLinksAndPropertiesForItem(item.getItemId(), conn);
			// The commit comes before the event, so the external function runs with the item
			// already deleted. If the event throws, the rollback in the catch cannot undo these
			// deletes, but the caller still gets a CatalogException.
			conn.commit();
	        CustomItemId cid = new CustomItemId(item.getItemId(), null);
			if (allowEventTrigger) 
			{
				// The repository is loaded again by id to pass to the delete event. Action code 3
				// is the delete event.
				MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
				getLogger().info("The value of repository id in deleteItem() is - " + item.getRepositoryId());
				// action 3: delete event
				invokeExternalFunction(masterRepObj, cid, 3, item , bsession);
			}
    	}
    	catch (Exception e)
    	{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			
			try 
			{
				// If the connection was never created, the exception raised here is caught and
				// logged. The original error is still the one rethrown.
				if(customConnection.getConnection() != null)
				    customConnection.getConnection().rollback();
			}
			catch (Exception ex)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
    		throw new CatalogException("repositoryData.facade", "repository.data.facade.error.deleteItem", null, e, bsession);
    	}
    	finally 
    	{
			// This runs on success and on failure. Close errors are discarded so they never
			// replace the return value or the thrown CatalogException.
			try { if (customConnection != null) customConnection.closeIfLocal(); }
			catch (Exception e) { }
    	}
		getLogger().log(Level.FINE, "Exit");
        return item;
    }       

    // generate the Update Attrs XML for the given repository attributes
	private String getUpdateAttrsXml(List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList, 
		HashMap<String, String> repoAttrsNameValMap)
    {
		// This returns null for a null or empty map, and also when no name matched a mapping, so
		// callers never receive an empty <Attrs></Attrs>.
		if(repoAttrsNameValMap == null || repoAttrsNameValMap.size() <= 0)
		{
			return null;
		}

		// If two mappings share a name, the later one in the list wins.
		HashMap<String, String> attrNameToSysIdMap = new HashMap<String, String>();
		
		Iterator<BrepositoryFmtAttrMapping> attrMappingIterator = repositoryFmtAttrMappingList.iterator();
		BrepositoryFmtAttrMapping mapping = null;
		
		while(attrMappingIterator.hasNext())
		{
			mapping = attrMappingIterator.next();
			attrNameToSysIdMap.put(mapping.getBformatAttr().getName(), mapping.getBformatAttr().getFormatAttrId().toString());
		}
		
		StringBuffer buf = new StringBuffer();	
		buf.append("<Attrs>");
		
		// The keys come from a HashMap, so the order of keyValuePairs in the XML is not fixed.
		Iterator<String> iterator = repoAttrsNameValMap.keySet().iterator();
		String name = "";
		String attrSysId = "";
		String val = "";
		boolean hasValFlag = false;
		
		while(iterator.hasNext())
		{
			name = iterator.next();
			val = repoAttrsNameValMap.get(name);
			attrSysId = attrNameToSysIdMap.get(name);
			// <keyValuePair><attrSystemName>F_1401</attrSystemName><attrValue>Status2 changed</attrValue></keyValuePair>
			if(attrSysId != null && !attrSysId.equals(""))
			{
				hasValFlag = true;
				buf.append("<keyValuePair>");
				buf.append("<attrSystemName>");
				buf.append("F_" + attrSysId);
				buf.append("</attrSystemName>");
				buf.append("<attrValue>");
				// Only the value is escaped. For example, a mapping "Status2" with format attr id
				// 1401 and the value "a&b" gives
				// <attrSystemName>F_1401</attrSystemName><attrValue> holding the escaped "a&b".
				buf.append(StringUtils.forXML(val));
				buf.append("</attrValue>");
				buf.append("</keyValuePair>");
			}
			else
			{
				// invalid repository attribute name, output to sys log only
				getLogger().severe("invalid attr name: " + name);
			}
		}
		
		buf.append("</Attrs>");

		if (hasValFlag)
		{
			return buf.toString();
		}
		else
		{
			return null;
		} 
    }

	// generate the Update Status XML for the given status fields
	private static String getUpdateStatusXml( HashMap<String, String> repoAttrsNameValMap)
	{
		// This returns null for a null or empty map. Entries with a null or empty name are
		// skipped, and null is returned if none remain.
		if (repoAttrsNameValMap == null || repoAttrsNameValMap.size() <= 0)
		{
			return null;
		}

		StringBuffer buf = new StringBuffer();
		buf.append("<Status>");

		Iterator<String> iterator = repoAttrsNameValMap.keySet().iterator();
		String name = "";
		String val = "";
		boolean hasNameFlag = false;

		while (iterator.hasNext())
		{
			name = iterator.next();
			val = repoAttrsNameValMap.get(name);

			if (name != null && !name.equals(""))
			{
				hasNameFlag = true;
				buf.append("<keyValuePair><statusAttrName>");
				buf.append(name);
				buf.append("</statusAttrName><statusValue>");
				buf.append(StringUtils.forXML(val));
				buf.append("</statusValue></keyValuePair>");
			}
		}
		buf.append("</Status>");

		if (hasNameFlag)
			return buf.toString();
		else
			return null;
	}	

	/**
	 * All argument and partner-repository checks run before any connection is opened. Each failure
	 * throws its own CatalogException key.
	 */
	public void promoteItems(MasterDetailObject srcMasterDetailObject, String promoteConfigId, String itemIdsStr, Bsession bsession) throws CatalogException
	{
		if(srcMasterDetailObject == null)
		{
			getLogger().severe("No source repository object");
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.promoteItems.noSrcRepo", null, bsession);			
		}

		if((promoteConfigId == null) || promoteConfigId.equals(""))
		{
			getLogger().severe("No promoteConfigId specified.");
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.promoteItems.noPromoteConfigId", null, bsession);			
		}
		
		if((itemIdsStr == null) || itemIdsStr.equals(""))
		{
			getLogger().severe("No item ids specified.");
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.promoteItems.noItemIds", null, bsession);
		}

		String srcRepoName = srcMasterDetailObject.getMasterRepository().getName();
		if(srcMasterDetailObject.getMasterRepository().getStagingProdPartnerRepoId() == null)
		{
			getLogger().severe("No partner repository specified for the source repository: " + srcMasterDetailObject.getMasterRepository().getName());
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.promoteItems.noPartnerRepoId", null, bsession);
		}

		CustomDbConnection customConnection = null;

		// Get the target repository object
		MasterRepositoryObject targetRepoObj = null;
		BmasterRepository targetRepo = null;
		try
		{
			// The target is the source's staging/prod partner, loaded lite by that id and then in
			// full. Any failure is reported as an invalid partner id. The cause is logged but not
			// chained.
			targetRepo = RepositoryFacade.getInstance().getMasterRepositoryLite(srcMasterDetailObject.getMasterRepository().getStagingProdPartnerRepoId(), bsession);
			targetRepoObj = RepositoryFacade.getInstance().getMasterRepository(targetRepo.getMasterRepositoryId(), bsession);
		}
		catch(Exception ex)
		{
			getLogger().severe("Fail to load the target repository " 
				+ srcMasterDetailObject.getMasterRepository().getStagingProdPartnerRepoId().toString() 
				+ " for the source repo: " + srcMasterDetailObject.getMasterRepository().getName());
			getLogger().severe(ex);
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.promoteItems.invlaidPartnerRepoId", null, bsession);
		}

		String targetRepoName = targetRepo.getName();

		HashMap<String, String> srcRepoStatusNameValMap = new HashMap<String, String>();
		HashMap<String, String> targetRepoStatusNameValMap = new HashMap<String, String>();

		HashMap<String, String> otherProdAttrsToUpdateNameValMap = new HashMap<String, String>();
		HashMap<String, String> otherStagAttrsToUpdateNameValMap = new HashMap<String, String>();

		// Load the status field values that need to be updated during promote
		envMgr.loadRepoPromoteUpdateStatusAttrInfoHashMap(promoteConfigId, srcRepoName, 
			srcRepoStatusNameValMap, targetRepoStatusNameValMap, otherStagAttrsToUpdateNameValMap, otherProdAttrsToUpdateNameValMap, 
			srcMasterDetailObject.getMasterRepository());

		String otherProdAttrsToUpdateXml =null;
		String otherStagingAttrsToUpdateXml =null;
		String statusProdToUpdateXml =null;
		String statusStagingToUpdateXml =null;

		// Prod Status update data
		if(targetRepoStatusNameValMap != null && targetRepoStatusNameValMap.size() > 0)
		{
			statusProdToUpdateXml = getUpdateStatusXml(targetRepoStatusNameValMap);
			// An empty result is treated like null, so the default status XML below applies.
			if(statusProdToUpdateXml != null && statusProdToUpdateXml.equals(""))
			{
				statusProdToUpdateXml = null;
			}
		}
		// The default for prod sets RECORD_STATE to 1 and HAS_ERROR_IND to 0. The staging default
		// below sets only RECORD_STATE.
		if(statusProdToUpdateXml == null)
		{
			//default
			statusProdToUpdateXml = "<Status><keyValuePair><statusAttrName>RECORD_STATE</statusAttrName><statusValue>1</statusValue></keyValuePair>" +
			"<keyValuePair><statusAttrName>HAS_ERROR_IND</statusAttrName><statusValue>0</statusValue></keyValuePair></Status>";
		}
		// Staging Status update data
		if(srcRepoStatusNameValMap != null && srcRepoStatusNameValMap.size() > 0)
		{
			statusStagingToUpdateXml = getUpdateStatusXml(srcRepoStatusNameValMap);
			if(statusStagingToUpdateXml != null && statusStagingToUpdateXml.equals(""))
			{
				statusStagingToUpdateXml = null;
			}
		}
		if(statusStagingToUpdateXml == null)
		{
			// Default
			statusStagingToUpdateXml = "<Status><keyValuePair><statusAttrName>RECORD_STATE</statusAttrName><statusValue>1</statusValue></keyValuePair></Status>";
		}

		//other attributes to update
		if(otherProdAttrsToUpdateNameValMap != null && otherProdAttrsToUpdateNameValMap.size() > 0)
		{
			// Prod attribute names resolve against the target repository's mappings, and staging
			// names against the source's. Unknown names are logged and dropped. A null result
			// reaches the procedure as SQL null.
			otherProdAttrsToUpdateXml = getUpdateAttrsXml(targetRepoObj.getRepositoryFmtAttrMappingList(), otherProdAttrsToUpdateNameValMap);
		}

		//other attributes to update
		if(otherStagAttrsToUpdateNameValMap != null && otherStagAttrsToUpdateNameValMap.size() > 0)
		{
			otherStagingAttrsToUpdateXml = getUpdateAttrsXml(srcMasterDetailObject.getRepositoryFmtAttrMappingList(), otherStagAttrsToUpdateNameValMap);
		}

		// The connection is opened only after all the XML is built, so errors in the configuration
		// or XML never hold a connection.
		customConnection = new CustomDbConnection();
		Connection conn = customConnection.getConnection();        	
		CallableStatement callableStatement = null;
		try
		{
			long startTime = System.currentTimeMillis();
			getLogger().fine(" Start promoting items from the source repository to the target repository............");

			// PARAMETER 1 - srcRepoName VARCHAR2 
			// PARAMETER 2 - targetRepoName VARCHAR2             
			// PARAMETER 3 - srcSavedSetName VARCHAR2          
			// PARAMETER 4 - srcItemIds VARCHAR2                
			// PARAMETER 5 - validationTypeInd NUMBER           
			// PARAMETER 6 - otherProdAttrsToUpdateXml CLOB
			// PARAMETER 7 - otherStagingAttrsToUpdateXml CLOB

			// PARAMETER 8 - statusProdToUpdateXml CLOB        
			// PARAMETER 9 - statusStagingToUpdateXml CLOB     
			// PARAMETER 10 - debugInd in NUMBER
			// PARAMETER 11 - prodRepoSavedSetName OUT VARCHAR2           
			// PARAMETER 12 - targetItemIds OUT VARCHAR
			// PARAMETER 13 - NUMBER
			// PARAMETER 14 - TIMESTAMP

			getLogger().fine(" Starting epim_promote_bulk ");
			getLogger().fine(" Source Repo Name = " + srcRepoName);
			getLogger().fine(" Target Repo Name = " + targetRepoName);
			getLogger().fine(" Source Repo SavedSet Name = null");
			getLogger().fine(" Source itemIds = " + itemIdsStr);
			getLogger().fine(" validationTypeInd = 0");

			String promoteItemType = "";
			// load ValidationOptions from jsonProperties when present
			PromotionConfigObj promObj = new PromotionConfigObj();
			// When jsonProperties exist, the JSON validation option is used even if it is empty.
			// Otherwise the config key is built from the id. For example, "p1" gives
			// "repo.promote.config.p1.default.validation.option", defaulting to "1".
			if(srcMasterDetailObject.getMasterRepository().getJsonProperties() != null)
			{		
				JsonPropertiesReader.readPromotionJsonProperty(srcMasterDetailObject.getMasterRepository().getJsonProperties(), promObj);
				promoteItemType = promObj.getValidationOptions();
				promObj = null;
			}
			else
			{
				promoteItemType = envMgr.getConfig("repo.promote.config." + promoteConfigId +".default.validation.option", String.valueOf("1"));
			}
			getLogger().config("ValidationOptions Type = " + promoteItemType);

			// There are fourteen placeholders, matching the parameter list above.
			String sql = "{call epim_promote_bulk(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";			
			callableStatement = conn.prepareCall(sql);

			int debugInd = 0;
			Calendar cal = Calendar.getInstance();
			java.sql.Timestamp sqlTime= new java.sql.Timestamp(cal.getTimeInMillis());

			// set input parameters
			callableStatement.setString(1, srcRepoName);
			callableStatement.setString(2, targetRepoName);  
			// No source saved set is passed, so items are selected only by the id list in
			// parameter 4.
			callableStatement.setString(3, null);    
			callableStatement.setString(4, itemIdsStr);

			int validationTypeInd = 1;
			try
			{
				// A null or non-numeric option throws here and falls back to 1.
				validationTypeInd = Integer.parseInt(promoteItemType);
			}
			catch(Exception ex)
			{
				validationTypeInd = 1;
			}
			callableStatement.setInt(5, validationTypeInd);

			// On PostgreSQL the procedure takes these four lists as xml.
			if (DataAccessHelper.isPostgreSQL) {
				callableStatement.setObject(6, otherProdAttrsToUpdateXml, java.sql.Types.SQLXML);
				callableStatement.setObject(7, otherStagingAttrsToUpdateXml, java.sql.Types.SQLXML);
				callableStatement.setObject(8, statusProdToUpdateXml, java.sql.Types.SQLXML);
				callableStatement.setObject(9, statusStagingToUpdateXml, java.sql.Types.SQLXML);
			} else {
				callableStatement.setString(6, otherProdAttrsToUpdateXml);
				callableStatement.setString(7, otherStagingAttrsToUpdateXml);
				callableStatement.setString(8, statusProdToUpdateXml);
				callableStatement.setString(9, statusStagingToUpdateXml);
			}
			callableStatement.setInt(10, debugInd);     

			// set the parameter for out value
			callableStatement.registerOutParameter(11, java.sql.Types.VARCHAR);  
			callableStatement.registerOutParameter(12, java.sql.Types.VARCHAR);  

			callableStatement.setLong(13, 0L);
			callableStatement.setTimestamp(14, sqlTime);

			// Execute the procedure
			callableStatement.execute();     
			// The commit follows the call directly. The OUT parameters are read from the statement
			// afterwards.
			conn.commit();

			String prodRepoSavedSetName = callableStatement.getString(11);
			String targetItemIds = callableStatement.getString(12);

			getLogger().fine(" Ending epim_promote_bulk ");
			getLogger().fine(" Completed epim_promote_bulk in  " + (System.currentTimeMillis() - startTime) 
					+ " ms. saved set [" + prodRepoSavedSetName 
					+ "] and The promoted target items: [" 
					+ targetItemIds + "]");
			getLogger().fine(" ");

			getLogger().fine("Completed epim_promote_bulk in  " + (System.currentTimeMillis() - startTime) + " ms.");
		}
		catch (Exception e)
		{
			getLogger().fine("Error calling the store procedure: epim_promote_bulk " );
			getLogger().severe(e);
			e.printStackTrace();

			try 
			{
				if(customConnection.getConnection() != null)
				{
					customConnection.getConnection().rollback();
				}
			}
			catch (Exception ex)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
			}
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.promoteItems", null, e, bsession);
		}
		finally
		{            	
			try
			{
				if(callableStatement != null)
				{	
					callableStatement.close();
				}
			}
			catch(Exception e){}

			try 
			{				
				if (customConnection != null) 
				{
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e) { }
		}
	}

	/**
	 * Deletes with no merged-into ids, because every lookup in the empty map yields null.
	 */
	public void deleteItemList(ArrayList<Long> itemIDList, Bsession bsession) throws CatalogException {
		HashMap<Long, Long> mergedIntoMap = new HashMap<Long, Long>();
		deleteItemList(itemIDList, mergedIntoMap, bsession);
	}

	/**
	 * Each item goes through deleteItem with events on, and deleteItem commits each one. An
	 * exception stops the loop, and items already processed stay deleted.
	 */
	public void deleteItemList(ArrayList<Long> itemIDList, HashMap<Long, Long> mergedIntoMap, Bsession bsession) throws CatalogException
    {
    	PreparedStatement st = null;
    	PreparedStatement st2 = null;
		CustomDbConnection customConnection = null;

    	try
    	{
    		getLogger().log(Level.FINE, "Enter");
    		customConnection = new CustomDbConnection();
    		Connection conn = customConnection.getConnection();        	

    		// A null map is treated as empty.
    		if (mergedIntoMap == null) {
    			mergedIntoMap = new HashMap<Long, Long>();
    		}
			
			// use read-uncommitted isolation on SQL Server
    		if (DataAccessHelper.isSQLServer) {
    		    conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
    		}			
    		conn.setAutoCommit(false);
    		
    		if (itemIDList != null && itemIDList.size() > 0) {
    			Iterator<Long> iter = itemIDList.iterator();
    			RepositoryFacade.getNewInstance();			
    			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
    			while (iter.hasNext()) {
    				Long itemId = iter.next();
    				// An id missing from the map gets a null merged-into id.
    				Long mergedIntoItemId = mergedIntoMap.get(itemId);
    				getLogger().log(Level.FINE, " .. attempting to delete ItemID: " + itemId.longValue());
    				
    	    		BmasterRepositoryItem item = repositoryDataFacade.getItem(itemId, bsession);
    				item.setMergedIntoItemId(mergedIntoItemId);
    				CustomRepositoryItem cri = new CustomRepositoryItem(item);
    				deleteItem(cri, true, bsession);
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    		throw new CatalogException("repositoryData.facade", "repository.data.facade.error.deleteItem", null, e, bsession);
    	}
    	finally 
    	{
    		try { if (st != null) st.close(); } catch (Exception e) {}
    		try { if (st2 != null) st2.close(); } catch (Exception e) { }
			try { if (customConnection != null) customConnection.closeIfLocal(); }
			catch (Exception e) { }
    	}
    	getLogger().log(Level.FINE, "Exit");
    }   

    // delete repository links and link properties for this item
    public void deleteRepositoryLinksAndPropertiesForItem(Long itemId, Connection oracleConn) throws Exception
    {
    	// Links where the item is either parent or child are removed. Nothing is committed here,
    	// so the caller owns the transaction. Properties must go first, because they are found
    	// through the link ids this query returns.
    	String query = "SELECT REPOSITORY_LINK_ID FROM B_REPOSITORY_LINK WHERE PARENT_ITEM_ID = ? OR CHILD_ITEM_ID = ?";
        PreparedStatement st = oracleConn.prepareStatement(query);
        st.setLong(1, itemId);
        st.setLong(2, itemId);        
        ResultSet rs = st.executeQuery();

    	long linkId;
    	while (rs.next()) {
    		linkId = rs.getLong(1);

    		// delete the link's properties
    		PreparedStatement st2 = oracleConn.prepareStatement("DELETE FROM B_PROPERTY_VALUE WHERE OBJECT_TYPE = ? AND OBJECT_ID = ?");
    		// This literal must match the object type stored for link property rows, or their
    		// properties are left behind.
    		st2.setString(1, "BrepositoryLink");
    		st2.setLong(2, linkId);
    		st2.execute();
    		st2.close();
    		
    	}
    	
    	if (rs != null)
    	{
    		rs.close();
    	}
        st.close();
        
        st = oracleConn.prepareStatement("DELETE FROM B_REPOSITORY_LINK WHERE PARENT_ITEM_ID = ? OR CHILD_ITEM_ID = ?");
        st.setLong(1, itemId);
        st.setLong(2, itemId);
        st.execute();
        st.close();        
    }     

  /**
   * Delete the repository items of the specified Master Repository,
   * using the specified session.
   * @param   masterRepositoryId  The id of the Master Repository whose items
   *                              are to be deleted.
   * @param   bsession            The session information.
   */
  public void deleteMasterRepositoryItems(Long masterRepositoryId, Bsession bsession)
  throws CatalogException
  {
    CustomHibernateSession chSession = null;
    Transaction trx = null;
    CustomDbConnection customConnection = null;
    getLogger().log(Level.FINE, "Enter - masterRepositoryId: "
        + masterRepositoryId);
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      chSession = new CustomHibernateSession(factory);
      Session session = chSession.getSession();
      // Remove the master repository items
      trx = session.beginTransaction();
      // Each step commits in its own transaction. If a step throws, the steps before it stay
      // committed and the rest are skipped. The exception is only logged and is not rethrown.
      BmasterRepositoryItem.deleteItems(masterRepositoryId, session);
      DataAccessHelper.commitHibernateTrx(trx);
      // Remove the master repository item history
      trx = session.beginTransaction();
      BrepositoryItemHistory.deleteItems(masterRepositoryId, session);
      DataAccessHelper.commitHibernateTrx(trx);
      trx = session.beginTransaction();
      // Remove master repository item snapshots
      performSnapshotDelete(masterRepositoryId, conn);
      DataAccessHelper.commitHibernateTrx(trx);
      // Remove master repository item snapshot languages
      trx = session.beginTransaction();
      performSnapshotLanguagesDelete(masterRepositoryId, bsession, conn);
      DataAccessHelper.commitHibernateTrx(trx);
      // Remove repository links and properties
      trx = session.beginTransaction();
      deleteRepositoryLinksAndPropertiesForRepository(masterRepositoryId,conn);
      DataAccessHelper.commitHibernateTrx(trx);
    }
    catch (Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    }
    finally {
      try {
        if (chSession != null) chSession.closeIfLocal();
      }
      catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
        //       Throw a custom exception class
        Object[] vargs = new Object[] { masterRepositoryId };
        // A CatalogException reaches the caller only when closing the session fails, not when a
        // delete step fails.
        throw new CatalogException ("repositoryData.facade",
          "repository.data.facade.error.deleteItem", vargs, e, bsession);
      }

      try {
        if (customConnection != null) customConnection.closeIfLocal();
      }
      catch (Exception e) {
         //ignore
      }
    }
    getLogger().log(Level.FINE, "Exit");
  }

  /**
   * Updates each item in place and returns the same list object. Items are handled one at a time,
   * each with its own connection and commit.
   */
  public ArrayList<CustomRepositoryItem> updateItemStatusList(ArrayList<CustomRepositoryItem> itemList, Bsession bsession)
  throws CatalogException
  {
    getLogger().log(Level.FINE, "Enter");
    Iterator<CustomRepositoryItem> itemIter = itemList.iterator();
    while (itemIter.hasNext()) {
      CustomRepositoryItem item = itemIter.next();
      item = updateItemStatus(item, bsession);
    }
    getLogger().log(Level.FINE, "Exit");
    return itemList;
  }

  /**
   * Writes the item's status fields, commits, and then notifies the event handler if it is enabled
   * for the repository. Database errors are logged and rolled back rather than thrown, so the
   * status strings are still set on the returned item.
   */
  public CustomRepositoryItem updateItemStatus(CustomRepositoryItem item, Bsession bsession)
  throws CatalogException
  {
    BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
    String formatTypeCode = null;
    Long itemHistoryId = null;
    CustomDbConnection customConnection = null;
    Connection conn = null;
    try {
      getLogger().log(Level.FINE, "Enter");
      RepositoryDataFacade repositoryDataFacade =
        RepositoryDataFacade.getNewInstance();
      customConnection = new CustomDbConnection();
      conn = customConnection.getConnection();
      if (item.getProfileId() == null) {
        Bprofile bProfile = repositoryDataFacade.getProfile(
          item.getRepositoryId(), item.getIsMasterRepItem(), bsession);
        formatTypeCode = bProfile.getFormatTypeCode();
        item.setProfileId(bProfile.getProfileId());
      }
      else if (formatTypeCode == null) {
        formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(
          item.getProfileId(), bsession);
      }
      getLogger().fine("update status for master repository item:" +
      item.getItemId());
      mRepItem = setMRepItemStatusFields(mRepItem, item, bsession);
      // Update the object in the database.
      itemHistoryId = mRepItem.updateStatus(conn,bsession.getBuser());
      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      repositoryFacade.getMasterRepository(item.getRepositoryId(),
          bsession).getMasterRepository().getName();
      // The status change is committed before any external function is invoked.
      conn.commit();

      MasterDetailObject mro = repositoryFacade.getMasterDetail(item.getRepositoryId(),
                                                                bsession);
      // Notify the external event handler when it is enabled for the repository:
      // action 2 when the item is delisted, then action 5 for every update.
      if (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile())){
      getLogger().info("Case 3 :The value of (envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile() " +
						"in updateItemStatus() is - " + envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()));
      CustomItemId cid = new CustomItemId(item.getItemId(), itemHistoryId);
      MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(item.getRepositoryId(), bsession);
      getLogger().log(Level.INFO, "invokeExternalFunction: masterRepObj.getMasterRepository().getRepositoryId() = "
						+ masterRepObj.getMasterRepository().getRepositoryId());
      if (isItemDelisted(item))
      {
        // For a delisted item, action 2 always runs before action 5.
        invokeExternalFunction(masterRepObj, cid,
                   2, null, bsession);
      }
      getLogger().log(Level.INFO, "invokeExternalFunction: ItemId = " + mRepItem.getItemId() + " HistoryId = " + itemHistoryId);
      boolean syncFunctionCalled = invokeExternalFunction(masterRepObj, cid,
                   5, null, bsession);
      getLogger().log(Level.INFO, "invokeExternalFunction: syncFunctionCalled = " + syncFunctionCalled + " for repository id = " + masterRepObj.getMasterRepository().getRepositoryId());
      }
    } catch (Exception e) {
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      try {
        if (conn != null) {
          conn.rollback();
        }
      }
      catch (Exception e1) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e1.getMessage());
      }
    }
    finally {
      try {
        if (conn != null) {
          conn.commit();
        }
      }
      catch (Exception e) {
        getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
      }

      try {
        if (customConnection != null) customConnection.closeIfLocal();
      }
      catch (Exception e) {
        // ignore
      }
    }
    // This runs after the connection is released, and also after a failure. formatTypeCode is null
    // if the failure happened before the profile lookup.
    BaseCatalog baseCatalog = CatalogFactory.getInstance().
      getCatalog(formatTypeCode, bsession);
    baseCatalog.setStatusStrings(item, bsession);
    getLogger().log(Level.FINE, "Exit");
    return item;
  }

  /**
   * Throws NullPointerException when the record state is null. In updateItemStatus that exception
   * is caught and logged.
   */
  private static boolean isItemDelisted(CustomRepositoryItem item)
  throws Exception
  {
    boolean isDelisted = false;
    // record state 3 marks a delisted item
    if (item.getRecordState().intValue() == 3)
    {
      isDelisted = true;
    }
    return isDelisted;
  }

public ArrayList<String> loadRepositoryAttrNameList(Long repositoryId, boolean isMasterRep)throws Exception{

	    // Stays null if any step fails, so the caller gets null instead of an exception.
	    ArrayList<String> returnList = null;
		CustomDbConnection customConnection = null;
		try {
		  customConnection = new CustomDbConnection();
		  Connection conn = customConnection.getConnection();
		  ArrayList<String> attrNameList = new ArrayList<String>();
		  PreparedStatement st = null;
		  if (isMasterRep)
		  {
			// For a master repository only static attributes are listed. For a customer repository
			// every mapped attribute of its master repository is listed.
			st = conn.prepareStatement("select rfam.FORMAT_ATTR_ID" +
			 " from B_REPOSITORY_FMT_ATTR_MAPPING rfam, B_FORMAT_ATTR fa" +
			 " where rfam.FORMAT_ATTR_ID=fa.FORMAT_ATTR_ID" +
			 " and rfam.MASTER_REPOSITORY_ID = " + repositoryId.intValue() + " and " +
			 "fa.STATIC_IND = 1");
		  }
		  else
		  {
			st = conn.prepareStatement("select FORMAT_ATTR_ID" +
			" from B_REPOSITORY_FMT_ATTR_MAPPING" +
			" where MASTER_REPOSITORY_ID = (select MASTER_REPOSITORY_ID " +
			"from B_CUSTOMER_REPOSITORY where CUSTOMER_REPOSITORY_ID = " +
			repositoryId.intValue() + ")");
		  }
		  ResultSet rs = st.executeQuery();
		  while (rs.next())
		  {
			int formatAttrId = rs.getInt(1);
			// Column names are built from the format attribute id, e.g. id 42 gives "F_42".
			String name = "F_" + formatAttrId;
			attrNameList.add(name);
		  }
		  returnList = attrNameList;
		  rs.close();
		  st.close();
		  conn.commit();
		}
		catch (Exception e) {
		}
		finally {
		  if (customConnection != null) customConnection.closeIfLocal();
		}
		return returnList;
  }

  public ArrayList<BformatAttr> loadRepositoryBfmtAttrCRList(Long repositoryId, boolean isMasterRep)throws Exception{

	    // Only the master case prepares a statement. With isMasterRep false, st stays null and the
	    // method returns null.
	    ArrayList<BformatAttr> returnList = null;
		CustomDbConnection customConnection = null;
		try {
		  customConnection = new CustomDbConnection();
		  Connection conn = customConnection.getConnection();
		  ArrayList<BformatAttr> attrNameList = new ArrayList<BformatAttr>();
		  PreparedStatement st = null;
		  if (isMasterRep)
		  {
			st = conn.prepareStatement("select rfam.FORMAT_ATTR_ID" +
			 " from B_REPOSITORY_FMT_ATTR_MAPPING rfam, B_FORMAT_ATTR fa" +
			 " where rfam.FORMAT_ATTR_ID=fa.FORMAT_ATTR_ID" +
			 " and rfam.MASTER_REPOSITORY_ID = " + repositoryId.intValue()
			 + " and (" + "fa.CUSTOM_WIDGET_IND = " + 351 +
       " OR (fa.null_ind = 1 OR fa.dyn_assoc_id is not null OR (fa.static_ind = 1 and (fa.dyn_attr_ind is null or fa.dyn_attr_ind = 0)) ) " +
       " OR (fa.FORMAT_ATTR_ID in (select object_id from B_RULE_MAPPING where object_type='BformatAttr' " +
			 " and rule_id in  (select rule_id from B_RULE_MAPPING where object_type='BmasterRepository' and " +
			 "object_id="+ repositoryId.intValue()+ ")))" + ")");
		  }
		  ResultSet rs = st.executeQuery();
		  while (rs.next())
		  {
		    int formatAttrId = rs.getInt(1);
		    // Entries are resolved through FmtAttrManager and keep the order of the query rows.
		    BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrId));
        attrNameList.add(fa);
		  }
		  returnList = attrNameList;
		  rs.close();
		  st.close();
		  conn.commit();
		}
		catch (Exception e) {
		}
		finally {
		  if (customConnection != null) customConnection.closeIfLocal();
		}
		return returnList;
  }

  public ArrayList<BformatAttr> loadRepositoryBfmtAttrCRMinList(Long repositoryId, boolean isMasterRep)throws Exception{

	    ArrayList<BformatAttr> returnList = null;
		CustomDbConnection customConnection = null;
		try {
		  customConnection = new CustomDbConnection();
		  Connection conn = customConnection.getConnection();
		  ArrayList<BformatAttr> attrNameList = new ArrayList<BformatAttr>();
		  PreparedStatement st = null;
		  if (isMasterRep)
		  {
			// Same selection as loadRepositoryBfmtAttrCRList, but without the static, non-dynamic
			// attribute condition.
			st = conn.prepareStatement("select rfam.FORMAT_ATTR_ID" +
			 " from B_REPOSITORY_FMT_ATTR_MAPPING rfam, B_FORMAT_ATTR fa" +
			 " where rfam.FORMAT_ATTR_ID=fa.FORMAT_ATTR_ID" +
			 " and rfam.MASTER_REPOSITORY_ID = " + repositoryId.intValue()
			 + " and (" + "fa.CUSTOM_WIDGET_IND = " + 351 +
       " OR (fa.null_ind = 1 OR fa.dyn_assoc_id is not null  ) " +
       " OR (fa.FORMAT_ATTR_ID in (select object_id from B_RULE_MAPPING where object_type='BformatAttr' " +
			 " and rule_id in  (select rule_id from B_RULE_MAPPING where object_type='BmasterRepository' and " +
			 "object_id="+ repositoryId.intValue()+ ")))" + ")");
		  }
		  ResultSet rs = st.executeQuery();
		  while (rs.next())
		  {
		    int formatAttrId = rs.getInt(1);
		    BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrId));
        attrNameList.add(fa);
		  }
		  returnList = attrNameList;
		  rs.close();
		  st.close();
		  conn.commit();
		}
		catch (Exception e) {
		}
		finally {
		  if (customConnection != null) customConnection.closeIfLocal();
		}
		return returnList;
  }

  public ArrayList<BformatAttr> loadRepositoryBfmtAttrNonTaxonomyDynamicControlList(Long repositoryId, boolean isMasterRep)throws Exception{

    ArrayList<BformatAttr> returnList = null;
    CustomDbConnection customConnection = null;
    try {
      customConnection = new CustomDbConnection();
      Connection conn = customConnection.getConnection();
      ArrayList<BformatAttr> attrNameList = new ArrayList<BformatAttr>();
      PreparedStatement st = null;
      if (isMasterRep)
      {
      // Only attributes with a dynamic association are returned. A customer repository yields
      // null, because no statement is prepared.
      st = conn.prepareStatement("select rfam.FORMAT_ATTR_ID" +
       " from B_REPOSITORY_FMT_ATTR_MAPPING rfam, B_FORMAT_ATTR fa" +
       " where rfam.FORMAT_ATTR_ID=fa.FORMAT_ATTR_ID" +
       " and rfam.MASTER_REPOSITORY_ID = " + repositoryId.intValue()
       + " and fa.dyn_assoc_id is not null ");
      }
      ResultSet rs = st.executeQuery();
      while (rs.next())
      {
        int formatAttrId = rs.getInt(1);
        BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrId));
        attrNameList.add(fa);
      }
      returnList = attrNameList;
      rs.close();
      st.close();
      conn.commit();
    }
    catch (Exception e) {
    }
    finally {
      if (customConnection != null) customConnection.closeIfLocal();
    }
    return returnList;
  }

  public ArrayList<String> getRepositoryAttrNameList(MasterDetailObject mdo, CustomRepositoryItem item, Bsession bsession)throws Exception{
    ArrayList<String> returnList = new ArrayList<String>();
    CustomDbConnection customConnection = null;
    getLogger().log(Level.FINE, "Enter");
    customConnection = new CustomDbConnection();
    Connection conn = customConnection.getConnection();
    // When mdo is null, an empty list is returned.
    if (mdo != null)
    {
      Long repositoryId = mdo.getMasterRepository().getMasterRepositoryId();
      ArrayList<String> attrNameList =
        DataCacheManager.getRepositoryAttrNameList(repositoryId, bsession);
      if (mdo.getDynamicControlAttr() != null)
      {
        // Uses the same "F_<id>" naming as the item map keys.
        String dynamicControlAttrFname = "F_" +
          mdo.getDynamicControlAttr().getFormatAttrId().intValue();
        // The value in the item map is preferred. The stored value is read only when the map has
        // no entry, and an empty stored value counts as absent.
        CustomFormatAttrValue cfav = item.getItemMap().get(dynamicControlAttrFname);
        if (cfav == null)
        {
          String dynControlAttrValue = BmasterRepositoryItem.getItemAttrValue(conn,
            item.getItemId(), dynamicControlAttrFname);
          if (dynControlAttrValue != null && dynControlAttrValue.length() > 0)
          {
            cfav = new CustomFormatAttrValue(dynamicControlAttrFname, dynControlAttrValue);
          }
        }
        if (cfav != null && cfav.getValue() != null && cfav.getValue().length() > 0)
        {
          String controlValue = cfav.getValue();
          // The map is looked up with the substituted value, not the raw one.
          controlValue = XMLUtils.substituteXmlSpecialChars(controlValue);
          // The result is built as a new list: the repository's base names first, then the names
          // associated with the control value. Duplicates are not removed.
          returnList.addAll(attrNameList);
          HashMap<String, ArrayList<String>> dynAssocMap =
            DataCacheManager.getDynamicAssocMap(mdo.getMasterRepository().getBprofile().getProfileId(),
            mdo.getDynamicControlAttr(), bsession);
          if (dynAssocMap != null)
          {
            ArrayList<String> thisList = dynAssocMap.get(controlValue);
            if (thisList != null)
            {
              returnList.addAll(thisList);
            }
          }
        }
        else
        {
          // Without a control value, returnList is the list obtained from DataCacheManager, not a
          // new list.
          returnList = attrNameList;
        }
      }
      else
      {
        returnList = attrNameList;
      }
    }
    try {
      if (customConnection != null) customConnection.closeIfLocal();
    }
    catch (Exception e) {
      throw e;
    }
    return returnList;
  }

  /**
   * Results are keyed by repositoryId alone. The first call for an id fixes the cached list,
   * whatever isMasterRep is on later calls. The caller's connection is committed but not closed.
   */
  public ArrayList<String> getRepositoryAttrNameList(Long repositoryId,
    boolean isMasterRep, Connection conn)throws Exception{
    ArrayList<String> returnList = null;
      returnList = repositoryAttrNameMap.get(repositoryId);
      if (returnList == null)
      {
        ArrayList<String> attrNameList = new ArrayList<String>();
        PreparedStatement st = null;
        if (isMasterRep)
        {
          // Unlike loadRepositoryAttrNameList, the master case here lists every mapped attribute,
          // not only static ones.
          st = conn.prepareStatement("select FORMAT_ATTR_ID" +
          " from B_REPOSITORY_FMT_ATTR_MAPPING" +
          " where MASTER_REPOSITORY_ID = " + repositoryId.intValue());
        }
        else
        {
          st = conn.prepareStatement("select FORMAT_ATTR_ID" +
          " from B_REPOSITORY_FMT_ATTR_MAPPING" +
          " where MASTER_REPOSITORY_ID = (select MASTER_REPOSITORY_ID " +
          "from B_CUSTOMER_REPOSITORY where CUSTOMER_REPOSITORY_ID = " +
          repositoryId.intValue() + ")");
        }
        ResultSet rs = st.executeQuery();
        while (rs.next())
        {
          int formatAttrId = rs.getInt(1);
          String name = "F_" + formatAttrId;
          attrNameList.add(name);
        }
        repositoryAttrNameMap.put(repositoryId, attrNameList);
        returnList = attrNameList;
        rs.close();
        st.close();
        conn.commit();
      }
      return returnList;
  }

	 /**
	  * Returns the repository's attribute list plus attributes enabled by dynamic control values;
	  * a null mdo yields an empty list.
	  */
	 public ArrayList<BformatAttr> getRepositoryBfmtAttrCRList(MasterDetailObject mdo, CustomRepositoryItem item, boolean useMinimum, Bsession bsession)
	                                                    throws Exception
	 {
	  ArrayList<BformatAttr> returnList = new ArrayList<BformatAttr>();
	  CustomDbConnection customConnection = null;

	  getLogger().log(Level.FINE, "Enter");
	  customConnection = new CustomDbConnection();
	  Connection conn = customConnection.getConnection();


	  if (mdo != null) {
	   Long repositoryId = mdo.getMasterRepository().getMasterRepositoryId();
	   ArrayList<BformatAttr> attrNameList = null;

	   // useMinimum picks the reduced cached list instead of the full one.
	   if (useMinimum) {
	    attrNameList = DataCacheManager.getRepositoryBfmtAttrCRMinList(repositoryId, bsession);
	   } else {
	    attrNameList = DataCacheManager.getRepositoryBfmtAttrCRList(repositoryId, bsession);
	   }

	   if (attrNameList != null) {
	    returnList.addAll(attrNameList);
	   }


	   if (mdo.getDynamicControlAttr() != null) {
	    String dynamicControlAttrFname = "F_" + mdo.getDynamicControlAttr().getFormatAttrId().intValue();
	    CustomFormatAttrValue cfav = item.getItemMap().get(dynamicControlAttrFname);

	    // The control value is read from the stored item only when the incoming map lacks it; an
	    // empty stored value counts as absent.
	    if (cfav == null) {
	     String dynControlAttrValue = BmasterRepositoryItem.getItemAttrValue(conn, item.getItemId(), dynamicControlAttrFname);

	     if ((dynControlAttrValue != null) && (dynControlAttrValue.length() > 0)) {
	      cfav = new CustomFormatAttrValue(dynamicControlAttrFname, dynControlAttrValue);
	     }
	    }

	    if ((cfav != null) && (cfav.getValue() != null) && (cfav.getValue().length() > 0)) {
	     String controlValue = cfav.getValue();
	     HashMap<String, ArrayList<String>> dynAssocMap = DataCacheManager.getDynamicAssocMap(mdo.getMasterRepository().getBprofile().getProfileId(), mdo.getDynamicControlAttr(),
	                                                                                  bsession);


	     if (dynAssocMap != null) {
	      // Attributes tied to the current control value are appended after the repository's base
	      // list.
	      ArrayList<String> thisList = dynAssocMap.get(controlValue);

	      if (thisList != null) {
	       Iterator<String> tlIter = thisList.iterator();

	       while (tlIter.hasNext()) {
	        String fname = tlIter.next();
	        BformatAttr fa = fmtAttrManager.getFormatAttrObj(fname);
	        returnList.add(fa);
	       }
	      }
	     }
	    }
	   }


	   ArrayList<BformatAttr> ntdAttrNameList = DataCacheManager.getRepositoryBfmtAttrNonTaxonomyDynamicControlList(repositoryId, bsession);

	   if (ntdAttrNameList != null) {
	    HashMap<Long, HashMap<String, ArrayList<String>>> ntdDynAssocMap = DataCacheManager.getNonTaxonomyDynamicAssocMap(mdo.getMasterRepository().getBprofile().getProfileId(),
	                                                                                                                ntdAttrNameList,
	                                                                                                                bsession);

	    if (ntdDynAssocMap != null) {
	     Iterator<BformatAttr> iter = ntdAttrNameList.iterator();

	     while (iter.hasNext()) {
	      BformatAttr fa = iter.next();
	      HashMap<String, ArrayList<String>> thisDynAssocMap = ntdDynAssocMap.get(fa.getBdynAssoc().getDynAssocId());

	      if (thisDynAssocMap != null) {
	       String fName = "F_" + fa.getFormatAttrId().longValue();
	       // Non-taxonomy controls read their value only from the incoming map, with no fallback
	       // to the stored item.
	       CustomFormatAttrValue cfav = item.getItemMap().get(fName);

	       if ((cfav != null) && (cfav.getValue() != null) && (cfav.getValue().length() > 0)) {
	        String controlValue = cfav.getValue();
	        ArrayList<String> thisList = thisDynAssocMap.get(controlValue);

	        if (thisList != null) {
	         Iterator<String> tlIter = thisList.iterator();

	         while (tlIter.hasNext()) {
	          String thisFname = tlIter.next();
	          BformatAttr thisFa = fmtAttrManager.getFormatAttrObj(thisFname);
	          returnList.add(thisFa);
	         }
	        }
	       }
	      }
	     }
	    }
	   }
	  }


	  try {
	   if (customConnection != null) {
	    customConnection.closeIfLocal();
	   }

	   return returnList;
	  } catch (Exception e) {
	   throw e;
	  }
	 }

	 /**
	  * Formats the value in place on the given object and returns that same object; null in gives
	  * null out.
	  */
	 private CustomFormatAttrValue applyFormattingToCfav(CustomFormatAttrValue cfav, String colName, Long repoId)
	                                              throws Exception
	 {
	  CustomFormatAttrValue returnCfav = cfav;

	  if (returnCfav != null) {
	   // The raw value is parsed through XMLUtils.parseString before any type formatting.
	   String value = XMLUtils.parseString(returnCfav.getValue());
	   RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
	   String dataTypeStr = repositoryDataFacade.getAttrDataType(repositoryDataFacade.getFormatAttrId(colName), repoId);
	   BformatAttr fa = fmtAttrManager.getFormatAttrObj(colName);
	   Long repeatableInd = fa.getRepeatableInd();
	   boolean isRepeatableAttr = false;
	   // Quoted text is passed as the qualifier so a separator inside quotes does not split a
	   // repeated value.
	   String textQualifier = "\"";

	   // Only a repeatable indicator of exactly 1 marks the attribute as repeatable.
	   if ((repeatableInd != null) && (repeatableInd.longValue() == 1L)) {
	    isRepeatableAttr = true;
	   }

	   if (dataTypeStr != null) {
	    if ((dataTypeStr.equalsIgnoreCase("boolean")) && (value != null) && (!value.isEmpty())) {
	     if (isRepeatableAttr) {
	      // Each repeated element is converted on its own and rejoined with the attribute's
	      // separator, so with "|" the value "Y|0" converts "Y" and keeps "0".
	      Vector<String> valList = StringUtils.parseString2(value, fa.getRepeatSeparator(), textQualifier, false, true);
	      value = "";

	      if ((valList != null) && (valList.size() > 0)) {
	       for (int i = 0; i < valList.size(); i++) {
	        String strVal = valList.get(i);

	        // Values already starting with "1" or "0" are kept; others go through
	        // convertBooleanValue.
	        if ((!strVal.startsWith("1")) && (!strVal.startsWith("0"))) {
	         strVal = convertBooleanValue(strVal);
	        }

	        if (i > 0) {
	         value = value + fa.getRepeatSeparator();
	        }

	        value = value + strVal;
	       }
	      }
	     } else if ((!value.startsWith("1")) && (!value.startsWith("0"))) {
	      value = convertBooleanValue(value);
	     }
	    }

	    if ((dataTypeStr.equalsIgnoreCase("decimal")) || (dataTypeStr.equalsIgnoreCase("numeric")) || (dataTypeStr.equalsIgnoreCase("currency")) ||
	        (dataTypeStr.equalsIgnoreCase("float")))
	    {

	     if (isRepeatableAttr) {
	      // Numeric types are formatted element by element for repeatable attributes, using the
	      // same split and rejoin.
	      Vector<String> valList = StringUtils.parseString2(value, fa.getRepeatSeparator(), textQualifier, false, true);
	      value = "";

	      if ((valList != null) && (valList.size() > 0)) {
	       for (int i = 0; i < valList.size(); i++) {
	        String strVal = valList.get(i);
	        strVal = formatDecimalValue(colName, strVal);

	        if (i > 0) {
	         value = value + fa.getRepeatSeparator();
	        }

	        value = value + strVal;
	       }
	      }
	     } else {
	      value = formatDecimalValue(colName, value);
	     }
	    }

	    // The value is written back only when a data type was found for the attribute.
	    cfav.setValue(value);
	   }
	  }

	  return returnCfav;
	 }

	 private HashMap<String, CustomFormatAttrValue> applyFormatting(HashMap<String, CustomFormatAttrValue> inHashMap, Long repoId)
	                                                         throws Exception
	 {
	  HashMap<String, CustomFormatAttrValue> returnMap = null;

	  if (inHashMap != null) {
	   returnMap = new HashMap<String, CustomFormatAttrValue>();
	   Iterator<String> mapIter = inHashMap.keySet().iterator();

	   while (mapIter.hasNext()) {
	    String colName = mapIter.next();

	    // Only keys starting with "F_" are carried into the result; any other key is dropped.
	    if (colName.startsWith("F_")) {
	     CustomFormatAttrValue cfav = inHashMap.get(colName);
	     cfav = applyFormattingToCfav(cfav, colName, repoId);
	     returnMap.put(colName, cfav);
	    }
	   }

	   return returnMap;
	  }


	  return returnMap;
	 }

	 // owner-writable ones when the user owns the item, and auto-sequence ones.
	 private HashMap<String, CustomFormatAttrValue> filterItemMapForStore(CustomRepositoryItem item, HashMap<String, CustomFormatAttrValue> inHashMap, PreSave preSave, Long repositoryId, Session session, Bsession bsession)
	                                                               throws Exception
	 {
	  HashMap<String, CustomFormatAttrValue> returnMap = null;

	  // System users skip every security check below; their values are still formatted but are not
	  // registered with preSave.
	  if (DataAccessHelper.isSystemUser(bsession.getBuser())) {
	   returnMap = applyFormatting(inHashMap, repositoryId);
	  } else if (inHashMap != null) {
	   returnMap = new HashMap<String, CustomFormatAttrValue>();
	   String taxAttrVal = null;
	   HashMap<String, Long> userGroupNameToIdMap = new HashMap<String, Long>();
	   OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = new OrderedHashMap<String, BcodeSetDetail>();
	   SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	   HashMap<Long, AttrSecurityObject> attrSecurityMap = securityFacade.getAttrSecurityMap(repositoryId, 0, bsession);
	   HashSet<Long> joinAttrIdSet = new HashSet<Long>();

	   // A link contributes its parent-side join attributes when this item's repository is the
	   // link's parent, and its child-side ones when it matches the link's first child repository;
	   // no other child repository is examined.
	   if ((item.getLinkIdSet() != null) && (item.getLinkIdSet().size() != 0)) {
	    Iterator<Long> linkIter = item.getLinkIdSet().iterator();

	    while (linkIter.hasNext()) {
	     Long linkId = linkIter.next();
	     BlinkRelationship link = rlf.getLinkRelationship(linkId, bsession);

	     if (link != null) {
	      if (link.getBmasterRepository().getRepositoryId().intValue() == item.getRepositoryId().intValue()) {

	       if (link.getBlinkJoinConditions() != null) {
	        for (BlinkJoinCondition joinCond : link.getBlinkJoinConditions()) {
	         joinAttrIdSet.add(joinCond.getBformatAttrByParentFormatAttrId().getFormatAttrId());
	        }
	       }
	      } else
	      {

	       if ((link.getBlinkChildRepositories() != null) && (link.getBlinkChildRepositories().size() > 0)) {
	        BlinkChildRepository childRepo = link.getBlinkChildRepositories().iterator().next();

	        if ((childRepo.getBmasterRepository().getRepositoryId().intValue() == item.getRepositoryId().intValue()) &&
	            (link.getBlinkJoinConditions() != null))
	        {

	         for (BlinkJoinCondition joinCond : link.getBlinkJoinConditions()) {
	          joinAttrIdSet.add(joinCond.getBformatAttrByChildFormatAttrId().getFormatAttrId());
	         }
	        }
	       }
	      }
	     }
	    }
	   }

	   Iterator<String> mapIter = inHashMap.keySet().iterator();

	   while (mapIter.hasNext()) {
	    String colName = mapIter.next();

	    Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName(colName);
	    AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
	    boolean addAttr = false;

	    // Join attributes are kept even when attribute security would deny the write.
	    if (joinAttrIdSet.contains(formatAttrId)) {
	     addAttr = true;
	    } else if (attrSecurityObj != null) {
	     if (attrSecurityObj.getCanWrite()) {
	      addAttr = true;
	     } else if (attrSecurityObj.getCanOwnerWrite()) {
	      // The group map is loaded on the first owner-writable attribute rather than for every
	      // item.
	      if (userGroupNameToIdMap.size() == 0) {
	       userGroupNameToIdMap = getUserGroupNameToIdMap(bsession);
	      }

	      if (taxAttrVal == null) {
	       MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(repositoryId, bsession);
	       BformatAttr fa = mdo.getOwnerFmtAttr();
	       CustomFormatAttrValue taxCfv = inHashMap.get("F_" + fa.getFormatAttrId().longValue());

	       if (taxCfv != null) {
	        taxAttrVal = taxCfv.getValue();
	        ownerFmtAttrCodeSetMap = ProfileFacade.getInstance().getCodeSetDetailMap(fa.getBcodeSet().getCodeSetId(), false, bsession);
	       }

	      }


	      // Ownership is judged from the owner attribute's value in the incoming map, read through
	      // its code set.
	      boolean isOwner = isCurItemTaxOwnerMatchUserId(taxAttrVal, ownerFmtAttrCodeSetMap, userGroupNameToIdMap, bsession);

	      if (isOwner) {
	       addAttr = true;
	      }
	     }
	    } else if (isAutoSequenceAttr(formatAttrId)) {
	     addAttr = true;
	    }

	    if (addAttr) {
	     CustomFormatAttrValue cfav = inHashMap.get(colName);
	     cfav = applyFormattingToCfav(cfav, colName, repositoryId);
	     returnMap.put(colName, cfav);
	     // Every kept attribute is also handed to preSave, so the save and the pre-save view see
	     // the same formatted value.
	     preSave.addToItemMapToSave(colName, cfav);
	    }
	   }
	  }


	  return returnMap;
	 }

	 public HashMap<String, Long> getUserGroupNameToIdMap(Bsession session)
	                                               throws Exception
	 {
	  HashMap<String, Long> retMap = new HashMap<String, Long>();

	  AdminFacade adminFacade = AdminFacade.getInstance();
	  try {
	   // Groups are keyed by name, so two groups with the same name leave only the last id read.
	   HashMap<Long, Long> userGroups = adminFacade.getUserGroups(session.getBuser().getUserId(), session);
	   if ((userGroups == null) || (userGroups.size() <= 0)) {
	    return retMap;
	   }

	   for (Iterator<Long> iter = userGroups.keySet().iterator(); iter.hasNext(); ) {
	    Long groupId = iter.next();
	    Bgroup group = adminFacade.getGroup(groupId, false, session);
	    retMap.put(group.getName(), groupId);
	   }
	   return retMap;
	  } catch (Exception ex) {
	   ex.printStackTrace();
	  }
	  return retMap;
	 }

	 private boolean isAutoSequenceAttr(Long fmtAttrId)
	                             throws Exception
	 {
	  boolean isAutoSeq = false;
	  getLogger().log(Level.FINE, "Enter - fmtAttrId: " + fmtAttrId);
	  BformatAttr fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);

	  if (EPIMUtility.isSeqGenFormatAttr(fa)) {
	   isAutoSeq = true;
	  }


	  getLogger().log(Level.FINE, "Exit");
	  return isAutoSeq;
	 }

	 private static boolean needSequence(int autoGtinInd, MasterRepositoryObject mro)
	                              throws Exception
	 {
	  boolean value = false;
	  // A sequence is needed only when autoGtinInd is positive and the repository defines a
	  // sequence attribute.
	  if ((autoGtinInd > 0) && (mro.getSequenceFmtAttr() != null)) {
	   value = true;
	  }
	  return value;
	 }

	 private static boolean isSequence(String attrName, Connection conn)
	                            throws Exception
	 {
	  boolean value = false;
	  // The cached attribute id is tried first; the table lookup by the format attribute id taken
	  // from the F_ name runs only when the cache has none.
	  Long attrId = fmtAttrManager.getAttrId(attrName);
	  if (attrId == null) {
	   PreparedStatement st = null;
	   st = conn.prepareStatement("select ATTR_ID from B_FORMAT_ATTR where FORMAT_ATTR_ID = " + EPIMUtility.getFormatAttrIdStrFromFName(attrName));

	   ResultSet rs = st.executeQuery();
	   while (rs.next()) {
	    int aId = rs.getInt(1);
	    // The attribute counts as a sequence when its ATTR_ID equals 1.
	    if (aId == 1) {
	     value = true;
	    }
	   }
	   rs.close();
	   st.close();

	   conn.commit();

	  }
	  else if (attrId.intValue() == 1) {
	   value = true;
	  }
	  return value;
	 }

	 private static boolean needToRetrieveExistingItemData(CustomRepositoryItem item, HashMap<String, CustomFormatAttrValue> returnMap, ArrayList<String> allAttrNames, boolean isNewItem, PreSave preSave)
	 {
	  boolean needIt = false;

	  // New items and items arriving from sync never trigger this size check.
	  if ((!isNewItem) && (!item.getFromSyncInAction())) {
	   HashMap<String, String> returnMapWithoutLang = constructReturnMapKeysWithoutLang(returnMap);

	   // Language variants collapse to one name, so F_10, F_10_fr and F_11 count as 2; if the
	   // repository lists 3 attributes, the stored item must be read.
	   if (allAttrNames.size() != returnMapWithoutLang.keySet().size()) {
	    needIt = true;
	   }
	  }

	  // Even when every attribute is present, the stored values are still needed to build the
	  // pre-save diff, unless that diff already exists.
	  if ((!needIt) && (!isNewItem) && (preSave.needPreSaveItemMap) && (!item.alreadyHasPreSaveDiffList()))
	  {

	   needIt = true;
	  }


	  return needIt;
	 }

	 private static HashMap<String, String> constructReturnMapKeysWithoutLang(HashMap<String, CustomFormatAttrValue> returnMap) {
	  HashMap<String, String> returnMapKeySet = new HashMap<String, String>();

	  // The map is used as a set of base attribute names with language extensions removed.
	  if ((returnMap != null) && (returnMap.size() > 0)) {
	   Iterator<String> iter = returnMap.keySet().iterator();

	   while (iter.hasNext()) {
	    String key = iter.next();
	    String fName = EPIMUtility.trimLanguageExtFromFName(key);
	    returnMapKeySet.put(fName, fName);
	   }
	  } else {
	   return returnMapKeySet;
	  }

	  return returnMapKeySet;
	 }

	 private HashMap<String, CustomFormatAttrValue> fillInAttrData(CustomRepositoryItem item, boolean isRecreate, Session session, PreSave preSave, Bsession bsession, Connection conn, boolean needSequence)
	                                                        throws Exception
	 {
	  // The item's own map is filled in place and returned, not a copy.
	  HashMap<String, CustomFormatAttrValue> returnMap = item.getItemMap();
	  HashMap<String, CustomFormatAttrValue> existingItemMap = null;
	  boolean isNewItem = false;

	  // An id of null or 0, or a recreate, means there is no stored row to compare with.
	  if ((item.getItemId() == null) || (item.getItemId().intValue() == 0) || (isRecreate)) {
	   isNewItem = true;
	  }

	  RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	  MasterDetailObject mdo = repositoryFacade.getMasterDetail(item.getRepositoryId(), bsession);
	  ArrayList<String> allAttrNames = getRepositoryAttrNameList(mdo, item, bsession);
	  List<Blanguage> languageExtList = getSupportedLanguageList(bsession);
	  boolean needToFillIn = needToRetrieveExistingItemData(item, returnMap, allAttrNames, isNewItem, preSave);


	  if (needToFillIn) {
	   existingItemMap = fillInAttrDataRetrieveItem(item, allAttrNames, session, bsession, conn, languageExtList);
	  }

	  if (needToFillIn) {
	   Iterator<String> nameIter = allAttrNames.iterator();

	   while (nameIter.hasNext()) {
	    String attrName = nameIter.next();
	    BformatAttr fa = fmtAttrManager.getFormatAttrObj(attrName);


	    // Attributes missing from the incoming map are filled from the stored item or by
	    // addValueToReturnMap's own rules.
	    if (!returnMap.containsKey(attrName)) {
	     addValueToReturnMap(isNewItem, needSequence, attrName, conn, returnMap, preSave, existingItemMap, item, allAttrNames, session, bsession, languageExtList);


	    }
	    else if ((!isNewItem) && (preSave.needPreSaveItemMap) && (!item.alreadyHasPreSaveDiffList()))
	    {



	     // The diff is recorded only for base attribute names; language variants are never
	     // compared.
	     CustomFormatAttrValue thisFav = returnMap.get(attrName);
	     String thisFavValue = "";
	     if (thisFav != null)
	      thisFavValue = thisFav.getValue();
	     String existingFavValue = "";
	     CustomFormatAttrValue existingFav = existingItemMap == null ? null : existingItemMap.get(attrName);

	     if (existingFav != null) {
	      existingFavValue = existingFav.getValue();
	     }
	     if (valueHasChanged(existingFavValue, thisFavValue)) {
	      // The language extension is trimmed so the diff carries the base attribute definition.
	      BformatAttr faObj = fmtAttrManager.getFormatAttrObj(EPIMUtility.trimLanguageExtFromFName(attrName));
	      RepositoryItemDiff aDiff = new RepositoryItemDiff(attrName, thisFavValue, existingFavValue, faObj);
	      item.addToPreSaveDiffList(aDiff);
	     }
	    }


	    if (EPIMUtility.needToProcessLanguages(languageExtList, fa)) {
	     String origAttrName = attrName;
	     Iterator<Blanguage> languageIter = languageExtList.iterator();

	     while (languageIter.hasNext()) {
	      Blanguage lang = languageIter.next();
	      String ext = lang.getExtension();
	      // attrName is rebuilt for each language as the base name plus "_" and the extension, for
	      // example F_10_fr.
	      attrName = origAttrName + "_" + ext;

	      if (!returnMap.containsKey(attrName)) {
	       addValueToReturnMap(isNewItem, needSequence, attrName, conn, returnMap, preSave, existingItemMap, item, allAttrNames, session, bsession, languageExtList);
	      }
	     }
	    }
	   }


	   return returnMap;
	  }


	  return returnMap;
	 }

	 private static boolean valueHasChanged(String oldValue1, String newValue1)
	 {
	  String oldValue = oldValue1;
	  String newValue = newValue1;
	  boolean returnValue = false;

	  // Null and blank are treated alike, so null against "  " is not a change.
	  if ((oldValue == null) && (newValue == null)) {
	   return returnValue;
	  }
	  if (((oldValue == null) || (oldValue.trim().length() == 0)) &&
	      ((newValue == null) || (newValue.trim().length() <= 0)))
	  {
	   returnValue = false;
	  }
	  else if (((oldValue == null) || (oldValue.trim().length() == 0)) && (newValue != null) && (newValue.trim().length() > 0))
	  {

	   returnValue = true;
	  }
	  else if ((oldValue != null) && (oldValue.trim().length() > 0) && ((newValue == null) || (newValue.trim().length() == 0)))
	  {

	   returnValue = true;
	  }
	  else if ((oldValue != null) && (newValue != null) && (!oldValue.equalsIgnoreCase(newValue)))
	  {


	   returnValue = true;
	  }

	  return returnValue;
	 }

	/**
	 * logic for adding a value to the map of data to be saved.
	 * @param isNewItem boolean
	 * @param needSequence boolean
	 * @param attrName String
	 * @param conn Connection
	 * @param returnMap HashMap<String, CustomFormatAttrValue>
	 * @param preSave PreSave
	 * @param existingItemMap HashMap<String, CustomFormatAttrValue>
	 * @param item CustomRepositoryItem
	 * @param allAttrNames ArrayList<String>
	 * @param session Session
	 * @throws Exception
	 */
	private void addValueToReturnMap(boolean isNewItem, boolean needSequence, String attrName, Connection conn,
			HashMap<String, CustomFormatAttrValue> returnMap, PreSave preSave, HashMap<String, CustomFormatAttrValue> existingItemMap,
			CustomRepositoryItem item, ArrayList<String> allAttrNames, Session session, Bsession bsession, List<Blanguage> languageExtList)
					throws Exception {
		// For a new item, only sequence attributes get an entry, and they get a null value. All
		// other attributes are left out of both maps.
		if (isNewItem) {
			// Because of short-circuit evaluation, isSequence is only consulted when needSequence
			// is true.
			if (needSequence && isSequence(attrName, conn)) {
				CustomFormatAttrValue fav = new CustomFormatAttrValue(attrName, null);
				returnMap.put(attrName, fav);
				preSave.addToItemMapToSave(attrName, fav);
			}
		} else {
			// The map loaded here is assigned to the parameter only. A caller that passed null
			// still holds null and gets a fresh load on each call.
			if (existingItemMap == null) {
				existingItemMap = fillInAttrDataRetrieveItem(item, allAttrNames, session, bsession, conn, languageExtList);
			}
			if (existingItemMap != null) {
				CustomFormatAttrValue fav = existingItemMap.get(attrName);
				// Attributes that are not in the stored item are left out, not added as empty
				// values.
				if (fav != null) {
					returnMap.put(attrName, fav);
					preSave.addToItemMapToSave(attrName, fav);
				}
			}
		}
	}

	/**
	 * Get the list of languages supported 
	 * @param bsession Bsession
	 * @return List<Blanguage>
	 * @throws Exception
	 */
	private static List<Blanguage> getSupportedLanguageList(Bsession bsession) throws Exception {
		AdminFacade adminFacade = AdminFacade.getNewInstance();
		return adminFacade.getLanguageList(bsession);
	}

	/**
	 * Method fillInAttrDataRetrieveItem.
	 * @param item CustomRepositoryItem
	 * @param allAttrNames ArrayList<String>
	 * @param session Session
	 * @param bsession Bsession
	 * @param conn Connection
	 * @param languageExtList List<Blanguage>
	 * @return HashMap<String,CustomFormatAttrValue>
	 * @throws Exception
	 */
	private HashMap<String, CustomFormatAttrValue> fillInAttrDataRetrieveItem(CustomRepositoryItem item, ArrayList<String> allAttrNames, 
			Session session, Bsession bsession, Connection conn, List<Blanguage> languageExtList) throws Exception {
		// Returns null when the master item is not found. When it is found, every name in
		// allAttrNames gets an entry.
		HashMap<String, CustomFormatAttrValue> existingItemMap = null;
		getLogger().log(Level.INFO, "enter");
        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
        SearchCriteria idCriterion = new SearchCriteria("itemId", "=", item.getItemId());
        searchCriteria.add(idCriterion);
		BmasterRepositoryItem mRepItem =  
		BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
		if (mRepItem != null) {
			ItemData itemData = new ItemData(mRepItem);
			//convert XML into HashMap
			existingItemMap = new HashMap<String, CustomFormatAttrValue>();
			Iterator<String> allAttrIter = allAttrNames.iterator();
			while (allAttrIter.hasNext()) {
				String attrName = allAttrIter.next();
				// If the element lookup throws, the value stays "". If it returns null without
				// throwing, null is stored.
				String value = "";
				BformatAttr fa = fmtAttrManager.getFormatAttrObj(attrName);
				try {
					value = itemData.getElement(attrName);
				} catch (Exception e) {
					//do nothing, value not in XML
				}
				CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(attrName, value);
				existingItemMap.put(attrName, formatAttrValue);
				if (EPIMUtility.needToProcessLanguages(languageExtList, fa)) {
					String origAttrName = attrName;
					Iterator<Blanguage> languageIter = languageExtList.iterator();
					while (languageIter.hasNext()) {
						Blanguage lang = languageIter.next();
						String ext = lang.getExtension();
						// The base name is kept so each language suffix is added to it afresh,
						// e.g. "Color" with extension "fr" gives "Color_fr".
						attrName = origAttrName + "_" + ext;
						// Unlike the base lookup, an exception here is not caught and leaves the
						// method.
						value = itemData.getElement(attrName);
						// Only language variants that have a value are added.
						if (value != null) {
							CustomFormatAttrValue fav = new CustomFormatAttrValue(attrName, value);
							existingItemMap.put(attrName, fav);
						}
					}
				}
			}
		}
		getLogger().log(Level.INFO, "exit");		
		return existingItemMap;
	}

	/**
	 * Set the primary key "value" based on pkeyNum
	 * taken from the BmasterRepositoryItem
	 * @param value String
	 * @param mRepItem BmasterRepositoryItem
	 * @param pkeyNum int
	 * @return String
	 * @throws Exception
	 */
	private static String assignPkeyValue(String value, BmasterRepositoryItem mRepItem, int pkeyNum) throws Exception {
		// A pkeyNum outside 1 to 5 returns the value passed in, unchanged.
		String returnValue = value;
		if (pkeyNum == 1) {
			returnValue = mRepItem.getPkCol1();
		} else if (pkeyNum == 2) {
			returnValue = mRepItem.getPkCol2();
		} else if (pkeyNum == 3) {
			returnValue = mRepItem.getPkCol3();
		} else if (pkeyNum == 4) {
			returnValue = mRepItem.getPkCol4();
		} else if (pkeyNum == 5) {
			returnValue = mRepItem.getPkCol5();
		}
		return returnValue;
	}

	/**
	 * Check to see if primary key columns will not fit in DB table
	 * @param mRepItem BmasterRepositoryItem
	 * @return boolean
	 * @throws Exception
	 */
	private static boolean priKeyColLengthProblem(BmasterRepositoryItem mRepItem) throws Exception {
		boolean retVal = false;
		// The item fails if any single column is longer than its limit. Null columns are skipped.
		// E.g. a 33-character column 4 gives true, and so does a 121-character column 3.
		final int PK_COL_1_LEN = 128;
		final int PK_COL_2_LEN = 128;
		final int PK_COL_3_LEN = 120;
		final int PK_COL_4_LEN = 32;
		final int PK_COL_5_LEN = 32;
		if (mRepItem.getPkCol1() != null && mRepItem.getPkCol1().length() > PK_COL_1_LEN) {
			retVal = true;
		}
		if (mRepItem.getPkCol2() != null && mRepItem.getPkCol2().length() > PK_COL_2_LEN) {
			retVal = true;
		}
		if (mRepItem.getPkCol3() != null && mRepItem.getPkCol3().length() > PK_COL_3_LEN) {
			retVal = true;
		}
		if (mRepItem.getPkCol4() != null && mRepItem.getPkCol4().length() > PK_COL_4_LEN) {
			retVal = true;
		}
		if (mRepItem.getPkCol5() != null && mRepItem.getPkCol5().length() > PK_COL_5_LEN) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Construct the primary key string
	 * from the BmasterRepositoryItem primary key columns
	 * @param mRepItem BmasterRepositoryItem
	 * @return String
	 * @throws Exception
	 */
	private static String getPrimaryKeyString(BmasterRepositoryItem mRepItem) throws Exception {
		// Non-null columns 1 to 4 are escaped and joined with ", ". E.g. "A", null, "B" gives "A,
		// B". If all are null, the result is "".
		String value = "";
		boolean first = true;
		if (mRepItem.getPkCol1() != null) {
			value = XMLUtils.substituteXmlSpecialChars(mRepItem.getPkCol1());
			first = false;
		}
		if (mRepItem.getPkCol2() != null) {
			if (!first) {
				value += ", ";
			}
			value += XMLUtils.substituteXmlSpecialChars(mRepItem.getPkCol2());
			if (first) { first = false; }
		}
		if (mRepItem.getPkCol3() != null) {
			if (!first) {
				value += ", ";
			}
			value += XMLUtils.substituteXmlSpecialChars(mRepItem.getPkCol3());
			if (first) { first = false; }
		}
		if (mRepItem.getPkCol4() != null) {
			if (!first) {
				value += ", ";
			}
			value += XMLUtils.substituteXmlSpecialChars(mRepItem.getPkCol4());
			if (first) { first = false; }
		}
		return value;
	}

    /**
     * Construct a String that uniquely identifies the item.
     * This is done by using the primary key attribute name and values.
     * Example: <Primary Key 1 Name>: <Primary Key 1 Value>, <Primary Key 2 Name>: <Primary Key 2 Value>
     * @param item CustomRepositoryItem
     * @return String
     */
    private static String constructItemIdentifierString(CustomRepositoryItem item) {
    	// Only map entries whose primary key sequence number is above 0 are included. They appear
    	// in the key set's iteration order, not in key sequence order.
    	String returnValue = "";
    	try {
	    	Iterator<String> itemIter = item.getItemMap().keySet().iterator();
	    	boolean firstKey = true;
	    	RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
	    	while (itemIter.hasNext()) {
	    		String colName = itemIter.next();
				String separator = "";
				int pKeySeqNum = repositoryDataFacade.getPrimaryKeySeqNum(colName);
				if (pKeySeqNum > 0) {
					if (firstKey) {
						firstKey = false;
					} else {
						separator = ", ";
					}
					returnValue += separator + repositoryDataFacade.getAttrName(colName) + ": " + (item.
							getItemMap().get(colName)).getValue();
				}
	    	}
            return returnValue;
    	} catch (Exception e) {}
    	return returnValue;
    }

	/**
	 * Method getPrimaryKeyViewColNameList.
	 * @param profileId int
	 * @return ArrayList<String>
	 * @throws Exception
	 */
	private ArrayList<String> getPrimaryKeyViewColNameList(int profileId) throws Exception {
		ArrayList<String> returnList = new ArrayList<String>();
		getLogger().log(Level.FINE, "Enter - profileId: " + profileId);
		Iterator<BformatAttr> it = primaryKeyFormatAttrList.iterator();
		while (it.hasNext()) {
			BformatAttr fAttr = it.next();
			if (fAttr.getBprofile().getProfileId().intValue() == profileId) {
				// View column names are "F_" plus the format attribute id, e.g. id 42 gives
				// "F_42".
				returnList.add("F_" + fAttr.getFormatAttrId().intValue());
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return returnList;
	}

	/**
	 * Get list of AuditObject based on repositoryItemHistory argument.
	 * @param item1 ItemData
	 * @param item2 ItemData
	 * @param rih BrepositoryItemHistory
	 * @param searchCriList ArrayList<SearchCriteria>
	 * @param session Session
	 * @return ArrayList<AuditObject>
	 * @throws Exception
	 */
	private ArrayList<AuditObject> getAuditObjectList(ItemData item1, ItemData item2, BrepositoryItemHistory rih,
			ArrayList<SearchCriteria> searchCriList, Session session) throws Exception {
		ArrayList<AuditObject> resultAuditList = new ArrayList<AuditObject>();
		getLogger().log(Level.FINE, "Enter");
		// Loop through item1 document.
	    Document doc1 = item1.getDoc();
	    // Only attributes present in both documents can produce an audit entry. One found only in
	    // item2, or missing from item2, adds nothing.
	    boolean havePrimaryKeyList = false;
	    ArrayList<String> priKeyViewColNameList = null;	
	    RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
	    List<Content> item1Children = doc1.getContent();
	    
//		The following code loop over the top level in the XML document.
// 		Iterate on all of the elements.	    
		Iterator<Content> item1Iter = item1Children.iterator();
		while (item1Iter.hasNext()) { 
		    Content item1Element = item1Iter.next();
		    // Only children of top-level elements are checked. Non-element content such as text or
		    // comments is skipped.
		    if (item1Element instanceof Element) {
			    Element elem = (Element)item1Element;
			    List<Element> item1Attrs = elem.getChildren();
			    Iterator<Element> eItr = item1Attrs.iterator();
				while (eItr.hasNext()) {
					Element attr = eItr.next();
					
					getLogger().log(Level.FINE, "item1Child..." + attr.getName() + " VALUE: " + attr.getValue());
					getLogger().log(Level.FINE, "item2.getElement: " + item2.getElement(attr.getName()));
					// Found attribute from first document.
					
					// Get value from first document.
					String item1Value = XMLUtils.substituteXmlSpecialChars(attr.getValue());
					
			   		// Get value from second document. 
			   		// Use same attribute name.
			   		String item2Value = item2.getElement(attr.getName());
			   		if (item2Value != null) {
			   			item2Value = XMLUtils.substituteXmlSpecialChars(item2Value);
				   		// Both sides are escaped before they are compared, so the stored old and
				   		// new values are the escaped forms.
				   		if (item1Value.equals(item2Value)) {
					   		// values are same, continue processing
				   		} else {
					   		// values are different, not the same.
					   		// Values are in item1 and item2 documents.
					   		// Create new AuditObject
					   		AuditObject ao = new AuditObject();
				 	  		ao.setAction(rih.getModifyAction());
				 	  		ao.setChangeDate(rih.getModificationDatetime());
							ao.setChangerLogin(rih.getUserLogin());
				 	  		ao.setFieldName(repositoryDataFacade.getAttrName(attr.getName()));
				 	  		ao.setNewValue(item2Value);
				 	  		ao.setOldValue(item1Value);
				 	  		
				 	  		// The primary key column list is worked out once, from the profile of
				 	  		// the first attribute that differs. Every later difference in this
				 	  		// document reuses that list.
				 	  		if (!havePrimaryKeyList) {
								int profileId = getAttrProfileId(attr.getName(), session);
							 	priKeyViewColNameList = getPrimaryKeyViewColNameList(profileId);
							 	havePrimaryKeyList = true;
				 	  		}
					 		ao.setPrimaryKeyValueList(getPrimaryKeyValueList(priKeyViewColNameList, item2));
					 		
				 	  		resultAuditList.add(ao);
				   		}
			   		} else {
			   			// Attribute deleted.
			   			item2Value = "ATTRIBUTE DELETED";
			   		}
				}
		    }
		}
		getLogger().log(Level.FINE, "Exit");
		return resultAuditList;
	}

	/**
	 * Method getAttrProfileId.
	 * @param colName String
	 * @param session Session
	 * @return int
	 * @throws Exception
	 */
	private int getAttrProfileId(String colName, Session session) throws Exception {
		// Profile 1 is used when the column is not known to the format attribute manager.
		int returnId = 1;
		getLogger().log(Level.FINE, "Enter - colName: " + colName);
		BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(colName);
		if (fmtAttr != null) {
			returnId = fmtAttr.getBprofile().getProfileId().intValue();
		}
		getLogger().log(Level.FINE, "Exit");
		return returnId;
	}

	/**
	 * Get primary key attribute names for profile
	 * @param profileId
	 * @return ArrayList<String>
	 * @throws Exception 
	 */
	private ArrayList<String> getPrimaryKeyNameList(int profileId) throws Exception {
		ArrayList<String> returnList = new ArrayList<String>();
		getLogger().log(Level.FINE, "Enter - profileId: " + profileId);
		Iterator<BformatAttr> it = primaryKeyFormatAttrList.iterator();
		while (it.hasNext()) {
			BformatAttr fAttr = it.next();
			if (fAttr.getBprofile().getProfileId().intValue() == profileId) {
				returnList.add(fAttr.getName());
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return returnList;
	}

	/**
	 * Method getRepositoryAuditRevisionListForAPI.
	 * @param repositoryId Long
	 * @param itemId Long
	 * @param repositoryType int
	 * @param userPreference BuserPreference
	 * @param startDate Date
	 * @param endDate Date
	 * @param bsession Bsession
	 * @return CustomAuditObject
	 * @throws CatalogException
	 */
	public CustomAuditObject getRepositoryAuditRevisionListForAPI (Long repositoryId, Long itemId, int repositoryType, 
			BuserPreference userPreference, Date startDate, Date endDate, Bsession bsession) throws CatalogException {
		Transaction trx = null;
		ArrayList<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>();
		ArrayList<AuditObject> auditList = new ArrayList<AuditObject>();
		CustomRepositoryItem repItem1 = null;
		CustomRepositoryItem repItem2 = null;
		CustomAuditObject returnObj = null;
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		getLogger().log(Level.FINE, "Enter");
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			getLogger().log(Level.FINE, "Enter - repositoryId: " + repositoryId + " repositoryType: " +
					repositoryType + " startDate: " + startDate + " endDate: " + endDate);
			trx = session.beginTransaction();
			
			// The profile id decides the catalog and the attribute id map used for every item
			// built below.
			Long profileId = new Long(getProfileId(repositoryId, repositoryType, conn));
			ItemData itemData1 = null;
			ItemData itemData2 = null;
			BmasterRepositoryItem bmi = new BmasterRepositoryItem();
			boolean isMasterItem = true;
			Long customerRepId = null; 
			// Repository type 1 is handled as a customer repository, with the repository id as
			// customer id. Every other type is handled as master.
			if (repositoryType == 1) {
				isMasterItem = false;
				customerRepId = repositoryId;
			}
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(profileId, bsession);
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
			HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();

			// System users skip attribute security and keep an empty security map.
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
			if (!isSystemUser) {
	  			SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	  			attrSecurityMap = securityFacade.getAttrSecurityMap(repositoryId, 0, bsession);
			}
	  		ProfileFacade profileFacade = ProfileFacade.getNewInstance();
		  	HashMap<Long, String> curProfileFmtAttrIdHashMap = profileFacade.getProfileFmtAttrIdHashMap(profileId, bsession);
	  		
			String userLogin = null;		
			historyList = BrepositoryItemHistory.getRepositoryItemHistoryListByDate(bsession, session,
					repositoryId, repositoryType, itemId, startDate, endDate, userLogin);
			// With no history the method returns null straight away. The transaction it began is
			// never committed, but finally still closes the session and connection.
			if (historyList == null || historyList.size() == 0) {
				return returnObj;
			} else if (historyList != null && historyList.size() >= 2) {
				bmi.setAttrData(historyList.get(0).getAttrData());
				itemData1 = new ItemData(bmi);
				repItem1 = constructCustomRepositoryItem(
						baseCatalog, profileId, 
						userPreference, curProfileFmtAttrIdHashMap,
						historyList.get(0), bsession, 
						isMasterItem, attrSecurityMap, 
						customerRepId, session);
				
				bmi = new BmasterRepositoryItem();
				bmi.setAttrData(historyList.get(historyList.size()-1).getAttrData());
				itemData2 = new ItemData(bmi);
				repItem2 = constructCustomRepositoryItem(
						baseCatalog, profileId, 
						userPreference, curProfileFmtAttrIdHashMap,
						historyList.get(historyList.size()-1), bsession, 
						isMasterItem, attrSecurityMap, 
						customerRepId, session);
			} else if (historyList != null && historyList.size() == 1) {
				bmi.setAttrData(historyList.get(0).getAttrData());
				itemData1 = new ItemData(bmi);
				repItem1 = constructCustomRepositoryItem(
						baseCatalog, profileId, 
						userPreference, curProfileFmtAttrIdHashMap,
						historyList.get(0), bsession, 
						isMasterItem, attrSecurityMap, 
						customerRepId, session);
		  		// refresh rep item from database
				BmasterRepositoryItem currentItem = 
						getCurrentItemFromRepositoryItemHistory(historyList.get(0), bsession, session);
				if (currentItem != null) {
					itemData2 = new ItemData(currentItem);
					repItem2 = constructCustomRepositoryItem(
							baseCatalog, profileId, 
							userPreference, curProfileFmtAttrIdHashMap,
							currentItem, bsession, 
							isMasterItem, attrSecurityMap, 
							customerRepId, session);
				}
			}
			// itemData2 is null only on the single-entry path when no current item exists.
			if (itemData2 != null) {
				// Every audit object takes its action, date and login from historyList.get(0),
				// even when the values compared come from the last entry.
				auditList = getAuditObjectList(
						itemData1, 
						itemData2, 
						historyList.get(0),
						null, session);
				if (auditList.size() > 0) {
					// Set the item ID.
					for (int l=0; l<auditList.size(); l++) {
						AuditObject ao = auditList.get(l);
						ao.setItemId(itemId);
					}
				}
			} else {
				// item has been deleted from the DB 
				AuditObject ao = new AuditObject();
 	  			ao.setAction(historyList.get(0).getModifyAction());
 	  			ao.setChangeDate(historyList.get(0).getModificationDatetime());
 	  			ao.setChangerLogin(historyList.get(0).getUserLogin());
 	  			ao.setFieldName("ITEM DELETED");
 	  			ao.setNewValue("");
 	  			ao.setOldValue("");
 	  			ao.setItemId(itemId);
 	  			auditList.add(ao);
			}
			trx.commit();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				// A failure during rollback handling is only logged, so the original exception
				// still becomes the CatalogException below.
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			Object[] vargs = {
					repositoryId
			};
			// Only type 0 gets the master message; every other type gets the customer message.
			if (repositoryType == 0) {
				throw new CatalogException("repositoryData.facade",
	   				"repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
			} else {
				throw new CatalogException("repositoryData.facade",
		   				"repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession);
			}
		} finally {
			// A failure while closing the session throws from inside finally. That replaces any
			// exception already on its way out of the try block, and also replaces the normal
			// return.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) { 
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {
						repositoryId
				};
				if (repositoryType == 0) {
					throw new CatalogException("repositoryData.facade",
		   				"repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
				} else {
					throw new CatalogException("repositoryData.facade",
			   				"repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession);
				}
			}
			// Errors while closing the connection are ignored so they cannot hide the result or an
			// earlier exception.
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
		}
		getLogger().log(Level.FINE, "Exit");
		// This runs only on the normal path. repItem2 is null when the item was reported deleted,
		// and repItem1 and repItem2 can refer to the same history entry only in the single-entry
		// case.
		returnObj = new CustomAuditObject(repItem1, 
				repItem2, auditList);
		return returnObj;
	}

	  /**
		 * getRepositoryAuditRevisionList - Returns a page of audit revisions for the items of a repository
		 * 
		 * 
		 * @param repositoryId - repository id
		 * @param repositoryType - whether to fetch data from master or customer repository
		 * @return the audit revisions with the total row count and primary key headers
		 * @throws CatalogException
		 * 
		 */
		public AuditObjectList getRepositoryAuditRevisionList(Long repositoryId,
				int repositoryType, Bsession bsession, int startRow, int endRow,
				ArrayList<SearchCriteria> searchCriteriaList)
				throws CatalogException {

			Transaction trx = null;
			ArrayList<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>();
			ArrayList<ArrayList<AuditObject>> auditList = new ArrayList<ArrayList<AuditObject>>();
			ArrayList<ArrayList<AuditObject>> resultAuditList = new ArrayList<ArrayList<AuditObject>>();
			AuditObjectList returnList = new AuditObjectList();
			
			ArrayList<String> priKeyNameList = new ArrayList<String>();
			
			Long totalRows = new Long(0);
			
			boolean havePrimaryKeyList=false; 
		
			CustomHibernateSession chSession = null;
						
			CustomDbConnection customConnection = null;
		
			try {

				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();

			    chSession = new CustomHibernateSession(this.factory);
			    Session session = chSession.getSession();
			    getLogger().log(Level.FINE, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType + 
				    	 " startRow: " + startRow + " endRow: " + endRow );
				
				// BEGIN TRANSACTION //
				trx = session.beginTransaction();
				
				Map<Long, BformatAttr> formatAttrIdToFormatAttrMap = this.fmtAttrManager.getFormatAttrIdToFormatAttrMap();
				
				// The list is filled only while empty, so the scan runs once per facade instance.
				// An attribute with a sequence number above 0 is part of the primary key.
				if (this.primaryKeyFormatAttrList.size() == 0) {
					// collect the format attributes that are part of the primary key
					for (Iterator<Long> it=formatAttrIdToFormatAttrMap.keySet().iterator(); it.hasNext(); ) {
						Long fAttrId = it.next();
						BformatAttr fAttr = formatAttrIdToFormatAttrMap.get(fAttrId);
						if (fAttr.getPkeySeqNum().intValue() > 0) {
							this.primaryKeyFormatAttrList.add(fAttr);
						}
					}
				}				
		
				// get profile id from repository id
				Long profileId = new Long(getProfileId(repositoryId, repositoryType, conn));
				
				// translate the search criteria keys for this profile
				ArrayList<SearchCriteria> translatedSearchCriteriaList = new ArrayList<SearchCriteria>();
				RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
				// Keys are translated for this profile, while the operator and value are kept as
				// given. The date and user filters below read the untranslated keys.
				for (Iterator<SearchCriteria> it = searchCriteriaList.iterator(); it.hasNext(); ) {
					SearchCriteria sc = it.next();
					SearchCriteria newSc = new SearchCriteria(
							repositoryDataFacade.translateKey(sc.getKey(), profileId, bsession),
							sc.getOperator(), sc.getValue());
					translatedSearchCriteriaList.add(newSc);
				}
				
				Long modifiedBy = null;
				Date startDate = null, endDate = null;
				
				// The first modificationDatetime criterion becomes the start date and any later
				// one overwrites the end date. A modifiedBy value must be a numeric String, or the
				// parse fails and the call ends in a CatalogException.
				for (Iterator<SearchCriteria> searchIter = searchCriteriaList.iterator(); searchIter.hasNext(); ) {
					SearchCriteria sc = searchIter.next();
					if (sc.getKey().equals("modificationDatetime")) {
						if (startDate == null) {
							startDate = (Date) sc.getValue();
						} else {
							endDate = (Date) sc.getValue();
						}
					}
					if (sc.getKey().equals("modifiedBy")) {
						modifiedBy = new Long((String) sc.getValue());
					}
				}
				
				// Paging happens in the query. totalRows counts all matching revisions, not just
				// this page.
				CustomRepositoryItemHistoryList crihl =	BrepositoryItemHistory.getRepositoryItemHistoryListWithPaging(
														bsession, 
														session, 
														repositoryId, 
														repositoryType, 
														startRow, 
														endRow,
														modifiedBy,
														startDate,
														endDate											
														);
														
				// get all the history items
				historyList = crihl.getItems();	
				totalRows = crihl.getTotalRows();

				boolean done=false;
				int index=0;

				ArrayList<ArrayList<AuditObject>> singleItemRevsList = new ArrayList<ArrayList<AuditObject>>(); 

				/* loop thru all the history items, comparing each revision with the next one of the same item */
				int numRowsToReturn = historyList.size();
				
				// Each history row is compared with the next row only when both have the same item
				// id, so revisions of one item must sit next to each other in the page. A row with
				// no following row of the same item on this page is compared with the item as it
				// now stands.
				while (!done && (index < numRowsToReturn))				
				{
						BrepositoryItemHistory rih1 = null;
						BrepositoryItemHistory rih2 = null;
					
						ItemData itemData1= null;
						ItemData itemData2= null;
						
						rih1 = historyList.get(index);					

						BmasterRepositoryItem bmi = new BmasterRepositoryItem();
						bmi.setAttrData(rih1.getAttrData());

						itemData1= new ItemData(bmi);						
						index++;
						
						boolean getCurrentItem=false;
						
						if (index < historyList.size()) {
							rih2 = historyList.get(index);
							if (rih2.getItemId().intValue() == rih1.getItemId().intValue()) {	
								
								bmi = new BmasterRepositoryItem();
								bmi.setAttrData(rih2.getAttrData());
								itemData2= new ItemData(bmi);								
																
							}
							else {
								getCurrentItem=true;
							}
						}
						else {
							getCurrentItem=true;							
						}
						
						if (getCurrentItem)
						{							
							// the current item may be missing, so check for null
							BmasterRepositoryItem currentItem = getCurrentItemFromRepositoryItemHistory(rih1,bsession,session);

                            // A null current item means the item no longer exists, so this
                            // revision is reported as a deletion rather than diffed.
                            if (currentItem != null)
                            {
                    			itemData2= new ItemData(currentItem);
                            }
						    else
						    {
						    	itemData2= null;
						    }
                            
						}
							
						if (itemData2 != null)
						{
							ArrayList<AuditObject> singleItemRevAttrsList=null;		
							
							singleItemRevAttrsList = getAuditObjectList(itemData1,itemData2,rih1, translatedSearchCriteriaList, session);
					
							if (singleItemRevAttrsList.size() > 0) {
								// replace existing itemId return values with the one from the history item
	    						Long itemId = rih1.getItemId();
	    						for (int l=0;l<singleItemRevAttrsList.size();l++) {
		    							AuditObject ao = singleItemRevAttrsList.get(l);
		    							ao.setItemId(itemId);
	    						}
								singleItemRevsList.add(singleItemRevAttrsList);
							}
							else {
								// no attribute changes in this revision
								AuditObject ao = new AuditObject();
								ao.setAction(rih1.getModifyAction());	
								ao.setChangeDate(rih1.getModificationDatetime());
								ao.setChangerLogin(rih1.getUserLogin());
								ao.setFieldName("NO ATTRIBUTE CHANGES");
								ao.setNewValue("");
								ao.setOldValue("");
								ao.setItemId(rih1.getItemId());
								if (!havePrimaryKeyList) {									
									int pId=getProfileId(repositoryId, repositoryType, conn);
									priKeyNameList = getPrimaryKeyNameList(pId);	
									havePrimaryKeyList=true;
								}		    															
								ao.setPrimaryKeyValueList(getPrimaryKeyValueList(priKeyNameList,itemData1));
								ArrayList<AuditObject> aoList = new ArrayList<AuditObject>();
								aoList.add(ao);
								singleItemRevsList.add(aoList);	
							}
							
							// The header names are loaded here too, so the returned header list is
							// filled even when every revision had attribute changes.
							if (!havePrimaryKeyList) {									
								int pId=getProfileId(repositoryId, repositoryType, conn);
								priKeyNameList = getPrimaryKeyNameList(pId);	
								havePrimaryKeyList=true;
							}		    															
						}
						else {
							// item was deleted in this revision
							AuditObject ao = new AuditObject();
							ao.setAction(rih1.getModifyAction());	
							ao.setChangeDate(rih1.getModificationDatetime());
							ao.setChangerLogin(rih1.getUserLogin());
							ao.setFieldName("ITEM DELETED");
							ao.setNewValue("");
							ao.setOldValue("");
							ao.setItemId(rih1.getItemId());
							if (!havePrimaryKeyList) {									
								int pId=getProfileId(repositoryId, repositoryType, conn);
								priKeyNameList = getPrimaryKeyNameList(pId);	
								havePrimaryKeyList=true;
							}		    															
							ao.setPrimaryKeyValueList(getPrimaryKeyValueList(priKeyNameList,itemData1));
							ArrayList<AuditObject> aoList = new ArrayList<AuditObject>();
							aoList.add(ao);
							singleItemRevsList.add(aoList);	
						}
						
				}

				
				// append the collected revisions to the full list of revisions
				resultAuditList.addAll(singleItemRevsList);
				auditList.addAll(resultAuditList);

				// END TRANSACTION //
				trx.commit();

			} catch (Exception e) {
				
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

				try {
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
				}

				Object[] vargs = { repositoryId };
				
				// A repositoryType of 0 selects the master message key, and any other value
				// selects the customer one.
				if (repositoryType == 0) {
					throw new CatalogException("repositoryData.facade",
							"repository.facade.error.getRepositoryViewMappingList.master",
							vargs, e, bsession);
				} else {
					throw new CatalogException("repositoryData.facade",
							"repository.facade.error.getRepositoryViewMappingList.customer",
							vargs, e, bsession);
				}

			} finally {				
				
				if (chSession != null) {
					// A CatalogException thrown here takes the place of any exception already
					// leaving the try block.
					try {
						chSession.closeIfLocal();
					} catch (Exception e) {
						getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
						Object[] vargs = { repositoryId };
						if (repositoryType == 0) {
							throw new CatalogException("repositoryData.facade",
									"repository.facade.error.getRepositoryViewMappingList.master",
									vargs, e, bsession);
						} else {
							throw new CatalogException("repositoryData.facade",
									"repository.facade.error.getRepositoryViewMappingList.customer",
									vargs, e, bsession);

						}

					}
				}
				if (customConnection != null) {
					try {
						customConnection.closeIfLocal();
					} catch (Exception e) { /* ignore a failed cleanup effort */ }
				}
			}

			// These results are set only when the try block completed without an exception.
			getLogger().log(Level.FINE, "Exit");

			returnList.setTotalRows(totalRows);
			returnList.setItems(auditList);
			
			returnList.setPrimaryKeyHeaderList(priKeyNameList);
			
			return returnList;
		}

		/**
		 * Returns one value per key name, in the same order as the names, so values line up with
		 * the header list.
		 */
		private static ArrayList<String> getPrimaryKeyValueList(ArrayList<String> priKeyVCNameList, ItemData item) throws Exception {
			
			ArrayList<String> returnList = new ArrayList<String>();

			for (Iterator<String> it = priKeyVCNameList.iterator(); it.hasNext(); ) {
				
				String priKeyVCName = it.next();
				
				String itemValue = item.getElement(priKeyVCName);
				
				returnList.add(itemValue);
			}	
			
			return returnList;
		}

		private ArrayList<String> handlePrimaryKeyValue(BmasterRepositoryItem mRepItem,
				String colName, String value, Session session, int autoGtinInd,
				String pkgInd, String gtinPrefix, int tpId, int csId,
				boolean isUccnetProfile, Long attrId, boolean isNewItem,
				int seqGenInd, ActionUndertakenObj actionUndertakenObj, Connection conn,
				RepositoryDataFacade repositoryDataFacade)
				throws Exception {

			// The first element is always the primary key sequence number as text, "0" when the
			// column is not part of the key. A second element, the generated value, is added only
			// for a generated attribute that is not a key column.
			ArrayList<String> returnList = new ArrayList<String>();

			getLogger().log(Level.FINE, "Enter - colName: " + colName + " value: " + value);

			// determine attribute index position corresponding to this colName
			int pKeySeqNum = repositoryDataFacade.getPrimaryKeySeqNum(colName);

			if (pKeySeqNum > 0) {
				// attribute part of primary key, save seq for return to caller
				returnList.add(String.valueOf(pKeySeqNum));
			} else {
				// attribute is not part of primary key, return 0 to caller
				returnList.add(new String("0"));
			}

			// detect if this attribute is supposed to have a system generated value, as is the case with
			// auto-gtin and auto-sequence number values
			boolean generatedSequence = false;
			boolean doPkUpdate = true;

			if ((autoGtinInd > 0)) {
				if ((attrId != null) && (attrId.intValue() == 1)) {
					generatedSequence = true;
					// For a new item under seqGenInd -1, a supplied value is discarded so the
					// sequence is generated. The discarded value and a message go back to the
					// caller through actionUndertakenObj.
					if (isNewItem && seqGenInd == -1
							) {
						if (value != null && value.trim().length() > 0) {
							actionUndertakenObj.setActionUndertaken(true);
							actionUndertakenObj.setActionUndertakenMsg("This profile requires the Auto-Sequence attribute to be system-generated, so the given value of: "
											+ value
											+ " will not be used. ");
							actionUndertakenObj.setValue(value);
							actionUndertakenObj.setColName(colName);
							getLogger().log(Level.SEVERE,
									"This profile requires the Auto-Sequence attribute to be system-generated, so the given value of: "
											+ value
											+ " will not be used. ");
						}
						// Passing null here lets the sequence generation produce the value instead
						// of the caller.
						value = null;
					}
					value = DataAccessHelper.handleSequenceGeneration(colName,
							value, attrId, autoGtinInd, pkgInd, gtinPrefix,
							tpId, csId, isUccnetProfile, conn);
					// For an existing item under seqGenInd -1, the value is still generated but no
					// primary key column is set and no generated value is returned.
					if (!isNewItem
							&& seqGenInd == -1
							) {
						// the primary key column is not updated for an existing item here
						doPkUpdate = false;
					}
				}
			}

			if (doPkUpdate) {

				// Only key positions 1 to 5 have columns. Any other sequence number falls to the
				// default branch and sets nothing.
				if (pKeySeqNum > 0 && pKeySeqNum < 6) {
					value = formatIntValue(value, colName);
				}

				switch (pKeySeqNum) {
				case 1: // Primary key seq 1
					mRepItem.setPkCol1(XMLUtils.substituteXmlSpecialChars(value));
					break;
				case 2: // Primary key seq 2
					mRepItem.setPkCol2(XMLUtils.substituteXmlSpecialChars(value));
					break;
				case 3: // Primary key seq 3
					mRepItem.setPkCol3(XMLUtils.substituteXmlSpecialChars(value));
					break;
				case 4: // Primary key seq 4
					mRepItem.setPkCol4(XMLUtils.substituteXmlSpecialChars(value));
					break;
				case 5: // Primary key seq 5

					mRepItem.setPkCol5(XMLUtils.substituteXmlSpecialChars(value));
					break;
				case 0:
				default:
					if (generatedSequence) {
						// colName identified an attribute that is NOT a primary key, but contains the generated
						// value of Auto-GTIN or Auto-Sequence.  Need to add it to the returnValue for subsequent processing.
						returnList.add(value);
					}
				}
			}
				
			getLogger().log(Level.FINE, "Exit");

			return returnList;
		}

		// zeroes from the value
		private static String formatIntValue(String value, String colName)
				throws Exception {

			String retValue = value;

			if (value == null) {
				// caller wants to set value to null, return null
				return null;
			}

			Long fId = EPIMUtility.getFormatAttrIdFromFName(colName);

			String dataType = fmtAttrManager.getFormatAttrDataType(fId);

			if (dataType != null && dataType.toUpperCase().indexOf("INT") > -1) {
				// The pattern strips leading zeros but keeps one when the value is all zeros, so
				// "000120" becomes "120" and "000" becomes "0". It applies to any data type whose
				// name contains INT in any case.
				retValue = retValue.replaceFirst("^0+(?!$)", "");
			}

			return retValue;
		}

		  /**
		   * Invokes the external function without a pending request and as a non-effective change.
		   *
		   */
		  public boolean invokeExternalFunction(MasterRepositoryObject mro, CustomItemId cid, int action, CustomRepositoryItem currentDeletedItem,
		      Bsession bsession) throws Exception
		  {
			  
			BpendingRequest pendingRequest = null;
			boolean isEffectiveChange = false;
	
		    return invokeExternalFunction(mro, cid, action, currentDeletedItem, bsession,pendingRequest,isEffectiveChange);
		  }

	/**
	 * Invokes trigger functions for a repository item change. Synchronous handlers
	 * run inline; asynchronous handlers are sent to the EPIMEvent queue.
	 */
	public boolean invokeExternalFunction(MasterRepositoryObject mro, CustomItemId cid, int action, CustomRepositoryItem currentDeletedItem, Bsession bsession, BpendingRequest pendingRequest, boolean isEffectiveChange) throws Exception {
		boolean callExternalFunc = true;
		boolean syncTriggerCalled = false;
		ClassLoader cl = null;
		Class externalClassObj = null;
		Object externalClass = null;
		getLogger().log(Level.FINE, "Enter invokeExternalFunction");
		getLogger().log(Level.FINE, "repoName:" + mro.getMasterRepository().getName());
		getLogger().log(Level.FINE, "action:" + action);
		if (cid != null) {
			getLogger().log(Level.FINE, "itemHistoryId:" + cid.getItemHistoryId());
			CustomHibernateSession chSession = null;
			CustomDbConnection customConnection = null;
			Session session = null;
			try {
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				chSession = new CustomHibernateSession(factory);
				session = chSession.getSession();
				
				// Collect the synchronous event handlers
				HashMap<String, EventHandlerProfile> eventSyncHandlers = new HashMap<String, EventHandlerProfile>();
				getLogger().info("The value of mro.getEventHandlerProfile() in invokeExternalFunction() is - "+ mro.getEventHandlerProfile());
				if(mro.getEventHandlerProfile() != null) {
					if(mro.getEventHandlerProfile().isTriggerEnabled() && mro.getEventHandlerProfile().getEventSyncInd() != null && mro.getEventHandlerProfile().getEventSyncInd().equals("true")){
						getLogger().info("The value of mro.getEventHandlerProfile().getEventSyncInd() in invokeExternalFunction() is - "+ mro.getEventHandlerProfile().getEventSyncInd());
						eventSyncHandlers.put(mro.getEventHandlerProfile().getName(), mro.getEventHandlerProfile());
					}
					if(mro.getEventhandlerProfileAMQP() != null && mro.getEventhandlerProfileAMQP().getEventSyncInd() != null && mro.getEventhandlerProfileAMQP().getEventSyncInd().equals("true")) {
						EventHandlerProfile ehProfile = new EventHandlerProfile();
						BeanUtils.copyProperties(ehProfile,mro.getEventhandlerProfileAMQP());
						eventSyncHandlers.put(mro.getEventhandlerProfileAMQP().getName(),ehProfile);					
					}
				} else {
					eventSyncHandlers = envMgr.getEventSyncHandlerProfile();
				}
				
				if (eventSyncHandlers != null && !eventSyncHandlers.isEmpty()) {
					EventHandlerProfile ehp = null;
					RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
					for (Iterator<EventHandlerProfile> syncIt = eventSyncHandlers.values().iterator(); syncIt.hasNext();) {
						ehp = syncIt.next();
						getLogger().info("eventHandler profile name : " + ehp.getName());
						//Examine to see if this is an eventHandler for AMQP.
						if(ehp.getEventTypeCode().longValue() == EPIMConstants.EVENT_TYPE_CODE_AMQP.longValue() && (action != 5)) {
							getLogger().info("Trigger AMQP for"+ mro.getMasterRepository().getName());
							Long itemId = null;
							if(action != 3)  {
								itemId =  cid.getItemId();
							}
							else {
								itemId = currentDeletedItem.getItemId();
							}

							try {
								AMQPHelper.getInstance().sendStoreItemAction(action, repositoryFacade.getMasterRepositoryObjectByName(mro.getMasterRepository().getName(), bsession).getMasterRepository(), itemId);
							}catch(Exception amqpException) {
								getLogger().severe(amqpException);
							}
							continue;
						}
						long eventTypeCode = ehp.getEventTypeCode();
						boolean validTriggerOption = false;
						if (eventTypeCode == EPIMConstants.EVENT_TYPE_CODE_STORE_ITEM.longValue() && (action != 5))
							validTriggerOption = true;
						if (eventTypeCode == EPIMConstants.EVENT_TYPE_CODE_STATUS_CHANGE.longValue() && action == 5)
							validTriggerOption = true;
						
						if (validTriggerOption) {
							if (ehp.getTargetRepository().equalsIgnoreCase(mro.getMasterRepository().getName())) {

								//For Inline Sync functions.
								try {
									long startTime = System.currentTimeMillis();
									getLogger().log(Level.FINE, "before external sync function called.");
									cl = Thread.currentThread().getContextClassLoader();
									externalClassObj = cl.loadClass(ehp.getHandlerClassName());
									externalClass = externalClassObj.newInstance();
									ArrayList<RepositoryItemDiff> diffList = null;
									CustomRepositoryItem currentItem = null;
									if (action != 3) {
										CustomEventHistoryObject ceh = getCustomEvenHistory(cid.getItemHistoryId(), cid.getItemId(), bsession);
										getLogger().log(Level.FINE, "after get CustomEventHistoryObject for repoName=" + mro.getMasterRepository().getName() + " className=" + ehp.getHandlerClassName()
												+ " itemId=" + cid.getItemId()
												+ " PERM Time = " + (System.currentTimeMillis() - startTime));
										if (ceh != null) {
											currentItem = ceh.getSavedItem();
											currentItem.setCurSession(bsession);
											diffList = ceh.getAttrDiffList();
										} else {
											callExternalFunc = false;
										}
										
									} else {
										currentItem = currentDeletedItem;
										currentItem.setCurSession(bsession);
									}
									// Load the format attributes when the item has none
									if(currentItem != null && (currentItem.getFormatAttrHash() == null || currentItem.getFormatAttrHash().size()==0)) {
										MasterDetailObject mdo = repositoryFacade.getMasterDetail(currentItem.getRepositoryId(),bsession);
										currentItem.setFormatAttrHash(mdo.getFormatAttrMap());
									}
									
									if (currentItem != null && pendingRequest != null) {
										currentItem.setPendingRequest(pendingRequest);
										currentItem.setPREffectiveChange(isEffectiveChange);
									}
									
									startTime = System.currentTimeMillis();
									if (callExternalFunc) {
										if (ehp.isPassInDBSessionInd()) {
											((BaseExternalFunction) externalClass).doWork(mro.getMasterRepository().getName(), cid.getItemId().longValue(), action, currentItem, diffList, session, conn);
											if ((action != 3) && (session == null || !session.isOpen())) {
												getLogger().severe("doWork error!  session object is no longer valid!  trigger class that invalidated the session = " + ehp.getHandlerClassName());
											}
										} else {
											((BaseExternalFunction) externalClass).doWork(mro.getMasterRepository().getName(), cid.getItemId().longValue(), action, currentItem, diffList);
										}
										syncTriggerCalled = true;
										getLogger().log(Level.FINE, "after external sync function called for repoName=" + mro.getMasterRepository().getName() + " className=" + ehp.getHandlerClassName()
												+ " itemId=" + cid.getItemId()
												+ " PERM Time = " + (System.currentTimeMillis() - startTime));
									} else {
										getLogger().log(Level.FINE, "external sync function NOT called for repoName=" + mro.getMasterRepository().getName() + " className=" + ehp.getHandlerClassName()
												+ " itemId=" + cid.getItemId()
												+ " PERM Time = " + (System.currentTimeMillis() - startTime));
									}
								} catch (Exception ex) {
									getLogger().severe("Error performing the external sync function where repo=" + mro.getMasterRepository().getName() 
											+ " class = " + ehp.getHandlerClassName() + " Exception: " + ex.getMessage());
									getLogger().severe(ex);
								}
								
							}
						}
					}
				}
				
				//For Async Event Functions.
				HashMap<String, EventHandlerProfile> eventAsyncHandlers = new HashMap<String, EventHandlerProfile>();
				getLogger().info("The value of mro.getEventHandlerProfile() in invokeExternalFunction() is - "+ mro.getEventHandlerProfile());
				if(mro.getEventHandlerProfile() != null) {
					if(mro.getEventHandlerProfile().isTriggerEnabled() && mro.getEventHandlerProfile().getEventSyncInd() != null && mro.getEventHandlerProfile().getEventSyncInd().equals("false")){
						getLogger().info("The value of mro.getEventHandlerProfile().getEventSyncInd() in invokeExternalFunction() is - "+ mro.getEventHandlerProfile().getEventSyncInd());
						eventAsyncHandlers.put(mro.getEventHandlerProfile().getName(), mro.getEventHandlerProfile());
					}
				} else {
					eventAsyncHandlers = envMgr.getEventAsyncHandlerProfile();
				}
				
				if(eventAsyncHandlers != null && !eventAsyncHandlers.isEmpty()) {
					String userLogin = bsession.getBuser().getLogin();
					// the stored (encoded) password: the consumer decodes it
					String userPassword = bsession.getBuser().getPswd();
					for (Iterator<EventHandlerProfile> it = eventAsyncHandlers.values().iterator(); it.hasNext(); ) {
						EventHandlerProfile ehp = it.next();
						if (ehp.getEventTypeCode().longValue() == EPIMConstants.EVENT_TYPE_CODE_STORE_ITEM.longValue()) {
							if (ehp.getTargetRepository().equalsIgnoreCase(mro.getMasterRepository().getName())) {
								try {
									NotificationMessageObj obj = new NotificationMessageObj();
									obj.setNotificationTypeCode(100);
									java.util.Date now = new java.util.Date();
									obj.setCreationTimeStamp(now.getTime());
									obj.setErrorString("No error");
									HashMap<String, Object> msgHash = new HashMap<String, Object>();
									msgHash.put("StoreItem", ehp.getEventTypeCode());
									msgHash.put("ItemId", cid.getItemId());
									if ((action != 3) && (action != 0)) {
										msgHash.put("ItemHistoryId", cid.getItemHistoryId());
									}
									msgHash.put("ItemAction", new Long(action));
									msgHash.put("RepositoryName", ehp.getTargetRepository());
									msgHash.put("ClassName", ehp.getHandlerClassName());
									msgHash.put("Login", userLogin);
									msgHash.put("Password", userPassword);
									if (currentDeletedItem != null) {
										msgHash.put("DeletedItemAttrData", CustomRepositoryItem.convertItemAttrDataToXmlString(currentDeletedItem.getItemMap()));
									}
									obj.setMsgInfoHashMap(msgHash);
									getLogger().log(Level.FINE, "Send an event for handler class:" + ehp.getHandlerClassName());
									JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMEvent", obj);
								} catch (Exception ex) {
									getLogger().severe("Send an event error. Exception : " + ex.getMessage());
									getLogger().severe(ex);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				throw e;
			} finally {
				try { if (externalClassObj != null) externalClassObj = null; } catch (Exception e) {}
				try { if (externalClass != null) externalClass = null; } catch (Exception e) {}
				try { 
					if (chSession != null) 
						chSession.closeIfLocal(); 
				} catch (Exception e) {
				} 
				try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e) {throw e;}
			}
			getLogger().log(Level.FINE, "Leave invokeExternalFunction");
		} else {
			throw new Exception("CustomItemId is not defined");
		}
		return syncTriggerCalled;
	}

    /**
	 * Builds the event history of an item: either the differences between a history record
	 * and the following version, or the saved item alone when no history id is given.
     * @param itemHistoryId the repository item history id, or null
     * @param savedItemId the item id used when itemHistoryId is null
     * @param bsession the current session
     * @return the saved item and the list of changed values
     * @throws CatalogException
     */
    public CustomEventHistoryObject getCustomEvenHistory(Long itemHistoryId, Long savedItemId, Bsession bsession) 
    throws CatalogException {
		// variables for holding data
	    ArrayList<RepositoryItemDiff> diffList = new ArrayList<RepositoryItemDiff>();
	    CustomEventHistoryObject resultObj = new CustomEventHistoryObject();
	    BmasterRepositoryItem mri = null;
	    CustomRepositoryItem savedItem = null;

		// variables for connection and session
		CustomDbConnection customConnection = null;
		CustomHibernateSession chSession = null;

		getLogger().log(Level.FINE, "Enter - itemHistoryId: " + itemHistoryId + " savedItemId: " + savedItemId);

 		try 
 		{
			// created local Hibernate session + db connection
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// system users are not restricted by attribute security
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());

			Long attrLastUpdatedByToUse = null;
			
			// initialize a RepositoryDataFacade for constructing item data
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

			// Get an instance of a SecurityFacade class.
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();

			if (itemHistoryId != null)
			{
		        ArrayList<BrepositoryItemHistory> rihList = BrepositoryItemHistory.getRepositoryItemHistoryListForEventHistory(bsession, session, itemHistoryId);
		        
		        if (rihList != null && rihList.size() == 1)
		        {
		        	getLogger().log(Level.FINE,"..rihList != null and size is 1: ");

		        	// don't return a history item. construct a fake item based on current data.
		        	BrepositoryItemHistory historyItem = rihList.get(0);
		        	Long itemId = historyItem.getItemId();
		        	
		        	// fake History Item. leave out data we don't need (attrData, longData etc.)
		        	BrepositoryItemHistory rih = new BrepositoryItemHistory();
		        	// The id -1 and the action "current" mark this record as built from live data,
		        	// not read from history.
		        	rih.setRepositoryItemHistoryId(new Long(-1L));
		        	rih.setModifyAction("current");

		        	// get the current item.
		    		ArrayList<SearchCriteria> searchCriList = new ArrayList<SearchCriteria>();
		    		SearchCriteria sc = new SearchCriteria("itemId",itemId);
		    		searchCriList.add(sc);

		    		mri = BmasterRepositoryItem.getItem(bsession, searchCriList, true);
		    		if (mri != null)
		    		{
						// remember who last updated the attributes
						attrLastUpdatedByToUse = mri.getAttrLastUpdateBy();
		    			
		    			// add master repository and item id
			        	rih.setBmasterRepository(new BmasterRepository());
			        	rih.getBmasterRepository().setMasterRepositoryId(historyItem.getBmasterRepository().getMasterRepositoryId());
			        	rih.setItemId(itemId);

			        	// add modification datetime
			        	if (mri.getLastUpdateDatetime() != null)
				        	rih.setModificationDatetime(mri.getLastUpdateDatetime());
			        	else
			        		rih.setModificationDatetime(mri.getCreationDatetime());

			        	// add modified by / user login
			        	if (mri.getLastUpdateBy() != null && mri.getLastUpdateBy().intValue() > 0)
			        	{
				        	rih.setModifiedBy(mri.getLastUpdateBy());
				        	rih.setUserLogin(getUserLogin(mri.getLastUpdateBy(), conn));
			        	}
			        	else
			        	{
				        	rih.setModifiedBy(mri.getCreatedBy());
				        	rih.setUserLogin(getUserLogin(mri.getCreatedBy(), conn));
			        	}

			        	// add states
			        	rih.setRecordState(mri.getRecordState());
			        	rih.setProductionState(mri.getProductionState());
			        	rih.setWorkflowState(mri.getWorkflowState());
			        	rih.setMessageId(mri.getMessageId());
			        	rih.setTransactionId(mri.getTransactionId());
			        	rih.setStateUpdateTime(mri.getStateUpdateTime());
			        	rih.setStateUpdateMsg(mri.getStateUpdateMsg());
			        	rih.setValidationLevelInd(mri.getValidationLevelInd());
			        	rih.setSecurityContextVAlue(mri.getSecurityContextValue());
			        	
			        	// add fake history item to rihList
			        	rihList.add(rih);
		    		}
		        }
		        else if (rihList == null || rihList.size() != 2)
		        {
		        	// invalid history item id.
		        	Object[] vargs = { itemHistoryId };
		        	throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade",
		    		"repository.data.facade.error.customEventHistoryInvalidItem",vargs, bsession);
		        }
		        else
		        {
		        	getLogger().log(Level.FINE,"..rihList != null and size is 2: ");
		        	// get current item
		        	mri = new BmasterRepositoryItem(rihList.get(1));
		        }

				// construct a savedItem from the rihList[1] which is the modified version.
		        savedItem = constructCustomRepositoryItem(rihList.get(1));
		        
				// Only the single-record branch, when the live item was found, sets this value.
				// Otherwise the general last-updater of the newer record is used.
				if (attrLastUpdatedByToUse != null)
				{
					savedItem.setAttrLastUpdateBy(attrLastUpdatedByToUse.intValue());
				}
				else
				{
					savedItem.setAttrLastUpdateBy(savedItem.getLastUpdateBy());
				}
		        
		        getLogger().log(Level.FINE,"..constructing savedItem using rihList[1], rihId: " + rihList.get(1).getRepositoryItemHistoryId());

		        // get each repository item history as a separate item.
	        	BrepositoryItemHistory firstItem = rihList.get(0);
	    		getLogger().log(Level.FINE,"..original Item repositoryItemHistoryId: " + firstItem.getRepositoryItemHistoryId());

	    		BrepositoryItemHistory secondItem = rihList.get(1);
	    		getLogger().log(Level.FINE,"..current Item repositoryItemHistoryId: " + secondItem.getRepositoryItemHistoryId());

				// retrieve attrData clob for each repository item history.
	        	String firstAttrData = retrieveAttrData(bsession,session,firstItem,conn);
	        	String secondAttrData = retrieveAttrData(bsession,session,secondItem,conn);

				// the item map is built from the newer attribute data
				if (mri != null)
				{
					// The item map is built from mri, so its attributes must come from the newer
					// version.
					mri.setAttrData(secondAttrData);
				}

				// attribute security applies to everyone but the system admin
				HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
				// This branch exempts only user id 1, while the savedItemId branch exempts anyone
				// isSystemUser accepts.
				if ((bsession.getBuser().getUserId().intValue() != 1) )
				{
					attrSecurityMap = securityFacade.getAttrSecurityMap(firstItem.getBmasterRepository().getMasterRepositoryId(), 0, bsession, session);
				}
				
				// Retrieve item repository and dynamic repository item
				Long mRepId = secondItem.getBmasterRepository().getMasterRepositoryId();
				getLogger().log(Level.FINE,"..retrieving MasterRepositoryObject for: " + mRepId);
					
				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				MasterRepositoryObject repository = repositoryFacade.getMasterRepository(mRepId, bsession);

				// create HashMap containing all attr name -> value objects for UI display
				// * INCLUDES getting custom lookup values + language data
				HashMap<String, CustomFormatAttrValue> itemMap = 
					repositoryDataFacade.constructItemDataHashMap(	repository, mri, bsession, attrSecurityMap, null);

				// custom repository item, add itemMap to custom repository item
				savedItem.setItemMap(itemMap);
				
				// create summary field values for grid display.
				savedItem.setSummaryFieldsMap(itemMap, bsession);

		        // get masterDetailObject for savedRepositoryItem
				MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(mRepId, bsession);
		        savedItem.setFormatAttrHash(masterDetailObject.getFormatAttrMap());
		        savedItem.setMasterDetailObject(masterDetailObject);
		        
				// add savedRepositoryItem to the result
	    		resultObj.setSavedItem(savedItem);		        
	
		        // -----------------------------------------------------------------
		        // build a list of status column differences
		        // note: status columns are always 1st, so no need to consult formatAttr lookup
		        // -----------------------------------------------------------------
	    		HashMap<Long, BformatAttr> faMap = masterDetailObject.getFormatAttrMap();
		        // The sequence only advances when a status row changes, so numStatusCols is the
		        // number of changed status rows plus one. For example, if only Date and Who
		        // changed, attributes are numbered from 3 plus their own format sequence.
		        int sequence = 1;
		        String statusTab = "States";
		        String statusGroup = envMgr.getConfig("repo.editor.item.label.statusgroup", "Record States");
		        RepositoryItemDiff itemDiff = null;

		        // states - modifiedDatetime
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"Date",
		        		getStringValue(secondItem.getModificationDatetime()),
		        		getStringValue(firstItem.getModificationDatetime()),false,sequence,
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }

		        // states - modifiedby / user login
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"Who",
		        		getStringValue(secondItem.getUserLogin()),
		        		getStringValue(firstItem.getUserLogin()),false,sequence,
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"recordState",
		        		getStringValue(secondItem.getRecordState()),
		        		getStringValue(firstItem.getRecordState()),sequence,"BIGINT",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"productionState",
		        		getStringValue(secondItem.getProductionState()),
		        		getStringValue(firstItem.getProductionState()),sequence,"BIGINT",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"workflowState",
		        		getStringValue(secondItem.getWorkflowState()),
		        		getStringValue(firstItem.getWorkflowState()),sequence,"BIGINT",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"messageId",
		        		getStringValue(secondItem.getMessageId()),
		        		getStringValue(firstItem.getMessageId()),sequence,"VARCHAR",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"transactionId",
		        		getStringValue(secondItem.getTransactionId()),
		        		getStringValue(firstItem.getTransactionId()),sequence,"VARCHAR",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"stateUpdateTime",
		        		getStringValue(secondItem.getStateUpdateTime()),
		        		getStringValue(firstItem.getStateUpdateTime()),sequence,"DATETIME",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }
		        
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"stateUpdateMsg",
		        		getStringValue(secondItem.getStateUpdateMsg()),
		        		getStringValue(firstItem.getStateUpdateMsg()),sequence,"VARCHAR",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }		        
	
		        // MasterRepository Context
		        itemDiff = new RepositoryItemDiff(statusTab,statusGroup,"securityContextValue",
		        		getStringValue(secondItem.getSecurityContextValue()),
		        		getStringValue(firstItem.getSecurityContextValue()),sequence,"BIGINT",
		        		9999 ,
		        		9999 );
		        if (itemDiff.getHasChanged()){
		        	diffList.add(itemDiff);
		        	sequence++;
		        }		        
		       
		        // attribute sequence numbers follow the status columns
		        int numStatusCols = sequence;
		        
		        // -----------------------------------------------------------------
		        // build a list of attribute column data differences
		        // -----------------------------------------------------------------

		        // a temporary item carries each attrData clob into ItemData, which parses it into a jdom document
		        BmasterRepositoryItem bmi = new BmasterRepositoryItem();

		        // first item
		        bmi.setAttrData(firstAttrData);
		        ItemData firstItemData = new ItemData(bmi);

		        // second item
		        bmi.setAttrData(secondAttrData);
		        ItemData secondItemData = new ItemData(bmi);

		        // ---------------------------------------------
		        // loop thru firstItem checking for modified data.
		        // ---------------------------------------------
		        int deletedSeqNum = 999;
				Document firstDoc = firstItemData.getDoc();
				// The document content holds the root element and any non-element nodes. Only
				// elements are walked, and their children are the attribute fields.
				List<Content> firstItemChildren = firstDoc.getContent();

				// Build a map of the first item's attribute names.
				HashMap<String,String> foundFirstItemAttrs = new HashMap<String,String>();
				// This local instance hides the static field for the rest of the method.
				AdminFacade adminFacade = AdminFacade.getNewInstance();
				for (Content firstItemElement : firstItemChildren)
				{
					if(firstItemElement instanceof Element)
					{
						Element firstElem = (Element) firstItemElement;
						List<Element> firstItemAttrs = firstElem.getChildren();
						for (Element firstItemAttr : firstItemAttrs) 
						{
							String firstAttrName = firstItemAttr.getName();
							foundFirstItemAttrs.put(firstAttrName, "");
							
							// Each field name carries a format attribute id and may carry a
							// language extension. The extension is removed before format lookups.
							Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(firstAttrName);
							String firstAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(firstAttrName);
							String languageName = null;
							if (firstAttrLanguageExt != null && firstAttrLanguageExt.trim().length() > 0)
							{
								Blanguage bl = adminFacade.getLanguageByExtension(firstAttrLanguageExt, bsession);		
								if (bl != null)
									languageName = bl.getName();
							}
							
							// Continue if security is in play and fmtAttrId is not found
							if (attrSecurityMap != null && attrSecurityMap.size() != 0 && !attrSecurityMap.containsKey(fmtAttrId)) 
								continue;
							
							String firstAttrValue = getStringValue(firstItemAttr.getValue());
							String secondAttrValue = getStringValue(secondItemData.getElement(firstAttrName));
							
							String attrName = "";
							String attrTab = "";
							String attrGroup = "";
							int tabSeq = 99;
							int groupseq = 99;
							// The first loop looks up format attributes in the master detail map,
							// while the second loop looks each one up through the session.
							BformatAttr faObj = faMap.get(fmtAttrId);
							if (faObj != null)
							{
								attrName = faObj.getName();
								attrTab = faObj.getBattrGroup() != null && faObj.getBattrGroup().getBattrTab() != null ? faObj.getBattrGroup().getBattrTab().getName() : "" ;
								attrGroup = faObj.getBattrGroup() != null ? faObj.getBattrGroup().getName() : "";
								tabSeq = faObj.getBattrGroup() != null && faObj.getBattrGroup().getBattrTab() != null 
									&& faObj.getBattrGroup().getBattrTab().getSequenceNum() != null ? faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
								groupseq = faObj.getBattrGroup() != null && faObj.getBattrGroup().getSequenceNum() != null  ? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
							}
							
							// check for deleted attribute
							int attrSeqNum = 0;
							// A field with no format attribute or a blank name is labelled as
							// deleted and numbered after the live attributes.
							if (faObj != null && attrName != null && attrName.length() > 0)
							{
								try {
									// If the sequence lookup throws, the field is treated as
									// deleted instead of failing the whole history.
									attrSeqNum = numStatusCols + getFmtAttrSeqNum(EPIMUtility.trimLanguageExtFromFName(firstAttrName),session);	
								}
								catch ( Exception e)
								{
									attrName = "DELETED ATTR: "+ firstAttrName; 
									attrSeqNum = deletedSeqNum++;
								}
							}
							else
							{
								attrName = "DELETED ATTR: "+ firstAttrName;
								attrSeqNum = deletedSeqNum++;
							}
							
					        // The newer value is passed before the older one, and only changed
					        // values are kept.
					        itemDiff = new RepositoryItemDiff(attrTab, attrGroup,attrName,
					        		secondAttrValue,
					        		firstAttrValue,attrSeqNum,getFmtAttrDataType(EPIMUtility.trimLanguageExtFromFName(firstAttrName),session),
					        		tabSeq, groupseq,languageName,firstAttrLanguageExt);
					        if (itemDiff.getHasChanged()){
					        	diffList.add(itemDiff);
					        }
						}
						
					}
				}
		        // ---------------------------------------------
		        // loop thru second item looking for new data.
		        // ---------------------------------------------
				Document secondDoc = secondItemData.getDoc();
				List<Content> secondItemChildren = secondDoc.getContent();

				for (Content secondItemElement : secondItemChildren)
				{
					if(secondItemElement instanceof Element)
					{
						Element secondElem = (Element) secondItemElement;
						List<Element> secondItemAttrs = secondElem.getChildren();
						for (Element secondItemAttr : secondItemAttrs) 
						{
							String secondAttrName = secondItemAttr.getName();
							// Only names absent from the first version are handled here, so each
							// name yields at most one diff row.
							if (!foundFirstItemAttrs.containsKey(secondAttrName)){
								
								Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(secondAttrName);
								String secondAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(secondAttrName);
								String languageName = null;
								if (secondAttrLanguageExt != null && secondAttrLanguageExt.trim().length() > 0)
								{
									Blanguage bl = adminFacade.getLanguageByExtension(secondAttrLanguageExt, bsession);		
									if (bl != null)
										languageName = bl.getName();
								}

								// Continue if security is in play and fmtAttrId is not found
								if (attrSecurityMap != null && attrSecurityMap.size() != 0 && !attrSecurityMap.containsKey(fmtAttrId)) continue;
								
								String secondAttrValue = getStringValue(secondItemAttr.getValue());
								String firstAttrValue = getStringValue(firstItemData.getElement(secondAttrName));
								
								String attrName = "";
								String attrTab = "";
								String attrGroup = "";
								int tabSeq = 99;
								int groupseq = 99;
								BformatAttr faObj = getFormatAttrObj(EPIMUtility.trimLanguageExtFromFName(secondAttrName), session);
								if (faObj != null)
								{
									attrName = faObj.getName();
									attrTab = faObj.getBattrGroup() != null && faObj.getBattrGroup().getBattrTab() != null ? faObj.getBattrGroup().getBattrTab().getName() : "" ;
									attrGroup = faObj.getBattrGroup() != null ? faObj.getBattrGroup().getName() : "";
									tabSeq = faObj.getBattrGroup() != null && faObj.getBattrGroup().getBattrTab() != null 
										&& faObj.getBattrGroup().getBattrTab().getSequenceNum() != null ? faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
									groupseq = faObj.getBattrGroup() != null && faObj.getBattrGroup().getSequenceNum() != null  ? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
								}
								
								// check for deleted attribute
								int attrSeqNum = 0;
								// This applies the same deleted-attribute rule as the first loop.
								if (faObj != null && attrName != null && !attrName.equals(""))
								{
									try {
										attrSeqNum = numStatusCols + getFmtAttrSeqNum(EPIMUtility.trimLanguageExtFromFName(secondAttrName),session);	
									}
									catch ( Exception e)
									{
										attrName = "DELETED ATTR: "+ secondAttrName; 
										attrSeqNum = deletedSeqNum++;
									}
								}
								else
								{
									attrName = "DELETED ATTR: "+ secondAttrName;
									attrSeqNum = deletedSeqNum++;
								}
								
						        itemDiff = new RepositoryItemDiff(attrTab, attrGroup,attrName,
						        		secondAttrValue,
						        		firstAttrValue,attrSeqNum,getFmtAttrDataType(EPIMUtility.trimLanguageExtFromFName(secondAttrName),session),
						        		tabSeq, groupseq,languageName,secondAttrLanguageExt);
						        if (itemDiff.getHasChanged()){
						        	diffList.add(itemDiff);
						        }
							}
						}
					}
				}
					
				// Collections.sort is stable, so rows with equal sequence numbers keep the order
				// in which they were added.
				Collections.sort(diffList, new Comparator<RepositoryItemDiff>() 
				    {
						@Override
						public int compare(RepositoryItemDiff diff1,RepositoryItemDiff diff2) 
					    {
							// ascending order
							if (diff1.getSequenceNum() < diff2.getSequenceNum())
								return -1;
							else if (diff1.getSequenceNum() == diff2.getSequenceNum())
								return 0;
							else
								return 1;
					    }
				    });
			}
			else
			{
				// only item Id exists, retrieve saved item id and return that
				SearchCriteria sCri = new SearchCriteria("itemId", "=", savedItemId);
				ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
				searchCriteria.add(sCri);
				mri = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
				// A live row whose action is still "create" is used as is. Otherwise the item is
				// rebuilt from its creation history record.
				if (mri != null && mri.getModifyAction().equalsIgnoreCase("create"))
				{
					savedItem = new CustomRepositoryItem(mri);
					
					attrLastUpdatedByToUse = mri.getAttrLastUpdateBy();	
				}
				else
				{
					BrepositoryItemHistory rih = BrepositoryItemHistory.getCreatedItem(bsession, session, savedItemId);
		        
					// Returning here skips setting the diff list, but the finally block still
					// closes the session and connection.
					if (rih == null) return null;
					savedItem = constructCustomRepositoryItem(rih);

					attrLastUpdatedByToUse = rih.getModifiedBy();
				}
				
				
				if (savedItem == null)
				{
					Object[] vargs = { savedItemId };
	            	throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade",
	        		"repository.data.facade.error.customEventHistoryInvalidItem",vargs, bsession);					
				}
				
				HashMap<Long, AttrSecurityObject> attrSecurityMap = new HashMap<Long, AttrSecurityObject>();
				if (!isSystemUser)
				{
					// Scope 0 is used for master repository items and scope 1 for all others.
					if (savedItem.getIsMasterRepItem())
						attrSecurityMap = securityFacade.getAttrSecurityMap(savedItem.getRepositoryId(), 0, bsession, session);
					else
						attrSecurityMap = securityFacade.getAttrSecurityMap(savedItem.getRepositoryId(), 1, bsession, session);
				}

				// Retrieve item repository and dynamic repository item
				Long mRepId = savedItem.getRepositoryId();
				getLogger().log(Level.FINE,"..retrieving MasterRepositoryObject for: " + mRepId);

				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				MasterRepositoryObject repository = repositoryFacade.getMasterRepository(mRepId, bsession);

				// Without a repository, the item map and master detail cannot be built.
				if (repository == null)
				{
					Object[] vargs = { mRepId, savedItemId };
	            	throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade",
	        		"repository.data.facade.error.customEventHistoryInvalidRepo",vargs, bsession);							
				}

				// create HashMap containing all attr name -> value objects for UI display
				// * INCLUDES getting custom lookup values + language data
				HashMap<String, CustomFormatAttrValue> itemMap = 
					repositoryDataFacade.constructItemDataHashMap(	repository, mri, bsession, attrSecurityMap, null);

				savedItem.setItemMap(itemMap);		        
		        // create summary field values for grid display.
				savedItem.setSummaryFieldsMap(itemMap, bsession);

				// get masterDetailObject for savedRepositoryItem
				MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(mRepId, bsession);
				savedItem.setFormatAttrHash(masterDetailObject.getFormatAttrMap());
				
				if (attrLastUpdatedByToUse != null)
				{
					savedItem.setAttrLastUpdateBy(attrLastUpdatedByToUse.intValue());
				}
				else
				{
					savedItem.setAttrLastUpdateBy(savedItem.getLastUpdateBy());
				}

				savedItem.setMasterDetailObject(masterDetailObject);
				
				
				// add savedRepositoryItem to the result
				resultObj.setSavedItem(savedItem);
			}

			// null safe
			resultObj.setAttrDiffList(diffList);
			
	        if (resultObj.getSavedItem() != null)
	        {
		        // An item rebuilt from history may lack creation data, so the creator and creation
		        // time are taken from the live item.
		        if (resultObj.getSavedItem().getCreationDatetime() == null)
		        {
					// Retrieve item repository and dynamic repository item
					SearchCriteria sCri = new SearchCriteria("itemId", 
															 "=", resultObj.getSavedItem().getItemId());
					ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
					searchCriteria.add(sCri);
					mri = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
					
					if (mri != null)
					{
						resultObj.getSavedItem().setCreatedBy(mri.getCreatedBy().intValue());
						resultObj.getSavedItem().setCreationDatetime(mri.getCreationDatetime());
					}
		        }

		        // resolve user logins for display
		        resultObj.getSavedItem().setCreatedByLogin(retrieveUserLogin(resultObj.getSavedItem().getCreatedBy(),session));	 
		        resultObj.getSavedItem().setLastUpdateByLogin(retrieveUserLogin(resultObj.getSavedItem().getLastUpdateBy(),session));
		        resultObj.getSavedItem().setAttrLastUpdateByLogin(retrieveUserLogin(resultObj.getSavedItem().getAttrLastUpdateBy(),session));		        
	        }
		}
 		catch (Exception e)
		{
 			// Every failure is caught here, including the CatalogExceptions thrown above. They are
 			// rethrown under this message key with itemHistoryId, so the invalid-item and
 			// invalid-repository keys do not reach the caller.
 			e.printStackTrace();
 			getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
			Object[] vargs = { itemHistoryId };
			throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade",
			 "repository.facade.error.getRepositoryViewMappingList.master",vargs, e, bsession);
		}
		finally
		{
			// An exception thrown from this finally block replaces any exception already
			// propagating. Failures closing the connection below are swallowed instead.
			try
			{
				// close local hibernate session
				if (chSession != null)
					chSession.closeIfLocal();
			}
			catch (Exception e)
			{
					getLogger().log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
				Object[] vargs = { itemHistoryId };
				throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade",
				 "repository.facade.error.getRepositoryViewMappingList.master",vargs, e, bsession);
			}
			
			// close local db connection
			try	{
				if (customConnection != null)
					customConnection.closeIfLocal();
			}
			catch (Exception e)
			{
				// ignored
			}					
		}
		getLogger().log(Level.FINE,"Exit");	
		return resultObj;
    }

	public CustomItemHistoryList getRepositoryItemHistoryList(Long repositoryId, int repositoryType, Long itemId, Date startTime, Date endTime, Long userId, ArrayList<Long> selectedFmtAttrId, Bsession bsession)
		throws CatalogException {

		// Same as the full overload with no external session info filter.
		return getRepositoryItemHistoryList(repositoryId, repositoryType, itemId, startTime, endTime, userId, selectedFmtAttrId, null, bsession) ;
	}

	/**
	 * Builds the audit list for one item or a whole repository. For a single master item whose
	 * window reaches past its last recorded change, a synthetic "current" row is prepended.
	 */
	public CustomItemHistoryList getRepositoryItemHistoryList(Long repositoryId, int repositoryType, Long itemId, Date startTime, Date endTime, Long userId, ArrayList<Long> selectedFmtAttrId, String externalSessionInfo, Bsession bsession)
		throws CatalogException {

		Transaction trx = null ;

			
		ArrayList<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>() ;
		CustomItemHistoryList resultList = new CustomItemHistoryList();

		CustomHibernateSession chSession = null ;
		CustomDbConnection customConnection = null ;
		try {

			// The plain JDBC connection is used only to look up user logins for the current row.
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			chSession = new CustomHibernateSession(factory) ;
			Session session = chSession.getSession() ;

			getLogger().log(Level.FINE, "Enter - repositoryId: " + repositoryId + " repositoryType: " + repositoryType + " startTime: " + startTime +  " endTime: " + endTime + " userId: " + userId) ;

			trx = session.beginTransaction() ;

			CustomItemHistoryList rihList = BrepositoryItemHistory.getRepositoryItemHistoryListByDate(bsession, session, repositoryId, repositoryType, itemId, startTime, endTime, userId, selectedFmtAttrId, null, externalSessionInfo) ;

			Date lastHistoryItemDate = null ;
			if(rihList.getItems() != null && rihList.getItems().size() > 0) {

				// The last entry's modification time decides whether the item changed after the
				// requested end time.
				BrepositoryItemHistory lastHistoryItem = rihList.getItems().get(rihList.getItems().size() - 1) ;
				lastHistoryItemDate = lastHistoryItem.getModificationDatetime() ;
			}

			// Only the instant is used. The time zone given does not change the Date returned.
			Date now = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00")).getTime() ;

			//End time moved to the end of the day if hour and minutes are both 0
			if(endTime != null){
	               // Uses the default time zone. Only hour and minute are checked, so 00:00:30
	               // also counts as a date-only end time and is pushed to the end of that day.
	               Calendar tempEndTime = Calendar.getInstance();
	               tempEndTime.setTime(endTime);
	               int endTimeHours = tempEndTime.get(Calendar.HOUR_OF_DAY);
	               int endTimeMinutes = tempEndTime.get(Calendar.MINUTE);
	        
	               if(endTimeHours == 0 && endTimeMinutes == 0){
	                   endTime = DateUtility.setTimeToEndOfDay(endTime);
	               }
			}	        


			// endTime has already been moved to end of day. A range ending today is therefore not
			// before now, and for a single item it can still get a current row.
			if(startTime != null && endTime != null && endTime.before(now)) {

				// this is a history data report
				historyList.addAll(rihList.getItems()) ;
			} else if(itemId == null || itemId.longValue() == 0L){

				// entire repository report

				historyList.addAll(rihList.getItems()) ;				
			} else {
				
				// need to get the item last update

				if(endTime != null && lastHistoryItemDate != null && !endTime.after(lastHistoryItemDate)) {

					// The end time falls at or before the last recorded change, so history alone
					// covers the window.
					historyList.addAll(rihList.getItems()) ;
				} else {
									
					// Synthetic row for the item's live state, marked with id -1 and action
					// "current". Its attribute values are stored under that -1 key.
					BrepositoryItemHistory rih = new BrepositoryItemHistory() ;
					rih.setRepositoryItemHistoryId(new Long(-1)) ;
					rih.setModifyAction("current") ;
					HashMap<Long, String> attrValue = new HashMap<Long, String>() ;
									
					// 0 = master repository
					if(repositoryType == 0) {
					
						ArrayList<SearchCriteria> searchCriList = new ArrayList<SearchCriteria>() ;
						SearchCriteria sc = new SearchCriteria("itemId", itemId) ;
						searchCriList.add(sc) ;
						SearchCriteria sc2 = new SearchCriteria("repositoryId", repositoryId) ;
						searchCriList.add(sc2) ;

						BmasterRepositoryItem mri = BmasterRepositoryItem.getItem(bsession, searchCriList, true) ;
						if(mri != null) {

							Date curItemModificationDatetime = null ;
							if(mri.getAttrLastUpdateDatetime() != null) {
								// The attribute update time is preferred, with creation time as
								// the fallback for items never updated.
								curItemModificationDatetime = new Date(mri.getAttrLastUpdateDatetime().getTime());
							} else {
								curItemModificationDatetime = new Date(mri.getCreationDatetime().getTime());
							}

							// If the item's latest change is not before the end time, the live
							// state lies outside the requested window, so no current row is added.
							if(endTime != null && !endTime.after(curItemModificationDatetime)) {

								rih = null ;
							} else {

								rih.setBmasterRepository(new BmasterRepository());
								rih.getBmasterRepository().setMasterRepositoryId(repositoryId);
								rih.setItemId(itemId);
								
								if(mri.getAttrLastUpdateDatetime() != null) {
									rih.setModificationDatetime(mri.getAttrLastUpdateDatetime());
								} else {
									rih.setModificationDatetime(mri.getCreationDatetime());
								}

								/**
								 * Item's attribute modificatiion record
								 */
								if(mri.getAttrLastUpdateBy() != null && mri.getAttrLastUpdateBy().intValue() > 0) {
									// A missing or non-positive updater falls back to the item's
									// creator.
									rih.setModifiedBy(mri.getAttrLastUpdateBy());
									rih.setUserLogin(getUserLogin(mri.getAttrLastUpdateBy(), conn));
								} else {
									rih.setModifiedBy(mri.getCreatedBy());
									rih.setUserLogin(getUserLogin(mri.getCreatedBy(), conn));
								}

								rih.setRecordState(mri.getRecordState());
								rih.setProductionState(mri.getProductionState());
								rih.setWorkflowState(mri.getWorkflowState());
								rih.setMessageId(mri.getMessageId());
								rih.setTransactionId(mri.getTransactionId());
								rih.setStateUpdateTime(mri.getStateUpdateTime());
								rih.setStateUpdateMsg(mri.getStateUpdateMsg());
								rih.setValidationLevelInd(mri.getValidationLevelInd());

								if(selectedFmtAttrId != null) {

									ItemData itemData = new ItemData(mri) ;
									for(Iterator<Long> iterator = selectedFmtAttrId.iterator(); iterator.hasNext();) {

										Long attrId = iterator.next();
										String atrrViewName = "F_" + attrId ;

										String val = itemData.getElement(atrrViewName) ;
										val = XMLUtils.substituteXmlSpecialChars(val) ;										
										// Null values are stored as "" so every selected attribute
										// has an entry for the current row.
										attrValue.put(attrId, val == null ? "" : val) ;
									}
								}
								rih.setExternalSessionInfo(mri.getExternalSessionInfo());
							}
						}
						
					}

					// The synthetic row is kept only if it got an item id. That happens only for a
					// master repository item that was found and whose current state falls inside
					// the window.
					if(rih != null && rih.getItemId() != null) {

						// The current row goes ahead of all recorded history rows.
						historyList.add(rih) ;
						if(selectedFmtAttrId != null) {
							// The value is keyed by -1 in rihList's map, which is passed unchanged
							// into the result below.
							rihList.getAttributeValues().put(rih.getRepositoryItemHistoryId(), attrValue) ;
						}
					}

					historyList.addAll(rihList.getItems()) ;
				}
			}

			// The items are copied into a fresh list before the transaction is committed.
			resultList.setItems(new ArrayList<BrepositoryItemHistory>(historyList));
			resultList.setAttributeName(selectedFmtAttrId) ;
			resultList.setAttributeValues(rihList.getAttributeValues()) ;

			trx.commit() ;
		} catch(Exception e) {

			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			try {

				DataAccessHelper.handleSessionException(trx) ;
			} catch(Exception ee) {

				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}

			Object[] vargs = new Object[1] ;
			vargs[0] = repositoryId ;
			if(repositoryType == 0) {

				throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession) ;
			} else {

				throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession) ;
			}
		} finally {

			try {

				if (chSession != null){

					// A failure while closing replaces any exception from the catch block and also
					// the normal return, because an exception thrown in finally wins.
					chSession.closeIfLocal();
				}
			} catch (Exception e) {

				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

				Object[] vargs = new Object[1] ;
				vargs[0] = repositoryId ;

				if(repositoryType == 0) {

					throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession) ;
				} else {

					throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession) ;
				}
			}
			
			try {

				if (customConnection != null){

					// Failures while closing the connection are ignored.
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
			}
			
		}

		getLogger().log(Level.FINE, "Exit");
		return resultList ;
	}

	/**
	 * Gets a paged collection of BrepositoryItemHistory objects.
	 * @param repoId search: the master repository id.
	 * @param modifyAction search: filter using matching of modify action.
	 * @param fromDate search: filter using from date.
	 * @param toDate search: filter using to date.
	 * @param who search: filter using the id of the user who made the change.
	 * @param formatAttrId search: filter using the attribute id.
	 * @param operator search: whether to use like operation or not
	 * @param searchValue search: filter using the matching of the attribute value.
	 * @param currentPage page: the target page number.
	 * @param rowsPerPage page: the total number of rows per page.
	 * @param sortBy sort: the field to sort by.
	 * @param sortAsc (true=ascending order, false=descending order)
	 * @param bsession Bsession object.
	 * @return PagedArrayList: of BrepositoryItemHistory objects.
	 */
	public PagedArrayList<BrepositoryItemHistory> getPagedAuditList(Long repoId, String modifyAction, Date fromDate, Date toDate, Long who,
																		Long formatAttrId, Long operator, String searchValue, Long currentPage, Long rowsPerPage, String sortBy, boolean sortAsc, Bsession bsession)
		throws Exception {

		PagedArrayList<BrepositoryItemHistory> returnList = new PagedArrayList<BrepositoryItemHistory>();
		PreparedStatement st = null ;
		ResultSet rs = null ;
		CustomDbConnection customConnection = null ;
		Connection conn = null ;

		try {

			getLogger().log(Level.FINE, "Enter");

			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			long count = 0L ;

			// The count query and the paged query share whereFilterQuery, so both must bind their
			// placeholders in the same order: repository id, modify action, from date, to date,
			// who, then the attribute value. Adding a filter means changing the clause and both
			// binding blocks together.
			String countQuery = "SELECT COUNT(*) FROM B_REPOSITORY_ITEM_HISTORY obj WHERE obj.MASTER_REPOSITORY_ID=?" ;
			String whereFilterQuery = "" ;

			if(modifyAction != null) {

				whereFilterQuery += " AND obj.MODIFY_ACTION = ?" ;
			}

			if(fromDate != null) {

				whereFilterQuery += " AND obj.MODIFICATION_DATETIME >= ?" ;
			}

			if(toDate != null) {

				whereFilterQuery += " AND obj.MODIFICATION_DATETIME <= ?" ;
			}

			if(who != null) {

				whereFilterQuery += " AND obj.MODIFIED_BY = ?" ;
			}

			if(formatAttrId != null) {

				// -106 = item id attribute
				if(formatAttrId.intValue() == -106) {

					// Attribute id -106 filters on ITEM_ID, and searchValue is then parsed as a
					// long at binding. A non-numeric value fails there and is reported as a
					// CatalogException.
					whereFilterQuery += " AND  obj.ITEM_ID = ?" ;	
				} else {
				
					// Operator 1 is a contains match. At most one leading and one trailing % or *
					// is stripped before wrapping in %, so "*abc%" becomes "%abc%", while "%%abc"
					// becomes "%%abc%". PostgreSQL uses ilike, so only there is the match
					// case-insensitive.
					if(operator != null && operator.longValue() == 1) {

						if(DataAccessHelper.isSQLServer){
							// Attribute values are read from the ATTR_DATA XML element
							// Item/F_<id>. For example, id 42 reads Item/F_42, the same naming
							// used for the current row's attributes.
							whereFilterQuery += " AND CAST(obj.ATTR_DATA.query('data(Item/F_" + formatAttrId + ")') AS varchar(MAX)) like ?" ;
						}else if(DataAccessHelper.isPostgreSQL){
							whereFilterQuery += " AND exists (select from unnest(xpath('/Item/F_" + formatAttrId + "/text()', attr_data)) t where t.t::text  ilike ?)" ;
						}
						
						
						//if search value ends with % or * strip it
						if (searchValue.endsWith("%") || searchValue.endsWith("*")){
							searchValue = searchValue.substring(0, searchValue.length() - 1);
						}
						
						//if search value starts with % or * strip it
						if (searchValue.startsWith("%") || searchValue.startsWith("*")){
							searchValue = searchValue.substring(1, searchValue.length());
						}
						
						searchValue = '%' + searchValue + '%';

						
					} else {

						if(DataAccessHelper.isSQLServer){
							whereFilterQuery += " AND CAST(obj.ATTR_DATA.query('data(Item/F_" + formatAttrId + ")') AS varchar(MAX)) = ?" ;
						}else if(DataAccessHelper.isPostgreSQL){
							whereFilterQuery += " AND exists (select from unnest(xpath('/Item/F_" + formatAttrId + "/text()', attr_data)) t where t.t::text = ?)" ;
						}
						

					}
				}
			}

			countQuery += whereFilterQuery;
			getLogger().log(Level.INFO, "countQuery=" + countQuery);

			int parameterIndex = 1;
			st = conn.prepareStatement(countQuery);
			st.setLong(parameterIndex++, repoId);

			if(modifyAction != null) {

				st.setString(parameterIndex++, modifyAction);
			}

			if(fromDate != null) {

				st.setTimestamp(parameterIndex++, new Timestamp(fromDate.getTime()));
			}

			if(toDate != null) {

				st.setTimestamp(parameterIndex++, new Timestamp(toDate.getTime()));
			}

			if(who != null) {

				st.setLong(parameterIndex++, who);
			}

			if(formatAttrId != null) {

				if(formatAttrId.intValue() == -106) {

					st.setLong(parameterIndex++, Long.parseLong(searchValue));
				} else {

					st.setString(parameterIndex++, searchValue);
				}

			}


			rs = st.executeQuery();
			if(rs != null){
				// Only the last row's value is kept. A NULL count is treated as zero.
				while(rs.next()){
					count = rs.getLong(1) ;
					if(rs.wasNull()){
	                    count = 0L;
	                }	
				}
				rs.close();
			}
			st.close() ;
			conn.commit() ;

			// get paged result
			returnList.setPages(count, currentPage == null ? 1 : currentPage.longValue(), rowsPerPage == null ? 0 : rowsPerPage.longValue());

			// With no matching rows, the data query is skipped and the list keeps only its paging
			// information.
			if(count > 0) {
				
				/*
				 * Retrieve the filtered data
				 */
				String query = "with PagedResult as " +
								"( SELECT obj.REPOSITORY_ITEM_HISTORY_ID, obj.MASTER_REPOSITORY_ID, obj.ATTR_DATA, obj.MODIFICATION_DATETIME, obj.MODIFIED_BY, obj.MODIFY_ACTION, obj.ITEM_ID, obj.RECLOCK, " +
								"obj.USER_LOGIN, obj.RECORD_STATE, obj.PRODUCTION_STATE, obj.WORKFLOW_STATE, obj.MESSAGE_ID, obj.TRANSACTION_ID, " +
								"obj.STATE_UPDATE_TIME, obj.STATE_UPDATE_MSG, obj.EXTERNAL_SESSION_INFO, obj.ENTRY_DATETIME, obj.STAGING_ITEM_ID, obj.OPERATION_USER, obj.OPERATION_JOB_ID, " +
								"row_number() over (order by ";
				// only plain column names are accepted for sorting
				if(sortBy != null && sortBy.trim().length() > 0 && sortBy.matches("[A-Za-z0-9_]+")) {

					query += "obj." + sortBy ;
	
					if(sortAsc) {
						// The history id is a tie-breaker so rows with equal sort values keep a
						// fixed order across pages.
						query += " ASC, obj.REPOSITORY_ITEM_HISTORY_ID DESC" ;
					} else {
						query += " DESC, obj.REPOSITORY_ITEM_HISTORY_ID DESC";
					}
				} else {
					// With no usable sort column, the newest history ids come first.
					query += "obj.REPOSITORY_ITEM_HISTORY_ID DESC" ;
				}
				query += ") as RowNumber FROM B_REPOSITORY_ITEM_HISTORY obj WHERE obj.MASTER_REPOSITORY_ID=? ";
				query += whereFilterQuery ;
				// RowNumber starts at 1 and BETWEEN is inclusive at both ends, so startRow and
				// endRow both belong to the page.
				query += ")  select *  from PagedResult  where ";
				query += "RowNumber between ? and ? ";

				getLogger().log(Level.INFO, "query=" + query);

				parameterIndex = 1;
				st = conn.prepareStatement(query);
				st.setLong(parameterIndex++, repoId);

				if(modifyAction != null) {

					st.setString(parameterIndex++, modifyAction);
				}

				if(fromDate != null) {

					st.setTimestamp(parameterIndex++, new Timestamp(fromDate.getTime()));
				}

				if(toDate != null) {

					st.setTimestamp(parameterIndex++, new Timestamp(toDate.getTime()));
				}

				if(who != null) {

					st.setLong(parameterIndex++, who);
				}

				if(formatAttrId != null) {

					if(formatAttrId.intValue() == -106) {

						st.setLong(parameterIndex++, Long.parseLong(searchValue));
					} else {

						st.setString(parameterIndex++, searchValue);
					}

				}

				// Both bounds come from setPages, which must run before this.
				st.setLong(parameterIndex++, returnList.getStartRow());
				st.setLong(parameterIndex++, returnList.getEndRow());

				rs = st.executeQuery();
				if(rs != null){
					while(rs.next()){
						// The row is mapped only if column 1 (REPOSITORY_ITEM_HISTORY_ID) is
						// non-null.
						long longVal = rs.getLong(1);
						String strVal = null;
						Timestamp tsVal = null;
						if(!rs.wasNull()){
							BrepositoryItemHistory brih = new BrepositoryItemHistory();
							//REPOSITORY_ITEM_HISTORY_ID
							if(!rs.wasNull()){
								brih.setRepositoryItemHistoryId(new Long(longVal));
							}
							//MASTER_REPOSITORY_ID
							longVal = rs.getLong(2);
							// The repository object is built every time but attached only when the
							// column is not NULL.
							BmasterRepository mr = new BmasterRepository();
							mr.setMasterRepositoryId(new Long(longVal));
							if(!rs.wasNull()){
								brih.setBmasterRepository(mr);
							}
							//ATTR_DATA
							strVal = rs.getString(3);
							if(!rs.wasNull()){
								brih.setAttrData(strVal);	
							}
							//MODIFICATION_DATETIME
							tsVal = rs.getTimestamp(4);
							if(!rs.wasNull()){
								brih.setModificationDatetime(tsVal);
							}
							//MODIFIED_BY
							longVal = rs.getLong(5);
							if(!rs.wasNull()){
								brih.setModifiedBy(new Long(longVal));								
							}
							//MODIFY_ACTION
							strVal = rs.getString(6);
							if(!rs.wasNull()){
								brih.setModifyAction(strVal);
							}
							//ITEM_ID
							longVal = rs.getLong(7);
							if(!rs.wasNull()){
								brih.setItemId(new Long(longVal));								
							}
							//RECLOCK
							longVal = rs.getLong(8);
							if(!rs.wasNull()){
								brih.setReclock(new Long(longVal));	
							}
							//USER_LOGIN
							strVal = rs.getString(9);
							if(!rs.wasNull()){
								brih.setUserLogin(strVal);	
							}
							//RECORD_STATE
							longVal = rs.getLong(10);
							if(!rs.wasNull()){
								brih.setRecordState(new Long(longVal));	
							}
							//PRODUCTION_STATE
							longVal = rs.getLong(11);
							if(!rs.wasNull()){
								brih.setProductionState(new Long(longVal));	
							}
							//WORKFLOW_STATE
							longVal = rs.getLong(12);
							if(!rs.wasNull()){
								brih.setWorkflowState(new Long(longVal));	
							}
							//MESSAGE_ID
							strVal = rs.getString(13);
							if(!rs.wasNull()){
								brih.setMessageId(strVal);
							}
							//TRANSACTION_ID
							strVal = rs.getString(14);
							if(!rs.wasNull()){
								brih.setTransactionId(strVal);
							}
							//STATE_UPDATE_TIME
							tsVal = rs.getTimestamp(15);
							if(!rs.wasNull()){
								brih.setStateUpdateTime(tsVal);	
							}
							//STATE_UPDATE_MSG
							strVal = rs.getString(16);
							if(!rs.wasNull()){
								brih.setStateUpdateMsg(strVal);	
							}
							//EXTERNAL_SESSION_INFO
							strVal = rs.getString(17);
							if(!rs.wasNull()){
								brih.setExternalSessionInfo(strVal);	
							}
							//ENTRY_DATETIME
							tsVal = rs.getTimestamp(18);
							if(!rs.wasNull()){
								brih.setEntryDatetime(tsVal);	
							}
							//STAGING_ITEM_ID
							longVal = rs.getLong(19);
							if(!rs.wasNull()){
								brih.setStagingItemId(new Long(longVal));
							}
							//OPERATION_USER
							longVal = rs.getLong(20);
							if(!rs.wasNull()){
								brih.setOperationUser(new Long(longVal));
							}
							//OPERATION_JOB_ID
							longVal = rs.getLong(21);
							if(!rs.wasNull()){
								brih.setOperationJobId(new Long(longVal));
							}

							returnList.add(brih);
						}
					}		
					rs.close();
				}
				st.close() ;
				conn.commit() ;			

			}
		} catch(Exception e) {

			try {

				// Rollback failures are ignored so the original exception is the one reported.
				if(conn != null) conn.rollback();
			} catch(Exception ee) { }

			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

			Object[] vargs = new Object[0] ;

			throw new CatalogException("repositoryData.facade", "jobs.facade.error.getCurrentJobList", vargs, e, bsession) ;
		} finally {

			// Closing a second time after the normal path has closed them is a no-op under JDBC.
			if (rs != null) try { rs.close(); } catch(Exception e) { }
			if (st != null) try { st.close(); } catch(Exception e) { }
			
			try {

				if (customConnection != null){

					customConnection.closeIfLocal();
				}
			} catch (Exception e) {

				// Rethrowing here replaces any exception already being thrown and the normal
				// return.
				throw e;
			}
						
		}


		getLogger().log(Level.INFO, "Exit");
		return returnList ;
	}

    /**
     * Returns a paged <code>List</code> of repository ITEM audit history
     * records, together with the values of the selected attribute, their
     * primary key values and the total row count.
     *
     * <p>
     * @param repositoryId the id of the repository to get audit history for
     * @param repositoryType the repository type, <code>0</code> for master,
     *    any other value for customer
     * @param startTime get records with modification dates after this or equal to this.
     * @param endTime get records with modification dates before this or equal to this.
     * @param userId get records with userId equal to this.
     * @param modifyAction get records of the specified action.
     * @param selectedFmtAttrId the id of the format attribute for which the attribute values
     * are requested
     * @param startRow - initial record value of current page.
     * @param endRow - ending record value of current page.
     * @param searchCriteriaList - list values to be used for search
     * @param sortCriteriaList - list values to be used for sort
     * @param bsession the catalog session bean
     * @return the <code>CustomAuditHistoryList</code> object
     * @throws com.mitevan.epim.shared.util.CatalogException
     */
    public CustomAuditHistoryList getRepositoryAuditList(Long repositoryId,
                                                         int repositoryType,
                                                         Date startTime,
                                                         Date endTime,
                                                         Long userId,
                                                         String modifyAction,
                                                         Long selectedFmtAttrId,
                                                         int startRow, int endRow,
                                                         ArrayList<SearchCriteria> searchCriteriaList,
                                                         ArrayList<SortCriteria> sortCriteriaList,
                                                         Bsession bsession)
                                                         throws CatalogException {
        Transaction trx = null;
        List<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>();
        CustomAuditHistoryList resultList = new CustomAuditHistoryList();
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");

        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            getLogger()
                .log(Level.FINE, "Enter - repositoryId: " + repositoryId +
                    " repositoryType: " + repositoryType + " startTime: " + startTime +
                    " endTime: " + endTime + " userId: " + userId);

            trx = session.beginTransaction();
            String selectedAttrViewName = null;
            CustomAuditHistoryList rihList = null;

            // get total count of records with the filter criteria
            resultList
                .setTotalRows(new Long(BrepositoryItemHistory.getCountOfRepositoryItemHistoryListByDate(bsession,
                                                                                        session,
                                                                                        repositoryId,
                                                                                        repositoryType,
                                                                                        startTime,
                                                                                        endTime,
                                                                                        userId,
                                                                                        modifyAction,
                                                                                        searchCriteriaList)));

            // A null selectedFmtAttrId leaves the view name null, so no attribute values are
            // requested. Otherwise the id becomes a view name, e.g. 42 gives "F_42", which is also
            // returned as the attribute name.
            if (selectedFmtAttrId != null) {
                selectedAttrViewName = "F_" + selectedFmtAttrId.intValue();
            }
            rihList =
                    BrepositoryItemHistory.getRepositoryItemHistoryListPagedByDate(bsession,session,
                                                                                   repositoryId, repositoryType,
                                                                                   null, startTime,
                                                                                   endTime, userId,
                                                                                   modifyAction,
                                                                                   selectedAttrViewName,
                                                                                   startRow, endRow,
                                                                                   searchCriteriaList,
                                                                                   sortCriteriaList);
            historyList.addAll(rihList.getItems());
            // The result gets its own list of the page's items rather than the list held by
            // rihList.
            resultList.setItems(new ArrayList<BrepositoryItemHistory>(historyList));
            resultList.setAttributeName(selectedAttrViewName);
            resultList.setAttributeValues(rihList.getAttributeValues());
            resultList.setPriKeyValues(rihList.getPriKeyValues());

            // Commit happens only after every value has been copied into resultList; any earlier
            // exception goes to handleSessionException instead.
            trx.commit();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object[] vargs = { repositoryId };
            // Type 0 selects the master message key; every other value selects the customer key,
            // matching the repositoryType contract.
            if (repositoryType == 0) {
                throw new CatalogException("repositoryData.facade",
                                           "repository.facade.error.getRepositoryViewMappingList.master",
                                           vargs, e, bsession);
            } else {
                throw new CatalogException("repositoryData.facade",
                                           "repository.facade.error.getRepositoryViewMappingList.customer",
                                           vargs, e, bsession);
            }
        } finally {
            try {
                // chSession is still null if the CustomHibernateSession constructor threw. If
                // closing fails, the CatalogException thrown here replaces any exception already
                // thrown from the catch block.
                if (chSession != null)
                    chSession.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repositoryId };
                if (repositoryType == 0) {
                    throw new CatalogException("repositoryData.facade",
                                               "repository.facade.error.getRepositoryViewMappingList.master",
                                               vargs, e, bsession);
                } else {
                    throw new CatalogException("repositoryData.facade",
                                               "repository.facade.error.getRepositoryViewMappingList.customer",
                                               vargs, e, bsession);
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return resultList;
    }

    /**
     * Given a repository id, repository type, item id, attribute name, current attribute value,
     * start date and end date to get attribute value history. It walks the item's history
     * records and returns an entry each time the value of the input attribute changes.
     *
     * @param repositoryId - the id of the repository to do this action to
     * @param repositoryType - the repository type, <code>0</code> for master,
     *    any other value for customer
     * @param itemId - The item identifier to get history values for.
     * @param attrName - the format attribute name to use to elicit previous values from
     * @param currentAttrValue - the current attribute value
     * @param startTime - the beginning time used as criteria to find past values
     * @param endTime - the end time used as criteria to find past values
     * @param userLogin - the user login who updated the items
     * @param bsession - the catalog bean session to be used when throwing CatalogException errors
     * @return the attribute value list with history
     * @throws CatalogException
     */
    public List<AttributeRollbackObject> getRepositoryItemAttributeHistoryList(Long repositoryId,
                                                                              int repositoryType,
                                                                              Long itemId,
                                                                              String attrName,
                                                                              String currentAttrValue,
                                                                              Date startTime,
                                                                              Date endTime,
                                                                              String userLogin,
                                                                              Bsession bsession) throws CatalogException {
        Transaction trx = null;
        List<BrepositoryItemHistory> historyList = new ArrayList<BrepositoryItemHistory>();
        List<AttributeRollbackObject> resultList = new ArrayList<AttributeRollbackObject>();
        CustomHibernateSession chSession = null;
        try {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            getLogger().log(Level.FINE,
                            "Enter - repositoryId: " + repositoryId + " repositoryType: " +
                            repositoryType + " itemId: " + itemId + " attrName: " + attrName +
                            " currentAttrValue: " + currentAttrValue + " startTime: " + startTime +
                            " endTime: " + endTime + " userLogin: " + userLogin);
            trx = session.beginTransaction();
            // get the item's history records
            historyList =
                    BrepositoryItemHistory.getRepositoryItemHistoryListByDate(bsession,session, repositoryId, repositoryType,
                                                                              itemId, startTime,
                                                                              endTime, userLogin);
            Iterator<BrepositoryItemHistory> hIter = historyList.iterator();
            // The walk starts from the current value, so only history rows whose value differs
            // from the last one seen produce an entry. For example, current "red" and history
            // values "red", "Blue", "blue", "green" give two entries: "Blue" and "green". "blue"
            // matches "Blue" because the comparison ignores case. The result therefore depends on
            // the order the history query returns.
            String attrValueToCompare = currentAttrValue;
            while (hIter.hasNext()) {
                BrepositoryItemHistory rih = hIter.next();
                ItemData itemData = null;
                // The history row's attribute data is wrapped in a BmasterRepositoryItem only so
                // ItemData can read an element by name. This happens for customer repositories
                // too.
                BmasterRepositoryItem bmi = new BmasterRepositoryItem();
                bmi.setAttrData(rih.getAttrData());
                itemData = new ItemData(bmi);
                // A record without the attribute gives its empty value.
                String itemValue = getStringValue(itemData.getElement(attrName));
                if (!itemValue.equalsIgnoreCase(attrValueToCompare)) {
                    AttributeRollbackObject aro =
                        new AttributeRollbackObject(attrName, itemValue,rih.getModificationDatetime(),rih.getUserLogin());
                    resultList.add(aro);
                    // The next comparison is against this changed value, so repeated equal values
                    // in a row are reported once.
                    attrValueToCompare = itemValue;
                }
            }

            // The history query runs inside a transaction even though nothing is written. Commit
            // only ends that transaction.
            trx.commit();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object[] vargs = { repositoryId };
            if (repositoryType == 0) {
                throw new CatalogException(
                        "repositoryData.facade",
                        "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
            } else {
                throw new CatalogException(
                        "repositoryData.facade",
                        "repository.facade.error.getRepositoryViewMappingList.customer", vargs, e, bsession);
            }
        } finally {
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repositoryId };
                if (repositoryType == 0) {
                    throw new CatalogException(
                            "repositoryData.facade",
                            "repository.facade.error.getRepositoryViewMappingList.master", vargs, e,
                            bsession);
                } else {
                    throw new CatalogException(
                            "repositoryData.facade",
                            "repository.facade.error.getRepositoryViewMappingList.customer", vargs,
                            e, bsession);
                }
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return resultList;
    }

    /**
     * Retrieves the number of <code>RepositoryItem</code>s belong to
     * this <code>repository</code> by querying on the database
     * directly.
     *
     * <p>
     * @param repositoryId the id of the repository to get item count for
     * @param repositoryType the repository type, <code>0</code> for master,
     *    any other value for customer
     * @param bsession the catalog session bean
     * @return the valid, error and total item counts of the repository
     * @throws com.mitevan.epim.shared.util.CatalogException
     */
    public RepositoryItemCountsObject getRepositoryCounts(Long repositoryId,
                                                          int repositoryType,
                                                          Bsession bsession) throws CatalogException {

        // this function gets the sizes of several groups using raw SQL commands

        RepositoryItemCountsObject returnObj = new RepositoryItemCountsObject();

        // Counts three groups with raw SQL against the master or customer item table. Valid items
        // have HAS_ERROR_IND 0, error items have 1 or 3, and the total counts every row. Rows with
        // any other indicator appear only in the total. For example, 10 rows at 0, 2 at 1, 1 at 3
        // and 1 at 2 give valid 10, error 3 and total 14.
        CustomDbConnection customConnection = null;
        Connection conn = null;
        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            getLogger().log(Level.FINE,
                            "Enter - repositoryId: " + repositoryId + " repositoryType: " +
                            repositoryType);

            PreparedStatement st = null;
            // part 1
            String sql = "select count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM where ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM where ";
            }
            // repositoryId is unboxed here, so it must be non-null; a null fails before any query
            // runs.
            sql += " REPOSITORY_ID = " + repositoryId.intValue() + " and (HAS_ERROR_IND = 0)";
            st = conn.prepareStatement(sql);
            ResultSet rs = st.executeQuery();
            // count(*) always returns exactly one row, so the result of next() is not checked.
            rs.next();
            returnObj.setNumValidItems(rs.getInt(1));
            rs.close();
            // part 2
            sql = "select count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM where ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM where ";
            }
            sql +=
                    " REPOSITORY_ID = " + repositoryId.intValue() +
                    " and (HAS_ERROR_IND = 3 or HAS_ERROR_IND = 1)";
            st.close();
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            rs.next();
            returnObj.setNumErrorItems(rs.getInt(1));
            rs.close();
            st.close();
            // part 3
            sql = "select count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM  ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM  ";
            }
            sql += " where REPOSITORY_ID = " + repositoryId.intValue();
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            rs.next();
            returnObj.setNumTotalItems(rs.getInt(1));
            rs.close();
            st.close();

            // commit the transaction
            conn.commit();
        } catch (Exception e) {
            // A query failure is logged and rolled back but not rethrown. The caller then receives
            // returnObj with only the counts set before the failure. A CatalogException follows
            // only if the rollback and the close both fail, or if the close in finally fails.
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                // conn is still null if the connection could not be obtained, so there is nothing
                // to roll back.
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                try {
                    if (customConnection != null)
                        customConnection.closeIfLocal();
                } catch (Exception ee) {
                    Object[] vargs = { repositoryId };
                    throw new CatalogException("repositoryData.facade",
                                               "repository.data.facade.error.repositoryCounts",
                                               vargs, ee, bsession);
                }
            }
        } finally {
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { repositoryId };
                throw new CatalogException("repositoryData.facade",
                                           "repository.data.facade.error.repositoryCounts", vargs,
                                           e, bsession);
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return returnObj;
    }

    /**
     * Retrieves the number of <code>RepositoryItem</code>s belonging to
     * any <code>repository</code> of the specified type by querying on the 
     * database directly.
     *
     * <p>
     * @param repositoryType the repository type, <code>0</code> for master,
     *    any other value for customer
     * @param bsession the catalog session bean
     * @return the <code>HashMap</code> containing counts by repository id
     * @throws com.mitevan.epim.shared.util.CatalogException
     */
    public HashMap<Long, RepositoryItemCountsObject>
    getRepositoryCounts(int repositoryType,
                        Bsession bsession) throws CatalogException {

        // this function gets the sizes of several groups using raw SQL commands

        HashMap<Long, RepositoryItemCountsObject> repIdMap =
            new HashMap<Long, RepositoryItemCountsObject>();

        // Builds per-repository counts with one grouped query per group instead of one call per
        // repository. Repositories with no item rows never appear in the map.
        CustomDbConnection customConnection = null;
        Connection conn = null;
        try {
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            getLogger().log(Level.FINE, "Enter - repositoryType: " + repositoryType);

            PreparedStatement st = null;
            // part 1
            String sql = "select repository_id, count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM where ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM where ";
            }
            // HAS_ERROR_IND is bound as a parameter here. The values 0 for valid and 1 or 3 for
            // error are the same as in the single-repository method.
            sql += " (HAS_ERROR_IND = ?) group by REPOSITORY_ID";
            st = conn.prepareStatement(sql);
            // Every map entry is created in this first pass, or in a later pass if the repository
            // has no valid items.
            st.setLong(1, 0);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                RepositoryItemCountsObject countObj = new RepositoryItemCountsObject();
                countObj.setNumValidItems(rs.getInt(2));
                repIdMap.put(new Long(rs.getLong(1)), countObj);
            }
            rs.close();
            // part 2
            sql = "select REPOSITORY_ID, count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM where ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM where ";
            }
            sql += " (HAS_ERROR_IND = ? or HAS_ERROR_IND = ?) group by REPOSITORY_ID";
            st.close();
            st = conn.prepareStatement(sql);
            st.setLong(1, 3);
            st.setLong(2, 1);
            rs = st.executeQuery();
            while (rs.next()) {
                Long repId = new Long(rs.getLong(1));
                RepositoryItemCountsObject countObj = repIdMap.get(repId);
                // The repository had no rows with indicator 0, so it gets a new entry and its
                // valid count is never set.
                if (countObj == null) {
                    countObj = new RepositoryItemCountsObject();
                }
                countObj.setNumErrorItems(rs.getInt(2));
                // put back in map
                repIdMap.put(repId, countObj);
            }
            rs.close();
            st.close();
            // part 3
            sql = "select REPOSITORY_ID, count(*) from ";
            if (repositoryType == 0) {
                sql += "B_MASTER_REPOSITORY_ITEM ";
            } else {
                sql += "B_CUSTOMER_REPOSITORY_ITEM  ";
            }
            sql += " group by REPOSITORY_ID";
            st = conn.prepareStatement(sql);
            rs = st.executeQuery();
            while (rs.next()) {
                Long repId = new Long(rs.getLong(1));
                RepositoryItemCountsObject countObj = repIdMap.get(repId);
                // This covers repositories whose rows all have indicators outside 0, 1 and 3;
                // their entry has only the total set.
                if (countObj == null) {
                    countObj = new RepositoryItemCountsObject();
                }
                countObj.setNumTotalItems(rs.getInt(2));
                // put back in map
                repIdMap.put(repId, countObj);
            }
            rs.close();
            st.close();

            // commit the transaction
            conn.commit();
        } catch (Exception e) {
            // As in the single-repository method, a failure is rolled back but not rethrown. The
            // map may be returned with only the groups read before the failure.
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Exception ex) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
                try {
                    if (customConnection != null)
                        customConnection.closeIfLocal();
                } catch (Exception ee) {
                    // The arguments are empty because these counts span every repository of the
                    // type rather than one id.
                    Object[] vargs = { };
                    throw new CatalogException("repositoryData.facade",
                                               "repository.data.facade.error.repositoryCounts",
                                               vargs, ee, bsession);
                }
            }
        } finally {
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = { };
                throw new CatalogException("repositoryData.facade",
                                           "repository.data.facade.error.repositoryCounts", vargs,
                                           e, bsession);
            }
        }
        getLogger().log(Level.FINE, "Exit");
        return repIdMap;
    }

    /**
     * Get the difference between two BrepositoryItemHistory objects as list of RepositoryItemDiff objects.
     *
     * @param firstItem First repositoryItemHistory object
     * @param secondItem Second repositoryItemHistory object
     * @param bsession bsession object
     * @return an array list with RepositoryItemDiff objects
     */
    public ArrayList<RepositoryItemDiff> getRepositoryItemHistoryDiffList(BrepositoryItemHistory firstItem, BrepositoryItemHistory secondItem, Bsession bsession) throws CatalogException {

    	Transaction trx = null;

    	// Filled in order: status rows, then every attribute of the first item, then attributes
    	// present only in the second item. Returned as built, without sorting.
    	ArrayList<RepositoryItemDiff> resultList = new ArrayList<RepositoryItemDiff>();
    	
        CustomHibernateSession chSession = null;
        
        getLogger().log(Level.FINE, "Enter");
        
        try {
        	
        	// obtain the hibernate session; it is closed in the finally block if it is local
        	chSession = new CustomHibernateSession(factory);
        	Session session = chSession.getSession();
        	
        	getLogger().log(Level.FINE, new StringBuilder("Enter - firstItemId: ")
    		.append(firstItem.getRepositoryItemHistoryId())
    		.append(" secondItemId: ")
    		.append(secondItem.getRepositoryItemHistoryId()).toString());

        	// begin the transaction
			trx = session.beginTransaction();			

	       
	        // get MasterDetailObject for MasterRepository
	        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	        // The format attribute map is keyed by format attribute id and comes from the first
	        // item's master repository, read before the items may be swapped.
	        MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(firstItem.getBmasterRepository().getMasterRepositoryId(), bsession);
	        HashMap<Long, BformatAttr> faMap = masterDetailObject.getFormatAttrMap();

	        // compare history records

            boolean switchItems = false;
            // check modification dates first
            // if neither is set, compare history ids
            if(firstItem.getModificationDatetime() != null && secondItem.getModificationDatetime() != null) {
                // When both dates are set, the earlier record is moved to the second slot, so
                // firstItem ends up as the newer one. Equal dates cause no swap.
                if(firstItem.getModificationDatetime().before(secondItem.getModificationDatetime())) {
                    switchItems = true;
                }
            } else {
                // When only one date is null, the order is kept as given.
                if(firstItem.getModificationDatetime() == null && secondItem.getModificationDatetime() == null) {
                    // When both dates are null, a non-negative first history id causes a swap. For
                    // example, ids 5 and 7 become 7 and 5, while -1 and 7 stay as they are.
                    if(firstItem.getRepositoryItemHistoryId().intValue() > -1) {
                        switchItems =true;
                    }
                }
            }
            if(switchItems) {
                BrepositoryItemHistory tempItem = firstItem;
                firstItem = secondItem;
                secondItem = tempItem;
            }
	        String firstAttrData = retrieveAttrData(bsession, session, firstItem, null);
	        
	        // get the secondItem
	        String secondAttrData = retrieveAttrData(bsession, session, secondItem, null);
	        
	        // make sure the current user has a security view for attributes in the (firstItem) repository
	        // find the security objects for the current bsession.  if we find some build a map to make it
	        // easy to verify that we should display the attribute on the present page
	        
	        HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
	        // System users get no security map, so every attribute is listed. Other users only see
	        // attributes whose format attr id is a key in the map.
	        boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
	        if (!isSystemUser) {
	            SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	            attrSecurityMap = securityFacade.getAttrSecurityMap(firstItem.getBmasterRepository().getMasterRepositoryId(), 0, bsession);
	        }
	        
	        // compare data
	        int sequence = 1;

			// add status fields to list
	        String statusTab = envMgr.getConfig("repo.editor.item.label.states.tab", "States");
            String statusGroup = envMgr.getConfig("repo.editor.item.label.statusgroup", "Record States");

            // Status rows use 9999 as tab and group sequence, while attribute rows default to 99
            // when their group or tab is unknown.
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "Date",
                getStringValue(firstItem.getModificationDatetime()), getStringValue(secondItem.getModificationDatetime()), sequence++, "DATETIME", 9999, 9999));
	
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "Who",
                getStringValue(firstItem.getUserLogin()), getStringValue(secondItem.getUserLogin()), sequence++, "VARCHAR", 9999, 9999));
	
            // A null validation level shows as an empty string rather than a level label.
            String validationRuleLevelStr1 = "";
            if(firstItem.getValidationLevelInd() != null)
                validationRuleLevelStr1 = EPIMConstants.getValidationRuleLevelStr(firstItem.getValidationLevelInd().intValue(), bsession);
            String validationRuleLevelStr2 = "";
            if(secondItem.getValidationLevelInd() != null)
                validationRuleLevelStr2 = EPIMConstants.getValidationRuleLevelStr(secondItem.getValidationLevelInd().intValue(), bsession);
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "validationLevelInd",
                    validationRuleLevelStr1, validationRuleLevelStr2, sequence++, "BIGINT", 9999, 9999));
	
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "recordState",
                getStringValue(firstItem.getRecordState()), getStringValue(secondItem.getRecordState()), sequence++, "BIGINT", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "productionState",
                    getStringValue(firstItem.getProductionState()), getStringValue(secondItem.getProductionState()), sequence++, "BIGINT", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "workflowState",
                    getStringValue(firstItem.getWorkflowState()), getStringValue(secondItem.getWorkflowState()), sequence++, "BIGINT", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "messageId",
                    getStringValue(firstItem.getMessageId()), getStringValue(secondItem.getMessageId()), sequence++, "VARCHAR", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "transactionId",
                    getStringValue(firstItem.getTransactionId()), getStringValue(secondItem.getTransactionId()), sequence++, "VARCHAR", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "stateUpdateTime",
                    getStringValue(firstItem.getStateUpdateTime()), getStringValue(secondItem.getStateUpdateTime()), sequence++, "DATETIME", 9999, 9999));
            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "stateUpdateMsg",
                    getStringValue(firstItem.getStateUpdateMsg()), getStringValue(secondItem.getStateUpdateMsg()), sequence++, "VARCHAR", 9999, 9999));

            resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "externalSessionInfo",
                    getStringValue(firstItem.getExternalSessionInfo()), getStringValue(secondItem.getExternalSessionInfo()), sequence++, "VARCHAR", 9999, 9999));

            // Eleven status rows take sequences 1 to 11, which leaves sequence at 12. Attribute
            // rows are numbered 12 plus their format attribute sequence.
            int numStatusCols = sequence;
            // initialize item data with only the attr data
            BmasterRepositoryItem bmi = new BmasterRepositoryItem();
            bmi.setAttrData(firstAttrData);
            ItemData firstItemData = new ItemData(bmi);
            bmi.setAttrData(secondAttrData);
            ItemData secondItemData = new ItemData(bmi);

            // Shared by both loops, so deleted attributes get 999, 1000 and so on. Those from the
            // second item follow those from the first.
            int deletedSeqNum = 999;    // just use a high value
            
            Document firstDoc = firstItemData.getDoc();
            java.util.List<Content> firstItemChildren = firstDoc.getContent();

            // keep track of the first items attributes, so that we don't list
            // them when looping through the second item
            HashMap<String, String> foundFirstItemAttrs = new HashMap<String, String>();
            
            // obtain a AdminFacade instance
            AdminFacade adminFacade = AdminFacade.getNewInstance();
            // Only element nodes of the document's top-level content are examined, and their child
            // elements are the attributes. Text and other node types are skipped.
            for(Content firstItemElement : firstItemChildren) {
                if(firstItemElement instanceof Element) {
                    Element firstElem = (Element)firstItemElement;
                    java.util.List<Element> firstItemAttrs = firstElem.getChildren();
                    for(Element firstItemAttr : firstItemAttrs) {
                        // loop through the attributes for the element
                        String firstAttrName = firstItemAttr.getName();
                        
                        // check if the name has a language extension (e.g. xx01_DE) and get the language name
                        String firstAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(firstAttrName);
                        
                        // get the language name from the extension
                        String languageName = "";
                        // The language is looked up only for a non-blank extension. An unknown
                        // extension leaves the name empty but is still passed on with the row.
                        if (firstAttrLanguageExt!=null && firstAttrLanguageExt.trim().length()>0
                        ) {
                            Blanguage bl = adminFacade.getLanguageByExtension(firstAttrLanguageExt, bsession);
                            if (bl!=null)
                            	languageName = bl.getName();
                        }
                        // Recorded before the security check, so an attribute hidden here is not
                        // picked up again by the second loop.
                        foundFirstItemAttrs.put(firstAttrName, "");
                        
                        
                        // check for security if we need to
                        
                        Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(firstAttrName);
                        if (attrSecurityMap !=null  && !attrSecurityMap.containsKey(fmtAttrId) ) 
                            continue;

                        
                        String firstAttrValue = getStringValue(firstItemAttr.getValue());
                        
                        // The second value is taken from the element with the same name in the
                        // second item.
                        String secondAttrValue = getStringValue(secondItemData.getElement(firstAttrName));
                        
                        String attrName = "";

                        // get the format attribute name, tab and group for the attribute id
                        String attrTab = "";
						String attrGroup = "";
						int tabSeq = 99;
						int groupseq = 99;
                        BformatAttr faObj = faMap.get(fmtAttrId);
                        if(faObj != null) {
                            attrName = faObj.getName();
                            attrTab = faObj.getBattrGroup() !=null && faObj.getBattrGroup().getBattrTab() != null ? 
                            		faObj.getBattrGroup().getBattrTab().getName()  : "";
                            attrGroup = faObj.getBattrGroup() != null ? faObj.getBattrGroup().getName() : "";
                            tabSeq = faObj.getBattrGroup() != null &&  faObj.getBattrGroup().getBattrTab() != null 
                            		&& faObj.getBattrGroup().getBattrTab().getSequenceNum() != null ? 
                            		faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
                            groupseq= faObj.getBattrGroup() != null &&  faObj.getBattrGroup().getSequenceNum() != null 
                            		? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
                        }

                        // if we were not able to find the format attribute name, we show
                        // the field name marked as deleted
                        int attrSeqNum = 0;
                        // An attribute with no format attribute in the master detail, or with an
                        // empty name, is listed as deleted and placed after the numbered
                        // attributes.
                        if(faObj != null && attrName != null && !attrName.equals("")) {
                            attrSeqNum = numStatusCols + getFmtAttrSeqNum(firstAttrName, session);
                        } else {
                            // this attribute is no longer in this system
                            // add it at the end and mark it as deleted
                            attrName = new StringBuilder("DELETED ATTR: ").append(firstAttrName).toString();
                            attrSeqNum = deletedSeqNum++;
                        }
                        
                        // add it to our result list
                        resultList.add(new RepositoryItemDiff(attrTab, attrGroup,attrName, 
                                firstAttrValue, secondAttrValue, attrSeqNum, getFmtAttrDataType(firstAttrName, session), tabSeq, groupseq, languageName, firstAttrLanguageExt));
                    }
                }
            }
            
            // loop through attributes of the second Item, but skip all
            // the attributes that we have already reported for the first item
            Document secondDoc = secondItemData.getDoc();
            java.util.List<Content> secondItemChildren = secondDoc.getContent();
            for(Content secondItemElement : secondItemChildren) {
                if(secondItemElement instanceof Element) {
                    Element secondElem = (Element)secondItemElement;
                    java.util.List<Element> secondItemAttrs = secondElem.getChildren();
                    for(Element secondItemAttr : secondItemAttrs) {
                        // loop through the attributes for the element
                        String secondAttrName = secondItemAttr.getName();
                        
                        // check if the name has a language extension (e.g. xx01_DE) and get the language name
                        String secondAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(secondAttrName);
                        
                        // get the language name from the extension
                        String languageName = "";
                        if (secondAttrLanguageExt!=null && secondAttrLanguageExt.trim().length()>0
                        ) {
                            Blanguage bl = adminFacade.getLanguageByExtension(secondAttrLanguageExt, bsession);
                            if (bl!=null)
                            	languageName = bl.getName();
                        }
                        
                        
                        // Only attributes absent from the first item are added here. Their first
                        // value is still looked up by name in the first item.
                        if(!foundFirstItemAttrs.containsKey(secondAttrName)) {
                        
                        	Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(secondAttrName);
                            if (attrSecurityMap !=null  && !attrSecurityMap.containsKey(fmtAttrId) ) 
                                continue;

	                        String secondAttrValue = getStringValue(secondItemAttr.getValue());
	                        
	                        // Looked up even though the name is not a first-item attribute,
	                        // keeping the value columns in the same first/second order as above.
	                        String firstAttrValue = getStringValue(firstItemData.getElement(secondAttrName));
	                        
	                        String attrName = "";

	                        // get the format attribute name, tab and group for the attribute id
	                        String attrTab = "";
	 						String attrGroup = "";
	 						int tabSeq = 99;
	 						int groupseq = 99;
	                        BformatAttr faObj = faMap.get(fmtAttrId);
	                        if(faObj != null) { 
	                            attrName = faObj.getName();
	                            attrTab = faObj.getBattrGroup() !=null && faObj.getBattrGroup().getBattrTab() != null ? 
	                            		faObj.getBattrGroup().getBattrTab().getName()  : "";
	                            attrGroup = faObj.getBattrGroup() != null ? faObj.getBattrGroup().getName() : "";
	                            tabSeq = faObj.getBattrGroup() != null &&  faObj.getBattrGroup().getBattrTab() != null 
	                            		&& faObj.getBattrGroup().getBattrTab().getSequenceNum() != null ? 
	                            		faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
	                            groupseq= faObj.getBattrGroup() != null &&  faObj.getBattrGroup().getSequenceNum() != null 
	                            		? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
	                        }
	
	                        // if we were not able to find the format attribute name, we show
	                        // the field name marked as deleted
	                        int attrSeqNum = 0;
	                        if(faObj != null && attrName != null && !attrName.equals("")) {
	                            attrSeqNum = numStatusCols + getFmtAttrSeqNum(secondAttrName, session);
	                        } else {
	                            // this attribute is no longer in this system
	                            // add it at the end and mark it as deleted
	                            attrName = new StringBuilder("DELETED ATTR: ").append(secondAttrName).toString();
	                            attrSeqNum = deletedSeqNum++;
	                        }
	                        
	
	                        resultList.add(new RepositoryItemDiff(attrTab, attrGroup, attrName, firstAttrValue,
	                            secondAttrValue, attrSeqNum, getFmtAttrDataType(secondAttrName, session), tabSeq, groupseq, languageName, secondAttrLanguageExt));
                        }
                    }
                }
            }
				
	        // The transaction only brackets the reads made through this session. Nothing is
	        // written by this method.
	        trx.commit();


	        
    	} catch(Exception e) {
    		getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
    		
            // A failure while handling the transaction is only logged, so the CatalogException
            // below still wraps the original exception.
            try {
			    DataAccessHelper.handleSessionException(trx);
			} catch(Exception ee) {
				getLogger().severe(new StringBuilder("Session EXCEPTION:  ").append(ee.getMessage()).toString());
			}
			
    		// firstItem may already have been swapped, so the id reported can be that of the
    		// record passed as secondItem.
    		Object[] vargs = { firstItem.getRepositoryItemHistoryId() };
			throw new CatalogException("repositoryData.facade","repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);    		
    	}
    	finally {
    		
    		// Runs on success and on failure. If the close throws while the CatalogException from
    		// the catch block is propagating, Java discards that exception in favour of this one.
    		try {
                if(chSession != null)
                	chSession.closeIfLocal();
            } catch(Exception e) {
        		getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString());
                Object[] vargs = { firstItem.getRepositoryItemHistoryId() };
                throw new CatalogException("repositoryData.facade","repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
            }
    	}
	    
	    getLogger().log(Level.FINE, "Exit");
        
        return resultList;
    }

    /**
     * Builds the rows comparing an item being edited (userItem) with its stored copy, sorted for
     * display. Ten record-state rows come first, then one row per attribute found in either copy.
     * For a non-system user, attributes missing from the security map are left out.
     */
    public List<RepositoryItemDiff> getRepositoryItemDiffList(CustomRepositoryItem userItem, Bsession bsession) throws CatalogException {

    	Transaction trx = null;
    	List<RepositoryItemDiff> resultList = new ArrayList<RepositoryItemDiff>();
    	
    	CustomHibernateSession chSession = null;
    	CustomDbConnection customConnection = null;

    	getLogger().log(Level.FINE, "Enter");

    	try {
		    customConnection = new CustomDbConnection();
		    Connection conn = customConnection.getConnection();
		    
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			getLogger().log(Level.FINE, "Enter - userItemId: " + userItem.getItemId());
			
			trx = session.beginTransaction();
			
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			BmasterRepositoryItem savedItem = repositoryDataFacade.getItem(userItem.getItemId(), bsession);
			
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(savedItem.getRepositoryId(), bsession);
			HashMap<Long, BformatAttr> faMap = masterDetailObject.getFormatAttrMap();

			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
			if (!isSystemUser) {
				SecurityFacade securityFacade = SecurityFacade.getNewInstance();
				attrSecurityMap = securityFacade.getAttrSecurityMap(userItem.getRepositoryId(), 0, bsession);
			}
			
			int sequence = 1;
			String statusTab = "States";
			// The group label is configurable; "Record States" is used when the key is absent.
			String statusGroup = envMgr.getConfig("repo.editor.item.label.statusgroup", "Record States");
			
			// Status rows use 9999 for tab and group sequence. Their order comes only from
			// sequence 1 to 10.
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "Date", 
					getStringValue(userItem.getLastUpdateDatetime()), 
					getStringValue(savedItem.getLastUpdateDatetime()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "Who", 
					getStringValue(userItem.getLastUpdateByLogin()), 
					getStringValue(savedItem.getLastUpdateByLogin()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "recordState", 
					getStringValue(userItem.getRecordState()), 
					getStringValue(savedItem.getRecordState()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "productionState", 
					getStringValue(userItem.getProductionState()), 
					getStringValue(savedItem.getProductionState()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "workflowState", 
					getStringValue(userItem.getWorkflowState()), 
					getStringValue(savedItem.getWorkflowState()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "messageId", 
					getStringValue(userItem.getMessageId()), 
					getStringValue(savedItem.getMessageId()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "transactionId", 
					getStringValue(userItem.getTransactionId()), 
					getStringValue(savedItem.getTransactionId()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "stateUpdateTime", 
					getStringValue(userItem.getStateUpdateTime()), 
					getStringValue(savedItem.getStateUpdateTime()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "stateUpdateMsg", 
					getStringValue(userItem.getStateUpdateMsg()), 
					getStringValue(savedItem.getStateUpdateMsg()), sequence++, 9999, 9999));
			
			resultList.add(new RepositoryItemDiff(statusTab, statusGroup, "externalSessionInfo", 
					getStringValue(userItem.getExternalSessionInfo()), 
					getStringValue(savedItem.getExternalSessionInfo()), sequence++, 9999, 9999));
			
			// sequence is 11 here: it started at 1 and was incremented once per status row.
			// Attribute rows use 11 plus their format sequence, so they sort after the status rows
			// as long as that sequence is not negative.
			int numStatusCols = sequence; 
			
			BmasterRepositoryItem bmi = new BmasterRepositoryItem();
			// bmi is reused, so userItemData has to be built before setAttrData is called again
			// for the saved item. Moving line 130 above line 128 would make both sides read the
			// saved data.
			bmi.setAttrData(retrieveAttrData(bsession, session, userItem));
			ItemData userItemData = new ItemData(bmi);
			
			bmi.setAttrData(retrieveAttrData(bsession, session, savedItem, conn));
			ItemData savedItemData = new ItemData(bmi);
			
			// Attributes with no format definition or a blank name get 999, 1000, … in the order
			// met across both loops. They land after live attributes only while 11 plus the format
			// sequence stays below 999.
			int deletedSeqNum = 999;
			
			Document firstDoc = userItemData.getDoc();
			List<Content> firstItemChildren = firstDoc.getContent();
			// Records every attribute name seen in the user copy, including ones hidden by
			// security, so the second loop never emits the same name twice.
			HashMap<String, String> foundFirstItemAttrs = new HashMap<String, String>();
			for (Content firstItemElement : firstItemChildren) {
				if (firstItemElement instanceof Element) {
					Element firstElem = (Element) firstItemElement;
					List<Element> firstItemAttrs = firstElem.getChildren();
					for (Element firstItemAttr : firstItemAttrs) {
						String firstAttrName = firstItemAttr.getName();
						foundFirstItemAttrs.put(firstAttrName, "");
						// Element names are expected as "F_<id>", e.g. "F_123" gives 123. Any
						// other name throws NumberFormatException, which the catch below turns
						// into a CatalogException.
						Long fmtAttrId = new Long(firstAttrName.replaceFirst("F_", ""));
						// attrSecurityMap stays null for system users, so they see every
						// attribute.
						if (attrSecurityMap != null && !attrSecurityMap.containsKey(fmtAttrId))
							continue;
						String firstAttrValue = getStringValue(firstItemAttr.getValue());
						// An attribute missing from the saved copy compares against "".
						String secondAttrValue = getStringValue(savedItemData.getElement(firstAttrName));
						String attrName = "";
						String attrTab = "";
						String attrGroup = "";
						int tabSeq = 99;
						int groupseq = 99;
						BformatAttr faObj = faMap.get(fmtAttrId);
						// Without a group or tab, names fall back to "" and sequences to 99.
						if(faObj != null) {
							attrName = faObj.getName();
							attrTab = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getBattrTab()!=null ? faObj.getBattrGroup().getBattrTab().getName() : "";
							attrGroup = faObj.getBattrGroup()!=null ? faObj.getBattrGroup().getName() : "";
							tabSeq = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getBattrTab()!=null && faObj.getBattrGroup().getBattrTab().getSequenceNum()!=null ? faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
							groupseq = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getSequenceNum()!=null ? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
						}
						
						int attrSeqNum = 0;
						if(faObj!=null && attrName!=null && !attrName.equals("")) {
							// The sequence comes from fmtAttrManager by column name, not from
							// faMap, so both must know the attribute.
							attrSeqNum = numStatusCols + getFmtAttrSeqNum(firstAttrName, session);
						} else {
							attrName = "DELETED ATTR: "+firstAttrName;
							attrSeqNum = deletedSeqNum++;
						}
						
						resultList.add(new RepositoryItemDiff(attrTab, attrGroup, attrName, firstAttrValue, secondAttrValue, attrSeqNum, tabSeq, groupseq));
					}
				}
			}

			Document secondDoc = savedItemData.getDoc();
			List<Content> secondItemChildren = secondDoc.getContent();
			for (Content secondItemElement : secondItemChildren) {
				if (secondItemElement instanceof Element) {
					Element secondElem = (Element) secondItemElement;
					List<Element> secondItemAttrs = secondElem.getChildren();
					for (Element secondItemAttr : secondItemAttrs) {
						String secondAttrName = secondItemAttr.getName();
						// Only attributes present in the saved copy alone are handled here. Their
						// user-side value is normally "".
						if (!foundFirstItemAttrs.containsKey(secondAttrName)) {
							Long fmtAttrId = new Long(secondAttrName.replaceFirst("F_", ""));
							if (attrSecurityMap != null && !attrSecurityMap.containsKey(fmtAttrId))
								continue;
							String secondAttrValue = getStringValue(secondItemAttr.getValue());
							String firstAttrValue = getStringValue(userItemData.getElement(secondAttrName));
							String attrName = "";
							String attrTab = "";
							String attrGroup = "";
							int tabSeq = 99;
							int groupseq = 99;
							BformatAttr faObj = faMap.get(fmtAttrId);
							if(faObj != null) {
								attrName = faObj.getName();
								attrTab = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getBattrTab()!=null ? faObj.getBattrGroup().getBattrTab().getName() : "";
								attrGroup = faObj.getBattrGroup()!=null ? faObj.getBattrGroup().getName() : "";
								tabSeq = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getBattrTab()!=null && faObj.getBattrGroup().getBattrTab().getSequenceNum()!=null ? faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue() : 99;
								groupseq = faObj.getBattrGroup()!=null && faObj.getBattrGroup().getSequenceNum()!=null ? faObj.getBattrGroup().getSequenceNum().intValue() : 99;
							}
							
							int attrSeqNum = 0;
							if(faObj!=null && attrName!=null && !attrName.equals("")) {
								attrSeqNum = numStatusCols + getFmtAttrSeqNum(secondAttrName, session);
							} else {
								attrName = "DELETED ATTR: "+secondAttrName;
								attrSeqNum = deletedSeqNum++;
							}

							resultList.add(new RepositoryItemDiff(attrTab, attrGroup, attrName, firstAttrValue, secondAttrValue, attrSeqNum, tabSeq, groupseq));
						}
					}
				}
			}

			// Sorts by sequence number only; tabSeq and groupseq do not affect the order.
			// Collections.sort is stable, so equal numbers keep insertion order: status rows, then
			// user-copy attributes, then saved-only attributes.
			Collections.sort(resultList, new Comparator<RepositoryItemDiff>() {
				public int compare(RepositoryItemDiff diff1, RepositoryItemDiff diff2) {
					if (diff1.getSequenceNum() < diff2.getSequenceNum()) {
						return -1;
					} else if (diff1.getSequenceNum() == diff2.getSequenceNum()) {
						return 0;
					} else {
						return 1;
					}
				}
			});
			
			// Only reads happen inside this transaction; the commit just ends it.
			trx.commit();
			
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				DataAccessHelper.handleSessionException(trx);
			}catch(Exception ee) {
				getLogger().severe("Session EXCEPTION:  "+ee.getMessage());
			}
			
			Object[] vargs = { userItem.getItemId() };
			throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master",
					vargs, e, bsession);
		} finally {
			// A CatalogException thrown here replaces any exception already leaving the try block.
			// Failures closing the connection are ignored.
			try {
				if (chSession != null)
					chSession.closeIfLocal();
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { userItem.getItemId() };
				throw new CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master",
						vargs, e, bsession);
			}
			
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}

		getLogger().log(Level.FINE, "Exit");
		
		return resultList;
	}

	/**
	 * History attribute data is taken from the history row when its id is positive. Otherwise it
	 * is read from the master item, but only if a master repository is set; else the result is
	 * null.
	 */
	private static String retrieveAttrData(Bsession bsession, Session session, BrepositoryItemHistory item, Connection conn) throws Exception {
		String attrData = null;
		//first check if the attrData is saved in B_REPOSITORY_ITEM_HISTORY
		if (item.getRepositoryItemHistoryId() != null && item.getRepositoryItemHistoryId().intValue() > 0 )
			attrData = BrepositoryItemHistory.getRepositoryItemHistoryAttrData(bsession, session, item.getRepositoryItemHistoryId());
		else {
			ArrayList<SearchCriteria> searchCriList = new ArrayList<SearchCriteria>();
			if(item.getBmasterRepository()!=null) {
				SearchCriteria sc = new SearchCriteria("itemId", item.getItemId());
				searchCriList.add(sc);
				attrData = BmasterRepositoryItem.getItemAttrData(bsession, session, searchCriList, conn);
			}
		}

		return attrData;
	}

	/**
	 * Reads through the given connection, unlike the CustomRepositoryItem overload, which uses the
	 * session only.
	 */
	private static String retrieveAttrData(Bsession bsession, Session session, BmasterRepositoryItem item, Connection conn) throws Exception {
		String attrData = null;
		ArrayList<SearchCriteria> searchCriList = new ArrayList<SearchCriteria>();
		SearchCriteria sc = new SearchCriteria("itemId", item.getItemId());
		searchCriList.add(sc);
		attrData = BmasterRepositoryItem.getItemAttrData(bsession, session, searchCriList, conn);
		return attrData;
	}

	private static String retrieveAttrData(Bsession bsession, Session session, CustomRepositoryItem item) throws Exception {
		String attrData = null;
		ArrayList<SearchCriteria> searchCriList = new ArrayList<SearchCriteria>();
		SearchCriteria sc = new SearchCriteria("itemId", item.getItemId());
		searchCriList.add(sc);
		attrData = BmasterRepositoryItem.getItemAttrData(bsession, session, searchCriList);
		return attrData;
	}

	/**
	 * repositoryType 0 means a master repository id. Any other value is treated as a customer
	 * repository id and resolved to its master repository first. The NOLOCK hint is added only on
	 * SQL Server and only to B_MASTER_REPOSITORY.
	 */
	private static int getProfileId(Long repositoryId, int repositoryType, Connection conn) throws Exception {
		String sql = "";
		String withNoLock = "";
		if(DataAccessHelper.isSQLServer) { withNoLock = "WITH (NOLOCK)"; }
		if(repositoryType==0) {
			//this is master repository
			sql = "select PROFILE_ID from B_MASTER_REPOSITORY "+withNoLock+" where MASTER_REPOSITORY_ID = " + repositoryId.intValue();
		} else {
			//this is customer repository
			sql = "select PROFILE_ID from B_MASTER_REPOSITORY "+withNoLock+" where MASTER_REPOSITORY_ID = " +
					"(select MASTER_REPOSITORY_ID from B_CUSTOMER_REPOSITORY where CUSTOMER_REPOSITORY_ID = " + repositoryId.intValue() +")";
		}

		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();
		rs.next();
		int profileId = rs.getInt(1);

		rs.close();
		stmt.close();

		return profileId;
	}

	/**
	 * Returns null when the history row has no master repository id.
	 */
	private static BmasterRepositoryItem getCurrentItemFromRepositoryItemHistory(BrepositoryItemHistory history, Bsession bsession, Session session) throws Exception {
		BmasterRepositoryItem currentItem = null;
		ArrayList<SearchCriteria> searchCriteria= new ArrayList<SearchCriteria>();
		if (history.getBmasterRepository() != null && history.getBmasterRepository().getMasterRepositoryId() != null) {
			//master repo item
			SearchCriteria sCri = new SearchCriteria("itemId", "=", history.getItemId());
			searchCriteria.add(sCri);
			
			currentItem = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
		}
		
		return currentItem;
	}

	/**
	 * A null date gives "", so a missing value compares equal to an empty one.
	 */
	private static String getStringValue(Date value) {
		String returnValue = "";
		
		if (value != null) {
			returnValue = value.toString();
		}
		
		return returnValue;
	}

	/**
	 * Null gives "".
	 */
	private static String getStringValue(String value) {
		String returnValue = "";
		
		if (value != null) {
			returnValue = value;
		}
		
		return returnValue;
	}

	/**
	 * Null gives "".
	 */
	private static String getStringValue(Long value) {
		String returnValue = "";
		
		if (value != null) {
			returnValue = value.toString();
		}
		
		return returnValue;
	}

    private String getFmtAttrName(String colName, Session session) throws Exception {
        String returnName = null;

        getLogger().log(Level.FINE, "Enter - colName: " + colName);

        returnName = fmtAttrManager.getFormatAttrName(colName);

        getLogger().log(Level.FINE, "Exit");
        return returnName;
    }

    private BformatAttr getFormatAttrObj(String colName, Session session) throws Exception {
        BformatAttr returnName = null;

        getLogger().log(Level.FINE, "Enter - colName: " + colName);

        returnName = fmtAttrManager.getFormatAttrObj(colName);

        getLogger().log(Level.FINE, "Exit");
        return returnName;
    }

    private String getFmtAttrDataType(String colName, Session session) throws Exception {
        String returnValue = null;

        getLogger().log(Level.FINE, "Enter - colName: " + colName);

        returnValue = fmtAttrManager.getFormatAttrDataType(colName);

        getLogger().log(Level.FINE, "Exit");
        return returnValue;
    }

    /**
     * Returns "" without querying when userId is 0 or negative, and also when no user row matches.
     */
    private String retrieveUserLogin(int userId, Session session) throws Exception {
        String login = "";
        getLogger().log(Level.FINE, "Enter - userId: " + userId);
        CustomDbConnection customConnection = null;

        if (userId > 0) {
            try {
                String qry = "select login from b_user where user_id = " + userId;

			    customConnection = new CustomDbConnection();
			    Connection conn = customConnection.getConnection();
			    
				PreparedStatement stmt = conn.prepareStatement(qry);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					login = rs.getString(1);
				}
				
				if (rs != null)
					rs.close();
				
				stmt.close();
				
            } catch(Exception e) {
				getLogger().log(Level.SEVERE, e.getMessage());
				throw e;
            } finally {
    		    try {
                    if (customConnection != null)
    		    	    customConnection.closeIfLocal();
    		    } catch (Exception e) {
    		    }
            }
        }

        getLogger().log(Level.FINE, "Exit");
        return login;
    }

    /**
     * Returns 0 when the format attribute has no sequence number.
     */
    private int getFmtAttrSeqNum(String colName, Session session) throws Exception {
        int returnValue = 0;

        getLogger().log(Level.FINE, "Enter - colName: " + colName);
        BformatAttr fmtAttr = fmtAttrManager.getFormatAttrObj(colName);
        if(fmtAttr == null) {
        	getLogger().severe(" fmtAttrManager.getFormatAttrObj(colName) - Fail to find the formatAttr object for colName = "+colName);
        }
        if (fmtAttr.getSequenceNum() != null) {
            returnValue = fmtAttr.getSequenceNum().intValue();
        }

        getLogger().log(Level.FINE, "Exit:"+"returnValue="+returnValue+" for colName = "+colName+" attr name = "+fmtAttr.getName());
        return returnValue;
    }

    /**
     * Looks in DataCacheManager first. When no row matches, "NOT AVAILABLE" is cached too, so the
     * query is not repeated for that id. If several rows match, the last one wins.
     */
    private static String getUserLogin(Long userId, Connection conn) throws Exception {
    	String login = "NOT AVAILABLE";
    	String cachedLogin = DataCacheManager.getUserLogin(userId);
    	if(cachedLogin == null) {
    		PreparedStatement st = conn.prepareStatement("select login from B_USER where user_Id = ?");
    		st.setLong(1, userId);
    		ResultSet rs = st.executeQuery();
    		while(rs.next()) {
    			login = rs.getString(1);
    		}
    		
    		if (rs != null)
    			rs.close();
    		st.close();
    		DataCacheManager.putUserLogin(userId, login);
    		return login;
    	} else {
    		login = cachedLogin;
    		return login;
    	}
    }

    /**
     * Rebuilds a master item from a history row and passes it to the overload taking a
     * BmasterRepositoryItem. itemHistory must have a master repository set, and the isMasterItem
     * argument is always overridden to true.
     */
    private CustomRepositoryItem constructCustomRepositoryItem(BaseCatalog baseCatalog, Long profileId, 
    		BuserPreference userPref, HashMap<Long, String> curProfileFmtAttrIdHashMap, BrepositoryItemHistory itemHistory, 
    		Bsession bsession, boolean isMasterItem, HashMap<Long, AttrSecurityObject> attrSecurityMap, Long customerRepId, Session session) throws Exception {
        BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
        mRepItem.setRepositoryId(itemHistory.getBmasterRepository().getMasterRepositoryId());
        isMasterItem = true;
        mRepItem.setItemId(itemHistory.getItemId());
        mRepItem.setAttrData(itemHistory.getAttrData());
        mRepItem.setLastUpdateBy(itemHistory.getModifiedBy());
        mRepItem.setLastUpdateDatetime(itemHistory.getModificationDatetime());
        
        return constructCustomRepositoryItem(baseCatalog, profileId, userPref, curProfileFmtAttrIdHashMap, mRepItem, bsession, 
        		isMasterItem, attrSecurityMap, customerRepId, session);
    }

	/**
	 * Builds the display item for one master repository item, filtering its attributes by profile,
	 * attribute security and user display preferences, and filling in defaults.
	 */
	private CustomRepositoryItem constructCustomRepositoryItem(
			BaseCatalog baseCatalog, Long profileId,
			BuserPreference userPref,
			HashMap<Long, String> curProfileFmtAttrIdHashMap,
			BmasterRepositoryItem mRepItem, Bsession bsession,
			boolean isMasterItem,
			HashMap<Long, AttrSecurityObject> attrSecurityMap,
			Long customerRepId, Session session) throws Exception {
		getLogger().log(Level.FINE, "Enter - profileId: " + profileId);

		// ------ Construct the custom repository item from the master
		// repository item -----
		CustomRepositoryItem returnItem = null;
		returnItem = new CustomRepositoryItem(mRepItem);
		returnItem.setIsMasterRepItem(isMasterItem);

		// Set the status strings.
		baseCatalog.setStatusStrings(returnItem, bsession);

		/**
		 * Get the list of attributes the current user preference says to
		 * display.
		 */
		HashMap<Long, String> userPrefDisplayAttrMap = new HashMap<Long, String>();
		BuserPrefDisplayAttr upda = null;
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession
				.getBuser());
		// With no preference or no display attributes, the map stays empty, which only system
		// users can pass.
		if ((userPref != null)
				&& (userPref.getBuserPrefDisplayAttrs() != null)) {
			Iterator itUserPrefAttrs = userPref.getBuserPrefDisplayAttrs()
					.iterator();
			while (itUserPrefAttrs.hasNext()) {
				upda = (BuserPrefDisplayAttr) itUserPrefAttrs.next();
				// Only the keys matter; the "1" value is just a presence marker.
				userPrefDisplayAttrMap.put(upda.getBformatAttr()
						.getFormatAttrId(), "1");
			}
		}

		/**
		 * Get the item map.
		 */
		HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
		// Check to see which attributes have values in the item record.
		// Used to determined missing attribute values, we must assume a
		// default value for the attribute.
		ArrayList<Long> foundAttrsList = new ArrayList<Long>();

		// Go through the attributes stored in the item's data document.
		ItemData itemData = new ItemData(mRepItem);
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade
				.getNewInstance();
		Document doc = itemData.getDoc();
		Element elem = null;
		Element attr = null;
		List<Content> itemChildren = doc.getContent();
		Iterator<Content> iter1 = itemChildren.iterator();
		while (iter1.hasNext()) {
			Content itemElement = iter1.next();
			if (itemElement instanceof Element) {
				elem = (Element) itemElement;
				List<Element> itemAttrs = elem.getChildren();
				Iterator<Element> iter2 = itemAttrs.iterator();
				while (iter2.hasNext()) {
					attr = iter2.next();
					getLogger().log(
							Level.FINE,
							"item1Child..." + attr.getName() + " VALUE: "
									+ attr.getValue());
					String name = attr.getName();
					String value = attr.getValue();
					// Special characters are substituted before any date formatting, so the date
					// formatter receives the substituted text.
					value = XMLUtils.substituteXmlSpecialChars(value);

					Long formatAttrId = repositoryDataFacade
							.getFormatAttrId(name);
					// Every attribute found in the data is recorded, even ones filtered out below,
					// so the default pass never adds a default for an attribute that has a stored
					// value.
					foundAttrsList.add(formatAttrId);
					// If the current attr is a date, check attr to see if the
					// date
					// should be formatted.
					String attrDataType = repositoryDataFacade.getAttrDataType(
							formatAttrId, mRepItem.getRepositoryId());
					if (attrDataType.equals("DATE")) {
						value = repositoryDataFacade.formatDateValue(value);
					}

					if (curProfileFmtAttrIdHashMap != null
							&& curProfileFmtAttrIdHashMap.get(formatAttrId) != null) {
						/**
						 * Since the current profile listed this attribute, add
						 * it to the item. Set the value to be "isEditable" or
						 * not depending on the attribute security and the
						 * record state.
						 */
						AttrSecurityObject attrSecurityObj = attrSecurityMap
								.get(formatAttrId);

						/**
						 * If user is not a system user and the attrSecurityObj
						 * equals null, it means that this profile did not
						 * specify this attribute. Refuse to add it to the item
						 * map.
						 */
						if ((isSystemUser || attrSecurityObj != null)
								&& ((userPrefDisplayAttrMap.size() == 0 && isSystemUser)
										|| userPrefDisplayAttrMap
												.containsKey(formatAttrId))) {
							// An attribute from the item data reaches the item map only when the
							// profile lists it, the user is a system user or has a security entry
							// for it, and either the user preference lists it or the preference
							// list is empty and the user is a system user. A non-system user with
							// no display preferences therefore gets no data attributes.
							CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(
									name, value);
							if (attrSecurityObj != null) {
								formatAttrValue.setIsEditable(attrSecurityObj
										.getCanWrite());
							}
							// A primary key attribute on a record with state above zero is made
							// read-only. This runs after the security flag so it overrides a
							// granted write.
							if ((repositoryDataFacade.getPrimaryKeySeqNum(name) > 0)
									&& (returnItem.getRecordState() != null)
									&& (returnItem.getRecordState()
											.intValue() > 0)) {
								formatAttrValue.setIsEditable(false);
							}
							itemMap.put(name, formatAttrValue);
						}
					}
				}
			}
		}

		// Check for any missing attribute values. If found, set with
		// default value.
		if (curProfileFmtAttrIdHashMap != null) {
			Iterator<Long> allAttrsIter = curProfileFmtAttrIdHashMap.keySet()
					.iterator();
			while (allAttrsIter.hasNext()) {
				Long profileFmtAttrId = allAttrsIter.next();
				String attrDefaultValue = repositoryDataFacade
						.getAttrDefaultValue(profileFmtAttrId);
				// A default is used only when the attribute is absent from the data and the
				// default is non-null and non-empty.
				if (!foundAttrsList.contains(profileFmtAttrId)
						&& (attrDefaultValue != null)
						&& (attrDefaultValue.length() > 0)) {
					// Default-only attributes are keyed by the format attribute id, so id 42
					// becomes "F_42". Unlike stored values, they are added without the security or
					// display preference checks.
					String attrName = "F_" + profileFmtAttrId.toString();
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(
							attrName, attrDefaultValue);
					AttrSecurityObject attrSecurityObj = attrSecurityMap
							.get(profileFmtAttrId);
					if (attrSecurityObj != null) {
						formatAttrValue.setIsEditable(attrSecurityObj
								.getCanWrite());
					}
					// Same rule as for stored values: a primary key attribute with record state
					// above zero stays read-only, whatever its write permission.
					if ((repositoryDataFacade.getPrimaryKeySeqNum(attrName) > 0)
							&& (returnItem.getRecordState() != null)
							&& (returnItem.getRecordState().intValue() > 0)) {
						// If primary key attribute and this is an existing
						// (not default value) item, make not editable.
						formatAttrValue.setIsEditable(false);
					}
					itemMap.put(attrName, formatAttrValue);
				}
			}
		}

		// The summary fields and overall state are set after the item map is complete, in this
		// order.
		returnItem.setItemMap(itemMap);

		/**
		 * Update the summary section of the returnItem with appropriate values
		 * from the itemMap.
		 */
		returnItem.setSummaryFieldsMap(itemMap, bsession);

		// Set the profileId field for the return object
		returnItem.setProfileId(profileId);
		// Set the overall state of the item.
		returnItem.setOverallState(baseCatalog.determineOverallState(returnItem,
				null));
		getLogger().log(Level.FINE, "Exit");

		return returnItem;

	}

	/**
	 * Builds a CustomRepositoryItem from a repository item history record.
	 * 
	 * @param historyItem the history record to copy from, may be null
	 * @return Returns the new item, empty if historyItem is null
	 * @throws Exception
	 */
	private static CustomRepositoryItem constructCustomRepositoryItem(
			BrepositoryItemHistory historyItem) throws Exception {

		// A null history record yields an empty item rather than null.
		CustomRepositoryItem cri = new CustomRepositoryItem();

		if (historyItem != null) {
			cri.setItemId(historyItem.getItemId());
			cri.setRepositoryId(historyItem.getBmasterRepository()
					.getMasterRepositoryId());
			cri.setIsMasterRepItem(true);
			cri.setRecordState(historyItem.getRecordState());
			cri.setProductionState(historyItem.getProductionState());
			cri.setWorkflowState(historyItem.getWorkflowState());
			cri.setMessageId(historyItem.getMessageId());
			cri.setTransactionId(historyItem.getTransactionId());
			cri.setStateUpdateTime(historyItem.getStateUpdateTime());
			cri.setStateUpdateMsg(historyItem.getStateUpdateMsg());
			cri.setValidationLevelInd(historyItem.getValidationLevelInd());
			// A "create" action, compared without regard to case, sets both the creation and
			// last-update fields. Any other action sets only the last-update fields.
			if (historyItem.getModifyAction().equalsIgnoreCase("create")) {
				cri.setCreationDatetime(historyItem.getModificationDatetime());
				cri.setCreatedBy(historyItem.getModifiedBy().intValue());
				cri.setLastUpdateDatetime(historyItem.getModificationDatetime());
				cri.setLastUpdateBy(historyItem.getModifiedBy().intValue());
			} else {
				cri.setLastUpdateDatetime(historyItem.getModificationDatetime());
				cri.setLastUpdateBy(historyItem.getModifiedBy().intValue());
			}
			// No attribute values are copied from the history record, so the map starts empty.
			cri.setItemMap(new HashMap<String, CustomFormatAttrValue>());
			cri.setSecurityContextValue(historyItem.getSecurityContextValue());
		}
		return cri;
	}

	/**
	 * @param itemId the item to look for
	 * @param repositoryId the repository to look in
	 * @return boolean indicating whether given (itemId, repositoryId) pair exists in b_master_repository_item table.
	 * @throws CatalogException
	 */
	public boolean verifyItemInRepository(Long itemId, Long repositoryId,
			Bsession bsession) throws CatalogException {
		boolean itemExists = false;

		// Null ids return false without opening a connection.
		if (itemId == null || repositoryId == null) {
			return false;
		}
		CustomDbConnection customConnection = null;

		Connection conn = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();

			String queryStr = "SELECT ";
			queryStr += "ITEM_ID";
			queryStr += " FROM ";
			queryStr += "B_MASTER_REPOSITORY_ITEM";
			queryStr += " WHERE ";
			queryStr += "REPOSITORY_ID";
			queryStr += "=" + repositoryId.intValue();
			queryStr += " and ";
			queryStr += "ITEM_ID";
			queryStr += "=" + itemId.longValue();

			PreparedStatement prepSt = conn.prepareStatement(queryStr);
			ResultSet rs = prepSt.executeQuery();

			// Any returned row marks the item as present.
			while (rs.next()) {
				itemId = new Long(rs.getLong(1));
				itemExists = true;
			}
			if (rs != null) {
				rs.close();
			}
			prepSt.close();

			conn.commit();
		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			// If the rollback succeeds, the exception is only logged and the method returns false.
			// A CatalogException is raised only when the rollback also fails.
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ex) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
				Object[] vargs = new Object[] { itemId };
				throw new CatalogException(
						"repositoryData.facade",
						"repository.data.facade.error.verifyItemInRepository",
						vargs, e, bsession);
			}
		} finally {
			try {
				// A failure while closing raises a CatalogException even when the query succeeded.
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[] { itemId };
				throw new CatalogException(
						"repositoryData.facade",
						"repository.data.facade.error.verifyItemInRepository",
						vargs, e, bsession);
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return itemExists;
	}

	/**
	 * A null writer makes this a no-op.
	 */
	protected void writeLog(PrintWriter logFileWriter, String msg) {
		if (logFileWriter != null) {
			logFileWriter.println(msg);
		}
	}

    /**
     * Patches an existing master repository's snapshot data: items that are in the BmasterRepositoryItem table
     * but have no row in the snapshot table get one, and rows whose snapshot columns are all empty are filled
     * from the item's attribute data.
     */
    public boolean patchSnapshotData(Bsession bsession, Long masterRepoId, 
                                     ArrayList<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList, PrintWriter logFileWriter) throws CatalogException {
        Transaction trx = null;
        PreparedStatement stmt = null;
        PreparedStatement itemIdInsertStmt = null;
        ResultSet rs = null;
        CustomDbConnection customConnection = null;
        CustomHibernateSession chSession = null;
        List<BrepositoryFmtAttrMapping> fmtAttrMappingList;
        boolean isNewItem;
        try {
            chSession = new CustomHibernateSession(this.factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            getLogger().log(Level.INFO, "Enter - masterRepositoryId: " + masterRepoId);
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            // A repository without a snapshot table has nothing to patch, so this counts as
            // success and returns true before any statement is prepared.
            if (!repositoryFacade.doesSnapshotTableExist(masterRepoId, conn)) {
                getLogger().log(Level.INFO, "Repository has no relational (snapshot) attributes: " + masterRepoId);
                writeLog(logFileWriter, "patchSnapshotData: Repository has no relational (snapshot) attributes: " + masterRepoId);
                return true;
            }
            // A null or empty list is replaced by the repository's relational columns. The
            // parameter is pointed at a new list, so the caller's list is never filled in here.
            if (snapshotFmtAttrMappingList == null || snapshotFmtAttrMappingList.size() == 0) {
                fmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(masterRepoId, bsession);
                snapshotFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();
                snapshotFmtAttrMappingList.addAll(fmtAttrMappingList);
            }
            // The table name is built from the repository id, for example id 42 gives
            // B_SNAPSHOT_42. This statement is prepared once and handed to every
            // populateSnapshotItem call, which uses it only when an item's attribute data cannot
            // be read.
            String itemIdInsertSql = "insert into B_SNAPSHOT_" + masterRepoId.intValue() + 
                                     " (item_id) values (?)";
            itemIdInsertStmt = conn.prepareStatement(itemIdInsertSql);
            /* 
              *  Items in the B_MASTER_REPOSITORY_ITEM table may have no row in the snapshot table;
              *  such rows are populated here.
              */
            int numItems = 0;
            try {
                getLogger().log(Level.INFO, "Patching items that are in BmasterRepositoryItem but not in the snapshot table...");
                writeLog(logFileWriter, "Patching items that are in BmasterRepositoryItem but not in the snapshot table...");
                // This phase finds items of this repository that have no row at all in the
                // snapshot table. They are passed on as new items, so they get an insert rather
                // than an update.
                String sql = "SELECT item_id FROM b_master_repository_item where repository_id = " + masterRepoId.intValue() + " and item_id not in (select item_id from " + 
                             "B_SNAPSHOT_" + masterRepoId.intValue() + ")";
                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();
                while(rs.next()) {
                    long itemId = rs.getLong(1);
                    String pkValues = BmasterRepositoryItem.getItemPrimaryKeyString(itemId, conn);
                    getLogger().log(Level.INFO, "...ItemId: " + itemId + " Primary Keys: " + pkValues);
                    writeLog(logFileWriter, "...ItemId: " + itemId + " Primary Keys: " + pkValues);
                    numItems++;
                    isNewItem = true;
                    // Each item runs in its own transaction and is committed right away. Items
                    // handled before a later failure stay committed.
                    trx = session.beginTransaction();
                    populateSnapshotItem(session, itemId, masterRepoId, itemIdInsertStmt, snapshotFmtAttrMappingList, isNewItem, logFileWriter, bsession, 
                                         null, conn);
                    trx.commit();
                }
            } catch (Exception e) {
                // If this phase fails, the method logs the error and returns true. The second
                // phase does not run and no CatalogException is thrown.
                getLogger().log(Level.SEVERE, 
                                "get a list of all itemIds that are in BmasterRepositoryItem but not in the snapshot table failed: " + masterRepoId);
                getLogger().log(Level.SEVERE, "Error: " + e.getMessage());
                return true;
            }
            getLogger().log(Level.INFO, 
                            "DONE Patching items that are in BmasterRepositoryItem but not in the snapshot table; numItems = " + numItems);
            writeLog(logFileWriter, 
                     "DONE Patching items that are in BmasterRepositoryItem but not in the snapshot table; numItems = " + numItems);
            numItems = 0;
            
            // The first phase's result set and statement are closed here because the same
            // variables are reused below. The finally block only sees whatever they hold last.
            if (rs != null) rs.close(); rs = null;
            if (stmt != null) stmt.close(); stmt = null;
            
            /* 
              *  Rows in the snapshot table that have no data in any of the snapshot columns are populated here.
              */
            try {
                getLogger().log(Level.INFO, "Patching items in the snapshot table with no snapshot column data...");
                writeLog(logFileWriter, "Patching items in the snapshot table with no snapshot column data...");
                // select the rows whose snapshot columns are all null
                String sql = "SELECT item_id FROM B_SNAPSHOT_" + masterRepoId.intValue() + " WHERE ";
                boolean first = true;
                Iterator<BrepositoryFmtAttrMapping> iter = snapshotFmtAttrMappingList.iterator();
                while(iter.hasNext()) {
                    BrepositoryFmtAttrMapping fam = iter.next();
                    String colName = "F_" + fam.getBformatAttr().getFormatAttrId().intValue();
                    if (first) {
                        first = false;
                    }
                    else {
                        sql += " and ";
                    }
                    sql += colName + " is null ";
                }  // end while 
                stmt = conn.prepareStatement(sql);
                rs = stmt.executeQuery();
                while(rs.next()) {
                    long itemId = rs.getLong(1);
                    
                    String pkValues = BmasterRepositoryItem.getItemPrimaryKeyString(itemId, conn);
                    getLogger().log(Level.INFO, "...ItemId: " + itemId + " Primary Keys: " + pkValues);
                    writeLog(logFileWriter, "...ItemId: " + itemId + " Primary Keys: " + pkValues);
                    numItems++;
                        
                    // These rows already exist in the snapshot table, so the item is updated
                    // rather than inserted.
                    isNewItem = false;
                    trx = session.beginTransaction();
                    populateSnapshotItem(session, itemId, masterRepoId, itemIdInsertStmt, snapshotFmtAttrMappingList, isNewItem, logFileWriter, bsession, 
                                         null, conn);
                    trx.commit();

                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, 
                                "get a list of all itemIds that are in BmasterRepositoryItem but not in the snapshot table failed: " + masterRepoId);
                getLogger().log(Level.SEVERE, "Error: " + e.getMessage());
                
                return true;
            }
            getLogger().log(Level.INFO, 
                            "DONE Patching items in the snapshot table with no snapshot column data; numItems = " + numItems);
            writeLog(logFileWriter, 
                     "DONE Patching items in the snapshot table with no snapshot column data; numItems = " + numItems);
            numItems = 0;
        } catch (Exception e) {
            getLogger().severe("EXCEPTION: " + e.getMessage());
            getLogger().severe(e);
            try {
                // Only the transaction of the item being processed when the error occurred is
                // handed to the session handler. Transactions committed earlier are not affected.
                DataAccessHelper.handleSessionException(trx);
            } catch (Exception ee) {
                getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
            }
            Object[] exceptionArgs = new Object[] { masterRepoId };

            throw new CatalogException("repositoryData.facade", 
                                       "repository.facade.error.patchSnapshotData", exceptionArgs, e, 
                                       bsession);
        } finally {
            try {
                if (rs != null) rs.close(); rs = null;
                if (stmt != null) stmt.close(); stmt = null;
                if (itemIdInsertStmt != null)
                    itemIdInsertStmt.close();
                itemIdInsertStmt = null;
                if (customConnection != null) customConnection.closeIfLocal();
                customConnection = null;
                if (chSession != null) chSession.closeIfLocal();
                chSession = null;

            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] { masterRepoId };
                throw new CatalogException("repositoryData.facade", 
                                           "repository.facade.error.patchSnapshotData", vargs, e, 
                                           bsession);
            }
        }
        getLogger().log(Level.INFO, "Exit");
        return true;
    }

    /**
     * Builds one item's snapshot row from its attribute XML. Each mapped F_<formatAttrId> column
     * is read, its data type is validated, and the row is then inserted (newItem true) or updated
     * (newItem false). If the attribute data cannot be read, only the item id is inserted.
     */
    private void populateSnapshotItem(Session session, long itemId, Long masterRepoId, 
                                      PreparedStatement itemIdInsertStmt, ArrayList<BrepositoryFmtAttrMapping> fmtAttrMappingList, 
                                      boolean newItem, PrintWriter logFileWriter, Bsession bsession, 
                                      List<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList, Connection conn) throws Exception {
        
        HashMap<Long, Object> snapshotColumnDataMap = new HashMap<Long, Object>();
        HashMap<String, String> snapColumnDataMap = new HashMap<String, String>();
        HashMap<String, String> languageColDataMap = new HashMap<String, String>(100);
        RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(masterRepoId, bsession);

        String attrData = null;
        ArrayList<SearchCriteria> searchCriteriaList = new ArrayList<SearchCriteria>();
        SearchCriteria sc = new SearchCriteria("itemId", new Long(itemId));
        searchCriteriaList.add(sc);
        try {
            // When this call throws, attrData stays null. In that case the item id alone is
            // inserted through the shared statement and all of the processing below is skipped.
            attrData = BmasterRepositoryItem.getItemAttrData(bsession, session, searchCriteriaList);
        }
        catch (Exception e) {
            getLogger().log(Level.SEVERE, 
                            "BmasterRepositoryItem.getItemAttrData() failed for item_id: " + itemId + 
                            "; will insert just item_id into Snapshot table since cannot retrieve attr data.");
            writeLog(logFileWriter, 
                     "BmasterRepositoryItem.getItemAttrData() failed for item_id: " + itemId + 
                     "; will insert just item_id into Snapshot table since cannot retrieve attr data.");

            itemIdInsertStmt.setLong(1, itemId);
            itemIdInsertStmt.execute();
        }
        if(attrData != null) {
            BmasterRepositoryItem bmi = new BmasterRepositoryItem();
            bmi.setAttrData(attrData);
            ItemData itemData = new ItemData(bmi);
            Document doc = itemData.getDoc();
            List<Content> itemChildren = doc.getContent();
            // Every element child of the document is scanned. If more than one element carries a
            // value for the same column, the last one written into snapColumnDataMap wins.
            for(Content itemElement: itemChildren) {
                if(itemElement instanceof Element) {
                    Element elem = (Element)itemElement;
                    List<Element> itemAttrs = elem.getChildren();
                    Iterator<BrepositoryFmtAttrMapping> iter = fmtAttrMappingList.iterator();
                    while(iter.hasNext()) {
                        BrepositoryFmtAttrMapping fam = iter.next();
                        String fName = "F_" + fam.getBformatAttr().getFormatAttrId().intValue();
                        String attrValue = getItemAttrValue(fName, itemAttrs);
                        // Values are stored under their column name with XML special characters
                        // substituted. This happens before the type validation further down.
                        snapColumnDataMap.put(fName, XMLUtils.substituteXmlSpecialChars(attrValue));
                    }
                    // This call fills languageColDataMap from the same attributes. That map is
                    // passed to every insert and update below, including the item-id-only
                    // fallbacks.
                    storeSnapshotDataConstructLanguageDataMap(mro, languageColDataMap, snapColumnDataMap, itemAttrs, bsession);
                }
            }
            CustomRepositoryItem customItem = new CustomRepositoryItem();
            customItem.setItemId(new Long(itemId));
            customItem.setRepositoryId(masterRepoId);
            customItem.setIsMasterRepItem(true);
            customItem.setItemMap(constructItemMap(snapColumnDataMap));
            EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(bsession);
            ItemSnapshotObj itemSnapshotResultObj = 
                validator.validateItemDataType(customItem, fmtAttrMappingList);
            snapshotColumnDataMap = itemSnapshotResultObj.getFormatAttrValueMap();

            // If validation yields no column values, a row carrying just the item id and the
            // language data is written instead.
            if (snapshotColumnDataMap.size() > 0) {
                if(newItem) {
                    // If the full insert fails, the insert is retried with no column data. That
                    // way the missing item still gets a snapshot row and the patch moves on to the
                    // next item.
                    try {
                        performSnapshotInsert(new Long(itemId), mro, bsession, snapshotColumnDataMap, null, null, null, languageColDataMap, 
                                              conn, session);
                        writeLog(logFileWriter, "Snapshot insert done for itemId: " + itemId);
                    }
                    catch (Exception e) {
                        // fall back to inserting the item id alone
                        performSnapshotInsert(new Long(itemId), mro, bsession, null, null, null, null, languageColDataMap, conn, session);
                        writeLog(logFileWriter, 
                                 "Snapshot insert of itemId only done for itemId: " + itemId);
                    }

                }
                else {
                    performSnapshotUpdate(new Long(itemId), mro, bsession, snapshotColumnDataMap, null, null, null, languageColDataMap, conn, session);
                    writeLog(logFileWriter, "Snapshot update done for itemId: " + itemId);
                }
            }
            else {
                performSnapshotInsert(new Long(itemId), mro, bsession, null, null, null, null, languageColDataMap, conn, session);
                writeLog(logFileWriter, 
                         "Snapshot insert of itemId only done for itemId: " + itemId);
            }
        }
    }

	/**
	 * Builds a side-by-side list of status fields and attribute values for two history records of
	 * one item, for use in a rollback view. Rows carry tab, group and attribute sequence numbers
	 * for display ordering.
	 */
	public ArrayList<RepositoryItemRollback> getRepositoryItemHistoryRollbackList(BrepositoryItemHistory firstItem, 
																				  BrepositoryItemHistory secondItem, 
																				  Bsession bsession) 
	throws CatalogException {
		Transaction trx = null;
		ArrayList<RepositoryItemRollback> resultList = new ArrayList<RepositoryItemRollback>();
		CustomHibernateSession chSession = null;
		
		getLogger().log(Level.FINE, "Enter");
		
		try {
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			
			// secondItem is dereferenced without a null check, so it is required. firstItem may be
			// null, which yields a one-sided comparison.
			getLogger().log(Level.FINE, "Enter - firstItemId: " + (firstItem==null ? null : firstItem.getRepositoryItemHistoryId()) + 
							              " secondItemId: " + secondItem.getRepositoryItemHistoryId());
			
			trx = session.beginTransaction();
			// After this block firstItem holds the later modification time. When both times are
			// null, the items are swapped only if the first history id is not negative. When
			// exactly one time is null, the order is kept.
			boolean switchItems = false;
			if (firstItem!=null) {
				if (firstItem.getModificationDatetime()!=null && secondItem.getModificationDatetime()!=null) {
					if (firstItem.getModificationDatetime().before(secondItem.getModificationDatetime())) {
						switchItems = true;
					}
				} else if (firstItem.getModificationDatetime()==null && secondItem.getModificationDatetime()==null) {
					if (firstItem.getRepositoryItemHistoryId().intValue() > -1) {
						switchItems = true;
					}
				}
				
				if (switchItems) {
					BrepositoryItemHistory tempItem = firstItem;
					firstItem = secondItem;
					secondItem = tempItem;
				}
			}
			
			String firstAttrData = null;
			if (firstItem!=null) {
				firstAttrData = retrieveAttrData(bsession, session, firstItem, null);
			} 
				
			String secondAttrData = retrieveAttrData(bsession, session, secondItem, null);
			
			
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterDetailObject masterDetailObject = repositoryFacade.getMasterDetail(
							                               secondItem.getBmasterRepository().getMasterRepositoryId(), 
							                               bsession);
	        HashMap<Long, BformatAttr> faMap = masterDetailObject.getFormatAttrMap();
	        
	        
		    // Get attribute security list if this user is NOT a system user
	        HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			// Security filtering applies only to non-system users, and only when there is a first
			// item. With a single history record every attribute is returned as editable.
			boolean isSystemUser    = DataAccessHelper.isSystemUser(bsession.getBuser());
			if (!isSystemUser && 
				secondItem.getBmasterRepository()!=null && 
				firstItem!=null) {
				SecurityFacade securityFacade = SecurityFacade.getNewInstance();
				attrSecurityMap = securityFacade.getAttrSecurityMap(firstItem.getBmasterRepository().getMasterRepositoryId(), 0, bsession); 
			}
			
			// Add "STATUS" attributes
			int sequence = 1;
			String statusTab = "States";
			String statusGroup = envMgr.getConfig("repo.editor.item.label.statusgroup", "Record States"); 
			
			// Status rows carry format-attribute id -1, are never editable, and use tab and group
			// sequence 9999 so they sort as their own block.
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "Date", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getModificationDatetime()),
			                                          getStringValue(secondItem.getModificationDatetime()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "Who", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getUserLogin()),
			                                          getStringValue(secondItem.getUserLogin()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "recordState", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getRecordState()),
			                                          getStringValue(secondItem.getRecordState()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "productionState", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getProductionState()),
			                                          getStringValue(secondItem.getProductionState()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "workflowState", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getWorkflowState()),
			                                          getStringValue(secondItem.getWorkflowState()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "messageId", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getMessageId()),
			                                          getStringValue(secondItem.getMessageId()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "transactionId", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getTransactionId()),
			                                          getStringValue(secondItem.getTransactionId()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "stateUpdateTime", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getStateUpdateTime()),
			                                          getStringValue(secondItem.getStateUpdateTime()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "stateUpdateMsg", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getStateUpdateMsg()),
			                                          getStringValue(secondItem.getStateUpdateMsg()),
			                                          sequence++, 9999, 9999, null));	
			resultList.add(new RepositoryItemRollback(statusTab, statusGroup, "externalSessionInfo", new Long(-1l), false,
			                                          getStringValue(firstItem==null ? null : firstItem.getExternalSessionInfo()),
			                                          getStringValue(secondItem.getExternalSessionInfo()),
			                                          sequence++, 9999, 9999, null));	
			
			// Ten status rows use sequences 1 to 10, so this is 11, and attribute rows sort after
			// them at 11 plus their format-attribute sequence.
			int numStatusCols = sequence;
				
			// One holder object supplies attribute data for both ItemData instances. firstItemData
			// is left null when the first item has no attribute data, and the first loop is then
			// skipped.
			BmasterRepositoryItem bmi = new BmasterRepositoryItem();
			bmi.setAttrData(firstAttrData);
			ItemData firstItemData = null;
			if (firstAttrData!=null) {
				firstItemData = new ItemData(bmi);
			}
			bmi.setAttrData(secondAttrData);
			ItemData secondItemData = new ItemData(bmi);
			
			// Rows for attributes with no name in the format map sort from 999 upward. The counter
			// is shared by both loops, so each such attribute gets its own number.
			int deletedSeqNum = 999;
			
			HashMap<String, String> foundFirstItemAttrs = new HashMap<String, String>();
			
			AdminFacade adminFacade = AdminFacade.getNewInstance();
			if (firstItemData!=null) {
				// Put first item into the output
				Document firstDoc = firstItemData.getDoc();
				java.util.List firstItemChildren = firstDoc.getContent();
				for (Object firstItemElement : firstItemChildren) {
					if (firstItemElement instanceof Element) {
						Element firstElem = (Element) firstItemElement;
						java.util.List firstItemAttrs = firstElem.getChildren();
						for (Object firstItemAttr1 : firstItemAttrs) {
							Element firstItemAttr = (Element) firstItemAttr1;
							String firstAttrName = firstItemAttr.getName();
							String firstAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(firstAttrName);
							Blanguage bl = null;
							if (firstAttrLanguageExt!=null && firstAttrLanguageExt.trim().length() > 0) {
								bl = adminFacade.getLanguageByExtension(firstAttrLanguageExt, bsession);
							}
							// Every name from the first item is recorded here, even when security
							// hides it. The second loop then skips that name too, rather than
							// showing it as missing from the first item.
							foundFirstItemAttrs.put(firstAttrName, "");
							Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(firstAttrName);
							// A null map means every attribute is shown and editable. Otherwise
							// only attributes in the map are shown, and they are editable if the
							// user can write or can write as owner.
							if (attrSecurityMap == null || attrSecurityMap.containsKey(fmtAttrId)) {
								boolean canEdit = true;
								if (attrSecurityMap!=null) {
									AttrSecurityObject attrSecurityObject = attrSecurityMap.get(fmtAttrId);
									canEdit = attrSecurityObject.getCanWrite();
									if (canEdit==false) {
										canEdit = attrSecurityObject.getCanOwnerWrite();
									} 
								}
									
								String firstAttrValue = getStringValue(firstItemAttr.getValue());
								String secondAttrValue = getStringValue(secondItemData.getElement(firstAttrName));
								String attrName = "";
								String attrTab  = "";
								String attrGroup = "";
								int tabSeq = 99;
								int groupseq = 99;
								BformatAttr faObj = faMap.get(fmtAttrId);
								if (faObj!=null) {
									attrName = faObj.getName();
									attrTab = faObj.getBattrGroup()==null || faObj.getBattrGroup().getBattrTab()==null ? "" : 
											  faObj.getBattrGroup().getBattrTab().getName();
									attrGroup = faObj.getBattrGroup()==null ? "" : faObj.getBattrGroup().getName();
									tabSeq    = faObj.getBattrGroup()==null || faObj.getBattrGroup().getBattrTab()==null ? 99 :
										        (faObj.getBattrGroup().getBattrTab().getSequenceNum()==null ? 99 : faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue());
									groupseq  = faObj.getBattrGroup()==null ? 99 : 
										        (faObj.getBattrGroup().getSequenceNum()==null ? 99 : faObj.getBattrGroup().getSequenceNum().intValue());
								}
								
								int attrSeqNum = 0;
								if (faObj!=null && attrName!=null && !attrName.equals("")) {
									attrSeqNum = numStatusCols + getFmtAttrSeqNum(firstAttrName, session); 
								} else {
									attrName = "DELETED ATTR: " + firstAttrName;
									attrSeqNum = deletedSeqNum++;
								}
								resultList.add(new RepositoryItemRollback(attrTab, attrGroup, attrName, fmtAttrId, canEdit,
																		  firstAttrValue, secondAttrValue,
																		  attrSeqNum, tabSeq, groupseq, bl));	
							}
						}
					}
				}
			}
			
			// This pass adds only the attributes present in the second item but absent from the
			// first. Their first value is taken from the first item's data, or is null when there
			// is no first item.
			Document secondDoc = secondItemData.getDoc();
			java.util.List secondItemChildren = secondDoc.getContent();
			for (Object secondItemElement : secondItemChildren) {
				if (secondItemElement instanceof Element) {
					Element secondElem = (Element) secondItemElement;
					java.util.List secondItemAttrs = secondElem.getChildren();
					for (Object secondItemAttr1 : secondItemAttrs) {
						Element secondItemAttr = (Element) secondItemAttr1;
						String secondAttrName = secondItemAttr.getName();
						String secondAttrLanguageExt = EPIMUtility.getLanguageNameFromFName(secondAttrName);
						Blanguage bl = null;
						if (secondAttrLanguageExt!=null && secondAttrLanguageExt.trim().length() > 0) {
							bl = adminFacade.getLanguageByExtension(secondAttrLanguageExt, bsession);
						}
						if (!foundFirstItemAttrs.containsKey(secondAttrName)) {
							Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(secondAttrName);
							if (attrSecurityMap == null || attrSecurityMap.containsKey(fmtAttrId)) {
								boolean canEdit = true;
								if (attrSecurityMap!=null) {
									AttrSecurityObject attrSecurityObject = attrSecurityMap.get(fmtAttrId);
									canEdit = attrSecurityObject.getCanWrite();
									if (canEdit==false) {
										canEdit = attrSecurityObject.getCanOwnerWrite();
									} 
								}
									
								String secondAttrValue = getStringValue(secondItemAttr.getValue());
								String firstAttrValue = getStringValue(firstItemData==null ? null : firstItemData.getElement(secondAttrName));
								String attrName = "";
								String attrTab  = "";
								String attrGroup = "";
								int tabSeq = 99;
								int groupseq = 99;
								BformatAttr faObj = faMap.get(fmtAttrId);
								if (faObj!=null) {
									attrName = faObj.getName();
									attrTab = faObj.getBattrGroup()==null || faObj.getBattrGroup().getBattrTab()==null ? "" : 
										      faObj.getBattrGroup().getBattrTab().getName();
									attrGroup = faObj.getBattrGroup()==null ? "" : faObj.getBattrGroup().getName();
									tabSeq    = faObj.getBattrGroup()==null || faObj.getBattrGroup().getBattrTab()==null ? 99 :
										        (faObj.getBattrGroup().getBattrTab().getSequenceNum()==null ? 99 : faObj.getBattrGroup().getBattrTab().getSequenceNum().intValue());
									groupseq  = faObj.getBattrGroup()==null ? 99 : 
										        (faObj.getBattrGroup().getSequenceNum()==null ? 99 : faObj.getBattrGroup().getSequenceNum().intValue());
								}
								int attrSeqNum = 0;
								if (faObj!=null && attrName!=null && attrName.length() > 0) {
									attrSeqNum = numStatusCols + getFmtAttrSeqNum(secondAttrName, session);
								} else {
									attrName = "DELETED ATTR: " + secondAttrName;
									attrSeqNum = deletedSeqNum++;
								}
								resultList.add(new RepositoryItemRollback(attrTab, attrGroup, attrName, fmtAttrId, canEdit,
																  firstAttrValue, secondAttrValue,
																  attrSeqNum, tabSeq, groupseq, bl));	
							}
						}
					}
				}
			}
			
			// The transaction is only read from here. It is committed to close it cleanly.
			trx.commit();
		} catch (Exception e) {
			getLogger().severe("EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			
			try {
				DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}	
			
			// The error carries the first history id, or an empty string when there is no first
			// item.
			Object[] vargs = { (firstItem==null) ? "" : firstItem.getRepositoryItemHistoryId(), 
					        };
			throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
		} finally {
			try {
				if (chSession!=null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { (firstItem==null) ? "" : firstItem.getRepositoryItemHistoryId()};
				throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade", "repository.facade.error.getRepositoryViewMappingList.master", vargs, e, bsession);
			} 
		}	
		
		getLogger().log(Level.FINE, "Exit");
		return (resultList);
	
	}

	/**
	 * For every item in the list, replaces current values of the given format attributes by
	 * looking them up in modifiedValueMap. Changed items are saved, snapshotted and committed one
	 * by one. Returns the number of items changed, and 0 when either the map or the attribute list
	 * is null or empty.
	 */
	public long replaceAllItemsByModifiedValues(ArrayList<Long> itemIdList, 
                                                HashMap<String, String> modifiedValueMap, 
                                                ArrayList<BformatAttr> formatAttrList, 
                                                Long repositoryId, 
                                                boolean triggerExternalFunction, 
                                                Bsession bsession) 
    throws com.mitevan.epim.shared.util.CatalogException {

        long updatedCount = 0l;
        if (modifiedValueMap == null || modifiedValueMap.size() <= 0) {
            getLogger().fine("updatedCount = " + updatedCount + " and modifiedValueMap size is 0.");
            return updatedCount;
        }
        
        if (formatAttrList == null || formatAttrList.size() <= 0) {
            getLogger().fine("updatedCount = " + updatedCount + " and formatAttrList size is 0.");
            return updatedCount;
        }
        
        Transaction trx = null;
        HashMap<Long, Object> mediaMappingHash = new HashMap<Long, Object>();
        CustomItemId cid = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        Connection conn = null;
        
        getLogger().log(Level.FINE, "Enter");
        try {
              
            chSession = new com.mitevan.epim.shared.model.extensions.CustomHibernateSession(factory);
            Session session = chSession.getSession();
            
            trx = session.beginTransaction();
            
            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            // On SQL Server this connection reads uncommitted data, so its reads see rows not yet
            // committed by other transactions.
            if (DataAccessHelper.isSQLServer) {
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            // Auto-commit is off so that the save and snapshot for one item are committed together
            // at the per-item commit below.
            conn.setAutoCommit(false);
                   
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
          
            MasterDetailObject mdo = repositoryFacade.getMasterDetail(repositoryId, 
                                                                      bsession);
            
            Iterator<Long> itemIdIter = itemIdList.iterator();
            boolean updateFlag = false;
            while (itemIdIter.hasNext()) {
                 // Reset for each item so that only items with at least one replaced value are
                 // saved, counted and snapshotted.
                 updateFlag = false;
                 Long itemId = itemIdIter.next();
                 ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                 SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
                 searchCriteria.add(sCri1);
                 BmasterRepositoryItem masterRepItem = null;
                 ItemData itemData = null;
                 getLogger().log(Level.FINE, "getting master item details for " + itemId);
                 masterRepItem = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);
                 itemData = new ItemData(masterRepItem);
                 getLogger().log(Level.FINE, "setting to updated values for master item " + itemId);
                 
                 Iterator<BformatAttr> formatAttrIter = formatAttrList.iterator();
                 String newValue = "";
                 while (formatAttrIter.hasNext()) {
                     BformatAttr formatAttr = formatAttrIter.next();
                     // Attribute elements in item data are named "F_" followed by the
                     // format-attribute id, for example F_42.
                     String changedKey = "F_" + formatAttr.getFormatAttrId();
                     try {
                         String value = itemData.getElement(changedKey);
                         // The map is keyed by the attribute's current value, not by attribute
                         // name, so every listed attribute whose current value is a key gets that
                         // key's replacement value. Attributes whose value has no entry keep their
                         // value.
                         newValue = modifiedValueMap.get(value); 
                         if (newValue != null) {
                             itemData.updateElement(changedKey, newValue);
                             updateFlag = true;
                         }
                     } catch (Exception ignore) {}
                 }
                 
                 if (updateFlag) {
                     updatedCount = updatedCount + 1l;
                     masterRepItem.setAttrData(itemData.getItemText());
                     getLogger().log(Level.FINE, "saving master item " + itemId);
                     //  Update the last-updated info
                     masterRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
                     masterRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
                     cid = masterRepItem.saveOrUpdate(session, conn, bsession, mediaMappingHash);
                     
                     // SNAPSHOT
                     // Store current attribute data to the relational snapshot store
                     List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(  
                             repositoryId, 
                             bsession);
                     List<BrepositoryFmtAttrMapping> snapshotKeyValueList = getSnapshotKeyValueList(mdo, 
                                                                                                    masterRepItem, 
                                                                                                    bsession);
                     // The snapshot is written from the attribute data just saved, so it matches
                     // the stored item.
                     storeSnapshotData(bsession, 
                                       itemId, 
                                       repositoryId, 
                                       snapshotFmtAttrMappingList, 
                                       masterRepItem.getAttrData(), 
                                       false, 
                                       snapshotKeyValueList);
                     // Each changed item is committed on the JDBC connection before the next item
                     // is read. If a later item fails, the rollback in the catch block only undoes
                     // that item's uncommitted work, and earlier items stay saved and counted.
                     conn.commit();
                     
                     // The external function runs only after the item is committed, and only when
                     // the save returned an id. Here 1 is passed as the create-or-update flag.
                     if (cid!=null && triggerExternalFunction) {
                         int createOrUpdate = 1;
                         MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(repositoryId, bsession);
                         invokeExternalFunction(masterRepObj, cid, createOrUpdate, null, bsession);
                     }
                 }
            }
            trx.commit();
            conn.commit();
        }catch(Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            try {
                try {
                    DataAccessHelper.handleSessionException(trx); 
                } catch (Exception ee) {
                    getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
                }
                // Rolls back only work not yet committed on the connection. Items already
                // committed in the loop remain saved.
                if (conn!=null)  conn.rollback();
            } catch (Exception ignore) {}
            
            Object[] vargs = { };
            throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade", 
                                                "repository.data.facade.error.storeItem", vargs, e, bsession);
        } finally {
            // An exception thrown from this finally block replaces any CatalogException already
            // thrown from the catch block.
            try {
                if (chSession!=null) {
    				chSession.closeIfLocal();
                }
            } catch (Exception e) {
    			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
    			Object[] vargs = { };
    	        throw new com.mitevan.epim.shared.util.CatalogException("repositoryData.facade", 
    				                "repository.data.facade.error.storeItem", vargs, e, bsession);
            } 
            
            try {
                if (customConnection!=null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ignore) {}
            
        } 
        
        getLogger().log(Level.FINE, "Exit");

        return updatedCount;
    }

    /**
     * Replaces searchValue with replaceValue in the listed attributes of every listed item and
     * returns the number of items changed, not the number of values. For example, with three items
     * where two have a match in any attribute, the result is 2.
     */
    public long replaceAllItems(ArrayList<Long> itemIdList, String searchValue, String replaceValue,
                                ArrayList<BformatAttr> formatAttrList, Long repositoryId,
                                boolean triggerExternalFunction, Bsession bsession)
            throws CatalogException {

        // replace searchValue with replaceValue for all items in itemIdList
        // formatAttrList contains the format attrs on which to perform the replacement on.

        long replacedItemCount = 0;
        Transaction trx = null;
        getLogger().log(Level.FINE, "Enter");
        // This media mapping is shared by every save in this call.
        HashMap<Long, Object> mediaMappingHash = new HashMap<Long, Object>();
        CustomItemId cid = null;
        CustomDbConnection customConnection = null;
        Connection conn = null;
        CustomHibernateSession chSession = null;
        getLogger().log(Level.FINE, "Enter");

        try {

            // Two separate transactional resources are used: the Hibernate session transaction and
            // a plain JDBC connection. Each is committed on its own.
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            trx = session.beginTransaction();

            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();
            // Only on SQL Server is the isolation level changed; on other databases the connection
            // keeps its default.
            if (DataAccessHelper.isSQLServer) {
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            }
            // With auto-commit off, an item's save and snapshot become durable together at the
            // per-item commit.
            conn.setAutoCommit(false);

            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();

            //get master detail object for repositoryId
            MasterDetailObject mdo = repositoryFacade.getMasterDetail(repositoryId, bsession);

            boolean replacedItemFlag = false;


            Iterator<Long> itemIdIter = itemIdList.iterator();

            while (itemIdIter.hasNext()) {

                // for each item....

                replacedItemFlag = false;
                Long itemId = itemIdIter.next();

                ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
                SearchCriteria sCri1 = new SearchCriteria("itemId", "=", itemId);
                searchCriteria.add(sCri1);

                BmasterRepositoryItem masterRepItem = null;
                ItemData itemData = null;

                getLogger().log(Level.FINE, "getting master item details for " + itemId);
                masterRepItem = BmasterRepositoryItem.getItem(bsession, searchCriteria, true);

                itemData = new ItemData(masterRepItem);

                getLogger().log(Level.FINE, "setting to updated values for master item " + itemId);

                Iterator<BformatAttr> formatAttrIter = formatAttrList.iterator();
                String newValue = "";

                while (formatAttrIter.hasNext()) {

                    // for each attribute in formatAttrList...

                    BformatAttr formatAttr = formatAttrIter.next();

                    // The element key is "F_" followed by the attribute id, for example id 42
                    // gives "F_42".
                    String changedKey = "F_" + formatAttr.getFormatAttrId();

                    if (changedKey.startsWith("F_")) {

                        // update value property in the node for formatAttrId itemId
                        try {

                            String value = itemData.getElement(changedKey);
                            newValue = StringUtils.replace(value, searchValue, replaceValue, true);

                            // An attribute absent from the item (null value) is never written. An
                            // attribute counts as changed only when its text actually differs
                            // after replacement.
                            if (value != null && !value.equals(newValue)) {

                                itemData.updateElement(changedKey, newValue);
                                replacedItemFlag = true;
                            }

                        } catch (Exception e) {
                        }
                    }
                }

                // An item is counted once, however many of its attributes changed.
                if (replacedItemFlag) {


                    // write new data to master xml

                    replacedItemCount++;

                    // The XML is written back only after all attributes have been processed.
                    masterRepItem.setAttrData(itemData.getItemText());

                    getLogger().log(Level.FINE, "saving master item " + itemId);

                    masterRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
                    masterRepItem.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));

                    // save the record to database
                    cid = masterRepItem.saveOrUpdate(session, conn, bsession, mediaMappingHash);

                    // Snapshot data is stored from the attribute data just saved, inside the same
                    // connection transaction.
                    List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(repositoryId, bsession);
                    List<BrepositoryFmtAttrMapping> snapshotKeyValueList = getSnapshotKeyValueList(mdo, masterRepItem, bsession);

                    storeSnapshotData(bsession, itemId, repositoryId, snapshotFmtAttrMappingList, masterRepItem.getAttrData(), false, snapshotKeyValueList);

                    // The connection is committed after each changed item, so items saved before a
                    // later failure stay saved. The rollback in the catch below only undoes work
                    // since the last commit, while the Hibernate transaction is committed only
                    // once, after the loop.
                    conn.commit();
                    // The external function runs only after this item's commit, only when the save
                    // returned an id, and only when the caller asked for it.
                    if (cid != null && triggerExternalFunction) {
                        int createOrUpdate = 1;
                        MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository(repositoryId, bsession);
                        invokeExternalFunction(masterRepObj, cid, createOrUpdate, null, bsession);
                    }
                }
            }

            trx.commit();
            conn.commit();

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // Failures while cleaning up are logged or ignored, so the exception that gets wrapped
            // and thrown is always the original one.
            try {

                try {
                    DataAccessHelper.handleSessionException(trx);
                } catch (Exception ee) {
                    getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
                }
                if (null != conn) {
                    conn.rollback();
                }
            } catch (Exception ee) {
                // Do nothing.
            }
            Object[] vargs = new Object[0];
            throw new CatalogException(
                    "repositoryData.facade",
                    "repository.data.facade.error.storeItem",
                    vargs, e, bsession);
        } finally {
            // The session is closed before the connection. A CatalogException thrown here replaces
            // any exception already leaving the try block.
            try {
                if (chSession != null) {
                    chSession.closeIfLocal();
                }
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[0];
                throw new CatalogException(
                        "repositoryData.facade",
                        "repository.data.facade.error.storeItem",
                        vargs, e, bsession);
            }
            try {
                if (null != customConnection) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ee) {
                // do nothing
            }
        }


        getLogger().log(Level.FINE, "Exit");
        return replacedItemCount;
    }

    /**
     * Restores the item to its state at rollbackDate and saves it.
     */
    public CustomRepositoryItem rollbackItem(CustomRepositoryItem item, Date rollbackDate, Bsession bsession) throws CatalogException {
        boolean storeItem = true;
        return rollbackItem(item, rollbackDate, storeItem, bsession);
    }

    /**
     * Builds the same restored item but returns it without saving.
     */
    public CustomRepositoryItem retrieveItemToRollback(CustomRepositoryItem item, Date rollbackDate, Bsession bsession) throws CatalogException {
        boolean storeItem = false;
        return rollbackItem(item, rollbackDate, storeItem, bsession);
    }

    /**
     * Rebuilds the item's attribute map from the history record in effect at rollbackDate. If
     * storeItem is true, the result is saved.
     */
    public CustomRepositoryItem rollbackItem(CustomRepositoryItem item, Date rollbackDate, boolean storeItem, Bsession bsession) throws CatalogException {
        CustomRepositoryItem returnItem = null;
        BrepositoryItemHistory historyItem = null;
        //restore previous information from history and save it

        int itemId = 0;
        try {
            getLogger().log(Level.FINE, "Enter");

            if (item == null || item.getItemId() == null) {
                throw new Exception("item is not defined");
            }
            itemId = item.getItemId().intValue();

            getLogger().log(Level.FINE, " - itemId: " + itemId + " rollbackDate: " + rollbackDate);

            RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

            // The current item is reloaded so that its attribute keys can be compared with the
            // history record.
            item = repositoryDataFacade.getItem(item.getItemId(), item.getRepositoryId(), bsession);
            historyItem = BrepositoryItemHistory.getRepositoryItemHistoryForDate(bsession, item.getItemId(), rollbackDate);

            // Because this is inside the try, the warning is caught below and rethrown as the
            // rollback error.
            if (historyItem == null) {
                Object[] vargs = new Object[]{new Long(itemId)};
                throw new CatalogException("repositoryData.facade", "repository.facade.warning.rollbackItem", vargs, null);
            }

            ItemData historyItemData = new ItemData(new BmasterRepositoryItem(historyItem));
            Document historyDoc = historyItemData.getDoc();

            List<Content> historyItemChildren = historyDoc.getContent();

            HashMap<String, CustomFormatAttrValue> historyItemAttrMap = new HashMap<>();

            // Each element child of the document's top-level element becomes one attribute, keyed
            // by element name. A repeated name keeps the last value. For example,
            // <root><F_1>a</F_1></root> gives {F_1: "a"}.
            for (Content historyItemElement : historyItemChildren) {

                if (historyItemElement instanceof Element) {
                    Element historyElem = (Element) historyItemElement;

                    List<Element> historyItemAttrs = historyElem.getChildren();

                    for (Element historyItemAttr : historyItemAttrs) {

                        String historyAttrName = historyItemAttr.getName();
                        String historyAttrValue = getStringValue(historyItemAttr.getValue());

                        CustomFormatAttrValue cfa = new CustomFormatAttrValue(historyAttrName, historyAttrValue);
                        historyItemAttrMap.put(historyAttrName, cfa);
                    }
                }
            }

            //Add any fields that might not be returned by history
            Iterator<String> originalItemIter = item.getItemMap().keySet().iterator();

            // Attributes the item has now but the history record lacks are set to empty. Saving
            // therefore clears them instead of keeping the current value. For example, if F_7 is
            // missing from history, it becomes "".
            while (originalItemIter.hasNext()) {
                String fNameKey = originalItemIter.next();

                if (!historyItemAttrMap.containsKey(fNameKey)) {
                    CustomFormatAttrValue cfav = new CustomFormatAttrValue(fNameKey, "");
                    historyItemAttrMap.put(fNameKey, cfav);
                }
            }


            //now set the map on the item itself
            item.setItemMap(historyItemAttrMap);

            if (storeItem) {
                returnItem = storeItem(item, bsession);
            } else {
                returnItem = item;
            }
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[]{new Long(itemId)};
            throw new CatalogException("repositoryData.facade", "repository.facade.error.rollbackItem", vargs, e, bsession);
        }

        getLogger().log(Level.FINE, "Exit");
        return returnItem;
    }

    /**
     * Same restore by item id. A null or zero id is rejected. If the item no longer exists, it is
     * rebuilt from the history record and saved as a recreation.
     */
    public CustomRepositoryItem rollbackItem(Long itemId, Date rollbackDate, boolean storeItem, Bsession bsession) throws CatalogException {
        CustomRepositoryItem returnItem = null;
        BrepositoryItemHistory historyItem = null;
        //restore previous information from history and save it

        try {
            getLogger().log(Level.FINE, "Enter");

            if (itemId == null || itemId.intValue() == 0) {
                throw new Exception("item is not defined");
            }

            getLogger().log(Level.FINE, " - itemId: " + itemId + " rollbackDate: " + rollbackDate);

            RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

            CustomRepositoryItem item = repositoryDataFacade.getItem(itemId, null, false, bsession);

            historyItem = BrepositoryItemHistory.getRepositoryItemHistoryForDate(bsession, itemId, rollbackDate);

            //If item is not found in item table, we might be recreating it. Don't blow up. Use repositoryId from history
            boolean isRecreate = false;
            if (item == null) {
                // The repository and state fields of a recreated item all come from the history
                // record.
                MasterDetailObject masterDetailObj = com.mitevan.epim.shared.facade.RepositoryFacade.getInstance().getMasterDetail(historyItem.getBmasterRepository().getRepositoryId(), bsession);

                item = new CustomRepositoryItem();
                item.setItemId(historyItem.getItemId());
                item.setMasterDetailObject(masterDetailObj);
                item.setRepositoryId(masterDetailObj.getMasterRepository().getRepositoryId());
                item.setRecordState(historyItem.getRecordState());
                item.setProductionState(historyItem.getProductionState());
                item.setWorkflowState(historyItem.getWorkflowState());
                item.setMessageId(historyItem.getMessageId());
                item.setTransactionId(historyItem.getTransactionId());
                item.setStateUpdateTime(historyItem.getStateUpdateTime());
                item.setStateUpdateMsg(historyItem.getStateUpdateMsg());

                // An empty map means the fill-in step below adds nothing. Only the history
                // attributes are restored.
                item.setItemMap(new HashMap<>());

                isRecreate = true;
            }

            if (historyItem == null) {
                Object[] vargs = new Object[]{new Long(itemId.longValue())};
                throw new CatalogException("repositoryData.facade", "repository.facade.warning.rollbackItem", vargs, null);
            }

            ItemData historyItemData = new ItemData(new BmasterRepositoryItem(historyItem));
            Document historyDoc = historyItemData.getDoc();

            List<Content> historyItemChildren = historyDoc.getContent();

            HashMap<String, CustomFormatAttrValue> historyItemAttrMap = new HashMap<>();

            for (Content historyItemElement : historyItemChildren) {

                if (historyItemElement instanceof Element) {
                    Element historyElem = (Element) historyItemElement;

                    List<Element> historyItemAttrs = historyElem.getChildren();

                    for (Element historyItemAttr : historyItemAttrs) {

                        String historyAttrName = historyItemAttr.getName();
                        String historyAttrValue = getStringValue(historyItemAttr.getValue());

                        CustomFormatAttrValue cfa = new CustomFormatAttrValue(historyAttrName, historyAttrValue);
                        historyItemAttrMap.put(historyAttrName, cfa);
                    }
                }
            }

            //Add any fields that might not be returned by history
            Iterator<String> originalItemIter = item.getItemMap().keySet().iterator();

            while (originalItemIter.hasNext()) {
                String fNameKey = originalItemIter.next();

                if (!historyItemAttrMap.containsKey(fNameKey)) {
                    CustomFormatAttrValue cfav = new CustomFormatAttrValue(fNameKey, "");
                    historyItemAttrMap.put(fNameKey, cfav);
                }
            }


            //now set the map on the item itself
            item.setItemMap(historyItemAttrMap);

            if (storeItem) {

                boolean triggerExternalFunction = false;
                String mediaZipFileName = null;
                // isRecreate tells the save whether the item row has to be created. No external
                // function is triggered and no media archive is attached.
                returnItem = storeItem(item, isRecreate, triggerExternalFunction, mediaZipFileName, bsession);
            } else {
                returnItem = item;
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            // A null id is reported as 0.
            Object[] vargs = new Object[]{new Long(itemId == null ? 0L : itemId.longValue())};
            throw new CatalogException("repositoryData.facade", "repository.facade.error.rollbackItem", vargs, e, bsession);
        }

        getLogger().log(Level.FINE, "Exit");
        return returnItem;
    }

    /**
     * Collects the attributes to save when the repository has pre-save rules. With no rules,
     * additions and removals are ignored.
     */
    private class PreSave {
        public boolean needPreSaveItemMap = false;
        private HashMap<String, CustomFormatAttrValue> itemMapToSave = new HashMap<String, CustomFormatAttrValue>();
        List<BruleMapping> preSaveRuleList = null;
        public PreSave(){}
        public PreSave(Long repoId, Bsession bsession) throws Exception{
            init(repoId, bsession);
        }
        /**
         * When fromSyncIn is true, the rules are not loaded, so needPreSaveItemMap stays false and
         * this object collects nothing.
         */
        public PreSave(Long repoId, boolean fromSyncIn, Bsession bsession) throws Exception{
            if(!fromSyncIn){
            init(repoId, bsession);
             }
        }
        public boolean getNeedPreSaveItemMap() {
            return this.needPreSaveItemMap;
        }
        public void setNeedPreSaveItemMap(boolean value) {
            this.needPreSaveItemMap = value;
        }
        public HashMap<String, CustomFormatAttrValue> getItemMapToSave() {
            return this.itemMapToSave;
        }
        public List<BruleMapping> getPreSaveRuleList(){
            return this.preSaveRuleList;
        }
        public void init(Long repoId, Bsession bsession) throws Exception{
            preSaveRuleList = DataCacheManager.getRepoPreSaveRuleList(repoId, bsession);
            // A null or empty rule list leaves needPreSaveItemMap false.
            if(preSaveRuleList != null && preSaveRuleList.size() > 0){
                needPreSaveItemMap = true;
            }
        }
        public void addToItemMapToSave(String colName, CustomFormatAttrValue value){
            if(needPreSaveItemMap){
                itemMapToSave.put(colName,value);
            }
        }
        public void handleItemMapRemove(String col){
            if(needPreSaveItemMap){
                itemMapToSave.remove(col);
            }
        }
            
    }

	/**
	 * Saves a copy of originalItem as a new master repository item, then copies each linked child
	 * so that it joins to the copy. A null originalItem is returned as is.
	 */
	public CustomRepositoryItem copyItemAndLinkedItems(CustomRepositoryItem originalItem, ArrayList<HashMap<String,Object>> linkRelationshipMap,
			String parentAttrToChangeStr, String parentAppendValue,
			HashMap<String, String> parentAttrsToUpdate,
			String childAppendValue, Bsession bsession) throws CatalogException {

		MasterDetailObject mdo = null;
		String msgId = envMgr.getConfig("dsn.syncData.defaultMsgId");
		String transId = envMgr.getConfig("dsn.syncData.defaultTransId");
		String stateUpdateMsg = envMgr.getConfig("dsn.syncData.defaultStateUpdateMsg");
		CustomRepositoryItem copiedItem = new CustomRepositoryItem();

		CustomHibernateSession chSession = null;
		getLogger().log(Level.FINE, "Enter");
		try {
		    chSession = new CustomHibernateSession(factory);
		    Session session = chSession.getSession();

			if (originalItem != null) {
				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				//get the masterDetailObject
				mdo = repositoryFacade.getMasterDetail(originalItem.getRepositoryId(), bsession);
				copiedItem.setMasterDetailObject(mdo);
				copiedItem.setItemId(null);

				// get the bProfile
				Bprofile bProfile = null;
				if (originalItem.getMasterDetailObject() != null) {
					bProfile = originalItem.getMasterDetailObject().getBProfile();
				}
				
				RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
				if (bProfile == null) {
					bProfile = repositoryDataFacade.getProfile(originalItem.getRepositoryId(),
							originalItem.getIsMasterRepItem(), bsession);
				}
				AutoGtinData autoGtinData = new AutoGtinData(bProfile.getFormatTypeCode(),
						originalItem.getRepositoryId().intValue(), originalItem.getItemMap(), session, bsession); 
				if (autoGtinData.getAutoGtinInd() != 0) {
					// copy the attribute map from the original item
					ProfileFacade profileFacade = ProfileFacade.getNewInstance();
					BformatAttr parentAttrToChange = profileFacade
						.getFormatAttr(parentAttrToChangeStr, mdo.getBProfile().getProfileId(), bsession);
					// the code below uses a new HashMap, not the one in originalItem
					HashMap<String,CustomFormatAttrValue> copyItemMap = new HashMap<String,CustomFormatAttrValue>();
					HashMap<String,CustomFormatAttrValue> origItemMap = originalItem.getItemMap();
					String parentAutoGenColName = "";
            	
					for (String colName : origItemMap.keySet()) {
						// need to check for sequence attribute and autogen numbering
						Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(colName);
						BformatAttr fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
						// A sequence-generated column is copied as null so that storeItem assigns
						// a new number. The last such column seen is remembered as the parent key
						// column.
						if (EPIMUtility.isSeqGenFormatAttr(fa)) {
							// sequence generated
							parentAutoGenColName = colName;
							CustomFormatAttrValue newCfav = new CustomFormatAttrValue(colName, null);
							copyItemMap.put(colName, newCfav);
						} else if (fmtAttrId.intValue() == parentAttrToChange.getFormatAttrId().intValue()) {
							CustomFormatAttrValue cfav = origItemMap.get(colName);
							String val = cfav.getValue();
							if (val == null || val.equalsIgnoreCase("null")) val = "";
							CustomFormatAttrValue newCfav = new CustomFormatAttrValue(colName, val + " " + parentAppendValue);
							copyItemMap.put(colName, newCfav);
						} else {
							String origValue = origItemMap.get(colName).getValue();
							CustomFormatAttrValue newCfav = new CustomFormatAttrValue(colName, origValue);
							copyItemMap.put(colName, newCfav);
						}
					}
					// Explicit updates run after the copy loop, so they override copied values.
					// "{today}" becomes the current date in input format, and names that cannot be
					// resolved are skipped.
					if (parentAttrsToUpdate.size() > 0) {
						Iterator i = parentAttrsToUpdate.entrySet().iterator();
						while(i.hasNext()) {
							@SuppressWarnings("unchecked")
							Map.Entry<String,String> entry = (Map.Entry<String,String>)i.next();
							String colName = entry.getKey();
							try {
								BformatAttr attrToChange = profileFacade.getFormatAttr(colName, mdo.getBProfile().getProfileId(), bsession);
								if (attrToChange != null) {
									// Item map keys are "F_" followed by the format attribute id,
									// for example "F_42".
									String colFName = "F_" + attrToChange.getFormatAttrId();
									String value = entry.getValue();
									if (value != null && value.equals("{today}")) {
										value = DateUtility.convertToInputDateFormat(new Timestamp(System.currentTimeMillis()));
									}
									
									CustomFormatAttrValue newCfav = new CustomFormatAttrValue(colFName, value);
									copyItemMap.put(colFName, newCfav);
								}
							} catch (Exception e) {
								// ignore attributes that cannot be resolved
							}
						}
					}
					copiedItem.setItemMap(copyItemMap);

					// The copy always goes into the same repository as the original, as a master
					// item with fresh state fields.
					copiedItem.setIsMasterRepItem(true); //the copied item is a master repository item

					// populate the fields
					copiedItem.setHasErrorInd(Long.valueOf(0));
					copiedItem.setSecurityContextValue(originalItem.getSecurityContextValue());
					copiedItem.setIsDuplicate(Long.valueOf(0)); //New item is not a duplicate
					copiedItem.setRecordState(Long.valueOf(1));
					copiedItem.setMessageId(msgId);
					copiedItem.setProductionState(Long.valueOf(0));
					copiedItem.setRepositoryId(originalItem.getRepositoryId());
					copiedItem.setStateUpdateMsg(stateUpdateMsg);
					copiedItem.setStateUpdateTime(new java.sql.Timestamp(System
							.currentTimeMillis()));
					copiedItem.setWorkflowState(Long.valueOf(0));
					copiedItem.setSyncAction(Long.valueOf(0)); 
					copiedItem.setTransactionId(transId);
					long start = System.currentTimeMillis();
					boolean allowEventHandler = false;
					String mediaZipFileName = null;
					ArrayList<BitemSecurity> itemSecurityList = new ArrayList<BitemSecurity>();
					boolean needToRetrieveItemSecurityList = false;
					copiedItem = storeItem(copiedItem, false, allowEventHandler, 
							mediaZipFileName, itemSecurityList, needToRetrieveItemSecurityList, bsession, false);
            	
					getLogger().log(Level.FINE, "storeItem time:" + (System.currentTimeMillis() - start));

					// get the autogen number
					CustomFormatAttrValue parentCfav = copiedItem.getItemMap().get(parentAutoGenColName);
					String parentAutoGenValue = parentCfav.getValue();

					// if there is linked repositories -- copy them as well
					// put the new item into their map

					RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
					// Each entry holds "linkRelationship", "childAttrCopy" and
					// "childAttrsToUpdate".
					Iterator iterator = linkRelationshipMap.iterator();
					while (iterator.hasNext()) {
						HashMap<String,Object> hashMap = (HashMap<String,Object>)iterator.next();
						BlinkRelationship linkRelationship = (BlinkRelationship) hashMap.get("linkRelationship");
						String childAttrToChangeStr = (String) hashMap.get("childAttrCopy");
						HashMap<String, String> childAttrsToUpdate = (HashMap<String, String>)hashMap.get("childAttrsToUpdate");

						if (linkRelationship != null) {
							String childJoinColName = "";
                        	// need to find the column number where they are joined together
							Iterator<BlinkJoinCondition> e = linkRelationship.getBlinkJoinConditions().iterator();
							boolean found = false;
							while (e.hasNext() && !found) {
								BlinkJoinCondition ljc = e.next();
									
								BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
								if (parentAttr == null) {
									continue;
								}
								String parentFmtAttrId = parentAttr.getFormatAttrId().toString();
								if (parentFmtAttrId.equals(EPIMUtility.getFormatAttrIdStrFromFName(parentAutoGenColName))) {
									found = true;
									childJoinColName = "F_"
										+ ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue();
								}
							}

							// get the children items
							BuserPreference childUserPreference = null;
							boolean includeAllDynamicAttr = true;
							BtextSearchConfig textSearchConfig = null;
							boolean doTextMarkUp = false;
							SearchCriteria singleFilter = null;
							SortCriteria singleSort = null;
							boolean getTotalInd = false;
							// Only rows 1 to 10000 of the linked children are fetched, so at most
							// 10000 children are copied per link.
							int startRow = 1;
							int endRow = 10000;
							CustomRepositoryItemList criList = repositoryLinkFacade
							.getLinkedChildItemList(originalItem, linkRelationship, childUserPreference,
									includeAllDynamicAttr, textSearchConfig, doTextMarkUp,
									singleFilter, singleSort, getTotalInd, startRow, endRow, bsession);
               		
							if (criList != null) {
								if (criList.getItems() != null) {
									//now append the value to the children item, and also change the child attr value
                        			// and change pointer to the master
									MasterDetailObject childMdo = null;
									Iterator<CustomRepositoryItem> childItemIter = 
										criList.getItemsCustomRepostoryItemList().iterator();
									while(childItemIter.hasNext()) {
										CustomRepositoryItem cri = childItemIter.next();
										// The master detail is looked up once, from the first
										// child, and reused for every other child of this link.
										if (childMdo == null) {
											childMdo = repositoryFacade.getMasterDetail(cri.getRepositoryId(), 
																					    bsession);
										}
										if (childMdo == null) {
											// no detail information throw an exception													
											throw new Exception("childMdo is not defined");
										}
										if (cri.getMasterDetailObject() == null) {
											cri.setMasterDetailObject(childMdo);
										}

										// Clearing the item id makes the child get stored as a new
										// item, as with the parent copy, instead of overwriting
										// the original child.
										cri.setPerformPKColUpdate(false);
										cri.setItemId(null);
										HashMap<String,CustomFormatAttrValue> changedValuesMap = new HashMap<String,CustomFormatAttrValue>();
										// first check for sequence #
										HashMap<String,CustomFormatAttrValue> childItemMap = cri.getItemMap();
										for (String colName : childItemMap.keySet()) {
											// need to check for sequence attribute and autogen numbering
											Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(colName);
											BformatAttr fa = fmtAttrManager.getFormatAttrObj(fmtAttrId);
											if (EPIMUtility.isSeqGenFormatAttr(fa)) {
												// sequence generated
												CustomFormatAttrValue cfav = cri.getItemMap().get(colName);
												// The child's own map entry is changed in place; the
												// value is cleared so that a new sequence number is
												// generated.
												cfav.setValue(null);
												changedValuesMap.put(colName, cfav);
											} 
										}
										// append the child value to the child attribute to change
										BformatAttr childAttrToChange = null;
										// Appends a space and childAppendValue, in the same way as
										// for the parent. If the child has no value for that
										// attribute, the result is just childAppendValue with no
										// leading space.
										if (childAttrToChangeStr != null && 
												childAttrToChangeStr.length() > 0) {
											childAttrToChange = profileFacade.getFormatAttr(
			                        	  							childAttrToChangeStr, 
			                        	  							childMdo.getBProfile().getProfileId(), 
			                        	  							bsession);
										}
										if (childAttrToChange != null) {
											// found the attribute
											String colName = "F_" + 
								  				childAttrToChange.getFormatAttrId().intValue();
											CustomFormatAttrValue cfav = cri.getItemMap().get(colName);
											if (cfav != null) {
												String val = cfav.getValue();
												if (val == null || val.equalsIgnoreCase("null")) val = "";
												cfav.setValue(new StringBuilder().append(val).append(" ").append(childAppendValue).toString());
											} else {
												// attribute was not mapped.
												cfav = new CustomFormatAttrValue(colName, childAppendValue);
											}
											changedValuesMap.put(colName, cfav);
										}
										// The join column is set to the parent copy's generated
										// value, which links this child copy to the new parent.
										CustomFormatAttrValue cfav = cri.getItemMap().get(childJoinColName);
										if (cfav != null) {
											cfav.setValue(parentAutoGenValue);
										} else {
											cfav = new CustomFormatAttrValue(childJoinColName, parentAutoGenValue);
										}
										changedValuesMap.put(childJoinColName, cfav);
										// update the new attributes
										if (childAttrsToUpdate != null && childAttrsToUpdate.size() > 0) {
											Iterator i = childAttrsToUpdate.entrySet().iterator();
											while(i.hasNext()) {
							    				@SuppressWarnings("unchecked")
												Map.Entry<String,String> entry = (Map.Entry<String,String>)i.next();
							    				String childColName = entry.getKey();
							    				BformatAttr childAttr = profileFacade
							    										.getFormatAttr(
							    													childColName, 		
							    													childMdo.getBProfile().getProfileId(),
							    													bsession);
							    				String value = entry.getValue();
                       		    		
							    				if (value != null && value.equals("{today}")) {
							    					value = DateUtility.convertToInputDateFormat(new Timestamp(System.currentTimeMillis()));
							    				}
                       		    	
							    				String colName = "F_" + 
							    									childAttr.getFormatAttrId().intValue();
							    				cfav = cri.getItemMap().get(colName);
							    				if (cfav != null) {
							    					cfav.setValue(value);
							    				} else {
							    					cfav = new CustomFormatAttrValue(colName, value);
							    				}
							    				changedValuesMap.put(colName, cfav);
							    			}
							    		}
										// set the change values
										for (String colName : changedValuesMap.keySet()) {
											cfav = changedValuesMap.get(colName);
											cri.getItemMap().put(colName, cfav);
										}
										cri = storeItem(cri, false, allowEventHandler, 
												mediaZipFileName, itemSecurityList, needToRetrieveItemSecurityList, bsession, false);
										// The logged time is measured from before the parent
										// store, so it is cumulative.
										getLogger().log(Level.FINE, "storeItem time:" + (System.currentTimeMillis() - start));
									}
								}
							}

						}
					}
				} else {
					Object[] vargs = {"This item does not have auto-generated sequence for a primary key"};
					throw new CatalogException("repositoryData.facade", "copyItemAndLinkedItems", vargs, null);
				}
			} else {
				return originalItem;
			}
		} catch (CatalogException ce) {
			throw ce;
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = { e.getMessage() };
			throw new CatalogException("repositoryData.facade", "copyItemAndLinkedItems", vargs, e, bsession);
		} finally {
			
	    	// Errors while closing the session are ignored so that they cannot mask the result.
	    	try {
	    		if (chSession != null) {
	    			chSession.closeIfLocal();
	    		}
	    				    		
	    	} catch (Exception ignore) { /* don't care */ }

		}
		getLogger().log(Level.FINE, "Exit");
		return copiedItem;
		
	} 

	// stores the sequence number of each given item in the sort attribute of the link's child repository
	public void storeItemSequence(
            Bsession bsession,
            MasterRepositoryObject mro,
            BlinkRelationship lr,
            List<CustomProductSequenceObject> customProductSequenceList) throws CatalogException {
		String key;
		String errMsg = "";
		CustomDbConnection customConnection = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();	
			BformatAttr sequenceNumFA = null;
			MasterRepositoryObject lrMro = null;
			
			// the master repository is fetched with the system user session
			Bsession sysSession = DataAccessHelper.getSystemUserSession();
			// The link relationship is read again by id, and only its first child repository is
			// used.
			lr = this.rlf.getLinkRelationship(lr.getLinkRelationshipId(), bsession);
			
			BlinkChildRepository childLinkRep = 
				lr.getBlinkChildRepositories().iterator().next();
			Long mrId = childLinkRep.getBmasterRepository().getMasterRepositoryId();
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			lrMro = repositoryFacade.getMasterRepository(mrId, sysSession);
			// The child repository's sort attribute is checked before any item is touched.
			sequenceNumFA = childLinkRep.getBformatAttrBySortFormatAttrId();
			checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
			// iterate through all input items and store item sequence
			Iterator<CustomProductSequenceObject> iter = customProductSequenceList.iterator();
			while (iter.hasNext()) {
	    		CustomProductSequenceObject cpso = iter.next();
				CustomRepositoryItem thisCri = cpso.getCustomRepositoryItem();
				long sequenceNum = cpso.getSequenceNum();
				try {
					
	    			boolean updateItem = false;
	    			String oldValue = "";
	    			key = "F_" + sequenceNumFA.getFormatAttrId().intValue();
	    			CustomFormatAttrValue cfaValue = thisCri.getItemMap().get(key);
	    			String newValue =  new StringBuilder().append(sequenceNum).toString();
	    			// An item is updated only when it has no value yet or a different value.
	    			// oldValue stays "" when there was none. For example, stored "3" with sequence
	    			// 5 gives new "5" and old "3".
	    			if (cfaValue == null) {
	    				updateItem = true;
	    			} else if (!newValue.equals(cfaValue.getValue())) {
	    				updateItem = true;
	    				oldValue = cfaValue.getValue();
	    			}
	    			
	    			if (updateItem) 	{
	    				CallableStatement cs = conn
	    				.prepareCall("{call epim_update_one_item_str_replace(?,?,?,?,?,?,?,?)}");
	    				cs.setString(1, new StringBuilder().append(thisCri.getItemId().intValue()).toString());
	    				cs.setString(2, key);
	    				cs.setString(3, new StringBuilder().append(newValue).toString());
	    				cs.setString(4, new StringBuilder().append(oldValue).toString());
	    				cs.setInt(5, 0);
	    				cs.setString(6, new StringBuilder().append(thisCri.getRepositoryId().intValue()).toString());
	    				cs.setInt(7, 1);
	    				cs.setInt(8, 1);
	    				cs.execute();
	    			}
	    			// Each item is committed on its own, so items already updated stay committed
	    			// if a later one fails. Per-item errors are only collected in errMsg.
	    			conn.commit();
				} catch (Exception ex) {
            		errMsg += ex.getMessage();
				}
			}

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = {};
  			// Failures outside the per-item loop are wrapped in a CatalogException, so the caller
  			// sees them, unlike per-item errors.
  			throw new CatalogException("repositoryData.facade", "getTaxonomyNodeValueForItem", vargs, e, bsession);

		} finally {
	    	try {
	    		if (customConnection != null) {
	    			customConnection.closeIfLocal();
	    		}
	    	} catch (Exception ignore) { /* don't care */ }
		}
		
	} 

	/*
	 * Updates custom product item's taxonomy sequence numbers.
	 */
	public void updateProductTaxonomyItemsOrder(Long curRepositoryId, String taxonomyName,
			String nodeValue, List<EnableTreeNode> productSequenceArray, Bsession bsession)
			throws Exception {
		CustomHibernateSession chSession = null;
		int classificationType = 0;
		getLogger().log(Level.FINE, "Enter - taxonomyName: " + taxonomyName);
		try {
			// The session opened here is released in the finally block through closeIfLocal.
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(curRepositoryId, bsession);
			boolean isLinkRel = rdf.isLinkRelTaxonomy(mro.getMasterRepository().getBprofile(), taxonomyName, bsession);
			
			// Type 1 sends the overload down the link-relationship path; the default 0 sends it
			// down the code-set path.
			if (isLinkRel) {
				classificationType = 1;
			}
			updateProductTaxonomyItemsOrder(curRepositoryId, taxonomyName, nodeValue, 
					productSequenceArray, bsession, classificationType);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = { taxonomyName };
			throw new CatalogException("repositoryData.facade",
					"getTaxonomyNodeValueForItem", vargs, e, bsession);
		}  finally {			
			// Close failures are only logged so that they cannot replace the CatalogException
			// thrown from the catch block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}				

			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());				
			}
		}
			
	}

	/*
	 * Updates custom or non-custom product item's taxonomy sequence numbers.
	 */
	public void updateProductTaxonomyItemsOrder(Long curRepositoryId, String taxonomyName, 
			String nodeValue, List<EnableTreeNode> productSequenceArray, 
			Bsession bsession, int classificationType) throws Exception {
		CustomHibernateSession chSession = null;
		Transaction trx = null;
		CustomRepositoryItem cri = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			rdf.logValue(Level.FINE, "Current repositoryId", curRepositoryId);
			// These null guards return without throwing, so the caller cannot tell a skipped
			// update from a successful one.
			if (curRepositoryId == null) {
				getLogger().severe("Current repositoryId is null!");
				return;
			}
			logValue(Level.FINE, "taxonomyName", taxonomyName);
			if (taxonomyName == null) {
				getLogger().severe("taxonomyName is null!");
				return;
			}			
			logValue(Level.FINE, "nodeValue", nodeValue);
			if (nodeValue == null) {
				getLogger().severe("NodeValue is null!");
				return;
			}
						
			// A null or empty list opens no session or transaction and writes nothing.
			if (productSequenceArray != null && productSequenceArray.size() > 0) {
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				// One transaction covers every item in the list; any exception thrown in the loop
				// skips the commit below.
				trx = session.beginTransaction();
				
				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				MasterRepositoryObject mro = null;
				mro = repositoryFacade.getMasterRepository(curRepositoryId, bsession);
				if (mro == null) {
					String errorMsg = "Error while updating Product Taxonomy Items Order: " +
					    "master repository is null";
					getLogger().log(Level.SEVERE,"EXCEPTION: " + errorMsg);
					throw new Exception(errorMsg);
				}
				logValue(Level.FINE, "master repository name", mro.getMasterRepository().getName());
				
				BlinkRelationship lr = null;
				if (classificationType == 1) { // assume link relationship is set up
					lr = rdf.isLinkedRepSetup(mro, taxonomyName, bsession);
				}
				
				// These attributes come from the master profile and may be null; on the link path
				// each item overwrites them with the link repository's attributes.
				Long profileId = findProfileId(mro);
				BformatAttr taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);  // Hierarchy Node
				BformatAttr taxonomyNameFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId); // Hierarchy Name
				BformatAttr sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);  // Sequence
				BformatAttr productIdFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId); // ProductID
				BformatAttr priKey1FA = RepositoryDataFacade.findPkFmtAttr(mro, 1);// first primary key
				if (taxonomyNodeFA != null) {
					logValue(Level.FINE, "taxonomyNodeAttrName as set in " + mro.getMasterRepository().getName(), taxonomyNodeFA.getName());
				}
				if (sequenceNumFA != null) {
					logValue(Level.FINE, "sequenceNumAttrName as set in " + mro.getMasterRepository().getName(), sequenceNumFA.getName());
				}
				
				String errorMsg = null;
				Iterator<EnableTreeNode> iter = productSequenceArray.iterator();
				ProfileFacade profileFacade = ProfileFacade.getNewInstance();
				while (iter.hasNext()) {
					// A new map is built for each item and holds only the non-null key values,
					// e.g. keys 1 and 3 when only those are set; it is used only for the error
					// message.
					HashMap<Long, String> priKeysMap = new HashMap<Long, String>();
					EnableTreeNode etn = iter.next();
					getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: etn.pk1="+etn.getProductPrimaryKeyValue1());
					getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: etn.seq="+etn.getSequenceNum());
					getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: etn.seq="
							+ (etn.getSequenceNum() == null ? null : etn.getSequenceNum().intValue()));
					if (etn.getProductPrimaryKeyValue1() != null) {
						priKeysMap.put(new Long(1), etn.getProductPrimaryKeyValue1());
					}
					if (etn.getProductPrimaryKeyValue2() != null) {
						priKeysMap.put(new Long(2), etn.getProductPrimaryKeyValue2());
					}
					if (etn.getProductPrimaryKeyValue3() != null) {
						priKeysMap.put(new Long(3), etn.getProductPrimaryKeyValue3());
					}
					if (etn.getProductPrimaryKeyValue4() != null) {
						priKeysMap.put(new Long(4), etn.getProductPrimaryKeyValue4());
					}
					if (etn.getProductPrimaryKeyValue5() != null) {
						priKeysMap.put(new Long(5), etn.getProductPrimaryKeyValue5());
					}
										
					// The link repository and its attributes are looked up again for every item.
					if (classificationType == 1) { // assume link relationship is set up, must be custom product
						logValue(Level.FINE, "link relationship", lr==null ? "not defined" : lr.getName());
						
						Long mrId = rdf.getChildLinkRepId(lr, bsession);
						MasterRepositoryObject lrMro = repositoryFacade.getMasterRepository(mrId, bsession); // link item repository
						MasterDetailObject mdo = repositoryFacade.getMasterDetail(lrMro.getMasterRepository().getRepositoryId(), bsession);
						
						/* repurpose the rest of the variables */
						profileId = findProfileId(lrMro);
						taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);  // Hierarchy Node
						checkForNullOrNotSnapshot(taxonomyNodeFA, lrMro, "Hierarchy Node");
						sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);  // Sequence
						checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
						taxonomyNameFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId); // Hierarchy Name
						checkForNullOrNotSnapshot(taxonomyNameFA, lrMro, "Hierarchy Name");
						productIdFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId); // ProductID
						checkForNullOrNotSnapshot(productIdFA, lrMro, "ProductID");
						priKey1FA = RepositoryDataFacade.findPkFmtAttr(lrMro, 1);// first primary key
						boolean usePKEYValue = true;
						// Ids are compared as ints because != on two Long objects compares
						// references; usePKEYValue stays true only when the first primary key
						// attribute is the ProductID attribute.
						if (priKey1FA.getFormatAttrId().intValue() != productIdFA.getFormatAttrId().intValue()) {
							usePKEYValue = false;
						}
						
						ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(usePKEYValue,
								etn.getProductPrimaryKeyValue1(),
								etn.getProductPrimaryKeyValue2(),
								etn.getProductPrimaryKeyValue3(),
								etn.getProductPrimaryKeyValue4(),
								etn.getProductPrimaryKeyValue5(),
								RepositoryDataFacade.getFName(taxonomyNodeFA),
								nodeValue, 
								RepositoryDataFacade.getFName(taxonomyNameFA), 
								taxonomyName,
								RepositoryDataFacade.getFName(productIdFA),
								etn.getProductPrimaryKeyValue1());		
						
						// A missing snapshot item aborts the whole batch and reports the keys that
						// were searched.
						cri = rdf.getSnapshotItem(searchCriteria, lrMro, bsession);
						if (cri == null) {
							String priKeyStr = rdf.getPriKeyString(priKeysMap);
							errorMsg = "CANNOT retrieve item with primary keys: " + priKeyStr;
							getLogger().log(Level.SEVERE,"EXCEPTION: " + priKeyStr);				
							throw new Exception(errorMsg);
						}
						
						cri.setFormatAttrHash(mdo.getFormatAttrMap());
						logValue(Level.FINE, "taxonomyNodeAttrName as set in " + lrMro.getMasterRepository().getName(), taxonomyNodeFA.getName());
						logValue(Level.FINE, "sequenceNumAttrName as set in " + lrMro.getMasterRepository().getName(), sequenceNumFA.getName());
						
					} else {  // assume this is non-custom product
						logValue(Level.FINE, "NO link relationship is set up", "");
						// The code set is looked up by the taxonomy name, and its id selects the
						// node attribute in the master repository.
						BcodeSet taxonomyCodeSet = profileFacade.getCodeSet(taxonomyName, bsession);
						/* repurpose the rest of the variables */
						taxonomyNodeFA = RepositoryDataFacade.findTaxonomyFmtAttr(mro, taxonomyCodeSet.getCodeSetId());
						if (taxonomyNodeFA == null) {
							errorMsg = "Error while updating Product Taxonomy Items Order: " +
									"Hierarchy Node is not set in Enable Attribute Settings";
							getLogger().log(Level.SEVERE, "EXCEPTION: " + errorMsg);
							throw new Exception(errorMsg);
						}
						checkForNullOrNotSnapshot(taxonomyNodeFA, mro, "Hierarchy Node");
						checkForNullOrNotSnapshot(sequenceNumFA, mro, "Sequence");
						checkForNullOrNotSnapshot(productIdFA, mro, "ProductID");
						boolean usePKEYValue = true;
						if (priKey1FA.getFormatAttrId().intValue() != productIdFA.getFormatAttrId().intValue()) {
							usePKEYValue = false;
						}

						ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(usePKEYValue,
								etn.getProductPrimaryKeyValue1(),
								etn.getProductPrimaryKeyValue2(),
								etn.getProductPrimaryKeyValue3(),
								etn.getProductPrimaryKeyValue4(),
								etn.getProductPrimaryKeyValue5(),
								RepositoryDataFacade.getFName(taxonomyNodeFA),
								nodeValue,
								RepositoryDataFacade.getFName(taxonomyNameFA),
								taxonomyName,
								RepositoryDataFacade.getFName(productIdFA),
								etn.getProductPrimaryKeyValue1());       	

						// On this path a null item is not reported here; the check below turns it
						// into the generic error.
						cri = rdf.getSnapshotItem(searchCriteria, mro, bsession);		    	
						//include the repository's format attributes in the item for updating
						MasterDetailObject mdo = repositoryFacade.getMasterDetail(mro.getMasterRepository().getRepositoryId(), bsession);
						if (cri != null) {
							cri.setFormatAttrHash(mdo.getFormatAttrMap());
						}
					}
					
					// An item without an id is treated like a missing item, so one unresolved
					// entry fails the entire list.
					if ((cri != null) && (cri.getItemId() != null)) {
						getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: cri.itemId="+cri.getItemId().intValue());
						cri.setCurSession(bsession);
						//create a formatAttrDataHash with one or two entries (sequenceNumAttr and taxonomyNodeAttr)
						HashMap<String, String> formatAttrDataHash = new HashMap<String, String>();
						// The node value is always written; the sequence is written only when the
						// profile defines a Sequence attribute.
						formatAttrDataHash.put(taxonomyNodeFA.getName(), nodeValue);
						if (sequenceNumFA != null) {
							// A sequence of 5 is stored as "5"; a null sequence is stored as "0".
							if (etn.getSequenceNum() != null) {
								formatAttrDataHash.put(sequenceNumFA.getName(), etn.getSequenceNum().toString());
							} else {
								formatAttrDataHash.put(sequenceNumFA.getName(), "0");
							}
						}

						// This loop only logs the values about to be written.
						Iterator<String> fadIter = formatAttrDataHash.keySet().iterator();
						while(fadIter.hasNext()) {
							String key = fadIter.next();
							String value = formatAttrDataHash.get(key);
							getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: formatAttrDataHash.key="+key);
							getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: formatAttrDataHash.value="+value);
						}
						
						//update the item's data from formatAttrDataHash
						cri.updateItemDataByFormatAttrHash(formatAttrDataHash);
						
					} else {
						getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: cri.itemId is NULL!");
						errorMsg = "Error while updating Product Taxonomy Items Order: " +
						"Cannot retrieve item to update";
						getLogger().log(Level.SEVERE, "EXCEPTION: " + errorMsg);
						throw new Exception(errorMsg);
					}
	
				}
				// Reached only after every item in the list has been updated without error.
				trx.commit();
			} else {
				getLogger().fine("Empty productSequenceArray!"); 
			}

		} catch (Exception e) {
			// Every failure, including the ones thrown deliberately above, is wrapped in a
			// CatalogException whose arguments carry the taxonomy, node value and cause message.
			String errorMsg = "Error while updating Product Taxonomy Items Order: "+e.getMessage();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + errorMsg);
			getLogger().severe(e);
			try {
			  // trx is still null here when the failure happened before the transaction began.
			  DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			
			Object[] vargs = { taxonomyName +", "+nodeValue +", "+e.getMessage()}; 
			throw new CatalogException(
					"repositoryData.facade",
					"repository.data.facade.error.updateProductTaxonomyItemsOrder",
					vargs, e, bsession);
		}  finally {
			// Here a close failure is rethrown; Java then discards any exception already leaving
			// the catch block, and a committed update can still be reported as a failure.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { taxonomyName +", "+nodeValue }; 
				throw new CatalogException(
						"repositoryData.facade",
						"repository.data.facade.error.updateProductTaxonomyItemsOrder",
						vargs, e, bsession);
			}
		}
	}	

  /**
   * Stores each product sequence of the list, or hands a large batch for an unchanged
   * linked-repository node to an import job and returns that job's id.
   */
  public Long storeProductTaxonomySequence(Bsession bsession, MasterRepositoryObject mro, String taxonomyName,
      String nodeValue, List<CustomProductSequenceObject> customProductSequenceList, String oldNodeValue,
      long operation, int classificationType) throws CatalogException {
    CustomHibernateSession chSession = null;
    getLogger().log(Level.FINE, "Enter - nodeValue: " + nodeValue);

    String errMsg = "";
    String largeSequenceListSizeStr = envMgr.getConfig("repo.reorder.largeSequenceListSizeForImportJob", "500");
    int largeSequenceListSize = 500;
    Long returnJobId = null;

    try {
      chSession = new CustomHibernateSession(factory);
      chSession.getSession();

      MasterDetailObject mdo = null;

      // A missing or unparsable setting leaves the default of 500 in place. A parsed value is
      // narrowed to int.
      if (largeSequenceListSizeStr != null) {
        try {
          Long val = new Long(largeSequenceListSizeStr);
          largeSequenceListSize = val.intValue();
        } catch (Exception e) {
          // if we can't convert to an Int, use the default.
        }
      }

      // A null or empty list stores nothing and returns null.
      if (customProductSequenceList != null && customProductSequenceList.size() > 0) {
        // The import job is used only when all four hold: more items than the threshold, operation
        // 1, an unchanged node (compared ignoring case, so "A1" and "a1" match) and classification
        // type 1. With the default threshold, 501 items qualify and 500 do not.
        if (customProductSequenceList.size() > largeSequenceListSize && operation == 1
            && oldNodeValue.equalsIgnoreCase(nodeValue) && classificationType == 1) {
          returnJobId = storeProductTaxonomySequenceImportJob(bsession, mro, taxonomyName, nodeValue,
              customProductSequenceList, classificationType);
        } else {
          // Repository, profile and attribute lookups run under the system user session. The
          // caller's session is used only for join columns, the child link id, security and
          // errors.
          RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
          Bsession sysSession = DataAccessHelper.getSystemUserSession();

          MasterRepositoryObject sysMro = repositoryFacade.getMasterRepository(mro.getMasterRepository()
              .getMasterRepositoryId(), sysSession);

          Long profileId = findProfileId(sysMro);
          BlinkRelationship lr = null;

          if (classificationType == 1) {
            lr = rdf.isLinkedRepSetup2(sysMro, taxonomyName, sysSession);
          }

          HashMap<String, String> pkNameMap = rdf.findPkAttrNames(sysMro, lr, taxonomyName, true,
              RepositoryDataFacade.FIND_PK_ATTR_NAME_ALL, sysSession);
          // These lookups use the master repository's profile. They are kept only for
          // classification type 0, since type 1 replaces them.
          BformatAttr taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
          BformatAttr sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);

          BformatAttr priKey1FA = RepositoryDataFacade.findPkFmtAttr(sysMro, 1);
          HashMap<String, String> joinColMap = null;
          BformatAttr taxonomyFA = null;
          BformatAttr productIdFA = null;
          MasterRepositoryObject lrMro = null;

          if (classificationType == 1) {
            joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, bsession);

            Long mrId = rdf.getChildLinkRepId(lr, bsession);
            lrMro = repositoryFacade.getMasterRepository(mrId, sysSession);
            // From here on, profileId refers to the linked repository's profile. The four lookups
            // below depend on this reassignment, and they replace the values looked up from the
            // master profile above.
            profileId = findProfileId(lrMro);

            mdo = repositoryFacade.getMasterDetail(lrMro.getMasterRepository().getRepositoryId(), sysSession);

            taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
            taxonomyFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId);
            productIdFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId);
            sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);
            // Each labelled check runs only after all four attributes have been looked up. The
            // label names the role checked on the linked repository.
            checkForNullOrNotSnapshot(taxonomyNodeFA, lrMro, "Hierarchy Node");
            checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
            checkForNullOrNotSnapshot(taxonomyFA, lrMro, "Hierarchy Name");
            checkForNullOrNotSnapshot(productIdFA, lrMro, "ProductID");
          } else {
            ProfileFacade profileFacade = ProfileFacade.getNewInstance();
            BcodeSet taxonomyCodeSet = profileFacade.getCodeSet(taxonomyName, sysSession);

            taxonomyNodeFA = RepositoryDataFacade.findTaxonomyFmtAttr(sysMro, taxonomyCodeSet.getCodeSetId());

            // The permission check runs only for non-linked taxonomies and uses the caller's
            // session. A null or empty security map skips the check entirely.
            HashMap<Long, AttrSecurityObject> attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(
                mro.getMasterRepository().getMasterRepositoryId(), 0, bsession);

            if (attrSecurityMap != null && attrSecurityMap.size() > 0) {
              AttrSecurityObject attrSecurityObject = attrSecurityMap.get(taxonomyNodeFA.getFormatAttrId());

              boolean canEdit = attrSecurityObject.getCanWrite();

              if (!canEdit) {
                getLogger().log(Level.SEVERE, "User does not have the permission to perform this operation");
                throw new CatalogException("repositoryData.facade", "repository.data.facade.error.noEditPermission",
                    null, bsession);
              }
            }

            mdo = repositoryFacade.getMasterDetail(mro.getMasterRepository().getRepositoryId(), sysSession);
          }

          // Each item is stored on its own. A failure only appends its message to errMsg, so later
          // items are still attempted. Messages are concatenated with no separator.
          Iterator<CustomProductSequenceObject> iter = customProductSequenceList.iterator();
          while (iter.hasNext()) {
            CustomProductSequenceObject cpso = iter.next();
            String productPk1Value = cpso.getProductPk1Value();
            String productPk2Value = cpso.getProductPk2Value();
            String productPk3Value = cpso.getProductPk3Value();
            String productPk4Value = cpso.getProductPk4Value();
            String productPk5Value = cpso.getProductPk5Value();
            CustomRepositoryItem thisCri = cpso.getCustomRepositoryItem();
            long sequenceNum = cpso.getSequenceNum();
            try {
              storeProductTaxonomySequence(bsession, mro, taxonomyName, nodeValue, productPk1Value, productPk2Value,
                  productPk3Value, productPk4Value, productPk5Value, sequenceNum, oldNodeValue, operation,
                  classificationType, sysSession, sysMro, profileId, lr, pkNameMap, taxonomyNodeFA, sequenceNumFA,
                  taxonomyFA, productIdFA, priKey1FA, lrMro, joinColMap, thisCri, mdo);
            } catch (Exception ex) {
              errMsg += ex.getMessage();
            }
          }
        }// else
      }

      // Thrown only after every item has been attempted. Items that succeeded earlier are not
      // undone here.
      if (errMsg != null && errMsg.length() > 0) {
        getLogger().log(Level.SEVERE, errMsg);
        Object[] vargs = { errMsg };
        throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence",
            vargs, bsession);
      }
    } catch (Exception e) {
      getLogger().log(Level.SEVERE, e.getMessage());
      Object[] vargs = { e.getMessage() };
      throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence",
          vargs, bsession);
    } finally {
      // Close failures are ignored so they cannot replace the method's result or its exception.
      try {
        if (chSession != null)
          chSession.closeIfLocal();
      } catch (Exception e) {
      }
    }

    // Logged only on normal completion.
    getLogger().log(Level.FINE, "Exit - nodeValue: " + nodeValue);
    // Null unless the import-job path was taken.
    return returnJobId;
  }

  /**
   * Single-item variant. It sets classification type 1 when the taxonomy is a link-relationship
   * taxonomy and otherwise keeps 0. It then repeats the list method's setup and stores one item
   * with no CustomRepositoryItem. It has no attribute security check and never hands work to an
   * import job.
   */
  public void storeProductTaxonomySequence(Bsession bsession, MasterRepositoryObject mro, String taxonomyName,
      String nodeValue, String productPk1Value, String productPk2Value, String productPk3Value, String productPk4Value,
      String productPk5Value, long sequenceNum, String oldNodeValue, long operation) throws CatalogException {
    int classificationType = 0;
    getLogger().log(Level.FINE, "Enter - taxonomyName: " + taxonomyName);

    try {
      MasterDetailObject mdo = null;

      boolean isLinkRel = rdf.isLinkRelTaxonomy(mro.getMasterRepository().getBprofile(), taxonomyName, bsession);
      if (isLinkRel) {
        classificationType = 1;
      }

      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      Bsession sysSession = DataAccessHelper.getSystemUserSession();

      MasterRepositoryObject sysMro = repositoryFacade.getMasterRepository(mro.getMasterRepository()
          .getMasterRepositoryId(), sysSession);

      Long profileId = findProfileId(sysMro);
      BlinkRelationship lr = null;

      if (classificationType == 1) {
        lr = rdf.isLinkedRepSetup2(sysMro, taxonomyName, sysSession);
      }

      HashMap<String, String> pkNameMap = rdf.findPkAttrNames(sysMro, lr, taxonomyName, true,
          RepositoryDataFacade.FIND_PK_ATTR_NAME_ALL, sysSession);
      BformatAttr taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
      BformatAttr sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);

      BformatAttr priKey1FA = RepositoryDataFacade.findPkFmtAttr(sysMro, 1);
      HashMap<String, String> joinColMap = null;
      BformatAttr taxonomyFA = null;
      BformatAttr productIdFA = null;
      MasterRepositoryObject lrMro = null;

      if (classificationType == 1) {
        joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, bsession);

        Long mrId = rdf.getChildLinkRepId(lr, bsession);
        lrMro = repositoryFacade.getMasterRepository(mrId, sysSession);
        profileId = findProfileId(lrMro);

        mdo = repositoryFacade.getMasterDetail(lrMro.getMasterRepository().getRepositoryId(), sysSession);

        taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
        taxonomyFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId);
        productIdFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId);
        sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);
        checkForNullOrNotSnapshot(taxonomyNodeFA, lrMro, "Hierarchy Node");
        checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
        checkForNullOrNotSnapshot(taxonomyFA, lrMro, "Hierarchy Name");
        checkForNullOrNotSnapshot(productIdFA, lrMro, "ProductID");
      } else {
        ProfileFacade profileFacade = ProfileFacade.getNewInstance();
        BcodeSet taxonomyCodeSet = profileFacade.getCodeSet(taxonomyName, sysSession);

        taxonomyNodeFA = RepositoryDataFacade.findTaxonomyFmtAttr(sysMro, taxonomyCodeSet.getCodeSetId());

        mdo = repositoryFacade.getMasterDetail(mro.getMasterRepository().getRepositoryId(), sysSession);
      }

      storeProductTaxonomySequence(bsession, mro, taxonomyName, nodeValue, productPk1Value, productPk2Value,
          productPk3Value, productPk4Value, productPk5Value, sequenceNum, oldNodeValue, operation, classificationType,
          sysSession, sysMro, profileId, lr, pkNameMap, taxonomyNodeFA, sequenceNumFA, taxonomyFA, productIdFA,
          priKey1FA, lrMro, joinColMap, null, mdo);
    } catch (Exception e) {
      // Any failure is rethrown under the getTaxonomyNodeValueForItem key with the taxonomy name
      // as its argument. The original exception is kept as the cause.
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());

      Object[] vargs = { taxonomyName };
      throw new CatalogException("repositoryData.facade", "getTaxonomyNodeValueForItem", vargs, e, bsession);
    }
  }

    /**
     * Operation codes are 1 update, 2 assign, 3 delete and 4 insert; other values change nothing.
     * Setting classificationType to 1 selects hierarchy handling, where rows in lrMro are matched,
     * created or deleted. Any other value selects tree handling, where the node and sequence
     * fields on the product item itself are rewritten. Lookups and writes run under sysSession,
     * while errors are reported against bsession.
     */
    public void storeProductTaxonomySequence(Bsession bsession,
            MasterRepositoryObject mro, String taxonomyName, String nodeValue,
            String productPk1Value, String productPk2Value,
            String productPk3Value, String productPk4Value,
            String productPk5Value, long sequenceNum, String oldNodeValue,
            long operation, int classificationType, Bsession sysSession,
            MasterRepositoryObject sysMro, Long profileId,
            BlinkRelationship lr, HashMap<String, String> pkNameMap,
            BformatAttr taxonomyNodeFA, BformatAttr sequenceNumFA,
            BformatAttr taxonomyFA, BformatAttr productIdFA,
            BformatAttr priKey1FA, MasterRepositoryObject lrMro,
            HashMap<String, String> joinColMap,
            CustomRepositoryItem thisCri, MasterDetailObject mdo)
            throws CatalogException {
        CustomRepositoryItem cri = null;
        boolean doUpdate = false;

        CustomDbConnection customConnection = null;
        try {
            getLogger().log(Level.FINE, "Enter");
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            getLogger().log(Level.FINE,
                    "Enter - nodeValue: " + nodeValue);

            // Only non-null product key values are added, keyed 1 to 5 by position. Passing only
            // pk1 and pk3 gives {1, 3}.
            HashMap<Long, String> priKeysMap = new HashMap<Long, String>();

            if (productPk1Value != null) {
                priKeysMap.put(new Long(1), productPk1Value);
            }
            if (productPk2Value != null) {
                priKeysMap.put(new Long(2), productPk2Value);
            }
            if (productPk3Value != null) {
                priKeysMap.put(new Long(3), productPk3Value);
            }
            if (productPk4Value != null) {
                priKeysMap.put(new Long(4), productPk4Value);
            }
            if (productPk5Value != null) {
                priKeysMap.put(new Long(5), productPk5Value);
            }

            if (classificationType == 1) { // Hierarchy
                HashMap<String, String> parentJoinValues = retrieveParentJoinValues(
                        joinColMap, priKeysMap, sysMro, bsession,
                        thisCri);

                // The existing row is found under oldNodeValue, because the item still sits on its
                // old node. It is then rewritten with nodeValue in the shared update step below.
                if (operation == 1) { // UPDATE
                    ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(
                            joinColMap, parentJoinValues,
                            RepositoryDataFacade.getFName(taxonomyNodeFA),
                            oldNodeValue,
                            RepositoryDataFacade.getFName(taxonomyFA),
                            taxonomyName);
                    cri = rdf.getSnapshotItem(searchCriteria, mdo, lrMro,
                            sysSession);
                    if (cri == null) {
                        String str = "Item Not found to Update: taxonomyName = "
                                + taxonomyName + ", nodeValue = " + nodeValue
                                + " pk1Value = " + productPk1Value
                                + ", pk2Value = " + productPk2Value
                                + ", pk3Value = " + productPk3Value
                                + ", oldNodeValue = " + oldNodeValue;
                        getLogger().log(Level.SEVERE,
                                str);
                        Object[] vargs = { str };
                        throw new CatalogException(
                                "repositoryData.facade",
                                "repository.data.facade.error.getItem",
                                vargs, bsession);
                    }
                    cri.setFormatAttrHash(mdo.getFormatAttrMap());
                    doUpdate = true;
                } else if (operation == 3) { // DELETE
                    // A null or empty nodeValue deletes every snapshot item of this taxonomy. That
                    // search ignores the join columns and the node, so it is not limited to this
                    // product. Finding none is an error, not a no-op.
                    if (nodeValue == null || nodeValue.length() == 0) {
                        ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(
                                null, null,
                                RepositoryDataFacade.getFName(taxonomyFA),
                                taxonomyName, null, null);
                        ArrayList<CustomRepositoryItem> criList = rdf
                                .getSnapshotItems(searchCriteria, lrMro,
                                        sysSession);
                        if (criList != null && criList.size() > 0) {
                            Iterator<CustomRepositoryItem> crIter = criList
                                    .iterator();
                            while (crIter.hasNext()) {
                                CustomRepositoryItem cr = crIter.next();
                                getNewInstance().deleteItem(cr,
                                        sysSession);
                            }
                        } else {
                            String str = "Items Not found to Delete: taxonomyName = "
                                    + taxonomyName
                                    + ", nodeValue = "
                                    + nodeValue;
                            getLogger().log(Level.SEVERE,
                                    str);
                            Object[] vargs = { str };
                            throw new CatalogException(
                                    "repositoryData.facade",
                                    "repository.data.facade.error.getItem",
                                    vargs, bsession);

                        }
                    } else {
                        ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(
                                joinColMap, parentJoinValues,
                                RepositoryDataFacade.getFName(taxonomyNodeFA),
                                nodeValue,
                                RepositoryDataFacade.getFName(taxonomyFA),
                                taxonomyName);
                        // This call passes no mdo, unlike the update and assign lookups.
                        cri = rdf.getSnapshotItem(searchCriteria, lrMro,
                                sysSession);
                        if (cri == null) {
                            String str = "Item Not found to Delete: taxonomyName = "
                                    + taxonomyName
                                    + ", nodeValue = "
                                    + nodeValue
                                    + " pk1Value = "
                                    + productPk1Value
                                    + ", pk2Value = "
                                    + productPk2Value
                                    + ", pk3Value = "
                                    + productPk3Value
                                    + ", oldNodeValue = "
                                    + oldNodeValue;
                            getLogger().log(Level.SEVERE,
                                    str);
                            Object[] vargs = { str };
                            throw new CatalogException(
                                    "repositoryData.facade",
                                    "repository.data.facade.error.getItem",
                                    vargs, bsession);
                        }
                        getNewInstance().deleteItem(cri, sysSession);
                    }
                } else if (operation == 2) { // ASSIGN
                    // Code set node levels that are navigation cannot be assigned to
                    ProfileFacade pf = ProfileFacade.getInstance();
                    BcodeSet nodeCs = pf
                            .getCodeSet(taxonomyName, bsession);
                    BcodeSetDetail nodeCsd = pf
                            .getCodeSetDetail(nodeCs.getCodeSetId(),
                                    nodeValue, bsession);
                    // Only a navigation indicator of exactly 1 blocks assignment. If the indicator
                    // is null or the node detail is missing, assignment goes ahead.
                    if (nodeCsd != null
                            && nodeCsd.getNavigationElementInd() != null
                            && nodeCsd.getNavigationElementInd()
                                    .intValue() == 1) {
                        String str = "Cannot assign to this node: "
                                + nodeValue;
                        getLogger().log(Level.SEVERE,
                                str);
                        Object[] vargs = { str };
                        throw new CatalogException(
                                "repositoryData.facade",
                                "repository.data.facade.error.assignToNode",
                                vargs, bsession);
                    }

                    // Make sure item (duplicate) does not exist
                    ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(
                            joinColMap, parentJoinValues,
                            RepositoryDataFacade.getFName(taxonomyNodeFA),
                            nodeValue,
                            RepositoryDataFacade.getFName(taxonomyFA),
                            taxonomyName);
                    // An existing row for this product, node and taxonomy is rejected as a
                    // duplicate, so assigning twice fails instead of adding a second link.
                    CustomRepositoryItem existingCri = rdf
                            .getSnapshotItem(searchCriteria, mdo, lrMro,
                                    sysSession);
                    if (existingCri != null) {
                        String str = "Duplicate Item: taxonomyName = "
                                + taxonomyName + ", nodeValue = " + nodeValue
                                + " pk1Value = " + productPk1Value
                                + ", pk2Value = " + productPk2Value
                                + ", pk3Value = " + productPk3Value
                                + ", oldNodeValue = " + oldNodeValue;
                        getLogger().log(Level.SEVERE,
                                str);
                        Object[] vargs = { str };
                        throw new CatalogException(
                                "repositoryData.facade",
                                "repository.data.facade.error.storeItem.duplicateItem",
                                vargs, bsession);
                    }
                    // Assign item to selected node
                    createNewHierarchyItem(
                            joinColMap,
                            parentJoinValues,
                            taxonomyNodeFA,
                            sequenceNumFA,
                            taxonomyFA,
                            lrMro,
                            taxonomyName,
                            nodeValue,
                            sequenceNum,
                            sysSession);

                } else if (operation == 4) { // insert
                    // check to see if item exist in given hierarchy
                    ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(
                            joinColMap, parentJoinValues,
                            RepositoryDataFacade.getFName(taxonomyNodeFA),
                            nodeValue,
                            RepositoryDataFacade.getFName(taxonomyFA),
                            taxonomyName);
                    cri = rdf.getSnapshotItem(searchCriteria,
                            mdo, lrMro, sysSession);
                    // Insert acts as an upsert. An existing row goes through the update step
                    // below, and only a missing row is created.
                    if (cri != null) {
                        cri.setFormatAttrHash(mdo.getFormatAttrMap());
                        doUpdate = true;
                    } else {
                        createNewHierarchyItem(
                                joinColMap,
                                parentJoinValues,
                                taxonomyNodeFA,
                                sequenceNumFA,
                                taxonomyFA,
                                lrMro,
                                taxonomyName,
                                nodeValue,
                                sequenceNum,
                                sysSession);
                    }
                }
            } else { // Tree
                // Tree mode keeps the node and sequence on the product item. Both attributes must
                // pass the snapshot check before they are written.
                if (operation == 1 || operation == 2) {
                    // UPDATE NODE or ASSIGN
                    checkForNullOrNotSnapshot(taxonomyNodeFA, sysMro,
                            "Hierarchy Node");
                    checkForNullOrNotSnapshot(sequenceNumFA, sysMro,
                            "Sequence");
                    // A caller-supplied item skips the lookup by product keys.
                    if (thisCri == null) {
                        cri = rdf.getItem(priKeysMap, sysMro, bsession);
                    } else {
                        cri = thisCri;
                    }
                    if (cri == null) {
                        String str = "Item Not found to Update: taxonomyName = "
                                + taxonomyName + ", nodeValue = " + nodeValue
                                + " pk1Value = " + productPk1Value
                                + ", pk2Value = " + productPk2Value
                                + ", pk3Value = " + productPk3Value
                                + ", oldNodeValue = " + oldNodeValue;
                        getLogger().log(Level.SEVERE,
                                str);
                        Object[] vargs = { str };
                        throw new CatalogException(
                                "repositoryData.facade",
                                "repository.data.facade.error.storeProductTaxonomySequence",
                                vargs, bsession);
                    }
                    cri.setFormatAttrHash(mdo.getFormatAttrMap());
                    doUpdate = true;
                } else if (operation == 3) { // DELETE
                    checkForNullOrNotSnapshot(taxonomyNodeFA, sysMro,
                            "Hierarchy Node");
                    if (thisCri == null) {
                        cri = rdf.getItem(priKeysMap, sysMro, bsession);
                    } else {
                        cri = thisCri;
                    }
                    if (cri == null) {
                        String str = "Item Not found to Update: taxonomyName = "
                                + taxonomyName
                                + ", nodeValue = "
                                + nodeValue
                                + " pk1Value = "
                                + productPk1Value
                                + ", pk2Value = "
                                + productPk2Value
                                + ", pk3Value = "
                                + productPk3Value
                                + ", oldNodeValue = "
                                + oldNodeValue;
                        getLogger().log(Level.SEVERE,
                                str);
                        Object[] vargs = { str };
                        throw new CatalogException(
                                "repositoryData.facade",
                                "repository.data.facade.error.storeProductTaxonomySequence",
                                vargs, bsession);
                    }
                    cri.setFormatAttrHash(mdo.getFormatAttrMap());
                    // Tree delete does not remove the item. It blanks the node value and sets the
                    // sequence to 0 through the same update step.
                    nodeValue = "";
                    sequenceNum = 0;
                    doUpdate = true;
                }
            }
            // doUpdate is only set after cri was found or supplied, so a null cri here means
            // nothing was queued. Operations that matched no branch leave doUpdate false, and
            // nothing is committed.
            if (doUpdate && cri != null) {
                // The item's session is set to bsession and read back before switching. The item
                // data is then written under sysSession, and the user session is restored
                // afterwards.
                cri.setCurSession(bsession);
                HashMap<String, String> formatAttrDataHash = new HashMap<String, String>();
                formatAttrDataHash.put(taxonomyNodeFA.getName(), nodeValue);
                formatAttrDataHash.put(sequenceNumFA.getName(), sequenceNum
                        + "");

                Bsession userSession = cri.getCurSession();

                cri.setCurSession(sysSession);

                // On same node assignment, only the sequence value is updated
                // through a stored procedure
                boolean allowTrigger = true;
                // Operation 1 reaches this check from both hierarchy and tree modes. If the old
                // and new node names match ignoring case, the node field is left alone and only
                // the sequence is changed.
                if (operation == 1) {
                    if (oldNodeValue != null 
                            && oldNodeValue.equalsIgnoreCase(nodeValue)) {
                        boolean updateItem = false;
                        String oldValue = "";
                        // Item values are keyed by "F_" plus the format attribute id, so id 42
                        // gives "F_42".
                        String key = "F_" + sequenceNumFA.getFormatAttrId().intValue();
                        CustomFormatAttrValue cfaValue = cri.getItemMap().get(key);
                        
                        
                        // The sequence is compared as text, so 7 becomes "7" and must match the
                        // stored string exactly.
                        String newValue = sequenceNum + "";
                        // With no stored value, the old value passed to the procedure stays "". An
                        // unchanged value skips the call entirely.
                        if (cfaValue == null) {
                            updateItem = true;
                        } else {
                            if (newValue.equals(cfaValue.getValue())) {
                                //update is not needed
                            } else {
                                updateItem = true;
                                oldValue = cfaValue.getValue();
                            }
                        }
                        if (updateItem) {
                            // The procedure receives the item id, the value key, the new value and
                            // the old value, then fixed flags, the repository id as text and two
                            // more fixed flags. It does not go through
                            // updateItemDataByFormatAttrHash.
                            CallableStatement cs =
                                    conn.prepareCall(
                                    "{call epim_update_one_item_str_replace(?,?,?,?,?,?,?,?)}");
                            cs.setInt(1, cri.getItemId().intValue());
                            cs.setString(2, key);
                            cs.setString(3, newValue + "");
                            cs.setString(4, oldValue + "");
                            cs.setInt(5, 0);
                            cs.setString(6, cri.getRepositoryId().intValue() + "");
                            cs.setInt(7, 1);
                            cs.setInt(8, 1);
                            cs.execute();
                        }
                    } else {
                        // Moving to a different node rewrites both the node and the sequence
                        // fields in one update.
                        cri.updateItemDataByFormatAttrHash(formatAttrDataHash, allowTrigger);
                        cri.setCurSession(userSession);
                    }
                } else {
                    cri.updateItemDataByFormatAttrHash(formatAttrDataHash, allowTrigger);
                    cri.setCurSession(userSession);
                }
                // Commits the connection opened by this method, after either update path.
                conn.commit();
            }
        } catch (CatalogException ce) {
            // Catalog errors pass through unchanged so their specific message keys are kept. Only
            // other exceptions are wrapped under the generic key below.
            throw ce;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    "EXCEPTION: " + e.getMessage());
            // Only pk1 is included in the wrapped error arguments. The remaining keys appear only
            // in the not-found and duplicate messages above.
            Object[] vargs = { "operation=" + operation + ", taxonomyName="
                    + taxonomyName + ", nodeValue=" + nodeValue
                    + ", productPk1Value=" + productPk1Value };
            throw new CatalogException("repositoryData.facade",
                    "repository.data.facade.error.storeProductTaxonomySequence",
                    vargs, e, bsession);
        } finally {
            // Closing only releases a connection this wrapper opened itself. Any failure while
            // closing is ignored so it cannot replace the exception already being thrown.
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception ex) {
            }
        }
        getLogger().log(Level.FINE, "Exit");
    }

    /**
     * Writes the sequence rows to a CSV file, then stores a file definition, a file DSN and a
     * primary view over the linked child repository. It then queues a sync-in job for them. Only
     * classification type 1 does this work; for any other type the file is created, nothing is
     * stored, and null is returned.
     */
    private Long storeProductTaxonomySequenceImportJob(Bsession bsession, MasterRepositoryObject mro,
        String taxonomyName, String nodeValue, List<CustomProductSequenceObject> customProductSequenceList,
        int classificationType)
        throws Exception {
        // Create the CSV file first
        Long returnJobId = null;
        PrintWriter pWriter = null;

        try {
            getLogger().log(Level.FINE, "Enter - nodeValue: " + nodeValue);

            String fileDir = envMgr.getConfig("dsn.file.base.directory.copy");
            String newFileName = fileDir + "/ProductSequence_" + System.currentTimeMillis() + ".csv";
            FileOutputStream out = new FileOutputStream(newFileName, false);
            // Autoflush is on, so each println is flushed.
            pWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), true);

            if (classificationType == 1) {
                RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
                HashMap<String, String> joinColMap = null;
                HashMap<String, String> parentJoinValues = null;
                HashMap<String, String> joinChildOrderMap = new HashMap<String, String>();
                MasterRepositoryObject lrMro = null;
                ArrayList<String> childPriKeyNames = new ArrayList<String>();

                Bsession sysSession = DataAccessHelper.getSystemUserSession();

                MasterRepositoryObject sysMro = repositoryFacade.getMasterRepository(mro.getMasterRepository().getMasterRepositoryId(), sysSession);
                Long profileId = findProfileId(sysMro);

                BlinkRelationship lr = rdf.isLinkedRepSetup2(sysMro, taxonomyName, sysSession);
                joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, bsession);
                Long mrId = rdf.getChildLinkRepId(lr, bsession);
                lrMro = repositoryFacade.getMasterRepository(mrId, sysSession);

                // From here the special-function attributes are resolved against the linked child
                // repository's profile, not the parent's.
                profileId = findProfileId(lrMro);

                BformatAttr taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
                BformatAttr taxonomyFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId);
                BformatAttr productIdFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId);
                BformatAttr sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);

                // Each check throws on the first problem, so a missing attribute is reported
                // before a snapshot problem on a later one.
                checkForNullOrNotSnapshot(taxonomyNodeFA, lrMro, "Hierarchy Node");
                checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
                checkForNullOrNotSnapshot(taxonomyFA, lrMro, "Hierarchy Name");
                checkForNullOrNotSnapshot(productIdFA, lrMro, "ProductID");

                //First, create CSV file
                List<BformatAttr> formatAttrList = new ArrayList<BformatAttr>();

                // setup file for import, assumes CSV file with header row
                // Header Row: Hierarchy Name,Hierarchy Node,Sequence,[...Join Columns...] -- order is important !
                taxonomyFA.getBattr().setName(setAttrNameForView(lrMro, taxonomyFA));
                taxonomyNodeFA.getBattr().setName(setAttrNameForView(lrMro, taxonomyNodeFA));
                sequenceNumFA.getBattr().setName(setAttrNameForView(lrMro, sequenceNumFA));

                formatAttrList.add(taxonomyFA);
                formatAttrList.add(taxonomyNodeFA);
                formatAttrList.add(sequenceNumFA);
                String headerStr = taxonomyFA.getName() + "," + taxonomyNodeFA.getName() + "," + sequenceNumFA.getName();
                if (joinColMap != null) {
                    // The header order is the file's column order. The layout mappings built below
                    // and each data line must follow this same order: name, node, sequence, then
                    // the join columns.
                    Iterator<String> iterJ = joinColMap.keySet().iterator();
                    int i = 1;
                    while (iterJ.hasNext()) {
                        String parentJoinFname = iterJ.next();
                        String childJoinFname = joinColMap.get(parentJoinFname);
                        BformatAttr childFA = fmtAttrManager.getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(childJoinFname));
                        childFA.getBattr().setName(setAttrNameForView(lrMro, childFA));
                        formatAttrList.add(childFA);
                        headerStr += "," + childFA.getName();
                        // Records each join column's header position (keys "1", "2", …) against
                        // its parent field name, so data lines can fill the join values in header
                        // order. With two join columns the map holds "1" and "2".
                        joinChildOrderMap.put(i + "", parentJoinFname);
                        childPriKeyNames.add(childFA.getName());
                        i++;
                    }
                }
                pWriter.println(headerStr);

                DsnFacade dsnFacade = DsnFacade.getNewInstance();

                Iterator<CustomProductSequenceObject> iter = customProductSequenceList.iterator();
                while (iter.hasNext()) {
                    CustomProductSequenceObject cpso = iter.next();
                    String productPk1Value = cpso.getProductPk1Value();
                    String productPk2Value = cpso.getProductPk2Value();
                    String productPk3Value = cpso.getProductPk3Value();
                    String productPk4Value = cpso.getProductPk4Value();
                    String productPk5Value = cpso.getProductPk5Value();
                    CustomRepositoryItem thisCri = cpso.getCustomRepositoryItem();
                    long sequenceNum = cpso.getSequenceNum();

                    // fill in taxonomyName, nodeValue, sequenceNum
                    String aLine = taxonomyName + "," + nodeValue + "," + sequenceNum;

                    // Primary key parts are keyed by position 1 to 5. Null parts are left out of
                    // the map rather than stored as null.
                    HashMap<Long, String> priKeysMap = new HashMap<Long, String>();
                    if (productPk1Value != null)
                        priKeysMap.put(new Long(1L), productPk1Value);
                    if (productPk2Value != null)
                        priKeysMap.put(new Long(2L), productPk2Value);
                    if (productPk3Value != null)
                        priKeysMap.put(new Long(3L), productPk3Value);
                    if (productPk4Value != null)
                        priKeysMap.put(new Long(4L), productPk4Value);
                    if (productPk5Value != null)
                        priKeysMap.put(new Long(5L), productPk5Value);
                    // The returned map is keyed by parent field name, which is what
                    // joinChildOrderMap holds.
                    parentJoinValues = retrieveParentJoinValues(joinColMap, priKeysMap, sysMro, bsession, thisCri);
                    // parentJoinValues key is 'parent field name'
                    if (joinColMap != null) {
                        for (int j = 1; j <= joinColMap.size(); j++) {
                            String parentJoinFname = joinChildOrderMap.get(j + "");
                            String parentValue = parentJoinValues.get(parentJoinFname);
                            aLine += "," + parentValue;
                        }
                    }
                    // create a line, save into file
                    // fill join columns[in correct order], according to mapping of 'Parent'
                    pWriter.println(aLine);
                } // ... while

                // The writer is closed here so all buffered lines reach the file before the DSN
                // tables are loaded from it. Closing again in the finally block has no further
                // effect.
                pWriter.close();

                // Unsaved objects get temporary negative ids (-1, -2, …), and layout order numbers
                // start at 1. With no join columns the three fixed columns take ids -1 to -3 and
                // order 1 to 3, and the file definition takes -4.
                int id = -1;
                int orderNum = 1;
                List<BfileLayoutMapping> fileLayoutMappingList = new ArrayList<BfileLayoutMapping>();
                fileLayoutMappingList.add(setupFileLayoutMapping(taxonomyFA, orderNum++, id--));
                fileLayoutMappingList.add(setupFileLayoutMapping(taxonomyNodeFA, orderNum++, id--));
                fileLayoutMappingList.add(setupFileLayoutMapping(sequenceNumFA, orderNum++, id--));
                if (joinColMap != null) {
                    // This walks the same unchanged map as the header loop, so it yields the join
                    // columns in the same order and their order numbers match the CSV columns.
                    Iterator<String> iterJ = joinColMap.keySet().iterator();
                    while (iterJ.hasNext()) {
                        String parentJoinFname = iterJ.next();
                        String childJoinFname = joinColMap.get(parentJoinFname);
                        BformatAttr childFA = fmtAttrManager.getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(childJoinFname));
                        fileLayoutMappingList.add(setupFileLayoutMapping(childFA, orderNum++, id--));
                    }
                }

                BfileDefinition fileDef = new BfileDefinition();
                fileDef.setFileDefinitionId(new Long(id--));
                fileDef.setDeleteAfterSyncInd(new Long(1));
                fileDef.setFieldDelimiter(",");
                // The first row is the header, so reading starts at row 2.
                fileDef.setFirstRowHeaderInd(new Long(1));
                fileDef.setFormatTypeCode("Delimited");
                fileDef.setIgnoreWhiteSpaceInd(new Long(1));
                // This generated name is also used for the DSN and the view.
                fileDef.setName("FileDef" + System.currentTimeMillis()); // system-generated
                fileDef.setRecordDelimiter("\n");
                fileDef.setStartRow(new Long(2));
                fileDef.setTextQualifier("\"");
                fileDef = dsnFacade.storeFileDefinition(fileDef, fileLayoutMappingList, bsession);

                BrmtDsn rmtDsn = new BrmtDsn();
                rmtDsn.setName(fileDef.getName());
                rmtDsn.setDsnTypeCode("File");
                rmtDsn.setBfileDefinition(fileDef);
                rmtDsn.setFileName(newFileName);
                rmtDsn.setServerFileInd(Long.valueOf("1"));
                rmtDsn.setDeleteAfterSyncInd(new Long(1));
                rmtDsn = dsnFacade.storeDsn(rmtDsn, bsession);

                Bview mapping = new Bview();
                mapping.setName(fileDef.getName()); // use File Definition name
                mapping.setBmasterRepository(lrMro.getMasterRepository());
                mapping.setValidInd(new Long(1));
                mapping.setWhereClause("");
                mapping.setWhereComment("");
                mapping.setPrimaryViewInd(new Long(1));
                mapping.setAddItemsInd(new Long(1));
                // The view only adds items. Existing items are neither updated nor deleted by this
                // load.
                mapping.setDeleteItemsInd(new Long(0));
                mapping.setUpdateItemsInd(new Long(0));
                mapping.setDeleteAfterSyncInd(new Long(1));

                List<BrmtDsn> dsnList = new ArrayList<BrmtDsn>();
                dsnList.add(rmtDsn);
                List<BpltRmtTable> pltRmtTableList = dsnFacade.getDsnSourceListLite(dsnList, bsession);
                ArrayList<BpltRmtTable> tablesToLoadList = new ArrayList<BpltRmtTable>();
                tablesToLoadList.addAll(pltRmtTableList);
                dsnFacade.loadDsnTables(tablesToLoadList, bsession);
                // Only the first source table of the new DSN is mapped. The column list covers
                // just the attributes written to the CSV.
                List<BviewColumn> viewColumnList = dsnFacade.getViewColumnList(formatAttrList, pltRmtTableList.get(0), bsession);
                Iterator<BviewColumn> iterV = viewColumnList.iterator();
                while (iterV.hasNext()) {
                    BviewColumn viewColumn = iterV.next();
                    BformatAttr formatAttr = viewColumn.getBformatAttr();
                    // make sure Format Attribute for Names are 'marked' in the view
                    if (formatAttr.getName().equals(taxonomyFA.getName())) {
                        viewColumn.setAlternatePkeyInd(new Long(1));
                    } else if (formatAttr.getName().equals(taxonomyNodeFA.getName())) {
                        viewColumn.setAlternatePkeyInd(new Long(1));
                    } else {
                        if (childPriKeyNames.contains(formatAttr.getName())) {
                            viewColumn.setAlternatePkeyInd(new Long(1));
                        }
                    }
                } // ... while
                List<BsyncOptionAttr> syncOptionAttrList = new ArrayList<BsyncOptionAttr>();
                mapping = repositoryFacade.storeView(mapping, pltRmtTableList, viewColumnList, syncOptionAttrList, bsession);

                Bjob job = new Bjob();
                BmasterRepository repoVO = lrMro.getMasterRepository();
                Timestamp ts = new Timestamp(System.currentTimeMillis());

                job.setBview(mapping);
                job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
                job.setJobTypeCode(String.valueOf(1));
                job.setStatus(new Long(EPIMConstants.JOB_STATUS_NEW));
                job.setAutoExecuteInd(new Long(0));
                job.setUserId(bsession.getBuser().getUserId());
                job.setStartTime(ts);

                HashMap<String, Object> dataHash = new HashMap<String, Object>();
                dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String
                    .valueOf(2));
                dataHash.put("SYNC_CREATE_ONLY", "0");
                dataHash.put("SYNC_CUSTOM_FILE_NAME", newFileName);
                dataHash.put("SYNC_DELETE_CUSTOM_FILE", "1");

                JobXmlObj jobXmlObj = new JobXmlObj();
                jobXmlObj.setValidateAfterSyncInd(new Long(0));
                jobXmlObj.setDataHash(dataHash);
                // The job is stored with status 0, auto-execute 0 and the current time as its next
                // execution time. Its history entry starts queued with all counts at zero.
                job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));
                BjobHistory syncInHistoryVO = new BjobHistory();
                syncInHistoryVO.setJobDate(ts);
                syncInHistoryVO.setUserLogin(bsession.getBuser().getLogin());
                syncInHistoryVO.setUserId(bsession.getBuser().getUserId());
                syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_QUEUE);
                syncInHistoryVO.setNumInserts(new Long(0));
                syncInHistoryVO.setNumUpdates(new Long(0));
                syncInHistoryVO.setNumDeletes(new Long(0));
                syncInHistoryVO.setNumErrors(new Long(0));
                syncInHistoryVO.setProcessingCount(new Long(0));
                syncInHistoryVO.setTotalItems(new Long(0));
                syncInHistoryVO.setLogfile(" ");
                syncInHistoryVO.setJobTypeCode(String.valueOf(1));

                // Set the repository of the job and history
                job.setBmasterRepository(repoVO);
                syncInHistoryVO.setBmasterRepository(repoVO);

                getLogger().info("makeSyncInJob for: " + repoVO.getName());
                Bjob newJob = JobsFacade.getInstance().storeJobAndSyncInHistory(job, syncInHistoryVO, bsession);
                returnJobId = newJob.getJobId();
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, e.getMessage());
            Object[] vargs = { e.getMessage() };
            throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence", vargs, bsession);
        } finally {
            if (pWriter != null) {
                pWriter.close();
            }
        }

        getLogger().log(Level.FINE, "Exit - nodeValue: " + nodeValue);
        return returnJobId;
    }

    /**
     * Throws if the attribute is not defined for the profile, or if it is not a snapshot attribute
     * of the repository. The type text only labels the missing-attribute message.
     */
    private void checkForNullOrNotSnapshot(BformatAttr fa, MasterRepositoryObject lrMro, String type)
        throws Exception {
        if (fa == null) {
            String msg = type + " ATTRIBUTE PROBLEM: you must use the profile's Manage Enable Attributes to define this attribute for profile: "
                + lrMro.getMasterRepository().getBprofile().getName();
            getLogger().log(Level.SEVERE, msg);
            throw new Exception(msg);
        }
        // verify its snapshot indicator is 'true'
        if (!EPIMUtility.isSnapshotAttr(lrMro, fa)) {
            String name = fa.getName();
            String msg = "SNAPSHOT ATTRIBUTE PROBLEM: taxonomyNode (" + name + ") is not defined as snapshot for repository: " + lrMro.getMasterRepository().getName();
            getLogger().log(Level.SEVERE, msg);
            throw new Exception(msg);
        }
    }

    private static void createNewHierarchyItem(HashMap<String, String> joinColMap, HashMap<String, String> parentJoinValues, BformatAttr taxonomyNodeFA,
        BformatAttr sequenceNumFA, BformatAttr taxonomyFA, MasterRepositoryObject lrMro, String taxonomyName, String nodeValue, long sequenceNum,
        Bsession sysSession) throws Exception {
        CustomRepositoryItem cri = new CustomRepositoryItem();
        HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();

        // Join columns take the parent's join values
        Iterator<String> iter = joinColMap.keySet().iterator();
        while (iter.hasNext()) {
            String parentJoinFname = iter.next();
            String childJoinFname = joinColMap.get(parentJoinFname);
            String parentValue = parentJoinValues.get(parentJoinFname);
            CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(childJoinFname, parentValue);
            itemMap.put(childJoinFname, formatAttrValue);
        }
        // Setup taxonomy node, taxonomy name, sequence number
        String fName = RepositoryDataFacade.getFName(taxonomyNodeFA);
        CustomFormatAttrValue fv = new CustomFormatAttrValue(fName, nodeValue);
        itemMap.put(fName, fv);
        fName = RepositoryDataFacade.getFName(taxonomyFA);
        CustomFormatAttrValue fv2 = new CustomFormatAttrValue(fName, taxonomyName);
        itemMap.put(fName, fv2);
        fName = RepositoryDataFacade.getFName(sequenceNumFA);
        CustomFormatAttrValue fv3 = new CustomFormatAttrValue(fName, sequenceNum + "");
        itemMap.put(fName, fv3);

        // Setup 'status' value, if possible
        fName = getFmtAttrSystemName(lrMro, "Status");
        // An empty name or the bare "F_" prefix means there is no usable Status attribute, so no
        // status is set.
        if (fName != null && !fName.equals("") && !fName.equals("F_")) {
            String statusVal = getFmtAttrDefaultValue(lrMro, "Status");
            if (statusVal == null || statusVal.equals(""))
                statusVal = "Active";
            CustomFormatAttrValue fv4 = new CustomFormatAttrValue(fName, statusVal);
            itemMap.put(fName, fv4);
        }

        // Take care of default values
        // retrieve 'default value' from repository_fmt_attr_mapping,
        // OR 'default value' from b_format_attr
        if (lrMro.getRepositoryFmtAttrMappingList() != null) {
            // loop through 'repository_fmt_attr_mapping_list'
            Iterator<BrepositoryFmtAttrMapping> iter2 = lrMro.getRepositoryFmtAttrMappingList().iterator();
            while (iter2.hasNext()) {
                BrepositoryFmtAttrMapping fmtAttrMapping = iter2.next();
                BformatAttr bfa = fmtAttrMapping.getBformatAttr();
                // Builds the system field name from the attribute id, for example id 42 gives
                // "F_42".
                String sysFname = "F_" + bfa.getFormatAttrId().longValue();
                CustomFormatAttrValue aCfav = itemMap.get(sysFname);
                if (aCfav == null) {
                    // The repository mapping default wins. The attribute's column default is used
                    // only when that is null or empty. An empty result adds nothing.
                    String defVal = fmtAttrMapping.getAttrDefault();
                    if (defVal == null || defVal.equals("")) {
                        defVal = bfa.getColumnDefault();
                    }
                    if (defVal == null)
                        defVal = "";
                    if (defVal != null && defVal.length() > 0) {
                        aCfav = new CustomFormatAttrValue(sysFname, defVal);
                        itemMap.put(sysFname, aCfav);
                    }
                }
            } // ...while
        } // if (lrMro.getRepositoryFmtAttrMappingList() != null)

        // Setup 'auto generated'(1) value, if possible
        try {
            BformatAttr autoGeneratedIdMAttr = lrMro.getSequenceFmtAttr();
            // An empty value is added only when the item has no value for this attribute yet.
            if (autoGeneratedIdMAttr != null) {
                String autoGeneratedName = RepositoryDataFacade.getFName(autoGeneratedIdMAttr);
                if (!itemMap.containsKey(autoGeneratedName)) {
                    fv = new CustomFormatAttrValue(autoGeneratedName, "");
                    itemMap.put(autoGeneratedName, fv);
                }
            }
        } catch (Exception e) {
        } // not a setup that uses auto-sequencing

        cri.setItemMap(itemMap);
        cri.setRepositoryId(lrMro.getMasterRepository().getMasterRepositoryId());
        getNewInstance().storeItem(cri, false, true, null, sysSession);
    }

    /**
     * Takes the profile from the first attribute mapping only. Returns null when there are no
     * mappings or that attribute has no profile.
     */
    private static Long findProfileId(MasterRepositoryObject mro) throws Exception {
        Long id = null;
        if (mro.getRepositoryFmtAttrMappingList() != null && mro.getRepositoryFmtAttrMappingList().size() > 0) {
            BrepositoryFmtAttrMapping fmtAttrMapping = mro.getRepositoryFmtAttrMappingList().get(0);
            BformatAttr bfa = fmtAttrMapping.getBformatAttr();
            if (bfa != null && bfa.getBprofile() != null) {
                id = bfa.getBprofile().getProfileId();
            }
        }
        return id;
    }

    /**
     * Adds one equality criterion per join column, using the parent's value for the child field.
     * It then adds the old node value and the taxonomy name when their attribute names are given.
     * parentJoinValues must not be null when joinColMap is not null.
     */
    private static ArrayList<SearchCriteria> constructSearchCriteriaList(HashMap<String, String> joinColMap, HashMap<String, String> parentJoinValues,
        String taxonomyNodeAttrName, String oldNodeValue, String taxonomyAttrName, String taxonomyName) throws Exception {
        ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
        if (joinColMap != null) {
            Iterator<String> iter = joinColMap.keySet().iterator();
            while (iter.hasNext()) {
                String parentJoinFname = iter.next();
                String childJoinFname = joinColMap.get(parentJoinFname);
                String parentValue = parentJoinValues.get(parentJoinFname);
                SearchCriteria sCri = new SearchCriteria(childJoinFname, "=", parentValue);
                searchCriteria.add(sCri);
            }
        }
        if (taxonomyNodeAttrName != null) {
            SearchCriteria sCri = new SearchCriteria(taxonomyNodeAttrName, "=", oldNodeValue);
            searchCriteria.add(sCri);
        }
        if (taxonomyAttrName != null) {
            SearchCriteria sCri = new SearchCriteria(taxonomyAttrName, "=", taxonomyName);
            searchCriteria.add(sCri);
        }
        return searchCriteria;
    }

        private static ArrayList<SearchCriteria> constructSearchCriteriaList(boolean usePKEYValue, String productPk1Value,
                  String productPk2Value,
                  String productPk3Value, String productPk4Value,
                  String productPk5Value,
                  String taxonomyNodeAttrName,
                  String oldNodeValue,
                  String taxonomyAttrName,
                  String taxonomyName,
                  String productIdAttrName,
                  String productIdValue)
                  throws Exception {
            ArrayList<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
            // With usePKEYValue, only non-null key values become criteria, in PK_COL_1 to PK_COL_5
            // order, and the product id pair is ignored. Otherwise the product id criterion is
            // added only when both its name and value are non-null.
            if (usePKEYValue) {
                if (productPk1Value != null) {
                    // First. Set the search criteria
                    SearchCriteria sCri = new SearchCriteria("PK_COL_1", "=", productPk1Value);

                    searchCriteria.add(sCri);
                }

                if (productPk2Value != null) {
                    // First. Set the search criteria
                    SearchCriteria sCri = new SearchCriteria("PK_COL_2", "=", productPk2Value);

                    searchCriteria.add(sCri);
                }

                if (productPk3Value != null) {
                    // First. Set the search criteria
                    SearchCriteria sCri = new SearchCriteria("PK_COL_3", "=", productPk3Value);

                    searchCriteria.add(sCri);
                }

                if (productPk4Value != null) {
                    // First. Set the search criteria
                    SearchCriteria sCri = new SearchCriteria("PK_COL_4", "=", productPk4Value);

                    searchCriteria.add(sCri);
                }

                if (productPk5Value != null) {
                    // First. Set the search criteria
                    SearchCriteria sCri = new SearchCriteria("PK_COL_5", "=", productPk5Value);

                    searchCriteria.add(sCri);
                }
            } else if ((productIdAttrName != null) && (productIdValue != null)) {
                // First. Set the search criteria
                SearchCriteria sCri = new SearchCriteria(productIdAttrName, "=", productIdValue);

                searchCriteria.add(sCri);
            }
            // The two taxonomy criteria are added whenever their attribute name is set, even if
            // the matching value is null. All-null input gives an empty list.
            if (taxonomyNodeAttrName != null) {
                // First. Set the search criteria
                SearchCriteria sCri = new SearchCriteria(taxonomyNodeAttrName, "=", oldNodeValue);

                searchCriteria.add(sCri);
            }

            if (taxonomyAttrName != null) {
                // First. Set the search criteria
                SearchCriteria sCri = new SearchCriteria(taxonomyAttrName, "=", taxonomyName);

                searchCriteria.add(sCri);
            }

            return searchCriteria;
        }

        private static HashMap<String, String> retrieveParentJoinValues(HashMap<String, String> joinColMap, HashMap<Long,
                                                                                                                   String> priKeysMap,
                                                                        MasterRepositoryObject sysMro,
                                                                        Bsession bsession,
                                                                        CustomRepositoryItem thisCri)
                                                                        throws Exception {

            HashMap<String, String> parentJoinValues = new HashMap<String, String>();
            CustomRepositoryItem originalCri = null;

            // A supplied item is used as is, which avoids a fetch; otherwise the item is loaded by
            // its primary keys under sysMro.
            if (thisCri != null) {
                originalCri = thisCri;
            } else {
                originalCri = rdf.getItem(priKeysMap, sysMro, bsession);
            }

            if (originalCri != null) {
                Iterator<String> iter = joinColMap.keySet().iterator();
                while (iter.hasNext()) {
                    String parentColFname = iter.next();

                    // Find the CustomFormatAttrValue for this format
                    // Attribute system name
                    CustomFormatAttrValue cfav = originalCri.getItemMap().get(parentColFname);
                    if (cfav != null) {
                        // Add it to the hashMap
                        parentJoinValues.put(parentColFname, cfav.getValue());
                    }

                }
            }

            return parentJoinValues;
        }

        private static String setAttrNameForView(MasterRepositoryObject lrMro, BformatAttr childFA) throws Exception {
            String retValue = "";
            // A null lrMro gives "". Otherwise lrMro must hold a mapping for childFA's format
            // attribute id.
            if (lrMro != null) {
                HashMap<Long, BrepositoryFmtAttrMapping> rfamHash = lrMro.getBrepositoryFmtAttrMappingHash();
                BrepositoryFmtAttrMapping rfam = rfamHash.get(childFA.getFormatAttrId());
                retValue = rfam.getBformatAttr().getBattr().getName();
            }
            return retValue;

        }

        private static String getFmtAttrSystemName(MasterRepositoryObject mro, String name) throws Exception {
            String fName = "F_";

            if (mro.getRepositoryFmtAttrMappingList() != null && mro.getRepositoryFmtAttrMappingList().size() > 0) {
                Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
                while (iter.hasNext()) {
                    BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
                    BformatAttr bfa = fmtAttrMapping.getBformatAttr();
                    if (bfa.getName() != null) {
                        if (bfa.getName().equalsIgnoreCase(name)) {
                            // A matching attribute with format attribute id 42 gives "F_42". When
                            // nothing matches, or the mapping list is null or empty, the bare "F_"
                            // is returned.
                            fName = fName + bfa.getFormatAttrId().intValue();
                            break;
                        }
                    }
                }
            }

            return fName;
        }

        private static String getFmtAttrDefaultValue(MasterRepositoryObject mro, String name) throws Exception {
            String defVal = "";

            if (mro.getRepositoryFmtAttrMappingList() != null && mro.getRepositoryFmtAttrMappingList().size() > 0) {
                Iterator<BrepositoryFmtAttrMapping> iter = mro.getRepositoryFmtAttrMappingList().iterator();
                while (iter.hasNext()) {
                    BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
                    BformatAttr bfa = fmtAttrMapping.getBformatAttr();
                    if (bfa.getName() != null) {
                        if (bfa.getName().equalsIgnoreCase(name)) {
                            defVal = fmtAttrMapping.getAttrDefault();
                            // The repository mapping default wins; a null or empty one falls back
                            // to the attribute's column default. The result is never null and is
                            // "" when no attribute matches.
                            if ((defVal == null) || (defVal.equals(""))) {
                                defVal = bfa.getColumnDefault();
                            }
                            if (defVal == null) {
                                defVal = "";
                            }
                            break;
                        }
                    }
                }
            }

            return defVal;
        }

        private static BfileLayoutMapping setupFileLayoutMapping(BformatAttr thisFA,
                                                                 int seqNum, int id) throws Exception {
            BfileLayoutMapping flm = new BfileLayoutMapping();
            flm.setFileLayoutMappingId(new Long(id));
            flm.setBattr(thisFA.getBattr());
            // seqNum becomes the column position, and the attribute name serves as both the layout
            // name and the source column name.
            flm.setColumnPosition(new Long(seqNum));
            flm.setName(thisFA.getName());
            flm.setSourceColumnName(thisFA.getName());
            return flm;
        }

        private void publishItemTopicMsg(MasterRepositoryObject masterRepObj, int action, ArrayList<CustomRepositoryItem> currentItemList, Bsession bsession) throws Exception {
            if (!envMgr.isAmpqItemTopicMsgEnabled())
                return;
                
            // Only actions 0 and 1 produce a message. A disabled feature, any other action, or a
            // null or empty list returns without publishing.
            if (action != 0 && action != 1) {
                // do not produce message
                return;
            }
            if (currentItemList == null || currentItemList.size() <=0)
                return;    
            CustomRepositoryItem currentItem = null;
               
            // Publishing happens only for repositories named in the configured map, or for all of
            // them when the "allrepositories" key is present.
            if (envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories") != null || envMgr.getAmpqItemStoreTopicMsgRepoNameMap().get(masterRepObj.getMasterRepository().getName()) != null) {
                getLogger().info("Before Trigger AMQP Item Topic Message for" + masterRepObj.getMasterRepository().getName());
                try {
                     // The routing key is the prefix, then the repository id, a dot and the
                     // action. For example, repository 17 with action 1 gives the prefix followed
                     // by "17.1".
                     String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX + masterRepObj.getMasterRepository().getRepositoryId().toString() 
                              +  "." + action;
                     RecordMsgTopObj messageObj = new RecordMsgTopObj(masterRepObj.getMasterRepository().getName(), masterRepObj.getMasterRepository().getRepositoryId().toString(), String.valueOf(action));                
                     Iterator<CustomRepositoryItem> iterator = currentItemList.iterator();
                     while (iterator.hasNext()) {
                        currentItem = iterator.next();
                        if (currentItem != null) {
                              if (envMgr.isAmpqItemStoreTopicMsgIncludeDataInd()) {
                                 // The detail is added to the message before its state and audit
                                 // fields are filled. An error in that block is only logged, and
                                 // the item is still sent with whatever fields were already set.
                                 RecordMsgDetailObj msgDetailObj = new RecordMsgDetailObj(currentItem.getItemId().toString(), currentItem.getAttrData());
                                 messageObj.getItemList().add(msgDetailObj);
                                 //set other attribute values
                                 try {
                                    if (currentItem.getRecordState() != null)
                                       msgDetailObj.setRecordState(currentItem.getRecordState().toString());
                                    if (currentItem.getProductionState() != null)
                                       msgDetailObj.setProductionState(currentItem.getProductionState().toString());
                                    if (currentItem.getWorkflowState() != null)
                                       msgDetailObj.setWorkflowState(currentItem.getWorkflowState().toString());
                                    msgDetailObj.setGlobalInd(String.valueOf(currentItem.getGlobalInd()));
                                    msgDetailObj.setCreatedBy(String.valueOf(currentItem.getCreatedBy()));
                                    if (currentItem.getCreationDatetime() != null)
                                       msgDetailObj.setCreationDatetimeMillis(String.valueOf(currentItem.getCreationDatetime().getTime()));
                                    msgDetailObj.setAttrLastUpdateBy(String.valueOf(currentItem.getAttrLastUpdateBy()));
                                    if (currentItem.getAttrLastUpdateDatetime() != null)
                                       msgDetailObj.setAttrLastUpdateDatetimeMillis(String.valueOf(currentItem.getAttrLastUpdateDatetime().getTime()));
                                    msgDetailObj.setLastUpdateBy(String.valueOf(currentItem.getLastUpdateBy()));
                                    if (currentItem.getLastUpdateDatetime() != null)
                                       msgDetailObj.setLastUpdateDatetimeMillis(String.valueOf(currentItem.getLastUpdateDatetime().getTime()));
                                 } catch(Exception ex) {
                                    getLogger().severe(ex);
                                 }
                                 
                              } else {
                                 // Without the include-data setting, each item carries only its id
                                 // and an empty attribute data string.
                                 RecordMsgDetailObj msgDetailObj = new RecordMsgDetailObj(currentItem.getItemId().toString(), "");                     
                                 messageObj.getItemList().add(msgDetailObj);
                              }
                        }
                     }
                     // All items in the list go out together in one JSON message on one routing
                     // key.
                     Gson gson = new Gson();
                     String jsonStrMsg = gson.toJson(messageObj);
                     getLogger().info("Trigger -- publishItemTopicMessage  for" + masterRepObj.getMasterRepository().getName() + " routingKey = " + routingKey + " message = " + jsonStrMsg);
                     AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);
                }
                catch (Exception amqpException) {
                     getLogger().severe(amqpException);
                }
                                    
            }
        }

        private static String specialAttrDefaultConversion(String defaultValue,
                                                           String dataType,
                                                           Bsession bs) {
            String rtnVal = "";

            // defaultValue must be non-null. Placeholder tokens are replaced by values from the
            // session user. A value not matched by any branch gives "" rather than the default
            // itself.
            if (defaultValue.equals("{Buser.getSecurityContextValue}")) {
                // A missing or zero security context value is treated as unset and gives "".
                if (bs.getSecurityContextValue() == null ||
                    bs.getSecurityContextValue().equals(new Long(0))) {
                    rtnVal = "";
                } else {
                    rtnVal = String.valueOf(bs.getSecurityContextValue());
                }
            } else if (defaultValue.equals("{Buser.getLogin}")) {
                rtnVal = bs.getBuser().getLogin();
            } else if (defaultValue.equals("{Buser.getDescription}")) {
                rtnVal = bs.getBuser().getDescription();
            } else if (defaultValue.equals("{Buser.getFirstName}")) {
                rtnVal = bs.getBuser().getFirstName();
            } else if (defaultValue.equals("{Buser.getLastName}")) {
                rtnVal = bs.getBuser().getLastName();
            } else if (defaultValue.equals("{Buser.getMiddleName}")) {
                rtnVal = bs.getBuser().getMiddleName();
            } else if (defaultValue.equals("{Buser.getCompanyName}")) {
                rtnVal = bs.getBuser().getCompanyName();
            } else if (defaultValue.equals("{Buser.getCompanyName}")) {
                rtnVal = bs.getBuser().getCompanyName();
            } else if (defaultValue.equals("{Buser.getCompanyName}")) {
                rtnVal = bs.getBuser().getCompanyName();
            } else if (defaultValue.equals("{TODAY}")) {
                if (dataType.equals("DATE")) {
                    String dateFormatStr =
                        envMgr.getConfig("epim.external.date.format", "MM/dd/yyyy");

                    DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
                    Date date = new Date();
                    rtnVal = dateFormat.format(date);
                } else if (dataType.equals("TIMESTAMP")) {
                    String dateFormatStr =
                        envMgr.getConfig("epim.external.timestamp.format", "MM/dd/yyyy HH:mm:ss");
                    DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
                    Date date = new Date();
                    rtnVal = dateFormat.format(date);
                }
            }

            return rtnVal;
        }

        public String getValidationMsgByItemIds(Long repoId, Long itemId, Bsession bsession) throws Exception { 
            String msg = null;
            CustomDbConnection customConnection = null;

            try {
                customConnection = new CustomDbConnection();
            
                Connection conn = customConnection.getConnection();
                
                // repoId is a Long, so only its digits reach the table name. For example,
                // repository 12 queries B_SNAP_VALIDATION_12.
                String sql = "select message from B_SNAP_VALIDATION_" + repoId + " where item_id =?";
                PreparedStatement st = conn.prepareStatement(sql);
                st.setLong(1, itemId);
                ResultSet rs = st.executeQuery();
                
                // If several rows match, the last one read is returned; when none match, the
                // result stays null.
                while (rs.next()) {
                    msg = rs.getString(1);    
                }
                
                if (rs != null) {
                    rs.close();
                }
                st.close();
                                         
            } catch (Exception e) {
                throw e;
              
            } finally {
                try {
                  // Errors while releasing the connection are ignored, so they cannot replace the
                  // query result or the exception already thrown.
                  if (customConnection != null) {
                      customConnection.closeIfLocal();
                  }
                } catch (Exception e) {}

            }
            return msg;
        }

       public Long storeProductTaxonomySequence(Bsession bsession,
                                          MasterRepositoryObject mro,
                                          BcodeSet taxonomyCodeSet,
                                          String nodeValue,
                                          List<CustomProductSequenceObject> customProductSequenceList,
                                          String oldNodeValue,
                                          long operation,
                                          int classificationType)
                  throws CatalogException {
            CustomHibernateSession chSession = null;
            getLogger().log(Level.FINE, "Enter - nodeValue: " + nodeValue);
            String errMsg = "";
            String largeSequenceListSizeStr = envMgr.getConfig("repo.reorder.largeSequenceListSizeForImportJob", "500");
            int largeSequenceListSize = 500;
            Long returnJobId = null;
            try {
                  // The Hibernate session is opened before any lookup and is released in finally
                  // only through closeIfLocal. Errors while closing are ignored.
                  chSession = new CustomHibernateSession(factory);
                  chSession.getSession();
                  MasterDetailObject mdo = null;
                  // An unparsable threshold setting keeps the default. For example, "abc" leaves
                  // 500, while "1000" raises it to 1000.
                  if (largeSequenceListSizeStr != null) {
                      try {
                          Long val = new Long(largeSequenceListSizeStr);
                          largeSequenceListSize = val.intValue();
                      } catch (Exception ex) {
                      }
                  }
                  // A null or empty list stores nothing, and the method returns null.
                  if (customProductSequenceList != null && customProductSequenceList.size() > 0) {
                      // A list longer than the configured threshold goes to an import job only
                      // when all of these hold: operation 1, old and new node equal ignoring case,
                      // and classification type 1. Only this path sets the returned job id; every
                      // other path returns null. oldNodeValue is read only after the size and
                      // operation tests pass, so in that case it must be non-null.
                      if (customProductSequenceList.size() > largeSequenceListSize
                          && operation == 1L &&
                          oldNodeValue.equalsIgnoreCase(nodeValue)
                          && classificationType == 1) {
                          //a large reorder within the same node is handed to an import job
                          returnJobId = storeProductTaxonomySequenceImportJob(bsession,  mro, taxonomyCodeSet.getName(), nodeValue, customProductSequenceList, classificationType);
                      } else {
                          //normal handling
                          RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
                          // Repository, link and format attribute lookups run under the system
                          // user session, so they do not depend on the caller's rights. The
                          // caller's session is still passed to each item store.
                          Bsession sysSession = DataAccessHelper.getSystemUserSession();
                          MasterRepositoryObject sysMro =
                              repositoryFacade.getMasterRepository(mro.getMasterRepository().getMasterRepositoryId(),
                                                                   sysSession);
                          Long profileId = findProfileId(sysMro);
                          BlinkRelationship lr = null;
                          if (classificationType == 1) {
                              lr = rdf.isLinkedRepSetup2(sysMro, taxonomyCodeSet.getName(), sysSession);
                           }
                          HashMap<String, String> pkNameMap =
                              rdf.findPkAttrNames(sysMro, lr, taxonomyCodeSet.getName(), true, rdf.FIND_PK_ATTR_NAME_ALL,
                                                  sysSession);
                          BformatAttr taxonomyNodeFA =
                              fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
                          BformatAttr sequenceNumFA =
                              fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);
                          BformatAttr priKey1FA = RepositoryDataFacade.findPkFmtAttr(sysMro, 1);
                          HashMap<String, String> joinColMap = null;
                          BformatAttr taxonomyFA = null;
                          BformatAttr productIdFA = null;
                          MasterRepositoryObject lrMro = null;
                          // For a linked classification, the profile and attributes are resolved
                          // again against the child linked repository. This replaces the values
                          // found from the main repository's profile above, and the reassigned
                          // profileId is what each item store receives.
                          if (classificationType == 1) {
                              joinColMap = RepositoryDataFacade.retrieveJoinCols(lr, bsession);
                              Long mrId = rdf.getChildLinkRepId(lr, bsession);
                              lrMro = repositoryFacade.getMasterRepository(mrId, sysSession);
                              profileId = findProfileId(lrMro);
                              mdo = repositoryFacade.getMasterDetail(lrMro.getMasterRepository().getRepositoryId(), sysSession);
                              taxonomyNodeFA =
                                  fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);
                              taxonomyFA =
                                  fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId);
                              productIdFA =
                                  fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId);
                              sequenceNumFA =
                                  fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);
                              // Each attribute resolved from the linked profile is checked before
                              // any item is stored; the label names which one is being checked.
                              checkForNullOrNotSnapshot(taxonomyNodeFA, lrMro, "Hierarchy Node");
                              checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
                              checkForNullOrNotSnapshot(taxonomyFA, lrMro, "Hierarchy Name");
                              checkForNullOrNotSnapshot(productIdFA, lrMro, "ProductID");
                          } else {
                              //get the taxonomy node formatAttr for the code set
                              ProfileFacade.getNewInstance();
                              taxonomyNodeFA =
                                      RepositoryDataFacade.findTaxonomyFmtAttr(sysMro, taxonomyCodeSet.getCodeSetId());
                              //check permission
                              HashMap<Long, AttrSecurityObject> attrSecurityMap =
                                  SecurityFacade.getInstance().getAttrSecurityMap(mro.getMasterRepository().getMasterRepositoryId(), 0,
                                                                        bsession);
                              // The write check runs only when the caller has attribute security
                              // entries; a null or empty map skips it. When entries exist, one is
                              // expected for the taxonomy node attribute.
                              if (attrSecurityMap != null && attrSecurityMap.size() > 0) {

                                  AttrSecurityObject attrSecurityObject = attrSecurityMap.get(
                                      taxonomyNodeFA.getFormatAttrId());

                                  boolean canEdit = attrSecurityObject.getCanWrite();

                                  if (!canEdit) {
                                      getLogger().log(Level.SEVERE,
                                                      "User does not have the permission to perform this operation");

                                      throw new CatalogException("repositoryData.facade",
                                                                 "repository.data.facade.error.noEditPermission",
                                                                 null, bsession);

                                  }
                              }

                              mdo = repositoryFacade.getMasterDetail(mro.getMasterRepository().getRepositoryId(), sysSession);
                          }

                          // The lookups above are done once and reused for every item in the list.
                          Iterator<CustomProductSequenceObject> iter = customProductSequenceList.iterator();
                          while (iter.hasNext()) {
                              CustomProductSequenceObject cpso = iter.next();
                              String productPk1Value = cpso.getProductPk1Value();
                              String productPk2Value = cpso.getProductPk2Value();
                              String productPk3Value = cpso.getProductPk3Value();
                              String productPk4Value = cpso.getProductPk4Value();
                              String productPk5Value = cpso.getProductPk5Value();
                              CustomRepositoryItem thisCri = cpso.getCustomRepositoryItem();
                              long sequenceNum = cpso.getSequenceNum();
                              try {
                                  storeProductTaxonomySequence(bsession, mro, taxonomyCodeSet, nodeValue, productPk1Value,
                                                               productPk2Value, productPk3Value, productPk4Value,
                                                               productPk5Value,
                                                               sequenceNum, oldNodeValue, operation, classificationType,
                                                               sysSession, sysMro, profileId, lr, pkNameMap,
                                                               taxonomyNodeFA, sequenceNumFA,
                                                               taxonomyFA, productIdFA, priKey1FA, lrMro, joinColMap,
                                                               thisCri, mdo);
                              } catch (Exception ex) {

                                  // A failing item does not stop the loop. Its message is
                                  // appended, and all collected messages are raised together once
                                  // every item has been tried.
                                  errMsg += ex.getMessage();

                              }
                         }
                    }
                }
                  if (errMsg != null && errMsg.length() > 0) {
                      getLogger().log(Level.SEVERE, errMsg);

                      Object[] vargs = { errMsg };

                      throw new CatalogException("repositoryData.facade",
                                                 "repository.data.facade.error.storeProductTaxonomySequence",
                                                 vargs, bsession);
                  }
              } catch (Exception e) {

                  getLogger().log(Level.SEVERE, e.getMessage());

                  Object[] vargs = { e.getMessage() };

                    // Every failure is rewrapped here under the storeProductTaxonomySequence
                    // message key, with the caught message as its argument. This includes the
                    // permission CatalogException and the error built from collected per-item
                    // messages.
                    throw new CatalogException("repositoryData.facade",
                                               "repository.data.facade.error.storeProductTaxonomySequence",
                                               vargs, bsession);
             } finally {

                  try {
                      if (chSession != null) {
                          chSession.closeIfLocal();
                      }
                  } catch (Exception e) {
                  }

             }

            getLogger().log(Level.FINE, "Exit - nodeValue: " + nodeValue);
            return returnJobId;
        }

	// classificationType 1 is a hierarchy; operation 1 = update, 2 = assign, 3 = delete/unassign, 4 = reassign.
	public void storeProductTaxonomySequence(Bsession bsession, MasterRepositoryObject mro, BcodeSet taxonomyCodeSet,
			String nodeValue, String productPk1Value, String productPk2Value, String productPk3Value, String productPk4Value, String productPk5Value,
			long sequenceNum, String oldNodeValue, long operation, int classificationType, Bsession sysSession, 
			MasterRepositoryObject sysMro, Long profileId, BlinkRelationship lr, HashMap<String, String> pkNameMap,
			BformatAttr taxonomyNodeFA, BformatAttr sequenceNumFA, BformatAttr taxonomyFA, BformatAttr productIdFA,
			BformatAttr priKey1FA, MasterRepositoryObject lrMro, HashMap<String, String> joinColMap,
			CustomRepositoryItem thisCri, MasterDetailObject mdo
			) throws CatalogException	{

		CustomRepositoryItem cri = null;
		boolean doUpdate = false;
		CustomDbConnection customConnection = null;
		
		try {
			getLogger().log(Level.FINE, "Enter");

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			getLogger().log(Level.FINE, "Enter - nodeValue: " + nodeValue);
			// Keys are the positions 1 to 5. A null key value is left out, so the map can have
			// gaps, or be empty when all five are null.
			HashMap<Long, String> priKeysMap = new HashMap<Long, String>();
			if (productPk1Value != null)
				priKeysMap.put(new Long(1), productPk1Value);
			if (productPk2Value != null)
				priKeysMap.put(new Long(2), productPk2Value);
			if (productPk3Value != null)
				priKeysMap.put(new Long(3), productPk3Value);
			if (productPk4Value != null)
				priKeysMap.put(new Long(4), productPk4Value);
			if (productPk5Value != null)
				priKeysMap.put(new Long(5), productPk5Value);

			if (classificationType == 1) {

				// Join values from the product's primary keys are resolved once and used by every
				// hierarchy operation below.
				HashMap<String, String> parentJoinValues = retrieveParentJoinValues(joinColMap, priKeysMap,
																					sysMro, bsession, thisCri );

				if (operation == 1) {
					// Look up the item at its old node in the taxonomy

					ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(joinColMap,
							parentJoinValues, RepositoryDataFacade.getFName(taxonomyNodeFA),
							oldNodeValue, RepositoryDataFacade.getFName(taxonomyFA), taxonomyCodeSet.getName());
					// The item is looked up at oldNodeValue, because nodeValue holds the target
					// node for the move.
					cri = rdf.getSnapshotItem(searchCriteria, mdo, lrMro, sysSession);

					if (cri == null) {
						String str = "Item Not found to Update: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue
								+ " pk1Value = " + productPk1Value
								+ ", pk2Value = " + productPk2Value
								+ ", pk3Value = " + productPk3Value
								+ ", oldNodeValue = " + oldNodeValue;
						getLogger().log(Level.SEVERE, str);
							
						Object vargs[] = new Object[1];
						vargs[0] = str;
						throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);
					}

					cri.setFormatAttrHash(mdo.getFormatAttrMap());

					doUpdate = true;

				} else if (operation == 3) {
					// Without a node value, every item on the taxonomy is deleted
	
					if (nodeValue == null || nodeValue.length() == 0) {
						ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(null, null,
								RepositoryDataFacade.getFName(taxonomyFA), taxonomyCodeSet.getName(), null, null);
						ArrayList<CustomRepositoryItem> criList = rdf.getSnapshotItems(searchCriteria, lrMro, sysSession);
	
						// An empty result is an error, not a no-op.
						if (criList == null || criList.size() <= 0) {
							String str = "Items Not found to Delete: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue;
							getLogger().log(Level.SEVERE, str);
								
							Object vargs[] = new Object[1];
							vargs[0] = str;
							throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);
						}
	
						Iterator<CustomRepositoryItem> crIter = criList.iterator();
						while (crIter.hasNext()) {
							CustomRepositoryItem cr = crIter.next();
							// Each item is deleted on its own under the system session. A failure
							// part-way leaves the earlier items deleted.
							getNewInstance().deleteItem(cr, sysSession);
						}
	
					} else {
						// Get one item on a hierarchy
						ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(joinColMap,
								parentJoinValues, RepositoryDataFacade.getFName(taxonomyNodeFA),
								nodeValue, RepositoryDataFacade.getFName(taxonomyFA), taxonomyCodeSet.getName());
						cri = rdf.getSnapshotItem(searchCriteria, lrMro, sysSession);
						if (cri == null) {
							String str = "Item Not found to Delete: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue
									+ " pk1Value = " + productPk1Value
									+ ", pk2Value = " + productPk2Value
									+ ", pk3Value = " + productPk3Value
									+ ", oldNodeValue = " + oldNodeValue;
							getLogger().log(Level.SEVERE, str);
								
							Object vargs[] = new Object[1];
							vargs[0] = str;
							throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);
						}
	
						getNewInstance().deleteItem(cri, sysSession);
	
					}

				} else if (operation == 2) {

					//
					// Check the type of the node. If it is a navigation node then
					// item assignments are not allowed.
					//
					ProfileFacade pf = ProfileFacade.getInstance();
					BcodeSet nodeCs = taxonomyCodeSet; // Same codeset as taxonomy
					// The node is looked up in the taxonomy's own code set. When no detail row is
					// found, the assignment is allowed.
					BcodeSetDetail nodeCsd = pf.getCodeSetDetail(nodeCs.getCodeSetId(), nodeValue, bsession);

					if ((nodeCsd != null) && (nodeCsd.getNavigationElementInd() != null
												&& nodeCsd.getNavigationElementInd().intValue() == 1)) {
						String str = "Cannot assign to this node: " + nodeValue;
						getLogger().log(Level.SEVERE, str);

						Object vargs[] = new Object[1];
						vargs[0] = str;
						throw new CatalogException("repositoryData.facade", "repository.data.facade.error.assignToNode", vargs, bsession);
					}
					// Check if item already exist
					ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(joinColMap,
																				parentJoinValues,
																				RepositoryDataFacade.getFName(taxonomyNodeFA),
																				nodeValue, RepositoryDataFacade.getFName(taxonomyFA),
																				taxonomyCodeSet.getName());
					// An assignment that already exists on this node fails as a duplicate instead
					// of being created twice.
					CustomRepositoryItem existingCri = rdf.getSnapshotItem(searchCriteria, mdo, lrMro, sysSession);
					if (existingCri != null) {
						String str = "Duplicate Item: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue
								+ " pk1Value = " + productPk1Value
								+ ", pk2Value = " + productPk2Value
								+ ", pk3Value = " + productPk3Value
								+ ", oldNodeValue = " + oldNodeValue;
						getLogger().log(Level.SEVERE, str);
								
						Object vargs[] = new Object[1];
						vargs[0] = str;
						throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem.duplicateItem", vargs, bsession);
					}
	
					createNewHierarchyItem(joinColMap, parentJoinValues, taxonomyNodeFA,
											sequenceNumFA, taxonomyFA, lrMro, taxonomyCodeSet.getName(),
											nodeValue, sequenceNum, sysSession);

				} else if (operation == 4) {
					// Update the item if it is already on the node, otherwise create it
					
					ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(joinColMap,
							parentJoinValues, RepositoryDataFacade.getFName(taxonomyNodeFA),
							nodeValue, RepositoryDataFacade.getFName(taxonomyFA), taxonomyCodeSet.getName());
					// Operation 4 updates the item when it is already on the node and creates it
					// otherwise, so it never fails as a duplicate.
					cri = rdf.getSnapshotItem(searchCriteria, mdo, lrMro, sysSession);
					
					if (cri != null) {
						cri.setFormatAttrHash(mdo.getFormatAttrMap());
						doUpdate = true;
					} else {
						createNewHierarchyItem(joinColMap, parentJoinValues, taxonomyNodeFA,
								sequenceNumFA, taxonomyFA, lrMro, taxonomyCodeSet.getName(),
								nodeValue, sequenceNum, sysSession);
					}
				}

			}	// end Hierarchy

			else if (operation == 1 ||
					operation == 2) {

				// Verify the integrity of specific format Attributes
				checkForNullOrNotSnapshot(taxonomyNodeFA, sysMro, "Hierarchy Node");
				checkForNullOrNotSnapshot(sequenceNumFA, sysMro, "Sequence");

				// An item passed in by the caller is used as is, and no lookup by primary key
				// takes place.
				if (thisCri == null) {
					cri = rdf.getItem(priKeysMap, sysMro, bsession);					
				} else {
					cri = thisCri;
				}
				if (cri == null) {
					String str = "Item Not found to Update: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue
							+ " pk1Value = " + productPk1Value
							+ ", pk2Value = " + productPk2Value
							+ ", pk3Value = " + productPk3Value
							+ ", oldNodeValue = " + oldNodeValue;
					getLogger().log(Level.SEVERE, str);
						
					Object vargs[] = new Object[1];
					vargs[0] = str;
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence",
																							vargs, bsession);
				}

				cri.setFormatAttrHash(mdo.getFormatAttrMap());

				doUpdate = true;

			} else if (operation == 3) {
	
				// Only the node attribute is checked here, because the sequence is reset to 0
				// below.
				checkForNullOrNotSnapshot(taxonomyNodeFA, sysMro, "Hierarchy Node");
				
				if (thisCri == null) {
					cri = rdf.getItem(priKeysMap, sysMro, bsession);					
				} else {
					cri = thisCri;
				}
				if (cri == null) {
					String str = "Item Not found to Update: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue
							+ " pk1Value = " + productPk1Value
							+ ", pk2Value = " + productPk2Value
							+ ", pk3Value = " + productPk3Value
							+ ", oldNodeValue = " + oldNodeValue;
					getLogger().log(Level.SEVERE, str);
						
					Object vargs[] = new Object[1];
					vargs[0] = str;
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence",
																							vargs, bsession);
				}

				cri.setFormatAttrHash(mdo.getFormatAttrMap());

				// Unassigning clears the node to an empty string and the sequence to 0, which is
				// written as "0".
				nodeValue = "";
				sequenceNum = 0;

				doUpdate = true;

			}

			// The null check guards the paths that set doUpdate but leave cri unset.
			if (doUpdate && (cri != null)) {
				cri.setCurSession(bsession);

				HashMap<String, String> formatAttrDataHash = new HashMap<String, String>();
				// Values are keyed by attribute name, unlike the "F_" id key used by the stored
				// procedure path.
				formatAttrDataHash.put(taxonomyNodeFA.getName(), nodeValue);
				formatAttrDataHash.put(sequenceNumFA.getName(), "" + sequenceNum);

				// userSession is always bsession, set just above. The write runs under sysSession,
				// and the user session is restored only on the attribute-hash path below.
				Bsession userSession = cri.getCurSession();
				cri.setCurSession(sysSession);

				boolean allowTrigger = true;
				// When only the sequence changes, write it directly through the stored procedure
				if (operation == 1 &&
						oldNodeValue != null && oldNodeValue.equalsIgnoreCase(nodeValue) ) {
					
					// Only a changed node value needs the full attribute update. When the node
					// stays the same (compared ignoring case), only the sequence is written. The
					// call is skipped when the stored string already equals the new one.
					boolean updateItem = false;
					String oldValue = "";
					// The key has the form "F_" plus the sequence attribute's id, e.g. id 42 gives
					// "F_42". The same string reads the item map and goes to the stored procedure,
					// so both must use this form.
					String key = "F_" + sequenceNumFA.getFormatAttrId().intValue();
					CustomFormatAttrValue cfaValue = cri.getItemMap().get(key);
					// The sequence is compared as text, e.g. 7 gives "7". A stored "07" therefore
					// counts as different.
					String newValue = "" + sequenceNum;
					// No stored sequence value yet means the update goes ahead with an empty old
					// value.
					if (cfaValue == null) {
						updateItem = true;
					} else if (!newValue.equals(cfaValue.getValue())) {
						updateItem = true;
						oldValue = cfaValue.getValue();
					}
						
					if (updateItem) {

						CallableStatement cs = conn.prepareCall("{call epim_update_one_item_str_replace(?,?,?,?,?,?,?,?)}");
						cs.setInt(1, cri.getItemId().intValue());
						cs.setString(2, key);
						cs.setString(3, "" + newValue);
						cs.setString(4, "" + oldValue);
						cs.setInt(5, 0);
						cs.setString(6, cri.getRepositoryId().intValue() + "");
						cs.setInt(7, 1);
						cs.setInt(8, 1);
						cs.execute();
					}

				} else {
					cri.updateItemDataByFormatAttrHash(formatAttrDataHash, allowTrigger);
					cri.setCurSession(userSession);
				}
				
				// The commit runs only when an existing item was updated here. The create and
				// delete paths above leave doUpdate false and never reach this line.
				conn.commit();
			}
		}
		catch (CatalogException ce) { 
			throw ce;
		}
		catch(Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = new Object[1];
			vargs[0] = "operation=" + operation + ", taxonomyName=" + taxonomyCodeSet.getName() + ", nodeValue=" + nodeValue
					+ ", productPk1Value=" + productPk1Value;
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence",
																					vargs, e, bsession);

		} finally {
			// Close failures are swallowed so they cannot replace an exception already thrown from
			// the try block.
			try {
				if (customConnection != null) customConnection.closeIfLocal();
			} catch(Exception e) {
				// ignore
			}
		}

		getLogger().log(Level.FINE, "Exit");
	}
}
