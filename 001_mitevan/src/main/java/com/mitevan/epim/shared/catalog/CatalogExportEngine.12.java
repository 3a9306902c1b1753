package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPrefDisplayAttr;
import com.mitevan.epim.shared.model.BuserPrefLevel;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.CustomFormatAttrLanguageComparator;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class CatalogExportEngine {

	/**
	 * Read from default.encoding, with WINDOWS-1251 used when that key is not configured.
	 */
	protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding","WINDOWS-1251");
	
	/**
	 * Static fields initialise in textual order, so env must stay above every static field that
	 * reads configuration through it.
	 */
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = CatalogExportEngine.logManager.getLogger("com.mitevan.epim.io");
	protected static String outputPath = env.getConfig("export.output.path");
	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();

	protected BjobHistory exportHistoryVO;
	protected Bsession bsession;
	protected MasterDetailObject masterDetailObject;

	protected BuserPreference bUserPreference = null;

	private String[] projectionList;
	private Long projectionFlag;
	private Long jobId;
	protected ArrayList<CustomFormatAttrLanguage> exportAttributeList = null;

	protected boolean exportItemStateField = true;

	protected HashMap<Long, AttrSecurityObject> attributeSecurityMap = null;

	protected PrintWriter logFileWriter = null;

	protected static final String fieldSeparator = getSpecialChar(env.getConfig("export.fieldSeparator", ","));
	protected static final String textQualifier = getSpecialChar(env.getConfig("export.textQualifier", "\""));
	protected static final String rowDelimeter = getSpecialChar(env.getConfig("export.rowDelimeter", CatalogExportEngine.CRLF));

	protected static final String exportItemStateFieldsToInclude = env.getConfig("export.itemStateFieldsToInclude", "None");

	protected String exportFileName = "exportFileName";

	protected HashMap<Long, BuserPrefLevel> linkedLevelOrderMap = null;
	protected HashMap<Long, List<BformatAttr>> linkedLevelMap = null;
	protected boolean isRowsWritten = false;
	/**
	 * This lock is shared by all engines, so history records are stored one at a time across
	 * instances.
	 */
	private static final Object historyLock = new Object();
	
	
	
	
	
	
	
	/**
	 * The target path is outputPath, then exportFileName as a directory, then fileName. The file
	 * is opened only when the history record has a non-empty logfile; otherwise a CatalogException
	 * is thrown. mkdir creates only the last directory level, so outputPath must already exist.
	 */
	protected PrintWriter createExportWriter(String fileName) throws CatalogException {
		logger.log(Level.INFO, "Enter");
		PrintWriter exportFileWriter = null;
		String exportFileFullPath = "";
		if (exportHistoryVO != null && exportHistoryVO.getLogfile() != null && exportHistoryVO.getLogfile().length() > 0) {
			exportFileFullPath = FileUtility.getValidPathString(outputPath) + FileUtility.getValidPathString(exportFileName) + FileUtility.getValidFileName(fileName);
			logger.log(Level.INFO, "LogFile path:" + exportFileFullPath);

			try {
				File f = new File(FileUtility.getValidPathString(outputPath) + FileUtility.getValidPathString(exportFileName));
				f.mkdir();

				FileOutputStream out = new FileOutputStream(exportFileFullPath);
				try {
					// Autoflush acts only on println, printf and format. writeExportFile uses
					// print, so its output reaches the file only on flushExportFile or
					// closeExportFile.
					exportFileWriter = new PrintWriter(new BufferedWriter(createOSW(out, encoding)), true);
				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(
							env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
					// When the configured encoding is unsupported, this is logged and the file is
					// written as UTF-8 instead.
					exportFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
				}		
			} catch (IOException ioe) {
				Object[] vargs = {exportFileFullPath};
				throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs,ioe, bsession);
			}
		}

		if (exportFileWriter == null) {
			Object[] vargs = {exportFileFullPath};
			throw new CatalogException("catalog.export", "catalog.error.initializingExportFile", vargs, bsession);
		} else {
			logger.log(Level.INFO, "Exit");
		}
		return exportFileWriter;
	}

	
	public String getRepositoryName(){
		String repository = "";
		if(masterDetailObject!=null){
		repository = masterDetailObject.getMasterRepository().getName();	
		}
		return repository;
	}
	
	
	public String getMediaData (String medId){
		StringBuffer sb = new StringBuffer();
		return sb.toString();
		
	}
	
	public String getMediaDataJson (String medId){
		StringBuffer sb = new StringBuffer();
		return sb.toString();
		
	}





	/**
	 * These methods lock on this engine, so writes made through them from several threads to one
	 * engine do not interleave.
	 */
	protected synchronized void writeLog(String msg) {
		if (logFileWriter != null)
			logFileWriter.println(msg);
	}

	protected synchronized void flushLog() {
		if (logFileWriter != null)
			logFileWriter.flush();
	}

	protected synchronized void closeLog() {
		if (logFileWriter != null)
			logFileWriter.close();
	}

	protected synchronized void writeExportFile(String msg, PrintWriter exportFileWriter) {
		if (exportFileWriter != null)
			exportFileWriter.print(msg);
	}
	
	
	/**
	 * Separators go before a record, not after it. Once isRowsWritten is set, every record is
	 * prefixed with a comma and rowDelimeter. Before that, the job-wide flag kept in
	 * ExportJobSetting for jobId is checked. A record goes out without the prefix only when
	 * neither this engine nor that setting reports an earlier record and setcheckIfUsedFirst
	 * returns true.
	 */
	protected synchronized void writeExportFileJSON(String msg, PrintWriter exportFileWriter) {
		if(isRowsWritten){
			msg = "," +rowDelimeter+	msg;
		}
		else{
			isRowsWritten = ExportJobSetting.getInstance().checkIfUsedFirst(jobId);
			if(isRowsWritten){
				msg = "," +rowDelimeter+	msg;
			}
			else{
				boolean ischanging = ExportJobSetting.getInstance().setcheckIfUsedFirst(jobId);
				isRowsWritten = true;
				
				if(!ischanging){
					msg = "," +rowDelimeter+	msg;
				}				
			}
		}
		if (exportFileWriter != null)
			
			exportFileWriter.print(msg);
	}
	

	protected synchronized void writeExportFile(WritableWorkbook exportFileWriter) throws IOException {
		if (exportFileWriter != null)
			exportFileWriter.write();
		
	}
	
	

	protected synchronized void flushExportFile(PrintWriter exportFileWriter) {
		if (exportFileWriter != null)
			exportFileWriter.flush();
	}

	protected synchronized void closeExportFile(PrintWriter exportFileWriter) {
		if (exportFileWriter != null)
			exportFileWriter.close();
	}
	
	protected synchronized void closeExportFile(WritableWorkbook exportFileWriter) throws IOException, WriteException {
		if (exportFileWriter != null)
			exportFileWriter.close();
	}

	protected boolean checkAbortStatus() {
		logger.log(Level.FINE, "check abort status");
		boolean abort = false;
		try {
			if (exportHistoryVO != null && exportHistoryVO.getBjob() != null && exportHistoryVO.getBjob().getJobId() != null) {
				abort = jobsFacade.checkAbortStatus(exportHistoryVO.getBjob().getJobId());
				if (abort) {
					// The status is only set on exportHistoryVO here; updateExportHistoryStatus is
					// what stores it. Any exception is swallowed and reported as no abort.
					exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);
				}
			}
			logger.log(Level.FINE, "check abort status=" + abort);
		}catch (Exception e) {}
		return abort;
	}

	protected void updateExportHistoryStatus() throws CatalogException {
		try {
			synchronized (historyLock) {
				// Only a history record that already has an id is stored, and the returned record
				// replaces exportHistoryVO.
				if (exportHistoryVO != null && exportHistoryVO.getJobHistoryId() != null) {
					exportHistoryVO = historyFacade.storeJobHistory(exportHistoryVO, bsession);
				}
			}
		}catch (CatalogException ex) {
			Object[] vargs ={};
			throw new CatalogException("catalog.export", "catalog.error.export.updateExportHistoryStatus", vargs, ex, bsession);
		}
	}



	protected void initializeExportSettings(){
	}

	public static String format(Object obj) {
		String returnText = "";
		if (obj != null && obj.toString().length() > 0) {
			returnText = obj.toString();
			int fsIndex = returnText.indexOf(fieldSeparator);
			int tqIndex = returnText.indexOf(textQualifier);
			int rdIndex = returnText.indexOf(rowDelimeter);
			if (fsIndex >= 0 || tqIndex >= 0 || rdIndex >= 0) {
				// Quoting doubles each embedded qualifier. With the default comma and double
				// quote, the value a,"b" is written as "a,""b""". The qualifier is passed to
				// replaceAll both as a regular expression and as replacement text; the default
				// double quote is literal in both roles.
				returnText = textQualifier + returnText.replaceAll(textQualifier, textQualifier + textQualifier) + textQualifier;
			}
		}
		return returnText;
	}
	
	public static String formatJson(Object obj) {
		String returnText = "";
		if (obj != null && obj.toString().length() > 0) {
			returnText = obj.toString();
			
			
		}
		return returnText;
	}
	
	public static String formatExcel(Object obj) {
		String returnText = "";
		if (obj != null && obj.toString().length() > 0) {
			returnText = obj.toString();
		}
		return returnText;
	}
	

	public static String formatExcel2007(Object obj) {
		String returnText = "";
		if (obj != null && obj.toString().length() > 0) {
			returnText = obj.toString();
			
			// CRLF pairs become a single LF, while a lone CR is left as is.
			int rdIndex = returnText.indexOf("\r\n");
			if (rdIndex >= 0) {
				returnText = returnText.replaceAll("\r\n", "\n");
			}
			
		}
		return returnText;
	}

	


	public CustomFormatAttrLanguage constructCustomFormatAttrLanguage(BformatAttr fa, Blanguage lang) {
		// The language is kept only when the attribute's multi-language indicator is 1; otherwise
		// the column carries no language.
		if(fa !=null && fa.getMultiLangSupportInd() !=null && fa.getMultiLangSupportInd().intValue()==1){
			return new CustomFormatAttrLanguage(fa, lang);
		}else{
			return new CustomFormatAttrLanguage(fa, null);
		}
	}
	
	public CustomFormatAttrLanguage constructCustomFormatAttrLanguage(BuserPrefDisplayAttr da, BformatAttr fmtAttr, Blanguage lang) {
		// A language set on the display entry takes precedence. Otherwise the display entry's own
		// format attribute, not fmtAttr, decides whether lang applies.
		if(da.getBlanguage()!=null){
			return new CustomFormatAttrLanguage(fmtAttr, da.getBlanguage());
		}else if(da.getBformatAttr()!=null && da.getBformatAttr().getMultiLangSupportInd() != null && da.getBformatAttr().getMultiLangSupportInd().intValue()==1){
			return new CustomFormatAttrLanguage(fmtAttr, lang);
		}else{
			return new CustomFormatAttrLanguage(fmtAttr, null);
		}
	}




	private void populateAttributeList(Blanguage lang) throws Exception  {
		// The None and ItemId settings turn off the separate item state field. The preference path
		// and projection flag 2 also turn it off further down.
		if (this.exportItemStateFieldsToInclude.equalsIgnoreCase("None") || this.exportItemStateFieldsToInclude.equalsIgnoreCase("ItemId")) {
			exportItemStateField = false;
		}
		ArrayList<CustomFormatAttrLanguage> attributeList = new ArrayList<CustomFormatAttrLanguage>();
		HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
		if (exportHistoryVO.getUserLogin() != null && !exportHistoryVO.getUserLogin().trim().equalsIgnoreCase("system")) {
			Buser user = AdminFacade.getInstance().getUser(exportHistoryVO.getUserLogin(), bsession);
			if (!DataAccessHelper.isSystemUser(user, bsession)) {
				// Security is computed for the user who ran the export, using a session built from
				// the current one's fields but carrying that user.
				Bsession userSession = new Bsession(user, bsession.getLoginDatetime(), bsession.getLogoutDatetime(), bsession.getRemoteHost(), bsession.getDisableExpirationInd(),
						bsession.getReclock(), bsession.getLanguage(), bsession.getEncoding(), null,bsession.getSecurityContextValue());
				attrSecurityMap = SecurityFacade.getInstance().getAttrSecurityMap(masterDetailObject.getMasterRepository().getRepositoryId(), 0, userSession);

			}
		}
		// Only readable attributes are kept. A null map means security removes no attribute; this
		// happens for a null or "system" login or a system user.
		if(attrSecurityMap!=null){
			attributeSecurityMap = new HashMap<Long, AttrSecurityObject>();
			Iterator<Long> iter = attrSecurityMap.keySet().iterator();
			while(iter.hasNext()){
				Long key = iter.next();
				AttrSecurityObject aso = attrSecurityMap.get(key);
				if(aso.getCanRead()){
					attributeSecurityMap.put(key, aso);
				}
			}				
		}else{
			attributeSecurityMap = null;
		}
		// The user preference alone drives the columns when there is no projection list and
		// projectionFlag is null or 1. In that case item state fields come only from preference
		// entries.
		if (this.bUserPreference != null && this.projectionList == null && (this.projectionFlag == null || this.projectionFlag.intValue() == 1)) {
			this.exportItemStateField = false;
			ArrayList<BuserPrefDisplayAttr> displayAttrList = new ArrayList<BuserPrefDisplayAttr>(this.bUserPreference.getBuserPrefDisplayAttrs());
			Collections.sort(displayAttrList, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					Long seq1 = ((BuserPrefDisplayAttr) o1).getSeqNum();
					Long seq2 = ((BuserPrefDisplayAttr) o2).getSeqNum();
					// The order is ascending seqNum, and every display attribute must have a
					// non-null seqNum.
					return seq1.intValue() - seq2.intValue();
				}
			});

			Iterator iterator = displayAttrList.iterator();
			BuserPrefDisplayAttr display;
			BformatAttr formatAttr;
			while (iterator.hasNext()) {
				display = (BuserPrefDisplayAttr) iterator.next();
				// Entries with a negative itemStateColumn skip both the format map lookup and the
				// security check.
				if (display.getItemStateColumn() != null && display.getItemStateColumn().intValue() < 0) {
					attributeList.add(constructCustomFormatAttrLanguage(display, display.getBformatAttr(),lang));
				} else {
					formatAttr = (BformatAttr) masterDetailObject.getFormatAttrMap().get(display.getBformatAttr().getFormatAttrId());
					if (formatAttr != null && (attributeSecurityMap==null || attributeSecurityMap.containsKey(formatAttr.getFormatAttrId()))) {
						attributeList.add(constructCustomFormatAttrLanguage(display, formatAttr, lang));
					}
				}
			}
			this.exportAttributeList = attributeList;

			linkedLevelOrderMap = new HashMap<Long, BuserPrefLevel>();
			linkedLevelMap = getLinkedLevels(bUserPreference, linkedLevelOrderMap, bsession);

		} else {

			int projFlag = 0;
			if (this.projectionFlag != null) {
				projFlag = this.projectionFlag.intValue();
			}

			// Flag 3 never takes this path, flag 1 needs a user preference, and flag 2 needs a
			// projection list. Every other case falls back to the repository's format attribute
			// mappings. With flag 1 this path is reached only when a projection list is present,
			// and the list is then not read below.
			if (projFlag != 3 && (this.bUserPreference != null || projFlag != 1) && (this.projectionList != null || projFlag != 2)) {
				HashMap<Long, Long> attrIdHash = new HashMap<Long, Long>();
				// Flag 2 uses only the projection list. For the other flags the preference columns
				// come first, and attrIdHash records them so projection entries do not repeat
				// them.
				if (this.bUserPreference != null && projFlag != 2) {
					ArrayList<BuserPrefDisplayAttr> displayAttrList = new ArrayList<BuserPrefDisplayAttr>(this.bUserPreference.getBuserPrefDisplayAttrs());
					Collections.sort(displayAttrList, new Comparator<BuserPrefDisplayAttr>() {
						@Override
						public int compare(BuserPrefDisplayAttr o1, BuserPrefDisplayAttr o2) {
							Long seq1 = o1.getSeqNum();
							Long seq2 = o2.getSeqNum();
							return seq1.intValue() - seq2.intValue();
						}
					});
					Iterator iterator = displayAttrList.iterator();
					BuserPrefDisplayAttr display;
					BformatAttr formatAttr;
					while (iterator.hasNext()) {
						display = (BuserPrefDisplayAttr) iterator.next();
						formatAttr = (BformatAttr) masterDetailObject.getFormatAttrMap().get(display.getBformatAttr().getFormatAttrId());
						if (formatAttr != null && (attributeSecurityMap==null || attributeSecurityMap.containsKey(formatAttr.getFormatAttrId()))) {
							attributeList.add(constructCustomFormatAttrLanguage(display, formatAttr, lang));
							attrIdHash.put(formatAttr.getFormatAttrId(), formatAttr.getFormatAttrId());
						}
					}
				}

				if (this.projectionList != null && this.projectionList.length != 0 && projFlag != 1) {

					if (projFlag == 2) {
						this.exportItemStateField = false;
					}
					for (int i = 0; i < this.projectionList.length; i++) {
						String colName = this.projectionList[i];
						BformatAttr formatAttr;

						Long formatId = null;
						// A name that is not a format attribute name throws here. It is then tried
						// as an item state name, but only when item state is not exported as a
						// separate field.
						try {
							formatId = EPIMUtility.getFormatAttrIdFromFName(colName);
						} catch (Exception e) {
							if (!exportItemStateField) {
								formatId = EPIMUtility.getItemStateFormatAttrId(colName);
							}
						}

						if (formatId != null) {
							// An id of zero also takes the item state branch.
							if (formatId > 0) {
								formatAttr = (BformatAttr) masterDetailObject.getFormatAttrMap().get(formatId);
								if (formatAttr != null && (attributeSecurityMap==null || attributeSecurityMap.containsKey(formatAttr.getFormatAttrId()))) {
									if (projFlag == 2) {
										attributeList.add(constructCustomFormatAttrLanguage(formatAttr,lang));
									} else {
										if (!attrIdHash.containsKey(formatAttr.getFormatAttrId())) {
											attributeList.add(constructCustomFormatAttrLanguage(formatAttr,lang));
										}
									}
								}
							} else {
								// Item state columns are carried as attributes with a non-positive id
								formatAttr = new BformatAttr();
								formatAttr.setFormatAttrId(formatId);
								attributeList.add(constructCustomFormatAttrLanguage(formatAttr,lang));
							}
						}

					}
				}
			} else {

				List<BrepositoryFmtAttrMapping> fmtAttrMappingList = masterDetailObject.getRepositoryFmtAttrMappingList();
				if (fmtAttrMappingList != null && fmtAttrMappingList.size() > 0) {
					attributeList = new ArrayList<CustomFormatAttrLanguage>(fmtAttrMappingList.size());
					for (int i = 0; i < fmtAttrMappingList.size(); i++) {
						BrepositoryFmtAttrMapping attrMapping = fmtAttrMappingList.get(i);
						BformatAttr formatAttr = (BformatAttr) masterDetailObject.getFormatAttrMap().get(attrMapping.getBformatAttr().getFormatAttrId());
						if (formatAttr != null && (attributeSecurityMap==null || attributeSecurityMap.containsKey(formatAttr.getFormatAttrId()))) {
							attributeList.add(constructCustomFormatAttrLanguage(formatAttr,lang));
						}
					}
					// Only this fallback is reordered after filtering. The other paths keep
					// preference seqNum order or projection order.
					Collections.sort(attributeList, new CustomFormatAttrLanguageComparator());
				}
			}

			this.exportAttributeList = attributeList;

		}
	}

	
	public static String getLanguageExt(Blanguage lang){
		String retVal = null;
		if(lang!=null){
			retVal= lang.getExtension() ;
		}
		return retVal;
	}

	public static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData) throws Exception {
		// getLanguageExt(null) yields null, so neither overload passes a language extension. The
		// first passes null for dataType and for the fourth argument; the second passes an empty
		// string as the fourth.
		return getItemDataVal(attrKey,itemData, null, null, getLanguageExt(null)) ;
	}
	public static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData, String dataType) throws Exception {
		return getItemDataVal(attrKey,itemData, dataType, "", getLanguageExt(null));
	}

}
