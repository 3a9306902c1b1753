package com.mitevan.epim.shared.publish;

import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.util.CatalogException;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Set;

/**
 * Hooks for a custom publish run. The three processPublishedData overloads cover the three places
 * published data can sit: a database table, a writer, or a string buffer. The setters supply the
 * log writer, job ID and publication context that the other methods work against.
 */
public interface CustomPublishAction {
	  public void     setLogWriter(PrintWriter w);
	  public void     setJobId(Long jobId);
	  public void     setPubContextId(Long pubContextId);
	  
	  /**
	   * This is the task that needs to be carried out after the tabular data is obtained.
	   * 
	   * You obtain your tabular data from the pubs_tmp_<pub_id> table.
	   * 
	   * Example: 
	   * 			select "print " + fileId + ",'" + ItemId + "','" + ENTRY_STATUS_IND + "','" + ENT_STR_CHANGED_FLAG + "' " +
	   *		 	"from pubs_tmp_20790 order by pubs_tmp_cursor_id for read only"
	   * 		
	   * @param tableName name of the table holding the published data
	   */
	  public long     processPublishedData(String tableName) throws CatalogException;
	  
	  /**
	   * This is an alternative means of obtaining the data, handling the data records directly 
	   * through the given writer.
	   * 
	   * @param fileWriter
	   */
	  public long     processPublishedData(Writer fileWriter) throws CatalogException;
	  
	  
	 /**
	   * Alternative means of handling the published data where the output is neither a file nor a table:
	   * the requested item info is kept in a comma delimited string buffer in the job.
	   */
	public long     processPublishedData(StringBuffer outputBuf) throws CatalogException;
	  
	  /**
	   * These are the names of the columns to be removed before writing the CSV file
	   * 
	   */
	  public Set<String> getColumnNamesToBeRemovedFromCSVFile();

	  /**
	   * This is the task that need to be carried out after publishing the data. 
	   * The file to be zipped is in fullPathDirToZip + "/" + fileName location
	   * You can post this file to remote server using FTP, HTTP, Web Service, etc.
	   * 
	   */
	  public long     postPublish(String fullPathDirToZip, String fileName, 
			                      PubSpecObj pubSpecObj, BpubContext bpubContext) throws Exception;
	  /**
	   * The method called before zipping and after the publishing job completion stage.
	   * This allows you to do any tasks after job completion like for example sending
	   * notification email, etc.
	   */
	  public boolean jobCompleteNotification(String fullPathDirToZip, String fileName, 
              PubSpecObj pubSpecObj, BpubContext bpubContext, PubTotal pt) throws Exception;
		
	  
}
