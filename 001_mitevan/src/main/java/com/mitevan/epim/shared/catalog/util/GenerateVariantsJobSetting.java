/*
 * Keeps per-job state for variant-generation jobs in one process-wide map keyed by job id, reached
 * through the shared instance from getInstance. A job is registered with
 * setGenerateVariantsJobSetting. Callers then use its id to read its settings and writers, draw
 * row numbers, record progress and errors on its job history, flag an abort and claim
 * finalization. removeGenerateVariantsJobSetting or clear drops the entry. Lookups return a
 * default (null, empty string, false or 1) for an unregistered id, while the history update
 * methods need the id to be registered. Methods that change counters or flags are synchronized on
 * the shared instance, so their check-then-set steps do not interleave.
 */
package com.mitevan.epim.shared.catalog.util;

import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogGenerateVariantsEngine;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EnvironmentManager;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class GenerateVariantsJobSetting
{
	protected static final String CATALOG_GENERATE_VARIANTS_COMPONENT = "catalog.generateVariants";

    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

 	/**
 	 * Created when the class loads and handed out by getInstance; because the cache below is
 	 * static, every caller shares the same job entries.
 	 */
 	private static GenerateVariantsJobSetting currentInstance = new GenerateVariantsJobSetting();

    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    
 	/**
 	 * Maps job id to settings. Being a Hashtable, a null job id makes get, put and remove throw
 	 * NullPointerException.
 	 */
 	private static Hashtable<Long,GenerateVariantsJobSettingObj> GenerateVariantsJobCache = new Hashtable<Long, GenerateVariantsJobSettingObj>();
 	public static GenerateVariantsJobSetting getInstance(){
  		return currentInstance;
    }

	/**
	 * Builds a fresh settings object and stores it under jobId, replacing any earlier entry for
	 * that id. The replacement restarts the row counter at zero and clears the abort flag, the
	 * finalize flag and any handler attached with setRegenerateDAMVariantHandler. The writers,
	 * lists, maps and history object are stored by reference, so the caller and later readers
	 * share the same instances.
	 */
	public synchronized void setGenerateVariantsJobSetting(Long jobId, BjobHistory generateVariantsHistoryVO, MasterDetailObject masterDetailObject, String filePathAttrSysName, ArrayList<String> variantList,Long savedSetId, boolean isTempSavedSet, PrintWriter gvFileWriter, PrintStream logFileWriter,String parentTNLFname, MasterRepositoryObject masterRepo2Obj, BlinkRelationship linkRel, HashMap<String,String> additionalValueMap, MasterDetailObject masterRepo2DetailObject, BaseCatalog baseCatalog,boolean validateFlag)
 	{
  		GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = new GenerateVariantsJobSettingObj(generateVariantsHistoryVO, masterDetailObject, filePathAttrSysName, variantList, savedSetId, isTempSavedSet,gvFileWriter,logFileWriter,parentTNLFname,masterRepo2Obj,linkRel,additionalValueMap,masterRepo2DetailObject,baseCatalog,validateFlag);
  		GenerateVariantsJobCache.put(jobId,GenerateVariantsJobSettingObj);	
	}
 	
  	/**
  	 * After removal, every lookup for this id falls back to its default, and the history update
  	 * methods need the id registered again before they can be used.
  	 */
  	public synchronized void removeGenerateVariantsJobSetting(Long jobId){
  		GenerateVariantsJobCache.remove(jobId);
     }
  	
  	public synchronized void clear(){
  		GenerateVariantsJobCache.clear();
     }
  	
  	/**
  	 * Returns null both when the job is unknown and when it was registered with a null master
  	 * detail object.
  	 */
  	public MasterDetailObject getMasterDetailObject(Long jobId)
  	{
  		MasterDetailObject masterDetailObject = null;

 		GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
 		if (GenerateVariantsJobSettingObj != null)
 		{
 			masterDetailObject = GenerateVariantsJobSettingObj.getMasterDetailObject();
 		}
 		return masterDetailObject;
   	}
  	/**
  	 * Returns the same list instance given at registration, so changes made through it are seen by
  	 * every other reader of this job; null if the job is unknown.
  	 */
  	public ArrayList<String> getVariantList(Long jobId){
  		ArrayList<String> variantList = null;
  		GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
 		if (GenerateVariantsJobSettingObj != null)
 		{
 			variantList =  GenerateVariantsJobSettingObj.getVariantList();
 		}
      	return variantList;
    }
  	/**
  	 * Asks the job's handler to stop through doDestroyProcess; nothing happens when the job is
  	 * unknown or no handler has been attached. It is not synchronized, so it can run while another
  	 * thread holds the instance lock in a synchronized method.
  	 */
  	public void destroyProcess(Long jobId){
  		CatalogGenerateVariantsEngine.RegenerateDAMVariantHandler regenerateDAMVariantHandler=null;
  		GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
 		if (GenerateVariantsJobSettingObj != null)
 		{
 			regenerateDAMVariantHandler = GenerateVariantsJobSettingObj.getRegenerateDAMVariantHandler();
 			if(regenerateDAMVariantHandler!=null){
 				regenerateDAMVariantHandler.doDestroyProcess();
 			}
 		}
        
  	}
  	/**
  	 * Attaches the handler that destroyProcess later calls. The job must already be registered:
  	 * for an unknown id the handler is silently dropped, and registering the id again discards it.
  	 */
  	public void setRegenerateDAMVariantHandler(Long jobId, CatalogGenerateVariantsEngine.RegenerateDAMVariantHandler regenerateDAMVariantHandler){
  		GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
 		if (GenerateVariantsJobSettingObj != null)
 		{
 			GenerateVariantsJobSettingObj.setRegenerateDAMVariantHandler(regenerateDAMVariantHandler);
 		}
  	}
  	
 	/**
 	 * Falls back to an empty string rather than null for an unknown job, but returns whatever
 	 * value was registered, which may itself be null.
 	 */
 	public String getfilePathAttrSysName (Long jobId)
 	{
  		String filePathAttrSysName = "";
 		GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
 		if (GenerateVariantsJobSettingObj != null)
 		{
 			filePathAttrSysName =  GenerateVariantsJobSettingObj.getFilePathAttrSysName();
 		}
 		return filePathAttrSysName;
  	}
 	/**
 	 * Returns false for an unknown job, so callers cannot tell an unregistered job from one whose
 	 * saved set is not temporary.
 	 */
 	public boolean istempSavedSet(Long jobId)
 	{
 		boolean istempSavedSet =  false;
 		GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
 		if (GenerateVariantsJobSettingObj != null)
 		{
 			istempSavedSet =  GenerateVariantsJobSettingObj.getIsTempSavedSet();
 		}
 		return istempSavedSet;
 	}
	public BjobHistory getGenerateVariantsHistoryVO(Long jobId){
		BjobHistory generateVariantsHistoryVO = null;
		GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
		if (GenerateVariantsJobSettingObj != null)
		{
			generateVariantsHistoryVO =  GenerateVariantsJobSettingObj.getGenerateVariantsHistoryVO();
		}
		return generateVariantsHistoryVO;
	}
	
	public PrintStream getLogFileWriter(Long jobId){
		PrintStream logFileWriter = null;
		GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
		if (GenerateVariantsJobSettingObj != null)
		{
			logFileWriter =  GenerateVariantsJobSettingObj.getLogFileWriter();
		}
		return logFileWriter;

	}
	public PrintWriter getGVFileWriter(Long jobId){
		PrintWriter gvFileWriter = null;
		GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
		if (GenerateVariantsJobSettingObj != null)
		{
			gvFileWriter =  GenerateVariantsJobSettingObj.getGVFileWriter();
		}
		return gvFileWriter;
	}
	
 	/**
 	 * Adds proccesedItems to the history's running processing count, treating a null count as
 	 * zero: with a stored count of 40, passing 10 stores 50. The job must be registered, because
 	 * the looked-up object is used without a null check.
 	 */
 	public synchronized void updateGenerateVariantsHistoryCount(Long jobId, long proccesedItems)
  	{
 		GenerateVariantsJobSettingObj generateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
 		generateVariantsJobSettingObj.updateGenerateVariantsHistoryCount(proccesedItems);
    }
  	
  	/**
  	 * Overwrites the processing count rather than adding to it, and also sets the total and the
  	 * status. For example, (25, 100, status) leaves the count at 25 whatever it was before. Like
  	 * the other update methods, it needs a registered job.
  	 */
  	public synchronized void updateGenerateVariantsHistoryStatusAndCount(Long jobId, long proccesedItems,long total,long status)
  	{
  		GenerateVariantsJobSettingObj generateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
  		generateVariantsJobSettingObj.updateGenerateVariantsHistoryStatusAndCount(proccesedItems,total,status);
    }
  	/**
  	 * Accumulates error items the same way as the processing count, with null counted as zero: a
  	 * first call with 3 stores 3, and a second call with 2 stores 5.
  	 */
  	public synchronized void updateGenerateVariantsHistoryErrorCount(Long jobId, long errorItems)
  	{
  		GenerateVariantsJobSettingObj generateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
  		generateVariantsJobSettingObj.updateGenerateVariantsHistoryErrorCount(errorItems);
    }
      	
    /**
     * Returns a Boolean so that an unknown job gives null, which is distinct from false for a
     * registered job that has not been aborted.
     */
    public synchronized Boolean isAborted(Long jobId) {
    	Boolean aborted = null;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
    		aborted = new Boolean(GenerateVariantsJobSettingObj.isAborted());
    	}
    	return aborted;
    }
    
    /**
     * Only sets the flag that isAborted reports; unlike destroyProcess, it does not call the
     * handler. Unknown ids are ignored.
     */
    public synchronized void abort(Long jobId)
    {
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	GenerateVariantsJobSettingObj.abort();
    	}
    }
    
    public Long getSavedSetId(Long jobId)
    {
    	Long value = null;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	value = GenerateVariantsJobSettingObj.getSavedSetId();
    	}
    	return value;
    }
    /**
     * Replaces the saved set id of a registered job; an unknown id is ignored and no entry is
     * created.
     */
    public void setSavedSetId(Long jobId, Long value)
    {
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	GenerateVariantsJobSettingObj.setSavedSetId(value);
    	}
     }
    
    public String getParentTNLFname(Long jobId)
    {
    	String value = null;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	value = GenerateVariantsJobSettingObj.getParentTNLFname();
    	}
    	return value;
    }
    public BlinkRelationship getLinkRelationship(Long jobId)
    {
    	BlinkRelationship value = null;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	value = GenerateVariantsJobSettingObj.getLinkRelationship();
    	}
    	return value;
    }
    public HashMap<String,String> getAdditionalValueMap(Long jobId)
    {
    	HashMap<String,String> value = null;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	value = GenerateVariantsJobSettingObj.getAdditionalValueMap();
    	}
    	return value;
    }
    public MasterDetailObject getMasterRepo2DetailObject(Long jobId)
    {
    	MasterDetailObject value = null;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	value = GenerateVariantsJobSettingObj.getMasterRepo2DetailObject();
    	}
    	return value;
    }
    public BaseCatalog getBaseCatalog(Long jobId)
    {
    	BaseCatalog value = null;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	value = GenerateVariantsJobSettingObj.getBaseCatalog();
    	}
    	return value;
    }
    /**
     * Returns false for an unknown job. The settings object's field starts at true, but the
     * constructor always overwrites it with the value given at registration.
     */
    public boolean isValidateFlag(Long jobId)
    {
    	boolean value = false;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	value = GenerateVariantsJobSettingObj.isValidateFlag();
    	}
    	return value;
    }
    public MasterRepositoryObject getMasterRepo2Obj(Long jobId)
    {
    	MasterRepositoryObject value = null;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	value = GenerateVariantsJobSettingObj.getMasterRepo2Obj();
    	}
    	return value;
    }
    /**
     * Hands out increasing row numbers per job: the counter starts at 0 and is incremented before
     * it is returned, so successive calls give 1, 2, 3. An unknown job gets 1 on every call. The
     * counter is reachable only through this synchronized method, so two threads never receive the
     * same number for one registration.
     */
    public synchronized int getNextRow(Long jobId)
    {
 		int row = 1;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	row = GenerateVariantsJobSettingObj.getNextRow();
    	}
    	return row;
    }
    
    /**
     * Lets exactly one caller per registration start finalization: the first call sets the flag
     * and returns true, later calls return false until the id is registered again, and an unknown
     * job returns false. Synchronization makes the check and the set a single step, so two threads
     * cannot both get true.
     */
    public synchronized boolean needTofinalize(Long jobId){
  		boolean result = false;
        GenerateVariantsJobSettingObj GenerateVariantsJobSettingObj = GenerateVariantsJobCache.get(jobId);
        if (GenerateVariantsJobSettingObj != null)
    	{
        	if(GenerateVariantsJobSettingObj.isFinalizeStarted()){
        		return false;
        	}else{
        		GenerateVariantsJobSettingObj.setFinalizeStarted(true);
        		return true;
        	}
    	} 
  		return result;
    }
	 
  	/**
  	 * Per-job holder built only by setGenerateVariantsJobSetting. Its row counter, abort flag,
  	 * finalize flag and history counts change only through synchronized outer methods; the saved
  	 * set id and handler setters are the unsynchronized exceptions.
  	 */
  	private class GenerateVariantsJobSettingObj
  	{
  		private BjobHistory generateVariantsHistoryVO;
 		private MasterDetailObject masterDetailObject;
 		/**
 		 * These initial values are always replaced by the constructor, so a null passed at
 		 * registration is what ends up stored.
 		 */
 		private String filePathAttrSysName = "";
 		private ArrayList<String> variantList = new ArrayList<String>();
  		private PrintWriter gvFileWriter;
 		private PrintStream logFileWriter;
 		private boolean aborted = false;
 		/**
 		 * Holds the last row number handed out; 0 means none yet, so the first getNextRow returns
 		 * 1.
 		 */
 		private int row = 0;
 		Long savedSetId = null;
 		boolean isTempSavedSet = false;
 		/**
 		 * Set only by needTofinalize, and only ever to true, so once set it stays set on this
 		 * object.
 		 */
 		boolean finalizeStarted = false;
 		private String parentTNLFname = null;
 		private MasterRepositoryObject masterRepo2Obj = null;
 		private BlinkRelationship linkRelationship = null;
 		private HashMap<String,String>  additionalValueMap = null;
 		private MasterDetailObject masterRepo2DetailObject = null;
 		private BaseCatalog baseCatalog = null;
 		private boolean validateFlag = true;
 		/**
 		 * Not a constructor argument; it is attached afterwards through
 		 * setRegenerateDAMVariantHandler and read by destroyProcess.
 		 */
 		private CatalogGenerateVariantsEngine.RegenerateDAMVariantHandler regenerateDAMVariantHandler = null;
 		
  		
  		public GenerateVariantsJobSettingObj(BjobHistory generateVariantsHistoryVO, MasterDetailObject masterDetailObject, String filePathAttrSysName, ArrayList<String> variantList, Long savedSetId ,boolean isTempSavedSet, PrintWriter gvFileWriter, PrintStream logFileWriter, String parentTNLFname, MasterRepositoryObject masterRepo2Obj, BlinkRelationship linkRelationship, HashMap<String,String>  additionalValueMap, MasterDetailObject masterRepo2DetailObject, BaseCatalog baseCatalog, boolean validateFlag)
  		{
  			this.generateVariantsHistoryVO = generateVariantsHistoryVO;
  			this.masterDetailObject = masterDetailObject;
  			this.filePathAttrSysName = filePathAttrSysName;
  			this.variantList = variantList;
  			this.savedSetId = savedSetId;
  			this.isTempSavedSet = isTempSavedSet;
  			this.gvFileWriter = gvFileWriter;
  			this.logFileWriter = logFileWriter;
  			this.finalizeStarted = false;
  			this.parentTNLFname = parentTNLFname;
  			this.masterRepo2Obj = masterRepo2Obj;
  			this.linkRelationship = linkRelationship;
  			this.additionalValueMap = additionalValueMap;
  			this.masterRepo2DetailObject = masterRepo2DetailObject;
  			this.baseCatalog = baseCatalog;
  			this.validateFlag = validateFlag;
  		 }

 		
  		public Long getSavedSetId(){
  			return savedSetId;
  		}
  		
  		public void setSavedSetId(Long val){
  			savedSetId = val;
  		}
  		
 		public PrintStream getLogFileWriter()
 		{
 			return logFileWriter;
 		}
 		public PrintWriter getGVFileWriter()
 		{
 			return gvFileWriter;
 		}
 		public MasterDetailObject getMasterDetailObject()
  		{
 			return masterDetailObject;
   		}
 		
 		public BjobHistory getGenerateVariantsHistoryVO()
   		{
  			return generateVariantsHistoryVO;
    	}
 		
  		/**
  		 * Needs a non-null history object; the sum is stored as a new Long that replaces the old
  		 * count.
  		 */
  		public void updateGenerateVariantsHistoryCount(long proccesedItems)
  		{
  			proccesedItems = proccesedItems + (generateVariantsHistoryVO.getProcessingCount() != null ? generateVariantsHistoryVO.getProcessingCount().longValue() : 0);
  			generateVariantsHistoryVO.setProcessingCount(new Long(proccesedItems));
   		}
  		public void updateGenerateVariantsHistoryStatusAndCount(long proccesedItems,long total,long status)
  		{
   			generateVariantsHistoryVO.setProcessingCount(new Long(proccesedItems));
   			generateVariantsHistoryVO.setTotalItems(new Long(total));
  			generateVariantsHistoryVO.setStatus(new Long(status));
  		}
  		public void updateGenerateVariantsHistoryErrorCount(long errorItems)
  		{
  			errorItems = errorItems + (generateVariantsHistoryVO.getNumItemErrors() != null ? generateVariantsHistoryVO.getNumItemErrors().longValue() : 0);
  			generateVariantsHistoryVO.setNumItemErrors(new Long(errorItems));
   		}
  		public boolean isAborted()
        {
        	return aborted;
        }
        
        public void abort()
        {
        	this.aborted = true;
        }
        /**
         * Pre-increment keeps row equal to the last number returned.
         */
        public int getNextRow()
        {
        	row++;
        	return row;
        }
        
        public ArrayList<String> getVariantList() {
			return variantList;
		}
        
        public String getFilePathAttrSysName() {
			return filePathAttrSysName;
		}    
        public boolean getIsTempSavedSet() {
			return isTempSavedSet;
		} 
        
        public boolean isFinalizeStarted() {
			return finalizeStarted;
		}

		public void setFinalizeStarted(boolean finalizeStarted) {
			this.finalizeStarted = finalizeStarted;
		}
		
		public String getParentTNLFname(){
			return parentTNLFname;
		}
		
		public BlinkRelationship getLinkRelationship(){
			return linkRelationship;
		}
	 
		public HashMap<String,String> getAdditionalValueMap(){
			return additionalValueMap;
		}
		public MasterDetailObject getMasterRepo2DetailObject(){
			return masterRepo2DetailObject;
		}
		public BaseCatalog getBaseCatalog(){
			return baseCatalog;
		}
		public boolean isValidateFlag(){
			return validateFlag;
		}
		public MasterRepositoryObject getMasterRepo2Obj(){
			return masterRepo2Obj;
		}
		
		public CatalogGenerateVariantsEngine.RegenerateDAMVariantHandler getRegenerateDAMVariantHandler() {
			return regenerateDAMVariantHandler;
		}

		public void setRegenerateDAMVariantHandler(CatalogGenerateVariantsEngine.RegenerateDAMVariantHandler regenerateDAMVariantHandler) {
			this.regenerateDAMVariantHandler = regenerateDAMVariantHandler;
		}
	}

}
