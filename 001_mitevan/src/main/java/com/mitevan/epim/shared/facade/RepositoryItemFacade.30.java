package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.webservice.EnableTreeNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Facade that rewrites the taxonomy node and sequence number of product items in a repository,
 * using format attributes resolved from the repository profile.
 */
public class RepositoryItemFacade extends BaseFacade {

	private SessionFactory factory;
	private static RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
	
	/*
	 * Updates custom product item's taxonomy sequence numbers.
	 */
	public void updateProductTaxonomyItemsOrder(Long curRepositoryId, String taxonomyName,
			String nodeValue, List<EnableTreeNode> productSequenceArray, Bsession bsession)
			throws Exception {
		CustomHibernateSession chSession = null;
		int classificationType = 0;
		getLogger().log(Level.FINE, "Enter - taxonomyName: " + taxonomyName);
		try {
			// The session opened here is released in the finally block through closeIfLocal.
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
			MasterRepositoryObject mro = repositoryFacade.getMasterRepository(curRepositoryId, bsession);
			boolean isLinkRel = rdf.isLinkRelTaxonomy(mro.getMasterRepository().getBprofile(), taxonomyName, bsession);
			
			// Type 1 sends the overload down the link-relationship path; the default 0 sends it
			// down the code-set path.
			if (isLinkRel) {
				classificationType = 1;
			}
			updateProductTaxonomyItemsOrder(curRepositoryId, taxonomyName, nodeValue, 
					productSequenceArray, bsession, classificationType);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			Object[] vargs = { taxonomyName };
			throw new CatalogException("repositoryData.facade",
					"getTaxonomyNodeValueForItem", vargs, e, bsession);
		}  finally {			
			// Close failures are only logged so that they cannot replace the CatalogException
			// thrown from the catch block.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}				

			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());				
			}
		}
			
	}
	
	/*
	 * Updates custom or non-custom product item's taxonomy sequence numbers.
	 */
	public void updateProductTaxonomyItemsOrder(Long curRepositoryId, String taxonomyName, 
			String nodeValue, List<EnableTreeNode> productSequenceArray, 
			Bsession bsession, int classificationType) throws Exception {
		CustomHibernateSession chSession = null;
		Transaction trx = null;
		CustomRepositoryItem cri = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			rdf.logValue(Level.FINE, "Current repositoryId", curRepositoryId);
			// These null guards return without throwing, so the caller cannot tell a skipped
			// update from a successful one.
			if (curRepositoryId == null) {
				getLogger().severe("Current repositoryId is null!");
				return;
			}
			logValue(Level.FINE, "taxonomyName", taxonomyName);
			if (taxonomyName == null) {
				getLogger().severe("taxonomyName is null!");
				return;
			}			
			logValue(Level.FINE, "nodeValue", nodeValue);
			if (nodeValue == null) {
				getLogger().severe("NodeValue is null!");
				return;
			}
						
			// A null or empty list opens no session or transaction and writes nothing.
			if (productSequenceArray != null && productSequenceArray.size() > 0) {
				chSession = new CustomHibernateSession(factory);
				Session session = chSession.getSession();
				// One transaction covers every item in the list; any exception thrown in the loop
				// skips the commit below.
				trx = session.beginTransaction();
				
				RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
				MasterRepositoryObject mro = null;
				mro = repositoryFacade.getMasterRepository(curRepositoryId, bsession);
				if (mro == null) {
					String errorMsg = "Error while updating Product Taxonomy Items Order: " +
					    "master repository is null";
					getLogger().log(Level.SEVERE,"EXCEPTION: " + errorMsg);
					throw new Exception(errorMsg);
				}
				logValue(Level.FINE, "master repository name", mro.getMasterRepository().getName());
				
				BlinkRelationship lr = null;
				if (classificationType == 1) { // assume link relationship is set up
					lr = rdf.isLinkedRepSetup(mro, taxonomyName, bsession);
				}
				
				// These attributes come from the master profile and may be null; on the link path
				// each item overwrites them with the link repository's attributes.
				Long profileId = findProfileId(mro);
				BformatAttr taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);  // Hierarchy Node
				BformatAttr taxonomyNameFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId); // Hierarchy Name
				BformatAttr sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);  // Sequence
				BformatAttr productIdFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId); // ProductID
				BformatAttr priKey1FA = RepositoryDataFacade.findPkFmtAttr(mro, 1);// first primary key
				if (taxonomyNodeFA != null) {
					logValue(Level.FINE, "taxonomyNodeAttrName as set in " + mro.getMasterRepository().getName(), taxonomyNodeFA.getName());
				}
				if (sequenceNumFA != null) {
					logValue(Level.FINE, "sequenceNumAttrName as set in " + mro.getMasterRepository().getName(), sequenceNumFA.getName());
				}
				
				String errorMsg = null;
				Iterator<EnableTreeNode> iter = productSequenceArray.iterator();
				ProfileFacade profileFacade = ProfileFacade.getNewInstance();
				while (iter.hasNext()) {
					// A new map is built for each item and holds only the non-null key values,
					// e.g. keys 1 and 3 when only those are set; it is used only for the error
					// message.
					HashMap<Long, String> priKeysMap = new HashMap<Long, String>();
					EnableTreeNode etn = iter.next();
					getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: etn.pk1="+etn.getProductPrimaryKeyValue1());
					getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: etn.seq="+etn.getSequenceNum());
					getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: etn.seq="
							+ (etn.getSequenceNum() == null ? null : etn.getSequenceNum().intValue()));
					if (etn.getProductPrimaryKeyValue1() != null) {
						priKeysMap.put(new Long(1), etn.getProductPrimaryKeyValue1());
					}
					if (etn.getProductPrimaryKeyValue2() != null) {
						priKeysMap.put(new Long(2), etn.getProductPrimaryKeyValue2());
					}
					if (etn.getProductPrimaryKeyValue3() != null) {
						priKeysMap.put(new Long(3), etn.getProductPrimaryKeyValue3());
					}
					if (etn.getProductPrimaryKeyValue4() != null) {
						priKeysMap.put(new Long(4), etn.getProductPrimaryKeyValue4());
					}
					if (etn.getProductPrimaryKeyValue5() != null) {
						priKeysMap.put(new Long(5), etn.getProductPrimaryKeyValue5());
					}
										
					// The link repository and its attributes are looked up again for every item.
					if (classificationType == 1) { // assume link relationship is set up, must be custom product
						logValue(Level.FINE, "link relationship", lr==null ? "not defined" : lr.getName());
						
						Long mrId = rdf.getChildLinkRepId(lr, bsession);
						MasterRepositoryObject lrMro = repositoryFacade.getMasterRepository(mrId, bsession); // link item repository
						MasterDetailObject mdo = repositoryFacade.getMasterDetail(lrMro.getMasterRepository().getRepositoryId(), bsession);
						
						/* repurpose the rest of the variables */
						profileId = findProfileId(lrMro);
						taxonomyNodeFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(2L, profileId);  // Hierarchy Node
						checkForNullOrNotSnapshot(taxonomyNodeFA, lrMro, "Hierarchy Node");
						sequenceNumFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(1L, profileId);  // Sequence
						checkForNullOrNotSnapshot(sequenceNumFA, lrMro, "Sequence");
						taxonomyNameFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(3L, profileId); // Hierarchy Name
						checkForNullOrNotSnapshot(taxonomyNameFA, lrMro, "Hierarchy Name");
						productIdFA = fmtAttrManager.getFormatAttrObjForSpecialFunction(6L, profileId); // ProductID
						checkForNullOrNotSnapshot(productIdFA, lrMro, "ProductID");
						priKey1FA = RepositoryDataFacade.findPkFmtAttr(lrMro, 1);// first primary key
						boolean usePKEYValue = true;
						// Ids are compared as ints because != on two Long objects compares
						// references; usePKEYValue stays true only when the first primary key
						// attribute is the ProductID attribute.
						if (priKey1FA.getFormatAttrId().intValue() != productIdFA.getFormatAttrId().intValue()) {
							usePKEYValue = false;
						}
						
						ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(usePKEYValue,
								etn.getProductPrimaryKeyValue1(),
								etn.getProductPrimaryKeyValue2(),
								etn.getProductPrimaryKeyValue3(),
								etn.getProductPrimaryKeyValue4(),
								etn.getProductPrimaryKeyValue5(),
								RepositoryDataFacade.getFName(taxonomyNodeFA),
								nodeValue, 
								RepositoryDataFacade.getFName(taxonomyNameFA), 
								taxonomyName,
								RepositoryDataFacade.getFName(productIdFA),
								etn.getProductPrimaryKeyValue1());		
						
						// A missing snapshot item aborts the whole batch and reports the keys that
						// were searched.
						cri = rdf.getSnapshotItem(searchCriteria, lrMro, bsession);
						if (cri == null) {
							String priKeyStr = rdf.getPriKeyString(priKeysMap);
							errorMsg = "CANNOT retrieve item with primary keys: " + priKeyStr;
							getLogger().log(Level.SEVERE,"EXCEPTION: " + priKeyStr);				
							throw new Exception(errorMsg);
						}
						
						cri.setFormatAttrHash(mdo.getFormatAttrMap());
						logValue(Level.FINE, "taxonomyNodeAttrName as set in " + lrMro.getMasterRepository().getName(), taxonomyNodeFA.getName());
						logValue(Level.FINE, "sequenceNumAttrName as set in " + lrMro.getMasterRepository().getName(), sequenceNumFA.getName());
						
					} else {  // assume this is non-custom product
						logValue(Level.FINE, "NO link relationship is set up", "");
						// The code set is looked up by the taxonomy name, and its id selects the
						// node attribute in the master repository.
						BcodeSet taxonomyCodeSet = profileFacade.getCodeSet(taxonomyName, bsession);
						/* repurpose the rest of the variables */
						taxonomyNodeFA = RepositoryDataFacade.findTaxonomyFmtAttr(mro, taxonomyCodeSet.getCodeSetId());
						if (taxonomyNodeFA == null) {
							errorMsg = "Error while updating Product Taxonomy Items Order: " +
									"Hierarchy Node is not set in Enable Attribute Settings";
							getLogger().log(Level.SEVERE, "EXCEPTION: " + errorMsg);
							throw new Exception(errorMsg);
						}
						checkForNullOrNotSnapshot(taxonomyNodeFA, mro, "Hierarchy Node");
						checkForNullOrNotSnapshot(sequenceNumFA, mro, "Sequence");
						checkForNullOrNotSnapshot(productIdFA, mro, "ProductID");
						boolean usePKEYValue = true;
						if (priKey1FA.getFormatAttrId().intValue() != productIdFA.getFormatAttrId().intValue()) {
							usePKEYValue = false;
						}

						ArrayList<SearchCriteria> searchCriteria = constructSearchCriteriaList(usePKEYValue,
								etn.getProductPrimaryKeyValue1(),
								etn.getProductPrimaryKeyValue2(),
								etn.getProductPrimaryKeyValue3(),
								etn.getProductPrimaryKeyValue4(),
								etn.getProductPrimaryKeyValue5(),
								RepositoryDataFacade.getFName(taxonomyNodeFA),
								nodeValue,
								RepositoryDataFacade.getFName(taxonomyNameFA),
								taxonomyName,
								RepositoryDataFacade.getFName(productIdFA),
								etn.getProductPrimaryKeyValue1());       	

						// On this path a null item is not reported here; the check below turns it
						// into the generic error.
						cri = rdf.getSnapshotItem(searchCriteria, mro, bsession);		    	
						//include the repository's format attributes in the item for updating
						MasterDetailObject mdo = repositoryFacade.getMasterDetail(mro.getMasterRepository().getRepositoryId(), bsession);
						if (cri != null) {
							cri.setFormatAttrHash(mdo.getFormatAttrMap());
						}
					}
					
					// An item without an id is treated like a missing item, so one unresolved
					// entry fails the entire list.
					if ((cri != null) && (cri.getItemId() != null)) {
						getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: cri.itemId="+cri.getItemId().intValue());
						cri.setCurSession(bsession);
						//create a formatAttrDataHash with one or two entries (sequenceNumAttr and taxonomyNodeAttr)
						HashMap<String, String> formatAttrDataHash = new HashMap<String, String>();
						// The node value is always written; the sequence is written only when the
						// profile defines a Sequence attribute.
						formatAttrDataHash.put(taxonomyNodeFA.getName(), nodeValue);
						if (sequenceNumFA != null) {
							// A sequence of 5 is stored as "5"; a null sequence is stored as "0".
							if (etn.getSequenceNum() != null) {
								formatAttrDataHash.put(sequenceNumFA.getName(), etn.getSequenceNum().toString());
							} else {
								formatAttrDataHash.put(sequenceNumFA.getName(), "0");
							}
						}

						// This loop only logs the values about to be written.
						Iterator<String> fadIter = formatAttrDataHash.keySet().iterator();
						while(fadIter.hasNext()) {
							String key = fadIter.next();
							String value = formatAttrDataHash.get(key);
							getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: formatAttrDataHash.key="+key);
							getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: formatAttrDataHash.value="+value);
						}
						
						//update the item's data from formatAttrDataHash
						cri.updateItemDataByFormatAttrHash(formatAttrDataHash);
						
					} else {
						getLogger().log(Level.INFO, "  updateProductTaxonomyItemsOrder: cri.itemId is NULL!");
						errorMsg = "Error while updating Product Taxonomy Items Order: " +
						"Cannot retrieve item to update";
						getLogger().log(Level.SEVERE, "EXCEPTION: " + errorMsg);
						throw new Exception(errorMsg);
					}
	
				}
				// Reached only after every item in the list has been updated without error.
				trx.commit();
			} else {
				getLogger().fine("Empty productSequenceArray!"); 
			}

		} catch (Exception e) {
			// Every failure, including the ones thrown deliberately above, is wrapped in a
			// CatalogException whose arguments carry the taxonomy, node value and cause message.
			String errorMsg = "Error while updating Product Taxonomy Items Order: "+e.getMessage();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + errorMsg);
			getLogger().severe(e);
			try {
			  // trx is still null here when the failure happened before the transaction began.
			  DataAccessHelper.handleSessionException(trx);
			} catch (Exception ee) {
				getLogger().severe("Session EXCEPTION:  " + ee.getMessage());
			}
			
			Object[] vargs = { taxonomyName +", "+nodeValue +", "+e.getMessage()}; 
			throw new CatalogException(
					"repositoryData.facade",
					"repository.data.facade.error.updateProductTaxonomyItemsOrder",
					vargs, e, bsession);
		}  finally {
			// Here a close failure is rethrown; Java then discards any exception already leaving
			// the catch block, and a committed update can still be reported as a failure.
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception e) {
				getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = { taxonomyName +", "+nodeValue }; 
				throw new CatalogException(
						"repositoryData.facade",
						"repository.data.facade.error.updateProductTaxonomyItemsOrder",
						vargs, e, bsession);
			}
		}
	}	

}
