package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SearchOption;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import org.hibernate.SessionFactory;

public class RepositoryLinkFacade extends BaseFacade {
	private SessionFactory factory = null;
	

	/**
	 * Retrieves the items not linked to the given item when the link
	 * relationship is a relational link (link type code "0").
	 */
	public CustomRepositoryItemList getNotLinkedChildItemList(
			CustomRepositoryItem item,
			BlinkRelationship linkRelationship,
			BuserPreference childUserPreference,
			List<BtextSearchConfig> textSearchConfigList,
			boolean doTextMarkUp,
			SearchCriteria singleFilter,
			SortCriteria singleSort,
			boolean getTotalInd,
			int startRow,
			int endRow,
		  	Bsession bsession)
		throws CatalogException {
		CustomHibernateSession chSession = null;
		CustomRepositoryItemList result = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			// Returns null without opening a session; the finally block then has nothing to close.
			if (item == null || linkRelationship == null) {
				return result;
			}
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			
			// Only link type "0" is handled; any other type returns null. A null type code throws
			// inside the try and is wrapped as a CatalogException.
			if (linkRelationship.getLinkTypeCode().equals("0")) {
				result = getLinkedParentItemListWithRelationalLink(
						item,
						linkRelationship,
						false,
						childUserPreference,
						false,
						textSearchConfigList,
						doTextMarkUp,
						singleFilter,
						singleSort,
						getTotalInd,
						startRow,
						endRow,
						null,
						bsession); 
			}
		}
		catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			getLogger().severe(e);
			Object[] vargs = new Object[]{item == null ? "" : item.getRepositoryId()};
			CatalogException ce =
				new CatalogException(
					"repositoryLink.facade",
					"repository.data.facade.error.getLinkedChildItem",
					vargs,
					e,
					bsession);
			throw ce;
		}
		finally {
			// An exception from closing replaces any exception already thrown from the try block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = new Object[]{item == null ? "" : item.getRepositoryId()};
				CatalogException ce =
					new CatalogException(
							"repositoryLink.facade",
							"repository.data.facade.error.getLinkedChildItem",
								vargs,
								e,
								bsession);
				throw ce;
			}
		}
		// Exit is logged only on the normal path.
		getLogger().log(Level.FINE, "Exit");
		return result;
	}

	/**
	 * Looks into the repository link table and
	 * retrieves the child items of the item for a manual link
	 */
	private CustomRepositoryItemList getLinkedChildItemListWithManualLink(
			CustomRepositoryItem item,
			BlinkRelationship linkRelationship,
			boolean linkedInd,
			BuserPreference childUserPreference,
			BtextSearchConfig textSearchConfig,
			boolean doTextMarkUp,
			SearchCriteria singleFilter,
			SortCriteria singleSort,
			boolean getTotalInd,
			int startRow,
			int endRow,
			Bsession bsession) throws Exception {
		CustomRepositoryItemList itemList = new CustomRepositoryItemList();
		
		List<BrepositoryLink> repoLinkList = 
			getRepositoryLinkList(linkRelationship , item.getItemId(), true, bsession);
		// An empty link list ends the call only for linked lookups. For not-linked lookups the
		// search goes on, since no child is excluded.
		if (repoLinkList == null || repoLinkList.size() == 0) {
			if (linkedInd) {
				return itemList;
			}
		}
		
		Set<BlinkChildRepository> childRepos = linkRelationship.getBlinkChildRepositories();
		if (childRepos == null || childRepos.size() == 0) {
			return itemList;
		}
		
		BmasterRepository childRepository = null;
		// Only the last child repository in iteration order is kept. With several entries, which
		// one is used depends on the set's order.
		Iterator<BlinkChildRepository> iter = childRepos.iterator();
		while (iter.hasNext()) {
			BlinkChildRepository linkChildRepository = iter.next();
			childRepository = linkChildRepository.getBmasterRepository();
		}
		// This is also reached when every entry has a null master repository.
		if (childRepository == null) {
			throw(new Exception("childRepository is not defined"));
		}
		
		// Stays null for the system user, and null is passed on to the where clause and the item
		// fetch.
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		// determine current user
		boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
		if (!isSystemUser) {
			// construct map of profile security
			SecurityFacade securityFacade = SecurityFacade.getNewInstance();
			attrSecurityMap = securityFacade.getAttrSecurityMap(childRepository.getMasterRepositoryId(),
			                                                  0,
			                                                  bsession);
		}

		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		MasterRepositoryObject masterRepositoryObj = 
			repositoryFacade.getMasterRepository(childRepository.getRepositoryId(), bsession);
		
		// retrieve the child repository master profile...
		Bprofile bProfile = masterRepositoryObj.getMasterRepository().getBprofile();

		BaseCatalog baseCatalog = null;
		RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
		// When the profile has no format type code, it is looked up by profile id before the
		// catalog is chosen.
		if (bProfile.getFormatTypeCode() == null) {
			String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(bProfile.getProfileId(), bsession);
			CatalogFactory catalogFactory = CatalogFactory.getInstance();
			baseCatalog = 
				catalogFactory.getCatalog(formatTypeCode,
				                                                               bsession);
		}
		else {
			CatalogFactory catalogFactory = CatalogFactory.getInstance();
			baseCatalog = 
				catalogFactory.getCatalog(bProfile.getFormatTypeCode(),
				                                                               bsession);
		}
		
		String whereClause = repositoryDataFacade.
				getUserWhereClause(
									masterRepositoryObj,
									childUserPreference, 
									null,
									null,
									textSearchConfig, 
									null,
									null, 
									singleFilter, 
									attrSecurityMap,
									null,
									null,
									bsession);
		// No sort clause is passed, because the order is set afterwards from the link sequence
		// numbers.
		String sortClause = null;
		String snapShotTableName = repositoryDataFacade.getSnapShotTableName(masterRepositoryObj);			
		ArrayList<Long> childItemIdList = retrieveChildItemIdListForManualLink(
	                                         snapShotTableName,
											 childRepository.getRepositoryId(),
											 linkRelationship.getLinkRelationshipId(),
											 linkedInd,
											 item.getItemId(),
											 startRow,
											 endRow,
											 whereClause,
											 sortClause,
											 null);
		// now we need to sort this list on the childSequenceNum as is expected
		if(repoLinkList != null && repoLinkList.size() > 0)
		{
			// Maps child item id to its link row; if a child appears twice, the last row wins.
			HashMap<Long, BrepositoryLink> idToRLMap = new HashMap<>();
			for(BrepositoryLink rl : repoLinkList) {
				idToRLMap.put(rl.getChildItemId(), rl);
			}
	
			List<BrepositoryLink> temprlList = new ArrayList<>(childItemIdList.size());
			BrepositoryLink brl = null;
			for(Long cId : childItemIdList) {
				brl = idToRLMap.get(cId);
				if(brl != null) {
					temprlList.add(brl);
				}
			}
			// A null sequence number sorts before any set one. Collections.sort is stable, so ties
			// and pairs of nulls keep the order in which the ids were retrieved.
			Collections.sort(temprlList, new Comparator<BrepositoryLink>() {
										public int compare(BrepositoryLink o1, BrepositoryLink o2) {
											if(o1.getChildSequenceNum() != null && o2.getChildSequenceNum() != null) {
												return o1.getChildSequenceNum().compareTo(o2.getChildSequenceNum());
											}
											else if(o1.getChildSequenceNum() == null && o2.getChildSequenceNum() != null) {
												return -1;
											}
											else if(o1.getChildSequenceNum() != null && o2.getChildSequenceNum() == null) {
												return 1;
											}
											else {
												return 0;
					}
				}
			});							
			// replace the retrieved child item ids with the ones ordered by child sequence number
			if(temprlList.size() > 0) {
				childItemIdList.clear();
				for(BrepositoryLink rl : temprlList) {
					childItemIdList.add(rl.getChildItemId());
				}
			}
		}
		
		itemList = repositoryDataFacade.getItemListByItemIdUsingParser(masterRepositoryObj,
				childItemIdList,
				null,
				null,
				masterRepositoryObj.getMasterRepository().getBprofile(),
				childUserPreference,
				false,
				baseCatalog,
				attrSecurityMap,
				false,
				bsession);
		
		int count = 0;
		// For linked lookups the total is the number of link rows for the parent, not the size of
		// the fetched page and not filtered by the where clause. It is 0 when the page came back
		// empty.
		if (linkedInd) {
			if (childItemIdList != null && childItemIdList.size() != 0) {
				count = 0;
				if (repoLinkList != null && repoLinkList.size() > 0) {
					count = repoLinkList.size();
				}
			}
		}
		else {
			count = getTotalChildItemCountForManualLink(
					null,
				    snapShotTableName,
					whereClause,
				    item.getItemId(), 
					linkRelationship.getLinkRelationshipId(), 
					linkedInd);
		}
		itemList.setTotalRows(new Long(count));
		
		getLogger().log(Level.FINE, "Exit");
		return itemList;
	}

	/**
	 * Used to get the corresponding child snapshot
	 * for textSearchConfig for getLinkedChildItemListWithRelationalLink
	 */
	private BtextSearchConfig getChildTextSearchConfigFromLinkJoinCondition(
			BlinkRelationship linkRelationship,
			CustomRepositoryItem item,
			boolean linkedInd,
			Bsession bsession) {
		if (linkRelationship == null || item == null) {
			return null;
		}
		
		Set<BlinkJoinCondition> linkJoinConditionSet = linkRelationship.getBlinkJoinConditions();
		try {
			// If loading fails, the exception is swallowed and the join conditions held so far are
			// used.
			if(!isSetInitialized(linkJoinConditionSet)) {
				List<BlinkJoinCondition> jcList = getLinkJoinConditionList(
                   linkRelationship.getLinkRelationshipId(), false, bsession);
				linkJoinConditionSet = new HashSet<BlinkJoinCondition>();
				linkJoinConditionSet.addAll(jcList);
			}
		}
		catch(Exception e) {
			// go on with the join conditions held so far
		}
		
		if (linkJoinConditionSet == null || linkJoinConditionSet.size() == 0) {
			return null;
		}
		
		BtextSearchConfig linkSearchConfig = new BtextSearchConfig();
		linkSearchConfig.setBtextSearchConfigAttrs(new HashSet<BtextSearchConfigAttr>());
		Iterator<BlinkJoinCondition> iter = linkJoinConditionSet.iterator();
		// Temporary ids count down from -1, one per condition. The caller's extra attribute uses
		// -101, so the two ranges stay apart for up to 100 conditions.
		int fakeId = 0;
		int nullValueCount = 0;
		while (iter.hasNext()) {
			fakeId--;
			BlinkJoinCondition linkJoinCondition = iter.next();
			BtextSearchConfigAttr textSearchConfigAttr = new BtextSearchConfigAttr();
			textSearchConfigAttr.setTextSearchConfigAttrId(new Long(fakeId));
			textSearchConfigAttr.setBformatAttr(linkJoinCondition.getBformatAttrByChildFormatAttrId());
			textSearchConfigAttr.setSearchTypeCode(new Long(10L));
			
			if (linkJoinCondition.getBformatAttrByParentFormatAttrId() != null) {
				// Parent values sit in the item map under "F_" plus the parent format attribute
				// id, so id 42 is read from "F_42".
				String attrName = "F_" + 
					  linkJoinCondition.getBformatAttrByParentFormatAttrId().getFormatAttrId();
				CustomFormatAttrValue attrValue = (CustomFormatAttrValue)item.getItemMap().get(attrName);
				// For not-linked lookups an empty parent value returns a config with no search
				// attributes. The break means nullValueCount stays 0, so the check below does not
				// turn that into null.
				if (attrValue == null || attrValue.getValue() == null || attrValue.getValue().length() == 0) {
					if (!linkedInd) {
						// an empty parent value: drop all search attributes and stop
						linkSearchConfig.getBtextSearchConfigAttrs().clear();
						break;
					}
					else {
						// count empty parent values; if all of them are empty, null is returned below
						nullValueCount++;
					}
				}
				// A condition with no child attribute is a constant test and never becomes a
				// search attribute. It passes when the join value equals the parent value, or when
				// both are null. Any other outcome returns null, so no children match at all.
				if (textSearchConfigAttr.getBformatAttr() == null) {
					String parentValue = attrValue == null ? null : attrValue.getValue();
					if (linkJoinCondition.getJoinValue() == null && parentValue == null) {
						continue;
					}
					if(linkJoinCondition.getJoinValue() != null && linkJoinCondition.getJoinValue().equals(parentValue)) {
						continue;
					}
					return null;
				}
				String valueToUse = null;
				if (attrValue != null) {
					valueToUse = attrValue.getValue();
				}
				textSearchConfigAttr.setDefaultValue(valueToUse);
			}
			else {
				// A condition with neither a parent nor a child attribute cannot be searched, so
				// the whole config is dropped.
				if (textSearchConfigAttr.getBformatAttr() == null) {
					return null;
				}
				// With no join value the child attribute is searched with type 18 and no default.
				// Otherwise the join value is matched with type 10.
				if (linkJoinCondition.getJoinValue() == null || linkJoinCondition.getJoinValue().length() == 0) {
					textSearchConfigAttr.setSearchTypeCode(new Long(18L));
				}
				else {
					textSearchConfigAttr.setDefaultValue(linkJoinCondition.getJoinValue());
				}
			}
			linkSearchConfig.getBtextSearchConfigAttrs().add(textSearchConfigAttr);
		}
		
		// Null is returned only if every join condition met an empty parent value. With two
		// conditions where one is empty and one is set, the config is returned, and the empty one
		// gets an empty or null default value.
		if (nullValueCount == linkJoinConditionSet.size()) {
			// all join conditions are returning a null target so we need to return a null
			return null;
		}
		return linkSearchConfig;
	}

	/**
	 * Retrieves the child items of a relational link by searching the
	 * child repository with the link's join conditions
	 */
	private CustomRepositoryItemList getLinkedChildItemListWithRelationalLink(
	  CustomRepositoryItem item,
	    BlinkRelationship linkRelationship,
		boolean linkedInd,
		BuserPreference childUserPreference,
		boolean includeAllDynamicAttr,
		List<BtextSearchConfig> childSearchConfigList,
		boolean doTextMarkUp,
		SearchCriteria singleFilter,
		SortCriteria singleSort,
		boolean getTotalInd,
		int startRow,
		int endRow,
		SearchOption searchOption,
		Bsession bsession) throws Exception {
		CustomRepositoryItemList result = new CustomRepositoryItemList();
		Set<BlinkJoinCondition> linkJoinConditionSet = linkRelationship.getBlinkJoinConditions();
		// Join conditions that are not initialized are loaded by relationship id. Unlike the
		// helper, a load failure here propagates.
		if(!isSetInitialized(linkJoinConditionSet)) {
			List<BlinkJoinCondition> jcList = getLinkJoinConditionList(
                linkRelationship.getLinkRelationshipId(), false, bsession);
			linkJoinConditionSet = new HashSet<BlinkJoinCondition>();
			linkJoinConditionSet.addAll(jcList);
		}

		if (linkJoinConditionSet == null || linkJoinConditionSet.size() == 0) {
			return result;
		}
		
		BtextSearchConfig linkSearchConfig = 
			getChildTextSearchConfigFromLinkJoinCondition(linkRelationship, item, linkedInd, bsession);
			
		if (linkSearchConfig == null) {
			return result;
		}

		// Decremented once before use, giving -101.
		int fakeId = -100;
		RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
		// Subtype "3" adds one more search attribute. It matches the parent repository name
		// against the DAM link attribute, which needs valid DAM info or a CatalogException is
		// thrown.
		if (linkRelationship.getSubTypeCode() != null &&
			linkRelationship.getSubTypeCode().equals("3")) {
			fakeId--;
			BtextSearchConfigAttr textSearchConfigAttr = new BtextSearchConfigAttr();
			textSearchConfigAttr.setTextSearchConfigAttrId(new Long(fakeId));

			PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
			if(damInfo == null || !damInfo.isValid()) {
				Object[] vargs = {};
				CatalogException ce = new CatalogException("repositoryLink.facade", "repository.data.facade.error.getDAMLinkInfo", vargs, bsession);
				throw ce;
			}
			
			BmasterRepository parentLinkRepo = linkRelationship.getBmasterRepository();
			// When the link carries no repository or no name, the item's own master repository is
			// used first. Only after that is the repository loaded by id.
			if(linkRelationship.getBmasterRepository() == null || linkRelationship.getBmasterRepository().getName() == null) {
				if(item.getMasterDetailObject() != null && item.getMasterDetailObject().getMasterRepository() != null && item.getMasterDetailObject().getMasterRepository().getName() != null) {
					parentLinkRepo = item.getMasterDetailObject().getMasterRepository();
				}
				else {
					parentLinkRepo = repositoryFacade.getMasterRepository(linkRelationship.getBmasterRepository().getMasterRepositoryId(), bsession).getMasterRepository();
				}
			}
			String repoName = parentLinkRepo.getName();
			// if this repository is staging and has a partner we need to use the staging partner repo name instead
			if(parentLinkRepo.getStagingProductionInd() != null && parentLinkRepo.getStagingProductionInd().intValue() == 2 
			        && parentLinkRepo.getStagingProdPartnerRepoId() != null)
			{
				BmasterRepository stageRepo = repositoryFacade.getMasterRepositoryLite(parentLinkRepo.getStagingProdPartnerRepoId(), bsession);
				if(stageRepo != null) {
					repoName = stageRepo.getName();
				}
			}
			textSearchConfigAttr.setDefaultValue(repoName);
			linkSearchConfig.getBtextSearchConfigAttrs().add(textSearchConfigAttr);
			textSearchConfigAttr.setBformatAttr(damInfo.getDamLinkAttrRepoName());
			textSearchConfigAttr.setSearchTypeCode(new Long(10L));
		}
		
		// The usage flag is set only for not-linked lookups; linked lookups leave it unchanged.
		if (linkedInd == false) {
			linkSearchConfig.setUsageFlag(1);
		}
		
		BmasterRepository childLinkRepository = null;
		Set<BlinkChildRepository> linkChildRepositorySet = linkRelationship.getBlinkChildRepositories();
		if(!isSetInitialized(linkChildRepositorySet)) {
			List<BlinkChildRepository> lcrList = getLinkChildRepositoryList(
																linkRelationship, bsession);
			linkChildRepositorySet = new HashSet<BlinkChildRepository>();
			linkChildRepositorySet.addAll(lcrList);																
		}

		// Only the last child repository in iteration order is used.
		Iterator<BlinkChildRepository> linkChildRepositoryIterator = linkChildRepositorySet.iterator();
		while (linkChildRepositoryIterator.hasNext()) {
			BlinkChildRepository linkChildRepository = linkChildRepositoryIterator.next();
			childLinkRepository = linkChildRepository.getBmasterRepository();
		}
		
		getLogger().log(Level.FINE, "childLinkRepository: " + childLinkRepository);
		getLogger().log(Level.FINE, "repositoryFacade: " + repositoryFacade);
		
		// Having no child repository is an error here, not an empty result.
		if (childLinkRepository != null) {
			MasterRepositoryObject childRepository = repositoryFacade.getMasterRepository(
			                                       childLinkRepository.getMasterRepositoryId(),
			                                       bsession);
				
			HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
			// determine current user
			boolean isSystemUser = DataAccessHelper.isSystemUser(bsession.getBuser());
			if (!isSystemUser) {
				// construct map of profile security
				SecurityFacade securityFacade = SecurityFacade.getNewInstance();
				attrSecurityMap = securityFacade.getAttrSecurityMap(childRepository.getMasterRepository().getMasterRepositoryId(),
				                                                      0,
				                                                      bsession);
			}
				
			Bprofile profile = childLinkRepository.getBprofile();
			BaseCatalog baseCatalog = null;
			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
			if (profile.getFormatTypeCode() == null) {
				String formatTypeCode = repositoryDataFacade.getProfileFormatTypeCode(profile.getProfileId(), bsession);
				baseCatalog = CatalogFactory.getInstance().getCatalog(formatTypeCode, bsession);
			}
			else {
				baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
			}
				
			result = repositoryDataFacade.getUserItemList(childRepository,
		                                            baseCatalog,
		                                          profile.getProfileId(),
		                                            childUserPreference,
		                                            includeAllDynamicAttr,
		                                            null,
														null,
														childSearchConfigList,
														linkSearchConfig,
														null,
														doTextMarkUp,
														singleFilter,
														singleSort,
														getTotalInd ? 1 : 0,
														startRow,
														endRow,
														attrSecurityMap,
														searchOption,
														bsession,
														false);
		}
		else {
			throw new Exception("no child repostory defined");
		}
		
		return result;
	}

	
}
