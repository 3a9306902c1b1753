package com.mitevan.epim.shared.facade;

import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.BaseCustomUpdateAllFunction;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Reads and writes repository items, applying decimal formatting, attribute write security and
 * custom update-all functions.
 */
public class RepositoryItemFacade extends BaseFacade {
	private SessionFactory factory;
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/**
	 * Trims the value and formats it by the attribute's precision, scale and the global decimal
	 * format option; null stays null.
	 */
	public String formatDecimalValue(String colName, String value) throws Exception {
		if (value != null)
			value = value.trim();
		String returnValue = value;

		BformatAttr fAttr = fmtAttrManager.getFormatAttrObj(colName);
		if (fAttr != null) {
			Long paddingInd = fAttr.getDecimalPaddingInd();
			Long precision = fAttr.getAttributePrecision();
			Long scale = fAttr.getAttributeScale();
			Long repeatInd = fAttr.getRepeatableInd();
			String repeatSep = fAttr.getRepeatSeparator();

			String fmtOption = envMgr.getConfig("attribute.decimal.format.option", "None");
			int fmtOptionInt = 0;
			// Formatting needs a positive precision; a scale alone, an unknown option or "None"
			// leaves the trimmed value as it is.
			if (!fmtOption.equalsIgnoreCase("None") && (precision != null || scale != null)) {
				if (precision != null && precision.intValue() > 0) {
					try {
						if (fmtOption.equalsIgnoreCase("ScalePadAttrDefined")) {
							// With ScalePadAttrDefined and no padding indicator, fmtOptionInt
							// stays 0 and the value is not formatted.
							if (paddingInd != null) {
								fmtOptionInt = paddingInd.intValue();
								// if the Padding option for this
								// attribute is not set., use
								// default of NoScalePadGlobal
								if (fmtOptionInt == 0)
									fmtOptionInt = 2;
							}
						} else if (fmtOption.equalsIgnoreCase("NoScalePadGlobal")) {
							fmtOptionInt = 2;
						} else if (fmtOption.equalsIgnoreCase("ScalePadGlobal")) {
							fmtOptionInt = 1;
						}
						if (fmtOptionInt != 0) {
							int repeatIndInt = 0;
							if ((repeatInd != null) && (repeatInd.intValue() > 0))
								repeatIndInt = 1;

							getLogger().log(Level.INFO, envMgr.getMessageByLocale("repository.data.facade.info.storeItemFormatError", null) + " before getFormattedNumber() value= " + value);
							returnValue = com.mitevan.epim.shared.util.EPIMUtility.getFormattedNumber(value, precision, scale, repeatIndInt, repeatSep, fmtOptionInt);
							getLogger().log(Level.INFO, envMgr.getMessageByLocale("repository.data.facade.info.storeItemFormatError", null) + " after getFormattedNumber() value= " + returnValue);
						}
					} catch (Exception e) {
						String attrName = fAttr.getName();
						getLogger().log(Level.WARNING, envMgr.getMessageByLocale("repository.data.facade.info.storeItemFormatError", null) + " Attribute: " + attrName + "; value stored is: " + value);
					}
				}
			}
		}
		return returnValue;
	}

	private ItemData mergeItemMaps(ItemData mItem, HashMap<String, CustomFormatAttrValue> itemMap, Long repositoryId, String autoSeqFname, boolean isNewItem, boolean mustMerge, Bsession bsession,
			Session session) throws Exception {
		ItemData iData = mItem;
		boolean isSystemUser = com.mitevan.epim.shared.da.DataAccessHelper.isSystemUser(bsession.getBuser());
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		AttrSecurityObject attrSecurityObj = null;
		if (itemMap != null) {
			if (!isSystemUser) {
				SecurityFacade securityFacade = SecurityFacade.getNewInstance();
				attrSecurityMap = securityFacade.getAttrSecurityMap(repositoryId, 0, bsession);
			}
			// New items are returned unchanged, with no merge and no security check.
			if (isNewItem) {
				return iData;
			} else if (mustMerge || (attrSecurityMap != null && attrSecurityMap.size() != 0)) {
				String taxAttrVal = null;
				HashMap<String, Long> userGroupNameToIdMap = new HashMap<String, Long>();
				com.mitevan.epim.shared.util.OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = new com.mitevan.epim.shared.util.OrderedHashMap<String, BcodeSetDetail>();
				Iterator<String> iter = itemMap.keySet().iterator();
				while (iter.hasNext()) {
					String itemMapKey = iter.next();

					if (autoSeqFname != null && autoSeqFname.equals(itemMapKey)) {
						continue;
					}

					String iDataKey = iData.getElement(itemMapKey);
					Long formatAttrId = com.mitevan.epim.shared.util.EPIMUtility.getFormatAttrIdFromFName(itemMapKey);
					if (!isSystemUser && attrSecurityMap != null) {
						attrSecurityObj = attrSecurityMap.get(formatAttrId);
					}

					boolean hasAttrWritePriv = true;
					// For owner-writable attributes, write is allowed only when the item's owner
					// attribute value matches one of the user's groups; the group map and the
					// owner value are loaded on first need and then reused for later keys.
					if ((attrSecurityObj != null) && (attrSecurityObj.getCanOwnerWrite())) {
						if (userGroupNameToIdMap.size() == 0) {
							userGroupNameToIdMap = getUserGroupNameToIdMap(bsession);
						}
						if (taxAttrVal == null) {
							MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(repositoryId, bsession);
							BformatAttr fa = mdo.getOwnerFmtAttr();
							CustomFormatAttrValue taxCfv = itemMap.get("F_" + fa.getFormatAttrId().longValue());
							if (taxCfv != null) {
								taxAttrVal = taxCfv.getValue();
								ownerFmtAttrCodeSetMap = ProfileFacade.getInstance().getCodeSetDetailMap(fa.getBcodeSet().getCodeSetId(), false, bsession);
							}
						}

						boolean isOwner = isCurItemTaxOwnerMatchUserId(taxAttrVal, ownerFmtAttrCodeSetMap, userGroupNameToIdMap, bsession);
						if (!isOwner) {
							hasAttrWritePriv = false;
						}
					} else if ((attrSecurityObj != null) && (!attrSecurityObj.getCanWrite())) {
						hasAttrWritePriv = false;
					} else if ((attrSecurityMap != null) && (attrSecurityObj == null)) {
						hasAttrWritePriv = false; // attr with no perm
						// for a user under
						// perspective implies
						// insufficient , so
						// DENY
					}
					// The value from itemMap is written into iData when iData has no element for
					// that key or the user may not write the attribute; otherwise the value
					// already in iData is kept.
					if (iDataKey == null || !hasAttrWritePriv) {
						CustomFormatAttrValue formatAttrValue = itemMap.get(itemMapKey);
						String value = getValueFromFormatAttrValue(formatAttrValue);
						iData.addElement(itemMapKey, value);
					}
				}
				return iData;
			}
		}
		return iData;
	}

	/**
	 * A null formatAttrValue gives an empty string.
	 */
	private String getValueFromFormatAttrValue(CustomFormatAttrValue formatAttrValue) throws Exception {
		String value = "";
		getLogger().log(Level.FINE, "Enter");
		if (formatAttrValue != null) {
			value = com.mitevan.epim.shared.util.XMLUtils.parseString(formatAttrValue.getValue());
		}
		getLogger().log(Level.FINE, "Exit");
		return value;
	}

	public CustomRepositoryItem updateItemLimited(CustomRepositoryItem item, Bsession bsession) throws CatalogException {
		BmasterRepositoryItem mRepItem = new BmasterRepositoryItem();
		ItemData mItem = new ItemData();

		Long myItemId = null;
		if (item != null) {
			myItemId = item.getItemId();
			getLogger().log(Level.FINE, "updateItemLimited - id is:" + myItemId);
		}
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		Connection conn = null;
		try {
			getLogger().log(Level.FINE, "Enter");
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();

			// A null item is returned as null; the connection and session opened above are still
			// closed in finally.
			if (item == null)
				return item;

			if (!DataAccessHelper.isSQLServer) {
				String url = com.mitevan.epim.shared.da.DataAccessManager.getUrl();
				String username = com.mitevan.epim.shared.da.DataAccessManager.getUser();
				String password = com.mitevan.epim.shared.da.DataAccessManager.getPassword();
				// On databases other than SQL Server this replaces the connection taken from
				// customConnection with a fresh DriverManager connection, so the save and the
				// commit below run on that new connection.
				conn = DriverManager.getConnection(url, username, password);
				conn.setAutoCommit(false); // turn off auto commit
			} else {
				// SQL Server reads at READ UNCOMMITTED, and auto-commit is turned off so the save
				// and the commit below form one transaction.
				conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
				conn.setAutoCommit(false); // turn off auto commit
			}

			HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
			mRepItem.setRepositoryId(item.getRepositoryId());

			Iterator<String> itemIter = itemMap.keySet().iterator();
			getLogger().log(Level.FINE, myItemId + ": item attr size in loop:" + itemMap.size());
			while (itemIter.hasNext()) {
				String colName = itemIter.next();
				CustomFormatAttrValue formatAttrValue = itemMap.get(colName);
				String value = "";
				if (formatAttrValue != null) {
					value = com.mitevan.epim.shared.util.XMLUtils.parseString(formatAttrValue.getValue());
				}

				mItem.addElement(colName, value);
			}

			mRepItem.setItemId(item.getItemId());
			// Only master repository items are saved; for other items the commit below has nothing
			// to write.
			if (item.getIsMasterRepItem()) {
				// A null item id marks a new item, so creation fields are set and the action is
				// "create"; otherwise only the update fields are set.
				if (mRepItem.getItemId() == null) {
					mRepItem.setCreatedBy(bsession.getBuser().getUserId());
					mRepItem.setCreationDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					mRepItem.setAttrLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setAttrLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					mRepItem.setModifyAction("create");
				} else {
					mRepItem.setLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					mRepItem.setAttrLastUpdateBy(bsession.getBuser().getUserId());
					mRepItem.setAttrLastUpdateDatetime(new java.sql.Timestamp(System.currentTimeMillis()));
					mRepItem.setModifyAction("update");

				}
				mRepItem.setSecurityContextValue(com.mitevan.epim.shared.util.EPIMUtility.getSecurityContextValue(bsession, item.getSecurityContextValue()));
				mRepItem.setAttrData(mItem.getItemText());
				mRepItem.setRepositoryId(item.getRepositoryId());
				mRepItem.setHasErrorInd(item.getHasErrorInd());
				mRepItem.setHasErrorInd1(item.getHasErrorInd1());
				mRepItem.setHasErrorInd2(item.getHasErrorInd2());
				mRepItem.setHasErrorInd3(item.getHasErrorInd3());
				mRepItem.setHasErrorInd4(item.getHasErrorInd4());
				mRepItem.setHasErrorInd5(item.getHasErrorInd5());
				mRepItem.setValidationLevelInd(item.getValidationLevelInd());
				mRepItem.setRecordState(item.getRecordState());
				mRepItem.setMessageId(item.getMessageId());
				mRepItem.setProductionState(item.getProductionState());
				mRepItem.setWorkflowState(item.getWorkflowState());
				mRepItem.setStateUpdateMsg(item.getStateUpdateMsg());
				mRepItem.setStateUpdateTime(item.getStateUpdateTime());
				mRepItem.setSyncAction(item.getSyncAction());
				mRepItem.setTransactionId(item.getTransactionId());
				if (item.getPltItemId() != null) {
					mRepItem.setPltItemId(item.getPltItemId());
				}
				mRepItem.saveOrUpdateLimited(session, conn, bsession);
				// Copies the saved timestamp back so the caller sees the stored last-update time.
				item.setLastUpdateDatetime(mRepItem.getLastUpdateDatetime());
			}
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception e1) {
			}
		} finally {
			try {
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			} catch (Exception ign) {
			}
			try {
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			} catch (Exception ign) {
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return item;
	}

	/**
	 * A null record state counts as 0.
	 */
	private static int getRecordState(Long recordState) throws Exception {
		int recipState = 0;
		if (recordState != null) {
			recipState = recordState.intValue();
		}
		return recipState;
	}

	/**
	 * Defaults to no external function trigger and no log file writer.
	 */
	public boolean updateAllItems(ArrayList<Long> itemIdList, boolean isMaster, int jobTypeCode, HashMap<String, String> changedValues, Long repositoryId, Bsession bsession) throws CatalogException {
		boolean triggerExternalFunction = false;
		java.io.PrintWriter logFileWriter = null;

		return updateAllItems(itemIdList, isMaster, jobTypeCode, changedValues, repositoryId, triggerExternalFunction, logFileWriter, bsession);
	}

	public boolean updateAllItems(ArrayList<Long> itemIdList, boolean isMaster, int jobTypeCode, HashMap<String, String> changedValues, Long repositoryId, java.io.PrintWriter logFileWriter,
			Bsession bsession) throws CatalogException {
		boolean triggerExternalFunction = false;
		return updateAllItems(itemIdList, isMaster, jobTypeCode, changedValues, repositoryId, triggerExternalFunction, logFileWriter, bsession);
	}

	public void getCustomUpdateAllFunctionInfo(String valueFormula, HashMap<String, Object> customUpdateAllFunctionObjMap, HashMap<String, String> customUpdateAllFunctionTriggerOptionMap, Bsession bsession) {
		String customUpdateAllFunctionClassName = null;
		String classNameSetupStr = null;
		String triggerOptionSetupStr = null;

		// Expects valueFormula as "key=className:key=option", for example
		// "fn=com.acme.MyFn:trigger=true"; only the first two ':' sections are read, and a null
		// valueFormula throws NullPointerException.
		StringTokenizer st = new StringTokenizer(valueFormula, ":");
		boolean hasMore = st.hasMoreTokens();
		if (hasMore) {
			classNameSetupStr = st.nextToken();

			if (classNameSetupStr != null && !classNameSetupStr.equals("")) {
				// StringTokenizer skips empty tokens, so a section such as "=MyFn" yields "MyFn"
				// as the key and no class name.
				StringTokenizer classNameTokenizer = new StringTokenizer(classNameSetupStr, "=");
				boolean hasMore2 = classNameTokenizer.hasMoreTokens();
				if (hasMore2) {
					// skip the key part of "key=className"
					classNameTokenizer.nextToken();
				}

				hasMore2 = classNameTokenizer.hasMoreTokens();
				if (hasMore2) {
					customUpdateAllFunctionClassName = classNameTokenizer.nextToken();
					if (customUpdateAllFunctionClassName != null)
						customUpdateAllFunctionClassName = customUpdateAllFunctionClassName.trim();
					if (customUpdateAllFunctionClassName != null && !customUpdateAllFunctionClassName.equals("")) {
						try {
							ClassLoader cl = Thread.currentThread().getContextClassLoader();
							Class<?> customUpdateAllClass = cl.loadClass(customUpdateAllFunctionClassName);
							// The loaded class needs a public no-arg constructor and must extend
							// BaseCustomUpdateAllFunction, or the cast below fails.
							Object curCustomUpdateAllClassObj = (customUpdateAllClass).newInstance();

							boolean initFinished = ((BaseCustomUpdateAllFunction) curCustomUpdateAllClassObj).doInit(bsession);

							// The instance is cached under the whole valueFormula only when doInit
							// succeeds; load and init failures are logged and never thrown.
							if (initFinished) {
								customUpdateAllFunctionObjMap.put(valueFormula, curCustomUpdateAllClassObj);
							}
						} catch (Exception ex) {
							getLogger().severe("Fail to load class " + customUpdateAllFunctionClassName + " Exception: " + ex.getMessage());
							getLogger().severe(ex);
						}
					} else {
						getLogger().severe("customUpdateAllFunctionClassName is empty where valueFormula = " + valueFormula);
					}
				}
			}
		}

		// The trigger option is read even when the class could not be loaded; any value other than
		// "true", ignoring case, is stored as "false".
		hasMore = st.hasMoreTokens();
		if (hasMore) {

			triggerOptionSetupStr = st.nextToken();
			if (triggerOptionSetupStr != null && !triggerOptionSetupStr.equals("")) {

				StringTokenizer triggerOptionTokenizer = new StringTokenizer(triggerOptionSetupStr, "=");
				boolean hasMore2 = triggerOptionTokenizer.hasMoreTokens();
				if (hasMore2) {
					// skip the key part of "key=option"
					triggerOptionTokenizer.nextToken();
				}

				hasMore2 = triggerOptionTokenizer.hasMoreTokens();
				if (hasMore2) {
					String triggerOption = triggerOptionTokenizer.nextToken();
					if (triggerOption != null)
						triggerOption = triggerOption.trim();
					if (triggerOption != null && triggerOption.equalsIgnoreCase("true")) {
						customUpdateAllFunctionTriggerOptionMap.put(valueFormula, "true");
					} else {
						customUpdateAllFunctionTriggerOptionMap.put(valueFormula, "false");
					}

				}
			}
		}
	}

	private boolean logAnySnapshotProblems(HashMap<String, String> changedValues, HashMap<String, Object> snapshotDataMap, java.io.PrintWriter logFileWriter, MasterRepositoryObject mro) throws Exception {
		getLogger().log(Level.FINE, "Enter");
		boolean retVal = true;
		int numSnapErrors = 0;
		ArrayList<String> changedValuesToRemove = new ArrayList<String>();
		if (changedValues != null && changedValues.size() > 0) {
			Iterator<String> iter = changedValues.keySet().iterator();
			while (iter.hasNext()) {
				String attrName = iter.next();
				String attrValue = changedValues.get(attrName);
				if (attrName.startsWith("F_")) {
					Object snapObj = snapshotDataMap.get(attrName);
					BformatAttr bfa = FmtAttrManager.getInstance().getFormatAttrObj(attrName);
					boolean isSnapAttr = com.mitevan.epim.shared.util.EPIMUtility.isSnapshotAttr(mro, bfa);
					if (isSnapAttr) {
						String fName = bfa.getName();
						// A blank or null new value needs no snapshot, so it is not counted as an
						// error.
						if (snapObj == null && attrValue != null && attrValue.trim().length() > 0) {
							numSnapErrors++;
							changedValuesToRemove.add(attrName);
							// logFileWriter must be non-null whenever a snapshot error is found.
							logFileWriter.println(" .. Error: could not obtain snapshot value for attribute " + fName + ".  There is a validation problem with setting this attribute's value to '"
									+ attrValue + "'.");
						}
					}
				}
			}

			// Returns false only when every changed value failed its snapshot check, for example 3
			// changes with 3 errors; 3 changes with 2 errors still return true.
			if (numSnapErrors == changedValues.size()) {
				retVal = false;
			}
			// Failed entries are removed from the caller's changedValues only after the loop,
			// because removing them while iterating its key set would throw
			// ConcurrentModificationException.
			if (changedValuesToRemove != null && changedValuesToRemove.size() > 0) {
				Iterator<String> iter2 = changedValuesToRemove.iterator();
				while (iter2.hasNext()) {
					String aname = iter2.next();
					changedValues.remove(aname);
				}
			}
		}
		getLogger().log(Level.FINE, "Exit");
		return retVal;
	}

	private static HashMap<String, String> fixChangedValues(HashMap<String, String> changedValues) throws Exception {
		HashMap<String, String> retMap = new HashMap<String, String>();
		if (changedValues != null) {
			String key;
			String val;
			Iterator<String> iter = changedValues.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				val = changedValues.get(key);
				// Maps bean-style property names, ignoring case, to column names; any other key,
				// including F_ attributes, is dropped, and a null input gives an empty map.
				if (key.equalsIgnoreCase("createdBy")) {
					retMap.put("CREATED_BY", val);
				} else if (key.equalsIgnoreCase("recordState")) {
					retMap.put("RECORD_STATE", val);
				} else if (key.equalsIgnoreCase("workflowState")) {
					retMap.put("WORKFLOW_STATE", val);
				} else if (key.equalsIgnoreCase("globalInd")) {
					retMap.put("GLOBAL_IND", val);
				} else if (key.equalsIgnoreCase("validationLevelInd")) {
					retMap.put("VALIDATION_LEVEL_IND", val);
				} else if (key.equalsIgnoreCase("stateUpdateTime")) {
					retMap.put("STATE_UPDATE_TIME", val);
				} else if (key.equalsIgnoreCase("securityContextValue")) {
					retMap.put("SECURITY_CONTEXT_VALUE", val);
				}
			}
			return retMap;
		} else {
			return retMap;
		}
	}

	public boolean updateAllItems(ArrayList<Long> itemIdList, boolean isMaster, int jobTypeCode, HashMap<String, String> changedValues, Long repositoryId, boolean triggerExternalFunction,
			java.io.PrintWriter logFileWriter, Bsession bsession) throws CatalogException {
		// Delegates with operation user id and job id both set to 0.
		Long operationUserId = new Long(0);
		Long operationJobId = new Long(0);
		return updateAllItems(itemIdList, isMaster, jobTypeCode, changedValues, repositoryId, triggerExternalFunction, logFileWriter, bsession, operationUserId, operationJobId);
	}

}
