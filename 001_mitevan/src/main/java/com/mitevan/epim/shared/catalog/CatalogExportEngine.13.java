package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BdesignElement;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BstyleMap;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class CatalogExportEngine {

	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	/**
	 * This is the platform line separator, so it is "\n" on Unix and "\r\n" on Windows.
	 */
	protected static final String CRLF = System.getProperty("line.separator");

	protected Bsession bsession;

	/* Write file parameters */
	protected static final String fieldSeparator = getSpecialChar(env.getConfig("export.fieldSeparator", ","));
	/**
	 * Both separators are read from configuration once, when the class loads. A changed setting
	 * only takes effect after a restart.
	 */
	protected static final String rowDelimeter = getSpecialChar(env.getConfig("export.rowDelimeter", CRLF));

	/**
	 * Gets the value stored in the item data for the given attribute key,
	 * converted according to the given data type.
	 *
	 * @param attrKey
	 * @param itemData
	 * @param dataType
	 * @param prefix
	 * @param languageExt
	 * @return Data value or null if there is no value for the attribute.
	 */
	public static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData, String dataType, String prefix, String languageExt) throws Exception {
		Object retVal = null;
		if (attrKey != null) {
			if (prefix == null) {
				prefix = "";
			}

			// The lookup key is prefix + "F_" + attrKey, plus "_" + languageExt when a language is
			// given. For example, prefix "P", attrKey 42 and languageExt "fr" give "PF_42_fr".
			// With a null prefix and no language the key is just "F_42".
			String key = prefix + "F_" + String.valueOf(attrKey);
			if (languageExt != null && languageExt.length() > 0) {
				key += "_" + languageExt;
			}
			// A missing key and a key mapped to null both give null.
			if (itemData.getItemMap().containsKey(key)) {
				CustomFormatAttrValue valObj = (CustomFormatAttrValue) itemData.getItemMap().get(key);

				if (valObj != null) {
					if (dataType == null) {
						retVal = valObj.getValue();
					} else {
						// With a data type given, an empty or whitespace-only value becomes null.
						// With a null data type the raw value is returned, even when it is blank.
						if ((valObj.getValue() == null) || (valObj.getValue().trim().length() == 0)) {
							retVal = null;
						} else if (dataType.toUpperCase().indexOf("CHAR") >= 0) {
							retVal = valObj.getValue();
						} else if (dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
							retVal = DateUtility.getDateValue(valObj.getValue());
						} else if (dataType.equalsIgnoreCase("INTEGER")) {
							// The text is not trimmed first, so " 5" or "5.0" throws
							// NumberFormatException to the caller. BIGINT and DECIMAL parsing
							// behave the same way.
							retVal = new Integer(valObj.getValue());
						} else if (dataType.equalsIgnoreCase("BOOLEAN")) {
							// Any text other than "true" in some case, including "yes" or "1",
							// gives false.
							retVal = new Boolean(valObj.getValue());
						} else if (dataType.equalsIgnoreCase("BIGINT")) {
							retVal = new BigInteger(valObj.getValue());
						} else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY")) {
							retVal = new Double(valObj.getValue());
						}
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Gets the raw value stored in the item data for the given attribute key.
	 *
	 * @param attrKey
	 * @param itemData
	 * @return Data value or null if there is no value for the attribute.
	 */
	public static Object getItemDataVal(Long attrKey, HashMap<String, CustomFormatAttrValue> itemData) throws Exception {
		Object retVal = null;
		if (attrKey != null) {
			// This overload applies no prefix, no language suffix and no type conversion. Blank
			// values come back unchanged.
			String key = "F_" + String.valueOf(attrKey);
			if (itemData.containsKey(key)) {
				CustomFormatAttrValue valObj = itemData.get(key);
				if (valObj != null) {
					retVal = valObj.getValue();
				}
			}
		}
		return retVal;
	}

	/**
	 * The opening bracket is written only once per file. A second call with mainWriterAlreadyDone
	 * true must not start another array.
	 */
	protected void exportHeaderJSON(PrintWriter exportFileWriter1, boolean mainWriterAlreadyDone) throws Exception {
		StringBuffer sb = new StringBuffer();

		/* Export header if does not exist */
		if (!mainWriterAlreadyDone) {
			sb.append("[");
			sb.append(rowDelimeter);
			writeExportFile(sb.toString(), exportFileWriter1);
			flushExportFile(exportFileWriter1);
		}
	}

	/**
	 * This opens Repository and Items. exportXmlFooter must run afterwards to close them, or the
	 * file is not well-formed XML.
	 */
	protected void exportXmlHeader(PrintWriter exportXMLFileWriter, String repoName) throws CatalogException {
		// Timestamps are written in GMT as MM/dd/yyyy HH:mm:ss, whatever the server's time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		String currentTime = StringUtils.formatDate(calendar.getTime(), "MM/dd/yyyy HH:mm:ss");
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append(CRLF);

		sb.append("<!--" + env.getMessageByLocale("product.version", this.bsession) + "-->");
		sb.append(CRLF);
		sb.append("<Repository>");
		sb.append(CRLF);
		sb.append("<Header>");
		sb.append(CRLF);
		sb.append(XMLUtils.formatElement("creationDateTime", currentTime));
		sb.append(XMLUtils.formatElement("RepositoryName", repoName));

		sb.append("</Header>");
		sb.append(CRLF);
		sb.append("<Items>");
		sb.append(CRLF);

		writeExportFile(sb.toString(), exportXMLFileWriter);
		flushExportFile(exportXMLFileWriter);
	}

	/**
	 * This closes the elements opened by exportXmlHeader, in reverse order.
	 */
	protected void exportXmlFooter(PrintWriter exportXMLFileWriter) throws CatalogException {
		StringBuffer sb = new StringBuffer();

		sb.append("</Items>");
		sb.append(CRLF);
		sb.append("</Repository>");
		sb.append(CRLF);

		writeExportFile(sb.toString(), exportXMLFileWriter);
		flushExportFile(exportXMLFileWriter);
	}

	protected void exportJSONFooter(PrintWriter exportJSONFileWriter) throws CatalogException {
		StringBuffer sb = new StringBuffer();

		// The delimiter before "]" ends the last record's line, so the closing bracket stands on
		// its own line.
		sb.append(rowDelimeter + "]");
		sb.append(rowDelimeter);

		writeExportFile(sb.toString(), exportJSONFileWriter);
		flushExportFile(exportJSONFileWriter);
	}

	/**Export Style Map Method
	 *
	 * @param styleMap
	 * @param exportInfoXmlString
	 * @param bsession
	 */
	public boolean exportStyleMap(BstyleMap styleMap, String exportInfoXmlString, Bsession bsession) throws CatalogException {
		boolean result = true;
		WritableWorkbook curExportExcelFileWriter = null;

		if (styleMap == null) {
			logger.severe("no style map provided.");
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap.noStyleMap", new Object[]{}, bsession);
		}

		// The export info must parse into a non-empty map. Otherwise nothing is written and a
		// CatalogException is thrown.
		HashMap<String, String> exportInfoMap = convertExportInfoFromXMLStringToHashMap(exportInfoXmlString);
		if ((exportInfoMap == null) || (exportInfoMap.size() <= 0)) {
			logger.severe("No exportInfoXmlString provided.");
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap.noExportInfoXmlString", new Object[]{}, bsession);
		}

		try {
			// If the export info has no file type, the equalsIgnoreCase call below throws inside
			// the try. The caller then sees a CatalogException, not the raw exception.
			String fileType = exportInfoMap.get(EPIMConstants.FILE_TYPES);
			String fileName = exportInfoMap.get(EPIMConstants.FILE_Name);

			PrintWriter exportWriter = null;

			// Any file type other than CSV or XML, including an unknown or misspelled one, goes to
			// the Excel branch.
			if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV) || fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XML)) {
				exportWriter = createExportWriter(env.getConfig("export.output.path"), fileName, fileType);

				if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV)) {
					doExportStyleMapToCsvFile(exportWriter, styleMap);
					// The writer is closed as soon as its single document is written. The method
					// returns here, so the Excel path below is skipped.
					exportWriter.close();
					exportWriter = null;
					return true;
				} else {
					doExportStyleMapToXmlFile(exportWriter, styleMap);
					exportWriter.close();
					exportWriter = null;
					return true;
				}

			} else {
				// Excel Type
				curExportExcelFileWriter = createExcelExportWriter(env.getConfig("export.output.path"), fileName, fileType);
				doExportStyleMapToExcelFile(curExportExcelFileWriter, styleMap, bsession);
				// The workbook content reaches the file only on write(), so write() must run
				// before close().
				curExportExcelFileWriter.write();
				curExportExcelFileWriter.close();
				curExportExcelFileWriter = null;
			}
		} catch (Exception ex) {
			result = false;
			logger.severe(ex.getMessage());
			logger.severe(ex);
			// Any failure while writing is rethrown as a CatalogException carrying the style map
			// name and the original message.
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap", new Object[]{styleMap.getName(), ex.getMessage()}, bsession);
		}

		return result;
	}

	/**Export Syndication Template Mappings
	 *
	 * @param syndTemp
	 * @param exportInfoXmlString
	 * @param bsession
	 */
	public boolean exportSyndicationTemplateMappings(BpubContext syndTemp, String exportInfoXmlString, Bsession bsession) throws CatalogException {
		boolean result = true;
		WritableWorkbook curExportExcelFileWriter = null;

		if (syndTemp == null) {
			logger.severe("no Syndication Tempalteprovided.");
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap.noPubContext", new Object[]{}, bsession);
		}

		HashMap<String, String> exportInfoMap = convertExportInfoFromXMLStringToHashMap(exportInfoXmlString);
		if ((exportInfoMap == null) || (exportInfoMap.size() <= 0)) {
			logger.severe("No exportInfoXmlString provided.");
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap.noExportInfoXmlString", new Object[]{}, bsession);
		}

		try {
			String fileType = exportInfoMap.get(EPIMConstants.FILE_TYPES);
			String fileName = exportInfoMap.get(EPIMConstants.FILE_Name);

			PrintWriter exportWriter = null;
			// The publish engine is built once before branching and shared by all three output
			// formats.
			CatalogPublishEngine pubEngine = new CatalogPublishEngine(syndTemp, bsession);

			if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV) || fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XML)) {

				exportWriter = createExportWriter(env.getConfig("export.output.path"), fileName, fileType);

				if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV)) {

					doExportSyndicationTemplateMappingsToCsvFile(exportWriter, syndTemp, pubEngine);
					exportWriter.close();
					exportWriter = null;
					return true;
				} else {
					doExportSyndicationTemplateMappingsToXmlFile(exportWriter, syndTemp, pubEngine);
					exportWriter.close();
					exportWriter = null;
					return true;
				}
			} else {
				// Excel Type
				curExportExcelFileWriter = createExcelExportWriter(env.getConfig("export.output.path"), fileName, fileType);
				doExportSyndicationTemplateMappingsToExcelFile(curExportExcelFileWriter, syndTemp, pubEngine, bsession);
				curExportExcelFileWriter.write();
				curExportExcelFileWriter.close();
				curExportExcelFileWriter = null;
			}
		} catch (Exception ex) {
			result = false;
			logger.severe(ex.getMessage());
			logger.severe(ex);
			// Failures are reported under the same message key as the style map export, with the
			// template name as the first argument.
			throw new CatalogException("catalog.export", "catalog.error.export.styleMap", new Object[]{syndTemp.getName(), ex.getMessage()}, bsession);
		}

		return result;
	}

	/**Do Export Style Map to Excel file
	 *
	 * @param exportExcelFileWriter
	 * @param styleMap
	 * @param bsession
	 */
	private static void doExportStyleMapToExcelFile(WritableWorkbook exportExcelFileWriter, BstyleMap styleMap, Bsession bsession) throws Exception {

		// The workbook from createExcelExportWriter must already hold a first sheet. Every cell
		// goes there.
		WritableSheet s1 = exportExcelFileWriter.getSheet(0);

		// keep track of the rows and cols numbers as they write to ensure consistent mapping of column position to data
		int row = 0;
		int col = 0;

		// Make our column headings bold
		WritableFont arial10ptBold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		WritableCellFormat arial10BoldFormat = new WritableCellFormat(arial10ptBold);

		// write the header line
		s1.addCell(new Label(col++, row, "styleMapGroupName", arial10BoldFormat));
		s1.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapName", bsession, "name"), arial10BoldFormat));
		s1.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapDescription", bsession, "description"), arial10BoldFormat));
		s1.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementName", bsession, "elementName"), arial10BoldFormat));
		s1.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementDescription", bsession, "elementDescription"), arial10BoldFormat));
		s1.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementType", bsession, "elementType"), arial10BoldFormat));
		s1.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementSeqNum", bsession, "elementSeqNum"), arial10BoldFormat));
		s1.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapMaxIconCount", bsession, "maxIconCount"), arial10BoldFormat));
		s1.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapMaxRepeatCountt", bsession, "maxRepeatCount"), arial10BoldFormat));
		s1.addCell(new Label(col++, row, env.getMessageByLocale("styleMap.export.file.column.header.styleMapRemoveFromOutputInd", bsession, "removeFromOutputInd"), arial10BoldFormat));

		// With a null or empty element list, one row is still written with the style map columns
		// filled and the element columns blank. The export is therefore never header-only.
		if (styleMap.getBdesignElements() != null && styleMap.getBdesignElements().size() > 0) {

			Iterator<BdesignElement> iterator = styleMap.getBdesignElements().iterator();
			BdesignElement designElement = null;
			while (iterator.hasNext()) {

				// Row 0 holds the headings, so incrementing before writing puts the first element
				// on row 1.
				row++;
				col = 0;

				designElement = iterator.next();

				s1.addCell(new Label(col++, row, formatExcel(styleMap.getBstyleMapGroup().getName())));
				s1.addCell(new Label(col++, row, formatExcel(styleMap.getName())));
				s1.addCell(new Label(col++, row, formatExcel(styleMap.getDescription())));
				s1.addCell(new Label(col++, row, formatExcel(designElement.getElementName())));
				s1.addCell(new Label(col++, row, formatExcel(designElement.getElementDescription())));
				s1.addCell(new Label(col++, row, formatExcel(designElement.getElementType())));
				s1.addCell(new Label(col++, row, formatExcel(designElement.getElementSeqNum())));
				s1.addCell(new Label(col++, row, formatExcel(designElement.getMaxIconCount())));
				s1.addCell(new Label(col++, row, formatExcel(designElement.getMaxRepeatCount())));
				s1.addCell(new Label(col++, row, formatExcel(designElement.getRemoveFromOutputInd())));
			}
		} else {
			row++;
			col = 0;

			s1.addCell(new Label(col++, row, formatExcel(styleMap.getBstyleMapGroup().getName())));
			s1.addCell(new Label(col++, row, formatExcel(styleMap.getName())));
			s1.addCell(new Label(col++, row, formatExcel(styleMap.getDescription())));
			s1.addCell(new Label(col++, row, formatExcel("")));
			s1.addCell(new Label(col++, row, formatExcel("")));
			s1.addCell(new Label(col++, row, formatExcel("")));
			s1.addCell(new Label(col++, row, formatExcel(null)));
			s1.addCell(new Label(col++, row, formatExcel(null)));
			s1.addCell(new Label(col++, row, formatExcel(null)));
			s1.addCell(new Label(col++, row, formatExcel(null)));
		}
	}

	/**
	 * Do export the style map to xml file
	 * @param exportWriter
	 * @param styleMap
	 */
	private void doExportStyleMapToXmlFile(PrintWriter exportWriter, BstyleMap styleMap) {

		// Unlike the repository export, the whole style map document is built in one buffer and
		// written with a single write.
		StringBuffer sb = new StringBuffer();

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		String currentTime = StringUtils.formatDate(calendar.getTime(), "MM/dd/yyyy HH:mm:ss");

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append(CRLF);
		sb.append("<!--" + env.getMessageByLocale("product.version", this.bsession) + "-->");
		sb.append(CRLF);
		sb.append("<styleMap>");
		sb.append(CRLF);

		sb.append("<header>");
		sb.append(CRLF);
		sb.append(XMLUtils.formatElement("creationDateTime", currentTime));
		sb.append("</header>");
		sb.append(CRLF);

		sb.append(XMLUtils.formatElement("styleMapGroupName", styleMap.getBstyleMapGroup().getName()));
		sb.append(XMLUtils.formatElement("name", styleMap.getName()));
		sb.append(XMLUtils.formatElement("description", styleMap.getDescription()));

		sb.append("<designElementList>");
		sb.append(CRLF);
		// A null or empty element list still produces an empty designElementList element.
		if (styleMap.getBdesignElements() != null && styleMap.getBdesignElements().size() > 0) {

			Iterator<BdesignElement> iterator = styleMap.getBdesignElements().iterator();
			BdesignElement designElement = null;
			while (iterator.hasNext()) {

				sb.append("<BdesignElement>");
				sb.append(CRLF);

				designElement = iterator.next();

				sb.append(XMLUtils.formatElement("elementName", designElement.getElementName()));
				sb.append(XMLUtils.formatElement("elementDescription", designElement.getElementDescription()));
				sb.append(XMLUtils.formatElement("elementType", designElement.getElementType()));
				sb.append(XMLUtils.formatElement("elementSeqNum", designElement.getElementSeqNum()));
				sb.append(XMLUtils.formatElement("maxIconCount", designElement.getMaxIconCount()));
				sb.append(XMLUtils.formatElement("maxRepeatCount", designElement.getMaxRepeatCount()));
				sb.append(XMLUtils.formatElement("removeFromOutputInd", designElement.getRemoveFromOutputInd()));

				sb.append("</BdesignElement>");
				sb.append(CRLF);
			}
		}

		sb.append("</designElementList>");
		sb.append(CRLF);

		sb.append("</styleMap>");

		writeExportFile(sb.toString(), exportWriter);
		flushExportFile(exportWriter);

	}

	/**Do Export Style Map to CSV file
	 *
	 * @param exportWriter
	 * @param styleMap
	 */
	private void doExportStyleMapToCsvFile(PrintWriter exportWriter, BstyleMap styleMap) {

		// write the header line
		StringBuffer sb = new StringBuffer();
		// This writes one header row of ten fields. Every data row below must supply ten fields in
		// the same order.
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapGroupName", bsession, "Style Map Group Name")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapName", bsession, "name")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapDescription", bsession, "description")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementName", bsession, "elementName")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementDescription", bsession, "elementDescription")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementType", bsession, "elementType")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapElementSeqNum", bsession, "elementSeqNum")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapMaxIconCount", bsession, "maxIconCount")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapMaxRepeatCount", bsession, "maxRepeatCount")));
		sb.append(fieldSeparator);
		sb.append(format(env.getMessageByLocale("styleMap.export.file.column.header.styleMapRemoveFromOutputInd", bsession, "removeFromOutputInd")));
		sb.append(rowDelimeter);

		writeExportFile(sb.toString(), exportWriter);
		flushExportFile(exportWriter);

		// The three style map columns are the same on every row, so they are formatted once and
		// reused as the start of each row.
		sb = new StringBuffer();
		sb.append(format(styleMap.getBstyleMapGroup().getName()));
		sb.append(fieldSeparator);
		sb.append(format(styleMap.getName()));
		sb.append(fieldSeparator);
		sb.append(format(styleMap.getDescription()));
		String styleMapDataString = sb.toString();

		if (styleMap.getBdesignElements() != null && styleMap.getBdesignElements().size() > 0) {

			Iterator<BdesignElement> iterator = styleMap.getBdesignElements().iterator();
			BdesignElement designElement = null;
			while (iterator.hasNext()) {

				designElement = iterator.next();

				// Each row starts from a fresh copy, so the shared prefix never picks up fields
				// from the previous element.
				sb = new StringBuffer(styleMapDataString);
				sb.append(fieldSeparator);
				sb.append(format(designElement.getElementName()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getElementDescription()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getElementType()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getElementSeqNum()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getMaxIconCount()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getMaxRepeatCount()));
				sb.append(fieldSeparator);
				sb.append(format(designElement.getRemoveFromOutputInd()));
				sb.append(rowDelimeter);

				// Flushing after every row keeps written rows on disk if a later element fails.
				writeExportFile(sb.toString(), exportWriter);
				flushExportFile(exportWriter);
			}
		} else {

			// empty values for the seven design element columns
			sb = new StringBuffer(styleMapDataString);
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(fieldSeparator);
			sb.append("");
			sb.append(rowDelimeter);

			writeExportFile(sb.toString(), exportWriter);
			flushExportFile(exportWriter);
		}
	}

}
