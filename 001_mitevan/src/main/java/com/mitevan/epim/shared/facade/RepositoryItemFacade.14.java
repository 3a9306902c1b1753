package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JsonPropertiesReader;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Facade for deleting and promoting repository items. Each public method opens its own
 * CustomDbConnection and releases it through closeIfLocal in a finally block.
 */
public class RepositoryItemFacade extends BaseFacade
{
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance(); 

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
			val = (String) repoAttrsNameValMap.get(name);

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

			callableStatement.setString(6, otherProdAttrsToUpdateXml);
			callableStatement.setString(7, otherStagingAttrsToUpdateXml);
			callableStatement.setString(8, statusProdToUpdateXml);
			callableStatement.setString(9, statusStagingToUpdateXml);
			callableStatement.setInt(10, debugInd);     

			// set the parameter for out value
			callableStatement.registerOutParameter(11, java.sql.Types.VARCHAR);  
			callableStatement.registerOutParameter(12, java.sql.Types.VARCHAR);  

			// Execute the procedure
			callableStatement.execute();     
			// The commit follows the call directly. The OUT parameters are read from the statement
			// afterwards.
			conn.commit();

			String prodRepoSavedSetName = callableStatement.getString(11);
			String targetItemIds = callableStatement.getString(12);
			
			callableStatement.setLong(13, 0L);
			callableStatement.setTimestamp(14, sqlTime);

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
    				Long itemId = (Long)iter.next();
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
}
