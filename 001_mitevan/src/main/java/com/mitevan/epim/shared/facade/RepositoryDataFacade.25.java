package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomTextSearchSortObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade
{
	/**
	 * Selector passed to findPkAttrNames. The primary-key overload uses this one, and the item-ID
	 * overload without a link uses FIND_PK_ATTR_NAME_TAX_NODE.
	 */
	public int FIND_PK_ATTR_NAME_ALL = 0;
	private int FIND_PK_ATTR_NAME_TAX_NODE = 1;
		
	/**
	 *  Find the associated tax. node value for the given Item (As specified in the IDSID attributes).
	 *  The repository will be the item repository, and the user wants to find the node value associated
	 *  with this item, within the given hierarchy (specified by taxonomyName). 
	 *
	 *  There are 2 use cases. Case #1 is when there is no link relationship between the item
	 *  and the taxonomy attribute. Case #2 is when there is such a link relationship (useLink).
	 */
	
	public String getTaxonomyNodeValueForItem(  
			MasterRepositoryObject masterRepositoryObj, String taxonomyName,
			HashMap<Long,String> priKeysMap, boolean useLink, Bsession bsession) throws CatalogException
	{
		ResultSet rs = null;
		PreparedStatement st = null;		
		String nodeValue = "";

		// Null input returns null before any connection is opened. This differs from the empty
		// string returned when the query finds no row.
		if((masterRepositoryObj == null) || (taxonomyName == null))
		{
			return null;
		}
		
		CustomDbConnection customConnection = null;
		
		try
		{
			getLogger().log(Level.FINE, "Enter");

			// get db connection
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			String pk1Value = null;
			String pk2Value = null;
			String pk3Value = null;
			String pk4Value = null;
			String pk5Value = null;
			// This check runs after the connection is opened, so the throw goes through the catch
			// and finally below, and the connection is still released.
			if(priKeysMap == null)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: empty priKeysMap!");
				Object[] vargs = {nodeValue};
		        throw new CatalogException(
		        		"repositoryData.facade",  
		                "repository.data.facade.error.getItem", 
		                vargs, 
		                null);				
			}
			// The map is keyed by Long, so lookups must use Long objects; an Integer key would
			// never match. Absent keys leave that pk value null, and all five are passed on either
			// way.
			pk1Value = priKeysMap.get(new Long(1));
			pk2Value = priKeysMap.get(new Long(2));
			pk3Value = priKeysMap.get(new Long(3));
			pk4Value = priKeysMap.get(new Long(4));
			pk5Value = priKeysMap.get(new Long(5));
			String querySql = "";
			if(useLink)
			{
				// fetch the tax. node by a link subquery
				// first find the relationship between these 2 repositories that uses IDs (PKs) as the link				
				BlinkRelationship lr = isLinkedRepSetup(masterRepositoryObj, taxonomyName, bsession);
				// A missing relationship throws here, but the catch below wraps it as the cause of
				// a new exception with the "getItem" key, so callers never see this key at the top
				// level.
				if(lr == null)
				{
					String repName = "";
					// Name lookup failures are swallowed so the error message can still be built,
					// with an empty name if needed.
					try { repName = masterRepositoryObj.getMasterRepository().getName(); } catch(Exception eee){}
					String str = "ERROR using " + taxonomyName + " as Hierarchy for : " + repName;
					getLogger().log(Level.SEVERE, str);
					Object[] vargs = {str};
			        throw new CatalogException(
			        		"repositoryData.facade",  
			                "repository.data.facade.error.getTaxonomyNodeValueForItem", 
			                vargs, 
			                bsession);
				}
				logValue(Level.FINE, "taxonomy-product link relationship in use", lr.getName());
				// option to get system names for user columns
				HashMap<String,String> pkNameMap = findPkAttrNames(masterRepositoryObj, lr, 
						taxonomyName, true, FIND_PK_ATTR_NAME_ALL, bsession);	
				String linkedRepSetupName = getChildLinkRepName(lr);
				querySql = getTaxonomyNodeValueForItemItemLinkedRep(conn, masterRepositoryObj, linkedRepSetupName,
						taxonomyName, pk1Value, pk2Value, pk3Value, pk4Value, pk5Value, pkNameMap, lr, bsession);
			}
			else
			{
				// fetch the tax. node as an attribute 
				logValue(Level.FINE, "taxonomy-product link relationship NOT in use", "");
				HashMap<String,String> pkNameMap = findPkAttrNames(masterRepositoryObj, null, 
						taxonomyName, true, FIND_PK_ATTR_NAME_ALL, bsession);	
				querySql = getTaxonomyNodeValueForItemItemTaxAttr(masterRepositoryObj, taxonomyName, pk1Value, 
						pk2Value, pk3Value, pk4Value, pk5Value, pkNameMap, bsession);
			}
			getLogger().log(Level.FINE, "querySql =  " + querySql);
			st  = conn.prepareStatement( querySql );
			rs = st.executeQuery();			
			// retrieve the first value (it should be the only value!)
			if(rs.next())
			{									
				int index = 1;
				nodeValue = rs.getString(index);
			}
			// These are closed again in finally. Calling close on an already closed JDBC result
			// set or statement does nothing.
			rs.close();
			st.close();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			// nodeValue here is still "" unless the query had already assigned it before the
			// failure.
			Object[] vargs = {nodeValue};
	        throw new CatalogException(
	        		"repositoryData.facade",  
	                "repository.data.facade.error.getItem", 
	                vargs, 
	                e, bsession);
		}
		finally
		{
			// Each close has its own try so a failure closing one resource does not skip closing
			// the later ones. The connection is released last.
			try
			{
				if (rs != null)
				{
					rs.close();
				}					
			}
			catch (Exception e){ getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage()); }

			try
			{
				if (st != null)
				{
					st.close();
				}
			}
			catch (Exception e){ getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage()); }
			
			try
			{
				if(customConnection != null) customConnection.closeIfLocal();
			}
			catch (Exception e){}
		}
		
		// "Exit" is logged only on success, because the catch always rethrows.
		getLogger().log(Level.FINE, "Exit");
		return nodeValue;		
	}

	
	/**
	 *  Find the associated rep attr or tax. node values for the given Item (As specified in the item attributes).
	 * 
	 */
	public List<String> getHierarchyValueListForItem( MasterRepositoryObject masterRepositoryObj, 
			String taxonomyName, CustomRepositoryItem cri, 
			BformatAttr taxonomyFormatAttr, Bsession bsession) throws CatalogException
	{		
		// Same flow as getHierarchyValueForItem, but every matching row is returned rather than
		// only the first.
		ResultSet rs = null;
		PreparedStatement st = null;		
		String nodeValue;
		List<String> nodeValueList = new ArrayList<String>();
		CustomDbConnection customConnection = null;		

		try
		{
			getLogger().log(Level.FINE, "Enter");

			// get db connection
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			if(cri == null)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: item is null!");
				Object[] vargs = {taxonomyName};
		        throw new CatalogException(
		        		"repositoryData.facade",  
		                "getHierarchyValueForItem", 
		                vargs, 
		                null);				
			}
			String querySql = "";
			// A null format attribute selects the linked-repository query. Otherwise the value is
			// read from the item's in-memory map and no statement runs, although a connection has
			// already been opened.
			if(taxonomyFormatAttr == null)
			{	
				// fetch the tax. node by a link subquery
				// first find the relationship between these 2 repositories that uses IDs (PKs) as the link				
				BlinkRelationship lr = isLinkedRepSetup(masterRepositoryObj, taxonomyName, 
						Long.valueOf("1"), bsession);
				if(lr == null)
				{
					String repName = "";
					try { repName = masterRepositoryObj.getMasterRepository().getName(); } catch(Exception eee){}
					Object[] vargs = {taxonomyName, repName};
			        throw new CatalogException(
			        		"repositoryData.facade",  
			                "repository.data.facade.error.getTaxonomyNodeValueForItem", 
			                vargs, 
			                bsession);
				}
				logValue(Level.FINE, "taxonomy-product link relationship in use", lr.getName());
				String linkedRepSetupName = getChildLinkRepName(lr);
				querySql = getTaxonomyNodeValueForItemItemLinkedRep(conn, masterRepositoryObj, linkedRepSetupName,
						taxonomyName, cri.getItemId(), lr, bsession);

				st  = conn.prepareStatement( querySql );
				rs = st.executeQuery();			
				// retrieve the values (it should be 0 or more!)
				while(rs.next())
				{									
					int index = 1;
					nodeValue = rs.getString(index);
					nodeValueList.add(nodeValue);
				}
				rs.close();
				st.close();
			} else 
			{
				HashMap<String, CustomFormatAttrValue>  itemMap = cri.getItemMap();
				CustomFormatAttrValue cfav;
				if(itemMap != null)
				{
					// Find the tax node
					String fName = "F_" + taxonomyFormatAttr.getFormatAttrId();
					cfav = itemMap.get(fName);
					// A missing attribute adds nothing, so the list can be empty but is never
					// null.
					if(cfav != null)
					{
						nodeValue = cfav.getValue();
						nodeValueList.add(nodeValue);
					}
				}					
			}
			
			getLogger().log(Level.FINE, "Exit");
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			Object[] vargs = {taxonomyName};
	        throw new CatalogException(
	        		"repositoryData.facade",  
	                "getHierarchyValueForItem", 
	                vargs, 
	                e, bsession);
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
			catch (Exception e){}

			try
			{
				if (st != null)
				{
					st.close();
				}					
			}
			catch (Exception e){}			
				
			try
			{						
				if(customConnection != null) customConnection.closeIfLocal();
			}
			catch (Exception e){}		
			
		}
		// The returned list is never null. It is empty when no row matched or the attribute is
		// absent.
		return nodeValueList;
	}	
	/**
	 *  Find the associated rep attr or tax. node value for the given Item (As specified in the item attributes).
	 * 
	 */
	public String getHierarchyValueForItem( MasterRepositoryObject masterRepositoryObj, 
			String taxonomyName, CustomRepositoryItem cri, 
			BformatAttr taxonomyFormatAttr, Bsession bsession) throws CatalogException
	{		
		ResultSet rs = null;
		PreparedStatement st = null;		
		// Returned unchanged when no row matches or the item map lacks the attribute.
		// cfav.getValue() may also overwrite it with null.
		String nodeValue = "";
		CustomDbConnection customConnection = null;		

		try
		{
			getLogger().log(Level.FINE, "Enter");

			// get db connection
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// Checked after the connection is opened, so the throw is wrapped by the catch and the
			// connection is still released in finally.
			if(cri == null)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: item is null!");
				Object[] vargs = {nodeValue};
		        throw new CatalogException(
		        		"repositoryData.facade",  
		                "getHierarchyValueForItem", 
		                vargs, 
		                null);				
			}
			String querySql = "";
			if(taxonomyFormatAttr == null)
			{	
				// fetch the tax. node by a link subquery
				// first find the relationship between these 2 repositories that uses IDs (PKs) as the link				
				BlinkRelationship lr = isLinkedRepSetup(masterRepositoryObj, taxonomyName, bsession);
				if(lr == null)
				{
					String repName = "";
					try { repName = masterRepositoryObj.getMasterRepository().getName(); } catch(Exception eee){}
					Object[] vargs = {taxonomyName, repName};
			        throw new CatalogException(
			        		"repositoryData.facade",  
			                "repository.data.facade.error.getTaxonomyNodeValueForItem", 
			                vargs, 
			                bsession);
				}
				logValue(Level.FINE, "taxonomy-product link relationship in use", lr.getName());
				String linkedRepSetupName = getChildLinkRepName(lr);
				querySql = getTaxonomyNodeValueForItemItemLinkedRep(conn, masterRepositoryObj, linkedRepSetupName,
						taxonomyName, cri.getItemId(), lr, bsession);
				st  = conn.prepareStatement( querySql );
				rs = st.executeQuery();			
				// retrieve the first value (it should be the only value!)
				if(rs.next())
				{									
					int index = 1;
					nodeValue = rs.getString(index);
				}
				rs.close();
				st.close();
			} else 
			{
				HashMap<String, CustomFormatAttrValue>  itemMap = cri.getItemMap();
				CustomFormatAttrValue cfav;
				if(itemMap != null)
				{
					// Find the tax node
					String fName = "F_" + taxonomyFormatAttr.getFormatAttrId();
					cfav = itemMap.get(fName);
					if(cfav != null)
					{
						nodeValue = cfav.getValue();
					}
				}					
			}
			
			getLogger().log(Level.FINE, "Exit");
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			Object[] vargs = {nodeValue};
	        throw new CatalogException(
	        		"repositoryData.facade",  
	                "getHierarchyValueForItem", 
	                vargs, 
	                e, bsession);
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
			catch (Exception e){}

			try
			{
				if (st != null)
				{
					st.close();
				}					
			}
			catch (Exception e){}			
				
			try
			{						
				if(customConnection != null) customConnection.closeIfLocal();
			}
			catch (Exception e){}
		}
		return nodeValue;
	}	


	/**
	 * Same lookup as the primary-key overload, but the item is identified by its ID. Null
	 * repository or taxonomy returns null, and a null itemId throws.
	 */
	public String getTaxonomyNodeValueForItem(MasterRepositoryObject masterRepositoryObj, 
			String taxonomyName, Long itemId, boolean useLink, Bsession bsession) throws CatalogException
	{
		ResultSet rs = null;
		PreparedStatement st = null;		
		String nodeValue = "";

		if((masterRepositoryObj == null) || (taxonomyName == null))
		{
			return null;
		}
		
		CustomDbConnection customConnection = null;
		
		try
		{
			getLogger().log(Level.FINE, "Enter");

			// get db connection
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			// A null ID throws inside the try, so the exception is rewrapped with e as cause and
			// the connection is closed.
			if(itemId == null)
			{
				getLogger().log(Level.SEVERE, "EXCEPTION: item ID is null!");
				Object[] vargs = {nodeValue};
		        throw new CatalogException(
		        		"repositoryData.facade",  
		                "repository.data.facade.error.getItem", 
		                vargs, 
		                null);				
			}

			String querySql = "";
			if(useLink)
			{
				// fetch the tax. node by a link subquery
				// first find the relationship between these 2 repositories that uses IDs (PKs) as the link				
				BlinkRelationship lr = isLinkedRepSetup(masterRepositoryObj, taxonomyName, Long.valueOf("1"), bsession);
				if(lr == null)
				{
					String repName = "";
					try { repName = masterRepositoryObj.getMasterRepository().getName(); } catch(Exception eee){}
					Object[] vargs = {taxonomyName, repName};
			        throw new CatalogException(
			        		"repositoryData.facade",  
			                "repository.data.facade.error.getTaxonomyNodeValueForItem", 
			                vargs, 
			                bsession);
				}
				logValue(Level.FINE, "taxonomy-product link relationship in use", lr.getName());
			
				String linkedRepSetupName = getChildLinkRepName(lr);
				querySql = getTaxonomyNodeValueForItemItemLinkedRep(conn, masterRepositoryObj, linkedRepSetupName,
						taxonomyName, itemId, lr, bsession);
			}
			else
			{
				// fetch the tax. node as an attribute 
				logValue(Level.FINE, "taxonomy-product link relationship NOT in use", "");
				// Unlike the primary-key overload, which passes FIND_PK_ATTR_NAME_ALL, this one
				// asks findPkAttrNames for FIND_PK_ATTR_NAME_TAX_NODE.
				HashMap<String,String> pkNameMap = findPkAttrNames(masterRepositoryObj, null, 
						taxonomyName, true, FIND_PK_ATTR_NAME_TAX_NODE, bsession);				
				querySql = getTaxonomyNodeValueForItemItemTaxAttr(masterRepositoryObj, taxonomyName, itemId, pkNameMap, bsession);
			}
			getLogger().log(Level.FINE, "querySql =  " + querySql);
			st  = conn.prepareStatement( querySql );
			
			rs = st.executeQuery();			
			// retrieve the first value (it should be the only value!)
			if(rs.next())
			{									
				int index = 1;
				nodeValue = rs.getString(index);
			}
			rs.close();
			st.close();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage() );
			Object[] vargs = {nodeValue};
	        throw new CatalogException(
	        		"repositoryData.facade",  
	                "repository.data.facade.error.getItem", 
	                vargs, 
	                e, bsession);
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
			catch (Exception e){getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());}

			try
			{
				if (st != null)
				{
					st.close();
				}
			}
			catch (Exception e){getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());}
			
			try
			{
				if(customConnection != null) customConnection.closeIfLocal();
			}
			catch (Exception e){}
		}
		
		getLogger().log(Level.FINE, "Exit");
		return nodeValue;		
	}
	

	// method that checks if a repository is a hierarchy view repository (repository type 4) or not
	private static boolean isHierarchyViewRepo(MasterRepositoryObject masterRepositoryObj)
	{
		boolean retVal = false;
		// A null repository type counts as not a hierarchy view.
		if((masterRepositoryObj.getMasterRepository().getRepositoryType() != null) && 
			(masterRepositoryObj.getMasterRepository().getRepositoryType().longValue() == 4L))
		{
			retVal = true;
		}
		return retVal;
	}
	
	public CustomTextSearchSortObject getSearchConfigForItemsAtNodeList(
			MasterRepositoryObject masterRepositoryObj, int classificationType, 
			String taxonomyName, String nodeValue, BuserPreference userPref, 
			Bsession bsession) throws CatalogException
	{
		// public entry point, with defaults..
		int nodeSearchTypeCode = 10;
		// Delegates to the overload that takes an explicit node search type code, fixing it at 10.
		return getSearchConfigForItemsAtNodeList( masterRepositoryObj, classificationType,
				taxonomyName, nodeValue, nodeSearchTypeCode, userPref, bsession);
	}
}
