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

public class RepositoryItemFacade extends BaseFacade
{

	private SessionFactory factory;
	
	private static final String AUDIT_COMPONENT = "repositoryData.facade";

	/**
	 * Shared instance. getNewInstance returns a separate object with its own attribute lists and
	 * maps.
	 */
	private static RepositoryItemFacade instance_ = new RepositoryItemFacade();

	private static RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
	private static RepositoryLinkFacade rlf = RepositoryLinkFacade.getNewInstance();
	private static AdminFacade adminFacade = AdminFacade.getNewInstance();
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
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
	private Hashtable<Long, ArrayList<String>> repositoryAttrNameMap = new Hashtable<Long, ArrayList<String>>();
	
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
						String thisDynFmtAttr = (String)dynIter.next();

						Iterator<BrepositoryFmtAttrMapping> iter = mdo.getRepositoryFmtAttrMappingList().iterator();

						while( iter.hasNext() == true && !found )
						{
							BrepositoryFmtAttrMapping fam = (BrepositoryFmtAttrMapping) iter.next();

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
						String thisDynFmtAttr = (String)dynIter.next();

						Iterator<BrepositoryFmtAttrMapping> iter = mdo.getRepositoryFmtAttrMappingList().iterator();

						while (iter.hasNext() == true && !found )
						{
							BrepositoryFmtAttrMapping fam = (BrepositoryFmtAttrMapping) iter.next();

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
						String thisDynFmtAttr = (String)dynIter.next();

						Iterator<BrepositoryFmtAttrMapping> iter = mdo.getRepositoryFmtAttrMappingList().iterator();

						while (iter.hasNext() == true && !found )
						{
							BrepositoryFmtAttrMapping fam = (BrepositoryFmtAttrMapping) iter.next();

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
			HashMap<Long, Object> snapshotColumnDataMap =itemSnapshotResultObj.getFormatAttrValueMap();
			
			return snapshotColumnDataMap;
		}

}
