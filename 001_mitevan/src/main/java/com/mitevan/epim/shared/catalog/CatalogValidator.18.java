package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BformatAttrIndustry;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ValidationStopException;
import java.math.BigInteger;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Base for catalog validators. It holds the session and master-detail context per instance and the
 * date configuration statically.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {

	protected static EnvironmentManager env;
	protected static EPIMLogger logger;

	/** The bsession. */
	protected Bsession bsession;

	/** The master detail object. */
	protected MasterDetailObject masterDetailObject;

	/** The cur sys date. */
	private Date curSysDate = Calendar.getInstance().getTime();

	/** The Constant validDateFormats. */
	protected static final String validDateFormats;

	/** The Constant validTimestampFormats. */
	protected static final String validTimestampFormats;

	/** The auto correct. */
	protected boolean autoCorrect = false;

	/** The Constant TODAY. */
	private static final String TODAY;

	/** The this date time format. */
	protected FastDateFormat thisDateTimeFormat = null;

	/** The this date format. */
	protected FastDateFormat thisDateFormat = null;

	/** The logger df. */
	protected FastDateFormat loggerDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

	static {
		// This configuration is read once when the class loads and is shared by every validator
		// instance. Changed settings take effect only after a reload.
		env = EnvironmentManager.getInstance();
		logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
		validDateFormats = env.getConfig("epim.validation.date.formats", "MM/dd/yyyy");
		validTimestampFormats = env.getConfig("epim.validation.timestamp.formats", "MM/dd/yyyy HH:mm:ss");
		TODAY = env.getConfig("epim.keyword.today", "TODAY");
	}

	/**
	 * Holds -1 until set. Here it is only written into the timing log lines.
	 */
	private long batchIdSaved = -1;

	/**
	 * Converts one cell value to the type named by the attribute's data type, compared
	 * case-insensitively, so getDataType() must not be null. It returns the typed value, the TODAY
	 * keyword string, or null for blank input. Every failure first records the error through
	 * setError and then throws CatalogException, which carries only the session.
	 */
	private Object validateAttrData(long row, String val, BformatAttr formatAttrObj, CustomFormatAttrValue cfa,
			boolean checkTypeOnly, Long dynAssocId, String controlAttrValue, Connection conn,
			HashMap<String, CustomFormatAttrValue> missingMap) throws CatalogException, ValidationStopException {
		long startTime = 0L;
		startTime = System.currentTimeMillis();
		Object valueObject = null;
		Long basicRuleLevel = new Long(5L);

		// The date formats are built lazily on the first call and rebuilt if either one is still
		// null. The DATE, DATETIME and TIMESTAMP branches rely on them being set.
		if (thisDateFormat == null || thisDateTimeFormat == null) {
			long initializeDatetime = System.currentTimeMillis();
			initializeDateTimestamps();
			logTime("initializeDatetime", System.currentTimeMillis() - startTime);
			logger.info(MessageHelper.formatMessage("{0}: initializeDatetime for batch {1} and id {2} in {3}ms",
					loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
					formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - initializeDatetime)));
		}

		// Null and whitespace-only values are treated the same way and go to the required-value
		// check below. Non-blank values are not trimmed before parsing, except in the BOOLEAN
		// branch.
		if ((val != null) && (val.toString().trim().length() != 0)) {
			if (formatAttrObj.getDataType().equalsIgnoreCase("INTEGER")) {
				logger.log(Level.INFO, "\t\t Integer");
				try {
					String thousandSeperator = ",";
					// if different locale, then following can be read from
					// properties file
					String decimalSeprator = ".";
					StringBuffer errBuf = new StringBuffer();
					// The separator layout is checked before parsing, so malformed grouping
					// reports the integer error with the detail text appended to the log line.
					if (!validateThousandDecimalSeprator(val, thousandSeperator, decimalSeprator, errBuf)) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.integer", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime))
						+ " Detail error: " + errBuf.toString());
						throw new CatalogException(this.bsession);
					}
					// Integer rejects anything outside the int range or containing a fraction.
					// Both cases land in the NumberFormatException handler below.
					valueObject = new Integer(removeAnyCommas(val, thousandSeperator));

					// Without a code set, the parsed Integer is returned as is. With a code set,
					// validateCodeSet may replace it.
					if ((formatAttrObj.getBcodeSet() == null) || (formatAttrObj.getBcodeSet().getCodeSetId() == null)) {
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						return valueObject;
					}
					valueObject = validateCodeSet(row, formatAttrObj, val, basicRuleLevel, cfa, missingMap, dynAssocId,
							controlAttrValue, valueObject);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				} catch (NumberFormatException e) {
					// The raw value is parsed again as a long to tell overflow apart from bad
					// text. For example, "3000000000" fits a long but not an int, so it gets the
					// "too big" message, while "1.5" or "abc" fails both parses and gets the plain
					// integer message. The CatalogException thrown inside this try is not caught
					// by the inner catch, which only handles NumberFormatException.
					try {
						Long.valueOf(val);
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.integer.too.big", this.bsession),
								val), basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					} catch (NumberFormatException e1) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.integer", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					}

				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("DECIMAL")) {
				logger.log(Level.INFO, "\t\t Decimal");
				try {
					String thousandSeperator = ",";
					// if different locale, then following can be read from
					// properties file
					String decimalSeprator = ".";
					StringBuffer errBuf = new StringBuffer();
					if (!validateThousandDecimalSeprator(val, thousandSeperator, decimalSeprator, errBuf)) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.number", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime))
						+ " Detail Error: " + errBuf.toString());
						throw new CatalogException(this.bsession);
					}
					// The Double is parsed only so that non-numeric text raises
					// NumberFormatException and reaches the catch below. The value is always
					// overwritten by checkDecimalPrecision on the next line, so dropping this
					// parse would change which error non-numeric input gets.
					valueObject = new Double(removeAnyCommas(val, thousandSeperator));

					valueObject = checkDecimalPrecision(formatAttrObj, removeAnyCommas(val, thousandSeperator), cfa,
							row, missingMap);

					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				} catch (NumberFormatException e) {
					setError(row, formatAttrObj.getName(), cfa,
							MessageHelper.formatMessage(
									env.getMessageByLocale("catalog.validation.error.datatype.number", this.bsession), val),
							basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					throw new CatalogException(this.bsession);
				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("DATE")) {
				logger.log(Level.INFO, "\t\t Date");
				FastDateFormat dateFormat = thisDateFormat;
				// The configured TODAY keyword and the literal "sysdate" are both matched
				// case-insensitively. The method returns the TODAY string, not a Date. With
				// autoCorrect set, the cell is rewritten using curSysDate, which is captured once
				// when the object is built, so every row validated by one instance gets the same
				// instant.
				if ((val.equalsIgnoreCase(TODAY)) || (val.equalsIgnoreCase("sysdate"))) {
					if (autoCorrect) {
						cfa.setValue(dateFormat.format(this.curSysDate));
					}
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return TODAY;
				} else {
					try {
						// A DATE is accepted in either the configured date formats or the
						// configured timestamp formats. Any exception, not only a parse error, is
						// reported as a date error.
						valueObject = validateDate(validDateFormats, validTimestampFormats, val);

						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						return valueObject;
					} catch (Exception e) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.date", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					}
				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("DATETIME")) {
				FastDateFormat dateTimeFormat = thisDateTimeFormat;
				if ((val.equalsIgnoreCase(TODAY)) || (val.equalsIgnoreCase("sysdate"))) {
					if (autoCorrect) {
						cfa.setValue(dateTimeFormat.format(this.curSysDate));
					}
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return TODAY;
				} else {
					logger.log(Level.INFO, "\t\t dateTime");
					try {
						// Dashes are turned into slashes before parsing, so dash-separated input
						// is accepted by the same slash-based pattern. Only ParseException is
						// mapped to a timestamp error; any other exception propagates unrecorded.
						String testStr = val.toString().replace('-', '/');
						valueObject = dateTimeFormat.parse(testStr);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						return valueObject;
					} catch (ParseException e) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.timestamp", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					}

				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("TIMESTAMP")) {
				logger.log(Level.INFO, "\t\t TimeStamp");
				FastDateFormat dateTimeFormat = thisDateTimeFormat;
				if ((val.equalsIgnoreCase(TODAY)) || (val.equalsIgnoreCase("sysdate"))) {
					if (autoCorrect) {
						cfa.setValue(dateTimeFormat.format(this.curSysDate));
					}
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return TODAY;
				} else {
					try {
						// TIMESTAMP uses the configured timestamp formats, while DATETIME above
						// parses with thisDateTimeFormat only. The two types can therefore accept
						// different inputs.
						valueObject = validateTimestamp(validTimestampFormats, val);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						return valueObject;
					} catch (Exception e) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.timestamp", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					}
				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("BIGINT")) {
				logger.log(Level.INFO, "\t\t BigInt");
				try {
					String thousandSeperator = ",";
					// if different locale, then following can be read from
					// properties file
					String decimalSeprator = ".";
					StringBuffer errBuf = new StringBuffer();
					if (!validateThousandDecimalSeprator(val, thousandSeperator, decimalSeprator, errBuf)) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.integer", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime))
						+ " Detail Error: " + errBuf.toString());
						throw new CatalogException(this.bsession);
					}
					// BigInteger has no range limit, so only non-integer text, such as a fraction
					// or letters, reaches the catch.
					valueObject = new BigInteger(removeAnyCommas(val, thousandSeperator));

					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				} catch (NumberFormatException e) {
					setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.validation.error.datatype.integer", this.bsession), val),
							basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					throw new CatalogException(this.bsession);
				}
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("BOOLEAN")) {
				logger.log(Level.INFO, "\t\t Boolean");
				// The value is trimmed and upper-cased, so " yes " is accepted. TRUE/YES/1 map to
				// true and FALSE/NO/0 map to false. Anything else is an error.
				String booleanCheckString = val.toString().trim().toUpperCase();
				logger.info("booleanCheckString Value: " + booleanCheckString);
				if ((booleanCheckString.equalsIgnoreCase("TRUE")) || (booleanCheckString.equalsIgnoreCase("YES"))
						|| (booleanCheckString.equals("1"))) {
					valueObject = new Boolean(true);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				}
				if ((booleanCheckString.equalsIgnoreCase("FALSE")) || (booleanCheckString.equalsIgnoreCase("NO"))
						|| (booleanCheckString.equals("0"))) {
					valueObject = new Boolean(false);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				}
				setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
						env.getMessageByLocale("catalog.validation.error.datatype.boolean", this.bsession), val), basicRuleLevel,
						3, formatAttrObj.getFormatAttrId(), missingMap);
				logTime("validateAttrData", System.currentTimeMillis() - startTime);
				logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
						loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
						formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
				throw new CatalogException(this.bsession);
			} else if (formatAttrObj.getDataType().equalsIgnoreCase("CURRENCY")) {
				logger.log(Level.INFO, "\t\t Currency");
				try {
					String thousandSeperator = ",";
					// if different locale, then following can be read from
					// properties file
					String decimalSeprator = ".";
					StringBuffer errBuf = new StringBuffer();
					if (!validateThousandDecimalSeprator(val, thousandSeperator, decimalSeprator, errBuf)) {
						setError(row, formatAttrObj.getName(), cfa, MessageHelper.formatMessage(
								env.getMessageByLocale("catalog.validation.error.datatype.number", this.bsession), val),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime))
						+ " Detail Error: " + errBuf.toString());
						throw new CatalogException(this.bsession);
					}
					// CURRENCY follows the same rules as DECIMAL, including the throwaway Double
					// parse before the precision check.
					valueObject = new Double(removeAnyCommas(val, thousandSeperator));

					valueObject = checkDecimalPrecision(formatAttrObj, removeAnyCommas(val, thousandSeperator), cfa,
							row, missingMap);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					return valueObject;
				} catch (NumberFormatException e) {
					setError(row, formatAttrObj.getName(), cfa,
							MessageHelper.formatMessage(
									env.getMessageByLocale("catalog.validation.error.datatype.number", this.bsession), val),
							basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
					throw new CatalogException(this.bsession);
				}
			} else {
				logger.log(Level.INFO, "\t\t VARCHAR");
				// checkTypeOnly skips only the primary-key length, code-set and industry checks.
				// checkAttrSize below still runs for text values either way.
				if (!checkTypeOnly) {
					// The length check uses the cell's own value rather than val, so cfa must be
					// non-null here.
					boolean pkLengthOk = isPkLengthOk(formatAttrObj.getPkeySeqNum(), cfa.getValue());
					if (!pkLengthOk) {
						setError(row, formatAttrObj.getName(), cfa,
								env.getMessageByLocale("catalog.validation.error.prikey.value.too.big", this.bsession),
								basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
						logTime("validateAttrData", System.currentTimeMillis() - startTime);
						logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
								loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
								formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
						throw new CatalogException(this.bsession);
					}

					// Whatever validateCodeSet returns is replaced by checkAttrSize below. In this
					// branch only its recorded errors and thrown exceptions have an effect on the
					// outcome.
					if ((formatAttrObj.getBcodeSet() != null) && (formatAttrObj.getBcodeSet().getCodeSetId() != null)) {
						valueObject = validateCodeSet(row, formatAttrObj, val, basicRuleLevel, cfa, missingMap, dynAssocId,
								controlAttrValue, valueObject);
					} else {
						// The industry check applies only when the attribute has no code set and
						// its attribute id is the industry constant.
						if ((formatAttrObj.getBattr() != null)
								&& (formatAttrObj.getBattr().getAttrId().equals(EPIMConstants.ATTR_INDUSTRY))) {
							List<BformatAttrIndustry> industryList = this.masterDetailObject.getIndustryList();
							// A null industry list accepts any value and returns at once, skipping
							// checkAttrSize. An empty list rejects every value. Matching against
							// industry names is exact and case-sensitive.
							if (industryList != null) {
								Iterator<BformatAttrIndustry> iter = industryList.iterator();
								while (iter.hasNext()) {
									BformatAttrIndustry industryObj = iter.next();
									if ((industryObj != null) && (industryObj.getName() != null)
											&& (industryObj.getName().equals(val))) {
										valueObject = val.toString();
										logTime("validateAttrData", System.currentTimeMillis() - startTime);
										logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
												loggerDF.format(Calendar.getInstance().getTime()),
												String.valueOf(batchIdSaved), formatAttrObj.getName(),
												String.valueOf(System.currentTimeMillis() - startTime)));
										return valueObject;
									}
								}
								setError(row, formatAttrObj.getName(), cfa,
										MessageHelper.formatMessage(
												env.getMessageByLocale("catalog.validation.error.industry.invalidCode",
														this.bsession),
												val),
										basicRuleLevel, 3, formatAttrObj.getFormatAttrId(), missingMap);
								logTime("validateAttrData", System.currentTimeMillis() - startTime);
								logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
										loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
										formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
								throw new CatalogException(this.bsession);
							}
							valueObject = val.toString();
							logTime("validateAttrData", System.currentTimeMillis() - startTime);
							logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
									loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
									formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
							return valueObject;
						}

					}

				}
				valueObject = checkAttrSize(formatAttrObj, val, cfa, row, missingMap);
				logTime("validateAttrData", System.currentTimeMillis() - startTime);
				logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
						loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
						formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));
				return valueObject;
			}
		} else {
			// Blank input is an error only when nullInd is 1. A dynamic attribute (staticInd 0)
			// with a dynAssocId is exempt when it is not included for the given control attribute
			// value. Blank input that is not required falls through and returns null.
			if ((formatAttrObj.getNullInd() != null) && (formatAttrObj.getNullInd().intValue() == 1)) {
				boolean isError = true;
				if ((formatAttrObj.getStaticInd() != null) && (formatAttrObj.getStaticInd().intValue() == 0)
						&& (dynAssocId != null)) {
					boolean thisAttrIncluded = isDynamicAttrIncludedForControlAttr(dynAssocId, controlAttrValue, formatAttrObj,
							conn);
					if (!thisAttrIncluded) {
						isError = false;
					}
				}

				if (isError) {
					setError(row, formatAttrObj.getName(), cfa,
							env.getMessageByLocale("catalog.validation.error.data.required", this.bsession), basicRuleLevel, 3,
							formatAttrObj.getFormatAttrId(), missingMap);
					logTime("validateAttrData", System.currentTimeMillis() - startTime);
					logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
							loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved),
							formatAttrObj.getName(), String.valueOf(System.currentTimeMillis() - startTime)));

					throw new CatalogException(this.bsession);
				}
			}
		}
		logTime("validateAttrData", System.currentTimeMillis() - startTime);
		logger.info(MessageHelper.formatMessage("{0}: validateAttrData for batch {1} and id {2} in {3}ms",
				loggerDF.format(Calendar.getInstance().getTime()), String.valueOf(batchIdSaved), formatAttrObj.getName(),
				String.valueOf(System.currentTimeMillis() - startTime)));
		// Reached only for blank input that is not required, or that is exempt as a dynamic
		// attribute. valueObject is still null here.
		return valueObject;
	}

}
