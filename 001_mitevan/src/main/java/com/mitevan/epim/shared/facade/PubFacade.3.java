package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BpubCmRepLinkrel;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Stores a publication context and its child rows in one transaction. Children are matched by id
 * against what is already stored: matched ones are updated, unmatched ones are inserted with a
 * null id, and stored ones that were not sent are deleted.
 */
public class PubFacade {
	private static final EPIMLogger logger =
		EPIMLogManager.getInstance().getLogger("com.mitevan.epim.facade");
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private SessionFactory factory;

	public Long storePubContext(BpubContext pubContext,
			HashMap<BpubContextMapRep,ArrayList<BpubCmRepLinkrel>>  pubContextRepToLinkRelationsMap,
			HashMap<BpubCmRepLinkrel,List<BpubXmlAttr>>  pubCmLinkRelToXmlAttrMap,
				HashMap<BpubContextMapping, ArrayList<BpubMappingDetail>>  pubContextMappingToMapDetailsMap,
				boolean saveMappingDetails,Bsession bsession)
		throws CatalogException {
		Long pubContextId = null;
		// Checked before any session is opened, so a null or empty name never reaches the
		// database.
		if (pubContext == null
			|| pubContext.getName() == null
			|| pubContext.getName().equals("")) {
			logger.severe(" pubContext is null or no name.");
			Object[] vargs = new Object[0];
			throw new CatalogException("pub.facade", "pub.facade.error.storePubContext.invalidPubContext", vargs,
				bsession);
		} else {

			boolean storeXmlAttr = false;
			// Only these type codes store XML attributes. For any other type, both XML attribute
			// maps are ignored, and stored XML attributes are neither updated nor deleted.
			if (pubContext.getTypeCode()!=null &&
					(pubContext.getTypeCode().intValue() == 1 ||
					 pubContext.getTypeCode().intValue() == 23 ||
					 pubContext.getTypeCode().intValue() == 22 ||
					 pubContext.getTypeCode().intValue() == 11 ||
					 pubContext.getTypeCode().intValue() == 12 ||
					 pubContext.getTypeCode().intValue() == 13 ||
					 pubContext.getTypeCode().intValue() == 3 ||
					 pubContext.getTypeCode().intValue() == 4 ||
					 pubContext.getTypeCode().intValue() == 21 ||
					 pubContext.getTypeCode().intValue() == 5
					 ))
				storeXmlAttr = true;


			Transaction trx = null;
			CustomHibernateSession chSession = null;
			try {
				logger.finest("Enter - styleMap: " + pubContext.getName());

				chSession = new CustomHibernateSession(factory);
					Session session = chSession.getSession();
					trx = session.beginTransaction();

				String pubContextName = pubContext.getName();
				pubContextId = pubContext.getPubContextId();
				StringBuffer errorMsg = new StringBuffer();
				// The name check runs before any write, so a duplicate name leaves the database
				// unchanged.
				if (DataAccessHelper.doCheckObjectDuplicateName(
					pubContextName,
					pubContextId,
					pubContext,
					null,
					bsession,
					errorMsg)) {
					Object[] vargs = new Object[1];
					vargs[0] = pubContextName;
					throw new CatalogException("pub.facade", "pub.facade.error.storePubContext.duplicateName", vargs,
						bsession);
				} else {
					boolean isNew = false;
					// A negative id counts as not yet stored, the same as null. Creation fields
					// are set only on this path.
					if (pubContextId == null || (pubContextId != null && pubContextId.longValue() < 0)) {
						pubContext.setPubContextId(null);
						isNew = true;
						boolean canCreate =
							SecurityFacade.getInstance().canCreateObject(BpubContext.class.getSimpleName(), bsession);
						if (canCreate) {
							pubContext.setCreatedBy(bsession.getBuser().getUserId());
							pubContext.setCreationDatetime(new Timestamp(System.currentTimeMillis()));
							pubContext.setUuid(DataAccessHelper.generateUUID());
						}

						else {
							Object[] vargs = new Object[2];
							vargs[0] = envMgr.getMessageByLocale("facade.privilege.action.create", bsession);
							vargs[1] = pubContext.getName();
							throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
						}
					} else if (!pubContext.canEdit()) {
						Object[] vargs = new Object[2];
						vargs[0] = envMgr.getMessageByLocale("facade.privilege.action.edit", bsession);
						vargs[1] = pubContext.getName();
						throw new CatalogException("pub.facade", "facade.privilege.error", vargs, bsession);
					} else {
						// An id that is no longer in the database is stored as a new row instead
						// of failing the update.
						if (pubContext.getPubContextId() != null) {
							boolean exists =
								DataAccessHelper.objectExists(
									pubContext,
									"pubContextId",
									pubContext.getPubContextId(),
									bsession,
									session);
							if (!exists) {
								pubContext.setPubContextId(null);
								isNew = true;
							}
						}
					}
					pubContext.setLastUpdateBy(bsession.getBuser().getUserId());
					pubContext.setLastUpdateDatetime(new Timestamp(System.currentTimeMillis()));
					// Children are saved one by one from the argument maps below, not through
					// these collections.
					pubContext.setBpubContextMappings(null);
					pubContext.setBpubContextMapReps(null);
					session.saveOrUpdate(pubContext);
					pubContextId = pubContext.getPubContextId();
					HashMap<Long, Long> pubContextMapRepIdMap = new HashMap<Long, Long>();
					if(!isNew){
						// Every stored map rep id that is matched below is removed from this map.
						// Whatever is left is deleted after the loop.
						pubContextMapRepIdMap = getPubContextMapRepIdMap(pubContextId, session);
					}
					
					if (pubContextRepToLinkRelationsMap != null && pubContextRepToLinkRelationsMap.size() > 0) {
						BpubContextMapRep pubContextMapRep = null;
						BpubCmRepLinkrel pubContextRepLinkrel = null;
						ArrayList<BpubCmRepLinkrel> repoLinkList= new ArrayList<BpubCmRepLinkrel>();
						HashMap<Long,String> repLinkIdMap = new  HashMap<Long, String>();
						HashMap<Long,Long> xmlAttrIdMap = new  HashMap<Long,Long>();
						boolean isNewPubContextMapRep = false;
						Set<BpubXmlAttr> pcmrXmlAttrList = null;
						
						/*
						 * Holds the IDs of the PubContextMapReps already saved, so that a map rep
						 * that occurs more than once is not stored twice.
						 */
						HashMap<Long,Long> updatedPubContextMapRepIdsMap = new HashMap<Long,Long>();
						
						Iterator<BpubContextMapRep> pubContextMapRepIterator =  pubContextRepToLinkRelationsMap.keySet().iterator();
						while(pubContextMapRepIterator.hasNext()){
							repLinkIdMap = new HashMap<Long, String>();
							isNewPubContextMapRep = false;
							pubContextMapRep =  pubContextMapRepIterator.next();
							pcmrXmlAttrList = pubContextMapRep.getBpubXmlAttrs();
							
							boolean pcmrXmlAttrHasData = false;
							/* A null set is not a PersistentSet, so it goes to the else branch;
							 * the null check below skips it.
							 */
							if(pcmrXmlAttrList instanceof org.hibernate.collection.internal.PersistentSet){
								pcmrXmlAttrHasData = ((org.hibernate.collection.internal.PersistentSet)pcmrXmlAttrList).wasInitialized();
							}else{ // not a Hibernate collection: treat it as holding data
								pcmrXmlAttrHasData = true;
							}

							// Keys are skipped by their id after saving, so a map rep that appears
							// under two keys is saved only once.
							if(updatedPubContextMapRepIdsMap.get(pubContextMapRep.getPubContextMapRepId()) != null ){
								continue;
							}
							repoLinkList =  pubContextRepToLinkRelationsMap.get(pubContextMapRep);	
							// remove() both tests membership and marks the map rep as kept, which
							// keeps it out of the deletion at the end.
							if(pubContextMapRepIdMap.remove(pubContextMapRep.getPubContextMapRepId()) == null){
								pubContextMapRep.setPubContextMapRepId(null);// in case the ID came and not found in hibernate.. we set as null.
								isNewPubContextMapRep = true;
							}else{
								isNewPubContextMapRep = false;
								// we need to get the id for the rep linkrels of this mapping.
								// This is required to identify which ones are not present when we add.
								repLinkIdMap = getPubContextRepLinkrelIdMap(pubContextMapRep.getPubContextMapRepId(),session);
								if(storeXmlAttr){
									xmlAttrIdMap = getPubXmlAttrIdMap(pubContextMapRep.getPubContextMapRepId(),session);	
								}								
							}
							pubContextMapRep.setBpubCmRepLinkrels(null);
							pubContextMapRep.setBpubContext(pubContext);
							session.saveOrUpdate(pubContextMapRep);				
							updatedPubContextMapRepIdsMap.put(pubContextMapRep.getPubContextMapRepId(),pubContextMapRep.getPubContextMapRepId());
							if(isNewPubContextMapRep){// if its a fresh PCMR, we add all its xml attributes.
								if(pcmrXmlAttrHasData && storeXmlAttr && pcmrXmlAttrList != null && pcmrXmlAttrList.size() > 0){
									Iterator<BpubXmlAttr> xia = pcmrXmlAttrList.iterator();
									BpubXmlAttr pxa = null;
									while(xia.hasNext()){
										pxa = xia.next();
										// Only attributes without a link rel belong directly to
										// the map rep. Attributes tied to a link rel come from
										// pubCmLinkRelToXmlAttrMap.
										if(pxa.getBpubCmRepLinkrel() == null){										
											pxa.setPubXmlAttrId(null);
											pxa.setBpubCmRepLinkrel(null);
											pxa.setBpubContextMapRep(pubContextMapRep);
											session.saveOrUpdate(pxa);
										}
									}
								}	
							}else{
								if(pcmrXmlAttrHasData && storeXmlAttr && pcmrXmlAttrList != null && pcmrXmlAttrList.size() > 0){
									Iterator<BpubXmlAttr> xia = pcmrXmlAttrList.iterator();
									BpubXmlAttr pxa = null;
									while(xia.hasNext()){
										pxa = xia.next();
										if(pxa.getBpubCmRepLinkrel() == null){	
											// xmlAttrIdMap is shared with the link rel attributes
											// below. Removals from both loops leave only the
											// unsent ids for deletion.
											if(xmlAttrIdMap != null && xmlAttrIdMap.remove(pxa.getPubXmlAttrId()) == null ){	
												pxa.setPubXmlAttrId(null);
											}
											pxa.setBpubCmRepLinkrel(null);
											pxa.setBpubContextMapRep(pubContextMapRep);
											session.saveOrUpdate(pxa);
										}
									}
								}	
							} 

							
							if(repoLinkList!= null){
								for(int i =0;i<repoLinkList.size();i++){
									pubContextRepLinkrel = repoLinkList.get(i);
									if(pubContextRepLinkrel != null){
										if(isNewPubContextMapRep){ // if its a fresh PCMR, we add all linkrels and xml attrs.
											// A link relationship without an id is dropped, so no
											// unsaved reference is stored with the link rel.
											if(pubContextRepLinkrel.getBlinkRelationship() != null 
												&& pubContextRepLinkrel.getBlinkRelationship().getLinkRelationshipId() == null){
												pubContextRepLinkrel.setBlinkRelationship(null);
											}
											pubContextRepLinkrel.setPubCmRepLinkrelId(null);
											pubContextRepLinkrel.setBpubContextMapRep(pubContextMapRep);
											session.saveOrUpdate(pubContextRepLinkrel);
											if(storeXmlAttr){
												List<BpubXmlAttr> xmlAttrList = null;
												if(pubCmLinkRelToXmlAttrMap != null){
													Set<Map.Entry<BpubCmRepLinkrel, List<BpubXmlAttr>>> es = pubCmLinkRelToXmlAttrMap.entrySet();
													for(Map.Entry<BpubCmRepLinkrel, List<BpubXmlAttr>> entry : es){
														// Matched with keyEquals by a linear scan, not by a
														// map lookup. The first matching key wins.
														if(pubContextRepLinkrel.keyEquals(entry.getKey())){
															xmlAttrList = entry.getValue();
															break;
														}
													}
												}
												if(xmlAttrList != null && xmlAttrList.size() > 0){
													Iterator<BpubXmlAttr> xia = xmlAttrList.iterator();
													BpubXmlAttr pxa = null;
													while(xia.hasNext()){
														pxa = xia.next();
												
														pxa.setPubXmlAttrId(null);
														pxa.setBpubCmRepLinkrel(pubContextRepLinkrel);
														pxa.setBpubContextMapRep(pubContextMapRep);
														session.saveOrUpdate(pxa);
														
													}
												}
											}						
										}
										else{ // its old pcmr
											
											if(repLinkIdMap != null && repLinkIdMap.remove(pubContextRepLinkrel.getPubCmRepLinkrelId()) == null  ){
												pubContextRepLinkrel.setPubCmRepLinkrelId(null);
											}
											pubContextRepLinkrel.setBpubContextMapRep(pubContextMapRep);
											session.saveOrUpdate(pubContextRepLinkrel);
											if(storeXmlAttr){
												List<BpubXmlAttr> xmlAttrList = null;
												if(pubCmLinkRelToXmlAttrMap != null){
													Set<Map.Entry<BpubCmRepLinkrel, List<BpubXmlAttr>>> es = pubCmLinkRelToXmlAttrMap.entrySet();
													for(Map.Entry<BpubCmRepLinkrel, List<BpubXmlAttr>> entry : es){
														if(pubContextRepLinkrel.keyEquals(entry.getKey())){
															xmlAttrList = entry.getValue();
															break;
														}
													}
												}
												if(xmlAttrList != null && xmlAttrList.size() > 0){
													Iterator<BpubXmlAttr> xia = xmlAttrList.iterator();
													BpubXmlAttr pxa = null;
													long pxaIdVal = 0;
													while(xia.hasNext()){
														pxa = xia.next();
														pxaIdVal = 0;
														if(pxa.getPubXmlAttrId() != null){
															pxaIdVal = pxa.getPubXmlAttrId().longValue();
														}														
														// Here only a negative id is cleared. An unmatched
														// positive id is kept and saved as is. A null id
														// gives pxaIdVal 0 and stays null.
														if(xmlAttrIdMap != null && xmlAttrIdMap.remove(pxa.getPubXmlAttrId()) == null){
															if(pxaIdVal < 0){// when its an added object, we want to make id as null
																pxa.setPubXmlAttrId(null);															
															}
														}
														pxa.setBpubCmRepLinkrel(pubContextRepLinkrel);
														pxa.setBpubContextMapRep(pubContextMapRep);
														session.saveOrUpdate(pxa);
														
													}
												}	
											} 
										}
									}									
								}
								// Unsent link rels and XML attributes are deleted only when a link
								// list was given for this map rep. With a null list, the stored
								// ones stay.
								if(!isNewPubContextMapRep){
									if(storeXmlAttr){
										// delete the xml attributes that were not sent
										if(xmlAttrIdMap != null && xmlAttrIdMap.size() > 0){
											deletePubXmlAttrs(xmlAttrIdMap, session);
										}	
									}
									if(repLinkIdMap  != null && repLinkIdMap.size() > 0){										
										deletePubContextRepLinkrels(repLinkIdMap.keySet(), session);
									}									
								}
							} // if replinklist not null
						}						
					}
					// map reps still left in pubContextMapRepIdMap were not sent; delete them
					if(pubContextMapRepIdMap != null && pubContextMapRepIdMap.size() > 0 ){
						deletePubContextMapReps(pubContextMapRepIdMap,session);
					}	
					// Pending writes are sent before the mapping ids are read, so the query sees
					// this transaction's changes.
					session.flush();					
					HashMap<Long, String> pubContextMappingIdMap = new HashMap<Long, String>();
					if(!isNew){
						// Maps each stored mapping id to its code set node value, which the
						// duplicate check below compares against.
						pubContextMappingIdMap = getPubContextMappingIdMap(pubContext.getPubContextId(),session);
					}					
					if (saveMappingDetails
						&& pubContextMappingToMapDetailsMap != null
						&& pubContextMappingToMapDetailsMap.size() > 0) {
						BpubContextMapping pubContextMapping = null;
						BpubMappingDetail pubMappingDetail = new BpubMappingDetail();
						ArrayList<BpubMappingDetail> mappingDetailList = null;
						HashMap<Long, Long> mappingDetailIdMap = new HashMap<Long, Long>();					
						boolean isNewPubContextMapping = false;
						
						/*
						 * Holds the IDs of the PubContextMappings already saved, so that a mapping
						 * that occurs more than once is not stored twice.
						 */
						HashMap<Long,Long> updatedPubContextMappingIdsMap = new HashMap<Long,Long>();
						
						// we have delete  the old mapping not existing here  from getPubMappingIdMap								
						Iterator<BpubContextMapping> pubContextMappingiterator =  pubContextMappingToMapDetailsMap.keySet().iterator();
						while(pubContextMappingiterator.hasNext()){					
							mappingDetailIdMap = new HashMap<Long, Long>();
							isNewPubContextMapping = false;
							pubContextMapping =  pubContextMappingiterator.next();
							
							if(updatedPubContextMappingIdsMap.get(pubContextMapping.getPubContextMappingId()) != null ){
								continue;
							}
							
							mappingDetailList = pubContextMappingToMapDetailsMap.get(pubContextMapping);
							// The mapping is not stored yet. Before it is inserted, one stored
							// mapping with the same node value is deleted.
							if(pubContextMappingIdMap.remove(pubContextMapping.getPubContextMappingId()) == null){
								pubContextMapping.setPubContextMappingId(null);
								
								// below check is to avoid having dup nodevalues.
								String curCodeSetNodeValue  = pubContextMapping.getCodeSetNodeValue();
								// An empty value counts as "root" when defaultRootInd is 1, and as
								// "" otherwise. For example, a new default-root mapping with no
								// value replaces a stored mapping whose value is "root".
								if(curCodeSetNodeValue == null || curCodeSetNodeValue.equals("")){
									if(pubContextMapping.getDefaultRootInd() != null &&  pubContextMapping.getDefaultRootInd().longValue() == 1){
										curCodeSetNodeValue = "root";
									}else{
										curCodeSetNodeValue = "";
									}
								}
								String oldCodeSetNodeValue = "";
								Iterator<Long> iterator = pubContextMappingIdMap.keySet().iterator();
								Long oldPubContextMappingId  = null;
								while(iterator.hasNext()){
									oldPubContextMappingId = iterator.next();
									oldCodeSetNodeValue = pubContextMappingIdMap.get(oldPubContextMappingId);
									// A stored null value compares as "", the same as an empty
									// one.
									if(oldCodeSetNodeValue == null){
										oldCodeSetNodeValue = "";
									}
									
									if(curCodeSetNodeValue.equals(oldCodeSetNodeValue)){
										HashMap<Long, Long> delOldPubContextMappingIdMap = new HashMap<Long, Long>();
										delOldPubContextMappingIdMap.put(oldPubContextMappingId,oldPubContextMappingId);
										deletePubContextMappings(delOldPubContextMappingIdMap,session);
										// Removed from the map so the final deletion does not
										// repeat it. The break right after avoids using the
										// iterator after the map has changed.
										pubContextMappingIdMap.remove(oldPubContextMappingId);
										break;
									}	
									
								}
								
								isNewPubContextMapping = true;
							}else{
								isNewPubContextMapping = false;
								mappingDetailIdMap = getPubMappingDetailIdMap(pubContextMapping.getPubContextMappingId(),session);
							}
							pubContextMapping.setBpubMappingDetails(null);
							pubContextMapping.setBpubContext(pubContext);
							session.saveOrUpdate(pubContextMapping);
							updatedPubContextMappingIdsMap.put(pubContextMapping.getPubContextMappingId(),pubContextMapping.getPubContextMappingId());
							
							if(mappingDetailList!= null && mappingDetailList.size() > 0){
								for(int i =0;i< mappingDetailList.size();i++){
									pubMappingDetail = mappingDetailList.get(i);
									if(isNewPubContextMapping){
										pubMappingDetail.setPubMappingDetailId(null);
										pubMappingDetail.setBpubContextMapping(pubContextMapping);
										session.saveOrUpdate(pubMappingDetail);
									}else{
										// A null map or an unknown id inserts the detail as a new
										// row.
										if(mappingDetailIdMap == null || mappingDetailIdMap.remove(pubMappingDetail.getPubMappingDetailId()) == null){
											pubMappingDetail.setPubMappingDetailId(null);
										}
										pubMappingDetail.setBpubContextMapping(pubContextMapping);
										session.saveOrUpdate(pubMappingDetail);
									}
								}
								// Unsent details are deleted only when this mapping came with a
								// non-empty detail list.
								if(!isNewPubContextMapping){
									// have to delete only BpubMappingDetail..
									if(mappingDetailIdMap != null && mappingDetailIdMap.size() > 0  ){										
										deletePubMappingDetails(mappingDetailIdMap,session);
									}		
								}
							}
						}
					}
					
					// When saveMappingDetails is false, stored mappings are never deleted, even
					// though their ids were loaded.
					if ( saveMappingDetails &&  pubContextMappingIdMap != null &&  pubContextMappingIdMap.size() >0 ) { // here are all bpubcontext mapping objects for this bpubcontext- which were not modifed above in the map
						deletePubContextMappings(pubContextMappingIdMap,session);																	
					}	
					
					DataAccessHelper.commitHibernateTrx(trx);
					// Runs only after the commit, so the cached template is dropped only once the
					// new data is stored.
					DataCacheManager.removeExportTemplate(pubContextId);
				}

			} catch (Exception e) {
				logger.severe("EXCEPTION:  " + e.getMessage());
				logger.severe(e);
				try {
					// The transaction is handed off for rollback before the exception is rethrown.
					// A failure there is logged and does not hide the original exception.
					DataAccessHelper.handleSessionException(trx);
				} catch (Exception ee) {
					logger.severe("Session EXCEPTION:  " + ee.getMessage());
				}
				// A CatalogException keeps its message key. Any other exception is wrapped with
				// the context name and its message.
				if (e instanceof CatalogException)
					throw (CatalogException) e;
				Object[] vargs = new Object[2];
				vargs[0] = pubContext.getName();
				vargs[1] = e.getMessage();
				throw new CatalogException("pub.facade", "pub.facade.error.storePubContext", vargs, e, bsession);
			} finally {
				try {
					// An exception thrown from this finally block replaces any exception already
					// in flight from the try block.
					if (chSession != null)
						chSession.closeIfLocal();
				} catch (Exception e) {
					logger.severe("EXCEPTION:-- " + e.getMessage());
					logger.severe(e);
					Object[] vargs = new Object[2];
					vargs[0] = pubContext.getName();
					vargs[1] = e.getMessage();
					throw new CatalogException("pub.facade", "pub.facade.error.storePubContext", vargs, e, bsession);
				}
			}
		}
		logger.finest("Exit");
		return pubContextId;
	}

}
