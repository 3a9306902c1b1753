package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BdynAssocAttrMap;
import com.mitevan.epim.shared.model.BdynCodeSetSubset;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;
import org.hibernate.Session;

public abstract class CatalogValidator implements BaseCatalogValidator {

	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
	protected BjobHistory validationHistoryVO; // set if this validation is from a job
	protected BuserPreference validationUserPref;
	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;
	protected RepositoryDataFacade repDataFacade = RepositoryDataFacade
			.getInstance();
	
	int minDataLengthForMsg=20;
	
	private static void normalizeRepeatableData(Brule rule,
			BformatAttr formatAttr, CustomFormatAttrValue cfaValue)
			throws Exception {

		if (cfaValue == null)
			return;

		String newValue = null;
		String seperator = formatAttr.getRepeatSeparator();
		// With no separator or no value, the whole value is treated as a single item.
		if (seperator == null || seperator.length() == 0
				|| cfaValue.getValue() == null) {
			normalizeNonRepeatableData(rule, cfaValue);
			return;
		}

		// Pattern.quote makes the separator literal, so "|" or "." are not treated as regex.
		// Trailing empty items are dropped by split.
		String itemList[] = cfaValue.getValue().split(Pattern.quote(seperator));
		// Every item is replaced by the rule's update value, so only the item count is kept. For
		// example, "a;b;c" with separator ";" and update "X" becomes "X;X;X".
		for (int i = 0; i < itemList.length; i++) {
			if (newValue == null) {
				newValue = rule.getUpdateValue();
			} else {
				newValue += formatAttr.getRepeatSeparator()
						+ rule.getUpdateValue();
			}
		}

		cfaValue.setValue(newValue);
	}


	private String getMsgData(String data)	{
		String msgData=data;
		if (data.length() > minDataLengthForMsg)	{
			// Data longer than the limit is cut so the message stays exactly at the limit. With
			// 20, that is 17 characters plus "...". Data must not be null.
			msgData = data.substring(0,(minDataLengthForMsg-3)) + "...";
		}
		return msgData;
	}	

	// Calculation
	protected boolean doCalculate(BformatAttr formatAttr,
			java.util.HashMap<Long, Object> formatAttrValueMap, Brule rule,
			CustomRepositoryItem itemData, HashMap<String, CustomFormatAttrValue> missingMap)
			throws Exception {
		// Item values are keyed by "F_" followed by the format attribute id.
		String itemDataKey = "F_" + formatAttr.getFormatAttrId().toString();
		CustomFormatAttrValue cfa = (CustomFormatAttrValue) itemData
				.getItemMap().get(itemDataKey);
		if (cfa == null)
			cfa = new CustomFormatAttrValue(itemDataKey, "");
		// Pick off the variables
		String formulaString = rule.getValue1();
		if (formulaString == null
				|| formulaString.length() == 0) {
			setError(
					formatAttr,
					itemData,
					env
							.getMessageByLocale(
									"catalog.validation.error.calculation.formula.undefined",
									bsession), rule.getName(), rule
							.getValidationLevelInd(), getRuleSeverity(rule),
					missingMap);
			return false;
		}

		// Taking out variable names enclosed in [] or {}
		StringBuffer expression = new StringBuffer();
		StringBuffer variableName = new StringBuffer();
		boolean useA = true; // if true, we are parsing formula code
		// ie. numbers and special chars. If not, we are parsing variables
		boolean getCodeSetDescriptionValue = false; // true will grab the
		// description field for
		// the value

		char[] formaulaCharArray = formulaString.toCharArray();
		for (int i = 0; i < formaulaCharArray.length; i++) {
			// A name in [] is replaced by the raw attribute value. A name in {} is replaced by
			// that attribute's code set description.
			if (formaulaCharArray[i] == '[' || formaulaCharArray[i] == '{') {
				useA = false;
				if (formaulaCharArray[i] == '{') {
					getCodeSetDescriptionValue = true;
				}
			} else if (formaulaCharArray[i] == ']'
					|| formaulaCharArray[i] == '}') {
				logger.fine("Variable name: " + variableName.toString());
				String variableValue = itemData
						.getDataByFormatAttrName(variableName.toString());
				if (getCodeSetDescriptionValue) {
					variableValue = itemData
							.getCodeSetDescriptionDataByFormatAttrName(variableName
									.toString(), bsession);
				}
				getCodeSetDescriptionValue = false;

				logger.fine("Variable value: " + variableValue);
				// A missing variable value fails the whole calculation. No partial expression is
				// evaluated.
				if (variableValue == null) {
					logger.fine("'" + variableName.toString()
							+ "' is empty");
					setError(
							formatAttr,
							itemData,

							MessageHelper
									.formatMessage(
											env
													.getMessageByLocale(
															"catalog.validation.error.calculation.variable.invalid",
															bsession),
											variableName.toString()), rule
									.getName(), rule.getValidationLevelInd(),
							getRuleSeverity(rule), missingMap);
					return false;
				}
				Double variableValueDbl = null;
				try {
					variableValueDbl = Double.valueOf(variableValue);
					logger.fine("Data in attribute '" + variableValue
							+ "' is " + variableValueDbl);
				} catch (Exception e) {
					logger
							.fine("Data in attribute '" + variableValue
									+ "' is not a number");
					setError(
							formatAttr,
							itemData,

							MessageHelper
									.formatMessage(
											env
													.getMessageByLocale(
															"catalog.validation.error.calculation.data.invalid",
															bsession),
											variableValue, variableName
													.toString()), rule
									.getName(), rule.getValidationLevelInd(),
							getRuleSeverity(rule), missingMap);
					return false;
				}
				if (variableValueDbl != null && variableValueDbl< 0) {
					// The parser has no unary minus, so a negative value is wrapped as a
					// subtraction from zero. For example, "-2.5" becomes "(0-2.5)", which still
					// evaluates correctly next to other operators.
					expression.append("(0" + variableValue + ")");
				} else {
					expression.append(variableValue);
				}

				useA = true; // turn flag back on
				variableName = new StringBuffer(); // reset the variableName buffer
			} else {
				if (useA) {
					expression.append(formaulaCharArray[i]);
				} else {
					variableName.append(formaulaCharArray[i]);
				}
			}
		}
		// Filter the formula to just numbers and operators
		StringBuffer fresult = new StringBuffer();
		// Spaces are dropped. Any character other than a digit, '.', an operator or a parenthesis
		// fails the rule, including letters left over from variable values.
		for (int i = 0; i < expression.length(); i++) {
			char c = expression.charAt(i);
			if (c == ' ')
				continue;
			else if (('0' <= c && c <= '9') || c == '.' || c == '+' || c == '-'
					|| c == '*' || c == '/' || c == '^' || c == '('
					|| c == ')') {
				fresult.append(c);
			} else {
				setError(formatAttr, itemData, MessageHelper
						.formatMessage(
								env
										.getMessageByLocale(
												"catalog.validation.error.calculation.formula.invalid",
												bsession), String.valueOf(c)),
						rule.getName(), rule.getValidationLevelInd(),
						getRuleSeverity(rule), missingMap);
				return false;
			}
		}

		logger.fine("Parsed Formula:\r\n\t " + fresult.toString());

		// Tokenize to handle numbers larger than one digit
		Vector<String> tokenList = new Vector<String>();
		String numbers = "";
		// Consecutive digits and dots form one number token. For example, "12.5*3" becomes "12.5",
		// "*", "3".
		for (int i = 0; i < fresult.length(); i++) {
			char c = fresult.charAt(i);
			if (isNumber(c)) {
				numbers = new String(numbers + c);
			} else {
				if (!numbers.equals("")) {
					tokenList.add(numbers);
					numbers = new String("");
				}
				tokenList.add(String.valueOf(c));
			}
		}
		if (!numbers.equals("")) {
			tokenList.add(numbers);
		}

		Vector<String> formulaRPN = new Vector<String>();
		Stack<String> stack = new Stack<String>();
		for (int i = 0; i < tokenList.size(); i++) {
			char character = tokenList.get(i).charAt(0);
			if (isNumber(character)) {
				formulaRPN.add(tokenList.get(i));
			} else {
				if (character != '(' && character != ')') {
					// Operators of equal precedence are popped before the new one is pushed, so
					// every operator, including '^', is left-associative. For example, 2^3^2
					// evaluates as 64. '(' has precedence 0, so it is never popped here.
					while (stack.size() != 0
							&& getPrecedence(stack.peek().charAt(0)) >= getPrecedence(character)) {
						formulaRPN.add(stack.pop());
					}
					stack.push(String.valueOf(character));
				}
				if (character == '(') {
					stack.push("(");
				}
				// A ')' pops operators back to the matching '('. A ')' with no '(' drains the
				// stack. A '(' that is never closed stays until the final drain and only reaches
				// the RPN if present there.
				if (character == ')' && !stack.empty()) {
					while (stack.peek().charAt(0) != '(') {
						formulaRPN.add(stack.pop());
						if (stack.empty()) {
							break;
						}
					}
					if (!stack.empty() && stack.peek().charAt(0) == '(') {
						stack.pop();
					}
				}
			}
		}
		while (!stack.empty()) {
			formulaRPN.add(stack.pop());
		}

		logger.fine("ReversePolish Formula:\r\n\t");
		for (Iterator<String> iter = formulaRPN.iterator(); iter.hasNext();) {
			String element = iter.next();
			logger.fine(element + " ");
		}
		logger.fine("");
		double calculatedValue = compute(formulaRPN);
		logger.fine("calculatedValue after computation is = " + calculatedValue);
		
		long paddingScaleValue = 0;
		paddingScaleValue = formatAttr.getAttributeScale();
		logger.fine("paddingScaleValue after computation is = " + paddingScaleValue);
		// new BigDecimal(double) takes the exact binary value before rounding half-up to the
		// attribute scale. For example, 2.675 at scale 2 gives 2.67. A division by zero yields
		// Infinity or NaN, which this constructor rejects with NumberFormatException.
		BigDecimal bigDecimal = new BigDecimal(calculatedValue);
		bigDecimal = bigDecimal.setScale((int) paddingScaleValue, BigDecimal.ROUND_HALF_UP);	
		logger.fine("bigDecimal after computation is = " + bigDecimal);
		
		// The rounded result is stored twice: as a Double for later calculations and as the plain
		// string of the BigDecimal on the item value.
		formatAttrValueMap.put(formatAttr
				.getFormatAttrId(), new Double(
				bigDecimal.doubleValue()));
		cfa.setValue(String.valueOf(bigDecimal));

		return true;
	}

	private static boolean isNumber(char c) {
		if (('0' <= c && c <= '9') || c == '.') {
			return true;
		} else {
			return false;
		}
	}

	private static int getPrecedence(char c) {
		int pri = 0;
		if (c == '=')
			pri = 1;
		else if (c == '+' || c == '-')
			pri = 2;
		else if (c == '*' || c == '/')
			pri = 3;
		else if (c == '^')
			pri = 4;
		return pri;
	}

	private static double compute(Vector<String> formulaRPN) throws Exception {
		Stack<String> stack = new Stack<String>();
		for (int i = 0; i < formulaRPN.size(); i++) {
			String element = formulaRPN.get(i);
			if (isNumber(element.charAt(0))) {
				stack.push(element);
			} else {
				// The first pop is the right-hand operand, so the arguments are passed in swapped
				// order. For example, RPN "8 2 /" gives 8 / 2 = 4, not 0.25. A malformed formula
				// with too few operands makes pop throw EmptyStackException.
				String operand1 = stack.pop();
				String operand2 = stack.pop();
				double tempResult = calculationOperation(operand2,
						operand1, element);
				stack.push(Double.toString(tempResult));
			}
		}
		return Double.parseDouble(stack.pop());
	}

	private static double calculationOperation(String input1,
			String input2, String function) {
		double operand1 = 0;
		double operand2 = 0;
		double result = 0;

		if (input1.equals("e")) {
			operand1 = Math.E;
		} else if (input1.equals("pi")) {
			operand1 = Math.PI;
		} else {
			operand1 = Double.parseDouble(input1);
		}

		if (input2.equals("e")) {
			operand2 = Math.E;
		} else if (input2.equals("pi")) {
			operand2 = Math.PI;
		} else {
			operand2 = Double.parseDouble(input2);
		}

		logger.fine("\tCalculationOperation: " + operand1 + function + operand2);

		if (function.equals("+")) {
			result = operand1 + operand2;
		} else if (function.equals("-")) {
			result = operand1 - operand2;
		} else if (function.equals("*")) {
			result = operand1 * operand2;
		} else if (function.equals("/")) {
			result = operand1 / operand2;
		} else if (function.equals("^")) {
			result = Math.pow(operand1, operand2);
		}
		logger.fine(" = " + result);
		return result;
	}

	private BcodeSetDetail lookUpCodeSetDetailInHashMapXX(Long codeSetId,
			String ctrlAttrVal, Bsession bsession1, Session session)
			throws Exception {
		BcodeSetDetail csd = null;
		// During a job, only the job's shared map is consulted, and a miss returns null. Outside a
		// job, the profile facade is queried directly.
		if (validationHistoryVO != null) {
			HashMap<Long, HashMap<String, BcodeSetDetail>> map = ValidationJobSetting
					.getInstance().getCodeSetDetailLookupMap(
							validationHistoryVO.getBjob().getJobId());
			if (map != null) {
				HashMap<String, BcodeSetDetail> csdMap = map
						.get(codeSetId);
				if (csdMap != null) {
					csd = csdMap.get(ctrlAttrVal);
				}
			}
		} else {
			csd = ProfileFacade.getInstance().getCodeSetDetail(codeSetId,
					ctrlAttrVal, bsession1);
		}
		return csd;
	}

	private void putCodeSetDetailInHashMap(Long codeSetId,
			BcodeSetDetail csd) throws Exception {
		// put code set detail into the job's shared lookup map
		if (validationHistoryVO != null) {
			ValidationJobSetting.getInstance().addToCodeSetDetailLookupMap(
					validationHistoryVO.getBjob().getJobId(), codeSetId,
					csd);
		}
	}

	private void putDynAssocInHashMap(BdynAssoc dynAssoc, Bsession bsession1)
			throws Exception {
		// put dynAssoc into the job's shared lookup map

		if (validationHistoryVO != null) {
			BdynAssoc da = ValidationJobSetting.getInstance().getDynAssoc(
					validationHistoryVO.getBjob().getJobId(),
					dynAssoc.getDynAssocId());
			// Only the first fetch per job and association id is stored. Later calls reuse it
			// without hitting the facade.
			if (da == null) // avoid override the exists one
			{
				// retrieve dynamic association again with log
				logger.log(
						Level.INFO,
						"retrieve Dynamic Association begin.  "
								+ String.valueOf(System.currentTimeMillis()));
				da = ProfileFacade.getNewInstance().getDynAssocLimited(
						dynAssoc.getDynAssocId(), bsession1);
				logger
						.log(Level.INFO,
								"retrieve Dynamic Association end.  "
										+ String.valueOf(System
												.currentTimeMillis()));

				// put into hashmap
				ValidationJobSetting.getInstance().addDynAssoc(
						validationHistoryVO.getBjob().getJobId(), da);
			}
		}
	}

	private BcodeSetDetail lookUpCodeSetDetail(Long codeSetId,
			String ctrlAttrVal, Bsession bsession1, Session session)
			throws Exception {
		BcodeSetDetail detailObj = null;
		try {

			OrderedHashMap<String, BcodeSetDetail> codeSetDetailMap = ProfileFacade
					.getInstance().getCodeSetDetailMap(codeSetId, false,
							bsession1);

			if (codeSetDetailMap != null) {
				detailObj = codeSetDetailMap.get(ctrlAttrVal);
				// an entry with id -999 is treated as not found
				if (detailObj != null
						&& detailObj.getCodeSetDetailId().intValue() == -999) {
					detailObj = null;
				}
			}

		} catch (Exception ex) {
			logger.log(Level.INFO,
					"Failed lookUpCodeSetDetail codeSetId = " + codeSetId
							+ " ctrlAttrVal = " + ctrlAttrVal + " Error: "
							+ ex.getMessage());
		}
		return detailObj;
	}

	/**
	 * Returns true only when the control value is non-empty, the attribute has a code set, and the
	 * value is a detail of that set.
	 */
	private boolean validateDynCtrlData(BformatAttr ctrlAttr,
			CustomFormatAttrValue ctrlAttrValObj, Bsession bsession1,
			Session session) {
		// check control attributes in linked item, if the control code is valid
		
		if (ctrlAttrValObj == null)
			return false;

		String ctrlAttrVal = ctrlAttrValObj.getValue();
		if (ctrlAttrVal == null || ctrlAttrVal.equals(""))
				return false;

		BcodeSet codeSet = ctrlAttr.getBcodeSet();
		if (codeSet == null) {
			return false;
		}

		try {
			// check if the controlling data is a valid code set

			BcodeSetDetail detailObj = lookUpCodeSetDetail(codeSet
					.getCodeSetId(), ctrlAttrVal, bsession1, session);

			if (detailObj == null)
				return false;

			else
				return true;

		} catch (Exception ex) {
			logger.severe(ex);
		}

		return false;
	}


	private HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> getDynAssocAttrMapCodeSetSubSetMap(
			Long dynAssocId, String code, Bsession bsession1, Session session)
			throws Exception {
		HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>> returnMap = new HashMap<BdynAssocAttrMap, List<BdynCodeSetSubset>>();

		// The code is XML-escaped before comparison, so it matches codes stored in escaped form.
		// The job path compares ignoring case.
		code = XMLUtils.substituteXmlSpecialChars(code);
		BdynAssoc dynAssoc = null;
		BdynAssocAttrMap dynAssocAttrMap = null;
		// try to retrieve from lookup map
		if (validationHistoryVO != null) {
			dynAssoc = ValidationJobSetting.getInstance().getDynAssoc(
					validationHistoryVO.getBjob().getJobId(), dynAssocId);
			if (dynAssoc != null) {
				Set<BdynAssocAttrMap> dynAssocAttrMapSet = dynAssoc
						.getBdynAssocAttrMaps();
				Iterator<BdynAssocAttrMap> dynAssocAttrMapIterator = dynAssocAttrMapSet
						.iterator();
				while (dynAssocAttrMapIterator.hasNext()) {
					ArrayList<BdynCodeSetSubset> list = new ArrayList<BdynCodeSetSubset>();
					dynAssocAttrMap = dynAssocAttrMapIterator
							.next();

					if (dynAssocAttrMap.getCodeSetDetailCode() != null
							&& dynAssocAttrMap.getCodeSetDetailCode()
									.equalsIgnoreCase(code)) {
						// find it, use it
						returnMap.put(dynAssocAttrMap, list);
					}
				}

			}

		} else {
			returnMap = ProfileFacade.getInstance().getDynCodeSetSubset(
					dynAssocId, code, bsession1, session);
		}
		// An empty result is returned as null, so callers check for null rather than emptiness.
		if (returnMap.size() > 0) {
			return returnMap;
		}
		return null;
	}
	
	
	public void validateOnLinkedItems(CustomRepositoryItem itemData,
			Session session, boolean calledFromJob) throws Exception {
		if (itemData == null)
			return;
		
		setOverAllErrInd(itemData, session, calledFromJob);
		
		// Item status updates and cleanup of the temporary preference happen only outside jobs.
		// The job handles these itself.
		if (!calledFromJob)	{			
			
			updateItemStatus(itemData, true, session);
			removeTempUserPref();
		}

	}	

	
	/**
	 * Severity runs from 0 (no error) to 2 (worst). An item with its own error keeps that value,
	 * and linked items are consulted only when its own indicator is 0.
	 */
	private void setOverAllErrInd(CustomRepositoryItem itemData, Session session, boolean calledFromJob) throws Exception {
		// this method is used to set itemData's overall error indicator based on 
		// its error indicator and it's linked items info
		
		// if validationUserPref is null, use itemData's hasErrorInd as overall error indicator
		
		// if hasErrorInd is ok (0), then check linked items for error indicator, use the worst error
		// indicator as value
		
		if ( itemData.getHasErrorInd() != null && itemData.getHasErrorInd().intValue() == 0)	{	
			// The preference is loaded lazily and only outside jobs. With no preference, the
			// item's own indicator is used.
			if ( validationUserPref == null && !calledFromJob)	{
				validationUserPref = getUserPrefForValidation(session);						
			}

			if ( validationUserPref == null ) {
				 itemData.setOverallErrorInd(itemData.getHasErrorInd());
				 return;
			}

			CustomRepositoryItemList itemListObj = repDataFacade.getErrorIndFromLinkedItems(
					masterDetailObject, itemData, validationUserPref, false, bsession);
			
			// No linked items means the overall indicator is 0.
			if (itemListObj == null || itemListObj.getItems() == null || itemListObj.getItems().size() == 0 )	{
				itemData.setOverallErrorInd(new Long(0));
				return;
			}
			
			int maxSeverity =0;
			boolean done = false;
			for (Iterator<CustomRepositoryItem> iter = itemListObj.getItemsCustomRepostoryItemList().iterator() ; iter.hasNext() && ! done ;)	{
				CustomRepositoryItem errIndItem =  iter.next();
				// Linked items without an error map do not affect severity.
				if(errIndItem.getErrorItemMap() == null) continue;
				for ( Iterator<HashMap<Long, Long>> itemIter = errIndItem.getErrorItemMap().values().iterator() ; itemIter.hasNext() && ! done; ){	
					HashMap<Long, Long> errHash = itemIter.next();
					if (errHash != null) {
						for (Iterator<Long> errIter = errHash.values().iterator() ; errIter.hasNext() ; ) {
							Long errInd = errIter.next();
							if ( errInd != null )	{
								// 2 is the maximum, so scanning stops at the first 2. The break
								// ends the inner loop and done ends the outer ones.
								if ( errInd.intValue() == 2 )	{
									maxSeverity = 2;
									done = true;
									break;
								}   
								if ( errInd.intValue() > maxSeverity )	
									maxSeverity = errInd.intValue();
							}
						}
					}
				}
			}
			itemData.setOverallErrorInd(new Long(maxSeverity));
		}	else	{
			itemData.setOverallErrorInd(itemData.getHasErrorInd());
		}
	}
	
	/**
	 * Holds an error count and the worst severity. Both start at 0.
	 */
	private class ValidationResult	{
		
		private int errorCounter;
		private int errorSeverity;
		
		public ValidationResult()	{
			errorCounter=0;
			errorSeverity=0;
		}
		
		public ValidationResult(int errorCounter, int errorSeverity)	{
			this.errorCounter = errorCounter;
			this.errorSeverity = errorSeverity;
		}
		
		public int getErrorCounter()	{
			return errorCounter;
		}
		public void setErrorCounter(int value)	{
			errorCounter = value;
		}
		public int getErrorSeverity()	{
			return errorSeverity;
		}
		public void setErrorSeverity(int value)	{
			errorSeverity = value;
		}
		
		
	}	
}
