package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class RepositoryItemFacade extends BaseFacade
{	
	private static RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();

	// Stores, moves or removes a product's position within a taxonomy.
	// classificationType 1 is a hierarchy; operation 1 = update, 2 = assign, 3 = delete/unassign, 4 = reassign.
	public void storeProductTaxonomySequence(Bsession bsession, MasterRepositoryObject mro, BcodeSet taxonomyCodeSet,
			String nodeValue, String productPk1Value, String productPk2Value, String productPk3Value, String productPk4Value, String productPk5Value,
			long sequenceNum, String oldNodeValue, long operation, int classificationType, Bsession sysSession, 
			MasterRepositoryObject sysMro, Long profileId, BlinkRelationship lr, HashMap<String, String> pkNameMap,
			BformatAttr taxonomyNodeFA, BformatAttr sequenceNumFA, BformatAttr taxonomyFA, BformatAttr productIdFA,
			BformatAttr priKey1FA, MasterRepositoryObject lrMro, HashMap<String, String> joinColMap,
			CustomRepositoryItem thisCri, MasterDetailObject mdo
			) throws CatalogException	{

		CustomRepositoryItem cri = null;
		boolean doUpdate = false;
		CustomDbConnection customConnection = null;
		
		try {
			getLogger().log(Level.FINE, "Enter");

			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			getLogger().log(Level.FINE, "Enter - nodeValue: " + nodeValue);
			// Keys are the positions 1 to 5. A null key value is left out, so the map can have
			// gaps, or be empty when all five are null.
			HashMap<Long, String> priKeysMap = new HashMap<Long, String>();
			if (productPk1Value != null)
				priKeysMap.put(new Long(1), productPk1Value);
			if (productPk2Value != null)
				priKeysMap.put(new Long(2), productPk2Value);
			if (productPk3Value != null)
				priKeysMap.put(new Long(3), productPk3Value);
			if (productPk4Value != null)
				priKeysMap.put(new Long(4), productPk4Value);
			if (productPk5Value != null)
				priKeysMap.put(new Long(5), productPk5Value);

			if (classificationType == 1) {

				// Join values from the product's primary keys are resolved once and used by every
				// hierarchy operation below.
				HashMap<String, String> parentJoinValues = retrieveParentJoinValues(joinColMap, priKeysMap,
																					sysMro, bsession, thisCri );

				if (operation == 1) {
					// Look up the item at its old node in the taxonomy

					ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(joinColMap,
							parentJoinValues, RepositoryDataFacade.getFName(taxonomyNodeFA),
							oldNodeValue, RepositoryDataFacade.getFName(taxonomyFA), taxonomyCodeSet.getName());
					// The item is looked up at oldNodeValue, because nodeValue holds the target
					// node for the move.
					cri = rdf.getSnapshotItem(searchCriteria, mdo, lrMro, sysSession);

					if (cri == null) {
						String str = "Item Not found to Update: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue
								+ " pk1Value = " + productPk1Value
								+ ", pk2Value = " + productPk2Value
								+ ", pk3Value = " + productPk3Value
								+ ", oldNodeValue = " + oldNodeValue;
						getLogger().log(Level.SEVERE, str);
							
						Object vargs[] = new Object[1];
						vargs[0] = str;
						throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);
					}

					cri.setFormatAttrHash(mdo.getFormatAttrMap());

					doUpdate = true;

				} else if (operation == 3) {
					// Without a node value, every item on the taxonomy is deleted
	
					if (nodeValue == null || nodeValue.length() == 0) {
						ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(null, null,
								RepositoryDataFacade.getFName(taxonomyFA), taxonomyCodeSet.getName(), null, null);
						ArrayList<CustomRepositoryItem> criList = rdf.getSnapshotItems(searchCriteria, lrMro, sysSession);
	
						// An empty result is an error, not a no-op.
						if (criList == null || criList.size() <= 0) {
							String str = "Items Not found to Delete: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue;
							getLogger().log(Level.SEVERE, str);
								
							Object vargs[] = new Object[1];
							vargs[0] = str;
							throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);
						}
	
						Iterator<CustomRepositoryItem> crIter = criList.iterator();
						while (crIter.hasNext()) {
							CustomRepositoryItem cr = crIter.next();
							// Each item is deleted on its own under the system session. A failure
							// part-way leaves the earlier items deleted.
							getNewInstance().deleteItem(cr, sysSession);
						}
	
					} else {
						// Get one item on a hierarchy
						ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(joinColMap,
								parentJoinValues, RepositoryDataFacade.getFName(taxonomyNodeFA),
								nodeValue, RepositoryDataFacade.getFName(taxonomyFA), taxonomyCodeSet.getName());
						cri = rdf.getSnapshotItem(searchCriteria, lrMro, sysSession);
						if (cri == null) {
							String str = "Item Not found to Delete: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue
									+ " pk1Value = " + productPk1Value
									+ ", pk2Value = " + productPk2Value
									+ ", pk3Value = " + productPk3Value
									+ ", oldNodeValue = " + oldNodeValue;
							getLogger().log(Level.SEVERE, str);
								
							Object vargs[] = new Object[1];
							vargs[0] = str;
							throw new CatalogException("repositoryData.facade", "repository.data.facade.error.getItem", vargs, bsession);
						}
	
						getNewInstance().deleteItem(cri, sysSession);
	
					}

				} else if (operation == 2) {

					//
					// Check the type of the node. If it is a navigation node then
					// item assignments are not allowed.
					//
					ProfileFacade pf = ProfileFacade.getInstance();
					BcodeSet nodeCs = taxonomyCodeSet; // Same codeset as taxonomy
					// The node is looked up in the taxonomy's own code set. When no detail row is
					// found, the assignment is allowed.
					BcodeSetDetail nodeCsd = pf.getCodeSetDetail(nodeCs.getCodeSetId(), nodeValue, bsession);

					if ((nodeCsd != null) && (nodeCsd.getNavigationElementInd() != null
												&& nodeCsd.getNavigationElementInd().intValue() == 1)) {
						String str = "Cannot assign to this node: " + nodeValue;
						getLogger().log(Level.SEVERE, str);

						Object vargs[] = new Object[1];
						vargs[0] = str;
						throw new CatalogException("repositoryData.facade", "repository.data.facade.error.assignToNode", vargs, bsession);
					}
					// Check if item already exist
					ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(joinColMap,
																				parentJoinValues,
																				RepositoryDataFacade.getFName(taxonomyNodeFA),
																				nodeValue, RepositoryDataFacade.getFName(taxonomyFA),
																				taxonomyCodeSet.getName());
					// An assignment that already exists on this node fails as a duplicate instead
					// of being created twice.
					CustomRepositoryItem existingCri = rdf.getSnapshotItem(searchCriteria, mdo, lrMro, sysSession);
					if (existingCri != null) {
						String str = "Duplicate Item: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue
								+ " pk1Value = " + productPk1Value
								+ ", pk2Value = " + productPk2Value
								+ ", pk3Value = " + productPk3Value
								+ ", oldNodeValue = " + oldNodeValue;
						getLogger().log(Level.SEVERE, str);
								
						Object vargs[] = new Object[1];
						vargs[0] = str;
						throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeItem.duplicateItem", vargs, bsession);
					}
	
					createNewHierarchyItem(joinColMap, parentJoinValues, taxonomyNodeFA,
											sequenceNumFA, taxonomyFA, lrMro, taxonomyCodeSet.getName(),
											nodeValue, sequenceNum, sysSession);

				} else if (operation == 4) {
					// Update the item if it is already on the node, otherwise create it
					
					ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(joinColMap,
							parentJoinValues, RepositoryDataFacade.getFName(taxonomyNodeFA),
							nodeValue, RepositoryDataFacade.getFName(taxonomyFA), taxonomyCodeSet.getName());
					// Operation 4 updates the item when it is already on the node and creates it
					// otherwise, so it never fails as a duplicate.
					cri = rdf.getSnapshotItem(searchCriteria, mdo, lrMro, sysSession);
					
					if (cri != null) {
						cri.setFormatAttrHash(mdo.getFormatAttrMap());
						doUpdate = true;
					} else {
						createNewHierarchyItem(joinColMap, parentJoinValues, taxonomyNodeFA,
								sequenceNumFA, taxonomyFA, lrMro, taxonomyCodeSet.getName(),
								nodeValue, sequenceNum, sysSession);
					}
				}

			}	// end Hierarchy

			else if (operation == 1 ||
					operation == 2) {

				// Verify the integrity of specific format Attributes
				checkForNullOrNotSnapshot(taxonomyNodeFA, sysMro, "Hierarchy Node");
				checkForNullOrNotSnapshot(sequenceNumFA, sysMro, "Sequence");

				// An item passed in by the caller is used as is, and no lookup by primary key
				// takes place.
				if (thisCri == null) {
					cri = rdf.getItem(priKeysMap, sysMro, bsession);					
				} else {
					cri = thisCri;
				}
				if (cri == null) {
					String str = "Item Not found to Update: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue
							+ " pk1Value = " + productPk1Value
							+ ", pk2Value = " + productPk2Value
							+ ", pk3Value = " + productPk3Value
							+ ", oldNodeValue = " + oldNodeValue;
					getLogger().log(Level.SEVERE, str);
						
					Object vargs[] = new Object[1];
					vargs[0] = str;
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence",
																							vargs, bsession);
				}

				cri.setFormatAttrHash(mdo.getFormatAttrMap());

				doUpdate = true;

			} else if (operation == 3) {
	
				// Only the node attribute is checked here, because the sequence is reset to 0
				// below.
				checkForNullOrNotSnapshot(taxonomyNodeFA, sysMro, "Hierarchy Node");
				
				if (thisCri == null) {
					cri = rdf.getItem(priKeysMap, sysMro, bsession);					
				} else {
					cri = thisCri;
				}
				if (cri == null) {
					String str = "Item Not found to Update: taxonomyName = " + taxonomyCodeSet.getName() + ", nodeValue = " + nodeValue
							+ " pk1Value = " + productPk1Value
							+ ", pk2Value = " + productPk2Value
							+ ", pk3Value = " + productPk3Value
							+ ", oldNodeValue = " + oldNodeValue;
					getLogger().log(Level.SEVERE, str);
						
					Object vargs[] = new Object[1];
					vargs[0] = str;
					throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence",
																							vargs, bsession);
				}

				cri.setFormatAttrHash(mdo.getFormatAttrMap());

				// Unassigning clears the node to an empty string and the sequence to 0, which is
				// written as "0".
				nodeValue = "";
				sequenceNum = 0;

				doUpdate = true;

			}

			// The null check guards the paths that set doUpdate but leave cri unset.
			if (doUpdate && (cri != null)) {
				cri.setCurSession(bsession);

				HashMap<String, String> formatAttrDataHash = new HashMap<String, String>();
				// Values are keyed by attribute name, unlike the "F_" id key used by the stored
				// procedure path.
				formatAttrDataHash.put(taxonomyNodeFA.getName(), nodeValue);
				formatAttrDataHash.put(sequenceNumFA.getName(), "" + sequenceNum);

				// userSession is always bsession, set just above. The write runs under sysSession,
				// and the user session is restored only on the attribute-hash path below.
				Bsession userSession = cri.getCurSession();
				cri.setCurSession(sysSession);

				boolean allowTrigger = true;
				// When only the sequence changes, write it directly through the stored procedure
				if (operation == 1 &&
						oldNodeValue != null && oldNodeValue.equalsIgnoreCase(nodeValue) ) {
					
					// Only a changed node value needs the full attribute update. When the node
					// stays the same (compared ignoring case), only the sequence is written. The
					// call is skipped when the stored string already equals the new one.
					boolean updateItem = false;
					String oldValue = "";
					// The key has the form "F_" plus the sequence attribute's id, e.g. id 42 gives
					// "F_42". The same string reads the item map and goes to the stored procedure,
					// so both must use this form.
					String key = "F_" + sequenceNumFA.getFormatAttrId().intValue();
					CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) cri.getItemMap().get(key);
					// The sequence is compared as text, e.g. 7 gives "7". A stored "07" therefore
					// counts as different.
					String newValue = "" + sequenceNum;
					// No stored sequence value yet means the update goes ahead with an empty old
					// value.
					if (cfaValue == null) {
						updateItem = true;
					} else if (!newValue.equals(cfaValue.getValue())) {
						updateItem = true;
						oldValue = cfaValue.getValue();
					}
						
					if (updateItem) {

						CallableStatement cs = conn.prepareCall("{call epim_update_one_item_str_replace(?,?,?,?,?,?,?,?)}");
						cs.setInt(1, cri.getItemId().intValue());
						cs.setString(2, key);
						cs.setString(3, "" + newValue);
						cs.setString(4, "" + oldValue);
						cs.setInt(5, 0);
						cs.setString(6, cri.getRepositoryId().intValue() + "");
						cs.setInt(7, 1);
						cs.setInt(8, 1);
						cs.execute();
					}

				} else {
					cri.updateItemDataByFormatAttrHash(formatAttrDataHash, allowTrigger);
					cri.setCurSession(userSession);
				}
				
				// The commit runs only when an existing item was updated here. The create and
				// delete paths above leave doUpdate false and never reach this line.
				conn.commit();
			}
		}
		catch (CatalogException ce) { 
			throw ce;
		}
		catch(Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object vargs[] = new Object[1];
			vargs[0] = "operation=" + operation + ", taxonomyName=" + taxonomyCodeSet.getName() + ", nodeValue=" + nodeValue
					+ ", productPk1Value=" + productPk1Value;
			throw new CatalogException("repositoryData.facade", "repository.data.facade.error.storeProductTaxonomySequence",
																					vargs, e, bsession);

		} finally {
			// Close failures are swallowed so they cannot replace an exception already thrown from
			// the try block.
			try {
				if (customConnection != null) customConnection.closeIfLocal();
			} catch(Exception e) {
				// ignore
			}
		}

		getLogger().log(Level.FINE, "Exit");
	}
}
