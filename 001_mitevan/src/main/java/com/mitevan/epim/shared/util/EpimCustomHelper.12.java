package com.mitevan.epim.shared.util;
import com.mitevan.epim.shared.model.Bsession;
import java.util.ArrayList;
import java.util.HashMap;

public class EpimCustomHelper {
    // Applies a list of delta data descriptions to an XLSX workbook, reporting timings and errors.
    public static boolean changeXlsxFilePartialData (String xlsxSrcFilePath, String xlsxTargetFilePath, String xlsxFileEncodeName,
                                                     ArrayList<HashMap<String, String>> curDataFileDeltaInfoMapList, StringBuffer errBuf, Bsession bsession) {
        long startTotalTime = System.currentTimeMillis();

        boolean ret = true;
        XlsxFileChangeHelper xlsxChangeHelper = null;
        try {
            xlsxChangeHelper = new XlsxFileChangeHelper(xlsxSrcFilePath, xlsxTargetFilePath, xlsxFileEncodeName);
            xlsxChangeHelper.open();
        }catch (Exception ex) {
            ex.printStackTrace();
            errBuf.append( ex.getMessage());
            // The helper exists only if the constructor succeeded and open() then failed.
            if (xlsxChangeHelper != null) {
                xlsxChangeHelper.clean();
            }
            return false;
        }

        try {
            if (curDataFileDeltaInfoMapList!=null && curDataFileDeltaInfoMapList.size()>0) {
                boolean isOk = false;
                HashMap<String, String> curDataInfoMap = null;
                long startTime = System.currentTimeMillis();
                long pTime = 0;
                for (int i = 0; i < curDataFileDeltaInfoMapList.size(); i++) {
                    curDataInfoMap = curDataFileDeltaInfoMapList.get(i);
                    // Null or empty entries are skipped without flagging an error.
                    if (curDataInfoMap == null || curDataInfoMap.size() <= 0) continue;
                    String deltaDataFileType = curDataInfoMap.get("dataFileType");
                    String deltaDataFilePath = curDataInfoMap.get("dataFilePath");
                    String deltaDataFileEncodeName = curDataInfoMap.get("dataFileEncoding");
                    String deltaDataFileDelimiter = curDataInfoMap.get("dataFileDelim");

                    String sheetIndexStr = curDataInfoMap.get("targetTableAreaSheetNum");
                    int targetTableSheetIndex = 0;
                    try {
                        // A missing or non-numeric sheet number, including null, falls back to
                        // sheet 0.
                        targetTableSheetIndex = Integer.parseInt( sheetIndexStr);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        targetTableSheetIndex = 0;
                    }
                    String targetTableStartCellRefStr = curDataInfoMap.get("targetTableAreaStartCellRef");
                    String targetTableEndCellRefStr = curDataInfoMap.get("targetTableAreaEndCellRef");
                    String fillDirectionTypeStr = curDataInfoMap.get("recordFillDirection");
                    int targetTableFillDirectionType = 0;
                    // Any value starting with "h" in any case gives 1, so "Horizontal" gives 1.
                    // Null or anything else, such as "vertical", gives 0.
                    if (fillDirectionTypeStr != null && fillDirectionTypeStr.toLowerCase().startsWith("h")) {
                        targetTableFillDirectionType = 1;
                    }

                    // Reset for each entry, so pTime covers only this delta's update.
                    startTime = System.currentTimeMillis();

                    isOk = xlsxChangeHelper.updateTargetTableCellsWithDeltaDataFile(deltaDataFileType, deltaDataFilePath, deltaDataFileEncodeName, deltaDataFileDelimiter,
                            targetTableSheetIndex, targetTableStartCellRefStr, targetTableEndCellRefStr, targetTableFillDirectionType, errBuf);

                    pTime = System.currentTimeMillis() - startTime;
                    System.err.println("PTime = " + pTime + " for apply data file deltaDataFilePath " + deltaDataFilePath + " deltaDataFileType " + deltaDataFileType +
                            " xlsxSrcFilePath = " + xlsxSrcFilePath + " xlsxTargetFilePath " + xlsxTargetFilePath);
                    // A failed delta does not stop the loop. Later entries are still applied, and
                    // the method returns false at the end.
                    if (!isOk) {
                        ret = false;
                    }
                }
            }
            // close() runs even when the list is null or empty.
            xlsxChangeHelper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            errBuf.append( ex.getMessage());
            // Cleanup on failure here replaces close(), which was skipped. The helper is never
            // null at this point, because a failed open returns early.
            xlsxChangeHelper.clean();
            ret = false;
        }

        System.err.println("PTime = " + (System.currentTimeMillis()-startTotalTime) +
                " for update xlsx file xlsxTargetFilePath " + xlsxTargetFilePath + " based on orig file xlsxSrcFilePath " + xlsxSrcFilePath);

        return ret;
    }

}
