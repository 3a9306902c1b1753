/*
 * Example custom action that reads its settings from a JSON string and loads the repository's
 * master/detail definition as the system user. It then sets the "Procurement Approval Status"
 * attribute of each selected item to "Approved". Items come from a saved set or from an explicit
 * id list. A saved set larger than processSavedSetAsJobMax is not processed here but handed to a
 * new custom job. doWork returns a JSON summary with count and statusMsg, plus jobId when a job is
 * submitted. It relies on initializeActionStart having set both sessions first.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description Example code of custom action engine
 * Sample prompt parameter json
 * {
 * "repositoryId":x
 * ,"itemIdList":5030
 * ,"savedSetId":1125
 * ,"customjobClasspath":"com.mitevan.epim.shared.rulesEngine.RuleWorkerAction"
 * ,"customJobSubType":"asdf"
 * ,"customJobBlockingLevel":2
 * ,"processSavedSetAsJobMax":2
 * }
 */
public class CustomActionEngineExample extends CustomActionEngine{
	@Override
	public String doWork(String actionParameterJSON) throws Exception {
		JSONObject returnJSON = new JSONObject();
		logger.info("Starting custom action");
		JSONObject actionParameter = new JSONObject(actionParameterJSON);
		Long repositoryId = null;
		// Accepts a number or a numeric string, e.g. 12 or "12". Anything else leaves the id null,
		// and the check below throws.
		if( actionParameter.has("repositoryId") ){
			try{ 
				repositoryId = actionParameter.getLong("repositoryId"); 
			} catch ( Exception e) { 
				try{  // try convert from string
					repositoryId = Long.valueOf(actionParameter.getString("repositoryId")); 
				} catch ( Exception e1) {}
			}
		}
		if( repositoryId == null )
			throw new Exception("repostory id not defined");

		// Optional; when present, the saved-set path is taken and itemIdList is ignored.
		Long savedSetId = null;
		if( actionParameter.has("savedSetId") ){
			try{
				savedSetId = actionParameter.getLong("savedSetId"); 
			} catch ( Exception e) { 
				try{  // try convert from string
					savedSetId = Long.parseLong(actionParameter.getString("savedSetId")); 
				} catch ( Exception e1) {}
			}
		}

		ArrayList<Long> itemIdList = new ArrayList<Long>();
		// Three forms are accepted. An array like [5030,"5031"] gives both ids, a single number
		// like 5030 gives one, and a string like "5030,abc,5031" gives 5030 and 5031. Entries that
		// don't parse are dropped without error.
		if( actionParameter.has("itemIdList") ){
			try{
				// try get as an array
				JSONArray itemIdJsonArray = actionParameter.getJSONArray("itemIdList");
				for( int i=0;i<itemIdJsonArray.length();i++ ){
					try{
						itemIdList.add(itemIdJsonArray.getLong(i));
					} catch (Exception e){
						try{  // try convert from string
							itemIdList.add(Long.valueOf(itemIdJsonArray.getString(i))); 
						} catch ( Exception e1) {}
					}
				}
			} catch ( Exception e ){
				try{
					// try as a single long
					itemIdList.add( actionParameter.getLong("itemIdList") );
				} catch ( Exception e1 ){
					// test as a string value with comma between values
					try{
						String itemId = actionParameter.getString("itemIdList");
						List<String> parsedStr = StringUtils.parseString(itemId, ",", null);
						for( String s: parsedStr ){
							try{ itemIdList.add( Long.valueOf(s) ); }catch(Exception e2) {}
						}
					}catch(Exception e2) {}
				}
			}
		}

		// With the default of 0, any non-empty saved set goes to the job path rather than being
		// processed here.
		int processSavedSetAsJobMax = 0;	// Provide a max count that this class will run in action. If number of items process is higher then submit a process
		if( actionParameter.has("processSavedSetAsJobMax") ){
			try{ 
				processSavedSetAsJobMax = actionParameter.getInt("processSavedSetAsJobMax"); 
			} catch ( Exception e) { 
				try{  // try convert from string
					processSavedSetAsJobMax = Integer.parseInt(actionParameter.getString("processSavedSetAsJobMax")); 
				} catch ( Exception e1) {}
			}
		}

		String customjobClasspath = null;		// the package path for the custom job. Needed for the processSavedSetAsJobMax functionality
		if( actionParameter.has("customjobClasspath") ){
			customjobClasspath = actionParameter.getString("customjobClasspath");
		}

		String customJobSubType = null;		// sub type of the custom job. Needed for the processSavedSetAsJobMax functionality
		if( actionParameter.has("customJobSubType") ){
			customJobSubType = actionParameter.getString("customJobSubType");
		}

		// Only passed to makeCustomJob; items processed here don't use it.
		int customJobBlockingLevel = 0;	// blocking level of the custom job
		if( actionParameter.has("customJobBlockingLevel") ){
			try{ 
				customJobBlockingLevel = actionParameter.getInt("customJobBlockingLevel"); 
			} catch ( Exception e) { 
				try{  // try convert from string
					customJobBlockingLevel = Integer.parseInt(actionParameter.getString("customJobBlockingLevel")); 
				} catch ( Exception e1) {}
			}
		}

		try{
			MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(repositoryId, this.systemSession);
			// Picks the catalog by the master repository's profile format type. It is used only
			// for the id-list lookup.
			BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(mdo.getMasterRepository().getBprofile().getFormatTypeCode(), this.systemSession);
			BuserPreference userPreference = null;
			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			long pCount = 0;

			if( savedSetId != null ){
				BsavedSet savedSet = SavedSetFacade.getInstance().getSavedSet(savedSetId, this.systemSession);
				int startRow = 1;
				// The fetch window is at least 200 rows and never smaller than the inline limit,
				// so when the total is within the limit every item is on this page. For example, a
				// limit of 500 fetches rows 1 to 500.
				int endRow = Math.max(200, processSavedSetAsJobMax);
				@SuppressWarnings("unchecked")
				CustomRepositoryItemList repoList = RepositoryDataFacade.getInstance().getItemList(mdo, userPreference, savedSet, null, false, null, null, true,
						startRow, endRow, this.systemSession);

				// A null or empty result adds nothing to returnJSON, so "{}" is returned.
				if( repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows() > 0 ){
					// check how many items will be processed
					if( repoList.getTotalRows() <= processSavedSetAsJobMax ){
						if( repoList.getItems() != null  )
							pCount = this.processItemList(mdo, repoList, pCount);
						logger.severe("retreived and update " + pCount + " records");
						returnJSON.put("count", pCount);
						returnJSON.put("statusMsg", "Complete");
					} else {
						// submit job to process
						if( customjobClasspath == null )
							throw new Exception("customjobClasspath not defined for submitting saved set as job");
						if( customJobSubType==null )
							customJobSubType = Class.class.getSimpleName();
						// The whole original parameter JSON is passed on for the job to use. The
						// login of the user who started the action is passed along with it.
						Long jobId = JobsFacade.getInstance().makeCustomJob(customJobSubType, customjobClasspath, customJobBlockingLevel, actionParameterJSON, 
								mdo.getMasterRepository(), this.actionStarterSession.getBuser().getLogin()
								, this.systemSession);
						// A null job id yields only an error status, with no count.
						if( jobId != null ){
							returnJSON.put("jobId", jobId);
							returnJSON.put("count", repoList.getTotalRows().longValue());
							returnJSON.put("statusMsg", "Job Submitted");
						} else {
							returnJSON.put("statusMsg", "Error job not submitted");
						}
					}
				}
			} else {
				// itemIdList is never null, so this only skips the lookup when no id parsed; the
				// result then reports a count of 0 and Complete.
				if( itemIdList != null && itemIdList.size() > 0 ) {
					@SuppressWarnings("unchecked")
					CustomRepositoryItemList repoList=RepositoryDataFacade.getInstance().getItemListByItemIdUsingParser(mdo, itemIdList, null, null, mdo.getMasterRepository().getBprofile(),
							userPreference, false, baseCatalog, attrSecurityMap, false, this.systemSession);
					if( repoList != null && repoList.getItems() != null  )
						pCount = this.processItemList(mdo, repoList, pCount);
				}
				logger.severe("retreived and update " + pCount + " records");
				returnJSON.put("count", pCount);
				returnJSON.put("statusMsg", "Complete");
			}
		} catch ( Exception e ){
			// Rethrows unchanged, so the caller gets the failure and no summary.
			throw e;
		}

		return returnJSON.toString();
	}


	/**
	 * Process the items
	 */
	private long processItemList( MasterDetailObject mdo, CustomRepositoryItemList repoList, long pCount ) throws Exception {
		// loop through found items and work them
		for( CustomRepositoryItem itemData: repoList.getItemsCustomRepostoryItemList() ){
			// pCount is a running total that is passed in and returned, so a caller can add counts
			// across several lists. Each item is switched to the system session before its update.
			pCount++;
			itemData.setCurSession(this.systemSession);
			HashMap<String, String> updateAttributeList = this.workForItem(mdo, itemData);
			itemData.updateItemDataByFormatAttrSystemNameHash(updateAttributeList, false);	// perform the update as the system user
		}
		return pCount;
	}
	
	/**
	 * Perform work for an item here. Return the values so they can be updated
	 */
	private HashMap<String, String> workForItem( MasterDetailObject mdo, CustomRepositoryItem itemData ){
		// The attribute's system id is found by its display name in the master/detail map.
		HashMap<String, String> updateAttributeList = new HashMap<String, String>();
		String procurementStatusSys = mdo.getAttrNameToSysIdMap().get("Procurement Approval Status");
		String status1 = null;
		@SuppressWarnings("unchecked")
		CustomFormatAttrValue cfav = itemData.getItemMap().get(procurementStatusSys);
		if( cfav != null )
			status1 = cfav.getValue();
		// The current value is only logged; the returned map always sets the attribute to
		// "Approved", whatever it was before.
		logger.severe("itemId="+itemData.getItemId()+" has Procurement Status value of " + status1);
		updateAttributeList.put(procurementStatusSys, "Approved");
		return updateAttributeList;
	}
}
