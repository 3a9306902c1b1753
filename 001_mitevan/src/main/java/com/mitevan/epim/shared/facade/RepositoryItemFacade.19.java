package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.message.NotificationMessageObj;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomEventHistoryObject;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.util.AMQPHelper;
import com.mitevan.epim.shared.util.BaseExternalFunction;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.EventHandlerProfile;
import com.mitevan.epim.shared.util.JMSClientHelper;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.apache.commons.beanutils.BeanUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class RepositoryItemFacade extends BaseFacade {
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	/**
	 * Invokes trigger functions for a repository item change. Synchronous handlers
	 * run inline; asynchronous handlers are sent to the EPIMEvent queue.
	 */
	public boolean invokeExternalFunction(MasterRepositoryObject mro, CustomItemId cid, int action, CustomRepositoryItem currentDeletedItem, Bsession bsession, BpendingRequest pendingRequest, boolean isEffectiveChange) throws Exception {
		boolean callExternalFunc = true;
		boolean syncTriggerCalled = false;
		ClassLoader cl = null;
		Class externalClassObj = null;
		Object externalClass = null;
		getLogger().log(Level.FINE, "Enter invokeExternalFunction");
		getLogger().log(Level.FINE, "repoName:" + mro.getMasterRepository().getName());
		getLogger().log(Level.FINE, "action:" + action);
		if (cid != null) {
			getLogger().log(Level.FINE, "itemHistoryId:" + cid.getItemHistoryId());
			CustomHibernateSession chSession = null;
			CustomDbConnection customConnection = null;
			Session session = null;
			try {
				customConnection = new CustomDbConnection();
				Connection conn = customConnection.getConnection();
				chSession = new CustomHibernateSession(factory);
				session = chSession.getSession();
				
				// Collect the synchronous event handlers
				HashMap<String, EventHandlerProfile> eventSyncHandlers = new HashMap<String, EventHandlerProfile>();
				getLogger().info("The value of mro.getEventHandlerProfile() in invokeExternalFunction() is - "+ mro.getEventHandlerProfile());
				if(mro.getEventHandlerProfile() != null) {
					if(mro.getEventHandlerProfile().isTriggerEnabled() && mro.getEventHandlerProfile().getEventSyncInd() != null && mro.getEventHandlerProfile().getEventSyncInd().equals("true")){
						getLogger().info("The value of mro.getEventHandlerProfile().getEventSyncInd() in invokeExternalFunction() is - "+ mro.getEventHandlerProfile().getEventSyncInd());
						eventSyncHandlers.put(mro.getEventHandlerProfile().getName(), mro.getEventHandlerProfile());
					}
					if(mro.getEventhandlerProfileAMQP() != null && mro.getEventhandlerProfileAMQP().getEventSyncInd() != null && mro.getEventhandlerProfileAMQP().getEventSyncInd().equals("true")) {
						EventHandlerProfile ehProfile = new EventHandlerProfile();
						BeanUtils.copyProperties(ehProfile,mro.getEventhandlerProfileAMQP());
						eventSyncHandlers.put(mro.getEventhandlerProfileAMQP().getName(),ehProfile);					
					}
				} else {
					eventSyncHandlers = envMgr.getEventSyncHandlerProfile();
				}
				
				if (eventSyncHandlers != null && !eventSyncHandlers.isEmpty()) {
					EventHandlerProfile ehp = null;
					RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
					for (Iterator<EventHandlerProfile> syncIt = eventSyncHandlers.values().iterator(); syncIt.hasNext();) {
						ehp = syncIt.next();
						getLogger().info("eventHandler profile name : " + ehp.getName());
						//Examine to see if this is an eventHandler for AMQP.
						if(ehp.getEventTypeCode().longValue() == EPIMConstants.EVENT_TYPE_CODE_AMQP.longValue() && (action != 5)) {
							getLogger().info("Trigger AMQP for"+ mro.getMasterRepository().getName());
							Long itemId = null;
							if(action != 3)  {
								itemId =  cid.getItemId();
							}
							else {
								itemId = currentDeletedItem.getItemId();
							}

							try {
								AMQPHelper.getInstance().sendStoreItemAction(action, repositoryFacade.getMasterRepositoryObjectByName(mro.getMasterRepository().getName(), bsession).getMasterRepository(), itemId);
							}catch(Exception amqpException) {
								getLogger().severe(amqpException);
							}
							continue;
						}
						long eventTypeCode = ehp.getEventTypeCode();
						boolean validTriggerOption = false;
						if (eventTypeCode == EPIMConstants.EVENT_TYPE_CODE_STORE_ITEM.longValue() && (action != 5))
							validTriggerOption = true;
						if (eventTypeCode == EPIMConstants.EVENT_TYPE_CODE_STATUS_CHANGE.longValue() && action == 5)
							validTriggerOption = true;
						
						if (validTriggerOption) {
							if (ehp.getTargetRepository().equalsIgnoreCase(mro.getMasterRepository().getName())) {

								//For Inline Sync functions.
								try {
									long startTime = System.currentTimeMillis();
									getLogger().log(Level.FINE, "before external sync function called.");
									cl = Thread.currentThread().getContextClassLoader();
									externalClassObj = cl.loadClass(ehp.getHandlerClassName());
									externalClass = externalClassObj.newInstance();
									ArrayList<RepositoryItemDiff> diffList = null;
									CustomRepositoryItem currentItem = null;
									if (action != 3) {
										CustomEventHistoryObject ceh = getCustomEvenHistory(cid.getItemHistoryId(), cid.getItemId(), bsession);
										getLogger().log(Level.FINE, "after get CustomEventHistoryObject for repoName=" + mro.getMasterRepository().getName() + " className=" + ehp.getHandlerClassName()
												+ " itemId=" + cid.getItemId()
												+ " PERM Time = " + (System.currentTimeMillis() - startTime));
										if (ceh != null) {
											currentItem = ceh.getSavedItem();
											currentItem.setCurSession(bsession);
											diffList = ceh.getAttrDiffList();
										} else {
											callExternalFunc = false;
										}
										
									} else {
										currentItem = currentDeletedItem;
										currentItem.setCurSession(bsession);
									}
									// Load the format attributes when the item has none
									if(currentItem != null && (currentItem.getFormatAttrHash() == null || currentItem.getFormatAttrHash().size()==0)) {
										MasterDetailObject mdo = repositoryFacade.getMasterDetail(currentItem.getRepositoryId(),bsession);
										currentItem.setFormatAttrHash(mdo.getFormatAttrMap());
									}
									
									if (currentItem != null && pendingRequest != null) {
										currentItem.setPendingRequest(pendingRequest);
										currentItem.setPREffectiveChange(isEffectiveChange);
									}
									
									startTime = System.currentTimeMillis();
									if (callExternalFunc) {
										if (ehp.isPassInDBSessionInd()) {
											((BaseExternalFunction) externalClass).doWork(mro.getMasterRepository().getName(), cid.getItemId().longValue(), action, currentItem, diffList, session, conn);
											if ((action != 3) && (session == null || !session.isOpen())) {
												getLogger().severe("doWork error!  session object is no longer valid!  trigger class that invalidated the session = " + ehp.getHandlerClassName());
											}
										} else {
											((BaseExternalFunction) externalClass).doWork(mro.getMasterRepository().getName(), cid.getItemId().longValue(), action, currentItem, diffList);
										}
										syncTriggerCalled = true;
										getLogger().log(Level.FINE, "after external sync function called for repoName=" + mro.getMasterRepository().getName() + " className=" + ehp.getHandlerClassName()
												+ " itemId=" + cid.getItemId()
												+ " PERM Time = " + (System.currentTimeMillis() - startTime));
									} else {
										getLogger().log(Level.FINE, "external sync function NOT called for repoName=" + mro.getMasterRepository().getName() + " className=" + ehp.getHandlerClassName()
												+ " itemId=" + cid.getItemId()
												+ " PERM Time = " + (System.currentTimeMillis() - startTime));
									}
								} catch (Exception ex) {
									getLogger().severe("Error performing the external sync function where repo=" + mro.getMasterRepository().getName() 
											+ " class = " + ehp.getHandlerClassName() + " Exception: " + ex.getMessage());
									getLogger().severe(ex);
								}
								
							}
						}
					}
				}
				
				//For Async Event Functions.
				HashMap<String, EventHandlerProfile> eventAsyncHandlers = new HashMap<String, EventHandlerProfile>();
				getLogger().info("The value of mro.getEventHandlerProfile() in invokeExternalFunction() is - "+ mro.getEventHandlerProfile());
				if(mro.getEventHandlerProfile() != null) {
					if(mro.getEventHandlerProfile().isTriggerEnabled() && mro.getEventHandlerProfile().getEventSyncInd() != null && mro.getEventHandlerProfile().getEventSyncInd().equals("false")){
						getLogger().info("The value of mro.getEventHandlerProfile().getEventSyncInd() in invokeExternalFunction() is - "+ mro.getEventHandlerProfile().getEventSyncInd());
						eventAsyncHandlers.put(mro.getEventHandlerProfile().getName(), mro.getEventHandlerProfile());
					}
				} else {
					eventAsyncHandlers = envMgr.getEventAsyncHandlerProfile();
				}
				
				if(eventAsyncHandlers != null && !eventAsyncHandlers.isEmpty()) {
					String userLogin = bsession.getBuser().getLogin();
					String userPassword = CryptoHelper.getInstance().decodeUsingSecretKey(bsession.getBuser().getPswd());
					for (Iterator<EventHandlerProfile> it = eventAsyncHandlers.values().iterator(); it.hasNext(); ) {
						EventHandlerProfile ehp = it.next();
						if (ehp.getEventTypeCode().longValue() == EPIMConstants.EVENT_TYPE_CODE_STORE_ITEM.longValue()) {
							if (ehp.getTargetRepository().equalsIgnoreCase(mro.getMasterRepository().getName())) {
								try {
									NotificationMessageObj obj = new NotificationMessageObj();
									obj.setNotificationTypeCode(100);
									java.util.Date now = new java.util.Date();
									obj.setCreationTimeStamp(now.getTime());
									obj.setErrorString("No error");
									HashMap<String, Object> msgHash = new HashMap<String, Object>();
									msgHash.put("StoreItem", ehp.getEventTypeCode());
									msgHash.put("ItemId", cid.getItemId());
									if ((action != 3) && (action != 0)) {
										msgHash.put("ItemHistoryId", cid.getItemHistoryId());
									}
									msgHash.put("ItemAction", new Long(action));
									msgHash.put("RepositoryName", ehp.getTargetRepository());
									msgHash.put("ClassName", ehp.getHandlerClassName());
									msgHash.put("Login", userLogin);
									msgHash.put("Password", userPassword);
									if (currentDeletedItem != null) {
										msgHash.put("DeletedItemAttrData", CustomRepositoryItem.convertItemAttrDataToXmlString(currentDeletedItem.getItemMap()));
									}
									obj.setMsgInfoHashMap(msgHash);
									getLogger().log(Level.FINE, "Send an event for handler class:" + ehp.getHandlerClassName());
									JMSClientHelper.getInstance().sendObjectMessageToQueue("queue/EPIMEvent", obj);
								} catch (Exception ex) {
									getLogger().severe("Send an event error. Exception : " + ex.getMessage());
									getLogger().severe(ex);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				throw e;
			} finally {
				try { if (externalClassObj != null) externalClassObj = null; } catch (Exception e) {}
				try { if (externalClass != null) externalClass = null; } catch (Exception e) {}
				try { 
					if (chSession != null) 
						chSession.closeIfLocal(); 
				} catch (Exception e) {
				} 
				try { if (customConnection != null) customConnection.closeIfLocal(); } catch (Exception e) {throw e;}
			}
			getLogger().log(Level.FINE, "Leave invokeExternalFunction");
		} else {
			throw new Exception("CustomItemId is not defined");
		}
		return syncTriggerCalled;
	}
}
