package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkDisplayAttr;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BrepositoryLink;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryRow;
import com.mitevan.epim.shared.model.extensions.LinkedItemObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.webservice.KeyValuePair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * <h2>Link Relationship Facade</h2>
 * <p>
 * The Link Relationship Facade...
 * </p>
 * 
 */

public class RepositoryLinkFacade extends BaseFacade {

	private SessionFactory factory;

	/**
	 * Update the SequenceNum values for Linked Child data items
	 * 
	 * @param curRepositoryId
	 * @param curItemId
	 * @param linkRelationshipName
	 * @param isItemParent
	 * @param itemSequenceArray
	 * @param bsession
	 */
	@SuppressWarnings("unchecked")
	public void updateLinkedItemsOrder(Long curRepositoryId, Long curItemId,
			String linkRelationshipName, boolean isItemParent,
			List<KeyValuePair> itemSequenceArray, Bsession bsession)
			throws Exception {
		CustomHibernateSession chSession = null;
		this.getLogger().log(Level.FINE, "Enter");
		try {
			// The session is opened before the argument checks, so the finally block also closes
			// it on every early return below.
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			logValue(Level.FINE, "curRepositoryId", curRepositoryId);
			// Missing or empty arguments log and return without changing anything and without
			// throwing.
			if (curRepositoryId == null) {
				this.getLogger().severe("Current repositoryId is null!");
				return;
			}

			logValue(Level.FINE, "curItemId", curItemId);
			if (curItemId == null) {
				this.getLogger().severe("Current itemId is null!");
				return;
			}

			logValue(Level.FINE, "linkRelationshipName", linkRelationshipName);
			if (linkRelationshipName == null || "".equals(linkRelationshipName)) {
				this.getLogger().severe("No LinkRelationshipName defined!");
				return;
			}

			if (itemSequenceArray == null || itemSequenceArray.size() < 1) {
				this.getLogger().fine("Empty linked itemId to Sequence number Array!");
				return;
			}

			/** retrieve LinkRelationship information **/
			BlinkRelationship blr = this.getLinkRelationship(
					linkRelationshipName, bsession);

			// Link type code "0" selects the relational path, which writes the sequence into the
			// child items' sort attribute; any other code rewrites the BrepositoryLink rows
			// instead.
			boolean isRelationalLink = "0".equals(blr.getLinkTypeCode()) ? true
					: false;

			/** retrieve top level repository **/
			BmasterRepository parentRepo = blr.getBmasterRepository();

			/** load parent repository model information **/
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject pRepoObj = repositoryFacade.getMasterRepository(
					parentRepo.getRepositoryId(), bsession);

			logValue(Level.FINE, "parent repository name", pRepoObj
					.getMasterRepository().getName());

			/** load child repository information **/
			BlinkChildRepository bcr = (BlinkChildRepository) blr
					.getBlinkChildRepositories().iterator().next();
			List<BlinkJoinCondition> joinCondList = this.getLinkJoinConditionList(
					blr.getLinkRelationshipId(), false, bsession);
			for (BlinkJoinCondition bjc : joinCondList) {
			}
			HashSet<BlinkJoinCondition> jSet = new HashSet<BlinkJoinCondition>();
			jSet.addAll(joinCondList);
			// Join conditions and display attributes are loaded here and set on the relationship
			// before it is used to load the linked items.
			blr.setBlinkJoinConditions(jSet);

			List<BlinkDisplayAttr> dispAttrList = this.getLinkDisplayAttrList(
					blr.getLinkRelationshipId(), bsession, session);
			for (BlinkDisplayAttr bda : dispAttrList) {
			}
			HashSet<BlinkDisplayAttr> dSet = new HashSet<BlinkDisplayAttr>();
			dSet.addAll(dispAttrList);
			blr.setBlinkDisplayAttrsForLinkRelationshipId(dSet);

			if (bcr == null) {
				this.getLogger().severe("Child repository is null!");
				return;
			}

			BmasterRepository childRepo = bcr.getBmasterRepository();
			MasterRepositoryObject cRepoObj = repositoryFacade.getMasterRepository(
					childRepo.getRepositoryId(), bsession);

			logValue(Level.FINE, "child repository name", cRepoObj
					.getMasterRepository().getName());

			RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();

			BmasterRepositoryItem curItem = repositoryDataFacade.getItem(
					curItemId, bsession);
			CustomRepositoryItem curItemObj = new CustomRepositoryItem(curItem);
			// The item map is set on the current item before getLinkedItemObjForItem reads it.
			java.util.HashMap<String, CustomFormatAttrValue> itemMap = repositoryDataFacade.constructItemDataHashMapLimited(pRepoObj, curItem);

			curItemObj.setItemMap(itemMap);

			/**
			 * if this is a manual link relationship we have updating of
			 * BrepositoryLink.childSequenceNum
			 */
			/**
			 * if this is a CLAS link relationship we have updating of Formatted
			 * Attribute by sortFormatAttrId
			 **/

			/** which param to use depends on type and isItemParent value **/

			if (isRelationalLink) { // if relational i operate on format
									// attributes
				logValue(Level.FINE, "...this is a relational link relationship",
						"");
				/** find the Sort FormatAttribute from BchildRepository **/
				BformatAttr sortFA = bcr
						.getBformatAttrBySortFormatAttrId();
				// A missing sort attribute is only logged. The check below then skips the whole
				// relational update.
				if(sortFA==null){
					this.getLogger().severe("SORT ATTRIBUTE MISSING!  There must be an attribute defined as the CHILD REPOSITORY SORT ATTRIBUTE for the link relationship: "+blr.getName());
				}

				// Relational reordering only runs when the current item is the parent and belongs
				// to the relationship's parent repository; in every other case nothing is written.
				if (sortFA != null && isItemParent) {
					if (parentRepo.getRepositoryId().equals(
							curItem.getRepositoryId())) {// this is a parent item
						logValue(Level.FINE, "sort attribute name", sortFA
								.getName());

						LinkedItemObj linkedItemObj = this.getLinkedItemObjForItem(
								curItemObj, pRepoObj, blr, true, true, bsession);

						/**
						 * create a Map: itemId -> repositoryItemId
						 */
						java.util.HashMap<String, Long> linkedItemMap = new java.util.HashMap<String, Long>();

						List<CustomRepositoryRow> itemList = (List<CustomRepositoryRow>) linkedItemObj
								.getDisplayItemList();
						// Keys are the item id as a string, so the string keys of
						// itemSequenceArray can be matched. Only items currently linked to the
						// parent are found.
						for (CustomRepositoryRow crr : itemList) {
							linkedItemMap.put(String.valueOf(crr.getRow()
									.getItemId()), crr.getRow().getItemId());
						}

						/** the items in the array are sorted already **/
						List<Long> itemIdList = new ArrayList<Long>();
						for (KeyValuePair kvp : itemSequenceArray) {
							String iid = kvp.getKey();
							String seqNum = kvp.getValue();

							Long itemId = linkedItemMap.get(iid);
							// Entries with an empty sequence number, or with a key that is not a
							// linked item, are skipped.
							if (seqNum != null && !seqNum.equals("")
									&& (itemId != null)) {
								itemIdList.add(itemId);

								// A failure on one item is logged and the loop goes on. Items
								// stored before it stay stored.
								try {
									CustomRepositoryItem item = repositoryDataFacade.getItem(
											itemId, cRepoObj, bsession);
									// The sort value is stored under "F_" plus the format
									// attribute id, e.g. id 42 gives "F_42". The sequence number
									// is written as the given string.
									CustomFormatAttrValue cfav = (CustomFormatAttrValue) item
											.getItemMap().get(
													"F_"
															+ sortFA
																	.getFormatAttrId());
									if (cfav != null) {
										cfav.setValue(seqNum);
										item.getItemMap().put(
												"F_"
														+ sortFA
																.getFormatAttrId(),
												cfav);
										RepositoryItemFacade.getInstance()
												.storeItem(item, bsession);
									}

								} catch (Exception ex) {
									this.getLogger().severe(ex.getMessage());
								}

							}
						}
					}
				}
			} else { // I am operating on BrepositoryLink table bc it is
						// manual link
				logValue(Level.FINE, "...this is a manual link relationship",
						"");
				if (isItemParent) {
					if (parentRepo.getRepositoryId().equals(
							curItem.getRepositoryId())) {// this is a parent item

						// Existing links are keyed by child item id as a string. Both branches
						// below put the same entry, so every existing link is in the map whatever
						// its sequence number.
						Collection<Object> repoLinkList = getSortedList(
								getRepositoryLinkList(blr, curItemId, true,
										bsession), true);
						HashMap<String, BrepositoryLink> repoLinkMap = new HashMap<String, BrepositoryLink>();

						if (repoLinkList != null) {
							boolean reorder = false;
							Iterator<Object> rlIt = repoLinkList.iterator();
							while (rlIt.hasNext()) {
								BrepositoryLink rl = (BrepositoryLink) rlIt
										.next();
								Long seqNum = rl.getChildSequenceNum();
								if (seqNum == null || reorder) {
									reorder = true;
									repoLinkMap.put(
											String.valueOf(rl
													.getChildItemId()), rl);
								} else {
									repoLinkMap.put(
											String.valueOf(rl
													.getChildItemId()), rl);
								}
							}
						}

						List<BrepositoryLink> newList = new ArrayList<BrepositoryLink>();
						// generate list of repository links in the new order
						for (KeyValuePair kvp : itemSequenceArray) {
							String iid = kvp.getKey();
							String seqNum = kvp.getValue();

							BrepositoryLink rl = (BrepositoryLink) repoLinkMap
									.get(iid);
							// A matched link is moved to newList and removed from the map.
							// Whatever is left in the map after the loop is deleted. This includes
							// matched keys whose sequence number is empty.
							if (rl != null) { // move this link
								if (seqNum != null && !seqNum.equals("")) {
									rl.setChildSequenceNum(new Long(seqNum));

									newList.add(rl);
									repoLinkMap.remove(iid); // remove from list
								}
							} else {
								// if not exists bc it is a new one, then the
								// link is created
								// we need to apply BLR to figure out if this is
								// a
								// parent/child item...
								BrepositoryLink newRl = new BrepositoryLink(
										cRepoObj.getMasterRepository(),
										blr,
										isItemParent ? curItemId : Long.valueOf(iid),
										isItemParent ? Long.valueOf(iid) : curItemId,
										isItemParent ? null : new Long(seqNum),
										"1",
										isItemParent ? new Long(seqNum) : null,
										null);

								// A key with no existing link creates a new one. Because
								// isItemParent is true here, the current item is the parent, the
								// key is the child, and the sequence goes into the child sequence
								// slot. The key and sequence must parse as Long.
								newList.add(newRl);
							}
						}

						// Links left out of the array are deleted before the new list is stored.
						if (repoLinkMap.size() > 0) {
							deleteRepositoryLinkList(new ArrayList<BrepositoryLink>(
									repoLinkMap.values()), bsession);
						}

						storeRepositoryLinkList(newList, bsession);
					}
				}
				// This is the child side: links are keyed by parent item id, and parentSequenceNum
				// is rewritten. There is no repository check here, unlike the parent side.
				if (!isItemParent) {
					Collection<Object> repoLinkList = getSortedList(
							getRepositoryLinkList(blr, curItemId, false,
									bsession), false);
					HashMap<String, BrepositoryLink> repoLinkMap = new HashMap<String, BrepositoryLink>();
					if (repoLinkList != null) {
						boolean reorder = false;
						Iterator<Object> rlIt = repoLinkList.iterator();
						while (rlIt.hasNext()) {
							BrepositoryLink rl = (BrepositoryLink) rlIt.next();
							Long seqNum = rl.getParentSequenceNum();
							if (seqNum == null || reorder) {
								reorder = true;
								repoLinkMap.put(
										String.valueOf(rl.getParentItemId()),
										rl);
							} else {
								repoLinkMap.put(
										String.valueOf(rl.getParentItemId()),
										rl);
							}
						}
					}
					List<BrepositoryLink> newList = new ArrayList<BrepositoryLink>();
					// generate list of repository links in the new order
					for (KeyValuePair kvp : itemSequenceArray) {
						String iid = kvp.getKey();
						String seqNum = kvp.getValue();

						BrepositoryLink rl = (BrepositoryLink) repoLinkMap
								.get(iid);
						if (rl != null) { // move this link
							if (seqNum != null && !seqNum.equals("")) {
								rl.setParentSequenceNum(new Long(seqNum));
								newList.add(rl);
								repoLinkMap.remove(iid); // remove from list
							}
						} else {
							// if not exists bc it is a new one, then the link
							// is created.
							// we need to apply BLR to figure out if this is a
							// parent/child item...
							BrepositoryLink newRl = new BrepositoryLink(cRepoObj
									.getMasterRepository(),
									blr,
									isItemParent ? curItemId : Long.valueOf(iid),
									isItemParent ? Long.valueOf(iid) : curItemId,
									isItemParent ? null : new Long(seqNum),
									"1", isItemParent ? new Long(seqNum) : null,
									null);

							// Here isItemParent is false, so the current item becomes the child,
							// the key becomes the parent, and the sequence goes into the parent
							// sequence slot.
							newList.add(newRl);
						}
					}

					if (repoLinkMap.size() > 0) {
						deleteRepositoryLinkList(new ArrayList<BrepositoryLink>(
								repoLinkMap.values()), bsession);
					}

					storeRepositoryLinkList(newList, bsession);
				}
			}

		} catch (Exception e) {
			// Any failure is rethrown as a CatalogException that carries the relationship name and
			// the cause message.
			String errorMsg = "Error while updating Linked Items Order: " + e.getMessage();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + errorMsg);
			getLogger().severe(e);
			Object[] vargs = { linkRelationshipName
					+ ", " + e.getMessage() };
			throw new CatalogException(
                                                      "repositoryLink.facade",
                                                      "repository.data.facade.error.updateLinkedItemsOrder",
                                                      vargs, e, bsession);
		} finally {
             // This runs on every exit. A failure while closing is also rethrown as a
             // CatalogException.
             try{   if (chSession != null)
            	 chSession.closeIfLocal();

			} catch (Exception e1) {
				getLogger().log(Level.SEVERE,"EXCEPTION: " + e1.getMessage());
				Object[] vargs = { linkRelationshipName };
				throw new CatalogException(
                                                      "repositoryLink.facade",
                                                      "repository.data.facade.error.updateLinkedItemsOrder",
                                                      vargs, e1, bsession);
			}
		}
	}

}
