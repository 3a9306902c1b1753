package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.webservice.EnableTreeNode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class RepositoryDataFacade extends BaseFacade {
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();	
	private String getEnableTreeItemsAtNodeListTaxAttr(MasterRepositoryObject masterRepositoryObj, String taxonomyName, String nodeValue, HashMap<String,String> pkNameMap, long activeInd, boolean forPublish, ArrayList<BsavedSet> savedSetList, Bsession bsession ) throws Exception, CatalogException{
		getLogger().log(Level.FINE, "Enter");
		String sql = "";
		String faWFName;
		String faIDName;
		String faNameName;
		BformatAttr formatAttr;
		String profileName = masterRepositoryObj.getMasterRepository().getName() + " profile";
		if ( masterRepositoryObj.getMasterRepository().getBprofile()!=null){
  			 profileName = masterRepositoryObj.getMasterRepository().getBprofile().getName() ;
  		}
		String name = null;
		int masterRepId = masterRepositoryObj.getMasterRepository().getRepositoryId().intValue();
		formatAttr = this.findSpecialFunctionFmtAttr(masterRepositoryObj, 1); //SeqNum 
		String faSeqNumName = null;
		if (formatAttr != null) 
			faSeqNumName = "F_"+(formatAttr.getFormatAttrId()).intValue();
		else {
			name = "No attribute has been defined as the Sequence Number attribute for Profile: "+ profileName;
			getLogger().log(Level.SEVERE, name);
			Object[] vargs = {name};
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);
		}
		formatAttr = this.findSpecialFunctionFmtAttr(masterRepositoryObj, 4); //Status
		String faStatusName = null;
		if (formatAttr != null) 
			faStatusName = "F_"+(formatAttr.getFormatAttrId()).intValue();
		else {
			name = "No attribute has been defined as the Status attribute for Profile: "+ profileName;
			getLogger().log(Level.SEVERE, name);
			Object[] vargs = {name};
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);
		}
		faNameName = null;
		faIDName = null;
		faWFName = null;
		
		if(!forPublish){
			formatAttr = this.findSpecialFunctionFmtAttr(masterRepositoryObj, 5); //Name
			if (formatAttr != null) 
				faNameName = "F_"+(formatAttr.getFormatAttrId()).intValue();
			else{
				name = "No attribute has been defined as the Name attribute for Profile: "+ profileName;
				getLogger().log(Level.SEVERE, name);
				Object[] vargs = {name};
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);				
			}
			formatAttr = this.findSpecialFunctionFmtAttr(masterRepositoryObj, 6); //ID
			if (formatAttr != null) 
				faIDName = "F_"+(formatAttr.getFormatAttrId()).intValue();
			else {
				name = "No attribute has been defined as the ID attribute for Profile: "+ profileName;
				getLogger().log(Level.SEVERE, name);
				Object[] vargs = {name};
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);
			}
			formatAttr = this.findSpecialFunctionFmtAttr(masterRepositoryObj, 7); //WFStatus 
			if (formatAttr != null)
				faWFName = "F_"+(formatAttr.getFormatAttrId()).intValue();
			else{
				name = "No attribute has been defined as the Workflow Status attribute for Profile: "+ profileName;
				getLogger().log(Level.SEVERE, name);
				Object[] vargs = {name};
				throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);	
			}
		}

		String itemSecurityWhereClause = null;
		/* new performance effective query to do the number sorting in the database & not after getting the data from db */
		String savedSetWhere = "";
		sql = "select * from (" +
		"select '"+getEscapedStringValue(taxonomyName)+"' as TaxonomyName, "+pkNameMap.get("TaxNode")+" as TaxNode, "+faSeqNumName+" as SeqNumber, ";
		if (pkNameMap.get("Main1") != null)
			sql += pkNameMap.get("Main1")+", ";
		else
			sql += "null as PK1, ";
		if (pkNameMap.get("Main2") != null)
			sql += pkNameMap.get("Main2")+", ";
		if (pkNameMap.get("Main3") != null)
			sql += pkNameMap.get("Main3")+", ";
		if (pkNameMap.get("Main4") != null)
			sql += pkNameMap.get("Main4")+", ";
		if (pkNameMap.get("Main5") != null)
			sql += pkNameMap.get("Main5")+", ";
		if (faNameName != null)
			sql += faNameName +" as NameCol, ";
		else
			sql += "null as Name, ";
		if (faIDName != null)
			sql += faIDName +" as IDCol, ";
		else
			sql += "null as ID, ";
		sql += "rep.item_id, has_error_ind, ";
		if (faWFName != null)
			sql += faWFName +" as \"WorkFlow Status\",  ";
		else
		    sql += "null as \"WorkFlow Status\", ";
		
		sql += faStatusName+" as Status ";
		
		 itemSecurityWhereClause = getWhereClauseForItemSecurity( masterRepositoryObj,  bsession);
		 String snapStr = "s"+ masterRepId;  	

		sql += ", row_number() over (order by "+faSeqNumName+") as rowNum from B_MASTER_REPOSITORY_ITEM rep, b_snapshot_"+masterRepId+" "+snapStr;
		
		if (savedSetList != null){
			sql+=", B_SAVED_SET ss, B_SAVED_SET_ITEM ssi ";
			
			savedSetWhere = " ss.SAVED_SET_ID = ssi.SAVED_SET_ID and ssi.ITEM_ID=rep.ITEM_ID and ss.SAVED_SET_ID in (";
			Iterator<BsavedSet> iter = savedSetList.iterator();
			boolean first = true;
			while(iter.hasNext()){
				BsavedSet bss = iter.next();
				if (!first){
					savedSetWhere += ",";
				}else{
					first = false;
				}
				savedSetWhere += bss.getSavedSetId();
			}
			savedSetWhere +=") ";
			
		}
		//add tables for item sec
		 if(  itemSecurityWhereClause!=null && itemSecurityWhereClause.length() >1 ){
			 sql += addItemSecLinkRelTables( masterRepositoryObj,  bsession);				
		 }//end if
			
		
		sql += " where rep.item_id="+snapStr+".item_id and ";
		sql += pkNameMap.get("TaxNode")+" = '"+getEscapedStringValue(nodeValue)+ "'" ;
				
			sql += " and upper("+faStatusName+") <> 'RETIRED'";
			if (activeInd == 1) sql  += " and upper("+faStatusName+") <> 'INACTIVE'";
			else if (activeInd == 0) sql  += " and upper("+faStatusName+") <> 'ACTIVE'";
		
		 if( itemSecurityWhereClause!=null && itemSecurityWhereClause.length() >1 ){
			sql += " and rep.repository_id="+masterRepId+" and ("+ itemSecurityWhereClause +")";
		 }
		 if (savedSetList != null){
			 sql+= " and "+savedSetWhere;
		 }
		sql += ") SUB where rowNum>=? and rowNum<=? order by SeqNumber";

		getLogger().log(Level.FINE, "Exit");
		return sql;

	}
	private static String getEscapedStringValue(String value) throws Exception {

		String returnValue = value;
		if (value != null && value.length() > 0) {
			returnValue = value.replaceAll("'", "''");
		}

		return returnValue;
	}
	private boolean isTaxonomyInList(int codeSetIdInt, String taxIdList ) throws Exception{
		boolean returnVal = false;
		boolean done = false;

		getLogger().log( Level.FINE,"Enter - taxonomyIdList: " + taxIdList );
		
		if (taxIdList != null && !done){
			StringTokenizer st =
				new StringTokenizer(taxIdList, ",", false);
			
			while(st.hasMoreTokens() && !done){
				String token = st.nextToken();
				Long codeSetId = null;
				
				try{
					codeSetId = new Long(token);
				}catch(Exception e){
					getLogger().log( Level.SEVERE, envMgr.getMessageByLocale("isLinkRelTaxonomy", null)+ 
							" taxonomyId value: "+ token  + "  taxonomyIdList: "+ taxIdList);
					throw new Exception(envMgr.getMessageByLocale("isLinkRelTaxonomy", null)+ 
							" taxonomyId value: "+ token  + "  taxonomyIdList: "+ taxIdList);
				}
				if (codeSetIdInt == codeSetId.intValue()){
					returnVal = true;
					done = true;
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
		
		return returnVal;
	}
	
	public boolean isLinkRelTaxonomy(Bprofile profile, String taxonomyName, Bsession bsession) throws Exception {
	       boolean returnVal = false;
	       getLogger().log( Level.FINE,"Enter - taxonomyName: " + taxonomyName );
	       
	       ProfileFacade profileFacade = ProfileFacade.getNewInstance() ;
	       BcodeSet codeSet = profileFacade.getCodeSet(taxonomyName, bsession);

	       if (codeSet == null){
	             String str = "codeSet DOES NOT EXIST: " + taxonomyName;
	             getLogger().log(Level.SEVERE, str );
	             return returnVal;
	      }else if (profile == null){
	            String str = "profile IS NULL";
	            getLogger().log(Level.SEVERE, str );
	            return returnVal;
	      }else if (taxonomyName == null || taxonomyName.length() == 0){
	            String str = "taxonomyName IS NULL";
	            getLogger().log(Level.SEVERE, str );
	            return returnVal;
	      }

           int codeSetIdInt = codeSet.getCodeSetId().intValue();
           String taxIdList= profile.getRepositoryTaxonomyIdList();
           if (taxIdList != null && taxIdList.trim().length()>0) {
           returnVal = isTaxonomyInList(codeSetIdInt, taxIdList);
           }
           
	       getLogger().log(Level.FINE, "Exit ");
	       
	       return returnVal;
	}
	/**
	 * get the linked Repository Setup by the taxonomy name.
	 * 
	 * @param masterRepositoryObj
	 * @param taxonomyName
	 * @param bsession
	 * @return LinkRelationship Object
	 * @throws Exception
	 */
	 public BlinkRelationship isLinkedRepSetup(MasterRepositoryObject masterRepositoryObj, String taxonomyName,
			   Bsession bsession) throws Exception {
		    return isLinkedRepSetup(masterRepositoryObj, taxonomyName, null, bsession);
	 }
	/**
	 * get the linked Repository Setup by the taxonomy name.
	 * 
	 * @param masterRepositoryObj
	 * @param taxonomyName
	 * @param linkSubTypeCode
	 * @param bsession
	 * @return LinkRelationship Object
	 * @throws Exception
	 */
	 public BlinkRelationship isLinkedRepSetup(MasterRepositoryObject masterRepositoryObj, String taxonomyName, Long linkSubTypeCode,
			   Bsession bsession) throws Exception {
		    BlinkRelationship returnValue = null;
		    PreparedStatement stmt = null;
		    ResultSet rs = null;
			int linkRelationshipId = 0;
			CustomDbConnection customConnection = null;
			try {
				getLogger().log(Level.FINE, "Enter");
				customConnection = new CustomDbConnection();
				Connection conn =  customConnection.getConnection();
				/* check that the taxonomy is registered for the repository's profile */
				boolean isLinkRel = this.isLinkRelTaxonomy( masterRepositoryObj.getMasterRepository().getBprofile(), taxonomyName, bsession);
				if (isLinkRel ) {
					String sql = "select lcr.link_relationship_ID from B_LINK_CHILD_REPOSITORY lcr, b_link_relationship lr, b_master_repository mr " +
					"where lcr.LINK_RELATIONSHIP_ID = lr.link_relationship_id and lr.parent_repository_id = "+masterRepositoryObj.getMasterRepository().getRepositoryId().intValue() +
					" and mr.master_repository_id = lcr.child_repository_id and mr.repository_type = "+4L;
					if (linkSubTypeCode != null){
						sql +=  " and lr.sub_type_code = '"+linkSubTypeCode+"'";
					}
					stmt =conn.prepareStatement(sql);
					rs = stmt.executeQuery();
					if (rs != null) {
						while (rs.next()) {
							linkRelationshipId = rs.getInt(1);
						}
						rs.close();
					}
					stmt.close();
					if (linkRelationshipId > 0) {
						RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
						returnValue = repositoryLinkFacade.getLinkRelationship(new Long(linkRelationshipId), true, bsession);
					}
				} 
			} catch (Exception ex) {
				String str = "Problem in isLinkedRepSetup: " + ex.getMessage();
				getLogger().log( Level.SEVERE, str );
				Object[] vargs = {str};
				throw new CatalogException("repositoryData.facade", "isLinkedRepSetup", vargs, bsession);
			}finally{
				 try{
					if (stmt != null){
						stmt.close();
					}
					try{
						if (customConnection != null ) customConnection.closeIfLocal();
					}catch(Exception e){}
				}catch(Exception e){}
			}
		    return returnValue;
   }
	/**
	 * get the linked Repository Setup by the taxonomy name.  Should only be one.
	 * 
	 * @param masterRepositoryObj
	 * @param taxonomyName
	 * @param bsession
	 * @return LinkRelationship Object
	 * @throws Exception
	 */
	 public BlinkRelationship isLinkedRepSetup2(MasterRepositoryObject masterRepositoryObj, String taxonomyName,
			   Bsession bsession) throws Exception {
			BlinkRelationship returnValue = null;
		    PreparedStatement stmt = null;
		    ResultSet rs = null;
			int linkRelationshipId = 0;
			CustomDbConnection customConnection = null;
			try {
				getLogger().log(Level.FINE, "Enter");
				customConnection = new CustomDbConnection();
				Connection conn =  customConnection.getConnection();
				
				/* check that the taxonomy is registered for the repository's profile */
				boolean isLinkRel = this.isLinkRelTaxonomy( masterRepositoryObj.getMasterRepository().getBprofile(), taxonomyName, bsession);
				if (isLinkRel ) {
					String sql = "select lcr.link_relationship_ID from B_LINK_CHILD_REPOSITORY lcr, b_link_relationship lr, b_master_repository mr " +
					"where lcr.LINK_RELATIONSHIP_ID = lr.link_relationship_id and lr.parent_repository_id = "+masterRepositoryObj.getMasterRepository().getRepositoryId().intValue() +
					" and mr.master_repository_id = lcr.child_repository_id and lr.sub_type_code = ";
					if (DataAccessHelper.isSQLServer){
						sql += "1";
					}else if (DataAccessHelper.isPostgreSQL){
						sql +=  "'"+"1"+"'";
					}
					stmt =conn.prepareStatement(sql);
					rs = stmt.executeQuery();
					if (rs != null) {
						int count = 0;
						while (rs.next()) {
							linkRelationshipId = rs.getInt(1);
							count ++;
						}
						rs.close();
						if (count > 1 ){
							Object[] vargs = {masterRepositoryObj.getMasterRepository().getName()};
							throw new CatalogException("repositoryData.facade", "repository.data.facade.error.muiltHierRepo", vargs,bsession);
						}
					}
					stmt.close();
					
					if (linkRelationshipId <= 0){
						String str = "none of the link relationships for Repository: "+masterRepositoryObj.getMasterRepository().getName() +" have subType = taxonomyCatalog.";
						getLogger().log(Level.SEVERE, str);
						Object[] vargs = {str};
						throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getSearchConfigNodeListLinkedRep", vargs, bsession);						
					}
					RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
					returnValue = repositoryLinkFacade.getLinkRelationship(new Long(linkRelationshipId), true, bsession);
					
				} else {
					String str = "Taxonomy: "+taxonomyName +" has not been registered for use for Repository: " + masterRepositoryObj.getMasterRepository().getName();
					getLogger().log( Level.SEVERE, str );
				}
			} catch (CatalogException cex) {
				String str = "Problem in isLinkedRepSetup: " + cex.getMessage();
				throw cex;
			} catch (Exception ex) {
				String str = "Problem in isLinkedRepSetup: " + ex.getMessage();
				getLogger().log( Level.SEVERE, str );
				Object[] vargs = {str};
				throw new CatalogException("repositoryData.facade", "isLinkedRepSetup", vargs, bsession);
			}finally{
				 try{
					 if (stmt != null) stmt.close();
	               }catch(Exception e){}
				 try{
					if (customConnection != null ) customConnection.closeIfLocal();
					}catch(Exception e){}
				}
		    return returnValue;
	 }
					
		public String getChildLinkRepName(BlinkRelationship lr) throws Exception{
			String returnValue = "";
			if (lr != null){
				/* need to get the Child Repository Name */
				 Set<BlinkChildRepository> childRepSet = lr.getBlinkChildRepositories();
				 if (childRepSet != null){
					 Iterator<BlinkChildRepository> childIter = childRepSet.iterator();
					 while (childIter.hasNext()){
						 BlinkChildRepository childRepLink = childIter.next();
						 BmasterRepository childRep =  childRepLink.getBmasterRepository();
						 if (childRep.getRepositoryType()!= null && childRep.getRepositoryType().intValue() == 4L){
							 returnValue = childRep.getName();
						 }
					 }
				 }else{
					 return returnValue;
				 }
			}
			return returnValue;
		}
		public Long getChildLinkRepId(BlinkRelationship lr, Bsession bsession) throws Exception{
			Long returnValue = null;
			RepositoryLinkFacade linkFacade = RepositoryLinkFacade.getNewInstance();
			lr = linkFacade.getLinkRelationship(lr.getLinkRelationshipId(), bsession);
			/* need to get the Child Repository id */
			Set<BlinkChildRepository> linkChildRepositorySet = lr.getBlinkChildRepositories();
			  
		    Iterator<BlinkChildRepository> linkChildIterator =linkChildRepositorySet.iterator();
		    //this should only have one
		    BlinkChildRepository linkChildRepository = linkChildIterator.next();
		    BmasterRepository childRep = linkChildRepository.getBmasterRepository();
		    returnValue = childRep.getMasterRepositoryId();
			return returnValue;	
			
		}
		public ArrayList<EnableTreeNode> getEnableTreeItemsUncategorized(MasterRepositoryObject masterRepositoryObj,
				String taxonomyName, long activeInd,long start, long end, Bsession bsession) throws CatalogException {
			return getEnableTreeItemsUncategorized(masterRepositoryObj, taxonomyName, activeInd, start, end, bsession);
		}
		

	}
