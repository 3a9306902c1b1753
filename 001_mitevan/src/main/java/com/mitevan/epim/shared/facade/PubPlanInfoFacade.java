/*
 * Loads and caches the setup of the one repository that holds publish plans, then reads plans for
 * a given context from that repository's snapshot table. getPlanInfo logs in as the system,
 * requires exactly one repository of profile type "PUBLISH_PLAN", and records its snapshot table
 * name plus the column names of four special-function attributes, marking the info invalid when a
 * piece is missing. getPubPlanForContext reuses that cached info, loading it first if absent, and
 * builds its SQL from those names. Both methods read and replace the instance field pubPlanInfo,
 * so all callers of one instance share one cache.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.util.PubPlanInfo;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.PubPlanObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Business Layer class for gathering and caching Publish Plan info.
 */
public class PubPlanInfoFacade extends BaseFacade
{
    //Singleton pattern, to enforce single instance
    private static PubPlanInfoFacade instance_ = new PubPlanInfoFacade();

    /**
     * Cache filled by getPlanInfo; null until the first load and replaced on each reload, even one
     * that ends by returning null.
     */
    private PubPlanInfo pubPlanInfo = null;
    
    /**
     * Default constructor
     */
    private PubPlanInfoFacade()
    {
    }
    
	/**
	 * Get the singleton
	 * 
	 * @return the singleton instance
	 */
	public static PubPlanInfoFacade getInstance(){
		return instance_;
	}
    
	/**
	 * Get a new instance (not singleton) for multi-threading
	 * 
	 * @return the new instance
	 */
	public static PubPlanInfoFacade getNewInstance(){
		// The new instance starts with an empty cache, so its first getPlanInfo call reloads from
		// the database.
		return new PubPlanInfoFacade();
	}

	/**
	 * Reloads only when nothing is cached or refresh is true. The new object is stored in the
	 * field before any lookup, so a failed reload leaves a partly filled, invalid object cached.
	 * Returns null when the plan repository cannot be resolved.
	 */
	public PubPlanInfo getPlanInfo(boolean refresh){
		
		if (pubPlanInfo == null || refresh){
			pubPlanInfo = new PubPlanInfo();
			
			try {
			    
				String errMsg = "";
				// Lookups run under a system session, not under any caller's session.
				Bsession bsession = EPIMUtility.loginAsSystem();
				MasterRepositoryObject pubPlanRepo = null;
				//Get Repository and Attribute Map
				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				List<BmasterRepository> repoList = repositoryFacade.getRepositoryListByProfileType("PUBLISH_PLAN", bsession);
				// Zero or several matching repositories both leave pubPlanRepo null, which makes
				// the method return null below.
				if (repoList == null || repoList.size() == 0){
					pubPlanInfo.setValid(false);
					errMsg += "Dam Link repository not found.  ";
				} else if (repoList.size()>1){
					pubPlanInfo.setValid(false);
					errMsg += "There are " + repoList.size() + " Dam Link repository found.  System allows only one.  ";
				} else {
					BmasterRepository repo = repoList.get(0);
					pubPlanRepo = repositoryFacade.getMasterRepository(repo.getMasterRepositoryId(), bsession);
				}
				
				// The caller gets null here, but the field keeps the object marked invalid, so
				// getPubPlanForContext later treats it as invalid rather than missing.
				if (pubPlanRepo == null){
					
					//Bad config. need admin to fix.
					return null;
					
				}  else {
					
					//VALID plan repository. cache table names and fnames.
					pubPlanInfo.setPubPlanRepo(pubPlanRepo);			
					// Table name comes from the repository id; for example id 12 gives
					// B_SNAPSHOT_12.
					pubPlanInfo.setPubPlanSnapShotTableName("B_SNAPSHOT_"+pubPlanRepo.getMasterRepository().getRepositoryId());	
					
					RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
					
					//Cache the plan name fName and assure valid configuration
					BformatAttr fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(pubPlanRepo, 60L);
					// The four attribute lookups are checked one by one, so a missing one marks
					// the info invalid without stopping the others from being cached.
					if (fmtAttr == null){
						pubPlanInfo.setValid(false);
						errMsg += "Publish Plan repository attribute for plan name is not found.  ";
					} else {
						// Column name comes from the format attribute id; for example id 305 gives
						// F_305.
						pubPlanInfo.setNameFName("F_"+fmtAttr.getFormatAttrId().intValue());	
						pubPlanInfo.setNameAttr(fmtAttr);
					}
					
					//Cache the plan context fName and assure valid configuration
					fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(pubPlanRepo, 61L);
					if (fmtAttr == null){
						pubPlanInfo.setValid(false);
						errMsg += "Publish Plan repository attribute for context name is not found.  ";
					} else {
						pubPlanInfo.setContextFName("F_"+fmtAttr.getFormatAttrId().intValue());	
						pubPlanInfo.setContextAttr(fmtAttr);
					}
					
					//Cache the plan default indicator fName and assure valid configuration
					fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(pubPlanRepo, 62L);
					if (fmtAttr == null){
						pubPlanInfo.setValid(false);
						errMsg += "Publish Plan repository attribute for default indicator is not found.  ";
					} else {
						pubPlanInfo.setDefaultIndFName("F_"+fmtAttr.getFormatAttrId().intValue());
						pubPlanInfo.setDefaultIndAttr(fmtAttr);
					}
					
					//Cache the plan script name fName and assure valid configuration
					fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(pubPlanRepo, 63L);
					if (fmtAttr == null){
						pubPlanInfo.setValid(false);
						errMsg += "Publish Plan repository attribute for script name is not found.  ";
					} else {
						pubPlanInfo.setScriptFName("F_"+fmtAttr.getFormatAttrId().intValue());
						pubPlanInfo.setScriptAttr(fmtAttr);
						
					}
						
				}

				
			} catch (CatalogException e){
		    	// Any failure while loading marks the info invalid instead of reaching the caller.
		    	pubPlanInfo.setValid(false);
			} catch (Exception e) { 
				pubPlanInfo.setValid(false);
			}		
			
			if (! pubPlanInfo.isValid()){
				getLogger().log(Level.SEVERE, "Error Loading DAM Config Repositories: "+pubPlanInfo.getErrMsg());
			}
		}
			
		return pubPlanInfo;
	}
	
	
	/**
	 * Returns null for a blank context name or invalid cached info; otherwise one plan per
	 * snapshot row whose context column equals the name, possibly none. SQL failures mark the
	 * cached info invalid and return the rows read so far.
	 */
	public ArrayList<PubPlanObject> getPubPlanForContext(String pubContextName, Bsession bsession) throws Exception
	{
		String errMsg = "";
		ArrayList<PubPlanObject> planList = new ArrayList<PubPlanObject>();
		
		if (pubContextName == null || pubContextName.trim().length() == 0){
			return null;
		}
		
		if (pubPlanInfo == null)  //should already be cached
		{
			// Loads without forcing a refresh, and only when nothing is cached yet.
			getPlanInfo(false);
		}
		if (pubPlanInfo == null || !(pubPlanInfo.isValid())){
			if (pubPlanInfo.getErrMsg() == null){
				pubPlanInfo.setErrMsg(errMsg);
			}
			else {
				pubPlanInfo.setErrMsg(pubPlanInfo.getErrMsg()+errMsg);
			}
			return null;
		}
		
		PreparedStatement prepSt = null;
		ResultSet rs = null;	
		
		String nameFmtAttrFName = pubPlanInfo.getNameFName();			
		String scriptFmtAttrFName = pubPlanInfo.getScriptFName();
		String defaultIndFmtAttrFName = pubPlanInfo.getDefaultIndFName();
		String contextFmtAttrFName = pubPlanInfo.getContextFName();
		
		CustomDbConnection customConnection = null;
		try {

			customConnection = new CustomDbConnection();				
			Connection conn = customConnection.getConnection();

			// Table and column names are joined from cached configuration, while the context name
			// is bound as a parameter. Each column is aliased to its own name so the reads below
			// can fetch by name, for example SELECT F_305 as F_305, ... FROM B_SNAPSHOT_12 WHERE
			// F_306=?.
			String queryStr = "SELECT " + nameFmtAttrFName + " as " + nameFmtAttrFName + "," + scriptFmtAttrFName + " as " + scriptFmtAttrFName +
					"," + defaultIndFmtAttrFName + " as " + defaultIndFmtAttrFName + " FROM " + pubPlanInfo.getPubPlanSnapShotTableName() +
					" WHERE " + contextFmtAttrFName + "=?";
			prepSt = conn.prepareStatement(queryStr);
			prepSt.setString(1, pubContextName);

			rs = prepSt.executeQuery();	

			while (rs.next()) {
				//build a plan object for each row
				String name = rs.getString(nameFmtAttrFName);
				String script = rs.getString(scriptFmtAttrFName);
				String defaultIndStr = rs.getString(defaultIndFmtAttrFName);
				Long defaultInd = null;
				try {
				    // A null or non-numeric indicator leaves defaultInd null instead of failing
				    // the row.
				    defaultInd = new Long(defaultIndStr);
				} catch (Exception e) { }
				PubPlanObject planObj = new PubPlanObject();
				planObj.setName(name);
				planObj.setScript(script);
				planObj.setDefaultInd(defaultInd);
				planList.add(planObj);
			}

		} catch(Exception ex) {
			// Marking the shared info invalid makes later calls return null until a refreshed
			// load.
			pubPlanInfo.setValid(false);
			pubPlanInfo.setErrMsg("Error getting image type from Dam Variants repository : "+ex.getMessage());

		} finally {

			// Closes the result set, then the statement, then the connection.
			if(rs != null){ rs.close(); }
			if(prepSt != null){ prepSt.close(); }
			
			try {
				if (customConnection != null){
					customConnection.closeIfLocal();
				}
			} catch(Exception ex) {				
			}

		}
	
		return planList;
		
	}
			
}
