package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpendingRequestAttr;
import com.mitevan.epim.shared.model.BpendingRequestDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade {

	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	
	/**
	 * Pending Request Job runnable action.
	 * 
	 * @param job the job
	 * @param historyVO the job history
	 * @param bsession the session
	 * @return true if the job was aborted
	 */
	public boolean pendingRequest(Bjob job, BjobHistory historyVO, Bsession bsession)
			throws CatalogException {

		long starttime = System.currentTimeMillis();
		
		Transaction trx = null;

		CustomHibernateSession chSession = null;
		MasterRepositoryObject masterRep = null;
		
		PrintWriter logFileWriter = null; 
		boolean abortFlag = false;
		try {
			int numRowsPerCommit = Integer.parseInt(envMgr
					.getConfig("catalog.page.size"));
			// Initialize some data.
			getLogger().log(Level.INFO, "Enter - jobId: " + job.getJobId().intValue());
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			if (bsession == null) {
				Object vargs[] = new Object[0];
				throw new CatalogException("jobs.facade",
						"jobs.facade.error.InvalidSession", vargs, bsession);
			}
			
			// Create a log file for the job.
			String fileDateExt = composeFileDateExtension();
			String logfileName = "pendingRequest"+ job.getJobId().intValue() + "_" + fileDateExt;
			String fullLogFileName = envMgr.getConfig("pendingRequest.output.path") + "/" + logfileName;
			logFileWriter = createLogWriter(fullLogFileName, bsession);
			trx = session.beginTransaction();
			historyVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_RUNNING);
			historyVO.setLogfile(logfileName);
			
			try {
				session.saveOrUpdate(historyVO);
			} catch (Exception e) {
				writeLog(logFileWriter, "Error storing history: " + e.getMessage());
				Object vargs[] = new Object[1];
				vargs[0] = e.getMessage();
				throw new CatalogException("jobs.facade", "jobs.facade.error.pendingRequest",
						vargs, e, bsession);
			}
			DataAccessHelper.commitHibernateTrx(trx);
			
			
			String additionalXmlData = job.getAdditionalXmlData();		
			StringBuffer effExpInd = new StringBuffer();
			StringBuffer repoId = new StringBuffer();
			getEffectiveExpiredIndFromJobXml(additionalXmlData, effExpInd, repoId);		
			String effectiveExpiredIndStr = effExpInd.toString();
			
						
			boolean isEffectiveChange = true;//set default value effective change
			
			if (effectiveExpiredIndStr == null || effectiveExpiredIndStr.equals("EXPIRED")){
				isEffectiveChange = false;
				writeLog(logFileWriter, "Begin PendingRequest for Revert Change ");
			}else {
				writeLog(logFileWriter, "Begin PendingRequest for Effective Change ");
			}
			// Get all pending Request for this particular jobId and populate date
			
			PendingRequestFacade prFacade = PendingRequestFacade.getNewInstance();
	
			//Get all pending Request at Jobs
			List<BpendingRequest> pendingRequestList = prFacade.getPendingRequestJobToApplyList(bsession,isEffectiveChange, job.getJobId());
			//Counter 
			long deatilCount = 0;
			long numOfRequest 	= 0;
			long numOfItems    	= 0;
			long numOfAttrs 		= 0;
			long numOfRequestErrors   = 0;
			long numOfItemsErrors	= 0;
			long numOfAttrsErrors	= 0;
			if(pendingRequestList != null && pendingRequestList.size() > 0) {
				
				HashMap<Long, List<BitemSecurity>> repoIdItemSecurityListMap = new HashMap<Long, List<BitemSecurity>>();
				Iterator<BpendingRequest> iter = pendingRequestList.iterator();
				SecurityFacade sFacade =SecurityFacade.getInstance();
				RepositoryDataFacade rdFacade = RepositoryDataFacade.getNewInstance();
				RepositoryItemFacade riFacade = RepositoryItemFacade.getNewInstance();
				
				while (iter.hasNext()) {
					long detailStartTime = System.currentTimeMillis();
					
					BpendingRequest rqFromJobList = (BpendingRequest) iter.next();
					Long thisPrId = rqFromJobList.getPendingRequestId();					
					
					List<Long> itemIdList = prFacade.getItemIdListForPendingRequest(thisPrId, null,bsession);
					if(itemIdList != null && itemIdList.size() > 0) {
						int tmpNumOfItems = 0;
						int tmpNumOfItemsErrors = 0;
						Iterator<Long> itemIdIter = itemIdList.iterator();
						itemLoop:
						while(itemIdIter.hasNext()){

							Long prdItemId = (Long)itemIdIter.next();
							boolean getDetail = true;
							boolean getAttr = true;
							
							//Get pending request for specific item
							BpendingRequest pendingRequest = prFacade.getPendingRequestById(thisPrId, getDetail, getAttr, prdItemId, bsession); 
							
							if(pendingRequest != null) {
								writeLog(logFileWriter, "Processing request " + thisPrId);
	
								if(pendingRequest.getBpendingRequestDetails() != null && pendingRequest.getBpendingRequestDetails().size() >= 1) {
									numOfRequest++;
									for (Iterator<BpendingRequestDetail> detailIter = pendingRequest.getBpendingRequestDetails().iterator(); detailIter.hasNext();) {
										deatilCount ++;
										BpendingRequestDetail prd = detailIter.next();
										prd.setBpendingRequest(pendingRequest);
										boolean doApply = determineIfApplyChange(prd,isEffectiveChange);
	
										if(doApply) {
											Long itemId = prd.getItemId();
											try {
												
												CustomRepositoryItem cri = (CustomRepositoryItem) rdFacade.getItem(itemId, masterRep, bsession);
												if (cri == null){
													writeLog(logFileWriter, "	Item "+  itemId.toString() + " is invalid.");
													numOfItemsErrors ++ ;
													tmpNumOfItemsErrors++;
													continue itemLoop;
													
												}
												addToRepoIdItemSecurityListMap(cri,sFacade, repoIdItemSecurityListMap, bsession,session);
												HashMap<String,CustomFormatAttrValue> itemMap = cri.getItemMap();
												
												if(prd.getBpendingRequestAttrs() != null && prd.getBpendingRequestAttrs().size()  >= 1) {
													long tmpAttrs = 0;
													for (Iterator<BpendingRequestAttr> attrIter = prd.getBpendingRequestAttrs().iterator(); attrIter.hasNext();) {
														BpendingRequestAttr pra = attrIter.next();
														BformatAttr fa = pra.getBformatAttr();
														String faSystemName = "F_" + fa.getFormatAttrId().intValue();
	
														CustomFormatAttrValue cfav = (CustomFormatAttrValue)itemMap.get(faSystemName);
														
														//for Rule format attribute
														if (fa.getCustomWidgetInd() != null && fa.getCustomWidgetInd().intValue() == 351) {
															Long ruleId = RuleFacade.getInstance().getVtlRuleIdByFmtAttrAndRepo(cri.getRepositoryId(), fa.getFormatAttrId(), bsession);
															String crKey = faSystemName + "_CR"+ ruleId.longValue();
															cfav = (CustomFormatAttrValue)itemMap.get(crKey);
															if (cfav ==null) {
																cfav = new CustomFormatAttrValue(crKey, pra.getPendingValue());
																itemMap.put(crKey, cfav);
															}// end if
														}// end if Rule Format Attribute
														
														if(isEffectiveChange){
															
															if (cfav ==null) {
																cfav = new CustomFormatAttrValue(faSystemName, pra.getPendingValue());
																itemMap.put(faSystemName, cfav);
															}else{
																cfav.setValue(pra.getPendingValue());
															}//end if
															
															if (pra.getPendingValueAllLanguages() !=null && pra.getPendingValueAllLanguages().length() >0){
																updateItemMapWithMultiLanguageValues(faSystemName, itemMap, pra.getPendingValueAllLanguages());
															}//end if
															
															
														}else {
															if (cfav ==null) {
																cfav = new CustomFormatAttrValue(faSystemName, pra.getRevertValue());
																itemMap.put(faSystemName, cfav);
															}else{
																cfav.setValue(pra.getRevertValue());
															}//end if
															
															if (pra.getRevertValueAllLanguages() !=null && pra.getRevertValueAllLanguages().length() >0){
																updateItemMapWithMultiLanguageValues(faSystemName, itemMap, pra.getRevertValueAllLanguages());
															}//end if
														}
												
														tmpAttrs++;
													}
													
													if (pendingRequest.getExternalSessionInfo() != null){
														cri.setExternalSessionInfo(pendingRequest.getExternalSessionInfo());
														
													}
													//check the length of external session info
													//Don't override the format attrs, just append our internal message.
													//Set session info for Effective Change
													if (cri.getExternalSessionInfo() == null || cri.getExternalSessionInfo().equals("")){
														if (isEffectiveChange){
															cri.setExternalSessionInfo("Apply Event on EffectiveChange ");
														}else {
															cri.setExternalSessionInfo("Apply Event on ExprirationChange ");
														}
														
													}else {
														//check the length
														if (cri.getExternalSessionInfo().length() > 400){//keep it within 400 chars
															
															if (isEffectiveChange){
																cri.setExternalSessionInfo("Apply Event on EffectiveChange ");
															}else {
																cri.setExternalSessionInfo("Apply Event on ExprirationChange ");
															}
															
														}else {
															if(isEffectiveChange) {
																cri.setExternalSessionInfo(cri.getExternalSessionInfo()+" Apply Event on EffectiveChange ");
															} else {
																cri.setExternalSessionInfo(cri.getExternalSessionInfo()+" Apply Event on ExprirationChange ");
															}
														}//end if
													}//end if
	
													// update item attr and security
													boolean isRecreate = false;
													boolean needToRetrieveItemSecurityList = false;

													try {
														// save prd item	
														RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
														MasterDetailObject mro = repositoryFacade.getMasterDetail(cri.getRepositoryId(), bsession);
														boolean fromSyncIn = false;
														riFacade.storeItem(cri, isRecreate, 
															envMgr.isAllowEventHandlerForRepo(mro.getEventHandlerProfile()), null,    
															repoIdItemSecurityListMap.get(cri.getRepositoryId()),
															needToRetrieveItemSecurityList, bsession, fromSyncIn,pendingRequest,isEffectiveChange);
														
														numOfItems++;
														tmpNumOfItems++;
														numOfAttrs=numOfAttrs+tmpAttrs;

													} catch(Exception ex) {
														numOfItemsErrors++;
														tmpNumOfItemsErrors++;
														getLogger().severe((new StringBuffer().append("Fail to storeItem item ")).append(itemId.toString())
																.append(" for event: ")
																.append(prd.getName()).append(
																		" Exeption: ")
																.append(
																		ex.getMessage())
																.toString());
														getLogger().severe(ex);

														writeLog(logFileWriter, "	Fail to storeItem item "+  itemId.toString() + " for event: " + prd.getName() + " Exeption: "+ ex.getMessage());
														
													}

													// set detail status code
													prd.setAppliedStatusCode(this.determineFinalPendingRequestStatus(pendingRequest,isEffectiveChange));
													trx = session.beginTransaction();
													session.saveOrUpdate(prd);
													trx.commit();
													
													//free memory
													session.evict(prd);//free memory
													
													session.evict(pendingRequest);
													if (numRowsPerCommit % deatilCount == 0){
														trx = session.beginTransaction();//start a transaction section...
														historyVO.setNumUpdates(new Long(numOfRequest));
														historyVO.setNumItemUpdates(new Long(numOfItems));
														historyVO.setNumAttrUpdates(new Long(numOfAttrs));
														historyVO.setNumErrors(new Long(numOfRequestErrors));
														historyVO.setNumItemErrors(new Long(numOfItemsErrors));
														historyVO.setNumAttrErrors(new Long(numOfAttrsErrors));
														session.saveOrUpdate(historyVO);
														DataAccessHelper.commitHibernateTrx(trx);//end a transaction section...
														
													}//end if

												}else{
													writeLog(logFileWriter, "	Item  "+  itemId.toString() + "  has no pending attributes.");
													numOfItemsErrors++;
													tmpNumOfItemsErrors++;
													continue itemLoop;	
												}// end if
											}catch(Exception e){
												numOfItemsErrors ++;
												tmpNumOfItemsErrors++;
												writeLog(logFileWriter, "	Error updating item "+  itemId.toString() + ": "+ e.getMessage());
												continue;
											}
										}

									}// end for - detail
								} else {
									writeLog(logFileWriter, "	No Items found for pending request.");
									numOfRequestErrors++;
								}// end if Detail != null
							}// if pendingRequest != null.
						}// end for item loop

						// update the status of the pending request
						trx = session.beginTransaction();
						BpendingRequest thisPr = prFacade.getPendingRequestById(thisPrId, false, false, null, bsession);
						Long thisStatus = new Long(3L);
						if (isEffectiveChange && thisPr.getExpirationDate() != null) {
							thisStatus = new Long(2L);
						}
						thisPr.setCurrentJobId(null);
						thisPr.setRequestStatus(thisStatus);
						session.saveOrUpdate(thisPr);
						trx.commit();
						long requesttime = System.currentTimeMillis();
						writeLog(logFileWriter, "	Completed with " + tmpNumOfItems + " item updates, " + tmpNumOfItemsErrors
								+ " item errors in " + (requesttime - detailStartTime) + " ms. total time processing job is "
								+ (requesttime - starttime));
					} else {
						numOfRequestErrors++;
					}// end if Item List != null.
					
					trx = session.beginTransaction();
					historyVO.setNumUpdates(new Long(numOfRequest));
					historyVO.setNumItemUpdates(new Long(numOfItems));
					historyVO.setNumAttrUpdates(new Long(numOfAttrs));
					historyVO.setNumErrors(new Long(numOfRequestErrors));
					historyVO.setNumItemErrors(new Long(numOfItemsErrors));
					historyVO.setNumAttrErrors(new Long(numOfAttrsErrors));
					session.saveOrUpdate(historyVO);
					DataAccessHelper.commitHibernateTrx(trx);//end a transaction section...
					
					abortFlag = checkAbortStatus(job.getJobId());
					if (abortFlag){
						historyVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ABORTED);
						writeLog(logFileWriter, "ABORT pendingRequest!!");
						break;
					}
				}// end for - pending request.
			}// end if pendingRequest List != null.
			
			if (!abortFlag){
				historyVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_COMPLETED);
			}
			
			trx = session.beginTransaction();
			historyVO.setNumUpdates(new Long(numOfRequest));
			historyVO.setNumItemUpdates(new Long(numOfItems));
			historyVO.setNumAttrUpdates(new Long(numOfAttrs));
			historyVO.setNumErrors(new Long(numOfRequestErrors));
			historyVO.setNumItemErrors(new Long(numOfItemsErrors));
			historyVO.setNumAttrErrors(new Long(numOfAttrsErrors));
			session.saveOrUpdate(historyVO);
			DataAccessHelper.commitHibernateTrx(trx);//end a transaction section...

			//Get status of job
			int status = historyVO.getStatus().intValue();
			String statusStr = "";
			if (status == EPIMConstants.PENDING_REQUEST_JOB_ERROR.intValue()) {
				statusStr = "ERROR";
			} else if (status == EPIMConstants.PENDING_REQUEST_JOB_ABORTED.intValue()) {
				statusStr = "ABORTED";
			} else if (status == EPIMConstants.PENDING_REQUEST_JOB_COMPLETED.intValue()) {
				statusStr = "COMPLETED";
			}
				
			writeLog(logFileWriter, "SUMMARY INFO: Status: " + statusStr);
			
			
			long requesttime = System.currentTimeMillis();
			writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Completed processing " + numOfRequest + " requests.");
			writeLog(logFileWriter, "Error processing " + numOfRequestErrors + " requests.");
			writeLog(logFileWriter, "Total of " + numOfItems + " Items Updated with " + numOfAttrs + " attributes affected.");
			writeLog(logFileWriter, "Error updating " + numOfItemsErrors	+ " Items.");
			writeLog(logFileWriter, "Finished process all request in " + (requesttime - starttime) + " ms.");
			writeLog(logFileWriter, Calendar.getInstance().getTime() + ": Done.");
			
			getLogger().log(Level.INFO, "Exit");
			
		} catch (Exception e) {
			if (historyVO != null){
				historyVO.setStatus(EPIMConstants.PENDING_REQUEST_JOB_ERROR);
				try{
					if (chSession != null){
						chSession.getSession().saveOrUpdate(historyVO);
					}
				}catch(Exception ee){
					//do nothing
				}
			}
			if (e instanceof CatalogException){
				getLogger().log(Level.SEVERE, "EXCEPTION: "+((CatalogException)e).getNestedMessages());
				writeLog(logFileWriter, ((CatalogException)e).getNestedMessages());
			}else{
				getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
				writeLog(logFileWriter, e.getMessage());
			}
			Object vargs[] = new Object[1];
			vargs[0] = job.getJobId().toString();
			throw new CatalogException("jobs.facade",
					"jobs.facade.error.pendingRequest", vargs, e, bsession);
		}finally {
			//  Normal cleanup
			try{
				if (trx != null)
					DataAccessHelper.commitHibernateTrx(trx);//end a transaction section...
				//close Hibernate session.
				if (chSession != null)
					chSession.closeIfLocal();
				
				// close log file.
				if (logFileWriter != null)
					closeLog(logFileWriter);
			}catch(Exception e){
				getLogger().log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
				Object vargs[] = new Object[1];
				vargs[0] = job.getJobId().toString();
				throw new CatalogException("jobs.facade",
						"jobs.facade.error.pendingRequest", vargs, e, bsession);
			}
		}
		
		return abortFlag;
	}
}
