package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Collects image data for publication items from the DAM link and DAM master snapshot tables,
 * filing each image into the item's image map by context.
 */
public class PubUtil {

	/**
	 * Return image data for changedItems
	 * 
	 * @param repLinkrelInfoObj
	 * @param node
	 * @param itemInfo
	 * @param jobSettingObj
	 * @param publicationDeatilItemIdSet
	 * @param bsession
	 * @throws Exception
	 */
	private void getImageDataList(PubRepLinkrelInfoObj repLinkrelInfoObj, PubRepLinkrelNode node, PubItemInfoObj itemInfo, PublishJobSettingObj jobSettingObj,HashSet<Long> publicationDeatilItemIdSet, Bsession bsession)
			throws Exception {	
		
		// Any missing input means the item simply gets no image data, with no error.
		if(repLinkrelInfoObj == null || jobSettingObj.getDamInfo() == null || itemInfo == null || itemInfo.getLinkedItemList() == null  )
			return;
		// Without a repository name in the DAM link and at least one join attribute, no link row
		// can be matched.
		if(repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink()== null || repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink().trim().length() == 0  
				||	repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink() == null || repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink().size() == 0){
			return;
		}
		// only retrieve parent one image data: only one linkedItem
		CustomRepositoryItem item =  (CustomRepositoryItem)itemInfo.getLinkedItemList().get(0);

		if(item == null)	return;
		
		
		// A DAM_MASTER item is itself the asset, so its own values are read and no query is run.
		// DAM_LINK items get no image data from this method.
		if("DAM_MASTER".equals(node.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode()))
		{
			this.getImageDataListForDamMaster(repLinkrelInfoObj, itemInfo, jobSettingObj.getPublication(),
						jobSettingObj.getDamInfo(), jobSettingObj.getPubSpecObj(), publicationDeatilItemIdSet, bsession);
			return;
		}
		else if("DAM_LINK".equals(node.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode()))
			return;
		
		List<String> paramList = new ArrayList<String>(); 
		paramList.add(repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink());
		// keyStr and paramList grow in the same loop so each "?" stays paired with its value. For
		// example, with join attributes SKU (id 42) and VENDOR (id 7), where only F_42 has the
		// value "A1", keyStr is "SKU=?" and the parameters are [repoName, "A1"].
		String keyStr = "";
		String pValue = null;
		HashMap<String, BformatAttr> joinHash = repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink();
		Iterator<String>  iter = joinHash.keySet().iterator();
		while(iter.hasNext()){
			String damLinkPKFName = iter.next();
			BformatAttr fmtAttr = joinHash.get(damLinkPKFName);
			String fName = "F_" + fmtAttr.getFormatAttrId();
			pValue = this.getFmtAttrValue(null, item, fmtAttr,  fName);
			// Join attributes with an empty value on the item add no condition, so the match uses
			// only the attributes that are filled.
			if(pValue != null && pValue.length() != 0){
				if(keyStr.length() != 0)
					keyStr += " and ";
				keyStr += damLinkPKFName + "=?";
				paramList.add( pValue);
			}
		}
		// paramList always holds the repository name, so keyStr is what decides. With no key
		// values the query would match every link row of the repository.
		if(keyStr.length() == 0 || paramList.size() == 0){
			return;
		}
		PreparedStatement prepSt = null;
		ResultSet rs = null;
		String queryStr = null;
		CustomDbConnection customConnection = null;
		try {
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			PubDamInfo damInfo = jobSettingObj.getDamInfo();
			
			// Columns are aliased to their own names so the result set can read them back by those
			// names. The two ITEM_ID columns need distinct aliases to be told apart.
			queryStr = "SELECT dLink."+ damInfo.getDamLinkAttrFNameContext() + " as "+  damInfo.getDamLinkAttrFNameContext()						
			+ ",dLink."+ damInfo.getDamLinkAttrFNamePriority() + " as "+ damInfo.getDamLinkAttrFNamePriority()
			+ ",dLink." + damInfo.getDamLinkAttrFNameCaption() + " as "+ damInfo.getDamLinkAttrFNameCaption()
			+ ",dMaster." + damInfo.getDamMasterAttrFilePath() + " as "+ damInfo.getDamMasterAttrFilePath()
			+ ",dLink."	+ "ITEM_ID" + " as "+ "linkItemId"
			+ ",dMaster." + "ITEM_ID" + " as "+ "masterItemId"
			;
			// Extra attributes are not aliased and are read back by their bare names, so they must
			// not clash with each other or with the aliased columns.
			if(damInfo.getDamLinkPubAttrFNameList()!=null)
				for(String attrName:damInfo.getDamLinkPubAttrFNameList()){
					queryStr += ",dLink."	+ attrName;
				}
			if(damInfo.getDamMasterPubAttrFNameList()!=null)
				for(String attrName:damInfo.getDamMasterPubAttrFNameList()){
					queryStr += ",dMaster."	+ attrName;
				}
			
			// The repository-name "?" comes before keyStr, matching paramList, which starts with
			// the repository name.
			queryStr	+= " FROM "	+ damInfo.getDamLinkSnapShotTableName() + " dLink, "	+ damInfo.getDamMasterSnapShotTableName() + " dMaster "
					+ "WHERE dLink." + damInfo.getLinkToMasterJoinAttrFNameInLink()	+ "=dMaster."+ damInfo.getLinkToMasterJoinAttrFNameInMaster()	
					+ " and " + damInfo.getDamLinkAttrFNameRepoName() 	+ "=? and "+ keyStr	
					+ " and " +	damInfo.getDamLinkAttrFNameContext() +" is not null"
					+ " order by dLink." + damInfo.getDamLinkAttrFNamePriority();					
			
			prepSt = conn.prepareStatement(queryStr);
			int i = 1;
			// JDBC parameters are 1-based, hence the i - 1.
			for (i = 1; i <= paramList.size(); i++) {
				prepSt.setString(i, paramList.get(i - 1));
			}
			rs = prepSt.executeQuery();
			while (rs.next()) {
				PubImageObj imageObj = new PubImageObj();
				imageObj.setContext(rs.getString(damInfo.getDamLinkAttrFNameContext()));						
				imageObj.setPriority(rs.getString(damInfo.getDamLinkAttrFNamePriority()));
				imageObj.setCaption(rs.getString(damInfo.getDamLinkAttrFNameCaption()));
				imageObj.setFileName(rs.getString(damInfo.getDamMasterAttrFilePath()));						
				// getLong returns 0 for SQL NULL, so a missing ITEM_ID becomes 0, not null.
				imageObj.setDamLinkItemId(new Long(rs.getLong("linkItemId")));
				imageObj.setDamMasterItemId(new Long(rs.getLong("masterItemId")));
				if(damInfo.getDamLinkPubAttrFNameList()!=null){
					HashMap<String, String> addtionalDamLinkAttrMap = new HashMap<String, String>();
					for(String attrName:damInfo.getDamLinkPubAttrFNameList()){
						addtionalDamLinkAttrMap.put(attrName, rs.getString(attrName));
					}
					imageObj.setAddtionalDamLinkAttr(addtionalDamLinkAttrMap);
				}
				if(damInfo.getDamMasterPubAttrFNameList()!=null){
					HashMap<String, String> addtionalDamMasterAttrMap = new HashMap<String, String>();
					for(String attrName:damInfo.getDamMasterPubAttrFNameList()){
						addtionalDamMasterAttrMap.put(attrName, rs.getString(attrName));
					}
					imageObj.setAddtionalDamMasterAttr(addtionalDamMasterAttrMap);
				}
				// Context is never null here because the query excludes rows with a null context.
				List<PubImageObj> imageList = (List<PubImageObj>)itemInfo.getImageInfo().get(imageObj.getContext());
				if( imageList == null){
					imageList = new ArrayList<PubImageObj>();
					itemInfo.getImageInfo().put(imageObj.getContext(), imageList);
				}
				imageList.add(imageObj);
			}
			
		} catch (Exception ex) {
			// The query text is appended so the failing SQL shows in the message.
			throw new Exception(ex.getMessage() + " " + queryStr);
		}finally{
			if(rs != null) rs.close();
			if(prepSt != null) prepSt.close();
			// Errors while closing the connection are ignored so they cannot replace an exception
			// already thrown.
			try{
				if(customConnection != null) customConnection.closeIfLocal();
			}catch(Exception e){
				
			}	
		}
	}
	// Set image information from the DAM link and DAM master snapshot tables
			private void getImageDataList(PubRepLinkrelInfoObj repLinkrelInfoObj, PubRepLinkrelNode node, PubItemInfoObj itemInfo, Bpublication publication, PubDamInfo damInfo, PubSpecObj pubSpecObj, HashSet<Long> publicationDeatilItemIdSet,  Bsession bsession) throws Exception {
				
				// This overload takes the publication and DAM info directly. Unlike the other one,
				// it has no DAM_LINK early return, so DAM_LINK items go on to the query.
				if(repLinkrelInfoObj == null  || damInfo == null || itemInfo == null || itemInfo.getLinkedItemList() == null  )
					return;
				if(repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink()== null  || repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink().trim().length() == 0  || 
						repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink() == null || repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink().size() == 0){
					return;
				}
				// only retrieve parent one image data: only one linkedItem
				CustomRepositoryItem item =  (CustomRepositoryItem)itemInfo.getLinkedItemList().get(0);

				if(item == null)	return;
				
				
				if("DAM_MASTER".equals(node.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode()))
				{
					this.getImageDataListForDamMaster(repLinkrelInfoObj, itemInfo, publication, damInfo, pubSpecObj, publicationDeatilItemIdSet, bsession);
					return;
				}
				
				List<String> paramList = new ArrayList<String>(); 
				paramList.add(repLinkrelInfoObj.getLinkrelNode().getRepoNameInDamLink());
				String keyStr = "";
				String pValue = null;
				HashMap<String, BformatAttr> joinHash = repLinkrelInfoObj.getLinkrelNode().getFmtAttrSetJoinToDamLink();
				Iterator<String>  iter = joinHash.keySet().iterator();
				while(iter.hasNext()){
					String damLinkPKFName = iter.next();
					BformatAttr fmtAttr = joinHash.get(damLinkPKFName);
					String fName = "F_" + fmtAttr.getFormatAttrId();
					pValue = this.getFmtAttrValue(null, item, fmtAttr,  fName);
					if(pValue != null && pValue.length() != 0){
						if(keyStr.length() != 0)
							keyStr += " and ";
						keyStr += damLinkPKFName + "=?";
						paramList.add( pValue);
					}
				}
				// paramList always holds the repository name, so only an empty keyStr stops the
				// query.
				if(keyStr.length() == 0 || paramList.size() == 0){
					return;
				}
				PreparedStatement prepSt = null;
				ResultSet rs = null;
				String queryStr = null;
				CustomDbConnection customConnection = null;
				try {
					customConnection = new CustomDbConnection();
					Connection conn = customConnection.getConnection();
					queryStr = "SELECT dLink."+ damInfo.getDamLinkAttrFNameContext() + " as "+  damInfo.getDamLinkAttrFNameContext()						
					+ ",dLink."+ damInfo.getDamLinkAttrFNamePriority() + " as "+ damInfo.getDamLinkAttrFNamePriority()
					+ ",dLink." + damInfo.getDamLinkAttrFNameCaption() + " as "+ damInfo.getDamLinkAttrFNameCaption()
					+ ",dMaster." + damInfo.getDamMasterAttrFilePath() + " as "+ damInfo.getDamMasterAttrFilePath()
					+ ",dLink."	+ "ITEM_ID" + " as "+ "linkItemId"
					+ ",dMaster." + "ITEM_ID" + " as "+ "masterItemId"
					;
					if(damInfo.getDamLinkPubAttrFNameList()!=null)
						for(String attrName:damInfo.getDamLinkPubAttrFNameList()){
							queryStr += ",dLink."	+ attrName;
						}
					if(damInfo.getDamMasterPubAttrFNameList()!=null)
						for(String attrName:damInfo.getDamMasterPubAttrFNameList()){
							queryStr += ",dMaster."	+ attrName;
						}
					
					// The repository-name "?" is bound first, then the key values in the order
					// keyStr was built.
					queryStr	+= " FROM "	+ damInfo.getDamLinkSnapShotTableName() + " dLink, "	+ damInfo.getDamMasterSnapShotTableName() + " dMaster "
							+ "WHERE dLink." + damInfo.getLinkToMasterJoinAttrFNameInLink()	+ "=dMaster."+ damInfo.getLinkToMasterJoinAttrFNameInMaster()	
							+ " and " + damInfo.getDamLinkAttrFNameRepoName() 	+ "=? and "+ keyStr	
							+ " and " +	damInfo.getDamLinkAttrFNameContext() +" is not null"
							+ " order by dLink." + damInfo.getDamLinkAttrFNamePriority();					
					
					prepSt = conn.prepareStatement(queryStr);
					int i = 1;
					for (i = 1; i <= paramList.size(); i++) {
						prepSt.setString(i, paramList.get(i - 1));
					}
					rs = prepSt.executeQuery();
					while (rs.next()) {
						PubImageObj imageObj = new PubImageObj();
						imageObj.setContext(rs.getString(damInfo.getDamLinkAttrFNameContext()));						
						imageObj.setPriority(rs.getString(damInfo.getDamLinkAttrFNamePriority()));
						imageObj.setCaption(rs.getString(damInfo.getDamLinkAttrFNameCaption()));
						imageObj.setFileName(rs.getString(damInfo.getDamMasterAttrFilePath()));						
						imageObj.setDamLinkItemId(new Long(rs.getLong("linkItemId")));
						imageObj.setDamMasterItemId(new Long(rs.getLong("masterItemId")));
						if(damInfo.getDamLinkPubAttrFNameList()!=null){
							HashMap<String, String> addtionalDamLinkAttrMap = new HashMap<String, String>();
							for(String attrName:damInfo.getDamLinkPubAttrFNameList()){
								addtionalDamLinkAttrMap.put(attrName, rs.getString(attrName));
							}
							imageObj.setAddtionalDamLinkAttr(addtionalDamLinkAttrMap);
						}
						if(damInfo.getDamMasterPubAttrFNameList()!=null){
							HashMap<String, String> addtionalDamMasterAttrMap = new HashMap<String, String>();
							for(String attrName:damInfo.getDamMasterPubAttrFNameList()){
								addtionalDamMasterAttrMap.put(attrName, rs.getString(attrName));
							}
							imageObj.setAddtionalDamMasterAttr(addtionalDamMasterAttrMap);
						}
						List<PubImageObj> imageList = (List<PubImageObj>)itemInfo.getImageInfo().get(imageObj.getContext());
						if( imageList == null){
							imageList = new ArrayList<PubImageObj>();
							itemInfo.getImageInfo().put(imageObj.getContext(), imageList);
						}
						imageList.add(imageObj);
					}
					
				} catch (Exception ex) {
					throw new Exception(ex.getMessage() + " " + queryStr);
				}finally{
					if(rs != null) rs.close();
					if(prepSt != null) prepSt.close();
					try{
						if(customConnection != null) customConnection.closeIfLocal();
					}catch(Exception e){
						
					}	
				}
			}
	// Set Image information for dammaster repository
	private void getImageDataListForDamMaster(PubRepLinkrelInfoObj repLinkrelInfoObj, PubItemInfoObj itemInfo, Bpublication publication, PubDamInfo damInfo, PubSpecObj pubSpecObj, HashSet<Long> publicationDeatilItemIdSet,  Bsession bsession) throws Exception{
			// only retrieve parent one image data: only one linkedItem
			CustomRepositoryItem item =  (CustomRepositoryItem)itemInfo.getLinkedItemList().get(0);

			if(item == null)	return;
		
			// The context is never set on this object, so master images are filed under whatever
			// context a new PubImageObj holds.
			PubImageObj imageObj = new PubImageObj();
			imageObj.setDamMasterItemId(item.getItemId());					
			CustomFormatAttrValue value = (CustomFormatAttrValue)item.getItemMap().get(damInfo.getDamMasterAttrFilePath());
			// With no file path value on the item, no image is added.
			if(value == null)	return;
			imageObj.setFileName(value.getValue());					
			if(damInfo.getDamMasterPubAttrFNameList()!=null){
				HashMap<String, String> addtionalDamMasterAttrMap = new HashMap<String, String>();
				for(String attrName:damInfo.getDamMasterPubAttrFNameList()){
					CustomFormatAttrValue valueMaster = (CustomFormatAttrValue)item.getItemMap().get(attrName);
					// Attributes missing from the item are left out of the map rather than stored
					// as null, unlike the query path, where a NULL column is stored as null.
					if (valueMaster != null){
						addtionalDamMasterAttrMap.put(attrName, valueMaster.getValue());
					}
				}
				imageObj.setAddtionalDamMasterAttr(addtionalDamMasterAttrMap);
			}
			List<PubImageObj> imageList = (List<PubImageObj>)itemInfo.getImageInfo().get(imageObj.getContext());
			if( imageList == null){
				imageList = new ArrayList<PubImageObj>();
				itemInfo.getImageInfo().put(imageObj.getContext(), imageList);
			}
			imageList.add(imageObj);
	
	}
}
