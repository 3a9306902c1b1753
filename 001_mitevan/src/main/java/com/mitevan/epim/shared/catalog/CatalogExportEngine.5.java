package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.util.CatalogException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;

public class CatalogExportEngine {
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    protected static JobsFacade jobsFacade = com.mitevan.epim.shared.facade.JobsFacade.getInstance();
    private Long jobId;
    protected PrintWriter exportFileWriter = null;
    protected int exportFileFormat = 0;

    /**
     * Get tax-node specific export file writer
     * @param exportJobId ExportJob Id
     * @param taxNodeValue tax node value
     * @param extendedAttrColumns The extended attribute columns
     * @param fileExtension The file name extension
     * @param additionalColumns The list of additional columns to be added to the file
     * @param session Hibernate session
     * @return PrintWriter  export file writer
     * @throws Exception throws exception
     */
    protected synchronized PrintWriter getExportFileWriter(Long exportJobId, String taxNodeValue, HashMap<Long, String> extendedAttrColumns,
            String fileExtension, ArrayList<String> additionalColumns, Session session) throws Exception {
        // Get the tax-node file map of this job; it may be null.
        HashMap<String,PrintWriter> taxNodeExportFileMap = ExportJobSetting.getInstance().getTaxNodeExportFileMap(exportJobId);
        BformatAttr dynamicAttr = ExportJobSetting.getInstance().getDynamicAttr(exportJobId);

        // Synchronized so two threads on this engine cannot both miss the lookup for one node and
        // open two writers for it.
        if (taxNodeExportFileMap != null) {
            exportFileWriter = taxNodeExportFileMap.get(taxNodeValue);
        }

        if (exportFileWriter == null) {
            // The file is named after the tax node, so node "A1" with extension "csv" writes to
            // "A1.csv".
            exportFileWriter = createExportWriter(taxNodeValue + "." + fileExtension);

            if (taxNodeExportFileMap == null) {
                taxNodeExportFileMap = new HashMap<String, PrintWriter>();
            }

            // The map is stored back for the job so later rows for the same node reuse this writer
            // instead of reopening the file.
            taxNodeExportFileMap.put(taxNodeValue, exportFileWriter);
            ExportJobSetting.getInstance().setTaxNodeExportFileMap(exportJobId, taxNodeExportFileMap);

            // The header is written only when the file is first opened, so each tax-node file gets
            // exactly one header row.
            this.exportHeader(exportJobId, exportFileFormat, null, null, this.exportFileWriter, null, additionalColumns, extendedAttrColumns, session, dynamicAttr, false);
        }
        return exportFileWriter;
    }

    /**
     * Closes all tax-node and file writers registered for the job.
     *
     * @param exportJobId ExportJob Id
     * @throws Exception throws exception
     */
    protected synchronized void closeAllExportFileWriters(Long exportJobId) throws Exception {
        HashMap<String, PrintWriter> taxNodeExportFileMap = ExportJobSetting.getInstance().getTaxNodeExportFileMap(exportJobId);
        PrintWriter pw = null;
        // Null or empty maps are skipped; every writer present is closed, tax-node writers first,
        // then the general file writers.
        if (taxNodeExportFileMap != null && taxNodeExportFileMap.size() > 0) {
            Iterator<String> iter = taxNodeExportFileMap.keySet().iterator();
            while (iter.hasNext()) {
                String taxNode = iter.next();
                pw = taxNodeExportFileMap.get(taxNode);
                pw.close();
            }
        }

        Hashtable<String, PrintWriter> fileWriterMap = ExportJobSetting.getInstance().getFileWriterMap(exportJobId);
        if (fileWriterMap != null && fileWriterMap.size() > 0) {
            Iterator<String> iter = fileWriterMap.keySet().iterator();
            while (iter.hasNext()) {
                String node = iter.next();
                pw = fileWriterMap.get(node);
                pw.close();
            }
        }
    }

    /**
     * Compose item id list from a list of repositoryitems
     */
    private static String composeItemIdList(ArrayList<CustomRepositoryItem> repoItems) throws Exception {
    	String itemIdList = "";
    	
    	// Null or empty input yields an empty string.
    	if (repoItems!=null && repoItems.size()>0 ) {
    		Iterator<CustomRepositoryItem> iter = repoItems.iterator();
    		boolean first = true;
    		while (iter.hasNext()) {
    			CustomRepositoryItem cri = iter.next();
    			if (first) {
    				first = false;
    			} else {
    				itemIdList += ", ";
    			}
    			// Ids are joined with ", ", so ids 3, 7 and 12 give "3, 7, 12".
    			itemIdList += cri.getItemId().intValue();
    		}
    	}
    	
    	return itemIdList;
    }
    
    /**
     * Tells whether the history's job is a temporary saved-set population job.
     */
    private boolean isTemporarySavedSet(BjobHistory theExportHistoryVO)
			throws CatalogException {
    	
    	boolean retVal = false;
    	
    	logger.log(Level.INFO,"Enter jobId="+jobId);
    	// A missing history or job counts as not temporary, and the facade is not consulted.
    	if (theExportHistoryVO!=null 
    			&& theExportHistoryVO.getBjob()!=null) {
    		
    		Bjob job = theExportHistoryVO.getBjob();
    		retVal = jobsFacade.isSpecialPopulationJob(job, "_TEMP_SS");
    	} 
    	
    	return retVal;
    
    }
}
