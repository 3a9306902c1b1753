package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.HierarchyValueDTO;
import com.mitevan.epim.restservice.model.ReportParamDTO;
import com.mitevan.epim.restservice.model.RepositoryDTO;
import com.mitevan.epim.restservice.model.RepositoryGroupDTO;
import com.mitevan.epim.restservice.model.SimpleListDTO;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryGroup;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.CustomSnapshotValueList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RepoUtil extends BaseUtil {
	private ProfileFacade pf_ = ProfileFacade.getInstance();
	private RepositoryFacade rf_ = RepositoryFacade.getNewInstance();
	private RepositoryDataFacade rdf_ = RepositoryDataFacade.getNewInstance();
	private AdminFacade af_ = AdminFacade.getNewInstance();	
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	private boolean useNativeType = false;
	
	  /**
	   * Returns the master repositories of the given profile type, the one with the given name,
	   * or all of them, as DTOs with their permission strings.
	   * @param name Repository name
	   * @param profileType  Repository profile type
	   * @param bs   Instance of Bsession
	   * @return     List of RepositoryDTO objects, or null if no repository was found
	   * @throws Exception
	   */
	  public List<RepositoryDTO> getRepositoryList(String name, String profileType, Bsession bs) throws Exception{
		  List<BmasterRepository> bRepoList = null;
		  RepositoryDTO rep = null;		  
		  // Profile type takes precedence over name, and with neither, all master repositories are
		  // listed.
		  if(profileType!=null&&profileType.length()!=0){
			  bRepoList = rf_.getRepositoryListByProfileType(profileType, bs);
		  } else if(name!=null&&name.length()!=0){
			  bRepoList = new ArrayList<BmasterRepository>();
			  BmasterRepository bmr = rf_.getMasterRepository(name, bs);
			  if(bmr!=null)
				  bRepoList.add(bmr);
		  }else
			  bRepoList = rf_.getMasterRepositoryList(bs);
		  List<RepositoryDTO> objList = new ArrayList<RepositoryDTO>();
		  boolean hasAllPermission = false;
		  //check for all permission using user id and all permission id
		  if(bRepoList==null||bRepoList.size()==0)
			  return null;
		  // A user id of 1, or membership in any group with id 1, grants all permissions, and
		  // every repository then gets the fixed permission value 31743 instead of its own
		  // permitted operation.
		  if(bs.getBuser().getUserId().longValue() == 1)
			  hasAllPermission = true;
		  else{
			 List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);
			 if(groups!=null&&groups.size()>0){
				 Iterator<Bgroup> iter = groups.iterator();
				 // Stops at the first group with id 1, since one match is enough.
				 while(iter.hasNext()&&!hasAllPermission){
					 Bgroup group = iter.next();
					 if(group.getGroupId().longValue() == 1)
						 hasAllPermission = true;
				 }			  
			 }
		  }
		  if(bRepoList!=null&&bRepoList.size()>0){
			  for(BmasterRepository bmr:bRepoList){
				  // Null entries are skipped, so the result can be shorter than the input.
				  if(bmr == null)
					  continue;
				  String permissions = null;
				  if(hasAllPermission)
					  permissions = convertPermission(new Integer(31743));
				  else
					  permissions = convertPermission(bmr.getPermittedOperation());
				  // The all-permission flag is passed on alongside the permission string.
				  rep = (RepositoryDTO)ObjCopyUtil.copyObj(bmr, hasAllPermission,permissions, useNativeType);
				  objList.add(rep);
			  }
			  return objList;
		  }else return objList;
	  }
	  /**List of repository group, do combine with dto object
	   * 
	   * @param bRepoGroupList
	   * @param bs
	   * @return
	   * @throws Exception
	   */
	  public List<RepositoryGroupDTO> getRepositoryGroupList(List<BrepositoryGroup> bRepoGroupList, Bsession bs) throws Exception{
		  RepositoryGroupDTO rep = null;
		  List<RepositoryGroupDTO> objList = new ArrayList<RepositoryGroupDTO>();
		  boolean hasAllPermission = false;
		  //check for all permission using user id and all permission id
		  if(bRepoGroupList==null||bRepoGroupList.size()==0)
			  return null;
		  if(bs.getBuser().getUserId().longValue() == 1)
			  hasAllPermission = true;
		  else{
			 List<Bgroup> groups = af_.getUserGroupList(bs.getBuser().getUserId(), bs);
			 if(groups!=null&&groups.size()>0){
				 Iterator<Bgroup> iter = groups.iterator();
				 while(iter.hasNext()&&!hasAllPermission){
					 Bgroup group = iter.next();
					 if(group.getGroupId().longValue() == 1)
						 hasAllPermission = true;
				 }			  
			 }
		  }
		  if(bRepoGroupList!=null&&bRepoGroupList.size()>0){
			  for(BrepositoryGroup brg:bRepoGroupList){
				  if(brg == null)
					  continue;
				  String permissions = null;
				  // Same all-permission rule as for repositories: the fixed value 31743 replaces
				  // each group's own permitted operation.
				  if(hasAllPermission)
                     permissions = convertPermission(new Integer(31743));
                  else
                     permissions = convertPermission(brg.getPermittedOperation());
				  rep = (RepositoryGroupDTO)ObjCopyUtil.copyObj(brg, permissions, useNativeType);
				  objList.add(rep);
			  }
			  return objList;
		  }else return objList;
	  }  
	  
	  /**Get applicable hierarchy list by passing repository Id
	   * @param repositoryId
	   * @param bs
	   * @return
	   */
	  public ArrayList<HierarchyValueDTO> getHierarchListByRepoId(Long repositoryId, Bsession bs){
		    Set<String> repTaxIdSet = new HashSet<String>();
		    List<String> profileTaxIdList = new ArrayList<String>() ;
			ArrayList<HierarchyValueDTO> objList = new ArrayList<HierarchyValueDTO>();
			Iterator<BformatAttr> iterator;
			try{
				MasterDetailObject repoObj = rf_.getMasterDetail(repositoryId, bs);
				// Returns null when the repository is not found, but an empty list when it has no
				// matching hierarchies.
				if(repoObj == null)
					return null;
				Bprofile p = pf_.getProfile(repoObj.getMasterRepository().getBprofile().getProfileId(), bs);
				String taxIds = pf_.getProfileClassificationList(p, bs);
				if(taxIds!=null){
					// Ids are split on commas without trimming, so " 12" does not match "12" in
					// the set.
					String [] ta = taxIds.split(",");
					for(String t:ta)
						repTaxIdSet.add(t);
				}
				// profile taxonomy id list
				taxIds = p.getRepositoryTaxonomyIdList();
				if(taxIds!=null){
					String [] ta = taxIds.split(",");
					for(String t:ta)
						profileTaxIdList.add(t);
				}				
				BformatAttr formatAttr = null;
				for (iterator = repoObj.getFormatAttrMap().values().iterator(); iterator.hasNext();){
				   formatAttr =  (BformatAttr)iterator.next();
				   //add codeset check
				   if(formatAttr.getBcodeSet()==null||formatAttr.getSpecialFunctionInd()==null||!repTaxIdSet.contains(formatAttr.getBcodeSet().getCodeSetId().toString()))
					   continue;
				   HierarchyValueDTO obj = new HierarchyValueDTO();
				   // This is checked in Code higherarchy
				   if(formatAttr.getBdynAssoc()!=null){
					   // For attributes with a dynamic association, the code set's permitted
					   // operation is reloaded and copied onto the attribute's code set.
					   BcodeSet codeSet = pf_.getCodeSet(formatAttr.getBcodeSet().getCodeSetId(), bs, true, false);
					   formatAttr.getBcodeSet().setPermittedOperation(codeSet.getPermittedOperation());
				   }
				   
				   Long hierInd = 0L;
				   String hiearchyLabel = envMgr.getMessageByLocale("recordlisting.hierarchy.type.restricted.hierarchy", bs, "Restricted Hierarchy");
				   obj.setType(hierInd);
				   if(formatAttr.getBcodeSet().getBcodeSetType().getHierarchyInd()!=null)
					   hierInd = formatAttr.getBcodeSet().getBcodeSetType().getHierarchyInd();
				   // Indicators 25 and 31 both carry the dynamic association id; only 25 switches
				   // the label to Taxonomy and the type to 2, while 31 keeps the Restricted
				   // Hierarchy label.
				   if(formatAttr!=null&&formatAttr.getSpecialFunctionInd()!=null&&(formatAttr.getSpecialFunctionInd().longValue()==25L ||formatAttr.getSpecialFunctionInd().longValue()==31L)){
					   // check taxonomy or restricted hierarchy
					   if(formatAttr.getSpecialFunctionInd().longValue()==25L ){
						   hiearchyLabel = envMgr.getMessageByLocale("recordlisting.hierarchy.type.taxonomy", bs, "Taxonomy");
						   obj.setType(new Long(2));
					   }
					   if(formatAttr.getBdynAssoc()!=null&&formatAttr.getBdynAssoc().getDynAssocId()!=null){
						   obj.setDynAssocId(formatAttr.getBdynAssoc().getDynAssocId());
						   if(formatAttr.getBcodeSet().canEdit())
							   ;
					   }
				   }
				   // For example, attribute "Color" with code set "Colors" under indicator 25
				   // gives "Color - Colors (Taxonomy)". String.valueOf turns a null name into
				   // "null" instead of throwing.
				   String lable = new StringBuilder(String.valueOf(formatAttr.getName(bs.getLanguage()))).append(" - ").append(formatAttr.getBcodeSet().getName(bs.getLanguage())).append(" (").append(hiearchyLabel).append(")").toString();							
				   obj.setName(lable );
				   obj.setCodeSetId(formatAttr.getBcodeSet().getCodeSetId());
				   obj.setAttributeId(formatAttr.getFormatAttrId());
				   objList.add(obj);
				}
				// profile taxonomy
				String hierStr =  envMgr.getMessageByLocale("recordlisting.hierarchy.type.hierarchy", bs, "Hierarchy");
				// Profile taxonomy ids become type 1 entries labelled with the Hierarchy text.
				// Blank ids and ids with no code set are skipped, and a non-numeric id makes
				// Long.valueOf throw.
				if(profileTaxIdList.size()>0){
					BcodeSet cs = null;
					for (String id:profileTaxIdList) {
						if (id == null || id.trim().length() <= 0)
							continue;
						cs = pf_.getCodeSet(Long.valueOf(id), bs);
						if (cs != null) {
							String lable = new StringBuilder(String.valueOf(cs.getName(bs.getLanguage()))).append(" (").append(hierStr).append(")").toString();
							HierarchyValueDTO obj = new HierarchyValueDTO();
							obj.setName(lable);
							obj.setCodeSetId(cs.getCodeSetId());
							obj.setType(new Long(1));
							objList.add(obj);
						}					
					}
				}
			}catch(Exception ex){
				getLogger().severe(ex);
			}
			return objList;
	  }  
	  
	  
	  /**Get custom snapshot list for report
	   * 
	   * @param repositoryId
	   * @param reportParamDTO
	   * @param bs
	   * @return
	   * @throws Exception
	   */
	  public SimpleListDTO<SimpleListDTO<String>> getCustomSnapshotValueList(Long repositoryId, ReportParamDTO reportParamDTO, Bsession bs) throws Exception{
		  // A missing repository or attribute raises ObjNotFoundException naming its id.
		  MasterRepositoryObject repo = rf_.getMasterRepository(repositoryId, bs);
		  if(repo==null)
			  throw new ObjNotFoundException("Repository", repositoryId);
		  BformatAttr formatAttr = fmtAttrManager.getFormatAttrObj(reportParamDTO.getAttibuteId());
		  if(formatAttr==null)
			  throw new ObjNotFoundException("Attribute", reportParamDTO.getAttibuteId());
		  BtextSearchConfig advSearchTsc = null;
		  // A search config id of null or 0 means no text search config is applied.
		  if (reportParamDTO.getSearchConfigId() != null && reportParamDTO.getSearchConfigId().intValue() != 0) {
			  advSearchTsc = rf_.getTextSearchConfigById(reportParamDTO.getSearchConfigId(), bs);
		  }		  
		  Blanguage language = af_.getLanguage(reportParamDTO.getLanguageId(), bs);
		  // Page and page size are turned into a start and end row through EPIMUtility.
		  int startRow = EPIMUtility.getPagingStartRow(reportParamDTO.getPage(), reportParamDTO.getPageSize());
		  int endRow = EPIMUtility.getPagingEndRow(reportParamDTO.getPage(), reportParamDTO.getPageSize());
		  CustomSnapshotValueList bObj = rdf_.getSnapshotValueList(repo.getMasterRepository(), formatAttr,
		    startRow,endRow, advSearchTsc, reportParamDTO.getSavedSetId(), bs, true, language);
		  SimpleListDTO obj = (SimpleListDTO<SimpleListDTO<String>>)ObjCopyUtil.copyObj(bObj);
		  return obj;
	  }	  
}
