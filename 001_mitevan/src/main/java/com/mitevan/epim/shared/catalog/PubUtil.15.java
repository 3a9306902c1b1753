package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

public class PubUtil {


	private static DAMInfoFacade damInfoFacade = DAMInfoFacade.getInstance();

	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	
	
	/**
	 * Builds a user preference (display attributes and levels) from an export template node.
	 */
	public BuserPreference convertExportTemplateToUserPref(PubRepLinkrelNode rootNode,
			boolean includeAllAttr,
			Long validationLevel,
			HashSet<Blanguage> langSet,
			boolean rootOnly,    // stop as soon as I reach the root
			boolean forGetRootItem,
			boolean storeIt,
			Bsession bsession
			)
			throws Exception {
		BuserPreference returnUserPref = null;

		logger.log (Level.FINE, "Enter");
		try {
			if(rootNode == null) {
				logger.log(Level.FINE,"Exit");
				return returnUserPref;
			}
			UserPreferenceFacade upFacade = UserPreferenceFacade.getNewInstance();

			// Format attribute ids already added. Each later section checks this set so an
			// attribute reaches the preference once, and the earlier section decides whether it
			// also gets per-language entries.
			HashSet<Long> frmAttrIdSet = new HashSet<Long>();

			// Create a BuserPreference with a unique name
			returnUserPref = new BuserPreference();
			String name = rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getBpubContext().getName();
			BmasterRepository masterRep = rootNode.getLinkedRepo().getMasterRepository();
			returnUserPref.setName(name + DataAccessHelper.generateUUID());
			returnUserPref.setBuser(bsession.getBuser());
			returnUserPref.setBmasterRepository(masterRep);
			returnUserPref.setUsageInd(1);

			Set<BuserPrefDisplayAttr> userPrefDisplayAttrList = new HashSet<BuserPrefDisplayAttr>();

			long id = -1;
			// When every attribute is included, the template's attributes and key attributes are
			// not added separately.
			if (includeAllAttr) {
				// add all attrs
				MasterRepositoryObject repoObj = rootNode.getLinkedRepo();

				Iterator<BrepositoryFmtAttrMapping> iter = repoObj.getRepositoryFmtAttrMappingList().iterator();
				while(iter.hasNext()) {
					BrepositoryFmtAttrMapping fmtMapping = iter.next();
					BformatAttr fAttr = fmtMapping.getBformatAttr();
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(fAttr);
					// Each new display attribute takes the next negative id (-1, -2, ...), marking
					// it as temporary. An attribute with multi-language support and two selected
					// languages uses three ids: one without a language, then one per language.
					upda.setUserPrefDisplayAttrId(id--);
					userPrefDisplayAttrList.add(upda);
					// is Multilang supported?
					if (fAttr.getMultiLangSupportInd() != null &&
							fAttr.getMultiLangSupportInd().intValue() == 1 && langSet != null) {
						// add user pref attr for each selected lang
						Iterator<Blanguage> langIter = langSet.iterator();
						while(langIter.hasNext()) {
							Blanguage lang = langIter.next();  
							upda = new BuserPrefDisplayAttr();
							upda.setBformatAttr(fAttr);
							upda.setBlanguage(lang);
							upda.setUserPrefDisplayAttrId(id--);
							userPrefDisplayAttrList.add(upda);
						}
					}

					frmAttrIdSet.add(fAttr.getFormatAttrId());
				}
			} else if(!forGetRootItem && rootNode.getPubXmlAttrFormatAttrHash()!=null && rootNode.getPubXmlAttrFormatAttrHash().size() > 0 ) {
				// add attributes in export template
				for(BformatAttr fAttr: rootNode.getPubXmlAttrFormatAttrHash().values()) {
					if(frmAttrIdSet.contains(fAttr.getFormatAttrId())) {
						continue;
					}
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(fAttr);
					upda.setUserPrefDisplayAttrId(id--);
					userPrefDisplayAttrList.add(upda);
					// is Multilang supported?
					if (fAttr.getMultiLangSupportInd() != null &&
							fAttr.getMultiLangSupportInd().intValue() == 1 && langSet != null) {
						// add user pref attr for each selected lang
						Iterator<Blanguage> langIter = langSet.iterator();
						while(langIter.hasNext()) {
							Blanguage lang = langIter.next();  
							upda = new BuserPrefDisplayAttr();
							upda.setBformatAttr(fAttr);
							upda.setBlanguage(lang);
							upda.setUserPrefDisplayAttrId(id--);
							userPrefDisplayAttrList.add(upda);
						}
					}
					frmAttrIdSet.add(fAttr.getFormatAttrId());
				}

				// add key attributes if not already added
				if(rootNode.getKeyAttrHash() != null ) {
					for(BformatAttr fAttr: rootNode.getKeyAttrHash().values()) {
						if(frmAttrIdSet.contains(fAttr.getFormatAttrId())) {
							continue;
						}
						BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
						upda.setBformatAttr(fAttr);
						upda.setUserPrefDisplayAttrId(id--);
						userPrefDisplayAttrList.add(upda);
						// is Multilang supported?
						if (fAttr.getMultiLangSupportInd() != null &&
								fAttr.getMultiLangSupportInd().intValue() == 1 && langSet != null) {
							// add user pref attr for each selected lang
							Iterator<Blanguage> langIter = langSet.iterator();
							while(langIter.hasNext()) {
								Blanguage lang = langIter.next();  
								upda = new BuserPrefDisplayAttr();
								upda.setBformatAttr(fAttr);
								upda.setBlanguage(lang);
								upda.setUserPrefDisplayAttrId(id--);
								userPrefDisplayAttrList.add(upda);
							}
						}
						frmAttrIdSet.add(fAttr.getFormatAttrId());
					}
				}
			}

			// The root-item lookup gets only the -106 state column, the same one
			// convertToUserPrefForGetRootItem adds, and ignores the template's item states.
			if(forGetRootItem) {
				Long stateId =  -106L;
				BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
				upda.setBformatAttr(null);	// not real attr
				upda.setItemStateColumn(stateId);

				upda.setUserPrefDisplayAttrId(id--);
				userPrefDisplayAttrList.add(upda);
			} else if(rootNode.getPubXmlAttrItemStateSet()!= null && rootNode.getPubXmlAttrItemStateSet().size() > 0) {
				// add item states
				Iterator<Long> iter = rootNode.getPubXmlAttrItemStateSet().iterator();
				while( iter.hasNext()) {
					Long stateId =  iter.next();
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(null);	// not real attr
					upda.setItemStateColumn(stateId);

					upda.setUserPrefDisplayAttrId(id--);
					userPrefDisplayAttrList.add(upda);
				}
			}

			// DAM master repositories always carry the file path and media type attributes, even
			// when the template leaves them out.
			if ("DAM_MASTER".equals(rootNode.getLinkedRepo().getMasterRepository().getBprofile().getFormatTypeCode())) {
				// make sure DAM attr are included if not already added
				PubDamInfo damInfo = damInfoFacade.getDamInfo(false);

				if(!frmAttrIdSet.contains(damInfo.getDamMasterFilePath().getFormatAttrId())) {
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(damInfo.getDamMasterFilePath());
					upda.setUserPrefDisplayAttrId(id--);
					userPrefDisplayAttrList.add(upda);
					frmAttrIdSet.add(damInfo.getDamMasterFilePath().getFormatAttrId());
				}

				if(!frmAttrIdSet.contains(damInfo.getDamMasterMediaType().getFormatAttrId())) {
					BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
					upda.setBformatAttr(damInfo.getDamMasterMediaType());
					upda.setUserPrefDisplayAttrId(id--);
					userPrefDisplayAttrList.add(upda);
					frmAttrIdSet.add(damInfo.getDamMasterMediaType().getFormatAttrId());
				}
			}


			Long typeCode = rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getBpubContext().getTypeCode();
			Long splitInd = rootNode.getPubCmRepLinkrel().getSplitFileInd();
			boolean getDyn = false;
			if(!forGetRootItem) {
				// Dynamic attributes are gathered for type codes 1, 11, 12, 13, 22 and 23, for a
				// non-empty dynamic control list, or when the split-file indicator is 1. They are
				// never gathered for the root-item lookup.
				getDyn = ((typeCode != null &&
						((typeCode.intValue() == 1)
								||(typeCode.intValue() == 23)
								||(typeCode.intValue() == 11)
								||(typeCode.intValue() == 12)
								||(typeCode.intValue() == 13)
								||(typeCode.intValue() == 22)
								) )
								||(( rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getDynControlAttrList() != null)
										&&( rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getDynControlAttrList().length() != 0))
										||(splitInd != null && splitInd.longValue() == 1L)
										);
			}
			if(getDyn &&
					(rootNode.getDynAssoc() != null)) {
				// gather Dynamic Assoc dyn attr key attrs
				HashSet<String> ctrlAttrIdSet = new HashSet<String>();
				if( rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getDynControlAttrList() != null ) {
					// Entries are compared with the attribute id's toString, so the list must hold
					// plain decimal ids with no spaces. "12,34" matches ids 12 and 34.
					String[] ids = rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getDynControlAttrList().split(",");
					ctrlAttrIdSet.addAll(Arrays.asList(ids));
				}

				HashMap<Long, BrepositoryFmtAttrMapping> fmtMappingHash = rootNode.getLinkedRepo().getBrepositoryFmtAttrMappingHash();
				if(fmtMappingHash != null) {
					Iterator<BrepositoryFmtAttrMapping> iter = fmtMappingHash.values().iterator();
					while(iter.hasNext()) {
						BrepositoryFmtAttrMapping fmtAttrMapping = iter.next();
						BformatAttr fAttr = fmtAttrMapping.getBformatAttr();
						if(!frmAttrIdSet.contains(fAttr.getFormatAttrId())) {
							// An attribute with a null static indicator is taken only if it is
							// named in the control list.
							if(ctrlAttrIdSet.contains(fAttr.getFormatAttrId().toString())
									|| ((fAttr.getStaticInd() != null) && (fAttr.getStaticInd().intValue() == 0))
									) {
								BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
								upda.setBformatAttr(fAttr);
								upda.setUserPrefDisplayAttrId(id--);
								userPrefDisplayAttrList.add(upda);

								// is Multilang supported?
								if (fAttr.getMultiLangSupportInd() != null &&
										fAttr.getMultiLangSupportInd().intValue() == 1 && langSet != null) {
									// add user pref attr for each selected lang
									Iterator<Blanguage> langIter = langSet.iterator();
									while(langIter.hasNext()) {
										Blanguage lang = langIter.next();  
										upda = new BuserPrefDisplayAttr();
										upda.setBformatAttr(fAttr);
										upda.setBlanguage(lang);
										upda.setUserPrefDisplayAttrId(id--);
										userPrefDisplayAttrList.add(upda);
									}
								}

								frmAttrIdSet.add(fAttr.getFormatAttrId());
							}
						}
					}
				}
			}

			// make sure key attr from path are included
			Iterator<PubRepLinkrelNode> extIer = rootNode.getExtenedLinkNodeList().iterator();
			while(extIer.hasNext()) {
				PubRepLinkrelNode linkNode = extIer.next();
				if(linkNode.getLinkToUse() != null &&
						(linkNode.getLinkToUse().getBlinkJoinConditions() != null)) {
					Iterator<BlinkJoinCondition> joinIter = linkNode.getLinkToUse().getBlinkJoinConditions().iterator();
					while(joinIter.hasNext()) {
						BlinkJoinCondition linkJoinCondition = joinIter.next();
						BformatAttr curFmtAttr = linkJoinCondition.getBformatAttrByParentFormatAttrId();
						if(curFmtAttr != null &&
								!frmAttrIdSet.contains(curFmtAttr.getFormatAttrId()) && 
								rootNode.getLinkedRepo().getSnapshotFmtAttrMappingMap().keySet().contains(curFmtAttr.getFormatAttrId())) {
							BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
							upda.setBformatAttr(curFmtAttr);
							upda.setUserPrefDisplayAttrId(id--);
							userPrefDisplayAttrList.add(upda);
							frmAttrIdSet.add(curFmtAttr.getFormatAttrId());
						}
					}
				}
			}

			// add the attributes that join to the DAM link if we don't have them yet
			if(rootNode.getFmtAttrSetJoinToDamLink() !=null && rootNode.getFmtAttrSetJoinToDamLink().size() > 0) {
				Iterator<BformatAttr> iter = rootNode.getFmtAttrSetJoinToDamLink().values().iterator();
				while(iter.hasNext()) {
					BformatAttr fAttr = iter.next();
					if(!frmAttrIdSet.contains(fAttr.getFormatAttrId())) {
						BuserPrefDisplayAttr upda = new BuserPrefDisplayAttr();
						upda.setBformatAttr(fAttr);
						upda.setUserPrefDisplayAttrId(id--);
						userPrefDisplayAttrList.add(upda);
						frmAttrIdSet.add(fAttr.getFormatAttrId());
					}
				}
			}

			// if I only need to get the root
			// we fill in userPrefAttr list to user pref and return
			if(rootOnly) {
				Set<BuserPrefDisplayAttr> displayAttrSet = new HashSet<BuserPrefDisplayAttr>(userPrefDisplayAttrList);
				returnUserPref.setBuserPrefDisplayAttrs(displayAttrSet);
				return returnUserPref;
			}

			if (storeIt) {
				// The stored preference replaces the local object, so the levels built below
				// attach to the persisted one.
				returnUserPref = upFacade.storeUserPreference(returnUserPref, 
						userPrefDisplayAttrList,
						new ArrayList<>(), 
						new ArrayList<>(), bsession);
			} else {
				// just set display attr to the user pref object
				returnUserPref.setBuserPrefDisplayAttrs(userPrefDisplayAttrList);
			} 

			// Add in level to link to root and all children
			ArrayList<BuserPrefLevel> userPrefLevelList = new ArrayList<BuserPrefLevel>();

			// Do parent path first and roll down to children
			if( rootNode.getParentLinkNodeList() != null ) {
				Iterator<PubRepLinkrelNode> iter = rootNode.getParentLinkNodeList().iterator();
				while (iter.hasNext()) {
					PubRepLinkrelNode curNode = iter.next();
					addUserPrefLevel(returnUserPref, userPrefLevelList,
							includeAllAttr, curNode,
							rootNode, 
							true,  // generate, forExport
							validationLevel, langSet, bsession); 
				}

			}
			if(rootNode.getChildNode() != null) {
				PubRepLinkrelNode curNode = rootNode.getChildNode();
				addUserPrefLevel(returnUserPref, userPrefLevelList,
						includeAllAttr, curNode,
						rootNode, 
						true,  // generate, forExport
						validationLevel, langSet, bsession);
			}

			if(storeIt) {
				upFacade.storeUserPrefLevels(returnUserPref, userPrefLevelList, bsession);
                // The preference is reloaded after its levels are stored. Its levels are then
                // replaced by the local list, and the usage indicator is set back to 1.
                returnUserPref = upFacade.getUserPreference(returnUserPref.getUserPreferenceId(), bsession);
			}

			returnUserPref.setBuserPrefLevels(new HashSet<BuserPrefLevel>(userPrefLevelList));
			returnUserPref.setUsageInd(1);

		} catch (Exception e) {
			// Rethrown unchanged, so the Exit log line is skipped on failure.
			throw e;
		}
		logger.log(Level.FINE,"Exit");
		return returnUserPref;
	}

	
	/**
	 * Builds a non-persisted user preference holding only the levels that have
	 * text search configs or saved sets.
	 */
	private BuserPreference convertToUserPrefForGetRootItem(PubRepLinkrelNode rootNode, Bsession bsession) throws Exception {
		BuserPreference returnUserPref = null;

		logger.log (Level.FINE, "Enter");
		try {
			if(rootNode == null) {
				logger.log(Level.FINE,"Exit");
				return returnUserPref;
			}
			UserPreferenceFacade upFacade = UserPreferenceFacade.getNewInstance();

			HashSet<Long> frmAttrIdSet = new HashSet<Long>();

			// Create a BuserPreference with a unique name
			returnUserPref = new BuserPreference();
			String name = rootNode.getPubCmRepLinkrel().getBpubContextMapRep().getBpubContext().getName();
			BmasterRepository masterRep = rootNode.getLinkedRepo().getMasterRepository();
			returnUserPref.setName(name + DataAccessHelper.generateUUID());
			returnUserPref.setBuser(bsession.getBuser());
			returnUserPref.setBmasterRepository(masterRep);
			returnUserPref.setUsageInd(1);

			// add current work item state column
			ArrayList<BuserPrefDisplayAttr> userPrefDisplayAttrList = new ArrayList<BuserPrefDisplayAttr>();
			BuserPrefDisplayAttr dispAttr = new BuserPrefDisplayAttr();
			dispAttr.setItemStateColumn(-106L);
			userPrefDisplayAttrList.add(dispAttr);		


			// Add in level to link to root and all children
			ArrayList<BuserPrefLevel> userPrefLevelList = new ArrayList<BuserPrefLevel>();

			// Do parent path first and roll down to children
			if( rootNode.getParentLinkNodeList() != null ) {
				Iterator<PubRepLinkrelNode> iter = rootNode.getParentLinkNodeList().iterator();
				while (iter.hasNext()) {
					PubRepLinkrelNode curNode = iter.next();
					// A level is added only for nodes that have text search configs or saved sets.
					// A node with neither contributes no level.
					if((curNode.getTextSearchConfigList() != null && curNode.getTextSearchConfigList().size() != 0) ||
							(curNode.getSavedSetList() != null && curNode.getSavedSetList().size() != 0)) {
						addUserPrefLevel(returnUserPref, userPrefLevelList,
								true,   // includeAllAttr
								curNode,
								rootNode, 
								true,   // generate, forExport
								null, null, bsession);  // validation level, language set
					}
				}

			}
			if(rootNode.getChildNode() != null) {
				PubRepLinkrelNode curNode = rootNode.getChildNode();
				if((curNode.getTextSearchConfigList() != null && curNode.getTextSearchConfigList().size() != 0) ||
						(curNode.getSavedSetList() != null && curNode.getSavedSetList().size() != 0)) {
					addUserPrefLevel(returnUserPref, userPrefLevelList,
							true,      // includeAllAttr
							curNode,
							rootNode, 
							true,      // generate, forExport
							null, null, bsession); // validation level, language set
				}
			}

			// turn the temporary negative level ids positive, as this user pref is not persisted
			if(userPrefLevelList != null) {
				for(BuserPrefLevel level: userPrefLevelList) {
					// Each level is given an empty display attribute set and points back to this
					// preference.
					level.setBuserPrefDisplayAttrs(new HashSet<BuserPrefDisplayAttr>());
					level.setBuserPreference(returnUserPref);

					if(level.getUserPrefLevelId() != null && level.getUserPrefLevelId().intValue() < 0) {
						// Negating both the level id and its previous-level id keeps the chain
						// intact. A level -2 whose previous level is -1 becomes level 2 with
						// previous level 1.
						int id = level.getUserPrefLevelId().intValue()*-1;
						level.setUserPrefLevelId((long) id);
					}
					if(level.getPrevUserPrefLevelId() != null && level.getPrevUserPrefLevelId().intValue() < 0) {
						int id = level.getPrevUserPrefLevelId().intValue()*-1;
						level.setPrevUserPrefLevelId((long) id);
					}
				}
			}
			returnUserPref.setBuserPrefLevels(new HashSet<BuserPrefLevel>(userPrefLevelList));
			returnUserPref.setUsageInd(1);

		} catch (Exception e) {
			throw e;
		}
		logger.log(Level.FINE,"Exit");
		return returnUserPref;
	}
	
	

	/**
	 * Splits the item data by linked relationship short name and assigns the
	 * linked items to the matching PubItemInfoObj.
	 */
	public boolean setupItemDataFromMultiRepo(CustomRepositoryItem item,
			PubRepLinkrelNode rootNode,
			Bpublication publication,
			HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash,
			boolean isAccessory,
			HashSet<Long> publicationDeatilItemIdSet,
			Long codeSetDetailId,
			String nodeValue,
			HashMap<String, String> linkIdToShortNameHash,
			HashSet<Long> publishedItemIdSet, Bsession bsession) throws CatalogException, Exception {
		// Never changes, so this method always returns true.
		boolean doPublish=true;
		if(rootNode == null) {
			return doPublish;
		}
		
		// if we don't have an id then we need to clear all structure but root linked repo
		if(item == null || item.getItemId() == null || item.getItemId() <= 0) {
			clearItemInfo(rootNode, repLinkRelInfoHash, isAccessory);
			return doPublish;
		}

		String rootShortName = rootNode.getPubCmRepLinkrel().getShortName();

		HashMap<String, CustomRepositoryItem> itemHash = new HashMap<String, CustomRepositoryItem>();

		// go through item structure and parse out into separate repoItems per short name

		Iterator<String> iter = item.getItemMap().keySet().iterator();
		while(iter.hasNext()) {
			String key  = iter.next();
			// Keys starting with "F_" belong to the root relationship. Any other key must be
			// "linkId:attrName", split at the first colon. "42:F_COLOR" gives link id "42" and
			// attribute "F_COLOR". A key without a colon, or one that starts with a colon, is
			// skipped.
			if(key.startsWith("F_")) {
				addAttrDataToHash(itemHash, rootShortName, key, (CustomFormatAttrValue) item.getItemMap().get(key));
			} else {
				// key in form of linkId:formatAttrName
				int sepInd = key.indexOf(':');
				if(sepInd > 0) {
					String linkIdStr = key.substring(0, sepInd);
					if(linkIdStr !=  null) {
						// we need to lookup linkRel from link Rel Hash via linkIdKey
						String shortName = linkIdToShortNameHash.get(linkIdStr);

						String attrFName = key.substring(sepInd+1);
						addAttrDataToHash(itemHash, shortName, attrFName, (CustomFormatAttrValue) item.getItemMap().get(key));
					}
				}
			}
		}

		// make sure we have at least one object for root at least for snapshot columns
		CustomRepositoryItem rootItem = itemHash.get(rootShortName);
		// If no root attributes were found, the root gets a placeholder with the item's id and an
		// empty map, so item states and the root id are still recorded.
		if(rootItem == null) {
			rootItem = new CustomRepositoryItem();
			rootItem.setItemId(item.getItemId());
			rootItem.setItemMap(new HashMap<>());
			itemHash.put(rootShortName, rootItem);
		}
		
		// move itemStates into rootRowAttr
		rootItem.copyItemStates(item);
		rootItem.setRepositoryId(rootNode.getLinkedRepo().getMasterRepository().getRepositoryId());
		// The root id is recorded as published even when the item held no root attributes.
		publishedItemIdSet.add(rootItem.getItemId());

		// need to iterate thru all linked relationships in hash and fill the corresponding PubItemInfoObj
		// for all the linked rel nodes.
		iter = repLinkRelInfoHash.keySet().iterator();
		while(iter.hasNext()) {
			String shortName = iter.next();
			PubRepLinkrelInfoObj repLinkrelInfoObj =  repLinkRelInfoHash.get(shortName);

			if(repLinkrelInfoObj == null) {
				// this should not happen
				continue;
			}

			PubItemInfoObj itemInfo = getItemInfo(repLinkrelInfoObj, isAccessory);
			// Returning here leaves the remaining entries with their old linked item lists, while
			// entries already visited have been reset.
			if(itemInfo == null ) {
				// something wrong
				return doPublish;
			}

			// we always clear out existing linked items
			ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
			// The list is set before the item check, so a relationship with no data ends with an
			// empty list rather than its previous items.
			itemInfo.setLinkedItemList(itemList);


			CustomRepositoryItem curItem = itemHash.get(shortName); 

			// Only a null or zero item id is skipped.
			if(curItem == null || curItem.getItemId() == null || curItem.getItemId().intValue() == 0) {
				continue;
			}
			itemList.add(curItem);
			curItem.setRepositoryId(repLinkrelInfoObj.getLinkrelNode().getLinkedRepo().getMasterRepository().getRepositoryId());
			publishedItemIdSet.add(curItem.getItemId());
		}
		return doPublish;
	}
	
	
}
