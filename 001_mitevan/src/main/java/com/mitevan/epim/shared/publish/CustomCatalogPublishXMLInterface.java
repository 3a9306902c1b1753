/*
 * Declares the hooks a custom XML catalog publisher implements: a per-item publishData call that
 * returns a link-relation node, batch variants keyed by publish, record or saved-set IDs,
 * initialization with a log writer and session, an abort check, access to the publish output and a
 * per-job multi-thread finalization step.
 */
package com.mitevan.epim.shared.publish;

import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.catalog.PubOutput;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * This class defines the full set of methods that may be implemented during catalog publishing run.
 */
public interface CustomCatalogPublishXMLInterface {
	
	/**
	 * Publishes the data of a single item to XML.
	 */
	PubRepLinkrelNode  publishData(BpubContext bpubContext, MasterDetailObject mdItem, 
			BtextSearchConfig btextSearchConfig, Bpublication bp, String pubTypeCode, 
			PubSpecObj pubSpecObj, PubDamInfo pubDamInfo, String fullPathDirToZip,
			String fileName, HashSet<Long> relatedItemMapIDs, Long jobId, BjobHistory jh, 
			PubTotal pubTotal, StringBuffer itemCache) throws Exception;   
		
		public PubOutput getPubOutput();
		
		/**
		 * Initializes a custom publish
		 * 
		 * @param w
		 * @param bSession
		 */
		public void initialize(PrintWriter w, Bsession bSession);

		
		public boolean isJobAborted();
		
		/**
		 * The publish ID comes first here but second in publishDataFromSavedSetBatch, so check
		 * argument order when calling either batch method.
		 */
		public void publishDataBatch(Long publishId, Long recordId, ArrayList<Long> list) throws CatalogException;
	    public void publishDataFromSavedSetBatch(Long savedSetId, Long publishId, ArrayList<Long> list) throws CatalogException;
	    /**
	     * Declared to throw any Exception, unlike the two batch methods, which are limited to
	     * CatalogException.
	     */
	    public void finalizeMultiThread(Long jobId) throws Exception;
}
