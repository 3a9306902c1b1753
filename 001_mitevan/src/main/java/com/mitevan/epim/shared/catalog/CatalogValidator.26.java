package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bcondition;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;

/**
 * Abstract base for catalog validation and normalization. The two IN-operator caches are keyed by
 * rule id and condition id and live as long as the validator instance.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger( "com.mitevan.epim.io" );
	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;

	protected RepositoryDataFacade repDataFacade = RepositoryDataFacade
			.getInstance();

	private HashMap<Long, Collection<String>> INOperatorRuleValueHash = new HashMap<Long, Collection<String>>();
	private HashMap<Long, Collection<String>> INOperatorConditionValueHash = new HashMap<Long, Collection<String>>();

	/**
	 * Read once when the class loads, so a change to validation.error.stop takes effect only after
	 * a restart.
	 */
	protected static final String validationStop = env.getConfig(
			"validation.error.stop", "0");

	protected boolean stopValidation = false;

	/**
	 * Checks one VARCHAR value against one rule and records an error through setError when it
	 * fails. A null rule or operator, or an operator not listed here, always passes.
	 */
	private boolean validateVarcharData(int row, String data, Brule rule,
			String formatAttrName, CustomFormatAttrValue cfaValue,
			CustomRepositoryItem itemData, BformatAttr ruleApplyAttr,
			Session session, HashMap<String, CustomFormatAttrValue> missingMap)
			throws ValidationStopException {
		boolean itemOk = true;

		if (rule == null || rule.getOperator() == null) {
			return itemOk;
		}
		String msgData = getMsgData(data);
		String ruleValue1 = getRuleValue1Data(itemData, rule);
		String ruleValue2 = getRuleValue2Data(itemData, rule);

		// Two nulls count as equal. A null value never equals a non-null rule value.
		if (rule.getOperator().equals("=")) {
			if (data == null) {
				if (ruleValue1 == null) {
					itemOk = true;
				} else {
					itemOk = false;
				}
			} else {
				itemOk = data.equals(ruleValue1);
			}

			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.equal", bsession),
								msgData, ruleValue1),
						rule.getName(), rule.getValidationLevelInd(),
						getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(),
						missingMap, itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("<>")) {
			// The exact inverse of "=": null against null fails, and null against a non-null rule
			// value passes.
			if (data == null) {
				if (ruleValue1 == null) {
					itemOk = false;
				} else {
					itemOk = true;
				}
			} else {
				itemOk = !data.equals(ruleValue1);
			}

			if (!itemOk) {
				setError(row,
						formatAttrName,
						cfaValue,
						MessageHelper.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.equal", bsession),
								ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("<")) {
			// String.compareTo compares by UTF-16 code unit, not numerically, so "10" is less than
			// "9".
			if (data.compareTo(ruleValue1) < 0)
				itemOk = true;
			else
				itemOk = false;

			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.less", bsession),
								msgData, ruleValue1),
						rule.getName(), rule.getValidationLevelInd(),
						getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(),
						missingMap, itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("<=")) {

			if (data.compareTo(ruleValue1) <= 0)
				itemOk = true;
			else
				itemOk = false;
			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.less.or.equal",
								bsession), msgData, ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals(">")) {
			if (data.compareTo(ruleValue1) > 0)
				itemOk = true;
			else
				itemOk = false;
			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.greater",
								bsession), msgData, ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals(">=")) {
			if (data.compareTo(ruleValue1) >= 0)
				itemOk = true;
			else
				itemOk = false;
			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.greater.or.equal",
								bsession), msgData, ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("BETWEEN")) {
			// Inclusive at both ends, in the same string order: "B" is between "A" and "C", and so
			// are "A" and "C" themselves.
			if (ruleValue1.compareTo(data) <= 0
					&& ruleValue2.compareTo(data) >= 0)
				itemOk = true;
			else
				itemOk = false;
			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.between",
								bsession), msgData, ruleValue1, ruleValue2),
						rule.getName(), rule.getValidationLevelInd(),
						getRuleSeverity(rule), ruleApplyAttr.getFormatAttrId(),
						missingMap, itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("LIKE")) {
			// Substring containment with no wildcards: "ABC" matches "XABCY". An empty rule value
			// matches any non-null value.
			if (data == null) {
				if (ruleValue1 == null) {
					itemOk = true;
				} else {
					itemOk = false;
				}
			} else if (ruleValue1 == null) {
				itemOk = false;
			} else {
				itemOk = false;
				int ruleValueLen = ruleValue1.length();
				int dataLen = data.length();

				// The loop offsets stop at dataLen - ruleValueLen, so the rule text never runs
				// past the end of the value.
				if (ruleValueLen <= dataLen) {
					for (int i = 0; i <= dataLen - ruleValueLen; i++) {
						String subStr = data.substring(i);
						if (subStr.startsWith(ruleValue1)) {
							itemOk = true;
							break;
						}
					}
				}
			}
			if (!itemOk) {
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.not.like", bsession),
								ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		} else if (rule.getOperator().equals("UNIQUE")) {
			// The uniqueness lookup goes through the repository facade for this item and
			// master-detail object.
			try {
				itemOk = repDataFacade.isUniqueAttrData(data, ruleApplyAttr,
						itemData, masterDetailObject, bsession);
				if (!itemOk) {
					setError(row, formatAttrName, cfaValue, MessageHelper
							.formatMessage(env.getMessageByLocale(
									"catalog.validation.error.not.unique",
									bsession), ruleValue1), rule.getName(),
							rule.getValidationLevelInd(),
							getRuleSeverity(rule),
							ruleApplyAttr.getFormatAttrId(), missingMap,
							itemData.getValidationLevelInd());
				}
			} catch (CatalogException rue) {
				// A failed lookup counts as not unique, but is reported with its own message so it
				// reads differently from a real duplicate.
				itemOk = false;
				setError(row, formatAttrName, cfaValue, MessageHelper
						.formatMessage(env.getMessageByLocale(
								"catalog.validation.error.unique.check",
								bsession), ruleValue1), rule.getName(),
						rule.getValidationLevelInd(), getRuleSeverity(rule),
						ruleApplyAttr.getFormatAttrId(), missingMap,
						itemData.getValidationLevelInd());
			}
		}	
		return itemOk;
	}


	/**
	 * Item fields are keyed "F_" plus the attribute id, so id 42 is "F_42". Returns null when the
	 * key is absent or its entry is null.
	 */
	protected String getItemDataVal(long attrKey, CustomRepositoryItem itemData) {
		String retVal = null;
		String key = "F_" + String.valueOf(attrKey);
		if (itemData.getItemMap().containsKey(key)) {
			CustomFormatAttrValue cfa = (CustomFormatAttrValue) itemData
					.getItemMap().get(key);
			if (cfa != null)
				retVal = cfa.getValue();
		}
		return retVal;
	}


	/**
	 * A rule value that references another attribute wins over the constant value1. It is read
	 * from the same item, and is null when that field is absent.
	 */
	private static String getRuleValue1Data(CustomRepositoryItem itemData,
			Brule rule) {
		String value = null;

		if (rule.getValue1ObjectId() != null) {
			String key = "F_" + String.valueOf(rule.getValue1ObjectId());
			CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) itemData
					.getItemMap().get(key);
			if (cfaValue != null)
				value = cfaValue.getValue();
		} else { // constant
			value = rule.getValue1();
		}

		return value;
	}

	private static String getRuleValue2Data(CustomRepositoryItem itemData,
			Brule rule) {
		String value = null;

		if (rule.getValue2ObjectId() != null) {
			String key = "F_" + String.valueOf(rule.getValue2ObjectId());
			CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) itemData
					.getItemMap().get(key);
			if (cfaValue != null)
				value = cfaValue.getValue();
		} else { // constant
			value = rule.getValue2();
		}

		return value;
	}

	/**
	 * Same lookup as for rule values, applied to a condition's first operand.
	 */
	private static String getConditionValue1Data(CustomRepositoryItem itemData,
			Bcondition condition) {
		String value = null;

		if (condition.getValue1ObjectId() != null) {
			String key = "F_" + String.valueOf(condition.getValue1ObjectId());
			CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) itemData
					.getItemMap().get(key);
			if (cfaValue != null)
				value = cfaValue.getValue();
		} else { // constant
			value = condition.getValue1();
		}

		return value;
	}

	private static String getConditionValue2Data(CustomRepositoryItem itemData,
			Bcondition condition) {
		String value = null;

		if (condition.getValue2ObjectId() != null) {
			String key = "F_" + String.valueOf(condition.getValue2ObjectId());
			CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) itemData
					.getItemMap().get(key);
			if (cfaValue != null)
				value = cfaValue.getValue();
		} else { // constant
			value = condition.getValue2();
		}

		return value;
	}


	/**
	 * Parses value1 as a comma-separated list with double-quote text qualifiers, then caches it
	 * under the rule id. A null parse result is stored as an empty list, so the cache never holds
	 * null. A later call for the same rule replaces the entry.
	 */
	private Collection<String> loadInOperatorRuleList(Brule rule)
			throws Exception {
		String escapeTextQualifier = "\"";
		Collection<String> ruleStrList = StringUtils.getListFromCSV(
				rule.getValue1(), escapeTextQualifier, ",");
		if (ruleStrList == null) {
			ruleStrList = new ArrayList<String>();
		}
		INOperatorRuleValueHash.put(rule.getRuleId(), ruleStrList);

		return ruleStrList;
	}

	/**
	 * Condition counterpart of loadInOperatorRuleList, cached under the condition id.
	 */
	private Collection<String> loadInOperatorConditionList(Bcondition condition)
			throws Exception {
		String escapeTextQualifier = "\"";
		Collection<String> conditionStrList = StringUtils.getListFromCSV(
				condition.getValue1(), escapeTextQualifier, ",");
		if (conditionStrList == null) {
			conditionStrList = new ArrayList<String>();
		}
		this.INOperatorConditionValueHash.put(condition.getConditionId(),
				conditionStrList);

		return conditionStrList;
	}

	/**
	 * Dispatches on the attribute's data type, ignoring case. fieldData must already have the
	 * matching Java type, or the cast throws ClassCastException. Any type not listed passes.
	 */
	private boolean checkDataValue(Object fieldData, BformatAttr formatAttrObj,
			CustomFormatAttrValue cfaValue, Brule rule,
			CustomRepositoryItem itemData, Session session,
			HashMap<String, CustomFormatAttrValue> missingMap)
			throws ValidationStopException {
		boolean itemOk = true;

		if (formatAttrObj.getDataType().equalsIgnoreCase("VARCHAR")) {

			String strData = (String) fieldData;
			itemOk = validateVarcharData(strData, rule, formatAttrObj
					.getName(), cfaValue, itemData, formatAttrObj, session,
					missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")) {
			// INTEGER and BIGINT are widened to Double through their string form. BIGINT values
			// above 2^53 can lose precision.
			Integer intData = (Integer) fieldData;
			Double data = new Double(intData.toString());

			itemOk = validateNumberData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, formatAttrObj, session, missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL")
				|| formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY")) {

			Double data = (Double) fieldData;
			itemOk = validateNumberData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, formatAttrObj, session, missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("DATE")
				|| formatAttrObj.getDataType().equalsIgnoreCase("DATETIME")
				|| formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")) {

			// DATE, DATETIME and TIMESTAMP all reach this branch with the flag set to true.
			Date data = (Date) fieldData;
			itemOk = validateTimeStampData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, true, formatAttrObj.getFormatAttrId(),
					missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("DATE")) {

			Date data = (Date) fieldData;
			itemOk = validateTimeStampData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, false, formatAttrObj.getFormatAttrId(),
					missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("BIGINT")) {
			BigInteger intData = (BigInteger) fieldData;
			Double data = new Double(intData.toString());

			itemOk = validateNumberData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, formatAttrObj, session, missingMap);
		} else if (formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN")) {

			Boolean data = (Boolean) fieldData;
			itemOk = validateBooleanData(data, rule, formatAttrObj.getName(),
					cfaValue, itemData, formatAttrObj.getFormatAttrId(),
					missingMap);
		}
		return itemOk;
	}
	
	public boolean isStopValidation() {
		return stopValidation;
	}

	/**
	 * A false argument always clears the flag. A true argument sets it only when
	 * validation.error.stop is configured with a value whose first character, once lowercased,
	 * matches one of the accepted characters.
	 */
	public void setStopValidation(boolean stopValidation) {
		this.stopValidation = false;

		if (stopValidation) {
			if (validationStop != null && validationStop.length() > 0) {
				char c = validationStop.toLowerCase().charAt(0);
				if ((c == '1') || (c == 'y') || (c == 'N'))
					this.stopValidation = true;
			}
		}
	}

	/**
	 * Only updates an entry that already exists. It never adds a missing field to the item.
	 */
	protected void setItemDataVal(String val, long attrKey,
			CustomRepositoryItem itemData) {
		String key = "F_" + String.valueOf(attrKey);
		if (itemData.getItemMap().containsKey(key)) {
			CustomFormatAttrValue cfa = (CustomFormatAttrValue) itemData
					.getItemMap().get(key);
			if (cfa != null) {
				cfa.setValue(val);
			}
		}
	}

	/**
	 * Applies one rule to every attribute it maps. Each mapping's conditions are checked first. A
	 * failed condition with no message text skips that attribute without recording an error.
	 * Returns true if at least one attribute was normalized.
	 */
	private boolean normalizingItemWithRule(CustomRepositoryItem itemData,
			Brule rule, HashMap<Long, Object> normalizationAttrHash,
			Session session, Connection conn,
			HashMap<String, CustomFormatAttrValue> missingMap) throws Exception {

		logger.log(Level.INFO, "rule: [" + rule.getRuleId() + " - "
				+ rule.getName() + "]");

		long errorCounter = 0;
		StringBuffer errMsg = new StringBuffer();

		boolean itemChanged = false;
		// conditions are checked against the item as it was before normalization
		CustomRepositoryItem unchangedItemData = new CustomRepositoryItem(
				itemData);

		if (rule.getBruleMappings() != null) {
			Iterator<BruleMapping> mappingIter = rule.getBruleMappings()
					.iterator();
			while (mappingIter.hasNext()) {
				BruleMapping mapping = mappingIter.next();
				Long formatAttrId = mapping.getObjectId();

				// The attribute definition comes from the item's system MDO, so the mapping's
				// object id must exist there.
				BformatAttr formatAttrObj = getSystemMdo(itemData)
						.getBformatAttr(formatAttrId);
				boolean conditionResult = this.checkConditions(formatAttrObj,
						normalizationAttrHash, true, rule, unchangedItemData,
						errMsg, null, session, conn, missingMap);

				if (!conditionResult) {
					if (errMsg.length() != 0) {
						logger.log(Level.INFO,
								"error in checking condition:["
										+ errMsg.toString() + "]");

						BformatAttr formatAttr = getSystemMdo(itemData).getBformatAttr(
								formatAttrId);
						String formatAttrName = formatAttr.getName();
						String key = "F_" + String.valueOf(formatAttrId);
						CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) itemData
								.getItemMap().get(key);
						setError(formatAttrName, cfaValue, errMsg.toString(),
								rule.getName(), rule.getValidationLevelInd(),
								getRuleSeverity(rule), formatAttrId, missingMap,
								itemData.getValidationLevelInd());
						errorCounter++;
					}
				} else {
					// Perform Normalization
					if (rule.getRuleTypeCode() != null
							&& rule.getRuleTypeCode().equals("9")) {
						boolean setResult = normalizeData(formatAttrId, rule,
								itemData, null, missingMap);
						if (setResult) {
							itemChanged = true;
							if (null != normalizationAttrHash) {
								// Normalized attributes are removed from normalizationAttrHash, so
								// callers can see which attributes are still pending.
								normalizationAttrHash.remove(formatAttrId);
							}
						} else
							errorCounter++;
					}
				}
			}
		}

		return itemChanged;
	}

	/**
	 * Writes the rule's update value into the item. Returns true whenever the write completes,
	 * even if the value did not actually change.
	 */
	private boolean normalizeData(Long formatAttrId, Brule rule,
			CustomRepositoryItem itemData, Integer multiplePosition,
			HashMap<String, CustomFormatAttrValue> missingMap) throws Exception {
		logger.log(Level.INFO, "enter");
		boolean itemChanged = false;

		BformatAttr formatAttr = getSystemMdo(itemData).getBformatAttr(formatAttrId);
		String formatAttrName = formatAttr.getName();
		String key = "F_" + String.valueOf(formatAttrId);

		CustomFormatAttrValue cfaValue = (CustomFormatAttrValue) itemData
				.getItemMap().get(key);
		String dataStr = null;
		if (cfaValue != null)
			dataStr = cfaValue.getValue();
		else {
			cfaValue = new CustomFormatAttrValue(key, "");
			itemData.getItemMap().put(key, cfaValue);
		}

		try {
			// For a repeatable attribute with a given position, the whole value is replaced, the
			// same as a non-repeatable one.
			if (formatAttr.getRepeatableInd()!=null && (formatAttr.getRepeatableInd().intValue() == 1)) {
				if (multiplePosition == null)
					// normalize all positions for a field;
					normalizeRepeatableData(rule, formatAttr, cfaValue);
				else
					// normalize the position: multiplePosition for a field
					normalizeNonRepeatableData(rule, cfaValue);

				itemChanged = true;
			} else {
				normalizeNonRepeatableData(rule, cfaValue);
				itemChanged = true;
			}
		} catch (Exception e) {
			// Any exception during normalization is recorded as an error carrying the value from
			// before the change, and the method returns false.
			setError(formatAttrName, cfaValue, MessageHelper.formatMessage(
					env.getMessageByLocale(
							"catalog.normalization.error.change.value",
							bsession), dataStr), rule.getName(), rule
					.getValidationLevelInd(), getRuleSeverity(rule),
					formatAttrId, missingMap, itemData.getValidationLevelInd());
			itemChanged = false;
		}

		return itemChanged;
	}

	/**
	 * Overwrites the whole value with the rule's update value. A null cfaValue is ignored.
	 */
	private static void normalizeNonRepeatableData(Brule rule,
			CustomFormatAttrValue cfaValue) throws Exception {
		if (cfaValue != null)
			cfaValue.setValue(rule.getUpdateValue());

	}

}
