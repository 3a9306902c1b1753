/*
 * Supplies do-nothing versions of the publish hooks on top of BaseCustomPublishAction: each
 * processPublishedData variant and postPublish return 0, no CSV columns are named for removal, and
 * jobCompleteNotification reports true.
 */
package com.mitevan.epim.shared.publish;

import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.util.CatalogException;

import java.io.Writer;
import java.util.Set;

public class DefaultCustomPublishAction extends BaseCustomPublishAction {
		
		public long processPublishedData(String tableName) throws CatalogException {
			// do nothing
			return 0;
		}
		
	
		 public  long     processPublishedData(Writer fileWriter) throws CatalogException {
			 return 0L;
		 }
		 
		 public  long     processPublishedData(StringBuffer outputBuf) throws CatalogException {
				 return 0L;
		}
	  
	     /**
	      * Returns null rather than an empty set, so any caller must test for null before
	      * iterating.
	      */
	     public Set<String> getColumnNamesToBeRemovedFromCSVFile() {
			  return null;
		 }
		 
		public long postPublish(String fullPathDirToZip, String fileName, 
				                                PubSpecObj pubSpecObj, BpubContext bpubContext) throws Exception {
			// do nothing
			return 0;
		}

		public boolean jobCompleteNotification(String fullPathDirToZip, String fileName, 
                PubSpecObj pubSpecObj, BpubContext bpubContext, PubTotal pt) throws Exception{
			// Reports true without inspecting the totals or the output file.
			return true;
		}
		
}
