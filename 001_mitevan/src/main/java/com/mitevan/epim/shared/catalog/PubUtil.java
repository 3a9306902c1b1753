package com.mitevan.epim.shared.catalog;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PendingRequestFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.PropertyFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class PubUtil
{
    private static SavedSetFacade saf_ = SavedSetFacade.getInstance();
    
    private static ProfileFacade pf_ = ProfileFacade.getInstance();

    private static RepositoryFacade rf_ = RepositoryFacade.getNewInstance();

    private static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();    

    private static RepositoryLinkFacade rlf_ = RepositoryLinkFacade.getInstance();

    private static PubFacade pubf_ = PubFacade.getInstance();

    private static UserPreferenceFacade upf_ = UserPreferenceFacade.getInstance();
    
    private static PropertyFacade propf_ = PropertyFacade.getInstance();

    private static DAMInfoFacade damInfoFacade = DAMInfoFacade.getInstance();

    private static AdminFacade adminf_ = AdminFacade.getInstance();
    
    protected static PendingRequestFacade pendingRequestFacade = PendingRequestFacade.getInstance();

    private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
    
    private static JobsFacade jobsFacade = JobsFacade.getInstance();

    
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    private static EnvironmentManager env = EnvironmentManager.getInstance();
    public static int MAX_ITEM_NUM_TO_FETCH = 1000;
    public static int ORACLE_VARCHAR_MAX = 4000;
    public static String PK_PREFIX = "PKey_";
    public static String PK_SUFIX = "_Value";
    
    //Cache size limit for the publish items, default to 1000
    private static int PUB_ITEM_CACHE_SIZE = 1000;
 
    //The Excel row limit
    private static int EXCEL_ROW_LIMIT = 1048575;
    
    /**
     * All three encodings read the same default.encoding key, so they cannot differ unless
     * reassigned.
     */
    public static String defaultInputEncoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");
    public static String defaultLogEncoding =  EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");
    public static String defaultOutputEncoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");
    
    public final static String INPUT_COLUMN_NAME_CATEGORY = "Category";    
    public final static String INPUT_COLUMN_NAME_SUB_CATEGORY = "SubCategory_";   
    public final static String INPUT_COLUMN_NAME_SORT = "_Sort";
    public final static String INPUT_COLUMN_NAME_SUB_CATEGORY_ID = "SubCategory_ID";
    public final static String INPUT_COLUMN_NAME_PRODUCT_SORT = "Product_Sort";
    public final static String INPUT_COLUMN_NAME_ITEM_SORT = "Item_Sort";
    
    public final static String OUTPUT_COLUMN_NAME_MAIN = "Main";
    public final static String OUTPUT_COLUMN_NAME_ID = "ID_PIM";
    public final static String OUTPUT_COLUMN_NAME_ITEM_SEQUENCE = "Item_Sort_PIM";
    public final static String OUTPUT_COLUMN_NAME_PRODUCT_SEQUENCE = "Product_Sort_PIM";
    public final static String OUTPUT_COLUMN_NAME_STYLE = "Template_Style";
    public final static String OUTPUT_COLUMN_NAME_ITEM_ACC_SORT = "Item_Accessory_Sort";
    public final static String OUTPUT_COLUMN_NAME_MAPPING_NODE_VALUE = "Mapping_Node_Value";
    public final static String OUTPUT_COLUMN_NAME_RECORD_NUM = "Record_Num";
    public final static String OUTPUT_COLUMN_NAME_IMAGE_NAME = "Image_";
    public final static String OUTPUT_COLUMN_NAME_IMAGE_CAPTION = "Caption_";
    public final static String OUTPUT_COLUMN_NAME_IMAGE_LEGEND = "Legend_";  
    public final static String OUTPUT_COLUMN_NAME_PREFIX_DELIMITER = "_";    
    
    public final static String REPORT_PREVIEW_HASH_KEY_ROOT_NODE_NAME = "Root_node";
    public final static String REPORT_PREVIEW_HASH_KEY_ROOT_VIEW_SQL = "Root_sql";
    public final static String REPORT_PREVIEW_HASH_KEY_TABLE_NODE_NAME = "Table_node";
    public final static String REPORT_PREVIEW_HASH_KEY_TABLE_VIEW_SQL = "Table_sql";

 /**
  * Parsed at class load: a non-numeric catalog.page.size makes the class fail to initialize.
  */
 public final static int PAGE_SIZE = Integer.parseInt( env.getConfig("catalog.page.size","50") );

    public final static String IMAGE_PRIORITY_ALL = "-100";


    
	private final String PROPERTY_NAME_INVALID_CHAR_REPLACER = "_"; 
	private final String PROPERTY_NAME_PREFIX = "a_";

    //Magic key for the taxonomy root
    public static final String TAXONOMY_ROOT_KEY = "---Taxonomy Root ---";
    
   
    private static int CHECK_ABORT_COUNT_DEFAULT = 100;
    private int checkAbortCount = 0;
   
    //Default MAX NUM = 200
    public int MAX_NUM_ITEM_FETCH = 200;
    
    private final static String CATALOG_PUBLISH_COMPONENT = "catalog.publish";

    //Amazon s3 client config parameters.
    String AWSBucketName = null;
    String isRoleBasedAuth = null;
    
    AmazonS3 s3Client = null;

    private static final Object historyLock = new Object();
    
    /**
     * A missing or non-numeric publish.root.record.max keeps the default of 200, since parseInt
     * fails on both.
     */
    public PubUtil()
    {
    	String itemMaxStr = env.getConfig("publish.root.record.max");
    	try 
    	{
    		int itemMax = Integer.parseInt(itemMaxStr);
    		MAX_NUM_ITEM_FETCH = itemMax;
    		
    	}
    	catch(Exception e)
    	{
    	}
    	
		// S3 setup errors are only printed, so the object is still built with s3Client possibly
		// null.
		try
		{			
			initAmazonServer();
		}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}

    }
    
    private void initAmazonServer()
    {
  	  /*
	   amazon.s3.AWSAccessKey =
	   amazon.s3.AWSSecretKey =
	   amazon.s3.AWSBucketName =
	   amazon.s3.AWSDAMRootFolder =
	   amazon.s3.isRoleBasedAuth = true/false
	   */
      AWSBucketName = env.getConfig("amazon.s3.AWSBucketName");
	  logger.fine("AmazonS3: AWSBucketName=" + AWSBucketName);
	  // No bucket configured means S3 is not used and s3Client stays null.
	  if(AWSBucketName == null || AWSBucketName.trim().length() == 0 ){
		  logger.fine("AmazonS3: s3Client not defined");
		  return;
	  }
	  String AWSDAMRootFolder = env.getConfig("amazon.s3.AWSDAMRootFolder");
	  logger.fine("AmazonS3: AWSDAMRootFolder=" + AWSDAMRootFolder);
	  isRoleBasedAuth = env.getConfig("amazon.s3.isRoleBasedAuth");
	  logger.fine("AmazonS3: isRoleBasedAuth=" + isRoleBasedAuth);
	  String AWSAccessKey = env.getConfig("amazon.s3.AWSAccessKey");
	  logger.fine("AmazonS3: AWSAccessKey=" + AWSAccessKey);
	  String AWSSecretKey = env.getConfig("amazon.s3.AWSSecretKey");
	  // The secret is masked; only whether it is set shows in the log.
	  logger.fine("AmazonS3: AWSSecretKey=" + (AWSSecretKey == null ? null : "****"));

	  AWSCredentials credentials = null;
	  
	  // Role-based auth uses the SDK's default credential chain instead of configured keys.
	  if ("true".equalsIgnoreCase(isRoleBasedAuth)) 
	  {
	      s3Client = new AmazonS3Client();
	      logger.fine("AmazonS3: s3Client using role base");
	  } 
	  else 
	  {
		  try
		  {
			  logger.fine("AmazonS3: establish credentials...");
			  credentials = new BasicAWSCredentials(AWSAccessKey, AWSSecretKey);
              logger.fine("AmazonS3: established credentials.");
		  }
		  catch (Exception e)
		  {
		  	logger.log(Level.SEVERE, "Error: Cannot connect to AWS, make sure credentials are in valid format.", e);
		  }
	      s3Client = new AmazonS3Client(credentials);
	      logger.fine("AmazonS3: s3Client using credentials");
	  }
	
    }
    
    /**
     * Read once and cached: a missing, unparsable or non-positive config value falls back to 100,
     * so the field is never 0 after the first call.
     */
    public int getCheckAbortCount()
    {
    	if (checkAbortCount == 0)
    	{
            String abortCheckCountStr = env.getConfig("publish.abort.check.count");
            
            if (abortCheckCountStr != null && abortCheckCountStr.length() != 0)
            {
            	try
            	{
            	   int count = Integer.parseInt(abortCheckCountStr);
            	   if (count > 0)
            	   {
            		  checkAbortCount = count;
            	   }
            	}
            	catch(Exception e)
            	{            		
            	}
            	
            }
            
            if (checkAbortCount == 0)
            {
            	checkAbortCount = CHECK_ABORT_COUNT_DEFAULT;
            }
    	}
    	
    	return checkAbortCount; 
    }    
    
    /**
     * Maps each requested saved set to the repository side the user works on. Type 1 is the
     * default, 2 when the spec says Production. Saved sets with no repositories are left out of
     * the result.
     */
    private List<Long> getStagingProductionSavedSetId(PubSpecObj pubSpecObj, 
                                                      Long userRepoTypeInd,
                                                      Bsession bsession,
                                                      PrintWriter logFileWriter) throws Exception
    {
    	int savedSetType = 1;
    	
    	if ("Production".equalsIgnoreCase(pubSpecObj.getSavedSetType()))
    	   savedSetType = 2;
    	
    	boolean saveSetTypeOk = true;
    	
    	// A null or 0 user type means no preference, so the spec's list is returned as is.
    	if (userRepoTypeInd != null && userRepoTypeInd.intValue() != 0)
    	{
    		saveSetTypeOk = (userRepoTypeInd.intValue() == savedSetType);
    	}    		
    	
    	if (saveSetTypeOk)
    	{
    		return pubSpecObj.getSavedSetIdList();
    	}
    	
    	// Reaching this point means userRepoTypeInd is non-null, nonzero and differs from
    	// savedSetType, so this value always ends up as the user's type.
    	int intRepoTypeInd = savedSetType;
    	
    	if (userRepoTypeInd != null)
    	{
    		intRepoTypeInd = userRepoTypeInd.intValue();
    	}
    	    	    	
    	ArrayList<Long> prodSavedSetIdList = new ArrayList<Long>();
    	
    	Iterator<Long> iter = pubSpecObj.getSavedSetIdList().iterator();
    	
    	while(iter.hasNext())
    	{
    		Long savedSetId = iter.next();
    		
    		BsavedSet stagingSavedSet = saf_.getSavedSet(savedSetId, false, bsession); 
    		
    		if (stagingSavedSet.getBsavedSetRepos() == null || stagingSavedSet.getBsavedSetRepos().size() == 0)
    		{
    		   continue;
    		}
    		
    		// Only the first repository of the saved set decides whether it is staging.
    		Iterator<BsavedSetRepo> ssrIter = stagingSavedSet.getBsavedSetRepos().iterator();    		
    		
    		BsavedSetRepo savedSetRepo = ssrIter.next();
    		
    		MasterRepositoryObject stagingRepo = rf_.getMasterRepository(savedSetRepo.getBmasterRepository().getMasterRepositoryId(), bsession);
    		
    		Long stagingProductionInd = stagingRepo.getMasterRepository().getStagingProductionInd();
    		
    		// Not staging (indicator other than 1) or no partner repository: the original id is
    		// kept.
    		if (stagingProductionInd == null || stagingProductionInd.intValue() != 1 || stagingRepo.getMasterRepository().getStagingProdPartnerRepoId() == null)
    		{
    			prodSavedSetIdList.add(savedSetId);
    		}else
    		{
    			//Create temp saved set for production repository
    			MasterRepositoryObject prodRepoObj = rf_.getMasterRepository(stagingRepo.getMasterRepository().getStagingProdPartnerRepoId(), bsession);
    			
    			if (prodRepoObj == null)
    			{
    				writeLog(logFileWriter, "No production repository found for staging repository " + savedSetRepo.getBmasterRepository().getName() + " in saved set " + stagingSavedSet.getName());
    				prodSavedSetIdList.add(savedSetId);
    				continue;
    			}    			
    			
    			CallableStatement cstmt = null;
    			CustomDbConnection customConnection = null;
    			Long productionSavedSetId;
    			
    			try
    			{
    	    		customConnection = new CustomDbConnection();  	    		
    	    		Connection conn = customConnection.getConnection();
    	    		writeLog(logFileWriter, "Create savedset '" + stagingSavedSet.getName() + "' in repository '" + prodRepoObj.getMasterRepository().getName() + "'");
    	    		// The procedure copies the saved set into the partner repository. Out
    	    		// parameter 3 is the new id, out parameter 4 is a warning text.
    	    		cstmt = conn.prepareCall("{call epim_create_saved_set_from_saved_set(?,?,?,?)}");
    	    		cstmt.setInt(1, stagingSavedSet.getSavedSetId().intValue());
    	    		cstmt.setInt(2, intRepoTypeInd);
    	    		cstmt.registerOutParameter(3, java.sql.Types.BIGINT);
    				cstmt.registerOutParameter(4, java.sql.Types.VARCHAR);
    				cstmt.execute();
    				// Commit before reading the out parameters so the new saved set exists for the
    				// lookups that follow.
    				conn.commit();
    				productionSavedSetId = new Long(cstmt.getLong(3));    		
    				
    	    		// An id of 0 means no copy was made; then nothing at all is added for this
    	    		// saved set.
    	    		if (productionSavedSetId != null && productionSavedSetId.intValue() != 0)
    	    		{
    	    		   prodSavedSetIdList.add(productionSavedSetId);
    	    		   //Adds to the temp saved set list
    	    		   pubSpecObj.getTempSavedSetIdSet().add(productionSavedSetId);
    	    		}
    	    		
    	    		String errMsg = cstmt.getString(4);
    	    		
    	    		if (errMsg != null && errMsg.length() != 0)
    	    		{    	    		    
    	    			writeLog(logFileWriter, "Warning: " + errMsg);
    	    		}
    	    				    	    		    		
    			}catch(Exception ex)
    			{
    				// Any failure stops the whole mapping; the finally block still releases the
    				// statement and the connection if it is local.
    				throw ex;
    			}finally
    			{
    				try{if (cstmt != null) cstmt.close();}catch(Exception e){}
    				try{if (customConnection != null) customConnection.closeIfLocal();}catch(Exception e){}
    			}    			
    		}    			    		 		
    	}
    	
    	return prodSavedSetIdList;
    }
    

	/**
	 * Groups saved sets by repository id into savedSetHash, adding to lists already there. A saved
	 * set spanning several repositories is added under each one, and a repeated id is added again.
	 */
	public void setSavedSetHash(PubSpecObj pubSpecObj,
			                    HashMap<Long, ArrayList<BsavedSet>> savedSetHash,
			                    Long userRepoTypeInd,
			                    Bsession bsession, PrintWriter logFileWriter)
			throws Exception 
	{

		// Without saved set ids the hash is left untouched.
		if (pubSpecObj == null || pubSpecObj.getSavedSetIdList() == null 
			|| pubSpecObj.getSavedSetIdList().size() == 0) 
		{
			return;
		}
		
		List<Long> savedSetIdList = getStagingProductionSavedSetId(pubSpecObj, userRepoTypeInd, bsession, logFileWriter);

		Iterator<Long> iter = savedSetIdList.iterator();

		while (iter.hasNext()) 
		{
			Long savedSetId = iter.next();
			
			BsavedSet savedSet = saf_.getSavedSet(savedSetId, false, bsession);
			
			if (savedSet == null) 
			{
				// An id from the spec or a newly made copy that cannot be loaded aborts the
				// publish.
				throw new Exception("Savedset not found for id " + savedSetId);
			}
			
			writeLog(logFileWriter ,"Savedset used: " + savedSet.getName());
			
			if (savedSet.getBsavedSetRepos() == null || savedSet.getBsavedSetRepos().size() == 0) 
			{
				continue;
			}
			
			Iterator<BsavedSetRepo> savedSetIter = savedSet.getBsavedSetRepos().iterator();
			
			while (savedSetIter.hasNext()) 
			{
				BsavedSetRepo savedSetRepo = savedSetIter.next();
				
				Long repoId = savedSetRepo.getBmasterRepository().getRepositoryId();
				
				ArrayList<BsavedSet> savedSetList = savedSetHash.get(repoId);
				
				if (savedSetList == null) 
				{
					savedSetList = new ArrayList<BsavedSet>();
					savedSetHash.put(repoId, savedSetList);
				}
				
				savedSetList.add(savedSet);
			}
		}
	}    
}
