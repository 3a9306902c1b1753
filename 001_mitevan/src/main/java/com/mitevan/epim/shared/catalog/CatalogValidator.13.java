package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;

/**
 * Base for catalog validators. Rules and per-item state live in instance fields.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager
			.getInstance();
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance()
			.getLogger("com.mitevan.epim.io");
	protected StringBuffer errorMessages = new StringBuffer();
	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;
	protected MasterDetailObject systemMdo;
	protected Bprofile profile;
	protected RepositoryDataFacade repDataFacade = RepositoryDataFacade
			.getInstance();
	protected RepositoryItemFacade repItemFacade = RepositoryItemFacade
			.getInstance();
	/**
	 * Validation rules per format attribute id. Null or negative keys are skipped.
	 */
	private HashMap<Long, Collection<Brule>> attrValidationRuleHash = new HashMap<Long, Collection<Brule>>();
	/**
	 * Normalization rules, run in list order. Null entries are skipped.
	 */
	private List<Brule> normalizationRuleList = new ArrayList<Brule>();
	/**
	 * When false, validation stops at the first level 5 error.
	 */
	protected boolean doLogFileWrite = true;
	private int validationJobType = 0;
	protected FastDateFormat loggerDF = FastDateFormat
			.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Stays -1 until set, and is used only in log lines.
	 */
	private long batchIdSaved = -1;

	/**
	 * Helper class to hold validation result
	 */
	private class ValidationResult {
		private int errorCounter = 0;
		private int errorSeverity = 0;

		public ValidationResult() {
			this.errorCounter = 0;
			this.errorSeverity = 0;
		}

		public ValidationResult(int errorCounter, int errorSeverity) {
			this.errorCounter = errorCounter;
			this.errorSeverity = errorSeverity;
		}

		public int getErrorCounter() {
			return this.errorCounter;
		}

		public void setErrorCounter(int value) {
			this.errorCounter = value;
		}

		public int getErrorSeverity() {
			return this.errorSeverity;
		}

		public void setErrorSeverity(int value) {
			this.errorSeverity = value;
		}
	}

	/**
	 * Validates CustomRepositoryItem Data and returns the error count.
	 */
	public long validateItemData(int validationCode,
			boolean doCheckDynamicAttr, boolean dynamicCleanup,
			CustomRepositoryItem itemData, Session session,
			boolean calledFromJob, boolean updateOverAllErrInd)
			throws CatalogException {
		// Validates one item: normalization and validation rules per validationJobType, dynamic
		// attribute checks, required and data type checks, then rules. Returns the error count,
		// which starts at the count from the format check.
		logger.log(Level.INFO, "Enter");
		long validateItemDataStartTime = System.currentTimeMillis();
		logTime("validateItemData", null);
		// Replaced on every call, so one instance must not validate two items at once.
		errorMessages = new StringBuffer();
		long errorCounter = 0;
		long changeCounter = 0;
		long dynChangeCounter = 0;
		LinkedHashMap<Long, Long> maxSeverityHash = getLevelSeverityHash();
		// Clears errors from an earlier run so they are not counted again.
		itemData.clearErrors();
		logger.log(Level.INFO, "Validating item:" + itemData.getItemId());
		itemData.setCurSession(bsession);

		ValidationResult result = new ValidationResult();
		// Holds the values created for attributes missing from the item, keyed by their F name.
		HashMap<String, CustomFormatAttrValue> missingMap = new HashMap<String, CustomFormatAttrValue>();
		CustomDbConnection customConnection = null;
		try {
			// make a database connection
			customConnection = new CustomDbConnection();
			Connection conn = customConnection.getConnection();
			HashMap<String, CustomFormatAttrValue> userItemMap = itemData
					.getItemMap();
			// values of the disallowed attributes are cleared after validation
			ArrayList<String> disallowedAttrList = new ArrayList<String>();
			MasterRepositoryObject systemMro = null;
			disallowedAttrList = validateItemDataGetAttrList(systemMro,
					itemData, userItemMap, session);
			HashMap<String, String> updateAttributeList = new HashMap<String, String>();
			errorCounter = this
					.validateItemDataFormat(itemData);
			if (itemData != null) {
				itemData.setFormatAttrHash(masterDetailObject.getFormatAttrMap());
				if (disallowedAttrList.size() > 0) {
					systemMdo.getFormatAttrMap();
				} else {
					masterDetailObject.getFormatAttrMap();
				}
				itemData.setCurSession(bsession);
				itemData.setMasterDetailObject(masterDetailObject);
				// Ids of association groups already validated for this item.
				Vector<Long> processedAssociation = new Vector<Long>();
				// values per format attribute, used when the rules are applied
				HashMap<Long, Object> formatAttrValueMap = new HashMap<Long, Object>();
				// Determine if this is a Normalization, Validation or Both
				boolean applyNormailzationRules = false, applyValidationRules = false;
				// 0 validates only, 1 normalizes only, 2 does both. Any other value leaves both
				// off.
				switch (this.validationJobType) {
				case 0:
					applyNormailzationRules = false;
					applyValidationRules = true;
					break;
				case 1:
					applyNormailzationRules = true;
					applyValidationRules = false;
					break;
				case 2:
					applyNormailzationRules = true;
					applyValidationRules = true;
					break;
				}
				// Apply Normalization Rules
				if (applyNormailzationRules) {
					if (normalizationRuleList != null
							&& normalizationRuleList.size() > 0) {
						Brule rule;
						HashMap<Long, Object> normalizationAttrHash = new HashMap<Long, Object>();
						long normalizeTime = System.currentTimeMillis();
						for (Iterator<Brule> rit = normalizationRuleList
								.iterator(); rit.hasNext();) {
							rule = rit.next();
							if (rule == null) {
								continue;
							}
							try {
								if (this.normalizingItemWithRule(itemData, rule,
										normalizationAttrHash, session, conn,
										missingMap)) {
									changeCounter++;
								}
							} catch (Exception e) {
								errorCounter++;
								logger.log(
										Level.INFO,
										"Error normalizing rule "
												+ rule.getName()
												+ " on item "
												+ this.getItemIdentifier(itemData));
							}
						}

						// before you leave, store the changes to the database.
						if (changeCounter > 0) {
							if (itemData.getIsEditable()) {
								repItemFacade.storeItem(itemData, bsession);
							}
						}
						logTime("applyNormailzationRules",
								System.currentTimeMillis()
										- normalizeTime);
						logger.info(MessageHelper
								.formatMessage(
										"{0}: applyNormailzationRules time for batch {1} and id {2} in {3}ms",
										this.loggerDF.format(Calendar
												.getInstance().getTime()),
										String.valueOf(this.batchIdSaved),
										String.valueOf(itemData.getItemId()),
										String.valueOf(System
												.currentTimeMillis()
												- normalizeTime)));
					}
				}
				// Without validation rules only the item errors are handled
				if (!applyValidationRules) {
					long applyValidationRulesTime = System.currentTimeMillis();
					handleItemError(itemData, errorCounter, changeCounter, 0,
							true, session, missingMap);
					logger.log(Level.INFO, "Exit");
					logTime("applyValidationRulesTimeHandleItemError",
							System.currentTimeMillis()
									- applyValidationRulesTime);
					logger.info(MessageHelper
			    				.formatMessage(
								"{0}: applyValidationRulesTime time for batch {1} and id {2} in {3}ms",
								this.loggerDF.format(Calendar
										.getInstance().getTime()),
								String.valueOf(this.batchIdSaved),
								String.valueOf(itemData.getItemId()),
								String.valueOf(System
										.currentTimeMillis()
										- applyValidationRulesTime)));
					return errorCounter;
				}
				// dynamic attributes that are not configured for the dynamic
				// control value may be removed below
				long startTime = System.currentTimeMillis();
				// Start of the whole attribute phase, for the total time log.
				long startTime1 = startTime;
				String controlAttrValue = null;
				Long dynAssocId = null;
				HashSet<Long> keepDynAttrIdSet = new HashSet<Long>();
				logger.info(" ====Validate==== Start Attr DATA Vaidate size = "
						+ this.masterDetailObject.getFormatAttrMap().size()
						+ "");

				// Now check dynamic control
				if (dynamicCleanup || doCheckDynamicAttr) {
					long doDynamicAttrCheckTime = System.currentTimeMillis();
					HashSet<BformatAttr> mainCtrlFmtAttrSet = new HashSet<BformatAttr>();
					HashSet<BformatAttr> otherCtrlFmtAttrSet = new HashSet<BformatAttr>();
					HashSet<BformatAttr> dynFmtAttrSet = new HashSet<BformatAttr>();
					Long formatAttrId;
					BformatAttr battr;
					for (Iterator<Long> iter = this.masterDetailObject
							.getFormatAttrMap().getKeyList().iterator(); iter
							.hasNext();) {

						formatAttrId = iter.next();
						battr = (BformatAttr) this.masterDetailObject
								.getFormatAttrMap().get(formatAttrId);
						if (battr.getStaticInd() != null
								&& battr.getStaticInd() == 0) {
							dynFmtAttrSet.add(battr);
							if (battr.getBdynAssoc() != null
									&& battr.getBdynAssoc().getDynAssocId() != null) {
								otherCtrlFmtAttrSet.add(battr);
							}
						} else {
							if (battr.getBdynAssoc() != null
									&& battr.getBdynAssoc().getDynAssocId() != null
									&& battr.getSpecialFunctionInd() != null && battr
									.getSpecialFunctionInd().intValue() == 25) {
								dynAssocId = battr.getBdynAssoc()
										.getDynAssocId();
								mainCtrlFmtAttrSet.add(battr);
								try {
									this.putDynAssocInHashMap(
											battr.getBdynAssoc(), bsession);
								} catch (Exception e) {
									logger.log(
											Level.SEVERE,
											"\t error retrieving dynamic association "
													+ battr.getBdynAssoc()
															.getName() + ": "
													+ e.getMessage());
									// If a control's association cannot be loaded, the whole
									// validation stops. This is counted as one error in the outer
									// handler.
									throw new ValidationStopException();
								}
							}
						}
					}
					// Set when any control value is invalid. No dynamic value is then removed,
					// because the allowed set cannot be trusted for that item.
					boolean keepAllDynValue = false;
					CustomFormatAttrValue cfa;
					Iterator<BformatAttr> iter1;
					if (mainCtrlFmtAttrSet != null
							&& mainCtrlFmtAttrSet.size() != 0) {
						BformatAttr bAttr;
						for (iter1 = mainCtrlFmtAttrSet.iterator(); iter1
								.hasNext();) {
							String itemKey;
							bAttr = iter1.next();
							itemKey = "F_" + bAttr.getFormatAttrId().toString();
							cfa = itemData.getItemMap().get(itemKey);
							boolean ctrlOk = this.validateDynCtrlData(bAttr,
									cfa, bsession, session);
							if (!ctrlOk) {
								this.setError(bAttr.getName(), cfa, env
										.getMessageByLocale(
												"catalog.validation.error.dyn.control.data",
												bsession), null, 1, bAttr
										.getFormatAttrId(), missingMap,
										itemData.getValidationLevelInd());
								keepAllDynValue = true;
							} else {
								// With several main control attributes, the value of the last
								// valid one is the one kept.
								controlAttrValue = cfa.getValue();
								try {
									this.repDataFacade
											.getDynCommonAttrForCtrlAttrValue(
													bAttr, cfa,
													keepDynAttrIdSet, bsession);
								} catch (Exception ex) {
									// A failed lookup is only logged, so keepDynAttrIdSet may lack
									// the attributes allowed for that control value.
									logger.severe(ex);
								}
							}
						}
					}
					if (!keepAllDynValue) {
						Long formatAttrId2;
						// keepDynAttrIdSet holds the dynamic attributes allowed
						// for the control attribute values
						boolean isCatAttr, needCheckRequired;
						for (Iterator<Long> keyIter = this.masterDetailObject.getFormatAttrMap()
								.getKeyList().iterator(); keyIter.hasNext();) {
							formatAttrId2 = keyIter.next();
							BformatAttr formatAttrObj = (BformatAttr) this
									.masterDetailObject.getFormatAttrMap().get(
											formatAttrId2);
							boolean validationLevelOk = isAttrInLevel(
									validationCode, formatAttrObj);
							try {
								isCatAttr = false;
								// Here a null static indicator counts as dynamic, unlike the
								// classification loop above, which needs an indicator of exactly
								// 0.
								if (formatAttrObj.getStaticInd() == null
										|| formatAttrObj.getStaticInd() == 0) {
									isCatAttr = true;
								}
								needCheckRequired = false;
								if (formatAttrObj.getNullInd() != null
										&& formatAttrObj.getNullInd() == 1) {
									needCheckRequired = true;
								}
								String itemDataKey = "F_"
										+ formatAttrId2.toString();
								// only attributes present on the item, or
								// required ones, are checked
								if (itemData.getItemMap().containsKey(
										itemDataKey) || (isCatAttr && needCheckRequired)) {
									if (isCatAttr) {
										if (!keepDynAttrIdSet
												.contains(formatAttrObj
														.getFormatAttrId())) {
											cfa = itemData.getItemMap().get(
													itemDataKey);
											if (cfa != null) {
												if (cfa.getValue() != null
														&& cfa.getValue()
																.length() != 0) {
													// The entry is set to null rather than removed, so
													// the key stays in the item map. The attribute loop
													// below then finds a null value and skips it.
													if (dynamicCleanup) { // remove values of dynamic attrs not allowed for the control value

														itemData.getItemMap()
																.put(itemDataKey,
																		null);
														dynChangeCounter++;
														this.setError(
																"Dynamic control attribute value of ["
																		+ controlAttrValue
																		+ "] has invalid dynamic attr ["
																		+ formatAttrObj
																				.getName()
																		+ "] with value of",
																cfa,
																"This dynamic attr is removed",
																null,
																1,
																formatAttrObj
																		.getFormatAttrId(),
																missingMap,
																itemData.getValidationLevelInd());
													}
												}
											}
										} else if (needCheckRequired) {
											cfa = itemData.getItemMap().get(
													itemDataKey);
											if (cfa == null
													|| cfa.getValue() == null
													|| cfa.getValue().length() == 0) {
												if (cfa == null) {
													// The placeholder is reused from missingMap, so one
													// attribute never gets two placeholder objects.
													cfa = missingMap
															.get("F_"
																	+ formatAttrObj
																			.getFormatAttrId()
																			.toString());
													if (cfa == null) {
														cfa = new CustomFormatAttrValue(
																"F_"
																		+ formatAttrObj
																				.getFormatAttrId()
																				.toString(),
																null);
													}
												}
												missingMap.put(itemDataKey, cfa);
												this.setError(
														formatAttrObj.getName(),
														cfa,
														env.getMessageByLocale(
																"catalog.validation.error.data.required",
																bsession),
														null,
														3,
														formatAttrObj
																.getFormatAttrId(),
														missingMap,
														itemData.getValidationLevelInd());
												if (validationLevelOk) {
													errorCounter++;
													// The arguments are level, severity and error count,
													// as in the rule loop call: one error of severity 3
													// at level 5.
													setMaxSeverity(
															maxSeverityHash,
															5L, 3, 1);
												}
												if (validationLevelOk
														&& this.isStopValidation()) {
													throw new ValidationStopException();
												}
											}
										}
									}
								}
							} catch (ValidationStopException e) {
								throw e;
							} catch (Exception e) {
								if (validationLevelOk) {
									errorCounter++;
									setMaxSeverity(maxSeverityHash, 5L, 3, 1);
								}
								logger.log(
										Level.INFO,
										"Error in checking dynamic attribute :"
												+ formatAttrObj.getName(), e);
								String itemDataKey = "F_"
										+ formatAttrId2.toString();
								if (itemData.getItemMap().containsKey(
										itemDataKey)) {
									cfa = itemData.getItemMap().get(itemDataKey);
									if (cfa != null) {
										this.setError(
												formatAttrObj.getName(),
												cfa,
												MessageHelper
														.formatMessage(
																env.getMessageByLocale(
																		"catalog.validation.error.unknown",
																		bsession),
																cfa.getValue(),
																e.toString()),
												null,
												3,
												formatAttrObj.getFormatAttrId(),
												missingMap,
												itemData.getValidationLevelInd());
									}
								}
								if (validationLevelOk && this.isStopValidation()) {
									throw new ValidationStopException();
								}
							}
						}
					}
					// Cleanup changes are stored only when at least one value was removed and the
					// item is editable.
					if (dynChangeCounter > 0) {
						if (itemData.getIsEditable()) {
							repItemFacade.storeItem(itemData, bsession);
						}
					}
					logTime("doDynamicAttrCheckTime",
							System.currentTimeMillis()
									- doDynamicAttrCheckTime);
					logger.info(MessageHelper
	    				.formatMessage(
					"{0}: doDynamicAttrCheckTime ffor batch {1} and id {2} in {3}ms",
					this.loggerDF.format(Calendar.getInstance()
							.getTime()), String.valueOf(this.batchIdSaved),
					String.valueOf(itemData.getItemId()), String
							.valueOf(System.currentTimeMillis()
									- doDynamicAttrCheckTime)));
					logger.info(" ==== Ptime dyn part 1a - "
							+ (System.currentTimeMillis() - startTime));
				} else { // dynamic check off: only read the control value
					if (this.masterDetailObject.getDynamicControlAttr() != null) {
						BformatAttr dynControlAttr = this.masterDetailObject
								.getDynamicControlAttr();
						if (dynControlAttr.getBdynAssoc() != null) {
							dynAssocId = dynControlAttr.getBdynAssoc()
									.getDynAssocId();
							String dynamicControlAttrFname = "F_"
									+ dynControlAttr.getFormatAttrId()
											.intValue();
							CustomFormatAttrValue controlCfav = itemData
									.getItemMap().get(dynamicControlAttrFname);
							if (controlCfav != null) {
								controlAttrValue = controlCfav.getValue();
							}
						}
					}
					logger.severe(" ==== Ptime dyn part 1b - "
							+ (System.currentTimeMillis() - startTime));
				}
				startTime = System.currentTimeMillis();
				// The primary dynamic control value is read at most once per item. It is shared by
				// the attribute loop and the rule loop, so both decide against the same value.
				boolean dynamicControlValueRetrieved = false;
				String dynamicControlValue = null;
				ArrayList<String> dynAssocList = null;
				// Holds the simple F names of dynamic attributes not allowed by the current
				// control values. Such attributes are skipped in attribute validation and in the
				// rule loop.
				HashMap<String, String> dynamicsToIgnoreMap = new HashMap<String, String>();
				HashMap<Long, String> newDynamicControlValueMap = new HashMap<Long, String>();
				ArrayList<BformatAttr> dynCtrlFmtAttrList = new ArrayList<BformatAttr>();
				if (this.masterDetailObject.getDynCtrlFmtAttrSet() != null
						&& this.masterDetailObject.getDynCtrlFmtAttrSet()
								.size() > 0) {
					BformatAttr fa;
					for (Iterator<BformatAttr> faIter = this.masterDetailObject
							.getDynCtrlFmtAttrSet().iterator(); faIter
							.hasNext();) {
						fa = faIter.next();
						// Taxonomy control attributes are left out of the non-taxonomy check.
						if (!this.isTaxonomyDynAssoc(fa)) {
							dynCtrlFmtAttrList.add(fa);
						}
					}
				}
				logger.info(" === Ptime isTaxonomyDynAssoc part 1b - "
						+ (System.currentTimeMillis() - startTime));
				startTime = System.currentTimeMillis();
				boolean itemHasAtLeastOneError = false;
				// Report missing required static attributes.
				List<BformatAttr> requiredAttrList = DataCacheManager
						.getProfileRequiredAttrList(this.profile.getProfileId(),
								bsession);
				if (requiredAttrList != null && requiredAttrList.size() > 0) {
					BformatAttr reqdAttr;
					String reqdFname;
					CustomFormatAttrValue reqdCfa = null;

					for (Iterator<BformatAttr> faIter = requiredAttrList
							.iterator(); faIter.hasNext();) {
						reqdAttr = faIter.next();
						// Field has to be static.
						if (reqdAttr.getStaticInd() != null
								&& reqdAttr.getStaticInd() == 1) {
							reqdFname = "F_"
							+ reqdAttr.getFormatAttrId().longValue();
							reqdCfa = itemData.getItemMap().get(reqdFname);
							if(reqdCfa==null){
									reqdCfa = missingMap.get(reqdFname);
									if (reqdCfa==null) {
										reqdCfa = new CustomFormatAttrValue(reqdFname,
												null);
									}
									this.setError(
											reqdAttr.getName(),
											reqdCfa,
											env.getMessageByLocale(
													"catalog.validation.error.data.required",
													bsession),
											null,
											3,
											reqdAttr.getFormatAttrId(),
											missingMap,
											itemData.getValidationLevelInd());
									missingMap.put(reqdFname, reqdCfa);
									itemData.getItemMap().put(reqdFname, reqdCfa);
									// A null value shows the rules that the required attribute is
									// missing.
									formatAttrValueMap.put(reqdAttr.getFormatAttrId(),null);
							}
						}
					}
				}
				logger.info(" === Ptime requiredAttrList part 1b - "
						+ (System.currentTimeMillis() - startTime));
				startTime = System.currentTimeMillis();
				if (itemData.getItemMap() != null) {
					BformatAttr formatAttrObj = null;
					BformatAttr assocGroupBformatAttr = null;
					CustomFormatAttrValue cfa = null;
					Long formatAttrId = null;
					Iterator<String> itemDataIter = itemData.getItemMap()
							.keySet().iterator();
					long attrdataTypeValidationTime = System
							.currentTimeMillis();
					ArrayList<Long> repeatAttrValErrCountList = new ArrayList<Long>();

					// This only clears the duplicate flag when the primary key turns out unique;
					// it never sets it.
					if (itemData.getIsDuplicate() != null
							&& itemData.getIsDuplicate().longValue() == 1) {
						logger
								.fine("Checking to see if can reset isDuplicate.....");
						// call method to verify duplicate key
						BmasterRepositoryItem mRepItem = this
								.setupBmasterRepositoryItem(itemData, systemMdo);
						boolean isDuplicate = mRepItem.isItemDuplicate(
								bsession, conn,
								systemMdo.getPkFormatAttrMap());
						if (!isDuplicate) {
							itemData.setIsDuplicate(new Long(0));
						}
					}
					while (itemDataIter.hasNext()) {
						// With doLogFileWrite false, the first level 5 error ends this loop and
						// also sets itemHasAtLeastOneError, which keeps the rule loop below from
						// running at all. The key is taken only after this check, so no key is
						// consumed on the break.
						if (doLogFileWrite || !this.hasErrorAtLevel(
								maxSeverityHash, 5)) { // stop once a level 5 error exists, unless the log file is written
							String fName = itemDataIter.next();
							formatAttrId = EPIMUtility
									.getFormatAttrIdFromFName(fName);
							formatAttrObj = null;
							// An attribute whose format object cannot be loaded is skipped without
							// an error.
							try {
								formatAttrObj = fmtAttrManager
										.getFormatAttrObj(formatAttrId);

							} catch (Exception e) {
								// do nothing
							}
							// attributes without a format attribute object are skipped
							if (formatAttrObj != null) {
								boolean validationLevelOk = this
										.isAttrInLevel(validationCode,
												formatAttrObj);
								try {
									logger
											.log(
													Level.INFO,
													"Validating attribute :"
															+ formatAttrObj
																	.getName());
									String itemDataKey = fName;
									String simpleFname = "F_"
											+ formatAttrId.longValue();
									cfa = itemData.getItemMap().get(itemDataKey);
									if (cfa != null) {
										
										
										if(EPIMUtility.isSimpleFName(fName)){
											// Only simple F names of dynamic attributes are
											// checked against the primary control value.
											if(formatAttrObj.getStaticInd()!=null && formatAttrObj.getStaticInd().intValue() ==0 && this.masterDetailObject.getDynamicControlAttr()!=null ){
												//validate dynamic control attributes
												long dynamicControlAttr = System.currentTimeMillis();
												HashMap<String, ArrayList<String>>  dynAssocMap= DataCacheManager.getDynamicAssocMap(this.profile.getProfileId(), this.masterDetailObject.getDynamicControlAttr(), bsession);
												if(dynAssocMap!=null){
													if(!dynamicControlValueRetrieved){
														dynamicControlValueRetrieved = true;											
														String dynAttrKey = "F_"+this.masterDetailObject.getDynamicControlAttr().getFormatAttrId().intValue();
														CustomFormatAttrValue dynCfav = itemData.getItemMap().get(dynAttrKey);
														if(dynCfav!=null){
															dynamicControlValue = dynCfav.getValue();
														}
														dynAssocList = dynAssocMap.get(dynamicControlValue);										
													}
													if(dynAssocList==null || !dynAssocList.contains(simpleFname)){
														//not valid
														dynamicsToIgnoreMap.put(simpleFname,simpleFname);										
														logTime("dynamicControlAttr", System.currentTimeMillis() - dynamicControlAttr);
														logger.info(MessageHelper
									    				.formatMessage(
														"{0}: dynamicControlAttr for batch {1} and id {2} in {3}ms",
														this.loggerDF.format(Calendar.getInstance()
																.getTime()), String.valueOf(this.batchIdSaved),
														new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
																.append(" and ")
																.append(formatAttrObj.getName()).toString(), String
																.valueOf(System.currentTimeMillis()
																		- dynamicControlAttr)));
														// The timing is logged first because continue skips
														// all further checks of this attribute.
														continue; //switch to next attribute
													}	
												}												
												logTime("dynamicControlAttr", System.currentTimeMillis() - dynamicControlAttr);
												logger.info(MessageHelper
							    				.formatMessage(
												"{0}: dynamicControlAttr for batch {1} and id {2} in {3}ms",
												this.loggerDF.format(Calendar.getInstance()
														.getTime()), String.valueOf(this.batchIdSaved),
												new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
														.append(" and ")
														.append(formatAttrObj.getName()).toString(), String
														.valueOf(System.currentTimeMillis()
																- dynamicControlAttr)));
											}
											// An attribute flagged dynamic is kept if the value of
											// any non-taxonomy control attribute lists it. A
											// control with no value on the item looks up a null
											// key.
											if (formatAttrObj.getDynAttrInd() != null && formatAttrObj.getDynAttrInd().intValue() ==1) {
												//mark dynamic attribute if this is not included.
												long dynamicControlAttr = System.currentTimeMillis();
												HashMap<Long, HashMap<String, ArrayList<String>>>  nonTaxonomyDynAssocMap =DataCacheManager.getNonTaxonomyDynamicAssocMap(this.profile.getProfileId(),dynCtrlFmtAttrList, bsession);
												if(nonTaxonomyDynAssocMap!=null){ 
													BformatAttr fa; 
													for (Iterator<BformatAttr> dynFaIter = dynCtrlFmtAttrList.iterator(); dynFaIter.hasNext();) {
														fa = dynFaIter.next();
														// Control values are read once per item and cached,
														// because this runs for each dynamic attribute.
														if(!newDynamicControlValueMap.containsKey(fa.getFormatAttrId())){													
															String dynAttrKey = "F_"+fa.getFormatAttrId().intValue();
															CustomFormatAttrValue dynCfav = itemData.getItemMap().get(dynAttrKey);
															if(dynCfav!=null){
																newDynamicControlValueMap.put(fa.getFormatAttrId(), dynCfav.getValue());
															}														
														}
													}													
													Iterator<BformatAttr> dynFaIter = dynCtrlFmtAttrList.iterator();
													boolean included = false;
													while(dynFaIter.hasNext()){
														fa = dynFaIter.next();
														String thisDynCtrlValue = newDynamicControlValueMap.get(fa.getFormatAttrId());
														HashMap<String, ArrayList<String>> thisDAMap = nonTaxonomyDynAssocMap.get(fa.getBdynAssoc().getDynAssocId());														
														ArrayList<String> thisDynAssocList = thisDAMap.get(thisDynCtrlValue);
														if(thisDynAssocList!=null && thisDynAssocList.contains(simpleFname)){
															included = true;
														}														
													}
													if(!included){
														dynamicsToIgnoreMap.put(simpleFname,simpleFname);
														logTime("dynamicControlAttr", System.currentTimeMillis() - dynamicControlAttr);
														logger.info(MessageHelper
									    				.formatMessage(
														"{0}: dynamicControlAttr for batch {1} and id {2} in {3}ms",
														this.loggerDF.format(Calendar.getInstance()
																.getTime()), String.valueOf(this.batchIdSaved),
														new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
																.append(" and ")
																.append(formatAttrObj.getName()).toString(), String
																.valueOf(System.currentTimeMillis()
																		- dynamicControlAttr)));
														continue; //switch to next attribute
													}
												}
												logTime("dynamicControlAttr", System.currentTimeMillis() - dynamicControlAttr);
												logger.info(MessageHelper
							    				.formatMessage(
												"{0}: dynamicControlAttr for batch {1} and id {2} in {3}ms",
												this.loggerDF.format(Calendar.getInstance()
														.getTime()), String.valueOf(this.batchIdSaved),
												new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
														.append(" and ")
														.append(formatAttrObj.getName()).toString(), String
														.valueOf(System.currentTimeMillis()
																- dynamicControlAttr)));
											}
										}
										
										if(!dynamicsToIgnoreMap.containsKey(simpleFname)){
											if (EPIMUtility
												.isSimpleFName(itemDataKey)
												&& formatAttrObj.getBassocGroup() != null
												&& formatAttrObj
														.getBassocGroup()
														.getAssocGroupId() != null) {
											long assocGroupTime = System.currentTimeMillis();
											//Association group
											if (!processedAssociation.contains(formatAttrObj.getBassocGroup().getAssocGroupId())) {
												processedAssociation.add(formatAttrObj.getBassocGroup().getAssocGroupId());
												logger.log(Level.INFO, "\t association "+ formatAttrObj.getBassocGroup().getName());
												Set<BformatAttr> assocGroupAttrList = this.getSystemMdo(itemData).getBformatAttrListInAssocGroup(formatAttrObj.getBassocGroup().getAssocGroupId());
												HashMap<Long, Vector<Object>> assocGroupAttrVal = new HashMap<Long, Vector<Object>>();
												boolean isAssociationValid = true;
												CustomFormatAttrValue assocGroupCfa;
												Iterator<BformatAttr> assocGroupAttrListIter = assocGroupAttrList.iterator();
												while (assocGroupAttrListIter.hasNext()) {
													assocGroupBformatAttr = assocGroupAttrListIter.next();

													String assocGroupItemDataKey = "F_"
															+ assocGroupBformatAttr
																	.getFormatAttrId()
																	.toString();
													if (itemData.getItemMap()
															.containsKey(
																	assocGroupItemDataKey)) {
														assocGroupCfa = itemData.getItemMap().get(assocGroupItemDataKey);
														if (assocGroupCfa == null) {
															// A member that is missing or null gets a
															// one-element vector holding null, so every member
															// keeps a value at each position the rules can
															// index.
															Vector<Object> valList = new Vector<Object>();
															valList.add(0,null);
															assocGroupAttrVal.put(assocGroupBformatAttr
																			.getFormatAttrId(),valList);
														} else {
															try {
																// The list is cleared before each call. Any entry
																// left after the call means the value had errors.
																repeatAttrValErrCountList.clear();
																Vector<Object> assocGroupAttrValList = this
																		.validateRepeatableAttrData(
																				assocGroupCfa,
																				assocGroupBformatAttr,
																				session,
																				conn,
																				missingMap,
																				repeatAttrValErrCountList);
																assocGroupAttrVal
																		.put(
																				assocGroupBformatAttr
																						.getFormatAttrId(),
																				assocGroupAttrValList);
																if (repeatAttrValErrCountList != null
																		&& repeatAttrValErrCountList
																				.size() > 0) {
																	isAssociationValid = false;
																	if (validationLevelOk) {
																		// Each member with errors adds one error when in
																		// level.
																		errorCounter++;
																		setMaxSeverity(
																				maxSeverityHash,
																				5L,
																				3,
																				1);
																	}
																}
															} catch (CatalogException e) {
																isAssociationValid = false;
																if (validationLevelOk) {
																	errorCounter++;
																	setMaxSeverity(
																			maxSeverityHash,
																			5L,
																			3,
																			1);
																}
															}
														}
													} else {
														// Add an empty value
														Vector<Object> valList = new Vector<Object>();
														valList.add(0, null);
														assocGroupAttrVal
																.put(
																		assocGroupBformatAttr
																				.getFormatAttrId(),
																		valList);
													}
												}
												// Values of a group enter formatAttrValueMap only if
												// every member validated; otherwise the rules find
												// no entry for the group's attributes.
												if (isAssociationValid) {
													formatAttrValueMap.putAll(assocGroupAttrVal);
												}
											}
											logTime("assocGroupTime", System.currentTimeMillis() - assocGroupTime);
											logger.info(MessageHelper
						    				.formatMessage(
											"{0}: assocGroupTime for batch {1} and id {2} in {3}ms",
											this.loggerDF.format(Calendar.getInstance()
													.getTime()), String.valueOf(this.batchIdSaved),
											new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
													.append(" and ")
													.append(formatAttrObj.getName()).append("_")
													.append(formatAttrObj.getBassocGroup().getAssocGroupId()).toString(), String
													.valueOf(System.currentTimeMillis()
															- assocGroupTime)));
										} else if (formatAttrObj.getRepeatableInd() != null && formatAttrObj.getRepeatableInd() == 1) { // repeatable attribute
											long repeatableTime = System.currentTimeMillis();
												try {
													logger.log(Level.INFO,"\t repatable attribute "+ cfa.getValue());
													repeatAttrValErrCountList.clear();
													Vector<Object> vaList = this.validateRepeatableAttrData(
																	cfa,
																	formatAttrObj,
																	session, conn,
																	missingMap,
																	repeatAttrValErrCountList);

													// Only simple F names feed the rule values. For
													// other keys, the errors are copied onto the simple
													// entry at severity 3 and level 5, so they show on
													// the attribute itself.
													if (EPIMUtility.isSimpleFName(itemDataKey)) {
														formatAttrValueMap.put(formatAttrObj.getFormatAttrId(),vaList);
													}
													if (repeatAttrValErrCountList != null && repeatAttrValErrCountList.size() > 0) {
														if (validationLevelOk) {
															errorCounter += 1;
															setMaxSeverity(maxSeverityHash,5L,3,1);
															if (!EPIMUtility.isSimpleFName(itemDataKey)) {
																CustomFormatAttrValue simpleCfa = itemData.getItemMap().get(simpleFname);
																if (simpleCfa != null) {
																	for (Iterator<String> errorIter = cfa.getErrorList().iterator(); errorIter.hasNext();) {
																		String err = errorIter.next();
																		this.setErrorOnCustomFormatAttr(simpleCfa,err,3, 5L);
																	}
																}

															}
														}
													}
												} catch (CatalogException e) {
													if (validationLevelOk) {
														errorCounter += 1;
														setMaxSeverity(maxSeverityHash,5L,3,1);
														if (!EPIMUtility.isSimpleFName(itemDataKey)) {
															CustomFormatAttrValue simpleCfa = itemData.getItemMap().get(simpleFname);
															if (simpleCfa != null) {
																for (Iterator<String> errorIter = cfa.getErrorList().iterator(); errorIter.hasNext();) {
																	String err = errorIter.next();
																	this.setErrorOnCustomFormatAttr(simpleCfa,err,3, 5L);
																}
															}
														}
													}
												}
											logTime("repeatableTime", System.currentTimeMillis()- repeatableTime);
											logger.info(MessageHelper
						    				.formatMessage(
								"{0}: repeatableTime for batch {1} and id {2} in {3}ms",
								this.loggerDF.format(Calendar.getInstance()
										.getTime()), String.valueOf(this.batchIdSaved),
								new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
										.append(" and ")
										.append(formatAttrObj.getName()).toString(), String
										.valueOf(System.currentTimeMillis()
												- repeatableTime)));
										} else {
											long attributeTime = System
													.currentTimeMillis();
											logger.log(Level.INFO,"\t attribute "+ cfa.getValue());
											// Flag primary key attributes of an item marked as duplicate
											if (formatAttrObj.getPkeySeqNum() != null
													&& formatAttrObj.getPkeySeqNum() > 0
													&& itemData.getIsDuplicate() != null
													&& itemData.getIsDuplicate().equals(new Long(1))) {
												if (validationLevelOk) {
													errorCounter++;
													setMaxSeverity(maxSeverityHash,5L,3,1);
												}
												this.setError(
														formatAttrObj.getName(),
														cfa,
														env
																.getMessageByLocale(
																		"catalog.validation.error.duplicate.data",
																		bsession),
														null, 3,
														formatAttrObj.getFormatAttrId(),
														missingMap,
														itemData.getValidationLevelInd());
											}
											try {
												Object valObject = this
														.validateAttrData(
																cfa.getValue(),
																formatAttrObj,
																cfa,
																false,
																dynAssocId,
																controlAttrValue,
																session,
																conn,
																missingMap);
												if (EPIMUtility
														.isSimpleFName(itemDataKey)) {
													formatAttrValueMap.put(
															formatAttrObj
																	.getFormatAttrId(),
															valObject);
												}
											} catch (CatalogException e) {
												if (validationLevelOk) {
													errorCounter += 1;
													setMaxSeverity(maxSeverityHash,5L,3,1);
													if (!EPIMUtility
															.isSimpleFName(itemDataKey)) {
														CustomFormatAttrValue simpleCfa = itemData
																.getItemMap()
																.get(simpleFname);
														if (simpleCfa != null) {
															for (Iterator<String> errorIter = cfa
																	.getErrorList()
																	.iterator(); errorIter
																	.hasNext();) {
																String err = errorIter
																		.next();
																this
																		.setErrorOnCustomFormatAttr(
																				simpleCfa,
																				err,
																				3,
																				5L);
															}
														}
													}
												}
											}
											logTime("attributeTime",
													System.currentTimeMillis()
															- attributeTime);
											logger.info(MessageHelper
						    				.formatMessage(
											"{0}: attributeTime for batch {1} and id {2} in {3}ms",
											this.loggerDF.format(Calendar.getInstance()
													.getTime()), String.valueOf(this.batchIdSaved),
											new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
													.append(" and ")
													.append(formatAttrObj.getName()).toString(), String
													.valueOf(System.currentTimeMillis()
															- attributeTime)));
										}										
										}										
									}
								} catch (Exception e) {
									// Any unexpected failure counts as one error when in level,
									// and is written onto the value when it exists.
									if (validationLevelOk) {
										errorCounter++;
										setMaxSeverity(maxSeverityHash, 5L, 3, 1);
									}
									logger.log(Level.INFO,
											"Error Validating attribute :"
													+ formatAttrObj.getName(),
											e);
									String itemDataKey = "F_"
											+ formatAttrId.toString();
									if (itemData.getItemMap().containsKey(
											itemDataKey)) {
										cfa = (CustomFormatAttrValue) itemData
												.getItemMap().get(itemDataKey);
										if (cfa != null) {
											this.setError(
													formatAttrObj.getName(),
													cfa,
													MessageHelper
															.formatMessage(
																	env.getMessageByLocale(
																			"catalog.validation.error.unknown",
																			bsession),
																	cfa
																			.getValue(),
																	e
																			.toString()),
													null,
													3,
													formatAttrObj
															.getFormatAttrId(),
													missingMap,
													itemData
															.getValidationLevelInd());
										}
									}
									if (validationLevelOk && this.isStopValidation()) {
										throw new ValidationStopException();
									}
								}
							}
						} else {
							itemHasAtLeastOneError = true;
							break;
						}
					}
					logTime("attrdataTypeValidationTime",
							System.currentTimeMillis()
									- attrdataTypeValidationTime);
					logger.info(MessageHelper
    				.formatMessage(
			"{0}: attrdataTypeValidationTime for batch {1} and id {2} in {3}ms",
			this.loggerDF.format(Calendar.getInstance().getTime()),
			String.valueOf(this.batchIdSaved), String.valueOf(itemData
					.getItemId()), String.valueOf(System
					.currentTimeMillis()
					- attrdataTypeValidationTime)));
				}
				logger
						.severe(" === Ptime attrdataTypeValidationTime part 1b - "
								+ (System.currentTimeMillis() - startTime));
				startTime = System.currentTimeMillis();
				// State values
				Long formatAttrId2;
				Object valObject;
				// A state value that cannot be read is stored as null, so the rules still find the
				// key.
				for (Iterator stateFormatAttrIter = this
						.getStateFormatAttrMap().keySet().iterator(); stateFormatAttrIter
						.hasNext();) {
					formatAttrId2 = (Long) stateFormatAttrIter.next();
					try{
					valObject = this.getStateValue(formatAttrId2.intValue(),
							itemData);
					formatAttrValueMap.put(formatAttrId2, valObject);
					}catch(Exception e){
						formatAttrValueMap.put(formatAttrId2, null);
					}
				}
				logger.info(" === Ptime getStateValue part 1b - "
						+ (System.currentTimeMillis() - startTime));

				// Rules
				logger.info(" === Start Attr DATA Vaidate size = "
						+ this.masterDetailObject.getFormatAttrMap().size()
						+ " Ptime attr Data Type validate 1b - "
						+ (System.currentTimeMillis() - startTime1) + "");
				Long formatAttrId1;
				long ruleValidtionTime = System.currentTimeMillis();
				Brule rule = null;
				ValidationResult result1;
				for (Iterator<Long> iter = this.attrValidationRuleHash.keySet()
						.iterator(); !itemHasAtLeastOneError
						&& iter.hasNext();) {
					formatAttrId1 = iter.next();
					// Null or negative ids have no attribute and are skipped.
					if (formatAttrId1 != null && formatAttrId1 >= 0) {
						BformatAttr formatAttrObj = (BformatAttr) this.getSystemMdo(itemData).getFormatAttrMap()
								.get(formatAttrId1);
						boolean validationLevelOk = this.isAttrInLevel(
								validationCode, formatAttrObj);
						if (validationLevelOk) {
							Collection<Brule> ruleList = this.attrValidationRuleHash
									.get(formatAttrId1);
							if (ruleList != null && ruleList.size() > 0) {
								String key = "F_"
										+ String.valueOf(formatAttrId1);
								if (dynamicsToIgnoreMap.containsKey(key)){
									continue;
								}
								if (formatAttrObj.getStaticInd() != null
										&& formatAttrObj.getStaticInd() == 0
										&& this.masterDetailObject
												.getDynamicControlAttr() != null) {
									long dynamicAttrCheckTime = System.currentTimeMillis();
									HashMap<String, ArrayList<String>> dynAssocMap = DataCacheManager
											.getDynamicAssocMap(this.profile
													.getProfileId(),
													this.masterDetailObject
															.getDynamicControlAttr(),
													bsession);
									if (dynAssocMap != null) {
										if (!dynamicControlValueRetrieved) {
											dynamicControlValueRetrieved = true;
											String dynAttrKey = "F_"
													+ this.masterDetailObject
															.getDynamicControlAttr()
															.getFormatAttrId()
															.intValue();
											CustomFormatAttrValue dynCfav = itemData
													.getItemMap().get(
															dynAttrKey);
											if (dynCfav != null) {
												dynamicControlValue = dynCfav
														.getValue();
											}
											dynAssocList = dynAssocMap
													.get(dynamicControlValue);
										}
										// If no association map exists for the control, rules run
										// for every dynamic attribute. If a map exists but the
										// control value has no list, or the list lacks this key,
										// the rules are skipped.
										if (dynAssocList == null
												|| !dynAssocList.contains(key)) {
											continue;
										}
									}
									logTime("dynamicAttrRuleCheckTime", System.currentTimeMillis() - dynamicAttrCheckTime);
									logger.info(MessageHelper
				    				.formatMessage(
									"{0}: dynamicAttrCheckTime for batch {1} and id {2} in {3}ms",
									this.loggerDF.format(Calendar.getInstance().getTime()),
									String.valueOf(this.batchIdSaved), String.valueOf(itemData
											.getItemId()), String.valueOf(System
											.currentTimeMillis()
											- dynamicAttrCheckTime)));
								} else { // Note that this will be a nil entry,
											// just to get the structure in place
									if (!itemData.getItemMap().keySet()
											.contains(key)) {
										// populate an empty value so the rules can run
										CustomFormatAttrValue cfa = new CustomFormatAttrValue(key,
												null);
										itemData.getItemMap().put(key, cfa);
										formatAttrValueMap
												.put(formatAttrId1, cfa);
									}
								}
								long attrRuleLoopTime = System
										.currentTimeMillis();

								for (Iterator<Brule> ruleIter = ruleList
										.iterator(); !itemHasAtLeastOneError
										&& ruleIter.hasNext();) {
									// Checked before every rule, so with doLogFileWrite false no
									// further rule runs once a level 5 error exists.
									if (!doLogFileWrite
											&& this.hasErrorAtLevel(
													maxSeverityHash, 5)) {
										itemHasAtLeastOneError = true;
										break;
									}
									rule = ruleIter.next();
									if (rule != null) {
										try {
											// Rules of type code "7" run once with no index, even
											// on attributes of an association group.
											if (rule.getRuleTypeCode() != null
													&& rule.getRuleTypeCode()
															.equals("7")) {
												result1 = this
														.applyRuletoFormatAttr(
																formatAttrId1,
																formatAttrValueMap,
																rule, itemData,
																null, session,
																conn,
																missingMap);
												result = result1;
											} else if (formatAttrObj != null
													&& formatAttrObj
															.getBassocGroup() != null
													&& formatAttrObj
															.getBassocGroup()
															.getAssocGroupId() != null) {
												Object objVal = formatAttrValueMap
														.get(formatAttrId1);
												// For a group attribute holding a vector, the rule
												// runs once for each position, with the position
												// passed as the index.
												if (objVal != null
														&& objVal instanceof Vector) {
													Vector srcVector = (Vector) objVal;
													int vectorSize = srcVector
															.size();
													for (int i = 0; i < vectorSize; i++) {
														result1 = this
																.applyRuletoFormatAttr(
																		formatAttrId1,
																		formatAttrValueMap,
																		rule,
																		itemData,
																		new Integer(
																				i),
																		session,
																		conn,
																		missingMap);
														result = result1;
													}
												} else {
													result1 = this
															.applyRuletoFormatAttr(
																	formatAttrId1,
																	formatAttrValueMap,
																	rule,
																	itemData,
																	null,
																	session,
																	conn,
																	missingMap);
													result = result1;
												}
											} else {
												result1 = this
														.applyRuletoFormatAttr(
																formatAttrId1,
																formatAttrValueMap,
																rule, itemData,
																null, session,
																conn,
																missingMap);
												result = result1;
											}
											errorCounter += result.getErrorCounter();
											setMaxSeverity(maxSeverityHash,rule.getValidationLevelInd(),result.getErrorSeverity(),result.getErrorCounter());
										} catch (Exception e) {
											// A failing rule counts as one error at level 5 with
											// severity 3. Unless validation is to stop, the next
											// rule still runs.
											errorCounter += 1;
											setMaxSeverity(maxSeverityHash,5L, 3,1);
											logger.log(Level.INFO,"Error validating rule " + rule.getName()+ " on attribute "+ (formatAttrObj == null ? "": formatAttrObj.getName()), e);
											String itemDataKey = "F_"+ formatAttrId1.toString();
											if (itemData.getItemMap().containsKey(itemDataKey)) {
												CustomFormatAttrValue cfa = itemData.getItemMap().get(itemDataKey);
												if (cfa != null && formatAttrObj != null) {
													this.setError(formatAttrObj.getName(),cfa,MessageHelper.formatMessage(env.getMessageByLocale("catalog.validation.error.unknown",bsession)
																	,cfa.getValue(),e.toString()),rule.getName(),rule.getValidationLevelInd(),result.getErrorSeverity(),formatAttrObj.getFormatAttrId(),
																	missingMap,itemData.getValidationLevelInd());
												}
											}
											if (this.isStopValidation()) {
												throw new ValidationStopException();
											}
										}
									}
								}
								logTime("attrRuleInsideLoopTime", System.currentTimeMillis() - attrRuleLoopTime);
								logger.info(MessageHelper
			    				.formatMessage(
						"{0}: attrRuleLoopTime for batch {1} and id {2} in {3}ms",
						this.loggerDF.format(Calendar.getInstance()
								.getTime()), String.valueOf(this.batchIdSaved),
						new StringBuilder(String.valueOf(String.valueOf(itemData.getItemId())))
								.append("_")
								.append(formatAttrObj.getName()).toString(), String
								.valueOf(System.currentTimeMillis()
										- attrRuleLoopTime)));
							}
						}
					}
				}
				logTime("ruleValidationTime", System.currentTimeMillis()
						- ruleValidtionTime);
				logger.info(MessageHelper
				.formatMessage(
				"{0}: ruleValidtionTime for batch {1} and id {2} in {3}ms",
				this.loggerDF.format(Calendar.getInstance().getTime()),
				String.valueOf(this.batchIdSaved), String.valueOf(itemData
						.getItemId()), String.valueOf(System
						.currentTimeMillis()
						- ruleValidtionTime)));

				// Disallowed attributes take part in validation and rules, and their values are
				// cleared only afterwards. The format attribute map is then reset to the profile's
				// map.
				if (disallowedAttrList.size() > 0) {
					long disallowedAttrListTime = System.currentTimeMillis();
					String fName4;
					for (Iterator<String> iter1 = disallowedAttrList.iterator(); iter1.hasNext();) {
						fName4 = (String) iter1.next();
						CustomFormatAttrValue cfav = itemData.getItemMap().get(fName4);
						if (cfav != null) {
							cfav.setValue(null);
						}
					}
					
					itemData.setFormatAttrHash(this.masterDetailObject.getFormatAttrMap());
					
					logTime("disallowedAttrListTime", System.currentTimeMillis() - disallowedAttrListTime);
					logger.info(MessageHelper
    				.formatMessage(
			"{0}: disallowedAttrListTime for batch {1} and id {2} in {3}ms",
			this.loggerDF.format(Calendar.getInstance().getTime()),
			String.valueOf(this.batchIdSaved), String.valueOf(itemData
					.getItemId()), String.valueOf(System
					.currentTimeMillis()
					- disallowedAttrListTime)));
				}
				if (updateAttributeList.size() > 0) {
					long updateAttributeListTime = System
							.currentTimeMillis();

					try {
						itemData.updateItemDataByFormatAttrHash(updateAttributeList);
					} catch (Exception e) {
						e.printStackTrace();
					}
					logTime("updateAttributeListTime", System
							.currentTimeMillis()
							- updateAttributeListTime);
					logger.info(MessageHelper
    				.formatMessage(
					"{0}: updateAttributeListTime for batch {1} and id {2} in {3}ms",
					this.loggerDF.format(Calendar.getInstance()
							.getTime()), String.valueOf(this.batchIdSaved),
					String.valueOf(itemData.getItemId()), String
							.valueOf(System.currentTimeMillis()
									- updateAttributeListTime)));
				}
			}

			long setItemErrorIndTime = System.currentTimeMillis();
			// Sets the item's error indicator from the count and the highest severities per level.
			setItemErrorInd(itemData, errorCounter, maxSeverityHash, conn,
					missingMap);
			logTime("setItemErrorIndTime", System
					.currentTimeMillis()
					- setItemErrorIndTime);
			logger.info(MessageHelper
    				.formatMessage(
			"{0}: setItemErrorIndTime for batch {1} and id {2} in {3}ms",
			this.loggerDF.format(Calendar.getInstance().getTime()),
			String.valueOf(this.batchIdSaved), String.valueOf(itemData
					.getItemId()), String.valueOf(System
					.currentTimeMillis()
					- setItemErrorIndTime)));
		} catch (ValidationStopException e) {
			errorCounter += 1;
			setMaxSeverity(maxSeverityHash, 5L, 3, 1);
		} catch (Exception e) {
			// Other failures are only printed, and the counts reached so far are still reported
			// below.
			e.printStackTrace();
		} finally {
			// Errors while closing the connection are ignored, so they cannot hide the result.
			try {
				if (customConnection != null)
					customConnection.closeIfLocal();
			} catch (Exception e) {
			}
		}
		try {
			// Linked items are validated only for jobs or when asked. A failure there becomes a
			// CatalogException, and handleItemError is then not called.
			if (calledFromJob || updateOverAllErrInd) {
				long overAllErrorIndTime = System.currentTimeMillis();
				this.validateOnLinkedItems(itemData, session, calledFromJob);
				logTime("overAllErrorIndTime", System
						.currentTimeMillis()
						- overAllErrorIndTime);
				logger.info(MessageHelper
	    				.formatMessage(
				"{0}: overAllErrorIndTime for batch {1} and id {2} in {3}ms",
				this.loggerDF.format(Calendar.getInstance().getTime()),
				String.valueOf(this.batchIdSaved), String.valueOf(itemData
						.getItemId()), String.valueOf(System
						.currentTimeMillis()
						- overAllErrorIndTime)));

			}
		} catch (Exception e) {
			logTime("validateItemData", System.currentTimeMillis()
					- validateItemDataStartTime);
			logger.severe(e.getMessage());
			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.validator", "catalog.validation.error", vargs, e, bsession);
		}
		// Item error reporting
		long handleItemErrorTime = System.currentTimeMillis();
		// Reports errors along with the normalization and dynamic cleanup change counts.
		handleItemError(itemData, errorCounter, changeCounter,
				dynChangeCounter, true, session, missingMap);
		logTime("handleItemErrorTime", System.currentTimeMillis()
				- handleItemErrorTime);
		logger.info(MessageHelper
				.formatMessage(
		"{0}: handleItemErrorTime for batch {1} and id {2} in {3}ms",
		this.loggerDF.format(Calendar.getInstance().getTime()),
		String.valueOf(this.batchIdSaved), String.valueOf(itemData
				.getItemId()), String.valueOf(System
				.currentTimeMillis()
				- handleItemErrorTime)));
		logTime("validateItemData", System.currentTimeMillis()
				- validateItemDataStartTime);
		logger.info(MessageHelper
				.formatMessage(
		"{0}: validateItemData time for batch {1} and id {2} in {3}ms",
		this.loggerDF.format(Calendar.getInstance().getTime()),
		String.valueOf(this.batchIdSaved), String.valueOf(itemData
				.getItemId()), String.valueOf(System
				.currentTimeMillis()
				- validateItemDataStartTime)));
		logger.log(Level.INFO, "Exit");
		return errorCounter;
	}
}
