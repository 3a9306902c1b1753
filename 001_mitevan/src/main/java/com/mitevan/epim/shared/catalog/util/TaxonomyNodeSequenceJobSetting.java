/*
 * Keeps, for each running taxonomy node sequence job, the settings it was started with in one
 * process-wide table keyed by job id, so other code can look them up and flag the job as aborted.
 * A caller registers a job with setTaxonomyNodeSequenceJobSetting, reads values back through the
 * per-field getters, adds to its update count, and calls removeTaxonomyNodeSequenceJobSetting when
 * done. Each getter looks the job up and returns null, or 0 for primitives, when the id has no
 * entry. Aborting only sets a flag on the entry, so the running job must poll isAborted to stop.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;

import org.hibernate.Session;

/*
 * This class is used to store the taxonomy node sequence job settings per job id
 * We keep track of this information so that we can abort it later
 */
public class TaxonomyNodeSequenceJobSetting {
    /**
     * Created eagerly when the class loads, so getInstance never returns null. The constructor is
     * not private, but the table below is static, so any instance reads and writes the same
     * entries.
     */
    private static TaxonomyNodeSequenceJobSetting currentInstance = new TaxonomyNodeSequenceJobSetting();
	
    /**
     * Holds at most one entry per job id. Hashtable rejects null keys and values, so passing a
     * null jobId to put, get or remove throws NullPointerException rather than returning null.
     */
    private static Hashtable<Long,TaxonomyNodeSequenceJobSettingObj> TaxonomyNodeSequenceJobCache 
    		= new Hashtable<Long,TaxonomyNodeSequenceJobSettingObj>();
	
    public static TaxonomyNodeSequenceJobSetting getInstance() {
        return currentInstance;
    }


    /**
     * Builds a new holder and stores it under jobId. A second call with the same id replaces the
     * earlier entry, which resets its abort flag to false and drops its state. Synchronized on the
     * singleton, so it cannot interleave with remove, clear or the count update.
     */
    public synchronized void setTaxonomyNodeSequenceJobSetting(Long jobId, BjobHistory historyVO, MasterRepositoryObject mro,
            MasterRepositoryObject lrMro, Session session, 
    		PrintWriter logFileWriter, 
    		HashMap<Long,String> priKeyNames,  HashMap<String,String> pkNameMap,
    		String taxonomyName, String nodeValue, long operation,
    		int classificationType, BlinkRelationship lr, 
    		BformatAttr taxonomyNodeFA, BformatAttr sequenceNumFA, BformatAttr taxonomyFA, BformatAttr productIdFA,
    		Long profileId, HashMap<String, String> joinColMap) {
    	TaxonomyNodeSequenceJobSettingObj TaxonomyNodeSequenceJobSettingObj = new TaxonomyNodeSequenceJobSettingObj(
    			historyVO, mro, lrMro, session, logFileWriter, priKeyNames, pkNameMap, taxonomyName, 
    			nodeValue, operation, classificationType, lr, taxonomyNodeFA, sequenceNumFA, taxonomyFA, 
    			productIdFA, profileId, joinColMap);
    	TaxonomyNodeSequenceJobCache.put(jobId, TaxonomyNodeSequenceJobSettingObj);
    }
    
    /**
     * Removing an id that has no entry does nothing. Afterwards the getters return null or 0 for
     * this job and abort has no effect.
     */
    public synchronized void removeTaxonomyNodeSequenceJobSetting(Long jobId) {
    	TaxonomyNodeSequenceJobCache.remove(jobId);
    }
    
    /**
     * Drops every job, including any that have been flagged as aborted.
     */
    public synchronized void clear() {
        TaxonomyNodeSequenceJobCache.clear();
    }

    /**
     * This getter and the ones below are not synchronized on the singleton; each makes a single
     * Hashtable lookup under Hashtable's own lock. An unknown jobId gives null.
     */
    public BlinkRelationship getLinkRelationship(Long jobId) {
        BlinkRelationship value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getLinkRelationship();
        }
        return value;
    }   


    public Long getProfileId(Long jobId) {
        Long value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getProfileId();
        }
        return value;
    }   

    public String getTaxonomyName(Long jobId) {
        String value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getTaxonomyName();
        }
        return value;
    }   


    public BformatAttr getProductIdFA(Long jobId) {
        BformatAttr value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getProductIdFA();
        }
        return value;
    }   

    public BformatAttr getTaxonomyNodeFA(Long jobId) {
        BformatAttr value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getTaxonomyNodeFA();
        }
        return value;
    }   

    public BformatAttr getSequenceNumFA(Long jobId) {
        BformatAttr value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getSequenceNumFA();
        }
        return value;
    }   

    public BformatAttr getTaxonomyFA(Long jobId) {
        BformatAttr value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getTaxonomyFA();
        }
        return value;
    }   
    
    public String getNodeValue(Long jobId) {
        String value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getNodeValue();
        }
        return value;
    }   

    
    /**
     * Returns 0 when no entry exists, so a caller cannot tell a missing job from one stored with
     * operation 0.
     */
    public long getOperation(Long jobId) {
        long value = 0;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getOperation();
        }
        return value;
    }   

    /**
     * Returns 0 for an unknown job, just as getOperation does, which is indistinguishable from a
     * stored type of 0.
     */
    public int getClassificationType(Long jobId) {
        int value = 0;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getClassificationType();
        }
        return value;
    }   

    public  BjobHistory getHistoryVO(Long jobId) {
    	BjobHistory historyVO = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
            historyVO = taxonomyNodeSequenceJobSettingObj.getHistoryVO();
        }
        return historyVO;
    }
    
    
    public MasterRepositoryObject getMasterRepositoryObject(Long jobId) {
    	MasterRepositoryObject mro = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
            mro = taxonomyNodeSequenceJobSettingObj.getMasterRepositoryObject();
        }
        return mro;
    }
    

    public MasterRepositoryObject getLRMasterRepositoryObject(Long jobId) {
    	MasterRepositoryObject mro = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
            mro = taxonomyNodeSequenceJobSettingObj.getLRMasterRepositoryObject();
        }
        return mro;
    }
    

    public HashMap<String, String> getJoinColMap(Long jobId) {
        HashMap<String, String> value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getJoinColMap();
        }
        return value;
    }   


    public HashMap<Long, String> getPriKeyNames(Long jobId) {
        HashMap<Long, String> value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getPriKeyNames();
        }
        return value;
    }   

    
    public HashMap<String, String> getPkNameMap(Long jobId) {
        HashMap<String, String> value = null;
        TaxonomyNodeSequenceJobSettingObj taxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(taxonomyNodeSequenceJobSettingObj!= null) {
        	value = taxonomyNodeSequenceJobSettingObj.getPkNameMap();
        }
        return value;
    }   

    
    
    /**
     * Returns the Session object passed at registration, not a new one, so every caller with this
     * jobId works on that same session.
     */
    public Session getSession(Long jobId) {
    	Session session = null;
        TaxonomyNodeSequenceJobSettingObj TaxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(TaxonomyNodeSequenceJobSettingObj!= null) {
            session =TaxonomyNodeSequenceJobSettingObj.getSession();
        }
        return session;
    }
    
    
    /**
     * Returns the writer passed at registration; this class never opens or closes it.
     */
    public PrintWriter getLogFileWriter(Long jobId) {
    	PrintWriter logFileWriter = null;
        TaxonomyNodeSequenceJobSettingObj TaxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(TaxonomyNodeSequenceJobSettingObj!= null) {
        	logFileWriter = TaxonomyNodeSequenceJobSettingObj.getLogFileWriter();
        }
        return logFileWriter;
    }


    
   
    /**
     * An unknown jobId is ignored without error. Holding the singleton lock serializes the
     * read-then-write on the shared history object across threads using this method.
     */
    public synchronized void updateTaxonomyNodeSequenceHistoryCount(Long jobId,long proccesedItems) {
        TaxonomyNodeSequenceJobSettingObj TaxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(TaxonomyNodeSequenceJobSettingObj!= null) {
        	TaxonomyNodeSequenceJobSettingObj.updateTaxonomyNodeSequenceHistoryCount(proccesedItems);
        }
    }

    
    /**
     * Gives a three-way result: null when the job has no entry, otherwise a Boolean for its flag.
     * Unboxing the result straight into a boolean throws NullPointerException for an unknown job,
     * and since a new Boolean is created each call, compare with equals or booleanValue, not ==.
     */
    public Boolean isAborted(Long jobId) { 
    	Boolean aborted = null;
        TaxonomyNodeSequenceJobSettingObj TaxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(TaxonomyNodeSequenceJobSettingObj!= null) {
        	aborted = new Boolean(TaxonomyNodeSequenceJobSettingObj.isAborted());
        }
        return aborted;
    }
        
    /**
     * Only sets the entry's flag; nothing here stops the job. An abort sent before the job is
     * registered, or after it is removed, is lost, and a later set for the same id starts with the
     * flag cleared.
     */
    public void abort(Long jobId) {
        TaxonomyNodeSequenceJobSettingObj TaxonomyNodeSequenceJobSettingObj = TaxonomyNodeSequenceJobCache.get(jobId);
        if(TaxonomyNodeSequenceJobSettingObj!= null) {
        	TaxonomyNodeSequenceJobSettingObj.abort();
        }
   }
    
    
    /**
     * One holder per registered job. Every field is fixed at construction except the abort flag
     * and the update count kept inside historyVO.
     */
    private class TaxonomyNodeSequenceJobSettingObj {
    	private Session session;
        private BjobHistory historyVO;
    	private PrintWriter logFileWriter;
    	private MasterRepositoryObject mro;
        private MasterRepositoryObject lrMro;
        private HashMap<Long,String> priKeyNames;  
        private HashMap<String,String> pkNameMap;  
    	/**
    	 * Starts false; only abort changes it and nothing sets it back.
    	 */
    	private boolean aborted = false;
    	private String taxonomyName;
    	private String nodeValue;
    	private long operation;
    	private int classificationType;
		private BformatAttr taxonomyNodeFA;
		private BformatAttr sequenceNumFA;
		private BformatAttr taxonomyFA;
		private BformatAttr productIdFA;
		private BlinkRelationship lr;
		private Long profileId;
		private HashMap<String, String> joinColMap;  
		
		/**
		 * Stores each argument's reference as given without copying, so later changes a caller
		 * makes to the maps or the history object are seen through the getters.
		 */
		public TaxonomyNodeSequenceJobSettingObj(BjobHistory historyVO, MasterRepositoryObject mro, MasterRepositoryObject lrMro, Session session, 
        		PrintWriter logFileWriter, HashMap<Long, String> priKeyNames, HashMap<String, String> pkNameMap, String taxonomyName,
        		String nodeValue, long operation, int classificationType, BlinkRelationship lr, BformatAttr taxonomyNodeFA, BformatAttr sequenceNumFA,
        		BformatAttr taxonomyFA, BformatAttr productIdFA, Long profileId, HashMap<String, String> joinColMap ) {
            this.historyVO = historyVO;
            this.mro = mro;
            this.lrMro = lrMro;
            this.session = session;
            this.logFileWriter = logFileWriter;
            this.priKeyNames = priKeyNames;  
            this.pkNameMap = pkNameMap;  
            this.taxonomyName = taxonomyName;
            this.nodeValue = nodeValue; 
            this.operation = operation; 
            this.classificationType = classificationType; 
            this.lr = lr;
            this.taxonomyNodeFA = taxonomyNodeFA; 
            this.sequenceNumFA = sequenceNumFA; 
            this.taxonomyFA = taxonomyFA; 
            this.productIdFA = productIdFA; 
            this.profileId = profileId; 
            this.joinColMap = joinColMap;
        }
        
        public PrintWriter getLogFileWriter() {
            return this.logFileWriter;
        }
        
        public MasterRepositoryObject getMasterRepositoryObject() {
            return this.mro;
        }       
        
        public MasterRepositoryObject getLRMasterRepositoryObject() {
            return this.lrMro;
        }       

        public Session getSession() {
            return this.session;
        }

   
		public Long getProfileId() {
			return profileId;
		}

		public BlinkRelationship getLinkRelationship() {
			return this.lr;		}

		public BformatAttr getProductIdFA() {
			return productIdFA;
		}

		public BformatAttr getTaxonomyNodeFA() {
			return taxonomyNodeFA;
		}

		public BformatAttr getTaxonomyFA() {
			return taxonomyFA;
		}

		public BformatAttr getSequenceNumFA() {
			return sequenceNumFA;
		}

		public HashMap<String, String> getJoinColMap() {
			return joinColMap;
		}

		public HashMap<Long,String> getPriKeyNames() {
			return priKeyNames;
		}
		
		public HashMap<String,String> getPkNameMap() {
			return pkNameMap;
		}

		public String getTaxonomyName() {
			return taxonomyName;
		}

		public String getNodeValue() {
			return nodeValue;
		}

		public long getOperation() {
			return operation;
		}
		
		public int getClassificationType() {
			return classificationType;
		}
		
		public  BjobHistory getHistoryVO() {
            return this.historyVO;
        }
		
		 /**
		  * Adds proccesedItems to the count already stored on historyVO, treating a null count as
		  * 0. For example, a stored 40 plus 10 processed items gives 50; a null count plus 10
		  * gives 10. historyVO must not be null, or this throws NullPointerException.
		  */
		 public void updateTaxonomyNodeSequenceHistoryCount(long proccesedItems) {
	        		// The parameter is reused to hold the new total before it is written back.
	        		proccesedItems = proccesedItems + (historyVO.getNumItemUpdates() != null ? (historyVO.getNumItemUpdates().longValue()) : 0);
	        		historyVO.setNumItemUpdates(new Long(proccesedItems));
	        	}
       
        public boolean isAborted() {
            return aborted;
        }
           
        public void abort() {
        	this.aborted = true;
        }        
    }

}
