package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapping;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.StringUtils;
import com.mitevan.epim.shared.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class CatalogExportEngine {
	/**
	 * Header texts are looked up with the instance field bsession, not the session passed to the
	 * export call.
	 */
	private void doExportSyndicationTemplateMappingsToCsvFile(PrintWriter exportWriter,
			BpubContext syndTemp, CatalogPublishEngine pubEngine) throws Exception {
		// Write the header
		StringBuffer sb = new StringBuffer();
		sb.append(
				format(env.getMessageByLocale(
						"syndtemp.export.file.column.header.syndTempMappingsGroupName",
						bsession, "name"))).append(fieldSeparator);
		sb.append(
				format(env.getMessageByLocale(
						"syndtemp.export.file.column.header.syndTempMappingsName",
						bsession, "name"))).append(fieldSeparator);
		sb.append(
				format(env.getMessageByLocale(
						"syndtemp.export.file.column.header.syndTempMappingsDisplayName",
						bsession, "elementDisplayName"))).append(fieldSeparator);
		sb.append(
				format(env.getMessageByLocale(
						"syndtemp.export.file.column.header.syndTempMappingsReqInd",
						bsession, "dataRequiredInd"))).append(fieldSeparator);
		sb.append(
				format(env.getMessageByLocale(
						"syndtemp.export.file.column.header.syndTempMappingsMapping",
						bsession, "elementFormula"))).append(fieldSeparator);
		sb.append(rowDelimeter);
		writeExportFile(sb.toString(), exportWriter);
		flushExportFile(exportWriter);

		// Write the content.
		sb = new StringBuffer();
		sb.append(format(syndTemp.getBpubContextGroup().getName())).append(fieldSeparator);
		sb.append(format(syndTemp.getName()));

		// This group-and-name prefix is copied to the start of every data row.
		String syndTempDataString = sb.toString();

		if (syndTemp.getBpubContextMappings() != null
				&& syndTemp.getBpubContextMappings().size() > 0) {
			// Only the first mapping returned by the collection's iterator is exported. Which one
			// that is depends on the collection's iteration order.
			List<BpubMappingDetail> bpcm = new ArrayList <BpubMappingDetail>(((BpubContextMapping) syndTemp
					.getBpubContextMappings().iterator().next()).getBpubMappingDetails());

			for (BpubMappingDetail md : bpcm) {
				sb = new StringBuffer(syndTempDataString);
				sb.append(fieldSeparator);
				sb.append(format(md.getElementDisplayName())).append(fieldSeparator);
				sb.append(format(md.getDataRequiredInd())).append(fieldSeparator);
				// Convert the formula to display name
				String formula = convertFormulaToDisplayName(pubEngine, md.getElementFormula());
				sb.append(format(formula));
				sb.append(rowDelimeter);
				writeExportFile(sb.toString(), exportWriter);
				flushExportFile(exportWriter);
			}
		} else {
			// With no mappings, one row is still written: group and name followed by three empty
			// fields, giving the same five columns as the header.
			sb = new StringBuffer(syndTempDataString);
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

	private void doExportSyndicationTemplateMappingsToXmlFile(PrintWriter exportWriter,
			BpubContext syndTemp, CatalogPublishEngine pubEngine) throws Exception {
		StringBuffer sb = new StringBuffer();
		String currentTime;
		// The creation time is taken in GMT and formatted as MM/dd/yyyy HH:mm:ss, whatever the
		// server's time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		currentTime = StringUtils.formatDate(calendar.getTime(), "MM/dd/yyyy HH:mm:ss");
		// The declaration says UTF-8, matching the encoding createExportWriter uses. The whole
		// document is built in memory and written in a single call.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(CRLF);
		sb.append("<!--").append(env.getMessageByLocale("product.version", bsession)).append("-->")
				.append(CRLF);
		sb.append("<syndicationTemplateMappings>").append(CRLF);
		sb.append("<header>").append(CRLF);
		sb.append(XMLUtils.formatElement("creationDateTime", currentTime));
		sb.append("</header>").append(CRLF);
		sb.append(XMLUtils.formatElement("syndicationTemplateMappingsGroupName",
				syndTemp.getBpubContextGroup().getName()));
		sb.append(XMLUtils.formatElement("name", syndTemp.getName()));
		sb.append("<syndicationTemplateMappingList>").append(CRLF);
		if (syndTemp.getBpubContextMappings() != null
				&& syndTemp.getBpubContextMappings().size() > 0) {
			List<BpubMappingDetail> bpcm = new ArrayList <BpubMappingDetail>(((BpubContextMapping) syndTemp
					.getBpubContextMappings().iterator().next()).getBpubMappingDetails());

			for (BpubMappingDetail md : bpcm) {
				sb.append("<BpubMappingDetail>").append(CRLF);
				sb.append(XMLUtils.formatElement("elementDisplayName",
						md.getElementDisplayName()));
				sb.append(XMLUtils.formatElement("dataRequiredInd", md.getDataRequiredInd()));
				// Convert the formula to display name
				String formula = convertFormulaToDisplayName(pubEngine, md.getElementFormula());
				sb.append(XMLUtils.formatElement("elementFormula", formula));
				sb.append("</BpubMappingDetail>").append(CRLF);
			}
		}
		sb.append("</syndicationTemplateMappingList>").append(CRLF);
		sb.append("</syndicationTemplateMappings>");
		writeExportFile(sb.toString(), exportWriter);
		flushExportFile(exportWriter);
	}

	/**
	 * Static, so the session comes in as a parameter, which hides the instance field bsession.
	 */
	private static void doExportSyndicationTemplateMappingsToExcelFile(
			WritableWorkbook exportExcelFileWriter, BpubContext syndTemp,
			CatalogPublishEngine pubEngine, Bsession bsession) throws Exception {
		// Sheet 0 is the one created by createExcelExportWriter or
		// createExcelExportWritertoStream. Header cells go in row 0, and data rows start at row 1.
		WritableSheet s1 = exportExcelFileWriter.getSheet(0);
		int row = 0;
		int col = 0;
		WritableFont arial10ptBold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		WritableCellFormat arial10BoldFormat = new WritableCellFormat(arial10ptBold);
		s1.addCell(new Label(col++, row, format(env.getMessageByLocale(
				"syndtemp.export.file.column.header.syndTempMappingsGroupName", bsession, "name")),
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, format(env.getMessageByLocale(
				"syndtemp.export.file.column.header.syndTempMappingsName", bsession, "name")),
				arial10BoldFormat));
		s1.addCell(new Label(col++, row, format(env.getMessageByLocale(
				"syndtemp.export.file.column.header.syndTempMappingsDisplayName", bsession,
				"elementDisplayName")), arial10BoldFormat));
		s1.addCell(new Label(col++, row, format(env.getMessageByLocale(
				"syndtemp.export.file.column.header.syndTempMappingsReqInd", bsession,
				"dataRequiredInd")), arial10BoldFormat));
		s1.addCell(new Label(col++, row, format(env.getMessageByLocale(
				"syndtemp.export.file.column.header.syndTempMappingsMapping", bsession,
				"elementFormula")), arial10BoldFormat));

		if (syndTemp.getBpubContextMappings() != null
				&& syndTemp.getBpubContextMappings().size() > 0) {
			List<BpubMappingDetail> bpcm = new ArrayList <BpubMappingDetail>(((BpubContextMapping) syndTemp
					.getBpubContextMappings().iterator().next()).getBpubMappingDetails());

			for (BpubMappingDetail md : bpcm) {
				row++;
				col = 0;
				// Write the content
				s1.addCell(new Label(col++, row, formatExcel(syndTemp.getBpubContextGroup()
						.getName())));
				s1.addCell(new Label(col++, row, formatExcel(syndTemp.getName())));
				s1.addCell(new Label(col++, row, formatExcel(md.getElementDisplayName())));
				s1.addCell(new Label(col++, row, formatExcel(md.getDataRequiredInd())));
				// Convert the formula to display name
				String formula = convertFormulaToDisplayName(pubEngine, md.getElementFormula());
				s1.addCell(new Label(col++, row, formatExcel(formula)));
			}
		} else {// If not mappings, just write the group name and publishing context name.
			// This is the same five-column placeholder row as in the CSV export, so a template
			// without mappings still appears in the sheet.
			row++;
			col = 0;
			s1.addCell(new Label(col++, row, formatExcel(syndTemp.getBpubContextGroup().getName())));
			s1.addCell(new Label(col++, row, formatExcel(syndTemp.getName())));
			s1.addCell(new Label(col++, row, formatExcel("")));
			s1.addCell(new Label(col++, row, formatExcel("")));
			s1.addCell(new Label(col++, row, formatExcel("")));
		}
	}

	/**
	 * Static fields initialise in textual order, so env and CRLF must stay above fieldSeparator
	 * and rowDelimeter, which read them.
	 */
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = CatalogExportEngine.logManager.getLogger("com.mitevan.epim.io");
	protected final static String CRLF = System.getProperty("line.separator");
	protected Bsession bsession;

	/**
	 * Separators are read once when the class loads, so later configuration changes are not seen
	 * by this class.
	 */
	protected final static String fieldSeparator =
			getSpecialChar(env.getConfig("export.fieldSeparator", ","));
	protected final static String rowDelimeter =
			getSpecialChar(env.getConfig("export.rowDelimeter", CRLF));

	/**
	 * An Excel workbook -- used for Excel export of the publishing context (syndication template ).
	 * 
	 * @return A WritableWorkbook writable object.
	 */
	protected WritableWorkbook createExcelExportWriter(String exportDir, String exportFileName1,
			String exportFileType) throws CatalogException {
		logger.log(Level.INFO, "Enter");
		WritableWorkbook excelExportWriter = null;
		String fileName = exportFileName1;
		// An extension is added only when the name has no dot anywhere. For example, "report.v1"
		// stays "report.v1" with no ".xls", whereas the CSV/XML writer would turn it into
		// "report.v1.csv".
		if (fileName != null && fileName.indexOf(".") == -1) {
			fileName = fileName + "." + exportFileType;
		}
		String exportDirPath = FileUtility.getValidPathString(exportDir);
		String exportFileFullPath = exportDirPath + fileName;
		logger.log(Level.INFO, "exportFileFullPath path:" + exportFileFullPath);
		try {
			// The check runs before the workbook is created, so no file is opened outside the
			// export directory. Its IOException is wrapped below like any other.
			if (!isInsideDirectory(exportDirPath, exportFileFullPath)) {
				throw new IOException("Export file is outside the export directory: "
						+ exportFileFullPath);
			}
			WorkbookSettings ws = new WorkbookSettings();
			ws.setLocale(new Locale("en", "EN"));
			// Makes jxl keep workbook data in a temporary file during writing instead of holding
			// it all in memory.
			ws.setUseTemporaryFileDuringWrite(true);
			excelExportWriter = Workbook.createWorkbook(new File(exportFileFullPath), ws);
			// Jxl sheet indexes start from zero.
			excelExportWriter.createSheet("Sheet1", 0);
		} catch (IOException ioe) {
			Object vargs[] = { exportFileFullPath };
			throw new CatalogException("catalog.export", "catalog.error.initializingExportFile",
					vargs, ioe, bsession);

		}
		logger.log(Level.INFO, "Exit");
		return excelExportWriter;
	}

	/**
	 * An Excel workbook -- used for Excel export of the publishing context (syndication template ).
	 * 
	 * @return A WritableWorkbook writable object.
	 */
	protected WritableWorkbook createExcelExportWritertoStream(
			ByteArrayOutputStream byteArrayOutputStream) throws CatalogException {
		logger.log(Level.INFO, "Enter");
		WritableWorkbook excelExportWriter = null;
		try {
			WorkbookSettings ws = new WorkbookSettings();
			ws.setLocale(new Locale("en", "EN"));
			ws.setUseTemporaryFileDuringWrite(true);
			excelExportWriter = Workbook.createWorkbook(byteArrayOutputStream, ws);
			excelExportWriter.createSheet("Sheet1", 0);
		} catch (IOException ioe) {
		}
		logger.log(Level.INFO, "Exit");
		return excelExportWriter;
	}

	/**
	 * A writer used to export the publishing context (syndication template) info to a file.
	 * 
	 * @return A PrintWriter to a file that will be used for export.
	 */
	private PrintWriter createExportWriter(String exportDir, String exportFileName1,
			String exportFileType) throws CatalogException {
		PrintWriter exportFileWriter1 = null;
		String fileName = exportFileName1;
		// The type is appended unless the name already ends with it, so "items" becomes
		// "items.csv" and "items.csv" is left alone. The match is case sensitive, so "items.CSV"
		// becomes "items.CSV.csv".
		if (fileName != null && !fileName.endsWith("." + exportFileType)) {
			fileName = fileName + "." + exportFileType;
		}
		String exportDirPath = FileUtility.getValidPathString(exportDir);
		String exportFileFullPath = exportDirPath + fileName;
		logger.log(Level.INFO, "exportFileFullPath path:" + exportFileFullPath);

		try {
			if (!isInsideDirectory(exportDirPath, exportFileFullPath)) {
				throw new IOException("Export file is outside the export directory: "
						+ exportFileFullPath);
			}
			FileOutputStream out = new FileOutputStream(exportFileFullPath);
			// Export files are written in UTF-8.
			exportFileWriter1 =
					new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "utf-8")), true);
		} catch (Exception e) {
			Object vargs[] = { exportFileFullPath };
			throw new CatalogException("catalog.export",
					"pub.facade.error.exportStyleMap.exportWriterException", vargs, e, bsession);
		}
		logger.log(Level.INFO, "Exit");
		return exportFileWriter1;
	}

	/**
	 * Returns true only when the export directory is a strict ancestor of the file after both
	 * paths are made canonical. This resolves ".." segments and symbolic links before the
	 * comparison, so a name like "../x.csv" lands outside and fails. A file path equal to the
	 * directory itself also fails. A null directory is taken as "", which resolves to the working
	 * directory.
	 */
	private static boolean isInsideDirectory(String dirPath, String filePath) throws IOException {
		File base = new File(dirPath == null ? "" : dirPath).getCanonicalFile();
		File target = new File(filePath).getCanonicalFile();
		for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
			if (parent.equals(base)) {
				return true;
			}
		}
		return false;
	}

	private static HashMap<String, String> convertExportInfoFromXMLStringToHashMap(
			String exportInfoXmlString) {
		HashMap<String, String> exportInfoMap = new HashMap<String, String>();
		if (exportInfoXmlString == null || exportInfoXmlString.equals("")) {
			// If exportInfoXmlString (input parameter) is empty, just return the export info map.
			return exportInfoMap;
		}
		try {
			BmasterRepositoryItem item = new BmasterRepositoryItem();
			// Matches a value that is exactly Clear or clear inside one opening and one closing
			// bracket. The character classes also contain "|", so "{Clear]" and "|clear|" match
			// too. Matching values are stored as empty strings.
			String regExp = "^[\\{|\\[](Clear|clear)[\\}|\\]]$";
			item.setAttrData(exportInfoXmlString);
			ItemData itemData = new ItemData(item);
			Document currentDoc = itemData.getDoc();

			List<Content> currentChildren = currentDoc.getContent();

			// Only direct children of top-level elements become entries, keyed by element name. A
			// repeated name keeps the last value.
			for (Content currentElement : currentChildren) {
				if (currentElement instanceof Element) {
					Element elem = (Element) currentElement;
					List<Element> currentAttrs = elem.getChildren();


					for (Element attr : currentAttrs) {
						String value = attr.getValue();
						if (value != null && value.matches(regExp)) {
							value = "";
						}
						exportInfoMap.put(attr.getName(), value);
					}
				}
			}

		} catch (Exception ex) {
			logger.severe("EXCEPTION --- : " + ex.getMessage());
			logger.severe(ex);

		}
		return exportInfoMap;
	}

	/**
	 * Maps each item-state format attribute id to its name. A repeated id keeps the last name.
	 */
	private HashMap<Long, String> getItemStateIdToNameMap(Bsession curSession) {
		HashMap<Long, String> itemStateIdToNameMap = new HashMap<Long, String>();
		ArrayList<BformatAttr> itemStateFormatAttrList =
				RepositoryDataFacade.getInstance().getItemStateFormatAttrList(curSession);

		Iterator<BformatAttr> iterator = itemStateFormatAttrList.iterator();
		BformatAttr fmtAttr = null;

		while (iterator.hasNext()) {
			fmtAttr = iterator.next();
			itemStateIdToNameMap.put(fmtAttr.getFormatAttrId(), fmtAttr.getName());
		} // while (iterator.hasNext())

		return itemStateIdToNameMap;
	}

	public boolean exportPubContext(BpubContext pubContext, String exportInfoXmlString,
			Bsession bsession1) throws CatalogException {
		boolean result = true;
		if (pubContext == null) {

			logger.severe("no pub context provided.");
			Object[] vargs = {};
			throw new CatalogException("catalog.export", "catalog.error.export.pubContext.noPubContext",
					vargs, bsession1);
		}

		HashMap<String, String> exportInfoMap =
				convertExportInfoFromXMLStringToHashMap(exportInfoXmlString);
		// An empty or unparseable export description is rejected here, before any writer or file
		// is created.
		if (exportInfoMap == null || exportInfoMap.size() < 1) {

			logger.severe("No exportInfoXmlString provided.");
			Object[] vargs = {};
			throw new CatalogException("catalog.export",
					"catalog.error.export.pubContext.noExportInfoXmlString", vargs, bsession1);
		}

		try {

			String fileType = exportInfoMap.get(EPIMConstants.FILE_TYPES);
			String fileName = exportInfoMap.get(EPIMConstants.FILE_Name);


			// Stays null for context types that do not qualify below, and is then passed on as
			// null to the export methods. A null type code does qualify.
			CatalogPublishEngine pubEngine = null;

			// Only type codes 0 and 2 (or a group of type 2) get a publish engine.
			if (pubContext.getTypeCode() == null
					|| pubContext.getTypeCode().intValue() == 0
					|| pubContext.getTypeCode().intValue() == 2
					|| (pubContext.getBpubContextGroup() != null && pubContext
							.getBpubContextGroup().getGroupType() != null && pubContext
							.getBpubContextGroup().getGroupType().intValue() == 2)) {
				pubEngine = new CatalogPublishEngine(pubContext, bsession1);
			}

			HashMap<Long, String> itemStateIdToNameMap = getItemStateIdToNameMap(bsession1);

			PrintWriter exportWriter = null;
			// Any type other than CSV or XML, including unrecognised ones, takes the Excel branch.
			if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV)
					|| fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_XML)) {
				exportWriter = createExportWriter(env.getConfig("export.output.path"), fileName, fileType);
				if (fileType.equalsIgnoreCase(EPIMConstants.FILE_TYPE_CSV)) {
					doExportPubContextToCsvFile(exportWriter, pubContext, pubEngine,
							itemStateIdToNameMap, bsession1);
					exportWriter.close();
				} else {
					doExportPubContextToXmlFile(exportWriter, pubContext, pubEngine,
							itemStateIdToNameMap, bsession1);
					exportWriter.close();
				}
			} else {
				WritableWorkbook curExportExcelFileWriter =
						createExcelExportWriter(env.getConfig("export.output.path"), fileName,
								fileType);
				doExportPubContextToExcelFile(curExportExcelFileWriter, pubContext, pubEngine,
						itemStateIdToNameMap, bsession1);
				// jxl writes the workbook contents only in write(), so close() must come after it
				// to finish the file.
				curExportExcelFileWriter.write();
				curExportExcelFileWriter.close();
			}
		} catch (Exception ex) {
			result = false;

			logger.severe(ex.getMessage());
			logger.severe(ex);
			Object[] args = { pubContext.getName(), ex.getMessage() };
			throw new CatalogException("catalog.export", "catalog.error.export.pubContext", args,
					bsession1);
		}
		return result;
	}

	/**
	 * Always produces an Excel workbook into the given stream. No export settings, file name or
	 * directory are read.
	 */
	public boolean exportPubContextToStream(ByteArrayOutputStream byteArrayOutputStream,
			BpubContext pubContext, Bsession bsession1) throws CatalogException {
		boolean result = true;
		if (pubContext == null) {

			logger.severe("no pub context provided.");
			Object[] vargs = {};
			throw new CatalogException("catalog.export", "catalog.error.export.pubContext.noPubContext",
					vargs, bsession1);
		}

		try {
			CatalogPublishEngine pubEngine = null;


			// Only type codes 0 and 2 (or a group of type 2) get a publish engine.
			if (pubContext.getTypeCode() == null
					|| pubContext.getTypeCode().intValue() == 0
					|| pubContext.getTypeCode().intValue() == 2
					|| (pubContext.getBpubContextGroup() != null && pubContext
							.getBpubContextGroup().getGroupType() != null && pubContext
							.getBpubContextGroup().getGroupType().intValue() == 2)) {
				pubEngine = new CatalogPublishEngine(pubContext, bsession1);
			}

			HashMap<Long, String> itemStateIdToNameMap = getItemStateIdToNameMap(bsession1);

			// export to stream
			WritableWorkbook curExportExcelFileWriter =
					createExcelExportWritertoStream(byteArrayOutputStream);
			doExportPubContextToExcelFile(curExportExcelFileWriter, pubContext, pubEngine,
					itemStateIdToNameMap, bsession1);
			curExportExcelFileWriter.write();
			curExportExcelFileWriter.close();
		} catch (Exception ex) {
			result = false;

			logger.severe(ex.getMessage());
			logger.severe(ex);
			Object[] args = { pubContext.getName(), ex.getMessage() };
			throw new CatalogException("catalog.export", "catalog.error.export.pubContext", args,
					bsession1);
		}
		return result;
	}
}
