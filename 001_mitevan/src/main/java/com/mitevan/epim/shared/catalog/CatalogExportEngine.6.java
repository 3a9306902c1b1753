package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.ZipUtility;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Manager class that takes item objects and writes the information
 * into a usable data format
 *
 */
public class CatalogExportEngine {

    /* Getting the environment for getting the directory information */
    protected static EnvironmentManager env = EnvironmentManager.getInstance();

    /* Logger for the export io */
    protected static EPIMLogger logger = CatalogExportEngine.logManager.getLogger("com.mitevan.epim.io");

    // base output path for the export files
    protected static String outputPath = CatalogExportEngine.env.getConfig("export.output.path");

    // the job history updated by the export
    protected BjobHistory exportHistoryVO = null;

	// this is the current session
	protected Bsession bsession = null;
	
    //meta-data container
    protected MasterDetailObject masterDetailObject = null;

    // log file writer
    protected PrintWriter logFileWriter = null;

    protected int exportFileFormat = 0;

    protected String exportFileName = "exportFileName";

    /**
     * Finishes a multi-threaded export job: writes the footers, closes the writers,
     * zips and transmits the output and removes a temporary saved set.
     *
     * @param jobId1
     * @param theExportHistoryVO
     * @return BjobHistory
     * @throws CatalogException
     */
    public BjobHistory exportFinalizeMultiThread(final Long jobId1, final BjobHistory theExportHistoryVO) throws CatalogException {
        CatalogExportEngine.logger.log(Level.INFO, "Enter jobId=" + jobId1);
        // Per-job state, writers included, is held in ExportJobSetting keyed by job id and read
        // from there, not from this instance's fields.
        exportFileFormat = ExportJobSetting.getInstance().getExportFileFormat(jobId1);

        masterDetailObject = ExportJobSetting.getInstance().getMasterDetailObject(jobId1);

        final PrintWriter exportFileWriter = ExportJobSetting.getInstance().getExportFileWriter(jobId1);

        final WritableWorkbook exportExcelFileWriter = ExportJobSetting.getInstance().getExportExcelFileWriter(jobId1);

        final SXSSFWorkbook exportExcel2007FileWriter = ExportJobSetting.getInstance().getExportExcel2007FileWriter(jobId1);

        final HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap = ExportJobSetting.getInstance().getExportLinksFileWriterMap(
                jobId1);

        // Worked out from the history passed in, before its status is changed below.
        final boolean isTempSavedSet = isTemporarySavedSet(theExportHistoryVO);

        final boolean createZipFileFlag = ExportJobSetting.getInstance().getCreateZipFileFlag(jobId1);

        // Format 1 is written through a jxl workbook and format 4 through a streaming POI
        // workbook; every other format uses the plain text writer. When the writer a format needs
        // is missing, the history is returned unchanged: no status update, no zip, no saved set
        // removal and no log close.
        if (exportFileFormat == 1) {
            if (masterDetailObject == null || exportExcelFileWriter == null) {
                CatalogExportEngine.logger.log(Level.INFO, "JobId=" + jobId1 + " did not initialize exportExcelFileWriter.");
                return theExportHistoryVO;
            }
        } else if (exportFileFormat == 4) {
            if (masterDetailObject == null || exportExcel2007FileWriter == null) {
                CatalogExportEngine.logger.log(Level.INFO, "JobId=" + jobId1 + " did not initialize exportExcel2007FileWriter.");
                return theExportHistoryVO;
            }
        } else if (exportFileFormat != 3) {
            if (masterDetailObject == null || exportFileWriter == null) {
                CatalogExportEngine.logger.log(Level.INFO, "JobId=" + jobId1 + " did not initialize exportExcelFileWriter.");
                return theExportHistoryVO;
            }
        } else if (exportFileFormat != 9 && (masterDetailObject == null || exportFileWriter == null)) {
            CatalogExportEngine.logger.log(Level.INFO, "JobId=" + jobId1 + " did not initialize exportExcelFileWriter.");
            return theExportHistoryVO;
        }

        // Must stay ahead of any writeLog call, since the log goes through logFileWriter and the
        // status checks below read exportHistoryVO.
        this.exportHistoryVO = theExportHistoryVO;
        this.logFileWriter = ExportJobSetting.getInstance().getLogFileWriter(jobId1);
        this.initializeExportSettings();

        // set the final status
        if (this.exportHistoryVO != null && this.exportHistoryVO.getJobHistoryId() != null && this.exportHistoryVO != null
                && this.exportHistoryVO.getStatus() != null) {

            // check if the job was aborted
            if (this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT.longValue()
                    || this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_ABORTED.longValue()) {
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.aborted", this.bsession));

                this.exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORTED);
            } else if (this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_ERROR.longValue()
                    || this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_QUEUE.longValue()) {
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.failed", this.bsession));

                this.exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
            } else if (this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_COMPLETED.longValue()
                    || this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_RUNNING.longValue()) {
                // write the footer out to the file
                if (exportFileFormat != 1
                        && exportFileFormat != 4) {
                    if (exportFileFormat == 2) {
                        this.exportXmlFooter(exportFileWriter);
                    } else if (exportFileFormat == 9) {
                        this.exportJSONFooter(exportFileWriter);
                    } else {
                        this.exportFooter();
                    }
                }

                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.success", this.bsession));

                this.exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_COMPLETED);
            }
            // Written for every status that was present, with the processed count and the total
            // item count as the two message arguments.
            this.writeLog(MessageHelper.formatMessage(CatalogExportEngine.env.getMessageByLocale("catalog.export.processed", this.bsession),
                    String.valueOf(this.exportHistoryVO.getProcessingCount()), String.valueOf(this.exportHistoryVO.getTotalItems())));
        }

        // Link file writers are closed whatever the final status, so aborted jobs also release
        // them.
        if (exportLinksFileWriterMap != null && exportLinksFileWriterMap.size() > 0) {
            final Iterator<BlinkRelationship> iter = exportLinksFileWriterMap.keySet().iterator();
            while (iter.hasNext()) {
                final BlinkRelationship lr = iter.next();
                final PrintWriter writer = exportLinksFileWriterMap.get(lr);
                this.closeExportFile(writer);
            }
        }

        if (exportFileFormat == 1) {
            try {
                this.writeExportFile(exportExcelFileWriter);
                this.closeExportFile(exportExcelFileWriter);

                final Hashtable<String, WritableWorkbook> fileWriterMap = ExportJobSetting.getInstance().getFileWritableWorkbookMap(jobId1);
                if (fileWriterMap != null && fileWriterMap.size() > 0) {
                    final Iterator<String> iter = fileWriterMap.keySet().iterator();
                    while (iter.hasNext()) {
                        final String node = iter.next();
                        final WritableWorkbook eWriter = fileWriterMap.get(node);
                        // Each per-node workbook is written before it is closed. The first
                        // WriteException or IOException stops the loop and is rethrown as a
                        // CatalogException.
                        eWriter.write();
                        eWriter.close();

                    }

                }

            } catch (final WriteException e) {
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.error", this.bsession));
                // The message takes no arguments; the cause goes into the CatalogException.
                final Object[] vargs = {};
                throw new CatalogException("catalog.export", "catalog.error.export", vargs, e, this.bsession);
            } catch (final IOException e) {
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.error", this.bsession));
                final Object[] vargs = {};
                throw new CatalogException("catalog.export", "catalog.error.export", vargs, e, this.bsession);
            }
        } else if (exportFileFormat == 4) {

            try {

                final int dataFormatInd = ExportJobSetting.getInstance().getDataFormatInd(jobId1);
                OrderedHashMap<String, ArrayList<BformatAttr>> taxonomyNodeToDynAttrListMap = null;
                // The CatalogAttrs and Lists sheets are added only when the data format indicator
                // is 1. Any failure in building them is printed and swallowed, so the data
                // workbook is still saved.
                if (dataFormatInd == 1) {
                    taxonomyNodeToDynAttrListMap = new OrderedHashMap<String, ArrayList<BformatAttr>>();
                    try {
                        final Sheet catlogAttrsSheet = exportExcel2007FileWriter.createSheet("CatalogAttrs");
                        final Sheet codeSetListSheet = exportExcel2007FileWriter.createSheet("Lists");

                        final ArrayList<CustomFormatAttrLanguage> curExportAttributeList = ExportJobSetting.getInstance().getAttributeList(jobId1);

                        final BformatAttr dynAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId1);
                        BformatAttr curCtrlAttr = dynAttr;
                        BformatAttr attr = null;

                        // With no configured dynamic attribute, the first export attribute that
                        // has a dynamic association becomes the control attribute. If none has
                        // one, the taxonomy sheet stays empty.
                        if (curCtrlAttr == null) {
                            final Iterator<CustomFormatAttrLanguage> iter = curExportAttributeList.iterator();
                            while (iter.hasNext()) {
                                final CustomFormatAttrLanguage cfal = iter.next();
                                attr = cfal.getFormatAttr();
                                if (attr.getBdynAssoc() != null) {
                                    curCtrlAttr = attr;
                                    break;
                                }
                            }
                        }

                        // A null control value selects the format rules for the main workbook; the
                        // per-value workbooks below pass their own value.
                        final ExportJobSetting.Excel2007FormatRulesObj excel2007FormatRulesObj = ExportJobSetting.getInstance().getExcel2007FormatRulesObj(
                                jobId1, null);

                        if (curCtrlAttr != null) {
                            CatalogExportEngine.updateTaxonamyNodeToDynAttrListMap(curCtrlAttr, taxonomyNodeToDynAttrListMap, this.bsession);
                            if (taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0) {
                                ExportJobSetting.getInstance()
                                        .doExportExcel2007TaxonomyInfo((SXSSFSheet) catlogAttrsSheet, curCtrlAttr, taxonomyNodeToDynAttrListMap,
                                                excel2007FormatRulesObj, this.bsession);
                            }
                        }

                        // createSheet appends, so sheet 0 stays the first sheet the workbook
                        // already held rather than either sheet created above.
                        ExportJobSetting.getInstance().doExportExcel2007CodeSetAndFormula(jobId1, exportExcel2007FileWriter,
                                (SXSSFSheet) exportExcel2007FileWriter.getSheetAt(0), (SXSSFSheet) codeSetListSheet, curExportAttributeList, dynAttr,
                                null, excel2007FormatRulesObj, ExportJobSetting.getInstance().getExportItemStateField(jobId1), this.bsession);
                    } catch (final Exception ex1) {
                        ex1.printStackTrace();
                    }

                }

                final String filename = ExportJobSetting.getInstance().getExportHistoryVO(jobId1).getFilename();
                // Strips the five characters of ".xlsx", so "items.xlsx" gives "items". The
                // workbook is then written as items.xlsx inside a directory also named "items"
                // under the output path.
                this.exportFileName = filename.substring(0, filename.length() - 5);
                String exportFileFullPath = FileUtility.getValidPathString(CatalogExportEngine.outputPath) + FileUtility.getValidPathString(this.exportFileName)
						+ this.exportFileName + ".xlsx";
                CatalogExportEngine.logger.log(Level.INFO, "xlsx File path:" + exportFileFullPath + " exportFileName = " + this.exportFileName);
                File f = new File(FileUtility.getValidPathString(CatalogExportEngine.outputPath) + FileUtility.getValidPathString(this.exportFileName));
                // mkdir only creates the last path element, and its result is not checked; an
                // existing directory is fine. The parent output path must already exist or the
                // stream below fails.
                f.mkdir();
                FileOutputStream xlsxOut = new FileOutputStream(exportFileFullPath);
                exportExcel2007FileWriter.write(xlsxOut);
                xlsxOut.close();
                try {
                    // The temp files are removed only after the workbook has been written and the
                    // stream closed, so a failure here is ignored and the output stays.
                    this.deleteSXSSFTempFiles(exportExcel2007FileWriter);
                } catch (final Exception ex) {
                }

                // Each control value has its own workbook. It reuses the taxonomy map built for
                // the main workbook, which is filled only when the indicator is 1 and a control
                // attribute was found.
                final Hashtable<String, SXSSFWorkbook> fileWriterMap = ExportJobSetting.getInstance().getFileSXSSFWorkbookMap(jobId1);
                if (fileWriterMap != null && fileWriterMap.size() > 0) {
                    final BformatAttr dynAttr = ExportJobSetting.getInstance().getDynamicAttr(jobId1);

                    final ArrayList<CustomFormatAttrLanguage> curExportAttributeList = ExportJobSetting.getInstance().getAttributeList(jobId1);
                    final Iterator<String> iter = fileWriterMap.keySet().iterator();

                    while (iter.hasNext()) {
                        final String dynamicControlValue = iter.next();
                        final SXSSFWorkbook eWriter = fileWriterMap.get(dynamicControlValue);
                        if (dataFormatInd == 1) {
                            try {
                                final ExportJobSetting.Excel2007FormatRulesObj excel2007FormatRulesObj = ExportJobSetting.getInstance()
                                        .getExcel2007FormatRulesObj(jobId1, dynamicControlValue);
                                final Sheet catlogAttrsSheet = eWriter.createSheet("CatalogAttrs");
                                final Sheet codeSetListSheet = eWriter.createSheet("Lists");
                                if (taxonomyNodeToDynAttrListMap != null && taxonomyNodeToDynAttrListMap.size() > 0) {
                                    ExportJobSetting.getInstance()
                                            .doExportExcel2007TaxonomyInfo((SXSSFSheet) catlogAttrsSheet, dynAttr, taxonomyNodeToDynAttrListMap,
                                                    excel2007FormatRulesObj, this.bsession);
                                }

                                ExportJobSetting.getInstance().doExportExcel2007CodeSetAndFormula(jobId1, eWriter,
                                        (SXSSFSheet) eWriter.getSheetAt(0), (SXSSFSheet) codeSetListSheet, curExportAttributeList, dynAttr,
                                        dynamicControlValue, excel2007FormatRulesObj,
                                        ExportJobSetting.getInstance().getExportItemStateField(jobId1), this.bsession);
                            } catch (final Exception ex1) {
                                ex1.printStackTrace();
                            }

                        }
                        // The directory is the name worked out for the main workbook above, so it
                        // matches the directory created there.
                        final String dir = this.exportFileName;
                        // Each per-value workbook lands in the same directory as the main file and
                        // is named after its control value after getValidFileName.
                        exportFileFullPath = FileUtility.getValidPathString(CatalogExportEngine.env.getConfig("export.output.path"))
                                + FileUtility.getValidPathString(dir) + FileUtility.getValidFileName(dynamicControlValue) + "."
                                + EPIMConstants.FILE_TYPE_XLSX;
                        FileOutputStream dirOut = new FileOutputStream(exportFileFullPath);
                        eWriter.write(dirOut);
                        dirOut.close();
                        try {
                            this.deleteSXSSFTempFiles(eWriter);
                        } catch (final Exception ex) {
                        }

                    }

                }

            } catch (final Exception e) {
                e.printStackTrace();
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.error", this.bsession));
                final Object[] vargs = {};
                throw new CatalogException("catalog.export", "catalog.error.export", vargs, e, this.bsession);
            }

        } else if (exportFileFormat != 3) {
            this.closeExportFile(exportFileWriter);
            final int itemCountInMainFile = ExportJobSetting.getInstance().getItemCountInMainFile(jobId1);
            // A main file that received no items is deleted. The directory name drops four
            // characters, so "items.csv" is looked up as items/items.csv.
            if (itemCountInMainFile == 0) {
                String fileName = this.exportHistoryVO.getFilename();
                String subDir = FileUtility.getValidPathString(fileName.substring(0, this.exportHistoryVO.getFilename().length() - 4));
                fileName = subDir + fileName;
                final File f = new File(FileUtility.getValidPathString(CatalogExportEngine.outputPath) + FileUtility.getValidPathString(fileName));
                // The result of delete is not checked; a missing file leaves nothing to remove.
                f.delete();
            }

            try {
                // Any failure while closing the remaining writers becomes a CatalogException after
                // the error is logged.
                this.closeAllExportFileWriters(jobId1);

            } catch (final Exception e) {
                this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.error", this.bsession));
                final Object[] vargs = {};
                throw new CatalogException("catalog.export", "catalog.error.export", vargs, e, this.bsession);
            }
        }

        // Format 3 skips both zipping and renaming, so its history keeps the file name it came
        // with.
        if (exportFileFormat != 3) {
            if (createZipFileFlag == true) {
                final String fileName = this.exportHistoryVO.getFilename();
                // Matches ".xlsx" anywhere in the name. Otherwise a three letter extension is
                // assumed, so "items.xml" gives "items" and the zip "items.zip".
                if (fileName.indexOf(".xlsx") != -1) {
                    this.exportFileName = fileName.substring(0, fileName.length() - 5);
                } else {
                    this.exportFileName = fileName.substring(0, fileName.length() - 4);
                }
                final String fullPathDirToZip = FileUtility.getValidPathString(CatalogExportEngine.outputPath) + FileUtility.getValidPathString(this.exportFileName);
                final String fullPathZipFileName = FileUtility.getValidPathString(CatalogExportEngine.outputPath) + this.exportFileName + ".zip";
                // The whole job directory, holding the main file and any per-value files, is
                // zipped. The directory is deleted only after the zip is written, and a failed
                // delete fails the whole finalize.
                ZipUtility.zip(fullPathDirToZip, fullPathZipFileName, false);
                // exportFileName also names the file sent for transmission below.
                this.exportHistoryVO.setFilename(this.exportFileName + ".zip");
                try {
                    FileUtility.deleteFile(fullPathDirToZip);
                } catch (final Exception e) {
                    final Object[] vargs = {};
                    throw new CatalogException("catalog.export", "catalog.error.export", vargs, e, this.bsession);
                }

            } else {
                final String fileName = this.exportHistoryVO.getFilename();
                String dirName = this.exportHistoryVO.getFilename();
                if (fileName.indexOf(".xlsx") != -1) {
                    dirName = fileName.substring(0, fileName.length() - 5);
                } else {
                    dirName = fileName.substring(0, fileName.length() - 4);
                }
                // Without a zip, the stored name becomes the path relative to the output path, so
                // "items.csv" is recorded as items plus items.csv.
                this.exportHistoryVO.setFilename(FileUtility.getValidPathString(dirName) + fileName);
            }
        }

        // a temporary saved set is deleted after the export
        if (isTempSavedSet) {
            final Long savedSetId = ExportJobSetting.getInstance().getSavedSetId(jobId1);
            final SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
            final BsavedSet savedSet = savedSetFacade.getSavedSet(savedSetId, false, this.bsession);
            savedSetFacade.deleteSavedSet(savedSet, this.bsession);
        }

        // transmit the exported file if the job asks for it
        if (this.exportHistoryVO != null && this.exportHistoryVO.getBjob() != null
                && this.exportHistoryVO.getBjob().getTransmitFileInd() != null && this.exportHistoryVO.getBjob().getTransmitFileInd() > 0L) {
            try {
                // Only completed jobs with at least one item are sent, always as the .zip name. A
                // null message from the facade means success; any other text is logged as the
                // reason.
                if (this.exportHistoryVO.getStatus().longValue() == EPIMConstants.EXPORT_JOB_COMPLETED.longValue()
                        && this.exportHistoryVO.getTotalItems() > 0L) {
                    final TransmissionOptionFacade facade = TransmissionOptionFacade
                            .getInstance();
                    final String msg = facade.transmitExportFile(FileUtility.getValidPathString(CatalogExportEngine.outputPath), this.exportFileName + ".zip", false,
                            this.exportHistoryVO.getBjob().getTransmitFileInd(), this.bsession);
                    if (msg == null) {
                        this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.transmitted.sucess", this.bsession));
                    } else {
                        this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.transmitted.fail", this.bsession) + " " + msg);
                    }

                } else {
                    this.writeLog(CatalogExportEngine.env.getMessageByLocale("catalog.export.transmitted.fail", this.bsession)
                            + ": export file did not create sucesfully or did not have any data.");
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // Closed last so the transmission messages above still reach the log file.
        this.closeLog();
        CatalogExportEngine.logger.log(Level.INFO, "Exit jobId=" + jobId1);
        return this.exportHistoryVO;
    }
}
