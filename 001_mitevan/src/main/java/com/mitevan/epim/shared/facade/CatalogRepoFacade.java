/*
 * Builds a CatalogRepoInfo that describes how a product repository maps onto a catalog taxonomy
 * for one code set. getCatalogRepoInfo logs in as system and asks RepositoryDataFacade whether a
 * catalog link is set up. Without a link, it finds the taxonomy attribute in the repository's own
 * snapshot mappings. With a link, it follows the single join condition, loads the catalog
 * repository through RepositoryFacade and resolves that repository's special-function attributes,
 * naming each field "F_" plus a format attribute id. Exceptions raised during the lookup become an
 * invalid result with a message.
 */
package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CatalogRepoInfo;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMUtility;

import java.util.Iterator;
import java.util.logging.Level;

import org.hibernate.SessionFactory;

public class CatalogRepoFacade 
	extends BaseFacade
{
	private SessionFactory factory;
	
	private CatalogRepoFacade()
	{
		try {
			factory = DataAccessManager.getFactory();
		}
		catch (Exception e) {
			
		}
	}
	
	
	private static final String AUDIT_COMPONENT = "catalogRepo.facade";
	/**
	 * Eagerly created shared instance returned by getInstance, while getNewInstance builds a
	 * separate object on each call.
	 */
	private static CatalogRepoFacade instance_ = new CatalogRepoFacade();
	
			
	public static CatalogRepoFacade getInstance()
	{
		return instance_;
	}
	
	public static CatalogRepoFacade getNewInstance()
	{
		return new CatalogRepoFacade();
	}
	

	
	public CatalogRepoInfo getCatalogRepoInfo(MasterRepositoryObject repoObj, BcodeSet codeSet)
	{
		CatalogRepoInfo catalogRepoInfo = new CatalogRepoInfo();
		// A null argument ends the call at once with valid false. The repository check comes
		// first, so when both are null the message is "Repository is null".
		if ((repoObj == null) || (codeSet == null))
		{
			catalogRepoInfo.setValid(false);
			if (repoObj == null)
				catalogRepoInfo.setErrMsg("Repository is null");
			else
				catalogRepoInfo.setErrMsg("CodeSet is null");
			
			return catalogRepoInfo;
		}
		
		// Names the source repository's snapshot table: repository id 42 gives B_SNAPSHOT_42. It
		// is set before any lookup, so every later return carries it.
		catalogRepoInfo.setProdRepoSnapShotTableName("B_SNAPSHOT_" + 
				repoObj.getMasterRepository().getRepositoryId());
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		
		synchronized (catalogRepoInfo)
		{
			String errMsg = "";
			try
			{
				// The system session is needed both by the link check and by loading the catalog
				// repository further down.
				Bsession bsession = EPIMUtility.loginAsSystem();
				                                            
				// A null result means no catalog link exists for this code set, which selects the
				// unlinked path.
				BlinkRelationship link = 
							repositoryDataFacade.isLinkedRepSetup(repoObj, codeSet.getName(), 
							new Long ("1"), bsession);
				if (link == null)
				{
					catalogRepoInfo.setUseCatalogRepo(false);
					
					// Takes the first snapshot mapping whose attribute is bound to the same code
					// set, comparing ids as ints and skipping attributes with no code set. A
					// matching format attribute 17 gives node value field F_17.
					if (repoObj.getSnapshotFmtAttrMappingMap() != null)
					{
						Iterator<BrepositoryFmtAttrMapping> iter = 
							repoObj.getSnapshotFmtAttrMappingMap().values().iterator();
						while (iter.hasNext()) 
						{
							BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
							if (fmtAttrMapping.getBformatAttr().getBcodeSet() != null
									&& fmtAttrMapping.getBformatAttr().getBcodeSet().getCodeSetId().intValue() ==
										codeSet.getCodeSetId().intValue()) 
							{
								catalogRepoInfo.setNodeValueFname(
										"F_" + fmtAttrMapping.getBformatAttr().getFormatAttrId().intValue());
								catalogRepoInfo.setNodeValueAttr(fmtAttrMapping.getBformatAttr());
								break;
							}
						}
					}
					// A missing taxonomy mapping marks the result invalid, but the sequence lookup
					// still runs.
					if (catalogRepoInfo.getNodeValueAttr() == null)
					{
						catalogRepoInfo.setValid(false);
						errMsg += "Taxonomy attribute not found in repository " +
										repoObj.getMasterRepository().getName() + " for taxonomy " + 
										codeSet.getName();
					}


					// In the unlinked path the sequence attribute comes from the source repository
					// itself, and the method returns right after.
					BformatAttr fmtAttr = 
							repositoryDataFacade.findSpecialFunctionFmtAttr(repoObj, 1L);
					if (fmtAttr == null)
					{
						catalogRepoInfo.setValid(false);
						errMsg += "Catalog repository attribute for sequence is not found.  ";
						return catalogRepoInfo;
					}

					catalogRepoInfo.setSeqNumFname("F_" + fmtAttr.getFormatAttrId().intValue());
					catalogRepoInfo.setSeqNumAttr(fmtAttr);

					return catalogRepoInfo;					
				}
				else
				{
					catalogRepoInfo.setUseCatalogRepo(true);
				}


				Long catRepoId = null;
				// Only the first child repository is used. An empty set makes next() throw, and
				// the generic catch turns that into an invalid result.
				BlinkChildRepository linkChildRepo = 
					link.getBlinkChildRepositories().iterator().next();
				catRepoId = linkChildRepo.getBmasterRepository().getMasterRepositoryId();

				// Exactly one join condition is accepted, because its parent-side attribute
				// becomes the single link column.
				if ((link.getBlinkJoinConditions() == null) || 
						link.getBlinkJoinConditions().size() == 0)
				{
					catalogRepoInfo.setValid(false);
					errMsg += "The link from Repository " + repoObj.getMasterRepository().getName() + 
									" to catalog repository does not have join condition set.";
					return catalogRepoInfo;
				}	
				if (link.getBlinkJoinConditions().size() > 1)
				{
					catalogRepoInfo.setValid(false);
					errMsg += "The link from Repository " + repoObj.getMasterRepository().getName() + 
									" to catalog repository has more then 1 join condition set.";
					return catalogRepoInfo;
				}
				
				BlinkJoinCondition joinCond = 
					link.getBlinkJoinConditions().iterator().next();
	
							
				// The join's parent-side attribute is the product repository column that points at
				// catalog rows.
				catalogRepoInfo.setProdRepoLinkAttrFname("F_" +
						joinCond.getBformatAttrByParentFormatAttrId().getFormatAttrId());
				catalogRepoInfo.setProdRepoLinkAttr(joinCond.getBformatAttrByParentFormatAttrId());
	
				if (catRepoId == null)
				{
					catalogRepoInfo.setValid(false);
					errMsg += "Repository " + repoObj.getMasterRepository().getName() + 
									" does not have link to a catalog repository ";
					return catalogRepoInfo;
				}
					
				MasterRepositoryObject catRepo = 
					repositoryFacade.getMasterRepository(catRepoId, bsession);
				if (catRepo == null)
				{
					catalogRepoInfo.setValid(false);
					errMsg += "Catalog Repository not found for repository: " +
								repoObj.getMasterRepository().getName();
					catalogRepoInfo.setErrMsg(errMsg);
					return catalogRepoInfo;
				}
	
				
				if (catRepo != null)
				{
					catalogRepoInfo.setSnapShotTableName("B_SNAPSHOT_" + 
						catRepo.getMasterRepository().getRepositoryId());
				}
					
					
				catalogRepoInfo.setRepo(catRepo);
				
				// Each special-function lookup below is independent. A missing attribute clears
				// the valid flag and appends its own message, but the remaining lookups still run,
				// so one call reports every missing attribute.
				BformatAttr fmtAttr = 
						repositoryDataFacade.findSpecialFunctionFmtAttr(catRepo, 3L);
				if (fmtAttr == null)
				{
					catalogRepoInfo.setValid(false);
					errMsg += "Catalog repository attribute for hierarchy name is not found.  ";
				}
				else
				{
					catalogRepoInfo.setHierarchyNameFname("F_" + fmtAttr.getFormatAttrId().intValue());
					catalogRepoInfo.setHierarchyNameAttr(fmtAttr);
				}
					
				fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(catRepo, 2L);
				if (fmtAttr == null)
				{
					catalogRepoInfo.setValid(false);
					errMsg += "Catalog repository attribute for node name is not found.  ";
				}
				else
				{
					// In the linked path the node value field comes from the catalog repository,
					// replacing any taxonomy mapping.
					catalogRepoInfo.setNodeValueFname("F_" + fmtAttr.getFormatAttrId().intValue());
					catalogRepoInfo.setNodeValueAttr(fmtAttr);
				}
					
				fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(catRepo, 6L);
				if (fmtAttr == null)
				{
					catalogRepoInfo.setValid(false);
					errMsg += "Catalog repository attribute for id is not found.  ";
				}
				else
				{
					catalogRepoInfo.setIdFname("F_" + fmtAttr.getFormatAttrId().intValue());
					catalogRepoInfo.setIdAttr(fmtAttr);
				}
				
				fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(catRepo, 64L);
				if (fmtAttr == null)
				{
					catalogRepoInfo.setValid(false);
					errMsg += "Catalog repository attribute for parent id is not found.  ";
				}
				else
				{
					catalogRepoInfo.setParentIdFname("F_" + fmtAttr.getFormatAttrId().intValue());
					catalogRepoInfo.setParentIdAttr(fmtAttr);
				}
					
				fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(catRepo, 65L);
				if (fmtAttr == null)
				{
					catalogRepoInfo.setValid(false);
					errMsg += "Catalog repository attribute for link relationshiop path is not found.  ";
				}
				else
				{
					catalogRepoInfo.setLinkPathFname("F_" + fmtAttr.getFormatAttrId().intValue());
					catalogRepoInfo.setLinkPathAttr(fmtAttr);
				}
					
					
				fmtAttr = repositoryDataFacade.findSpecialFunctionFmtAttr(catRepo, 1L);
				if (fmtAttr == null)
				{
					catalogRepoInfo.setValid(false);
					errMsg += "Catalog repository attribute for sequence is not found.  ";
				}
				else
				{
					catalogRepoInfo.setSeqNumFname("F_" + fmtAttr.getFormatAttrId().intValue());
					catalogRepoInfo.setSeqNumAttr(fmtAttr);
				}
			}
			catch (CatalogException e)
			{
				catalogRepoInfo.setValid(false);
				errMsg += e.getNestedMessages();
			}
			catch (Exception e)
			{
				catalogRepoInfo.setValid(false);
				errMsg += e.getMessage();
			}


			// The collected messages are stored and logged once, at SEVERE, only when the valid
			// flag is false.
			if (catalogRepoInfo.isValid() == false)
			{
				catalogRepoInfo.setErrMsg(errMsg);
				getLogger().log(Level.SEVERE, 
							"Error Loading Catalog Repository: " + catalogRepoInfo.getErrMsg());
			}
			return catalogRepoInfo;
		}
	}
}
