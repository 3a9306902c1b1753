/*
 * Keeps the working state of each running publish job in one process-wide table keyed by job id,
 * so separate stages of a publish run can share objects such as the spec, output writers, item id
 * sets and lookup maps without passing them along. A job's entry must be created with
 * initJobSetting before anything else. Until then, and after removePublishJobSetting or clear,
 * getters return null (isBatchJob returns false) and setters silently do nothing. Most accessors
 * look up the job's PublishJobSettingObj and forward to the matching property on it. The class
 * also hands out a global record counter and per-hierarchy sort numbers.
 */
package com.mitevan.epim.shared.catalog.util;

import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.PubDamInfo;
import com.mitevan.epim.shared.catalog.PubOutput;
import com.mitevan.epim.shared.catalog.PubRepLinkrelInfoObj;
import com.mitevan.epim.shared.catalog.PubRepLinkrelNode;
import com.mitevan.epim.shared.catalog.PubSpecObj;
import com.mitevan.epim.shared.catalog.PubTotal;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubXmlAttr;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CodeSetDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Callers go through getInstance, but because jobCache is static, an instance made with the
 * implicit public constructor reads and writes the very same jobs.
 */
public class PublishJobSetting {

	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no locking
	 * of its own.
	 */
	private static PublishJobSetting currentInstance = new PublishJobSetting();
	/**
	 * Hashtable makes each single get, put and remove thread-safe on its own, which lets the
	 * unsynchronized accessors below still look entries up consistently. It also rejects null
	 * keys, so passing a null jobId to any method that takes one throws NullPointerException
	 * instead of returning null.
	 */
	private static Hashtable<Long, PublishJobSettingObj> jobCache = new Hashtable<Long, PublishJobSettingObj>();

	/**
	 * Int codes for the publish source; setPubSource takes a plain int, which getPubSource later
	 * hands back as an Integer.
	 */
	public static final int PUB_SOURCE_FILE = 1;
	public static final int PUB_SOURCE_SAVEDSET = 2;
	public static final int PUB_SOURCE_HIERARCHY = 3;
	
	/**
	 * Shared by all jobs, starts at 1 and is not reset by clear; read and advance it through
	 * getRecNum, whose class-level lock guards the increment.
	 */
	public static long recNum = 1;
	
	public static PublishJobSetting getInstance() {
	    return currentInstance;
	}	
	
    /**
     * Builds a fresh settings object from the job history and stores it under jobId. Calling it
     * again for the same id replaces the earlier object, so every value set for that job before is
     * lost. Synchronized on this instance, like the other lifecycle methods.
     */
    public synchronized void initJobSetting(Long jobId, BjobHistory historyVO) {
   		PublishJobSettingObj jobSettingObj = new PublishJobSettingObj(historyVO);
   		jobCache.put(jobId, jobSettingObj);
    }

    /**
     * Returns the stored object itself, so changes made through it are seen by every accessor for
     * the same job; null when the job was never initialized or has been removed.
     */
    public synchronized PublishJobSettingObj getPublishJobSetting(Long jobId) {
    	return jobCache.get(jobId);
    }

    
    /**
     * Only drops the table's reference to the job. Writers kept in the settings object, such as
     * the log, CSV and table-info writers, are not closed by this class.
     */
    public synchronized void removePublishJobSetting(Long jobId) {
    	jobCache.remove(jobId);
    }

    /**
     * Removes every job at once, including any still in progress, after which all their accessors
     * fall back to null; recNum keeps its value.
     */
    public synchronized void clear() {
    	jobCache.clear();
    }

    /**
     * Being static synchronized, it locks the class object rather than the instance, so it does
     * not wait on the instance-synchronized methods. The post-increment returns the value before
     * advancing: 1 on the first call, 2 on the next.
     */
    public synchronized static long getRecNum() {
    	return recNum++;
    }
    
    /**
     * Hands out numbers that count up separately for each hierarchyValue within one job: the first
     * call for a value returns 0, the next 1, then 2, and so on. A second job keeps its own
     * counters. Unlike the lifecycle methods, it is not synchronized.
     */
    public Long getNextProdSortNum(Long jobId, String hierarchyValue)    {

		Long	value = null;		
    	
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj == null)
		{
			// Null rather than a number, so an unknown job cannot be mistaken for the first sort
			// number, which is 0.
			return 	value;
		}    	

		HashMap<String, Long> prodSortHash = jobSettingObj.getProdSortHash();
		// A missing entry means this hierarchy value has not been numbered yet for this job, so
		// counting starts from 0.
		value = prodSortHash.get(hierarchyValue);
		if (value == null)
			value = new Long(0);
		else
			value = Long.valueOf(value.longValue() + 1);
		
		// Long is immutable, so the new number has to be written back for the next call to
		// continue from it.
		prodSortHash.put(hierarchyValue, value);
		
		return value;

    }
    
    /**
     * Like the accessors that follow, it reads through the job's settings object and yields null
     * when jobId has no entry in the table.
     */
    public MasterDetailObject getMasterDetailObject (Long jobId)
    {
    	MasterDetailObject masterDetailObject = null;
    	
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			masterDetailObject = jobSettingObj.getMasterDetailObject();
		}
    	
    	return masterDetailObject;
    }
          
    public BjobHistory getHistoryVO (Long jobId)
    {
    	BjobHistory validationHistoryVO = null;
    	
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			validationHistoryVO = jobSettingObj.getHistoryVO();
		}
    	
    	return validationHistoryVO;
    }

    public PrintWriter getLogFileWriter (Long jobId)
    {
    	PrintWriter logFileWriter = null;
    	
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			logFileWriter = jobSettingObj.getLogFileWriter();
		}
    	
    	return logFileWriter;
    }
    
    /**
     * As with every setter here, the writer is stored only if the job is already initialized; a
     * call made before initJobSetting is dropped without any error.
     */
    public void setLogFileWriter (Long jobId, PrintWriter logFileWriter)
    {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			jobSettingObj.setLogFileWriter(logFileWriter);
		}
    }
    
    
    /**
     * Returns a Boolean rather than a boolean, so an unknown job yields null instead of false;
     * callers that unbox the result must check for null first. This class offers no method that
     * sets the abort flag.
     */
    public synchronized Boolean  isAborted(Long jobId) {

		Boolean	aborted = null;		
		
    	PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
    	if ( jobSettingObj != null ) {
    		// The settings object exposes a primitive, which is boxed here only when the job
    		// exists.
    		aborted = new Boolean(jobSettingObj.isAborted());
    	}
    	
    	return aborted;
    	
    }
    
    public PubRepLinkrelNode getRootNode(Long jobId)
    {
    	PubRepLinkrelNode	value = null;
    	
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			value = jobSettingObj.getRootNode();
		}
    	
    	return value;

    }
    
    public void setRootNode (Long jobId, PubRepLinkrelNode rootNode)
    {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			jobSettingObj.setRootNode(rootNode);
		}
    }

   	public PubSpecObj getPubSpecObj(Long jobId) {

		PubSpecObj	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getPubSpecObj();
		}

		return value;

    }  
    
   	public void setPubSpecObj(Long jobId, PubSpecObj pubSpecObj) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setPubSpecObj(pubSpecObj);
		} 	

    } 

   	public BuserPreference getConvertedUserPref(Long jobId) {

   		BuserPreference	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getConvertedUserPref();
		}

		return value;

    }  
     
   	public void setConvertedUserPref(Long jobId, BuserPreference convertedUserPref) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setConvertedUserPref(convertedUserPref);
		}	

    } 
   	
  	public BpubContext getPubContext(Long jobId) {

   		BpubContext	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getPubContext();
		}

		return value;

    } 
  	
    public void setPrintHierarchy(Long jobId, BcodeSet printHierarchy)
    {
    	PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
    	if ( jobSettingObj != null ) {
    		jobSettingObj.setPrintHierarchy(printHierarchy);
    	}
    }
    
    public BcodeSet getPrintHierarchy(Long jobId) {
        BcodeSet value = null;
        PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
        if ( jobSettingObj != null ) {
            value = jobSettingObj.getPrintHierarchy();
        }
        return value;
    }
    
 	
   	public void setPubContext(Long jobId, BpubContext pubContext) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setPubContext(pubContext);
		}	

    } 

	/**
	 * Boxed Integer, so null can stand for an unknown job rather than a source code.
	 */
	public Integer getPubSource(Long jobId) {

		Integer	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getPubSource();
		}

		return value;

	}    
	    
   	/**
   	 * The int is boxed on the way in, so a source set through this method is never stored as null.
   	 */
   	public void setPubSource(Long jobId, int pubSource) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setPubSource(new Integer(pubSource));
		} 	

    } 

   	public Bpublication getPublication(Long jobId) {

		Bpublication	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getPublication();
		}

		return value;

    }  
    
   	public void setPublication(Long jobId, Bpublication publication) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setPublication(publication);
		} 	

    } 
    
   	public HashSet<Long> getPublicationDeatilItemIdSet(Long jobId) {

   		HashSet<Long>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getPublicationDeatilItemIdSet();
		}

		return value;

    }  
    
   	public void setPublicationDeatilItemIdSet(Long jobId, HashSet<Long> publicationDeatilItemIdSet) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setPublicationDeatilItemIdSet(publicationDeatilItemIdSet);
		} 

    } 
   	
   	public HashMap<String, String> getLinkIdToShortNameHash(Long jobId) {

   		HashMap<String, String>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getLinkIdToShortNameHash();
		}

		return value;

    }  
    
   	public void setLinkIdToShortNameHash(Long jobId, HashMap<String, String> linkIdToShortNameHash) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setLinkIdToShortNameHash(linkIdToShortNameHash);
		} 

    } 

   	public BtextSearchConfig getPendingDateTextSearchConfig(Long jobId) {

   		BtextSearchConfig	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getPendingDateTextSearchConfig();
		}

		return value;

    }  
    
   	public void setPendingDateTextSearchConfig(Long jobId, BtextSearchConfig pendingDateTextSearchConfig) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setPendingDateTextSearchConfig(pendingDateTextSearchConfig);
		} 

    } 

   	public HashMap<String, ArrayList<BcodeSetDetail>> getAttrValueCodeSetHash(Long jobId) {

   		HashMap<String, ArrayList<BcodeSetDetail>>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getAttrValueCodeSetHash();
		}

		return value;

    }  
    
   	public void setAttrValueCodeSetHash(Long jobId, HashMap<String, ArrayList<BcodeSetDetail>> attrValueCodeSetHash) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setAttrValueCodeSetHash(attrValueCodeSetHash);
		} 

    } 
   	   

  	public PubTotal getPubTotal(Long jobId) {

  		PubTotal	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getPubTotal();
		}

		return value;

    }  

  	public void setPubTotal(Long jobId, PubTotal pubTotal) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setPubTotal(pubTotal);
		} 
    }   	
  	
  	public List<String> getOutputImageOrder(Long jobId) {

  		List<String>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getOutputImageOrder();
		}

		return value;

    }  

  	public void setOutputImageOrder(Long jobId, List<String> outputImageOrder) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setOutputImageOrder(outputImageOrder);
		} 
    }  
  	

  	public PubDamInfo getDamInfo(Long jobId) {

  		PubDamInfo	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getDamInfo();
		}

		return value;

    }  
	
  	public void setDamInfo(Long jobId, PubDamInfo damInfo) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setDamInfo(damInfo);
		} 
    } 
	
	
  	
  	public PubOutput getPubOutput(Long jobId) {

  		PubOutput	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getPubOutput();
		}

		return value;

    }  
  	
  	public void setPubOutput(Long jobId, PubOutput pubOutput) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setPubOutput(pubOutput);
		} 
		
    } 

  	public HashMap<String, PubOutput> getPubOutputHash(Long jobId) {

  		HashMap<String, PubOutput>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getPubOutputHash();
		}

		return value;

    }  
  	
  	public void setPubOutputHash(Long jobId, HashMap<String, PubOutput> pubOutputHash) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setPubOutputHash(pubOutputHash);
		} 
    } 

  	
  	/**
  	 * Like the log and table-info PrintWriters, this writer is only stored and handed back here;
  	 * nothing in this class writes to or closes it.
  	 */
  	public CsvWriter getCsvLogWriter(Long jobId) {

  		CsvWriter	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getCsvLogWriter();
		}

		return value;

    }  
	
  	public void setCsvLogWriter(Long jobId, CsvWriter csvLogWriter) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setCsvLogWriter(csvLogWriter);
		} 
    } 
  	
   	public HashSet<String> getOutputImageSet(Long jobId) {

   		HashSet<String>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getOutputImageSet();
		}

		return value;

    }  	
	  	 
   	public void setOutputImageSet(Long jobId, HashSet<String> outputImageSet) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setOutputImageSet(outputImageSet);
		} 

    } 	
   	
   	public HashSet<String> getOutputImagePathSet(Long jobId) {

   		HashSet<String>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getOutputImagePathSet();
		}

		return value;

    }  	
	  	 
   	public void setOutputImagePathSet(Long jobId, HashSet<String> outputImagePathSet) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setOutputImagePathSet(outputImagePathSet);
		} 


    } 	
   	
   	/**
   	 * Published and unpublished item id sets are two independent properties; nothing in this class
   	 * keeps them disjoint or moves ids between them.
   	 */
   	public HashSet<Long> getPublishedItemIdSet(Long jobId) {

   		HashSet<Long>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getPublishedItemIdSet();
		}

		return value;

    }  	
	  	 
   	public void setPublishedItemIdSet(Long jobId, HashSet<Long> publishedItemIdSet) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setPublishedItemIdSet(publishedItemIdSet);
		} 

    } 	
   	
  	public HashSet<Long> getUnpublishedItemIdSet(Long jobId) {

   		HashSet<Long>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getUnpublishedItemIdSet();
		}

		return value;

    }  	
	  	 
   	public void setUnpublishedItemIdSet(Long jobId, HashSet<Long> unpublishedItemIdSet) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setUnpublishedItemIdSet(unpublishedItemIdSet);
		} 

    } 	
  	
   	public HashSet<Long> getInputMainItemIdSet(Long jobId) {

   		HashSet<Long>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getInputMainItemIdSet();
		}

		return value;

    }  	
	  	 
   	public void setInputMainItemIdSet(Long jobId, HashSet<Long> inputMainItemIdSet) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setInputMainItemIdSet(inputMainItemIdSet);
		} 

    } 	
   	
   	/**
   	 * Nested lookup keyed first by a Long and then by a String; the setter replaces the whole
   	 * outer map as one value rather than merging entries.
   	 */
   	public HashMap<Long,HashMap<String,CodeSetDetailObject>> getCodeDetailHash(Long jobId) {

   		HashMap<Long,HashMap<String,CodeSetDetailObject>>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getCodeDetailHash();
		}

		return value;

    }  	
	  	 
   	public void setCodeDetailHash(Long jobId, HashMap<Long,HashMap<String,CodeSetDetailObject>> codeDetailHash) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setCodeDetailHash(codeDetailHash);
		} 

    } 	
  	
   	/**
   	 * This map and the one under getDynFmtAttrIdForNodeHash have the same type but are separate
   	 * properties, each read and set through its own pair of methods.
   	 */
   	public HashMap<String,LinkedHashMap<String, BformatAttr>> getDynFmtAttrIdHash(Long jobId) {

   		HashMap<String,LinkedHashMap<String, BformatAttr>> value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getDynFmtAttrIdHash();
		}

		return value;

    }  	
	  	 
   	public void setDynFmtAttrIdHash(Long jobId, HashMap<String,LinkedHashMap<String, BformatAttr>> dynFmtAttrIdHash) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setDynFmtAttrIdHash(dynFmtAttrIdHash);
		} 

    } 	
   	
   	public HashMap<String,LinkedHashMap<String, BformatAttr>> getDynFmtAttrIdForNodeHash(Long jobId) {

   		HashMap<String,LinkedHashMap<String, BformatAttr>> value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getDynFmtAttrIdForNodeHash();
		}

		return value;

    }  	
	  	 
   	public void setDynFmtAttrIdForNodeHash(Long jobId, HashMap<String,LinkedHashMap<String, BformatAttr>> dynFmtAttrIdForNodeHash) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setDynFmtAttrIdForNodeHash(dynFmtAttrIdForNodeHash);
		} 

    } 	   	

  	
   	/**
   	 * Kept as an ArrayList, so the columns come back in the order the caller stored them.
   	 */
   	public ArrayList<BpubXmlAttr> getOutputColumnOrder(Long jobId) {

   		ArrayList<BpubXmlAttr>	value = null;
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			value = jobSettingObj.getOutputColumnOrder();
		}

		return value;

    }  	
	  	 
   	public void setOutputColumnOrder(Long jobId, ArrayList<BpubXmlAttr> outputColumnOrder) {
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if ( jobSettingObj != null ) {
			jobSettingObj.setOutputColumnOrder(outputColumnOrder);
		}

    } 	
   	
   	public PrintWriter getTableInfoFileWriter (Long jobId)
   	{
		PrintWriter	value = null;

		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			value = jobSettingObj.getTableInfoFileWriter();		
		}

		return value;
   	}

   	public void setTableInfoFileWriter (Long jobId, PrintWriter tableInfoFileWriter)
   	{
   		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
   		if (jobSettingObj != null) {
   			jobSettingObj.setTableInfoFileWriter(tableInfoFileWriter);
   		}
   	}  
   	 	
   	/**
   	 * Returns a plain boolean, so an unknown job reads as not a batch job, unlike isAborted, which
   	 * returns null in that case.
   	 */
   	public boolean isBatchJob (Long jobId)
   	{
   		boolean	value = false;
   		
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			value = jobSettingObj.isBatchJob();
		}

		return value;
   	}
   	
   	public void setBatchJob (Long jobId, boolean batchJob)
   	{
   		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
   		if (jobSettingObj != null) {
   			jobSettingObj.setBatchJob(batchJob);
   		}
   	}
  
   	/**
   	 * Holds PubOutput values keyed by String, like getPubOutputHash, but as a distinct property,
   	 * so the two maps are set and read independently.
   	 */
   	public HashMap<String, PubOutput> getOutputTableAndFileHash (Long jobId)
   	{
		HashMap<String, PubOutput>	value = null;

		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			value = jobSettingObj.getOutputTableAndFileHash();
		}

		return value;
   	}

   	public void setOutputTableAndFileHash (Long jobId, HashMap<String,PubOutput> outputTableAndFileHash)
   	{
   		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
   		if (jobSettingObj != null) {
   			jobSettingObj.setOutputTableAndFileHash(outputTableAndFileHash);
   		}
   	}   	
   	
   	public HashMap<String, PubRepLinkrelInfoObj> getRepLinkRelInfoHash (Long jobId)
   	{
		HashMap<String, PubRepLinkrelInfoObj>	value = null;

		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			value = jobSettingObj.getRepLinkRelInfoHash();
		}

		return value;
   	}

   	public void setRepLinkRelInfoHash (Long jobId, HashMap<String,PubRepLinkrelInfoObj> repLinkRelInfoHash)
   	{
   		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
   		if (jobSettingObj != null) {
   			jobSettingObj.setRepLinkRelInfoHash(repLinkRelInfoHash);
   		}
   	}  
   	
   	/**
   	 * Like the other per-job accessors, it reaches jobCache without the instance lock and relies
   	 * on Hashtable's own per-call locking.
   	 */
   	public Long getPendingRequestJobObjSetId (Long jobId)
   	{
   		Long	value = null;
  
		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
		if (jobSettingObj != null) {
			value = jobSettingObj.getPendingRequestJobObjSetId();
		}
		
		return value;
   	}
   	
   	public void setPendingRequestJobObjSetId (Long jobId, Long pendingRequestJobObjSetId)
   	{
   		PublishJobSettingObj jobSettingObj = jobCache.get(jobId);
   		if (jobSettingObj != null) {
   			jobSettingObj.setPendingRequestJobObjSetId(pendingRequestJobObjSetId);
   		}

   	}
        
}
