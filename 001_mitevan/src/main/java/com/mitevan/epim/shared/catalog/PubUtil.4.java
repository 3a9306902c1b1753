package com.mitevan.epim.shared.catalog;

import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PubExcel2007FormatRulesObj;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomPubXmlAttr;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class PubUtil {

    /**
     * The message catalog lookups below fall back to defaultOutputEncoding. It is read once at
     * class load from "default.encoding", and is "US-ASCII" when that key is unset.
     */
    protected static EPIMLogger logger = PubUtil.logManager.getLogger("com.mitevan.epim.io");
    private static EnvironmentManager env = EnvironmentManager.getInstance();
    public static String defaultOutputEncoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");    

  /**
   * Always copies the names, headers and buffer onto pubOutput. Files and tables are created only
   * for jobs, and the same pubOutput is returned.
   */
  public PubOutput initFileAndTable(PubOutput pubOutput,List<String> outputColumnHeaderList,
             PublishJobSettingObj jobSettingObj,
             String fullPathDirToZip,
             String publishFileName,
             String publishTableName,
             StringBuffer outputBuf,
             PrintWriter logFileWriter,Bsession bsession)
      throws Exception {
        //Initialize filename and table
    pubOutput.setTableName(publishTableName);
    pubOutput.setFileName(publishFileName);
    pubOutput.setOutputColumnHeaderList(outputColumnHeaderList);
    pubOutput.setOutputBuf(outputBuf);
    pubOutput.setPublishFileName(publishFileName);
    pubOutput.setFullPathDirToZip(fullPathDirToZip);

    PubSpecObj pubSpecObj = jobSettingObj.getPubSpecObj();
    BpubContext pubContext = jobSettingObj.getPubContext();

    if (pubSpecObj.isJob()){
      // An empty or null header list is only logged; creation still goes ahead with no columns.
      if (outputColumnHeaderList == null || outputColumnHeaderList.size() == 0){
        writeLog(logFileWriter, "The number of output column is 0 in file " + publishFileName + ".  Check your publication/export template.");
      }
      if (pubContext.getCustomCalloutClass() == null){
              writeLog(logFileWriter, "No callout");
        //init output file
        if (pubSpecObj.isOutputToFile()){
          writeLog(logFileWriter, "Create CSV file " + publishFileName);
          initOutputFile(pubOutput,pubSpecObj,pubContext,fullPathDirToZip, publishFileName, outputColumnHeaderList, logFileWriter, jobSettingObj.getPublication(),bsession);
        }
        //init output table
        if (pubSpecObj.isOutputToTable()){
          initOutputTable(pubSpecObj, publishTableName, outputColumnHeaderList);
        }
      }
      //has callout.  Create output table when necessary
      else {
        writeLog(logFileWriter, "Callout defined: " + pubContext.getCustomCalloutClass());
        initOutputTable(pubSpecObj, publishTableName, outputColumnHeaderList);
      }

    }
    return pubOutput;
  }

  /**
   * Remove the table if it is a non-persistent table
   * @param pubSpecObj
   * @param pubContext
   * @param publishTableName
   * @throws Exception
   */

  public void removeTable(PubSpecObj pubSpecObj,BpubContext pubContext, String publishTableName)
      throws Exception{
    PreparedStatement st = null;
    // Drops only when output to table is off and a callout exists, which is the one case where
    // initFileAndTable made a table that was not asked for.
    if (!pubSpecObj.isOutputToTable()){
      if (pubContext.getCustomCalloutClass() != null){
        CustomDbConnection customConnection = null;
        try {

          customConnection = new CustomDbConnection();
          Connection conn = customConnection.getConnection();

          // PostgreSQL tolerates a missing table. The bracket-quoted form has no IF EXISTS, so a
          // missing table raises an error that is rethrown below.
          if (DataAccessHelper.isPostgreSQL){
            st = conn.prepareStatement("DROP TABLE IF EXISTS " + getValidColumnName(publishTableName));
            st.execute();
            st.close();
          }
          else {
            st = conn.prepareStatement("DROP TABLE [" + getValidColumnName(publishTableName) + "]");
            st.execute();
            st.close();
          }
          conn.commit();

        } catch (Exception ex) {
          // Only the cause's text is kept in the new exception, not its stack trace.
          throw new Exception("Error remove output table:" + ex);
        }
        finally {
          if (st != null){st.close();}
          // Errors from closing are swallowed so they cannot replace an exception already being
          // thrown.
          try { if (customConnection != null){customConnection.closeIfLocal();}} catch (Exception e){}
        }
      }
    }
  }



      public void initOutputFile(PubOutput pubOutput,PubSpecObj pubSpecObj, BpubContext pubContext, String fullPathDirToZip, String publishFileName, List<String> outputColumnList,
                               PrintWriter logFileWriter, Bpublication publication,Bsession bsession) throws Exception {
    pubOutput.setPublishFileName(publishFileName);
    pubOutput.setFullPathDirToZip(fullPathDirToZip);
         //get output as xls, xlsx or csv documents from here
    if (pubContext == null){
      return;
    }
    else if (pubContext.getTypeCode().intValue() == 4){
      initXlsFile(pubOutput,pubSpecObj, fullPathDirToZip, publishFileName, outputColumnList, logFileWriter, publication,bsession);
    }
   else if (pubContext.getTypeCode().intValue() == 5){
     initXlsxFile(pubOutput,pubSpecObj, fullPathDirToZip, publishFileName, outputColumnList, logFileWriter, publication,bsession);
   }
   else{
      initCsvFile(pubOutput,pubSpecObj,pubContext,fullPathDirToZip,publishFileName,outputColumnList, logFileWriter, publication,bsession);
    }
  }

  private CsvWriter initCsvFile(PubOutput pubOutput,PubSpecObj pubSpecObj, BpubContext pubContext, String fullPathDirToZip, String publishFileName, List<String> outputColumnList, PrintWriter logFileWriter, Bpublication publication,Bsession bsession)
      throws Exception {
    if (!pubSpecObj.isJob()){
      return null;
    }
    // This is plain concatenation, so the directory must end with a separator. For example "/out/"
    // + "items" gives "/out/items.csv".
    String publishFileFullPath = fullPathDirToZip + publishFileName+ ".csv";
    try {
      writeLog(logFileWriter, "Creating output file " + publishFileFullPath);
      if (publication != null){
        publication.setFilePath(publishFileFullPath);
      }
      // The encoding is the job's own value, else "publish.output.encoding", mapped through
      // FileUtility. If the mapped name is blank or Charset rejects it, the default encoding is
      // used.
      String userEncoding = pubSpecObj.getOutputEncoding();
      if (userEncoding == null || userEncoding.length() == 0){
         userEncoding = env.getConfig("publish.output.encoding");
      }
      String outputEncoding = FileUtility.getOutputEncoding(userEncoding);
      Charset charset = null;
      if (outputEncoding!= null && outputEncoding.trim().length() != 0){
        //check if outputEncoding is supported or not
        try {
          charset = Charset.forName(outputEncoding);
          if (userEncoding.equalsIgnoreCase(outputEncoding) ){
            writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
          }
          else{
            // When the mapping changed the name, both are logged, e.g. "UTF-8 (utf8)".
            writeLog(logFileWriter, "Output file is in " + outputEncoding + " (" + userEncoding + ") encoding");
          }
        }
        catch (Exception e){
          writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding",bsession),defaultOutputEncoding));
        }
      }
      if (charset == null){
        outputEncoding = PubUtil.defaultOutputEncoding;
        charset = Charset.forName(outputEncoding);
        writeLog(logFileWriter, "Output file is in " + outputEncoding + " encoding");
      }
      // The delimiter is always a comma. Only the first character of a non-empty context qualifier
      // replaces the double quote.
      char delimiter = ',';
      char qualifier = '\"';
      if (pubContext != null && pubContext.getQualifier() != null &&  pubContext.getQualifier().length() != 0){
        qualifier = pubContext.getQualifier().charAt(0);
      }
      CsvWriter csvWriter = new CsvWriter(publishFileFullPath,delimiter,charset);
      csvWriter.setDelimiter(delimiter);
      csvWriter.setTextQualifier(qualifier);       
      // The header row is written at once, so the list must be non-null here; a null list ends up
      // as the wrapped exception below.
      String [] outputArray = new String[outputColumnList.size()];
      outputColumnList.toArray(outputArray);
      csvWriter.writeRecord(outputArray);
      // pubOutput may be null when the caller only wants the returned writer.
      if (pubOutput != null){
         pubOutput.setCsvWriter(csvWriter);
 

         pubOutput.setFileNameFullPath(publishFileFullPath);
       }
      return csvWriter;
    }
    catch (Exception ex){
      throw new Exception("Error creating output file " + publishFileFullPath + ":" + ex);
    }
  }

  private WritableWorkbook initXlsFile(PubOutput pubOutput,PubSpecObj pubSpecObj, String fullPathDirToZip, String publishFileName, List<String> outputColumnList,
                                       PrintWriter logFileWriter, Bpublication publication,Bsession bsession)
      throws Exception {
    if (!pubSpecObj.isJob()){
      return null;
    }
    // Unlike CSV and xlsx, an empty header list yields no file and a null writer.
    if (outputColumnList == null || outputColumnList.size() == 0){
      return null;
    }
    String publishFileFullPath = fullPathDirToZip + publishFileName+ ".xls";
    //check # of column to see if valid for xls
    if (outputColumnList.size() > 256){
      throw new Exception(env.getMessageByLocale("catalog.publish.file.create",bsession) + " " + publishFileFullPath + ":" + env.getMessageByLocale("catalog.publish.file.xls.column.limit",bsession));
    }
    try {
      writeLog(logFileWriter, "Creating output file " + publishFileFullPath);
      if (publication != null){
        publication.setFilePath(publishFileFullPath);
      }
      String userEncoding = pubSpecObj.getOutputEncoding();
      if (userEncoding == null || userEncoding.length() == 0){
         userEncoding = env.getConfig("publish.output.encoding");
      }
      String outputEncoding = FileUtility.getOutputEncoding(userEncoding);
      WritableWorkbook excelExportWriter = null;

      WorkbookSettings ws = new WorkbookSettings();
      ws.setLocale(new Locale("en","EN"));
      ws.setEncoding(outputEncoding);
      excelExportWriter = Workbook.createWorkbook(new File(publishFileFullPath), ws);
      excelExportWriter.createSheet("Sheet1", 0);
      WritableSheet curSheet = excelExportWriter.getSheet(0);
      int row = 0;
      int col = 0;


            WritableFont Arial10ptBold = new WritableFont(WritableFont.ARIAL, 10,
                WritableFont.BOLD);
            WritableCellFormat Arial10BoldFormat = new WritableCellFormat(Arial10ptBold);

      Iterator<String> iter = outputColumnList.iterator();
      String header = null;
      while (iter.hasNext()){
        header = iter.next();
        // Headers go in row 0, one bold Arial 10 cell per column, starting at column 0.
        curSheet.addCell(new Label(col++, row, header, Arial10BoldFormat));
      }
      if (pubOutput != null){
         pubOutput.setXlsWriter(excelExportWriter);
         pubOutput.setFileNameFullPath(publishFileFullPath);
       }
      return excelExportWriter;
    }
    catch (Exception ex){
      throw new Exception("Error creating output file " + publishFileFullPath + ":" + ex);
    }
  }

  private SXSSFWorkbook initXlsxFile(PubOutput pubOutput,PubSpecObj pubSpecObj, String fullPathDirToZip, String publishFileName, List<String> outputColumnList,
                                       PrintWriter logFileWriter, Bpublication publication,Bsession bsession)
      throws Exception {
    if (!pubSpecObj.isJob()){
      return null;
    }
    String publishFileFullPath = fullPathDirToZip + publishFileName+ ".xlsx";
    try {
      // This streaming workbook keeps only a window of recent rows in memory; rows flushed to disk
      // can no longer be changed.
      SXSSFWorkbook excel2007ExportWriter = new SXSSFWorkbook();
      excel2007ExportWriter.createSheet("Sheet_0");
      int col = 0;
      Sheet curSheet = excel2007ExportWriter.getSheetAt(0); 
      Row curRow = curSheet.createRow(0);
      Cell curCell = null;
      // Formatted headers are used only when the indicator is 1 and the publication type is 5. In
      // that case they come from pubOutput's custom column order rather than outputColumnList, so
      // pubOutput must be non-null.
      if (pubSpecObj.getXlsxWithFormatInd() == 1L && publication!= null && publication.getType() != null && publication.getType().longValue() == 5){

        PubExcel2007FormatRulesObj pubExcel2007FormatRulesObj = new PubExcel2007FormatRulesObj();
        pubOutput.setPubExcel2007FormatRulesObj(pubExcel2007FormatRulesObj);
        initExcel2007FormatRulesObj(excel2007ExportWriter,pubOutput.getPubExcel2007FormatRulesObj(""));     
        ArrayList<CustomPubXmlAttr> columnAttrList = pubOutput.getCustomOutputColumnOrder();
        CustomPubXmlAttr customPubXmlAttr = null;
        BpubXmlAttr pubXmlAttr = null;
        BformatAttr fmtAttr = null;
        // This starts at -1 so the first increment places the first header in column 0.
        int colPos = -1;
        for (int i=0;i < columnAttrList.size(); i++){
          customPubXmlAttr = columnAttrList.get(i);
          pubXmlAttr = customPubXmlAttr.getPubXmlAttr();
          fmtAttr = null;
          if (pubXmlAttr != null){
            fmtAttr = pubXmlAttr.getBformatAttr();
          }
          colPos++;
          curCell = curRow.createCell(colPos);
          curCell.setCellValue(customPubXmlAttr.getHeader());
          // Key attributes (type indicator 1) and translated columns get the plain bold style.
          // Untranslated columns whose null indicator is 1 get the required style.
          if (fmtAttr != null && fmtAttr.getFormatAttrId() != null && fmtAttr.getFormatAttrId().intValue() > 0){
            if (pubXmlAttr.getAttrTypeInd() != null && pubXmlAttr.getAttrTypeInd().intValue() == 1) {
               curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormat);
            }
            else if (customPubXmlAttr.getLanguage() == null) {
              if (fmtAttr.getNullInd() != null && fmtAttr.getNullInd().longValue() == 1L) {
                //required
                curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormatRequired);
              }
              else{
                //optional
                curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormat);
              }
            }
            else {
              //translation
              curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormat);
            }
          }
          else{
            //set default header style for Excel
            curCell.setCellStyle(pubExcel2007FormatRulesObj.arial10BoldFormat);
          }
        }
      }
      else{

        Iterator<String> iter = outputColumnList.iterator();
        String header = null;
        while (iter.hasNext()){
         header = iter.next();
        curRow.createCell(col++).setCellValue(header);
       }
      }
      if (pubOutput != null){
        pubOutput.setXlsxWriter(excel2007ExportWriter);
        pubOutput.setFileNameFullPath(publishFileFullPath);
      }

      return excel2007ExportWriter;
    }
    catch (Exception ex){
      // Only the xlsx path logs the cause before wrapping it.
      logger.severe(ex);
      throw new Exception("Error creating output file " + publishFileFullPath + ":" + ex);
    }
  }
  /**
   * Returns the first mapping's repository that is non-null, in the collection's iteration order,
   * or null when none has one.
   */
  public BmasterRepository getRootRepo(BpubContext pubContext){
			BmasterRepository rootRepository = null;
			Iterator<BpubContextMapRep> iter = null;
			BpubContextMapRep pubContextMapRep = null;
      iter = pubContext.getBpubContextMapReps().iterator();
			while (iter.hasNext()){
				pubContextMapRep = iter.next();
				if (pubContextMapRep.getBmasterRepository() != null){
					rootRepository = pubContextMapRep.getBmasterRepository();
					break;
				}
			}
    return rootRepository;
  }
public PubRepLinkrelNode setupPubRepLinkrelNode(BpubContext pubContext,Bsession bsession)
      throws Exception {
    return setupPubRepLinkrelNode(pubContext, null,null, null, null, null, true,null,bsession, null);

  }
}
