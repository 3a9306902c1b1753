package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemSnapshotObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Base for catalog validators: holds the session, the cached repository layout and the running
 * error text, and checks an item's attribute values against their format attribute definitions.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {
  	
  	
  	protected static EnvironmentManager env = EnvironmentManager.getInstance();
  	protected static EPIMLogger logger = null;
	protected StringBuffer errorMessages = new StringBuffer();
	protected Bsession bsession = null;
	protected MasterDetailObject masterDetailObject = null;
	protected MasterDetailObject systemMdo = null; 
	protected RepositoryFacade repFacade = RepositoryFacade.getInstance();
	private SessionFactory factory;
  	static {
  		logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
  	}
  protected FastDateFormat loggerDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
  
  /**
   * Appears only in timing log lines here, where it shows as -1 if no batch id has been saved.
   */
  private long batchIdSaved = -1;
  /**
   * Maps the fixed system attribute ids (all negative) to the matching item field. Any id not
   * listed, including every positive id, gives null.
   */
  private static Object getStateValue(int formatAttrId,
	CustomRepositoryItem item) {
		Object returnObj = null;
		
	
		// negative ids are the fixed system attributes of an item
		switch (formatAttrId) {
		case -145:
			return item.getHasErrorInd5();
		case -144:
			return item.getHasErrorInd4();
		case -143:
			return item.getHasErrorInd3();
		case -142:
			return item.getHasErrorInd2();
		case -141:
			return item.getHasErrorInd1();
		case -117:
			return item.getOverallErrorInd();
		case -115:
			return item.getAttrLastUpdateDatetime();
		case -113:
			return item.getWorkflowState();
		case -111:
			return item.getRecordState();
		case -109:
			return item.getExternalSessionInfo();
		// Falls back from the attribute-level login to the item-level login, then to the string
		// form of getAttrLastUpdateBy(). The concatenation means this case never returns null.
		case -108: {
			String updated = item.getAttrLastUpdateByLogin();
			if (updated == null) {
				updated = item.getLastUpdateByLogin();
			}
			if (updated == null) {
				updated = item.getAttrLastUpdateBy() + "";
			}
			return updated;
		}
		case -107: {
			String created = item.getCreatedByLogin();
			if (created == null) {
				created = item.getCreatedBy() + "";
			}
			return created;
		}
		case -106:
			return item.getItemId();
		case -105:
			return item.getLastUpdateDatetime();
		case -104:
			return item.getCreationDatetime();
		case -102:
			return item.getMessageId();
		case -101:
			return item.getIsDuplicate();
		case -100:
			return item.getHasErrorInd();
		default:
			break;
		}
		
		return returnObj;
	}
  
  /**
   * Loads the repository layout as the system user only on the first call, then reuses it. Any
   * load failure is logged and rethrown as a CatalogException.
   */
  private MasterDetailObject getSystemMdo(CustomRepositoryItem itemData) throws CatalogException {
		if(systemMdo == null)
			
		{
		try {
		systemMdo =    repFacade.getMasterDetail(itemData.getRepositoryId(), DataAccessHelper.getSystemUserSession());	
		} catch (Exception ee) {
			logger.severe(ee.getMessage());
			Object[] vargs = {};
	    	
	    	throw new CatalogException("catalog.validator", "catalog.validation.error", vargs, ee, bsession);
			
		}
		}
	return systemMdo;	
	}
  
  



	/**
	 * Validates every mapped attribute of one item. Returns a snapshot of the converted values
	 * keyed by format attribute id, plus an error count. The count is per failing attribute, not
	 * per bad value, and a failure that stops the whole run adds one more.
	 */
	public ItemSnapshotObj validateItemDataType(CustomRepositoryItem itemData, List<BrepositoryFmtAttrMapping> formatAttrMappingList) throws CatalogException {

	  long errorCounter = 0;
		long startTime = System.currentTimeMillis();

	  HashMap<Long,Object> formatAttrValueMap = new HashMap<Long,Object>();
	  // Cleared per item so messages from the previous item do not carry over.
	  errorMessages= new StringBuffer();
	  
	  //based on item info determine what repository mappings we need to know about
	  if (masterDetailObject == null) {
		  masterDetailObject = repFacade.getMasterDetail(itemData.getRepositoryId(), bsession);
		  
		  //also load the master detail in the context of the system user
		  try {
			 systemMdo = repFacade
					.getMasterDetail(itemData.getRepositoryId(),DataAccessHelper.getSystemUserSession());
		} catch (Exception ee) {
			logger.severe(ee.getMessage());
			Object[] vargs = {};
	    	
	    	throw new CatalogException("catalog.validator", "catalog.validation.error", vargs, ee, bsession);
			
		  }
		  // If the first load returned null, it is tried once more before use.
		  if (masterDetailObject == null) {
			  masterDetailObject = repFacade.getMasterDetail(itemData.getRepositoryId(), bsession);
		  }
	  }
		logger.log(Level.INFO,"Validating item:" + itemData.getItemId());
		

		itemData.clearErrors();
		itemData.setCurSession(bsession);
		HashMap<String,CustomFormatAttrValue> missingMap = new HashMap<String,CustomFormatAttrValue>();
 		 
		
		CustomHibernateSession chSession = null;
	  	CustomDbConnection customConnection = null;
	  	Session session = null;
	  	try{
		  	
		  	customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();

			factory = DataAccessManager.getFactory();		
			chSession = new CustomHibernateSession(factory);
			session = chSession.getSession();
			
			itemData.setCurSession(bsession);
		  	
			String controlAttrValue = null;
			Long dynAssocId = null;
			
			boolean doDynamicAttrCheck = true;
			if (doDynamicAttrCheck) {
				long dynamicstartTime = System.currentTimeMillis();
				HashSet<BformatAttr> mainCtrlFmtAttrSet = new HashSet<BformatAttr>();
				HashSet<BformatAttr> otherCtrlFmtAttrSet = new HashSet<BformatAttr>();
				HashSet<BformatAttr> dynFmtAttrSet = new HashSet<BformatAttr>();
				//Check if attribute is dynamic otherwise check if it is supposed to trigger dynamic control
				Iterator<Long> iter = masterDetailObject.getFormatAttrMap().getKeyList()
						.iterator();
				while (iter.hasNext()) {
					long dynamicstartTimeAttrLoop = System.currentTimeMillis();
					Long formatAttrId = iter.next();
					BformatAttr battr = (BformatAttr) masterDetailObject
							.getFormatAttrMap().get(formatAttrId);
					// A null static indicator counts as static. Only an explicit 0 marks the
					// attribute as dynamic.
					if ((battr.getStaticInd() != null)
							&& (battr.getStaticInd() == 0)) {
						dynFmtAttrSet.add(battr);
						if ((battr.getBdynAssoc() != null)
								&& (battr.getBdynAssoc().getDynAssocId() != null)) {
							otherCtrlFmtAttrSet.add(battr);

						}
					} else {
						if ((battr.getBdynAssoc() != null)
								&& (battr.getBdynAssoc().getDynAssocId() != null)) {
							// Each static attribute with a dynamic association overwrites these
							// values. When several exist, the last one in key-list order is what
							// every attribute below is checked against.
							dynAssocId = battr.getBdynAssoc().getDynAssocId();
							mainCtrlFmtAttrSet.add(battr);
							// current value of the control attribute
							String dynamicControlAttrFname = "F_"
									+ battr.getFormatAttrId().intValue();
							CustomFormatAttrValue controlCfav = (CustomFormatAttrValue) itemData
									.getItemMap().get(dynamicControlAttrFname);
							if (controlCfav != null) {
								controlAttrValue = controlCfav.getValue();
							}
							try {
								this.putDynAssocInHashMap(
										battr.getBdynAssoc(), this.bsession);
							} catch (Exception e1) {
								logger.log(
										Level.SEVERE,
										"\t error retrieving dynamic association "
												+ battr.getBdynAssoc().getName()
												+ ": " + e1.getMessage());

								// A missing dynamic association makes every dependent check
								// meaningless, so validation stops before any attribute is
								// checked. The outer handler counts this as one error.
								throw new ValidationStopException();
							}

						}
					}
					logger.fine(MessageHelper
							.formatMessage(
									"{0}:dynamicstartTimeAttrLoop for batch {1} and id {2} in {3}ms",
									loggerDF.format(java.util.Calendar
											.getInstance().getTime()),
									String.valueOf(batchIdSaved),
									String.valueOf(itemData.getItemId()) + " - "
											+ battr.getName(),
									String.valueOf(System.currentTimeMillis()
											- dynamicstartTimeAttrLoop)));
				}
			 
				logger.fine(MessageHelper
						.formatMessage(
								"{0}:dynamicstartTime for batch {1} and id {2} in {3}ms",
								loggerDF.format(java.util.Calendar
										.getInstance().getTime()),
								String.valueOf(batchIdSaved),
								String.valueOf(itemData.getItemId()),
								String.valueOf(System.currentTimeMillis()
										- dynamicstartTime)));
				
			} else {
				if (masterDetailObject.getDynamicControlAttr()!= null) {
					BformatAttr dynControlAttr = masterDetailObject.getDynamicControlAttr();
					if (dynControlAttr.getBdynAssoc()!= null) {
						 
						dynAssocId = dynControlAttr.getBdynAssoc().getDynAssocId();

						String dynamicControlAttrFname = "F_"
								+ dynControlAttr.getFormatAttrId().intValue();
						CustomFormatAttrValue controlCfav = (CustomFormatAttrValue) itemData
								.getItemMap().get(dynamicControlAttrFname);
						if (controlCfav != null) {
							controlAttrValue = controlCfav.getValue();
						}

					}
					
				}
		
				
			}
	
			
			ArrayList<Long> repeatAttrValErrCountList = new ArrayList<Long>();
			//check each attribute for its data type
		
		  
		  Iterator<BrepositoryFmtAttrMapping> iter = formatAttrMappingList.iterator();

		  while (iter.hasNext())  { 
			  long formatAttLoopStartTime = System.currentTimeMillis();
		    BrepositoryFmtAttrMapping formatAttrMapping = iter.next();		
	
		    BformatAttr formatAttrObj = formatAttrMapping.getBformatAttr();
		    
		    try {
			    logger.log(Level.INFO,"Validating attribute :" + formatAttrObj.getName());
		
			    // The item map keys values by "F_" plus the id, so format attribute 42 is found
			    // under "F_42".
			    String itemDataKey = "F_"  + formatAttrObj.getFormatAttrId().toString();
			    if (! itemData.getItemMap().containsKey(itemDataKey)) { 
			
			      //just record null to formatAttrValueMap
			      formatAttrValueMap.put(formatAttrObj.getFormatAttrId(),null);
			
			      continue;
			    }
			
			    CustomFormatAttrValue cfa = (CustomFormatAttrValue)itemData.getItemMap().get(itemDataKey);
			    if (cfa == null) {
			    	continue;
			    }
			
			    
			    //handle master detail data
			    if ((formatAttrObj.getRepeatableInd() != null) && (formatAttrObj.getRepeatableInd() == 1)) {
			      try {
			    	  logger.log(Level.INFO,"\t repatable attribute " + cfa.getValue());
			    	  
			    	  // The list is shared across attributes, so it must be emptied here.
			    	  // Otherwise errors from an earlier repeatable attribute would count against
			    	  // this one.
			    	  repeatAttrValErrCountList.clear();
			    	  
			    	  Vector<Object> valList = this.validateRepeatableAttrData(cfa, formatAttrObj, session, conn, missingMap,repeatAttrValErrCountList);
			    	  formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), valList);
			    	  if ((repeatAttrValErrCountList != null)&&(repeatAttrValErrCountList.size() > 0)) {
			    		  // However many rows fail, a repeatable attribute adds only one to the
			    		  // count.
			    		  errorCounter ++;
			    	  }
			    		  
			      } catch (CatalogException e) {
			        
			        errorCounter++;
			      }
			    } else {
			    	
			      // This is an attribute in a simple table column
			
			      logger.log(Level.INFO,"\t attribute " + cfa.getValue());
				 
				  try {    
				      Object valObject = this.validateAttrData(cfa.getValue(), formatAttrObj, cfa, false, dynAssocId, controlAttrValue, session, conn, missingMap);
				      formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), valObject);
				    
				  } catch (CatalogException e) {
					  
			          errorCounter++;
			          // A failed value is recorded as null so the snapshot still has an entry for
			          // this id.
			          formatAttrValueMap.put(formatAttrObj.getFormatAttrId(), null);
					
				  }				
			    }
			
		    } catch (Exception e1) {
		    	
		    	// Unexpected failures are counted and written to the item at level 3, and the loop
		    	// goes on to the next attribute.
		    	errorCounter ++;
				logger.log(Level.INFO,"Error Validating attribute :" + formatAttrObj.getName(), e1);
		      
			    String itemDataKey = "F_"  + formatAttrObj.getFormatAttrId().toString();
			    if (itemData.getItemMap().containsKey(itemDataKey)) {
				    CustomFormatAttrValue cfa = (CustomFormatAttrValue)itemData.getItemMap().get(itemDataKey);
				    if (cfa != null) {
	
					    setError(formatAttrObj.getName(), cfa,
					          MessageHelper.formatMessage(env.getMessageByLocale(
					              "catalog.validation.error.unknown",
					              this.bsession),
					              new Object[] {cfa.getValue(), e1.toString()}),
								null,
					          3,formatAttrObj.getFormatAttrId(),missingMap, itemData.getValidationLevelInd());
				    }
			    }
		    } finally {
		    	logger.fine(MessageHelper.formatMessage("{0}:formatAttLoopStartTime for batch {1} and id {2} in {3}ms", loggerDF.format(java.util.Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), String.valueOf(itemData.getItemId()) + " - " + formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - formatAttLoopStartTime)));
		    }
		  }
	  
	  	} catch (ValidationStopException e){
			  errorCounter++;
		  } catch (Exception e){
			  errorCounter++;
		  } finally {

			  long handleItemErrorStartTime = System.currentTimeMillis();
			  // Runs in finally so the item's error state is recorded even when validation stopped
			  // early.
			  handleItemError(itemData, errorCounter, 0, 0, false, session, missingMap);
			  logger.fine(MessageHelper.formatMessage("{0}:handleItemErrorStartTime for batch {1} and id {2} in {3}ms", loggerDF.format(java.util.Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), String.valueOf(itemData.getItemId()), String.valueOf(System.currentTimeMillis() - handleItemErrorStartTime)));

			  try {
				// Close failures are ignored so they cannot replace the snapshot that is about to
				// be returned.
				if(chSession != null) chSession.closeIfLocal();
			} catch (Exception e1) {
			}
			  try {
				if(customConnection != null) customConnection.closeIfLocal();
			} catch (Exception e1) {
			}

			  logger.fine(MessageHelper.formatMessage("{0}:attrdataTypeValidationTime for batch {1} and id {2} in {3}ms", loggerDF.format(java.util.Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), String.valueOf(itemData.getItemId()), String.valueOf(System.currentTimeMillis() - startTime)));
		  }
	  
	  ItemSnapshotObj itemSnapshot = new ItemSnapshotObj(formatAttrValueMap,errorCounter);
	  logger.log(Level.INFO, "Exit");
	  return itemSnapshot;
	}
   
}
