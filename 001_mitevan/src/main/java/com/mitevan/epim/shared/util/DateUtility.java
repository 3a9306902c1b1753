package com.mitevan.epim.shared.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Provide utilities for date/time conversion and formatting
 */
public abstract class DateUtility {

	/**
	 * These formatters are shared by every caller; convertToInputDateFormat and
	 * convertToSpecifiedDateFormat switch their leniency off and back on around each parse.
	 */
	private final static SimpleDateFormat formatDate = new SimpleDateFormat(
			"yyyy-MM-dd");
	private final static SimpleDateFormat formatTime = new SimpleDateFormat(
			"HH:mm:ss.SSS");
	private final static SimpleDateFormat formatDateTime = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");
	private final static SimpleDateFormat formatDateTimeShort = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private final static SimpleDateFormat formatZulu = new SimpleDateFormat("Z");

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private static String inputDateFormat = envMgr.getConfig(
			"epim.input.date.format", "MM/dd/yyyy");
	private static String inputTimestampFormat = envMgr.getConfig(
			"epim.input.timestamp.format", "MM/dd/yyyy HH:mm:ss");
	private static String inputTimestampFormatCode = envMgr.getMessageByLocale(
			"epim.input.timestamp.format.code", null, "120");
	private static String inputDBTimestampFormat = envMgr.getMessageByLocale(
			"epim.input.dbtimestamp.format", null,
			"MM/dd/yyyy HH:mm:ss");

	private final static String validDateFormats = envMgr.getConfig(
			"epim.validation.date.formats", "MM/dd/yyyy");
	private final static String validTimestampFormats = envMgr.getConfig(
			"epim.validation.timestamp.formats", "MM/dd/yyyy HH:mm:ss");
	private static String validImportDateFormats = envMgr
			.getConfig("epim.import.date.formats");

	/**
	 * Static fields initialize in textual order, so these two lists must stay below the format
	 * strings they read; moved above, the tokenizers would receive null and class loading would
	 * fail.
	 */
	private final static ArrayList<String> validDateTimeFormatList = initDateTimeFormatList();
	private final static ArrayList<String> validImportDateFormatList = initImportDateFormatList();

	/**
	 * Initialize the list of valid date time formats. The list is constructed
	 * from the lists of valid date formats and valid timestamp formats plus
	 * hardcoded values in case both lists are empty for any reason.
	 * 
	 * @return ArrayList<String> This method returns a list of formats that are
	 *         treated as valid date and/or timestamp formats.
	 */
	private static ArrayList<String> initDateTimeFormatList() {

		String token = null;
		StringTokenizer st = null;
		ArrayList<String> myList = new ArrayList<String>();

		// Timestamp formats go in before date formats because a date-only pattern also parses the
		// leading date of a timestamp string and drops its time, and the lookup stops at the first
		// match.
		st = new StringTokenizer(validTimestampFormats, ",", false);
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (token != null && token.trim().length() > 0) {
				// Only blank tokens are skipped; the others are kept untrimmed, so a space after a
				// comma becomes part of the pattern. A pattern listed in both settings is added
				// twice and simply tried twice.
				myList.add(token);
			}
		}

		st = new StringTokenizer(validDateFormats, ",", false);
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (token != null && token.trim().length() > 0) {
				myList.add(token);
			}
		}

		// If both the valid timestamp and date format lists were empty,
		// hard code some reasonable values.
		if (myList.size() == 0) {
			myList.add("MM/dd/yyyy");
			myList.add("yyyy/MM/dd");
			myList.add("yyyyMMdd");
		}

		return myList;
	}

	/**
	 * Initialize the list of valid date formats allowed for import
	 * 
	 * @return ArrayList<String> This method returns a list of formats that are
	 *         treated as valid DATEONLY formats for import.
	 */
	private static ArrayList<String> initImportDateFormatList() {

		String token = null;
		StringTokenizer st = null;
		ArrayList<String> myList = new ArrayList<String>();

		// First check the import specific setting if there is one
		if (validImportDateFormats == null) {
			// If there is no import specific “epim.import.date.formats” then
			// the external date format is used
			validImportDateFormats = envMgr.getConfig("epim.external.date.format", "MM/dd/yyyy");
		}

		st = new StringTokenizer(validImportDateFormats, ",", false);
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (token != null && token.trim().length() > 0) {
				myList.add(token);
			}
		}

		st = new StringTokenizer(validDateFormats, ",", false);
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (token != null && token.trim().length() > 0) {
				myList.add(token);
			}
		}

		// If both the import and date format lists were empty,
		// hard code some reasonable values.
		if (myList.size() == 0) {
			myList.add("MM/dd/yyyy");
			myList.add("yyyy/MM/dd");
			myList.add("yyyyMMdd");
		}

		return myList;
	}

	/**
	 * Retrieve a datetime in the format required by the xs:datetime type
	 */
	public static synchronized String toXsDateTime(Timestamp timestamp) {
		if (timestamp != null) {
			String date = formatDate.format(timestamp);
			String time = formatTime.format(timestamp);
			String zulu = formatZulu.format(timestamp);
			// The "Z" pattern gives an offset such as "-0500"; a colon goes in after the sign and
			// hours, giving "-05:00".
			String utc = zulu.substring(0, 3) + ":" + zulu.substring(3);
			return date + "T" + time + utc;
		}
		return "";
	}

	/**
	 * Translate from xs:datetime to timestamp
	 */
	public static Timestamp fromXsDateTime(String xsDateTime)
			throws ParseException {
		if (xsDateTime != null && xsDateTime.length() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// Characters 0-9 are taken as the date, 10 as the separator, 11-22 as the time with
			// milliseconds, 23-25 as the offset sign and hours, 26 as the offset colon, and 27
			// onward as the offset minutes. These substrings run before the try block, so a
			// non-empty input shorter than 27 characters throws StringIndexOutOfBoundsException
			// instead of returning null.
			String dateTimePart = xsDateTime.substring(0, 10) + " "
					+ xsDateTime.substring(11, 23);
			// Drops the colon from the offset, so "-05:00" becomes "-0500".
			String zulu = xsDateTime.substring(23, 26) + xsDateTime.substring(27);
			try {
				sdf.setTimeZone(TimeZone.getTimeZone("GMT" + zulu));
				Date dateTime = sdf.parse(dateTimePart);
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dateTime);
				return new Timestamp(cal.getTimeInMillis());
			} catch (Exception pe) {
				// date is invalid for display.
				return null;
			}
		} else {
			return null;
		}
	}

	/*
	 * Translate from string with specific format to java.sql.Timestamp
	 */
	public static Timestamp fromXsDateTime(String xsDateTime, String format)
			throws ParseException {
		Timestamp timestamp = null;
		if (xsDateTime != null && xsDateTime.length() > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date dateTime = sdf.parse(xsDateTime);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(dateTime);
			timestamp = new Timestamp(cal.getTimeInMillis());
		}
		return timestamp;
	}

	/**
	 * @param prevTime
	 *            the time to start from
	 * @param intervalHour
	 *            the interval in hours
	 * @return java.sql. Timestamp which is the input prevTime incremented by
	 *         intervalHour until it is no longer in the past, or null when the
	 *         interval is not positive
	 * @throws Exception
	 *             - no checked exception for this implementation
	 */
	public static Timestamp getNextTime(Timestamp prevTime, Long intervalHour)
			throws Exception {
		// intervalHour is unboxed here and prevTime is dereferenced below, so neither may be null.
		if (intervalHour <= 0)
			return null;

		// Works on a copy, so the caller's prevTime is never changed. A prevTime that is already
		// now or later is returned with its value unchanged.
		Timestamp nextTime = new Timestamp(prevTime.getTime());
		long rightNow = new java.util.Date().getTime();
		while (nextTime.getTime() < rightNow) {
			// Each step adds intervalHour * 3,600,000 ms; an interval of 2 adds 7,200,000 ms per
			// step.
			nextTime.setTime(nextTime.getTime() + intervalHour * 3600L * 1000L);// in
																				// ms
		}
		return nextTime;
	}

	/**
	 * Adjust the system time of a java.util.Date such that it is forced to
	 * 23:59:59
	 */
	public static Date setTimeToEndOfDay(Date thedate) throws Exception {

		Date returnDate = null;

		if (thedate != null) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(thedate);
			cal.set(GregorianCalendar.HOUR_OF_DAY, 23);
			cal.set(GregorianCalendar.MINUTE, 59);
			cal.set(GregorianCalendar.SECOND, 59);
			// Milliseconds are not set, so those of the input are kept.
			returnDate = cal.getTime();
		}
		return returnDate;
	}

	/**
	 * Get the current date
	 * 
	 * @return String containing the current date in M-d-yyyy format. Always
	 *         dashes are used to separate month, day and year. InputDateFormat
	 *         is not used.
	 * @throws Exception thrown when failing to retrieve current date
	 */
	public static String getCurrentDate() throws Exception {
		String currentDate = "";

		// Get the current date and time in M-d-yyyy format
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1; // January returns 0, December
													// returns 11
		int day = cal.get(Calendar.DAY_OF_MONTH);

		// Neither month nor day is zero-padded; the seventh of March comes out as "3-7-" followed
		// by the year.
		currentDate = month + "-" + day + "-" + year;

		return currentDate;
	}

	/**
	 * Convert a java.util.Date to java.sql.Timestamp or return a new instance
	 * when a null is passed in
	 */
	public static Timestamp dateToTimestamp(Date dt) throws Exception {
		Timestamp ts;
		if (dt != null) {
			ts = new Timestamp(dt.getTime());
		} else {
			// A null input gives the current time, not null.
			ts = new Timestamp(getNow().getTime());
		}
		return ts;
	}

	/**
	 * routine to return the current date
	 *
	 * @return Date thedate The current date returned through getTime()
	 * @throws Exception thrown when getNow fails
	 */
	public static Date getNow() throws Exception {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		return cal.getTime();
	}

	/**
	 * routine to return the current input date format
	 *
	 * @return String The current input date format
	 */
	public static String getInputDateFormat() {
		return inputDateFormat;
	}

	/**
	 * routine to return the current input timestamp format
	 *
	 * @return String The current input timestamp format
	 */
	public static String getInputTimestampFormat() {
		return inputTimestampFormat;
	}

	/**
	 * routine to return the current input timestamp format code
	 *
	 * @return String The current input timestamp format code
	 */
	public static String getInputTimestampFormatCode() {
		return inputTimestampFormatCode;
	}

	/**
	 * Validate the month and day values entered as part of a date
	 * 
	 * @param month
	 *            String representing the month portion of a date
	 * @param day
	 *            String representing the day portion of a date
	 * @return boolean true if a valid date value, false otherwise
	 */
	private static boolean isValidDateValue(String month, String day)
			throws Exception {
		boolean isValid = true;

		int mon = 0;
		int dy = 0;

		try {
			mon = Integer.parseInt(month);
			dy = Integer.parseInt(day);

			// Only the month and day ranges are checked, with no year, so February 29 is accepted
			// for any year. "02"/"30" and "04"/"31" fail; a non-numeric part makes parseInt throw
			// and the result false.
			if (mon < 1 || mon > 12) {
				isValid = false;
			} else {
				if (dy < 1 || dy > 31) {
					isValid = false;
				} else {
					// If the month is Feb and day > 29 then the month/day
					// combination is not valid
					if (mon == 2 && dy > 29) {
						isValid = false;
					} else if ((mon == 4 || mon == 6 || mon == 9 || mon == 11)
							&& dy > 30) {
						// Months April, June, September and November cannot
						// accept a day > 30
						isValid = false;
					}
				}
			}
		} catch (Exception e) {
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Convert the date passed in to the date format in inputDBTimestampFormat
	 * which is used to store dates in the database
	 * 
	 * @param dateIn
	 *            Date instance to be formatted
	 * @return String containing the formatted date passed in
	 * @throws Exception thrown when failing to convert
	 */
	public static String convertToInputDateFormat(Date dateIn) throws Exception {
		String returnValue = null;
		returnValue = new SimpleDateFormat(inputDBTimestampFormat).format(dateIn);
		return returnValue;
	}

	/**
	 * Convert the date string passed in to the date format passed in.
	 * 
	 * @param dateIn
	 *            String representing the datetime to be formatted
	 * @param thisFormat
	 *            String representing the desired date format
	 * @return String containing the formatted date passed in
	 * @throws Exception thrown when the date is invalid or cannot be parsed
	 */
	public static synchronized String convertToSpecifiedDateFormat(String dateIn,
			String thisFormat) throws Exception {

		String returnValue = dateIn;

		// A dash at index 0 does not count, so such input goes to the slash branch.
		if ((dateIn != null) && (dateIn.length() > 0)
				&& (dateIn.indexOf("-") > 0)) {

			// A first dash after index 2 means the year comes first; in "YYYY-MM-DD" the dash is
			// at index 4.
			if (dateIn.indexOf("-") > 2) {
				//
				// Format should be YYYY-MM-DD
				//
				if ((dateIn.length() < 10)
						|| !isValidDateValue(dateIn.substring(5, 7),
								dateIn.substring(8, 10))) {
					Object[] vargs = { dateIn };
					throw new CatalogException("bean.item.ssb",
							"ssb.item.search.invalidDate", vargs, null);
				}

				if (dateIn.indexOf(":") > 0) {
					if (dateIn.indexOf(".") > 0) {
						formatDateTime.setLenient(false);
						returnValue = new SimpleDateFormat(thisFormat)
								.format(formatDateTime.parse(dateIn));
						formatDateTime.setLenient(true);
					} else {
						formatDateTime.setLenient(false);
						returnValue = new SimpleDateFormat(thisFormat)
								.format(formatDateTimeShort.parse(dateIn));
						formatDateTime.setLenient(true);
					}
				} else {
					formatDate.setLenient(false);
					returnValue = new SimpleDateFormat(thisFormat)
							.format(formatDate.parse(dateIn));
					formatDate.setLenient(true);
				}
			} else {
				//
				// Format is MM-DD-YYYY
				//
				// Ensure that valid month and day were entered
				if ((dateIn.length() < 10)
						|| !isValidDateValue(dateIn.substring(0, 2),
								dateIn.substring(3, 5))) {
					Object[] vargs = { dateIn };
					throw new CatalogException("bean.item.ssb",
							"ssb.item.search.invalidDate", vargs, null);
				}

				if (dateIn.indexOf(":") > 0) {
					// The configured slash pattern is reused for dashed input by swapping the
					// separator: "MM/dd/yyyy HH:mm:ss" becomes "MM-dd-yyyy HH:mm:ss".
					String anotherFmt = inputTimestampFormat.replaceAll(
							"/", "-");
					SimpleDateFormat sdf = new SimpleDateFormat(anotherFmt);
					returnValue = new SimpleDateFormat(thisFormat)
							.format(sdf.parse(dateIn));
				} else {
					String anotherFmt = inputDateFormat.replaceAll("/", "-");
					SimpleDateFormat sdf = new SimpleDateFormat(anotherFmt);
					returnValue = new SimpleDateFormat(thisFormat)
							.format(sdf.parse(dateIn));
				}
			}
		} else if ((dateIn != null) && (dateIn.length() > 0)) {

			// A slash after index 2 means year first. Input with no slash at all (indexOf returns
			// -1) is treated as MM/DD/YYYY.
			if (dateIn.indexOf("/") > 2) {
				//
				// Format is YYYY/MM/DD
				//
				// Ensure that valid month and day were entered
				if ((dateIn.length() < 10)
						|| !isValidDateValue(dateIn.substring(5, 7),
								dateIn.substring(8, 10))) {
					Object[] vargs = { dateIn };
					throw new CatalogException("bean.item.ssb",
							"ssb.item.search.invalidDate", vargs, null);
				}

				if (dateIn.indexOf(":") > 0) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					returnValue = new SimpleDateFormat(thisFormat)
							.format(sdf.parse(dateIn));
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy/MM/dd");
					returnValue = new SimpleDateFormat(thisFormat)
							.format(sdf.parse(dateIn));
				}
			} else {
				//
				// Format is MM/DD/YYYY
				//
				// Ensure that valid month and day were entered
				if ((dateIn.length() < 10)
						|| !isValidDateValue(dateIn.substring(0, 2),
								dateIn.substring(3, 5))) {
					Object[] vargs = { dateIn };
					throw new CatalogException("bean.item.ssb",
							"ssb.item.search.invalidDate", vargs, null);
				}

				if (dateIn.indexOf(":") > 0) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							inputTimestampFormat);
					returnValue = new SimpleDateFormat(thisFormat)
							.format(sdf.parse(dateIn));
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat(
							inputDateFormat);
					returnValue = new SimpleDateFormat(thisFormat)
							.format(sdf.parse(dateIn));
				}
			}

		}
		return returnValue;
	}

	/**
	 * Convert the date string passed in to the date format in
	 * inputDBTimestampFormat which is used to store dates in the database.
	 * Input may use dashes or slashes, with the year first or last, with or
	 * without a time part.
	 * 
	 * @param dateIn
	 *            String containing the formatted date passed in
	 * @return String containing the formatted date passed in in format
	 *         inputDBTimestampFormat
	 * @throws Exception thrown when the date is invalid or cannot be parsed
	 */
	public static synchronized String convertToInputDateFormat(String dateIn)
			throws Exception {

		String returnValue = dateIn;

		if ((dateIn != null) && (dateIn.length() > 0)
				&& (dateIn.indexOf("-") > 0)) {

			if (dateIn.indexOf("-") > 2) {

				//
				// Format should be YYYY-MM-DD
				//
				if ((dateIn.length() < 10)
						|| !isValidDateValue(dateIn.substring(5, 7),
								dateIn.substring(8, 10))) {
					Object[] vargs = { dateIn };
					throw new CatalogException("bean.item.ssb",
							"ssb.item.search.invalidDate", vargs, null);
				}

				if (dateIn.indexOf(":") > 0) {

					if (dateIn.indexOf(".") > 0) {

						// with fractional seconds
						formatDateTime.setLenient(false);
						returnValue = new SimpleDateFormat(
								inputDBTimestampFormat)
								.format(formatDateTime.parse(dateIn));
						formatDateTime.setLenient(true);

					} else {

						formatDateTime.setLenient(false);
						returnValue = new SimpleDateFormat(
								inputDBTimestampFormat)
								.format(formatDateTimeShort.parse(dateIn));
						formatDateTime.setLenient(true);
					}
				} else {

					// date only
					formatDate.setLenient(false);
					returnValue = new SimpleDateFormat(
							inputDBTimestampFormat).format(formatDate
							.parse(dateIn));
					formatDate.setLenient(true);
				}
			} else {
				//
				// Format is MM-DD-YYYY
				//
				// Ensure that valid month and day were entered
				if ((dateIn.length() < 10)
						|| !isValidDateValue(dateIn.substring(0, 2),
								dateIn.substring(3, 5))) {
					Object[] vargs = { dateIn };
					throw new CatalogException("bean.item.ssb",
							"ssb.item.search.invalidDate", vargs, null);
				}

				if (dateIn.indexOf(":") > 0) {

					String anotherFmt = inputTimestampFormat.replaceAll(
							"/", "-");
					SimpleDateFormat sdf = new SimpleDateFormat(anotherFmt);
					returnValue = new SimpleDateFormat(inputDBTimestampFormat)
							.format(sdf.parse(dateIn));

				} else {

					String anotherFmt = inputDateFormat.replaceAll("/", "-");
					SimpleDateFormat sdf = new SimpleDateFormat(anotherFmt);
					returnValue = new SimpleDateFormat(inputDBTimestampFormat)
							.format(sdf.parse(dateIn));

				}
			}
		} else if ((dateIn != null) && (dateIn.length() > 0)) {

			if (dateIn.indexOf("/") > 2) {
				//
				// Format is YYYY/MM/DD
				//
				// Ensure that valid month and day were entered
				if ((dateIn.length() < 10)
						|| !isValidDateValue(dateIn.substring(5, 7),
								dateIn.substring(8, 10))) {
					Object[] vargs = { dateIn };
					throw new CatalogException("bean.item.ssb",
							"ssb.item.search.invalidDate", vargs, null);
				}

				if (dateIn.indexOf(":") > 0) {

					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					returnValue = new SimpleDateFormat(
							inputDBTimestampFormat).format(sdf.parse(dateIn));
				} else {

					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy/MM/dd");
					returnValue = new SimpleDateFormat(
							inputDBTimestampFormat).format(sdf.parse(dateIn));
				}
			} else {
				//
				// Format is MM/DD/YYYY
				//
				// Ensure that valid month and day were entered
				if ((dateIn.length() < 10)
						|| !isValidDateValue(dateIn.substring(0, 2),
								dateIn.substring(3, 5))) {
					Object[] vargs = { dateIn };
					throw new CatalogException("bean.item.ssb",
							"ssb.item.search.invalidDate", vargs, null);
				}

				if (dateIn.indexOf(":") > 0) {

					int firstColon = dateIn.indexOf(":");
					// A single colon means the time has hours and minutes only. For "10:30" both
					// indexes are equal; for "10:30:15" the last colon lies after the first.
					int secondColon = dateIn.lastIndexOf(":");
					if (secondColon > firstColon) {
						// time with seconds
						SimpleDateFormat sdf = new SimpleDateFormat(
								inputTimestampFormat);
						returnValue = new SimpleDateFormat(
								inputDBTimestampFormat).format(sdf
								.parse(dateIn));
					} else {
						// time without seconds
						String tsFormatNoSeconds = inputTimestampFormat
								.substring(0, inputTimestampFormat.length()
										- 3);
						SimpleDateFormat sdf = new SimpleDateFormat(
								tsFormatNoSeconds);
						returnValue = new SimpleDateFormat(
								inputDBTimestampFormat).format(sdf
								.parse(dateIn));
					}
				} else {
					// date only
					SimpleDateFormat sdf = new SimpleDateFormat(
							inputDateFormat);
					returnValue = new SimpleDateFormat(
							inputDBTimestampFormat).format(sdf.parse(dateIn));
				}
			}

		}

		return returnValue;
	}

	/**
	 * routine to return the date value as a java.util.Date instance
	 *
	 * @param dateIn
	 *            String containing the formatted date passed in
	 * @return Date containing the date
	 * @throws Exception thrown when failing to getDateValue
	 */
	public static Date getDateValue(String dateIn) throws Exception {
		// pass it through convertToInputDateFormat() to normalize the
		// format before parsing
		String properDateValue = convertToInputDateFormat(dateIn);
		// The normalized string is in inputDBTimestampFormat but is parsed here with
		// inputTimestampFormat. Both default to "MM/dd/yyyy HH:mm:ss", and the two settings must
		// stay compatible for this parse to succeed.
		SimpleDateFormat formatDT = new SimpleDateFormat(inputTimestampFormat);
		return formatDT.parse(properDateValue);
	}

	/**
	 * This routine parses a date or datetime string for use in queries
	 * <p>
	 * if datetimeStr equals "today" or "sysdate", it return current date time
	 * <p>
	 * if datetimeStr has a time part, return datetime data
	 * <p>
	 * if datetimeStr has no time part, return date with time 00:00:00
	 *
	 * @param datetimeStr
	 *            String containing the formatted date passed in
	 * @return Date parsed with the input date format followed by HH:mm:ss
	 * @throws Exception thrown when failing to get time or date
	 */
	public static Date getDateTimeDataForQuery(String datetimeStr)
			throws Exception {
		Date dt = null;
		// datetimeStr must not be null.
		if (datetimeStr.equalsIgnoreCase("today")
				|| datetimeStr.equalsIgnoreCase("sysdate"))
			dt = new Date();
		else {
			// Trimmed input with no space is taken as date-only and padded to midnight to match
			// the input date format followed by " HH:mm:ss".
			if (!(datetimeStr.trim().indexOf(" ") != -1)) {
				datetimeStr += " 00:00:00";
			}
			Format formatter = new SimpleDateFormat(getInputDateFormat()
					+ " HH:mm:ss");
			dt = (Date) formatter.parseObject(datetimeStr);
		}
		return dt;
	}

	/**
	 * getter SimpleDateFormat for getFormatdate value
	 * <p>
	 */

	public static SimpleDateFormat getFormatdate() {

		// The config is read and a new formatter created on each call, so a returned instance may
		// be changed or used by one thread without affecting other callers.
		String dFormat = envMgr.getConfig("epim.external.date.format",
				"MM/dd/yyyy");
		return new SimpleDateFormat(dFormat);
	}

	/**
	 * getter SimpleDateFormat for getFormatdatetime value
	 * <p>
	 */

	public static SimpleDateFormat getFormatdatetime() {

		String dtFormat = envMgr.getConfig("epim.external.timestamp.format",
				"MM/dd/yyyy HH:mm:ss");
		return new SimpleDateFormat(dtFormat);
	}

	/**
	 *
	 * This routine will convert a datetime value from any of the supported
	 * formats into the format listed for "epim.external.timestamp.format" as
	 * designated in the config file. <br>
	 * <br>
	 * This routine will accept dates in any format supported by the database
	 * function dbo.epim_convert_timestamp_value.
	 *
	 *
	 * @param value
	 *            The string that will be converted into a datetime value.
	 * @param conn
	 *            A valid database connection.
	 *
	 * @return String This method returns the input date formatted in accordance
	 *         with the parameter "epim.external.timestamp.format", or the input
	 *         unchanged when it cannot be converted.
	 */

	public static String convertStringToValidDateTime(String value,
			Connection conn) throws Exception {

		String retValue = value;
		CallableStatement cs = null;

		// The "[clear]" and "{clear}" markers are returned unchanged, in any letter case, as are
		// null and blank values.
		if (value != null && value.trim().length() > 0
				&& !value.equalsIgnoreCase("[clear]")
				&& !value.equalsIgnoreCase("{clear}")) {
			try {

				// The connection belongs to the caller and stays open; only the statement is
				// closed, in the finally block.
				cs = conn
						.prepareCall("{?=call dbo.epim_convert_timestamp_value(?)}");
				// Parameter 1 is the function's return value and parameter 2 its input.
				cs.registerOutParameter(1, java.sql.Types.TIMESTAMP);
				cs.setString(2, value);
				cs.execute();

				Timestamp ts = (Timestamp) cs.getObject(1);
				SimpleDateFormat sdf = getFormatdatetime();

				// Any failure, including a database error, leaves retValue as the original input.
				retValue = sdf.format(ts);
			} catch (Exception e) {
				// catch all errors because value may not
				// be a valid date
			} finally {
				if (cs != null) {
					cs.close();
				}
			}
		}

		return retValue;
	}

	/**
	 *
	 * This routine will convert a date-only value from any of the valid import
	 * formats into the format listed for "epim.external.date.format" as
	 * designated in the config file.
	 *
	 *
	 * @param value
	 *            The string that will be converted into a date value.
	 * @param conn
	 *            the database connection
	 *
	 * @return String This method returns the input date-only formatted in
	 *         accordance with the parameter "epim.external.date.format", or the
	 *         input unchanged when it cannot be converted.
	 */

	public static String convertStringToValidDate(String value, Connection conn)
			throws Exception {

		String retValue = value;
		CallableStatement cs = null;

		if (value != null && value.trim().length() > 0
				&& !value.equalsIgnoreCase("[clear]")
				&& !value.equalsIgnoreCase("{clear}")) {
			try {

				Date dt = stringToDateFromValidImportFormatsInConfig(value);
				SimpleDateFormat sdf = getFormatdate();

				// When no import format matches, dt is null, format throws, and the catch returns
				// the input unchanged.
				retValue = sdf.format(dt);
			} catch (Exception e) {
				// catch all errors because value may not
				// be a valid date
			} finally {
				if (cs != null) {
					cs.close();
				}
			}
		}

		return retValue;
	}

	/**
	 * Parse the string input passed in using the date/timestamp formats defined
	 * in the configuration. Used to check if search criteria input passed is a
	 * valid date for use in queries.
	 *
	 * @param input The String instance to check for validity
	 * @return Date returns the parsed date, or null if no format matches
	 */
	public static Date stringToDateFromValidFormatsInConfig(String input) {

		Date valueObject = null;
		String inputDateFormat = null;
		SimpleDateFormat dateFmt = null;
		boolean valid = false;

		// Null or blank input returns null without trying any format.
		if (input == null || (input != null && input.trim().length() == 0)) {
			return valueObject;
		}

		Iterator<String> iter = DateUtility.validDateTimeFormatList.iterator();
		while (!valid && iter.hasNext()) {
			inputDateFormat = iter.next();
			dateFmt = new SimpleDateFormat(inputDateFormat);
			// Non-lenient parsing rejects values such as month 13 or day 32 instead of rolling
			// them into the next month.
			dateFmt.setLenient(false);

			try {

				valueObject = dateFmt.parse(input);

				// validate that the year is within the valid range defined by
				// the DB (1753 <= year <= 9999)
				String yearFmt = constructYearFormat(inputDateFormat);

				// The year check applies only to patterns with exactly four 'y' characters;
				// "MM/dd/yy" is accepted for any year.
				if (validatedYearRange(valueObject, yearFmt)) {
					// the date format and the actual date value of the input
					// string are valid
					valid = true;
				}
			} catch (Exception e) {
			}
		}

		return valid ? valueObject : null;
	}

	/**
	 * Parse the string input passed in using the import date formats
	 * (epim.import.date.formats) and the valid date formats from the
	 * configuration.
	 *
	 * @param input The String instance to check for validity
	 * @return Date returns the parsed date, or null if no format matches
	 */
	public static Date stringToDateFromValidImportFormatsInConfig(String input) {

		Date valueObject = null;
		String inputDateFormat = null;
		SimpleDateFormat dateFmt = null;
		boolean valid = false;

		if (input == null || (input != null && input.trim().length() == 0)) {
			return valueObject;
		}

		Iterator<String> iter = DateUtility.validImportDateFormatList.iterator();
		while (!valid && iter.hasNext()) {
			inputDateFormat = iter.next();
			dateFmt = new SimpleDateFormat(inputDateFormat);
			dateFmt.setLenient(false);

			try {

				// The same non-lenient, first-match loop as above, over the import list.
				valueObject = dateFmt.parse(input);

				// validate that the year is within the valid range defined by
				// the DB (1753 <= year <= 9999)
				String yearFmt = constructYearFormat(inputDateFormat);

				if (validatedYearRange(valueObject, yearFmt)) {
					// the date format and the actual date value of the input
					// string are valid
					valid = true;
				}
			} catch (Exception e) {
			}
		}

		return valid ? valueObject : null;
	}

	/**
	 * Produce an 'yyyy' string based on the number of 'y' characters present in
	 * the inputDateFormat. If there are less than 4 'y' characters, the format
	 * generated will be shorter than 'yyyy'.
	 */
	private static String constructYearFormat(String input) throws Exception {
		String yearFmt = "";
		char yearChar = 'y';

		if (input != null && input.length() > 0) {

			for (int i = 0; i < input.length(); i++) {

				// Every 'y' is counted, including any inside quoted literal text. "yyyyMMdd" gives
				// "yyyy" and "MM/dd/yy" gives "yy".
				if (input.charAt(i) == yearChar) {
					yearFmt += yearChar;
				}
			}

			return yearFmt;
		} else {
			return yearFmt;
		}
	}

	/**
	 * Validate that the year portion of the date value parsed from the input
	 * passed in falls within the valid range defined by the DB
	 * (1753 <= year <= 9999)
	 *
	 */
	private static boolean validatedYearRange(Date date, String yearFmt) {
		boolean valid = true;
		// A format with any other number of 'y' characters always passes.
		if (yearFmt != null && yearFmt.length() == 4) {
			// validation is only done for the 4 digit year format
			SimpleDateFormat sdf = new SimpleDateFormat(yearFmt);
			Long yearStr = new Long(sdf.format(date));

			if ((yearStr < 1753) || (yearStr > 9999)) {
				valid = false;
			}
		} else {
			// not using the 4 digit year format, so no validation is done
		}

		return valid;
	}

	/**
	 * Formats a millisecond time into a string
	 * 
	 * @param mstime The millisecond time to be formatted
	 * @return String containing formatted millisecond time
	 */
	public static String printTime(long mstime) {
		String result = "";

		// 3,723,004 ms gives 1 hour, 2 min, 3 sec and 4 ms. Integer division truncates toward
		// zero, so a negative input gives negative parts.
		long hours = mstime / 3600000;
		long min = mstime / 60000 - (hours * 60);
		long sec = mstime / 1000 - (hours * 3600) - (min * 60);
		long ms = mstime - (hours * 3600000) - (min * 60000) - (sec * 1000);
		result = hours + " hours, " + min + " min, " + sec + " sec, " + ms
				+ " ms - (" + mstime + "ms)";

		return result;
	}

	/**
	 * Formats a millisecond time into a string in hrs:min:sec format
	 * 
	 * @param mstime The millisecond time to be formatted
	 * @return String containing the formatted millisecond time in hrs:min:sec
	 *         format
	 */
	public static String printTimeFormat(long mstime) {
		String result = "";

		long hours = mstime / 3600000;
		long min = mstime / 60000 - (hours * 60);
		long sec = mstime / 1000 - (hours * 3600) - (min * 60);

		// No zero-padding: 3,723,004 ms prints "1:2:3".
		result = hours + ":" + min + ":" + sec;

		return result;
	}

	/**
	 * Convert the input object into a java.util.Date instance
	 * 
	 * @param obj Object that will be converted if it is not null
	 * @return Date instance representing the object passed in
	 */
	public static Date convertDate(Object obj) {
		return convertDate(obj, null);
	}

	/**
	 * Convert the input object into a java.util.Date instance that conforms to
	 * the pattern passed in
	 * 
	 * @param obj Object that will be converted if it is not null
	 * @param pattern String representing the input format of the object passed
	 *            in
	 * @return Date instance representing the object passed in
	 */
	public static Date convertDate(Object obj, String pattern) {

		Date fdate = null;

		if (obj == null) {
			return fdate;
		}

		if (pattern == null || pattern.equals("")) {
			pattern = null;
		}
		if (pattern != null) {
			// A 'T' at index 10 marks an ISO-style pattern such as "yyyy-MM-ddTHH:mm:ss". Every
			// 'T' in the pattern is replaced with a space, not just that one.
			if (pattern.length() > 10 && pattern.charAt(10) == 'T') {
				pattern = StringUtils.replace(pattern, "T", " ");
			}
		}

		if (obj instanceof Date) {
			fdate = (Date) obj;
		} else if (obj instanceof java.sql.Date) {
			fdate = (java.sql.Date) obj;
		} else {
			String dateString = null;
			if (obj != null) {
				dateString = obj.toString();
			}

			if (dateString != null && dateString.length() > 0) {

				SimpleDateFormat formatter = new SimpleDateFormat();
				boolean found = false;

				if (pattern != null) {
					try {
						formatter.applyPattern(pattern);
						fdate = formatter.parse(dateString);
						found = true;
					} catch (ParseException pe) {
						found = false;
					}
				}

				// Fallback when there is no pattern or the given pattern fails. A separator at
				// index 4 selects the year-first list. The formatter is lenient by default, and
				// the first pattern that parses wins.
				if (!found) {

					String formats[] = null;
					if ((dateString.indexOf("-", 0) == 4)
							|| (dateString.indexOf("/", 0) == 4)
							|| (dateString.indexOf(".", 0) == 4)) {

						formats = new String[] { "yyyy/MM/dd", "yyyy-MM-dd",
								"yyyy.MM.dd" };

					} else {

						formats = new String[] { "MM/dd/yy", "MM-dd-yy",
								"MM.dd.yy", "MM/dd/yyyy", "MM-dd-yyyy",
								"MM.dd.yyyy" };

					}
					for (int i = 0; i < formats.length; i++) {
						try {
							formatter.applyPattern(formats[i]);
							fdate = formatter.parse(dateString);
							break;
						} catch (ParseException pe) {
							fdate = null;
						}
					}
				}
			}
		}

		return fdate;
	}

	/**
	 * Convert a datetime object into a java.util.Date instance
	 * 
	 * @param obj object instance which will be converted to a java.util.Date
	 *            instance
	 * @return Date java.util.Date instance representing the object
	 */
	public static Date convertDateTime(Object obj) {
		return convertDateTime(obj, null);
	}

	/**
	 * Convert a datetime object into a java.util.Date instance which adheres to
	 * the given pattern
	 * 
	 * @param obj Object that is converted to a java.util.Date if it is not null
	 * @param pattern String representing the pattern (format) of the object
	 *            passed in
	 * @return Date java.util.Date instance representing the object
	 */
	public static Date convertDateTime(Object obj, String pattern) {

		Date fdate = null;

		if (obj == null) {
			return fdate;
		}

		// Patterns shorter than 18 characters are ignored; "MM/dd/yyyy" (10) falls back to the
		// built-in lists. The length check also ensures that charAt(10) below is in range.
		if (pattern == null || pattern.length() < 18) {
			pattern = null;
		}

		if (pattern != null) {
			if (pattern.charAt(10) == 'T') {
				pattern = StringUtils.replace(pattern, "T", " ");
			}
		}

		if (obj instanceof Date) {
			fdate = (Date) obj;
		} else if (obj instanceof java.sql.Date) {
			fdate = (java.sql.Date) obj;
		} else {
			String dateString = null;
			if (obj != null) {
				dateString = obj.toString();
			}

			if (dateString != null && dateString.length() > 0) {

				SimpleDateFormat formatter = new SimpleDateFormat();
				boolean found = false;

				if (pattern != null) {
					try {
						formatter.applyPattern(pattern);
						fdate = formatter.parse(dateString);
						found = true;
					} catch (ParseException pe) {
						found = false;
					}
				}

				if (!found) {

					String formats[] = null;
					if ((dateString.indexOf("-", 0) == 4)
							|| (dateString.indexOf("/", 0) == 4)
							|| (dateString.indexOf(".", 0) == 4)) {

						// Longer patterns come first because parse accepts a matching prefix;
						// "yyyy/MM/dd" tried first would match a timestamp and drop its time.
						formats = new String[] { "yyyy/MM/dd HH:mm:ss a",
								"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd",
								"yyyy-MM-dd HH:mm:ss a", "yyyy-MM-dd HH:mm:ss",
								"yyyy-MM-dd", "yyyy.MM.dd HH:mm:ss a",
								"yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd" };

					} else {

						formats = new String[] { "MM/dd/yyyy HH:mm:ss a",
								"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy",
								"MM-dd-yyyy HH:mm:ss a", "MM-dd-yyyy HH:mm:ss",
								"MM-dd-yyyy", "MM.dd.yyyy HH:mm:ss a",
								"MM.dd.yyyy HH:mm:ss", "MM.dd.yyyy",
								"MM/dd/yy HH:mm:ss a", "MM/dd/yy HH:mm:ss",
								"MM/dd/yy", "MM-dd-yy HH:mm:ss a",
								"MM-dd-yy HH:mm:ss", "MM-dd-yy",
								"MM.dd.yy HH:mm:ss a", "MM.dd.yy HH:mm:ss",
								"MM.dd.yy" };

					}
					for (int i = 0; i < formats.length; i++) {
						try {
							formatter.applyPattern(formats[i]);
							fdate = formatter.parse(dateString);
							break;
						} catch (ParseException pe) {
							fdate = null;
						}
					}
				}
			}
		}

		return fdate;
	}

}
